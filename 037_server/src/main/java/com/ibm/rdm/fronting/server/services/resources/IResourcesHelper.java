/*
 * Declares two operations that prune a Jena RDF model against a project type system within an HTTP
 * request context: attribute values in an artifact model, and attribute links in an object type
 * model.
 */
package com.ibm.rdm.fronting.server.services.resources;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;

public interface IResourcesHelper {
	
	void removeAttributeDefinitionsNotDefinedByObjectType(IInternalHttpServiceExecutionContext httpContext, IProjectTypeSystem projectTypeSystem, Model artifactModel) throws Exception;
	
	void removeNonExistentAttributeDefinitions(IInternalHttpServiceExecutionContext httpContext, IProjectTypeSystem projectTypeSystem, Model objectTypeModel) throws Exception;
	
}
