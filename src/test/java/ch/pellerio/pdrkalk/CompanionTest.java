package ch.pellerio.pdrkalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class CompanionTest {

    private static final String COMPANION = "PdrkalkCompanion";
    /**
     * A 32-character hex string used both as the session token and as the path segment in
     * /j/<token> URLs, so the served page and status routes can be checked against it.
     */
    private static final String TOKEN = "0123456789abcdef0123456789abcdef";
    /**
     * Built from cert.pem and key.pem, so the client accepts the certificate that the session's
     * server presents from the same PEM files.
     */
    private SSLContext tls;
    private Host host;
    private int port;

    @Before
    public void start() throws Exception {
        tls = TestTls.context();
        host = Host.start();
    }

    /**
     * The limits here fix the upload test's numbers: 1000 bytes is accepted, 1001 is rejected with
     * 413, and the second accepted photo reaches maxPhotos 2. optInt gives 0 when the result has
     * no port, for example when the start failed.
     */
    private JSONObject startSession(long ttlMs) throws Exception {
        JSONObject options = new JSONObject().put("jobId", "auftrag-7").put("token", TOKEN)
                .put("keyPem", TestTls.pem("key.pem")).put("certPem", TestTls.pem("cert.pem"))
                .put("captureTemplate", "Foto {{TOKEN}} {{COUNT}}/{{MAX}}").put("pingHtml", "<p>bereit</p>")
                .put("maxPhotos", 2).put("ttlMs", ttlMs).put("maxPhotoBytes", 1000);
        JSONObject result = host.data(COMPANION, "startSession", options.toString());
        port = result.optInt("port");
        return result;
    }

    private HttpsURLConnection open(String path) throws Exception {
        // The socket factory is set per connection, so only these requests use the test trust
        // material.
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + path).openConnection();
        connection.setSSLSocketFactory(tls.getSocketFactory());
        return connection;
    }

    /**
     * Returns the status code and the body joined by one space, for example "200 <p>bereit</p>".
     * For codes of 400 and above the body is read from the error stream, because getInputStream
     * throws for those codes.
     */
    private String get(String path) throws Exception {
        HttpsURLConnection connection = open(path);
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return connection.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private int post(String path, byte[] body, boolean chunked) throws Exception {
        HttpsURLConnection connection = open(path);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (chunked) connection.setChunkedStreamingMode(100);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        return connection.getResponseCode();
    }

    private JSONObject sessionEnded(String reason) throws Exception {
        // Blocks until a message from the companion plugin carries data.reason equal to the given
        // reason. The null check skips messages that have no data object.
        return host.await(m -> COMPANION.equals(m.optString("pluginId")) && m.optJSONObject("data") != null
                && reason.equals(m.optJSONObject("data").optString("reason")));
    }

    @Test
    public void lanCandidatesAreIpv4WithoutLoopback() throws Exception {
        JSONArray candidates = host.data(COMPANION, "getLanCandidates", "{}").getJSONArray("candidates");
        for (int i = 0; i < candidates.length(); i++) {
            String ip = candidates.getJSONObject(i).getString("ip");
            // Each candidate must be a dotted IPv4 address outside 127.x. An empty list also
            // passes.
            assertTrue(ip, ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && !ip.startsWith("127."));
        }
    }

    @Test
    public void sessionServesPagesAndTakesPhotosUntilFull() throws Exception {
        startSession(60_000);
        assertEquals("200 <p>bereit</p>", get("/"));
        // The capture template expands {{TOKEN}}, {{COUNT}} and {{MAX}}, giving "Foto <token> 0/2"
        // before any upload.
        assertEquals("200 Foto " + TOKEN + " 0/2", get("/j/" + TOKEN));
        assertTrue(get("/j/" + TOKEN + "/status").startsWith("200 {\"receivedCount\":0,\"maxPhotos\":2,"));
        // An unknown token gets 410 rather than a page.
        assertTrue(get("/j/ffffffffffffffffffffffffffffffff").startsWith("410"));
        assertEquals(411, post("/j/" + TOKEN + "/photo", new byte[10], true));
        assertEquals(413, post("/j/" + TOKEN + "/photo", new byte[1001], false));

        // Nonzero first and last bytes make the later byte comparison fail if the saved file loses
        // or shifts bytes.
        byte[] photo = new byte[1000];
        photo[0] = (byte) 0xFF;
        photo[999] = 42;
        assertEquals(200, post("/j/" + TOKEN + "/photo?name=a.jpg", photo, false));
        JSONObject received = host.awaitEvent(COMPANION, "companionEvent", "photo-received").getJSONObject("data");
        assertEquals("a.jpg", received.getString("filename"));
        assertEquals("auftrag-7", received.getString("jobId"));
        assertArrayEquals(photo, Files.readAllBytes(Paths.get(received.getString("path"))));
        assertEquals(1, host.data(COMPANION, "getStatus", "{}").getInt("receivedCount"));

        // This second accepted photo brings the count to maxPhotos 2, so the session ends with
        // reason full and getStatus then reports it inactive.
        assertEquals(200, post("/j/" + TOKEN + "/photo?name=b.jpg", new byte[5], false));
        sessionEnded("full");
        assertFalse(host.data(COMPANION, "getStatus", "{}").getBoolean("active"));
    }

    @Test
    public void sessionEndsOnStopExpiryAndActivityDestroy() throws Exception {
        startSession(60_000);
        host.data(COMPANION, "stopSession", "{}");
        sessionEnded("stopped");
        assertFalse(host.data(COMPANION, "getStatus", "{}").getBoolean("active"));

        // With a ttl of 300 ms, the session ends by itself with reason expired.
        startSession(300);
        sessionEnded("expired");

        synchronized (host) {
            host.messages.clear();
        }
        startSession(60_000);
        // Destroying the activity ends the running session, and the reported reason is stopped.
        host.destroy();
        sessionEnded("stopped");
    }

    @Test
    public void startRejectsMissingArgumentsAndNonPkcs8Keys() throws Exception {
        // The option object has only a token, so the start is refused with bad_args. The org.json
        // parser accepts unquoted keys and single-quoted strings.
        assertEquals("bad_args", host.data(COMPANION, "startSession", "{token:'" + TOKEN + "'}").getString("code"));
        // Only the PEM label is changed to the PKCS#1 form while the body stays unchanged, and the
        // start is refused with bad_cert.
        JSONObject options = new JSONObject().put("jobId", "a").put("token", TOKEN)
                .put("keyPem", TestTls.pem("key.pem").replace("PRIVATE KEY", "RSA PRIVATE KEY"))
                .put("certPem", TestTls.pem("cert.pem")).put("captureTemplate", "x").put("pingHtml", "x")
                .put("maxPhotos", 1).put("ttlMs", 1000).put("maxPhotoBytes", 1000);
        assertEquals("bad_cert", host.data(COMPANION, "startSession", options.toString()).getString("code"));
    }
}
