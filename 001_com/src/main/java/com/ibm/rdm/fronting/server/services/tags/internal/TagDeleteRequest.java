/*
 * Handles an HTTP DELETE on a tag URI in one of two modes. If the request query names a tagged
 * resource, that resource is untagged through ArtifactTagger; otherwise the tag's own storage
 * resource is deleted. checkPermissions and execute share the lazily resolved tagged resource.
 * When checkPermissions has run, execute skips its storage existence check for the tag. For
 * untagging, private tags need no permission check. Other tags are checked against the artifact's
 * type and process area, which are read through the artifact service.
 */
package com.ibm.rdm.fronting.server.services.tags.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMNavigation;
import com.ibm.rdm.fronting.server.common.jena.core.RRMOperation;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.IArtifactService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.RRSDeleteRequest;
import com.ibm.rdm.fronting.server.core.nav.BookmarkParams;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.process.permissions.IPermissionsHandler;
import com.ibm.rdm.fronting.server.services.process.permissions.ModifyTagPermissionsHandler;
import com.ibm.rdm.fronting.server.services.tags.ITagHelper;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;

public class TagDeleteRequest extends RRSDeleteRequest {

	/**
	 * Resource to untag, resolved from the request query by whichever of checkPermissions or
	 * execute runs first. Null means the tag itself is deleted.
	 */
	String taggedResource;
	
	/**
	 * Set by checkPermissions. When true, execute skips its own existence check for the tag.
	 */
	private boolean checkedPermissions = false;
	
	public TagDeleteRequest(InternalHttpExecutionContext context) {
		super(context);
	}

	@Override
	public RRCConstants.Service getServiceInfo() {
		return RRCConstants.Service.Tags;
	}

	@Override
	protected void execute() throws Exception {
		HttpRequest request = getContext().getRequest();
		HttpResponse response = getContext().getResponse();
		
		String requestURI = RequestUtils.getRequestURI(request);

		if (taggedResource == null){
			// find the resource being tagged
			taggedResource = ((ITagHelper)Activator.getInstance().getService(ITagHelper.class)).getTaggedResourceFromQuery(getContext());
		}
		
		IStorageService storage = (IStorageService)Activator.getInstance().getService(IStorageService.class);
		StorageParams param = getContext().getStorageParams();
		param.setPlaceholder(null);
		StorageParams storageParams = param;
		// Without a tagged resource the tag itself is deleted, otherwise the resource is untagged
		if (taggedResource == null){			
			ProjectContext projectContext = new ProjectContext(request);
			if (projectContext.getOwningContext() == null){
				IProjectAreaService inProcessService = (IProjectAreaService)Activator.getInstance().getService(IProjectAreaService.class);
				projectContext = new ProjectContext(inProcessService.getProjectForResource(requestURI, getContext().getRestParams()));
			}			
			// The query is dropped before mapping to storage: a request URI ending in tags/t1?a=b
			// maps from tags/t1.
			String storageLocation = RRCConstants.Service.Tags.getStorageLocation(requestURI.split("\\?")[0]);
			// If-Match * makes the delete require only that the resource exists, not any
			// particular ETag.
			storageParams.setIfMatches("*");
			storage.deleteResource(storageParams.setURI(storageLocation));
		}else{
			String strippedRequestURI = requestURI;
			// Everything from the first question mark on is removed, so the tag URI matches the
			// stored tag and not the request's query.
			if (strippedRequestURI.indexOf("?") > -1) {
				strippedRequestURI = strippedRequestURI.substring(0, strippedRequestURI.indexOf("?"));
			}
			
			// check that the tag exists in storage
			if (!checkedPermissions) {
				String folderStorageUri = RRCConstants.Service.Tags.getStorageLocation(strippedRequestURI);
				storage.checkForResource(storageParams.setURI(folderStorageUri));
			}
			
			ArtifactTagger tagger = (ArtifactTagger)Activator.getInstance().getService(ArtifactTagger.class);
			BookmarkParams bookmarkParams = (BookmarkParams)getContext().getParams().as(BookmarkParams.class);
			bookmarkParams.setContentType(HttpContentTypes.RdfXml.getMimeType());
			// The query-free tag URI is removed from the tagged resource named in the query.
			bookmarkParams.setTags(new String[]{strippedRequestURI});
			bookmarkParams.setResourceURL(taggedResource);
			tagger.untagResources(bookmarkParams, getContext());
			// Location echoes the full request URI, including its query.
			response.setStatusLine(HttpVersion.HTTP_1_1, 200);
			response.setHeader("Location", requestURI);
		}
	}

	@Override
	protected void checkPermissions(InternalHttpExecutionContext context, byte[] bytes) throws Exception {
		checkedPermissions = true;
		
		// check for resource removal vs. untagging
		if (taggedResource == null) {
			// find the resource being tagged
			taggedResource = ((ITagHelper)Activator.getInstance().getService(ITagHelper.class)).getTaggedResourceFromQuery(getContext());
		}
		
		if (taggedResource == null) {
			// resource removal
			super.checkPermissions(context, bytes);
		} else {
			// check the tag's scope
			String tagUri = RequestUtils.getBaseUri(context.getRequest().getRequestLine().getUri(), false);
			IStorageService storageService = (IStorageService) Activator.getInstance().getService(IStorageService.class);
			
			IServiceResponse response = storageService.retrieveResource(context.getStorageParams().setURI(tagUri));
			Model model = (Model) response.getAdapter(Model.class);
			Resource resource = model.getResource(tagUri);
			Statement statement = resource.getProperty(RRMNavigation.scope);
			String scope = null;
			if (statement != null) {
				scope = statement.getString();
			}
			if (scope == null) {
				logger.warn("Cannot retrieve scope from tag resource");
			} else if (scope.equals(Scope.PRIVATE.value())) {
				// no need to check permissions
				return;
			}
			
			// untagging resource
			Model m = initializeModel(getContext(), taggedResource);
			// The artifact is looked up by its version URI first, and by its plain URI if that
			// resource has no type. The process area is read from whichever resource was chosen.
			// If no model was returned, type, process and r all stay null.
			String version = context.getVersion(taggedResource); 
			
			String type = null;
			String process = null;
			Resource r = null;
			if (m != null) {
				r = m.getResource(version);
				
				// get the type from the artifact metadata
				Statement s = r.getProperty(RRMType.ofType);
				
				if (s == null) {
					r = m.getResource(taggedResource);
					s = r.getProperty(RRMType.ofType);
				}
				
				if (s != null) {
					type = s.getResource().getURI();
				}
			 
				s = r.getProperty(RRMOperation.processArea);
				if (s != null) {
					process = s.getResource().getURI();
				}
			}
			
			// Uses the project from the request context and asks the project area service only
			// when none is set.
			String project = getContext().getProjectContext();
			if (project == null) {
				project = ((IProjectAreaService)Activator.getInstance().getService(IProjectAreaService.class)).getProjectForResource(taggedResource, context.getRestParams());
			}
			
			IPermissionsHandler handler = new ModifyTagPermissionsHandler(Activator.getInstance(), project, getContext().getConfiguration(), process, type, r);
			handler.handlePermissions();
		}
	}
	
	/**
	 * Reads the artifact with both URI and concept URI set to the same value, and returns the
	 * Model the response adapts to. Callers handle a null model.
	 */
	private Model initializeModel(InternalHttpExecutionContext context, String resourceUri) throws Exception {
		ArtifactParams aparams = (ArtifactParams) context.getRestParams().init(new ArtifactParams());
		
		IServiceResponse response = IArtifactService.READ.create((ArtifactParams) aparams.setURI(resourceUri).setConceptUri(resourceUri)).execute();		
		
		return (Model)response.getAdapter(Model.class);
	}
	
}
