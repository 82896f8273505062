package com.ibm.rdm.fronting.server.rrs.templates;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;

import org.apache.http.HttpResponse;

/**
 * Builds a template graph from source artifacts and then persists it as a new resource.
 */
public interface IArtifactTemplateHelper
{

	/**
	 * Create a WebArtifactTemplate artifact from the specified Artifact resource by copying the artifact resource
	 * from the source URL, only copying and formatting all of the artifact and link properties from JFS.
	 * 
	 * @param httpContext
	 * @param templateResource
	 * @param resourceUrl
	 * @param projectTypeSystem
	 * @param artifactTemplateModel
	 * @throws Exception
	 */
	public abstract void addResourceToTemplate(IInternalHttpServiceExecutionContext httpContext,
            Resource templateResource, String resourceUrl, IProjectTypeSystem projectTypeSystem, Model artifactTemplateModel)
            throws Exception;

	/**
	 * Serializes templateGraphModel and creates it under templatesResourceMapping. The returned
	 * response carries the creation status, which callers must check.
	 */
	public abstract HttpResponse persistTemplateModel(IInternalHttpServiceExecutionContext httpContext,
            Model templateGraphModel, IRRSResourceMapping templatesResourceMapping, String placeHolderUrl) throws Exception;

}
