/*
 * Builds extended resource queries from a criteria object, fetches the extended resource entries
 * that go with ordinary resource URLs, and keeps a lock-guarded map of entries edited on the
 * client so that later query results can show those edits. A resource's extended resource URL is
 * its last path segment appended to the owning repository's extended resources collection URL.
 * Bulk fetches go through FetchProperties, and entries with no name are dropped.
 * updateEntryOnClient fills the map, and replaceWithUpdatedIfNeccesary reads it: while the ETags
 * still agree it copies a fixed set of properties into a fresh result, and once they differ it
 * discards the cached entry. Callers share one object through getInstance.
 */
package com.ibm.rdm.repository.client.utils;

import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.RDMRepositoryClientPlugin;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.RepositoryClient;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.repository.client.query.DateParameter;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.ExtendedResourceParser;
import com.ibm.rdm.repository.client.query.ExtendedResourceQuery;
import com.ibm.rdm.repository.client.query.ExtendedResourceQuery.ExtendedResourceAttributeGroupParameter;
import com.ibm.rdm.repository.client.query.ExtendedResourceQuery.ExtendedResourceAttributeParameter;
import com.ibm.rdm.repository.client.query.FetchProperties;
import com.ibm.rdm.repository.client.query.FetchProperties.FetchPropertiesMap;
import com.ibm.rdm.repository.client.query.JRSResultsParser;
import com.ibm.rdm.repository.client.query.NavigationParameter;
import com.ibm.rdm.repository.client.query.NavigationQuery;
import com.ibm.rdm.repository.client.query.Query;
import com.ibm.rdm.repository.client.query.QueryNode;
import com.ibm.rdm.repository.client.query.QueryParameter;
import com.ibm.rdm.repository.client.query.QueryProperty;
import com.ibm.rdm.repository.client.query.ResourceProperties;
import com.ibm.rdm.repository.client.query.ResourceQuery;
import com.ibm.rdm.repository.client.query.XStringParameter;
import com.ibm.rdm.repository.client.query.ResultSet;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.httpclient.util.URIUtil;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class ExtendedResourceUtil {

	/**
	 * Only these properties are copied from a cached client-side edit into a fresh query result by
	 * replaceWithUpdatedIfNeccesary; any other property held in the cached entry is ignored there.
	 */
	private static final Set<QueryProperty> PROPERTIES_TRACKED_LOCALLY = new HashSet<QueryProperty>(Arrays.asList(ResourceProperties.NAME, ResourceProperties.LAST_MODIFIED, ResourceProperties.LAST_MODIFIED_BY, ExtendedResourceQuery.PARENT_FOLDER, ExtendedResourceQuery.TAGS, ExtendedResourceQuery.BOOKMARK_MAP, ExtendedResourceQuery.COMMENT_COUNT));

	/**
	 * Shared object handed out by getInstance; it is protected, so a subclass can assign its own.
	 */
	protected static ExtendedResourceUtil instance;
	
	/**
	 * Entries carrying client-side edits, keyed by the string form of their EXTENDED_RESOURCE_URL
	 * property; every access in this class goes through the read/write lock below.
	 */
	private Map<String, Entry> updatedEntries = new HashMap<String, Entry>();
	
	private final ReadWriteLock updatedEntriesLock = new ReentrantReadWriteLock();
	private final Lock updatedEntriesReadLock = updatedEntriesLock.readLock();
	private final Lock updatedEntriesWriteLock = updatedEntriesLock.writeLock();
	
	protected ExtendedResourceUtil(){
	}
	
	/**
	 * Created on the first call, and the same object is returned on later calls.
	 */
	public static ExtendedResourceUtil getInstance(){
		if (instance == null) {
			instance = new ExtendedResourceUtil();
		}
		return instance;
	}
	
	/**
	 * Query criteria in which any field left null or empty adds nothing to the query. The fields
	 * are package-private because buildExtendedResourceQuery reads them directly. It is an inner
	 * class, so it is created through newExtendedResourceQueryCriteria.
	 */
	public class ExtendedResourceQueryCriteria {
		List<URI>folders;
		List<URI>tags;
		QueryParameter<String>nameParameter;
		List<String>wrapperContentTypes;
		List<String>modifiedByUserIds;
		List<MimeType>mimeTypes;
		List<String>mimeContentTypes;
		List<MimeType>excludedMimeTypes;
		List<ExtendedResourceAttributeParameter>attributes;
		List<ExtendedResourceAttributeGroupParameter>attributeGroups;
		List<DateParameter>modifiedDates;
		List<Project>projects;
		List<QueryProperty>sorts;
		List<QueryProperty>groupBy;
		
		/**
		 * The value -1 means no cap; any other value is passed to setMaximumResultsSize when the
		 * query is built.
		 */
		private int maxResultsSize = -1;
			
		public List<URI> getFolders() {
			return folders;
		}
		public void setFolders(List<URI> folders) {
			this.folders = folders;
		}
		public List<URI> getTags() {
			return tags;
		}
		public void setTags(List<URI> tags) {
			this.tags = tags;
		}		
		public QueryParameter<String> getNameParameter() {
			return nameParameter;
		}
		public void setNameParameter(QueryParameter<String> nameParameter) {
			this.nameParameter = nameParameter;
		}
		public List<String> getModifiedByUserIds() {
			return modifiedByUserIds;
		}
		public void setModifiedByUserIds(List<String> modifiedByUserIds) {
			this.modifiedByUserIds = modifiedByUserIds;
		}
		public List<MimeType> getMimeTypes() {
			return mimeTypes;
		}
		public void setMimeTypes(List<MimeType> mimeTypes) {
			this.mimeTypes = mimeTypes;
		}
		public List<String> getMimeContentTypes() {
			return mimeContentTypes;
		}
		public void setMimeContentTypes(List<String> mimeContentTypes) {
			this.mimeContentTypes = mimeContentTypes;
		}
		public List<MimeType> getExcludedMimeTypes() {
			return excludedMimeTypes;
		}
		public void setExcludedMimeTypes(List<MimeType> mimeTypes) {
			this.excludedMimeTypes = mimeTypes;
		}
		public List<ExtendedResourceAttributeParameter> getAttributes() {
			return attributes;
		}
		public void setAttributes(
				List<ExtendedResourceAttributeParameter> attributes) {
			this.attributes = attributes;
		}
		public List<String> getWrapperContentTypes() {
			return wrapperContentTypes;
		}
		public void setWrapperContentTypes(List<String> wrapperContentTypes) {
			this.wrapperContentTypes = wrapperContentTypes;
		}
		public List<ExtendedResourceAttributeGroupParameter> getAttributeGroups() {		
			return attributeGroups;
		}
		public void setAttributeGroups(
				List<ExtendedResourceAttributeGroupParameter> attributeGroups) {
			this.attributeGroups = attributeGroups;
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
		public void setSorts(List<QueryProperty> sorts) {
			this.sorts = sorts;
		}
		public List<QueryProperty> getGroupBy() {
			return groupBy;
		}
		public void setGroupBy(List<QueryProperty> groupBy) {
			this.groupBy = groupBy;
		}
		public List<DateParameter> getModifiedDates() {
			return modifiedDates;
		}
		public void setModifiedDates(List<DateParameter> modifiedDates) {
			this.modifiedDates = modifiedDates;
		}
		
		public void setMaxResultsSize(int maxResultsSize) {
			this.maxResultsSize = maxResultsSize;
		}
		public int getMaxResultsSize() {
			return maxResultsSize;
		}
	}
	
	/**
	 * An extended resource query for the criteria: every condition given must hold; within one
	 * kind (folders, tags, projects) any of the values may match. Nothing is fetched until the
	 * query runs.
	 * 
	 * @param paginateResults true to have only the first page of results returned
	 */
	public Query buildExtendedResourceQuery(Repository repository, ExtendedResourceQueryCriteria criteria, boolean paginateResults) {
		ExtendedResourceQuery query = new ExtendedResourceQuery();
		query.setRepository(repository);
		query.addNamespace(NavigationQuery.nav_namspace);
		// Each criterion that is present becomes one child of this AND node, so all of them must
		// hold together.
		QueryNode root = new QueryNode(QueryNode.Operation.and);

		// The folders form one OR group of parent-folder conditions; for folders A and B the root
		// gains (parent A or parent B).
		if (criteria.folders != null && !criteria.folders.isEmpty()) {
			QueryNode folders = new QueryNode(QueryNode.Operation.or);
			for (URI folder : criteria.folders) {
				folders.addNodes(new NavigationParameter.NavigationParentParameter(folder.toString()));
			}
			root.addNodes(folders);
		}
		if (criteria.tags != null && !criteria.tags.isEmpty()) {
			QueryNode tags = new QueryNode(QueryNode.Operation.or);
			for (URI tag : criteria.tags) {
				tags.addNodes(new NavigationParameter.NavigationTagParameter(tag.toString()));
			}
			root.addNodes(tags);
		}
		if (criteria.projects != null && !criteria.projects.isEmpty()) {
			QueryNode projects = new QueryNode(QueryNode.Operation.or);
			for (Project project : criteria.projects) {
				projects.addNodes(XStringParameter.newResourceOwningTeamParameter(project));
			}
			root.addNodes(projects);
		}
		// The name condition is added as given, directly under the AND root.
		if (criteria.nameParameter != null) {
			root.addNodes(criteria.nameParameter);
		}
		// Three sources are merged into one list (MimeType values, raw content type strings and
		// wrapper content types), and that list becomes a single "is" condition rather than three
		// separate ones.
		List<String> mimeTypes = new ArrayList<String>();
		if (criteria.mimeTypes != null) {
			for (MimeType mimeType : criteria.mimeTypes) {
				mimeTypes.add(mimeType.getMimeType());
			}
		}
		if (criteria.mimeContentTypes != null) {
			mimeTypes.addAll(criteria.mimeContentTypes);
		}
		if (criteria.wrapperContentTypes != null) {
			mimeTypes.addAll(criteria.wrapperContentTypes);
		}
		if (!mimeTypes.isEmpty()) {
			root.addNodes(ResourceQuery.newMimeTypesParameter().is(mimeTypes.toArray(new String[mimeTypes.size()])));
		}
		// Excluded types become their own "isNot" condition, separate from the included list
		// above.
		if (criteria.excludedMimeTypes != null && !criteria.excludedMimeTypes.isEmpty()) {
			List<String> excluded = new ArrayList<String>();
			for (MimeType mimeType : criteria.excludedMimeTypes) {
				excluded.add(mimeType.getMimeType());
			}
			root.addNodes(ResourceQuery.newMimeTypesParameter().isNot(excluded.toArray(new String[excluded.size()])));
		}
		if (criteria.modifiedByUserIds != null && !criteria.modifiedByUserIds.isEmpty()) {
			root.addNodes(new XStringParameter("prop:resource-last-modified-by") //$NON-NLS-1$
					.is(criteria.modifiedByUserIds.toArray(new String[criteria.modifiedByUserIds.size()])));
		}
		// Each date parameter is its own child of the AND root, so two dates in the list must both
		// hold.
		if (criteria.modifiedDates != null) {
			for (DateParameter date : criteria.modifiedDates) {
				root.addNodes(date);
			}
		}
		if (criteria.attributes != null) {
			for (ExtendedResourceAttributeParameter attribute : criteria.attributes) {
				root.addNodes(attribute);
			}
		}
		if (criteria.attributeGroups != null) {
			for (ExtendedResourceAttributeGroupParameter group : criteria.attributeGroups) {
				root.addNodes(group);
			}
		}
		query.setRootNode(root);

		// Grouping takes effect only when sorts are also given, and only the first groupBy
		// property is used, placed before every sort. For example, groupBy [P, Q] with sorts [S]
		// gives [P, S], and Q is ignored. When groupBy is given but sorts are empty, neither
		// setter is called.
		if (criteria.groupBy != null && !criteria.groupBy.isEmpty() && criteria.sorts != null && !criteria.sorts.isEmpty()) {
			List<QueryProperty> groupAndSortBy = new ArrayList<QueryProperty>();
			groupAndSortBy.add(criteria.groupBy.get(0));
			groupAndSortBy.addAll(criteria.sorts);
			query.setGroupAndSortBy(groupAndSortBy.toArray(new QueryProperty[groupAndSortBy.size()]));
		} else if (criteria.sorts != null && !criteria.sorts.isEmpty()) {
			query.setSortBy(criteria.sorts.toArray(new QueryProperty[criteria.sorts.size()]));
		}
		// When paginating, only results up to the first page are returned.
		if (paginateResults) {
			query.setReturnResultsUpToPage(1);
		}
		if (criteria.getMaxResultsSize() != -1) {
			query.setMaximumResultsSize(criteria.getMaxResultsSize());
		}
		return query;
	}

	public ExtendedResourceQueryCriteria newExtendedResourceQueryCriteria(){
		return new ExtendedResourceQueryCriteria();
	}
	
	/**
	 * Reads the extended resource through the internal cache client and parses the feed into one
	 * Entry. It then attaches the extended resource URL and the ETag from the token filled in by
	 * the read. It returns null if the URL cannot be built or the entry has no URL. Read and parse
	 * failures are logged, and null is returned then as well.
	 */
	public Entry getExtendedResourceEntry(URL resourceURL){
		Entry newEntry = null;
		Repository repository = RepositoryList.getInstance().findRepositoryForResource(resourceURL);
		try {
			URL extendedResourceURL = getExtendedResourceURL(resourceURL);
			if (extendedResourceURL != null){
				// One-element array that the read fills with a token; its ETag is stored on the
				// entry so replaceWithUpdatedIfNeccesary can compare it later.
				Token [] t = new Token[1];
				InputStream is = RepositoryClient.CACHEINTERNAL_INSTANCE.read(extendedResourceURL, t);
				Node feed = JRSResultsParser.read(is);
				ResultSet results = new ResultSet(new HashMap(), Entry.class, repository.getUrl()); 
				Entry e = results.newEntry();
				ExtendedResourceParser.parseEntry(e, feed, results);
				// A parsed entry with no URL is treated as having no extended resource, and null
				// is returned.
				if (e.getUrl() != null){
					e.setProperty(ExtendedResourceQuery.EXTENDED_RESOURCE_URL, extendedResourceURL);
					e.setProperty(ExtendedResourceQuery.EXTENDED_RESOURCE_ETAG, t[0].getETag());
					newEntry = e;
				}
			}
		} catch (MalformedURLException e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		} catch (IOException e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		} catch (SAXException e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		} catch (ParserConfigurationException e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		}
		return newEntry;
	}
	
	/**
	 * Tries for an extended entry for every URL first, then runs a plain properties fetch for the
	 * URLs that got none, merging both into one map.
	 */
	public FetchProperties.FetchPropertiesMap getExtendedResourceEntries(List<URL> resourceURLs){
		List<URL>extendedOrAnyResourceList = new ArrayList<URL>();
		// Copied so the leftover list can shrink without changing the caller's list.
		extendedOrAnyResourceList.addAll(resourceURLs);
		FetchProperties.FetchPropertiesMap results = getOnlyExtendedResourceEntries(extendedOrAnyResourceList);
		//flush extended entries from the list
		for (URL url : resourceURLs) {
			// URLs that already have an extended entry are taken out, so only the remainder goes
			// to the plain fetch.
			if (results.get(url) != null){
				extendedOrAnyResourceList.remove(url);
			}
		}
		if (!extendedOrAnyResourceList.isEmpty()){
			FetchPropertiesMap anyResult = FetchProperties.fetch(extendedOrAnyResourceList.toArray(new URL[extendedOrAnyResourceList.size()]), null);
			results.putAll(anyResult);
		}
		return results;
	}
	
	/**
	 * Return Map of URLs and related Extended Resource Entries. If a resource @ url doesn't have a corresponding extended resource, Entry won't be present in the returned Map.
	 * @param resourceURLs
	 * @return
	 */
	public FetchProperties.FetchPropertiesMap getOnlyExtendedResourceEntries(List<URL> resourceURLs){
		List<URL>resourcesList = new ArrayList<URL>();
		// Working copy, so removeAll below leaves the caller's list untouched.
		resourcesList.addAll(resourceURLs);
		FetchProperties.FetchPropertiesMap results = new FetchProperties.FetchPropertiesMap();
		if (resourcesList.isEmpty()){
			return results;
		}
		//bulk fetch would significantly improve performance
		List<URL>fetchExtendedResourceList = new ArrayList<URL>();
		List<URL>urls = new ArrayList<URL>();
		// Each URL whose extended URL can be built is paired, by position, with that extended URL
		// for the bulk fetch.
		for(URL url : resourcesList){
			URL extendedResource = getExtendedResourceURL(url);
			if (extendedResource != null){
				fetchExtendedResourceList.add(extendedResource);
				urls.add(url);
			}
		};
		
		//flush extended entries from the list
		resourcesList.removeAll(urls);
		if (!fetchExtendedResourceList.isEmpty()){
			FetchProperties.FetchPropertiesMap extResults = fetchExtendedResource(fetchExtendedResourceList);
			// Bulk results are keyed again by each entry's own URL, not by the extended resource
			// URL used for the fetch.
			for (Entry e : extResults.values()) {
				results.put(e.getUrl(), e);
			}
		}
		
		//this fetch can pick up the left-over resources
		for(URL url : resourcesList){
			Entry e = getExtendedResourceEntry(url);
			if (e != null){
				results.put(url, e);
			}
		};
		
		return results;
	}

	//actual calls to extended resource bulk fetch 
	public FetchProperties.FetchPropertiesMap fetchExtendedResource(List<URL> fetchExtendedResourceList) {
		// Fetches with ExtendedResourceQuery.instance, then drops every entry that
		// isInvalidExtendedResource rejects, that is, one with no name.
		FetchPropertiesMap result =  FetchProperties.fetch(fetchExtendedResourceList.toArray(new URL[fetchExtendedResourceList.size()]), null, ExtendedResourceQuery.instance);
		// Keys are collected first and removed in a second loop, so the key set is not changed
		// while it is being iterated.
		List<String>partialResources = new ArrayList<String>();
		for (String link : result.keySet()){
			Entry e = result.get(link);
			if (isInvalidExtendedResource(e)){
				partialResources.add(link);
			}
		}
		for (String link : partialResources){
			result.remove(link);
		}
		return result;
	}
	
	//actual call to extended resource fetch by url
	public Entry fetchExtendedResource(URL extendedResourceURL) {
		List<URL>extendedResourceURLs = new ArrayList<URL>();
		extendedResourceURLs.add(extendedResourceURL);
		FetchProperties.FetchPropertiesMap result =  fetchExtendedResource(extendedResourceURLs);
		return result.get(extendedResourceURL);
	}

	/**
	 * Check is an entry represents an extended resource
	 * @param entry
	 * @return true if entry is an extended resource, false if it isn't
	 */
	public boolean isExtendedResourceEntry(Entry entry){
		if (entry == null) return false;
		// The EXTENDED_RESOURCE_URL property marks the entry; getExtendedResourceEntry sets it on
		// every entry it returns.
		return entry.getProperty(ExtendedResourceQuery.EXTENDED_RESOURCE_URL) != null;
	}
	
	/**
	 * Check if it's an extended resource entry it doesn't have its name meaning it's not an real extended resource
	 * @param entry
	 * @return true if entry is an invalid extended resource; false otherwise.
	 */
	public boolean isInvalidExtendedResource(Entry entry){
		// A null entry, a missing name and an empty name all count as invalid.
		if (entry == null) return true;
		String name = entry.getProperty(ResourceProperties.NAME);
		return name == null || name.length() <= 0;
	}

	/**
	 *  Return a slug parameter for Extended Resource related to the resource url.
	 * @param resourceURL
	 * @return slug parameter of a new extended resource
	 */
	public String getExtendedResourceSlug(URL resourceURL){
		// The slug is the last path segment of the resource URI; for a URL ending in
		// /resources/abc it is abc. On URISyntaxException the error is logged and an empty string
		// is returned.
		StringBuffer extendedResourcePath = new StringBuffer();
		try {
			extendedResourcePath.append(URIUtil.getName(resourceURL.toURI().toString()));
		} catch (URISyntaxException e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		}
		return extendedResourcePath.toString();
	}
	
	/**
	 * Return URL of an Extended Resources related to the resource url.
	 * @param resourceURL
	 * @return url of the related extended resource
	 */
	public URL getExtendedResourceURL(URL resourceURL){
		// The result is the repository's extended resources collection URL, a slash, then the
		// slug; if the result is malformed, the error is logged and null is returned.
		Repository repository = RepositoryList.getInstance().findRepositoryForResource(resourceURL);
		String extendedResourcePath = getExtendedResourceSlug(resourceURL);
		URL extendedResourceURL = null;
		try {
			extendedResourceURL = new URL(repository.getExtendedResourcesCollectionUrl().toString()+"/"+extendedResourcePath);
		} catch (MalformedURLException e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		}
		return extendedResourceURL;
	}
	
	/**
	 * Stores updated query properties in the Entry object on local client side.
	 * Stores updated entries from any runtime in a Map to provide all updates as soon
	 * as the entry becomes part of a query run.
	 *
	 * @param resourceUrl The URL of an Extended Resource.
	 * @param properties A set of query properties.
	 * @param values A set of values for the properties above (like, false, design book).
	 */
	public void updateEntryOnClient(URL resourceUrl, QueryProperty[] properties, Object[] values){
		// Null URLs are ignored. The current extended resource is fetched, then properties[i] is
		// set to values[i] for each index, so values needs at least as many elements as
		// properties. The edited entry is stored under its extended resource URL, and listeners
		// are notified.
		if (resourceUrl == null) {
			return;		
		}
		Entry updatedEntry = fetchExtendedResource(resourceUrl);
		
		if (updatedEntry != null) {
			for (int i = 0; i < properties.length; i++) {
				updatedEntry.setProperty(properties[i], values[i], true);
			}
			URL keyUrl = updatedEntry.getProperty(ExtendedResourceQuery.EXTENDED_RESOURCE_URL);
			if (keyUrl != null) {
				// The write lock covers only the put; listeners are notified after it is released.
				updatedEntriesWriteLock.lock();
				try {
					updatedEntries.put(keyUrl.toString(), updatedEntry);
				} finally {
					updatedEntriesWriteLock.unlock();
				}
				
				// The event carries the resource URL and the entry's MIME type, and it is sent
				// only when notifications are enabled.
				if (ResourceChangeNotifier.isNotifyEnabled()) {
					ResourceChangeNotifier.getInstance().notifyListeners(new ResourceEvent(resourceUrl, updatedEntry.getProperty(ResourceProperties.MIME_TYPE), 0));						
				}
			}
		 }
	}

	/**
	 * Replaces a property value in the passed Entry with updated value in the updatedEntries Map if it exists for the Entry.
	 *   
	 * @param resultEntry The entry to replace the property value in.
	 */	                  
	public boolean replaceWithUpdatedIfNeccesary(Entry resultEntry){
		// Returns true only when cached values were copied into resultEntry.
		URL ext_url = resultEntry.getProperty(ExtendedResourceQuery.EXTENDED_RESOURCE_URL);
		
		if (ext_url != null) {
			String urlToString = ext_url.toString();
			
			Entry updatedEntry = null;
			
			// A cheap lookup under the read lock first; the write lock is taken only when an entry
			// is cached, because that entry may be removed.
			updatedEntriesReadLock.lock();
			try {
				updatedEntry = getInstance().updatedEntries.get(urlToString);
			} finally {
				updatedEntriesReadLock.unlock();
			}
			
			if (updatedEntry != null) {
				updatedEntriesWriteLock.lock();
				try {
					String updatedEntryETag = resultEntry.getProperty(ExtendedResourceQuery.EXTENDED_RESOURCE_ETAG);
					String existingEntryETag = updatedEntry.getProperty(ExtendedResourceQuery.EXTENDED_RESOURCE_ETAG);

					// The ETag read from resultEntry is compared with the ETag stored in the
					// cached entry. If they are equal, the server copy has not changed since the
					// local edit, so the tracked local values override the result. If they differ
					// or either is missing, the cached entry is dropped and the result keeps its
					// server values.
					if (existingEntryETag != null
							&& updatedEntryETag != null
							&& updatedEntryETag.equals(existingEntryETag)) {
						Iterator<QueryProperty> propertiesIter = updatedEntry
								.getProperties().iterator();
						while (propertiesIter.hasNext()) {
							QueryProperty property = propertiesIter.next();
							if (PROPERTIES_TRACKED_LOCALLY.contains(property)) {
								resultEntry.setProperty(property, updatedEntry.getProperty(property), true);
							}
						}
						return true;
					} else {
						getInstance().updatedEntries.remove(urlToString);
					}
				} finally {
					updatedEntriesWriteLock.unlock();
				}
			}

		}
		return false;		
	}
	
	/**
	 * Returns the map itself, so any reading or changing the caller does afterwards happens
	 * outside the lock.
	 */
	public Map<String, Entry> getUpdatedEntries(){
		updatedEntriesReadLock.lock();
		try {
			return updatedEntries;
		} finally {
			updatedEntriesReadLock.unlock();
		}
	}
	
}
