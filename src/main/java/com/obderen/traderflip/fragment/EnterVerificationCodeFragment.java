/*
 * Shows the code-entry step of phone verification. The phone number comes from the fragment's
 * arguments, or from saved state under the same key. A text watcher strips spaces from the code
 * and enables the next button only while the code is non-empty. The next, call-me and re-enter
 * buttons forward to the host's SignUpListener, which is bound on attach and cleared on detach.
 */
package com.obderen.traderflip.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obderen.traderflip.R;

public class EnterVerificationCodeFragment extends Fragment {

    /**
     * Bundle key used both for the fragment's arguments and for its saved state.
     */
    public static final String PHONE_NUMBER = "mPhoneNumber";

    private EditText mVerificationCode;
    private TextView mNextButton;
    private TextView mCallMeButton;
    private TextView mReenterButton;
    private String mPhoneNumber;
    private SignUpListener mListener;

    public EnterVerificationCodeFragment() {
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saved so that a recreated fragment reads the number from saved state rather than from
        // the arguments.
        bundle.putString(PHONE_NUMBER, mPhoneNumber);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_verify_phone, container, false);

        // find the view buttons
        mNextButton = (TextView) view.findViewById(R.id.next_button);
        mCallMeButton = (TextView) view.findViewById(R.id.verify_call_instead);
        mReenterButton = (TextView) view.findViewById(R.id.verify_reenter);
        mVerificationCode = (EditText) view.findViewById(R.id.verify_code);

        // If saved instance state exists, use it.
        if (savedInstanceState != null) {
            mPhoneNumber = savedInstanceState.getString(PHONE_NUMBER);
        } else {
            // On first creation the arguments bundle must be set and must hold the number under
            // PHONE_NUMBER.
            mPhoneNumber = getArguments().getString(PHONE_NUMBER);
        }

        mVerificationCode.addTextChangedListener(new TextWatcher() {

            // Starts as null, so the first change always counts as new. It holds the text as
            // written back, after spaces are stripped.
            private String current;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String input = s.toString();

                // The text is rewritten only when it differs from what was last written back.
                if (!input.equals(current)) {

                    // The watcher is removed during the write-back so setText does not re-enter
                    // this method.
                    mVerificationCode.removeTextChangedListener(this);

                    // strip spaces from the code
                    input = input.replaceAll(" ", "");

                    // For example "12 34" is stored and written back as "1234", with the cursor
                    // placed after the last character.
                    current = input;

                    mVerificationCode.setText(input);

                    mVerificationCode.setSelection(input.length());

                    mVerificationCode.addTextChangedListener(this);

                    // A code that is empty after stripping, such as one made only of spaces,
                    // disables the next button.
                    if (input.length() > 0) {
                        toggleNextButton(true);
                    } else {
                        toggleNextButton(false);
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mCallMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListener != null) {
                    // Asks the host to verify the same number by call; nothing happens while
                    // detached.
                    mListener.onCallVerify(mPhoneNumber);
                }
            }
        });

        mReenterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListener != null) {
                    // Hands control back to the host so the number can be entered again.
                    mListener.onReenterPhone();
                }
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            mListener = (SignUpListener) activity;
            activity.setTitle("Enter Verification Code");
        }catch (ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement SignInListener");
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    private void toggleNextButton(boolean on) {
        if(on) {
            mNextButton.setBackgroundColor(getResources().getColor(R.color.app_primary));
            mNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mListener != null) {
                        // Reads the field at click time and sends the code together with the phone
                        // number being verified.
                        mListener.onVerifyCode(mVerificationCode.getText().toString(), mPhoneNumber);
                    }
                }
            });
        } else {
            mNextButton.setBackgroundColor(getResources().getColor(R.color.lighter_gray));
            mNextButton.setOnClickListener(null);
        }
    }

}
