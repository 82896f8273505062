package com.ibm.team.repository.service.internal.db.util;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts the executions and the time of each SQL statement run through the wrapped connections
 * while collecting is on (property com.ibm.team.repository.service.internal.collectSqlStats, or
 * diagnostics), and prints a summary on request or when the server stops.
 */
public final class QueryStatisticsCollector {

    private static final class Stat {
        long count;
        long totalNanos;
        long maxNanos;
    }

    /**
     * Volatile, so record() sees the switch without taking a lock. A statement that is running
     * when collecting is turned off may still be counted.
     */
    private static volatile boolean collecting = false;
    /**
     * Guarded by the class lock; the hook reads it under the same lock.
     */
    private static boolean printAtShutdown = false;
    private static Thread shutdownHook;
    /**
     * Keyed by the exact SQL text, so statements that differ only in literals count separately.
     * Guarded by its own monitor, not by the class lock.
     */
    private static final Map<String, Stat> stats = new HashMap<String, Stat>();

    private QueryStatisticsCollector() {
    }

    public static boolean isCollecting() {
        return collecting;
    }

    public static void setCollecting(boolean value) {
        collecting = value;
    }

    /**
     * When set, the summary is printed to standard out when the JVM stops.
     */
    public static synchronized void setPrintAtShutdown(boolean value) {
        printAtShutdown = value;
        // The hook is registered only once. If the flag is turned off later, the hook stays
        // registered and prints nothing.
        if (value && shutdownHook == null) {
            shutdownHook = new Thread("QueryStatisticsCollector summary") { //$NON-NLS-1$
                public void run() {
                    boolean print;
                    synchronized (QueryStatisticsCollector.class) {
                        print = printAtShutdown;
                    }
                    if (print) {
                        printSummaryAndReset(System.out);
                    }
                }
            };
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        }
    }

    /**
     * Records one execution of the statement, when collecting.
     */
    public static void record(String sql, long elapsedNanos) {
        // Null SQL is ignored.
        if (!collecting || sql == null) {
            return;
        }
        synchronized (stats) {
            Stat s = stats.get(sql);
            if (s == null) {
                s = new Stat();
                stats.put(sql, s);
            }
            s.count++;
            s.totalNanos += elapsedNanos;
            s.maxNanos = Math.max(s.maxNanos, elapsedNanos);
        }
    }

    /**
     * Prints count, total, average and maximum time (ms) of each statement, the most expensive
     * first, and forgets them.
     */
    public static void printSummaryAndReset(PrintStream out) {
        List<Map.Entry<String, Stat>> entries;
        synchronized (stats) {
            // Copying and clearing under one lock sends records that arrive during printing into
            // the next summary.
            entries = new ArrayList<Map.Entry<String, Stat>>(stats.entrySet());
            stats.clear();
        }
        Collections.sort(entries, new Comparator<Map.Entry<String, Stat>>() {
            public int compare(Map.Entry<String, Stat> a, Map.Entry<String, Stat> b) {
                // Sorted by total time, descending.
                return Long.compare(b.getValue().totalNanos, a.getValue().totalNanos);
            }
        });
        out.println("SQL statistics: count, total ms, average ms, max ms, statement"); //$NON-NLS-1$
        for (Map.Entry<String, Stat> e : entries) {
            Stat s = e.getValue();
            // Integer division truncates: 3 runs totalling 2,500,000 ns print total 2 and average
            // 0. Every entry has a count of at least 1, so there is no division by zero.
            out.println(s.count + ", " + s.totalNanos / 1000000 + ", " + (s.totalNanos / s.count) / 1000000 //$NON-NLS-1$ //$NON-NLS-2$
                    + ", " + s.maxNanos / 1000000 + ", " + e.getKey()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        out.flush();
    }
}
