/*
 * Tests the notifications screen against the server. ownerWithATrade sets the owner, visitor and
 * trade fields that comment and onServer use, so it runs first, and each comment from the visitor
 * makes one notification for the owner. openList and waitForRows set and read the list field,
 * unread rows are checked by their white background and read ones by GREY, and storedUnread reads
 * the unread count the app keeps in the profile preferences.
 */
package com.obderen.traderflip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obderen.traderflip.AppTest;
import com.obderen.traderflip.R;
import com.obderen.traderflip.lib.TFUser;
import com.obderen.traderflip.model.TradeModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * The notifications list: its rows, refresh and stored unread count, opening and deleting one.
 */
public class NotificationsTest extends AppTest {

    /**
     * Background of a row that has been read; unread rows are Color.WHITE.
     */
    private static final int GREY = 0xFFE0E0E0;

    private String owner;
    private String visitor;
    private JSONObject trade;
    private ListView list;

    /** The owner's trade, which the visitor comments on; the app is signed in as the owner. */
    private void ownerWithATrade() throws Exception {
        owner = signUp("owner");
        trade = publishTrade(owner, "rl", "steam", "rl-octane");
        visitor = signUp("visitor");
        signIn("owner");
    }

    private void comment(String note) throws Exception {
        api("POST", "trade/" + trade.getString("id") + "/comment", "{\"note\":\"" + note + "\"}", visitor);
    }

    private JSONArray onServer() throws Exception {
        return api("GET", "notification/mine", null, owner).getJSONArray("list");
    }

    private NotificationsActivity openList(final int rows) throws Exception {
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.news_list);
        waitForRows(rows);
        return activity;
    }

    private void waitForRows(final int rows) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == rows;
            }
        });
    }

    private static int background(View row) {
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    private int storedUnread() {
        // The default of -1 tells a count that was never stored apart from a stored 0.
        return context.getSharedPreferences("com.obderen.traderflip.profile", 0).getInt("UNREAD_NOTIF_COUNT", -1);
    }

    @Test
    public void theDrawerOpensTheListNewestFirstWithUnreadMarkedAndRefreshKeepsTheUnreadCount() throws Exception {
        ownerWithATrade();
        comment("Interested");
        // The first notification is marked read on the server before the second comment, so one of
        // the two is unread.
        api("PUT", "notification/" + onServer().getJSONObject(0).getString("id") + "/read", null, owner);
        comment("Still there?");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        // Drawer row 3 opens the notifications screen.
        drawer.performItemClick(drawer.getChildAt(3), 3, 3);

        NotificationsActivity activity = startNext(NotificationsActivity.class);
        list = (ListView) activity.findViewById(R.id.news_list);
        waitForRows(2);
        List<String> rows = rows(list);
        assertTrue(rows.get(0), rows.get(0).startsWith("visitor commented on your trade: Still there?\n\n"));
        assertTrue(rows.get(1), rows.get(1).startsWith("visitor commented on your trade: Interested\n\n"));
        assertEquals(Color.WHITE, background(list.getChildAt(0)));
        assertEquals(GREY, background(list.getChildAt(1)));
        assertEquals(1, storedUnread());

        // pull to refresh
        comment("Hello?");
        // Calls what the pull gesture calls; the third comment makes three rows, two of them
        // unread.
        activity.onRefresh();
        waitForRows(3);
        assertEquals(2, storedUnread());
    }

    @Test
    public void aTapMarksTheNotificationReadAndOpensItsTrade() throws Exception {
        ownerWithATrade();
        comment("Interested");
        final NotificationsActivity activity = openList(1);
        final View row = list.getChildAt(0);

        list.performItemClick(row, 0, 0);
        // The row's colour, the server's read flag and the started trade each arrive
        // asynchronously, so all three are awaited together.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return background(row) == GREY && onServer().getJSONObject(0).getBoolean("is_read")
                        && shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TradeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(trade.getString("id"), ((TradeModel) opened.getParcelableExtra("tradeModel")).getId());
    }

    @Test
    public void aLongPressDeletesTheNotificationAfterConfirming() throws Exception {
        ownerWithATrade();
        comment("Interested");
        comment("Still there?");
        openList(2);

        // Long-presses row 1, the older Interested notification, and confirms the delete.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitForRows(1);
        assertTrue(rows(list).get(0).startsWith("visitor commented on your trade: Still there?"));
        assertEquals(1, onServer().length());
    }

    @Test
    public void theEmptyListShowsAPlaceholderThatCountsAsNothingSoHomeBadgesTheNextNotification() throws Exception {
        ownerWithATrade();
        // With no notifications the list shows one placeholder row, hence a wait for 1.
        NotificationsActivity activity = openList(1);
        assertEquals("No new notifications", rows(list).get(0).trim());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The placeholder opens nothing, and the stored unread count stays 0 instead of counting
        // it.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, storedUnread());

        comment("Interested");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the profile's count to reach 1 before the badge is read, as the badge
                // shows that count.
                return TFUser.getInstance(context).getUserProfile().getUnreadNotifications() == 1;
            }
        });
        TextView badge = (TextView) home.getWindow().getDecorView().findViewById(R.id.notification_number);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
    }
}
