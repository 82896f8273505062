/*
 * Declares the read and lookup contract for one project's type system, on top of
 * ITypeInformationProvider. It covers checks for membership and system attributes, retrieval of
 * object types, attribute definitions and attribute types, and URI searches by title, RDF type or
 * sameAs. Several overloads convert in both directions between RRMType well-known enum constants
 * and concrete type objects. The configuration, component and global configuration getters,
 * together with copy, bind an instance to a configuration context, while setLastModified and
 * unregisterCaches are its mutating members.
 */
package com.ibm.rdm.fronting.server.services.types;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.BaseType;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.types.TypeIdentifier;
import com.ibm.rdm.fronting.server.services.types.internal.ProjectTypesFeed;
import com.ibm.rdm.fronting.server.services.types.internal.TypeResource;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Public interface providing access to the type system information for a particular type
 * system for a particular provider.
 * 
 */
public interface IProjectTypeSystem  extends ITypeInformationProvider {

	/**
	 * @param uri
	 * @return true if the argument is one of the well known system attributes (e.g. Title, Description, Contributors, etc)
	 */
	boolean isSystemAttribute(String uri);

	/**
	 * @return the well known system attributes (e.g. Title, Description, Contributors, etc)
	 */
	Map<String, String> getSystemAttributes();
	
	/**
	 * @return the URL of the system this type system belongs to
	 */
	String getProjectUrl();
	
	
	/**
	 * @return true if the type system contains the indicated type
	 */
	boolean containsType(String uri);
	
	BaseType getTypeSystemResourceByWellKnownUri(String thisTypeUri);


	/**
	 * Enum-to-object direction, declared by the parent interface; the overloads taking an
	 * AttributeDefinition or a String go the other way, returning the enum constant.
	 */
	@Override
	AttributeDefinition getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition attrdef);

	AttributeType getWellKnownAttributeType(RRMType.WellKnownAttributeType tattr);

	@Override
	String getWellKnownArtifactFormat(RRMType.ArtifactFormats format);

	ObjectType getObjectType(String uri);

	/**
	 * Reverse of getWellKnownAttributeType(WellKnownAttributeType): it maps a concrete attribute
	 * type back to its RRMType enum constant.
	 */
	RRMType.WellKnownAttributeType getWellKnownAttributeType(AttributeType thisRange);

	RRMType.WellKnownAttributeDefinition getWellKnownAttributeDefinition(AttributeDefinition attr);

	RRMType.WellKnownAttributeDefinition getWellKnownAttributeDefinition(String string);

	RRMType.WellKnownLinkType getWellKnownLinkType(String linkType);

	OSLCLinkType getOSLCLinkType(String linkType);

	/**
	 * The four ByTitle finders share one shape: a title plus a strictMatching flag, returning a
	 * single URI string.
	 */
	String findObjectTypeUriByTitle(String newtitle, boolean strictMatching);

	String findAttributeDefinitionUriByTitle(String newtitle, boolean strictMatching);

	String findLinkTypeUriByTitle(String newtitle, boolean strictMatching);

	String findAttributeTypeUriByTitle(String newtitle, boolean strictMatching);

	/**
	 * Broader form of the title search: it filters by RDF type URI as well, has separate case and
	 * exact-match flags, and returns every matching URI as a list.
	 */
	List<String> findTypeUrisByTitleAndRdfType(String title, String rdfTypeUri, boolean caseSensitive, boolean exactMatch);

	ProjectTypesFeed getTypesFeed();

	List<String> findAllAttributeDefinitionUris();

	List<String> findAllObjectTypeUris();

	Map<String, String> findAllTypes();

	List<String> findObjectTypesUsingAttributeDefinition(String attrUri);

	List<String> findObjectTypesUsingAttributeType(String attrUri);

	Set<String> getWellKnownJfsIndexProperties();
	
	/**
	 * Deprecated, and the only member that hands out a raw Jena Resource.
	 */
	@Deprecated
	Resource getTypeResource(String uri);


	Set<String> getObjectTypeAttributes(Collection<String> objectTypes);

	String getMostWellKnownType(String type);

	void setLastModified(String format);

	String findGenericTypeDefinitionBySameAs(String uri, String rdfTypeUri);
	
	/**
	 * List form of findGenericTypeDefinitionBySameAs, taking the same arguments; the result is an
	 * immutable Guava list.
	 */
	ImmutableList<String> findAllGenericTypeDefinitionBySameAs(String uri, String rdfTypeUri);

	<T extends Collection<String>> T transformTypes(Function<TypeIdentifier, T> func, String prefer, boolean findSuperTypes);

	boolean isExclusivelyGcBased();

	RRMType.ArtifactFormats findWellKnownArtifactFormat(String uri);

    String getRevisionedType(String resourceTypeUri);

	TypeResource getTypeResourceMetadata(String typeUri);

	boolean attributeDefinitionHasRangeResource(String attrDefUri);

	String getConfiguration();

	String getComponentUri();

	String getGlobalConfiguration();

	/**
	 * Takes a configuration URI and a component URI, matching getConfiguration and
	 * getComponentUri, and returns another IProjectTypeSystem.
	 */
	IProjectTypeSystem copy(String configUri, String componentUri);

	String getWorkflowEnumeration(String string);

	String getWorkflowAttrDef(String string);

	void unregisterCaches();

	List<String> getRDFUris();

	
}
