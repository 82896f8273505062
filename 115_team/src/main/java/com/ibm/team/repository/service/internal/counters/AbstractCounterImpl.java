package com.ibm.team.repository.service.internal.counters;

/**
 * Abstract base class for counter implementations.
 */
public abstract class AbstractCounterImpl implements IScenarioCounter {

    private String group;
    private String name;
    private String facet;
    private String scenario;
    private long lastUpdate;

    /** Creates abstract counter with empty initial values. */
    public AbstractCounterImpl() {
        // With null group, name and facet the counter cannot be put in a CounterManager, because
        // CounterKey hashes them.
        this(null, null, null, null);
    }

    /** Creates abstract counter with the given initial values. */
    public AbstractCounterImpl(String scenario, String group, String name, String facet) {
        this.scenario = scenario;
        this.group = group;
        this.name = name;
        this.facet = facet;
        // reset() runs before the subclass constructor body and field initializers. A subclass
        // reset must not rely on its own fields, and initializers run afterwards can overwrite
        // what it sets.
        reset();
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

    public String getScenario() {
        return this.scenario;
    }

    public abstract void reset();

    /**
     * @return a new, empty counter of the same kind, group, name and facet, for the given scenario
     */
    abstract AbstractCounterImpl newCounter(String forScenario);

    public long getLastUpdate() {
        return this.lastUpdate;
    }

    protected void setLastUpdate() {
        // Wall-clock milliseconds of the latest change.
        this.lastUpdate = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(getClass().getSimpleName());
        result.append(" (scenario: ").append(this.scenario);
        result.append(", group: ").append(this.group);
        result.append(", name: ").append(this.name);
        result.append(", facet: ").append(this.facet);
        result.append(", last updated: ").append(this.lastUpdate);
        result.append(')');
        return result.toString();
    }
}
