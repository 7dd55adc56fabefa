/*
 * Receives RestApi results: success gets the unwrapped data as an object or array, optionally with
 * the full reply, and error gets the server's error body.
 */
package com.obderen.traderflip.lib;

import org.json.JSONArray;
import org.json.JSONObject;

public interface RestApiInterface {
    public void success(JSONObject data);
    public void success(JSONObject data, JSONObject response);
    public void success(JSONArray data);
    public void success(JSONArray data, JSONObject response);
    public void error(JSONObject response);
    public void always();
}
