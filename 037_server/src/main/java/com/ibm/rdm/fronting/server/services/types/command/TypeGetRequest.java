package com.ibm.rdm.fronting.server.services.types.command;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.RRSGetRequest;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.types.internal.ProjectTypeSystem;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;

/**
 * A Get request command for handling the get of type resources. Not intended for RESTful handling
 * of generic resources. Instead provides the means for resolving the mapped type resource (e.g.
 * Resource, Attribute, Traceable) with the project entry that contains it. Updates response headers
 * to contain the correct context for the resource, i.e. project or configuration url.
 */
public class TypeGetRequest extends RRSGetRequest {

	/**
	 * @param httpContext
	 * @param decoratedHandler
	 */
	public TypeGetRequest(IInternalHttpServiceExecutionContext httpContext,
			IInternalDomainService decoratedHandler) {
		super(httpContext, decoratedHandler);
	}

	@Override
	protected void execute() throws Exception {
		IRRSResourceMapping mapping = getRequestUriResourceMapping();
		if(mapping.isRevisioned()){
			handleRevisionedGet(mapping);
		}else{
			handleUnrevisionedGet(mapping);
		}
	}

	/**
	 * Delegates to the get request and parses the returned content into the stored model.
	 * Only processes results that are successful.
	 * @param mapping
	 * @throws Exception
	 */
	private void handleRevisionedGet(IRRSResourceMapping mapping) throws Exception{
		super.execute();
		
		HttpResponse httpResponse = ((IInternalHttpServiceExecutionContext) context).getResponse();
		// Only a 200 body is parsed; any other status leaves STORED_MODEL unset.
		if( httpResponse.getStatusLine().getStatusCode() == 200){
			byte[] content = StreamUtil.toBytes(httpResponse.getEntity().getContent());
			String rrsRequestUri = RequestUtils.getRequestURI(httpContext.getRequest());
			Model model = RRMType.initialiseRRMModel();
			// The query string is removed so that relative URIs in the RDF/XML resolve against the
			// bare resource path.
			String[] split = rrsRequestUri.split("\\?");
			String resourceUriPath = split[0];
			model.read(new ByteArrayInputStream(content), resourceUriPath, "RDF/XML-ABBREV");
			
			httpContext.putObject("STORED_MODEL", model);
		}
	}

	/**
	 * Handles a get to resolve a non-versioned type resource. First resolves the latest 
	 * entry for that type resource and adds the headers contained on that entry to the response.
	 * Updates the content location to reference the fronting mapping of the resource.
	 * 
	 * @param mapping
	 * @throws Exception
	 */
	private void handleUnrevisionedGet(IRRSResourceMapping mapping) throws Exception{
		IInternalHttpServiceExecutionContext context = this.httpContext;
		String typeResourceUri =mapping.getRRSFrontingResourceUrl();
		IProjectTypeSystem projectTypeSystem = getProjectTypeSystem();
		ProjectTypeSystem.TypeAccessor typeAccessor = projectTypeSystem.getCurrentEntryAccessor(typeResourceUri,context);
		
		// No current entry in the type cache is reported as 410 Gone, with no model.
		if(typeAccessor == null){
			context.putObject("HTT_STATUS", 410);
		}else{
			Header[] headers = typeAccessor.getHeaders();
			for(Header header: headers){
				// Content-Location is rewritten to the fronting URL so clients never see the
				// back-end location; other headers are copied as they are.
				if("Content-Location".equals(header.getName())){
					IRRSResourceMapping frontingContentLocation = RequestUtils.getResourceMapping(httpContext, header.getValue()); 
					this.httpContext.getResponse().addHeader(new BasicHeader(header.getName(), frontingContentLocation.getRRSFrontingResourceUrl()));
				}else{
					this.httpContext.getResponse().addHeader(header);
				}
			}
			context.putObject("HTT_STATUS", 200);
			// The model of the cached resource is exposed as it is; it is the same object the
			// cache holds.
			context.putObject("STORED_MODEL", typeAccessor.getResource().getModel());
		}
	}

	@Override
	protected IProjectTypeSystem getProjectTypeSystem() {
		IProjectTypeSystem repoCache = null;
		String requestUriString = RequestUtils.getRequestURI(httpContext.getRequest());
		Map<String, String> queryParams = RequestUtils.buildQueryParamsMap(requestUriString);
		// An explicit resourceContext query parameter overrides the project context of the
		// request.
		String projectUrl = queryParams.get("resourceContext");
		
		try{
            ProjectContext projectContext = projectUrl != null ? new ProjectContext(projectUrl) : getProjectContext();
            IProjectTypeSystemProvider typeSystemProvider = context.getService(IProjectTypeSystemProvider.class);
            repoCache = typeSystemProvider.getProjectTypesystem(projectContext.getOwningContextUrl());
		}catch (Exception e) {
			 // The overridden signature declares no checked exception, so failures are wrapped
			 // unchecked.
			 throw new RuntimeException(e);
		}
		
		return repoCache;
	}

	@Override
	protected void validate() throws Exception {
	}
}
