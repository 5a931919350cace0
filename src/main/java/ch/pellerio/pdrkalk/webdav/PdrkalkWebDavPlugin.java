/*
 * Bridges a JavaScript layer to the device's native HTTP stack for WebDAV access with HTTP Basic
 * authentication. setServerConfig writes the server settings into an encrypted preferences store,
 * and every other bridge method reads them through the shared, lazily built prefs() cache.
 * testConnection, capturePinHash and request each start a worker thread. That thread opens a
 * connection through openConnection and connects. testConnection and request then compare the leaf
 * certificate's SHA-256 hash with any stored pin before reading the response. Every outcome,
 * failures included, goes back through call.resolve with a success flag, and errors carry a
 * message plus a short code chosen by classify.
 */
package ch.pellerio.pdrkalk.webdav;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/*
 * PdrkalkWebDavPlugin
 * ───────────────────
 *
 * Local Capacitor plugin that tunnels HTTP/WebDAV requests through the
 * native Android HTTP stack using HTTP Basic Auth.
 *
 * Security:
 *  - The WebDAV settings (baseUrl, username, password, self-signed flag, certificate pin
 *    hash) are stored in EncryptedSharedPreferences.
 */
@CapacitorPlugin(name = "PdrkalkWebDav")
public class PdrkalkWebDavPlugin extends Plugin {

    /**
     * Name of the preferences file and the keys of its entries; renaming any of them leaves values
     * saved under the old name unread.
     */
    private static final String PREFS_FILENAME = "pdrkalk_webdav";
    private static final String KEY_BASE_URL        = "baseUrl";
    private static final String KEY_USERNAME        = "username";
    private static final String KEY_PASSWORD        = "password";
    private static final String KEY_ALLOW_SELF_SIGNED = "allowSelfSigned";
    private static final String KEY_CERT_PIN_HASH   = "certificatePinHash";

    /** Lazily-initialised EncryptedSharedPreferences. */
    private SharedPreferences prefsCache;

    /**
     * Synchronized so the worker threads and bridge calls build the store at most once. If
     * building throws, the cache stays null and the next call tries again.
     */
    private synchronized SharedPreferences prefs() throws Exception {
        if (prefsCache != null) return prefsCache;
        Context ctx = getContext();
        // The master key is kept in the Android Keystore and protects the keys that encrypt the
        // preference entries.
        MasterKey key = new MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build();
        // Entry names are encrypted deterministically with AES-SIV so lookups by name still work;
        // values use AES-GCM.
        prefsCache = EncryptedSharedPreferences.create(
            ctx,
            PREFS_FILENAME,
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
        return prefsCache;
    }

    /**
     * Counts as configured only when base URL, username and password are all non-empty; the
     * self-signed flag and pin play no part. Any failure opening the store yields false instead of
     * an exception.
     */
    private boolean isConfiguredSync() {
        try {
            SharedPreferences p = prefs();
            String b = p.getString(KEY_BASE_URL, null);
            String u = p.getString(KEY_USERNAME, null);
            String pw = p.getString(KEY_PASSWORD, null);
            return b != null && !b.isEmpty()
                && u != null && !u.isEmpty()
                && pw != null && !pw.isEmpty();
        } catch (Throwable t) {
            return false;
        }
    }

    // ── @PluginMethod bridge ───────────────────────────────────────────────────

    @PluginMethod
    public void getStatus(PluginCall call) {
        // Reports the stored settings except the password. Empty strings are left out of the
        // result rather than sent as empty fields.
        try {
            SharedPreferences p = prefs();
            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("configured", isConfiguredSync());
            String baseUrl = p.getString(KEY_BASE_URL, "");
            String username = p.getString(KEY_USERNAME, "");
            if (baseUrl.length() > 0) ret.put("baseUrl", baseUrl);
            if (username.length() > 0) ret.put("username", username);
            ret.put("allowSelfSigned", p.getBoolean(KEY_ALLOW_SELF_SIGNED, false));
            String pin = p.getString(KEY_CERT_PIN_HASH, "");
            if (pin.length() > 0) ret.put("certificatePinHash", pin);
            call.resolve(ret);
        } catch (Throwable t) {
            // The message may be null; resolveError then substitutes a generic text.
            resolveError(call, t.getMessage(), "EPREFS");
        }
    }

    /**
     * Ignores the call options and always resolves with success true; only the configured flag
     * varies.
     */
    @PluginMethod
    public void isConfigured(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("success", true);
        ret.put("configured", isConfiguredSync());
        call.resolve(ret);
    }

    @PluginMethod
    public void setServerConfig(PluginCall call) {
        // The pin defaults to "" and the flag to false when omitted, so saving without them
        // overwrites any earlier pin or flag.
        String baseUrl        = call.getString("baseUrl");
        String username        = call.getString("username");
        String password        = call.getString("password");
        String certificatePinHash = call.getString("certificatePinHash", "");
        Boolean allowSelfSigned = call.getBoolean("allowSelfSigned", Boolean.FALSE);

        // Fields are checked in order, and only the first missing one is reported.
        if (baseUrl == null || baseUrl.isEmpty()) {
            resolveError(call, "baseUrl fehlt.", "ECONFIG");
            return;
        }
        if (username == null || username.isEmpty()) {
            resolveError(call, "username fehlt.", "ECONFIG");
            return;
        }
        if (password == null || password.isEmpty()) {
            resolveError(call, "password fehlt.", "ECONFIG");
            return;
        }

        try {
            SharedPreferences.Editor e = prefs().edit();
            e.putString(KEY_BASE_URL, normalizeBaseUrl(baseUrl));
            e.putString(KEY_USERNAME, username);
            e.putString(KEY_PASSWORD, password);
            e.putString(KEY_CERT_PIN_HASH, certificatePinHash == null ? "" : certificatePinHash);
            e.putBoolean(KEY_ALLOW_SELF_SIGNED, Boolean.TRUE.equals(allowSelfSigned));
            // apply() commits to disk asynchronously, but later reads through the same cached
            // store already see the new values.
            e.apply();
            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Throwable t) {
            resolveError(call, t.getMessage(), "EPREFS");
        }
    }

    @PluginMethod
    public void clearServerConfig(PluginCall call) {
        try {
            // Removes every entry, pin and self-signed flag included, so isConfigured reports
            // false afterwards.
            prefs().edit().clear().apply();
            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Throwable t) {
            resolveError(call, t.getMessage(), "EPREFS");
        }
    }

    // ── testConnection ────────────────────────────────────────────────────────

    /**
     * Performs a lightweight WebDAV OPTIONS request against the supplied (or stored)
     * base URL. Returns the reported DAV compliance class(es) on success, or a
     * classified error object.
     *
     * Runs on a background thread because the connection calls block.
     */
    @PluginMethod
    public void testConnection(PluginCall call) {
        // The call is resolved from the worker thread once the probe finishes or fails.
        new Thread(() -> testConnectionImpl(call), "PdrkalkWebDav-testConnection").start();
    }

    private void testConnectionImpl(PluginCall call) {
        HttpURLConnection conn = null;
        try {
            SharedPreferences p = prefs();
            // Each option replaces its stored counterpart on its own; an empty string counts as
            // absent. The pin cannot be supplied here and always comes from storage.
            String baseUrl       = call.getString("baseUrl", null);
            String username       = call.getString("username", null);
            String password       = call.getString("password", null);
            Boolean allowSelfSigned = call.getBoolean("allowSelfSigned");

            // Fallback to stored credentials if not supplied explicitly.
            String effectiveUrl      = (baseUrl != null && !baseUrl.isEmpty()) ? normalizeBaseUrl(baseUrl) : p.getString(KEY_BASE_URL, "");
            String effectiveUsername  = (username != null && !username.isEmpty()) ? username : p.getString(KEY_USERNAME, "");
            String effectivePassword  = (password != null && !password.isEmpty()) ? password : p.getString(KEY_PASSWORD, "");
            // getBoolean without a default yields null when the option is absent, which selects
            // the stored flag.
            boolean effectiveAllow   = (allowSelfSigned != null) ? allowSelfSigned.booleanValue() : p.getBoolean(KEY_ALLOW_SELF_SIGNED, false);
            String  expectedPin       = p.getString(KEY_CERT_PIN_HASH, "");

            // With neither options nor stored values, the probe stops here before any network
            // access.
            if (effectiveUrl.isEmpty() || effectiveUsername.isEmpty() || effectivePassword.isEmpty()) {
                resolveError(call, "WebDAV-Server ist noch nicht konfiguriert.", "ENOTCONFIGURED");
                return;
            }

            // A malformed URL throws MalformedURLException, an IOException, which classify maps to
            // EIO.
            URL url = new URL(effectiveUrl);
            // A self-signed certificate is accepted only against a stored pin; without one the
            // platform's trust and hostname checks apply.
            conn = openConnection(url, effectiveAllow && !expectedPin.isEmpty());
            conn.setRequestMethod("OPTIONS");
            conn.setRequestProperty("Authorization", basicAuthHeader(effectiveUsername, effectivePassword));
            conn.setRequestProperty("User-Agent", "PDRKalk-WebDAV/" + getCurrentVersionName());
            // Both the connect and read phases of this probe are limited to 8 seconds each.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setUseCaches(false);

            // Pin verification — runs after the TLS handshake but before the response code is
            // read. If the stored pin does not match, the connection is torn down and the call
            // resolves with EPIN.
            conn.connect();
            verifyPinAfterConnect(conn, expectedPin);

            // Sends the request and blocks until the status line arrives.
            int code = conn.getResponseCode();
            // Authentication failures are separated out before the generic range check so the
            // caller can tell them apart from other HTTP errors.
            if (code == 401 || code == 403) {
                resolveError(call, "Authentifizierung fehlgeschlagen (HTTP " + code + ").", "EAUTH");
                return;
            }
            // 2xx and 3xx count as success, e.g. 207 passes while 404 or 500 yields EHTTP.
            if (code < 200 || code >= 400) {
                resolveError(call, "HTTP " + code + " bei OPTIONS " + effectiveUrl, "EHTTP");
                return;
            }

            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("status", code);
            // DAV class(es): "DAV: 1, 2" → ["1", "2"]
            JSArray dav = new JSArray();
            // Header names are matched case-insensitively, and the null key holding the status
            // line is skipped. Values of repeated DAV lines are merged: "1, 2" and "3" become
            // ["1","2","3"], and empty tokens from "1,,2" are dropped.
            Map<String, List<String>> headers = conn.getHeaderFields();
            if (headers != null) {
                for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                    if (e.getKey() == null || !"DAV".equalsIgnoreCase(e.getKey())) continue;
                    List<String> values = e.getValue();
                    if (values == null) continue;
                    for (String v : values) {
                        if (v == null) continue;
                        for (String tok : v.split(",")) {
                            String t = tok.trim();
                            if (!t.isEmpty()) dav.put(t);
                        }
                    }
                }
            }
            ret.put("davClasses", dav);
            // getHeaderField returns only the last value when a header occurs more than once.
            String allow = conn.getHeaderField("Allow");
            if (allow != null) ret.put("allow", allow);
            String serverHdr = conn.getHeaderField("Server");
            if (serverHdr != null) ret.put("server", serverHdr);
            call.resolve(ret);
        } catch (Throwable t) {
            // The code comes from the exception's cause chain; the fallback text covers exceptions
            // without a message.
            String code = classify(t);
            resolveError(call, t.getMessage() != null ? t.getMessage() : "Verbindungstest fehlgeschlagen.", code);
        } finally {
            // Runs on every path, including the early returns above.
            if (conn != null) {
                try { conn.disconnect(); } catch (Throwable ignored) { /* best effort */ }
            }
        }
    }

    @PluginMethod
    public void capturePinHash(PluginCall call) {
        // The result carries the hash and certificate details, resolved from the worker thread.
        new Thread(() -> capturePinHashImpl(call), "PdrkalkWebDav-capturePinHash").start();
    }

    private void capturePinHashImpl(PluginCall call) {
        HttpURLConnection conn = null;
        try {
            // Call options are ignored; only the saved settings decide the target and trust mode.
            SharedPreferences p = prefs();
            // Always reads the stored config.
            String url      = p.getString(KEY_BASE_URL, "");
            String username  = p.getString(KEY_USERNAME, "");
            String password  = p.getString(KEY_PASSWORD, "");
            boolean allow   = p.getBoolean(KEY_ALLOW_SELF_SIGNED, false);
            if (url.isEmpty() || username.isEmpty() || password.isEmpty()) {
                resolveError(call, "WebDAV-Server ist noch nicht konfiguriert.", "ENOTCONFIGURED");
                return;
            }
            URL target = new URL(url);
            // Rejected before any connection is opened, since only HTTPS has a certificate to
            // hash.
            if (!"https".equalsIgnoreCase(target.getProtocol())) {
                resolveError(call, "Pin-Erfassung nur für HTTPS-Verbindungen möglich.", "ECONFIG");
                return;
            }
            // The stored flag is passed through without requiring a pin. With it set, trust and
            // hostname checks are replaced, so a self-signed leaf can be captured. Without it, an
            // untrusted certificate fails the handshake with an SSLException, which classify maps
            // to ESOCKET.
            conn = openConnection(target, allow);
            conn.setRequestMethod("OPTIONS");
            conn.setRequestProperty("Authorization", basicAuthHeader(username, password));
            conn.setRequestProperty("User-Agent", "PDRKalk-WebDAV/" + getCurrentVersionName());
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setUseCaches(false);
            conn.connect();

            // The protocol check above is what makes this connection an HttpsURLConnection.
            HttpsURLConnection https = (HttpsURLConnection) conn;
            java.security.cert.Certificate[] chain = https.getServerCertificates();
            if (chain == null || chain.length == 0) {
                resolveError(call, "Server lieferte keine Zertifikatskette.", "EPIN");
                return;
            }
            // Pin the LEAF certificate (chain[0]).
            java.security.cert.Certificate leaf = chain[0];
            // Produces 64 lowercase hex characters, the same form verifyPinAfterConnect compares.
            // The hash is only returned, not stored; the caller must pass it back through
            // setServerConfig as certificatePinHash.
            String hash = sha256Hex(leaf.getEncoded());
            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("certificateHash", hash);
            if (leaf instanceof X509Certificate) {
                X509Certificate x = (X509Certificate) leaf;
                ret.put("certificateSubject", x.getSubjectX500Principal().getName());
                ret.put("certificateIssuer", x.getIssuerX500Principal().getName());
                // Validity bounds are returned as epoch milliseconds.
                ret.put("certificateValidFrom", x.getNotBefore().getTime());
                ret.put("certificateValidTo", x.getNotAfter().getTime());
            }
            call.resolve(ret);
        } catch (Throwable t) {
            String code = classify(t);
            resolveError(call, t.getMessage() != null ? t.getMessage() : "Pin-Erfassung fehlgeschlagen.", code);
        } finally {
            if (conn != null) {
                try { conn.disconnect(); } catch (Throwable ignored) { /* best effort */ }
            }
        }
    }

    // ── request ────────────────────────────────────────────────────────────────

    /**
     * Tunnels an arbitrary HTTP/WebDAV request through the native stack.
     *
     * Arguments (passed as the call options object):
     *  - method (string, default "GET")
     *  - path (string) — relative URL path joined with the stored baseUrl
     *  - headers (object) — extra request headers, applied after the default ones
     *  - body (string) — request body
     *  - bodyEncoding ("utf8" | "base64", default "utf8")
     *  - responseEncoding ("utf8" | "base64", default "utf8")
     *  - maxResponseBytes (number, default 0) — response ceiling, only used with base64
     *
     * Response payload:
     *  - success (boolean)
     *  - status (number)
     *  - body (string) — encoded per responseEncoding
     *  - bodyEncoding (string) — "base64" or "utf8"
     *  - headers (object) — first value per header name
     *  - tooLarge (boolean) — set with status 413 when the ceiling is exceeded
     *  - error / code (string) — only on success:false
     *
     * Runs on a background thread because HttpURLConnection.connect() can block.
     */
    @PluginMethod
    public void request(PluginCall call) {
        // Each request gets its own thread and connection, and the call is resolved from that
        // thread.
        new Thread(() -> requestImpl(call), "PdrkalkWebDav-request").start();
    }

    private void requestImpl(PluginCall call) {
        HttpURLConnection conn = null;
        try {
            // Every setting, including the pin, comes from storage; the call supplies only the
            // request itself.
            SharedPreferences p = prefs();
            String baseUrl        = p.getString(KEY_BASE_URL, "");
            String username        = p.getString(KEY_USERNAME, "");
            String password        = p.getString(KEY_PASSWORD, "");
            boolean allowSelfSigned = p.getBoolean(KEY_ALLOW_SELF_SIGNED, false);
            String certificatePinHash = p.getString(KEY_CERT_PIN_HASH, "");

            if (baseUrl.isEmpty() || username.isEmpty() || password.isEmpty()) {
                resolveError(call, "WebDAV-Server ist noch nicht konfiguriert.", "ENOTCONFIGURED");
                return;
            }

            // The defaults shown apply when an option is missing; maxResponseBytes 0 turns the
            // size ceiling off.
            String method          = call.getString("method", "GET");
            String path            = call.getString("path", "");
            JSObject headers        = call.getObject("headers", new JSObject());
            String body             = call.getString("body", null);
            String bodyEncoding    = call.getString("bodyEncoding", "utf8");
            String responseEncoding = call.getString("responseEncoding", "utf8");
            int maxResponseBytes    = call.getInt("maxResponseBytes", 0);

            // An absolute http(s) path is used unchanged instead of being joined with the base
            // URL.
            URL url = new URL(joinUrl(baseUrl, path));
            // Self-signed only against a stored pin, as in testConnection.
            conn = openConnection(url, allowSelfSigned && !certificatePinHash.isEmpty());
            // HttpURLConnection's setRequestMethod only accepts a handful of
            // verb names (GET, POST, HEAD, OPTIONS, PUT, DELETE, TRACE) and
            // throws ProtocolException for others like PROPFIND, MKCOL or
            // MOVE. WebDAV needs those, so the method is then forced via
            // reflection on the internal `method` field.
            setMethodWithOverride(conn, toUpperMethod(method));
            // Set before the caller headers below, so a caller header with the same name replaces
            // it.
            conn.setRequestProperty("Authorization", basicAuthHeader(username, password));
            conn.setRequestProperty("User-Agent", "PDRKalk-WebDAV/" + getCurrentVersionName());
            conn.setConnectTimeout(8000);
            // Reads get 30 seconds here against 8 in the probe methods; connecting still gets 8.
            conn.setReadTimeout(30000);
            conn.setUseCaches(false);
            conn.setDoInput(true);

            // Copy caller headers; these replace any default header of the same name.
            if (headers != null) {
                // Every header value is read as a string through optString.
                Iterator<String> keys = headers.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    String v = headers.optString(k, null);
                    if (v != null) conn.setRequestProperty(k, v);
                }
            }

            // Invalid base64 makes decode throw IllegalArgumentException, which classify maps to
            // EGENERIC.
            if (body != null) {
                byte[] payload = "base64".equalsIgnoreCase(bodyEncoding)
                    ? Base64.decode(body, Base64.DEFAULT)
                    : body.getBytes(StandardCharsets.UTF_8);
                // The exact byte count is declared up front, so the full payload must be written
                // before the response is read.
                conn.setDoOutput(true);
                // Fixed-length streaming mode keeps HttpURLConnection from buffering the body.
                conn.setFixedLengthStreamingMode(payload.length);
                conn.connect();
                // The pin is checked before any body byte is written, so a mismatched server
                // receives none of the payload.
                verifyPinAfterConnect(conn, certificatePinHash);
                OutputStream os = conn.getOutputStream();
                try {
                    os.write(payload);
                    os.flush();
                } finally {
                    // Close failures are ignored; the response code read below reports whether the
                    // upload succeeded.
                    try { os.close(); } catch (Throwable ignored) { /* best effort */ }
                }
            } else {
                // Connect explicitly so the pin is checked before the response is read.
                conn.connect();
                // Mirrors the body branch so both paths enforce the pin at the same point.
                verifyPinAfterConnect(conn, certificatePinHash);
            }

            // Blocks until the status line arrives; for 4xx or 5xx this returns the code instead
            // of throwing.
            int code = conn.getResponseCode();

            // Early-reject if the Content-Length already exceeds the ceiling. Chunked
            // responses fall through to readAll's streamed counter below.
            boolean ceilingEnabled = maxResponseBytes > 0 && "base64".equalsIgnoreCase(responseEncoding);
            // getContentLengthLong returns -1 when the length is unknown, so such responses pass
            // this test. Example: ceiling 1000 with Content-Length 1500 resolves a synthetic 413
            // without reading the body, and success stays true.
            if (ceilingEnabled && conn.getContentLengthLong() > maxResponseBytes) {
                JSObject tooLarge = new JSObject();
                tooLarge.put("success", true);
                tooLarge.put("status", 413);
                tooLarge.put("tooLarge", true);
                call.resolve(tooLarge);
                return;
            }

            // Error statuses expose their body only through the error stream, which may be null;
            // an empty body is used then.
            InputStream in = (code >= 200 && code < 400)
                ? conn.getInputStream()
                : conn.getErrorStream();
            byte[] responseBytes;
            try {
                // A limit of 0 tells readAll to read without a ceiling, which is the case for utf8
                // responses.
                responseBytes = (in == null)
                    ? new byte[0]
                    : readAll(in, ceilingEnabled ? maxResponseBytes : 0);
            } catch (ResponseTooLargeException tooLarge) {
                // Same shape as the early rejection, so the caller handles both ways of exceeding
                // the ceiling alike.
                JSObject ret = new JSObject();
                ret.put("success", true);
                ret.put("status", 413);
                ret.put("tooLarge", true);
                call.resolve(ret);
                return;
            }

            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("status", code);
            // Decoding as UTF-8 replaces malformed byte sequences, so binary content needs
            // responseEncoding "base64" to arrive intact.
            if ("base64".equalsIgnoreCase(responseEncoding)) {
                ret.put("body", Base64.encodeToString(responseBytes, Base64.NO_WRAP));
                ret.put("bodyEncoding", "base64");
            } else {
                ret.put("body", new String(responseBytes, StandardCharsets.UTF_8));
                ret.put("bodyEncoding", "utf8");
            }

            // Only the first value per header name is kept; the null key for the status line is
            // skipped, and names keep the server's casing.
            JSObject respHeaders = new JSObject();
            Map<String, List<String>> headerFields = conn.getHeaderFields();
            if (headerFields != null) {
                for (Map.Entry<String, List<String>> e : headerFields.entrySet()) {
                    if (e.getKey() == null) continue;
                    List<String> values = e.getValue();
                    if (values == null || values.isEmpty()) continue;
                    respHeaders.put(e.getKey(), values.get(0));
                }
            }
            ret.put("headers", respHeaders);
            call.resolve(ret);
        } catch (Throwable t) {
            String code = classify(t);
            // Mapping and fallback text match the other worker methods.
            resolveError(call, t.getMessage() != null ? t.getMessage() : "WebDAV-Anfrage fehlgeschlagen.", code);
        } finally {
            if (conn != null) {
                try { conn.disconnect(); } catch (Throwable ignored) { /* best effort */ }
            }
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static String toUpperMethod(String method) {
        // A null method defaults to GET, and other values are upper-cased, e.g. "propfind" becomes
        // "PROPFIND".
        if (method == null) return "GET";
        return method.toUpperCase();
    }

    /**
     * Forces {@code conn}'s request method to {@code method}, even when
     * {@code method} (e.g. PROPFIND, MKCOL, MOVE) is outside Java's
     * standard whitelist. Strategy:
     *
     *  1. Try the public API. If it accepts, we're done.
     *  2. If it throws ProtocolException, walk the internal {@code method}
     *     field via reflection and write the verb directly.
     *
     * Throws ProtocolException if no {@code method} field can be written.
     */
    static void setMethodWithOverride(HttpURLConnection conn, String method)
            throws ProtocolException {
        // Standard verbs succeed here and return at once; only a ProtocolException falls through
        // to the reflective path.
        try {
            conn.setRequestMethod(method);
            return;
        } catch (ProtocolException ignored) {
            // Fall through to reflective override.
        }

        // If the connection wraps another implementation through a `delegate`
        // field, set the method on the delegate as well, then look for a
        // settable `method` field on this connection's class hierarchy.
        try {
            // A missing delegate field is normal and just skips this step.
            Field delegateField = null;
            try {
                delegateField = conn.getClass().getDeclaredField("delegate");
            } catch (NoSuchFieldException ignored) {
                // No wrapped delegate.
            }
            if (delegateField != null) {
                delegateField.setAccessible(true);
                Object delegate = delegateField.get(conn);
                if (delegate instanceof HttpURLConnection) {
                    // Recursing lets the wrapped connection take the verb through its own public
                    // setter or reflective fallback.
                    setMethodWithOverride((HttpURLConnection) delegate, method);
                }
            }

            // Walks from the concrete class up through its superclasses; the first class declaring
            // a field of this name receives the verb.
            String methodField = "method";
            Class<?> cursor = conn.getClass();
            while (cursor != null) {
                try {
                    Field f = cursor.getDeclaredField(methodField);
                    f.setAccessible(true);
                    f.set(conn, method);
                    return;
                } catch (NoSuchFieldException ignored) {
                    cursor = cursor.getSuperclass();
                }
            }
            // ProtocolException is an IOException, so in requestImpl this ends up as EIO.
            throw new ProtocolException("Method override failed: no '"
                + methodField + "' field on " + conn.getClass().getName());
        } catch (IllegalAccessException iae) {
            // Access failures are rethrown as ProtocolException so callers deal with a single
            // exception type.
            throw new ProtocolException("Method override failed: " + iae.getMessage());
        }
    }

    /**
     * Joins the credentials with a colon, UTF-8 encodes them and base64-encodes the result without
     * line breaks, which would otherwise split the header. Example: "a" and "b" give "a:b", then
     * "Basic YTpi".
     */
    private static String basicAuthHeader(String username, String password) {
        String raw = username + ":" + password;
        String encoded = Base64.encodeToString(raw.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return "Basic " + encoded;
    }

    private static String joinUrl(String baseUrl, String path) {
        if (path == null || path.isEmpty()) return baseUrl;
        if (path.startsWith("http://") || path.startsWith("https://")) return path;
        boolean baseEndsSlash = baseUrl.endsWith("/");
        boolean pathStartsSlash = path.startsWith("/");
        if (baseEndsSlash && pathStartsSlash) return baseUrl + path.substring(1);
        if (!baseEndsSlash && !pathStartsSlash) return baseUrl + "/" + path;
        return baseUrl + path;
    }

    private static String normalizeBaseUrl(String url) {
        if (url == null) return "";
        String trimmed = url.trim();
        if (trimmed.isEmpty()) return "";
        // Strip trailing slashes, then append exactly one; paths like https://cloud.example/remote.php/dav/files/ are kept.
        while (trimmed.endsWith("/")) trimmed = trimmed.substring(0, trimmed.length() - 1);
        return trimmed + "/";
    }

    /**
     * Convenience overload that reads without a ceiling.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        return readAll(in, 0);
    }

    /**
     * Reads in 8 KiB chunks until read returns -1. The ceiling is checked before a chunk is
     * buffered: with a limit of 10000, two full reads reach 16384 and throw, with only 8192 bytes
     * kept. The stream is left open; the caller's disconnect releases it.
     */
    private static byte[] readAll(InputStream in, long maxBytes) throws Exception {
        BufferedInputStream bis = new BufferedInputStream(in);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        long total = 0;
        int n;
        while ((n = bis.read(chunk)) > 0) {
            total += n;
            if (maxBytes > 0 && total > maxBytes) {
                throw new ResponseTooLargeException(total);
            }
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }

    /**
     * requestImpl catches this and turns it into the 413 tooLarge result, so it does not reach
     * classify.
     */
    private static final class ResponseTooLargeException extends Exception {
        ResponseTooLargeException(long bytesRead) {
            super("WebDAV response body exceeded ceiling after " + bytesRead + " bytes");
        }
    }

    /**
     * Returns an unconnected connection. The trust replacement applies only to HTTPS; for http
     * URLs the flag has no effect.
     */
    private HttpURLConnection openConnection(URL url, boolean allowSelfSigned) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        if (allowSelfSigned && conn instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) conn;
            https.setSSLSocketFactory(permissiveSocketFactory());
            https.setHostnameVerifier((hostname, session) -> true);
        }
        return conn;
    }

    /**
     * SHA-256 verification of a remote leaf certificate against a hex-encoded pin. Throws
     * {@link PinMismatchException} when the live cert no longer matches the stored pin. No-op
     * when {@code expectedPin} is empty (pinning is opt-in where the platform trusts the certificate).
     */
    private static void verifyPinAfterConnect(HttpURLConnection conn, String expectedPin)
            throws IOException {
        // Returns without checking when no pin is stored or the connection is not HTTPS.
        if (expectedPin == null || expectedPin.isEmpty()) return;
        if (!(conn instanceof HttpsURLConnection)) return;
        HttpsURLConnection https = (HttpsURLConnection) conn;
        try {
            java.security.cert.Certificate[] chain = https.getServerCertificates();
            if (chain == null || chain.length == 0) {
                conn.disconnect();
                throw new PinMismatchException("Server lieferte keine Zertifikatskette.", expectedPin, "");
            }
            // Only the leaf (chain[0]) is hashed, and the comparison ignores case, so an
            // upper-case pin also matches.
            String actual = sha256Hex(chain[0].getEncoded());
            if (!actual.equalsIgnoreCase(expectedPin)) {
                conn.disconnect();
                throw new PinMismatchException(
                    "Zertifikat-Pin stimmt nicht überein.", expectedPin, actual);
            }
        } catch (PinMismatchException pm) {
            // Rethrown as is, so the generic handler below does not wrap it a second time.
            throw pm;
        } catch (Exception ex) {
            // Any other failure while reading or hashing the chain is also reported as a pin
            // mismatch, so classify returns EPIN for it.
            conn.disconnect();
            throw new PinMismatchException("Pin-Verifikation fehlgeschlagen: " + ex.getMessage(), expectedPin, "");
        }
    }

    /**
     * A 32-byte digest becomes 64 hex characters. %02x prints negative bytes as their unsigned
     * value, e.g. -1 becomes "ff".
     */
    private static String sha256Hex(byte[] data) throws Exception {
        java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
        byte[] digest = md.digest(data);
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Extends IOException so it passes through methods declaring IOException; classify tests for
     * it before the general IOException branch. The message carries both the expected and the
     * received hash.
     */
    static class PinMismatchException extends IOException {
        final String expected;
        final String actual;
        PinMismatchException(String msg, String expected, String actual) {
            super(msg + " (erwartet=" + expected + ", erhalten=" + actual + ")");
            this.expected = expected;
            this.actual = actual;
        }
    }

    /**
     * Builds a TLS context whose trust manager accepts every server and client chain without
     * checks. In testConnection and request it is used only when a pin is stored, which
     * verifyPinAfterConnect then enforces after connecting.
     */
    private static javax.net.ssl.SSLSocketFactory permissiveSocketFactory() throws Exception {
        final TrustManager[] trustAllManagers = new TrustManager[] { new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { /* self-signed by design */ }
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) { /* self-signed by design */ }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } };
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, trustAllManagers, new SecureRandom());
        return sc.getSocketFactory();
    }

    /**
     * Returns the platform's default X509TrustManager.
     */
    private static X509TrustManager defaultTrustManager() throws Exception {
        // Initialising with a null KeyStore loads the platform's default trust store; the first
        // X509TrustManager found is returned, otherwise an IllegalStateException is thrown.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((java.security.KeyStore) null);
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
        }
        throw new IllegalStateException("Kein X509TrustManager gefunden.");
    }

    /**
     * Supplies the version part of the User-Agent header, with "0.0.0" when the package lookup
     * fails.
     */
    private String getCurrentVersionName() {
        try {
            String packageName = getContext().getPackageName();
            android.content.pm.PackageInfo info = getContext().getPackageManager().getPackageInfo(packageName, 0);
            return info.versionName;
        } catch (Throwable t) {
            return "0.0.0";
        }
    }

    /**
     * Order matters: UnknownHostException, ConnectException, SocketTimeoutException, SSLException
     * and PinMismatchException are all IOExceptions, so testing IOException first would map them
     * all to EIO. Example: a RuntimeException wrapping a ConnectException misses on the first
     * pass, and its cause then gives ECONNREFUSED.
     */
    private static String classify(Throwable t) {
        // Walk the cause chain; the first throwable that matches a known category decides
        // the code. The seen-set guards against cyclic cause chains.
        java.util.Set<Throwable> seen = new java.util.HashSet<>();
        Throwable cur = t;
        while (cur != null && seen.add(cur)) {
            if (cur instanceof PinMismatchException) return "EPIN";
            if (cur instanceof UnknownHostException) return "ENOTFOUND";
            if (cur instanceof ConnectException) return "ECONNREFUSED";
            if (cur instanceof SocketTimeoutException) return "ETIMEDOUT";
            if (cur instanceof SSLException) return "ESOCKET";
            if (cur instanceof IOException) return "EIO";
            cur = cur.getCause();
        }
        return "EGENERIC";
    }

    /**
     * Errors are resolved, not rejected, so the JavaScript side always receives an object with a
     * success flag; a null message becomes a generic text, and the code is omitted when null.
     */
    private void resolveError(PluginCall call, String message, String code) {
        JSObject ret = new JSObject();
        ret.put("success", false);
        ret.put("error", message == null ? "Unbekannter Fehler" : message);
        if (code != null) ret.put("code", code);
        call.resolve(ret);
    }
}
