/*
 * Holds four integer invite settings, signup credit and maximum and buy credit and maximum, read
 * from a JSON object by the keys in the public constants.
 */
package com.obderen.traderflip.model;

import org.json.JSONObject;

public class InviteConfig
{
    public static final String SIGNUP_CREDIT = "signup_credit";
    public static final String SIGNUP_MAX = "signup_max";
    public static final String BUY_CREDIT = "buy_credit";
    public static final String BUY_MAX = "buy_max";

    /**
     * These ints have no initializer, so they stay 0 until a setter or the JSON constructor
     * assigns them.
     */
    private int signupCredit;
    private int signupMax;
    private int buyCredit;
    private int buyMax;

    // Default constructor
    public InviteConfig() {
    }

    public InviteConfig(JSONObject jsonObject)
    {
        // Any key that is absent or not numeric becomes 0 through optInt, the same value the
        // default constructor leaves in every field.
        setSignupCredit(jsonObject.optInt(SIGNUP_CREDIT));
        setSignupMax(jsonObject.optInt(SIGNUP_MAX));
        setBuyCredit(jsonObject.optInt(BUY_CREDIT));
        setBuyMax(jsonObject.optInt(BUY_MAX));
    }

    public int getSignupCredit() {
        return signupCredit;
    }

    public void setSignupCredit(int signupCredit) {
        this.signupCredit = signupCredit;
    }

    public int getSignupMax() {
        return signupMax;
    }

    public void setSignupMax(int signupMax) {
        this.signupMax = signupMax;
    }

    public int getBuyCredit() {
        return buyCredit;
    }

    public void setBuyCredit(int buyCredit) {
        this.buyCredit = buyCredit;
    }

    public int getBuyMax() {
        return buyMax;
    }

    public void setBuyMax(int buyMax) {
        this.buyMax = buyMax;
    }
}
