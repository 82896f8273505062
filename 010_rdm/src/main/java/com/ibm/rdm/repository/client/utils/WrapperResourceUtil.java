/*
 * Finds and fetches the wrapper resource that a repository keeps for a resource whose content type
 * is not in the non-foreign list. The wrapper URL is the repository's wrapper base URL plus the
 * resource's last path segment. When the resource URL asks for a revision, the wrapper revision at
 * the same position in the revision list is used instead. Fetched entries go into one static cache
 * shared by every caller, which is checked before the server.
 */
package com.ibm.rdm.repository.client.utils;

import com.ibm.icu.util.StringTokenizer;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.RDMRepositoryClientPlugin;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.cache.URLBasedCache;
import com.ibm.rdm.repository.client.cache.URLBasedCacheEntry;
import com.ibm.rdm.repository.client.impl.ResourceImpl;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.util.URIUtil;

/**
 * Utility class containing static methods for finding and fetching
 * wrapper resources.
 *
 */
public class WrapperResourceUtil {

	/**
	 * Static cache of fetched wrapper entries, keyed by URL; the constructor passes 50 to the base
	 * cache.
	 */
	static class ForeignResourceCache extends URLBasedCache<ForeignResourceCacheEntry,Entry>
	{
		public ForeignResourceCache()
		{
			super(50);
		}


		@Override
		protected Entry getValue(ForeignResourceCacheEntry cacheEntry) {
			return cacheEntry.entry;
		}



		/**
		 * An Entry that lacks either a URL or an ETag produces no cache entry, since the cache
		 * entry exposes both.
		 */
		@Override
		protected ForeignResourceCacheEntry createEntry(Entry value) {
			if (value.getUrl() == null || value.getETag() == null)
				return null;
			return new ForeignResourceCacheEntry(value);
		}		
	}
	
	static class ForeignResourceCacheEntry implements URLBasedCacheEntry
	{
		public ForeignResourceCacheEntry(Entry entry) {
			this.entry = entry;
		}

		public String getETag() {
			return entry.getETag();
		}

		public URL getURL() {
			return entry.getUrl();
		}

		Entry entry;
		
	};

	
	/** Map of project URL to ForeignResourceCache of properties */
	protected static Map<URL,Map<URL,ForeignResourceCacheEntry>> projectURLToForeignResourceCache = new HashMap<URL,Map<URL, ForeignResourceCacheEntry>>();
	
	/** Prop cache */
	protected static ForeignResourceCache  foreignResourceCache = new ForeignResourceCache();
			
    /**
	 * Return the wrapper entry of a foreign resource from the cache or the server,
	 * or null if the content type is not a foreign one.
	 */
	public static Entry getWrapperResourceEntry(URL resourceURL, String contentType) {

		// An unrecognised content type falls back to the default MIME type, so it is judged by
		// whether the default is in the non-foreign list.
		MimeType mimeType = MimeTypeRegistry.DEFAULT_MIME_TYPE;
		String mimeTypeName = MimeTypeRegistry.findNameForMimeType(contentType);
		if (mimeTypeName != null)
			mimeType = MimeTypeRegistry.findMimeTypeForName(mimeTypeName);
		if (MimeTypeRegistry.ALL_NON_FOREIGN_MIMETYPES_LIST.contains(mimeType))
			return null;			
		URL wrapperResourceURL = getWrapperResourceURL(resourceURL);
		Entry wrapperEntry = null;
		wrapperEntry = foreignResourceCache.get(wrapperResourceURL);
		if (wrapperEntry == null)
		{
			try
			{	
				if (wrapperResourceURL != null) {
					wrapperEntry = FetchProperties.fetch(wrapperResourceURL, null, ResourceProperties.URL);
					// Only an entry with properties is stamped with the wrapper URL and cached; an
					// entry with no properties is still returned, but it is fetched again on the
					// next call.
					if (wrapperEntry != null && !wrapperEntry.getProperties().isEmpty()) {
						URI wrapperResourceURI = wrapperResourceURL.toURI();
						wrapperEntry.setProperty(ResourceProperties.URL, wrapperResourceURI, true);
						foreignResourceCache.put(wrapperResourceURL, wrapperEntry);
					}
				}
			}
			catch (Exception e)
			{	
				// A failure here is only printed, and the result is whatever entry was fetched
				// before it, possibly null.
				e.printStackTrace();
			}	
		}
		return wrapperEntry;
	}
	

	public static Resource getWrapperResource(Project project, URL resourceURL, String contentType)
	{
		Resource wrapperResource = null;
		Entry wrapperEntry = getWrapperResourceEntry(resourceURL, contentType);
		if (wrapperEntry != null)
			wrapperResource = new ResourceImpl(wrapperEntry.getUrl(), wrapperEntry.getProjectName(), wrapperEntry.getShortName(), wrapperEntry.getMimeType());
		return wrapperResource;
	}
	
	public static String getWrapperResourceSlug(URL resourceURL) {
		StringBuffer wrapperResourceSlug = new StringBuffer();
		try {
			wrapperResourceSlug.append(URIUtil.getName( resourceURL.toURI().toString() ));
		} catch (URISyntaxException e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		}
		return wrapperResourceSlug.toString();
	}
	
	/**
	 * Joins the wrapper base URL of the resource's repository, a slash and the slug, e.g. base +
	 * /abc, then lets getRevisionURL add a revision; a malformed URL is logged and null is
	 * returned.
	 */
	public static URL getWrapperResourceURL(URL resourceURL) {
		Repository repository = RepositoryList.getInstance().findRepositoryForResource(resourceURL);
		String wrapperResourceSlug = getWrapperResourceSlug(resourceURL);
		URL wrapperResourceURL = null;
		try {
			wrapperResourceURL = getRevisionURL(new URL(repository.getJFSRepository().getWrapperResourceUrl() + "/" + wrapperResourceSlug),resourceURL);
		} catch (MalformedURLException e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		}
		return wrapperResourceURL;
	}

	/*
	 * Return modified wrapperResourceURL if the resourceURL contains a revision id.
	 * 
	 * The purpose of this method is to match a revision id from the resourceURL if
	 * it exists, and then determine the appropriate wrapper resource revision id.
	 */
	private static URL getRevisionURL(URL wrapperResourceURL, URL resourceURL) throws MalformedURLException
	{
		// find the revision number in the query
		String resourceURLQuery = resourceURL.getQuery();
		if (resourceURLQuery != null) 
		{
			String resourceRevision = getRevision(resourceURLQuery);
			if (resourceRevision != null)
			{
				// Finds the index of the first revision whose title ends with the requested
				// revision not preceded by a digit: for revision 3, a title ending in " 3" matches
				// but one ending in 13 does not. If none match, i ends equal to the list size.
				List<Entry> resourceRevisions = RevisionUtil.getRevisions(resourceURL);
				int i=0;
				for(Entry nextRevision : resourceRevisions)
				{
					String title = nextRevision.getTitle();
					if (title.endsWith(resourceRevision) && (title.length() == resourceRevision.length()
							|| !Character.isDigit(title.charAt(title.length() - resourceRevision.length() - 1))))
						break;
					i++;
				}
				// the wrapper revision is picked by the index of the resource revision
				List<Entry> wrapperRevisions = RevisionUtil.getRevisions(wrapperResourceURL);
				// Example: a match at index 2 and at least three wrapper revisions takes the
				// revision value from the third wrapper revision's URL, say 7, giving
				// wrapperURL?revision=7; with fewer wrapper revisions the URL is returned
				// unchanged.
				if (wrapperRevisions.size() > i)
				{
					String wrapperResourceWithRevisionUrl = wrapperRevisions.get(i).getResourceUrl();
					String wrapperRevision = getRevision(new URL(wrapperResourceWithRevisionUrl).getQuery());
					return new URL(wrapperResourceURL.toString()+"?revision="+wrapperRevision);
				}
				return wrapperResourceURL;
			}
		}
		
		return wrapperResourceURL;
	}

	/**
	 * The URL must contain '?', since otherwise indexOf returns -1 and substring throws.
	 */
	private static URL trimQuery(URL resourceURL) throws MalformedURLException {
		String string = resourceURL.toString();
		return new URL(string.substring(0,string.indexOf('?')));
	}

	/**
	 * Splits the query on & and each pair on =, returning the value of the first revision
	 * parameter that has one, e.g. a=1&revision=5 gives 5; a bare revision is skipped, and null
	 * means none was found.
	 */
	private static String getRevision(String query) {
		// query is pretty simple so no need to tokenize with the '?'
		StringTokenizer st1 = new StringTokenizer(query,"&");
		
		while (st1.hasMoreTokens())
		{
			String next = st1.nextToken();
			StringTokenizer st2 = new StringTokenizer(next,"=");
			String queryName = st2.nextToken();
			if ("revision".equals(queryName))
			{
				if (st2.hasMoreTokens()) {
					return st2.nextToken();
				}
			}
		}
		return null;
	}
	
}
