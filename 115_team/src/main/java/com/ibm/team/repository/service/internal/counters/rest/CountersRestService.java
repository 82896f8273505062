/*
 * Serves the internal counters held by ICounterService as REST resources. The root lists a link
 * per group, /all builds every group, the group and facet paths filter a group's scenario
 * counters, and the scenario paths collect one scenario's counters into CounterFacet objects
 * sorted by their comparator. The two filters named in the annotation turn Long and Double values
 * into strings through one shared NumberFormat. A lookup that finds no matching counters returns
 * null.
 */
package com.ibm.team.repository.service.internal.counters.rest;

import com.ibm.juno.core.filter.PojoFilter;
import com.ibm.juno.core.serializer.SerializeException;
import com.ibm.juno.server.RestRequest;
import com.ibm.juno.server.annotation.Property;
import com.ibm.juno.server.annotation.RestMethod;
import com.ibm.juno.server.annotation.RestResource;
import com.ibm.juno.server.converters.Traversable;
import com.ibm.juno.server.labels.ResourceOptions;
import com.ibm.team.repository.service.JazzDefaultRestResource;
import com.ibm.team.repository.service.internal.counters.ICounter;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IScenarioCounter;

import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * REST resource exposing the internal counters, grouped by group, scenario and facet.
 */
@RestResource(path = "/internalCounters", messages = "CountersRestService", properties = {
		@Property(name = "RestServlet.allowMethodParam", value = "true"),
		@Property(name = "HtmlDocSerializer.links", value = "{options:'?method=OPTIONS',all:'all'}"),
		@Property(name = "HtmlSerializer.title", value = "$L{title}"),
		@Property(name = "BeanContext.beanClassVisibility", value = "DEFAULT") }, converters = { Traversable.class }, filters = {
		CountersRestService.LongFilter.class, CountersRestService.DoubleFilter.class })
public class CountersRestService extends JazzDefaultRestResource
		implements ICountersRestService {
	
	// Formats Double values with the shared FORMAT; the call locks FORMAT because NumberFormat is
	// not safe for concurrent use, and LongFilter takes the same lock.
	public static class DoubleFilter extends PojoFilter<Double, String> {
		@Override
		public String filter(final Double object) throws SerializeException {
			synchronized (FORMAT) {
				return FORMAT.format(object);
			}
		}
	}
	// Same as DoubleFilter but for Long values, locking the same shared FORMAT.
	public static class LongFilter extends PojoFilter<Long, String> {
		@Override
		public String filter(final Long object) throws SerializeException {
			synchronized (FORMAT) {
				return FORMAT.format(object);
			}
		}
	}
	
	// Default-locale formatter shared by both filters; every use must hold its monitor.
	private final static NumberFormat FORMAT = NumberFormat.getInstance();

	private static final long serialVersionUID = 1L;

	@RestMethod(name = "GET", path = "/", rc = 200)
    public List<CounterLink> getAllCounterLinks(RestRequest req) throws Exception {
        List<CounterLink> links = new ArrayList<CounterLink>(1);

        String[] groups = getCounterService().getGroups();
        
        // Provide a link to each group, using its URL-encoded name.
        for (String group : groups) {
			// Encoding keeps a group name with spaces or slashes as one path segment; URLEncoder
			// turns "Number of logins" into "Number+of+logins".
			String encodedGroup = URLEncoder.encode(group, "UTF-8"); //$NON-NLS-1$
			links.add(new CounterLink(group, "internalCounters/" + encodedGroup));
		}
        
        // Sorting makes the link order independent of the order getGroups returns.
        Collections.sort(links, CounterLink.getComparator());

        return links;
    }
	
	 @RestMethod(name = "GET", path = "/all", rc = 200)
    public List<CounterGroup> getAllCounters() throws Exception {
    	final String[] groups = getCounterService().getGroups();
    	// Scenarios are fetched once and handed to every CounterGroup built in the loop.
    	final String[] scenarios = getCounterService().getScenarios();
    	final List<CounterGroup> groupList = new ArrayList<CounterGroup>(groups.length);
    	for (String group : groups) {
			IScenarioCounter[] counters = getCounterService().getScenarioCountersByGroup(group);
			groupList.add(new CounterGroup(group, counters, scenarios));
		}
    	return groupList;
    }
    
    @RestMethod(name = "GET", path = "/{group}", rc = 200)
    public CounterGroup getCounterGroup(final String group) throws Exception {
    	final IScenarioCounter[] counters = getCounterService().getScenarioCountersByGroup(group);
    	
    	if (counters.length == 0) return null; // A non-existent group was given in the request
    	
    	return new CounterGroup(group, counters, getCounterService().getScenarios());
    }

    @RestMethod(name = "GET", path = "/{group}/{facet}/*", rc = 200)
    public CounterGroup getCounterFacet(final String group, final String facetName) throws Exception {
    	final IScenarioCounter[] counters = getCounterService().getScenarioCountersByGroup(group);
    	
    	if (counters.length == 0) return null; // A non-existent group was given in the request
    	
    	final ArrayList<IScenarioCounter> filtered = new ArrayList<IScenarioCounter>();

    	for (IScenarioCounter counter : counters) {
    		if (facetName.equals(counter.getFacet())) {
				filtered.add(counter);
			}
		}
    	// The group exists but no counter carries the requested facet, so the result is null, as
    	// for an unknown group.
    	if (filtered.isEmpty()) return null;
    	return new CounterGroup(group, filtered.toArray(new IScenarioCounter[filtered.size()]), getCounterService().getScenarios());
    }
        
    @RestMethod(name = "GET", path = "/{scenario}/{group}/{facet}/*", rc = 200)
    public CounterFacet getScenarioCounterFacet(final String scenarioName, final String group, final String facetName) throws Exception {
    	// Only counters for this group and scenario pair come back; an empty array means either
    	// name is unknown.
    	final ICounter[] counters = getCounterService().getCountersByGroupAndScenario(group, scenarioName);
    	
    	if (counters.length == 0) return null;
    	
    	final CounterFacet facet = new CounterFacet(facetName, scenarioName);
    	for (final ICounter counter : counters) {
    		if (facetName.equals(counter.getFacet())) {
    			facet.addCounter(counter);
    		}
    	}
    	// Empty when no counter of this group and scenario has the requested facet.
    	if (facet.getCounters().length == 0) return null;
    	return facet;
    }
    
    @RestMethod(name = "GET", path = "/{scenario}/{group}/*", rc = 200)
    public CounterGroup getScenarioCounterGroup(final String scenarioName, final String group) throws Exception {
    	final ICounter[] counters = getCounterService().getCountersByGroupAndScenario(group, scenarioName);
    	
    	if (counters.length == 0) return null; // A non-existent group was given in the request
    	
    	// Sizes the map so that, at HashMap's default 0.75 load factor, one entry per counter fits
    	// without rehashing; 6 counters give 6*4/3+1 = 9.
    	final int mapSize = (counters.length * 4 / 3 + 1);
    	HashMap<String, CounterFacet> facetMap = new HashMap<String, CounterFacet>(mapSize);
		for (ICounter counter : counters) {
			// Counters sharing a facet name go into one CounterFacet, created the first time that
			// name is seen.
			CounterFacet facet = facetMap.get(counter.getFacet());
			if (facet == null) {
				facet = new CounterFacet(counter.getFacet(), scenarioName);
				facetMap.put(counter.getFacet(), facet);
			}
			facet.addCounter(counter);
		}
		CounterFacet[] facets = facetMap.values().toArray(new CounterFacet[facetMap.values().size()]);
		// HashMap values have no defined order, so sorting gives repeatable output.
		Arrays.sort(facets, CounterFacet.getComparator());
    	return new CounterGroup(group, facets);
    }
    
    @RestMethod(name = "OPTIONS", path = "/*")
    public ResourceOptions doOptions(RestRequest req) {
        // Answers OPTIONS for any path under the resource, which the HTML "options" link reaches
        // through the allowed method parameter.
        return new ResourceOptions(this, req);
    }

	private ICounterService getCounterService() {
		return getService(ICounterService.class);
	}

}
