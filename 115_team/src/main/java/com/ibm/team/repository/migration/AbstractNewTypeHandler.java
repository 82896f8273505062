package com.ibm.team.repository.migration;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.Version;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.migration.internal.impl.INewTypeHandler;
import com.ibm.team.repository.migration.internal.service.INewTypeMigrationService;
import com.ibm.team.repository.migration.internal.service.NewTypeMigrationServiceUtils;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.util.ReflectionUtils;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base class for handling new types. Subclasses should implement a specific handling method.
 */
public abstract class AbstractNewTypeHandler<T extends IItem> extends AbstractService implements INewTypeHandler<T> {

	private Version migratingFromVersion;
	private INewTypeMigrationService newTypeMigrationService;

	@Override
	public abstract void handle(T itemToHandle, Version migratingFromVersion, boolean firstPass) throws TeamRepositoryException;

	/**
	 * Derive the old class type from the generic type of this class. 
	 * Subclasses can override this method to specify a different class type. 
	 */
	@Override
	public Class<? extends IItem> getOldItemClass() throws TeamRepositoryException {
		// Resolved from this class's generic type argument. A raw subclass gives null, which
		// becomes an exception.
		Class<? extends IItem> oldItemType = ReflectionUtils.findGenericTypeClass(IItem.class, getClass());
		if (oldItemType == null) {
			throw new TeamRepositoryException(
					"Unable to determine old class type for INewTypeHandler " + getClass().getName()); //$NON-NLS-1$
		}
		return oldItemType;
	}

	/**
	 * Returns an empty map by default. Subclasses can override to supply explicit type replacements. 
	 */
	@Override
	public Map<Class<? extends IItem>, Class<? extends IItem>> replaceTypes() {
		// A new LinkedHashMap on each call, so callers may change it without touching shared
		// state, and added entries keep their order.
		return new LinkedHashMap<Class<? extends IItem>, Class<? extends IItem>>();
	}

	@Override
	public void setMigratingFromVersion(Version migratingFromVersion) {
		this.migratingFromVersion = migratingFromVersion;
	}

	@Override
	public Version getMigratingFromVersion() {
		return migratingFromVersion;
	}
	
	/**
	 * Set the migration service used by this handler.
	 */
	@Override
	public void setNewTypeMigrationService(INewTypeMigrationService newTypeMigrationService) {
		this.newTypeMigrationService = newTypeMigrationService;
	}
	
	@Override
	public INewTypeMigrationService getNewTypeMigrationService() {
		return newTypeMigrationService;
	}
	
	@Override
	public INewTypeHandler getImplementation() {
		return this;
	}

	@Override
	public void onPreTransactionComplete() throws TeamRepositoryException {
	}
	
	@Override
	public void onTransactionFailed() {		
	}
	
	@Override
	public void onRevert() throws TeamRepositoryException {
	}
	
	@Override
	public void onPostOnlineMigration() throws TeamRepositoryException {
	}

	/**
	 * Copy state fields from old item to new item. Subclasses can add additional fields to copy.
	 */
	public void copyStateFields(Auditable oldItem, Auditable newItem, boolean afterOnlineMigration) {
		NewTypeMigrationServiceUtils.copyStateFields(oldItem, newItem, afterOnlineMigration);
	}
	
	/**
	 * Copy state fields from old item to new item, passing true as the third argument.
	 */
	public void copyStateFields(Auditable oldItem, Auditable newItem) {
		// The three-argument form is always called with true.
		NewTypeMigrationServiceUtils.copyStateFields(oldItem, newItem, true);
	}
	
	/**
	 * Subclasses can override if they only want to copy specific fields.
	 */
	public void copyStateFields(SimpleItem oldItem, SimpleItem newItem) {
		NewTypeMigrationServiceUtils.copyStateFields(oldItem, newItem);
	}
	
	@Override
	public void logStateMsg(Object msg) {
		// These delegates need setNewTypeMigrationService to have been called first; otherwise
		// they fail with a NullPointerException.
		getNewTypeMigrationService().logStateMsg(msg);
	}

	@Override
	public JazzLog getStatesLog() {
		return getNewTypeMigrationService().getStatesLog();
	}
	
	@Override
	public void logChangeEventForStateFailure(IItemHandle itemHandle, String creationEvent, Timestamp creationDate) throws TeamRepositoryException {
		getNewTypeMigrationService().logChangeEventForStateFailure(itemHandle, creationEvent, creationDate);
	}
}
