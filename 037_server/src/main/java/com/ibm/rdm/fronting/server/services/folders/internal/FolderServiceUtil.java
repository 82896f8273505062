/*
 * Proxies folder create, update, read and delete requests to a storage service, turning storage
 * locations into front side folder URLs and copying the storage status and headers into the
 * caller's HttpResponse. Each operation sends or reads RDF/XML folder content through the
 * IHttpClientWrapperService taken from the execution context, and finalizes the storage response
 * it obtained in a finally block. After a successful write or delete, the contained-resource lists
 * of the affected parent folders are updated through ContainedResourcesUtil. A project's root
 * folder is found by getRootFolder from the project URL's last segment, and posts or puts that
 * would give a project a second root folder get a 400 from setRootFolderError.
 */
package com.ibm.rdm.fronting.server.services.folders.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.folder.FolderUtil;
import com.ibm.rdm.fronting.server.common.folder.Parent;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.ContainedResourcesUtil;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.ProjectAreaUtil;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;

public class FolderServiceUtil {

	/**
	 * Passes null headers, so no Name and no owning-context header are sent to storage.
	 */
	public static void doPostFolder(InputStream content,HttpResponse response,IInternalHttpServiceExecutionContext context,ProjectContext projectContext) throws Exception{
		doPostFolder(content, response, context, projectContext,null);

	}


	/**
	 * Builds the front side base "<front side URL>/<folders name>/" so that the new folder's
	 * storage id can be appended to it once the storage Location is known.
	 */
	public static void doPostFolder(InputStream content,HttpResponse response,IInternalHttpServiceExecutionContext context,ProjectContext projectContext,Map<String,String> customReqHeaders) throws Exception{
		String folderServiceUrl = new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL()))
		.append("/")
		.append(RRCConstants.Service.Folders.getName())
		.append("/")
		.toString();
		String mimetype = "application/rdf+xml";
		boolean isRoot = false;

		Folder folder = FolderUtil.deserializeFolder(content);
		// A folder with no parent is refused as a root folder operation, because root folders must
		// name the project as their parent.
		if (folder.getParent() == null || folder.getParent().getResource() == null) {
			setRootFolderError(response);
			return;			
		}

		String projectUrl = projectContext.getOwningContextUrl();
		String relProjectUrl = RelativeUriUtil.getRelativeUri(projectUrl, RelativeUriHelper.getFolderUrl());
		// The parent may be given as the absolute project URL or relative to the folder URL;
		// either form makes this a root folder, which is refused with 400 when the project already
		// has one.
		if (projectUrl.equals(folder.getParent().getResource()) || relProjectUrl.equals(folder.getParent().getResource())) {
			String rootFolderUrl = getRootFolder(projectUrl,context);
			if (rootFolderUrl != null) {
				setRootFolderError(response);
				return;			
			}
			isRoot = true;
		}

		String name = null;
		// The Name header is used only as the name argument to postResource.
		if (customReqHeaders != null && customReqHeaders.get("Name") != null) {
			name = customReqHeaders.get("Name");
		}

		// The caller's map is changed in place, so it still holds the owning-context entry after
		// this call; with a null map that header is not sent.
		if (customReqHeaders != null) {
			customReqHeaders.put("net.galbenia.jfs.owning-context", projectContext.getOwningContext());			
		}

		IHttpClientWrapperService clientService = context.getService(IHttpClientWrapperService.class);		
		HttpResponse jfsResp = clientService.postResource(new StringBuilder(String.valueOf(Config.getInstance().getJFSStorageUrl())).append(RRCConstants.Service.Folders.getNamespace()).toString(), FolderUtil.serializeFolder(folder), mimetype, name, context.getRequest(),customReqHeaders);
		// Stays 500 when storage returns nothing or no Location header, in which case no storage
		// headers are copied either.
		int rc = 500;
		try{			

			if(jfsResp != null){
				// A 401 is thrown instead of being turned into a status, and the finally block
				// still finalizes the storage response.
				if(jfsResp.getStatusLine().getStatusCode() == HttpServletResponse.SC_UNAUTHORIZED){
					throw new UnexpectedResponseException(jfsResp);					
				}
				Header location = jfsResp.getFirstHeader("Location");
				if(location != null){
					rc = jfsResp.getStatusLine().getStatusCode();					

					// Takes the last path segment of the storage Location as the folder id, so a
					// Location ending in "/abc" becomes the base built above followed by "abc".
					String folderName = location.getValue().substring(location.getValue().lastIndexOf("/") + 1);
					String newLocation = new StringBuilder(folderServiceUrl).append(folderName).toString();
					HttpClientUtil.setResponseHeaders(response, jfsResp, newLocation);
					//create the contained resources of the new folder

					ContainedResourcesUtil.createContainedResources(context, newLocation, projectContext, customReqHeaders);

					// A root folder's parent is the project, not a folder, so no parent
					// contained-resource list is updated.
					if (!isRoot) {
						//add this folder to the parent's contained resources
						String parentLocation = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getFolderUrl(), folder.getParent().getResource());
						// The parent is resolved to an absolute URL and the new folder is recorded
						// relative to it.
						ContainedResourcesUtil.addToContainedResources(parentLocation, null, new String[] {RelativeUriUtil.getRelativeUri(newLocation, parentLocation)}, context, projectContext, customReqHeaders);
					}
				}
			}
			// Set only after the contained-resource calls return, so an exception from them leaves
			// the status unset.
			response.setStatusCode(rc);
		} finally {
			clientService.finalizeResponse(jfsResp);
		}
	}

	public static void doPutFolder(String requestURI, InputStream content, HttpResponse response,IInternalHttpServiceExecutionContext context,ProjectContext projectContext) throws Exception {
		// Passes null headers, so no owning-context header is added.
		doPutFolder(requestURI, content, response, context, projectContext, null);
	}

	public static void doPutFolder(String requestURI, InputStream content, HttpResponse response,IInternalHttpServiceExecutionContext context,ProjectContext projectContext, Map<String,String> customReqHeaders) throws Exception {
		Folder newFolder = FolderUtil.deserializeFolder(content, requestURI);

		String newParentLocation = newFolder.getParent().getResource();
		String projectUrl = projectContext.getOwningContextUrl();
		String relProjectUrl = RelativeUriUtil.getRelativeUri(projectUrl, RelativeUriHelper.getFolderUrl());

		// Moving a folder under the project is allowed only when requestURI is exactly the front
		// side URL returned by getRootFolder; if the project has no root folder that URL is null
		// and the request gets 400.
		if (newParentLocation.equals(projectUrl) || newParentLocation.equals(relProjectUrl)) {
			String rootFolderUrl = getRootFolder(projectUrl, context);
			if (!requestURI.equals(rootFolderUrl)) {
				setRootFolderError(response);			
				return;
			}
		}

		// Reads the stored folder to learn its current parent; on any non-200 read,
		// doGetFolderPojo has already written the error into response, so nothing more is done.
		Folder currFolder = doGetFolderPojo(requestURI, response, context);

		if (currFolder == null)
			return;

		String parentLocation = currFolder.getParent().getResource();

		String newContent = FolderUtil.serializeFolder(newFolder, false);
		String mimeType = "application/rdf+xml";
		// Only the last segment of requestURI is used to address the folder in storage.
		String location = getLocation(requestURI);

		HttpResponse jfsResp;

		if (customReqHeaders != null) {
			customReqHeaders.put("net.galbenia.jfs.owning-context", projectContext.getOwningContext());			
		}

		IHttpClientWrapperService clientService = context.getService(IHttpClientWrapperService.class);

		jfsResp = clientService.putResource(location, newContent, mimeType, context.getRequest(),customReqHeaders);
		try{

			if(jfsResp != null){
				if(jfsResp.getStatusLine().getStatusCode() == HttpServletResponse.SC_UNAUTHORIZED){
					throw new UnexpectedResponseException(jfsResp);					
				}
				jfsResp.setHeader("Location", requestURI);
				//add or remove this from the contained resources depending on the new parent

				//check to see if the parent changed
				String newParentUrl = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getFolderUrl(), newParentLocation);
				String parentUrl = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getFolderUrl(), parentLocation);
				if (!newParentUrl.equals(parentUrl)) {
					// On a move the folder is added to the new parent before it is removed from
					// the old one; these two calls pass no custom headers.
					String relUrl = RelativeUriUtil.getRelativeUri(requestURI, RelativeUriHelper.getFolderUrl());
					ContainedResourcesUtil.addToContainedResources(
							newParentUrl, 
							null, 
							new String[] {relUrl},  
							context, 
							projectContext);
					ContainedResourcesUtil.removeFromContainedResources(parentUrl, null, new String[] {relUrl}, context, projectContext);
				}

				HttpClientUtil.setResponseHeaders(response, jfsResp, location);
				response.setStatusLine(jfsResp.getStatusLine());						
				InputStream inStream = jfsResp.getEntity().getContent();
				// The storage body is read fully into memory so Content-Length can be set exactly
				// and the data stays available after finalizeResponse releases the storage
				// response in the finally block.
				byte[] responseBytes = StreamUtil.toBytes(inStream);
				response.setHeader("Content-Length", String.valueOf(responseBytes.length));
				response.setEntity(new ByteArrayEntity(responseBytes));

			} else{
				// No storage response gives 500 with the FolderServiceUtil_3 message as a UTF-8
				// body.
				response.setStatusLine(HttpVersion.HTTP_1_1,HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ServerMessages.FolderServiceUtil_3);
				response.setHeader("Content-Length", String.valueOf(ServerMessages.FolderServiceUtil_3.length()));
				response.setEntity(new StringEntity(ServerMessages.FolderServiceUtil_3,CharSet.Utf8.toString()));
			}
		} finally {
			clientService.finalizeResponse(jfsResp);			
		}
	}
	/**
	 * Sends a GET to the storage location for requestURI; the caller must finalize the response it
	 * gets back.
	 */
	private static HttpResponse doGetFolder(String requestURI,IInternalHttpServiceExecutionContext context) throws Exception {
		String location = getLocation(requestURI);

		IHttpClientWrapperService clientService = context.getService(IHttpClientWrapperService.class);
		return clientService.getResource(location, context.getRequest());
	}

	/**
	 * Returns the folder only when storage answers 200; otherwise it returns null and leaves the
	 * storage status and an error body in response, which callers use to stop early. On success
	 * response still gets the storage status and headers, which later steps of a put or delete
	 * overwrite.
	 */
	public static Folder doGetFolderPojo(String requestURI, HttpResponse response,IInternalHttpServiceExecutionContext context) throws Exception {
		HttpResponse jfsResp = doGetFolder(requestURI,context);
		Folder f = null;

		try {

			if(jfsResp.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK){

				InputStream responseStream = ((BasicHttpResponse)jfsResp).getEntity().getContent();
				f = FolderUtil.deserializeFolder(responseStream, requestURI);

			}
			else{
				response.setEntity(new StringEntity(ServerMessages.FolderServiceUtil_3, CharSet.Utf8.toString()));
			}
			HttpClientUtil.setResponseHeaders(response, jfsResp, requestURI);
			response.setStatusLine(jfsResp.getStatusLine());	

		} finally {
			if(jfsResp != null) {
				IHttpClientWrapperService clientService =  context.getService(IHttpClientWrapperService.class);
				clientService.finalizeResponse(jfsResp);
			}
		}
		return f;
	}

	public static void doDeleteFolder(String requestURI, HttpResponse response,IInternalHttpServiceExecutionContext context,ProjectContext projectContext) throws Exception {

		// The folder is read before the delete because the parent URL is needed afterwards to
		// update the parent's contained resources.
		Folder currFolder = doGetFolderPojo(requestURI, response, context);
		if (currFolder == null) {
			return;
		}

		String parent = currFolder.getParent().getResource();
		String location = getLocation(requestURI);

		IHttpClientWrapperService clientService = context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsResp = clientService.deleteResource(location, "*", context.getRequest());
		try{
			// With no storage response, the status is 500 and nothing more is done.
			if(jfsResp == null){
				response.setStatusLine(HttpVersion.HTTP_1_1,HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ServerMessages.FolderServiceUtil_3);
				response.setEntity(new StringEntity(ServerMessages.FolderServiceUtil_3,CharSet.Utf8.toString()));
				return;
			}
			// Any status other than 200 is thrown.
			if(jfsResp.getStatusLine().getStatusCode() != HttpServletResponse.SC_OK){
				throw new UnexpectedResponseException(jfsResp);								
			}
			//remove this folder from the parent's contained resources
			String relUrl = RelativeUriUtil.getRelativeUri(requestURI, RelativeUriHelper.getFolderUrl());
			// The parent is made absolute and the folder is removed from its list before the
			// folder's own contained resources are deleted.
			ContainedResourcesUtil.removeFromContainedResources(RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getFolderUrl(), parent), null, new String[] {relUrl},  context, projectContext);				


			//delete all of its contained resources as well
			ContainedResourcesUtil.deleteContainedResources(requestURI, context);

			HttpClientUtil.setResponseHeaders(response, jfsResp, requestURI);
			response.setStatusLine(jfsResp.getStatusLine());
		} finally {
			if (jfsResp != null)
				clientService.finalizeResponse(jfsResp);			
		}
	}

	/**
	 * Maps a folder URL to "<storage URL><namespace>/<last segment>"; any prefix before the last
	 * slash is ignored, so a front side URL and a project URL with the same last segment address
	 * the same storage folder.
	 */
	private static String getLocation(String requestURI) {
		String lastSegment = getLastSegment(requestURI);
		String mapping = RRCConstants.Service.Folders.getNamespace();			

		return new StringBuilder(String.valueOf(Config.getInstance().getJFSStorageUrl()))
		.append(mapping)
		.append("/")
		.append(lastSegment)
		.toString();
	}

	/**
	 * Builds "<front side URL>/<folders name>/<last segment>", the same form doPostFolder gives
	 * new folders, so getRootFolder's result can be compared with request URIs.
	 */
	private static String getFrontSideUrl(String requestURI) {
		String lastSegment = getLastSegment(requestURI);
		String mapping = RRCConstants.Service.Folders.getName();

		return new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL()))
		.append("/")
		.append(mapping)
		.append("/")
		.append(lastSegment)
		.toString();
	}

	/**
	 * With no slash lastIndexOf gives -1 and the whole string is returned; a trailing slash gives
	 * an empty segment.
	 */
	private static String getLastSegment(String requestURI) {
		return requestURI.substring(requestURI.lastIndexOf("/") + 1);
	}

	public static void createRootFolders(IInternalHttpServiceExecutionContext context) throws Exception {
		createRootFolders(context, null);
	}

	/**
	 * Every project area goes through createRootFolder with the context's response, so the
	 * response ends up holding the outcome for the last project handled.
	 */
	public static void createRootFolders(IInternalHttpServiceExecutionContext context, Map<String, String> customReqHeaders) throws Exception {
		List<JFSProjectAreaResource> projects = ProjectAreaUtil.getProjectAreas(context);
		for (JFSProjectAreaResource project : projects) {
			String projectUrl = project.getUrl();						
			createRootFolder(context.getResponse(), context, projectUrl, customReqHeaders);
		}
	}

	public static void createRootFolder(HttpResponse response, IInternalHttpServiceExecutionContext context, String projectUrl) throws Exception{
		createRootFolder(response, context, projectUrl, new HashMap());
	}

	/**
	 * Pre-authorization is switched on for the storage calls and set back to its earlier value at
	 * the end.
	 */
	public static void createRootFolder(HttpResponse response, IInternalHttpServiceExecutionContext context, String projectUrl, Map<String, String> customReqHeaders) throws Exception{

		boolean isPreAuth = context.isPreAuth();
		context.setPreAuth(true);

		//check if there is a root folder for this project
		String currRoot = getRootFolder(projectUrl,context);

		//either create or update the root folder for this project
		Folder folder = new Folder();
		Parent parent = new Parent();
		// The parent is stored relative to the folder URL, the relative form that doPostFolder and
		// doPutFolder accept for a root folder.
		parent.setResource(RelativeUriUtil.getRelativeUri(projectUrl, RelativeUriHelper.getFolderUrl()));
		folder.setDescription("root");
		folder.setParent(parent);
		folder.setTitle("root");
		byte[] rootContent = FolderUtil.serializeFolder(folder).getBytes("UTF-8");
		ProjectContext projectContext = new ProjectContext(projectUrl);
		if (customReqHeaders == null) {
			customReqHeaders = new HashMap<String, String>();
		}
		// An existing root folder is rewritten in place with a put; otherwise it is posted with
		// Name set to the project URL's last segment, the segment getRootFolder uses when it looks
		// for the root folder.
		if (currRoot != null) {
			doPutFolder(currRoot, new ByteArrayInputStream(rootContent), response, context, projectContext, customReqHeaders);		
		} else {
			String name = getLastSegment(projectUrl);
			customReqHeaders.put("Name", name);
			doPostFolder(new ByteArrayInputStream(rootContent), response, context, projectContext, customReqHeaders);
		}
		context.setPreAuth(isPreAuth);
	}

	/**
	 * Sends a HEAD to the storage location derived from the project URL's last segment; only a 200
	 * returns the matching front side folder URL, and any other status or no response returns
	 * null.
	 */
	public static String getRootFolder(String projectUrl, IInternalHttpServiceExecutionContext context) throws Exception {
		//check if there is a root folder for this project
		String location = getLocation(projectUrl);
		String currFolderUrl = getFrontSideUrl(projectUrl);

		String rootFolderUrl = null;
		IHttpClientWrapperService clientService = context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsResp = clientService.headResource(location, context.getRequest());
		try{
			if(jfsResp != null){
				if(jfsResp.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK){
					rootFolderUrl = currFolderUrl;
				}
			}
		} finally {
			if (jfsResp != null)
				clientService.finalizeResponse(jfsResp);
		}
		return rootFolderUrl;

	}

	// A root folder is valid when its parent resolves to the given project URL
	// and is stored relative to the folder's front side URL.
	public static boolean isRootFolderValid(String rootFolderUrl, String projectUrl, IInternalHttpServiceExecutionContext context) throws Exception {
		// The stored parent string must resolve against the folder URL to exactly projectUrl and
		// must also equal what getRelativeUri gives for that URL, so a parent that resolves
		// correctly but was stored in another form still returns false. A null URL, a non-200 read
		// or a missing parent also return false.
		boolean validRootFolderUrl = false;
		if (rootFolderUrl != null) {
			if (projectUrl != null) {

				HttpResponse jfsResp = null;
				try {
					jfsResp = doGetFolder(rootFolderUrl, context);					
					if (jfsResp != null) {
						if (jfsResp.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {	
							String folderUrl = getFrontSideUrl(rootFolderUrl);
							Folder folder = FolderUtil.deserializeFolder(jfsResp.getEntity().getContent(), folderUrl);
							if (folder != null) {
								if (folder.getParent() != null) {
									String currProjectUrl = folder.getParent().getResource();
									String usedProjectUrl = RelativeUriUtil.resolveRelativeUri(folderUrl, currProjectUrl);
									if (projectUrl.equals(usedProjectUrl)) {
										String relProjectUrl = RelativeUriUtil.getRelativeUri(usedProjectUrl, folderUrl);
										if (relProjectUrl.equals(currProjectUrl))
											validRootFolderUrl = true;
									}
								}
							}
						}
					}
				} finally {
					if (jfsResp != null) {
						IHttpClientWrapperService clientService = context.getService(IHttpClientWrapperService.class);
						clientService.finalizeResponse(jfsResp);
					}
				}
			}
		}
		return validRootFolderUrl;
	}

	/*
	 * Respond with a bad request for an invalid root folder operation
	 */
	public static void setRootFolderError(HttpResponse response) throws UnsupportedEncodingException {
		// Answers 400 with the FolderServiceInternal_0 message as both reason phrase and UTF-8
		// body.
		response.setStatusLine(HttpVersion.HTTP_1_1, HttpServletResponse.SC_BAD_REQUEST, ServerMessages.FolderServiceInternal_0);
		response.setEntity(new StringEntity(ServerMessages.FolderServiceInternal_0, CharSet.Utf8.toString()));
	}

}
