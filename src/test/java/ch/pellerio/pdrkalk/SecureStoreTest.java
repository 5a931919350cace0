/*
 * Stores, reads, lists and removes values through the secure-store plugin. After destroying the
 * host, it checks that the preferences file pdrkalk_secure_store.xml contains neither the
 * remaining key name nor any plaintext value.
 */
package ch.pellerio.pdrkalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest {

    private static final String STORE = "PdrkalkSecureStore";

    @Test
    public void storesKeysAndValuesEncrypted() throws Exception {
        Host host = Host.start();
        host.data(STORE, "set", "{key:'zugang',value:'Geheimwert-1'}");
        host.data(STORE, "set", "{key:'server',value:'Geheimwert-2'}");
        assertEquals("Geheimwert-1", host.data(STORE, "get", "{key:'zugang'}").getString("value"));
        assertEquals(2, host.data(STORE, "keys", "{}").getJSONArray("keys").length());

        // After removal, get returns no value field, and keys lists only "server".
        host.data(STORE, "remove", "{key:'zugang'}");
        assertFalse(host.data(STORE, "get", "{key:'zugang'}").has("value"));
        assertEquals("[\"server\"]", host.data(STORE, "keys", "{}").getJSONArray("keys").toString());

        host.destroy();
        File file = new File(host.activity.getApplicationInfo().dataDir, "shared_prefs/pdrkalk_secure_store.xml");
        String onDisk = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // Searching for "server" checks that key names are not stored in plaintext. Searching for
        // "Geheimwert" covers both values.
        assertFalse(onDisk, onDisk.contains("server") || onDisk.contains("Geheimwert"));
    }

    @Test
    public void emptyKeyIsAnError() throws Exception {
        // An empty key fails with code EPREFS and the message "key fehlt".
        JSONObject result = Host.start().data(STORE, "get", "{key:''}");
        assertFalse(result.getBoolean("success"));
        assertEquals("key fehlt", result.getString("error"));
        assertEquals("EPREFS", result.getString("code"));
    }
}
