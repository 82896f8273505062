/*
 * Declares the operations callers use to read and write SCM data: state selections of
 * configurations, cloning and combining configurations, history graph nodes, historic and basis
 * entries, migrated change history hashes, versionable identifiers and states, locks, suspended
 * sets and external links. Multi-row queries return ScmIterator or ScmPagedIterator, while smaller
 * results come back as List, Map, arrays or single items. Every method except mediator() declares
 * InternalRepositoryException or TeamRepositoryException, so callers must handle repository
 * failures. The nested Direction enum is the order or limit argument of the basis-entry iterator
 * queries.
 */
package com.ibm.team.scm.service.internal;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IStreamLockReport;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.SuspendedHandle;
import com.ibm.team.scm.common.internal.dto.ChangeSetSearchCriteria;
import com.ibm.team.scm.common.internal.dto.WorkspaceComponentPair;
import com.ibm.team.scm.common.internal.dto2.WorkspaceComponentState;
import com.ibm.team.scm.common.providers.LinkProvider;
import com.ibm.team.scm.service.internal.compare.BaselineWrapper;
import com.ibm.team.scm.service.internal.db.metadata.PendingChangesCollector;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricBasisEntry;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry.OperationKind;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntryQueryParms;
import com.ibm.team.scm.service.internal.db.metadata.history.HistoryMigrationMediator.MigrationInfo;
import com.ibm.team.scm.service.internal.replication.OslcLinkDescription;
import com.ibm.team.scm.service.internal.utils.Merger.ScmIterator;
import com.ibm.team.scm.service.internal.utils.Merger.ScmIteratorProvider;
import com.ibm.team.scm.service.internal.utils.Merger.ScmPagedIterator;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedSet;

public interface IScmDataMediator {

	/**
	 * Gives access to the general repository data mediator; the only member here that declares no
	 * exception.
	 */
	IRepositoryDataMediator mediator();

	/**
	 * Each retrieveStateSelections method takes the configurations to search and narrows the
	 * result differently: all selections, those for given versionables, those matching a String
	 * name, those matching a SearchPattern, those for items without a parent, or those for
	 * children of given versionables.
	 */
	List<StateSelection> retrieveAllStateSelections(Collection<? extends ConfigurationHandle> configurations) throws InternalRepositoryException;

	List<StateSelection> retrieveStateSelectionsForItems(Collection<? extends ConfigurationHandle> configurations, Collection<? extends IVersionableHandle> versionableHandles) throws InternalRepositoryException;

	List<StateSelection> retrieveStateSelectionsWhichMatchName(Collection<? extends ConfigurationHandle> configurations, String pattern) throws InternalRepositoryException;

	List<StateSelection> retrieveStateSelectionsWhichMatchNamePattern(Collection<? extends ConfigurationHandle> configurations, SearchPattern pattern) throws InternalRepositoryException;

	List<StateSelection> retrieveStateSelectionsForItemsWithoutParent(Collection<? extends ConfigurationHandle> configurations) throws InternalRepositoryException;

	List<StateSelection> retrieveStateSelectionsForChildrenOfItems(Collection<? extends ConfigurationHandle> configurations, Collection<? extends IVersionableHandle> versionableHandles) throws InternalRepositoryException;

	/**
	 * Writes a whole Configuration; the matching read below takes only its handle.
	 */
	void updateConfigurationPrimary(Configuration configuration) throws InternalRepositoryException;

	Configuration retrieveConfigurationPrimary(ConfigurationHandle configurationHandle) throws InternalRepositoryException;

	/**
	 * Applies three arrays to one configuration in a single call: selections to add, to remove and
	 * to update.
	 */
	void updateStateSelections(ConfigurationHandle configurationHandle, StateSelection[] selectionsToAdd,
			StateSelection[] selectionsToRemove, StateSelection[] selectionsToUpdate) throws InternalRepositoryException;
	
	/**
	 * Full copy from source to target, given a long now value; the changed-only variant below also
	 * takes the original target and returns a long.
	 */
	void cloneAllStateSelections(ConfigurationHandle source, ConfigurationHandle target, long now) throws InternalRepositoryException;

	long cloneChangedStateSelections(ConfigurationHandle source, ConfigurationHandle target, ConfigurationHandle originalTarget) throws InternalRepositoryException;

	long computeNumSelectionsInCombination(ConfigurationHandle source, ConfigurationHandle target, boolean onlyIfDiff) throws InternalRepositoryException;

	long computeNumChangedSelectionsInOverridesForClone(ConfigurationHandle configuration, ConfigurationHandle containerConfiguration) throws InternalRepositoryException;

	/**
	 * Two overloads combine configuration into applyToConfiguration; the longer one also receives
	 * a conflictCopyConfig handle.
	 */
	long combineConfigurations(ConfigurationHandle configuration, ConfigurationHandle applyToConfiguration) throws InternalRepositoryException;

	long combineConfigurations(ConfigurationHandle configuration, ConfigurationHandle applyToConfiguration, ConfigurationHandle conflictCopyConfig) throws InternalRepositoryException;

	void clearAllStateSelections(ConfigurationHandle configHandle) throws InternalRepositoryException;

	/**
	 * Looks up the Configuration for a graph node identified by its String id.
	 */
	Configuration getConfigForHistoryGraphNode(String graphNodeId) throws TeamRepositoryException;
    
	/**
	 * Paged result of graph nodes for versionables within one component, given as a String id.
	 */
	ScmPagedIterator<HistoryGraphNode> retrieveGraphNodesAffectingVersionables(String componentId, IVersionableHandle[] versionables)
			throws TeamRepositoryException;

	/**
	 * Two parallel lookups from a list of change set handles: one for open change sets and one for
	 * closed ones.
	 */
	List<HistoryGraphNode> retrieveGraphNodesReferencingChangeSets(List<IChangeSetHandle> changeSets)
			throws InternalRepositoryException, TeamRepositoryException;

	List<HistoryGraphNode> retrieveGraphNodesReferencingClosedChangeSets(List<IChangeSetHandle> changeSets)
			throws InternalRepositoryException, TeamRepositoryException;

	/**
	 * Returns a list of references to all items in this snapshot or that were deleted in 
	 * the latest version prior to this snapshot.
	 */
	LatestStateForAllItemsInResult retrieveLatestStateForAllItemsIn(String componentId,
			boolean onlyUpTo) throws TeamRepositoryException;
	
	/**
	 * Graph node reads by related node ref strings, by a list of node id strings, or by a single
	 * UUID; saveHistoryGraphNode writes one node back.
	 */
	List<HistoryGraphNode> getExistingGraphNodes(Collection<String> relatedNodeRefs)
			throws TeamRepositoryException;

	List<HistoryGraphNode> fetchHistoryGraphNode(List<String> nodes)
			throws TeamRepositoryException;

	HistoryGraphNode fetchHistoryGraphNode(UUID id) throws TeamRepositoryException;

	void saveHistoryGraphNode(HistoryGraphNode graphNode) throws TeamRepositoryException;

	/**
	 * Historic entry iterators, driven either by HistoricEntryQueryParms or by a workspace
	 * component state.
	 */
	ScmIterator<HistoricEntry> getHistoricEntryIterator(HistoricEntryQueryParms queryParms) throws TeamRepositoryException;

	ScmIterator<HistoricEntry> getWorkspaceHistoricEntries(HistoricEntryQueryParms parms) throws TeamRepositoryException;

	ScmIterator<HistoricEntry> getOperationEntries(WorkspaceComponentState pair) throws TeamRepositoryException;

	/**
	 * Returns a single Entry pairing a Long with a String, found by starting from the source node
	 * within the given component entry.
	 */
	Entry<Long, String> findFirstEntryFromNode(ComponentEntry componentEntry, HistoryGraphNode source) throws TeamRepositoryException;

	/**
	 * Find all the historic entries that have a given baseline ID
	 * @param baselineId the baseline to find
	 * @param componentId the component the baseline is for
	 * @return an iterator over the entries
	 */
	ScmIterator<HistoricBasisEntry> getHistoricEntryWithBasisHashIterator(UUID baselineId, UUID componentId, long direction, Direction order, int maxResults)
			throws TeamRepositoryException;

	/**
	 * Basis-hash iterators: each combines a Direction with a version limit, and some also take a
	 * maximum result count.
	 */
	ScmIterator<HistoricBasisEntry> getBaselineFlowIterator(UUID[] workspaceBasis, long versionNumber, Direction limitDirection, int maxResults)
			throws TeamRepositoryException;

	ScmIterator<HistoricBasisEntry> getHistoricEntriesWithBasisHash(UUID[] componentId, UUID basisId,
			Set<String> selectedStates, Direction limitDirection, long limitVersion)
			throws TeamRepositoryException;

	/**
	 * Only this basis query takes an ignoreMissing flag alongside its version limit and direction.
	 */
	ScmIterator<HistoricEntry> getHistoricBasisIterator(UUID basisId, UUID componentId, long limitVersion, Direction limitDirection, boolean ignoreMissing)
			throws TeamRepositoryException;

	/**
	 * Iterator for one workspace, given by its UUID.
	 */
	ScmIterator<HistoricEntry> getRemovedComponentsIterator(UUID workspaceId) throws TeamRepositoryException;

	/**
	 * Single entry located by component, baseline and versionable state UUIDs.
	 */
	HistoricEntry getHistoricEntryForBaseline(UUID componentId, UUID baselineId, UUID versionableState)
			throws TeamRepositoryException;

	/**
	 * Returns entries grouped by graph node id, each group a SortedSet, for one workspace
	 * component pair, with a list of OperationKind values passed as ignoreOps.
	 */
	Map<String, SortedSet<HistoricEntry>> fetchHistoricEntries(List<String> graphNodeIds, WorkspaceComponentPair pair, List<OperationKind> ignoreOps) throws TeamRepositoryException;

	/**
	 * Single-entry fetches keyed by component UUID, a state UUID and a long version; one takes a
	 * state, the other a basis state.
	 */
	HistoricEntry fetchHistoricEntry(UUID componentId, UUID stateId, long version) throws TeamRepositoryException;

	HistoricEntry fetchHistoricBasisEntry(UUID componentId, UUID basisState, long version) throws TeamRepositoryException;

	/**
	 * Iterators keyed by a String: graph nodes for a key, baselines for a component.
	 */
	ScmIterator<HistoryGraphNode> getHistoryGraphNodeIterator(String key) throws TeamRepositoryException;

	ScmIterator<BaselineWrapper> getBaselineIterator(String component) throws TeamRepositoryException;

	void saveHistoricEntry(HistoricEntry entry) throws TeamRepositoryException;

	/**
	 * Migrated history hash lookups: by change set UUID, by MigrationInfo with a
	 * ChangeHistoryHandle default, and in bulk as a map keyed by UUID.
	 */
	String getMigratedHistoryHash(UUID changeSetId) throws TeamRepositoryException;
	
	String getMigratedHistoryHash(MigrationInfo migrationInfo, ChangeHistoryHandle defaultValueCHH)
			throws TeamRepositoryException;

	Map<UUID, String> getMigratedHistoryHashes(List<ChangeHistoryHandle> missingChangeSets)
			throws TeamRepositoryException;

	/**
	 * Bulk read returning, for each change history UUID, a list of String to ChangeHistoryEntry
	 * pairs.
	 */
	Map<UUID, List<Entry<String, ChangeHistoryEntry>>> getMigratedChangeHistoryEntries(
			Set<UUID> changeHistoryIds) throws TeamRepositoryException;

	/**
	 * One VersionableQueryRecord per requested UUID, returned as an array.
	 */
	VersionableQueryRecord[] getQueryRecords(UUID[] uuids) throws TeamRepositoryException;
	
	/**
	 * Order and limit direction shared by the basis-entry iterator queries.
	 */
	public static enum Direction {
		ASCENDING,
		DESCENDING;
	}

	/**
	 * Lock search across lists of workspaces and components, filtered by contributor and an array
	 * of type UUIDs, capped by maxResults.
	 */
	ScmIterator<IStreamLockReport> findLocks(List<IWorkspaceHandle> workspaces, List<IComponentHandle> components, IContributorHandle contributor, UUID[] types, int maxResults)
			throws TeamRepositoryException;

	/**
	 * Selections of one configuration restricted to locked items.
	 */
	List<StateSelection> retrieveStateSelectionsForLockedItems(ConfigurationHandle selectionHandle)
			throws InternalRepositoryException;

	/**
	 * Maps each state UUID to its components, using a collector of pending change set handles.
	 */
	Map<UUID, Collection<IComponentHandle>> getComponentsForStates(Collection<IVersionableHandle> items, PendingChangesCollector<IChangeSetHandle> pendingChanges)
			throws TeamRepositoryException;

	/**
	 * Suspended handles for one owner, read with a collector of suspended handles.
	 */
	List<SuspendedHandle> getSuspendedSet(IContributorHandle owner, PendingChangesCollector<SuspendedHandle> suspended) throws TeamRepositoryException;

	/**
	 * Reports whether the given progress monitor has been deleted.
	 */
	boolean isProgressMonitorDeleted(IRepositoryProgressMonitor waiter) throws TeamRepositoryException;

	/**
	 * Change set search driven by criteria and a provider of graph node iterators, capped by
	 * maxResults.
	 */
	ScmIterator<IChangeSetHandle> findChangeSets(ChangeSetSearchCriteria criteria, ScmIteratorProvider<HistoryGraphNode> entryIterator, int maxResults)
			throws InternalRepositoryException;

	/**
	 * Assign a versionable name 
	 * @param versionableId the versionable to assign the state to
	 * @param componentId the component that the versionable lives in
	 * @param identifier the path name for the versionable
	 * @param stateId the state to assign
	 */
	void assignVersionIdentifier(UUID versionableId, UUID componentId, String identifier, UUID stateId, boolean changeSetDeletable, boolean ignoreContent)
			throws TeamRepositoryException;

	/**
	 * Single state for one versionable at a path, versus all states at that path as an array.
	 */
	UUID getState(UUID componentId, String path, UUID versionableId) throws TeamRepositoryException;
	
	UUID[] getStates(UUID componentId, String path) throws TeamRepositoryException;

	/**
	 * Identifier lookup for one versionable or, in the next method, for an array of them.
	 */
	IVersionableIdentifier getVersionableIdentifier(UUID versionableId) throws TeamRepositoryException;
	IVersionableIdentifier[] getVersionableIdentifiers(UUID[] versionableIds) throws TeamRepositoryException;

	/**
	 * Returns an int version number for one versionable within one component.
	 */
	int getLargestVersionNumber(UUID versionableId, UUID componentId) throws TeamRepositoryException;
	
	/**
	 * Stores an OSLC link description using the given link provider and item service.
	 */
	void saveExternalLink(OslcLinkDescription link, LinkProvider provider, IRepositoryItemService itemService) throws TeamRepositoryException;

	/**
	 * Maps component UUIDs to HistoricEntry values for the given components of one workspace at
	 * repoVersion.
	 */
	Map<UUID, HistoricEntry> getComponentsInWorkspace(UUID workspaceId, long repoVersion, UUID[] componentIds) throws TeamRepositoryException;

}
