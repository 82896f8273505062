package com.ibm.rdm.fronting.server.services.counters.internal;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * NameFacetMap provides access to counters through their name and facet. To use
 * NameFacetMap, construct one with the array of counters you want to access.
 * Then use the getNames and getFacets to find out what names and facets are
 * available. And use getCounter to lookup a counter by name and facet.
 */
public class NameFacetMap {
	
	private Map<NameFacetKey, ICounter> map = new HashMap<NameFacetKey, ICounter>();
	
	private String[] names;
	
	private String[] facets;
	
	/**
	 * Create and initialize a NameFacetMap from the specified array of counters.
	 * @param counters
	 */
	public NameFacetMap(ICounter[] counters) {
		// The sets collapse duplicate names and facets, giving one sorted entry each.
		final Set<String> nameSet = new HashSet<String>();
		final Set<String> facetSet = new HashSet<String>();
		for (ICounter counter : counters) {
			final String name = counter.getName();
			final String facet = counter.getFacet();
			
			nameSet.add(name);
			facetSet.add(facet);
			
			// Counters that share a name and facet but differ in group collide, and the later one
			// wins.
			map.put(new NameFacetKey(name, facet), counter);
		}
		// The arrays are sorted once here, so callers see names and facets in natural string
		// order.
		names = nameSet.toArray(new String[nameSet.size()]);
		facets = facetSet.toArray(new String[facetSet.size()]);
		Arrays.sort(names);
		Arrays.sort(facets);
	}
	
	/**
	 * Return the array of names in this map. No, it's not a copy.
	 * @return
	 */
	public String[] getNames() {
		return names;
	}
	
	/**
	 * Return the array of facets in this map. No, it's not a copy.
	 * @return
	 */
	public String[] getFacets() {
		return facets;
	}
	
	/**
	 * This method is not synchronized because the map itself should never be changed.
	 * @param name
	 * @param facet
	 * @return
	 */
	public ICounter getCounter(String name, String facet) {
		// A fresh key is built per lookup. This works because equality depends only on the name
		// and facet strings.
		return map.get(new NameFacetKey(name, facet));
	}

}
