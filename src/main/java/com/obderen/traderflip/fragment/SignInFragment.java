/*
 * Base class for sign-in fragments. It binds the hosting activity as a SignInListener on attach
 * and drops it on detach, so subclasses can call back through mListener only while attached.
 * LoginProfile carries a provider's sign-in result: the provider is fixed at construction, and the
 * other fields stay null until their setters run.
 */
package com.obderen.traderflip.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

public abstract class SignInFragment extends Fragment {
    /**
     * Null before onAttach and after onDetach.
     */
    protected SignInListener mListener;

    /**
     * An inner, non-static class, so an instance can only be created through an enclosing
     * SignInFragment instance.
     */
    public class LoginProfile {
        String mProvider;
        String mAccessToken;
        String mUserId;
        String mFirstName;
        String mLastName;
        String mEmail;
        String mPictureUrl;

        /**
         * Only the provider is set here; the token, id, names, email and picture URL are filled in
         * through the setters.
         */
        public LoginProfile(String provider) {
            mProvider = provider;
        }

        public String getProvider() {
            return mProvider;
        }

        public String getAccessToken() {
            return mAccessToken;
        }

        public String getUserId() {
            return mUserId;
        }

        public String getLastName() {
            return mLastName;
        }

        public String getFirstName() {
            return mFirstName;
        }

        public String getEmail() {
            return mEmail;
        }

        public String getPictureUrl() {
            return mPictureUrl;
        }

        public void setAccessToken(String mAccessToken) {
            this.mAccessToken = mAccessToken;
        }

        public void setUserId(String mUserId) {
            this.mUserId = mUserId;
        }

        public void setLastName(String mLastName) {
            this.mLastName = mLastName;
        }

        public void setFirstName(String mFirstName) {
            this.mFirstName = mFirstName;
        }

        public void setEmail(String mEmail) {
            this.mEmail = mEmail;
        }

        public void setPictureUrl(String mPictureUrl) {
            this.mPictureUrl = mPictureUrl;
        }
    }

    /**
     * Must be implemented by the activity hosting a sign-in fragment,
     * which handles the fragment's sign-in events.
     */
    public interface SignInListener {
        public void onSuccess(LoginProfile profile);
        public void onCancel();
        public void onFailure(Exception exception);
        public void onSaveInfoClick(boolean saveInfo);
        /**
         * The overloads take growing argument lists; the implementing activity defines how the
         * shorter forms relate to the longer ones.
         */
        public void onTFAuthSignIn(String username, String password);
        public void onTFAuthSignIn(String username, String password, String challengeCode);
        public void onTFAuthSignIn(String username, String password, String challengeCode, boolean totpEnable);
        public void onTFAuthSignIn(String username, String password, String challengeCode, boolean totpEnable, boolean retry);
        public void onTFAuthSignIn(String username, String password, String challengeCode, boolean totpEnable, boolean retry, boolean forcePhone);
        public void onTFAuthSignInClick();
        public void sendForgotPassword(String account, String sendAs);
        public void sendForgotUsername(String phoneNumber);
        public void onForgotPassword();
        public void onForgotUsername();
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // If the host does not implement SignInListener, this fails with a rethrown
            // ClassCastException that names the activity.
            mListener = (SignInListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SignInListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared after super.onDetach, so no callback reaches a detached host through this
        // reference.
        mListener = null;
    }
}
