package com.ibm.team.repository.service.internal.counters.contentservice;

import com.ibm.team.repository.service.internal.counters.ICounter;
import com.ibm.team.repository.service.internal.counters.IScenarioCounter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Access to the counters of one group through scenario, name and facet. Construct one with the
 * counters to look at; getScenarios, getNames and getFacets tell what is there (sorted), getCounter
 * looks a counter up. The two-argument getCounter finds the counters that record all work (no
 * scenario).
 */
public class NameFacetMap {

    private final Map<String, ICounter> map = new HashMap<String, ICounter>();

    private final String[] names;

    private final String[] facets;

    private final String[] scenarios;

    private final Map<String, String[]> namesByScenario = new HashMap<String, String[]>();

    public NameFacetMap(IScenarioCounter[] counters) {
        Set<String> nameSet = new TreeSet<String>();
        Set<String> facetSet = new TreeSet<String>();
        Map<String, Set<String>> scenarioNames = new HashMap<String, Set<String>>();
        for (IScenarioCounter counter : counters) {
            String scenario = counter.getScenario();
            facetSet.add(counter.getFacet());
            if (scenario == null) {
                nameSet.add(counter.getName());
            } else {
                Set<String> set = scenarioNames.get(scenario);
                if (set == null) {
                    set = new TreeSet<String>();
                    scenarioNames.put(scenario, set);
                }
                set.add(counter.getName());
            }
            this.map.put(key(scenario, counter.getName(), counter.getFacet()), counter);
        }
        this.names = nameSet.toArray(new String[nameSet.size()]);
        this.facets = facetSet.toArray(new String[facetSet.size()]);
        Set<String> scenarioSet = new TreeSet<String>(scenarioNames.keySet());
        this.scenarios = scenarioSet.toArray(new String[scenarioSet.size()]);
        for (Map.Entry<String, Set<String>> entry : scenarioNames.entrySet()) {
            this.namesByScenario.put(entry.getKey(), entry.getValue().toArray(new String[entry.getValue().size()]));
        }
    }

    private static String key(String scenario, String name, String facet) {
        // the parts are joined with a character that does not occur in them
        return (scenario == null ? "" : scenario) + '\u0000' + name + '\u0000' + facet; //$NON-NLS-1$
    }

    /**
     * @return the names of the counters that record all work (not a copy)
     */
    public String[] getNames() {
        return this.names;
    }

    /**
     * @return the names of the counters recorded in the scenario
     */
    public String[] getNames(String scenario) {
        String[] result = this.namesByScenario.get(scenario);
        return result == null ? new String[0] : result;
    }

    /**
     * @return the facets of all counters (not a copy)
     */
    public String[] getFacets() {
        return this.facets;
    }

    /**
     * @return the scenarios that have counters (not a copy)
     */
    public String[] getScenarios() {
        return this.scenarios;
    }

    public ICounter getCounter(String name, String facet) {
        return this.map.get(key(null, name, facet));
    }

    public ICounter getCounter(String scenario, String name, String facet) {
        return this.map.get(key(scenario, name, facet));
    }
}
