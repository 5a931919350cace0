/*
 * Generates PDFs from HTML strings or file URLs through the PDF plugin and reads their text back
 * with PDFBox. It also prints PDF bytes through the print plugin, checking the result against
 * ShadowSpoolerPrintManager.SPOOLED, the list of spooled files. Each test starts its own Host.
 */
package ch.pellerio.pdrkalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.Host;
import host.ShadowSpoolerPrintManager;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class PdfPrintTest {

    /**
     * Loads the file with PDFBox and extracts all text. The try-with-resources block closes the
     * document.
     */
    private static String pdfText(File file) throws Exception {
        try (PDDocument doc = Loader.loadPDF(file)) {
            return new PDFTextStripper().getText(doc);
        }
    }

    @Test
    public void generatesPdfFromHtmlStringIntoTheCacheDir() throws Exception {
        Host host = Host.start();
        JSONObject result = host.data("PdrkalkPdf", "generate",
                "{html:'<h1>Kalkulation</h1><p>Schaden am Kotflügel</p>',filename:'Bericht'}");
        // The file must be written directly into the cache directory, and sizeBytes must equal the
        // file's length on disk.
        File pdf = new File(result.getString("path"));
        assertEquals(host.activity.getCacheDir(), pdf.getParentFile());
        assertEquals("Bericht.pdf", result.getString("filename"));
        assertEquals(pdf.length(), result.getLong("sizeBytes"));
        assertTrue(pdfText(pdf).contains("Schaden am Kotflügel"));

        // "../x.PDF" becomes "__x.PDF": the name keeps no path separator, and because .PDF is
        // already present (in upper case) no .pdf is appended, unlike "Bericht", which becomes
        // "Bericht.pdf".
        assertEquals("__x.PDF", host.data("PdrkalkPdf", "generate", "{html:'<p>x</p>',filename:'../x.PDF'}")
                .getString("filename"));
    }

    @Test
    public void generatesPdfFromHtmlFileUrl() throws Exception {
        Host host = Host.start();
        File page = new File(host.activity.getFilesDir(), "seite.html");
        Files.write(page.toPath(), "<html><body><p>Aus der Datei</p></body></html>".getBytes(StandardCharsets.UTF_8));
        JSONObject result = host.data("PdrkalkPdf", "generate", "{htmlPath:'file://" + page + "'}");
        assertEquals("document.pdf", result.getString("filename"));
        assertTrue(pdfText(new File(result.getString("path"))).contains("Aus der Datei"));
    }

    @Test
    public void generateWithoutInputIsRejected() throws Exception {
        // call is used here rather than data because this failure comes back as a rejected call
        // with error.message. The print errors below instead arrive as data carrying code and
        // error.
        JSONObject result = Host.start().call("PdrkalkPdf", "generate", "{filename:'x'}");
        assertFalse(result.getBoolean("success"));
        assertEquals("Missing 'html' or 'htmlPath' field", result.getJSONObject("error").getString("message"));
    }

    @Test
    public void printsPdfBytesThroughTheSpooler() throws Exception {
        Host host = Host.start();
        byte[] pdf = "%PDF-1.4 Druckauftrag".getBytes(StandardCharsets.US_ASCII);
        JSONObject result = host.data("PdrkalkPrint", "printPdf",
                "{pdfBase64:'" + Base64.getEncoder().encodeToString(pdf) + "',title:'Auftrag'}");
        assertTrue(result.getBoolean("success"));
        // Taking the last entry picks this test's job even if the list still holds files from
        // earlier tests.
        File spool = ShadowSpoolerPrintManager.SPOOLED.get(ShadowSpoolerPrintManager.SPOOLED.size() - 1);
        assertArrayEquals(pdf, Files.readAllBytes(spool.toPath()));
    }

    @Test
    public void printRejectsMissingInvalidAndEmptyData() throws Exception {
        Host host = Host.start();
        assertEquals("ECONFIG", host.data("PdrkalkPrint", "printPdf", "{}").getString("code"));
        // Five characters can never be valid base64, since a length of 5 leaves 1 mod 4, so
        // decoding fails with EPARSE.
        assertEquals("EPARSE", host.data("PdrkalkPrint", "printPdf", "{pdfBase64:'abcde'}").getString("code"));
        // The Java escape produces a JSON \n, so the value is space, newline, space.
        // Whitespace-only data is treated as empty, giving ECONFIG with "Leere PDF-Daten.".
        JSONObject empty = host.data("PdrkalkPrint", "printPdf", "{pdfBase64:' \\n '}");
        assertEquals("ECONFIG", empty.getString("code"));
        assertEquals("Leere PDF-Daten.", empty.getString("error"));
    }
}
