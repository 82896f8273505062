package com.ibm.rdm.repository.client.utils;

import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.parameters.DateParameter;
import com.ibm.rdm.repository.client.query.model.parameters.QueryNode;
import com.ibm.rdm.repository.client.query.model.parameters.QueryParameter;
import com.ibm.rdm.repository.client.query.model.parameters.ResourceParameters;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ResourceQueryUtil {

	/**
	 * Used to search for an image or document which is included within a larger artifact (ie, RichText content or Composer image)
	 */
	public final static String WRAPPER_CONTENT_TYPE = "x-com.ibm.rdm.reference/rdf+xml";
	
	public final static QueryProperty[] ALL_PROPERTIES = ResourceProperties.ALL_PROPERTIES;
	
	public final static List<String> ALL_COMPOSER_MIME_TYPES = Arrays.asList(new String [] {
			"application/x-com.ibm.rdm.ba.glossary+xml", 
			"application/x-com.ibm.rdm.ba.process+xml", 
			"application/x-com.ibm.rdm.ba.usecase.diagram+xml", 
			"application/x-com.ibm.rdm.ba.usecase+xml", 
			"application/x-com.ibm.rdm.ba.actor+xml", 
			"application/x-com.ibm.rdm.requirement+xml", 
			"application/x-com.ibm.sid.part+xml", 
			
			"application/x-com.ibm.sid.sketch+xml", 
			"application/x-com.ibm.sid.storyboard+xml", 
			"application/x-com.ibm.sid.screenFlow+xml", 
			"application/x-com.ibm.rdm.richtext+xml", 
			
			"application/x-com.ibm.rdm.ba.term+xml", 
			WRAPPER_CONTENT_TYPE, 
			"x-com.ibm.rdm.collection/rdf+xml"});
	
	/**
	 * Array copy of the composer MIME list for callers that need String[]; it is taken once at
	 * class load, so it keeps the same order and entries as the list.
	 */
	public final static String[] ALL_COMPOSER_MIME_TYPES_ARY = ALL_COMPOSER_MIME_TYPES.toArray(new String[ALL_COMPOSER_MIME_TYPES.size()]);
	
	/**
	 * Types left out of broad queries that have no explicit URLs, no folder and no MIME filter.
	 * buildResourceQuery adds one negated format condition per entry.
	 */
	private static final String[] EXCLUDED_TYPES = {HttpContentTypes.RRCSavedFilter.getMimeType()};
	
	protected static ResourceQueryUtil instance = null;

	protected ResourceQueryUtil() {}

	/**
	 * Lazy singleton with no synchronization: two threads calling this at once can each build an
	 * instance. A subclass can preassign the protected field before first use.
	 */
	public static ResourceQueryUtil getInstance() {
		if (instance == null) {
			instance = new ResourceQueryUtil();
		}

		return instance;
	}

	public ResourceQueryCriteria newResourceQueryCriteria() {
		return new ResourceQueryCriteria();
	}

	private Map<String, Entry> updatedEntries = new HashMap<String, Entry>();
	private final ReadWriteLock updatedEntriesLock = new ReentrantReadWriteLock();
	private final Lock updatedEntriesReadLock = updatedEntriesLock.readLock();

	private interface GetResourcesHelper {
		Query createQuery();

		Results getResults(Query query);
	}

	/**
	 * Criteria used to perform a resource query
	 */
	public class ResourceQueryCriteria implements IResourceQueryCriteria {
		List<String> folderUrls;

		String nameParameter;

		List<String> wrapperContentTypes;

		List<String> modifiedByUserIds;

		List<String> mimeTypes; 
		List<String> mimeContentTypes; 
		List<String> excludedMimeTypes;

		List<DateParameter> modifiedDates;

		List<Project> projects;

		List<QueryProperty> sorts, groupBy;

		List<QueryProperty> properties;
		
		/**
		 * -1 means no limit: buildResourceQuery only calls setMaximumResultsSize when the value
		 * differs from -1, so any other value, including 0, is passed through.
		 */
		private int maxResultsSize = -1;
		
		private Class<? extends Entry> entryType = Entry.class;
		
		private String[] urls;

		/**
		 * -1 means the query's own page size is kept; any other value is passed to setPageSize
		 * unchanged.
		 */
		private int pageSize = -1;

		private List<String> tags;

		private boolean useGraphClause;

		private List<String> attributeGroups;

		private List<QueryParameter> attributes;

		public List<String> getFolders() {
			return folderUrls;
		}

		public void setFolders(List<String> folders) {
			this.folderUrls = folders;
		}

		public String getNameParameter() {
			return nameParameter;
		}

		public void setNameParameter(String nameParameter) {
			this.nameParameter = nameParameter;
		}

		/**
		 * Resources need to have been last modified by one of these users
		 */
		public List<String> getModifiedByUserIds() {
			return modifiedByUserIds;
		}

		/**
		 * Resources need to have been last modified by one of these users
		 * @param modifiedByUserIds
		 */
		public void setModifiedByUserIds(List<String> modifiedByUserIds) {
			this.modifiedByUserIds = modifiedByUserIds;
		}

		public List<String> getMimeTypes() {
			return mimeTypes;
		}

		public void setMimeTypes(List<String> mimeTypes) {
			this.mimeTypes = mimeTypes;
		}

		/**
		 * Resources with this mimeType will be excluded from the search results
		 * @param mimeTypes
		 */
		public void setExcludedMimeTypes(List<String> mimeTypes) {
			this.excludedMimeTypes = mimeTypes;
		}

		public List<String> getExcludedMimeTypes() {
			return excludedMimeTypes;
		}

		/**
		 * Content types of a larger artifact wrapping an image or document (ie, RichText content or Composer image).
		 */
		public List<String> getWrapperContentTypes() {
			return wrapperContentTypes;
		}

		/**
		 * Content types of a larger artifact wrapping an image or document (ie, RichText content or Composer image).
		 * @param wrapperContentTypes 
		 */
		public void setWrapperContentTypes(List<String> wrapperContentTypes) {
			this.wrapperContentTypes = wrapperContentTypes;
		}

		public List<Project> getProjects() {
			return projects;
		}

		public void setProjects(List<Project> projects) {
			this.projects = projects;
		}

		public List<QueryProperty> getSorts() {
			return sorts;
		}

		/**
		 * Sorts are accepted as a list of query properties.
		 * @param sorts
		 */
		public void setSorts(List<QueryProperty> sorts) {
			this.sorts = sorts;
		}

		public List<QueryProperty> getGroupBy() {
			return groupBy;
		}

		/**
		 * Use to control groupBy functionality. Only used together with sorts; the first group by
		 * property is then sorted first, followed by the sorts.
		 */
		public void setGroupBy(List<QueryProperty> groupBy) {
			this.groupBy = groupBy;
		}

		public List<DateParameter> getModifiedDates() {
			return modifiedDates;
		}

		public void setModifiedDates(List<DateParameter> modifiedDates) {
			this.modifiedDates = modifiedDates;
		}


		/**
		 * This will filter the result set to include only the given resource URLs. 
		 * @param resourceUrl
		 */
		public void setUrls(String... resourceUrl) {
			this.urls = resourceUrl;
		}

		public String[] getUrls() {
			return urls;
		}

		public List<QueryProperty> getProperties() {
			return properties;
		}

		public void setProperties(List<QueryProperty> properties) {
			this.properties = properties;
		}
		/**
		 * Specify maximum size of results
		 * 
		 * @param maxResultsSize
		 */
		public void setMaxResultsSize(int maxResultsSize) {
			this.maxResultsSize = maxResultsSize;
		}

		public int getMaxResultsSize() {
			return maxResultsSize;
		}

		public void setEntryType(Class<? extends Entry> entryType){
			this.entryType = entryType;
		}

		/**
		 * Set the page size.
		 * @param pageSize
		 */
		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		private int getPageSize() {
			return pageSize;
		}

		/**
		 * Resources need to carry one of these tags; null or empty for no condition on tags.
		 */
		public void setTags(List<String> tags) {
			this.tags = tags;
		}

		public List<String> getTags() {
			return tags;
		}

		/**
		 * @param useGraphClause true to have the query write its grouped conditions as one
		 *            clause
		 * @see Query#setUseGraphClause(boolean)
		 */
		public void setUseGraphClause(boolean useGraphClause) {
			this.useGraphClause = useGraphClause;
		}

		public boolean isUseGraphClause() {
			return useGraphClause;
		}

		/**
		 * Resources need to have one of these attribute groups (by namespace); null or empty for
		 * no condition on attribute groups.
		 */
		public void setAttributeGroups(List<String> attributeGroups) {
			this.attributeGroups = attributeGroups;
		}

		public List<String> getAttributeGroups() {
			return attributeGroups;
		}

		/**
		 * Conditions on attribute values that resources need to meet, all of them; null or empty
		 * for none.
		 */
		public void setAttributes(List<QueryParameter> attributes) {
			this.attributes = attributes;
		}

		public List<QueryParameter> getAttributes() {
			return attributes;
		}

	}

	public Query buildResourceQuery(Repository repository, ResourceQueryCriteria criteria, boolean paginateResults) {
		Query query = new Query();
		query.setRepository(repository);
		query.setEntryClass(criteria.entryType);
		QueryNode root = new QueryNode(QueryNode.Operation.and);
		query.setRootNode(root);

		QueryNode filters = new QueryNode(QueryNode.Operation.and);

		boolean addFilters=false;
		boolean needNamespaceParameter = true; //Explicit resource urls don't need it
		boolean canExcludeMimeFilter = false;

		// Explicit resource URLs already pin the result set. Dropping the namespace condition also
		// keeps the default excluded types from being filtered out below.
		if (criteria.getUrls() != null && criteria.getUrls().length != 0) {
			QueryParameter urlsParameter = ResourceParameters
			.newResourceUrlParameter(criteria.getUrls());
			query.addCondition(urlsParameter);
			needNamespaceParameter = false;
		}

		List<String> folders = criteria.getFolders();
		if (folders != null && !folders.isEmpty()) {
			QueryParameter folderParameter = ResourceParameters
					.newParentFolderParameter(folders
							.toArray(new String[0]));
			query.addCondition(folderParameter);
			// A folder filter turns off only the default exclusions. Exclusions the caller
			// supplies through setExcludedMimeTypes are still applied.
			canExcludeMimeFilter = true; //Caller must know something about the collection they're looking at, so we don't exclude
		}

		if (criteria.getProjects() != null && !criteria.getProjects().isEmpty()) {
			query.setResourceContext(criteria.getProjects().toArray(new Project[0]));
		}

		QueryParameter formatParameter = null;
		// An explicit MIME filter takes precedence over the default exclusions. The default
		// exclusions apply only with no URLs, no folders and no MIME types.
		if (criteria.getMimeTypes() != null && !criteria.getMimeTypes().isEmpty()) {
			String[] typesAry = criteria.getMimeTypes().toArray(new String[0]);
			formatParameter = ResourceParameters.newFormatParameter(typesAry);
			query.addCondition(formatParameter);
		} else if (needNamespaceParameter && !canExcludeMimeFilter) {
			//Without a mime type filter on a broad query, leave out the excluded types
			for (String exclude : EXCLUDED_TYPES) {
				query.addCondition(ResourceParameters.newFormatParameter(true, new String[] {exclude}));
			}
		} 

		//Users can supply extra excluded mime types
		List<String> excludedMimeTypes = criteria.getExcludedMimeTypes();
		// These are applied in every case, even with an explicit MIME filter or URL list. A type
		// named in both lists therefore yields no results.
		if (excludedMimeTypes != null) {
			for (String exclude : excludedMimeTypes) {
				query.addCondition(ResourceParameters.newFormatParameter(true, new String[] {exclude}));
			}
		} 

		
		// Limits the query to this repository's resources URL. It is skipped only when explicit
		// URLs were given.
		if (needNamespaceParameter) {
			query.addCondition(ResourceParameters.newPartOfParameter(repository.getResourcesUrl(), false));
		}

		if (criteria.getNameParameter() != null) {
			query.setSearchParamForTitleStartsWith(criteria.getNameParameter());
		}

		if (criteria.getModifiedByUserIds() != null && !criteria.getModifiedByUserIds().isEmpty()) {
			QueryParameter modifiedByParameter = ResourceParameters
					.newLastModifiedByParameter(criteria.getModifiedByUserIds().toArray(new String[0]));
			query.addCondition(modifiedByParameter);
		}

		if (criteria.getTags() != null && !criteria.getTags().isEmpty()) {
			query.addCondition(ResourceParameters.newTagParameter(criteria.getTags().toArray(new String[0])));
		}

		if (criteria.getAttributeGroups() != null && !criteria.getAttributeGroups().isEmpty()) {
			// the attribute group keys the resources carry (att:key)
			query.addCondition(new QueryParameter<String>(ResourceProperties.ATTRIBUTE_GROUPS.getQueryNamespace(),
					ResourceProperties.ATTRIBUTE_GROUPS.getId(), false).is(criteria.getAttributeGroups().toArray(new String[0])));
		}

		if (criteria.getAttributes() != null) {
			for (QueryParameter param : criteria.getAttributes()) {
				query.addCondition(param);
			}
		}

		List<DateParameter> modifiedDates = criteria.getModifiedDates();
		if (modifiedDates != null && !modifiedDates.isEmpty()) {
			for (QueryParameter param : modifiedDates) {
				query.addCondition(param);
			}
		}		

		// addFilters is never set to true, so the filters node is never attached to root.
		if (addFilters) {
			root.addNodes(filters);
		}

		// Grouping takes effect only when sorts are also given. Only the first group-by property
		// is used, and it is placed ahead of the sorts. For example, groupBy [CREATED_BY, NAME]
		// with sorts [LAST_MODIFIED] gives CREATED_BY, LAST_MODIFIED. If groupBy is set and sorts
		// are empty, nothing is sorted.
		if ((criteria.getGroupBy() != null && !criteria.getGroupBy().isEmpty()) &&
			(criteria.getSorts() != null && !criteria.getSorts().isEmpty())) {
				List<QueryProperty> groupAndSortBy = new ArrayList<QueryProperty>();
				//Make sure the group by is first sort 
				groupAndSortBy.add(criteria.getGroupBy().get(0));
				groupAndSortBy.addAll(criteria.getSorts());
				query.setGroupAndSortBy(groupAndSortBy.toArray(new QueryProperty[groupAndSortBy.size()]));
		} else if(criteria.getSorts() != null && !criteria.getSorts().isEmpty()) {
			query.setSortBy(criteria.getSorts().toArray(new QueryProperty[criteria.getSorts().size()]));
		}
		if (paginateResults) {
			query.setReturnResultsUpToPage(1);
		}
		int maxResultsSize = criteria.getMaxResultsSize();
		if (-1 != maxResultsSize) {
			query.setMaximumResultsSize(maxResultsSize);
		}
		int pageSize = criteria.getPageSize();
		if (-1 != pageSize) {
			query.setPageSize(pageSize);
		}
		// Copies any parameters held in the root node tree onto the query as flat conditions. In
		// this method root is always non-null, so the block always runs.
		if (root != null) {
			List<QueryParameter> rootNodeParameters = new ArrayList<QueryParameter>();
			root.getAllParameters(rootNodeParameters);
			for (QueryParameter rootNodeParameter : rootNodeParameters) {
				query.addCondition(rootNodeParameter);
			}
		}

		query.setUseGraphClause(criteria.isUseGraphClause());

		// A non-null but empty properties list is passed as it is, and does not fall back to
		// ALL_PROPERTIES.
		if (criteria.getProperties() != null) {
			addProperties(query, criteria, criteria.getProperties().toArray(new QueryProperty[criteria.getProperties().size()]));
		} else {
			addProperties(query, criteria, ALL_PROPERTIES);
		}
		return query;

	}

	private void addProperties(Query query, ResourceQueryCriteria criteria, QueryProperty[] properties) {
		query.addProperty(properties);
	}

	/**
	 * Runs a resource query limited to the given baseline and returns its Results. The query that
	 * made the request is stored in queryOut[0].
	 * @param repository
	 * @param criteria
	 * @param baselineUrl
	 * @param paginateResults
	 * @param queryOut
	 * @return
	 */
	public Results getResourcesInBaseline(final Repository repository, final ResourceQueryCriteria criteria, final String baselineUrl, final boolean paginateResults, Query[] queryOut) {
		// This modifies the caller's criteria: it fills in the properties list if it is null, then
		// appends RESOURCE_REVISION to it. Reusing the same criteria adds the revision property
		// again each time. A properties list supplied by the caller must support add, so a
		// fixed-size Arrays.asList list would throw here.
		if (criteria.getProperties() == null) {
			criteria.setProperties(new ArrayList<QueryProperty>(Arrays.asList(ALL_PROPERTIES)));
		}

		criteria.getProperties().add(ResourceProperties.RESOURCE_REVISION);
		Results results = primGetResources(new GetResourcesHelper() {
			public Query createQuery() {
				Query query = buildResourceQuery(repository, criteria, paginateResults);
				QueryParameter inBaselineParam = ResourceParameters.newInBaselineParameter(baselineUrl);
				query.addCondition(inBaselineParam);
				return query;
			}

			public Results getResults(Query query) {
				return query.runOptimized();
			}}, criteria, queryOut);

		return results;
	}

	/**
	 * Runs a resource query and returns its Results. The query that made the request is stored
	 * in queryOut[0].
	 * @param repository
	 * @param criteria
	 * @param paginateResults
	 * @param queryOut
	 * @return
	 */
	public Results getResources(final Repository repository, final ResourceQueryCriteria criteria, final boolean paginateResults, Query[] queryOut) {
		Results results = primGetResources(new GetResourcesHelper() {
			public Query createQuery() {
				return buildResourceQuery(repository, criteria, paginateResults);
			}

			public Results getResults(Query query) {
				return query.runOptimized();
			}}, criteria, queryOut);

		return results;
	}


	/**
	 * queryOut must be non-null with length of at least 1. It is written only after the query has
	 * run, so if the run throws, queryOut[0] is left unchanged.
	 */
	private Results primGetResources(GetResourcesHelper helper, ResourceQueryCriteria criteria, Query[] queryOut) {
		Query resourceQuery = helper.createQuery();
		Results results = helper.getResults(resourceQuery);

		queryOut[0] = resourceQuery;
		return results;
	}

	/**
	 * The lock is held only while the reference is returned. The caller gets the live map with no
	 * lock held.
	 */
	public Map<String, Entry> getUpdatedEntries() {
		updatedEntriesReadLock.lock();
		try {
			return updatedEntries;
		} finally {
			updatedEntriesReadLock.unlock();
		}
	}

}
