/*
 * Holds the parameters of one ReqPro migration request. Every field is final and set once in the
 * constructor, then only read through getters. The exception is the glossary requirement type
 * list, which setGlossaryReqType grows one entry at a time.
 */
package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import java.util.ArrayList;
import java.util.List;

public class ReqProMigrationRequestData {

    /**
     * Kept as given; nothing here checks any of the constructor arguments.
     */
    private final String baselineLocation;
    private final String projGuid;
    private final String name;
    private final String reqProProjName;
    private final String userMapping;
    private final String migrationUser;
    private final String integratedRRCProject;
    private final ReqProSyncConnection reqProSyncConnection;
    
    
    /**
     * Set this value to true if the user wants to migrate into an existing RRC project
     */
    private final boolean migrateIntoExistingProject;

	public String getBaselineLocation() {
		return baselineLocation;
	}

	public ReqProMigrationRequestData(String baselineLocation, String projGuid, String name,
			String reqProProjName, String userMapping, String migrationUser,
			String integratedRRCProject, ReqProSyncConnection reqProSyncConnection, boolean migrateIntoExistingProject) {

		this.baselineLocation = baselineLocation;
		this.projGuid = projGuid;
		this.name = name;
		this.reqProProjName = reqProProjName;
		this.userMapping = userMapping;
		this.migrationUser = migrationUser;
		this.integratedRRCProject = integratedRRCProject;
		this.reqProSyncConnection = reqProSyncConnection;
		this.migrateIntoExistingProject = migrateIntoExistingProject;
	}


	public String getProjGuid() {
		return projGuid;
	}

	public String getName() {
		return name;
	}

	public String getMigrationUser() {
		return migrationUser;
	}

	public String getReqProProjName() {
		return reqProProjName;
	}

	/**
	 * getGlossaryReqTypes returns this same list instance, so changes a caller makes to it show up
	 * here.
	 */
	private final List<String> glossaryReqTypes = new ArrayList<String>();

	/**
	 * @return the glossary requirement types
	 */
	public List<String> getGlossaryReqTypes() {
		return glossaryReqTypes;
	}

	/**
	 * Appends rather than replaces, despite the singular name; repeated calls with the same value
	 * add duplicates.
	 */
	public void setGlossaryReqType(String glossaryReqType) {
		this.glossaryReqTypes.add(glossaryReqType);
	}

	public String getUserMapping() {
		return userMapping;
	}

	public String getIntegratedRRCProject() {
		return integratedRRCProject;
	}
	
	public ReqProSyncConnection getReqProSyncConnection() {
		return reqProSyncConnection;
	}
	
	
	public boolean isMigrateIntoExistingProject() {
		return migrateIntoExistingProject;
	}
	
	
}
