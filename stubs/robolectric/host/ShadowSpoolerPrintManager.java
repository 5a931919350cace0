/*
 * Stand-in for Android's print spooler, which Robolectric lacks: a shadow of PrintManager whose
 * print drives the adapter as the spooler does (onStart, onLayout, then onWrite of all pages into a
 * spool file under the cache dir, then onFinish). Each finished spool file is listed in SPOOLED.
 */
package host;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PdrkalkLayoutResultCallback;
import android.print.PdrkalkWriteResultCallback;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the whole adapter sequence synchronously on the calling thread, naming each spool file by
 * SPOOLED's size plus one, so a failed job's file name is reused and truncated.
 */
@Implements(PrintManager.class)
public class ShadowSpoolerPrintManager {

    public static final List<File> SPOOLED = new CopyOnWriteArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "print-spool");
        dir.mkdirs();
        File spool = new File(dir, "job-" + (SPOOLED.size() + 1) + ".pdf");
        CancellationSignal signal = new CancellationSignal();
        adapter.onStart();
        adapter.onLayout(null, attributes, signal, new PdrkalkLayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                ParcelFileDescriptor fd;
                try {
                    fd = ParcelFileDescriptor.open(spool, ParcelFileDescriptor.MODE_READ_WRITE
                            | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
                } catch (IOException e) {
                    adapter.onFinish();
                    return;
                }
                adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, fd, signal, new PdrkalkWriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        close(fd);
                        adapter.onFinish();
                        SPOOLED.add(spool);
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        close(fd);
                        adapter.onFinish();
                    }
                });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                adapter.onFinish();
            }
        }, null);
        // Returns null, unlike Android's PrintManager.print, which normally returns a PrintJob for
        // the queued job.
        return null;
    }

    private static void close(ParcelFileDescriptor fd) {
        try {
            fd.close();
        } catch (IOException ignored) {
        }
    }
}
