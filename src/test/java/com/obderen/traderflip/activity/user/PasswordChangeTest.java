/*
 * Exercises UserPasswordChangeActivity after a sign-in that saved the password. It checks that an
 * accepted change updates both the server and the stored password, and that three kinds of bad
 * input each get their own toast while the screen stays open.
 */
package com.obderen.traderflip.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import com.obderen.traderflip.R;
import com.obderen.traderflip.lib.ObscuredSharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The password screen, which the profile editor's Change password row opens.
 */
public class PasswordChangeTest extends AccountTest {

    /** Signs in on the sign-in screen, remembering the password, then opens the password screen. */
    private static UserPasswordChangeActivity signedInThenOpened(String username) throws Exception {
        // The user must be verified before the sign-in screen will finish.
        verifiedUser(username);
        UserSignInActivity activity = open();
        click(activity, R.id.gf_auth_sign_in);
        ((CheckBox) activity.findViewById(R.id.save_user_info)).setChecked(true);
        type(activity, R.id.user_name, username);
        type(activity, R.id.password, "password123");
        click(activity, R.id.signin_button);
        // The sign-in screen finishing marks the end of the sign-in, so the password screen opens
        // with a session.
        waitFor(activity::isFinishing);
        return Robolectric.buildActivity(UserPasswordChangeActivity.class).setup().get();
    }

    private static void submit(UserPasswordChangeActivity screen, String old, String password) {
        ((TextView) screen.findViewById(R.id.old_password)).setText(old);
        ((TextView) screen.findViewById(R.id.new_password)).setText(password);
        screen.findViewById(R.id.submit_button).performClick();
    }

    @Test
    public void theNewPasswordIsSetAndRemembered() throws Exception {
        UserPasswordChangeActivity screen = signedInThenOpened("rose");

        submit(screen, "password123", "a better password");
        toasted("Your password was updated");

        assertTrue(screen.isFinishing());
        assertEquals("rose", api("POST", "user/signin", "{\"email\":\"rose\",\"password\":\"a better password\"}", null).getString("username"));
        // The remembered password is replaced too, so a saved sign-in keeps working after the
        // change.
        assertEquals("a better password", new ObscuredSharedPreferences(context,
                context.getSharedPreferences("com.obderen.traderflip.tfauth", 0)).getString("TFAuthPassword", ""));
    }

    @Test
    public void theSamePasswordATooShortOneOrAWrongOldOneIsRefused() throws Exception {
        UserPasswordChangeActivity screen = signedInThenOpened("sam");
        assertFalse(screen.findViewById(R.id.submit_button).hasOnClickListeners());

        // The bad inputs are tried in turn: a password equal to the old one, one of 5 characters
        // against the 9 to 60 limit, and a wrong old password.
        submit(screen, "password123", "password123");
        toasted("The new password must differ from the current one");
        submit(screen, "password123", "short");
        toasted("A password must be 9 to 60 characters long");
        submit(screen, "password124", "a better password");
        toasted("Wrong password");

        // None of the refused changes closes the screen.
        assertFalse(screen.isFinishing());
        signInOnServer("sam");
    }
}
