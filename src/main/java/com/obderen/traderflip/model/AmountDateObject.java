/*
 * Holds an integer amount paired with a held-until date, built from a JSON object or restored from
 * a Parcel. JSON and Parcel both carry the date as text converted by Helper. The Parcel layout is
 * one string followed by one int, so writeToParcel and the Parcel constructor must keep that
 * order.
 */
package com.obderen.traderflip.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obderen.traderflip.lib.Helper;

import java.util.Date;

import org.json.JSONObject;

public class AmountDateObject implements Parcelable
{
    public static final String HELD_UNTIL = "held_until";
    public static final String AMOUNT = "amount";

    private Date heldUntil;
    private int amount;

    // Default constructor
    public AmountDateObject()
    {
        amount = 0;
    }

    public AmountDateObject(JSONObject jsonObject)
    {
        amount = 0;

        heldUntil = Helper.parseDateTime(jsonObject.optString(HELD_UNTIL));
        // optInt falls back to 0 when the key is missing or its value can't be read as a number.
        amount = jsonObject.optInt(AMOUNT, 0);
    }

    AmountDateObject(Parcel in) {
        heldUntil = Helper.parseDateTime(in.readString());
        amount = in.readInt();
    }

    public static final Creator<AmountDateObject> CREATOR = new Creator<AmountDateObject>() {
        @Override
        public AmountDateObject createFromParcel(Parcel in) {
            return new AmountDateObject(in);
        }

        @Override
        public AmountDateObject[] newArray(int size) {
            return new AmountDateObject[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // A null date is written as an empty string so the string slot always exists and the
        // following readInt stays aligned.
        if (heldUntil != null)
            parcel.writeString(Helper.formatDate(heldUntil));
        else
            parcel.writeString("");
        parcel.writeInt(amount);
    }

    public Date getHeldUntil() {
        return heldUntil;
    }

    public void setHeldUntil(Date heldUntil) {
        this.heldUntil = heldUntil;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
}
