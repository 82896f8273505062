package com.ibm.team.repository.servlet.internal;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Sets up the team server's logging when the servlet starts: when nothing has configured Log4j
 * (no appender on the root logger), the log goes to the console at level INFO, so the server's
 * messages are not lost.
 */
public final class TeamLogger {

    private static boolean initialized;

    private TeamLogger() {
    }

    public static synchronized void init() {
        if (initialized) {
            return;
        }
        // Set before configuring, so with the lock a later call returns at once and Log4j is
        // configured at most once.
        initialized = true;
        Logger root = LogManager.getRootLogger();
        // An existing Log4j configuration (any appender on the root logger) is left as it is.
        if (!root.getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
            root.setLevel(Level.INFO);
        }
    }
}
