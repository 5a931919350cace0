/*
 * Stand-in for the WebView renderer (Chromium), which Robolectric lacks: page loads finish (posting
 * onPageFinished), and createPrintDocumentAdapter returns an adapter that writes a real PDF of the
 * page's text through PDFBox: the text line by line on A4 pages, no layout, no images.
 */
package host;

import android.os.CancellationSignal;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@Implements(WebView.class)
public class ShadowRendererWebView extends ShadowWebView {

    private static final int LINES_PER_PAGE = 50;
    private static final int CHARS_PER_LINE = 90;

    @Override
    @Implementation
    protected void loadUrl(String url) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
    }

    @Override
    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        return new PrintDocumentAdapter() {
            private List<String> lines;

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                    CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                try {
                    lines = textLines(pageHtml());
                } catch (IOException e) {
                    callback.onLayoutFailed(e.toString());
                    return;
                }
                // The requested media size and margins are ignored: pages are always A4 at 50
                // lines each, so 120 lines give 3 pages and no text gives 1, as writePdf always
                // adds one page.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(Math.max(1, (lines.size() + LINES_PER_PAGE - 1) / LINES_PER_PAGE))
                        .build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                    CancellationSignal cancellationSignal, WriteResultCallback callback) {
                try (PDDocument doc = new PDDocument();
                        FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                    writePdf(doc, lines);
                    doc.save(out);
                } catch (IOException | RuntimeException e) {
                    callback.onWriteFailed(e.toString());
                    return;
                }
                // Requested page ranges and cancellation are ignored; every page is written and
                // reported as ALL_PAGES.
                callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
            }
        };
    }

    /** The loaded HTML string, or the page behind the loaded file path, file:// or http(s):// URL. */
    private String pageHtml() throws IOException {
        if (getLastLoadDataWithBaseURL() != null) return getLastLoadDataWithBaseURL().data;
        String url = getLastLoadedUrl();
        if (url.startsWith("/")) return new String(Files.readAllBytes(Paths.get(url)), StandardCharsets.UTF_8);
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static List<String> textLines(String html) {
        // Only these five named entities are decoded, with &amp; last so &amp;lt; stays &lt;; any
        // other, such as a numeric one, stays as written, and lines are cut every 90 characters
        // even inside a word.
        String text = html.replaceAll("(?is)<(script|style)\\b.*?</\\1\\s*>", "")
                .replaceAll("(?i)<br\\s*/?>|</(p|div|h[1-6]|li|tr|title)\\s*>", "\n")
                .replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&amp;", "&");
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\n")) {
            line = line.trim().replaceAll("\\s+", " ");
            for (int at = 0; at < line.length(); at += CHARS_PER_LINE) {
                lines.add(line.substring(at, Math.min(line.length(), at + CHARS_PER_LINE)));
            }
        }
        return lines;
    }

    private static void writePdf(PDDocument doc, List<String> lines) throws IOException {
        PDType0Font font;
        try (InputStream ttf = PDDocument.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")) {
            font = PDType0Font.load(doc, ttf);
        }
        int at = 0;
        do {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                content.beginText();
                content.setFont(font, 11);
                content.setLeading(15);
                content.newLineAtOffset(50, PDRectangle.A4.getHeight() - 60);
                for (int n = 0; n < LINES_PER_PAGE && at < lines.size(); n++, at++) {
                    content.showText(lines.get(at));
                    content.newLine();
                }
                content.endText();
            }
        } while (at < lines.size());
    }
}
