/*
 * register first logs and deletes any crash file left by an earlier run, then installs a default
 * uncaught-exception handler that overwrites that file before passing the exception on. The file
 * lives in the app's private files directory and only the latest crash is kept. Exceptions thrown
 * before register runs are not recorded. WorldPhone's diagnostics must already be usable when
 * register is called.
 */
package crash;

import android.app.Application;

import com.talradex.WorldPhone;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the stack trace of an uncaught exception in a file and reports it through the diagnostics
 * log on the next start. The handler found at registration time still runs after the file is
 * written.
 */
public class CrashReporter {
    static final String CRASH_FILE = "last_crash.txt";

    public void register(Application application) {
        final File crashFile = new File(application.getFilesDir(), CRASH_FILE);
        reportPreviousCrash(crashFile);

        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            writeCrash(crashFile, thread, e);
            // Calling the earlier handler keeps whatever it does after the file is written, which
            // on Android normally ends the process.
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
    }

    private void writeCrash(File crashFile, Thread thread, Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        // FileOutputStream truncates the file, so a new crash replaces the earlier trace.
        try (FileOutputStream out = new FileOutputStream(crashFile)) {
            out.write(("Thread: " + thread.getName() + "\n" + trace).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    private void reportPreviousCrash(File crashFile) {
        if (!crashFile.exists()) {
            return;
        }
        try (FileInputStream in = new FileInputStream(crashFile)) {
            byte[] content = new byte[(int) crashFile.length()];
            int read = in.read(content);
            // read returns -1 for an empty file, and Math.max turns that into a zero-length
            // string.
            WorldPhone.getInstance().getDiagnostics().log("Previous crash: " + new String(content, 0, Math.max(read, 0), StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
        // The file is deleted even when reading or logging fails, so the same file is not reported
        // again on every start.
        crashFile.delete();
    }
}
