/*
 * Declares a Jazz REST resource that lists migrator statuses for a configuration given by UUID,
 * turns every migrator on or off at once, and sets a per-configuration initial days-since-creation
 * value.
 */
package com.ibm.rqm.common.service;

import com.ibm.juno.server.annotation.Param;
import com.ibm.rqm.common.MigratorStatus;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IJazzRestResource;

import java.util.List;

public interface IMigrationStatusService extends IJazzRestResource {

	/**
	 * The configurationUUID request parameter arrives as a string.
	 */
	public List<MigratorStatus> status(@Param("configurationUUID") String configurationUUIDString) throws TeamRepositoryException;
	
    public void setEnabledStateAllMigrators(boolean enable) throws Exception;
   
    public void setInitializeDaysSinceCreation(String configuration, int initDays) throws TeamRepositoryException;
}
