/*
 * Shows the social and in-app sign-in buttons, and turns a successful Facebook or Google login
 * into a LoginProfile passed to the inherited listener's onSuccess. The last chosen platform is
 * kept in shared preferences, so onCreate can rebuild a Facebook profile from a live token, or
 * connect the Google client, without a tap. Both external logins return through onActivityResult.
 * Google results are matched by RC_SIGN_IN and unpacked by handleSignInResult, while every result
 * also goes to the Facebook CallbackManager, whose registered callback calls onFBLoginSuccess.
 * That method starts an asynchronous Graph request, and FBGraphCallback adds the name and email
 * before reporting.
 */
package com.obderen.traderflip.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.obderen.traderflip.R;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInSocialFragment extends SignInFragment implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    public static final String TAG = "SignInSocialFragment";

    /**
     * Request code passed when starting a Google Play services error resolution; only
     * onConnectionFailed uses it.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;

    /**
     * Request code for the Google sign-in activity; onActivityResult parses a Google result only
     * when the returned code is 153.
     */
    public static final int RC_SIGN_IN = 153;

    /**
     * Set once a connection failure has been handled, by starting a resolution or by showing an
     * error; while it stays true, onConnectionFailed skips its body.
     */
    private boolean mResolvingError = false;

    private static final String SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";

    private Button googleLoginButton;
    private Button fbLoginButton;
    private Button steamLoginButton;

    private Button gfAuthLoginButton;
    private Button gfAuthRegisterButton;

    /**
     * Created in onCreate, before onCreateView registers the Facebook callback on it;
     * onActivityResult forwards every result here so the Facebook login result reaches that
     * callback.
     */
    private CallbackManager mCallbackManager;

    /**
     * Built in onCreate with this fragment as the connection and failure listener; connected there
     * only when Google was the last platform, and disconnected in onPause.
     */
    private GoogleApiClient mGoogleApiClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = getActivity().getSharedPreferences("com.obderen.traderflip.preferences", Context.MODE_PRIVATE);
        // Defaults to an empty string when nothing was stored, which matches neither branch below,
        // so a first launch neither restores a session nor connects.
        String loginPlatform = settings.getString("USER_LAST_PLATFORM", "");
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        mCallbackManager = CallbackManager.Factory.create();

        getActivity().setTitle(R.string.sign_in);
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(SERVER_CLIENT_ID)
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Facebook is restored only if a current token with a non-null token string exists; a
        // saved facebook preference without a token falls through and does nothing.
        if (loginPlatform.equals("facebook")
                && accessToken != null && accessToken.getToken() != null) {
            onFBLoginSuccess(accessToken);
        } else if (loginPlatform.equals("google")) {
            // onConnected is empty, so a successful connection only changes what isConnected
            // reports, which onCreateView reads to label the Google button.
            mGoogleApiClient.connect();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_signin, container, false);
        steamLoginButton = (Button) view.findViewById(R.id.steam_login_button);
        steamLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AccessToken.getCurrentAccessToken() != null) {
                    Log.d(TAG, "Log out from Steam");
                } else {
                    Log.d(TAG, "Log in with Steam");
                    SharedPreferences settings = getActivity().getSharedPreferences("com.obderen.traderflip.preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("USER_LAST_PLATFORM", "steam");
                    editor.apply();
                }
            }
        });
        fbLoginButton = (Button) view.findViewById(R.id.facebook_login_button);
        final LoginManager fbLoginManager = LoginManager.getInstance();
        // Inside the anonymous listeners, this refers to the listener object, so the fragment is
        // captured here for logInWithReadPermissions.
        final SignInFragment self = this;
        // Fires when mCallbackManager receives the login result forwarded from onActivityResult;
        // cancellation and errors go straight to the listener.
        fbLoginManager.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "FB login success");
                AccessToken accessToken = loginResult.getAccessToken();
                // get profile
                fbLoginButton.setText(R.string.please_wait);
                // Name and email are not known yet; they arrive later through the Graph request
                // that onFBLoginSuccess starts.
                onFBLoginSuccess(accessToken);
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "FB login canceled");
                mListener.onCancel();
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d(TAG, "FB login error");
                mListener.onFailure(exception);
            }
        });
        // The label reflects any Facebook session that exists when the view is built.
        if (AccessToken.getCurrentAccessToken() != null) {
            fbLoginButton.setText(R.string.sign_out);
        }
        fbLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap toggles the session. With a current token it logs out and restores the
                // sign-in label; otherwise it records facebook as the last platform and starts the
                // login flow.
                if (AccessToken.getCurrentAccessToken() != null) {
                    Log.d(TAG, "Log out from FB");
                    fbLoginManager.logOut();
                    fbLoginButton.setText(R.string.sign_in_with_facebook);
                } else {
                    Log.d(TAG, "Log in with FB");
                    SharedPreferences settings = getActivity().getSharedPreferences("com.obderen.traderflip.preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("USER_LAST_PLATFORM", "facebook");
                    editor.apply();
                    // Asks for public profile, email and friends read permissions; the result
                    // comes back through onActivityResult.
                    fbLoginManager.logInWithReadPermissions(self, Arrays.asList("public_profile", "email", "user_friends"));
                }
            }
        });
        googleLoginButton = (Button) view.findViewById(R.id.google_login_button);
        if (mGoogleApiClient.isConnected()) {
            googleLoginButton.setText(R.string.sign_out);
        }
        googleLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launches the sign-in activity on every tap, whatever the connection state; the
                // result returns under RC_SIGN_IN.
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });
        gfAuthRegisterButton = (Button) view.findViewById(R.id.gf_auth_register);
        gfAuthRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignUpTFAuthFragment gfAuthSignUpFragment = new SignUpTFAuthFragment();
                // Adding the transaction to the back stack lets Back return to this sign-in
                // screen.
                getFragmentManager().beginTransaction()
                        .replace(R.id.signin_layout, gfAuthSignUpFragment)
                        .addToBackStack(null)
                        .commit();
            }
        });
        gfAuthLoginButton = (Button) view.findViewById(R.id.gf_auth_sign_in);
        gfAuthLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onTFAuthSignInClick();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.sign_in);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        fbLoginButton = null;
        googleLoginButton = null;
        gfAuthRegisterButton = null;
        gfAuthLoginButton = null;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult:" + requestCode + ":" + resultCode + ":" + data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(mGoogleApiClient)
        if (requestCode == RC_SIGN_IN) {
            // Unpacks either the account or the failure status from the returned intent.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
        // Runs for every request code, including RC_SIGN_IN; the Facebook SDK dispatches its own
        // login result to the callback registered in onCreateView.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Builds a google LoginProfile from the signed-in account. If sign-in failed or no account
     * came back, it shows a toast and resets the Google button label instead.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess() && result.getSignInAccount() != null) {
            // Signed in successfully, build the profile from the Google account.
            GoogleSignInAccount acct = result.getSignInAccount();
            LoginProfile profile = new LoginProfile("google");
            String fullName = acct.getDisplayName();
            if (fullName != null) {
                // Example: "Ana Maria Lopez" splits into three parts, giving first name Ana and
                // last name Lopez, and the middle part is dropped; a single word such as "Ana"
                // sets only the first name.
                String[] nameArray = fullName.split(" ");
                if (nameArray.length > 0 && nameArray[0] != null) {
                    profile.setFirstName(nameArray[0]);
                    if (nameArray.length > 1 && nameArray[nameArray.length - 1] != null &&
                            !nameArray[nameArray.length - 1].isEmpty()) {
                        profile.setLastName(nameArray[nameArray.length - 1]);
                    }
                }
            }
            if (acct.getPhotoUrl() != null) {
                profile.setPictureUrl(acct.getPhotoUrl().toString());
            }
            profile.setEmail(acct.getEmail());
            // The ID token requested in onCreate through requestIdToken is stored as the profile's
            // access token.
            profile.setAccessToken(acct.getIdToken());
            mListener.onSuccess(profile);
        } else {
            // Sign-in failed, reset the Google button.
            Toast.makeText(getActivity(), "Failed to get token", Toast.LENGTH_SHORT).show();
            // Needs the view to exist, because onDestroyView nulls this button.
            googleLoginButton.setText(R.string.signin_with_google);
        }
    }

    /**
     * Completes a profile made in onFBLoginSuccess with the email and name from the Graph
     * response, then reports it to the listener.
     */
    private class FBGraphCallback implements GraphRequest.GraphJSONObjectCallback {
        private LoginProfile mProfile;

        public FBGraphCallback(LoginProfile profile) {
            mProfile = profile;
        }

        @Override
        public void onCompleted(JSONObject object, GraphResponse response) {
            if (object != null) {
                Log.d(TAG, "JSON: " + object.toString());
                try {
                    // A missing email becomes an empty string instead of raising an exception.
                    mProfile.setEmail(object.optString("email", ""));
                    // getString throws JSONException when name is absent, so the catch below logs
                    // it and onSuccess is never called. The name is split as in
                    // handleSignInResult, keeping only the first and last words.
                    String[] nameArray = object.getString("name").split(" ");
                    if (nameArray.length > 0 && nameArray[0] != null) {
                        mProfile.setFirstName(nameArray[0]);
                        if (nameArray.length > 1 && nameArray[nameArray.length - 1] != null &&
                                !nameArray[nameArray.length - 1].isEmpty()) {
                            mProfile.setLastName(nameArray[nameArray.length - 1]);
                        }
                    }
                    mListener.onSuccess(mProfile);
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
            }
            // The response is logged whether or not a JSON object came back; a null object means
            // the listener is not called at all.
            if (response != null) {
                Log.d(TAG, "response: " + response.toString());
            }
        }
    }

    /**
     * Shared by the saved-session path in onCreate and the login callback. It fills in what the
     * token alone provides, then leaves the rest to the Graph request.
     */
    private void onFBLoginSuccess(AccessToken accessToken) {
        Log.d(TAG, "FB login success");
        LoginProfile profile = new LoginProfile("facebook");
        profile.setAccessToken(accessToken.getToken());
        profile.setUserId(accessToken.getUserId());
        String fbId = accessToken.getUserId();
        // Builds a 320 by 320 picture address from the Facebook user id, without waiting for the
        // Graph call.
        profile.setPictureUrl("https://graph.facebook.com/" + fbId + "/picture?width=320&height=320");

        GraphRequest request;

        // Turns on Facebook SDK request logging for this request and later ones.
        FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
        request = GraphRequest.newMeRequest(accessToken, new FBGraphCallback(profile));
        // Runs asynchronously; FBGraphCallback reports the profile when the response arrives.
        request.executeAsync();
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * On the first resolvable failure it starts a resolution, and otherwise it shows a generic
     * error. Either way mResolvingError is set, so later failures are ignored.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
        if (!mResolvingError) {
            if (connectionResult.hasResolution()) {
                try {
                    mResolvingError = true;
                    connectionResult.startResolutionForResult(getActivity(), REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    // There was an error with the resolution intent. Try again.
                    mGoogleApiClient.connect();
                }
            } else {
                Toast.makeText(getActivity(), R.string.error_occurred, Toast.LENGTH_LONG).show();
                mResolvingError = true;
            }
        }
    }
}
