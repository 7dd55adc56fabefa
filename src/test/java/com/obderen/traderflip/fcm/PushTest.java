/*
 * Drives the app's push handling against the test server. It installs Play Services, lets the app
 * register the device token, and feeds data messages to FCMListenerService so it can read the
 * notification the service posts. Registration is checked in two steps: poll until the stored
 * APP_REG_ID preference equals the token, then ask the server which user holds that token. A tap
 * goes through the notification's content intent to InitialActivity, and the splash result is the
 * screen that gets checked. Without installPlayServices before the start, the app shows the
 * registration error toast instead.
 */
package com.obderen.traderflip.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.obderen.traderflip.AppTest;
import com.obderen.traderflip.R;
import com.obderen.traderflip.activity.HomeActivity;
import com.obderen.traderflip.activity.InitialActivity;
import com.obderen.traderflip.activity.SettingsActivity;
import com.obderen.traderflip.activity.TradeActivity;
import com.obderen.traderflip.lib.TFUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Registering the device's push token with the server, and push messages shown and tapped.
 */
public class PushTest extends AppTest {

    /**
     * Puts Play Services and the Play Store on the device, signed with the certificate the
     * client library checks for.
     */
    private void installPlayServices() throws Exception {
        // Reads, by reflection, the first entry of a private static certificate array in the
        // client library; get(null) works because the field is static. The bytes of that entry
        // become the one Signature given to both packages.
        Field certificates = Class.forName("com.google.android.gms.common.zzh").getDeclaredField("zzx");
        Method bytes = Class.forName("com.google.android.gms.common.zze").getDeclaredMethod("getBytes");
        certificates.setAccessible(true);
        bytes.setAccessible(true);
        Signature google = new Signature((byte[]) bytes.invoke(((Object[]) certificates.get(null))[0]));
        // Both Play Services and the Play Store are installed with the same signature and with
        // enabled application info.
        for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            // The version code is the one this client library is built for, so its version check
            // finds at least what it requires.
            info.versionCode = GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[] {google};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            shadowOf(context.getPackageManager()).installPackage(info);
        }
    }

    /**
     * The instance id is a singleton that holds one token per run and hands it out through a task
     * that is already complete, so getResult() returns at once.
     */
    private static String token() {
        return FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
    }

    /**
     * The app's own preferences file, where it keeps APP_REG_ID, APP_VERSION and the ENABLE_NOTIF
     * switch that these tests read and set.
     */
    private SharedPreferences preferences() {
        return context.getSharedPreferences("com.obderen.traderflip.preferences", Context.MODE_PRIVATE);
    }

    /** Waits until the server has accepted the token, and returns the user it holds it for. */
    private String waitForRegistration() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Until the app stores the current token, the empty default read here does not
                // match it, so the wait goes on.
                return token().equals(preferences().getString("APP_REG_ID", ""));
            }
        });
        // pushUser gives the user id the server has the token under, or null when it has none, as
        // the reset test checks.
        return server.pushUser(token());
    }

    @Test
    public void aSignedInUsersDeviceTokenIsRegisteredWhenTheAppStarts() throws Exception {
        // Play Services must be present before the restart, or the start-up registration fails.
        installPlayServices();
        signUp("pushed");
        signIn("pushed");
        String userId = TFUser.getInstance(context).getUserId();
        restart();

        // The returned instance is unused; the call is made for its side effect, after which the
        // registration is awaited.
        TFUser.getInstance(context);

        assertEquals(userId, waitForRegistration());
        assertEquals(context.getString(R.string.fcm_registration_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registrationNeedsPlayServicesIsSentOncePerVersionAndAResetInSettingsSendsItAgain() throws Exception {
        signUp("resetter");
        signIn("resetter");
        restart();
        TFUser.getInstance(context);
        // Without Play Services the attempt fails and shows the error toast.
        assertEquals(context.getString(R.string.fcm_registration_error), ShadowToast.getTextOfLatestToast());

        // registered by an earlier run of this version, which the server has since forgotten
        installPlayServices();
        // Stores the current token as already registered, so the next start does not send it;
        // commit() writes at once, so the restart sees the value.
        preferences().edit().putString("APP_REG_ID", token()).putInt("APP_VERSION", 1).commit();
        restart();
        // setup() takes the activity through create, start and resume, so its views can be
        // clicked.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The stored id kept the start from sending the token, so the server has no user for it.
        assertNull(server.pushUser(token()));

        // The reset asks for confirmation, and only pressing the dialog's positive button sends
        // the token again.
        settings.findViewById(R.id.setting_reset_notification).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(TFUser.getInstance(context).getUserId(), waitForRegistration());
    }

    /** Delivers a data message to the app's messaging service and returns what it shows. */
    private Notification receive(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments alternate key and value, so the loop steps by two; for example, ("message",
        // "Site news") gives one entry.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // A fresh service is created for each message, and the message from sender "server" is
        // handed straight to onMessageReceived.
        Robolectric.buildService(FCMListenerService.class).create().get().onMessageReceived(new RemoteMessage("server", data));
        // Reads notification id 1 each time; if nothing new was posted, this returns the earlier
        // one, which the muted check relies on.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** Taps the notification and returns the screen the splash it opens goes to. */
    private Intent tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        // Sending the pending intent records the activity it starts, and the application's shadow
        // hands that activity out next.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InitialActivity.class.getName(), opened.getComponent().getClassName());
        return splash(opened);
    }

    @Test
    public void aPushMessageShowsANotificationWhoseTapOpensTheTrade() throws Exception {
        String tradeId = publishTrade(signUp("seller"), "rl", "steam", "rl-octane").getString("id");
        signIn("seller");

        // A message with target trade, the trade's id as object and the owner role leads to the
        // trade screen.
        Notification shown = receive("subject", "New comment", "message", "buyer commented on your trade: Deal?",
                "target", "trade", "object", tradeId, "role", "owner");

        assertEquals("New comment", shadowOf(shown).getContentTitle());
        assertEquals("buyer commented on your trade: Deal?", shadowOf(shown).getContentText());
        Intent screen = tap(shown);
        assertEquals(TradeActivity.class.getName(), screen.getComponent().getClassName());
        // The trade screen receives the trade's id as the tradeId extra.
        assertEquals(tradeId, screen.getStringExtra("tradeId"));
    }

    @Test
    public void aMessageWithoutTargetOrTappedSignedOutLandsOnHomeAndNoneShowsWithMobileNotificationsOff() throws Exception {
        // Received before anyone signs in, so even a trade target lands on the home screen.
        Notification signedOut = receive("message", "A comment", "target", "trade", "object", "t1");
        assertEquals(HomeActivity.class.getName(), tap(signedOut).getComponent().getClassName());

        signUp("reader");
        signIn("reader");
        Notification untargeted = receive("message", "Site news");
        // With no subject in the message, the title falls back to the fixed title asserted here.
        assertEquals("Traderflip", shadowOf(untargeted).getContentTitle());
        assertEquals(HomeActivity.class.getName(), tap(untargeted).getComponent().getClassName());

        // With mobile notifications switched off nothing new is posted, so slot 1 still holds the
        // earlier notification.
        preferences().edit().putBoolean("ENABLE_NOTIF", false).commit();
        assertEquals(untargeted, receive("message", "Muted"));
    }
}
