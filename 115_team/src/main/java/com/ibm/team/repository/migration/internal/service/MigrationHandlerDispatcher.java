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
import com.ibm.team.repository.migration.internal.impl.IPreAddTablesMigrationHandler;
import com.ibm.team.repository.migration.internal.nls.Messages;
import com.ibm.team.repository.migration.internal.util.DataMigrationHandlerRegistry;
import com.ibm.team.repository.migration.internal.util.ItemMigrationHandlerRegistry;
import com.ibm.team.repository.migration.internal.util.MigrationUtil;
import com.ibm.team.repository.migration.internal.util.PreAddTablesMigrationHandlerRegistry;
import com.ibm.team.repository.service.internal.RepoServiceBundleActivator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.mapping.ecore2xml.XMLMap;

/**
 * This class is used to dispatch callback methods to the migration handlers that are associated with the namespace URIs.
 * Migration handlers are registered for specific versions of the model packages. This class therefore registers the
 * appropriate migration handlers based on the versions of the exported model.
 * <p>
 * If a migration handler is not registered for the specific model version, the generic migration handler implementation
 * registered for all versions of the model is used.
 */
public class MigrationHandlerDispatcher {

    private static final String ERROR_RUNNING_PRE_IMPORT = "MigrationHandlerDispatcher.ErrorRunningPreImport"; //$NON-NLS-1$
    private static final String PACKAGE_MUST_NOT_BE_NULL = "MigrationHandlerDispatcher.PackageMustNotBeNull"; //$NON-NLS-1$
	private static final String ERROR_RUNNING_POST_IMPORT_HANDLER = "MigrationHandlerDispatcher.ErrorRunningPostImportHandler"; //$NON-NLS-1$
	private static final String ERROR_RUNNING_POST_IMPORT_HANDLER_FOR_NAMESPACE = "MigrationHandlerDispatcher.ErrorRunningPostImportHandlerForNamespace"; //$NON-NLS-1$
	private static final String ERROR_RUNNING_PRE_IMPORT_HANDLER = "MigrationHandlerDispatcher.ErrorRunningPreImportHandler"; //$NON-NLS-1$
	private static final String ERROR_GETTING_MAPPING_INFORMATION = "MigrationHandlerDispatcher.ErrorGettingMappingInformation"; //$NON-NLS-1$
	private static final String ERROR_VERSION_MISMATCH = "MigrationHandlerDispatcher.ErrorVersionMismatch"; //$NON-NLS-1$
	private List<IMigrationHandler> bridgeMigrationHandlers;
	private List<IDataMigrationHandler> dataMigrationHandlers;
	private Map<String, IMigrationHandler> namespaceURIToMigrationHandler;
	private Map<String, IMigrationHandler> oldOrCurrentNamespaceURIToMigrationHandler;
	private Map<String, List<String>> auditableToSimpleItemMapping;
	private boolean isMToMMigration;
	private boolean isMToMMigrationInitialized = false;
	private Map<String, String> migrationParameters;

	/** Allows configuration of a list of one or more components for which an error should NOT be thrown if the instance data handler is not present for that 
	 * component. The property value must be set to a list of components to ignore separated by semi-colons; no spaces between the component names and the
	 * semi-colons are allowed. The components must be listed by their component IDs, e.g. com.ibm.team.scm.common.
	 * For example, the property can be set to "com.ibm.team.process.common;com.ibm.team.scm.common"
	 */
	private static final String IGNORE_DATA_MIGRATION_HANDLER_NOT_PRESENT_FOR_COMPONENTS = "com.ibm.team.migration.ignoreDataMigrationHandlerNotPresentForComponents"; //$NON-NLS-1$
	
	/**
	 * Constructs this migration handler dispatcher. Migration handler can
	 * be initialized by calling the {@link MigrationHandlerDispatcher#initializeMigrationHandlers(Map)} method.
	 */
	public MigrationHandlerDispatcher() {
		this.bridgeMigrationHandlers = new ArrayList<IMigrationHandler>(10);
		this.dataMigrationHandlers = new ArrayList<IDataMigrationHandler>(1);
		this.oldOrCurrentNamespaceURIToMigrationHandler = new HashMap<String, IMigrationHandler>(25);
		this.namespaceURIToMigrationHandler = new HashMap<String, IMigrationHandler>(25);
	}

	/**
	 * Validates that the current model version is the same as the versions that are exported. If so, this method returns.
	 * Otherwise, this method throws an exception.
	 * 
	 * This is checked by matching the current namespaces' versions with the versions of those that are exported.
	 * @see IMigrationHandler#getCurrentVersion()
	 * 
	 * @param exportedRepositoryMetadata The map that contains the list of all namespaces and their versions that are exported.
	 * @throws TeamRepositoryException Thrown if an exported version does not match the current version.
	 */
	@SuppressWarnings("unchecked")
	public void assertAllModelVersionsEqualToCurrent(Map<String, String> exportedRepositoryMetadata)
			throws TeamRepositoryException {
		List<IMigrationHandler> migrationHandlers = ItemMigrationHandlerRegistry.INSTANCE.getMigrationHandlers();
		if ((null == migrationHandlers) || (0 == migrationHandlers.size())) {
			return;
		}
		Map<String, String> currentVersions = getCurrentVersionsFromMigrationHandlers(migrationHandlers);
		for (Iterator<Map.Entry<String, String>> vitr = currentVersions.entrySet().iterator(); vitr.hasNext();) {
			Map.Entry<String, String> versionMapping = vitr.next();
			String namespace = versionMapping.getKey();
			if (!exportedRepositoryMetadata.containsKey(namespace)) {
				//The export doesn't have this namespace
				continue;
			}
			String currentVersion = versionMapping.getValue();
			String exportModelVersion = exportedRepositoryMetadata.get(namespace);
			if (!currentVersion.equals(exportModelVersion)) {
				String pattern = Messages.getServerString(ERROR_VERSION_MISMATCH);
				String message = NLS.bind(pattern, namespace, new Object[] { exportModelVersion, currentVersion });
				throw new IllegalVersionException(message);
			}
		}
	}

	/**
	 * The methods maintains a map of the packages that are exported and the package versions that are exported. Using the package version, an
	 * appropriate migration handler is chosen. The map of migration handlers registered by package namespace URI is constructed. Based on whether the
	 * namespace is migrated after a model change or if the namespace URI is retained, an appropriate namespace map is returned.
	 * <p>
	 * To summarize the following logic is used:
	 * <ol>
	 * <li> A namespace is exported that has a (fully-supported) past version, so use the registered handler for the old namespace and version
	 * <li> If no handler was found, then use the generic migration handler for the exported namespace
	 * </ol>
	 * 
	 * @param exportedRepositoryMetadata The map that contains the list of all namespaces and their versions that are exported.
	 * @return The map of namespace URI -> EPackage, or <code>null</code> if no migration handlers are registered
	 */
	@SuppressWarnings("unchecked")
	public Map<String, EPackage> initializeMigrationHandlers(Map<String, String> exportedRepositoryMetadata) {
		List<IMigrationHandler> migrationHandlers = ItemMigrationHandlerRegistry.INSTANCE.getMigrationHandlers();
		Map<String, EPackage> namespaceMapping = new HashMap<String, EPackage>(20);
		if ((null == migrationHandlers) || (0 == migrationHandlers.size())) {
			return null;
		}
		Map<String, Map<String, IMigrationHandler>> migrationHandlersByPackageURI = arrangeMigrationHandlers(migrationHandlers);
		for (Iterator<Map<String, IMigrationHandler>> itr = migrationHandlersByPackageURI.values().iterator(); itr.hasNext();) {
			Map<String, IMigrationHandler> migrationHandlersByVersion = itr.next();
			if (migrationHandlersByVersion == null || migrationHandlersByVersion.size() == 0) {
			    //No migration handlers for this namespace
			    continue;
			}
            // For each registered version of one namespace: an exact match on the exported version
            // wins, and an "ALL_VERSIONS" handler is used only when no exact-version handler
            // covers the same lookup URI.
            for (Iterator<Map.Entry<String, IMigrationHandler>> vitr = migrationHandlersByVersion.entrySet().iterator(); vitr.hasNext();) {
                Map.Entry<String, IMigrationHandler> entry = vitr.next();
                String supportedVersion = entry.getKey();
                IMigrationHandler migrationHandler = entry.getValue();
                String oldNamespaceURI = migrationHandler.getOldNamespaceURI();
                String currentNamespaceURI = migrationHandler.getNamespaceURI();
                String namespaceURIToUse = currentNamespaceURI;
                boolean isOldNamespaceURIUsed = false;
                // A handler whose old namespace URI differs from its current one is looked up in
                // the export under the old URI, because the exported data still carries the old
                // namespace.
                if ((null != oldNamespaceURI) && (!oldNamespaceURI.equals(currentNamespaceURI))) {
                    namespaceURIToUse = oldNamespaceURI;
                    isOldNamespaceURIUsed = true;
                }
                // The export metadata is keyed by the namespace URI the data was written with, so
                // the presence test must use the old URI for renamed namespaces.
                boolean namespaceURIPresent = exportedRepositoryMetadata.containsKey(namespaceURIToUse);
                if (!namespaceURIPresent) {
                    //Even if the namespace of the migration handler is not present in the export, the
                    //generic migration handler is still mapped, because it is possible to export data
                    //partially from past repositories or export from a earlier version of the same
                    //namespace URI
                    if (supportedVersion.equals("ALL_VERSIONS")) { //$NON-NLS-1$
                        // Only the current-URI map is filled here;
                        // oldOrCurrentNamespaceURIToMigrationHandler stays untouched, so
                        // getMigrationHandler(String) returns null for this namespace while the
                        // package-based lookups still find the handler.
                        namespaceURIToMigrationHandler.put(currentNamespaceURI, migrationHandler);
                    }
                } else {
                    String exportModelVersion = exportedRepositoryMetadata.get(namespaceURIToUse);
                    // Example: export metadata maps the lookup URI to "3"; a handler keyed "3" is
                    // picked directly, while one keyed "ALL_VERSIONS" is picked only if no handler
                    // keyed "3" resolves to the same lookup URI.
                    if (supportedVersion.equals(exportModelVersion)) {
                        //Populate the namespaceURIToMigrationHandler map
                        populateNamespaceMaps(migrationHandler, namespaceURIToUse,
                                currentNamespaceURI, oldNamespaceURI,
                                isOldNamespaceURIUsed, exportModelVersion,
                                namespaceMapping);
                    } else if (supportedVersion.equals("ALL_VERSIONS")) { //$NON-NLS-1$
                        //This migration handler supports all versions, but if a specific supportedVersion is already present, ignore this then
                        boolean specificSupportedVersionPresent = isSpecificSupportedVersionPresent(
                                migrationHandlersByVersion,
                                namespaceURIToUse, exportModelVersion);
                        // Without this check both the generic and the specific handler would be
                        // put under the same keys, and whichever came later in HashMap iteration
                        // order would win.
                        if (!specificSupportedVersionPresent) {
                            //Populate the namespaceURIToMigrationHandler map
                            populateNamespaceMaps(migrationHandler, namespaceURIToUse,
                                    currentNamespaceURI, oldNamespaceURI,
                                    isOldNamespaceURIUsed, exportModelVersion,
                                    namespaceMapping);
                        }
                    }
                }
            }
        }
		// Data migration handlers are taken from their registry as a whole and are not filtered by
		// the exported versions.
		dataMigrationHandlers = DataMigrationHandlerRegistry.INSTANCE.getDataMigrationHandlers();
		//Since bridge migration handlers and migration handlers are initialized, log the migration handlers used
		MigrationEventDispatcher.INSTANCE.logMigrationHandlersUsed(namespaceURIToMigrationHandler, bridgeMigrationHandlers,
				dataMigrationHandlers);
		return namespaceMapping;
	}

    /**
     * Arranges all Migration Handlers (those which are not Bridge Migration Handlers) as per the namespace URIs
     * 
     * @param migrationHandlers All the migration handlers registered for the repository
     * @return Arranges the migration handlers (except the bridge migration handlers) based on the namespace URIs
     */
    @SuppressWarnings("unchecked")
    private Map<String, Map<String, IMigrationHandler>> arrangeMigrationHandlers(List<IMigrationHandler> migrationHandlers) {
        // Keyed by current namespace URI, then by getMigrateFromVersion(); two handlers with the
        // same URI and version overwrite each other, so only the last in registry order is kept.
        Map<String, Map<String, IMigrationHandler>> migrationHandlersByPackageURI = new HashMap<String, Map<String, IMigrationHandler>>(20);
        for (Iterator<IMigrationHandler> itr = migrationHandlers.iterator(); itr.hasNext();) {
        	IMigrationHandler migrationHandler = itr.next();
        	//Handlers without a namespace URI are bridge migration handlers
        	if(isPostImportMigrationHandler(migrationHandler)){
        		bridgeMigrationHandlers.add(migrationHandler);
        	}else{
        		String namespaceURI = migrationHandler.getNamespaceURI();
                String supportVersion = migrationHandler.getMigrateFromVersion();
                Map<String, IMigrationHandler> migrationHandlersByVersion = migrationHandlersByPackageURI.get(namespaceURI);
                if (migrationHandlersByVersion == null) {
                    migrationHandlersByVersion = new HashMap<String, IMigrationHandler>(7);
                    migrationHandlersByPackageURI.put(namespaceURI, migrationHandlersByVersion);
                }
                migrationHandlersByVersion.put(supportVersion, migrationHandler);
            }
        }
        return migrationHandlersByPackageURI;
    }

	/**
	 * This method builds a temporary map of all current versions from the migration handlers. This map is later used to validate
	 * the versions that are exported.
	 *  
	 * @param migrationHandlers The migration handlers whose current versions need to be obtained.
	 * @return The map of all current versions registered.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, String> getCurrentVersionsFromMigrationHandlers(List<IMigrationHandler> migrationHandlers) {
        // Sized for two entries per handler, since a handler may contribute both its old and its
        // current URI.
        Map<String, String> currentVersions = new HashMap<String, String>(migrationHandlers.size() * 2);
        for (Iterator<IMigrationHandler> itr = migrationHandlers.iterator(); itr.hasNext();) {
        	IMigrationHandler migrationHandler = itr.next();
        	String nsURI = migrationHandler.getNamespaceURI();
        	// Bridge handlers have no namespace and so no model version to compare.
        	if(nsURI == null){
        		continue;
        	}
        	String oldNsURI = migrationHandler.getOldNamespaceURI();
        	String currentVersion = migrationHandler.getCurrentVersion();
        	// The old URI is mapped to the current version too, so an export written under the old
        	// namespace must already be at the current version to pass the check in
        	// assertAllModelVersionsEqualToCurrent.
        	if (oldNsURI != null) {
        		currentVersions.put(oldNsURI, currentVersion);
        	}
        	currentVersions.put(nsURI, currentVersion);
        }
        return currentVersions;
	}
	
	/**
	 * Determines whether the provided {@link IMigrationHandler} is a bridge migration handler
	 * @param migrationHandler
	 * @return <code>true</code> if and only if the specified handler is a bridge migration handler
	 */
	private boolean isPostImportMigrationHandler(IMigrationHandler migrationHandler) {
		if(migrationHandler.getNamespaceURI()==null) {
			return true;
		}
		return false;
	}

	/**
	 * Populates the namespace maps
	 * 
     * @param migrationHandler The migration handler that corresponds to the current namespace
     * @param namespaceURIToUse The namespace URI corresponding to the model version to use
     * @param currentNamespaceURI The current namespace URI
     * @param oldNamespaceURI The namespace URI of the model version to be used
     * @param isOldNamespaceURIUsed Flag indicating whether the old namespace URI is used
     * @param exportModelVersion The version of the model that has been exported
     * @param namespaceMapping The namespace mapping that is populated
     */
	private void populateNamespaceMaps(IMigrationHandler migrationHandler,
			String namespaceURIToUse, String currentNamespaceURI,
			String oldNamespaceURI, boolean isOldNamespaceURIUsed,
			String exportModelVersion, Map<String, EPackage> namespaceMapping) {
		// The handler is told which version it is migrating from before it is published in either
		// map.
		migrationHandler.setVersionOfExportedData(exportModelVersion);
		namespaceURIToMigrationHandler.put(currentNamespaceURI, migrationHandler);
		// This map is keyed by the URI found in the data (old or current), while
		// namespaceURIToMigrationHandler is keyed by the current URI; item callbacks use the
		// former, package callbacks the latter.
		oldOrCurrentNamespaceURIToMigrationHandler.put(namespaceURIToUse, migrationHandler);
		if (isOldNamespaceURIUsed) {
			// Only renamed namespaces go into the returned mapping, tying the old URI to whatever
			// package the global registry holds for it, which may be null if none is registered.
			EPackage ePackage = EPackage.Registry.INSTANCE.getEPackage(oldNamespaceURI);
			namespaceMapping.put(oldNamespaceURI, ePackage);
		}
	}
	
	/**
	 * Looks in all the supported versions of the model for one that matches <code>modelVersionToLookFor</code> and 
	 * contains the same namespace as <code>namespaceURI</code>
	 *  
	 * @param migrationHandlersByVersion The migration handlers whose supported versions are in turn looked through
	 * @param namespaceURI The namespace URI that is checked against namespace URIs of each of the migration handlers found.
	 * @param modelVersionToLookFor The model version to look for
	 * @return returns true if a migration handler has a matching namespace URI and a supported version matching <code>modelVersionToLookFor</code>,
	 * otherwise returns false.
	 */
	private boolean isSpecificSupportedVersionPresent(Map<String, IMigrationHandler> migrationHandlersByVersion, String namespaceURI, String modelVersionToLookFor) {
		for (Iterator<Map.Entry<String, IMigrationHandler>> itr = migrationHandlersByVersion.entrySet().iterator(); itr.hasNext();) {
			Map.Entry<String, IMigrationHandler> entry = itr.next();
			String supportedVersion = entry.getKey();
			// Map keys are unique, so at most one entry can match the version; the URI check then
			// confirms it resolves to the same lookup URI.
			if (supportedVersion.equals(modelVersionToLookFor)) {
				IMigrationHandler migrationHandler = entry.getValue();
				String oldNamespaceURI = migrationHandler.getOldNamespaceURI();
				String currentNamespaceURI = migrationHandler.getNamespaceURI();
				String namespaceURIToUse = currentNamespaceURI;
				if ((null != oldNamespaceURI) && (!oldNamespaceURI.equals(currentNamespaceURI))) {
					namespaceURIToUse = oldNamespaceURI;
				}
				if(namespaceURIToUse.equals(namespaceURI)){
					return true;	
				}
			}
		}
		return false;
	}

	/**
	 * Only handlers selected for the current namespaces are told; bridge and data handlers are
	 * not.
	 */
	public void setPackageReorderVersion(String version) {
		for (Iterator<IMigrationHandler> itr = namespaceURIToMigrationHandler.values().iterator(); itr.hasNext();) {
			IMigrationHandler migrationHandler = itr.next();
			migrationHandler.setVersionOfPackageReorder(version);
		}
	}

	/**
	 * Starts all the migration handlers by invoking their start methods, so that they are set up to perform migrations.
	 */
	public void start() {
		// Handlers are started in this order: namespace handlers, then bridge handlers, then data
		// handlers; a failure in one start is reported and does not stop the rest.
		for (Iterator<IMigrationHandler> itr = namespaceURIToMigrationHandler.values().iterator(); itr.hasNext();) {
			IMigrationHandler migrationHandler = itr.next();
			start(migrationHandler);
		}
		for(Iterator<IMigrationHandler> itr = bridgeMigrationHandlers.iterator(); itr.hasNext();) {
			IMigrationHandler migrationHandler = itr.next();
			start(migrationHandler);
		}
		for(Iterator<IDataMigrationHandler> itr = dataMigrationHandlers.iterator(); itr.hasNext();){
			IDataMigrationHandler dataMigrationHandler = itr.next();
			start(dataMigrationHandler);
		}
	}

	/**
	 * Starts the specified migration handler
	 * @param migrationHandler the migration handler to start
	 */
	private void start(IMigrationHandler migrationHandler) {
		try {
			migrationHandler.start();
		} catch (Exception e) {
			MigrationEventDispatcher.INSTANCE.fireErrorStartingMigrationHandlerEvent(migrationHandler, e);
		}
	}
	
	/**
	 * Starts the specified data migration handler
	 * @param dataMigrationHandler the data migration handler to start
	 */
	private void start(IDataMigrationHandler dataMigrationHandler) {
		try {
			dataMigrationHandler.start();
		} catch (Exception e) {
			MigrationEventDispatcher.INSTANCE.fireErrorStartingDataMigrationHandlerEvent(dataMigrationHandler, e);
		}
	}

	/**
	 * Returns <code>true</code> if all of the migration handlers are configured
	 * to be run for M to M migration
	 * 
	 * @return <code>true</code> if all of the migration handlers (or none, if there are
	 * no migration handlers) are configured to be run for M to M migration
	 */
	public boolean isMToMMigration() {
		// The result is cached after the first call, so handlers must be selected before this is
		// first asked; otherwise an empty map caches true for the rest of this dispatcher's life.
		if (!isMToMMigrationInitialized) {
			initializeIsMToMMigration();
		}
		return isMToMMigration;
	}

	/**
	 * Initializes the isMToMMigration member
	 */
	private void initializeIsMToMMigration() {
		// One handler that is not M to M makes the whole migration non-M to M; with no handlers at
		// all the result is true.
		for (Iterator<IMigrationHandler> itr = namespaceURIToMigrationHandler.values().iterator(); itr.hasNext();) {
			IMigrationHandler migrationHandler = itr.next();
			boolean isComponentMToMMigration = migrationHandler.isMToMMigration();
			if (!isComponentMToMMigration) {
				isMToMMigration = false;
				isMToMMigrationInitialized = true;
				return;
			}
		}
		isMToMMigrationInitialized = true;
		isMToMMigration = true;
	}

	public IStatus preExport(EPackage[] packages) {
		// Pre-export runs only in hybrid application mode; a null array also yields an OK status.
		if (!isHybridApplication() || packages == null) {
			return createOKStatus("com.ibm.team.repository"); //$NON-NLS-1$
		}
		MultiStatus multiStatus = new MultiStatus("com.ibm.team.repository", IStatus.OK, "", null); //$NON-NLS-1$ //$NON-NLS-2$
		for (EPackage ePackage : packages) {
			// A package with no handler selected gives null here and is skipped, as in preImport.
			IMigrationHandler migrationHandler = getMigrationHandler(ePackage);
			if (migrationHandler == null) {
				continue;
			}
			IStatus status = null;
			try {
				MigrationEventDispatcher.INSTANCE.fireBeginPreExport(ePackage.getNsURI());
				status = migrationHandler.preExport();
				multiStatus.add(status);
			} catch (Exception e) {
				status = constructErrorRunningPreExportHandlerStatus(migrationHandler, e);
				multiStatus.add(status);
			} catch (Error error) {
				status = constructErrorRunningPreExportHandlerStatus(migrationHandler, error);
				multiStatus.add(status);
				throw error;
			} finally {
				MigrationEventDispatcher.INSTANCE.fireEndPreExport(ePackage.getNsURI(), status);
			}
		}
		return multiStatus;
	}

	private IStatus constructErrorRunningPreExportHandlerStatus(IMigrationHandler handler, Throwable e) {
		String pattern = Messages.getServerString("MigrationHandlerDispatcher.ErrorRunningPreExportHandler"); //$NON-NLS-1$
		String message = NLS.bind(pattern, handler.getName());
		return new Status(IStatus.ERROR, RepoServiceBundleActivator.getBundleSymbolicName(), message, e);
	}

	/**
	 * Returns a map of namespace URI to XMLMap containing zero or more entries.
	 * 
	 * @param preserveRootId Lets us know if the export was M to M export 
	 * (meaning we should disable the mappings)
	 * @return The map of mappings, if any.
	 */
	@SuppressWarnings("deprecation")
	public Map<String, XMLMap> getMapping(boolean preserveRootId) {
		Map<String, XMLMap> ecore2ecoreMap = new HashMap<String, XMLMap>();
		String namespaceURI = null;
		// M to M exports with preserved root ids get no mappings, so data is read as-is.
		if (isMToMMigration() && preserveRootId) {
			return ecore2ecoreMap;
		}
		for (Iterator<IMigrationHandler> itr = namespaceURIToMigrationHandler.values().iterator(); itr.hasNext();) {
			IMigrationHandler migrationHandler = itr.next();
			try {
				// Assigned before getMapping() so the error message can name the namespace that
				// failed.
				namespaceURI = migrationHandler.getNamespaceURI();
				XMLMap xmlMap = (XMLMap) migrationHandler.getMapping();
				if (xmlMap != null) {
					ecore2ecoreMap.put(namespaceURI, xmlMap);
				}
			} catch (Exception exception) {
				String pattern = Messages.getServerString(ERROR_GETTING_MAPPING_INFORMATION);
				String message = NLS.bind(pattern, namespaceURI);
				MigrationEventDispatcher.INSTANCE.fireInitializeMappingError(message, exception);
			}
		}
		return ecore2ecoreMap;
	}
	
	@SuppressWarnings({ "unchecked" }) 
	public void initializeAuditableToSimpleItemMapping() {
		// Built only once; later calls keep the first result even if handlers or parameters
		// change.
		if(auditableToSimpleItemMapping != null){
			return;
		}
		auditableToSimpleItemMapping = new HashMap<String, List<String>>(20);
		// The empty map is still assigned above, so isItemTypeChangedFromAuditableToSimpleItem can
		// read it without a null check.
		if((namespaceURIToMigrationHandler == null) || (namespaceURIToMigrationHandler.size() == 0)){
			return;
		}
		//Auditables changed to simple items are not tracked for M to M migrations
		if(isMToMMigration()){
			return;
		}
		for(Iterator<IMigrationHandler> itr = namespaceURIToMigrationHandler.values().iterator(); itr.hasNext();){
			IMigrationHandler migrationHandler = itr.next();
			List<String> auditablesChangedToSimpleItems = migrationHandler.getAuditableToSimpleItemMapping();
			if(auditablesChangedToSimpleItems != null){
				auditableToSimpleItemMapping.put(migrationHandler.getNamespaceURI(), auditablesChangedToSimpleItems);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public boolean isItemTypeChangedFromAuditableToSimpleItem(String namespaceURI, String itemTypeName) {
		//Item types are never treated as changed for M to M migrations
		if(isMToMMigration()){
			return false;
		}
		// Requires initializeAuditableToSimpleItemMapping to have run first, unless this is an M
		// to M migration; otherwise the map is null and this throws.
		List<String> auditablesChangedToSimpleItems = auditableToSimpleItemMapping.get(namespaceURI);
		if((auditablesChangedToSimpleItems == null) || (auditablesChangedToSimpleItems.size() == 0)){
			return false;
		}
		return auditablesChangedToSimpleItems.contains(itemTypeName);
	}

	/**
	 * Checks whether this item is supported by the migration handler that handles the a particular
	 * package URI
	 * @param handle The handle of the item to be imported
	 * @param preserveRootId Flag indicating whether a root ID
	 * should be preserved during import
	 * @return Returns true if the item should be imported
	 */
	public boolean shouldImportItem(IDynamicItemHandle handle, boolean preserveRootId) throws TeamRepositoryException {
		if (isMToMMigration()) {
			// In M to M migration no handler is consulted; only repository initialization items
			// are skipped.
			return !MigrationUtil.INSTANCE.isRepositoryInitializationItem(handle);
		}
		String nsURI = handle.getNamespaceURI();
		IMigrationHandler migrationHandler = getMigrationHandler(nsURI);
		if(migrationHandler != null){
			return migrationHandler.shouldImportItem(handle.getTypeName(), handle.getItemId().getUuidValue(), preserveRootId);
		}else{
			// Items with no selected handler are imported unchanged.
			return true;
		}
	}
	
	public boolean shouldExportItemHistory(IItem currentItem, String nsURI) throws TeamRepositoryException {
		IMigrationHandler migrationHandler = getMigrationHandler(nsURI);
		if (migrationHandler != null) {
			return migrationHandler.shouldExportItemHistory(currentItem);
		}
		return true;
	}
	
	/**
	 * Invokes the {@link IMigrationHandler#shouldExportItemState(IItem, boolean)} API
	 * on the {@link IMigrationHandler migration handler} responsible for the provided
	 * <code>nsURI</code>, if one exists.
	 * @param isCurrent indicates whether this <code>itemState</code> is the current version
	 */
	public boolean shouldExportItemState(IItem itemState, boolean isCurrent, String nsURI) throws TeamRepositoryException {
		// Outside hybrid application mode every item state is exported.
		if (!isHybridApplication()) {
			return true;
		}
		IMigrationHandler migrationHandler = getMigrationHandler(nsURI);
		if (migrationHandler != null) {
			return migrationHandler.shouldExportItemState(itemState, isCurrent);
		}
		return true;
	}

	/**
	 * Handles items for which the namespace URI was not registered.
	 * 
	 * @param dynamicItem The unknown item created from the data
	 * @param isCurrent Signifies whether we are currently dealing with the current state
	 * @throws TeamRepositoryException
	 */
	public void handleUnknownItem(IDynamicItem dynamicItem, boolean isCurrent) throws TeamRepositoryException {
		if (isMToMMigration()) {
			//Unknown items are not handled for M to M migrations
			return;
		}
		String nsURI = dynamicItem.getNamespaceURI();
		IMigrationHandler migrationHandler = getMigrationHandler(nsURI);
		if (migrationHandler != null) {
			migrationHandler.handleUnknownItem(dynamicItem, isCurrent);
		}
	}

	/**
	 * Invokes the {@link IMigrationHandler#preSave(IItem, boolean, IUnknownProperties, boolean)} API on the migration handlers registered for a particular namespace.
	 * 
	 * @param item The item to be saved after performing migrations of properties.
	 * @param isCurrent Signifies that we are currently looking at a current state, and not historic state of the item
	 * @param preserveRootId Flag to signify that we are preserving root identiy, and hence we need to preserve two IDs, else on migration the new item id should be generated and corresponding changes needs to be reflected
	 * @param unknownProperties The custom unknown properties that needs to be inserted into the item before saving it
	 * @return Returns a migrated version of the item. The method should not assume that this is the same instance as the passed in one.
	 * @throws TeamRepositoryException
	 */
	public IItem preSave(IItem item, boolean isCurrent,
			IUnknownProperties unknownProperties, boolean preserveRootId)
					throws TeamRepositoryException {
		//Only call pre-save in migration handlers when required, or for contributor records
		if (shouldCallPreSaveInMigrationHandlers(preserveRootId) || (item != null && isContributorRecord(item))) {
			if(item == null){
				return item;
			}
			String namespaceURI = item.getItemType().getNamespaceURI();
			IMigrationHandler migrationHandler = getMigrationHandler(namespaceURI);
			if (migrationHandler != null) {
				return migrationHandler.preSave(item, isCurrent, unknownProperties, preserveRootId);
			}
		}
		return item;
	}

    protected boolean isContributorRecord(IItem item) {
        // Compared by item type so contributor records always go through pre-save, even in a copy
        // of the database.
        return item.getItemType().equals(IContributorRecord.ITEM_TYPE);
    }

    /**
	 * Predicate that enables us to determine whether {@link IMigrationHandler#preSave(IItem, boolean, IUnknownProperties, boolean)} should be called on an
	 * {@link IItem} whether we're currently migrating data or not.
	 * @return <code>true</code> if migration handlers should handle every pre-save; <code>false</code> otherwise
	 */
	private boolean shouldCallPreSaveInMigrationHandlers(boolean preserveRootId) {
		// Either import flag forces handler pre-save regardless of M to M status or root-id
		// preservation.
		if(isHybridApplicationDataImportedIntoJTS()){
			return true;
		}
		else if(isApplicationDataImport()){
			return true;
		}
		else //migration handlers are skipped only for a copy of the database with preserved root ids
		{
			boolean copyOfDatabase = (isMToMMigration() && preserveRootId);
			return !copyOfDatabase;
		}
	}
		
	/**
	 * <b>Downward Migration Scenario Customized Solely For Hybrid Applications</b>
	 * <p> 
	 *    This value captures whether this operation is a <i>Hybrid Application Instance Data Import Into a Deployment
	 *    Mode</i> from the <code>hybridApplicationDataImportedIntoJTS</code> migration parameter if it is specified.
	 *    Otherwise, it defaults to <code>false</code>.
	 </p>*/
	private final boolean isHybridApplicationDataImportedIntoJTS() {
		boolean isHybridApplicationDataImportedIntoJTS;
		// Needs setMigrationParameters to have been called; unlike isHybridApplication there is no
		// null check here, so a null map throws.
		String isHybridApplicationDataImportedIntoJTSArg = migrationParameters.get("hybridApplicationDataImportedIntoJTS"); //$NON-NLS-1$
		// A missing parameter gives null, which Boolean.parseBoolean reads as false.
		isHybridApplicationDataImportedIntoJTS = Boolean.parseBoolean(isHybridApplicationDataImportedIntoJTSArg);
		return isHybridApplicationDataImportedIntoJTS;
	}
	
	/**
	 * <b>Import Application Data Customized Solely For Hybrid Application Deployments</b>
	 * <p> 
	 *    This value captures whether this operation is a <i>Hybrid Application Instance Data Import Into Hybrid Mode</i> from the migration parameters 
	 *    if it is specified.
	 </p> 
	 */
	private final boolean isApplicationDataImport() {
		boolean isApplicationHybridDataImport;
		String isApplicationHybridDataImportString = migrationParameters.get("applicationDataImport"); //$NON-NLS-1$
		isApplicationHybridDataImport = Boolean.parseBoolean(isApplicationHybridDataImportString);
		return isApplicationHybridDataImport;
	}
	
	/**
	 * Used by Hybrid Application
	 * 
	 * @return true if the is in Hybrid Application Mode , false otherwise and if no migration parameters were set
	 */
	private final boolean isHybridApplication() {		
		// With no parameters set, hybrid mode is off and hybrid-only behaviour is skipped.
		if (migrationParameters == null) {
			return false;
		}
		boolean isHybridApplication;
		String isHybridModeApplicationString = migrationParameters.get("hybridApplicationMode"); //$NON-NLS-1$
		isHybridApplication = Boolean.parseBoolean(isHybridModeApplicationString);
		return isHybridApplication;
	}

	/**
	 * Predelete processing hook master.
	 * @param handle to the item we are deleting
	 * @throws TeamRepositoryException if an exception occurs
	 */
	public void preDelete(IDynamicItemHandle handle) throws TeamRepositoryException {
		if (isMToMMigration()) {
			//Do not do anything during preDelete of M to M migrations
			return;
		}
		if(handle != null){
			String namespaceURI = handle.getNamespaceURI();
			IMigrationHandler migrationHandler = getMigrationHandler(namespaceURI);
			if(migrationHandler != null){
				migrationHandler.preDelete(handle);
			}
		}
	}

	/**
	 * Invokes the {@link IMigrationHandler#preDeferredSave(IItem, boolean, IUnknownProperties, boolean)} API on the migration handler registered for a particular
	 * namespace.
	 * 
	 * @param item Item to be saved in a deferred fashion.
	 * @param isCurrent Signifies whether we are currently saving a current state, and not a historic state
	 * @param preserveRootId Flag to signify that we are preserving root identiy, and hence we need to preserve two IDs, else on migration the new item id should be generated and corresponding changes needs to be reflected
	 * @param unknownProperties The custom unknown properties that needs to be inserted into the item before saving it
	 * @return Returns a migrated version of the item. The method should not assume that this is the same instance as the passed in one.
	 * @throws TeamRepositoryException
	 */
	public IItem preDeferredSave(IItem item, boolean isCurrent, IUnknownProperties unknownProperties, boolean preserveRootId) throws TeamRepositoryException {
		//Skip pre-deferred save for M to M migrations that preserve root ids
		if (isMToMMigration() && preserveRootId) {
			return item;
		}
		if(item != null){
			String namespaceURI = item.getItemType().getNamespaceURI();
			IMigrationHandler migrationHandler = getMigrationHandler(namespaceURI);
			if(migrationHandler != null){
				return migrationHandler.preDeferredSave(item, isCurrent, unknownProperties, preserveRootId);
			}
		}
		return item;
	}

	public void postProcessChangeEvents() {
		//Post-event processing is not run for M to M migrations
		if (isMToMMigration()) {
			return;
		}
		// Change-event post-processing goes only to the handler for the core
		// "com.ibm.team.repository" namespace.
		IMigrationHandler migrationHandler = getMigrationHandler("com.ibm.team.repository"); //$NON-NLS-1$
		if(migrationHandler != null){
			migrationHandler.postProcessChangeEvents();
		}
	}

	/**
	 * Returns the migration handler registered for a particular namespace URI. This optimized implementation uses a look up map to find
	 * the migration handler for a particular namespace <code>namespaceURI</code>.
	 * 
	 * @param namespaceURI The namespace URI for which the migration handler is registered.
	 * @return The migration handler corresponding to the current namespace URI
	 */
	public IMigrationHandler getMigrationHandler(String namespaceURI) {
		// Looks up by the URI found in the data, which is the old URI for renamed namespaces.
		return oldOrCurrentNamespaceURIToMigrationHandler.get(namespaceURI);
	}
	
	private IMigrationHandler getMigrationHandlerUsingNewNamespaceURI(String namespaceURI) {
		return namespaceURIToMigrationHandler.get(namespaceURI);
	}
	
	public IStatus preImport(EPackage ePackage) {
		IMigrationHandler migrationHandler = getMigrationHandler(ePackage);
		if (migrationHandler != null) {
			return preImport(migrationHandler, ePackage.getNsURI());
		}
		return createOKStatus(ePackage.getNsURI());		
	}
	
	private IStatus preImport(IMigrationHandler migrationHandler, String namespaceURI){
        IStatus status = null;
        // An Exception becomes an error status and is returned; an Error is rethrown; in both
        // cases the end event reports the status in finally.
        try {
            MigrationEventDispatcher.INSTANCE.fireBeginPreImport(namespaceURI);
            status = migrationHandler.preImport();
            return status;
        } catch (Exception e) {
            status = createErrorStatus(namespaceURI, e);
            return status;
        } catch (Error error) {
            status = createErrorStatus(namespaceURI, error);
            throw error;                
        } finally {
            MigrationEventDispatcher.INSTANCE.fireEndPreImport(namespaceURI, status);
        }
	}

	public IStatus preImport() {
		// The root status starts as OK, and each added child can raise its severity.
		MultiStatus multiStatus = new MultiStatus("com.ibm.team.repository", IStatus.OK, "", null); //$NON-NLS-1$ //$NON-NLS-2$
		// Every bridge handler runs even when an earlier one fails with an Exception.
		for (IMigrationHandler bridgeMigrationHandler: bridgeMigrationHandlers){
			IStatus status = null;
		    try {
		    	MigrationEventDispatcher.INSTANCE.fireBeginBridgePreImport(bridgeMigrationHandler);
		        status = bridgeMigrationHandler.preImport();
		        multiStatus.add(status);
		    } catch (Exception e) {
		        status = constructErrorRunningPreImportHandlerStatus(bridgeMigrationHandler,e);
		        multiStatus.add(status);
		    } catch (Error error) {
		        status = constructErrorRunningPreImportHandlerStatus(bridgeMigrationHandler, error);
		        multiStatus.add(status);
				throw error;                
		    } finally {
		    	MigrationEventDispatcher.INSTANCE.fireEndBridgePreImport(bridgeMigrationHandler, status);
		    }
		}	
		return multiStatus;
	}

	private IStatus constructErrorRunningPreImportHandlerStatus(IMigrationHandler handler, Throwable e) {
		String pattern = Messages.getServerString(ERROR_RUNNING_PRE_IMPORT_HANDLER);
		String message = NLS.bind(pattern, handler.getName());
		return new Status(IStatus.ERROR, RepoServiceBundleActivator.getBundleSymbolicName(), message, e);
	}

	public void postImport(EPackage ePackage, boolean preserveRootId) {
		IMigrationHandler migrationHandler = getMigrationHandler(ePackage);
		if (migrationHandler != null) {
			postImport(migrationHandler, ePackage.getNsURI(), preserveRootId);
		}
	}
	
	private void postImport(IMigrationHandler migrationHandler, String namespaceURI, boolean preserveRootId){
	    IStatus status = null;
        try {
            MigrationEventDispatcher.INSTANCE.fireBeginPostImport(namespaceURI);
            status = migrationHandler.postImport(preserveRootId);
        } catch (Exception e) {
            //Catch exception and report it through the end event
            status = constructPostImportHandlerErrorStatus(namespaceURI, e);
        } catch (Error error) {
            //Report the error through the end event and re-throw it
            status = constructPostImportHandlerErrorStatus(namespaceURI, error);
            throw error;                
        } finally {
            MigrationEventDispatcher.INSTANCE.fireEndPostImport(namespaceURI, status);
        }
	}
	
	/**
	 * Returns the new namespace URI that corresponds to the old namespace URI. This method <b>must</b> be invoked only when 
	 * the old namespace URI is provided. Otherwise, null will be returned.
	 * @param oldNamespaceURI The old namespace URI
	 * @return the new namespace URI
	 */
	public String getNewNamespaceURI(String oldNamespaceURI) {
		// M to M migrations keep namespaces unchanged, so the given URI is already current.
		if (isMToMMigration()) {
			return oldNamespaceURI;
		}
		// Only selected handlers are searched; an unregistered old URI returns null.
		for (Iterator<IMigrationHandler> itr = namespaceURIToMigrationHandler.values().iterator(); itr.hasNext();) {
			IMigrationHandler migrationHandler = itr.next();
			String oldNamespaceURIFromMigrationHandler = migrationHandler.getOldNamespaceURI();
			if ((oldNamespaceURIFromMigrationHandler != null) && oldNamespaceURIFromMigrationHandler.equals(oldNamespaceURI)) {
				return migrationHandler.getNamespaceURI();
			}
		}
		return null;
	}
	
	/**
	 * Collects the delayed packages of all registered migration handlers.
	 * @return the delayed packages, or an empty list if two handlers delay the same package
	 */
	public List<String> getAllDelayedPackages() {
		List<String> delayedPackages = new ArrayList<String>(0);
		List<IMigrationHandler> handlers = ItemMigrationHandlerRegistry.INSTANCE.getMigrationHandlers();
		// Reads every registered handler, not only the selected ones, and unlike the other
		// registry readers has no null check on the list.
		for (Iterator<IMigrationHandler> itr = handlers.iterator(); itr.hasNext();) {
			IMigrationHandler handler = itr.next();
			List<String> thisHandlerDelayedPackages = handler.getDelayedPackages();
			for (Iterator<String> pitr = thisHandlerDelayedPackages.iterator(); pitr.hasNext();) {
				String delayedPackage = pitr.next();
				// Each package may be delayed by only one handler; a duplicate drops all delays
				// for the run, and the conflict is reported as an event rather than thrown.
				if (delayedPackages.contains(delayedPackage)) {
					//Another handler has already declared that this package be delayed, so report
					//a conflict
					String pattern = "Multiple migration handlers, including \"{0}\", have identified that the package \"{1}\" be delayed until the end of the import."; //$NON-NLS-1$
					String message = NLS.bind(pattern, handler.getName(), delayedPackage);
					MigrationEventDispatcher.INSTANCE.fireErrorMigrationHandlersConflict(message);
					return Collections.emptyList();
				}
				delayedPackages.add(delayedPackage);
			}
		}
		return delayedPackages;
	}
	
	/**
	 * Returns the {@link IMigrationHandler} for the specified {@link EPackage}
	 * @param ePackage
	 * @return the {@link IMigrationHandler} for the specified {@link EPackage}
	 * @throws IllegalArgumentException If the specified <code>ePackage</code> is <code>null</code>
	 */
	private IMigrationHandler getMigrationHandler(EPackage ePackage){
		if(ePackage == null){
			throw new IllegalArgumentException(Messages.getServerString(PACKAGE_MUST_NOT_BE_NULL));
		}
		//Use the current namespace URI from the package to obtain the migration handler
		String packageURI = ePackage.getNsURI();
		// An EPackage carries the current namespace URI, so the current-URI map is used here, not
		// the old-or-current one.
		return getMigrationHandlerUsingNewNamespaceURI(packageURI);
	}
	
	public void postImport(boolean preserveRootId) {
		for(IMigrationHandler bridgeMigrationHandler: bridgeMigrationHandlers) {
			IStatus status = null;
			try {
				MigrationEventDispatcher.INSTANCE.fireBeginBridgePostImport(bridgeMigrationHandler);
				status = bridgeMigrationHandler.postImport(preserveRootId);
			} catch (Exception e) {
				status = constructPostImportHandlerErrorStatusForBridgeHandler(bridgeMigrationHandler.getName(), e);
			} catch (Error error) {
				status = constructPostImportHandlerErrorStatusForBridgeHandler(bridgeMigrationHandler.getName(), error);
				throw error;
			} finally {
				MigrationEventDispatcher.INSTANCE.fireEndBridgePostImport(bridgeMigrationHandler, status);
			}
		}
	}
	
	public void postAddTablesForBridgeHandlers() {
	    for (IMigrationHandler bridgeMigrationHandler: bridgeMigrationHandlers){
            // Bridge handlers have no namespace, so their name stands in for it in the events and
            // error status.
            doPostAddTables(bridgeMigrationHandler, bridgeMigrationHandler.getName());
	    }
	}

    public void postAddTables(EPackage ePackage) {
        IMigrationHandler migrationHandler = getMigrationHandler(ePackage);
        if (null != migrationHandler) {
            doPostAddTables(migrationHandler, ePackage.getNsURI());
        }
    }

    private void doPostAddTables(IMigrationHandler migrationHandler, String nsURI) {
        IStatus status = null;
        try {
            MigrationEventDispatcher.INSTANCE.fireBeginPostAddTables(nsURI);
            status = migrationHandler.postAddTables();
        } catch (Exception e) {
            // Catch exception and report it through the end event
            status = constructPostImportHandlerErrorStatus(nsURI, e);
        } catch (Error error) {
            // Report the error through the end event and re-throw it
            status = constructPostImportHandlerErrorStatus(nsURI, error);
            throw error;
        } finally {
            MigrationEventDispatcher.INSTANCE.fireEndPostAddTables(nsURI, status);
        }
    }
	
	/**
	 * Constructs an error status from the throwable for the given bridge migration handler
	 * @param name The name of the bridge migration handler
	 * @param throwable The throwable for which the error status is constructed
	 * @return Returns the appropriately constructed error status
	 */
	private IStatus constructPostImportHandlerErrorStatusForBridgeHandler(String name,Throwable throwable){
		String pattern = Messages.getServerString(ERROR_RUNNING_POST_IMPORT_HANDLER);
		String message = NLS.bind(pattern, name);
		return new Status(IStatus.ERROR, RepoServiceBundleActivator.getBundleSymbolicName(), message, throwable);
   }
	
	/**
	 * Constructs an error status from the throwable for the post import handler for the given namespace 
	 * @param namespaceURI The namespace URI for which the error occurred
	 * @param throwable The throwable for which the error status is constructed
	 * @return Returns the appropriately constructed error status
	 */
	private IStatus constructPostImportHandlerErrorStatus(String namespaceURI, Throwable throwable){
		String pattern = Messages.getServerString(ERROR_RUNNING_POST_IMPORT_HANDLER_FOR_NAMESPACE);
		String message = NLS.bind(pattern, namespaceURI);
		return new Status(IStatus.ERROR, RepoServiceBundleActivator.getBundleSymbolicName(), message, throwable);
   }

	/**
	 * Calls the IDataMigrationHandler implementation in order to handle any data migration
	 * for a component.
	 * 
	 * @param componentId the component to import data for/into
	 * @param exportedFileName The name of the zip file containing the exported data.
	 * @param inputStream the InputStream containing the exported data zip archive.
	 * @throws TeamRepositoryException
	 */
	public void importData(String componentId, String exportedFileName, InputStream inputStream)  throws TeamRepositoryException{
		try {
			MigrationEventDispatcher.INSTANCE.fireBeginImportingData(componentId, exportedFileName);
			// Handlers are fetched from the registry by component id, not from the list built
			// during initialization.
			IDataMigrationHandler dataMigrationHandler = DataMigrationHandlerRegistry.INSTANCE.getDataMigrationHandler(componentId);
			if(dataMigrationHandler == null) {
				// A missing handler is reported as an error or a warning event but never thrown;
				// the end event still fires from finally.
				fireDataMigrationHandlerForComponentNotPresentError(componentId, exportedFileName);
				return;
			}
			dataMigrationHandler.importData(inputStream);
		}
		finally {
			MigrationEventDispatcher.INSTANCE.fireEndImportingData(componentId, exportedFileName);
		}
	}

	/**
	 * Handles the scenario when exported instance data is present for a component but the component 
     * data migration handler does not exist for the components
	 * @param componentId the component id
	 * @param exportedFileName the name of the exported file for the component
	 */
	private void fireDataMigrationHandlerForComponentNotPresentError(String componentId, String exportedFileName) {
		boolean throwErrorWhenDataMigrationIsNotPresent = shouldThrowErrorWhenDataMigrationHandlerIsNotPresent(componentId);
		if(throwErrorWhenDataMigrationIsNotPresent){
			//Fire error that data migration handler is not present
			MigrationEventDispatcher.INSTANCE.fireDataMigrationHandlerForComponentNotPresentError(componentId, exportedFileName);
		}else{
			//Component is configured to not throw errors, just inform that data migration handler is not present
			MigrationEventDispatcher.INSTANCE.fireDataMigrationHandlerForComponentNotPresentWarn(componentId, exportedFileName);
		}
	}

	/**
	 * Returns true if an error should be thrown when data migration handler is not present for the given component
	 * @param componentId the component id
	 * @return Returns true if an error should be thrown when data migration handler is not present for the given component
	 */
	private boolean shouldThrowErrorWhenDataMigrationHandlerIsNotPresent(String componentId) {
		//Check if error should be thrown when DataMigrationHandler is not present for a component
		String ignoreDataMigrationHandlerString = System.getProperty(IGNORE_DATA_MIGRATION_HANDLER_NOT_PRESENT_FOR_COMPONENTS, null);
		if(ignoreDataMigrationHandlerString == null){
			//Absent property, throw error
			return true;
		}
		// Tokens are split only on ';' with no trimming, so "a; b" yields " b", which never
		// matches a component; matching is case-insensitive.
		StringTokenizer tokenizer = new StringTokenizer(ignoreDataMigrationHandlerString, ";"); //$NON-NLS-1$
		// For example, a value of ";;" holds no tokens and so keeps the error.
		if(tokenizer.countTokens() == 0){
			//No tokens found, throw error
			return true;
		}		
		while(tokenizer.hasMoreTokens()){
			String token = tokenizer.nextToken();
			if(token.equalsIgnoreCase(componentId)){
				//Component found in ignore list, do not throw error
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Sets the migration parameters for each of the migration handlers created
	 * @param migrationParameters The migration parameters and their respective values
	 */
	@SuppressWarnings("unchecked")
	public void setMigrationParameters(Map<String, String> migrationParameters) {
		//clone the migration parameter
		this.migrationParameters = new HashMap<String, String>(migrationParameters.size() * 2 + 1);
		// The dispatcher keeps its own copy, but handlers below are given the caller's map itself.
		this.migrationParameters.putAll(migrationParameters);
		//Namespaces are actually associated to specific migration handlers
		for (Iterator<IMigrationHandler> itr = namespaceURIToMigrationHandler.values().iterator(); itr.hasNext();) {
			IMigrationHandler migrationHandler = itr.next();
			migrationHandler.setMigrationParameters(migrationParameters);
		}
		//Bridge migration handlers are not associated to any particular namespace, so invoke setMigrationParameters() on them
		for(Iterator<IMigrationHandler> itr = bridgeMigrationHandlers.iterator(); itr.hasNext();){
			IMigrationHandler migrationHandler = itr.next();
			migrationHandler.setMigrationParameters(migrationParameters);
		}
		//Data migration handlers are not associated to any particular namespace, so invoke setMigrationParameters() on them
		for(Iterator<IDataMigrationHandler> itr = dataMigrationHandlers.iterator(); itr.hasNext();){
			IDataMigrationHandler migrationHandler = itr.next();
			migrationHandler.setMigrationParameters(migrationParameters);
		}
	}

    public boolean doesPreAddTablesMigrationHandlerExist(EPackage pkg) {
        IPreAddTablesMigrationHandler handler = PreAddTablesMigrationHandlerRegistry.INSTANCE.getMigrationHandlerForPackageUri(pkg.getNsURI());
        if (null != handler)
            return true;
        return false;
    }
    
    public String getAddTablesConfirmationMessage(EPackage pkg, String oldVersion, String newVersion) throws TeamRepositoryException {
        IPreAddTablesMigrationHandler handler = PreAddTablesMigrationHandlerRegistry.INSTANCE
                .getMigrationHandlerForPackageUri(pkg.getNsURI());
        if (null == handler) { return null; }
        // The versions are set on the shared registry handler before the message is built, since
        // the message depends on them.
        handler.setOldVersion(oldVersion);
        handler.setNewVersion(newVersion);
        return handler.getAddTablesConfirmationMessage();
    }
	
	/**
	 * A convenience method to create error status
	 * @param namespaceURI The namespace URI used as the plug-in ID
	 * @param t The throwable corresponding to the error.
	 * @return The error status
	 */
	private IStatus createErrorStatus(String namespaceURI, Throwable t){
		// The namespace URI is used as the status plug-in id, unlike the other error statuses,
		// which use the bundle's symbolic name.
		return new Status(IStatus.ERROR, namespaceURI, Messages.getServerString(ERROR_RUNNING_PRE_IMPORT), t);
	}
	
	/**
	 * Constructs an OK status
	 * @param namespaceURI The namespace URI
	 * @return the OK status
	 */
	private IStatus createOKStatus(String namespaceURI) {
		return new Status(IStatus.OK, namespaceURI, ""); //$NON-NLS-1$
	}
}
