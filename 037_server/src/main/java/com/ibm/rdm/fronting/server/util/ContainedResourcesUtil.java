/*
 * Keeps the lists of resource and folder URLs that belong to one folder, both in memory on an
 * instance and as a serialized feed held in remote storage. The static methods map a front-side
 * folder URL to its storage URL by keeping only the segment after the last slash. Adding or
 * removing entries reads the feed together with its ETag, changes the parsed entries, and writes
 * the whole feed back with that ETag; a 409 reply makes the operation start over from a fresh
 * read. Creating posts an empty feed, and deleting removes the stored feed. HTTP status codes are
 * returned to callers, and a 401 from a write or delete is raised as an
 * UnexpectedResponseException.
 */
package com.ibm.rdm.fronting.server.util;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.folder.ContainedFolder;
import com.ibm.rdm.fronting.server.common.folder.ContainedResource;
import com.ibm.rdm.fronting.server.common.folder.ContainedResources;
import com.ibm.rdm.fronting.server.common.folder.FolderUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.folders.internal.FolderServiceInternal;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.eclipse.osgi.util.NLS;

/**
 * Instances can only be built through the protected constructor. The mutators synchronize on the
 * instance, while the getters hand out copies of the lists.
 */
public class ContainedResourcesUtil
{
	/**
	 * Folder URL these lists belong to; set by the constructor and returned by getOwnerUrl.
	 */
	String ownerUrl = null;
	/**
	 * Ordered lists kept free of duplicates by the contains checks in addResource and addFolder,
	 * so insertion order is preserved and lookups are linear scans.
	 */
	List<String> resources = new ArrayList<String>();
	List<String> folders = new ArrayList<String>();

	protected ContainedResourcesUtil(String url)
	{
		ownerUrl = url;
	}

	/**
	 * Adds a resource to the list represented by this
	 * ContainedResourcesObject. If the resource is already in this list, no
	 * change will be made.
	 */
	public synchronized void addResource(String resourceUrl)
	{
		// Comparison uses String.equals, so calling addResource("a") twice leaves a single "a" in
		// the list.
		if (!resources.contains(resourceUrl))
		{
			resources.add(resourceUrl);
		}
	}

	/**
	 * Adds a folder to the list represented by this ContainedResourcesObject.
	 * If the folder is already in this list, no change will be made.
	 */
	public synchronized void addFolder(String folderUrl)
	{
		if (!folders.contains(folderUrl))
		{
			folders.add(folderUrl);
		}
	}

	/**
	 * Removes a resource from this list of resources represented by this
	 * ContainedResourcesObject. The resourceUrl must match an object URL
	 * exactly based on a String comparison.
	 */
	public synchronized void removeResource(String resourceUrl)
	{
		// List.remove(Object) drops only the first equal entry; because the add methods keep
		// entries unique, that is the only match. An absent URL leaves the list unchanged.
		if (resources.contains(resourceUrl))
		{
			resources.remove(resourceUrl);
		}
	}

	/**
	 * Removes a folder from this list of resources represented by this
	 * ContainedResourcesObject. The folderUrl must match an object URL exactly
	 * based on a String comparison.
	 */
	public synchronized void removeFolder(String folderUrl)
	{
		if (folders.contains(folderUrl))
		{
			folders.remove(folderUrl);
		}
	}

	/**
	 * A non-null copy of the list of resources which are children of this
	 * ContainedResources object.
	 */
	public List<String> getResources()
	{
		// Building a fresh list means callers can change the result without touching this object,
		// and later adds or removes do not show up in a list already returned.
		List<String> tempResources = new ArrayList<String>();
		tempResources.addAll(resources);
		return tempResources;
	}

	/**
	 * A non-null copy of the list of folders which are children of this
	 * ContainedResources object.
	 */
	public List<String> getFolders()
	{
		List<String> tempFolders = new ArrayList<String>();
		tempFolders.addAll(folders);
		return tempFolders;
	}

	public String getOwnerUrl()
	{
		return ownerUrl;
	}

	/**
	 * Overload that sends no custom headers with the write.
	 */
	public static int addToContainedResources(String ownerUrl, String resources[], String[] folders,
			IInternalHttpServiceExecutionContext context,
			ProjectContext projectContext) throws Exception
	{
		return addToContainedResources(ownerUrl, resources, folders, context, projectContext, null);
	}
	
	public static int addToContainedResources(String ownerUrl, String resources[], String[] folders,
											  IInternalHttpServiceExecutionContext context, ProjectContext projectContext, Map<String, String> customHeaders)
											  throws Exception
	{
		// Single-element array used as an out parameter, so getContainedResources can return the
		// ETag along with the parsed feed. The ETag is then passed to the PUT in
		// updateContainedResources.
		String[] etag = new String[1];
		ContainedResources containedResources = getContainedResources(ownerUrl, etag, context);
		// A null feed means storage answered 404 or 410, so there is nothing to merge into; this
		// method reports that case as 500.
		if (containedResources == null) {
			return 500;
		}
		List<ContainedResource> containedResourceAddList = new ArrayList<ContainedResource>();
		List<ContainedFolder> containedFolderAddList = new ArrayList<ContainedFolder>();
		if (resources != null)
		{
			// Each requested URL is matched by exact string equality against the current entries,
			// and only unmatched URLs are queued. Example: stored {a}, requested {a, b} gives a
			// queue of {b}, so repeating an add does not grow the feed.
			for (String resource : resources)
			{
				boolean found = false;
				for (ContainedResource containedResource : containedResources.getContainedResource())
				{
					if (resource.equals(containedResource.getResource()))
					{
						found = true;
					}
				}
				if (!found)
				{
					ContainedResource containedResource = new ContainedResource();
					containedResource.setResource(resource);
					containedResourceAddList.add(containedResource);
				}
			}
		}
		if (folders != null)
		{
			for (String folder : folders)
			{
				boolean found = false;
				for (ContainedFolder containedFolder : containedResources.getContainedFolder())
				{
					if (folder.equals(containedFolder.getResource()))
					{
						found = true;
					}
				}
				if (!found)
				{
					ContainedFolder containedFolder = new ContainedFolder();
					containedFolder.setResource(folder);
					containedFolderAddList.add(containedFolder);
				}
			}
		}
		// New entries are appended only after both scans finish, so the lists being iterated are
		// never changed inside the loops.
		containedResources.getContainedFolder().addAll(containedFolderAddList);
		containedResources.getContainedResource().addAll(containedResourceAddList);
		int rc = updateContainedResources(ownerUrl, containedResources, etag[0], context, projectContext, customHeaders);
		// On a 409 the attempt is logged and the whole add runs again, which re-reads the feed and
		// its current ETag before merging the same request.
		if (rc == 409)
		{
			FolderServiceInternal.getLogger().debug(
					NLS.bind(ServerMessages.ContainedResourcesUtil_0, new String[]
					{ ownerUrl }));

			rc = addToContainedResources(ownerUrl, resources, folders, context, projectContext, customHeaders);
		}
		return rc;
	}

	public static int removeFromContainedResources(String ownerUrl, String resources[], String[] folders,
			IInternalHttpServiceExecutionContext context,
			ProjectContext projectContext) throws Exception
	{
		// A null owner is rejected with 500 before any storage request is made.
		if (ownerUrl == null) {
			return 500;
		}

		String[] etag = new String[1];
		ContainedResources containedResources = getContainedResources(ownerUrl, etag, context);
		// Unlike the add path, a missing or gone feed is reported here as 404.
		if (containedResources == null) {
			return 404;
		}
		
		List<ContainedResource> containedResourceRemoveList = new ArrayList<ContainedResource>();
		List<ContainedFolder> containedFolderRemoveList = new ArrayList<ContainedFolder>();
		if (resources != null)
		{
			for (String resource : resources)
			{
				// Every entry equal to a requested URL is collected, and requested URLs that are
				// not in the feed are ignored. The collected entries are removed with removeAll
				// after the loops, so the live lists are not changed while they are being
				// iterated.
				for (ContainedResource containedResource : containedResources.getContainedResource())
				{
					if (resource.equals(containedResource.getResource()))
					{
						containedResourceRemoveList.add(containedResource);
					}
				}
			}
		}
		if (folders != null)
		{
			for (String folder : folders)
			{
				for (ContainedFolder containedFolder : containedResources.getContainedFolder())
				{
					if (folder.equals(containedFolder.getResource()))
					{
						containedFolderRemoveList.add(containedFolder);
					}
				}
			}
		}
		containedResources.getContainedFolder().removeAll(containedFolderRemoveList);
		containedResources.getContainedResource().removeAll(containedResourceRemoveList);

		// The remove path never forwards custom headers, and its 409 retry uses the same
		// arguments.
		int rc = updateContainedResources(ownerUrl, containedResources, etag[0], context, projectContext, null);
		if (rc == 409)
		{
			FolderServiceInternal.getLogger().debug(
					NLS.bind(ServerMessages.ContainedResourcesUtil_0, new String[]
					{ ownerUrl }));

			rc = removeFromContainedResources(ownerUrl, resources, folders, context, projectContext);
		}
		return rc;
	}

	/**
	 * Serializes the entire feed and PUTs it to the storage location with the ETag taken from the
	 * read, replacing the stored feed as a whole. A 401 becomes an exception; every other status,
	 * including 409, is returned to the caller to decide.
	 */
	private static int updateContainedResources(String ownerUrl, ContainedResources containedResources, String etag,
											   IInternalHttpServiceExecutionContext context, ProjectContext projectContext, Map<String, String> customHeaders) throws Exception
	{
		String feed = FolderUtil.serializeContainedResources(containedResources);

		String folderFeedUrl = getContainedResourcesStorageLocation(ownerUrl);

		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		// When the incoming request already carries net.galbenia.jfs.owning-context, the custom copy
		// is removed from the caller's map. This keeps the header from being sent twice, and the
		// caller will see that its map has changed.
		if (customHeaders != null && customHeaders.get("net.galbenia.jfs.owning-context") != null && 
				context.getRequest().getFirstHeader("net.galbenia.jfs.owning-context") != null) {
			customHeaders.remove("net.galbenia.jfs.owning-context");
		}
		HttpResponse putResponse = httpClient.putResource(folderFeedUrl, feed, "application/xml", etag, context
				.getRequest(), customHeaders);
		if (putResponse != null)
		{
			if (putResponse.getStatusLine().getStatusCode() == 401)
			{
				throw new UnexpectedResponseException(putResponse);
			}
		}

		httpClient.finalizeResponse(putResponse);
		return putResponse.getStatusLine().getStatusCode();
	}

	/**
	 * OAuth variant that builds its own HttpClientUtil from the consumer and token instead of
	 * using the request context. It passes "*" where the update path passes the ETag from the
	 * read.
	 */
	public static int deleteContainedResources(OAuthConsumerProperties consumer, OAuthAccessToken token, String ownerUrl)
			throws Exception
	{
		String folderFeedUrl = getContainedResourcesStorageLocation(ownerUrl);

		HttpClientUtil httpClientUtil = new HttpClientUtil(consumer, token);
		HttpResponse deleteResponse = httpClientUtil.deleteResource(folderFeedUrl, "*");

		if (deleteResponse != null)
		{
			if (deleteResponse.getStatusLine().getStatusCode() == 401)
			{
				throw new UnexpectedResponseException(deleteResponse);
			}
		}

		try
		{
			httpClientUtil.finalizeResponse(deleteResponse);
		} catch (IOException e)
		{
			// A failure while finalizing is only printed and does not change the returned status.
			e.printStackTrace();
		}
		return deleteResponse.getStatusLine().getStatusCode();
	}

	/**
	 * Context variant that sends the incoming request along with the delete, through the wrapper
	 * service.
	 */
	public static int deleteContainedResources(String ownerUrl, IInternalHttpServiceExecutionContext context)
	throws Exception
	{
		String folderFeedUrl = getContainedResourcesStorageLocation(ownerUrl);
		
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		
		// This initial value is replaced by the response status before the method returns.
		int rc = HttpServletResponse.SC_BAD_REQUEST;
		
		HttpResponse deleteResponse = httpClient.deleteResource(folderFeedUrl, "*", context.getRequest());

		httpClient.finalizeResponse(deleteResponse);
		rc = deleteResponse.getStatusLine().getStatusCode();	
		
		if (deleteResponse != null)
		{
			if (deleteResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_UNAUTHORIZED)
			{
				throw new UnexpectedResponseException(deleteResponse);
			}
		}
		
		return rc;
	}

	/**
	 * The folder id is the last path segment of folderUrl, so ".../folders/abc" gives "abc". An
	 * empty serialized feed is posted to the storage URL plus the namespace along with that id, so
	 * getContainedResourcesStorageLocation on the same folder URL also ends in "/abc".
	 * IOExceptions from finalizing are printed, and the status is still returned.
	 */
	public static int createContainedResources(OAuthConsumerProperties consumer, OAuthAccessToken token, String folderUrl,
			ProjectContext projectContext, Map<String, String> customHeaders)
	{
		String folderId = folderUrl.substring(folderUrl.lastIndexOf("/") + 1);
		ContainedResources containedResources = new ContainedResources();
		String feed = FolderUtil.serializeContainedResources(containedResources);

		HttpClientUtil httpClientUtil = new HttpClientUtil(consumer, token);
		HttpResponse postResponse = httpClientUtil.postResource(Config.getInstance().getJFSStorageUrl()
				+ RRCConstants.Service.Bookmarks.getNamespace(), feed, "application/xml", folderId,
				projectContext, customHeaders);

		try
		{
			httpClientUtil.finalizeResponse(postResponse);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return postResponse.getStatusLine().getStatusCode();
	}

	/**
	 * Overload that sends no custom headers.
	 */
	public static int createContainedResources(IInternalHttpServiceExecutionContext context, String folderUrl,
			ProjectContext projectContext)
	throws Exception
	{
		return createContainedResources(context, folderUrl, projectContext, null);
	}
	
	public static int createContainedResources(IInternalHttpServiceExecutionContext context, String folderUrl,
											  ProjectContext projectContext, Map<String, String> customHeaders)
											  throws Exception
	{
		String folderId = folderUrl.substring(folderUrl.lastIndexOf("/") + 1);
		ContainedResources containedResources = new ContainedResources();
		String feed = FolderUtil.serializeContainedResources(containedResources);
		HttpResponse jfsStorageResponse ;

		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		
		int rc = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		try
		{
			// The context's request is updated from the project context before it is handed to
			// postResource, whereas the OAuth variant passes projectContext to postResource
			// directly.
			ProjectAreaUtil.updateRequestWithResourceContext(context, projectContext);
			jfsStorageResponse = httpClient.postResource(Config.getInstance().getJFSStorageUrl()
					+ RRCConstants.Service.Bookmarks.getNamespace(), feed, "application/xml", folderId, context
					.getRequest(), customHeaders);
	
			httpClient.finalizeResponse(jfsStorageResponse);
			rc = jfsStorageResponse.getStatusLine().getStatusCode();
		}
		catch (Exception e)
		{
			throw e;
		}		
		
		return rc;
	}
	/**
	 * Reads the stored feed. On 200 it parses the body and writes the ETag header into etag[0]. On
	 * 404 or 410 it logs and returns null, leaving etag[0] untouched. Any other status throws
	 * UnexpectedResponseException without finalizing the response.
	 */
	private static ContainedResources getContainedResources(String folderUrl, String[] etag,
			IInternalHttpServiceExecutionContext context) throws Exception
	{
		ContainedResources containedResources = null;
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		
		String resourcesFeedStorageLocation = getContainedResourcesStorageLocation(folderUrl);

		HttpResponse httpResponse = httpClient.getResource(resourcesFeedStorageLocation, context.getRequest());
		if (httpResponse.getStatusLine().getStatusCode() == 200)
		{
			InputStream feedContent = httpResponse.getEntity().getContent();
			containedResources = FolderUtil.deserializeContainedResources(feedContent);
			etag[0] = httpResponse.getFirstHeader("ETag").getValue();
		} else if (httpResponse.getStatusLine().getStatusCode() == 410)
		{
			FolderServiceInternal.getLogger().debug(
					"Contained resources for folder " + folderUrl
							+ " no longer exits (The folder has been deleted)");
		} else if (httpResponse.getStatusLine().getStatusCode() == 404)
		{
			FolderServiceInternal
					.getLogger()
					.debug(
							"Contained resources for folder " + folderUrl
									+ " was not found (The folder has been deleted)");
		} else
		{
			throw new UnexpectedResponseException(httpResponse);
		}

		httpClient.finalizeResponse(httpResponse);
		return containedResources;
	}

	/**
	 * Keeps only the id after the last slash and appends it to the storage URL and the namespace.
	 * Example: ".../folders/123" maps to the storage URL, then the namespace, then "/123". No
	 * slash is inserted between the storage URL and the namespace.
	 */
	public static String getContainedResourcesStorageLocation(String frontSideFolderUrl)
	{
		String name = frontSideFolderUrl.substring(frontSideFolderUrl.lastIndexOf("/") + 1);
		String namespace = RRCConstants.Service.Bookmarks.getNamespace();
		return Config.getInstance().getJFSStorageUrl() + namespace + "/" + name;

	}

	/**
	 * Reverse of getContainedResourcesStorageLocation. It keeps the last segment, but it uses the
	 * service name instead of the namespace and the front-side base URL with "/" separators. A
	 * round trip therefore preserves only the id, not any other part of the path.
	 */
	public static String getContainedResourcesFrontsideLocation(String storageUrl)
	{
		String name = storageUrl.substring(storageUrl.lastIndexOf("/") + 1);
		String namespace = RRCConstants.Service.Bookmarks.getName();
		return Config.getInstance().getRDMFrontSideURL() + "/"+namespace + "/" + name;
	}
}
