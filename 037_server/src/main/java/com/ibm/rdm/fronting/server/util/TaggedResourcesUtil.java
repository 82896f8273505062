package com.ibm.rdm.fronting.server.util;

import com.ibm.rdm.fronting.server.common.tag.TagUtil;
import com.ibm.rdm.fronting.server.common.tag.TaggedResource;
import com.ibm.rdm.fronting.server.common.tag.TaggedResources;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;

/**
 * The list of the resources that carry a tag. Each tag has one list, stored in the bookmarks
 * storage area under the tag's id, as the tag counterpart of the contained resources of a folder.
 * The list holds the resources relative to the tag URL.
 */
public class TaggedResourcesUtil
{
	private static final String FEED_CONTENT_TYPE = "application/xml"; //$NON-NLS-1$

	private TaggedResourcesUtil()
	{
	}

	/**
	 * Creates the empty list of a new tag.
	 * 
	 * @return the status of the storage request
	 */
	public static int createTaggedResources(IInternalHttpServiceExecutionContext context, String tagUrl) throws Exception
	{
		return createTaggedResources(context, tagUrl, null);
	}

	private static int createTaggedResources(IInternalHttpServiceExecutionContext context, String tagUrl,
			Map<String, String> customHeaders) throws Exception
	{
		// A new tag's list starts empty.
		String feed = TagUtil.serializeTaggedResources(new TaggedResources());
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		// The tag's last segment names the stored list in the bookmarks area.
		HttpResponse response = httpClient.postResource(Config.getInstance().getJFSStorageUrl()
				+ RRCConstants.Service.Bookmarks.getNamespace(), feed, FEED_CONTENT_TYPE, lastSegment(tagUrl),
				context.getRequest(), customHeaders);
		try
		{
			// The status is returned, not thrown. Callers decide what counts as success.
			return response.getStatusLine().getStatusCode();
		} finally
		{
			httpClient.finalizeResponse(response);
		}
	}

	/**
	 * Adds the resources the list does not hold yet; a tag without a list gets one. A concurrent
	 * change of the list (409, 412) makes the addition start over.
	 * 
	 * @return the status of the storage update
	 */
	public static int addToTaggedResources(String tagUrl, String[] resources, IInternalHttpServiceExecutionContext context,
			Map<String, String> customHeaders) throws Exception
	{
		String[] etag = new String[1];
		TaggedResources taggedResources = readTaggedResources(tagUrl, etag, context);
		if (taggedResources == null)
		{
			int rc = createTaggedResources(context, tagUrl, customHeaders);
			// Only 201 goes on to the addition. Any other status is returned as it came.
			if (rc != HttpServletResponse.SC_CREATED)
			{
				return rc;
			}
			// Read again to get the list as stored, with its ETag for the update.
			taggedResources = readTaggedResources(tagUrl, etag, context);
			if (taggedResources == null)
			{
				// The list was created but cannot be read back.
				return HttpServletResponse.SC_NOT_FOUND;
			}
		}
		List<TaggedResource> additions = new ArrayList<TaggedResource>();
		for (String resource : resources)
		{
			// Against the stored list, resources compare in absolute form. Among the additions of
			// this call, they compare by exact string.
			if (indexOf(taggedResources, resource) < 0 && !contains(additions, resource))
			{
				TaggedResource taggedResource = new TaggedResource();
				// The resource is stored in the form the caller gave it.
				taggedResource.setResource(resource);
				additions.add(taggedResource);
			}
		}
		// Nothing new gives 200 without a write.
		if (additions.isEmpty())
		{
			return HttpServletResponse.SC_OK;
		}
		taggedResources.getTaggedResource().addAll(additions);
		int rc = updateTaggedResources(tagUrl, taggedResources, etag[0], context, customHeaders);
		if (isConflict(rc))
		{
			// Starts over from a fresh read, with the same resources. It retries as long as the
			// update keeps answering 409 or 412.
			rc = addToTaggedResources(tagUrl, resources, context, customHeaders);
		}
		return rc;
	}

	/**
	 * Removes the resources from the list; a resource is found whether it is given relative to the
	 * tag URL or absolute. A concurrent change of the list (409, 412) makes the removal start over.
	 * 
	 * @return the status of the storage update, 404 when the tag has no list
	 */
	public static int removeFromTaggedResources(String tagUrl, String[] resources, IInternalHttpServiceExecutionContext context)
			throws Exception
	{
		String[] etag = new String[1];
		TaggedResources taggedResources = readTaggedResources(tagUrl, etag, context);
		if (taggedResources == null)
		{
			return HttpServletResponse.SC_NOT_FOUND;
		}
		boolean removed = false;
		for (String resource : resources)
		{
			// Removes every match, since one resource may be held both relative and absolute.
			for (int index; (index = indexOf(taggedResources, resource)) >= 0;)
			{
				taggedResources.getTaggedResource().remove(index);
				removed = true;
			}
		}
		// No match gives 200 without a write.
		if (!removed)
		{
			return HttpServletResponse.SC_OK;
		}
		int rc = updateTaggedResources(tagUrl, taggedResources, etag[0], context, null);
		if (isConflict(rc))
		{
			rc = removeFromTaggedResources(tagUrl, resources, context);
		}
		return rc;
	}

	/**
	 * @return the current list, with absolute resource URLs; an empty list for a tag without one
	 */
	public static String getTaggedResources(String tagUrl, IInternalHttpServiceExecutionContext context) throws Exception
	{
		TaggedResources taggedResources = readTaggedResources(tagUrl, new String[1], context);
		// A tag without a list gives an empty serialized list.
		return serializeAbsolute(taggedResources);
	}

	/**
	 * @return the list as it was in the baseline, with absolute resource URLs; an empty list when
	 *         the baseline holds none
	 */
	public static String getTaggedResourcesInBaseline(String tagUrl, String baselineUrl,
			IInternalHttpServiceExecutionContext context) throws Exception
	{
		String feedUrl = getTaggedResourcesFrontsideLocation(tagUrl);
		// Looks up the revision of the list's front side URL as of the baseline. No revision gives
		// an empty list.
		Map<String, String> revisions = QueryServiceUtil.getResourceRevisionForBaseLine(Collections.singletonList(feedUrl),
				baselineUrl, context);
		String revisionUrl = revisions.get(feedUrl);
		if (revisionUrl == null)
		{
			return serializeAbsolute(null);
		}
		IRRSResourceMapping mapping = context.getService(IServiceInfoRegistry.class).getResourceMapping(revisionUrl, false);
		// Without a mapping, the revision URL is read directly.
		String storageUrl = mapping == null ? revisionUrl : mapping.getJFSStorageAreaResourceUrl();
		// A revision that reads as 404 or 410 also gives an empty list.
		return serializeAbsolute(readTaggedResourcesAt(storageUrl, new String[1], context));
	}

	/**
	 * Maps a tag URL to the storage location of its list by its last segment: ".../tags/abc" gives
	 * JFS storage URL + bookmarks storage area + "/abc".
	 */
	public static String getTaggedResourcesStorageLocation(String tagUrl)
	{
		// ".../tags/abc?x=1" gives JFS storage URL + bookmarks namespace + "/abc".
		return Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.Bookmarks.getNamespace() + "/" //$NON-NLS-1$
				+ lastSegment(tagUrl);
	}

	/**
	 * The front side URL of the list of a tag.
	 */
	public static String getTaggedResourcesFrontsideLocation(String tagUrl)
	{
		// ".../tags/abc" gives front side URL + "/" + bookmarks name + "/abc".
		return Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Bookmarks.getName() + "/" //$NON-NLS-1$ //$NON-NLS-2$
				+ lastSegment(tagUrl);
	}

	private static TaggedResources readTaggedResources(String tagUrl, String[] etag,
			IInternalHttpServiceExecutionContext context) throws Exception
	{
		return readTaggedResourcesAt(getTaggedResourcesStorageLocation(tagUrl), etag, context);
	}

	/**
	 * @return the list, or null when there is none (404, 410); etag[0] receives its ETag
	 */
	private static TaggedResources readTaggedResourcesAt(String storageUrl, String[] etag,
			IInternalHttpServiceExecutionContext context) throws Exception
	{
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse response = httpClient.getResource(storageUrl, context.getRequest());
		try
		{
			int status = response.getStatusLine().getStatusCode();
			if (status == HttpServletResponse.SC_NOT_FOUND || status == HttpServletResponse.SC_GONE)
			{
				return null;
			}
			if (status != HttpServletResponse.SC_OK)
			{
				throw new UnexpectedResponseException(response);
			}
			// Stays null when the response has no ETag header.
			etag[0] = response.getFirstHeader("ETag") == null ? null : response.getFirstHeader("ETag").getValue(); //$NON-NLS-1$ //$NON-NLS-2$
			return TagUtil.deserializeTaggedResources(response.getEntity().getContent());
		} finally
		{
			httpClient.finalizeResponse(response);
		}
	}

	private static int updateTaggedResources(String tagUrl, TaggedResources taggedResources, String etag,
			IInternalHttpServiceExecutionContext context, Map<String, String> customHeaders) throws Exception
	{
		String feed = TagUtil.serializeTaggedResources(taggedResources);
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse response = httpClient.putResource(getTaggedResourcesStorageLocation(tagUrl), feed, FEED_CONTENT_TYPE,
				etag == null ? "*" : etag, context.getRequest(), customHeaders); //$NON-NLS-1$
		try
		{
			// Only 401 throws. 409, 412 and every other status go back to the caller.
			if (response.getStatusLine().getStatusCode() == HttpServletResponse.SC_UNAUTHORIZED)
			{
				throw new UnexpectedResponseException(response);
			}
			return response.getStatusLine().getStatusCode();
		} finally
		{
			httpClient.finalizeResponse(response);
		}
	}

	/**
	 * Builds new entries, so the list passed in keeps its stored forms. Null gives an empty list.
	 */
	private static String serializeAbsolute(TaggedResources taggedResources)
	{
		TaggedResources absolute = new TaggedResources();
		if (taggedResources != null)
		{
			for (TaggedResource taggedResource : taggedResources.getTaggedResource())
			{
				TaggedResource copy = new TaggedResource();
				copy.setResource(absolute(taggedResource.getResource()));
				absolute.getTaggedResource().add(copy);
			}
		}
		return TagUtil.serializeTaggedResources(absolute);
	}

	private static int indexOf(TaggedResources taggedResources, String resource)
	{
		// Both sides are resolved against the tag URL, so relative and absolute forms of one
		// resource compare equal.
		String wanted = absolute(resource);
		List<TaggedResource> list = taggedResources.getTaggedResource();
		for (int i = 0; i < list.size(); i++)
		{
			if (wanted.equals(absolute(list.get(i).getResource())))
			{
				return i;
			}
		}
		return -1;
	}

	private static boolean contains(List<TaggedResource> list, String resource)
	{
		for (TaggedResource taggedResource : list)
		{
			if (taggedResource.getResource().equals(resource))
			{
				return true;
			}
		}
		return false;
	}

	private static String absolute(String resource)
	{
		return RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getTagUrl(), resource);
	}

	private static boolean isConflict(int status)
	{
		return status == HttpServletResponse.SC_CONFLICT || status == HttpServletResponse.SC_PRECONDITION_FAILED;
	}

	/**
	 * Drops the query, then takes the text after the last "/". "a/b?x=/y" gives "b", and "a/"
	 * gives "".
	 */
	private static String lastSegment(String url)
	{
		String path = url;
		int query = path.indexOf('?');
		if (query >= 0)
		{
			path = path.substring(0, query);
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
