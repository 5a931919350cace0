/*
 * Capacitor plugin giving the web layer get, set, remove and keys over one encrypted
 * SharedPreferences file. The store is opened on the first call that needs it and cached in
 * prefsCache for all later calls. No method rejects a call. Each resolves with success true, or
 * with success false plus an error text and the code "EPREFS", so JS callers must check success.
 */
package ch.pellerio.pdrkalk.securestore;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Verschlüsselter Speicher auf Basis von EncryptedSharedPreferences + Android-Keystore.
 *
 *  - Daten liegen verschlüsselt in SharedPreferences (AES256-GCM)
 *  - Schlüssel wird vom Android Keystore verwaltet
 */
@CapacitorPlugin(name = "PdrkalkSecureStore")
public class PdrkalkSecureStorePlugin extends Plugin {

    /**
     * Changing this name points the plugin at a different, empty store; entries under the old name
     * are not carried over.
     */
    private static final String PREFS_FILENAME = "pdrkalk_secure_store";

    /**
     * Null until prefs() first succeeds; after that, every method uses this one instance.
     */
    private SharedPreferences prefsCache;

    /**
     * Synchronized so two concurrent first calls do not both build the key and open the file. If
     * creation throws, prefsCache stays null and the next call tries again.
     */
    private synchronized SharedPreferences prefs() throws Exception {
        if (prefsCache != null) return prefsCache;
        Context ctx = getContext();
        // The master key is kept in the Android Keystore, so only this app on this device can
        // decrypt the file.
        MasterKey masterKey = new MasterKey.Builder(ctx)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();
        // Key names use AES256-SIV, which is deterministic, so the same name always maps to the
        // same stored entry and lookups by name work. Values use AES256-GCM.
        prefsCache = EncryptedSharedPreferences.create(
                ctx,
                PREFS_FILENAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
        return prefsCache;
    }

    /**
     * A message of null, for example from an exception without text, falls back to a generic text.
     */
    private void resolveError(PluginCall call, String message) {
        JSObject result = new JSObject();
        result.put("success", false);
        result.put("error", message != null ? message : "SecureStore Fehler");
        result.put("code", "EPREFS");
        call.resolve(result);
    }

    @PluginMethod
    public void get(PluginCall call) {
        String key = call.getString("key");
        // A null or empty key is refused before the store is opened.
        if (key == null || key.isEmpty()) { resolveError(call, "key fehlt"); return; }
        try {
            // A key that was never set yields null, not an error.
            String value = prefs().getString(key, null);
            JSObject result = new JSObject();
            result.put("success", true);
            result.put("value", value);
            call.resolve(result);
        } catch (Throwable t) {
            resolveError(call, t.getMessage());
        }
    }

    @PluginMethod
    public void set(PluginCall call) {
        String key = call.getString("key");
        String value = call.getString("value");
        if (key == null || key.isEmpty()) { resolveError(call, "key fehlt"); return; }
        try {
            // A null value is stored as an empty string, so a later get returns "" rather than
            // null. apply() writes to disk asynchronously, but the in-memory map is updated at
            // once, so a following get already sees the value.
            prefs().edit().putString(key, value != null ? value : "").apply();
            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        } catch (Throwable t) {
            resolveError(call, t.getMessage());
        }
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String key = call.getString("key");
        if (key == null || key.isEmpty()) { resolveError(call, "key fehlt"); return; }
        try {
            // Removing a key that is not present still reports success.
            prefs().edit().remove(key).apply();
            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        } catch (Throwable t) {
            resolveError(call, t.getMessage());
        }
    }

    @PluginMethod
    public void keys(PluginCall call) {
        try {
            SharedPreferences p = prefs();
            JSArray arr = new JSArray();
            // getAll() decrypts every entry, so the plain key names are returned, in no defined
            // order.
            for (String k : p.getAll().keySet()) arr.put(k);
            JSObject result = new JSObject();
            result.put("success", true);
            result.put("keys", arr);
            call.resolve(result);
        } catch (Throwable t) {
            resolveError(call, t.getMessage());
        }
    }
}
