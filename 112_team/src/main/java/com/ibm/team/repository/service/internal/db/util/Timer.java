/*
 * Holds an elapsed time in milliseconds and formats it as either readable units or a clock-style
 * string. The value is set by a constructor, by milliseconds(), by the incr/decr adjusters, or by
 * a start() then stop() pair. The static helpers wrap a value in a temporary Timer and call the
 * matching instance formatter. Both formatters choose a unit band by size and split the value into
 * hours, minutes and seconds with the private helpers.
 */
package com.ibm.team.repository.service.internal.db.util;

public class Timer {

    private static final String MS = " ms"; //$NON-NLS-1$
    private static final String SEC = " sec"; //$NON-NLS-1$
    private static final String MIN = " min"; //$NON-NLS-1$
    private static final String HRS = " hrs"; //$NON-NLS-1$

    private static final String SPACE = " "; //$NON-NLS-1$
    private static final String COLON = ":"; //$NON-NLS-1$
    private static final String ZEROS = "00";//$NON-NLS-1$
    private static final String ZERO = "0";//$NON-NLS-1$
    
    /**
     * Elapsed time read by every formatter and arithmetic method. It can go negative through minus
     * or decr.
     */
    private long fMilliseconds;
    /**
     * Wall-clock start mark that stop() measures from. stop() needs start() to have been called
     * first.
     */
    private long fStart;
    
    public Timer(long ms) {
        milliseconds(ms);
    }
    
    public Timer() {
        milliseconds(0L);
    }
    
    public void milliseconds(long ms) {
        fMilliseconds = ms;
    }

    public static long now() {
        return System.currentTimeMillis();
    }
    
    public long getElapsedTime() {
        return fMilliseconds;
    }

    public static String toTimeString(long ms) {
        return new Timer(ms).toTimeString();
    }

    public static String toClock(long ms) {
        return new Timer(ms).toClock();
    }
    
    public static String toSecondes(long ms) {
        return new Timer(ms).toSeconds();
    }

    public String toSeconds() {
        
        StringBuilder b = new StringBuilder();
        b.append(secs()).append(SEC);
        return b.toString();
    }
    
    public int hours() {
        // Whole hours, truncated. For example, 3723000 ms gives 1.
        return (int)(getElapsedTime() / (3600 * 1000)); 
    }

    private int mins(int hrs) {
        // Minutes left after removing whole hours. For 3723000 ms, 62 total minutes minus 1*60
        // gives 2.
        return (int)(getElapsedTime() / (60 * 1000)) - (hrs * 60);
    }

    private float secs(int hrs, int mins) {
        // Seconds left after removing hours and minutes, keeping the fraction. For 3723000 ms this
        // is 3723.0 - 3600 - 120 = 3.0.
        return getElapsedTime() / 1000.0f - (hrs * 3600) - (mins * 60);
    }

    public float secs() {
        return getElapsedTime() / 1000.0f;
    }

    public int mins() {
        return (int)(getElapsedTime() / (60 * 1000)); 
    }

    private float secs(int mins) {
        // Seconds left after removing whole minutes. For 90500 ms with 1 minute, (90500 - 60000) /
        // 1000 gives 30.5.
        return (getElapsedTime() - (mins * 60 * 1000)) / 1000.0f;
    }

    public String toTimeString() {
        
        StringBuilder b = new StringBuilder();
        
        // The bands are under one second, under one minute, under one hour, and everything else. A
        // negative elapsed time is below 1000, so it prints as raw milliseconds.
        if (getElapsedTime() < 1000) {
            b.append(getElapsedTime()).append(SPACE).append(MS);
            
        } else if (getElapsedTime() >= 1000 && getElapsedTime() < 60000) {
            appendSec(b);
            
        } else if (getElapsedTime() >= 60000 && getElapsedTime() < 3600000) {
            appendMinSec(b);
     
        } else {
            appendHrsMinSec(b);
            
        }

        return b.toString();
    }

    public String toClock() {
        
        StringBuilder b = new StringBuilder();
        
        if (getElapsedTime() < 1000) {
            b.append(getElapsedTime()).append(SPACE).append(MS);
            
        } else if (getElapsedTime() >= 1000 && getElapsedTime() < 60000) {
            appendClockSec(b);
            
        } else if (getElapsedTime() >= 60000 && getElapsedTime() < 3600000) {
            appendClockMinSec(b);
     
        } else {
            appendClockHrsMinSec(b);
            
        }

        return b.toString();
    }
    
    private void appendSec(StringBuilder b) {
        b.append(secs()).append(SPACE).append(SEC);
        
    }

    private void appendClockSec(StringBuilder b) {
        // Fills hours and minutes with zeros, so 5500 ms becomes 00:00:05.5.
        b.append(ZEROS).append(COLON)
            .append(ZEROS).append(COLON);
        addExtraZero(secs(), b);
        
    }


    private void appendMinSec(StringBuilder b) {
        
        int mins = mins();
        
        // For 90500 ms this produces 1 min, then a space, then 30.5 and the seconds unit.
        b.append(mins).append(MIN)
            .append(SPACE);
        addExtraZero(secs(mins), b);
        b.append(SEC);
        
    }

    private void appendClockMinSec(StringBuilder b) {
        
        int mins = mins();
        
        b.append(ZEROS).append(COLON);
        addExtraZero(mins, b);
        b.append(COLON);
        addExtraZero(secs(mins), b);
        
    }

    private void appendHrsMinSec(StringBuilder b) {
        
        int hrs = hours();
        // Minutes here exclude the whole hours. Otherwise 3723000 ms would show 62 minutes instead
        // of 02.
        int mins = mins(hrs);
        
        b.append(hrs).append(HRS)
            .append(SPACE);
        addExtraZero(mins, b);
        b.append(MIN)
            .append(SPACE);
        // With the padded minutes, 3723000 ms reads as 1 hrs 02 min 03.0 sec.
        addExtraZero(secs(hrs, mins), b);
        b.append(SEC);

    }
    
    private void appendClockHrsMinSec(StringBuilder b) {
        
        int hrs = hours();
        int mins = mins(hrs);
        
        // Hours are not padded, so 1 hour shows as 1:02:03.0.
        b.append(hrs).append(COLON); 
        addExtraZero(mins, b);
        b.append(COLON);
        addExtraZero(secs(hrs, mins), b);

    }

    /**
     * Pads only values below 10, and only with a single zero. So 7 becomes 07 and 42 stays 42.
     */
    private void addExtraZero(int i, StringBuilder b) {
        if (i < 10) {
            b.append(ZERO);
        }
        b.append(i);
    }

    private void addExtraZero(float f, StringBuilder b) {
        // The float keeps its decimal part, so 3.0 becomes 03.0 and 30.5 stays 30.5.
        if (f < 10.0) {
            b.append(ZERO);
        }
        b.append(f);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(getClass().getSimpleName()).append('(');
        b.append(toClock());
        b.append(')');
        return b.toString();
    }

    public void start() {
        fStart = now();
        
    }

    public void stop() {
        // Overwrites any earlier elapsed value rather than adding to it. Use incr to accumulate
        // several intervals.
        fMilliseconds = now() - fStart;
    }

    /**
     * Returns a new Timer and leaves both operands unchanged. The result is negative when t holds
     * more time.
     */
    public Timer minus(Timer t) {
        return new Timer(getElapsedTime() - t.getElapsedTime());
    }
    
    public Timer plus(Timer t) {
        return new Timer(getElapsedTime() + t.getElapsedTime());
    }
    
    public void incr(long ms) {
        milliseconds(getElapsedTime() + ms);
    }
    
    public void incr(Timer t) {
        milliseconds(getElapsedTime() + t.getElapsedTime());
    }
    
    public void decr(long ms) {
        milliseconds(getElapsedTime() - ms);
    }
    
    public void decr(Timer t) {
        milliseconds(getElapsedTime() - t.getElapsedTime());
    }
    
    /**
     * Uses double division, so a zero divisor gives Infinity or NaN instead of an
     * ArithmeticException.
     */
    public double div(long t) { 
        return (double) getElapsedTime() / t;
    }
}
