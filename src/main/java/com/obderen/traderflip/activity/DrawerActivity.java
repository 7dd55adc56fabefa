/*
 * Base activity that adds a left navigation drawer for its subclasses, which must call
 * onCreateDrawer after setContentView with a layout holding drawer_layout and left_drawer.
 * onCreateDrawer records whether the user is signed in, and setupDrawerMenu builds the rows from
 * that flag. onStart installs the adapter once, and onResume rebuilds the rows whenever
 * Helper.isLogged() no longer matches the flag. A tapped row starts its target activity unless it
 * is the current one, then closes the drawer; the ActionBarDrawerToggle links the home button and
 * configuration changes to the drawer.
 */
package com.obderen.traderflip.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.obderen.traderflip.R;
import com.obderen.traderflip.activity.user.UserProfileActivity;
import com.obderen.traderflip.activity.user.UserSignInActivity;
import com.obderen.traderflip.lib.Helper;
import com.obderen.traderflip.lib.TFGlobal;
import com.obderen.traderflip.model.UserModel;

import java.util.ArrayList;
import java.util.List;

public class DrawerActivity extends BaseActivity {
	
	private static final String TAG = "DrawerActivity";
	
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	/**
	 * List positions in mDrawerList index this list; it is replaced on every rebuild, and
	 * navigateToMenu reads it, so it must match what the adapter shows.
	 */
	private List<DrawerMenuItem> mDrawerMenu;
	
	private ActionBarDrawerToggle mDrawerToggle;
	private ActionBar mActionBar;
	/**
	 * A snapshot of the sign-in state; it decides which rows setupDrawerMenu creates and is
	 * compared in onResume to detect a change.
	 */
	private boolean mIsAuthenticated;

	/**
	 * This must run before onStart, since onStart reads mDrawerList; a subclass that skips it gets
	 * a NullPointerException there.
	 */
	protected void onCreateDrawer(Bundle savedInstanceState) {

	    mActionBar = getSupportActionBar();
	    // Passing zero for both animations suppresses the transition animation when switching
	    // between drawer screens.
	    overridePendingTransition(0, 0);
		Log.d(TAG, "onCreateDrawer");

		// Setup Nav Drawer and set listener
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
			
		// Enable ActionBar app icon to behave as action to toggle nav drawer
        mDrawerToggle = new ActionBarDrawerToggle(
				this,
				mDrawerLayout,
				R.string.drawer_open,
				R.string.drawer_close)
		{

			/** Called when a drawer has settled in a completely closed state */
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				Log.d(TAG, "drawerClose");
				// The options menu is rebuilt on every open and close so it can reflect the
				// drawer's state.
				invalidateOptionsMenu();
			}
		
			/** Called when a drawer has settled in a completely open state */
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				Log.d(TAG, "drawerOpen");
				invalidateOptionsMenu();
			}
	    };
        
        // Set the drawer toggle as the DrawerListener
	    mDrawerLayout.setDrawerListener(mDrawerToggle);
	    
	    // These settings show ic_drawer on the home button; a tap on it reaches
	    // onOptionsItemSelected, where the toggle opens or closes the drawer.
	    mActionBar.setDisplayHomeAsUpEnabled(true);
	    mDrawerToggle.setDrawerIndicatorEnabled(true);
	    mActionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
	    mActionBar.setDisplayShowHomeEnabled(false);
	    mActionBar.setHomeButtonEnabled(true);

		// Signed in means a user exists, has an access token and is not a guest; failing any one
		// check gives the guest menu.
		mIsAuthenticated = (TFGlobal.getInstance(getApplicationContext()).getUser() != null
                && TFGlobal.getInstance(getApplicationContext()).getUser().getAccessToken() != null
                && !TFGlobal.getInstance(getApplicationContext()).getUser().isGuest());
	}

	/**
	 * The position must lie within mDrawerMenu. For a signed-out user the rows are Sign In, Home,
	 * Community, Help and Settings, so position 1 opens HomeActivity. Choosing the current screen
	 * starts nothing and only closes the drawer; otherwise CLEAR_TOP removes any activities above
	 * an existing instance of the target.
	 */
	protected void navigateToMenu(int position) {
		DrawerMenuItem d = mDrawerMenu.get(position);
		Intent intent = new Intent(this, d.getGoToActivity());

		if (!d.getGoToActivity().equals(this.getClass())) {
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			mDrawerList.setItemChecked(position, true);
		}
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first and leaves the activity only when the drawer is already
		// closed.
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}		

	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
          return true;
        }

        return super.onOptionsItemSelected(item);
    }

	protected class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			navigateToMenu(position);
			// setSelection scrolls the list so the tapped row is in view.
			mDrawerList.setSelection(position);
		}
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		// Set up menu
		if (null == mDrawerList.getAdapter()) {
			// Runs only while no adapter is set, so a restarted activity keeps its list; a change
			// in sign-in state is handled in onResume instead.
			mDrawerMenu = setupDrawerMenu();
			DrawerListAdapter drawerListAdapter = new DrawerListAdapter(this, mDrawerMenu);
			mDrawerList.setAdapter(drawerListAdapter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d(TAG, "onResume");

		boolean isAuthenticated = Helper.isLogged();
		// Example: a user signs in on UserSignInActivity and comes back. The flag is false and
		// isLogged() returns true, so the menu is rebuilt with a profile row plus the Trades and
		// Notifications rows.
		if (mIsAuthenticated != isAuthenticated) {
			// Refresh drawer menu items
			mIsAuthenticated = isAuthenticated;
			// The flag is updated before this call because setupDrawerMenu reads mIsAuthenticated
			// to choose the rows.
			mDrawerMenu = setupDrawerMenu();
			DrawerListAdapter adapter = (DrawerListAdapter) mDrawerList.getAdapter();
			// The adapter is refilled in place rather than replaced, so the ListView keeps the
			// same adapter instance.
			adapter.clear();
			adapter.addAll(mDrawerMenu);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause() {
        super.onPause();
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A row carries either a drawable resource or a network image URL; getView uses the URL
	 * whenever it is non-null.
	 */
	private class DrawerMenuItem {
		
		public static final int MENU_AUTH_ANONYMOUS = 0;
		public static final int MENU_AUTH_SIGNED_IN = 1;
		
		private String mName = "";
		private int mIcon = 0;
		private String mNetworkIcon = null;
		private Class<?> mGoToActivity = null;
		private int mAuthorization = MENU_AUTH_ANONYMOUS;
		
		public DrawerMenuItem(String name, int icon, Class<?> goToActivity, int auth) {
			mName = name;
			mIcon = icon;
			mGoToActivity = goToActivity;
			mAuthorization = auth;
		}
		
		public DrawerMenuItem(String name, int icon) {
			this(name, icon, null, MENU_AUTH_ANONYMOUS);
		}
		
		public DrawerMenuItem(String name, int icon, Class<?> goToActivity) {
			this(name, icon, goToActivity, MENU_AUTH_ANONYMOUS);
		}

		public void setNetworkIcon(String url) {
			Log.d(TAG, "Setting network image URL for: " + mName);
			mNetworkIcon = url;
		}
		
		public String getName() {
			return mName;
		}
		
		public int getIcon() {
			return mIcon;
		}
		
		public String getNetworkIcon() {
			return mNetworkIcon;
		}

		public Class<?> getGoToActivity() {
			return mGoToActivity;
		}
		
		public int getAuthorization() {
			return mAuthorization;
		}
	}
	
	/**
	 * Rows are built in a fixed order: the profile or sign-in row, Home, then Trades and
	 * Notifications for signed-in users only, then Community, Help and Settings. That gives 7 rows
	 * signed in and 5 otherwise. A signed-in user whose profile is null gets the guest rows.
	 */
	private List<DrawerMenuItem> setupDrawerMenu() {
		ArrayList<DrawerMenuItem> _drawerMenu = new ArrayList<>();

		// Menu item #1: Profile (if user not anonymous) / Sign In (if user is anonymous)
		if (mIsAuthenticated && TFGlobal.getInstance(getApplicationContext()).getUser().getUserProfile() != null) {
			Log.d(TAG, "User not guest, use ProfileActivity");
			UserModel userProfile = TFGlobal.getInstance(getApplicationContext()).getUser().getUserProfile();
			String userName = userProfile.getPreferredName();
			DrawerMenuItem item = new DrawerMenuItem(userName, R.drawable.icon_menu_white_profile, UserProfileActivity.class, DrawerMenuItem.MENU_AUTH_SIGNED_IN);
			// An empty avatar falls back to a fixed default image URL, so a signed-in row always
			// shows a network icon.
			if (userProfile.getAvatar().length() > 0) {
			    item.setNetworkIcon(userProfile.getAvatar());
            } else {
				item.setNetworkIcon("https://app.example/img/app/member_avatar.png");
			}
			_drawerMenu.add(item);
		} else {
			Log.d(TAG, "User is guest, use UserSignInActivity");
			_drawerMenu.add(new DrawerMenuItem(getString(R.string.drawer_menu_signin), R.drawable.icon_menu_white_profile, UserSignInActivity.class));
		}

		// Other menu items
		_drawerMenu.add(new DrawerMenuItem(getString(R.string.drawer_menu_home), R.drawable.icon_menu_white_home, HomeActivity.class));
		if (mIsAuthenticated && TFGlobal.getInstance(getApplicationContext()).getUser().getUserProfile() != null) {
			_drawerMenu.add(new DrawerMenuItem(getString(R.string.drawer_menu_trades), R.drawable.icon_menu_white_listings, TradesActivity.class));
			_drawerMenu.add(new DrawerMenuItem(getString(R.string.drawer_menu_notifications), R.drawable.icon_menu_white_notification, NotificationsActivity.class));
		}
		_drawerMenu.add(new DrawerMenuItem(getString(R.string.drawer_menu_community), R.drawable.icon_menu_white_community, CommunityActivity.class));
		_drawerMenu.add(new DrawerMenuItem(getString(R.string.drawer_menu_help), R.drawable.icon_menu_white_help, HelpActivity.class));
		_drawerMenu.add(new DrawerMenuItem(getString(R.string.drawer_menu_settings), R.drawable.icon_menu_white_setting, SettingsActivity.class));

		return _drawerMenu;
	}
	
	public class DrawerListAdapter extends ArrayAdapter {

		private Context mContext;
	 
		public DrawerListAdapter(Context context, List items) {
			// The layout passed to the superclass is never used, because getView inflates
			// drawer_list_item itself.
			super(context, android.R.layout.simple_list_item_1, items);
			mContext = context;
		}

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			DrawerMenuItem d = (DrawerMenuItem) getItem(position);

			ViewHolder holder;
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			if (convertView == null) {
				vi = inflater.inflate(R.layout.drawer_list_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) vi.findViewById(R.id.drawer_name);
				holder.iconImage = (ImageView) vi.findViewById(R.id.drawer_icon_view);
				holder.networkImage = (NetworkImageView) vi.findViewById(R.id.drawer_networkicon_view);
				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}
			
			holder.name.setText(d.getName());
			// Both image views have their visibility set on every bind, because a recycled row may
			// still show the other one from its previous item.
			if (null != d.getNetworkIcon()) {
				holder.networkImage.setImageUrl(d.getNetworkIcon(), TFGlobal.getInstance(getApplicationContext()).getImageLoader());
				holder.networkImage.setVisibility(View.VISIBLE);
				holder.iconImage.setVisibility(View.GONE);
			} else {
				holder.iconImage.setImageResource(d.getIcon());
				holder.iconImage.setVisibility(View.VISIBLE);
				holder.networkImage.setVisibility(View.GONE);
			}

			return vi;
		}

		class ViewHolder {
			TextView name;
			ImageView iconImage;
			NetworkImageView networkImage;
		}
	}
}
