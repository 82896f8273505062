/*
 * A requirement record whose string fields mostly mirror the requirement-table columns named by
 * the constants, placed in a tree of packages and requirements. The constructor registers each new
 * requirement with its parent: a package parent takes it as a package member, and any other parent
 * is cast to a requirement and takes it as a child. Child requirements, user-defined field values
 * and list values build up in lists that the package-private add methods fill. getReqName derives
 * a display name from the text when no name has been set.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

import java.util.ArrayList;

public class RqRequirement implements IRqElement {
	
	/**
	 * Some constant names differ from their column names: REQPRO_COLUMN_REQUIREMENTTYPEID names
	 * REQUIREMENTTYPEGUID, and REQPRO_COLUMN_BOOKMARKDOCUMENTID names BOOKMARKDOCUMENTGUID.
	 */
	public static final String REQPRO_TABLE = "RQREQUIREMENTS";
	public static final String REQPRO_COLUMN_ID = "REQUIREMENTID";
	public static final String REQPRO_COLUMN_REQUIREMENTTYPEID = "REQUIREMENTTYPEGUID";
	public static final String REQPRO_COLUMN_REQUIREMENTTYPEMAPID = "REQUIREMENTTYPEMAPID";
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
	public static final String REQPRO_COLUMN_EXTERNALID = "EXTERNALID";
	
	private String id;
	private String reqtypeId;
	private String tag;
	private String lastChildTag;
	private String bookmarkName;
	private String bookmarkDocId;
	private String docPosition;
	private String longTagNumber;
	private String reqPrefix;
	private String reqText;
	/**
	 * No column constant matches this field.
	 */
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
	private String externalId;

	/**
	 * Kept apart from parent because a nested requirement's parent is another requirement, while
	 * the package it belongs to is passed in on its own and stored as given.
	 */
	private RqPackage containerPackage;
	private RqRequirementType requirementType;
	/**
	 * Set only in the constructor, so a requirement can never be moved to another project or
	 * parent.
	 */
	private final RqProject project;
	private final IRqElement parent;
	private ArrayList<RqToRelationships> links;

	/**
	 * Filled by the constructors of child requirements through addRequirement, in the order the
	 * children were built.
	 */
	private ArrayList<RqRequirement> requirementList = new ArrayList<RqRequirement>();
	private ArrayList<RqUserDefinedFieldValue> fieldValues = new ArrayList<RqUserDefinedFieldValue>();
	private ArrayList<RqUserDefinedListValue> listValues = new ArrayList<RqUserDefinedListValue>();

	/**
	 * parent must not be null, and a parent that is not a package must be an RqRequirement, or the
	 * cast throws ClassCastException. The requirement registers itself before any column field is
	 * set, so the parent holds it while id, tag and the rest are still null.
	 */
	public RqRequirement(RqProject project, IRqElement parent,
			RqPackage containerPackage, RqRequirementType requirementType) {
		this.project = project;
		this.parent = parent;
		this.containerPackage = containerPackage;
		this.requirementType = requirementType;
		if(parent.isPackage()) { //If the parent is a package
			RqPackage pkg = (RqPackage)parent;
			pkg.addRequirement(this);
		}
		else {//if the parent is a requirement
			RqRequirement req = (RqRequirement)parent;
			req.addRequirement(this); //add this construct to the parent
		}
	}

	public void dispose() {
	}

	/**
	 * Does not check for duplicates, so adding the same child twice lists it twice.
	 */
	void addRequirement(RqRequirement item) {
		requirementList.add(item);
	}

	void addFieldValue(RqUserDefinedFieldValue item) {
		fieldValues.add(item);
	}

	void addListValue(RqUserDefinedListValue item) {
		listValues.add(item);
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getReqtypeId() {
		return this.reqtypeId;
	}

	public void setReqtypeId(String reqtypeId) {
		this.reqtypeId = reqtypeId;
	}

	public String getTag() {
		return this.tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getLastChildTag() {
		return this.lastChildTag;
	}

	public void setLastChildTag(String lastChildTag) {
		this.lastChildTag = lastChildTag;
	}

	public String getBookmarkName() {
		return this.bookmarkName;
	}

	public void setBookmarkName(String bookmarkName) {
		this.bookmarkName = bookmarkName;
	}

	
	public String getBookmarkDocId() {
		return this.bookmarkDocId;
	}

	public void setBookmarkDocId(String bookmarkDocId) {
		this.bookmarkDocId = bookmarkDocId;
	}

	
	public String getDocPosition() {
		return this.docPosition;
	}

	public void setDocPosition(String docPosition) {
		this.docPosition = docPosition;
	}

	
	public String getLongTagNumber() {
		return this.longTagNumber;
	}

	public void setLongTagNumber(String longTagNumber) {
		this.longTagNumber = longTagNumber;
	}

	
	public String getReqPrefix() {
		return this.reqPrefix;
	}

	public void setReqPrefix(String reqPrefix) {
		this.reqPrefix = reqPrefix;
	}

	
	public String getReqText() {
		return this.reqText;
	}

	public void setReqText(String reqText) {
		this.reqText = reqText;
	}

	
	public String getOverflowId() {
		return this.overflowId;
	}

	public void setOverflowId(String overflowId) {
		this.overflowId = overflowId;
	}

	
	public String getDeleted() {
		return this.deleted;
	}

	public void setDeleted(String deleted) {
		this.deleted = deleted;
	}

	
	public String getVerNumber() {
		return this.verNumber;
	}

	public void setVerNumber(String verNumber) {
		this.verNumber = verNumber;
	}

	
	public String getVerLabel() {
		return this.verLabel;
	}

	public void setVerLabel(String verLabel) {
		this.verLabel = verLabel;
	}

	
	public String getVerUserId() {
		return this.verUserId;
	}

	public void setVerUserId(String verUserId) {
		this.verUserId = verUserId;
	}

	
	public String getVerDateTime() {
		return this.verDateTime;
	}

	public void setVerDateTime(String verDateTime) {
		this.verDateTime = verDateTime;
	}

	
	public String getVerReason() {
		return this.verReason;
	}

	public void setVerReason(String verReason) {
		this.verReason = verReason;
	}

	
	public String getRQGUID() {
		return this.rqGuid;
	}

	public void setRQGUID(String rqGuid) {
		this.rqGuid = rqGuid;
	}

	
	public String getFlags() {
		return this.flags;
	}

	public void setFlags(String flags) {
		this.flags = flags;
	}

	
	public String getLastDocText() {
		return this.lastDocText;
	}

	public void setLastDocText(String lastDocText) {
		this.lastDocText = lastDocText;
	}

	
	public String getReqName() {
		// When the name is null or empty, the name is derived from the text and cached in reqName.
		// For example, a 200-character text gives its first 126 characters plus "..", which is 128
		// characters in all, while a text of 128 characters or fewer is used whole. Because the
		// result is cached, a later setReqText does not change the name. A null text leaves the
		// name null.
		if (this.reqName == null || this.reqName.length() == 0) {
			if (this.reqText != null && this.reqText.length() > 128) {
				this.reqName = new StringBuilder(this.reqText.substring(0, 126)).append("..").toString();
			} else {
				this.reqName = this.reqText;
			}
		}
		return this.reqName;
	}

	public void setReqName(String reqName) {
		this.reqName = reqName;
	}

	
	public String getSuspectDateTime() {
		return this.suspectDateTime;
	}

	public void setSuspectDateTime(String suspectDateTime) {
		this.suspectDateTime = suspectDateTime;
	}

	
	public String getExternalId() {
		return this.externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	
	public RqProject getProject() {
		return this.project;
	}

	public RqRequirementType getRequirementType() {
		return this.requirementType;
	}

	/**
	 * Returning false makes the constructor of a child take the requirement branch and call
	 * addRequirement here instead of casting to a package.
	 */
	public boolean isPackage() {
		return false;
	}

	public IRqElement getParent() {
		return this.parent;
	}

	public RqPackage getContainerPackage() {
		return this.containerPackage;
	}

	public ArrayList<RqToRelationships> getLinks() {
		return this.links;
	}

	/**
	 * Returns the list itself rather than a copy, so changes a caller makes alter this
	 * requirement's children.
	 */
	public ArrayList<RqRequirement> getRequirements() {
		return this.requirementList;
	}

	public ArrayList<RqUserDefinedFieldValue> getFieldValues() {
		return this.fieldValues;
	}

	public ArrayList<RqUserDefinedListValue> getListValues() {
		return this.listValues;
	}
}
