package com.ibm.rdm.fronting.server.common.views;

/**
 * Plain holder for the flags and URLs describing one attribute definition; every field starts at
 * its Java default (false or null) until a setter runs.
 */
public class AttributeDefinitionDetails {

	private boolean isPhysicalAttributeDefinition;
	private boolean isLinkType;
	private boolean isTagType;
	private boolean isUsesType;
	private boolean isMultiValuedAttribute;
	private String type;
	/**
	 * Package-private, unlike the other fields, so same-package code can read it without the
	 * getter.
	 */
	boolean enumType;
	private String url; 
	private String suffix;
	private boolean wellKnown;
	private String altWellKnownUrl;
	private String internalUrl;



	public boolean isPhysicalAttributeDefinition() {
		return isPhysicalAttributeDefinition;
	}

	public void setPhysicalAttributeDefinition(boolean isPhysicalAttributeDefinition) {
		this.isPhysicalAttributeDefinition = isPhysicalAttributeDefinition;
	}

	public void setTagType(boolean tagType) {
		this.isTagType = tagType;
	}

	public boolean isTagType() {
		return isTagType;
	}

	public void setUsesType(boolean usesType) {
		this.isUsesType = usesType;
	}

	public boolean isUsesType() {
		return isUsesType;
	}

	public boolean isLinkType() {
		return isLinkType;
	}

	public void setLinkType(boolean linkType) {
		this.isLinkType = linkType;
	}

	/** 
	 * This returns whether the attribute is physically multi-valued or not, but note that there are cases where it may be another type of link that has
	 * cardinality greater than 1 (e.g. a UsesProperty is not a LinkAttribute, so is not included here)
	 * 
	 * TODO: We should review all use of this and change to use #isMultiValued()
	 */
	public boolean isMultiValuedAttribute() {
		return isMultiValuedAttribute;
	}

	public void setMultiValuedAttribute(boolean isMultiValuedAttribute) {
		this.isMultiValuedAttribute = isMultiValuedAttribute;
	}

	/** 
	 * @return  true if the starting object can have multiple links if this attribute
	 */
	public boolean isMultiValued() {
		// Wider than isMultiValuedAttribute(): link, tag and uses types also count as
		// multi-valued, so an attribute with only isUsesType set is false there but true here.
		return isMultiValuedAttribute() || isLinkType() || isTagType() || isUsesType();
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isWellKnown() {
		return wellKnown;
	}

	public void setWellKnown(boolean wellKnown) {
		this.wellKnown = wellKnown;
	}

	public boolean isEnumType() {
		return enumType;
	}

	public void setEnumType(boolean isEnumType) {
		this.enumType = isEnumType;
	}

	public String getInternalUrl() {
		return internalUrl;
	}

	public void setInternalUrl(String internalUrl) {
		this.internalUrl = internalUrl;
	}

	/**
	 * If is wellknown, then this is the "other" namespace URI that is also the same as this version (e.g. if the wellknown url is oslc_am then the alt url is oslc am, and vice versa)
	 * @return may be null
	 */
	public String getAltWellKnownUrl() {
		// Only meaningful when isWellKnown() is true; otherwise this is whatever the last setter
		// stored, null by default.
		return altWellKnownUrl;
	}

	public void setAltWellKnownUrl(String altWellKnownUrl) {
		this.altWellKnownUrl = altWellKnownUrl;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

}
