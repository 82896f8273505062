package com.ibm.rdm.fronting.server.services.types;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.types.internal.ProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.internal.ProjectTypesFeed;

import java.util.List;
import java.util.Set;

import org.apache.http.Header;

/**
 * Type system of a project: attribute definitions, attribute types, link types and the cache of type resources.
 */
public interface IProjectTypeSystem {

	/**
	 * Reports whether the given attribute URI is one of the system attributes of this project's
	 * type system.
	 */
	public abstract boolean isSystemAttribute(String uri, IInternalHttpServiceExecutionContext context) throws Exception;

	public abstract boolean isJfsIndexProperty(String uri, IInternalHttpServiceExecutionContext context) throws Exception;

	public abstract String getProjectUrl();

	/**
	 * Reports whether the link type URI is known to this project's type system.
	 */
	public abstract boolean containsLinkType(String linkType, IInternalHttpServiceExecutionContext context) throws Exception;

	public abstract Resource getTypeSystemResourceByWellKnownUri(String uri, IInternalHttpServiceExecutionContext context)
			throws Exception;

	public abstract Resource getWellKnownAttributeDefinition(
			RRMType.WellKnownAttributeDefinition attributeDefinition, IInternalHttpServiceExecutionContext handlerContext)
			throws Exception;

	public abstract Resource getWellKnownAttributeType(RRMType.WellKnownAttributeType attributeType,
			IInternalHttpServiceExecutionContext context) throws Exception;



	public abstract Resource getWellKnownArtifactFormat(RRMType.ArtifactFormats wellKnownMime, IInternalHttpServiceExecutionContext serviceContext)
			throws Exception;

	/**
	 * return the attributeType for the requested attribute definition
	 * @param httpContext 
	 * @param attributeDefinitionUri
	 * @return
	 */
	public abstract Resource getAttributeType(IInternalHttpServiceExecutionContext httpContext, String attributeDefinitionUri) throws Exception;

	/**
	 * Looks up the attribute definition resource for the URI, or null when none is available.
	 */
	public abstract Resource getAttributeDefinition(IInternalHttpServiceExecutionContext httpContext, String uri) throws Exception;

	/**
	 * Assumes that the ranges are never overloaded by attribute defs
	 * @param httpContext
	 * @param uri The RRS mapping of a project attribute
	 * @return
	 * @throws Exception 
	 */
	public Resource getAttributeTypeFromAttributeDefinitionRange(IInternalHttpServiceExecutionContext httpContext, String uri) throws Exception ;

	/**
	 * Works out the well-known attribute type from a model that holds the type; the Resource
	 * overload below works from a single resource.
	 */
	public abstract RRMType.WellKnownAttributeType getWellKnownAttributeType(IInternalHttpServiceExecutionContext httpContext, IInternalDomainService decorated, Model model)
			throws Exception;

	public abstract RRMType.WellKnownAttributeType getWellKnownAttributeType(IInternalHttpServiceExecutionContext httpContext, IInternalDomainService decorated, Resource objResource)
			throws Exception;

	/**
	 * 
	 * Expects that the model contains the attribute type
	 * 
	 * @param httpContext
	 * @param model
	 * @return may be null, if the type is not a well-known one.
	 * @throws Exception
	 */
	public abstract RRMType.WellKnownAttributeDefinition getWellKnownAttributeDefinition(IInternalHttpServiceExecutionContext httpContext, IInternalDomainService decorated, Model model)
			throws Exception;

	/**
	 * Like the model and resource overloads, but looked up by attribute URI.
	 */
	public abstract RRMType.WellKnownAttributeDefinition getWellKnownAttributeDefinition(IInternalHttpServiceExecutionContext httpContext, IInternalDomainService decorated, String attributeURI)
	throws Exception;

	public abstract RRMType.WellKnownLinkType getWellKnownLinkType(IInternalHttpServiceExecutionContext context, IInternalDomainService decorated, String linkTypeUri)
	throws Exception;

	public abstract OSLCLinkType getOSLCLinkType(IInternalHttpServiceExecutionContext context, IInternalDomainService decorated, String linkTypeUri)
	throws Exception;

	/**
	 * 
	 * Expects that the resource's model contains the attribute type
	 * 
	 * @param httpContext
	 * @param resource
	 * @return may be null, if the type is not a well-known one.
	 * @throws Exception
	 */
	public abstract RRMType.WellKnownAttributeDefinition getWellKnownAttributeDefinition(IInternalHttpServiceExecutionContext httpContext, IInternalDomainService decorated, Resource resource)
			throws Exception;

	/**
	 * With checkWithoutWhitespace set, a title may also match after whitespace is ignored.
	 */
	public abstract String findObjectTypeUriByTitle(IInternalHttpServiceExecutionContext handlerContext, IInternalDomainService decorated,
			String typeNameToFind, boolean checkWithoutWhitespace);

	public abstract String findAttributeDefinitionUriByTitle(IInternalHttpServiceExecutionContext handlerContext, IInternalDomainService decorated,
			String attributeNameToFind, boolean checkWithoutWhitespace);

	public abstract ProjectTypesFeed getTypesFeed( IInternalHttpServiceExecutionContext httpContext) throws Exception;

	public abstract List<String> findAllAttributeDefinitionUris(IInternalHttpServiceExecutionContext context);

	/**
	 * Method for getting "well known" index props.
	 * @return
	 */
	public abstract Set<String> getWellKnownJfsIndexProperties();

	/**
	 * Obtain the type resource for the given url.
	 * @param resourceUrl
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public abstract Resource getTypeResource(String resourceUrl,
			IInternalHttpServiceExecutionContext context) throws Exception;

	/**
	 * Update the cache of type resources with any new or changed type definitions.
	 * @param httpContext
	 * @throws Exception
	 */
	public abstract void updateTypeCacheFeed(IInternalHttpServiceExecutionContext httpContext) throws Exception;

	/**
	 * Updates the cache entry for the given resource and returns it.
	 * @param serviceResourceMapping
	 * @param headers
	 * @param literalResourceCopy 
	 * @param httpContext
	 * @return
	 * @throws Exception
	 */
	public abstract Resource updateCacheAndReturnEntryFor(String serviceResourceMapping,
			Header[] headers, boolean literalResourceCopy,
			IInternalHttpServiceExecutionContext httpContext) throws Exception;

	/**
	 * @param httpContext
	 * @param resourceUris
	 * @return
	 */
	public abstract Resource[][] getHistoricalResources( IInternalHttpServiceExecutionContext httpContext, String[] resourceUris) throws Exception;

	/**
	 * @param resourceUri
	 * @param context
	 * @return
	 */
	public abstract ProjectTypeSystem.TypeAccessor getCurrentEntryAccessor(String resourceUri,
			IInternalHttpServiceExecutionContext context) throws Exception;

	/**
	 * @param resourceUri
	 */
	public abstract void removeCacheEntryFor(String resourceUri) throws Exception;

	/**
	 * Obtain the model that contains / should contain the given project type.
	 * @param resourceURI
	 * @param httpContext 
	 * @param typeModel 
	 * @return
	 * @throws Exception
	 */
	public abstract Model getTypeResource(String resourceURI, IInternalHttpServiceExecutionContext httpContext, boolean typeModel) throws Exception;

	/**
	 * Returns the model form of the attribute definition, unlike the Resource-returning overload
	 * that takes only a context and URI.
	 */
	public abstract Model getAttributeDefinition(IInternalHttpServiceExecutionContext httpContext, IInternalDomainService decorated, String localResourceURI) throws Exception;

}
