/*
 * Forwards each call to the CounterManager returned by getManager. Every update also carries the
 * current thread's scenario name, so the manager records the change in the copy kept for that
 * scenario too. Creation, lookup and deletion pass straight through; argument checks, such as
 * rejecting a null group, name or facet, happen in the manager.
 */
package com.ibm.team.repository.service.internal.counters;

import com.ibm.team.jfs.app.scenario.internal.IScenarioTeamServiceContext.Scenario;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.TeamServiceContext;

/**
 * The counter service over {@link CounterManager#INSTANCE}. Updates are also recorded for the
 * scenario of the request running on the current thread.
 */
public class CounterService extends AbstractService implements ICounterService {

    /**
     * Every method goes through this, so overriding it moves the whole service onto another
     * manager.
     */
    protected CounterManager getManager() {
        return CounterManager.INSTANCE;
    }

    /**
     * @return the name of the current thread's scenario, or <code>null</code>
     */
    protected String getCurrentScenario() {
        // Read at each update, so each call records under the scenario of the request running at
        // that moment; a null name leaves only the main counter updated.
        Scenario scenario = TeamServiceContext.getCurrent().getScenario();
        return scenario == null ? null : scenario.getName();
    }

    /**
     * Returns the counter already registered under the same group, name and facet, if there is
     * one; if that counter is of another kind, the cast in the manager fails with
     * ClassCastException.
     */
    public IRangeCounter createRangeCounter(String group, String name, String facet) {
        return getManager().createRangeCounter(group, name, facet);
    }

    public IIntegralRangeCounter createIntegralRangeCounter(String group, String name, String facet) {
        return getManager().createIntegralRangeCounter(group, name, facet);
    }

    public IScalarCounter createScalarCounter(String group, String name, String facet) {
        return getManager().createScalarCounter(group, name, facet);
    }

    public ICounter getCounter(String group, String name, String facet) {
        return getManager().getCounter(group, name, facet);
    }

    public String[] getGroups() {
        return getManager().getGroups();
    }

    public String[] getScenarios() {
        return getManager().getScenarios();
    }

    public ICounter[] getCountersByGroup(String group) {
        return getManager().getCountersByGroup(group);
    }

    public ICounter[] getCountersByGroupAndScenario(String group, String scenario) {
        return getManager().getCountersByGroupAndScenario(group, scenario);
    }

    public IScenarioCounter[] getScenarioCountersByGroup(String group) {
        return getManager().getScenarioCountersByGroup(group);
    }

    public void updateCounter(IRangeCounter counter, double value) {
        getManager().updateCounter(counter, value, getCurrentScenario());
    }

    /**
     * Calls the manager's long overload of updateCounter; the different name only separates this
     * method from the double version.
     */
    public void updateIntegralRangeCounter(IIntegralRangeCounter counter, long value) {
        getManager().updateCounter(counter, value, getCurrentScenario());
    }

    public void incrementCounter(IScalarCounter counter, long count) {
        getManager().incrementCounter(counter, count, getCurrentScenario());
    }

    public void decrementCounter(IScalarCounter counter, long count) {
        getManager().decrementCounter(counter, count, getCurrentScenario());
    }

    /**
     * Deletes by group, name and facet, so the per-scenario copies are removed too.
     */
    public void deleteCounter(ICounter counter) {
        getManager().deleteCounter(counter);
    }
}
