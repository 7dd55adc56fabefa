/*
 * A Volley JSON object request that adds a session cookie, a user agent and an install-id header,
 * and picks a retry policy by HTTP method. When parsing a response, it copies the response headers
 * into the returned JSON under "headers". For successful GET responses it can also stretch the
 * cache lifetime to a forced minimum. The constructors differ in whether they take a body, an
 * explicit method and a context. Only those that take a method call initRequest, so the others
 * keep Volley's default retry policy. Headers are gathered into one map that lives as long as the
 * request, so values added with putHeader are sent alongside the ones built in getHeaders.
 */
package com.obderen.traderflip.lib;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TFJsonObjectRequest extends JsonObjectRequest {
    private static final String TAG = TFJsonObjectRequest.class.getSimpleName();

    private Context mContext;
    private HashMap<String, String> mHeaders;
    /**
     * Returned by getPriority; Volley's queue uses it to order pending requests.
     */
    private Priority mPriority = Priority.NORMAL;
    /**
     * Minimum cache lifetime in seconds applied to successful GET responses; 0 leaves the server's
     * cache headers unchanged.
     */
    private int mForceMaxAge = 0;

    public TFJsonObjectRequest(Context context,
                               String url,
                               Response.Listener<JSONObject> responseListener,
                               Response.ErrorListener errorListener) {
        // Always a GET with no body, and initRequest is not called, so Volley's default retry
        // policy applies.
        super(Request.Method.GET, url, null, responseListener, errorListener);
        mHeaders = new HashMap<>();

        mContext = context;
    }

    public TFJsonObjectRequest(Context context,
                               String url,
                               JSONObject jsonRequest,
                               Response.Listener<JSONObject> responseListener,
                               Response.ErrorListener errorListener) {
        // Volley's two-argument form picks the method from the body: POST when jsonRequest is
        // non-null, otherwise GET.
        super(url, jsonRequest, responseListener, errorListener);
        mHeaders = new HashMap<>();

        mContext = context;
    }

    public TFJsonObjectRequest(int method,
                               String url,
                               JSONObject jsonRequest,
                               Response.Listener<JSONObject> responseListener,
                               Response.ErrorListener errorListener) {
        // No context is passed here, so mContext stays null; getHeaders and deliverError then rely
        // on the TFGlobal singleton already existing, since getInstance reads the context only on
        // first creation.
        super(method, url, jsonRequest, responseListener, errorListener);
        mHeaders = new HashMap<>();

        initRequest(method);
    }

    public TFJsonObjectRequest(Context context,
                               int method,
                               String url,
                               Response.Listener<JSONObject> responseListener,
                               Response.ErrorListener errorListener) {
        super(method, url, null, responseListener, errorListener);
        mHeaders = new HashMap<>();
        mContext = context;

        initRequest(method);
    }

    public TFJsonObjectRequest(Context context,
                               int method,
                               String url,
                               JSONObject jsonRequest,
                               Response.Listener<JSONObject> responseListener,
                               Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, responseListener, errorListener);
        mHeaders = new HashMap<>();
        mContext = context;

        initRequest(method);
    }

    public void setForceMaxAge(int sec) {
        mForceMaxAge = sec;
    }

    /**
     * The branches test getMethod() rather than the argument. Writes such as POST, PUT and PATCH
     * get a 10,000 ms timeout (20*500), no retries and no caching. GET gets 3,000 ms with one
     * retry and a backoff multiplier of 1.0. DELETE keeps Volley's default policy.
     */
    protected void initRequest(int method) {
        if (getMethod() != Request.Method.GET && getMethod() != Request.Method.DELETE) {
            Log.d(TAG, "Setting POST request timeout retries to 0");
            setRetryPolicy(new DefaultRetryPolicy(
                    20*500, 0, 1f
            ));
            setShouldCache(false);
        }
        else {
            if (getMethod() == Request.Method.GET) {
                setRetryPolicy(new DefaultRetryPolicy(
                        3000, 1, 1.0f
                ));
            }
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        String tfAccessToken = null;

        if (TFGlobal.getInstance(mContext).getUser() != null) {
            tfAccessToken = TFGlobal.getInstance(mContext).getUser().getAccessToken();
        }

        Log.d(TAG, "tfAccessToken present: " + (tfAccessToken != null));
        if (tfAccessToken != null) {
            mHeaders.put("cookie", "_sid=" + tfAccessToken + ";");
            Log.d(TAG, "GF Access Token set");
        }

        mHeaders.put("User-Agent", Helper.getUserAgent());
        String installId = TFGlobal.getInstance(mContext).getConfig().getUUID();
        // A null or empty install id sends no header at all, so the server never gets a blank
        // value.
        if (installId != null && !installId.isEmpty()) {
            mHeaders.put("X-Traderflip-Install-Id", installId);
        }

        return mHeaders;
    }

    // HACK to fix JsonPatch request
    @Override
    public String getBodyContentType() {
        // PATCH bodies are sent as a JSON Patch document; every other method keeps the parent's
        // JSON content type.
        if (getMethod() == Request.Method.PATCH) {
            return "application/json-patch+json";
        }
        else {
            return super.getBodyContentType();
        }
    }

    public void putHeader(String header, String value) {
        mHeaders.put(header, value);
    }

    public void setPriority(Priority priority) {
        mPriority = priority;
    }

    @Override
    public void deliverError(VolleyError error) {
        // Log error
        NetworkResponse r = error.networkResponse;
        if (r != null && r.data != null) {
            // Decodes the error body with the platform default charset; it is only logged, not
            // parsed.
            String bodyAsString = new String(r.data);
            Log.w(TAG, "Error from server (" + r.statusCode + "): " + bodyAsString);

            if (r.statusCode == 401 && !TFGlobal.getInstance(mContext).getUser().isGuest()) {
            }
        } else {
            Log.w(TAG, "Unknown error: " + error.toString());
        }

        // The error reaches the caller's error listener whatever the status code.
        super.deliverError(error);
    }

    @Override
    public Priority getPriority() {
        return mPriority;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // Both catch blocks set an error response, so a null result is never returned.
        Response result = null;
        try {
            // The charset comes from the Content-Type header, falling back to UTF-8 when none is
            // given.
            String jsonString =
                    new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            JSONObject jsonObj = new JSONObject(jsonString);

            // Add headers into json object
            jsonObj.put("headers", new JSONObject(response.headers));

            // Volley returns null here when the response headers forbid caching; the TTL override
            // below then does not run.
            Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);

            // check status, and extend the TTL
            String gfAPIStatus = jsonObj.optString("status", "FAILURE");

            // Example: mForceMaxAge=300 and now=1,000,000 ms give
            // newTTL=1,300,000. That value is used only if it is later than the server's TTL, so a
            // lifetime is never shortened.
            if (getMethod() == Request.Method.GET &&
                    mForceMaxAge > 0 &&
                    gfAPIStatus != null &&
                    gfAPIStatus.equals("SUCCESS")
                    && cacheEntry != null) {
                long now = System.currentTimeMillis();
                long newTTL = now + (mForceMaxAge*1000);

                if (cacheEntry.ttl < newTTL) {
                    Log.d(TAG, "Overriding TTL with forced max-age");
                    cacheEntry.ttl = newTTL;
                    // Raising softTtl together with ttl stops Volley from starting a background
                    // refresh before the forced lifetime ends.
                    cacheEntry.softTtl = newTTL;
                }

                Log.d(TAG, "Checking cache entry for: " + getUrl());
                Log.d(TAG, toStringCacheEntry(cacheEntry));
            }


            result = Response.success(
                    jsonObj,
                    cacheEntry);
        }
        catch (UnsupportedEncodingException e) {
            // An unsupported charset or malformed JSON becomes a ParseError, which Volley passes
            // to the error listener.
            result = Response.error(new ParseError(e));
        }
        catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }

        return result;
    }

    /**
     * Formats the cache entry's ETag, both TTLs and expiry state into text for the debug log.
     */
    private String toStringCacheEntry(Cache.Entry e) {
        StringBuffer buf = new StringBuffer();

        buf.append("Etag: " + (e.etag != null ? e.etag : "") + "\n");
        buf.append("Soft TTL: " + e.softTtl + "\n");
        buf.append("TTL: " + e.ttl + "\n");
        buf.append("Expired: " + e.isExpired() + "\n");
        buf.append("Refresh Needed: " + e.refreshNeeded() + "\n");

        return buf.toString();
    }
}
