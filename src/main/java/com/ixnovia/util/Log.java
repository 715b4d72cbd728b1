/*
 * Sends every message to one java.util.logging logger, mapping deb to FINE, prn to INFO, warn to
 * WARNING and err to SEVERE; the file handler is added once, when the class loads.
 */
package com.ixnovia.util;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The program's log. Debug lines are logged at FINE; the log is also appended to commander.log
 * when that file exists in the working directory (CommanderLauncher creates it).
 */
public class Log {

    /**
     * Handlers and levels set on this logger or its parents in the logging configuration apply to
     * every message as well.
     */
    private static final Logger log = Logger.getLogger("com.ixnovia");

    static {
        // The file is only appended to when it already exists, never created here.
        if (new File("commander.log").exists()) {
            try {
                // true opens it in append mode, so earlier runs' lines are kept.
                FileHandler handler = new FileHandler("commander.log", true);
                handler.setFormatter(new SimpleFormatter());
                log.addHandler(handler);
            } catch (IOException e) {
                // When the file cannot be opened, the warning goes to the logger's other handlers
                // and logging continues without the file.
                log.log(Level.WARNING, "commander.log cannot be opened", e);
            }
        }
    }

    public static void deb(String message) {
        log.fine(message);
    }

    public static void prn(String message) {
        log.info(message);
    }

    public static void warn(String message) {
        log.warning(message);
    }

    public static void warn(Throwable t) {
        // The message is the throwable's toString, and the stack trace is attached as the record's
        // thrown value.
        log.log(Level.WARNING, String.valueOf(t), t);
    }

    public static void err(String message) {
        log.severe(message);
    }

    public static void err(Throwable t) {
        log.log(Level.SEVERE, String.valueOf(t), t);
    }

    public static void err(String message, Throwable t) {
        log.log(Level.SEVERE, message, t);
    }
}
