/*
 * Installed as the process-wide default uncaught-exception handler, it writes the crashing
 * thread's name and the stack trace into ultimo_error.txt in the app's files directory, then
 * passes the same thread and throwable to the handler that was the default before it. Any
 * exception while writing is swallowed, so the earlier handler still runs. MainActivity.onCreate
 * later reads that file, deletes it and shows its contents.
 */
package app.core;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/** Writes the crash trace to a file before passing the crash on to the previous handler. */
public final class CrashLogger implements Thread.UncaughtExceptionHandler {
    public final Context context;
    /**
     * The handler that was the default when this one was installed. It may be null, and then
     * nothing runs after the file is written.
     */
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashLogger(Context context, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.context = context;
        this.defaultHandler = uncaughtExceptionHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable th) {
        try {
            // FileOutputStream opens the file without append, so each crash replaces the previous
            // trace.
            File file = new File(this.context.getApplicationContext().getFilesDir(), "ultimo_error.txt");
            StringBuilder sb = new StringBuilder();
            sb.append("hilo: ");
            sb.append(thread.getName());
            sb.append("\n");
            String stackTraceString = Log.getStackTraceString(th);
            Intrinsics.checkNotNullExpressionValue(stackTraceString, "getStackTraceString(...)");
            sb.append(StringsKt.take(stackTraceString, 6000));
            FileOutputStream stream = new FileOutputStream(file);
            try {
                FilesKt.writeTextImpl(stream, sb.toString(), Charsets.UTF_8);
            } catch (Throwable t) {
                CloseableKt.closeFinally(stream, t);
                throw t;
            }
            stream.close();
        } catch (Exception unused) {
        }
        // This runs whether or not the file was written, so the earlier handler still sees every
        // crash.
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = this.defaultHandler;
        if (uncaughtExceptionHandler != null) {
            uncaughtExceptionHandler.uncaughtException(thread, th);
        }
    }
}
