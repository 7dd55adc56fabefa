/*
 * Holds one user's profile as flat fields, filled from a server JSON object whose keys are the
 * constants below. The profile moves between Android components as a Parcelable whose read and
 * write orders mirror each other. Two fields keep nested JSON as text: preferences carries a
 * notifications object, and accountIds maps platform keys to account ids. The helper methods parse
 * these on each call, change them, cache the result in SharedPreferences and send it to the server
 * through RestApi. The view helpers turn the account data into clickable rows in a LinearLayout,
 * each opening the matching profile page.
 */
package com.obderen.traderflip.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obderen.traderflip.R;
import com.obderen.traderflip.lib.Constants;
import com.obderen.traderflip.lib.Helper;
import com.obderen.traderflip.lib.RestApi;
import com.obderen.traderflip.lib.RestApiCallback;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserModel implements Parcelable {
    // Keys for JSON serialization
    public final static String ID               = "id";
    public final static String USERNAME         = "username";
    public final static String EMAIL            = "email";
    public final static String PROVIDER         = "provider";
    public final static String PROVIDER_ID      = "provider_id";
    public final static String PROVIDER_PROFILE = "provider_profile";
    public final static String FIRST_NAME       = "first_name";
    public final static String LAST_NAME        = "last_name";
    public final static String DISPLAY_NAME     = "display_name";
    public final static String NOTIFICATIONS    = "notifications";
    public final static String ACCOUNT_IDS      = "account_ids";
    public final static String PREFERENCES      = "preferences";
    public final static String AVATAR           = "avatar";
    public final static String STEAM_ID         = "steam_id";
    public final static String STEAM_NAME       = "steam_name";
    public final static String STEAM_TRADE_URL  = "steam_trade_url";
    public final static String TRADE_COUNT      = "trade_count";
    public final static String ROLE             = "role";
    public final static String VERIFIED         = "verified";
    public final static String BANNED           = "banned";
    public final static String ONLINE           = "online";
    public final static String BACKGROUND       = "background";
    public final static String ABOUT            = "about";
    public final static String CREATED          = "created";
    public final static String UPDATED          = "updated";

    public final static String PASSWORD     = "password";
    public final static String PENDING_EMAIL = "pending_email";
    public final static String OLD_EMAILS = "old_emails";
    public final static String OLD_USERNAMES = "old_usernames";
    public final static String LOG = "log";
    public final static String PUSH_ENDPOINTS = "push_endpoints";

    public final static String PROFILE_UNREAD_NOTIFICATIONS = "unseen_notification_count";

    // Model variables
    private String id           = "";
    private String username     = "";
    private String email        = "";
    private String pendingEmail = "";
    private String oldEmails    = "";
    private String oldUsernames = "";
    private String log          = "";
    private String password     = "";
    private String provider     = "";
    private String providerId   = "";
    private String providerProfile = "";
    private String firstName    = "";
    private String lastName     = "";
    private String displayName  = "";
    private String avatar       = "";
    private String background   = "";
    private String about        = "";
    private String steamId      = "";
    private String steamName    = "";
    private String steamTradeUrl = "";
    /**
     * JSON object text that maps platform keys, as in Constants.ACCOUNT_PROP_ALL, to account ids;
     * an empty string means no accounts are stored.
     */
    private String accountIds   = "";
    private String pushEndpoints = "";
    private String preferences  = ""; // JSON
    private int tradeCount      = 0;
    private String role         = "";
    private boolean verified    = false;
    private boolean banned      = false;
    private String online       = "";
    private String created      = "";
    private String updated      = "";

    /**
     * The JSON constructor does not fill this, so it starts at 0 there; only the setters change
     * it, and parceling carries it along, written last.
     */
    private int unreadNotifications = 0;

    /**
     * Leaves every field at its initializer, so string getters return "" rather than null.
     */
    public UserModel() {
    }

    // Constructor for json
    public UserModel(JSONObject json) {
        // Each string goes through optString below, so a missing or null key gives ""; optInt
        // gives 0 and optBoolean gives false when a key is absent.
        id = optString(json, ID);
        username = optString(json, USERNAME);
        email = optString(json, EMAIL);
        pendingEmail = optString(json, PENDING_EMAIL);
        oldEmails = optString(json, OLD_EMAILS);
        oldUsernames = optString(json, OLD_USERNAMES);
        log = optString(json, LOG);
        password = optString(json, PASSWORD);
        provider = optString(json, PROVIDER);
        providerId = optString(json, PROVIDER_ID);
        providerProfile = optString(json, PROVIDER_PROFILE);
        firstName = optString(json, FIRST_NAME);
        lastName = optString(json, LAST_NAME);
        displayName = optString(json, DISPLAY_NAME);
        avatar = optString(json, AVATAR);
        background = optString(json, BACKGROUND);
        about = optString(json, ABOUT);
        steamId = optString(json, STEAM_ID);
        steamName = optString(json, STEAM_NAME);
        steamTradeUrl = optString(json, STEAM_TRADE_URL);
        accountIds = optString(json, ACCOUNT_IDS);
        pushEndpoints = optString(json, PUSH_ENDPOINTS);
        preferences = optString(json, PREFERENCES);
        tradeCount = json.optInt(TRADE_COUNT);
        role = optString(json, ROLE);
        verified = json.optBoolean(VERIFIED);
        banned = json.optBoolean(BANNED);
        online = optString(json, ONLINE);
        created = optString(json, CREATED);
        updated = optString(json, UPDATED);
    }

    // A JSON null reads as "", as a missing key does, and not as the text "null".
    private static String optString(JSONObject json, String name) {
        return json.isNull(name) ? "" : json.optString(name);
    }

    // Parcelable
    protected UserModel(Parcel in) {
        // Reads values in exactly the order writeToParcel writes them; adding, removing or
        // reordering a field in one but not the other shifts every later read. A string written as
        // null comes back as null, not "".
        id = in.readString();
        username = in.readString();
        email = in.readString();
        pendingEmail = in.readString();
        oldEmails = in.readString();
        oldUsernames = in.readString();
        log = in.readString();
        password = in.readString();
        provider = in.readString();
        providerId = in.readString();
        providerProfile = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        displayName = in.readString();
        avatar = in.readString();
        background = in.readString();
        about = in.readString();
        steamId = in.readString();
        steamName = in.readString();
        steamTradeUrl = in.readString();
        accountIds = in.readString();
        pushEndpoints = in.readString();
        preferences = in.readString();
        tradeCount = in.readInt();
        role = in.readString();
        // Each boolean travels as one byte, nonzero meaning true.
        verified = in.readByte() != 0;
        banned = in.readByte() != 0;
        online = in.readString();
        created = in.readString();
        updated = in.readString();
        // Read last because it is written last; unlike the JSON path, this path keeps the unread
        // count.
        unreadNotifications = in.readInt();
    }

    /**
     * Android uses this Parcelable factory to rebuild a UserModel from a Parcel through the
     * protected constructor.
     */
    public static final Creator<UserModel> CREATOR = new Creator<UserModel>() {
        @Override
        public UserModel createFromParcel(Parcel in) {
            return new UserModel(in);
        }

        @Override
        public UserModel[] newArray(int size) {
            return new UserModel[size];
        }
    };

    public String getId() { return id; }

    public String getUsername() { return username; }

    public String getEmail() { return email; }

    public String getPendingEmail() { return pendingEmail; }

    public String getOldEmails() { return oldEmails; }

    public String getOldUsernames() { return oldUsernames; }

    public String getLog() { return log; }

    public String getPassword() { return password; }

    public String getProvider() { return provider; }

    public String getProviderId() { return providerId; }

    public String getProviderProfile() { return providerProfile; }

    public String getFirstName() { return firstName; }

    public String getLastName() { return lastName; }

    public String getDisplayName() { return displayName; }

    public String getAvatar() { return avatar; }

    public String getBackground() { return background; }

    public String getAbout() { return about; }

    public String getSteamId() { return steamId; }

    public String getSteamName() { return steamName; }

    public String getSteamTradeUrl() { return steamTradeUrl; }

    public String getAccountIds() { return accountIds; }

    public String getPushEndpoints() { return pushEndpoints; }

    /**
     * Raw JSON text; getNotificationsPref and setNotificationsPref parse it on each call.
     */
    public String getPreferences() { return preferences; }

    public int getTradeCount() { return tradeCount; }

    public String getRole() { return role; }

    public boolean getVerified() { return verified; }

    public boolean getBanned() { return banned; }

    public String getOnline() { return online; }

    public String getCreated() { return created; }

    public String getUpdated() { return updated; }

    public void setId(String id) {
        this.id = id;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPendingEmail(String pendingEmail) {
        this.pendingEmail = pendingEmail;
    }

    public void setOldEmails(String oldEmails) {
        this.oldEmails = oldEmails;
    }

    public void setOldUsernames(String oldUsernames) {
        this.oldUsernames = oldUsernames;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public void setProviderProfile(String providerProfile) {
        this.providerProfile = providerProfile;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public void setSteamId(String steamId) {
        this.steamId = steamId;
    }

    public void setSteamName(String steamName) {
        this.steamName = steamName;
    }

    public void setSteamTradeUrl(String steamTradeUrl) {
        this.steamTradeUrl = steamTradeUrl;
    }

    public void setAccountIds(String accountIds) {
        this.accountIds = accountIds;
    }

    public void setPushEndpoints(String pushEndpoints) {
        this.pushEndpoints = pushEndpoints;
    }

    public void setPreferences(String preferences) {
        this.preferences = preferences;
    }

    public void setTradeCount(int tradeCount) {
        this.tradeCount = tradeCount;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setBanned(boolean banned) {
        this.banned = banned;
    }

    public void setOnline(String online) {
        this.online = online;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    /**
     * Parses the text into a JSONObject first, so text that is not a JSON object throws
     * JSONException before any field is set.
     */
    public UserModel(String jsonString) throws JSONException {
        this(new JSONObject(jsonString));
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the parcel layout that the Parcel constructor depends on.
        dest.writeString(id);
        dest.writeString(username);
        dest.writeString(email);
        dest.writeString(pendingEmail);
        dest.writeString(oldEmails);
        dest.writeString(oldUsernames);
        dest.writeString(log);
        dest.writeString(password);
        dest.writeString(provider);
        dest.writeString(providerId);
        dest.writeString(providerProfile);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(displayName);
        dest.writeString(avatar);
        dest.writeString(background);
        dest.writeString(about);
        dest.writeString(steamId);
        dest.writeString(steamName);
        dest.writeString(steamTradeUrl);
        dest.writeString(accountIds);
        dest.writeString(pushEndpoints);
        dest.writeString(preferences);
        dest.writeInt(tradeCount);
        dest.writeString(role);
        dest.writeByte((byte) (verified ? 1 : 0));
        dest.writeByte((byte) (banned ? 1 : 0));
        dest.writeString(online);
        dest.writeString(created);
        dest.writeString(updated);
        dest.writeInt(unreadNotifications);
    }

    public int getUnreadNotifications() {
        return unreadNotifications;
    }

    public void setUnreadNotifications(int unreadNotifications) {
        this.unreadNotifications = unreadNotifications;
    }

    public void addUnreadNotifications(int amount) {
        // No bounds are checked: a negative amount lowers the count, which can drop below 0, and a
        // large sum wraps as an int.
        unreadNotifications += amount;
    }

    public String getPreferredName() {
        // Falls back to username when displayName is empty; for example, displayName "" and
        // username "bob" gives "bob". displayName must not be null, or isEmpty throws.
        return !displayName.isEmpty() ? displayName : username;
    }

    // Cache shared preference
    public void savePreference(Context context, String name, String value) {
        // Writes to a private profile file, not the one setNotificationsPref uses for the mobile
        // flag; apply() saves in the background, so the value may not be on disk yet when this
        // returns.
        SharedPreferences settings = context.getSharedPreferences("com.obderen.traderflip.profile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(name, value);
        editor.apply();
    }

    // Helpers
    public boolean getNotificationsPref(String name) {
        // Returns the stored flag only when preferences parses, holds a notifications object, and
        // that object has a boolean under name. Every other case, including bad JSON or a missing
        // key, falls through to true.
        if (Helper.notEmpty(preferences)) {
            try {
                JSONObject prefs = new JSONObject(preferences);
                JSONObject notifPrefs = prefs.getJSONObject(UserModel.NOTIFICATIONS);
                return notifPrefs.getBoolean(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true; // default value
    }

    public void setNotificationsPref(Context context, String name, boolean value) {
        // In case of 'mobile' save it locally as well
        if ("mobile".equals(name)) {
            // The mobile flag goes to a separate local file under ENABLE_NOTIF before any JSON is
            // parsed, so it is saved even if the steps below fail.
            SharedPreferences settings = context.getSharedPreferences("com.obderen.traderflip.preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("ENABLE_NOTIF", value);
            editor.apply();
        }

        try {
            // Starts from an empty object when nothing is stored. If preferences holds text that
            // is not a JSON object, control jumps to the catch, and the cache, the field and the
            // server all stay unchanged.
            JSONObject prefs = Helper.isEmpty(preferences) ? new JSONObject() : new JSONObject(preferences);
            // optJSONObject returns null when the key is absent or not an object, so this puts a
            // fresh object and the put below never acts on null.
            if (prefs.optJSONObject(UserModel.NOTIFICATIONS) == null) {
                prefs.put(UserModel.NOTIFICATIONS, new JSONObject());
            }

            // The flag lands inside the same prefs tree that is then serialized for the cache and
            // the field.
            prefs.optJSONObject(UserModel.NOTIFICATIONS).put(name, value);
            // Stores the whole preferences JSON under the key the saved profile is loaded from.
            savePreference(context, PREFERENCES, prefs.toString());
            // The field changes at once, before the server replies, and the empty callback ignores
            // the response.
            preferences = prefs.toString();

            // Only the notifications object is sent, under the "notifications" group, not the
            // whole preferences JSON.
            RestApi.changePreferences(context, "notifications", prefs.optJSONObject(NOTIFICATIONS), new RestApiCallback() {
                @Override
                public void success(JSONObject response) {}
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when accountIds is empty, is not valid JSON, or has no entry for name, since
     * optString also gives "" for a missing key.
     */
    public String getAccountId(String name) {
        if (Helper.notEmpty(accountIds)) {
            try {
                JSONObject accounts = new JSONObject(accountIds);
                return accounts.optString(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public void saveAccountIds(final Context context, List<String> accounts) {
        try {
            // Merges onto the stored accounts, so keys the list does not reach keep their old
            // values.
            JSONObject obj = Helper.notEmpty(accountIds) ? new JSONObject(accountIds) : new JSONObject();
            for (int i = 0; i < accounts.size(); i++) {
                // The list is matched to Constants.ACCOUNT_PROP_ALL by position, so it must not
                // hold more entries than that array. For example, with ["abc", ""] the first key
                // becomes "abc" and the second leaves the object.
                String key = Constants.ACCOUNT_PROP_ALL[i];
                String val = accounts.get(i);
                if (Helper.notEmpty(val)) {
                    obj.put(key, val);
                } else {
                    obj.put(key, null); // this is needed to remove the account
                }
            }

            // Now save via API call
            JSONObject params = new JSONObject();
            // The whole merged object is sent, not only the keys that changed.
            params.put(ACCOUNT_IDS, obj);

            // accountIds and the cached copy change only on success, so a failed request leaves the
            // old values.
            RestApi.updateMe(context, params, new RestApiCallback() {
                @Override
                public void success(JSONObject response) {
                    // Runs only after a successful request; obj is the object built in the
                    // enclosing call.
                    Helper.toast(context, R.string.success);
                    // Update local values and save
                    accountIds = obj.toString();
                    savePreference(context, ACCOUNT_IDS, accountIds);
                }
            });

        } catch (JSONException e) {
            // Reached only if building the JSON fails, before any request is made, so nothing
            // local changes.
            Helper.toast(context, R.string.error);
            e.printStackTrace();
        }
    }

    public void createAccountIds(Context context, LinearLayout accountList) {
        // First, if we have any steam profiles - add them
        if (Helper.notEmpty(getSteamId())) {
            addAccountId(context, accountList, R.drawable.account_steam, getSteamName(), "steam");
            addAccountId(context, accountList, R.drawable.account_steam_rep, getSteamName(), "steamrep");
        }
        if (Helper.notEmpty(getSteamTradeUrl())) {
            // The trade URL row passes a null platform with a custom URL, so a click opens that
            // URL and never reaches getPlatformUrl.
            addAccountId(context, accountList, R.drawable.account_steam, context.getString(R.string.steam_trade), null, getSteamTradeUrl());
        }

        // Now other account IDs
        for (int i=0; i<Constants.ACCOUNT_PROP_ALL.length; i++) {
            String platform = Constants.ACCOUNT_PROP_ALL[i];
            String accountId = getAccountId(platform);
            if (Helper.notEmpty(accountId)) {
                // Constants.ACCOUNT_IMG_ALL is read at the same index, so it needs at least as
                // many entries as ACCOUNT_PROP_ALL.
                addAccountId(context, accountList, Constants.ACCOUNT_IMG_ALL[i], accountId, platform);
            }
        }
    }

    public void addAccountId(final Context context, LinearLayout accountList, int imageId, String label, final String platform, final String customUrl) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false, so the row takes accountList's layout params but joins
        // the list only through the addView call at the end.
        final View view = inflater.inflate(R.layout.view_profile_account, accountList, false);
        ImageView icon = (ImageView) view.findViewById(R.id.profile_account_image);
        icon.setImageResource(imageId);
        TextView text = (TextView) view.findViewById(R.id.profile_account_id);
        text.setText(label);
        // Set on click, open the url in browser
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The URL is resolved at click time, so it reflects the account data at that
                // moment. Only the label is clickable, not the icon. platform must be non-null
                // whenever customUrl is null, because getPlatformUrl switches on it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(customUrl != null ? customUrl : getPlatformUrl(platform)));
                context.startActivity(browserIntent);
            }
        });
        // Now add it to the list
        accountList.addView(view);
    }

    // this wraps the original method
    public void addAccountId(Context context, LinearLayout accountList, int imageId, String label, String platform) {
        // Passes a null customUrl, so a click takes its URL from getPlatformUrl(platform).
        addAccountId(context, accountList, imageId, label, platform, null);
    }

    public String getPlatformUrl(String platform) {
        // "steam" and "steamrep" build their URLs from the Steam id, not from accountIds.
        // "switch_friend_code" and "epic_id" go to a fixed account page with no id. "psn_id",
        // "xbox_gamertag" and "twitch_id" append the stored id, which is "" when none is saved.
        // Any other key gets the fixed fallback address.
        String accountId = getAccountId(platform);
        switch (platform) {
            case "steam":     return "https://steamcommunity.com/profiles/"+getSteamId();
            case "steamrep":  return "http://steamrep.com/profiles/"+getSteamId();
            case "psn_id":    return "https://my.playstation.com/"+accountId;
            case "xbox_gamertag": return "https://live.xbox.com/en-US/Profile?gamertag="+accountId;
            case "switch_friend_code": return "https://accounts.nintendo.com/";
            case "epic_id":   return "https://accounts.epicgames.com/";
            case "twitch_id": return "https://www.twitch.tv/"+accountId;
            default:          return "https://tradeapp.example";
        }
    }

}
