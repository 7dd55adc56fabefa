/*
 * Drives the account-recovery flows on the sign-in screen through the UI and checks the results
 * against the test server's outbox. In each test a user is made first. Then forgot opens the
 * screen, follows a recovery link and types the account, and sent submits it, waits for the screen
 * to return to the sign-in form and reads the confirmation dialog. For a password reset,
 * signInWithThe takes the last word of the delivered message as the new password and signs in with
 * it, so the flow is proved end to end.
 */
package com.obderen.traderflip.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioButton;

import com.obderen.traderflip.R;
import com.obderen.traderflip.fragment.SignInTFAuthFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A forgotten password and a forgotten username.
 */
public class RecoveryTest extends AccountTest {

    /**
     * The sign-in choice has to be clicked before the recovery link, because the link sits on that
     * form; link picks password or username recovery.
     */
    private static UserSignInActivity forgot(int link, String account) {
        UserSignInActivity activity = open();
        click(activity, R.id.gf_auth_sign_in);
        click(activity, link);
        type(activity, R.id.account, account);
        return activity;
    }

    /** Sends, waits for the empty sign-in form and gives the message of the dialog. */
    private static String sent(UserSignInActivity activity) throws Exception {
        click(activity, R.id.send_button);
        waitFor(() -> screen(activity) instanceof SignInTFAuthFragment);
        // An empty username field shows that the form is a fresh one, not the form left over from
        // before the request.
        assertEquals("", ((EditText) activity.findViewById(R.id.user_name)).getText().toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
    }

    /** Signs in with the password the server sent. */
    private static void signInWithThe(String message, String username) throws Exception {
        UserSignInActivity activity = open();
        click(activity, R.id.gf_auth_sign_in);
        type(activity, R.id.user_name, username);
        // Takes everything after the last space, so a message ending in 'is abc123' yields abc123;
        // the password has to be the final word with nothing after it.
        type(activity, R.id.password, message.substring(message.lastIndexOf(' ') + 1));
        click(activity, R.id.signin_button);
        // The activity finishing is the sign that the sign-in succeeded.
        waitFor(activity::isFinishing);
    }

    @Test
    public void aNewPasswordComesByEmail() throws Exception {
        verifiedUser("liam");
        UserSignInActivity activity = forgot(R.id.forgot_password, "liam@example.com");

        assertEquals("Instructions to reset your password were sent to your email address.", sent(activity));
        signInWithThe(server.lastMail("liam@example.com"), "liam");
    }

    @Test
    public void aNewPasswordComesByTextToTheVerifiedPhone() throws Exception {
        verifyPhone(verifiedUser("mia"), "+15550001111");
        UserSignInActivity activity = forgot(R.id.forgot_password, "mia@example.com");
        ((RadioButton) activity.findViewById(R.id.radio_sms)).setChecked(true);

        assertEquals("Instructions to reset your password were sent by text message.", sent(activity));
        signInWithThe(server.lastMail("+15550001111"), "mia");
    }

    @Test
    public void sendWantsAnEmailAndTheServerAKnownOne() throws Exception {
        verifiedUser("nina");
        UserSignInActivity activity = forgot(R.id.forgot_password, "nina");
        // A bare username is not an email, so the send button has no listener at all.
        assertFalse(activity.findViewById(R.id.send_button).hasOnClickListeners());
        type(activity, R.id.account, "nobody@example.com");
        click(activity, R.id.send_button);
        toasted("No account uses that email");
        // by text without a verified phone
        type(activity, R.id.account, "nina@example.com");
        ((RadioButton) activity.findViewById(R.id.radio_sms)).setChecked(true);
        // The email belongs to a known account, but delivery by text needs a verified phone, so
        // the server refuses it.
        click(activity, R.id.send_button);
        toasted("The account has no verified phone number");
    }

    @Test
    public void aForgottenUsernameIsTextedToTheVerifiedPhone() throws Exception {
        verifyPhone(verifiedUser("noah"), "+15552223333");
        // No account has this number, so the first send is refused before the right number is
        // typed.
        UserSignInActivity activity = forgot(R.id.forgot_username, "+1 555 000 0000");
        click(activity, R.id.send_button);
        toasted("No account uses that phone number");

        type(activity, R.id.account, "+1 555 222 3333");
        assertEquals(context.getString(R.string.username_popup_desc), sent(activity));
        // The username itself goes out by text, while the dialog only carries the generic
        // description string.
        assertEquals("Your Traderflip username is noah", server.lastMail("+15552223333"));
    }
}
