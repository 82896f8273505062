package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ISimpleItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto2.WorkspaceComponentState;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.utils.ConfigurationProxy;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.IConfigurationProxy;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.SelectionTable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class ScmTransactionContext extends RepositoryTransactionContext {

	private final IScmDataMediator scmMediator;

	/**
	 * Visitor used for visiting a set of state selections, as done by
	 * {@link ScmTransactionContext#visitStateSelectionsForItemsAndDescendants(ConfigurationHandle, Collection, com.ibm.team.scm.service.internal.ScmTransactionContext.StateSelectionVisitor)}
	 * .
	 * 
	 */
	public static abstract class StateSelectionVisitor {

		/**
		 * Subclasses may override this to use the whole selection; by default only the item handle
		 * is passed on.
		 */
		public boolean visit(StateSelection ss) throws TeamRepositoryException {
			return visit(ss.getItem());
		}

		protected abstract boolean visit(IVersionableHandle item)
				throws TeamRepositoryException;
	}

	private final Map<UUID, ConfigurationProxy> configurationProxies = new HashMap<UUID, ConfigurationProxy>();

	private final Map<IItemType, Map<UUID, IItem>> itemsModifiedInContext;
	private final Map<UUID, HistoryGraphNode> newGraphNodesById = new HashMap<UUID, HistoryGraphNode>();
	private final Map<UUID, ComponentEntry> remoteEntries = new HashMap<UUID, ComponentEntry>();
	private final Map<UUID, ChangeHistory> remoteEras = new HashMap<UUID, ChangeHistory>();
	private final Map<UUID, Workspace> remoteWorkspaces = new HashMap<UUID, Workspace>();
	private final Map<UUID, ChangeSet> remoteChangeSets = new HashMap<UUID, ChangeSet>();
	private final Map<UUID, BaselineSet> remoteBaselineSets = new HashMap<UUID, BaselineSet>();

	/**
	 * Applies the finalized deletions, modifications and additions of state selections
	 * to a Configuration in the current context.
	 */
	public void addConfigurationChanges(ConfigurationHandle config,
			IFinalizedStateSelections finalizedSelections)
			throws TeamRepositoryException {

		if (config == null || finalizedSelections == null) {
			throw new IllegalArgumentException();
		}

		Collection<StateSelection> updatedSelections = finalizedSelections
				.getModifications();
		Collection<StateSelection> newSelections = finalizedSelections
				.getAdditions();
		Collection<StateSelection> deletedSelections = finalizedSelections
				.getDeletions();

		// Returns before looking up the proxy when nothing changes.
		if (updatedSelections.isEmpty() && deletedSelections.isEmpty()
				&& newSelections.isEmpty()) {
			return;
		}

		// Deletions are applied first, then modifications, then additions.
		IConfigurationProxy cp = lookupConfigurationProxy(config);
		for (StateSelection ss : deletedSelections) {
			cp.deleteItem(ss);
		}
		for (StateSelection ss : updatedSelections) {
			cp.updateItem(ss);
		}
		for (StateSelection ss : newSelections) {
			cp.addItem(ss);
		}
	}

	public void delete(ConfigurationHandle handle) {
		// Captured before super.delete so it reflects the item as it was on entry. Locks are
		// checked only for items that existed before this context.
		final boolean isNew = lookupNewItem(handle) != null;
		// Drops the cached proxy so a later lookup does not see pending selections of the deleted
		// configuration.
		configurationProxies.remove(handle.getItemId());
		super.delete(handle);
		if (!isNew) {
			checkLocks(handle);
		}
		addToModifiedDeletion(handle, itemsModifiedInContext, isNew);
	}

	
	@Override
	public SimpleItem fetchLatest(ISimpleItemHandle handle) throws TeamRepositoryException {
		// Configuration handles are routed to the overload that builds the result from the proxy,
		// so selection changes made in this context are visible.
		if (handle instanceof ConfigurationHandle) {
			ConfigurationHandle configHandle =(ConfigurationHandle)handle;
			return fetchLatest(configHandle);
		}
		return super.fetchLatest(handle);
	}
	
	public Baseline fetchLatest(final IBaselineHandle baselineHandle) throws TeamRepositoryException {
		return (Baseline) super.fetchLatest(baselineHandle);
	}
	
	public BaselineSet fetchLatest(final IBaselineSetHandle snapshotHandle) throws TeamRepositoryException {
		final UUID itemId = snapshotHandle.getItemId();
		if (remoteBaselineSets.containsKey(itemId)) {
			return remoteBaselineSets.get(itemId);
		}
		
		return (BaselineSet) super.fetchLatest((ISimpleItemHandle) snapshotHandle);
	}

	public HistoryGraphNode fetchHistoryGraphNodeById(UUID id)
			throws TeamRepositoryException {
		// Nodes which have been created in this context can be found in this map 
		HistoryGraphNode node = newGraphNodesById.get(id);
		if (node != null) {
			return node;
		}
		
		// Nothing found in the context so go and find it in the database
		return getScmMediator().fetchHistoryGraphNode(id);
	}
	
	public HistoryGraphNode fetchHistoryGraphNode(String hash)
			throws TeamRepositoryException {
		
		HistoryGraphNode node = getHistoryGraphNodeInContext(hash);
		if (node != null) {
			return node;
		}
		 
		// A single hash is fetched as a one-element list, and its only result is returned.
		return getScmMediator().fetchHistoryGraphNode(Collections.singletonList(hash)).get(0);
	}
	
	public HistoricEntry fetchHistoricEntry(ComponentEntry ce, long index) throws TeamRepositoryException {
		return getScmMediator().fetchHistoricEntry(ce.getWorkspace().getItemId(), ce.getComponent().getItemId(), index);
	}
	
	public HistoricEntry fetchHistoricEntry(WorkspaceComponentState wcs) throws TeamRepositoryException {
		return fetchHistoricEntry(wcs.getWorkspace(), wcs.getComponent(), wcs.getState());
	}
	
	public HistoricEntry fetchHistoricEntry(IWorkspaceHandle ws, IComponentHandle component, long index) throws TeamRepositoryException {
		return getScmMediator().fetchHistoricEntry(ws.getItemId(), component.getItemId(), index);
	}

	public HistoricEntry fetchHistoricBasisEntry(ComponentEntry ce, long basisCount) throws TeamRepositoryException {
		return getScmMediator().fetchHistoricBasisEntry(ce.getWorkspace().getItemId(),
				ce.getComponent().getItemId(), basisCount);
	}

	public List<HistoryGraphNode> fetchHistoryGraphNode(List<String> hashes) throws TeamRepositoryException {
		
		final int size = hashes.size();
		List<HistoryGraphNode> nodes = new ArrayList<HistoryGraphNode>(size);
		
		// Stays null when every hash is found in context, so the mediator is not called at all.
		List<String> toBeFetched = null;
		for (String hash : hashes) {
			HistoryGraphNode node = getHistoryGraphNodeInContext(hash);
			nodes.add(node);
			if (node == null) {
				if (toBeFetched == null) {
					toBeFetched = new ArrayList<String>(size);
				} 
				toBeFetched.add(hash);
			}
		}
		
		// Fetched nodes are assumed to come back one per hash and in request order. They fill the
		// null slots left to right. Example: for hashes [a, b, c] with only b already in context,
		// the fetch request is [a, c]; fetched[0] goes to slot 0 and fetched[1] to slot 2.
		if (toBeFetched != null) {
			List<HistoryGraphNode> fetchedNodes = getScmMediator().fetchHistoryGraphNode(toBeFetched);
			int index = 0;
			for (int i = 0; i < size; i++) {
				if (nodes.get(i) == null) {
					nodes.set(i, fetchedNodes.get(index++));
				}
			}
			
			return nodes;
		}
		
		return nodes;
	}

	public ChangeHistory fetchLatest(ChangeHistoryHandle handle) throws TeamRepositoryException {
		// Remote items take precedence over the repository. containsKey is used, so a key mapped
		// to null returns null without a fetch.
		if (remoteEras.containsKey(handle.getItemId())) 
			return remoteEras.get(handle.getItemId());
		
		return (ChangeHistory) super.fetchLatest(handle);
	}

	
	public ComponentEntry fetchLatest(ComponentEntryHandle handle) throws TeamRepositoryException {
		if (remoteEntries.containsKey(handle.getItemId())) 
			return remoteEntries.get(handle.getItemId());
		
		// The cast selects the generic ISimpleItemHandle overload of super.
		return (ComponentEntry) super.fetchLatest((ISimpleItemHandle) handle);
	}
	
	public ChangeSet fetchLatest(final IChangeSetHandle changeSetHandle) throws TeamRepositoryException {
		if (remoteChangeSets.containsKey(changeSetHandle.getItemId())) {
			return remoteChangeSets.get(changeSetHandle.getItemId());
		}
		
		return (ChangeSet) super.fetchLatest(changeSetHandle);
	}

	public IAuditable fetchState(final IAuditableHandle handle) throws TeamRepositoryException {
		List<IAuditableHandle> handles = Collections.singletonList(handle);
		return fetchStates(handles).get(0);
	}
	
	@SuppressWarnings("unchecked")
	public <T extends IAuditable> List<T> fetchStates(final List<? extends IAuditableHandle> handles) throws TeamRepositoryException {
		final Map<UUID,IAuditable> fetchedItems = new HashMap<UUID, IAuditable>();
		final List<IAuditableHandle> fetchStates = new ArrayList<IAuditableHandle>();
		final List<IItemHandle> fetchLatest = new ArrayList<IItemHandle>();
			
		for (IAuditableHandle handle : handles) {
			// Remote items are tested first, so they never reach the state fetch, even when the
			// handle carries a state id.
			if (isRemote(handle)) { // No state for remote items
				fetchedItems.put(handle.getItemId(), (IAuditable) getRemoteItem(handle));
			} else if (handle.hasStateId()) {
				fetchStates.add(handle);
			} else  {
				fetchLatest.add(handle);
			}
		}
		
		// The repository is called only when the list is non-empty; otherwise an empty list stands
		// in.
		List<com.ibm.team.repository.common.model.Item> latest =
			fetchLatest.size() > 0 ? super.fetchLatest(fetchLatest) : Collections.<com.ibm.team.repository.common.model.Item>emptyList();
		for (com.ibm.team.repository.common.model.Item item : latest) {
			fetchedItems.put(item.getItemId(), (IAuditable) item);
		}
	
		final IAuditableHandle[] stateHandles = fetchStates.toArray(new IAuditableHandle[fetchStates.size()]);
	
		IAuditable[] states = (IAuditable[]) (fetchStates.size() > 0 ? (IAuditable[]) repositoryItemService().fetchStates(stateHandles, null) : new IAuditable[0]);
		for (IAuditable state : states) {
			fetchedItems.put(state.getStateId(), state);
		}
		
		final List result = new ArrayList(handles.size());
		for (final IAuditableHandle handle : handles) {
			// The map mixes keys: states fetched by state id are keyed by state id, while latest
			// and remote items are keyed by item id. The lookup must use the same choice that
			// filled the map.
			IAuditable item = handle.hasStateId()? fetchedItems.get(handle.getStateId()) : fetchedItems.get(handle.getItemId());
			result.add(item);
		}
		
		return result;
	}
	
	public Component fetchLatest(final IComponentHandle handle) throws TeamRepositoryException {
		Component result = (Component)super.fetchLatest(handle);
		return result;
	}

	public Configuration fetchLatest(ConfigurationHandle config)
			throws TeamRepositoryException {

		Set<StateSelection> selections = fetchLatestSelections(config);
		Configuration pseudoWorkingCopy = ScmFactory.eINSTANCE
				.createConfiguration();

		pseudoWorkingCopy.setItemId(config.getItemId());
		final ConfigurationProxy proxy = lookupConfigurationProxy(config);
		// Uses the proxy's state id when it has one; otherwise the primary's state id is used, so
		// the result always carries a state id.
		if (proxy.getConfiguration().hasStateId()) {
			pseudoWorkingCopy.setStateId(proxy.getConfiguration().getStateId());
		} else {
			// Ensure config has a valid state id
			pseudoWorkingCopy.setStateId(scmMediator.retrieveConfigurationPrimary(config).getStateId());
		}

		// The selections are copied so the returned configuration does not share objects with the
		// proxy's selections. Adding the originals to another containment list would also detach
		// them.
		Collection<StateSelection> copies = (Collection<StateSelection>) EcoreUtil
				.copyAll(selections);
		pseudoWorkingCopy.getSelections().addAll(copies);

		return pseudoWorkingCopy;
	}

	public Workspace fetchLatest(IWorkspaceHandle workspaceHandle) throws TeamRepositoryException {
		if( remoteWorkspaces.containsKey(workspaceHandle.getItemId()))
			return remoteWorkspaces.get(workspaceHandle.getItemId());

		// The cast selects the ISimpleItemHandle overload instead of recursing into this method.
		// That overload passes workspace handles on to super.
		Workspace result = (Workspace) fetchLatest((ISimpleItemHandle) workspaceHandle);
		return result;
	}

	public Set<StateSelection> fetchLatestSelections(
			ConfigurationHandle config) throws TeamRepositoryException {

		IConfigurationProxy proxy = lookupConfigurationProxy(config);
		// Ordered by item id. A second selection for an item id already present is dropped.
		Set<StateSelection> selections = new TreeSet<StateSelection>(
				ConfigurationUtils.stateSelectionItemIdComparator);
		Iterator<StateSelection> iter = proxy.iterator(getScmMediator());
		while (iter.hasNext()) {
			StateSelection ss = iter.next();
			selections.add(ss);
		}

		return selections;
	}

	/**
	 * This method, basically the same as 
	 * {@link ScmTransactionContext#fetchLatestSelections(ConfigurationHandle)}
	 * above, returns the iterator directly without putting the elements of the iterator in an
	 * intermediate set.
	 * 
	 * @param config
	 */
    public Iterator<StateSelection> fetchLatestSelectionsIterator(ConfigurationHandle config) throws TeamRepositoryException {
        if (config == null) {
            throw new IllegalArgumentException();
        }
        IConfigurationProxy proxy = lookupConfigurationProxy(config);
        return proxy.iterator(getScmMediator());
    }
	    
	/**
	 * Retrieves the state selections chosen by the bits of selectionFlags:
	 * 1 selects items without a parent, 2 the items themselves, 0x20 their
	 * ancestors (only together with 2), 4 their children and 8 their parents.
	 */
	public Map<UUID,StateSelection> retrieveStateSelections(ConfigurationHandle config, 
			Collection<IVersionableHandle> mainItemHandles, SelectionTable table, 
			final int selectionFlags) throws TeamRepositoryException {
		// With no items and bit 1 unset, no flag can select anything.
		if (mainItemHandles.isEmpty() && (selectionFlags & 1) == 0) return Collections.emptyMap();
		
		Collection<IVersionableHandle> toFetch = mainItemHandles;
		if (table != null) {
			// Items already recorded in the table for these flags are skipped. The returned map
			// then holds only newly retrieved selections (plus parentless ones for bit 1).
			Map<UUID, IVersionableHandle> tableForItems = ConfigUtil.tableForItems(mainItemHandles);
			tableForItems.keySet().removeAll(table.getItemIds(selectionFlags));
			toFetch = tableForItems.values();
		}
		
		Map<UUID,StateSelection> results = new HashMap<UUID, StateSelection>();
		
		final IConfigurationProxy cp = lookupConfigurationProxy(config);

		if ((selectionFlags & 1) != 0) {
			List<StateSelection> selections = cp.getStateSelectionsForItemsWithoutParent(getScmMediator());
			for (StateSelection ss : selections) {
				results.put(ss.getItem().getItemId(), ss);
			}
		}
		
		// Both 2 and 0x20 are set. Example: 0x23 selects parentless items plus the items and their
		// ancestors.
		if ((selectionFlags & 0x22) == 0x22) {
			cp.getStateSelectionsForItemsAndAncestors(toFetch, results, getScmMediator());
		} else {
			// 0x20 without 2 is rejected rather than ignored.
			if ((selectionFlags & 2) == 0 && (selectionFlags & 0x20) != 0) {
				throw new IllegalArgumentException("Implementation limitation : " +
						"Cannot select ancestors without selecting items at this time.");
			}
			
			if ((selectionFlags & 2) != 0) {
				cp.getStateSelectionsForItems(toFetch, results, getScmMediator());
			}
		}
	
		if ((selectionFlags & 4) != 0) {
			cp.getStateSelectionsForChildrenOfItems(toFetch, results, getScmMediator());
		}
		
		if ((selectionFlags & 8) != 0) {
			cp.getStateSelectionsForParentsOfItems(toFetch, results, getScmMediator());
		}
		
		if (table != null) {
			// Records what was fetched so a later call with the same table and flags skips these
			// items.
			table.putAll(results, ConfigUtil.getItemIds(toFetch), selectionFlags);
		}
		return results;
	}

	/**
	 * Retrieves the state selections of the given items and of all their
	 * descendants, level by level.
	 */
	public Map<UUID, StateSelection> retrieveStateSelectionsForItemsAndDescendants(ConfigurationHandle config, Collection<? extends IVersionableHandle> itemHandles) throws TeamRepositoryException {
		if (itemHandles.isEmpty()) return Collections.emptyMap();
		
		final IConfigurationProxy cp = lookupConfigurationProxy(config);
		
		Map<UUID, StateSelection> result = new HashMap<UUID, StateSelection>();
		Map<UUID, StateSelection> forItems = cp.getStateSelectionsForItems(itemHandles, getScmMediator());
		result.putAll(forItems);
		// Walks one level of children per pass and stops at the first level with no children. A
		// cycle in the parent links would never end. Results are keyed by item id, so a later
		// level overwrites an earlier one with the same id.
		while (!forItems.isEmpty()) {
			Map<UUID,StateSelection> children = new HashMap<UUID, StateSelection>();
			cp.getStateSelectionsForChildrenOfItems(getHandles(forItems), children, getScmMediator());
			result.putAll(children);
			forItems = children;
		}
		
		return result;
	}

	public void visitStateSelectionsForItemsAndDescendants(ConfigurationHandle config, Collection<? extends IVersionableHandle> itemHandles, StateSelectionVisitor visitor) throws TeamRepositoryException {
		if (itemHandles.isEmpty()) return;
		
		final IConfigurationProxy cp = lookupConfigurationProxy(config);
		
		Map<UUID, StateSelection> forItems = cp.getStateSelectionsForItems(itemHandles, getScmMediator());
		while (!forItems.isEmpty()) {
			List<IVersionableHandle> toVisit = new ArrayList<IVersionableHandle>();
			for (StateSelection ss : forItems.values()) {
				// Children are fetched only for selections the visitor accepts; returning false
				// prunes that subtree.
				if (visitor.visit(ss)) {
					toVisit.add(getHandle(ss));
				}
			}
			Map<UUID,StateSelection> children = new HashMap<UUID, StateSelection>();
			// When no selection is accepted, children stays empty and the loop ends.
			if (!toVisit.isEmpty()) {
				cp.getStateSelectionsForChildrenOfItems(toVisit, children, getScmMediator());
			}
			forItems = children;
		}
	}

	/**
	 * Rebuilds the handle with a null state id, so child lookups go by item id only and ignore the
	 * selected state.
	 */
	private IVersionableHandle getHandle(StateSelection ss) {
		IVersionableHandle item = ss.getItem();
		return (VersionableHandle) item.getItemType().createItemHandle(item.getItemId(), null);
	}

	private Collection<IVersionableHandle> getHandles(
			Map<UUID, StateSelection> forItems) {
		Collection<IVersionableHandle> result = new ArrayList<IVersionableHandle>(forItems.size());
		for (StateSelection ss : forItems.values()) {
			result.add(getHandle(ss));
		}
		return result;
	}

	public Merger.ScmIterator<HistoryGraphNode> getHistoryGraphNodeIterator(String hash) throws TeamRepositoryException {
		return new HistoryGraphNodeIterator(hash);
	}

}
