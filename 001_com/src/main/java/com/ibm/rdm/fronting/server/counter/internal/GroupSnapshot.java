/*
 * Holds a fixed copy of a counter group: public active and max-active figures plus a list of
 * counter snapshots that callers add one at a time. Queries scan that list for a key match or
 * collect distinct names, series and types, while snapshot returns this object instead of a new
 * copy.
 */
package com.ibm.rdm.fronting.server.counter.internal;

import com.ibm.rdm.fronting.server.counter.CounterKey;
import com.ibm.rdm.fronting.server.counter.ICounter;
import com.ibm.rdm.fronting.server.counter.ICounterGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class GroupSnapshot implements ICounterGroup {

	public volatile int active;
	public volatile int maxActive;

	private List<ICounter> snapshots = new ArrayList<ICounter>();
	public String name;
	
	/**
	 * Trims the list's capacity to its size and returns this for chaining; the cast holds because
	 * the private field is only ever set to an ArrayList.
	 */
	@SuppressWarnings("rawtypes")
	public GroupSnapshot pack() {
		((ArrayList)snapshots).trimToSize();
		return this;
	}

	public void addCounter(ICounter snapshot) {
		snapshots.add(snapshot);
	}

	public Collection<ICounter> getCounters() {
		return Collections.unmodifiableCollection(snapshots);
	}

	/**
	 * Builds a CounterKey and scans linearly, returning the first equal key or null if none
	 * matches.
	 */
	public <T extends ICounter> ICounter getExistingCounter(Class<T> counterType, String name, String series) {
		CounterKey key = new CounterKey(name,series,counterType);
		for(ICounter c:snapshots)
			if (key.equals(c.getKey()))
				return c;
		return null;
	}
	public int getGroupCurrentActive() {
		return active;
	}

	public int getGroupMaxActive() {
		return maxActive;
	}

	public String getName() {
		return name;
	}

	public Collection<String> getNames() {
		HashSet<String> names = new HashSet<String>();
		for(ICounter c:snapshots)
			names.add(c.getKey().name);
		return names;
	}

	public Collection<String> getSeries() {
		HashSet<String> series = new HashSet<String>();
		for(ICounter c:snapshots)
			series.add(c.getKey().series);
		return series;
	}

	@SuppressWarnings("unchecked")
	public Collection<Class<ICounter>> getTypes() {
		HashSet<Class<ICounter>> types = new HashSet<Class<ICounter>>();
		for(ICounter c:snapshots)
			types.add((Class<ICounter>)c.getKey().type);
		return types;
	}

	public void reset() {
		active = 0;
		maxActive = 0;
	}

	/**
	 * Resets each held counter and then empties the list, so later queries come back empty; the
	 * flag is ignored.
	 */
	public void resetCounters(boolean cumalative) {
		for(ICounter c:snapshots)
			c.reset();
		snapshots.clear();
	}

	public ICounterGroup snapshot(boolean reset, boolean cumalative) {
		return this;
	}
	
	public String toString() {
		return name;
	}
}
