package com.ibm.rdm.tag.util;

import com.ibm.rdm.client.api.IRequirementsRepository;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.TagServiceClient;
import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.tag.TaggedResource;
import com.ibm.rdm.fronting.server.common.tag.TaggedResources;
import com.ibm.rdm.fronting.server.common.tag.Tags;
import com.ibm.rdm.fronting.server.common.tagCount.Count;
import com.ibm.rdm.fronting.server.common.tagCount.TagCount;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.RepositoryClient;
import com.ibm.rdm.repository.client.cache.DefaultCache;
import com.ibm.rdm.repository.client.cache.DefaultTimeCache;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.query.JRSResultsParser;
import com.ibm.rdm.repository.client.query.NavigationParameter;
import com.ibm.rdm.repository.client.query.QueryNode;
import com.ibm.rdm.repository.client.query.XStringParameter;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.ExtendedEntry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.parameters.QueryParameter;
import com.ibm.rdm.repository.client.query.model.parameters.ResourceParameters;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.RDMTagPlugin;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.ex.ExtendedFolderTag;
import com.ibm.rdm.tag.ex.ExtendedTag;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Holds per-project tag caches and the calls that keep them in step with the tag service; every
 * write path below clears or updates the matching cache entry.
 */
public class TagUtil {
	private static TagUtil instance = null;
	public final static String TAG_CONTENT_TYPE = "application/atom+xml;type=entry";

	private interface PrimPublicTagsMapHelper {
		Tags getTags(RestMethodObject object);
	}
	
	private static class TagMapEntry {
		String eTag;
		Map<String, ExtendedTag> tagMap;

		public TagMapEntry(String eTag, Map<String, ExtendedTag> tagMap) {
			this.eTag = eTag;
			this.tagMap = tagMap;
		}
	}

	private TagUtil() {
	}

	public static TagUtil getInstance() {
		// The lazy check is not synchronized, so two threads arriving together may each create an
		// instance.
		if (instance == null) {
			instance = new TagUtil();
		}

		return instance;
}
	
	public Comparator<Tag> tagComparator = new Comparator<Tag>() {
	  public int compare(Tag tag1, Tag tag2) {
	    // Collator follows the default locale, so name order can change between locales.
	    Collator collator = Collator.getInstance();
	    return collator.compare(tag1.getName(), tag2.getName());
	  }
	  
	};
	public static Comparator<Tag> tagScopeCountNameComparator = new Comparator<Tag>() {
	  public int compare(Tag tag1, Tag tag2) {
		boolean isPublic0 = tag1.getScope() == Tag.Scope.PUBLIC;
		boolean isPublic1 = tag2.getScope() == Tag.Scope.PUBLIC;
		
		if (isPublic0 == isPublic1) {
		  // Same scope and same count: order by name. Otherwise the higher count comes first, and
		  // public tags always sort before private ones.
		  if (tag1.getCount() == tag2.getCount()) {
		    Collator collator = Collator.getInstance();
		    return collator.compare(tag1.getName(), tag2.getName());
		  }
		  else
			return new Long(tag2.getCount()).compareTo(tag1.getCount());
		} else if (isPublic0) 
		  return -1; 
		else 
		  return 1; 		
	
	  }
	  
	};
	
	
	/**
	 * Create a new tag in the given project
	 * 
	 * @param project The Project in which to create the tag
	 * @param tag     The Tag to be created 
	 * @return Returns the newly created tag or null if an error occurred
	 */
	public Tag createTag(Project project, Tag tag) {
		RestMethodObject rmo = new RestMethodObject();
		rmo.setResourceContext(project.getJFSProject().getUrl().toString());

		com.ibm.rdm.fronting.server.common.tag.Tag tagPojo = new com.ibm.rdm.fronting.server.common.tag.Tag();
		
		// The title is escaped for XML on create and in updateTag.
		tagPojo.setTitle(XMLUtil.escapeStringForXML(tag.getName()));
		tagPojo.setDescription(tag.getDescription());
		
		if(tag.getScope() == com.ibm.rdm.tag.Tag.Scope.PUBLIC){
			tagPojo.setScope(Scope.PUBLIC);
			// Putting null drops the cached public map, so the next read fetches it fully again
			// without an If-None-Match header.
			publicTagCache.put(project.getJFSProject().getUrl(), null);
		}
		else
			tagPojo.setScope(Scope.PRIVATE);

		URL tagURL = null;
		TagServiceClient.createTag(tagPojo, getRepo(project), rmo);

		// The new tag's URL is read from the Location header; if it is missing or malformed, null
		// is returned and no cache entry or event is made.
		String tagUrlString = rmo.getResponseHeaderAttributes().get("Location");
		
		try {
			tagURL = new URL(tagUrlString);
		} catch (Exception ex) {
			return null;
		}

		tagPojo.setAbout(tagURL.toString());
		tag.setUrl(tagURL);

		//add the tag to private cache
		if(tag.getScope() == com.ibm.rdm.tag.Tag.Scope.PRIVATE){
			// Public tags are not added here because the public cache was cleared above and is
			// rebuilt from the server on the next read.
			getPrivateTagsMap(project).put(tag.getURL().toString(), tag);
		}
		
		//create local item in entry cache with available properties
		FetchProperties.createLocal(
				Entry.class,
				project.getJFSProject().getRepository(),
				tagUrlString,
				new QueryProperty[] { ResourceProperties.RESOURCE_CONTEXT_ID, ResourceProperties.CONTENT_TYPE, ResourceProperties.NAME },
				new Object[] { ProjectUtil.getInstance().getResourceContextId(project.getJFSProject()) , "application/rdf+xml", tag.getName() });
		
		if (ResourceChangeNotifier.isNotifyEnabled()) {
			ResourceChangeNotifier.getInstance().notifyListeners(new TagEvent(2, tag, project.getName()));
		}

		return tag;
	}

	/**
	 * Update the tag with the given URL with the data from the passed in tag 
	 * 
	 * @param project The Project in which to update the tag
	 * @param tag     The tag object to be written to the server 
	 * @return the updated tag
	 */
	public Tag updateTag(Project project, Tag tag) {

		RestMethodObject rmo = new RestMethodObject();
		rmo.setResourceContext(project.getJFSProject().getUrl().toString());

		com.ibm.rdm.fronting.server.common.tag.Tag tagPojo = new com.ibm.rdm.fronting.server.common.tag.Tag();
		
		tagPojo.setTitle(XMLUtil.escapeStringForXML(tag.getName()));
		tagPojo.setDescription(tag.getDescription());
		
		if(tag.getScope() == com.ibm.rdm.tag.Tag.Scope.PUBLIC){
			tagPojo.setScope(Scope.PUBLIC);
			publicTagCache.put(project.getJFSProject().getUrl(), null);
		}
		else{
			tagPojo.setScope(Scope.PRIVATE);
			Map<String, Tag> privateTags = getPrivateTagsMap(project);
			privateTags.put(tag.getURL().toString(), tag);
		}
		
		tagPojo.setAbout(tag.getURL().toString());

		TagServiceClient.updateTag(tagPojo, getRepo(project), rmo);

		if (ResourceChangeNotifier.isNotifyEnabled()) {
			ResourceChangeNotifier.getInstance().notifyListeners(new TagEvent(0, tag, project.getName()));
		}
		
		// Fetching with FORCE_REFRESH refreshes the tag's entry in the entry cache; the returned
		// list is not used.
		getTagsForResource(project, tag.getRelativeUrl());
		return tag;
	}

	/**
	 * Delete the tag with the passed in URL
	 * 
	 * @param project The Project that the tag exists in
	 * @param tag The Tag to be deleted
	 * @return The HTTP Response code after the request is made
	 */
	public int deleteTag(Project project, Tag tag) {

		RestMethodObject rmo = new RestMethodObject();
		rmo.setResourceContext(project.getJFSProject().getUrl().toString());

		TagServiceClient.deleteTag(tag.getURL().toString(), getRepo(project), rmo);

		if(tag.getScope() == com.ibm.rdm.tag.Tag.Scope.PUBLIC){
			publicTagCache.put(project.getJFSProject().getUrl(), null);
		}
		else{
			Map<String, Tag> privateTags = getPrivateTagsMap(project);
			privateTags.remove(tag.getURL().toString());
		}

		if (ResourceChangeNotifier.isNotifyEnabled()) {
			ResourceChangeNotifier.getInstance().notifyListeners(new TagEvent(1, tag, project.getName()));
		}

		
		// The delete status is not checked; the caches are changed and listeners notified whatever
		// the server replied.
		return rmo.getResponseCode();
	}

	/**
	 * Add tags to resources
	 * 
	 * @param p        The Project containing the tags
	 * @param tagsToAdd A list of tags to add
	 * @param items    A list of resources to tag
	 */
	public void addTagsToResources(Project p, List<Tag> tagsToAdd, List<URL> items) {

		if (tagsToAdd.isEmpty()) {
			return;
		}

		// Relative paths for every request are worked out against the first tag's URL, so all tags
		// must share the same base for the paths to be right.
		Tag t = tagsToAdd.get(0);

		TaggedResources tr = new TaggedResources();


		for(URL item : items){
			TaggedResource taggedResource = new TaggedResource();
			//REST API expects relative path for taggedResources.getAbout and taggedResource.getResource
			taggedResource.setResource(RelativeUriUtil.getRelativeUri(item.toString(), t.getURL().toString()));
			tr.getTaggedResource().add(taggedResource);
		}
		
		for(int j = 0; j < tagsToAdd.size(); j++){
			Tag tagToAdd = tagsToAdd.get(j);
			
			RestMethodObject rmo = new RestMethodObject();
			rmo.setResourceContext(p.getJFSProject().getUrl().toString());

			TagServiceClient.addTaggedResources(tagToAdd.getURL().toString(), tr, getRepo(p), rmo);
			// The count is changed on the client without asking the server; a resource already
			// tagged still adds to it, so the number can drift until the count cache expires.
			setCount(p, tagToAdd, tagToAdd.getCount() + items.size());
		}
		
		if (ResourceChangeNotifier.isNotifyEnabled()) {
			ResourceChangeNotifier.getInstance().notifyListeners(new TagEvent(TagEvent.TAGGED_RESOURCES_ADDED, tagsToAdd, items, p.getName()));
		}
	}

	private void setCount(Project project, Tag tag, long count){
		tag.setCount(Long.toString(count));
		//update count value in cache 
		Map<String, Long> tagCount = TAG_COUNT_CACHE.get(project.getJFSProject().getUrl());
		// When no counts are cached for the project, only the tag object is updated; the next
		// applyTagCounts fetches fresh counts.
		if(tagCount != null)
			tagCount.put(tag.getURL().toString(), count);
	}
	
	/**
	 * Remove tags from resources
	 * 
	 * @param p           The Project containing the tags
	 * @param tagsToRemove A list of tags to remove
	 * @param items       A list of resources from which to remove the tags
	 */
	public void removeTagsFromResources(Project p, List<Tag> tagsToRemove, List<URL> items) {

		if (tagsToRemove.isEmpty()) {
			return;
		}

		Tag t = tagsToRemove.get(0);

		TaggedResources tr = new TaggedResources();
		
		for(URL item : items){
			TaggedResource taggedResource = new TaggedResource();
			//REST API expects relative path for taggedResources.getAbout and taggedResource.getResource
			taggedResource.setResource(RelativeUriUtil.getRelativeUri(item.toString(), t.getURL().toString()));
			tr.getTaggedResource().add(taggedResource);
		}
			
			
		for(int j = 0; j < tagsToRemove.size(); j++){
			Tag tagToRemove = tagsToRemove.get(j);

			RestMethodObject rmo = new RestMethodObject();
			rmo.setResourceContext(p.getJFSProject().getUrl().toString());
			
			TagServiceClient.removeTaggedResources(tagToRemove.getURL().toString(), tr, getRepo(p), rmo);
			// Removing resources that never had the tag can make the count go below zero.
			setCount(p, tagToRemove, tagToRemove.getCount() - items.size());			
		}
		
		if (ResourceChangeNotifier.isNotifyEnabled()) {
			ResourceChangeNotifier.getInstance().notifyListeners(new TagEvent(TagEvent.TAGGED_RESOURCES_REMOVED, tagsToRemove, items, p.getName()));
		}
	}
	


	/**
	 * Get a list of tags for a resource
	 * 
	 * @param project     The Project containing the resources
	 * @param resourceUrl The upath of the Resource
	 * @return A list of Tag objects
	 */
	public List<Tag> getTagsForResource(Project project, String resourceUrl){
		Entry entry = FetchProperties.fetch(project.getJFSProject().getRepository(), resourceUrl, ExtendedEntry.class, FetchProperties.CachingPolicy.FORCE_REFRESH);

		return getTagsForResource(project, entry);
	}

	public List<Tag> getTagsForResource(Project project, Entry entry) {
		
		List<Tag> retVal = new ArrayList<Tag>();
		
		List<String> tagURLs = entry.getProperty(ResourceProperties.TAGS);
		
		// A resource with no tags, or with a null tags property, gives an empty list, not null.
		if (tagURLs == null || tagURLs.size() == 0)
			return retVal;

		Map<String, ExtendedTag> publicTags = getPublicTagsMap(project);
		Map<String, Tag> privateTags = getPrivateTagsMap(project);
			
		for(String tagURL : tagURLs){
			Tag tag = publicTags.get(tagURL);
			if(tag == null){
				// A tag URL found in neither map is dropped silently.
				tag = privateTags.get(tagURL);
			}
			if (tag != null)
				retVal.add(tag);			
		}

		//sort by scope, count, name
		Collections.sort(retVal, tagScopeCountNameComparator);
		
		return retVal;
	}


	/**
	 * Public tag trees by tree URL, each valid while the tree resource keeps its ETag.
	 */
	private static PublicTagTreeCache publicTagTreeCache = new PublicTagTreeCache(16);

	/**
	 * Reads the public folders and tags of the project's team area, with the counts of their
	 * bookmarks, into the given maps (by URL string), from the public tag tree resource.
	 * 
	 * @return the folders by the URL string of their parent folder; top-level folders under the
	 *         project's URL
	 */
	public Map<String, List<ExtendedFolderTag>> populateTagsAndReturnFolderStructure(Project project,
			Map<String, ? super ExtendedFolderTag> folderMap, Map<String, ? super ExtendedTag> tagMap) {
		return populateTagsAndReturnFolderStructure(project, folderMap, tagMap, true);
	}

	/**
	 * @param useCache false to read the tree from the server even if the cached one is current
	 * @see #populateTagsAndReturnFolderStructure(Project, Map, Map)
	 */
	public Map<String, List<ExtendedFolderTag>> populateTagsAndReturnFolderStructure(Project project,
			Map<String, ? super ExtendedFolderTag> folderMap, Map<String, ? super ExtendedTag> tagMap, boolean useCache) {
		Map<String, List<ExtendedFolderTag>> folderStructure = new HashMap<String, List<ExtendedFolderTag>>();
		PublicTagTreeCacheValue tree = getPublicTagTree(project, useCache);
		if (tree == null) {
			return folderStructure;
		}
		Map<String, ExtendedFolderTag> folders = tree.getFolderTreeMap();
		folderMap.putAll(folders);
		tagMap.putAll(tree.getTagTreeMap());
		for (ExtendedFolderTag folder : folders.values()) {
			String key = folder.getParent() != null ? folder.getParent().getURL().toString() : project.getURL().toString();
			List<ExtendedFolderTag> children = folderStructure.get(key);
			if (children == null) {
				children = new ArrayList<ExtendedFolderTag>();
				folderStructure.put(key, children);
			}
			children.add(folder);
		}
		return folderStructure;
	}

	/**
	 * The project's public tag tree; null when the project has none or it cannot be read.
	 */
	private PublicTagTreeCacheValue getPublicTagTree(Project project, boolean useCache) {
		URL treeUrl = ProjectUtil.getInstance().getPublicTagTreeURL(project);
		if (treeUrl == null) {
			return null;
		}
		PublicTagTreeCacheValue tree = useCache ? publicTagTreeCache.get(treeUrl) : null;
		if (tree == null) {
			try {
				InputStream inputStream = RepositoryClient.INSTANCE.read(treeUrl, new Token[1]);
				Node response = JRSResultsParser.read(inputStream);
				URL repositoryUrl = project.getRepository().getUrl();
				List<ExtendedFolderTag> folders = new ArrayList<ExtendedFolderTag>();
				ExtendedFolderTagParser.parseResponse(response, repositoryUrl, folders);
				List<ExtendedTag> tags = new ArrayList<ExtendedTag>();
				ExtendedTagParser.parseResponse(response, repositoryUrl, tags);
				Map<String, ExtendedFolderTag> folderMap = new HashMap<String, ExtendedFolderTag>();
				for (ExtendedFolderTag folder : folders) {
					folderMap.put(folder.getURL().toString(), folder);
				}
				Map<String, ExtendedTag> tagMap = new HashMap<String, ExtendedTag>();
				for (ExtendedTag tag : tags) {
					tagMap.put(tag.getURL().toString(), tag);
				}
				tree = new PublicTagTreeCacheValue(folderMap, tagMap, treeUrl);
				publicTagTreeCache.put(treeUrl, tree);
			} catch (Exception e) {
				RDMPlatform.log(RDMTagPlugin.getPluginId(), e);
			}
		}
		return tree;
	}

	/**
	 * The URL of a resource of the project's repository given by its path, e.g.
	 * "/jazz/resources/abc"; null when it cannot be formed.
	 */
	public URL getResourceURL(Project project, URI relativeResourceUri) {
		if (relativeResourceUri == null) {
			return null;
		}
		try {
			return project.getRepository().getUrl().toURI().resolve(relativeResourceUri).toURL();
		} catch (Exception e) {
			RDMPlatform.log(RDMTagPlugin.getPluginId(), e);
			return null;
		}
	}

	/**
	 * The path (with query) of a resource's URL, as bookmarks and the navigation index name
	 * resources, e.g. "/jazz/resources/abc"; null for no URL or one that is no URI.
	 */
	public URI getResourceURI(URL resourceUrl) {
		if (resourceUrl == null) {
			return null;
		}
		try {
			URI uri = resourceUrl.toURI();
			String query = uri.getRawQuery();
			return new URI(uri.getRawPath() + (query != null ? "?" + query : "")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (URISyntaxException e) {
			return null;
		}
	}

	/**
	 * The condition that a resource is (or is not) archived.
	 * 
	 * @param variable the XQuery variable of the resource, null for the default one
	 */
	public XStringParameter getArchivedQueryParameter(String variable, boolean archived) {
		XStringParameter parameter = XStringParameter.newArchivedParameter(archived);
		if (variable != null) {
			parameter.setVariable(variable);
		}
		return parameter;
	}

	/**
	 * The conditions that a navigation entry is a public one of the bookmark list at this URL; more
	 * conditions can be added to the node.
	 * 
	 * @param variable the XQuery variable of the entry
	 */
	public QueryNode getPublicNavigationQueryNode(Project project, String variable, URL bookmarkListUrl) {
		NavigationParameter scope = new NavigationParameter.NavigationPublicScopeParameter();
		scope.setVariable(variable);
		return getNavigationQueryNode(variable, bookmarkListUrl, scope);
	}

	/**
	 * The conditions that a navigation entry is a private one of the bookmark list at this URL; more
	 * conditions can be added to the node.
	 * 
	 * @param variable the XQuery variable of the entry
	 */
	public QueryNode getPrivateNavigationQueryNode(Project project, String variable, URL bookmarkListUrl) {
		NavigationParameter scope = new NavigationParameter.NavigationPrivateScopeParameter();
		scope.setVariable(variable);
		return getNavigationQueryNode(variable, bookmarkListUrl, scope);
	}

	private QueryNode getNavigationQueryNode(String variable, URL bookmarkListUrl, NavigationParameter scope) {
		QueryNode node = new QueryNode(QueryNode.Operation.and, scope);
		if (bookmarkListUrl != null) {
			XStringParameter collection = XStringParameter.newResourceCollectionParameter(getResourceURI(bookmarkListUrl).toString());
			collection.setVariable(variable);
			node.addNodes(collection);
		}
		return node;
	}

	private IRequirementsRepository getRepo(Project project){
		return project.getRepository().getJFSRepository();
	}

	public Map<String, ExtendedTag> getPublicTagsMapInBaseline(final com.ibm.rdm.client.api.Project project, final String baselineUrl){
		return primPublicTagsMap(project, new PrimPublicTagsMapHelper(){

			public Tags getTags(RestMethodObject object) {
				return TagServiceClient.getAllPublicTagsInBaseline(project.getUrl(), baselineUrl, project.getRepository(), object);
			}
			
		});
	}
	
	public Map<String, ExtendedTag> getPublicTagsMap(final Project project){
	    return primPublicTagsMap(project.getJFSProject(), new PrimPublicTagsMapHelper() {
            
            public Tags getTags(RestMethodObject object) {
                return TagServiceClient.getAllPublicTags(project.getJFSProject().getUrl(), getRepo(project), object);
            }
            
        }) ;
	}
	
	
	private Map<String, ExtendedTag> primPublicTagsMap(com.ibm.rdm.client.api.Project project, PrimPublicTagsMapHelper helper){
		RestMethodObject rmo = new RestMethodObject();

		TagMapEntry cacheEntry = publicTagCache.get(project.getUrl());
		// The request is made conditional only when an ETag was cached; a cleared entry (null)
		// forces a full fetch.
		if(cacheEntry != null && cacheEntry.eTag != null){
			Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
			requestHeaderAttributes.put("If-None-Match", cacheEntry.eTag);
			rmo.setRequestHeaderAttributes(requestHeaderAttributes);
		}
		
		Tags tags = helper.getTags(rmo);

		//if cache is still valid, use the public cached map
		Map<String, ExtendedTag> retVal = new HashMap<String, ExtendedTag>();
		// 304 means the server's public tags have not changed, so the cached map is reused; the
		// map from the cache is still the same object callers got before.
		if(304 == rmo.getResponseCode())
			retVal = (publicTagCache.get(project.getUrl())).tagMap;
		else if(tags != null){
			List<com.ibm.rdm.fronting.server.common.tag.Tag> list = tags.getTag();
			for(int i = 0; i < list.size(); i++){
				com.ibm.rdm.fronting.server.common.tag.Tag temp = list.get(i);
				retVal.put(temp.getAbout(), migrateExtendedTag(project.getName(),temp));
			}
			TagMapEntry mapEntry = new TagMapEntry(rmo.getResponseHeaderAttributes().get("ETag"), retVal);
			publicTagCache.put(project.getUrl(), mapEntry);
		}

		applyTagCounts(project, retVal);
		return retVal;
	}

	/**
	 * Holds up to 16 projects; entries expire after 450000 ms, which is 7.5 minutes.
	 */
	private DefaultTimeCache<String, Map<String,Long>> TAG_COUNT_CACHE = new DefaultTimeCache<String, Map<String,Long>>(16,450000);
	/**
	 * Only one marker is kept for all projects; it holds the last marker the server returned.
	 */
	private String previousTagCountETag = null;
	private void applyTagCounts(com.ibm.rdm.client.api.Project project, Map<String, ? extends Tag> tags){
		
		Map<String,Long> tagCounts = TAG_COUNT_CACHE.get(project.getUrl());

		//update the cache from the server
		if(tagCounts == null){
			RestMethodObject restMethodObject = new RestMethodObject();
			TagCount tagCount = TagServiceClient.getAllTagCount(project.getUrl(), project.getRepository(), restMethodObject);
			
			//ETag
			String eTag = restMethodObject.getResponseHeaderAttributes().get("X-Last-Modified-XSD");

			//remember the latest marker
			previousTagCountETag = eTag;
			if(tagCount != null){
				tagCounts = new HashMap<String,Long>();
				TAG_COUNT_CACHE.put(project.getUrl(), tagCounts);
                for (Count count : tagCount.getCount()) {
					tagCounts.put(count.getResource(), count.getValue());
				}
			}
		}

		//apply the values from the cache to all of the tags that were sent
		if(tagCounts != null){
            for (String tagUrl : tags.keySet()) {
                Tag tag = tags.get(tagUrl);
				Long count = tagCounts.get(tagUrl);
				if(count == null)
					count = 0l;
				tag.setCount(count.toString());
			}
		}
	}
	
	/**
	 * Static, so it is shared by every TagUtil; keyed by project URL, up to 128 projects.
	 */
	private static DefaultCache<String, TagMapEntry> publicTagCache = new DefaultCache<String, TagMapEntry>(128);
	private static DefaultCache<String, Map<String, Tag>> privateTagCache = new DefaultCache<String, Map<String, Tag>>(128);

	public void clearPrivateCacheFor(Repository repo){
		com.ibm.rdm.client.api.Project[] projects = repo.getProjects();
		for(int i = 0; i < projects.length; i++){
			privateTagCache.removeEntry(projects[i].getUrl());
		}
	}
	
	public Map<String, Tag> getPrivateTagsMap(Project project){
		Map<String, Tag> retVal = privateTagCache.get(project.getJFSProject().getUrl());
		// A failed fetch, with null tags, is not cached, so the next call tries again, but an
		// empty map is still returned now.
		if(retVal == null){
			retVal = new HashMap<String, Tag>();

			RestMethodObject rmo = new RestMethodObject();
			Tags tags = TagServiceClient.getAllPrivateTags(project.getJFSProject().getUrl().toString(), getRepo(project), rmo);
			if(tags != null){
				List<com.ibm.rdm.fronting.server.common.tag.Tag> list = tags.getTag();
				for(int i = 0; i < list.size(); i++){
					com.ibm.rdm.fronting.server.common.tag.Tag temp = list.get(i);
					retVal.put(temp.getAbout(), migrateTag(project.getName(),temp));
				}
				privateTagCache.put(project.getJFSProject().getUrl(), retVal);
			}
			
			applyTagCounts(project.getJFSProject(), retVal);
		}
		return retVal;
	}

	/**
	 * The user's private tags of the project.
	 */
	public ArrayList<Tag> getPrivateTags(Project project) {
		return new ArrayList<Tag>(getPrivateTagsMap(project).values());
	}

	/**
	 * The project's public tags of the given terms.
	 */
	public ArrayList<Tag> getPublicTags(Project project, Tag.Term[] terms) {
		ArrayList<Tag> tags = new ArrayList<Tag>();
		for (ExtendedTag tag : getPublicTagsMap(project).values()) {
			for (Tag.Term term : terms) {
				if (term == tag.getTerm()) {
					tags.add(tag);
					break;
				}
			}
		}
		return tags;
	}

	/**
	 * The project's public or private tag at this URL; null when it has none there.
	 */
	public Tag getTag(Project project, URL tagUrl, Tag.Scope scope) {
		if (scope == Tag.Scope.PUBLIC) {
			return getPublicTagsMap(project).get(tagUrl.toString());
		}
		return getPrivateTagsMap(project).get(tagUrl.toString());
	}

	private Tag migrateTag(String projectName, com.ibm.rdm.fronting.server.common.tag.Tag tag){
		URL url = null;
		try{
			// A malformed about value leaves the URL null, and the tag is still built.
			url = new URL(tag.getAbout());
		}catch(Exception ex){
			//ignore
		}
		Tag newTag = new Tag(url, projectName, tag.getTitle());
		newTag.setDescription(tag.getDescription());
		
		if(tag.getScope() == Scope.PUBLIC){
			newTag.setScope(com.ibm.rdm.tag.Tag.Scope.PUBLIC);
		}
		else
			newTag.setScope(com.ibm.rdm.tag.Tag.Scope.PRIVATE);

		return newTag;
	}

	private ExtendedTag migrateExtendedTag(String projectName, com.ibm.rdm.fronting.server.common.tag.Tag tag){
		URL url = null;
		try{
			url = new URL(tag.getAbout());
		}catch(Exception ex){
			//ignore
		}
		ExtendedTag newTag = new ExtendedTag(url, projectName, tag.getTitle());
		newTag.setDescription(tag.getDescription());
		
		if(tag.getScope() == Scope.PUBLIC){
			newTag.setScope(com.ibm.rdm.tag.Tag.Scope.PUBLIC);
		}
		else
			newTag.setScope(com.ibm.rdm.tag.Tag.Scope.PRIVATE);

		return newTag;
	}
	
	
	/**
	 * A query for the folders directly inside the given folders, sorted by name; its entries are
	 * the folders.
	 */
	public com.ibm.rdm.repository.client.query.Query getChildFolderTagsQuery(Project project, FolderTag[] parentFolders) {
		com.ibm.rdm.repository.client.query.ResourceQuery query = newChildResourcesQuery(project, parentFolders);
		com.ibm.rdm.repository.client.query.QueryParameter<String> folders = com.ibm.rdm.repository.client.query.ResourceQuery
				.newMimeTypesParameter();
		folders.is(new String[] { MimeTypeRegistry.FOLDER.getMimeType() });
		query.addCondition(folders);
		query.setSortBy(new com.ibm.rdm.repository.client.query.QueryProperty[] {
				com.ibm.rdm.repository.client.query.ResourceProperties.NAME });
		return query;
	}

	/**
	 * A query for the resources (other than folders) directly inside the given folders.
	 */
	public com.ibm.rdm.repository.client.query.XQuery getChildResourcesQuery(Project project, FolderTag[] parentFolders) {
		com.ibm.rdm.repository.client.query.ResourceQuery query = newChildResourcesQuery(project, parentFolders);
		com.ibm.rdm.repository.client.query.QueryParameter<String> noFolders = com.ibm.rdm.repository.client.query.ResourceQuery
				.newMimeTypesParameter();
		noFolders.isNot(new String[] { MimeTypeRegistry.FOLDER.getMimeType() });
		query.addCondition(noFolders);
		return query;
	}

	/**
	 * A query of the project's resources whose parent is one of the folders, asking for their URL,
	 * name, type and last modification.
	 */
	private com.ibm.rdm.repository.client.query.ResourceQuery newChildResourcesQuery(Project project, FolderTag[] parentFolders) {
		com.ibm.rdm.repository.client.query.ResourceQuery query = new com.ibm.rdm.repository.client.query.ResourceQuery();
		query.setRepository(project.getRepository());
		String[] parentUrls = new String[parentFolders.length];
		for (int i = 0; i < parentFolders.length; i++) {
			parentUrls[i] = parentFolders[i].getURL().toString();
		}
		com.ibm.rdm.repository.client.query.QueryParameter<String> parent = new XStringParameter("nav:parent") { //$NON-NLS-1$
			protected String getUriParamName() {
				return com.ibm.rdm.repository.client.query.NavigationQuery.navigation + "parent"; //$NON-NLS-1$
			}
		};
		parent.is(parentUrls);
		query.addCondition(parent);
		query.addProperty(new com.ibm.rdm.repository.client.query.QueryProperty[] {
				com.ibm.rdm.repository.client.query.ResourceProperties.URL,
				com.ibm.rdm.repository.client.query.ResourceProperties.NAME,
				com.ibm.rdm.repository.client.query.ResourceProperties.MIME_TYPE,
				com.ibm.rdm.repository.client.query.ResourceProperties.LAST_MODIFIED,
				com.ibm.rdm.repository.client.query.ResourceProperties.LAST_MODIFIED_BY });
		return query;
	}

	/**
	 * The number of resources in the folder and in all folders nested in it.
	 */
	public int getNestedChildResourceCount(Project project, FolderTag folder) {
		Map<String, List<FolderTag>> folderStructure = FolderUtil.getParentToChildFolderMap(project);
		int count = 0;
		List<FolderTag> toVisit = new ArrayList<FolderTag>();
		toVisit.add(folder);
		while (!toVisit.isEmpty()) {
			FolderTag next = toVisit.remove(toVisit.size() - 1);
			count += FolderUtil.getContainedResources(project, next).size();
			List<FolderTag> children = folderStructure.get(next.getURL().toString());
			if (children != null) {
				toVisit.addAll(children);
			}
		}
		return count;
	}

	public boolean isTagNameUnique(Project project, String name) {
		Query query;
	        
		Repository repo = project.getJFSProject().getRepository();
	        
		query = new Query();
		query.setRepository(repo);

		QueryParameter queryParam = ResourceParameters.newResourceNameParameter(new String[]{XMLUtil.escapeStringForXML(name)});
		query.addCondition(queryParam);

		QueryParameter tagParam = ResourceParameters.newPartOfParameter(repo.getTagsUrl(), false);
		query.addCondition(tagParam);

		query.setResourceContext(new com.ibm.rdm.client.api.Project[] { project.getJFSProject() });
	        
		Results results = query.run();

		if (results.getEntries().size() > 0){
			return false;
		}
		return true;
	}
	
	/**
	* Tests the tag name if valid
	* @param name the tag name
	*/
	 public boolean isTagNameValid(String name) {
		if (name == null || name.trim().length() == 0 || !ResourceUtil.isValidTagResourceName(name)) {
		    return false;
		}
		return true;
	}
}
