/*
 * Hosts the Capacitor bridge and registers seven native plugin classes with it, so that the web
 * layer can reach each of them by its plugin name.
 */
package ch.pellerio.pdrkalk;

import android.os.Bundle;

import ch.pellerio.pdrkalk.companion.PdrkalkCompanionPlugin;
import ch.pellerio.pdrkalk.mail.PdrkalkMailPlugin;
import ch.pellerio.pdrkalk.pdf.PdrkalkPdfPlugin;
import ch.pellerio.pdrkalk.print.PdrkalkPrintPlugin;
import ch.pellerio.pdrkalk.securestore.PdrkalkSecureStorePlugin;
import ch.pellerio.pdrkalk.updater.PdrkalkUpdaterPlugin;
import ch.pellerio.pdrkalk.webdav.PdrkalkWebDavPlugin;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate()
        registerPlugin(PdrkalkPdfPlugin.class);
        registerPlugin(PdrkalkMailPlugin.class);
        registerPlugin(PdrkalkPrintPlugin.class);
        registerPlugin(PdrkalkSecureStorePlugin.class);
        registerPlugin(PdrkalkUpdaterPlugin.class);
        registerPlugin(PdrkalkWebDavPlugin.class);
        registerPlugin(PdrkalkCompanionPlugin.class);
        // The bridge setup inside BridgeActivity.onCreate reads the plugins registered so far, so
        // a new plugin needs its registerPlugin line above this call.
        super.onCreate(savedInstanceState);
    }
}
