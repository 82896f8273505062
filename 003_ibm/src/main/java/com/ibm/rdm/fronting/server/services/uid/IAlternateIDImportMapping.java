package com.ibm.rdm.fronting.server.services.uid;

import java.math.BigInteger;

/**
 * <code>IAlternateIDImportMapping</code> is a <code>IAlternateIDMapping</code> extended to support updating URIs
 * and generating IDs which indicates that it's being used for import.
 * 
 *
 */
public interface IAlternateIDImportMapping extends IAlternateIDMapping {

	/**
	 * Associate a URI with the provided alternate ID.
	 * 
	 * @param alternateID	identifier which can be referenced in the system
	 * @param uri			URI which can be associated with the alternate ID
	 * @param sourceType
	 */
	public void setUriForID(String alternateID, String uri, String sourceType);
	
	/**
	 * Associate a URI with the provided alternate ID.
	 * 
	 * @param alternateID	identifier which can be referenced in the system
	 * @param uri			URI which can be associated with the alternate ID
	 * @param sourceType
	 * @param boundIdentifier for validity binding
	 */
	public void setUriForID(String alternateID, String uri, String sourceType, BigInteger boundIdentifier);

	
	/**
	 * Get a <code>MappingValue</code> which is stored against the alternate ID
	 * 
	 * @param alternateID	reference to the item
	 * @return <code>MappingValue</code> which has been stored with it
	 */
	public MappingValue getMappedValueForID(String alternateID);

	
	/**
	 * Get a URI associated with the alternate ID
	 * 
	 * @param alternateID	UUID reference to the item
	 * @return URI which has been associated with it
	 */
	public String getPrimaryUriForID(String alternateID);
	
	/**
	 * Find the alternate ID whose mapping has the given master attribute.
	 * @param aid master attribute
	 * @return alternate ID used as key, or null.
	 */
	public String findMasterAttribute(String aid);
	
	/**
	 * Set the master attribute of the mapping for a given AID.
	 * @param aid alternate ID (key)
	 * @param uid master attribute (value) 
	 */
	public void setMasterAttribute(String aid, String uid);
	

	
	/**
	 * Remove any mapping associated with the given alternate ID
	 * 
	 * @param alternateID
	 */
	public void removeMappingForID(String alternateID);
	
}
