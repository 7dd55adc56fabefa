/*
 * Holds one fee tier, a breakpoint read from "gte" and a fee value read from "fee"; parseWiringFee
 * turns a JSON array of such objects into a list in array order.
 */
package com.obderen.traderflip.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WiringFee {

    public static final String TAG = "WiringFee";

    public static final String BREAKPOINT = "gte";
    public static final String VALUE = "fee";

    private int mBreakpoint;
    private int mValue;

    public WiringFee(int breakpoint, int value) {
        mBreakpoint = breakpoint;
        mValue = value;
    }

    public WiringFee(JSONObject jsonObject) {
        setBreakpoint(jsonObject.optInt(BREAKPOINT));
        // A missing fee reads as -1 while a missing breakpoint reads as 0, so an absent fee can be
        // told apart from a zero fee.
        setValue(jsonObject.optInt(VALUE, -1));
    }

    public static List<WiringFee> parseWiringFee(JSONArray jsonArray) {

        List<WiringFee> wiringFees = new ArrayList<>();

        try {

            WiringFee currentLevel;
            int count = jsonArray.length();

            for (int i = 0; i < count; i++) {

                // getJSONObject throws for an element that is not an object, which ends the loop,
                // and the list then holds only the tiers before it.
                currentLevel = new WiringFee(jsonArray.getJSONObject(i));

                wiringFees.add(currentLevel);
            }

        } catch (JSONException ex) {
            Log.d(TAG, ex.toString(), ex);
        }

        return wiringFees;
    }

    public int getBreakpoint() {
        return mBreakpoint;
    }

    public void setBreakpoint(int breakpoint) {
        mBreakpoint = breakpoint;
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        mValue = value;
    }
}
