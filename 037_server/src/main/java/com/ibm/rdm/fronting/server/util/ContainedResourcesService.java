/*
 * Reads, edits, creates and deletes the contained resources feed that lists a folder's member
 * resources and subfolders in storage. getContainedResources fetches and parses the feed and hands
 * back its ETag through a one-element array. The add and remove methods edit that parsed copy and
 * write it back with updateContainedResources, which sends the ETag with the PUT; on 409 or 412
 * they call themselves again to re-read the feed and reapply the change. Every storage address is
 * built from the last path segment of the front-side folder URL by
 * getContainedResourcesStorageLocation.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.eclipse.osgi.util.NLS;

public class ContainedResourcesService implements IContainedResourcesService {

	/**
	 * Same as the six-argument overload with no custom headers.
	 */
	public int addToContainedResources(String folderUrl, String[] resources,
			String[] folders, IInternalHttpServiceExecutionContext context, ProjectContext projectContext) throws Exception {

		return addToContainedResources(folderUrl, resources, folders, context, projectContext, null);

    }
	
	/**
	 * Add lists of frontside resource and folder URLs to a designated folder 
	 * specified by frontside URL.
	 * 
	 * @param folderUrl
	 * @param resources
	 * @param folders
	 * @param context
	 * @param projectContext
	 * @param customHeaders
	 * @return the status code of the update
	 * @throws Exception
	 */
	public int addToContainedResources(String folderUrl, String[] resources,
			String[] folders, IInternalHttpServiceExecutionContext context, ProjectContext projectContext, Map<String, String> customHeaders) throws Exception {

		// One-element array used as an out parameter: getContainedResources sets etag[0] only when
		// storage answers 200, and that value is passed to the PUT later.
		String[] etag = new String[1]; 
		ContainedResources containedResources = getContainedResources(folderUrl,etag,context);
	  	
	  	// A null feed means storage answered 404 or 410. Adding reports 500 here, while removing
	  	// reports 404.
	  	if(containedResources == null)
	  		return 500;
	  	
	  	List<ContainedResource> containedResourceAddList = new ArrayList<ContainedResource>();
	  	List<ContainedFolder> containedFolderAddList = new ArrayList<ContainedFolder>();
	  	
	  	// Look for target resources in contained resources list; add the ones not yet present
	  	if(resources != null){
	  		// Each requested URL is compared only against the stored list, not against the other
	  		// requested URLs. A URL given twice in the array and not yet stored is therefore
	  		// queued twice.
	  		for(String resource : resources){
	  			boolean found = false;
	  			for(Iterator<ContainedResource> iterator = containedResources.getContainedResource().iterator(); iterator.hasNext(); ) {
	  			    ContainedResource containedResource = iterator.next();
		  			if(resource.equals(containedResource.getResource())){
		  				found = true;
		  				break;
		  			}
	  			}
	  			
	  			if(!found){
	  				ContainedResource containedResource = new ContainedResource();
	  				containedResource.setResource(resource);
	  				containedResourceAddList.add(containedResource);
	  			}
	  		}
	  	}
	  	
	  	// Look for target folders in contained folders list; add the ones not yet present
	  	if(folders != null){
	  		for(String folder : folders){
		  		boolean found = false;
	  			for(Iterator<ContainedFolder> iterator = containedResources.getContainedFolder().iterator(); iterator.hasNext(); ) {
	  			    ContainedFolder containedFolder = iterator.next();
		  			if(folder.equals(containedFolder.getResource())){
		  				found = true;
		  				break;
		  			}
	  			}
	  			
	  			if(!found){
	  				ContainedFolder containedFolder = new ContainedFolder();
	  				containedFolder.setResource(folder);
	  				containedFolderAddList.add(containedFolder);
	  			}
	  		}
	  	}
	  	
		// New entries are appended only after both scans, so the scans never see the entries
		// queued in this call.
		containedResources.getContainedFolder().addAll(containedFolderAddList);
		containedResources.getContainedResource().addAll(containedResourceAddList);
	  	
		// The PUT carries the ETag read above, so a 409 or 412 answer means the stored feed was
		// changed by someone else after the GET.
		int rc = updateContainedResources(folderUrl, containedResources, etag[0], context, projectContext, customHeaders);
		
		// The retry repeats the whole read-modify-write with a fresh feed and ETag. It has no
		// count limit and recurses for as long as storage keeps answering 409 or 412.
		if(rc == 409 || rc == 412){
			FolderServiceInternal.getLogger().debug(NLS.bind(ServerMessages.ContainedResourcesUtil_0, new String[] {folderUrl}));
			rc = addToContainedResources(folderUrl,  resources, folders, context, projectContext, customHeaders);
		}
		
		// Any other code besides 200 is only logged; the caller receives it unchanged.
		if(rc != 200){
			FolderServiceInternal.getLogger().debug(NLS.bind(ServerMessages.ContainedResourcesUtil_0, new String[] {folderUrl}));
		}
		
		return rc;
    }
	
	
	/**
	 * Unlike adding, this returns 500 for a null folder URL and 404 for a missing feed, and it
	 * never passes custom headers.
	 */
	public int removeFromContainedResources(String folderUrl,
			String[] resources, String[] folders, IInternalHttpServiceExecutionContext context, ProjectContext projectContext) throws Exception {

		if(folderUrl == null)
			return 500;
		
		String[] etag = new String[1]; 
		ContainedResources containedResources = getContainedResources(folderUrl,etag,context);
	  	
	  	if(containedResources == null)
	  		return 404;
	  	
	  	List<ContainedResource> containedResourceRemoveList = new ArrayList<ContainedResource>();
	  	List<ContainedFolder> containedFolderRemoveList = new ArrayList<ContainedFolder>();
	  	
  		// Check for target resources in contained resources; if present, remove them from contained resources (list of contained resources)
  		if(resources != null){
  			// Every stored entry equal to a requested URL is collected, so duplicates in the
  			// stored feed are all removed. Collecting first and removing afterwards avoids
  			// changing a list while a for-each loop is walking it.
  			for(String resource : resources){
  	  			for(ContainedResource containedResource : containedResources.getContainedResource()){
  		  			if(resource.equals(containedResource.getResource()))
  		  				containedResourceRemoveList.add(containedResource);
	  			}
  			}
	  	}
	  	
  		// Check for target folders in contained resources; if present, remove them from contained resources (list of contained resources)
  		if(folders != null){
  	  		for(String folder : folders){
  	  			for(ContainedFolder containedFolder : containedResources.getContainedFolder()){
	  	  			if(folder.equals(containedFolder.getResource()))
	  	  				containedFolderRemoveList.add(containedFolder);
	  			}
  			}
	  	}
	  	  	
		// The collected objects are the list's own elements, so removeAll finds each of them.
		containedResources.getContainedFolder().removeAll(containedFolderRemoveList);
		containedResources.getContainedResource().removeAll(containedResourceRemoveList);
	  	
		int rc = updateContainedResources(folderUrl, containedResources, etag[0], context, projectContext, null);
		
		if(rc == 409 || rc == 412){
			FolderServiceInternal.getLogger().debug(NLS.bind(ServerMessages.ContainedResourcesUtil_0, new String[] {folderUrl}));
			rc = removeFromContainedResources(folderUrl,  resources, folders, context, projectContext);
		}
		
		if(rc != 200){
			FolderServiceInternal.getLogger().debug(NLS.bind(ServerMessages.ContainedResourcesUtil_0, new String[] {folderUrl}));
		}
		
		return rc;
	}

	/* 
	 * This is just a helper for the add/remove methods
	 * It just does the put of the update contained resources
	 */
	private int updateContainedResources(String folderUrl, ContainedResources containedResources, String etag, IInternalHttpServiceExecutionContext context, ProjectContext projectContext, Map<String, String> customHeaders) throws Exception {
		// The whole edited feed is serialized, and the PUT replaces the stored feed with it, not
		// just the changed entries.
		String feed = FolderUtil.serializeContainedResources(containedResources); 
		
		String folderFeedUrl = getContainedResourcesStorageLocation(folderUrl);
		
		IHttpClientWrapperService httpClient = context
				.getService(IHttpClientWrapperService.class);

		// Drop the owning context custom header when the request already carries it
		if (customHeaders != null && customHeaders.get("net.galbenia.jfs.owning-context") != null &&
				context.getRequest().getFirstHeader("net.galbenia.jfs.owning-context") != null) {
			// This changes the caller's map in place, so the owning-context entry is also gone for
			// that caller after this call.
			customHeaders.remove("net.galbenia.jfs.owning-context");
		}		
		
		HttpResponse putResponse = httpClient.putResource(folderFeedUrl, feed, "application/xml", etag, context.getRequest(), customHeaders);
			
		try {
			// Only 401 is turned into an exception; every other status code is returned for the
			// caller to judge.
			if(putResponse != null && putResponse.getStatusLine().getStatusCode() == 401){
				throw new UnexpectedResponseException(putResponse);
			}
			return putResponse.getStatusLine().getStatusCode();			
		} finally {
			try {
				// Runs whether the code was returned or an exception was thrown. An IOException
				// from releasing the response is printed and not rethrown, so it cannot hide the
				// status.
				httpClient.finalizeResponse(putResponse);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Deletes using the given OAuth consumer and token through its own HttpClientUtil instead of
	 * the request context. The "*" value is the ETag argument, so the delete does not depend on
	 * one particular version of the feed.
	 */
	public int deleteContainedResources(OAuthConsumerProperties consumer, OAuthAccessToken accessToken, String folderUrl)
			throws Exception {
		
		String folderFeedUrl = getContainedResourcesStorageLocation(folderUrl);
		HttpClientUtil httpClientUtil = new HttpClientUtil(consumer, accessToken);
		HttpResponse deleteResponse = httpClientUtil.deleteResource(folderFeedUrl,"*");

		try {
			if(deleteResponse != null && deleteResponse.getStatusLine().getStatusCode() == 401){
				throw new UnexpectedResponseException(deleteResponse);
			}
			return deleteResponse.getStatusLine().getStatusCode();		
		} finally {
			try {
				httpClientUtil.finalizeResponse(deleteResponse);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public int deleteContainedResources(String folderUrl, IInternalHttpServiceExecutionContext context)
			throws Exception {
		
		String folderFeedUrl = getContainedResourcesStorageLocation(folderUrl);
		
		IHttpClientWrapperService httpClient = context
				.getService(IHttpClientWrapperService.class);
		
		// The 400 default is overwritten by the first statement in the try, and a 401 throws
		// before it is returned.
		int code = 400;
		HttpResponse deleteResponse = httpClient.deleteResource(folderFeedUrl, "*", context.getRequest());
		try {
			code = deleteResponse.getStatusLine().getStatusCode();
			if(deleteResponse != null && deleteResponse.getStatusLine().getStatusCode() == 401){
				throw new UnexpectedResponseException(deleteResponse);
			}
		} finally {
			try {
				httpClient.finalizeResponse(deleteResponse);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return code;
	}
	
	public int createContainedResources(OAuthConsumerProperties consumer, OAuthAccessToken token,
			String folderUrl, ProjectContext projectContext, Map<String, String> customHeaders) {
		
		// The folder ID is the text after the last '/': "a/b/f1" gives "f1". A URL with no '/'
		// gives lastIndexOf -1, so the substring starts at 0 and the whole string is used.
		String folderID = folderUrl.substring(folderUrl.lastIndexOf("/")+1);
		
		// A freshly constructed ContainedResources, so the new folder starts with an empty feed.
		ContainedResources containedResources = new ContainedResources();
		
		String feed = FolderUtil.serializeContainedResources(containedResources); 
		
		HttpClientUtil httpClientUtil = new HttpClientUtil(consumer, token);
		HttpResponse postResponse = null;

		try {
			// Posts to the Bookmarks namespace collection under the storage URL and passes the
			// folder ID with it. A null response would fail here, and the finally block still
			// finalizes it.
			postResponse = httpClientUtil.postResource(Config.getInstance().getJFSStorageUrl()+RRCConstants.Service.Bookmarks.getNamespace(),feed, "application/xml", folderID, projectContext, customHeaders);
			
			return postResponse.getStatusLine().getStatusCode();		
		} finally {
			try {
				httpClientUtil.finalizeResponse(postResponse);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public int createContainedResources(IInternalHttpServiceExecutionContext context,
			String folderUrl, ProjectContext projectContext) throws Exception {
		   
		// Same as the four-argument overload with no custom headers.
		return createContainedResources(context, folderUrl, projectContext, null);
	
	}
	
	/**
	 * Creates an empty contained resources feed for the folder in storage.
	 * 
	 * @param context
	 * @param folderUrl
	 * @param projectContext
	 * @param customHeaders
	 * @return the status code of the storage response
	 * @throws Exception
	 */
	public int createContainedResources(IInternalHttpServiceExecutionContext context,
			String folderUrl, ProjectContext projectContext, Map<String, String> customHeaders) throws Exception {
	  
		String folderID = folderUrl.substring(folderUrl.lastIndexOf("/")+1);
		
		ContainedResources containedResources = new ContainedResources();
		
		String feed = FolderUtil.serializeContainedResources(containedResources); 
		
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		
		int rc = 500;
		HttpResponse jfsStorageResponse = null;
				
		try {
			// Must run before the POST, because postResource takes its request from
			// context.getRequest(), which this call updates with the project context.
			context.getService(IProjectAreaService.class).updateRequestWithResourceContext(context, projectContext);
			
			jfsStorageResponse = httpClient.postResource(Config.getInstance().getJFSStorageUrl()+RRCConstants.Service.Bookmarks.getNamespace(),feed, "application/xml", folderID, context.getRequest(), customHeaders);
			
			rc = jfsStorageResponse.getStatusLine().getStatusCode();
		} catch (Exception e) {
			// Rethrows unchanged, so rc stays 500 only when no exception occurs before the
			// assignment. The finally block still releases the response, which may be null if the
			// POST never returned.
			throw e;
		} finally {
			// Unlike the other methods, an IOException from releasing the response here is not
			// caught and goes to the caller.
			httpClient.finalizeResponse(jfsStorageResponse);
		}

		return rc;
	}
	
	public ContainedResources getContainedResources(String folderUrl, String[] etag, IInternalHttpServiceExecutionContext context) throws Exception {

		ContainedResources containedResources = null;

		IHttpClientWrapperService httpClient = context
				.getService(IHttpClientWrapperService.class);

		String resourcesFeedStorageLocation = getContainedResourcesStorageLocation(folderUrl);

		// The incoming request is passed along with the GET, as with the PUT and DELETE.
		HttpResponse httpResponse = httpClient.getResource(resourcesFeedStorageLocation, context.getRequest());

		try {
			// Only 200 parses the body and records the ETag. 404 and 410 are logged and leave the
			// result null, and any other code throws.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				InputStream feedContent = httpResponse.getEntity().getContent();
				containedResources = FolderUtil.deserializeContainedResources(feedContent);
				etag[0] = httpResponse.getFirstHeader("ETag").getValue();
			} else if (httpResponse.getStatusLine().getStatusCode() == 410) {
				// Logging, but not throwing an exception here
				FolderServiceInternal.getLogger()
						.debug(new StringBuilder()
								.append("Contained resources for folder ") //$NON-NLS-1$
								.append(folderUrl).append(" no longer exits (The folder has been deleted)").toString()); //$NON-NLS-1$
			} else if (httpResponse.getStatusLine().getStatusCode() == 404) {
				// Logging, but not throwing an exception here
				FolderServiceInternal.getLogger()
						.debug(new StringBuilder()
								.append("Contained resources for folder ") //$NON-NLS-1$
								.append(folderUrl).append(" was not found (The folder has been deleted)").toString()); //$NON-NLS-1$
			} else {
				throw new UnexpectedResponseException(httpResponse);
			}
		} finally {
			try {
				httpClient.finalizeResponse(httpResponse);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return containedResources;
	}
	
	/**
	 * Maps a front-side folder URL to its feed in storage by joining the storage URL, the
	 * Bookmarks namespace, "/" and the last path segment. For example, ".../folders/f1" becomes
	 * the storage URL followed by the namespace and "/f1".
	 */
	public String getContainedResourcesStorageLocation(String frontSideFolderUrl) {

		String name = frontSideFolderUrl.substring(frontSideFolderUrl.lastIndexOf("/") + 1); //$NON-NLS-1$
		String namespace = RRCConstants.Service.Bookmarks.getNamespace();

		return new StringBuilder().append(Config.getInstance().getJFSStorageUrl()).append(namespace).append("/")
				.append(name).toString();
	}
	
	/**
	 * Reverse direction: it uses the service name rather than the namespace. The result is the
	 * front-side URL, "/", that name, "/" and the last segment of the storage URL.
	 */
	public String getContainedResourcesFrontsideLocation(String storageUrl) {

		String name = storageUrl.substring(storageUrl.lastIndexOf("/") + 1); //$NON-NLS-1$
		String namespace = RRCConstants.Service.Bookmarks.getName();

		return new StringBuilder().append(Config.getInstance().getRDMFrontSideURL())
				.append("/").append(namespace).append("/").append(name).toString();
	}

}
