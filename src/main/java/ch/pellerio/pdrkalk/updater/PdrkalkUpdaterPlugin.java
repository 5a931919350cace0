/*
 * Capacitor plugin that lets the app update itself: it reports the installed version, fetches
 * update metadata, downloads the APK and hands it to the system installer. A typical sequence is
 * checkForUpdate, then downloadUpdate with the returned apkUrl and sha256, then installUpdate with
 * the returned apkPath. If the install permission is missing, requestInstallPermission sits before
 * the last step. Network work runs on its own thread and resolves the call from there. Calls are
 * resolved rather than rejected, with success false, an error text and a code that classify
 * derives from the exception.
 */
package ch.pellerio.pdrkalk.updater;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLException;

/**
 * Liest Update-Metadaten ASYNC von einer URL (metadataUrl).
 * Lädt APKs mit Fortschritts-Events und SHA-256-Validierung.
 * Installiert APKs über FileProvider + Intent.
 */
@CapacitorPlugin(name = "PdrkalkUpdater")
public class PdrkalkUpdaterPlugin extends Plugin {

    private static final String TAG = "PdrkalkUpdater";
    /**
     * Appended to the package name to form the FileProvider authority. It must match a provider
     * declared for this app, or getUriForFile throws.
     */
    private static final String AUTHORITY_SUFFIX = ".fileprovider";

    @PluginMethod
    public void getStatus(final PluginCall call) {
        try {
            String pkg = getContext().getPackageName();
            PackageInfo pi = getContext().getPackageManager().getPackageInfo(pkg, 0);
            JSObject result = new JSObject();
            result.put("success", true);
            result.put("versionName", pi.versionName);
            // From API 28, getLongVersionCode also carries versionCodeMajor; older systems only
            // have the int versionCode.
            result.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode);
            result.put("packageName", pkg);
            result.put("canInstall", canInstall());
            call.resolve(result);
        } catch (Throwable t) {
            // Failures here, including a failed package lookup, are always reported as EGENERIC.
            resolveError(call, t.getMessage(), "EGENERIC");
        }
    }

    @PluginMethod
    public void checkForUpdate(final PluginCall call) {
        final String metadataUrl = call.getString("metadataUrl");
        if (metadataUrl == null || metadataUrl.isEmpty()) {
            resolveError(call, "metadataUrl fehlt.", "ECONFIG");
            return;
        }
        // Android forbids network access on the main thread, so the request runs on a new thread
        // that resolves the call itself.
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkForUpdateImpl(call, metadataUrl);
            }
        }, "PdrkalkUpdater-check").start();
    }

    private void checkForUpdateImpl(PluginCall call, String metadataUrl) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(metadataUrl);
            conn = (HttpURLConnection) url.openConnection();
            // A timeout surfaces as SocketTimeoutException, which classify maps to ETIMEDOUT.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setUseCaches(false);

            int responseCode = conn.getResponseCode();
            // Only 2xx counts as success; for example, a 404 resolves with "HTTP 404 bei <url>"
            // and code EHTTP.
            if (responseCode < 200 || responseCode >= 300) {
                resolveError(call, "HTTP " + responseCode + " bei " + metadataUrl, "EHTTP");
                return;
            }
            String body = readAllAsString(conn.getInputStream());
            JSObject metadata;
            try {
                // A body that is not a JSON object throws here and is reported as EPARSE.
                metadata = new JSObject(body);
            } catch (Throwable parseErr) {
                resolveError(call, "Ungültige Update-Metadaten: " + body, "EPARSE");
                return;
            }
            // Missing fields default to empty strings, and sizeBytes defaults to 0, so partial
            // metadata still produces a result.
            String latestVersion = metadata.optString("version", "");
            String apkUrl = metadata.optString("apkUrl", "");
            String sha256 = metadata.optString("sha256", "");
            String releaseNotes = metadata.optString("releaseNotes", "");
            long sizeBytes = metadata.has("sizeBytes") ? metadata.optLong("sizeBytes", 0L) : 0L;
            String minSupported = metadata.optString("minSupportedVersion", "");
            String current = getCurrentVersionName();

            // An update is available only when the metadata names a version strictly newer than
            // the installed one. For example, "1.4.0" against "1.3.9" gives true, while an equal
            // or missing version gives false. minSupportedVersion is passed through without being
            // compared.
            boolean available = latestVersion.length() > 0 && compareVersions(latestVersion, current) > 0;
            JSObject result = new JSObject();
            result.put("success", true);
            result.put("available", available);
            result.put("currentVersion", current);
            result.put("latestVersion", latestVersion);
            result.put("releaseNotes", releaseNotes);
            result.put("apkUrl", apkUrl);
            result.put("sha256", sha256);
            // Absent sizeBytes and minSupportedVersion are left out of the result rather than sent
            // as 0 or "".
            if (sizeBytes > 0) result.put("sizeBytes", sizeBytes);
            if (minSupported.length() > 0) result.put("minSupportedVersion", minSupported);
            call.resolve(result);
        } catch (Throwable t) {
            String msg = t.getMessage() != null ? t.getMessage() : "Update-Prüfung fehlgeschlagen.";
            String code = classify(t);
            resolveError(call, msg, code);
        } finally {
            if (conn != null) {
                try { conn.disconnect(); } catch (Throwable ignore) {}
            }
        }
    }

    // ─── downloadUpdate via HttpURLConnection ─────────────────────────

    @PluginMethod
    public void downloadUpdate(final PluginCall call) {
        final String apkUrl = call.getString("apkUrl");
        // An empty expected hash, which is also the default, skips the SHA-256 check.
        final String expectedSha256 = call.getString("expectedSha256", "");
        if (apkUrl == null || apkUrl.isEmpty()) {
            resolveError(call, "apkUrl fehlt.", "ECONFIG");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadUpdateImpl(call, apkUrl, expectedSha256);
            }
        }, "PdrkalkUpdater-download").start();
    }

    private void downloadUpdateImpl(PluginCall call, String apkUrl, String expectedSha256) {
        HttpURLConnection conn = null;
        FileOutputStream out = null;
        File outFile = null;
        try {
            File dir = getContext().getCacheDir();
            // A fixed name in the cache directory means each download replaces the previous one,
            // so at most one downloaded APK exists. If the old file cannot be deleted, the call
            // resolves with EIO.
            outFile = new File(dir, "pdrkalk-update.apk");
            if (outFile.exists()) {
                if (!outFile.delete()) {
                    resolveError(call, "Konnte alte Update-Datei nicht ersetzen.", "EIO");
                    return;
                }
            }

            URL url = new URL(apkUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            // The read timeout applies to each read that blocks, not to the whole transfer, so a
            // slow but steady download is not cut off.
            conn.setReadTimeout(60000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/vnd.android.package-archive");

            int responseCode = conn.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                resolveError(call, "HTTP " + responseCode + " beim APK-Download.", "EHTTP");
                return;
            }

            // The value is -1 when the server sends no Content-Length; progress events then carry
            // only transferred, without total or percent.
            long total = conn.getContentLengthLong();
            InputStream in = new BufferedInputStream(conn.getInputStream());
            out = new FileOutputStream(outFile);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[64 * 1024];
            long transferred = 0;
            int n;
            long lastEmit = 0;
            // read returns -1 at end of stream, which ends the loop. Each chunk is written and
            // hashed in the same step, so the digest covers exactly the bytes on disk.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                digest.update(buf, 0, n);
                transferred += n;
                long now = System.currentTimeMillis();
                // Fortschritt höchstens alle 250 ms melden, das Ende aber immer
                if (now - lastEmit > 250 || (total > 0 && transferred == total)) {
                    lastEmit = now;
                    JSObject progress = new JSObject();
                    progress.put("transferred", transferred);
                    if (total > 0) {
                        progress.put("total", total);
                        progress.put("percent", Math.min(100.0, transferred * 100.0 / total));
                    }
                    notifyListeners("progress", progress);
                }
            }
            // The file is closed before it is checked, so outFile.length() below sees all the
            // data. The second close in finally is then harmless.
            out.flush();
            out.close();

            // bytesToHex produces lowercase hex, and equalsIgnoreCase lets an uppercase expected
            // hash match as well.
            String actualSha = bytesToHex(digest.digest());
            if (expectedSha256 != null && !expectedSha256.isEmpty() && !actualSha.equalsIgnoreCase(expectedSha256)) {
                // On a mismatch the file is removed, so installUpdate can never be given an
                // unverified APK from this call.
                outFile.delete();
                resolveError(call, "SHA-256 stimmt nicht überein. Datei verworfen.", "ESHASUM");
                return;
            }

            JSObject result = new JSObject();
            result.put("success", true);
            // This path is what installUpdate expects as apkPath.
            result.put("apkPath", outFile.getAbsolutePath());
            result.put("sha256", actualSha);
            result.put("sizeBytes", outFile.length());
            call.resolve(result);
        } catch (Throwable t) {
            // Any failure during download deletes the partial file.
            if (outFile != null && outFile.exists()) {
                try { outFile.delete(); } catch (Throwable ignore) {}
            }
            String msg = t.getMessage() != null ? t.getMessage() : "Download fehlgeschlagen.";
            String code = classify(t);
            resolveError(call, msg, code);
        } finally {
            if (out != null) {
                try { out.close(); } catch (Throwable ignore) {}
            }
            if (conn != null) {
                try { conn.disconnect(); } catch (Throwable ignore) {}
            }
        }
    }

    @PluginMethod
    public void installUpdate(final PluginCall call) {
        final String apkPath = call.getString("apkPath");
        if (apkPath == null || apkPath.isEmpty()) {
            resolveError(call, "apkPath fehlt.", "ECONFIG");
            return;
        }
        try {
            File apkFile = new File(apkPath);
            if (!apkFile.exists() || !apkFile.canRead()) {
                resolveError(call, "APK-Datei nicht lesbar: " + apkPath, "EIO");
                return;
            }

            // Without permission the call resolves with needsPermission, so JS can call
            // requestInstallPermission and try again.
            if (!canInstall()) {
                JSObject result = new JSObject();
                result.put("success", false);
                result.put("needsPermission", true);
                result.put("error", "Installation aus unbekannten Quellen ist nicht erlaubt. Bitte in den Einstellungen aktivieren.");
                result.put("code", "EPERMISSION");
                call.resolve(result);
                return;
            }

            String authority = getContext().getPackageName() + AUTHORITY_SUFFIX;
            Uri apkUri = FileProvider.getUriForFile(getContext(), authority, apkFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // NEW_TASK is needed because the activity is started from a non-Activity context. Read
            // permission lets the installer open the content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContext().startActivity(intent);

            JSObject result = new JSObject();
            // Success only means the installer screen was opened, not that installation finished.
            result.put("success", true);
            call.resolve(result);
        } catch (Throwable t) {
            String msg = t.getMessage() != null ? t.getMessage() : "Installation fehlgeschlagen.";
            String code = classify(t);
            resolveError(call, msg, code);
        }
    }

    @PluginMethod
    public void requestInstallPermission(final PluginCall call) {
        try {
            // If installing is already allowed, the call answers granted without opening any
            // settings screen.
            if (canInstall()) {
                JSObject result = new JSObject();
                result.put("success", true);
                result.put("granted", true);
                call.resolve(result);
                return;
            }
            Intent intent;
            // From API 26 there is a per-app toggle for unknown sources; older systems only offer
            // the global security settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getContext().getPackageName()));
            } else {
                intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);

            JSObject result = new JSObject();
            result.put("success", true);
            // Whether the user turns the setting on is not known here, so granted stays false;
            // getStatus reports canInstall afterwards.
            result.put("granted", false);
            result.put("openedSettings", true);
            call.resolve(result);
        } catch (Throwable t) {
            String msg = t.getMessage() != null ? t.getMessage() : "Berechtigungsanfrage fehlgeschlagen.";
            resolveError(call, msg, "EGENERIC");
        }
    }

    private boolean canInstall() {
        // Below API 26 no per-app check exists, so installing is assumed to be allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        try {
            PackageManager pm = getContext().getPackageManager();
            return pm.canRequestPackageInstalls();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Falls back to "0.0.0" when the lookup fails or versionName is null, so any published version
     * then counts as newer.
     */
    private String getCurrentVersionName() {
        try {
            String pkg = getContext().getPackageName();
            PackageInfo pi = getContext().getPackageManager().getPackageInfo(pkg, 0);
            if (pi.versionName != null) return pi.versionName;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return "0.0.0";
    }

    /**
     * Compares dot-separated parts in order, with missing parts counting as "0", so "1.2" equals
     * "1.2.0". Only the sign of the result is meaningful.
     */
    private static int compareVersions(String a, String b) {
        if (a == null) a = "";
        if (b == null) b = "";
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        int len = Math.max(as.length, bs.length);
        for (int i = 0; i < len; i++) {
            String av = i < as.length ? as[i] : "0";
            String bv = i < bs.length ? bs[i] : "0";
            int cmp;
            try {
                // Parts are compared as numbers, so "1.10" is newer than "1.9" (10 - 9 = 1),
                // unlike a plain text comparison.
                cmp = Integer.parseInt(av) - Integer.parseInt(bv);
            } catch (NumberFormatException e) {
                // Nicht-numerischer Teil: zuerst die führende Zahl; bei gleicher Zahl ist die
                // Vorabversion ("63-beta") älter als die Version selbst ("63"), sonst Textvergleich
                String an = av.replaceFirst("\\D.*", "");
                String bn = bv.replaceFirst("\\D.*", "");
                // Trace of "63-beta" against "63": an and bn are both "63" and equal. av is not
                // just its number, but bv is, so the result is -1 and the beta counts as older.
                // "63-beta" against "64" gives 63 - 64 = -1. A part with no leading digit, such as
                // "rc", falls back to text comparison.
                if (an.isEmpty() || bn.isEmpty()) cmp = av.compareTo(bv);
                else if (!an.equals(bn)) cmp = Integer.parseInt(an) - Integer.parseInt(bn);
                else if (av.equals(an)) cmp = 1;
                else if (bv.equals(bn)) cmp = -1;
                else cmp = av.compareTo(bv);
            }
            // The first part that differs decides the result; later parts are not looked at.
            if (cmp != 0) return cmp;
        }
        return 0;
    }

    /**
     * Reads until end of stream, decodes as UTF-8 and closes the stream.
     */
    private static String readAllAsString(InputStream stream) throws Exception {
        BufferedInputStream buf = new BufferedInputStream(stream);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] block = new byte[8192];
        int n;
        while ((n = buf.read(block)) > 0) {
            bos.write(block, 0, n);
        }
        buf.close();
        return bos.toString("UTF-8");
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // For a byte argument, %02x prints two hex digits even for negative values, so a SHA-256
        // digest of 32 bytes becomes 64 characters.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Walks the cause chain, and the seen set stops the walk on a cyclic chain. The specific
     * checks must come before IOException, because all four of those types extend it. For example,
     * an SSLHandshakeException yields ESOCKET, not EIO.
     */
    private static String classify(Throwable t) {
        Set<Throwable> seen = new HashSet<>();
        Throwable cur = t;
        while (cur != null && seen.add(cur)) {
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
     * The code is left out when it is null; the message falls back to a generic text when it is
     * null.
     */
    private void resolveError(PluginCall call, String message, String code) {
        JSObject result = new JSObject();
        result.put("success", false);
        result.put("error", message != null ? message : "Unbekannter Fehler");
        if (code != null) result.put("code", code);
        call.resolve(result);
    }
}
