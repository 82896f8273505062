/*
 * Declares the queries a project type system answers: checking system and index attributes,
 * resolving type URIs to object types, attribute definitions, attribute types and link types,
 * converting between those and the RRMType well-known enumerations, and finding type URIs by
 * title. It also reports the configuration, global configuration and component the type system is
 * bound to. copy returns a separate instance bound to different configuration and component URIs.
 */
package com.ibm.rdm.fronting.server.services.types;

import com.google.common.base.Function;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.BaseType;
import com.ibm.rdm.fronting.server.common.types.LinkType;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.types.TypeIdentifier;
import com.ibm.rdm.fronting.server.services.types.internal.ProjectTypesFeed;
import com.ibm.rdm.fronting.server.services.types.internal.TypeResource;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IProjectTypeSystem {
	
	/**
	 * Checks one URI, while getSystemAttributes returns the whole set as a map of strings.
	 */
	public boolean isSystemAttribute(String uri);
	public Map<String,String> getSystemAttributes();
	public boolean isJfsIndexProperty(String propertyName);

	public String getProjectUrl();

	public boolean containsType(String typeUri);

	/**
	 * Returns the common BaseType, so callers must cast or check for the specific kind.
	 */
	public BaseType getTypeSystemResourceByWellKnownUri(String wellKnownUri);

	public AttributeDefinition getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition wellKnownAttributeDefinition);

	public AttributeType getWellKnownAttributeType(RRMType.WellKnownAttributeType wellKnownAttributeType);

	public String getWellKnownArtifactFormat(RRMType.ArtifactFormats artifactFormat);

	/**
	 * Each of these four lookups resolves a URI to one specific kind of type.
	 */
	public AttributeDefinition getAttributeDefinition(
			String attributeDefinitionUri);

	public ObjectType getObjectType(String objectTypeUri);

	public AttributeType getAttributeType(String attributeTypeUri);

	public LinkType getLinkType(String linkTypeUri);
	
	/**
	 * Takes an attribute definition URI and resolves the attribute type through that definition's
	 * range.
	 */
	public AttributeType getAttributeTypeFromAttributeDefinitionRange(String attributeDefinitionUri);

	/**
	 * This overload and the next ones map in the other direction, from a type object or URI back
	 * to an RRMType constant.
	 */
	public RRMType.WellKnownAttributeType getWellKnownAttributeType(AttributeType attributeType);

	public RRMType.WellKnownAttributeDefinition getWellKnownAttributeDefinition(
			AttributeDefinition attributeDefinition);

	public RRMType.WellKnownAttributeDefinition getWellKnownAttributeDefinition(
			String uri);

	public RRMType.WellKnownLinkType getWellKnownLinkType(String uri);
	
	public OSLCLinkType getOSLCLinkType(String uri);

	/**
	 * These three title searches return a single URI string, and isExactMatch chooses between an
	 * exact and a looser title match.
	 */
	public String findObjectTypeUriByTitle(String title, boolean isExactMatch);

	public String findAttributeDefinitionUriByTitle(String title, boolean isExactMatch);

	public String findAttributeTypeUriByTitle(String title, boolean isExactMatch);

	/**
	 * Returns every match as a list, narrowed by an RDF type fragment, and can optionally use a
	 * cache.
	 */
	public List<String> findTypeUrisByTitleAndRdfType(String title, String fragment, boolean useCache, boolean isExactMatch);

	public ProjectTypesFeed getTypesFeed();

	public List<String> findAllAttributeDefinitionUris();

	public List<String> findAllObjectTypeUris();

	public Map<String, String> findAllTypes();

	/**
	 * Reverse lookups that list the object types referring to the given attribute definition or
	 * attribute type.
	 */
	public List<String> findObjectTypesUsingAttributeDefinition(String attributeDefinitionUri);

	public List<String> findObjectTypesUsingAttributeType(String attributeTypeUri);
	
	public Set<String> getWellKnownJfsIndexProperties();
	
	/**
	 * getType returns the typed object, while getTypeResource returns the underlying Jena resource
	 * for the same URI.
	 */
	public BaseType getType(String typeUri);

	public Resource getTypeResource(String typeUri);
	
	//takes object type uris, returns attribute definitions 
	public Set<String> getObjectTypeAttributes(Collection<String> uris);
	
	public String getMostWellKnownType(String typeUri);

	public void setLastModified(String lastModified);

	public String findGenericTypeDefinitionBySameAs(String projectURL, String typeUri);
	
	/**
	 * Transform uris according to a given transformer
	 * @param transformer the transformer to use for a type uri
	 * @param typeUris uris to transform
	 */
	public <T extends Collection<String>> T transformTypes(Function<TypeIdentifier, T> transformer, String typeUris);

	public boolean isExclusivelyGcBased();

	public RRMType.ArtifactFormats findWellKnownArtifactFormat(String typeUri);

	public String getRevisionedType(String typeUri);

	public TypeResource getTypeResourceMetadata(String typeUri);

	public boolean attributeDefinitionHasRangeResource(String attributeDefinitionUri);
	
	//returns URI of mapped configuration including snapshot resource
	public String getConfiguration();
	
	//returns URI of actual component URI
	public String getComponentUri();

	//returns URI of mapped configuration snapshot
	public String getGlobalConfiguration();

	//creates a copy of IProjectTypeSystem with new configuration and project area uris
	public IProjectTypeSystem copy(String configurationUri, String componentUri);

	public String getWorkflowEnumeration(String stateTypeUri);
	
	public String getWorkflowAttrDef(String stateTypeUri);
	
    /**
     * Batch form of getType, keyed by string in the returned map.
     */
    public Map<String, BaseType>getTypes(List<String> types);

}
