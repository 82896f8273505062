package com.ibm.rdm.tag.util;

import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.core.Tracing;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.RDMRepositoryClientPlugin;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.RepositoryClient;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.cache.AbstractCache;
import com.ibm.rdm.repository.client.cache.URLBasedCache;
import com.ibm.rdm.repository.client.cache.URLBasedCacheEntry;
import com.ibm.rdm.repository.client.impl.ResourceImpl;
import com.ibm.rdm.repository.client.query.BookmarkCountQuery;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.ExtendedResourceQuery;
import com.ibm.rdm.repository.client.query.FetchProperties;
import com.ibm.rdm.repository.client.query.JRSNavigationResponseParser;
import com.ibm.rdm.repository.client.query.JRSResultsParser;
import com.ibm.rdm.repository.client.query.NavigationParameter;
import com.ibm.rdm.repository.client.query.NavigationProperties;
import com.ibm.rdm.repository.client.query.NavigationQuery;
import com.ibm.rdm.repository.client.query.QueryNode;
import com.ibm.rdm.repository.client.query.QueryNode.Operation;
import com.ibm.rdm.repository.client.query.QueryParameter;
import com.ibm.rdm.repository.client.query.QueryProperty;
import com.ibm.rdm.repository.client.query.ResourceProperties;
import com.ibm.rdm.repository.client.query.ResourceQuery;
import com.ibm.rdm.repository.client.query.ResultSet;
import com.ibm.rdm.repository.client.query.XQuery;
import com.ibm.rdm.repository.client.query.XStringParameter;
import com.ibm.rdm.repository.client.utils.ExtendedResourceUtil;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.tag.Bookmark;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.RDMTagPlugin;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.Tag.Scope;
import com.ibm.rdm.tag.ex.ExtendedFolderTag;
import com.ibm.rdm.tag.ex.ExtendedTag;
import com.ibm.rdm.tag.internal.debug.Debug;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.util.URIUtil;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * This utility caches and reuses data where it can.
 * The strategy is to store interesting data locally whenever outbound requests are made.
 * This interesting data then gets used as a kind of interim data cache within a session.
 * For example, requests that create private bookmarks also store the bookmarks locally.
 * When you query for a private bookmark, the local store is checked first.
 */
public class BookmarkUtil{

	private static BookmarkUtil instance = null;
	
	private HashMap<String, URL> projectURLToBookmarkListURL = new HashMap<String, URL>();
	
	private static final int privateBookmarkListCacheSize = 20;
	private static PrivateURLCache privateBookmarkListCache = new PrivateURLCache();
	
	private static PrivateBookmarkCache privateBookmarkCache = new PrivateBookmarkCache();

	private static TagCountCache tagCountCache;

	private static PrivateTagCountCache privateTagCountCache;
	

	/**
	 * Outer cache: one private bookmark cache per user and project, up to 10 of them, never
	 * expiring by age.
	 */
	static class PrivateBookmarkCache extends AbstractCache<UserProjectKey, PrivateBookmarkUserCache, PrivateBookmarkUserCache> {

		protected PrivateBookmarkCache() {
			super(10);
		}

		@Override
		protected PrivateBookmarkUserCache createEntry(PrivateBookmarkUserCache value) {
			return value;
		}

		@Override
		protected PrivateBookmarkUserCache getValue(PrivateBookmarkUserCache cacheEntry) {
			return cacheEntry;
		}

		@Override
		protected boolean isExpired(PrivateBookmarkUserCache cacheEntry) {
			return false;
		}

	}
	
	/**
	 * Per-user cache of private bookmarks keyed by resource URL string, up to 100 entries, never
	 * expiring by age.
	 */
	static class PrivateBookmarkUserCache extends AbstractCache<String, BookmarkCacheEntry, BookmarkCacheEntry> {

		protected PrivateBookmarkUserCache() {
			super(100);
		}

		@Override
		protected BookmarkCacheEntry createEntry(BookmarkCacheEntry value) {
		return value;
		}

		@Override
		protected BookmarkCacheEntry getValue(BookmarkCacheEntry cacheEntry) {
			return cacheEntry;
		}

		@Override
		protected boolean isExpired(BookmarkCacheEntry cacheEntry) {
			return false;
		}

	}
	
	/**
	 * Public tag counts are keyed by tree URL, and each entry holds the ETag taken from a HEAD
	 * when it is stored. If that HEAD fails, no entry is created.
	 */
	class TagCountCache extends URLBasedCache<TagCountCacheEntry, TagCountCacheValue> {

		public TagCountCache(int maxSize) {
			super(maxSize);
		}

		@Override
		protected TagCountCacheEntry createEntry(TagCountCacheValue value) {
			try {
				Token head = RepositoryClient.INSTANCE.head(value.url);
				return new TagCountCacheEntry(value, head.getETag());
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		protected TagCountCacheValue getValue(TagCountCacheEntry cacheEntry) {
			return cacheEntry.tagCountCacheValue;
		}

	}
	
	class TagCountCacheEntry implements URLBasedCacheEntry {
		TagCountCacheValue tagCountCacheValue;
		String eTag;
		
		public TagCountCacheEntry(TagCountCacheValue tagCountCacheValue, String eTag){
			this.tagCountCacheValue = tagCountCacheValue;
			this.eTag = eTag;
		}
		
		public String getETag() {
			return eTag;
		}
		
		public URL getURL() {
			return tagCountCacheValue.url;
		}
	}
	
	class TagCountCacheValue {
		Map<String, String> tagCountMap = new HashMap<String, String>();
		URL url;
		
		public TagCountCacheValue(Map<String, String> tagCountMap, URL url){
			// The given map is copied, so later changes to the caller's map do not reach the
			// cache.
			this.tagCountMap.putAll(tagCountMap);
			this.url = url;
		}
		
		public Map<String, String> getTagCountMap() {
			// Returns a copy so callers cannot change the cached counts.
			Map<String, String> countMap = new HashMap<String, String>();
			countMap.putAll(tagCountMap);
			return countMap;
		}
	}
	
	class PrivateTagCountCacheValue {
		Map<String, Long> privateTagCountMap = new HashMap<String, Long>();
		URL privateBookmarkListURL;
		Date lastModifiedDate;
		
		PrivateTagCountCacheValue(URL privateBookmarkListURL, Date lastModifiedDate, Map<String, Long> privateTagCountMap){
			this.privateBookmarkListURL = privateBookmarkListURL;
			this.privateTagCountMap = privateTagCountMap;
			this.lastModifiedDate = lastModifiedDate;
		}
	}	
	
	class PrivateTagCountCacheEntry {
		PrivateTagCountCacheValue privateTagCountCacheValue;
		
		PrivateTagCountCacheEntry(PrivateTagCountCacheValue privateTagCountCacheValue){
			this.privateTagCountCacheValue = privateTagCountCacheValue;
		}
	}
	
	class PrivateTagCountCache extends AbstractCache<String, PrivateTagCountCacheEntry, PrivateTagCountCacheValue> {

		protected PrivateTagCountCache() {
			super(10);
		}

		@Override
		protected PrivateTagCountCacheEntry createEntry(PrivateTagCountCacheValue value) {
			return new PrivateTagCountCacheEntry(value);
		}

		@Override
		protected PrivateTagCountCacheValue getValue(PrivateTagCountCacheEntry cacheEntry) {
			return cacheEntry.privateTagCountCacheValue;
		}

		@Override
		protected boolean isExpired(PrivateTagCountCacheEntry cacheEntry) {
			return false;
		}
		
	}
	
	class BookmarkTagCountEntry {
		HashMap<String, String> tagURIToCount = new HashMap<String, String>();
		Date lastModified;
		
		BookmarkTagCountEntry(HashMap<String, String> cache, Date lastModified){
			tagURIToCount.putAll(cache);
			this.lastModified = lastModified;
		}
	}
	
	class BookmarkCacheEntry {
		String eTag;
		Date lastModified;
		Bookmark bookmark;
		
		BookmarkCacheEntry(Date lastModified, Bookmark bookmark){
			this.lastModified = lastModified;
			this.bookmark = bookmark;
		}
		
		public String getETag() {
			return eTag;
		}
		
		public Bookmark getBookmark() {
			return bookmark;
		}
	}
	
	
	class UserPrivateBookmarkListEntry {
		HashMap<String, URL> projectURLToPrivateBookmarkListURLString = new HashMap<String, URL>();
		String userId;
		UserPrivateBookmarkListEntry(String userId){
			this.userId = userId;
		}
	}
	
	/**
	 * Private bookmark list URLs per user and project, up to 20, never expiring; flushCaches
	 * removes them.
	 */
	public static class PrivateURLCache extends AbstractCache<UserProjectKey, URL, URL> {

		public PrivateURLCache() {
			super(privateBookmarkListCacheSize);
		}
		
		@Override
		protected URL createEntry(URL value) {
			return value;
		}

		@Override
		protected URL getValue(URL cacheEntry) {
			return cacheEntry;
		}

		@Override
		protected boolean isExpired(URL cacheEntry) {
			return false;
		}

	}

	public static class UserProjectKey {
		String userId;
		String projectName;
		
		public UserProjectKey(String userId, String projectName) {
			this.userId = userId;
			this.projectName = projectName;
		}
		
		public boolean equals(Object object){			
	        if (this == object) {
	            return true;
	        }
	        // The exact class must match, so a subclass instance never equals a base key.
	        if ((object == null) || (object.getClass() != this.getClass())){
	        	return false;
	        }
	        
	    	UserProjectKey temp = (UserProjectKey) object;
	    	// Two null user ids count as equal, and likewise two null project names.
	    	boolean userIdTest = (temp.userId == this.userId || (this.userId != null && this.userId.equals(temp.userId)));
	    	boolean projectNameTest = temp.projectName == this.projectName || (this.projectName != null && this.projectName.equals(temp.projectName));
	    	
	        if (userIdTest && projectNameTest){
	        	return true;
	        }else{
	        	return false;	        		
	        }
		}	
		
		public int hashCode(){
			int hash = 7;
		    // Consistent with equals: null fields hash as 0. For example, two null fields give 31
		    // * (31 * 7) = 6727.
		    hash = 31 * hash + (null == userId ? 0 : userId.hashCode());
		    hash = 31 * hash + (null == projectName ? 0 : projectName.hashCode());
		    return hash;
		}
	}

	/**
	 * The count caches are static but created here, so they exist only once getInstance has run.
	 */
	private BookmarkUtil() {
		tagCountCache = new TagCountCache(20);
		privateTagCountCache = new PrivateTagCountCache();
	}

	/**
	 * Get the instance/singleton of the bookmark util for this plugin.
	 * @return
	 */
	public static BookmarkUtil getInstance(){
		// The instance is created on first call and reused afterwards.
		if(instance == null){
			instance = new BookmarkUtil();
		}
		return instance;
	}
		
	
	/**
	 * Create a bookmark with the passed bookmark bean. 
	 * A roundtrip is made to the server to create the bookmark in the back end.
	 * @param project The project that the bookmark will be created in.
	 * @param bookmark The bookmark bean that contains all necessary bookmark data.
	 * Note: One must set the resource URI that they want to bookmark before calling this method.
	 * @param resourceURL The bookmarked resource, used for the slug.
	 * @return The bookmark that has been created.
	 * @throws IOException 
	 */
	public Bookmark createBookmark(Project project, Bookmark bookmark, URL resourceURL) throws IOException{
		return createBookmark(project, bookmark, resourceURL, false);
	}
	
	/**
	 * Create a bookmark and optionally update the local archive entry.
	 * A roundtrip is made to the server to create the bookmark in the back end.
	 * @param project The project that the bookmark will be created in.
	 * @param bookmark The bookmark bean that contains all necessary bookmark data.
	 * Note: One must set the resource URI that they want to bookmark before calling this method.
	 * @param resourceURL The bookmarked resource, used for the slug.
	 * @param updateLocalEntry Whether the local archive entry is updated with the bookmark.
	 * @return The bookmark that has been created, or null if no bookmark list was found.
	 */
	public Bookmark createBookmark(Project project, Bookmark bookmark, URL resourceURL, boolean updateLocalEntry) throws IOException{
		
		/* Get the atom entry that represents the bookmark */
		String bookmarkEntry = getBookmarkEntry(bookmark);
		URL bookmarksURL = null;
		if(Scope.PUBLIC == bookmark.getScope()){
			bookmarksURL = getTeamAreaPublicBookmarkListURL(project);
		}else{
			bookmarksURL= getTeamAreaPrivateBookmarkListURL(project);
		}
		if(bookmarksURL == null){
			return null;
		}
		InputStream feedStream = new ByteArrayInputStream(bookmarkEntry.getBytes("UTF-8"));
		Token[] token = null;
		// Only private creates pass a token holder to the post, so token[0] is read only in the
		// private branch further down, to seed the local cache with the server's last-modified
		// date.
		if(Scope.PRIVATE == bookmark.getScope()){
			token = new Token[1];
		}
		String publicBookmarkSlug = getPublicBookmarkSlug(resourceURL);
		URL bookmarkUrl = RepositoryClient.INSTANCE.postToCollection(
				bookmarksURL, 
				TagUtil.TAG_CONTENT_TYPE, 
				feedStream, 
				project.getEncodedName(),
				publicBookmarkSlug,
				token);

		if (bookmarkUrl == null){
			bookmarkUrl = null;
		}
		bookmark.setUrl(bookmarkUrl);
		
		if(updateLocalEntry){
			updateEntryWithBookmark(project, bookmark);
		}
		
		// This depends on the token array created above for private scope; the public path leaves
		// token null and must not reach here.
		if(Scope.PRIVATE == bookmark.getScope()){
			/* Update local caches so that we don't need to get this information from the server later */
			updateBookmarkCache(project, bookmark, token[0].getLastModifiedDate());
		}
		
		return bookmark;
	}
	
	/**
	 * The slug is the last path segment of the resource URL; for example, ".../resources/abc"
	 * gives "abc". It is empty if the URL cannot be turned into a URI.
	 */
	public String getPublicBookmarkSlug(URL resourceURL){
		StringBuffer publicBookmarkSlug = new StringBuffer();
		
		/* Set the slug based on the id of the artifact */
		try {
			publicBookmarkSlug.append(URIUtil.getName(resourceURL.toURI().toString()));
		} catch (URISyntaxException e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		}
		
		return publicBookmarkSlug.toString();
	}
	
	/**
	 * Builds the public bookmark URL from the team area's public bookmark list URL and the resource's slug.
	 * @param project
	 * @param resourceURL
	 * @return
	 */
	public URL getPublicBookmarkUrl(Project project, URL resourceURL){
		String publicBookmarkSlug = getPublicBookmarkSlug(resourceURL);
		URL publicBookmarkURL = null;
		try {
			URL teamAreaPublicBookmarkListURL = getTeamAreaPublicBookmarkListURL(project);
			if(teamAreaPublicBookmarkListURL != null){
				// Example: a list URL of ".../lists/pub" and slug "abc" give ".../lists/pub/abc".
				// The result is null when the team area has no public list.
				publicBookmarkURL = new URL(teamAreaPublicBookmarkListURL.toString() + "/" + publicBookmarkSlug);
			}
		} catch (MalformedURLException e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		}
		
		return publicBookmarkURL;
	}
	
	/**
	 * Update the bookmark and private cache inside the client. This is called during an update and create.
	 * @param bookmark
	 * @param lastModified.
	 */
	public void updateBookmarkCache(Project project, Bookmark bookmark, Date lastModified){
		
		URL resourceURL = TagUtil.getInstance().getResourceURL(project, bookmark.getResourceUri());
		
		if(bookmark.getScope() == Scope.PRIVATE){

			// Private bookmark caches are per user and project, so users sharing a client do not
			// see each other's bookmarks.
			UserProjectKey key = new UserProjectKey(project.getRepository().getUserId(), project.getName());
			PrivateBookmarkUserCache privateBookmarkUserCache = privateBookmarkCache.get(key);
			if(privateBookmarkUserCache == null){
				// The new user cache is read back from the outer cache after the put, rather than
				// using the new instance directly.
				privateBookmarkCache.put(key, new PrivateBookmarkUserCache());
				privateBookmarkUserCache = privateBookmarkCache.get(key);
			}
			BookmarkCacheEntry bookmarkCacheEntry = privateBookmarkUserCache.get(resourceURL.toString());
			if(bookmarkCacheEntry == null || bookmarkCacheEntry.getBookmark() != bookmark){
				// An existing cache entry for a different bookmark is replaced, and the tag counts
				// are increased either way.
				privateBookmarkUserCache.put(resourceURL.toString(), new BookmarkCacheEntry(lastModified, bookmark));
			}
			
			increaseLocalPrivateTagCountMap(project, bookmark, lastModified);
		}

	}

	/**
	 * Updates an already created bookmark. 
	 * Note that the update is made based on the location of the bookmark.
	 * @param project
	 * @param bookmark
	 * @return
	 * @throws IOException
	 */
	protected Bookmark updateBookmark(Project project, Bookmark bookmark) throws IOException{
		return updateBookmark(project, bookmark, true);
	}
	
	/**
	 * Updates an already created bookmark. 
	 * Note that the update is made based on the location of the bookmark.
	 * @param project
	 * @param bookmark
	 * @return
	 * @throws IOException
	 */
	protected Bookmark updateBookmark(Project project, Bookmark bookmark, boolean updateLocalEntry) throws IOException{

		String bookmarkEntry = getBookmarkEntry(bookmark);
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bookmarkEntry.getBytes("UTF-8"));
		
		Token head = RepositoryClient.INSTANCE.head(bookmark.getUrl());
		head = RepositoryClient.INSTANCE.update(bookmark.getUrl(), TagUtil.TAG_CONTENT_TYPE, byteArrayInputStream, head);
		
		if(updateLocalEntry){
			updateEntryWithBookmark(project, bookmark);			
		}
		updateBookmarkCache(project, bookmark, head.getLastModifiedDate());

		return bookmark;
	}
	
	public Bookmark updateBookmarkWithParentFolder(Project project, FolderTag parentFolder, URL resourceUri) throws IOException{
		URI parent = null;
		if(parentFolder == null){
			parent = getResourceURI(project.getURL());
		}else{
			parent = parentFolder.getRelativeUri();
		}

		return updateBookmarkWithParent(project, parent, resourceUri);
	}
	
	public Bookmark updateBookmarkWithParent(Project project, URI parentURI, URL resourceUri) throws IOException{
		Bookmark bookmark = getBookmark(project, resourceUri, Scope.PUBLIC);
		bookmark.setParentUri(parentURI);
		return updateBookmark(project, bookmark);
	}
	
	/**
	 * Update the specified resource's private and public bookmarks so that they hold exactly the provided tags.
	 * @param project
	 * @param tags
	 * @param relativeResourceUri
	 * @return The public bookmark.
	 * @throws IOException
	 */
	public Bookmark updateBookmarkWithTags(Project project, ArrayList<Tag> tags, URI relativeResourceUri) throws IOException{
		ArrayList<Tag> publicTags = new ArrayList<Tag>();
		ArrayList<Tag> privateTags = new ArrayList<Tag>();
		for(Tag tag: tags){
			if(tag.getScope() == Scope.PUBLIC){
				publicTags.add(tag);
			}else{
				privateTags.add(tag);
			}
		}
	
		Bookmark bookmark = getBookmark(project, relativeResourceUri, Scope.PRIVATE);
		
		if(bookmark == null){
			bookmark = new Bookmark();
			bookmark.setScope(Scope.PRIVATE);
			bookmark.setResourceUri(relativeResourceUri);
			// A new private bookmark gets only the private tags, and the archive entry is updated
			// through the create call.
			bookmark.addTags(privateTags);
			createBookmark(project, bookmark, getResourceURL(project, relativeResourceUri), true);
		}else{
			/* Check to see if tags have changed. If so, we need to update the bookmark */
			if(!bookmark.getTags().containsAll(privateTags) || (bookmark.getTags().size() != privateTags.size())){
				/* Update the local private tag map before we erase all the tags locally */
				decreaseLocalPrivateTagCountMap(project, bookmark);
				bookmark.clearTags();
				bookmark.addTags(privateTags);
				updateBookmark(project, bookmark);
			}
		}

		bookmark = getBookmark(project, relativeResourceUri, Scope.PUBLIC);
		/* Check to see if tags have changed. If so, we need to update the bookmark */
		if(!bookmark.getTags().containsAll(publicTags) || bookmark.getTags().size() != publicTags.size()){
			// Public tags are replaced outright here, while addTagsToBookmark merges them instead.
			bookmark.clearTags();
			bookmark.addTags(publicTags);
			bookmark = updateBookmark(project, bookmark);
		}

		return bookmark;
	}	
	
	/**
	 * Add tags to the specified resource's private and public bookmarks. 
	 * @param project
	 * @param tags
	 * @param resourceUrl
	 * @return The public bookmark.
	 * @throws IOException
	 */
	public Bookmark addTagsToBookmark(Project project, List<Tag> tags, URL resourceUrl) throws IOException{
		ArrayList<Tag> publicTags = new ArrayList<Tag>();
		ArrayList<Tag> privateTags = new ArrayList<Tag>();
		for(Tag tag: tags){
			if(tag.getScope() == Scope.PUBLIC){
				publicTags.add(tag);
			}else{
				privateTags.add(tag);
			}
		}
	
		URI relativeResourceUri = getResourceURI(resourceUrl);
		Bookmark bookmark = getBookmark(project, relativeResourceUri, Scope.PRIVATE);
		
		List<Bookmark> bookmarksToUpdate = new ArrayList<Bookmark>();
		
		if(bookmark == null){
			bookmark = new Bookmark();
			bookmark.setScope(Scope.PRIVATE);
			bookmark.setResourceUri(relativeResourceUri);
			bookmark.addTags(privateTags);
			createBookmark(project, bookmark, getResourceURL(project, relativeResourceUri));
			bookmarksToUpdate.add(bookmark);
		}else{
			/* Check to see if tags have changed. If so, we need to update the bookmark */
			if(!bookmark.getTags().containsAll(privateTags) || bookmark.getTags().size() != privateTags.size()){
				/* Update the local private tag map before the tags change */
				decreaseLocalPrivateTagCountMap(project, bookmark);
				// Existing tags are compared by relative URI, so a requested tag already on the
				// bookmark is not added twice. Existing tags are never removed here.
				List<URI> uris = new ArrayList<URI>();
				for(Tag tag : bookmark.getTags()){
					uris.add(tag.getRelativeUri());
				}
				for(Tag tag : privateTags){
					if(!uris.contains(tag.getRelativeUri())){
						bookmark.addTag(tag);
					}
				}
				// The archive entry is updated once at the end for all changed bookmarks, so this
				// update skips its own entry update.
				updateBookmark(project, bookmark, false);
				bookmarksToUpdate.add(bookmark);
			}
		}

		bookmark = getBookmark(project, relativeResourceUri, Scope.PUBLIC);
		/* Check to see if tags have changed. If so, we need to update the bookmark */
		if(!bookmark.getTags().containsAll(publicTags) || bookmark.getTags().size() != publicTags.size()){
			List<URI> uris = new ArrayList<URI>();
			for(Tag tag : bookmark.getTags()){
				uris.add(tag.getRelativeUri());
			}
			for(Tag tag : publicTags){
				if(!uris.contains(tag.getRelativeUri())){
					bookmark.addTag(tag);
				}
			}
			bookmark = updateBookmark(project, bookmark, false);
			bookmarksToUpdate.add(bookmark);
		}
		
		/* Update the archive entry */
		if(!bookmarksToUpdate.isEmpty()){
			updateEntryWithBookmark(project, bookmarksToUpdate.toArray(new Bookmark[bookmarksToUpdate.size()]));				
		}

		return bookmark;
	}	
	
	/**
	 * Delete the public and private bookmarks of the specified resource from the back end.
	 * The local private tag counts are decreased for a deleted private bookmark.
	 * @param project The project you would like to delete the bookmark from.
	 * @param resourceUrl The resource whose bookmarks you would like to delete.
	 * @return The response code from the last delete operation.
	 * @throws IOException 
	 */
	public int deleteBookmark(Project project, URL resourceUrl) throws IOException{
		
		Bookmark bookmark = getBookmark(project, resourceUrl, Scope.PUBLIC);
		// If neither bookmark exists, 403 is returned. When both exist, the private delete's code
		// overwrites the public one.
		int responseCode = HttpStatus.SC_FORBIDDEN;
		if(bookmark != null){
			responseCode = RepositoryClient.INSTANCE.delete(bookmark.getUrl(), true);
		}
		
		bookmark = getBookmark(project, resourceUrl, Scope.PRIVATE);
		if(bookmark != null){
			responseCode = RepositoryClient.INSTANCE.delete(bookmark.getUrl(), true);
			// Local private counts drop only after the server delete call has returned.
			decreaseLocalPrivateTagCountMap(project, bookmark);
		}
		
		return responseCode;
	}

	/**
	 * Keep the archive entry in sync with bookmark changes.
	 * @param project The project that the entry exists in.
	 * @param bookmarks The list of bookmarks.
	 */
	protected void updateEntryWithBookmark(Project project, Bookmark... bookmarks){
		// At least one bookmark is required, and the first one's resource selects the archive
		// entry used for all of them.
		URL resourceURL = TagUtil.getInstance().getResourceURL(project, bookmarks[0].getResourceUri());
		Entry entry = ExtendedResourceUtil.getInstance().getExtendedResourceEntry(resourceURL);
		if(entry == null){
			// no archive entry exists for this resource
			return;
		}
		URL extendedResourceURL  = entry.getProperty(ExtendedResourceQuery.EXTENDED_RESOURCE_URL);
		boolean addedParentFolder = false;
		List<QueryProperty> properties = new ArrayList<QueryProperty>();
		List<Object> values = new ArrayList<Object>();
		List<URI> tags = entry.getProperty(ExtendedResourceQuery.TAGS);
		if(tags == null){
			tags = new ArrayList<URI>();
		}
		Map<String, URI> bookmarkMap =  (Map) entry.getProperty(ExtendedResourceQuery.BOOKMARK_MAP);
		if(bookmarkMap == null){
		    bookmarkMap = new HashMap<String, URI>();
		}
		if(extendedResourceURL != null){			
			for(Bookmark bookmark : bookmarks){
				URI bookmarkURI = TagUtil.getInstance().getResourceURI(bookmark.getUrl());
			    // Only the first public bookmark sets the parent folder property; later ones do
			    // not overwrite it.
			    if(!addedParentFolder && bookmark.getScope() == Scope.PUBLIC){
			        properties.add(ExtendedResourceQuery.PARENT_FOLDER);
			        values.add(bookmark.getParentUri());
			        addedParentFolder = true;
			    }
                /* remove any of the bookmark's tags that previously existed */
                List<URI> removeTags = new ArrayList<URI>();
                // Tags that the map points at this bookmark are dropped first, so a tag removed
                // from the bookmark also leaves the entry. Tags mapped to another bookmark stay.
                for(URI tag : tags){
                    if(bookmarkURI.equals(bookmarkMap.get(tag.toString()))){
                        bookmarkMap.remove(tag.toString());
                        removeTags.add(tag);                
                    }
                }
                tags.removeAll(removeTags);
				for(Tag tag : bookmark.getTags()){
				    // The map records which bookmark contributed each tag, which the removal step
				    // above relies on for the next update.
				    bookmarkMap.put(tag.getRelativeUrl(), bookmarkURI);
					URI relativeUri = tag.getRelativeUri();
					// The tag list stays free of duplicates even when public and private bookmarks
					// share a tag.
					if(!tags.contains(relativeUri)){
					    tags.add(relativeUri);	    
					}
				}			
				
			}
			
		}
		// Tags and bookmark map are always written, even when the entry had no extended resource
		// URL and the loop did not run.
		properties.add(ExtendedResourceQuery.TAGS);
        values.add(tags);
        properties.add(ExtendedResourceQuery.BOOKMARK_MAP);
        values.add(bookmarkMap);
		ExtendedResourceUtil.getInstance().updateEntryOnClient(extendedResourceURL,
                properties.toArray(new QueryProperty[properties.size()]), values.toArray(new Object[values.size()]));
	}
		
	/**
	 * Check the existence of a bookmark in the local caches and if not found there, make a roundtrip to the server.
	 * @param project The project that the bookmark exists in.
	 * @param resourceUrl The resource that this bookmark bookmarks.
	 * @param scope Whether this bookmark is public or private.
	 * @return The bookmark that was found. Null if no bookmark exists.
	 */
	public Bookmark getBookmark(Project project, URL resourceUrl, Scope scope){
		return getBookmark(project, resourceUrl, scope, true);
	}
	
	/**
	 * Check the existence of a bookmark in the local caches and if not found there, make a roundtrip to the server.
	 * @param project The project that the bookmark exists in.
	 * @param resourceUrl The resource that this bookmark bookmarks.
	 * @param scope Whether this bookmark is public or private.
	 * @param checkCacheStaleness Not used.
	 * @return The bookmark that was found. Null if no bookmark exists.
	 */
	public Bookmark getBookmark(Project project, URL resourceUrl, Scope scope, boolean checkCacheStaleness){

		Bookmark bookmark = null;
		URL bookmarkURL = null;			
		Token[] bookmarkHead = null;
		// A resource URL that yields no relative URI has no bookmark.
		URI relativeResourceUri = getResourceURI(resourceUrl);
		if(relativeResourceUri == null){
			return null;
		}

		PrivateBookmarkUserCache privateBookmarkUserCache = null;
		
		// A public bookmark's location comes from the archive entry. A private one comes from the
		// per-user, per-project cache, which is created empty on first use.
		if(scope == Scope.PUBLIC){
			// check archive entry
			Entry extendedResource = ExtendedResourceUtil.getInstance().getExtendedResourceEntry(resourceUrl);
			if(extendedResource != null){
				URI publicBookmarkURI = extendedResource.getProperty(ExtendedResourceQuery.PUBLIC_BOOKMARK);		
				if(publicBookmarkURI != null){
					bookmarkURL = getResourceURL(project, publicBookmarkURI);
				}
			}
		}else{			

			UserProjectKey key = new UserProjectKey(project.getRepository().getUserId(), project.getName());
			privateBookmarkUserCache = privateBookmarkCache.get(key);
			if(privateBookmarkUserCache == null){
				privateBookmarkCache.put(key, new PrivateBookmarkUserCache());
				privateBookmarkUserCache = privateBookmarkCache.get(key);
			}

			/* Check the cache first */
			{				
			    BookmarkCacheEntry bookmarkCacheEntry = privateBookmarkUserCache.get(resourceUrl.toString());
				if(bookmarkCacheEntry != null && bookmarkCacheEntry.getBookmark() != null){					
					bookmarkURL = bookmarkCacheEntry.getBookmark().getUrl();
				}
			}
		}

		// Bookmark is still null at this point, so this block always runs. A cached private entry
		// only provides the URL to read; it is not returned as is.
		if(bookmark == null) {
			
			if(Debug.TRACE_BOOKMARKS_CACHE_HIT_MISS){
				Tracing.message("Bookmark cache miss - " + resourceUrl.toString());
			}
			
			/* When the bookmark location is known, read it directly instead of running a query */
			if(bookmarkURL != null){

				try {					
					if(bookmarkHead == null){
						bookmarkHead = new Token[1];
					}
					InputStream inputStream = RepositoryClient.CACHEINTERNAL_INSTANCE.read(bookmarkURL, bookmarkHead);
					Node feed = JRSResultsParser.read(inputStream);
					ResultSet results = new ResultSet(new HashMap<>(), Entry.class, bookmarkURL);
					Entry entry = results.newEntry();
					JRSNavigationResponseParser.parseEntry(entry, feed, results);

					if(!results.getEntries().isEmpty()){

						entry = results.getEntries().get(0);
						bookmark = new Bookmark(
								bookmarkURL,
								entry.getProperty(NavigationProperties.ABOUT), 
								entry.getProperty(NavigationProperties.PARENT),
								entry.getProperty(NavigationProperties.TAG),
								scope);
						Date lastModified = entry.getProperty(ResourceProperties.LAST_MODIFIED);
						// When the entry itself has no last-modified property, the date from the
						// read response is used instead.
						if(lastModified == null && bookmarkHead != null && bookmarkHead[0] != null){
							lastModified = bookmarkHead[0].getLastModifiedDate();
						}
						// Only private lookups fill the cache; public bookmarks are read fresh
						// each time.
						if(privateBookmarkUserCache != null) {
							privateBookmarkUserCache.put(resourceUrl.toString(), new BookmarkCacheEntry(lastModified, bookmark));
						}
					}
					
				} catch (IOException e) {
					RDMPlatform.log(RDMTagPlugin.getPluginId(), e);
				} catch (SAXException e) {
					RDMPlatform.log(RDMTagPlugin.getPluginId(), e);
				} catch (ParserConfigurationException e) {
					RDMPlatform.log(RDMTagPlugin.getPluginId(), e);
				}
			}else{
							
				/* The bookmark location is unknown, so query the server for it */
				XQuery resourceBookmarkQuery = getBookmarkQuery(project, relativeResourceUri, scope);		
				// The query runs with filtering turned off, and the first result is taken as the
				// bookmark.
				resourceBookmarkQuery.setShouldFilter(false);
				ResultSet results = resourceBookmarkQuery.run(null);
	
				if(results != null && results.getEntries().size() > 0){
					Entry entry = results.getEntries().get(0);
					bookmark = new Bookmark(
							entry.getUrl(),
							entry.getProperty(NavigationProperties.ABOUT), 
							entry.getProperty(NavigationProperties.PARENT),
							entry.getProperty(NavigationProperties.TAG),
							scope);
					if(privateBookmarkUserCache != null) {
						privateBookmarkUserCache.put(
								resourceUrl.toString(), 
								new BookmarkCacheEntry(
										entry.getProperty(ResourceProperties.LAST_MODIFIED),
										bookmark));					
					}
				}
			}
		}
		

		return bookmark;
	}
	
	public Bookmark getBookmark(Project project, URI relativeResourceUri, Scope scope){
		
		URL resourceUrl = getResourceURL(project, relativeResourceUri);
		
		// An unresolvable relative URI gives null instead of a lookup.
		if(resourceUrl == null){
			return null;
		}
		return getBookmark(project, resourceUrl, scope);
	}
	
	/**
	 * Get all the bookmarked tags for this resource URI for this user.
	 * @param project The project this resource exists in.
	 * @param resourceUri Relative URI of the resource.
	 * @return
	 */
	public ArrayList<Tag> getBookmarkedTags(Project project, URI resourceUri){
		
		/* Get the resource public bookmarks */
		ArrayList<Tag> tags = new ArrayList<Tag>();
		Bookmark publicBookmark = getBookmark(project, resourceUri, Scope.PUBLIC);
		
		if(publicBookmark != null){
			tags.addAll(publicBookmark.getTags());
		}
		
		// Get the private bookmarked tags
		{
			URL privateBookmarkList = getTeamAreaPrivateBookmarkListURL(project);
			if(privateBookmarkList != null){

				NavigationQuery resourceBookmarkQuery = new NavigationQuery(project.getRepository());		
				QueryNode rootNode = TagUtil.getInstance().getPrivateNavigationQueryNode(project, "$index", privateBookmarkList);
				NavigationParameter aboutParam = NavigationParameter.newNavigationAboutParentParameter(resourceUri.toString());

				/* Now let's add the condition too */
				rootNode.addNodes(new QueryNode[]{aboutParam});
				resourceBookmarkQuery.setRootNode(rootNode);
				
				resourceBookmarkQuery.setShouldFilter(false);
				ResultSet results = resourceBookmarkQuery.run(null);
				
				/* Now only get the tags from the user we care about before returning */
				if(results != null && !results.getEntries().isEmpty()){
					for(Entry bookmarkEntry : results.getEntries()){
						// The private list query can return other authors' entries, so only
						// entries written by the current user contribute tags.
						if(bookmarkEntry.getAuthor().equals(project.getRepository().getUserId())){
							tags.addAll(new Bookmark(bookmarkEntry).getTags());
						}
					}
				}
			}
		}
		
		return tags;
	}
	
	public XQuery getBookmarkQuery(Project project, URI relativeResourceUri, Scope scope){
		
		NavigationQuery resourceBookmarkQuery = new NavigationQuery(project.getRepository());		
		
		resourceBookmarkQuery.clearForLoops();
		resourceBookmarkQuery.addForLoop("for $bookmark in collection('JRS_RDF_INDEX')/rdf:Description \n");				
		QueryNode[] conditions = getBookmarkQueryConditions(project, relativeResourceUri, "$bookmark", scope);				
		resourceBookmarkQuery.setReturn("return $bookmark");
			
		/* Now let's add the condition too */
		resourceBookmarkQuery.setRootNode(new QueryNode(Operation.and, conditions));
		
		return resourceBookmarkQuery;
	}
	
	public QueryNode[] getBookmarkQueryConditions(Project project, URI relativeResourceUri, 
			String variable, Scope scope){
		
		ArrayList<QueryNode> bookmarkConditions = new ArrayList<QueryNode>();
		
		if(scope == Scope.PUBLIC){
			
			bookmarkConditions.add(TagUtil.getInstance().getPublicNavigationQueryNode(project, variable, getTeamAreaPublicBookmarkListURL(project)));
		}else{
			
			bookmarkConditions.add(TagUtil.getInstance().getPrivateNavigationQueryNode(project, variable, getTeamAreaPrivateBookmarkListURL(project)));
		}
		
		XStringParameter navAboutParam = new NavigationParameter.NavigationAboutParameter(relativeResourceUri.toString());
		navAboutParam.setVariable(variable);
		bookmarkConditions.add(navAboutParam);
		
		XStringParameter archivedParam = TagUtil.getInstance().getArchivedQueryParameter(variable, false);
		bookmarkConditions.add(archivedParam);
	
		return bookmarkConditions.toArray(new QueryNode[bookmarkConditions.size()]);
	}

	public XQuery getTeamAreaPublicBookmarkListQuery(Project project){
		NavigationQuery teamAreaBookmarksQuery = new NavigationQuery(project.getRepository());		
		teamAreaBookmarksQuery.setReturn("return $index/atom:src");
		QueryNode[] conditions = getTeamAreaPublicBookmarkListQueryConditions(project);
		teamAreaBookmarksQuery.setRootNode(new QueryNode(Operation.and, conditions));
		return teamAreaBookmarksQuery;
	}
	
	public QueryNode[] getTeamAreaPublicBookmarkListQueryConditions(Project project){

		URL publicBookmarksCollectionURL = project.getRepository().getPublicBookmarksCollectionUrl();
		// The collection URL must contain "/jazz/"; the parameter takes the path from there on,
		// and without it indexOf gives -1 and substring throws StringIndexOutOfBoundsException.
		QueryNode collectionNode = XStringParameter.newResourceCollectionParameter(publicBookmarksCollectionURL.toString().substring(publicBookmarksCollectionURL.toString().indexOf("/jazz/")));
		QueryNode teamAreaNode = XStringParameter.newResourceOwningTeamParameter(project);
		QueryNode archivedNode = getArchivedQueryParameter(null, false);
		return new QueryNode[]{
				collectionNode, 
				teamAreaNode, 
				archivedNode
				};
	}
	
	public XQuery getTeamAreaPrivateBookmarkListQuery(Project project){
		NavigationQuery teamAreaBookmarksQuery = new NavigationQuery(project.getRepository());		
		QueryNode[] conditions = getTeamAreaPrivateBookmarkListQueryConditions(project);
		teamAreaBookmarksQuery.setRootNode(new QueryNode(Operation.and, conditions));
		teamAreaBookmarksQuery.setShouldFilter(false);
		return teamAreaBookmarksQuery;
	}
	
	public QueryNode[] getTeamAreaPrivateBookmarkListQueryConditions(Project project){

		URL privateBookmarksCollectionURL = project.getRepository().getPrivateBookmarkListsCollectionUrl();
		ArrayList<QueryNode> conditions = new ArrayList<QueryNode>();
		// Same rule as for the public list: the collection URL must contain "/jazz/" or substring
		// throws.
		conditions.add(XStringParameter.newResourceCollectionParameter(privateBookmarksCollectionURL.toString().substring(privateBookmarksCollectionURL.toString().indexOf("/jazz/"))));
		conditions.add(XStringParameter.newResourceOwningTeamParameter(project));
		conditions.add(getArchivedQueryParameter(null, false));
		QueryParameter<String> mimeTypeParam = ResourceQuery.newOptimizedMimeTypesParameter();
		mimeTypeParam.is(new String[]{"application/atom+xml"});
		((List) conditions).add(mimeTypeParam);
		// Restricting to lists created by the current user makes each user find only their own
		// private list in a team area.
		conditions.add(XStringParameter.newResourceCreatedByParameter(project.getRepository().getUserId()));

		return conditions.toArray(new QueryNode[conditions.size()]);
	}
	
	public ArrayList<Resource> getResources(Project project, URI... resourceUris){

		ArrayList<Resource> resources = new ArrayList<Resource>();
		// A null or empty argument returns an empty list without querying.
		if(resourceUris == null || resourceUris.length == 0){
			return resources;
		}
		ArrayList<Entry> entries = getResourceEntries(project, resourceUris);
		for(Entry entry : entries){
			resources.add(new ResourceImpl(entry.getUrl(), entry.getProjectName(), entry.getShortName(), entry.getMimeType()));
		}
		
		return resources;
	}

	protected ArrayList<Entry> getResourceEntries(Project project, URI... resourceUris){
		
		ArrayList<Entry> entries = new ArrayList<Entry>();

		List<URL> resourceUrlList = new ArrayList<URL>();
		for (URI uri : resourceUris) {
			resourceUrlList.add(getResourceURL(project, uri));			
		}
		
		if(!resourceUrlList.isEmpty()){
			FetchProperties.FetchPropertiesMap resourcesMap = FetchProperties.fetch(
					resourceUrlList.toArray(new URL[resourceUrlList.size()]), null, 
					new QueryProperty[0]);
			entries.addAll(resourcesMap.values());			
		}

		return entries;
	}
		
	/**
	 * Get all tag and folder counts in the team area for the project passed in.
	 * @param project
	 * @return
	 */
	public Map<String, String> getAllBookmarkTagCount(Project project){
		return getTagCounts(project);
	}
	
	/**
	 * Gets the counts of the folders and tags of a project's public tree.
	 * @param project The project to check for tags and counts over.
	 * @return
	 */
	protected Map<String, String> getTagCounts(Project project){
		
		Map<String, String> tagCountMap = new HashMap<String, String>();

		URL publicTreeURL = ProjectUtil.getInstance().getPublicTagTreeURL(project);
		if(publicTreeURL == null){
			return tagCountMap;
		}
		
		Token[] token = new Token[1];

		try {			
			TagCountCacheValue tagCountCacheValue = tagCountCache.get(publicTreeURL.toString());
			if(tagCountCacheValue == null){
				
				InputStream inputStream = RepositoryClient.INSTANCE.read(publicTreeURL, token);
				Node feed = JRSResultsParser.read(inputStream);

				List<ExtendedFolderTag> folders = new ArrayList<ExtendedFolderTag>();
				ExtendedFolderTagParser.parseResponse(feed, project.getRepository().getUrl(), folders);
				for(ExtendedFolderTag folder : folders){
					tagCountMap.put(folder.getURL().toString(), String.valueOf(folder.getCount()));
				}	
				
				List<ExtendedTag> tags = new ArrayList<ExtendedTag>();
				ExtendedTagParser.parseResponse(feed, project.getRepository().getUrl(), tags);
				for(ExtendedTag tag : tags){
					tagCountMap.put(tag.getURL().toString(), String.valueOf(tag.getCount()));
				}
	
				tagCountCacheValue = new TagCountCacheValue(tagCountMap, publicTreeURL);
				// The cache wraps the value in an entry built from a HEAD of the tree URL; reading
				// it back would cost another HEAD and give this same value or null.
				tagCountCache.put(publicTreeURL, tagCountCacheValue);
			}

			// The map held by the cache is returned, not a copy, so callers that change it also
			// change the cached counts.
			tagCountMap = tagCountCacheValue.tagCountMap;
			
		} catch (IOException e) {
			RDMPlatform.log(RDMTagPlugin.getPluginId(), e);
		} catch (SAXException e) {
			RDMPlatform.log(RDMTagPlugin.getPluginId(), e);
		} catch (ParserConfigurationException e) {
			RDMPlatform.log(RDMTagPlugin.getPluginId(), e);
		}
		
		return tagCountMap;

	}
	
	// Counts of the current user's private tags, cached per user.
	public Map<String, Long> getPrivateBookmarkTagCount(Project project){
		URL privateBookmarkURL = getTeamAreaPrivateBookmarkListURL(project);
		
		// Counts are keyed by user id only, so projects of the same user share one map.
		PrivateTagCountCacheValue privateTagCountCacheValue = privateTagCountCache.get(project.getRepository().getUserId());
				
		if(privateTagCountCacheValue == null){			
		
			Map<String, Long> tagCountMap = new HashMap<String, Long>();		
			
			BookmarkCountQuery query = new BookmarkCountQuery(project.getRepository());
			query.setSortBy(new QueryProperty[0]);
			
			try {
				// The user path is encoded as a URL path, so a user id with reserved characters
				// still forms a valid path.
				query.setCalcuatePrivate(true, URIUtil.encodePath("/jazz/users/" + project.getRepository().getUserId(), "UTF-8"));
				Token head = RepositoryClient.INSTANCE.head(privateBookmarkURL);
				ResultSet results = query.run(null);
				/* Create a map */
				for(Entry entry : results.getEntries()){
					
					URL url = entry.getUrl();
					// An entry without a count property counts as zero.
					Long count = new Long(0);
					
					if(entry.getProperty(NavigationProperties.COUNT) != null){
						count = new Long(entry.getProperty(NavigationProperties.COUNT));
					}
					
					tagCountMap.put(url.toString(), count);
				}
				
				// The list's last-modified date is stored with the counts, but isExpired always
				// returns false, so the counts stay until the entry is evicted.
				privateTagCountCache.put(
						project.getRepository().getUserId(), 
						new PrivateTagCountCacheValue(privateBookmarkURL, head.getLastModifiedDate(), tagCountMap));
				privateTagCountCacheValue = privateTagCountCache.get(project.getRepository().getUserId());
				
			} catch (IOException e) {
				RDMPlatform.log(RDMTagPlugin.getPluginId(), e);
			}	
		}
		
		if(privateTagCountCacheValue == null){
			return null;
		}
		// This is the cached map itself; the increase and decrease methods change it in place
		// under a lock on the map.
		return privateTagCountCacheValue.privateTagCountMap;
	}
	
	
	// Tag counts of a bookmark list, cached per project until the list is modified.
	protected HashMap<String, String> getBookmarkTagCount(Project project, URL bookmarkListURL, HashMap<String, BookmarkTagCountEntry> cache){
		HashMap<String, String> countMap = new HashMap<String, String>();
		BookmarkTagCountEntry bookmarkTagCountEntry = cache.get(project.getURL().toString());
		HashMap<String, String> tagURIToCount = new HashMap<String, String>();
		boolean isExpired = true;
		
		if(bookmarkTagCountEntry != null){			
			try {
				Token head = RepositoryClient.INSTANCE.head(bookmarkListURL);
				// If the HEAD fails, isExpired stays true and the counts are queried again instead
				// of trusting the old entry.
				isExpired = head.getLastModifiedDate().after(bookmarkTagCountEntry.lastModified);		
			} catch (IOException e) {
				RDMPlatform.log(RDMTagPlugin.getPluginId(), e);
			}
			if(!isExpired){
				tagURIToCount = bookmarkTagCountEntry.tagURIToCount;
			}
		}
		
		/* If we detected that the entry has expired, create a new entry */
		if(isExpired){
			
			BookmarkCountQuery query = new BookmarkCountQuery(project.getRepository(), bookmarkListURL);
			query.setSortBy(new QueryProperty[0]);
			try {
				Token head = RepositoryClient.INSTANCE.head(bookmarkListURL);
				ResultSet results = query.run(null);
				/* Create a map */
				for(Entry entry : results.getEntries()){
					URL url = entry.getUrl();
					// Keys are relative resource URIs and values stay as the server's count
					// strings.
					tagURIToCount.put(getResourceURI(url).toString(), entry.getProperty(NavigationProperties.COUNT));
				}
				cache.put(project.getURL().toString(), new BookmarkTagCountEntry(tagURIToCount, head.getLastModifiedDate()));
			} catch (IOException e) {
				RDMPlatform.log(RDMTagPlugin.getPluginId(), e);
			}	
		}
		
		countMap.putAll(tagURIToCount);
		
		return countMap;
	}
	
	/**
	 * Get all the bookmarked tags for this resource URL for this user.
	 * @param project The project this resource exists in.
	 * @param resourceUrl The resource.
	 * @return ArrayList of all the bookmarked tags for this project. This can be empty.
	 */
	public ArrayList<Tag> getBookmarkedTags(Project project, URL resourceUrl){
		URI resourceUri = getResourceURI(resourceUrl);
		// An unresolvable URL gives an empty list, never null.
		if(resourceUri == null){
			return new ArrayList<Tag>();
		}

		return getBookmarkedTags(project, resourceUri);
	}
	
	/**
	 * Create an atom entry string for this bookmark.
	 * To get the correct information in the entry, all tags must have already been configured in this bookmark.
	 * @param bookmark The bookmark representation that contains all bookmark information.
	 * @return
	 */
	protected String getBookmarkEntry(Bookmark bookmark){
		
		StringBuffer bookmarkEntry = new StringBuffer();
		
		String resourceUriPath = bookmark.getResourceUri().toString();
		// The resource URI must contain "/jazz/"; the navigation:about element holds only the path
		// from there on. Without it, substring(-1) throws.
		resourceUriPath = resourceUriPath.substring(resourceUriPath.indexOf("/jazz/"));
		
		bookmarkEntry.append(
				"<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:navigation=\"http://com.ibm.rdm/navigation\">" + 
					"<title>Bookmark</title>" + 
					"<category scheme=\"http://com.ibm.rdm/category/tag/\" term=\"bookmark\"/>" + 
					"<navigation:scope>" + bookmark.getScope().toString() + "</navigation:scope>" + 
					"<navigation:about>" + resourceUriPath + "</navigation:about>");
		// The parent element is written only when a parent is set.
		if(bookmark.getParentUri() != null){
			bookmarkEntry.append("<navigation:parent>" + bookmark.getParentUri().toString() + "</navigation:parent>");
		}
		
		for(Tag tag : bookmark.getTags()){
			
			bookmarkEntry.append(
					"<navigation:tag>" + tag.getRelativeUri().toString() + "</navigation:tag>");
		}
		
		bookmarkEntry.append("</entry>");
		
		return bookmarkEntry.toString();
	}
	
	protected ArrayList<URL> getBookmarkResourceUrls(Project project, ArrayList<Bookmark>bookmarks){
		
		ArrayList<URL> bookmarkUrls = new ArrayList<URL>();
		for(Bookmark bookmark : bookmarks){
			bookmarkUrls.add(getResourceURL(project, bookmark.getResourceUri()));
		}
		return bookmarkUrls;
	}
	
	protected ArrayList<Bookmark> getBookmarks(Project project, ArrayList<URL>bookmarkResourceUrls){		
		return getBookmarks(project, bookmarkResourceUrls, true);
	}
	
	protected ArrayList<Bookmark> getBookmarks(Project project, ArrayList<URL>bookmarkResourceUrls, boolean checkCacheStaleness){
		
		ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
		for(URL url : bookmarkResourceUrls){
			// Every URL is looked up as a public bookmark, and null entries stay in the list for
			// resources without one.
			bookmarks.add(getBookmark(project, url, Scope.PUBLIC, checkCacheStaleness));
		}
		return bookmarks;
	}
	
	public URL getTeamAreaPublicBookmarkListURL(Project project){
		
		URL bookmarkListURL = null;
		// Access to the project-to-list map is serialized, so the lookup and the fill happen as
		// one step.
		synchronized(projectURLToBookmarkListURL){
			bookmarkListURL = projectURLToBookmarkListURL.get(project.getURL().toString());
			if(bookmarkListURL == null){
				bookmarkListURL = ProjectUtil.getProjectServiceURL(project, "Public Bookmark List");
				if(bookmarkListURL == null){
					XQuery teamAreaPublicBookmarkListQuery = getTeamAreaPublicBookmarkListQuery(project);
					ResultSet results = teamAreaPublicBookmarkListQuery.run(null);
					
					if(results != null && !results.getEntries().isEmpty()){
						// When several lists match, the last entry in the result order is used, as
						// in the private lookup.
						bookmarkListURL =  results.getEntries().get(results.getEntries().size() - 1).getUrl();
					}					
				}
				// A null URL can be stored here, but a null value reads back as a miss, so the
				// next call repeats the service lookup and the query until a list is found.
				projectURLToBookmarkListURL.put(project.getURL().toString(), bookmarkListURL);
			}
		}
		return bookmarkListURL;
	}
	
	public URL getTeamAreaPrivateBookmarkListURL(Project project){
		
		String userId = project.getRepository().getUserId();
		UserProjectKey key = new UserProjectKey(userId, project.getName());

		URL bookmarkListURL = privateBookmarkListCache.get(key);
		if(bookmarkListURL == null){	
			
			XQuery teamAreaPrivateBookmarkListQuery = getTeamAreaPrivateBookmarkListQuery(project);
			ResultSet results = teamAreaPrivateBookmarkListQuery.run(null);
			
			if(results != null && !results.getEntries().isEmpty()){
				// An existing list is reused, and only when none matches is a new one created, so
				// repeated calls do not add a list per call.
				bookmarkListURL =  results.getEntries().get(results.getEntries().size() - 1).getUrl();
			}
			else{
				// create a new bookmark list
				bookmarkListURL = createPrivateBookmarkList(project);
			}
			// Only a found or newly created list is cached; a null result leaves the key empty so
			// the next call queries or creates again.
			if(bookmarkListURL != null){
				privateBookmarkListCache.put(key, bookmarkListURL);
			}
		}
		
		return bookmarkListURL;
	}
	
	protected URL createPrivateBookmarkList(Project project){
		URL privateBookmarkListURL = null;
		Repository repository = RepositoryList.getInstance().findRepositoryForResource(project.getURL());
		URL privateBookmarkListsCollectionURL = repository.getPrivateBookmarkListsCollectionUrl();
		
		StringBuffer privateBookmarkListCollection = new StringBuffer();
		privateBookmarkListCollection.append("<feed xmlns=\"http://www.w3.org/2005/Atom\">");
		privateBookmarkListCollection.append("<id/>");
		privateBookmarkListCollection.append("<updated/>");
		// The title is built from the project name and the user id.
		privateBookmarkListCollection.append("<title>" + XMLUtil.escapeStringForXML(project.getName()) + " BookmarkList for " + XMLUtil.escapeStringForXML(repository.getUserId()) + "</title>");
		privateBookmarkListCollection.append("<jrs:memberNamingPolicy xmlns:jrs=\"http://galbenia.net/xmlns/v0.6\" scheme=\"UUID-rfc4122\"> ");
		privateBookmarkListCollection.append("<jrs:entryPath>rrc_bookmark{1}</jrs:entryPath>");
		privateBookmarkListCollection.append("<jrs:mediaPath>{1}</jrs:mediaPath>");
		privateBookmarkListCollection.append("<jrs:clashPolicy scheme=\"unique-suffix\"/>");
		privateBookmarkListCollection.append("</jrs:memberNamingPolicy>");
		privateBookmarkListCollection.append("<x:accepts xmlns:x=\"http://galbenia.net/xmlns/validation/v0.6\">" + TagUtil.TAG_CONTENT_TYPE + "</x:accepts>");
		privateBookmarkListCollection.append("</feed>");
						
		try {
			Token[] token = new Token[1];
			InputStream feedStream = new ByteArrayInputStream(privateBookmarkListCollection.toString().getBytes("UTF-8"));
			privateBookmarkListURL = RepositoryClient.INSTANCE.postToCollection(
					privateBookmarkListsCollectionURL, 
					"application/atom+xml;type=feed", 
					feedStream, 
					project.getEncodedName(),
					null,
					token);
		} catch (UnsupportedEncodingException e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
			RepositoryUtil.handleUnsupportedEncodingException(e);
		} catch (IOException e) {

		}
		
		return privateBookmarkListURL;
	}
	
	
	public void flushCaches(Project project){
		
		// Only the list URLs are dropped; cached bookmarks and tag counts are kept.
		synchronized(projectURLToBookmarkListURL){
			projectURLToBookmarkListURL.remove(project.getURL().toString());
		}
		
		String userId = project.getRepository().getUserId();
		UserProjectKey key = new UserProjectKey(userId, project.getName());
		privateBookmarkListCache.invalidateEntry(key);
	}
	
	protected void increaseLocalPrivateTagCountMap(Project project, Bookmark bookmark, Date lastModified){
		
		Map<String, Long> privateBookmarkTagCount = getPrivateBookmarkTagCount(project);
		
		/* The local counts are kept roughly in step with the server without another roundtrip. */
		
		if(privateBookmarkTagCount != null && bookmark != null){
			for(Tag tag : bookmark.getTags()){
				// The lock is on the shared cached map, so concurrent updates to the same tag are
				// not lost.
				synchronized (privateBookmarkTagCount) {
					Long count = privateBookmarkTagCount.get(tag.getURL().toString());
					if(count == null){
						count = new Long(0);
					}
					// A tag with no count yet starts at 0, so its first bookmark makes it 1.
					count++;
					privateBookmarkTagCount.put(tag.getURL().toString(), count);
				}
			}
		}
	}
	
	protected void decreaseLocalPrivateTagCountMap(Project project, Bookmark bookmark){
		
		Map<String, Long> privateBookmarkTagCount = getPrivateBookmarkTagCount(project);
		if(privateBookmarkTagCount != null && bookmark != null){
			for(Tag tag : bookmark.getTags()){
				synchronized (privateBookmarkTagCount) {
					Long count = privateBookmarkTagCount.get(tag.getURL().toString());
					// Counts never go below zero, and a tag that has no count is left absent.
					if(count != null && count > 0){
						count--;
						privateBookmarkTagCount.put(tag.getURL().toString(), count);
					}					
				}
			}
		}
	}
	
	private URL getResourceURL(Project project, URI relativeResourceUri){
		return TagUtil.getInstance().getResourceURL(project, relativeResourceUri);
	}
	
	private URI getResourceURI(URL resourceUrl){
		return TagUtil.getInstance().getResourceURI(resourceUrl);
	}
	
	/**
	 * Delegates to the tag util's archived query parameter.
	 * @param variable
	 * @param archived
	 * @return
	 */
	private QueryNode getArchivedQueryParameter(String variable, boolean archived){
		return TagUtil.getInstance().getArchivedQueryParameter(variable, archived);
	}
	
	public Entry fetchBookmark(URL bookmarkURL){
		// create a query to find the Entry
		Repository repository = RepositoryList.getInstance().findRepositoryForResource(bookmarkURL);
		NavigationQuery query = new NavigationQuery(repository);
		QueryNode rootNode = new QueryNode(Operation.or, new QueryNode[0]);

		query.setRootNode(rootNode);
		query.setShouldFilter(false);
		rootNode.addNodes(new QueryNode[]{new XStringParameter.ResourceUrlStringParameter(getResourceURI(bookmarkURL).toString())});
		ResultSet results = query.run(null);
		if (results.getEntries().isEmpty()) {
			return null;
		}
				
		return results.getEntries().get(0);

	}

}
