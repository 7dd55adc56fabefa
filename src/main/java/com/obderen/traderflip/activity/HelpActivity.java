/*
 * Help screen with a navigation drawer whose rows open further pages. The contact row starts
 * FeedbackActivity, and the rules, privacy and terms rows each open a fixed web address in a
 * Custom Tab. All row listeners are attached once in onCreate, and the web rows go through
 * registerWebviewClickListener, which takes a title resource and an address for each row.
 */
package com.obderen.traderflip.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.view.View;
import android.widget.LinearLayout;

import com.obderen.traderflip.R;

public class HelpActivity extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        super.onCreateDrawer(savedInstanceState);

        LinearLayout helpContact = (LinearLayout)findViewById(R.id.help_contact);
        helpContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HelpActivity.this, FeedbackActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout helpRules = (LinearLayout)findViewById(R.id.help_rules);
        // Each web row gets its own listener that captures its own address, so another row needs
        // only another view id, title resource and address passed the same way.
        registerWebviewClickListener(helpRules, R.string.help_rules, "https://app.example/about/rules");

        LinearLayout helpPrivacy = (LinearLayout)findViewById(R.id.help_privacy);
        registerWebviewClickListener(helpPrivacy, R.string.help_privacy, "https://app.example/about/privacy");

        LinearLayout helpTos = (LinearLayout)findViewById(R.id.help_tos);
        registerWebviewClickListener(helpTos, R.string.help_tos, "https://app.example/about/terms");
    }

    /**
     * The title string is resolved when the listener is registered, but the address is parsed into
     * a Uri only when the row is clicked.
     */
    private void registerWebviewClickListener(View view, final int title, final String url){
        Resources res = getResources();
        final String titleTranslated = String.format(res.getString(title));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new builder with default settings is made on every click; any styling would
                // have to be set on it before build.
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                //A simple object level variable should suffice for
                //building the intent.
                CustomTabsIntent customTabsIntent = builder.build();
                //And finally, launch the intent with the context and the parsed URL
                customTabsIntent.launchUrl(HelpActivity.this, Uri.parse(url));
            }
        });
    }

    /**
     * This is the alternative to the Custom Tab path: it hands the address to whatever app handles
     * ACTION_VIEW for it.
     */
    private void registerBrowserClickListener(View view, final String url){
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        });
    }
}
