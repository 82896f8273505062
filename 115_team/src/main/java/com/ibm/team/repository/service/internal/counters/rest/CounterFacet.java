package com.ibm.team.repository.service.internal.counters.rest;

import com.ibm.team.repository.service.internal.counters.ICounter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The counters of one facet of a group, those recording all work (no scenario) or those of one
 * scenario.
 */
public class CounterFacet {

    private static final Comparator<CounterFacet> COMPARATOR = new Comparator<CounterFacet>() {
        public int compare(CounterFacet a, CounterFacet b) {
            // The scenario decides first, with null before any name. The facet name breaks ties.
            int rc = compareScenarios(a.getScenario(), b.getScenario());
            return rc != 0 ? rc : a.getName().compareTo(b.getName());
        }
    };

    private final String name;

    private final String scenario;

    /**
     * The list keeps counters in the order they were added.
     */
    private final List<ICounter> counters = new ArrayList<ICounter>();

    public CounterFacet(String name, String scenario) {
        this.name = name;
        this.scenario = scenario;
    }

    public String getName() {
        return this.name;
    }

    /**
     * @return the scenario, or <code>null</code> for the counters recording all work
     */
    public String getScenario() {
        return this.scenario;
    }

    public void addCounter(ICounter counter) {
        this.counters.add(counter);
    }

    /**
     * This returns a new array, so later addCounter calls do not change it.
     */
    public ICounter[] getCounters() {
        return this.counters.toArray(new ICounter[this.counters.size()]);
    }

    /**
     * A null scenario sorts before every named scenario. Names compare in natural String order.
     */
    static int compareScenarios(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareTo(b);
    }

    /**
     * @return orders facets by scenario (none first), then name
     */
    public static Comparator<CounterFacet> getComparator() {
        return COMPARATOR;
    }
}
