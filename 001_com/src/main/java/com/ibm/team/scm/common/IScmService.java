package com.ibm.team.scm.common;

import com.ibm.team.links.common.ILink;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.dto.IAcceptCombinedUpdateReport;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IChangeSetLinkSummary;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.IComponentizedAncestorList;
import com.ibm.team.scm.common.dto.IConsolidatedChangeSetsPathReport;
import com.ibm.team.scm.common.dto.IConsolidatedChangesReport;
import com.ibm.team.scm.common.dto.ICurrentPatchOperationDescriptor;
import com.ibm.team.scm.common.dto.ICustomAttributeList;
import com.ibm.team.scm.common.dto.IGenericAttributes;
import com.ibm.team.scm.common.dto.IHistoryReferenceDescription;
import com.ibm.team.scm.common.dto.INewWorkspaceConfigurationData;
import com.ibm.team.scm.common.dto.IPagedFetchDescriptor;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.ISiloedVersionablePath;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.CurrentFlows;
import com.ibm.team.scm.common.internal.HistoricBasis;
import com.ibm.team.scm.common.internal.dto.BaselinesInHistoryResult;
import com.ibm.team.scm.common.internal.dto.ComponentChangeSetsPair;
import com.ibm.team.scm.common.internal.dto.ComponentizedFetchParameter;
import com.ibm.team.scm.common.internal.dto.ComponentizedFetchResult;
import com.ibm.team.scm.common.internal.dto.ComponentizedFolderEntryReport;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshParameter;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshResult;
import com.ibm.team.scm.common.internal.dto.CreateLinksResult;
import com.ibm.team.scm.common.internal.dto.CustomVisibility;
import com.ibm.team.scm.common.internal.dto.EraDescriptor;
import com.ibm.team.scm.common.internal.dto.ExternalLinkEntries;
import com.ibm.team.scm.common.internal.dto.ExternalLinkEntry;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.GapDescription;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.LockParameter;
import com.ibm.team.scm.common.internal.dto.MergedBaselinePositionMarker;
import com.ibm.team.scm.common.internal.dto.MergedBaselineResult;
import com.ibm.team.scm.common.internal.dto.PastComponent;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto.SiloedWorkspaceOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.TransferChangeSetsResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceOperationResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.dto2.IncomingLinkDTO;
import com.ibm.team.scm.common.internal.dto2.LineDelimiterHandling;
import com.ibm.team.scm.common.internal.dto2.RelatedArtifactsDTO;

/**
 * Represents operations on SCM data
 */
public interface IScmService {

	/**
	 * Maximum number of current state descriptors that should be passed in a single invocation to
	 * {@link #fetchState(IVersionableHandle, String[], IRepositoryProgressMonitorHandle)}
	 */
	public static final int MAX_FETCHED_CURRENTS_PER_REQUEST = 1024;

	/**
	 * Maximum number of past state descriptors that should be passed in a single invocation to
	 * {@link #fetchStates(IVersionableHandle[], String[], IRepositoryProgressMonitorHandle)}
	 */
	public static final int MAX_FETCHED_STATES_PER_REQUEST = 2048;

	/**
	 * Absolute maximum file search results that can be fetched in a single call to 
	 * {@link #searchWorkspaceForFileByNamePattern(IWorkspaceHandle, IComponentHandle[], String, boolean, int, ISynchronizationTimes[], IRepositoryProgressMonitorHandle)}
	 */
	public static final int FILE_SEARCH_MAX_RESULT_SIZE = 2048;
	
	/**
	 * Used as a property selector to indicate all fields in the requested entities.
	 */
	public static final String[] COMPLETE = null;

	/**
	 * No-op owner, used to explicitly set the owner to null.
	 */
	public static final IAuditableHandle NOOP_OWNER = null;

	/**
	 * The default/initial visibility for various repository entities.
	 */
	public static final IReadScope DEFAULT_VISIBILITY = null;
	
	/** Refresh parameter for the workspace refresh computing routines. */
	public static final WorkspaceRefreshParameter DELTA_PER_INVOCATION = null;

	/** Refresh parameter for the contributor refresh computing routines. */
	public static final ContributorRefreshParameter CONTRIBUTOR_DELTA_PER_INVOCATION = null;
	
	/**
	 * History reference used to compare with the previous state for providing the diff
	 */
	public static final IHistoryReference COMPARE_WITH_PREVIOUS_STATE = null;	
	
	/** Use this option to indicate that outgoing links should be returned by #getLinksInternal */
	public static final String LINK_OPTION_FETCH_OUTGOING_LINKS = "FETCH_OUTGOING_LINKS"; //$NON-NLS-1$

	/** Use this option to indicate that incoming links should be returned by #getLinksInternal */
	public static final String LINK_OPTION_FETCH_INCOMING_LINKS = "FETCH_INCOMING_LINKS"; //$NON-NLS-1$	

	/**
	 * Lists both link directions, outgoing first. getLinksInternal's documentation names this
	 * array as an example of a valid options value. Its options must not be null or empty.
	 */
	public static final String[] LINK_FETCH_OPTIONS = { LINK_OPTION_FETCH_OUTGOING_LINKS,
														LINK_OPTION_FETCH_INCOMING_LINKS };
	
	/**
	 * This is a one-element options array for getLinksInternal. It is the replacement the
	 * deprecation note on getLinks points to.
	 */
	public static final String[] FETCH_OUTGOING_LINKS_ONLY = { LINK_OPTION_FETCH_OUTGOING_LINKS };
	
	/**
	 * This is a one-element options array for getLinksInternal that asks only for incoming links.
	 */
	public static final String[] FETCH_INCOMING_LINKS_ONLY = { LINK_OPTION_FETCH_INCOMING_LINKS };
	
	/**
	 * Holds the same two options as LINK_FETCH_OPTIONS, but with incoming listed first. Keep this
	 * in mind if any caller relies on element order rather than membership.
	 */
	public static final String[] FETCH_LINKS_IN_BOTH_DIRCTIONS = {
																	LINK_OPTION_FETCH_INCOMING_LINKS,
																	LINK_OPTION_FETCH_OUTGOING_LINKS };

	/**
	 * @param name The new name
	 * @param project The Project to associate the component with, or null
	 * @return new component
	 */
	public IComponent createComponent(String name, IAuditableHandle project, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

	
	/** Set a new name for the component */
	public IComponent renameComponent(IComponentHandle component, String name, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/** Set the component's owner. */
	@Deprecated
	public IComponent setComponentOwner(IComponentHandle component, IAuditableHandle owner, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/** Set the component's visibility. */
	@Deprecated
	public IComponent setComponentVisibility(IComponentHandle component, CustomVisibility authorizee, IAuditableHandle owner, ISynchronizationTimes[] queryTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Creates a workspace with no flow targets, unlike createWorkspace, which takes a source
	 * workspace and repository.
	 */
	public IWorkspaceHandle createWorkspaceWithoutFlows(IContributorHandle user, String name, String summary, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * suppress and source are both workspace handles of the same type, so swapping them compiles.
	 * loggedIntoRepo and sourceRepo describe where the call runs and where the source lives.
	 */
	public WorkspaceRefreshResult createWorkspace(IContributorHandle user, String name, String summary,
										IWorkspaceHandle suppress,
										RemoteRepoDescriptor loggedIntoRepo, 
										IWorkspaceHandle source, 
										RemoteRepoDescriptor sourceRepo, 
										ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Seeds the new workspace from a history reference instead of a workspace.
	 */
	public WorkspaceRefreshResult createWorkspaceFromHistory(IContributorHandle user, String name, String summary,
			RemoteRepoDescriptor loggedIntoRepo,
			IHistoryReference source,
			ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * This is the only create variant without previous sync times.
	 */
	public WorkspaceRefreshResult createWorkspaceFromBaselineSet(IContributorHandle user, String name, String summary,
			IBaselineSetHandle source, 
			IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;

	/**
	 * Owned by a process area rather than a contributor, unlike the workspace creators.
	 */
	public WorkspaceRefreshResult createStream(IProcessAreaHandle processArea, String name, String summary,
											ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Sync times are passed so the deletion is checked against what the caller last observed.
	 */
	public void deleteWorkspace(IWorkspaceHandle workspace, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Takes both a stream and a workspace handle. The returned baseline set is the backup made
	 * before the stream is deleted.
	 */
	public IBaselineSet backupAndDeleteStream(IWorkspaceHandle stream, IWorkspaceHandle workspace, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Owner is given as an auditable project handle. The source may live in another repository,
	 * described by sourceRepo.
	 */
	public WorkspaceRefreshResult copyWorkspace(IAuditableHandle project, IWorkspaceHandle source, RemoteRepoDescriptor sourceRepo, String name, String summary, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/** Return the summary information for the workspace's current components (e.g. process area, current change set) */
	public IComponentStateSummary[] getWorkspaceComponentStateSummaries(IWorkspaceHandle workspace, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * This is the single-component form of getWorkspaceComponentStateSummaries.
	 */
	public IComponentStateSummary getWorkspaceComponentStateSummary(IWorkspaceHandle workspace, IComponentHandle component, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * autoMakeCurrent controls whether the new change set becomes current. The refresh parameter
	 * governs what workspace delta comes back.
	 */
	public WorkspaceItemResult createChangeSet(IWorkspaceHandle workspace, IComponentHandle component, String description, boolean autoMakeCurrent, WorkspaceRefreshParameter refreshParameter, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Reports conflicts for the whole workspace with no component filter.
	 */
	public IUpdateReport conflictReport(IWorkspaceHandle workspace, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;

	/**
	 * Retrieves the computed state and properties of the versionable.
	 * 
	 * @param propertiesToFetch Namespace-prefixed property names to be included in the output.  If this array is null or empty, the resulting versionable will
	 * 			contain only state.  To retrieve everything, use the constant COMPLETE.
	 * @return <code>null</code> iff. the versionable is not visible or does not exist.
	 */
	public IVersionable fetchState(IVersionableHandle current, String[] propertiesToFetch, IRepositoryProgressMonitorHandle monitor) 
		throws TeamRepositoryException;
	
	/**
	 * @param current See fetchState(IVersionableHandle, String[], IRepositoryProgressMonitorHandle)
	 * The length of this array should not be greater than MAX_FETCHED_CURRENTS_PER_REQUEST.
	 * @return Each element of the result array will be null if the versionable does not exist or is not visible.
	 */
	public IVersionable[] fetchStates(IVersionableHandle[] current, String[] propertiesToFetch, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;	
	
	/** Returns the list of active (or orphaned) change sets in the current workspace */
	public IChangeSetHandle[] activeChangeSets(IWorkspaceHandle workspace, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;

	/** same as activeChangeSets() but includes components to which the change sets belong. */	
	public ComponentChangeSetsPair[] activeChangeSetsByComponent(IWorkspaceHandle workspace, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
	throws TeamRepositoryException;
	
	/**
	 * autoGenerateComment lets change sets be closed without a caller-supplied comment.
	 */
	public WorkspaceItemListResult closeChangeSets(IWorkspaceHandle workspace, IChangeSetHandle[] changeSets, boolean autoGenerateComment, WorkspaceRefreshParameter refreshParameter, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;

	/**
	 * forkWorkspace is a plain boolean placed before the change set array.
	 */
	public WorkspaceUpdateReportResult discardChangeSets(IWorkspaceHandle workspace, boolean forkWorkspace, IChangeSetHandle[] changeSets, WorkspaceRefreshParameter refreshParameter, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;

	/** Sets the comment for a change set.  This is performed directly within the context of the history repo. */
	public IChangeSet setComment(IChangeSetHandle changeSet, String comment, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	
	/** Sets the name for a baseline. */
	public IBaseline setBaselineName(IBaselineHandle baseline, String name, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	
	/** Sets the comment for a baseline. */
	public IBaseline setBaselineComment(IBaselineHandle baseline, String comment, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor) 
		throws TeamRepositoryException;
	
	
	/** Sets the name for a baseline set. */
	public IBaselineSet setBaselineSetName(IBaselineSetHandle baselineSet, String name, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	
	/** Sets the comment for a baseline set. */
	public IBaselineSet setBaselineSetComment(IBaselineSetHandle baselineSet, String comment, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor) 
		throws TeamRepositoryException;
	
	
	/**
	 * Sets the custom attributes for a baseline.
	 * @param attributesToChange
	 *   map of names and values for custom attributes
	 * @param attributesToRemove
	 *   names of the custom attributes to remove
	 * @throws TeamRepositoryException
	 */
	public IBaseline setBaselineCustomAttributes(IBaselineHandle baseline, IGenericAttributes attributesToChange, 
			String[] attributesToRemove, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;

	
	/**
	 * Sets the custom attributes for a baseline set.
	 * @param attributesToChange
	 *   map of names and values for custom attributes
	 * @param attributesToRemove
	 *   names of the custom attributes to remove
	 * @throws TeamRepositoryException
	 */
	public IBaselineSet setBaselineSetCustomAttributes(IBaselineSetHandle baselineSet, IGenericAttributes attributesToChange, 
			String[] attributesToRemove, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
		
	
	
	/** Returns the list of [subset of] change sets associated with the workspace, regardless of their state or owner */
	public IChangeSetHandle[] changeSetsInWorkspace(IWorkspaceHandle workspace, IChangeSetHandle[] subset, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/** Returns the list of [subset of] change sets associated with the baseline, or null if the AuthInfo does not have access to the Src repo. */
	public IChangeSetHandle[] changeSetsInBaseline(IBaselineHandle baseline, IChangeSetHandle[] subset, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;

	/** 
	 * Compares history from each argument, returning change sets or baselines that the source represents but the target does not.
	 * @param source
	 * @param target Use null to fetch all available contents from the source.
	 * @param historyRepo
	 * @param maxResults The maximum number of baselines or change sets to fetch.
	 * @param components 
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
	public IChangeHistorySyncReport compareHistories(IHistoryReference source, IHistoryReference target, RemoteRepoDescriptor historyRepo, int maxResults, IComponentHandle[] components, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;

	/**
	 * Workspace variant of compareHistories. maxResults and components have the same roles there.
	 */
	public IChangeHistorySyncReport compareWorkspaces(IWorkspaceHandle source, IWorkspaceHandle target, RemoteRepoDescriptor loggedIntoRepo, int maxResults, IComponentHandle[] components, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/** 
	 * Compares history from each argument, returning change sets or baselines that the source represents but the target does not.
	 * @param source
	 * @param target Use null to fetch all available contents from the source.
	 * @param components
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
	public IChangeHistorySyncReport compareBaselineSets(IBaselineSetHandle source, IBaselineSetHandle target, IComponentHandle[] components, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;

	/**
	 * Applies a batch of commit parameters in one call and returns a single update report.
	 */
	public WorkspaceUpdateReportResult batchCommit(IWorkspaceHandle workspace, ICommitParameter[] changes, WorkspaceRefreshParameter refreshParameter, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/** Move versionables among change sets within the same component.  No workspace conflicts should be generated */ 
	public WorkspaceItemListResult relocateChanges(IWorkspaceHandle workspace, IChangeSetHandle[] originalChangeSets, IVersionableHandle[] versionables, IChangeSetHandle[] newChangeSets, WorkspaceRefreshParameter refreshParameter, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/** Move folders with their history from an original component to a target component */
	public WorkspaceUpdateReportResult moveFoldersWithHistory(
			IWorkspaceHandle workspace, 
			IComponentHandle originalComponentHandle, 
			IComponentHandle targetComponentHandle, 
			IFolderHandle[] originalFolders, 
			IFolderHandle[] targetParents, 
			String originalName, 
			String targetName, 
			WorkspaceRefreshParameter refreshParameter, 
			ISynchronizationTimes[] previousSyncTimes, 
			IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/** Move versionables with their history from an original component to a target component */
	public WorkspaceUpdateReportResult moveVersionablesWithHistory(
			IWorkspaceHandle workspace, 
			IComponentHandle originalComponentHandle, 
			IComponentHandle targetComponentHandle, 
			IVersionableHandle[] originalVersionables, 
			IFolderHandle[] targetParents, 
			String originalName, 
			String targetName, 
			WorkspaceRefreshParameter refreshParameter, 
			ISynchronizationTimes[] previousSyncTimes, 
			IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	
	/** Return the list of incoming/outgoing activity required to advance the workspace state by accepting the given outgoing baselines and change sets */ 
	public WorkspaceUpdateReportResult acceptCombined(IWorkspaceHandle target, int mode, IWorkspaceHandle srcWorkspace, RemoteRepoDescriptor loggedIntoRepo, IBaselineHandle[] baselines, IChangeSetHandle[] changes, WorkspaceRefreshParameter refreshParameter, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;

	/**
	 * The change sets precede loggedIntoRepo here, which is the reverse of acceptCombined's
	 * argument order.
	 */
	public WorkspaceUpdateReportResult accept(IWorkspaceHandle target, int mode, IChangeSetHandle[] changes, RemoteRepoDescriptor loggedIntoRepo, WorkspaceRefreshParameter refreshParameter, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;

	/**
	 * suspended lists change sets previously removed by suspend. contentSelectionMode is an int
	 * mode, like accept's mode.
	 */
	public WorkspaceUpdateReportResult resume(IWorkspaceHandle target, int contentSelectionMode, IChangeSetHandle[] suspended, WorkspaceRefreshParameter refreshParameter, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/** 
	 * Apply to a target workspace the operations to walk its incoming branch forward to the source advised by the application
	 * @param source
	 * @param loggedIntoRepo
	 * @param target
	 * @param baselines
	 * @param changes
	 * @param myRefreshParameter
	 * @param sourceRefreshParameter
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
	@UpdatesTeamAdvisorView
	public IObjectsResponse deliverCombined(IWorkspaceHandle source, RemoteRepoDescriptor loggedIntoRepo, IWorkspaceHandle target, IBaselineHandle[] baselines, IChangeSetHandle[] changes, WorkspaceRefreshParameter myRefreshParameter, WorkspaceRefreshParameter sourceRefreshParameter, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;

	/**
	 * Has the same parameters as deliverCombined plus contentSelectionMode, which sits right after
	 * source. Swapping the int's position would not compile, but passing a mode meant for the
	 * wrong call would.
	 */
	@UpdatesTeamAdvisorView
	public IObjectsResponse deliverCombined2(IWorkspaceHandle source, int contentSelectionMode, RemoteRepoDescriptor loggedIntoRepo, IWorkspaceHandle target, IBaselineHandle[] baselines, IChangeSetHandle[] changes, WorkspaceRefreshParameter myRefreshParameter, WorkspaceRefreshParameter sourceRefreshParameter, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
		
	/**
	 * Snapshots a single component. createMultipleBaselines is the multi-component form.
	 */
	public WorkspaceItemListResult createBaseline(IWorkspaceHandle workspace, IComponentHandle component, String name, String comment, WorkspaceRefreshParameter refreshParameter, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException;
	
	/** 
	 * Merge the state in this workspace with that of another, and snapshot it into a new baseline.
	 * This operation will not be trusted if the local workspace currently has any pending changes.  Otherwise it should automatically compute the merged state.
	 * The baselines returned should be in similar order as the components specified
	 */ 
	public WorkspaceItemListResult createMultipleBaselines(IWorkspaceHandle srcWorkspace, IComponentHandle[] components, String name, String comment, WorkspaceRefreshParameter refreshParameter, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/** 
	 * Merge the state in this workspace with that of another, and snapshot it into a baseline set
	 * of the process-area config that matches the source workspace. This operation will not be
	 * trusted if the local workspace currently has any pending changes. Otherwise it will
	 * automatically compute the merged state.
	 * 
	 * @param policyForExistingBaseliens
	 *            0 - if there are any baselines in the baseline set that corresponds to this
	 *            configuration, a new baseline will be appended to the baseline set.
	 * 			  1 - baseline contributions to existing baselines in the baseline set will be replaced.
	 * 
	 * Note that the resulting baseline set will have identical configuration to the workspace from which it was created.
	 */ 
	public WorkspaceItemListResult createBaselineSet2(IWorkspaceHandle srcWorkspace, IComponentHandle[] componentsToSnapshot, String name, String comment, int policyForExistingBaseliens, WorkspaceRefreshParameter refreshParameter, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException;
	
	/** 
	 * Associate a baseline with the baseline set.
	 * 
	 * Errors: No access to source or target repo for the baseline; invalid baseline set or not component-compatible with the baseline; no access to target repo
	 * 
	 * @throws TeamRepositoryException
	 */ 
	public void addBaselineSetAssociation(IBaselineSetHandle baselineSet, IItemHandle baseline, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException; 
	
	
	/** 
	 * Disassociate a baseline from the baseline set.
	 * @return true if the baseline set contained the contribution from the baseline
	 * @throws TeamRepositoryException
	 */ 
	public boolean removeBaselineSetAssociation(IBaselineSetHandle baselineSet, IItemHandle baseline, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException; 
	
	/** 
	 * Merge the state in this workspace with that of another, and snapshot it into a baseline set.
	 * This operation will not be trusted if the local workspace currently has any pending changes.  Otherwise it will automatically compute the merged state.
	 */ 
	@Deprecated
	public WorkspaceItemListResult createBaselineSet(IWorkspaceHandle srcWorkspace, IComponentHandle[] components, String name, String comment, boolean retainBaselines, WorkspaceRefreshParameter refreshParameter, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	
	/** 
	 * Get a list of all baseline sets that will be included when creating the specified workspace.
	 * The baseline sets returned are likely empty as they have no associations on them.
	 */
	@Deprecated
	public IBaselineSetHandle[] getBaselineSets(IWorkspaceHandle target, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	
	/**
	 * Adds a baseline set and its contributions to the workspace. Existing contributing components are not staged.
	 * Errors: Unknown source baseline set; it is not component-compatible with an existing baseline set; no access to repo;
	 */ 
	public IBaselineSet addBaselineSet(IWorkspaceHandle workspace, IBaselineSetHandle source, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/** Remove a baseline set from the workspace */
	public void removeBaselineSet(IWorkspaceHandle workspace, IBaselineSetHandle baselineSet, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;

	/** Returns true iff. the change history specified is available, false otherwise */
	public boolean isAvailable(ServiceHistoryProvider repoDesc, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Reads entries from the history the provider names. The sync times carry what the caller last
	 * saw.
	 */
	public ChangeHistoryEntry[] recentEntries(ServiceHistoryProvider provider, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Returns a handle to the history that precedes the one the provider names.
	 */
	public ChangeHistoryHandle previousHistory(ServiceHistoryProvider provider, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * createIfNecessary lets this call create the history descriptor as well as read it. Pass
	 * false for a pure lookup.
	 */
	public EraDescriptor getChangeHistoryDescriptor(ServiceHistoryProvider provider, boolean createIfNecessary, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	
	/**
	 * Compare the content of each baseline, effectively computing a diff between them.
	 * @param source
	 * @param target
	 * @param monitor
	 * @return List of changed, added and deleted <code>IVersionable</code>s and their paths.
	 * @throws TeamRepositoryException
	 */
	public IChangeHistorySyncReport compareBaselines(IBaselineHandle source, IBaselineHandle target, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/** 
	 * Compute the change sync report considering all available histories from the source that are not available by the target.
	 * @param source
	 * @param target
	 * @param historyRepo
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
	public IChangeHistorySyncReport compareChangeHistories(ServiceHistoryProvider source, ServiceHistoryProvider target, RemoteRepoDescriptor historyRepo, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * The properties array selects which fields are filled on the returned root folder. Like
	 * fetchState, COMPLETE may be the way to ask for every field.
	 */
	public IFolder configurationRootFolder(ServiceConfigurationProvider provider, String[] properties, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Use this handle-only variant when the folder's properties are not needed.
	 */
	public IFolderHandle configurationRootFolderHandle(ServiceConfigurationProvider provider, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Takes a batch of parent folders and returns an array of reports. Keep the two arrays aligned
	 * when reading results.
	 */
	public FolderEntryReport[] configurationChildEntriesMultiple(ServiceConfigurationProvider provider, IFolderHandle[] parent, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Fetches the given items in the provider's configuration. propertiesToFetch follows the same
	 * convention as fetchState.
	 */
	public IVersionable[] configurationFetch(ServiceConfigurationProvider provider, IVersionableHandle[] items, String[] propertiesToFetch, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Takes parallel arrays of providers and fetch parameters and returns componentized results.
	 * Both arrays should have matching shapes.
	 */
	public ComponentizedFetchResult[] configurationBatchFetch(ServiceConfigurationProvider[] providers, ComponentizedFetchParameter[] toFetch, String[] propertiesToFetch, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/** Returns the root child entries of each component in the workspace */
	public ComponentizedFolderEntryReport[] configurationBatchChildEntriesForRoot(IWorkspaceHandle workspace, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Returns one ancestor report per input versionable.
	 */
	public IAncestorReport[] configurationLocateAncestors(ServiceConfigurationProvider provider, IVersionableHandle[] versionables, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Resolves a path given as separate segments, starting under the family folder within the root
	 * configuration.
	 */
	public IVersionableHandle configurationResolvePath(ServiceConfigurationProvider root, IFolderHandle family, String[] path, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * @param maxResults Upper-bound on the number of change sets to return.
	 * @return The list of inclusive ancestral elements in order from child to parent.
	 */
	public ChangeHistoryEntry[] getHistoryForVersionable(ServiceHistoryProvider provider, IVersionableHandle version, int maxResults, boolean hierarchical, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Compares a live workspace against a fixed baseline. Argument order is left then right.
	 */
	public IChangeHistorySyncReport compareWorkspaceToBaseline(IWorkspaceHandle left, IBaselineHandle right, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/** 
	 * Suspends a set of current change sets from the workspace.  Note that all hunks
	 * belonging to a suspended change set must not have any content contributions from
	 * incoming change sets.
	 */
	public WorkspaceUpdateReportResult suspend(IWorkspaceHandle workspace, IChangeSetHandle[] selection, WorkspaceRefreshParameter refreshParameter, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/** Returns the set of change sets that are currently suspended in the current workspace */
	public IChangeSetHandle[] getSuspended(ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/** Removes a set of change sets belonging to the workspace from its suspended list */
	public ContributorRefreshResult removeSuspended(IChangeSetHandle[] selection, ContributorRefreshParameter refreshParameter, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
	throws TeamRepositoryException;
	
	/**
	 * added and removed carry the flow entry deltas. allContribs applies to the whole workspace,
	 * while componentContribs pairs by index with components.
	 */
	public IWorkspace setWorkspaceFlows(IWorkspaceHandle workspace, IFlowEntry[] added, IFlowEntry[] removed, CurrentFlows allContribs, IComponentHandle[] components, CurrentFlows[] componentContribs, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	 
	/** Sets the workspace's as well as all eponymous components' authorized participants */
	public IWorkspace setWorkspaceVisibility(IWorkspaceHandle workspace, CustomVisibility authorizees, IAuditableHandle author, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor) 
		throws TeamRepositoryException;
	
	
	/**
	 * Sets the owner and visibility for a workspace and all of it's eponymous components.
	 * @param workspace
	 * @param owner - the owner of the workspace and it's eponymous components.  Use {@link #NOOP_OWNER} to avoid changing the owner.
	 * @param visibility - the visibility of the workspace and it's eponymous components.  Use {@link #DEFAULT_VISIBILITY} to avoid changing the visibility.
	 * @param previousSyncTimes
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
	public IWorkspace setWorkspaceOwnerAndVisibility(IWorkspaceHandle workspace, IAuditableHandle owner, IReadScope visibility, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor) 
		throws TeamRepositoryException;
	
	/** 
	 * Get the current change set for a given component in a workspace.
	 * @param workspace
	 * @param component
	 * @param previousSyncTimes
	 * @param monitor
	 * @return The current change set for a given component in a workspace.
	 * @throws TeamRepositoryException
	 */
	public IChangeSetHandle getCurrentChangeSet(IWorkspaceHandle workspace, IComponentHandle component, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;

	/** 
	 * Sets the current change set for a workspace.  This may need to open a new change set, which will therefore be automatically associated with the source workspace. 
	 * @throws TeamRepositoryException
	 */
	public WorkspaceRefreshResult setCurrentChangeSet(IWorkspaceHandle workspace, IChangeSetHandle change, WorkspaceRefreshParameter refreshParameter, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;

	/** 
	 * Unsets the current change set for a given component in workspace.
	 * @param workspace
	 * @param component
	 * @param previousSyncTimes
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
	public WorkspaceRefreshResult unsetCurrentChangeSet(IWorkspaceHandle workspace, IComponentHandle component, WorkspaceRefreshParameter refreshParameter, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/** Sets the workspace's name */
	public IWorkspace setWorkspaceName(IWorkspaceHandle workspace, String name, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Follows the same sync-times pattern as setWorkspaceName.
	 */
	public IWorkspace setWorkspaceDescription(IWorkspaceHandle workspace, String description, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * owner is an auditable handle. setWorkspaceOwnerAndVisibility documents NOOP_OWNER for
	 * leaving it unchanged.
	 */
	public IWorkspace setWorkspaceOwner(IWorkspaceHandle workspace, IAuditableHandle owner, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Determines the inclusive ancestral version of the versionables as constrained by the configuration history
	 * @param provider
	 * @param version
	 * @param previousSyncTimes
	 * @param monitor
	 * @return The ancestors in the input array's order, or null if no ancestor existed on this branch.
	 * @throws TeamRepositoryException
	 */
	public IAncestorReport[] configurationDetermineAncestorsInHistory(ServiceConfigurationProvider provider, IVersionableHandle[] version, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/** 
	 * Returns the history entries that contain a change set related to the specified
	 * change set identifier.
	 * @param source
	 * @param changeSet
	 * @param previousSyncTimes
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
	public ChangeHistoryEntry[] getRelatedChangeEntries(ServiceHistoryProvider source, IChangeSetHandle changeSet, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Deprecated. updateComponents takes component operations as descriptors instead.
	 */
	@Deprecated
	public WorkspaceUpdateReportResult addComponent(IWorkspaceHandle workspace,
				IComponentHandle addComponent,
				boolean load,
				WorkspaceRefreshParameter refreshParameter,
				ISynchronizationTimes[] previousSyncTimes,
				IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException;
	
	/**
	 * Deprecated. Copies the component's state from holdingWorkspace.
	 */
	@Deprecated
	public WorkspaceUpdateReportResult addComponentFromWorkspace(IWorkspaceHandle workspace,
				IComponentHandle addComponent,
				IWorkspaceHandle holdingWorkspace,
				boolean load,
				WorkspaceRefreshParameter refreshParameter,
				ISynchronizationTimes[] previousSyncTimes,
				IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException;
	
	/**
	 * Deprecated. Copies the component's state from holdingBaseline.
	 */
	@Deprecated
	public WorkspaceUpdateReportResult addComponentFromBaseline(IWorkspaceHandle workspace,
				IComponentHandle addComponent,
				IBaselineHandle holdingBaseline,
				boolean load,
				WorkspaceRefreshParameter refreshParameter,
				ISynchronizationTimes[] previousSyncTimes,
				IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException;
	
	/**
	 * Deprecated. force is a plain boolean, so check its position when migrating.
	 */
	@Deprecated
	public WorkspaceUpdateReportResult dropComponent(IWorkspaceHandle workspace,
				IComponentHandle dropComponent,
				boolean force,
				WorkspaceRefreshParameter refreshParameter,
				ISynchronizationTimes[] previousSyncTimes,
				IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException;
	
	/**
	 * Deprecated. Replaces in one call; load and force are adjacent booleans.
	 */
	@Deprecated
	public WorkspaceUpdateReportResult replaceComponent(IWorkspaceHandle workspace,
			IComponentHandle dropComponent,
			IContextHandle addContext,
			boolean load,
			boolean force,
			WorkspaceRefreshParameter refreshParameter,
			ISynchronizationTimes[] previousSyncTimes,
			IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;

	@UpdatesTeamAdvisorView
	public WorkspaceUpdateReportResult updateComponents(IWorkspaceHandle target,
			RemoteRepoDescriptor loggedIntoRepo,
			IComponentOpDescriptor[] atoms,
			boolean force,
			WorkspaceRefreshParameter refreshParameter,
			ISynchronizationTimes[] previousSyncTimes,
			IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;

	/**
	 * Has the same parameters as updateComponents plus a load flag placed before force. Both flags
	 * are plain booleans, so passing them in the wrong order compiles silently.
	 */
	@UpdatesTeamAdvisorView
	public WorkspaceUpdateReportResult updateComponents2(IWorkspaceHandle target,
			RemoteRepoDescriptor loggedIntoRepo,
			IComponentOpDescriptor[] atoms,
			boolean load,
			boolean force,
			WorkspaceRefreshParameter refreshParameter,
			ISynchronizationTimes[] previousSyncTimes,
			IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Lists components that were once in the given workspace.
	 */
	public PastComponent[] getPastComponents(IWorkspaceHandle other,
			ISynchronizationTimes[] previousSyncTimes,
			IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * There are two long selectors, optBeforeThis and optExactlyThis. Their opt prefix marks them
	 * as optional, so callers need an agreed value for "not given" in each.
	 */
	public HistoricBasis[] getComponentHistory(IWorkspaceHandle from, IComponentHandle component,
			long optBeforeThis, 
			long optExactlyThis,
			ISynchronizationTimes[] previousSyncTimes,
			IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	

	/**
	 * maxResults bounds the returned baselines. Results come from the history named by the
	 * provider, not from a workspace.
	 */
	public BaselinesInHistoryResult getBaselinesInHistory(ServiceHistoryProvider provider,
			int maxResults,
			ISynchronizationTimes[] previousSyncTimes,
			IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Returns the list of baselines taken to near-match the state in each of the components of the workspace.
	 * The results are paged using the given position marker.
	 * 
	 * @param workspace
	 * @param component
	 * @param starter
	 * @param maxResults
	 * @param previousSyncTimes
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
	public MergedBaselineResult getMergedBaselineHistory(IWorkspaceHandle workspace,
			IComponentHandle component,
			MergedBaselinePositionMarker starter,
			int maxResults,
			ISynchronizationTimes[] previousSyncTimes,
			IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	
	/**
	 * Root-only form of configurationChildEntriesMultiple.
	 */
	public FolderEntryReport configurationChildEntriesForRoot(ServiceConfigurationProvider provider, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor) 
		throws TeamRepositoryException;
	
	/**
	 * Matches by name within a single configuration.
	 */
	public IAncestorReport[] configurationFindByName(ServiceConfigurationProvider provider, String name, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Takes a workspace under the parameter name provider. The results are grouped per component.
	 */
	public IComponentizedAncestorList[] workspaceFindVersionablesByName(IWorkspaceHandle provider, String name, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Searches for all files under the given components matching a given pattern (glob)
	 * @param workspace The workspace to search
	 * @param components 
	 * @param filter
	 * @param caseInsensitive
	 * @param maxResults
	 * @param previousSyncTimes
	 * @param monitor
	 * @return List of versionables matching the provided pattern
	 * @throws TeamRepositoryException
	 */
	public ISiloedVersionablePath[] searchWorkspaceForFileByNamePattern(IWorkspaceHandle workspace, IComponentHandle[] components, String filter, boolean caseInsensitive, int maxResults, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Returns one summary array entry per change set given.
	 */
	public IChangeSetLinkSummary[] getChangeSetLinkSummaries(IChangeSetHandle[] change, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * top and bottom URL and label arrays are parallel. simulate and throwsException are adjacent
	 * booleans that change whether links are written and how failures surface.
	 */
	public CreateLinksResult createLinks(String linkType_rel, IWorkspaceHandle contextVersionable, IChangeSetHandle target, String[] topUrls, String[] bottomUrls, String[] topLabels, String[] bottomLabels, boolean throwsException, boolean simulate, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/** Delete all links in the input list. */
	public void deleteLinks(ILink[] target, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Takes arrays of baselines on each side, so sources and targets should be paired by index.
	 */
	public IUpdateReport compareBaselineConfigurations(IBaselineHandle[] sources, IBaselineHandle[] targets, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * This and the two compare calls around it return IUpdateReport, whereas the compare*Histories
	 * calls return IChangeHistorySyncReport.
	 */
	public IUpdateReport compareWorkspaceConfigurations(IWorkspaceHandle source, IWorkspaceHandle target, IComponentHandle[] components, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Takes no sync times, like compareBaselineSets.
	 */
	public IUpdateReport compareBaselineSetConfigurations(IBaselineSetHandle source, IBaselineSetHandle target, IComponentHandle[] components, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/** Refreshes the workspaces described by the given parameters */
	public WorkspaceRefreshResult[] refreshWorkspaces(WorkspaceRefreshParameter[] pairs, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/** 
	 * Lists the components represented in the given workspace that control the specified item.
	 * The item may or may not currently be visible to the user.
	 */
	public IComponentHandle[] getComponentsContainingVersionable(IWorkspaceHandle srcWorkspace, IVersionableHandle itemWithUnknownScope, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Sends a message to the server to identify it has seen a given progress message.
	 * Returns an updated monitor.
	 */
	public IRepositoryProgressMonitor saveProgress(IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * This is one of the few calls here without a progress monitor. The workspace is passed under
	 * the name key.
	 */
	public IComponentHandle[] getComponentsForWorkspace(IWorkspaceHandle key, ISynchronizationTimes[] previousSyncTimes)
		throws TeamRepositoryException;
	
	/**
	 * maxHistory bounds how many descriptors come back. includeBaselines widens the result beyond
	 * change history entries alone.
	 */
	public EraDescriptor[] getChangeHistoryDescriptors(ServiceHistoryProvider provider, int maxHistory, boolean includeBaselines, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;

	/**
	 * Finds the most recent (if more than one) baselines in the workspace that cover (affect) the path
	 * @param workspace
	 * @param component - The component being referenced. If null it looks for a match in all components.
	 * @param expandedPath
	 * @param monitor
	 * @return The most recent baseline in each stream affecting the item (have to specify stream to be able to disambiguate between them)
	 * @throws TeamRepositoryException
	 */
	public IBaseline[] getMostRecentBaselinesAffecting(IWorkspaceHandle workspace, IComponentHandle component, IFolderHandle[] expandedPath, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/** Initializes the most recent baselines affecting the given path (same order as in getMostRecentBaselinesAffecting) */
	public void initializeMostRecentBaselinesAffecting(IWorkspaceHandle workspace, IComponentHandle component, IBaselineHandle[] snapshots, IFolderHandle[] expandedPath, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;

	
	/**
	 * Deprecated. Its argument order puts sync times before the history provider, unlike most
	 * methods here.
	 */
	@Deprecated
	public SiloedWorkspaceOperationDescriptor adviseGapScenario(GapDescription description, ISynchronizationTimes[] previousSyncTimes, ServiceHistoryProvider histProvider, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * The lock change is described entirely by the LockParameter.
	 */
	public ContributorRefreshResult updateLocks(LockParameter operation, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	

	/**
	 * Pass CONTRIBUTOR_DELTA_PER_INVOCATION as the refresh parameter where a per-call delta is
	 * wanted.
	 */
	public ContributorRefreshResult getContributorState(ContributorRefreshParameter refreshParameter, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Go one step before the componentized fetch.  Materialization start point.
	 * @param workspace
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
	public ComponentEntry[] getComponentEntries(IWorkspaceHandle workspace, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;

	
	/**
	 * Takes no monitor and no sync times. Callers cannot report progress through this call.
	 */
	public ConfigurationHandle historyGetConfiguration(ChangeHistoryHandle history)
		throws TeamRepositoryException;
	
	/**
	 * Takes no monitor and no sync times. The parameter is named owner even though it is a
	 * ComponentHandle.
	 */
	public ComponentOwnerHandle getComponentOwnerRecord(ComponentHandle owner)
		throws TeamRepositoryException;

	
	
	/** Set a free-hand property on the workspace */
	public IWorkspace setWorkspaceProperty(IWorkspaceHandle workspace, String key, String value, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	
	/** 
	 * Updates the custom attr map of a <code>Workspace</code> directly, in the orignal repository.
	 * @param workspace
	 * @param changedCustomAttributess
	 * 		the map of updated values of <code>String</code> custom attributes, mapped to their KeyId's
	 * @param primaryKeysToBeRemoved
	 * 		the array of key ID's that need to be removed from the <code>customAttributes</code> map 
	 * @param previousSyncTimes
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
	public IWorkspace setWorkspaceCustomAttributes(IWorkspaceHandle workspace, IGenericAttributes changedCustomAttributess, 
			String[] primaryKeysToBeRemoved, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	
	/**
	 * This is the counterpart of setWorkspaceProperty. The key parameter is named keyword here.
	 */
	public IWorkspace removeWorkspaceProperty(IWorkspaceHandle workspace, String keyword, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Creates a change set in the given component of the stream for the given commit.
	 * @param workspace
	 * @param component
	 * @param comment
	 * @param commit
	 * @param refreshParameter
	 * @param monitor
	 * @return The change set created
	 * @throws TeamRepositoryException
	 */
	public IChangeSetHandle createChangeSetForStream(IWorkspaceHandle workspace, IComponentHandle component, String comment, ICommitParameter commit, WorkspaceRefreshParameter refreshParameter, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;

	
	/**
	 * Copies a baseline set from the repository described by source into the local workspace.
	 */
	public IBaselineSet cloneBaselineSetFromRemoteRepository(IBaselineSetHandle remote, IWorkspaceHandle local, RemoteRepoDescriptor source, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;

	/**
	 * Transfers change sets from a remote repository. Contributor state is refreshed per the
	 * parameter.
	 */
	public TransferChangeSetsResult transferChangesFromRemoteRepository(IChangeSetHandle[] remote, RemoteRepoDescriptor source, ContributorRefreshParameter refreshParameter, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * contentSelectionMode is an int mode. componentsConsidered restricts the report.
	 */
	public IAcceptCombinedUpdateReport prepareAcceptCombinedUpdateReport(IWorkspaceHandle target, IWorkspaceHandle source, RemoteRepoDescriptor repo, int contentSelectionMode, IComponentHandle[] componentsConsidered, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor) 
		throws TeamRepositoryException;
	
	/** Returns the predecessor of the given versionable state in the history, or null if none */
	public IVersionableHandle historyGetPredecessorState(ServiceHistoryProvider historyServiceId, IVersionableHandle after, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/** Synchronize the history of a component between the source and target workspaces */
	public WorkspaceUpdateReportResult harmonizeWorkspaceHistory(IWorkspaceHandle source, IWorkspaceHandle target, RemoteRepoDescriptor loggedIntoRepo, IComponentHandle componentOfInterest, WorkspaceRefreshParameter refreshParameter, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Single-component form of getComponentEntries.
	 */
	public ComponentEntry getComponentEntry(IWorkspaceHandle workspace, IComponentHandle component, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/** Sets the component's owner and visibility */
	public IComponent setComponentOwnerAndVisibility(IComponentHandle component, IAuditableHandle owner, IReadScope visibility, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor) 
		throws TeamRepositoryException;
	
	/**
	 * Changed values and removed keys are passed separately, matching the workspace and baseline
	 * custom-attribute setters.
	 */
	public IComponent setComponentCustomAttributes(IComponentHandle component,
					IGenericAttributes changedCustomAttributes, String[] attributesToBeRemoved,
					ISynchronizationTimes[] previousSyncTimes,
					IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;

	/**
	 * Sets a new permission context to the specified versionables, in a given component context.
	 *  
	 * @param versionables either all contained by a single component, or a single unaffiliated [filesystem] item.
	 * @param component The component context to use to correlate between the given elements  
	 * @param context The permission context to assign.
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
	public void setPermissions(IVersionableHandle[] versionables, IComponentHandle component, IPermissionContextProvider context, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Applies the permission context to the subtrees under each versionable within the source
	 * configuration.
	 */
	public void configurationSetSubtreePermissions(ServiceConfigurationProvider source, IVersionableHandle[] versionables, IPermissionContextProvider context, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;

	/**
	 * Returns one report per versionable, read in the given component's context.
	 */
	public IVersionablePermissionsReport[] getPermissions(IVersionableHandle[] versionables, IComponentHandle component, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Computes consolidated changes for a given <i>list</i> of change sets. When the paged fetch
	 * descriptor is null, the result will contain all the consolidated changes.
	 * 
	 * @param changeSets
	 * @param pagedFetchDescriptor
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
	public IConsolidatedChangesReport getConsolidatedChanges(IChangeSetHandle[] changeSets, IPagedFetchDescriptor pagedFetchDescriptor, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException;
	/**
	 * Computes parent path data for versionables that may or may not be
	 * visible to the current user based upon permissions
	 */
	public IConsolidatedChangeSetsPathReport calculateParentPaths(IContextHandle context, IChangeSetHandle[] interestingChangeSets, UUID[] interestingVersionableIds, IVersionableHandle[] parentStateVersionables, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException;

	/**
	 * Apply a current patch to a stream.
	 * 
	 * @param openPatch
	 *            the open patch to apply to the stream
	 * @param refreshParameter
	 *            additional information controlling the re-computation of the stream's current
	 *            state if the current patch operation results in a change set
	 * @param previousSyncTimes
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
	public WorkspaceUpdateReportResult createCurrentPatch(IWorkspaceHandle workspace, IComponentHandle component, ICurrentPatchInput openPatch, int contentSelectionMode, WorkspaceRefreshParameter refreshParameter, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;
	
	/**
	 * For the specified stream, returns the current patches based on the requested stream items (workspace, component pairs).
	 *  
	 * @param workspace
	 * @param components
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
	public ICurrentPatch[] getCurrentPatches(IWorkspaceHandle workspace, IComponentHandle[] components, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;
		
	/**
	 * Abort one or more current patches.
	 * @param workspace
	 * @param components
	 * @param refreshParameter refresh information for the workspace
	 * @param previousSyncTimes
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
	public WorkspaceUpdateReportResult abortCurrentPatches(IWorkspaceHandle workspace, IComponentHandle[] components, int contentSelectionMode, WorkspaceRefreshParameter refreshParameter, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;
	
	/**
	 * Apply operations (set name and comment) against an open, incoming patch.
	 * 
	 * @param workspace
	 * @param component
	 * @param operations
	 * @param refreshParameter
	 * @param previousSyncTimes
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
	public WorkspaceUpdateReportResult applyCurrentPatchOperations(IWorkspaceHandle workspace, IComponentHandle component, ICurrentPatchOperationDescriptor[] operations, WorkspaceRefreshParameter refreshParameter, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;
	
	/**
	 * Completes a current patch by creating a change set in the current stream and relocating all the contents
	 * from the current patch into the newly created change set.
	 * 
	 * @param workspace
	 * @param component
	 * @param refreshParameter
	 * @param previousSyncTimes
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
	public WorkspaceItemListResult completeCurrentPatch(IWorkspaceHandle workspace, IComponentHandle component, int contentSelectionMode, WorkspaceRefreshParameter refreshParameter, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Remove change set links (IChangeSetLink & IChangeSetWIPLink) for the specified change sets. 
	 * Not to be used in general-case. 
	 * 
	 * @param changeSets
	 * @param previousSyncTimes
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
	public WorkspaceItemListResult removeChangeSetLinks(IChangeSetHandle[] changeSets, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/** 
	 * Processes the accept queue of the given component in the workspace.
	 *
	 * @throws TeamRepositoryException
	 */
	public WorkspaceUpdateReportResult processAcceptQueue(IWorkspaceHandle srcWorkspace,IComponentHandle srcComponent, int mode, WorkspaceRefreshParameter refreshParameter, ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
	throws TeamRepositoryException;
	
	
	/** 
	 * Get the specified page of the accept queue.
	 * 
	 * @param pageDescriptor
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
	public IChangeSetSourcesPage fetchAcceptQueue(IPageDescriptor pageDescriptor, IRepositoryProgressMonitorHandle monitor)throws TeamRepositoryException;
	/**
	 * Remove a list of previously added stream accept references from the incoming change set queue
	 * preserving the order of all the other entries
	 * 
	 * @param srcWorkspace
	 * @param srcComponent
	 * @param streamAcceptReferenceIds
	 * @param refreshParameter
	 * @param previousSyncTimes
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
	public WorkspaceOperationResult removeAcceptQueueEntries(IWorkspaceHandle srcWorkspace,IComponentHandle srcComponent,UUID[] streamAcceptReferenceIds, WorkspaceRefreshParameter refreshParameter,ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor) 
	throws TeamRepositoryException;
      
	/**
	 * Update a list of previously added stream accept references from the incoming change set queue,
	 * reordering the queue by moving a list of entries maintaining their already established order
	 * to <i>after</i> the reference specified by {@code streamAcceptReferenceIdToMoveAfter}.
	 * 
	 * @param srcWorkspace
	 * @param srcComponent
	 * @param streamAcceptReferenceIds
	 * @param refreshParameter
	 * @param previousSyncTimes
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
	public WorkspaceOperationResult reorderAcceptQueueEntries(IWorkspaceHandle srcWorkspace, 
			IComponentHandle srcComponent, 
			UUID[] streamAcceptReferenceIds,
			UUID streamAcceptReferenceIdToMoveAfter,
			WorkspaceRefreshParameter refreshParameter, 
			ISynchronizationTimes[] previousSyncTimes, 
			IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
      
	/**
	 * Add a batch of change sets after a single position in the incoming queue.
	 * 
	 * @param workspaceOfReference
	 * @param srcComponent
	 * @param changeSets the change sets to add
	 * @param streamAcceptReferenceToAddEntriesAfter the entry after which the change sets are added
	 * @throws TeamRepositoryException
	 */
	public WorkspaceOperationResult addChangeSetsToAcceptQueueAfter(IWorkspaceHandle workspaceOfReference, 
			IComponentHandle srcComponent, 
			IChangeSetHandle[] changeSets,
			UUID streamAcceptReferenceToAddEntriesAfter, 
			int contentSelectionMode,
			WorkspaceRefreshParameter refreshParameter, 
			ISynchronizationTimes[] previousSyncTimes, 
			IRepositoryProgressMonitorHandle monitor) 
		throws TeamRepositoryException;
      /**
       * Fetch the line delimiter settings for a component
       *
       * @param component
       * @param monitor
       * @throws TeamRepositoryException
       */
      public LineDelimiterHandling getLineDelimiterHandling(IComponentHandle component,IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;
      
	  /**
	   * Unlike most configuration calls here, this takes no sync times. Only a component entry
	   * handle and a monitor are passed.
	   */
	  public ConfigurationHandle getConfigurationForComponentEntry(ComponentEntryHandle entry, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;

	  /**
	   * Resolves one state from an IVersionableIdentifier. determineVersionableStates is the
	   * batch-style sibling, but it takes a raw item id String and returns an array.
	   */
	  public IVersionableHandle determineVersionableState(IVersionableHandle versionableContainer, IVersionableIdentifier identifier,
			  												IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;
	  
	  /**
	   * Takes the item id as a String rather than an IVersionableIdentifier. It may return several
	   * handles for one id.
	   */
	  public IVersionableHandle[] determineVersionableStates(IVersionableHandle versionableContainer, String itemId, 
				IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;
	
	  /**
	   * Maps handles to identifiers. That output is the form determineVersionableState accepts as
	   * input.
	   */
	  public IVersionableIdentifier[] getVersionableIdentifiers(IVersionableHandle[] handles,
				IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;

	  /**
	   * Returns one attribute list per versionable.
	   */
	  public ICustomAttributeList[] fetchCustomAttributesForVersionable(IVersionableHandle[] versionables, 
	      IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;
	  
	  /**
	   * Saves attributes for a single versionable and returns the stored list.
	   */
	  public ICustomAttributeList saveCustomAttributesForVersionable(IVersionableHandle versionable,
			  											ICustomAttributeList customAttributes, 
			  											IRepositoryProgressMonitorHandle monitor)
	    throws TeamRepositoryException;
	  
	  /**
	   * Fetches the configuration data to use when creating a new workspace based on the given workspace.
	   * 
	   * @param prototype
	   * @param monitor
	   */
	  public INewWorkspaceConfigurationData getNewWorkspaceConfigurationData(IWorkspaceHandle prototype, IRepositoryProgressMonitorHandle monitor)
	  	throws TeamRepositoryException;
	  
	/**
	 * Fetches all the information needed to understand the hierarchical tree structure of the components in a workspace.
	 * @param workspace
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
	public IComponentHierarchyResult getComponentHierarchy(IWorkspaceHandle workspace, IComponentHandle[] componentsWithUnknownInternalSubcomponents, IRepositoryProgressMonitorHandle monitor)
		throws TeamRepositoryException;
	
	/**
	 * Updates the subcomponents of a component in the workspace.
	 * @param workspace the workspace whose contents are being modified.
	 * @param component the top-level component 
	 * @param subcomponentsToAdd
	 * @param subcomponentsToRemove
	 * @param changeSet the change set that will record all the changes to the components.
	 * @param refreshParameter
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
	public IComponentHierarchyUpdateResult updateSubcomponentData(IWorkspaceHandle workspace, IComponentHandle component, IComponentHandle[] subcomponentsToAdd, IComponentHandle[] subcomponentsToRemove, IChangeSetHandle changeSet, WorkspaceRefreshParameter refreshParameter,
			ISynchronizationTimes[] previousSyncTimes, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException;

	/**
	 * Fetches all the information needed to understand the hierarchical tree structure of contained baselines.
	 * @param baseline
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
	public IBaselineHierarchyResult getBaselineHierarchy(IBaselineHandle baseline, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException;
	
	/**
	 * Reports whether hierarchical components are enabled. Callers of getComponentHierarchy and
	 * updateSubcomponentData can check this first.
	 */
	public boolean isHierarchicalComponentsEnabled(IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException;
	
	/**
	 * Returns the parent folder configuration setting of the workspace.
	 * @param workspace
	 * @return the Boolean setting, or null if there is none
	 * @throws TeamRepositoryException
	 */
	public Boolean getWorkspaceParentFolderConfigurationData(IWorkspaceHandle workspace,IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException;
	
	// V2 link interface
	
	/**
	 * @deprecated by {@link #getLinksInternal}, delegate to that service and pass in the {@link #LINK_OPTION_FETCH_OUTGOING_LINKS} option
	 * @param versionable
	 * @param monitor
	 * @return outgoing links from the given item
	 * @throws TeamRepositoryException
	 */
	@Deprecated
	public ExternalLinkEntry[] getLinks(IVersionableHandle versionable, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException;
	
	/**
	 * @deprecated - relied on {@link #getLinks} which got deprecated by {@link #getLinksInternal}
	 * @param versionable
	 * @param linkType_rel
	 * @param monitor
	 * @throws TeamRepositoryException
	 */
	@Deprecated
	public IncomingLinkDTO[] getIncomingLinks(IVersionableHandle versionable, String linkType_rel, IRepositoryProgressMonitorHandle monitor)
				throws TeamRepositoryException;
	
	/**
	 * @param batch the items on which to perform look up. Must not be null nor empty.
	 * @param options String array of valid iterator options (e.g.: {@link #LINK_FETCH_OPTIONS}). Must not be null nor empty.
	 * @param monitor
	 * @return Batch aligned array containing link data for corresponding elements in query batch
	 * @throws TeamRepositoryException
	 */
	public ExternalLinkEntries[] getLinksInternal(IVersionableHandle[] batch, String[] options, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException;
	
	/**
	 * alsoReturnKey and the filter id array shape which artifacts are returned for each batch
	 * entry.
	 */
	public RelatedArtifactsDTO[] getRelatedArtifacts(IVersionableHandle[] batch, String alsoReturnKey, String[] post_idsOfResultFilter, IRepositoryProgressMonitorHandle monitor)
	  				throws TeamRepositoryException;
	
	/**
     * @see IHistoryReferenceDescription
     */
    public IHistoryReferenceDescription getHistoryDescription(IHistoryReference historyReference, 
	                                                        IComponentHandle[] primaryComponentAttribute, 
	                                                        IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException;
	
}
