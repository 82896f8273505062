package com.ibm.team.repository.service.internal.counters;

/**
 * A counter is identified by its group, name and facet (and, for the copies kept per scenario,
 * by its scenario). getLastUpdate reports the time of the last change.
 */
public interface ICounter {

    public String getGroup();

    public String getName();

    public String getFacet();

    /**
     * This is the time of the last change. A reset also sets it.
     */
    public long getLastUpdate();
}
