/*
 * Shows the username and password form for in-app account sign-in, and forwards taps and entries
 * to the SignInListener that the host activity must implement. Initial values come from the
 * newInstance arguments read in onCreate and are put into the views in onCreateView. A TextWatcher
 * on both fields checks whether both hold non-blank text. It switches the sign-in button between
 * an active, primary-colored state with a click listener and a gray state with none, and
 * buttonEnabled records which state is current.
 */
package com.obderen.traderflip.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.obderen.traderflip.R;

public class SignInTFAuthFragment extends SignInFragment {
    private static final String USERNAME = "USERNAME";
    private static final String PASSWORD = "PASSWORD";
    private static final String SAVE_INFO = "SAVE_INFO";
    EditText userNameView, passwordView;
    TextView forgotUserName, forgotPassword;
    CheckBox saveInfoCheck;
    TextView signInButton;
    String mUsername = "";
    String mPassword = "";
    boolean saveInfo = false;
    /**
     * Records the sign-in button's current state. enableSignInButton and disableSignInButton act
     * only when it holds the opposite value, so repeated text changes do not reinstall listeners
     * or recolor the button.
     */
    boolean buttonEnabled;

    /**
     * The values go into the arguments bundle, so they survive fragment recreation and are read
     * back in onCreate.
     */
    public static SignInTFAuthFragment newInstance(String username, String password, boolean saveInfo) {
        SignInTFAuthFragment fragment = new SignInTFAuthFragment();
        Bundle args = new Bundle();
        args.putString(USERNAME, username);
        args.putString(PASSWORD, password);
        args.putBoolean(SAVE_INFO, saveInfo);
        fragment.setArguments(args);
        return fragment;
    }

    public SignInTFAuthFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, the fields keep their empty defaults and saveInfo stays false.
        if (getArguments() != null) {
            mUsername = getArguments().getString(USERNAME);
            mPassword = getArguments().getString(PASSWORD);
            saveInfo = getArguments().getBoolean(SAVE_INFO);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        InputMethodManager inputManager;
        // Hides the soft keyboard on pause through whichever view holds focus; with no focused
        // view there is nothing to hide.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            inputManager = (InputMethodManager) getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sign_in_tfauth, container, false);

        userNameView = (EditText) view.findViewById(R.id.user_name);
        passwordView = (EditText) view.findViewById(R.id.password);
        forgotUserName = (TextView) view.findViewById(R.id.forgot_username);
        forgotPassword = (TextView) view.findViewById(R.id.forgot_password);
        saveInfoCheck = (CheckBox) view.findViewById(R.id.save_user_info);

        signInButton = (TextView) view.findViewById(R.id.signin_button);

        userNameView.setText(mUsername);
        passwordView.setText(mPassword);
        saveInfoCheck.setChecked(saveInfo);
        userNameView.addTextChangedListener(textWatch);
        passwordView.addTextChangedListener(textWatch);
        // buttonEnabled is first set to the opposite of the wanted state so the guarded call below
        // actually runs. With both values prefilled, false lets enableSignInButton attach the
        // listener and set it to true.
        if (!mUsername.isEmpty() && !mPassword.isEmpty()) {
            buttonEnabled = false;
            enableSignInButton();
        } else {
            buttonEnabled = true;
            disableSignInButton();
        }
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onForgotPassword();
            }
        });
        forgotUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onForgotUsername();
            }
        });
        saveInfoCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checkbox only reports the choice to the listener; the saveInfo field is not
                // updated here.
                mListener.onSaveInfoClick(isChecked);
            }
        });
        getActivity().setTitle(R.string.sign_in);
        return view;
    }

    private void disableSignInButton() {
        if (buttonEnabled) {
            signInButton.setBackgroundColor(getResources().getColor(R.color.lighter_gray));
            signInButton.setOnClickListener(null);
            buttonEnabled = false;
        }
    }

    private void enableSignInButton() {
        if (!buttonEnabled) {
            signInButton.setBackgroundColor(getResources().getColor(R.color.app_primary));
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the field text at tap time, not the values passed to newInstance.
                    String userName, password;
                    userName = userNameView.getText().toString();
                    password = passwordView.getText().toString();
                    mListener.onTFAuthSignIn(userName, password);
                }
            });
            buttonEnabled = true;
        }
    }

    // validate if input have value or not
    private boolean checkFieldsPopulated() {
        // Because of the trim, a field holding only spaces counts as empty.
        return !userNameView.getText().toString().trim().isEmpty() && !passwordView.getText().toString().trim().isEmpty();
    }

    // add user inputs listener
    private TextWatcher textWatch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (s == null) {
                disableSignInButton();
                return;
            }
            // Example: typing a username while the password is blank keeps the button gray;
            // entering a password then enables it, and clearing either field disables it again.
            if (checkFieldsPopulated()) {
                enableSignInButton();
            } else {
                disableSignInButton();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        userNameView = null;
        passwordView = null;
        forgotUserName = null;
        forgotPassword = null;
        saveInfoCheck = null;
        signInButton = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mListener = (SignInListener) activity;
            activity.setTitle(R.string.sign_in);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SignInListener");
        }
    }

    @Override
    public void onDetach() {
        // Cleared on detach, the counterpart of the cast in onAttach.
        mListener = null;
        super.onDetach();
    }

}
