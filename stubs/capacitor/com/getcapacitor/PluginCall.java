/*
 * Stand-in for Capacitor (com.getcapacitor), which can't be had here (see annotation/CapacitorPlugin).
 * One call from JavaScript: its options, and the way back with resolve or reject.
 */
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {

    private final Bridge bridge;
    final String callbackId;
    final String pluginId;
    final String methodName;
    private final JSObject data;

    PluginCall(Bridge bridge, String callbackId, String pluginId, String methodName, JSObject data) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.data = data;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String name) {
        return getBoolean(name, null);
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        // Any JSON number is cut to an int here, so 2.7 gives 2; Capacitor's getInt returns the
        // default unless the value is already an Integer.
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : defaultValue;
    }

    public JSObject getObject(String name) {
        return getObject(name, null);
    }

    public JSObject getObject(String name, JSObject defaultValue) {
        Object value = data.opt(name);
        try {
            return value instanceof JSONObject ? JSObject.fromJSONObject((JSONObject) value) : defaultValue;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public JSArray getArray(String name) {
        Object value = data.opt(name);
        try {
            return value instanceof JSONArray ? new JSArray(value.toString()) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public void resolve(JSObject result) {
        bridge.sendResult(this, true, result);
    }

    public void reject(String message) {
        reject(message, null);
    }

    /**
     * The exception is dropped; Capacitor logs it, though neither passes it to JavaScript.
     */
    public void reject(String message, Exception exception) {
        JSObject error = new JSObject();
        error.put("message", message);
        bridge.sendResult(this, false, error);
    }
}
