package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;
import com.ibm.team.scm.common.ICustomAttribute;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.HierarchyBaseline;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.service.internal.caches.ICachePropertiesService;
import com.ibm.team.scm.service.internal.db.metadata.DBProviderUtil;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.migration.ComponentEntryOperationMigration;
import com.ibm.team.scm.service.internal.tasks.IInternalScmService;
import com.ibm.team.scm.service.internal.utils.ConfigurationProxy;
import com.ibm.team.scm.service.internal.utils.IConfigurationProxy;
import com.ibm.team.scm.service.internal.utils.PartialConfiguration;
import com.ibm.team.scm.service.internal.utils.PartialConfigurationPool;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.osgi.util.NLS;

/**
 * Transaction context for SCM work. It caches configuration proxies by item id and tracks the
 * items changed in the transaction and in this context. It also precomputes the table and column
 * names used for row locking and lookups.
 */
public class ScmTransactionContext extends RepositoryTransactionContext {
	private final IRdbRepositoryDataMediator txMediator;
	private final IScmDataMediator scmMediator;
	// map configuration itemId to the basis+selection for this Configuration.  Note:  do not key on handle since could be multiple
	// instances of same ConfigurationHandle in use (for example, representing last and next in a projection, but same configuration data)
	private final Map<UUID, ConfigurationProxy> configurationProxies = new HashMap<UUID, ConfigurationProxy>();
    /**
     * The key is either a history graph node hash or a component entry item id string. Each put
     * replaces the earlier configuration for that key, so the most recently created or loaded one
     * wins.
     */
    private final Map<String, ConfigurationHandle> historyGraphNodeHashesOrComponentIdsToCachedConfig = new HashMap<String, ConfigurationHandle>();
	private final PartialConfigurationPool partialConfigs;
	/**
	 * These maps are keyed by item type, then by item id. The transaction map holds the changes
	 * pending when the context was created; the context map holds changes made through this
	 * context.
	 */
	private final Map<IItemType, Map<UUID, IItem>>itemsModifiedInTransaction;
	private final Map<IItemType, Map<UUID, IItem>>pastStatesProducedInTransaction;
	private final Map<IItemType, Map<UUID, IItem>>itemsModifiedInContext;
	private int fakeGraphNodesCounter;

	private final IItemType configurationType;

	private final Map<UUID, TimeCheck> timesToCheck;
	private final Map<UUID, IVersionableIdentifier> versionIds;
	private final Map<UUID, ICustomAttribute> customAttributes;
	private final Map<UUID, HierarchyBaseline> hierarchyBaselines;
	private final Map<UUID, Map<UUID,IVersionableIdentifier>> stateIds;

	// RDB mapping data
	private final String COMPONENT_ENTRY_ITEM_ID_COL;
	private final String COMPONENT_ENTRY_COMPONENT_COL;
	private final String COMPONENT_ENTRY_WORKSPACE_COL;
	private final String COMPONENT_ENTRY_HISTORY_GRAPH_NODE_COL;
	private final String COMPONENT_ENTRY_TABLE;
	private final String WORKSPACE_ITEM_ID_COL;
	private final String WORKSPACE_TABLE;
	private final String CHANGE_SET_TABLE;
	private final String CHANGE_SET_ITEM_ID_COL;
	private final String COMPONENT_TABLE;
	private final String COMPONENT_ITEM_ID_COL;
	private final String CONTRIBUTOR_RECORD_IDENTITIES_TABLE;
	private final String CONTRIBUTOR_RECORD_IDENTITIES_ID_COL;
	private final String CONTRIBUTOR_SUSPEND_RECORD_TABLE;
	private final String CONTRIBUTOR_SUSPEND_RECORD_ITEM_ID_COL;
	private final String VERSION_IDENTIFIERS_ITEM_ID_COL;
	private final String VERSION_IDENTIFIERS_REPOSITORY_ID_COL;
	private final String VERSION_IDENTIFIERS_TABLE;

	// If true, set the transaction isolation level to a higher level to lock rows
	private final boolean needsIsolationLevelChangeForLocking;
	// If true, locking is done by exexuting an SQL lock statement on the required rows
	private final boolean needsLockStatementToLock;
	// If true, locking is done by locking a whole table
	private final boolean lockingPerTable;
	// Cleared once the component entry operation migration is known to be unnecessary
	private static volatile boolean operationMigrationRequired = true;
	
	/**
	 * This builds the logger name
	 * "scm_trace.com.ibm.team.scm.service.internal.ScmTransactionContext.fetch".
	 */
	private static final String TRACING_FETCH = new StringBuilder("scm_trace.").append(ScmTransactionContext.class.getName()).append(".fetch").toString();
    private int tracingThreshold = -1;
    private final IAbstractScmService serviceCalled;

	/**
	 * The isRetry flag marks a repeated attempt and triggers a cache clear. With isReadOnly set,
	 * reads stay allowed even when the server is in read-only mode.
	 */
	public ScmTransactionContext(ContributorHandle user, IRepositoryDataMediator mediator, boolean isReadOnly, boolean isRetry, IAbstractScmService service) throws TeamRepositoryException {
		super(user,service.getRepositoryItemServiceForScm(), (IPermissionService)service.getService(IPermissionService.class), isReadOnly);
		txMediator = (IRdbRepositoryDataMediator)mediator;
		serviceCalled = service;
		IMappingService mappingService = service(IMappingService.class);
		IComponentMetadataProviderManagerService cmpms = service(IComponentMetadataProviderManagerService.class);
		// A read-only context always allows reads. Otherwise writes are checked against the
		// server's read-only mode service.
		scmMediator = new ScmDataMediator(txMediator, mappingService, cmpms, isReadOnly ? IReadOnlyModeProvider.FACTORY.forReadAccess(): IReadOnlyModeProvider.FACTORY.forReadOnlyModeService(service(IReadOnlyModeService.class)));
		partialConfigs = new PartialConfigurationPool(getLog());
		// navigation by ID to ComponentEntry is very common, so precompute:
		ScmPackage pkg = ScmPackage.eINSTANCE;
		RepositoryPackage rpkg = RepositoryPackage.eINSTANCE;
		IItemType ceType = ItemUtil.itemTypeFor(pkg.getComponentEntry());
		// Each path leads from the item type through features to one column. For example,
		// ComponentEntry, then component, then itemId gives the column holding the component's id.
		COMPONENT_ENTRY_ITEM_ID_COL = mappingService.getColumnDbNameForPath(ceType, new EStructuralFeature[]{rpkg.getItemHandle_ItemId()});
		COMPONENT_ENTRY_COMPONENT_COL = mappingService.getColumnDbNameForPath(ceType, new EStructuralFeature[]{pkg.getComponentEntry_Component(), rpkg.getItemHandle_ItemId()});
		COMPONENT_ENTRY_WORKSPACE_COL = mappingService.getColumnDbNameForPath(ceType, new EStructuralFeature[]{pkg.getComponentEntry_Workspace(), rpkg.getItemHandle_ItemId()});
		COMPONENT_ENTRY_HISTORY_GRAPH_NODE_COL = mappingService.getColumnDbNameForPath(ceType, new EStructuralFeature[]{pkg.getComponentEntry_HistoryGraphNode()});
		COMPONENT_ENTRY_TABLE = mappingService.getTableMapFor(ceType).getQualifiedName();
		IItemType wType = ItemUtil.itemTypeFor(pkg.getWorkspace());
		configurationType = ItemUtil.itemTypeFor(pkg.getConfiguration());
		WORKSPACE_ITEM_ID_COL = mappingService.getColumnDbNameForPath(wType, new EStructuralFeature[]{rpkg.getItemHandle_ItemId()});
		WORKSPACE_TABLE = mappingService.getTableMapFor(wType).getQualifiedName();
		IItemType cSetType = ItemUtil.itemTypeFor(pkg.getChangeSet());
		CHANGE_SET_TABLE = mappingService.getTableMapFor(cSetType).getQualifiedName();
		CHANGE_SET_ITEM_ID_COL = mappingService.getColumnDbNameForPath(cSetType, new EStructuralFeature[]{rpkg.getItemHandle_ItemId()});
		IItemType componentType = ItemUtil.itemTypeFor(pkg.getComponent());
		COMPONENT_TABLE = mappingService.getTableMapFor(componentType).getQualifiedName();
		COMPONENT_ITEM_ID_COL = mappingService.getColumnDbNameForPath(componentType, new EStructuralFeature[]{rpkg.getItemHandle_ItemId()});
		IItemType crType = ItemUtil.itemTypeFor(rpkg.getContributorRecord());
		ItemTableMap crTable = mappingService.getTableMapFor(crType);
		TableMap identityTableMap = crTable.getFeatureMap(rpkg.getContributorRecord_Identities()).getTableMap();
		CONTRIBUTOR_RECORD_IDENTITIES_TABLE  = identityTableMap.getTable().getQualifiedName();
		// Only the first column mapped for the identity id is used, so that feature is expected to
		// map to exactly one column.
		CONTRIBUTOR_RECORD_IDENTITIES_ID_COL = ((ColumnMap) identityTableMap.getFeatureMap(rpkg.getContributorIdentity_Id()).getColumnMaps().iterator().next()).getDbName();
		IItemType csrType = ItemUtil.itemTypeFor(pkg.getContributorSCMRecord());
		CONTRIBUTOR_SUSPEND_RECORD_TABLE = mappingService.getTableMapFor(csrType).getQualifiedName();
		CONTRIBUTOR_SUSPEND_RECORD_ITEM_ID_COL = mappingService.getColumnDbNameForPath(csrType, new EStructuralFeature[]{rpkg.getItemHandle_ItemId()});
		// The version identifiers table is looked up by name in the SCM schema rather than through
		// an item type mapping.
		Schema schema = cmpms.getSchema("com.ibm.team.scm");
		Table table = schema.getTable("VERSION_IDENTIFIERS");
		VERSION_IDENTIFIERS_TABLE = table.getQualifiedName();
		VERSION_IDENTIFIERS_ITEM_ID_COL = table.getColumnName("ITEM_ID");
		VERSION_IDENTIFIERS_REPOSITORY_ID_COL = table.getColumnName("REPOSITORY_ID");
		itemsModifiedInTransaction= new HashMap<IItemType, Map<UUID, IItem>>();
		itemsModifiedInContext= new HashMap<IItemType, Map<UUID, IItem>>();
		pastStatesProducedInTransaction= new HashMap<IItemType, Map<UUID, IItem>>();
		// This seeds the maps with changes already pending in the transaction. Latest states and
		// deletions are locked and counted as modified; older states go to the past-state map
		// only.
		mediator.visitPendingChanges(new IRepositoryDataMediator.PendingChangesVisitor() {
			public void acceptDelete(IItemHandle handle) {
				addToModifiedDeletion(handle,itemsModifiedInTransaction, false);
	            addLock(handle);
			}
			public void acceptState(IItem state, boolean isLatest) {
				if(isLatest) {
					addToModified(state,itemsModifiedInTransaction);
					if (state instanceof Configuration) {
					    Configuration cfg = (Configuration) state;
					    // A pending configuration becomes the cached configuration for its history
					    // node, so later lookups see the uncommitted state.
					    historyGraphNodeHashesOrComponentIdsToCachedConfig.put(cfg.getHistoryGraphNode(), cfg);
					}
		            addLock(state);
				} else {
					addToPastStates(state,pastStatesProducedInTransaction);
				}
			}
		});
		timesToCheck = new HashMap<UUID, TimeCheck>();
		versionIds = new HashMap<UUID, IVersionableIdentifier>();
		this.stateIds = new HashMap<UUID, Map<UUID,IVersionableIdentifier>>();
		customAttributes = new HashMap<UUID, ICustomAttribute>();
		hierarchyBaselines = new HashMap<UUID, HierarchyBaseline>();
		// The provider kind alone selects the locking strategy, and these three flags stay fixed
		// for the life of the context.
		int kind = DBProviderUtil.getKind(txMediator.getProvider());
		needsIsolationLevelChangeForLocking = DBProviderUtil.isDB2(kind) || kind == 6;
		needsLockStatementToLock = DBProviderUtil.isDB2(kind) && kind != 2;
		lockingPerTable = (kind == 5);
		fakeGraphNodesCounter = 0;

	    // The threshold stays -1 unless trace logging is enabled for this category when the
	    // context is built.
	    Log log = LogFactory.getLog(TRACING_FETCH);
        if (log.isTraceEnabled()) {
            tracingThreshold = service(IInternalScmService.class).getTracingThreshold();
        }
        // The flag is static and only checked while true. Once one context finds the migration
        // unnecessary, later contexts in this process skip the check.
        if (operationMigrationRequired) {
        	IPersistentMappingService persistentMapping;
			try {
				persistentMapping = (IPersistentMappingService) OsgiServicesManager.INSTANCE.getService(IPersistentMappingService.class, null);
			} catch (TeamServiceRegistryException e) {
				throw new TeamRepositoryException(e);
			}
			operationMigrationRequired = ComponentEntryOperationMigration.migrationRequired(persistentMapping, mediator);
        }
        // A retry clears the SCM caches for the current transaction status before any other work
        // in the retried transaction.
        if (isRetry) {
            ICachePropertiesService cps = service(ICachePropertiesService.class);
            cps.clearCaches(service(IInternalTransactionService.class).getCurrentTransactionStatus());
        }
	}

	public IScmDataMediator getScmMediator() {
		return scmMediator;
	}

	public IRepositoryDataMediator getMediator() {
		return txMediator;
	}

	/**
	 * A missing proxy is built and cached by getConfigurationProxyFor, so repeated lookups return
	 * the same proxy.
	 */
	private ConfigurationProxy lookupConfigurationProxy(ConfigurationHandle config) throws TeamRepositoryException {
		ConfigurationProxy proxy = configurationProxies.get(config.getItemId());
		if (proxy == null) {
			proxy = retrieveConfigurationProxy(config);
		}
		return proxy;
	}

	// prefer the configuration as modified in this context or transaction, otherwise read it from the database
	private ConfigurationProxy retrieveConfigurationProxy(ConfigurationHandle config) throws TeamRepositoryException {
		Configuration cfg;
		Map<UUID, IItem> modified = itemsModifiedInContext.get(configurationType);
		if (modified != null) {
			cfg = (Configuration)modified.get(config.getItemId());
			if (cfg != null) {
				return getConfigurationProxyFor(cfg);
			} else if (modified.containsKey(config.getItemId())){
				// marked deleted in this context
				IllegalStateException ise = new IllegalStateException("The configuration has already been deleted");
				getLog().error(LogMessageUtil.getISEMessage(), ise); 
				throw ise;
			}
		}

		modified = itemsModifiedInTransaction.get(configurationType);
		if (modified != null) {
			cfg = (Configuration)modified.get(config.getItemId());
			if (cfg != null) {
				return getConfigurationProxyFor(cfg);
			} else if (modified.containsKey(config.getItemId())){
				// marked deleted in this transaction
				IllegalStateException ise = new IllegalStateException("The configuration has already been deleted");
				getLog().error(LogMessageUtil.getISEMessage(), ise); 
				throw ise;
			}
		}
		return getConfigurationProxyFor(scmMediator.retrieveConfigurationPrimary(config));
	}

    /**
     * This builds the proxy for a stored configuration and caches it under the item ids involved.
     * The base and overrides partial configurations are sized by the selection counts recorded on
     * the configuration.
     */
    private ConfigurationProxy getConfigurationProxyFor(Configuration cfg)
            throws InternalRepositoryException {
        ConfigurationHandle baseHandle = cfg.getBaseConfiguration();
        PartialConfiguration base;
        if (baseHandle == null) {
        	base = null;
        } else {
        	base = partialConfigs.getPartialConfiguration(baseHandle, cfg.getNumSelectionsInBase());
			// The base proxy is only added when absent. It has no history node, and it must never
			// replace a fuller proxy already cached for that item.
			if (!configurationProxies.containsKey(baseHandle.getItemId())) {
				ConfigurationProxy baseProxy = ConfigurationProxy.forExistingConfiguration(null, base, null, null);
				configurationProxies.put(baseHandle.getItemId(), baseProxy);
			}
        }
		// A configuration whose overrides handle names a different item is layered on top of that
		// item's proxy; one that overrides itself is read directly from its own stored state.
		boolean fullyOverridden = !cfg.sameItemId(cfg.getOverridesConfiguration());
		// The proxy for the overridden configuration is reused when already cached, so several
		// configurations overriding the same one share a single proxy.
		ConfigurationProxy proxy = configurationProxies.get(cfg.getOverridesConfiguration().getItemId());
		if (proxy == null) {
			ConfigurationHandle ovrHandle;
			String nodeHash; UUID nodeId;
			if (fullyOverridden) {
			    ovrHandle = cfg.getOverridesConfiguration();
			    nodeHash = null;
			    nodeId = null;
			}
			else
			{
                // The state handle ties the partial configuration to this exact stored state
                // rather than to the latest one.
                ovrHandle = (ConfigurationHandle)cfg.getStateHandle();
                nodeHash = cfg.getHistoryGraphNode();
                nodeId = cfg.getChangeHistory().getItemId();
			}
			PartialConfiguration overrides = partialConfigs.getPartialConfiguration(ovrHandle, cfg.getNumSelections());
        	proxy = ConfigurationProxy.forExistingConfiguration(base, overrides, nodeHash, nodeId);
			configurationProxies.put(ovrHandle.getItemId(), proxy);
			if (nodeHash != null)
			    historyGraphNodeHashesOrComponentIdsToCachedConfig.put(nodeHash, ovrHandle);
		}
		if (!fullyOverridden) {
			return proxy;
		}
		// Make new ConfigurationProxy overriding the old one
        proxy = ConfigurationProxy.forExistingConfiguration(proxy, cfg, cfg.getHistoryGraphNode(),cfg.getChangeHistory().getItemId(), getScmMediator());
		configurationProxies.put(cfg.getItemId(),proxy);
        historyGraphNodeHashesOrComponentIdsToCachedConfig.put(cfg.getHistoryGraphNode(), cfg);
		return proxy;
	}
	
	public Configuration createConfiguration(String nodeHash, boolean knownToBeSane) throws TeamRepositoryException {
		HistoryGraphNode hgn = fetchHistoryGraphNode(nodeHash);
		return createConfiguration(hgn, knownToBeSane);
	}

	public Configuration createConfiguration(HistoryGraphNode graphNode, boolean knownToBeSane) throws TeamRepositoryException {
		// Remote nodes are rejected; configurations can only be built for local history nodes.
		if (isRemote(graphNode)) {
			throw new IllegalArgumentException();
		}
		Configuration emptyConfiguration = ScmFactory.eINSTANCE.createConfiguration();
		initAndAddNewItem(emptyConfiguration);
		String nodeHash = graphNode.getHashIdentifier();
		ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
		chh.setItemId(graphNode.getId());
		emptyConfiguration.setHistoryGraphNode(nodeHash);
		emptyConfiguration.setChangeHistory(chh);
		// The new empty configuration is registered both under its own item id and under its node
		// hash, replacing any earlier configuration cached for that hash.
		ConfigurationProxy cp = ConfigurationProxy.forNewEmptyConfiguration(emptyConfiguration, nodeHash, chh.getItemId(), knownToBeSane);
		configurationProxies.put(emptyConfiguration.getItemId(), cp);
        historyGraphNodeHashesOrComponentIdsToCachedConfig.put(nodeHash, emptyConfiguration);
		return emptyConfiguration;
	}
	
	public Configuration createConfiguration(ComponentEntry componentEntry, ConfigurationHandle cloneFrom, boolean mayFormBasis, boolean knownToBeSane)
			throws TeamRepositoryException {
		if (isRemote(componentEntry)) {
			throw new IllegalArgumentException();
		}
		// The component entry's id string takes the place of a node hash, so the same cache serves
		// both kinds of key.
		String componentEntryId = componentEntry.getItemId().getUuidValue();
		ChangeHistoryHandle chh = componentEntry.getChangehistory();
		return createConfiguration(componentEntryId, chh, cloneFrom, mayFormBasis, knownToBeSane);
	}

    public Configuration createConfiguration(String graphNodeHash, ConfigurationHandle cloneFrom, boolean mayFormBasis, boolean knownToBeSane)
            throws TeamRepositoryException {
        HistoryGraphNode graphNode = fetchHistoryGraphNode(graphNodeHash);
        if (isRemote(graphNode)) {
            throw new IllegalArgumentException();
        }
        ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
        chh.setItemId(graphNode.getId());
        return createConfiguration(graphNodeHash, chh, cloneFrom, mayFormBasis, knownToBeSane);
    }

	/**
	 * This creates a new configuration that starts empty and takes the contents of cloneFrom. It
	 * is registered like an empty one, and cloneFrom must not have been deleted in this context or
	 * transaction.
	 */
	public Configuration createConfiguration(String nodeHashOrComponentEntryId, ChangeHistoryHandle historyHandle, ConfigurationHandle cloneFrom, boolean mayFormBasis, boolean knownToBeSane)
			throws TeamRepositoryException {
        long startTime = System.currentTimeMillis();
        try {
    		Configuration cloneConfiguration = ScmFactory.eINSTANCE.createConfiguration();
    		initAndAddNewItem(cloneConfiguration);
    		cloneConfiguration.setHistoryGraphNode(nodeHashOrComponentEntryId);
    		cloneConfiguration.setChangeHistory(historyHandle);
    		ConfigurationProxy basis = lookupConfigurationProxy(cloneFrom);
    		// start empty and overwrite with cloneFrom below
    		ConfigurationProxy cp = ConfigurationProxy.forNewEmptyConfiguration(cloneConfiguration, nodeHashOrComponentEntryId, historyHandle.getItemId(), knownToBeSane);
    		cp.overwrite(basis, mayFormBasis, getScmMediator());
    		configurationProxies.put(cloneConfiguration.getItemId(), cp);
            historyGraphNodeHashesOrComponentIdsToCachedConfig.put(nodeHashOrComponentEntryId, cloneConfiguration);
    		return cloneConfiguration;
        } finally {
            if (isTraceEnabled())
                trace(NLS.bind("Creating cloned configuration for node {0} took {1} ms.", nodeHashOrComponentEntryId, Long.valueOf(System.currentTimeMillis() - startTime)));
        }
	}

	/**
	 * Both configurations are resolved before anything is changed. If either has been deleted in
	 * this context or transaction, an IllegalStateException is thrown first.
	 */
	public void overwriteConfiguration(ConfigurationHandle config, ConfigurationHandle overwriteWith, boolean mayFormBasis) throws TeamRepositoryException {
	    ConfigurationProxy basis = lookupConfigurationProxy(overwriteWith);
		IConfigurationProxy cp = lookupConfigurationProxy(config);
		cp.overwrite(basis, mayFormBasis, getScmMediator());
	}

}
