/*
 * Drives the settings screen as a guest and as freshly signed-up users: it taps rows, fills the
 * dialogs they open and presses OK. Results are checked in up to four places: the toast, the
 * server's user/me answer, the in-memory TFUser profile and the profile preferences. openAs must
 * run first in each signed-in test, because it sets sid and settings, which row, me and enter
 * read. The helpers wait on toasts or dialogs because the app reports after server calls finish.
 * Refused inputs are checked to leave the server's record unchanged.
 */
package com.obderen.traderflip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obderen.traderflip.AppTest;
import com.obderen.traderflip.R;
import com.obderen.traderflip.activity.user.UserEmailConfirmActivity;
import com.obderen.traderflip.activity.user.UserProfileActivity;
import com.obderen.traderflip.lib.TFUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen: its rows and the dialogs they open, with the rules each dialog checks.
 */
public class SettingsTest extends AppTest {
    /**
     * Screen under test, replaced by each openAs call and read by row() and the tests.
     */
    private SettingsActivity settings;
    /**
     * Session from signUp, used for direct API calls beside the app.
     */
    private String sid;

    /** Settings of a new user, whose profile on the server has these fields (or none). */
    private void openAs(String username, String profile) throws Exception {
        sid = signUp(username);
        if (profile != null) {
            // Writes profile fields on the server before the app signs in, so the app receives
            // them with the profile.
            api("PUT", "user/me", profile, sid);
        }
        signIn(username);
        // Built after sign-in so the screen starts with the new session.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Taps the row and returns the dialog it opens. */
    private AlertDialog row(int id) {
        settings.findViewById(id).performClick();
        // Robolectric keeps the most recently shown AlertDialog, which is the one this tap opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void toasted(String text) throws Exception {
        // Polls because the app's toast follows a server reply.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Opens the row's dialog, types the text into its field and presses OK. */
    private AlertDialog enter(int row, int field, String text) {
        AlertDialog dialog = row(row);
        type(dialog, field, text);
        ok(dialog);
        return dialog;
    }

    private JSONObject me() throws Exception {
        // The server's current record of this user, read with the test's own session.
        return api("GET", "user/me", null, sid);
    }

    private SharedPreferences profilePrefs() {
        return context.getSharedPreferences("com.obderen.traderflip.profile", 0);
    }

    @Test
    public void theVersionShowsAndAGuestHasNoResetOrSignOutRow() throws Exception {
        // Built before anyone signs in, so this checks the guest layout.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.setting_reset_notification).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.setting_signout).getVisibility());
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.setting_version)).getText().toString());

        // The same test then signs a user in and rebuilds the screen, and both rows appear.
        openAs("gil", null);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_reset_notification).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_signout).getVisibility());
    }

    @Test
    public void theSteamTradeUrlIsSavedAndTheLinkOpensSteam() throws Exception {
        openAs("hal", null);
        AlertDialog dialog = row(R.id.setting_steam_trade);
        dialog.findViewById(R.id.link_steam_connect).performClick();
        // The link starts a view intent for Steam's trade-offer privacy page, read from the
        // activity's shadow.
        assertEquals("https://steamcommunity.com/my/tradeoffers/privacy", shadowOf(settings).getNextStartedActivity().getDataString());
        String url = "https://steamcommunity.com/tradeoffer/new/?partner=1234&token=ab12";
        // The leading space checks that the saved URL is trimmed.
        type(dialog, R.id.input_steam_trade_url, " " + url);

        ok(dialog);
        toasted("Saved");

        // The trimmed URL must reach the server, the in-memory profile, the saved preferences and,
        // on reopening, the dialog's field.
        assertEquals(url, me().getString("steam_trade_url"));
        assertEquals(url, TFUser.getInstance().getUserProfile().getSteamTradeUrl());
        assertEquals(url, profilePrefs().getString("steam_trade_url", ""));
        assertEquals(url, ((TextView) row(R.id.setting_steam_trade).findViewById(R.id.input_steam_trade_url)).getText().toString());
    }

    @Test
    public void accountIdsAreSavedAndAnEmptyOneRemoved() throws Exception {
        // Seeds a PSN id on the server, so the dialog starts with one filled field.
        openAs("ivy", "{\"account_ids\":{\"psn_id\":\"old_psn\"}}");
        ViewGroup list = (ViewGroup) row(R.id.setting_account_ids).findViewById(R.id.settings_account_ids_list);
        // Empty inputs add no text, so only old_psn sits between the labels; the list alternates
        // label and input, which makes child 1 the PSN input and child 3 the Xbox one.
        assertEquals("PSN ID: | old_psn | Xbox Gamertag: | Switch Friend Code: | Epic ID: | Twitch ID:", texts(list));
        ((TextView) list.getChildAt(1)).setText("");
        ((TextView) list.getChildAt(3)).setText("IvyX");

        // The dialog is fetched again because row()'s result was only used to find the list.
        ok(ShadowAlertDialog.getLatestAlertDialog());
        toasted("Saved");

        // Clearing the PSN field drops that key instead of saving an empty string, both on the
        // server and in the saved JSON.
        assertEquals("{\"xbox_gamertag\":\"IvyX\"}", me().getJSONObject("account_ids").toString());
        assertEquals("{\"xbox_gamertag\":\"IvyX\"}", profilePrefs().getString("account_ids", ""));
    }

    @Test
    public void aNewEmailWaitsForTheMailedCode() throws Exception {
        openAs("jay", null);
        // The trailing space checks that the address is trimmed before sending.
        AlertDialog dialog = enter(R.id.setting_change_email, R.id.input_new_email, "jay@example.org ");
        // Waits for the success dialog to replace the input dialog as the latest one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);

        // The input dialog showed this user's current address.
        assertEquals("jay@example.com", ((TextView) dialog.findViewById(R.id.old_email)).getText().toString());
        assertEquals(context.getString(R.string.settings_change_email_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The server keeps the new address as pending_email, and the test server's mailbox holds
        // the code mail sent to it.
        assertEquals("jay@example.org", me().getString("pending_email"));
        assertTrue(server.lastMail("jay@example.org").startsWith("Your Traderflip verification code is"));
    }

    @Test
    public void aPendingEmailShowsInMyProfileEditorWhoseRowOpensItsConfirmation() throws Exception {
        openAs("rex", null);
        // Opened before the change, so the later update must reach an already open profile screen.
        UserProfileActivity profile = myProfile();
        View none = editor(profile).findViewById(R.id.pending_email_button);
        // First waits for the pending row to be hidden, so the later wait sees a real update.
        waitFor(() -> none.getVisibility() == View.GONE);
        AlertDialog dialog = enter(R.id.setting_change_email, R.id.input_new_email, "rex@example.org");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);

        View row = editor(profile).findViewById(R.id.pending_email_button);
        waitFor(() -> texts(row).equals("Pending email change | rex@example.org"));
        row.performClick();

        // The row's click starts the confirmation screen, whose text names the pending address.
        UserEmailConfirmActivity confirm = startNext(UserEmailConfirmActivity.class);
        assertEquals("Enter the verification code sent to rex@example.org",
                ((TextView) confirm.findViewById(R.id.email_verification_description)).getText().toString());
    }

    @Test
    public void aNewUsernameIsSavedAndKept() throws Exception {
        openAs("kim", null);
        AlertDialog dialog = enter(R.id.setting_change_username, R.id.input_new_username, "kim_trades");
        toasted("Your username was changed");

        assertEquals("kim", ((TextView) dialog.findViewById(R.id.old_username)).getText().toString());
        assertEquals("kim_trades", me().getString("username"));
        assertEquals("kim_trades", TFUser.getInstance().getUserProfile().getUsername());
        assertEquals("kim_trades", profilePrefs().getString("username", ""));
    }

    /** Fills the password dialog and presses OK. */
    private void changePassword(String old, String password, String confirmation) {
        AlertDialog dialog = row(R.id.setting_change_password);
        type(dialog, R.id.input_old_password, old);
        type(dialog, R.id.input_new_password, password);
        type(dialog, R.id.input_confirmation_password, confirmation);
        ok(dialog);
    }

    @Test
    public void aNewPasswordSignsIn() throws Exception {
        openAs("lee", null);

        // password123 acts as the sign-up password here; the last test's password124 is refused as
        // wrong.
        changePassword("password123", "new password 1", "new password 1");
        toasted("Your password was changed");

        // Signs in through the API with the username in the email field; getting the username back
        // shows the new password works.
        assertEquals("lee", api("POST", "user/signin", "{\"email\":\"lee\",\"password\":\"new password 1\"}", null).getString("username"));
    }

    private JSONObject notifications() throws Exception {
        return me().getJSONObject("preferences").getJSONObject("notifications");
    }

    @Test
    public void notificationChannelsAreSentAndKept() throws Exception {
        openAs("max", null);
        AlertDialog dialog = row(R.id.setting_notification);
        // Makes the shadow list create its item views, so item clicks and checked states can be
        // read.
        shadowOf(dialog.getListView()).populateItems();

        // Item 0 is the email channel and item 1 the mobile one; each click turns its channel off,
        // so the server record is polled until it flips.
        shadowOf(dialog).clickOnItem(0);
        waitFor(() -> !notifications().getBoolean("email"));
        shadowOf(dialog).clickOnItem(1);
        waitFor(() -> !notifications().getBoolean("mobile"));

        // After both clicks the local ENABLE_NOTIF flag is false as well.
        assertFalse(context.getSharedPreferences("com.obderen.traderflip.preferences", 0).getBoolean("ENABLE_NOTIF", true));
        // After the restart TFUser is rebuilt from saved state before the screen is made, so the
        // checked items come from what was kept.
        restart();
        TFUser.getInstance(context);
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        dialog = row(R.id.setting_notification);
        shadowOf(dialog.getListView()).populateItems();
        assertFalse(dialog.getListView().isItemChecked(0));
        assertFalse(dialog.getListView().isItemChecked(1));
        // The reloaded profile still holds the signed-in user's email.
        assertEquals("max@example.com", TFUser.getInstance().getUserProfile().getEmail());
    }

    @Test
    public void resetAsksAndClearsThePushRegistration() throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("com.obderen.traderflip.preferences", 0);
        // Seeds a stored push token and app version before sign-in.
        prefs.edit().putString("APP_REG_ID", "old-token").putInt("APP_VERSION", 1).commit();
        openAs("ned", null);
        AlertDialog dialog = row(R.id.setting_reset_notification);
        // The row only asks at first, showing the reset hint.
        assertEquals(context.getString(R.string.settings_reset_notifications_hint), shadowOf(dialog).getMessage());

        ok(dialog);
        // Runs the work that OK posted on the main looper before checking that the token is gone.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs.contains("APP_REG_ID"));
    }

    @Test
    public void badInputIsToldAndNothingIsSent() throws Exception {
        openAs("oli", null);
        // Each bad input below gets its own toast from the app; the server values are checked at
        // the end.
        enter(R.id.setting_change_email, R.id.input_new_email, "oli.example.org");
        toasted("Enter a valid email address");
        enter(R.id.setting_change_username, R.id.input_new_username, "o!");
        toasted(context.getString(R.string.invalid_username));
        changePassword("password123", "new password 1", "new password 2");
        toasted("The new passwords do not match");
        changePassword("password123", "short", "short");
        // Five characters is below the 9-character minimum that the message names.
        toasted("A password must be 9 to 60 characters long");

        // An empty pending_email, the old username and the final server sign-in show that no
        // request changed anything.
        assertEquals("", me().getString("pending_email"));
        assertEquals("oli", me().getString("username"));
        signInOnServer("oli");
    }

    @Test
    public void theServerRefusesATakenUsernameAndAWrongPassword() throws Exception {
        // pat signs up first so the name exists; quin then asks for it in upper case, which is
        // still refused as taken.
        signUp("pat");
        openAs("quin", null);
        enter(R.id.setting_change_username, R.id.input_new_username, "PAT");
        toasted("That username is taken");
        // password124 is not quin's password, so the change is refused.
        changePassword("password124", "new password 1", "new password 1");
        toasted("Wrong password");

        assertEquals("quin", me().getString("username"));
        // The refused name leaves both the server and the local profile unchanged.
        assertEquals("quin", TFUser.getInstance().getUserProfile().getUsername());
        signInOnServer("quin");
    }
}
