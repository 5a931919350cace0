/*
 * Sends mail over SMTP and checks SMTP and IMAP settings for a Capacitor web layer, using
 * JavaMail. Each exposed plugin method starts its own worker thread, reads a JSON configuration
 * from the call and always answers through call.resolve with a success flag, never by rejecting.
 * Sending builds a MIME tree from text, HTML and base64 attachments, sends it, and then, if
 * enabled, appends a copy to the IMAP sent folder found by detectSentFolderUsingStore. Failures
 * are mapped by errorCode to short codes, and the test methods use these codes to retry once on
 * the other standard port.
 */
package ch.pellerio.pdrkalk.mail;

import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.MailcapCommandMap;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;

/**
 * Natives SMTP/IMAP-Plugin.
 * Implementiert sendEmail, testSmtp und testImap mit JavaMail.
 */
@CapacitorPlugin(name = "PdrkalkMail")
public class PdrkalkMailPlugin extends Plugin {

    private static final String TAG = "PdrkalkMail";

    /**
     * Registriert beim Laden des Plugins die Mailcap-Handler für die
     * MIME-Typen, die beim Aufbau der Nachrichten benötigt werden.
     */
    @Override
    public void load() {
        // The default command map is cast to MailcapCommandMap. If it is another type or
        // registration fails, the catch leaves the previous default map in place and plugin
        // loading goes on.
        try {
            // These entries tie the MIME types used by setText, setContent and multipart bodies to
            // JavaMail's content handlers, so DataHandler can write those parts when a message is
            // serialized.
            MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
            mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
            mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
            mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
            mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
            mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
            CommandMap.setDefaultCommandMap(mc);
        } catch (Throwable ignored) {
            // Mailcap-Setup ist best effort; Fehler werden ignoriert.
        }
    }

    /**
     * The order of this list sets the priority of the name-based fallback in
     * detectSentFolderUsingStore: the first entry that matches a server folder wins. It is only
     * consulted when no folder carries the \Sent attribute and no folder name was configured.
     */
    private static final String[] SENT_FOLDER_CANDIDATES = new String[] {
        "Sent", "Sent Items", "Sent Mail", "Sent Messages", "[Gmail]/Sent Mail",
        "INBOX.Sent", "Gesendet", "Gesendete Objekte", "Éléments envoyés", "Posta inviata"
    };

    @PluginMethod
    public void sendEmail(final PluginCall call) {
        // Network I/O runs on a new named thread so the plugin call does not block the thread that
        // delivered it. The PluginCall is resolved later from that worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendEmailImpl(call);
            }
        }, "PdrkalkMail-send").start();
    }

    private void sendEmailImpl(PluginCall call) {
        try {
            // Every outcome, including missing configuration, goes through call.resolve with
            // success=false and a code such as ECONFIG. The JavaScript side must check the flag
            // rather than expect a rejected promise.
            JSObject smtp = call.getObject("smtp");
            if (smtp == null) {
                resolveError(call, "SMTP-Konfiguration fehlt.", "ECONFIG");
                return;
            }
            String host = optStr(smtp, "host");
            // A port that is absent or not parseable falls back to 465, and secure then defaults
            // to true. For example, {port:"587"} parses to 587, so secure defaults to false and
            // STARTTLS is used.
            int port = optInt(smtp, "port", 465);
            String user = optStr(smtp, "user");
            String pass = optStr(smtp, "pass");
            boolean secure = smtp.optBoolean("secure", port == 465);
            boolean tlsReject = smtp.optBoolean("tlsRejectUnauthorized", true);

            // Port 0 or a negative port fails here, but values above 65535 pass through to the
            // connection attempt.
            if (host.isEmpty() || user.isEmpty() || pass.isEmpty() || port <= 0) {
                resolveError(call, "SMTP-Konfiguration unvollständig. Bitte Host, Port, Benutzer und Passwort angeben.", "ECONFIG");
                return;
            }

            // Header fields lose their CR and LF characters, and null becomes an empty string, so
            // a caller's value cannot start a new header line.
            String to = sanitizeHeader(call.getString("to"));
            String cc = sanitizeHeader(call.getString("cc"));
            String bcc = sanitizeHeader(call.getString("bcc"));
            String subject = sanitizeHeader(call.getString("subject"));
            String from = sanitizeHeader(call.getString("from"));
            // If no sender address is given, the SMTP login name is used as the From address.
            if (from.isEmpty()) from = user;
            String replyTo = sanitizeHeader(call.getString("replyTo"));
            String body = call.getString("body", "");
            // bodyHtml stays null when absent. Null and the empty string both count as "no HTML"
            // in buildBodyPart.
            String bodyHtml = call.getString("bodyHtml", null);

            if (to.isEmpty()) {
                resolveError(call, "Empfänger (An) fehlt.", "ECONFIG");
                return;
            }
            if (subject.isEmpty()) {
                resolveError(call, "Betreff fehlt.", "ECONFIG");
                return;
            }

            // Attachments parsen
            JSArray attachmentsArr = call.getArray("attachments");
            List<JSObject> attachments = new ArrayList<>();
            if (attachmentsArr != null) {
                // The limit of 10 is checked on the raw array before parsing, so an array of 11
                // entries is refused even if some entries would later be dropped.
                if (attachmentsArr.length() > 10) {
                    resolveError(call, "Maximal 10 Anhänge erlaubt.", "ECONFIG");
                    return;
                }
                for (int i = 0; i < attachmentsArr.length(); i++) {
                    try {
                        // Entries that are not JSON objects throw JSONException and are skipped
                        // without any notice, so fewer attachments than were sent can end up in
                        // the mail.
                        JSObject att = JSObject.fromJSONObject(attachmentsArr.getJSONObject(i));
                        attachments.add(att);
                    } catch (JSONException ignored) {}
                }
            }

            Session session = buildSmtpSession(host, port, secure, user, pass, tlsReject);
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(from));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            if (!cc.isEmpty()) message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
            if (!bcc.isEmpty()) message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
            message.setSubject(subject, "UTF-8");
            if (!replyTo.isEmpty()) {
                // An unparseable Reply-To is dropped in silence and the mail is still sent without
                // it.
                try { message.setReplyTo(InternetAddress.parse(replyTo)); } catch (AddressException ignored) {}
            }
            message.setSentDate(new Date());

            // Inline-Attachments (cid:...) von regulären Attachments trennen
            List<JSObject> inlineAttachments = new ArrayList<>();
            List<JSObject> regularAttachments = new ArrayList<>();
            for (JSObject att : attachments) {
                // An attachment is only treated as inline when inline is true and cid is
                // non-empty. An inline flag without a cid makes it a regular attachment with
                // disposition "attachment".
                boolean inline = att.optBoolean("inline", false);
                String cid = att.optString("cid", "");
                if (inline && !cid.isEmpty()) inlineAttachments.add(att);
                else regularAttachments.add(att);
            }

            // BodyPart-Hierarchie aufbauen
            if (regularAttachments.isEmpty()) {
                // Ohne reguläre Anhänge: entweder Plain/HTML oder multipart/related
                BodyPart bp = buildBodyPart(body, bodyHtml, inlineAttachments);
                // buildBodyPart returns a part whose content is a MimeMultipart only when HTML is
                // present. In that case the multipart/alternative itself becomes the message
                // content instead of being nested inside a one-part wrapper.
                if (bp instanceof MimeBodyPart && bp.getContent() instanceof MimeMultipart) {
                    message.setContent((MimeMultipart) bp.getContent());
                } else {
                    // Einfache Text-Mail
                    message.setText(body, "UTF-8");
                    if (bodyHtml != null && !bodyHtml.isEmpty()) {
                        message.setContent(bodyHtml, "text/html; charset=UTF-8");
                    }
                }
            } else {
                // Mit regulären Anhängen: multipart/mixed Hauptstruktur
                MimeMultipart mixed = new MimeMultipart("mixed");
                // The body part (plain text, or the alternative tree with any inline images) goes
                // first, followed by one part per regular attachment, all inside multipart/mixed.
                mixed.addBodyPart(buildBodyPart(body, bodyHtml, inlineAttachments));
                for (JSObject att : regularAttachments) {
                    mixed.addBodyPart(buildAttachmentPart(att, false));
                }
                message.setContent(mixed);
            }
            // saveChanges writes the derived headers, such as Content-Type and MIME-Version, into
            // the message before it is handed to Transport.send.
            message.saveChanges();

            // Transport.send opens a connection with the session's properties and Authenticator,
            // sends, and closes it. Any failure throws and reaches the outer catch, so nothing
            // after this line runs on failure.
            Transport.send(message);

            // The Message-ID header is read after sending. It is only included in the result when
            // it is non-null.
            String messageId = message.getMessageID();

            JSObject imap = call.getObject("imap");
            JSObject imapResult = null;
            // The IMAP copy runs only after a successful send. Its outcome is reported separately
            // under imapAppend and never changes the top-level success=true.
            if (imap != null && imap.optBoolean("enabled", false)) {
                String imapHost = optStr(imap, "host");
                if (imapHost.isEmpty()) {
                    imapResult = new JSObject();
                    imapResult.put("success", false);
                    imapResult.put("error", "IMAP-Host nicht konfiguriert — Kopie in Gesendet-Ordner übersprungen.");
                } else {
                    int imapPort = optInt(imap, "port", 993);
                    String imapUser = optStr(imap, "user");
                    // In the send path, an empty IMAP user or password falls back to the SMTP
                    // credentials. testImap does not apply this fallback.
                    if (imapUser.isEmpty()) imapUser = user;
                    String imapPass = optStr(imap, "pass");
                    if (imapPass.isEmpty()) imapPass = pass;
                    boolean imapSecure = imap.optBoolean("secure", imapPort == 993);
                    String sentFolder = optStr(imap, "sentFolder");
                    // If the IMAP block has no tlsRejectUnauthorized of its own, it inherits the
                    // SMTP setting.
                    boolean imapTlsReject = imap.optBoolean("tlsRejectUnauthorized", tlsReject);
                    imapResult = appendToSent(message, imapHost, imapPort, imapUser, imapPass, imapSecure, sentFolder.isEmpty() ? null : sentFolder, imapTlsReject);
                }
            }

            JSObject result = new JSObject();
            result.put("success", true);
            if (messageId != null) result.put("messageId", messageId);
            if (imapResult != null) result.put("imapAppend", imapResult);
            call.resolve(result);
        } catch (Throwable t) {
            // The message from the outermost exception is used as is. Only when it is null is a
            // generic text with the exception's class name sent instead.
            String code = errorCode(t);
            String msg = t.getMessage();
            if (msg == null) msg = "SMTP-Versand fehlgeschlagen (" + t.getClass().getSimpleName() + ")";
            resolveError(call, msg, code);
        }
    }

    @PluginMethod
    public void testSmtp(final PluginCall call) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                testSmtpImpl(call);
            }
        }, "PdrkalkMail-testSmtp").start();
    }

    private void testSmtpImpl(PluginCall call) {
        JSObject smtp = call.getObject("smtp");
        if (smtp == null) {
            resolveError(call, "SMTP-Konfiguration fehlt.", "ECONFIG");
            return;
        }
        String host = optStr(smtp, "host");
        int port = optInt(smtp, "port", 465);
        String user = optStr(smtp, "user");
        String pass = optStr(smtp, "pass");
        boolean secure = smtp.optBoolean("secure", port == 465);
        boolean tlsReject = smtp.optBoolean("tlsRejectUnauthorized", true);
        if (host.isEmpty() || user.isEmpty() || pass.isEmpty() || port <= 0) {
            resolveError(call, "SMTP-Konfiguration unvollständig.", "ECONFIG");
            return;
        }
        // The SMTP test only connects and authenticates, then closes. No message is sent.
        try {
            attemptSmtp(host, port, secure, user, pass, tlsReject);
            JSObject r = new JSObject();
            r.put("success", true);
            r.put("message", "Verbindung zu " + host + ":" + port + " erfolgreich!");
            call.resolve(r);
            return;
        } catch (Throwable t) {
            String code = errorCode(t);
            // Auto-Retry bei falschem Port (587 ↔ 465)
            if (shouldRetryOnAltPort(code) && (port == 587 || port == 465)) {
                int altPort = port == 587 ? 465 : 587;
                // Security is derived from the new port rather than copied: 587 fails with
                // ETIMEDOUT, 465 is tried with implicit SSL, and on success correctedPort=465 and
                // correctedSecure=true are returned so the UI can store them.
                boolean altSecure = altPort == 465;
                try {
                    attemptSmtp(host, altPort, altSecure, user, pass, tlsReject);
                    JSObject r = new JSObject();
                    r.put("success", true);
                    r.put("message", "Verbindung erfolgreich auf Port " + altPort + " (Ihre Einstellung war " + port + ").");
                    r.put("correctedPort", altPort);
                    r.put("correctedSecure", altSecure);
                    call.resolve(r);
                    return;
                } catch (Throwable ignored) {}
            }
            // If the retry also fails, its exception is discarded, and the error text and code of
            // the first attempt are reported.
            String msg = t.getMessage();
            resolveError(call, msg != null ? msg : "SMTP-Test fehlgeschlagen.", code);
        }
    }

    private void attemptSmtp(String host, int port, boolean secure, String user, String pass, boolean tlsReject) throws Exception {
        Session session = buildSmtpSession(host, port, secure, user, pass, tlsReject);
        // Only the "smtp" transport reads the mail.smtp.* settings (SSL, trust, timeouts) of the session.
        Transport transport = session.getTransport("smtp");
        try {
            // connect authenticates with the explicit credentials.
            transport.connect(host, port, user, pass);
        } finally {
            // close runs even when connect throws, and errors from close are swallowed so they
            // cannot hide the connect failure that is being reported.
            try { transport.close(); } catch (Throwable ignored) {}
        }
    }

    @PluginMethod
    public void testImap(final PluginCall call) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                testImapImpl(call);
            }
        }, "PdrkalkMail-testImap").start();
    }

    private void testImapImpl(PluginCall call) {
        JSObject imap = call.getObject("imap");
        if (imap == null) {
            resolveError(call, "IMAP-Konfiguration fehlt.", "ECONFIG");
            return;
        }
        String host = optStr(imap, "host");
        int port = optInt(imap, "port", 993);
        String user = optStr(imap, "user");
        String pass = optStr(imap, "pass");
        boolean secure = imap.optBoolean("secure", port == 993);
        boolean tlsReject = imap.optBoolean("tlsRejectUnauthorized", true);
        String sentFolder = optStr(imap, "sentFolder");
        // Unlike the SMTP paths, the port is not checked here. An absent or unparseable port has
        // already become 993.
        if (host.isEmpty() || user.isEmpty() || pass.isEmpty()) {
            resolveError(call, "IMAP-Konfiguration unvollständig. Bitte Host, Benutzer und Passwort angeben.", "ECONFIG");
            return;
        }
        try {
            String folder = connectImapAndDetectSent(host, port, secure, user, pass, tlsReject, sentFolder.isEmpty() ? null : sentFolder);
            // A null folder means the login worked but no sent folder was found. This is reported
            // as success=false with no code, so a caller can tell it apart from a connection
            // error.
            if (folder != null) {
                JSObject r = new JSObject();
                r.put("success", true);
                r.put("sentFolder", folder);
                call.resolve(r);
            } else {
                JSObject r = new JSObject();
                r.put("success", false);
                r.put("error", "Verbindung erfolgreich, aber Gesendet-Ordner konnte nicht erkannt werden. Bitte manuell angeben.");
                call.resolve(r);
            }
        } catch (Throwable t) {
            String code = errorCode(t);
            // Auto-Retry bei falschem Port (993 ↔ 143)
            if (shouldRetryOnAltPort(code) && (port == 993 || port == 143)) {
                int altPort = port == 993 ? 143 : 993;
                boolean altSecure = altPort == 993;
                try {
                    String folder = connectImapAndDetectSent(host, altPort, altSecure, user, pass, tlsReject, sentFolder.isEmpty() ? null : sentFolder);
                    if (folder != null) {
                        JSObject r = new JSObject();
                        r.put("success", true);
                        r.put("sentFolder", folder);
                        r.put("correctedPort", altPort);
                        r.put("correctedSecure", altSecure);
                        call.resolve(r);
                        return;
                    } else {
                        JSObject r = new JSObject();
                        r.put("success", false);
                        r.put("error", "Verbindung erfolgreich, aber Gesendet-Ordner konnte nicht erkannt werden. Bitte manuell angeben.");
                        r.put("correctedPort", altPort);
                        r.put("correctedSecure", altSecure);
                        call.resolve(r);
                        return;
                    }
                } catch (Throwable ignored) {}
            }
            // If the retry also fails, its exception is discarded, and the error text and code of
            // the first attempt are reported.
            String msg = t.getMessage();
            resolveError(call, msg != null ? msg : "IMAP-Test fehlgeschlagen.", code);
        }
    }

    // ─── Helpers ────────────────────────────────────────────────────────────

    private static Session buildSmtpSession(String host, int port, boolean secure, String user, String pass, boolean tlsReject) {
        // Timeouts are in milliseconds: 8 seconds to open the socket, and 60 seconds for reads and
        // writes, which leaves time to upload large attachments.
        Properties p = new Properties();
        p.put("mail.smtp.host", host);
        p.put("mail.smtp.port", String.valueOf(port));
        p.put("mail.smtp.auth", "true");
        p.put("mail.smtp.connectiontimeout", "8000");
        p.put("mail.smtp.timeout", "60000");
        p.put("mail.smtp.writetimeout", "60000");
        // secure=true means implicit TLS from the first byte, as on 465. The socket factory port
        // and fallback=false keep the connection from retrying without SSL.
        if (secure) {
            p.put("mail.smtp.ssl.enable", "true");
            p.put("mail.smtp.socketFactory.port", String.valueOf(port));
            p.put("mail.smtp.socketFactory.fallback", "false");
        } else {
            // Without implicit TLS, STARTTLS is tried when the server offers it. It is mandatory
            // only on 587, so on other ports such as 25 the session may continue unencrypted if
            // the server does not offer STARTTLS.
            p.put("mail.smtp.starttls.enable", "true");
            p.put("mail.smtp.starttls.required", port == 587 ? "true" : "false");
        }
        // A trust value of "*" accepts any certificate for TLS on this session, and the hostname
        // check is turned off along with it.
        if (!tlsReject) {
            // Zertifikatsprüfung nur bei tlsRejectUnauthorized=false abschalten.
            p.put("mail.smtp.ssl.trust", "*");
            p.put("mail.smtp.ssl.checkserveridentity", "false");
        }
        // Session.getInstance makes a new, unshared session each time. The Authenticator returns
        // the same user and password that are also passed explicitly to connect.
        return Session.getInstance(p, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, pass);
            }
        });
    }

    /**
     * Only timeouts and trust settings are set here. Host, port and credentials are given to
     * Store.connect, so one builder serves both the test and the append paths.
     */
    private static Session buildImapSession(boolean tlsReject) {
        Properties p = new Properties();
        // Both the imap and imaps protocol names are configured, because the store type chosen
        // later depends on the secure flag, and each protocol reads only its own prefix.
        p.put("mail.imap.connectiontimeout", "8000");
        p.put("mail.imap.timeout", "8000");
        p.put("mail.imaps.connectiontimeout", "8000");
        p.put("mail.imaps.timeout", "8000");
        // With tlsRejectUnauthorized=false, both IMAP protocols accept any certificate and skip
        // the hostname check.
        if (!tlsReject) {
            // Zertifikatsprüfung nur bei tlsRejectUnauthorized=false abschalten.
            p.put("mail.imap.ssl.trust", "*");
            p.put("mail.imap.ssl.checkserveridentity", "false");
            p.put("mail.imaps.ssl.trust", "*");
            p.put("mail.imaps.ssl.checkserveridentity", "false");
        }
        return Session.getInstance(p);
    }

    /**
     * Resulting shapes: with no HTML, a single text/plain part. With HTML,
     * multipart/alternative(plain, html). With HTML and inline images,
     * multipart/alternative(plain, multipart/related(html, images...)). The inline list is used
     * only when HTML is present, and a null text becomes an empty plain part.
     */
    private static BodyPart buildBodyPart(String text, String html, List<JSObject> inline) throws Exception {
        if (html == null || html.isEmpty()) {
            MimeBodyPart p = new MimeBodyPart();
            p.setText(text == null ? "" : text, "UTF-8");
            return p;
        }
        // In multipart/alternative, the plain part goes first and HTML last, because clients pick
        // the last part they can show.
        MimeMultipart alt = new MimeMultipart("alternative");
        MimeBodyPart plain = new MimeBodyPart();
        plain.setText(text == null ? "" : text, "UTF-8");
        alt.addBodyPart(plain);
        MimeBodyPart htmlPart;
        // The HTML has to be the first part of multipart/related so that its cid: references
        // resolve to the image parts that follow it.
        if (!inline.isEmpty()) {
            MimeMultipart related = new MimeMultipart("related");
            MimeBodyPart htmlOnly = new MimeBodyPart();
            htmlOnly.setContent(html, "text/html; charset=UTF-8");
            related.addBodyPart(htmlOnly);
            for (JSObject att : inline) related.addBodyPart(buildAttachmentPart(att, true));
            htmlPart = new MimeBodyPart();
            htmlPart.setContent(related);
        } else {
            htmlPart = new MimeBodyPart();
            htmlPart.setContent(html, "text/html; charset=UTF-8");
        }
        alt.addBodyPart(htmlPart);
        // The alternative multipart is wrapped in a body part so that callers can either add it to
        // multipart/mixed or unwrap it again through getContent().
        MimeBodyPart outer = new MimeBodyPart();
        outer.setContent(alt);
        return outer;
    }

    /**
     * Defaults are used for missing fields: file name "attachment", type application/octet-stream,
     * and empty content, which decodes to zero bytes.
     */
    private static MimeBodyPart buildAttachmentPart(JSObject att, boolean inline) throws Exception {
        String filename = att.optString("filename", "attachment");
        String contentType = att.optString("contentType", "application/octet-stream");
        String contentB64 = att.optString("content", "");
        // Android's Base64.DEFAULT decoder accepts line breaks. Malformed input throws
        // IllegalArgumentException, which the caller's catch turns into an error result.
        byte[] data = Base64.decode(contentB64, Base64.DEFAULT);
        MimeBodyPart p = new MimeBodyPart();
        ByteArrayDataSource ds = new ByteArrayDataSource(data, contentType);
        ds.setName(filename);
        p.setDataHandler(new DataHandler(ds));
        p.setFileName(filename);
        // The cid is wrapped in angle brackets for the Content-ID header, so cid "logo" is matched
        // by src="cid:logo" in the HTML.
        if (inline) {
            String cid = att.optString("cid", "");
            if (!cid.isEmpty()) {
                p.setHeader("Content-ID", "<" + cid + ">");
                p.setDisposition(MimeBodyPart.INLINE);
            }
        } else {
            p.setDisposition(MimeBodyPart.ATTACHMENT);
        }
        return p;
    }

    /**
     * This serves only as a connection test plus folder detection. The store is always closed, and
     * the detected name (or null) is returned.
     */
    private String connectImapAndDetectSent(String host, int port, boolean secure, String user, String pass, boolean tlsReject, String customFolder) throws Exception {
        Session imapSession = buildImapSession(tlsReject);
        // secure chooses the protocol name: "imaps" connects over TLS directly, while "imap" is a
        // plain connection.
        Store store = imapSession.getStore(secure ? "imaps" : "imap");
        try {
            store.connect(host, port, user, pass);
            return detectSentFolderUsingStore(store, customFolder);
        } finally {
            try { store.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * This never throws. Every failure is captured in the returned object as success=false plus an
     * error text, so a failed append cannot turn a completed send into an error.
     */
    private JSObject appendToSent(MimeMessage message, String host, int port, String user, String pass, boolean secure, String customFolder, boolean tlsReject) {
        JSObject result = new JSObject();
        Store store = null;
        Folder folder = null;
        try {
            Session imapSession = buildImapSession(tlsReject);
            store = imapSession.getStore(secure ? "imaps" : "imap");
            store.connect(host, port, user, pass);
            // A configured folder name is used as given, with no check that it exists. If it does
            // not exist, getFolder or open throws and the error text lands in the result.
            String folderName = detectSentFolderUsingStore(store, customFolder);
            if (folderName == null) {
                result.put("success", false);
                result.put("error", "Gesendet-Ordner konnte nicht erkannt werden. Bitte manuell in den Einstellungen angeben.");
                return result;
            }
            folder = store.getFolder(folderName);
            // The folder has to be open READ_WRITE to accept appended messages.
            folder.open(Folder.READ_WRITE);
            // The SEEN flag is set on the local message before appending, so the stored copy
            // appears as already read.
            message.setFlag(Flags.Flag.SEEN, true);
            folder.appendMessages(new Message[]{message});
            result.put("success", true);
            result.put("sentFolder", folderName);
        } catch (Throwable t) {
            // The error write is wrapped in its own try so that a problem while filling the result
            // cannot escape this method.
            try { result.put("success", false); result.put("error", t.getMessage() != null ? t.getMessage() : "IMAP-Append fehlgeschlagen."); } catch (Throwable ignored) {}
        } finally {
            // The folder is closed before the store, with false so that no messages are expunged.
            // Each close has its own try, so a failure in one does not skip the other.
            if (folder != null) try { folder.close(false); } catch (Throwable ignored) {}
            if (store != null) try { store.close(); } catch (Throwable ignored) {}
        }
        return result;
    }

    /**
     * Priority order: a configured name wins without contacting the server's folder list, then a
     * folder with the \Sent special-use attribute, then the first name from SENT_FOLDER_CANDIDATES
     * that matches case-insensitively. Null means none was found.
     */
    private String detectSentFolderUsingStore(Store store, String customFolder) throws Exception {
        if (customFolder != null && !customFolder.isEmpty()) return customFolder;
        // list("*") returns all folders at every level, so nested names such as "INBOX.Sent" or
        // "[Gmail]/Sent Mail" can match.
        Folder[] folders = store.getDefaultFolder().list("*");
        for (Folder f : folders) {
            try {
                // getAttributes is looked up by reflection because it is not part of the generic
                // Folder type. Folders that lack it, or whose lookup fails, are skipped without
                // error.
                java.lang.reflect.Method m = f.getClass().getMethod("getAttributes");
                Object attrs = m.invoke(f);
                if (attrs instanceof String[]) {
                    for (String a : (String[]) attrs) {
                        if ("\\Sent".equalsIgnoreCase(a)) return f.getFullName();
                    }
                }
            } catch (Throwable ignored) {}
        }
        // Keys are lowercased full names that map back to the real name, so the candidate "Sent"
        // finds a server folder called "SENT". If two folders differ only in case, the one listed
        // later replaces the earlier one.
        java.util.Map<String, String> lowercased = new java.util.LinkedHashMap<>();
        for (Folder f : folders) lowercased.put(f.getFullName().toLowerCase(), f.getFullName());
        // Candidates are checked in list order, not in server order. If both "Sent Items" and
        // "Gesendet" exist, "Sent Items" is returned.
        for (String c : SENT_FOLDER_CANDIDATES) {
            String match = lowercased.get(c.toLowerCase());
            if (match != null) return match;
        }
        return null;
    }

    /**
     * Mappt Java-Exceptions auf pdrkalk-Fehlercodes.
     * Folgt dabei auch der Cause-Kette der Exception.
     */
    private static String errorCode(Throwable t) {
        // The walk goes down the cause chain from the outer exception, and the first recognized
        // type decides the code. The seen set stops the loop if a cause chain refers back to an
        // earlier element.
        Set<Throwable> seen = new HashSet<>();
        Throwable cursor = t;
        while (cursor != null && seen.add(cursor)) {
            if (cursor instanceof AuthenticationFailedException) return "EAUTH";
            if (cursor instanceof UnknownHostException) return "ENOTFOUND";
            if (cursor instanceof ConnectException) return "ECONNREFUSED";
            if (cursor instanceof SocketTimeoutException) return "ETIMEDOUT";
            // The specific certificate and handshake types are checked before the generic
            // SSLException below. Otherwise a handshake failure would be reported as ESOCKET.
            if (cursor instanceof SSLHandshakeException) return "TLS_CERT";
            if (cursor instanceof java.security.cert.CertificateException) return "TLS_CERT";
            if (cursor instanceof javax.net.ssl.SSLPeerUnverifiedException) return "TLS_CERT";
            // A SocketException or SSLException whose message mentions a reset, a broken pipe or
            // an aborted connection becomes CONN_RESET. For example, "Connection reset by peer"
            // matches after lowercasing.
            if (cursor instanceof SocketException || cursor instanceof SSLException) {
                String msg = cursor.getMessage() != null ? cursor.getMessage().toLowerCase() : "";
                if (msg.contains("connection reset") || msg.contains("broken pipe") || msg.contains("software caused connection abort")) return "CONN_RESET";
            }
            // Any other SSLException ends the search with ESOCKET. A plain SocketException with an
            // unrecognized message instead continues to its cause.
            if (cursor instanceof SSLException) return "ESOCKET";
            cursor = cursor.getCause();
        }
        // When no type in the chain matched, only the outermost message is searched for keywords.
        // For example, a MessagingException reading "Read timed out" yields ETIMEDOUT, and
        // anything unmatched yields EGENERIC.
        String msg = t.getMessage() != null ? t.getMessage().toLowerCase() : "";
        if (msg.contains("authentication failed") || msg.contains("authenticate failed")) return "EAUTH";
        if (msg.contains("connection refused")) return "ECONNREFUSED";
        if (msg.contains("timed out") || msg.contains("timeout")) return "ETIMEDOUT";
        if (msg.contains("certificate") || msg.contains("cert path") || msg.contains("trust anchor") || msg.contains("hostname") || msg.contains("not verified")) return "TLS_CERT";
        if (msg.contains("connection reset") || msg.contains("broken pipe") || msg.contains("software caused connection abort")) return "CONN_RESET";
        if (msg.contains("ssl") || msg.contains("tls") || msg.contains("handshake")) return "ESOCKET";
        return "EGENERIC";
    }

    /**
     * Only codes that suggest the wrong port or TLS mode are retried. Authentication, DNS and
     * certificate errors are not, because another port would not change them.
     */
    private static boolean shouldRetryOnAltPort(String code) {
        return "ECONNREFUSED".equals(code) || "ESOCKET".equals(code) || "ETIMEDOUT".equals(code);
    }

    /**
     * The code field is left out when null, and a null message is replaced by a generic text.
     */
    private void resolveError(PluginCall call, String message, String code) {
        JSObject r = new JSObject();
        r.put("success", false);
        r.put("error", message != null ? message : "Unbekannter Fehler");
        if (code != null) r.put("code", code);
        call.resolve(r);
    }

    /**
     * A missing key, or a null JSObject, yields an empty string, so callers only need to test
     * isEmpty().
     */
    private static String optStr(JSObject o, String k) { return o == null ? "" : (o.optString(k, "") == null ? "" : o.optString(k, "")); }
    /**
     * A numeric value is truncated to int, so 587.9 gives 587. A string is parsed, so "993" gives
     * 993, while "abc" gives def.
     */
    private static int optInt(JSObject o, String k, int def) {
        if (o == null) return def;
        Object v = o.opt(k);
        if (v == null) return def;
        if (v instanceof Number) return ((Number) v).intValue();
        try { return Integer.parseInt(v.toString()); } catch (NumberFormatException e) { return def; }
    }
    private static String sanitizeHeader(String s) { return s == null ? "" : s.replaceAll("[\\r\\n]", ""); }
}
