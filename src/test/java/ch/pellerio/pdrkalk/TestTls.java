/*
 * Loads the test PEM files from the root of the classpath and builds one SSLContext that presents
 * key.pem with cert.pem as its identity and builds its trust side from the same keystore.
 * CompanionTest uses the context as a client, and WebDavTest uses it for its HTTPS server.
 */
package ch.pellerio.pdrkalk;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** The self-signed test certificate for 127.0.0.1 (cert.pem, key.pem): a server's identity that the client trusts. */
final class TestTls {

    static String pem(String name) throws Exception {
        // getResourceAsStream returns null for a missing resource, so a wrong name fails with a
        // NullPointerException on readAllBytes.
        try (InputStream in = TestTls.class.getResourceAsStream("/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    static Certificate certificate() throws Exception {
        return CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem("cert.pem").getBytes(StandardCharsets.US_ASCII)));
    }

    static SSLContext context() throws Exception {
        // The regex strips the BEGIN and END lines, and the MIME decoder skips the line breaks,
        // leaving the DER bytes. PKCS8EncodedKeySpec needs key.pem in the PKCS#8 "PRIVATE KEY"
        // form, the same form CompanionTest relabels to provoke bad_cert.
        byte[] key = Base64.getMimeDecoder().decode(pem("key.pem").replaceAll("-----[^-]+-----", ""));
        // The password protects only the in-memory key entry. keys.init must be given the same
        // password to read it back.
        char[] password = "test".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with nulls creates an empty keystore that can then take entries.
        store.load(null, null);
        store.setKeyEntry("server", KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)),
                password, new Certificate[] {certificate()});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust side is built from the same store that holds the server entry, so the
        // certificate this context presents is the one its trust managers are built from.
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }
}
