/*
 * Sends a base64-encoded PDF to the Android print dialog. printPdf decodes and checks the bytes on
 * the calling thread, then on the UI thread gets PrintManager and starts a job whose
 * PdfPrintAdapter hands the bytes to the print service unchanged. Every outcome resolves the call:
 * failures resolve with success false, a German message and a short code, so callers must check
 * success instead of catching a rejection. Success means only that print() returned, not that
 * anything was printed.
 */
package ch.pellerio.pdrkalk.print;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.FileOutputStream;

/**
 * Capacitor plugin that prints PDF bytes via the Android {@link android.print.PrintManager}.
 *
 * <p>Exposes a single {@code printPdf} method to the WebView. Failures resolve
 * with {@code {success:false, error, code}}.
 */
@CapacitorPlugin(name = "PdrkalkPrint")
public class PdrkalkPrintPlugin extends Plugin {

    @PluginMethod
    public void printPdf(final PluginCall call) {
        // The empty default makes a missing key and an empty value follow the same ECONFIG path,
        // and the null check covers an explicit null.
        final String pdfBase64 = call.getString("pdfBase64", "");
        final String title = call.getString("title", "Document");
        // The filename falls back to the title and is used only as the document name in
        // PrintDocumentInfo.
        final String filename = call.getString("filename", title);

        if (pdfBase64 == null || pdfBase64.isEmpty()) {
            resolveError(call, "pdfBase64 fehlt.", "ECONFIG");
            return;
        }

        final byte[] pdfBytes;
        try {
            // Malformed base64 makes decode throw, which is reported as EPARSE rather than
            // ECONFIG.
            pdfBytes = Base64.decode(pdfBase64, Base64.DEFAULT);
        } catch (Throwable t) {
            resolveError(call, "Ungültige base64-Daten: " + t.getMessage(), "EPARSE");
            return;
        }
        // Input that decodes to no bytes at all is refused before any print UI opens.
        if (pdfBytes.length == 0) {
            resolveError(call, "Leere PDF-Daten.", "ECONFIG");
            return;
        }

        final Activity activity = getActivity();
        if (activity == null) {
            resolveError(call, "Activity nicht verfügbar.", "ESTATE");
            return;
        }

        // The job starts on the UI thread, and the call resolves as soon as print() returns,
        // without waiting for the user to finish the dialog.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    PrintManager printManager = (PrintManager) getContext()
                        .getSystemService(Context.PRINT_SERVICE);
                    if (printManager == null) {
                        resolveError(call, "Drucken wird auf diesem Gerät nicht unterstützt.", "ENOPRINT");
                        return;
                    }

                    String jobName = sanitizeJobName(title);
                    PrintDocumentAdapter adapter = new PdfPrintAdapter(jobName, filename, pdfBytes);
                    // These attributes are only the defaults the dialog opens with: A4, 300 dpi,
                    // no margins.
                    printManager.print(
                        jobName,
                        adapter,
                        new PrintAttributes.Builder()
                            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                            .setResolution(new PrintAttributes.Resolution("default", "default", 300, 300))
                            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                            .build()
                    );

                    JSObject ret = new JSObject();
                    ret.put("success", true);
                    call.resolve(ret);
                } catch (Throwable t) {
                    // Some throwables carry no message, so a fixed German text stands in for them.
                    resolveError(call, t.getMessage() != null ? t.getMessage() : "Drucken fehlgeschlagen.", "EGENERIC");
                }
            }
        });
    }

    /**
     * A null or empty title becomes "PDR Kalk". Otherwise each CR, LF and tab becomes a space
     * before trimming, so "Offer\nDraft\t" becomes "Offer Draft". A title made only of spaces
     * still gives an empty job name, because the fallback is checked before the trim.
     */
    private static String sanitizeJobName(String title) {
        if (title == null || title.isEmpty()) return "PDR Kalk";
        // Replace line breaks and tabs with spaces.
        return title.replaceAll("[\\r\\n\\t]", " ").trim();
    }

    /**
     * Reports failure through resolve, not reject, with "Unbekannter Fehler" when the message is
     * null and no code key when the code is null.
     */
    private void resolveError(PluginCall call, String message, String code) {
        JSObject ret = new JSObject();
        ret.put("success", false);
        ret.put("error", message != null ? message : "Unbekannter Fehler");
        if (code != null) ret.put("code", code);
        call.resolve(ret);
    }

    /**
     * Minimal {@link PrintDocumentAdapter} that writes pre-rendered PDF bytes
     * to the printer service. We do not paginate — the PDF in {@code pdfBytes}
     * is consumed verbatim.
     */
    private static class PdfPrintAdapter extends PrintDocumentAdapter {
        private final String jobName;
        private final String filename;
        /**
         * The same array is written whole on every onWrite call.
         */
        private final byte[] pdfBytes;

        PdfPrintAdapter(String jobName, String filename, byte[] pdfBytes) {
            this.jobName = jobName;
            this.filename = filename;
            this.pdfBytes = pdfBytes;
        }

        /**
         * Page count is left unknown because the PDF is never parsed. changed=true tells the print
         * system that the content may differ after every layout.
         */
        @Override
        public void onLayout(
            PrintAttributes oldAttributes,
            PrintAttributes newAttributes,
            CancellationSignal cancellationSignal,
            LayoutResultCallback callback,
            Bundle metadata
        ) {
            if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(filename)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                .build();
            callback.onLayoutFinished(info, true);
        }

        /**
         * The requested pages are ignored: the whole PDF is copied into the destination and
         * ALL_PAGES is reported.
         */
        @Override
        public void onWrite(
            PageRange[] pages,
            ParcelFileDescriptor destination,
            CancellationSignal cancellationSignal,
            WriteResultCallback callback
        ) {
            FileOutputStream out = null;
            try {
                if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    return;
                }
                // The stream wraps the framework's descriptor directly, so the bytes go straight
                // to the print service's target.
                out = new FileOutputStream(destination.getFileDescriptor());
                out.write(pdfBytes);
                out.flush();
                callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
            } catch (Throwable t) {
                // A throwable without a message still gives a readable failure text to the print
                // system.
                callback.onWriteFailed(t.getMessage() != null ? t.getMessage() : "PDF-Schreibvorgang fehlgeschlagen.");
            } finally {
                // The stream is closed in finally, so it is closed after success, cancellation
                // checks past its creation, and failure alike, and a failure to close is ignored.
                if (out != null) {
                    try { out.close(); } catch (Throwable ignore) {}
                }
            }
        }
    }
}
