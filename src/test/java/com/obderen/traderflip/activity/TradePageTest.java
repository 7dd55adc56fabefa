/*
 * Drives TradeActivity under Robolectric. Each test sets up users, trades and comments with api
 * calls, opens the page by trade id and waits for the asynchronous load. It then checks the page's
 * views, options menu, dialogs and started intents. The helpers below all read the page field, so
 * open (or a direct build into page) must come first. Assertions compare the exact joined view
 * text from texts and rows, so they follow the layout's text order.
 */
package com.obderen.traderflip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.obderen.traderflip.AppTest;
import com.obderen.traderflip.R;
import com.obderen.traderflip.adapter.TradeAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A trade's page: the trade with its owner, sharing it, its items, and its comments.
 */
public class TradePageTest extends AppTest {

    /**
     * Set by open or by a test's own build; every helper reads it, and it is null until then.
     */
    private TradeActivity page;

    private void open(String tradeId) throws Exception {
        // setup runs create, start and resume, but the trade arrives later, so the views are still
        // empty when get returns.
        page = Robolectric.buildActivity(TradeActivity.class,
                new Intent(context, TradeActivity.class).putExtra("tradeId", tradeId)).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the trade list's adapter and the owner's online line are checked, because
                // the trade and its owner may arrive at different times.
                return card().getAdapter() != null && texts(page.findViewById(R.id.trade_online)).length() > 0;
            }
        });
    }

    private ListView card() {
        return (ListView) page.findViewById(R.id.trade_view);
    }

    private ViewGroup comments() {
        return (ViewGroup) page.findViewById(R.id.trade_comment_list);
    }

    private void commentsOnceThereAre(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for an exact count, not a minimum, so a test stuck at 6 of 7 comments
                // never passes this step.
                return comments().getChildCount() == count;
            }
        });
    }

    private String shownComments() {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < comments().getChildCount(); i++) {
            // Drops the age suffix so rows can be compared as plain text; comments posted in the
            // same minute all end in this suffix.
            shown.add(texts(comments().getChildAt(i)).replace(" | 0 minutes ago", ""));
        }
        // Sorted as strings, which matches numeric order only while notes run from 1 to 9: "Note
        // 3" sorts before "Note 4".
        Collections.sort(shown);
        return shown.toString();
    }

    @Test
    public void showsTheTradeItsOwnerAndPricesAndSharesItsAddress() throws Exception {
        String sid = signUp("shower");
        api("PUT", "user/me", "{\"account_ids\":{\"psn_id\":\"shower_psn\"}}", sid);
        JSONObject trade = publishTrade(sid, "csgo", "steam", "csgo-awp-asiimov-ft");
        api("PUT", "trade/" + trade.getString("id"), "{\"want_items\":[{\"id\":\"csgo-m4a4-howl-mw\",\"game\":\"csgo\",\"name\":\"M4A4 | Howl (Minimal Wear)\"}]}", sid);
        open(trade.getString("id"));

        assertEquals("0 minutes ago | Have | Field-Tested\n$85.00 | Want | Minimal Wear\n$3200.00 | Trade csgo-awp-asiimov-ft | 0", rows(card()).get(0));
        ImageView game = (ImageView) card().getChildAt(0).findViewById(R.id.trade_platform);
        assertEquals(R.drawable.digital_platform_csgo, shadowOf(game.getDrawable()).getCreatedFromResId());
        // the adapters' shared context is not the page, which it would keep once the page is closed
        Field adapterContext = TradeAdapter.class.getDeclaredField("mContext");
        adapterContext.setAccessible(true);
        // get(null) reads the field as a static one, so the check is about the one context all
        // TradeAdapter instances share.
        assertNotSame(page, adapterContext.get(null));
        assertEquals("shower | Last online: 0 minutes ago", texts((View) page.findViewById(R.id.trade_owner_avatar).getParent()));
        assertEquals("shower_psn", texts(page.findViewById(R.id.trade_account_ids)));
        // the share menu will list the apps that take text
        ResolveInfo chat = new ResolveInfo();
        // Without a registered handler for ACTION_SEND with text/plain, the share submenu would
        // have no item 0 to pick.
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "org.example.chat";
        chat.activityInfo.name = "org.example.chat.Share";
        chat.activityInfo.applicationInfo = context.getApplicationInfo();
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);
        // only the owner may edit
        Menu menu = menu(page);
        // Called directly so the visibility rules run on this menu before findItem is read.
        page.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_edit).isVisible());

        // Opening the share item fills its submenu with the resolved apps, here only the chat
        // handler added above.
        menu.performIdentifierAction(R.id.action_share, 0);
        SubMenu apps = menu.findItem(R.id.action_share).getSubMenu();
        ((MenuBuilder) apps).performItemAction(apps.getItem(0), 0);
        Intent shared = shadowOf(page).getNextStartedActivity();
        // The shared text ends with the trade's own id, so it links to this trade and not to a
        // listing.
        assertEquals("Have a look at this trade on TraderFlip: https://test.shop.example/trade/" + trade.getString("id"),
                shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Counter-Strike: Global Offensive trade on Traderflip", shared.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aTradeOpenedByIdAndTurnedBeforeItArrivedIsFetchedAgain() throws Exception {
        // Checks that state saved before the trade arrives does not leave the recreated page
        // empty.
        JSONObject trade = publishTrade(signUp("turner"), "rl", "steam", "rl-octane");
        Intent byId = new Intent(context, TradeActivity.class).putExtra("tradeId", trade.getString("id"));
        Bundle saved = new Bundle();
        // The first page is only created, never left to load, so the bundle is saved before any
        // trade data is in it.
        Robolectric.buildActivity(TradeActivity.class, byId).create().saveInstanceState(saved);

        // A second page built from the same intent and that early bundle must still request the
        // trade on its own.
        page = Robolectric.buildActivity(TradeActivity.class, byId).setup(saved).get();

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return card().getAdapter() != null;
            }
        });
        assertTrue(rows(card()).get(0).contains("Trade rl-octane"));
    }

    @Test
    public void anItemOffersItsTradeAZoomedImageAndABuyLink() throws Exception {
        JSONObject trade = publishTrade(signUp("inspector"), "rl", "steam", "rl-octane-tw");
        open(trade.getString("id"));
        // Called before getChildAt on the next line; its returned list is not used.
        rows(card());
        View item = ((ViewGroup) card().getChildAt(0).findViewById(R.id.have_list)).getChildAt(0);

        // Each later pick needs a fresh click, because choosing an item closes the dialog.
        item.performClick();
        AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Octane", shadowOf(actions).getTitle());
        assertEquals("[View This Trade, Zoom-In Item, Buy Now on Gameflip\u2122]", Arrays.toString(shadowOf(actions).getItems()));
        shadowOf(actions).clickOnItem(0);
        // Item 0 starts an activity carrying the trade as a parcelable "tradeModel" extra whose id
        // matches the opened trade.
        assertEquals(trade.getString("id"), shadowOf(page).getNextStartedActivity().<com.obderen.traderflip.model.TradeModel>getParcelableExtra("tradeModel").getId());

        item.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog zoom = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(zoom.isShowing());
        // The zoom dialog holds its image as the first child of the custom container.
        assertTrue(((ViewGroup) zoom.findViewById(android.R.id.custom)).getChildAt(0) instanceof ImageView);

        item.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The buy link searches by the item's name and the trade's platform, here Octane on steam.
        assertEquals("https://test.shop.example/search?term=Octane&platform=steam", browser.getDataString());
    }

    @Test
    public void readsMoreCommentsAndPostsOneThatTheOwnerIsToldOf() throws Exception {
        String owner = signUp("host");
        JSONObject trade = publishTrade(owner, "rl", "steam", "rl-octane");
        String guest = signUp("guest");
        for (int i = 1; i <= 7; i++) {
            // The guest writes notes 1 to 6 and the owner writes note 7, so the first page of five
            // holds notes 3 to 7.
            api("POST", "trade/" + trade.getString("id") + "/comment", "{\"note\":\"Note " + i + "\"}", i == 7 ? owner : guest);
        }
        signIn("guest");
        open(trade.getString("id"));

        // the newest five first; the list runs by time, so it is compared here in order of name and note
        commentsOnceThereAre(5);
        // The header counts all 7 comments even though only 5 are shown.
        assertEquals("7 Comments", texts(page.findViewById(R.id.trade_comment_header)));
        assertEquals("[guest | Note 3, guest | Note 4, guest | Note 5, guest | Note 6, host | Owner | Note 7]", shownComments());
        page.findViewById(R.id.trade_comment_more).performClick();
        commentsOnceThereAre(7);
        assertTrue(shownComments().startsWith("[guest | Note 1, guest | Note 2, guest | Note 3"));
        // Once every comment is shown, the more button is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.trade_comment_more).getVisibility());

        ((EditText) page.findViewById(R.id.trade_comment_write)).setText(" Deal? ");
        page.findViewById(R.id.trade_comment_send).performClick();
        commentsOnceThereAre(8);
        assertEquals("8 Comments", texts(page.findViewById(R.id.trade_comment_header)));
        // The new comment is added at index 7, after the seven loaded ones.
        assertEquals("guest | Deal? | 0 minutes ago", texts(comments().getChildAt(7)));
        assertEquals("guest commented on your trade: Deal?",
                api("GET", "notification/mine", null, owner).getJSONArray("list").getJSONObject(0).getString("text"));
    }

    @Test
    public void anEmptyCommentIsNotSentAndASecondWithinFiveSecondsWaits() throws Exception {
        // Checks two send rules: text that is only spaces is never posted, and a second send
        // within five seconds is refused.
        JSONObject trade = publishTrade(signUp("quiet"), "rl", "steam", "rl-octane");
        signUp("chatty");
        signIn("chatty");
        open(trade.getString("id"));
        EditText write = (EditText) page.findViewById(R.id.trade_comment_write);

        write.setText("   ");
        // If this blank send were posted, the count would reach 2 after "First" and the wait below
        // would never see 1.
        page.findViewById(R.id.trade_comment_send).performClick();
        write.setText("First");
        page.findViewById(R.id.trade_comment_send).performClick();
        // The wait also leaves the second send inside the five-second window after the first.
        commentsOnceThereAre(1);
        write.setText("Second");
        page.findViewById(R.id.trade_comment_send).performClick();

        assertEquals("Too many attempts. Please wait a moment and try again.", ShadowToast.getTextOfLatestToast());
        // A refused comment stays in the field so it can be sent again later.
        assertEquals("Second", write.getText().toString());
        // Read without a session; the server holds only "First".
        assertEquals(1, api("GET", "trade/" + trade.getString("id") + "/comment", null, null).getJSONArray("list").length());
    }
}
