/*
 * Drives Home's trade browsing in Robolectric against the test server behind the inherited server
 * field: each test seeds users and trades with API calls, builds HomeActivity and then reads the
 * ViewPager's current tab. openHome fills the home and pager fields that tab, list and
 * rowsOnceThereAre read, so it has to run before them, and again after a restart, because the old
 * views no longer belong to the live screen. Trades load asynchronously, so every check first
 * waits until the list reaches an expected row count instead of reading it at once.
 */
package com.obderen.traderflip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;
import android.widget.ListView;

import com.obderen.traderflip.AppTest;
import com.obderen.traderflip.R;
import com.obderen.traderflip.adapter.CategoryTabPagerAdapter;
import com.obderen.traderflip.fragment.CategoryTabFragment;
import com.obderen.traderflip.model.SearchFilterObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Browsing trades on Home: game tabs, paging, refresh and the jump to a game.
 */
public class BrowseTest extends AppTest {

    /**
     * Set by openHome; the turned-screen test assigns them itself after recreate, because the
     * rebuilt activity has a new pager.
     */
    private HomeActivity home;
    private ViewPager pager;

    private void openHome() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        pager = (ViewPager) home.findViewById(R.id.pager);
    }

    /**
     * Reaches the fragment of the page now shown, so that onRefresh and setLayoutType act on the
     * same fragment whose list the row helpers read.
     */
    private CategoryTabFragment tab() {
        return (CategoryTabFragment) ((CategoryTabPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
    }

    private ListView list() {
        return tabList(pager);
    }

    /** Waits until the current tab lists this many trades, and returns their rows. */
    private List<String> rowsOnceThereAre(int count) throws Exception {
        return tabRowsOnceThereAre(pager, count);
    }

    @Test
    public void showsTheTradesOfEachGameTabAndRemembersTheLastTab() throws Exception {
        // Two trades in different games plus one comment on the newer one: the All tab should hold
        // two rows, and the csgo card should show a comment count of 1.
        String sid = signUp("browser");
        publishTrade(sid, "rl", "steam", "rl-octane-tw");
        JSONObject csgo = publishTrade(sid, "csgo", "steam", "csgo-awp-asiimov-ft");
        api("POST", "trade/" + csgo.getString("id") + "/comment", "{\"note\":\"Nice AWP\"}", signUp("commenter"));

        openHome();
        // Page 0 is All and takes every game, which is why it waits for both trades, while page 1
        // is the first game tab.
        assertEquals(11, pager.getAdapter().getCount());
        assertEquals("All", pager.getAdapter().getPageTitle(0));
        assertEquals("RL Steam", pager.getAdapter().getPageTitle(1));

        List<String> all = rowsOnceThereAre(2);
        // newest first: the card shows its age, the item's wear and price, the offer and the comments
        assertTrue(all.get(0), all.get(0).matches(".* ago \\| Have \\| Field-Tested\\n\\$85.00 \\| Want \\| Make an offer \\| Trade csgo-awp-asiimov-ft \\| 1"));
        assertTrue(all.get(1), all.get(1).contains("$6.00"));

        // Changing the page makes that game's tab load, and only the rl trade belongs there.
        pager.setCurrentItem(1);
        List<String> rl = rowsOnceThereAre(1);
        assertTrue(rl.get(0), rl.get(0).contains("Trade rl-octane-tw"));

        // A new activity after the restart opens on page 1, not page 0, so the chosen tab outlives
        // the screen.
        restart();
        openHome();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void loadsMoreTradesAtTheEndOfTheList() throws Exception {
        String sid = signUp("seller");
        // 22 trades is more than the 20 rows of the first load, so reaching 22 proves that a
        // second page was fetched.
        for (int i = 0; i < 22; i++) {
            publishTrade(sid, "dota2", "steam", "dota2-dragonclaw-hook");
        }
        openHome();
        rowsOnceThereAre(20);
        // a new adapter over the list, as a change of layout makes
        tab().setLayoutType(0);
        rowsOnceThereAre(20);

        // setSelection(19) brings the last loaded row into view, and calling the scroll listener
        // with SCROLL_STATE_IDLE by hand stands in for a scroll coming to rest, since nothing
        // scrolls here; the next page then brings the count from 20 to 22.
        list().setSelection(19);
        shadowOf(list()).getOnScrollListener().onScrollStateChanged(list(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);

        rowsOnceThereAre(22);
    }

    @Test
    public void refreshesByPullAndByTheMenu() throws Exception {
        // Each publish adds one more trade in the same game, so the counts 1, 2 and 3 show that
        // each way of refreshing fetched again.
        String sid = signUp("refresher");
        publishTrade(sid, "pubg", "steam", "pubg-pan-golden");
        openHome();
        rowsOnceThereAre(1);

        publishTrade(sid, "pubg", "steam", "pubg-pan-golden");
        // what the pull gesture calls
        tab().onRefresh();
        rowsOnceThereAre(2);

        publishTrade(sid, "pubg", "steam", "pubg-pan-golden");
        // performIdentifierAction fires the menu item without the menu being opened on screen.
        menu(home).performIdentifierAction(R.id.action_refresh, 0);
        rowsOnceThereAre(3);
    }

    @Test
    public void aTurnedScreenKeepsTheTabsTradesAndItsRefresh() throws Exception {
        String sid = signUp("turner");
        publishTrade(sid, "rl", "steam", "rl-octane-tw");
        publishTrade(sid, "csgo", "steam", "csgo-awp-asiimov-ft");
        // The controller is kept because recreate needs it; the test then checks that the second
        // page, its rows and the refresh all survive.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        pager = (ViewPager) controller.get().findViewById(R.id.pager);
        pager.setCurrentItem(1);
        rowsOnceThereAre(1);

        // recreate tears down and rebuilds the activity as a rotation does, so home and pager have
        // to be read again from the new one.
        controller.recreate();
        home = controller.get();
        pager = (ViewPager) home.findViewById(R.id.pager);
        assertTrue(rowsOnceThereAre(1).get(0).contains("Trade rl-octane-tw"));
        publishTrade(sid, "rl", "steam", "rl-octane-tw");
        menu(home).performIdentifierAction(R.id.action_refresh, 0);
        rowsOnceThereAre(2);
    }

    @Test
    public void jumpsToTheGameChosenFromTheMenu() throws Exception {
        openHome();
        menu(home).performIdentifierAction(R.id.action_jump, 0);

        // Item 4 of the jump list lands on page 5, one further along, because page 0 is All and
        // the games start at page 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);

        assertEquals(5, pager.getCurrentItem());
        assertEquals("CS:GO", pager.getAdapter().getPageTitle(5));
    }

    @Test
    public void searchesTheTabForTradesThatHaveOrWantAnItem() throws Exception {
        String sid = signUp("rlseller");
        // Two rl trades with different items, so that searching one item narrows the tab from 2
        // rows to 1.
        publishTrade(sid, "rl", "steam", "rl-zomba");
        publishTrade(sid, "rl", "steam", "rl-dominus");
        openHome();
        pager.setCurrentItem(1);
        rowsOnceThereAre(2);

        menu(home).performIdentifierAction(R.id.action_search, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        final RecyclerView carousel = (RecyclerView) dialog.findViewById(R.id.item_search_carousel);
        // The carousel is filled from the server asynchronously; the wait lets the typed filter
        // act on items that have already arrived.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return carousel.getAdapter() != null && carousel.getAdapter().getItemCount() > 0;
            }
        });
        ((EditText) dialog.findViewById(R.id.item_search_bar)).setText("domin");
        // the items from the server, narrowed to the typed name
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return carousel.getAdapter().getItemCount() == 1;
            }
        });
        // Measuring and laying out at a fixed size binds a row to a child view, so getChildAt(0)
        // has a row to read and click.
        carousel.measure(0, 0);
        carousel.layout(0, 0, 1000, 1000);
        assertEquals("Dominus", texts(carousel.getChildAt(0)));

        // Tapping the item opens a second dialog, whose option 0 is chosen; the tab then lists
        // only the rl-dominus trade.
        carousel.getChildAt(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        List<String> having = rowsOnceThereAre(1);
        assertTrue(having.get(0), having.get(0).contains("Trade rl-dominus"));

        // Reopening the search and pressing clear drops the filter, so both trades come back.
        menu(home).performIdentifierAction(R.id.action_search, 0);
        final AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((RecyclerView) again.findViewById(R.id.item_search_carousel)).getAdapter() != null;
            }
        });
        again.findViewById(R.id.item_search_clear).performClick();
        rowsOnceThereAre(2);
    }

    @Test
    public void aFilterReturnedToHomeOrMyTradesIsTaken() throws Exception {
        openHome();
        // An empty SearchFilterObject under SEARCH_FILTER with request code 129; both screens must
        // take this result without finishing.
        Intent filtered = new Intent().putExtra("SEARCH_FILTER", new SearchFilterObject());
        home.onActivityResult(129, Activity.RESULT_OK, filtered);
        assertFalse(home.isFinishing());

        TradesActivity trades = Robolectric.buildActivity(TradesActivity.class).setup().get();
        trades.onActivityResult(129, Activity.RESULT_OK, filtered);
        assertFalse(trades.isFinishing());
    }

    @Test
    public void theMainScreenShowsTheRecentTrades() throws Exception {
        String sid = signUp("recent");
        publishTrade(sid, "rl", "steam", "rl-octane");
        publishTrade(sid, "csgo", "steam", "csgo-awp-asiimov-ft");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        final LinearLayout recent = (LinearLayout) main.findViewById(R.id.recent_trades);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return recent.getChildCount() == 2;
            }
        });
        // Newest first, and the trailing 0 is each card's comment count.
        assertEquals("Have | Want | Trade csgo-awp-asiimov-ft | 0", texts(recent.getChildAt(0)));
        assertEquals("Have | Want | Trade rl-octane | 0", texts(recent.getChildAt(1)));
    }

    @Test
    public void anEmptyListSaysSo() throws Exception {
        openHome();
        // With no trades the rows reach 0; the test then waits for the loading dialog to close, so
        // the placeholder is checked after the load has ended.
        rowsOnceThereAre(0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });

        assertEquals(View.VISIBLE, tab().getView().findViewById(R.id.trades_empty_list).getVisibility());
    }

    @Test
    public void aServerThatDoesNotAnswerLeavesTheListEmptyAndStopsTheSpinner() throws Exception {
        // With the server stopped first, every request fails; the spinner still has to close, and
        // the adapter has to be left with no rows.
        server.stop();
        openHome();

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void aStoredTabOutOfRangeOpensTheFirstTab() throws Exception {
        // 11 is one past the last page index (0 to 10), so Home has to fall back to page 0.
        context.getSharedPreferences("com.obderen.traderflip.preferences", 0).edit().putInt("DEFAULT_BROWSE", 11).commit();

        openHome();

        assertEquals(0, pager.getCurrentItem());
    }
}
