/*
 * Inflates the sandbox screen, looks up its password and salt inputs, its output text and its
 * submit button, and then gives the button an empty click handler. The three views are declared
 * final so the anonymous listener can refer to them.
 */
package com.obderen.traderflip.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obderen.traderflip.R;

public class SandboxActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sandbox);

        final EditText password = (EditText) findViewById(R.id.sb_inputpassword);
        final EditText salt = (EditText) findViewById(R.id.sb_inputsalt);
        final TextView output = (TextView) findViewById(R.id.sb_output);

        Button bt = (Button) findViewById(R.id.sb_submit);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

}
