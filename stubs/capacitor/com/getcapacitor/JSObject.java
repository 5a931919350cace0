/*
 * Stand-in for Capacitor (com.getcapacitor), which can't be had here (see annotation/CapacitorPlugin).
 * A JSON object for the bridge: org.json's JSONObject whose put throws no checked exception.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    public JSObject() {}

    public JSObject(String json) throws JSONException {
        super(json);
    }

    public static JSObject fromJSONObject(JSONObject obj) throws JSONException {
        return new JSObject(obj.toString());
    }

    @Override
    public JSObject put(String name, boolean value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, int value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, long value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, double value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
