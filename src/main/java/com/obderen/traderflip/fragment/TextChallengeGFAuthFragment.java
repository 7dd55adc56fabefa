/*
 * Shows a screen for entering a texted security code during sign-in, built from a username,
 * password and phone number passed through newInstance. onCreate restores those values from the
 * arguments or from saved state. onCreateView masks the phone number into the description, ticks
 * totpEnableCheck, and wires a watcher that enables the continue button while the code field has
 * text. The continue button sends the trimmed code and the checkbox state through the inherited
 * mListener, and the resend button passes only the stored credentials.
 */
package com.obderen.traderflip.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obderen.traderflip.R;

import org.apache.commons.lang3.StringUtils;

public class TextChallengeGFAuthFragment extends SignInFragment {
    private static final String USERNAME = "USERNAME";
    private static final String PASSWORD = "PASSWORD";
    private static final String PHONE_NUMBER = "PHONE_NUMBER";
    private static final String CHALLENGE_CODE = "CHALLENGE_CODE";

    private String mUsername;
    private String mPassword;
    private String mPhoneNumber;

    TextView sendTextAgainButton;
    EditText challengeCodeField;
    TextView continueSignInButton;
    TextView cannotReceiveTextButton;
    CheckBox totpEnableCheck;

    /**
     * Guards enableContinueButton and disableContinueButton so each installs or removes the
     * listener only when the state changes.
     */
    boolean continueButtonEnabled = false;

    public static TextChallengeGFAuthFragment newInstance(String username, String password, String phoneNumber) {
        TextChallengeGFAuthFragment fragment = new TextChallengeGFAuthFragment();
        Bundle args = new Bundle();
        args.putString( USERNAME, username );
        args.putString( PASSWORD, password );
        args.putString( PHONE_NUMBER, phoneNumber );
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the credentials and phone number so onCreate can restore them when the fragment has
     * no arguments.
     */
    @Override
    public void onSaveInstanceState( Bundle savedInstanceState ) {
        savedInstanceState.putString( USERNAME, mUsername );
        savedInstanceState.putString( PASSWORD, mPassword );
        savedInstanceState.putString( PHONE_NUMBER, mPhoneNumber );
        super.onSaveInstanceState( savedInstanceState );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments take priority over saved state when both exist.
        if ( getArguments() != null ) {
            mUsername = getArguments().getString( USERNAME );
            mPassword = getArguments().getString( PASSWORD );
            mPhoneNumber = getArguments().getString( PHONE_NUMBER );
        } else if ( savedInstanceState != null ) {
            mUsername = savedInstanceState.getString( USERNAME );
            mPassword = savedInstanceState.getString( PASSWORD );
            mPhoneNumber = savedInstanceState.getString( PHONE_NUMBER );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text_challenge_gfauth, container, false );

        sendTextAgainButton = (TextView) view.findViewById(R.id.send_text_again_button);
        challengeCodeField = (EditText) view.findViewById(R.id.security_code);
        continueSignInButton = (TextView) view.findViewById(R.id.continue_signin_button);
        cannotReceiveTextButton = (TextView) view.findViewById(R.id.cannot_receive_text_button);
        totpEnableCheck = (CheckBox) view.findViewById(R.id.totp_enable);

        // A new view starts with the button off, as its layout draws it.
        continueButtonEnabled = false;
        challengeCodeField.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if ( charSequence != null ) {
                    // Checks the field's own text; any non-empty code, even only spaces, enables
                    // the button, and the click handler trims it.
                    if ( challengeCodeField.getText().toString().length() > 0 ) {
                        enableContinueButton();
                    } else {
                        disableContinueButton();
                    }
                } else {
                    disableContinueButton();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        } );

        TextView challengeCodeDesc = (TextView) view.findViewById( R.id.enter_security_code_text_desc );
        // Empty numbers, and numbers of four characters or fewer, put an empty string into the
        // description instead of a mask.
        if ( mPhoneNumber.isEmpty() || mPhoneNumber.length() <= 4 ) {
            challengeCodeDesc.setText( getString( R.string.enter_security_code_text_desc, "" ) );
        } else {
            // Mask all but the last four digits of the phone number
            String hiddenPhone = StringUtils.repeat("X", mPhoneNumber.length()-4) +
                    mPhoneNumber.substring(mPhoneNumber.length()-4, mPhoneNumber.length());
            // Example: 5551234567 is ten characters long, so six X's precede 4567, giving
            // XXXXXX4567.
            challengeCodeDesc.setText( getString( R.string.enter_security_code_text_desc, hiddenPhone ) );
        }
        // The checkbox is ticked on every view creation, whatever the layout sets.
        totpEnableCheck.setChecked( true );

        sendTextAgainButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // Re-requests the code using only the stored username and password, through the
                // two-argument onTFAuthSignIn.
                mListener.onTFAuthSignIn( mUsername, mPassword );
            }
        } );

        getActivity().setTitle( R.string.enter_security_code_title );
        return view;
    }

    /**
     * On a change from disabled, colours the button and attaches a listener that sends the trimmed
     * code and whether totpEnableCheck is ticked.
     */
    private void enableContinueButton() {
        if ( !continueButtonEnabled ) {
            continueSignInButton.setBackgroundColor( getResources().getColor( R.color.app_primary ) );
            continueSignInButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    String challengeCode = challengeCodeField.getText().toString().trim();
                    mListener.onTFAuthSignIn( mUsername, mPassword, challengeCode, totpEnableCheck.isChecked() );
                }
            } );
            continueButtonEnabled = true;
        }
    }

    /**
     * Greys the button and removes its listener so taps do nothing; it does nothing if the button
     * is already disabled.
     */
    private void disableContinueButton() {
        if ( continueButtonEnabled ) {
            continueSignInButton.setBackgroundColor( getResources().getColor( R.color.lighter_gray) );
            continueSignInButton.setOnClickListener( null );
            continueButtonEnabled = false;
        }
    }
}
