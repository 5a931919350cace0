/*
 * Lets classes outside android.print subclass the write result callback.
 */
package android.print;

public abstract class PdrkalkWriteResultCallback
        extends android.print.PrintDocumentAdapter.WriteResultCallback {}
