/*
 * Represents one comment on a trade, read from a JSON object with optString for each of six keys.
 * parseTradeComments turns a JSON array into a list of these, and sort orders such a list in place
 * by its updated string.
 */
package com.obderen.traderflip.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TradeCommentModel {

    public static final String ID = "id";
    public static final String OWNER = "owner";
    public static final String TRADE_ID = "trade_id";
    public static final String NOTE = "note";
    public static final String CREATED = "created";
    public static final String UPDATED = "updated";

    private static final String TAG = "TradeCommentModel";

    private String id;
    private String owner;
    private String tradeId;
    private String note;
    private String created;
    private String updated;

    /**
     * A missing key leaves its field as "" because optString returns "" when the key is absent, so
     * no getter returns null for a comment built here.
     */
    public TradeCommentModel(JSONObject jsonObject) {
        id = "";
        owner = "";
        tradeId = "";
        note = "";
        created = "";
        updated = "";

        id = jsonObject.optString(ID);
        owner = jsonObject.optString(OWNER);
        tradeId = jsonObject.optString(TRADE_ID);
        note = jsonObject.optString(NOTE);
        created = jsonObject.optString(CREATED);
        updated = jsonObject.optString(UPDATED);
    }

    public String getId() {
        return id;
    }

    public String getOwner() {
        return owner;
    }

    public String getTradeId() {
        return tradeId;
    }

    public String getNote() {
        return note;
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

    public void setTradeId(String tradeId) {
        this.tradeId = tradeId;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    /**
     * Builds one comment per array element, in array order. If an element is not a JSON object,
     * parsing stops there and only the comments before it are returned; the error is logged, not
     * thrown.
     */
    public static List<TradeCommentModel> parseTradeComments(JSONArray data) {

        List<TradeCommentModel> list = new ArrayList<TradeCommentModel>();
        try {
            int length = data.length();
            for (int i = 0; i < length; i++) {
                JSONObject object = data.getJSONObject(i);
                TradeCommentModel comment = new TradeCommentModel(object);
                list.add(comment);
            }
        } catch (JSONException e) {
            Log.d(TAG, e.toString(), e);
        }

        return list;
    }

    /**
     * Sorts the given list in place, in ascending order of updated, using plain String comparison.
     * That order is chronological only when all the timestamps share one fixed-width format, and
     * an empty updated sorts first.
     */
    public static void sort(List<TradeCommentModel> comments) {
        Collections.sort(comments, new Comparator<TradeCommentModel>() {
            @Override
            public int compare(TradeCommentModel lhs, TradeCommentModel rhs) {
                return lhs.getUpdated().compareTo(rhs.getUpdated());
            }
        });
    }
}
