/*
 * Lets the signed-in user change their password. A text watcher on both fields turns the submit
 * button on only while neither field is blank. The click handler checks the new password, then
 * posts the old and new passwords to the auth server at a per-user path. The username for that
 * path is read from the auth preferences. On a SUCCESS reply the account and password are written
 * back there, with the password kept only if saving is on, and the screen closes. Errors are shown
 * as a toast, preferring the server's own message.
 */
package com.obderen.traderflip.activity.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.obderen.traderflip.R;
import com.obderen.traderflip.activity.BaseActivity;
import com.obderen.traderflip.lib.Helper;
import com.obderen.traderflip.lib.ObscuredSharedPreferences;
import com.obderen.traderflip.lib.TFGlobal;
import com.obderen.traderflip.lib.TFJsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPasswordChangeActivity extends BaseActivity {
	private static final String TAG = "UserPasswordChange";
	EditText oldPasswordView;
	EditText newPasswordView;
	/**
	 * Starts true, but onCreate ends with disableSubmitButton, which sets it false;
	 * enableSubmitButton attaches the click listener only while this is false, so repeated edits
	 * do not re-register it.
	 */
	boolean submitButtonEnabled = true;
	TextView submitButtonView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_password_change);

		submitButtonView = (TextView) findViewById(R.id.submit_button);
		oldPasswordView = (EditText) findViewById(R.id.old_password);
		newPasswordView = (EditText) findViewById(R.id.new_password);

		// One watcher serves both fields and re-checks both on every edit, so typing in either
		// field can switch the button on or off.
		TextWatcher tw = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (checkFieldsPopulated()) {
					enableSubmitButton();
				} else {
					disableSubmitButton();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};

		oldPasswordView.addTextChangedListener(tw);
		newPasswordView.addTextChangedListener(tw);

		// Must run after the views are found; it greys the button, drops any listener and clears
		// the flag, which is what lets the first enableSubmitButton call take effect.
		disableSubmitButton();
	}

	/**
	 * Whitespace-only input counts as empty: old "abc" with new "   " gives false, so the button
	 * stays disabled.
	 */
	private boolean checkFieldsPopulated() {
		return !oldPasswordView.getText().toString().trim().isEmpty()
				&& !newPasswordView.getText().toString().trim().isEmpty();
	}

	private void enableSubmitButton() {
		if (!submitButtonEnabled) {
			submitButtonView.setBackgroundColor(getResources().getColor(R.color.app_primary));
			submitButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String newPassword = newPasswordView.getText().toString();
					String oldPassword = oldPasswordView.getText().toString();
					// Unlike the populated check, these tests use the raw text, so leading and
					// trailing spaces count toward the equality test and the length range.
					if (newPassword.equals(oldPassword)) {
						Toast.makeText(UserPasswordChangeActivity.this, R.string.same_password_error,
								Toast.LENGTH_LONG).show();
					} else if (newPassword.length() < Helper.PASSWORD_MIN || newPassword.length() > Helper.PASSWORD_MAX) {
						Toast.makeText(UserPasswordChangeActivity.this, R.string.invalid_password_length_error,
								Toast.LENGTH_LONG).show();
					} else {
						changePassword(oldPassword, newPassword);
					}
				}
			});
			submitButtonEnabled = true;
		}
	}

	private void disableSubmitButton() {
		submitButtonView.setBackgroundColor(getResources().getColor(R.color.lighter_gray));
		submitButtonView.setOnClickListener(null);
		submitButtonEnabled = false;
	}

	/**
	 * A JSONException from put is only printed; the request is still sent with whatever params
	 * holds.
	 */
	private void changePassword(String oldPass, String newPass) {
		JSONObject params = new JSONObject();
		try {
			params.put("old_password", oldPass);
			params.put("new_password", newPass);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final String userName = getTFAuthUsername();
		// The URL is the configured auth base, then the stored username, then "/passwd";
		// getTFAuthUsername gives an empty string when no account is stored.
		String url = TFGlobal.getInstance(getApplicationContext()).getConfig().getGFAuthUrl() + "/" + userName
				+ "/passwd";
		mProgressDialog.show();
		TFJsonObjectRequest req = new TFJsonObjectRequest(this, Request.Method.POST, url, params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							VolleyLog.d("Response:%n %s", response.toString(4));

							// Any other status, or none, leaves the screen open with no message;
							// the finally block dismisses the dialog either way.
							if (response.optString("status").equals("SUCCESS")) {
								storeTFAuthInfo(userName, newPass);
								Toast.makeText(UserPasswordChangeActivity.this, R.string.password_successfully_updated,
										Toast.LENGTH_LONG).show();
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							if (mProgressDialog != null && mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						VolleyLog.e("Error: ", error.getMessage());
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}

						// return general message if cannot display the server
						// message
						NetworkResponse response = error.networkResponse;
						String message = getString(R.string.error_occurred);
						// With no network response at all, as on a timeout or lost connection, the
						// connection-issue message is shown and no body is parsed.
						if (response != null) {
							try {
								String json = new String(response.data);
								JSONObject jsonObject = new JSONObject(json);
								// Expects a body shaped like {"error": {"message": "..."}}; any
								// other shape throws JSONException and keeps the general message,
								// as does an empty message string.
								String serverMessage = jsonObject.getJSONObject("error").getString("message");
								if (!serverMessage.isEmpty()) {
									message = serverMessage;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							message = getString(R.string.network_connection_issue);
						}
						Toast.makeText(UserPasswordChangeActivity.this, message, Toast.LENGTH_LONG).show();
					}
				});

		Log.d(TAG, "Adding request to queue: POST " + url);
		TFGlobal.getInstance(getApplicationContext()).getRequestQueue().add(req);
	}

	public String getTFAuthUsername() {
		SharedPreferences prefs = getSharedPreferences("com.obderen.traderflip.tfauth", Context.MODE_PRIVATE);

		ObscuredSharedPreferences sharedPref = new ObscuredSharedPreferences(this, prefs);
		return sharedPref.getString("TFAuthAccount", "");
	}

	public void storeTFAuthInfo(String username, String password) {
		boolean saveInfo = getSharedPreferences("com.obderen.traderflip.tfauth", Context.MODE_PRIVATE)
				.getBoolean("TFAuthSaveInfo", false);

		SharedPreferences settings = getSharedPreferences("com.obderen.traderflip.preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor settingsEditor = settings.edit();
		// Also records email as the last sign-in platform, in a separate preferences file.
		settingsEditor.putString("USER_LAST_PLATFORM", "email");
		settingsEditor.apply();

		// With saving off, the stored password is overwritten with an empty string rather than
		// left holding the old one.
		String savePassword = saveInfo ? password : "";

		ObscuredSharedPreferences sharedPref = new ObscuredSharedPreferences(this,
				getSharedPreferences("com.obderen.traderflip.tfauth", Context.MODE_PRIVATE));
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("TFAuthPassword", savePassword);
		editor.putString("TFAuthAccount", username);
		editor.apply();
	}
}
