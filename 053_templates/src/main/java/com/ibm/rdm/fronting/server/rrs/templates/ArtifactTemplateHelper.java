/*
 * Turns source artifacts into template content and stores a finished template.
 * addResourceToTemplate builds a new ArtifactCopyHelper for each call and hands it the template
 * resource, the source URL and an optional pre-read model. persistTemplateModel serialises a Jena
 * model to RDF/XML and creates it as a new resource through the context's JFS services. No state
 * is kept between calls.
 */
package com.ibm.rdm.fronting.server.rrs.templates;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.rrs.templates.internal.ArtifactCopyHelper;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;

public class ArtifactTemplateHelper implements IArtifactTemplateHelper
{

	public ArtifactTemplateHelper()
	{
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.rrs.templates.IArtifactTemplateHelper#addResourceToTemplate(com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext, com.hp.hpl.jena.rdf.model.Resource, java.lang.String, com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem, com.hp.hpl.jena.rdf.model.Model)
	 */
	public void addResourceToTemplate(IInternalHttpServiceExecutionContext httpContext, Resource templateResource,
            String resourceUrl, IProjectTypeSystem projectTypeSystem, Model artifactTemplateModel) throws Exception
	{
	    // The helper binds this request's context and type system, so it is built fresh here
	    // rather than shared across requests.
	    ArtifactCopyHelper copyHelper = new ArtifactCopyHelper(httpContext, projectTypeSystem);
	    copyHelper.retrieveSourceArtifactAndAddToTemplate( templateResource, resourceUrl, artifactTemplateModel);
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.rrs.templates.IArtifactTemplateHelper#persistTemplateModel(com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext, com.hp.hpl.jena.rdf.model.Model, com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping, java.lang.String)
	 */
	public HttpResponse persistTemplateModel(IInternalHttpServiceExecutionContext httpContext,
            Model templateGraphModel, IRRSResourceMapping templatesResourceMapping, String placeHolderUrl) throws Exception
	{
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    // placeHolderUrl serves as the base URI for the RDF/XML output; the whole document is
	    // buffered in memory before the request is sent.
	    templateGraphModel.write(bos, "RDF/XML", placeHolderUrl);
	    
	    // The HttpResponse is returned as is, so checking its status is left to the caller.
	    return httpContext.getJFSServices(null).createResource(
	        templatesResourceMapping, null, HttpContentTypes.RdfXml.getMimeType(), bos.toByteArray());
	}

}
