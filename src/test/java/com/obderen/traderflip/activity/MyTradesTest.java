/*
 * Covers the My trades screen, reached from the drawer, and what the owner can do with a listed
 * trade. openMyTrades taps drawer row 2 and builds TradesActivity from the intent it starts,
 * leaving its pager in the field that list and tabShows use. ownerAction taps a row of the user's
 * own trade, which opens a menu dialog, and picks an item by index; the results the tests check
 * tie index 0 to opening, 1 to editing, 2 to bumping, 3 to deleting and 4 to completing. Deleting
 * and completing also need a confirming button.
 */
package com.obderen.traderflip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.obderen.traderflip.AppTest;
import com.obderen.traderflip.R;
import com.obderen.traderflip.model.TradeModel;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

/**
 * My trades by status, opening a trade from a list, and the owner's actions on a listed trade.
 */
public class MyTradesTest extends AppTest {

    private ViewPager pager;

    private void openMyTrades() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        // Called only for its side effect, so the drawer has row views before getChildAt(2) reads
        // one.
        rows(drawer);
        drawer.performItemClick(drawer.getChildAt(2), 2, 2);
        pager = (ViewPager) startNext(TradesActivity.class).findViewById(R.id.pager);
    }

    private ListView list() {
        return tabList(pager);
    }

    /** Opens the tab and checks that its rows are the trades with these descriptions, in order. */
    private void tabShows(int tab, String... descriptions) throws Exception {
        // Called with no descriptions, it waits for an empty tab.
        pager.setCurrentItem(tab);
        List<String> rows = tabRowsOnceThereAre(pager, descriptions.length);
        for (int i = 0; i < descriptions.length; i++) {
            assertTrue(rows.get(i), rows.get(i).contains(descriptions[i]));
        }
    }

    /** Taps a row of my own trade and chooses an action of the owner's menu. */
    private void ownerAction(int row, int action) {
        list().performItemClick(list().getChildAt(row), row, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    /** The screen an intent opens, with the trade it carries: its description, or its id for the editor. */
    private static String opened(Intent intent) {
        // The editor is started with only the TRADE_ID string, and the trade screen with a
        // parcelable TradeModel.
        String extra = intent.hasExtra("TRADE_ID") ? intent.getStringExtra("TRADE_ID")
                : ((TradeModel) intent.getParcelableExtra("tradeModel")).getDescription();
        return intent.getComponent().getShortClassName() + " " + extra;
    }

    @Test
    public void myTradesAreListedByStatus() throws Exception {
        String sid = signUp("lister");
        publishTrade(sid, "rl", "steam", "rl-octane");
        JSONObject closed = publishTrade(sid, "csgo", "steam", "csgo-awp-asiimov-ft");
        // One trade is closed and one is a draft, created without publishing and given a
        // description; the stranger's trade must not show up in the lister's tabs.
        api("PUT", "trade/" + closed.getString("id"), "{\"status\":\"closed\"}", sid);
        JSONObject draft = api("POST", "trade", "{\"game\":\"dota2\",\"platform\":\"steam\"}", sid);
        api("PUT", "trade/" + draft.getString("id"), "{\"description\":\"Draft dota2\"}", sid);
        publishTrade(signUp("stranger"), "rl", "steam", "rl-zomba");
        signIn("lister");

        openMyTrades();

        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            tabs.append(pager.getAdapter().getPageTitle(i)).append(' ');
        }
        assertEquals("All active expired draft closed ", tabs.toString());
        // All lists the lister's three trades newest first; the expired tab is empty.
        tabShows(0, "Draft dota2", "Trade csgo-awp-asiimov-ft", "Trade rl-octane");
        tabShows(1, "Trade rl-octane");
        tabShows(2);
        tabShows(3, "Draft dota2");
        tabShows(4, "Trade csgo-awp-asiimov-ft");
    }

    @Test
    public void aTradeOpensFromTheListByTapLongPressOrTheOwnersMenu() throws Exception {
        String sid = signUp("opener");
        JSONObject mine = publishTrade(sid, "rl", "steam", "rl-octane");
        publishTrade(signUp("other"), "rl", "steam", "rl-zomba");
        signIn("opener");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        pager = (ViewPager) home.findViewById(R.id.pager);
        // On Home the other user's newer trade is row 0 and the user's own trade is row 1.
        tabRowsOnceThereAre(pager, 2);

        // someone else's trade opens at a tap, mine at a long press or from my menu
        list().performItemClick(list().getChildAt(0), 0, 0);
        assertEquals(".activity.TradeActivity Trade rl-zomba", opened(shadowOf(home).getNextStartedActivity()));
        list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(1), 1, 1);
        assertEquals(".activity.TradeActivity Trade rl-octane", opened(shadowOf(home).getNextStartedActivity()));
        ownerAction(1, 0);
        assertEquals(".activity.TradeActivity Trade rl-octane", opened(shadowOf(home).getNextStartedActivity()));
        ownerAction(1, 1);
        assertEquals(".activity.EditTradeActivity " + mine.getString("id"), opened(shadowOf(home).getNextStartedActivity()));
    }

    @Test
    public void theOwnersMenuBumpsClosesAndDeletesAfterConfirming() throws Exception {
        String sid = signUp("keeper");
        final JSONObject first = publishTrade(sid, "rl", "steam", "rl-octane");
        JSONObject second = publishTrade(sid, "rl", "steam", "rl-zomba");
        publishTrade(sid, "rl", "steam", "rl-dominus");
        signIn("keeper");
        openMyTrades();
        tabShows(0, "Trade rl-dominus", "Trade rl-zomba", "Trade rl-octane");

        // Bumping row 2, rl-octane, the oldest, moves it to the top of the owner's trades on the
        // server.
        ownerAction(2, 2);
        toastSays("Your trade was bumped to the top");
        assertEquals(first.getString("id"), api("GET", "trade?owner=" + first.getString("owner"), null, null)
                .getJSONArray("list").getJSONObject(0).getString("id"));

        // The first delete is cancelled and the second confirmed; the check on the second trade's
        // id shows that row 1 was rl-zomba.
        ownerAction(1, 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ownerAction(1, 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toastSays("Your trade was deleted");
        // the list reloads a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tabShows(0, "Trade rl-octane", "Trade rl-dominus");
        assertEquals("Trade not found", api("GET", "trade/" + second.getString("id"), null, null).getJSONObject("error").getString("message"));

        // After the reload, row 0 is the bumped rl-octane; completing it moves it to the closed
        // tab, 4.
        ownerAction(0, 4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toastSays("Your trade is marked as completed");
        tabShows(4, "Trade rl-octane");
    }
}
