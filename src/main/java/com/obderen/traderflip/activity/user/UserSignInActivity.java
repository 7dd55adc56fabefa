/*
 * Hosts the sign-in and sign-up screens as fragments swapped inside signin_layout, and carries out
 * the network and storage work those fragments ask for through the two listener interfaces. Social
 * logins, TFAuth sign-in, account creation and profile creation run as AsyncTasks against the
 * shared user object from TFGlobal. Phone, code, password and username requests go through the
 * Volley request queue and share one pattern for error messages. Each flow ends by showing another
 * fragment or dialog (sign-up, challenge, verification) or by finishing with RESULT_OK through
 * transitionToPreviousActivity. Several SharedPreferences files hold the last platform, the saved
 * TFAuth credentials and the verified flag.
 */
package com.obderen.traderflip.activity.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.obderen.traderflip.R;
import com.obderen.traderflip.activity.BaseActivity;
import com.obderen.traderflip.activity.SettingsActivity;
import com.obderen.traderflip.fragment.EnterPhoneFragment;
import com.obderen.traderflip.fragment.EnterVerificationCodeFragment;
import com.obderen.traderflip.fragment.ForgotPasswordFragment;
import com.obderen.traderflip.fragment.ForgotUsernameFragment;
import com.obderen.traderflip.fragment.SignInFragment;
import com.obderen.traderflip.fragment.SignInSocialFragment;
import com.obderen.traderflip.fragment.SignInTFAuthFragment;
import com.obderen.traderflip.fragment.SignUpFragment;
import com.obderen.traderflip.fragment.SignUpListener;
import com.obderen.traderflip.fragment.SignUpTFAuthFragment;
import com.obderen.traderflip.fragment.TOTPChallengeGFAuthFragment;
import com.obderen.traderflip.fragment.TextChallengeGFAuthFragment;
import com.obderen.traderflip.lib.DialogCallback;
import com.obderen.traderflip.lib.Helper;
import com.obderen.traderflip.lib.ObscuredSharedPreferences;
import com.obderen.traderflip.lib.RestApi;
import com.obderen.traderflip.lib.RestApiCallback;
import com.obderen.traderflip.lib.TFGlobal;
import com.obderen.traderflip.lib.TFJsonObjectRequest;
import com.obderen.traderflip.lib.Throttle;
import com.obderen.traderflip.lib.ThrottleCallback;
import com.obderen.traderflip.model.UserModel;

import java.security.KeyStore;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragments in signin_layout call into this activity through SignInFragment.SignInListener and
 * SignUpListener. Most callbacks below swap the fragment in signin_layout, open a dialog or start
 * a request, and the progress dialog inherited from BaseActivity covers the wait.
 */
public class UserSignInActivity extends BaseActivity implements
        SignInFragment.SignInListener,
        SignUpListener {
    public static final String TAG = "UserSignInActivity";
    /**
     * Assigned only when onCreate runs without saved state, so it is not set again after a
     * restore.
     */
    Context mContext;
    KeyStore keyStore;

    // Throttle requests so the user can't spam the verification code form
    Throttle mVerificationResendThrottle = new Throttle(30000);
    /**
     * This is a separate instance from the resend throttle, so submitting codes and resending them
     * are limited independently of each other.
     */
    Throttle mVerificationSubmitThrottle = new Throttle(10000);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any fragment transaction, since every transaction in this
        // class targets R.id.signin_layout inside it.
        setContentView(R.layout.activity_sign_in);

        // Fragments are added only on first creation. After a restore the FragmentManager
        // re-creates the fragment that was in signin_layout, and adding one again would stack a
        // second screen on top of it.
        if (savedInstanceState == null) {
            mContext = this;
            String from = "";
            if ("challenge".equals(from)) {
                Fragment signInFragment = new SignInTFAuthFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.signin_layout, signInFragment).addToBackStack(null).commit();
            }
            else {
                // A user who has an access token, is not a guest and already has a profile needs
                // no sign-in screen. An unverified profile gets the code dialog, and a verified
                // one returns straight to the caller with RESULT_OK.
                if ((TFGlobal.getInstance(getApplicationContext()).getUser().getAccessToken() != null) && !TFGlobal.getInstance(getApplicationContext()).getUser().isGuest()
                        && TFGlobal.getInstance(getApplicationContext()).getUser().getUserProfile() != null) {
                    if (!TFGlobal.getInstance(getApplicationContext()).getUser().getUserProfile().getVerified()) {
                        askVerify();
                    } else {
                        transitionToPreviousActivity();
                    }
                } else {
                    // Everyone else starts at the social sign-in screen: no token, a guest, or no
                    // profile yet.
                    Log.d(TAG, "Creating Social fragment");
                    Fragment signInFragment = new SignInSocialFragment();
                    // Add the fragment to signin_layout
                    getSupportFragmentManager().beginTransaction().add(R.id.signin_layout, signInFragment).commit();
                }
            }
        }
    }

    /**
     * Called by the social sign-in fragment once a provider login succeeds. It records the
     * provider, exchanges the provider token for a session on a background thread, and then picks
     * the next screen from the resulting user state.
     */
    @Override
    public void onSuccess(SignInFragment.LoginProfile profile) {
        // Log things
        Log.i(TAG, "Successfully logged into " + profile.getProvider());
        Log.i(TAG, "Access Token received");
        Log.i(TAG, "UID " + profile.getUserId());

        SharedPreferences settings = getSharedPreferences("com.obderen.traderflip.preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String prevLogin = profile.getProvider();
        // The provider name is stored as the last platform. storeTFAuthInfo overwrites the same
        // key with "email" after TFAuth attempts.
        editor.putString("USER_LAST_PLATFORM", prevLogin);
        editor.apply();

        // Log into GF using the provider's token
        AsyncTask<Void,Void,Boolean> loginTask = new AsyncTask<Void, Void, Boolean>(){
            @Override
            protected void onPreExecute() {
                // The login call blocks, so it runs in doInBackground. The progress dialog covers
                // the wait and is dismissed first thing in onPostExecute.
                mProgressDialog.show();
            }
            @Override
            protected Boolean doInBackground(Void... args) {
                // Perform the actual request
                Boolean result = false;
                // Only "facebook" and "google" lead to a login call. Any other provider string
                // leaves result false and takes the failure path in onPostExecute.
                if (profile.getProvider().equals("facebook")) {
                    Log.d(TAG, "Logging into GF using FB token");
                    result = TFGlobal.getInstance(getApplicationContext()).getUser().loginWithFacebook(profile.getAccessToken());
                }
                else if (profile.getProvider().equals("google")) {
                    Log.d(TAG, "Logging into GF using Google token");
                    result = TFGlobal.getInstance(getApplicationContext()).getUser().loginWithGoogle(profile.getAccessToken());
                }
                return result;
            }
            @Override
            protected void onPostExecute(Boolean result) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // On failure the toast is shown and the activity still finishes, and it reports
                // RESULT_OK because transitionToPreviousActivity sets no other result code.
                if (!result) {
                    // Show error toast message
                    Toast.makeText(UserSignInActivity.this, R.string.network_connection_issue, Toast.LENGTH_LONG).show();
                    // Return to previous activity
                    transitionToPreviousActivity();
                    return;
                }
                // After a good login there are three outcomes. A user who is not signed up gets
                // SignUpFragment prefilled from the provider profile, a signed-up but unverified
                // profile gets the code dialog, and a verified one returns to the caller.
                if (!TFGlobal.getInstance(getApplicationContext()).getUser().isSignedUp()) {
                    SignUpFragment signUpFragment = new SignUpFragment();
                    Bundle args = new Bundle();
                    UserModel newUserProfile = new UserModel();
                    newUserProfile.setEmail(profile.getEmail());
                    newUserProfile.setAvatar(profile.getPictureUrl());
                    newUserProfile.setFirstName(profile.getFirstName());
                    newUserProfile.setLastName(profile.getLastName());
                    newUserProfile.setAvatar(profile.getPictureUrl());
                    // The prefilled UserModel goes to the fragment as a Parcelable argument under
                    // "profile". The transaction is added to the back stack, so Back returns to
                    // the social screen.
                    args.putParcelable("profile", newUserProfile);
                    signUpFragment.setArguments(args);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.signin_layout, signUpFragment)
                            .addToBackStack(null)
                            .commit();
                } else if (!TFGlobal.getInstance(getApplicationContext()).getUser().getUserProfile().getVerified()) {
                    askVerify();
                } else {
                    transitionToPreviousActivity();
                }
            }
        };
        loginTask.execute();
    }

    /**
     * Called when the provider login is abandoned. It only shows a toast and leaves the current
     * fragment in place.
     */
    @Override
    public void onCancel() {
        Log.i(TAG, "User canceled login");
        Toast.makeText(this, R.string.network_connection_issue, Toast.LENGTH_LONG).show();
    }

    /**
     * Logs the exception text and shows the generic error toast. The screen stays as it is, so the
     * user can try again.
     */
    @Override
    public void onFailure(Exception e) {
        Log.i(TAG, "Error occured during login: " + e.toString());
        Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with SignInSocialFragment.RC_SIGN_IN go to the fragment in signin_layout, which
        // must be that SignInSocialFragment for the cast to hold. Other request codes get the
        // default handling.
        if (requestCode == SignInSocialFragment.RC_SIGN_IN) {
            final FragmentManager fm = getSupportFragmentManager();
            SignInSocialFragment fragment = (SignInSocialFragment) fm.findFragmentById(R.id.signin_layout);
            fragment.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Creates a TFAuth account off the main thread. createTFAuth returns null, a non-empty message
     * or an empty string, and onPostExecute handles each of these three cases differently.
     */
    @Override
    public void onTFAuthSignup(final UserModel newUser, final String password) {
        Log.d(TAG, "User signed up: " + newUser.toString());

        // Create the TF auth account
        AsyncTask<Void,Void,String> signUpTask = new AsyncTask<Void, Void, String>(){
            @Override
            protected void onPreExecute() {
                mProgressDialog.show();
            }
            @Override
            protected String doInBackground(Void... args) {
                // Perform the actual request
                return TFGlobal.getInstance(getApplicationContext()).getUser()
                        .createTFAuth(newUser, password);
            }
            @Override
            protected void onPostExecute(String message) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // This runs for all three outcomes, so the email, and the password when saving is
                // on, are kept whichever branch follows.
                storeTFAuthInfo(newUser.getEmail(), password);
                AlertDialog.Builder builder = new AlertDialog.Builder(UserSignInActivity.this);
                // A null message leads to a dialog. Retry calls onCreateProfile with the same
                // model. Cancel closes the dialog and steps back through onBackPressed, which can
                // log out a user who has no profile.
                if (message == null) {
                    builder.setTitle(R.string.profile_creation_error);
                    builder.setMessage(getResources().getString(R.string.profile_creation_error_message));
                    builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            onCreateProfile(newUser);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            onBackPressed();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else if (message.length() > 0) {
                    // Show error toast message
                    Toast.makeText(UserSignInActivity.this, message, Toast.LENGTH_LONG).show();
                }
                else {
                    // Reached only when the message is empty, which counts as success. A non-empty
                    // message was already shown as a toast and the form stays open. The
                    // verification dialog opens with its registration title.
                    askVerify(true);
                }
            }
        };
        signUpTask.execute();
    }

    @Override
    public void onTFAuthSignIn(final String username, final String password) {
        // Plain sign-in with no challenge code. The overloads fill in defaults one at a time: an
        // empty challengeCode, then totpEnable false, retry false and forcePhone false.
        onTFAuthSignIn(username, password, "", false);
    }

    @Override
    public void onTFAuthSignIn(final String username, final String password, final String challengeCode) {
        onTFAuthSignIn(username, password, challengeCode, false);
    }

    @Override
    public void onTFAuthSignIn(final String username, final String password, final String challengeCode, final boolean totpEnable) {
        onTFAuthSignIn(username, password, challengeCode, totpEnable, false);
    }

    @Override
    public void onTFAuthSignIn(final String username, final String password, final String challengeCode, final boolean totpEnable, final boolean retry) {
        onTFAuthSignIn(username, password, challengeCode, totpEnable, retry, false);
    }

    /**
     * Sends the credentials and any challenge code to signInTFAuth and routes the JSON reply. A
     * challenge opens the matching challenge screen or answers a TOTP challenge automatically. A
     * success with no profile opens a sign-up form, an unverified profile gets the code dialog,
     * and a verified one finishes.
     */
    @Override
    public void onTFAuthSignIn(final String username, final String password, final String challengeCode, final boolean totpEnable, final boolean retry, final boolean forcePhone) {
        Log.d(TAG, "User login: " + username);

        // Log into GF with the TF auth credentials
        AsyncTask<Void,Void,JSONObject> loginTask = new AsyncTask<Void, Void, JSONObject>(){
            @Override
            protected void onPreExecute() {
                mProgressDialog.show();
            }
            @Override
            protected JSONObject doInBackground(Void... args) {
                // Perform the actual request
                return TFGlobal.getInstance(getApplicationContext()).getUser().signInTFAuth(username, password, challengeCode);
            }
            @Override
            protected void onPostExecute(JSONObject result) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // Called before the status is checked, so the username, and the password when
                // saving is on, are stored for every reply.
                storeTFAuthInfo(username, password);
                Log.d(TAG, result.optString("status"));
                // A reply with no status is treated as an error. "FAILURE" is handled further
                // down, and any other status means the credentials were accepted.
                if (result.optString("status").isEmpty()) {
                    Toast.makeText(UserSignInActivity.this, R.string.error_occurred, Toast.LENGTH_LONG).show();
                }
                else if (!result.optString("status").isEmpty() && !result.optString("status").equals("FAILURE")) {
                    JSONObject data = result.optJSONObject("data");
                    // A "challenge" object in data means a second factor is needed. Its "method"
                    // picks the screen, and its "phone" value is passed on to that screen.
                    if (data.optJSONObject("challenge") != null) {
                        Fragment loginFragment = getSupportFragmentManager().findFragmentById(R.id.signin_layout);
                        JSONObject challengeJSON = data.optJSONObject("challenge");
                        String challengePhone = challengeJSON.optString("phone");
                        String challengeMethod = challengeJSON.optString("method");

                        // The instanceof checks stop a repeated challenge from pushing a second
                        // copy of a challenge screen that is already showing. When signin_layout
                        // holds no fragment, nothing happens at all.
                        if (loginFragment != null && challengeMethod.equals("phone")) {
                            if (!(loginFragment instanceof TextChallengeGFAuthFragment)) {
                                TextChallengeGFAuthFragment textChallengeGFAuthFragment = TextChallengeGFAuthFragment.newInstance(username, password, challengePhone);
                                getSupportFragmentManager().beginTransaction().replace(R.id.signin_layout, textChallengeGFAuthFragment).addToBackStack(null).commit();
                            }
                        } else if (loginFragment != null && challengeMethod.equals("totp")) {
                            if (!(loginFragment instanceof TOTPChallengeGFAuthFragment)) {
                                String secret = TFGlobal.getInstance(getApplicationContext()).getUser().getTOTPSecret();
                                // With a stored secret the code is generated locally and sign-in
                                // is retried with retry set to true, and that flag stops any
                                // recursion. If the automatic attempt draws another TOTP
                                // challenge, the retry condition shows the manual entry screen
                                // instead of generating again. If it ends in FAILURE, the branch
                                // further down does the same. An empty secret goes straight to
                                // manual entry.
                                if (secret.isEmpty() || retry) {
                                    TOTPChallengeGFAuthFragment totpChallengeGFAuthFragment = TOTPChallengeGFAuthFragment.newInstance(username, password, challengePhone);
                                    getSupportFragmentManager().beginTransaction().replace(R.id.signin_layout, totpChallengeGFAuthFragment).addToBackStack(null).commit();
                                } else {
                                    String token = TFGlobal.getInstance(getApplicationContext()).getUser().generateTOTPToken(secret);
                                    onTFAuthSignIn(username, password, token, true, true);
                                }
                            }
                        }
                    } else if (TFGlobal.getInstance(getApplicationContext()).getUser().getUserProfile() == null) {
                        // Email users sign up through TF auth
                        if (TFGlobal.getInstance(UserSignInActivity.this).getUser().getLastPlatform().equals("email")) {
                            // Chosen when the last platform is "email". This is the same sign-up
                            // screen that onRegisterPress opens.
                            SignUpTFAuthFragment gfAuthSignUpFragment = new SignUpTFAuthFragment();
                            getSupportFragmentManager().beginTransaction().replace(R.id.signin_layout, gfAuthSignUpFragment).addToBackStack(null).commit();
                        }
                        else {
                            // New users sign up
                            SignUpFragment gfSignUpFragment = new SignUpFragment();
                            getSupportFragmentManager().beginTransaction().replace(R.id.signin_layout, gfSignUpFragment).addToBackStack(null).commit();
                        }
                    } else if (!TFGlobal.getInstance(getApplicationContext()).getUser().getUserProfile().getVerified()) {
                        // Signed in with a profile that is not yet verified, so the code dialog
                        // opens in its non-registration form.
                        askVerify();
                    } else {
                        if (totpEnable) {
                        }
                        // Verified user with no challenge pending, so the activity returns to the
                        // caller with RESULT_OK.
                        transitionToPreviousActivity();
                    }
                } else if (result.optString("status").equals("FAILURE") && retry) {
                    // A FAILURE on an automatic TOTP attempt (retry true) falls back to manual
                    // TOTP entry. The phone argument is empty because there is no challenge data
                    // in a FAILURE reply.
                    TOTPChallengeGFAuthFragment totpChallengeGFAuthFragment = TOTPChallengeGFAuthFragment.newInstance(username, password, "");
                    getSupportFragmentManager().beginTransaction().replace(R.id.signin_layout, totpChallengeGFAuthFragment).addToBackStack(null).commit();
                } else if (!result.optString("message").isEmpty()) {
                    // Any other FAILURE shows the server's message. If the message is empty,
                    // nothing is shown and the form stays as it is.
                    Toast.makeText(UserSignInActivity.this, result.optString("message"), Toast.LENGTH_LONG).show();
                }
            }
        };
        loginTask.execute();
    }

    /**
     * Creates the user profile in the background through signUp. On success an unverified profile
     * goes to phone entry through onReenterPhone rather than to the code dialog. A verified
     * profile, or no profile at all, finishes with RESULT_OK.
     */
    @Override
    public void onCreateProfile(final UserModel newUser) {
        Log.d(TAG, "User signed up: " + newUser.toString());

        // Create the GF profile
        AsyncTask<Void,Void,Boolean> signUpTask = new AsyncTask<Void, Void, Boolean>(){
            @Override
            protected void onPreExecute() {
                mProgressDialog.show();
            }
            @Override
            protected Boolean doInBackground(Void... args) {
                // Perform the actual request
                return TFGlobal.getInstance(getApplicationContext()).getUser().signUp(newUser);
            }
            @Override
            protected void onPostExecute(Boolean result) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // On failure this shows the same retry dialog as the null case in onTFAuthSignup.
                // Retry reruns this method with the same model, and Cancel steps back.
                if (!result) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UserSignInActivity.this);
                    builder.setTitle(R.string.profile_creation_error);
                    builder.setMessage(getResources().getString(R.string.profile_creation_error_message));
                    builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            onCreateProfile(newUser);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            onBackPressed();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else if (TFGlobal.getInstance(getApplicationContext()).getUser().getUserProfile() != null && !TFGlobal.getInstance(getApplicationContext()).getUser().getUserProfile().getVerified()) {
                    onReenterPhone();
                } else {
                    transitionToPreviousActivity();
                }
            }
        };
        signUpTask.execute();
    }

    /**
     * Entry points for fragments. Each one replaces signin_layout with a new screen and records
     * the step on the back stack, so Back returns to the previous form.
     */
    public void onRegisterPress() {
        SignUpTFAuthFragment gfAuthFragment = new SignUpTFAuthFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.signin_layout, gfAuthFragment).addToBackStack(null).commit();
    }

    public void onLoginPress() {
        SignInTFAuthFragment gfAuthFragment = new SignInTFAuthFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.signin_layout, gfAuthFragment).addToBackStack(null).commit();
    }

    /**
     * The credentials and phone reach the fragment through newInstance, the same way the phone
     * challenge branch of onTFAuthSignIn builds it.
     */
    public void onTextChallengePress(String username, String password, String challengePhone) {
        TextChallengeGFAuthFragment textChallengeGFAuthFragment = TextChallengeGFAuthFragment.newInstance(username, password, challengePhone);
        getSupportFragmentManager().beginTransaction().replace(R.id.signin_layout, textChallengeGFAuthFragment).addToBackStack(null).commit();
    }

    /**
     * Asks the server to send a code to phoneNumber with a POST to account/me/verify. On SUCCESS
     * the code entry screen replaces phone entry, using the number as the server echoes it back in
     * data.
     */
    @Override
    public void onVerifyPhone(final String phoneNumber){
        Log.d(TAG, "User verify phone: " + phoneNumber);

        mProgressDialog.show();

        HashMap<String, String> params = new HashMap<>();
        params.put("number", phoneNumber);

        String url = TFGlobal.getInstance(getApplicationContext()).getConfig().getBaseUrl() + "account/me/verify";

        TFJsonObjectRequest req = new TFJsonObjectRequest(this, Request.Method.POST, url,
                new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // toString(4) can throw JSONException, which is why the success
                            // handling sits in a try block. The finally block dismisses the
                            // progress dialog for any status, including non-SUCCESS replies that
                            // show nothing.
                            VolleyLog.d("Response:%n %s", response.toString(4));
                            if (response.optString("status").equals("SUCCESS")) {
                                JSONObject data = response.optJSONObject("data");
                                String number = data.optString("number");

                                EnterVerificationCodeFragment enterCodeFragment = new EnterVerificationCodeFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("mPhoneNumber", number);
                                enterCodeFragment.setArguments(bundle);
                                // Unlike most transactions in this class, this replace is not
                                // added to the back stack.
                                getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.signin_layout, enterCodeFragment).commit();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            if (mProgressDialog != null && mProgressDialog.isShowing())
                            {
                                mProgressDialog.dismiss();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (mProgressDialog != null && mProgressDialog.isShowing())
                        {
                            mProgressDialog.dismiss();
                        }
                        VolleyLog.e("Error: ", error.getMessage());
                        // The error text is chosen in this order: a non-empty error.message from a
                        // JSON body, otherwise the generic error string, and the connection-issue
                        // string when no response arrived at all. For a body of
                        // {"error":{"message":"Bad number"}} the toast reads "Bad number". A body
                        // that is not JSON, or has no error.message, keeps the generic text.
                        NetworkResponse response = error.networkResponse;

                        String message = getString(R.string.error_occurred);
                        if (response != null) {
                            try {
                                String jsonError = new String(response.data);
                                JSONObject res = new JSONObject(jsonError);

                                String s = res.getJSONObject("error").getString("message");
                                if (!s.isEmpty()) {
                                    message = s;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            message = getString(R.string.network_connection_issue);
                        }
                        Toast.makeText(UserSignInActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });

        Log.d(TAG, "Adding request to queue: POST " + url);
        Log.d(TAG, "Sending invite to " + phoneNumber);
        TFGlobal.getInstance(getApplicationContext()).getRequestQueue().add(req);
    }

    /**
     * Confirms the code with a PUT to account/me/verify/<phoneNumber>. On SUCCESS it sets the
     * verified flag before finishing with RESULT_OK.
     */
    @Override
    public void onVerifyCode(final String code, final String phoneNumber){
        Log.d(TAG, "User verify code: " + code);

        mProgressDialog.show();

        HashMap<String, String> params = new HashMap<>();
        params.put("code", code);

        String url = TFGlobal.getInstance(getApplicationContext()).getConfig().getBaseUrl() + "account/me/verify/" + phoneNumber;

        TFJsonObjectRequest req = new TFJsonObjectRequest(this, Request.Method.PUT, url,
                new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            VolleyLog.d("Response:%n %s", response.toString(4));
                            if (response.optString("status").equals("SUCCESS")) {
                                // The flag goes into the profile preferences file, not the general
                                // preferences file that holds USER_LAST_PLATFORM.
                                SharedPreferences prefs = getSharedPreferences("com.obderen.traderflip.profile",
                                        Context.MODE_PRIVATE);
                                Log.d(TAG, "Saving profile to shared prefs");
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("verified", true);
                                editor.apply();
                                // The in-memory profile is updated as well as the stored flag, so
                                // checks on getVerified() in this process see the new state. The
                                // submit path in askVerify saves through saveUserSettings instead.
                                TFGlobal.getInstance(getApplicationContext()).getUser().getUserProfile().setVerified(true);

                                transitionToPreviousActivity();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            if (mProgressDialog != null && mProgressDialog.isShowing())
                            {
                                mProgressDialog.dismiss();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.e("Error: ", error.getMessage());
                        if (mProgressDialog != null && mProgressDialog.isShowing())
                        {
                            mProgressDialog.dismiss();
                        }
                        // Uses the same message rule as the error handler in onVerifyPhone.
                        NetworkResponse response = error.networkResponse;

                        String message = getString(R.string.error_occurred);
                        if (response != null) {
                            try {
                                String jsonError = new String(response.data);
                                JSONObject res = new JSONObject(jsonError);

                                String s = res.getJSONObject("error").getString("message");
                                if (!s.isEmpty()) {
                                    message = s;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            message = getString(R.string.network_connection_issue);
                        }
                        Toast.makeText(UserSignInActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });

        Log.d(TAG, "Adding request to queue: POST " + url);
        Log.d(TAG, "Sending invite to " + code);
        TFGlobal.getInstance(getApplicationContext()).getRequestQueue().add(req);
    }

    /**
     * Asks for confirmation first. Only OK sends the POST to account/me/verify with call_me set to
     * "true", and Cancel sends nothing. No progress dialog is shown for this request, and the
     * confirmation dialog is dismissed right after queueing, before any reply arrives.
     */
    @Override
    public void onCallVerify(final String phoneNumber){
        AlertDialog.Builder builder = new AlertDialog.Builder(UserSignInActivity.this);
        builder.setTitle(R.string.phone_verification);
        builder.setMessage(getResources().getString(R.string.phone_verification_confirm, phoneNumber));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                HashMap<String, String> params = new HashMap<>();
                params.put("number", phoneNumber);
                params.put("call_me", "true");

                String url = TFGlobal.getInstance(getApplicationContext()).getConfig().getBaseUrl() + "account/me/verify";

                // Built with the application context rather than the activity, unlike the other
                // requests in this class.
                TFJsonObjectRequest req = new TFJsonObjectRequest(getApplicationContext(), Request.Method.POST, url,
                        new JSONObject(params),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    VolleyLog.d("Response:%n %s", response.toString(4));
                                    if (response.optString("status").equals("SUCCESS")) {
                                        Toast.makeText(UserSignInActivity.this, getResources().getString(R.string.phone_verification_call_alert, phoneNumber), Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.e("Error: ", error.getMessage());
                        NetworkResponse response = error.networkResponse;

                        String message = getString(R.string.error_occurred);
                        if (response != null) {
                            // Known status codes get fixed texts: 409 means already verified, 400
                            // an invalid number, 401 unauthenticated. Any other code falls back to
                            // error.message from the JSON body, or to the generic text. For
                            // example, a 500 with {"error":{"message":"Down"}} shows "Down".
                            switch (response.statusCode) {
                                case 409:
                                    message = getString(R.string.error_number_already_verified);
                                    break;
                                case 400:
                                    message = getString(R.string.invalid_number);
                                    break;
                                case 401:
                                    message = getString(R.string.unauthenticated);
                                    break;
                                default:
                                    String jsonError = new String(response.data);
                                    try {
                                        JSONObject res = new JSONObject(jsonError);
                                        String s = res.getJSONObject("error").getString("message");
                                        if (!s.isEmpty()) {
                                            message = s;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                            }
                        } else {
                            message = getString(R.string.network_connection_issue);
                        }
                        Toast.makeText(UserSignInActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });

                Log.d(TAG, "Adding request to queue: POST " + url);
                Log.d(TAG, "Sending invite to " + phoneNumber);
                TFGlobal.getInstance(getApplicationContext()).getRequestQueue().add(req);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows the verification code dialog. isRegistration only selects the title: it is true after
     * a new TFAuth account and false for an existing unverified user.
     */
    public void askVerify(boolean isRegistration) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_verify_code, null);
        final EditText codeInput = dialogView.findViewById(R.id.input_verify_code);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(dialogView)
                // Add action buttons
                .setTitle(isRegistration ? R.string.signup_verify_title : R.string.signup_verify_code)
                .setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                    // The empty listeners only make the Submit and Resend buttons exist. What
                    // those buttons actually do is attached after show() further down.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setNeutralButton(R.string.resend_verfication, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel leaves through transitionToMain from BaseActivity instead of
                        // returning a result to the caller.
                        transitionToMain();
                    }
                });

        final AlertDialog dialog = builder.create();
        dialog.show();

        // Button handlers are set after show() so the dialog stays open on click
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final String text = codeInput.getText().toString().trim();
                // Blank or whitespace-only input does nothing and keeps the dialog open. Otherwise
                // the submit throttle decides whether the request goes out.
                if (text.length() > 0) {
                    mVerificationSubmitThrottle.attempt(UserSignInActivity.this, new ThrottleCallback() {
                        @Override
                        public void success() {
                            RestApi.verifyApp(UserSignInActivity.this, text, new RestApiCallback() {
                                @Override
                                public void success(JSONObject data) {
                                    // The dialog is dismissed only on this success path, so while
                                    // no success arrives it stays open for another code. The
                                    // success dialog's positive button opens SettingsActivity on
                                    // top of this activity.
                                    TFGlobal.getInstance(getApplicationContext()).getUser().getUserProfile().setVerified(true);
                                    TFGlobal.getInstance(getApplicationContext()).getUser().saveUserSettings(TFGlobal.getInstance(getApplicationContext()).getUser().getUserProfile());
                                    dialog.dismiss();
                                    Helper.showSuccessDialog(UserSignInActivity.this, getString(R.string.signup_verify_code_success), new DialogCallback() {
                                        @Override
                                        public void positive() {
                                            // Open the settings page
                                            Intent intent = new Intent(UserSignInActivity.this, SettingsActivity.class);
                                            startActivity(intent);
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            }
        });
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Resend passes through the resend throttle before sendVerification. It is limited
                // independently of Submit.
                mVerificationResendThrottle.attempt(UserSignInActivity.this, new ThrottleCallback() {
                    @Override
                    public void success() {
                        sendVerification();
                    }
                });
            }
        });
    }

    /**
     * No-argument form for existing users, used by onCreate, onSuccess and onTFAuthSignIn.
     */
    public void askVerify() {
        askVerify(false);
    }

    /**
     * Asks the server to email a verification code to the profile's email, using getApiHostUrl
     * rather than getBaseUrl. It needs a loaded profile, because the email comes from
     * getUserProfile().
     */
    public void sendVerification() {
        final String email = TFGlobal.getInstance(getApplicationContext()).getUser().getUserProfile().getEmail();
        String url = TFGlobal.getInstance(this).getConfig().getApiHostUrl() + "user/send_verification";
        JSONObject params = new JSONObject();
        try {
            params.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mProgressDialog.show();

        TFJsonObjectRequest req = new TFJsonObjectRequest(this, Request.Method.POST, url,
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            VolleyLog.d("Response:%n %s", response.toString(4));
                            if (response.optString("status").equals("SUCCESS")) {
                                Toast.makeText(UserSignInActivity.this, getString(R.string.verification_email_sent, email), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            if (mProgressDialog != null && mProgressDialog.isShowing())
                            {
                                mProgressDialog.dismiss();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                if (mProgressDialog != null && mProgressDialog.isShowing())
                {
                    mProgressDialog.dismiss();
                }
                NetworkResponse response = error.networkResponse;

                // Uses the same message rule as the error handler in onVerifyPhone.
                String message = getString(R.string.error_occurred);
                if (response != null) {
                    try {
                        String jsonError = new String(response.data);
                        JSONObject res = new JSONObject(jsonError);

                        String s = res.getJSONObject("error").getString("message");
                        if (!s.isEmpty()) {
                            message = s;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    message = getString(R.string.network_connection_issue);
                }
                Toast.makeText(UserSignInActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });

        Log.d(TAG, "Adding request to queue: POST " + url);
        TFGlobal.getInstance(getApplicationContext()).getRequestQueue().add(req);
    }

    /**
     * Requests a password reset for account, delivered as sendAs, with a captcha_token taken from
     * Helper. On SUCCESS a dialog says where the reset went, and the screen returns to TFAuth
     * sign-in.
     */
    @Override
    public void sendForgotPassword(String account, final String sendAs){
        JSONObject params = new JSONObject();
        try {
            params.put("email", account);
            params.put("send_as", sendAs);
            params.put("captcha_token", Helper.getBypassToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mProgressDialog.show();

        String url = TFGlobal.getInstance(getApplicationContext()).getConfig().getBaseUrl() + "user/forgot_password";

        TFJsonObjectRequest req = new TFJsonObjectRequest(this, Request.Method.POST, url,
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            VolleyLog.d("Response:%n %s", response.toString(4));
                            if (response.optString("status").equals("SUCCESS")) {
                                String sent = "";
                                // Only "text" maps to the SMS wording. "email" and any other value
                                // read as sent to the email. For example, sendAs "text" fills
                                // password_reset_desc with via_sms.
                                switch (sendAs) {
                                    case "email":
                                        sent = getString(R.string.to_your_email);
                                        break;
                                    case "text":
                                        sent = getString(R.string.via_sms);
                                        break;
                                    default:
                                        sent = getString(R.string.to_your_email);
                                        break;
                                }
                                String passwordDesc = getString(R.string.password_reset_desc, sent);
                                // The dialog is shown first and the fragment is replaced
                                // afterwards. The dialog has its own window, so it stays visible
                                // over the new sign-in screen.
                                new AlertDialog.Builder(UserSignInActivity.this)
                                        .setTitle(R.string.password_reset)
                                        .setMessage(passwordDesc)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .create()
                                        .show();
                                // Go back to sign in
                                Fragment signInFragment = new SignInTFAuthFragment();
                                // Added to the back stack, so Back from the new sign-in screen
                                // returns to the forgot-password form.
                                getSupportFragmentManager().beginTransaction().replace(R.id.signin_layout, signInFragment).addToBackStack(null).commit();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            if (mProgressDialog != null && mProgressDialog.isShowing())
                            {
                                mProgressDialog.dismiss();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                if (mProgressDialog != null && mProgressDialog.isShowing())
                {
                    mProgressDialog.dismiss();
                }
                NetworkResponse response = error.networkResponse;

                // Uses the same message rule as the error handler in onVerifyPhone.
                String message = getString(R.string.error_occurred);
                if (response != null) {
                    try {
                        String jsonError = new String(response.data);
                        JSONObject res = new JSONObject(jsonError);

                        String s = res.getJSONObject("error").getString("message");
                        if (!s.isEmpty()) {
                            message = s;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    message = getString(R.string.network_connection_issue);
                }
                Toast.makeText(UserSignInActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });

        Log.d(TAG, "Adding request to queue: POST " + url);
        TFGlobal.getInstance(getApplicationContext()).getRequestQueue().add(req);
    }

    /**
     * Looks up the account for phoneNumber with a POST to getGFAuthUrl() + "/findme/" +
     * phoneNumber. On SUCCESS it shows the username recovery dialog and returns to TFAuth sign-in,
     * like sendForgotPassword.
     */
    @Override
    public void sendForgotUsername(String phoneNumber){
        String url = TFGlobal.getInstance(getApplicationContext()).getConfig().getGFAuthUrl() + "/findme/" + phoneNumber;

        mProgressDialog.show();

        // This constructor takes no JSON body, unlike the other requests in this class.
        TFJsonObjectRequest req = new TFJsonObjectRequest(this, Request.Method.POST, url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            VolleyLog.d("Response:%n %s", response.toString(4));
                            if (response.optString("status").equals("SUCCESS")) {
                                new AlertDialog.Builder(UserSignInActivity.this)
                                        .setTitle(R.string.username_recovery)
                                        .setMessage(R.string.username_popup_desc)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .create()
                                        .show();
                                // Go back to sign in
                                Fragment signInFragment = new SignInTFAuthFragment();
                                getSupportFragmentManager().beginTransaction().replace(R.id.signin_layout, signInFragment).addToBackStack(null).commit();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            if (mProgressDialog != null && mProgressDialog.isShowing())
                            {
                                mProgressDialog.dismiss();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                if (mProgressDialog != null && mProgressDialog.isShowing())
                {
                    mProgressDialog.dismiss();
                }
                NetworkResponse response = error.networkResponse;

                // Uses the same message rule as the error handler in onVerifyPhone.
                String message = getString(R.string.error_occurred);
                if (response != null) {
                    try {
                        String jsonError = new String(response.data);
                        JSONObject res = new JSONObject(jsonError);

                        String s = res.getJSONObject("error").getString("message");
                        if (!s.isEmpty()) {
                            message = s;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    message = getString(R.string.network_connection_issue);
                }
                Toast.makeText(UserSignInActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });

        Log.d(TAG, "Adding request to queue: POST " + url);
        TFGlobal.getInstance(getApplicationContext()).getRequestQueue().add(req);
    }

    @Override
    public void onReenterPhone() {
        // onBackPressed treats this fragment specially and finishes the whole activity when Back
        // is pressed on it.
        EnterPhoneFragment enterPhoneFragment = new EnterPhoneFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.signin_layout, enterPhoneFragment).addToBackStack(null).commit();
    }

    @Override
    public void onForgotPassword() {
        ForgotPasswordFragment forgotPasswordFragment = new ForgotPasswordFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.signin_layout, forgotPasswordFragment).addToBackStack(null).commit();
    }

    @Override
    public void onForgotUsername() {
        ForgotUsernameFragment forgotUsernameFragment = new ForgotUsernameFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.signin_layout, forgotUsernameFragment).addToBackStack(null).commit();
    }

    @Override
    public void onTFAuthSignInClick() {
        // Prefills the TFAuth sign-in form. Account and password are read through
        // ObscuredSharedPreferences, the same wrapper storeTFAuthInfo writes them with. The save
        // flag is read raw, matching onSaveInfoClick, which writes it raw. Missing values default
        // to "" and false.
        SharedPreferences prefs = getSharedPreferences("com.obderen.traderflip.tfauth", Context.MODE_PRIVATE);
        SharedPreferences obscuredPrefs = new ObscuredSharedPreferences(this, prefs);
        String username = obscuredPrefs.getString("TFAuthAccount", "");
        String password = obscuredPrefs.getString("TFAuthPassword", "");
        boolean saveInfo = prefs.getBoolean("TFAuthSaveInfo", false);

        SignInTFAuthFragment gfAuthSignInFragment = SignInTFAuthFragment.newInstance(username, password, saveInfo);
        getSupportFragmentManager().beginTransaction().replace(R.id.signin_layout, gfAuthSignInFragment).addToBackStack(null).commit();
    }

    /**
     * Called after every TFAuth sign-in or sign-up reply. It marks "email" as the last platform
     * and always stores the account, but stores the password only when the save flag is on. With
     * the flag off an empty password is written, which replaces any saved one. For example, flag
     * false and password "pw1" store "", so the next form shows only the account.
     */
    public void storeTFAuthInfo(String email, String password) {
        SharedPreferences prefs = getSharedPreferences("com.obderen.traderflip.tfauth", Context.MODE_PRIVATE);
        boolean saveInfo = prefs.getBoolean("TFAuthSaveInfo", false);

        // Save last platform
        SharedPreferences settings = getSharedPreferences("com.obderen.traderflip.preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("USER_LAST_PLATFORM", "email");
        editor.apply();

        if (!saveInfo) {
            password = "";
        }
        // Obscured storage
        SharedPreferences preferences = new ObscuredSharedPreferences(this, getSharedPreferences("com.obderen.traderflip.tfauth", Context.MODE_PRIVATE));
        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putString("TFAuthPassword", password);
        prefEditor.putString("TFAuthAccount", email);
        prefEditor.apply();
    }

    @Override
    public void onSaveInfoClick(boolean saveInfo) {
        // Stores the save-credentials choice unobscured. storeTFAuthInfo reads it on each later
        // attempt to decide whether to keep the password.
        SharedPreferences prefs = getSharedPreferences("com.obderen.traderflip.tfauth", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("TFAuthSaveInfo", saveInfo);
        editor.apply();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed pops the fragment back stack or, when the stack is empty, finishes
        // the activity, and checkLogout runs either way. On EnterPhoneFragment the activity is
        // finished outright after the pop, so Back from phone entry leaves sign-in entirely.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.signin_layout);
        if (currentFragment != null && currentFragment instanceof EnterPhoneFragment) {
            super.onBackPressed();
            checkLogout();
            finish();
        } else {
            super.onBackPressed();
            checkLogout();
        }
    }

    private void clearBackStack() {
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        for (int i = 0; i < backStackCount; i++) {
            int backStackId = getSupportFragmentManager().getBackStackEntryAt(i).getId();
            getSupportFragmentManager().popBackStack(backStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void checkLogout(){
        // Log out signed-in users who have no profile yet
        if (!TFGlobal.getInstance(getApplicationContext()).getUser().isGuest() &&
                TFGlobal.getInstance(getApplicationContext()).getUser().getUserProfile() == null) {
            // Runs after every Back press. The logout call blocks, so it runs in an AsyncTask with
            // no UI step, and nothing is shown when it completes.
            AsyncTask<Void,Void,Void> logoutTask = new AsyncTask<Void, Void, Void>(){
                @Override
                protected Void doInBackground(Void... args) {
                    // Perform the actual request
                    Log.d(TAG, "Logging user out of GF");
                    TFGlobal.getInstance(getApplicationContext()).getUser().logout();
                    return null;
                }
            };
            logoutTask.execute();
        }
    }

    /**
     * Finishes with RESULT_OK and an empty Intent, so the caller gets nothing beyond the result
     * code. It is used for successful sign-ins and also for the failed social login in onSuccess.
     */
    private void transitionToPreviousActivity() {
        // Return success result to the activity that started this activity
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }
}
