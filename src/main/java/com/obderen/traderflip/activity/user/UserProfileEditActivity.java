/*
 * Edits the signed-in user's profile. The form is filled from a UserModel passed in the intent or
 * restored from saved state. The update button sends the display name and about text to the
 * server, and the reply becomes the new profile, returned to the caller with RESULT_OK. The screen
 * also links to email change, email confirmation, password change and settings. Email results
 * return through one request code and either show the new address or re-query the server for a
 * pending address, which controls the pending-email row.
 */
package com.obderen.traderflip.activity.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.obderen.traderflip.R;
import com.obderen.traderflip.activity.BaseActivity;
import com.obderen.traderflip.activity.SettingsActivity;
import com.obderen.traderflip.lib.Helper;
import com.obderen.traderflip.lib.RestApi;
import com.obderen.traderflip.lib.RestApiCallback;
import com.obderen.traderflip.lib.TFGlobal;
import com.obderen.traderflip.model.UserModel;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileEditActivity extends BaseActivity {
	private static final String TAG = "UserProfileEditActivity";
	/**
	 * One request code for both the email update screen and the pending-email confirmation screen,
	 * so onActivityResult treats their results alike.
	 */
	private static final int EMAIL_EDIT = 144;

	UserModel mProfile;
	EditText displayNameView;
	EditText descriptionView;
	NetworkImageView avatarView;
	EditText steamTradeUrlView;
	TextView firstNameView;
	TextView lastNameView;
	TextView emailEditView;
	TextView changePasswordView;
	TextView pendingEmailView;
	TextView accountIdsHintView;
	/**
	 * Set when the activity is constructed; the settings link's listener uses it to start
	 * SettingsActivity.
	 */
	Context mContext = this;

	LinearLayout pendingEmailButton;

	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putParcelable(UserProfileActivity.PROFILE, mProfile);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_profile_edit);

		firstNameView = (TextView) findViewById(R.id.first_name);
		lastNameView = (TextView) findViewById(R.id.last_name);
		displayNameView = (EditText) findViewById(R.id.display_name);
		descriptionView = (EditText) findViewById(R.id.description);
		avatarView = (NetworkImageView) findViewById(R.id.avatar);
		emailEditView = (TextView) findViewById(R.id.email);
		pendingEmailView = (TextView) findViewById(R.id.pending_email);
		pendingEmailButton = (LinearLayout) findViewById(R.id.pending_email_button);
		steamTradeUrlView = (EditText) findViewById(R.id.steam_trade_url);
		changePasswordView = (TextView) findViewById(R.id.change_password_container);
		accountIdsHintView = (TextView) findViewById(R.id.account_ids_hint);

		// Saved state wins over the intent; with neither holding a profile the screen finishes and
		// returns before any listener is set, since populateProfile reads mProfile.
		if (savedInstanceState != null) {
			mProfile = savedInstanceState.getParcelable(UserProfileActivity.PROFILE);
		} else {
			Intent intent = getIntent();
			if (intent.getParcelableExtra(UserProfileActivity.PROFILE) != null) {
				mProfile = intent.getParcelableExtra(UserProfileActivity.PROFILE);
			} else {
				finish();
				return;
			}
		}

		accountIdsHintView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SettingsActivity.class);
				mContext.startActivity(intent);
			}
		});

		LinearLayout emailButton = (LinearLayout) findViewById(R.id.email_button);
		emailButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(UserProfileEditActivity.this, UserEmailUpdateActivity.class);
				startActivityForResult(intent, EMAIL_EDIT);
			}
		});

		changePasswordView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(UserProfileEditActivity.this, UserPasswordChangeActivity.class));
			}
		});

		TextView updateButton = (TextView) findViewById(R.id.update_button);
		updateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateProfile();
			}
		});

		populateProfile();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The new address arrives as the "userEmailParam" extra; any other result, including a
		// cancel, reloads the pending address from the server instead.
		if (requestCode == EMAIL_EDIT) {
			if (resultCode == RESULT_OK) {
				String email = data.getStringExtra("userEmailParam");
				emailEditView.setText(email);
				pendingEmailButton.setVisibility(View.GONE);
			} else {
				getPendingEmail();
			}
		}
	}

	/**
	 * Hides the keyboard whenever the screen stops, such as after finishing or when another screen
	 * starts on top.
	 */
	public void onStop() {
		super.onStop();
		hideKeyboard();
	}

	private void populateProfile() {
		displayNameView.setText(mProfile.getDisplayName());
		descriptionView.setText(mProfile.getAbout());
		emailEditView.setText(mProfile.getEmail());

		ImageLoader imageLoader = TFGlobal.getInstance(getApplicationContext()).getImageLoader();
		avatarView.setImageUrl(mProfile.getAvatar(), imageLoader);

		steamTradeUrlView.setText(mProfile.getSteamTradeUrl());

		// With no avatar URL the whole avatar row is hidden rather than showing an empty image.
		if (Helper.isEmpty(mProfile.getAvatar())) {
			LinearLayout container = (LinearLayout) findViewById(R.id.avatar_container);
			container.setVisibility(View.GONE);
		}

		// The pending address is fetched from the server rather than read from mProfile.
		getPendingEmail();

	}

	private void updateProfile() {
		JSONObject params = new JSONObject();

		// A blank display name is not sent: "   " trims to "", and the username is sent in its
		// place.
		String displayName = displayNameView.getText().toString().trim();
		if (displayName.isEmpty()) {
			displayName = mProfile.getUsername();
		}
		String about = descriptionView.getText().toString().trim();
		try {
			params.put("display_name", displayName);
			params.put("about", about);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mProgressDialog.show();
		// The server's copy replaces the local profile and the signed-in user's, in memory and in the
		// saved user settings.
		// It is returned with RESULT_OK, where UserProfileActivity.onActivityResult reads it.
		RestApi.updateMe(this, params, new RestApiCallback() {
			@Override
			public void success(JSONObject data) {
				mProfile = new UserModel(data);
				TFGlobal.getInstance(getApplicationContext()).getUser().updateProfile(mProfile);
				Intent intent = new Intent();
				intent.putExtra(UserProfileActivity.PROFILE, mProfile);
				UserProfileEditActivity.this.setResult(Activity.RESULT_OK, intent);
				UserProfileEditActivity.this.finish();
			}
		});

		// Runs after updateMe is called, so the keyboard is hidden whether or not the update
		// succeeds.
		hideKeyboard();
	}

	private void getPendingEmail() {
		// Asks for "me", the signed-in user, and reads only the pending email from the reply.
		RestApi.getUser(this, "me", new RestApiCallback() {
			@Override
			public void success(JSONObject data) {
				// optString gives "" when the key is missing, which hides the row; a non-empty
				// address shows it, and its click opens the confirmation screen with that address.
				final String pendingEmail = data.optString(UserModel.PENDING_EMAIL);
				pendingEmailView.setText(pendingEmail);
				pendingEmailButton.setVisibility(Helper.isEmpty(pendingEmail) ? View.GONE : View.VISIBLE);
				pendingEmailButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Also uses EMAIL_EDIT, so a confirmed address comes back through the same
						// RESULT_OK branch as a direct update.
						Intent intent = new Intent(UserProfileEditActivity.this, UserEmailConfirmActivity.class);
						intent.putExtra(UserEmailConfirmActivity.EMAIL_PARAM, pendingEmail);
						startActivityForResult(intent, EMAIL_EDIT);
					}
				});
			}
		});
	}

	/**
	 * Create a JSON Object with an operation, a path and a value.
	 * 
	 * @param op
	 *            add/remove/replace
	 * @param path
	 *            location string
	 * @param value
	 *            new value
	 * @return JSONObject {"op": <op>, "path": <path>, "value": <value>}
	 */

	protected JSONObject createListingObject(String op, String path, Object value) {
		// Example: ("replace", "/about", "hi") gives
		// {"op":"replace","path":"/about","value":"hi"}; an empty op, an empty or null path, or a
		// null value is left out, so ("", null, null) gives {}.
		JSONObject jsonObject = new JSONObject();

		try {
			if (!op.isEmpty()) {
				jsonObject.put("op", op);
			}
			if (path != null && !path.isEmpty()) {
				jsonObject.put("path", path);
			}
			if (value != null) {
				jsonObject.put("value", value);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	/**
	 * Walks the view tree depth-first; each view that is not an EditText hides the keyboard on
	 * touch, so tapping outside a text field closes it while text fields can still take focus.
	 */
	private void setupTouchListener(View view) {
		if (!(view instanceof EditText)) {
			view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// Scroll events leave the keyboard up; returning false lets the view still
					// handle the touch normally.
					if (event.getActionMasked() != MotionEvent.ACTION_SCROLL) {
						Log.d(TAG, "onTouch clear");
						hideKeyboard();
					}
					return false;
				}
			});
		}

		// If a layout container, iterate over children
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setupTouchListener(innerView);
			}
		}
	}
}
