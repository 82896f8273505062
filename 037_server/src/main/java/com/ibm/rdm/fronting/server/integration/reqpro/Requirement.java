/*
 * Holds one requirement row as plain string fields, together with its place in a tree of packages
 * and requirements. The column-name constants give the database column for each field. The
 * constructor links the new object into its parent's child list right away. Children, user-defined
 * field values and list values are then added through package-private methods. RequirementHandler
 * later reads the name, the requirement type, the field and list values and the external id to
 * build and send an update to the server.
 */
package com.ibm.rdm.fronting.server.integration.reqpro;

import java.util.ArrayList;

public class Requirement implements IElement {
	
	/**
	 * Column names for the RQREQUIREMENTS table. Some constant names differ from the column text:
	 * REQPRO_COLUMN_REQUIREMENTTYPEID names REQUIREMENTTYPEGUID, and
	 * REQPRO_COLUMN_BOOKMARKDOCUMENTID names BOOKMARKDOCUMENTGUID.
	 */
	public static final String REQPRO_TABLE = "RQREQUIREMENTS";	
	public static final String REQPRO_COLUMN_ID = "ID";
	public static final String REQPRO_COLUMN_REQUIREMENTTYPEID = "REQUIREMENTTYPEGUID";
	public static final String REQPRO_COLUMN_REQUIREMENTTYPEMAPID = "REQUIREMENTTYPEMAPID"; //$NON-NLS-1$
	public static final String REQPRO_COLUMN_TAG = "TAG";
	public static final String REQPRO_COLUMN_LASTCHILDTAG = "LASTCHILDTAG";
	public static final String REQPRO_COLUMN_BOOKMARKNAME = "BOOKMARKNAME";
	public static final String REQPRO_COLUMN_BOOKMARKDOCUMENTID = "BOOKMARKDOCUMENTGUID";
	public static final String REQPRO_COLUMN_DOCUMENTPOSITION = "DOCUMENTPOSITION";
	public static final String REQPRO_COLUMN_LONGTAGNUMBER = "LONGTAGNUMBER";
	public static final String REQPRO_COLUMN_REQUIREMENTPREFIX = "REQUIREMENTPREFIX";
	public static final String REQPRO_COLUMN_REQUIREMENTTEXT = "REQUIREMENTTEXT";
	public static final String REQPRO_COLUMN_DELETED = "DELETED";
	public static final String REQPRO_COLUMN_VERSIONNUMBER = "VERSIONNUMBER";
	public static final String REQPRO_COLUMN_VERSIONLABEL = "VERSIONLABEL";
	public static final String REQPRO_COLUMN_VERSIONUSERID = "VERSIONUSERID";
	public static final String REQPRO_COLUMN_VERSIONDATETIME = "VERSIONDATETIME";
	public static final String REQPRO_COLUMN_VERSIONREASON = "VERSIONREASON";
	public static final String REQPRO_COLUMN_RQGUID = "RQGUID";
	public static final String REQPRO_COLUMN_FLAGS = "FLAGS";
	public static final String REQPRO_COLUMN_LASTDOCTEXT = "LASTDOCTEXT";
	public static final String REQPRO_COLUMN_REQUIREMENTNAME = "REQUIREMENTNAME";	
	public static final String REQPRO_COLUMN_SUSPECTDATETIME = "SUSPECTDATETIME";
	public static final String REQPRO_COLUMN_EXTERNALID = "EXTERNALID"; //$NON-NLS-1$	

	
	// Integration relevant - begin
	private String id;
	/**
	 * These string fields have no initializer, so each one reads as null until its setter runs.
	 * RequirementType instead starts its fields as empty strings.
	 */
	private String reqtypeId;
	private String tag;
	private String lastChildTag;
	private String bookmarkName;
	private String bookmarkDocId;
	private String docPosition;
	private String longTagNumber;
	private String reqPrefix;
	private String reqText;
	private String overflowId;
	private String deleted;
	private String verNumber;
	private String verLabel;
	private String verUserId;
	private String verDateTime;
	private String verReason;
	private String rqGuid;
	private String flags;
	private String lastDocText;
	private String reqName;
	private String suspectDateTime;
	/**
	 * RequirementHandler appends this value to its resources URL for the GET, PUT and DELETE of
	 * this requirement, so it must be set before either transaction runs.
	 */
	private String externalId;
	
	/**
	 * Passed in separately from parent, because parent may be another Requirement rather than the
	 * enclosing package.
	 */
	private Package containerPackage;
	private RequirementType requirementType;	
	private final Project project;
	private final IElement parent;
	/**
	 * Children land here in the order their constructors ran, because each child adds itself to
	 * its parent.
	 */
	private ArrayList<Requirement> requirementList = new ArrayList<Requirement>();
	private ArrayList<UserDefinedFieldValue> fieldValues = new ArrayList<UserDefinedFieldValue>();
	private ArrayList<UserDefinedListValue> listValues = new ArrayList<UserDefinedListValue>();
	private ArrayList<ReqToRelationships> links;

	/**
	 * The parent's own isPackage answer picks the cast: a Package parent gets the child through
	 * addRequirement on the package; anything else is cast to Requirement. A null parent throws
	 * NullPointerException. A non-package IElement that is not a Requirement throws
	 * ClassCastException. The parent holds this object before any setter has run, so its string
	 * fields are still null at that point.
	 */
	public Requirement(Project project, IElement parent, Package containerPackage, RequirementType requirementType) 
	{
		this.project = project;
		this.parent = parent;
		this.containerPackage = containerPackage;
		this.requirementType = requirementType;
		
		if(parent.isPackage()){
			Package pkg = (Package)parent;
			pkg.addRequirement(this);
		}
		else{
			Requirement req = (Requirement)parent;
			req.addRequirement(this);
		}
		
	}
	
	public void dispose() 
	{
	}
	
	/*
	 * Used to add a child requirement. 
	 */
	void addRequirement(Requirement item){
		// There is no duplicate check, so adding the same child twice lists it twice.
		requirementList.add(item);
	}
	
	/*
	 * Used to add a user defined field value which is of type string, number etc. 
	 */
	void addFieldValue(UserDefinedFieldValue item){
		// Values are kept in insertion order. RequirementHandler.update writes them in that order,
		// so a later value for the same field overwrites an earlier one in the XML.
		fieldValues.add(item);
	}
	
	/*
	 * Used to add a user defined field value which is of type list. 
	 */
	void addListValue(UserDefinedListValue item) {
		// RequirementHandler sends the external id of each value's list item, not its text.
		listValues.add(item);
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	public String getReqtypeId() {
		return reqtypeId;
	}
	public void setReqtypeId(String reqtypeId) {
		this.reqtypeId = reqtypeId;
	}
	
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public String getLastChildTag() {
		return lastChildTag;
	}
	public void setLastChildTag(String lastChildTag) {
		this.lastChildTag = lastChildTag;
	}
	
	public String getBookmarkName() {
		return bookmarkName;
	}
	public void setBookmarkName(String bookmarkName) {
		this.bookmarkName = bookmarkName;
	}
	
	public String getBookmarkDocId() {
		return bookmarkDocId;
	}
	public void setBookmarkDocId(String bookmarkDocId) {
		this.bookmarkDocId = bookmarkDocId;
	}
	
	public String getDocPosition() {
		return docPosition;
	}
	public void setDocPosition(String docPosition) {
		this.docPosition = docPosition;
	}
	
	public String getLongTagNumber() {
		return longTagNumber;
	}
	public void setLongTagNumber(String longTagNumber) {
		this.longTagNumber = longTagNumber;
	}
	
	public String getReqPrefix() {
		return reqPrefix;
	}
	public void setReqPrefix(String reqPrefix) {
		this.reqPrefix = reqPrefix;
	}
	
	public String getReqText() {
		return reqText;
	}
	public void setReqText(String reqText) {
		this.reqText = reqText;
	}
	
	public String getOverflowId() {
		return overflowId;
	}
	public void setOverflowId(String overflowId) {
		this.overflowId = overflowId;
	}
	
	public String getDeleted() {
		return deleted;
	}
	public void setDeleted(String deleted) {
		this.deleted = deleted;
	}
	
	public String getVerNumber() {
		return verNumber;
	}
	public void setVerNumber(String verNumber) {
		this.verNumber = verNumber;
	}
	
	public String getVerLabel() {
		return verLabel;
	}
	public void setVerLabel(String verLabel) {
		this.verLabel = verLabel;
	}
	
	public String getVerUserId() {
		return verUserId;
	}
	public void setVerUserId(String verUserId) {
		this.verUserId = verUserId;
	}
	
	public String getVerDateTime() {
		return verDateTime;
	}
	public void setVerDateTime(String verDateTime) {
		this.verDateTime = verDateTime;
	}
	
	public String getVerReason() {
		return verReason;
	}
	public void setVerReason(String verReason) {
		this.verReason = verReason;
	}
	
	public String getRQGUID() {
		return rqGuid;
	}
	public void setRQGUID(String rqGuid) {
		this.rqGuid = rqGuid;
	}
	
	public String getFlags() {
		return flags;
	}
	public void setFlags(String flags) {
		this.flags = flags;
	}
	
	public String getLastDocText() {
		return lastDocText;
	}
	public void setLastDocText(String lastDocText) {
		this.lastDocText = lastDocText;
	}
	
	public String getReqName() {
		return reqName;
	}
	
	public void setReqName(String reqName) {
		this.reqName = reqName;
	}
	
	public String getSuspectDateTime() {
		return suspectDateTime;
	}
	public void setSuspectDateTime(String suspectDateTime) {
		this.suspectDateTime = suspectDateTime;
	}
	
	public String getExternalId() {
		return externalId;
	}
	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}	
	
	public Project getProject(){
		return project;
	}
	
	public RequirementType getRequirementType() {
		return requirementType;
	}
	
	/**
	 * Returning false makes a child's constructor take the Requirement branch and call
	 * addRequirement on this object.
	 */
	public boolean isPackage() {
		return false;
	}
	
	public IElement getParent() {
		return parent;
	}
	
	public Package getContainerPackage() {
		return containerPackage;
	}
	
	public ArrayList<ReqToRelationships> getLinks() {
		return links;
	}
	
	/**
	 * Returns the live list rather than a copy, so changes made by the caller change this
	 * requirement's children.
	 */
	public ArrayList<Requirement> getRequirements() {
		return requirementList;
	}
	
	/**
	 * Live list; RequirementHandler.update iterates it directly to write one attribute per entry.
	 */
	public ArrayList<UserDefinedFieldValue> getFieldValues() {
		return fieldValues;
	}
	public ArrayList<UserDefinedListValue> getListValues() {
		return listValues;
	}	
}
