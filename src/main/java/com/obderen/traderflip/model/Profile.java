/*
 * Holds one user's profile as received from the server and moves it between Android components.
 * The JSON constructor reads each field by the keys declared below, falling back to zero, false or
 * empty text when a key is absent, and always builds a notification preference object. The Parcel
 * constructor and writeToParcel must read and write the same fields in the same order, since a
 * Parcel carries no field names. Both of those constructors first call the no-argument one, so
 * every field starts from a known default before any value is read.
 */
package com.obderen.traderflip.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obderen.traderflip.lib.Helper;

import java.util.Date;

import org.json.JSONObject;

public class Profile implements Parcelable {

    // From server
    public static final String PROFILE_ID                   = "owner";
    /**
     * JSON key names used by the JSON constructor; the profile id is read from the owner key, and
     * the bad rating from the server's poor-rating key.
     */
    public static final String PROFILE_DISPLAY_NAME         = "display_name";
    public static final String PROFILE_FIRST_NAME           = "first_name";
    public static final String PROFILE_LAST_NAME            = "last_name";
    public static final String PROFILE_ABOUT                = "about";
    public static final String PROFILE_EMAIL                = "email";
    public static final String PROFILE_AVATAR_URL           = "avatar";
    public static final String PROFILE_RATING_GOOD          = "rating_good";
    public static final String PROFILE_RATING_NEUTRAL       = "rating_neutral";
    public static final String PROFILE_RATING_BAD           = "rating_poor";
    public static final String PROFILE_SCORE                = "score";
    public static final String PROFILE_STEAM_ID             = "steam_id";
    public static final String PROFILE_STEAM_TRADE_URL      = "steam_trade_url";
    public static final String PROFILE_PAYPAL_ID            = "paypal_id";
    public static final String PROFILE_PAYPAL_EMAIL         = "paypal_email";
    public static final String PROFILE_INVITE_CODE          = "invite_code";
    public static final String PROFILE_VERIFIED             = "verified";
    public static final String PROFILE_DEFAULT_ADDRESS      = "default_address";
    public static final String PROFILE_ADDRESS              = "address";
    public static final String PROFILE_CREATED_TIME         = "created";
    public static final String PROFILE_UPDATED_TIME         = "updated";
    public static final String PROFILE_UNREAD_ALERTS        = "unseen_alert_count";
    public static final String PROFILE_NOTIF_PREFS          = "notification_prefs";
    public static final String PROFILE_SELL                 = "sell";
    public static final String PROFILE_BUY                  = "buy";
    public static final String PROFILE_ALLOW_TEST_ACCESS    = "allow_test_access";

    // Used internally
    private String id;
    private String displayName;
    private String firstName;
    private String lastName;
    private String about;
    private String email;
    private String avatarUrl;
    private Integer ratingGood;
    private Integer ratingNeutral;
    private Integer ratingBad;
    private Integer score;
    private boolean verified;
    private String steamId;
    private String steamTradeUrl;
    private String paypalId;
    private String paypalEmail;
    private int unreadAlerts;
    /**
     * Null until set; writeToParcel writes an empty string for a null date, and the Parcel
     * constructor hands that string to Helper.parseDateTime.
     */
    private Date created;
    private Date updated;
    /**
     * Null after the no-argument constructor, never null after the JSON constructor, and whatever
     * the parcel carried after the Parcel constructor.
     */
    private NotifPrefObject notifPref;
    private int buy;
    private int sell;
    private boolean allowTestAccess;

    /**
     * Gives every field an empty, zero or false default, with the two dates and the notification
     * preferences left null; the other constructors call this first so no String field starts at
     * null.
     */
    public Profile() {
        id = "";
        displayName = "";
        firstName = "";
        lastName = "";
        about = "";
        email = "";
        avatarUrl = "";
        ratingGood = 0;
        ratingNeutral = 0;
        ratingBad = 0;
        score = 0;
        verified = false;
        steamId = "";
        steamTradeUrl = "";
        paypalId = "";
        paypalEmail = "";
        unreadAlerts = 0;
        created = null;
        updated = null;
        notifPref = null;
        buy = 0;
        sell = 0;
        allowTestAccess = false;
    }

    /**
     * optString and optInt return an empty string or 0 when a key is missing or its value cannot
     * be converted, so a sparse object still yields a full profile; for example, an object holding
     * only owner and a score of 7 gives that id, score 7 and empty names.
     */
    public Profile(JSONObject jsonObject) {
        this();
        setId(jsonObject.optString(PROFILE_ID));
        setDisplayName(jsonObject.optString(PROFILE_DISPLAY_NAME));
        setEmail(jsonObject.optString(PROFILE_EMAIL));
        setLastName(jsonObject.optString(PROFILE_LAST_NAME));
        setFirstName(jsonObject.optString(PROFILE_FIRST_NAME));
        setAbout(jsonObject.optString(PROFILE_ABOUT));
        setAvatarUrl(jsonObject.optString(PROFILE_AVATAR_URL));
        setRatingGood(jsonObject.optInt(PROFILE_RATING_GOOD));
        setRatingNeutral(jsonObject.optInt(PROFILE_RATING_NEUTRAL));
        setRatingBad(jsonObject.optInt(PROFILE_RATING_BAD));
        setScore(jsonObject.optInt(PROFILE_SCORE));
        setSteamId(jsonObject.optString(PROFILE_STEAM_ID));
        setSteamTradeUrl(jsonObject.optString(PROFILE_STEAM_TRADE_URL));
        paypalId = jsonObject.optString(PROFILE_PAYPAL_ID);
        paypalEmail = jsonObject.optString(PROFILE_PAYPAL_EMAIL);
        // The server sends a verification value rather than a flag. Any non-empty value, whatever
        // its content, marks the profile verified; a missing key or null leaves it unverified.
        String verifiedDate = jsonObject.isNull(PROFILE_VERIFIED) ? "" : jsonObject.optString(PROFILE_VERIFIED, "");
        // The isNull test on the previous line is needed because optString turns a JSON null into
        // the text "null", which is non-empty and would otherwise count as verified.
        setVerified(!verifiedDate.isEmpty());
        setUnreadAlerts(jsonObject.optInt(PROFILE_UNREAD_ALERTS));
        // optJSONObject returns null for a missing or non-object value, and the else branch then
        // supplies a default NotifPrefObject instead.
        JSONObject notifPrefJson = jsonObject.optJSONObject(PROFILE_NOTIF_PREFS);
        if (notifPrefJson != null) {
            notifPref = new NotifPrefObject(notifPrefJson);
        } else {
            notifPref = new NotifPrefObject();
        }
        // A missing date key passes an empty string to Helper.parseDateTime.
        created = Helper.parseDateTime(jsonObject.optString(PROFILE_CREATED_TIME));
        updated = Helper.parseDateTime(jsonObject.optString(PROFILE_UPDATED_TIME));
        sell = jsonObject.optInt(PROFILE_SELL);
        buy = jsonObject.optInt(PROFILE_BUY);
        // The explicit false fallback covers a missing key; optBoolean also accepts the strings
        // true and false.
        allowTestAccess = jsonObject.optBoolean(PROFILE_ALLOW_TEST_ACCESS, false);
    }

    /**
     * Each read must match the type and position of the matching write in writeToParcel, so a new
     * field has to be added to both methods at the same place.
     */
    public Profile(Parcel in) {
        this();
        setId(in.readString());
        setDisplayName(in.readString());
        setFirstName(in.readString());
        setLastName(in.readString());
        setAbout(in.readString());
        setEmail(in.readString());
        setAvatarUrl(in.readString());
        setRatingGood(in.readInt());
        setRatingNeutral(in.readInt());
        setRatingBad(in.readInt());
        setScore(in.readInt());
        setSteamId(in.readString());
        setSteamTradeUrl(in.readString());
        paypalId = in.readString();
        paypalEmail = in.readString();
        // Booleans travel as one byte, and any non-zero byte reads as true.
        setVerified(in.readByte() != 0);
        setUnreadAlerts(in.readInt());
        // The NotifPrefObject class loader lets the Parcel find that type's creator; a null
        // written by writeParcelable comes back as null.
        notifPref = in.readParcelable(NotifPrefObject.class.getClassLoader());
        // Receives either a formatted date or the empty string that writeToParcel writes for a
        // null date.
        created = Helper.parseDateTime(in.readString());
        updated = Helper.parseDateTime(in.readString());
        sell = in.readInt();
        buy = in.readInt();
        allowTestAccess = in.readByte() != 0;
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the exact order the Parcel constructor reads them; the flags argument is
     * passed on to the nested NotifPrefObject.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(displayName);
        parcel.writeString(firstName);
        parcel.writeString(lastName);
        parcel.writeString(about);
        parcel.writeString(email);
        parcel.writeString(avatarUrl);
        parcel.writeInt(ratingGood);
        parcel.writeInt(ratingNeutral);
        parcel.writeInt(ratingBad);
        parcel.writeInt(score);
        parcel.writeString(steamId);
        parcel.writeString(steamTradeUrl);
        parcel.writeString(paypalId);
        parcel.writeString(paypalEmail);
        parcel.writeByte((byte) (verified ? 1 : 0));
        parcel.writeInt(unreadAlerts);
        parcel.writeParcelable(notifPref, i);
        // A null date still writes a string rather than being skipped, so the later reads of sell,
        // buy and the test-access byte stay at the positions the Parcel constructor expects.
        if (created != null) {
            parcel.writeString(Helper.formatDate(created));
        } else {
            parcel.writeString("");
        }
        if (updated != null) {
            parcel.writeString(Helper.formatDate(updated));
        } else {
            parcel.writeString("");
        }
        parcel.writeInt(sell);
        parcel.writeInt(buy);
        parcel.writeByte((byte) (allowTestAccess ? 1 : 0));
    }

    /**
     * Required by the Parcelable contract: Android calls createFromParcel to rebuild a Profile and
     * newArray to make typed arrays.
     */
    public static final Parcelable.Creator<Profile> CREATOR = new Parcelable.Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel in) {
            return new Profile(in);
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };

    public String getId() { return id; }

    /**
     * The getters for display name, first and last name, email and avatar return an empty string
     * when a setter stored null; the remaining string getters return the field unchanged.
     */
    public String getDisplayName() { return displayName != null ? displayName : ""; }

    public String getFirstName() { return firstName != null ? firstName : ""; }

    public String getLastName() { return lastName != null ? lastName : ""; }

    public String getEmail() { return email != null ? email : ""; }

    public String getAvatarUrl() { return avatarUrl != null ? avatarUrl : ""; }

    public Integer getRatingGood() { return ratingGood; }

    public Integer getRatingNeutral() { return ratingNeutral; }

    public Integer getRatingBad() { return ratingBad; }

    public Integer getScore() { return score; }

    /**
     * Returns the primitive field boxed, so the result is never null.
     */
    public Boolean isVerified() { return verified;  }

    public String getSteamId() { return steamId; }

    public String getSteamTradeUrl() { return steamTradeUrl; }

    public String getPaypalId() { return paypalId; }

    public String getPaypalEmail() {
        return paypalEmail;
    }

    public String getAbout() { return about; }

    public int getUnreadAlerts() {
        return unreadAlerts;
    }

    public Date getCreatedDateTime() { return created; }

    public Date getUpdatedDateTime() { return updated; }

    public NotifPrefObject getNotificationPreference() { return notifPref; }

    public int getSell() { return sell; }

    public int getBuy() { return buy; }

    public boolean isAllowTestAccess() { return allowTestAccess; }

    public void setId(String id) {
        this.id = id;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setFirstName(String firstName) { this.firstName = firstName; }

    public void setLastName(String lastName) { this.lastName = lastName; }

    public void setEmail(String email) { this.email = email; }

    public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }

    public void setRatingGood(Integer ratingGood) { this.ratingGood = ratingGood; }

    public void setRatingNeutral(Integer ratingNeutral) { this.ratingNeutral = ratingNeutral; }

    public void setRatingBad(Integer ratingBad) { this.ratingBad = ratingBad; }

    public void setScore(int score) {
        this.score = score;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setAbout(String about) { this.about = about; }

    public void setSteamId(String steamId) { this.steamId = steamId; }

    public void setSteamTradeUrl(String steamTradeUrl) { this.steamTradeUrl = steamTradeUrl; }

    public void setPaypalId(String paypalId) {
        this.paypalId = paypalId;
    }

    public void setPaypalEmail(String paypalEmail) {
        this.paypalEmail = paypalEmail;
    }

    public void setUnreadAlerts(int unreadAlerts) {
        this.unreadAlerts = unreadAlerts;
    }

    public void setNotificationPreference(NotifPrefObject pref) { notifPref = pref; }

    public void setBuy(int buy) {
        this.buy = buy;
    }

    public void setSell(int sell) {
        this.sell = sell;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    /**
     * This overload parses text through Helper.parseDateTime, the same routine the constructors
     * use for server and parcel dates.
     */
    public void setCreated(String created) {
        this.created = Helper.parseDateTime(created);
    }

    public void setUpdated(String updated) {
        this.updated = Helper.parseDateTime(updated);
    }

    public void setAllowTestAccess(boolean allowTestAccess) {
        this.allowTestAccess = allowTestAccess;
    }
}
