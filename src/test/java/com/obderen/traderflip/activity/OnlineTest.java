/*
 * Checks that opening a screen while signed in sends an online ping, and that the ping's answer
 * moves the profile's last-online time. It also checks that a second screen opened soon after
 * sends no ping. Each test seeds a user whose saved online value is an old fixed timestamp and
 * restarts, so a changed value can only come from a ping in this run. waitForPing polls that
 * profile object until its value moves.
 */
package com.obderen.traderflip.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.obderen.traderflip.AppTest;
import com.obderen.traderflip.R;
import com.obderen.traderflip.activity.user.UserProfileActivity;
import com.obderen.traderflip.lib.TFUser;
import com.obderen.traderflip.model.UserModel;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

/**
 * The ping that marks the signed-in user online as the app's screens show.
 */
public class OnlineTest extends AppTest {

    /**
     * Fixed past timestamp seeded into the saved profile; any other value seen later means a
     * ping's answer was applied.
     */
    private static final String LONG_AGO = "2020-01-01T00:00:00Z";

    /** A user signed in on an earlier run, last seen online long ago. */
    private UserModel signedInLongAgo() throws Exception {
        signUp("pinger");
        signIn("pinger");
        // Overwrites the online value in the profile preferences written at sign-in; commit()
        // writes synchronously, so the restart below reads the old timestamp.
        context.getSharedPreferences("com.obderen.traderflip.profile", 0).edit().putString("online", LONG_AGO).commit();
        restart();
        return TFUser.getInstance(context).getUserProfile();
    }

    private void waitForPing(final UserModel profile) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any value other than the seeded one counts as a ping, so the exact new timestamp
                // does not matter.
                return !profile.getOnline().equals(LONG_AGO);
            }
        });
    }

    @Test
    public void aScreenShowingPingsTheServerAndTheProfileShowsTheUserOnlineNow() throws Exception {
        UserModel profile = signedInLongAgo();

        Robolectric.buildActivity(HomeActivity.class).setup();

        waitForPing(profile);
        UserProfileActivity mine = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        // The profile screen shows the fresh timestamp relative to now; right after the ping it is
        // under a minute old, hence zero minutes.
        assertEquals("0 minutes ago", ((TextView) mine.findViewById(R.id.profile_online)).getText().toString());
    }

    @Test
    public void aSecondScreenWithinAMinuteSendsNoPing() throws Exception {
        UserModel profile = signedInLongAgo();
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitForPing(profile);
        // Puts the old value back on the same object, so a second ping would show up as a change.
        profile.setOnline(LONG_AGO);

        Robolectric.buildActivity(TradesActivity.class).setup();
        // Nothing is awaited here, so the sleep gives any ping time to answer and idle() runs its
        // main-looper callbacks; an unchanged value then means none was applied.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(LONG_AGO, profile.getOnline());
    }
}
