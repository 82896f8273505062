package com.ibm.team.repository.service.internal.counters;

/**
 * A well-known place to register counters and to read their values. A counter is created once per
 * group, name and facet; updates made while a scenario runs are also recorded per scenario.
 */
public interface ICounterService {

    /**
     * A counter is created once per group, name and facet.
     */
    IRangeCounter createRangeCounter(String group, String name, String facet);

    /**
     * A counter is created once per group, name and facet. Samples are longs.
     */
    IIntegralRangeCounter createIntegralRangeCounter(String group, String name, String facet);

    IScalarCounter createScalarCounter(String group, String name, String facet);

    /**
     * @return the counter, or <code>null</code> if none was created with these values
     */
    ICounter getCounter(String group, String name, String facet);

    /**
     * @return the groups of all counters, sorted
     */
    String[] getGroups();

    /**
     * @return the names of the scenarios that have counters, sorted
     */
    String[] getScenarios();

    /**
     * @return the counters of the group (those recording all work)
     */
    ICounter[] getCountersByGroup(String group);

    /**
     * @return the counters of the group recorded in the scenario
     */
    ICounter[] getCountersByGroupAndScenario(String group, String scenario);

    /**
     * @return the counters of the group, those recording all work and those recorded per scenario
     */
    IScenarioCounter[] getScenarioCountersByGroup(String group);

    /**
     * Adds a sample; ignored for a <code>null</code> counter.
     */
    void updateCounter(IRangeCounter counter, double value);

    /**
     * Adds an integral sample. A negative value takes a sample back out rather than adding one.
     */
    void updateIntegralRangeCounter(IIntegralRangeCounter counter, long value);

    /**
     * Adds count to the value. The minimum and maximum widen when the new value passes them.
     */
    void incrementCounter(IScalarCounter counter, long count);

    /**
     * Subtracts count from the value. The minimum and maximum widen as with increment.
     */
    void decrementCounter(IScalarCounter counter, long count);

    /**
     * Removes the counter (and its per-scenario copies).
     */
    void deleteCounter(ICounter counter);
}
