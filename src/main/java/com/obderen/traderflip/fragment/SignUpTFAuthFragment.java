/*
 * Collects an email, username and password for sign-up and hands them to the hosting activity. The
 * host is cast to SignUpListener in onAttach. onCreateView wires text watchers that switch the
 * sign-up button on or off through enableSignupButton and disableSignupButton, which share the
 * buttonEnabled flag. A click on an enabled button runs validateFields. Only if every Helper check
 * returns an empty message does it fill mProfile and call onTFAuthSignup with the password.
 */
package com.obderen.traderflip.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obderen.traderflip.R;
import com.obderen.traderflip.activity.WebviewActivity;
import com.obderen.traderflip.lib.Helper;
import com.obderen.traderflip.model.UserModel;

public class SignUpTFAuthFragment extends Fragment {
    private static final String TAG = "SignUpFragment";
    /**
     * Holds the host activity from onAttach until onDetach and is null outside that span; the
     * sign-up click handler calls through it.
     */
    private SignUpListener mListener = null;
    EditText emailEditView;
    EditText usernameEditView;
    EditText passwordEditView;
    TextView signUpButton;

    UserModel mProfile;

    /**
     * Mirrors whether the button has a click listener and the primary colour, so
     * enableSignupButton and disableSignupButton each act only on a real change of state.
     */
    boolean buttonEnabled = false;

    public SignUpTFAuthFragment() {}

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View view = inflater.inflate( R.layout.fragment_sign_up_tfauth, container, false );
        // A fresh UserModel is made for each view; its email and username are filled only when a
        // click passes validateFields.
        mProfile = new UserModel();
        passwordEditView = (EditText) view.findViewById(R.id.password);
        emailEditView = (EditText) view.findViewById(R.id.email);
        usernameEditView = (EditText) view.findViewById(R.id.user_name);

        signUpButton = (TextView) view.findViewById(R.id.signup_button);
        TextView termsAndConditionsView = (TextView) view.findViewById(R.id.terms_and_conditions);
        termsAndConditionsView.setOnClickListener( new View.OnClickListener() {
            @Override public void onClick( View v ) {
                Intent intent = new Intent(getActivity(), WebviewActivity.class);
                intent.putExtra( "url", "https://app.example/about/terms" );
                intent.putExtra( "title", getString(R.string.terms_and_conditions) );
                startActivity( intent );
            }
        });
        // Force the button into its disabled state until the fields are filled in
        buttonEnabled = true;
        disableSignupButton();

        passwordEditView.addTextChangedListener(textWatch);
        usernameEditView.addTextChangedListener(textWatch);
        // Only the email field tests Patterns.EMAIL_ADDRESS. Edits to username or password go
        // through textWatch, which checks only that all fields are filled, so on click
        // Helper.validateEmail still checks the email.
        emailEditView.addTextChangedListener( new TextWatcher() {
            @Override public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}
            @Override public void afterTextChanged( Editable s ) {}
            @Override public void onTextChanged( CharSequence s, int start, int before, int count ) {
                if (s != null) {
                    if ( Patterns.EMAIL_ADDRESS.matcher( s ).matches() && checkFieldsPopulated() ) {
                        enableSignupButton();
                    } else {
                        disableSignupButton();
                    }
                }
            }
        });
        return view;
    }

    @Override public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.sign_up);
    }

    /**
     * Hides the soft keyboard from whichever view holds focus, if any, when the fragment pauses.
     */
    @Override public void onPause() {
        super.onPause();
        View view = getActivity().getCurrentFocus();
        if ( view != null ) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Greys the button and drops its listener so taps do nothing; it does nothing if the button is
     * already disabled.
     */
    private void disableSignupButton() {
        if ( buttonEnabled ) {
            signUpButton.setBackgroundColor( getResources().getColor( R.color.lighter_gray ) );
            signUpButton.setOnClickListener( null );
            buttonEnabled = false;
        }
    }

    /**
     * Installs a new click listener only on a change from disabled to enabled; repeated calls
     * while enabled keep the current one.
     */
    private void enableSignupButton() {
        if ( !buttonEnabled ) {
            signUpButton.setBackgroundColor( getResources().getColor( R.color.app_primary ) );
            signUpButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    if ( validateFields() ) {
                        mProfile.setEmail( emailEditView.getText().toString().trim() );
                        mProfile.setUsername( usernameEditView.getText().toString().trim() );
                        // Email and username are trimmed before being stored, but the password
                        // text is passed as typed.
                        mListener.onTFAuthSignup( mProfile, passwordEditView.getText().toString() );
                    }
                }
            } );
            buttonEnabled = true;
        }
    }

    /**
     * True only when all three fields hold a non-blank value; for example, a password of three
     * spaces counts as empty.
     */
    private boolean checkFieldsPopulated() {
        return !(passwordEditView.getText().toString().trim().isEmpty() ||
                usernameEditView.getText().toString().trim().isEmpty() ||
                emailEditView.getText().toString().trim().isEmpty());
    }

    /**
     * Each Helper call returns an empty string when its value passes. The first non-empty message,
     * in the order email, username, password, is shown as a long toast and the method returns
     * false. For example, a bad email together with a short password shows only the email message.
     */
    private boolean validateFields() {
        String message = "";
        String emailValidation = Helper.validateEmail( getContext(), emailEditView.getText().toString().trim() );
        String usernameValidation = Helper.validateUsername( getContext(), usernameEditView.getText().toString().trim() );
        String passwordValidation = Helper.validatePassword( getContext(), passwordEditView.getText().toString().trim() );

        if ( emailValidation.length() > 0 ) {
            message = emailValidation;
        } else if ( usernameValidation.length() > 0 ) {
            message = usernameValidation;
        } else if ( passwordValidation.length() > 0 ) {
            message = passwordValidation;
        }

        if ( message.length() > 0 ) {
            Toast.makeText( getActivity(), message, Toast.LENGTH_LONG ).show();
            return false;
        }

        return true;
    }

    /**
     * Throws a ClassCastException naming the activity if the host does not implement
     * SignUpListener; the title set here is later replaced by R.string.sign_up in onResume.
     */
    @Override public void onAttach( Activity activity ) {
        super.onAttach( activity );
        try {
            mListener = (SignUpListener) activity;
            activity.setTitle( "Sign Up" );
        } catch ( ClassCastException e ) {
            throw new ClassCastException( activity.toString() + " must implement SignUpListener" );
        }
    }

    @Override public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    /**
     * Drops the view references once the view is gone; the next onCreateView looks them up again.
     */
    @Override public void onDestroyView() {
        super.onDestroyView();
        passwordEditView = null;
        emailEditView = null;
        signUpButton = null;
        usernameEditView = null;
    }

    /**
     * Initialised when the fragment instance is built, so it already exists when onCreateView
     * attaches it to the username and password fields.
     */
    private TextWatcher textWatch = new TextWatcher() {
        @Override public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}
        @Override public void afterTextChanged( Editable s ) {}
        @Override public void onTextChanged( CharSequence s, int start, int before, int count ) {
            if (s != null) {
                if ( checkFieldsPopulated() ) {
                    enableSignupButton();
                } else {
                    disableSignupButton();
                }
            } else {
                disableSignupButton();
            }
        }
    };
}
