/*
 * Shows a security-code entry screen for sign-in, built from a username, password and phone number
 * passed through newInstance. onCreate reads those values from the arguments, falling back to
 * saved state. onCreateView wires a watcher that enables the continue button whenever the code
 * field has text. The continue button forwards the trimmed code and the checkbox state through the
 * inherited mListener, and the resend button calls the six-argument onTFAuthSignIn with an empty
 * code.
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

public class TOTPChallengeGFAuthFragment extends SignInFragment {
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
    CheckBox totpDefaultEnable;

    /**
     * Guards enableContinueButton and disableContinueButton so the listener is installed or
     * removed only when the state changes.
     */
    boolean continueButtonEnabled = false;

    public static TOTPChallengeGFAuthFragment newInstance(String username, String password, String phoneNumber) {
        TOTPChallengeGFAuthFragment fragment = new TOTPChallengeGFAuthFragment();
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
        View view = inflater.inflate(R.layout.fragment_totpchallenge_gfauth, container, false );

        sendTextAgainButton = (TextView) view.findViewById(R.id.send_text_again_button);
        challengeCodeField = (EditText) view.findViewById(R.id.security_code);
        continueSignInButton = (TextView) view.findViewById(R.id.continue_signin_button);
        cannotReceiveTextButton = (TextView) view.findViewById(R.id.cannot_receive_text_button);
        totpDefaultEnable = (CheckBox) view.findViewById(R.id.totp_default_enable);

        // A new view starts with the button off, as its layout draws it.
        continueButtonEnabled = false;
        challengeCodeField.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if ( charSequence != null ) {
                    // Reads the field's own text rather than charSequence. Any non-empty code,
                    // even only spaces, enables the button, and the click handler trims it.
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

        sendTextAgainButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // Re-sends with the stored credentials and an empty code, passing the three flags
                // as false, false, true.
                mListener.onTFAuthSignIn( mUsername, mPassword, "", false, false, true );
            }
        } );
        TextView enterSecurityCodeDesc = (TextView) view.findViewById( R.id.enter_security_code_text_desc );
        // An empty phone number hides the description; otherwise the description shows the last
        // four characters, so 5551234567 gives 4567.
        if ( mPhoneNumber.isEmpty() ) {
            enterSecurityCodeDesc.setVisibility( View.GONE );
        } else {
            enterSecurityCodeDesc.setVisibility( View.VISIBLE );
            enterSecurityCodeDesc.setText( getString( R.string.challenge_code_desc, mPhoneNumber.substring( mPhoneNumber.length() - 4 ) ) );
        }

        // The title is set each time a view is created rather than on resume.
        getActivity().setTitle( R.string.enter_security_code_title );
        return view;
    }

    /**
     * On a change from disabled, attaches a listener that sends the trimmed code and whether
     * totpDefaultEnable is ticked.
     */
    private void enableContinueButton() {
        if ( !continueButtonEnabled ) {
            continueSignInButton.setBackgroundColor( getResources().getColor( R.color.app_primary ) );
            continueSignInButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    String challengeCode = challengeCodeField.getText().toString().trim();
                    mListener.onTFAuthSignIn( mUsername, mPassword, challengeCode, totpDefaultEnable.isChecked() );
                }
            } );
            continueButtonEnabled = true;
        }
    }

    /**
     * Greys the button and removes its listener; it does nothing if the button is already
     * disabled.
     */
    private void disableContinueButton() {
        if ( continueButtonEnabled ) {
            continueSignInButton.setBackgroundColor( getResources().getColor( R.color.lighter_gray) );
            continueSignInButton.setOnClickListener( null );
            continueButtonEnabled = false;
        }
    }
}
