/*
 * A node in a project's package tree. It holds the values of one row of the RQPACKAGES table, plus
 * its child packages and its requirements. The constructor links the new package into the tree:
 * with no parent it becomes the project's root package, otherwise it adds itself to its parent's
 * child list. A parent must therefore exist before its children, and the tree is built from the
 * top down.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

import java.util.ArrayList;

public class RqPackage implements IRqElement
{
	public static final String REQPRO_TABLE = "RQPACKAGES";
	
	public static final String REQPRO_COLUMN_ID = "";
	public static final String REQPRO_COLUMN_PROJECTID = "PROJECTGUID";
	public static final String REQPRO_COLUMN_PARENTID = "PARENTGUID";
	public static final String REQPRO_COLUMN_NAME = "NAME";
	public static final String REQPRO_COLUMN_DESCRIPTION = "DESCRIPTION";
	public static final String REQPRO_COLUMN_RQGUID = "";
	public static final String REQPRO_COLUMN_EXTERNALID = "MAPID";
	
	
	private String id = "";
	private String projectId = "";
	private String parentId = "";
	private String name = "";
	private String description = "";
	private String rqGuid = ""; 
	private String externalId = "";
	
	/**
	 * Records whether this package has been sent to RRC. It starts false, and only setSentToRRC
	 * changes it.
	 */
	private boolean sentToRRC = false;
	
	
	// Relationships...

	private RqProject project;
	private RqPackage parentPackage;
	private ArrayList<RqPackage> packageList;
	private ArrayList<RqRequirement> requirementList;
	
	
	public RqPackage(RqProject project, RqPackage parentPackage)
	{
		packageList = new ArrayList<RqPackage>();
		requirementList = new ArrayList<RqRequirement>();
		
		this.project = project;
		this.parentPackage = parentPackage;
		// The project is used only when there is no parent, but then it must not be null, or
		// setRootPackage throws NullPointerException.
		if (parentPackage == null)
		{
			project.setRootPackage(this);
		}
		else
		{
			parentPackage.addPackage(this);
		}
	}


	public void dispose()
	{
		
	}
		
	
	/**
	 * Called from a child's constructor. The child already holds its parent, so this only appends
	 * it, with no check for duplicates.
	 */
	void addPackage(RqPackage item)
	{
		packageList.add(item);
	}

	
	void addRequirement(RqRequirement item)
	{
		requirementList.add(item);
	}

	
	public String getId()
	{
		// The == test compares references and matches the field's initial empty literal. A package
		// that was never given an id therefore reports its RQGUID.
		if (id == "")
			return rqGuid;
		return id;
	}


	public void setId(String value)
	{
		id = value;
	}
	
	
	public String getProjectId()
	{
		return projectId;
	}


	public void setProjectId(String value)
	{
		projectId = value;
	}


	public String getParentId()
	{
		return parentId;
	}


	public void setParentId(String value)
	{
		parentId = value;
	}

	
	public String getName()
	{
		return name;
	}


	public void setName(String value)
	{
		name = value;
	}


	public String getDescription()
	{
		return description;
	}


	public void setDescription(String value)
	{
		description = value;
	}

	
	public String getRQGUID()
	{
		return rqGuid;
	}


	public void setRQGUID(String value)
	{
		rqGuid = value;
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


	// IRqElement interface...
	
	
	public boolean isPackage()
	{
		return true;
	}


	// Relationship methods...
	
	
	public RqPackage getParent()
	{
		return parentPackage;
	}

	
	/**
	 * Returns the live list, not a copy, so adding to it changes the tree.
	 */
	public ArrayList<RqPackage> getPackages()
	{
		return packageList;
	}
	
	
	public ArrayList<RqRequirement> getRequirements()
	{
		return requirementList;
	}

	
	public RqProject getProject()
	{
		return project;
	}	
}
