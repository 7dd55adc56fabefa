/*
 * Checks what the app does when the server ends a session behind its back and when the user signs
 * out. homeAfterTheSessionEnded signs in, ends the session through the API and then starts Home,
 * whose request with the dead token draws the unauthorized toast. The first two tests differ only
 * in whether the user was verified, and that decides whether the sign-in screen is opened. The
 * sign-out test follows the settings button through to Home, then checks the server and, after a
 * restart, the stored user.
 */
package com.obderen.traderflip.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.obderen.traderflip.R;
import com.obderen.traderflip.activity.HomeActivity;
import com.obderen.traderflip.activity.SettingsActivity;
import com.obderen.traderflip.lib.TFUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/**
 * A session the server no longer knows, and signing out.
 */
public class SessionTest extends AccountTest {

    /** Home, whose unread count asks the server with a session it has ended. */
    private HomeActivity homeAfterTheSessionEnded(String username) throws Exception {
        signIn(username);
        // Signing out through the API leaves the app's stored token in place but dead, which is
        // the state under test.
        api("POST", "user/signout", null, TFUser.getInstance().getAccessToken());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The toast can only be checked after setup, because Home's own request is what raises it.
        toasted(context.getString(R.string.unauthorized));
        return home;
    }

    @Test
    public void anUnauthorizedAnswerOpensSignInForAnUnverifiedUser() throws Exception {
        signUp("frank");
        HomeActivity home = homeAfterTheSessionEnded("frank");
        assertEquals(UserSignInActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aVerifiedUserOnlyHearsOfIt() throws Exception {
        verifiedUser("gina");
        HomeActivity home = homeAfterTheSessionEnded("gina");
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void signingOutEndsTheSessionAndTheAppIsAGuestAgain() throws Exception {
        verifiedUser("hank");
        signIn("hank");
        String sid = TFUser.getInstance().getAccessToken();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.setting_signout).performClick();
        // Sign-out goes through the server first, so the test waits until settings has started its
        // next screen.
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);

        HomeActivity home = startNext(HomeActivity.class);
        // The drawer again begins with 'Sign in', which is the guest layout.
        assertEquals(Arrays.asList("Sign in", "Home", "Community", "Help", "Settings"), rows((ListView) home.findViewById(R.id.left_drawer)));
        // The old token now gets the server's unauthorized error.
        assertEquals("Unauthorized", api("GET", "user/me", null, sid).getJSONObject("error").getString("message"));
        // Restarting reloads the user from storage, which proves the guest state and the cleared
        // token were saved and not just held in memory.
        restart();
        assertTrue(TFUser.getInstance(context).isGuest());
        assertNull(TFUser.getInstance(context).getAccessToken());
    }
}
