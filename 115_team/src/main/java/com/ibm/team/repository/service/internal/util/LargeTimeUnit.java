package com.ibm.team.repository.service.internal.util;

/**
 * Time units longer than those of java.util.concurrent.TimeUnit, for cache lifetimes and the
 * like (a month is 30 days, a year 365 days).
 */
public enum LargeTimeUnit {
    /**
     * Fixed lengths: a day is 86,400,000 ms, a month 30 days, a year 365 days, with no calendar or
     * leap days.
     */
    days(24L * 60 * 60 * 1000),
    weeks(7L * 24 * 60 * 60 * 1000),
    months(30L * 24 * 60 * 60 * 1000),
    years(365L * 24 * 60 * 60 * 1000);

    private final long millis;

    private LargeTimeUnit(long millis) {
        this.millis = millis;
    }

    /**
     * The given number of this unit in milliseconds.
     */
    public long millis(long amount) {
        // No overflow check: years.millis(1) is 31,536,000,000, and wraps past about 292 million
        // years.
        return amount * millis;
    }
}
