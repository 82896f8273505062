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
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.service.internal.caches.ICachePropertiesService;
import com.ibm.team.scm.service.internal.db.metadata.DBProviderUtil;
import com.ibm.team.scm.service.internal.migration.ComponentEntryOperationMigration;
import com.ibm.team.scm.service.internal.tasks.IInternalScmService;
import com.ibm.team.scm.service.internal.utils.IConfigurationProxy;
import com.ibm.team.scm.service.internal.utils.PartialConfiguration;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.osgi.util.NLS;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.ISimpleItemHandle;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.dto2.WorkspaceComponentState;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.SelectionTable;
import java.util.Collection;
import java.util.TreeSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediatorListener;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.scm.common.internal.CrossComponentLink;
import com.ibm.team.scm.common.internal.dto.EObjectWrapper;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.service.internal.db.metadata.baseline.BaselineMediatorService;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricBasisEntry;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import java.util.Arrays;
import java.util.Comparator;
import java.util.ListIterator;
import org.eclipse.emf.ecore.EObject;
import com.ibm.team.projectmove.service.IProjectMoveProgressService;
import com.ibm.team.projectmove.util.ProjectMoveInProgressException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import java.sql.SQLException;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.CustomAttribute;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.StateId;
import com.ibm.team.scm.common.providers.LinkProvider;
import com.ibm.team.scm.service.internal.gc.LinkServiceUtils;
import org.eclipse.core.runtime.Assert;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ContributorSCMRecord;
import com.ibm.team.scm.common.internal.ContributorSCMRecordHandle;
import com.ibm.team.scm.common.internal.SuspendedHandle;
import com.ibm.team.scm.common.internal.WorkspaceHandle;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.scm.common.internal.IScmQueryService;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.LockTimeoutException;
import com.ibm.team.scm.common.internal.dto.LiveDataCollection;
import com.ibm.team.scm.common.internal.dto.LiveEraWrapper;
import com.ibm.team.scm.common.internal.dto.LiveWorkspaceData;
import com.ibm.team.scm.common.internal.dto2.HistoryGraphNodeDTO;
import com.ibm.team.scm.service.internal.db.metadata.CacheQueryContext;
import com.ibm.team.scm.service.internal.db.metadata.ScmVerticalMetadataProvider2;
import com.ibm.team.scm.service.internal.replication.ReplicationUtil;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.Timestamp;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.PatchInProgressException;
import com.ibm.team.scm.common.VersionablePermissionDeniedException;
import com.ibm.team.scm.common.internal.dto.ComponentLocks;
import com.ibm.team.scm.common.internal.dto.ContributorLocks;
import com.ibm.team.scm.common.internal.dto.WorkspaceComponentPair;
import com.ibm.team.scm.common.internal.dto.WorkspaceLocks;
import com.ibm.team.scm.service.internal.db.metadata.patch.CurrentPatchHelper;
import com.ibm.team.scm.service.internal.permissions.IVersionablePermissionProvider;
import com.ibm.team.scm.service.internal.permissions.VersionablePermissionsProvider;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import java.util.SortedSet;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.scm.common.internal.CustomAttributeHandle;
import com.ibm.team.scm.common.internal.HierarchyBaselineHandle;
import com.ibm.team.scm.common.internal.dto2.VersionableIdentifier;
import com.ibm.team.scm.common.internal.query.BaseHierarchyBaselineQueryModel;
import com.ibm.team.scm.common.internal.util.SCMItemUtil;
import com.ibm.team.scm.common.internal.util.VersionableIdentifierUtil;
import com.ibm.team.scm.service.internal.utils.ExtendAttributesOperationsUtil;
import com.ibm.team.scm.service.internal.utils.QueryUtils;
import java.sql.PreparedStatement;
import java.util.LinkedList;

/**
 * This class makes the transaction context available to the MD
 * in case of an item DB query. It provides access to transient, uncommited
 * items that are changed by the ongoing transaction. 
 */
/**
 * A transaction context.  The main purpose is to provide caching for the duration of a
 * transaction.
 */
public class ScmTransactionContext extends RepositoryTransactionContext {

    // key is the history graph node hash
    // entries are pending, not committed yet to DB
	private final Map<String, HistoryGraphNode> newGraphNodes = new HashMap<String, HistoryGraphNode>();
	/**
	 * History graph nodes received through addRemoteLiveDataToContext, keyed by hash.
	 * getHistoryGraphNodeInContext checks this map before newGraphNodes, so a remote node shadows
	 * a pending one with the same hash, and isRemote uses it to reject creating configurations on
	 * a remote node.
	 */
	private final Map<String, HistoryGraphNode> remoteGraphNodes = new HashMap<String, HistoryGraphNode>();

	/**
	 * Pages through one workspace/component pair's historic entries in batches of batchSize. Each
	 * time the previous batch is used up, the batching base class calls getIterator with the last
	 * entry it returned, and a fresh mediator query starts just past that entry. With the defaults
	 * the walk is descending from Long.MAX_VALUE, so the first batch begins at the highest index
	 * present.
	 */
	public class HistoricEntryIterator extends Merger.BatchingScmIterator<HistoricEntry>{

		private UUID workspace = null;
		private UUID component = null;
		private long startingIndex = Long.MAX_VALUE;
		private int batchSize = 2048;
		/**
		 * Walk direction for every batch; the step used to resume after the last entry follows it,
		 * -1 for DESCENDING and +1 otherwise.
		 */
		private IScmDataMediator.Direction direction = IScmDataMediator.Direction.DESCENDING;
		private Set<HistoricEntry.OperationKind> kinds = null;

		/**
		 * Keeps the field defaults: start at Long.MAX_VALUE, DESCENDING direction and no kinds set
		 * on the query parameters.
		 */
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
		
		/**
		 * Same as the five-argument form but also passes a set of operation kinds to the query
		 * parameters of every batch.
		 */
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
			// Resumes one index beyond the last item in the walking direction: for DESCENDING a
			// last index of 10 resumes at 9, for ASCENDING at 11. On the first call lastItem is
			// null and startingIndex is used as given.
			int offset = direction == IScmDataMediator.Direction.DESCENDING ? -1 : 1;
			long starting = (lastItem != null) ? (lastItem.getIndex() + offset) : (startingIndex);
			// A descending walk that has passed index 0 computes a start of -1; null is returned
			// instead of issuing a query for a negative index.
			if (starting < 0)
				return null;
			// Each batch is a new mediator query restricted to the pair, starting index,
			// direction, kinds and a maximum of batchSize rows.
			HistoricEntryQueryParms parms = new HistoricEntryQueryParms(workspace, component);
			parms.setStartingIndex(starting);
			parms.setDirection(direction);
			parms.setKinds(kinds);
			parms.setMaxResult(batchSize);
			return scmMediator.getHistoricEntryIterator(parms);
		}
		
	}


	/**
	 * Walks a chain of history graph nodes from a starting hash through ancestor hashes. Nodes
	 * held in this context (remote or pending) are served first; at the first hash not found in
	 * the context the rest of the chain is read through the mediator's iterator starting at that
	 * hash. At most one context node is prefetched in node at any time.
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
			
			// currentHash becomes null when the last context node had no ancestor, so the chain
			// ended inside the context and nothing is left to read.
			if (currentHash == null)
				return false;
			
			// Prefetch the context node and move currentHash to its ancestor, so the next hasNext
			// call continues with the parent node.
			node = getHistoryGraphNodeInContext(currentHash);

			if (node != null) {
				currentHash = node.getAncestorHash();
				return true;
			}
			
			// Once a hash is missing from the context, the database iterator is created for it
			// exactly once and reused for every later call; currentHash then stays at that hash.
			if (iterator == null) 
				iterator = getScmMediator().getHistoryGraphNodeIterator(currentHash);
			
			return iterator.hasNext(desiredMax);
		}

		@Override
		public HistoryGraphNode next(int desiredMax) throws TeamRepositoryException {
			// hasNext fills node when the next element comes from the context; that prefetched
			// node is handed out and cleared, otherwise the mediator iterator supplies the
			// element.
			if (!hasNext(desiredMax))
				throw new NoSuchElementException();
			if (node != null) {
				HistoryGraphNode result = node;
				node = null;
				return result;
			}
			
			return iterator.next(desiredMax);
		}

		@Override
		public void close() throws TeamRepositoryException {
			// Only the database iterator holds resources; context nodes need no cleanup, and a
			// walk that never left the context has nothing to close.
			if (iterator != null)
				iterator.close();
		}
	}
	
	/**
	 * Pairs each history graph node produced by RecentGraphNodesAffectingIterator with its change
	 * set. Nodes are pulled in blocks of up to MAX_BLOCK_SIZE so one fetchLatest call covers a
	 * whole block, and entries are then served from an in-memory list. When trimChanges is set
	 * each change set is replaced by a copy that holds only the changes for the requested
	 * versionables.
	 */
	private class RecentChangeSetsAffectingIterator implements Merger.ScmPagedIterator<Map.Entry<HistoryGraphNode, ChangeSet>> {

		/**
		 * Upper bound for one block whatever the caller asks: desiredMax 5000 gives blocks of
		 * 2048, desiredMax 10 gives blocks of 10.
		 */
		final int MAX_BLOCK_SIZE = 2048;
		
		private Merger.ScmPagedIterator<HistoryGraphNode> nodeIterator = null;
		/**
		 * Starts as an empty iterator, so the first hasNext or next always triggers a fetch
		 * through ensureFetched.
		 */
		private Iterator<Map.Entry<HistoryGraphNode,ChangeSet>> iterator = Collections.EMPTY_LIST.iterator();
		private final String hash ;
		private final IVersionableHandle[] versionables ;
		private final Set<UUID> allVersionablesUUIDs;
		private Map.Entry<HistoryGraphNode,ChangeSet> cacheResult;
		private boolean followLinks = false;
		private boolean trimChanges = false;

		/**
		 * The item ids of all requested versionables are collected once so trimChanges can test
		 * each change with a set lookup.
		 */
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

		private void ensureFetched(int desiredMax) throws TeamRepositoryException {
			
			if (cacheResult != null) {
				return;
			}
			
			// Entries of the current block are still available, so no new block is fetched until
			// it is used up.
			if (iterator.hasNext())
				return;

			// Without a starting hash there is no chain to walk and the iterator stays empty.
			if (hash == null)
				return;
			
			// Example: desiredMax 100 gives a block size of 100; desiredMax 9000 is capped at
			// 2048.
			int blockSize = Math.min(desiredMax, MAX_BLOCK_SIZE);
			
			// The node iterator is created on the first fetch only; on later fetches an exhausted
			// node iterator returns early and leaves iterator empty, which makes hasNext report
			// false.
			if (nodeIterator == null) {
				nodeIterator = (Merger.ScmPagedIterator<HistoryGraphNode>) new RecentGraphNodesAffectingIterator(ScmTransactionContext.this, hash, versionables, followLinks);
			} else {
				if (!nodeIterator.hasNext(blockSize))
					return;
			}
				
			List<HistoryGraphNode> nodes = new ArrayList<HistoryGraphNode>(blockSize);
			List<IChangeSetHandle> handles = new ArrayList<IChangeSetHandle>(blockSize);
			if (nodeIterator.hasNext(blockSize)) {
				// Take nodes while the node iterator's current page has more and the block is not
				// full, collecting each node's change set handle in the same order as the nodes.
				while (nodes.size() < blockSize && nodeIterator.pageHasNext(blockSize)) {
					HistoryGraphNode hgn = nodeIterator.next(blockSize);
					nodes.add(hgn);
					handles.add(hgn.getChangeSetHandle());
				}
			}
			
			// fetchLatest returns change sets in handle order, so position i pairs node i with its
			// change set; a size mismatch would break that pairing and is rejected with
			// IllegalStateException.
			List<ChangeSet> changes = fetchLatest(handles);
			if (nodes.size() != changes.size())
				throw new IllegalStateException();
			
			List<Map.Entry<HistoryGraphNode,ChangeSet>> results = new ArrayList<Map.Entry<HistoryGraphNode,ChangeSet>>(nodes.size());
			for (int i = 0; i < nodes.size(); i++) {
				HistoryGraphNode hgn = nodes.get(i);
				ChangeSet cs = changes.get(i);
				results.add(createEntry(hgn, trimChanges ? trimChanges(cs) : cs));
			}
			iterator = results.iterator();
		}
		
		/**
		 * Builds a new ChangeSet item with the same item id, state id and active flag, keeping
		 * only changes whose item is among the requested versionables. Each kept change and its
		 * merge states are new objects whose before, after, item and merge state values are copied
		 * from the fetched change; other change set attributes are not carried over.
		 */
		private ChangeSet trimChanges(ChangeSet oldChangeSet) {
			ChangeSet result = (ChangeSet) IChangeSet.ITEM_TYPE.createItem();
			result.setItemId(oldChangeSet.getItemId());			
			result.setStateId(oldChangeSet.getStateId());
			result.setActive(oldChangeSet.isActive());

			// changes() of the freshly created item is cleared before filling, so the result holds
			// only the filtered changes.
			List<Change> changes = result.changes();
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
		 * Returns a read-only entry over the node and change set; setValue throws
		 * UnsupportedOperationException.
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

		/**
		 * Fetches a block on demand; true while the current block has entries.
		 */
		@Override
		public boolean hasNext(int desiredMax) throws TeamRepositoryException {
			ensureFetched(desiredMax);
			if (cacheResult == null && !iterator.hasNext())
				return false;
			return true;
		}

		/**
		 * ensureFetched runs first so a call without a preceding hasNext still loads the next
		 * block; past the end, the empty iterator's next throws NoSuchElementException.
		 */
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
		
		/**
		 * Reports whether the already-fetched block still has entries without loading another
		 * block, so a caller can stop at a page boundary.
		 */
		public boolean pageHasNext(int desiredMax) throws TeamRepositoryException {
			if (cacheResult != null)
				return true;
			if (iterator != null)
				return iterator.hasNext();
			return hasNext(desiredMax);
		}
		
	}

	
	/**
	 * Matching nodes from both transaction caches are gathered and returned together with the
	 * mediator's list.
	 */
	public List<HistoryGraphNode>  getGraphNodesForChangeSets(List<IChangeSetHandle> changeSets) throws InternalRepositoryException, TeamRepositoryException {
		// Context nodes come first in the result, remote nodes before pending ones, followed by
		// the mediator's nodes for the same change sets; no deduplication is done, so a pending
		// node that is also stored can appear twice.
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
		return toReturn;
	}

	/**
	 * Same as getGraphNodesForChangeSets but keeps only context nodes with no change set state id;
	 * createGraphNode sets that state id only for active change sets, so these are the nodes of
	 * closed change sets, matching the mediator's closed query.
	 */
	public List<HistoryGraphNode>  getGraphNodesForClosedChangeSets(List<IChangeSetHandle> changeSets) throws InternalRepositoryException, TeamRepositoryException {
		List<HistoryGraphNode> fromCache = new ArrayList<HistoryGraphNode>();
		Set<UUID> changeSetIds = ConfigUtil.getItemIds(changeSets);
		for (HistoryGraphNode hgn : remoteGraphNodes.values()) {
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
		return toReturn;
	}
	
	/**
	 * Remote nodes shadow pending nodes with the same hash. Null means the hash is not held in
	 * this context and callers must read it from the database.
	 */
	HistoryGraphNode getHistoryGraphNodeInContext(String hash) throws TeamRepositoryException {
		HistoryGraphNode node = getRemoteItem(hash);
		if (node == null) {
			node = newGraphNodes.get(hash);
		}
		return node;
		
	}

	/**
	 * Visitor used for visiting a set of state selections, as done by
	 * {@link ScmTransactionContext#visitStateSelectionsForItemsAndDescendants(ConfigurationHandle, Collection, com.ibm.team.scm.service.internal.ScmTransactionContext.StateSelectionVisitor)}
	 * .
	 * 
	 */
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

	// map configuration itemId to the basis+selection for this Configuration.  Note:  do not key on handle since could be multiple
	// instances of same ConfigurationHandle in use (for example, representing last and next in a projection, but same configuration data)
	private final Map<UUID, ConfigurationProxy> configurationProxies = new HashMap<UUID, ConfigurationProxy>();
    /**
     * New configurations whose save is deferred.
     */
	private final Map<UUID, ConfigurationHandle> configurationProxiesToSaveLater = new HashMap<UUID, ConfigurationHandle>();
	/**
	 * Maps a history graph node hash, or the string form of a component entry id, to the
	 * configuration known in this context for it. getConfigForHistoryGraphNode consults it before
	 * the database, createConfiguration and getConfigurationProxyFor fill it, and save clears it.
	 */
	private final Map<String, ConfigurationHandle> historyGraphNodeHashesOrComponentIdsToCachedConfig = new HashMap<String, ConfigurationHandle>();
	/**
	 * Pool of partial configurations shared by every proxy built in this context; save clears it
	 * together with the proxies.
	 */
	private final PartialConfigurationPool partialConfigs;
	/**
	 * UUID values of the items this context holds a lock on.
	 */
	/**
	 * Maintains a set of uuid for the items we have already locked. This is used to prevent us from locking
	 * rows again within the same transaction
	 */
	private final Set<String> lockedItems = new HashSet<String>();
	/**
	 * Set by the first internalLock call; a second lock request on the same context fails with
	 * IllegalStateException.
	 */
	private boolean ranLock;

	/**
	 * Latest states of items changed earlier in this transaction by other contexts, by item type
	 * then item id, filled once in the constructor from the mediator's pending changes. A null
	 * value marks a pending delete.
	 */
	private final Map<IItemType, Map<UUID, IItem>> itemsModifiedInTransaction;
	/**
	 * Older states produced earlier in this transaction, by item type then state id rather than
	 * item id.
	 */
	private final Map<IItemType, Map<UUID, IItem>> pastStatesProducedInTransaction;
	/**
	 * Items changed through this context, by item type then item id. A null value marks a pending
	 * delete; entries of new items are removed when they are forgotten or deleted.
	 */
	private final Map<IItemType, Map<UUID, IItem>> itemsModifiedInContext;
	/**
	 * Recreated at the start of every save. doCreateNew and doSaveModified divert inactive change
	 * sets, baselines, component entries and new configurations into it, so they are saved only
	 * after their history graph node hashes are final.
	 */
	private Map<UUID, Item> itemsToBeHandledForHGN;
	/**
	 * Counter whose next value, as a string, is given as the temporary hash of nodes that cannot
	 * have a final hash before save.
	 */
	private int fakeGraphNodesCounter;
	
	private final IItemType configurationType;
	/**
	 * Optimistic checks by item id: the workspace time, change history state or configuration
	 * state seen when a dependency was added; validateTimes compares them with the stored items.
	 */
	private final Map<UUID, TimeCheck> timesToCheck;
	/**
	 * Map of version identifiers assigned in this transaction, keyed by state id.
	 */
	private final Map<UUID, IVersionableIdentifier> versionIds;
	/**
	 * Map of custom attributes
	 */
	private final Map<UUID, ICustomAttribute> customAttributes;
	/**
	 * Map of hierarchy baselines
	 */
	private final Map<UUID, HierarchyBaseline> hierarchyBaselines;
	/**
	 * This map contains state ids that have had their version assigned in this
	 * transaction.  This allows a map from the item id to any state ids that are assigned a version in this transaction
	 * and then map those to their assigned version data.
	 */
	private final Map<UUID, Map<UUID, IVersionableIdentifier>> stateIds;
	
	/**
	 * Number of rounds lockAndVerify and lockAndVerifyComponents try for ids that were not yet
	 * locked before giving up.
	 */
	private static final int MAX_LOCK_ATTEMPTS = 3;
	
	/**
	 * The transaction's relational mediator; its transaction connection runs every lock query.
	 */
	private final IRdbRepositoryDataMediator txMediator;
	/**
	 * Built in the constructor on top of txMediator; all SCM-specific reads and writes of this
	 * context go through it.
	 */
	private final IScmDataMediator scmMediator;
		
	
	
	// RDB mapping data
	private final String COMPONENT_ENTRY_ITEM_ID_COL; 
	/**
	 * Table and column names are resolved once in the constructor through the mapping service and
	 * spliced directly into the lock SQL built by the lock methods.
	 */
	private final String COMPONENT_ENTRY_COMPONENT_COL;
	private final String COMPONENT_ENTRY_WORKSPACE_COL;  
	private final String COMPONENT_ENTRY_HISTORY_GRAPH_NODE_COL;
	private final String COMPONENT_ENTRY_TABLE;
	
	
	/**
	 * Workspace table and id column, used by lockWorkspaces.
	 */
	private final String WORKSPACE_ITEM_ID_COL; 
	private final String WORKSPACE_TABLE;
	
	/**
	 * Change set, component and contributor tables and id columns, used by the change set,
	 * component-for-baseline, contributor and contributor record lock queries.
	 */
	private final String CHANGE_SET_TABLE;
	private final String CHANGE_SET_ITEM_ID_COL;
	private final String COMPONENT_TABLE;
	private final String COMPONENT_ITEM_ID_COL;
	private final String CONTRIBUTOR_RECORD_IDENTITIES_TABLE;
	private final String CONTRIBUTOR_RECORD_IDENTITIES_ID_COL;
	private final String CONTRIBUTOR_SUSPEND_RECORD_TABLE;
	private final String CONTRIBUTOR_SUSPEND_RECORD_ITEM_ID_COL;
	
	/**
	 * Version identifier table columns, read from the scm schema by name and used by
	 * lockVersionIdentifierRows.
	 */
	private final String VERSION_IDENTIFIERS_ITEM_ID_COL; 
	private final String VERSION_IDENTIFIERS_REPOSITORY_ID_COL;
	private final String VERSION_IDENTIFIERS_TABLE;
	
	
	// If true, set the transaction isolation level to a higher level to lock rows
    /**
     * Whether this level of RDBMS "needs" a change in isolation level to get a DB lock
     */
    private final boolean needsIsolationLevelChangeForLocking; 
	// If true, locking is done by exexuting an SQL lock statement on the required rows
    /**
     * Whether this level of RDBMS needs to "lock" (or "update") the row before entering a "for read" state
     */
    private final boolean needsLockStatementToLock;
	// If true, locking is done by locking a whole table
    /**
     * Whether this RDBMS allows for database locking per table, or only for entire database.
     */
    private final boolean lockingPerTable;

	// Cleared once the component entry operation migration is known to be unnecessary
    private static volatile boolean operationMigrationRequired = true;
    /**
     * Static flag shared by all contexts. While it is true each new context rechecks whether the
     * migration is needed, and persistPreviousOperation writes historic entries only while it is
     * true.
     */
    public static void setOperationMigrationRequired(boolean required) {
        operationMigrationRequired = required;
    }
    public static boolean isOperationMigrationRequired() {
        return operationMigrationRequired;
    }

	/**
	 * Logger name under which fetch counts above the threshold are traced with a stack dump.
	 */
	private static final String TRACING_FETCH = new StringBuilder("scm_trace.").append(ScmTransactionContext.class.getName()).append(".fetch").toString();
	/**
	 * -1 disables fetch counting; the constructor sets it from the internal SCM service only when
	 * trace is enabled, and it doubles after each report.
	 */
	private int tracingThreshold = -1;
	/**
	 * Number of items fetched so far by this context, counted only while tracingThreshold is not
	 * -1.
	 */
	private int fetchCount = 0;
	/**
	 * Created lazily by getTraceLog.
	 */
	private Log traceLog;

	/**
	 * Item type used to build the component entry ids recorded by lockComponents.
	 */
	private static final IItemType COMPONENT_ENTRY_TYPE = ItemUtil.itemTypeFor(ScmPackage.eINSTANCE.getComponentEntry());	

	/**
	 * Holds one expected value for an item: a workspace time, or a component entry's change
	 * history state or configuration state. check compares the stored item with it, and updateType
	 * decides whether a second dependency on the same item may change the record.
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
		 * Same type must carry the same time, otherwise the dependencies contradict and
		 * IllegalStateException is thrown. Different types: a workspace record can never change
		 * and nothing can become one; CHANGE_HISTORY replaces a CONFIGURATION record together with
		 * its time, while CONFIGURATION over CHANGE_HISTORY keeps the change history record
		 * unchanged. Example: CONFIGURATION at 7, then CHANGE_HISTORY at 9 leaves CHANGE_HISTORY
		 * at 9.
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
				this.type = type;
				this.time = time;
				break;
			case CONFIGURATION:
				if (this.type == TimeCheck.Type.WORKSPACE) {
					ise = new IllegalStateException();
					log.error(LogMessageUtil.getISEMessage(), ise);
					throw ise;
				}
				break;
			}
		}
		
		/**
		 * Casts by recorded type: WORKSPACE expects a Workspace, both other types expect a
		 * ComponentEntry; false as soon as the stored value differs from time.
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
	
	/**
	 * The service that opened this context; services, the log and the repository item service are
	 * all obtained through it.
	 */
	private final IAbstractScmService serviceCalled;
		
	/**
	 * Shorthand for a context that is not a retry.
	 */
	public ScmTransactionContext(ContributorHandle user, IRepositoryDataMediator txMediator, boolean readOnly, IAbstractScmService service) throws TeamRepositoryException {
		this(user, txMediator, readOnly,  false, service);
	}

	public ScmTransactionContext(ContributorHandle user, IRepositoryDataMediator mediator, boolean isReadOnly, boolean isRetry, IAbstractScmService service) throws TeamRepositoryException {
		// The repository item service and permission service of the calling service back the
		// superclass's item access and permission checks.
		super(user,service.getRepositoryItemServiceForScm(), (IPermissionService)service.getService(IPermissionService.class), isReadOnly);
		txMediator = (IRdbRepositoryDataMediator)mediator;
		serviceCalled = service;
		IMappingService mappingService = service(IMappingService.class);
		IComponentMetadataProviderManagerService cmpms = service(IComponentMetadataProviderManagerService.class);
		// The read-only mode provider passed to the mediator is chosen by isReadOnly: a
		// read-access provider for read-only contexts, otherwise one tied to the read-only mode
		// service.
		scmMediator = new ScmDataMediator(txMediator, mappingService, cmpms, isReadOnly ? IReadOnlyModeProvider.FACTORY.forReadAccess(): IReadOnlyModeProvider.FACTORY.forReadOnlyModeService(service(IReadOnlyModeService.class)));
		partialConfigs = new PartialConfigurationPool(getLog());
		// navigation by ID to ComponentEntry is very common, so precompute:
		ScmPackage pkg = ScmPackage.eINSTANCE;
		RepositoryPackage rpkg = RepositoryPackage.eINSTANCE;
		IItemType ceType = ItemUtil.itemTypeFor(pkg.getComponentEntry());
		// Column names come from feature paths on the component entry type; for example the path
		// component then itemId gives the column holding a component entry's component id.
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
		// Contributor identity ids live in a separate table mapped from the contributor record's
		// identities feature; the first column map of the identity id feature gives the column
		// name.
		TableMap identityTableMap = crTable.getFeatureMap(rpkg.getContributorRecord_Identities()).getTableMap();
		CONTRIBUTOR_RECORD_IDENTITIES_TABLE  = identityTableMap.getTable().getQualifiedName();
		CONTRIBUTOR_RECORD_IDENTITIES_ID_COL = ((ColumnMap) identityTableMap.getFeatureMap(rpkg.getContributorIdentity_Id()).getColumnMaps().iterator().next()).getDbName();
		IItemType csrType = ItemUtil.itemTypeFor(pkg.getContributorSCMRecord());
		CONTRIBUTOR_SUSPEND_RECORD_TABLE = mappingService.getTableMapFor(csrType).getQualifiedName();
		CONTRIBUTOR_SUSPEND_RECORD_ITEM_ID_COL = mappingService.getColumnDbNameForPath(csrType, new EStructuralFeature[]{rpkg.getItemHandle_ItemId()});
		// The version identifiers table is not an item table, so it is taken from the scm schema
		// by name instead of through the item mapping.
		Schema schema = cmpms.getSchema("com.ibm.team.scm");
		Table table = schema.getTable("VERSION_IDENTIFIERS");
		VERSION_IDENTIFIERS_TABLE = table.getQualifiedName();
		VERSION_IDENTIFIERS_ITEM_ID_COL = table.getColumnName("ITEM_ID");
		VERSION_IDENTIFIERS_REPOSITORY_ID_COL = table.getColumnName("REPOSITORY_ID");
		itemsModifiedInTransaction= new HashMap<IItemType, Map<UUID, IItem>>();
		itemsModifiedInContext= new HashMap<IItemType, Map<UUID, IItem>>();
		pastStatesProducedInTransaction= new HashMap<IItemType, Map<UUID, IItem>>();
		// Replays what earlier contexts of this transaction left pending: deletes and latest
		// states become entries of itemsModifiedInTransaction and count as already locked, latest
		// configurations are indexed by their node hash, and non-latest states go to
		// pastStatesProducedInTransaction.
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
		// Locking flags derived from the database provider kind; each lock query uses them to
		// choose between a table hint before the where clause and a trailing for-update clause,
		// and whether to add the isolation and lock-retention suffixes.
		int kind = DBProviderUtil.getKind(txMediator.getProvider());
		needsIsolationLevelChangeForLocking = DBProviderUtil.isDB2(kind) || kind == 6;
		needsLockStatementToLock = DBProviderUtil.isDB2(kind) && kind != 2;
		lockingPerTable = (kind == 5);
		fakeGraphNodesCounter = 0;

	    // Tracing of fetch counts is set up only if the fetch trace logger is enabled when the
	    // context is created.
	    Log log = LogFactory.getLog(TRACING_FETCH);
        if (log.isTraceEnabled()) {
            tracingThreshold = service(IInternalScmService.class).getTracingThreshold();
        }
        // The migration check runs only while the static flag is still true, so once one context
        // finds migration unnecessary later contexts skip the check.
        if (operationMigrationRequired) {
        	IPersistentMappingService persistentMapping;
			try {
				persistentMapping = (IPersistentMappingService) OsgiServicesManager.INSTANCE.getService(IPersistentMappingService.class, null);
			} catch (TeamServiceRegistryException e) {
				throw new TeamRepositoryException(e);
			}
			operationMigrationRequired = ComponentEntryOperationMigration.migrationRequired(persistentMapping, mediator);
        }
        // A retried transaction first clears the cache properties service's caches for the current
        // transaction status.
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
	 * Proxies are cached by configuration item id; a miss builds one through
	 * retrieveConfigurationProxy, which also registers it in configurationProxies.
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
		// Context changes win over transaction changes, which win over the database. A key present
		// with a null value is a pending delete, so asking for it throws instead of reading the
		// stored copy.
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
		// Not changed in this transaction: build the proxy from the configuration's primary record
		// as read by the mediator.
		return getConfigurationProxyFor(scmMediator.retrieveConfigurationPrimary(config));
	}

    /**
     * Builds a proxy for a stored configuration in up to two layers: an optional base partial
     * configuration, and the configuration that cfg overrides. A self-overriding cfg gets a proxy
     * carrying its own node hash and change history id. If cfg overrides another configuration,
     * that configuration's proxy is reused or built without a node, and a new proxy layering cfg
     * over it is registered under cfg's id and indexed by cfg's node hash.
     */
    private ConfigurationProxy getConfigurationProxyFor(Configuration cfg)
            throws InternalRepositoryException {
        ConfigurationHandle baseHandle = cfg.getBaseConfiguration();
        PartialConfiguration base;
        if (baseHandle == null) {
        	base = null;
        } else {
        	// The base is read as a partial configuration limited to the selection count recorded
        	// in cfg; a proxy for the base itself is registered unless one exists, so later
        	// lookups of the base id find it.
        	base = partialConfigs.getPartialConfiguration(baseHandle, cfg.getNumSelectionsInBase());
			if (!configurationProxies.containsKey(baseHandle.getItemId())) {
				ConfigurationProxy baseProxy = ConfigurationProxy.forExistingConfiguration(null, base, null, null);
				configurationProxies.put(baseHandle.getItemId(), baseProxy);
			}
        }
		// True when cfg's overrides configuration is a different item; cfg then only adds a layer
		// on top of that configuration's proxy.
		boolean fullyOverridden = !cfg.sameItemId(cfg.getOverridesConfiguration());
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
                // Self-overriding case: the partial configuration is read at cfg's own state, and
                // the proxy carries cfg's node hash and change history id.
                ovrHandle = (ConfigurationHandle)cfg.getStateHandle();
                nodeHash = cfg.getHistoryGraphNode();
                nodeId = cfg.getChangeHistory().getItemId();
			}
			PartialConfiguration overrides = partialConfigs.getPartialConfiguration(ovrHandle, cfg.getNumSelections());
        	proxy = ConfigurationProxy.forExistingConfiguration(base, overrides, nodeHash, nodeId);
			configurationProxies.put(ovrHandle.getItemId(), proxy);
			// Only proxies tied to a node are indexed by hash; a proxy for an overridden
			// configuration has no hash.
			if (nodeHash != null)
			    historyGraphNodeHashesOrComponentIdsToCachedConfig.put(nodeHash, ovrHandle);
		}
		// For a self-overriding configuration the proxy just built or found is the answer.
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

	/**
	 * Creates an empty new configuration for a node that is not remote: it gets the node hash and
	 * a change history handle with the node's id, and its proxy and hash index entry are
	 * registered so later lookups of that hash return it. knownToBeSane decides whether save keeps
	 * the proxy; proxies not known to be sane are dropped before saving.
	 */
	public Configuration createConfiguration(HistoryGraphNode graphNode, boolean knownToBeSane) throws TeamRepositoryException {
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
		ConfigurationProxy cp = ConfigurationProxy.forNewEmptyConfiguration(emptyConfiguration, nodeHash, chh.getItemId(), knownToBeSane);
		configurationProxies.put(emptyConfiguration.getItemId(), cp);
        historyGraphNodeHashesOrComponentIdsToCachedConfig.put(nodeHash, emptyConfiguration);
		return emptyConfiguration;
	}
	
	/**
	 * Component-entry form: the new configuration is keyed by the entry's id string instead of a
	 * node hash and uses the entry's change history handle; remote entries are rejected.
	 */
	public Configuration createConfiguration(ComponentEntry componentEntry, ConfigurationHandle cloneFrom, boolean mayFormBasis, boolean knownToBeSane)
			throws TeamRepositoryException {
		if (isRemote(componentEntry)) {
			throw new IllegalArgumentException();
		}
		String componentEntryId = componentEntry.getItemId().getUuidValue();
		ChangeHistoryHandle chh = componentEntry.getChangehistory();
		return createConfiguration(componentEntryId, chh, cloneFrom, mayFormBasis, knownToBeSane);
	}

    /**
     * Looks up the node (context first, then database) only to reject remote nodes and to take its
     * id for the change history handle; the configuration is keyed by the hash.
     */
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
	 * Creates a new configuration whose proxy starts empty and is then overwritten with the
	 * contents of cloneFrom's proxy; mayFormBasis is passed to overwrite unchanged. The elapsed
	 * time is traced in finally, so failures are timed too.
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
    		// Overwriting after creating the empty proxy means the clone is registered with its
    		// own item id and hash, while its selections come from the basis.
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
	 * Both proxies are resolved first; the target proxy then takes the source's contents.
	 */
	public void overwriteConfiguration(ConfigurationHandle config, ConfigurationHandle overwriteWith, boolean mayFormBasis) throws TeamRepositoryException {
	    ConfigurationProxy basis = lookupConfigurationProxy(overwriteWith);
		IConfigurationProxy cp = lookupConfigurationProxy(config);
		cp.overwrite(basis, mayFormBasis, getScmMediator());
	}
	/**
	 * Pending nodes by node id, kept alongside newGraphNodes so fetchHistoryGraphNodeById can
	 * serve them; createGraphNode fills both and save removes discarded nodes from both.
	 */
	private final Map<UUID, HistoryGraphNode> newGraphNodesById = new HashMap<UUID, HistoryGraphNode>();
    // Remote items are kept apart; modifying them is rejected
    /**
     * These variables are used to hold data for  
     * remote replication
     */
	private final Map<UUID, ComponentEntry> remoteEntries = new HashMap<UUID, ComponentEntry>();
	/**
	 * Replicated items added by addRemoteLiveDataToContext, by item id. fetchLatest and
	 * lookupRemoteItem return these before consulting the repository, isRemote tests them, and
	 * checkRemotes rejects working copies of them.
	 */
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

		// Both arguments are required; a null for either is an argument error rather than a no-op.
		if (config == null || finalizedSelections == null) {
			throw new IllegalArgumentException();
		}

		Collection<StateSelection> updatedSelections = finalizedSelections
				.getModifications();
		Collection<StateSelection> newSelections = finalizedSelections
				.getAdditions();
		Collection<StateSelection> deletedSelections = finalizedSelections
				.getDeletions();

		// With nothing to apply the proxy is not even looked up, so no database read happens.
		if (updatedSelections.isEmpty() && deletedSelections.isEmpty()
				&& newSelections.isEmpty()) {
			return;
		}

		// Applied in the order deletions, modifications, additions.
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

	/**
	 * The proxy is dropped before super.delete. Only configurations that existed before this
	 * context go through checkLocks; the deletion is then recorded as a null entry, or, for a
	 * configuration new in this context, its entry is removed.
	 */
	public void delete(ConfigurationHandle handle) {
		final boolean isNew = lookupNewItem(handle) != null;
		configurationProxies.remove(handle.getItemId());
		super.delete(handle);
		if (!isNew) {
			checkLocks(handle);
		}
		addToModifiedDeletion(handle, itemsModifiedInContext, isNew);
	}

	
	/**
	 * Configuration handles are routed to the proxy-based fetch so the result reflects this
	 * context's selection changes; other simple items use the superclass.
	 */
	@Override
	public SimpleItem fetchLatest(ISimpleItemHandle handle) throws TeamRepositoryException {
		if (handle instanceof ConfigurationHandle) {
			ConfigurationHandle configHandle =(ConfigurationHandle)handle;
			return fetchLatest(configHandle);
		}
		return super.fetchLatest(handle);
	}
	
	public Baseline fetchLatest(final IBaselineHandle baselineHandle) throws TeamRepositoryException {
		return (Baseline) super.fetchLatest(baselineHandle);
	}
	
	/**
	 * Replicated baseline sets are returned before any repository read.
	 */
	public BaselineSet fetchLatest(final IBaselineSetHandle snapshotHandle) throws TeamRepositoryException {
		final UUID itemId = snapshotHandle.getItemId();
		if (remoteBaselineSets.containsKey(itemId)) {
			return remoteBaselineSets.get(itemId);
		}
		
		return (BaselineSet) super.fetchLatest((ISimpleItemHandle) snapshotHandle);
	}

	/**
	 * Nodes created in this context are found by id here; anything else is read through the
	 * mediator.
	 */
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
	
	/**
	 * Context first; otherwise the mediator's batch fetch is called with a single hash and its
	 * only element is returned.
	 */
	public HistoryGraphNode fetchHistoryGraphNode(String hash)
			throws TeamRepositoryException {
		
		HistoryGraphNode node = getHistoryGraphNodeInContext(hash);
		if (node != null) {
			return node;
		}
		 
		// The mediator is expected to return one node for the one hash requested.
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

	/**
	 * Fills nodes from the context in input order, fetches only the missing hashes in one mediator
	 * call, and fills the gaps in order. For hashes [a, b, c] where only b is in the context, the
	 * mediator gets [a, c] and its results land at positions 0 and 2; this relies on the mediator
	 * returning one node per hash in request order.
	 */
	public List<HistoryGraphNode> fetchHistoryGraphNode(List<String> hashes) throws TeamRepositoryException {
		
		final int size = hashes.size();
		List<HistoryGraphNode> nodes = new ArrayList<HistoryGraphNode>(size);
		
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
		
		// When every hash was in the context no database call is made.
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

	/**
	 * Replicated eras are returned before any repository read.
	 */
	public ChangeHistory fetchLatest(ChangeHistoryHandle handle) throws TeamRepositoryException {
		if (remoteEras.containsKey(handle.getItemId())) 
			return remoteEras.get(handle.getItemId());
		
		return (ChangeHistory) super.fetchLatest(handle);
	}

	
	/**
	 * Replicated component entries are returned before any repository read.
	 */
	public ComponentEntry fetchLatest(ComponentEntryHandle handle) throws TeamRepositoryException {
		if (remoteEntries.containsKey(handle.getItemId())) 
			return remoteEntries.get(handle.getItemId());
		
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
		// Splits the handles three ways: remote items come from the remote maps, handles with a
		// state id are fetched as states, and the rest as latest items. Fetched items are keyed by
		// item id and states by state id, and the result list is rebuilt in input order using the
		// same choice of key.
		final Map<UUID,IAuditable> fetchedItems = new HashMap<UUID, IAuditable>();
		final List<IAuditableHandle> fetchStates = new ArrayList<IAuditableHandle>();
		final List<IItemHandle> fetchLatest = new ArrayList<IItemHandle>();
			
		for (IAuditableHandle handle : handles) {
			if (isRemote(handle)) { // No state for remote items
				fetchedItems.put(handle.getItemId(), (IAuditable) getRemoteItem(handle));
			} else if (handle.hasStateId()) {
				fetchStates.add(handle);
			} else  {
				fetchLatest.add(handle);
			}
		}
		
		List<com.ibm.team.repository.common.model.Item> latest =
			fetchLatest.size() > 0 ? super.fetchLatest(fetchLatest) : Collections.<com.ibm.team.repository.common.model.Item>emptyList();
		for (com.ibm.team.repository.common.model.Item item : latest) {
			fetchedItems.put(item.getItemId(), (IAuditable) item);
		}
	
		final IAuditableHandle[] stateHandles = fetchStates.toArray(new IAuditableHandle[fetchStates.size()]);
	
		// Only handles carrying a state id reach the repository item service's state fetch; with
		// none, no call is made.
		IAuditable[] states = (IAuditable[]) (fetchStates.size() > 0 ? (IAuditable[]) repositoryItemService().fetchStates(stateHandles, null) : new IAuditable[0]);
		for (IAuditable state : states) {
			fetchedItems.put(state.getStateId(), state);
		}
		
		final List result = new ArrayList(handles.size());
		for (final IAuditableHandle handle : handles) {
			IAuditable item = handle.hasStateId()? fetchedItems.get(handle.getStateId()) : fetchedItems.get(handle.getItemId());
			result.add(item);
		}
		
		return result;
	}
	
	public Component fetchLatest(final IComponentHandle handle) throws TeamRepositoryException {
		return (Component)super.fetchLatest(handle);
	}

	public Configuration fetchLatest(ConfigurationHandle config)
			throws TeamRepositoryException {

		// Selections come from the proxy, so they include changes made in this context but not yet
		// saved.
		Set<StateSelection> selections = fetchLatestSelections(config);
		Configuration pseudoWorkingCopy = ScmFactory.eINSTANCE
				.createConfiguration();

		pseudoWorkingCopy.setItemId(config.getItemId());
		final ConfigurationProxy proxy = lookupConfigurationProxy(config);
		// The proxy's configuration state id is used when it has one; otherwise the stored primary
		// record supplies a valid state id.
		if (proxy.getConfiguration().hasStateId()) {
			pseudoWorkingCopy.setStateId(proxy.getConfiguration().getStateId());
		} else {
			// Ensure config has a valid state id
			pseudoWorkingCopy.setStateId(scmMediator.retrieveConfigurationPrimary(config).getStateId());
		}

		// Selections are deep-copied with EcoreUtil, so the returned configuration shares no
		// objects with the proxy.
		Collection<StateSelection> copies = (Collection<StateSelection>) EcoreUtil
				.copyAll(selections);
		pseudoWorkingCopy.getSelections().addAll(copies);

		return pseudoWorkingCopy;
	}

	/**
	 * Replicated workspaces are returned before any repository read.
	 */
	public Workspace fetchLatest(IWorkspaceHandle workspaceHandle) throws TeamRepositoryException {
		if( remoteWorkspaces.containsKey(workspaceHandle.getItemId()))
			return remoteWorkspaces.get(workspaceHandle.getItemId());

		return (Workspace) fetchLatest((ISimpleItemHandle) workspaceHandle);
	}

	public Set<StateSelection> fetchLatestSelections(
			ConfigurationHandle config) throws TeamRepositoryException {

		// The TreeSet orders selections by item id using the comparator, so selections with the
		// same item id collapse to one.
		IConfigurationProxy proxy = lookupConfigurationProxy(config);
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
        // Unlike fetchLatestSelections, a null handle is rejected explicitly and the proxy's
        // iterator is returned as is.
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
		// Without items there is nothing to fetch unless items without a parent were asked for
		// with bit 1.
		if (mainItemHandles.isEmpty() && (selectionFlags & 1) == 0) return Collections.emptyMap();
		
		Collection<IVersionableHandle> toFetch = mainItemHandles;
		// With a SelectionTable, items already recorded in it for these flags are skipped and the
		// new results are stored into it at the end; the returned map then holds only what was
		// fetched by this call.
		if (table != null) {
			Map<UUID, IVersionableHandle> tableForItems = ConfigUtil.tableForItems(mainItemHandles);
			tableForItems.keySet().removeAll(table.getItemIds(selectionFlags));
			toFetch = tableForItems.values();
		}
		
		Map<UUID,StateSelection> results = new HashMap<UUID, StateSelection>();
		
		final IConfigurationProxy cp = lookupConfigurationProxy(config);

		// Bit 1 adds every item without a parent, independent of the given handles.
		if ((selectionFlags & 1) != 0) {
			List<StateSelection> selections = cp.getStateSelectionsForItemsWithoutParent(getScmMediator());
			for (StateSelection ss : selections) {
				results.put(ss.getItem().getItemId(), ss);
			}
		}
		
		// Bits 2 and 0x20 together request items and their ancestors in one proxy call; for
		// example flags 0x26 fetch the items, their ancestors and their children.
		if ((selectionFlags & 0x22) == 0x22) {
			cp.getStateSelectionsForItemsAndAncestors(toFetch, results, getScmMediator());
		} else {
			// Ancestors alone (0x20 without 2) are not supported and rejected; with neither bit,
			// no item selections are fetched.
			if ((selectionFlags & 2) == 0 && (selectionFlags & 0x20) != 0) {
				throw new IllegalArgumentException("Implementation limitation : " +
						"Cannot select ancestors without selecting items at this time.");
			}
			
			if ((selectionFlags & 2) != 0) {
				cp.getStateSelectionsForItems(toFetch, results, getScmMediator());
			}
		}
	
		// Bits 4 and 8 add children and parents of the items and can be combined with any of the
		// above.
		if ((selectionFlags & 4) != 0) {
			cp.getStateSelectionsForChildrenOfItems(toFetch, results, getScmMediator());
		}
		
		if ((selectionFlags & 8) != 0) {
			cp.getStateSelectionsForParentsOfItems(toFetch, results, getScmMediator());
		}
		
		// Records the results against the item ids that were actually fetched, so the table knows
		// those items were looked up with these flags.
		if (table != null) {
			table.putAll(results, ConfigUtil.getItemIds(toFetch), selectionFlags);
		}
		return results;
	}

	/**
	 * Retrieves the state selections of the given items and of all their
	 * descendants, level by level.
	 */
	public Map<UUID, StateSelection> retrieveStateSelectionsForItemsAndDescendants(ConfigurationHandle config, Collection<? extends IVersionableHandle> itemHandles) throws TeamRepositoryException {
		// Breadth-first: each round asks the proxy for the children of the previous round's
		// selections until a round finds none. Results are keyed by item id, so an item reached
		// more than once keeps the last selection found.
		if (itemHandles.isEmpty()) return Collections.emptyMap();
		
		final IConfigurationProxy cp = lookupConfigurationProxy(config);
		
		Map<UUID, StateSelection> result = new HashMap<UUID, StateSelection>();
		Map<UUID, StateSelection> forItems = cp.getStateSelectionsForItems(itemHandles, getScmMediator());
		result.putAll(forItems);
		while (!forItems.isEmpty()) {
			Map<UUID,StateSelection> children = new HashMap<UUID, StateSelection>();
			cp.getStateSelectionsForChildrenOfItems(getHandles(forItems), children, getScmMediator());
			result.putAll(children);
			forItems = children;
		}
		
		return result;
	}

	public void visitStateSelectionsForItemsAndDescendants(ConfigurationHandle config, Collection<? extends IVersionableHandle> itemHandles, StateSelectionVisitor visitor) throws TeamRepositoryException {
		// Same breadth-first walk, but only selections the visitor accepts have their children
		// explored; a false return prunes that subtree while the rest of the level continues.
		if (itemHandles.isEmpty()) return;
		
		final IConfigurationProxy cp = lookupConfigurationProxy(config);
		
		Map<UUID, StateSelection> forItems = cp.getStateSelectionsForItems(itemHandles, getScmMediator());
		while (!forItems.isEmpty()) {
			List<IVersionableHandle> toVisit = new ArrayList<IVersionableHandle>();
			for (StateSelection ss : forItems.values()) {
				if (visitor.visit(ss)) {
					toVisit.add(getHandle(ss));
				}
			}
			Map<UUID,StateSelection> children = new HashMap<UUID, StateSelection>();
			if (!toVisit.isEmpty()) {
				cp.getStateSelectionsForChildrenOfItems(toVisit, children, getScmMediator());
			}
			forItems = children;
		}
	}

	/**
	 * Strips the state: the new handle has the selection item's type and id with a null state id.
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

	/**
	 * Nodes pending or remote in this context are served before the database; see
	 * HistoryGraphNodeIterator.
	 */
	public Merger.ScmIterator<HistoryGraphNode> getHistoryGraphNodeIterator(String hash) throws TeamRepositoryException {
		return new HistoryGraphNodeIterator(hash);
	}
	
	/**
	 * Links registered in this context, by link id. save writes the new ones and deletes the
	 * removed ones after the items are saved, and getLatestLinks overlays both on the stored
	 * links.
	 */
	private final Map<UUID, ILink> newLinksToBeSaved = new HashMap<UUID, ILink>();
	private final Map<UUID, ILink> linksToBeRemoved = new HashMap<UUID, ILink>();

	/**
	 * One historic entry per component entry id, built by processComponentEntries during save; a
	 * later entry for the same id replaces an earlier one.
	 */
	private final Map<UUID, HistoricEntry> historicEntriesToSave = new HashMap<UUID, HistoricEntry>();
	/**
	 * REMOVE_COMPONENT entries recorded when component entries are deleted, at most one per entry
	 * id.
	 */
	private final Map<UUID, HistoricEntry> deletedEntriesToSave = new HashMap<UUID, HistoricEntry>();
	/**
	 * Basis entries in creation order; several may exist for the same component entry.
	 */
	private final List<HistoricEntry> historicBasisEntries = new ArrayList<HistoricEntry>();

	@Override
	public void save() throws TeamRepositoryException {
		// Fails before anything is written if a component touched by this context belongs to a
		// project whose move is in progress.
		protectProjectMove();

		// Fresh for each save; filled by doCreateNew and doSaveModified while super.save runs
		// below.
		itemsToBeHandledForHGN = new HashMap<UUID, Item>();

		HistoryGraphNode[] sortedNodes = null;
		if (!newGraphNodes.isEmpty()) {
			sortedNodes = new HistoryGraphNode[newGraphNodes.size()];
			newGraphNodes.values().toArray(sortedNodes);
			// Nodes are processed by ascending rank, so a node's ancestor, whose rank is one
			// lower, is handled before the node itself. The comparator returns the sign of the
			// rank difference rather than the difference, which would not fit an int.
			Arrays.sort(sortedNodes, new Comparator<HistoryGraphNode>() {
				public int compare(HistoryGraphNode o1, HistoryGraphNode o2) {
					long comparedRank = o1.getRank() - o2.getRank();
					if (comparedRank > 0L)
						return 1;
					if (comparedRank == 0L)
						return 0;
					return -1;
				}
			});

			for (int i = 0; i < sortedNodes.length; i++) {
				HistoryGraphNode node = sortedNodes[i];
				// Only nodes whose hash is still temporary are checked. A node whose pending
				// ancestor is gone from newGraphNodes, or whose change set of unknown id has
				// become inactive, is discarded from both maps and its slot in sortedNodes is
				// nulled; since ancestors come first, discarding one node also discards its
				// pending descendants on their turn.
				if (HistoryGraphUtil.checkNonEmptyAndNonFullHash(node.getHashIdentifier())) {
					String ancestorHash = node.getAncestorHash();
					boolean doRemove = false;
					if (ancestorHash != null && HistoryGraphUtil.checkNonFullHash(ancestorHash)) {
						HistoryGraphNode ancestor = newGraphNodes.get(ancestorHash);
						if (ancestor == null) {
							// deleted
							doRemove = true;
						}
					}
					if (!doRemove && node.containsActiveChangeSetWithUnknownId()) {
						ChangeSet cs = fetchLatest(node.getChangeSetHandle());
						if (!cs.isActive()) {
							// no longer active
							doRemove = true;
						}
					}
					if (doRemove) {
						newGraphNodes.remove(node.getHashIdentifier());
						newGraphNodesById.remove(node.getId());
						sortedNodes[i] = null;
					}
				}
			}
		}

		// drop proxies that are not known to be sane
		for (Iterator<ConfigurationProxy> it = configurationProxies.values().iterator(); it.hasNext();) {
			// Dropping a proxy also removes its hash index entry and forgets its configuration
			// item, so super.save does not write it.
			ConfigurationProxy cp = it.next();
			if (!cp.isKnownToBeSane()) {
				it.remove();
				historyGraphNodeHashesOrComponentIdsToCachedConfig.remove(cp.getHistoryNodeHash());
				this.forgetNewItem(cp.getConfiguration());
			}
		}
		
		// super.save writes the ordinary items; through doCreateNew and doSaveModified it holds
		// back inactive change sets, baselines, component entries and new configurations in
		// itemsToBeHandledForHGN.
		super.save();

		// Second pass over the surviving sorted nodes: a temporary node gets its ancestor's final
		// hash and, for an active change set, that change set's current state id, then
		// generateHashIdentifier computes its final hash. newGraphNodes then maps both the
		// temporary key and the final hash to the node, so later steps can translate any temporary
		// hash they still hold.
		if (!newGraphNodes.isEmpty()) {
			for (HistoryGraphNode node : sortedNodes) {
				if (node == null)
					continue;
				String key = node.getHashIdentifier();
				if (HistoryGraphUtil.checkNonEmptyAndNonFullHash(key)) {
					String ancestorHash = node.getAncestorHash();
					if (ancestorHash != null && HistoryGraphUtil.checkNonFullHash(ancestorHash)) {
						// The ancestor was processed earlier in this loop, so the lookup by its
						// temporary hash now returns the node carrying its final hash.
						HistoryGraphNode ancestor = newGraphNodes.get(ancestorHash);
						node.setAncestorHashIdentifier(ancestor.getHashIdentifier());
					}
					// A node recorded as holding an active change set must still find that change
					// set active at save time, otherwise the save fails with
					// IllegalStateException.
					if (node.containsActiveChangeSet()) {
						IChangeSet changeSet = (IChangeSet) super.fetchCurrent(node.getChangeSetHandle());
						if (!changeSet.isActive()) {
							throw new IllegalStateException();
						}
						node.setChangeSetStateId(changeSet.getStateId());
					}
					node.generateHashIdentifier();
					HistoryGraphNode existing = newGraphNodes.get(node.getHashIdentifier());
					// If the final hash equals one already pending, the temporary key is pointed
					// at that existing node and nothing is saved for this one.
					if (existing != null) {
						newGraphNodes.put(key, existing);
						continue;
					}
					newGraphNodes.put(key, node);
					newGraphNodes.put(node.getHashIdentifier(), node);
				}
				// Nodes that already had a full hash reach this point unchanged and are saved as
				// is.
				getScmMediator().saveHistoryGraphNode(node);
			}
		}

		// Builds a dependency graph over the proxies: an edge runs from a configuration to its
		// successor-to-save and from a predecessor-to-save to the configuration, so predecessors
		// are saved first. incomingCount holds distinct incoming edges and startNodes the ids
		// without any. finalizeUpdates runs on every proxy here, before any is saved.
		Map<UUID, Set<UUID>> depGraph = new HashMap<UUID, Set<UUID>>(configurationProxies.size() * 4 / 3);
		Map<UUID, Integer> incomingCount = new HashMap<UUID, Integer>(configurationProxies.size() * 4 / 3);
		Set<UUID> startNodes = new HashSet<UUID>(configurationProxies.keySet());
		for (IConfigurationProxy cp : configurationProxies.values()) {
			cp.finalizeUpdates(getScmMediator());
			ConfigurationHandle suc = cp.getSuccessorToSave();
			if (suc != null) {
				Set<UUID> s = depGraph.get(cp.getConfiguration().getItemId());
				if (s == null) {
					s = new HashSet<UUID>();
					depGraph.put(cp.getConfiguration().getItemId(), s);
				}
				// Set.add deduplicates edges, so when both ends report the same link (A names B as
				// successor and B names A as predecessor) B's count is raised only once.
				if (s.add(suc.getItemId())) {
					startNodes.remove(suc.getItemId());
					Integer cnt = incomingCount.get(suc.getItemId());
					if (cnt == null)
						cnt = 1;
					else
						cnt += 1;
					incomingCount.put(suc.getItemId(), cnt);
				}
			}
			ConfigurationHandle pred = cp.getPredecessorToSave();
			if (pred != null) {
				Set<UUID> s = depGraph.get(pred.getItemId());
				if (s == null) {
					s = new HashSet<UUID>();
					depGraph.put(pred.getItemId(), s);
				}
				if (s.add(cp.getConfiguration().getItemId())) {
					startNodes.remove(cp.getConfiguration().getItemId());
					Integer cnt = incomingCount.get(cp.getConfiguration().getItemId());
					if (cnt == null)
						cnt = 1;
					else
						cnt += 1;
					incomingCount.put(cp.getConfiguration().getItemId(), cnt);
				}
			}
		}
		
		// save a copy of the incoming-count datastructure
		Map<UUID, Integer> incomingCountBackup = new HashMap<UUID, Integer>(incomingCount);

		// assert that the contributor has permission to write
		if (!configurationProxies.isEmpty()) {
			// Any configuration work needs the contributor to pass this permission check before
			// ordering and saving begins.
			assertPermission("JazzUsers");
		}
		
		// If every proxy has an incoming edge there is no place to start, which can only happen
		// when the configurations form a cycle.
		if (!configurationProxies.isEmpty() && startNodes.isEmpty()) {
			// all nodes have incoming edges
			// something bad is going on
			IllegalStateException ise = new IllegalStateException("Cycle in configurations to save");
			getLog().error(LogMessageUtil.getISEMessage(), ise);
			throw ise;
		}
		
		// Kahn's topological sort: pop a start node, append it, and lower the count of each
		// target, queuing a target when its last incoming edge is removed. Example: edges A→B,
		// B→C, A→C give counts B=1, C=2; popping A queues B and lowers C to 1, popping B queues C,
		// giving A, B, C.
		List<UUID> startNodesList = new ArrayList<UUID>(startNodes);
		List<UUID> sortedList = new ArrayList<UUID>(configurationProxies.size());
		for(;;) {
			if (startNodesList.isEmpty())
				break;
			UUID id = startNodesList.remove(startNodesList.size() - 1);
			sortedList.add(id);
			Set<UUID> outgoing = depGraph.get(id);
			if (outgoing != null) {
				for (UUID target: outgoing) {
					Integer cnt = incomingCount.get(target);
					if (cnt == 1) {
						startNodesList.add(target);
					} else {
						cnt -= 1;
						incomingCount.put(target, cnt);
					}
				}
			}
		}
		// The first sort consumed the counts; the saved copy restores them for the second,
		// priority-aware sort below.
		incomingCount = incomingCountBackup;
		incomingCountBackup = null;
		startNodesList = null;
		
		// Fewer sorted ids than proxies means some were never freed, so a cycle exists beyond the
		// start nodes.
		if (sortedList.size() != configurationProxies.size()) {
			// not all nodes could be sorted
			// something bad is going on
			IllegalStateException ise = new IllegalStateException("Cycle in configurations to save");
			getLog().error(LogMessageUtil.getISEMessage(), ise);
			throw ise;
		}
		
		// Walks the sorted ids backwards, successors before predecessors, to decide which deferred
		// configurations must still be saved now: a deferred one whose successor is not deferred
		// or is itself forced is forced, and every forced or non-deferred one also forces its
		// deferred predecessor. A deferred one without a successor stays deferred.
		Set<UUID> mustSaveNow = new HashSet<UUID>();
		if (!configurationProxiesToSaveLater.isEmpty()) {
			for (ListIterator<UUID> it = sortedList.listIterator(sortedList.size()); it.hasPrevious();) {
				UUID id = it.previous();
				boolean trySaveLater = configurationProxiesToSaveLater.containsKey(id);
				boolean saveNow = mustSaveNow.contains(id);
				IConfigurationProxy cp = configurationProxies.get(id);
				if (trySaveLater && !saveNow) {
					ConfigurationHandle succ = cp.getSuccessorToSave();
					if (succ == null)
						continue;
					if (!configurationProxiesToSaveLater.containsKey(succ.getItemId()) || mustSaveNow.contains(succ.getItemId())) {
						mustSaveNow.add(id);
						saveNow = true;
					}
				}
				if (trySaveLater && !saveNow)
					continue;
				ConfigurationHandle pred = cp.getPredecessorToSave();
				if (pred != null && configurationProxiesToSaveLater.containsKey(pred.getItemId())) {
					mustSaveNow.add(pred.getItemId());
				}
			}
		}
		
		// Start nodes are split by whether they write selections in this transaction: changed and
		// not deferred, or forced and live. The second sort pops the non-writing ones first, so
		// writing configurations come as late as the dependencies allow.
		List<UUID> writesInCurrentTransactionStartNodes = new ArrayList<UUID>(startNodes.size());
		List<UUID> noWritesInCurrentTransactionStartNodes = new ArrayList<UUID>(startNodes.size());
		for (UUID id : startNodes) {
			ConfigurationProxy cp = configurationProxies.get(id);
			boolean savesSelectionsInCurrentTransaction = false;
			if (cp.hasChanges()) {
				if (!configurationProxiesToSaveLater.containsKey(id)) {
					savesSelectionsInCurrentTransaction = true;
				} else {
					if (mustSaveNow.contains(id)) {
						savesSelectionsInCurrentTransaction = cp.isLiveConfig();
					}
				}
			}
			if (savesSelectionsInCurrentTransaction) {
				writesInCurrentTransactionStartNodes.add(id);
			} else {
				noWritesInCurrentTransactionStartNodes.add(id);
			}
		}
		startNodes = null;
		sortedList.clear();
		
		// Second Kahn sort over the restored counts with the same priority rule; each freed target
		// is classified like the start nodes before it is queued.
		for(;;) {
			UUID id;
			if (!noWritesInCurrentTransactionStartNodes.isEmpty()) {
				id = noWritesInCurrentTransactionStartNodes.remove(noWritesInCurrentTransactionStartNodes.size() - 1);
			} else if (!writesInCurrentTransactionStartNodes.isEmpty()) {
				id = writesInCurrentTransactionStartNodes.remove(writesInCurrentTransactionStartNodes.size() - 1);
			} else {
				break;
			}
			sortedList.add(id);
			Set<UUID> outgoing = depGraph.get(id);
			if (outgoing != null) {
				for (UUID target: outgoing) {
					Integer cnt = incomingCount.get(target);
					if (cnt == 1) {
						ConfigurationProxy cp = configurationProxies.get(target);
						boolean savesSelectionsInCurrentTransaction = false;
						if (cp.hasChanges()) {
							if (!configurationProxiesToSaveLater.containsKey(target)) {
								savesSelectionsInCurrentTransaction = true;
							} else {
								if (mustSaveNow.contains(target)) {
									savesSelectionsInCurrentTransaction = cp.isLiveConfig();
								}
							}
						}
						if (savesSelectionsInCurrentTransaction) {
							writesInCurrentTransactionStartNodes.add(target);
						} else {
							noWritesInCurrentTransactionStartNodes.add(target);
						}
					} else {
						cnt -= 1;
						incomingCount.put(target, cnt);
					}
				}
			}
		}
		noWritesInCurrentTransactionStartNodes = null;
		writesInCurrentTransactionStartNodes = null;
		incomingCount = null;

		// The capacities assume every forced id was also deferred; they are only size hints for
		// the lists.
		List<ConfigurationProxy> proxiesToSaveLater = new ArrayList<ConfigurationProxy>(configurationProxiesToSaveLater.size() - mustSaveNow.size());
		List<Configuration> configurationsToSaveLater = new ArrayList<Configuration>(configurationProxiesToSaveLater.size() - mustSaveNow.size());

		final IInternalTransactionService txnSvc = service(IInternalTransactionService.class);
		final IMappingService mappingService = service(IMappingService.class);
		final IComponentMetadataProviderManagerService cmpms = service(IComponentMetadataProviderManagerService.class);

		ArrayList<ConfigurationProxy> proxiesToSave = new ArrayList<ConfigurationProxy>(configurationProxies.size() - configurationProxiesToSaveLater.size() + mustSaveNow.size());	
		// Handles each configuration in dependency order. With changes or new: a deferred,
		// unforced one is queued for the after-transaction task; a forced one that is not live is
		// saved in its own new transaction; all others apply their changes through the mediator
		// and are saved below. Unchanged existing proxies only apply their changes.
		for (UUID id : sortedList) {
			ConfigurationProxy cp = configurationProxies.get(id);
			if (cp.hasChanges() || cp.isNew()) {
				boolean later = configurationProxiesToSaveLater.containsKey(id);
				if (later && !mustSaveNow.contains(id)) {
					proxiesToSaveLater.add(cp);
					// The configuration item comes from itemsToBeHandledForHGN, where doCreateNew
					// placed new configurations; removing it there and recording a new-item
					// deletion keeps it out of this transaction's writes.
					Configuration config = (Configuration)itemsToBeHandledForHGN.get(cp.getConfiguration().getItemId());
					if (itemsToBeHandledForHGN.remove(config.getItemId()) != null)
						addToModifiedDeletion(config, itemsModifiedInContext, true);
					configurationsToSaveLater.add(config);
				} else if (later && !cp.isLiveConfig()) {
					// Saved right away in a separate transaction; see
					// saveConfigurationInNewTransaction for the duplicate-key recovery that may
					// rework successors.
					Configuration config = (Configuration)itemsToBeHandledForHGN.get(cp.getConfiguration().getItemId());
					saveConfigurationInNewTransaction(
							cp,
							config,
							txnSvc,
							repositoryItemService(),
							mappingService,
							cmpms,
							IReadOnlyModeProvider.FACTORY.forReadOnlyModeService(service(IReadOnlyModeService.class)),
							depGraph);
					if (itemsToBeHandledForHGN.remove(config.getItemId()) != null)
						addToModifiedDeletion(config, itemsModifiedInContext, true);
				} else {
					cp.applyChanges(getScmMediator());
					proxiesToSave.add(cp);
				}
			} else {
				cp.applyChanges(getScmMediator());
			}
		}
		depGraph = null;
		sortedList = null;

		// Picks the configuration item to write in three ways: one modified in this context is
		// updated in place without a separate save here; one modified earlier in the transaction
		// gets a new working copy with a fresh state id and is saved now; otherwise a new working
		// copy is built with the proxy's state id as predecessor and written through
		// updateConfigurationPrimary.
		for (ConfigurationProxy cp : proxiesToSave) {
			UUID id = cp.getConfiguration().getItemId();
			Configuration cfg = null;
			Map<UUID, IItem> configs = itemsModifiedInContext.get(configurationType);
			if (configs != null) {
				cfg = (Configuration)configs.get(id);
				if (cfg != null) {
					cfg.setModified(getTransactionTime());
					cfg.setModifiedBy(getLoggedInContributorHandle());
					cfg.setOverridesConfiguration(cp.getOverrides());
					cfg.setHistoryGraphNode(cp.getHistoryNodeHash());
					cfg.setChangeHistory(ScmFactory.eINSTANCE.createChangeHistoryHandle());
					cfg.getChangeHistory().setItemId(cp.getHistoryNodeId());
					cfg.setNumSelections(cp.numSelections(getScmMediator()));
					cfg.setBaseConfiguration(cp.getBase());
					cfg.setNumSelectionsInBase(cp.numSelectionsInBase(getScmMediator()));
					updateConfiguration(cfg);
					continue;
				}
			}
			configs = itemsModifiedInTransaction.get(configurationType);
			if (configs != null) {
				cfg = (Configuration)configs.get(id);
				if (cfg != null) {
					cfg = (Configuration)cfg.getWorkingCopy();
					cfg.setStateId(UUID.generate());
					cfg.setModified(getTransactionTime());
					cfg.setModifiedBy(getLoggedInContributorHandle());
					cfg.setOverridesConfiguration(cp.getOverrides());
					cfg.setNumSelections(cp.numSelections(getScmMediator()));
					cfg.setBaseConfiguration(cp.getBase());
					cfg.setNumSelectionsInBase(cp.numSelectionsInBase(getScmMediator()));
					cfg.setHistoryGraphNode(cp.getHistoryNodeHash());
					cfg.setChangeHistory(ScmFactory.eINSTANCE.createChangeHistoryHandle());
					cfg.getChangeHistory().setItemId(cp.getHistoryNodeId());
					updateConfiguration(cfg);
					repositoryItemService().saveItemInTxn(cfg);
					continue;
				}
			}
			// Neither map holds the configuration: a fresh item with the same id and a new state
			// id is built from the proxy's data.
			cfg = ScmFactory.eINSTANCE.createConfiguration();
			cfg.setItemId(id);
			cfg.setStateId(UUID.generate());
			cfg.setModified(getTransactionTime());
			cfg.setModifiedBy(getLoggedInContributorHandle());
			cfg.setOverridesConfiguration(cp.getOverrides());
			cfg.setNumSelections(cp.numSelections(getScmMediator()));
			cfg.setBaseConfiguration(cp.getBase());
			cfg.setNumSelectionsInBase(cp.numSelectionsInBase(getScmMediator()));
			cfg.setPredecessor(cp.getConfiguration().getStateId());
			cfg.setHistoryGraphNode(cp.getHistoryNodeHash());
			cfg.setChangeHistory(ScmFactory.eINSTANCE.createChangeHistoryHandle());
			cfg.getChangeHistory().setItemId(cp.getHistoryNodeId());
			cfg.setWorkingCopy(true);
			updateConfiguration(cfg);
			scmMediator.updateConfigurationPrimary(cfg);
		}

		proxiesToSave = null;
		mustSaveNow = null;

		boolean hasBaselines = false;

		// Must run before the loop below: it rewrites component entries to final hashes and builds
		// their historic entries while itemsToBeHandledForHGN still holds them.
		this.processComponentEntries();

		// Saves the held items now that node hashes are final: change set cross-component links,
		// configurations and baselines still carrying a temporary hash are moved to the final hash
		// through newGraphNodes; each item is then saved in the transaction and its state
		// remembered.
		for (Item item : itemsToBeHandledForHGN.values()) {
			if (item instanceof ChangeSet) {
				ChangeSet changeSet = (ChangeSet) item;

				CrossComponentLink link = changeSet.getXComponentLink();

				if (link != null) {
					// The true flag also writes the migrated hash onto links whose own hash is
					// null or "0".
					String historyGraphNodeHashIdentifier = getLinkHistoryGraphNode(link, true);
					if (historyGraphNodeHashIdentifier != null && HistoryGraphUtil.checkNonEmptyAndNonFullHash(historyGraphNodeHashIdentifier)) {
						HistoryGraphNode historyGraphNode = (HistoryGraphNode) newGraphNodes.get(historyGraphNodeHashIdentifier);
						if (historyGraphNode != null) {
							link.setHistoryGraphNode(historyGraphNode.getHashIdentifier());
						}
					}
				}
			} else if (item instanceof Configuration) {
				this.updateConfiguration((Configuration) item);
			} else if (item instanceof Baseline) {
				hasBaselines = true;
				Baseline baseline = (Baseline) item;

				// A baseline with a temporary hash must have its pending node in newGraphNodes;
				// its final hash replaces the temporary one.
				String historyGraphNodeHashIdentifier = baseline.getHistoryGraphNode();
				if (historyGraphNodeHashIdentifier != null && HistoryGraphUtil.checkNonEmptyAndNonFullHash(historyGraphNodeHashIdentifier)) {
					HistoryGraphNode historyGraphNode = (HistoryGraphNode) newGraphNodes.get(historyGraphNodeHashIdentifier);
					baseline.setHistoryGraphNode(historyGraphNode.getHashIdentifier());
				}
			}

			IItemHandle handle = repositoryItemService().saveItemInTxn(item);
			this.currentStates.rememberState(handle);
		}
		
		// baseline mediator should only be alive during save
		if (hasBaselines) {
			// The baseline mediator service gets the mediator just before commit and loses it
			// again on commit or rollback, so it is only set while this transaction finishes.
			final RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator) getMediator();
			final BaselineMediatorService bms = (BaselineMediatorService) mediator.serviceFor(ScmPackage.eINSTANCE.getBaseline());
			mediator.addListener(new IRepositoryDataMediatorListener() {
				
				public void writtenPendingChanges() throws TeamRepositoryException {
					
				}
				
				public void transactionRolledBack() {
					bms.setMediator(null);
				}
				
				public void transactionCommitted() {
					bms.setMediator(null);
				}
				
				public void preTransactionCommit() throws TeamRepositoryException {
					bms.setMediator(mediator);
				}
			});
		}

		final RdbRepositoryDataMediator rrdm = (RdbRepositoryDataMediator) getMediator();

		// Cached copies of configurations changed in this context, including those tracked only
		// through proxies, are invalidated after the transaction.
		for (IItemHandle c : getItemsModifiedInContext(configurationType).values()) {
			if (c != null) {
				rrdm.invalidateCachedItemAfterTxn((ConfigurationHandle) c);
			}
		}

		// Proxies, partial configurations and the hash index are cleared, so any later use of this
		// context rebuilds them from the saved data.
		configurationProxies.clear();
		partialConfigs.clear();
		historyGraphNodeHashesOrComponentIdsToCachedConfig.clear();

		final ILinkService linkService = this.service(ILinkService.class);
		// Links are written after the items they refer to have been saved above.
		for (ILink toBeSaved : newLinksToBeSaved.values()) {
			linkService.saveAuditableLinkInTxn(toBeSaved);
		}

		// Pending deletions are sent to the link service in a single call.
		if (!linksToBeRemoved.isEmpty()) {
			ILink[] toBeSaved = linksToBeRemoved.values().toArray(new ILink[linksToBeRemoved.size()]);
			linkService.deleteAuditableLinks((ILinkHandle[]) toBeSaved);
		}

		// Deferred proxies and their configuration items are wrapped in an EObjectWrapper and
		// scheduled as a task that runs after the outermost transaction.
		if (!configurationProxiesToSaveLater.isEmpty()) {
			EObjectWrapper wrapper = ScmDtoFactory.eINSTANCE.createEObjectWrapper();
			wrapper.setTarget(new ConfigurationsToSaveDescriptor(proxiesToSaveLater, configurationsToSaveLater));
			service(ITransactionService.class).executeTaskAfterCurrentOutermostTransaction(
					"com.ibm.team.scm",
					"com.ibm.team.scm.cache.config.frozen.era",
					new EObject[] { wrapper });
		}
		
		// Historic entries built by processComponentEntries are written after all items are saved.
		for (HistoricEntry entry : historicEntriesToSave.values()) {
			getScmMediator().saveHistoricEntry(entry);
		}

		// Removal entries recorded by delete are written the same way.
		for (HistoricEntry entry : deletedEntriesToSave.values()) {
			getScmMediator().saveHistoricEntry(entry);
		}
		
		// Basis entries were created before final hashes existed; an entry whose node hash or
		// basis hash is temporary is recreated with the final hashes found in newGraphNodes before
		// it is saved, and other hashes are kept.
		for (HistoricEntry entry : historicBasisEntries) {
			String historyGraphNodeHashIdentifier = entry.getGraphNodeId();
			HistoryGraphNode historyGraphNode = null;
			
			if (HistoryGraphUtil.checkNonEmptyAndNonFullHash(historyGraphNodeHashIdentifier)) {
				historyGraphNode = newGraphNodes.get(historyGraphNodeHashIdentifier);
			}

			if (entry instanceof HistoricBasisEntry) {
				String basisNodeHash = ((HistoricBasisEntry) entry).getBasisHash();
				HistoryGraphNode basisNode = null;
				newGraphNodes.get(historyGraphNodeHashIdentifier);
				if (HistoryGraphUtil.checkNonEmptyAndNonFullHash(basisNodeHash)) {
					basisNode = newGraphNodes.get(basisNodeHash);
				}
				if (historyGraphNode != null || basisNode != null) {
					entry = HistoricEntry.createHistoricEntry(this, entry, historyGraphNode != null ? historyGraphNode.getHashIdentifier()
							: historyGraphNodeHashIdentifier,
							basisNode != null ? basisNode.getHashIdentifier() : basisNodeHash);
				}
			} else if (HistoryGraphUtil.checkNonEmptyAndNonFullHash(historyGraphNodeHashIdentifier)) {
				// A non-basis entry with a temporary hash must find its pending node; it is
				// recreated with the node's final hash.
				entry = HistoricEntry.createHistoricEntry(this, entry, historyGraphNode.getHashIdentifier(), null);
			}

			getScmMediator().saveHistoricEntry(entry);
		}
	}
    // source workspace component state of the last operation, keyed by component entry id
    private final Map<UUID, WorkspaceComponentState> operationSourceCache = new HashMap<UUID, WorkspaceComponentState>();

    /**
     * Remaps component entries to their history graph nodes and prepares the
     * HistoricEntry objects to be saved in the DB.
     */
    private void processComponentEntries() throws TeamRepositoryException {
        // remap componentEntries and gather some HistoryGraphNodes already in DB 
        Map<UUID, String> toFetch = new HashMap<UUID, String>();
        // Entries with a temporary hash get the final hash of their pending node and, if the node
        // id differs, a change history handle with that id. Entries with a full hash that is also
        // a key in newGraphNodes are remembered in toFetch so the stored node for that hash can be
        // looked up.
        for (IItem item : itemsToBeHandledForHGN.values()) {
            if (item instanceof ComponentEntry) {
                ComponentEntry entry = (ComponentEntry)item;
                String historyGraphNodeHashIdentifier = entry.getHistoryGraphNode();
                if (historyGraphNodeHashIdentifier != null) {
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
        // Only hashes of nodes already in the database come back; entries whose node is not found
        // keep their current change history.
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
                    // Assigns the change history the first loop could not set, from the stored
                    // node with the entry's hash.
                    HistoryGraphNode node = nodeMap.get(entry.getHistoryGraphNode());
                    if (node != null) {
                        ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
                        chh.setItemId(node.getId());
                        entry.setChangehistory(chh);
                    }
                }
                Baseline basis = null;
                HistoryGraphNode basisNode = null;
                // For basis operations the basis baseline comes from the held items when it was
                // saved in this transaction, otherwise from the repository; its node is looked up
                // among pending nodes first, then in the context or database.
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
                // The entry's last operation is converted to the historic kind recorded with the
                // entry.
                HistoricEntry e = HistoricEntry.createHistoricEntry(entry, basis, basisNode, HistoricEntry.toKind(entry.getLastOperation()));
                // fill in the operation source if one was cached
                WorkspaceComponentState state = operationSourceCache.get(entry.getItemId());
                if (state != null) {
                    e.setOperationSource(state);
                }
                // One entry per component entry id; a second entry for the same id replaces the
                // first.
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
        // Only temporary hashes with a pending node are rewritten to the final hash; a change
        // history handle is added only when the configuration has none.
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

    /**
     * Applies a proxy's changes and saves its configuration in a separate new transaction, using a
     * data mediator built on that transaction's connection. If the save fails on a duplicate key,
     * the successor proxies that named this configuration as their predecessor are refinalized
     * against the configuration already stored for the same node hash; any other failure is
     * rethrown.
     */
    private void saveConfigurationInNewTransaction(final ConfigurationProxy cp, final Configuration config, 
            final IInternalTransactionService txnSvc, final IRepositoryItemService itemSvc, final IMappingService mapSvc, 
            final IComponentMetadataProviderManagerService cmpms, final IReadOnlyModeProvider romp, final Map<UUID, Set<UUID>> depGraph) 
    throws TeamRepositoryException {
        try {
            txnSvc.runInNewTransaction(false, new ITransactionRunnable<Object>() {
                @Override
                public Object run() throws TeamRepositoryException {
                    return txnSvc.runInTransaction(false, new IRepositoryRunnable<Object>() {
                        @Override
                        public Object run(IRepositoryDataMediator mediator) throws TeamRepositoryException {
                            RdbRepositoryDataMediator rrdm = (RdbRepositoryDataMediator)mediator;
                            // create a new mediator using the current transaction connection
                            // to avoid losing uncommitted changes when looking something up.
                            ScmDataMediator scmDataMediator = new ScmDataMediator(rrdm, mapSvc, cmpms, romp);
                            // do the work for realz
                            cp.applyChanges(scmDataMediator);
                            // The configuration is filled from the proxy inside the new
                            // transaction, after applyChanges, so selection counts reflect the
                            // applied changes.
                            config.setModified(getTransactionTime());
                            config.setModifiedBy(getLoggedInContributorHandle());
                            config.setOverridesConfiguration(cp.getOverrides());
                            config.setHistoryGraphNode(cp.getHistoryNodeHash());
                            config.setChangeHistory(ScmFactory.eINSTANCE.createChangeHistoryHandle());
                            config.getChangeHistory().setItemId(cp.getHistoryNodeId());
                            config.setNumSelections(cp.numSelections(scmDataMediator));
                            config.setBaseConfiguration(cp.getBase());
                            config.setNumSelectionsInBase(cp.numSelectionsInBase(scmDataMediator));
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
            // A duplicate key is recognised only in the cause chain InternalRepositoryException,
            // TeamRepositoryException, InternalRepositoryException, SQLException; any other shape
            // is rethrown unchanged.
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
            // The hash index entry named the configuration that failed to save; with it removed,
            // getConfigForHistoryGraphNode reads the stored configuration instead.
            Set<UUID> succ = depGraph.get(config.getItemId());
            if (succ != null) {
                ConfigurationProxy newP = null;
                for (UUID id : succ) {
                    ConfigurationProxy sp = configurationProxies.get(id);
                    // Only successors whose predecessor-to-save is the failed configuration are
                    // reworked.
                    if (config.sameItemId(sp.getPredecessorToSave())) {
                        // The stored configuration's proxy, and its own predecessor's proxy if
                        // any, are finalized and applied once, before the first successor is
                        // refinalized against it.
                        if (newP == null) {
                            // finalize the proxy of the stored configuration and apply its changes
                            ConfigurationHandle ch = getConfigForHistoryGraphNode(cp.getHistoryNodeHash());
                            newP = lookupConfigurationProxy(ch);
                            newP.finalizeUpdates(getScmMediator());
                            ConfigurationHandle newPPred = newP.getPredecessorToSave();
                            if (newPPred != null) {
                                ConfigurationProxy newPP = lookupConfigurationProxy(newPPred);
                                newPP.finalizeUpdates(getScmMediator());
                                newPP.applyChanges(getScmMediator());
                            }
                            newP.applyChanges(getScmMediator());
                        }
                        // Each affected successor is refinalized against the stored
                        // configuration's proxy instead of the failed one.
                        sp.reFinalizeUpdates(getScmMediator(), newP);
                    }
                }
            }
            return;
        }
    }

    /**
     * Gathers every component referenced by component entries, components, component owners,
     * baseline sets (through their baselines), baselines and change sets changed in this context,
     * deleted ones included. If any owner record of those components, as stored or as changed
     * here, names a project being moved, the save is refused with ProjectMoveInProgressException.
     */
    private void protectProjectMove() throws TeamRepositoryException {
    	IProjectMoveProgressService moveProgressService = (IProjectMoveProgressService) serviceCalled.getService(IProjectMoveProgressService.class);
    	// Nothing is collected unless a project move is running.
    	if (! moveProgressService.isProjectMoveInProgress()) return;
    	
    	HashMap<UUID, IComponentHandle> referencedComponents = new HashMap<UUID, IComponentHandle>();

    	// go over component entries, adding their components
    	IItemType componentEntryType = IItemType.IRegistry.INSTANCE.getItemType(ScmPackage.eINSTANCE.getComponentEntry().getName(), "com.ibm.team.scm");
		// fetchLatestOrDeletedForType also returns deleted items, so a deleted entry still
		// contributes its component.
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

		// No referenced components means no owner can be affected.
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
		// Ids of the projects being moved, for membership tests on each owner record.
		Set<UUID> projectUuids = new HashSet<UUID>();
		for (IItemHandle handle : projectItems) {
			projectUuids.add(handle.getItemId());
		}
		// check each owner record to see if it's one of the ones being moved
		// we look at both the one in the working copy and the one in the repository
		for (ComponentOwnerHandle item : owners) {
			try {
				// The stored record is checked first; fetchCurrent throws ItemNotFoundException
				// for a record absent from the repository, and then only this context's copy is
				// checked.
				ComponentOwner currentRec = (ComponentOwner) fetchCurrent(item);
				if (projectUuids.contains(currentRec.getOwner().getItemId())) {
					throw new ProjectMoveInProgressException(Messages.getString("ScmTransactionContext.1")); //$NON-NLS-1$
				}
			} catch (ItemNotFoundException e) {
				// deleted item - view the workspace copy of it
			}
			// The copy changed in this context is checked too, so moving ownership into a moved
			// project is also refused.
			ComponentOwner ownerRec = (ComponentOwner) lookupModifiedItem(item);
			if (ownerRec != null && projectUuids.contains(ownerRec.getOwner().getItemId())) {
				throw new ProjectMoveInProgressException(Messages.getString("ScmTransactionContext.1")); //$NON-NLS-1$
			}
		}		
	}

	/**
	 * A null value in the modified map marks a deletion, so the current stored item is fetched
	 * with deleted items allowed; otherwise the latest copy is fetched. For configurations the map
	 * also holds handles for changed or new proxies.
	 */
	private List fetchLatestOrDeletedForType(IItemType type) throws TeamRepositoryException {
		Set entrySet = getItemsModifiedInContext(type).entrySet();
		ArrayList toReturn = new ArrayList(entrySet.size());
		for (Iterator<Map.Entry<UUID, ? extends IItemHandle>> it = entrySet.iterator(); it.hasNext();) {
			Map.Entry<UUID, ? extends IItemHandle> entry = it.next();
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
		// Configurations pair with proxies by position, so configsToSave must be in the same order
		// as proxiesToSave, as save builds them.
		Iterator<Configuration> it = desc.configsToSave.iterator();
		// All proxies apply their changes before any configuration is written, so every selection
		// write precedes the configuration records.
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

	/**
	 * Only a configuration with a proxy in this context that is still new can be deferred; a
	 * missing proxy or an existing configuration is an argument error.
	 */
	public void cacheConfigurationForFrozenEra(ConfigurationHandle config) {
		// only new configurations with a known proxy can have their save deferred
		ConfigurationProxy proxy = configurationProxies.get(config.getItemId());
		if (proxy == null) {
			throw new IllegalArgumentException();
		}
		if (proxy.isNew()) {
			configurationProxiesToSaveLater.put(config.getItemId(), config);
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Resolves the configuration for a node hash or component entry id string: the hash index
	 * first, then the stored configuration for that hash, preferring the copy modified in this
	 * context, then in the transaction, and failing if either marks it deleted. Each path builds
	 * or reuses a proxy so the result works with the other configuration methods. The lookup time
	 * is traced in finally.
	 */
	public ConfigurationHandle getConfigForHistoryGraphNode(String historyGraphNodeHash) throws TeamRepositoryException {
		long startTime = System.currentTimeMillis();
		try {
			ConfigurationHandle cfgHandle = historyGraphNodeHashesOrComponentIdsToCachedConfig.get(historyGraphNodeHash);
			if (cfgHandle != null) {
				ConfigurationProxy proxy = lookupConfigurationProxy(cfgHandle); 
				if (proxy != null) {
					return cfgHandle;
				} else {
					return null;
				}
			}
			// No configuration is stored for this hash; null is returned without building a proxy.
			Configuration config = scmMediator.getConfigForHistoryGraphNode(historyGraphNodeHash);
			if (config == null) {
				return null;
			}
			// A configuration changed here is returned instead of the stored copy, after a proxy
			// is built from it.
			Map<UUID, IItem> modified = itemsModifiedInContext.get(configurationType);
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
		// Active change sets and all other item types are saved by the superclass. Inactive change
		// sets, baselines, component entries and configurations are held in itemsToBeHandledForHGN
		// and saved at the end of save, once node hashes are final.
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
			// Items saved now drop any pending time check on them.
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
		// Same rules as doCreateNew except that modified configurations are not held here;
		// configuration updates are written through the proxy logic in save.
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

	/**
	 * addNewInitializedItem records the workspace as modified in this context and as locked, so it
	 * can be saved without a lock query.
	 */
	public Workspace createWorkspace() {
		Workspace item = (Workspace) IWorkspace.ITEM_TYPE.createItem();
		addNewInitializedItem(item);
		return item;
	}

    /**
     * Creates a pending node for a change set on top of predecessor, with rank predecessor rank +
     * 1, or 0 without one. Active working copies, and nodes above a predecessor whose hash is
     * still temporary, get a temporary counter hash because their final hash is computed during
     * save; others get a hash from the change set id and, for an active one, its state id. A
     * pending node with the same hash is returned instead of a duplicate.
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
            // An inactive change set may not follow a node that holds an active change set.
            if (!changeSet.isActive()&&predecessor.containsActiveChangeSet()) {
                throw new IllegalArgumentException();
            }
            
        }
        

        // the working copy needs to be visible immediately for queries, so the
        // graph node is created immediately
        // uses fake hashes internally, so special casing is needed here
        if ((changeSet.isWorkingCopy() && changeSet.isActive())
                || HistoryGraphUtil.checkNonNullAndNonFullHash(predecessor)) {
            // Example: the third temporary node created in this context gets the hash "3".
            this.fakeGraphNodesCounter++;
            if (changeSet.isActive()) {
                node = new HistoryGraphNode(changeSet.getItemId(), Integer.toString(this.fakeGraphNodesCounter), ancestorHash, rank);
            } else {
                node = new HistoryGraphNode(changeSet.getItemId(), Integer.toString(this.fakeGraphNodesCounter), null, ancestorHash, rank);
            }
        } else { // normal case
            UUID stateId = null;
            if (changeSet.isActive())
                stateId = changeSet.getStateId();
            node = new HistoryGraphNode(changeSet.getItemId(), stateId, ancestorHash, rank);
        }
        
        // Nodes are deduplicated by hash, so creating the same change set state on the same
        // predecessor twice returns the first node.
        HistoryGraphNode existing = newGraphNodes.get(node.getHashIdentifier());
        if (existing != null)
            return existing;

        newGraphNodes.put(node.getHashIdentifier(), node);
        newGraphNodesById.put(node.getId(), node);
        return node;
    }
    
    /**
     * State-handle form: a handle without a state id stands for an inactive change set, and only a
     * temporary ancestor hash forces a temporary hash here.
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
            // As in createGraphNode, an inactive change set may not follow a node that holds an
            // active change set.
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
     * Map<stream id, Map<component id, Map<versionable id, versionable handle>>>
     */
    private final Map<UUID, Map<UUID, Map<UUID, IVersionableHandle>>> locksToReleaseInTxn = new HashMap<UUID, Map<UUID, Map<UUID, IVersionableHandle>>>();
    
    // remembers the source state of the operation for the given component entry
    public void setOperationSource(ComponentEntry componentEntry, WorkspaceComponentState change) {
    	// The cached source is copied into the component entry's historic entry when save runs
    	// processComponentEntries.
    	operationSourceCache.put(componentEntry.getItemId(), change);
    }
    
    /**
     * Obtain the repository item service for use in service operations.
     */    
    public IRepositoryItemService repositoryItemService() throws TeamRepositoryException {
        // The repository item service chosen by the calling service for SCM use.
        return serviceCalled.getRepositoryItemServiceForScm();
    }

    public IInternalScmItemService scmItemService() {
        return (IInternalScmItemService)serviceCalled.getService(IInternalScmItemService.class);
    }

    /**
     * Query services and the internal SCM service are taken from the OSGi registry directly, and a
     * registry failure becomes a RuntimeException; any other interface is asked of the service
     * this context was created for.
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
        // Registering the same link id again replaces the earlier entry.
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
        // A link registered for save in this context is simply unregistered; only links that are
        // not new here are queued for deletion.
        if (query == null)
            throw new IllegalArgumentException();
        for (Iterator<ILink> iLinkQuery = query.iterator(); iLinkQuery
                .hasNext();)
        {
            ILink link = iLinkQuery.next();
            if (this.newLinksToBeSaved.remove(link.getItemId()) == null) {
                this.linksToBeRemoved.put(link.getItemId(), link);
            }
        }
    }

    /**
     * Item references compare by referenced item id and URI references by URI; mixed kinds or a
     * single null never match, while two nulls match.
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
        // Starts from the stored links, removes those whose target matches a pending deletion with
        // the same type and source, then appends pending new links with the same type and source.
        // A null linkTypeId matches every type.
        assert linkProvider != null;
        assert source != null;
        Collection<ILink> links = NewCollection.arrayList(
                LinkServiceUtils.getLinksRaw(linkTypeId, source, linkProvider));
        // First, check the links which may have been removed
        for (Map.Entry<UUID, ILink> entry : this.linksToBeRemoved.entrySet()) {
            ILink linkToRemove = entry.getValue();
            // Skips a pending deletion whose type differs (when a type is given) or whose source
            // is a different reference.
            if (linkTypeId != null
                    && !linkToRemove.getLinkTypeId().equals(linkTypeId)
                    || !isSameReference(linkToRemove.getSourceRef(), source))
                continue;
            // now remove the ones that we are about to delete
            for (Iterator<ILink> itr = links.iterator(); itr.hasNext();) {
                // Stored links are removed by target reference rather than by link id.
                ILink link = itr.next();
                if (isSameReference(linkToRemove.getTargetRef(), link
                        .getTargetRef()))
                {
                    itr.remove();
                }
            }
        }

        // Pending new links are appended after removals, so a link deleted and re-registered in
        // this context appears once as new.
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
        // Both the provider and the source are required; a null type is allowed only through the
        // two-argument form.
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
        // Each reference must point at a CustomAttribute; results are keyed by the versionable
        // state the attribute belongs to, so two references for the same state overwrite each
        // other.
        Assert.isNotNull(sourceReferences);
        Assert.isNotNull(linkProvider);
        Map<StateId<IVersionable>, Collection<ILink>> result = 
            NewCollection.hashMap(sourceReferences.size()*2);
        
        for (IItemReference r : sourceReferences) {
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

        // Configuration handles are routed to the configuration delete, which also drops the
        // proxy.
        if (handle instanceof ConfigurationHandle) {
            delete((ConfigurationHandle) handle);
        } else {
            boolean isNew = lookupNewItem(handle) != null;
            
            if (handle instanceof ComponentEntryHandle) {
                try {
                    // Deleting a component entry records one REMOVE_COMPONENT historic entry with
                    // index ce.getIndex()+1 and a delivery audit index of -1. If the entry cannot
                    // be fetched no record is made and the error surfaces later.
                    ComponentEntry ce = (ComponentEntry) this.fetchLatest(handle);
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
            
            
            // Existing items must be locked; new ones need no lock because they exist only in this
            // context.
            super.delete(handle);
            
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
        // For a new item the key is removed and an emptied type map is dropped, while a new item
        // without a map for its type is an inconsistency and throws. An existing item is recorded
        // as a null value, meaning a pending delete.
        Map<UUID, IItem> modified = modMap.get(handle.getItemType());
        if (modified == null) {
            if (isNew) {
                IllegalStateException ise = new IllegalStateException();
                getLog().error(LogMessageUtil.getISEMessage(), ise);
                throw ise;
            }
            modified = new HashMap<UUID, IItem>();
            modMap.put(handle.getItemType(), modified);
        }
        if (isNew) {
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
        // Keyed by item id, so the latest working copy replaces any earlier one for the same item.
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
        // Keyed by state id, so several past states of one item can be kept side by side.
        Map<UUID, IItem> modified = modMap.get(item.getItemType());
        if (modified == null) {
            modified = new HashMap<UUID, IItem>();
            modMap.put(item.getItemType(), modified);            
        }
        modified.put(item.getStateId(), item);       
    }
    
    /**
     * Configurations and component entries are rejected here; component
     * entries use {@link #getWorkingCopy(ComponentEntry, HistoricEntry.OperationKind)}.
     */
    @Override
    public Item getWorkingCopy(Item orig) throws TeamRepositoryException {

    	// Configurations change only through their proxies and component entries through the
    	// kind-aware overload, so both are rejected here.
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
    	// The operation kind is stored as the entry's last operation on its first working copy in
    	// this context.
    	return (ComponentEntry) getWorkingCopyImpl(entry, kind);
    }
    
    /**
     * Remote items cannot be modified. The latest copy is used as the original; on its first
     * working copy in this context the lock is checked, a workspace's time is bumped, and a
     * component entry records its previous operation, increments its historic entry index and
     * stores the new operation, deliverer and delivery time. Every working copy is recorded as
     * modified in this context.
     */
    private Item getWorkingCopyImpl(Item orig, HistoricEntry.OperationKind operationKind) throws TeamRepositoryException {
        // remote items must not be modified
        checkRemotes(orig);
    
        // make sure we are fetching the right version of the original
        orig = fetchLatest(orig);
    
        Item result = super.getWorkingCopy(orig);
    
        // A working copy of a working copy skips the lock check and the bumps, so repeated edits
        // in one context bump once.
        if (!orig.isWorkingCopy()) {
            // Check for locks on the item
            checkLocks(result);
            if (orig instanceof IWorkspace) {
                // bump the workspace time
                Workspace w = (Workspace) result;
                // Example: time 41 becomes 42; time -1 becomes 1 because 0 is skipped.
                w.setTime(getNextTime(w.getTime()));
            }    
            if (orig instanceof ComponentEntry) {
                ComponentEntry ce = (ComponentEntry) result;
                
                persistPreviousOperation(ce);
                
                // Each operation on an entry gets the next historic index, which
                // processComponentEntries uses for the entry built at save.
                ce.setHistoricEntryIndex(ce.getHistoricEntryIndex()+1);
                ce.setLastOperation(operationKind.ordinal());
                ce.setDeliveredBy(this.getLoggedInContributorHandle());
                ce.setDeliveryDate(this.getTransactionTime());

                ce.setOperationSource(null);
            }
        }
        addToModified(result, this.itemsModifiedInContext);
    
        return result;
    }

	
	/**
	 * Requires a working copy; the entry is queued for save, where temporary hashes are replaced
	 * by final ones, and the component entry's historic entry index advances by one.
	 */
	public void createHistoricBasisEntry(ComponentEntry ce, HistoricEntry.OperationKind operation) throws TeamRepositoryException {
        if (!ce.isWorkingCopy()) {
            throw new IllegalArgumentException();
        }
        HistoricEntry e = HistoricEntry.createHistoricEntry(this, ce, operation);
        historicBasisEntries.add(e);
        ce.setHistoricEntryIndex(ce.getHistoricEntryIndex()+1);
	}
    
	private void persistPreviousOperation(ComponentEntry ce) throws TeamRepositoryException {
		  // Writes a historic entry for the operation being replaced only while the migration flag
		  // is set.
		  if (!ScmTransactionContext.isOperationMigrationRequired()) {
	            return;
		  }
	        HistoricEntry e = HistoricEntry.createHistoricEntry(this, ce, HistoricEntry.toKind(ce.getLastOperation()));
	        ((ScmDataMediator)getScmMediator()).saveHistoricEntry(e, true);
	}
	
    /**
     * Checks every remote map by item id and names the kind of remote item in the error.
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

    /**
     * Remote nodes are looked up by hash.
     */
    protected void checkRemotes(HistoryGraphNode orig) {
        String hash = orig.getHashIdentifier();
        
        if (this.remoteGraphNodes.containsKey(hash)) {
            throw new IllegalArgumentException("Should not be modifying a remote history graph node.");
        }
    }
    
    /**
     * Null is never remote.
     */
    public boolean isRemote(HistoryGraphNode hgn) {
        if (hgn == null) return false;
        return remoteGraphNodes.containsKey(hgn.getHashIdentifier());
    }
    
    /**
     * True if the item id is in any remote item map; remote history graph nodes are checked by the
     * HistoryGraphNode overload instead.
     */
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
     * Null when the hash is not remote; callers then look among pending nodes.
     */
    protected HistoryGraphNode getRemoteItem(String hashId) 
        throws TeamRepositoryException {
    
        if (remoteGraphNodes.containsKey(hashId))
            return remoteGraphNodes.get(hashId);
    
        return null;
    }
    
    /**
     * Unlike the hash form, a handle that is not remote is an error, so callers test isRemote
     * first.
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
     * Remote maps win; otherwise the superclass's remote lookup decides.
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
        // Example: 0 can only be produced from -1, and then becomes 1.
        time += 1;
        if (time==0) { // zero is reserved/invalid
            time += 1;
        }
        return time;        
    }
	

	/**
	 * Check if appropriate lock is acquired before saving an item.
	 * @param item
	 */
	protected void checkLocks(IItemHandle item)
	{
		// Only component entries, workspaces, contributor SCM records, suspended records and
		// change sets need a lock; other types pass. A suspended record needs the authenticated
		// contributor's SCM record to exist and be locked. A change set passed as a full item that
		// is inactive may be saved without a lock.
		if (item instanceof ComponentEntryHandle)
		{
			if (!lockedItems.contains(((ComponentEntryHandle)item).getItemId().getUuidValue()))
			{
				IllegalStateException ise = new IllegalStateException("Trying to save component entry without holding a lock on it"); 
				getLog().error(LogMessageUtil.getISEMessage(), ise);
				throw ise; 
			}				
		}
		else if (item instanceof WorkspaceHandle)
		{
			if (!lockedItems.contains(((WorkspaceHandle)item).getItemId().getUuidValue()))
			{
				IllegalStateException ise = new IllegalStateException("Trying to save workspace without holding a lock on it"); 
				getLog().error(LogMessageUtil.getISEMessage(), ise);
				throw ise; 
			}				
		}
		else if (item instanceof ContributorSCMRecordHandle)
		{
			if (!lockedItems.contains(((ContributorSCMRecordHandle)item).getItemId().getUuidValue()))
			{
				IllegalStateException ise = new IllegalStateException("Trying to save contributor suspend record without holding a lock on it"); 
				getLog().error(LogMessageUtil.getISEMessage(), ise);
				throw ise; 
			}				
		} else if (item instanceof SuspendedHandle) {
			// Suspended records are covered by the lock on the logged-in contributor's SCM record
			// rather than by their own id.
			ContributorSCMRecordHandle h =  getContributorSCMRecordForAuthenticatedContributor();
			if (h == null) {
				IllegalStateException ise = new IllegalStateException("Trying to save suspended record without holding a lock on the contributor"); 
				getLog().error(LogMessageUtil.getISEMessage(), ise);
				throw ise; 
			}
			if (!lockedItems.contains(h.getItemId().getUuidValue())) {
				IllegalStateException ise = new IllegalStateException("Trying to save suspended record without holding a lock on the contributor"); 
				getLog().error(LogMessageUtil.getISEMessage(), ise);
				throw ise; 
			}
		} else if (item instanceof ChangeSetHandle) {
			if (!lockedItems.contains(item.getItemId().getUuidValue())) {	
				if (item instanceof ChangeSet) {
					if (((ChangeSet)item).isActive()==false) {
						// inactive change sets may be saved without a lock
						return;
					}
				}
				IllegalStateException ise = new IllegalStateException("Trying to save change set without holding a lock on it"); 
				getLog().error(LogMessageUtil.getISEMessage(), ise);
				throw ise; 
			}
		}
	}

	
	/**
	 * Acquire the lock on workspaces, component entries and change sets in the context.
	 * 
	 * @param components mapping between workspace and components that we want to lock.
	 * @throws TeamRepositoryException DBException or IllegalStateException when we cannot achieve lock.
	 */
	public void lock(Collection<IWorkspaceHandle> workspaces, 
		             Map<IWorkspaceHandle,Collection<IComponentHandle>> components,
				     Map<IWorkspaceHandle,Collection<IComponentHandle>> lockAllActiveChangesets,
				     Collection<IChangeSetHandle> changeSets,
				     Collection<IWorkspaceHandle> workspacesLocked,
				     Map<IWorkspaceHandle,Collection<IComponentHandle>> componentsLocked) throws TeamRepositoryException
	{
		// Shorthand for locking without contributors.
		lock(workspaces, components, lockAllActiveChangesets, changeSets, workspacesLocked, componentsLocked,Collections.<IContributorHandle>emptyList());
	}
	
	
	/**
	 * Takes the item type from the first handle, so all handles must share it. The matching lock
	 * method runs up to MAX_LOCK_ATTEMPTS times, each round only for ids not yet received; ids
	 * still missing afterwards raise ItemNotFoundException. Example: five workspace handles with
	 * four locked in round one leaves one id for round two.
	 */
	private <T extends IItemHandle> void lockAndVerify(Collection<T> items) throws TeamRepositoryException
	{
		if (items == null || items.size() == 0)
			return;
		IItemType itemType = items.iterator().next().getItemType();
		Map<UUID, T> toAcquire = new HashMap<UUID, T>();
		for (T handle : items)
		{
			toAcquire.put(handle.getItemId(), handle);
		}
		
		List<T> received = new ArrayList<T>(items.size());
		int count = 0;
		while (count < MAX_LOCK_ATTEMPTS && toAcquire.size() > 0)
		{
			if (IWorkspace.ITEM_TYPE.equals(itemType))
			{
				lockWorkspaces((Collection<IWorkspaceHandle>)(Collection) toAcquire.values(), (Collection<IWorkspaceHandle>)(Collection)received);
			}
			else if (IContributor.ITEM_TYPE.equals(itemType))
			{
				lockContributors((Collection<IContributorHandle>)(Collection) toAcquire.values(), (Collection<IContributorHandle>)(Collection)received);
			}
			else if (IComponent.ITEM_TYPE.equals(itemType))
			{
				lockComponentsForBaselines((Collection<IComponentHandle>)(Collection) toAcquire.values(), (Collection<IComponentHandle>)(Collection)received);
			}
			else if (IChangeSet.ITEM_TYPE.equals(itemType))
			{
				lockChangeSets((Collection<IChangeSetHandle>)(Collection) toAcquire.values(), (Collection<IChangeSetHandle>)(Collection)received);
			} else if (ScmPackage.eINSTANCE.getContributorSCMRecord().getName().equals(itemType.getName()) && "com.ibm.team.scm".equals(itemType.getNamespaceURI())) {				
				lockContributorRecords((Collection<ContributorSCMRecordHandle>)(Collection) toAcquire.values(), (Collection<ContributorSCMRecordHandle>)(Collection)received);
			}
			else
			{
				throw new IllegalArgumentException();
			}
			
			// A partial result keeps only the missing ids for the next round; a full result ends
			// the loop.
			if (received.size() != toAcquire.size())
			{
				for (T handle : received)
				{
					toAcquire.remove(handle.getItemId());
				}
				received.clear(); // reuse the collection for later lock
			}
			else
			{
				toAcquire.clear();
			}
			count++;
		}
		
		if (toAcquire.size() > 0)
		{
			throw new ItemNotFoundException(Messages.getString("ScmTransactionContext.4"));
		}
	}

	
	/**
	 * Acquire the lock on component entries of the given workspaces in the context.
	 * 
	 * @param components mapping between workspace and components that we want to lock.
	 * @param includeHistoryGraphNodes determines whether we need to also include the HGN to be locked.
	 * @return the combined result of all lock attempts.
	 * @throws TeamRepositoryException DBException or IllegalStateException when we cannot achieve lock.
	 */
	protected WorkspaceComponentLockResult lockAndVerifyComponents(Map<IWorkspaceHandle, Collection<IComponentHandle>> components,
			boolean includeHistoryGraphNodes)
			throws TeamRepositoryException {
		
		// Normalizes the request to ids: a null component list means every component of the
		// workspace and an empty list means none. Each round locks what is left, merges the
		// result, and removes satisfied components and workspaces. Requested components still
		// unlocked after all rounds raise ComponentNotInWorkspaceException; a whole-workspace
		// request that locks nothing raises no error.
		WorkspaceComponentLockResult combinedResult = new WorkspaceComponentLockResult();
		
		if (components == null || components.isEmpty())
			return combinedResult; // nothing to be done
		
		Map<ItemId<IWorkspace>, Collection<ItemId<IComponent>>> toAcquire = new HashMap<ItemId<IWorkspace>, Collection<ItemId<IComponent>>>();		
		for (Map.Entry<IWorkspaceHandle, Collection<IComponentHandle>> entry : components.entrySet())
		{
			IWorkspaceHandle workspace = entry.getKey();
			ItemId<IWorkspace> workspaceId = ItemId.create(workspace);
			
			Collection<IComponentHandle> comps = entry.getValue();
			// A null list is kept as null, which the lock query turns into all component entries
			// of the workspace.
			if (comps == null)
			{
				toAcquire.put(workspaceId, null);
				continue; // do not need to then traverse component handles
			}
			
			if (comps.size() > 0)
			{
				Set<ItemId<IComponent>> allCompsToAcquire = (Set<ItemId<IComponent>>) toAcquire.get(workspaceId);
				if (allCompsToAcquire == null)
				{
					allCompsToAcquire = new HashSet<ItemId<IComponent>>();
					toAcquire.put(workspaceId, allCompsToAcquire);
				}
				
				for (IComponentHandle component : comps)
				{
					// traverse all the components that we need to lock
					ItemId<IComponent> componentId = ItemId.create(component);
					allCompsToAcquire.add(componentId);
				}
			}
		}
		
		int count = 0;
		while (count < MAX_LOCK_ATTEMPTS && toAcquire.size() > 0)
		{
			WorkspaceComponentLockResult lockResult = lockComponents(toAcquire, includeHistoryGraphNodes);			
			combinedResult.merge(lockResult);
			Collection<ItemId<IWorkspace>> workspaces = lockResult.getAffectedWorkspaces();
			for (ItemId<IWorkspace> workspaceId : workspaces)
			{
				Set<ItemId<IComponent>> requestedComponents = (Set<ItemId<IComponent>>) toAcquire.get(workspaceId);
				
				// For an explicit list only locked components are removed; a whole-workspace
				// request is satisfied by any affected component.
				if (requestedComponents != null)
				{
					Collection<ItemId<IComponent>> affectedComponents = lockResult.getAffectedComponents(workspaceId);
					for (ItemId<IComponent> componentId : affectedComponents)
					{
						requestedComponents.remove(componentId);
					}
					if (requestedComponents.size() == 0)
					{
						toAcquire.remove(workspaceId);
					}
				}
				else
				{
					toAcquire.remove(workspaceId);
				}
			}			
			count++;
		}
		
		if (toAcquire.size() > 0)
		{
			for (Collection<ItemId<IComponent>> entry : toAcquire.values())
			{
				if (entry != null && entry.size() > 0)
				{
					throw new ComponentNotInWorkspaceException(Messages.getString("ScmTransactionContext.3")); //$NON-NLS-1$			
				}
			}
		}
		
		return combinedResult;
	}


	public void lock(Collection<IWorkspaceHandle> workspaces, 
			         Map<IWorkspaceHandle,Collection<IComponentHandle>> workspaceComponents,
				     Map<IWorkspaceHandle,Collection<IComponentHandle>> lockAllActiveChangesets,
				     Collection<IChangeSetHandle> changeSets,
				     Collection<IWorkspaceHandle> workspacesLocked,
				     Map<IWorkspaceHandle,Collection<IComponentHandle>> componentsLocked, 
				     List<? extends IContributorHandle> lockContributors)
	throws TeamRepositoryException
	{
		// Shorthand that does not lock components for baselines.
		lock(workspaces, workspaceComponents, lockAllActiveChangesets, changeSets, workspacesLocked, componentsLocked, lockContributors, false);
	}
	
	/**
	 * Acquire the lock on workspaces, component entries, contributors and change sets in the context.
	 * 
	 * @param workspaceComponents mapping between workspace and components that we want to lock.
	 * @param changeSets A collection of change sets to lock
	 * @param workspacesLocked return argument that contains the list of workspaces that has been locked
	 * @param componentsLocked return argument that contains the list of components that has been locked for each workspace
	 * @param lockContributors Contributor items that need to be locked.
	 * @param lockComponentsForBaseline Whether or not to lock the components wrt baseline
	 * @throws TeamRepositoryException DBException or IllegalStateException when we cannot achieve lock.
	 */
	public void lock(Collection<IWorkspaceHandle> workspaces, 
			         Map<IWorkspaceHandle,Collection<IComponentHandle>> workspaceComponents,
				     Map<IWorkspaceHandle,Collection<IComponentHandle>> lockAllActiveChangesets,
				     Collection<IChangeSetHandle> changeSets,
				     Collection<IWorkspaceHandle> workspacesLocked,
				     Map<IWorkspaceHandle,Collection<IComponentHandle>> componentsLocked, 
				     List<? extends IContributorHandle> lockContributors,
				     boolean lockComponentsForBaseline)
	throws TeamRepositoryException
	{
		// In a cluster the lock runs in a duplicated service context that clears caches before
		// fetching, then the locked items are refetched in batches of 2048 and cached component
		// entries validated, so this context sees the rows as they are under the lock. The
		// original service context is restored in finally.
		long startTime = System.currentTimeMillis();
		if (isInCluster())
		{
			// In a cluster, caches are cleared before fetching so that fetchLatest
			// obtains the newest version of the locked items in this transaction.
			TeamServiceContext currentContext = TeamServiceContext.getCurrent();
			try
			{
				TeamServiceContext newContext = TeamServiceContext.duplicateContext();
				newContext.setClearCachesBeforeFetch(true);
				TeamServiceContext.setCurrent(newContext);
				
				ScmTransactionLockResult result = internalLock(workspaces, workspaceComponents, lockAllActiveChangesets, changeSets, workspacesLocked, componentsLocked, lockContributors, lockComponentsForBaseline);

				if (isTraceEnabled())
				{
					long endTime = System.currentTimeMillis();
					trace(NLS.bind("SCM locks acquired in {0} ms", endTime-startTime));
					startTime = endTime;
				}
				// The items to refetch are those internalLock just evicted from this context's
				// cache.
				List<IItemHandle> handles = result.getItemsToFetch(this);

				// refetch in batches of 2048 items
				for (int i = 0; i < handles.size(); i += 2048)
				{
					List<IItemHandle> subList = handles.subList(i, Math.min(handles.size(), i+2048));
					fetchLatest(subList);
				}
				if (result.getWorkspaceComponentLockResult() != null) {
					WorkspaceUtils.validateCachedComponentEntries(this, result.getWorkspaceComponentLockResult());
				}
				if (isTraceEnabled())
				{
					long endTime = System.currentTimeMillis();
					trace(NLS.bind("Refetch after lock in cluster took {0} ms", endTime-startTime));
				}
			}
			finally
			{
				// unroll the new context assignment
				TeamServiceContext.setCurrent(currentContext);
			}
		}
		else
		{
			internalLock(workspaces, workspaceComponents, lockAllActiveChangesets, changeSets, workspacesLocked, componentsLocked, lockContributors, lockComponentsForBaseline);
			if (isTraceEnabled())
			{
				long endTime = System.currentTimeMillis();
				trace(NLS.bind("SCM locks acquired in {0} ms", endTime-startTime));
			}
		}
	}

	/**
	 * Cluster membership comes from the cache properties service.
	 */
	private boolean isInCluster() {
		ICachePropertiesService dataService = (ICachePropertiesService)service(ICachePropertiesService.class);
		return dataService.isInCluster();
	}


	/**
	 * Acquire the lock on workspaces, component entries, contributors and change sets in the context,
	 * fill in the return arguments and remove the locked items from the cache.
	 * 
	 * @param workspaceComponents mapping between workspace and components that we want to lock.
	 * @param changeSets A collection of change sets to lock
	 * @param workspacesLocked return argument that contains the list of workspaces that has been locked
	 * @param componentsLocked return argument that contains the list of components that has been locked for each workspace
	 * @param lockContributors Contributor items that need to be locked.
	 * @param lockComponentsForBaseline Whether or not to lock the components wrt baseline
	 * @throws TeamRepositoryException DBException or IllegalStateException when we cannot achieve lock.
	 */
	private ScmTransactionLockResult internalLock(Collection<IWorkspaceHandle> workspaces, 
			         Map<IWorkspaceHandle,Collection<IComponentHandle>> workspaceComponents,
				     Map<IWorkspaceHandle,Collection<IComponentHandle>> lockAllActiveChangesets,
				     Collection<IChangeSetHandle> changeSets,
				     Collection<IWorkspaceHandle> workspacesLocked,
				     Map<IWorkspaceHandle,Collection<IComponentHandle>> componentsLocked,
				     List<? extends IContributorHandle> lockContributors,
				     boolean lockComponentsForBaseline)
	throws TeamRepositoryException
	{
		// Fills the caller's result collections and evicts the locked items from this context's
		// cache, so later fetches read them again.
		ScmTransactionLockResult result = internalLock(workspaces, workspaceComponents, lockAllActiveChangesets, changeSets, lockContributors, lockComponentsForBaseline);
		
		if (workspacesLocked != null) {
			workspacesLocked.addAll(result.getWorkspaces());
		}
		
		result.populateComponentsLocked(componentsLocked);
		List<IItemHandle> handles = result.getItemsToFetch(this);
		for (IItemHandle iItemHandle : handles)
		{
			removeFromCache(iItemHandle);
		}
		
		return result;
	}

	private ScmTransactionLockResult internalLock(Collection<IWorkspaceHandle> workspaces, 
	         Map<IWorkspaceHandle,Collection<IComponentHandle>> workspaceComponents,
		     Map<IWorkspaceHandle,Collection<IComponentHandle>> lockAllActiveChangesets,
		     Collection<IChangeSetHandle> changeSets, 
		     List<? extends IContributorHandle> lockContributors,
		     boolean lockComponentsForBaseline) 
	throws TeamRepositoryException 
	{
		
		// A context locks only once; every lock request must therefore be made in one call.
		if (ranLock)
		{
			IllegalStateException ise = new IllegalStateException("Can only acquire once");
			getLog().error(LogMessageUtil.getISEMessage(), ise);
			throw ise;
		}
		
		ranLock = true;
		
		ScmTransactionLockResult result = new ScmTransactionLockResult();
		
		// 1. Acquire locks on workspaces.
		lockAndVerify(workspaces);	
		// Fixed lock order: workspaces, component entries, optionally their components,
		// contributor records, then change sets, including the active ones found on the locked
		// components' history chains.
		result.setWorkspaces(workspaces);
		
		// 2. Acquire locks on component entries. Make sure that every component is mapped to workspace.
		boolean includeHistoryGraphNodes = lockAllActiveChangesets != null && !lockAllActiveChangesets.isEmpty();
		// Node hashes are read together with the component entry rows only when active change sets
		// have to be found.
		WorkspaceComponentLockResult lockResult = lockAndVerifyComponents(workspaceComponents, includeHistoryGraphNodes);
		result.setWorkspaceComponentLockResult(lockResult);
		
		// Components for baselines are locked right after the component entries, before
		// contributors and change sets.
		if (lockComponentsForBaseline) {
			lockAndVerify(lockResult.getComponents());
		}
		
		
		// contributors are locked before change sets
		lockContributorSCMRecord(lockContributors, result);
		
		// 3. Collect the active change sets of the locked components so that they are locked as well.
		if (includeHistoryGraphNodes)
		{
			List<IChangeSetHandle> activeChangeSets = new ArrayList<IChangeSetHandle>();
			for (Map.Entry<IWorkspaceHandle, Collection<IComponentHandle>> entry : lockAllActiveChangesets.entrySet())
			{
				IWorkspaceHandle workspaceHandle = entry.getKey();
				// Active change sets may only be requested for workspaces whose component entries
				// are being locked, and only for listed components; a null component list means
				// all components and passes this check.
				if (!workspaceComponents.containsKey(workspaceHandle))
				{
					IllegalStateException ise = new IllegalStateException("Cannot lock active changesets for components that we are not locking");
					getLog().error(LogMessageUtil.getISEMessage(), ise);
					throw ise;
				}
				Collection<IComponentHandle> componentsToLock = workspaceComponents.get(workspaceHandle);
				Collection<IComponentHandle> componentsToCheckActives = entry.getValue();
				if (componentsToLock != null && componentsToCheckActives != null && !componentsToCheckActives.isEmpty())
				{
					Set<UUID> cm = new HashSet<UUID>();
					for (IComponentHandle ch : componentsToCheckActives)
					{
						cm.add(ch.getItemId());
					}
					for (IComponentHandle ch : componentsToLock)
					{
						cm.remove(ch.getItemId());
					}
					if (!cm.isEmpty())
					{
						IllegalStateException ise = new IllegalStateException("Cannot lock active changesets for components that we are not locking");
						getLog().error(LogMessageUtil.getISEMessage(), ise);
						throw ise;						
					}
				}
				
				ItemId<IWorkspace> workspaceId = ItemId.create(workspaceHandle);
				Collection<ItemId<IComponent>> affectedComponents = lockResult.getAffectedComponents(workspaceId);
				// A workspace that had no entries locked has no chains to walk.
				if (affectedComponents.isEmpty()) {
					//nothing to check
					continue;
				}
				
				Collection<ItemId<IComponent>> toCheckActives = null;
				// A null list means every component locked for this workspace; otherwise only
				// requested components that were actually locked are walked.
				if (componentsToCheckActives != null)
				{
					toCheckActives = new HashSet<ItemId<IComponent>>();
					for (IComponentHandle componentHandle : componentsToCheckActives)
					{
						ItemId<IComponent> componentId = ItemId.create(componentHandle);
						if (affectedComponents.contains(componentId))
						{
							// we are only interested in the ones that we have locked
							toCheckActives.add(componentId);
						}
					}	
				}
				else
				{
					toCheckActives = affectedComponents;
				}
				
				// get all active change set from the components we have just locked
				for (ItemId<IComponent> componentId : toCheckActives)
				{
					// Every locked component must have a node hash here, because the hashes were
					// requested with the rows.
					String hgn = lockResult.getHistoryGraphNodeHash(workspaceId, componentId);
					if (hgn == null)
					{
						IllegalStateException ise = new IllegalStateException(NLS.bind("Expected to have history graph node for workspace/component {0}/{1}", workspaceId.getItemUUID().getUuidValue(), componentId.getItemUUID().getUuidValue()));
						getLog().error(LogMessageUtil.getISEMessage(), ise);
						throw ise;
					}
					Merger.ScmIterator<HistoryGraphNode> iterator = getHistoryGraphNodeIterator(hgn);
					try
					{
						// Walks from the current node back to the first node without an active
						// change set, collecting the active change sets on the way; pages of 5
						// nodes are requested.
						while (iterator.hasNext(5))
						{
							HistoryGraphNode node = iterator.next(5);
							if (node.containsActiveChangeSet())
							{
								activeChangeSets.add(node.getChangeSetHandle());
							}
							else
							{
								// stop at the first node without an active change set
								break;
							}
						}						
					}
					finally
					{
						iterator.close();
					}
				}
			}
			if (!activeChangeSets.isEmpty())
			{
				// The caller's collection is copied before adding the active change sets, so it is
				// left unchanged.
				if (changeSets != null && !changeSets.isEmpty()) 
				{
					changeSets = new ArrayList<IChangeSetHandle>(changeSets);
					changeSets.addAll(activeChangeSets);
				}
				else
				{
					changeSets = activeChangeSets;
				}			
			}
		}
		
		// 4. Acquire lock on change sets. (Active change sets calculated above also included)
		lockAndVerify(changeSets);	
		
		result.setChangeSets(changeSets);
		return result;
	}

	@Override
	public void initAndAddNewItem(ManagedItem item) throws TeamRepositoryException
	{
		// A contributor SCM record can only be created with its contributor set and already locked
		// in this context; every new item is then marked application managed.
		if (item instanceof ContributorSCMRecord) {
			ContributorSCMRecord record = (ContributorSCMRecord)item;
			if (record.getContributor() == null) {
				IllegalStateException ise = new IllegalStateException("Cannot initNew a contributor scm record without a contributor being set"); 
				getLog().error(LogMessageUtil.getISEMessage(), ise);
				throw ise; 
			}
			if (!lockedItems.contains(record.getContributor().getItemId().getUuidValue())) {
				IllegalStateException ise = new IllegalStateException("Trying to create contributor scm record without holding a lock on the contributor"); 
				getLog().error(LogMessageUtil.getISEMessage(), ise);
				throw ise; 
			}
		}
		super.initAndAddNewItem(item);
		item.setContextId(IContext.APPLICATION_MANAGED);
	}
	
	private void lockContributorSCMRecord(
			List<? extends IContributorHandle> lockContributors, ScmTransactionLockResult result)
			throws TeamRepositoryException {
		
		// Contributors that already have an SCM record get that record's row locked. For the
		// others the contributor identity row is locked first, the record is looked up again, and
		// one is created if still missing; a record found on the second look is locked as well.
		if (lockContributors == null || lockContributors.isEmpty()) return;
		
		List<IContributorHandle> contributors = new ArrayList<IContributorHandle>();
		List<ContributorSCMRecordHandle> contribRecords = new ArrayList<ContributorSCMRecordHandle>();
		for (IContributorHandle contributor : lockContributors) {
			ContributorSCMRecordHandle csr = getContributorRecord(contributor.getItemId());
			if (csr == null) {
				contributors.add(contributor);
			} else {
				contribRecords.add(csr);
			}
		}
		
		if (!contributors.isEmpty()) {
			lockAndVerify(contributors);
			result.setContributors(contributors);
			for (IContributorHandle contributor : contributors) {
				// The record is looked up again after the contributor lock, because it may have
				// been created before the lock was obtained.
				ContributorSCMRecordHandle csr = getContributorRecord(contributor.getItemId());
				if (csr == null) {
					ContributorSCMRecord rec = ScmFactory.eINSTANCE.createContributorSCMRecord();
					rec.setContributor(contributor);
					initAndAddNewItem(rec);
					rec.setContributor(contributor);
					// A new record starts with suspend, lock and pending times of 1.
					rec.setSuspendTime(1);
					rec.setLockTime(1);
					rec.setPendingTime(1);
					csr = rec;
				} else {
					contribRecords.add(csr);
				}
			}
		}
		
		if (!contribRecords.isEmpty()) {
			lockAndVerify(contribRecords);
			result.setContributorRecords(contribRecords);
		}
	}

	
	private void lockContributorRecords(Collection<ContributorSCMRecordHandle> csrs, Collection<ContributorSCMRecordHandle> locked) throws TeamRepositoryException {	
		
		// Ids already locked are reported as received without a query.
		if (!lockedItems.isEmpty()){
			List<ContributorSCMRecordHandle> reduced=new ArrayList<ContributorSCMRecordHandle>();
			for (ContributorSCMRecordHandle csr : csrs) { 
				if (!lockedItems.contains(csr.getItemId().getUuidValue())){
					reduced.add(csr);
				} else if (locked!=null) {
					locked.add(csr);
				}
			}
			if (reduced.isEmpty()) return; // all are already locked
			csrs=reduced;
		}
		
		if (csrs.isEmpty()) return;
		
		// Example result with row lock clauses: "select w.ID from TABLE w where w.ID in (?, ?) for
		// update of ID", where LockingHandler supplies the parenthesized list and the names come
		// from the mapping; with per-table locking the hint goes before where and no trailing
		// clause is added.
		StringBuilder preStmtBuilder = new StringBuilder("select w.");
		preStmtBuilder.append(CONTRIBUTOR_SUSPEND_RECORD_ITEM_ID_COL).append(" from ")
			.append(CONTRIBUTOR_SUSPEND_RECORD_TABLE).append(" w ");
		if (lockingPerTable) preStmtBuilder.append("WITH (UPDLOCK, ROWLOCK) ");
		preStmtBuilder.append("where w.").append(CONTRIBUTOR_SUSPEND_RECORD_ITEM_ID_COL).append(" in ");
		String preStmt = preStmtBuilder.toString();
		
		StringBuilder postStmtBuilder = new StringBuilder();
		if (!lockingPerTable) {
			postStmtBuilder.append(" for update of ").append(CONTRIBUTOR_SUSPEND_RECORD_ITEM_ID_COL);
			if (needsIsolationLevelChangeForLocking) {
				postStmtBuilder.append(" with rs");
				// DB2
				if (needsLockStatementToLock) {
					postStmtBuilder.append(" use and keep update locks");
				}
			}
		}
		String postStmt = postStmtBuilder.toString();
		
		// The in-list is split into batches no longer than this limit by LockingHandler.
		int maxParmForInOperation = service(IScmQueryService.class).getMaxParmForInOperation();
		
		LockingHandler<ContributorSCMRecordHandle> handler = new LockingHandler(preStmt, postStmt, maxParmForInOperation) {
			@Override
			protected IItemHandle createHandle(UUID id) {
				ContributorSCMRecordHandle csr = ScmFactory.eINSTANCE.createContributorSCMRecordHandle();
				csr.setItemId(id);
				return csr;
			}
		};
		
		handler.lock(txMediator, csrs, locked);
		
	}
	
	private void lockContributors(Collection<IContributorHandle> contributorsToLock, Collection<IContributorHandle> locked) throws TeamRepositoryException {
		
		// Locks contributors by selecting their identity rows in the contributor record identities
		// table.
		if (contributorsToLock==null || contributorsToLock.isEmpty()){
			return;
		}
		
		// Contributors already locked are reported as received without a query.
		if (!lockedItems.isEmpty()) {
			List<IContributorHandle> toLock=new ArrayList<IContributorHandle>(contributorsToLock.size());
			for (IContributorHandle h: contributorsToLock) {
				if (!lockedItems.contains(h.getItemId().getUuidValue())) {
					toLock.add(h);
				} else {
					locked.add(h);
				}	
			}
			contributorsToLock=toLock;
		}
		
		if (!contributorsToLock.isEmpty()) {
	
			StringBuilder preStmtBuilder = new StringBuilder("select");
			preStmtBuilder.append("\tw.").append(CONTRIBUTOR_RECORD_IDENTITIES_ID_COL).append(" from ")
				.append(CONTRIBUTOR_RECORD_IDENTITIES_TABLE).append(" w ");
			if (lockingPerTable) preStmtBuilder.append("WITH (UPDLOCK, ROWLOCK) ");
			preStmtBuilder.append("where")
			.append(" w.").append(CONTRIBUTOR_RECORD_IDENTITIES_ID_COL).append(" in ");
			String preStmt = preStmtBuilder.toString();
			
			StringBuilder postStmtBuilder = new StringBuilder();
			if (!lockingPerTable) {
				postStmtBuilder.append(new StringBuilder(" for update of ").append(CONTRIBUTOR_RECORD_IDENTITIES_ID_COL).toString());
				if (needsIsolationLevelChangeForLocking) {
					postStmtBuilder.append(" with rs");
					// DB2
					if (needsLockStatementToLock) {
						postStmtBuilder.append(" use and keep update locks");
					}
				}
			}

			String postStmt = postStmtBuilder.toString();

			int maxParmForInOperation = service(IScmQueryService.class).getMaxParmForInOperation();
	
			LockingHandler<IContributorHandle> handler = new LockingHandler(preStmt, postStmt, maxParmForInOperation) {
				@Override
				protected IItemHandle createHandle(UUID id) {
					return IContributor.ITEM_TYPE.createItemHandle(id, null);
				}
			};
			handler.lock(txMediator, contributorsToLock, locked);
		}
		
	}
	
	private void lockChangeSets(Collection<IChangeSetHandle> changeSetsToLock, Collection<IChangeSetHandle> locked) throws TeamRepositoryException {
		
		// Locks change set rows; ids already locked are reported as received without a query.
		if (changeSetsToLock==null || changeSetsToLock.isEmpty()){
			return;
		}

		if (!lockedItems.isEmpty()) {
			List<IChangeSetHandle> toLock=new ArrayList<IChangeSetHandle>(changeSetsToLock.size());
			for (IChangeSetHandle h: changeSetsToLock) {
				if (!lockedItems.contains(h.getItemId().getUuidValue())) {
					toLock.add(h);
				} else if (locked!=null) {
					locked.add(h);
				}	
			}
			changeSetsToLock=toLock;
		}
		if (!changeSetsToLock.isEmpty()) {
	
			StringBuilder preStmtBuilder = new StringBuilder("select");
			preStmtBuilder.append("\tw.").append(CHANGE_SET_ITEM_ID_COL).append(" from ")
				.append(CHANGE_SET_TABLE).append(" w ");
			if (lockingPerTable) preStmtBuilder.append("WITH (UPDLOCK, ROWLOCK) ");
			preStmtBuilder.append("where").append("\tw.").append(CHANGE_SET_ITEM_ID_COL).append(" in ");
			String preStmt = preStmtBuilder.toString();
			
			StringBuilder postStmtBuilder = new StringBuilder();
			if (!lockingPerTable) {
				postStmtBuilder.append(" for update of ").append(CHANGE_SET_ITEM_ID_COL);
				if (needsIsolationLevelChangeForLocking) {
					postStmtBuilder.append(" with rs");
					// DB2
					if (needsLockStatementToLock) {
						postStmtBuilder.append(" use and keep update locks");
					}
				}
			}
			String postStmt = postStmtBuilder.toString();
	
			int maxParmForInOperation = service(IScmQueryService.class).getMaxParmForInOperation();
	
			LockingHandler<IChangeSetHandle> handler = new LockingHandler<IChangeSetHandle>(preStmt, postStmt, maxParmForInOperation) {
				@Override
				protected IChangeSetHandle createHandle(UUID id) {
					return (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(id, null);
				}
			};
			handler.lock(txMediator, changeSetsToLock, locked);
		}
	}
	
	private WorkspaceComponentLockResult lockComponents(Map<ItemId<IWorkspace>, Collection<ItemId<IComponent>>> workspaceComponents, boolean includeHistoryGraphNodesInResult) throws TeamRepositoryException {
		
		// Component entries already modified in this transaction count as held and are recorded as
		// premodified without a query; all other requested entries are locked by one
		// select-for-update over the component entry table with one clause per workspace. The
		// result records the workspace, component, entry id and, if asked, the node hash of each
		// locked row.
		WorkspaceComponentLockResult result = new WorkspaceComponentLockResult();

		if (workspaceComponents==null || workspaceComponents.isEmpty()) {
			return result;
		}

		// Ids of entries modified in this transaction; rows returned for them are not recorded
		// again.
		Set<String> processedComponentEntries = new HashSet<String>();
		Map<UUID, Map<UUID, ComponentEntry>> locked = new HashMap<UUID, Map<UUID, ComponentEntry>>();
		
		Map<UUID, ? extends IItemHandle> modified = getModifiedItems(ItemUtil.itemTypeFor(ScmPackage.eINSTANCE.getComponentEntry()));
		for (Map.Entry<UUID, ? extends IItemHandle> en : modified.entrySet()) {
			processedComponentEntries.add(en.getKey().getUuidValue());
			IItemHandle h = en.getValue();
			if (h != null) {
				ComponentEntry e = (ComponentEntry) h;
				Map<UUID, ComponentEntry> componentIdToEntryMap = locked.get(e.getWorkspace().getItemId());
				if (componentIdToEntryMap == null) {
					componentIdToEntryMap = new HashMap<UUID, ComponentEntry>();
					locked.put(e.getWorkspace().getItemId(), componentIdToEntryMap);
				}
				componentIdToEntryMap.put(e.getComponent().getItemId(), e);
			}
		}
		
		Map<ItemId<IWorkspace>, Collection<ItemId<IComponent>>> workspaceComponentsToLock;
		if (locked.isEmpty()) {
			workspaceComponentsToLock = workspaceComponents;
		} else {
			workspaceComponentsToLock = new HashMap<ItemId<IWorkspace>, Collection<ItemId<IComponent>>>();
		
			for (Map.Entry<ItemId<IWorkspace>, Collection<ItemId<IComponent>>> entry : workspaceComponents.entrySet()) {
				ItemId<IWorkspace> workspaceId = entry.getKey();
				Collection<ItemId<IComponent>> componentsToLock = entry.getValue();
				// A null list requests every component entry of the workspace, so it is kept as
				// is.
				if (componentsToLock == null) {
					// a workspace lock, planning to lock all components
					workspaceComponentsToLock.put(workspaceId, null);
				} else if (!componentsToLock.isEmpty()) {
					Map<UUID, ComponentEntry> componentIdToComponentEntryMap = locked.get(workspaceId.getItemUUID()); 
					if (componentIdToComponentEntryMap == null) {
						workspaceComponentsToLock.put(workspaceId, componentsToLock);
					} else {
						for (ItemId<IComponent> componentId : componentsToLock) {
							ComponentEntry ce = componentIdToComponentEntryMap.get(componentId.getItemUUID());
							if (ce == null) {
								Collection<ItemId<IComponent>> componentsStillToBeLocked = workspaceComponentsToLock.get(workspaceId);
								if (componentsStillToBeLocked == null) {
									componentsStillToBeLocked = new ArrayList<ItemId<IComponent>>(componentsToLock.size());
									workspaceComponentsToLock.put(workspaceId, componentsStillToBeLocked);
								}
								componentsStillToBeLocked.add(componentId);
							} else {
								// Entry already modified in this transaction: reported in the
								// result without locking its row.
								result.recordPremodifiedComponentEntry(ce);
							}
						}
					}
				}
			}
		}
		
		if (!workspaceComponentsToLock.isEmpty()) {

			int maxParmForInOperation = service(IScmQueryService.class).getMaxParmForInOperation();
			
			/**
			 * We lock the rows according to the restrictions found in the other rows and the selection.
			 * Therefore 2 componentEntries could be locked for the same row.
			 */
			StringBuilder stmtQuery = new StringBuilder("select");
			stmtQuery.append("\tce.").append(COMPONENT_ENTRY_ITEM_ID_COL);
			stmtQuery.append(", ce.").append(COMPONENT_ENTRY_COMPONENT_COL);
			stmtQuery.append(",\tce.").append(COMPONENT_ENTRY_WORKSPACE_COL);
			
			if (includeHistoryGraphNodesInResult) {
				stmtQuery.append(", ce.").append(COMPONENT_ENTRY_HISTORY_GRAPH_NODE_COL);
			}
			stmtQuery.append(" from ");
			stmtQuery.append(COMPONENT_ENTRY_TABLE).append(" ce ");
	
			if (lockingPerTable) stmtQuery.append("WITH (UPDLOCK, ROWLOCK) ");
			stmtQuery.append("where ");
			
			// Workspaces with an empty list are skipped; each other workspace contributes a
			// parenthesized clause on its id, plus a component in-list unless its list is null,
			// and clauses are joined by or.
			boolean first = true;
			for (Map.Entry<ItemId<IWorkspace>, Collection<ItemId<IComponent>>> e : workspaceComponentsToLock.entrySet()) {
				Collection<ItemId<IComponent>> componentsToLock = e.getValue();
				if (componentsToLock != null && componentsToLock.isEmpty()) {
					continue;
				}
				
				if (first) {
					first = false;
				} else {
					stmtQuery.append(" or ");
				}
				stmtQuery.append(" (ce.").append(COMPONENT_ENTRY_WORKSPACE_COL).append("='").append(e.getKey().getItemUUID().getUuidValue()).append("'");
				if (componentsToLock != null) {
					stmtQuery.append(" and ce.").append(COMPONENT_ENTRY_COMPONENT_COL).append(" in (");
					boolean firstC = true;
					int counter = 1;
					for (ItemId<IComponent> ch : componentsToLock) {
						// Long lists are split into several in-lists joined by or. Counter starts
						// at 1, so with a limit of 3 and components a to e the text is in ('a',
						// 'b') or component in ('c', 'd', 'e').
						if (counter == maxParmForInOperation) {
							stmtQuery.append(") or ce.").append(COMPONENT_ENTRY_COMPONENT_COL).append(" in (");
							firstC = true;
							counter = 0;
						}
						counter ++;
						if (firstC) {
							firstC = false;
						} else {
							stmtQuery.append(", ");
						}
						stmtQuery.append("'").append(ch.getItemUUID().getUuidValue()).append("'");
					}
					stmtQuery.append(")");
				}
				stmtQuery.append(")");
			}
			
			// Same dialect choice as the other lock queries: the table hint was added before
			// where, otherwise a trailing for-update clause with optional suffixes.
			if (!lockingPerTable) {
				stmtQuery.append(new StringBuilder(" for update of ").append(COMPONENT_ENTRY_ITEM_ID_COL).toString());
				if (needsIsolationLevelChangeForLocking) {
					stmtQuery.append(" with rs");
					// DB2
					if (needsLockStatementToLock) {
						stmtQuery.append(" use and keep update locks");
					}
				}
			}
	
			// first is still true only if every workspace had an empty list, and then no query
			// runs.
			if (!first) {
				Statement stmt;
				ResultSet rs;
				try {
					IDbProvider provider = txMediator.getProvider(); // get the data provider
					Connection conn = txMediator.getTxConnection();
					stmt = conn.createStatement();
					try {
						rs = stmt.executeQuery(stmtQuery.toString());
						try {
							while (rs.next()) {
								String componentEntryId = rs.getString(1);
								// The entry id is added to lockedItems so checkLocks accepts
								// saving it later in this context.
								if (!processedComponentEntries.contains(componentEntryId)) {
									lockedItems.add(componentEntryId);
									String componentId = rs.getString(2);
									String workspaceId = rs.getString(3);
									final String nodeHash;
									if (includeHistoryGraphNodesInResult) {
										// The node hash column is passed through the provider's
										// output conversion before use.
										nodeHash = provider.convertOutputStringData(rs.getString(4));
									} else {
										nodeHash = null;
									}
									result.recordLockedComponent(new ItemId<IWorkspace>(IWorkspace.ITEM_TYPE, UUID.valueOf(workspaceId)),
											new ItemId<IComponent>(IComponent.ITEM_TYPE, UUID.valueOf(componentId)),
											new ItemId<ComponentEntry>(COMPONENT_ENTRY_TYPE, UUID.valueOf(componentEntryId)), nodeHash);
								}
							}
							rs.close();
							rs = null;
						} finally {
							if (rs != null) {
								try {
									rs.close();
								} catch (SQLException e1) {
									serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), e1);
								}
							}
						}
						stmt.close();
						stmt = null;
					} finally {
						if (stmt != null) {
							try {
								stmt.close();
							} catch (SQLException e) {
								serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), e);
							}
						}
					}
				} catch (SQLException e) {
					serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), e);
					InternalRepositoryException ex = new InternalRepositoryException("Exception for query \"" + stmtQuery.toString() + "\"", e);
					// retryable failures are reported as lock timeouts
					if (txMediator.getProvider().isRetryable(e)) {
						throw createLockTimeoutException(ex);
					} else {
						throw ex;
					}
				}
			}
			
		}
		return result;
	}	

	private void lockWorkspaces(Collection<IWorkspaceHandle> workspacesToLock, Collection<IWorkspaceHandle> locked) throws TeamRepositoryException {

		if (workspacesToLock==null || workspacesToLock.isEmpty()){
			return;
		}

		// Workspaces already locked are reported as received without a query.
		if (!lockedItems.isEmpty()) {
			List<IWorkspaceHandle> toLock=new ArrayList<IWorkspaceHandle>(workspacesToLock.size());
			for (IWorkspaceHandle h: workspacesToLock) {
				if (lockedItems.contains(h.getItemId().getUuidValue())) {
					if (locked!=null) {
						locked.add(h);
					}
				} else {
					toLock.add(h);	
				}
			}
			workspacesToLock=toLock;
		}
		if (!workspacesToLock.isEmpty()) {
	
			int size = workspacesToLock.size();
			if (size == 0 ) return;
	
			StringBuilder preStmtBuilder = new StringBuilder("select");
			preStmtBuilder.append("\tw.").append(WORKSPACE_ITEM_ID_COL).append(" from ")
				.append(WORKSPACE_TABLE).append(" w ");
			if (lockingPerTable) preStmtBuilder.append("WITH (UPDLOCK, ROWLOCK) ");
			preStmtBuilder.append(new StringBuilder("where\tw.").append(WORKSPACE_ITEM_ID_COL).append(" in ").toString());
			String preStmt = preStmtBuilder.toString();
	
			StringBuilder postStmtBuilder = new StringBuilder();
			if (!lockingPerTable) {
				postStmtBuilder.append(new StringBuilder(" for update of ").append(WORKSPACE_ITEM_ID_COL).toString());
				if (needsIsolationLevelChangeForLocking) {
					postStmtBuilder.append(" with rs");
					// DB2
					if (needsLockStatementToLock) {
						postStmtBuilder.append(" use and keep update locks");
					}
				}
			}
				
			String postStmt = postStmtBuilder.toString();
	
			int maxParmForInOperation = service(IScmQueryService.class).getMaxParmForInOperation();
	
			LockingHandler<IWorkspaceHandle> handler = new LockingHandler<IWorkspaceHandle>(preStmt, postStmt, maxParmForInOperation) {
				@Override
				protected IWorkspaceHandle createHandle(UUID id) {
					return (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(id, null);
				}
			};
			handler.lock(txMediator, workspacesToLock, locked);
		}
	}
    
    /**
     * Locks the given components, skipping those already locked in this context.
     */
    private void lockComponentsForBaselines(Collection<IComponentHandle> componentsToLock, final Collection<IComponentHandle> componentsLocked) 
    	throws TeamRepositoryException {
    	
    	// Locks component rows through ItemLock instead of LockingHandler; each acquired id goes
    	// into lockedItems and, if a collection is given, is reported there.
    	if ((componentsToLock == null) || componentsToLock.isEmpty())
    		return;
    	
    	// Components already locked are reported as locked without a query.
    	if (! lockedItems.isEmpty()) {
            // trim off the components already locked.
            List<IComponentHandle> toLock = new ArrayList<>(componentsToLock.size());
            for (IComponentHandle h : componentsToLock) {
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
     * Marks an item as locked without a query, for the types checkLocks checks directly; used for
     * items the transaction already wrote or created.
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
    
    /**
     * New items are application managed, recorded as modified in this context and counted as
     * locked, since no other transaction can see them yet.
     */
    protected void addNewInitializedItem(ManagedItem item) {
        super.addNewInitializedItem(item);
        item.setContextId(IContext.APPLICATION_MANAGED);
        addToModified(item, itemsModifiedInContext);
        addLock(item);
    }

    public void removeFromCache(IItemHandle handle) {
        super.removeFromCache(handle);
    }

    /**
     * The deletion record with isNew true removes the item from itemsModifiedInContext instead of
     * recording a pending delete.
     */
    public void forgetNewItem(IItemHandle item) throws TeamRepositoryException {
        super.forgetNewItem(item);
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
		// Context entries override transaction entries for the same id. The result is either the
		// context map, an unmodifiable view of the transaction map, or a new merged map; null
		// values still mark pending deletes.
		Map<UUID, ? extends IItemHandle> context = getItemsModifiedInContext(type);
    	Map<UUID, IItem> modified = itemsModifiedInTransaction.get(type);
    	if (modified == null)
    		return context;
    	else if (context.isEmpty()) {
    		return Collections.unmodifiableMap(modified);
    	} else {
            Map<UUID, IItemHandle> inContext = new HashMap<>(
                    (int) ((context.size() + modified.size()) / 0.75));
    		inContext.putAll(modified);
    		inContext.putAll(context);
    		return inContext;
    	}
    }
    
    
    public Collection<HistoryGraphNode> getNewHistoryGraphNodes() {
        return newGraphNodes.values();
    }
    
    /**
     * @param type the ItemType one is interested in.
     * @return a map of item id to the non-current states produced in this transaction. Not guaranteed to return a stable view.
     */
    public Map<UUID, ? extends IItemHandle> getNonCurrentStatesInTransaction(IItemType type) {
    	// Empty when nothing of the type has past states in this transaction.
    	Map<UUID, IItem> map = pastStatesProducedInTransaction.get(type);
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
    	// Configurations are also reported through their proxies: every proxy with changes or that
    	// is new adds a handle without a state id, next to any configuration items changed in this
    	// context.
    	if (type == configurationType) {
    		Map<UUID, IItemHandle> result = new HashMap<>((int) (configurationProxies.size() / 0.75));
    		Map<UUID, IItem> modified = itemsModifiedInContext.get(type);
    		if (modified != null)
    			result.putAll(modified);
    		for (IConfigurationProxy cp : configurationProxies.values()) {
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

    /**
     * True for items with a working copy or a pending delete in this context.
     */
    private boolean isModifiedInContext(IItemHandle h) {
        if (lookupModifiedItem(h) == null && !isDeleted(h)) {
            return false;
        }
        return true;
    }
    
    /**
     * The first dependency creates the record. A later one is reconciled through updateType only
     * when the workspace is not modified in this context, because this context's own writes change
     * the time.
     */
    public void addWorkspaceTimeDependency(IWorkspace ws) {
    	if (remoteWorkspaces.containsKey(ws.getItemId())) {
    		throw new IllegalArgumentException("Cannot add time dependency upon remote workspace");
    	}
    	long time = ((Workspace) ws).getTime();
    	TimeCheck tc = timesToCheck.get(ws.getItemId());
    	if (tc == null) {
    		tc = new TimeCheck(TimeCheck.Type.WORKSPACE, ws, time, getLog());
    		timesToCheck.put(ws.getItemId(), tc);
    	} else if (!isModifiedInContext(ws)) {
    		tc.updateType(TimeCheck.Type.WORKSPACE, time);
    	}
    }

    /**
     * Records the entry's change history state; rules as for workspace dependencies.
     */
    public void addChangeHistoryTimeDependency(ComponentEntry ce) {
    	if (remoteEntries.containsKey(ce.getItemId())) {
    		throw new IllegalArgumentException("Cannot add time dependency upon remote component entries");
    	}
    	long time = ce.getChangeHistoryState();
    	TimeCheck tc = timesToCheck.get(ce.getItemId());
    	if (tc == null) {
    		tc = new TimeCheck(TimeCheck.Type.CHANGE_HISTORY, ce, time, getLog());
    		timesToCheck.put(ce.getItemId(), tc);
    	} else if (!isModifiedInContext(ce)) {
    		tc.updateType(TimeCheck.Type.CHANGE_HISTORY, time);
    	}
    }

    /**
     * Records the entry's configuration state; a change history record on the same entry takes
     * precedence, see TimeCheck.updateType.
     */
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
    
    /**
     * Fetches, in batches of 2048, the items this context only read, and returns false as soon as
     * one is missing or its time or state differs from the recorded value. Items modified in this
     * context are not checked.
     */
    public boolean validateTimes() throws TeamRepositoryException {
    	// items modified in this context are not checked against the repository
    	List<IItemHandle> toFetch = new ArrayList<>(timesToCheck.size());
    	for (TimeCheck c : timesToCheck.values()) {
    		if (!isModifiedInContext(c.handle)) {
    			toFetch.add(c.handle);
    		}
    	}
    	for (int i = 0; i < toFetch.size(); i += 2048) {
			List<IItemHandle> subList = toFetch.subList(i, Math.min(toFetch.size(), i + 2048));
			IItem[] items = repositoryItemService().fetchItems(subList.toArray(new IItemHandle[subList.size()]), IRepositoryItemService.COMPLETE);
	    	for (int j = 0; j < items.length; j++) {
	    		IItem it = items[j];
	    		if (it == null)
	    			return false;
	    		// Items are matched back to their record by item id.
	    		TimeCheck c = timesToCheck.get(it.getItemId());
	            if (! c.check(it))
	            	return false;
			}
    	}
    	return true;
    }
    
    /**
     * Evicts every checked item from the cache before forgetting the records, so later reads go to
     * the repository.
     */
    public void clearTimes() {
    	for (TimeCheck c : timesToCheck.values()) {
			removeFromCache(c.handle);
		}
    	timesToCheck.clear();
    }

    /**
     * Failures become IllegalStateException, since callers do not declare the checked exception.
     */
    public ContributorSCMRecordHandle getContributorSCMRecordForAuthenticatedContributor() {
    	try {
        	UUID loggedInContributorId = getLoggedInContributor().getItemId();
            return getContributorRecord(loggedInContributorId);
    	} catch(TeamRepositoryException tre) {
            IllegalStateException ise = new IllegalStateException(tre);
            getLog().error(LogMessageUtil.getISEMessage(), ise);
            throw ise;
        }
    }

    /**
     * Looks for the contributor's record among records modified in this transaction first, then
     * asks the SCM provider's contributor cache. A cancelled lookup is retried and a failed one
     * rethrows its cause, wrapping any throwable that is not a checked repository exception,
     * runtime exception or error.
     */
    private ContributorSCMRecordHandle getContributorRecord(UUID loggedInContributorId) throws IllegalStateException {
        try {
            // Look for the contributor record among the items modified in this transaction
            Map<UUID, ? extends IItemHandle> pending = getModifiedItems(ItemUtil.itemTypeFor(ScmPackage.eINSTANCE.getContributorSCMRecord()));
            for (IItemHandle i : pending.values()) {
                if (i != null) {
                	ContributorSCMRecord csr = (ContributorSCMRecord) i;
                	if (csr.getContributor().getItemId().equals(loggedInContributorId)) {
                		return csr;
                	}
				}
            }

            // now query for this data in the SCM vertical
            IComponentMetadataProviderManagerService cmpms = (IComponentMetadataProviderManagerService) service(IComponentMetadataProviderManagerService.class);
            ScmVerticalMetadataProvider2 scmProvider = (ScmVerticalMetadataProvider2) (Object) cmpms.getProviderForPackage("com.ibm.team.scm");
            ITransactionalCache<UUID, UUID, CacheQueryContext> c = scmProvider.getContributorToContributorSCMRecordCache();
            // Loops only when the cache lookup future was cancelled.
            while (true) {
                Future<UUID> result = c.get(loggedInContributorId, new CacheQueryContext(
                        (IServerQueryService) service(IServerQueryService.class), (ITransactionService) service(ITransactionService.class)), 
                        ((IInternalTransactionService)service(IInternalTransactionService.class)).getCurrentTransactionStatus());
                UUID csrId;
                try {
                    csrId = result.get();
                } catch(CancellationException e) {
                    continue;
                } catch(ExecutionException e) {
                    Throwable cause = e.getCause();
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
                // The cache knows no record for this contributor.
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

	/**
	 * Name matching is done by the proxy on the normalized name given.
	 */
	public List<StateSelection> retrieveStateSelectionsByVersionableName(ConfigurationHandle configHandle, String normalized) throws TeamRepositoryException {
		Map<UUID, StateSelection> results = new HashMap<>();
		IConfigurationProxy cp = lookupConfigurationProxy(configHandle);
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

	/**
	 * Shared construction for retryable SQL failures in the lock queries.
	 */
	private static LockTimeoutException createLockTimeoutException(Throwable cause) {
		return new LockTimeoutException(Messages.getString("ScmTransactionContext.0"), cause);
	}
	
    public Log getLog() {
    	return serviceCalled.getLog();
    }

    /**
     * Indexes the replicated workspaces, component entries, active change sets, baseline sets and
     * active history graph nodes by id or hash, and unsets the entry, era and workspace references
     * in the collection after taking them.
     */
    public void addRemoteLiveDataToContext(LiveDataCollection collection) {
    	for (LiveWorkspaceData data : collection.getWorkspaceData()) {
			Workspace w = (Workspace) data.getWorkspace();
			remoteWorkspaces.put(w.getItemId(), w);
			for (LiveEraWrapper live : data.getLiveEras()) {
				ComponentEntry ce = live.getEntry();
				remoteEntries.put(ce.getItemId(), ce);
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
            remoteGraphNodes.put(dto.getHashIdentifier(), ReplicationUtil.createHistoryGraphNode(dto));
		}
	}

	/**
	 * @return an unmodifiable view of the component entries added from remote live data.
	 */
	public Map<UUID, ComponentEntry> getRemoteEntries() {
		return Collections.unmodifiableMap(remoteEntries);
	}
	
	/**
	 * Merges into stream, then component, then versionable maps; later calls add versionables or
	 * replace those with the same id.
	 */
	public void addLocksToRelease(UUID streamId, UUID componentId, Map<UUID, IVersionableHandle> locksToRelease) {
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
        // A stored hash of "0" is treated like a missing one.
        String historyGraphNode = link.getHistoryGraphNode();
        if ((historyGraphNode != null) && ! historyGraphNode.equals("0")) {
			return historyGraphNode;
        }
    	// Without a usable hash the link's era id is mapped to its migrated hash, which may be
    	// null.
    	String migratedHash = getScmMediator().getMigratedHistoryHash(link.getEra().getItemId());
		if ((migratedHash != null) && update4xLinks) {
			link.setHistoryGraphNode(migratedHash);
		}
		return migratedHash;
	}
	
	/**
	 * Resolves only links that do not yet hold a full hash. If the migrated hash is full, the
	 * change set's link is updated and saved in a separate new transaction and this context's
	 * cached copy is evicted. Returns whether an update was written.
	 */
	public boolean resolveCrossComponentLinkInNewTransaction(final ChangeSet cs) throws TeamRepositoryException {
		if ((cs.getXComponentLink() == null))
			return false;
		String hash = cs.getXComponentLink().getHistoryGraphNode();
		if ((hash != null) && HistoryGraphUtil.checkFullHash(hash)) {
			return false;
		}
		final String newHash = getLinkHistoryGraphNode(cs.getXComponentLink());
 		if (newHash != null && HistoryGraphUtil.checkFullHash(newHash)) {
			final IInternalTransactionService txnSvc = (IInternalTransactionService)service(IInternalTransactionService.class);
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
			removeFromCache(handle);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Builds one WorkspaceLocks per stream and one ComponentLocks per component, each with one
	 * contributor entry for the logged-in contributor that lists the versionables.
	 */
	public List<WorkspaceLocks> getLocksToRelease() {
		List<WorkspaceLocks> result = new ArrayList<WorkspaceLocks>();
		
		for (Map.Entry<UUID, Map<UUID, Map<UUID, IVersionableHandle>>> e: locksToReleaseInTxn.entrySet()) {
			WorkspaceLocks wl = ScmDtoFactory.eINSTANCE.createWorkspaceLocks();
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
		// Walks pending nodes from hgnHash back through ancestors, recording each change's after
		// state unless a newer node already recorded that item. It stops at a node with a cached
		// configuration, taking its id, or at the first non-pending hash, where the mediator
		// supplies the rest with newer states still winning. Deleted items, handles without a
		// state id, are dropped unless includeDeleted is set or a configuration id was found.
		Map<UUID, IVersionableHandle> result = new HashMap<UUID, IVersionableHandle>();

		UUID configurationId= null;
		
		String currentHash = hgnHash;
		while (currentHash != null) {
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
			// A cached configuration covers the rest of the chain, so the walk stops here with its
			// id.
			if ((configurationHandle= historyGraphNodeHashesOrComponentIdsToCachedConfig.get(currentHash)) != null) {
				configurationId= configurationHandle.getItemId();
				break;
			}

			// Pending node without a cached configuration: its change set contributes any states
			// not yet recorded.
			ChangeSet changeSet = (ChangeSet) fetchLatest(historyGraphNode.getChangeSetHandle());
			calculateLatestStates(changeSet, result);
			
			currentHash = historyGraphNode.getAncestorHash();
		}
		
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
			return new RecentChangeSetsAffectingIterator(hgnHash, itemHandles, followLinks, trimChanges);
		} catch (TeamRepositoryException e) {
			throw new InternalRepositoryException(e);
		}
	}

	private void calculateLatestStates(ChangeSet cs, Map<UUID, IVersionableHandle> result) {
		// A null after state, meaning the item was deleted, is recorded as a handle with no state
		// id so older nodes cannot supply a state for it.
		for (Iterator<IChange> iterator = cs.changes().iterator(); iterator.hasNext();) {
			IChange change = iterator.next();
			UUID itemId= change.item().getItemId();
			if (!result.containsKey(itemId)) {
				IVersionableHandle afterState= change.afterState();
				if (afterState == null) {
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
		// Fails on the first item that cannot be fetched or read.
		return doFetchLatest(handles, false);
	}
	
	/**
	 * Not-found items become null entries in the result instead of failing.
	 */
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
		// Remote handles are answered from the remote maps and the rest in one superclass call. On
		// not-found or permission-denied with the matching skip flag set, the non-remote batch is
		// retried one by one with nulls at the failed positions; otherwise a new exception of the
		// same type wraps the original.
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
			fetchLatest = super.fetchLatest(toFetch);
		}
		catch (ItemNotFoundException inf) {
			if (!skipNotFound)
				throw new ItemNotFoundException(inf.getMessage(), inf);
			// fall back to fetching one by one, skipping the missing items
			fetchLatest = singleFetchLatest(toFetch, skipNotFound, skipPermissionDenied);
		}
		catch (PermissionDeniedException pde) {
			if (!skipPermissionDenied)
				throw new PermissionDeniedException(pde.getMessage(), pde);
			fetchLatest = singleFetchLatest(toFetch, skipNotFound, skipPermissionDenied);
		}
		// The superclass returns items in handle order, so toFetch[i] pairs with the i-th fetched
		// item.
		for (int i = 0; i < fetchLatest.size(); i++) {
			IItemHandle f = toFetch.get(i);
			Item item = fetchLatest.get(i);
			fromSuper.put(f.getItemId(), item);
		}
		
		List result = new ArrayList<Item>(handles.size());
		// Results are placed back in input order by item id, and the count feeds the fetch trace
		// threshold.
		for (IItemHandle handle : handles) {
			UUID itemId = handle.getItemId();
			if (remoted.containsKey(itemId))
				result.add(remoted.get(itemId));
			else
				result.add(fromSuper.get(itemId));
		}

		checkTracingThreshold(result.size());
		return result;
	}

	/**
	 * One fetch per handle, so only the failing handles become null while the rest are returned.
	 */
	private List<Item> singleFetchLatest(List<? extends IItemHandle> handles, boolean skipNotFound, boolean skipPermissionDenied) throws TeamRepositoryException {
		List<Item> result = new ArrayList<Item>(handles.size());
		for (IItemHandle handle : handles) {
			try { 
				result.add(super.fetchLatest(handle)); 
			}
			catch (ItemNotFoundException inf) {
				if (!skipNotFound)
					throw new ItemNotFoundException(inf.getMessage(), inf);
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
		// Single current fetches also count toward the fetch trace threshold.
		Item result = super.fetchCurrent(handle, allowDeleted);
		checkTracingThreshold(1);
		return result;
	}
	
	/**
	 * When enabled, counts fetched items; on passing the threshold the user id, threshold, service
	 * class and stack are traced and the threshold doubles. Example: threshold 100 traces when the
	 * count passes 100, then not again until it passes 200.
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
		// Collects the versionables the permission provider denies for writing. Clients that
		// CompatibilityUtil reports as older get a plain PermissionDeniedException; others get a
		// VersionablePermissionDeniedException listing the denied versionables for the component.
		if (versionables.length == 0)
			return;
		
		IVersionablePermissionProvider vpp = VersionablePermissionsProvider.createFor(this);
		boolean[] result = vpp.validateForWrite(this, component, versionables);
		List<IVersionableHandle> hidden = new ArrayList<IVersionableHandle>();
		for (int i=0; i < result.length; i++) {
			if (!result[i])
				hidden.add(versionables[i]);
		}
		if (!hidden.isEmpty()) {
			if(CompatibilityUtil.isPre40xClient())
				throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmTransactionContext.versionabelWritePermissions"), getLoggedInContributor().getName()));
			throw VersionablePermissionDeniedException.exceptionFor(
					NLS.bind(Messages.getString("ScmTransactionContext.versionabelWritePermissions"), getLoggedInContributor().getName()), //$NON-NLS-1$
					repositoryItemService().getRepositoryRoot().getItemId(), null, component, hidden, false);
		}
	}
	
	public String getGraphNodeHashOrComponentEntryId(ConfigurationHandle configHandle) throws TeamRepositoryException {
		// A full configuration item answers from its own node hash; otherwise the proxy supplies
		// it.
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
		// Returns one flag per versionable, in the same order as the input.
		if (versionables.length == 0)
			return new boolean[0];
		
		IVersionablePermissionProvider vpp = VersionablePermissionsProvider.createFor(this);
		return vpp.validateForRead(this, component, versionables);
	}

	/**
	 * Collects change sets from the given node back to the first node without an active change
	 * set, newest first.
	 */
	public List<IChangeSetHandle> activeChangeSetHandles(String historyGraphNode) throws TeamRepositoryException {
		List<IChangeSetHandle> l = new ArrayList<IChangeSetHandle>();
		
		Merger.ScmIterator<HistoryGraphNode> iterator= getHistoryGraphNodeIterator(historyGraphNode);
		
		try {
			while (iterator.hasNext(5)) {
				HistoryGraphNode node= (HistoryGraphNode) iterator.next(5);
				if (!node.containsActiveChangeSet()) {
					return l;
				}
				l.add(node.getChangeSetHandle());
			}
		} finally {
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
		// The component entry found for the pair is resolved with the entry form below.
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
		// Registers a configuration time dependency for local entries, then resolves the
		// configuration keyed by the entry's id string.
		if (entry == null) 
			throw new IllegalArgumentException();
		if (!isRemote(entry)) {
			addConfigurationTimeDependency(entry);
		}
		String hgn = entry.getItemId().getUuidValue();
		
		return getConfigForHistoryGraphNode(hgn);
	}

	/**
	 * Walks the pair's historic entries from the highest index down, 2048 per batch.
	 */
	public Merger.ScmIterator<HistoricEntry> getHistoricEntryIterator(IWorkspaceHandle workspace, IComponentHandle component) throws TeamRepositoryException {
		if(workspace == null || component == null)
			throw new IllegalArgumentException();
		
		return new HistoricEntryIterator(workspace.getItemId(), component.getItemId(), 2048);
	}

	/**
	 * Without a read-only mode service, writes are allowed.
	 */
	public void assertWritesAllowed() throws TeamRepositoryException {
		IReadOnlyModeService service= (IReadOnlyModeService) getServiceCalled().getService(IReadOnlyModeService.class);
		if (service != null) {
			service.assertNotReadOnlyMode();
		}
	}

	public Map<String, SortedSet<HistoricEntry>> fetchHistoricEntries(List<String> hashes, WorkspaceComponentPair pair, List<HistoricEntry.OperationKind> kinds) throws TeamRepositoryException {
		return getScmMediator().fetchHistoricEntries(hashes, pair, kinds);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Merger.ScmIterator<HistoricBasisEntry> getHistoricBasisIterator(ComponentEntry entry) throws TeamRepositoryException {
		// The iterator walks the entry's basis history; a null entry is rejected.
		if (entry == null) 
			throw new IllegalArgumentException();
		
		return (Merger.ScmIterator) new HistoricBasisIterator(this, entry);
	}

	/**
	 * All component entries must belong to one component; the highest historic entry index among
	 * them bounds the descending search over their workspaces.
	 */
	public Merger.ScmIterator<HistoricBasisEntry> getHistoricBasisForNodes(Set<String> nodeHashes, ComponentEntryHandle[] componentEntryHandles) throws TeamRepositoryException {
		if (componentEntryHandles == null || componentEntryHandles.length == 0 || nodeHashes == null || nodeHashes.size() == 0)
			throw new IllegalArgumentException();

		// all entries must belong to the same component
		List<ComponentEntry> componentEntries = fetchLatest(Arrays.asList(componentEntryHandles));
		UUID[] workspaceIds = new UUID[componentEntryHandles.length];
		UUID componentId = componentEntries.get(0).getComponent().getItemId();
		int idx = 0;
		long index, highestIndex = 0;
		for (ComponentEntry entry: componentEntries) {
			if (componentId.equals(entry.getComponent().getItemId()))
				workspaceIds[idx++] = entry.getWorkspace().getItemId();
			else
				throw new IllegalArgumentException();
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
	
	/**
	 * Caches per workspace and component, including null results, since the presence test uses
	 * containsKey.
	 */
	public ICurrentPatch fetchCurrentPort(IWorkspaceHandle workspace, IComponentHandle component) throws TeamRepositoryException {
		Map<UUID, ICurrentPatch> map = currentPortsMap.get(workspace.getItemId());
		if (map != null && map.containsKey(component.getItemId()))
			return map.get(component.getItemId());

		CurrentPatchHelper cph = new CurrentPatchHelper(this);
		ICurrentPatch cp = cph.fetchCurrentPort(workspace, component);
		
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
		// Replaces any cached value, including a cached null.
		Map<UUID, ICurrentPatch> map = currentPortsMap.get(workspace.getItemId());
		if (map == null) {
			map = new HashMap<UUID, ICurrentPatch>();
			currentPortsMap.put(workspace.getItemId(), map);
		}
		map.put(component.getItemId(), currentPort);
	}

	/**
	 * Reports the workspace by name when any listed component has a current port.
	 */
	public void ensureNoCurrentPorts(IWorkspaceHandle workspace, List<IComponentHandle> components)	throws TeamRepositoryException {
		if (hasCurrentPorts(workspace, components)) {
			throw new PatchInProgressException(NLS.bind(Messages.getString("ScmTransactionContext.5"), fetchLatest(workspace).getName())); //$NON-NLS-1$
		}
	}

	public boolean hasCurrentPorts(IWorkspaceHandle workspace, List<IComponentHandle> components) throws TeamRepositoryException {
		CurrentPatchHelper helper = new CurrentPatchHelper(this);
		return helper.hasCurrentPort(workspace, components);
	}

	
	/**
	 * Locks the version identifier rows of the given item ids for this repository in batches of
	 * maxParmForInOperation, binding the repository id as the first parameter. Ids already in
	 * lockedItems are skipped, and every returned row id is added to it.
	 */
	public <T extends IVersionableHandle> void lockVersionIdentifierRows(Collection<T> versionables) throws TeamRepositoryException {
	    // Lock the rows of the given items in the version identifiers table for the rest of the transaction
	    Assert.isNotNull(versionables);

	    // Remove all items that we have already locked so far
	    if (!lockedItems.isEmpty()) {
    	    List<T> toLock = new ArrayList<T>(versionables.size());
    	    
    	    for (T versionable : versionables) {
    	        if (!lockedItems.contains(versionable.getItemId().getUuidValue())) {
    	            toLock.add(versionable);
    	        }
    	    }
    	    
    	    versionables = toLock;
	    }
	    
	    // If we have already locked everything, no reason to make the query
	    if (versionables.isEmpty()) {
	        return;
	    }	    

	    // Generate the pre statement without the UUIDs
	    StringBuilder lockVersionIdentifiersPreStm = new StringBuilder(new StringBuilder("select w.").append(VERSION_IDENTIFIERS_ITEM_ID_COL).append(" from ").append(VERSION_IDENTIFIERS_TABLE).append(" w ").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    if (lockingPerTable) {
	    	lockVersionIdentifiersPreStm.append("WITH (UPDLOCK, ROWLOCK) "); //$NON-NLS-1$
	    }
	    lockVersionIdentifiersPreStm.append(new StringBuilder("where ").append(VERSION_IDENTIFIERS_REPOSITORY_ID_COL).append(" = ? and").append(" w.").append(VERSION_IDENTIFIERS_ITEM_ID_COL).append(" in (?").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	    
	    // Sorting by id happens only when more than one batch is needed, so the batches always
	    // lock rows in the same order.
	    List<T> sortedVersionables = new LinkedList<T>(versionables);
        
	    int maxParmForInOperation = service(IScmQueryService.class).getMaxParmForInOperation();
        
        if (sortedVersionables.size() > maxParmForInOperation) {
            // Sort items so that we always lock them in the same order. This will help reduce deadlocking
            Collections.sort(sortedVersionables, new Comparator<T>() {
                public int compare(T arg0, T arg1) {
                    return arg0.getItemId().compareTo(arg1.getItemId());
                }            
            });   
        }
	    
	    // Example: five ids with a limit of 2 are locked in batches of 2, 2 and 1.
	    for (int i = 0; i < sortedVersionables.size();) {
	        StringBuilder lockVersionIdentifiers = new StringBuilder(lockVersionIdentifiersPreStm);
	             
	        List<T> lockVersionables = null;
	                
	        if (sortedVersionables.size() - i < maxParmForInOperation) {
	            lockVersionables = sortedVersionables.subList(i, sortedVersionables.size());
	            
	            i = sortedVersionables.size();
	        } else {
                lockVersionables = sortedVersionables.subList(i, i + maxParmForInOperation);
                
                i += maxParmForInOperation;	            
	        }
	        	        	      
            // The prefix already ends with "(?", so one ", ?" is added per further id: two ids
            // give "(?, ?)", one id gives "(?)".
            for (int count = lockVersionables.size() - 1; count != 0; --count) {
                lockVersionIdentifiers.append(", ?"); //$NON-NLS-1$
            }
            lockVersionIdentifiers.append(")"); //$NON-NLS-1$
    	    // Same dialect suffixes as the other lock queries.
    	    if (!lockingPerTable) {
	            lockVersionIdentifiers.append(new StringBuilder(" for update of ").append(VERSION_IDENTIFIERS_ITEM_ID_COL).toString()); //$NON-NLS-1$
	            if (needsIsolationLevelChangeForLocking) {
	            	lockVersionIdentifiers.append(" with rs"); //$NON-NLS-1$
	            	if (needsLockStatementToLock) {
	            		lockVersionIdentifiers.append(" use and keep update locks"); //$NON-NLS-1$
	            	}
	            }
    	    }
    	    PreparedStatement stmt;
    	    try {
    	        Connection conn = txMediator.getTxConnection();
    	        stmt = conn.prepareStatement(lockVersionIdentifiers.toString());
        	    try {
	        	    int i1 = 1;
	        	    
	                // Get the repository id
 	                IRepositoryItemService itemService = (IRepositoryItemService)getServiceCalled().getService(IRepositoryItemService.class);
                    // The repository root id restricts the lock to this repository's rows.
                    UUID repositoryId = itemService.getRepositoryRoot().getItemId();	        	    
	        	    stmt.setString(i1++, repositoryId.getUuidValue());
	        	    
	        	    for (IVersionableHandle v : lockVersionables) {
                        String id = v.getItemId().getUuidValue();
	
                        stmt.setString(i1++, id);
                    }
            
	        	    ResultSet rs = stmt.executeQuery();
	        	    try {
	        	        while (rs.next()) {
	        	            String id = rs.getString(1);
	       	            
                            lockedItems.add(id);
                        }
	        	        rs.close();
	        	        rs = null;
	        	    } finally {
	        	        if (rs != null) {
	        	            try {
	        	                rs.close();
	        	            } catch (SQLException sqle) {
	        	                serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), sqle);
	        	            }
	        	        }
	        	    }
        	        stmt.close();
                    stmt = null;
        	    } finally {
        	        if (stmt != null) {
        	            try {
        	                stmt.close();
        	            } catch (SQLException sqle) {
        	                serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), sqle);
        	            }
        	        }
        	    }    
    	    } catch (SQLException ex) {
    	        // On failure the message includes the query text and the parameter ids of the
    	        // failing batch.
    	        serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), ex);
    	        lockVersionIdentifiers.append("\" parameters ["); //$NON-NLS-1$
    	        boolean first = true;
    	        for (IVersionableHandle v : lockVersionables) {
                    String id = v.getItemId().getUuidValue();        	                

                    if (first) {
                        first = false;
                    } else {
                        lockVersionIdentifiers.append(", "); //$NON-NLS-1$
                    }
                    lockVersionIdentifiers.append(id);
                }
    	        lockVersionIdentifiers.append("]"); //$NON-NLS-1$
    	        InternalRepositoryException ex1 = new InternalRepositoryException(new StringBuilder("Exception for query \"").append(lockVersionIdentifiers.toString()).toString(), ex); //$NON-NLS-1$
    	        if (txMediator.getProvider().isRetryable(ex)) {
    	            throw createLockTimeoutException(ex1);
    	        } else {
    	            throw ex1;
    	        }
    	    }
	    }
	}

    /** 
     * Assign an explicit version ID to a version of a given item.  
     * @param itemId
     * @param itemStateId
     * @param versionId the versionID to assign
     * @throws TeamRepositoryException
     */
    public void assignVersionIdentifier(UUID itemId, UUID itemStateId, String versionId) throws TeamRepositoryException {
        // Writes through the mediator and remembers the identifier both by state id and by item
        // id, so getVersionableIdentifier, getState, getStates and getLargestVersionNumber see it
        // within this transaction.
        Assert.isNotNull(itemId);
        Assert.isNotNull(itemStateId);
        Assert.isNotNull(versionId);
        IRepositoryItemService itemService = (IRepositoryItemService)getServiceCalled().getService(IRepositoryItemService.class);
        UUID repositoryId = itemService.getRepositoryRoot().getItemId();
        getScmMediator().assignVersionIdentifier(itemId, itemStateId, versionId, repositoryId, false, false);
        VersionableIdentifier identifier = VersionableIdentifierUtil.createVersionIdentifier(versionId, repositoryId);
        versionIds.put(itemStateId, identifier);
        
        Map<UUID,IVersionableIdentifier> idStates = stateIds.get(itemId);
        
        if (idStates == null) {
            idStates = new HashMap<UUID, IVersionableIdentifier>();
            stateIds.put(itemId, idStates);
        }
        
        idStates.put(itemStateId, identifier);
    }

    /** 
     * Retrieve the versionID associated with a given state.  See also 
     * assignVersionIdentifier()
     * @param itemStateId the stateId to check
     * @return the versionable identifier assigned to this version or null
     * @throws TeamRepositoryException
     */
    public IVersionableIdentifier getVersionableIdentifier(UUID itemStateId) throws TeamRepositoryException {
        // Identifiers assigned in this transaction answer first; other states come from the
        // mediator.
        Assert.isNotNull(itemStateId);

        // First check to see if this is a newly assigned version identifier
        IVersionableIdentifier versionId = versionIds.get(itemStateId);
        
        if (versionId != null) {
        	return versionId;
        }
        
        // Wasn't a new version, see if we can find it in the existing system
        return getScmMediator().getVersionableIdentifier(itemStateId);
    }
    
    public IVersionableIdentifier[] getVersionableIdentifiers(UUID[] itemStateIds) throws TeamRepositoryException {
    	// Mediator results take precedence; null gaps are filled from identifiers assigned in this
    	// transaction.
    	Assert.isNotNull(itemStateIds);
    	
    	for (UUID itemStateId: itemStateIds) {
    		Assert.isNotNull(itemStateId);
    	}
    	
        IVersionableIdentifier[] identifiers = getScmMediator().getVersionableIdentifiers(itemStateIds);
        
        for (int i=0; i<identifiers.length; i++) {
            if (identifiers[i] == null) {
                identifiers[i] = versionIds.get(itemStateIds[i]);
            }
        }
        
        return identifiers;
    }

    public UUID getState(UUID itemId, String versionId, UUID repositoryId) throws TeamRepositoryException {
        Assert.isNotNull(itemId);
        Assert.isNotNull(versionId);
        Assert.isNotNull(repositoryId);
        // Identifiers assigned here match when the short id equals versionId and the long id
        // equals repositoryId; otherwise the mediator decides.
        Map<UUID,IVersionableIdentifier> stateIdMap = this.stateIds.get(itemId);
        
        if (stateIdMap != null) {
            Iterator iterator = stateIdMap.entrySet().iterator();
            
            while (iterator.hasNext()) {
                Map.Entry<UUID,IVersionableIdentifier> entry = (Map.Entry<UUID, IVersionableIdentifier>) iterator.next();
                UUID uuid = entry.getKey();
                IVersionableIdentifier identifier = stateIdMap.get(uuid);
                
                if (versionId.equals(identifier.getShortVersionId()) && repositoryId.equals(identifier.getLongVersionId())) {
                    return uuid;
                }
            }
            
        }
        
        return getScmMediator().getState(itemId, versionId, repositoryId);
    }
    
    public UUID[] getStates(UUID itemId, String versionId) throws TeamRepositoryException {
        // Union of states assigned here with a matching short id and the mediator's states,
        // without duplicates.
        Assert.isNotNull(itemId);
        Assert.isNotNull(versionId);
        Set<UUID> result = new HashSet<UUID>();        
        Map<UUID,IVersionableIdentifier> stateIdMap = this.stateIds.get(itemId);
        
        if (stateIdMap != null) {
            Iterator iterator = stateIdMap.entrySet().iterator();
            
            while (iterator.hasNext()) {
                Map.Entry<UUID,IVersionableIdentifier> entry = (Map.Entry<UUID, IVersionableIdentifier>) iterator.next();
                UUID uuid = entry.getKey();
                IVersionableIdentifier identifier = stateIdMap.get(uuid);
                if (versionId.equals(identifier.getShortVersionId())) {
                    result.add(uuid);
                }
            }
        }
        
        for (UUID uuid: getScmMediator().getStates(itemId, versionId)) {
            result.add(uuid);
        }
        
        return result.toArray(new UUID[result.size()]);
    }	    
	    
    /**
     * Return the largest version number assigned to the given item.  This
     * will also include any assigned in this transaction.
     * @param itemId UUID  The ID of the item.
     * @return the largest version number used so far
     * @throws TeamRepositoryException 
     */
    public int getLargestVersionNumber(UUID itemId) throws TeamRepositoryException {
        // Short version ids assigned here are parsed as integers and can raise the mediator's
        // maximum; for example a stored maximum of 3 and an id "5" assigned here give 5.
        Assert.isNotNull(itemId);
        IRepositoryItemService itemService = (IRepositoryItemService)getServiceCalled().getService(IRepositoryItemService.class);
        int result = getScmMediator().getLargestVersionNumber(itemId, itemService.getRepositoryRoot().getItemId());
        
        Map<UUID,IVersionableIdentifier> baselineMap = this.stateIds.get(itemId);      
        
        if (baselineMap != null) {   
            for (IVersionableIdentifier identifier : baselineMap.values()) {
                int value = Integer.parseInt(identifier.getShortVersionId());
                if (result < value) {
                    result = value;
                }            
            }
            
            return result;
        } else {
            return result;            
        }
    }
    
    @SuppressWarnings("unchecked")
    public CustomAttribute createCustomAttribute(VersionableHandle versionableHandle) throws TeamRepositoryException {
        // One attribute per versionable state in this context; a second call for the same state
        // returns the first attribute.
        Assert.isNotNull(versionableHandle);

        UUID vsuid = versionableHandle.getStateId();
        Assert.isNotNull(vsuid);
        
        CustomAttribute ca = (CustomAttribute) customAttributes.get(vsuid);
        if (ca != null) {
            return ca;
        }
        ca = ScmFactory.eINSTANCE.createCustomAttribute();
        initAndAddNewItem(ca);
        ExtendAttributesOperationsUtil.initCustomAttribute(ca, versionableHandle);
        customAttributes.put(vsuid, ca);
        return ca;
    }
    
    @SuppressWarnings("unchecked")
    public CustomAttribute getCustomAttribute(VersionableHandle versionableHandle) throws TeamRepositoryException {
        // Attributes created in this context win; otherwise a query finds the stored one, and null
        // means the state has none.
        Assert.isNotNull(versionableHandle);

        UUID vsuid = versionableHandle.getStateId();
        Assert.isNotNull(vsuid);
        
        CustomAttribute ca = (CustomAttribute) customAttributes.get(vsuid);
        if (ca != null) {
            return ca;
        }

		IServerQueryService serverQueryService = service(IServerQueryService.class);
		CustomAttributeHandle handle = ExtendAttributesOperationsUtil.getCustomAttribute(versionableHandle, serverQueryService);
		if (handle == null) {
			ca = null;		
		} else {
			ca = (CustomAttribute) fetchLatest(handle);
		}
		
		return ca;
	}

    public Map<StateId<IVersionable>, CustomAttribute> getCustomAttributes(Collection<? extends VersionableHandle> handles) throws TeamRepositoryException {
        // Handles are fetched in chunks of 2048; clearing each processed sublist view removes it
        // from the front of the list until the list is empty.
        Assert.isNotNull(handles);

        Map<StateId<IVersionable>, CustomAttribute> result = NewCollection.hashMap(handles.size()*2);

        IServerQueryService serverQueryService = service(IServerQueryService.class);
        List<CustomAttributeHandle> attributeHandles = NewCollection.arrayList(ExtendAttributesOperationsUtil.getCustomAttributes(handles, serverQueryService));
        
        while (!attributeHandles.isEmpty()) {
            int maxIndex = Math.min(attributeHandles.size(), 2048);
            List<CustomAttributeHandle> handlesForIteration = attributeHandles.subList(0, maxIndex);
            Collection<CustomAttribute> attributes = fetchLatest(handlesForIteration);
           
            for (CustomAttribute a : attributes) {
                StateId<IVersionable> key = getStateForAttribute(a);
                result.put(key, a);
            }
            
            handlesForIteration.clear();
        }
        return result;
    }
    
    /**
     * Keys attributes by the versionable state they belong to.
     */
    private StateId<IVersionable> getStateForAttribute(CustomAttribute attribute) {
        IVersionableHandle v = SCMItemUtil.createVersionableHandle(attribute);
        return new StateId<IVersionable>(v);
    }

        
    /**
     * Fails if the baseline already has a hierarchy baseline, in this context or stored; the new
     * one is cached by baseline id.
     */
    public HierarchyBaseline createHierarchyBaseline(IBaselineHandle baseline, List<IBaselineHandle> children) throws TeamRepositoryException {
        Assert.isNotNull(baseline);
        Assert.isNotNull(children);

        UUID baselineUuid = baseline.getItemId();
        Assert.isNotNull(baselineUuid);
        
        HierarchyBaseline hierarchyBaseline = getHierarchyBaseline(baseline);
        if (hierarchyBaseline != null) {
            throw new TeamRepositoryException("Internal error: object already exists");  //$NON-NLS-1$
        }
        
        hierarchyBaseline = ScmFactory.eINSTANCE.createHierarchyBaseline();
        initAndAddNewItem(hierarchyBaseline);

        hierarchyBaseline.setParent(baseline);
        hierarchyBaseline.getChildren().addAll(children);

        hierarchyBaselines.put(baselineUuid, hierarchyBaseline);
        
        return hierarchyBaseline;
    }
    
    /**
     * Context cache first, then a query by parent baseline, of which the first match is used.
     */
    public HierarchyBaseline getHierarchyBaseline(IBaselineHandle baseline) throws TeamRepositoryException {
        Assert.isNotNull(baseline);
        
        UUID baselineUuid = baseline.getItemId();
        Assert.isNotNull(baselineUuid);
        
        HierarchyBaseline hierarchyBaseline = hierarchyBaselines.get(baselineUuid);
        if (hierarchyBaseline != null) {
            return hierarchyBaseline;
        }

      BaseHierarchyBaselineQueryModel.HierarchyBaselineQueryModel m = BaseHierarchyBaselineQueryModel.HierarchyBaselineQueryModel.ROOT;
      IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(m);
      q.filter(m.parent()._eq(baseline));
      List<HierarchyBaselineHandle> items = (List<HierarchyBaselineHandle>)QueryUtils.queryItemHandles(this, q);
      if (items != null && items.size() >= 1) {
          hierarchyBaseline = (HierarchyBaseline) fetchLatest((ISimpleItemHandle) items.get(0));
      } else {
          hierarchyBaseline = null;
      }
      return hierarchyBaseline;
    }
    
    /**
     * Helper class for executing select statements to lock
     */
    private abstract class LockingHandler<T extends IItemHandle> {
        /**
         * Runs a lock select in batches no larger than maxBatchSize, adding each returned id to
         * lockedItems and, when a collection is given, reporting a handle for it built by
         * createHandle.
         */
        private final String preStatement, postStatement;
        private final int maxBatchSize;
        
        public LockingHandler(String preStatement, String postStatement, int batchSize) {
            this.preStatement = preStatement;
            this.postStatement = postStatement;
            this.maxBatchSize = batchSize;
        }
        
        protected abstract T createHandle(UUID id);

        public void lock(IRdbRepositoryDataMediator txMediator, Collection<T> handles, Collection<T> locksReceived) throws TeamRepositoryException {
            if (handles == null || handles.isEmpty()) {
                return;
            }
            
            // Example: five handles with a batch size of 2 are locked as sublists of 2, 2 and 1.
            if (handles.size() > maxBatchSize) {
                List<T> list = new ArrayList <T>(handles);
                for (int i = 0; i < handles.size(); i += maxBatchSize) {
                    if (i + maxBatchSize < handles.size()) {
                        lockBatch(txMediator, list.subList(i, i+maxBatchSize), locksReceived);
                    } else {
                        lockBatch(txMediator, list.subList(i, list.size()), locksReceived);
                    }
                }
            } else {                
                lockBatch(txMediator, handles, locksReceived);
            }
        }
        
        private void lockBatch(IRdbRepositoryDataMediator txMediator, Collection<T> handles, Collection<T> locksReceived) throws TeamRepositoryException {
            StringBuilder stmtQuery = new StringBuilder(preStatement);
            // Builds one placeholder per handle; the ids are bound as parameters below.
            stmtQuery.append("(?"); //$NON-NLS-1$
            for (int i = 1; i < handles.size(); i++) {
                stmtQuery.append(", ?");  //$NON-NLS-1$
            }
            stmtQuery.append(")"); //$NON-NLS-1$
            stmtQuery.append(postStatement);

            PreparedStatement stmt;
            try {
                Connection conn = txMediator.getTxConnection();
                stmt = conn.prepareStatement(stmtQuery.toString());
                try {
                    int i1 = 1;
                    for (IItemHandle handle : handles) {
                        stmt.setString(i1++, handle.getItemId().getUuidValue());
                    }            
                    ResultSet rs = stmt.executeQuery();
                    try {
                        while (rs.next()) {
                            String id = rs.getString(1);                    

                            // Only rows the database actually returned are recorded as locked;
                            // missing ids are left for lockAndVerify to retry.
                            lockedItems.add(id);
                            
                            if (locksReceived != null) {
                                locksReceived.add(createHandle(UUID.valueOf(id)));
                            }
                        }
                        rs.close();
                        rs = null;
                    } finally {
                        if (rs != null) {
                            try {
                                rs.close();
                            } catch (SQLException sqle) {
                                serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), sqle);
                            }
                        }
                    }
                    stmt.close();
                    stmt = null;
                } finally {
                    if (stmt != null) {
                        try {
                            stmt.close();
                        } catch (SQLException sqle) {
                            serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), sqle);
                        }
                    }
                }    
            } catch (SQLException ex) {
                // On failure the message includes the query text and the ids of the batch;
                // retryable failures become LockTimeoutException.
                serviceCalled.getLog().error(LogMessageUtil.getSQLEMessage(), ex);
                stmtQuery.append("\" parameters ["); //$NON-NLS-1$
                boolean first = true;
                for (IItemHandle handle : handles) {
                    String id = handle.getItemId().getUuidValue();        	                

                    if (first) {
                        first = false;
                    } else {
                        stmtQuery.append(", "); //$NON-NLS-1$
                    }
                    stmtQuery.append(id);
                }
                stmtQuery.append("]"); //$NON-NLS-1$
                InternalRepositoryException ex1 = new InternalRepositoryException(new StringBuilder("Exception for query \"").append(stmtQuery.toString()).toString(), ex); //$NON-NLS-1$
                if (txMediator.getProvider().isRetryable(ex)) {
                    throw createLockTimeoutException(ex1);
                } else {
                    throw ex1;
                }
            }
        }
    }
    
    
    /**
     * Return true if the specified item has been modified in this transaction.
     * @param handle an item handle to test
     * @return true if the specified item has been modified in this transaction, false otherwise
     */
    public boolean isModifiedInTransaction(IItemHandle handle) {
        // True also for pending deletes, which appear as keys with null values.
        Map<UUID,? extends IItemHandle> modifications = getModifiedItems(handle.getItemType());
        
        // If modification map has not been allocated there have been no modifications
        if (modifications != null) {
            return modifications.containsKey(handle.getItemId());
        } else {
            return false;
        }
    }
    
    /**
     * Named after the service class and method of the current call and created once per context;
     * if that information cannot be read, the service log is used.
     */
    public Log getTraceLog() {
        if (traceLog == null) {
            try {
                String serviceClassName = TeamServiceContext.getCurrent().getTeamService().getServiceClass().getName();
                String method = TeamServiceContext.getCurrent().getMethod();
                String methodName = new StringBuilder(String.valueOf(serviceClassName)).append(".").append(method).toString(); //$NON-NLS-1$
                String logName = new StringBuilder("scm_trace.").append(methodName).toString(); //$NON-NLS-1$
                traceLog = LogFactory.getLog(logName);
            } catch (Throwable t) {
                // Implement safe defaults in case of issues trying to implement trace
                getLog().warn("Unable to create trace log", t); //$NON-NLS-1$
                traceLog = getLog();
            }
        }
        return traceLog;
    }
    
    /**
     * Trace output goes to the per-call trace log.
     */
    public void trace(String message) {
        getTraceLog().trace(message);
    }
    
    /**
     * Callers test this before building trace messages so the text is not built when tracing is
     * off.
     */
    public boolean isTraceEnabled() {
        return getTraceLog().isTraceEnabled();
    }

}
