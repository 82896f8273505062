package com.ibm.team.scm.service.internal;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.CustomAttribute;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto2.WorkspaceComponentState;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.StateId;
import com.ibm.team.scm.common.providers.LinkProvider;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.gc.LinkServiceUtils;
import com.ibm.team.scm.service.internal.tasks.IInternalScmService;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.eclipse.core.runtime.Assert;

/**
 * This class makes the transaction context available to the MD
 * in case of an item DB query. It provides access to transient, uncommited
 * items that are changed by the ongoing transaction. 
 */
public class ScmTransactionContext extends RepositoryTransactionContext {

    /**
     * Item type to item id to the latest item in this transaction; a null item marks a pending
     * delete.
     */
    private final Map<IItemType, Map<UUID, IItem>> itemsModifiedInContext;
    /**
     * Numbers placeholder hashes "1", "2", ... for nodes whose real hash is not known yet; it only
     * grows, so each placeholder string is distinct within this context.
     */
    private int fakeGraphNodesCounter = 0;
    private final IAbstractScmService serviceCalled;

    /**
     * A null predecessor gives a root node of rank 0; otherwise the rank is the predecessor's plus
     * one, e.g. 4 after a rank 3 node. An inactive change set may not follow a node that contains
     * an active change set.
     */
    public HistoryGraphNode createGraphNode(IChangeSet changeSet, HistoryGraphNode predecessor) throws InternalRepositoryException {
        if (isRemote(changeSet))
            throw new IllegalStateException("Should not create history graph node on a remote change set");
        HistoryGraphNode node = null;
        String ancestorHash = null;
        long rank = 0;
        
        if (predecessor != null) {
            ancestorHash = predecessor.getHashIdentifier();
            rank = predecessor.getRank() + 1;
            if (!changeSet.isActive()&&predecessor.containsActiveChangeSet()) {
                throw new IllegalArgumentException();
            }
            
        }
        

        // the working copy needs to be visible immediately for queries, so the
        // graph node is created immediately
        // uses fake hashes internally, so special casing is needed here
        if ((changeSet.isWorkingCopy() && changeSet.isActive())
                || HistoryGraphUtil.checkNonNullAndNonFullHash(predecessor)) {
            this.fakeGraphNodesCounter++;
            if (changeSet.isActive()) {
                node = new HistoryGraphNode(changeSet.getItemId(), Integer.toString(this.fakeGraphNodesCounter), ancestorHash, rank);
            } else {
                node = new HistoryGraphNode(changeSet.getItemId(), Integer.toString(this.fakeGraphNodesCounter), null, ancestorHash, rank);
            }
        } else { // normal case
            UUID stateId = null;
            // Inactive change sets get no state id.
            if (changeSet.isActive())
                stateId = changeSet.getStateId();
            node = new HistoryGraphNode(changeSet.getItemId(), stateId, ancestorHash, rank);
        }
        
        // A second request for the same hash returns the node already created, so both maps keep
        // one node per hash.
        HistoryGraphNode existing = newGraphNodes.get(node.getHashIdentifier());
        if (existing != null)
            return existing;

        newGraphNodes.put(node.getHashIdentifier(), node);
        newGraphNodesById.put(node.getId(), node);
        return node;
    }
    
    /**
     * A null state id on the handle is treated as an inactive change set for the ordering rule
     * below.
     */
    public HistoryGraphNode createGraphNodeFromStateHandle(IChangeSetHandle stateHandle, HistoryGraphNode predecessor) throws InternalRepositoryException {
        if (isRemote(stateHandle))
            throw new IllegalStateException("Should not create history graph node on a remote change set");
        HistoryGraphNode node = null;
        String ancestorHash = null;
        long rank = 0;
        if (predecessor != null) {
            ancestorHash = predecessor.getHashIdentifier();
            rank = predecessor.getRank() + 1;
            if (stateHandle.getStateId()==null && predecessor.containsActiveChangeSet()) {
                throw new IllegalArgumentException();
            }
        }

        UUID stateId = null;
        stateId = stateHandle.getStateId();
        
        // the working copy needs to be visible immediately for queries, so the graph node is created immediately
        // uses fake hashes internally, so special casing is needed here
    	if (ancestorHash != null && HistoryGraphUtil.checkNonFullHash(ancestorHash)) {
            this.fakeGraphNodesCounter++;
            node = new HistoryGraphNode(stateHandle.getItemId(), Integer.toString(this.fakeGraphNodesCounter), stateId, ancestorHash, rank);
    	} else { // normal case
    		node = new HistoryGraphNode(stateHandle.getItemId(), stateId, ancestorHash, rank);
    	}
        
        HistoryGraphNode existing = newGraphNodes.get(node.getHashIdentifier());
        if (existing != null) {
            return existing;
        }

        newGraphNodes.put(node.getHashIdentifier(), node);
        newGraphNodesById.put(node.getId(), node);
        return node;
    }

    /**
     * Kept in step with newGraphNodesById; every node added here is also added there.
     */
    private final Map<String, HistoryGraphNode> newGraphNodes = new HashMap<String, HistoryGraphNode>();

    private final Map<UUID, HistoryGraphNode> newGraphNodesById = new HashMap<UUID, HistoryGraphNode>();

    private final Map<UUID, ILink> newLinksToBeSaved = new HashMap<UUID, ILink>();

    private final Map<UUID, ILink> linksToBeRemoved = new HashMap<UUID, ILink>();

    private final Map<UUID, Map<UUID, Map<UUID, IVersionableHandle>>> locksToReleaseInTxn = new HashMap<UUID, Map<UUID, Map<UUID, IVersionableHandle>>>();

    // Remote items are kept apart; modifying them is rejected
    private final Map<UUID, ComponentEntry> remoteEntries = new HashMap<UUID, ComponentEntry>();

    private final Map<String, HistoryGraphNode> remoteGraphNodes = new HashMap<String, HistoryGraphNode>();

    private final Map<UUID, ChangeHistory> remoteEras = new HashMap<UUID, ChangeHistory>();

    private final Map<UUID, Workspace> remoteWorkspaces = new HashMap<UUID, Workspace>();

    private final Map<UUID, ChangeSet> remoteChangeSets = new HashMap<UUID, ChangeSet>();

    private final Map<UUID, BaselineSet> remoteBaselineSets = new HashMap<UUID, BaselineSet>();

    private final Map<UUID, HistoricEntry> historicEntriesToSave = new HashMap<UUID, HistoricEntry>();
    
    /**
     * Keyed by component entry id; at most one removal entry per component entry per transaction.
     */
    private final Map<UUID, HistoricEntry> deletedEntriesToSave = new HashMap<UUID, HistoricEntry>();
    
    private final List<HistoricEntry> historicBasisEntries = new ArrayList<HistoricEntry>();
    
    private final Map<UUID, WorkspaceComponentState> operationSourceCache = new HashMap<UUID, WorkspaceComponentState>();
    
    // remembers the source state of the operation for the given component entry
    public void setOperationSource(ComponentEntry componentEntry, WorkspaceComponentState change) {
    	// A later call for the same component entry replaces the earlier source.
    	operationSourceCache.put(componentEntry.getItemId(), change);
    }
    
    /**
     * Obtain the repository item service for use in service operations.
     */    
    public IRepositoryItemService repositoryItemService() throws TeamRepositoryException {
        return serviceCalled.getRepositoryItemServiceForScm();
    }

    public IInternalScmItemService scmItemService() {
        return (IInternalScmItemService)serviceCalled.getService(IInternalScmItemService.class);
    }

    /**
     * These three services come from the OSGi registry instead of the called service. A registry
     * failure is wrapped in an unchecked RuntimeException.
     */
    public <T> T service(Class<T> serviceInterface) {
        if (serviceInterface == IQueryService.class) {
            try {
                return (T) OsgiServicesManager.INSTANCE.getService(IQueryService.class, null);
            } catch (TeamServiceRegistryException e) {                
                throw new RuntimeException(e);
            }
        }
        if (serviceInterface == IServerQueryService.class) {
            try {
                return (T) OsgiServicesManager.INSTANCE.getService(IServerQueryService.class, null);
            } catch (TeamServiceRegistryException e) {                
                throw new RuntimeException(e);
            }
        }
        if (serviceInterface == IInternalScmService.class) {
            try {
                return (T) OsgiServicesManager.INSTANCE.getService(IInternalScmService.class, null);
            } catch (TeamServiceRegistryException e) {                
                throw new RuntimeException(e);
            }
        }
        return (T) serviceCalled.getService(serviceInterface);
    }

    /**
     * This link is stored in the context and used to compute the latest links.
     * The context is then responsible for producing up to date versions of
     * stored objects on demand. In ScmTransactionContext.getLatestLinks(). The
     * transaction is responsible for ensuring that this is saved as an item
     * type
     * 
     * @param link
     */
    public void registerLinkForSave(ILink link) {
        if (link == null)
            throw new IllegalArgumentException();
        this.newLinksToBeSaved.put(link.getItemId(), link);
    }

    /**
     * These links are marked as deleted in batch of links. They are stored in the
     * context so that we can filter them out when calculating delta.
     * 
     * @param query
     */
    public void registerLinksForDeletion(Collection<ILink> query) {
        if (query == null)
            throw new IllegalArgumentException();
        for (Iterator<ILink> iLinkQuery = query.iterator(); iLinkQuery
                .hasNext();)
        {
            ILink link = iLinkQuery.next();
            // A link that was registered for save earlier in this same transaction is simply
            // dropped from the pending saves; only links not pending save are recorded for
            // removal, so one link id is never in both maps.
            if (this.newLinksToBeSaved.remove(link.getItemId()) == null) {
                this.linksToBeRemoved.put(link.getItemId(), link);
            }
        }
    }

    /**
     * Item references match on item id alone, whatever the state; URI references match on URI
     * equality. Two nulls match, and references of different kinds never match.
     */
    private boolean isSameReference(IReference obj1, IReference obj2) {
        if (obj1 == obj2)
            return true;
        if (obj1 == null || obj2 == null)
            return false;
        if (obj1.isItemReference() && obj2.isItemReference())
            return ((IItemReference) obj1).getReferencedItem()
                    .sameItemId(((IItemReference) obj2).getReferencedItem());
        if (obj1.isURIReference() && obj2.isURIReference())
            return ((IURIReference) obj1).getURI().equals(
                    ((IURIReference) obj2).getURI());
        return false;
    }

    /**
     * This method returns the set of links to an external item consisting of
     * those links found in the database minus the links that were marked
     * pending deletion in our current transaction, plus the set of links that
     * have been marked for being saved into the database
     * 
     * @param linkProvider
     *            A linkProvider knows the QueryDescriptor that queries the
     *            database to find the set of all encoded external links
     * @param linkTypeId
     * @param source
     * @return Collection
     * @throws TeamRepositoryException
     */
    private Collection<ILink> getLatestLinksInternal(LinkProvider linkProvider,
            String linkTypeId, IItemReference source)
    throws TeamRepositoryException {
        assert linkProvider != null;
        assert source != null;
        // The raw result is copied into a new list because entries are removed from it and added
        // to it below.
        Collection<ILink> links = NewCollection.arrayList(
                LinkServiceUtils.getLinksRaw(linkTypeId, source, linkProvider));
        // First, check the links which may have been removed
        for (Map.Entry<UUID, ILink> entry : this.linksToBeRemoved.entrySet()) {
            ILink linkToRemove = entry.getValue();
            // Because && binds tighter than ||, a removal is skipped when a type filter is given
            // and the type differs, or when its source is not this source.
            if (linkTypeId != null
                    && !linkToRemove.getLinkTypeId().equals(linkTypeId)
                    || !isSameReference(linkToRemove.getSourceRef(), source))
                continue;
            // now remove the ones that we are about to delete
            for (Iterator<ILink> itr = links.iterator(); itr.hasNext();) {
                ILink link = itr.next();
                if (isSameReference(linkToRemove.getTargetRef(), link
                        .getTargetRef()))
                {
                    itr.remove();
                }
            }
        }

        for (Map.Entry<UUID, ILink> entry : this.newLinksToBeSaved.entrySet()) {
            ILink newLinkToBeSaved = entry.getValue();
            // Now just add all the links to be created
            if (linkTypeId != null
                    && !newLinkToBeSaved.getLinkTypeId().equals(linkTypeId)
                    || !isSameReference(newLinkToBeSaved.getSourceRef(),
                    source))
                continue;
            links.add(newLinkToBeSaved);
        }
        return links;
    }

    /**
     * This variant queries for a particular type of external link
     * 
     * @param linkProvider
     * @param linkTypeId
     * @param source
     * @throws TeamRepositoryException
     */
    public Collection<ILink> getLatestLinks(LinkProvider linkProvider,
            String linkTypeId, IItemReference source)
    throws TeamRepositoryException {
        if (linkProvider == null)
            throw new IllegalArgumentException("linkProvider required");
        if (source == null)
            throw new IllegalArgumentException("source required");
        return getLatestLinksInternal(linkProvider, linkTypeId, source);
    }

    /**
     * This variant queries for all type of external link
     * 
     * @param linkProvider
     * @param source
     * @throws TeamRepositoryException
     * see also {@link #getLatestLinks(Collection, LinkProvider)}
     */
    public Collection<ILink> getLatestLinks(LinkProvider linkProvider,
            IItemReference source) throws TeamRepositoryException {
        if (linkProvider == null)
            throw new IllegalArgumentException("linkProvider required");
        if (source == null)
            throw new IllegalArgumentException("source required");
        return getLatestLinksInternal(linkProvider, null, source);
    }

    /**
     * Variant for a batch of custom attribute references, keyed by the state
     * each attribute belongs to.
     * 
     * @throws TeamRepositoryException
     */
    public Map<StateId<IVersionable>, Collection<ILink>> getLatestLinks(
            Collection<IItemReference> sourceReferences, LinkProvider linkProvider
            ) 
        throws TeamRepositoryException 
    {
        Assert.isNotNull(sourceReferences);
        Assert.isNotNull(linkProvider);
        // Sized at twice the number of references to leave room in the hash map.
        Map<StateId<IVersionable>, Collection<ILink>> result = 
            NewCollection.hashMap(sourceReferences.size()*2);
        
        for (IItemReference r : sourceReferences) {
            // Every reference must point to a CustomAttribute, or the assertion fails. If two
            // references yield the same state key, the later result replaces the earlier one.
            Assert.isLegal(r.getReferencedItem() instanceof CustomAttribute);
            // to differentiate cases of multiple attributes per versionable
            CustomAttribute auditableItem = (CustomAttribute)r.getReferencedItem();
            StateId<IVersionable> key = getStateForAttribute(auditableItem);
            result.put(key, getLatestLinks(linkProvider, r));
        }        
        return result;
    }

    public IAbstractScmService getServiceCalled() {
        return serviceCalled;
    }

    @Override
    public void delete(IItemHandle handle)
    {

        if (handle instanceof ConfigurationHandle) {
            delete((ConfigurationHandle) handle);
        } else {
            // Computed before super.delete so that it reflects whether the item was created in
            // this transaction before the deletion.
            boolean isNew = lookupNewItem(handle) != null;
            
            if (handle instanceof ComponentEntryHandle) {
                try {
                    ComponentEntry ce = (ComponentEntry) this.fetchLatest(handle);
                    // Only the first deletion of a component entry in a transaction records a
                    // REMOVE_COMPONENT entry. If fetchLatest fails, no entry is recorded and the
                    // deletion still goes ahead.
                    if (!deletedEntriesToSave.containsKey(handle.getItemId())) {
                        HistoricEntry e = HistoricEntry.createHistoricEntry(
                                ce.getWorkspace().getItemId(), ce.getComponent().getItemId(), 
                                "_g7eGEJZ8EeKb2qEq7KiRlw                    ", 
                                ce.getHistoricEntryIndex(), this.getLoggedInContributorHandle().getItemId(), 
                                this.getTransactionTime().getTime(), null, 
                                ce.getIndex()+1, 
                                null, -1, // unknown delivery audit index at this point
                                HistoricEntry.OperationKind.REMOVE_COMPONENT, 
                                Collections.EMPTY_LIST);
                        deletedEntriesToSave.put(ce.getItemId(), e);
                    }
                } catch (TeamRepositoryException e) {
                    // thrown by fetchLatest - will continue - nothing to do with historic 
                    // entries- error will be thrown later
                }   
            }
            
            
            super.delete(handle);
            
            // Items created in this transaction have no stored locks to check.
            if (!isNew) {
                checkLocks(handle);
            } 

            // record the deletion among the items modified in this context
            addToModifiedDeletion((IItemHandle) handle, itemsModifiedInContext,
                    isNew);
        }

    }


    /**
     * adds the given handle to the given map of modified items using a null 
     * value as the value. This implies a "pending" delete.
     * A new item is dropped from the map instead.
     * @param handle
     * @param modMap
     * @param isNew
     */
    protected void addToModifiedDeletion(IItemHandle handle,
            Map<IItemType, Map<UUID, IItem>> modMap, final boolean isNew) {
        Map<UUID, IItem> modified = modMap.get(handle.getItemType());
        if (modified == null) {
            // A new item must already be in the modified map for its type; if it is not, the state
            // is inconsistent, so the error is logged and thrown.
            if (isNew) {
                IllegalStateException ise = new IllegalStateException();
                getLog().error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            }
            modified = new HashMap<UUID, IItem>();
            modMap.put(handle.getItemType(), modified);
        }
        if (isNew) {
            // A new item deleted in the same transaction is dropped entirely. An empty type map is
            // removed too, so the type no longer reads as modified.
            modified.remove(handle.getItemId());
            if (modified.isEmpty())
                modMap.remove(handle.getItemType());
        } else {
            // This indicates a pending delete
            modified.put(handle.getItemId(), null);
        }
    }

    
    /**
     * adds the given item to the given map of modified items, keyed by item type
     * and item id
     * @param item
     * @param modMap
     */
    protected void addToModified(IItem item, Map<IItemType, Map<UUID, IItem>> modMap) {
        Map<UUID, IItem> modified = modMap.get(item.getItemType());
        if (modified == null) {
            modified = new HashMap<UUID, IItem>();
            modMap.put(item.getItemType(), modified);
        }
        modified.put(item.getItemId(), item);       
    }

    /**
     * adds the given item to the given map of past states, keyed by item type
     * and state id
     * @param item
     * @param modMap
     */
    protected void addToPastStates(IItem item, Map<IItemType, Map<UUID, IItem>> modMap) {
        Map<UUID, IItem> modified = modMap.get(item.getItemType());
        if (modified == null) {
            modified = new HashMap<UUID, IItem>();
            modMap.put(item.getItemType(), modified);            
        }
        // Keyed by state id rather than item id, so several states of the same item can be kept
        // side by side.
        modified.put(item.getStateId(), item);       
    }
    
    /**
     * Configurations and component entries are rejected here; component
     * entries use {@link #getWorkingCopy(ComponentEntry, HistoricEntry.OperationKind)}.
     */
    @Override
    public Item getWorkingCopy(Item orig) throws TeamRepositoryException {

    	if (orig instanceof Configuration) {
    		throw new IllegalArgumentException("Should not be modifying a configuration inline");
    	}

    	if (orig instanceof ComponentEntry) {
    		throw new IllegalArgumentException("Should not be modifying a component entry with this method");
    	}

    	return getWorkingCopyImpl(orig, null);
    }
    
    /**
     * For component entry we can specify the delivery operation kind.
     * @param entry
     * @param kind
     * @return - the working copy
     * @throws TeamRepositoryException
     */
    public ComponentEntry getWorkingCopy(ComponentEntry entry, HistoricEntry.OperationKind kind) throws TeamRepositoryException {
    	return (ComponentEntry) getWorkingCopyImpl(entry, kind);
    }
    
    private Item getWorkingCopyImpl(Item orig, HistoricEntry.OperationKind operationKind) throws TeamRepositoryException {
        // remote items must not be modified
        checkRemotes(orig);
    
        // make sure we are fetching the right version of the original
        orig = fetchLatest(orig);
    
        Item result = super.getWorkingCopy(orig);
    
        // Lock checks, the workspace time bump and the historic index increment happen only on the
        // first working copy of an item in this transaction. Asking again for an item that is
        // already a working copy does not bump them twice.
        if (!orig.isWorkingCopy()) {
            // Check for locks on the item
            checkLocks(result);
            if (orig instanceof IWorkspace) {
                // bump the workspace time
                Workspace w = (Workspace) result;
                w.setTime(getNextTime(w.getTime()));
            }    
            if (orig instanceof ComponentEntry) {
                ComponentEntry ce = (ComponentEntry) result;
                
                // This must run before the index and last operation are overwritten, because it
                // records the entry's previous operation.
                persistPreviousOperation(ce);
                
                ce.setHistoricEntryIndex(ce.getHistoricEntryIndex()+1);
                // The operation kind must be non-null on this path, or ordinal() throws a
                // NullPointerException; the Item overload passes null but rejects component
                // entries.
                ce.setLastOperation(operationKind.ordinal());
                ce.setDeliveredBy(this.getLoggedInContributorHandle());
                ce.setDeliveryDate(this.getTransactionTime());

                ce.setOperationSource(null);
            }
        }
        addToModified(result, this.itemsModifiedInContext);
    
        return result;
    }

	
	public void createHistoricBasisEntry(ComponentEntry ce, HistoricEntry.OperationKind operation) throws TeamRepositoryException {
        // Only a working copy may be given. The index is bumped after the entry is built, so the
        // next entry gets the next index.
        if (!ce.isWorkingCopy()) {
            throw new IllegalArgumentException();
        }
        HistoricEntry e = HistoricEntry.createHistoricEntry(this, ce, operation);
        historicBasisEntries.add(e);
        ce.setHistoricEntryIndex(ce.getHistoricEntryIndex()+1);
	}
    
	private void persistPreviousOperation(ComponentEntry ce) throws TeamRepositoryException {
		  // Does nothing unless operation migration is required.
		  if (!ScmTransactionContext.isOperationMigrationRequired()) {
	            return;
		  }
	        HistoricEntry e = HistoricEntry.createHistoricEntry(this, ce, HistoricEntry.toKind(ce.getLastOperation()));
	        ((ScmDataMediator)getScmMediator()).saveHistoricEntry(e, true);
	}
	
    /**
     * Checks item ids only, against every remote map, so the item's type does not matter.
     */
    protected void checkRemotes(Item orig) {
        UUID itemId = orig.getItemId(); 
    
        if (remoteEntries.containsKey(itemId)) {
            throw new IllegalArgumentException("Should not be modifying a remote component entry");
        }
    
        if (remoteEras.containsKey(itemId)) {
            throw new IllegalArgumentException("Should not be modifying a remote era");
        }
    
        if (remoteWorkspaces.containsKey(itemId)) {
            throw new IllegalArgumentException("Should not be modifying a remote workspace");
        }
    
        if (remoteChangeSets.containsKey(itemId)) {
            throw new IllegalArgumentException("Should not be modifying a remote active change set");
        }
    
        if (remoteBaselineSets.containsKey(itemId)) {
            throw new IllegalArgumentException("Should not be modifying a remote baseline set");
        }
    }

    protected void checkRemotes(HistoryGraphNode orig) {
        String hash = orig.getHashIdentifier();
        
        if (this.remoteGraphNodes.containsKey(hash)) {
            throw new IllegalArgumentException("Should not be modifying a remote history graph node.");
        }
    }
    
    public boolean isRemote(HistoryGraphNode hgn) {
        if (hgn == null) return false;
        return remoteGraphNodes.containsKey(hgn.getHashIdentifier());
    }
    
    public boolean isRemote(IItemHandle h) {
        if (h == null) return false;
        
        UUID itemId = h.getItemId();
        
        if (remoteEntries.containsKey(itemId))
            return true;
    
        if (remoteEras.containsKey(itemId))
            return true;
    
        if (remoteWorkspaces.containsKey(itemId))
            return true;
    
        if (remoteChangeSets.containsKey(itemId))
            return true;
    
        if (remoteBaselineSets.containsKey(itemId))
            return true;
        
        return false;
    }

    /**
     * Returns null when the hash is unknown, while the handle variant below throws instead.
     */
    protected HistoryGraphNode getRemoteItem(String hashId) 
        throws TeamRepositoryException {
    
        if (remoteGraphNodes.containsKey(hashId))
            return remoteGraphNodes.get(hashId);
    
        return null;
    }
    
    /**
     * Maps are searched in a fixed order; an id present in several would resolve to the first
     * match.
     */
    protected IItem getRemoteItem(IItemHandle h) 
        throws TeamRepositoryException {
    
        UUID itemId = h.getItemId();
        
        if (remoteEntries.containsKey(itemId))
            return remoteEntries.get(itemId);
    
        if (remoteEras.containsKey(itemId))
            return (IItem) remoteEras.get(itemId);
    
        if (remoteWorkspaces.containsKey(itemId))
            return remoteWorkspaces.get(itemId);
    
        if (remoteChangeSets.containsKey(itemId))
            return remoteChangeSets.get(itemId);
    
        if (remoteBaselineSets.containsKey(itemId))
            return remoteBaselineSets.get(itemId);
    
        throw new TeamRepositoryException(new IllegalArgumentException());
    }
     
    /**
     * Falls back to the superclass lookup when the id is in none of the remote maps.
     */
    @Override
    protected Item lookupRemoteItem(IItemHandle handle) {
        
        UUID itemId = handle.getItemId();
        
        if (remoteEntries.containsKey(itemId))
            return remoteEntries.get(itemId);
        
        if (remoteEras.containsKey(itemId))
            return (Item) remoteEras.get(itemId);
        
        if (remoteWorkspaces.containsKey(itemId))
            return remoteWorkspaces.get(itemId);
        
        if (remoteChangeSets.containsKey(itemId))
            return remoteChangeSets.get(itemId);
        
        if (remoteBaselineSets.containsKey(itemId))
            return remoteBaselineSets.get(itemId);
        
        return super.lookupRemoteItem(handle);
    }
    
    /**
    * Used to bump workspace time
    * @param time the old time
    * @return the new time; zero is skipped
    */
    public static long getNextTime(long time) {
        time += 1;
        if (time==0) { // zero is reserved/invalid
            time += 1;
        }
        return time;        
    }
    

}
