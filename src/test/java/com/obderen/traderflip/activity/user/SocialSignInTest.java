/*
 * Tests Facebook and Google sign-in by handing the activity a provider result directly instead of
 * going through the provider's UI. facebook builds the sign-in fragment's LoginProfile and passes
 * it to the activity's onSuccess, while Google goes through the picker's result intent. A new
 * social user then gets past the profile screen to the phone screen, where phoneScreen stops. From
 * there, next submits a number and waits for the code screen. The checks run against the stored
 * profile and the server's user/me.
 */
package com.obderen.traderflip.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.obderen.traderflip.R;
import com.obderen.traderflip.activity.CountrySelectActivity;
import com.obderen.traderflip.fragment.EnterPhoneFragment;
import com.obderen.traderflip.fragment.EnterVerificationCodeFragment;
import com.obderen.traderflip.fragment.SignInFragment;
import com.obderen.traderflip.fragment.SignUpFragment;
import com.obderen.traderflip.lib.TFUser;
import com.obderen.traderflip.model.UserModel;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Facebook and Google sign-in from the token the provider hands back, the new social user's
 * profile and the phone verification that follows it.
 */
public class SocialSignInTest extends AccountTest {

    /** The sign-in screen after Facebook handed back this token. */
    private static UserSignInActivity facebook(String token) {
        UserSignInActivity activity = open();
        // LoginProfile is an inner class, so it needs the current SignInFragment as its outer
        // instance.
        SignInFragment.LoginProfile profile = ((SignInFragment) screen(activity)).new LoginProfile("facebook");
        profile.setAccessToken(token);
        profile.setEmail("olga@example.com");
        activity.onSuccess(profile);
        return activity;
    }

    private static JSONObject me() throws Exception {
        return api("GET", "user/me", null, TFUser.getInstance().getAccessToken());
    }

    /** A new social user completes the profile screen and comes to the phone screen. */
    private static UserSignInActivity phoneScreen(UserSignInActivity activity) throws Exception {
        waitFor(() -> screen(activity) instanceof SignUpFragment);
        click(activity, R.id.signup_button);
        waitFor(() -> screen(activity) instanceof EnterPhoneFragment);
        return activity;
    }

    private static void next(UserSignInActivity activity, String digits) throws Exception {
        type(activity, R.id.phone_number, digits);
        click(activity, R.id.next_button);
        waitFor(() -> screen(activity) instanceof EnterVerificationCodeFragment);
    }

    @Test
    public void aNewFacebookUserCompletesTheProfileAndAReturningOneIsBackAtOnce() throws Exception {
        UserSignInActivity activity = phoneScreen(facebook("fb-token-1"));
        UserModel profile = TFUser.getInstance().getUserProfile();
        assertEquals("olga@example.com", profile.getEmail());
        assertEquals("facebook", me().getString("provider"));
        assertEquals("facebook", context.getSharedPreferences("com.obderen.traderflip.preferences", 0).getString("USER_LAST_PLATFORM", ""));
        String id = me().getString("id");
        // Sets a username on the account through the API before the same user signs in again.
        api("POST", "user/change_username", "{\"new_username\":\"olga\"}", TFUser.getInstance().getAccessToken());

        TFUser.getInstance().clearUser();
        // The same token signs in again without the profile screen, and the matching ids show it
        // is the same account.
        UserSignInActivity again = facebook("fb-token-1");
        waitFor(again::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals(id, me().getString("id"));
    }

    @Test
    public void aGoogleAccountSignsInWithItsIdTokenAndAFailureSaysSo() throws Exception {
        UserSignInActivity activity = open();
        click(activity, R.id.google_login_button);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // A cancelled status in the result gives the failure toast.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("googleSignInStatus", Status.RESULT_CANCELED));
        toasted("Failed to get token");

        // The account is built from JSON carrying the id token, the email and a display name.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"tokenId\":\"google-id-token\",\"email\":\"pat@example.com\","
                + "\"displayName\":\"Pat van Dyke\",\"expirationTime\":\"0\",\"obfuscatedIdentifier\":\"p\",\"grantedScopes\":[]}");
        click(activity, R.id.google_login_button);
        picker = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        phoneScreen(activity);
        UserModel profile = TFUser.getInstance().getUserProfile();
        // The first and last words of the display name become the first and last name, so the
        // middle word of a three-word name is left out.
        assertEquals("Pat Dyke pat@example.com", profile.getFirstName() + " " + profile.getLastName() + " " + profile.getEmail());
        assertEquals("google", me().getString("provider"));
    }

    @Test
    public void aPhoneNumberIsVerifiedWithTheTextedCode() throws Exception {
        UserSignInActivity activity = phoneScreen(facebook("fb-token-1"));
        // The phone screen starts with +1 as the country code.
        assertEquals("+1", ((TextView) activity.findViewById(R.id.phone_country_code)).getText().toString());
        click(activity, R.id.why_verify_phone);
        assertEquals("Phone verification https://help.example/static/help/faq.html#verify-phone", webPage());

        click(activity, R.id.country_code_button);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        CountrySelectActivity countries = Robolectric.buildActivity(CountrySelectActivity.class, picker).setup().get();
        ListView list = (ListView) countries.findViewById(R.id.list);
        // Scans the adapter for the row whose item equals the country's name.
        int uk = 0;
        while (!list.getAdapter().getItem(uk).equals("United Kingdom")) {
            uk++;
        }
        list.performItemClick(null, uk, uk);
        // Hands the picker's result back to the sign-in activity, as the system would.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, shadowOf(countries).getResultIntent());
        assertEquals("+44", ((TextView) activity.findViewById(R.id.phone_country_code)).getText().toString());

        // The spaces and the dot are dropped, so only digits follow the +44 prefix when the number
        // reaches the server.
        next(activity, "7700 900.123");
        click(activity, R.id.verify_call_instead);
        // Confirming the dialog requests a call, which the server records as a message starting
        // with (call).
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toasted(context.getString(R.string.phone_verification_call_alert, "+447700900123"));
        assertTrue(server.lastMail("+447700900123").startsWith("(call)"));

        // another number, in the country the screen starts with
        click(activity, R.id.verify_reenter);
        type(activity, R.id.phone_number, "5550009999");
        type(activity, R.id.phone_number, "5550009999a");
        // a letter typed after the digits does not stay
        assertEquals("5550009999", texts(activity.findViewById(R.id.phone_number)));
        next(activity, "5550009999");
        type(activity, R.id.verify_code, code("+15550009999"));
        click(activity, R.id.next_button);
        // The activity finishes once the code is accepted.
        waitFor(activity::isFinishing);
        assertTrue(me().getBoolean("verified"));
        // The verified flag is stored, so it still holds after a restart.
        restart();
        assertTrue(TFUser.getInstance(context).getUserProfile().getVerified());
    }
}
