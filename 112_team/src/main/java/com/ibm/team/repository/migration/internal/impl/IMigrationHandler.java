package com.ibm.team.repository.migration.internal.impl;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.blackboard.IDynamicItem;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

/** 
 * 
 * The primary migration interface which defines public methods that are intended
 * to be used by the model developer to configure and control the migration of their
 * model.
 */
public interface IMigrationHandler extends IInternalMigrationHandler {
	
	/**
	 * Pass this to setMigrateFromVersion when the handler accepts data from any model version.
	 * Only one migrate-from version may be set, so a handler that covers several versions uses
	 * this value rather than null or an empty string.
	 */
	public static final String ALL_VERSIONS = "ALL_VERSIONS";
	
	/**
	 * Return the name of this migration handler.
	 * @return the name
	 */
	public String getName();
	
	/**
	 * Set the name of this migration handler.
	 * @param name the new name
	 */
	public void setName(String name);

    /**
     * Called when the migration process begins
     * 
     */
    public void start();
	
	/**
	 * Set the version from which this migration handler can migrate.
	 * It is an error to set more that one version from which the repository can
	 * be migrated, or to set a version of null or the empty string.
	 * Use ALL_VERSIONS instead.
	 * @param modelVersionThatCanBeMigrated the modelVersionThatCanBeMigrated
	 */
	void setMigrateFromVersion(String modelVersionThatCanBeMigrated);
	
	/**
	 * Return the version from which this migration handler can migrate
	 * @return the fromVersion
	 */
	String getMigrateFromVersion();
	
	/**
	 * Return the version of the exported data
	 * For the repository migration framework the previous version is set to be the same as the 
	 * source version (i.e. getFromVersion) for repository migrations. It is only used for 
	 * blackboard based migrations.
	 * @return the previous version
	 */
	String getVersionOfExportedData();
	
	/**
	 * Set the version of the exported data
	 * For the repository migration framework the version if the exported data is set to be the same as the 
	 * source version (i.e. migrateFromVersion) for repository migrations. It is only used for 
	 * blackboard based migrations.
	 * @param versionOfExportedData
	 */
	void setVersionOfExportedData(String versionOfExportedData);
	
	/**
	 * Pick the version where we made the change from aggregated model to split model
	 * @param versionOfPackagesWithContributions
	 */
	void setVersionOfPackageReorder(String versionOfPackagesWithContributions);
	
	/**
	 * Get the namespace of the old model
	 * @return the old namespace
	 */
	String getOldNamespaceURI();
	
	/**
	 * Get the namespace of the new model
	 * @return the new namespace
	 */
	String getNamespaceURI();

	/**
	 * Set the namespace of the new model
	 * @param newNamespace
	 */
	void setNamespaceURI(String newNamespace);
	
	/**
	 * Get the current version of the storage model for the current namespace.
	 * @return the version
	 */
	String getCurrentVersion();
	
	/**
	 * Get a flag to indicate whether the current migration is an m to m migration i.e.
	 * the old model is not the same as the new model
	 * @return true if an m to m migration is in progress
	 */
	boolean isMToMMigration();
	
	/**
	 * Do any preprocessing required before an import of the namespace takes place
	 * @return a status object that can be used to indicate a error / success condition etc
	 */
	IStatus preImport();
	
	/**
	 * Tests whether the type of item indicated should be imported.
	 * If the type does not come from the migration namespace there is a chance
	 * that it has been deleted as a result of the handling of a type in the
	 * migration namespace. For example in the transition to a split model
	 * a contributor item in an old M application might be split into two contributors
	 * one in the generic namespace and one in a domain specific namespace. The contributor item itself
	 * is then no longer required and is deleted
	 * 
	 * @param itemType the item type
	 * @param itemNamespace the namespace of the item
	 * @return true if this item should be imported
	 * @throws TeamRepositoryException
	 */
	boolean shouldImportItem(String itemType, String itemNamespace) throws TeamRepositoryException;
	
	/**
	 * This version of the method accepts another parameter, isNew, which is true if the item was 
	 * not previously in the repository.
	 * @param itemType the item type
	 * @param itemNamespace the namespace of the item
	 * @param isNew true if the item was not previously in the repository
	 * @return true if this item should be imported
	 * @throws TeamRepositoryException
	 */
	boolean shouldImportItem(String itemType, String itemNamespace, boolean isNew) throws TeamRepositoryException;
	
	/**
	 * Indicates whether the history for this item should be imported.  Note that this
	 * will only have any bearing if the item will be imported.
	 * 
	 * @param item the item
	 * @return true if the given item can have a history
	 * @throws TeamRepositoryException if the identity of the item cannot be obtained
	 */
	boolean shouldExportItemHistory(IItem item) throws TeamRepositoryException;
	
	/**
	 * Handle an unknown item
	 * This method can be used to recreate any properties of an item that have been
	 * read as unknown e.g. if a simple type had a property which was of a different type
	 * to that expected by the model (and the unknown property type had no suitable 
	 * mapping to apply)
	 * 
	 * @param unknownItem the unknown item
	 * @param isNew true if the item is not alread in the repository
	 * @throws TeamRepositoryException
	 */
	void handleUnknownItem(IDynamicItem unknownItem, boolean isNew) throws TeamRepositoryException;
	
	/**
	 * Do any specific updates to values of new or existing items 
	 * before the item is written to the repository.
	 * 
	 * @param fromItem the item to be converted
	 * @param isNew true if this is a new item
	 * @param unknownProperties the unknown properties
	 * @return the modified item, which should not be null
	 * @throws TeamRepositoryException
	 */
	IItem preSave(IItem fromItem, boolean isNew, IUnknownProperties unknownProperties) throws TeamRepositoryException;
	
	/**
	 * Do any specific updates to values of new or existing items 
	 * before the item is written to the repository.
	 * 
	 * @param fromItem the item to be converted
	 * @param isNew true if this is a new item
	 * @param unknownProperties the unknown properties
	 * @param isProcessingInherentChangeEvents will be true only for internal changes to framework provided
	 * property singleUse.  If set to true when the preSave method modifies an object it should not fire
	 * a change event.
	 * @return the modified item, which should not be null
	 * @throws TeamRepositoryException
	 */
	IItem preSave(IItem fromItem, boolean isNew, IUnknownProperties unknownProperties, boolean isProcessingInherentChangeEvents) throws TeamRepositoryException;
	
	/**
	 * Do any preprocessing before item deleted
	 * This is the hook that allows you to set the invalid owner context for the item deleted 
	 * if it has any dependent events to be fired.
	 * @param handle handle of the item to be deleted
	 * @throws TeamRepositoryException
	 */
	public void preDelete(IDynamicItemHandle handle) throws TeamRepositoryException;
	
	/**
	 * Hook to allow a model entry to be modified just before it is written.  
	 * The item passed to this method may be deleted before 'save' is called on it,
	 * so this method should return the item that will be saved (with any required
	 * changes).  If save is subsequently called, then it will be called on the returned item.
	 * @param fromItem the item being processed
	 * @param isNew true if this is a new item
	 * @param unknownProperties the unknown properties
	 * @return the item that will be saved
	 * @throws TeamRepositoryException
	 */
	IItem preDeferredSave(IItem fromItem, boolean isNew, IUnknownProperties unknownProperties) throws TeamRepositoryException;
	
	/**
	 * Hook to allow a model entry to be modified just before it is written.  
	 * The item passed to this method may be deleted before 'save' is called on it,
	 * so this method should return the item that will be saved (with any required
	 * changes).  If save is subsequently called, then it will be called on the returned item.
	 * @param fromItem the item being processed
	 * @param isNew true if this is a new item
	 * @param unknownProperties the unknown properties
	 * @param isProcessingInherentChangeEvents will be true only for internal changes to framework provided
	 * property singleUse.  If set to true when the preDeferredSave method modifies an object it should not fire
	 * a change event.
	 * @return the item that will be saved
	 * @throws TeamRepositoryException
	 */
	IItem preDeferredSave(IItem fromItem, boolean isNew, IUnknownProperties unknownProperties, boolean isProcessingInherentChangeEvents) throws TeamRepositoryException;
	
	/**
	 * Do any postprocessing after an import has completed
	 * Note that the context of this method executes inside the proxy blackboard and 
	 * therefore update or sql functions etc should not be called in the deferred processing.
	 * See postAddTables for a method that can be used to alter the data in the tables.
	 * @throws TeamRepositoryException
	 */
	IStatus postImport() throws TeamRepositoryException;
	
	/**
	 * Optional post import hook used when a migration is configured to do deferred
	 * processing, in which case it is called an additional time outside the proxy
	 * blackboard context.
	 * @param deferred, Set to false the first time postImport is called and true subsequently
 	 */
	IStatus postImport(boolean deferred) throws TeamRepositoryException;
	
	/**
	 * Get a list of namespaces that describe the audtiable items of a simple type or items that
	 * extend an auditable type.  This method applies to simple types whose item class contains a property
	 * of type IAuditable.
	 * 
	 * @return A list of mappings for types that simple in source but represent auditable
	 * items in the target or vice versa. The mappings should be in the form
	 * otherNamespace.otherItem=thisNamespace.thisItem or 
	 * .otherItem=thisNamespace.thisItem
	 * for otherItems or currentItems not in the same namespace.
	 */
	List<String> getAuditableToSimpleItemMapping();
	
	/**
	 * Get a list of namespaces for packages that should be processed as delayed items on 
	 * the package reorder boundary.
	 * @return the list of package names as strings or null if there are no packages
	 * that require delayed processing
	 */
	List<String> getDelayedPackages();
	
	/**
	 * The packages in the list will be imported in this order, and exported in the reverse of this order.
	 * All auditable items defined in namespaces not named in this list will be imported earlier than 
	 * any items from the namespace in the list, and exported later.  Any order specified here
	 * will only ensure that all items defined in the namespaces specified in this list occur 
	 * in the order they are listed.
	 * 
	 * List order is undefined if there are no audtiable items changed in the namespace
	 * @return the auditable type export order
	 */
	List<String> getAuditableTypeExportOrder();
	
	/**
	 * @return The mapping object that should be returned
	 * by the conversion factory implementation
	 */
	Object getMapping();
	
	/**
	 * @return a map of migration parameters to configure
	 * which components to import.
	 */
	Map<String, String> getMigrationParameters();
	
	/**
	 * Setter used by framework code
	 * @param migrationParameters, the map of migration
	 * parameters
	 */
	void setMigrationParameters(Map<String, String> migrationParameters);
	
	/**
	 * Hook that can be used to do things like add indexes to the migration blackhoard prior
	 * to importing data
	 * @return the result of the processing
	 * @throws TeamRepositoryException
	 */
	IStatus postAddTables() throws TeamRepositoryException; 
}
