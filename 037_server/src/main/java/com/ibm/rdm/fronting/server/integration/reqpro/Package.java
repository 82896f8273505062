package com.ibm.rdm.fronting.server.integration.reqpro;

import java.util.ArrayList;

/**
 * The Package class represents a folder containing Requirements / other packages in ReqPro
 * 
 * 
 */
public class Package implements IElement {

	// name of the database table
	public static final String REQPRO_TABLE = "RQPACKAGES";

	// some column names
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
	private boolean sentToRRC = false;


	private Project project;
	private Package parentPackage;
	private ArrayList<Package> packageList = new ArrayList<Package>();
	private ArrayList<Requirement> requirementList = new ArrayList<Requirement>();

	/**
	 * Create a new package in context of Package - can be null for root package
	 * For new packages a new package is added to the list of packages otherwise this is the root
	 * package
	 * 
	 * @param project
	 * @param package_
	 */
	public Package(Project project, Package package_) {

		this.project = project;

		this.parentPackage = package_;

		if (package_ == null) {
			project.setRootPackage(this);
		} else {
			package_.addPackage(this);
		}

	}

	public void dispose() {

	}

	void addPackage(Package package_) {

		packageList.add(package_);
	}

	void addRequirement(Requirement requirement) {

		requirementList.add(requirement);
	}

	/**
	 * Gets the id.
	 * 
	 * @return String
	 */
	public String getId() {
		if(id == ""){
			return this.rqGuid;
		}
		
		return id;
	}

	/**
	 * Sets the id.
	 * 
	 * @param id
	 *            The id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Gets the projectId.
	 * 
	 * @return String
	 */
	public String getProjectId() {
		return projectId;
	}

	/**
	 * Sets the projectId.
	 * 
	 * @param projectId
	 *            The projectId to set
	 */
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	/**
	 * Gets the parentId.
	 * 
	 * @return String
	 */
	public String getParentId() {
		return parentId;
	}

	/**
	 * Sets the parentId.
	 * 
	 * @param parentId
	 *            The parentId to set
	 */
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	/**
	 * Gets the name.
	 * 
	 * @return String
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name.
	 * 
	 * @param name
	 *            The name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the description.
	 * 
	 * @return String
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the description.
	 * 
	 * @param description
	 *            The description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Gets the rqGuid.
	 * 
	 * @return String
	 */
	public String getRQGUID() {
		return rqGuid;
	}

	/**
	 * Sets the rqGuid.
	 * 
	 * @param rqGuid
	 *            The rqGuid to set
	 */
	public void setRQGUID(String rqGuid) {
		this.rqGuid = rqGuid;
	}

	/**
	 * Gets the externalId.
	 * 
	 * @return String
	 */
	public String getExternalId() {

		return externalId;
	}

	/**
	 * Sets the externalId.
	 * 
	 * @param externalId
	 *            The externalId to set
	 */
	public void setExternalId(String externalId) {

		this.externalId = externalId;
	}
	
	/**
	 * @return the sentToRRC
	 */
	public boolean isSentToRRC() {
		return sentToRRC;
	}

	/**
	 * @param sentToRRC the sentToRRC to set
	 */
	public void setSentToRRC(boolean sentToRRC) {
		this.sentToRRC = sentToRRC;
	}

	/**
	 * Is Package
	 * 
	 * @return true
	 * @see com.ibm.rdm.fronting.server.integration.reqpro.IElement#isPackage()
	 */
	public boolean isPackage() {

		return true;
	}

	/**
	 * Gets the parent.
	 * 
	 * @return Package
	 */
	public Package getParent() {
		return parentPackage;
	}

	/**
	 * Gets a list of packages.
	 * 
	 * @return ArrayList<Package>
	 */
	public ArrayList<Package> getPackages() {
		return packageList;
	}

	/**
	 * Gets a list of requirements.
	 * 
	 * @return ArrayList<Requirement>
	 */
	public ArrayList<Requirement> getRequirements() {
		return requirementList;
	}

	public Project getProject() {
		return this.project;
	}
}
