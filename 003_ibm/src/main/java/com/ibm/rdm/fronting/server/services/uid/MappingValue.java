/*
 * Holds what one import mapping records for an alternate ID: the primary URI and type URI, details
 * about the original imported item, a bound identifier and artifact, and a master attribute.
 * AlternateIDImportMapping keys these objects by alternate ID. It creates them through the
 * three-argument constructor in setUriForID and scans masterAttribute in findMasterAttribute. The
 * fields are plain state with no validation. The XHTML values map is the only one created lazily,
 * on its first write.
 */
package com.ibm.rdm.fronting.server.services.uid;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Map from id-uri and import related values.
 *
 */
public class MappingValue {
	
	/**
	 * Primary URI of the mapped item. AlternateIDImportMapping.getPrimaryUriForID returns this
	 * value, and setUriForID overwrites it when an existing key is mapped again.
	 */
	private String uri;
	private String associatedTypeUri;
	/**
	 * Kept equal to the map key by AlternateIDImportMapping.setUriForID, which resets it on every
	 * update of an existing entry.
	 */
	private String alternateId;
	
	// For reports of items which have been imported from file(s)...
	private String originalDataType;
	private String originalDataTypeReference;
	private String originalAttDefType;
	private String originalContentType;
	private String assetFolder;
	
	// The title of the original file/item when it was imported
	private String title;

	// Array lists which can be used to capture the names of the simplified attributes for document import
	private List<String> simplifiedAttributes;
	
	// May be used to capture XHTML converted to RichText
	private Map<String, String> originalXhtmlValues;
	
	// The binding id for baselining
	private BigInteger boundIdentifier;
	private String boundArtifact;
	
	/**
	 * AlternateIDImportMapping.findMasterAttribute compares the searched UID to this value with
	 * equals and returns the key of the first entry that matches. A null value here never matches.
	 */
	private String masterAttribute;
	
	// The original length of text in the file
	private int originalStringSize;
	
	/**
	 * Leaves associatedTypeUri and the remaining object fields null and originalStringSize 0 until
	 * their setters are called.
	 */
	public MappingValue(String uri, String alternateId) {
		super();
		this.uri = uri;
		this.alternateId = alternateId;
	}
	
	/**
	 * Used by AlternateIDImportMapping.setUriForID when a key has no entry yet. That method adds
	 * the bound identifier afterwards, and only if one was given.
	 */
	public MappingValue(String uri, String associatedTypeUri, String alternateId) {
		super();
		this.uri = uri;
		setAssociatedTypeUri(associatedTypeUri);
		this.alternateId = alternateId;
	}
	public void setAlternateId(String alternateId) {
		this.alternateId = alternateId;
	}

	public String getAlternateId() {
		return alternateId;
	}

	public void setOriginalStringSize(int originalStringSize) {
		this.originalStringSize = originalStringSize;
	}
	public int getOriginalStringSize() {
		return originalStringSize;
	}
	public void setUri(String uri) {
		this.uri = uri;
	}
	public String getUri() {
		return uri;
	}
	/**
	 * Returns the stored list itself, or null if none was set, so changes made through it change
	 * this mapping.
	 */
	public List<String> getSimplifiedAttributes() {
		return simplifiedAttributes;
	}
	public void setSimplifiedAttributes(List<String> simplifiedAttributes) {
		this.simplifiedAttributes = simplifiedAttributes;
	}
	public String getOriginalDataType() {
		return originalDataType;
	}
	public void setOriginalDataType(String originalDataType) {
		this.originalDataType = originalDataType;
	}
	public String getOriginalDataTypeReference() {
		return originalDataTypeReference;
	}
	public void setOriginalDataTypeReference(String originalDataTypeReference) {
		this.originalDataTypeReference = originalDataTypeReference;
	}
	public String getOriginalAttDefType() {
		return originalAttDefType;
	}
	public void setOriginalAttDefType(String originalAttDefType) {
		this.originalAttDefType = originalAttDefType;
	}

	/**
	 * Returns the stored map or null, since the map is created only by the first
	 * setOriginalXhtmlValue call with a non-null value.
	 */
	public Map<String, String> getOriginalXhtmlValues() {
		return originalXhtmlValues;
	}
	
	/**
	 * A null reference or a map not yet created gives null, the same result as a missing key.
	 */
	public String getOriginalXhtmlValue(String valueReference) {
		
		if(valueReference == null || originalXhtmlValues == null){
			return null;
		}
		
		return originalXhtmlValues.get(valueReference);
	}
	
	/**
	 * A null xhtmlValue deletes the entry rather than storing null. It does nothing when the
	 * reference is null or the map doesn't exist yet. A non-null value creates the map on first
	 * use and then puts. For example, setting "r1" to "<p/>" and then to null leaves an empty map,
	 * and getOriginalXhtmlValue("r1") gives null.
	 */
	public void setOriginalXhtmlValue(String valueReference, String xhtmlValue) {
		if(xhtmlValue == null){
			if(valueReference != null && originalXhtmlValues != null){
				originalXhtmlValues.remove(valueReference);
			}
		}else{
			if(originalXhtmlValues == null){
				originalXhtmlValues = new HashMap<String, String>();
			}
			originalXhtmlValues.put(valueReference, xhtmlValue);
		}
	}

	public void setOriginalContentType(String originalContentType) {
		this.originalContentType = originalContentType;
	}

	public String getOriginalContentType() {
		return originalContentType;
	}

	/**
	 * AlternateIDImportMapping.setUriForID calls this only when it receives a non-null identifier,
	 * so an earlier value survives a later update made without one.
	 */
	public void setBoundIdentifier(BigInteger boundIdentifier) {
		this.boundIdentifier = boundIdentifier;
	}

	public BigInteger getBoundIdentifier() {
		return boundIdentifier;
	}

	public void setAssetFolder(String assetFolder) {
		this.assetFolder = assetFolder;
	}

	public String getAssetFolder() {
		return assetFolder;
	}


	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setBoundArtifact(String boundArtifact) {
		this.boundArtifact = boundArtifact;
	}

	public String getBoundArtifact() {
		return boundArtifact;
	}

	public String getAssociatedTypeUri() {
		return associatedTypeUri;
	}

	public void setAssociatedTypeUri(String associatedTypeUri) {
		this.associatedTypeUri = associatedTypeUri;
	}

	public void setMasterAttribute(String masterAttribute) {
		this.masterAttribute = masterAttribute;
	}

	public String getMasterAttribute() {
		return masterAttribute;
	}
}
