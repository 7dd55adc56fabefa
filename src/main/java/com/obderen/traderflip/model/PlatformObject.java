/*
 * Models a selectable platform entry: id, label, visibility, sort order, an escrow flag, a Steam
 * app id, a platform string, image and cover image, an editable flag and a list of media types.
 * parsePlatformObject builds one from JSON with per-field defaults. toJSONObject writes the same
 * keys back. writeToParcel and the Parcel constructor move the fields in one fixed order.
 * getInGameResImage separately maps a fixed set of identifier strings to drawable resources.
 */
package com.obderen.traderflip.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obderen.traderflip.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformObject implements Parcelable {
    public final static String ID = "id";
    public final static String LABEL = "label";
    public final static String VISIBLE = "visible";
    public final static String ORDER = "order";
    public final static String ESCROW = "escrow";
    public final static String STEAM_APP_ID = "steam_app_id";
    public final static String PLATFORM = "platform";
    public final static String IMAGE = "image";
    public final static String COVER_IMAGE = "cover_image";
    public final static String EDITABLE = "editable";
    public final static String MEDIA_TYPE = "media_type";

    /**
     * Field defaults match what parsePlatformObject uses for absent keys, except escrow, which
     * defaults to true in both places.
     */
    protected String id = "";
    protected String label = "";
    protected boolean visible = false;

    protected int order = 0;
    protected boolean escrow = true;
    protected String steamAppId = "";
    protected String platform = "";
    protected String image = "";
    protected String coverImage = "";
    protected boolean editable = false;
    /**
     * Starts as an empty list so readStringList in the Parcel constructor has a list to fill. It
     * also lets isMediaType and toJSONObject iterate when no media types were set.
     */
    protected List<String> mediaType = new ArrayList<>();

    //
    // Constructors
    //

    public PlatformObject() {

    }

    /**
     * Field order mirrors writeToParcel. The three booleans come back from bytes where non-zero is
     * true. The media types are appended into the mediaType list created by the field initializer.
     */
    PlatformObject(Parcel in) {
        this();
        id = in.readString();
        label = in.readString();
        visible = in.readByte() != 0;
        order = in.readInt();
        escrow = in.readByte() != 0;
        steamAppId = in.readString();
        platform = in.readString();
        image = in.readString();
        coverImage = in.readString();
        editable = in.readByte() != 0;
        in.readStringList(mediaType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.id);
        parcel.writeString(this.label);
        parcel.writeByte((byte) (this.visible ? 1 : 0));
        parcel.writeInt(this.order);
        parcel.writeByte((byte) (this.escrow ? 1 : 0));
        parcel.writeString(this.steamAppId);
        parcel.writeString(this.platform);
        parcel.writeString(this.image);
        parcel.writeString(this.coverImage);
        parcel.writeByte((byte) (this.editable ? 1 : 0));
        // Written last, so it must also be read last in the Parcel constructor.
        parcel.writeStringList(this.mediaType);
    }

    //
    // Methods
    //

    public static PlatformObject parsePlatformObject(JSONObject item) {
        // Absent keys fall back to "" for strings, 0 for order, false for visible and editable,
        // and true for escrow. A payload without "escrow" therefore yields an escrow-enabled
        // platform.
        PlatformObject platformObject = new PlatformObject();
        platformObject.setId(item.optString(ID));
        platformObject.setLabel(item.optString(LABEL));
        platformObject.setOrder(item.optInt(ORDER));
        platformObject.setVisible(item.optBoolean(VISIBLE));
        platformObject.setEscrow(item.optBoolean(ESCROW, true));
        platformObject.setSteamAppId(item.optString(STEAM_APP_ID));
        platformObject.setPlatform(item.optString(PLATFORM));
        platformObject.setImage(item.optString(IMAGE, ""));
        platformObject.setCoverImage(item.optString(COVER_IMAGE, ""));
        platformObject.setEditable(item.optBoolean(EDITABLE, false));

        // If media_type is missing or not an array, the default empty list is kept. Otherwise a
        // new list replaces it, with each element read through optString in array order.
        JSONArray jsonArray = item.optJSONArray(MEDIA_TYPE);
        if (jsonArray != null) {
            ArrayList<String> mediaTypeList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                mediaTypeList.add(jsonArray.optString(i));
            }
            platformObject.setMediaType(mediaTypeList);
        }

        return platformObject;
    }

    /**
     * Writes every field under the same keys parsePlatformObject reads, with media types as a JSON
     * array. On JSONException the result is null instead of a partial object.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject;

        try {
            jsonObject = new JSONObject();

            jsonObject.put(ID, getId());
            jsonObject.put(LABEL, getLabel());
            jsonObject.put(ORDER, getOrder());
            jsonObject.put(VISIBLE, isVisible());
            jsonObject.put(ESCROW, isEscrow());
            jsonObject.put(STEAM_APP_ID, getSteamAppId());
            jsonObject.put(PLATFORM, getPlatform());
            jsonObject.put(IMAGE, getImage());
            jsonObject.put(COVER_IMAGE, getCoverImage());
            jsonObject.put(EDITABLE, isEditable());

            JSONArray jsonArray = new JSONArray();
            for (String type : mediaType) {
                jsonArray.put(type);
            }
            jsonObject.put(MEDIA_TYPE, jsonArray);
        }
        catch (JSONException je) {
            jsonObject = null;
        }

        return jsonObject;
    }

    /**
     * Matches the argument exactly against fixed identifiers and returns the matching drawable id.
     * Any other string returns 0, which is not a valid resource id, so callers must check for it.
     * A null argument throws, because a switch on a null String does.
     */
    public static int getInGameResImage(String game) {
        int resId = 0;

        switch (game) {
            case "094922417596": // CSGO
                resId = R.drawable.digital_platform_csgo;
                break;
            case "111111111111": // DOTA 2
                resId = R.drawable.digital_platform_dota2;
                break;
            case "812872018928": // Rocket League PlayStation
                resId = R.drawable.digital_platform_ps_rocketleague;
                break;
            case "023171037943": // Rocket League Steam
                resId = R.drawable.digital_platform_steam_rocketleague;
                break;
            case "812872018935": // Rocket League XBox
                resId = R.drawable.digital_platform_xbox_rocketleague;
                break;
            case "000000578080": // PUBG
                resId = R.drawable.digital_platform_pubg;
                break;
            case "steam": // Steam
                resId = R.drawable.digital_cover_steam;
                break;
        }
        return resId;
    }

    //
    // Getters/Setters
    //

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getOrder() {
        return this.order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEscrow() {
        return this.escrow;
    }

    public void setEscrow(boolean escrow) {
        this.escrow = escrow;
    }

    public String getSteamAppId() {
        return this.steamAppId;
    }

    public void setSteamAppId(String steamAppId) {
        this.steamAppId = steamAppId;
    }

    public String getPlatform() {
        return this.platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getImage() {
        return this.image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCoverImage() {
        return this.coverImage;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public boolean isEditable() {
        return this.editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Returns the stored list itself, so changes through the result affect this object.
     */
    public List<String> getMediaType() {
        return this.mediaType;
    }

    /**
     * Stores the given reference without copying, so later changes to the caller's list show up
     * here.
     */
    public void setMediaType(List<String> mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Linear scan with case-sensitive equals that stops at the first match. For mediaType
     * ["x","y"], "y" gives true and "Y" gives false. An empty list always gives false.
     */
    public boolean isMediaType(String type) {
        boolean found = false;
        for (String media : mediaType) {
            if (media.equals(type)) {
                found = true;
                break;
            }
        }
        return found;
    }

    //
    // Creator
    //

    public static final Creator<PlatformObject> CREATOR = new Creator<PlatformObject>() {
        // Rebuilds instances for Android through the package-private Parcel constructor.
        @Override
        public PlatformObject createFromParcel(Parcel in) {
            return new PlatformObject(in);
        }

        @Override
        public PlatformObject[] newArray(int size) {
            return new PlatformObject[size];
        }
    };
}
