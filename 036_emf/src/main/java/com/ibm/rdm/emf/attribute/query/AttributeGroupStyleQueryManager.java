/*
 * Caches and looks up attribute groups and their styles for projects and baselines, through a
 * lazily created singleton. Group lists come from a repository query limited to the repository's
 * attribute groups collection. Each group is kept in a per-key AttributeGroupsCache and rebuilt
 * only when the query reports a different ETag for it. Styles are loaded as EMF resources from a
 * group's URL and kept in a second map keyed by namespace plus project or baseline URL, where they
 * are revalidated by ETag. Small helper interfaces let the project and baseline variants share one
 * implementation of each step, and CachedAttributeStyleQuery exposes the group lists as an XQuery
 * result set.
 */
package com.ibm.rdm.emf.attribute.query;

import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.attribute.style.StyleFactory;
import com.ibm.rdm.client.api.AttributeGroup;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.RdmEMFPluginActivator;
import com.ibm.rdm.emf.document.AttributeUtil;
import com.ibm.rdm.emf.document.NewDocumentUtil;
import com.ibm.rdm.emf.resource.attribute.style.AttributeGroupStyleResource;
import com.ibm.rdm.emf.resource.common.CommonResourceSetImpl;
import com.ibm.rdm.repository.client.cache.CachedResultQueryRunner;
import com.ibm.rdm.repository.client.cache.CachingRRCRestClient;
import com.ibm.rdm.repository.client.cache.DefaultCache;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.QueryProperty;
import com.ibm.rdm.repository.client.query.ResultSet;
import com.ibm.rdm.repository.client.query.StyleEntry;
import com.ibm.rdm.repository.client.query.StyleProperties;
import com.ibm.rdm.repository.client.query.XQuery;
import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.parameters.AttributeGroupParameters;
import com.ibm.rdm.repository.client.query.model.parameters.QueryParameter;
import com.ibm.rdm.repository.client.query.model.parameters.ResourceParameters;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.resource.ResourceSet;

public class AttributeGroupStyleQueryManager {
	
    /**
     * Shared by every group built in primReadAttributeGroupsCollection, so each group payload is
     * fetched with a GET through the caching REST client rather than a direct request.
     */
    private static final AttributeGroup.PopulateAttributeGroupHelper POPULATE_HELPER = new AttributeGroup.PopulateAttributeGroupHelper() {
        public RestResponse performGet(Repository jfsRepository, String payloadUrl) throws IOException {
            return CachingRRCRestClient.INSTANCE.performGet(jfsRepository, payloadUrl, null);
        }
    };
	
	/**
	 * Created on first use by getInstance; CachedAttributeStyleQuery also reaches the manager
	 * through getInstance rather than through its enclosing instance.
	 */
	private static AttributeGroupStyleQueryManager instance;

	//Static map of AttributeGroupStyle literals to attribute type XML
	private static Map<AttributeType, String> ATTRIBUTE_STYLE_LITERALS_TO_TYPE_NAMES = new HashMap<AttributeType, String>();

	//Cached attribute groups, keyed by project name, project url or baseline url
	private Map<String, AttributeGroupsCache> attributeGroupsCacheMap =
		Collections.synchronizedMap(new HashMap<String, AttributeGroupsCache>(5));

	protected Class<? extends Entry> entryClass = StyleEntry.class;

	protected Map<String, QueryProperty> properties = new HashMap<String, QueryProperty>();
	
	/**
	 * Query whose result is computed from the cached attribute groups of one project, optionally
	 * filtered by content type, instead of being run against the server as an XQuery.
	 */
	public class CachedAttributeStyleQuery extends XQuery {
		
		private final com.ibm.rdm.repository.client.Project project;

		private String mimeType = null;

		public CachedAttributeStyleQuery(final com.ibm.rdm.repository.client.Project project) {
			this.project = project;
		}
		
		public CachedAttributeStyleQuery(final com.ibm.rdm.repository.client.Project project, String mimeType) {
			this.project = project;

			this.mimeType = mimeType;
		}
		
		/**
		 * A null mimeType selects every group of the project; otherwise only groups whose valid
		 * content types contain that exact type are kept. Either list is then turned into style
		 * entries.
		 */
		protected ResultSet doRun(IProgressMonitor monitor) {
			List<AttributeGroup> list;
			
			if (mimeType != null) {
			
				list = AttributeGroupStyleQueryManager.getInstance().getAttributeGroups(project, mimeType);
			} else {
				list = AttributeGroupStyleQueryManager.getInstance().getAttributeGroups(project);
			}
			
			return getStyleResultSet(list);
		}
		
	}	

	/**
	 * Builds one StyleEntry per group, in list order, and always marks the set OK. An empty list
	 * gives an empty result set that still has the OK status.
	 */
	public ResultSet getStyleResultSet(List<AttributeGroup> attributeGroups)
	{
		ResultSet rSet = new ResultSet(null, StyleEntry.class);
		
		for (AttributeGroup attributeGroup : attributeGroups) {
		
			StyleEntry entry = (StyleEntry) rSet.newEntry();

			entry.populateFromAttributeGroup(rSet, attributeGroup);
		}
		
		rSet.setStatus(new Status(IStatus.OK, RdmEMFPluginActivator.getPluginId(), "Query Completed"));

		return rSet;
	}
	
	
	/**
	 * Maps a group URL (for baselines, resource URL plus revision query) to its populated
	 * AttributeGroup. It is filled and pruned by primReadAttributeGroupsCollection.
	 */
	private static class AttributeGroupsCache extends DefaultCache<String, AttributeGroup> {

		/**
		 * Stored by primFillCacheWithAttributeGroups after each refill.
		 */
		private String collectionEtag;
		
		public AttributeGroupsCache() {
			super(-1);
		}

		public String getCollectionEtag() {
			return collectionEtag;
		}

		public void setCollectionEtag(String collectionEtag) {
			this.collectionEtag = collectionEtag;
		}

	}

	/**
	 * Synchronized so that concurrent first calls cannot create two managers with separate caches.
	 */
	public static synchronized AttributeGroupStyleQueryManager getInstance()
	{
		if(null == instance)
			instance = new AttributeGroupStyleQueryManager();

		return instance;
	}
	
	private AttributeGroupStyleQueryManager() {
	}	

	
	/**
	 * Lets primGetByURI search either the project's group list or a baseline's group list.
	 */
	private static interface PrimGetByURIHelper {
		List<AttributeGroup> getAttributeGroups();
	}
	
	/**
	 * Searches the baseline's cached group list; props and param are passed along to primGetByURI.
	 */
	public AttributeGroup getByURIInBaseline(final String value, final Project project, final String baselineUrl, final QueryProperty<?>[] props, final String param)
	{
        return primGetByURI(value, props, param, new PrimGetByURIHelper() {
            public List<AttributeGroup> getAttributeGroups() {
        		return AttributeGroupStyleQueryManager.this.getAttributeGroupsInBaseline(project, baselineUrl);
            }
            
        });
    }

	/**
	 * Searches the project's group list, which getAttributeGroups refreshes through a repository
	 * query on every call.
	 */
	public AttributeGroup getByURI(final String value, final com.ibm.rdm.repository.client.Project project, final QueryProperty<?>[] props, final String param)
	{
        return primGetByURI(value, props, param, new PrimGetByURIHelper() {
            public List<AttributeGroup> getAttributeGroups() {
        		return AttributeGroupStyleQueryManager.this.getAttributeGroups(project);
            }
            
        });
    }

    /**
     * Linear scan that returns the first group whose namespace equals value, or null when none
     * matches or the list is empty. Groups with a null namespace are skipped.
     */
    private AttributeGroup primGetByURI(final String value, final QueryProperty<?>[] props, final String param, PrimGetByURIHelper helper)
	{				  
		List<AttributeGroup> attributeGroups = helper.getAttributeGroups();
		
		for (AttributeGroup attributeGroup : attributeGroups) {
		 
			String namespace = attributeGroup.getNamespace();
			
			if(null != namespace && namespace.equals(value))
				return attributeGroup;
		}
		
		return null;
	}

	
	/*
	 * Map from the style identifier to the style model for attribute groups
	 */
	private static class StyleByProjectMapKey {
		
		/**
		 * Both fields must be non-null, because equals and hashCode dereference them. projectURL
		 * holds either a project URL or a baseline URL, depending on the caller.
		 */
		String attributeGroupNamespace;
		String projectURL;
		
		public StyleByProjectMapKey(String attributeGroupNamespace, String projectURL) {
			this.attributeGroupNamespace = attributeGroupNamespace;
			this.projectURL = projectURL;
		}

		/**
		 * Two keys are equal only when both the namespace and the URL match, so the same namespace
		 * is cached separately per project and per baseline.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if ((obj == null) || (obj.getClass() != this.getClass())) {
				return false;
			}
			StyleByProjectMapKey other = (StyleByProjectMapKey) obj;
			if (this.attributeGroupNamespace.equals(other.attributeGroupNamespace)
					&& this.projectURL.equals(other.projectURL)) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Combines the two field hashes as 31 * (31 * 7 + h(namespace)) + h(url), which is 217 *
		 * 31 + 31 * h(namespace) + h(url). This keeps it consistent with equals.
		 */
		@Override
		public int hashCode() {
			int hash = 7;
			hash = 31 * hash + attributeGroupNamespace.hashCode();
			hash = 31 * hash + projectURL.hashCode();
			return hash;
		}
		
	}
	


	/**
	 * Holds a loaded style with the group URL it came from and the ETag recorded when it was
	 * loaded. primGetStyle compares that ETag against a fresh one to decide whether to reload.
	 */
	private static class StyleByProjectMapValue {
		String eTag;
		String url;
		AttributeGroupStyle style;
		
		StyleByProjectMapValue(String eTag, String url, AttributeGroupStyle style) {
			this.eTag = eTag;
			this.url = url;
			this.style = style;
		}
	}

	/**
	 * Shared by all style lookups; the synchronized wrapper guards single get, put and remove
	 * calls, but not a whole lookup-then-load sequence in primGetStyle.
	 */
	private Map<StyleByProjectMapKey,StyleByProjectMapValue> stylesByProjectCache = Collections.synchronizedMap(new HashMap<StyleByProjectMapKey,StyleByProjectMapValue>());
	
	static {
		// Eight types are mapped; getTypeName returns null for any other AttributeType, and for
		// null.
		ATTRIBUTE_STYLE_LITERALS_TO_TYPE_NAMES.put(AttributeType.ENUM,"enumerationAttribute");
		ATTRIBUTE_STYLE_LITERALS_TO_TYPE_NAMES.put(AttributeType.STRING,"stringAttribute");
		ATTRIBUTE_STYLE_LITERALS_TO_TYPE_NAMES.put(AttributeType.DATE,"dateAttribute");
		ATTRIBUTE_STYLE_LITERALS_TO_TYPE_NAMES.put(AttributeType.INTEGER,"integerAttribute");
		ATTRIBUTE_STYLE_LITERALS_TO_TYPE_NAMES.put(AttributeType.BOOLEAN,"booleanAttribute");
		ATTRIBUTE_STYLE_LITERALS_TO_TYPE_NAMES.put(AttributeType.DECIMAL,"decimalAttribute");
		ATTRIBUTE_STYLE_LITERALS_TO_TYPE_NAMES.put(AttributeType.URI,"uRIAttribute");
		ATTRIBUTE_STYLE_LITERALS_TO_TYPE_NAMES.put(AttributeType.COLLECTION,"collectionAttribute");
		
	}
	

	/**
	 * Returns the baseline style only if it is already cached; a miss gives null and causes no
	 * network access.
	 */
	public AttributeGroupStyle getCachedStyleInBaseline(String attributeGroupNamespace, Project project, String baselineUrl) throws IOException {
		return getStyleInBaseline(attributeGroupNamespace, project, baselineUrl, true);
	}


	/**
	 * Returns whatever style is cached for the project without an ETag check. A miss gives null
	 * rather than loading.
	 */
	public AttributeGroupStyle getCachedStyle(String attributeGroupNamespace, com.ibm.rdm.repository.client.Project project) throws IOException {
		return getStyle(attributeGroupNamespace, project, true);
	}

    /**
     * Collects, per project, the set of attribute group namespaces that primeStyleCache should
     * preload.
     */
    private static class PrimeStyleCacheValue {
		private Set<String> properties;
		private com.ibm.rdm.repository.client.Project project;

		public PrimeStyleCacheValue(com.ibm.rdm.repository.client.Project project, Set<String> properties) {
			this.project = project;
			
			this.properties = properties;
		}
	}
    
	/**
	 * Preloads styles for the attribute groups referenced by query result entries, so later
	 * getStyle calls can hit the cache. Entries are first grouped by their JFS project URL. Then
	 * one namespace-filtered collection query runs per project, and each matching group's style is
	 * loaded with that group's ETag.
	 */
	public void primeStyleCache(List<com.ibm.rdm.repository.client.query.model.Entry> entries) {
		
		Map<String, PrimeStyleCacheValue> projectsToProperties = new HashMap<String, PrimeStyleCacheValue>();
    	
    	// Entries without a project name, whose project cannot be resolved, or without an
    	// ATTRIBUTE_GROUPS property are skipped.
    	for (com.ibm.rdm.repository.client.query.model.Entry entry : entries) {
    		String projectName = entry.getProjectName();
    		
    		if (projectName != null) {
    			com.ibm.rdm.repository.client.Project project = RepositoryList.getInstance().getRepository(entry.getRepository().getName()).getProject(projectName);
    			
    			if (project != null) {
        			List<String> values = entry.getProperty(ResourceProperties.ATTRIBUTE_GROUPS);
        			
        			if (values != null) {
        				// Entries from the same project share one value, and their namespace lists
        				// are merged into one set, which removes duplicates.
        				PrimeStyleCacheValue primeStyleCacheValue = projectsToProperties.get(project.getJFSProject().getUrl().toString());
        				
        				if (primeStyleCacheValue == null) {
        					projectsToProperties.put(project.getJFSProject().getUrl().toString(),  new PrimeStyleCacheValue(project, new HashSet<String>(values)));
        				} else {
        					primeStyleCacheValue.properties.addAll(values);
        				}
        			}
    			}
    		}
    	}
    	
		// Keyed by JFS project URL, which is a different key from the project name used by
		// getAttributeGroups, so these groups land in a separate AttributeGroupsCache.
		for (final String projectUrl : projectsToProperties.keySet()) {
			final PrimeStyleCacheValue primeStyleCacheValue = projectsToProperties.get(projectUrl);
			
			AttributeGroupsCache attributeGroupsCache = attributeGroupsCacheMap.get(projectUrl);

			if (attributeGroupsCache == null) {
				attributeGroupsCache = new AttributeGroupsCache();
				
				attributeGroupsCacheMap.put(projectUrl, attributeGroupsCache);
			}

			// The query is restricted to the collected namespaces through getAttributeGroupKeys.
			// Because of the pruning step in primReadAttributeGroupsCollection, this cache ends up
			// holding only those groups.
			primReadAttributeGroupsCollection(attributeGroupsCache, new PrimReadAttributeGroupsCollectionHelper() {

				public void addAdditionalParameters(Query query) {
				}
				
				public void addAdditionalProperties(Query query) {
				}
				
				public String getUrl(com.ibm.rdm.repository.client.query.model.Entry entry) {
					return entry.getUrl().toString();
				}
				
				public Project getJfsProject() {
					return primeStyleCacheValue.project.getJFSProject();
				}
				
				public URL getTeamAreaAttributeGroupsCollectionURL() {
					return AttributeGroupStyleQueryManager.getTeamAreaAttributeGroupsCollectionURL(primeStyleCacheValue.project);
				}

				public String[] getAttributeGroupKeys() {
					return primeStyleCacheValue.properties.toArray(new String[0]);
				}
			});
			
			// Only groups whose namespace was requested by some entry get a style load; an
			// IOException for one group is logged and the loop moves on.
			for (AttributeGroup attributeGroup : attributeGroupsCache.values()) {
				if (primeStyleCacheValue.properties.contains(attributeGroup.getNamespace())) {
					try {
						//This will force it into the cache
						if (attributeGroup == null) {
							getStyle(attributeGroup.getNamespace(), primeStyleCacheValue.project);
						} else {
							// Passes the group's ETag as the cached ETag, so an existing style
							// entry with the same ETag is reused with no HEAD request. A different
							// ETag triggers a reload.
							getStyle(attributeGroup.getNamespace(), primeStyleCacheValue.project, attributeGroup.getETag());
						}
					} catch (IOException e) {
						RDMPlatform.log("com.ibm.rdm.emf", e);
					}
				}
			}
		}
	}


	/**
	 * Loads from the server on a cache miss; once cached, a baseline style is returned without any
	 * ETag check.
	 */
	public AttributeGroupStyle getStyleInBaseline(String attributeGroupNamespace, Project project, String baselineUrl) throws IOException {
		return getStyleInBaseline(attributeGroupNamespace, project, baselineUrl, false);		
	}

	/**
	 * Checks the style cache directly first. Together with the null ETag the helper supplies, this
	 * means a baseline style, once loaded, is kept until removed from the map.
	 */
	public AttributeGroupStyle getStyleInBaseline(String attributeGroupNamespace, final Project project, final String baselineUrl, boolean onlyCached) throws IOException {
		StyleByProjectMapKey key = new StyleByProjectMapKey(attributeGroupNamespace, baselineUrl);
		
		// Example: namespace "ns" in baseline "B" uses key ("ns", "B"), so the same namespace
		// under a project URL is a separate entry.
		StyleByProjectMapValue styleByProjectMapValue = stylesByProjectCache.get(key);
		
		if (styleByProjectMapValue != null) {
			return styleByProjectMapValue.style;
		}

		// Reached only on a miss; when onlyCached is true, primGetStyle then returns null.
		return primGetStyle(attributeGroupNamespace, onlyCached, new PrimGetStyleHelper() {
			
			public String getCacheKey() {
				return baselineUrl;
			}
			
			public AttributeGroup getByKey(String attributeGroupNamespace) {
				return AttributeGroupStyleQueryManager.this.getByURIInBaseline(attributeGroupNamespace, project, baselineUrl, StyleProperties.ALL_PROPERTIES, "http://schema.ibm.com/rdm/2008/attribute/style#namespace");
			}
			
			public String getETag(String url) throws IOException {
				return null;
			}
			
			public boolean isFresh(StyleByProjectMapValue styleByProjectMapValue) throws IOException {
				return true;
			}
		});
	}

	/**
	 * Always revalidates a cached style against the server's ETag before returning it.
	 */
	public AttributeGroupStyle getStyle(String attributeGroupNamespace, final com.ibm.rdm.repository.client.Project project) throws IOException {
		return getStyle(attributeGroupNamespace, project, false);
	}
	
	/**
	 * The cache key is the project URL and validation uses a HEAD request, so each cached hit
	 * (unless onlyCached) costs one HEAD round trip.
	 */
	public AttributeGroupStyle getStyle(String attributeGroupNamespace, final com.ibm.rdm.repository.client.Project project, boolean onlyCached) throws IOException {
		return primGetStyle(attributeGroupNamespace, onlyCached, new PrimGetStyleHelper() {
			public String getCacheKey() {
				return project.getURL().toString();
			}

			public AttributeGroup getByKey(String attributeGroupNamespace) {
				return AttributeGroupStyleQueryManager.this.getByKeySingle(attributeGroupNamespace, project);
			}

			// A failing HEAD propagates as IOException, which primGetStyle catches by dropping the
			// cache entry and reloading.
			public String getETag(String url) throws IOException {
				RestResponse response = CachingRRCRestClient.INSTANCE.performHead(project.getRepository().getJFSRepository(), url);

				return response.getETag();
			}
		});
	}

	/**
	 * Like the other baseline lookup, but the group is found through getByKeySingleInBaseline and
	 * is stored with the caller's ETag.
	 */
	public AttributeGroupStyle getStyleInBaseline(String attributeGroupNamespace, final com.ibm.rdm.repository.client.Project project, final String baselineUrl, final String cachedETag) throws IOException {
		StyleByProjectMapKey key = new StyleByProjectMapKey(attributeGroupNamespace, baselineUrl);

		StyleByProjectMapValue styleByProjectMapValue = stylesByProjectCache.get(key);

		if (styleByProjectMapValue != null) {
			return styleByProjectMapValue.style;
		}

		return primGetStyle(attributeGroupNamespace, false, new PrimGetStyleHelper() {
			
			public String getCacheKey() {
				return baselineUrl;
			}
			
			public AttributeGroup getByKey(String attributeGroupNamespace) {
				return AttributeGroupStyleQueryManager.this.getByKeySingleInBaseline(attributeGroupNamespace, project, baselineUrl);
			}
			
			public String getETag(String url) throws IOException {
	    		return cachedETag;
			}
		});
	}
	
	/**
	 * Uses the caller's ETag instead of a HEAD request. Example: a cached entry with ETag "e1" is
	 * returned for "e1". For "e2", the group is looked up again, its style reloaded and stored
	 * with "e2".
	 */
	public AttributeGroupStyle getStyle(String attributeGroupNamespace, final com.ibm.rdm.repository.client.Project project, final String cachedETag) throws IOException {
		return primGetStyle(attributeGroupNamespace, false, new PrimGetStyleHelper() {
			public String getCacheKey() {
				return project.getURL().toString();
			}

			public AttributeGroup getByKey(String attributeGroupNamespace) {
				return AttributeGroupStyleQueryManager.this.getByKeySingle(attributeGroupNamespace, project);
			}

			// The url argument is ignored here; the same ETag is used both for validation and when
			// storing a fresh entry.
			public String getETag(String url) throws IOException {
	    		return cachedETag;
			}
		});
	}
	
	/**
	 * Supplies the per-variant pieces of primGetStyle: which URL joins the namespace in the key,
	 * how the group is found, and how an ETag for the group URL is obtained.
	 */
	private static interface PrimGetStyleHelper {
		
		public String getCacheKey();
		
		public AttributeGroup getByKey(String attributeGroupNamespace);
		
		public String getETag(String url) throws IOException;
		
	}
	
	/**
	 * Shared style lookup. A cached entry is returned when onlyCached is set or when a fresh ETag
	 * equals the stored one. Otherwise the group is looked up, its style loaded and the entry
	 * replaced. It returns null when the group cannot be found, or on a cache miss with
	 * onlyCached.
	 */
	private AttributeGroupStyle primGetStyle(String attributeGroupNamespace, boolean onlyCached, PrimGetStyleHelper helper) throws IOException {
		StyleByProjectMapKey key = new StyleByProjectMapKey(attributeGroupNamespace, helper.getCacheKey());
		
		StyleByProjectMapValue styleByProjectMapValue = stylesByProjectCache.get(key);
		
		if (styleByProjectMapValue != null) {
			// With onlyCached, a hit is returned without any ETag check or network access.
			if (onlyCached) {
				return styleByProjectMapValue.style;
			}

			try {
				// A null ETag never matches, so a null from the helper always leads to a reload.
				String eTag = helper.getETag(styleByProjectMapValue.url);
				
				if (eTag != null && eTag.equals(styleByProjectMapValue.eTag)) {
					return styleByProjectMapValue.style;
				}
			} catch (Exception e) {
				// Any exception while getting the ETag drops the stale entry, and control falls
				// through to a reload.
				stylesByProjectCache.remove(key);
			}
		}

		// Reached on a miss, or when the cached entry could not be confirmed fresh.
		if (onlyCached) {
			return null;
		}

		// May trigger a full group query for the project through getAttributeGroups.
		AttributeGroup attributeGroup = helper.getByKey(attributeGroupNamespace);

		if (attributeGroup != null) {
			AttributeGroupStyle style = null;

			style = getStyle(attributeGroup);

			// getETag is called a second time here, now with the group's own URL, so the stored
			// ETag matches what the next validation will compare against.
			stylesByProjectCache.put(key, new StyleByProjectMapValue(helper.getETag(attributeGroup.getUrl()), attributeGroup.getUrl(), style));

			return style;
		} else {
			return null;
		}
	}

	/**
	 * The content type is normalised by AttributeUtil.checkForWrapperType before filtering, so a
	 * wrapper type is matched against the type it stands for.
	 */
	public List<AttributeGroup> getByValidContentType(String mimetype, com.ibm.rdm.repository.client.Project project) {

		mimetype = AttributeUtil.checkForWrapperType(mimetype);
		
		return getInstance().getAttributeGroups(project, mimetype);
	}

	/**
	 * Returns a lazy query; the groups are read and filtered only when the query is run.
	 */
	public XQuery getByValidContentTypeQuery(String mimetype, com.ibm.rdm.repository.client.Project project) {

		mimetype = AttributeUtil.checkForWrapperType(mimetype);
		
		return new CachedAttributeStyleQuery(project, mimetype);
	}
	
	
	/**
	 * Exact, case-sensitive match against each group's valid content types. Groups with no such
	 * list are excluded.
	 */
	public List<AttributeGroup> getAttributeGroups(com.ibm.rdm.repository.client.Project project, String mimeType) {
		List<AttributeGroup> validGroups = new ArrayList<AttributeGroup>();
		
		List<AttributeGroup> attributeGroups = getAttributeGroups(project);
		
		for (AttributeGroup attributeGroup : attributeGroups) {
		
			List<String> validContentTypes = attributeGroup.getValidContentTypes();
	
			// Example: a group listing types "a" and "b" is kept for mimeType "b" and dropped for
			// "c".
			if (validContentTypes != null && validContentTypes.contains(mimeType)) {
		
				validGroups.add(attributeGroup);
			}
		}
		
		return validGroups;
	}
	
	/**
	 * Supplies primGetAttributeGroups with its guard, its cache key and the step that refreshes
	 * the cache.
	 */
	private static interface PrimGetAttributeGroupsHelper {
		
		boolean preCondition();
		
		String getCacheKey();
		
		void fillCacheWithAttributeGroups(AttributeGroupsCache attributeGroupsCache);
	}	
	
	/**
	 * Returns an empty list when either argument is null. The baseline's cache is filled once and
	 * then reused without a new query.
	 */
	public List<AttributeGroup> getAttributeGroupsInBaseline(final Project project, final String baselineUrl) {
		return primGetAttributeGroups(new PrimGetAttributeGroupsHelper() {
			
			public boolean preCondition() {
				if (project == null || baselineUrl == null) {
					return false;
				}
				
				return true;
			}
			
			public String getCacheKey() {
				return baselineUrl;
			}

			public void fillCacheWithAttributeGroups(AttributeGroupsCache attributeGroupsCache) {
				AttributeGroupStyleQueryManager.this.fillCacheWithAttributeGroupsInBaseline(project, baselineUrl, attributeGroupsCache);
			}

			public boolean isStale(AttributeGroupsCache attributeGroupsCache) {
				return false;
			}
			
		});
	}

	/**
	 * Returns an empty list for a null project. The cache is keyed by project name, and every call
	 * refreshes it through a repository query.
	 */
	public List<AttributeGroup> getAttributeGroups(final com.ibm.rdm.repository.client.Project project) {
		return primGetAttributeGroups(new PrimGetAttributeGroupsHelper() {
			
			public boolean preCondition() {
				if (project == null) {
					return false;
				}
				
				return true;
			}
			
			public String getCacheKey() {
				return project.getName();
			}

			public void fillCacheWithAttributeGroups(AttributeGroupsCache attributeGroupsCache) {
				AttributeGroupStyleQueryManager.this.fillCacheWithAttributeGroups(project, attributeGroupsCache);
			}
			
			public boolean isStale(AttributeGroupsCache attributeGroupsCache) {
				//Check for staleness
				URL collectionURL = AttributeGroupStyleQueryManager.getTeamAreaAttributeGroupsCollectionURL(project);
						
				if (collectionURL !=null) {
						
					String collectionEtag = attributeGroupsCache.getCollectionEtag();
						
					RestResponse restResponse = null;
					
					try {
						restResponse = CachingRRCRestClient.INSTANCE.performHead(project.getRepository().getJFSRepository(), collectionURL.toString());
					} catch (IOException e) {
						e.printStackTrace();
					}
						
					if (restResponse == null || collectionEtag == null || restResponse.getETag() == null || !restResponse.getETag().equals(collectionEtag)) {
						return true;
					}
				}
				
				return false;
			}
			
		});
	}
	
	/**
	 * Refreshes the cache for the helper's key and copies its contents into a new list, so callers
	 * may modify the result without touching the cache.
	 */
	private List<AttributeGroup> primGetAttributeGroups(PrimGetAttributeGroupsHelper helper) {
		List<AttributeGroup> attributeGroups = new ArrayList<AttributeGroup>();

		// When the guard fails, no cache is created and the empty list is returned.
		if (helper.preCondition()) {
			//Only allow updating the cache and read operation in one thread. To avoid multiple updates
			//for the same team area or read while update.
			synchronized (this) {
				
				AttributeGroupsCache attributeGroupsCache = attributeGroupsCacheMap.get(helper.getCacheKey());
				
				if (attributeGroupsCache == null) {
					attributeGroupsCache = new AttributeGroupsCache();
				
					attributeGroupsCacheMap.put(helper.getCacheKey(), attributeGroupsCache);
				}
			
				helper.fillCacheWithAttributeGroups(attributeGroupsCache);

				// Keys are snapshotted into an array first, so the copy works on a fixed set of
				// keys while reading the values.
				String[] urlStrings = attributeGroupsCache.keySet().toArray(new String[0]);
				
				for (int i = 0; i < urlStrings.length; i ++) {
					
					attributeGroups.add(attributeGroupsCache.get(urlStrings[i]));
				}
			}
		}
		
		return attributeGroups;
	}
	
	/**
	 * Routes the baseline read through primFillCacheWithAttributeGroups, which then records the
	 * collection ETag.
	 */
	private void fillCacheWithAttributeGroupsInBaseline(final Project project, final String baselineUrl, AttributeGroupsCache attributeGroupsCache) {
		primFillCacheWithAttributeGroups(attributeGroupsCache, new PrimFillCacheWithAttributeGroupsHelper() {
			
			public ArrayList<AttributeGroup> readAttributeGroupsCollection(AttributeGroupsCache cache) {
				 return AttributeGroupStyleQueryManager.this.readAttributeGroupsCollectionInBaseline(project, baselineUrl, cache);
			}
		});
	}

	/**
	 * Routes the project read through primFillCacheWithAttributeGroups, which then records the
	 * collection ETag.
	 */
	private void fillCacheWithAttributeGroups(final com.ibm.rdm.repository.client.Project project, AttributeGroupsCache attributeGroupsCache) {
		primFillCacheWithAttributeGroups(attributeGroupsCache, new PrimFillCacheWithAttributeGroupsHelper() {
			
			public ArrayList<AttributeGroup> readAttributeGroupsCollection(AttributeGroupsCache cache) {
				 return AttributeGroupStyleQueryManager.this.readAttributeGroupsCollection(project, cache);
			}
		});
	}

	private static interface PrimFillCacheWithAttributeGroupsHelper {
		
		public ArrayList<AttributeGroup> readAttributeGroupsCollection(AttributeGroupsCache cache);
	}
	
	private void primFillCacheWithAttributeGroups(AttributeGroupsCache attributeGroupsCache, PrimFillCacheWithAttributeGroupsHelper helper) {
		Token[] token = new Token[1];
		
		helper.readAttributeGroupsCollection(attributeGroupsCache);
		
		if(null != token[0])
		{
			attributeGroupsCache.setCollectionEtag(token[0].getETag());
		}
		else
			attributeGroupsCache.setCollectionEtag(null);

	}
	
	/**
	 * A non-empty cache is returned as a copy with no query, so baseline contents are read from
	 * the server only once per baseline URL.
	 */
	protected ArrayList<AttributeGroup> readAttributeGroupsCollectionInBaseline(final Project project, final String baselineUrl, AttributeGroupsCache cache) {
		if (cache.size() != 0) {
			return new ArrayList<AttributeGroup>(cache.values());
		}

		// Adds an in-baseline condition and asks for each entry's resource revision, which getUrl
		// needs to build a revision-specific key.
		return primReadAttributeGroupsCollection(cache, new PrimReadAttributeGroupsCollectionHelper() {

			public void addAdditionalParameters(Query query) {
				QueryParameter<String> inBaselineParameter = ResourceParameters.newInBaselineParameter(baselineUrl);
						
				query.addCondition(inBaselineParameter);
			}
			
			public void addAdditionalProperties(Query query) {
				query.addProperty(new com.ibm.rdm.repository.client.query.model.properties.QueryProperty[] {ResourceProperties.RESOURCE_REVISION});
			}
			
			// Builds the cache key from the resource URL plus the query part of the revision URI.
			// Example: resource "res" with revision "rev?r=5" gives "res?r=5".
			public String getUrl(com.ibm.rdm.repository.client.query.model.Entry entry) {
				StringBuffer sb = new StringBuffer();
		
				sb.append(entry.getResourceUrl());
				
				sb.append('?');
	
				URI resourceRevision = entry.getProperty(ResourceProperties.RESOURCE_REVISION);
				
				// If the revision has no '?', indexOf gives -1 and the whole revision string is
				// appended after the '?'.
				sb.append(resourceRevision.toString().substring(resourceRevision.toString().indexOf('?') + 1));
		
				return sb.toString();
			}
			
			public Project getJfsProject() {
				return project;
			}
			
			public URL getTeamAreaAttributeGroupsCollectionURL() {
				return AttributeGroupStyleQueryManager.getTeamAreaAttributeGroupsCollectionURL(project);
			}

			public String[] getAttributeGroupKeys() {
				return null;
			}
		});
	}


	/**
	 * Queries the whole project collection with no extra conditions; group URLs come straight from
	 * the result entries.
	 */
	protected ArrayList<AttributeGroup> readAttributeGroupsCollection(final com.ibm.rdm.repository.client.Project project, AttributeGroupsCache cache) {
		return primReadAttributeGroupsCollection(cache, new PrimReadAttributeGroupsCollectionHelper() {

			public void addAdditionalParameters(Query query) {
			}
			
			public void addAdditionalProperties(Query query) {
			}
			
			public String getUrl(com.ibm.rdm.repository.client.query.model.Entry entry) {
				return entry.getUrl().toString();
			}
			
			public Project getJfsProject() {
				return project.getJFSProject();
			}
			
			public URL getTeamAreaAttributeGroupsCollectionURL() {
				return AttributeGroupStyleQueryManager.getTeamAreaAttributeGroupsCollectionURL(project);
			}

			public String[] getAttributeGroupKeys() {
				return null;
			}
		});
	}

	/**
	 * Lets primReadAttributeGroupsCollection serve project, baseline and prime queries: extra
	 * conditions and properties, how a cache key is formed, which project is queried, and an
	 * optional namespace filter (null means no filter).
	 */
	private static interface PrimReadAttributeGroupsCollectionHelper {

		public void addAdditionalParameters(Query query);
		
		public void addAdditionalProperties(Query query);

		public String getUrl(com.ibm.rdm.repository.client.query.model.Entry entry);
		
		public Project getJfsProject();

		public URL getTeamAreaAttributeGroupsCollectionURL();

		public String[] getAttributeGroupKeys();
	}	
	
	/**
	 * Runs one query for the attribute groups of a project, then reconciles the cache with its
	 * results. Groups whose cached ETag matches are reused, others are built and populated again,
	 * and cache keys absent from the results are removed. The returned list follows the query's
	 * entry order.
	 */
	protected ArrayList<AttributeGroup> primReadAttributeGroupsCollection(AttributeGroupsCache cache, PrimReadAttributeGroupsCollectionHelper helper) {
		ArrayList<AttributeGroup> attributeGroups = new ArrayList<AttributeGroup>();
		
		Project jfsProject = helper.getJfsProject();
		
		Query query = new Query();
		Repository repository = jfsProject.getRepository();
		
		query.setRepository(repository);
		
		// Restricts results to members of the repository's attribute groups collection, within the
		// given project.
		QueryParameter<String> partOf = ResourceParameters.newPartOfParameter(repository.getAttributeGroupsUrl(), false);
		query.addCondition(partOf);
		query.setResourceContext(new Project[] { jfsProject });
				
		String[] attributeGroupKeys = helper.getAttributeGroupKeys();
		
		// When keys are given, only groups with those namespaces are returned.
		if (attributeGroupKeys != null) {
			query.addCondition(AttributeGroupParameters.newNamespaceParameter(attributeGroupKeys));
		}
		
		helper.addAdditionalParameters(query);
				
		// The ETag is always requested because the reuse check below compares against it.
		query.addProperty( new com.ibm.rdm.repository.client.query.model.properties.QueryProperty[] {
				ResourceProperties.ETAG
		} );
		 
		helper.addAdditionalProperties(query);
		
		Results results = CachedResultQueryRunner.INSTANCE.run(query);
		
		Set<String> urls = new HashSet<String>();
		
		for (com.ibm.rdm.repository.client.query.model.Entry entry : results.getEntries()) {
			String url = helper.getUrl(entry);
			
			AttributeGroup attributeGroup = null;
			
			AttributeGroup cachedGroup = cache.get(url);
			
			// Reuse needs the same key and an equal ETag. Otherwise a new group replaces the entry
			// and is populated at once through POPULATE_HELPER.
			if (cachedGroup != null && cachedGroup.getETag().equals(entry.getETag())) {
				attributeGroup = cachedGroup;
			} else {
				attributeGroup = new AttributeGroup(url, jfsProject);
				attributeGroup.populateAttributeGroup(POPULATE_HELPER);
				
				cache.put(url, attributeGroup);
			}
			
			urls.add(url);
			
			attributeGroups.add(attributeGroup);
		}
		
		// Prunes only when the cache has more keys than this query returned. Example: the cache
		// holds A, B and C and the query returns A and C; 2 < 3, so B is removed.
		if (urls.size() < cache.size()) {
			Iterator<String> iter = cache.keySet().iterator();
			
			while (iter.hasNext()) {
				if (!urls.contains(iter.next())) {
					iter.remove();
				}
			}
		}
		
		return attributeGroups;
	}	
	
	/**
	 * Lazy query over all of the project's cached attribute groups, with no content type filter.
	 */
	public XQuery getByProjectQuery(com.ibm.rdm.repository.client.Project project) {

		return new CachedAttributeStyleQuery(project);
	}
	
	/**
	 * Loads the style document at the group's URL in a new resource set, so each call parses it
	 * again rather than sharing loaded resources.
	 */
	private AttributeGroupStyle getStyle(AttributeGroup attributeGroup)
	{
		ResourceSet resourceSet = new CommonResourceSetImpl();
	    Map<String, Object> extensionToFactoryMap = resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap();
	    // The "*" mapping makes every URI, whatever its extension, load as an
	    // AttributeGroupStyleResource.
	    extensionToFactoryMap.put("*", AttributeGroupStyleResource.Factory.INSTANCE);
		
	 	org.eclipse.emf.common.util.URI uri = org.eclipse.emf.common.util.URI.createURI(attributeGroup.getUrl());
		
		try
		{
	        AttributeGroupStyleResource groupStyleResource = (AttributeGroupStyleResource)resourceSet.getResource(uri, true);
	        
	        return groupStyleResource.getAttributeGroupStyle();
		}
		catch(Exception e)
		{
			// If loading fails for any reason, an in-memory style with a fixed display name is
			// attached to a new resource at the same URI and returned, so this method does not
			// return null on failure.
			AttributeGroupStyleResource groupStyleResource = (AttributeGroupStyleResource)AttributeGroupStyleResource.Factory.INSTANCE.createResource(uri);
			
			AttributeGroupStyle attributeGroupStyle = StyleFactory.eINSTANCE.createAttributeGroupStyle();
			
			attributeGroupStyle.setDisplayName("DELETE ME");
			
			groupStyleResource.setAttributeGroupStyle(attributeGroupStyle);
			
			return groupStyleResource.getAttributeGroupStyle();
		}
	}	    	
		
	/**
	 * Resolves the project's "Attribute Groups" service URL; this is the collection whose HEAD
	 * ETag is used for staleness and where new style documents are created.
	 */
	public static URL getTeamAreaAttributeGroupsCollectionURL(com.ibm.rdm.repository.client.Project project) {
		return ProjectUtil.getProjectServiceURL(project, "Attribute Groups");
	}
	
	/**
	 * Same lookup for the client API project type.
	 */
	public static URL getTeamAreaAttributeGroupsCollectionURL(Project project) {
		return ProjectUtil.getProjectServiceURL(project, "Attribute Groups");
	}
	
	/**
	 * Creates a new style resource in memory under the project's attribute groups collection and
	 * attaches a new style built from the given ID. Nothing in this method saves the resource.
	 */
	public AttributeGroupStyleResource createStyleResource(String attributeGroupStyleID, com.ibm.rdm.repository.client.Project project)
	{
		// The new document URI is derived from the collection URL and the project name by
		// NewDocumentUtil.
		org.eclipse.emf.common.util.URI uri = NewDocumentUtil.newDocumentURI(getTeamAreaAttributeGroupsCollectionURL(project), project.getName());
		
		ResourceSet resourceSet = new CommonResourceSetImpl();
	    Map<String, Object> extensionToFactoryMap = resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap();
	    extensionToFactoryMap.put("*", AttributeGroupStyleResource.Factory.INSTANCE);
	    
		MimeType mimetype = MimeTypeRegistry.ATTRIBUTEGROUPSTYLE;
		
		AttributeGroupStyleResource attributeGroupStyleResource = (AttributeGroupStyleResource)resourceSet.createResource(uri, mimetype.getMimeType());
		
		AttributeGroupStyle agStyle = AttributeUtil.getInstance().createAttributeGroupStyle(attributeGroupStyleID);
		
		attributeGroupStyleResource.setAttributeGroupStyle(agStyle);
		
		return attributeGroupStyleResource;
	}
	

	/**
	 * Wraps the single namespace match in a list: empty when none is found, otherwise a fixed-size
	 * list of one group.
	 */
	public List<AttributeGroup> getByKey(String value, com.ibm.rdm.repository.client.Project project)
	{
		AttributeGroup attributeGroup = getByKeySingle(value, project);
		
		return attributeGroup == null ? Collections.EMPTY_LIST : Arrays.asList( new AttributeGroup[] { attributeGroup });
	}

	/**
	 * Baseline lookups go through the JFS project of the given project.
	 */
	public AttributeGroup getByKeySingleInBaseline(String value, com.ibm.rdm.repository.client.Project project, String baselineUrl)
	{
		return getByNamespaceInBaseline(value, project, baselineUrl);
	}

	public AttributeGroup getByKeySingle(String value, com.ibm.rdm.repository.client.Project project)
	{
		return getByNamespace(value, project);
	}

	private AttributeGroup getByNamespaceInBaseline(String value, com.ibm.rdm.repository.client.Project project, String baselineUrl)
	{
		return getByURIInBaseline(value, project.getJFSProject(), baselineUrl, StyleProperties.ALL_PROPERTIES, "http://schema.ibm.com/rdm/2008/attribute/style#namespace");
	}

	private AttributeGroup getByNamespace(String value, com.ibm.rdm.repository.client.Project project)
	{
		return getByURI(value, project, StyleProperties.ALL_PROPERTIES, "http://schema.ibm.com/rdm/2008/attribute/style#namespace");
	}
	
	/**
	 * Exact, case-sensitive display name match. Several groups may share a name, so all matches
	 * are returned in cache order.
	 */
	public List<AttributeGroup> getByDisplayName(String displayName, com.ibm.rdm.repository.client.Project project)
	{
		List<AttributeGroup> validGroups = new ArrayList<AttributeGroup>();
		
		List<AttributeGroup> attributeGroups = getAttributeGroups(project);
		
		for (AttributeGroup attributeGroup : attributeGroups) {
		
			String entryDisplayName = attributeGroup.getDisplayName();
	
			if (entryDisplayName != null && entryDisplayName.equals(displayName)) {
		
				validGroups.add(attributeGroup);
			}
		}
		
		return validGroups;
	}	

	/**
	 * Returns the attribute type XML name from the static table filled in the static initializer.
	 */
	public String getTypeName(AttributeType aType) {
		return ATTRIBUTE_STYLE_LITERALS_TO_TYPE_NAMES.get(aType);
	}	
}
