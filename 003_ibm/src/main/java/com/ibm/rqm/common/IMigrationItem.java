package com.ibm.rqm.common;

import com.ibm.rqm.deployment.model.DeploymentPackage;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

/**
 * A repository item used to track the migration status for each artifact in a specific context (GC/Local Config).
 * 
 * A Migration item represents an artifact stored in the migration table. It records:
 * <ul>
 * <li>information needed to map this row to its artifact
 * <li>The configuration the artifact belongs to. (E.g. GC/Local Config)
 * <li>The current status of the migration for this item
 * </ul>
 */
public interface IMigrationItem extends ISimpleItem, IMigrationItemHandle {
	/**
	 * Item type looked up by the model's MigrationItem name in the "com.ibm.rqm.deployment"
	 * namespace.
	 */
	public static final IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(DeploymentPackage.eINSTANCE.getMigrationItem().getName(), "com.ibm.rqm.deployment"); //$NON-NLS-1$

	/**
	 * The itemId for the artifact that was migrated
	 */
	public UUID getArtifactItemId();
	public void setArtifactItemId(UUID artifactItemId);

	/**
	 * The configuration that this Migration Item encapsulates migrated against
	 */
	public IConfigurationHandle getConfiguration();
	public void setConfiguration(IConfigurationHandle configuration);

	/**
	 * The state UUID of the state that was migrated
	 */	
	public UUID getArtifactStateID();
	public void setArtifactStateID(UUID artifactStateID);
	
	/**
	 * The state UUID of the result of the migration
	 */
	public UUID getMigratedStateID();
	public void setMigratedStateID(UUID migratedStateID);
	
	/**
	 * Returns true if the artifact belonging to this migration item has actually been migrated.
	 * 
	 * <code>false</code> means the artifact is pending migration.<p>
	 * 
	 * @return <code>true</code> if the item was migrated, <code>false</code> if it is  pending.
	 */
	public boolean isMigrated();
	/**
	 * Set to false when lifecycle commands reset an item, marking the artifact as pending again.
	 */
	public void setMigrated(boolean migrated);
	
	/**
	 * The ID of the migrator that owns this item. 
	 * @return The ID of the migrator that owns this item
	 */
	public String getMigratorId();
	public void setMigratorId(String migratorId);

	/**
	 * The current status of the migration for this item
	 * @return The current status of the migration for this item
	 */
	public int getStatus();
	/**
	 * Holds a Status ordinal, not a name. Queries compare against ordinal() values.
	 */
	public void setStatus(int status);

	/**
	 * Stored by ordinal. Reordering or inserting constants changes the meaning of saved statuses
	 * and of the ERROR filter used by retries; appending at the end keeps existing values.
	 */
	public enum Status {
		UNKNOWN,
		INITIALIZED,
		ERROR,
		COMPLETE,
		UPDATED,
		COMPLETE_PREVIOUS,
		FORCE,
		COMPLETE_COPY
	};
}
