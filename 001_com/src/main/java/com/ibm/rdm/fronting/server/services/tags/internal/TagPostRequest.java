/*
 * Handles an HTTP POST that applies a tag to the resources listed in the request body. The query
 * must carry a taggedResources parameter; without it, execute rejects the request and
 * checkPermissions checks nothing. checkPermissions and execute share one parsed copy of the body
 * through getTaggedResources, so the body is parsed at most once per request. Each listed resource
 * is tagged in turn. The response keeps only its X-Last-Modified-XSD header and gains a Location
 * header.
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
import com.ibm.rdm.fronting.server.common.tag.TagUtil;
import com.ibm.rdm.fronting.server.common.tag.TaggedResource;
import com.ibm.rdm.fronting.server.common.tag.TaggedResources;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.IArtifactService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.RRSPostRequest;
import com.ibm.rdm.fronting.server.core.nav.BookmarkParams;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.process.permissions.IPermissionsHandler;
import com.ibm.rdm.fronting.server.services.process.permissions.ModifyTagPermissionsHandler;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class TagPostRequest extends RRSPostRequest {

	/**
	 * Parsed request body, cached by getTaggedResources and null until first needed.
	 */
	private TaggedResources taggedResources;
	
	public TagPostRequest(InternalHttpExecutionContext context, TagServiceInternal domainService) {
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
		String strippedURI = requestURI;
		// make sure to strip query parameters out
		if (strippedURI.indexOf("?") > -1) {
			strippedURI = requestURI.substring(0, requestURI.indexOf("?"));
		}
		String requestURIString = RequestUtils.getRequestURI(request);
		Map<String, String> params = RequestUtils.buildQueryParamsMap(requestURIString);
		
		// Only the parameter's presence matters; its value is never read. A POST without it is
		// answered as method not allowed.
		if (!params.containsKey("taggedResources")) {
			throw RRSException.newMethodNotAllowException();
		} else {
			IStorageService storageService = (IStorageService)Activator.getInstance().getService(IStorageService.class);
			// check to see if the base tag folder exists
			storageService.checkForResource(getContext().getStorageParams().setURI(strippedURI));
			
			// Reuses the list parsed in checkPermissions when that ran first.
			if (taggedResources == null){
				taggedResources = getTaggedResources();
			}
			
			ArtifactTagger tagger = (ArtifactTagger)Activator.getInstance().getService(ArtifactTagger.class);	
			// One params object serves every iteration. Only the resource URL changes, so the tag,
			// content type and project context are the same for each resource.
			BookmarkParams tagParams = (BookmarkParams)getContext().getParams().as(BookmarkParams.class);
			tagParams.setContentType(HttpContentTypes.RdfXml.getMimeType());
			tagParams.setProjectContext(new ProjectContext(request).getOwningContextUrl());
			tagParams.setTags(new String[]{strippedURI});
			for (TaggedResource taggedResource: taggedResources.getTaggedResource()){
				tagParams.setResourceURL(taggedResource.getResource());
				tagger.tagResources(tagParams, getContext());
			}
															
			// Removes every header written so far except X-Last-Modified-XSD, so headers set
			// during tagging do not reach the client.
			Header[] responseHeaders = response.getAllHeaders();
			Header[] headers = responseHeaders;
			int length = responseHeaders.length;
			for (int i = 0; i < length; i++) {
				Header header = headers[i];
				if (!"X-Last-Modified-XSD".equals(header.getName())) {
					response.removeHeader(header);
				}
			}

			response.setHeader("Location", requestURI);
		}
		
	}

	@Override
	protected void checkPermissions(InternalHttpExecutionContext context, byte[] bytes) throws Exception {

		String requestURIString = RequestUtils.getRequestURI(getContext().getRequest());
		// The tag URI comes from the request line without its query, while the parameter map is
		// built from the full request URI.
		String tagUri = RequestUtils.getBaseUri(context.getRequest().getRequestLine().getUri(), false);
		Map<String, String> params = RequestUtils.buildQueryParamsMap(requestURIString);
		
		// check for resource tagging vs. folder tagging
		if (params.containsKey("taggedResources")) {
			// check the tag's scope
			IStorageService storageService = (IStorageService) Activator.getInstance().getService(IStorageService.class);
			
			IServiceResponse response = storageService.retrieveResource(context.getStorageParams().setURI(tagUri));
			Model model = (Model) response.getAdapter(Model.class);
			Resource resource = model.getResource(tagUri);
			Statement statement = resource.getProperty(RRMNavigation.scope);
			String scope = null;
			if (statement != null) {
				scope = statement.getString();
			}
			// A missing scope is only logged. The code then runs the per-resource checks as if the
			// tag were not private.
			if (scope == null) {
				logger.warn("Cannot retrieve scope from tag resource");
			} else if (scope.equals(Scope.PRIVATE.value())) {
				// no need to check permissions
				return;
			}
			
			// tagging resources
			if (taggedResources == null){
				taggedResources = getTaggedResources();
			}
			
			for (TaggedResource taggedResource: taggedResources.getTaggedResource()){
				// Body entries may be relative and are resolved against the bookmark URL before
				// the artifact is read. execute passes the unresolved values to the tagger.
				String resourceUri = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getBookmarkUrl(), taggedResource.getResource());
				Model m = initializeModel(getContext(), resourceUri);
				String version = context.getVersion(resourceUri); 
				
				String type = null;
				String process = null;
				Resource r = null;
				// Type is taken from the version resource, or from the plain resource if the
				// version has none. The process area comes from whichever resource was used.
				// Without a model, type, process and r stay null.
				if (m != null) {
					r = m.getResource(version);
				
					Statement s = r.getProperty(RRMType.ofType);
				
					if (s == null) {
						r = m.getResource(resourceUri);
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
				
				// Unlike deletion, the project comes only from the request context, with no
				// fallback lookup.
				IPermissionsHandler handler = new ModifyTagPermissionsHandler(Activator.getInstance(), getContext().getProjectContext(), getContext().getConfiguration(), process, type, r);
				handler.handlePermissions();
			}
		}
	}

	private Model initializeModel(InternalHttpExecutionContext context, String resourceUri) throws Exception {
		ArtifactParams aparams = (ArtifactParams) context.getRestParams().init(new ArtifactParams());
		
		IServiceResponse response = IArtifactService.READ.create((ArtifactParams) aparams.setURI(resourceUri).setConceptUri(resourceUri)).execute();		
		
		return (Model)response.getAdapter(Model.class);
	}

	/**
	 * Returns the cached list after the first call. Casting to an entity-enclosing request assumes
	 * the request carries a body.
	 */
	private TaggedResources getTaggedResources() throws IllegalStateException, IOException {
		if (taggedResources == null){
			HttpEntityEnclosingRequest request = (HttpEntityEnclosingRequest)getContext().getRequest();
			InputStream taggedResourcesContent = request.getEntity().getContent();
			taggedResources = TagUtil.deserializeTaggedResources(taggedResourcesContent);			
		}
		return taggedResources;
	}
	
}
