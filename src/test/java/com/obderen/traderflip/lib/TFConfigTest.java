package com.obderen.traderflip.lib;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TFConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loadsTheBundledConfigWhenNoneIsSaved() {
        TFConfig config = TFConfig.getInstance(context, true);

        assertEquals("GAMES", config.getCategoryList().get(0).getId());
        assertEquals("Steam", config.getGamePlatformById("steam").getLabel());
    }

    @Test
    public void fallsBackToTheBundledConfigWhenTheSavedOneIsUnreadable() throws Exception {
        save("{\"data\":[{\"id\":\"category\",\"items\":[{\"id\":\"top_category\",\"items\":[{\"id\":\"SAVED\"}]}]}]}");
        assertEquals("SAVED", TFConfig.getInstance(context, true).getCategoryList().get(0).getId());

        save("{not json");
        assertEquals("GAMES", TFConfig.getInstance(context, true).getCategoryList().get(0).getId());
    }

    private void save(String config) throws Exception {
        File dir = new File(context.getCacheDir().getPath() + File.separator + context.getPackageCodePath());
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "tf_config.json"));
        out.write(config.getBytes("UTF-8"));
        out.close();
    }
}
