/*
 * Registers this device's Firebase messaging token with the app server. A token arrives either
 * when the platform calls onNewToken or when forceRegister asks for the current instance ID, and
 * both paths go through registerToken. registerToken saves the token in the default shared
 * preferences under FirebaseToken and then posts it with RestApi.subscribeNotification. Only a
 * successful reply makes storeRegistrationId write the token and the app version code into the
 * named preferences file. The default store therefore holds the latest token received, and the
 * named file holds the last token the server accepted.
 */
package com.obderen.traderflip.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obderen.traderflip.R;
import com.obderen.traderflip.lib.Helper;
import com.obderen.traderflip.lib.RestApi;
import com.obderen.traderflip.lib.RestApiCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMInstanceIdService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token: " + token);
        // The application context is passed on because registerToken uses it both now and later,
        // inside the REST callback.
        registerToken(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }

    /**
     * The token is fetched asynchronously and registered only from the success listener, so a
     * failed lookup registers nothing and logs nothing.
     */
    public static void forceRegister(final Context context) {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String deviceToken = instanceIdResult.getToken();
                        registerToken(context, deviceToken);
                    }
                });
    }

    private static  void registerToken(final Context context, final String regId) {
        // A null or empty token is neither stored nor sent; it is only logged.
        if (regId!= null && !regId.isEmpty()) {

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The token is written before the server call, so it stays saved even if registration
            // fails; apply() writes in the background.
            preferences.edit().putString("FirebaseToken", regId).apply();

            JSONObject params = new JSONObject();
            try {
                // Only key carries the token; endpoint, secret and fingerprint are all sent as the
                // fixed string gcm.
                params.put("endpoint", "gcm");
                params.put("key", regId);
                params.put("secret", "gcm");
                params.put("fingerprint", "gcm");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // On success the user sees a toast and the token is stored; on error it is only
            // logged, so APP_REG_ID keeps the previously accepted token.
            RestApi.subscribeNotification(context, params, new RestApiCallback() {
                @Override
                public void success(JSONObject data) {
                    Helper.toast(context, R.string.fcm_registration_success);
                    Log.i(TAG, "Successfully registered FCM with server");

                    // Store registration Id locally
                    storeRegistrationId(context, regId);
                }
                @Override
                public void error(JSONObject data) {
                    Log.e(TAG, "Cannot register FCM id with server");
                }
            });
        } else {
            Log.i(TAG, "Did not get device registration ID");
        }
    }

    /**
     * Saves the accepted token together with the version code it was accepted under, in the app's
     * named private preferences file rather than the default one.
     */
    private static void storeRegistrationId(final Context context, final String regId) {
        SharedPreferences prefs = context.getSharedPreferences("com.obderen.traderflip.preferences", Context.MODE_PRIVATE);

        int appVersion = getAppVersion(context);

        Log.d(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("APP_REG_ID", regId);
        editor.putInt("APP_VERSION", appVersion);
        editor.apply();
    }

    /**
     * Reads the versionCode of this app's own package and turns the checked lookup exception into
     * an unchecked RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
