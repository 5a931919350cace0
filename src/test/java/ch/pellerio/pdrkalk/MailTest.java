/*
 * Runs GreenMail on loopback with plain SMTP, SMTPS and IMAP and one user, anna with password pw,
 * and drives the mail plugin through Host. The smtp, smtps and imap helpers build request
 * fragments from the live server ports. The tests check the MIME structure of a sent message and
 * its copy in the Sent folder, the ECONFIG validation, how wrong passwords and closed ports are
 * classified, the SMTP login test, and Sent-folder detection over IMAP. The server is stopped
 * after each test.
 */
package ch.pellerio.pdrkalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import host.Host;

import jakarta.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;

/** GreenMail's TLS servers enable cipher suites that Conscrypt refuses, so the JDK's TLS serves here. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailTest {

    private static final String MAIL = "PdrkalkMail";
    private GreenMail mailServer;
    private GreenMailUser anna;
    private Host host;

    @Before
    public void startMailServer() throws Exception {
        // Port 0 lets the OS pick free ports. The helpers read the real ports back from getSmtp(),
        // getSmtps() and getImap().
        mailServer = new GreenMail(new ServerSetup[] {
            new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
            new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS),
            new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP)});
        mailServer.start();
        anna = mailServer.setUser("anna@localhost", "anna", "pw");
        host = Host.start();
    }

    @After
    public void stopMailServer() {
        mailServer.stop();
    }

    /**
     * The password is a parameter so that tests can send a wrong one and expect EAUTH.
     */
    private String smtp(String pass) {
        return "smtp:{host:'127.0.0.1',port:" + mailServer.getSmtp().getPort() + ",user:'anna',pass:'" + pass + "'}";
    }

    /**
     * tlsRejectUnauthorized:false is passed so that the SMTPS login does not depend on trusting
     * the certificate GreenMail presents.
     */
    private String smtps() {
        return "smtp:{host:'127.0.0.1',port:" + mailServer.getSmtps().getPort()
                + ",secure:true,tlsRejectUnauthorized:false,user:'anna',pass:'pw'}";
    }

    /**
     * extra is inserted inside the imap object, so it must start with a comma, for example
     * ",enabled:true".
     */
    private String imap(String extra) {
        return "imap:{host:'127.0.0.1',port:" + mailServer.getImap().getPort() + ",user:'anna',pass:'pw'" + extra + "}";
    }

    @Test
    public void sendsOverTlsWithInlineImageAndAttachmentAndFilesACopyInSent() throws Exception {
        ImapHostManager folders = mailServer.getManagers().getImapHostManager();
        // The Sent mailbox must exist before sending. The test then expects exactly one message in
        // it from the IMAP append.
        folders.createMailbox(anna, "Sent");
        // The logo attachment is inline with cid logo, which the HTML body references through
        // cid:logo. The PDF attachment is a regular attachment.
        JSONObject result = host.data(MAIL, "sendEmail", "{" + smtps() + "," + imap(",enabled:true")
                + ",to:'kunde@localhost',cc:'chef@localhost',replyTo:'buero@localhost',subject:'Kalkulation 42'"
                + ",body:'Guten Tag',bodyHtml:'<p>Guten Tag</p><img src=\"cid:logo\">',attachments:["
                + "{filename:'logo.png',contentType:'image/png',content:'iVBORw0KGgo=',inline:true,cid:'logo'},"
                + "{filename:'kalkulation.pdf',contentType:'application/pdf',content:'JVBERi0xLjQ='}]}");
        assertTrue(result.getBoolean("success"));
        assertTrue(result.getJSONObject("imapAppend").getBoolean("success"));
        assertEquals(1, folders.getFolder(anna, "Sent").getMessageCount());

        // The message goes to two recipients, one in to and one in cc, so two deliveries are
        // awaited.
        assertTrue(mailServer.waitForIncomingEmail(2));
        MimeMessage received = mailServer.getReceivedMessages()[0];
        // The messageId the plugin returns must equal the Message-ID header the server received.
        assertEquals(result.getString("messageId"), received.getMessageID());
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        received.writeTo(raw);
        String text = raw.toString("UTF-8");
        // All three multipart types must appear: mixed holds the attachment, alternative holds the
        // text and HTML bodies, and related ties the HTML to the inline image.
        for (String part : new String[] {"multipart/mixed", "multipart/alternative", "multipart/related",
                "Content-ID: <logo>", "filename=kalkulation.pdf", "Cc: chef@localhost", "Reply-To: buero@localhost",
                "<p>Guten Tag</p>", "%PDF-1.4"}) {
            assertTrue(part, text.contains(part));
        }
    }

    @Test
    public void sendRejectsIncompleteRequests() throws Exception {
        // These three lines each leave out one required part in turn: the smtp settings, to, and
        // subject. Each is expected to give ECONFIG.
        assertEquals("ECONFIG", host.data(MAIL, "sendEmail", "{to:'a@localhost',subject:'x'}").getString("code"));
        assertEquals("ECONFIG", host.data(MAIL, "sendEmail", "{" + smtp("pw") + ",subject:'x'}").getString("code"));
        assertEquals("ECONFIG", host.data(MAIL, "sendEmail", "{" + smtp("pw") + ",to:'a@localhost'}").getString("code"));
        // Eleven attachments is one more than the limit of 10 named in the expected error text.
        StringBuilder eleven = new StringBuilder();
        for (int i = 0; i < 11; i++) eleven.append("{filename:'a").append(i).append(".txt',content:'YQ=='},");
        JSONObject tooMany = host.data(MAIL, "sendEmail", "{" + smtp("pw") + ",to:'a@localhost',subject:'x',attachments:[" + eleven + "]}");
        assertEquals("Maximal 10 Anhänge erlaubt.", tooMany.getString("error"));
    }

    @Test
    public void sendClassifiesWrongPasswordAndClosedPort() throws Exception {
        assertEquals("EAUTH", host.data(MAIL, "sendEmail", "{" + smtp("falsch") + ",to:'a@localhost',subject:'x'}").getString("code"));
        // A ServerSocket bound to port 0 and then closed yields a port with no listener, so the
        // connection is refused and the plugin reports ECONNREFUSED.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertEquals("ECONNREFUSED", host.data(MAIL, "sendEmail",
                "{smtp:{host:'127.0.0.1',port:" + closed + ",user:'anna',pass:'pw'},to:'a@localhost',subject:'x'}").getString("code"));
    }

    @Test
    public void smtpTestLogsInPlainAndOverTls() throws Exception {
        JSONObject plain = host.data(MAIL, "testSmtp", "{" + smtp("pw") + "}");
        // A successful plain login returns a German message naming the host and port.
        assertEquals("Verbindung zu 127.0.0.1:" + mailServer.getSmtp().getPort() + " erfolgreich!", plain.getString("message"));
        assertEquals("EAUTH", host.data(MAIL, "testSmtp", "{" + smtp("falsch") + "}").getString("code"));
        assertTrue(host.data(MAIL, "testSmtp", "{" + smtps() + "}").getBoolean("success"));
    }

    @Test
    public void imapTestDetectsTheSentFolder() throws Exception {
        // No sentFolder is given and no matching mailbox exists, so testImap fails with an error
        // mentioning "Gesendet-Ordner".
        JSONObject none = host.data(MAIL, "testImap", "{" + imap("") + "}");
        assertFalse(none.getBoolean("success"));
        assertTrue(none.getString("error").contains("Gesendet-Ordner"));
        // An explicit sentFolder is returned as given, even though no mailbox of that name was
        // created.
        assertEquals("Archiv/Ausgang", host.data(MAIL, "testImap", "{" + imap(",sentFolder:'Archiv/Ausgang'") + "}").getString("sentFolder"));

        // Once a mailbox named Gesendet exists, detection without sentFolder finds it.
        mailServer.getManagers().getImapHostManager().createMailbox(anna, "Gesendet");
        assertEquals("Gesendet", host.data(MAIL, "testImap", "{" + imap("") + "}").getString("sentFolder"));
    }
}
