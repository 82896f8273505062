package com.ibm.team.repository.migration.internal.service;

import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.blackboard.IDynamicItem;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import com.ibm.team.repository.migration.internal.events.MigrationEventDispatcher;
import com.ibm.team.repository.migration.internal.impl.IDataMigrationHandler;
import com.ibm.team.repository.migration.internal.impl.IMigrationHandler;
import com.ibm.team.repository.migration.internal.nls.Messages;
import com.ibm.team.repository.migration.internal.util.DataMigrationHandlerRegistry;
import com.ibm.team.repository.migration.internal.util.ItemMigrationHandlerRegistry;
import com.ibm.team.repository.migration.internal.util.MigrationUtil;
import com.ibm.team.repository.service.internal.RepoServiceBundleActivator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.mapping.ecore2xml.XMLMap;

/**
 * This class provides a set of utility methods that can be used to call the appropriate migration handler.
 */
public class MigrationHandlerDispatcher {

    /**
     * The error message when we attempt to run the pre import for a handler.
     */
    private static final String ERROR_RUNNING_PRE_IMPORT = "MigrationHandlerDispatcher.ErrorRunningPreImport"; //$NON-NLS-1$

    /**
     * The error message when a package is required.
     */
    private static final String PACKAGE_MUST_NOT_BE_NULL = "MigrationHandlerDispatcher.PackageMustNotBeNull"; //$NON-NLS-1$

    /**
     * The error message when we run the post import of a bridge handler.
     */
    private static final String ERROR_RUNNING_POST_IMPORT_HANDLER = "MigrationHandlerDispatcher.ErrorRunningPostImportHandler"; //$NON-NLS-1$

    /**
     * The error message when we run the post import.
     */
    private static final String ERROR_RUNNING_POST_IMPORT_HANDLER_FOR_NAMESPACE = "MigrationHandlerDispatcher.ErrorRunningPostImportHandlerForNamespace"; //$NON-NLS-1$

    /**
     * The error message when we attempt to run the pre import for a handler.
     */
    private static final String ERROR_RUNNING_PRE_IMPORT_HANDLER = "MigrationHandlerDispatcher.ErrorRunningPreImportHandler"; //$NON-NLS-1$

    /**
     * The error message when we get the mapping information for a handler.
     */
    private static final String ERROR_GETTING_MAPPING_INFORMATION = "MigrationHandlerDispatcher.ErrorGettingMappingInformation"; //$NON-NLS-1$

    /**
     * The list of bridge migration handlers. (see the {@link IMigrationHandler#getNamespaceURI()} method for
     * more information).
     */
    private List<IMigrationHandler> bridgeMigrationHandlers;

    /**
     * The list of all the custom data migration handlers.
     */
    private List<IDataMigrationHandler> dataMigrationHandlers;

    /**
     * The mapping from the new package namespace URI to the migration handler.
     */
    private Map<String, IMigrationHandler> namespaceURIToMigrationHandler;

    /**
     * This stores mapping from namespace URI to migration handlers. A migration handler is keyed by its old
     * namespace URI if that differs from its current one, otherwise by its current namespace URI.
     */
    private Map<String, IMigrationHandler> oldOrCurrentNamespaceURIToMigrationHandler;

    /**
     * Variable to store the auditable to simple item mapping. e.g. {(com.ibm.ws1,{"WorkItem",
     * "Artifact"}),(com.ibm.ws2,{"TestPlan"})}
     */
    private Map<String, List<String>> auditableToSimpleItemMapping;

    /**
     * Computed lazily by isMToMMigration() from the handlers registered for current namespaces.
     * Read it only through that method, because the raw field is meaningless until
     * isMToMMigrationInitialized is true.
     */
    private boolean isMToMMigration;
    
    /**
     * Once set, the M to M result is cached for the dispatcher's lifetime. Handlers registered
     * afterwards do not change an answer already computed.
     */
    private boolean isMToMMigrationInitialized = false;

    /**
     * Variable to hold the migration parameters.
     */
    private Map<String, String> migrationParameters;

    /**
     * The system property used to determine if we should ignore not having a data migration handler for the given
     * component.
     */
    private static final String IGNORE_DATA_MIGRATION_HANDLER_NOT_PRESENT_FOR_COMPONENTS =
        "com.ibm.team.migration.ignoreDataMigrationHandlerNotPresentForComponents"; //$NON-NLS-1$

    /**
     * Constructor.
     */
    public MigrationHandlerDispatcher() {
        // The initial capacities are sizing hints only. The bridge list grows in
        // arrangeMigrationHandlers.
        bridgeMigrationHandlers = new ArrayList<IMigrationHandler>(10);
        // This placeholder is replaced wholesale by the registry's list in
        // initializeMigrationHandlers. Until then start() and setMigrationParameters iterate an
        // empty list.
        dataMigrationHandlers = new ArrayList<IDataMigrationHandler>(1);
        oldOrCurrentNamespaceURIToMigrationHandler = new HashMap<String, IMigrationHandler>(25);
        namespaceURIToMigrationHandler = new HashMap<String, IMigrationHandler>(25);
    }

    /**
     * Method responsible for initializing the migration handlers.
     * 
     * NOTE: A migration handler whose old namespace URI differs from its current one is looked up by the old
     * namespace URI in {@link #getMigrationHandler(String)}.
     * 
     * @param exportedRepositoryMetadata Maps each exported namespace URI to its model version, ex.
     *            com.ibm.team.repository:1.0.0.M3-2.
     * @return A mapping from the old namespace URI to its registered package, or null if no migration handlers are
     *         registered.
     */
    public Map<String, EPackage> initializeMigrationHandlers(Map<String, String> exportedRepositoryMetadata) {
        // Obtain all migration handlers from the registry.
        List<IMigrationHandler> migrationHandlers = ItemMigrationHandlerRegistry.INSTANCE.getMigrationHandlers();
        // This map only receives entries for handlers whose old namespace URI differs from the
        // current one. A run with no renamed packages therefore returns an empty map, not null.
        Map<String, EPackage> namespaceMapping = new HashMap<String, EPackage>(20);
        if (migrationHandlers == null || migrationHandlers.size() == 0) {
            // Returning early skips loading the data migration handlers and logging. In that case
            // dataMigrationHandlers stays the empty list from the constructor.
            return null;
        }
        Map<String, Map<String, IMigrationHandler>> migrationHandlersByPackageURI =
            arrangeMigrationHandlers(migrationHandlers);
        // Migration handlers are grouped by namespace URI and then by the version they migrate from. A handler is
        // used when its namespace URI (the old one, if it differs from the current one) was exported and either its
        // supported version equals the exported model version, or it supports all versions and no handler for that
        // specific version exists for the same namespace URI.
        for (String namespaceURI : migrationHandlersByPackageURI.keySet()) {
            // Ex. for namespaceURI = "com.ibm.team.workitem.common.model"
            Map<String, IMigrationHandler> migrationHandlersByVersion = migrationHandlersByPackageURI.get(namespaceURI);
            // migrationHandlersByVersion contains for example (0.0.1.M6, low), (0.0.1.M7, high)
            if (migrationHandlersByVersion == null || migrationHandlersByVersion.size() == 0) {
                // arrangeMigrationHandlers never stores an empty inner map, so this guard is
                // defensive only.
                continue;
            }
            // HashMap iteration order is unspecified, so the outcome must not depend on which
            // version is seen first. The ALL_VERSIONS branch checks for a specific-version handler
            // explicitly for this reason, rather than relying on order.
            for (String supportedVersion : migrationHandlersByVersion.keySet()) {
                // supportedVersion is one of the versions registered for a migration handler, ex 0.0.1.M6,
                // 0.0.1.M7, etc.
                IMigrationHandler migrationHandler = migrationHandlersByVersion.get(supportedVersion);
                String oldNamespaceURI = migrationHandler.getOldNamespaceURI();
                String currentNamespaceURI = migrationHandler.getNamespaceURI();
                String namespaceURIToUse = currentNamespaceURI;
                boolean isOldNamespaceURIUsed = false;
                // In the usual case we will use the current namespace, but if the migration handler's old
                // namespace is set and differs from the current namespace then we will use the old namespace.
                if (oldNamespaceURI != null && !oldNamespaceURI.equals(currentNamespaceURI)) {
                    // A renamed package is recognised in the export by its old URI. The handler is
                    // therefore matched and later looked up by that old URI.
                    namespaceURIToUse = oldNamespaceURI;
                    isOldNamespaceURIUsed = true;
                }
                // The export metadata is keyed by the namespace as it was at export time. This is
                // why the old URI, when it differs, is the one checked here.
                boolean namespaceURIPresent = exportedRepositoryMetadata.containsKey(namespaceURIToUse);
                // Example: "com.ibm.team.workitem.common.model" would be present with version "0.0.1.M7".
                if (!namespaceURIPresent) { // if com.ibm.workitem is not present.
                    // Only migration handlers supported for all versions are still registered for the current
                    // namespace.
                    if (supportedVersion.equals("ALL_VERSIONS")) { //$NON-NLS-1$
                        // Such a handler is stored only in the current-namespace map. It takes
                        // part in start, package events and parameter passing, but
                        // getMigrationHandler(String) will not find it.
                        namespaceURIToMigrationHandler.put(currentNamespaceURI, migrationHandler);
                    }
                    // A specific-version handler whose namespace was not exported is dropped
                    // entirely, with no registration and no start.
                    continue;
                }

                // Example: with metadata {"com.ibm.team.workitem.common.model" -> "0.0.1.M7"}, a
                // handler with migrate-from version "0.0.1.M7" matches, and one for "0.0.1.M6" is
                // skipped.
                String exportModelVersion = exportedRepositoryMetadata.get(namespaceURIToUse);

                // Determine whether the migration handler is appropriate to further process based on the model
                // version of the exported content.
                if (supportedVersion.equals(exportModelVersion)) {
                    populateNamespaceMaps(migrationHandler, namespaceURIToUse, currentNamespaceURI, oldNamespaceURI,
                        isOldNamespaceURIUsed, exportModelVersion, namespaceMapping);
                } else {
                    if (supportedVersion.equals("ALL_VERSIONS")) { //$NON-NLS-1$
                        // A migration handler registered for the exported model version takes precedence over
                        // this one.
                        boolean specificSupportedVersionPresent =
                            isSpecificSupportedVersionPresent(migrationHandlersByVersion, namespaceURIToUse,
                                exportModelVersion);
                        // A handler registered for exactly the exported version wins over the
                        // ALL_VERSIONS handler for the same namespace.
                        if (specificSupportedVersionPresent) {
                            continue;
                        }
                        populateNamespaceMaps(migrationHandler, namespaceURIToUse, currentNamespaceURI, oldNamespaceURI,
                            isOldNamespaceURIUsed, exportModelVersion, namespaceMapping);
                    }
                }
            }
        }

        // The registry list replaces the constructor's placeholder. Callers of start() and
        // setMigrationParameters must come after this call to reach these handlers.
        dataMigrationHandlers = DataMigrationHandlerRegistry.INSTANCE.getDataMigrationHandlers();
        // Registry is appropriately initialized, log the migration handlers used.
        MigrationEventDispatcher.INSTANCE.logMigrationHandlersUsed(namespaceURIToMigrationHandler,
            bridgeMigrationHandlers, dataMigrationHandlers);
        return namespaceMapping;
    }

    /**
     * Arranges the migration handlers in a map. namespace uri to supported version to migration handler. Handlers
     * without a namespace uri are added to the bridge migration handlers instead.
     * 
     * @param migrationHandlers The migration handlers to arrange.
     */
    private Map<String, Map<String, IMigrationHandler>> arrangeMigrationHandlers(List<IMigrationHandler> migrationHandlers) {
        Map<String, Map<String, IMigrationHandler>> migrationHandlersByPackageURI =
            new HashMap<String, Map<String, IMigrationHandler>>(20);
        for (IMigrationHandler migrationHandler : migrationHandlers) {
            // Handlers without a namespace URI are bridge handlers. They are kept in registry
            // order and are never keyed by version.
            if (isPostImportMigrationHandler(migrationHandler)) {
                bridgeMigrationHandlers.add(migrationHandler);
                continue;
            }
            String namespaceURI = migrationHandler.getNamespaceURI();
            String supportVersion = migrationHandler.getMigrateFromVersion();
            Map<String, IMigrationHandler> migrationHandlersByVersion =
                migrationHandlersByPackageURI.get(namespaceURI);
            if (migrationHandlersByVersion == null) {
                migrationHandlersByVersion = new HashMap<String, IMigrationHandler>(7);
                migrationHandlersByPackageURI.put(namespaceURI, migrationHandlersByVersion);
            }
            // Two handlers with the same namespace and the same migrate-from version collide here,
            // and the later one silently replaces the earlier.
            migrationHandlersByVersion.put(supportVersion, migrationHandler);
        }
        return migrationHandlersByPackageURI;
    }

    /**
     * Method used to determine whether the migration handler is a post import migration handler.
     * 
     * @param migrationHandler The migration handler to check.
     * @return true it is a post import migration hanlder, i.e. namespace is null. False o.w.
     */
    private boolean isPostImportMigrationHandler(IMigrationHandler migrationHandler) {
        if (migrationHandler.getNamespaceURI() == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This method populates the namespace maps for the migration handler.
     * 
     * @param migrationHandler The migration handler to use.
     * @param namespaceURIToUse The namespace uri to use.
     * @param currentNamespaceURI The current (new) namespace uri.
     * @param oldNamespaceURI The old namespace uri.
     * @param isOldNamespaceURIUsed True if the old namespace uri should be used. False o.w.
     * @param exportModelVersion The model version of the exported data.
     * @param namespaceMapping The namespace mapping.
     */
    private void populateNamespaceMaps(IMigrationHandler migrationHandler, String namespaceURIToUse,
        String currentNamespaceURI, String oldNamespaceURI, boolean isOldNamespaceURIUsed, String exportModelVersion,
        Map<String, EPackage> namespaceMapping) {
        migrationHandler.setVersionOfExportedData(exportModelVersion);
        // The migration handler keyed by the current (new) namespace uri is used for the package events. For all
        // other migrations we will use the migration handler keyed by the namespace uri to use.
        namespaceURIToMigrationHandler.put(currentNamespaceURI, migrationHandler);
        // Keyed by the old URI for renamed packages, so item-level lookups use the URI found in
        // the exported data. namespaceURIToMigrationHandler stays keyed by the current URI for
        // package-level events.
        oldOrCurrentNamespaceURIToMigrationHandler.put(namespaceURIToUse, migrationHandler);
        if (isOldNamespaceURIUsed) {
            // This may put a null value into the mapping if no package is registered under the old
            // URI.
            EPackage ePackage = EPackage.Registry.INSTANCE.getEPackage(oldNamespaceURI);
            namespaceMapping.put(oldNamespaceURI, ePackage);
        }
    }

    /**
     * This method is used to determine whether there is a migration handler registered with the exported model
     * version as its supported version and whose namespace uri to use matches the uri passed in. If so, then that
     * migration handler should be used instead.
     * 
     * @param migrationHandlersByVersion The migration handler mapped by supported version.
     * @param namespaceURIToUse The namespace uri to use.
     * @param exportModelVersion The model version of the exported data.
     * @return True if the migration handler is to be used instead of the migration handler passed in. False o.w.
     */
    private boolean isSpecificSupportedVersionPresent(Map<String, IMigrationHandler> migrationHandlersByVersion,
        String namespaceURIToUse, String exportModelVersion) {
        // Loop the supported versions to find if there is a migration handler that matches the supported
        // version.
        for (String supportedVersion : migrationHandlersByVersion.keySet()) {
            // The inner map has at most one handler per version, so the first match decides the
            // result.
            if (supportedVersion.equals(exportModelVersion)) {
                // Obtain the migration handler to extract the namespace uri to determine if it's the same
                // migration handler we were checking.
                IMigrationHandler migrationHandler = migrationHandlersByVersion.get(supportedVersion);
                // Extract the namespace uris, compare them to the one passed in.
                String oldNamespaceURI = migrationHandler.getOldNamespaceURI();
                String currentNamespaceURI = migrationHandler.getNamespaceURI();
                String newNamespaceURIToUse = currentNamespaceURI;
                if (oldNamespaceURI != null && !oldNamespaceURI.equals(currentNamespaceURI)) {
                    newNamespaceURIToUse = oldNamespaceURI;
                }
                // All handlers in this inner map share a current namespace URI. The result
                // therefore differs from true only when their old URIs differ.
                return newNamespaceURIToUse.equals(namespaceURIToUse);
            }
        }
        // There was no specific supported version that was found that matched the model version of the exported
        // data.
        return false;
    }

    /**
     * Sets the package reorder version in all of the registered migration handlers.
     * 
     * @param version The version of the exported data for the package's reorder field.
     */
    public void setPackageReorderVersion(String version) {
        // Only handlers chosen for the current namespace receive this. Bridge and data handlers
        // are not called.
        for (IMigrationHandler migrationHandler : namespaceURIToMigrationHandler.values()) {
            migrationHandler.setVersionOfPackageReorder(version);
        }
    }

    /**
     * Starts all the migration handlers, the bridge migration handlers and the data migration handlers.
     */
    public void start() {
        // The start order is: namespace handlers, then bridge handlers, then data handlers. A
        // failure in one handler is reported and the remaining handlers still start.
        for (IMigrationHandler migrationHandler : namespaceURIToMigrationHandler.values()) {
            start(migrationHandler);
        }
        for (IMigrationHandler migrationHandler : bridgeMigrationHandlers) {
            start(migrationHandler);
        }
        for (IDataMigrationHandler dataMigrationHandler : dataMigrationHandlers) {
            start(dataMigrationHandler);
        }
    }

    /**
     * Method used to call the start method on the migration handler. If an exception is thrown from the start method,
     * an error is fired.
     * 
     * @param migrationHandler The migration handler to start.
     */
    private void start(IMigrationHandler migrationHandler) {
        try {
            migrationHandler.start();
        } catch (Exception e) {
            // Exceptions are reported as events and not rethrown. Errors, meaning java.lang.Error,
            // are not caught and will propagate.
            MigrationEventDispatcher.INSTANCE.fireErrorStartingMigrationHandlerEvent(migrationHandler, e);
        }
    }

    /**
     * Method used to call the start method on the data migration handler. If an exception is thrown from the start
     * method, an error is fired.
     * 
     * @param dataMigrationHandler The data migration handler to start.
     */
    private void start(IDataMigrationHandler dataMigrationHandler) {
        try {
            dataMigrationHandler.start();
        } catch (Exception e) {
            MigrationEventDispatcher.INSTANCE.fireErrorStartingDataMigrationHandlerEvent(dataMigrationHandler, e);
        }
    }

    /**
     * Returns true if this is a migration from M to M.
     * 
     * @return True if every migration handler reports an M to M migration.
     */
    public boolean isMToMMigration() {
        // With no namespace handlers registered, the loop is empty and the result is true, i.e. an
        // M to M migration.
        if( !isMToMMigrationInitialized ) {
            // If any of the migration handlers returns false, this is not a M to M migration so we will
            // return false.
            for( IMigrationHandler migrationHandler : namespaceURIToMigrationHandler.values() ) {
                boolean isComponentMToMMigration = migrationHandler.isMToMMigration();
                if( !isComponentMToMMigration ) {
                    isMToMMigration = false;
                    isMToMMigrationInitialized = true;
                    return isMToMMigration;
                }
            }
            isMToMMigration = true;
            isMToMMigrationInitialized = true;
        }
        return isMToMMigration;
    }

    /**
     * This method will obtain the mapping of each migration handler. If an exception is received when forming the
     * mapping, the error is fired off and the remainder of the mappings are attempted. In the error event the namespace
     * URI for the exception is specifically called out.
     * 
     * @param preserveRootId True if the root id should be preserved. False o.w.
     */
    public Map<String, XMLMap> getMapping(boolean preserveRootId) {
        // No mapping is used for an M to M migration that preserves the root id.
        Map<String, XMLMap> ecore2ecoreMap = new HashMap<String, XMLMap>();
        // This calls isMToMMigration(), which caches its result, so the handler set must be final
        // before the first call.
        if (isMToMMigration() && preserveRootId) {
            return ecore2ecoreMap;
        }
        // This is declared outside the try block so that the catch can name the namespace being
        // processed when the exception occurred.
        String namespaceURI = null;
        for (IMigrationHandler migrationHandler : namespaceURIToMigrationHandler.values()) {
            try {
                namespaceURI = migrationHandler.getNamespaceURI();
                // The cast assumes handlers return an XMLMap. Any other type raises
                // ClassCastException, which is reported through the catch below like any other
                // mapping failure.
                XMLMap xmlMap = (XMLMap) migrationHandler.getMapping();
                if (xmlMap != null)
                    ecore2ecoreMap.put(namespaceURI, xmlMap);
            } catch (Exception exception) {
                // One handler's failure does not stop the rest. Its namespace simply gets no entry
                // in the returned map.
                String pattern = Messages.getServerString(ERROR_GETTING_MAPPING_INFORMATION);
                String message = NLS.bind(pattern, namespaceURI);
                MigrationEventDispatcher.INSTANCE.fireInitializeMappingError(message, exception);
            }
        }
        return ecore2ecoreMap;
    }

    /**
     * This method will cache the mapping between audittable -> simple item type as per each migration handler.
     * This mapping gets accessed in {@link #isItemTypeChangedFromAuditableToSimpleItem(String, String)}
     * This method should get called after {@link #initializeMigrationHandlers(Map)} invocation
     */
    public void initializeAuditableToSimpleItemMapping() {
        // This runs at most once. A second call keeps the first mapping even if the handlers
        // changed in between.
        if (auditableToSimpleItemMapping != null) {
            return;
        }
        // The map is created before the early returns so that later lookups in
        // isItemTypeChangedFromAuditableToSimpleItem never see a null map.
        auditableToSimpleItemMapping = new HashMap<String, List<String>>(20);
        if (namespaceURIToMigrationHandler == null || namespaceURIToMigrationHandler.size() == 0) {
            return;
        }

        // In an M to M migration no item type is changed from auditable to simple item, so the mapping stays
        // empty.
        if (isMToMMigration()) {
            return;
        }
        
        // Keyed by the handler's current namespace URI, so lookups must pass the current URI, not
        // the old one.
        for (IMigrationHandler migrationHandler : namespaceURIToMigrationHandler.values()) {
            List<String> auditablesChangedToSimpleItems = migrationHandler.getAuditableToSimpleItemMapping();
            if (auditablesChangedToSimpleItems != null) {
                auditableToSimpleItemMapping.put(migrationHandler.getNamespaceURI(),
                                                 auditablesChangedToSimpleItems);
            }
        }
    }

    /**
     * Methods to check if an item type has been changed from auditable to simple item in the target model version with
     * respect to source version.
     * 
     * @param namespaceURI - namesapce of package
     * @param itemTypeName - type name
     * @return - true if the item type changed from auditable to simple item in the target repository in the current
     *         migration, false otherwise.
     */
    public boolean isItemTypeChangedFromAuditableToSimpleItem(String namespaceURI, String itemTypeName) {

        // If we have indicated this as being an M to M migration, then we will simply return false for the
        // the type being re-imported.
        if (isMToMMigration()) {
            return false;
        }

        // Obtain the list of auditables made simple item types for hte namespaceURI passed in other package
        // namespaces cant have this so we just check for this package.
        List<String> auditablesChangedToSimpleItems = auditableToSimpleItemMapping.get(namespaceURI);
        if (auditablesChangedToSimpleItems == null || auditablesChangedToSimpleItems.size() == 0) {
            return false;
        }

        // Return true if the auditable type name in the namespace URI was changed to a simple item type.
        return auditablesChangedToSimpleItems.contains(itemTypeName);
    }

    
    /**
     * This method checks if the dynamic item should be imported.
     * 
     * @param dynamicItemHandle The dynamic item handle that we wish to determine if it should be imported.
     * @param preserveRootId True if the root id should be preserved. False o.w.
     * @return True if the item should be imported, false if it should not be imported.
     */
    public boolean shouldImportItem(IDynamicItemHandle dynamicItemHandle, boolean preserveRootId)
        throws TeamRepositoryException {
        if (isMToMMigration()) {
            // In M to M migrations the handlers are bypassed. Only the repository-initialization
            // items are skipped.
            return !MigrationUtil.INSTANCE.isRepositoryInitializationItem(dynamicItemHandle);
        } else {
            String nsURI = dynamicItemHandle.getNamespaceURI();
            IMigrationHandler migrationHandler = getMigrationHandler(nsURI);
            if (migrationHandler != null) {
                return migrationHandler.shouldImportItem(dynamicItemHandle.getTypeName(), dynamicItemHandle
                    .getItemId().getUuidValue(), preserveRootId);
            } else {
                // An item with no handler for its namespace is imported unchanged.
                return true;
            }
        }
    }

    /**
     * This method checks if this is the item history to export.
     * 
     * @param item The item to check whether it's to be exported.
     * @param nsURI The namespace URI used to find the migration handler.
     * @return True if the item history should be exported, false o.w.
     */
    public boolean shouldExportItemHistory(IItem item, String nsURI) throws TeamRepositoryException {
        IMigrationHandler migrationHandler = getMigrationHandler(nsURI);
        if (migrationHandler != null) {
            return migrationHandler.shouldExportItemHistory(item);
        } else {
            // With no handler for the namespace, history is exported by default.
            return true;
        }
    }

    /**
     * This method passes the unknown item to the appropriate migration handler.
     * 
     * @param dynamicItem The dynamic item to pass to the migration handler.
     * @param isCurrent True if we are to handle the unknown item.
     */
    public void handleUnknownItem(IDynamicItem dynamicItem, boolean isCurrent) throws TeamRepositoryException {

        // If we have indicated this as being an M to M migration, then the item is not passed to any
        // migration handler.
        if (isMToMMigration()) {
            return;
        } else {
            String nsURI = dynamicItem.getNamespaceURI();
            IMigrationHandler migrationHandler = getMigrationHandler(nsURI);
            if (migrationHandler != null) {
                migrationHandler.handleUnknownItem(dynamicItem, isCurrent);
            }
        }
    }

    /**
     * This method will be called prior to saving the item.
     * 
     * @param savedItem The item to be saved. When this method is invoked this item will not have been saved.
     * @param isCurrent True if we are to handle the saved item as the current version.
     * @param unknownProperties The unknown properties to be passed to the migration handler if there are any.
     * @param preserveRootId True if the root id should be preserved.
     * @return The item that is possibly processed by the migration handler.
     */
    public IItem preSave(IItem savedItem, boolean isCurrent, IUnknownProperties unknownProperties, boolean preserveRootId)
        throws TeamRepositoryException {
        // If we are not performing a compatibility migration, an application data import,
        // AND performing a copy of a database migration for MtoM migragtion, return the item,
        // unless it is a contributor record.
        if (!shouldCallPreSaveInMigrationHandlers(preserveRootId) && (savedItem == null || isContributorRecord(savedItem) == false)) {
            // Contributor records always reach their handler, even in a copy-of-database M to M
            // migration, which skips preSave for every other item.
            return savedItem;
        }
        // If there is no item just return the saved item as the new saved item.
        if (savedItem != null) {
            String namespaceURI = savedItem.getItemType().getNamespaceURI();
            IMigrationHandler migrationHandler = getMigrationHandler(namespaceURI);
            if (migrationHandler != null) {
                return migrationHandler.preSave(savedItem, isCurrent, unknownProperties, preserveRootId);
            }
        }
        return savedItem;
    }

    protected boolean isContributorRecord(IItem savedItem) {
        // This dereferences savedItem, so callers must pass a non-null item. preSave checks for a
        // null item before calling it.
        return savedItem.getItemType().equals(IContributorRecord.ITEM_TYPE);
    }

    private boolean shouldCallPreSaveInMigrationHandlers(boolean preserveRootId) {
        // Compatibility and application-data imports always run the handlers' preSave, even when
        // the migration is M to M with preserved root IDs.
        if (isCompatibilityImport() || isApplicationDataImport()) {
            return true;
        }
        // A copy of the database is M to M with root IDs preserved. Only this combination
        // suppresses preSave.
        boolean copyOfDatabase = isMToMMigration() && preserveRootId;
        if (copyOfDatabase) {
            return false;
        }
        return true;
    }

    private boolean isCompatibilityImport() {
        // This requires setMigrationParameters to have been called first; otherwise
        // migrationParameters is null. A missing key parses as false.
        return Boolean.parseBoolean(migrationParameters.get("compatibility")); //$NON-NLS-1$
    }

    private final boolean isApplicationDataImport() {
        String isApplicationDataImportString =
            migrationParameters.get("applicationDataImport"); //$NON-NLS-1$
        // Boolean.parseBoolean is case-insensitive and treats null or any other text as false.
        return Boolean.parseBoolean(isApplicationDataImportString);
    }

    /**
     * This method will be invoked prior deleting an item.
     * 
     * @param itemHandleToDelete The item handle of the item that is to be deleted.
     */
    public void preDelete(IDynamicItemHandle itemHandleToDelete) throws TeamRepositoryException {
        // Deletions are never passed to handlers in an M to M migration, whatever the root ID
        // setting.
        if (isMToMMigration()) {
            return;
        } else if (itemHandleToDelete != null) {
            String namespaceURI = itemHandleToDelete.getNamespaceURI();
            IMigrationHandler migrationHandler = getMigrationHandler(namespaceURI);
            if (migrationHandler != null) {
                migrationHandler.preDelete(itemHandleToDelete);
            }
        }
    }

    /**
     * This method will be called prior to saving the deferred item.
     * 
     * @param savedItem The item to be saved. When this method is invoked this item will not have been saved.
     * @param isCurrent True if we are to handle the saved item as the current version.
     * @param unknownProperties The unknown properties to be passed to the migration handler if there are any.
     * @param preserveRootId True if the root id should be preserved.
     * @return The item that is possibly processed by the migration handler.
     */
    public IItem preDeferredSave(IItem savedItem, boolean isCurrent, IUnknownProperties unknownProperties,
        boolean preserveRootId) throws TeamRepositoryException {
        // If we have indicated this as being an M to M migration and IDs are being preserved,
        // as would be the case in a copy of db migration, then we will return the saved item.
        if (isMToMMigration() && preserveRootId) {
            return savedItem;
        }

        if (savedItem != null) {
            String namespaceURI = savedItem.getItemType().getNamespaceURI();
            IMigrationHandler migrationHandler = getMigrationHandler(namespaceURI);
            if (migrationHandler != null) {
                return migrationHandler.preDeferredSave(savedItem, isCurrent, unknownProperties, preserveRootId);
            }
        }
        return savedItem;
    }

    /**
     * This method is responsible for calling the repository migration handler to post process the change events
     * that were generated during the import.
     */
    public void postProcessChangeEvents() {
        // The change events are not post processed in an M to M migration.
        if (isMToMMigration()) {
            return;
        }
        // Change events are post processed only by the handler found under this repository
        // namespace, through the old-or-current map.
        IMigrationHandler migrationHandler = getMigrationHandler("com.ibm.team.repository"); //$NON-NLS-1$
        if (migrationHandler != null) {
            migrationHandler.postProcessChangeEvents();
        }
    }

    /**
     * This method will get the migration handler for the given namespace URI.
     * 
     * @param namespaceURI The namespace URI.
     * @return The migration handler specified by the namespace URI.
     */
    public IMigrationHandler getMigrationHandler(String namespaceURI) {
        // This map holds only handlers chosen for the exported versions, keyed by old URI when it
        // was renamed. A current URI of a renamed package returns null.
        return oldOrCurrentNamespaceURIToMigrationHandler.get(namespaceURI);
    }

    private IMigrationHandler getMigrationHandlerUsingNewNamespaceURI(String namespaceURI) {
        // This is keyed by current URI and also contains ALL_VERSIONS handlers whose namespace was
        // not exported.
        return namespaceURIToMigrationHandler.get(namespaceURI);
    }

    /**
     * This method will run the pre-import event for the appropriate migration handler.
     * 
     * @param ePackage The package whose migration handler is run.
     * @return The status indicating whether the pre-import was successful.
     */
    public IStatus preImport(EPackage ePackage) {
        // NOTE: Migration handlers are not invoked for packages that have no migration handler and the
        // call is ignored.
        IMigrationHandler migrationHandler = getMigrationHandler(ePackage);
        // Packages without a handler report OK so that the caller's aggregate status is
        // unaffected.
        if (migrationHandler != null) {
            return preImport(migrationHandler, ePackage.getNsURI());
        }
        return createOKStatus(ePackage.getNsURI());
    }

    /**
     * Method used to call the pre-import method on the migration handler. If an exception is thrown from the pre-import
     * method, an error status is returned.
     * 
     * @param migrationHandler
     * @return The status indicating whether the migration handler preImport was run succesfully.
     */
    private IStatus preImport(IMigrationHandler migrationHandler, String namespaceURI) {
        IStatus status = null;
        try {
            // Begin is fired inside the try, and end is always fired by the finally block, so the
            // two events stay paired even on failure.
            MigrationEventDispatcher.INSTANCE.fireBeginPreImport(namespaceURI);
            status = migrationHandler.preImport();
            return status;
        } catch (Exception e) {
            status = createErrorStatus(namespaceURI, e);
            return status;
        } catch (Error e) {
            status = createErrorStatus(namespaceURI, e);
            // An Error is still reported to the end event with an error status before it is
            // rethrown. Exceptions are instead converted into the returned status.
            throw e;
        } finally {
            MigrationEventDispatcher.INSTANCE.fireEndPreImport(namespaceURI, status);
        }
    }

    /**
     * This method will run the pre-import event for the bridge migration handlers.
     */
    public IStatus preImport() {
        // The OK severity is only the initial value. A MultiStatus takes the most severe severity
        // of its children as they are added.
        MultiStatus multiStatus =
            new MultiStatus("com.ibm.team.repository", //ID of the plugin that has initialized the status //$NON-NLS-1$
                IStatus.OK, // severity
                "", // message //$NON-NLS-1$
                null);

        // Loop to fire the preImport for each migration handlers
        for (IMigrationHandler bridgeMigrationHandler : bridgeMigrationHandlers) {
            IStatus status = null;
            try {
                MigrationEventDispatcher.INSTANCE.fireBeginBridgePreImport(bridgeMigrationHandler);
                status = bridgeMigrationHandler.preImport();
                // A handler returning null would make add throw NullPointerException. That would
                // be caught and recorded as this handler's failure.
                multiStatus.add(status);
            } catch (Exception e) {
                status = constructErrorRunningPreImportHandlerStatus(bridgeMigrationHandler, e);
                multiStatus.add(status);
            } catch (Error e) {
                status = constructErrorRunningPreImportHandlerStatus(bridgeMigrationHandler, e);
                multiStatus.add(status);
                throw e;
            } finally {
                // The end event is fired for each handler even when it throws, and receives the
                // error status, or null if status construction itself failed.
                MigrationEventDispatcher.INSTANCE.fireEndBridgePreImport(bridgeMigrationHandler, status);
            }
        }
        return multiStatus;
    }

    /**
     * Constructs the error status for running the pre import handler.
     * 
     * @param handler The handler that failed running the pre import.
     * @param e The error that occurred.
     * @return The status for the error.
     */
    private IStatus constructErrorRunningPreImportHandlerStatus(IMigrationHandler handler, Throwable e) {
        String pattern = Messages.getServerString(ERROR_RUNNING_PRE_IMPORT_HANDLER);
        String message = NLS.bind(pattern, handler.getName());
        return
            new Status(IStatus.ERROR, RepoServiceBundleActivator.getBundleSymbolicName(), message, e);
    }

    /**
     * This method will run the post-import event for the appropriate migration handler.
     * 
     * @param preserveRootId <code>true</code> if preserving the root ID, <code>false</code> if the ID for the root has
     *            changed.
     */
    public void postImport(EPackage ePackage, boolean preserveRootId) {
        // NOTE: Migration handlers are not invoked for packages that have no migration handler and the
        // call is ignored.
        IMigrationHandler migrationHandler = getMigrationHandler(ePackage);
        if (migrationHandler != null) {
            // Post-import statuses are not returned to the caller. They reach only the end event.
            postImport(migrationHandler, ePackage.getNsURI(), preserveRootId);
        }
    }

    /**
     * Method used to call the post-import method on the migration handler. If an exception is thrown from the
     * post-import method, an error status is passed to the end event.
     * 
     * @param migrationHandler
     * @param preserveRootId
     */
    private void postImport(IMigrationHandler migrationHandler, String namespaceURI, boolean preserveRootId) {
        IStatus status = null;
        try {
            MigrationEventDispatcher.INSTANCE.fireBeginPostImport(namespaceURI);
            status = migrationHandler.postImport(preserveRootId);
        } catch (Exception e) {
            status = constructPostImportHandlerErrorStatus(namespaceURI, e);
        } catch (Error e) {
            status = constructPostImportHandlerErrorStatus(namespaceURI, e);
            throw e;
        } finally {
            MigrationEventDispatcher.INSTANCE.fireEndPostImport(namespaceURI, status);
        }
    }

    /**
     * Constructs the status indicated the post import handler failed to run.
     * 
     * @param namespaceURI The namespace URI for the fragment.
     * @param e The error that occurred running the post import handler.
     * @return The status indicated the post import handler failed to run.
     */
    private IStatus constructPostImportHandlerErrorStatus(String namespaceURI, Throwable e) {
        String pattern = Messages.getServerString(ERROR_RUNNING_POST_IMPORT_HANDLER_FOR_NAMESPACE);
        String message = NLS.bind(pattern, namespaceURI);
        return
            new Status(IStatus.ERROR, RepoServiceBundleActivator.getBundleSymbolicName(), message, e);
    }

    /**
     * This method will run the post import event for the bridge migration handlers.
     */
    public void postImport(boolean preserveRootId) {
        // Bridge handlers run in registry order after package post-imports, as driven by the
        // caller. A failing handler does not stop the remaining ones unless it throws an Error.
        for (IMigrationHandler bridgeMigrationHandler : bridgeMigrationHandlers) {
            IStatus status = null;
            try {
                MigrationEventDispatcher.INSTANCE.fireBeginBridgePostImport(bridgeMigrationHandler);
                status = bridgeMigrationHandler.postImport(preserveRootId);
            } catch (Exception e) {
                status =
                    constructPostImportHandlerErrorStatusForBridgeHandler(bridgeMigrationHandler.getName(), e);
            } catch (Error e) {
                status =
                    constructPostImportHandlerErrorStatusForBridgeHandler(bridgeMigrationHandler.getName(), e);
                throw e;
            } finally {
                MigrationEventDispatcher.INSTANCE.fireEndBridgePostImport(bridgeMigrationHandler, status);
            }
        }
    }

    /**
     * This method will run the post add tables event for the appropriate migration handler.
     */
    public void postAddTables(EPackage ePackage) {
        // NOTE: Migration handlers are not invoked for packages that have no migration handler and the
        // call is ignored.
        IMigrationHandler migrationHandler = getMigrationHandler(ePackage);
        if (migrationHandler != null) {
            // Failures here reuse the post-import error message for the namespace.
            postAddTables(migrationHandler, ePackage.getNsURI());
        }
    }

    /**
     * Method used to call the post-add tables method on the migration handler. If an exception is thrown from the
     * post-add tables method, an error status is passed to the end event.
     * 
     * @param migrationHandler
     */
    private void postAddTables(IMigrationHandler migrationHandler, String nsURI) {
        IStatus status = null;
        try {
            MigrationEventDispatcher.INSTANCE.fireBeginPostAddTables(nsURI);
            status = migrationHandler.postAddTables();
        } catch (Exception e) {
            status = constructPostImportHandlerErrorStatus(nsURI, e);
        } catch (Error e) {
            status = constructPostImportHandlerErrorStatus(nsURI, e);
            throw e;
        } finally {
            MigrationEventDispatcher.INSTANCE.fireEndPostAddTables(nsURI, status);
        }
    }

    /**
     * Constructs the status indicating the post import handler for the bridge handler failed to run.
     * 
     * @param name The name of the bridge handler.
     * @param e The error that occurred running the post import handler.
     * @return The status indicated the post import handler failed to run.
     */
    private IStatus constructPostImportHandlerErrorStatusForBridgeHandler(String name, Throwable e) {
        String pattern = Messages.getServerString(ERROR_RUNNING_POST_IMPORT_HANDLER);
        String message = NLS.bind(pattern, name);
        return
            new Status(IStatus.ERROR, RepoServiceBundleActivator.getBundleSymbolicName(), message, e);
    }

    /**
     * This method calls the appropriate data migration handler to import the data for the migration handler passed in.
     * 
     * @param componentId The component id obtained from the archive file that identifies the data to be imported.
     * @param exportedFileName The name of the file that stores the data to be imported.
     * @param inputStream The input stream used to obtain the exported file data.
     * @throws TeamRepositoryException Can be thrown by the data migration handler.
     */
    public void importData(String componentId, String exportedFileName, InputStream inputStream)
        throws TeamRepositoryException {
        // Begin and end events always bracket the attempt. A TeamRepositoryException from the
        // handler propagates after the end event.
        try {
            MigrationEventDispatcher.INSTANCE.fireBeginImportingData(componentId, exportedFileName);
            IDataMigrationHandler dataMigrationHandler =
                DataMigrationHandlerRegistry.INSTANCE.getDataMigrationHandler(componentId);
            if (dataMigrationHandler == null) {
                // A missing handler never throws here. Only the reported severity depends on the
                // system property.
                fireDataMigrationHandlerForComponentNotPresentError(componentId, exportedFileName);
            } else {
                dataMigrationHandler.importData(inputStream);
            }
        } finally {
            MigrationEventDispatcher.INSTANCE.fireEndImportingData(componentId, exportedFileName);
        }
    }

    /**
     * Fires the data migration handler for component not present error event, or a warning if the component is listed
     * in the ignore system property.
     * 
     * @param componentId The component id.
     * @param exportedFileName The name of the file whose data cannot be imported.
     */
    private void fireDataMigrationHandlerForComponentNotPresentError(String componentId, String exportedFileName) {
        boolean throwErrorWhenDataMigrationIsNotPresent =
            shouldThrowErrorWhenDataMigrationHandlerIsNotPresent(componentId);
        if (throwErrorWhenDataMigrationIsNotPresent) {
            MigrationEventDispatcher.INSTANCE.fireDataMigrationHandlerForComponentNotPresentError(componentId,
                exportedFileName);
        } else {
            MigrationEventDispatcher.INSTANCE.fireDataMigrationHandlerForComponentNotPresentWarn(componentId,
                exportedFileName);
        }
    }

    /**
     * Determines whether we should throw an error when no data migration handler is registered for the given
     * component id.
     * 
     * @param componentId The component id.
     * @return True to throw an error when no data migration handler is registered for the given component id.
     */
    private boolean shouldThrowErrorWhenDataMigrationHandlerIsNotPresent(String componentId) {
        String ignoreDataMigrationHandlerString =
            System.getProperty(IGNORE_DATA_MIGRATION_HANDLER_NOT_PRESENT_FOR_COMPONENTS, null);
        // Without the property, a missing data handler is always reported as an error.
        if (ignoreDataMigrationHandlerString == null) {
            return true;
        }

        // The property is a semicolon-separated list of component ids, e.g. "a;b". Empty segments
        // are skipped by StringTokenizer.
        StringTokenizer tokenizer = new StringTokenizer(ignoreDataMigrationHandlerString, ";"); //$NON-NLS-1$
        // A value made only of separators, such as ";;", yields no tokens and leaves the error
        // behaviour on.
        if (tokenizer.countTokens() == 0) {
            return true;
        }
        // The error is only ignored if the component id is listed in the system property.
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            // Matching ignores case, so "Comp" in the property also covers the component id
            // "comp".
            if (token.equalsIgnoreCase(componentId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * This method will return the new namespace URI for the given old namespace URI if known, otherwise null. In an
     * M to M migration the old namespace URI is returned.
     * 
     * @param oldNamespaceURI The old namespace URI.
     * @return The new namespace URI for the item, or null if it is not known.
     */
    public String getNewNamespaceURI(String oldNamespaceURI) {
        if (isMToMMigration()) {
            // In an M to M migration namespaces are unchanged, so the input is returned even
            // though it may not be a known old URI.
            return oldNamespaceURI;
        }

        for (IMigrationHandler migrationHandler : namespaceURIToMigrationHandler.values()) {
            String candidateOldNamespaceURI = migrationHandler.getOldNamespaceURI();
            // The first handler with a matching old URI wins. A null input never matches and so
            // yields null.
            if (candidateOldNamespaceURI != null && candidateOldNamespaceURI.equals(oldNamespaceURI)) {
                return migrationHandler.getNamespaceURI();
            }
        }
        return null;
    }

    /**
     * Returns a list of all the packages that should be delayed until the end of the data import.
     * 
     * @return The list of packages to delay.
     */
    public List<String> getAllDelayedPackages() {
        List<String> delayedPackages = new ArrayList<String>(0);
        // This scans every registered handler, including bridge handlers and ones not selected for
        // this export.
        List<IMigrationHandler> handlers = ItemMigrationHandlerRegistry.INSTANCE.getMigrationHandlers();
        for (IMigrationHandler handler : handlers) {
            // This assumes the handler returns a non-null list. A null would throw
            // NullPointerException.
            List<String> thisHandlerDelayedPackages = handler.getDelayedPackages();
            for (String delayedPackage : thisHandlerDelayedPackages) {
                // If multiple migration handlers see that the package needs to be delayed, then there is a
                // conflict. Log an error and return an empty list of delayed packages.
                if (delayedPackages.contains(delayedPackage)) {
                    String pattern =
                        "Multiple migration handlers, including \"{0}\", have identified that the package \"{1}\" be delayed until the end of the import."; //$NON-NLS-1$
                    String message = NLS.bind(pattern, handler.getName(), delayedPackage);
                    MigrationEventDispatcher.INSTANCE.fireErrorMigrationHandlersConflict(message);
                    // Any duplicate, including one listed twice by the same handler, cancels all
                    // delays, not just the conflicting package. The returned empty list is
                    // immutable.
                    return Collections.emptyList();
                }
                delayedPackages.add(delayedPackage);
            }
        }
        return delayedPackages;
    }

    /**
     * Obtains the migration handler for the given package using the package's namespace URI as the new namespace URI.
     * 
     * @param ePackage The package to obtain the migration handler.
     * @return The migration handler for the package. Returns null if the migration handler does not exist for the
     *         package.
     * @throws IllegalArgumentException Thrown if the package passed in is <code>null</code>.
     */
    private IMigrationHandler getMigrationHandler(EPackage ePackage) {
        if (ePackage == null) {
            // A null package is rejected before lookup. Callers relying on the null-handler path
            // must pass a real package.
            throw new IllegalArgumentException(Messages.getServerString(PACKAGE_MUST_NOT_BE_NULL));
        }
        String packageURI = ePackage.getNsURI();
        // Package events are matched by the package's current URI. Handlers selected through an
        // old URI are still found here, because they are stored under the current URI as well.
        return getMigrationHandlerUsingNewNamespaceURI(packageURI);
    }

    /**
     * This method is responsible for storing the migration parameters and calling all the migration handlers to store
     * the migration parameters.
     * 
     * @param migrationParameters The migration parameters.
     */
    public void setMigrationParameters(Map<String, String> migrationParameters) {
        // Copy the migration parameters into the migration handler dispatcher.
        this.migrationParameters = new HashMap<String, String>((migrationParameters.size() * 2) + 1);
        // The dispatcher keeps its own copy, but the handlers receive the caller's map itself.
        // Later changes the caller makes are therefore seen by handlers but not by this
        // dispatcher.
        this.migrationParameters.putAll(migrationParameters);
        // Must run after initializeMigrationHandlers, otherwise the handler collections are still
        // empty and no handler receives the parameters.
        for (IMigrationHandler migrationHandler : namespaceURIToMigrationHandler.values()) {
            migrationHandler.setMigrationParameters(migrationParameters);
        }
        for (IMigrationHandler migrationHandler : bridgeMigrationHandlers) {
            migrationHandler.setMigrationParameters(migrationParameters);
        }

        for (IDataMigrationHandler migrationHandler : dataMigrationHandlers) {
            migrationHandler.setMigrationParameters(migrationParameters);
        }
    }

    /**
     * Creates a status for an error that occurred.
     * 
     * @param namespaceURI The namespace URI for the component that reported the error.
     * @param e The error that was thrown.
     * @return An error status indicating the error for the given component.
     */
    private IStatus createErrorStatus(String namespaceURI, Throwable e) {
        // The namespace URI is used as the status plugin ID. The message is generic and does not
        // name the namespace.
        return new Status(IStatus.ERROR, namespaceURI,
            Messages.getServerString(ERROR_RUNNING_PRE_IMPORT), e);
    }

    private IStatus createOKStatus(String namespaceURI) {
        // OK statuses for packages without handlers also carry the namespace as plugin ID and an
        // empty message.
        return new Status(IStatus.OK, namespaceURI, "");//$NON-NLS-1$
    }
}
