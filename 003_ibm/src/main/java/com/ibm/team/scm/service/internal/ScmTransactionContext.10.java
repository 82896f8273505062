package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.PatchInProgressException;
import com.ibm.team.scm.common.VersionablePermissionDeniedException;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.ContributorSCMRecordHandle;
import com.ibm.team.scm.common.internal.dto.ComponentLocks;
import com.ibm.team.scm.common.internal.dto.ContributorLocks;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.WorkspaceComponentPair;
import com.ibm.team.scm.common.internal.dto.WorkspaceLocks;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricBasisEntry;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.db.metadata.patch.CurrentPatchHelper;
import com.ibm.team.scm.service.internal.permissions.IVersionablePermissionProvider;
import com.ibm.team.scm.service.internal.permissions.VersionablePermissionsProvider;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.internal.utils.ConfigurationProxy;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

public class ScmTransactionContext extends RepositoryTransactionContext {
	
	/**
	 * Keys are either history graph node hashes or component entry id strings. Both share one
	 * namespace.
	 */
	private final Map<String, ConfigurationHandle> historyGraphNodeHashesOrComponentIdsToCachedConfig = new HashMap<String, ConfigurationHandle>();
	
	private static final String TRACING_FETCH = new StringBuilder("scm_trace").append(".").append(ScmTransactionContext.class.getName()).append('.').append("fetch").toString();

	private final IAbstractScmService serviceCalled;
	
	private int tracingThreshold = -1; // -1 means 'off'
	
	private int fetchCount = 0;
	
	private final Map<String, HistoryGraphNode> newGraphNodes = new HashMap<String, HistoryGraphNode>();
	
	private final Map<UUID, Map<UUID, Map<UUID, IVersionableHandle>>> locksToReleaseInTxn = new HashMap<UUID, Map<UUID, Map<UUID, IVersionableHandle>>>();
	
	/**
	 * One WorkspaceLocks is built per workspace and one ComponentLocks per component. Each
	 * component carries a single ContributorLocks for the logged-in contributor. An empty map
	 * yields an empty list.
	 */
	public List<WorkspaceLocks> getLocksToRelease() {
		List<WorkspaceLocks> result = new ArrayList<WorkspaceLocks>();
		
		for (Map.Entry<UUID, Map<UUID, Map<UUID, IVersionableHandle>>> e: locksToReleaseInTxn.entrySet()) {
			WorkspaceLocks wl = ScmDtoFactory.eINSTANCE.createWorkspaceLocks();
			// The handles are built from ids only, with no state id.
			wl.setWorkspace((IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(e.getKey(), null));
			for (Map.Entry<UUID, Map<UUID, IVersionableHandle>> e2: e.getValue().entrySet()) {
				ComponentLocks cl = ScmDtoFactory.eINSTANCE.createComponentLocks();
				cl.setComponent((IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(e2.getKey(), null));

				wl.getComponentLocks().add(cl);
				
				ContributorLocks contLocks = ScmDtoFactory.eINSTANCE.createContributorLocks();
				contLocks.setContributor(getLoggedInContributorHandle());
				cl.getContributorLocks().add(contLocks);
				
				contLocks.getVersionables().addAll((e2.getValue()).values());
			}
			
			result.add(wl);
		}
		
		return result;
	}
	
	/**
	 * Find latest-state for all versionables affected in change sets ending with id
	 * @param hgnHash
	 * @param includeDeleted 
	 * @return the handles of the results, the configuration id if one was found
	 * @throws TeamRepositoryException 
	 */
	public LatestStateForAllItemsInResult retrieveLatestStateForAllItemsIn(String hgnHash, boolean includeDeleted) throws TeamRepositoryException {
		Map<UUID, IVersionableHandle> result = new HashMap<UUID, IVersionableHandle>();

		UUID configurationId= null;
		
		String currentHash = hgnHash;
		while (currentHash != null) {
			// Nodes created in this transaction live only in newGraphNodes. The first hash not
			// found there is persisted, and the mediator resolves it together with all of its
			// ancestors.
			HistoryGraphNode historyGraphNode= newGraphNodes.get(currentHash);
			if (historyGraphNode == null) {
				// we reached old change sets, call mediator
				LatestStateForAllItemsInResult latestStateForAllItemsInResult= getScmMediator().retrieveLatestStateForAllItemsIn(currentHash, includeDeleted);
				// states already collected from newer change sets take precedence
				for (IVersionableHandle v : latestStateForAllItemsInResult.getHandles()) {
					if (!result.containsKey(v.getItemId())) {
						result.put(v.getItemId(), v);
					}
				}
				configurationId= latestStateForAllItemsInResult.getConfigurationId();
				break;
			} 
			ConfigurationHandle configurationHandle;
			// A cached configuration ends the walk. States gathered from newer nodes are kept, and
			// the configuration id tells the caller where the rest comes from.
			if ((configurationHandle= historyGraphNodeHashesOrComponentIdsToCachedConfig.get(currentHash)) != null) {
				configurationId= configurationHandle.getItemId();
				break;
			}

			ChangeSet changeSet = (ChangeSet) fetchLatest(historyGraphNode.getChangeSetHandle());
			calculateLatestStates(changeSet, result);
			
			currentHash = historyGraphNode.getAncestorHash();
		}
		
		// Deletion markers (null state id) are dropped only when the walk reached no
		// configuration. When a configuration id is returned, they stay in the result.
		if (!includeDeleted && configurationId == null) {
			// Remove the ones without a state id
			Iterator<IVersionableHandle> it= result.values().iterator();
			while (it.hasNext()) {
				IVersionableHandle v= it.next();
				if (v.getStateId() == null) {
					it.remove();
				}
			}
		}
		
		return new LatestStateForAllItemsInResult(result.values().toArray(new IVersionableHandle[result.size()]), configurationId);
	}
	
	/**
	 * Get iterator that walks chain of graph nodes that affect at least one of the versionables and have created a later version the versionable.
	 *  
	 * @param hgnHash
	 * @param followLinks 
	 * @param itemHandles
	 * @return the iterator
	 * @throws TeamRepositoryException 
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Merger.ScmIterator<HistoryGraphNode> getGraphNodesAffectingVersionableItemsIterator(String hgnHash, IVersionableHandle[] itemHandles, boolean followLinks) throws TeamRepositoryException {
		return (Merger.ScmIterator) new RecentGraphNodesAffectingIterator(this, hgnHash, itemHandles, followLinks);
	}
	
	/**
	 * Get iterator that walks chain of graph nodes that affect at least one of the versionables and have created a later version the versionable.
	 *  
	 * @param hgnHash the hash to start walking at
	 * @param itemHandles the versionables of interest
	 * @param followLinks 
	 * @param trimChanges 
	 * @return change sets affecting item handles
	 * @throws InternalRepositoryException 
	 */
	public Merger.ScmPagedIterator<Map.Entry<HistoryGraphNode, ChangeSet>> getChangeSetsAffectingVersionableItemsIterator(String hgnHash, IVersionableHandle[] itemHandles, boolean followLinks, boolean trimChanges) throws InternalRepositoryException {
		try {
			// Checked exceptions from building the iterator are rethrown as
			// InternalRepositoryException to fit this method's signature.
			return new RecentChangeSetsAffectingIterator(hgnHash, itemHandles, followLinks, trimChanges);
		} catch (TeamRepositoryException e) {
			throw new InternalRepositoryException(e);
		}
	}

	private void calculateLatestStates(ChangeSet cs, Map<UUID, IVersionableHandle> result) {
		for (Iterator<IChange> iterator = cs.changes().iterator(); iterator.hasNext();) {
			IChange change = iterator.next();
			UUID itemId= change.item().getItemId();
			// The walk runs from newest to oldest, so the first state recorded for an item is its
			// latest one.
			if (!result.containsKey(itemId)) {
				IVersionableHandle afterState= change.afterState();
				if (afterState == null) {
					// A deleted item becomes a handle with a null state id. It still claims the
					// item id, so older change sets further back cannot supply an earlier state
					// for it.
					afterState = (IVersionableHandle) change.item().getItemType().createItemHandle(itemId, null);
					result.put(itemId, afterState);
				} else if (afterState != null) {
					result.put(itemId, afterState);
				}
			}
		}
	}

	@Override
	public <T extends Item> List<T> fetchLatest(List<? extends IItemHandle> handles) throws TeamRepositoryException {
		return doFetchLatest(handles, false);
	}
	
	public <T extends Item> List<T> fetchLatestSkipNotFound(List<? extends IItemHandle> handles) throws TeamRepositoryException {
		return doFetchLatest(handles, true);
	}
	
	public <T extends Item> List<T> fetchLatest(List<? extends IItemHandle> handles, boolean skipNotFound, boolean skipPermissionDenied) throws TeamRepositoryException {
		return doFetchLatest(handles, skipNotFound, skipPermissionDenied);
	}
	
	private <T extends Item> List<T> doFetchLatest(List<? extends IItemHandle> handles, boolean skipNotFound) throws TeamRepositoryException {
		return doFetchLatest(handles, skipNotFound, false);
	}

	@SuppressWarnings("unchecked")
	private <T extends Item> List<T> doFetchLatest(List<? extends IItemHandle> handles, boolean skipNotFound, boolean skipPermissionDenied) throws TeamRepositoryException {
		// The capacity is sized so every remote handle fits under the default 0.75 load factor
		// without rehashing. For example, 30 handles give a capacity of 40.
		Map<UUID, Item> remoted = new HashMap<UUID, Item>((int)(((double)handles.size())/0.75));
		List<IItemHandle> toFetch = new ArrayList<IItemHandle>(handles.size());
		for (IItemHandle h : handles) {
			if (isRemote(h)) {
				IItem latest = getRemoteItem(h);
				remoted.put(h.getItemId(), (Item)latest);
			} else {
				toFetch.add(h);
			}
		}
		Map<UUID, Item> fromSuper = new HashMap<UUID, Item>();
		List<Item> fetchLatest = null;
		try {
			// The batch fetch fails as a whole on one missing or forbidden item. When skipping is
			// allowed, each handle is refetched on its own so the remaining items are still
			// returned.
			fetchLatest = super.fetchLatest(toFetch);
		}
		catch (ItemNotFoundException inf) {
			if (!skipNotFound)
				throw new ItemNotFoundException(inf.getMessage(), inf);
			// fall back to fetching one by one, skipping the missing items
			fetchLatest = singleFetchLatest(toFetch, skipNotFound, skipPermissionDenied);
		}
		catch (PermissionDeniedException pde) {
			// When a NotFound was being skipped, singleFetchLatest can still throw
			// PermissionDenied here unless skipPermissionDenied is also set.
			if (!skipPermissionDenied)
				throw new PermissionDeniedException(pde.getMessage(), pde);
			fetchLatest = singleFetchLatest(toFetch, skipNotFound, skipPermissionDenied);
		}
		// Positions in fetchLatest line up one to one with toFetch. The batch fetch and
		// singleFetchLatest both keep that order, so index i maps back to the handle that produced
		// it.
		for (int i = 0; i < fetchLatest.size(); i++) {
			IItemHandle f = toFetch.get(i);
			Item item = fetchLatest.get(i);
			fromSuper.put(f.getItemId(), item);
		}
		
		// The result follows the order of handles, not of the fetch. Duplicate handles map to the
		// same item through the item-id maps.
		List result = new ArrayList<Item>(handles.size());
		for (IItemHandle handle : handles) {
			UUID itemId = handle.getItemId();
			if (remoted.containsKey(itemId))
				result.add(remoted.get(itemId));
			else
				result.add(fromSuper.get(itemId));
		}

		// Every requested handle counts toward the trace threshold, including remote items and
		// skipped nulls.
		checkTracingThreshold(result.size());
		return result;
	}

	private List<Item> singleFetchLatest(List<? extends IItemHandle> handles, boolean skipNotFound, boolean skipPermissionDenied) throws TeamRepositoryException {
		List<Item> result = new ArrayList<Item>(handles.size());
		for (IItemHandle handle : handles) {
			try { 
				result.add(super.fetchLatest(handle)); 
			}
			catch (ItemNotFoundException inf) {
				if (!skipNotFound)
					throw new ItemNotFoundException(inf.getMessage(), inf);
				// A null placeholder keeps the list aligned with the handles, so a skipped item
				// comes out as null in the final result instead of shifting later items.
				result.add(null);
			}
			catch (PermissionDeniedException pde) {	
				if (!skipPermissionDenied)
					throw new PermissionDeniedException(pde.getMessage(), pde);
				result.add(null);
			}
	
		}
		return result;
	}
	
	@Override
	protected Item fetchCurrent(IItemHandle handle, boolean allowDeleted) throws TeamRepositoryException {
		Item result = super.fetchCurrent(handle, allowDeleted);
		checkTracingThreshold(1);
		return result;
	}
	
	/**
	 * A threshold of -1 disables counting entirely, and fetchCount stays unchanged.
	 */
	private void checkTracingThreshold(int increment) {
		if (tracingThreshold > -1) {
			fetchCount += increment;
			if (fetchCount > tracingThreshold) {
				Log log = LogFactory.getLog(TRACING_FETCH);
				if (log.isTraceEnabled()) {
					String userId = TeamServiceContext.getCurrent().getUserid();
					StringBuffer buffer = new StringBuffer();
					buffer.append(NLS.bind(Messages.getString("ScmTransactionContext.2"), new Object[] { userId, String.valueOf(tracingThreshold), ((Object) serviceCalled).getClass().getName()})); //$NON-NLS-1$
					StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
					for (int i = 0; i < stackTrace.length; i++) {
						buffer.append('\n');
						buffer.append(stackTrace[i].toString());
					}
					log.trace(buffer);
				}
				// The threshold doubles after each crossing and fetchCount is never reset. A
				// threshold of 100 therefore traces once past 100 fetches, then past 200, then
				// 400. This happens even when trace logging is disabled.
				tracingThreshold *= 2;
			}
		}
	}

	public ContributorSCMRecordHandle getContributorSCMRecord(IContributorHandle contributor) {
		return getContributorRecord(contributor.getItemId());
	}

	/**
	 * Check that the user can write the versionables provided in the context of a given component
	 * @param component the component in which to perform write check
	 * @param versionables the versionables to check
	 * @throws TeamRepositoryException	
	 */
	public void validateWriteAccess(IComponentHandle component, IVersionableHandle[] versionables) throws TeamRepositoryException {
		// No versionables means nothing to check, so the permission provider is never created.
		if (versionables.length == 0)
			return;
		
		IVersionablePermissionProvider vpp = VersionablePermissionsProvider.createFor(this);
		boolean[] result = vpp.validateForWrite(this, component, versionables);
		List<IVersionableHandle> hidden = new ArrayList<IVersionableHandle>();
		// result is parallel to versionables. A false at position i marks versionables[i] as not
		// writable.
		for (int i=0; i < result.length; i++) {
			if (!result[i])
				hidden.add(versionables[i]);
		}
		if (!hidden.isEmpty()) {
			// Pre-4.0 clients get a plain PermissionDeniedException without the list of affected
			// versionables.
			if(CompatibilityUtil.isPre40xClient())
				throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmTransactionContext.versionabelWritePermissions"), getLoggedInContributor().getName()));
			throw VersionablePermissionDeniedException.exceptionFor(
					NLS.bind(Messages.getString("ScmTransactionContext.versionabelWritePermissions"), getLoggedInContributor().getName()), //$NON-NLS-1$
					repositoryItemService().getRepositoryRoot().getItemId(), null, component, hidden, false);
		}
	}
	
	public String getGraphNodeHashOrComponentEntryId(ConfigurationHandle configHandle) throws TeamRepositoryException {
		// A fetched Configuration that already carries a graph node hash is answered directly.
		// Bare handles, or configurations without a hash, go through the proxy lookup.
		if (configHandle instanceof Configuration) {
			Configuration c= (Configuration) configHandle;
			String historyGraphNode= c.getHistoryGraphNode();
			if (historyGraphNode != null) {
				return historyGraphNode;
			}
		}
		ConfigurationProxy cp= lookupConfigurationProxy(configHandle);
		
		return cp.getHistoryNodeHash();
	}


	/**
	 * Check that the user can read the versionables provided in the context of a given component
	 * @param component the component in which to perform read check
	 * @param versionables the versionables to check
	 * @return a boolean array indicating permission status for the provided handles
	 * @throws TeamRepositoryException
	 */
	public boolean[] validateReadAccess(IComponentHandle component, IVersionableHandle[] versionables) throws TeamRepositoryException {
		// An empty request returns an empty array without consulting the permission provider.
		if (versionables.length == 0)
			return new boolean[0];
		
		IVersionablePermissionProvider vpp = VersionablePermissionsProvider.createFor(this);
		boolean[] result = vpp.validateForRead(this, component, versionables);
		return result;
	}

	public List<IChangeSetHandle> activeChangeSetHandles(String historyGraphNode) throws TeamRepositoryException {
		List<IChangeSetHandle> l = new ArrayList<IChangeSetHandle>();
		
		Merger.ScmIterator<HistoryGraphNode> iterator= getHistoryGraphNodeIterator(historyGraphNode);
		
		try {
			// The walk stops at the first node with no active change set, so only the unbroken run
			// of active change sets from the starting node is returned.
			while (iterator.hasNext(5)) {
				HistoryGraphNode node= (HistoryGraphNode) iterator.next(5);
				if (!node.containsActiveChangeSet()) {
					return l;
				}
				l.add(node.getChangeSetHandle());
			}
		} finally {
			// The iterator is closed on every exit path, including the early return.
			iterator.close();
		}
		return l;
	}

	/**
	 * Resolve the relevant configuration for a given workspace and component
	 * @param workspace
	 * @param component
	 * @return the resolved configuration
	 * @throws TeamRepositoryException
	 */
	public ConfigurationHandle getConfigForComponentEntry(IWorkspaceHandle workspace, IComponentHandle component) throws TeamRepositoryException {
		ComponentEntry entry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspace, component, this);
		return getConfigForComponentEntry(entry);
	}
	
	/**
	 * Resolve the relevant configuration for a given component entry
	 * @param entry the entry
	 * @return the resolved configuration
	 * @throws TeamRepositoryException
	 */
	public ConfigurationHandle getConfigForComponentEntry(ComponentEntry entry) throws TeamRepositoryException {
		if (entry == null) 
			throw new IllegalArgumentException();
		// A time dependency on the configuration is recorded only for local entries.
		if (!isRemote(entry)) {
			addConfigurationTimeDependency(entry);
		}
		// The entry's item id string serves as the key for the configuration lookup.
		String hgn = entry.getItemId().getUuidValue();
		
		return getConfigForHistoryGraphNode(hgn);
	}

	public Merger.ScmIterator<HistoricEntry> getHistoricEntryIterator(IWorkspaceHandle workspace, IComponentHandle component) throws TeamRepositoryException {
		// Both handles are required, since their item ids key the iterator.
		if(workspace == null || component == null)
			throw new IllegalArgumentException();
		
		return new HistoricEntryIterator(workspace.getItemId(), component.getItemId(), 2048);
	}

	public void assertWritesAllowed() throws TeamRepositoryException {
		IReadOnlyModeService service= (IReadOnlyModeService) getServiceCalled().getService(IReadOnlyModeService.class);
		// Without a read-only mode service, writes are allowed.
		if (service != null) {
			service.assertNotReadOnlyMode();
		}
	}

	public Map<String, SortedSet<HistoricEntry>> fetchHistoricEntries(List<String> hashes, WorkspaceComponentPair pair, List<HistoricEntry.OperationKind> kinds) throws TeamRepositoryException {
		return getScmMediator().fetchHistoricEntries(hashes, pair, kinds);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Merger.ScmIterator<HistoricBasisEntry> getHistoricBasisIterator(ComponentEntry entry) throws TeamRepositoryException {
		if (entry == null) 
			throw new IllegalArgumentException();
		
		return (Merger.ScmIterator) new HistoricBasisIterator(this, entry);
	}

	public Merger.ScmIterator<HistoricBasisEntry> getHistoricBasisForNodes(Set<String> nodeHashes, ComponentEntryHandle[] componentEntryHandles) throws TeamRepositoryException {
		// Null or empty inputs are rejected before any fetch.
		if (componentEntryHandles == null || componentEntryHandles.length == 0 || nodeHashes == null || nodeHashes.size() == 0)
			throw new IllegalArgumentException();

		// all entries must belong to the same component
		List<ComponentEntry> componentEntries = fetchLatest(Arrays.asList(componentEntryHandles));
		UUID[] workspaceIds = new UUID[componentEntryHandles.length];
		// The first entry's component is the reference. Any entry from another component is
		// rejected.
		UUID componentId = componentEntries.get(0).getComponent().getItemId();
		int idx = 0;
		long index, highestIndex = 0;
		for (ComponentEntry entry: componentEntries) {
			if (componentId.equals(entry.getComponent().getItemId()))
				workspaceIds[idx++] = entry.getWorkspace().getItemId();
			else
				throw new IllegalArgumentException();
			// highestIndex ends as the largest historic entry index among the entries. Indices 3,
			// 7 and 5 give 7, and it never goes below 0.
			index = entry.getHistoricEntryIndex();
			if (index > highestIndex)
				highestIndex = index;
		}
		
		return getScmMediator().getHistoricEntriesWithBasisHash(workspaceIds, componentId, nodeHashes, IScmDataMediator.Direction.DESCENDING, highestIndex);
	}

	/**
	 * Cache of current ports, keyed by workspace id and then by component id.
	 */	
	private final Map<UUID, Map<UUID, ICurrentPatch>> currentPortsMap = new HashMap<UUID, Map<UUID, ICurrentPatch>>();
	
	public ICurrentPatch fetchCurrentPort(IWorkspaceHandle workspace, IComponentHandle component) throws TeamRepositoryException {
		// containsKey rather than a null check, so a cached null (no current port) is also served
		// from the cache without a fetch.
		Map<UUID, ICurrentPatch> map = currentPortsMap.get(workspace.getItemId());
		if (map != null && map.containsKey(component.getItemId()))
			return map.get(component.getItemId());

		CurrentPatchHelper cph = new CurrentPatchHelper(this);
		ICurrentPatch cp = cph.fetchCurrentPort(workspace, component);
		
		// The value is cached even when it is null, so a later lookup for the same pair skips the
		// helper.
		cacheCurrentPort(workspace, component, cp);
		
		return cp;
	}
	/**
	 * Cache a workspace-component current port, replacing any previously cached value.
	 * @param workspace
	 * @param component
	 * @param currentPort
	 */
	public void cacheCurrentPort(IWorkspaceHandle workspace, IComponentHandle component, ICurrentPatch currentPort) {
		Map<UUID, ICurrentPatch> map = currentPortsMap.get(workspace.getItemId());
		if (map == null) {
			map = new HashMap<UUID, ICurrentPatch>();
			currentPortsMap.put(workspace.getItemId(), map);
		}
		map.put(component.getItemId(), currentPort);
	}

	public void ensureNoCurrentPorts(IWorkspaceHandle workspace, List<IComponentHandle> components)	throws TeamRepositoryException {
		// Throws when any of the listed components has a current port in the workspace.
		if (hasCurrentPorts(workspace, components)) {
			throw new PatchInProgressException(NLS.bind(Messages.getString("ScmTransactionContext.5"), fetchLatest(workspace).getName())); //$NON-NLS-1$
		}
	}

	public boolean hasCurrentPorts(IWorkspaceHandle workspace, List<IComponentHandle> components) throws TeamRepositoryException {
		CurrentPatchHelper helper = new CurrentPatchHelper(this);
		return helper.hasCurrentPort(workspace, components);
	}
}
