/*
 * Stand-in for Capacitor (com.getcapacitor), which can't be had here (see annotation/CapacitorPlugin).
 * Base class of a plugin: the bridge creates one instance of each registered class.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {

    Bridge bridge;

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    /** Called once the bridge has created the plugin. */
    public void load() {}

    protected void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    /** Every event reaches JavaScript at once, so retaining it until a listener exists changes nothing here. */
    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        bridge.sendEvent(this, eventName, data);
    }

    /** Called when the activity that holds the bridge is destroyed. */
    protected void handleOnDestroy() {}
}
