/*
 * Holds the column values of one project record as strings, all empty by default, along with its
 * root package and its list of requirement types. The constructor creates the root RqPackage at
 * once. That package's constructor passes itself to setRootPackage, so the root is set before this
 * constructor returns. Packages and requirement types are added through package-private methods,
 * and the getters return the live lists.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

import java.util.ArrayList;

public class RqProject
{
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
	
	/**
	 * Records whether this project has been sent to RRC. It starts false and changes only through
	 * setSentToRRC.
	 */
	private boolean sentToRRC = false;
	
	
	// Relationships...
	
	private RqPackage rootPackage = null;
	private ArrayList<RqRequirementType> requirementTypeList;
	
	
	public RqProject()
	{
		requirementTypeList = new ArrayList<RqRequirementType>();

		// RqPackage's constructor has already stored itself through setRootPackage. This
		// assignment stores the same object a second time, so a new project always has a root
		// package.
		rootPackage = new RqPackage(this, null); 
	}


	public void dispose()
	{
		
	}
		
	
	/**
	 * Package-private and unchecked: adding the same type twice gives two entries.
	 */
	void addRequirementType(RqRequirementType item)
	{
		requirementTypeList.add(item);
	}
	
	
	public String getId()
	{
		// This compares references, not contents. A project whose id is still the initial empty
		// literal reports its RQGUID, so getId has a value once either field is set.
		if (id == "")
			return rqGuid;
		return id;
	}


	public void setId(String value)
	{
		id = value;
	}
	
	
	public String getName()
	{
		return name;
	}


	public void setName(String value)
	{
		name = value;
	}


	public String getPrefix()
	{
		return prefix;
	}


	public void setPrefix(String value)
	{
		prefix = value;
	}


	public String getRQGUID()
	{
		return rqGuid;
	}


	public void setRQGUID(String value)
	{
		rqGuid = value;
	}

	
	public String getDescription()
	{
		return description;
	}


	public void setDescription(String value)
	{
		description = value;
	}


	public String getDocWordFormat()
	{
		return docWordFormat;
	}


	public void setDocWordFormat(String value)
	{
		docWordFormat = value;
	}


	public String getAuthorId()
	{
		return authorId;
	}


	public void setAuthorId(String value)
	{
		authorId = value;
	}


	public String getSecurityEnabled()
	{
		return securityEnabled;
	}


	public void setSecurityEnabled(String value)
	{
		securityEnabled = value;
	}


	public String getVersionNumber()
	{
		return verNumber;
	}


	public void setVersionNumber(String value)
	{
		verNumber = value;
	}


	public String getVersionLabel()
	{
		return verLabel;
	}


	public void setVersionLabel(String value)
	{
		verLabel = value;
	}


	public String getVersionUserId()
	{
		return verUserId;
	}


	public void setVersionUserId(String value)
	{
		verUserId = value;
	}


	public String getVersionDateTime()
	{
		return verDateTime;
	}


	public void setVersionDateTime(String value)
	{
		verDateTime = value;
	}


	public String getVersionReason()
	{
		return verReason;
	}


	public void setVersionReason(String value)
	{
		verReason = value;
	}


	public String getRSDS()
	{
		return rsds;
	}


	public void setRSDS(String value)
	{
		rsds = value;
	}


	public String getFlags()
	{
		return flags;
	}


	public void setFlags(String value)
	{
		flags = value;
	}


	public String getXMLVersion()
	{
		return xmlVersion;
	}


	public void setXMLVersion(String value)
	{
		xmlVersion = value;
	}
	
	
	public String getExternalId()
	{
		return externalId;
	}


	public void setExternalId(String value)
	{
		externalId = value;
	}
	
	
	public boolean isSentToRRC() {
		return sentToRRC;
	}

	public void setSentToRRC(boolean sentToRRC) {
		this.sentToRRC = sentToRRC;
	}


	// Relationship methods...
	

	public RqPackage getRootPackage()
	{
		return rootPackage;
	}

	
	/**
	 * Called by RqPackage's constructor for a package with no parent. Creating a second parentless
	 * package for this project replaces the root, and the earlier root is no longer reachable from
	 * here.
	 */
	void setRootPackage(RqPackage value)
	{
		rootPackage = value;
	}
	
	
	/**
	 * Returns the live list, so callers that change it change the project directly.
	 */
	public ArrayList<RqRequirementType> getRequirementTypes()
	{
		return requirementTypeList;
	}
}
