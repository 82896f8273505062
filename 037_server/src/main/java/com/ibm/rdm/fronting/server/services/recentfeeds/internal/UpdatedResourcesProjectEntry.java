/*
 * Caches one project's recent entries as a list ordered newest first, capped at 100, alongside a
 * map keyed by each entry's URL that keeps URLs unique. init restricts a subclass query to a given
 * set of resource URLs and appends the results in query order. It logs and swallows query
 * failures, so the entry is still marked initialized. addEntry moves or inserts at the front and
 * trims the tail, and deleteEntry removes by URL. The ETag can be copied from a response header.
 */
package com.ibm.rdm.fronting.server.services.recentfeeds.internal;

import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceInternal;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;

abstract class UpdatedResourcesProjectEntry<E> {

    private static final int MAX_RECENT_ENTRIES = 100;

    /**
     * @param strings
     * @return a new string that joins the strings with '\n'.
     */
    protected final static String toString(String ... strings) {
        // No separator follows the last string: ("a", "b") gives "a\nb".
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < strings.length; i++) {
            buffer.append(strings[i]);
            if (i != strings.length - 1) {
                buffer.append('\n');            
            }
        }
        return buffer.toString();
    }

    private String eTag = null;
	
	
	/**
	 * init sets this flag on every normal return, including when there are no hits or a failure
	 * was swallowed.
	 */
	private boolean isInitialized = false;
	
    private static Log logger = LogFactory.getLog(UpdatedResourcesProjectEntry.class);
	/**
	 * entryList and entryMap always hold the same entries; the list order is newest first.
	 */
	protected LinkedList<E> entryList = new LinkedList<E>();

	protected Map<String, E> entryMap = new HashMap<String, E>();

	protected String projectUrl;


	protected UpdatedResourcesProjectEntry(String projectUrl) {
		this.projectUrl = projectUrl;
	}
	
	protected abstract String getInitialEntriesQuery();

	/**
	 * Return the number of days modified. This query that uses this is: gets
	 * all the entries where modified date is within getDaysModifiedSince()s.
	 * 
	 * @return 30, return 30 if the query is get all the entries that have been
	 *         modified in the last 30 days
	 */
	protected abstract int getDaysModifiedSince();
	
	public boolean isInitialized() {
		return isInitialized;
	}


	/**
	 * With null or empty hits, no query runs and the entry becomes initialized with no contents.
	 */
	public void init(IInternalHttpServiceExecutionContext context, List<String> resourceHits) throws Exception {
		if (resourceHits != null && resourceHits.size() > 0) {

			try {
				String initialEntriesQuery = getInitialEntriesQuery();

				Iterator<String> resources = resourceHits.iterator();
				if (!resources.hasNext()) {
					isInitialized = true;
					return;
				}
				String nextRes = resources.next();
				StringBuffer filter = new StringBuffer();
				// For hits [u1, u2] this builds FILTER (?resource IN (<u1>,<u2>)), which replaces
				// the query's placeholder.
				filter.append("FILTER (?resource IN (<")
						.append(nextRes).append(">");

				while (resources.hasNext()) {
					filter.append(",<");
					filter.append(resources.next());
					filter.append(">");
				}
				filter.append("))");

				Map<String, String[]> paramMap = new HashMap<String, String[]>();

				// The project URL is URL-encoded in UTF-8 as the context parameter; a baseline
				// parameter is added only when the subclass reports a baseline entry.
				paramMap.put(QueryServiceInternal.CONTEXT_PARAM,
						new String[] { URLEncoder.encode(projectUrl, "UTF-8") });
				if (isEntryForBaseline()) {
					paramMap.put(
							"baseline",
							new String[] { URLEncoder
									.encode(getBaselineUrl(), "UTF-8") });
				}

                QueryResults queryResults = null;

                logger.debug("Executing the query with filter clause of " + filter);
                // If there is an exception while getting the recent feeds from arbor then lets ignore it and still maintain the data as empty. 
                queryResults=QueryServiceUtil.querySparql(initialEntriesQuery.replace("${FILTER_FOR_RESOURCES_IN}", filter),
                                context, paramMap, true, true);

				if (queryResults != null && queryResults.getResults() != null) {
					for (Result result : queryResults.getResults()) {
						E entry = createEntry(result);
						// When a URL appears in several rows, the first row wins and later ones
						// are skipped.
						if (!entryMap.containsKey(getUrl(entry))) {
							entryList.addLast(entry);
							entryMap.put(getUrl(entry), entry);
						}
					}
				}
			} catch (Exception e) {
				logger.error(
						"Exception occurred while getting the recent resources details",
						e);
			}
		}
		isInitialized = true;
	}
	
	
	
	protected abstract E createEntry(Result result);
	
	protected boolean isEntryForBaseline() {
		return false;
	}

	protected String getBaselineUrl() {
		return null;
	}
	
	/**
	 * A null entry is ignored. An existing URL is removed first, so re-adding it moves it to the
	 * front without growing the list. Example: with 100 entries, a new URL makes 101, and the
	 * oldest entry is dropped from both the list and the map.
	 */
	void addEntry(E entry, IInternalServiceExecutionContext context) {
		if (entry != null) {
			String url = getUrl(entry);
			E  existingEntry = entryMap.get(url);
			
			if (existingEntry != null) {
				entryMap.remove(url);
				entryList.remove(existingEntry);
			}
		
			entryList.addFirst(entry);
			
         /*
          * If currently there are 101 entries then remove the last entry and
          * reset to 100.
          */
			if (entryList.size() == MAX_RECENT_ENTRIES + 1) {
				E removed = entryList.removeLast();
				entryMap.remove(getUrl(removed));
			}
		
			entryMap.put(url, entry);
		}
	}
	
	protected abstract String getUrl(E entry);

	
	/**
	 * Unknown URLs are a no-op.
	 */
	void deleteEntry(String url,IInternalServiceExecutionContext context) {
		E existingEntry = entryMap.get(url);

		if (existingEntry != null) {
			entryMap.remove(url);
			entryList.remove(existingEntry);
		}
	}
	
	 /**
	  * Reads named bindings from one query result row; a missing binding yields null. The
	  * attribute-definition overloads use the local name of the attribute's resource as the
	  * binding name.
	  */
	 protected static abstract class QueryResultCreateEntryHelper {
	        private Result result;

	        public QueryResultCreateEntryHelper(Result result) {
	            this.result = result;
	        }
	        
	        protected String getStringProperty(RRMType.WellKnownAttributeDefinition attrDef) {
	            return getStringProperty(attrDef.getResource().getLocalName());
	        }
	        
	        protected String getStringProperty(String propertyName) {
	            Binding bindingByName = result.getBindingByName(propertyName);
	            if (bindingByName != null) {
	                return bindingByName.getLiteral().getContent();
	            }
	            return null;
	        }
	        protected String getUrlProperty(RRMType.WellKnownAttributeDefinition attrDef) {
	            return getUrlProperty(attrDef.getResource().getLocalName());
	        }
	        
	        protected String getUrlProperty(String propertyName) {
	            Binding bindingByName = result.getBindingByName(propertyName);
	            if (bindingByName != null) {
	                return bindingByName.getUri();
	            }
	            return null;
	        }
	    }

	/**
	 * Returns a read-only view backed by entryList, so later additions and removals show through
	 * it.
	 */
	public List<E> getEntryList() {
		return Collections.unmodifiableList(entryList);
	}
	protected void setETag(String eTag) {
		this.eTag = eTag;
	}
	
	/**
	 * The stored ETag changes only when the response carries an ETag header; otherwise the
	 * previous value is kept.
	 */
	protected void setETag(IInternalHttpServiceExecutionContext context) {
		Header firstHeader = context.getResponse().getFirstHeader("ETag");
		if (firstHeader != null) {
			setETag(firstHeader.getValue());
		}
	}
	
	public String getETag() {
		return this.eTag;
	}	
}
