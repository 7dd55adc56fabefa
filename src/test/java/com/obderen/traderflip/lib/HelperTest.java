/*
 * Checks the static helpers: server timestamps parsed and formatted in UTC, relative time text, a
 * cookie read from response headers, a URL query built from JSON, the form validators, and the
 * clamp on item counts. Validators return an empty string for valid input and the error text
 * otherwise, using the Robolectric application context for their string resources.
 */
package com.obderen.traderflip.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readsAndWritesTheServersTimestamps() {
        Date date = Helper.parseDateTime("2024-01-31T12:34:56Z");
        // The trailing Z fixes the instant to UTC, so the result does not depend on the device
        // time zone, and formatting gives back the same text.
        assertEquals(1706704496000L, date.getTime());
        assertEquals("2024-01-31T12:34:56Z", Helper.formatDate(date));
    }

    @Test
    public void givesNoDateForAMissingOrUnreadableTimestamp() {
        // Null, empty and unparsable text all give null rather than throwing, and a null date
        // formats as an empty string.
        assertNull(Helper.parseDateTime(null));
        assertNull(Helper.parseDateTime(""));
        assertNull(Helper.parseDateTime("yesterday"));
        assertEquals("", Helper.formatDateToString(null));
    }

    @Test
    public void tellsHowLongAgo() {
        // 5 * 60 * 1000 is five minutes in milliseconds; formatting that moment gives timePassed
        // the same kind of text the server sends.
        String fiveMinutesAgo = Helper.formatDate(new Date(System.currentTimeMillis() - 5 * 60 * 1000));
        assertEquals("5 minutes ago", Helper.timePassed(fiveMinutesAgo));
        assertEquals("", Helper.timePassed(""));
        assertEquals("", Helper.timePassed(null));
    }

    @Test
    public void readsTheSessionCookieFromTheResponseHeaders() throws Exception {
        // The header name here is lower case, and the value carries attributes after the first
        // semicolon; only the named cookie's value is returned.
        JSONObject headers = new JSONObject().put("Content-Type", "application/json")
                .put("set-cookie", "_sid=abc123; Path=/; HttpOnly");
        assertEquals("abc123", Helper.getCookie("_sid", headers));
        // A cookie with another name, and a headers object with no cookie, both give an empty
        // string.
        assertEquals("", Helper.getCookie("_sid", new JSONObject().put("Set-Cookie", "other=1; Path=/")));
        assertEquals("", Helper.getCookie("_sid", new JSONObject()));
    }

    @Test
    public void buildsAQueryStringWithEncodedValues() throws Exception {
        assertEquals("", Helper.paramsToQuery(new JSONObject()));
        assertEquals("", Helper.paramsToQuery(null));
        // Values are form-encoded, so the space becomes + and & becomes %26; the string starts
        // with ? and keeps the keys in the order they were put.
        assertEquals("?game=rl&name=sky+blue%26co",
                Helper.paramsToQuery(new JSONObject().put("game", "rl").put("name", "sky blue&co")));
    }

    @Test
    public void validatesEmails() {
        assertEquals("", Helper.validateEmail(context, "ann@example.com"));
        assertEquals("Enter a valid email address", Helper.validateEmail(context, "ann@"));
    }

    @Test
    public void validatesUsernames() {
        assertEquals("", Helper.validateUsername(context, "ann_42"));
        // A name of two characters is too short and a space is not allowed; both give the same
        // message.
        assertEquals("Usernames are 3 to 20 letters, digits, dots, dashes or underscores",
                Helper.validateUsername(context, "an"));
        assertEquals("Usernames are 3 to 20 letters, digits, dots, dashes or underscores",
                Helper.validateUsername(context, "ann smith"));
    }

    @Test
    public void validatesPasswordLengths() {
        String error = context.getString(com.obderen.traderflip.R.string.invalid_password_length_error);
        // Nine characters pass and eight fail, so nine is the shortest length allowed.
        assertEquals("", Helper.validatePassword(context, "123456789"));
        assertEquals(error, Helper.validatePassword(context, "12345678"));
        // new String(new char[61]) is 61 NUL characters, and replace turns them into 61 letters,
        // which are over the upper limit.
        assertEquals(error, Helper.validatePassword(context, new String(new char[61]).replace('\0', 'a')));
    }

    @Test
    public void keepsItemCountsBetweenOneAndNinetyNine() {
        // Values below 1 are raised to 1, and values above 99 are lowered to 99.
        assertEquals(1, Helper.validateCount(0));
        assertEquals(5, Helper.validateCount(5));
        assertEquals(99, Helper.validateCount(150));
    }
}
