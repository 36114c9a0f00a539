/*
 * init must run once, early, to install the handler. It saves the current default handler and
 * replaces it, so every thread without its own handler ends up in uncaughtException.
 */
package com.drasano.idepstech.utils;

import android.content.Context;
import android.os.Build;

import com.torrelin.baselib.config.GlobalState;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each uncaught exception to a crashLog-* file in the log folder (MainActivity uploads
 * them later), then hands it on to the previous handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler instance = new CrashHandler();
    private Thread.UncaughtExceptionHandler defaultHandler;

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        // Call init only once: a second call would store this handler as its own predecessor.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            File dir = new File(FileManager.getInstance().getLOG_DIR());
            dir.mkdirs();
            // Second resolution, so two crashes in the same second write to the same file name.
            String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
            PrintWriter writer = new PrintWriter(new File(dir, FileManager.getInstance().getCRASH_LOG_NAME_PREFIX() + time + ".log"));
            // The header line holds the app name and version, the device maker and model, the
            // Android release and the crashing thread's name.
            writer.println(GlobalState.appName + " " + GlobalState.appVersion + ", " + Build.MANUFACTURER + "/" + Build.MODEL
                    + ", Android " + Build.VERSION.RELEASE + ", thread " + thread.getName());
            ex.printStackTrace(writer);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null only when no default handler was set before init.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
