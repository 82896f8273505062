/*
 * Declares the operations for managing bases: create one from a map of configurations to project
 * areas plus a change event handle, report whether creation is running, return the current base,
 * test a base against a maximum age, and delete expired bases either by that age or relative to a
 * given timestamp.
 */
package com.ibm.rqm.history.common.service;

import com.ibm.rqm.history.common.ITrsBaseHandle;
import com.ibm.rqm.history.common.ITrsChangeEventHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.sql.Timestamp;
import java.util.Map;

public interface ITrsBaseService {

	ITrsBaseHandle createBase(Map<IConfiguration, IProjectAreaHandle> projectConfigs, ITrsChangeEventHandle changeEventHandle) throws TeamRepositoryException;

	boolean isBaseCreationRunning();

	ITrsBaseHandle getCurrentBase() throws TeamRepositoryException;

	boolean isBaseExpiredByMaximumAge(ITrsBaseHandle handle) throws TeamRepositoryException;

	void deleteExpiredBasesByMaximumAge() throws TeamRepositoryException;

	void deleteExpiredBases(Timestamp expiredLaterThan) throws TeamRepositoryException;
}
