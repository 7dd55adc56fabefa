/*
 * Screen that confirms an email address by submitting the verification code the server sent to it.
 * The address comes from the launching intent or, after recreation, from saved state. It is shown
 * in the description text and reused by the resend action. A text watcher strips spaces from the
 * code and switches the confirm button between enabled and disabled. Confirm sends the code as a
 * PUT, and resend POSTs the address, both to the same endpoint. A SUCCESS status from the PUT
 * returns RESULT_OK with the email and closes the screen. Failures show a toast with the server's
 * error message, a generic message or a network message.
 */
package com.obderen.traderflip.activity.user;

import android.app.Activity;
import android.content.Intent;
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
import com.obderen.traderflip.lib.TFGlobal;
import com.obderen.traderflip.lib.TFJsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEmailConfirmActivity extends BaseActivity {
    public static final String TAG = "EmailConfirmActivity";
    /**
     * Key under which the email is read from the launching intent and saved instance state;
     * verifyEmail puts the result extra under the same string written as a literal.
     */
    public static final String EMAIL_PARAM = "userEmailParam";

    EditText verificationCodeView;
    TextView confirmButton;
    /**
     * Tracks whether the confirm button currently has a click listener, so enableButton and
     * disableButton act only on a real state change and never attach a second listener.
     */
    boolean buttonEnabled;

    /**
     * Starts empty and stays empty if the launching intent carries no email extra.
     */
    String mEmail = "";

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saving the email lets onCreate restore it on recreation without depending on the intent.
        savedInstanceState.putString(UserEmailConfirmActivity.EMAIL_PARAM, mEmail);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_email_confirm);

        verificationCodeView = (EditText) findViewById(R.id.confirm_verification_code);
        confirmButton = (TextView) findViewById(R.id.confirm_button);
        // The button starts with no click listener; it only gets one once the watcher sees a
        // non-empty code.
        buttonEnabled = false;

        if (savedInstanceState != null) {
            // On recreation the saved value takes precedence over the intent extra.
            mEmail = savedInstanceState.getString(UserEmailConfirmActivity.EMAIL_PARAM);
        } else {
            Intent intent = getIntent();
            // This guard keeps mEmail as an empty string instead of null when the extra is
            // missing.
            if (intent.getStringExtra(UserEmailConfirmActivity.EMAIL_PARAM) != null) {
                mEmail = intent.getStringExtra(UserEmailConfirmActivity.EMAIL_PARAM);
            }
        }

        TextView description = (TextView)findViewById(R.id.email_verification_description);
        description.setText(getString(R.string.enter_email_verification_description, mEmail));

        verificationCodeView.addTextChangedListener(new TextWatcher() {
            // Last raw text this watcher handled, used to skip the callback fired by its own
            // setText.
            private String current;

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String inputs = s.toString();
                // The listener is removed before setText so the rewrite does not re-enter this
                // method, then it is re-added. For example, typing "12 3" sets current to "12 3",
                // writes "123" and puts the cursor at 3.
                if (!inputs.equals(current)) {
                    verificationCodeView.removeTextChangedListener(this);
                    // remove space
                    this.current = inputs;
                    String formatted = inputs.replaceAll(" ", "");
                    verificationCodeView.setText(formatted);
                    // setText resets the selection, so the cursor is moved back to the end of the
                    // stripped text.
                    verificationCodeView.setSelection(formatted.length());
                    verificationCodeView.addTextChangedListener(this);

                    // The decision uses the stripped text, so input made only of spaces, such as "
                    // ", becomes "" and disables the button.
                    if (formatted.length() > 0) {
                        enableButton();
                    } else {
                        disableButton();
                    }
                }
            }
        });

        TextView resendButton = (TextView) findViewById(R.id.resend_code_button);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resends to the email held at click time.
                sendCode(mEmail);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        hideKeyboard();
    }

    /**
     * Applies the same enable/disable rule from the current field contents, using trim instead of
     * removing every space.
     */
    public void validateButton() {
        String code = verificationCodeView.getText().toString().trim();
        if (code.isEmpty()) {
            disableButton();
        } else {
            enableButton();
        }
    }

    public void enableButton() {
        if (!buttonEnabled) {
            confirmButton.setBackgroundColor(getResources().getColor(R.color.app_primary));
            // The listener reads the field when clicked, so the submitted code is whatever is
            // typed at that moment, trimmed.
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    verifyEmail(verificationCodeView.getText().toString().trim());
                }
            });

            buttonEnabled = true;
        }
    }

    public void disableButton() {
        if (buttonEnabled) {
            confirmButton.setBackgroundColor(getResources().getColor(R.color.lighter_gray));
            // Clearing the listener makes clicks on the gray button do nothing.
            confirmButton.setOnClickListener(null);

            buttonEnabled = false;
        }
    }

    /**
     * Asks the server to send a new code to the given address by POSTing it as "email"; on a
     * SUCCESS status it shows a toast naming the address.
     */
    private void sendCode(final String email) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);

        // Display progress dialog
        mProgressDialog.show();

        // The endpoint is built on the configured base URL, and verifyEmail uses the same path.
        String url = TFGlobal.getInstance(getApplicationContext()).getConfig().getBaseUrl() + "account/me/verify/email";
        TFJsonObjectRequest jsonObjReq = new TFJsonObjectRequest(this, Request.Method.POST,
                url, new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // toString(4) can throw JSONException, which is why this block is
                            // wrapped; the finally step dismisses the dialog whatever happens.
                            VolleyLog.d("Response:%n %s", response.toString(4));
                            String status = response.optString("status");
                            // optString gives "" for a missing status, so any non-SUCCESS reply
                            // only dismisses the dialog, with no message.
                            if (status.equals("SUCCESS")) {
                                Toast.makeText(UserEmailConfirmActivity.this, getString(R.string.verification_code_sent, email), Toast.LENGTH_LONG).show();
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

                        // A null networkResponse means no HTTP response arrived, so the
                        // network-issue message is shown instead of parsing a body.
                        NetworkResponse response = error.networkResponse;
                        String message = getString(R.string.error_occurred);
                        if(response != null) {
                            try {
                                // The body is expected to look like {"error":{"message":...}}. If
                                // parsing fails, the generic message set earlier stays, and an
                                // empty message also falls back to it.
                                JSONObject jsonObject = new JSONObject(new String(response.data));
                                jsonObject = jsonObject.getJSONObject("error");
                                message = jsonObject.getString("message");
                                if (message.isEmpty()) {
                                    message = getString(R.string.error_occurred);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else  {
                            message = getString(R.string.network_connection_issue);
                        }

                        Toast.makeText(UserEmailConfirmActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });

        Log.d(TAG, "Adding request to queue: POST " + url);

        // Adding request to volley request queue
        TFGlobal.getInstance(getApplicationContext()).getRequestQueue().add(jsonObjReq);
    }

    /**
     * Submits the typed code as "code" with a PUT and, on a SUCCESS status, returns the confirmed
     * email to the caller.
     */
    private void verifyEmail(String code) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("code", code);

        // Display progress dialog
        mProgressDialog.show();

        String url = TFGlobal.getInstance(getApplicationContext()).getConfig().getBaseUrl() + "account/me/verify/email";
        TFJsonObjectRequest jsonObjReq = new TFJsonObjectRequest(this, Request.Method.PUT,
                url, new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            VolleyLog.d("Response:%n %s", response.toString(4));

                            String status = response.optString("status");
                            if (status.equals("SUCCESS")) {
                                Intent intent = new Intent();
                                // The email is passed back so the caller can read the confirmed
                                // address from the result.
                                intent.putExtra("userEmailParam", mEmail);
                                setResult(Activity.RESULT_OK, intent);
                                // The keyboard is hidden before finish so it does not stay open
                                // over the previous screen.
                                hideKeyboard();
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

                        // Errors are turned into a toast the same way as in sendCode: the server's
                        // message, the generic message or the network message.
                        NetworkResponse response = error.networkResponse;
                        String message = getString(R.string.error_occurred);
                        if(response != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(new String(response.data));
                                jsonObject = jsonObject.getJSONObject("error");
                                message = jsonObject.getString("message");
                                if (message.isEmpty()) {
                                    message = getString(R.string.error_occurred);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else  {
                            message = getString(R.string.network_connection_issue);
                        }

                        Toast.makeText(UserEmailConfirmActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });

        Log.d(TAG, "Adding request to queue: PUT " + url);

        // Adding request to volley request queue
        TFGlobal.getInstance(getApplicationContext()).getRequestQueue().add(jsonObjReq);
    }
}
