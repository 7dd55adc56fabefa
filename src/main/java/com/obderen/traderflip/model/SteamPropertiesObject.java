/*
 * Holds the properties of one Steam inventory item, filled either from a JSON object keyed by the
 * string constants or from a Parcel, and written back out to a Parcel or to a JSONObject. Every
 * constructor first sets each string to "", wear to 0 and tradable to false, and then overwrites
 * those values from its source. The Parcel constructor and writeToParcel must agree field for
 * field on order and type. The JSON export leaves out empty or default values, and
 * getPriceCheckName chooses which name is used for a price lookup.
 */
package com.obderen.traderflip.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class SteamPropertiesObject implements Parcelable {

    /**
     * JSON keys read by the JSON constructor and written by steamPropertiesToJSON; the wear field
     * travels under WEAR's value, not under a key named after the field.
     */
    public static final String INSPECT_URL = "inspect_url";
    public static final String ID = "id";
    public static final String OWNER_STEAM_ID = "owner_steamid";
    public static final String APP_ID = "appid";
    public static final String MARKET_HASH_NAME = "market_hash_name";
    public static final String NAME = "name";
    public static final String WEAR = "float";
    public static final String INSTANCE_ID = "instanceid";
    public static final String CLASS_ID = "classid";
    public static final String STICKER = "sticker";
    public static final String TRADABLE = "tradable";
    public static final String ICON_URL = "icon_url";
    public static final String NO_SELL = "nosell";

    private String inspectUrl;
    private String id;
    private String ownerSteamId;
    private String appId;
    private String marketHashName;
    private String name;
    private float wear;
    private String instanceId;
    private String classId;
    private String sticker;
    private boolean tradable;
    private String iconUrl;

    /**
     * With every string starting as "", steamPropertiesToJSON can call isEmpty on any field of an
     * object built here without a null check.
     */
    public SteamPropertiesObject() {
        inspectUrl ="";
        id ="";
        ownerSteamId ="";
        appId ="";
        marketHashName ="";
        name ="";
        wear = 0f;
        instanceId ="";
        classId ="";
        sticker ="";
        tradable = false;
        iconUrl ="";
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: nine values (the wear float
     * among them), then sticker, the tradable byte and iconUrl. Reordering either side shifts
     * every later value into the wrong field.
     */
    SteamPropertiesObject(Parcel in) {
        inspectUrl = "";
        id = "";
        ownerSteamId = "";
        appId = "";
        marketHashName = "";
        name = "";
        wear = 0f;
        instanceId = "";
        classId = "";
        sticker = "";
        tradable = false;
        iconUrl = "";

        setInspectUrl(in.readString());
        setId(in.readString());
        setOwnerSteamId(in.readString());
        setAppId(in.readString());
        setMarketHashName(in.readString());
        setName(in.readString());
        setWear(in.readFloat());
        setInstanceId(in.readString());
        setClassId(in.readString());
        sticker = in.readString();
        tradable = in.readByte() != 0;
        iconUrl = in.readString();
    }

    /**
     * Keys that are missing give defaults: optString returns "" and optBoolean returns false, so
     * an empty JSON object gives the same state as the no-argument constructor, except for wear.
     */
    public SteamPropertiesObject(JSONObject jsonObject) {
        inspectUrl ="";
        id ="";
        ownerSteamId ="";
        appId ="";
        marketHashName ="";
        name ="";
        wear = 0f;
        instanceId ="";
        classId ="";
        sticker ="";
        tradable = false;
        iconUrl ="";

        setInspectUrl(jsonObject.optString(INSPECT_URL));
        setId(jsonObject.optString(ID));
        setOwnerSteamId(jsonObject.optString(OWNER_STEAM_ID));
        setAppId(jsonObject.optString(APP_ID));
        setMarketHashName(jsonObject.optString(MARKET_HASH_NAME));
        setName(jsonObject.optString(NAME));
        // optDouble returns NaN for a missing or non-numeric value, and the cast keeps NaN, so
        // wear is NaN rather than 0 here; steamPropertiesToJSON still leaves it out because NaN >
        // 0f is false.
        setWear((float)jsonObject.optDouble(WEAR));
        setInstanceId(jsonObject.optString(INSTANCE_ID));
        setClassId(jsonObject.optString(CLASS_ID));
        sticker = jsonObject.optString(STICKER);
        tradable = jsonObject.optBoolean(TRADABLE);
        iconUrl = jsonObject.optString(ICON_URL);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(inspectUrl);
        dest.writeString(id);
        dest.writeString(ownerSteamId);
        dest.writeString(appId);
        dest.writeString(marketHashName);
        dest.writeString(name);
        dest.writeFloat(wear);
        dest.writeString(instanceId);
        dest.writeString(classId);
        dest.writeString(sticker);
        // Parcel has no boolean write in this code, so tradable goes out as one byte, 1 or 0, and
        // the Parcel constructor maps any nonzero byte back to true.
        dest.writeByte(tradable ? (byte) 1 : (byte) 0);
        dest.writeString(iconUrl);
    }

    /**
     * Android uses this creator to rebuild objects, and arrays of them, from a Parcel;
     * createFromParcel goes through the Parcel constructor.
     */
    public static final Parcelable.Creator<SteamPropertiesObject> CREATOR = new Creator<SteamPropertiesObject>() {
        @Override
        public SteamPropertiesObject createFromParcel(Parcel source) {
            return new SteamPropertiesObject(source);
        }

        @Override
        public SteamPropertiesObject[] newArray(int size) {
            return new SteamPropertiesObject[size];
        }
    };

    /**
     * Static converter that needs every string field of the argument to be non-null, since isEmpty
     * is called on each directly. The result holds only values that differ from the defaults, plus
     * tradable.
     */
    public static final JSONObject steamPropertiesToJSON(SteamPropertiesObject steamProperties) {
        JSONObject steamPropertiesJSON = new JSONObject();
        try {
            // Each string is added only when non-empty, and wear only when above zero. For
            // example, wear 0.25 gives a "float" entry of 0.25, while wear 0 or NaN adds nothing,
            // so a default object exports only the tradable key.
            if (!steamProperties.inspectUrl.isEmpty())
                steamPropertiesJSON.put(INSPECT_URL, steamProperties.inspectUrl); if (!steamProperties.id.isEmpty())
                steamPropertiesJSON.put(ID, steamProperties.id); if (!steamProperties.ownerSteamId.isEmpty())
                steamPropertiesJSON.put(OWNER_STEAM_ID, steamProperties.ownerSteamId); if (!steamProperties.appId.isEmpty())
                steamPropertiesJSON.put(APP_ID, steamProperties.appId); if (!steamProperties.marketHashName.isEmpty())
                steamPropertiesJSON.put(MARKET_HASH_NAME, steamProperties.marketHashName); if (!steamProperties.name.isEmpty())
                steamPropertiesJSON.put(NAME, steamProperties.name); if (steamProperties.wear > 0f)
                steamPropertiesJSON.put(WEAR, steamProperties.wear); if (!steamProperties.instanceId.isEmpty())
                steamPropertiesJSON.put(INSTANCE_ID, steamProperties.instanceId); if (!steamProperties.classId.isEmpty())
                steamPropertiesJSON.put(CLASS_ID, steamProperties.classId); if (!steamProperties.sticker.isEmpty())
                steamPropertiesJSON.put(STICKER, steamProperties.sticker);

            // Written without a condition, so false still appears in the output.
            steamPropertiesJSON.put(TRADABLE, steamProperties.tradable);

            if (!steamProperties.getIconUrl().isEmpty())
                steamPropertiesJSON.put(ICON_URL, steamProperties.iconUrl);
        } catch (JSONException e) {
            // If a put fails, the rest of the fields are skipped and the object filled so far is
            // returned.
            e.printStackTrace();
        }
        return steamPropertiesJSON;
    }

    public String getPriceCheckName() {
        // Prefers the market hash name and uses the display name only when the first is empty. For
        // example, marketHashName "" with name "Knife" gives "Knife".
        return marketHashName.isEmpty() ? name : marketHashName;
    }

    public String getInspectUrl() {
        return inspectUrl;
    }

    public void setInspectUrl(String inspectUrl) {
        this.inspectUrl = inspectUrl;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOwnerSteamId() {
        return ownerSteamId;
    }

    public void setOwnerSteamId(String ownerSteamId) {
        this.ownerSteamId = ownerSteamId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMarketHashName() {
        return marketHashName;
    }

    public void setMarketHashName(String marketHashName) {
        this.marketHashName = marketHashName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getWear() {
        return wear;
    }

    public void setWear(float wear) {
        this.wear = wear;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getSticker() {
        return sticker;
    }

    public void setSticker(String sticker) {
        this.sticker = sticker;
    }

    public boolean isTradable() {
        return tradable;
    }

    public void setTradable(boolean tradable) {
        this.tradable = tradable;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
