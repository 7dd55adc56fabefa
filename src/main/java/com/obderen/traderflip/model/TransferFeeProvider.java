/*
 * Groups fee tiers by provider name. parseTransferProviderList makes one provider for each key of
 * a JSON object, each provider parses its own array into TransferFee tiers, getTransferFeeProvider
 * finds a provider by name, and getTransferFee picks the tier that applies to a debit amount.
 */
package com.obderen.traderflip.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferFeeProvider {

    private static String TAG = "TransferFeeProvider";

    private String mProvider;
    private List<TransferFee> mTransferFee;

    private TransferFeeProvider() {}

    public TransferFeeProvider(String provider, JSONArray list) {
        mProvider = provider;
        mTransferFee = parseTransferListJSON(list);
    }

    /**
     * Each key whose value is a JSON array becomes one provider. A key with any other value is
     * skipped after its exception is printed, so the other providers still load.
     */
    public static List<TransferFeeProvider> parseTransferProviderList(JSONObject data) {
        List<TransferFeeProvider> list = new ArrayList<>();
        Iterator<String> iter = data.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                list.add(new TransferFeeProvider(key, data.getJSONArray(key)));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Keeps the tiers in array order, which getTransferFee relies on. Parsing stops at the first
     * element that is not an object, and the tiers read before it are kept.
     */
    private List<TransferFee> parseTransferListJSON(JSONArray data) {
        List<TransferFee> list = new ArrayList<TransferFee>();
        try {
            int length = data.length();
            for (int i = 0; i < length; i++) {
                JSONObject object = data.getJSONObject(i);
                TransferFee transferFee = new TransferFee(object);
                list.add(transferFee);
            }
        } catch (JSONException e) {
            Log.d(TAG, e.toString(), e);
        }
        return list;
    }

    /**
     * Returns the first provider whose name equals the given one, or null when none matches.
     */
    public static TransferFeeProvider getTransferFeeProvider(String provider, List<TransferFeeProvider> list) {
        TransferFeeProvider match = null;
        for (int i = 0; i < list.size(); i++) {
            if (provider.equals(list.get(i).getProvider())) {
                match = list.get(i);
                break;
            }
        }
        return match;
    }

    public String getProvider() {
        return mProvider;
    }

    public List<TransferFee> getTransferFeeList() {
        return mTransferFee;
    }

    /**
     * Walks the tiers in list order, keeping the last one whose breakpoint is strictly below the
     * debit, and stops at the first that is not. So it depends on the tiers being in ascending
     * order. For example, with breakpoints 0, 100 and 500, a debit of 300 uses the 100 tier, a
     * debit of 100 uses the 0 tier, and a debit of 0 matches none and costs 0.
     */
    public int getTransferFee(int debitAmount) {
        TransferFee transferFee = null;

        for (int i = 0; i < mTransferFee.size(); i++) {
            if (mTransferFee.get(i).getBreakPoint() < debitAmount)
                transferFee = mTransferFee.get(i);
            else
                break;
        }

        int fee = 0;
        if (transferFee != null)
            fee = transferFee.getTransferFee(debitAmount);
        return fee;
    }
}
