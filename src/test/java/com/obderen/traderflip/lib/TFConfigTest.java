/*
 * Checks where TFConfig gets its category and platform data: the copy bundled with the app, a copy
 * saved under the cache directory, or the server. A saved copy that parses wins over the bundled
 * one, and an unreadable one falls back to it. A server answer whose section lacks its items
 * leaves the loaded config in place.
 */
package com.obderen.traderflip.lib;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.obderen.traderflip.AppTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class TFConfigTest extends AppTest {

    @Test
    public void loadsTheBundledConfigWhenNoneIsSaved() {
        TFConfig config = TFConfig.getInstance(context, true);

        assertEquals("GAMES", config.getCategoryList().get(0).getId());
        assertEquals("Steam", config.getGamePlatformById("steam").getLabel());
    }

    @Test
    public void fallsBackToTheBundledConfigWhenTheSavedOneIsUnreadable() throws Exception {
        // The smallest saved config the loader reads here: a category section whose top category
        // holds one item, SAVED.
        save("{\"data\":[{\"id\":\"category\",\"items\":[{\"id\":\"top_category\",\"items\":[{\"id\":\"SAVED\"}]}]}]}");
        assertEquals("SAVED", TFConfig.getInstance(context, true).getCategoryList().get(0).getId());

        save("{not json");
        assertEquals("GAMES", TFConfig.getInstance(context, true).getCategoryList().get(0).getId());
    }

    @Test
    public void aServerConfigWithASectionMissingItsItemsLeavesTheLoadedOne() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // host URL.
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", exchange -> {
            // A successful status with a featured section that has no items list.
            byte[] body = "{\"status\":\"SUCCESS\",\"data\":[{\"id\":\"featured\"}]}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        // commit() stores the host before TFConfig reads it.
        context.getSharedPreferences("com.obderen.traderflip.preferences", Context.MODE_PRIVATE).edit()
                .putString("API_HOST_URL", "http://127.0.0.1:" + broken.getAddress().getPort() + "/api/")
                .commit();
        TFConfig config = TFConfig.getInstance(context, true);

        // it waits for the answer, which comes through the main looper
        Thread update = new Thread(config::updateConfigFromNetwork);
        update.start();
        // The thread ends once the update has handled the answer, so the assertion below sees its
        // outcome.
        waitFor(() -> !update.isAlive());
        broken.stop(0);

        assertEquals("GAMES", config.getCategoryList().get(0).getId());
    }

    private void save(String config) throws Exception {
        // The saved config lives as tf_config.json in a folder under the cache directory, named
        // after the package code path.
        File dir = new File(context.getCacheDir().getPath() + File.separator + context.getPackageCodePath());
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "tf_config.json"));
        out.write(config.getBytes("UTF-8"));
        out.close();
    }
}
