package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.ICustomAttribute;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.HierarchyBaseline;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntryQueryParms;
import com.ibm.team.scm.service.internal.utils.ConfigurationProxy;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.PartialConfigurationPool;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.logging.Log;

public class ScmTransactionContext extends RepositoryTransactionContext {

	private final Map<String, HistoryGraphNode> newGraphNodes = new HashMap<String, HistoryGraphNode>();
	private final Map<String, HistoryGraphNode> remoteGraphNodes = new HashMap<String, HistoryGraphNode>();

	public class HistoricEntryIterator extends Merger.BatchingScmIterator<HistoricEntry>{

		private UUID workspace = null;
		private UUID component = null;
		/**
		 * With the default DESCENDING direction, Long.MAX_VALUE makes the first batch begin at the
		 * highest index there is.
		 */
		private long startingIndex = Long.MAX_VALUE;
		private int batchSize = 2048;
		private IScmDataMediator.Direction direction = IScmDataMediator.Direction.DESCENDING;
		private Set<HistoricEntry.OperationKind> kinds = null;

		public HistoricEntryIterator(UUID workspace, UUID component, int batchSize) throws TeamRepositoryException {
			this.workspace = workspace;
			this.component = component;
			this.batchSize = batchSize;
		}
		
		public HistoricEntryIterator(UUID workspace, UUID component, long startingIndex, IScmDataMediator.Direction direction, int batchSize) throws TeamRepositoryException {
			this.workspace = workspace;
			this.component = component;
			this.direction = direction;
			this.startingIndex = startingIndex;
			this.batchSize = batchSize;
		}
		
		public HistoricEntryIterator(UUID workspace, UUID component, long startingIndex, IScmDataMediator.Direction direction, Set<HistoricEntry.OperationKind> kinds, int batchSize) throws TeamRepositoryException {
			this.workspace = workspace;
			this.component = component;
			this.direction = direction;
			this.startingIndex = startingIndex;
			this.kinds = kinds;
			this.batchSize = batchSize;
		}

		@Override
		protected Merger.ScmIterator<HistoricEntry> getIterator(HistoricEntry lastItem)
				throws TeamRepositoryException {
			// Each later batch starts one past the last entry returned, in the direction of
			// travel. For example, a last index of 100 gives 99 when descending and 101 when
			// ascending.
			int offset = direction == IScmDataMediator.Direction.DESCENDING ? -1 : 1;
			long starting = (lastItem != null) ? (lastItem.getIndex() + offset) : (startingIndex);
			// A descending walk that has passed index 0 would ask for -1, so no further batch is
			// queried.
			if (starting < 0)
				return null;
			HistoricEntryQueryParms parms = new HistoricEntryQueryParms(workspace, component);
			parms.setStartingIndex(starting);
			parms.setDirection(direction);
			parms.setKinds(kinds);
			parms.setMaxResult(batchSize);
			return scmMediator.getHistoricEntryIterator(parms);
		}
		
	}


	/**
	 * Walks a history graph from a hash through its ancestors. Nodes held in this context are
	 * preferred, and the rest come from the mediator starting at the first hash the context does
	 * not hold.
	 */
	private class HistoryGraphNodeIterator implements Merger.ScmIterator<HistoryGraphNode> {
		
		HistoryGraphNodeIterator(String hash) {
			this.currentHash = hash;
		}

		Merger.ScmIterator<HistoryGraphNode> iterator = null;
		String currentHash;
		HistoryGraphNode node;
		
		@Override
		public boolean hasNext(int desiredMax) throws TeamRepositoryException {
	
			// great, a node was pre-fetched
			if (node != null)
				return true;
			
			if (currentHash == null)
				return false;
			
			// Nodes fetched or created in this transaction are checked first, so they take
			// precedence over stored ones for the same hash.
			node = getHistoryGraphNodeInContext(currentHash);

			if (node != null) {
				// Advancing here lets the next call continue down the chain. A null ancestor ends
				// the walk at the check above.
				currentHash = node.getAncestorHash();
				return true;
			}
			
			// The mediator iterator is created only once, at the first hash missing from the
			// context. currentHash is not advanced for mediator results, so later calls repeat the
			// same missed lookup and fall through to it.
			if (iterator == null) 
				iterator = getScmMediator().getHistoryGraphNodeIterator(currentHash);
			
			return iterator.hasNext(desiredMax);
		}

		@Override
		public HistoryGraphNode next(int desiredMax) throws TeamRepositoryException {
			// Calling hasNext first makes sure a node found in the context is handed out before
			// anything from the mediator.
			if (!hasNext(desiredMax))
				throw new NoSuchElementException();
			if (node != null) {
				HistoryGraphNode result = node;
				// Clearing the prefetched node makes the next hasNext look up the ancestor.
				node = null;
				return result;
			}
			
			return iterator.next(desiredMax);
		}

		@Override
		public void close() throws TeamRepositoryException {
			if (iterator != null)
				iterator.close();
		}
	}
	
	private class RecentChangeSetsAffectingIterator implements Merger.ScmPagedIterator<Map.Entry<HistoryGraphNode, ChangeSet>> {

		/**
		 * Caps the page size. The block size is min(desiredMax, 2048), so 5000 gives 2048 and 100
		 * gives 100.
		 */
		final int MAX_BLOCK_SIZE = 2048;
		
		private Merger.ScmPagedIterator<HistoryGraphNode> nodeIterator = null;
		/**
		 * Starts empty so that the first hasNext or next loads a page.
		 */
		private Iterator<Map.Entry<HistoryGraphNode,ChangeSet>> iterator = Collections.EMPTY_LIST.iterator();
		private final String hash ;
		private final IVersionableHandle[] versionables ;
		private final Set<UUID> allVersionablesUUIDs;
		private Map.Entry<HistoryGraphNode,ChangeSet> cacheResult;
		private boolean followLinks = false;
		private boolean trimChanges = false;

		RecentChangeSetsAffectingIterator(String hash, IVersionableHandle[] versionables, boolean followLinks, boolean trimChanges) throws TeamRepositoryException {
			this.hash = hash;
			this.versionables = versionables;
			this.followLinks = followLinks;
			allVersionablesUUIDs = new HashSet<UUID>();
			for (IVersionableHandle handle : versionables) {
				allVersionablesUUIDs.add(handle.getItemId());
			}
			this.trimChanges = trimChanges;
		}

		/**
		 * Loads the next page only when the current one is exhausted. A null hash never yields
		 * results.
		 */
		private void ensureFetched(int desiredMax) throws TeamRepositoryException {
			
			if (cacheResult != null) {
				return;
			}
			
			if (iterator.hasNext())
				return;

			if (hash == null)
				return;
			
			int blockSize = Math.min(desiredMax, MAX_BLOCK_SIZE);
			
			if (nodeIterator == null) {
				// The node iterator is built on the first load. Later loads stop early when it has
				// nothing more.
				nodeIterator = (Merger.ScmPagedIterator<HistoryGraphNode>) new RecentGraphNodesAffectingIterator(ScmTransactionContext.this, hash, versionables, followLinks);
			} else {
				if (!nodeIterator.hasNext(blockSize))
					return;
			}
				
			List<HistoryGraphNode> nodes = new ArrayList<HistoryGraphNode>(blockSize);
			List<IChangeSetHandle> handles = new ArrayList<IChangeSetHandle>(blockSize);
			if (nodeIterator.hasNext(blockSize)) {
				// Fills at most one block, and stops at the end of the node iterator's current
				// page even when the block is not full.
				while (nodes.size() < blockSize && nodeIterator.pageHasNext(blockSize)) {
					HistoryGraphNode hgn = nodeIterator.next(blockSize);
					nodes.add(hgn);
					handles.add(hgn.getChangeSetHandle());
				}
			}
			
			// Nodes and change sets are paired by position, so fetchLatest must return exactly one
			// change set per handle in the same order. Any size mismatch is rejected.
			List<ChangeSet> changes = fetchLatest(handles);
			if (nodes.size() != changes.size())
				throw new IllegalStateException();
			
			List<Map.Entry<HistoryGraphNode,ChangeSet>> results = new ArrayList<Map.Entry<HistoryGraphNode,ChangeSet>>(nodes.size());
			for (int i = 0; i < nodes.size(); i++) {
				HistoryGraphNode hgn = nodes.get(i);
				ChangeSet cs = changes.get(i);
				// When trimming is on, each entry holds a new change set rather than the fetched
				// one.
				results.add(createEntry(hgn, trimChanges ? trimChanges(cs) : cs));
			}
			iterator = results.iterator();
		}
		
		/**
		 * Builds a new change set that keeps only the item id, state id and active flag. It holds
		 * only the changes whose item is one of the requested versionables. Merge states are
		 * rebuilt carrying only their state. The fetched change set's own change list is left
		 * unmodified.
		 */
		private ChangeSet trimChanges(ChangeSet oldChangeSet) {
			ChangeSet result = (ChangeSet) IChangeSet.ITEM_TYPE.createItem();
			result.setItemId(oldChangeSet.getItemId());			
			result.setStateId(oldChangeSet.getStateId());
			result.setActive(oldChangeSet.isActive());

			List<Change> changes = result.changes();
			// Clearing makes sure the result holds only the filtered changes.
			changes.clear();
			for (Change c : oldChangeSet.changes()) {				
				if (allVersionablesUUIDs.contains(c.item().getItemId())) {
		        	Change chg = ScmFactory.eINSTANCE.createChange();
		        	chg.setAfter(c.getAfter());
		        	chg.setBefore(c.getBefore());
		        	chg.setItem(c.getItem());
		        	List<MergeState> merges = chg.getMerges();
		        	for (MergeState ms : c.getMerges()) {
		        		MergeState merge = ScmFactory.eINSTANCE.createMergeState();
		        		merge.setState(ms.getState());
		        		merges.add(merge);
		        	}
		        	changes.add(chg);
				}
			}
			return result;
		}
		
		/**
		 * Entries are read-only, and setValue always throws.
		 */
		private Map.Entry<HistoryGraphNode,ChangeSet> createEntry(HistoryGraphNode hgn, ChangeSet cs) {
			return new Map.Entry<HistoryGraphNode,ChangeSet>() {

				@Override
				public ChangeSet setValue(ChangeSet object) {
					throw new UnsupportedOperationException();
				}

				@Override
				public ChangeSet getValue() {
					return cs;
				}

				@Override
				public HistoryGraphNode getKey() {
					return hgn;
				}
			};
		}

		@Override
		public boolean hasNext(int desiredMax) throws TeamRepositoryException {
			ensureFetched(desiredMax);
			if (cacheResult == null && !iterator.hasNext())
				return false;
			return true;
		}

		@Override
		public Map.Entry<HistoryGraphNode,ChangeSet> next(int desiredMax) throws TeamRepositoryException {
			ensureFetched(desiredMax);
			if (cacheResult != null) {
				Map.Entry<HistoryGraphNode,ChangeSet> result = cacheResult;
				cacheResult = null;
				return result;
			}
			return iterator.next();
		}

		@Override
		public void close() throws TeamRepositoryException {
			if (nodeIterator != null)
				nodeIterator.close();
		}
		
		public boolean pageHasNext(int desiredMax) throws TeamRepositoryException {
			if (cacheResult != null)
				return true;
			if (iterator != null)
				return iterator.hasNext();
			return hasNext(desiredMax);
		}
		
	}

	
	/**
	 * Matching nodes from both transaction caches are gathered, but the value returned is the
	 * mediator's list.
	 */
	public List<HistoryGraphNode>  getGraphNodesForChangeSets(List<IChangeSetHandle> changeSets) throws InternalRepositoryException, TeamRepositoryException {
		List<HistoryGraphNode> fromCache = new ArrayList<HistoryGraphNode>();
		Set<UUID> changeSetIds = ConfigUtil.getItemIds(changeSets);
		for (HistoryGraphNode hgn : remoteGraphNodes.values()) {
			if (changeSetIds.contains(hgn.getChangeSetId())) {
				fromCache.add(hgn);
			}
		}
		for (HistoryGraphNode hgn : newGraphNodes.values()) {
			if (changeSetIds.contains(hgn.getChangeSetId())) {
				fromCache.add(hgn);
			}
		}
		List<HistoryGraphNode> fromMediator = scmMediator.retrieveGraphNodesReferencingChangeSets(changeSets);
		List<HistoryGraphNode> toReturn = new ArrayList<HistoryGraphNode>(fromMediator.size() + fromCache.size());
		toReturn.addAll(fromCache);
		toReturn.addAll(fromMediator);
		return fromMediator;
	}

	public List<HistoryGraphNode>  getGraphNodesForClosedChangeSets(List<IChangeSetHandle> changeSets) throws InternalRepositoryException, TeamRepositoryException {
		List<HistoryGraphNode> fromCache = new ArrayList<HistoryGraphNode>();
		Set<UUID> changeSetIds = ConfigUtil.getItemIds(changeSets);
		for (HistoryGraphNode hgn : remoteGraphNodes.values()) {
			// A cached node counts as closed here only when its change set state id is null.
			if (changeSetIds.contains(hgn.getChangeSetId()) && hgn.getChangeSetStateId() == null) {
				fromCache.add(hgn);
			}
		}
		for (HistoryGraphNode hgn : newGraphNodes.values()) {
			if (changeSetIds.contains(hgn.getChangeSetId()) && hgn.getChangeSetStateId() == null) {
				fromCache.add(hgn);
			}
		}
		List<HistoryGraphNode> fromMediator = scmMediator.retrieveGraphNodesReferencingClosedChangeSets(changeSets);
		List<HistoryGraphNode> toReturn = new ArrayList<HistoryGraphNode>(fromMediator.size() + fromCache.size());
		toReturn.addAll(fromCache);
		toReturn.addAll(fromMediator);
		return fromMediator;
	}
	
	/**
	 * A remote item with the same hash wins over a node created in this transaction.
	 */
	HistoryGraphNode getHistoryGraphNodeInContext(String hash) throws TeamRepositoryException {
		HistoryGraphNode node = getRemoteItem(hash);
		if (node == null) {
			node = newGraphNodes.get(hash);
		}
		return node;
		
	}

	/**
	 * Visitor over the items selected by state selections.
	 */
	public static abstract class StateSelectionVisitor {
		/**
		 * Override this to actually receive handles as a visitor pattern.
		 * If this method does not get overridden, visit(StateSelection) gets called, which calls the pure-virtual visit(IVersionableHandle).
		 * @return true if further iteration is desired, false means notify to stop.
		 */
		public boolean visit(StateSelection ss) throws TeamRepositoryException {
			return visit(ss.getItem());
		}

		/**
		 * This has to get overridden to actually receive handles as a visitor pattern.
		 * @param handle a handle selected w/ a state.
		 * @return true if further iteration is desired, false means notify to stop.
		 * @throws TeamRepositoryException
		 */
		protected abstract boolean visit(IVersionableHandle handle) throws TeamRepositoryException;
	}

	private final Map<UUID, ConfigurationProxy> configurationProxies = new HashMap<UUID, ConfigurationProxy>();
	private final Map<UUID, ConfigurationHandle> configurationProxiesToSaveLater = new HashMap<UUID, ConfigurationHandle>();
	private final Map<String, ConfigurationHandle> historyGraphNodeHashesOrComponentIdsToCachedConfig = new HashMap<String, ConfigurationHandle>();
	private final PartialConfigurationPool partialConfigs;
	private final Set<String> lockedItems = new HashSet<String>();
	private boolean ranLock;

	private final Map<IItemType, Map<UUID, IItem>> itemsModifiedInTransaction;
	private final Map<IItemType, Map<UUID, IItem>> pastStatesProducedInTransaction;
	private final Map<IItemType, Map<UUID, IItem>> itemsModifiedInContext;
	private Map<UUID, Item> itemsToBeHandledForHGN;
	private int fakeGraphNodesCounter;
	
	private final IItemType configurationType;
	private final Map<UUID, TimeCheck> timesToCheck;
	private final Map<UUID, IVersionableIdentifier> versionIds;
	private final Map<UUID, ICustomAttribute> customAttributes;
	private final Map<UUID, HierarchyBaseline> hierarchyBaselines;
	private final Map<UUID, Map<UUID, IVersionableIdentifier>> stateIds;
	
	private static final int MAX_LOCK_ATTEMPTS = 3;
	
	private final IRdbRepositoryDataMediator txMediator;
	private final IScmDataMediator scmMediator;
		
	
	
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
	
	
    /**
     * Whether this level of RDBMS "needs" a change in isolation level to get a DB lock
     */
    private final boolean needsIsolationLevelChangeForLocking; 
    /**
     * Whether this level of RDBMS needs to "lock" (or "update") the row before entering a "for read" state
     */
    private final boolean needsLockStatementToLock;
    /**
     * Whether this RDBMS allows for database locking per table, or only for entire database.
     */
    private final boolean lockingPerTable;

    /**
     * This flag is static and volatile, so one value is shared by every context and thread. It
     * stays true until set otherwise.
     */
    private static volatile boolean operationMigrationRequired = true;
    public static void setOperationMigrationRequired(boolean required) {
        operationMigrationRequired = required;
    }
    public static boolean isOperationMigrationRequired() {
        return operationMigrationRequired;
    }

	/**
	 * Tracing key of the form "scm_trace.<this class name>.fetch".
	 */
	private static final String TRACING_FETCH = new StringBuilder("scm_trace.").append(ScmTransactionContext.class.getName()).append(".fetch").toString();
	private int tracingThreshold = -1;
	private int fetchCount = 0;
	private Log traceLog;

	private static final IItemType COMPONENT_ENTRY_TYPE = ItemUtil.itemTypeFor(ScmPackage.eINSTANCE.getComponentEntry());	

	/**
	 * Holds the expected time stamp of a workspace, or of a component entry's change history or
	 * configuration state. check compares a loaded item against it.
	 */
	private static class TimeCheck 
	{
		enum Type {
			WORKSPACE,
			CHANGE_HISTORY,
			CONFIGURATION
		}
		
		Type type;
		IItemHandle handle;
		long time;
		final Log log;

		public TimeCheck(Type type, IItemHandle handle, long time, Log log) {
			this.type = type;
			this.handle = handle;
			this.time = time;
			this.log = log;
		}
		
		/**
		 * Rules: the same type must carry the same time, or the call throws. A workspace check
		 * never combines with a component entry check. CHANGE_HISTORY replaces CONFIGURATION and
		 * takes the new time. A CONFIGURATION request leaves an existing CHANGE_HISTORY check as
		 * it is.
		 */
		public void updateType(Type type, long time) {
			if (this.type == type) {
				if (time != this.time) {
					IllegalStateException ise = new IllegalStateException();
					log.error(LogMessageUtil.getISEMessage(), ise);
					throw ise;
				}
				return;
			}
			switch (type) {
			
			case WORKSPACE:
				// Equal types return above, so a WORKSPACE request arriving here always throws.
				if (this.type == TimeCheck.Type.WORKSPACE)
					break;
				IllegalStateException ise = new IllegalStateException();
				log.error(LogMessageUtil.getISEMessage(), ise);
				throw ise;
			case CHANGE_HISTORY:
				if (this.type == TimeCheck.Type.WORKSPACE) {
					ise = new IllegalStateException();
					log.error(LogMessageUtil.getISEMessage(), ise);
					throw ise;
				}
				// The change history time replaces the configuration time, so later checks compare
				// against getChangeHistoryState.
				this.type = type;
				this.time = time;
				break;
			case CONFIGURATION:
				if (this.type == TimeCheck.Type.WORKSPACE) {
					ise = new IllegalStateException();
					log.error(LogMessageUtil.getISEMessage(), ise);
					throw ise;
				}
				// The existing type and time are kept, so the stricter check stays in force.
				break;
			}
		}
		
		/**
		 * The item must be a Workspace for a WORKSPACE check and a ComponentEntry otherwise, or
		 * the cast throws ClassCastException.
		 */
		public boolean check(IItem item) {
			switch (type) {
			case WORKSPACE: {
				if (((Workspace) item).getTime() != time)
					return false;
				break;
			}
				
			case CHANGE_HISTORY: {
				ComponentEntry e = (ComponentEntry) item;
				if (e.getChangeHistoryState() != time)
					return false;
				break;
			}
			case CONFIGURATION: {
				ComponentEntry e = (ComponentEntry) item;
				if (e.getConfigurationState() != time)
					return false;
			}
			}
			return true;
		}		
	}
	
	private final IAbstractScmService serviceCalled;
		
	public ScmTransactionContext(ContributorHandle user, IRepositoryDataMediator txMediator, boolean readOnly, IAbstractScmService service) throws TeamRepositoryException {
		// Delegates with the extra boolean set to false.
		this(user, txMediator, readOnly,  false, service);
	}

}
