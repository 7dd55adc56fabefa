/*
 * Drives the profile screens: viewing one's own profile and another user's, editing the name and
 * about, and the two-step email change with a mailed code. Editor and email screens are built
 * directly from the intents the previous screen started. Their results are fed back with
 * receiveResult, since Robolectric does not chain activities by itself. The edit and updating
 * fields carry the editor and its start intent from newEmail into the email tests.
 */
package com.obderen.traderflip.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obderen.traderflip.R;
import com.obderen.traderflip.activity.TradeActivity;
import com.obderen.traderflip.lib.TFUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Profiles: my own from the drawer, another user's from a trade, editing mine and changing my
 * email with a code.
 */
public class ProfileTest extends AccountTest {

    /** The profile screen once its trades are listed. */
    private static UserProfileActivity shown(UserProfileActivity profile, int trades) throws Exception {
        // Waiting on the adapter shows the trade list has loaded; the row count then checks how
        // many trades it holds.
        ListView list = (ListView) profile.findViewById(R.id.trade_view);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(trades, rows(list).size());
        return profile;
    }

    private static boolean canEdit(UserProfileActivity profile) {
        Menu menu = menu(profile);
        // Called directly so the menu's visibility rules run before action_edit is read.
        profile.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.action_edit).isVisible();
    }

    @Test
    public void myProfileFromTheDrawerShowsMeMyTradesAndMyAccounts() throws Exception {
        String sid = signUp("ann");
        api("PUT", "user/me", "{\"display_name\":\"Ann A.\",\"about\":\"Trading since 2015\","
                + "\"account_ids\":{\"psn_id\":\"ann_psn\",\"twitch_id\":\"annlive\"}}", sid);
        publishTrade(sid, "rl", "steam", "rl-octane");
        signIn("ann");

        UserProfileActivity profile = shown(myProfile(), 1);
        assertEquals("Ann A.", ((TextView) profile.findViewById(R.id.profile_name)).getText().toString());
        assertEquals("Trading since 2015", ((TextView) profile.findViewById(R.id.profile_desc)).getText().toString());
        // Either 0 or 1 minute is accepted, so the check holds if a minute boundary passes between
        // sign-up and display.
        assertTrue(((TextView) profile.findViewById(R.id.profile_online)).getText().toString().matches("[01] minutes? ago"));
        LinearLayout accounts = (LinearLayout) profile.findViewById(R.id.profile_account_ids);
        assertEquals("ann_psn | annlive", texts(accounts));
        assertTrue(canEdit(profile));

        // Account 1 is the twitch id, and its row opens a twitch.tv link in a browser.
        accounts.getChildAt(1).findViewById(R.id.profile_account_id).performClick();
        Intent page = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.twitch.tv/annlive", page.getDataString());
    }

    @Test
    public void anotherUsersProfileOpensFromTheTradeOwnersName() throws Exception {
        String sid = signUp("bob");
        api("PUT", "user/me", "{\"about\":\"Only keys\"}", sid);
        JSONObject trade = publishTrade(sid, "rl", "steam", "rl-octane");
        signUp("cat");
        signIn("cat");
        TradeActivity screen = Robolectric.buildActivity(TradeActivity.class,
                new Intent(context, TradeActivity.class).putExtra(TradeActivity.TRADE_ID, trade.getString("id"))).setup().get();
        TextView owner = (TextView) screen.findViewById(R.id.trade_owner_name);
        waitFor(() -> owner.getText().toString().equals("bob"));

        owner.performClick();
        // The click only queues the next activity, so the test waits for it before startNext
        // builds it.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);

        UserProfileActivity profile = shown(startNext(UserProfileActivity.class), 1);
        assertEquals("bob", ((TextView) profile.findViewById(R.id.profile_name)).getText().toString());
        assertEquals("Only keys", ((TextView) profile.findViewById(R.id.profile_desc)).getText().toString());
        // Another user's profile hides the edit action.
        assertFalse(canEdit(profile));
    }

    /** Edit, the name and about typed, Update; back on the profile with the editor's result. */
    private static void edit(UserProfileActivity profile, String name, String about) throws Exception {
        UserProfileEditActivity edit = editor(profile);
        ((TextView) edit.findViewById(R.id.display_name)).setText(name);
        ((TextView) edit.findViewById(R.id.description)).setText(about);
        edit.findViewById(R.id.update_button).performClick();
        waitFor(edit::isFinishing);
        // Hands the editor's result to the profile as if the editor had returned, which is how the
        // profile shows the edited fields.
        shadowOf(profile).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    @Test
    public void anEditedNameAndAboutAreSavedAndShownWithMyAccountsOnce() throws Exception {
        String sid = signUp("dan");
        api("PUT", "user/me", "{\"account_ids\":{\"psn_id\":\"dan_psn\",\"twitch_id\":\"danlive\"}}", sid);
        signIn("dan");
        UserProfileActivity profile = shown(myProfile(), 0);

        edit(profile, "Dan the Trader", "Buying wheels");

        assertEquals("Dan the Trader", ((TextView) profile.findViewById(R.id.profile_name)).getText().toString());
        assertEquals("Buying wheels", ((TextView) profile.findViewById(R.id.profile_desc)).getText().toString());
        // The accounts still show once each after the refresh.
        assertEquals("dan_psn | danlive", texts(profile.findViewById(R.id.profile_account_ids)));
        assertEquals("Dan the Trader", api("GET", "user/me", null, sid).getString("display_name"));
        // After restart, the about text is read from TFUser again, so it must have been stored,
        // not just held in memory.
        restart();
        assertEquals("Buying wheels", TFUser.getInstance(context).getUserProfile().getAbout());
    }

    @Test
    public void myProfileOpenedAgainShowsTheEditedName() throws Exception {
        String sid = signUp("gus");
        api("PUT", "user/me", "{\"display_name\":\"Gus G.\"}", sid);
        signIn("gus");
        // Editing with an empty about still lets the new name show when the profile is opened
        // again.
        edit(shown(myProfile(), 0), "Gus the Trader", "");

        UserProfileActivity again = shown(myProfile(), 0);

        assertEquals("Gus the Trader", ((TextView) again.findViewById(R.id.profile_name)).getText().toString());
    }

    @Test
    public void theEditorStartedWithoutAProfileCloses() throws Exception {
        UserProfileEditActivity editor = Robolectric.buildActivity(UserProfileEditActivity.class).setup().get();

        // Without a PROFILE extra the editor has nothing to edit and finishes at once.
        assertTrue(editor.isFinishing());
    }

    @Test
    public void theEditorsChangePasswordRowOpensThePasswordScreen() throws Exception {
        signUp("hal");
        signIn("hal");
        UserProfileEditActivity editor = editor(myProfile());
        TextView row = (TextView) editor.findViewById(R.id.change_password_container);
        assertEquals("Change password", texts(row));

        row.performClick();

        assertEquals(UserPasswordChangeActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Set by newEmail and read by the email tests to pass the update screen's result back to the
     * editor.
     */
    private UserProfileEditActivity edit;
    /**
     * The intent the editor started the update screen with, which receiveResult needs to match the
     * request.
     */
    private Intent updating;

    /** The first step of an email change from the profile editor, with the new address sent. */
    private UserEmailUpdateActivity newEmail(String username, String email) throws Exception {
        signUp(username);
        signIn(username);
        edit = Robolectric.buildActivity(UserProfileEditActivity.class,
                new Intent().putExtra(UserProfileActivity.PROFILE, TFUser.getInstance().getUserProfile())).setup().get();
        edit.findViewById(R.id.email_button).performClick();
        // Built from the intent the editor actually started, so it carries the editor's extras.
        updating = shadowOf(edit).getNextStartedActivity();
        UserEmailUpdateActivity update = Robolectric.buildActivity(UserEmailUpdateActivity.class, updating).setup().get();
        ((TextView) update.findViewById(R.id.update_email_address)).setText(email);
        update.findViewById(R.id.next_button).performClick();
        return update;
    }

    private static UserEmailConfirmActivity confirmWith(UserEmailConfirmActivity confirm, String code) {
        ((TextView) confirm.findViewById(R.id.confirm_verification_code)).setText(code);
        confirm.findViewById(R.id.confirm_button).performClick();
        return confirm;
    }

    @Test
    public void aNewEmailIsConfirmedWithTheMailedCode() throws Exception {
        UserEmailUpdateActivity update = newEmail("eve", "eve@example.org");
        waitFor(() -> shadowOf(update).peekNextStartedActivity() != null);
        Intent confirming = shadowOf(update).getNextStartedActivity();
        UserEmailConfirmActivity confirm = Robolectric.buildActivity(UserEmailConfirmActivity.class, confirming).setup().get();
        assertEquals("Enter the verification code sent to eve@example.org",
                ((TextView) confirm.findViewById(R.id.email_verification_description)).getText().toString());

        confirm.findViewById(R.id.resend_code_button).performClick();
        toasted("A new verification code was sent to eve@example.org");
        String code = code("eve@example.org");
        // The latest mailed code is used after the resend, and typed with a space in the middle,
        // "123 456", which must still be accepted.
        confirmWith(confirm, code.substring(0, 3) + " " + code.substring(3));
        waitFor(confirm::isFinishing);
        // Results travel back one screen at a time: confirm to update, which then finishes, then
        // update to the editor.
        shadowOf(update).receiveResult(confirming, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        assertTrue(update.isFinishing());
        shadowOf(edit).receiveResult(updating, shadowOf(update).getResultCode(), shadowOf(update).getResultIntent());

        assertEquals("eve@example.org", ((TextView) edit.findViewById(R.id.email)).getText().toString());
        // The server holds the new address, not only the editor's field.
        assertEquals("eve@example.org", api("GET", "user/me", null, TFUser.getInstance().getAccessToken()).getString("email"));
    }

    @Test
    public void aRefusedAddressOrAWrongCodeIsToldAndChangesNothing() throws Exception {
        UserEmailUpdateActivity update = newEmail("fay", "fay at example.org");
        toasted("That is not an email address");
        assertFalse(update.isFinishing());
        // A refused address starts no confirm screen.
        assertEquals(null, shadowOf(update).getNextStartedActivity());

        UserEmailConfirmActivity confirm = Robolectric.buildActivity(UserEmailConfirmActivity.class,
                new Intent().putExtra(UserEmailConfirmActivity.EMAIL_PARAM, "fay@example.org")).setup().get();
        // Asks the server to mail a code so that one exists for the address before a wrong one is
        // typed.
        api("POST", "account/me/verify/email", "{\"email\":\"fay@example.org\"}", TFUser.getInstance().getAccessToken());
        // Any code other than the mailed one is wrong; it uses "000000" unless that is the mailed
        // code, then "111111".
        confirmWith(confirm, "000000".equals(code("fay@example.org")) ? "111111" : "000000");
        toasted("Wrong verification code");
        assertFalse(confirm.isFinishing());
        // The account keeps the address it signed up with, username plus @example.com.
        assertEquals("fay@example.com", api("GET", "user/me", null, TFUser.getInstance().getAccessToken()).getString("email"));
    }
}
