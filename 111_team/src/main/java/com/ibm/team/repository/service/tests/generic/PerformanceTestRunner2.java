/*
 * Runs a subclass's test body under an Eclipse performance meter: in each of the outer runs it
 * calls setUp, times inner calls of test, then calls tearDown, so set-up work stays outside the
 * timing. The meter is wrapped in PerformanceMeterDecorator2 with the inner count, which divides
 * the reported average to give the time per test call. After all runs the result is committed and
 * checked with assertPerformance, and the meter is disposed even when a step throws.
 */
package com.ibm.team.repository.service.tests.generic;

import junit.framework.TestCase;

import org.eclipse.test.performance.Performance;

public abstract class PerformanceTestRunner2 {

    // Member data

    private String regressionReason;

    //
    // API
    //

    public void setRegressionReason(final String comment) {
        this.regressionReason = comment;
    }

    protected abstract void test() throws Exception;

    public final void run(final TestCase testCase, final int outer, final int inner) throws Exception {
        final Performance perf = Performance.getDefault();

        final String scenarioTag = getScenarioTag();
        // A scenario tag supplied by the subclass becomes part of the scenario ID; without one,
        // the ID comes from the test case alone.
        final String scenarioId = scenarioTag != null ? perf.getDefaultScenarioId(testCase, scenarioTag) : perf.getDefaultScenarioId(testCase);

        final PerformanceMeterDecorator2 meter = new PerformanceMeterDecorator2(perf.createPerformanceMeter(scenarioId));
        meter.setInnerLoopCount(inner);
        if (this.regressionReason != null) {
            perf.setComment(meter, 1, regressionReason);
        }
        try {
            for (int i = 0; i < outer; ++i) {
                setUp();

                meter.start();
                for (int j = 0; j < inner; ++j) {
                    test();
                }
                meter.stop();

                tearDown();
            }

            meter.commit();

            perf.assertPerformance(meter);
        } finally {
            meter.dispose();
        }
    }

    //
    // Subclass API
    //

    protected void setUp() throws Exception {
        /* no-op */
    }

    protected void tearDown() throws Exception {
        /* no-op */
    }

    protected String getScenarioTag() {
        return null;
    }
}
