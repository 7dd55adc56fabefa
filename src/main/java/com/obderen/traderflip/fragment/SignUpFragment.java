/*
 * Shows a sign-up screen for a UserModel passed in the fragment arguments under "profile", with
 * its avatar and username, and lets the user confirm it. The sign-up button is enabled in
 * onCreateView. A tap hands the profile to the SignUpListener that the host activity must
 * implement, through onCreateProfile.
 */
package com.obderen.traderflip.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.obderen.traderflip.R;
import com.obderen.traderflip.lib.TFGlobal;
import com.obderen.traderflip.model.UserModel;

public class SignUpFragment extends Fragment {
    private static final String TAG = "SignUpFragment";

    EditText nameView, displayNameView, emailEditView, passwordView;
    TextView signUpButton;

    private SignUpListener mListener = null;
    UserModel mProfile;
    /**
     * Starts false, so the first enableSignupButton call in onCreateView installs the click
     * listener.
     */
    boolean buttonEnabled = false;

    public SignUpFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_signup, container, false);
        // Reset before the arguments are read, so without a bundle the screen shows the default
        // avatar and an empty name.
        mProfile = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            mProfile = bundle.getParcelable("profile");
        }
        NetworkImageView imgView = (NetworkImageView) view.findViewById(R.id.profile_picture);
        // The placeholder shows until the avatar address loads, and stays when the profile has no
        // avatar.
        imgView.setDefaultImageResId(R.drawable.icon_noavatar);
        if (mProfile != null && mProfile.getAvatar() != null) {
            imgView.setImageUrl(mProfile.getAvatar(), TFGlobal.getInstance(getActivity()).getImageLoader());
        }
        TextView textView = (TextView) view.findViewById(R.id.name);
        textView.setText(mProfile != null ? mProfile.getUsername() : "");
        displayNameView = (EditText) view.findViewById(R.id.display_name);
        emailEditView = (EditText) view.findViewById(R.id.email_edit);
        passwordView = (EditText) view.findViewById(R.id.password);

        signUpButton = (TextView) view.findViewById(R.id.signup_button);
        enableSignupButton();
        return view;
    }

    private void disableSignupButton() {
        if (buttonEnabled) {
            signUpButton.setBackgroundColor(getResources().getColor(R.color.lighter_gray));
            signUpButton.setOnClickListener(null);
            buttonEnabled = false;
        }
    }

    private void enableSignupButton() {
        if (!buttonEnabled) {
            signUpButton.setBackgroundColor(getResources().getColor(R.color.app_primary));
            signUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a null profile the tap does nothing.
                    if (mProfile != null) {
                        mListener.onCreateProfile(mProfile);
                    }
                }
            });
            buttonEnabled = true;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mListener = (SignUpListener) activity;
            activity.setTitle("Sign Up");
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SignUpListener");
        }
    }
}
