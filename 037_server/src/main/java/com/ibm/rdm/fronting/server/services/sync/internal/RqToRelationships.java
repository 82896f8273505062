package com.ibm.rdm.fronting.server.services.sync.internal;

/**
 * Data holder class that represents the equivalent of the project and
 * relationship entities within a ReqPro project. Thin wrapper around a
 * RqRequirement object.
 */
public class RqToRelationships {

	/**
	 * Names of the ReqPro table and its columns that hold relationships.
	 */
	public static final String REQPRO_TABLE = "RQTORELATIONSHIPS";
	
	public static final String REQPRO_COLUMN_ID = "ID";
	public static final String REQPRO_COLUMN_REQUIREMENTID = "REQUIREMENTID";
	public static final String REQPRO_COLUMN_EXTERNALPROJECTID = "EXTERNALPROJECTID";
	public static final String REQPRO_COLUMN_TOID = "TOID";
	public static final String REQPRO_COLUMN_EXTERNALPROJECTTOID = "EXTERNALPROJECTTOID";
	public static final String REQPRO_COLUMN_STATE = "STATE";
	public static final String REQPRO_COLUMN_TYPE = "TYPE";
	public static final String REQPRO_COLUMN_NAME = "NAME";
	public static final String REQPRO_COLUMN_VERSIONNUMBER = "VERSIONNUMBER";
	public static final String REQPRO_COLUMN_VERSIONUSERID = "VERSIONUSERID";
	public static final String REQPRO_COLUMN_VERSIONDATETIME = "VERSIONDATETIME";
	public static final String REQPRO_COLUMN_VERSIONREASON = "VERSIONREASON";
	
	// standard values within Requisite Pro RTS table
	public static final String REQPRO_VALUE_TYPE_TRACEABILITY = "0";
	public static final String REQPRO_VALUE_TYPE_HIERARCHY = "1";
	
	private final RqRequirement requirement;

	/**
	 * Constructor to create a relationships object from a given requirement.
	 * 
	 * @param requirement
	 *            Rational Requirement object from which to construct a Requisite Pro RTS object
	 */
	public RqToRelationships(RqRequirement requirement) {
		this.requirement = requirement;
	}

	/**
	 * @return the requirement
	 */
	public RqRequirement getRequirement() {
		return requirement;
	}
}
