/*
 * Holds one mapping entry: a resource URI, an optional type URI that tells same-URI entries apart,
 * and the ReqIF alternate ID. It also carries optional facts recorded about the original content,
 * a bound identifier and artifact, folder data, and a preferred-instance marker. Almost every
 * member is a plain getter or setter. The exceptions are the per-attribute XHTML map, which is
 * created on the first non-null value and loses keys when null is set, and toString, which prints
 * only what is set.
 */
package com.ibm.rdm.fronting.server.services.uid;

import com.ibm.rdm.common.uid.UID;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MappingValue {
	
	/**
	 * The associatedTypeUri differentiates entries that share the same uri but are referenced from different types,
	 * so that each of them gets its own ReqIF ID.
	 */
	private String uri;
	/**
	 * May be null; AlternateIDExportMapping builds the same key for null as for an empty string.
	 */
	private String associatedTypeUri;
	
	/**
	 * The export mapping indexes values by this ID, so changing it after insertion leaves the old
	 * ID key in place.
	 */
	private String alternateId;

	
	private String originalDataType;
	private String originalDataTypeReference;
	private String originalAttDefType;
	private String originalContentType;
	private String assetFolder;
	private String title;
	
	private List<String> simplifiedAttributes;
	/**
	 * Null until the first non-null value is set; keyed by attribute definition.
	 */
	private Map<String, String> originalXhtmlValues;
	/**
	 * Reads as 0 when never set, which cannot be told apart from a real size of zero.
	 */
	private int originalStringSize;
	private UID boundIdentifier;
	private String boundArtifact;
	private String masterAttribute;
	private String wrapperArtifactId;
	
	// there could be multiple entries (mapping values) with the same value (uri). This indicates which entry is preferred (if any)
	public enum PreferredInstance {NOTSET, PREFERRED, NOTPREFERRED};
	/**
	 * Defaults to NOTSET. MappingValueComposite flags itself preferred only when it is given a
	 * value marked PREFERRED.
	 */
	private PreferredInstance preferredInstanceIndicator = PreferredInstance.NOTSET;
	
	public PreferredInstance getPreferredInstanceIndicator() {
		return preferredInstanceIndicator;
	}

	public void setPreferredInstanceIndicator(PreferredInstance preferredInstanceIndicator) {
		this.preferredInstanceIndicator = preferredInstanceIndicator;
	}

	/**
	 * Leaves every reference field null and the indicator NOTSET.
	 */
	public MappingValue () {
		super();
	}
	
	/**
	 * associatedTypeUri stays null, so in the export mapping this value's key has an empty type
	 * part.
	 */
	public MappingValue (String uri, String alternateId) {
		super();
		this.uri = uri;
		this.alternateId = alternateId;
	}
	
	/**
	 * Sets the type through its setter, unlike the other two fields.
	 */
	public MappingValue (String uri, String associatedTypeUri, String alternateId) {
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
	

	public void setWrapperArtifactId(String wrapperArtifactId) {
		this.wrapperArtifactId = wrapperArtifactId;
	}
	public String getWrapperArtifactId() {
		return this.wrapperArtifactId;
	}
	
	public void setOriginalStringSize(int originalStringSize) {
		this.originalStringSize = originalStringSize;
	}
	public int getOriginalStringSize() {
		return this.originalStringSize;
	}
	
	public void setUri(String uri) {
		this.uri = uri;
	}
	public String getUri() {
		return uri;
	}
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
	 * Returns the live map, or null if no XHTML value was ever set.
	 */
	public Map<String, String> getOriginalXhtmlValues() {
		return originalXhtmlValues;
	}
	/**
	 * A null attrDef or an absent map yields null instead of throwing.
	 */
	public String getOriginalXhtmlValue(final String attrDef) {
		if (attrDef == null || originalXhtmlValues == null) {
			return null;
		}
		return originalXhtmlValues.get(attrDef);
	}
	/**
	 * A null value removes the attribute, and does nothing if the map was never created. A
	 * non-null value creates the map on first use, and HashMap also accepts a null attrDef as a
	 * key.
	 */
	public void setOriginalXhtmlValue(final String attrDef, final String originalXhtmlValue) {
		if (originalXhtmlValue == null) {
			if (attrDef != null && originalXhtmlValues != null) {
				originalXhtmlValues.remove(attrDef);
			}
		}
		else {
			if (originalXhtmlValues == null) {
				originalXhtmlValues = new HashMap<String, String>();
			}
			originalXhtmlValues.put(attrDef, originalXhtmlValue);				
		}
	}

	public void setOriginalContentType(String originalContentType) {
		this.originalContentType = originalContentType;
	}
	public String getOriginalContentType() {
		return originalContentType;
	}

	public void setBoundIdentifier(UID boundIdentifier) {
		this.boundIdentifier = boundIdentifier;
	}
	public UID getBoundIdentifier() {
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
		return this.boundArtifact;
	}
	
	public String getAssociatedTypeUri() {
		return associatedTypeUri;
	}
	public void setAssociatedTypeUri(String associatedTypeUri) {
		this.associatedTypeUri = associatedTypeUri;
	}

	public void setMasterAttribute(String name) {
		this.masterAttribute = name;		
	}
	public String getMasterAttribute() {
		return this.masterAttribute;
	}

	/**
	 * Each field is printed on its own line only when non-null, and the indicator only when not
	 * NOTSET. originalStringSize is never printed.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Mapping Value:").append("\n");
		if (this.uri != null)  {
			sb.append("                   uri: ").append(this.uri).append("\n");
		}
		if (this.alternateId != null)  {
			sb.append("              reqif ID: ").append(this.alternateId).append("\n");
		}
		
		if (this.associatedTypeUri != null)  {
			sb.append("     associatedTypeUri: ").append(this.associatedTypeUri).append("\n");
		}
		if (this.boundIdentifier != null)  {
			sb.append("       boundIdentifier: ").append(this.boundIdentifier).append("\n");
		}
		if (this.boundArtifact != null)  {
			sb.append("         boundArtifact: ").append(this.boundArtifact).append("\n");
		}
		if (this.originalDataType != null)  {
			sb.append("      originalDataType: ").append(this.originalDataType).append("\n");
		}
		if (this.originalDataTypeReference != null)  {
			sb.append("   originalDataTypeRef: ").append(this.originalDataTypeReference).append("\n");
		}
		if (this.originalAttDefType!= null)  {
			sb.append("    originalAttDefType: ").append(this.originalAttDefType).append("\n");
		}
		if (this.originalContentType != null)  {
			sb.append("   originalContentType: ").append(this.originalContentType).append("\n");
		}
		if (this.assetFolder != null)  {
			sb.append("           assetFolder: ").append(this.assetFolder).append("\n");
		}
		if (this.title != null)  {
			sb.append("          folder title: ").append(this.title).append("\n");
		}
		if (this.masterAttribute != null)  {
			sb.append("       masterAttribute: ").append(this.masterAttribute).append("\n");
		}
		if (this.simplifiedAttributes != null)  {
			sb.append("  simplifiedAttributes: ").append(this.simplifiedAttributes).append("\n");
		}
		if (this.wrapperArtifactId != null)  {
			sb.append("     wrapperArtifactId: ").append(this.wrapperArtifactId).append("\n");
		}
		if (this.originalXhtmlValues != null)  {
			sb.append("   originalXhtmlValues: ").append("\n");
			// Each XHTML entry gets its own indented line with the attribute and its value.
			for (Map.Entry<String,String> entry: this.originalXhtmlValues.entrySet()) {
				sb.append("             ").append(entry.getKey()).append("   ").append(entry.getValue()).append("\n");				
			}
		}
		if (getPreferredInstanceIndicator() != PreferredInstance.NOTSET) {
			sb.append("  preferredInstance: ").append(this.getPreferredInstanceIndicator().toString()).append("\n");
		}
		
		return sb.toString();
	}
}
