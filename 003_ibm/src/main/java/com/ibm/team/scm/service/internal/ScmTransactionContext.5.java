package com.ibm.team.scm.service.internal;
import com.ibm.team.projectmove.service.IProjectMoveProgressService;
import com.ibm.team.projectmove.util.ProjectMoveInProgressException;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto2.WorkspaceComponentState;
import com.ibm.team.scm.service.internal.db.metadata.DBProviderUtil;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ConfigurationProxy;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.IConfigurationProxy;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.osgi.util.NLS;

public class ScmTransactionContext extends RepositoryTransactionContext {

    private final IScmDataMediator scmMediator;

    /**
     * Keyed by configuration item id.
     */
    private final Map<UUID, ConfigurationProxy> configurationProxies = new HashMap<UUID, ConfigurationProxy>();

    /**
     * New configurations whose save is deferred.
     */
    private final Map<UUID, ConfigurationHandle> configurationProxiesToSaveLater = new HashMap<UUID, ConfigurationHandle>();

    /**
     * Looked up by history graph node hash in getConfigForHistoryGraphNode. A duplicate key on
     * save removes the hash.
     */
    private final Map<String, ConfigurationHandle> historyGraphNodeHashesOrComponentIdsToCachedConfig = new HashMap<String, ConfigurationHandle>();

    /**
     * A key with a null value marks an item deleted in the transaction.
     */
    private final Map<IItemType, Map<UUID, IItem>> itemsModifiedInTransaction;

    /**
     * A key with a null value marks an item deleted in this context. This map takes precedence
     * over itemsModifiedInTransaction in lookups.
     */
    private final Map<IItemType, Map<UUID, IItem>> itemsModifiedInContext;

    /**
     * Holds items whose save doCreateNew or doSaveModified deferred, keyed by item id.
     */
    private Map<UUID, Item> itemsToBeHandledForHGN;

    private final IItemType configurationType;

    private final Map<UUID, TimeCheck> timesToCheck;

    private final IAbstractScmService serviceCalled;

    // key is the history graph node hash
    // entries are pending, not committed yet to DB
    private final Map<String, HistoryGraphNode> newGraphNodes = new HashMap<String, HistoryGraphNode>();
    /**
     * Keyed by component entry id. These are filled by processComponentEntries and not yet
     * committed.
     */
    private final Map<UUID, HistoricEntry> historicEntriesToSave = new HashMap<UUID, HistoricEntry>();
    // source workspace component state of the last operation, keyed by component entry id
    private final Map<UUID, WorkspaceComponentState> operationSourceCache = new HashMap<UUID, WorkspaceComponentState>();

    /**
     * Remaps component entries to their history graph nodes and prepares the
     * HistoricEntry objects to be saved in the DB.
     */
    private void processComponentEntries() throws TeamRepositoryException {
        // remap componentEntries and gather some HistoryGraphNodes already in DB 
        Map<UUID, String> toFetch = new HashMap<UUID, String>();
        for (IItem item : itemsToBeHandledForHGN.values()) {
            if (item instanceof ComponentEntry) {
                ComponentEntry entry = (ComponentEntry)item;
                String historyGraphNodeHashIdentifier = entry.getHistoryGraphNode();
                if (historyGraphNodeHashIdentifier != null) {
                    // A partial hash refers to a node created in this transaction. It is replaced
                    // by the node's final hash, and the change history is repointed only when it
                    // names a different node.
                    if (HistoryGraphUtil.checkNonEmptyAndNonFullHash(historyGraphNodeHashIdentifier)) {
                        HistoryGraphNode historyGraphNode = newGraphNodes.get(historyGraphNodeHashIdentifier);
                        entry.setHistoryGraphNode(historyGraphNode.getHashIdentifier());
                        if (!entry.getChangehistory().getItemId().equals(historyGraphNode.getId())) {
                            ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
                            chh.setItemId(historyGraphNode.getId());
                            entry.setChangehistory(chh);
                        }
                    } else if (newGraphNodes.containsKey(historyGraphNodeHashIdentifier)){  
                        // full hash of a pending node: the node may already exist in the DB, so look it up later
                        toFetch.put(entry.getItemId(), historyGraphNodeHashIdentifier);
                    }
                }
            }
        }
        // fetch the nodes that already exist in the DB
        Map<String, HistoryGraphNode> nodeMap = Collections.emptyMap();
        if (toFetch.size() > 0) {
            List<HistoryGraphNode> existing = getScmMediator().getExistingGraphNodes(toFetch.values());
            if (existing != null && !existing.isEmpty()) {
                nodeMap = new HashMap<String, HistoryGraphNode>();
                for (HistoryGraphNode historyGraphNode : existing) {
                    nodeMap.put(historyGraphNode.getHashIdentifier(), historyGraphNode);
                }
            }
        }

        // prepare for long-term archival
        for (IItem item : itemsToBeHandledForHGN.values()) {
            if (item instanceof ComponentEntry) {
                ComponentEntry entry = (ComponentEntry)item;
                // if changehistory could not be set, do it now
                if (toFetch.containsKey(item.getItemId())) {
                    HistoryGraphNode node = nodeMap.get(entry.getHistoryGraphNode());
                    // If the node is not in the database, the entry keeps the change history it
                    // already has.
                    if (node != null) {
                        ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
                        chh.setItemId(node.getId());
                        entry.setChangehistory(chh);
                    }
                }
                Baseline basis = null;
                HistoryGraphNode basisNode = null;
                // Basis operations need the basis baseline and its node. The copy modified in this
                // transaction is preferred, then the stored one. The node is taken from the
                // pending nodes first, then from the database.
                if (HistoricEntry.isBasisOperation(entry.getLastOperation())) {
                    basis = (Baseline)itemsToBeHandledForHGN.get(entry.getBasis().getItemId());
                    if (basis == null) {
                        // basis was not modified here, fetch it
                        basis = fetchLatest(entry.getBasis());
                    }
                    basisNode = newGraphNodes.get(basis.getHistoryGraphNode());
                    // basis may also exist in DB already
                    if (basisNode == null) {
                        basisNode = fetchHistoryGraphNode(basis.getHistoryGraphNode());
                    }
                }
                HistoricEntry e = HistoricEntry.createHistoricEntry(entry, basis, basisNode, HistoricEntry.toKind(entry.getLastOperation()));
                // fill in the operation source if one was cached
                WorkspaceComponentState state = operationSourceCache.get(entry.getItemId());
                if (state != null) {
                    e.setOperationSource(state);
                }
                // There is one historic entry per component entry id. A later entry for the same
                // id replaces the earlier one.
                historicEntriesToSave.put(entry.getItemId(), e);
            }
        }
    }

    /**
     * Handle remapping of changes to HistoryGraphNodeHashIdentifier that happened before the commit
     */
    private void updateConfiguration(Configuration configuration) throws TeamRepositoryException {
        // prepare for long-term archival
        String historyGraphNodeHashIdentifier = configuration.getHistoryGraphNode();
        // Only partial hashes are remapped. A change history that is already set is kept, and only
        // a missing one is created from the node.
        if (historyGraphNodeHashIdentifier != null && HistoryGraphUtil.checkNonEmptyAndNonFullHash(historyGraphNodeHashIdentifier)) {
            HistoryGraphNode historyGraphNode = newGraphNodes.get(historyGraphNodeHashIdentifier);
            if (historyGraphNode != null) {
                configuration.setHistoryGraphNode(historyGraphNode.getHashIdentifier());
                if (configuration.getChangeHistory() == null) {
                    configuration.setChangeHistory(ScmFactory.eINSTANCE.createChangeHistoryHandle());
                    configuration.getChangeHistory().setItemId(historyGraphNode.getId());
                }
            }
        }
    }

    private void saveConfigurationInNewTransaction(final ConfigurationProxy cp, final Configuration config, 
            final IInternalTransactionService txnSvc, final IRepositoryItemService itemSvc, final IMappingService mapSvc, 
            final IComponentMetadataProviderManagerService cmpms, final IReadOnlyModeProvider romp, final Map<UUID, Set<UUID>> depGraph) 
    throws TeamRepositoryException {
        try {
            txnSvc.runInNewTransaction(false, new ITransactionRunnable<Object>() {
                @Override
                public Object run() throws TeamRepositoryException {
                    // The inner runInTransaction supplies the mediator bound to the new
                    // transaction. That mediator backs the ScmDataMediator, so lookups during
                    // applyChanges see this transaction's writes.
                    return txnSvc.runInTransaction(false, new IRepositoryRunnable<Object>() {
                        @Override
                        public Object run(IRepositoryDataMediator mediator) throws TeamRepositoryException {
                            RdbRepositoryDataMediator rrdm = (RdbRepositoryDataMediator)mediator;
                            // create a new mediator using the current transaction connection
                            // to avoid losing uncommitted changes when looking something up.
                            ScmDataMediator scmDataMediator = new ScmDataMediator(rrdm, mapSvc, cmpms, romp);
                            // do the work for realz
                            cp.applyChanges(scmDataMediator);
                            config.setModified(getTransactionTime());
                            config.setModifiedBy(getLoggedInContributorHandle());
                            config.setOverridesConfiguration(cp.getOverrides());
                            config.setHistoryGraphNode(cp.getHistoryNodeHash());
                            config.setChangeHistory(ScmFactory.eINSTANCE.createChangeHistoryHandle());
                            config.getChangeHistory().setItemId(cp.getHistoryNodeId());
                            config.setNumSelections(cp.numSelections(scmDataMediator));
                            config.setBaseConfiguration(cp.getBase());
                            config.setNumSelectionsInBase(cp.numSelectionsInBase(scmDataMediator));
                            // updateConfiguration runs after the history graph node hash is set
                            // from the proxy, so a partial hash is remapped to the final one
                            // before the save.
                            updateConfiguration(config);
                            itemSvc.saveItemInTxn(config);
                            // drop the cached copy so later lookups see the configuration as saved here
                            rrdm.invalidateCachedItemAfterTxn(config);
                            return null;
                        }
                    });
                }
            });
        } catch (InternalRepositoryException e) {
            // a duplicate key on save means the history graph node is already connected to another
            // configuration in the database; rework the proxies based off of that configuration.
            boolean duplicateKey = false;
            // The unwrapping expects exactly this chain: InternalRepositoryException, then
            // TeamRepositoryException, then InternalRepositoryException, then SQLException. Any
            // other shape leaves duplicateKey false, and the exception is rethrown.
            Throwable cause = e.getCause();
            if (cause instanceof TeamRepositoryException) {
                cause = cause.getCause();
                if (cause instanceof InternalRepositoryException) {
                    cause = cause.getCause();
                    if (cause instanceof SQLException) {
                        duplicateKey = DBProviderUtil.isDuplicateKeyError(cmpms.getDbProvider(), (SQLException)cause);
                    }
                }
            }
            if (!duplicateKey) {
                throw e;
            }
            // redo the proxy the database now has for its configuration and propagate the changes to successors
            historyGraphNodeHashesOrComponentIdsToCachedConfig.remove(cp.getHistoryNodeHash());
            Set<UUID> succ = depGraph.get(config.getItemId());
            if (succ != null) {
                ConfigurationProxy newP = null;
                for (UUID id : succ) {
                    ConfigurationProxy sp = configurationProxies.get(id);
                    // Only successors whose predecessor to save is the configuration that failed
                    // are reworked. Other successors keep their proxies.
                    if (config.sameItemId(sp.getPredecessorToSave())) {
                        // The replacement proxy is built once and shared by every affected
                        // successor.
                        if (newP == null) {
                            // finalize the proxy of the stored configuration and apply its changes
                            ConfigurationHandle ch = getConfigForHistoryGraphNode(cp.getHistoryNodeHash());
                            newP = lookupConfigurationProxy(ch);
                            newP.finalizeUpdates(getScmMediator());
                            ConfigurationHandle newPPred = newP.getPredecessorToSave();
                            // The stored configuration's own predecessor is finalized and applied
                            // before the stored configuration, so its changes are in the mediator
                            // first.
                            if (newPPred != null) {
                                ConfigurationProxy newPP = lookupConfigurationProxy(newPPred);
                                newPP.finalizeUpdates(getScmMediator());
                                newPP.applyChanges(getScmMediator());
                            }
                            newP.applyChanges(getScmMediator());
                        }
                        sp.reFinalizeUpdates(getScmMediator(), newP);
                    }
                }
            }
            // A duplicate key is absorbed here. The caller carries on as if the save worked, with
            // the affected successors now rebased on the configuration the database already holds.
            return;
        }
    }

    private void protectProjectMove() throws TeamRepositoryException {
    	IProjectMoveProgressService moveProgressService = (IProjectMoveProgressService) serviceCalled.getService(IProjectMoveProgressService.class);
    	// When no project move is in progress, the commit skips the owner checks entirely.
    	if (! moveProgressService.isProjectMoveInProgress()) return;
    	
    	// Keying by component item id collapses components reached from several items into one
    	// lookup.
    	HashMap<UUID, IComponentHandle> referencedComponents = new HashMap<UUID, IComponentHandle>();

    	// go over component entries, adding their components
    	IItemType componentEntryType = IItemType.IRegistry.INSTANCE.getItemType(ScmPackage.eINSTANCE.getComponentEntry().getName(), "com.ibm.team.scm");
		for (ComponentEntry wce : (List<ComponentEntry>) fetchLatestOrDeletedForType(componentEntryType)) {
			referencedComponents.put(wce.getComponent().getItemId(), wce.getComponent());
		}
		// go over components, adding them
		for (IComponentHandle comp : (List<IComponentHandle>) fetchLatestOrDeletedForType(IComponent.ITEM_TYPE)) {
			referencedComponents.put(comp.getItemId(), comp);
		}
		// go over component owners, adding their components
    	IItemType componentOwnerType = IItemType.IRegistry.INSTANCE.getItemType(ScmPackage.eINSTANCE.getComponentOwner().getName(), "com.ibm.team.scm");
		for (ComponentOwner owner : (List<ComponentOwner>) fetchLatestOrDeletedForType(componentOwnerType)) {
			referencedComponents.put(owner.getComponent().getItemId(), owner.getComponent());
		}
		// go over baseline sets, collecting the components their baselines point to
		for (IBaselineSet set : (List<IBaselineSet>) fetchLatestOrDeletedForType(IBaselineSet.ITEM_TYPE)) {
			List<BaselineHandle> baselineHandles = set.getBaselines();
			List<Baseline> baselines = fetchLatest(baselineHandles);
			for (Baseline bl : baselines) {
				IComponentHandle comp = bl.getComponent();
				referencedComponents.put(comp.getItemId(), comp);
			}
		}
		// go over baselines, collecting their components
		for (IBaseline bl : (List<IBaseline>) fetchLatestOrDeletedForType(IBaseline.ITEM_TYPE)) {
			IComponentHandle comp = bl.getComponent();
			referencedComponents.put(comp.getItemId(), comp);
		}
		// go over changesets, collecting their components
		for (IChangeSet cs : (List<IChangeSet>) fetchLatestOrDeletedForType(IChangeSet.ITEM_TYPE)) {
			IComponentHandle comp = cs.getComponent();
			referencedComponents.put(comp.getItemId(), comp);
		}

		// With no referenced components there are no owner records to check.
		if (referencedComponents.isEmpty()) return;
		
		IComponentHandle[] comps = new IComponentHandle[referencedComponents.size()];
		int i=0;
		for (IComponentHandle comp : referencedComponents.values()) {
			comps[i++] = comp;
		}
		// find all the owner records for components referenced from all the elements in the transitive list of items above
		List<ComponentOwnerHandle> owners = ComponentUtils.findOwners(comps, this);
		// collect uuids of moved projects
		List<IItemHandle> projectItems = moveProgressService.getProjectsMoved();
		Set<UUID> projectUuids = new HashSet<UUID>();
		for (IItemHandle handle : projectItems) {
			projectUuids.add(handle.getItemId());
		}
		// check each owner record to see if it's one of the ones being moved
		// we look at both the one in the working copy and the one in the repository
		for (ComponentOwnerHandle item : owners) {
			try {
				ComponentOwner currentRec = (ComponentOwner) fetchCurrent(item);
				if (projectUuids.contains(currentRec.getOwner().getItemId())) {
					throw new ProjectMoveInProgressException(Messages.getString("ScmTransactionContext.1")); //$NON-NLS-1$
				}
			} catch (ItemNotFoundException e) {
				// deleted item - view the workspace copy of it
			}
			ComponentOwner ownerRec = (ComponentOwner) lookupModifiedItem(item);
			if (ownerRec != null && projectUuids.contains(ownerRec.getOwner().getItemId())) {
				throw new ProjectMoveInProgressException(Messages.getString("ScmTransactionContext.1")); //$NON-NLS-1$
			}
		}		
	}

	private List fetchLatestOrDeletedForType(IItemType type) throws TeamRepositoryException {
		Set entrySet = getItemsModifiedInContext(type).entrySet();
		ArrayList toReturn = new ArrayList(entrySet.size());
		for (Iterator<Map.Entry<UUID, ? extends IItemHandle>> it = entrySet.iterator(); it.hasNext();) {
			Map.Entry<UUID, ? extends IItemHandle> entry = it.next();
			// A null map value marks an item deleted in this context. It is read from the
			// repository through a handle built from the id alone.
			if (entry.getValue() == null) {
				IItemHandle handle = type.createItemHandle(entry.getKey(), null);
				toReturn.add(fetchCurrent(handle, true));
			} else {
				toReturn.add(fetchLatest(entry.getValue()));
			}
		}
		return toReturn;
	}

	public void saveDesc(ConfigurationsToSaveDescriptor desc) throws TeamRepositoryException {
		// now push into the mediator which caches the changes
		for (ConfigurationProxy cp : desc.proxiesToSave) {
			cp.applyChanges(getScmMediator());
		}
		// now save the configurations
		RdbRepositoryDataMediator rrdm = ((RdbRepositoryDataMediator) getMediator());
		// configsToSave must be in the same order as proxiesToSave and at least as long. A shorter
		// list throws NoSuchElementException partway through the saves.
		Iterator<Configuration> it = desc.configsToSave.iterator();
		for (IConfigurationProxy cp : desc.proxiesToSave) {
			Configuration cfg = it.next();
			cfg.setModified(getTransactionTime());
			cfg.setModifiedBy(getLoggedInContributorHandle());
			cfg.setOverridesConfiguration(cp.getOverrides());
			cfg.setNumSelections(cp.numSelections(getScmMediator()));
			cfg.setBaseConfiguration(cp.getBase());
			cfg.setNumSelectionsInBase(cp.numSelectionsInBase(getScmMediator()));
			cfg.setHistoryGraphNode(cp.getHistoryNodeHash());
			cfg.setChangeHistory(ScmFactory.eINSTANCE.createChangeHistoryHandle());
			cfg.getChangeHistory().setItemId(cp.getHistoryNodeId());
			repositoryItemService().saveItemInTxn(cfg);
			// drop the mediator's cached copy of the saved configuration
			rrdm.invalidateCachedItemAfterTxn(cfg);
		}

	}

	public void cacheConfigurationForFrozenEra(ConfigurationHandle config) {
		// only new configurations with a known proxy can have their save deferred
		ConfigurationProxy proxy = configurationProxies.get(config.getItemId());
		// Only configurations with a known proxy that is new are accepted. Anything else throws
		// IllegalArgumentException.
		if (proxy == null) {
			throw new IllegalArgumentException();
		}
		if (proxy.isNew()) {
			configurationProxiesToSaveLater.put(config.getItemId(), config);
		} else {
			throw new IllegalArgumentException();
		}
	}

	public ConfigurationHandle getConfigForHistoryGraphNode(String historyGraphNodeHash) throws TeamRepositoryException {
		long startTime = System.currentTimeMillis();
		try {
			ConfigurationHandle cfgHandle = historyGraphNodeHashesOrComponentIdsToCachedConfig.get(historyGraphNodeHash);
			// A cached hash returns the handle only while a proxy can still be looked up for it.
			// Otherwise the result is null without a database query.
			if (cfgHandle != null) {
				ConfigurationProxy proxy = lookupConfigurationProxy(cfgHandle); 
				if (proxy != null) {
					return cfgHandle;
				} else {
					return null;
				}
			}
			Configuration config = scmMediator.getConfigForHistoryGraphNode(historyGraphNodeHash);
			if (config == null) {
				return null;
			}
			// Changes in this context are checked before changes in the transaction, so the
			// context copy wins. A key present with a null value marks a deleted configuration.
			Map<UUID, IItem> modified = itemsModifiedInContext.get(configurationType);
			if (modified != null) {
				Configuration cfg = (Configuration)modified.get(config.getItemId());
				if (cfg != null) {
					// The call is kept for its side effect of registering a proxy for the returned
					// configuration.
					getConfigurationProxyFor(cfg);
					return cfg;
				}
				if (modified.containsKey(config.getItemId())) {
					IllegalStateException ise = new IllegalStateException("The configuration has already been deleted");
					getLog().error(LogMessageUtil.getISEMessage(), ise);
					throw ise;
				}
			}
			modified = itemsModifiedInTransaction.get(configurationType);
			if (modified != null) {
				Configuration cfg = (Configuration)modified.get(config.getItemId());
				if (cfg != null) {
					getConfigurationProxyFor(cfg);
					return cfg;
				}
				if (modified.containsKey(config.getItemId())) {
					IllegalStateException ise = new IllegalStateException("The configuration has already been deleted");
					getLog().error(LogMessageUtil.getISEMessage(), ise);
					throw ise;
				}
			}
			// Call this to set up the configuration proxy for this configuration.
			getConfigurationProxyFor(config);
			return config;
		} finally {
			// The timing is traced on every exit, including early returns and exceptions.
			if (isTraceEnabled()) {
				trace(NLS.bind("Retrieving configuration for node {0} took {1} ms.", historyGraphNodeHash, System.currentTimeMillis() - startTime)); //$NON-NLS-1$ 
			}
		}
	}

	/**
	 * Called when we prepare to save an item.
	 * 
	 * @param item
	 * @return true if we should continue saving the item
	 */
	protected boolean doCreateNew(Item item) throws TeamRepositoryException {
		// Returning false defers the save. Inactive change sets, baselines, component entries and
		// new configurations are written later with the history graph nodes.
		if (item instanceof ChangeSet) {
			ChangeSet cs = (ChangeSet) item;
			// we save active changesets; the rest are handled with the history graph nodes
			if (cs.isActive()) {
				return true;
			} else {
				itemsToBeHandledForHGN.put(item.getItemId(), item);
				return false;
			}
		} else if (item instanceof Baseline ||
				   item instanceof ComponentEntry) {
			itemsToBeHandledForHGN.put(item.getItemId(), item);
			return false;
		} else if (item instanceof Configuration) {
			itemsToBeHandledForHGN.put(item.getItemId(), item);
			return false;
		} else {
			// Items saved directly are no longer checked for modification time.
			timesToCheck.remove(item.getItemId());
			return true;
		}
	}

	/**
	 * Called when we save a modified item.
	 * 
	 * @param item
	 * @return true if we should continue saving the item
	 */
	protected boolean doSaveModified(Item item) throws TeamRepositoryException {
		if (item instanceof ChangeSet) {
			ChangeSet cs = (ChangeSet) item;
			// we save active changesets; the rest are handled with the history graph nodes
			if (cs.isActive()) {
				return true;
			} else {
				itemsToBeHandledForHGN.put(item.getItemId(), item);
				return false;
			}
		} else if (item instanceof Baseline ||
			   	   item instanceof ComponentEntry) {
			itemsToBeHandledForHGN.put(item.getItemId(), item);
			return false;
		} else {
			timesToCheck.remove(item.getItemId());
			return true;
		}
	}

	public Workspace createWorkspace() {
		Workspace item = (Workspace) IWorkspace.ITEM_TYPE.createItem();
		// The workspace is registered with this context as a new item before it is returned.
		addNewInitializedItem(item);
		return item;
	}

}
