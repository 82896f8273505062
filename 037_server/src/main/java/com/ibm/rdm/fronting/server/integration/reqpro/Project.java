package com.ibm.rdm.fronting.server.integration.reqpro;

import java.util.ArrayList;

/**
 * Holds a project's attributes as strings, each starting as "" rather than null, plus its root
 * package and requirement types.
 */
public class Project {
	
	private String id = "";
	private String name = "";
	private String prefix = "";
	private String rqGuid = "";
	private String description = "";
	private String docWordFormat = "";
	private String authorId = "";
	private String securityEnabled = "";
	private String verNumber = "";
	private String verLabel = "";
	private String verUserId = "";
	private String verDateTime = "";
	private String verReason = "";
	private String rsds = "";
	private String flags = "";
	private String xmlVersion = "";
	private String externalId = "";
	//Set to true once the push of this project has completed
	private boolean sentToRRC = false;

	/**
	 * Never null after construction, since the constructor always creates a root package owned by
	 * this project.
	 */
	private Package rootPackage = null;
	/**
	 * Returned directly by getRequirementTypes, so callers that change that list change this
	 * project's list.
	 */
	private ArrayList<RequirementType> requirementTypeList = new ArrayList<RequirementType>();

	public Project() {
		// The root package is created with this project as owner and null as its second argument,
		// so a new project already has a package tree to add to.
		rootPackage = new Package(this, null);
	}

	/**
	 * Does nothing; it releases no state, and the project stays usable after the call.
	 */
	public void dispose()
	{
	}
	
	/**
	 * Package-private; duplicates are kept, since an ArrayList does not check for them.
	 */
	void addRequirementType(RequirementType item) {
		requirementTypeList.add(item);
	}

	// Project attributes properties

	/**
	 * Represents the project unique ID.
	 * Falls back to the RQ GUID when no ID is set.
	 * 
	 * @return String.
	 */
	public String getId() {
		// An empty id means "not set", so the RQ GUID is returned instead; a null id is returned
		// as null, not replaced.
		if("".equals(id))
			return rqGuid;
		else
			return id;
	}
	public void setId(String value) {
		id = value;
	}

	/**
	 * Represents the name of the project.
	 * 
	 * @return String.
	 */
	public String getName() {
		return name;
	}
	public void setName(String value) {
		name = value;
	}

	/**
	 * Represents the prefix of the project.
	 * 
	 * @return String.
	 */
	public String getPrefix() {
		return prefix;
	}
	public void setPrefix(String value) {
		prefix = value;
	}

	/**
	 * Represents the external ID of the project.
	 * 
	 * @return String.
	 */
	public String getRQGUID() {
		// Returns the raw GUID even when getId would return the id instead.
		return rqGuid;
	}
	public void setRQGUID(String value) {
		rqGuid = value;
	}

	/**
	 * Represents the description of the project.
	 * 
	 * @return String.
	 */
	public String getDescription() {
		return description;
	}
	public void setDescription(String value) {
		description = value;
	}

	/**
	 * Represents the word format for the project.
	 * Default values: "" (Word == off), "8" (Word == on).
	 * <p>
	 * This is an optional attribute.
	 * 
	 * @return String.
	 */
	public String getDocWordFormat() {
		return docWordFormat;
	}
	public void setDocWordFormat(String value) {
		docWordFormat = value;
	}

	/**
	 * Represents the author ID of the project.
	 * 
	 * @return String.
	 */
	public String getAuthorId() {
		return authorId;
	}
	public void setAuthorId(String value) {
		authorId = value;
	}

	/**
	 * Represents the security state of the project.
	 * Default values: "1" (Security is turned on), "" (Security is off).
	 * 
	 * @return String.
	 */
	public String getSecurityEnabled() {
		return securityEnabled;
	}
	public void setSecurityEnabled(String value) {
		securityEnabled = value;
	}

	/**
	 * Represents the version number of the project.
	 * 
	 * @return String.
	 */
	public String getVersionNumber() {
		return verNumber;
	}
	public void setVersionNumber(String value) {
		verNumber = value;
	}

	/**
	 * Represents the version label of the project.
	 * 
	 * @return String.
	 */
	public String getVersionLabel() {
		return verLabel;
	}
	public void setVersionLabel(String value) {
		verLabel = value;
	}

	/**
	 * Represents the version user ID of the project.
	 * 
	 * @return String.
	 */
	public String getVersionUserId() {
		return verUserId;
	}
	public void setVersionUserId(String value) {
		verUserId = value;
	}

	/**
	 * Represents the version date and time.
	 * 
	 * @return String.
	 */
	public String getVersionDateTime() {
		return verDateTime;
	}
	public void setVersionDateTime(String value) {
		verDateTime = value;
	}

	/**
	 * Represents the reason for version number.
	 * 
	 * @return String.
	 */
	public String getVersionReason() {
		return verReason;
	}
	public void setVersionReason(String value) {
		verReason = value;
	}

	/**
	 * Represents the RSDS attribute.
	 * Default values: "0" (Project is TLC), "1" (Project is RQS).
	 * <p>
	 * This is a required attribute. Value 1 is required if project is RQS. Otherwise it is an optional.
	 * 
	 * @return String.
	 */
	public String getRSDS() {
		return rsds;
	}
	public void setRSDS(String value) {
		rsds = value;
	}

	/**
	 * Represents the flags of the project.
	 * Default values: "0" (Read Only), "1" (Versioned), "2" (Worksheet Linked), "3" (Worksheet, Linked, Versioned).
	 * 
	 * @return String.
	 */
	public String getFlags() {
		return flags;
	}
	public void setFlags(String value) {
		flags = value;
	}

	/**
	 * Represents the XML version of the project.
	 * 
	 * @return String.
	 */
	public String getXMLVersion() {
		return xmlVersion;
	}
	public void setXMLVersion(String value) {
		xmlVersion = value;
	}
	
	/**
	 * Represents the unique ID of a project of an external application.
	 * 
	 * @return String.
	 */
	public String getExternalId() {
		return externalId;
	}
	
	/**
	 * Sets the unique ID of a project of an external application.
	 * 
	 * @param 
	 * 			value	A string representing the external project ID.
	 * @see #getExternalId()
	 */
	public void setExternalId(String value) {
		this.externalId = value;
	}
	
	/**
	 * False until setSentToRRC(true) is called; nothing here sets it back.
	 */
	public boolean isSentToRRC() {
		return sentToRRC;
	}

	public void setSentToRRC(boolean sentToRRC) {
		this.sentToRRC = sentToRRC;
	}

	// Project other properties

	public Package getRootPackage() {
		return rootPackage;
	}
	void setRootPackage(Package value) {
		rootPackage = value;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<RequirementType> getRequirementTypes() {
		return requirementTypeList;
	}
}
