/*
 * Runs a describe request for a set of resource URLs and turns each resource's returned name,
 * namespace and value triples into an Entry. doRun calls doDescribe, which creates an instance of
 * the entry type to choose between a multi-fetch query (when that instance's optimized query mode
 * is not BASIC) and the basic describe service. Either path yields a map from URL to
 * DescribeResult, which the DescribeResults constructor walks. Callers set the URLs, repository
 * and entry class before doRun. A static cache keyed by entry class name holds each class's lookup
 * table from (name, namespace) to property, shared by all queries.
 */
package com.ibm.rdm.repository.client.query.model;

import com.ibm.rdm.client.api.Activator;
import com.ibm.rdm.client.api.MultiFetchServiceClient;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.fronting.server.common.multifetch.MultiFetchUtil;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.MultiFetchQueryResults;
import com.ibm.rdm.repository.client.cache.DefaultCache;
import com.ibm.rdm.repository.client.query.model.parameters.ResourceParameters;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DescribeQuery {
	/**
	 * Filled on first use for an entry class from that class's getPropertiesForDescribe, so later
	 * describes of the same class skip rebuilding the lookup table; created with a size argument
	 * of 16.
	 */
	private static DefaultCache<String,Map<QueryPropertyKey,QueryProperty>> PROPERTIES_CACHE = new DefaultCache<String,Map<QueryPropertyKey,QueryProperty>>(16);
	protected Class<? extends Entry> entryType;
	protected String[] url;
	protected Repository repository; 
	private Class<? extends Entry> entryClass;
	
	public DescribeQuery(java.lang.Class<? extends Entry> entryType) {
		super();
		this.entryType = entryType;
	}
		
	public static class DescribeResults extends Results {

		/**
		 * Builds one entry per non-null URL key, stopping once the entry count equals limit. doRun
		 * passes -1, and since the size is never -1 every URL is processed. Any exception stops
		 * the loop and is recorded as an ERROR status instead of being thrown.
		 */
		public DescribeResults(Repository repository, Map<String, DescribeResult> describeEntryMap, Class<? extends Entry> entryClass, int limit) {
			super(entryClass, repository);
			setMaximumResultsSize(limit);
			Map<QueryPropertyKey,QueryProperty> propertiesMap = null;

			try {
				for(String url : describeEntryMap.keySet()) // for all urls
				{
					if(url==null)
						continue;
					
					if(getEntries().size() == limit)
						return; // enough results
					
					Entry entry = super.newEntry();
					
					// The table is fetched lazily on the first non-null URL and reused for the
					// rest of the loop unless it is empty.
					if(propertiesMap == null || propertiesMap.size()==0 ) {
						propertiesMap = PROPERTIES_CACHE.get(entryClass.getName());
						if(propertiesMap==null) {
							// The asList/toArray round trip copies the described properties into a
							// fresh QueryProperty array.
							propertiesMap = toPropertiesMap(Arrays.asList(entry.getPropertiesForDescribe()).toArray(new QueryProperty[0]));
							PROPERTIES_CACHE.put(entryClass.getName() , propertiesMap );
						}							
					}
					
					// The URL property comes from the map key; a malformed URL makes URI.create
					// throw, which lands in the catch below.
					entry.setProperty(ResourceProperties.URL, URI.create(url));
					
					DescribeResult describeResult = describeEntryMap.get(url);

					for(DescribeEntry describeEntry : describeResult.getDescribeEntryList()) // for all the properties for that resource
					{
						String name = describeEntry.getName();
						String namespace = describeEntry.getNamespace();
		
						if(name == null || namespace == null) continue;
						
						// Properties the entry type does not declare for describe are dropped, except the
						// attributes of attribute groups.
						QueryProperty property = propertiesMap.get(new QueryPropertyKey(name,namespace))  ;
						
						if(property!=null)
						{
							String value = describeEntry.getValue();

							if(value!=null)
							{			
								// A property that appears several times for one resource has its
								// values combined with mergeValue, and the third argument tells
								// setProperty that a value already existed.
								Object existingValue = entry.getProperty(property);
								Object propValue = property.parseValue(this, value);
								if(existingValue!=null) 
									propValue = property.mergeValue(existingValue,propValue);
								entry.setProperty(property, propValue, existingValue!=null);
							}
						}
						// The attributes of the attribute groups are gathered into one map.
						else if(isAttributeGroupStyleNamespace(namespace) && describeEntry.getValue()!=null)
						{
							// A fresh attributes property each time; newValue receives the
							// namespace, the name and the value, and values from earlier groups on
							// the same entry are merged in.
							ResourceProperties.AttributesProperty attributes = (ResourceProperties.AttributesProperty) ResourceProperties.newAttributesProperty();
							Map<String, Map<String, String>> existingValue = entry.getProperty(attributes);
							Map<String, Map<String, String>> propValue = attributes.newValue(namespace, name, describeEntry.getValue());
							if(existingValue!=null)
								propValue = (Map<String, Map<String, String>>) attributes.mergeValue(existingValue, propValue);
							entry.setProperty(attributes, propValue, true);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Status code 4 under the client plugin id, carrying the exception message and
				// cause.
				setStatus(new Status(IStatus.ERROR,
						"com.ibm.rdm.repository.client",
						4,
						e.getMessage(), e));
			}
		}
		
	}

	/**
	 * True only for a non-null namespace starting with the attribute group prefix; null gives
	 * false.
	 */
	private static boolean isAttributeGroupStyleNamespace(String namespace) {
		if(namespace!=null && namespace.startsWith("http://com.ibm.rdm.attribute.group."))
				return true;
		return false;
	}
	
	/**
	 * Lookup key matching a describe entry to a declared property: two keys are equal when both
	 * name and namespace strings are equal. The hash is computed on first use and kept; a hash
	 * that comes out as 0 is simply recomputed on each call.
	 */
	private static class QueryPropertyKey {
		String propertyName;
		String namespaceURI;
		private int hashCode;
		public QueryPropertyKey(String propertyName, String namespaceURI) {
			super();
			this.propertyName = propertyName;
			this.namespaceURI = namespaceURI;
		}
		
		public int hashCode() {			
			if(hashCode==0) {
				hashCode = propertyName.hashCode();
				hashCode = 31*hashCode + namespaceURI.hashCode();
			}
			return hashCode;
		}
		
		public boolean equals(Object obj) {
			if(this==obj)
				return true;
			QueryPropertyKey other = (QueryPropertyKey) obj;
			if(!propertyName.equals(other.propertyName))
				return false;
			if(!namespaceURI.equals(other.namespaceURI))
				return false;
			return true;
		}
	}
		
	/**
	 * Keys each property by its id and its query namespace URL; if two properties share both, the
	 * later one in the array wins.
	 */
	private static Map<QueryPropertyKey,QueryProperty> toPropertiesMap(QueryProperty[] propertiesForDescribe) {
		Map<QueryPropertyKey,QueryProperty> propertiesMap = new HashMap<QueryPropertyKey,QueryProperty>();
		for(QueryProperty prop : propertiesForDescribe) {
			propertiesMap.put(new QueryPropertyKey(prop.getId(),prop.getQueryNamespace().getNamespaceUrl()), prop);
		}
		return propertiesMap;
	}
	public void setUrl(String... url) {
		this.url = url;
	}

	public void setRepository(Repository repository) {
		this.repository = repository;
	}
	
	public void setEntryClass(Class<? extends Entry> entryClass) {
		this.entryClass = entryClass;
	}

	/**
	 * Describes the URLs set on this query with no result limit. An IOException from the describe
	 * step yields an empty Results with a CANCEL status rather than propagating.
	 */
	public Results doRun() {
		try {			
			Results results = new DescribeResults(repository, doDescribe(),entryClass,-1);
			return results==null ? new Results(entryClass) : results;			
		} catch (IOException e) {
			Results cmfr = new Results(entryClass);
			cmfr.setStatus(new Status(IStatus.CANCEL,
					"com.ibm.rdm.repository.client",
					4,
					e.getMessage(), e));
			return cmfr;
		}
	}

	/**
	 * Falls back to the basic describe when the entry type cannot be instantiated, when its mode
	 * is BASIC, or when the multi-fetch call returns null.
	 */
	private Map<String,DescribeResult> doDescribe() throws IOException {
		
		MultiFetchUtil.MultiFetchSettings settings;
		
		final boolean MODE_IS_NOT_BASIC;
		Entry e = null;
		{			
			boolean b = false;
			try {
				// Needs an accessible no-argument constructor; if instantiation fails, the flag
				// stays false and the basic path is taken.
				e = entryType.newInstance();
				b = (e.getOptimizedQueryMode() != MultiFetchUtil.MultiFetchSettings.MODE.BASIC);				
			} catch (InstantiationException e1) {
				
			} catch (IllegalAccessException e1) {
				
			} 
			
			MODE_IS_NOT_BASIC = b;
		}
		
		if(MODE_IS_NOT_BASIC) {
			Query query = new Query();
			query.addCondition(ResourceParameters.newResourceUrlParameter(this.url));
			customizeQueryForMultiFetch(query);
			// The multi-fetch settings carry the query's string form and namespaces, so conditions
			// added by customizeQueryForMultiFetch are part of the request.
			settings = MultiFetchUtil.newMultiFetchSettings(null, query.getStringForQueryEquals(),query.getNamespacesArray());
			// A failure while copying the entry's folder and wrapper constraints or mode is
			// logged, and the fetch still runs with whatever settings were applied.
			try
			{
			    settings.setContstraintForFolders(e.getOptimizedQueryConstraintForFolders());
	            settings.setContstraintForWrapperResources(e.getOptimizedQueryConstraintForWrapperResources());
	            settings.setMode(e.getOptimizedQueryMode());
			}
            catch (Exception e1)
            {
                Activator.LOGGER.log(Level.SEVERE, e1.getMessage(), e1);
            }
			MultiFetchQueryResults multiFetchQueryResults = MultiFetchServiceClient.fetchResults(settings, repository, new RestMethodObject());
			if(multiFetchQueryResults!=null)
				return multiFetchQueryResults.getDescribeResultMap();
		}

		return primDescribeBasic();
	}

	/**
	 * Sends every URL in one describe call through the query service.
	 */
	protected Map<String,DescribeResult> primDescribeBasic() {
		return QueryServiceClient.describe(Arrays.asList(url), repository, new RestMethodObject());		
	}
	
    /**
     * Hook for adding conditions to the multi-fetch query; it adds nothing here, and the baseline
     * fetch in FetchProperties overrides it to restrict results to a baseline.
     */
    protected void customizeQueryForMultiFetch(Query query) {      
    }
     
}
