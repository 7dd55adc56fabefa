/*
 * Lets a user ask for password recovery, sent by email or by SMS as picked in a radio group. The
 * send button turns on only when Helper.validateEmail returns an empty string for the typed
 * account. A click hands the trimmed account and the chosen method to the host's SignInListener.
 * The buttonEnabled flag keeps the button's color and click listener from being reset on every
 * keystroke.
 */
package com.obderen.traderflip.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obderen.traderflip.R;
import com.obderen.traderflip.lib.Helper;

public class ForgotPasswordFragment extends Fragment {

    public static final String TAG = "ForgotPassword";
    public static final String EMAIL = "email";
    /**
     * Value sent when the SMS radio is checked; EMAIL is used for any other id.
     */
    public static final String SMS = "text";
    /**
     * Set in onAttach; onDetach leaves it in place.
     */
    private SignInFragment.SignInListener mListener = null;

    RadioGroup passwordRecoveryGroup;
    EditText accountView;
    TextView sendButton;

    String sendAsString = "";
    /**
     * Starts true so that the disableSendButton call in onCreateView really grays the button and
     * clears its listener; with false, the guard there would skip both.
     */
    boolean buttonEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(
                R.layout.fragment_forgot_password, container, false);

        passwordRecoveryGroup = (RadioGroup) view.findViewById(R.id.password_recovery_group);
        accountView = (EditText) view.findViewById(R.id.account);
        sendButton = (TextView) view.findViewById(R.id.send_button);

        // The initial method follows whichever radio the layout has checked; later changes update
        // it through the group's listener.
        sendAsString = getSendAs(passwordRecoveryGroup.getCheckedRadioButtonId());

        accountView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
               if(s != null) {
                   // The field's current text is validated rather than s; an empty result enables
                   // sending, and anything else disables it.
                   if(Helper.validateEmail(getContext(), accountView.getText().toString()).length() == 0) {
                       enableSendButton();
                   } else {
                       disableSendButton();
                   }
               } else {
                   disableSendButton();
               }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The button starts disabled until the first entry that passes validation.
        disableSendButton();

        passwordRecoveryGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                sendAsString = getSendAs(checkedId);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.password_recovery);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard from whichever view holds focus, if any, when the fragment
        // pauses.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private String getSendAs(int checkedId) {
        if (checkedId == R.id.radio_sms) {
            return SMS;
        } else {
            return EMAIL;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host must implement SignInFragment.SignInListener; if it does not, the
            // ClassCastException is rethrown with the activity's description.
            mListener = (SignInFragment.SignInListener) activity;
            activity.setTitle(R.string.password_recovery);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SignUpListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View references are dropped with the view; onCreateView finds them again when the view
        // is rebuilt.
        passwordRecoveryGroup = null;
        accountView = null;
        sendButton = null;
    }

    private void enableSendButton() {
        if(buttonEnabled == false) {
            sendButton.setBackgroundColor(getResources().getColor(R.color.app_primary));
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the account and the method at click time, so later edits or radio
                    // changes are used.
                    mListener.sendForgotPassword(accountView.getText().toString().trim(), sendAsString);
                }
            });
            buttonEnabled = true;
        }
    }

    private void disableSendButton() {
        if(buttonEnabled == true) {
            sendButton.setBackgroundColor(getResources().getColor(R.color.lighter_gray));
            sendButton.setOnClickListener(null);
            buttonEnabled = false;
        }
    }
}
