/*
 * Checks Home's action-bar bell with its unread badge, and the new-trade button and menu item, on
 * Home and on the main screen. The tests make notifications by having a second user comment on the
 * owner's trade through the API, then sign in as the owner, so the count the app shows comes from
 * the server. shownBadge searches the window's decor view, because the badge lives in the action
 * bar's menu view and not in the content layout.
 */
package com.obderen.traderflip.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.obderen.traderflip.AppTest;
import com.obderen.traderflip.R;
import com.obderen.traderflip.activity.user.UserSignInActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

/**
 * Home's bell with its unread badge, and the new trade button and menu item.
 */
public class HomeActionsTest extends AppTest {

    private String startedActivity(HomeActivity home) {
        // getNextStartedActivity takes the intent off the queue, so each call returns the next
        // screen started.
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    /** Waits until the screen's action bar shows the unread badge, and returns its count. */
    private static String shownBadge(final Activity screen) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The badge is null until the menu has been built, and stays hidden until a count
                // arrives; both are awaited.
                View badge = screen.getWindow().getDecorView().findViewById(R.id.notification_number);
                return badge != null && badge.getVisibility() == View.VISIBLE;
            }
        });
        return ((TextView) screen.getWindow().getDecorView().findViewById(R.id.notification_number)).getText().toString();
    }

    @Test
    public void theBadgeCountsUnreadNotificationsAndTheBellOpensThem() throws Exception {
        String sid = signUp("owner");
        JSONObject trade = publishTrade(sid, "rl", "steam", "rl-octane");
        String other = signUp("visitor");
        // Two comments from the visitor make two unread notifications, so the badge reads 2.
        api("POST", "trade/" + trade.getString("id") + "/comment", "{\"note\":\"Interested\"}", other);
        api("POST", "trade/" + trade.getString("id") + "/comment", "{\"note\":\"Still there?\"}", other);
        signIn("owner");

        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // the bell and its badge in the action bar
        assertEquals("2", shownBadge(home));
        View decor = home.getWindow().getDecorView();

        decor.findViewById(R.id.notification_container).performClick();
        assertEquals(NotificationsActivity.class.getName(), startedActivity(home));
    }

    @Test
    public void theMainScreensBadgeCountsUnreadNotificationsOnceItsMenuIsMade() throws Exception {
        String sid = signUp("owner");
        JSONObject trade = publishTrade(sid, "rl", "steam", "rl-octane");
        api("POST", "trade/" + trade.getString("id") + "/comment", "{\"note\":\"Interested\"}", signUp("visitor"));
        signIn("owner");

        // On the main screen the badge only appears after its options menu has been made, so the
        // same wait covers that step.
        assertEquals("1", shownBadge(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void theBellOfASignedOutUserOpensSignIn() throws Exception {
        // No one is signed in here, so the bell has no notifications to open.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        // Reaches the bell through the menu item's action view instead of the decor view.
        menu(home).findItem(R.id.action_alert).getActionView().findViewById(R.id.notification_container).performClick();

        assertEquals(UserSignInActivity.class.getName(), startedActivity(home));
    }

    @Test
    public void aNewTradeIsForTheTabsGameOrAsksToSignIn() throws Exception {
        HomeActivity guest = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A guest is sent to sign in instead of the trade editor.
        guest.findViewById(R.id.new_trade_button).performClick();
        assertEquals(UserSignInActivity.class.getName(), startedActivity(guest));

        signUp("maker");
        signIn("maker");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(5);

        home.findViewById(R.id.new_trade_button).performClick();
        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals(EditTradeActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("csgo", editor.getStringExtra("GAME"));

        // The menu item starts the editor for the same game as the button.
        menu(home).performIdentifierAction(R.id.action_new_trade, 0);
        assertEquals("csgo", shadowOf(home).getNextStartedActivity().getStringExtra("GAME"));
    }
}
