package com.ibm.rdm.fronting.server.services.folders;

import com.ibm.rdm.fronting.server.IServerHelper;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.cache.aggregate.AggregateCacheEntry;
import com.ibm.rdm.fronting.server.cache.aggregate.AggregateCacheType;
import com.ibm.rdm.fronting.server.cache.aggregate.IAggregateCacheEntry;
import com.ibm.rdm.fronting.server.cache.aggregate.IAggregateCacheEntry.AggregateElement;
import com.ibm.rdm.fronting.server.cache.aggregate.IAggregateCacheService;
import com.ibm.rdm.fronting.server.cache.simple.SimpleCacheEntry;
import com.ibm.rdm.fronting.server.cache.simple.SimpleCacheService;
import com.ibm.rdm.fronting.server.cache.simple.SimpleCacheType;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;
import com.ibm.rdm.fronting.server.common.folder.ContainedResource;
import com.ibm.rdm.fronting.server.common.folder.ContainedResources;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.folder.FolderUtil;
import com.ibm.rdm.fronting.server.common.folder.Folders;
import com.ibm.rdm.fronting.server.common.folder.Parent;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.baselines.internal.BaselineStatusUtil;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.tags.internal.TagServiceUtil;
import com.ibm.rdm.fronting.server.util.BookmarkUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.IContainedResourcesService;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;
import com.ibm.rdm.fronting.server.util.RootFolderUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.eclipse.osgi.util.NLS;

/**
 * The internal counterpart to FolderService. This helper performs CRUD operations on
 * Folders.
 */
@SuppressWarnings("all")
public class FolderHelper implements IFolderHelper {

	/**
	 * Logger instance
	 */
	static Log logger = LogFactory.getLog(FolderHelper.class);
	
	public static final String ROOT_FOLDER_OPERATION_INVALID = ServerMessages.FolderServiceInternal_0;
	
	/**
	 * Retrieves the raw folder response from the given storage URL.
	 * @param folderUrl
	 * @param context
	 * @param storageUrl
	 * @return
	 * @throws Exception 
	 */
	public HttpResponse doGetFolder(String folderUrl, IInternalHttpServiceExecutionContext context, String storageUrl) throws Exception {
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsResponse = httpClient.getResource(storageUrl, context.getRequest());
		// Only 401 raises an exception here. Other statuses, and a null response, are returned to
		// the caller to handle.
		if (jfsResponse != null && jfsResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
			throw new UnexpectedResponseException(jfsResponse); 
		}
		return jfsResponse;
	}

	public Folder doGetFolderPojo(String folderUrl, IInternalHttpServiceExecutionContext context, String storageUrl) throws Exception {
		
		HttpResponse jfsResponse = this.doGetFolder(folderUrl,context, storageUrl);
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		Folder folder = null;
		
		try {
			if (jfsResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new UnexpectedResponseException(jfsResponse);
			} 
			
			InputStream folderContents = jfsResponse.getEntity().getContent();
			//In case the resource came from the aggregate cache, make any query parameters on that Id
			//are dropped. Otherwise the deserialization of the Folder will produce an invalid Link
			folderUrl = stripQueryParameters(folderUrl);
			folder = FolderUtil.deserializeFolder(folderContents,folderUrl);
			//Make sure we capture the ETag to relay back
			context.getResponse().setHeader(jfsResponse.getFirstHeader("ETag"));
		}finally{
			// The storage response is finalized even when deserialization or the status check
			// throws.
			httpClient.finalizeResponse(jfsResponse);
		}
		
		return folder;
	}
	
	/**
	 * doPutFolder
	 * This method puts a folder.  It is used where you don't need to worry about ProjectContext.
	 * 
	 * @param folderUrl Fully-qualified destination URL.
	 * @param context IInternalHttpServiceExecutionContext that will provide access to HttpRequest.
	 * @param storageLocationUrl Internal-facing storage JFS URL
	 * @param projectUrl Internal-facing storage project url
	 * @param rootFolderUrl Fully-qualified root folder URL
	 * @throws Exception 
	 */
	@SuppressWarnings("boxing")
	public void doPutFolder(String folderUrl, IInternalHttpServiceExecutionContext context, String storageLocationUrl, String projectUrl, String rootFolderUrl) throws Exception {
		
		InputStream folderContents = ((BasicHttpEntityEnclosingRequest) context.getRequest())
		.getEntity().getContent();
		Folder newFolder = FolderUtil.deserializeFolder(folderContents, folderUrl);
		String newParent = newFolder.getParent().getResource();
		HttpResponse response = context.getResponse();
		
		String projectUrlRel = RelativeUriUtil.getRelativeUri(projectUrl, RelativeUriHelper.getFolderUrl());
		
		// do not allow the root folder "parent" to be changed
		if ((!newParent.equals(projectUrl) && !newParent.equals(projectUrlRel)) || rootFolderUrl.equals(folderUrl)) {
			
			// get current parent
			Folder currFolder = this.doGetFolderPojo(folderUrl, context, storageLocationUrl);
			if (currFolder == null) return;

			String currParent = currFolder.getParent().getResource();
			// The current parent is resolved to an absolute URL here, and newParent is resolved
			// the same way in the comparison below.
			currParent = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getFolderUrl(),
					                                        currParent);
			String content = FolderUtil.serializeFolder(newFolder, false);
			
			
			String contentType = "application/rdf+xml";
			IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
			HttpResponse jfsResponse = httpClient.putResource(storageLocationUrl, content, contentType, context.getRequest());
			
			try {
				if (jfsResponse != null && jfsResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					jfsResponse.setHeader("Location", folderUrl);
					
					//if the parent has changed, update the parent's ContainedResources
					String newParentUrl = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getFolderUrl(), newParent);
					if (!newParentUrl.equals(currParent)) {
						
						// create project context from request
						ProjectContext projectContext = new ProjectContext(context.getRequest());
						
						// relative URL of the resource being changed
						String relativeFolderUrl = RelativeUriUtil.getRelativeUri(folderUrl, RelativeUriHelper.getFolderUrl());
						
						// add to new parent
						context.getService(IContainedResourcesService.class).addToContainedResources(newParentUrl,
													     					null,
													     					new String[]{relativeFolderUrl},
													     					context, projectContext);
						
						// remove from old parent
						context.getService(IContainedResourcesService.class).removeFromContainedResources(RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getFolderUrl(), currParent),
														    	  				 null,
														    	  				 new String[]{relativeFolderUrl},
														    	  				 context, projectContext);
					}
					
					HttpClientUtil.setResponseHeaders(context.getResponse(), jfsResponse, storageLocationUrl);
				
					response.setStatusLine(jfsResponse.getStatusLine());
					
					// The storage body is buffered so that an exact Content-Length can be set
					// before the response entity is replaced.
					InputStream responseContent = jfsResponse.getEntity().getContent();
					byte[] responseBytes = StreamUtil.toBytes(responseContent);
					response.setHeader("Content-Length", String.valueOf(responseBytes.length));
					response.setEntity(new ByteArrayEntity(responseBytes));
				} else {
					throw new UnexpectedResponseException(jfsResponse);
				}
			} finally{
				httpClient.finalizeResponse(jfsResponse);
			}
		}
		else {
			// Build Error to return to client explaining root folder is "off limits"
			throw RRSException.newBadRequestException(ROOT_FOLDER_OPERATION_INVALID);
		}
	}


	public void doPostContainedResources(String toFolderUrl,
			IInternalHttpServiceExecutionContext context) throws Exception {
		InputStream folderContents = ((BasicHttpEntityEnclosingRequest) context.getRequest())
		.getEntity().getContent();
		
		ContainedResources container = FolderUtil.deserializeContainedResources(folderContents);
		
		// create project context from request
		ProjectContext projectContext = new ProjectContext(context.getRequest());
		
		// Each listed resource is moved to toFolderUrl one at a time. Earlier moves remain in
		// place if a later one throws.
		for(ContainedResource current:container.getContainedResource()){
			BookmarkUtil.updateParent(current.getResource(),toFolderUrl,context,projectContext);
		}	
	}
	
	public boolean isFolderGet(HttpRequest request){
		String requestURIString = RequestUtils.getRequestURI(request);
		Map<String,String> params = RequestUtils.buildQueryParamsMap(requestURIString);
		
		boolean containedResources = false;
		if (params.containsKey("containedResources")){
			containedResources = true;
		}
		// Any request that has a containedResources query parameter, even with no value, is not a
		// plain folder GET.
		return !containedResources;
	}

	/**
	 * Strips query parameters from the URL
	 * @param url - the url string
	 * @return
	 */
	public static String stripQueryParameters(String url){
		String strippedUrl = url;
		if (url.indexOf("?") > -1){
			strippedUrl = url.substring(0,url.indexOf("?"));
		}
		return strippedUrl;
	}
	
	/**
	 * Retrieves the "inBaseline" query parameter if it exists.
	 * Also, it makes sure that the parameter is properly formatted
	 * @param context
	 * @return
	 * @throws Exception 
	 */
	public String getInBaseline(IInternalHttpServiceExecutionContext context) throws Exception {
		String inBaseline = RequestUtils.getFirstParameterValue(context.getRequest(), "inBaseline");
		// An absent parameter gives null. A parameter present with an empty value is rejected with
		// a 400.
		if (inBaseline != null && inBaseline.length() == 0) {
			throw RRSException.newBadRequestException(ServerMessages.FolderServiceInternal_5);
		}
		return inBaseline;
	}
	
	/**
	 * Retrieves the Folder pojo in the given baseline URI
	 * @param foldersUrl
	 * @param baselineURI
	 * @param context
	 * @return
	 * @throws Exception
	 */
	private Folder getFolderPojoInBaseline(String foldersUrl,
										   String baselineURI,
				 						   IInternalHttpServiceExecutionContext context) throws Exception {
	
		IServerHelper serverHelper = context.getService(IServerHelper.class);
		// The baseline's revision of the folder is mapped to its front-side location and then to
		// storage, and only then is it fetched.
		String folderRevision = QueryServiceUtil.getResourceRevisionForBaseLine(foldersUrl, baselineURI, context);
		folderRevision = serverHelper.getFrontSideLocation(folderRevision);
		String storageUrl = serverHelper.getStorageLocation(context, folderRevision);
		return (context.getService(IFolderHelper.class)).doGetFolderPojo(foldersUrl, context, storageUrl);
		
	}

	/**
	 * Return the path to and including the folderUrl as a serialized Folders collection,
	 * with the root folder at the beginning of the folder list.
	 * @param foldersUrl
	 * @param resourceContext
	 * @param baselineURI optional param to get path from baseline, null if not used
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public byte[] getPath(String foldersUrl, String resourceContext, String baselineURI, IInternalHttpServiceExecutionContext context) throws Exception {
		byte[] folderBytes;
		IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("net.galbenia.jfs.owning-context", resourceContext);
		// The internal GET context carries the caller's access token and correlation ID, plus the
		// owning-context header set to resourceContext.
		IInternalHttpServiceExecutionContext internalContext=internalExecutionService.createCommandContextForGet(internalExecutionService.getAccessTokenFromRequest(context.getRequest()),
																			RRCConstants.Service.Folders, 
																			foldersUrl, 
																			headers,
																			internalExecutionService.getCorrelationIdFromRequest(context.getRequest()));
		Folders newFolders = new Folders();
		Folder nextServiceFolder;
		String relativeProjectUri=RelativeUriUtil.getRelativeUri(resourceContext, Config.getInstance().getJFSProjectAreasUrl());
		String folderUrl;
		String nextFolderUri;
        //Start with the details folder
		String relativeFolderUri=RelativeUriUtil.getRelativeUri(foldersUrl, RelativeUriHelper.getFolderUrl());

		//Walk up the folder hierarchy until we hit the project url
		while(!relativeFolderUri.equals(relativeProjectUri)){
			folderUrl=new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/")
					.append(RRCConstants.Service.Folders.getName()).append("/")
					.append(relativeFolderUri).toString();
			if(baselineURI!=null){
				nextServiceFolder=getFolderPojoInBaseline(folderUrl, baselineURI, internalContext);
			}else{
				// This placeholder response only receives the status and headers copied by
				// doGetFolderPojo. It is never sent to the client.
				BasicHttpResponse response= new BasicHttpResponse(new BasicStatusLine(new ProtocolVersion("HTTP", 1, 1),HttpStatus.SC_INTERNAL_SERVER_ERROR,""));
				nextServiceFolder=doGetFolderPojo(folderUrl,response,internalContext);
			}
			newFolders.getFolder().add(0,nextServiceFolder);
			nextFolderUri=nextServiceFolder.getParent().getResource();
			relativeFolderUri=RelativeUriUtil.getRelativeUri(nextFolderUri, RelativeUriHelper.getFolderUrl());
		}
		
		//Add the folder whose parent is the project url at the front of the list
		folderUrl=new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/")
		.append(RRCConstants.Service.Folders.getName()).append("/")
		.append(relativeFolderUri).toString();
		if(baselineURI!=null){
			nextServiceFolder=getFolderPojoInBaseline(folderUrl, baselineURI, internalContext);
		}else{
			BasicHttpResponse response= new BasicHttpResponse(new BasicStatusLine(new ProtocolVersion("HTTP", 1, 1),HttpStatus.SC_INTERNAL_SERVER_ERROR,""));
			nextServiceFolder=doGetFolderPojo(folderUrl,response,internalContext);
		}

		newFolders.getFolder().add(0,nextServiceFolder);
		
		folderBytes = FolderUtil.serializeFolders(newFolders).getBytes(CharSet.Utf8.getJavaNioCanonicalForm());
		return folderBytes;
	}

	public Folders doGetAllFoldersPojo(String foldersUrl, IInternalHttpServiceExecutionContext context) throws Exception {
		byte[] bytes = doGetAllFolders(foldersUrl,context);
		return FolderUtil.deserializeFolders(new ByteArrayInputStream(bytes));		
	}
	
	/**
	 * doGetAllFolders
	 * This retrieves and returns all folders within the given project area
	 * 
	 * Populate the query results from the Aggregate Cache and/or via a query.
	 */
	public byte[] doGetAllFolders(String foldersUrl,
			final IInternalHttpServiceExecutionContext context)
			throws Exception {

		Folders folders = null;
		byte[] folderBytes = null;
		// The request time is taken before any remote call. It becomes the cache date of a rebuilt
		// entry and is the reference point for the tolerance check.
		Date requestTime = Calendar.getInstance().getTime();
		
		String projectUrl = TagServiceUtil.getProjectUrlFromQueryParameter(context);
		
		//make sure the project can be read
		if(projectUrl != null){
			IHttpClientWrapperService httpService = context.getService(IHttpClientWrapperService.class);
			HttpResponse resource = httpService.getResource(projectUrl, context.getRequest());
			try {
				if (resource.getStatusLine().getStatusCode() != 200)
					throw new UnexpectedResponseException(resource);
			}finally{
				if(resource != null)
					httpService.finalizeResponse(resource);						
			}
		}
		//the main record key for the aggregate cache
		final String primaryUrlForCache = new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/")
															.append(RRCConstants.Service.Folders.getName())
															.append("?")
															.append("resourceContext")
															.append("=")
															.append(projectUrl).toString();
		
		HttpRequest request = context.getRequest();
		Header ifNoneMatchHeader = request.getFirstHeader("If-None-Match");
		if (ifNoneMatchHeader != null) {
			String eTag = ifNoneMatchHeader.getValue();
			AggregateCacheType.AggregateCacheProjectQueryType cacheType = AggregateCacheType.FOLDERS_CACHE_TYPE;
			String currentAggregateKey = cacheType.getCurrentAggregateKey(context);
			// A matching ETag ends the request with an empty byte array rather than null. That
			// makes the cache and query branch below be skipped.
			if (currentAggregateKey.equals(eTag)) {
				folderBytes = new byte[0];
			}
			//The working copy of the Folder list will construct a new ETag
			//from all of its elements. For this reason, the If-None-Match
			//must be removed from the context because we have already done the
			//match at this point.
			request.removeHeaders("If-None-Match");
		}

		if (folderBytes == null) {
			IAggregateCacheService service = context
					.getService(IAggregateCacheService.class);
			// The cache key is the front-side folders URL plus "?resourceContext=" and the project
			// URL, so each project has its own entry.
			IAggregateCacheEntry cacheEntry = service.getCacheEntry(
													AggregateCacheType.FOLDERS_CACHE_TYPE, 
													primaryUrlForCache, context);
			
			// A cache entry is used only when a project URL was given. Without one, the query
			// branch below rejects the request as a bad request.
			if(cacheEntry != null && projectUrl != null){
				FoldersCacheObject asIsCachedFolders = (FoldersCacheObject)cacheEntry.getContents();
				if(asIsCachedFolders != null){
					Calendar calendar =Calendar.getInstance();
					calendar.setTime(asIsCachedFolders.cacheDate);
					calendar.add(Calendar.SECOND, Config.getInstance().getRDMCacheTolerance());
					// The cached copy is served only while its build time plus
					// getRDMCacheTolerance() seconds is still after the request time. For example,
					// built at 10:00:00 with a tolerance of 30 gives 10:00:30, so requests up to
					// 10:00:29 use it.
					if(calendar.getTime().after(requestTime)){
						// The folders are cloned so the caller can change the result without
						// touching the cached object, which other requests share.
						folders = FolderUtil.cloneFolders(asIsCachedFolders.folders);
						folderBytes = asIsCachedFolders.contents; 
					}
				}

				
				//The cached copy is older than the tolerance, ask the cache service
				if(folders == null){
					FoldersCacheObject cachedFolders = (FoldersCacheObject)service.getResourceContent(
							AggregateCacheType.FOLDERS_CACHE_TYPE,
							primaryUrlForCache, context);
					if(cachedFolders != null){
						folders = FolderUtil.cloneFolders(cachedFolders.folders);
						folderBytes = cachedFolders.contents;
					}
				}
			}
			// A full query is needed only when neither cache path produced folders.
			if (folders == null) {
				// project is a required URL parameter for this API. If it's not
				// set then fail the request.
				if (projectUrl == null || projectUrl.length() == 0) {
					throw RRSException.newBadRequestParametersException();
				}
				// Reconcile that the root folder exists.
				RootFolderUtil.INSTANCE.reconcileRequest(context, projectUrl);
				Map<String, String[]> queryParamMap = getQueryParamMap(context);
				QueryResults queryResults = QueryServiceUtil
						.query(AggregateCacheType.FOLDERS_CACHE_TYPE.getSparqlQuery(context),
								new String[]{"etag", "dc:title", "dc:description", "nav:parent", "RRS_graph"},
								null, 
								context, queryParamMap, true);
				// A null result list means the query itself failed. The reason is passed on
				// instead of treating it as an empty project.
				if (queryResults.getResults() == null) {
					throw RRSException.newUnexpectedResponseException(
							queryResults.getReason(), null);
				}
				List<Result> results = queryResults.getResults();
				List<AggregateElement> elements = new ArrayList<AggregateElement>();
				List<AggregateElement> previousElements = new ArrayList<AggregateElement>();
				// When an entry exists, its folders are used as the starting point and only the
				// differences are applied. Without an entry, an empty Folders is used, so every
				// result counts as new.
				if(cacheEntry != null && cacheEntry.getContents() != null){
					previousElements.addAll(cacheEntry.getAggregateElements());
					Folders cachedFolders = ((FoldersCacheObject)cacheEntry.getContents()).folders;
					if(cachedFolders!=null)
						folders = FolderUtil.cloneFolders(cachedFolders);
				}else{
					//No cache entry yet, start with an empty list
					logger.debug(ServerMessages.FolderHelper_0+primaryUrlForCache);
					folders = new Folders();
				}
					
				List <String> newElements=new ArrayList<String>();
				List <String> removedElements=new ArrayList<String>();
								
				// This loop compares each query result with the previous cache elements by URL. A
				// known URL with an unchanged ETag is kept in elements. A known URL with a changed
				// ETag goes into both newElements and removedElements, so its folder is dropped
				// and built again. An unknown URL goes into newElements only.
				for(Result result : results){
					Binding uriBinding = result.getBindingByName("resource");
					String eTag = result.getBindingByName("etag").getLiteral().getContent();
					String uri = null;
					
					//Populate the new collection of query results and determine
					//the elements that have changed or are new.
					if(uriBinding != null){
						uri = uriBinding.getUri();
						AggregateElement element = new AggregateElement(uri, eTag); 
						boolean elementFound = false;
						for(AggregateElement aggregateElement : previousElements){
							if(aggregateElement.getUrl().equals(uri)){
								if(!aggregateElement.getETag().equals(eTag)){
									newElements.add(uri);
									removedElements.add(uri);
								}
								else{
									elements.add(element);
								}
								elementFound = true;
								break;
							}
						}
						
						if(!elementFound)
							newElements.add(uri);
					}
				}
				
				// After this, previousElements holds only the entries not kept unchanged: changed
				// ones and ones missing from the new results. All of them are marked for removal.
				// Changed ones can appear twice in removedElements; the removal loop tolerates
				// that.
				previousElements.removeAll(elements);
				for(AggregateElement element : previousElements){
					removedElements.add(element.getUrl());
				}
				
				// The elements list is extended in place with one element per rebuilt folder. The
				// cache entry built next and the response ETag both come from that list.
				updateFoldersForCache(folders,elements,context,removedElements,newElements,null,results);
				String xmlOutput = FolderUtil.serializeFoldersForGet(folders);
				folderBytes = xmlOutput.getBytes(HttpClientUtil.UTF_8);
				cacheEntry = new AggregateCacheEntry(primaryUrlForCache,
										elements, new FoldersCacheObject(folders, folderBytes, requestTime));
				context.getService(IAggregateCacheService.class)
						.updateResourceContent(AggregateCacheType.FOLDERS_CACHE_TYPE, cacheEntry);
			}
			//The ETag of the response is reconstructed based on the list of
			//elements in the cache entry.
			String eTag = AggregateCacheType.FOLDERS_CACHE_TYPE.calculateAggregateKey(cacheEntry.getAggregateElements());
			if(eTag!=null){
				HttpResponse response = context.getResponse();
				response.setHeader("ETag", eTag);
			}
		}
		return folderBytes;
	}

	/**
	 * Builds the query parameters for the folders query from the request's project.
	 * @param context
	 * @return
	 */
	protected Map<String, String[]> getQueryParamMap(
			IInternalHttpServiceExecutionContext context) {
		Map<String, String[]> queryParamMap = new HashMap<String, String[]>();
		String projectUrl = TagServiceUtil.getProjectUrlFromQueryParameter(context);
		if (projectUrl != null && projectUrl.length() > 0) {
			queryParamMap.put("context", new String[] { projectUrl });
		}
		return queryParamMap;
	}
	
	/**
	 * This holds the built folders together with their serialized bytes, so a hit within the
	 * tolerance window needs no serializing. cacheDate is the request time when the entry was
	 * built.
	 */
	private static class FoldersCacheObject {
		Folders folders;
		byte [] contents;
		Date cacheDate;
		
		public FoldersCacheObject(Folders folders, byte [] contents, Date cacheDate) {
			this.folders = folders;
			this.contents = contents;
			this.cacheDate = cacheDate;
		}
	}

	/**
	 * doGetAllFoldersInBaseline
	 * This retrieves the snapshot of folders within the given URL	 
	 * at the given baseline. We go to the baseline and make a query
	 * directly to the snapshot
	 * @param foldersUrl
	 * @param baselineUrl
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public byte[] doGetAllFoldersInBaseline(String foldersUrl, String baselineUrl, IInternalHttpServiceExecutionContext context) throws Exception{
		Folders folders = null;
		byte[] folderBytes = null;
		SimpleCacheService service = context.getService(SimpleCacheService.class);
		folderBytes = (byte[])service.getResourceContent(SimpleCacheType.INSTANCE,
				foldersUrl, context);
		
		// Only a miss in the simple cache, keyed by foldersUrl, runs the baseline query.
		if (folderBytes == null) {
			boolean baselineInProgress = BaselineStatusUtil.getInstance().isBaselineInProgress(context, baselineUrl);
			String projectUrl = TagServiceUtil.getProjectUrlFromQueryParameter(context);
			//a uri query occurring in the context of a baseline
			String baselineQuery = new StringBuilder("namespace=<").append(Config.getInstance().getRDMFrontSideURL()).append("/")
			.append(RRCConstants.Service.Folders.getName()).append(">")
			.append(TagServiceUtil.projectContextCondition_Start).append(TagServiceUtil.toQueryUri(String.valueOf(projectUrl))).append(TagServiceUtil.projectContextCondition_End)
			.append(" and inBaseline=<").append(TagServiceUtil.toQueryUri(baselineUrl)).append(">").toString();
			QueryResults query = QueryServiceUtil.query(baselineQuery, 
						new String[]{"jazz:resourceLocation"},
						null, context, true);
			if (query.getResults() == null) {
				throw RRSException.newUnexpectedResponseException(query.getReason(), null);
			}
			List<String> historicFolders = new ArrayList<String>();
			for (Result result : query.getResults()) {
				//drop the revision query part of the resource location
				String uri = result.getBindingByName("resourceLocation").getUri();
				// For example, "…/folders/abc?revision=7" becomes "…/folders/abc" before it is
				// mapped to its front-side location.
				int revisionIndex = uri.lastIndexOf('?');
				if (revisionIndex != -1) uri = uri.substring(0, revisionIndex);
				historicFolders.add(context.getService(IServerHelper.class).getFrontSideLocation(uri));
			}
			folders = new Folders();
			//the baseline URL makes the folders be described in the baseline
			updateFoldersForCache(folders,new ArrayList<AggregateElement>(),
					context,new ArrayList<String>(),historicFolders,baselineUrl,null);
			
			folderBytes = FolderUtil.serializeFoldersForGet(folders).getBytes(CharSet.Utf8.toString());
			// Results are cached only once the baseline has finished. A baseline still in progress
			// can change, so it is queried again on each request.
			if (!baselineInProgress) service.updateResourceContent(SimpleCacheType.INSTANCE, new SimpleCacheEntry(foldersUrl, folderBytes));
			
		}
		
		return folderBytes;
	}
	
	/**
	 * updateFoldersForCache
	 * This method manages the update part of the Folders caching
	 * concept.
	 * 
	 * @param folders
	 * @param elements
	 * @param context
	 * @param foldersMarkedForRemoval
	 * @param foldersMarkedForInclusion
	 * @param baseLineURI
	 * @param previousQueryResults
	 * @throws Exception
	 */
	private void updateFoldersForCache(Folders folders, 
									   List<AggregateElement> elements,
									   IInternalHttpServiceExecutionContext context,
									   List<String> foldersMarkedForRemoval,
									   List<String> foldersMarkedForInclusion,
									   String baseLineURI, List<Result> previousQueryResults) throws Exception {
		
		//Delete all folders marked for removal from the List
		//of new folderUrl elements
		List<com.ibm.rdm.fronting.server.common.folder.Folder> foldersCopy = new ArrayList<com.ibm.rdm.fronting.server.common.folder.Folder>();
		foldersCopy.addAll(folders.getFolder());
		
		// Removal searches a snapshot copy so that removing from folders.getFolder() does not
		// disturb the list being iterated. Each URI removes at most one matching folder.
		for(String uri : foldersMarkedForRemoval){
			for(com.ibm.rdm.fronting.server.common.folder.Folder folder : foldersCopy){
				if (uri.equals(folder.getAbout())) {
					folders.getFolder().remove(folder);
					break;
				}
			}
		}
		
		//Split the folders to include into pages of up to 512 URIs
		ArrayList<ArrayList<String>> folderUriPages = new ArrayList<ArrayList<String>>();
		ArrayList<String> folderUris = new ArrayList<String>(512);
		int counter = 0;
		for (String uri : foldersMarkedForInclusion) {
			folderUris.add(uri);
			if (++counter == 512) {
				folderUriPages.add(folderUris);
				folderUris = new ArrayList<String>(512);
				counter = 0;
			}
		}

		if (counter > 0) {
			folderUriPages.add(folderUris);
		}
		
		//used to determine the root folder
		String projectUrl = TagServiceUtil.getProjectUrlFromQueryParameter(context);
		String projectUrlRelativeToFolder = RelativeUriUtil.getRelativeUri(projectUrl, RelativeUriHelper.getFolderUrl());
		HashMap<String, Result> folderQueryResultMap = null;
		
		// When query results are supplied, folders are built straight from their bindings with no
		// describe call. Otherwise each page is described, in the baseline when baseLineURI is
		// set.
		if(previousQueryResults!=null && previousQueryResults.size()>0){
			folderQueryResultMap = new HashMap<String, Result>();
			for(Result res:previousQueryResults){
				folderQueryResultMap.put(res.getBindingByName("resource").getUri(), res);
			}
		}
		
		for (ArrayList<String> folderUriPage: folderUriPages) {
			
			Map<String, DescribeResult> describeMap = null;
			boolean rootFolder = false;
			
			if(folderQueryResultMap!=null){
				
				// Every URI in the page is looked up in the map built from the same results, keyed
				// by the "resource" binding.
				for (String uri : folderUriPage) {
					// Get the data to populate folders
					Folder requestedFolder = new Folder();
					String eTagOfFolder = null;
					
					// Populate the Folder from the query result
					try {
						Result result = folderQueryResultMap.get(uri);
						String title = result.getBindingByName("title").getLiteral().getContent();
						requestedFolder.setTitle(title);

						Binding bindingByName = result.getBindingByName("description");
						if (bindingByName != null) {
							String description = bindingByName.getLiteral().getContent();
							requestedFolder.setDescription(description);
						}

						bindingByName = result.getBindingByName("parent");
						if (bindingByName != null) {
							String parentVal = bindingByName.getUri();
							Parent parent = new Parent();
							String relativeUri = RelativeUriUtil.getRelativeUri(parentVal, RelativeUriHelper.getFolderUrl());
							parent.setResource(relativeUri);
							requestedFolder.setParent(parent);
							// Check root folder
							if (isRootFolder(requestedFolder, projectUrlRelativeToFolder)) {
								rootFolder = true;
							} else {
								rootFolder = false;
							}
						} // Check parent

						requestedFolder.setAbout(uri);
						eTagOfFolder = result.getBindingByName("etag").getLiteral().getContent();
						
					} catch (Exception e) {
						logger.error(NLS.bind("", new String[] { uri }), e);
					}

					if (requestedFolder != null) {
						// check whether the requested folder is root folder
						if (rootFolder) {
							folders.getFolder().add(0, requestedFolder);
						} else {
							folders.getFolder().add(requestedFolder);
						}
						//Build and Add an AggregateElement for use in further uses of cache
						AggregateElement element=new AggregateElement(uri, eTagOfFolder);
						elements.add(element);
					}
				}
				
				
			}else{
				describeMap = QueryServiceUtil.describe(folderUriPage, baseLineURI, context);
				
				// The describe map decides which folders are built. URIs missing from it are not
				// added.
				for (String uri : describeMap.keySet()) {
					// Get the data to populate folders
					Folder requestedFolder = new Folder();
					String eTagOfFolder = null;
					
					// Always retrieve the Folder data from the server
					try {
						DescribeResult describeResult = describeMap.get(uri);
						requestedFolder.setTitle(describeResult
								.getFirstDescribeEntry(
										"title")
								.getValue());
						DescribeEntry firstDescribeEntry = describeResult
								.getFirstDescribeEntry("description");
						if (firstDescribeEntry != null) {
							requestedFolder.setDescription(firstDescribeEntry.getValue());
						}
						
						DescribeEntry parentDescribeEntry = describeResult
								.getFirstDescribeEntry("parent");
						if (parentDescribeEntry != null){
							Parent parent = new Parent();
							
							// In the describe branch the root is recognised by the title alone,
							// and only when a parent entry exists. Folders without a parent keep
							// the rootFolder value left by the previous URI.
							if (requestedFolder.getTitle().equals("root")) {
								rootFolder = true;
							} else {
								rootFolder = false;
							}
							String relativeUri  = RelativeUriUtil
													.getRelativeUri(parentDescribeEntry.getValue(), RelativeUriHelper.getFolderUrl());
							parent.setResource(relativeUri);
							requestedFolder.setParent(parent);
						}
						requestedFolder.setAbout(uri);
						eTagOfFolder = describeResult.getFirstDescribeEntry(
								"etag").getValue();
						
					} catch (Exception e) {
						logger.error(NLS.bind("", new String[] { uri }), e);
					}
					
					if (requestedFolder != null) {
						// check whether the requested folder is root folder
						if (rootFolder) {
							folders.getFolder().add(0, requestedFolder);
						} else {
							folders.getFolder().add(requestedFolder);
						}
						// Build and Add an AggregateElement for use in further
						// uses of cache
						AggregateElement element = new AggregateElement(uri,
								eTagOfFolder);
						elements.add(element);
					}
				}	
			}
}
	}
	
	/**
	 * Returns the serialized parent folder of the given resource.
	 * @param resourceUrl
	 * @param context
	 * @return
	 * @throws Exception 
	 */
	public byte[] doGetParentFolder(String resourceUrl, IInternalHttpServiceExecutionContext context) throws Exception {
		Map<String, String> describe = QueryServiceUtil.describe(resourceUrl, context);
		String parentFolder = null;
		byte[] bytes = null;
		// Returns null when the describe result is missing or has no parent.
		if(describe != null){
			if(describe.get("parent") != null){
				parentFolder = describe.get("parent");
				String resourceId = resourceUrl.substring(resourceUrl.lastIndexOf("/") + 1);
				//Expected Behavior is that we throw a 404 if we have to walk up past the root folder
				if (parentFolder.endsWith(resourceId)) {
					throw new RRSException(ServerMessages.FoldersServiceInternal_1, HttpStatus.SC_NOT_FOUND);
				} 
				//In this part, we will now retrieve the parent folder
				//content and serialize it back to the client. 
				bytes = retrieveAndSerializeFolder(parentFolder, context);		
			}
		}
		return bytes;
	}

	/**
	 * This method abstracts supporting functions of retrieving the folder and
	 * serializing it back so that doGetParentFolder and doGetParentFolderInBaseline
	 * can reuse it. 
	 * @param folderUrl
	 * @param context
	 * @return
	 * @throws Exception
	 */
	protected byte[] retrieveAndSerializeFolder(String folderUrl,
			IInternalHttpServiceExecutionContext context) throws Exception {
		
		byte [] bytes = null;
		String serializedFolder = null;
			
		if (folderUrl != null) {
			IServerHelper serverHelper = context.getService(IServerHelper.class);
			String storageUrl = serverHelper.getStorageLocation(
					context,
					folderUrl);
			Folder folder = (context.getService(IFolderHelper.class)).doGetFolderPojo(folderUrl, context, storageUrl);
			if (folder != null) {
				serializedFolder = FolderUtil.serializeFolder(folder);
				bytes = serializedFolder.getBytes(HttpClientUtil.UTF_8);
			} 
		}
		
		return bytes;
		
	}
	
	
	/**
	 * This method retrieves the "containedResource" query parameter
	 * @param context The context that will be checked as to if it holds
	 * the containedResource query parameter
	 * @return Value of the query parameter. Will be null if the
	 * parameter is not found
	 * @throws RRSException
	 */
	public String getContainedResourceFromQuery(
			IInternalHttpServiceExecutionContext context)
			throws RRSException {
		
		HttpRequest request = context.getRequest();
		String containedResource = null;
		
		Map<String,String[]> params = RequestUtils.getParameterMap(request);
		if (params.containsKey("containedResource")) {
			// if the query param was supplied multiple times, just use the first value
			if (params.get("containedResource").length > 0 ) {
				containedResource = params.get("containedResource")[0];
			}else {
				throw RRSException.newBadRequestParametersException();
			}		
		}
		
		return containedResource;
	}
	
	/**
	 * This method retrieves the "getPathToRoot" from query
	 * 
	 * @param context
	 *            Service Context
	 * @throws RRSException.
	 * @return String
	 */
	public String getPathToRootFromQuery(
			IInternalHttpServiceExecutionContext context) throws RRSException {

		HttpRequest request = context.getRequest();
		String getPathToRoot = null;
		
		Map<String, String[]> params = RequestUtils
				.getParameterMap(request);
		
		if (params.containsKey("getPathToRoot")) {
			// Same rule as containedResource: the first value wins, and an empty value array gives
			// a 400.
			if (params.get("getPathToRoot").length > 0) {
				getPathToRoot = params
						.get("getPathToRoot")[0];
			} else {
				throw RRSException.newBadRequestParametersException();
			}
		}
		return getPathToRoot;
	}
	
	/**
	 * 
	 * This method processes a POST request for a Folder.
	 *
	 */
	public void doPostFolder(InputStream folderContent, HttpResponse response, IInternalHttpServiceExecutionContext context, ProjectContext projectContext) throws Exception {
		doPostFolder(folderContent, response, context, projectContext, null);
	}

	public void doPostFolder(InputStream folderContent, HttpResponse response, IInternalHttpServiceExecutionContext context, ProjectContext projectContext, Map<String,String> customHeaders) throws Exception {
		
		String folderUrl = new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/")
		.append(RRCConstants.Service.Folders.getName()).append("/").toString();
		String contentType = "application/rdf+xml";
		
		//Intercept any attempts to put the Root Folder at an invalid location
		boolean createRoot = false;
		//Pull out the incoming Folder into memory for inspection...
		Folder folder = FolderUtil.deserializeFolder(folderContent);
		// A folder with no parent is refused with the root folder error, because every folder,
		// including the root, must name a parent.
		if(folder.getParent() != null && folder.getParent().getResource()!=null){
			String projectUrl = projectContext.getOwningContextUrl();
			String projectUrlRel = RelativeUriUtil.getRelativeUri(projectUrl, RelativeUriHelper.getFolderUrl());

			// A parent equal to the project, in absolute or relative form, means this request is
			// creating the root folder. It is refused when a root already exists.
			if(projectUrl.equals(folder.getParent().getResource()) || projectUrlRel.equals(folder.getParent().getResource())){
				String rootFolderUrl = this.getRootFolder(projectUrl,context);
				if(rootFolderUrl!=null){
					setRootFolderError(response);
					return;
				}
				createRoot = true;
			}

			String slug = null;
			// The headers map is created when absent so the owning-context header can always be
			// added.
			if(customHeaders==null)
				customHeaders = new HashMap<String, String>();
			
			if(customHeaders!=null && customHeaders.get("Name") != null) {
				slug = customHeaders.get("Name");
			}

			if(customHeaders!=null)
				customHeaders.put("net.galbenia.jfs.owning-context", projectContext.getOwningContext());
			
			
			IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
			
			HttpResponse jfsResponse = httpClient.postResource(new StringBuilder(String.valueOf(Config.getInstance().getJFSStorageUrl()))
				.append(RRCConstants.Service.Folders.getNamespace()).toString(), FolderUtil.serializeFolder(folder), contentType, slug, context.getRequest(), customHeaders);

			// 500 remains the status when storage returns nothing or no Location header.
			int rc = 500; // Delivered as a result of the finally being entered if the jfsResponse is null
		
			try{
				if (jfsResponse != null) {
					if(jfsResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
						throw new UnexpectedResponseException(jfsResponse); 
					}
					if (jfsResponse.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) logger.warn(ServerMessages.FolderHelper_7 + jfsResponse.getStatusLine());
					Header header = jfsResponse.getFirstHeader("Location");
					if (header != null) {
						rc = jfsResponse.getStatusLine().getStatusCode();
						// The new folder's front-side URL reuses the last path segment of the
						// storage Location. For example, ".../folders/xyz" gives folderUrl +
						// "xyz".
						String name = header.getValue().substring(header.getValue().lastIndexOf("/") + 1);
						String frontSideUrl = new StringBuilder(String.valueOf(folderUrl)).append(name).toString();
						
	                    // Copy header information to the response
						HttpClientUtil.setResponseHeaders(response, jfsResponse, frontSideUrl);
						
						//Create the ContainedResources of the folder
						context.getService(IContainedResourcesService.class).createContainedResources(context, frontSideUrl, projectContext, customHeaders);
						
						// The root has the project as its parent, not a folder, so it is not added
						// to any contained-resources list.
						if (!createRoot) {
							// add the folder to its parent's contained resources
							String currParent = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getFolderUrl(),
									                                        folder.getParent().getResource());
							context.getService(IContainedResourcesService.class).addToContainedResources(currParent,
																							 null,
																							 new String[]{RelativeUriUtil.getRelativeUri(frontSideUrl, currParent)},
																							 context, projectContext, customHeaders);
						}
					}
				}
				response.setStatusCode(rc);
			} finally{
				httpClient.finalizeResponse(jfsResponse);
			}
		} else {
			setRootFolderError(response);
		}
	
	}

	/**
	 * doPutFolder
	 *  
	 * This method puts a folder. It is used where we need the ProjectContext (oc value).
	 * 
	 * @param folderUrl The URL of the Folder resource that is being retrieved or modified
	 * @param folderContents The folder contents to put
	 * @param response The response for the modified Folder
	 * @param context The context in which the operation occurs
	 * @param projectContext The ProjectContext of the operation
	 * @throws Exception 
	 */
	@SuppressWarnings("boxing")
	public void doPutFolder(String folderUrl, 
							InputStream folderContents, 
							HttpResponse response, 
							IInternalHttpServiceExecutionContext context, 
							ProjectContext projectContext) throws Exception {

		
		doPutFolder(folderUrl, folderContents, response, context, projectContext, null);
	}

	/**
	 * doPutFolder
	 *  
	 * This method puts a folder. It is used where we need the ProjectContext (oc value).
	 * This differs from the previous call by installing what may be a null list of custom headers.
	 * 
	 * @param folderUrl The URL of the Folder resource that is being retrieved or modified
	 * @param folderContents The folder contents to put
	 * @param response The response for the modified Folder
	 * @param context The context in which the operation occurs
	 * @param projectContext The ProjectContext of the operation
	 * @throws Exception 
	 */
	@SuppressWarnings("boxing")
	public void doPutFolder(String folderUrl, 
							InputStream folderContents, 
							HttpResponse response, 
							IInternalHttpServiceExecutionContext context, 
							ProjectContext projectContext,
							Map<String, String> customHeaders) throws Exception {
		
			Folder newFolder = FolderUtil.deserializeFolder(folderContents, folderUrl);
			// save intended folder parent
			String newParent = newFolder.getParent().getResource();
			
			// do not allow the root folder "parent" to be changed
			String projectUrl = projectContext.getOwningContextUrl();
			// Here only the absolute project URL counts as the root parent. If it is named by any
			// folder other than the existing root, the request gets the root folder error.
			if (newParent.equals(projectUrl)) {
				String rootFolder=getRootFolder(projectUrl, context);
				if (rootFolder.equals(folderUrl)) {
					
				}else {
					setRootFolderError(response);
					return;
				}
			}

			// get current parent
			Folder currFolder = this.doGetFolderPojo(folderUrl, response, context);
			// The current parent is read before the PUT, because the PUT overwrites it.
			if (currFolder == null) return;  // doGetFolderPojo() will have set response to an error

			String currParent = currFolder.getParent().getResource();
			String content = FolderUtil.serializeFolder(newFolder, false);

			String contentType = "application/rdf+xml";
			String storageLocationUrl = this.getLocation(folderUrl);
			
			if(customHeaders==null)
				customHeaders = new HashMap<String, String>();
			customHeaders.put("net.galbenia.jfs.owning-context", projectContext.getOwningContext());
			
			
			IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
			
			HttpResponse jfsResponse = httpClient.putResource(storageLocationUrl, content, contentType, context.getRequest(), customHeaders);

			try {
				if (jfsResponse != null) {
					if(jfsResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
						throw new UnexpectedResponseException(jfsResponse); 
					}
					
					jfsResponse.setHeader("Location", folderUrl);

					//if the parent has changed, update the parent's ContainedResources
					String newParentUrl = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getFolderUrl(), newParent);
					String currParentUrl = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getFolderUrl(), currParent);
					if (!newParentUrl.equals(currParentUrl)) {

						// relative URL of the resource being changed
						String relativeFolderUrl = RelativeUriUtil.getRelativeUri(folderUrl, RelativeUriHelper.getFolderUrl());

						// add to new parent
						context.getService(IContainedResourcesService.class).addToContainedResources(newParentUrl,
								null,
								new String[]{relativeFolderUrl},
								context, projectContext);

						// remove from old parent
						context.getService(IContainedResourcesService.class).removeFromContainedResources(currParentUrl,
								null,
								new String[]{relativeFolderUrl},
								context, projectContext);
					}

					// Copy header information to the response
					
					HttpClientUtil.setResponseHeaders(response, jfsResponse, storageLocationUrl);

					response.setStatusLine(jfsResponse.getStatusLine());

					InputStream responseContent = jfsResponse.getEntity().getContent();
					byte[] responseBytes = StreamUtil.toBytes(responseContent);
					response.setHeader("Content-Length", String.valueOf(responseBytes.length));
					response.setEntity(new ByteArrayEntity(responseBytes));
				} else {
					// When storage returns nothing, the client gets a 500 with a UTF-8 message
					// body.
					response.setStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_INTERNAL_SERVER_ERROR, ServerMessages.FolderServiceUtil_3);
					response.setHeader("Content-Length", String.valueOf(ServerMessages.FolderServiceUtil_3.length()));
					response.setEntity(new StringEntity(ServerMessages.FolderServiceUtil_3, CharSet.Utf8.toString()));
				}
			} finally{
				httpClient.finalizeResponse(jfsResponse);
			}

	}		


	/**
	 * doGetFolder
	 *  
	 * Retrieves the raw folder response from the storage location of the folder.
	 * 
	 * @param folderUrl The URL of the Folder resource being retrieved or modified. It is different than the request URL
	 * @param context The context in which the operation is occuring.
	 * @return
	 * @throws Exception 
	 */
	public HttpResponse doGetFolder(String folderUrl, IInternalHttpServiceExecutionContext context) throws Exception {
		
		
		String storageUrl = this.getLocation(folderUrl);
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		return httpClient.getResource(storageUrl, context.getRequest());
		
	}

	/**
	 * doGetFolderPojo
	 *  
	 * This method gets a Folder POJO for a supplied URL and copies the status and headers
	 * of the storage response to the given response.
	 *  
	 * @param folderUrl
	 * @param response
	 * @param context
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("boxing")
	public Folder doGetFolderPojo(String folderUrl, 
								HttpResponse response, 
								IInternalHttpServiceExecutionContext context) throws Exception {
		
		HttpResponse jfsResponse = this.doGetFolder(folderUrl,context);
		Folder folder = null;
		try {
			// The status and headers of the storage response are copied to the caller's response
			// in both cases. A null return therefore comes with the storage error status already
			// set.
			if (jfsResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream folderContents = jfsResponse.getEntity().getContent();
				
				folder = FolderUtil.deserializeFolder(folderContents, folderUrl);
			} else {
				response.setEntity(new StringEntity(ServerMessages.FolderServiceUtil_3, CharSet.Utf8.toString()));
			}
			
			// Copy header information to the response
			HttpClientUtil.setResponseHeaders(response, jfsResponse, folderUrl);
			
			response.setStatusLine(jfsResponse.getStatusLine());	
		} finally{
			if (jfsResponse != null) { 
				IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
				httpClient.finalizeResponse(jfsResponse); 
			}
		}

		return folder;
		
	}	
	
	/**
	 * doDeleteFolder
	 *  
	 * This method deletes a Folder resource given its URL, removes it from its parent's
	 * contained resources and deletes its own contained resources. 
	 * 
	 * @param folderUrl
	 * @param response
	 * @param context
	 * @param projectContext
	 * @throws Exception
	 */
	@SuppressWarnings("boxing")
	public void doDeleteFolder(String folderUrl, 
							   HttpResponse response, 
							   IInternalHttpServiceExecutionContext context, 
							   ProjectContext projectContext) throws Exception {
		
		// get current parent
		Folder currFolder = this.doGetFolderPojo(folderUrl, response, context);
		// The current parent has to be read before the folder is deleted, because afterwards it
		// can no longer be fetched.
		if (currFolder == null) return;  // doGetFolderPojo() will have set response to an error
		String currParent = currFolder.getParent().getResource();

		String storageUrl = this.getLocation(folderUrl);
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsResponse = httpClient.deleteResource(storageUrl, "*", context.getRequest());	
		
		try {
			// With no storage response, the status is 500 and nothing more is done.
			if (jfsResponse == null) {
				response.setStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_INTERNAL_SERVER_ERROR, ServerMessages.FolderServiceUtil_3);
				response.setEntity(new StringEntity(ServerMessages.FolderServiceUtil_3, CharSet.Utf8.toString()));
				return;
			}
			if (jfsResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new UnexpectedResponseException(jfsResponse); 
			}
			
			// relative URL of the resource being changed
			String relativeFolderUrl = RelativeUriUtil.getRelativeUri(folderUrl, RelativeUriHelper.getFolderUrl());

			// remove from parent's contained resources
			context.getService(IContainedResourcesService.class).removeFromContainedResources(RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getFolderUrl(), currParent),
					null,
					new String[]{relativeFolderUrl},
					context, projectContext);

			// delete this folder's Contained Resources if any
			context.getService(IContainedResourcesService.class).deleteContainedResources(folderUrl, context);
			
			HttpClientUtil.setResponseHeaders(response, jfsResponse, folderUrl);
			
			response.setStatusLine(jfsResponse.getStatusLine());	
		} finally{
			if (jfsResponse != null) {
				httpClient.finalizeResponse(jfsResponse); 
			}
		}
		
	}	

	/**
	 * Gets the JFS Server URL.
	 * @param requestURI
	 * @return
	 */
	private String getLocation(String requestURI){
		String name = this.getLastSegment(requestURI);
		String namespace = RRCConstants.Service.Folders.getNamespace();
		// For example, ".../folders/abc" maps to the storage URL + folders namespace + "/abc".
		// Only the last segment is kept.
		return new StringBuilder(String.valueOf(Config.getInstance().getJFSStorageUrl())).append(namespace).append("/").append(name).toString();
	}

	/**
	 * Builds the front side URL
	 * @param requestURI
	 * @return
	 */
	public String getFrontSideUrl(String requestURI){
		String name = this.getLastSegment(requestURI);
		String namespace = RRCConstants.Service.Folders.getName();
		return new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/").append(namespace).append("/").append(name).toString();
	}
	
	/**
	 * Gets the last segment of a URL
	 * @param requestURI
	 * @return
	 */
	private String getLastSegment(String requestURI) {
		// With no "/" present, lastIndexOf gives -1, so the whole string is returned.
		return requestURI.substring(requestURI.lastIndexOf("/") + 1);
	}	

	public void createRootFolders(IInternalHttpServiceExecutionContext context) throws Exception {
		createRootFolders(context, null);
	}

	public void createRootFolders(IInternalHttpServiceExecutionContext context, Map<String, String> customHeaders) throws Exception{
		List<JFSProjectAreaResource> projects = context.getService(IProjectAreaService.class).getProjectAreas(context);
		for(JFSProjectAreaResource project : projects){
			String projectUrl = project.getUrl();
			createRootFolder(context.getResponse(), context, projectUrl, customHeaders);
		}
	}

	public void createRootFolder(HttpResponse response, IInternalHttpServiceExecutionContext context, String projectUrl) throws Exception {
		createRootFolder(response, context, projectUrl, new HashMap());
	}

	@SuppressWarnings("boxing")
	public void createRootFolder(HttpResponse response, IInternalHttpServiceExecutionContext context, String projectUrl, Map<String,String> customHeaders) throws Exception {
		// Pre-auth is switched on for the lookup and write, and the caller's setting is put back
		// afterwards.
		boolean isPreAuth = context.isPreAuth();
		context.setPreAuth(true);
		// The root folder's name is the project's last URL segment. If a root exists it is
		// overwritten; otherwise a new one is posted with that segment as the Name header.
		String rootFolder=getRootFolder(projectUrl,context);
		
		Folder folder = new Folder();
		Parent parent = new Parent();
		parent.setResource(RelativeUriUtil.getRelativeUri(projectUrl, RelativeUriHelper.getFolderUrl()));
		folder.setDescription("root");
		folder.setParent(parent);
		folder.setTitle("root");
		
		byte[] rootContent = FolderUtil.serializeFolder(folder).getBytes(CharSet.Utf8.toString());
		ProjectContext projectContext = new ProjectContext(projectUrl);
		
		if(customHeaders==null)
			customHeaders = new HashMap<String, String>();
		
		if(rootFolder!=null){
			doPutFolder(rootFolder,
					new ByteArrayInputStream(rootContent),
					response,
					context,
					projectContext,
					customHeaders);
		}else{
			String name = this.getLastSegment(projectUrl);
			customHeaders.put("Name",name);
			doPostFolder(new ByteArrayInputStream(rootContent),
					response,
					context,
					projectContext,
					customHeaders);
		}
		context.setPreAuth(isPreAuth);
	}
	
	
	public String getRootFolder(String projectUrl, IInternalHttpServiceExecutionContext context)
	 throws Exception{
		// The root folder shares its last segment with the project URL, so the project URL maps
		// straight to the root's storage and front-side URLs.
		String rootUrl = this.getLocation(projectUrl);
		String frontSideUrl = this.getFrontSideUrl(projectUrl);
		
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsResponse = null;
		try {
			jfsResponse = httpClient.headResource(rootUrl, context.getRequest());
			// Any status other than 200, including a missing response, means there is no root
			// folder, so null is returned.
			if (jfsResponse == null || jfsResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				frontSideUrl = null;
			}
		} catch(Exception e){
			throw new UnexpectedResponseException(jfsResponse);
		}finally{
			if(jfsResponse != null)
			httpClient.finalizeResponse(jfsResponse);
		}
		return frontSideUrl;
	}

	/**
	 * This method checks if the folder is root folder
	 * 
	 * @param folder
	 *            Folder pojo
	 * @param projectUrlRelativeToFolder
	 *            projectUrl relative to folder
	 * @return boolean. True if folder is root, else false.
	 */
	private boolean isRootFolder(Folder folder, String projectUrlRelativeToFolder) {
		try {
			//Check for the resource title...
			if (folder.getTitle().equals("root")) {
				//Now check for its parent equal to project url
				if ((folder.getParent() != null)
						&& folder.getParent().getResource() != null
						&& folder.getParent().getResource()
								.equals(projectUrlRelativeToFolder)) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			logger.error("Exception occurred while checking whether the folder is root", e);
		}
		return false;
	}	
	
	/**
	 * This method checks if root Folder is valid. If Root Folder url is being modified, item
	 * "parent" would have changed as that is used as a reference to the Project area.
	 * Project part of URL can be modified, for which again "parent" is changed as that is 
	 * used as a reference to the Project area.
	 * @param rootFolder
	 * @param projectUrl
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public boolean isRootFolderValid(String rootFolder, String projectUrl, IInternalHttpServiceExecutionContext context) throws Exception {
		boolean isValid = false;
		// A null root or project URL simply gives false.
		if (rootFolder != null && projectUrl != null) {
			HttpResponse response = null;
			try {
				// get the Root folder.
				response = this.doGetFolder(rootFolder, context);
				
				//make sure response returns with 200 status code
				if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String frontSideUrl = this.getFrontSideUrl(rootFolder);
					Folder folder = FolderUtil.deserializeFolder(response.getEntity().getContent(), frontSideUrl);
					//make sure folder exists
					if (folder != null && folder.getParent() != null) { 
						String currentRelativeProjectUri = folder.getParent().getResource();
						String fullProjectUrl = RelativeUriUtil.resolveRelativeUri(frontSideUrl, currentRelativeProjectUri);
						// The root is valid only if its stored parent resolves to projectUrl and
						// the stored relative form equals the one computed now. A stale relative
						// form therefore fails the check.
						if (projectUrl.equals(fullProjectUrl)) {
							String actualRelativeProjectUri = RelativeUriUtil.getRelativeUri(fullProjectUrl, frontSideUrl);
							if (actualRelativeProjectUri.equals(currentRelativeProjectUri)) {
								isValid = true;
							}
						}								
					}
				}
			}finally{
				if (response != null) { 
					context.getService(IHttpClientWrapperService.class).finalizeResponse(response); 
				}
			}
		}

		return isValid;
	}
	
	public void setRootFolderError(HttpResponse response){
		response.setStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_BAD_REQUEST, ServerMessages.FolderServiceInternal_0);
		try {
			response.setEntity(new StringEntity(ServerMessages.FolderServiceInternal_0,CharSet.Utf8.toString()));
		} catch (UnsupportedEncodingException e) {
		}
	}


	@SuppressWarnings("boxing")
	public byte[] doGetParentFolderInBaseline(String resourceUrl,
			String baselineUrl, IInternalHttpServiceExecutionContext context)
			throws Exception {
		
		//verifies that this resource exists in the baseline
		String revisionedResource = QueryServiceUtil.getResourceRevisionForBaseLine(resourceUrl, baselineUrl, context);

		// A resource with no revision in the baseline gives 404 before any describe call.
		if (revisionedResource == null) {
			//this mean there is no such resource 
			throw new RRSException(
					NLS.bind(ServerMessages.FoldersServiceInternal_17, new String []{resourceUrl, baselineUrl}),
					404); //throw 404 status code when the there is no such folder in the given baseline
		} 
		
		DescribeResult describe = QueryServiceUtil.describe(resourceUrl, baselineUrl, context);
				
		String parentFolder = null;
		byte [] bytes = null;
		if(describe != null){
			//retrieve the parent of the resource if one exists for the resource in the baseline
			if(describe.getFirstDescribeEntry("parent") != null){
				parentFolder = describe.getFirstDescribeEntry("parent").getValue();
				// The parent is also resolved to its revision in the baseline, so the folder
				// returned is the historic one.
				parentFolder = QueryServiceUtil.getResourceRevisionForBaseLine(parentFolder, baselineUrl, context);
				parentFolder = context.getService(IServerHelper.class).getFrontSideLocation(parentFolder);
				//In this part, we will now retrieve the parent folder
				//content and serialize it back to the client.
				bytes = retrieveAndSerializeFolder(parentFolder, context);
							
			}
			
		}
		
		return bytes;
	}	

}
