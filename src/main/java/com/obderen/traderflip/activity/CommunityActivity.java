/*
 * Shows the community screen inside the shared navigation drawer and turns three rows of the
 * layout into links that each open a fixed web address. onCreate must inflate the layout before
 * setting up the drawer, and only then look up the rows and attach their listeners.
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

public class CommunityActivity extends DrawerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_community);
		// This call comes after setContentView because the drawer setup finds drawer_layout and
		// left_drawer by id in the inflated layout; called earlier, those lookups would return
		// null.
		super.onCreateDrawer(savedInstanceState);

		LinearLayout twitterLayout = (LinearLayout) findViewById(R.id.community_twitter);
		String twitterUrl = "https://twitter.com/ExampleTrader";
		registerBrowserClickListener(twitterLayout, twitterUrl);

		LinearLayout redditLayout = (LinearLayout) findViewById(R.id.community_reddit);
		String redditUrl = "https://www.reddit.com/r/ExampleTrader/";
		registerBrowserClickListener(redditLayout, redditUrl);
	
		LinearLayout gameflipLayout = (LinearLayout) findViewById(R.id.community_gameflip);
		String gameflipUrl = "https://marketplace.example";
		registerBrowserClickListener(gameflipLayout, gameflipUrl);
	}

	private void registerWebviewClickListener(View v, int titleId, String url) {
		Resources res = getResources();

		String.format(res.getString(titleId));
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Define the intent
				CustomTabsIntent.Builder intentBuilder
						= new CustomTabsIntent.Builder();

				//Create a Custom Tab Intent
				CustomTabsIntent customTabsIntent = intentBuilder.build();
				customTabsIntent.launchUrl(CommunityActivity.this, Uri.parse(url));


			}
		});
	}

    /**
     * The listener captures the address, and each tap builds a fresh ACTION_VIEW intent from it,
     * so Android picks whichever browser or app handles that address; if none can, startActivity
     * throws ActivityNotFoundException.
     */
    private void registerBrowserClickListener(View v, String url) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        });
    }
}
