/*
 * Covers the Community and Help screens reached from the drawer, and the feedback form. fromDrawer
 * finds a drawer row by its title, taps it and builds the activity from the intent that was
 * started, and opened taps a link and reads back the ACTION_VIEW intent it fires. The feedback
 * tests fill the form with write, press send with send, and read what reached the server through
 * server.lastMail("support").
 */
package com.obderen.traderflip.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.customtabs.CustomTabsIntent;
import android.widget.ListView;
import android.widget.TextView;

import com.obderen.traderflip.AppTest;
import com.obderen.traderflip.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Help and community, reached from the drawer, and the feedback form.
 */
public class HelpTest extends AppTest {

    /** Taps the drawer row with this title and builds the screen it starts. */
    private static <T extends Activity> T fromDrawer(Activity screen, String title, Class<T> type) {
        // The row is looked up by its title rather than by a fixed position, so the helper keeps
        // working whatever order the drawer lists.
        ListView drawer = (ListView) screen.findViewById(R.id.left_drawer);
        int row = rows(drawer).indexOf(title);
        drawer.performItemClick(drawer.getChildAt(row), row, row);
        return startNext(type);
    }

    /** The address the row opens, and whether it opens in a Custom Tab. */
    private static String opened(Activity screen, int row) {
        screen.findViewById(row).performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Only a Custom Tab intent carries EXTRA_SESSION, so the suffix separates help pages
        // opened in a tab from community links handed to the browser.
        return page.getDataString() + (page.hasExtra(CustomTabsIntent.EXTRA_SESSION) ? " in a tab" : "");
    }

    @Test
    public void communityLinksOpenInTheBrowserAndHelpPagesInATab() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        CommunityActivity community = fromDrawer(home, "Community", CommunityActivity.class);
        assertEquals("https://twitter.com/ExampleTrader", opened(community, R.id.community_twitter));
        assertEquals("https://www.reddit.com/r/ExampleTrader/", opened(community, R.id.community_reddit));
        assertEquals("https://marketplace.example", opened(community, R.id.community_gameflip));

        HelpActivity help = fromDrawer(community, "Help", HelpActivity.class);
        assertEquals("https://app.example/about/rules in a tab", opened(help, R.id.help_rules));
        assertEquals("https://app.example/about/privacy in a tab", opened(help, R.id.help_privacy));
        assertEquals("https://app.example/about/terms in a tab", opened(help, R.id.help_tos));
        // The contact row starts the feedback form instead of a web page.
        help.findViewById(R.id.help_contact).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
    }

    private static FeedbackActivity write(String message) {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((TextView) feedback.findViewById(R.id.feedback_message)).setText(message);
        return feedback;
    }

    private static void send(FeedbackActivity feedback) {
        feedback.findViewById(R.id.feedback_send).performClick();
    }

    @Test
    public void feedbackIsSentWithItsKindMyEmailAndTheDevice() throws Exception {
        signUp("una");
        signIn("una");
        // The padded message is sent trimmed, as "The list froze".
        FeedbackActivity feedback = write(" The list froze ");
        // Signed in, the email field is filled in from the account.
        assertEquals("una@example.com", ((TextView) feedback.findViewById(R.id.feedback_email)).getText().toString());
        feedback.findViewById(R.id.feedback_radio_bug).performClick();

        send(feedback);
        // The form finishes only once the send has gone through, so its finishing marks the point
        // at which the mail can be read.
        waitFor(feedback::isFinishing);

        assertEquals(context.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
        JSONObject sent = new JSONObject(server.lastMail("support"));
        // With the bug choice, the subject is "Bug report" and the ref is "bug".
        assertEquals("Bug report bug una@example.com The list froze", sent.getString("subject") + " " + sent.getString("ref")
                + " " + sent.getString("email") + " " + sent.getString("note"));
        // info holds the user agent and the screen size as width x height in digits.
        assertTrue(sent.getString("info").matches("UserAgent: TraderFlip/Android .*\nResolution: \\d+x\\d+"));
    }

    @Test
    public void aBlankMessageSendsNothingAndABadEmailIsLeftOut() throws Exception {
        FeedbackActivity feedback = write("   ");
        ((TextView) feedback.findViewById(R.id.feedback_email)).setText("not an email");
        send(feedback);
        // Idling runs any pending main-thread work, so a send would already have happened; the
        // form stays open and no mail exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(feedback.isFinishing());
        assertNull(server.lastMail("support"));

        ((TextView) feedback.findViewById(R.id.feedback_message)).setText("Nice app");
        // The invalid email is sent empty, hence the two spaces before the note, and with no kind
        // chosen the subject is General comment with ref comment.
        send(feedback);
        waitFor(feedback::isFinishing);

        JSONObject sent = new JSONObject(server.lastMail("support"));
        assertEquals("General comment comment  Nice app", sent.getString("subject") + " " + sent.getString("ref")
                + " " + sent.getString("email") + " " + sent.getString("note"));
    }
}
