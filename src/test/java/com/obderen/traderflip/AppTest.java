package com.obderen.traderflip;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.obderen.traderflip.activity.HomeActivity;
import com.obderen.traderflip.activity.InitialActivity;
import com.obderen.traderflip.activity.user.UserProfileActivity;
import com.obderen.traderflip.activity.user.UserProfileEditActivity;
import com.obderen.traderflip.adapter.CategoryTabPagerAdapter;
import com.obderen.traderflip.lib.TFConfig;
import com.obderen.traderflip.lib.TFGlobal;
import com.obderen.traderflip.lib.TFUser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Base of the tests that run the app against StubServer: each test gets a new server, the app is
 * pointed at it and its singletons start afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static StubServer server;
    protected Context context;

    @Before
    public void pointTheAppAtANewServer() throws Exception {
        server = StubServer.start(0);
        context = RuntimeEnvironment.getApplication();
        resetSingletons();
        context.getSharedPreferences("com.obderen.traderflip.preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("ENV_LIVE", false)
                .putString("API_HOST_URL", server.url())
                .commit();
    }

    @After
    public void stopTheQueueAndTheServer() throws Exception {
        resetSingletons();
        server.stop();
    }

    /**
     * As if the app's process had ended: the next use reads what it saved.
     */
    protected static void restart() throws Exception {
        resetSingletons();
    }

    private static void resetSingletons() throws Exception {
        Object global = staticField(TFGlobal.class, "sInstance").get(null);
        if (global != null) {
            // cancelled, requests still on their way answer no callback in the next test
            ((TFGlobal) global).getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            RequestQueue queue = ((TFGlobal) global).getRequestQueue();
            queue.stop();
            // A dispatcher still busy would build the singletons again from this test's context.
            Field cacheDispatcher = RequestQueue.class.getDeclaredField("mCacheDispatcher");
            Field networkDispatchers = RequestQueue.class.getDeclaredField("mDispatchers");
            cacheDispatcher.setAccessible(true);
            networkDispatchers.setAccessible(true);
            ((Thread) cacheDispatcher.get(queue)).join(10000);
            for (Thread dispatcher : (Thread[]) networkDispatchers.get(queue)) {
                dispatcher.join(10000);
            }
        }
        staticField(TFGlobal.class, "sInstance").set(null, null);
        staticField(TFUser.class, "sInstance").set(null, null);
        staticField(TFConfig.class, "mInstance").set(null, null);
    }

    private static Field staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Runs the main looper, where the app's answers arrive, until the condition holds.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * The next activity the app started, created and shown.
     */
    protected static <T extends Activity> T startNext(Class<T> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * A request to the server as another client would send it; the answer's "data", or the
     * whole answer when it failed.
     */
    protected static JSONObject api(String method, String path, String body, String sid) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setRequestMethod(method);
        if (sid != null) {
            connection.setRequestProperty("cookie", "_sid=" + sid + ";");
        }
        if (body != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        boolean ok = connection.getResponseCode() < 300;
        JSONObject answer = new JSONObject(read(ok ? connection.getInputStream() : connection.getErrorStream()));
        if (ok && answer.optJSONArray("data") != null) {
            return new JSONObject().put("list", answer.getJSONArray("data"));
        }
        return ok ? answer.getJSONObject("data") : answer;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    /**
     * Signs a new user up on the server and returns the session id.
     */
    protected static String signUp(String username) throws Exception {
        api("POST", "user/signup", "{\"username\":\"" + username + "\",\"email\":\"" + username
                + "@example.com\",\"password\":\"password123\"}", null);
        return signInOnServer(username);
    }

    protected static String signInOnServer(String username) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "user/signin").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(("{\"email\":\"" + username + "\",\"password\":\"password123\"}").getBytes("UTF-8"));
        String cookie = connection.getHeaderField("Set-Cookie");
        return cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';'));
    }

    /**
     * Signs the app in as a user, the way the sign-in screen does, off the main thread.
     */
    protected void signIn(final String username) throws Exception {
        final TFUser user = TFUser.getInstance(context);
        final boolean[] done = {false};
        new Thread(new Runnable() {
            @Override
            public void run() {
                user.signInTFAuth(username, "password123");
                done[0] = true;
            }
        }).start();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
    }

    /**
     * An active trade of the user, with these catalogue items on its have side.
     */
    protected static JSONObject publishTrade(String sid, String game, String platform, String... itemIds) throws Exception {
        JSONObject trade = api("POST", "trade", "{\"game\":\"" + game + "\",\"platform\":\"" + platform + "\"}", sid);
        JSONArray have = new JSONArray();
        for (String id : itemIds) {
            have.put(api("GET", "item?game=" + game + "&id=" + id, null, null).getJSONArray("list").getJSONObject(0).put("count", 1));
        }
        return api("PUT", "trade/" + trade.getString("id"),
                new JSONObject().put("have_items", have).put("description", "Trade " + itemIds[0]).put("status", "active").toString(), sid);
    }

    /**
     * The activity's options menu, as its action bar would build it.
     */
    protected static Menu menu(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * My profile, opened from the drawer's first row.
     */
    protected static UserProfileActivity myProfile() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        rows(drawer);
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        return startNext(UserProfileActivity.class);
    }

    /**
     * The profile editor, opened by Edit in the profile's menu.
     */
    protected static UserProfileEditActivity editor(UserProfileActivity profile) {
        profile.onOptionsItemSelected(menu(profile).findItem(R.id.action_edit));
        return startNext(UserProfileEditActivity.class);
    }

    /**
     * The texts the list's rows show, each row's texts joined by " | ".
     */
    protected static List<String> rows(ListView list) {
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    /**
     * The visible texts of a view and its children, joined by " | ".
     */
    protected static String texts(View view) {
        StringBuilder all = new StringBuilder();
        collectTexts(view, all);
        return all.toString();
    }

    private static void collectTexts(View view, StringBuilder all) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            all.append(all.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), all);
            }
        }
    }

    /**
     * The list of trades of the pager's current tab.
     */
    protected static ListView tabList(ViewPager pager) {
        Fragment tab = ((CategoryTabPagerAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
        return (ListView) tab.getView().findViewById(R.id.listing_list_view);
    }

    /**
     * Waits until the pager's current tab lists this many trades, and returns their rows.
     */
    protected static List<String> tabRowsOnceThereAre(final ViewPager pager, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tabList(pager).getAdapter() != null && tabList(pager).getAdapter().getCount() == count;
            }
        });
        return rows(tabList(pager));
    }

    /**
     * Waits until the latest toast says this.
     */
    protected static void toastSays(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * Starts the splash with this intent, waits until it has moved on and returns the screen it
     * started (the top one, for a stack).
     */
    protected static Intent splash(Intent intent) throws Exception {
        final InitialActivity splash = Robolectric.buildActivity(InitialActivity.class, intent).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return splash.isFinishing();
            }
        });
        return shadowOf(splash).getNextStartedActivity();
    }
}
