/*
 * Serves the folders endpoint. A GET either lists all folders, returns the folder path to the
 * root, or returns the parent folder of a resource, each optionally within a baseline; special
 * query parameters instead start admin-only repair and reset actions. A POST validates the new
 * folder's parent and passes a re-serialized body to the base class. It then creates an empty
 * contained-resources record for the new folder and links it into its parent's record. The repair
 * and reset paths read folder and bookmark documents from storage URLs, rewrite parent, resource
 * and tag links, and PUT them back, finalizing each storage response after use.
 */
package com.ibm.rdm.fronting.server.services.folders.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.cache.aggregate.AggregateCacheType;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.folder.ContainedFolder;
import com.ibm.rdm.fronting.server.common.folder.ContainedResources;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.folder.FolderUtil;
import com.ibm.rdm.fronting.server.common.folder.Parent;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IPreAuthorizedHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.folders.FolderHelper;
import com.ibm.rdm.fronting.server.services.folders.IFolderHelper;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.tags.internal.TagServiceUtil;
import com.ibm.rdm.fronting.server.util.Bookmark;
import com.ibm.rdm.fronting.server.util.BookmarkUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.IContainedResourcesService;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;
import com.ibm.rdm.fronting.server.util.RepositoryRoleCheck;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;

/**
 * Holds no instance fields; every handler works from the execution context passed to it plus
 * static configuration.
 */
public class FoldersServiceInternal extends InternalDomainServiceBase {
	
	/**
	 * Message used both when a POSTed folder has no parent and when it would create a second root
	 * folder.
	 */
	public static final String ROOT_FOLDER_OPERATION_INVALID = ServerMessages.FolderServiceInternal_0;	
	private static Log logger = LogFactory.getLog(FoldersServiceInternal.class);

	/**
	 * The URI is ignored: every request maps to the Folders service, whose namespace
	 * getStorageLocation uses to build storage URLs.
	 */
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		return RRCConstants.Service.Folders;
	}

	/**
	 * Maintenance parameters are checked first, in a fixed order: repair, resetParentForResource,
	 * resetParentForFolder, resetRootFolder. The first one present wins, and its handler returns
	 * without this method writing a body or status. Otherwise the contained-resource and
	 * path-to-root parameters pick one of three reads, and inBaseline picks the baseline variant
	 * of each.
	 */
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {

		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse();
		IFolderHelper folderHelper = context.getService(IFolderHelper.class);

		String requestURI = RequestUtils.getRequestURI(request);
		
		// Inspect the query params to see what's being requested
		String containedResource = folderHelper.getContainedResourceFromQuery(context);
		String getPathToRoot = folderHelper.getPathToRootFromQuery(context);
		Header ifNoneMatchHeader = request.getFirstHeader("If-None-Match");
		
		// A null value means the current state is read rather than a baseline.
		String inBaseline = context.getService(IFolderHelper.class).getInBaseline(context);

		// Any non-null repair value, even "false", starts the repair.
		boolean isRepair = getIsRepair(context);
		if(isRepair){
			handleRepair(context);
			return;
		}
		
		// Unlike repair, the reset parameters must be non-empty; an empty value falls through to
		// the next check.
		String resetParentForResource = getIsResetParentForResource(context);
		if(resetParentForResource != null && resetParentForResource.length() > 0){
			handleResetParentForResource(context, resetParentForResource);
			return;
		}
		
		String resetParentForFolder = getIsResetParentForFolder(context);
		if(resetParentForFolder != null && resetParentForFolder.length() > 0){
			handleResetParentForFolder(context, resetParentForFolder);
			return;
		}
		
		String resetRootFolder = getIsResetRootFolder(context);
		if(resetRootFolder != null && resetRootFolder.length() > 0){
			handleResetRootFolder(context, resetRootFolder);
			return;
		}

		byte[] responseContents = null;
		// This default is kept only for the parent-folder read; both folder-list branches switch
		// to the folders media type.
		String contentType = HttpContentTypes.RdfXml.getMimeType();
		
		// A contained resource takes priority: when it is given, pathToRoot and the all-folders
		// read are not used.
		if (containedResource == null) {
			if (getPathToRoot == null) {
				// The request is for all folders
				contentType   = HttpContentTypes.RRCFolders.getMimeType();
				if (inBaseline == null) {
				  responseContents = folderHelper.doGetAllFolders(requestURI, context);
				} else {
				  responseContents = folderHelper.doGetAllFoldersInBaseline(requestURI, inBaseline, context);									  	
				}
			} else {
				// The request is for the path to the root
				contentType   = HttpContentTypes.RRCFolders.getMimeType();
				// The request's resource context scopes the path-to-root lookup.
				String resourceContext = RequestUtils.getResourceContext(request);
				responseContents = folderHelper.getPath(getPathToRoot, resourceContext, inBaseline, context);				
			}
		} else {
			// The request is for the parent folder for a given resource
			if (inBaseline == null) {
			  responseContents = folderHelper.doGetParentFolder(containedResource, context);
			} else {
			  responseContents = folderHelper.doGetParentFolderInBaseline(containedResource, inBaseline, context);
			}
			
			// A missing parent is reported as a bad request; the two folder-list branches have no
			// such check.
			if (responseContents == null) {
				throw RRSException.newBadRequestException(ServerMessages.FoldersServiceInternal_1);
			}	
		}
	
		// The whole body is already in memory, so it is served from a byte-array stream with an
		// exact Content-Length.
		InputStream is = null;
		is = new ByteArrayInputStream(responseContents);

		BasicHttpEntity outEntity = new BasicHttpEntity();
		response.setEntity(outEntity);
		
		outEntity.setContent(is);
		
		response.setHeader("Content-Length", String.valueOf(responseContents.length));
		response.setHeader("Content-Type", contentType + ";charset=" + CharSet.Utf8.toString());

		// A request carrying If-None-Match whose helper returned zero bytes gets 304. A non-empty
		// body gets 200 whether or not the header was sent.
		int statusCode = 200; 
		if(ifNoneMatchHeader != null && responseContents.length == 0){
			statusCode = 304; 
		}		

		response.setStatusCode(statusCode);	
		// Location echoes the request URI for every read that reaches this point.
		response.setHeader("Location", requestURI );

	}
	
	/**
	 * The body is parsed into a Folder, and a folder without a parent is rejected. A parent equal
	 * to the project URL marks a root-folder creation, which is allowed only when the project has
	 * no root yet. After the base class handles the POST, a 201 leads to two follow-up writes: an
	 * empty contained-resources record for the new folder and, for non-root folders, an entry in
	 * the parent's record. Any other status throws UnexpectedResponseException.
	 */
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		HttpRequest incomingRequest = context.getRequest();
		boolean createRoot = false;
		
		// The cast assumes the POST request carries an entity; its stream is consumed by
		// deserializeFolder.
		InputStream folderContent = ((BasicHttpEntityEnclosingRequest)context.getRequest()).getEntity().getContent();
		Folder folder = FolderUtil.deserializeFolder(folderContent);
			
		if (folder.getParent() == null || folder.getParent().getResource() == null) {
			throw RRSException.newBadRequestException(ROOT_FOLDER_OPERATION_INVALID);
		} else {
			String projectUrl = context.getService(IProjectAreaService.class).getProjectForContext(context.getRequest());
			
			// The parent of a root folder may be given either as the project URL relative to the
			// folder base URL or as the absolute project URL; both are accepted.
			String projectUrlRel = RelativeUriUtil.getRelativeUri(projectUrl, RelativeUriHelper.getFolderUrl());
			if (projectUrlRel.equals(folder.getParent().getResource()) || projectUrl.equals(folder.getParent().getResource())) {
				// this is a request to create the root folder. make sure the requestor has not requested to create
				//   multiple root folders
				String rootFolder = context.getService(IFolderHelper.class).getRootFolder(projectUrl, context);
				
				// A second root folder for the same project is refused.
				if (rootFolder != null) {
					throw RRSException.newBadRequestException(ROOT_FOLDER_OPERATION_INVALID);				
				} else {
					// the root folder has no parent folder to be added to
					createRoot = true;
				}
			}
			
			// The original body stream was read above, so the folder is serialized again as UTF-8
			// and installed as a fresh entity. Content-Length is set to the byte count before the
			// base class sees the request.
			byte[] content = FolderUtil.serializeFolder(folder).getBytes(HttpClientUtil.UTF_8);
			
			long length = content.length;
			
			InputStream folderStream = new ByteArrayInputStream(content);
			BasicHttpEntity folderContentEntity = new BasicHttpEntity();
			((BasicHttpEntityEnclosingRequest)incomingRequest).setEntity(folderContentEntity);
			folderContentEntity.setContent(folderStream);
	
			incomingRequest.setHeader("Content-Length", String.valueOf(length));

			// The base class writes its result into context.getResponse(), which is inspected
			// next.
			super.doPostInternal(context);
			
			HttpResponse outgoingResponse = context.getResponse();
			
			if(outgoingResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED)
			{
				//we want to create an empty containedResources for this folder.
				Header header = outgoingResponse.getFirstHeader("Location");
				
				// Location holds the new folder's URL; its contained-resources record is keyed by
				// that URL.
				String frontSideUrl = header.getValue();	
				ProjectContext projectContext = new ProjectContext(context.getRequest());
				
				context.getService(IContainedResourcesService.class).createContainedResources(context, frontSideUrl, projectContext);
				
				// A root folder has no parent record to update, so only non-root folders are
				// linked.
				if(!createRoot) {
					//now we need to add this new folder as a containedFolder in its parents containedResources.
					String parentResource = folder.getParent().getResource();
					// The parent may be stored in relative form, so it is resolved against the
					// folder base URL, while the child is added relative to that same base.
					parentResource = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getFolderUrl(), parentResource);
					
					context.getService(IContainedResourcesService.class).addToContainedResources(parentResource, null, new String[]{RelativeUriUtil.getRelativeUri(frontSideUrl, RelativeUriHelper.getFolderUrl())},
							context, projectContext);
				}
			}
			else
			{
				// Any status other than 201, including 200, is treated as a failure.
				throw new UnexpectedResponseException(outgoingResponse);
			}
		}
	}
	
	/**
	 * DELETE, HEAD and PUT are all refused with a method-not-allowed error.
	 */
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		throw RRSException.newMethodNotAllowException();
	}

	public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		throw RRSException.newMethodNotAllowException();
	}
	
	public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		throw RRSException.newMethodNotAllowException();
	}
	
	@Override
	public boolean requiresLicenseCheck(){
		return true;
	}
	
	/**
	 * Returns true whenever the repair parameter is present, regardless of its value.
	 */
	protected boolean getIsRepair(IInternalHttpServiceExecutionContext context) throws Exception {
		String isRepair = RequestUtils.getFirstParameterValue(context.getRequest(), "repair");
		if (isRepair != null) {
			return true;
		}

		return false;
	}
	/**
	 * Raw parameter values; doGetInternal treats null and empty alike as absent.
	 */
	protected String getIsResetParentForResource(IInternalHttpServiceExecutionContext context) throws Exception {
		return RequestUtils.getFirstParameterValue(context.getRequest(), "resetParentForResource");			
	}
	protected String getIsResetParentForFolder(IInternalHttpServiceExecutionContext context) throws Exception {
		return RequestUtils.getFirstParameterValue(context.getRequest(), "resetParentForFolder");			
	}
	protected String getIsResetRootFolder(IInternalHttpServiceExecutionContext context) throws Exception {
		return RequestUtils.getFirstParameterValue(context.getRequest(), "resetRootFolder");			
	}

	/**
	 * Admin-only repair for the project named by a query parameter. It queries every bookmark in
	 * the project and rewrites absolute parent-folder, resource and tag URLs into relative form,
	 * PUTting a bookmark back only when something changed. A failure on one bookmark is logged and
	 * the loop moves on. A missing project or a failed query ends the method early, so folder
	 * repair does not run either.
	 */
	private void handleRepair(IInternalHttpServiceExecutionContext context) throws RRSException{
		//reject the request if it is not made by a JazzAdmins.		
		if (!RepositoryRoleCheck.INSTANCE.hasRole(context, RepositoryRoleCheck.RepositoryRole.JazzAdmins)) {
			throw RRSException.newMethodForbiddenException(ServerMessages.RRSException_0);
		}

		// Without a project URL nothing is repaired, and no error reaches the client.
		String projectUrl = TagServiceUtil.getProjectUrlFromQueryParameter(context);

		int counter = 0;
		
		if(projectUrl == null){
			logger.error("RepairFolder: No project URL specified");
			return;
		}

		logger.error("RepairFolder: executing query: namespace=<"+Config.getInstance().getRDMFrontSideURL()+"/"+RRCConstants.Service.Bookmarks.getName()+"> and resourceContext=<" + projectUrl + ">");

		QueryResults queryResults = null;
		try{
			// Selects resources in the Bookmarks namespace under the front-side URL whose resource
			// context is the project.
			queryResults = QueryServiceUtil.query("namespace=<" + Config.getInstance().getRDMFrontSideURL()+"/"+RRCConstants.Service.Bookmarks.getName() + "> and resourceContext=<" + projectUrl + ">", null, null, context, true);
		} catch (Exception e1){
			logger.debug("RepairFolder: query exception", e1);
			return;
		}
		List<Result> results = queryResults.getResults();
		logger.debug("RepairFolder: queryResults: " + results);
		if (results != null) {
			logger.debug("RepairFolder: queryResults size: " + results.size());
			for (Result result : results) {
 				// Each result's "resource" binding carries the bookmark URI; results without it
 				// are skipped.
 				Binding uriBinding = result.getBindingByName("resource");
 				String bookmarkUri = null;
 				logger.debug("RepairFolder: queryResults uriBinding "+uriBinding);
 				if (uriBinding != null) {
 					bookmarkUri = uriBinding.getUri();	
 					logger.debug("RepairFolder: bookmarkUri:"+bookmarkUri);
 					if (bookmarkUri != null || bookmarkUri != null) {
 						logger.debug("RepairFolder: Bookmark found via query: " + bookmarkUri);
 						Bookmark bookmark;
 						boolean bookmarkNeedsUpdate = false;
						try {
							bookmark = BookmarkUtil.getPublicBookmark(bookmarkUri, context);
							logger.debug("RepairFolder: bookmark: "+bookmark);
	 						String parentFolder = bookmark.getParentFolder();

	 						logger.debug("RepairFolder: parentFolder: "+parentFolder);
	 						
	 						// A bookmark with no parent folder is left untouched, even if its
	 						// resource or tag URLs are absolute.
	 						if(parentFolder == null){
	 							logger.debug("RepairFolder: Null parentfolder");
	 							continue;
	 						}
	 						
	 						int parentFolderIndex = parentFolder.indexOf("../folders");
	 						if(parentFolderIndex == -1){
	 							counter++;
	 							logger.debug("RepairFolder: found a bookmark with absolute URI for parent: "+parentFolder);
	 							int foldersInAbsoluteUriIndex = parentFolder.indexOf("/folders");
	 							parentFolder = ".."+parentFolder.substring(foldersInAbsoluteUriIndex);
	 							logger.debug("RepairFolder: setting parentfolder to relative url: "+parentFolder);
	 							bookmark.setParentFolder(parentFolder);
		 						bookmarkNeedsUpdate = true;
	 						}
	 			
							String frontSideUrl = bookmark.getResourceUrl();
							// A resource URL counts as absolute when it contains no "../".
							int relativePathIndex = frontSideUrl.indexOf("../");
							
							if(relativePathIndex == -1){
								// The bookmarkNeedsUpdate check keeps a bookmark already marked
								// for rewriting from adding to the counter again.
								if(bookmarkNeedsUpdate == false){
									counter++;
								}
								logger.debug("RepairFolder: found a bookmark with absolute URI for resource (about URL): "+frontSideUrl);
	 							int rdmInAbsolueResourceUrl = frontSideUrl.indexOf("/rdm/");
	 							if(rdmInAbsolueResourceUrl > 0){
	 								frontSideUrl = ".." + frontSideUrl.substring(rdmInAbsolueResourceUrl+4);
	 								logger.debug("RepairFolder: setting abour resource Url to relative url: "+frontSideUrl);
	 								bookmark.setResourceUrl(frontSideUrl);
	 								bookmarkNeedsUpdate = true;
	 							}
							}
								

	 						List<String> tagUrls = bookmark.getTagUrls();
	 						for (String tagUrl : tagUrls) {
	 							int tagIndex = tagUrl.indexOf("../tags");
	 							
	 							if(tagIndex == -1){
	 								if(bookmarkNeedsUpdate == false){
	 									counter++;
	 								}
	 								logger.debug("RepairFolder: found a bookmark with absolute URI for tag: "+tagUrl);
		 							int tagsInAbsoluteUriIndex = tagUrl.indexOf("/tags");
		 							String newTagUrl = ".."+tagUrl.substring(tagsInAbsoluteUriIndex);
		 							logger.debug("RepairFolder: setting tagUrl to relative url: "+newTagUrl);
		 							// The absolute tag URL is removed and the relative one added
		 							// in its place.
		 							bookmark.removeTagUrls(tagUrl);
		 							bookmark.addTagUrls(newTagUrl);
									bookmarkNeedsUpdate = true;
	 							}
	 						}
	 						
	 						// One PUT per bookmark covers all the rewrites made above.
	 						if (bookmarkNeedsUpdate) {
	 							// fix it

								doPutBookmark(bookmarkUri, bookmark, projectUrl, context);
	 						}

							
						} catch (Exception e) { 
							// Catches failures from fetching, rewriting or PUTting this one
							// bookmark so the remaining results are still processed.
							logger.error("RepairFolder: failed retrieving bookmark", e);
						}				
 					}
 				}
			}
		}
		
		// Summary log only; the message depends on whether any bookmark was counted.
		if(counter > 0 ){
			logger.error("RepairFolder: Done with resource id" + ((double)counter)/500.0);
		}else{
			logger.error("RepairFolder: Done with it");
		}
		
		// Folder repair follows the bookmark pass; its exceptions are logged rather than
		// propagated.
		try {
			repairFolders(context, projectUrl);	
		} catch (Exception ex) {
			logger.error("Exception occurred while reapring the folders", ex);
		}
	
	}

	/**
	 * Writes a bookmark back to its storage location as RDF/XML and passes the project in the
	 * owning-context custom header. A null response or any status other than 200 is only logged,
	 * not thrown. Once putResource returns, the response is finalized in every case.
	 */
	public void doPutBookmark(String bookmarkUrl, Bookmark bookmark, String projectUrl, IInternalHttpServiceExecutionContext context) throws Exception {
		context.getResponse();

		String content = bookmark.serialize();
		String contentType = "application/rdf+xml";
		// The storage URL comes from BookmarkUtil, not from getStorageLocation, which is tied to
		// the Folders namespace.
		String storageLocationUrl = BookmarkUtil.getBookmarkStorageLocation(bookmarkUrl);
		Map<String,String> customHeaders = new HashMap<String,String>();
		customHeaders.put("net.galbenia.jfs.owning-context", projectUrl);
		logger.error("RepairFolder: Updating bookmark with resource context: "+ projectUrl);			
		logger.error("RepairFolder: Updating bookmark; uri: "+ bookmarkUrl + " with conents:\n" + content);
		IPreAuthorizedHttpClientWrapperService httpClient = context.getService(IPreAuthorizedHttpClientWrapperService.class);
	
		HttpResponse jfsResponse = httpClient.putResource(storageLocationUrl, content, contentType,context.getRequest(),customHeaders );

		try {
		logger.error("RepairFolder: updated bookmark; response = "+jfsResponse);
			if (jfsResponse!=null){
				logger.error("RepairFolder: updated bookmark; response status = "+jfsResponse.getStatusLine());
			}
			if (jfsResponse==null|| jfsResponse.getStatusLine().getStatusCode() != 200){ 
				logger.error("RepairFolder: bookmark update failed.");
			}

		} finally {
			httpClient.finalizeResponse(jfsResponse);
		}
	}
	
	/**
	 * Two-phase folder repair. First, every folder returned by the folders query goes through
	 * fixFolderParent, which rewrites absolute parent URLs and records each non-root folder
	 * against its parent. Then each recorded pair is checked against the parent's
	 * contained-resources record. The counter covers only folders that were rewritten and PUT back
	 * with 200.
	 */
	private void repairFolders(IInternalHttpServiceExecutionContext context, String projectUrl) throws Exception{
		
		int counter = 0;
		
		// Get all folders and their etags
		String[] returnFields = {"etag"};
 		// Reuses the SPARQL query of the folders aggregate cache and also asks for the etag field.
 		QueryResults queryResults = QueryServiceUtil.query(AggregateCacheType.FOLDERS_CACHE_TYPE.getSparqlQuery(context), returnFields, null, context, true);
		List<Result> results = queryResults.getResults();
		// Maps each child folder URL to its resolved parent URL. fixFolderParent fills it even
		// when the parent needs no rewrite.
		Map<String, String> childFoldersToParentFolders = new HashMap <String, String> ();
		
		for (Result result : results) {
				Binding uriBinding = result.getBindingByName("resource");
				String uri = null;
				if (uriBinding != null) {
					uri = uriBinding.getUri();	
					if(fixFolderParent(uri, context, projectUrl, childFoldersToParentFolders)){
						counter++;
					}
				}
		}

		
		// Caches each parent's contained resources, so a parent shared by several children is
		// fetched only once while the result is non-null.
		Map<String, ContainedResources> cachedContainedResources = new HashMap<String, ContainedResources>();
		
		for(String folderUrl:childFoldersToParentFolders.keySet()){
			repairContainedResources(context, folderUrl, childFoldersToParentFolders.get(folderUrl), projectUrl, cachedContainedResources);
		}
		
		if(counter > 0 ){
			logger.error("RepairFolder: Done with resource id" + ((double)counter)/500.0);
		}else{
			logger.error("RepairFolder: Done with it");
		}
		
	}
	
	/**
	 * Makes sure the parent's contained-resources record lists the child folder and adds it when
	 * missing. Matching is by suffix: the child URL is made relative to the parent URL, and any
	 * contained folder whose resource ends with that string counts as present.
	 */
	private void repairContainedResources(IInternalHttpServiceExecutionContext context, String childFolderUrl, String parentFolderUrl, String projectUrl, Map<String, ContainedResources> cachedContainedResources) throws Exception{
		//we will have to get the contained resources for the parent and then see if it has the
		//child, if it doesn't then we should add the child.
		ContainedResources containedResources = cachedContainedResources.get(parentFolderUrl);
	
		if(containedResources == null){
			// A null result is cached too, but the lookup above treats null as a miss, so the next
			// child of that parent fetches again.
			containedResources = context.getService(IContainedResourcesService.class).getContainedResources(parentFolderUrl, new String[1], context);
			
			cachedContainedResources.put(parentFolderUrl, containedResources);
			
			if(containedResources == null){
				logger.error("RepairFolder: Could not get containedResources for parent " + parentFolderUrl);
				return;
			}
		}
		
		boolean found = false;
		// The relative form is used only for the suffix match; the add below passes the full child
		// URL.
		String relativeUrl = RelativeUriUtil.getRelativeUri(childFolderUrl, parentFolderUrl);
		if(containedResources.getContainedFolder() != null){
			for(ContainedFolder containedFolder : containedResources.getContainedFolder()){
				if(containedFolder.getResource().endsWith(relativeUrl)){
					found = true;
					break;
				}
			}
		}
		
		// The add uses a project context built from the project URL, and its result is only
		// logged.
		if(found == false){
			logger.error("RepairFolder: No containedFolder " + childFolderUrl + " in parent " + parentFolderUrl + "'s containedResources. Gonna fix it up...");
			
			logger.error("Response code: "+context.getService(IContainedResourcesService.class).addToContainedResources(parentFolderUrl, new String[0], new String[]{childFolderUrl}, context, new ProjectContext(projectUrl)));
		}
		
	}
	

	/**
	 * Fetches the stored folder document with a GET to its storage location. The caller owns the
	 * returned response, which may be null, and must finalize it.
	 */
	public HttpResponse doGetFolder(String folderUrl, IInternalHttpServiceExecutionContext context) throws Exception{
		String storageUrl = getStorageLocation(folderUrl);
		IPreAuthorizedHttpClientWrapperService httpClient = context.getService(IPreAuthorizedHttpClientWrapperService.class);
		HttpResponse jfsResponse = httpClient.getResource(storageUrl, context.getRequest());
		logger.error("RootFolder: doGetFolder:" + folderUrl + "; " + jfsResponse);
		if(jfsResponse != null){
			logger.error("RootFolder: doGetFolder response: " + jfsResponse.getStatusLine());
		}
		int status = 0;
		if(jfsResponse != null){
			status = jfsResponse.getStatusLine().getStatusCode();
		}
		
		return jfsResponse;
	}
	
	/**
	 * Maps a front-side URL to its storage URL: the last path segment, with any fragment dropped,
	 * is appended to the configured storage URL and the Folders namespace. For example
	 * ".../folders/abc#x" gives storage URL + namespace + "/abc". A URL with no "/" uses the whole
	 * string as the name.
	 */
	public String getStorageLocation(String requestURI) {
		String storageNameSpace = getServiceInfo(requestURI).getNamespace();
		String name = requestURI.substring(requestURI.lastIndexOf("/")+1);
		String[] nameFragmentSplit = name.split("#");
		name = nameFragmentSplit[0];
		return Config.getInstance().getJFSStorageUrl() + storageNameSpace + "/" + name;
		
	}
	
	/**
	 * Returns the folder parsed from storage, or null when the GET status is not 200. The response
	 * is finalized on both paths.
	 */
	public Folder doGetFolderPojo(String folderUrl, IInternalHttpServiceExecutionContext context) throws Exception{
		HttpResponse jfsResponse = doGetFolder(folderUrl, context);
		IPreAuthorizedHttpClientWrapperService httpClient = context.getService(IPreAuthorizedHttpClientWrapperService.class);
		Folder folder = null;
		if(jfsResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			InputStream folderContents = jfsResponse.getEntity().getContent();
			// Query parameters are stripped before the URL is handed to deserializeFolder, so the
			// parsed folder is keyed by the bare URL.
			folderUrl = FolderHelper.stripQueryParameters(folderUrl);
			folder = FolderUtil.deserializeFolder(folderContents, folderUrl);
			logger.error("RootFolder: doGetFolder new folder: " + folder);
		}
		httpClient.finalizeResponse(jfsResponse);
		return folder;
	}
	
	/**
	 * A folder counts as the root only if its title is "root" and its parent resource equals the
	 * project URL relative to the folder base URL. Any exception, such as a null title, yields
	 * false instead of propagating.
	 */
	private boolean isRootFolder(Folder requestedFolder, String projectUrlRelativeToFolder){
		try{
			boolean isRootFolder = false;
			if (requestedFolder.getTitle().equals("root") && requestedFolder.getParent() != null && requestedFolder.getParent().getResource() != null && requestedFolder.getParent().getResource().equals(projectUrlRelativeToFolder)){
				isRootFolder = true;
			}
							
			return isRootFolder;
		}catch(Exception ex){
			logger.error("Exception occurred while checking whether the folder is root", ex);
			return false;
		}
	}
	
	/**
	 * Repairs one folder's parent link. It returns true only when the parent was absolute and the
	 * rewritten folder was PUT back with status 200. Root folders, unreadable folders, missing
	 * parents, already-short parents and failed PUTs all return false. The map entry is added
	 * before the form check, so every non-root folder with a parent is recorded.
	 */
	private boolean fixFolderParent(String folderUrl, IInternalHttpServiceExecutionContext context, String projectUrl, Map<String, String> childFoldersToParentFolders) throws Exception {
 			 
		Folder folderPojo = doGetFolderPojo(folderUrl, context);
		if(folderPojo == null){
			logger.error("Couldn't get the folder");
			return false;
		}
		
		String projectUrlRelativeToFolder = RelativeUriUtil.getRelativeUri(projectUrl, RelativeUriHelper.getFolderUrl());
		boolean isRootFolder = isRootFolder(folderPojo, projectUrlRelativeToFolder);
			
		if(isRootFolder){
			logger.debug("This is a root folder, don't repair it");
			return false;
		}
		String parentFolderUrl = folderPojo.getParent().getResource();	
		logger.debug("RepairFolder: parentFolder: "+parentFolderUrl);
		
		if(parentFolderUrl == null){
			logger.debug("RepairFolder: Null parentfolder");
			return false;
		}
		
		// The parent is resolved against the folder's own URL before it is shortened, so the map
		// keeps a resolved parent URL.
		childFoldersToParentFolders.put(folderUrl, RelativeUriUtil.resolveRelativeUri(folderUrl, parentFolderUrl));
		
		String searchString = "/folders/";
		
		int foldersIndex = parentFolderUrl.indexOf(searchString);
		if(foldersIndex > 0){
			logger.debug("RepairFolder: found a folder that doesn't have a relative path for parent: "+parentFolderUrl);
			parentFolderUrl = parentFolderUrl.substring(foldersIndex+searchString.length());
			logger.debug("RepairFolder: setting parentfolder to relative url: "+parentFolderUrl);
			folderPojo.getParent().setResource(parentFolderUrl);
		}else{
			logger.debug("RepairFolder: folder does have the relative path no need to fix it");
			return false;
		}
		
		//PUT the new folder representation with updated parent folder URL
		
		String content = FolderUtil.serializeFolder(folderPojo, false);
		String contentType = "application/rdf+xml";
		Map<String,String> customHeaders = new HashMap<String,String>();
		customHeaders.put("net.galbenia.jfs.owning-context", projectUrl);
		
		logger.error("RepairFolder: Updating folder with resource context: "+ projectUrl);				
		logger.error("RepairFolder: Updating folder; uri: "+ folderUrl + " with conents:\n" + content);
		IPreAuthorizedHttpClientWrapperService httpClient = context.getService(IPreAuthorizedHttpClientWrapperService.class);
		// The same storage mapping as the read, so the PUT replaces the document just fetched.
		String storageLocationUrl = getStorageLocation(folderUrl);

		HttpResponse jfsResponse = null;
		try{
			jfsResponse = httpClient.putResource(storageLocationUrl, content, contentType,context.getRequest(),customHeaders );
		
			if(jfsResponse != null && jfsResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				
				logger.debug("Done reparing the folder"+ folderUrl);
			}else{
				logger.error("seems like something went wrong while repairing the folder" + jfsResponse.getStatusLine());
				return false;
			}
		}catch(Exception ex){
			logger.error("Exception occurred while updating the folder", ex);
			return false;
		}finally{
			// Finalize failures are ignored so they cannot change the method's result.
			try{
				httpClient.finalizeResponse(jfsResponse);
			}catch(Exception ex){
			
			}
		}
		return true;
	}	
	
	/**
	 * Admin-only: moves one folder directly under the project's root folder. The project is found
	 * from the folder URI, and the root folder comes from IFolderHelper. The move only goes ahead
	 * if that root passes isRootFolder. The folder's parent is replaced by the root URL relative
	 * to the folder base URL and the folder is PUT back. Errors other than the role check are
	 * logged and swallowed.
	 */
	private void handleResetParentForFolder(IInternalHttpServiceExecutionContext context, String folderURI) throws RRSException{
	
		//reject the request if it is not made by a JazzAdmins.		
		if (!RepositoryRoleCheck.INSTANCE.hasRole(context, RepositoryRoleCheck.RepositoryRole.JazzAdmins)) {
			throw RRSException.newMethodForbiddenException(ServerMessages.RRSException_0);
		}
		
		try{
			String projectUrl = context.getService(IProjectAreaService.class).getProjectForResource(folderURI, context);
		
			if(projectUrl == null){
				logger.error("RepairFolder: No project URL specified");
				return;
			}
			
			//get the root folder and check its parent
			String projectUrlRelativeToFolder = RelativeUriUtil.getRelativeUri(projectUrl, RelativeUriHelper.getFolderUrl());

			String rootFolderUrl = context.getService(IFolderHelper.class).getRootFolder(projectUrl, context);
			
			Folder rootFolderPojo = doGetFolderPojo(rootFolderUrl, context);
			if(rootFolderPojo == null){
				logger.error("Couldn't get the root folder");
				return;
			}
			
			// Prevents re-parenting under a folder that does not pass this project's root test.
			boolean isRootFolderValid = isRootFolder(rootFolderPojo, projectUrlRelativeToFolder);
			if(isRootFolderValid){
				Folder folderPojoToBeResetToRootFolderParent = doGetFolderPojo(folderURI, context);
				if(folderPojoToBeResetToRootFolderParent == null){
					return;
				}
				Parent parent = new Parent();
				// Stored relative to the folder base URL, the same base isRootFolder and
				// fixFolderParent compare against.
				String relativeUri = RelativeUriUtil.getRelativeUri(rootFolderUrl, RelativeUriHelper.getFolderUrl());
				parent.setResource(relativeUri);
				
				folderPojoToBeResetToRootFolderParent.setParent(parent);
				
				String content = FolderUtil.serializeFolder(folderPojoToBeResetToRootFolderParent, false);
				String contentType = "application/rdf+xml";
				Map<String,String> customHeaders = new HashMap<String,String>();
				customHeaders.put("net.galbenia.jfs.owning-context", projectUrl);
				
				logger.error("RepairFolder: Updating folder with resource context: "+ projectUrl);				
				logger.error("RepairFolder: Updating folder; uri: "+ folderURI + " with conents:\n" + content);
				IPreAuthorizedHttpClientWrapperService httpClient = context.getService(IPreAuthorizedHttpClientWrapperService.class);
				String storageLocationUrl = getStorageLocation(folderURI);
		
				HttpResponse jfsResponse = null;
				try{
					jfsResponse = httpClient.putResource(storageLocationUrl, content, contentType,context.getRequest(),customHeaders );
				
					if(jfsResponse != null && jfsResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						logger.debug("Done resetting the parent folder(to root) for"+ folderURI);
					}else{
						logger.error("seems like something went wrong while repairing the folder" + jfsResponse.getStatusLine());
						return;
					}
				}catch(Exception ex){
					logger.error("Exception occurred while updating the folder", ex);
					return;
				}finally{
					try{
						httpClient.finalizeResponse(jfsResponse);
					}catch(Exception ex){
					
					}
				}
			}else{
				logger.error("Couldn't find the valid root folder, can't proceed with moving the folder to root folder");
				return;
			}
		}catch(Exception ex){
			logger.error("RepairFolder: Error occured while resetting the parent folder for folder" + ex);
			ex.printStackTrace();
			return;
		}
	}
	
	/**
	 * Admin-only: replaces one folder's parent, by default with the project URL relative to the
	 * folder base URL, which is the parent value isRootFolder expects of a root. The project comes
	 * from the query parameter and falls back to the folder's own project. A non-empty setContents
	 * parameter replaces the default parent. Only a missing project or folder returns false, and
	 * doGetInternal ignores the result.
	 */
	private boolean handleResetRootFolder(IInternalHttpServiceExecutionContext context, String folderURI) throws RRSException{
		
		//reject the request if it is not made by a JazzAdmins.		
		if (!RepositoryRoleCheck.INSTANCE.hasRole(context, RepositoryRoleCheck.RepositoryRole.JazzAdmins)) {
			throw RRSException.newMethodForbiddenException(ServerMessages.RRSException_0);
		}
		
		try{
			String projectUrl = TagServiceUtil.getProjectUrlFromQueryParameter(context);
			if(projectUrl == null){
				projectUrl = context.getService(IProjectAreaService.class).getProjectForResource(folderURI, context);
			}
			
			if(projectUrl == null){
				logger.error("ResetRootFolder: No project URL specified");
				return false;
			}
			Folder folderPojo = doGetFolderPojo(folderURI, context);
			if(folderPojo == null){
				logger.error("Couldn't get the folder");
				return false;
			}
			String projectUrlRelativeToFolder = RelativeUriUtil.getRelativeUri(projectUrl, RelativeUriHelper.getFolderUrl());
			
			String setContents = getSetContents(context);
			int setContentLength = 0;
			if(setContents != null){
				setContentLength = setContents.length();
			}
				Parent parent = new Parent();
				// setContents is stored as given, without being resolved against any base URL.
				if(setContents != null && setContents.length() > 0){
					parent.setResource(setContents);
				}else{
					parent.setResource(projectUrlRelativeToFolder);
				}
				folderPojo.setParent(parent);
				
				String content = FolderUtil.serializeFolder(folderPojo, false);
				String contentType = "application/rdf+xml";
				Map<String,String> customHeaders = new HashMap<String,String>();
				customHeaders.put("net.galbenia.jfs.owning-context", projectUrl);
				
				logger.error("ResetRootFolder: Updating folder with resource context: "+ projectUrl);				
				logger.error("ResetRootFolder: Updating folder; uri: "+ folderURI + " with conents:\n" + content);
				IPreAuthorizedHttpClientWrapperService httpClient = context.getService(IPreAuthorizedHttpClientWrapperService.class);
				String storageLocationUrl = getStorageLocation(folderURI);
		
				HttpResponse jfsResponse = null;
				try{
					jfsResponse = httpClient.putResource(storageLocationUrl, content, contentType,context.getRequest(),customHeaders );
				
					if(jfsResponse != null && jfsResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						logger.debug("Done resetting the parent folder(to root) for"+ folderURI);
					}else{
						logger.error("seems like something went wrong while repairing the folder" + jfsResponse.getStatusLine());
						return true;
					}
				}catch(Exception ex){
					logger.error("Exception occurred while updating the folder", ex);
					return true;
				}finally{
					try{
						httpClient.finalizeResponse(jfsResponse);
					}catch(Exception ex){
					
					}
				}
		}catch(Exception ex){
			logger.error("ResetRootFolder: Error occured while resetting the parent folder for folder" + ex);
			ex.printStackTrace();
			return true;
		}
		return true;
	}
	
	/**
	 * Raw value of the setContents query parameter, or null when it is absent.
	 */
	protected String getSetContents(IInternalHttpServiceExecutionContext context) throws Exception {
		return RequestUtils.getFirstParameterValue(context.getRequest(), "setContents");			
	}
	
	/**
	 * Admin-only: moves a resource's public bookmark under the project's root folder. Once the
	 * root folder passes isRootFolder, the resource URL and the root folder URL are both made
	 * relative to the bookmark base URL, and the bookmark is written through doPutBookmark. Errors
	 * other than the role check are logged and swallowed.
	 */
	private void handleResetParentForResource(IInternalHttpServiceExecutionContext context, String resourceUrl) throws RRSException{
		
		//reject the request if it is not made by a JazzAdmins.		
		if (!RepositoryRoleCheck.INSTANCE.hasRole(context, RepositoryRoleCheck.RepositoryRole.JazzAdmins)) {
			throw RRSException.newMethodForbiddenException(ServerMessages.RRSException_0);
		}
		try{
			
			// The project comes from the resource itself; no query parameter is consulted here.
			String projectUrl = context.getService(IProjectAreaService.class).getProjectForResource(resourceUrl, context);
		
			if(projectUrl == null){
				logger.error("RepairFolder: No project URL specified");
				return;
			}
			//get the root folder and check its parent
			String projectUrlRelativeToFolder = RelativeUriUtil.getRelativeUri(projectUrl, RelativeUriHelper.getFolderUrl());

			String rootFolderUrl = context.getService(IFolderHelper.class).getRootFolder(projectUrl, context);
			
			Folder rootFolderPojo = doGetFolderPojo(rootFolderUrl, context);
			if(rootFolderPojo == null){
				logger.error("Couldn't get the root folder");
				return;
			}
			
			boolean isRootFolderValid = isRootFolder(rootFolderPojo, projectUrlRelativeToFolder);
			if(isRootFolderValid){
				
				//get the bookmark and set its parent to the root folder url
				Bookmark bookmark = BookmarkUtil.getPublicBookmark(resourceUrl, context);
				String bookmarkUrl = BookmarkUtil.getBookmarkUrl(resourceUrl, Scope.PUBLIC, context);
				
				if(bookmarkUrl == null){
					logger.error("Couldn't find the bookmark url for the resource");
				}
				
				// Both stored links use the bookmark base URL as their reference, not the folder
				// base URL used for folder documents.
				bookmark.setResourceUrl(RelativeUriUtil.getRelativeUri(resourceUrl, RelativeUriHelper.getBookmarkUrl()));
				bookmark.setParentFolder(RelativeUriUtil.getRelativeUri(rootFolderUrl, RelativeUriHelper.getBookmarkUrl()));
				doPutBookmark(bookmarkUrl, bookmark, projectUrl, context);
			}
		}catch (Exception ex){
			logger.error("RepairFolder: Error occured while resetting the parent folder for resource" + ex);
			ex.printStackTrace();
			return;
		}
		
	}
}
