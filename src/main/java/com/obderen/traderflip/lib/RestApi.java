/*
 * Wraps the app's backend calls in Volley JSON requests: each endpoint method builds a relative
 * path and an optional JSON body, then hands them to the general request method. That method
 * resolves the full URL, may show the activity's progress dialog, queues the request on the shared
 * queue and routes the reply to a RestApiInterface callback. A SUCCESS reply is unwrapped to its
 * data value and passed to the matching success overloads, while failures may show a toast and
 * pass the server's error body to error(). On both paths always() runs last, after the dialog is
 * hidden.
 */
package com.obderen.traderflip.lib;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.google.gson.Gson;
import com.obderen.traderflip.R;
import com.obderen.traderflip.activity.BaseActivity;
import com.obderen.traderflip.activity.user.UserSignInActivity;
import com.obderen.traderflip.model.ItemModel;
import com.obderen.traderflip.model.TradeModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RestApi {
    private static final String TAG = "RestApi";

    /**
     * Maps Volley's integer method constants to readable names for the queue log line; it is
     * filled once in the static block and then wrapped as unmodifiable.
     */
    private static final Map<Integer, String> METHOD;
    static {
        Map<Integer, String> aMap = new HashMap<>();
        aMap.put(Request.Method.DEPRECATED_GET_OR_POST, "DEPRECATED_GET_OR_POST");
        aMap.put(Request.Method.GET, "GET");
        aMap.put(Request.Method.POST, "POST");
        aMap.put(Request.Method.PUT, "PUT");
        aMap.put(Request.Method.DELETE, "DELETE");
        aMap.put(Request.Method.HEAD, "HEAD");
        aMap.put(Request.Method.OPTIONS, "OPTIONS");
        aMap.put(Request.Method.TRACE, "TRACE");
        aMap.put(Request.Method.PATCH, "PATCH");
        METHOD = Collections.unmodifiableMap(aMap);
    }

    /**
     * wantProgress shows the progress dialog and later hides it, but only when context is a
     * BaseActivity; wantError controls whether failures show a toast. The call only queues the
     * request, and the callback runs later from the listeners below.
     */
    public static void request(final Context context, int method, String endpoint, JSONObject params, final RestApiInterface callback, final boolean wantProgress, final boolean wantError) {
        String url = Helper.apiUrl(context, endpoint);

        if (wantProgress && context instanceof BaseActivity) {
            ((BaseActivity) context).showProgressDialog();
        }

        // The two listeners passed here are the only places the callback is invoked, one for
        // replies and one for Volley errors.
        TFJsonObjectRequest req = new TFJsonObjectRequest(context, method, url,
                params, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A reply counts as successful only when it is non-null and its status
                            // field is exactly SUCCESS; a missing status field throws and lands in
                            // the outer catch.
                            if (response != null &&  response.getString("status").equals("SUCCESS")) {
                                VolleyLog.d("Response:%n %s", response.toString(4));
                                try {
                                    // The data field is read as a string and re-tokenized so it
                                    // may be either an object or an array, e.g.
                                    // {"status":"SUCCESS","data":[...]} goes to the JSONArray
                                    // overloads; a plain string or number matches neither branch,
                                    // and no success method is called.
                                    Object data = new JSONTokener(response.getString("data")).nextValue();
                                    if (data instanceof JSONObject) {
                                        // Both overloads fire in order, first the one taking only
                                        // the data and then the one that also gets the whole
                                        // envelope, so a callback may implement either.
                                        callback.success((JSONObject) data);
                                        callback.success((JSONObject) data, response);
                                    }
                                    else if (data instanceof JSONArray) {
                                        callback.success((JSONArray) data);
                                        callback.success((JSONArray) data, response);
                                    }
                                } catch (JSONException e) {
                                    // A missing or unparsable data field still counts as success
                                    // and is delivered as an empty object.
                                    callback.success(new JSONObject());
                                    callback.success(new JSONObject(), response);
                                    VolleyLog.d("Failed to parse data in response (or none to parse).");
                                    e.printStackTrace();
                                }
                            }
                            else {
                                // A non-SUCCESS status only shows the generic error toast; no
                                // error callback is made on this path.
                                if (wantError) {
                                    Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (JSONException e) {
                            VolleyLog.d("Failed to parse response.");
                            e.printStackTrace();
                            // The return does not skip the finally block, so the dialog is still
                            // hidden and always() still runs.
                            return;
                        } finally {
                            // Runs on every exit from onResponse, including the parse-failure
                            // return and any exception thrown by a success callback.
                            if (wantProgress && context instanceof BaseActivity) {
                                ((BaseActivity)context).hideProgressDialog();
                            }
                            callback.always();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                // networkResponse is null when no HTTP reply arrived, for example when the
                // connection failed, and the default network message is then kept.
                NetworkResponse response = error.networkResponse;
                //default error message
                String message = context.getString(R.string.network_connection_issue);
                if (response != null) {
                    try {
                        // The body is expected as {"error":{"message":...}}; error() is called
                        // only if that whole path parses, so a non-JSON body skips it and keeps
                        // the default message.
                        JSONObject content = new JSONObject(new String(response.data));
                        String serverMessage = content.getJSONObject("error").getString("message");
                        //parse the error message from server if one is provided
                        message = !serverMessage.isEmpty() ? serverMessage : message;
                        callback.error(content);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (wantProgress && context instanceof BaseActivity) {
                    ((BaseActivity)context).hideProgressDialog();
                }

                // The literal server message Unauthorized is swapped for a localized string, and
                // the sign-in screen is opened unless Helper.isVerified() returns true.
                if (message.equals("Unauthorized")) {
                    message = context.getString(R.string.unauthorized);
                    if (!Helper.isVerified()) {
                        Intent intent = new Intent(context, UserSignInActivity.class);
                        context.startActivity(intent);
                    }
                }

                if (wantError) {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }

                // always() comes last, after the dialog is hidden and any toast is shown.
                callback.always();
            }
        });

        // A method value missing from METHOD is logged as null.
        Log.d(TAG, "Adding request to queue: " + METHOD.get(method) + " " + url);
        if (params != null) {
            // only the keys are logged, values may hold passwords
            Log.d(TAG, String.valueOf(params.names()));
        }

        // The request joins the queue held by the TFGlobal instance for this context, so this
        // method returns at once and results arrive through the listeners.
        TFGlobal.getInstance(context).getRequestQueue().add(req);
    }

    /**
     * Defaults: no progress dialog, error toasts on.
     */
    public static void request(Context context, int method, String endpoint, JSONObject params, final RestApiInterface callback) {
        request(context, method, endpoint, params, callback, false, true);
    }

    /**
     * Error toasts on; the caller chooses whether to show progress.
     */
    public static void request(Context context, int method, String endpoint, JSONObject params, final RestApiInterface callback, boolean wantProgress) {
        request(context, method, endpoint, params, callback, wantProgress, true);
    }

    public static void verify(Context context, String token, final RestApiInterface callback) {
        JSONObject params = new JSONObject();
        // Here and in the methods below, a JSONException while building the body is only printed,
        // and the request is still sent with whatever the body holds.
        try {
            params.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request(context, Request.Method.POST,
                "user/verify",
                params, callback);
    }

    public static void verifyApp(Context context, String code, final RestApiInterface callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request(context, Request.Method.POST,
                "user/verify_app",
                params, callback);
    }

    /**
     * The id is placed straight into the path, e.g. userId 42 gives user/42; no progress dialog is
     * shown.
     */
    public static void getUser(Context context, String userId, final RestApiInterface callback) {
        String url = String.format("user/%1$s", userId);
        request(context, Request.Method.GET, url, null, callback, false);
    }

    public static void updateMe(Context context, JSONObject params, final RestApiInterface callback) {
        request(context, Request.Method.PUT,
                "user/me",
                params, callback);
    }

    /**
     * Does nothing unless the user is logged in and a throttle exists; the PUT to user/online is
     * sent from the ThrottleCallback's success(), which is handed to the throttle's attempt.
     */
    public static void updateOnline(final Context context) {
        Throttle thr = TFUser.getInstance(context).getOnlineThrottle();
        if (thr != null && Helper.isLogged()) {
            thr.attempt(new ThrottleCallback() {
                @Override
                public void success() {
                    RestApiCallback callback = new RestApiCallback() {
                        @Override
                        public void success(JSONObject data) {
                            // Only the JSONObject overload is overridden, so an array reply leaves
                            // the cached profile's online time unchanged.
                            TFUser.getInstance(context).getUserProfile().setOnline(Helper.now());
                        }
                    };
                    // Sent with no body, no progress dialog and error toasts on.
                    RestApi.request(context, Request.Method.PUT, "user/online", null, callback);
                }
            });
        }
    }

    public static void updateSteamTradeUrl(Context context, String tradeUrl, final RestApiInterface callback) {
         JSONObject params = new JSONObject();
        try {
            params.put("trade_url", tradeUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request(context, Request.Method.PUT,
                "user/steam/trade_url",
                params, callback);
    }

    public static void changeEmail(Context context, String newEmail, RestApiInterface callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("new_email", newEmail);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request(context, Request.Method.POST,
                "user/change_email",
                params, callback);
    }

    public static void changePassword(Context context, String oldPassword, String newPassword, RestApiInterface callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("old_password", oldPassword);
            params.put("new_password", newPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request(context, Request.Method.POST,
                "user/change_password",
                params, callback);
    }

    public static void changeUsername(Context context, String newUsername, RestApiInterface callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("new_username", newUsername);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(context, Request.Method.POST,
                "user/change_username",
                params, callback);
    }

    /**
     * The preferences object is nested under pref beside its group name, e.g.
     * {"group":"x","pref":{...}}.
     */
    public static void changePreferences(Context context, String group, JSONObject preferences, RestApiInterface callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("group", group);
            params.put("pref", preferences);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(context, Request.Method.POST,
                "user/change_preferences",
                params, callback);
    }

    public static void searchItems(Context context, JSONObject query, RestApiInterface callback) {
        // The query object is turned into a query string by Helper.paramsToQuery and appended to
        // item; the GET carries no body.
        String url = "item" + Helper.paramsToQuery(query);
        request(context, Request.Method.GET, url, null, callback, false);
    }

    /**
     * Accepts one item, a list of items, one trade or a list of trades, and wraps single values in
     * lists. Trades are reduced to their unique items first, and then any items given replace that
     * result, so when both kinds are passed only the items are priced; with no input the items
     * array is empty.
     */
    public static void getItemPrices(Context context, ItemModel item, List<ItemModel> items, TradeModel trade, List<TradeModel> trades, final RestApiInterface callback) {
        JSONObject params = new JSONObject();
        List<ItemModel> keyItems = new ArrayList<>();

        try {
            //handle different inputs here (a single item or trade, or lists of them)
            if (trade != null) {
                //add trade to list to extract items from
                trades = new ArrayList<>();
                trades.add(trade);
            }

            // keyItems starts as an empty list, so it keeps that value when no trades are given.
            if (trades != null) keyItems = Helper.uniqueTradeItems(trades);

            if (item != null) {
                items = new ArrayList<>();
                items.add(item);
            }

            if (items != null) keyItems = Helper.uniqueItems(items);

            Gson gson = new Gson();

            JSONArray arr = new JSONArray();
            // Each item is serialized with Gson and parsed back into a JSONObject so it can sit in
            // the org.json array sent as items.
            for (ItemModel keyItem : keyItems) {
                arr.put(new JSONObject(gson.toJson(keyItem)));
            }
            params.put("items", arr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "item/price";
        request(context, Request.Method.POST, url, params, callback, false);
    }

    public static void getItemPrices(Context context, List<TradeModel> trades, final RestApiInterface callback) {
        // Prices the unique items across the given trades.
        getItemPrices(context, null, null, null, trades, callback);
    }

    public static void postTrade(Context context, JSONObject params, RestApiInterface callback) {
        String url = "trade";
        // Passing true shows the progress dialog while the trade is posted.
        request(context, Request.Method.POST, url, params, callback, true);
    }

    public static void putTrade(Context context, String tradeId, JSONObject params, RestApiInterface callback) {
        String url = String.format("trade/%1$s", tradeId);
        request(context, Request.Method.PUT, url, params, callback, true);
    }

    public static void bumpTrade(Context context, String tradeId, RestApiInterface callback) {
        String url = String.format("trade/%1$s/bump", tradeId);
        // Sent with no body and no progress dialog.
        request(context, Request.Method.PUT, url, null, callback, false);
    }

    public static void getTrade(Context context, String id, RestApiInterface callback) {
        String url = String.format("trade/%1$s", id);
        request(context, Request.Method.GET, url, null, callback, true);
    }

    public static void searchTrades(Context context, JSONObject params, RestApiInterface callback) {
        String url = "trade" + Helper.paramsToQuery(params);
        request(context, Request.Method.GET, url, null, callback, false);
    }

    /**
     * Closing is a PUT of status closed to the same trade path; deleteTrade below sends a DELETE
     * to that path instead.
     */
    public static void closeTrade(Context context, String tradeId, RestApiInterface callback) {
        String url = String.format("trade/%1$s", tradeId);

        JSONObject params = new JSONObject();
        try {
            params.put("status", "closed");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request(context, Request.Method.PUT, url, params, callback, false);
    }

    public static void deleteTrade(Context context, String tradeId, RestApiInterface callback) {
        String url = String.format("trade/%1$s", tradeId);
        request(context, Request.Method.DELETE, url, null, callback, false);
    }

    public static void postTradeComment(Context context, String tradeId, JSONObject params, RestApiInterface callback) {
        String url = String.format("trade/%1$s/comment", tradeId);
        request(context, Request.Method.POST, url, params, callback, true);
    }

    public static void getTradeComment(Context context, String tradeId, String next, RestApiInterface callback) {
        String url = String.format("trade/%1$s/comment", tradeId);
        // next is appended as a query parameter only when Helper.notEmpty accepts it.
        if (Helper.notEmpty(next)) {
            url += "?next=" + next;
        }
        request(context, Request.Method.GET, url, null, callback, true);
    }

    public static void getNotifications(Context context, String next, RestApiInterface callback) {
        String url = "notification/mine";

        // Only null is checked here, so an empty next still adds ?next= with no value.
        if (next != null) {
            url = url + "?next=" + next;
        }

        request(context, Request.Method.GET, url, null, callback, false);
    }

    public static void getNotifications(Context context, RestApiInterface callback) {
        // Requests without a next parameter.
        getNotifications(context, null, callback);
    }

    public static void readNotification(Context context, String notificationId, RestApiInterface callback) {
        String url = String.format("notification/%1$s/read", notificationId);
        // Uses the four-argument request, so no progress dialog is shown and error toasts stay on.
        request(context, Request.Method.PUT, url, null, callback);
    }

    public static void deleteNotification(Context context, String notificationId, RestApiInterface callback) {
        String url = String.format("notification/%1$s", notificationId);
        request(context, Request.Method.DELETE, url, null, callback);
    }

    public static void getNotificationSubscription(Context context, String fingerprint, RestApiInterface callback) {
        // The fingerprint is placed straight into the path after notification/subscribe/.
        String url = String.format("notification/subscribe/%1$s", fingerprint);
        request(context, Request.Method.GET, url, null, callback, false);
    }

    public static void subscribeNotification(Context context, JSONObject params, RestApiInterface callback) {
        String url = "notification/subscribe";
        request(context, Request.Method.POST, url, params, callback, false);
    }

    public static void sendFeedback(Context context, JSONObject params, RestApiInterface callback) {
        String url = "feedback/send";
        // Passing true shows the progress dialog while the feedback is sent.
        request(context, Request.Method.POST, url, params, callback, true);
    }

    public static void getSteamInventory(Context context, String gameId, String appId, RestApiInterface callback) {
        String url = String.format("steam/inventory/%1$s/%2$s", gameId, appId);
        // Progress and error toasts are both off, so failures show nothing on screen; the callback
        // still gets error() when the body parses, and always().
        request(context, Request.Method.GET, url, null, callback, false, false);
    }
}
