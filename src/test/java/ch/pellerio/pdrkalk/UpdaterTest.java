/*
 * Serves update metadata and a random 150,000-byte APK from a JDK HttpServer on a loopback port
 * and drives the updater plugin against it. The tests cover the status report, numeric version
 * comparison, error codes, download with a SHA-256 check and a progress event, the install intent,
 * and the permission settings intent. Setup computes the APK's hash before writing it into
 * new.json and starts the server before Host. Each test begins with unknown-app installs
 * disallowed through the Robolectric package-manager shadow.
 */
package ch.pellerio.pdrkalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import host.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    private static final String UPDATER = "PdrkalkUpdater";
    /**
     * Filled in setup from Random(7). The fixed seed gives the same bytes, and therefore the same
     * sha, on every run.
     */
    private final byte[] apk = new byte[150_000];
    private HttpServer server;
    private String base;
    private String sha;
    private Host host;

    @Before
    public void startUpdateServer() throws Exception {
        new Random(7).nextBytes(apk);
        StringBuilder hex = new StringBuilder();
        // Formats each digest byte as two lower-case hex digits, giving a 64-character string that
        // is compared with what the plugin reports.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b));
        sha = hex.toString();
        // Port 0 lets the OS pick a free port. base is built afterwards from the port actually
        // bound, so the apkUrl in new.json points at this server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Against the installed 4.26.63: new.json offers 4.27.0 with URL, hash and notes, old.json
        // offers 4.26.9, beta.json offers 4.26.63-beta, and bad.json is not JSON.
        serve("/new.json", ("{version:'4.27.0',apkUrl:'" + base + "/app.apk',sha256:'" + sha
                + "',releaseNotes:'Neu'}").getBytes(StandardCharsets.UTF_8));
        serve("/old.json", "{version:'4.26.9'}".getBytes(StandardCharsets.UTF_8));
        serve("/beta.json", "{version:'4.26.63-beta'}".getBytes(StandardCharsets.UTF_8));
        serve("/bad.json", "kein JSON".getBytes(StandardCharsets.UTF_8));
        serve("/app.apk", apk);
        server.start();
        host = Host.start();
        allowUnknownApps(false);
    }

    private void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            // The real body length is sent as a fixed Content-Length, which lets the download's
            // progress event report total as 150000.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @After
    public void stopUpdateServer() {
        server.stop(0);
    }

    private void allowUnknownApps(boolean allowed) {
        // This shadow flag decides whether the plugin sees install permission, which drives
        // canInstall, needsPermission and the settings intent.
        shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    @Test
    public void statusReportsTheInstalledVersion() throws Exception {
        JSONObject status = host.data(UPDATER, "getStatus", "{}");
        assertEquals("4.26.63", status.getString("versionName"));
        // versionCode 426063 corresponds to version name 4.26.63.
        assertEquals(426063, status.getLong("versionCode"));
        assertEquals("ch.pellerio.pdrkalk", status.getString("packageName"));
        assertFalse(status.getBoolean("canInstall"));
    }

    @Test
    public void checkComparesVersionsNumerically() throws Exception {
        JSONObject newer = host.data(UPDATER, "checkForUpdate", "{metadataUrl:'" + base + "/new.json'}");
        assertTrue(newer.getBoolean("available"));
        assertEquals(base + "/app.apk", newer.getString("apkUrl"));
        assertEquals(sha, newer.getString("sha256"));
        assertEquals("Neu", newer.getString("releaseNotes"));
        // 4.26.9 is older because 9 < 63 as numbers, though "9" sorts after "63" as text. A
        // suffixed 4.26.63-beta is also not offered as an update.
        assertFalse(host.data(UPDATER, "checkForUpdate", "{metadataUrl:'" + base + "/old.json'}").getBoolean("available"));
        assertFalse(host.data(UPDATER, "checkForUpdate", "{metadataUrl:'" + base + "/beta.json'}").getBoolean("available"));
    }

    @Test
    public void checkReportsBadMetadataHttpErrorsAndMissingUrl() throws Exception {
        assertEquals("EPARSE", host.data(UPDATER, "checkForUpdate", "{metadataUrl:'" + base + "/bad.json'}").getString("code"));
        // No context matches /fehlt.json, so HttpServer answers 404 and the plugin reports EHTTP.
        assertEquals("EHTTP", host.data(UPDATER, "checkForUpdate", "{metadataUrl:'" + base + "/fehlt.json'}").getString("code"));
        assertEquals("ECONFIG", host.data(UPDATER, "checkForUpdate", "{}").getString("code"));
    }

    @Test
    public void downloadsTheCheckedApkAndHandsItToThePackageInstaller() throws Exception {
        JSONObject download = host.data(UPDATER, "downloadUpdate", "{apkUrl:'" + base + "/app.apk',expectedSha256:'" + sha + "'}");
        assertEquals(sha, download.getString("sha256"));
        File file = new File(download.getString("apkPath"));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // The progress event's total must equal the APK's length.
        JSONObject progress = host.awaitEvent(UPDATER, "progress", null).getJSONObject("data");
        assertEquals(apk.length, progress.getLong("total"));

        JSONObject refused = host.data(UPDATER, "installUpdate", "{apkPath:'" + file + "'}");
        assertTrue(refused.getBoolean("needsPermission"));
        assertEquals("EPERMISSION", refused.getString("code"));

        allowUnknownApps(true);
        assertTrue(host.data(UPDATER, "installUpdate", "{apkPath:'" + file + "'}").getBoolean("success"));
        Intent install = host.startedIntents.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is offered through the app's file provider as cache/pdrkalk-update.apk, with the
        // package-archive type and a read-permission grant for the installer.
        assertEquals("content://ch.pellerio.pdrkalk.fileprovider/cache/pdrkalk-update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void wrongChecksumDiscardsTheDownloadAndMissingApkIsAnError() throws Exception {
        // '00ff' cannot match the 64-digit digest, so the download fails with ESHASUM and the
        // cached APK is deleted.
        JSONObject result = host.data(UPDATER, "downloadUpdate", "{apkUrl:'" + base + "/app.apk',expectedSha256:'00ff'}");
        assertEquals("ESHASUM", result.getString("code"));
        assertFalse(new File(host.activity.getCacheDir(), "pdrkalk-update.apk").exists());
        // A path to a file that does not exist gives EIO.
        assertEquals("EIO", host.data(UPDATER, "installUpdate", "{apkPath:'/fehlt/app.apk'}").getString("code"));
    }

    @Test
    public void installPermissionOpensTheSettingOnlyWhenNotGranted() throws Exception {
        // While permission is denied, the plugin opens the unknown-sources setting for this
        // package.
        JSONObject opened = host.data(UPDATER, "requestInstallPermission", "{}");
        assertTrue(opened.getBoolean("openedSettings"));
        Intent settings = host.startedIntents.get(0);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:ch.pellerio.pdrkalk", settings.getDataString());

        allowUnknownApps(true);
        // Once permission is granted, the call reports granted and starts no second intent, so the
        // count stays at 1.
        assertTrue(host.data(UPDATER, "requestInstallPermission", "{}").getBoolean("granted"));
        assertEquals(1, host.startedIntents.size());
    }
}
