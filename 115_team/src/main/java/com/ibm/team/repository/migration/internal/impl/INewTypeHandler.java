/*
 * Declares the callbacks a per-type handler exposes to new-type migration: handle receives each
 * item with the source version and whether the run is offline, and the transaction, revert and
 * post-online hooks let the handler react to the surrounding lifecycle. INewTypeMigrationService
 * looks handlers up by item class and declares the same state-logging and change-event methods as
 * this interface.
 */
package com.ibm.team.repository.migration.internal.impl;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.Version;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.migration.internal.service.INewTypeMigrationService;

import java.sql.Timestamp;
import java.util.Map;

public interface INewTypeHandler <T extends IItem>{
	/**
	 * isOfflineMigration tells the handler which of the service's two runs, online or offline
	 * processing, is delivering the item.
	 */
	public void handle(T item, Version version, boolean isOfflineMigration) throws TeamRepositoryException;

	public Class<? extends IItem> getOldItemClass() throws TeamRepositoryException;
	
	public void setMigratingFromVersion(Version fromVersion);
	
	public Version getMigratingFromVersion();
	
	/**
	 * Returns the raw INewTypeHandler type, so callers lose the item type parameter.
	 */
	public INewTypeHandler getImplementation();

	/**
	 * Called before committing the import of an item.
	 * 
	 * @throws TeamRepositoryException
	 */
	public void onPreTransactionComplete() throws TeamRepositoryException;

	public void onTransactionFailed();

	/** 
	 * Sets the new type migration service.
	 * 
	 * @param svc
	 */
	public void setNewTypeMigrationService(INewTypeMigrationService svc);
	public INewTypeMigrationService getNewTypeMigrationService();
	
	public Map<Class<? extends IItem>, Class<? extends IItem>> replaceTypes();
	
	public void onRevert() throws TeamRepositoryException;

    /**
     * Called when online migration ends (including commit/rollback of final transaction).  
     * 
     * @throws TeamRepositoryException
     */
	public void onPostOnlineMigration() throws TeamRepositoryException;
	
	public void logStateMsg(Object msg);
	
	public JazzLog getStatesLog();

	public void logChangeEventForStateFailure(IItemHandle itemHandle, String errorMsg, Timestamp lastStateModDate) throws TeamRepositoryException;
}
