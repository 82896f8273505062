package com.ibm.team.repository.migration.internal.impl;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.migration.blackboard.IDynamicItem;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import com.ibm.team.repository.service.internal.db.util.IQueryIterator;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

/**
 * The interface that users of the Rational Team Repository Migration Framework
 * implement in order to control the migration. A single implementation of this
 * interface must be thread-safe since multiple migrations could then occur at
 * once.
 */
public interface IMigrationHandler extends IInternalMigrationHandler {
    /**
     * Sentinel version string compared against version settings; its exact text is the contract,
     * so changing it breaks any caller that passes or tests for it.
     */
    public final static String ALL_VERSIONS = "ALL_VERSIONS";

    /**
     * @return a name used by clients that provide the same migration but
     *         different implementations of IMigrationHandler depending upon
     *         the configuration of the system
     */
    public String getName();

    /**
     * Sets the name returned by getName; one handler instance is shared across concurrent
     * migrations, so this should be set before migrations start.
     */
    public void setName(String n);
    
    /**
     * Called once to allow the migration handler to initialize.
     */
    public void start();

    /**
     * Version the data is migrated from, read back by getMigrateFromVersion; may be ALL_VERSIONS
     * rather than a single version.
     */
    public void setMigrateFromVersion(String version);
    public String getMigrateFromVersion();
    
    /**
     * Get the version of the archive.  The archive itself does not indicate the
     * version.  If the archive can import items from multiple different schema
     * versions, then this returns "1".  If the archive can import items from
     * only a single schema version, the version itself is returned.  This
     * method is only ever called on M-to-M migrations.
     * @return a version indicator
     */
    public String getVersionOfExportedData();
    
    /**
     * Set the version of the archive.  The archive itself does not indicate the
     * version.  This method is only ever called on M-to-M migrations.
     * @param version the version indicator (from IMigrationPackage.getVersionIndicator())
     */
    public void setVersionOfExportedData(String version);
    
    /**
     * Set the version to use to reorder the package
     * @param versionToReorderTo version indicator (from IMigrationPackage.getVersionIndicator())
     */
    public void setVersionOfPackageReorder(String versionToReorderTo);

    /**
     * @return the old namespace URI
     */
    public String getOldNamespaceURI();
    
    /**
     * @return the new namespace URI versions
     */
    public String getNamespaceURI();
    
    /**
     * Pairs with getNamespaceURI; the old namespace from getOldNamespaceURI is separate and not
     * changed here.
     */
    public void setNamespaceURI(String namespaceURI);
    
    /**
     * @return the current version
     */
    public String getCurrentVersion();

    /**
     * @return a flag indicating whether the package contains only non-DNOT data
     */
    public boolean isMToMMigration();
    
    /**
     * @return an IStatus indicating whether the package is ready to import
     */
    public IStatus preImport();

    /**
     * Allows or denies the import of an item
     * @param namespace the namespace of the item.  Will be the new namespace in DNOT circumstances.
     * @param type the type of the item. Will be the new type id in DNOT circumstances.
     * @return true if the item should be imported; false otherwise
     * @throws TeamRepositoryException "Unable to check"
     */
    public boolean shouldImportItem(String namespace, String type) throws TeamRepositoryException;
    
    /**
     * Variant of shouldImportItem that also says whether only the item's history is being
     * imported, so a handler can treat history-only records differently.
     */
    public boolean shouldImportItem(String namespace, String type, boolean isOnlyHistory) throws TeamRepositoryException;

    /**
     * @return an IStatus indicating whether the package is ready to be used for the export
     */
    public IStatus preExport();

    /**
     * Allows or denies the export of an item history
     * @param item the item handle to decide whether this item's history should
     *             be exported
     * @return true if the item history should be exported; false otherwise
     * @throws TeamRepositoryException "Unable to check"
     */
    public boolean shouldExportItemHistory(IItem item) throws TeamRepositoryException;
    
    /**
     * Allows or denies the export of an item state
     * @param item the item handle to decide whether this item's history should
     *             be exported
     * @param isCurrent whether or not this is the current or latest state
     *                  of this item
     * @return true if the item state should be exported; false otherwise
     * @throws TeamRepositoryException "Unable to check"
     */
    public boolean shouldExportItemState(IItem item, boolean isCurrent) throws TeamRepositoryException;
    

    /**
     * Called once per unknown record.  The unique identifiers for the record should be such
     * that the real item can be easily identified.  If the real item already exists, it is best
     * for the UI to use that real item in an unknown properties editor.  The implementation
     * of this method can determine what to do with the unknown record and must be implemented.
     * @param item the unknown item
     * @param isImport true during import; false during export
     * @throws TeamRepositoryException "Unable to handle unknown item"
     */
    public void handleUnknownItem(IDynamicItem item, boolean isImport) throws TeamRepositoryException;
    
    /**
     * Called once before inserting an IItem into the database.
     * Existing data, reported before, should be updated or not saved.
     * @param item the item to save
     * @param imported is the item new
     * @param unknownProps the unknown properties of this item
     * @return the item to save; null indicates not to save this item
     * @throws TeamRepositoryException 
     */
    public IItem preSave(IItem item, boolean imported, IUnknownProperties unknownProps) throws TeamRepositoryException;

    /**
     * Called once before inserting an IItem into the database.
     * Call getDbid from the IItem to get the new dbid.
     * Existing data, reported before, should be updated or not saved.
     * @param item the item to save
     * @param imported is the item new
     * @param unknownProps the unknown properties of this item
     * @param hasOwnDbId whether the item has its own database id
     * @return the item to save; null indicates not to save this item
     * @throws TeamRepositoryException 
     */
    public IItem preSave(IItem item, boolean imported, IUnknownProperties unknownProps, boolean hasOwnDbId) throws TeamRepositoryException;
    
    /**
     * Called immediately before an IItem's row is deleted from the database.
     * This handler allows any associated data to be deleted.
     * @param itemHandle A handle to the data that is about to be deleted from the database
     * @throws TeamRepositoryException
     */
    public void preDelete(IDynamicItemHandle itemHandle) throws TeamRepositoryException;
    
    /**
     * The precondition for this method is that the item's origin reference has been
     * fully resolved.
     * Called once before inserting an IItem into the database after 
     * all of the siblings of the item have been inserted into the 
     * database and before all of the siblings' containers have been 
     * inserted into the database.
     * Existing data, reported before, should be updated or not saved.
     * @param item the item to save
     * @param imported is the item new
     * @param unknownProps the unknown properties of this item
     * @return the item to save; null indicates not to save this item
     * @throws TeamRepositoryException 
     */
    public IItem preDeferredSave(IItem item, boolean imported, IUnknownProperties unknownProps) throws TeamRepositoryException;
    
    /**
     * The precondition for this method is that the item's origin reference has been
     * fully resolved.
     * Called once before inserting an IItem into the database after 
     * all of the siblings of the item have been inserted into the 
     * database and before all of the siblings' containers have been 
     * inserted into the database.
     * Call getDbid from the IItem to get the new dbid.
     * Existing data, reported before, should be updated or not saved.
     * @param item the item to save
     * @param imported is the item new
     * @param unknownProps the unknown properties of this item
     * @param hasOwnDbId whether the item has its own database id
     * @return the item to save; null indicates not to save this item
     * @throws TeamRepositoryException 
     */
    public IItem preDeferredSave(IItem item, boolean imported, IUnknownProperties unknownProps, boolean hasOwnDbId) throws TeamRepositoryException;
    
    /**
     * Called after all data has been imported. The handler now has a chance
     * to make fix ups to the published state.
     * @return a status indicating whether the update of the published state was successful
     * @throws TeamRepositoryException 
     */
    public IStatus postImport() throws TeamRepositoryException;
    
    /**
     * Called after all data has been imported. The handler now has a chance
     * to make fix ups to the published state.
     * @return a status indicating whether the update of the published state was successful
     * @throws TeamRepositoryException 
     */
    public IStatus postImport(boolean forRealEachTime) throws TeamRepositoryException;

    /**
     * @return list of types for which auditable items will be converted to simple items 
     */
    public List<String> getAuditableToSimpleItemMapping();
    
    /**
     * @return an object used to translate unknown property keys
     */
    public Object getMapping();
    
    /**
     * Provides a list of packages whose import processors should be delayed
     * until all other packages (in this migration set) have been processed
     * @return a list of package names
     */
    public List<String> getDelayedPackages();
    
    /**
     * Provides an alternate type order to use for export. (A null return value results in using default type order)
     * @return a list of item type ids in order by which they should be exported
     */
    public List<String> getAuditableTypeExportOrder();
    
    /**
     * @return parameters that control migration execution
     */
    public Map<String, String> getMigrationParameters();
    /**
     * Replaces the parameters returned by getMigrationParameters; since the handler must be
     * thread-safe, concurrent migrations see whatever map was last set.
     */
    public void setMigrationParameters(Map<String, String> parameters);

    /**
     * Called once after the tables are created. Migration handler should save off any
     * persistent mapping information necessary for use during migration.
     */
    public IStatus postAddTables() throws TeamRepositoryException;
    
    /**
     * This should return a map created by calling getContextIdForConfigurationAwareItem.
     */
    public Map<Object, UUID> getPremappedContextsForConfigurationAwareItems()
			throws TeamRepositoryException;

    /**
     * This must return null, normally, meaning that the item's context data should be
     * calculated normally. To return a non-null value indicates that this item should have
     * the specified context, either because the context has been mapped or the item exists
     * in a different stream than the stream it originated from.
     */
    public UUID getContextIdForConfigurationAwareItem(IItemHandle originId, Object oldContextUuid)
			throws TeamRepositoryException;

    /**
     * If the migration handler is for different versions and cached any data for the particular
     * type, then it should clean up the data when the type is migrated.
     */
    public void cleanupMigrationDataCacheForType(IItemType type);

    /**
     * If the migration handler is for different versions and cached any data for the particular
     * package, then it should clean up the data when the package is migrated.
     */
    public void cleanupMigrationDataCacheForPackage(String packageName);
	
	/**
	 * Should the item be sorted to the version table prior to import?
	 */
	public boolean shouldSortItemsToVersionTable(IItemType type);

	/**
	 * Returns an iterator over version rows read through the given connection, limited to the
	 * listed versionable types; the caller owns the connection.
	 */
	public IQueryIterator<NewConfigAwareVersionRow> getVersionRowIterator(
			Connection conn, List<IItemType> versionableTypes)
			throws TeamRepositoryException;
}
