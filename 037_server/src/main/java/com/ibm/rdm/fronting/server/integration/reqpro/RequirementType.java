/*
 * Holds one requirement-type row as string fields, plus the user-defined fields defined for that
 * type. The constructor sets every string field to "" and registers the new type with its Project,
 * so the project can reach it at once. isLoaded and getId rely on those "" defaults. Fields are
 * stored by their RqGuid, and RequirementHandler reads the external id to fetch the type's
 * attribute-group namespace.
 */
package com.ibm.rdm.fronting.server.integration.reqpro;

import java.util.HashMap;
import java.util.Map;

public class RequirementType {

	public static final String REQPRO_TABLE = "RQREQUIREMENTTYPES";
	public static final String REQPRO_COLUMN_ID = "ID";
	public static final String REQPRO_COLUMN_NAME = "NAME";
	public static final String REQPRO_COLUMN_DESCRIPTION = "DESCRIPTION";
	public static final String REQPRO_COLUMN_REQUIREMENTPREFIX = "REQUIREMENTPREFIX";
	public static final String REQPRO_COLUMN_REQUIREMENTSTYLE = "REQUIREMENTSTYLE";
	public static final String REQPRO_COLUMN_REQUIREMENTCOLOR = "REQUIREMENTCOLOR";
	public static final String REQPRO_COLUMN_REQUIREMENTMUSTCONTAIN = "REQUIREMENTMUSTCONTAIN";
	public static final String REQPRO_COLUMN_INITIALREQNUMBER = "INITIALREQNUMBER";
	public static final String REQPRO_COLUMN_LASTREQNUMBER = "LASTREQNUMBER";
	public static final String REQPRO_COLUMN_ALLOWEXTERNALREF = "ALLOWEXTERNALREFERENCES";
	public static final String REQPRO_COLUMN_RQGUID = "RQGUID";
	/**
	 * The external id is read from the MAPID column, not from a column named EXTERNALID.
	 */
	public static final String REQPRO_COLUMN_EXTERNALID = "MAPID"; //$NON-NLS-1$
	
	// Integration relevant - begin
	private String id;
	private String name;
	private String description;
	private String reqPrefix;
	private String reqStyle;
	private String reqColor;
	private String reqMustContain;
	private String initialReqNumber;
	private String lastReqNumber;
	private String allowExternalRef;
	private String rqGuid;
	private String externalId;
	
	private Project project;
	
	/**
	 * Keyed by each field's RqGuid. Adding a second field with the same RqGuid replaces the first,
	 * so the map holds at most one field per guid.
	 */
	private Map<String,UserDefinedField> fieldList = new HashMap<String,UserDefinedField>();
	
	public RequirementType(Project project) {		
		// These start as "" rather than null so that isLoaded's length call and getId's equality
		// check work before any setter runs. Calling setName(null) would make isLoaded throw
		// NullPointerException.
		id = "";
		name = "";
		description = "";
		reqPrefix = "";
		reqStyle = "";
		reqColor = "";
		reqMustContain = "";
		initialReqNumber = "";
		lastReqNumber = "";
		allowExternalRef = "";
		rqGuid = "";
		externalId = "";
		
		this.project = project;
		// Registration happens before any setter runs, so the project can see this type while its
		// fields are still empty.
		this.project.addRequirementType(this);
	}
	
	public void dispose() 
	{
	}
	
	/*
	 * Used to add UserDefinedFields 
	 */
	void addUserDefinedField(UserDefinedField item) {
		fieldList.put(item.getRqGuid(), item);
	}
	
	// Integration relevant - end

	public boolean isLoaded()
	{
		// A type counts as loaded once its name is non-empty; no other field is checked.
		if (name.length() > 0)
			return true;
		return false;		
	}	

	public String getId()
	{
		// Falls back to rqGuid while id is still empty. Example: id "" and rqGuid "G" return "G".
		// After setId(null), null is returned, because "".equals(null) is false.
		if ("".equals(id))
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
	public String getDescription()
	{
		return description;
	}
	public void setDescription(String value)
	{
		description = value;
	}
	public String getReqPrefix() {
		return reqPrefix;
	}
	public void setReqPrefix(String value) {
		reqPrefix = value;
	}
	public String getReqStyle() {
		return reqStyle;
	}
	public void setReqStyle(String value) {
		reqStyle = value;
	}
	public String getReqColor() {
		return reqColor;
	}
	public void setReqColor(String value) {
		reqColor = value;
	}
	public String getReqMustContain() {
		return reqMustContain;
	}
	public void setReqMustContain(String value) {
		reqMustContain = value;
	}
	public String getInitialReqNumber() {
		return initialReqNumber;
	}
	public void setInitialReqNumber(String value) {
		initialReqNumber = value;
	}
	public String getLastReqNumber() {
		return lastReqNumber;
	}
	public void setLastReqNumber(String value) {
		lastReqNumber = value;
	}
	public String getAllowExternalRef() {
		return allowExternalRef;
	}
	public void setAllowExternalRef(String value) {
		allowExternalRef = value;
	}
	
	public String getRQGUID() {
		return rqGuid;
	}
	public void setRQGUID(String value) {
		rqGuid = value;
	}
	
	/**
	 * RequirementHandler appends this value to its resources URL to GET the type and read its
	 * attribute-group namespace.
	 */
	public String getExternalId() {
		return externalId;
	}
	public void setExternalId(String value) {
		externalId = value;
	}
	
	public Project getProject() {
		return project;
	}
	
	/**
	 * Returns the live map rather than a copy, so a caller's changes alter this type's field list.
	 */
	public Map<String,UserDefinedField> getFields(){
		return fieldList;
	}
	
}
