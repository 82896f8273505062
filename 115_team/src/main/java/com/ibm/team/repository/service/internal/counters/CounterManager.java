package com.ibm.team.repository.service.internal.counters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Registry of counters. A counter is created once per group, name and facet and shared by all who
 * ask for it. Updates made while a scenario runs are also recorded in a copy of the counter kept
 * for that scenario.
 */
public class CounterManager {

    /**
     * Two independent registries. A counter created in one is not visible in the other.
     */
    public static final CounterManager INSTANCE = new CounterManager();
    public static final CounterManager CACHE_INSTANCE = new CounterManager();

    /**
     * One map holds both the counters recording all work (null scenario) and their per-scenario
     * copies, told apart by the key's scenario.
     */
    private final ConcurrentMap<CounterKey, AbstractCounterImpl> counters = new ConcurrentHashMap<CounterKey, AbstractCounterImpl>();

    public IRangeCounter createRangeCounter(String group, String name, String facet) {
        // If the key is taken, the new counter is dropped and the registered one is returned, so
        // two calls with the same group, name and facet give the same instance. If a counter of
        // another kind holds the key, the cast throws ClassCastException.
        return (IRangeCounter) create(new RangeCounterImpl(null, check(group, "group"), check(name, "name"), check(facet, "facet"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    public IIntegralRangeCounter createIntegralRangeCounter(String group, String name, String facet) {
        return (IIntegralRangeCounter) create(new IntegralRangeCounterImpl(null, check(group, "group"), check(name, "name"), check(facet, "facet"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    public IScalarCounter createScalarCounter(String group, String name, String facet) {
        return (IScalarCounter) create(new ScalarCounterImpl(null, check(group, "group"), check(name, "name"), check(facet, "facet"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    private static String check(String value, String what) {
        if (value == null) {
            // Rejected here because CounterKey would otherwise fail with a bare
            // NullPointerException.
            throw new IllegalArgumentException(what + " is null"); //$NON-NLS-1$
        }
        return value;
    }

    /**
     * Registers the counter unless one is registered under its key; returns the registered one.
     * 
     * @throws ClassCastException (by the callers) if the key holds a counter of another kind
     */
    private AbstractCounterImpl create(AbstractCounterImpl counter) {
        CounterKey key = new CounterKey(counter);
        AbstractCounterImpl old = this.counters.putIfAbsent(key, counter);
        return old == null ? counter : old;
    }

    /**
     * @return the counter recording all work with the given group, name and facet, or
     *         <code>null</code>
     */
    public ICounter getCounter(String group, String name, String facet) {
        // This returns a counter of any kind, but never a per-scenario copy.
        return this.counters.get(new CounterKey(null, check(group, "group"), check(name, "name"), check(facet, "facet"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * @return the counters recording all work, sorted by group, name and facet
     */
    public ICounter[] getAllCounters() {
        return select(null, null, false).toArray(new ICounter[0]);
    }

    /**
     * @return the counters of the group recording all work, sorted by name and facet
     */
    public ICounter[] getCountersByGroup(String group) {
        return select(check(group, "group"), null, false).toArray(new ICounter[0]); //$NON-NLS-1$
    }

    /**
     * @return the counters of the group kept for the scenario, sorted by name and facet
     */
    public ICounter[] getCountersByGroupAndScenario(String group, String scenario) {
        return select(check(group, "group"), check(scenario, "scenario"), false).toArray(new ICounter[0]); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * @return all counters of the group: those recording all work and those kept per scenario
     */
    public IScenarioCounter[] getScenarioCountersByGroup(String group) {
        return select(check(group, "group"), null, true).toArray(new IScenarioCounter[0]); //$NON-NLS-1$
    }

    private List<AbstractCounterImpl> select(String group, String scenario, boolean allScenarios) {
        // The keys are copied and sorted so the order stays stable while other threads add
        // counters.
        CounterKey[] keys = this.counters.keySet().toArray(new CounterKey[0]);
        Arrays.sort(keys);
        List<AbstractCounterImpl> result = new ArrayList<AbstractCounterImpl>();
        for (CounterKey key : keys) {
            if (group != null && !group.equals(key.getGroup())) {
                continue;
            }
            // With allScenarios the scenario argument is ignored. Otherwise a null scenario
            // selects only the counters recording all work, and a named one selects only that
            // scenario's copies.
            if (!allScenarios && (scenario == null ? key.getScenario() != null : !scenario.equals(key.getScenario()))) {
                continue;
            }
            AbstractCounterImpl counter = this.counters.get(key);
            // A counter deleted after the keys were copied is skipped.
            if (counter != null) {
                result.add(counter);
            }
        }
        return result;
    }

    /**
     * @return the groups of all counters, sorted
     */
    public String[] getGroups() {
        Set<String> groups = new TreeSet<String>();
        // Groups of per-scenario copies count too.
        for (CounterKey key : this.counters.keySet()) {
            groups.add(key.getGroup());
        }
        return groups.toArray(new String[groups.size()]);
    }

    /**
     * @return the scenarios that have counters, sorted
     */
    public String[] getScenarios() {
        Set<String> scenarios = new TreeSet<String>();
        for (CounterKey key : this.counters.keySet()) {
            if (key.getScenario() != null) {
                scenarios.add(key.getScenario());
            }
        }
        return scenarios.toArray(new String[scenarios.size()]);
    }

    /**
     * The copy of the counter kept for the scenario, created on first use; <code>null</code> when
     * no scenario is given.
     */
    private AbstractCounterImpl forScenario(AbstractCounterImpl counter, String scenario) {
        // A counter that is itself a copy never gets a copy of its own.
        if (scenario == null || counter.getScenario() != null) {
            return null;
        }
        CounterKey key = new CounterKey(scenario, counter.getGroup(), counter.getName(), counter.getFacet());
        // Looking up first means the usual path creates no object. putIfAbsent settles a race
        // between two threads creating the same copy, and the losing thread's counter is
        // discarded.
        AbstractCounterImpl copy = this.counters.get(key);
        if (copy == null) {
            // The copy is kept in this manager's registry, even when the counter came from the
            // other manager.
            AbstractCounterImpl created = counter.newCounter(scenario);
            copy = this.counters.putIfAbsent(key, created);
            if (copy == null) {
                copy = created;
            }
        }
        return copy;
    }

    /**
     * Adds a sample to the counter; ignored if the counter is <code>null</code>.
     */
    public void updateCounter(IRangeCounter counter, double value) {
        updateCounter(counter, value, null);
    }

    /**
     * Adds a sample to the counter and to its copy for the scenario (if one is given).
     */
    public void updateCounter(IRangeCounter counter, double value, String scenario) {
        if (counter == null) {
            return;
        }
        // Only counters made by a CounterManager can be updated; any other implementation of the
        // interface throws ClassCastException here.
        RangeCounterImpl impl = (RangeCounterImpl) counter;
        impl.update(value);
        // The all-work counter is updated before the copy, and not atomically with it, so a reader
        // can briefly see them differ.
        RangeCounterImpl copy = (RangeCounterImpl) forScenario(impl, scenario);
        if (copy != null) {
            copy.update(value);
        }
    }

    public void updateCounter(IIntegralRangeCounter counter, long value) {
        updateCounter(counter, value, null);
    }

    public void updateCounter(IIntegralRangeCounter counter, long value, String scenario) {
        if (counter == null) {
            return;
        }
        IntegralRangeCounterImpl impl = (IntegralRangeCounterImpl) counter;
        impl.update(value);
        IntegralRangeCounterImpl copy = (IntegralRangeCounterImpl) forScenario(impl, scenario);
        if (copy != null) {
            copy.update(value);
        }
    }

    public void incrementCounter(IScalarCounter counter, long count) {
        incrementCounter(counter, count, null);
    }

    public void incrementCounter(IScalarCounter counter, long count, String scenario) {
        if (counter == null) {
            return;
        }
        ScalarCounterImpl impl = (ScalarCounterImpl) counter;
        impl.increment(count);
        ScalarCounterImpl copy = (ScalarCounterImpl) forScenario(impl, scenario);
        if (copy != null) {
            copy.increment(count);
        }
    }

    public void decrementCounter(IScalarCounter counter, long count) {
        decrementCounter(counter, count, null);
    }

    public void decrementCounter(IScalarCounter counter, long count, String scenario) {
        if (counter == null) {
            return;
        }
        ScalarCounterImpl impl = (ScalarCounterImpl) counter;
        impl.decrement(count);
        ScalarCounterImpl copy = (ScalarCounterImpl) forScenario(impl, scenario);
        if (copy != null) {
            copy.decrement(count);
        }
    }

    /**
     * Resets every counter, the per-scenario copies included.
     */
    public void resetAllCounters() {
        // The values view is weakly consistent, so counters added during the loop may or may not
        // be reset.
        for (AbstractCounterImpl counter : this.counters.values()) {
            counter.reset();
        }
    }

    /**
     * Removes the counter and its per-scenario copies.
     */
    public void deleteCounter(ICounter counter) {
        // Matching ignores the scenario, so the all-work counter and every copy are removed.
        // ConcurrentHashMap supports removing through this iterator. A holder of the counter can
        // still update it, but it is no longer listed. Updating it with a scenario registers a new
        // copy, and a later create call makes a new counter.
        for (Iterator<Map.Entry<CounterKey, AbstractCounterImpl>> it = this.counters.entrySet().iterator(); it.hasNext();) {
            CounterKey key = it.next().getKey();
            if (key.getGroup().equals(counter.getGroup()) && key.getName().equals(counter.getName())
                    && key.getFacet().equals(counter.getFacet())) {
                it.remove();
            }
        }
    }
}
