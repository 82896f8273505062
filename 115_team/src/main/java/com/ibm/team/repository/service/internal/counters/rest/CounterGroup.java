package com.ibm.team.repository.service.internal.counters.rest;

import com.ibm.team.repository.service.internal.counters.IScenarioCounter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The counters of one group, by facet: first the facets of the counters recording all work, then
 * those of each scenario.
 */
public class CounterGroup {

    private final String name;

    private final CounterFacet[] facets;

    public CounterGroup(String name, CounterFacet[] facets) {
        this.name = name;
        this.facets = facets;
    }

    /**
     * @param scenarios the scenarios, in the order their facets are to be listed; counters of other
     *            scenarios are listed after them
     */
    public CounterGroup(String name, IScenarioCounter[] counters, String[] scenarios) {
        this.name = name;
        Map<String, CounterFacet> byKey = new LinkedHashMap<String, CounterFacet>();
        for (IScenarioCounter counter : counters) {
            String key = (counter.getScenario() == null ? "" : counter.getScenario()) + '\u0000' + counter.getFacet(); //$NON-NLS-1$
            CounterFacet facet = byKey.get(key);
            if (facet == null) {
                facet = new CounterFacet(counter.getFacet(), counter.getScenario());
                byKey.put(key, facet);
            }
            facet.addCounter(counter);
        }
        final List<String> order = scenarios == null ? new ArrayList<String>() : Arrays.asList(scenarios);
        List<CounterFacet> list = new ArrayList<CounterFacet>(byKey.values());
        java.util.Collections.sort(list, new java.util.Comparator<CounterFacet>() {
            public int compare(CounterFacet a, CounterFacet b) {
                int rc = rank(a.getScenario()) - rank(b.getScenario());
                return rc != 0 ? rc : CounterFacet.getComparator().compare(a, b);
            }

            private int rank(String scenario) {
                if (scenario == null) {
                    return -1;
                }
                int i = order.indexOf(scenario);
                return i < 0 ? order.size() : i;
            }
        });
        this.facets = list.toArray(new CounterFacet[list.size()]);
    }

    public String getName() {
        return this.name;
    }

    public CounterFacet[] getFacets() {
        return this.facets;
    }
}
