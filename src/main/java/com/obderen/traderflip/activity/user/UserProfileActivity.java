/*
 * Shows a user's profile: header, join date, online time, account ids and about text, plus that
 * user's active, unexpired trades fetched from the server. The profile comes from saved state,
 * then the launching intent, and otherwise the signed-in user, and it is saved again on
 * recreation. When the shown profile is the signed-in user's own, the menu offers an edit action
 * that opens UserProfileEditActivity for a result. The edited profile returned with RESULT_OK
 * replaces the current one and redraws the screen. goToProfile opens a profile by id: it loads the
 * user first, then starts this activity with it.
 */
package com.obderen.traderflip.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.obderen.traderflip.R;
import com.obderen.traderflip.activity.BaseActivity;
import com.obderen.traderflip.adapter.TradeAdapter;
import com.obderen.traderflip.lib.CircleTransform;
import com.obderen.traderflip.lib.Helper;
import com.obderen.traderflip.lib.RestApi;
import com.obderen.traderflip.lib.RestApiCallback;
import com.obderen.traderflip.lib.TFGlobal;
import com.obderen.traderflip.model.TradeModel;
import com.obderen.traderflip.model.UserModel;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileActivity extends BaseActivity {
    /**
     * Key for the parcelled UserModel, shared by the saved state, the launching intent and the
     * edit screen's result.
     */
    public static final String PROFILE = "profile";
    /**
     * Request code matched in onActivityResult to pick out the edit screen's result.
     */
    private static final int USER_PROFILE_EDIT_CODE = 81;
    private static final String TAG = "UserProfileActivity";
    private LayoutInflater mInflater;
    private UserModel mProfile;
    private NumberFormat nf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Bundle bundle = getIntent().getExtras();
        // Saved state wins over the intent, so a recreated screen keeps a profile edited here
        // instead of reverting to the one it was opened with.
        if (savedInstanceState != null) {
            mProfile = savedInstanceState.getParcelable(PROFILE);
        } else if (bundle != null) {
            mProfile = bundle.getParcelable(PROFILE);
        }

        // Fallback for launches without a profile extra: the signed-in user's own profile is
        // shown.
        if (mProfile == null) {
            mProfile = TFGlobal.getInstance(getApplicationContext()).getUser().getUserProfile();
        }

        nf = NumberFormat.getCurrencyInstance(TFGlobal.getInstance(getApplicationContext()).getConfig()
                .getCurrencyLocale());
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        populateProfile(mProfile);

        // The dialog stays up for 1000 ms; the delayed task scrolls the view back to the top and
        // only then hides it.
        showProgressDialog();
        final ScrollView scroll = (ScrollView) findViewById(R.id.profile_scroll);
        scroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                scroll.fullScroll(ScrollView.FOCUS_UP);
                hideProgressDialog();
            }
        }, 1000);
    }

    /**
     * Stores the current profile, including one replaced by an edit, so onCreate can restore it.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putParcelable(PROFILE, mProfile);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        String userId = TFGlobal.getInstance(getApplicationContext()).getUser().getUserId();
        // The edit item is made visible only when the displayed profile's id equals the signed-in
        // user's id; otherwise it keeps the visibility the menu resource gives it.
        if (mProfile != null && userId != null) {
            if (mProfile.getId().equals(userId)) {
                menu.findItem(R.id.action_edit).setVisible(true);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status = false;
        int id = item.getItemId();
        switch (id) {
            // Up navigation behaves like Back and reports the event as handled.
            case android.R.id.home:
                onBackPressed();
                status = true;
                break;
            case R.id.action_edit:
                editProfile();
                // falls through to the default handling
            default:
                status = super.onOptionsItemSelected(item);
        }
        return status;
    }

    /**
     * Only a RESULT_OK from the edit screen carries a profile; a cancelled edit leaves the current
     * profile and views unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == USER_PROFILE_EDIT_CODE && resultCode == RESULT_OK) {
            mProfile = data.getParcelableExtra(PROFILE);
            this.populateProfile(mProfile);
        }
    }

    private void editProfile() {
        Intent intent = new Intent(this, UserProfileEditActivity.class);

        // Opens the edit screen without a transition animation; the current profile is passed so
        // the form starts filled in.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        intent.putExtra(PROFILE, mProfile);
        this.startActivityForResult(intent, USER_PROFILE_EDIT_CODE);
    }

    /**
     * Both callers pass mProfile, so user and mProfile are the same object here; a null profile
     * leaves the views as the layout drew them.
     */
    private void populateProfile(UserModel user) {
        if (user != null) {
            NetworkImageView bg = (NetworkImageView) findViewById(R.id.profile_background);
            // The default background stays when the background URL is blank, since no image load
            // is started then.
            bg.setDefaultImageResId(R.drawable.default_background_1);
            if (Helper.notEmpty(user.getBackground())) {
                bg.setImageUrl(user.getBackground(), TFGlobal.getInstance(getApplicationContext()).getImageLoader());
            }

            ImageView avatar = (ImageView) findViewById(R.id.profile_avatar);
            avatar.setImageResource(R.drawable.icon_noavatar);
            // Picasso rejects an empty path with IllegalArgumentException; catching it keeps the
            // no-avatar image set just above.
            try {
                Picasso.with(this)
                        .load(user.getAvatar())
                        .placeholder(R.drawable.icon_noavatar)
                        .transform(new CircleTransform())
                        .into(avatar);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            TextView name = (TextView) findViewById(R.id.profile_name);
            name.setText(user.getPreferredName());

            if (Helper.notEmpty(user.getCreated())) {
                TextView membership = (TextView) findViewById(R.id.profile_member_since);
                DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                membership.setText(df.format(Helper.parseDateTime(user.getCreated())));
            }

            TextView onlineTime = (TextView) findViewById(R.id.profile_online);
            onlineTime.setText(Helper.getOnlineTime(mProfile));

            LinearLayout accountList = (LinearLayout) findViewById(R.id.profile_account_ids);
            // Cleared first because this runs again after an edit, and the account rows would
            // otherwise be added a second time.
            accountList.removeAllViews();
            mProfile.createAccountIds(this, accountList);

            String profileDescription = user.getAbout();
            LinearLayout aboutContainer = (LinearLayout) findViewById(R.id.profile_desc_container);
            if (profileDescription != null && !profileDescription.isEmpty()) {
                aboutContainer.setVisibility(View.VISIBLE);
                TextView descView = (TextView) findViewById(R.id.profile_desc);
                descView.setText(profileDescription);
                // Makes web addresses, emails and phone numbers in the about text tappable.
                Linkify.addLinks(descView, Linkify.ALL);
            } else {
                aboutContainer.setVisibility(View.GONE);
            }

            JSONObject params = new JSONObject();

            // Without an id there is nothing to filter on, so no trade search is sent and the
            // trade list is left alone.
            if (Helper.notEmpty(mProfile.getId())) {
                try {
                    // Search filter: trades owned by this user, status active and not expired,
                    // with every value sent as a string.
                    params.put("owner", mProfile.getId());
                    params.put("status", "active");
                    params.put("expired", "false");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RestApi.searchTrades(this, params, new RestApiCallback() {
                    @Override
                    public void success(JSONObject data) {
                        List<TradeModel> trades = TradeModel.parseTrades(data);
                        TradeAdapter.displayTrades(UserProfileActivity.this, trades, R.id.trade_view, false);
                    }
                });
            }
        }
    }

    /**
     * Static, so any screen can open a profile from just an id; the activity starts only after the
     * user is fetched, with the parsed UserModel as its profile extra.
     */
    public static void goToProfile(final Context context, String userId) {
        RestApi.getUser(context, userId, new RestApiCallback() {
            @Override
            public void success(JSONObject data) {
                UserModel user = new UserModel(data);
                Intent intent = new Intent(context, UserProfileActivity.class);
                intent.putExtra(UserProfileActivity.PROFILE, user);
                context.startActivity(intent);
            }
        });
    }
}
