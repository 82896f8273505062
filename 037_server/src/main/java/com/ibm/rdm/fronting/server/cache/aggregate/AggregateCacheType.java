package com.ibm.rdm.fronting.server.cache.aggregate;

import com.ibm.rdm.fronting.server.cache.ICacheEntry;
import com.ibm.rdm.fronting.server.cache.ICacheType;
import com.ibm.rdm.fronting.server.cache.aggregate.IAggregateCacheEntry.AggregateElement;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.tags.internal.TagServiceUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.team.jfs.app.query.InvalidQuerySyntax;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.LogFactory;

/**
 * Class defining an aggregate cache usage and validation. 
 */
public class AggregateCacheType implements ICacheType {

	protected String typeKey;
	private static Map<String, AggregateCacheType> contentTypeHandlerCacheMap = Collections.synchronizedMap(new HashMap<String, AggregateCacheType>());
	
	public AggregateCacheType(String typeKey) {
		this.typeKey = typeKey;
	}
	
	public String getTypeKey() {
		return typeKey;
	}
	
	public static Map<String, AggregateCacheType> getContentTypeHandlerCacheMap() {
		return contentTypeHandlerCacheMap;
	}
	
	/**
	 * Create a query which returns all the resources which make up the aggregate entry
	 * and then invoke AggregateCacheType.validate as the aggregate entry is valid as long as certain ETAGs are valid 
	 */
	public boolean hasExpired(ICacheEntry entry, IInternalHttpServiceExecutionContext serviceContext) throws Exception {
		List<AggregateElement> currentElements = new ArrayList<AggregateElement>();
		try {
			StringBuffer resourceList = new StringBuffer();
			// Builds the filter "resource in [<u1>,<u2>]" from the URLs the entry was built from.
			// The trailing comma is removed below, and an entry with no elements yields "resource
			// in []".
			for(AggregateElement aggregateElement: ((AggregateCacheEntry)entry).getAggregateElements()) {
				resourceList.append("<" + aggregateElement.getUrl() + ">,");
			}
			if(resourceList.toString().length() > 0) {
				resourceList.deleteCharAt(resourceList.toString().length() - 1);
			}
			resourceList.insert(0, "resource in [");
			resourceList.append("]");
			
			// This passes one projection string, "etag, RRS_graph", whereas the query subclass
			// passes "etag" and "RRS_graph" as two separate entries.
			QueryResults queryResults = QueryServiceUtil.query(resourceList.toString(),  new String[] {"etag, RRS_graph"}, null, serviceContext, true);		
			for (Result result : queryResults.getResults()) {
				String url = result.getBindingByName("resource").getUri();
				String eTag = result.getBindingByName("etag").getLiteral().getContent();
				// Results with no etag are dropped, so any such resource makes the sizes differ
				// and the entry counts as expired.
				if(eTag != null) {
					currentElements.add(new AggregateElement(url, eTag));
				}
			}
			
        } catch (InvalidQuerySyntax iqs) {
	
        } catch (IOException ioex) {
        	
        }
		
		// If either catch above swallowed an InvalidQuerySyntax or IOException, currentElements is
		// empty or partial. The entry then counts as expired unless it also had no elements.
		return !validate(((AggregateCacheEntry) entry).getAggregateElements(), currentElements);
	}
	
	/**
	 * Validate the current aggregate elements list with the elements used to create the 
	 * original aggregate cache entry. Return true if valid (i.e. same resources are returned) and
	 * their ETAGs are still the same 
	 */
	protected boolean validate(List<AggregateElement> originalElements, List<AggregateElement> currentElements) {
		// Both sizes must match as well as containsAll, because containsAll alone would accept a
		// current list that only adds resources. Duplicates can hide a swap: with originals [a, a,
		// b] and current [a, b, b], the sizes match and every current element is found, so the
		// lists compare as valid.
		if(originalElements.size() != currentElements.size() || !originalElements.containsAll(currentElements)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Sub implementation where the aggregate elements are derived from a given query
	 */
	public static class AggregateCacheQueryType extends AggregateCacheType {
		protected String sparqlQuery;
		
		public AggregateCacheQueryType(String typeKey, String sparqlQuery) {
			super(typeKey);
			this.sparqlQuery = sparqlQuery;
		}
		
		public boolean hasExpired(ICacheEntry entry, IInternalHttpServiceExecutionContext serviceContext) throws Exception {
			// The current elements come from re-running the type's query, not from the entry's own
			// URLs. This means added or removed members also expire the entry.
			List<AggregateElement> currentElements = getCurrentAggregateElements(serviceContext);
			return !validate(((IAggregateCacheEntry)entry).getAggregateElements(), currentElements);
		}
		
		public List<AggregateElement> getCurrentAggregateElements(IInternalHttpServiceExecutionContext serviceContext) throws Exception {
			List<AggregateElement> currentElements = new ArrayList<AggregateElement>();
		
			Map<String, String[]> queryParamMap = getQueryParamMap(serviceContext);
			
			String sparql = getSparqlQuery(serviceContext);
			QueryResults results = QueryServiceUtil.query(sparql,  new String[] {"etag", "RRS_graph"}, null, serviceContext, queryParamMap, true);
			
			
			// A null result set is a failure, not an empty aggregate. An empty but non-null result
			// gives an empty list.
			if(results != null && results.getResults() != null) {
				for (Result result : results.getResults()) {
					String eTag = result.getBindingByName("etag").getLiteral().getContent();
					String uri = result.getBindingByName("resource").getUri();
					// Rows without an etag or a URI are skipped, so they take no part in
					// validation or in the key.
					if(eTag != null && uri != null) {
						currentElements.add(new AggregateElement(uri, eTag));
					}
				}
			} else {					
				// A 401 from the query service is passed on as its own response, so authentication
				// failures are not masked as a 500.
				if(401 == serviceContext.getResponse().getStatusLine().getStatusCode()){
					throw new UnexpectedResponseException(serviceContext.getResponse());
				}
				String error = "Unable to retrieve resources for " + typeKey + ". Using query " + sparql; 
				LogFactory.getLog(AggregateCacheType.class).error(error);
				throw new RRSException(error, 500);
			}
			
			return currentElements;
		}
		
		
		/**
		 * Return the key associated with the current aggregate elements
		 */
		public String getCurrentAggregateKey(IInternalHttpServiceExecutionContext serviceContext) throws Exception {
			List<AggregateElement> currentElements = getCurrentAggregateElements(serviceContext);
			return calculateAggregateKey(currentElements);
		}
		
		/**
		 * Calculate the aggregate key based on the elements passed in 
		 * 
		 * This is the key used for this type of aggregation (hashed), 
		 * its dependent on the aggregate elements sorted by URL
		 */
		public String calculateAggregateKey(List<AggregateElement> aggregateElements) {
			// This sorts the caller's list in place. Ordering by URL makes the key independent of
			// the order in which the query returned rows.
			Collections.sort(aggregateElements, aggregateElementComparator);
			// Only the etags are concatenated after the seed; URLs affect the key only through the
			// ordering. For etags "e1" then "e2", the hashed string is "KEY_SEED" followed by
			// "e1e2", and the hash is returned wrapped in double quotes.
			StringBuffer key = new StringBuffer(KEY_SEED);
			for (AggregateElement element : aggregateElements) {
				key.append(element.getETag());
			}
			
			return "\"" + AggregateCacheEntry.hash(key.toString()) + "\"";
		}
		
		/**
		 * Seed prepended to the ETags when calculating the aggregate key
		 */
		private static String KEY_SEED = "KEY_SEED";
		
		/**
		 * Return the SPARQL query to identify the query members
		 */
		protected String getSparqlQuery(IInternalHttpServiceExecutionContext serviceContext) {
			return sparqlQuery;
		}
		
		/**
		 * Returns a map of query parameters to be used with getSparqlQuery
		 */
		protected Map<String, String[]> getQueryParamMap(IInternalHttpServiceExecutionContext serviceContext) {
			// This returns a new mutable map on each call, so subclasses can add to it without
			// affecting other requests.
			return new HashMap<String, String[]>();
		}
	}
	
	/**
	 * Sub implementation where the aggregate elements are derived from a given query 
	 * with the added PA constraint.  The PA used is the owning context or is derived
	 * from the query parameters  
	 */
	public static class AggregateCacheProjectQueryType extends AggregateCacheQueryType {
		public AggregateCacheProjectQueryType(String typeKey, String sparqlQuery) {
			super(typeKey, sparqlQuery);
		}
		
		/**
		 * Return the SPARQL query to identify the query members with the added PA constraint 
		 */
		public String getSparqlQuery(IInternalHttpServiceExecutionContext serviceContext) {
			StringBuffer query = new StringBuffer(sparqlQuery);
			String projectUrl = null;
			try {
				// The owning context takes precedence over the query parameter. If neither yields
				// a non-empty URL, no project condition is appended and the query spans all
				// project areas.
				projectUrl = serviceContext.getJfsOwningContext();			
				if (projectUrl == null){					
					projectUrl = TagServiceUtil.getProjectUrlFromQueryParameter(serviceContext);
				}
				if ((projectUrl != null) && (projectUrl.length() > 0)) {					
					query.append(TagServiceUtil.projectContextCondition_Start);
					query.append(projectUrl);
					query.append(TagServiceUtil.projectContextCondition_End);
				}
			} catch (Exception e) {}
			return query.toString();
		}
		
		/**
		 * Returns a map of query parameters to be used with getSparqlQuery.  In this 
		 * case we are adding the project URL as the context value 
		 */
		protected Map<String, String[]> getQueryParamMap(IInternalHttpServiceExecutionContext serviceContext) {
			Map<String, String[]> queryParamMap = super.getQueryParamMap(serviceContext);
			
			/**
			 * Save the project URL if we have it, otherwise assume request is being 
			 * forwarded to all project areas
			 */
			
			String projectUrl = TagServiceUtil.getProjectUrlFromQueryParameter(serviceContext);
			if(projectUrl != null && projectUrl.length() > 0) {
				// The key "context" is set only when the parameter is present. Unlike
				// getSparqlQuery, this method ignores the owning context.
				queryParamMap.put("context", new String[] {projectUrl});
			}
			return queryParamMap;
		}
	}
	
	/**
	 * Sub implementation where the aggregate elements are derived from a given query 
	 * with the added PA constraint and a user URL constraint for the current user
	 */
	public static final class AggregateCacheProjectUserQueryType extends AggregateCacheProjectQueryType {
		public AggregateCacheProjectUserQueryType(String typeKey, String sparqlQuery) {
			super(typeKey, sparqlQuery);
		}
		
		/**
		 * Return the SPARQL query to identify the query members with the added PA and user URL constraints.
		 */
		public String getSparqlQuery(IInternalHttpServiceExecutionContext serviceContext) {
			String baseQuery = super.getSparqlQuery(serviceContext);
			StringBuffer query = new StringBuffer(baseQuery);
			try
	        {
				// If looking up the user fails, the exception is printed and the query is returned
				// without the user condition. The condition is appended with whatever value
				// getCurrentUser returns, including null.
				String userUrl = serviceContext.getService(IProjectAreaService.class).getCurrentUser(serviceContext);
				query.append(TagServiceUtil.createdByCondition_Start);
				query.append(userUrl);
				query.append(TagServiceUtil.createdByCondition_End);		
	        } catch (Exception e)
	        {
	            e.printStackTrace();
	        }
	        return query.toString();
		}
	}
	

	/******************************************************************************
	 * 
	 * Aggregate Cache handlers
	 * 
	 ******************************************************************************/

	public static AggregateCacheType IMAGE_GEN_CACHE_TYPE = new AggregateCacheType("IMAGE_GEN");	
	
	public static AggregateCacheType COMPACT_HTML_CACHE_TYPE = new AggregateCacheType("COMPACT_HTML");	
	public static AggregateCacheType RESOURCE_COMMENTS_CACHE_TYPE = new AggregateCacheType("RESOURCE_COMMENTS");
	/**
	 * These query strings read Config when the class initializes, so the front-side URL must be
	 * configured before this class is first touched.
	 */
	public static AggregateCacheProjectQueryType FOLDERS_CACHE_TYPE = new AggregateCacheProjectQueryType("FOLDERS",
			"dc:isPartOf=<" + Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Folders.getName() + ">");
	
	public static AggregateCacheQueryType ALL_TAGS_CACHE_TYPE = new AggregateCacheQueryType("ALL_TAGS",
			"dc:isPartOf=<" + Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Tags.getName() + ">");
	/**
	 * ALL_TAGS and ALL_PROJECT_TAGS share the same base query and differ only in the project
	 * constraint the subclass adds.
	 */
	public static AggregateCacheQueryType ALL_PROJECT_TAGS_CACHE_TYPE = new AggregateCacheProjectQueryType("ALL_PROJECT_TAGS",
			"dc:isPartOf=<" + Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Tags.getName() + ">");
	public static AggregateCacheQueryType PUBLIC_TAGS_CACHE_TYPE = new AggregateCacheProjectQueryType("PUBLIC_TAGS",
			"dc:isPartOf=<" + Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Tags.getName() + 
				"> and nav:scope=\"public\"");
	public static AggregateCacheQueryType PRIVATE_TAGS_CACHE_TYPE = new AggregateCacheProjectUserQueryType("PRIVATE_TAGS",
			"dc:isPartOf=<" + Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Tags.getName() + 
				"> and nav:scope=\"private\"");

	public static AggregateCacheProjectQueryType PROJECT_TYPE_SYSTEM_CACHE_TYPE = new AggregateCacheProjectQueryType("PROJECT_TYPE_SYSTEM",
 			"dc:isPartOf=<" + Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Types.getName() + ">");

	/******************************************************************************
	 * 
	 * All the supported aggregate Cache handlers
	 * 
	 ******************************************************************************/
	public static AggregateCacheType[] AGGREGATE_CACHE_TYPES = 
		{
			IMAGE_GEN_CACHE_TYPE,
			COMPACT_HTML_CACHE_TYPE,
			
			RESOURCE_COMMENTS_CACHE_TYPE,
			FOLDERS_CACHE_TYPE,
			ALL_PROJECT_TAGS_CACHE_TYPE,
			ALL_TAGS_CACHE_TYPE,
			PUBLIC_TAGS_CACHE_TYPE,
			PRIVATE_TAGS_CACHE_TYPE,
			PROJECT_TYPE_SYSTEM_CACHE_TYPE
		};
	
	/**
	 * Compare AggregateElements by URL for consistency 
	 */
    public static Comparator<AggregateElement> aggregateElementComparator = new Comparator<AggregateElement>() {
        public int compare(AggregateElement o1, AggregateElement o2) {
            String url1 = o1.getUrl();
            String url2 = o2.getUrl();
            // Throws a NullPointerException if the first element's URL is null. The query path
            // never adds such elements, because null URIs are skipped.
            return url1.compareTo(url2);
        }
    };	
}
