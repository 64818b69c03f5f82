package com.rallebex.utilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Appends the queued records to logPath.0. Past MAX_SIZE bytes that file becomes logPath.1 and a
 * new one starts. A Level.OFF record marks a flush: everything before it is written by then.
 */
final class LogWriter extends Thread {

    /**
     * 256 KiB, that is 262144 bytes.
     */
    static final long MAX_SIZE = 256 * 1024;

    LogWriter() {
        // Daemon, so this thread does not keep the process alive.
        setDaemon(true);
    }

    @Override
    public void run() {
        while (true) {
            LogRecord record;
            try {
                record = (LogRecord) DebugLog.queue.take();
            }
            catch (InterruptedException e) {
                // An interrupt ends the thread; records still queued stay unwritten.
                return;
            }

            // The flush marker is never written to the file.
            if (record.getLevel() == Level.OFF) {
                synchronized (DebugLog.lock) {
                    // Set under the lock so a waiter that checks flushed cannot miss notifyAll.
                    DebugLog.flushed = true;
                    DebugLog.lock.notifyAll();
                }
            }
            else
                write(record);
        }
    }

    private static void write(LogRecord record) {
        File current = new File(DebugLog.logPath + ".0");
        // Checked before each write, so the file can pass MAX_SIZE by one record.
        if (current.length() > MAX_SIZE)
            current.renameTo(new File(DebugLog.logPath + ".1"));

        try {
            // Opened in append mode per record, so each line reaches the file before the next is
            // taken.
            FileWriter out = new FileWriter(current, true);
            out.write(DebugLog.dateFormat.format(new Date(record.getMillis())) + " " + record.getLevel() + " "
                    + record.getMessage() + "\n");
            out.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
