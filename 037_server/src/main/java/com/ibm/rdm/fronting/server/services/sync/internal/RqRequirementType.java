/*
 * A requirement-type record that mirrors the requirement-types table. Its fields start as empty
 * strings rather than null, so the emptiness checks in isLoaded and getId also work on unset
 * fields. The constructor registers the type with its project, and user-defined fields are indexed
 * by their RQ GUID.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

import java.util.HashMap;
import java.util.Map;

public class RqRequirementType {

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
	 * The constant named EXTERNALID maps to the MAPID column.
	 */
	public static final String REQPRO_COLUMN_EXTERNALID = "MAPID";

	private String id = "";
	private String name = "";
	private String description = "";
	private String reqPrefix = "";
	private String reqStyle = "";
	private String reqColor = "";
	private String reqMustContain = "";
	private String initialReqNumber = "";
	private String lastReqNumber = "";
	private String allowExternalRef = "";
	private String rqGuid = "";
	private String externalId = "";

	private RqProject project;
	/**
	 * Keyed by field GUID, so adding a second field with the same GUID replaces the first.
	 */
	private Map<String, RqUserDefinedField> fieldList = new HashMap<String, RqUserDefinedField>();

	/**
	 * project must not be null. The type registers itself with the project before any of its
	 * fields are set.
	 */
	public RqRequirementType(RqProject project) {
		this.project = project;
		this.project.addRequirementType(this);
	}

	public void dispose() {
	}

	void addUserDefinedField(RqUserDefinedField item) {
		fieldList.put(item.getRqGuid(), item);
	}

	/**
	 * A type counts as loaded only when its name is non-empty. A name set to null makes this throw
	 * NullPointerException.
	 */
	public boolean isLoaded() {
		if(this.name.length()>0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Falls back to the RQ GUID while the id is empty. For example, an id of "" with an rqGuid of
	 * "G1" gives "G1". An id set to null is returned as null, because "".equals(null) is false.
	 */
	public String getId() {
		if("".equals(this.id)) {
			return rqGuid;
		}
		return this.id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public String getReqPrefix() {
		return this.reqPrefix;
	}

	public void setReqPrefix(String value) {
		this.reqPrefix = value;
	}

	public String getReqStyle() {
		return this.reqStyle;
	}

	public void setReqStyle(String value) {
		this.reqStyle = value;
	}

	public String getReqColor() {
		return this.reqColor;
	}

	public void setReqColor(String value) {
		this.reqColor = value;
	}

	public String getReqMustContain() {
		return this.reqMustContain;
	}

	public void setReqMustContain(String value) {
		this.reqMustContain = value;
	}

	public String getInitialReqNumber() {
		return this.initialReqNumber;
	}

	public void setInitialReqNumber(String value) {
		this.initialReqNumber = value;
	}

	public String getLastReqNumber() {
		return this.lastReqNumber;
	}

	public void setLastReqNumber(String value) {
		this.lastReqNumber = value;
	}

	public String getAllowExternalRef() {
		return this.allowExternalRef;
	}

	public void setAllowExternalRef(String value) {
		this.allowExternalRef = value;
	}

	public String getRQGUID() {
		return this.rqGuid;
	}

	public void setRQGUID(String value) {
		this.rqGuid = value;
	}

	public String getExternalId() {
		return this.externalId;
	}

	public void setExternalId(String value) {
		this.externalId = value;
	}

	public RqProject getProject() {
		return this.project;
	}

	/**
	 * Returns the live map, so changes a caller makes alter this type's fields.
	 */
	public Map<String, RqUserDefinedField> getFields() {
		return this.fieldList;
	}
}
