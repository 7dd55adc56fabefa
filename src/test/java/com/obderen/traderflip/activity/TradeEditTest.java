/*
 * Exercises the trade editor against real server calls. It opens the editor from Home's new-trade
 * button, for the game of the chosen tab, or from the Edit item of one of my trade's pages. Both
 * sides are filled from the item search carousel and changed through item action dialogs. The
 * editor is left by publishing, saving a draft, discarding, changing the game, completing or
 * deleting. showEditor, or a test directly, sets editor and carousel, and the helpers after it
 * read them, so a test must open an editor before adding or changing items. Outcomes are checked
 * against the server's copy, started intents and toasts.
 */
package com.obderen.traderflip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.volley.RequestQueue;
import com.obderen.traderflip.AppTest;
import com.obderen.traderflip.R;
import com.obderen.traderflip.lib.TFGlobal;
import com.obderen.traderflip.model.TradeModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The trade editor: a new draft, items from the search and the Steam inventory, changing them,
 * publishing, drafts, the game, discarding, and editing, closing and deleting a trade of mine.
 */
public class TradeEditTest extends AppTest {

    /**
     * Session of the signed-up user, for direct API reads of the server's copy.
     */
    private String sid;
    /**
     * The editor most recently shown; each new one replaces it.
     */
    private EditTradeActivity editor;
    /**
     * The editor's search result list; add() clicks its children by position.
     */
    private RecyclerView carousel;

    private void signedIn(String username) throws Exception {
        sid = signUp(username);
        signIn(username);
    }

    /** The editor of a new trade for the game of Home's tab, from Home's new trade button. */
    private void openNew(int tab) throws Exception {
        // Going through Home lets the editor take the game of the selected tab.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(tab);
        // By the time the editor shows, a draft for that game exists on the server, as the first
        // test checks.
        home.findViewById(R.id.new_trade_button).performClick();
        showEditor();
    }

    /** A trade's page, once it shows the trade, and its menu. */
    private Menu pageMenu(String tradeId) throws Exception {
        final TradeActivity page = Robolectric.buildActivity(TradeActivity.class,
                new Intent(context, TradeActivity.class).putExtra("tradeId", tradeId)).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The page's list gets its adapter once the trade has loaded; only then can its
                // menu reflect the trade.
                return ((ListView) page.findViewById(R.id.trade_view)).getAdapter() != null;
            }
        });
        Menu menu = menu(page);
        // Sets the menu items' visibility for this trade, such as Edit.
        page.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The editor of one of my trades, from the Edit item of its page. */
    private void openMine(String tradeId) throws Exception {
        Menu menu = pageMenu(tradeId);
        // Edit shows for my trade; the intruder test checks that it is hidden on someone else's.
        assertTrue(menu.findItem(R.id.action_edit).isVisible());
        menu.performIdentifierAction(R.id.action_edit, 0);
        showEditor();
    }

    private void showEditor() throws Exception {
        // Builds the editor from the intent the previous screen started.
        editor = startNext(EditTradeActivity.class);
        carousel = (RecyclerView) editor.findViewById(R.id.item_search_carousel);
        // The carousel gets its adapter when the first results arrive; the helpers that read it
        // rely on this wait.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return carousel.getAdapter() != null;
            }
        });
    }

    /** The names the search shows, once it shows this many; all are in view, so the next page is asked for. */
    private List<String> resultsOnceThereAre(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Lays the carousel out by hand in a 10000-pixel-wide box on each poll, so a child
                // view exists for every result and can be clicked by index.
                carousel.measure(0, 0);
                carousel.layout(0, 0, 10000, 1000);
                // Both counts must match: the adapter holds every loaded result, the children only
                // those laid out.
                return carousel.getAdapter().getItemCount() == count && carousel.getChildCount() == count;
            }
        });
        List<String> names = new ArrayList<>();
        for (int i = 0; i < carousel.getChildCount(); i++) {
            names.add(texts(carousel.getChildAt(i)));
        }
        return names;
    }

    private void add(int result, boolean have) {
        carousel.getChildAt(result).performClick();
        // The item's dialog lists Have first and Want second.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(have ? 0 : 1);
    }

    private ViewGroup side(boolean have) {
        return (ViewGroup) editor.findViewById(have ? R.id.have_list : R.id.want_list);
    }

    private void haveItemsOnceThereAre(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A loaded trade's items appear after the server answers, so this polls the have
                // list.
                return side(true).getChildCount() == count;
            }
        });
    }

    /** Chooses an action of the dialog of an item of the trade. */
    private AlertDialog change(boolean have, int item, String action) {
        side(have).getChildAt(item).performClick();
        AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the action by its label, so the tests do not depend on the order of the dialog's
        // items.
        shadowOf(actions).clickOnItem(Arrays.asList(shadowOf(actions).getItems()).indexOf(action));
        // The chosen action may open a second dialog, which is now the latest and is returned.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void setCount(int item, String count) {
        AlertDialog dialog = change(true, item, "Set Count");
        ((EditText) dialog.findViewById(R.id.input_item_count)).setText(count);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private void menuAction(int id) {
        menu(editor).performIdentifierAction(id, 0);
    }

    /** Presses a button of the dialog; the dialog hands the click on through the main looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    private JSONObject trade(String id) throws Exception {
        return api("GET", "trade/" + id, null, sid);
    }

    /** My trades on the server, newest first. */
    private JSONArray myTrades() throws Exception {
        // Looks up my id first, then lists the trades with that owner.
        return api("GET", "trade?owner=" + api("GET", "user/me", null, sid).getString("id"), null, sid).getJSONArray("list");
    }

    private void finished() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Saving ends the editor only after the request, so this polls.
                return editor.isFinishing();
            }
        });
    }

    @Test
    public void aNewTradeIsADraftOfTheGameOfHomesTab() throws Exception {
        signedIn("maker");

        // Tab 5 holds Counter-Strike, as the title and the draft's game csgo show.
        openNew(5);

        assertEquals("Counter-Strike: Global Offensive", texts(editor.findViewById(R.id.edit_title)));
        JSONObject draft = myTrades().getJSONObject(0);
        // The newest of my trades is this draft, with no items yet.
        assertEquals("csgo steam draft 0", draft.getString("game") + " " + draft.getString("platform") + " "
                + draft.getString("status") + " " + draft.getJSONArray("have_items").length());
    }

    @Test
    public void addsItemsFromTheSearchWithFiltersMorePagesAndTheSteamInventory() throws Exception {
        signedIn("collector");
        // With a Steam trade URL, the user's inventory leads the results.
        api("PUT", "user/steam/trade_url", "{\"trade_url\":\"https://steamcommunity.com/tradeoffer/new/?partner=4242&token=x\"}", sid);
        // The same inventory read through the API gives the names expected in the first four
        // results.
        JSONArray inventory = api("GET", "steam/inventory/rl_steam/252950", null, sid).getJSONArray("items");
        openNew(1);

        // the inventory, the custom offer, and all 13 items: the second page came at the end of the first
        List<String> results = resultsOnceThereAre(18);
        for (int i = 0; i < 4; i++) {
            assertEquals(inventory.getJSONObject(i).getString("name"), results.get(i));
        }
        assertEquals("Make Offer", results.get(4));
        // Search results start after the inventory and the offer, at index 5.
        assertEquals("Octane", results.get(5));

        // Rocket League shows a category filter but no paint filter.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.item_search_filter_category).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.item_search_filter_paint).getVisibility());
        Spinner category = (Spinner) editor.findViewById(R.id.item_search_filter_category);
        // Calls the listener directly, as a user choosing the fourth category would.
        category.getOnItemSelectedListener().onItemSelected(category, null, 3, 3);
        // The category leaves 4 items, so 9 = 5 leading entries + 4 results.
        assertEquals(Arrays.asList("Zomba", "Zomba", "Dieci", "Cristiano"), resultsOnceThereAre(9).subList(5, 9));
        ((EditText) editor.findViewById(R.id.item_search_bar)).setText("zomba");
        // Typing zomba on top of the category leaves 2 items: 7 = 5 + 2.
        resultsOnceThereAre(7);

        // Result 5, the first Zomba, goes to have; result 0, an inventory item, and result 4, the
        // offer entry, go to want.
        add(5, true);
        add(0, false);
        add(4, false);
        assertEquals(1, side(true).getChildCount());
        assertEquals(2, side(false).getChildCount());
        // The want side keeps the order of adding, so the offer entry comes second.
        assertEquals("Make Offer", texts(side(false).getChildAt(1)));
    }

    @Test
    public void aSearchTypedBeforeTheFirstResultsCameShowsItsOwnResults() throws Exception {
        signedIn("early");
        // the answer to the search the editor starts with is held back, as if it came last
        TFGlobal.getInstance(context).getRequestQueue().addRequestEventListener((request, event) -> {
            // Matches only the first search's URL, with no query, and cancels it so it never
            // answers.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().endsWith("item?game=rl")) {
                request.cancel();
            }
        });
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        home.findViewById(R.id.new_trade_button).performClick();
        editor = startNext(EditTradeActivity.class);
        // The Steam hint getting its listener marks the editor as set up; typing waits for that.
        waitFor(() -> editor.findViewById(R.id.item_steam_hint).hasOnClickListeners());
        ((EditText) editor.findViewById(R.id.item_search_bar)).setText("zomba");
        carousel = (RecyclerView) editor.findViewById(R.id.item_search_carousel);
        // The adapter can only come from the typed search's answer, since the first request was
        // cancelled.
        waitFor(() -> carousel.getAdapter() != null);
        // This user has no trade URL, so there is no inventory: only the offer entry and the two
        // Zomba items.
        assertEquals(Arrays.asList("Make Offer", "Zomba", "Zomba"), resultsOnceThereAre(3));
    }

    @Test
    public void changesTheItemsOfTheTrade() throws Exception {
        signedIn("painter");
        openNew(1);
        // 14 = the offer entry + 13 items, with no inventory for this user.
        resultsOnceThereAre(14);
        // Results 1 and 2 go to have and the offer entry to want.
        add(1, true);
        add(2, true);
        add(0, false);

        // Removing have item 1 leaves the first one added, Octane, at index 0.
        change(true, 1, "Remove");
        // Item 12 of the paint list and item 10 of the certifications become titanium white and
        // striker on the server.
        shadowOf(change(true, 0, "Set Paint")).clickOnItem(12);
        shadowOf(change(true, 0, "Set Certification")).clickOnItem(10);
        setCount(0, "3");
        AlertDialog name = change(false, 0, "Set Offer Name");
        ((EditText) name.findViewById(R.id.input_item_name)).setText("  Any wheels  ");
        // The name's surrounding spaces are trimmed, as the row and the saved name show.
        press(name, DialogInterface.BUTTON_POSITIVE);

        assertEquals(1, side(true).getChildCount());
        // The row shows the count and the certification; the paint appears as the colour swatch.
        assertEquals("3 | Striker", texts(side(true).getChildAt(0)));
        assertEquals(View.VISIBLE, side(true).getChildAt(0).findViewById(R.id.item_color).getVisibility());
        assertEquals("Any wheels", texts(side(false).getChildAt(0)));
        // Save publishes the changed items; the server copy is read once the editor has finished.
        editor.findViewById(R.id.edit_save).performClick();
        finished();
        JSONObject octane = myTrades().getJSONObject(0).getJSONArray("have_items").getJSONObject(0);
        assertEquals("Octane titanium white striker 3", octane.getString("name") + " " + octane.getString("paint") + " "
                + octane.getString("certification") + " " + octane.getInt("count"));
        assertEquals("Any wheels", myTrades().getJSONObject(0).getJSONArray("want_items").getJSONObject(0).getString("name"));
    }

    @Test
    public void publishesTheTradeAndShowsIt() throws Exception {
        signedIn("publisher");
        openNew(6);
        // Tab 6 holds Dota 2: the offer entry + 5 items.
        resultsOnceThereAre(6);
        ((EditText) editor.findViewById(R.id.edit_description)).setText("  Hook for anything  ");
        add(1, true);

        editor.findViewById(R.id.edit_save).performClick();

        finished();
        // The editor opens the published trade's page with its model, read from the started
        // intent.
        TradeModel shown = shadowOf(editor).getNextStartedActivity().getParcelableExtra("tradeModel");
        // The description is saved trimmed and the status becomes active.
        assertEquals("active Hook for anything", shown.getStatus() + " " + shown.getDescription());
        JSONObject saved = trade(shown.getId());
        assertEquals("active Hook for anything dota2-dragonclaw-hook", saved.getString("status") + " "
                + saved.getString("description") + " " + saved.getJSONArray("have_items").getJSONObject(0).getString("id"));
    }

    @Test
    public void savesADraftFromTheMenuOrOnBack() throws Exception {
        signedIn("drafter");
        openNew(7);
        resultsOnceThereAre(5);
        add(1, true);
        // The draft item finishes the editor at once and toasts.
        menuAction(R.id.action_draft);
        assertTrue(editor.isFinishing());
        toastSays("Your trade was saved as a draft");

        openNew(8);
        resultsOnceThereAre(5);
        add(0, true);
        ((EditText) editor.findViewById(R.id.edit_description)).setText("Only an offer");
        // Reset so the check below must see a new toast from back.
        ShadowToast.reset();
        // Back with items on the have side saves a draft rather than discarding.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        toastSays("Your trade was saved as a draft");

        // Newest first: index 0 is the draft saved on back, index 1 the one saved from the menu.
        JSONArray mine = myTrades();
        assertEquals("draft Only an offer Make Offer", mine.getJSONObject(0).getString("status") + " "
                + mine.getJSONObject(0).getString("description") + " " + mine.getJSONObject(0).getJSONArray("have_items").getJSONObject(0).getString("name"));
        assertEquals("draft pubg-pan-golden", mine.getJSONObject(1).getString("status") + " "
                + mine.getJSONObject(1).getJSONArray("have_items").getJSONObject(0).getString("id"));
    }

    @Test
    public void changesTheGameForANewDraftOrDiscardsAfterConfirming() throws Exception {
        signedIn("chooser");
        openNew(1);
        resultsOnceThereAre(14);

        // Item 5 of the game list is Dota 2; choosing it ends this editor and saves dota2 as the
        // default game.
        menuAction(R.id.action_change_game);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        assertTrue(editor.isFinishing());
        assertEquals("dota2", context.getSharedPreferences("com.obderen.traderflip.preferences", 0).getString("DEFAULT_GAME", ""));
        // Picks up the new editor; a fresh dota2 draft is now the newest, and the rl draft stays.
        showEditor();
        assertEquals("Dota 2", texts(editor.findViewById(R.id.edit_title)));
        assertEquals("dota2 rl", myTrades().getJSONObject(0).getString("game") + " " + myTrades().getJSONObject(1).getString("game"));

        resultsOnceThereAre(6);
        add(1, true);
        editor.findViewById(R.id.edit_discard).performClick();
        // The negative button keeps the editor open.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(editor.isFinishing());
        editor.findViewById(R.id.edit_discard).performClick();
        // Confirming discards the added item, leaving the draft empty on the server.
        confirm();
        assertTrue(editor.isFinishing());
        assertEquals(0, myTrades().getJSONObject(0).getJSONArray("have_items").length());
    }

    @Test
    public void opensOneOfMyTradesAsTheServerHoldsIt() throws Exception {
        signedIn("editor");
        JSONObject trade = publishTrade(sid, "rl", "steam", "rl-octane-tw");

        // The editor loads the trade from the server through its page.
        openMine(trade.getString("id"));

        haveItemsOnceThereAre(1);
        assertEquals("Rocket League (Steam)", texts(editor.findViewById(R.id.edit_title)));
        assertEquals("Striker", texts(side(true).getChildAt(0)));
        assertEquals(0, side(false).getChildCount());
        // The description publishTrade gave the trade names its item.
        assertEquals("Trade rl-octane-tw", texts(editor.findViewById(R.id.edit_description)));
    }

    @Test
    public void closesOrDeletesOneOfMyTradesAfterConfirming() throws Exception {
        signedIn("closer");
        JSONObject first = publishTrade(sid, "rl", "steam", "rl-octane");
        JSONObject second = publishTrade(sid, "rl", "steam", "rl-zomba");

        openMine(first.getString("id"));
        menuAction(R.id.action_complete);
        confirm();
        toastSays("Your trade is marked as completed");
        // Runs a second of main-looper time, after which the editor has finished and started the
        // trade page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(editor.isFinishing());
        Intent page = shadowOf(editor).getNextStartedActivity();
        assertEquals(TradeActivity.class.getName(), page.getComponent().getClassName());
        // The page gets the closed model, matching the server.
        assertEquals("closed", ((TradeModel) page.getParcelableExtra("tradeModel")).getStatus());
        assertEquals("closed", trade(first.getString("id")).getString("status"));

        openMine(second.getString("id"));
        menuAction(R.id.action_delete);
        confirm();
        toastSays("Your trade was deleted");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After deletion the editor goes to the trade list instead of a page.
        assertEquals(TradesActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        // The server now answers with a not-found error.
        assertEquals("Trade not found", trade(second.getString("id")).getJSONObject("error").getString("message"));
    }

    @Test
    public void aTradeWithNothingOnTheHaveSideIsNeitherPublishedNorSaved() throws Exception {
        signedIn("wanter");
        openNew(1);
        resultsOnceThereAre(14);
        // The only item goes to the want side.
        add(1, false);

        editor.findViewById(R.id.edit_save).performClick();
        // Save is refused with a toast and the editor stays open.
        assertEquals("Add at least one item that you have", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        ShadowToast.reset();
        editor.onBackPressed();
        // Back shows the same toast but still leaves, saving nothing: the draft keeps no want
        // item.
        assertEquals("Add at least one item that you have", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());

        JSONObject draft = myTrades().getJSONObject(0);
        assertEquals("draft 0", draft.getString("status") + " " + draft.getJSONArray("want_items").length());
    }

    @Test
    public void aCountStaysBetweenOneAndNinetyNine() throws Exception {
        signedIn("counter");
        openNew(1);
        resultsOnceThereAre(14);
        add(1, true);

        // 150 is clamped to 99.
        setCount(0, "150");
        assertEquals("99", texts(side(true).getChildAt(0)));
        // An empty entry leaves the count as it was.
        setCount(0, "");
        assertEquals("99", texts(side(true).getChildAt(0)));
        // 0 is raised to 1, which the saved trade shows.
        setCount(0, "0");
        editor.findViewById(R.id.edit_save).performClick();
        finished();
        assertEquals(1, myTrades().getJSONObject(0).getJSONArray("have_items").getJSONObject(0).getInt("count"));
    }

    @Test
    public void aSideHoldsAtMostEightItems() throws Exception {
        signedIn("hoarder");
        openNew(1);
        resultsOnceThereAre(14);
        // Nine adds to the have side; the ninth is refused with a toast.
        for (int i = 1; i <= 9; i++) {
            add(i, true);
        }

        assertEquals(8, side(true).getChildCount());
        assertEquals("Each side of a trade holds at most 8 items", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutASteamTradeUrlTheHintLeadsToConnectingSteam() throws Exception {
        signedIn("nosteam");
        openNew(5);
        // This user set no Steam trade URL, so the hint turns visible once the editor loads.
        final View hint = editor.findViewById(R.id.item_steam_hint);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hint.getVisibility() == View.VISIBLE;
            }
        });

        hint.performClick();

        // The hint opens the same Steam privacy page as the settings link.
        assertEquals("https://steamcommunity.com/my/tradeoffers/privacy", shadowOf(editor).getNextStartedActivity().getDataString());
    }

    @Test
    public void theServerRefusesChangesToSomeoneElsesTrade() throws Exception {
        JSONObject theirs = publishTrade(signUp("owner"), "rl", "steam", "rl-octane");
        signedIn("intruder");
        // Edit is hidden on someone else's trade.
        assertFalse(pageMenu(theirs.getString("id")).findItem(R.id.action_edit).isVisible());
        // the intent the page's Edit item would send, had it been shown
        editor = Robolectric.buildActivity(EditTradeActivity.class,
                new Intent(context, EditTradeActivity.class).putExtra("TRADE_ID", theirs.getString("id"))).setup().get();
        // The editor still loads their trade.
        haveItemsOnceThereAre(1);
        ((EditText) editor.findViewById(R.id.edit_description)).setText("Mine now");

        editor.findViewById(R.id.edit_save).performClick();

        // The server refuses the save; the editor stays open with save enabled, and the server's
        // description is unchanged.
        toastSays("That is not your trade");
        assertTrue(editor.findViewById(R.id.edit_save).isEnabled());
        assertFalse(editor.isFinishing());
        assertEquals("Trade rl-octane", trade(theirs.getString("id")).getString("description"));
    }
}
