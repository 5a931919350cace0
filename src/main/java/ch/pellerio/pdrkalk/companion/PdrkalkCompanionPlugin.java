/*
 * Runs a Capacitor plugin that, for one session at a time, serves a token-protected HTTPS endpoint
 * on the local network so a phone browser can open a capture page and upload photos into the app
 * cache. startSession validates its arguments, builds a TLS context from PEM key and certificate,
 * binds a listener, records the session under one lock, and starts an accept thread that hands
 * each connection to a fixed worker pool. Each worker completes the TLS handshake, parses a
 * minimal HTTP/1.1 head and routes by path to a ping page, the capture page, a status JSON or a
 * streamed upload that is written to a cache file and announced to JavaScript through
 * companionEvent. Session, listener, pools and expiry timer are shared under `lock`; each accepted
 * photo pushes the deadline forward, and endSession tears everything down on stop, expiry,
 * reaching the photo limit or app destruction. getLanCandidates lists the IPv4 addresses the JS
 * layer can offer to the phone.
 */
package ch.pellerio.pdrkalk.companion;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

/**
 * PDR Kalk Handy-Kamera über WLAN.
 *
 * <p>Hostet während einer aktiven Sitzung einen kleinen HTTPS-Server
 * (gebunden an 0.0.0.0), der im Handy-Browser eine Web-Kamera-Seite ausliefert und
 * Foto-Uploads annimmt. Jedes empfangene Foto wird in den App-Cache geschrieben und
 * als {@code companionEvent}-Plugin-Event in den JS-Layer gereicht.
 *
 * <h3>HTTPS</h3>
 * Schlüssel (PKCS#8) und Zertifikat werden vom JS-Layer als PEM übergeben.
 *
 * <h3>Sitzungsende</h3>
 * Am Ende der Sitzung werden Socket, Worker und Ablauf-Timer freigegeben.
 *
 * <h3>Schutz</h3>
 * Token-Validierung über den Pfad {@code /j/<token>/...}, Foto-Limit
 * ({@code receivedCount >= maxPhotos} wird mit HTTP 409 abgelehnt) und Ablaufzeit.
 * Uploads werden anhand des {@code Content-Length}-Headers vor dem Einlesen
 * zurückgewiesen, wenn sie zu groß sind (HTTP 413).
 */
@CapacitorPlugin(name = "PdrkalkCompanion")
public class PdrkalkCompanionPlugin extends Plugin {

    // ---------------------------------------------------------------------------
    // Konstanten
    // ---------------------------------------------------------------------------

    private static final String TAG = "PdrkalkCompanion";
    /**
     * One event name carries every notification to JS; the payload's "type" field (stage,
     * photo-received, session-ended) tells them apart.
     */
    private static final String EVENT = "companionEvent";
    /**
     * Subdirectory of the app cache dir where uploads land; its name also prefixes the relative
     * cachePath sent to JS.
     */
    private static final String INBOX_DIR = "companion-inbox";
    /**
     * Inbox files whose last-modified time is more than one minute in the past are deleted when a
     * new session starts.
     */
    private static final long INBOX_STALE_MS = 60L * 1000L;
    /**
     * Passed as the bind backlog: the number of pending connections the kernel queues before
     * acceptLoop picks them up.
     */
    private static final int ACCEPT_BACKLOG = 16;
    /**
     * At most four connections are served concurrently; further accepted sockets wait in the
     * pool's queue.
     */
    private static final int WORKER_THREADS = 4;
    /**
     * Read timeout set on each accepted socket, so a stalled phone frees its worker after 30
     * seconds of silence during handshake, head or body reads.
     */
    private static final int SOCKET_TIMEOUT_MS = 30_000;
    /**
     * Limits per header line in bytes and for the whole head in characters; exceeding either makes
     * readHead return null and the client gets 400.
     */
    private static final int MAX_HEADER_LINE = 8192;
    private static final int MAX_HEADER_TOTAL = 32768;
    /**
     * Used both when storing the key entry and when initialising the key manager factory, so the
     * two uses must stay identical.
     */
    private static final char[] KS_PASSWORD = "pdrkalk-companion".toCharArray();

    /** Token-Route {@code /j/<token>[/<aktion>]}. */
    private static final Pattern TOKEN_ROUTE =
        Pattern.compile("^/j/([a-fA-F0-9]{32})(?:/([a-z]+))?/?$");

    /**
     * Matches any character other than word characters, dot, hyphen and space; sanitizeFilename
     * replaces each match with an underscore, e.g. "a/b?.jpg" becomes "a_b_.jpg".
     */
    private static final Pattern UNSAFE_FILENAME = Pattern.compile("[^\\w.\\- ]");

    /**
     * Header bytes are read and written as ISO-8859-1 so each byte maps to exactly one char;
     * response bodies and PEM text use UTF-8.
     */
    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    // ---------------------------------------------------------------------------
    // Session-State (synchronisiert über `lock`)
    // ---------------------------------------------------------------------------

    private final Object lock = new Object();
    private Session session;                 // null wenn keine Sitzung aktiv
    private SSLServerSocket serverSocket;    // null wenn nicht lauschend
    private int boundPort;                   // 0 wenn nicht lauschend
    /**
     * endSession sets this to null, and acceptLoop treats null as the signal to stop dispatching.
     */
    private ExecutorService workers;         // Verbindungs-Worker-Pool
    /**
     * Single-thread scheduler that fires onExpiryTick; expiryFuture holds the one pending tick and
     * is replaced whenever the deadline moves.
     */
    private ScheduledExecutorService expiryExec;
    private ScheduledFuture<?> expiryFuture;
    /**
     * Process-wide counter appended to upload file names so concurrent uploads with the same token
     * never share a temp file; it is not reset between sessions.
     */
    private final AtomicInteger fileSeq = new AtomicInteger();

    /** Eine vom JS-Layer bereitgestellte Session-Definition. */
    private static final class Session {
        final String token;
        final String jobId;
        final int maxPhotos;
        /**
         * Idle window: it sets the initial deadline and each extension after an accepted photo.
         */
        final long ttlMs;
        final long maxPhotoBytes;
        /**
         * Capture HTML containing {{TOKEN}}, {{COUNT}} and {{MAX}} placeholders that renderCapture
         * fills; pingHtml is served unchanged on / and /ping.
         */
        final String captureTemplate;
        final String pingHtml;
        /**
         * Mutable fields guarded by `lock`: receivedCount counts completed uploads and starts at
         * 0, expiresAt is moved to now plus ttlMs on each accepted photo.
         */
        int receivedCount;
        long expiresAt;

        Session(
            String token,
            String jobId,
            int maxPhotos,
            long ttlMs,
            long maxPhotoBytes,
            String captureTemplate,
            String pingHtml,
            long expiresAt
        ) {
            this.token = token;
            this.jobId = jobId;
            this.maxPhotos = maxPhotos;
            this.ttlMs = ttlMs;
            this.maxPhotoBytes = maxPhotoBytes;
            this.captureTemplate = captureTemplate;
            this.pingHtml = pingHtml;
            this.expiresAt = expiresAt;
        }
    }

    /** Minimal geparster Anfragekopf. */
    private static final class RequestHead {
        String method = "";
        String path = "";
        String query = "";
        /**
         * -1 means the header was absent or not a number; handleUpload answers that with 411.
         */
        long contentLength = -1;
        /**
         * Kept when the request has no non-empty Content-Type; forwarded to JS in the
         * photo-received event.
         */
        String contentType = "image/jpeg";
    }

    // =========================================================================
    // Methoden
    // =========================================================================

    @PluginMethod
    public void getLanCandidates(PluginCall call) {
        // Collects each IPv4 address on interfaces that are up and not loopback, so JS can build a
        // URL the phone can reach; IPv6, loopback and wildcard addresses are skipped, and success
        // with an empty array results when nothing qualifies.
        try {
            JSArray out = new JSArray();
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            // NetworkInterface.getNetworkInterfaces returns null when the device reports no
            // interfaces.
            if (ifaces != null) {
                for (NetworkInterface ni : Collections.list(ifaces)) {
                    if (!ni.isUp() || ni.isLoopback()) continue;
                    Enumeration<InetAddress> addrs = ni.getInetAddresses();
                    for (InetAddress a : Collections.list(addrs)) {
                        if (!(a instanceof Inet4Address)) continue;
                        if (a.isLoopbackAddress() || a.isAnyLocalAddress()) continue;
                        JSObject o = new JSObject();
                        o.put("ip", a.getHostAddress());
                        o.put("iface", ni.getName());
                        out.put(o);
                    }
                }
            }
            JSObject res = new JSObject();
            res.put("success", true);
            res.put("candidates", out);
            call.resolve(res);
        } catch (Throwable e) {
            // Failures resolve with success false and code no_network rather than rejecting the
            // call.
            resolveError(call, msg(e, "Netzwerk-Interfaces nicht lesbar."), "no_network");
        }
    }

    @PluginMethod
    public void startSession(PluginCall call) {
        // Missing arguments become empty strings or zero, which the checks below turn into
        // bad_args or bad_cert results.
        final String jobId = call.getString("jobId", "");
        final String token = call.getString("token", "");
        final String keyPem = call.getString("keyPem", "");
        final String certPem = call.getString("certPem", "");
        final String captureTemplate = call.getString("captureTemplate", "");
        final String pingHtml = call.getString("pingHtml", "");
        final int maxPhotos = intArg(call, "maxPhotos", 0);
        final long ttlMs = longArg(call, "ttlMs", 0);
        final long maxPhotoBytes = longArg(call, "maxPhotoBytes", 0);
        final int preferredPort = intArg(call, "preferredPort", 0);

        if (jobId.isEmpty() || token.isEmpty()) {
            resolveError(call, "jobId und token sind erforderlich.", "bad_args");
            return;
        }
        if (keyPem.isEmpty() || certPem.isEmpty()) {
            resolveError(call, "Zertifikat fehlt.", "bad_cert");
            return;
        }
        if (captureTemplate.isEmpty() || pingHtml.isEmpty()) {
            resolveError(call, "Seitenvorlage fehlt.", "bad_args");
            return;
        }
        // Zero or negative limits are refused because such a session would never be live:
        // sessionAliveLocked requires now before expiresAt and receivedCount below maxPhotos.
        if (maxPhotos <= 0 || ttlMs <= 0 || maxPhotoBytes <= 0) {
            resolveError(call, "Ungültige Sitzungsparameter.", "bad_args");
            return;
        }

        // Ends any earlier session first, emitting its session-ended event with reason stopped, so
        // only one listener and session exist; then clears inbox files older than a minute.
        endSession("stopped");
        purgeStaleInbox();

        SSLContext ssl;
        SSLServerSocket ss;
        try {
            ssl = buildSslContext(keyPem, certPem);
            // preferredPort=0 ⇒ Kernel wählt ephemere Portnummer.
            int target = preferredPort > 0 ? preferredPort : 0;
            try {
                ss = bindListener(ssl, target);
            } catch (IOException firstAttempt) {
                // E.g. preferredPort 8443 already bound: the first bind throws, the listener takes
                // a kernel-chosen port instead, and that port is what JS receives, so callers must
                // use the returned port.
                if (preferredPort > 0) {
                    // Versuchten Port belegt? Fall zurück auf ephemer statt abzubrechen.
                    Log.w(TAG, "port " + preferredPort + " busy, falling back to ephemeral");
                    ss = bindListener(ssl, 0);
                } else {
                    throw firstAttempt;
                }
            }
        } catch (CertLoadException ce) {
            resolveError(call, ce.getMessage(), "bad_cert");
            return;
        } catch (Throwable t) {
            resolveError(call, msg(t, "Server konnte nicht gestartet werden."), "bind_failed");
            return;
        }

        final long now = System.currentTimeMillis();
        final SSLServerSocket bound = ss;
        final int localPort;
        // Session, listener, port, worker pool and scheduler are set together under the lock, so
        // any reader that takes the lock sees them as one consistent set.
        synchronized (lock) {
            session = new Session(token, jobId, maxPhotos, ttlMs, maxPhotoBytes,
                captureTemplate, pingHtml, now + ttlMs);
            serverSocket = bound;
            localPort = boundPort = bound.getLocalPort();
            workers = Executors.newFixedThreadPool(WORKER_THREADS);
            expiryExec = Executors.newSingleThreadScheduledExecutor();
            // Schedules the first expiry tick ttlMs from now.
            rescheduleExpiryLocked();
        }

        // The accept thread works only on the socket bound here and exits once endSession closes
        // it.
        Thread acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop(bound);
            }
        }, "PdrkalkCompanion-accept");
        // Daemon so the blocking accept thread does not keep the process alive.
        acceptThread.setDaemon(true);
        acceptThread.start();

        // Keeps the display on while the session runs; endSession clears the flag again.
        setKeepScreenOn(true);
        Log.i(TAG, "session started: job=" + jobId + " port=" + localPort);

        JSObject res = new JSObject();
        res.put("success", true);
        // The actual bound port, which differs from preferredPort after the fallback.
        res.put("port", localPort);
        call.resolve(res);
    }

    @PluginMethod
    public void stopSession(PluginCall call) {
        // Harmless when no session is active: endSession returns at once and no event is sent.
        endSession("stopped");
        JSObject res = new JSObject();
        res.put("success", true);
        call.resolve(res);
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        JSObject res = new JSObject();
        res.put("success", true);
        synchronized (lock) {
            // Same liveness rule as sessionAliveLocked: a session that has expired or reached its
            // photo limit but is not yet torn down reports inactive with zeroed fields.
            boolean alive = session != null
                && System.currentTimeMillis() < session.expiresAt
                && session.receivedCount < session.maxPhotos;
            res.put("active", alive);
            res.put("port", alive ? boundPort : 0);
            res.put("receivedCount", alive ? session.receivedCount : 0);
            res.put("maxPhotos", alive ? session.maxPhotos : 0);
            if (alive) {
                res.put("token", session.token);
                res.put("jobId", session.jobId);
                res.put("expiresAt", session.expiresAt);
            }
        }
        call.resolve(res);
    }

    @Override
    protected void handleOnDestroy() {
        // Der Server endet mit der App.
        endSession("stopped");
        super.handleOnDestroy();
    }

    // =========================================================================
    // Accept-Schleife und Verbindungs-Handler
    // =========================================================================

    private void acceptLoop(SSLServerSocket ss) {
        // accept blocks until a connection arrives; closing the listener in endSession makes it
        // throw, which is the normal exit.
        while (true) {
            final Socket raw;
            try {
                raw = ss.accept();
            } catch (Throwable t) {
                break; // Socket geschlossen → normales Herunterfahren.
            }
            // The pool is read under the lock for each connection; null means the session ended
            // between accept and dispatch, so the socket is closed and the loop stops.
            ExecutorService es;
            synchronized (lock) {
                es = workers;
            }
            if (es == null) {
                closeQuietly(raw);
                break;
            }
            try {
                es.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The listener comes from an SSLServerSocketFactory, so every accepted
                        // socket is an SSLSocket.
                        handleConnection((SSLSocket) raw);
                    }
                });
            } catch (Throwable t) {
                // execute throws once the pool has been shut down; the accepted socket is closed
                // so it is not left open.
                closeQuietly(raw);
            }
        }
        Log.i(TAG, "accept loop ended");
    }

    /**
     * Runs on a worker thread: sets the read timeout, forces the TLS handshake, reads one request
     * head and routes it; the socket is closed in finally, so each connection serves exactly one
     * request.
     */
    private void handleConnection(SSLSocket s) {
        String peerIp = "?";
        try {
            InetAddress ra = s.getInetAddress();
            if (ra != null) peerIp = ra.getHostAddress();
            // Loopback peers are served normally but produce no stage events, so JS only sees
            // progress from other devices.
            boolean loopback = ra != null && ra.isLoopbackAddress();
            s.setSoTimeout(SOCKET_TIMEOUT_MS);
            // Stage events trace a device's connection in order: tcp on accept, then tls or
            // tls-error, then http for token routes.
            if (!loopback) emitStage("tcp", peerIp, null, null);
            try {
                // Starting the handshake here makes a certificate rejection surface as a tls-error
                // event carrying the SSL message instead of a later generic read failure.
                s.startHandshake();
            } catch (SSLException sslErr) {
                if (!loopback) emitStage("tls-error", peerIp, msg(sslErr, "TLS abgelehnt"), null);
                closeQuietly(s);
                return;
            }
            if (!loopback) emitStage("tls", peerIp, null, null);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();

            RequestHead head = readHead(in);
            if (head == null) {
                sendText(out, 400, "Bad Request");
                return;
            }
            // The http stage reports which local address the phone reached, i.e. which LAN IP
            // worked; it is emitted before the token is checked.
            if (!loopback && head.path.startsWith("/j/")) {
                InetAddress la = s.getLocalAddress();
                emitStage("http", peerIp, null, la != null ? la.getHostAddress() : null);
            }
            route(head, in, out);
        } catch (Throwable t) {
            // Timeouts, resets and routing I/O errors are only logged; no response is attempted.
            Log.w(TAG, "connection from " + peerIp + " failed: " + msg(t, "?"));
        } finally {
            closeQuietly(s);
        }
    }

    /** Liest die Anfragezeile + Header. Gibt bei ungültiger Anfrage oder Überlauf null zurück. */
    private RequestHead readHead(InputStream in) throws IOException {
        // E.g. "POST /j/<token>/photo?name=a.jpg HTTP/1.1" gives method POST, path
        // "/j/<token>/photo" and query "name=a.jpg"; the HTTP version is ignored.
        String line = readLine(in);
        if (line == null || line.isEmpty()) return null;
        String[] parts = line.split(" ");
        if (parts.length < 2) return null;
        RequestHead h = new RequestHead();
        // Upper-casing lets a lowercase "post" match the router's method checks.
        h.method = parts[0].toUpperCase(Locale.ROOT);
        String target = parts[1];
        int qAt = target.indexOf('?');
        h.path = qAt >= 0 ? target.substring(0, qAt) : target;
        h.query = qAt >= 0 ? target.substring(qAt + 1) : "";

        // The budget starts at the request-line length and adds each header line without its CR
        // LF, e.g. a 40-char request line plus 32729 header chars gives 32769, over the limit, so
        // null.
        int total = line.length();
        while (true) {
            String l = readLine(in);
            // A stream that ends before the blank line terminating the head counts as an invalid
            // request.
            if (l == null) return null;
            if (l.isEmpty()) break;
            total += l.length();
            if (total > MAX_HEADER_TOTAL) return null;
            int colon = l.indexOf(':');
            // Lines without a colon, or starting with one, are skipped rather than rejected.
            if (colon <= 0) continue;
            String k = l.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String v = l.substring(colon + 1).trim();
            if ("content-length".equals(k)) {
                // A non-numeric value leaves -1; a repeated header overwrites the earlier one, so
                // the last value wins.
                try { h.contentLength = Long.parseLong(v); } catch (NumberFormatException ignore) {}
            } else if ("content-type".equals(k) && !v.isEmpty()) {
                h.contentType = v;
            }
        }
        return h;
    }

    /**
     * Liest eine LF-terminierte Zeile und entfernt ein abschließendes CR. Gibt
     * {@code null} bei Überlauf oder bei Stream-Ende ohne Daten zurück. Wird nur
     * für Header verwendet.
     */
    private String readLine(InputStream in) throws IOException {
        // Reads byte by byte so no byte after the head is consumed; handleUpload then reads the
        // body from the same stream starting exactly at its first byte.
        ByteArrayOutputStream bo = new ByteArrayOutputStream(128);
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                byte[] a = bo.toByteArray();
                int len = a.length;
                // E.g. "Host: x\r\n" yields "Host: x"; a bare LF also ends a line.
                if (len > 0 && a[len - 1] == '\r') len--;
                return new String(a, 0, len, ISO_8859_1);
            }
            bo.write(b);
            // A line longer than 8192 bytes yields null, which aborts head parsing.
            if (bo.size() > MAX_HEADER_LINE) return null;
        }
        // At end of stream a partial line is returned as the last line; if nothing was read, null.
        if (bo.size() == 0) return null;
        return new String(bo.toByteArray(), ISO_8859_1);
    }

    // =========================================================================
    // Router
    // =========================================================================

    private void route(RequestHead head, InputStream in, OutputStream out) throws IOException {
        // Browser fragen automatisch nach /favicon.ico; leer beantworten.
        if ("/favicon.ico".equals(head.path)) {
            // Answered before any session check, so favicon requests never reach the token route.
            sendEmpty(out, 204);
            return;
        }
        // These paths need no token and answer even without a session; a response proves the phone
        // reached the server and accepted its certificate.
        if ("/".equals(head.path) || "/ping".equals(head.path)) {
            // Verbindungstest-Seite: pingHtml der Sitzung oder eine Standardseite.
            String ping;
            synchronized (lock) {
                ping = session != null ? session.pingHtml : null;
            }
            if (ping == null) {
                ping = "<!DOCTYPE html><html lang=\"de\"><head><meta charset=\"utf-8\">"
                    + "<title>PDR Kalk</title></head><body><h2>PDR Kalk — Verbindung OK</h2></body></html>";
            }
            sendHtml(out, 200, ping);
            return;
        }
        // The path must be /j/ plus exactly 32 hex characters, an optional lowercase action and an
        // optional trailing slash: /j/<token>/status gives action status, /j/<token>/ gives an
        // empty action, anything else 404.
        Matcher m = TOKEN_ROUTE.matcher(head.path);
        if (!m.matches()) {
            sendText(out, 404, "Not Found");
            return;
        }
        final String token = m.group(1);
        final String suffix = m.group(2) != null ? m.group(2) : "";

        String capture;
        int receivedCount;
        int maxPhotos;
        long expiresAt;
        long maxPhotoBytes;
        boolean alive;
        // Values are copied under the lock so the reply is built without holding it; the token is
        // compared case-insensitively because the route accepts both hex cases.
        synchronized (lock) {
            alive = sessionAliveLocked() && session.token.equalsIgnoreCase(token);
            if (alive) {
                capture = session.captureTemplate;
                receivedCount = session.receivedCount;
                maxPhotos = session.maxPhotos;
                expiresAt = session.expiresAt;
                maxPhotoBytes = session.maxPhotoBytes;
            } else {
                capture = null;
                receivedCount = 0;
                maxPhotos = 0;
                expiresAt = 0;
                maxPhotoBytes = 0;
            }
        }
        // A wrong token, an expired session and a full session all receive the same 410.
        if (!alive) {
            sendText(out, 410, "Session expired");
            return;
        }

        // GET without an action returns the capture page with the placeholders filled from the
        // snapshot.
        if ("GET".equals(head.method) && suffix.isEmpty()) {
            sendHtml(out, 200, renderCapture(capture, token, receivedCount, maxPhotos));
            return;
        }
        if ("GET".equals(head.method) && "status".equals(suffix)) {
            // E.g. {"receivedCount":2,"maxPhotos":10,"expiresAt":<epoch millis>}, built by
            // concatenating the snapshot numbers.
            sendJson(out, 200,
                "{\"receivedCount\":" + receivedCount
                    + ",\"maxPhotos\":" + maxPhotos
                    + ",\"expiresAt\":" + expiresAt + "}");
            return;
        }
        if ("POST".equals(head.method) && "photo".equals(suffix)) {
            // Uses the size limit from the snapshot taken when the request was routed.
            handleUpload(head, in, out, token, maxPhotoBytes);
            return;
        }
        // A valid token with any other method and action combination gets 405.
        sendText(out, 405, "Method Not Allowed");
    }

    // =========================================================================
    // Upload
    // =========================================================================

    private void handleUpload(
        RequestHead head,
        InputStream in,
        OutputStream out,
        String token,
        long maxPhotoBytes
    ) throws IOException {
        // Ratenlimit-Gate zuerst — billigster Check.
        int cur;
        int max;
        boolean full;
        synchronized (lock) {
            full = sessionAliveLocked() && session.receivedCount >= session.maxPhotos;
            cur = full ? session.receivedCount : -1;
            max = full ? session.maxPhotos : 0;
        }
        if (full) {
            drainQuietly(in, head.contentLength);
            sendJson(out, 409,
                "{\"error\":\"full\",\"receivedCount\":" + cur + ",\"maxPhotos\":" + max + "}");
            return;
        }
        // The body is read as exactly contentLength bytes, so the length must be known; -1 gives
        // 411, while a Content-Length of 0 passes and yields an empty photo file.
        if (head.contentLength < 0) {
            sendJson(out, 411, "{\"error\":\"length_required\"}");
            return;
        }
        // Checked before any body byte is read: a photo of exactly maxPhotoBytes passes, one byte
        // more gets 413 and nothing is written.
        if (head.contentLength > maxPhotoBytes) {
            sendJson(out, 413, "{\"error\":\"too_large\"}");
            return;
        }

        // E.g. ?name=IMG%201.jpg gives "IMG 1.jpg"; without the parameter the name is foto.jpg.
        // This name appears only in the event, never on disk.
        String name = sanitizeFilename(queryParam(head.query, "name"));
        File inbox = inboxDir();
        if (inbox == null) {
            sendJson(out, 500, "{\"error\":\"stream\"}");
            return;
        }
        // The on-disk name is token, sequence and .bin, e.g. the second upload in the process
        // gives "<token>-2.bin", so client input never reaches the file system.
        File tmp = new File(inbox, token + "-" + fileSeq.incrementAndGet() + ".bin");

        long written = 0;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tmp);
            byte[] buf = new byte[64 * 1024];
            // Copies exactly contentLength bytes in 64 KiB chunks, e.g. 150000 bytes arrive as
            // 65536, 65536 and 18928; want is capped by the buffer size, so the int cast cannot
            // overflow.
            while (written < head.contentLength) {
                int want = (int) Math.min(buf.length, head.contentLength - written);
                int r = in.read(buf, 0, want);
                // An early end of stream leaves written short, which is reported as truncated
                // below.
                if (r < 0) break;
                fos.write(buf, 0, r);
                written += r;
            }
            fos.flush();
        } catch (Throwable t) {
            closeQuietly(fos);
            deleteQuietly(tmp);
            Log.w(TAG, "upload stream failed: " + msg(t, "?"));
            sendJson(out, 500, "{\"error\":\"stream\"}");
            return;
        } finally {
            closeQuietly(fos);
        }

        // The client stopped before sending the promised bytes: the file is deleted and 400 is
        // returned.
        if (written < head.contentLength) {
            deleteQuietly(tmp);
            sendJson(out, 400, "{\"error\":\"truncated\"}");
            return;
        }

        final int newReceivedCount;
        final int newMaxPhotos;
        final String jobId;
        final boolean nowFull;
        final boolean stillAlive;
        // Re-checked under the lock because the session may have ended, expired or been replaced
        // while the body streamed; then the file is deleted, 410 is sent and no counter changes.
        synchronized (lock) {
            stillAlive = sessionAliveLocked() && session.token.equalsIgnoreCase(token);
            if (stillAlive) {
                session.receivedCount += 1;
                // Sliding deadline: with ttlMs 600000, a photo accepted at time T moves the
                // deadline to T plus 600000 and the timer is re-armed for it.
                session.expiresAt = System.currentTimeMillis() + session.ttlMs;
                rescheduleExpiryLocked();
                newReceivedCount = session.receivedCount;
                newMaxPhotos = session.maxPhotos;
                jobId = session.jobId;
                // True when this upload reaches the limit, e.g. the third photo with maxPhotos 3.
                nowFull = session.receivedCount >= session.maxPhotos;
            } else {
                newReceivedCount = 0;
                newMaxPhotos = 0;
                jobId = null;
                nowFull = false;
            }
        }
        if (!stillAlive) {
            deleteQuietly(tmp);
            sendJson(out, 410, "{\"error\":\"session_expired\"}");
            return;
        }

        JSObject evt = new JSObject();
        evt.put("type", "photo-received");
        evt.put("token", token);
        evt.put("jobId", jobId);
        evt.put("filename", name);
        evt.put("contentType", head.contentType);
        evt.put("path", tmp.getAbsolutePath());
        evt.put("cachePath", INBOX_DIR + "/" + tmp.getName());
        evt.put("sizeBytes", written);
        evt.put("receivedCount", newReceivedCount);
        evt.put("maxPhotos", newMaxPhotos);
        // JS receives both the absolute path and the cache-relative path of the stored file; the
        // third argument asks Capacitor to retain the event until a listener consumes it. Inbox
        // files older than a minute are deleted when the next session starts.
        notifyListeners(EVENT, evt, true);

        // The reply goes out before the session is ended, so the phone still gets a 200 with the
        // final count.
        sendJson(out, 200,
            "{\"ok\":true,\"receivedCount\":" + newReceivedCount
                + ",\"maxPhotos\":" + newMaxPhotos + "}");

        if (nowFull) {
            // After the last permitted photo the listener is closed; later requests from the phone
            // cannot connect.
            endSession("full");
        }
    }

    // =========================================================================
    // Sitzungs-Lifecycle
    // =========================================================================

    private boolean sessionAliveLocked() {
        // Caller must hold `lock`. Live means a session exists, now is before expiresAt and
        // receivedCount is below maxPhotos, e.g. 5 of 5 photos is no longer live even with time
        // left.
        if (session == null) return false;
        if (System.currentTimeMillis() >= session.expiresAt) return false;
        return session.receivedCount < session.maxPhotos;
    }

    private void rescheduleExpiryLocked() {
        // Caller must hold `lock`. Cancels the pending tick without interrupting one already
        // running, then schedules a new one at the current deadline; a deadline already past gives
        // delay 0 and fires at once.
        if (expiryExec == null || session == null) return;
        if (expiryFuture != null) {
            expiryFuture.cancel(false);
            expiryFuture = null;
        }
        long delay = Math.max(0, session.expiresAt - System.currentTimeMillis());
        // schedule throws once the scheduler has been shut down by endSession; that case is
        // ignored.
        try {
            expiryFuture = expiryExec.schedule(new Runnable() {
                @Override
                public void run() {
                    onExpiryTick();
                }
            }, delay, TimeUnit.MILLISECONDS);
        } catch (Throwable ignore) {
            // executor shutdown — nichts tun
        }
    }

    /**
     * A tick can fire after an upload moved the deadline; it then re-arms instead of ending.
     * endSession runs after the lock is left and re-checks state itself, so a concurrent stop
     * makes it a no-op.
     */
    private void onExpiryTick() {
        synchronized (lock) {
            if (session == null) return;
            if (System.currentTimeMillis() < session.expiresAt) {
                // Deadline gedehnt — neu planen und Check erneut laufen lassen.
                rescheduleExpiryLocked();
                return;
            }
        }
        endSession("expired");
    }

    /** Idempotentes Herunterfahren. Sicher doppelt aufrufbar. */
    private void endSession(String reason) {
        // Moves every shared field to a local and clears it under the lock, then closes and shuts
        // down outside it. Closing the listener ends acceptLoop; shutdown lets workers finish
        // their current request, which then finds no session and answers 410. reason is stopped,
        // expired or full.
        String tok;
        ScheduledExecutorService expExec;
        SSLServerSocket ss;
        ExecutorService wp;
        synchronized (lock) {
            // Nothing left to tear down: returns without event or screen-flag change, so repeated
            // calls do nothing.
            if (session == null && serverSocket == null && workers == null) return;
            tok = session != null ? session.token : null;
            session = null;
            if (expiryFuture != null) {
                expiryFuture.cancel(false);
                expiryFuture = null;
            }
            expExec = expiryExec;
            expiryExec = null;
            ss = serverSocket;
            serverSocket = null;
            wp = workers;
            workers = null;
            boundPort = 0;
        }
        closeQuietly(ss);
        if (wp != null) {
            try { wp.shutdown(); } catch (Throwable ignore) {}
        }
        if (expExec != null) {
            try { expExec.shutdown(); } catch (Throwable ignore) {}
        }
        // Also runs when only listener or pool remained without a session; the event below needs a
        // session token.
        setKeepScreenOn(false);
        if (tok != null) {
            JSObject evt = new JSObject();
            evt.put("type", "session-ended");
            evt.put("token", tok);
            evt.put("reason", reason);
            notifyListeners(EVENT, evt, true);
            Log.i(TAG, "session ended: " + reason);
        }
    }

    // =========================================================================
    // TLS- und Listener-Setup
    // =========================================================================

    private SSLServerSocket bindListener(SSLContext ssl, int port) throws IOException {
        // The socket is created unbound so SO_REUSEADDR can be set before bind, letting a new
        // session rebind a port still in TIME_WAIT; on bind failure the socket is closed and the
        // exception passed on for the caller's fallback.
        SSLServerSocketFactory fac = ssl.getServerSocketFactory();
        SSLServerSocket s = (SSLServerSocket) fac.createServerSocket();
        try {
            s.setReuseAddress(true);
            // 0.0.0.0 = alle Interfaces, damit das Telefon den Server erreicht;
            // der Zugriff wird über die Token-Validierung geschützt.
            s.bind(new InetSocketAddress("0.0.0.0", port), ACCEPT_BACKLOG);
            return s;
        } catch (IOException e) {
            closeQuietly(s);
            throw e;
        }
    }

    private SSLContext buildSslContext(String keyPem, String certPem) throws CertLoadException {
        try {
            // Only PEM with a "BEGIN PRIVATE KEY" header is accepted; "BEGIN RSA PRIVATE KEY" or
            // "BEGIN ENCRYPTED PRIVATE KEY" is rejected here with a readable message.
            if (!keyPem.contains("BEGIN PRIVATE KEY")) {
                throw new CertLoadException("Privater Schlüssel ist nicht im PKCS#8-Format.");
            }
            byte[] der = decodePem(keyPem);
            // The key is parsed as RSA; any other key type fails here and becomes a
            // CertLoadException.
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(der));

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // CertificateFactory accepts PEM text directly, so certPem is passed unchanged; only
            // the first certificate is read, forming a chain of one.
            X509Certificate cert = (X509Certificate) cf.generateCertificate(
                new ByteArrayInputStream(certPem.getBytes(UTF_8))
            );

            // load(null, null) creates an empty in-memory PKCS12 store that holds just the key
            // entry under alias companion.
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setKeyEntry("companion", privateKey, KS_PASSWORD, new Certificate[] { cert });

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KS_PASSWORD);

            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null trust managers and random source select the defaults; only the server key
            // managers matter for serving TLS.
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (CertLoadException ce) {
            // A CertLoadException keeps its own message; any other failure is wrapped with its
            // message or the generic fallback.
            throw ce;
        } catch (Throwable t) {
            throw new CertLoadException(msg(t, "Zertifikat konnte nicht geladen werden."));
        }
    }

    /**
     * Drops blank lines and armor lines starting with five dashes, joins the rest and
     * Base64-decodes it; trim also removes the CR of CRLF line endings. Invalid Base64 throws, and
     * buildSslContext wraps that.
     */
    private static byte[] decodePem(String pem) {
        StringBuilder b = new StringBuilder(pem.length());
        for (String line : pem.split("\n")) {
            String t = line.trim();
            if (t.isEmpty()) continue;
            if (t.startsWith("-----")) continue;
            b.append(t);
        }
        return Base64.decode(b.toString(), Base64.DEFAULT);
    }

    // =========================================================================
    // Inbox-Hilfsfunktionen
    // =========================================================================

    private File inboxDir() {
        try {
            File dir = new File(getContext().getCacheDir(), INBOX_DIR);
            // mkdirs returns false if another thread created the directory meanwhile, so existence
            // is checked again before giving up; null makes the caller reply 500 or skip the
            // purge.
            if (!dir.exists() && !dir.mkdirs() && !dir.exists()) return null;
            return dir;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Called only at session start: e.g. a file modified 90 seconds ago is deleted, one modified
     * 30 seconds ago is kept; listFiles returns null for an unreadable directory.
     */
    private void purgeStaleInbox() {
        File dir = inboxDir();
        if (dir == null) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        long now = System.currentTimeMillis();
        for (File f : files) {
            if (now - f.lastModified() > INBOX_STALE_MS) {
                deleteQuietly(f);
            }
        }
    }

    // =========================================================================
    // HTTP-Antwort-Schreiber
    // =========================================================================

    private void sendEmpty(OutputStream out, int status) throws IOException {
        // Passing -1 omits Content-Length, so the 204 favicon reply is the status line plus the
        // Cache-Control and Connection headers.
        writeHead(out, status, null, -1);
        out.flush();
    }

    private void sendText(OutputStream out, int status, String body) throws IOException {
        sendBody(out, status, "text/plain; charset=utf-8", body);
    }

    private void sendHtml(OutputStream out, int status, String body) throws IOException {
        sendBody(out, status, "text/html; charset=utf-8", body);
    }

    private void sendJson(OutputStream out, int status, String body) throws IOException {
        sendBody(out, status, "application/json", body);
    }

    private void sendBody(OutputStream out, int status, String contentType, String body) throws IOException {
        // Content-Length is the UTF-8 byte count, not the char count, e.g. the dash in the
        // built-in ping page counts as 3 bytes.
        byte[] b = body.getBytes(UTF_8);
        writeHead(out, status, contentType, b.length);
        out.write(b);
        out.flush();
    }

    private void writeHead(OutputStream out, int status, String contentType, int contentLength) throws IOException {
        // Every response sends Connection: close and no-store, matching the one-request-per-socket
        // handling in handleConnection.
        StringBuilder sb = new StringBuilder(160);
        sb.append("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
        if (contentType != null) sb.append("Content-Type: ").append(contentType).append("\r\n");
        if (contentLength >= 0) sb.append("Content-Length: ").append(contentLength).append("\r\n");
        sb.append("Cache-Control: no-store\r\nConnection: close\r\n\r\n");
        out.write(sb.toString().getBytes(ISO_8859_1));
    }

    private static String reason(int s) {
        // Covers each status this class sends; any other code would get the phrase OK.
        switch (s) {
            case 200: return "OK";
            case 204: return "No Content";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 409: return "Conflict";
            case 410: return "Gone";
            case 411: return "Length Required";
            case 413: return "Payload Too Large";
            case 500: return "Internal Server Error";
            default: return "OK";
        }
    }

    // =========================================================================
    // Sonstiges
    // =========================================================================

    private static String renderCapture(String tpl, String token, int count, int max) {
        // Replaces every occurrence of each placeholder with no escaping; the token has already
        // matched 32 hex characters and the counts are numbers.
        return tpl
            .replace("{{TOKEN}}", token)
            .replace("{{COUNT}}", String.valueOf(count))
            .replace("{{MAX}}", String.valueOf(max));
    }

    private static String queryParam(String query, String key) {
        // Returns the first pair whose key matches, URL-decoded, so + becomes a space and
        // "name=x%2Fy" gives "x/y"; pairs without = or with an empty key are skipped, and invalid
        // percent encoding gives null, which falls back to foto.jpg.
        if (query == null || query.isEmpty()) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            if (key.equals(pair.substring(0, eq))) {
                try { return URLDecoder.decode(pair.substring(eq + 1), "UTF-8"); }
                catch (Throwable ignore) { return null; }
            }
        }
        return null;
    }

    private static String sanitizeFilename(String raw) {
        // E.g. null or "" gives foto.jpg, and a 200-character name is cut to its first 120
        // characters after replacement.
        String n = raw != null && !raw.isEmpty() ? raw : "foto.jpg";
        // Client-Angaben niemals trauen.
        n = UNSAFE_FILENAME.matcher(n).replaceAll("_");
        if (n.length() > 120) n = n.substring(0, 120);
        return n.isEmpty() ? "foto.jpg" : n;
    }

    private void emitStage(String stage, String peer, String detail, String localAddress) {
        // detail and localAddress are added only when given: tls-error carries detail, http
        // carries localAddress.
        JSObject evt = new JSObject();
        evt.put("type", "stage");
        evt.put("stage", stage);
        evt.put("peer", peer);
        if (detail != null) evt.put("detail", detail);
        if (localAddress != null) evt.put("localAddress", localAddress);
        notifyListeners(EVENT, evt, true);
    }

    private void setKeepScreenOn(boolean on) {
        // Window flags must be changed on the UI thread, so the change is posted there; without an
        // activity nothing happens.
        Activity a = getActivity();
        if (a == null) return;
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (on) a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    else a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (Throwable ignore) { }
            }
        });
    }

    // =========================================================================
    // Hilfsfunktionen für PluginCall-Argumente / Fehler
    // =========================================================================

    private static long longArg(PluginCall call, String key, long fallback) {
        // A missing key or JSON null gives the fallback, and optLong also falls back for
        // non-numeric values; startSession then rejects the resulting zero.
        try {
            JSObject data = call.getData();
            if (data == null || !data.has(key) || data.isNull(key)) return fallback;
            return data.optLong(key, fallback);
        } catch (Throwable t) {
            return fallback;
        }
    }

    /**
     * Same rules as longArg, using optInt.
     */
    private static int intArg(PluginCall call, String key, int fallback) {
        try {
            JSObject data = call.getData();
            if (data == null || !data.has(key) || data.isNull(key)) return fallback;
            return data.optInt(key, fallback);
        } catch (Throwable t) {
            return fallback;
        }
    }

    private static String msg(Throwable t, String fallback) {
        // E.g. an exception with a null or empty message yields the fallback text.
        String m = t != null ? t.getMessage() : null;
        return (m == null || m.isEmpty()) ? fallback : m;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try { c.close(); } catch (Throwable ignore) { }
    }

    private static void drainQuietly(InputStream in, long n) {
        // Reads and discards n bytes only when n is above 0 and at most 1 MiB; it stops early at
        // end of stream and swallows errors.
        if (n <= 0 || n > 1024L * 1024L) return;
        try {
            byte[] b = new byte[16 * 1024];
            long left = n;
            while (left > 0) {
                int r = in.read(b, 0, (int) Math.min(b.length, left));
                if (r < 0) break;
                left -= r;
            }
        } catch (Throwable ignore) { }
    }

    private static void deleteQuietly(File f) {
        if (f == null) return;
        // The delete result is ignored; a file that cannot be removed stays until a later purge.
        try { f.delete(); } catch (Throwable ignore) { }
    }

    /**
     * Errors resolve instead of rejecting, so JS must check success and code; a null message
     * becomes a generic text.
     */
    private void resolveError(PluginCall call, String message, String code) {
        JSObject o = new JSObject();
        o.put("success", false);
        o.put("error", message != null ? message : "Unbekannter Fehler");
        if (code != null) o.put("code", code);
        call.resolve(o);
    }

    /** Thrown when the private key or certificate cannot be loaded. */
    private static final class CertLoadException extends Exception {
        CertLoadException(String msg) { super(msg); }
    }

}
