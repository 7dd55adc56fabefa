/*
 * Collects a phone number and passes it to the host's sendForgotUsername. The host is captured as
 * the listener in onAttach, which runs before onCreateView. onCreateView wires a watcher that
 * re-checks the text on each edit and switches the Send button's colour and click handler
 * together, so a disabled button does nothing when tapped.
 */
package com.obderen.traderflip.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obderen.traderflip.R;

/**
 * Username recovery screen. The user enters the phone number of the account; Send calls
 * sendForgotUsername on the host's SignInListener, which has the username sent to that number.
 */
public class ForgotUsernameFragment extends Fragment {

    /**
     * Set in onAttach; null before then.
     */
    private SignInFragment.SignInListener mListener = null;

    EditText accountView;
    TextView sendButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_username, container, false);

        accountView = (EditText) view.findViewById(R.id.account);
        sendButton = (TextView) view.findViewById(R.id.send_button);

        accountView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Patterns.PHONE must match the whole text, so a number with stray letters keeps
                // the button disabled.
                setSendButtonEnabled(Patterns.PHONE.matcher(s).matches());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The button stays disabled until a phone number is typed.
        setSendButtonEnabled(false);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // SignInListener.
        mListener = (SignInFragment.SignInListener) activity;
        activity.setTitle(R.string.username_recovery);
    }

    private void setSendButtonEnabled(boolean enabled) {
        // The button is never setEnabled(false): colour is the only visual cue, and disabling
        // works by dropping the click listener below.
        sendButton.setBackgroundColor(getResources().getColor(enabled ? R.color.app_primary : R.color.lighter_gray));
        sendButton.setOnClickListener(!enabled ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field at click time, so it sends the text as it stands when tapped,
                // with surrounding spaces trimmed.
                mListener.sendForgotUsername(accountView.getText().toString().trim());
            }
        });
    }
}
