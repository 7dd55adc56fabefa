/*
 * Covers launch and the drawer: which activity the manifest launches and where the splash sends
 * the user, by sign-in state and by a target extra. It also covers the drawer rows built from a
 * session saved in an earlier run, and the drawer's item clicks and back handling. Tests sign
 * users up and in, sometimes edit saved preferences and restart, then build activities and read
 * the intents they started from their shadows. splash() yields the intent the splash starts next.
 */
package com.obderen.traderflip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.obderen.traderflip.AppTest;
import com.obderen.traderflip.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Launch, the restored session and the drawer.
 */
public class StartTest extends AppTest {

    @Test
    public void theLauncherOpensHomeAfterStoringTheDeviceIdAndFetchingTheConfig() throws Exception {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The package's launch intent resolves to InitialActivity, making it the launcher.
        assertEquals(InitialActivity.class.getName(), launcher.getComponent().getClassName());

        Intent next = splash(launcher);

        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // A device id is saved under APP_UUID during the first launch.
        assertFalse(context.getSharedPreferences("com.obderen.traderflip.preferences", 0).getString("APP_UUID", "").isEmpty());
        // The fetched config must exist as tf_config.json in the directory formed by appending the
        // package code path to the cache dir.
        File saved = new File(context.getCacheDir().getPath() + File.separator + context.getPackageCodePath(), "tf_config.json");
        assertTrue(saved.exists());
    }

    @Test
    public void aSignedInUserWithATradeTargetLandsOnTheTradeWithHomeBehind() throws Exception {
        String sid = signUp("launcher");
        // A trade published through the API supplies a real id for the object extra.
        JSONObject trade = publishTrade(sid, "rl", "steam", "rl-octane");
        signIn("launcher");

        // target names the kind of screen and object carries the trade id.
        final InitialActivity splash = Robolectric.buildActivity(InitialActivity.class,
                new Intent(context, InitialActivity.class).putExtra("target", "trade").putExtra("object", trade.getString("id")))
                .setup().get();
        // The splash finishes once it has started its screens, so the intents are read only after
        // that.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return splash.isFinishing();
            }
        });

        // startActivities starts the stack from its top down
        Intent tradeScreen = shadowOf(splash).getNextStartedActivity();
        // Home comes second, the bottom of the stack, so going back from the trade lands on Home.
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(TradeActivity.class.getName(), tradeScreen.getComponent().getClassName());
        // The trade screen gets the id as tradeId.
        assertEquals(trade.getString("id"), tradeScreen.getStringExtra("tradeId"));
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void anUnknownOrMissingTargetLandsOnHome() throws Exception {
        signUp("wanderer");
        signIn("wanderer");

        // listing is not a target the splash handles, and the second intent has no target at all;
        // both fall back to Home.
        Intent unknown = splash(new Intent(context, InitialActivity.class).putExtra("target", "listing"));
        Intent missing = splash(new Intent(context, InitialActivity.class).putExtra("subject", "hello"));

        assertEquals(HomeActivity.class.getName(), unknown.getComponent().getClassName());
        assertEquals(HomeActivity.class.getName(), missing.getComponent().getClassName());
    }

    @Test
    public void theSessionOfAnEarlierRunShowsInTheDrawer() throws Exception {
        signUp("returning");
        signIn("returning");
        // After the restart the drawer must come from the stored session.
        restart();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        // A signed-in drawer starts with the username and adds My trades and Notifications.
        assertEquals(Arrays.asList("returning", "Home", "My trades", "Notifications", "Community", "Help", "Settings"), rows(drawer));
    }

    @Test
    public void aSavedProfileWithoutItsSessionShowsSignInInTheDrawer() throws Exception {
        signUp("tokenless");
        signIn("tokenless");
        // Removing only the access token keeps the saved profile but leaves no session.
        context.getSharedPreferences("com.obderen.traderflip.preferences", 0).edit().remove("USER_ACCESS_TOKEN").commit();
        restart();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        // Without a token the drawer is the guest one, with Sign in first and no user-only rows.
        assertEquals(Arrays.asList("Sign in", "Home", "Community", "Help", "Settings"), rows(drawer));
    }

    @Test
    public void theDrawerOpensItsScreensAndBackClosesItFirst() throws Exception {
        // A guest, since nobody signed in during this test.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        assertEquals(Arrays.asList("Sign in", "Home", "Community", "Help", "Settings"), rows(drawer));

        DrawerLayout layout = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        // Opens without animation, then idles the looper so the drawer is open before back is
        // pressed.
        layout.openDrawer(drawer, false);
        shadowOf(Looper.getMainLooper()).idle();
        // One-element array so the anonymous listener can store the latest state for the test to
        // read.
        final int[] drawerState = {DrawerLayout.STATE_IDLE};
        // Added after opening, so it records only the changes caused by back.
        layout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                drawerState[0] = newState;
            }
        });
        home.onBackPressed();
        // the drawer slides shut, and the screen stays
        assertEquals(DrawerLayout.STATE_SETTLING, drawerState[0]);
        assertFalse(home.isFinishing());

        // In the guest list, position 4 is Settings and position 0 is Sign in.
        drawer.performItemClick(drawer.getChildAt(4), 4, 4);
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        assertEquals(com.obderen.traderflip.activity.user.UserSignInActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
