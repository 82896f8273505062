package com.ibm.rdm.fronting.server.services.uid;

import com.ibm.rdm.common.uid.UID;

import java.util.HashMap;

/**
 * Export-side mapping from resource URIs, optionally qualified by a type URI, to ReqIF alternate
 * IDs.
 */
public interface IAlternateIDExportMapping extends IAlternateIDMapping {

	public abstract void setIdForUri(String uri, String associatedTypeUri, String id);
	public abstract void setIdForUri(String uri, String associatedTypeUri, String id, UID boundIdentifier, String wrapperArtifactId);
	public abstract String getIDForUri(String uri);
	public abstract String getIDForUri(String uri, String associatedTypeUri);
	public abstract String generateAlternateID();
	
	/**
	 * associatedTypeUri parameter differentiates an attribute for a specific type 
	 * @param uri
	 * @param associatedTypeUri
	 * @return the mapping value, or null if there is none
	 */
	public abstract MappingValue getMappingValueForUri(String uri, String associatedTypeUri);

	/**
	 * get or set the id for the specified uri
	 * @param uri
	 * @return the id
	 */
	public abstract String getIDAndSetIfNotExist(String uri);
	
	/**
	 * get or set the id for the specified uri
	 * @param uri
	 * @param associatedTypeUri
	 * @return the id
	 */
	public abstract String getIDAndSetIfNotExist(String uri, String associatedTypeUri);
	
	/**
	 * get or set the id for the specified uri. When identifier concept is used and known at time of call the artifact ID should be set
	 * @param uri
	 * @param associatedTypeUri
	 * @param boundIdentifier
	 * @return the id
	 */
	public abstract String getIDAndSetIfNotExist(String uri, String associatedTypeUri, UID boundIdentifier);
	
	/**
	 * enumDataTypeURI may not be used by implementations to qualify the ID.
	 */
	public abstract String getEnumValueId(String enumValueURI, String enumDataTypeURI);

	public abstract HashMap<String, MappingValue> getUriToIdMap();
	
	public abstract void removeMappingEntry(String alternateId);
	
	/**
	 * existingMappingValue is the value already held for the uri key. When it is non-null, that
	 * key is not overwritten.
	 */
	public abstract void setIdForUri(MappingValue existingMappingValue, String uri, String associatedTypeUri, String id, UID boundIdentifier, String wrapperArtifactId);
	public abstract void setIdForUri(String uri, String associatedTypeUri, String id, UID boundIdentifier, String wrapperArtifactId, MappingValue.PreferredInstance preferredInstanceIndicator);  
	public abstract void setIdForUri(MappingValue existingMappingValue, String uri, String associatedTypeUri, String id, UID boundIdentifier, String wrapperArtifactId, MappingValue.PreferredInstance preferredInstanceIndicator);
}
