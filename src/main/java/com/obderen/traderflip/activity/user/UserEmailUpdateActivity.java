/*
 * Screen where the user enters a new email address and asks the server to send it a verification
 * code. The Next button is enabled only while the field has text. A click POSTs the trimmed
 * address to account/me/verify/email. On a SUCCESS status it opens UserEmailConfirmActivity for a
 * result, passing the address. When that screen returns RESULT_OK, this one forwards the same
 * result data to its own caller and finishes. Failures show a toast with the server's error
 * message, a generic message or a network message.
 */
package com.obderen.traderflip.activity.user;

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

public class UserEmailUpdateActivity extends BaseActivity {
    public static final String TAG = "UserEmailUpdateActivity";

    /**
     * Request code that ties the confirmation screen's result to the check in onActivityResult.
     */
    public static final int EMAIL_CODE = 145;

    EditText emailEditView;
    TextView nextButton;

    /**
     * Tracks whether Next has a click listener, so enableButton and disableButton act only on a
     * real state change.
     */
    boolean buttonEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_email_update);

        emailEditView = (EditText) findViewById(R.id.update_email_address);
        nextButton = (TextView) findViewById(R.id.next_button);

        buttonEnabled = false;
        // Syncs the button with the field's starting text. An empty field leaves it disabled,
        // because disableButton does nothing while buttonEnabled is false.
        validateButton();


        emailEditView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checks the untrimmed text, so spaces alone still enable the button, while the
                // click handler trims before sending.
                if (!emailEditView.getText().toString().isEmpty()) {
                    enableButton();
                } else {
                    disableButton();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the confirmation screen are handled; a cancelled result leaves this
        // screen open so the address can be edited.
        if (requestCode == EMAIL_CODE) {
            if (resultCode == RESULT_OK) {
                // Forwards the confirmation screen's data intent unchanged, including its email
                // extra, so the caller gets the confirmed address.
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        hideKeyboard();
    }

    public void validateButton() {
        String email = emailEditView.getText().toString().trim();
        if (email.isEmpty()) {
            disableButton();
        } else {
            enableButton();
        }
    }

    public void enableButton() {
        if (!buttonEnabled) {
            nextButton.setBackgroundColor(getResources().getColor(R.color.app_primary));
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the text as it is at click time, trimmed.
                    verifyEmail(emailEditView.getText().toString().trim());
                }
            });

            buttonEnabled = true;
        }
    }

    public void disableButton() {
        if (buttonEnabled) {
            nextButton.setBackgroundColor(getResources().getColor(R.color.lighter_gray));
            nextButton.setOnClickListener(null);

            buttonEnabled = false;
        }
    }

    /**
     * POSTs the new address as "email" to ask the server for a verification code; it does not
     * confirm the address itself.
     */
    private void verifyEmail(final String email) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);

        // Display progress dialog
        mProgressDialog.show();

        String url = TFGlobal.getInstance(getApplicationContext()).getConfig().getBaseUrl() + "account/me/verify/email";
        TFJsonObjectRequest jsonObjReq = new TFJsonObjectRequest(this, Request.Method.POST,
                url, new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            VolleyLog.d("Response:%n %s", response.toString(4));
                            // optString gives "" for a missing status, so any non-SUCCESS reply
                            // only dismisses the dialog.
                            String status = response.optString("status");
                            if (status.equals("SUCCESS")) {
                                // go to email confirmation page
                                Intent intent = new Intent(UserEmailUpdateActivity.this, UserEmailConfirmActivity.class);
                                intent.putExtra(UserEmailConfirmActivity.EMAIL_PARAM, email);
                                // Started for a result so onActivityResult can finish this screen
                                // once the code is confirmed.
                                startActivityForResult(intent, EMAIL_CODE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // Done in finally so the dialog closes even if toString(4) throws.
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

                        // A null networkResponse means no HTTP response arrived; otherwise the
                        // message is taken from the body's error.message, falling back to the
                        // generic text if parsing fails or the message is empty.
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

                        Toast.makeText(UserEmailUpdateActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });

        Log.d(TAG, "Adding request to queue: POST " + url);

        // Adding request to volley request queue
        TFGlobal.getInstance(getApplicationContext()).getRequestQueue().add(jsonObjReq);
    }
}
