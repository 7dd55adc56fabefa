/*
 * Holds a user's notification channel choices for four categories: transactional, account,
 * following and community. Each category is a list of channel strings, and only "app", "push",
 * "email" and "sms" are kept. An instance is built empty, from a Parcel, or from a JSON object
 * keyed by the category names. It is written back out through toJson or writeToParcel. The JSON
 * constructor and the two setters filter entries through isValidChannel. The Parcel path copies
 * the lists without filtering.
 */
package com.obderen.traderflip.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifPrefObject implements Parcelable
{
    public final static String PREF_CHANNEL_APP   = "app";
    public final static String PREF_CHANNEL_PUSH  = "push";
    public final static String PREF_CHANNEL_EMAIL = "email";
    public final static String PREF_CHANNEL_SMS   = "sms";

    public final static String PREF_TRANSACTION   = "transactional";
    public final static String PREF_ACCOUNT       = "account";
    public final static String PREF_FOLLOWING     = "following";
    public final static String PREF_COMMUNITY     = "community";

    private ArrayList<String> mPrefTransaction;
    private ArrayList<String> mPrefAccount;
    private ArrayList<String> mPrefFollowing;
    private ArrayList<String> mPrefCommunity;

    public NotifPrefObject()
    {
        mPrefTransaction = new ArrayList<>();
        mPrefAccount = new ArrayList<>();
        mPrefFollowing = new ArrayList<>();
        mPrefCommunity = new ArrayList<>();
    }

    /**
     * Reads the four lists in the same order writeToParcel writes them: transactional, account,
     * following, community. Changing the order on either side swaps categories after a round trip.
     */
    public NotifPrefObject(Parcel in) {
        mPrefTransaction    = in.createStringArrayList();
        mPrefAccount        = in.createStringArrayList();
        mPrefFollowing      = in.createStringArrayList();
        mPrefCommunity      = in.createStringArrayList();
    }

    /**
     * A missing key, or a key whose value is not an array, makes optJSONArray return null.
     * readChannelSettings turns that into an empty list, so no field is left null by this
     * constructor.
     */
    public NotifPrefObject(JSONObject jsonObject)
    {
        JSONArray jsonArray = jsonObject.optJSONArray(PREF_TRANSACTION);
        this.mPrefTransaction = this.readChannelSettings(jsonArray);

        jsonArray = jsonObject.optJSONArray(PREF_ACCOUNT);
        this.mPrefAccount = this.readChannelSettings(jsonArray);

        jsonArray = jsonObject.optJSONArray(PREF_FOLLOWING);
        this.mPrefFollowing = this.readChannelSettings(jsonArray);

        jsonArray = jsonObject.optJSONArray(PREF_COMMUNITY);
        this.mPrefCommunity = this.readChannelSettings(jsonArray);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeStringList(this.mPrefTransaction);
        parcel.writeStringList(this.mPrefAccount);
        parcel.writeStringList(this.mPrefFollowing);
        parcel.writeStringList(this.mPrefCommunity);
    }

    /**
     * Returns the object's own list, not a copy, so adding to or clearing the result changes this
     * preference object. The same holds for the other three getters.
     */
    public ArrayList<String> getPrefTransaction()
    {
        return this.mPrefTransaction;
    }

    public ArrayList<String> getPrefAccount()
    {
        return this.mPrefAccount;
    }

    public ArrayList<String> getPrefFollowing()
    {
        return this.mPrefFollowing;
    }

    public ArrayList<String> getPrefCommunity()
    {
        return this.mPrefCommunity;
    }

    /**
     * Replaces the following list's contents in place rather than swapping the reference, so lists
     * already handed out by getPrefFollowing see the change. The array must be non-null because
     * setChannels iterates it.
     */
    public void setPrefFollowing(String[] channels)
    {
        setChannels(this.mPrefFollowing, channels);
    }

    public void setPrefCommunity(String[] channels)
    {
        setChannels(this.mPrefCommunity, channels);
    }

    /**
     * A JSONException is swallowed, so the result may lack the categories after the failing put.
     * Each category present is an array of its channel strings.
     */
    public JSONObject toJson()
    {
        JSONObject jsonObject = new JSONObject();

        try
        {
            jsonObject.put(PREF_TRANSACTION, convertToJsonArray(this.mPrefTransaction));
            jsonObject.put(PREF_ACCOUNT, convertToJsonArray(this.mPrefAccount));
            jsonObject.put(PREF_FOLLOWING, convertToJsonArray(this.mPrefFollowing));
            jsonObject.put(PREF_COMMUNITY, convertToJsonArray(this.mPrefCommunity));
        }
        catch (JSONException je)
        {
        }

        return jsonObject;
    }

    @Override
    public String toString()
    {
        return this.toJson().toString();
    }

    private JSONArray convertToJsonArray(ArrayList<String> list)
    {
        JSONArray jsonArray = new JSONArray();
        for (String item: list)
            jsonArray.put(item);

        return jsonArray;
    }

    /**
     * Walks the array and keeps only recognised channels, in order and with duplicates. For
     * example, ["sms","SMS","app","sms"] yields ["sms","app","sms"] because matching is
     * case-sensitive. An element that getString rejects is skipped and the loop continues.
     */
    private ArrayList<String> readChannelSettings(JSONArray pref) {
        ArrayList<String> channels = new ArrayList<>();

        if (pref != null && pref.length() > 0) {
            for (int i = 0; i < pref.length(); i++) {
                try {
                    String channel = pref.getString(i);
                    if (isValidChannel(channel)) {
                        channels.add(channel);
                    }
                }
                catch (JSONException e) { /* Do Nothing */ }
            }
        }

        return channels;
    }

    /**
     * The null check is needed because a switch on a null String throws NullPointerException. Any
     * string other than the four channel constants returns false.
     */
    private boolean isValidChannel(String channel) {
        boolean valid = false;
        if (channel != null) {
            switch (channel) {
                case PREF_CHANNEL_APP:
                case PREF_CHANNEL_EMAIL:
                case PREF_CHANNEL_PUSH:
                case PREF_CHANNEL_SMS:
                    valid = true;
                    break;
            }
        }
        return valid;
    }

    /**
     * Clearing first means the call is a full replacement. An array with no valid entries leaves
     * the category empty.
     */
    private void setChannels(ArrayList<String> setting, String[] channels) {
        setting.clear();
        for (String c: channels) {
            if (isValidChannel(c)) {
                setting.add(c);
            }
        }
    }

    /**
     * Android uses this to rebuild instances from a Parcel through the Parcel constructor.
     */
    public static final Creator<NotifPrefObject> CREATOR = new Creator<NotifPrefObject>() {
        @Override
        public NotifPrefObject createFromParcel(Parcel in) {
            return new NotifPrefObject(in);
        }

        @Override
        public NotifPrefObject[] newArray(int size) {
            return new NotifPrefObject[size];
        }
    };
}
