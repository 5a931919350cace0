/*
 * Stand-in for Capacitor (com.getcapacitor), which can't be had here (see annotation/CapacitorPlugin).
 * The bridge between JavaScript and the plugins: it takes a call as JavaScript sends it
 * ({callbackId, pluginId, methodName, options}) to that plugin's @PluginMethod method, on one
 * background thread as Capacitor does, and hands each resolve, reject and event back to the
 * message handler as one JSON message.
 */
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Unlike Capacitor's Bridge, getPlugin here returns the Plugin itself, not a PluginHandle.
 */
public class Bridge {

    private final Activity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final ExecutorService pluginThread = Executors.newSingleThreadExecutor();
    private final AtomicInteger nextCallbackId = new AtomicInteger();
    private volatile Consumer<String> messageHandler = message -> {};

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginId(plugin), plugin);
                plugin.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Plugin " + pluginClass.getName() + " kann nicht erzeugt werden", e);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public Plugin getPlugin(String pluginId) {
        return plugins.get(pluginId);
    }

    /** Where the messages for JavaScript go. */
    public void setMessageHandler(Consumer<String> handler) {
        messageHandler = handler;
    }

    /** Takes one call from JavaScript; returns its callbackId, which the result message carries. */
    public String postMessage(String json) throws org.json.JSONException {
        JSONObject message = new JSONObject(json);
        String callbackId = message.optString("callbackId", "cb" + nextCallbackId.incrementAndGet());
        String pluginId = message.optString("pluginId");
        String methodName = message.optString("methodName");
        JSONObject options = message.optJSONObject("options");
        PluginCall call = new PluginCall(this, callbackId, pluginId, methodName,
                options != null ? JSObject.fromJSONObject(options) : new JSObject());
        pluginThread.execute(() -> dispatch(call));
        return callbackId;
    }

    private void dispatch(PluginCall call) {
        Plugin plugin = plugins.get(call.pluginId);
        Method method = plugin != null ? pluginMethod(plugin, call.methodName) : null;
        if (method == null) {
            call.reject((plugin == null ? "Unknown plugin: " : "Unknown method: ") + call.pluginId + "." + call.methodName);
            return;
        }
        try {
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()), e);
        } catch (IllegalAccessException e) {
            call.reject(e.toString(), e);
        }
    }

    private static Method pluginMethod(Plugin plugin, String name) {
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(PluginMethod.class)) return method;
        }
        return null;
    }

    private static String pluginId(Plugin plugin) {
        return plugin.getClass().getAnnotation(CapacitorPlugin.class).name();
    }

    void sendResult(PluginCall call, boolean success, JSObject payload) {
        JSObject message = new JSObject();
        message.put("callbackId", call.callbackId);
        message.put("pluginId", call.pluginId);
        message.put("methodName", call.methodName);
        message.put("success", success);
        message.put(success ? "data" : "error", payload);
        messageHandler.accept(message.toString());
    }

    void sendEvent(Plugin plugin, String eventName, JSObject data) {
        JSObject message = new JSObject();
        message.put("pluginId", pluginId(plugin));
        message.put("eventName", eventName);
        message.put("data", data);
        messageHandler.accept(message.toString());
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
        pluginThread.shutdown();
    }
}
