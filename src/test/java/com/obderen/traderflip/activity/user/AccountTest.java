package com.obderen.traderflip.activity.user;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.obderen.traderflip.AppTest;
import com.obderen.traderflip.R;
import com.obderen.traderflip.activity.WebviewActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * What the account screens' tests share: the sign-in screen, its fields and the codes the server
 * mails or texts.
 */
abstract class AccountTest extends AppTest {

    /**
     * A device starts the Facebook SDK's init provider with the process; its own background calls
     * to Facebook's servers are dropped.
     */
    @Before
    public void startTheFacebookSdk() {
        FacebookSdk.setExecutor(command -> { });
        Robolectric.setupContentProvider(FacebookInitProvider.class);
    }

    static UserSignInActivity open() {
        return Robolectric.buildActivity(UserSignInActivity.class).setup().get();
    }

    static Fragment screen(UserSignInActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.signin_layout);
    }

    static void type(UserSignInActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(UserSignInActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The title and address of the page the app opened last. */
    static String webPage() {
        WebviewActivity page = startNext(WebviewActivity.class);
        return page.getTitle() + " " + shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** Waits for a toast with this text. */
    static void toasted(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The six-digit code the server last mailed or texted to the address. */
    static String code(String address) {
        String mail = server.lastMail(address);
        return mail.substring(mail.length() - 6);
    }

    static String userId(String sid) throws Exception {
        return api("GET", "user/me", null, sid).getString("id");
    }

    /** A user who verified the emailed code; the session id. */
    static String verifiedUser(String username) throws Exception {
        String sid = signUp(username);
        api("POST", "user/verify_app", "{\"code\":\"" + code(username + "@example.com") + "\"}", sid);
        return sid;
    }

    /** Verifies a phone number for the user on the server. */
    static void verifyPhone(String sid, String number) throws Exception {
        api("POST", "account/me/verify", "{\"number\":\"" + number + "\"}", sid);
        api("PUT", "account/me/verify/" + number, "{\"code\":\"" + code(number) + "\"}", sid);
    }
}
