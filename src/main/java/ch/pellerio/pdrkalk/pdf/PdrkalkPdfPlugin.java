/*
 * Renders HTML into an A4 PDF in the app's cache directory for the web layer. generate checks the
 * input, fixes the file name and moves to the UI thread. renderHtmlToPdf attaches an invisible
 * WebView and loads either a URL or an inline HTML string. After the first page load finishes and
 * a 200 ms delay passes, generatePdfFromWebView drives the WebView's print adapter by hand, first
 * through layout and then through writing to the output file. On success, write failure,
 * cancellation or layout failure, the WebView is detached and destroyed before the call settles,
 * and success returns the absolute path, the byte size and the final filename.
 */
package ch.pellerio.pdrkalk.pdf;

import android.app.Activity;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PdrkalkLayoutResultCallback;
import android.print.PdrkalkWriteResultCallback;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Generates a PDF from an HTML string or an HTML URL/path using the Android
 * print pipeline of a hidden WebView.
 *
 * The returned {@code path} is an absolute filesystem path inside getCacheDir().
 */
@CapacitorPlugin(name = "PdrkalkPdf")
public class PdrkalkPdfPlugin extends Plugin {

    private static final String TAG = "PdrkalkPdf";

    @PluginMethod
    public void generate(final PluginCall call) {
        final String html = call.getString("html");
        final String htmlPath = call.getString("htmlPath");
        // The default applies only when the key is absent. The .pdf test below ignores case, so
        // "Report.PDF" keeps its name while "report" becomes "report.pdf", and only then is the
        // name sanitized.
        final String rawFilename = call.getString("filename", "document.pdf");
        // An empty string counts as absent. When both fields are given, htmlPath wins, because
        // renderHtmlToPdf checks it first.
        final boolean hasPath = htmlPath != null && !htmlPath.isEmpty();
        final boolean hasHtml = html != null && !html.isEmpty();
        if (!hasPath && !hasHtml) {
            call.reject("Missing 'html' or 'htmlPath' field");
            return;
        }

        // Sanitise filename: strip path separators and forbidden chars
        final String filename = sanitizeFilename(
            rawFilename.toLowerCase().endsWith(".pdf") ? rawFilename : rawFilename + ".pdf"
        );

        // Without an activity there is no view tree to host the WebView, so the call fails at
        // once.
        final Activity activity = getActivity();
        if (activity == null) {
            call.reject("No host activity available");
            return;
        }

        // The WebView is created and driven on the UI thread, and the call is settled later from
        // its callbacks rather than here.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                renderHtmlToPdf(activity, html, htmlPath, filename, call);
            }
        });
    }

    /**
     * Builds the hidden WebView and starts the load. The load callback continues the work, so this
     * method returns before any PDF exists.
     */
    private void renderHtmlToPdf(
        final Activity activity,
        final String html,
        final String htmlPath,
        final String filename,
        final PluginCall call
    ) {
        try {
            // Hidden 1x1 WebView attached to the activity's content view.
            final ViewGroup root = activity.findViewById(android.R.id.content);
            if (root == null) {
                call.reject("Activity content view missing");
                return;
            }
            // This repeats the hasPath test from generate, so the branch taken here matches the
            // input that passed validation.
            final boolean useFile = htmlPath != null && !htmlPath.isEmpty();
            final WebView webView = new WebView(activity);
            final WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setLoadsImagesAutomatically(true);
            if (useFile) {
                // HTML loaded from a URL/path may reference sibling assets via file://
                settings.setAllowFileAccess(true);
                settings.setAllowFileAccessFromFileURLs(false);
                settings.setAllowUniversalAccessFromFileURLs(false);
            } else {
                // Inline HTML is loaded with a null base URL and is given no access to local
                // files.
                settings.setAllowFileAccess(false);
            }

            // Adding the view to the content view gives it a window to load and render in, while
            // the 1x1 size and INVISIBLE state keep it off screen.
            webView.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
            webView.setVisibility(View.INVISIBLE);
            root.addView(webView);

            webView.setWebViewClient(new WebViewClient() {
                // onPageFinished can fire more than once for one WebView. This flag makes only the
                // first call start PDF generation, so this path settles the call at most once.
                private boolean started = false;
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (started) return;
                    started = true;
                    // Give layout time to settle before printing
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            generatePdfFromWebView(activity, root, webView, filename, call);
                        }
                    }, 200);
                }
            });

            if (useFile) {
                webView.loadUrl(htmlPath);
            } else {
                // The null base and history URLs leave the page without an origin, and the string
                // is read as UTF-8 HTML.
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }
        } catch (Throwable t) {
            // reject takes an Exception, so an Error is wrapped before it is passed on.
            call.reject("PDF setup failed: " + t.getMessage(), t instanceof Exception ? (Exception) t : new Exception(t));
        }
    }

    /**
     * Runs on the main thread after the delay. It plays the print framework's part itself: one
     * layout with fixed A4 attributes, then one write of all pages into a descriptor for the cache
     * file.
     */
    private void generatePdfFromWebView(
        final Activity activity,
        final ViewGroup root,
        final WebView webView,
        final String filename,
        final PluginCall call
    ) {
        try {
            final File outFile = new File(activity.getCacheDir(), filename);
            // A same-named PDF from an earlier call is removed, and the MODE_TRUNCATE open below
            // empties the file as well.
            if (outFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                outFile.delete();
            }

            final PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(filename);
            // A4 page, no minimum margins, 150x150 dpi, with "pdf" as both the resolution id and
            // its label.
            final PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 150, 150))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();

            // Null old attributes mark this as a first layout. No cancellation signal is passed,
            // so the layout cannot be cancelled from here.
            adapter.onLayout(null, attributes, null, new PdrkalkLayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    final ParcelFileDescriptor pfd;
                    try {
                        pfd = ParcelFileDescriptor.open(
                            outFile,
                            ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE
                        );
                    } catch (FileNotFoundException e) {
                        cleanupAndReject(activity, root, webView, call, "Cannot open cache output file: " + e.getMessage(), e);
                        return;
                    }

                    // The fresh CancellationSignal is never cancelled, so onWriteCancelled runs
                    // only if the adapter itself gives up.
                    adapter.onWrite(
                        new PageRange[] { PageRange.ALL_PAGES },
                        pfd,
                        new CancellationSignal(),
                        new PdrkalkWriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                // The descriptor is closed before the file is measured. A failure
                                // to close is ignored because the write has already been reported
                                // finished.
                                try { pfd.close(); } catch (Throwable ignored) {}
                                // Cleanup is queued on the UI thread, and the call resolves
                                // without waiting for it.
                                cleanupWebView(activity, root, webView);
                                JSObject ret = new JSObject();
                                ret.put("path", outFile.getAbsolutePath());
                                // File.length() gives 0 if the file does not exist.
                                ret.put("sizeBytes", outFile.length());
                                ret.put("filename", filename);
                                call.resolve(ret);
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                try { pfd.close(); } catch (Throwable ignored) {}
                                cleanupAndReject(activity, root, webView, call, "PDF write failed: " + error, null);
                            }

                            @Override
                            public void onWriteCancelled() {
                                try { pfd.close(); } catch (Throwable ignored) {}
                                cleanupAndReject(activity, root, webView, call, "PDF write cancelled", null);
                            }
                        }
                    );
                }

                @Override
                public void onLayoutFailed(CharSequence error) {
                    cleanupAndReject(activity, root, webView, call, "PDF layout failed: " + error, null);
                }
            }, null);
        } catch (Throwable t) {
            cleanupAndReject(activity, root, webView, call, "PDF generation failed: " + t.getMessage(), t);
        }
    }

    /**
     * Detaches the WebView, then rejects with the cause if there is one. An Error is wrapped in an
     * Exception, and null gives a plain message-only rejection.
     */
    private void cleanupAndReject(
        Activity activity,
        ViewGroup root,
        WebView webView,
        PluginCall call,
        String message,
        Throwable t
    ) {
        cleanupWebView(activity, root, webView);
        if (t instanceof Exception) {
            call.reject(message, (Exception) t);
        } else if (t != null) {
            call.reject(message, new Exception(t));
        } else {
            call.reject(message);
        }
    }

    /**
     * Can be called from any thread. On the UI thread runOnUiThread runs the task at once; from
     * other threads it posts the task. Any error inside is swallowed, so cleanup never throws into
     * a print callback.
     */
    private void cleanupWebView(Activity activity, final ViewGroup root, final WebView webView) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ViewParent parent = webView.getParent();
                    // The view is removed only if it is still attached to this root, so a second
                    // cleanup call or a view moved elsewhere is left alone.
                    if (parent == root) {
                        root.removeView(webView);
                    }
                    webView.stopLoading();
                    webView.destroy();
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * Each run of \ / : * ? " < > | becomes one underscore, and leading dots become one
     * underscore. For example, "a//b:c.pdf" becomes "a_b_c.pdf" and "..x.pdf" becomes "_x.pdf".
     */
    private String sanitizeFilename(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|]+", "_").replaceAll("^\\.+", "_");
    }
}
