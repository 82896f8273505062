package com.ibm.team.repository.service.tests.generic;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.eclipse.test.internal.performance.InternalDimensions;
import org.eclipse.test.internal.performance.InternalPerformanceMeter;
import org.eclipse.test.internal.performance.data.DataPoint;
import org.eclipse.test.internal.performance.data.Dim;
import org.eclipse.test.internal.performance.data.Sample;
import org.eclipse.test.internal.performance.eval.StatisticsSession;
import org.eclipse.test.performance.PerformanceMeter;

/**
 * PerformanceMeterDecorator
 * 
 * This class extends the default PerformanceMeter functionality in order to display test results in a simple format.
 * 
 */
public class PerformanceMeterDecorator2 extends PerformanceMeter {
    /*
     * Formatting of time values
     */

    protected static class BasicTimeFormatter {
        /**
         * Formats a time value to provide a decent string display in a standard format.
         * 
         * @param dimension
         *            The Dim dimension type.
         * @param time
         *            The double value of the time reading.
         * @return The string formatted version of the value.
         */
        public String formatTime(final Dim dimension, final double time) {
            return dimension.getDisplayValue(time);
        }
    }

    protected static class AllInSecondsFormatter extends BasicTimeFormatter {

        private NumberFormat format;

        public AllInSecondsFormatter() {
            format = new DecimalFormat("#0.00s"); //$NON-NLS-1$
        }

        /*
        * (non-Javadoc)
        * @see com.ibm.team.repository.service.tests.generic.PerformanceMeterDecorator2.BasicTimeFormatter#formatTime(org.eclipse.test.internal.performance.data.Dim,
        * double)
        */
        public String formatTime(final Dim dimension, final double time) {
            // Time values are taken as milliseconds; for example, 1234 formats as "1.23s".
            return format.format(time / 1000);
        }
    }

    /*
     * Output suppression
     */

    protected static class NullOutputStream extends OutputStream {

        public void write(final byte[] arg0, final int arg1, final int arg2) throws IOException {
            // do nothing
        }

        public void write(final int arg0) {
            // do nothing
        }

    }

    private static PrintStream NULL_OUT = new PrintStream(new NullOutputStream());

    /**
     * Setting the system property test.basicTimeFormat to true uses the dimension's own display
     * format instead of seconds.
     */
    private static BasicTimeFormatter timeFormatter =
            Boolean.getBoolean("test.basicTimeFormat") ? new BasicTimeFormatter() : new AllInSecondsFormatter(); //$NON-NLS-1$

    /* Member data */

    private PerformanceMeter target;

    private int innerIterationCount = 1;

    /*
     * Construction/destruction
     */

    public PerformanceMeterDecorator2(final PerformanceMeter target) {
        super();

        this.target = target;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.test.performance.PerformanceMeter#commit()
     */
    public void commit() {

        // disable system out by swallowing output
        PrintStream sysOut = System.out;
        // The target's own report is written to System.out. It is swallowed here so that only the
        // table row below is printed. The finally block restores the stream even if commit throws.
        System.setOut(NULL_OUT);

        try {
            target.commit();
        } finally {
            System.setOut(sysOut);
        }

        /*
         * - current sample data is accessed but internals, to allow display below
         */
        Sample sample = ((InternalPerformanceMeter) target).getSample();

        // now output formatted information back to normal PrintStream
        printSample(sysOut, sample);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.test.performance.PerformanceMeter#dispose()
     */
    public void dispose() {
        target.dispose();
    }

    /**
     * Static, so the table header prints once per JVM across all decorators.
     */
    private static boolean headerPrinted = false;

    private void printHeader(final PrintStream ps) {
        if (headerPrinted) {
            return;
        }
        String local = System.getProperty("com.ibm.team.core.tests.repo",""); //$NON-NLS-1$
        String remote = System.getProperty("com.ibm.team.core.tests.repo2", ""); //$NON-NLS-1$
        // The mode message goes to System.out, while the header goes to ps.
        if (remote.equals("local")) { //$NON-NLS-1$
            System.out.println("Suite running in remote mode.");
        }
        else if (local.equals("local")) {
            System.out.println("Suite running in local mode.");
        } else {
            System.out.println("Suite running in unknown mode.");
        }
        ps.println("| *Scenario* | *Average Time* |");
        headerPrinted = true;
    }

    @SuppressWarnings("unchecked")
    private void printSample(final PrintStream ps, final Sample sample) {
        DataPoint[] dataPoints = (DataPoint[]) sample.getDataPoints();

        printHeader(ps);
        
        // only reading one of the supported dimensions to avoid multiple readouts per test
        Dim dimension = InternalDimensions.ELAPSED_PROCESS;
        
        String simpleScenarioName = sample.getScenarioID();
        int dotPosition = simpleScenarioName.lastIndexOf('.');
        // Keeps only the text after the last dot. A trailing dot leaves the name whole.
        if (dotPosition >= 0 && dotPosition < simpleScenarioName.length()-1)
            simpleScenarioName = simpleScenarioName.substring(dotPosition+1);

        ps.print("| ="+simpleScenarioName+"="); //$NON-NLS-1$ // //$NON-NLS-2$

        StatisticsSession session = new StatisticsSession(dataPoints);
        double average = session.getAverage(dimension);
        
        // The average covers a whole outer iteration, so it is divided by the inner count to give
        // time per test() call. For example, 500 ms with inner 5 reports 0.10s. An inner count of
        // zero gives an infinite or NaN result.
        ps.print("  |  "+ timeFormatter.formatTime(dimension, average/innerIterationCount)); //$NON-NLS-1$

        ps.println(" |"); //$NON-NLS-1$

    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.test.performance.PerformanceMeter#start()
     */
    public void start() {
        target.start();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.test.performance.PerformanceMeter#stop()
     */
    public void stop() {
        target.stop();
    }

    /**
     * Sets the number of inner-loop iterations that make up each run iteration. The reported test results will have this inner iteration effect compensated for when
     * reported to the output text stream.
     * 
     * @param inner
     *            The number of inner loop iterations per iteration.
     */
    public void setInnerLoopCount(final int inner) {
        this.innerIterationCount = inner;
    }
}
