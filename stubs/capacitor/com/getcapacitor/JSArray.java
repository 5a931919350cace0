/*
 * Stand-in for Capacitor (com.getcapacitor), which can't be had here (see annotation/CapacitorPlugin).
 * A JSON array for the bridge.
 */
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {

    public JSArray() {}

    public JSArray(String json) throws JSONException {
        super(json);
    }
}
