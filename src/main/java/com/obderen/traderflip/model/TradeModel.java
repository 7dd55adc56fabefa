/*
 * Represents one trade listing: owner, lists of items offered and wanted, game and platform,
 * status and timestamps. It can be built from a server JSON object, from a Parcel, or with
 * defaults, and it can be written to a Parcel or exported as JSON. Both item lists pass through
 * Gson as JSON text, in writeToParcel and exportTrade alike. parseTrades reads a whole response
 * list, getGameModel resolves the game's display data from Constants.GAMES_MAP, and getTradeStatus
 * reports "active" trades whose expiry has passed as "expired".
 */
package com.obderen.traderflip.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;
import com.obderen.traderflip.lib.Constants;
import com.obderen.traderflip.lib.Helper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TradeModel implements Parcelable {

    public static final String ID = "id";
    public static final String OWNER = "owner";
    public static final String HAVE_ITEMS = "have_items";
    public static final String WANT_ITEMS = "want_items";
    public static final String COMMENT_COUNT = "comment_count";
    public static final String CATEGORY = "category";
    public static final String GAME = "game";
    public static final String PLATFORM = "platform";
    public static final String DESCRIPTION = "description";
    public static final String STATUS = "status";
    public static final String EXPIRED = "expired";
    public static final String CREATED = "created";
    public static final String UPDATED = "updated";

    private static final String TAG = "TradeModel";

    private String id;
    private String owner;
    private List<ItemModel> haveItems;
    private List<ItemModel> wantItems;
    private int commentCount;
    private String category;
    private String game;
    private String platform;
    private String description;
    private String status;
    private String expired;
    private String created;
    private String updated;

    public TradeModel() {
        id = "";
        owner = "";
        haveItems = new ArrayList<>();
        wantItems = new ArrayList<>();
        commentCount = 0;
        category = "";
        game = "";
        platform = "";
        description = "";
        status = "";
        expired = "";
        created = "";
        updated = "";
    }

    /**
     * Reads in the same order writeToParcel writes. Each item list comes back as a JSON string
     * written by Gson and is handed to ItemModel.parseItems, so the list format on both sides must
     * stay compatible.
     */
    protected TradeModel(Parcel in) {
        id = "";
        owner = "";
        haveItems = new ArrayList<>();
        wantItems = new ArrayList<>();
        commentCount = 0;
        category = "";
        game = "";
        platform = "";
        description = "";
        status = "";
        expired = "";
        created = "";
        updated = "";

        id = in.readString();
        owner = in.readString();
        haveItems = ItemModel.parseItems(in.readString());
        wantItems = ItemModel.parseItems(in.readString());
        commentCount = in.readInt();
        category = in.readString();
        game = in.readString();
        platform = in.readString();
        description = in.readString();
        status = in.readString();
        expired = in.readString();
        created = in.readString();
        updated = in.readString();
    }

    public static final Creator<TradeModel> CREATOR = new Creator<TradeModel>() {
        @Override
        public TradeModel createFromParcel(Parcel in) {
            return new TradeModel(in);
        }

        @Override
        public TradeModel[] newArray(int size) {
            return new TradeModel[size];
        }
    };

    /**
     * Missing scalar keys become "" or 0 through optString and optInt. The two item lists are
     * parsed separately, so a bad have_items value does not stop want_items or the later fields
     * from loading.
     */
    public TradeModel(JSONObject jsonObject) {
        id = "";
        owner = "";
        haveItems = new ArrayList<>();
        wantItems = new ArrayList<>();
        commentCount = 0;
        category = "";
        game = "";
        platform = "";
        description = "";
        status = "";
        expired = "";
        created = "";
        updated = "";

        id = jsonObject.optString(ID);
        owner = jsonObject.optString(OWNER);
        try {
            // When have_items is absent, optString gives "" and new JSONArray("") throws; the
            // exception is caught, and haveItems keeps the empty list set above.
            haveItems = ItemModel.parseItems(new JSONArray(jsonObject.optString(HAVE_ITEMS)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            wantItems = ItemModel.parseItems(new JSONArray(jsonObject.optString(WANT_ITEMS)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // optInt returns 0 when comment_count is missing or not numeric.
        commentCount = jsonObject.optInt(COMMENT_COUNT);
        category = jsonObject.optString(CATEGORY);
        game = jsonObject.optString(GAME);
        platform = jsonObject.optString(PLATFORM);
        description = jsonObject.optString(DESCRIPTION);
        status = jsonObject.optString(STATUS);
        expired = jsonObject.optString(EXPIRED);
        created = jsonObject.optString(CREATED);
        updated = jsonObject.optString(UPDATED);
    }

    public String getId() {
        return id;
    }

    public String getOwner() {
        return owner;
    }

    public List<ItemModel> getHaveItems() {
        return haveItems;
    }

    public List<ItemModel> getWantItems() {
        return wantItems;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public String getCategory() {
        return category;
    }

    public String getGame() {
        return game;
    }

    public String getPlatform() {
        return platform;
    }

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }

    public String getExpired() {
        return expired;
    }

    public String getCreated() {
        return created;
    }

    public String getUpdated() {
        return updated;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setHaveItems(List<ItemModel> haveItems) {
        this.haveItems = haveItems;
    }

    public void setWantItems(List<ItemModel> wantItems) {
        this.wantItems = wantItems;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setGame(String game) {
        this.game = game;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setExpired(String expired) {
        this.expired = expired;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel has no direct way to write a list of ItemModel here, so each list is serialized
        // to one JSON string with Gson and read back through ItemModel.parseItems in the Parcel
        // constructor.
        Gson gson = new Gson();
        dest.writeString(id);
        dest.writeString(owner);
        dest.writeString(gson.toJson(haveItems));
        dest.writeString(gson.toJson(wantItems));
        dest.writeInt(commentCount);
        dest.writeString(category);
        dest.writeString(game);
        dest.writeString(platform);
        dest.writeString(description);
        dest.writeString(status);
        dest.writeString(expired);
        dest.writeString(created);
        dest.writeString(updated);
    }

    /**
     * Builds the JSON object sent for this trade. The object is never null, but it may be
     * incomplete if a put or the JSON re-parse fails, since the exception is only printed.
     */
    public JSONObject exportTrade() {
        // nullify is called on the trade's own item objects, not on copies, before they are
        // serialized, so whatever it changes stays changed on this trade after the call.
        for(ItemModel item: haveItems) {
            item.nullify();
        }
        for(ItemModel item: wantItems) {
            item.nullify();
        }

        JSONObject trade = new JSONObject();
        Gson gson = new Gson();
        try {
            trade.put(ID, id);
            trade.put(OWNER, owner);
            // Gson output is re-parsed into a JSONArray so the items nest as real JSON arrays
            // rather than as quoted strings.
            trade.put(HAVE_ITEMS, new JSONArray(gson.toJson(haveItems)));
            trade.put(WANT_ITEMS, new JSONArray(gson.toJson(wantItems)));
            trade.put(COMMENT_COUNT, commentCount);
            trade.put(CATEGORY, category);
            trade.put(GAME, game);
            trade.put(PLATFORM, platform);
            trade.put(DESCRIPTION, description);
            trade.put(STATUS, status);
            trade.put(EXPIRED, expired);
            trade.put(CREATED, created);
            trade.put(UPDATED, updated);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return trade;
    }

    /**
     * Accepts either a wrapped response, {"data":{"list":[...]}}, or a bare {"list":[...]}. If the
     * list is missing, or an element is not an object, the error is logged and the trades parsed
     * so far are returned.
     */
    public static List<TradeModel> parseTrades(JSONObject json) {
        List<TradeModel> list = new ArrayList<TradeModel>();
        JSONArray jsonArray;
        try {
            JSONObject data = json.optJSONObject("data");

            if (data == null)
                jsonArray = json.getJSONArray("list");
            else
                jsonArray = data.getJSONArray("list");

            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                TradeModel trade = new TradeModel(object);
                list.add(trade);
            }
        } catch (JSONException e) {
            Log.d(TAG, e.toString(), e);
        }

        return list;
    }

    /**
     * Looks up the most specific key first, then the game alone, then falls back to
     * Constants.GAME_FALLBACK, so the result never comes from a failed lookup.
     */
    public GameModel getGameModel() {
        GameModel ret;
        String id;

        if (Helper.notEmpty(platform)) {
            // For example, game "csgo" with platform "pc" gives the key "csgo_pc"; if that is not
            // in the map, "csgo" is tried next.
            id = game + "_" + platform;
        } else {
            id = game;
        }

        try {
            ret = Constants.GAMES_MAP.get(id);
            if (ret == null) {
                // try to get less specific information
                ret = Constants.GAMES_MAP.get(game);
                if (ret == null) {
                    ret = Constants.GAME_FALLBACK;
                }
            }
        } catch (NullPointerException e) {
            // A NullPointerException in the lookup also ends in the fallback model instead of
            // propagating.
            ret = Constants.GAME_FALLBACK;
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Works out the status without storing it: the status field keeps "active" even after this
     * method reports "expired". Only "active" is checked against the expiry time, and any other
     * status is returned as is.
     */
    public String getTradeStatus() {
        String status = getStatus();
        if (status.equals("active") && Helper.parseDateTime(getExpired()).getTime() < Helper.ms()) {
            status = "expired";
        }
        return status;
    }

    /**
     * Compares against the derived status, so asking for "expired" also matches an active trade
     * whose expiry time has passed.
     */
    public boolean isTradeStatus(String tradeStatus) {
        return getTradeStatus().equals(tradeStatus);
    }
}
