/*
 * Stand-in for Capacitor (com.getcapacitor), which can't be had here (see annotation/CapacitorPlugin).
 * The app's activity: it builds the bridge from the plugin classes registered before onCreate.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
    protected Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        initialPlugins.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this, initialPlugins);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onDestroy() {
        bridge.onDestroy();
        super.onDestroy();
    }
}
