/*
 * Checks that ObscuredSharedPreferences wraps the app's auth preferences file. Strings written
 * through it are stored changed but read back as written, while plain entries already in the file,
 * and missing keys, read through it unchanged.
 */
package com.obderen.traderflip.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObscuredSharedPreferencesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences raw = context.getSharedPreferences("com.obderen.traderflip.tfauth", 0);
    /**
     * Both fields share one underlying file, so the raw view shows what the wrapper stored.
     */
    private final SharedPreferences obscured = new ObscuredSharedPreferences(context, raw);

    @Test
    public void storesStringsObscuredAndReadsThemBack() {
        obscured.edit().putString("TFAuthPassword", "secret-password").apply();

        assertEquals("secret-password", obscured.getString("TFAuthPassword", ""));
        // The raw value differs from the text that was written, so the wrapper changed it before
        // storing.
        assertNotEquals("secret-password", raw.getString("TFAuthPassword", ""));
    }

    @Test
    public void readsPlainEntriesOfTheSameFile() {
        raw.edit().putString("TFAuthAccount", "ann").putBoolean("TFAuthSaveInfo", true).apply();

        assertEquals("ann", obscured.getString("TFAuthAccount", ""));
        assertEquals(true, obscured.getBoolean("TFAuthSaveInfo", false));
        // A missing key gives the caller's default.
        assertEquals("none", obscured.getString("missing", "none"));
    }
}
