/*
 * Takes lines from any thread through save and puts them in a queue, which one daemon thread
 * empties. The writer waits for a line, opens the current hour's file in append mode, writes that
 * line plus every line already queued, and closes the file. setLogPath must be called before lines
 * are written, since the writer reads the path each time it opens a file.
 */
package com.torrelin.baselib;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Writes the lines logged through DDLog to one file per hour, "log_yyyyMMdd_HH.txt", in the log folder.
 */
public class LogSaveManager {
    private static final LogSaveManager instance = new LogSaveManager();
    private final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
    private volatile boolean running;
    private String logPath;

    private LogSaveManager() {
    }

    public static LogSaveManager getInstance() {
        return instance;
    }

    public boolean isRunning() {
        return running;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    public void start() {
        // Set before the writer starts, so save queues lines at once.
        running = true;
        Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                SimpleDateFormat fileFormat = new SimpleDateFormat("yyyyMMdd_HH", Locale.US);
                SimpleDateFormat lineFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
                while (running) {
                    try {
                        String line = queue.take();
                        Date now = new Date();
                        // Appends; a new hour gives a new file, and a whole batch goes to the file
                        // of the hour it was taken in.
                        FileWriter out = new FileWriter(new File(logPath, "log_" + fileFormat.format(now) + ".txt"), true);
                        // Every line of a batch gets the time its first line was taken, not the
                        // time it was logged.
                        String time = lineFormat.format(now);
                        do {
                            out.write(time + " " + line + "\n");
                        } while ((line = queue.poll()) != null);
                        out.close();
                    } catch (Exception e) {
                        // A failure, such as a missing folder, loses the lines already taken, and
                        // the loop waits for the next line.
                        e.printStackTrace();
                    }
                }
            }
        }, "LogSaveManager");
        writer.setDaemon(true);
        writer.start();
    }

    public void save(String level, String msg) {
        if (running) {
            // Lines saved while not running are dropped.
            queue.offer(level + "/" + Thread.currentThread().getName() + ": " + msg);
        }
    }
}
