/*
 * One fee tier: a breakpoint read from "gte" and an optional fee made of a percentage and a fixed
 * amount, which getTransferFee applies to an amount being debited.
 */
package com.obderen.traderflip.model;

import org.json.JSONObject;

public class TransferFee {

    public static final String BREAKPOINT = "gte";
    public static final String VALUE = "fee";
    public static final String PERCENT = "pct";
    public static final String AMOUNT = "amt";

    private Fee mFee;
    private double mBreakpoint;

    private TransferFee() {}

    public TransferFee(JSONObject jsonObject) {
        // optInt drops any fractional part of the breakpoint, and a missing key gives 0.
        mBreakpoint = jsonObject.optInt(BREAKPOINT);
        JSONObject fee = jsonObject.optJSONObject(VALUE);
        if (fee != null) {
            // mFee stays null when the "fee" object is absent, and getTransferFee then gives 0. A
            // missing percentage or amount counts as 0.
            mFee = new Fee(fee.optDouble(PERCENT, 0), fee.optInt(AMOUNT));
        }
    }

    /**
     * The result is truncated toward zero after adding the parts. For example, a debit of 999 with
     * pct 0.025 and amt 30 gives 24.975 + 30 = 54.975, which becomes 54.
     */
    public int getTransferFee(int debitAmount) {
        if (mFee == null) {
            return 0;
        }
        return (int) (debitAmount*mFee.getPct() + mFee.getAmt());
    }

    public Fee getFee() {
        return mFee;
    }

    public double getBreakPoint() {
        return mBreakpoint;
    }

    public class Fee {
        private double mPct;
        private int mAmt;

        public Fee(double pct, int amt) {
            mPct = pct;
            mAmt = amt;
        }

        public double getPct() {
            return mPct;
        }

        public int getAmt() {
            return mAmt;
        }
    }
}
