/*
 * Collects a feedback message, an optional email and a category picked with radio buttons, then
 * posts them through RestApi.sendFeedback. onCreate wires the views and prefills the email from
 * the stored user profile. onRadioButtonClicked keeps mFeedbackType and mSubject in step.
 * sendFeedback builds the JSON payload from those fields plus device details, and sends it only
 * when mFeedbackThrottle.attempt calls back. The activity closes itself after a successful
 * response.
 */
package com.obderen.traderflip.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.obderen.traderflip.R;
import com.obderen.traderflip.lib.Helper;
import com.obderen.traderflip.lib.RestApi;
import com.obderen.traderflip.lib.RestApiCallback;
import com.obderen.traderflip.lib.TFGlobal;
import com.obderen.traderflip.lib.Throttle;
import com.obderen.traderflip.lib.ThrottleCallback;
import com.obderen.traderflip.model.UserModel;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {

    private static final String TAG = "FeedbackActivity";
    private Context mContext = this;

    private static final String FEEDBACK_BUG = "bug";
    private static final String FEEDBACK_COMMENT = "comment";
    private static final String FEEDBACK_SUGGESTION = "suggestion";
    private static final String SUBJECT_BUG = "Bug report";
    private static final String SUBJECT_COMMENT = "General comment";
    private static final String SUBJECT_SUGGESTION = "Feature suggestion";

    private static LayoutInflater mInflater;
    /**
     * Every send goes through this throttle, which is created with each activity instance, so a
     * new feedback screen starts with a fresh one.
     */
    private Throttle mFeedbackThrottle = new Throttle(60000);

    /**
     * This default pair is used until a radio button is checked, and the two fields are always set
     * together so that subject and ref stay matched.
     */
    private String mFeedbackType = FEEDBACK_COMMENT;
    private String mSubject = SUBJECT_COMMENT;
    private EditText mEmailEdit;
    private EditText mMessageEdit;
    private UserModel mProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mProfile = TFGlobal.getInstance(getApplicationContext()).getUser().getUserProfile();

        mEmailEdit = (EditText)findViewById(R.id.feedback_email);
        // The email field is prefilled only when a profile exists and its email is non-empty;
        // otherwise it keeps whatever the layout gives it.
        if(mProfile != null && Helper.notEmpty(mProfile.getEmail())){
            mEmailEdit.setText(mProfile.getEmail());
        }

        mMessageEdit = (EditText)findViewById(R.id.feedback_message);

        Button send = (Button) findViewById(R.id.feedback_send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
    }

    /**
     * Only a button that is now checked changes the pair, so an unchecking event keeps the
     * previous choice, and an unknown id falls to default and changes nothing.
     */
    public void onRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        switch(view.getId()) {
            case R.id.feedback_radio_bug:
                if (checked) {
                    mFeedbackType = FEEDBACK_BUG;
                    mSubject = SUBJECT_BUG;
                }
                break;
            case R.id.feedback_radio_general:
                if (checked) {
                    mFeedbackType = FEEDBACK_COMMENT;
                    mSubject = SUBJECT_COMMENT;
                }
                break;
            case R.id.feedback_radio_suggestion:
                if (checked) {
                    mFeedbackType = FEEDBACK_SUGGESTION;
                    mSubject = SUBJECT_SUGGESTION;
                }
                break;
            default:
                break;
        }
    }

    private void sendFeedback(){

        // The text is trimmed and passed through Helper.cut with 500 before the empty check, so
        // input that is only whitespace sends nothing.
        String message = Helper.cut(mMessageEdit.getText().toString().trim(), 500);

        // An empty message does nothing at all: there is no request and no toast.
        if(!Helper.isEmpty(message)){

            // device + resolution
            String clientInfo = "UserAgent: " + Helper.getUserAgent();
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // For example, a 1080 by 1920 screen adds the line "Resolution: 1080x1920" below the
            // user agent line.
            clientInfo += "\nResolution: " + metrics.widthPixels + "x" + metrics.heightPixels;

            // request params
            final JSONObject params = new JSONObject();
            try{
                params.put("captcha_token", Helper.getBypassToken());
                String email = mEmailEdit.getText().toString().trim();
                // The email is added only when validateEmail returns an empty result, so a blank
                // or rejected address is dropped silently and the feedback is still sent.
                if(Helper.validateEmail(mContext, email).length() == 0){
                    params.put("email", email);
                }
                params.put("subject", mSubject);
                params.put("ref", mFeedbackType);
                params.put("note", message);
                params.put("info", clientInfo);
            }catch (JSONException e){
                e.printStackTrace();
            }

            // The request is made only inside the throttle's success callback; when the throttle
            // refuses, the tap is silently ignored.
            mFeedbackThrottle.attempt(new ThrottleCallback(){
                @Override
                public void success() {
                    RestApi.sendFeedback(FeedbackActivity.this, params, new RestApiCallback() {
                        @Override
                        public void success(JSONObject response) {
                            // Only the success override is given here, so this screen shows the
                            // toast and closes only after the server answers successfully.
                            Helper.toast(mContext, R.string.feedback_sent);
                            finish();
                        }
                    });
                }
            });
        }
    }
}
