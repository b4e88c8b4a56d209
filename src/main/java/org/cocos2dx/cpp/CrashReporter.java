/*
 * Saves the stack trace of any uncaught exception to a file in the app's files directory. A later
 * call offers to send that file's text through a share chooser. promptIfPending first installs the
 * default handler, which reads the shared volatile sReport at crash time and so writes to the most
 * recently given file. It then reads any leftover report and shows a non-cancelable dialog whose
 * two buttons both delete the file.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Keeps an uncaught exception's stack trace for the next start, which offers to send it. */
public final class CrashReporter {
    private static final String TAG = "CrashReporter";
    private static final String REPORT_FILE = "crash_report.txt";
    /**
     * Null until the first installHandler call and never null afterwards, so it also serves as the
     * "handler installed" flag.
     */
    private static volatile File sReport = null;

    private CrashReporter() {
    }

    /** Records later crashes; if an earlier run left a report, asks whether to send it. */
    public static void promptIfPending(Activity activity) {
        final File report = new File(activity.getFilesDir(), REPORT_FILE);
        // Installed before the existence check, so a crash in this run is recorded even when there
        // is no old report to offer.
        installHandler(report);
        if (!report.exists()) return;

        String text;
        try {
            text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            android.util.Log.w(TAG, "unreadable report: " + e);
            // An unreadable report is deleted so it is not offered again on every start.
            report.delete();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Crash report")
                .setMessage("The game closed unexpectedly last time. Send the crash report?")
                .setCancelable(false)
                .setPositiveButton("Send", (dialog, which) -> {
                    report.delete();
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("text/plain");
                    send.putExtra(Intent.EXTRA_SUBJECT, "Crash report");
                    send.putExtra(Intent.EXTRA_TEXT, text);
                    activity.startActivity(Intent.createChooser(send, "Send crash report"));
                })
                .setNegativeButton("Don't send", (dialog, which) -> report.delete())
                .show();
    }

    private static synchronized void installHandler(File report) {
        // A repeat call only repoints sReport at the new file; the handler is chained just once.
        boolean installed = sReport != null;
        sReport = report;
        if (installed) return;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            // FileOutputStream without append overwrites the file, so only the latest crash is
            // kept.
            try (PrintWriter w = new PrintWriter(new FileOutputStream(sReport))) {
                w.println("Thread: " + thread.getName());
                ex.printStackTrace(w);
            } catch (Exception ignored) {
                // 기록 실패는 무시
            }
            // Chaining to the earlier handler lets the existing crash handling still run after the
            // trace is saved.
            if (previous != null) previous.uncaughtException(thread, ex);
        });
    }
}
