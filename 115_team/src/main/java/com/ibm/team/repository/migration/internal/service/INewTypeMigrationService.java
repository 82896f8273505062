package com.ibm.team.repository.migration.internal.service;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ChangeEvent;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.migration.internal.impl.INewTypeHandler;

import java.sql.Timestamp;
import java.util.Map;

/**
 * Drives new-type migration: online and offline processing, revert, estimate and status tracking.
 */
public interface INewTypeMigrationService {
	/**
	 * Initiate online processing of new items and new item references.
	 * 
	 * @throws TeamRepositoryException
	 */
	public void runOnlineProcessing(
			Map<String, String[]> parameters, int batchSize, int maxBatches) throws TeamRepositoryException;
	
	/**
	 * Performs offline processing of certain types
	 * 
	 * @param parameters
	 * @throws TeamRepositoryException
	 */
	public void runOfflineProcessing(Map<String, String[]> parameters) throws TeamRepositoryException;
	/**
	 * Reverts all changes made during both online and offline migrations
	 * @param parameters
	 * @throws TeamRepositoryException
	 */
	public void runRevert(Map<String, String[]> parameters)throws TeamRepositoryException;
	
	/**
	 * Looks up the handler registered for an item class.
	 */
	public INewTypeHandler getNewTypeHandlerForItemType(Class<? extends IItem> type);
	
	public void setStatus(NewTypeMigrationStatus status) throws TeamRepositoryException;
	
	public NewTypeMigrationStatus getStatus() throws TeamRepositoryException;
	
	public void logStateMsg(Object msg);
	
	public JazzLog getStatesLog();
	
	public void runEstimate(Map<String, String[]> parameters)throws TeamRepositoryException;
	
	public void logChangeEventForStateFailure(IItemHandle itemHandle, String errorMsg, Timestamp lastStateModDate) throws TeamRepositoryException;
	
	/**
	 * Returns state-failure change events no older than maxageInDays.
	 */
	public ChangeEvent[] getChangeEventStateFailures(long maxageInDays) throws TeamRepositoryException; 
	
	/**
	 * True when the named table holds at least one row.
	 */
	public boolean tableIsNotEmpty(String tableName) throws TeamRepositoryException;
}
