/*
 * Exercises the sign-in screen: the social buttons, the username or email form with saved
 * credentials, and the two-factor challenges by text and by authenticator. signInWith fills and
 * submits the form. signedIn waits for the activity to finish with an OK result and asks the
 * server whose stored token it is. enter submits a security code. twoFactor turns on two-factor
 * and newSecret issues a key, both straight through the API, so the UI steps only cover the
 * challenge itself.
 */
package com.obderen.traderflip.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.EditText;

import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.obderen.traderflip.R;
import com.obderen.traderflip.activity.totp.OTPProvider;
import com.obderen.traderflip.activity.totp.TOTPClock;
import com.obderen.traderflip.fragment.TOTPChallengeGFAuthFragment;
import com.obderen.traderflip.fragment.TextChallengeGFAuthFragment;
import com.obderen.traderflip.lib.TFUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The sign-in screen, signing in with a username or email and the two-factor challenges.
 */
public class SignInTest extends AccountTest {

    /**
     * An unclosed JSON object holding the account password; each caller appends its own fields and
     * the closing brace.
     */
    private static final String PASSWORD = "{\"password\":\"password123\"";

    private static UserSignInActivity signInWith(String account, String password) {
        UserSignInActivity activity = open();
        click(activity, R.id.gf_auth_sign_in);
        type(activity, R.id.user_name, account);
        type(activity, R.id.password, password);
        click(activity, R.id.signin_button);
        return activity;
    }

    private static void signedIn(UserSignInActivity activity, String username) throws Exception {
        waitFor(activity::isFinishing);
        // RESULT_OK tells the caller that sign-in succeeded, and comparing the server's username
        // for the stored token proves the right account was signed in.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(username, api("GET", "user/me", null, TFUser.getInstance().getAccessToken()).getString("username"));
    }

    private static UserSignInActivity enter(UserSignInActivity activity, String securityCode) {
        type(activity, R.id.security_code, securityCode);
        click(activity, R.id.continue_signin_button);
        return activity;
    }

    private static void twoFactor(String sid, String method) throws Exception {
        // Builds a body such as {password, challenge_method: phone}; no session token is sent, so
        // the password in the body authorizes the change.
        api("PUT", "gfauth/" + userId(sid) + "/challenge_method", PASSWORD + ",\"challenge_method\":\"" + method + "\"}", null);
    }

    /** The otpauth URI of a new authenticator key. */
    private static String newSecret(String sid) throws Exception {
        // The reset answers with an otpauth URI whose secret query parameter later seeds the code
        // generator.
        return api("POST", "gfauth/" + userId(sid) + "/reset_challenge_secret", PASSWORD + "}", null).getString("totp_uri");
    }

    private String lastPlatform() {
        // Reads the provider name the screen last recorded, or an empty string if none was
        // recorded.
        return context.getSharedPreferences("com.obderen.traderflip.preferences", 0).getString("USER_LAST_PLATFORM", "");
    }

    @Test
    public void theScreenOffersTheSocialSignInsAndTheProvidersTakeOver() throws Exception {
        UserSignInActivity activity = open();
        assertEquals("Sign in", activity.getTitle());
        // texts joins the layout's labels with ' | ' in screen order, so this pins both the
        // buttons and their order.
        assertEquals("Sign in with Steam | Sign in with Facebook | Sign in with Google | Sign in with a username | Create an account",
                texts(activity.findViewById(R.id.signin_layout)));

        click(activity, R.id.facebook_login_button);
        assertEquals("facebook", lastPlatform());
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        // A cancelled Facebook result is reported to the user as a network problem.
        shadowOf(activity).receiveResult(facebook, Activity.RESULT_CANCELED, null);
        toasted(context.getString(R.string.network_connection_issue));
        click(activity, R.id.google_login_button);
        assertEquals(SignInHubActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Steam only remembers the choice
        click(activity, R.id.steam_login_button);
        assertEquals("steam", lastPlatform());
        // No activity is started for Steam.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void signingInWithSaveInfoFillsTheFormNextTimeFromObscuredStorage() throws Exception {
        verifiedUser("alice");
        UserSignInActivity activity = open();
        click(activity, R.id.gf_auth_sign_in);
        ((CheckBox) activity.findViewById(R.id.save_user_info)).setChecked(true);
        type(activity, R.id.user_name, "alice@example.com");
        type(activity, R.id.password, "password123");
        click(activity, R.id.signin_button);
        signedIn(activity, "alice");
        assertEquals("email", lastPlatform());
        SharedPreferences stored = context.getSharedPreferences("com.obderen.traderflip.tfauth", 0);
        // The saved data must not hold the password as plain text, yet the next form still shows
        // it, so it is kept in an encoded form.
        assertFalse(stored.getAll().toString().contains("password123"));
        // No log line may contain the session token.
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg, log.msg.contains(TFUser.getInstance().getAccessToken()));
        }

        // Clearing the user ends the session but keeps the saved sign-in info, which the next form
        // reads.
        TFUser.getInstance().clearUser();
        UserSignInActivity next = open();
        click(next, R.id.gf_auth_sign_in);
        assertEquals("alice@example.com", ((EditText) next.findViewById(R.id.user_name)).getText().toString());
        assertEquals("password123", ((EditText) next.findViewById(R.id.password)).getText().toString());
        assertTrue(((CheckBox) next.findViewById(R.id.save_user_info)).isChecked());
    }

    @Test
    public void blankFieldsKeepTheButtonOffAndAWrongPasswordShowsTheServersMessage() throws Exception {
        verifiedUser("bob");
        UserSignInActivity activity = open();
        click(activity, R.id.gf_auth_sign_in);
        type(activity, R.id.user_name, "bob");
        type(activity, R.id.password, "   ");
        // A password made only of spaces counts as blank, so the button gets no listener.
        assertFalse(activity.findViewById(R.id.signin_button).hasOnClickListeners());

        type(activity, R.id.password, "password12");
        click(activity, R.id.signin_button);
        toasted("Wrong username or password");
        // The screen stays open after the server refuses the password.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aTextedSecurityCodeCompletesTheSignIn() throws Exception {
        String sid = verifiedUser("carol");
        verifyPhone(sid, "+15551234567");
        twoFactor(sid, "phone");

        UserSignInActivity activity = signInWith("carol", "password123");
        waitFor(() -> screen(activity) instanceof TextChallengeGFAuthFragment);
        // The challenge shows only the last four digits of the phone number and masks the rest
        // with X.
        assertTrue(texts(activity.findViewById(R.id.signin_layout)).contains("XXXXXXXX4567"));
        // While the code field is empty, continue has no listener.
        assertFalse(activity.findViewById(R.id.continue_signin_button).hasOnClickListeners());
        enter(activity, "wrong");
        toasted("Wrong security code");

        String first = server.lastMail("+15551234567");
        click(activity, R.id.send_text_again_button);
        // Compares references, so the wait ends as soon as a new message object arrives, even if
        // it holds the same code.
        waitFor(() -> server.lastMail("+15551234567") != first);
        // The spaces around the code check that the input is trimmed.
        type(activity, R.id.security_code, " " + code("+15551234567") + " ");
        // the screen's view built again, as when it comes back from the back stack
        Fragment challenge = screen(activity);
        // Detaching and attaching again rebuilds the fragment's view; the typed code must survive
        // this for the continue click to succeed.
        activity.getSupportFragmentManager().beginTransaction().detach(challenge).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(challenge).commitNow();
        click(activity, R.id.continue_signin_button);
        signedIn(activity, "carol");
    }

    @Test
    public void anAuthenticatorCodeCompletesTheSignIn() throws Exception {
        String sid = verifiedUser("dave");
        twoFactor(sid, "totp");
        // The secret from the otpauth URI feeds the same generator the app uses, so the code
        // matches the server's for the current time step.
        String secret = Uri.parse(newSecret(sid)).getQueryParameter("secret");
        UserSignInActivity activity = signInWith("dave", "password123");
        waitFor(() -> screen(activity) instanceof TOTPChallengeGFAuthFragment);
        signedIn(enter(activity, new OTPProvider(new TOTPClock(context)).getCurrentCode(secret)), "dave");
    }

    @Test
    public void aStoredSecretAnswersTheChallengeAndAStaleOneFallsBackToTheCodeScreen() throws Exception {
        String sid = verifiedUser("erin");
        twoFactor(sid, "totp");
        TFUser user = TFUser.getInstance(context);
        // Fetching the challenge secret with the password stores it in the user, but it arrives
        // after the call returns, hence the wait.
        user.getChallengeSecret(userId(sid), "password123");
        waitFor(() -> !user.getTOTPSecret().isEmpty());

        // With the stored secret the challenge is answered without any code screen appearing.
        signedIn(signInWith("erin", "password123"), "erin");

        user.clearUser();
        // A new key on the server makes any secret the app still holds stale, so this sign-in has
        // to fall back to asking for a code.
        newSecret(sid);
        UserSignInActivity activity = signInWith("erin", "password123");
        waitFor(() -> screen(activity) instanceof TOTPChallengeGFAuthFragment);
    }
}
