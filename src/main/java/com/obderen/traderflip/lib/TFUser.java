/*
 * Keeps the app's single signed-in user state (ids, session and provider tokens, verification flag
 * and the profile model) and persists it in SharedPreferences and a cached JSON file. Construction
 * through getInstance(Context) runs initialize, which restores saved fields, loads the profile and
 * starts push registration for a known user. The login, sign-up and sign-in methods post to the
 * server through the shared Volley request queue and block on a TFRequestFuture with a timeout.
 * They take the session from the "_sid" cookie in the response headers, then call saveSettings.
 * The challenge-method and challenge-secret calls are asynchronous and report errors in a toast;
 * they store the returned TOTP URI, from which generateTOTPToken computes the current code.
 */
package com.obderen.traderflip.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.obderen.traderflip.R;
import com.obderen.traderflip.activity.totp.OTPProvider;
import com.obderen.traderflip.activity.totp.OTPSourceException;
import com.obderen.traderflip.activity.totp.TOTPClock;
import com.obderen.traderflip.fcm.FCMInstanceIdService;
import com.obderen.traderflip.model.UserModel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton Class Represents user state and provides methods for logging in/out,
 * signing up, updating profile, getting profile and handling the TOTP challenge.
 *
 */

public class TFUser {
    /**
     * Name of the cached profile JSON file inside the directory built by getProfileFile.
     */
    private static final String PROFILE_FILE = "tf_profile.json";
    private static final String TAG = "TFUser";
    /**
     * Created lazily by getInstance(Context); until that first call it stays null and
     * getInstance() returns null.
     */
    private static TFUser sInstance = null;
    /**
     * Static and set by the constructor; every request, preference read and toast in the class
     * goes through this context.
     */
    private static Context mContext = null;

    private String mUID = null;
    /**
     * Session id taken from the "_sid" cookie on login, sign-up or sign-in, and persisted under
     * USER_ACCESS_TOKEN.
     */
    private String mTFAccessToken = null;
    private String mFBAccessToken = null;
    private String mGoogleAccessToken = null;
    private boolean mIsVerified = false;
    /**
     * Restored from USER_LAST_PLATFORM with "" as the default, then set to "facebook", "google" or
     * "email" by the login paths; saveSettings does not write this key, and only clearUser writes
     * it here, as "".
     */
    private String mLastPlatform = null;
    private String mTOTPToken = null;
    private long mLastLoggedIn = 0;
    /**
     * Starts true. A stored or cached profile, or a successful login, sets it false, and clearUser
     * sets it back.
     */
    private boolean mIsGuest = true;
    private UserModel mModel = null;
    /**
     * Handed out by getOnlineThrottle, so every caller shares this one instance and its timing.
     */
    private Throttle mOnlineThrottle = new Throttle(60*1000); // 60 seconds
    private Date mLastActive = null;
    private Date mLastPolledNotifications = null;

    /**
     * Private so that instances come only from getInstance(Context). initialize runs here, so
     * preference and file reads happen on the thread that first asks for the instance.
     */
    private TFUser(Context context) {
        mContext = context;
        initialize();
    }

    /**
     * The order matters. Settings are restored first because the Facebook check reads
     * mLastPlatform. The profile from preferences is loaded after the file so that it wins. Push
     * setup needs the loaded model id.
     */
    public void initialize() {
        Log.d(TAG, "Initializing user");
        // Fills ids, tokens and the last platform from preferences; mLastPlatform becomes "" when
        // the key is unset, so the equals check below has a value to compare.
        restoreSettings();

        // initialize facebook SDK
        if (mLastPlatform.equals("facebook")) {
            initializeFB(mContext);
        }
        // A cached file may set mModel and clear mIsGuest. The next line replaces mModel with the
        // preference copy, but mIsGuest stays as the file load left it.
        loadProfileFromFile();
        mModel = loadUserSettings();
        // loadUserSettings defaults the id to "", so an empty id means no stored profile. Push
        // registration runs only when a stored profile id exists.
        if (!mModel.getId().isEmpty()) {
            mIsGuest = false;
            setupGoogleCloudMessaging();
        }
        // Writes the restored fields back so that the stored values match memory after start-up.
        saveSettings();
    }

    /**
     * Process all actions that must be done at the beginning of the session
     */
    public void onStartUp() {
        // Only logs; no request is made for a restored token.
        if (mTFAccessToken != null) {
            Log.d(TAG, "User may have previously logged in with an access token");
        }
        boolean loginGuest = true;

        if (mTFAccessToken == null && loginGuest) {
        }
        // Persists whatever fields are in memory at start-up.
        saveSettings();
    }

    /**
     * Not synchronized. The context is used only on the first call; later calls ignore their
     * argument and return the same instance.
     */
    public static TFUser getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TFUser(context);
        }
        return sInstance;
    }

    /**
     * Returns null if getInstance(Context) has not run yet.
     */
    public static TFUser getInstance() {
        return sInstance;
    }

    public Throttle getOnlineThrottle() {
        return mOnlineThrottle;
    }

    public String getUserId() {
        return mUID;
    }

    public UserModel getUserProfile() {
        return mModel;
    }

    public boolean isGuest() {
        return mIsGuest;
    }

    public String getAccessToken() {
        return mTFAccessToken;
    }
    public boolean getIsVerified () {
        return mIsVerified;
    }

    public String getGoogleAccessToken() {
        return mGoogleAccessToken;
    }

    public String getLastPlatform() {
        return mLastPlatform;
    }
    /**
     * Signed up means a profile exists with a non-empty username. The empty model from clearUser
     * or a fresh loadUserSettings has username "" and so counts as not signed up.
     */
    public boolean isSignedUp() {
        return mModel != null && !mModel.getUsername().isEmpty();
    }

    public void setIsGuest(boolean isGuest) {
        this.mIsGuest = isGuest;
    }

    /**
     * Clears memory only; saveSettings must run afterwards for the cleared token to reach
     * preferences.
     */
    public void clearAccessToken() {
        mTFAccessToken = null;
    }


    //Login processes

    public boolean loginWithFacebook(String fbAccessToken) {
        // Two blocking steps: login exchanges the Facebook token for a session (up to 10 s), then
        // the "me" profile is fetched (up to 5 s). The FB token, platform and guest flag are set
        // only when both succeed. If the profile fetch throws, success turns false, but
        // mTFAccessToken and mUID set by login remain and are saved below.
        Log.d(TAG, "Logging into GF with FB credentials");
        String url = TFGlobal.getInstance(mContext).getConfig().getApiHostUrl() + "login";
        boolean success = login(url, fbAccessToken, "facebook");
        if (success && fbAccessToken != null) {
            try {
                // getProfile returns null on 404 or on a body whose status is not SUCCESS. In that
                // case mModel becomes null while the login still counts as success.
                mModel = getProfile( "me");
                mFBAccessToken = fbAccessToken;
                mLastPlatform = "facebook";
                mIsGuest = false;
            } catch (NetworkException e) {
                Log.e(TAG, "Failed to get user profile after successful login", e);
                success = false;
            }
        }
        // Runs on success and failure alike, persisting whatever login left in memory.
        saveSettings();
        return success;
    }

    /**
     * Same two-step sequence as loginWithFacebook, with the Google token and platform "google".
     */
    public boolean loginWithGoogle(String googleAccessToken) {
        Log.d(TAG, "Logging into GF with Google credentials");
        String url = TFGlobal.getInstance(mContext).getConfig().getApiHostUrl() + "login";

        boolean success = login(url, googleAccessToken, "google");
        if (success && googleAccessToken != null) {
            try {
                mModel = getProfile("me");
                mGoogleAccessToken = googleAccessToken;
                mLastPlatform = "google";
                mIsGuest = false;
            } catch (NetworkException e) {
                Log.e(TAG, "Failed to get user profile after successful login", e);
                success = false;
            }
        }
        saveSettings();
        return success;
    }

    /**
     * A local reset with no server call. It clears the in-memory ids and tokens, writes "" as the
     * platform and clears the whole profile preference file. It puts an empty UserModel in place
     * so isSignedUp returns false rather than failing on null. It then persists the nulls and logs
     * out of the Facebook LoginManager.
     */
    public void clearUser() {
        mTFAccessToken = null;
        mFBAccessToken = null;
        mGoogleAccessToken = null;
        mLastPlatform = null;
        mIsGuest = true;
        mIsVerified = false;
        mUID = null;

        // saveSettings never writes USER_LAST_PLATFORM, so it is reset here directly.
        SharedPreferences settings = mContext.getSharedPreferences(
                "com.obderen.traderflip.preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("USER_LAST_PLATFORM", "");
        editor.apply();

        SharedPreferences profileSettings = mContext.getSharedPreferences("com.obderen.traderflip.profile", Context.MODE_PRIVATE);
        SharedPreferences.Editor profileEditor = profileSettings.edit();
        profileEditor.clear();
        profileEditor.apply();

        mModel = new UserModel();
        // Passing null to SharedPreferences.Editor.putString removes the key, so restoreSettings
        // reads its defaults on the next start.
        saveSettings();
        LoginManager fbLoginManager = LoginManager.getInstance();
        fbLoginManager.logOut();
    }

    /**
     * Blocking POST to user/signout at high priority, waiting at most 10 seconds for the reply.
     */
    public void logout() {
        String url = TFGlobal.getInstance(mContext).getConfig().getApiHostUrl() + "user/signout";

        TFRequestFuture<JSONObject> futureReq = TFRequestFuture.newFuture();
        TFJsonObjectRequest req = new TFJsonObjectRequest(mContext, Request.Method.POST,
                url, futureReq, futureReq);

        Log.d(TAG, "Adding request to queue: DELETE " + url);
        req.setPriority(Request.Priority.HIGH);
        TFGlobal.getInstance(mContext).getRequestQueue().add(req);

        try {
            JSONObject response = futureReq.get(10, TimeUnit.SECONDS);
            Log.d(TAG, "Signed out: " + response.toString());
            clearUser();

        } catch (ExecutionException e) {
            // A server or network error still clears local state, so the device is signed out
            // either way. Only a timeout or interruption, handled by the next catch, leaves the
            // session in place.
            Log.e(TAG, "Cannot DELETE (logout): " + e.toString(), e);
            clearUser();
        } catch (Exception e) {
            // In this case the user stays signed in locally.
            Log.e(TAG, "Timeout or Interrupted while logging out of server: " + e.toString(), e);
        }
    }

    /**
     * Blocking sign-up that returns "" on success and otherwise an error message. Example: a
     * SUCCESS reply with a "_sid" cookie returns "". An error reply whose body is
     * {"error":{"message":"Taken"}} returns "Taken". A timeout returns the
     * network_connection_issue string.
     */
    public String createTFAuth(UserModel user, String password) {
        Log.d(TAG, "Creating new TFAuth user");
        String url = TFGlobal.getInstance(mContext).getConfig().getBaseUrl() + "user/signup" ;
        JSONObject params = new JSONObject();
        try {
            params.put("captcha_token", Helper.getBypassToken());
            params.put("username", user.getUsername());
            params.put("email", user.getEmail());
            params.put("password", password);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }

        // Default result; it stays in place when the status is not SUCCESS, parsing fails, or the
        // wait times out.
        String errorMessage = mContext.getString(R.string.network_connection_issue);

        TFRequestFuture<JSONObject> futureReq = TFRequestFuture.newFuture();
        TFJsonObjectRequest req = new TFJsonObjectRequest(mContext, Request.Method.POST,
                url, params, futureReq, futureReq);

        Log.d(TAG, "Adding request to queue: POST " + url);
        TFGlobal.getInstance(mContext).getRequestQueue().add(req);

        try {
            JSONObject response = futureReq.get(10, TimeUnit.SECONDS);

            Log.d(TAG, response.optString("status"));
            try {
                if (response.getString("status").equals("SUCCESS")) {
                    Log.d(TAG, "Successfully created new TFAuth user");

                    JSONObject headers = response.getJSONObject("headers");
                    String accessToken = Helper.getCookie("_sid", headers);

                    JSONObject data = response.getJSONObject("data");
                    String userId = data.optString("id");

                    // The new session is kept in memory here. It is persisted only inside signUp,
                    // and only when no profile with a username is held yet.
                    mIsGuest = false;
                    mUID = userId;
                    mTFAccessToken = accessToken;
                    mLastLoggedIn = System.currentTimeMillis();
                    errorMessage = "";

                    // Stores the submitted model with mUID as its id, provided no signed-up
                    // profile is already held.
                    signUp(user);


                }
            } catch (JSONException e) {
                Log.i(TAG, "Failed to parse", e);
            }
        } catch (ExecutionException e) {
            Log.e(TAG, "Cannot POST profile to server: " + e.toString(), e);
            try {
                // With a null cause, reading networkResponse throws a NullPointerException, which
                // is caught below, so the default message remains.
                NetworkResponse response = ((VolleyError) e.getCause()).networkResponse;
                if (response != null && response.data != null) {
                    try {
                        JSONObject obj =new JSONObject(new String(response.data));
                        JSONObject error = obj.getJSONObject("error");
                        errorMessage = error.getString("message");
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                }
            } catch (NullPointerException e2) {
                e2.printStackTrace();
            }
        } catch (Exception e) {
            Log.e(TAG, "Timeout or Interrupted while POSTing profile to server: " + e.toString(), e);
        }
        return errorMessage;
    }

    /**
     * Sign-in without a challenge code; "" is sent as challenge_code.
     */
    public JSONObject signInTFAuth(String email, String password) {
        return signInTFAuth(email, password, "");
    }

    /**
     * Blocking sign-in, waiting at most 10 s. On a SUCCESS status it stores the session, id,
     * verified flag and platform "email", builds the profile from the response data and persists
     * both. The server JSON is returned as received. An error body with a non-empty error.message
     * becomes {"status":"FAILURE","message":...}, and a missing response gives "Unknown error". A
     * timeout, or a cause that is not a VolleyError, returns an empty object with no status field.
     */
    public JSONObject signInTFAuth(String email, String password, String challengeCode) {
        String url = TFGlobal.getInstance(mContext).getConfig().getBaseUrl() + "user/signin";
        Log.d(TAG, "Signing in TFAuth user");
        JSONObject params = new JSONObject();
        JSONObject returnResponse = new JSONObject();
        try {
            params.put("captcha_token",Helper.getBypassToken());
            params.put("email", email);
            params.put("password", password);
            params.put("challenge_code", challengeCode);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }

        TFRequestFuture<JSONObject> futureReq = TFRequestFuture.newFuture();
        TFJsonObjectRequest req = new TFJsonObjectRequest(mContext, Request.Method.POST,
                url, params, futureReq, futureReq);

        Log.d(TAG, "Adding request to queue: POST " + url);
        TFGlobal.getInstance(mContext).getRequestQueue().add(req);
        try {
            JSONObject response = futureReq.get(10, TimeUnit.SECONDS);
            // The status only: the headers of the whole response hold the session cookie.
            Log.d(TAG, "Signed in: " + response.optString("status"));
            // The raw response is returned even when its status is not SUCCESS, so callers can
            // inspect its status and data.
            returnResponse = response;

            try {
                if (response.getString("status").equals("SUCCESS")) {

                    JSONObject headers = response.getJSONObject("headers");
                    String accessToken = Helper.getCookie("_sid", headers);

                    JSONObject data = response.getJSONObject("data");

                    mIsGuest = false;
                    mUID = data.optString("id");
                    mTFAccessToken = accessToken;
                    // optBoolean yields false when "verified" is absent.
                    mIsVerified = data.optBoolean("verified");
                    mLastPlatform = "email";
                    mLastLoggedIn = System.currentTimeMillis();

                    // The profile is built from the sign-in data itself; no separate profile
                    // request is made here.
                    mModel = new UserModel(data);
                    saveUserSettings(mModel);
                    saveSettings();
                }
            } catch (JSONException e) {
                Log.i(TAG, "Failed to parse", e);
            }

        } catch (ExecutionException e) {
            Log.e(TAG, "Cannot signin to server: " + e.toString(), e);
            if (e.getCause() instanceof com.android.volley.VolleyError) {
                NetworkResponse response = ((VolleyError)e.getCause()).networkResponse;
                try {
                    if (response != null) {
                        JSONObject obj = new JSONObject(new String(response.data));
                        JSONObject error = obj.getJSONObject("error");
                        String message = error.getString("message");
                        // An empty server message leaves returnResponse as an empty object.
                        if (!message.isEmpty()) {
                            returnResponse.put("status", "FAILURE");
                            returnResponse.put("message", message);

                        }
                    }
                    else {
                        returnResponse.put("status", "FAILURE");
                        returnResponse.put("message", "Unknown error");
                    }

                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Timeout or Interrupted while signing in to server: " + e.toString(), e);
        }
        return returnResponse;
    }

    /**
     * Always returns true. The model is replaced only while isSignedUp is false: the new model
     * gets the current mUID as its id and platform "email", then profile and settings are
     * persisted. A model that already has a username is kept unchanged, and nothing is saved.
     */
    public boolean signUp(UserModel newModel) {

        String url = TFGlobal.getInstance(mContext).getConfig().getBaseUrl() + "account/me/profile";

        if (!isSignedUp()) {
            Log.d(TAG, "Successfully saved my GF profile");
            mModel = newModel;
            mModel.setId(mUID);
            mLastPlatform = "email";
            saveUserSettings(mModel);
            saveSettings();
        }

        return true;
    }

    /**
     * Compares email and avatar with the held model, copies each changed value into mModel, and
     * collects one "replace" op per change. Example: if only the avatar differs, the patch is
     * [{"op":"replace","path":"/avatar","value":<new avatar>}]. When nothing differs the method
     * returns early.
     */
    public void saveProfile(UserModel newProfile) {
        // build patch
        Log.d(TAG, "Saving/Patching profile");
        String url = TFGlobal.getInstance(mContext).getConfig().getBaseUrl() + "account/me/profile";
        JSONArray patch = new JSONArray();

        if (!newProfile.getEmail().equals(mModel.getEmail())) {
            mModel.setEmail(newProfile.getEmail());
            patch.put(createPatch("replace", "/email", newProfile.getEmail()));
        }
        if (!newProfile.getAvatar().equals(mModel.getAvatar())) {
            mModel.setAvatar(newProfile.getAvatar());
            patch.put(createPatch("replace", "/avatar", newProfile.getAvatar()));
        }

        if (patch.length() == 0) {
            return;
        }
        Log.d(TAG, "Saving profile: " + patch.toString());
    }

    /**
     * Asynchronous PUT to <GFAuthUrl>/<userId>/challenge_method with the password and method; the
     * call returns at once. A later reply with status SUCCESS is logged and followed by a read of
     * the stored TOTP secret. Any error shows a long toast.
     */
    public void setChallengeMethod(String userId, String password, final String challengeMethod) {
        String url = TFGlobal.getInstance(mContext).getConfig().getGFAuthUrl()
                + "/" + userId + "/challenge_method";

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("password",password);
            jsonBody.put("challenge_method", challengeMethod);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TFJsonObjectRequest request = new TFJsonObjectRequest(
                mContext,Request.Method.PUT, url, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            VolleyLog.d("Response:%n %s", response.toString(4));
                            if (response.optString("status").equals("SUCCESS")) {
                                Log.d(TAG, "Challenge method succesfully set to" + challengeMethod);
                                getTOTPSecret();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.e("Error: ", error.getMessage());
                        NetworkResponse response = error.networkResponse;
                        // Message order: a non-empty server error.message is used first. With no
                        // usable message in the body, the generic error_occurred string is used.
                        // When there was no response at all, network_connection_issue is used.
                        String serverMessage = mContext.getString(R.string.error_occurred);
                        if (response != null) {
                            try {
                                JSONObject obj =new JSONObject(new String(response.data));
                                JSONObject errorObj = obj.getJSONObject("error");
                                String message = errorObj.getString("message");
                                if (!message.isEmpty()) {
                                    serverMessage = message;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            serverMessage = mContext.getString(R.string.network_connection_issue);
                        }

                        Toast.makeText(mContext, serverMessage, Toast.LENGTH_LONG).show();
                    }
                }
        );

        Log.d(TAG, "Adding request to queue: PUT " + url);
        TFGlobal.getInstance(mContext).getRequestQueue().add(request);
    }

    /**
     * Asynchronous POST to <GFAuthUrl>/<userId>/reset_challenge_secret with the password. On
     * SUCCESS the data.totp_uri string is stored and a code is computed from it. Errors are
     * reported by toast under the same rules as setChallengeMethod.
     */
    public void getChallengeSecret(String userId, String password) {
        String url = TFGlobal.getInstance(mContext).getConfig().getGFAuthUrl() + "/" +  userId
                + "/reset_challenge_secret";
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("password",password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TFJsonObjectRequest request = new TFJsonObjectRequest(
                mContext,Request.Method.POST, url, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            VolleyLog.d("Response:%n %s", response.toString(4));
                            if (response.optString("status").equals("SUCCESS")) {
                                JSONObject dataObj = response.getJSONObject("data");
                                // optString gives "" when totp_uri is missing, and that empty
                                // value is still stored.
                                String totpPath = dataObj.optString("totp_uri");
                                saveTOTPSecret(totpPath);
                                generateTOTPToken(totpPath);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.e("Error: ", error.getMessage());
                        NetworkResponse response = error.networkResponse;
                        String serverMessage = mContext.getString(R.string.error_occurred);
                        if (response != null) {
                            try {
                                JSONObject obj =new JSONObject(new String(response.data));
                                JSONObject errorObj = obj.getJSONObject("error");
                                String message = errorObj.getString("message");
                                if (!message.isEmpty()) {
                                    serverMessage = message;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            serverMessage = mContext.getString(R.string.network_connection_issue);
                        }

                        Toast.makeText(mContext, serverMessage, Toast.LENGTH_LONG).show();

                    }
                }
        );

        Log.d(TAG, "Adding request to queue: POST " + url);
        TFGlobal.getInstance(mContext).getRequestQueue().add(request);
    }

    /**
     * The whole URI, not just its secret, is stored under TOTP_SECRET in the tfauth preferences
     * through the ObscuredSharedPreferences wrapper. getTOTPSecret uses the same file and wrapper,
     * which is what lets the value read back.
     */
    public void saveTOTPSecret(String totpPath) {
        SharedPreferences settings = mContext.getSharedPreferences(
                "com.obderen.traderflip.tfauth", Context.MODE_PRIVATE);
        SharedPreferences obscuredSettings = new ObscuredSharedPreferences(mContext, settings);
        SharedPreferences.Editor editor = obscuredSettings.edit();
        editor.putString("TOTP_SECRET", totpPath);
        editor.apply();
    }

    public String getTOTPSecret() {
        SharedPreferences settings = mContext.getSharedPreferences(
                "com.obderen.traderflip.tfauth", Context.MODE_PRIVATE);
        SharedPreferences obscuredSettings = new ObscuredSharedPreferences(mContext, settings);
        // Returns "" when nothing is stored.
        return obscuredSettings.getString("TOTP_SECRET", "");
    }

    /**
     * Parses the URI, takes its "secret" query parameter, and asks OTPProvider, driven by
     * TOTPClock, for the current code. Example: a URI ending "?secret=XYZ&issuer=T" yields secret
     * "XYZ". Returns "" when OTPProvider throws OTPSourceException.
     */
    public String generateTOTPToken( String totpPath) {
        OTPProvider otpProvider = new OTPProvider(new TOTPClock(mContext));

        String totp = "";
        try {
            Uri uri = Uri.parse(totpPath);
            // getQueryParameter returns null when the URI has no secret parameter, and that null
            // is passed on to getCurrentCode.
            String secret = uri.getQueryParameter("secret");
            totp = otpProvider.getCurrentCode(secret);
        }catch (OTPSourceException e) {

        }

        return totp;
    }



    /**
     * Initializes the Facebook SDK, then copies the SDK's current access token, or null when there
     * is none or it carries no token string.
     */
    private void initializeFB(Context context) {
        FacebookSdk.sdkInitialize(context);
        AccessToken fbAccessToken = AccessToken.getCurrentAccessToken();
        if (fbAccessToken != null && fbAccessToken.getToken() != null) {
            mFBAccessToken = fbAccessToken.getToken();
        }
        else {
            mFBAccessToken = null;
        }


        // AccessTokenTracker starts tracking when constructed, so this local listener keeps
        // updating mFBAccessToken after the method returns. The changes reach preferences only on
        // the next saveSettings.
        AccessTokenTracker accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(
                    AccessToken oldAccessToken,
                    AccessToken currentAccessToken) {
                // Set the access token using
                // currentAccessToken when it's loaded or set.
                mFBAccessToken = currentAccessToken != null ? currentAccessToken.getToken() : null;
                Log.d(TAG, "FB access token changed to: " + (currentAccessToken != null ? "set" : "none"));

            }
        };
    }

    /**
     * Replaces the held model and writes it to the profile preferences; the settings fields and
     * the profile file are left as they are.
     */
    public void updateProfile(UserModel model) {
        mModel = model;
        saveUserSettings(mModel);
    }

    /**
     * Reads the keys saveSettings writes, plus USER_LAST_PLATFORM. Missing strings default to
     * null, the login time to 0, and the platform to "".
     */
    private  void restoreSettings() {
        SharedPreferences settings = mContext.getSharedPreferences(
                "com.obderen.traderflip.preferences", Context.MODE_PRIVATE);
        mUID = settings.getString("USER_ID", null);
        mTFAccessToken = settings.getString("USER_ACCESS_TOKEN", null);
        mFBAccessToken = settings.getString("FB_ACCESS_TOKEN", null);
        mGoogleAccessToken = settings.getString("GOOGLE_ACCESS_TOKEN", null);
        mLastLoggedIn = settings.getLong("USER_LAST_LOGGED_IN", 0);
        mLastPlatform = settings.getString("USER_LAST_PLATFORM", "");

        SharedPreferences settingsAuth = mContext.getSharedPreferences("com.obderen.traderflip.tfauth", Context.MODE_PRIVATE);
        SharedPreferences obscuredSettings = new ObscuredSharedPreferences(mContext, settingsAuth);



        Log.d(TAG, "Restored user " + mUID );
    }

    /**
     * apply makes the write asynchronous. mIsVerified, mLastPlatform, mIsGuest and the model are
     * not part of this set.
     */
    private void saveSettings() {
        SharedPreferences settings = mContext.getSharedPreferences(
                "com.obderen.traderflip.preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("USER_ID", mUID);
        editor.putString("USER_ACCESS_TOKEN", mTFAccessToken);
        editor.putString("FB_ACCESS_TOKEN", mFBAccessToken);
        editor.putString("GOOGLE_ACCESS_TOKEN", mGoogleAccessToken);
        editor.putLong("USER_LAST_LOGGED_IN", mLastLoggedIn);
        editor.apply();

        Log.d(TAG, "Saved user " + mUID );
    }

    /**
     * Shared step of the Facebook and Google logins. It posts {"provider":...} with the provider
     * token in the X-Auth-Token header at high priority and blocks for at most 10 s. It returns
     * true only when the status is SUCCESS and the "_sid" cookie is non-empty; then it stores the
     * session, id and login time. Every other outcome returns false and leaves those fields
     * unchanged.
     */
    private boolean login(String url, String authToken, String provider) {
        JSONObject params = new JSONObject();
        boolean success = false;
        if (provider != null) {
            try {
                params.put("provider", provider);
            } catch (JSONException e) {
                Log.e(TAG, e.toString(), e);
            }
        }

        TFRequestFuture<JSONObject> futureReq = TFRequestFuture.newFuture();
        TFJsonObjectRequest req = new TFJsonObjectRequest(mContext, Request.Method.POST,
                url, params, futureReq, futureReq);
        if (authToken != null) {
            req.putHeader("X-Auth-Token", authToken);
        }

        Log.d(TAG, "Adding request to queue: POST " + url);
        req.setPriority(Request.Priority.HIGH);
        TFGlobal.getInstance(mContext).getRequestQueue().add(req);

        try {
            JSONObject response = futureReq.get(10, TimeUnit.SECONDS);

            Log.d(TAG, response.optString("status"));
            try {
                if (response.getString("status").equals("SUCCESS")) {

                    JSONObject data = response.getJSONObject("data");

                    JSONObject headers = response.getJSONObject("headers");
                    String accessToken = Helper.getCookie("_sid", headers);
                    if (!accessToken.isEmpty()) {
                        mTFAccessToken = accessToken;
                        // The id comes from the data field "me"; optString yields "" when that
                        // field is absent.
                        mUID = data.optString("me");
                        mLastLoggedIn = System.currentTimeMillis();

                        Log.d(TAG, "GF access token received");

                        success = true;
                    }
                }
            } catch (JSONException e) {
                Log.i(TAG, "Failed to parse", e);
            }
        } catch (ExecutionException e) {
            Log.e(TAG, "Cannot POST profile to server: " + e.toString(), e);
        } catch (Exception e) {
            Log.e(TAG, "Timeout or Interrupted while POSTing profile to server: " + e.toString(), e);

        }
        return success;
    }


    /**
     * Checked exception carrying the Volley NetworkResponse of a failed profile request; the
     * response is null when none was received.
     */
    private class NetworkException extends Exception {
        private NetworkResponse mResponse;

        public NetworkException(NetworkResponse response) {
            mResponse = response;
        }

        public NetworkException(NetworkResponse response, Throwable t) {
            super(t);
            mResponse = response;
        }

        public NetworkResponse getNetworkResponse() {
            return mResponse;
        }

    }

    /**
     * Blocking GET of account/<accountId>/profile, waiting at most 5 s. On SUCCESS it returns the
     * model and saves it to the profile preferences. It returns null on 404 or on a non-SUCCESS or
     * unparsable body. It throws NetworkException on 401/403, any other error status, a missing
     * response, a timeout or an interruption.
     */
    private UserModel getProfile(String accountId) throws NetworkException {
        UserModel model = null;
        String url = TFGlobal.getInstance(mContext).getConfig().getBaseUrl() + "account/" + accountId + "/profile";
        TFRequestFuture<JSONObject> futureReq = TFRequestFuture.newFuture();
        TFJsonObjectRequest req = new TFJsonObjectRequest(mContext, Request.Method.GET,
                url, futureReq, futureReq);

        Log.d(TAG, "Adding request to queue: GET " + url);
        TFGlobal.getInstance(mContext).getRequestQueue().add(req);

        try {
            JSONObject response = futureReq.get(5, TimeUnit.SECONDS);
            Log.d(TAG, response.toString());
            try {
                if (response.getString("status").equals("SUCCESS")) {
                    JSONObject data = response.getJSONObject("data");
                    model = new UserModel(data);
                    saveUserSettings(model);
                }
            } catch (JSONException e) {
                Log.i(TAG, "Failed to parse profile", e);
            }
        } catch (ExecutionException e) {
            // -1 means no response was received; it falls to the last branch and throws.
            int status = futureReq.getNetworkResponse() != null ?
                    futureReq.getNetworkResponse().statusCode : -1;
            if (status == 401 || status == 403) { // Not authorized
                Log.d(TAG, "Not authorized to get profile: " + status);
                throw new NetworkException(futureReq.getNetworkResponse());
            } else if (status == 404) {
                Log.d(TAG, "Profile does not exist: " + status);
            } else {
                Log.e(TAG, "Timeout or no connection or something random happened", e);
                throw new NetworkException(futureReq.getNetworkResponse());
            }
        } catch (Exception e) {
            Log.e(TAG, "Timeout or Interrupted while GETting profile to server: " + e.toString(), e);
            throw new NetworkException(futureReq.getNetworkResponse());
        }
        return model;
    }

    /**
     * Non-blocking variant. On SUCCESS it writes the profile to preferences only and leaves mModel
     * unchanged, so the result shows in memory only after loadUserSettings or updateProfile.
     * Errors are only logged.
     */
    public void getProfileAsync(String accountId) {
        String url = TFGlobal.getInstance(mContext).getConfig().getBaseUrl() + "account/" + accountId + "/profile";
        TFJsonObjectRequest req = new TFJsonObjectRequest(mContext, Request.Method.GET,
                url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getString("status").equals("SUCCESS")) {
                        JSONObject data = response.getJSONObject("data");
                        UserModel model = new UserModel(data);
                        saveUserSettings(model);
                    }
                } catch (JSONException e) {
                    Log.i(TAG, "Failed to parse profile", e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Cannot request profile from server", error);
            }
        });

        Log.d(TAG, "Adding request to queue: GET " + url);
        TFGlobal.getInstance(mContext).getRequestQueue().add(req);
    }


    /**
     * Builds one patch op. op and path are added only when op is non-empty, and a null value
     * becomes "". Example: createPatch("replace", "/avatar", "a.png") gives
     * {"op":"replace","path":"/avatar","value":"a.png"}.
     */
    private JSONObject createPatch(String op, String path, Object value) {
        JSONObject json = new JSONObject();
        try {
            if (!op.isEmpty()) {
                json.put("op", op);
            }
            if (!op.isEmpty()) {
                json.put("path", path);
            }
            json.put("value", value == null ? "" : value);
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
        return json;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it does, registers for push messages when no valid registration is stored;
     * otherwise shows a registration error toast.
     */
    public void setupGoogleCloudMessaging() {
        // Check device for Play Services APK.
        if (checkPlayServices()) {
            // Registers only when no usable id is stored; an id stored for the current app version
            // is reused as is.
            String regId = retrieveRegistrationId(mContext);
            if (regId.isEmpty()) {
                registerInBackground();
            }
        } else {
            Helper.toast(mContext, R.string.fcm_registration_error);
            Log.w(TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * True only for ConnectionResult.SUCCESS; any other result code, including one that needs an
     * update, counts as unavailable.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        return resultCode == ConnectionResult.SUCCESS;
    }

    /**
     * Gets the stored registration ID for the application, if there is one.
     *
     * @return registration ID, or empty string if there is no stored
     * registration ID or it was stored for another app version.
     */
    private String retrieveRegistrationId(Context context) {
        // Preferences are read through mContext; the context parameter is used only for the
        // version lookup.
        SharedPreferences prefs = mContext.getSharedPreferences("com.obderen.traderflip.preferences", Context.MODE_PRIVATE);
        String registrationId = prefs.getString("APP_REG_ID", "");
        if (registrationId.isEmpty()) {
            Log.d(TAG, "Device registration not found.");
            return "";
        }
        // A registration stored for another app version is not used.
        int registeredVersion = prefs.getInt("APP_VERSION", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // With the Integer.MIN_VALUE default, a stored id with no stored version fails this
        // comparison and is treated as absent.
        if (registeredVersion != currentVersion) {
            Log.d(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // Stores the id together with the current versionCode so that retrieveRegistrationId
        // discards it after an app update.
        SharedPreferences prefs = mContext.getSharedPreferences("com.obderen.traderflip.preferences", Context.MODE_PRIVATE);
        int appVersion = getAppVersion(context);
        Log.d(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("APP_REG_ID", regId);
        editor.putInt("APP_VERSION", appVersion);
        editor.apply();
    }

    /**
     * Removing both keys makes retrieveRegistrationId return "", so the next
     * setupGoogleCloudMessaging registers again.
     */
    public void clearRegistrationId() {
        SharedPreferences prefs = mContext.getSharedPreferences("com.obderen.traderflip.preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("APP_REG_ID");
        editor.remove("APP_VERSION");
        editor.apply();
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Forces registration with the FCM instance id service.
     */
    private void registerInBackground() {
        // Reached whenever retrieveRegistrationId returns "" on a device with Play Services.
        FCMInstanceIdService.forceRegister(mContext);

    }

    //getting and setting the user information
    public void saveUserSettings(UserModel user) {
        // Writes each profile field under a fixed key in the profile preferences. These keys must
        // match loadUserSettings exactly, because a renamed key reads back as its default. apply
        // makes the write asynchronous.
        Log.d(TAG, "Saving User to shared prefs");
        SharedPreferences settings = mContext.getSharedPreferences(
                "com.obderen.traderflip.profile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("id", user.getId());
        editor.putString("username", user.getUsername());
        editor.putString("email", user.getEmail());
        editor.putString("pending_email", user.getPendingEmail());
        editor.putString("old_emails", user.getOldEmails());
        editor.putString("old_usernames", user.getOldUsernames());
        editor.putString("log", user.getLog());
        editor.putString("password", user.getPassword());
        editor.putString("provider", user.getProvider());
        editor.putString("provider_id", user.getProviderId());
        editor.putString("provider_profile", user.getProviderProfile());
        editor.putString("first_name", user.getFirstName());
        editor.putString("last_name", user.getLastName());
        editor.putString("display_name", user.getDisplayName());
        editor.putString("avatar", user.getAvatar());
        editor.putString("background", user.getBackground());
        editor.putString("about", user.getAbout());
        editor.putString("steam_id", user.getSteamId());
        editor.putString("steam_name", user.getSteamName());
        editor.putString("steam_trade_url", user.getSteamTradeUrl());
        editor.putString("account_ids", user.getAccountIds());
        editor.putString("push_endpoints", user.getPushEndpoints());
        editor.putString("preferences", user.getPreferences());
        editor.putInt("trade_count", user.getTradeCount());
        editor.putString("role", user.getRole());
        editor.putBoolean("verified", user.getVerified());
        editor.putBoolean("banned", user.getBanned());
        editor.putString("online", user.getOnline());
        editor.putString("created", user.getCreated());
        editor.putString("updated", user.getUpdated());
        editor.apply();

    }

    /**
     * Mirror of saveUserSettings: missing keys give "", 0 or false. A fresh install therefore
     * yields a model with id "", which initialize treats as no stored profile.
     */
    public UserModel loadUserSettings() {
        Log.d(TAG, "Loading User from shared prefs");
        UserModel user = new UserModel();
        SharedPreferences settings = mContext.getSharedPreferences("com.obderen.traderflip.profile", Context.MODE_PRIVATE);
        user.setId(settings.getString("id", ""));
        user.setUsername(settings.getString("username", ""));
        user.setEmail(settings.getString("email", ""));
        user.setPendingEmail(settings.getString("pending_email", ""));
        user.setOldEmails(settings.getString("old_emails", ""));
        user.setOldUsernames(settings.getString("old_usernames", ""));
        user.setLog(settings.getString("log", ""));
        user.setPassword(settings.getString("password", ""));
        user.setProvider(settings.getString("provider", ""));
        user.setProviderId(settings.getString("provider_id", ""));
        user.setProviderProfile(settings.getString("provider_profile", ""));
        user.setFirstName(settings.getString("first_name", ""));
        user.setLastName(settings.getString("last_name", ""));
        user.setDisplayName(settings.getString("display_name", ""));
        user.setAvatar(settings.getString("avatar", ""));
        user.setBackground(settings.getString("background", ""));
        user.setAbout(settings.getString("about", ""));
        user.setSteamId(settings.getString("steam_id", ""));
        user.setSteamName(settings.getString("steam_name", ""));
        user.setSteamTradeUrl(settings.getString("steam_trade_url", ""));
        user.setAccountIds(settings.getString("account_ids", ""));
        user.setPushEndpoints(settings.getString("push_endpoints", ""));
        user.setPreferences(settings.getString("preferences", ""));
        user.setTradeCount(settings.getInt("trade_count", 0));
        user.setRole(settings.getString("role", ""));
        user.setVerified(settings.getBoolean("verified", false));
        user.setBanned(settings.getBoolean("banned", false));
        user.setOnline(settings.getString("online", ""));
        user.setCreated(settings.getString("created", ""));
        user.setUpdated(settings.getString("updated", ""));
        return user;
    }
    // Save and get profile file
    // Returns true if the profile file was loaded

    public boolean loadProfileFromFile() {
        // Returns true only when the file exists and loadProfileFromStream succeeds. A missing
        // file returns false and leaves mModel as it was.
        boolean success = false;
        Log.d(TAG, "Read saved config file " + PROFILE_FILE);
        File file = getProfileFile();
        try {
            if (file.exists()) {
                FileInputStream is = new FileInputStream(file);
                success = loadProfileFromStream(is);
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot read default config file: " + file.toString(), e);
        }
        return success;
    }

    /**
     * Sizes the buffer from available() and fills it with a single read. Empty content still
     * counts as success but leaves mModel and mIsGuest unchanged. Unparsable JSON returns false.
     */
    private boolean loadProfileFromStream(InputStream is) {
        boolean success = false;
        Log.d(TAG, "Loading config from local storage");
        try {
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            Log.d(TAG, "Parse profile json");
            Log.d(TAG, json);
            if (!json.isEmpty()) {
                mModel = new UserModel(new JSONObject(json));
                mIsGuest = false;
            }
            success = true;
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Cannot read profile file", e);
        }
        return success;
    }

    private File getProfileFile() {
        // The path joins the cache directory with the package code path, itself an absolute path,
        // so the file sits in a nested subdirectory. A failed mkdirs is only logged and the File
        // is still returned, so the later read or write reports the error.
        String baseDir = mContext.getCacheDir().getPath();
        File cacheDir = new File(baseDir + File.separator + mContext.getPackageCodePath());
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            Log.e(TAG, "Cannot create directory: " + cacheDir);
        }
        return new File(cacheDir, PROFILE_FILE);
    }
    /**
     * Overwrites the profile file with the UTF-8 JSON text of obj and returns true once the write
     * and close both finish.
     */
    private boolean saveProfileToFile(JSONObject obj) {
        boolean success = false;
        try {
            Log.d(TAG, "Save profile file " + PROFILE_FILE);
            File file = getProfileFile();
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            byte[] bytes = obj.toString().getBytes("UTF-8");
            bos.write(bytes, 0, bytes.length);
            bos.close();
            success = true;
        } catch (IOException e) {
            Log.e(TAG, "Cannot save profile to file: " + e.getMessage(), e);
        }
        return success;
    }

}
