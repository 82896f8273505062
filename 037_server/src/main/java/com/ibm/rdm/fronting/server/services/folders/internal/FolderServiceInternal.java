/*
 * Serves folder requests by mapping each front-side folder URL to its storage location and
 * relaying calls to the backing store. GET reads either the folder itself or its
 * contained-resources listing, which can be the revision in a baseline, and rewrites the returned
 * RDF against the front-side base URI. POST first HEADs the folder's storage and then runs the
 * action named by the query string: containedResources, which is also the default, or
 * deleteRecursive. deleteRecursive walks the folder tree depth-first and deletes each contained
 * requirement or its wrapped resource. It then deletes the folders bottom-up, keeps any folder
 * whose subtree still holds content, and answers with a multi-response manifest. DELETE and PUT
 * reject the project's root folder.
 */
package com.ibm.rdm.fronting.server.services.folders.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.ibm.icu.text.MessageFormat;
import com.ibm.rdm.client.api.HTTP;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.folder.ContainedFolder;
import com.ibm.rdm.fronting.server.common.folder.ContainedResource;
import com.ibm.rdm.fronting.server.common.folder.ContainedResources;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.folders.IFolderHelper;
import com.ibm.rdm.fronting.server.services.multiRequest.MultiRequestInfo;
import com.ibm.rdm.fronting.server.services.multiRequest.MultiResponseInfo;
import com.ibm.rdm.fronting.server.services.multiRequest.internal.MultiRequestServiceInternal;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementDeleteRequest;
import com.ibm.rdm.fronting.server.services.wrappedresources.internal.WrappedResourceDeleteRequest;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.IContainedResourcesService;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.eclipse.osgi.util.NLS;

public class FolderServiceInternal extends InternalDomainServiceBase {

    private static Log logger = LogFactory.getLog(FolderServiceInternal.class);
    
    public static Log getLogger() { return logger; };
    
    /**
     * Base type for the POST actions. The default handleAction does nothing, so each registered
     * handler overrides it.
     */
    private static abstract class ActionHandler {
        void handleAction(String requestURI, IInternalHttpServiceExecutionContext context) throws Exception {
        }
    }

    /**
     * Runs when a POST has no query string, and is also registered under the "containedresources"
     * key.
     */
    private static final ActionHandler CONTAINED_RESOURCES_ACTION_HANDLER = new ActionHandler() {
        void handleAction(String requestURI, IInternalHttpServiceExecutionContext context) throws Exception {
            context.getService(IFolderHelper.class).doPostContainedResources(requestURI, context);
        }
    };

    /**
     * Keys are stored lower-cased and doPostInternal lower-cases the query string before lookup,
     * so names match without regard to case. For example, "?DeleteRecursive" finds the
     * deleteRecursive handler. The whole query string must equal a key, so "?deleteRecursive&x=1"
     * finds nothing and is rejected as a bad request.
     */
    private Map<String, ActionHandler> actionHandlers = new HashMap<String, ActionHandler>();
    {
        actionHandlers.put("containedResources".toLowerCase(), CONTAINED_RESOURCES_ACTION_HANDLER);
        actionHandlers.put("deleteRecursive".toLowerCase(), new ActionHandler() {
            
            // A visited folder node. The parent link lets a failed delete mark the folder's whole
            // ancestor chain, up to the requested folder, as preserved.
            class Folder {
                String url;
                Folder parent;
                public Folder(String url, Folder parent) {
                    super();
                    this.url = url;
                    this.parent = parent;
                }
            }
            
            // Deletes the folder tree under requestURI in two passes. The first pass visits every
            // folder and deletes its resources; the second deletes the folders that ended up
            // empty. Each delete's response is collected into the manifest written to the caller's
            // response.
            void handleAction(String requestURI, IInternalHttpServiceExecutionContext context) throws Exception {
                String projectUrl = context.getService(IProjectAreaService.class).getProjectForResource(requestURI, context);
                
                // The root check only happens when a project is found for the resource; with a
                // null project no folder counts as root.
                if (projectUrl != null && requestURI.equals(getRootFolder(projectUrl, context))) {
                    throw RRSException.newBadRequestException(FoldersServiceInternal.ROOT_FOLDER_OPERATION_INVALID);    
                }
                
                // delete all requirements and wrapped resources
                
                List<MultiResponseInfo> multiResponses = new ArrayList<MultiResponseInfo>();
                
                // recurse through folders to delete
                
                List<Folder> foldersToProcess = new ArrayList<Folder>();
                // URLs of folders that, at some depth, hold a resource whose delete did not return
                // 200. None of these folders is deleted.
                Set<String> foldersToPreserve = new HashSet<String>();
                // Folders in visit order. A child is pushed only after its parent has been popped
                // and added here, so a parent always comes before its descendants.
                List<String> allFolders = new ArrayList<String>();
                
                foldersToProcess.add(new Folder(requestURI, null));
                
                while (!foldersToProcess.isEmpty()) {
                    // Taking from the end makes the list a stack, so the traversal is depth-first.
                    Folder folder = foldersToProcess.remove(foldersToProcess.size()-1);
                    
                    allFolders.add(folder.url);
    
                    // deletes all requirements and wrapped resources in the folder
                    IContainedResourcesService containedResourcesService = context.getService(IContainedResourcesService.class); 
                    ContainedResources containedResources = containedResourcesService.getContainedResources(folder.url, new String[1], context);
                    
                    for (ContainedFolder subFolder: containedResources.getContainedFolder()) {
                        // Child folder references are resolved against the folder base URL and
                        // linked to the current folder as their parent.
                        foldersToProcess.add(new Folder(RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getFolderUrl(),subFolder.getResource()), folder));
                    }
                    // Stays true for a folder with no resources, so an empty folder is deleted
                    // unless a descendant fails.
                    boolean allResourcesDeleted = true;
                    List<ContainedResource> resources = containedResources.getContainedResource(); 
                    if( !resources.isEmpty() ){
                        // Maps a resolved requirement URL to its wrapped resource URL. A resource
                        // missing from this map is deleted as a plain requirement.
                        Map<String,String> wrappedResourceUrls = new HashMap<String,String>();

                        StringBuffer query = new StringBuffer();
                        /* the list returned by getContainedResources can be of any size, so the query
                         * is split into several queries to keep each request URI short
                         */
                        List<String> queries = new ArrayList<String>();
                        // A single resource is queried as "resource=<url>". Several resources go
                        // into "resource in [<a>,<b>,...]" lists of at most 501 entries each.
                        if(1 != resources.size()){
                            int counter = 0;
                            query.append("resource in [");

                            Iterator<ContainedResource> iter = resources.iterator();
                            while(iter.hasNext()){
                                ++counter;
                                query.append("<");
                                query.append(RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getRequirementUrl(), iter.next().getResource()));
                                query.append(">");
                                // The comma is written only between entries of one chunk. None
                                // follows the last resource overall or the 501st entry of a chunk.
                                if (iter.hasNext() && counter <= 500){
                                    query.append(",");
                                }
                                // The chunk closes once the counter reaches 501. With 600
                                // resources, for example, the first chunk takes 501 and the second
                                // takes 99, and the second is added after the loop.
                                if (counter > 500){
                                    counter = 0;
                                    query.append("]");
                                    queries.add(query.toString());
                                    query.setLength(0);
                                    query.append("resource in [");
                                }
                            }
                            query.append("]");
                            // A counter of zero means the last resource closed a full chunk inside
                            // the loop. The empty trailing "resource in []" is then dropped, so
                            // exactly 501 resources give one query.
                            if(0 != counter){
                                queries.add(query.toString());
                            }

                        }else{
                            query.append("resource=<");
                            query.append(RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getRequirementUrl(), resources.get(0).getResource()));
                            query.append(">");
                            queries.add(query.toString());
                        }

                        for(String q : queries){
                            // Asks only for rm:wrappedResourceURI. Each result row binds
                            // "resource" to the requirement and "wrappedResourceURI" to its
                            // wrapped resource.
                            QueryResults queryResults = QueryServiceUtil.query(q.toString(), 
                                    new String[] {"rm:wrappedResourceURI"}, 
                                    new String[] {"rm=" + XmlNamespaces.RRS30.getURL()}, context, true);

                            for (Iterator<Result> iterator = queryResults.getResults().iterator(); iterator.hasNext();) {
                                Result result = iterator.next();
                                // The key is the query's resource URI. The lookup below uses the
                                // same resolved requirement URL, so both must be in the same form
                                // for the wrapped case to be found.
                                wrappedResourceUrls.put(result.getBindingByName("resource").getUri(), result.getBindingByName("wrappedResourceURI").getUri());
                            }
                        }

                        for (Iterator<ContainedResource> iterator = resources.iterator(); iterator.hasNext();) {
                            ContainedResource containedResource = iterator.next();
                            ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
                            // delete the requirement/wrappedResource
                            String resourceUrl = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getRequirementUrl(), containedResource.getResource());
                            
                            String wrappedResourceUrl = wrappedResourceUrls.get(resourceUrl);
                            // Each delete gets its own context. The target is the wrapped resource
                            // URL when one is known and the requirement URL otherwise, and the
                            // command type is chosen by the same test.
                            IInternalHttpServiceExecutionContext commandContext = newDeleteContext(context, projectUrl,
                                    wrappedResourceUrl == null ? resourceUrl : wrappedResourceUrl);
                            IRRSServiceCommand deleteCommand = wrappedResourceUrl == null ? RequirementDeleteRequest
                                    .create(commandContext, FolderServiceInternal.this) : WrappedResourceDeleteRequest
                                    .create(commandContext, FolderServiceInternal.this);
                            // runDelete turns an RRSException into a status on this context's
                            // response, so the loop goes on to the next resource.
                            runDelete(commandRunner, deleteCommand, commandContext, resourceUrl);
                            multiResponses.add(new MultiResponseInfo(commandContext.getResponse(),
                                    new MultiRequestInfo(resourceUrl, HTTP.Method.DELETE.toString())));
                            // Any status other than 200 marks this folder as not fully emptied.
                            allResourcesDeleted = allResourcesDeleted && 200 == commandContext.getResponse().getStatusLine().getStatusCode();
                            // When a wrapped resource was deleted, the same response is recorded a
                            // second time under its URL, so the manifest lists both the
                            // requirement and the wrapped resource.
                            if (wrappedResourceUrl != null) {
                                multiResponses.add(new MultiResponseInfo(commandContext.getResponse(),
                                        new MultiRequestInfo(wrappedResourceUrl, HTTP.Method.DELETE.toString())));
                            }
                        }
                    }
                    // Marks this folder and every ancestor up to the requested folder. Sibling
                    // subtrees are not affected.
                    if (!allResourcesDeleted) {
                        Folder folderToPreserve = folder;
                        while (folderToPreserve != null) {
                            foldersToPreserve.add(folderToPreserve.url);
                            folderToPreserve = folderToPreserve.parent;
                        }
                    }
                }
                
                // delete all the folders, skipping any folder where content, at any level, could not be deleted
                for (int i = allFolders.size() - 1; i >= 0; i--) {
                    String folderUri = allFolders.get(i);
                    // Folders are deleted in reverse visit order, so a subfolder goes before its
                    // parent. A failure is recorded in the manifest and the remaining folder
                    // deletes still run.
                    if (!foldersToPreserve.contains(folderUri)) {
                        ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
                        
                        IInternalHttpServiceExecutionContext commandContext = newDeleteContext(context, projectUrl, folderUri);
                        IRRSServiceCommand deleteCommand = FolderDeleteRequest.create(commandContext, FolderServiceInternal.this);
                        // The folder delete's own status does not feed into foldersToPreserve.
                        // Only failures of resource deletes stop a folder from being deleted.
                        runDelete(commandRunner, deleteCommand, commandContext, folderUri);
                        multiResponses.add(new MultiResponseInfo(commandContext.getResponse(),
                                new MultiRequestInfo(folderUri, HTTP.Method.DELETE.toString())));
                    }
                }
               
                // The manifest lists resource deletes first and then folder deletes, in the order
                // they ran. Only the headers and the body are set here, not the status.
                StringBuilder responseString = MultiRequestServiceInternal.buildMultiResponseManifest(multiResponses);
                StringEntity entity = new StringEntity(responseString.toString(), CharSet.Utf8.toString());
                context.getResponse().setHeader("Content-Length", String.valueOf(entity.getContentLength())); //$NON-NLS-1$
                context.getResponse().setHeader("Content-Type", HttpContentTypes.RdfXml.getMimeType()); //$NON-NLS-1$
                context.getResponse().setEntity(entity);
            }

            /**
             * Runs one sub-delete. An RRSException is logged and its status and message are put
             * on the command's response, so the caller records it and goes on.
             */
            private void runDelete(ICommandRunnerService commandRunner, IRRSServiceCommand deleteCommand,
                    IInternalHttpServiceExecutionContext commandContext, String url) throws Exception {
                try{
                    commandRunner.runCommand(deleteCommand);
                }catch(RRSException e){
                    // The logged status is the one on the command response before it is
                    // overwritten with the exception's error code below.
                    logger.error(NLS.bind(ServerMessages.FolderServiceInternal_7, new String[]{url, Integer.toString(commandContext.getResponse().getStatusLine().getStatusCode())}), e); //$NON-NLS-1$

                    commandContext.getResponse().setStatusCode(e.getErrorCode());
                    // An empty or null exception message leaves the existing reason phrase in
                    // place.
                    if( null != e.getMessage() && 0 != e.getMessage().length() ){
                        commandContext.getResponse().setReasonPhrase(e.getMessage());
                    }
                }
            }

            // Builds a separate delete context that reuses the caller's access token and
            // correlation id and carries the project URL as the owning-context header. Callers
            // read the command's outcome from this context's response.
            private IInternalHttpServiceExecutionContext newDeleteContext(IInternalHttpServiceExecutionContext context, String projectUrl,
                    String resourceUrl) throws Exception {
                IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("net.galbenia.jfs.owning-context", projectUrl);

                return internalExecutionService.createCommandContextForDelete(
                        internalExecutionService.getAccessTokenFromRequest(context.getRequest()), null,
                        resourceUrl, headers, internalExecutionService.getCorrelationIdFromRequest(context.getRequest()));
            }
        });
    }
    
    @Override
    protected RRCConstants.Service getServiceInfo(String requestURI) {
        // Every request URI handled here maps to the Folders service.
        return RRCConstants.Service.Folders;
    }

    @Override
    public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception {
        // Deletes only the one folder, with a FolderDeleteRequest run directly on the incoming
        // context. It does not go through the command runner or walk the tree.
        String requestURI = RequestUtils.getRequestURI(context.getRequest());
        String projectUrl = context.getService(IProjectAreaService.class).getProjectForResource(requestURI, context);
        if (projectUrl != null && requestURI.equals(getRootFolder(projectUrl, context))) {
            throw RRSException.newBadRequestException(FoldersServiceInternal.ROOT_FOLDER_OPERATION_INVALID);    
        }
        
        IRRSServiceCommand deleteRequest = FolderDeleteRequest.create(context, this);
        deleteRequest.call();
    }

    @Override
    public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {
        // A request that isFolderGet does not accept is served from the contained-resources
        // listing instead of the folder itself.
        boolean containedResources = !context.getService(IFolderHelper.class).isFolderGet(context.getRequest());
        String requestURI = RequestUtils.getRequestURI(context.getRequest());
        String storageUri = null; 
        String inBaseline = context.getService(IFolderHelper.class).getInBaseline(context);
        if (containedResources) {
            String strippedRequestURI = requestURI;
            // The query string is stripped before the contained-resources lookup. The plain folder
            // path passes the full requestURI to getStorageLocation.
            if (strippedRequestURI.indexOf("?") > -1) {
                strippedRequestURI = strippedRequestURI.substring(0,strippedRequestURI.indexOf("?"));
            }
            
            // With a baseline, the listing's front-side location is mapped to its revision in that
            // baseline and then to that revision's storage. When no revision is found the response
            // is 404.
            if( inBaseline != null ){
                // Look up the revision of the contained resources in the baseline and use its storage location
                storageUri = context.getService(IContainedResourcesService.class).getContainedResourcesFrontsideLocation(strippedRequestURI);
                String revisionStorageUrl = QueryServiceUtil.getResourceRevisionForBaseLine(storageUri, inBaseline, context);
                if( null == revisionStorageUrl ){
                    throw new RRSException(NLS.bind(ServerMessages.FolderServiceInternal_1, new String[] {storageUri}), HttpServletResponse.SC_NOT_FOUND);
                }
                storageUri = context.getService(IContainedResourcesService.class).getContainedResourcesStorageLocation(revisionStorageUrl);
            }else{
                storageUri = context.getService(IContainedResourcesService.class).getContainedResourcesStorageLocation(strippedRequestURI);
            }
        } else {
            storageUri = getStorageLocation(context, requestURI);
        }
        
        IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
        HttpResponse jfsResponse = httpClient.getResource(storageUri, context.getRequest());
        // A 200 body is rewritten, a 304 passes its headers through, and any other status raises
        // UnexpectedResponseException. The finally block releases the backing response in every
        // case.
        try {
            if(HttpServletResponse.SC_OK == jfsResponse.getStatusLine().getStatusCode()){
                // Get the content
                InputStream content = jfsResponse.getEntity().getContent();
                String aboutUri = RequestUtils.getBaseUri(context, false);
                
                // Parsing against the front-side base URI resolves relative references in the
                // stored RDF to front-side URLs.
                Model folderModel = RRS30.createModel().read(content /*in*/, aboutUri /*aboutUri*/);
                
                RDFWriter writer = folderModel.getWriter("RDF/XML-ABBREV");   //$NON-NLS-1$
                // Jena's relativeURIs setting of "same-document" keeps same-document references
                // relative when the model is written out.
                writer.setProperty("relativeURIs", "same-document"); //$NON-NLS-1$ //$NON-NLS-2$
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                writer.write(folderModel, bos, aboutUri);
                // The rewritten RDF is buffered fully in memory and served from a byte array.
                BasicHttpEntity outEntity = new BasicHttpEntity();
                context.getResponse().setEntity(outEntity);
                outEntity.setContent(new ByteArrayInputStream(bos.toByteArray()));
                
                HttpClientUtil.setResponseHeaders(context.getResponse(), jfsResponse, aboutUri);
                context.getResponse().setStatusLine(jfsResponse.getStatusLine());
            }else if(HttpServletResponse.SC_NOT_MODIFIED ==  jfsResponse.getStatusLine().getStatusCode()) {
                // On 304 the headers are rewritten against requestURI, while a 200 uses the base
                // URI.
                HttpClientUtil.setResponseHeaders(context.getResponse(), jfsResponse, requestURI );
                context.getResponse().setStatusLine(jfsResponse.getStatusLine());
            }else{
                throw new UnexpectedResponseException(jfsResponse);
            }                       
        } finally {
            httpClient.finalizeResponse(jfsResponse );
        }
    }

    @Override
    public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception {
        super.doHeadInternal(context);
    }

    @Override
    public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
        String requestURI = RequestUtils.getRequestURI(context.getRequest());
        
        ActionHandler actionHandler = null;
        int queryIndex = requestURI.indexOf("?");
        if (queryIndex > -1) {
            actionHandler = this.actionHandlers.get(requestURI.substring(queryIndex + 1).toLowerCase());
            if (actionHandler == null) {
                throw RRSException.newBadRequestException(MessageFormat.format(ServerMessages.FolderServiceInternal_6, new Object[] { requestURI }));
            }
            requestURI = requestURI.substring(0,queryIndex);
        } else {
            actionHandler = CONTAINED_RESOURCES_ACTION_HANDLER;
        }
        
        IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
        
        // HEAD the storage location of the folder
        String folderStorageUri = getStorageLocation(context, requestURI);
        HttpResponse jfsResponse = null;
        jfsResponse = httpClient.headResource(folderStorageUri, context.getRequest());
        
        try{
            if(jfsResponse != null && jfsResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK){
                int rc = jfsResponse.getStatusLine().getStatusCode();
                context.getResponse().setStatusLine(jfsResponse.getStatusLine());
                // Point the response headers back at the front-side folder URL
                Header header = jfsResponse.getFirstHeader("Content-Location");
                if(header != null){
                    // The last path segment of Content-Location is appended to the front-side URI.
                    // For a value ending in "/x", for example, the headers point at requestURI +
                    // "x".
                    String name = header.getValue().substring(header.getValue().lastIndexOf("/")+1);
                    String frontURL = requestURI + name;
                    HttpClientUtil.setResponseHeaders(context.getResponse(), jfsResponse, frontURL);
                }
                if(HttpServletResponse.SC_OK == rc){
                    // The handler runs while the HEAD response is still open; that response is
                    // released in the finally block after the handler returns.
                    actionHandler.handleAction(requestURI, context);
                }
                
            }else{
                throw new UnexpectedResponseException(jfsResponse);
            }
        }finally {
            httpClient.finalizeResponse(jfsResponse);
        }
    }
    

    @Override
    public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {
        String requestURI = RequestUtils.getRequestURI(context.getRequest());
        // The project comes from the request context, not from the resource as in DELETE, and the
        // root check here applies even when it is null.
        String projectUrl = context.getService(IProjectAreaService.class).getProjectForContext(context.getRequest());
        
        
        if(requestURI.equals(getRootFolder(projectUrl, context))){
            //Root folder for a project area can not be modified
            throw RRSException.newBadRequestException(ServerMessages.FolderServiceInternal_0);
        }
        
        String rootFolderUrl = getRootFolder(projectUrl, context);
        
        String storageLocationUrl = getStorageLocation(context, requestURI);
        
        
        // The helper gets the folder's storage location and the project's root folder URL together
        // with the request.
        context.getService(IFolderHelper.class).doPutFolder(requestURI, context, storageLocationUrl, projectUrl, rootFolderUrl );
    }

    /**
     * Returns the front-side location of the root folder of the project
     */
    private String getRootFolder(String projectUrl, IInternalHttpServiceExecutionContext context) throws Exception {
        // Derived from the project URL alone; the context is not consulted.
        return getFrontSideLocation(projectUrl);
    }

    @Override
    public boolean requiresLicenseCheck() {
        // Every folder request requires a license check.
        return true;
    }

}
