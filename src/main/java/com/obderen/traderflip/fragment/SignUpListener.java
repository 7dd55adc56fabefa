/*
 * Callbacks a host activity implements for the sign-up flow: phone verification, code entry,
 * re-entering the phone, and creating a profile or an account with a password.
 */
package com.obderen.traderflip.fragment;

import com.obderen.traderflip.model.UserModel;

public interface SignUpListener {
    public void onCallVerify(String phoneNumber);
    public void onVerifyPhone(String phoneNumber);
    public void onVerifyCode(String code, String phoneNumber);
    public void onReenterPhone();
    public void onCreateProfile(UserModel profile);
    public void onTFAuthSignup(UserModel user, String password);

}
