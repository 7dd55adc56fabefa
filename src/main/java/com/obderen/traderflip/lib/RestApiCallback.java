/*
 * No-op implementations of every RestApiInterface method, so a caller overrides only what it
 * needs; RestApi calls both forms of success, so overriding one of them is enough.
 */
package com.obderen.traderflip.lib;

import org.json.JSONArray;
import org.json.JSONObject;

abstract public class RestApiCallback implements RestApiInterface {
    @Override
    public void success(JSONObject data) {

    }
    @Override
    public void success(JSONObject data, JSONObject response) {

    }
    @Override
    public void success(JSONArray data) {

    }
    @Override
    public void success(JSONArray data, JSONObject response) {

    }
    @Override
    public void error(JSONObject response) {

    }
    @Override
    public void always() {

    }
}
