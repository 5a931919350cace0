/*
 * Starts the app under Robolectric through Host and checks three things: the main activity's
 * bridge has a plugin for each of the seven listed names, the updater reports the installed
 * version name, and a call to an unknown method comes back as a failed response whose error
 * message names that method.
 */
package ch.pellerio.pdrkalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void mainActivityExposesTheSevenPluginsThroughTheBridge() throws Exception {
        Host host = Host.start();
        for (String name : new String[] {"PdrkalkPdf", "PdrkalkMail", "PdrkalkPrint", "PdrkalkSecureStore",
                "PdrkalkUpdater", "PdrkalkWebDav", "PdrkalkCompanion"}) {
            assertNotNull(name, host.activity.getBridge().getPlugin(name));
        }
        assertEquals("4.26.63", host.data("PdrkalkUpdater", "getStatus", "{}").getString("versionName"));

        JSONObject unknown = host.call("PdrkalkUpdater", "noSuchMethod", "{}");
        assertFalse(unknown.getBoolean("success"));
        assertTrue(unknown.getJSONObject("error").getString("message").contains("noSuchMethod"));
    }
}
