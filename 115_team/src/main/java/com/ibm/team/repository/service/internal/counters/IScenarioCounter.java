package com.ibm.team.repository.service.internal.counters;

/**
 * A counter together with the scenario it was recorded in.
 */
public interface IScenarioCounter extends ICounter {

    /**
     * @return the name of the scenario whose work this counter records, or <code>null</code> for the
     *         counter that records all work
     */
    public String getScenario();
}
