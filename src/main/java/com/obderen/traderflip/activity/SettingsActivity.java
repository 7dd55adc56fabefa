/*
 * Builds the settings screen, where each preference row opens a dialog or action wired up in
 * onCreate. Account dialogs read current values from the TFUser profile and send changes through
 * RestApi. The steam trade URL and username callbacks then update the local profile and save the
 * returned user data through TFGlobal's user. Sign-out runs a background logout and returns to
 * HomeActivity. The live-environment flag is loaded from SharedPreferences in onCreate and written
 * back when any started activity returns RESULT_OK.
 */
package com.obderen.traderflip.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.obderen.traderflip.R;
import com.obderen.traderflip.activity.totp.OTPProvider;
import com.obderen.traderflip.activity.totp.TOTPClock;
import com.obderen.traderflip.lib.Constants;
import com.obderen.traderflip.lib.Helper;
import com.obderen.traderflip.lib.RestApi;
import com.obderen.traderflip.lib.RestApiCallback;
import com.obderen.traderflip.lib.TFGlobal;
import com.obderen.traderflip.lib.TFUser;
import com.obderen.traderflip.model.UserModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SettingsActivity extends DrawerActivity implements
GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private static final String TAG = "SettingsActivity";

	// constants
	private static final long generateCodeDuration = 5000;

	/**
	 * Overwritten by readSettings in onCreate and persisted by saveSettings under the key
	 * ENV_LIVE, so the true here only matters before onCreate runs.
	 */
	private boolean mLiveEnv = true; // default is live environment
	/**
	 * The activity itself, used for dialogs and toasts inside the anonymous listeners, where a
	 * bare this would refer to the listener.
	 */
	private Context mContext = this;
	private GoogleApiClient mGoogleApiClient;

	// setting menus
	private LinearLayout mNotifPref;
	private LinearLayout mNotifResetPref;
	private LinearLayout mAccountIdsPref;
	private LinearLayout mSteamTradePref;
	private LinearLayout mEmailPref;
	private LinearLayout mUsernamePref;
	private LinearLayout mPasswordPref;
	private LinearLayout mSettingSignOut;

	/**
	 * Built at the end of onCreate with a TOTPClock bound to this activity.
	 */
	OTPProvider otpProvider;
	private Handler generateTimerHandler;
	private Runnable generateTimerRunnable;
	/**
	 * Set to true in onPause, together with clearing the timer handler.
	 */
	private boolean stopGenerate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view must be set before the findViewById calls below, which would otherwise
		// return null.
		setContentView(R.layout.activity_settings);
		super.onCreateDrawer(savedInstanceState);

		// Loads mLiveEnv before any listener is wired, so later code sees the stored value.
		readSettings();

		mSteamTradePref = (LinearLayout) findViewById(R.id.setting_steam_trade);
		mSteamTradePref.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				View inputView = getLayoutInflater().inflate(R.layout.dialog_steam_trade_url, null);
				final EditText inputEdit = (EditText) inputView.findViewById(R.id.input_steam_trade_url);

				String steamTradeUrl = TFUser.getInstance(getApplicationContext()).getUserProfile().getSteamTradeUrl();
				// Prefill only when a URL is stored; an empty value leaves the field as the layout
				// defines it.
				if (steamTradeUrl.length() > 0) {
					inputEdit.setText(steamTradeUrl);
				}

				TextView steamConnectLink = (TextView) inputView.findViewById(R.id.link_steam_connect);
				steamConnectLink.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Helper.showSteamConnect(mContext);
					}
				});

				builder.setView(inputView)
					.setTitle(R.string.settings_steam_trade_url)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								final String text = inputEdit.getText().toString().trim();
								// The trimmed text is sent. On success the same trimmed text goes
								// into the local profile, and TFGlobal's user saves settings
								// rebuilt from the response JSON.
								RestApi.updateSteamTradeUrl(SettingsActivity.this, text, new RestApiCallback() {
									@Override
									public void success(JSONObject data) {
										TFUser.getInstance(getApplicationContext()).getUserProfile().setSteamTradeUrl(text);
										TFGlobal.getInstance(getApplicationContext()).getUser().saveUserSettings(new UserModel(data));
										Toast.makeText(mContext, R.string.success, Toast.LENGTH_LONG).show();
									}
								});
								// Dismissed right after the request is started, without waiting
								// for the response.
								dialog.dismiss();
							}
						})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				builder.create().show();
			}
		});

		mAccountIdsPref = (LinearLayout) findViewById(R.id.setting_account_ids);
		mAccountIdsPref.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The profile is read once when the dialog opens, and the same object saves the
				// ids on OK.
				final UserModel user = TFUser.getInstance().getUserProfile();
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				View containerView = getLayoutInflater().inflate(
						R.layout.dialog_account_ids, null);

				LinearLayout listView = (LinearLayout) containerView.findViewById(R.id.settings_account_ids_list);
				final List<EditText> edits = new ArrayList<>();

				// Label i comes from ACCOUNT_TITLE_ALL and the value from ACCOUNT_PROP_ALL at the
				// same index, so both arrays must line up. With three titles, edits holds three
				// fields in that order.
				for(int i = 0; i < Constants.ACCOUNT_TITLE_ALL.length; i++) {
					TextView text = new TextView(mContext);
					text.setText(Constants.ACCOUNT_TITLE_ALL[i] + ":");
					text.setTextSize(14);
					listView.addView(text);

					EditText edit = new EditText(mContext);
					edit.setInputType(InputType.TYPE_CLASS_TEXT);
					edit.setText(user.getAccountId(Constants.ACCOUNT_PROP_ALL[i]));
					listView.addView(edit);
					edits.add(edit);
				}

				builder.setView(containerView)
					.setTitle(R.string.settings_account_ids)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								List<String> accounts = new ArrayList<>();
								for(int i = 0; i < edits.size(); i++) {
									// Values are taken untrimmed and kept in the same order as
									// edits, so accounts.get(i) belongs to ACCOUNT_PROP_ALL[i].
									// Empty fields are passed as empty strings.
									accounts.add(edits.get(i).getText().toString());
								}
								user.saveAccountIds(mContext, accounts);
							}
						})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						});
				builder.create().show();
			}
		});

		mEmailPref = (LinearLayout) findViewById(R.id.setting_change_email);
		mEmailPref.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				View dialogView = getLayoutInflater().inflate(R.layout.dialog_change_email, null);
				TextView oldEmailText = (TextView) dialogView.findViewById(R.id.old_email);
				oldEmailText.setText(TFUser.getInstance(getApplicationContext()).getUserProfile().getEmail());
				final EditText newEmailInput = (EditText) dialogView.findViewById(R.id.input_new_email);
				builder.setView(dialogView)
					.setTitle(R.string.settings_change_email)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								final String text = newEmailInput.getText().toString().trim();
								String validation = Helper.validateEmail(mContext, text);
								// validateEmail returns an empty string for a valid address;
								// anything else is the message shown in the toast below.
								if (validation.length() == 0) {
									RestApi.changeEmail(SettingsActivity.this, text, new RestApiCallback() {
										@Override
										public void success(JSONObject data) {
											// Only an info dialog is shown here; the local profile
											// email is left as it was.
											Helper.showInfoDialog(mContext, getString(R.string.settings_change_email_success));
										}
									});
									dialog.dismiss();
								} else {
									Toast.makeText(mContext, validation, Toast.LENGTH_LONG).show();
								}
							}
						})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				builder.create().show();
			}
		});

		mUsernamePref = (LinearLayout) findViewById(R.id.setting_change_username);
		mUsernamePref.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				View dialogView = getLayoutInflater().inflate(R.layout.dialog_change_username, null);
				TextView oldUsernameText = (TextView) dialogView.findViewById(R.id.old_username);
				oldUsernameText.setText(TFUser.getInstance(getApplicationContext()).getUserProfile().getUsername());
				final EditText newUsernameInput = (EditText) dialogView.findViewById(R.id.input_new_username);
				builder.setView(dialogView)
					.setTitle(R.string.settings_change_username)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								final String text = newUsernameInput.getText().toString().trim();
								String validation = Helper.validateUsername(mContext, text);
								// Same contract as the email check: an empty result means the
								// username is accepted.
								if (validation.length() == 0) {
									RestApi.changeUsername(SettingsActivity.this, text, new RestApiCallback() {
										@Override
										public void success(JSONObject data) {
											// Mirrors the trade URL flow: local profile first,
											// then the settings rebuilt from the server response.
											TFUser.getInstance(getApplicationContext()).getUserProfile().setUsername(text);
											TFGlobal.getInstance(getApplicationContext()).getUser().saveUserSettings(new UserModel(data));
											Toast.makeText(mContext, R.string.settings_change_username_success, Toast.LENGTH_LONG).show();
										}
									});
									dialog.dismiss();
								} else {
									Toast.makeText(mContext, validation, Toast.LENGTH_LONG).show();
								}
							}
						})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				builder.create().show();
			}
		});

		mPasswordPref = (LinearLayout) findViewById(R.id.setting_change_password);
		mPasswordPref.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				View dialogView = getLayoutInflater().inflate(R.layout.dialog_change_password, null);
				final EditText oldPasswordInput = (EditText) dialogView.findViewById(R.id.input_old_password);
				final EditText newPasswordInput = (EditText) dialogView.findViewById(R.id.input_new_password);
				final EditText confirmationPasswordInput = (EditText) dialogView.findViewById(R.id.input_confirmation_password);
				builder.setView(dialogView)
					.setTitle(R.string.settings_change_password)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Passwords are read untrimmed, and the old password gets no local
								// check before being sent.
								String oldPassword = oldPasswordInput.getText().toString();
								String newPassword = newPasswordInput.getText().toString();
								String confirmationPassword = confirmationPasswordInput.getText().toString();
								String validation = Helper.validatePassword(mContext, newPassword);
								// The mismatch is checked first, so a mismatched pair shows only
								// the mismatch message even if the new password would also fail
								// validation.
								if (!newPassword.equals(confirmationPassword)) {
									Toast.makeText(mContext, R.string.settings_change_password_mismatch, Toast.LENGTH_LONG).show();
								} else if (validation.length() == 0) {
									RestApi.changePassword(SettingsActivity.this, oldPassword, newPassword, new RestApiCallback() {
										@Override
										public void success(JSONObject data) {
											Toast.makeText(mContext, R.string.settings_change_password_success, Toast.LENGTH_LONG).show();
										}
									});
								} else {
									Toast.makeText(mContext, validation, Toast.LENGTH_LONG).show();
								}
								// Runs after all three branches, so the dialog closes whether or
								// not a request was sent.
								dialog.dismiss();
							}
						})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				builder.create().show();
			}
		});

		mNotifPref = (LinearLayout) findViewById(R.id.setting_notification);
		mNotifPref.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final UserModel user = TFUser.getInstance().getUserProfile();

				String[] choices = {"Allow Email", "Allow Mobile"};
				final String[] prefs = {"email", "mobile"};
				// The initial values are replaced from the profile. Index 0 is email and 1 is
				// mobile, matching prefs, so the which passed to the listener indexes prefs
				// directly.
				boolean[] checks = {true, true};
				checks[0] = user.getNotificationsPref("email");
				checks[1] = user.getNotificationsPref("mobile");

				new AlertDialog.Builder(SettingsActivity.this)
					.setTitle(R.string.notifications)
					.setMultiChoiceItems(choices, checks,
							new DialogInterface.OnMultiChoiceClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which,
										boolean isChecked) {
									// Each toggle is saved at once; the Done button only closes
									// the dialog.
									user.setNotificationsPref(mContext, prefs[which], isChecked);
								}
							})
					.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			}
		});

		mNotifResetPref = (LinearLayout) findViewById(R.id.setting_reset_notification);
		// Reset is only offered to a logged-in user; otherwise the row is hidden and gets no
		// listener.
		if (Helper.isLogged()) {
			mNotifResetPref.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(SettingsActivity.this)
						.setTitle(R.string.settings_reset_notifications)
						.setMessage(R.string.settings_reset_notifications_hint)
						.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The stored registration id is cleared before messaging is
									// set up again.
									TFUser.getInstance(mContext).clearRegistrationId();
									TFUser.getInstance(mContext).setupGoogleCloudMessaging();
								}
							})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) { }
							}).show();
				}
			});
		} else {
			mNotifResetPref.setVisibility(View.GONE);
		}

		mSettingSignOut = (LinearLayout) findViewById(R.id.setting_signout);
		// The listener below is attached even when hidden; onResume recomputes visibility each
		// time the screen returns.
		if (TFGlobal.getInstance(getApplicationContext()).getUser().isGuest()) {
			mSettingSignOut.setVisibility(View.GONE);
		}

		mSettingSignOut.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// A new task is built on every click, because an AsyncTask instance can be
				// executed only once. The row is hidden right away so it cannot be tapped again
				// during logout.
				AsyncTask<Void, Void, Void> logoutTask = getLogoutTask();
				logoutTask.execute();
				mSettingSignOut.setVisibility(View.GONE);
			}
		});

		// Either the package versionName or an empty string if the lookup failed.
		String appInfo = getAppVersion();
		TextView settingVersion = (TextView) findViewById(R.id.setting_version);
		settingVersion.setText(appInfo);

		// Created on the main thread, so posted runnables run on the UI thread.
		generateTimerHandler = new Handler();

		otpProvider = new OTPProvider(new TOTPClock(SettingsActivity.this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Visibility is re-evaluated on every resume so the sign-out row follows the current guest
		// state.
		if (TFGlobal.getInstance(getApplicationContext()).getUser().isGuest()) {
			mSettingSignOut.setVisibility(View.GONE);
		} else {
			mSettingSignOut.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		generateTimerHandler.removeCallbacks(null);
		// The flag is raised after the handler call.
		stopGenerate = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any requestCode is accepted; only the result code decides whether mLiveEnv is saved.
		if (resultCode == RESULT_OK) {
			saveSettings();
		}
	}

	/**
	 * Returns the installed versionName. Any exception from the package lookup is logged as a
	 * warning, and the empty default is returned instead.
	 */
	private String getAppVersion() {
		String version = "";

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (Exception e) {
			Log.w(TAG, e.getMessage(), e);
		}

		return version;
	}

	private void readSettings() {
		// Reads ENV_LIVE from the private preferences file, defaulting to true when the key was
		// never written.
		SharedPreferences settings = getSharedPreferences("com.obderen.traderflip.preferences", Context.MODE_PRIVATE);
		mLiveEnv = settings.getBoolean("ENV_LIVE", true);

		Log.d(TAG, "Is Live environment (true/false)? " + mLiveEnv);
	}

	private void saveSettings() {
		SharedPreferences settings = getSharedPreferences("com.obderen.traderflip.preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("ENV_LIVE", mLiveEnv);
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// without reporting failure.
		editor.apply();

		Log.d(TAG, "Saving Live environment (true/false)? " + mLiveEnv);
	}

	/**
	 * Required by GoogleApiClient.ConnectionCallbacks; it does nothing here.
	 */
	@Override
	public void onConnected(Bundle bundle) {
	}

	@Override
	public void onConnectionSuspended(int i) {
	}

	/**
	 * Required by OnConnectionFailedListener; failures are ignored.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	/**
	 * Builds a one-shot logout task. The progress dialog is shown on the UI thread, logout runs on
	 * a background thread, then the dialog is dismissed and HomeActivity is started back on the UI
	 * thread.
	 */
	private AsyncTask<Void, Void, Void> getLogoutTask() {
		return new AsyncTask<Void, Void, Void> () {
			@Override
			protected void onPreExecute() {
				showProgressDialog();
			}
			@Override
			protected Void doInBackground(Void... v) {
				Log.d(TAG, "Logging user out of GF");
				TFGlobal.getInstance(getApplicationContext()).getUser().logout();
				return null;
			}
			@Override
			protected void onPostExecute(Void v) {
				super.onPostExecute(v);
				// The dialog may be null or already closed, so it is dismissed only when it is
				// still showing.
				if (mProgressDialog != null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}

				// go home
				Intent intentHome = new Intent(SettingsActivity.this, HomeActivity.class);
				// With CLEAR_TOP, if HomeActivity is already in the task, the activities above it
				// are finished, including this one when it sits above it.
				intentHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intentHome);
			}
		};
	}
}
