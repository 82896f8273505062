/*
 * Immutable four-part key used in CounterManager's map and sorted for its listings. equals,
 * hashCode and compareTo agree: two keys are equal exactly when compareTo returns zero. The hash
 * is worked out once, in the constructor, from the same four fields.
 */
package com.ibm.team.repository.service.internal.counters;

/**
 * Key identifying a counter: scenario (none for the counter recording all work), group, name and
 * facet. Ordered by group, name, facet, then scenario (none first).
 */
public final class CounterKey implements Comparable<CounterKey> {

    private final String scenario;
    private final String group;
    private final String name;
    private final String facet;
    /**
     * Cached because the key never changes and is hashed on every map lookup.
     */
    private final int hashCode;

    public CounterKey(String scenario, String group, String name, String facet) {
        this.scenario = scenario;
        this.group = group;
        this.name = name;
        this.facet = facet;
        // group, name and facet must be non-null, or this throws NullPointerException; only
        // scenario may be null, and it counts as 0 in the hash.
        int h = group.hashCode();
        h = 31 * h + name.hashCode();
        h = 31 * h + facet.hashCode();
        h = 31 * h + (scenario == null ? 0 : scenario.hashCode());
        this.hashCode = h;
    }

    public CounterKey(IScenarioCounter counter) {
        this(counter.getScenario(), counter.getGroup(), counter.getName(), counter.getFacet());
    }

    public String getScenario() {
        return this.scenario;
    }

    public String getGroup() {
        return this.group;
    }

    public String getName() {
        return this.name;
    }

    public String getFacet() {
        return this.facet;
    }

    public int compareTo(CounterKey that) {
        int rc = this.group.compareTo(that.group);
        if (rc == 0) {
            rc = this.name.compareTo(that.name);
        }
        if (rc == 0) {
            rc = this.facet.compareTo(that.facet);
        }
        // The reference test skips this branch when both scenarios are null; two equal but
        // distinct strings reach compareTo and still give 0. Example: (null, db, q, t) sorts
        // before (s1, db, q, t) because a null scenario yields -1.
        if (rc == 0 && this.scenario != that.scenario) {
            if (this.scenario == null) {
                rc = -1;
            } else if (that.scenario == null) {
                rc = 1;
            } else {
                rc = this.scenario.compareTo(that.scenario);
            }
        }
        return rc;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof CounterKey)) {
            return false;
        }
        CounterKey that = (CounterKey) object;
        // Comparing the cached hashes first rejects most unequal keys without any string
        // comparison.
        return this.hashCode == that.hashCode && this.group.equals(that.group) && this.name.equals(that.name)
                && this.facet.equals(that.facet)
                && (this.scenario == null ? that.scenario == null : this.scenario.equals(that.scenario));
    }

    @Override
    public int hashCode() {
        return this.hashCode;
    }
}
