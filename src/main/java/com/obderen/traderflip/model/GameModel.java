/*
 * Holds one game's identifiers, text and two integer values, filled from a JSON object whose keys
 * are the public constants. Missing string keys become empty strings and missing int keys become
 * 0. With an empty JSON object the fields therefore match the default constructor's values.
 * getGameId and isSteamGame derive answers from the id and appid fields.
 */
package com.obderen.traderflip.model;

import com.obderen.traderflip.lib.Helper;

import org.json.JSONObject;

public class GameModel
{
    /**
     * JSON keys read by the JSON constructor; each constant's value is the key for the field of
     * the matching name.
     */
    public static final String ID = "id";
    public static final String PLATFORM = "platform";
    public static final String UPC = "upc";
    public static final String APPID = "appid";
    public static final String PATH = "path";
    public static final String LABEL = "label";
    public static final String NICK = "nick";
    public static final String DESCRIPTION = "description";
    public static final String IMAGE = "image";
    public static final String SLIDE = "slide";

    private String id;
    private String platform;
    private String upc;
    private String appid;
    private String path;
    private String label;
    private String nick;
    private String description;
    private int image;
    private int slide;

    public GameModel()
    {
        id = "";
        platform = "";
        upc = "";
        appid = "";
        path = "";
        label = "";
        nick = "";
        description = "";
        image = 0;
        slide = 0;
    }

    public GameModel(JSONObject jsonObject)
    {
        // optString gives an empty string when the key is absent, keeping these fields non-null
        // after construction.
        id = jsonObject.optString(ID);
        platform  = jsonObject.optString(PLATFORM);
        upc  = jsonObject.optString(UPC);
        appid  = jsonObject.optString(APPID);
        path  = jsonObject.optString(PATH);
        label  = jsonObject.optString(LABEL);
        nick  = jsonObject.optString(NICK);
        description  = jsonObject.optString(DESCRIPTION);
        // optInt gives 0 when the key is absent or not a number.
        image  = jsonObject.optInt(IMAGE);
        slide  = jsonObject.optInt(SLIDE);
    }

    public String getId() {
        return id;
    }

    public String getPlatform() {
        return platform;
    }

    public String getUpc() {
        return upc;
    }

    public String getAppid() {
        return appid;
    }

    public String getPath() {
        return path;
    }

    public String getLabel() {
        return label;
    }

    public String getNick() {
        return nick;
    }

    public String getDescription() {
        return description;
    }

    public int getImage() {
        return image;
    }

    public int getSlide() {
        return slide;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setUpc(String upc) {
        this.upc = upc;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public void setSlide(int slide) {
        this.slide = slide;
    }

    public String getGameId()
    {
        // Returns the text before the first underscore: an id of 123_ps4 gives 123, an id with no
        // underscore comes back whole, and an id starting with an underscore gives an empty
        // string.
        return id.split("_")[0];
    }

    public boolean isSteamGame()
    {
        // True exactly when Helper.notEmpty accepts appid; the JSON constructor leaves appid empty
        // when the key is missing.
        return Helper.notEmpty(appid);
    }
}
