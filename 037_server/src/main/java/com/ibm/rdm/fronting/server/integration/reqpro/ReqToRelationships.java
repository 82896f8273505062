/*
 * Ties a Requirement to the table and column names used for requirement relationships, with
 * constants for the table, its columns and the values of its TYPE column.
 */
package com.ibm.rdm.fronting.server.integration.reqpro;

public class ReqToRelationships {
	public static final String REQPRO_TABLE = "RQTORELATIONSHIPS";

	public static final String REQPRO_COLUMN_ID = "ID";
	public static final String REQPRO_COLUMN_REQUIREMENTID = "REQUIREMENTID"; // from id
	public static final String REQPRO_COLUMN_EXTERNALPROJECTID = "EXTERNALPROJECTID"; // from reqpro project GUID
	public static final String REQPRO_COLUMN_TOID = "TOID"; // to id
	public static final String REQPRO_COLUMN_EXTERNALPROJECTTOID = "EXTERNALPROJECTTOID"; // to reqpro project GUID
	public static final String REQPRO_COLUMN_STATE = "STATE";
	public static final String REQPRO_COLUMN_TYPE = "TYPE"; // 0 = traceability link, 1 = hierarchical
	
	public static final String REQPRO_COLUMN_NAME = "NAME"; // link name
	
	public static final String REQPRO_COLUMN_VERSIONNUMBER = "VERSIONNUMBER";
	public static final String REQPRO_COLUMN_VERSIONUSERID = "VERSIONUSERID";
	public static final String REQPRO_COLUMN_VERSIONDATETIME = "VERSIONDATETIME";
	public static final String REQPRO_COLUMN_VERSIONREASON = "VERSIONREASON";

	/**
	 * TYPE values are strings, not numbers: compare them with "0" for a traceability link and "1"
	 * for a hierarchical one.
	 */
	public static final String REQPRO_VALUE_TYPE_TRACEABILITY = "0";
	public static final String REQPRO_VALUE_TYPE_HIERARCHY = "1";
	
	/**
	 * Set once in the constructor and never changed; it may be null, since the constructor does
	 * not check it.
	 */
	private final Requirement requirement;
	
	/*
	 * CONSTRUCTOR
	 */
	public ReqToRelationships(Requirement r) {
		this.requirement = r;
	}
	
	/*
	 * GETTERS
	 */
	public Requirement getRequirement() {
		return requirement;
	}

}
