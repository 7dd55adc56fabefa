package com.obderen.traderflip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * The host's part of starting the app, in Robolectric: it fires the launcher intent, follows the
 * activities the app starts and prints what the screen it lands on shows. The app talks to the
 * server at -Dapi=<url>, or to a StubServer started here.
 *
 *     mvn -q test -Dtest=Launcher [-Dapi=http://127.0.0.1:8080/api/]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen
public class Launcher {

    @Test
    public void launch() throws Exception {
        String api = System.getProperty("api");
        StubServer server = api == null ? StubServer.start(0) : null;
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("com.obderen.traderflip.preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("ENV_LIVE", false)
                .putString("API_HOST_URL", api != null ? api : server.url())
                .commit();

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = null;
        while (intent != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("started " + intent.getComponent().getShortClassName());
            settle();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }

        System.out.println("screen: " + screen.getClass().getSimpleName() + ", title \"" + screen.getTitle() + "\"");
        print(screen.findViewById(android.R.id.content), "  ");
        if (server != null) {
            server.stop();
        }
    }

    /** Lets the screen's requests come back. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static void print(View view, String indent) {
        // what is hidden or scrolled off the window doesn't show
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof ListView) {
            shadowOf((ListView) view).populateItems();
            System.out.println(indent + "list of " + ((ListView) view).getCount() + ":");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), view instanceof ListView ? indent + "  " : indent);
            }
        }
    }
}
