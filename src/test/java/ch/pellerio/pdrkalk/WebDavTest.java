/*
 * Runs a JDK HttpsServer on loopback with the test certificate and drives the WebDAV plugin
 * against it. The handler records the method, Depth header and body of the latest request and
 * answers according to the method, but only for the Basic credentials anna:pw. Settings are stored
 * with setServerConfig, and the tests check how they are normalised and validated, connection
 * tests with self-signed and pinned certificates, pin capture, and WebDAV requests tunnelled
 * through the plugin with text or base64 bodies. The seen fields are volatile because the handler
 * runs on server threads while the test thread reads them.
 */
package ch.pellerio.pdrkalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import host.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class WebDavTest {

    private static final String DAV = "PdrkalkWebDav";
    /**
     * The exact Authorization value the handler requires. Any other value, including a wrong
     * password, gets 401.
     */
    private static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("anna:pw".getBytes(StandardCharsets.UTF_8));
    private final byte[] file = new byte[3000];
    private HttpsServer server;
    private String base;
    private Host host;
    private volatile String seenMethod;
    private volatile String seenDepth;
    private volatile byte[] seenBody;

    @Before
    public void startDavServer() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(TestTls.context()));
        server.createContext("/dav/", this::handle);
        server.start();
        base = "https://127.0.0.1:" + server.getAddress().getPort() + "/dav";
        host = Host.start();
    }

    /**
     * The body is read before any response so that PUT and PROPFIND payloads can be checked. A
     * valid OPTIONS request gets the DAV and Allow headers with 200, PROPFIND gets an empty
     * multistatus with 207, and GET gets the file. Any other method, such as MKCOL or PUT, gets
     * 201 with no body.
     */
    private void handle(HttpExchange exchange) throws java.io.IOException {
        seenMethod = exchange.getRequestMethod();
        seenDepth = exchange.getRequestHeaders().getFirst("Depth");
        seenBody = exchange.getRequestBody().readAllBytes();
        byte[] body = new byte[0];
        int status = 201;
        if (!AUTH.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else if (seenMethod.equals("OPTIONS")) {
            exchange.getResponseHeaders().add("DAV", "1, 2");
            exchange.getResponseHeaders().add("Allow", "OPTIONS, PROPFIND, MKCOL, PUT, GET");
            status = 200;
        } else if (seenMethod.equals("PROPFIND")) {
            body = "<d:multistatus xmlns:d=\"DAV:\"/>".getBytes(StandardCharsets.UTF_8);
            status = 207;
        } else if (seenMethod.equals("GET")) {
            body = file;
            status = 200;
        }
        // For the JDK server, -1 means no response body, whereas 0 would mean chunked, so empty
        // answers use -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void stopDavServer() {
        server.stop(0);
    }

    private void configure(String extra) throws Exception {
        host.data(DAV, "setServerConfig", "{baseUrl:'" + base + "',username:'anna',password:'pw'" + extra + "}");
    }

    /**
     * The SHA-256 of the leaf certificate's DER encoding as lower-case hex, the same form
     * capturePinHash returns and certificatePinHash accepts.
     */
    private static String leafPin() throws Exception {
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(TestTls.certificate().getEncoded())) {
            sha.append(String.format("%02x", b));
        }
        return sha.toString();
    }

    @Test
    public void settingsAreStoredNormalisedWithoutPasswordAndCleared() throws Exception {
        host.data(DAV, "setServerConfig",
                "{baseUrl:' https://cloud.example/dav// ',username:'anna',password:'pw',allowSelfSigned:true,certificatePinHash:'ab12'}");
        JSONObject status = host.data(DAV, "getStatus", "{}");
        assertEquals("https://cloud.example/dav/", status.getString("baseUrl"));
        assertEquals("anna", status.getString("username"));
        assertTrue(status.getBoolean("allowSelfSigned"));
        assertEquals("ab12", status.getString("certificatePinHash"));
        assertFalse(status.toString().contains("pw"));
        assertTrue(host.data(DAV, "isConfigured", "{}").getBoolean("configured"));

        host.data(DAV, "clearServerConfig", "{}");
        assertFalse(host.data(DAV, "isConfigured", "{}").getBoolean("configured"));
    }

    @Test
    public void settingsNeedUrlUserAndPassword() throws Exception {
        // These three lines each leave out one of baseUrl, username and password. Each is expected
        // to give ECONFIG.
        assertEquals("ECONFIG", host.data(DAV, "setServerConfig", "{username:'a',password:'b'}").getString("code"));
        assertEquals("ECONFIG", host.data(DAV, "setServerConfig", "{baseUrl:'https://x/',password:'b'}").getString("code"));
        assertEquals("ECONFIG", host.data(DAV, "setServerConfig", "{baseUrl:'https://x/',username:'a'}").getString("code"));
    }

    @Test
    public void connectionTestReportsDavClassesAndFailures() throws Exception {
        assertEquals("ENOTCONFIGURED", host.data(DAV, "testConnection", "{}").getString("code"));
        configure(",allowSelfSigned:true");
        assertEquals("ESOCKET", host.data(DAV, "testConnection", "{}").getString("code"));
        configure(",allowSelfSigned:true,certificatePinHash:'" + leafPin() + "'");
        JSONObject ok = host.data(DAV, "testConnection", "{}");
        assertEquals(200, ok.getInt("status"));
        // The DAV header "1, 2" is returned split into the classes "1" and "2".
        assertEquals("[\"1\",\"2\"]", ok.getJSONArray("davClasses").toString());
        assertTrue(ok.getString("allow").contains("PROPFIND"));
        // Options passed to testConnection override the stored ones for that call: the wrong
        // password gets 401, giving EAUTH, and turning off allowSelfSigned gives ESOCKET.
        assertEquals("EAUTH", host.data(DAV, "testConnection", "{password:'falsch'}").getString("code"));
        assertEquals("ESOCKET", host.data(DAV, "testConnection", "{allowSelfSigned:false}").getString("code"));
    }

    @Test
    public void capturesTheLeafCertificatePinAndEnforcesIt() throws Exception {
        configure(",allowSelfSigned:true");
        JSONObject pin = host.data(DAV, "capturePinHash", "{}");
        StringBuilder sha = new StringBuilder(leafPin());
        assertEquals(sha.toString(), pin.getString("certificateHash"));
        assertEquals("CN=localhost", pin.getString("certificateSubject"));
        assertTrue(pin.getLong("certificateValidTo") > System.currentTimeMillis());

        configure(",allowSelfSigned:true,certificatePinHash:'" + sha.reverse() + "'");
        assertEquals("EPIN", host.data(DAV, "testConnection", "{}").getString("code"));

        // With a plain http base URL, pin capture is refused with ECONFIG.
        host.data(DAV, "setServerConfig", "{baseUrl:'http://127.0.0.1/dav',username:'anna',password:'pw'}");
        assertEquals("ECONFIG", host.data(DAV, "capturePinHash", "{}").getString("code"));
    }

    @Test
    public void tunnelsWebDavVerbsAndBodies() throws Exception {
        configure(",allowSelfSigned:true,certificatePinHash:'" + leafPin() + "'");
        // The lower-case method arrives at the server as PROPFIND, and the Depth header and text
        // body are forwarded unchanged.
        JSONObject propfind = host.data(DAV, "request",
                "{method:'propfind',path:'/ordner/',headers:{Depth:'1'},body:'<d:propfind xmlns:d=\"DAV:\"/>'}");
        assertEquals(207, propfind.getInt("status"));
        assertTrue(propfind.getString("body").contains("multistatus"));
        assertEquals("PROPFIND", seenMethod);
        assertEquals("1", seenDepth);
        assertEquals("<d:propfind xmlns:d=\"DAV:\"/>", new String(seenBody, StandardCharsets.UTF_8));

        // The relative path 'neu/' still reaches the /dav/ handler, as the 201 shows, since only
        // that context is registered.
        assertEquals(201, host.data(DAV, "request", "{method:'MKCOL',path:'neu/'}").getInt("status"));
        assertEquals("MKCOL", seenMethod);

        // The base64 body is decoded before sending, so the server receives bytes 0, 1, 2 and 255,
        // which appears as -1 in a signed byte.
        host.data(DAV, "request", "{method:'PUT',path:'a.bin',body:'AAEC/w==',bodyEncoding:'base64'}");
        assertArrayEquals(new byte[] {0, 1, 2, -1}, seenBody);

        // With no method given, a GET is sent. The 3000-byte file comes back base64-encoded.
        JSONObject get = host.data(DAV, "request", "{path:'a.bin',responseEncoding:'base64'}");
        assertArrayEquals(file, Base64.getDecoder().decode(get.getString("body")));
        // maxResponseBytes of 100 is below the file's 3000 bytes, so the result is marked tooLarge
        // with status 413.
        JSONObject tooLarge = host.data(DAV, "request", "{path:'a.bin',responseEncoding:'base64',maxResponseBytes:100}");
        assertTrue(tooLarge.getBoolean("tooLarge"));
        assertEquals(413, tooLarge.getInt("status"));
    }
}
