package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.LockTimeoutException;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.ContributorSCMRecord;
import com.ibm.team.scm.common.internal.ContributorSCMRecordHandle;
import com.ibm.team.scm.common.internal.CrossComponentLink;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.WorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.LiveDataCollection;
import com.ibm.team.scm.common.internal.dto.LiveEraWrapper;
import com.ibm.team.scm.common.internal.dto.LiveWorkspaceData;
import com.ibm.team.scm.common.internal.dto2.HistoryGraphNodeDTO;
import com.ibm.team.scm.service.internal.db.metadata.CacheQueryContext;
import com.ibm.team.scm.service.internal.db.metadata.ScmVerticalMetadataProvider2;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.replication.ReplicationUtil;
import com.ibm.team.scm.service.internal.utils.ConfigurationProxy;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.IConfigurationProxy;

import java.lang.reflect.UndeclaredThrowableException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;

public class ScmTransactionContext extends RepositoryTransactionContext {

	private final IRdbRepositoryDataMediator txMediator;

    private final Map<UUID, ConfigurationProxy> configurationProxies = new HashMap<>();

    private final Set<String> lockedItems = new HashSet<>();
 
    private final Map<IItemType, Map<UUID, IItem>> itemsModifiedInTransaction;
    private final Map<IItemType, Map<UUID, IItem>> pastStatesProducedInTransaction; // non-current past states of items modified in this transaction.
    private final Map<IItemType, Map<UUID, IItem>> itemsModifiedInContext;
    
    private final IItemType configurationType;
    private final Map<UUID, TimeCheck> timesToCheck;

    private final String COMPONENT_TABLE;
    private final String COMPONENT_ITEM_ID_COL;
    
    private final IAbstractScmService serviceCalled;
    private final Map<String, HistoryGraphNode> newGraphNodes = new HashMap<>();
	
    /**
     * Map<stream id, Map<component id, Map<versionable id, versionable handle>>>
     */
    private final Map<UUID, Map<UUID, Map<UUID, IVersionableHandle>>> locksToReleaseInTxn = new HashMap<>();
    
    /**
     * These variables are used to hold data for  
     * remote replication
     */
    private final Map<UUID, ComponentEntry> remoteEntries = new HashMap<>();
    private final Map<String, HistoryGraphNode> remoteGraphNodes = new HashMap<>();
    private final Map<UUID, Workspace> remoteWorkspaces = new HashMap<>();
    private final Map<UUID, ChangeSet> remoteChangeSets = new HashMap<>();
    private final Map<UUID, BaselineSet> remoteBaselineSets = new HashMap<>();
    
    /**
     * Locks the given components, skipping those already locked in this context.
     */
    private void lockComponentsForBaselines(Collection<IComponentHandle> componentsToLock, final Collection<IComponentHandle> componentsLocked) 
    	throws TeamRepositoryException {
    	
    	if ((componentsToLock == null) || componentsToLock.isEmpty())
    		return;
    	
    	// When nothing is locked yet, filtering is skipped and every component is passed to
    	// ItemLock.
    	if (! lockedItems.isEmpty()) {
            // trim off the components already locked.
            List<IComponentHandle> toLock = new ArrayList<>(componentsToLock.size());
            for (IComponentHandle h : componentsToLock) {
            	// Components locked earlier in this context are not locked again. They are still
            	// reported in componentsLocked, so the caller sees the full set.
            	if (lockedItems.contains(h.getItemId().getUuidValue())) {
            		if (componentsLocked != null)
            			componentsLocked.add(h);
            	} else {
            		toLock.add(h);
            	}
            }
            componentsToLock = toLock;
    	}
        if (! componentsToLock.isEmpty()) {
            // IN-clause batches are limited by the query service's parameter maximum. Each
            // acquired id goes into lockedItems, so later calls skip it.
            ItemLock<IComponentHandle> itemLock = new ItemLock<IComponentHandle>(txMediator, componentsToLock, ((IScmQueryService) service(IScmQueryService.class)).getMaxParmForInOperation(), getLog()) {
                protected void handleLockAquired(UUID id) {
                    lockedItems.add(id.getUuidValue());
                    if (componentsLocked != null) {
						IComponentHandle handle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(id, null);
                    	componentsLocked.add(handle);
                    }
                }

                protected String getTableName() {
                    return COMPONENT_TABLE;
                }

                protected String getItemIdColumnName() {
                    return COMPONENT_ITEM_ID_COL;
                }
            };
            itemLock.lock();
        }
    }

    /**
     * Only these four handle kinds are recorded, all in the same id set as components. Other
     * handles are ignored.
     */
    protected void addLock(IItemHandle h) {
    	if (h instanceof ComponentEntryHandle) {
        	lockedItems.add(h.getItemId().getUuidValue());
        } else if (h instanceof WorkspaceHandle) {
        	lockedItems.add(h.getItemId().getUuidValue());
        } else if (h instanceof ContributorSCMRecordHandle) {
        	lockedItems.add(h.getItemId().getUuidValue());
        } else if (h instanceof ChangeSetHandle) {
        	lockedItems.add(h.getItemId().getUuidValue());
        }
    }
    
    protected void addNewInitializedItem(ManagedItem item) {
        super.addNewInitializedItem(item);
        item.setContextId(IContext.APPLICATION_MANAGED);
        addToModified(item, itemsModifiedInContext);
        // A new item counts as locked by this context, so later lock requests for it are skipped.
        addLock(item);
    }

    public void removeFromCache(IItemHandle handle) {
        super.removeFromCache(handle);
    }

    public void forgetNewItem(IItemHandle item) throws TeamRepositoryException {
        super.forgetNewItem(item);
        // Forgetting a new item records it as a deletion in this context's modified map.
        addToModifiedDeletion(item, itemsModifiedInContext, true);
    }

    public void checkCancelled(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	ScmProgressMonitor.checkCancelled(((IRepositoryItemService)serviceCalled.getService(IRepositoryItemService.class)), monitor);
    }
    
    /**
     * Get the items modified in this transaction: either in this context or in another context during this transaction.
     * @param type representing a type of Item modified during this transaction.
     * @return a map of item id to IItemHandle. Not all items have ItemImpl cached.
     * Not guaranteed to return a "stable" view.
     * <p>
     * Returns all items of a given type modified during this transaction
     * including any within this context which may not have been committed. If no
     * item of the type has been modified then returns an empty map.
     *
     */
    public Map<UUID, ? extends IItemHandle> getModifiedItems(IItemType type) {
		Map<UUID, ? extends IItemHandle> context = getItemsModifiedInContext(type);
    	Map<UUID, IItem> modified = itemsModifiedInTransaction.get(type);
    	if (modified == null)
    		return context;
    	else if (context.isEmpty()) {
    		return Collections.unmodifiableMap(modified);
    	} else {
            // The capacity is the combined size divided by the default load factor, so both putAll
            // calls fit without a rehash. For example, 30 + 45 entries give 100. Context entries
            // are added last, so they win over transaction entries with the same id.
            Map<UUID, IItemHandle> inContext = new HashMap<>(
                    (int) ((context.size() + modified.size()) / 0.75));
    		inContext.putAll(modified);
    		inContext.putAll(context);
    		// This branch returns a new merged copy. The other branches return views of the live
    		// maps.
    		return inContext;
    	}
    }
    
    
    public Collection<HistoryGraphNode> getNewHistoryGraphNodes() {
        // This returns a live view of the node map, not a copy.
        return newGraphNodes.values();
    }
    
    /**
     * @param type the ItemType one is interested in.
     * @return a map of item id to the non-current states produced in this transaction. Not guaranteed to return a stable view.
     */
    public Map<UUID, ? extends IItemHandle> getNonCurrentStatesInTransaction(IItemType type) {
    	Map<UUID, IItem> map = pastStatesProducedInTransaction.get(type);
    	// A type with no past states yields an empty map. Otherwise the internal mutable map
    	// itself is returned.
    	if (map == null)
    		return Collections.EMPTY_MAP;
    	else
    		return map;
    }
    
    /**
     * Get the items modified in this context. Empty if none.
     * 
     * @param type
     *            the ItemType one is interested in.
     * @return a map of item id to IItemHandle
     */
    public Map<UUID, ? extends IItemHandle> getItemsModifiedInContext(IItemType type) {
    	// This is an identity comparison. Configuration changes live in the proxies as well as in
    	// itemsModifiedInContext, so both are merged into a new map.
    	if (type == configurationType) {
    		Map<UUID, IItemHandle> result = new HashMap<>((int) (configurationProxies.size() / 0.75));
    		Map<UUID, IItem> modified = itemsModifiedInContext.get(type);
    		if (modified != null)
    			result.putAll(modified);
    		for (IConfigurationProxy cp : configurationProxies.values()) {
				// Only proxies that are new or changed are reported. Their bare handle replaces
				// any stored item with the same id.
				if (cp.hasChanges() || cp.isNew())
					result.put(cp.getConfiguration().getItemId(), type.createItemHandle(cp.getConfiguration().getItemId(), null));
			}
    		return result;
    	} else {
    		Map<UUID, IItem> modified = itemsModifiedInContext.get(type);
    		if (modified == null)
    			return Collections.emptyMap();
    		else
    			return Collections.unmodifiableMap(modified);
    	}
    }
    
    public Timestamp getTransactionTime() {
    	return super.getTransactionTime();
    }

    private boolean isModifiedInContext(IItemHandle h) {
        // An item counts as modified in this context if a modified copy exists or it has been
        // deleted.
        if (lookupModifiedItem(h) == null && !isDeleted(h)) {
            return false;
        }
        return true;
    }
    
    public void addWorkspaceTimeDependency(IWorkspace ws) {
    	// Workspaces from remote live data cannot carry a time dependency. Asking for one throws
    	// IllegalArgumentException.
    	if (remoteWorkspaces.containsKey(ws.getItemId())) {
    		throw new IllegalArgumentException("Cannot add time dependency upon remote workspace");
    	}
    	long time = ((Workspace) ws).getTime();
    	// Time checks are keyed by item id. A later dependency on the same id updates the existing
    	// check, unless the item was modified in this context, where its stored time would not
    	// apply.
    	TimeCheck tc = timesToCheck.get(ws.getItemId());
    	if (tc == null) {
    		tc = new TimeCheck(TimeCheck.Type.WORKSPACE, ws, time, getLog());
    		timesToCheck.put(ws.getItemId(), tc);
    	} else if (!isModifiedInContext(ws)) {
    		tc.updateType(TimeCheck.Type.WORKSPACE, time);
    	}
    }

    public void addChangeHistoryTimeDependency(ComponentEntry ce) {
    	if (remoteEntries.containsKey(ce.getItemId())) {
    		throw new IllegalArgumentException("Cannot add time dependency upon remote component entries");
    	}
    	long time = ce.getChangeHistoryState();
    	// A component entry's change history and configuration dependencies share one TimeCheck
    	// per entry id.
    	TimeCheck tc = timesToCheck.get(ce.getItemId());
    	if (tc == null) {
    		tc = new TimeCheck(TimeCheck.Type.CHANGE_HISTORY, ce, time, getLog());
    		timesToCheck.put(ce.getItemId(), tc);
    	} else if (!isModifiedInContext(ce)) {
    		tc.updateType(TimeCheck.Type.CHANGE_HISTORY, time);
    	}
    }

    public void addConfigurationTimeDependency(ComponentEntry ce) {
    	if (remoteEntries.containsKey(ce.getItemId())) {
    		throw new IllegalArgumentException("Cannot add time dependency upon remote component entries");
    	}
    	long time = ce.getConfigurationState();
    	TimeCheck tc = timesToCheck.get(ce.getItemId());
    	if (tc == null) {
    		tc = new TimeCheck(TimeCheck.Type.CONFIGURATION, ce, time, getLog());
    		timesToCheck.put(ce.getItemId(), tc);
    	} else if (!isModifiedInContext(ce)) {
    		tc.updateType(TimeCheck.Type.CONFIGURATION, time);
    	}
    }
    
    public boolean validateTimes() throws TeamRepositoryException {
    	// items modified in this context are not checked against the repository
    	List<IItemHandle> toFetch = new ArrayList<>(timesToCheck.size());
    	for (TimeCheck c : timesToCheck.values()) {
    		if (!isModifiedInContext(c.handle)) {
    			toFetch.add(c.handle);
    		}
    	}
    	// Handles are fetched in batches of at most 2048. For example, 5000 handles give fetches
    	// of 2048, 2048 and 904. The first missing item or failed check returns false without
    	// fetching the rest.
    	for (int i = 0; i < toFetch.size(); i += 2048) {
			List<IItemHandle> subList = toFetch.subList(i, Math.min(toFetch.size(), i + 2048));
			IItem[] items = repositoryItemService().fetchItems(subList.toArray(new IItemHandle[subList.size()]), IRepositoryItemService.COMPLETE);
	    	for (int j = 0; j < items.length; j++) {
	    		IItem it = items[j];
	    		// A null entry means the item could not be fetched, and that counts as a changed
	    		// time.
	    		if (it == null)
	    			return false;
	    		// Every fetched item was requested from a TimeCheck handle, so its id is assumed
	    		// to be a key of timesToCheck.
	    		TimeCheck c = timesToCheck.get(it.getItemId());
	            if (! c.check(it))
	            	return false;
			}
    	}
    	return true;
    }
    
    /**
     * Cached copies of the checked items are evicted, so later reads fetch the current repository
     * state.
     */
    public void clearTimes() {
    	for (TimeCheck c : timesToCheck.values()) {
			removeFromCache(c.handle);
		}
    	timesToCheck.clear();
    }

    public ContributorSCMRecordHandle getContributorSCMRecordForAuthenticatedContributor() {
    	try {
        	UUID loggedInContributorId = getLoggedInContributor().getItemId();
            return getContributorRecord(loggedInContributorId);
    	} catch(TeamRepositoryException tre) {
            // The checked failure is logged and rethrown unchecked, because callers of this getter
            // do not declare TeamRepositoryException.
            IllegalStateException ise = new IllegalStateException(tre);
            getLog().error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }
    }

    private ContributorSCMRecordHandle getContributorRecord(UUID loggedInContributorId) throws IllegalStateException {
        try {
            // Look for the contributor record among the items modified in this transaction
            Map<UUID, ? extends IItemHandle> pending = getModifiedItems(ItemUtil.itemTypeFor(ScmPackage.eINSTANCE.getContributorSCMRecord()));
            for (IItemHandle i : pending.values()) {
                // Null values in the pending map are skipped. Only full records are compared by
                // contributor.
                if (i != null) {
                	ContributorSCMRecord csr = (ContributorSCMRecord) i;
                	if (csr.getContributor().getItemId().equals(loggedInContributorId)) {
                		return csr;
                	}
				}
            }

            // now query for this data in the SCM vertical
            IComponentMetadataProviderManagerService cmpms = (IComponentMetadataProviderManagerService) service(IComponentMetadataProviderManagerService.class);
            // The cast goes through Object because the declared return type cannot be cast to
            // ScmVerticalMetadataProvider2 directly.
            ScmVerticalMetadataProvider2 scmProvider = (ScmVerticalMetadataProvider2) (Object) cmpms.getProviderForPackage("com.ibm.team.scm");
            ITransactionalCache<UUID, UUID, CacheQueryContext> c = scmProvider.getContributorToContributorSCMRecordCache();
            // Only a cancelled lookup loops back and asks the cache again. Every other path
            // returns or throws.
            while (true) {
                Future<UUID> result = c.get(loggedInContributorId, new CacheQueryContext(
                        (IServerQueryService) service(IServerQueryService.class), (ITransactionService) service(ITransactionService.class)), 
                        ((IInternalTransactionService)service(IInternalTransactionService.class)).getCurrentTransactionStatus());
                UUID csrId;
                try {
                    csrId = result.get();
                } catch(CancellationException e) {
                    // A cancelled future is retried rather than reported, so a cancellation by
                    // another caller does not fail this one.
                    continue;
                } catch(ExecutionException e) {
                    Throwable cause = e.getCause();
                    // This unwraps the failure from the cache computation.
                    // TeamRepositoryException, runtime exceptions and errors are rethrown
                    // unchanged. Any other checked throwable cannot be declared here, so it is
                    // wrapped in UndeclaredThrowableException.
                    try {
                        throw cause;
                    } catch(TeamRepositoryException ex) {
                        throw ex;
                    } catch(RuntimeException ex) {
                        throw ex;
                    } catch(Error ex) {
                        throw ex;
                    } catch(Throwable ex) {
                        throw new UndeclaredThrowableException(ex);
                    }
                } catch(InterruptedException e) {
                    throw new InternalRepositoryException(e);
                }
                // A null id from the cache means no record exists for this contributor.
                if (csrId == null)
                    return null;

                // Check if csrId was deleted in the transaction
                if (pending.containsKey(csrId)) {
                	// This contributor record was deleted in this transaction
                	return null;
                }
                // csrId was NOT deleted in the transaction, return handle.
                ContributorSCMRecordHandle csr = ScmFactory.eINSTANCE.createContributorSCMRecordHandle();
                csr.setItemId(csrId);
                return csr;
            }

        } catch(TeamRepositoryException tre) {
            IllegalStateException ise = new IllegalStateException(tre);
            getLog().error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }
    }

	public List<StateSelection> retrieveStateSelectionsByVersionableName(ConfigurationHandle configHandle, String normalized) throws TeamRepositoryException {
		Map<UUID, StateSelection> results = new HashMap<>();
		IConfigurationProxy cp = lookupConfigurationProxy(configHandle);
		// Results are keyed by item id, so each item appears once in the returned list.
		cp.getStateSelectionsForItemsWhichMatchName(normalized, results, getScmMediator());
		
		return new ArrayList<>(results.values());
	}

	public List<StateSelection> retrieveStateSelectionsByVersionableNamePattern(ConfigurationHandle configHandle, SearchPattern searchPattern) throws TeamRepositoryException {
		Map<UUID, StateSelection> results = new HashMap<>();
		IConfigurationProxy cp = lookupConfigurationProxy(configHandle);
		cp.getStateSelectionsForItemsWhichMatchNamePattern(searchPattern, results, getScmMediator());
		
		return new ArrayList<>(results.values());
		
	}

	public Map<UUID, StateSelection> retrieveStateSelectionsForLockedItems(ConfigurationHandle configHandle) throws TeamRepositoryException {
		Map<UUID, StateSelection> results = new HashMap<>();
		IConfigurationProxy cp = lookupConfigurationProxy(configHandle);
		cp.getStateSelectionsForLockedItems(getScmMediator(), results);
		
		return results;
	}

	private static LockTimeoutException createLockTimeoutException(Throwable cause) {
		return new LockTimeoutException(Messages.getString("ScmTransactionContext.0"), cause);
	}
	
    public Log getLog() {
    	return serviceCalled.getLog();
    }

    public void addRemoteLiveDataToContext(LiveDataCollection collection) {
    	for (LiveWorkspaceData data : collection.getWorkspaceData()) {
			Workspace w = (Workspace) data.getWorkspace();
			remoteWorkspaces.put(w.getItemId(), w);
			for (LiveEraWrapper live : data.getLiveEras()) {
				ComponentEntry ce = live.getEntry();
				remoteEntries.put(ce.getItemId(), ce);
				// Each entry is kept in remoteEntries and then cleared from the DTO, so the
				// collection no longer references it.
				live.unsetEntry();
				live.unsetEra();
			}
			data.unsetWorkspace();
    	}
		for (IChangeSet cs : collection.getActiveChangeSets()) {
            remoteChangeSets.put(cs.getItemId(), (ChangeSet) cs);
        }
        for (IBaselineSet bs : collection.getBaselineSets()) {
            remoteBaselineSets.put(bs.getItemId(), (BaselineSet) bs);
        }
        for (HistoryGraphNodeDTO dto : collection.getActiveHistoryGraphNodes()) {
            // Remote graph nodes are keyed by their hash identifier.
            remoteGraphNodes.put(dto.getHashIdentifier(), ReplicationUtil.createHistoryGraphNode(dto));
		}
	}

	/**
	 * @return an unmodifiable view of the component entries added from remote live data.
	 */
	public Map<UUID, ComponentEntry> getRemoteEntries() {
		return Collections.unmodifiableMap(remoteEntries);
	}
	
	public void addLocksToRelease(UUID streamId, UUID componentId, Map<UUID, IVersionableHandle> locksToRelease) {
		// Null or empty input is ignored, so no empty nested maps are created. Within a stream and
		// component, a later handle replaces an earlier one with the same versionable id.
		if (locksToRelease == null || locksToRelease.isEmpty())
			return;
		Map<UUID, Map<UUID, IVersionableHandle>> byStream = locksToReleaseInTxn.get(streamId);
		if (byStream == null) {
			byStream = new HashMap<>();
			locksToReleaseInTxn.put(streamId, byStream);
		}
		Map<UUID, IVersionableHandle> byComponent = byStream.get(componentId);
		if (byComponent == null) {
			byComponent = new HashMap<>();
			byStream.put(componentId, byComponent);
		}
		byComponent.putAll(locksToRelease);
	}
	
    protected String getLinkHistoryGraphNode(CrossComponentLink link) throws TeamRepositoryException {
    	return getLinkHistoryGraphNode(link, false);
    }
    
    /**
     * Returns the history graph node of the link, or else the migrated history hash of its era.
     * Optionally updates the link to the migrated value.
     */
	private String getLinkHistoryGraphNode(CrossComponentLink link, boolean update4xLinks) throws TeamRepositoryException {
        String historyGraphNode = link.getHistoryGraphNode();
        // A null node or "0" counts as absent. In that case the migrated hash of the link's era is
        // used, and it may be null.
        if ((historyGraphNode != null) && ! historyGraphNode.equals("0")) {
			return historyGraphNode;
        }
    	String migratedHash = getScmMediator().getMigratedHistoryHash(link.getEra().getItemId());
		// The link is changed only when update4xLinks is true. The protected overload always
		// passes false.
		if ((migratedHash != null) && update4xLinks) {
			link.setHistoryGraphNode(migratedHash);
		}
		return migratedHash;
	}
	
	public boolean resolveCrossComponentLinkInNewTransaction(final ChangeSet cs) throws TeamRepositoryException {
		if ((cs.getXComponentLink() == null))
			return false;
		String hash = cs.getXComponentLink().getHistoryGraphNode();
		// A link that already has a full hash needs no update, so false is returned.
		if ((hash != null) && HistoryGraphUtil.checkFullHash(hash)) {
			return false;
		}
		final String newHash = getLinkHistoryGraphNode(cs.getXComponentLink());
 		if (newHash != null && HistoryGraphUtil.checkFullHash(newHash)) {
			final IInternalTransactionService txnSvc = (IInternalTransactionService)service(IInternalTransactionService.class);
			// The change set is rewritten in a separate transaction. It fetches the current state,
			// sets the new hash on a working copy and saves it.
			IChangeSetHandle handle = (IChangeSetHandle) txnSvc.runInNewTransaction(false, new ITransactionRunnable<IChangeSetHandle>() {
				@Override
				public IChangeSetHandle run() throws TeamRepositoryException {
                    IRepositoryItemService itemService = repositoryItemService();
                    ChangeSet current = (ChangeSet) itemService.fetchItem(cs, null);
                    ChangeSet newChangeSet = (ChangeSet) current.getWorkingCopy();
                    newChangeSet.getXComponentLink().setHistoryGraphNode(newHash);
                    return (IChangeSetHandle) itemService.saveItemInTxn(newChangeSet);
                }
			});
			// The stale cached copy in this context is dropped, so later reads see the saved hash.
			removeFromCache(handle);
			return true;
		} else {
			return false;
		}
	}
}
