/*
 * Covers creating an account and verifying it with the emailed code. signUpForm fills the
 * registration form. verifyDialog signs up and signs in through the API, then opens the screen so
 * the app shows its verify-code dialog for the unverified user. submit types a code and presses
 * the dialog's positive button. The tests check the order of the form's validation, the account
 * the server creates, the emailed code and the throttling of resends, and that verification
 * survives a restart.
 */
package com.obderen.traderflip.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.obderen.traderflip.R;
import com.obderen.traderflip.activity.MainActivity;
import com.obderen.traderflip.activity.SettingsActivity;
import com.obderen.traderflip.lib.TFUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Signing up, the rules of the form, and verifying the account with the emailed code.
 */
public class SignUpTest extends AccountTest {

    private static UserSignInActivity signUpForm(String email, String username, String password) {
        UserSignInActivity activity = open();
        click(activity, R.id.gf_auth_register);
        type(activity, R.id.user_name, username);
        type(activity, R.id.password, password);
        type(activity, R.id.email, email);
        return activity;
    }

    /** The verification dialog of a signed-in user who hasn't verified. */
    private AlertDialog verifyDialog(String username) throws Exception {
        signUp(username);
        signIn(username);
        // Opening the sign-in screen as a signed-in user who has not verified makes the app raise
        // the code dialog.
        open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.signup_verify_code), shadowOf(dialog).getTitle());
        return dialog;
    }

    private static void submit(AlertDialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.input_verify_code)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void signingUpCreatesTheAccountAndAsksForTheEmailedCode() throws Exception {
        UserSignInActivity activity = signUpForm("ivy@example.com", "ivy", "password123");
        click(activity, R.id.signup_button);

        // Both checks are needed: the latest dialog is null until one has been shown, and it also
        // has to still be showing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(context.getString(R.string.signup_verify_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("ivy", api("GET", "user/me", null, TFUser.getInstance().getAccessToken()).getString("username"));
        // The verification code is emailed as soon as the account exists.
        assertTrue(server.lastMail("ivy@example.com").startsWith("Your Traderflip verification code"));

        // After a restart the user is still signed in, loaded from storage.
        restart();
        assertFalse(TFUser.getInstance(context).isGuest());
        assertEquals("ivy", TFUser.getInstance().getUserProfile().getUsername());
    }

    @Test
    public void theFormsRulesAndTheTermsPage() throws Exception {
        UserSignInActivity activity = signUpForm("ivy@example", "ivy", "password123");
        // An incomplete email leaves the button without a listener.
        assertFalse(activity.findViewById(R.id.signup_button).hasOnClickListeners());
        type(activity, R.id.email, "ivy@example.com");
        // A two-letter username gets past the button check but is refused with a toast when the
        // button is pressed.
        type(activity, R.id.user_name, "iv");
        click(activity, R.id.signup_button);
        toasted(context.getString(R.string.invalid_username));
        type(activity, R.id.user_name, "ivy");
        // 'password', at eight characters, is refused with the length message, while 'password123'
        // later passes.
        type(activity, R.id.password, "password");
        click(activity, R.id.signup_button);
        toasted(context.getString(R.string.invalid_password_length_error));
        // The username is now taken on the server, so only the server's reply can reject this
        // third attempt.
        signUp("ivy");
        type(activity, R.id.password, "password123");
        click(activity, R.id.signup_button);
        toasted("That username is taken");

        click(activity, R.id.terms_and_conditions);
        assertEquals("Terms and conditions https://app.example/about/terms", webPage());
    }

    @Test
    public void theEmailedCodeVerifiesTheAccountForGood() throws Exception {
        AlertDialog dialog = verifyDialog("jack");
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        toasted(context.getString(R.string.verification_email_sent, "jack@example.com"));
        // A second resend straight after the first is throttled.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        toasted(context.getString(R.string.throttled));

        submit(dialog, code("jack@example.com"));
        // A new dialog replacing the code dialog marks success, and its OK button leads on to
        // settings.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        startNext(SettingsActivity.class);
        restart();
        // The verified flag survives a restart, so it was stored.
        assertTrue(TFUser.getInstance(context).getUserProfile().getVerified());
    }

    @Test
    public void aWrongCodeShowsTheServersMessageAndCancelLeaves() throws Exception {
        AlertDialog dialog = verifyDialog("kate");
        // A wrong code shows the server's own text and leaves the user unverified.
        submit(dialog, "123 456");
        toasted("Wrong verification code");
        assertFalse(TFUser.getInstance().getUserProfile().getVerified());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel leaves for the main screen.
        startNext(MainActivity.class);
    }
}
