/*
 * Opens the sandbox screen, types into its password and salt fields and clicks its submit button,
 * then checks what the screen shows.
 */
package com.obderen.traderflip.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.obderen.traderflip.AppTest;
import com.obderen.traderflip.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The sandbox screen, which nothing in the app starts; its button has an empty handler.
 */
public class SandboxTest extends AppTest {

    @Test
    public void itShowsItsFieldsAndItsButtonChangesNothing() {
        SandboxActivity sandbox = Robolectric.buildActivity(SandboxActivity.class).setup().get();
        ((TextView) sandbox.findViewById(R.id.sb_inputpassword)).setText("secret");
        ((TextView) sandbox.findViewById(R.id.sb_inputsalt)).setText("salt");

        sandbox.findViewById(R.id.sb_submit).performClick();

        // texts() joins the view tree's texts in order with " | ", so this is both typed values
        // and the button label, all untouched by the click.
        assertEquals("secret | salt | " + sandbox.getString(R.string.submit), texts(sandbox.findViewById(android.R.id.content)));
    }
}
