/*
 * Runs the whole JUnit suite a configurable number of times into one shared TestResult. Each run
 * is timed by the wall clock, and unless this is switched off, the times are printed to standard
 * output at the end.
 */
package com.ibm.team.repository.service.tests.utils;

import junit.framework.TestResult;
import junit.framework.TestSuite;

public class MultiRunTestSuite extends TestSuite
{
    private int fNumberOfRuns = 1;
    private long[] fRunTimes = new long[1];
    private boolean fShowRunTimesFlag = true;

    public MultiRunTestSuite(String name)
    {
        super(name);
    }

    public int numberOfRuns()
    {
        return this.fNumberOfRuns;
    }

    /**
     * Replaces the timing array, so earlier times are lost. A count of zero makes run print only
     * the header, and a negative count makes the array allocation throw.
     */
    public void numberOfRuns(int runCount)
    {
        this.fNumberOfRuns = runCount;
        fRunTimes = new long[runCount];
    }

    public void run(TestResult result)
    {
        for (int j = 0; j < this.numberOfRuns(); j++) {
            long start = now();
            // Every run reports into the same result, so a test that fails in each of three runs
            // is counted three times.
            super.run(result);
            runTimes(j, now() - start);
        }
        if (!showRunTimes())
            return;

        StringBuffer b = new StringBuffer();
        b.append("\n-------------run times-------------\n");
        for (int i = 0; i < numberOfRuns(); i++) {
            b.append("    run ").append(i + 1).append(": ").append(toHumanReadable(runTimes()[i])).append("\n");
        }
        System.out.println(b.toString());
    }

    private long[] runTimes()
    {
        return this.fRunTimes;
    }

    private boolean showRunTimes()
    {
        return this.fShowRunTimesFlag;
    }

    public void showRunTimes(boolean aFlag)
    {
        this.fShowRunTimesFlag = aFlag;
    }

    /**
     * Each unit is truncated by integer division: 59999 gives "59 sec", 125000 gives "2 min 5.0
     * secs" (the float prints with .0), and 3725000 gives "1 hrs 2 mins 5.0 secs".
     */
    private String toHumanReadable(long aTime)
    {
        StringBuffer b = new StringBuffer();
        if (aTime < 1000L) {
            b.append(aTime).append(" ms");
            return b.toString();
        }
        if ((aTime >= 1000L) && (aTime < 60000L)) {
            b.append(aTime / 1000L).append(" sec");
            return b.toString();
        }
        if ((aTime >= 60000L) && (aTime < 3600000L)) {
            int mins = (int) (aTime / 60000L);
            float secs = (aTime - mins * 60000L) / 1000L;
            b.append(mins).append(" min ").append(secs).append(" secs");
            return b.toString();
        }

        int hrs = (int) (aTime / 3600000L);
        int mins = (int) (aTime / 60000L) - hrs * 60;
        float secs = (aTime / 1000L - hrs * 3600 - mins * 60);
        b.append(hrs).append(" hrs ").append(mins).append(" mins ").append(secs).append(" secs");
        return b.toString();
    }

    private void runTimes(int runIndex, long aTime)
    {
        this.fRunTimes[runIndex] = aTime;
    }

    private long now()
    {
        return System.currentTimeMillis();
    }
}
