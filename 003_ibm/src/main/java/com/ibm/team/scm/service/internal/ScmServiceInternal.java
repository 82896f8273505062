package com.ibm.team.scm.service.internal;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ISimpleItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.scm.common.DeliveryIntroducesConflictsException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.IllegalSuspendException;
import com.ibm.team.scm.common.OutstandingConflictsException;
import com.ibm.team.scm.common.dto.IItemInfoData;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.Folder;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.WorkspaceHandle;
import com.ibm.team.scm.common.internal.dto.CustomVisibility;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.util.ValidationUtils;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.history.IVState;
import com.ibm.team.scm.service.internal.operations.CrossComponentMoveOperation;
import com.ibm.team.scm.service.internal.operations.ScmServiceOperation;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.BaselineUtils;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.IExceptionFactory;
import com.ibm.team.scm.service.internal.utils.ScmChangeEventUtils;
import com.ibm.team.scm.service.internal.utils.StateUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IHistoryReference;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.InvalidWorkspaceOperationException;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.CurrentFlows;
import com.ibm.team.scm.common.internal.FlowEntry;
import com.ibm.team.scm.common.internal.RemoteDescriptor;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.SynchronizationTimes;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.dto2.WorkspaceComponentState;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.utils.HistoricEntryUtils;
import com.ibm.team.scm.service.internal.utils.SeedInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import com.ibm.team.repository.service.internal.util.ItemEmfUtils;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ComponentFlow;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.service.internal.db.metadata.patch.AcceptQueueHelper;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.FetchUtil;
import com.ibm.team.scm.service.internal.utils.FoldersBaselineMapUtility;
import com.ibm.team.scm.service.internal.utils.Merger;
import java.util.Iterator;
import java.util.Set;
import org.eclipse.emf.ecore.EObject;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalContentService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.PatchInProgressException;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.dto.AcceptCombinedUpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemResult;
import com.ibm.team.scm.common.internal.util.SCMItemUtil;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.internal.compare.ComponentFilter;
import com.ibm.team.scm.service.internal.compare.IWorkspaceData;
import com.ibm.team.scm.service.internal.compare.LocalWorkspaceData;
import com.ibm.team.scm.service.internal.compare.RemoteWorkspaceData;
import com.ibm.team.scm.service.internal.content.VersionedContentService;
import com.ibm.team.scm.service.internal.operations.CloseChangeSetsOperation;
import com.ibm.team.scm.service.internal.utils.ChangeSetUtils;
import com.ibm.team.scm.service.internal.utils.DiscardImpl;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import java.util.HashSet;
import java.util.TreeMap;
import com.ibm.team.scm.common.AcceptFlags;
import com.ibm.team.scm.common.AcceptSuspendedChangeSetException;
import com.ibm.team.scm.common.ActiveChangeSetsOverlapException;
import com.ibm.team.scm.common.GapException;
import com.ibm.team.scm.common.NWayConflictUnsupportedException;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.Conflict;
import com.ibm.team.scm.common.internal.dto.AcceptOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.ChangeHistorySyncReport;
import com.ibm.team.scm.service.internal.compare.BaselineSetData;
import com.ibm.team.scm.service.internal.compare.ChangeHistoryComparisonResult;
import com.ibm.team.scm.service.internal.compare.HistoricWorkspaceData;
import com.ibm.team.scm.service.internal.compare.LocalComponentData;
import com.ibm.team.scm.service.internal.patch.AcceptChangeSetsWithGapsOperation;
import com.ibm.team.scm.service.internal.utils.AcceptImpl;
import com.ibm.team.scm.service.internal.utils.ChangeHistoryUtils;
import com.ibm.team.scm.service.internal.utils.ConflictUtils;
import com.ibm.team.scm.service.internal.utils.ItemReportStore;
import com.ibm.team.scm.service.internal.utils.SuspendUtils;
import com.ibm.team.scm.service.internal.utils.SyncReportUtils;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.process.common.advice.IOperationConfigurationInfo;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.common.internal.dto.ComponentChangeSetsPair;
import com.ibm.team.scm.common.internal.dto.DeliverCombinedOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.ItemConflictReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceDeliveryResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceLocks;
import com.ibm.team.scm.service.internal.history.IVChange;
import com.ibm.team.scm.service.internal.history.IVItem;
import com.ibm.team.scm.service.internal.history.UUItem;
import com.ibm.team.scm.service.internal.history.UUState;
import com.ibm.team.scm.service.internal.history.VChange;
import com.ibm.team.scm.service.internal.subcomponents.SubcomponentUtils;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IComponentizedAncestorList;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.dto.ComponentizedAncestorReport;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.dto.ISiloedVersionablePath;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto.SiloedVersionablePath;
import com.ibm.team.scm.service.internal.compare.IChangeHistoryData;
import com.ibm.team.scm.service.internal.compare.LocalChangeHistoryData;
import com.ibm.team.scm.service.internal.compare.RemoteChangeHistoryData;
import com.ibm.team.scm.service.internal.permissions.IVersionablePermissionProvider;
import com.ibm.team.scm.service.internal.permissions.VersionablePermissionsProvider;
import com.ibm.team.scm.service.internal.utils.VersionableUtils;
import java.util.LinkedHashMap;
import com.ibm.team.scm.common.VersionablePermissionDeniedException;
import com.ibm.team.scm.common.dto.IRepositoryDescriptor;
import com.ibm.team.scm.common.internal.dto.EraDescriptor;
import com.ibm.team.scm.common.internal.dto.HistoryProvider;
import com.ibm.team.scm.common.internal.dto.WorkspaceComponentPair;
import com.ibm.team.scm.service.internal.operations.ResumeOperation;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.internal.Suspended;
import com.ibm.team.scm.common.internal.dto.AcceptCombinedOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshParameter;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshResult;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.service.internal.operations.RelocateChangesOperation;
import com.ibm.team.scm.service.internal.utils.ContributorUtils;
import java.util.TreeSet;
import org.eclipse.emf.ecore.EClass;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.dto.IGenericAttributes;
import com.ibm.team.scm.common.internal.ContributorSCMRecord;
import com.ibm.team.scm.common.internal.ContributorSCMRecordHandle;
import com.ibm.team.scm.common.internal.util.ComponentLockData;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.service.internal.utils.ExtendAttributesOperationsUtil;
import org.eclipse.core.runtime.Assert;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.scm.common.CompletedChangeSetException;
import com.ibm.team.scm.common.dto.IAccessGroupScope;
import com.ibm.team.scm.common.dto.IContributorDeferringScope;
import com.ibm.team.scm.common.dto.IPrivateScope;
import com.ibm.team.scm.common.dto.IProcessAreaScope;
import com.ibm.team.scm.common.dto.IPublicScope;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.ITeamAreaPrivateScope;
import com.ibm.team.scm.common.internal.dto.ComponentizedFetchParameter;
import com.ibm.team.scm.common.internal.dto.ComponentizedFetchResult;
import com.ibm.team.scm.common.internal.dto.ComponentizedFolderEntryReport;
import com.ibm.team.scm.common.internal.dto.TeamAreaPrivateScope;
import com.ibm.team.scm.common.internal.query.BaseBaselineSetQueryModel;
import com.ibm.team.scm.service.internal.operations.DetermineAncestorHintsOperation;
import com.ibm.team.scm.service.internal.utils.QueryUtils;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.service.internal.utils.UpdateReportUtil;
import java.util.IdentityHashMap;
import com.ibm.team.links.common.ILink;
import com.ibm.team.scm.common.dto.IChangeSetLinkSummary;
import com.ibm.team.scm.common.internal.HistoricBasis;
import com.ibm.team.scm.common.internal.dto.BaselinesInHistoryResult;
import com.ibm.team.scm.common.internal.dto.CreateLinksResult;
import com.ibm.team.scm.common.internal.dto.MergedBaselinePositionMarker;
import com.ibm.team.scm.common.internal.dto.MergedBaselineResult;
import com.ibm.team.scm.common.internal.dto.PastComponent;
import com.ibm.team.scm.service.internal.operations.CompareBaselineConfigsOperation;
import com.ibm.team.scm.service.internal.operations.GetMergedBaselineHistoryOperation;
import com.ibm.team.scm.service.internal.utils.ChangeSetLinkUtils;
import java.sql.Timestamp;
import com.ibm.team.scm.common.internal.FolderLastModifiedInWorkspaceEntry;
import com.ibm.team.scm.common.internal.RepositoryProgressMonitor;
import com.ibm.team.scm.service.internal.operations.SnapshotCompareCommonCompConfigurationsOperation;
import com.ibm.team.scm.service.internal.operations.SnapshotCompareCompConfigurationsOperation;
import com.ibm.team.scm.service.internal.operations.WsCompareCommonCompConfigurationsOperation;
import com.ibm.team.scm.service.internal.operations.WsCompareCompConfigurationsOperation;
import com.ibm.team.scm.common.dto.IAcceptCombinedUpdateReport;
import com.ibm.team.scm.common.internal.dto.ClonedChangeSet;
import com.ibm.team.scm.common.internal.dto.CommitParameter;
import com.ibm.team.scm.common.internal.dto.GapDescription;
import com.ibm.team.scm.common.internal.dto.LockParameter;
import com.ibm.team.scm.common.internal.dto.SiloedWorkspaceOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.TransferChangeSetsResult;
import com.ibm.team.scm.common.internal.dto2.HistoryGraphNodeDTO;
import com.ibm.team.scm.common.internal.dto2.HistoryGraphNodesDTO;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.service.internal.operations.CreateChangeSetOperation;
import com.ibm.team.scm.service.internal.operations.commit.CommitOperation;
import com.ibm.team.scm.service.internal.utils.GapUtil;
import com.ibm.team.scm.common.dto.IConsolidatedChangeSetsPathReport;
import com.ibm.team.scm.common.dto.IConsolidatedChangesReport;
import com.ibm.team.scm.common.dto.IPagedFetchDescriptor;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import com.ibm.team.scm.common.internal.dto.AccessGroupScope;
import com.ibm.team.scm.common.internal.dto.ContributorDeferringScope;
import com.ibm.team.scm.common.internal.dto.HarmonizeHistoryOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.PrivateScope;
import com.ibm.team.scm.common.internal.dto.ProcessAreaScope;
import com.ibm.team.scm.common.internal.dto.PublicScope;
import com.ibm.team.scm.common.HierarchicalComponentsDisabledException;
import com.ibm.team.scm.common.IBaselineHierarchyResult;
import com.ibm.team.scm.common.IChangeSetSource;
import com.ibm.team.scm.common.IChangeSetSourcesPage;
import com.ibm.team.scm.common.IComponentHierarchyResult;
import com.ibm.team.scm.common.IComponentHierarchyUpdateResult;
import com.ibm.team.scm.common.ICurrentPatchInput;
import com.ibm.team.scm.common.ICustomAttribute;
import com.ibm.team.scm.common.IPageDescriptor;
import com.ibm.team.scm.common.dto.ICurrentPatchOperationDescriptor;
import com.ibm.team.scm.common.dto.ICustomAttributeList;
import com.ibm.team.scm.common.dto.INewWorkspaceConfigurationData;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.CustomAttribute;
import com.ibm.team.scm.common.internal.dto.ComponentHierarchyUpdateResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceOperationResult;
import com.ibm.team.scm.common.internal.dto2.ChangeSetSourcesPage;
import com.ibm.team.scm.common.internal.dto2.CustomAttributeList;
import com.ibm.team.scm.common.internal.dto2.LineDelimiterHandling;
import com.ibm.team.scm.common.internal.dto2.impl.PageDescriptorImpl;
import com.ibm.team.scm.common.internal.util.VersionableIdentifierUtil;
import com.ibm.team.scm.service.internal.patch.AbortCurrentPatchOperation;
import com.ibm.team.scm.service.internal.patch.ApplyAsCurrentPatchOperation;
import com.ibm.team.scm.service.internal.patch.CompleteCurrentPatchOperation;
import com.ibm.team.scm.service.internal.patch.FetchCurrentPatchesOperation;
import com.ibm.team.scm.service.internal.patch.ProcessAcceptQueueOperation;
import com.ibm.team.scm.service.internal.patch.RemoveChangeSetLinksOperation;
import com.ibm.team.scm.service.internal.patch.UpdateCurrentPatchOperation;
import com.ibm.team.scm.service.internal.tasks.IInternalScmService;
import com.ibm.team.scm.service.internal.utils.AcceptQueueServiceHelper;
import com.ibm.team.scm.service.internal.utils.STCItemProvider;
import com.ibm.team.scm.service.internal.validation.HistoryValidator;
import org.eclipse.core.runtime.NullProgressMonitor;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.rtc.common.service.util.ServiceUtils;
import com.ibm.team.scm.common.HierarchicalComponentsChangeNotPermittedException;
import com.ibm.team.scm.common.internal.dto.ConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.ExternalLinkEntries;
import com.ibm.team.scm.common.internal.dto.ExternalLinkEntry;
import com.ibm.team.scm.common.internal.dto2.IncomingLinkDTO;
import com.ibm.team.scm.common.internal.dto2.OslcFileLinkDTO;
import com.ibm.team.scm.common.internal.gc.GCUriUtils;
import com.ibm.team.scm.common.internal.util.FileLinkTypes;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.StateId;
import com.ibm.team.scm.sdk.IScmLinkQueryService;
import com.ibm.team.scm.service.internal.db.metadata.versionable.StateCacheData;
import com.ibm.team.scm.service.internal.db.metadata.versionable.StateCacheTableHelper;
import com.ibm.team.scm.service.internal.utils.IScmServiceGetter;
import com.ibm.team.scm.service.internal.utils.ScmServiceUtils;
import com.ibm.team.scm.service.internal.utils.UriUtils;
import java.net.URI;
import com.ibm.team.scm.common.dto.IHistoryReferenceDescription;
import com.ibm.team.scm.common.internal.dto2.HistoryReferenceDescriptionDTO;
import com.ibm.team.scm.common.internal.dto2.RelatedArtifactsDTO;
import java.util.Date;

/**
 * Serves SCM, file-system, history-graph and validation service calls, doing all repository access
 * through the transaction context held in rtc.
 */
/**
 * All work runs through one transaction context, which does the fetching, locking and
 * change-history time tracking.
 */
/**
 * Server-side SCM operations. Every operation reads through the transaction context held in rtc,
 * and most public calls validate the given synchronization times first.
 */
/**
 * Server side of several SCM service interfaces. Every lookup, access check and time dependency
 * goes through the single transaction context below.
 */
/**
 * Server-side SCM operations that change workspaces and streams, all run through the one
 * transaction context held in rtc.
 */
/**
 * Server-side SCM operations. They run against one transaction context, check read access, and
 * validate synchronization times before returning working copies or reports.
 */
/**
 * Each query that takes sync times validates them first, then checks read access before reading
 * any data.
 */
/**
 * Every call works through the transaction context rtc, which supplies fetches, locks, the cache
 * and time dependencies.
 */
/**
 * Service implementation for {@link IScmService}.
 */
/**
 * This class is a single server entry point for several SCM service interfaces. Most methods build
 * an operation or helper around the shared transaction context and delegate to it.
 */
public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService, IScmConfigurationValidationService {
   
    /**
     * A zero-length array holds no state, so a single instance can be shared by every caller.
     */
    private static final IBaselineHandle[] EMPTY_BASELINES = new IBaselineHandle[0];
    private static final IVState[] EMPTY_VSTATE_ARRAY = new IVState[0];

	/**
	 * Shared by all calls on this instance; every fetch, lock and access check uses it.
	 */
    /**
     * All fetches, locks, working copies and traces go through this transaction context.
     */
    /**
     * This is the transaction context that every call in this instance reads, locks and caches
     * through.
     */
    /**
     * Transaction context behind every lookup, lock, fetch and event in this class.
     */
    /**
     * This is the transaction context handed to every operation, helper and item provider this
     * service creates.
     */
    private final ScmTransactionContext rtc;

    public static boolean FETCH_CHANGE_SETS_NOT_CHANGES = false;
    
    private static boolean INCLUDE_HIDDEN_COMPONENTS;

    static {
        // Both flags are read once, when the class loads, so changing the system properties later
        // has no effect; only a case-insensitive "true" turns a flag on, and any other value or an
        // absent property leaves it false.
        String prop = "com.ibm.team.scm.fetchChangeSetsNotChanges"; //$NON-NLS-1$
        String defaultValue = "false"; //$NON-NLS-1$
        String value = System.getProperty(prop, defaultValue);
        if ("true".equalsIgnoreCase(value)) //$NON-NLS-1$
            FETCH_CHANGE_SETS_NOT_CHANGES = true;
        else
            FETCH_CHANGE_SETS_NOT_CHANGES = false;

        prop = "com.ibm.team.scm.includeHiddenComponents";
        defaultValue = "false";
        value = System.getProperty(prop, defaultValue);
        if ("true".equalsIgnoreCase(value)) { //$NON-NLS-1$
            INCLUDE_HIDDEN_COMPONENTS = true;
        } else {
            INCLUDE_HIDDEN_COMPONENTS = false;
        }
    }
    
    /**
     * Factories let shared checks raise a specific exception type without knowing it; each one
     * only chooses the exception class built from the detail text.
     */
    private static final IExceptionFactory OUTSTANDING_CONFLICTS_FTY = new IExceptionFactory.AbstractExceptionFactory() {
        public TeamRepositoryException createException(String detail) {
            return new OutstandingConflictsException(detail);
        }
    };

    private static final IExceptionFactory INTRODUCES_CONFLICTS_FTY = new IExceptionFactory.AbstractExceptionFactory() {
        public TeamRepositoryException createException(String detail) {
            return new DeliveryIntroducesConflictsException(detail);
        }
        // Only IItemInfoData is accepted as data for this exception; null fails the instanceof
        // test and is rejected too.
        protected boolean assertData(Object data) {
            if (data instanceof IItemInfoData)
                return true;
            return false;
        }
    };

    private static final IExceptionFactory SUSPEND_ACTIVE_FROM_OTHER_WORKSPACE = new IExceptionFactory.AbstractExceptionFactory() {
        public TeamRepositoryException createException(String detail) {
            return new IllegalSuspendException(detail);
        }
    };

    /**
     * The mediator to use to access the database.
     * 
     * @return The mediator to use for repository access.
     */
    protected IRepositoryDataMediator getTxMediator() {
        return rtc.getMediator();
    }
    
    /**
     *  Construct the internal service object for the given service scope.
     *  
     * @param rtc The transaction service scope to use for this service operation.
    */    
    public ScmServiceInternal(ScmTransactionContext rtc) {
        this.rtc = rtc;
    }
    
    public IComponent createComponent(
            String componentName, 
            IAuditableHandle ownerHandle, 
            ISynchronizationTimes[] clientSyncTimes, 
            IRepositoryProgressMonitorHandle monitorHandle ) 
            throws TeamRepositoryException {
        validateSyncTimes(clientSyncTimes);
        rtc.checkCancelled(monitorHandle);
        
        // The component is registered with the transaction before its name is checked, so a failed
        // check is thrown inside the same transaction as the new item.
        Component c = ScmFactory.eINSTANCE.createComponent();
        rtc.initAndAddNewItem(c);        
    
        // check it is a valid name
        ComponentUtils.checkComponentName( rtc, null, componentName );        
        c.setRealName(componentName);
        
        // initialize the owner object for the new component
        ComponentOwner owner = ScmFactory.eINSTANCE.createComponentOwner();
        rtc.initAndAddNewItem(owner);
        owner.setComponent(c);
        owner.setOwner(ownerHandle);
        // A component owned by a contributor starts private, except for pure 3.0 clients, which
        // are not given a custom context.
        if (ownerHandle instanceof IContributorHandle && !CompatibilityUtil.isPure30Client()) {
            owner.setCustomContext(ReadAccessUtils.CUSTOM_PRIVATE);
        }
        
        // create the root folder
        Folder folder = ScmFactory.eINSTANCE.createFolder();
        folder.initNew();
        folder.setContextId(IContext.APPLICATION_MANAGED);
        c.setRootFolder(folder);
        ContributorHandle contributor = rtc.getLoggedInContributorHandle();
        // The root folder has to be saved first: its handle and state id are needed by the change,
        // the version identifier, the state selection and the configuration below.
        VersionableHandle folderHandle = internalSaveVersionable(rtc, folder, contributor, false);
        
        // Create the changeset to contain the root folder creation operation: 
        ChangeSet changeSet = ScmFactory.eINSTANCE.createChangeSet();
        rtc.initAndAddNewItem(changeSet);
        // The initial change set is created closed; it only records the root folder creation and
        // no further changes go into it.
        changeSet.setActive(false); 
        changeSet.setComponent( c );        
        changeSet.setComment( NLS.bind(Messages.getString("ScmServiceInternal.0"),componentName) ); //$NON-NLS-1$
        changeSet.setOwner(contributor);
        changeSet.setLastUpdatedDate(rtc.getTransactionTime());
        Change change = ScmFactory.eINSTANCE.createChange();
        change.setItem(folderHandle);
        change.setKind(1);
        // The change has only an after state, since the folder had no state before this operation.
        change.setAfter(folderHandle.getStateId());
        changeSet.changes().add(change);
        
        // set the initial version for the folder
        rtc.assignVersionIdentifier(folderHandle.getItemId(), folderHandle.getStateId(),
                                    StateUtils.getNextVersionNumber(rtc, folderHandle.getItemId()));
                
        // create the history graph node for the baseline and change set
        HistoryGraphNode hgn = rtc.createGraphNode(changeSet, null);
        
        // create the configuration for the baseline
        final Configuration config = rtc.createConfiguration(hgn, true);
        final StateSelection ss = ScmFactory.eINSTANCE.createStateSelection();
        ss.setItem(folderHandle);
        ss.setState(folderHandle.getStateId());
        // The initial configuration holds exactly one entry, the root folder at its new state,
        // with nothing deleted or modified.
        rtc.addConfigurationChanges(config, new IFinalizedStateSelections() {
            public Collection<StateSelection> getAdditions() {
                return Collections.singletonList(ss);
            }
            public List<StateSelection> getDeletions() {
                return Collections.EMPTY_LIST;
            }
            public List<StateSelection> getModifications() {
                return Collections.EMPTY_LIST;
            }
        });
        
        // Create baseline referencing history graph node
        Baseline bl = ScmFactory.eINSTANCE.createBaseline();
        rtc.initAndAddNewItem(bl);
        bl.setComponent(c);
        bl.setRealName( Messages.getString("ScmServiceInternal.15") ); //$NON-NLS-1$
        bl.setComment(NLS.bind(Messages.getString("ScmServiceInternal.1"),componentName)); //$NON-NLS-1$
        ChangeHistoryHandle changeHistoryHandle = ScmFactory.eINSTANCE.createChangeHistoryHandle();
        // The baseline is tied to the graph node twice, by item id through the history handle and
        // by hash identifier, so the two must come from the same node.
        changeHistoryHandle.setItemId(hgn.getId());
        bl.setHistory(changeHistoryHandle);
        bl.setHistoryGraphNode(hgn.getHashIdentifier());
        bl.setId(BaselineUtils.computeMaxid(c, rtc));
        bl.setOwner(ownerHandle);
        bl.setCreator(contributor);
        bl.setCreationDate(rtc.getTransactionTime());
        
        // connect the baseline up to the component
        c.setInitialBaseline(bl);
        
        // now validate the new state of all newly created structures:
        ValidationUtils.checkPropertyConstraints(bl);
        ValidationUtils.checkPropertyConstraints(c);
        
        // create the appropriate Change event
        if (ownerHandle instanceof IProcessAreaHandle) {
            IProcessArea processArea = (IProcessArea) rtc.fetchLatest(ownerHandle);
            // User-supplied names are XML-escaped before binding and the result is cut to the
            // title length limit of a change event.
            String title = ValidationUtils.truncate(
                    IChangeEvent.ITEM_TYPE, 
                    IChangeEvent.TITLE_PROPERTY,
                    NLS.bind(Messages.getString("ScmServiceInternal.16"),
                            new Object[] {
                                    sanitize(rtc.getLoggedInContributor().getName()), 
                                    sanitize(c.getName())}));
            ScmChangeEventUtils.createChangeEvent(rtc, c, "com.ibm.team.scm.eventCategory.newComponent",
                    title, title, processArea, 15724800000L, null, null);
        }
        rtc.checkCancelled(monitorHandle);
          
        return c;
    }
    
    public IComponent renameComponent(IComponentHandle handle, String newName, 
            ISynchronizationTimes[] clientSyncTimes, 
            IRepositoryProgressMonitorHandle monitorHandle) 
            throws TeamRepositoryException
    {
        validateSyncTimes(clientSyncTimes);
        // check that the user has read access by fetching the component
        Component component = (Component)ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(handle);
        String oldName = component.getName();
        Component workingCopy = (Component) rtc.getWorkingCopy(component);
        // An unchanged name is not rechecked, so renaming a component to its current name
        // succeeds.
        if (!oldName.equals(newName)) {
            ComponentUtils.checkComponentName( rtc, handle, newName );        
        }
        workingCopy.setRealName(newName) ;
        ValidationUtils.checkPropertyConstraints(workingCopy); // check the new value for the name
        rtc.checkCancelled( monitorHandle );        
        
        // create the appropriate Change event
        ComponentOwner owner = (ComponentOwner) rtc.fetchLatest((ISimpleItemHandle) ComponentUtils.findOwner(handle, rtc));
        if (owner.getOwner() instanceof IProcessAreaHandle) {
            IProcessArea processArea = (IProcessArea) rtc.fetchLatest((IAuditableHandle) owner.getOwner());
            String title = ValidationUtils.truncate(
                    IChangeEvent.ITEM_TYPE, 
                    IChangeEvent.TITLE_PROPERTY,
                    NLS.bind(Messages.getString("ScmServiceInternal.17"),
                            new Object[] {
                                    sanitize(rtc.getLoggedInContributor().getName()),
                                    sanitize(oldName), sanitize(newName)}));
            ScmChangeEventUtils.createChangeEvent(rtc, component, 
                    "com.ibm.team.scm.eventCategory.component.name",  title, title, processArea, 
                    15724800000L, null, null);
        }
        
        // The working copy is returned, so the caller sees the new name rather than the stored
        // one.
        return workingCopy;
    }

    private String sanitize(String s) {
        return XMLString.createFromPlainText(s).getXMLText();
    }

    public IComponent setComponentOwner(IComponentHandle handle, IAuditableHandle ownerHandle, 
            ISynchronizationTimes[] clientSyncTimes,
            IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
        validateSyncTimes(clientSyncTimes);
        // check that the user has read access by fetching the component
        Component component = (Component)ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(handle);
        // Ownership is held in a separate ComponentOwner record, so the component item itself is
        // not modified here.
        ComponentOwnerHandle ownerH = ComponentUtils.findOwner(handle, rtc);
        ComponentOwner co = (ComponentOwner) rtc.fetchLatest((ISimpleItemHandle) ownerH);
        ComponentOwner workingCopy = (ComponentOwner) rtc.getWorkingCopy(co);
        // The previous owner is captured before being overwritten, as the second event below
        // depends on it.
        IAuditableHandle previousOwner = workingCopy.getOwner();
        workingCopy.setOwner(ownerHandle);
        ValidationUtils.checkPropertyConstraints(workingCopy); // check the new value for the owner
        rtc.checkCancelled( monitorHandle );              
        
        // create the appropriate Change event
        if (ownerHandle instanceof IProcessAreaHandle) {
            IProcessArea processArea = (IProcessArea) rtc.fetchLatest(ownerHandle);
            IProcessArea oldArea = (previousOwner instanceof IProcessAreaHandle) ? 
                    (IProcessArea) rtc.fetchLatest(previousOwner) : null;
            String title = ValidationUtils.truncate(
                    IChangeEvent.ITEM_TYPE, 
                    IChangeEvent.TITLE_PROPERTY,
                    NLS.bind(Messages.getString("ScmServiceInternal.18"),
                            new Object[] {
                                    sanitize(rtc.getLoggedInContributor().getName()),
                                    sanitize(component.getName()), sanitize(processArea.getName())}));
            ScmChangeEventUtils.createChangeEvent(rtc, component, 
                    "com.ibm.team.scm.eventCategory.component.owner",  title, title, processArea, 
                    15724800000L, null, null);
            // The old area is notified too only when it lies in a different project area; within
            // the same project area the first event is enough.
            if (oldArea != null && !oldArea.getProjectArea().sameItemId(processArea.getProjectArea())) {
                ScmChangeEventUtils.createChangeEvent(rtc, component, 
                        "com.ibm.team.scm.eventCategory.component.owner",  title, title, oldArea, 
                        15724800000L, null, null);
            }
        }
        
        // The fetched component is returned, not the changed owner record.
        return component;
    }

    public IComponent setComponentVisibility(
            IComponentHandle componentHandle, 
            CustomVisibility customVisibility,
            IAuditableHandle optionalContext,
            ISynchronizationTimes[] clientSyncTimes, 
            IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
        final Component component;
        validateSyncTimes(clientSyncTimes);
        // check that the user has read access by fetching the component
         component = (Component)ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(componentHandle);
         ComponentOwnerHandle ownerRecordHandle = ComponentUtils.findOwner(componentHandle, rtc);
         
         ComponentOwner ownerRecord = (ComponentOwner) rtc.fetchLatest((ISimpleItemHandle) ownerRecordHandle);
         ComponentOwner workingCopy = (ComponentOwner) rtc.getWorkingCopy(ownerRecord);
         
         // A visibility value other than these three leaves the custom context as it was.
         if (customVisibility.equals(CustomVisibility.PUBLIC_LITERAL)) {
             // clear the custom context
             workingCopy.setCustomContext( null );
         } else if (customVisibility.equals(CustomVisibility.PRIVATE_LITERAL)) {
             // set the context to a private scope
             workingCopy.setCustomContext( ReadAccessUtils.CUSTOM_PRIVATE );
         } else if (customVisibility.equals(CustomVisibility.PROJECT_LITERAL)) {
             // set the context to the specified project scope
             IProjectAreaHandle project = (IProjectAreaHandle) optionalContext;
             // resolve the handle
             rtc.fetchLatest(project);
             workingCopy.setCustomContext( optionalContext.getItemId() );
         }                 
        return component;
    }

    public WorkspaceUpdateReportResult moveFoldersWithHistory(IWorkspaceHandle workspaceHandle, 
            IComponentHandle sourceComponentHandle, IComponentHandle targetComponentHandle, 
            IFolderHandle[] foldersToMove, IFolderHandle[] newParents, 
            String sourceChangeSetComment, String targetChangeSetComment, 
            WorkspaceRefreshParameter currentState, ISynchronizationTimes[] clientSyncTimes, 
            IRepositoryProgressMonitorHandle monitorHandle) 
            throws TeamRepositoryException {
        // lock the workspace:
        List<IComponentHandle> components = Arrays.asList(new IComponentHandle[] {
                sourceComponentHandle, targetComponentHandle });
        // Both components are locked in the workspace before the access check and before the
        // refresh parameter is captured, so no other operation can change them in between.
        rtc.lock(null, Collections.singletonMap(workspaceHandle, components), null, Collections.EMPTY_LIST, null, null);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle,
                new IComponentHandle[] { sourceComponentHandle, targetComponentHandle });
        // The refresh parameter is taken before the move runs, so the refresh below reports the
        // changes made by the move.
        WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(
                    workspaceHandle, currentState, components, false, rtc);
        validateSyncTimes(clientSyncTimes);
        ScmServiceOperation op = new CrossComponentMoveOperation(workspaceHandle, 
                sourceComponentHandle, targetComponentHandle, foldersToMove, newParents, rtc,
                sourceChangeSetComment, targetChangeSetComment);
        // The operation runs under the locks taken above; its result is only completed with the
        // refresh afterwards.
        WorkspaceUpdateReportResult result = (WorkspaceUpdateReportResult) op.run(null);
        result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));
        return result;
    }
    
    public WorkspaceUpdateReportResult moveVersionablesWithHistory(IWorkspaceHandle workspaceHandle, 
            IComponentHandle sourceComponentHandle, IComponentHandle targetComponentHandle, 
            IVersionableHandle[] versionablesToMove, IFolderHandle[] newParents, 
            String sourceChangeSetComment, String targetChangeSetComment, 
            WorkspaceRefreshParameter currentState, ISynchronizationTimes[] clientSyncTimes, 
            IRepositoryProgressMonitorHandle monitorHandle) 
            throws TeamRepositoryException {
        // lock the workspace:
        List<IComponentHandle> components = Arrays.asList(new IComponentHandle[] {
                sourceComponentHandle, targetComponentHandle });
        // Same locking order as moveFoldersWithHistory: lock, check read access, capture refresh
        // state, then run the move.
        rtc.lock(null, Collections.singletonMap(workspaceHandle, components), null, Collections.EMPTY_LIST, null, null);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle,
                new IComponentHandle[] { sourceComponentHandle, targetComponentHandle });
        WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(
                    workspaceHandle, currentState, components, false, rtc);
        validateSyncTimes(clientSyncTimes);
        ScmServiceOperation op = new CrossComponentMoveOperation(workspaceHandle, 
                sourceComponentHandle, targetComponentHandle, versionablesToMove, newParents, rtc,
                sourceChangeSetComment, targetChangeSetComment);
        WorkspaceUpdateReportResult result = (WorkspaceUpdateReportResult) op.run(null);
        result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));
        return result;
    }

    public IWorkspaceHandle createWorkspaceWithoutFlows(IContributorHandle scopeHandle, String workspaceName, String description,
			ISynchronizationTimes[] clientSyncTimes, IRepositoryProgressMonitorHandle monitorHandle)
			throws TeamRepositoryException {

    	validateSyncTimes(clientSyncTimes);

		Workspace ws = rtc.createWorkspace();
		ws.setRealName(workspaceName);
		ws.setDescription(description);
		ws.setOwner(scopeHandle);
		ws.setStream(false);
		// Workspace time starts at 1 for a new workspace.
		ws.setTime(1L); // start with initial time
		// The workspace starts with an empty CurrentFlows object, so it has no flow targets.
		ws.setCurrentFlows(ScmFactory.eINSTANCE.createCurrentFlows());
        // New workspaces are private unless the client is a pure 3.0 client, matching the rule
        // used for contributor-owned components.
        setNewWorkspaceToPrivate(ws);
		rtc.checkCancelled(monitorHandle);
		return (WorkspaceHandle) ItemUtil.newItemHandle(ws, false);
	}

    private void setNewWorkspaceToPrivate(Workspace ws) {
        // Pure 3.0 clients are never given a custom context, so their workspaces keep the default
        // visibility.
        if (!CompatibilityUtil.isPure30Client()) {
            ws.setCustomContext(ReadAccessUtils.CUSTOM_PRIVATE);
        }
    }

	public WorkspaceRefreshResult createWorkspaceFromBaselineSet(IContributorHandle scopeHandle, String workspaceName, String description, IBaselineSetHandle sourceBaselineSet, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		// Read access to the baseline set is checked before it is fetched.
		validator.checkReadAccess(sourceBaselineSet);
		IBaselineSet source = rtc.fetchLatest(sourceBaselineSet);
		Workspace ws = rtc.createWorkspace();
		ws.setRealName(workspaceName);
		ws.setDescription(description);

		ws.setOwner(scopeHandle);
		ws.setStream(false);
		ws.setTime(1);

		setNewWorkspaceToPrivate(ws);

		Baseline[] bases = getBaselineInfo(source, true, rtc);
		for (Baseline baseline : bases) {
			SeedInfo seedInfo = new SeedInfo(baseline, rtc);
			// Each seeded component entry gets its own new CurrentFlows, separate from the
			// workspace-level one set below.
			WorkspaceUtils.addComponentEntry(ws, seedInfo, ScmFactory.eINSTANCE.createCurrentFlows(), rtc);
		}

		CurrentFlows currentFlows = ScmFactory.eINSTANCE.createCurrentFlows();
		ws.setCurrentFlows(currentFlows);

		// Cancellation is checked once, after all components are seeded and before the refresh.
		rtc.checkCancelled(monitor);

		WorkspaceRefreshResult result = WorkspaceUtils.refresh(ws, null, null, false, rtc);

		return result;
	}

	public WorkspaceRefreshResult createWorkspaceFromHistory(IContributorHandle scopeHandle, String workspaceName, String description, RemoteRepoDescriptor remoteDescriptor,
			IHistoryReference history, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// Only a WorkspaceComponentState is accepted as the history reference. Any other kind
		// throws IllegalArgumentException.
		if (history instanceof WorkspaceComponentState) {
			WorkspaceComponentState seed = (WorkspaceComponentState) history;
			IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);

			Workspace sourceWorkspace = rtc.fetchLatest(seed.getWorkspace());
			// First check read access to the source workspace
			if (!validator.validateManagedItem(sourceWorkspace)) {
				throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Workspace"), new Object[] { //$NON-NLS-1$
								rtc.getLoggedInContributor().getName(), sourceWorkspace.getName() }, new Object[0]));
			}

			validateSyncTimes(syncTimes);

			Workspace ws = rtc.createWorkspace();
			ws.setRealName(workspaceName);
			ws.setDescription(description);

			ws.setOwner(scopeHandle);
			ws.setStream(false);
			ws.setTime(1);

			setNewWorkspaceToPrivate(ws);

			for (HistoricEntry entry : HistoricEntryUtils.getComponentsInWorkspace(seed, null, rtc).values()) {
				// Need to fetch the component to know it is readable
				ComponentHandle componentHandle = ScmFactory.eINSTANCE.createComponentHandle();
				componentHandle.setItemId(entry.getComponentId());

				Component component = rtc.fetchLatest(componentHandle);
				// Components the caller cannot read are skipped silently. The new workspace may
				// therefore hold fewer components than the seed, and no error is raised.
				if (!validator.validateManagedItem(component)) {
					// User is missing read access on that component
					continue;
				}
				SeedInfo seedInfo = new SeedInfo(entry, rtc);
				WorkspaceUtils.addComponentEntry(ws, seedInfo, ScmFactory.eINSTANCE.createCurrentFlows(), rtc);
			}

			ws.setCurrentFlows(ScmFactory.eINSTANCE.createCurrentFlows());

			rtc.checkCancelled(monitor);

			return WorkspaceUtils.refresh(ws, null, null, false, rtc);
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Creates a private workspace, assigning it the specified owner.
	 *
	 * @param scopeHandle
	 *            the owner of the workspace.
	 * @param workspaceName
	 *            the name of the workspace.
	 * @param description
	 *            the description of the workspace.
	 * @param defaultFlow
	 *            may be {@code null} , otherwise it must point to a workspace
	 * @param remoteDescriptorForDefaultFlow
	 * @param sourceChangeHistory
	 *            the parent workspace to clone, or null if no parent is used.
	 * @param remoteDescriptorForSeed
	 * @param syncTimes
	 * @param monitor
	 *            a progress monitor, may be null
	 *
	 * @return the result of refreshing the newly created workspace.
	 * @throws TeamRepositoryException
	 * @throws PermissionDeniedException
	 *             if the logged-in user cannot read the default flow or the source workspace.
	 */
	public WorkspaceRefreshResult createWorkspace(IContributorHandle scopeHandle, String workspaceName, String description, IWorkspaceHandle defaultFlow, RemoteRepoDescriptor remoteDescriptorForDefaultFlow, IWorkspaceHandle sourceChangeHistory,
			RemoteRepoDescriptor remoteDescriptorForSeed, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		/*
		 * Lock the source workspace when it lives in this repository (no remote descriptor), so its history cannot change while it is used as the seed.
		 */
		if (sourceChangeHistory != null && remoteDescriptorForSeed == null) {
			// When the source workspace lives in this repository, it is locked before it is read,
			// so its history cannot change between the read-access check, the copy of its
			// component entries and the refresh. A remote source is not locked here.
			rtc.lock(Collections.singleton(sourceChangeHistory), Collections.singletonMap(sourceChangeHistory, null), null, Collections.EMPTY_LIST, null, null);
		}

		List<IWorkspaceHandle> toFetch = new ArrayList<IWorkspaceHandle>();
		if (remoteDescriptorForDefaultFlow == null && defaultFlow != null) {
			toFetch.add(defaultFlow);
		}
		if (sourceChangeHistory != null) {
			toFetch.add(sourceChangeHistory);
		}

		if (!toFetch.isEmpty()) {
			List<Item> toCheck = rtc.fetchLatest(toFetch);
			// The flags in checked line up with toFetch by position. With a local default flow and
			// a source, toFetch is [defaultFlow, source] and the source result is at index 1. With
			// a remote or null default flow, the source result is at index 0. Keep this index
			// logic in step with the order of the adds above.
			boolean[] checked = ReadAccessUtils.getFactory().getValidator(rtc).validateManagedItems(toCheck.toArray(new IManagedItem[toCheck.size()]));
			int next = 0;
			// A default flow with a remote descriptor is not fetched or read-checked here. Only
			// local handles are validated.
			if (remoteDescriptorForDefaultFlow == null && defaultFlow != null) {
				next = 1;
				if (!checked[0]) {
					throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Workspace"), new Object[] { //$NON-NLS-1$
									rtc.getLoggedInContributor().getName(), rtc.fetchLatest(defaultFlow).getName() }, new Object[0]));
				}
			}
			if (sourceChangeHistory != null) {
				if (!checked[next]) {
					throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Workspace"), new Object[] { //$NON-NLS-1$
									rtc.getLoggedInContributor().getName(), rtc.fetchLatest(sourceChangeHistory).getName() }, new Object[0]));
				}
			}
		}

		// Sync times are checked only after the lock and the read checks. A stale-data failure
		// therefore still leaves the source locked for the rest of the transaction.
		validateSyncTimes(syncTimes);

		Workspace ws = rtc.createWorkspace();
		ws.setRealName(workspaceName);
		ws.setDescription(description);
		ws.setOwner(scopeHandle);
		ws.setStream(false);
		ws.setTime(1);

		setNewWorkspaceToPrivate(ws);

		if (sourceChangeHistory != null) {
			// Hidden components in the source are left out unless INCLUDE_HIDDEN_COMPONENTS is
			// true.
			ComponentEntry[] entries = getComponentEntryInfo(sourceChangeHistory, true, !INCLUDE_HIDDEN_COMPONENTS, rtc);
			for (ComponentEntry entry : entries) {
				SeedInfo seedInfo = new SeedInfo(entry, rtc);
				ComponentEntry addedEntry = WorkspaceUtils.addComponentEntry(ws, seedInfo, ScmFactory.eINSTANCE.createCurrentFlows(), rtc);
				// Set source as operation source
				addedEntry.setOperationSource(sourceChangeHistory);
			}
		}

		CurrentFlows currentFlows = ScmFactory.eINSTANCE.createCurrentFlows();
		ws.setCurrentFlows(currentFlows);
		if (defaultFlow != null) {
			UUID itemId = defaultFlow.getItemId();
			FlowEntry acceptFlow = ScmFactory.eINSTANCE.createFlowEntry();
			acceptFlow.setTargetWorkspace(defaultFlow);
			acceptFlow.setFlags(1);
			if (remoteDescriptorForDefaultFlow != null) {
				// Each flow entry gets its own RemoteDescriptor rather than sharing one instance
				// between the accept and deliver entries.
				RemoteDescriptor descriptor = ScmFactory.eINSTANCE.createRemoteDescriptor();
				descriptor.setRepoRoot(remoteDescriptorForDefaultFlow.getRepoRoot());
				descriptor.setRepoURI(remoteDescriptorForDefaultFlow.getRepoURI());
				acceptFlow.setRemoteDescriptor(descriptor);
			}
			FlowEntry deliverFlow = ScmFactory.eINSTANCE.createFlowEntry();
			deliverFlow.setTargetWorkspace(defaultFlow);
			deliverFlow.setFlags(2);
			if (remoteDescriptorForDefaultFlow != null) {
				RemoteDescriptor descriptor = ScmFactory.eINSTANCE.createRemoteDescriptor();
				descriptor.setRepoRoot(remoteDescriptorForDefaultFlow.getRepoRoot());
				descriptor.setRepoURI(remoteDescriptorForDefaultFlow.getRepoURI());
				deliverFlow.setRemoteDescriptor(descriptor);
			}

			// The deliver flow is added before the accept flow. The current and default accept and
			// deliver targets all point at the same defaultFlow item id.
			ws.getFlows().add(deliverFlow);
			ws.getFlows().add(acceptFlow);
			currentFlows.setCurrentAcceptFlow(itemId);
			currentFlows.setDefaultAcceptFlow(itemId);
			currentFlows.setCurrentDeliverFlow(itemId);
			currentFlows.setDefaultDeliverFlow(itemId);
		}

		rtc.checkCancelled(monitor);

		return WorkspaceUtils.refresh(ws, null, null, false, rtc);
	}

	public WorkspaceRefreshResult createStream(IProcessAreaHandle scopeHandle, String streamName, String description, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);

		Workspace ws = rtc.createWorkspace();
		ws.setRealName(streamName);
		ws.setDescription(description);
		// A stream is owned by a process area, not a contributor, and unlike a workspace it is not
		// made private.
		ws.setOwner(scopeHandle);
		ws.setStream(true);
		ws.setTime(1);
		ws.setCurrentFlows(ScmFactory.eINSTANCE.createCurrentFlows());

		// Listeners are notified before the refresh, while the stream is still only in this
		// transaction.
		ScmChangeEventUtils.notifyPostCreateStream(rtc, ws);

		WorkspaceRefreshResult result = WorkspaceUtils.refresh(ws, null, null, false, rtc);

		return result;
	}

	/**
	 * Locks and deletes the workspace.
	 *
	 * @param workspaceHandle
	 *            the handle of the workspace to delete.
	 * @param syncTimes
	 * @param monitor
	 *            a progress monitor, may be null
	 *
	 * @throws TeamRepositoryException
	 */
	public void deleteWorkspace(IWorkspaceHandle workspaceHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

		Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = Collections.singletonMap(workspaceHandle, null);
		// The workspace is locked before the sync times are compared, so the checked times cannot
		// change before the delete. The same map is passed for both component-lock arguments.
		rtc.lock(Collections.singleton(workspaceHandle), toLock, toLock, Collections.EMPTY_LIST, null, null);
		toLock = null;

		validateSyncTimes(syncTimes);

		WorkspaceUtils.deleteWorkspace(workspaceHandle, rtc);
	}

	public IBaselineSet backupAndDeleteStream(IWorkspaceHandle workspaceHandle, IWorkspaceHandle peerWorkspaceHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = Collections.singletonMap(workspaceHandle, null);
		rtc.lock(Collections.singleton(workspaceHandle), toLock, toLock, Collections.EMPTY_LIST, null, null, Collections.EMPTY_LIST, true);
		toLock = null;

		IWorkspace stream = rtc.fetchLatest(workspaceHandle);
		// Only streams may be backed up and deleted. A plain workspace is rejected after it has
		// already been locked.
		if (!stream.isStream()) {
			throw new InvalidWorkspaceOperationException(Messages.getString("ScmServiceInternal.19")); //$NON-NLS-1$
		}

		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		// Both the stream and the peer that receives the backup must be readable. An empty
		// component array checks the workspaces themselves.
		validator.checkReadAccess(workspaceHandle, new IComponentHandle[0]);
		validator.checkReadAccess(peerWorkspaceHandle, new IComponentHandle[0]);

		String backupLabel = NLS.bind(Messages.getString("ScmServiceInternal.22"), stream.getName(), new Object[0]); //$NON-NLS-1$

		List<ComponentEntry> entries = getComponentEntries(workspaceHandle);
		IBaselineSet bs = null;
		// A stream with no component entries still produces a backup, as an empty baseline set.
		// That means a baseline set is always added to the peer.
		if (entries.size() > 0) {
			bs = BaselineUtils.createBaselineSet(workspaceHandle, backupLabel, backupLabel, 1, new ArrayList<>(), entries, rtc, null);

			/*
			 * Record a basis history entry for each working-copy entry whose last operation created the baseline set.
			 */
			for (ComponentEntry ce : entries) {
				// Each entry is fetched again because creating the baseline set may have updated
				// it. The reassignment changes only the loop variable.
				ce = rtc.fetchLatest(ce);
				if (ce.isWorkingCopy() && ce.getLastOperation() == HistoricEntry.OperationKind.CREATE_BASELINE_SET.ordinal()) {
					rtc.createHistoricBasisEntry(ce, HistoricEntry.OperationKind.CREATE_BASELINE_SET);
				}
			}
		} else {
			// Create a completely empty baseline set.
			bs = BaselineUtils.createEmptyBaselineSet(workspaceHandle, backupLabel, backupLabel, rtc);
		}
		// The backup is attached to the peer before the stream is deleted. The returned set is the
		// one produced by addBaselineSet, not the one created above.
		bs = addBaselineSet(peerWorkspaceHandle, bs, null, null);
		WorkspaceUtils.deleteWorkspace(workspaceHandle, rtc);
		return bs;
	}

	public void validateSyncTimes(ISynchronizationTimes[] syncTimes) throws TeamRepositoryException {
		validateSync(syncTimes, rtc);
	}

	public static void validateSync(ISynchronizationTimes[] syncTimes, ScmTransactionContext rtc) throws TeamRepositoryException, StaleDataException {
		if (syncTimes == null)
			return;

		List<IItemHandle> toFetch = new ArrayList<IItemHandle>();
		Map<UUID, List<IComponentHandle>> componentEntriesToFind = new HashMap<UUID, List<IComponentHandle>>();
		for (ISynchronizationTimes times : syncTimes) {
			SynchronizationTimes sTimes = (SynchronizationTimes) times;
			// A zero workspace time or component state means the caller does not want that value
			// checked. Only nonzero values cause a fetch or a comparison. A null array skips
			// validation entirely.
			if (sTimes.getWorkspaceTime() != 0L) {
				toFetch.add(sTimes.getWorkspace());
			}
			// The handle lists are keyed by workspace id. When the same workspace appears in
			// several entries, its components are gathered into one list and looked up together.
			List<IComponentHandle> componentHandles = componentEntriesToFind.get(sTimes.getWorkspace().getItemId());
			for (ComponentStateSummary t : sTimes.getComponentTimes()) {
				if (t.getChangeHistoryState() != 0 || t.getConfigurationState() != 0) {
					if (componentHandles == null) {
						componentHandles = new ArrayList<IComponentHandle>();
						componentEntriesToFind.put(sTimes.getWorkspace().getItemId(), componentHandles);
					}
					componentHandles.add(t.getComponent());
				}
			}
		}

		for (Map.Entry<UUID, List<IComponentHandle>> mapEntry : componentEntriesToFind.entrySet()) {
			WorkspaceHandle handle = (WorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(mapEntry.getKey(), null);
			Collection<ComponentEntry> entries = WorkspaceUtils.findComponentEntriesForComponentsInWorkspace(handle, mapEntry.getValue(), rtc);
			toFetch.addAll(entries);
		}
		// Workspaces and component entries are fetched in one batch. The results are told apart by
		// type below, so their order does not matter.
		List<Item> fetched = rtc.fetchLatest(toFetch);
		toFetch = null;

		Map<UUID, Map<UUID, Long>> configurationTimes = new HashMap<UUID, Map<UUID, Long>>();
		Map<UUID, Map<UUID, Long>> changeHistoryTimes = new HashMap<UUID, Map<UUID, Long>>();
		Map<UUID, Long> workspaceTimes = new HashMap<UUID, Long>();

		// Stored states are indexed as workspace id to component id to value, so the second pass
		// can look up each requested value directly.
		for (Item i : fetched) {
			if (i instanceof IWorkspace) {
				workspaceTimes.put(i.getItemId(), ((Workspace) i).getTime());
			} else {
				ComponentEntry e = (ComponentEntry) i;
				Map<UUID, Long> componentConfTimes = configurationTimes.get(e.getWorkspace().getItemId());
				if (componentConfTimes == null) {
					componentConfTimes = new HashMap<UUID, Long>();
					configurationTimes.put(e.getWorkspace().getItemId(), componentConfTimes);
				}
				componentConfTimes.put(e.getComponent().getItemId(), e.getConfigurationState());

				Map<UUID, Long> componentCHTimes = changeHistoryTimes.get(e.getWorkspace().getItemId());
				if (componentCHTimes == null) {
					componentCHTimes = new HashMap<UUID, Long>();
					changeHistoryTimes.put(e.getWorkspace().getItemId(), componentCHTimes);
				}
				componentCHTimes.put(e.getComponent().getItemId(), e.getChangeHistoryState());
			}
		}

		for (ISynchronizationTimes times : syncTimes) {
			SynchronizationTimes sTimes = (SynchronizationTimes) times;
			if (sTimes.getWorkspaceTime() != 0L) {
				// A requested time fails when it differs from the stored one or when no stored
				// value was found. For example, a caller holding workspace time 5 against a stored
				// time of 6 gets a StaleDataException. So does a component that no longer has an
				// entry in the workspace.
				if (!workspaceTimes.containsKey(sTimes.getWorkspace().getItemId()) || sTimes.getWorkspaceTime() != workspaceTimes.get(sTimes.getWorkspace().getItemId())) {
					throw new StaleDataException(NLS.bind(Messages.getString("ScmServiceInternal.2"), WorkspaceUtils.nameTag(sTimes.getWorkspace(), rtc), new Object[0])); //$NON-NLS-1$
				}
			}
			// A workspace with no matching component entries gets an empty map. Every nonzero
			// component state for it then fails as stale.
			Map<UUID, Long> componentCHTimes = changeHistoryTimes.get(sTimes.getWorkspace().getItemId());
			if (componentCHTimes == null) {
				componentCHTimes = Collections.emptyMap();
			}
			Map<UUID, Long> componentConfTimes = configurationTimes.get(sTimes.getWorkspace().getItemId());
			if (componentConfTimes == null) {
				componentConfTimes = Collections.emptyMap();
			}

			for (ComponentStateSummary t : sTimes.getComponentTimes()) {
				if (t.getChangeHistoryState() != 0L) {
					if (!componentCHTimes.containsKey(t.getComponent().getItemId()) || t.getChangeHistoryState() != componentCHTimes.get(t.getComponent().getItemId())) {
						throw new StaleDataException(NLS.bind(Messages.getString("ScmServiceInternal.3"), new Object[] { WorkspaceUtils.nameTag(sTimes.getWorkspace(), rtc), ComponentUtils.nameTag(t.getComponent(), rtc) }, new Object[0])); //$NON-NLS-1$
					}
				}
				if (t.getConfigurationState() != 0L) {
					if (!componentConfTimes.containsKey(t.getComponent().getItemId()) || t.getConfigurationState() != componentConfTimes.get(t.getComponent().getItemId())) {
						throw new StaleDataException(NLS.bind(Messages.getString("ScmServiceInternal.4"), new Object[] { WorkspaceUtils.nameTag(sTimes.getWorkspace(), rtc), ComponentUtils.nameTag(t.getComponent(), rtc) }, new Object[0])); //$NON-NLS-1$
					}
				}
			}
		}
	}

	public void lock(Collection<IWorkspaceHandle> workspaces, Map<IWorkspaceHandle, Collection<IComponentHandle>> components) throws TeamRepositoryException {
		// The same component map is passed for both component-lock arguments.
		rtc.lock(workspaces, components, components, Collections.EMPTY_LIST, null, null);
	}


	public IComponentStateSummary[] getWorkspaceComponentStateSummaries(IWorkspaceHandle workspaceHandle, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		Workspace ws = rtc.fetchLatest(workspaceHandle);
		// Denied access throws before any component is read. The message names the logged-in
		// contributor and the stream or workspace.
		if (!ReadAccessUtils.getFactory().getValidator(rtc).validateManagedItem(ws)) {
			String msg;
			if (ws.isStream()) {
				msg = NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Stream"), //$NON-NLS-1$
						new Object[] {rtc.getLoggedInContributor().getName(), ws.getName()}, new Object[0]);
			}
			else {
				msg = NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Workspace"), //$NON-NLS-1$
						new Object[] {rtc.getLoggedInContributor().getName(), ws.getName()}, new Object[0]);
			}
			throw new PermissionDeniedException(msg);
		}

		final List<IComponentStateSummary> summaries = new ArrayList<IComponentStateSummary>();
		final IWorkspace workspace = rtc.fetchLatest(workspaceHandle);
		rtc.addWorkspaceTimeDependency(workspace);

		final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		WorkspaceUtils.forEachWorkspaceComponentEntry(workspaceHandle, true /*includeVisibleOnly*/, rtc,
		                                              new WorkspaceUtils.IVisitComponentEntry() {
				                                          public boolean visit(ComponentEntry entry, Component component) throws TeamRepositoryException {
				                                        	  // Components the caller cannot read are left out of
				                                        	  // the result instead of failing the call.
				                                        	  if (!validator.validateManagedItems(new IManagedItem[] { component })[0]) {
				                                        		  return true;
				                                        	  }
				                                        	  rtc.addChangeHistoryTimeDependency(entry);
				                                        	  // May add null for an entry whose configuration
				                                        	  // state is 0.
				                                        	  ComponentStateSummary summary = getComponentStateSummary(entry);
				                                        	  summaries.add(summary);
				                                        	  return true;
				                                          }
		}
		                                             );

		IComponentStateSummary[] result = new IComponentStateSummary[summaries.size()];
		summaries.toArray(result);
		return result;
	}


	public IComponentStateSummary getWorkspaceComponentStateSummary(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		Workspace ws = rtc.fetchLatest(workspaceHandle);
		if (!ReadAccessUtils.getFactory().getValidator(rtc).validateManagedItem(ws)) {
			String msg;
			if (ws.isStream()) {
				msg = NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Stream"), //$NON-NLS-1$
						new Object[] {rtc.getLoggedInContributor().getName(), ws.getName()}, new Object[0]);
			}
			else {
				msg = NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Workspace"), //$NON-NLS-1$
						new Object[] {rtc.getLoggedInContributor().getName(), ws.getName()}, new Object[0]);
			}
			throw new PermissionDeniedException(msg);
		}

		final IWorkspace workspace = rtc.fetchLatest(workspaceHandle);
		final Component component = rtc.fetchLatest(componentHandle);
		rtc.addWorkspaceTimeDependency(workspace);

		// Get the component entry
		ComponentEntry entry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspace, componentHandle, rtc);

		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		// Returns null both when the component is not in the workspace and when it cannot be read.
		// Callers cannot tell these apart.
		if (entry != null && validator.validateManagedItems(new IManagedItem[] { component })[0]) {
			rtc.addChangeHistoryTimeDependency(entry);
			return getComponentStateSummary(entry);
		}

		return null;
	}


	/**
	 * Records the component state summaries before and after an update in the report,
	 * taking the current state of the component entry as the before state.
	 *
	 * All updates are performed within the passed-in transaction.
	 */
	public static void internalUpdateConfigurationStateSummaries(
			                                   final UpdateReport updateReport, ComponentEntry componentEntry,
			                                   boolean preflight, HistoricEntry.OperationKind operationKind,
			                                   ScmTransactionContext rtc)
			                                                          throws TeamRepositoryException {
		// Captured before anything is modified, so it reflects the entry as it stands on entry.
		ComponentStateSummary beforeState = getComponentStateSummary(componentEntry);

		// Passing true means the configuration state is not forced forward. It advances only if
		// the report names this component as affected.
		internalUpdateConfigurationStateSummaries(updateReport, componentEntry, preflight, true /*updateReportHasDetails*/, beforeState, operationKind, rtc);
	}


	public static ComponentStateSummary getComponentStateSummary(ComponentEntry componentEntry) {
		// A configuration state of 0 yields no summary. Callers receive null and must handle it.
		if (componentEntry.getConfigurationState() == 0) {
			return null;
		}
		ComponentStateSummary summaryBefore = ScmDtoFactory.eINSTANCE.createComponentStateSummary();
		summaryBefore.setComponent(componentEntry.getComponent());
		summaryBefore.setChangeHistoryState(componentEntry.getChangeHistoryState());
		summaryBefore.setConfigurationState(componentEntry.getConfigurationState());
		summaryBefore.setCurrentPatchState(componentEntry.getCurrentPatchState());
		summaryBefore.setAcceptQueueState(componentEntry.getAcceptQueueState());
		summaryBefore.setLockState(componentEntry.getLockState());
		return summaryBefore;
	}


	/**
	 * Records the component state summaries before and after an update in the report.
	 *
	 * All updates are performed within the passed-in transaction.
	 *
	 * @param operationKind  The operation for which the configuration is being updated
	 * @param rtc   The shared transaction model.
	 */
	public static void internalUpdateConfigurationStateSummaries(
			                 final UpdateReport updateReport, final ComponentEntry componentEntry,
			                 boolean preflight, boolean updateReportHasDetails,
			                 final ComponentStateSummary beforeStateSummary,
			                 HistoricEntry.OperationKind operationKind, ScmTransactionContext rtc)
			                                                          throws TeamRepositoryException {

		// Update the configuration and change history states; port states stay unchanged
		updateComponentStateSummary(updateReport, componentEntry, beforeStateSummary, preflight, !updateReportHasDetails /*alwaysUpdateConfigurationState*/,
				                            true /*updateChangeHistoryState*/, false /*updateCurrentPortState*/, false /*updatePendingPortsState*/, 0L,
				                            operationKind, rtc);
	}


	/**
	 * Adds the entry's before summary (if any) and an after summary to the report. Outside
	 * preflight, it also advances each selected state on a working copy of the entry. Each new
	 * value is derived from that state's current value.
	 */
	public static void updateComponentStateSummary(
			                 final UpdateReport updateReport, ComponentEntry componentEntry,
			                 ComponentStateSummary beforeStateSummary,
			                 boolean preflight, boolean alwaysUpdateConfigurationState,
			                 boolean updateChangeHistoryState, boolean updateCurrentPortState, boolean updatePendingPortsState, long numPendingPorts,
			                 HistoricEntry.OperationKind operationKind, ScmTransactionContext rtc)
			                                                          throws TeamRepositoryException {

		IComponentHandle handle = componentEntry.getComponent();

		if (beforeStateSummary != null) {
			// A null before summary (configuration state 0) is left out, so the before and after
			// lists can differ in length.
			updateReport.getComponentStateSummariesBefore().add(beforeStateSummary);
		}

		ComponentStateSummary summary = ScmDtoFactory.eINSTANCE.createComponentStateSummary();
		summary.setComponent(handle);
		summary.setConfigurationState(componentEntry.getConfigurationState());
		summary.setChangeHistoryState(componentEntry.getChangeHistoryState());
		summary.setCurrentPatchState(componentEntry.getCurrentPatchState());
		summary.setAcceptQueueState(componentEntry.getAcceptQueueState());
		summary.setLockState(componentEntry.getLockState());

		// In preflight nothing is persisted, and the after summary simply repeats the entry's
		// current states.
		if (!preflight) {
			// Make sure we have a working copy for modification
			componentEntry = rtc.getWorkingCopy(componentEntry, operationKind);

			// The configuration state only advances when forced or when the report already lists
			// this component as affected. Callers must therefore record affected components in the
			// report before calling.
			if (alwaysUpdateConfigurationState || hasReportedUpdates(updateReport, handle)) {
				long nextId = ScmTransactionContext.getNextTime(componentEntry.getConfigurationState());
				summary.setConfigurationState(nextId);
				componentEntry.setConfigurationState(nextId);

			}


			if (updateChangeHistoryState) {
				long nextId = ScmTransactionContext.getNextTime(componentEntry.getChangeHistoryState());
				componentEntry.setChangeHistoryState(nextId);
				summary.setChangeHistoryState(nextId);
			}

			if (updateCurrentPortState) {
				long nextId = ScmTransactionContext.getNextTime(componentEntry.getCurrentPatchState());
				summary.setCurrentPatchState(nextId);
				componentEntry.setCurrentPatchState(nextId);
			}

			if (updatePendingPortsState) {
				long nextId = ScmTransactionContext.getNextTime(componentEntry.getAcceptQueueState());
				summary.setAcceptQueueState(nextId);
				componentEntry.setAcceptQueueState(nextId);
				// The queue size is written only together with a new accept queue state, never on
				// its own.
				componentEntry.setAcceptQueueSize(numPendingPorts);
			}
		}

		// The after summary is always added, in preflight too.
		updateReport.getComponentStateSummaries().add(summary);
	}


	/*
	 * Updates the component state summaries after a commit, removing the pending ports
	 * of the committed change sets.
	 */
	public static void updateAfterCommit(
			                 final UpdateReport updateReport, final ComponentEntry workspaceComponentEntry, List<IChangeSetHandle> handles,
			                 boolean preflight, ScmTransactionContext rtc)
			                                                          throws TeamRepositoryException {
		// Worked example: a queue size of 7 with 3 matching records deleted gives a new count of 4
		// and bumps the accept queue state. With 0 deleted, the queue state and size are left as
		// they were.
		long pendingPorts = workspaceComponentEntry.getAcceptQueueSize();
		long portsDeleted = removeAffectedPendingPorts(workspaceComponentEntry, handles, rtc);
		boolean updatePendingPorts = portsDeleted > 0;
		long pendingPortCount = pendingPorts - portsDeleted;

		// Taken after the pending port records are deleted but before any state is bumped, so it
		// reports the entry's states as they were before the commit.
		ComponentStateSummary beforeStateSummary = getComponentStateSummary(workspaceComponentEntry);

		// Call updateComponentStateSummary to actually persist the modified state
		updateComponentStateSummary(updateReport, workspaceComponentEntry,
				beforeStateSummary,
				preflight, false,
				true /*updateChangeHistoryState*/, false /*updateCurrentPortState*/, updatePendingPorts, pendingPortCount,
				HistoricEntry.OperationKind.COMMIT, rtc);
	}


	/**
	 * Remove the pending ports.
	 *
	 * @param workspaceComponentEntry
	 * @param handles
	 * @param rtc
	 * @return the number of pending ports removed
	 * @throws TeamRepositoryException
	 */
	private static long removeAffectedPendingPorts(ComponentEntry workspaceComponentEntry, List<IChangeSetHandle> handles, ScmTransactionContext rtc) throws TeamRepositoryException {

		UUID[] ids = new UUID[handles.size()];
		int count = 0;
		for (IChangeSetHandle changeSetHandle : handles) {
			ids[count++] = changeSetHandle.getItemId();
		}

		UUID workspaceID = workspaceComponentEntry.getWorkspace().getItemId();
		UUID componentID = workspaceComponentEntry.getComponent().getItemId();
		AcceptQueueHelper helper = new AcceptQueueHelper(rtc);
		// Only records that exist for these change sets are deleted. The returned count is the
		// number found, which can be less than the number of handles.
		Set<UUID> portsToDelete = helper.queryForRecords(workspaceID, componentID, ids);
		helper.deletePendingPorts(workspaceID, componentID, portsToDelete.toArray(new UUID[portsToDelete.size()]));
		return portsToDelete.size();
	}


	/**
	 * Determine if the specified component handle was the target of any update in the report
	 * @param updateReport
	 * @param handle
	 * @return true if updates reported.
	 */
	private static boolean hasReportedUpdates(
			                 final UpdateReport updateReport,
			                 IComponentHandle handle) {
		boolean hasUpdates = false;
		// Matches by item id only, so any report entry for the same component counts regardless of
		// its state.
		Iterator iter = updateReport.getAffectedComponents().iterator();
		while (iter.hasNext()) {
			ComponentHandle compHandle = (ComponentHandle) iter.next();
			if (compHandle.sameItemId(handle)) {
				hasUpdates = true;
				break;
			}
		}
		return hasUpdates;
	}


	public static void internalSetUnchangedConfigurationStateSummaries(
			                 ComponentEntry entry, UpdateReport report) {
		// Its the same, add them to both before and after
		report.getComponentStateSummariesBefore().add(getComponentStateSummary(entry));
		report.getComponentStateSummaries().add(getComponentStateSummary(entry));
	}

	/**
	 * Only the after list is filled, since the entry has no earlier state to report.
	 */
	public static void internalSetAddedConfigurationStateSummaries(
			                 ComponentEntry entry, UpdateReport report) {
		ComponentStateSummary summary = getComponentStateSummary(entry);
		report.getComponentStateSummaries().add(summary);
	}




	/**
	 * Fetches the workspace's component entries. Unless allowActiveChanges is set, it throws when
	 * any entry has conflicts or an active change set at the head of its history.
	 */
	private static ComponentEntry[] getComponentEntryInfo(
			                 IWorkspaceHandle sourceWorkspace, boolean allowActiveChanges, boolean visibleOnly,
			                 ScmTransactionContext rtc)
			                                                  throws TeamRepositoryException {

		List<ComponentEntryHandle> entries = new ArrayList<ComponentEntryHandle>(WorkspaceUtils.findComponentEntriesForWorkspace(sourceWorkspace, visibleOnly, rtc));
		List<ComponentEntry> parentComponentEntries = new ArrayList<ComponentEntry>(entries.size());

		// fetch entries in batches of 2048
		int left = entries.size();
		// Fetches in slices of at most 2048 handles. For 5000 entries the slices are [0,2048),
		// [2048,4096) and [4096,5000), the last of size 904. An empty list runs no fetch at all.
		for (int i = 0; left > 0; i++) {
			int from = i * 2048;
			int size = Math.min(2048, left);
			parentComponentEntries.addAll(rtc.fetchLatest(entries.subList(from, from + size)));
			left -= size;
		}


		// Unless active changes are allowed, reject entries with conflicts or whose
		// latest history node holds an active change set.
		Iterator iter = parentComponentEntries.iterator();
		while (iter.hasNext()) {
			ComponentEntry entry = (ComponentEntry) iter.next();
			if (!allowActiveChanges && !entry.getConflicts().isEmpty()) {
				throw new TeamRepositoryException(new UnsupportedOperationException(
						                                  Messages.getString("ScmServiceInternal.35"))); //$NON-NLS-1$
			}

			Merger.ScmIterator<HistoryGraphNode> changeSets =
					rtc.getHistoryGraphNodeIterator(entry.getHistoryGraphNode());
			try {
				// Walks history nodes from the entry's latest node and stops at the first node
				// without an active change set, so only that leading run of nodes is examined.
				// When active changes are allowed, the loop just drains that run without effect.
				while (changeSets.hasNext(5)) {
					HistoryGraphNode cs = changeSets.next(5);
					if (!cs.containsActiveChangeSet()) {
						break;
					}
					if (!allowActiveChanges) {
						throw new TeamRepositoryException(new UnsupportedOperationException(
								                                  Messages.getString("ScmServiceInternal.35"))); //$NON-NLS-1$
					}
				}
			} finally {
				// Closed in finally so the iterator is released even when an active change set
				// causes a throw.
				changeSets.close();
			}
		}

		return parentComponentEntries.toArray(new ComponentEntry[parentComponentEntries.size()]);
	}


	/**
	 * Grab the Baseline array from the BaselineSet.
	 * @param baselineSet
	 * @param visibleOnly - return only the baselines of readable components
	 * @param rtc
	 * @return baseline array
	 * @throws TeamRepositoryException
	 */
	private static Baseline[] getBaselineInfo(IBaselineSet baselineSet, boolean visibleOnly, ScmTransactionContext rtc)
			                                                                                                                                            throws TeamRepositoryException {
		// Get baselines in batches of 2048
		List<IBaselineHandle> baselineHandles = baselineSet.getBaselines();
		List<Baseline> baselines = new ArrayList<Baseline>();

		int left = baselineHandles.size();
		// Same slicing as for component entries: 3000 handles fetch [0,2048) then [2048,3000).
		// Result order follows handle order, which the index-based filtering below depends on.
		for (int i = 0; left > 0; i++) {
			int from = i * 2048;
			int size = Math.min(2048, left);
			baselines.addAll(rtc.fetchLatest(baselineHandles.subList(from, from + size)));
			left -= size;
		}

		// Copy the baselines
		List<IComponentHandle> componentHandles = new ArrayList<IComponentHandle>(baselines.size());
		List<Baseline> bases = new ArrayList<Baseline>(baselines.size());
		for (Baseline basis : baselines) {
			componentHandles.add(basis.getComponent());
			bases.add(basis);
		}
		// When visibleOnly is set, baselines whose components the caller cannot read are dropped.
		if (visibleOnly) {
			IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
			List<Component> components = FetchUtil.fetchAllLatest(componentHandles, rtc, true);
			IManagedItem[] comps =components.toArray(new IManagedItem[components.size()]);

			// Remove all hidden components
			boolean[] accessible = validator.validateManagedItems(comps);
			// Walk backwards so that removing index i never shifts a later index still to be
			// checked. This relies on accessible[i] and the fetched component i belonging to
			// baseline i, so the fetch must keep handle order and size.
			for (int i = accessible.length - 1; i >= 0; i--) {
				if (!accessible[i]) {
					bases.remove(i);
				}
			}
		}
		return bases.toArray(new Baseline[bases.size()]);
	}

	/**
	 * Creates a new workspace or stream owned by scopeHandle. It copies the peer's flows, visible
	 * component entries and folder baseline map, then returns the refresh result.
	 */
	public WorkspaceRefreshResult copyWorkspace(IAuditableHandle scopeHandle, IWorkspaceHandle peerWorkspaceHandle, RemoteRepoDescriptor remoteDescriptor,
			String workspaceName, String description,
			ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// The peer workspace is locked only for a local copy, before it is read, so it cannot
		// change while being copied.
		if (remoteDescriptor == null) {
			rtc.lock(Collections.singleton(peerWorkspaceHandle), Collections.singletonMap(peerWorkspaceHandle, null), null, Collections.EMPTY_LIST, null, null);
		}
		validateSyncTimes(syncTimes);

		Workspace peerWorkspace = rtc.fetchLatest(peerWorkspaceHandle);
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		// Read access is checked before anything is created, so a denied caller leaves no new
		// workspace behind.
		if (!validator.validateManagedItem(peerWorkspace)) {

			String msg;
			if (peerWorkspace.isStream()) {
				msg = NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Stream"), //$NON-NLS-1$
						                                 new Object[] {rtc.getLoggedInContributor().getName(), peerWorkspace.getName()}, new Object[0]);
			}
			else {
				msg = NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Workspace"), //$NON-NLS-1$
						                                 new Object[] {rtc.getLoggedInContributor().getName(), peerWorkspace.getName()}, new Object[0]);
			}
			throw new PermissionDeniedException(msg);
		}

		// Any scope other than a contributor yields a stream. Workspaces may copy entries with
		// active changes or conflicts; streams reject them.
		boolean isStream = !(scopeHandle instanceof IContributorHandle);
		// visibleOnly is the negation of INCLUDE_HIDDEN_COMPONENTS, so with the flag false only
		// visible components are copied.
		ComponentEntry[] entries = getComponentEntryInfo(peerWorkspace, !isStream, !INCLUDE_HIDDEN_COMPONENTS, rtc);

		Workspace ws = rtc.createWorkspace();
		ws.setRealName(workspaceName);
		ws.setDescription(description);
		ws.setOwner(scopeHandle);
		ws.setStream(isStream);
		ws.setTime(1L);
		if (!isStream) {
			setNewWorkspaceToPrivate(ws);
		}

		for (Iterator iter = peerWorkspace.getFlows().iterator(); iter.hasNext(); ) {
			// Copies are made instead of reusing the peer's objects. An EMF object added to
			// another containment list is removed from its old container, which would strip the
			// peer workspace.
			FlowEntry copy = (FlowEntry) ItemEmfUtils.copyPersistentExceptInternalId((EObject) iter.next());
			ws.getFlows().add(copy);
		}
		ws.setCurrentFlows((CurrentFlows) ItemEmfUtils.copyPersistentExceptInternalId((EObject) peerWorkspace.getCurrentFlows()));

		Map<UUID, CurrentFlows> allComponentFlows = new HashMap<UUID, CurrentFlows>();
		// Keyed by component item id so each copied entry picks up the flows of the same
		// component.
		for (ComponentFlow flow : peerWorkspace.getCurrentComponentFlows()) {
			allComponentFlows.put(flow.getComponent().getItemId(), flow.getCurrentFlows());
		}

		for (ComponentEntry entry: entries) {
			if (isStream && !entry.getConflicts().isEmpty()) {
				throw new TeamRepositoryException(new UnsupportedOperationException(
						                                  Messages.getString("ScmServiceInternal.35"))); //$NON-NLS-1$
			}
			SeedInfo seedInfo = new SeedInfo(entry, rtc);
			CurrentFlows flow = (CurrentFlows) ItemEmfUtils.copyPersistentExceptInternalId((EObject) allComponentFlows.get(entry.getComponent().getItemId()));

			WorkspaceUtils.addComponentEntry(ws, seedInfo, flow, rtc);
		}
		// Runs after all component entries are added to the new workspace.
		FoldersBaselineMapUtility.clone(rtc, this, peerWorkspaceHandle, ws);
		if (ws.isStream()) {
			// Only streams send the creation notice, after their entries and folder map exist and
			// before the refresh.
			ScmChangeEventUtils.notifyPostCreateStream(rtc,ws);
		}
		return WorkspaceUtils.refresh(ws, null, null, false, rtc);
	}

	/**
	 * Retrieves the direct children of the specified folders in the given
	 * configuration.
	 *
	 * @param configuration
	 *            A configuration provider
	 * @param folders
	 *            The folders to query for children
	 * @param syncTimes
	 *            The synchronization times to validate
	 * @return the {@link FolderEntryReport} objects of the children
	 */
	
	public FolderEntryReport[] retrieveChildrenOfItemsFromConfig(
			ServiceConfigurationProvider configuration, IFolderHandle[] folders,
			ISynchronizationTimes[] syncTimes)
			throws TeamRepositoryException {
		
		validateSyncTimes(syncTimes);
		final ConfigurationHandle configurationHandle = ConfigurationUtils.getConfigurationHandle(rtc, configuration);
		
		// Arrays.asList needs a non-null array, so a null folders argument throws here.
		return internalBasicChildEntries(configurationHandle, Arrays.asList(folders));
	}

	
	public FolderEntryReport[] configurationChildEntriesMultiple(
			ServiceConfigurationProvider configProvider,
			IFolderHandle[] folderHandles, ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {

		validateSyncTimes(syncTimes);

		ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configProvider);
		// Same path as retrieveChildrenOfItemsFromConfig. The folder handles array must be
		// non-null.
		return internalBasicChildEntries(configHandle, Arrays.asList(folderHandles));
	}

    // Child entries of the root folder of the configuration
    public FolderEntryReport configurationChildEntriesForRoot(ServiceConfigurationProvider configProvider, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // Sync times are validated before the configuration is resolved, so a bad request fails
        // before any lookup.
        validateSyncTimes(syncTimes);
        ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configProvider);
        IFolderHandle root = getRootFolderFromConfig(configHandle);
        // Only one folder is asked for, so the single report sits at index 0 of the returned
        // array.
        return internalBasicChildEntries(configHandle, Collections.singletonList(root))[0];
    }
    public WorkspaceItemResult createChangeSet(final IWorkspaceHandle workspaceHandle, final IComponentHandle componentHandle, String comment, boolean setCurrent, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }


    public static IVersionableHandle[] internalRetrieveChildHandlesFromConfig(
            ConfigurationHandle configHandle,
            IVersionableHandle versionableItemHandle,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        // The returned array is sized and ordered by these selections, and each handle carries
        // both the child's item id and its selected state id.
        Collection selections =
            ConfigurationUtils.internalRetrieveChildStateSelectionsFromConfig(
                    configHandle, Collections.singleton(versionableItemHandle), rtc);
        VersionableHandle[] childHandles = new VersionableHandle[selections.size()];
        int ndx = 0;
        for (Iterator iter = selections.iterator(); iter.hasNext();) {
            StateSelection ss = (StateSelection)iter.next();
            VersionableHandle h = SCMItemUtil.newVersionableHandle(ss.getItem(), false);
            h.setStateId(ss.getState());
            childHandles[ndx++] = h;
        }
        return childHandles;
    }

    public static Map<UUID, StateSelection> internalRetrieveStateSelectionsForItemsAndChildren(
            ConfigurationHandle configHandle,
            Collection/*<IVersionableHandle>*/ mainItemHandles,
            Collection/*<IVersionableHandle>*/ extraItemHandles,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        Map<UUID, StateSelection> result =
            rtc.retrieveStateSelections(configHandle, mainItemHandles,
                    null,
                    6);
        return result;
    }

    public static Map<UUID, StateSelection> internalRetrieveStateSelectionsForItems(
            ConfigurationHandle configHandle,
            Collection/*<IVersionableHandle>*/ versionableItemHandles,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        Map<UUID, StateSelection> result =
            rtc.retrieveStateSelections(configHandle,
                                versionableItemHandles,
                                null,
                                2);
        return result;
    }

    /**
     * Saves the given array of versionable items and returns an
     * array of updated versionable items that have been persisted.
     * Deleted items are returned unchanged.
     *
     * @param versionableItems Array of versionable items to save.
     * @return Updated instances of saved versionable items.
     * @throws TeamRepositoryException
     * @see #internalSaveVersionable(ScmTransactionContext, Versionable, ContributorHandle, boolean)
     */
    public static Versionable[] internalSaveVersionables(ScmTransactionContext rtc, Versionable[] versionableItems, ContributorHandle contributor) throws TeamRepositoryException {
        // The result stays index-aligned with the input: result[i] is the saved form of
        // versionableItems[i], or the same object if that item is deleted.
        Versionable result[] = new Versionable[versionableItems.length];
        List<Versionable> toClaim = new ArrayList<Versionable>(versionableItems.length);
        for (Versionable v : versionableItems) {
            if (!isDeleted(v)) toClaim.add(v);
        }
        // Content references are checked and finalized once for the whole batch, so each save
        // below passes false and does not repeat the work per item.
        VersionedContentService.checkAndFinalizeContentReferences(
                toClaim,
                rtc.service(IScmItemService.class),
                rtc.repositoryItemService(),
                rtc.service(IComponentMetadataProviderManagerService.class),
                rtc.getLoggedInContributor(),
                (IRdbRepositoryDataMediator) rtc.getScmMediator().mediator());
        for (int i = 0; i < versionableItems.length; i++) {
            Versionable vitem = versionableItems[i];
            // Deleted items are never saved, because internalSaveVersionable rejects them.
            if (!isDeleted(vitem)) {
                result[i] = internalSaveVersionable(rtc, vitem, contributor, false);
            } else
                result[i] = vitem;
        }
        return result;
    }

    /**
     * Saves the given versionable item and returns the updated versionable item
     * that has been persisted.
     *
     * @param versionableItem Versionable item to save, must not be deleted.
     * @param finalizeContentReferences whether to check and finalize the content
     * references of the item before saving it.
     * @return Updated instance of saved versionable item.
     * @throws TeamRepositoryException
     */
    private static Versionable internalSaveVersionable(ScmTransactionContext rtc, Versionable versionableItem, ContributorHandle contributor, boolean finalizeContentReferences) throws TeamRepositoryException {
        // Precondition: a deleted item is refused with IllegalArgumentException before anything is
        // written.
        if (isDeleted(versionableItem)) throw new IllegalArgumentException();
        try {
            IInternalContentService contentService = rtc.service(IInternalContentService.class);
            IRepositoryDataMediator mediator = rtc.getScmMediator().mediator();
            if (finalizeContentReferences) {
                VersionedContentService.checkAndFinalizeContentReferences(
                        Collections.singletonList(versionableItem),
                        rtc.service(IScmItemService.class),
                        rtc.repositoryItemService(),
                        rtc.service(IComponentMetadataProviderManagerService.class),
                        rtc.getLoggedInContributor(),
                        (IRdbRepositoryDataMediator) mediator);
            }
            // Saving yields the id of the new state; the handle built from the item id and that
            // state id fetches the complete persisted state, not the caller's copy.
            UUID stateId = mediator.saveItemInTxn(
                    versionableItem,
                    rtc.getLoggedInContributor(),
                    contentService);
            VersionableHandle h =
                (VersionableHandle)versionableItem.getItemType().createItemHandle(
                        versionableItem.getItemId(), stateId);
            return (Versionable)mediator.fetchState(h, IRepositoryDataMediator.COMPLETE);
        } catch (InternalRepositoryException e) {
            // Callers see only TeamRepositoryException, with the internal exception as its cause.
            throw new TeamRepositoryException(e);
        }
    }

    private static boolean isDeleted(IVersionable vitem) {
        // A versionable counts as deleted only when its state id is ItemUtil.DELETED_UUID.
        return ItemUtil.DELETED_UUID.equals(vitem.getStateId());
    }

    public WorkspaceUpdateReportResult discardChangeSets(IWorkspaceHandle workspaceHandle, boolean preflight, IChangeSetHandle[] changeSetHandles, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // In preflight no components are locked and parm stays null, so hasCurrentPorts below gets
        // an empty component list and no refresh is done.
        WorkspaceRefreshParameter parm = null;
        List<IComponentHandle> components = Collections.emptyList();

        if (!preflight) {
           try {
               // Locking happens before the refresh parameter is built and before anything is
               // discarded.
               components = lockComponentsForChangesets(workspaceHandle, true, changeSetHandles);
            } catch(ComponentNotInWorkspaceException e) {
                //we validate the changeSets are in the history and if not throw this exception instead
                IChangeSet cs = ChangeSetUtils.validateChangeSetComponentsInWorkspace(workspaceHandle, changeSetHandles, rtc);
                // A change set missing from the history gets the more specific not-in-history
                // exception; otherwise the original exception is rethrown unchanged.
                if(cs != null) {
                    throw ChangeSetUtils.NOT_IN_HISTORY_FACTORY.createException(Messages.getString("DiscardImpl.0"), cs);
                } else {
                    throw e; //keep original exception
                }
            }
           // The refresh parameter is taken after locking and before the discard, so the refresh
           // below reports what the discard changed.
           parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, components, false, rtc);
        }
        validateSyncTimes(syncTimes);
        // check read access to the components of the change sets
        Set<IComponentHandle> componentsOfChangeSets = ChangeSetUtils.componentsOfChangeSets(changeSetHandles,rtc);
        // Read access to every component touched by the change sets is checked before any discard.
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, componentsOfChangeSets.toArray(new IComponentHandle[componentsOfChangeSets.size()]));
        // Patch checks run only when the workspace has current patches for the locked components.
        IUpdateReport ur = discardChangeSetsInternal(workspaceHandle, preflight, changeSetHandles, rtc.hasCurrentPorts(workspaceHandle, components), HistoricEntry.OperationKind.DISCARD);
        WorkspaceUpdateReportResult result = ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();
        result.setReport(ur);
        // now refresh the workspace to get current state
        if(!preflight) {
            result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));
        }

        //close the discarded change sets that are still active
        if(!preflight && !CompatibilityUtil.isPure30Client()) {
            Map<UUID, List<ChangeSet>> changeSetsMap= ChangeSetUtils.organizeChangeSetHandles(changeSetHandles, rtc);
            for (Iterator iter = changeSetsMap.values().iterator(); iter.hasNext();) {
                List<ChangeSet> csets= (List<ChangeSet>) iter.next();
                List<ChangeSet> activeOnly = new ArrayList<ChangeSet>();
                for(ChangeSet cs: csets) {
                    if(cs.isActive()) {
                        activeOnly.add(cs);
                    }
                }
                if(!activeOnly.isEmpty()) {
                    CloseChangeSetsOperation op = new CloseChangeSetsOperation(workspaceHandle,
                            activeOnly, rtc, false, false, HistoricEntry.OperationKind.DISCARD);
                    op.run(monitor);
                    // Cancellation is checked after each component's close, so change sets closed
                    // in earlier components stay closed.
                    rtc.checkCancelled(monitor);
                }
            }
        }

        return result;
    }

    /**
     * Discards the given change sets from the workspace, component by component.
     * When patches are checked, a change set that is the target of a current
     * patch, or that has changes, in a component with a current patch causes a
     * {@link PatchInProgressException}.
     *
     * @param workspaceHandle
     * @param preflight
     * @param changeSetHandles
     * @param checkForPatches
     * @param operationKind
     * @return the update report to build
     * @throws TeamRepositoryException
     */
    private IUpdateReport discardChangeSetsInternal(IWorkspaceHandle workspaceHandle, boolean preflight, IChangeSetHandle[] changeSetHandles, boolean checkForPatches, HistoricEntry.OperationKind operationKind) throws TeamRepositoryException {
        Workspace workspace = WorkspaceUtils.retrieve(workspaceHandle, rtc);
        UpdateReport updateReport = ScmDtoFactory.eINSTANCE.createUpdateReport();
        // The workspace time is recorded as the state before any component is discarded.
        updateReport.setStateBefore(workspace.getTime());
        Map<UUID, List<ChangeSet>> changeSetsMap = ChangeSetUtils.organizeChangeSetHandles(changeSetHandles, rtc);
        // Every component is checked for a patch before any discard starts, so a
        // PatchInProgressException leaves nothing discarded by this call.
        if (checkForPatches) {
            for (Map.Entry<UUID, List<ChangeSet>> entry : changeSetsMap.entrySet()) /* for each component */ {
                UUID componentId = entry.getKey();
                IComponentHandle componentHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(componentId, null);
                ICurrentPatch currentPatch = rtc.fetchCurrentPort(workspace, componentHandle);
                if (currentPatch != null) { // there is a patch
                    List<ChangeSet> changeSets = entry.getValue();
                    for (ChangeSet changeSet : changeSets) { // for each changeset in the component
                        // A change set that is the patch's target blocks the discard even when it
                        // has no changes.
                        if (currentPatch.getTargetChangeSet() != null && changeSet.sameItemId(currentPatch.getTargetChangeSet())) {
                            throw new PatchInProgressException(Messages.getString("ScmServiceInternal.35"));
                        }
                        // Inside a component with a current patch, only change sets with no
                        // changes may be discarded.
                        if (!changeSet.getChanges().isEmpty()) {
                            throw new PatchInProgressException(Messages.getString("ScmServiceInternal.36"));
                        }
                    } // for each changeset in the component
                }
            } // for each component
        }
        for (Iterator changeSetIter = changeSetsMap.values().iterator(); changeSetIter.hasNext();) {
            List changeSets = (List) changeSetIter.next();
            // Change sets are discarded one component group at a time, all into the same report.
            DiscardImpl.internalDiscardComponentChangeSets(workspace, preflight, changeSets, updateReport, operationKind, rtc);
        }
        return updateReport;
    }

    /**
     * Maps each entry's change set item id to its change set; an empty collection gives an empty
     * map.
     */
    public static Map tableForChangeHistoryEntries(Collection collection) {
        Map result = new HashMap();
        for (Iterator it = collection.iterator(); it.hasNext();) {
            ChangeHistoryEntry entry = (ChangeHistoryEntry)it.next();
            // A second entry for the same change set throws IllegalArgumentException rather than
            // replacing the first.
            if (result.put(entry.getChangeSet().getItemId(), entry.getChangeSet()) != null) {
                throw new IllegalArgumentException();
            }
        }
        return result;
    }

    public IChangeSetHandle[] changeSetsInWorkspace(final IWorkspaceHandle workspaceHandle, IChangeSetHandle[] csHandles, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        // If some handles cannot be found, this stays empty and the missing change sets are
        // dropped below.
        Set<IComponentHandle> componentsOfChangeSets = Collections.emptySet();
        try {
          componentsOfChangeSets = ChangeSetUtils.componentsOfChangeSets(csHandles, rtc);
        } catch(ItemNotFoundException e) {
            //ignore, just filter out missing ones below
        }
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, componentsOfChangeSets.toArray(new IComponentHandle[componentsOfChangeSets.size()]));
        Workspace workspace = rtc.fetchLatest(workspaceHandle);
        // The result depends on the workspace time just fetched.
        rtc.addWorkspaceTimeDependency(workspace);
        List<IChangeSetHandle> returnCsHandles = new ArrayList<IChangeSetHandle>();

        //by component
        Map<IComponentHandle, Set<IChangeSet>> byComponent = new TreeMap<IComponentHandle, Set<IChangeSet>>(ItemUtil.itemIdComparator);
        for (IChangeSetHandle csHandle : csHandles) {
            ChangeSet changeSet;
            try{
                changeSet = rtc.fetchLatest(csHandle);
            } catch(ItemNotFoundException e) {
                //do not block the entire method just because one changeSet is not there. Just filter out the one item not found
                continue;
            }

            Set setForComponent = byComponent.get(changeSet.getComponent());
            if (setForComponent == null) {
                setForComponent = new HashSet<IChangeSet>();
                byComponent.put(changeSet.getComponent(), setForComponent);
            }
            setForComponent.add(changeSet);
        }
        //go through groups by component, find which in history
        for (Map.Entry<IComponentHandle, Set<IChangeSet>> entry : byComponent.entrySet()) {
            IComponentHandle component = entry.getKey();
            String componentHGN = null;
            try {
                componentHGN = WorkspaceUtils.getHistoryGraphNode(workspace, component, rtc);
            } catch(ComponentNotInWorkspaceException e) {
                //do not block the entire method just because one component is not there.
                //Just filter out the one component which is not there and move to the next one.
                continue;
            }
            // Only change sets found in the component's history graph are returned.
            returnCsHandles.addAll(HistoryGraphUtil.changeSetsInHistory(componentHGN, entry.getValue(), rtc));
        }

        return returnCsHandles.toArray(new IChangeSetHandle[returnCsHandles.size()]);

    }

    public IChangeSetHandle[] changeSetsInBaseline(IBaselineHandle baselineHandle, IChangeSetHandle[] csHandles, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // Unlike changeSetsInWorkspace, change sets are not fetched here first, and there is no
        // grouping by component.
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(baselineHandle);
        Baseline baseline = rtc.fetchLatest(baselineHandle);
        List<IChangeSetHandle> returnCsHandles = HistoryGraphUtil.changeSetsInHistory(baseline.getHistoryGraphNode(), Arrays.asList(csHandles), rtc);
        return returnCsHandles.toArray(new IChangeSetHandle[returnCsHandles.size()]);
    }

    public IChangeHistorySyncReport compareWorkspaces(IWorkspaceHandle localHandle, IWorkspaceHandle remoteHandle, RemoteRepoDescriptor remoteRepoDescriptor, int flags, IComponentHandle[] excludedComponentsArray, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        // with flag 0x80 the given components are included instead of excluded
        boolean inclusion = ((flags & 0x80) != 0) && excludedComponentsArray.length > 0;
        ComponentFilter filter = new ComponentFilter(excludedComponentsArray, inclusion);
        LocalWorkspaceData data = new LocalWorkspaceData(0, rtc, localHandle, filter);
        IWorkspaceData remoteData;
        // With no remote descriptor, both workspaces are read from this repository.
        if (remoteRepoDescriptor == null) {
            remoteData = new LocalWorkspaceData(1, rtc, remoteHandle, filter);
        } else {
            remoteData = new RemoteWorkspaceData(remoteHandle, remoteRepoDescriptor, filter, false, rtc);
        }

        try {

            AcceptCombinedUpdateReport report = HistoryGraphUtil.compareWorkspaces(data, remoteData, remoteRepoDescriptor, flags, false, rtc, monitor);
            return report.getSyncReport();
        } finally {
            data.dispose();
            remoteData.dispose();
        }
    }
	
	/**
	 * Compares two baseline sets component by component; excluded or unreadable baselines are
	 * dropped, and components present on only one side are listed but not compared.
	 */
	public IChangeHistorySyncReport compareBaselineSets(IBaselineSetHandle localBaselineSetHandle, IBaselineSetHandle removeBaselineSetHandle, IComponentHandle[] excludedComponents, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {		
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		BaselineSet local = (BaselineSet)rtc.fetchLatest(localBaselineSetHandle);
		validator.checkReadAccess(local);
		BaselineSet remote = (BaselineSet)rtc.fetchLatest(removeBaselineSetHandle);
		validator.checkReadAccess(remote);
		Set<UUID> toExcludeIds = ConfigUtil.getItemIds(Arrays.asList(excludedComponents));
		ChangeHistorySyncReport report = ScmDtoFactory.eINSTANCE.createChangeHistorySyncReport();
		Map<UUID, Baseline> localByComponent = new HashMap<UUID, Baseline>();
		Map<UUID, Baseline> remoteByComponent = new HashMap<UUID, Baseline>();
		// Both sides share this map, keyed by baseline item id, so a baseline present in both sets
		// maps to a single history node.
		Map<UUID, String> historyByBaseline = new HashMap<UUID, String>();
		List<BaselineHandle> bh = local.getBaselines();
		List<Baseline> b = rtc.fetchLatest(bh);
		List<Baseline> localBaselines = validator.filterForReadAccess(b);
		bh = remote.getBaselines();
		b = rtc.fetchLatest(bh);
		List<Baseline> remoteBaselines = validator.filterForReadAccess(b);
		for (Baseline bb : localBaselines) {
			UUID compId = bb.getComponent().getItemId();
			if (!toExcludeIds.contains(compId)) {
				// If a baseline set holds two baselines for one component, the last one read wins.
				localByComponent.put(compId, bb);
				historyByBaseline.put(bb.getItemId(), bb.getHistoryGraphNode());
			}
		}
		for (Baseline bb : remoteBaselines) {
			UUID compId = bb.getComponent().getItemId();
			if (!toExcludeIds.contains(compId)) {
				remoteByComponent.put(compId, bb);
				historyByBaseline.put(bb.getItemId(), bb.getHistoryGraphNode());
			}
		}
		Set<UUID> commonComponentIds = new HashSet<>(localByComponent.keySet());
		commonComponentIds.retainAll(remoteByComponent.keySet());
		for (UUID compId : localByComponent.keySet()) {
			IComponentHandle comp = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(compId, null);
			report.getLocalComponents().add(comp);
		}
		for (UUID compId : remoteByComponent.keySet()) {
			IComponentHandle comp = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(compId, null);
			report.getRemoteComponents().add(comp);
		}
		for (UUID componentId : commonComponentIds) {
			ComponentHandle component = (ComponentHandle) IComponent.ITEM_TYPE.createItemHandle(componentId, null);
			BaselineHandle localBasisHandle = localByComponent.get(componentId);
			BaselineHandle remoteBasisHandle = remoteByComponent.get(componentId);
			String localNodeHash = historyByBaseline.get(localBasisHandle.getItemId());
			String remoteNodeHash = historyByBaseline.get(remoteBasisHandle.getItemId());
			ChangeHistoryComparisonResult result = ChangeHistoryUtils.findUniqueEntriesInChangeHistories(new LocalComponentData(localNodeHash, localBasisHandle, rtc),
					new LocalComponentData(remoteNodeHash, remoteBasisHandle, rtc), 0);
			SyncReportUtils.appendToSyncReport(report, component, result.getIncomingChangeSets(), result.getIncomingBaselines(), Collections.emptyList(), result.getOutgoingChangeSets(), result.getOutgoingBaselines(), Collections.emptyList(), result.getCommonBaseline(), false, false);
		}
		return report;
	}

	public IChangeHistorySyncReport compareHistories(
			IHistoryReference localReference, IHistoryReference remoteReference,
			RemoteRepoDescriptor remoteRepoDescriptor, int flags,
			IComponentHandle[] excludedComponents,
			ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		// The component list is treated as an inclusion list only when bit 0x80 is set and the
		// list is non-empty; otherwise it is passed as an exclusion list.
		boolean inclusion = (flags & 0x80) != 0 && excludedComponents.length > 0;
		ComponentFilter filter = new ComponentFilter(excludedComponents, inclusion);
		IWorkspaceData localData = null;
		//determine the local source
		if (localReference instanceof WorkspaceComponentState) {
			// The local side is always built with 0 and the remote side with 1; keep the two
			// apart.
			localData = new HistoricWorkspaceData(0, (WorkspaceComponentState)localReference, filter, rtc);
		} else if (localReference instanceof IWorkspaceHandle) {
			localData = new LocalWorkspaceData(0, rtc, (IWorkspaceHandle)localReference, filter);
		} else if (localReference instanceof IBaselineSetHandle) {
			localData = new BaselineSetData(0, (IBaselineSetHandle)localReference, filter, rtc);
		} else {
			throw new IllegalArgumentException();
		}
		//determine the remote source
		IWorkspaceData remoteData = null;
		if (remoteReference instanceof WorkspaceComponentState) {
			remoteData = new HistoricWorkspaceData(1, (WorkspaceComponentState)remoteReference, filter, rtc);
		} else if (remoteReference instanceof IWorkspaceHandle && remoteRepoDescriptor == null) {
			remoteData = new LocalWorkspaceData(1, rtc, (IWorkspaceHandle)remoteReference, filter);
		} else if (remoteReference instanceof IWorkspaceHandle && remoteRepoDescriptor != null) {
			remoteData = new RemoteWorkspaceData((IWorkspaceHandle)remoteReference, remoteRepoDescriptor, filter, false, rtc);
		} else if (remoteReference ==  IScmService.COMPARE_WITH_PREVIOUS_STATE) {
			WorkspaceComponentState previous = HistoricEntryUtils.getPreviousState(localReference, rtc);
			if (previous != null) {
				remoteData = new HistoricWorkspaceData(1, previous, filter, rtc);
			} else {
				// This branch needs localReference to be a workspace handle or a
				// WorkspaceComponentState; any other type fails the cast.
				IWorkspaceHandle workspace = (localReference instanceof IWorkspaceHandle)? (IWorkspaceHandle) localReference : ((WorkspaceComponentState)localReference).getWorkspace();
				remoteData = new HistoricWorkspaceData(1, workspace);
			}
		} else if (remoteReference instanceof IBaselineSetHandle) {
			remoteData = new BaselineSetData(1, (IBaselineSetHandle)remoteReference, filter, rtc);
		} else {
			throw new IllegalArgumentException();
		}
		if ((localReference instanceof IBaselineSet) || (remoteReference instanceof IBaselineSet)) {
			flags  &= ~0;
		}
		AcceptCombinedUpdateReport updateReport = HistoryGraphUtil.compareWorkspaces(localData, remoteData, remoteRepoDescriptor, flags, false, rtc, monitor);
		return updateReport.getSyncReport();
	}

	public IUpdateReport conflictReport(IWorkspaceHandle workspaceHandle,
			ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		List<ComponentEntryHandle> entryHandles = new ArrayList<ComponentEntryHandle>(WorkspaceUtils.findComponentEntriesForWorkspace(workspaceHandle, rtc));
		Workspace workspace = WorkspaceUtils.retrieve(workspaceHandle, rtc);
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace, new IComponentHandle[0]);
		rtc.addWorkspaceTimeDependency(workspace);
		List<ComponentEntry> entries = rtc.fetchLatest(entryHandles);
		
		UpdateReport conflictReport = ScmDtoFactory.eINSTANCE.createUpdateReport();
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
			ComponentEntry e = (ComponentEntry) iterator.next();
			IComponent comp = (IComponent) rtc.fetchLatest(e.getComponent());
			// Components the caller cannot read are skipped silently, so their conflicts are left
			// out of the report.
			if (!validator.validateManagedItem((IManagedItem) comp)) {
				continue;
			}
			rtc.addChangeHistoryTimeDependency(e);
			Iterator i = e.getConflicts().iterator();

			while (i.hasNext()) {
				Conflict conflict = (Conflict) i.next();				
				conflictReport.conflicts().add(ConflictUtils.createItemConflictReport(conflict, e.getComponent()));
			}
			internalSetUnchangedConfigurationStateSummaries(e, conflictReport);
		}
		// Nothing is changed here, so the before and after states are the same workspace time.
		conflictReport.setStateAfter(workspace.getTime());
		conflictReport.setStateBefore(workspace.getTime());
		return conflictReport;
	}

	private UpdateReport internalAccept(Workspace workspace,
			final int flags, final IChangeSetHandle[] handles,
			final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		UpdateReport updateReport = ScmDtoFactory.eINSTANCE.createUpdateReport();
		// The before state is taken before any change set is accepted, so the report can span the
		// whole accept.
		updateReport.setStateBefore(workspace.getTime());
		rtc.addWorkspaceTimeDependency(workspace);
		
		Set<UUID> unseenComponentIds = new HashSet<UUID>();
		List<IComponentHandle> components = new ArrayList<IComponentHandle>();
		
		Map<UUID, ChangeSet> changeSets = new HashMap<UUID, ChangeSet>();
		List<ChangeSet> fetchedItems = rtc.fetchLatest(Arrays.asList(handles));
		for (ChangeSet changeSet : fetchedItems) {
			changeSets.put(changeSet.getItemId(), changeSet);
			// Each component is added once, in the order its first change set was fetched.
			if (unseenComponentIds.add(changeSet.getComponent().getItemId())) {
				components.add(changeSet.getComponent());
			}
		}
		Map<UUID, IChangeSetHandle> suspendedChangeSets = SuspendUtils.getSuspendedChangeSets(rtc.getLoggedInContributor(), rtc);
		// This set holds the requested ids minus any suspended ones, so it differs from the
		// requested ids only when at least one requested change set is suspended.
		Set<UUID> union = new HashSet<UUID>(changeSets.keySet());
		union.removeAll(suspendedChangeSets.keySet());
		if (!union.equals(changeSets.keySet())) {
			Set<UUID> difference = new HashSet<UUID>(changeSets.keySet());
			difference.removeAll(union);
			// HashSet order decides which suspended change set is attached to the exception, so
			// callers must not rely on it being the first one requested.
			UUID first = difference.iterator().next();
			TeamRepositoryException tre = new AcceptSuspendedChangeSetException(Messages.getString("ScmServiceInternal.6")); //$NON-NLS-1$
			tre.setData(changeSets.get(first));
			throw tre;
		}
		// Every component touched by the requested change sets must already be in the workspace;
		// the first missing one found is named in the exception.
		Collection<ComponentEntry> componentEntries = WorkspaceUtils.findComponentEntriesForComponentsInWorkspace(workspace, components, rtc);
		for (ComponentEntry e : componentEntries) {
			unseenComponentIds.remove(e.getComponent().getItemId());
		}
		if (!unseenComponentIds.isEmpty()) {
			UUID componentId = unseenComponentIds.iterator().next();
			IComponentHandle comp = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(componentId, null);
			throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(NLS.bind(Messages.getString("ScmServiceInternal.7"), ComponentUtils.nameTag(comp, rtc)), comp); //$NON-NLS-1$
		}

		AcceptChangeSetsWithGapsOperation portOperation = null;

		for (Iterator iter = componentEntries.iterator(); iter.hasNext();) {
			
			// Cancellation is checked once per component, so a component that has started is
			// finished before the next check.
			rtc.checkCancelled(monitor);
			
			ComponentEntry workspaceComponentEntry = (ComponentEntry) iter.next();
			rtc.addChangeHistoryTimeDependency(workspaceComponentEntry);

			List<IChangeSetHandle> perComponentEntries = new ArrayList<IChangeSetHandle>();

			for (ChangeSet changeSet : fetchedItems) {

				ComponentHandle entryComponent = null;

				entryComponent = (ComponentHandle) changeSet.getComponent();
				if (entryComponent.sameItemId(workspaceComponentEntry.getComponent())) {
					perComponentEntries.add((IChangeSetHandle)changeSet.getItemHandle());
				}
			}
			
			// Bit 1 makes this a preflight; it is passed to the accept, and a preflight never
			// ports gaps.
			final boolean preflight = (flags & 1) != 0;
			if (perComponentEntries.isEmpty()) {
				continue;
			}
			AcceptOperationDescriptor operation = ScmDtoFactory.eINSTANCE.createAcceptOperationDescriptor();
			operation.setWorkspace(workspaceComponentEntry.getWorkspace());
			operation.setComponents(workspaceComponentEntry.getComponent());
			List<IChangeSetHandle> changeSetHandles = perComponentEntries;
			operation.getChangeSets().addAll(changeSetHandles);
			
			final List<ChangeSet> csets= rtc.fetchLatest(changeSetHandles);
			boolean acceptSuccessful = false;
			// Bit 0x10 limits the attempt to ORIGINAL ordering; otherwise every ordering is tried
			// in turn and the first that accepts ends the loop.
			HistoryGraphUtil.Ordering[] orderings = (flags & 0x10) != 0  ?  new HistoryGraphUtil.Ordering[] { HistoryGraphUtil.Ordering.ORIGINAL } : HistoryGraphUtil.Ordering.values();
			List<TeamRepositoryException> exceptionsfromOrderings = new ArrayList<TeamRepositoryException>(orderings.length);
			List <List<IChangeSetHandle>> triedEntries = new ArrayList<List<IChangeSetHandle>>();
			for (HistoryGraphUtil.Ordering ordering : orderings) {
				try {
					perComponentEntries = HistoryGraphUtil.determineOrReorderEntries(ordering, perComponentEntries, rtc, csets, workspaceComponentEntry.getItemId().getUuidValue());
					boolean alreadyTried = false;
					// An ordering that yields the same sequence as one already tried is skipped,
					// so the same failing accept is never run twice for one component.
					for (List<IChangeSetHandle> tried : triedEntries) {
						if (HistoryGraphUtil.sameOrdering(tried, perComponentEntries)) {
							alreadyTried = true;
							break;
						}
					}
					if (alreadyTried) {
						continue;
					}
					triedEntries.add(perComponentEntries);
					if (perComponentEntries.isEmpty()) {
						continue;
					}
					// Bit 0x40 is passed straight through to the accept.
					ItemReportStore itemUpdateReports = AcceptImpl.acceptIntoComponentSilo(workspaceComponentEntry, perComponentEntries, 
							null, Collections.EMPTY_LIST, preflight, true, (flags & 0x40) != 0, 
							null, rtc, operation);
					itemUpdateReports.addToUpdateReport(updateReport);
					updateAfterCommit(updateReport, workspaceComponentEntry, perComponentEntries, preflight, rtc);
					acceptSuccessful = true;
					break;
				} catch (TeamRepositoryException e) {
					// Failures are only collected here; a component fails only after every
					// ordering has failed, and then one exception is chosen from all of them.
					exceptionsfromOrderings.add(e);
				}
			}
			TeamRepositoryException exceptionToReport = getAcceptExceptionToReport(exceptionsfromOrderings);
			// If every ordering was skipped as a duplicate or was empty, no exception was recorded
			// and the component is passed over without error.
			if (acceptSuccessful || exceptionToReport == null) {
				continue;
			}
			// Gaps are ported only when bit 2 is set, this is not a preflight and the target is
			// not a stream; any other chosen exception aborts the whole accept.
			if (exceptionToReport instanceof GapException && !preflight && !workspace.isStream() && (flags & 2) != 0) {
				List<IChangeSetHandle> dateOrdering = HistoryGraphUtil.determineOrReorderEntries(HistoryGraphUtil.Ordering.BY_DATE, perComponentEntries, rtc, csets, workspaceComponentEntry.getHistoryGraphNode());
				// One port operation is shared by all components and created on the first gap, so
				// it runs once after every component has been processed.
				if (portOperation == null) {
					portOperation =
						new AcceptChangeSetsWithGapsOperation(rtc, (IWorkspaceHandle)workspace.getItemHandle(),
								operation, updateReport, AcceptFlags.getCurrentPatchHandlingDirective(flags));
				}
				portOperation.portChangeSets(workspaceComponentEntry.getComponent(), dateOrdering, (GapException)exceptionToReport);
			} else {
				throw exceptionToReport;
			}

		}
		// Ported change sets are applied only after all components have been processed, so the
		// update report already holds the direct accepts.
		if (portOperation != null) {
			portOperation.run(monitor);
		}
		return updateReport;
	}

	/**
	 * The priority is overlap, then n-way conflict, then gap, then anything else; only the first
	 * exception of each kind is kept, and an empty list gives null.
	 */
	private TeamRepositoryException getAcceptExceptionToReport(
			List<TeamRepositoryException> exeptions) {
			
			TeamRepositoryException toReport = null;
			NWayConflictUnsupportedException nway = null;
			GapException gap = null;
			ActiveChangeSetsOverlapException overlap = null;
			TeamRepositoryException otherTRE = null;
			for (TeamRepositoryException e : exeptions) {
				if (e instanceof ActiveChangeSetsOverlapException && overlap == null) {
					overlap = (ActiveChangeSetsOverlapException) e;
					continue;
				}
				if (e instanceof NWayConflictUnsupportedException && nway == null) {
					nway = (NWayConflictUnsupportedException) e;
					continue;
				}
				if (e instanceof GapException && gap == null) {
					gap = (GapException) e;
					continue;
				}
				if (otherTRE == null) {
					otherTRE = e;
				}
			}
			if (overlap != null) { //overlap takes precedence over nway
				toReport = overlap;
			} else if (nway != null) {   //nway takes precedence over gap
				toReport = nway;
			} else if (gap != null) {
				toReport = gap;
			} else {
				toReport = otherTRE;
			}
			return toReport;
		}

	/**
	 * The first change to an item copies its current selection into the modified map; later calls
	 * overwrite state, parent and name on that same entry.
	 */
	public static void updateConfiguration(Map<UUID, ModifiedStateSelection> modifiedStateSelections, VersionableHandle itemHandle, UUID stateId, UUID parentId, String nameInParent, Map<UUID, StateSelection> currentStateSelections) {
		UUID itemId = itemHandle.getItemId();
		ModifiedStateSelection xsel = modifiedStateSelections.get(itemId);
		if (xsel == null) {
			StateSelection sel2 = currentStateSelections.get(itemId);
			xsel = new ModifiedStateSelection(sel2);
			modifiedStateSelections.put(itemId, xsel);
		}
		xsel.setState(stateId);
		xsel.setParent(parentId);
		xsel.setName(nameInParent);													
	}

// number of changesets to fetch at a time when walking history
    private static final int HISTORY_BLOCK_SIZE = 2048;
    
    // retrieve the recent change set / change pairs affecting the given items.
    public static List<Object[]> internalRetrieveRecentChangePairsAffecting(ChangeHistory history, Collection<? extends IVersionableHandle> itemHandles,
    	    													   boolean excludeActive, ScmTransactionContext rtc)
    																			throws TeamRepositoryException {
    	// With no items to look for, the history is not read at all and an immutable empty list is
    	// returned.
    	if (itemHandles.isEmpty()) return Collections.emptyList();

        // Dividing by the default 0.75 load factor lets all ids fit without a rehash. For example,
        // 300 items give an initial capacity of 400.
        Set<UUID> seeking = new HashSet<UUID>(itemHandles.size() * 4 / 3); // initial capacity sized for the item count
    	for (IVersionableHandle v: itemHandles) {
    	    seeking.add(v.getItemId());
    	}
    	
        List<ChangeHistoryEntry> entries = history.getRecentEntries();
        // Active change sets are the last getActiveCount() entries of the recent list. With
        // excludeActive, the list is cut to the entries before them. This assumes the active count
        // never exceeds the entry count.
        if (excludeActive) {
            int limit = entries.size() - history.getActiveCount();
            entries = entries.subList(0, limit);
        }
        int top = entries.size();
        List<IChangeSetHandle> toFetch = new ArrayList<IChangeSetHandle>(Math.min(HISTORY_BLOCK_SIZE, top));
        List<Object[]> results = new ArrayList<Object[]>();
        // Entries are fetched in blocks of HISTORY_BLOCK_SIZE so no single fetch holds the whole
        // history. For example, 5000 entries give blocks 0-2047, 2048-4095 and 4096-4999, which is
        // three fetches.
        for (int i = 0; i < top; i += HISTORY_BLOCK_SIZE) {
            int max = Math.min(i + HISTORY_BLOCK_SIZE, top);
            List<ChangeHistoryEntry> subList = entries.subList(i, max);

		    for (ChangeHistoryEntry e : subList) {
		        toFetch.add(e.getChangeSet());
		    }
    
		    List<ChangeSet> fetched = rtc.fetchLatest(toFetch);
		    // The handle list is reused across blocks, so it must be emptied after each fetch.
		    // Otherwise every later block would fetch all earlier change sets again.
		    toFetch.clear();
		    for (ChangeSet cs: fetched) {
		    	for (Change change: cs.getChanges()) {
		    		// Matching is by item id only, so one change set with several matching changes
		    		// yields one pair per change. Each pair is {ChangeSet, Change}.
		    		if (seeking.contains(change.getItem().getItemId())) {
		    			Object[] changePair = new Object[2];
		    			changePair[0] = cs;
		    			changePair[1] = change;
		    			results.add(changePair);
		    		}
		    	}
		    }			    
        }
	    
    	return results;
    }
    
    public static List<ChangeSet> internalRetrieveChangeSets(Collection<IChangeSetHandle> changeSetHandles, boolean validateComponent,
                                                             ScmTransactionContext rtc)
        throws TeamRepositoryException
    {
        // Output order follows the input collection's iteration order. An empty collection returns
        // an empty list without fetching anything.
        List<ChangeSet> changeSets = new ArrayList<ChangeSet>(changeSetHandles.size());

    	Component component = null;

    	int i = 0;
    	for (IChangeSetHandle csh : changeSetHandles) {
	        ChangeSet changeSet = rtc.fetchLatest(csh);
	        if (validateComponent) {
	            Component csComponent = rtc.fetchLatest(changeSet.getComponent());
	            // The first change set fixes the expected component. Any later change set from
	            // another component aborts the whole call, and nothing is returned.
	            if (i == 0) {
	            	component = csComponent;
	            }
	            else if (! component.sameItemId(csComponent)) {
	            	throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(NLS.bind(Messages.getString("ScmServiceInternal.8"), //$NON-NLS-1$
	            			                                           		 new Object[] { ComponentUtils.nameTag(csComponent, rtc),
	            			                                          		 			ComponentUtils.nameTag(component, rtc)}), changeSet);
	            }
	        }
	        changeSets.add(changeSet);
	        ++i;
    	}

        return changeSets;
    }
    
    public static IVChange convertChange(IChangeSetHandle changeSet, Change change) {
    	IVItem uuChangeSet = null;
    	// A null change set handle is allowed and leaves the change set of the resulting change
    	// null.
    	if (changeSet != null) uuChangeSet = new UUItem(changeSet.getItemId());
        IVItem uuItem = new UUItem(change.getItem().getItemId());

        IVState uuBefore = new UUState(change.getBefore());
        
    	IVState[] uuMerges;
    	if (!change.getMerges().isEmpty()) {
    		uuMerges = new UUState[change.getMerges().size()];
    		int i = 0;
            for (Iterator mergeIterator = change.getMerges().iterator(); mergeIterator.hasNext();) {
                UUID m = ((MergeState)mergeIterator.next()).getState();
                uuMerges[i] = new UUState(m);
                ++i;
            }
        } else {
            // A zero-length array has no elements to change, so one shared instance serves every
            // change without merges.
            uuMerges = EMPTY_VSTATE_ARRAY;
        }

        IVState uuAfter = new UUState(change.getAfter());

    	return VChange.create(uuChangeSet, uuItem, uuBefore, uuMerges, uuAfter);
    }
    
    
    // retrieve the active change sets from the end of the change history
    public static ChangeSet[] internalRetrieveActiveChangeSets(ChangeHistory history, ScmTransactionContext rtc)
	  throws TeamRepositoryException
	{
		int activeCount = history.getActiveCount();
		List changeHistoryEntries = history.getRecentEntries();
		int total = changeHistoryEntries.size();
		List activeChangeSets = new ArrayList(activeCount);
		// The active change sets are the tail of the recent entries. For example, 10 entries with
		// 3 active start at index 7 and yield entries 7, 8 and 9 in history order.
		int start = (total - activeCount);
		for (int i = 0; i < activeCount; ++i)
		{
			ChangeHistoryEntry entry = (ChangeHistoryEntry) changeHistoryEntries.get(start + i);
			ChangeSetHandle changeSetHandle = (ChangeSetHandle) entry.getChangeSet();
			ChangeSet changeSet = (ChangeSet) rtc.fetchLatest(changeSetHandle);
			activeChangeSets.add(changeSet);
		}
		return (ChangeSet[])activeChangeSets.toArray(new ChangeSet[activeChangeSets.size()]);
	}
    
    // retrieve the active change sets by walking the history graph nodes of the given hash
    public static ChangeSet[] internalRetrieveActiveChangeSets(String hgnHash, ScmTransactionContext rtc)
		throws TeamRepositoryException {

    	List<ChangeSet> activeChangeSets = new ArrayList<ChangeSet>();
		Merger.ScmIterator<HistoryGraphNode> iterator = rtc.getHistoryGraphNodeIterator(hgnHash);
		try {
			// Walks history graph nodes from the given hash and stops at the first node holding no
			// active change set. Active change sets are collected in walk order.
			while(iterator.hasNext(5)) {
				HistoryGraphNode node = iterator.next(5);
				if (!node.containsActiveChangeSet()) {
					// stop at the first node without an active change set
					break;
				}
				activeChangeSets.add(rtc.fetchLatest(node.getChangeSetHandle()));
			}
		} finally {
			// The iterator is closed in finally so it is released even when a fetch inside the
			// loop throws.
			iterator.close();
		}
		
		return activeChangeSets.toArray(new ChangeSet[activeChangeSets.size()]);
	}
	
    public IChangeSetHandle[] activeChangeSets(final IWorkspaceHandle workspaceHandle,
                                               ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
        throws TeamRepositoryException
    {
        // Sync times are validated before any read access check or history walk.
        validateSyncTimes(syncTimes);
        
        final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		// The workspace itself must be readable before any entry is visited. The empty component
		// array asks for no component-level check here.
		validator.checkReadAccess(workspaceHandle, new IComponentHandle[0]);
        
        final List<IChangeSetHandle> activeHandles = new ArrayList<IChangeSetHandle>();
        
        WorkspaceUtils.forEachWorkspaceComponentEntry(workspaceHandle, true, rtc, new WorkspaceUtils.IVisitComponentEntry() {
            public boolean visit(ComponentEntry wce, Component component) throws TeamRepositoryException {
    			// Components the caller cannot read are skipped silently. Returning true keeps the
    			// visit going over the remaining entries.
    			if (!validator.validateManagedItem(component)) {
    			    return true;
    			}
        		rtc.addChangeHistoryTimeDependency(wce);
                List<IChangeSetHandle> moreActiveHandles = HistoryGraphUtil.activeChangeSetHandles(rtc, wce.getHistoryGraphNode());
                activeHandles.addAll(moreActiveHandles);
                return true;
            }
        });
        
        return activeHandles.toArray(new IChangeSetHandle[activeHandles.size()]);
    }
    
    public ComponentChangeSetsPair[] activeChangeSetsByComponent(final IWorkspaceHandle workspaceHandle,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
        throws TeamRepositoryException
	{
        validateSyncTimes(syncTimes);
        
        final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		validator.checkReadAccess(workspaceHandle, new IComponentHandle[0]);
        
        final List pairs = new ArrayList();
    
        WorkspaceUtils.forEachWorkspaceComponentEntry(workspaceHandle, true, rtc, new WorkspaceUtils.IVisitComponentEntry() {
            // Each readable component yields one pair, even when it has no active change sets, in
            // which case the pair's list is empty.
            public boolean visit(ComponentEntry wce, Component component) throws TeamRepositoryException {
    			if (!validator.validateManagedItem(component)) {
    			    return true;
    			}
        		rtc.addChangeHistoryTimeDependency(wce);
                ComponentChangeSetsPair pair =
                	ScmDtoFactory.eINSTANCE.createComponentChangeSetsPair();
                pair.setComponent(wce.getComponent());
                pair.getChangeSets().addAll(
                		HistoryGraphUtil.activeChangeSetHandles(rtc, wce.getHistoryGraphNode()));
                pairs.add(pair);
                return true;

            }
        });
        return (ComponentChangeSetsPair[])pairs.toArray(new ComponentChangeSetsPair[pairs.size()]);
	}
    
    public IObjectsResponse deliverCombined(IWorkspaceHandle sourceWorkspaceHandle,
    									    RemoteRepoDescriptor remoteDescriptorForSource,
                                            IWorkspaceHandle targetWorkspaceHandle,
                                            IBaselineHandle[] baselineHandles,
                                            IChangeSetHandle[] outgoingChangeSetHandles,
                                            WorkspaceRefreshParameter currentState,
                                            WorkspaceRefreshParameter targetState,
                                            ISynchronizationTimes[] syncTimes,
                                            IRepositoryProgressMonitorHandle monitor)
        throws TeamRepositoryException
	{
    	// Components are locked before any refresh parameter is captured or any check is run. For
    	// a distributed deliver (non-null remote descriptor), the source workspace is not passed
    	// to the lock.
    	List<IComponentHandle> components = lockComponentsForChangesetsBaselines(targetWorkspaceHandle,
    				remoteDescriptorForSource == null ? sourceWorkspaceHandle : null, true, outgoingChangeSetHandles, baselineHandles);
    	
    	WorkspaceRefreshParameter parm = null;
        if (remoteDescriptorForSource == null && sourceWorkspaceHandle != null) { // distributed deliver does not have refresh data for source
            parm = AbstractScmService.initializeRefreshParameter(sourceWorkspaceHandle, currentState, components, false, rtc);
        }
        WorkspaceRefreshParameter targetParm = AbstractScmService.initializeRefreshParameter(targetWorkspaceHandle, targetState, components, false, rtc);
        
    	validateSyncTimes(syncTimes);
        rtc.checkCancelled(monitor);

        List<ChangeSet> changeSetsToClose = new ArrayList<ChangeSet>();
        
        for (int i = 0; i < outgoingChangeSetHandles.length; ++i) {
            IChangeSetHandle handle = outgoingChangeSetHandles[i];
            ChangeSet changeSet = (ChangeSet)rtc.fetchLatest(handle);
			// Active outgoing change sets are handed to the accept as change sets to close. A
			// distributed deliver cannot close them, so any active one fails the whole deliver
			// before any change is made.
			if (changeSet.isActive()) {
				if (remoteDescriptorForSource != null) {
					throw new TeamRepositoryException(new IllegalArgumentException("Distributed deliver cannot close change sets"));
				}
				changeSetsToClose.add(changeSet);
			}
		}
        
        final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        
		AcceptImpl.SourceWorkspace source = null;
		if (sourceWorkspaceHandle != null) {
            Workspace sourceWorkspace = WorkspaceUtils.retrieve(sourceWorkspaceHandle, rtc);
            validator.checkReadAccess(sourceWorkspace, new IComponentHandle[0]);                            
			source = new AcceptImpl.SourceWorkspace(sourceWorkspace,
												changeSetsToClose,
												remoteDescriptorForSource != null);
		}
		
		// The target is checked for read access on exactly the components that were locked.
		validator.checkReadAccess(targetWorkspaceHandle, components.toArray(new IComponentHandle[components.size()]));
		
        // The deliver is refused if any delivered component still has unresolved conflicts in the
        // source workspace. Each visited entry is also recorded as a change-history time
        // dependency.
        if (sourceWorkspaceHandle != null) {
        	// reject the deliver if the source workspace has outstanding conflicts in the delivered components
	        Collection<ComponentEntry> entries = WorkspaceUtils.findComponentEntriesForComponentsInWorkspace(sourceWorkspaceHandle, components, rtc);
	        for (ComponentEntry e : entries) {
	            rtc.addChangeHistoryTimeDependency(e);
	            if (!e.getConflicts().isEmpty()) {
	                throw OUTSTANDING_CONFLICTS_FTY.createException(NLS.bind(Messages.getString("ScmServiceInternal.9"), ComponentUtils.nameTag(e.getComponent(), rtc)), e.getComponent()); //$NON-NLS-1$
	            }
	        }
        }
        
        Workspace targetWorkspace = (Workspace) rtc.fetchLatest(targetWorkspaceHandle);
        // The deliver fails if any delivered component is locked in the target workspace.
        ScmService.assertComponentsNotLocked(rtc, targetWorkspace, components);
        
        

        // The fetched list's elements are cast to Baseline when it is copied into the array.
        List baselines = rtc.fetchLatest(Arrays.asList(baselineHandles));
        
        Baseline[] baselineArray = (Baseline[]) baselines.toArray(new Baseline[baselines.size()]);

        DeliverCombinedOperationDescriptor descriptor = ScmDtoFactory.eINSTANCE.createDeliverCombinedOperationDescriptor();
        if (sourceWorkspaceHandle != null) {
            descriptor.setWorkspace(sourceWorkspaceHandle);   
        }

        AcceptImpl.CombinedAcceptResult combinedResult =
                AcceptImpl.acceptCombined(targetWorkspace,
                                          0,
                                          source,
                                          AcceptImpl.createBaselineOrGraphNodes(baselineArray),  
								          outgoingChangeSetHandles,
										  descriptor,
								          rtc,
                                          monitor);
        
        // Only the first conflict in the update report is turned into the exception. When its path
        // cannot be resolved in the target configuration, the message names just the component.
        if (combinedResult.updateReport.hasErrors()) {
        	// report the first conflict introduced by the deliver
        	ItemConflictReport c = (ItemConflictReport) combinedResult.updateReport.conflicts().iterator().next();
        	IComponentHandle component = c.getComponent();
        	ConfigurationHandle targetConfigurationHandle = (ConfigurationHandle) rtc.getConfigForComponentEntry(targetWorkspace, component);
        	String path = ConfigurationUtils.getPathOrNull(targetConfigurationHandle, c.getItem(), rtc);
        	String componentNameTag = ComponentUtils.nameTag(component, rtc);
        	String message = path == null ? NLS.bind(Messages.getString("ScmServiceInternal.27"), componentNameTag) : //$NON-NLS-1$
        		                            NLS.bind(Messages.getString("ScmServiceInternal.10"), //$NON-NLS-1$
									                     path, componentNameTag);
        	IItemInfoData info = IItemInfoData.FACTORY.create(targetWorkspaceHandle, component, c.getItem(), path);
        	throw INTRODUCES_CONFLICTS_FTY.createException(message, info);
        }

        WorkspaceDeliveryResult result =
        	ScmDtoFactory.eINSTANCE.createWorkspaceDeliveryResult();

        // Operation configuration info comes only from the source refresh parameter, so it is
        // absent when parm is null.
        if (parm != null && parm.getOpConfigInfo() != null) {
        	result.setOpConfigInfo((IOperationConfigurationInfo) rtc.fetchLatest((IManagedItemHandle)parm.getOpConfigInfo()));
        }

        // include the delivered change sets in the result
        result.getItems().addAll(rtc.fetchLatest(Arrays.asList(outgoingChangeSetHandles)));

        IObjectsResponse response = ProcessCommon.createObjectsResponse();
        response.setClientObjects(new Object[] {result});
        
        // The source is refreshed before the target. For a distributed deliver, or when there is
        // no source workspace, parm stays null and only the target is refreshed.
        if (remoteDescriptorForSource == null && sourceWorkspaceHandle != null) { // distributed deliver does not refresh source
        	result.setRefreshResult(WorkspaceUtils.refresh(sourceWorkspaceHandle, parm, components, true, rtc));
	    
        }
        result.setTargetRefreshResult(WorkspaceUtils.refresh(targetWorkspaceHandle, targetParm, components, true, rtc));

        List<WorkspaceLocks> locksToRelease = rtc.getLocksToRelease();
        // Only the first pending lock set is put on the result, even when several are pending.
        if (!locksToRelease.isEmpty()) { // only the first lock is returned
            result.setLocksToRelease(locksToRelease.iterator().next());
        }
        
		response.setOperationReport(combinedResult.forDeliver_opReport);

        //Notification.
        ScmChangeEventUtils.notifyPostDeliver(rtc, outgoingChangeSetHandles, baselineHandles, targetWorkspaceHandle);
        return response;
    }
    
    public WorkspaceItemListResult createBaseline(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle,
                                                  String baselineName, String comment, WorkspaceRefreshParameter currentState,
                                                  ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
        throws TeamRepositoryException
    {
        // handle components w/ subcomponents
        if (SubcomponentUtils.componentHasSubcomponents(workspaceHandle, componentHandle, rtc))
            return createBaselineHierarchy(workspaceHandle, componentHandle, baselineName, comment, currentState, syncTimes, monitor);
        
        List<IComponentHandle> components = Collections.singletonList(componentHandle);
        Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock =
                Collections.singletonMap(workspaceHandle, components);
        // The component is locked in the workspace before the refresh parameter is captured and
        // before the baseline is created. The same map is passed for two lock arguments.
        rtc.lock(Collections.EMPTY_LIST, toLock, toLock, Collections.EMPTY_LIST, null, null, Collections.EMPTY_LIST, true);
        WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, components, false, rtc);        
        toLock = null;
        
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(
        		workspaceHandle, new IComponentHandle[]  {componentHandle });
                        
        validateSyncTimes(syncTimes);
        
        // BaselineUtils fills this list with the change sets it closes while creating the
        // baseline.
        List<IChangeSet> closed = new ArrayList<IChangeSet>();
        Baseline newBaseline = BaselineUtils.createBaseline(
            workspaceHandle, componentHandle, baselineName, comment, true, false, closed, rtc);
        
        WorkspaceItemListResult result = ScmDtoFactory.eINSTANCE.createWorkspaceItemListResult();
        // The new baseline is always the first item, followed by any change sets it closed.
        result.getItems().add(newBaseline);
        result.getItems().addAll(closed);
        result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));

        return result;
    }

    private WorkspaceItemListResult createBaselineHierarchy(
            IWorkspaceHandle workspaceHandle, 
            IComponentHandle rootComponent,
            String baselineName, 
            String comment, 
            WorkspaceRefreshParameter currentState, 
            ISynchronizationTimes[] syncTimes, 
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        Map<UUID, IComponentHandle> componentsForBaselines = new HashMap<UUID, IComponentHandle>();

        Map<IWorkspaceHandle, Collection<IComponentHandle>> locked = new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
        Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = (Map) Collections.singletonMap(workspaceHandle, null);
        // The workspace is locked before the refresh parameter is built and before any state is
        // read, so the baselines and the refresh below see the same locked state.
        rtc.lock(Collections.EMPTY_LIST, toLock, toLock, Collections.EMPTY_LIST, null, locked, Collections.EMPTY_LIST, true);

        WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(
                workspaceHandle, currentState, null, false, rtc);

        toLock = null;

        // Read access is checked for the root component as well as the workspace. The other entry
        // points pass an empty array and check only the workspace.
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, new IComponentHandle[]{rootComponent});
        validateSyncTimes(syncTimes);

        List<IChangeSet> closed = new ArrayList<IChangeSet>();

        Baseline topBaseline = BaselineUtils.createBaselineHierarchy(workspaceHandle, rootComponent, baselineName,
                comment, currentState, monitor, closed, HistoricEntry.OperationKind.CREATE_BASELINE, rtc, componentsForBaselines);

        // Items go in a fixed order: the top baseline first, then the change sets closed while
        // creating the hierarchy.
        WorkspaceItemListResult result = ScmDtoFactory.eINSTANCE.createWorkspaceItemListResult();
        result.getItems().add(topBaseline);
        result.getItems().addAll(closed);
        List<IComponentHandle> baselineComponentsList = new ArrayList<IComponentHandle>();
        baselineComponentsList.addAll(componentsForBaselines.values());
        // Only the components that got baselines are passed to refresh.
        result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, baselineComponentsList, true, rtc));
        return result;
    }

    @Override
    public WorkspaceItemListResult createMultipleBaselines(
            IWorkspaceHandle workspaceHandle, 
            IComponentHandle[] componentHandles,
            String baselineName,
            String baselineComment,
            WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        Collection<IComponentHandle> componentList = new ArrayList<IComponentHandle>();
        // A null array throws NullPointerException here, before anything is locked.
        for (IComponentHandle c : componentHandles) {
            componentList.add(c);
        }

        Map<IWorkspaceHandle, Collection<IComponentHandle>> locked = new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
        Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = (Map) Collections.singletonMap(workspaceHandle, null);
        rtc.lock(Collections.EMPTY_LIST, toLock, toLock, Collections.EMPTY_LIST, null, locked, Collections.EMPTY_LIST, true);

        WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(
                workspaceHandle, currentState, null, false, rtc);

        toLock = null;

        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, new IComponentHandle[0]);
        validateSyncTimes(syncTimes);

        List<IChangeSet> changeSetsClosed = new ArrayList<IChangeSet>();

        Collection<IBaseline> newBaselines;
        // With no sub-components, each given component gets exactly one baseline, and the list
        // passed to refresh is the given list.
        if (!anyComponentHasSubcomponents(workspaceHandle, componentList, rtc)) {
            // simple case where there are no sub-components we don't need to worry about mapping to a root
            newBaselines = new ArrayList<IBaseline>(componentList.size());
            for (IComponentHandle nextComponent : componentList) {
                newBaselines.add(BaselineUtils.createBaseline(
                        workspaceHandle,
                        nextComponent,
                        baselineName,
                        baselineComment,
                        true, false,
                        changeSetsClosed,
                        rtc));
            }
        } else {
            Map<UUID, IComponentHandle> componentsForBaselines = new HashMap<UUID, IComponentHandle>();
            newBaselines = BaselineUtils.createMultipleBaselineHierarchies(
                    workspaceHandle,
                    componentList,
                    baselineName,
                    baselineComment,
                    currentState,
                    monitor,
                    changeSetsClosed,
                    HistoricEntry.OperationKind.CREATE_BASELINE,
                    rtc,
                    componentsForBaselines);
            // With sub-components, the refresh covers the components that actually got baselines,
            // as collected by the hierarchy call, rather than only the ones passed in.
            componentList = componentsForBaselines.values();
        }

        WorkspaceItemListResult result = ScmDtoFactory.eINSTANCE.createWorkspaceItemListResult();
        result.getItems().addAll(newBaselines);
        result.getItems().addAll(changeSetsClosed);
        List<IComponentHandle> baselineComponentsList = new ArrayList<IComponentHandle>();
        baselineComponentsList.addAll(componentList);
        result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, baselineComponentsList, true, rtc));
        return result;
    }

    /**
     * Stops at the first component that has sub-components. An empty collection gives false.
     */
    private static boolean anyComponentHasSubcomponents(IWorkspaceHandle workspaceHandle, Collection<IComponentHandle> componentHandles, ScmTransactionContext rtc) throws TeamRepositoryException {
        boolean hasSubcomponents = false;
        for (IComponentHandle ch : componentHandles) {
            if (SubcomponentUtils.componentHasSubcomponents(workspaceHandle, ch, rtc)) {
                hasSubcomponents = true;
                break;
            }
        }
        return hasSubcomponents;
    }
    
    @Override
    public WorkspaceItemListResult createBaselineSet2(IWorkspaceHandle workspaceHandle,
            IComponentHandle[] excludedComponents, String name, String comment, int flags,
            WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
    throws TeamRepositoryException {
        Set<UUID> toExclude = new HashSet<UUID>();
        // Only item ids are compared, so any handle with the same id excludes the component. A
        // null array throws NullPointerException.
        for (IComponentHandle c : excludedComponents) {
            toExclude.add(c.getItemId());
        }
        
        WorkspaceRefreshParameter parm = null;
        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);

        // Bit 1 of flags asks for new baselines and bit 2 forces their creation. Either bit takes
        // the locking path. For example, flags 3 sets both and flags 0 takes the read-only path
        // below.
        boolean createNewBaselines = ((flags & 1) != 0);

        boolean forceBaselineCreation = ((flags & 2) != 0);

        Collection<ComponentEntry> entries;
        if (createNewBaselines || forceBaselineCreation) {
            Map<IWorkspaceHandle, Collection<IComponentHandle>> locked = new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
            Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = (Map) Collections.singletonMap(workspaceHandle, null);
            rtc.lock(Collections.EMPTY_LIST, toLock, toLock, Collections.EMPTY_LIST, null, locked, Collections.EMPTY_LIST, true);
            ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, new IComponentHandle[0]);

            parm = AbstractScmService.initializeRefreshParameter(
                    workspaceHandle, currentState, null, false,
                    rtc);
            List<IComponentHandle> components = new ArrayList<IComponentHandle>();
            // The locked map is read here as the components held per workspace, so the lock call
            // above must fill it. Components without read access and excluded components are
            // dropped without an error.
            for (Iterator<Collection<IComponentHandle>> iter = locked.values().iterator(); iter.hasNext();) {
                Collection<IComponentHandle> lockedComponentHandles = iter.next();
                ArrayList<IComponentHandle> componentHandles = new ArrayList<IComponentHandle>(lockedComponentHandles);
                List<IComponentHandle> checked = validator.filterForReadAccess(componentHandles);
                for (Iterator<IComponentHandle> iterator = checked.iterator(); iterator.hasNext();) {
                    final IComponentHandle componentHandle = iterator.next();
                    if (!toExclude.contains(componentHandle.getItemId())) {
                        components.add(componentHandle);
                    }
                }
            }
            entries = WorkspaceUtils.findComponentEntriesForComponentsInWorkspace(workspaceHandle, components, rtc);
            IItemType type = ItemUtil.itemTypeFor(ScmPackage.eINSTANCE.getComponentEntry());
            // Component entries changed earlier in this same transaction are merged in here, so
            // the baseline set also covers entries the query above did not return. Only entries of
            // this workspace whose component is not excluded are taken, and existing.add returns
            // false for an id already present, so each entry is added once.
            Map<UUID, ? extends IItemHandle> modified = rtc.getModifiedItems(type);
            if (!modified.isEmpty()) {
                Set<UUID> existing = new HashSet<UUID>();
                for (final ComponentEntry e: entries) {
                    existing.add(e.getItemId());
                }
                for (final IItemHandle h: modified.values()) {
                    // TODO: Why do I have to test for null?
                    if (h == null) {
                        continue;
                    }
                    ComponentEntry e = (ComponentEntry) h;
                    // The checks run left to right and existing.add runs last, so an entry from
                    // another workspace or an excluded component is never recorded as seen.
                    if (e.getWorkspace().sameItemId(workspaceHandle) && !toExclude.contains(e.getComponent().getItemId()) && existing.add(e.getItemId())) {
                        entries.add(e);
                    }
                }
            }
        } else {
            ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, new IComponentHandle[0]);
            parm = AbstractScmService.initializeRefreshParameter(
                    workspaceHandle, currentState, null, false,
                    rtc);
            // The path without a lock reads the latest entries and records a change-history time
            // dependency for each one. Unreadable or excluded components are skipped rather than
            // rejected.
            List<ComponentEntry> all = rtc.fetchLatest(new ArrayList(WorkspaceUtils.findComponentEntriesForWorkspace(workspaceHandle, rtc)));
            entries = new ArrayList<ComponentEntry>(all.size());
            for (final ComponentEntry e : all) {
                rtc.addChangeHistoryTimeDependency(e);
                boolean read = validator.validateManagedItem(rtc.fetchLatest(e.getComponent()));
                if (!toExclude.contains(e.getComponent().getItemId()) && read) {
                    entries.add(e);
                }
            }
        }
        
        // Fail if any of the selected components is locked
        Workspace workspace = rtc.fetchLatest(workspaceHandle);
        // The locked-component check runs on the filtered entries, so excluded or unreadable
        // components never cause this failure.
        ScmService.assertComponentsNotLocked(rtc, workspace, getComponents(entries));
        
        toExclude = null;
        validateSyncTimes(syncTimes);
        List<IChangeSet> closedChangeSets = new ArrayList<IChangeSet>();
        BaselineSet newBaselineSet = BaselineUtils.createBaselineSet(workspaceHandle, name, comment, flags, closedChangeSets,
                entries, rtc, monitor);

        WorkspaceItemListResult result = ScmDtoFactory.eINSTANCE.createWorkspaceItemListResult();

        result.getItems().add(newBaselineSet);
        result.getItems().addAll(closedChangeSets);
        // A null component list is passed here, unlike the other creators, which pass the
        // components they baselined.
        result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, null, true, rtc));
        
        
        // The post-add notification is sent only when the refreshed workspace is a stream.
        if (result.getRefreshResult().getWorkspace().isStream()) {
            ScmChangeEventUtils.notifyPostAddBaselineSet(rtc, result.getRefreshResult().getWorkspace(), newBaselineSet);
        }
        return result;
    }

    /**
     * Returns one handle per entry, in the entries' iteration order, duplicates included.
     */
    private List<IComponentHandle> getComponents(Collection<ComponentEntry> entries) {
        List<IComponentHandle> result = new ArrayList<IComponentHandle>();
        for (ComponentEntry ce: entries) {
            result.add(ce.getComponent());
        }
        return result;
    }
    
    public WorkspaceItemListResult createBaselineSet(
            IWorkspaceHandle workspaceHandle,
            IComponentHandle[] excludedComponents, String name, String comment,
            boolean createNewBaselines,
            WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        // The boolean maps only to flags 1 or 0, so this entry point never sets the force bit.
        return createBaselineSet2(workspaceHandle, excludedComponents, name, comment, 
                createNewBaselines ? 1 : 0, currentState, syncTimes, monitor); 
    }
    
    @Override
    public IFolderHandle configurationRootFolderHandle(
            ServiceConfigurationProvider configProvider,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        validateSyncTimes(syncTimes);
        ConfigurationHandle configHandle =
            ConfigurationUtils.getConfigurationHandle(rtc, configProvider);
        return getRootFolderFromConfig(configHandle);
    }
    
    @Override
    public IAncestorReport[] configurationFindByName(
            ServiceConfigurationProvider configurationProvider, String exactName,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitorFor)
            throws TeamRepositoryException
    {    
        validateSyncTimes(syncTimes);
        ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configurationProvider);
        return ConfigurationUtils.locateAncestorsByName(configHandle, exactName, rtc);
    }
    
    @Override
    public IComponentizedAncestorList[] workspaceFindVersionablesByName(
            IWorkspaceHandle workspace, String exactName,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitorFor)
            throws TeamRepositoryException
    {
        validateSyncTimes(syncTimes);
        
        final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        validator.checkReadAccess(workspace, new IComponentHandle[0]);

        final Map<UUID, ConfigurationHandle> componentIdToConfigurationMap = new HashMap<UUID, ConfigurationHandle>();
        
        WorkspaceUtils.forEachWorkspaceComponentEntry(workspace, true, rtc, new WorkspaceUtils.IVisitComponentEntry() {
            public boolean visit(ComponentEntry wce, Component component) throws TeamRepositoryException
            {
                // Components the caller cannot read are left out of the result without an error.
                if (!validator.validateManagedItem(component)) {
                    return true;
                }
                rtc.addConfigurationTimeDependency(wce);
                // The map is keyed by component id, so each component appears at most once in the
                // result.
                componentIdToConfigurationMap.put(wce.getComponent().getItemId(), rtc.getConfigForComponentEntry(wce));
                return true;
            }
        });
        
        // The array length equals the number of readable components. Its order follows HashMap
        // iteration, so callers must not rely on any order.
        int size = componentIdToConfigurationMap.size();
        IComponentizedAncestorList[] result = new IComponentizedAncestorList[size];
        int i = 0;
        for(Map.Entry<UUID,ConfigurationHandle> entry : componentIdToConfigurationMap.entrySet()) {
            ComponentizedAncestorReport perComp = ScmDtoFactory.eINSTANCE.createComponentizedAncestorReport();
            // The handle is built from the component id alone, with no state id.
            perComp.setComponent((IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(entry.getKey(), null));
            perComp.getReports().addAll(Arrays.asList(ConfigurationUtils.locateAncestorsByName(entry.getValue(), exactName, rtc)));
            result[i++] = perComp;
        }
        return result;
    }

    public ISiloedVersionablePath[] searchWorkspaceForFileByNamePattern(IWorkspaceHandle workspaceLocator,
            IComponentHandle[] components,
            String namePattern, boolean isCaseSensitive, int maxResult,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle progress)
        throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        // Access to the workspace itself is checked before any component is looked at.
        validator.checkReadAccess(workspaceLocator, new IComponentHandle[0]);

        // A null or empty components array means: search all accessible components.
        Map<UUID, ConfigurationHandle> insertionOrderMap = new LinkedHashMap<UUID, ConfigurationHandle>();
        final Map<UUID, ConfigurationHandle> componentIdToConfigurationMap
            = new HashMap<UUID, ConfigurationHandle>();

        if (components == null || (components != null && components.length == 0)) {
            List<Component> componentsList = new ArrayList<Component>();
            
            WorkspaceUtils.forEachWorkspaceComponentEntry(workspaceLocator, true, rtc, new WorkspaceUtils.IVisitComponentEntry() {

                public boolean visit(ComponentEntry ce, Component persistentComponent) throws TeamRepositoryException {
                    // check to make sure this component is managed...
                    if (!validator.validateManagedItem(persistentComponent)) return true;
                    
                    componentsList.add(persistentComponent);
                    
                    rtc.addConfigurationTimeDependency(ce);

                    componentIdToConfigurationMap.put(ce.getComponent().getItemId(), rtc.getConfigForComponentEntry(ce));

                    return true;
                }
                
            });
            
            if (componentIdToConfigurationMap.size() > 1) {
                // With several components, the result follows the order of the visited components
                // rather than the hash order of componentIdToConfigurationMap.
                insertionOrderMap= WorkspaceUtils.reOrderMap(componentsList, componentIdToConfigurationMap);
            } else if (componentIdToConfigurationMap.size() == 1) {
                Map.Entry<UUID, ConfigurationHandle> mapEntry= componentIdToConfigurationMap.entrySet().iterator().next();            
                insertionOrderMap.put(mapEntry.getKey(), mapEntry.getValue());
            }

            componentsList.clear();            
            // Clearing the source map is only correct while insertionOrderMap holds its own
            // entries rather than reading through this map.
            componentIdToConfigurationMap.clear();
        } else {

            List<IComponentHandle> componentHndlList= Arrays.asList(components);
            List<ComponentEntry> componentEntryList= new ArrayList<ComponentEntry>(
                WorkspaceUtils.findComponentEntriesForComponentsInWorkspace(workspaceLocator,
                    componentHndlList, rtc));

            if (componentEntryList != null && componentEntryList.size() > 0) {
                for (ComponentEntry ce : componentEntryList) {
                    if (ce != null && ce.getComponent() != null) {
                        componentIdToConfigurationMap.put(ce.getComponent().getItemId(),
                            rtc.getConfigForComponentEntry(ce));
                    }
                }
            }
       
            if (componentHndlList.size() > 1) {
                List<Component> fetchList= rtc.fetchLatest(componentHndlList);
                insertionOrderMap= WorkspaceUtils.reOrderMap(fetchList, componentIdToConfigurationMap);
                fetchList.clear();
            } else if (componentHndlList.size() == 1) {
                Map.Entry<UUID, ConfigurationHandle> mapEntry= componentIdToConfigurationMap.entrySet().iterator().next();            
                insertionOrderMap.put(mapEntry.getKey(), mapEntry.getValue());
            }
        
            componentIdToConfigurationMap.clear();
        }
        
        SearchPattern searchPattern= new SearchPattern(namePattern, isCaseSensitive);
        List<ISiloedVersionablePath> siloedVersionablePathList = new ArrayList<ISiloedVersionablePath>();
        
        int count= maxResult;
        
        for (Map.Entry<UUID, ConfigurationHandle> entry: insertionOrderMap.entrySet()) {
        
            IAncestorReport[] ancestorReportArray= ConfigurationUtils.locateAncestorsByNamePattern(entry.getValue(),
                searchPattern, rtc);
    
            if (ancestorReportArray != null && ancestorReportArray.length > 0) {
                List<ISiloedVersionablePath> compSiloedVersionablePathList= new ArrayList<ISiloedVersionablePath>(
                    ancestorReportArray.length);
            
                for (int i= 0; i < ancestorReportArray.length; i++) {
                    SiloedVersionablePath siloedVersionablePath= VersionableUtils.getSiloedVersionablePathForAncestorReport(ancestorReportArray[i]);
                    // Each path is tagged with the component whose configuration produced it,
                    // built from the map key alone.
                    siloedVersionablePath.setComponent((IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(entry.getKey(), null));
                    compSiloedVersionablePathList.add(siloedVersionablePath);
                }
            
                // Sorting must come before truncation and merging: it decides which hits survive
                // the cap, and mergeSortedLists combines two lists already ordered by file name.
                Collections.sort(compSiloedVersionablePathList, new VersionableUtils.SiloedVersionableFileNameComparator());
                // The cap is applied per component in visiting order. An earlier component can
                // fill the result even if a later one has names that sort first. Example: with
                // maxResult 10, a first component with 7 hits leaves count at 3, so a second
                // component with 5 hits adds only its first 3 by file name.
                int minAncestorRptCount= Math.min(ancestorReportArray.length, count);            
                ancestorReportArray= null;
                compSiloedVersionablePathList= compSiloedVersionablePathList.subList(0, minAncestorRptCount);
                if (siloedVersionablePathList.isEmpty()){
                    siloedVersionablePathList.addAll(compSiloedVersionablePathList);
                }
                else {
                    siloedVersionablePathList = VersionableUtils.mergeSortedLists(siloedVersionablePathList, compSiloedVersionablePathList);
                }
                // The count must be reduced before the clear on the next line, because clearing
                // the view empties it and its size would then read as zero.
                count -= compSiloedVersionablePathList.size();
                compSiloedVersionablePathList.clear();

                // Stop once the quota is used up. With maxResult 0 the first component that has
                // hits adds nothing and ends the loop, so an empty array is returned.
                if (!(count > 0 && siloedVersionablePathList.size() < maxResult)) {
                    break;
                }
            }
        }
        
        if (!siloedVersionablePathList.isEmpty()) {
            // Merging can leave more than maxResult entries, so the result is trimmed again here.
            return (siloedVersionablePathList.size() <= maxResult) ? 
                siloedVersionablePathList.toArray(new ISiloedVersionablePath[siloedVersionablePathList.size()]):
                siloedVersionablePathList.subList(0, maxResult)
                    .toArray(new ISiloedVersionablePath[maxResult]);
        } else {
            return new ISiloedVersionablePath[0];
        }
    }

    private IFolderHandle getRootFolderFromConfig(ConfigurationHandle configHandle) throws TeamRepositoryException, InternalRepositoryException {
		IVersionableHandle[] allParentlessItems = internalRetrieveChildHandlesFromConfig( configHandle, null, rtc );
		// The configuration must have exactly one parentless item, and it must be a folder.
		// Anything else is logged and thrown as an internal error.
		if( allParentlessItems.length > 1 || !(allParentlessItems[0].getItemType().equals( IFolder.ITEM_TYPE ))) {
		    InternalRepositoryException ire = new InternalRepositoryException("Multiple or invalid root for component in workspace");
		    rtc.getLog().error(LogMessageUtil.getIREMessage(), ire);
		    throw ire;
		}
		return (IFolderHandle) allParentlessItems[0];
	}
    
    

    private FolderEntryReport [] internalBasicChildEntries(ConfigurationHandle configHandle,
            List<? extends IFolderHandle> folderHandles) throws TeamRepositoryException {
        final IVersionablePermissionProvider vpp= VersionablePermissionsProvider.createFor(rtc);
        // Step 1: base the result structure on which of the given folders we can read...
        IComponentHandle component = VersionablePermissionsProvider.getComponent(rtc, configHandle);
        boolean [] accessible = vpp.validateForRead(rtc, component, folderHandles.toArray(new IVersionableHandle[folderHandles.size()]));
        // Example: 30 folders give a capacity of 40, which holds 30 entries under the default 0.75
        // load factor.
        Map<UUID, Map<String, IVersionableHandle>> childMap= new HashMap<UUID, Map<String, IVersionableHandle>>((int) (folderHandles.size() / 0.75)); // initial capacity chosen to avoid map resizing
        for (int i = 0; i < folderHandles.size(); ++i) {
            IFolderHandle folder = folderHandles.get(i);
            if (accessible[i])
                childMap.put(folder.getItemId(), new HashMap<String, IVersionableHandle>());
        }
        
        // Step 2: get the state selections of the children of the given folders.
        Collection<StateSelection> selections  = ConfigurationUtils.internalRetrieveChildStateSelectionsFromConfig( configHandle, folderHandles, rtc );
        List<IVersionableHandle> children= new ArrayList<IVersionableHandle>(selections.size());
        for (StateSelection selection : selections) {
            // Children of unreadable folders find no map and are never collected or
            // permission-checked.
            Map<String, IVersionableHandle> map = childMap.get(selection.getParent());
            if (map != null) { // selection.getParent() is one of the folders for which we want children
                children.add(selection.getItem());
                VersionableHandle h = SCMItemUtil.newVersionableHandle(selection.getItem(), false);
                h.setStateId(selection.getState());
                // Entries are keyed by name, so two selections with the same name under one folder
                // keep only the last.
                map.put(selection.getName(), h); 
            }
        }

        // Step 3: determine which of the children we can read...
        CompatibilityUtil.checkItems(children.toArray(new IVersionableHandle[children.size()]));
        boolean [] accessibleChildren = vpp.validateForRead(rtc, component, children.toArray(new IVersionableHandle[children.size()]));
        Set<UUID> inaccessible = new HashSet<UUID>();
        // accessibleChildren lines up index for index with the children list built in Step 2.
        for (int i = 0; i < accessibleChildren.length; ++i) {
            boolean isAccessible = accessibleChildren[i];
            if (!isAccessible) 
                inaccessible.add(children.get(i).getItemId());
        }

        // Step 4: compute result for uninitialized folders...
        List toFetch = new ArrayList();
        for (IFolderHandle folder : folderHandles) {
            // Only readable folders with no collected children are checked again. A readable
            // folder that has a state but no children still gets an empty report.
            if (childMap.get(folder.getItemId()) != null && childMap.get(folder.getItemId()).isEmpty()) {
                toFetch.add(folder);
            }
        }
        if(!toFetch.isEmpty()){
            selections = internalRetrieveStateSelectionsForItems( configHandle, toFetch, rtc ).values();
            for (StateSelection selection : selections) {
                // A folder with no state in the configuration gets a null map, so Step 5 leaves
                // its report null.
                if (selection.getState() == null)
                    childMap.put(selection.getItem().getItemId(), null);
            }
        }
        
        // Step 5: build the reports, leaving out inaccessible children. Folders that are
        // not readable or not initialized get no report.
        FolderEntryReport [] result = new FolderEntryReport[folderHandles.size()];
        int i = 0;
        for (IFolderHandle folder : folderHandles) {
            Map<String, IVersionableHandle> folderChildMap = childMap.get(folder.getItemId());
            if (folderChildMap != null) {
                result[i] = ScmDtoFactory.eINSTANCE.createFolderEntryReport();
                final Map<String, IVersionableHandle> accessibleChildMap = new HashMap<String, IVersionableHandle>();
                for (Map.Entry<String, IVersionableHandle> entry : folderChildMap.entrySet()) 
                    if (!inaccessible.contains(entry.getValue().getItemId()))
                        accessibleChildMap.put(entry.getKey(), entry.getValue());
                result[i].getEntries().putAll(accessibleChildMap);
            }
            ++i;
        }
        return result;
    }

	public static final Versionable internalRetrieveItemFromConfig(ConfigurationHandle configHandle, VersionableHandle versionableItemHandle,
			String[] properties, ScmTransactionContext rtc) throws TeamRepositoryException {
		Map stateSelections= internalRetrieveStateSelectionsForItems(configHandle, Collections.singletonList(versionableItemHandle), rtc);
		UUID itemId = versionableItemHandle.getItemId();
		StateSelection sel = (StateSelection) stateSelections.get(itemId);
		// Returns null when the configuration selects no state for the item, including when the
		// item is not in the configuration at all.
		if (sel != null && sel.getState() != null) {
		    UUID itemStateId = sel.getState();
			VersionableHandle stateHandle = SCMItemUtil.newVersionableHandle(versionableItemHandle, true);
			stateHandle.setStateId(itemStateId);
			return (Versionable)rtc.scmItemService().fetchStateTrusted(stateHandle, properties);
		}
		return null;
	}

	public IAncestorReport[] configurationLocateAncestors(ServiceConfigurationProvider configProvider, IVersionableHandle[] versionableItemHandles,
			ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configProvider);
		// The cast through Object compiles whatever basicLocateAncestors declares. It succeeds at
		// run time only if the returned array really is an IAncestorReport array.
		return (IAncestorReport [])(Object)ConfigurationUtils.basicLocateAncestors(configHandle, versionableItemHandles, rtc);
	}

	@Override
	public IVersionableHandle configurationResolvePath(ServiceConfigurationProvider configurationProvider, IFolderHandle folderHandle, String[] names,
					ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configurationProvider);
		return internalBasicResolvePath(configHandle, folderHandle, names, rtc);
	}

	private static IVersionableHandle internalBasicResolvePath(ConfigurationHandle configHandle,
			IFolderHandle folderHandle, String[] names, ScmTransactionContext rtc)
			throws TeamRepositoryException {
		// Strategy: iteratively descend tree
		IFolderHandle  parentFolderHandle = folderHandle;
		int pIndex = 0;
		while (true) {
			Map parentAndChildTable = internalRetrieveStateSelectionsForItemsAndChildren(configHandle, Collections.singletonList(parentFolderHandle), Collections.EMPTY_LIST, rtc);
			StateSelection parentSel = (StateSelection) parentAndChildTable.get(parentFolderHandle.getItemId());
			// A folder that is absent from the configuration or has no state resolves to null at
			// any depth.
			if (parentSel == null || parentSel.getState() == null)
				return null;
			// An empty names array resolves to the starting folder with its current state.
			if (pIndex == 0 && names.length == 0) {
				VersionableHandle stateHandle = SCMItemUtil.newVersionableHandle(parentFolderHandle, false);
				stateHandle.setStateId(parentSel.getState());
				return stateHandle;
			}
			String childName = names[pIndex];
			VersionableHandle childHandle = null;
			UUID childState = null;
			for (Iterator it = parentAndChildTable.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				StateSelection childSel = (StateSelection) entry.getValue();
				// Matching on the parent id as well keeps the parent's own entry in the table from
				// matching a child name.
				if (childName.equals(childSel.getName()) && parentFolderHandle.getItemId().equals(childSel.getParent())) {
					childHandle = (VersionableHandle) childSel.getItem();
					childState = childSel.getState();
					break;
				}
			}
			if (childHandle == null)
				return null;
			// The last name resolves to the child itself, paired with the state its parent
			// selects. Example: for names {"a", "b"} the first pass finds a and descends, and the
			// second returns b inside a.
			if (pIndex == names.length - 1) {
				VersionableHandle stateHandle = SCMItemUtil.newVersionableHandle(childHandle, false);
				stateHandle.setStateId(childState);
				return stateHandle;
			}
			// Intermediate names may only pass through items of the same type as the starting
			// folder. Any other item ends the walk with null. Only the last name may resolve to
			// another type.
			if (!childHandle.getItemType().equals(folderHandle.getItemType())) // descend only into items of the starting folder's type
				return null;
			parentFolderHandle = (IFolderHandle) childHandle;
			pIndex++;
		}
	}


    public IChangeHistorySyncReport compareBaselines(IBaselineHandle baselineHandle, IBaselineHandle otherBaselineHandle,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle progress) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        IScmReadAccessValidator validator= ReadAccessUtils.getFactory().getValidator(rtc);

        // Read access to both baselines is checked before any history is compared.
        Baseline baseline = validator.checkReadAccess(baselineHandle);
        Baseline otherBaseline = validator.checkReadAccess(otherBaselineHandle);

        return ScmServiceInternal.this.compareChangeHistories(ServiceHistoryProvider.FACTORY.create(baseline),
            ServiceHistoryProvider.FACTORY.create(otherBaseline), null, null, null);
    }
    
    public IChangeHistorySyncReport compareChangeHistories(ServiceHistoryProvider localHistoryProvider,
            ServiceHistoryProvider remoteHistoryProvider, RemoteRepoDescriptor remoteRepoDescriptor,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle progress)
            throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        ChangeHistorySyncReport report= (ChangeHistorySyncReport) ScmDtoFactory.eINSTANCE.createChangeHistorySyncReport();
        report.setCompareFlags(0);

        String localHistoryHandle = HistoryGraphUtil.getGraphNodeId(localHistoryProvider, rtc);
        LocalChangeHistoryData localData = new LocalChangeHistoryData(localHistoryHandle, null, rtc);
        IChangeHistoryData remoteData;
        // Without a remote repository descriptor, both histories are read locally from this
        // repository.
        if (remoteRepoDescriptor == null) {
            String remoteHistoryHandle = HistoryGraphUtil.getGraphNodeId(remoteHistoryProvider, rtc);
            remoteData = new LocalChangeHistoryData(remoteHistoryHandle, null, rtc);
        } else {
            remoteData = new RemoteChangeHistoryData(remoteHistoryProvider, remoteRepoDescriptor, rtc);
        }
        try {
            ChangeHistoryComparisonResult result = ChangeHistoryUtils.findUniqueEntriesInChangeHistories(localData, remoteData, 0);
            ComponentHandle localComponent = (ComponentHandle) localData.getComponentHandle();
            ComponentHandle remoteComponent = (ComponentHandle) remoteData.getComponentHandle();
            // For the same component, incoming and outgoing change sets go under one entry.
            // Otherwise outgoing sets are reported under the local component and incoming ones
            // under the remote.
            if (localComponent.sameItemId(remoteComponent)) {
                SyncReportUtils.appendToSyncReport(report, localComponent, result.getIncomingChangeSets(), result.getOutgoingChangeSets());
            } else {
                SyncReportUtils.appendToSyncReport(report, localComponent, Collections.EMPTY_LIST, result.getOutgoingChangeSets());
                SyncReportUtils.appendToSyncReport(report, remoteComponent, result.getIncomingChangeSets(), Collections.EMPTY_LIST);
            }
            // Each component is added to its list at most once.
            if (!ItemUtil.itemInCollection(localComponent, report.getLocalComponents()))
                report.getLocalComponents().add(localComponent);
            if (!ItemUtil.itemInCollection(remoteComponent, report.getRemoteComponents()))
                report.getRemoteComponents().add(remoteComponent);
            return report;
        } finally {
            remoteData.dispose();
            localData.dispose();
        }
    }

	@Override
	public
	ChangeHistoryEntry[] getHistoryForVersionable(ServiceHistoryProvider hProvider, IVersionableHandle versionableHandle, int limit,boolean exame, ISynchronizationTimes[] syncTimes,IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		HistoryGraphNode hgn = HistoryGraphUtil.getGraphNode(hProvider, rtc);
		final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		{
			ChangeSet cs= rtc.fetchLatest(hgn.getChangeSetHandle());
			validator.checkManagedItemReadAccess(cs);
			IComponentHandle component= cs.getComponent();
			boolean[] r= validator.validateVersionables(component,  new IVersionableHandle[]{versionableHandle});
			// The versionable must be readable in the component of the history's latest change
			// set, or the call fails before any history is read.
			if(!r[0]) {
				throw VersionablePermissionDeniedException.exceptionFor(NLS.bind(Messages.getString("ScmServiceInternal.33"), rtc.getLoggedInContributor().getUserId()), rtc.repositoryItemService().getRepositoryRoot().getItemId(), null, component, versionableHandle);
			}
		}

		List<ChangeHistoryEntry> results= new ArrayList<ChangeHistoryEntry>();
		// change sets already collected, so each one is returned only once
		final Set<UUID> csIds= new HashSet<UUID>();

		// The buffer holds at most 2048 handles, since it is emptied whenever it reaches that
		// size. A negative limit makes this constructor throw; a limit of 0 returns an empty
		// array.
		final List<ChangeSetHandle> toFetch= new ArrayList<ChangeSetHandle>(Math.min(limit, 2048));

		final Merger.ScmIterator<HistoryGraphNode> it= rtc.getGraphNodesAffectingVersionableItemsIterator(hgn.getHashIdentifier(), new IVersionableHandle[] {versionableHandle}, true);
		try {
			int remaining= limit;
			// remaining counts distinct change sets still wanted, not graph nodes. Several nodes
			// can name the same change set, so more than limit nodes may be read. The hasNext
			// argument is capped at the 2048 batch size.
			while(remaining>0 && it.hasNext(remaining>2048 ? 2048 : remaining)) {
				final HistoryGraphNode n = it.next(1);
				final ChangeSetHandle changeSetHandle = n.getChangeSetHandle();
				// A duplicate change set neither enters the batch nor uses up the limit.
				if(csIds.add(changeSetHandle.getItemId()))  {
					toFetch.add(changeSetHandle);
					remaining--;
				}
				// Fetch in batches of 2048 so no single fetchLatest call grows with limit.
				if(toFetch.size()==2048) {
					final List<ChangeSet> csets = rtc.fetchLatest(toFetch);
					toFetch.clear();
					for(final ChangeSet c : csets) {
						final ChangeHistoryEntry e=ScmFactory.eINSTANCE.createChangeHistoryEntry();
						e.setChangeSet((ChangeSetHandle)c.getItemHandle());
						e.setCreatedBy(c.getAuthor());
						// The entry's creation date is the change set's last updated date, not its
						// creation time.
						e.setCreationDate(c.getLastUpdatedDate());
						results.add(e);
					}
				}
			}
		} finally {
			it.close();
		}
		// Flush the final partial batch once the iterator is closed. With limit 5000 this fetches
		// 2048, 2048, then 904.
		if(!toFetch.isEmpty()) {
			final List<ChangeSet> csets = rtc.fetchLatest(toFetch);
			toFetch.clear();
			for(final ChangeSet c : csets) {
				final ChangeHistoryEntry e=ScmFactory.eINSTANCE.createChangeHistoryEntry();
				e.setChangeSet((ChangeSetHandle)c.getItemHandle());
				e.setCreatedBy(c.getAuthor());
				e.setCreationDate(c.getLastUpdatedDate());
				results.add(e);
			}

		}

		return results.toArray(new ChangeHistoryEntry[results.size()]);
	}

	@Override
	public IChangeHistorySyncReport compareWorkspaceToBaseline(IWorkspaceHandle localHandle, IBaselineHandle baselineHandle, ISynchronizationTimes[] syncTimes,IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		// An empty component array checks access to the workspace itself. The baseline is checked
		// next.
		validator.checkReadAccess(localHandle, new IComponentHandle[0]);
		Baseline baseline=validator.checkReadAccess(baselineHandle);
		final ComponentHandle remoteComponent = (ComponentHandle)baseline.getComponent();
		ComponentEntry e = WorkspaceUtils.findComponentEntryForComponentInWorkspace(localHandle, remoteComponent,rtc);
		// Fails when the workspace does not contain the baseline's component. The workspace is
		// retrieved again before the exception is built.
		if(e==null) {
			WorkspaceUtils.retrieve(localHandle, rtc);
			throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(NLS.bind(Messages.getString("ScmServiceInternal.11"),ComponentUtils.nameTag(baseline.getComponent(), rtc)), baseline.getComponent()); //$NON-NLS-1$
		}
		// Records the component entry as a dependency of this transaction before its history is
		// compared.
		rtc.addChangeHistoryTimeDependency(e);
		final ServiceHistoryProvider localHistory = ServiceHistoryProvider.FACTORY.create(e.getHistoryGraphNode());
		final ServiceHistoryProvider remoteHistory = ServiceHistoryProvider.FACTORY.create(baseline.getHistoryGraphNode());
		ChangeHistorySyncReport report = (ChangeHistorySyncReport)compareChangeHistories(localHistory, remoteHistory, null, null, null);
		// set the requested workspace as local
		final Workspace ws= rtc.fetchLatest(localHandle);
		rtc.addWorkspaceTimeDependency(ws);
		// Reports the workspace's state handle and time as the local side, replacing whatever
		// compareChangeHistories set.
		report.setLocal((IWorkspaceHandle)ws.getStateHandle());
		report.setLocalTime(ws.getTime());
		return report;
	}



	private WorkspaceUpdateReportResult createUpdateResult(final UpdateReport r) {
		final WorkspaceUpdateReportResult result= ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();
		result.setReport(r);
		return result;
	}



	@Override
	public boolean isAvailable(ServiceHistoryProvider history, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		try {
			HistoryGraphUtil.getGraphNode(history, rtc);
			return true;
		} catch(final TeamRepositoryException e) {
			return false;
		}
	}



	@Override
	public IVersionableHandle historyGetPredecessorState(ServiceHistoryProvider historyProvider, IVersionableHandle state,IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException {

		final HistoryGraphNode hgn = HistoryGraphUtil.getGraphNode(historyProvider, rtc);
		Merger.ScmPagedIterator changeSetsAffectingVersionableItemsIterator = rtc.getChangeSetsAffectingVersionableItemsIterator(hgn.getHashIdentifier(), new IVersionableHandle[]{state}, true,
			true);
		try {
			// Reads one entry at a time, because the walk stops at the first matching change.
			while(((Merger.ScmIterator)changeSetsAffectingVersionableItemsIterator).hasNext(1)) {
				@SuppressWarnings("unchecked") Map.Entry<HistoryGraphNode, ChangeSet> n= (Map.Entry<HistoryGraphNode, ChangeSet>)((Merger.ScmIterator)changeSetsAffectingVersionableItemsIterator).next(1);
				ChangeSet changeSet= n.getValue();
				Change change= ConfigUtil.findChange(changeSet, state);
				// Only a change whose after state is exactly the given state counts. Its before
				// state is the predecessor.
				if(change!=null)
					if(state.sameStateId(change.afterState()))
						return change.beforeState();
			}
		} finally {
			if(changeSetsAffectingVersionableItemsIterator!=null)
				((Merger.ScmIterator)changeSetsAffectingVersionableItemsIterator).close();
		}
		// Reached when no change set affecting the versionable produced the given state.
		throw new ItemNotFoundException(Messages.getString("ScmServiceInternal.23"), state); //$NON-NLS-1$

	}



	@Override
	public ChangeHistoryEntry[] recentEntries(ServiceHistoryProvider hp, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		final HistoryGraphNode hgn = HistoryGraphUtil.getGraphNode(hp, rtc);
		ChangeHistory history = ChangeHistoryUtils.createChangeHistory(hgn,((HistoryProvider)hp).getWorkspaceComponentPair(), rtc);
		List entries = history.getRecentEntries();
		return (ChangeHistoryEntry[])entries.toArray(new ChangeHistoryEntry[entries.size()]);
	}



	@Override
	public ChangeHistoryHandle previousHistory(ServiceHistoryProvider hp, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		final HistoryGraphNode hgn = HistoryGraphUtil.getGraphNode(hp, rtc);
		{
			final long rank = hgn.getRank();
			// A node ranked below 100 has no previous era, so null is returned.
			if(rank<100) {
				return null;
			}

			// Advances one node past the era. For example, an era size of 99 gives 100 reads, and
			// the 100th node read becomes the previous history.
			final int eraSize = HistoryGraphUtil.getEraSize(rank)+1;
			Merger.ScmIterator<HistoryGraphNode> iterator = null;
			try {
				iterator = rtc.getHistoryGraphNodeIterator(hgn.getHashIdentifier());
				if(!iterator.hasNext(eraSize)) {
					throw new IllegalStateException("Should not be possible"); //$NON-NLS-1$
				}
				HistoryGraphNode previous = hgn;
				// Each read asks for only the nodes still needed, eraSize minus i.
				for(int i=0;i<eraSize;i++) {
					int max=eraSize-i;
					final HistoryGraphNode next = iterator.next(max);
					previous=next;
				}

				final ChangeHistoryHandle chh = ScmFactory.eINSTANCE.createChangeHistoryHandle();
				chh.setItemId(previous.getId());
				return chh;

			} finally {
				if(iterator!=null) {
					iterator.close();
				}
			}		}

	}



	@Override
	public EraDescriptor getChangeHistoryDescriptor(ServiceHistoryProvider historyProvider, boolean sha,ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		final HistoryGraphNode hgn = HistoryGraphUtil.getGraphNode(historyProvider, rtc);
		ChangeHistory history = ChangeHistoryUtils.createChangeHistory(hgn,((HistoryProvider)historyProvider).getWorkspaceComponentPair(), rtc);
		return createEraDescriptor(history, sha, rtc);
	}



	private EraDescriptor createEraDescriptor(final ChangeHistory history, boolean sha,ScmTransactionContext rtc) throws TeamRepositoryException {
		List<ChangeHistoryEntry> entriesList = history.getRecentEntries();

		EraDescriptor result = ScmDtoFactory.eINSTANCE.createEraDescriptor();
		result.setPreviousEra(history.getPrevious());
		// if we don't need the state handles, just return
		if(!sha) {
			result.getRecentEntries().addAll(entriesList);
			return result;
		}

		// otherwise, un-indirect the change set handles
		final int top=entriesList.size();
		// Processed in slices of 2048. For example, 5000 entries give slices [0,2048), [2048,4096)
		// and [4096,5000).
		for(int i=0;i<top;i+=HISTORY_BLOCK_SIZE) {
			final int max = Math.min(i+HISTORY_BLOCK_SIZE, top);
			List<ChangeHistoryEntry> subList= entriesList.subList(i, max);
			List<ChangeSetHandle> recentChangeSets = ChangeHistoryUtils.extractChangeSetHandles(subList);
			// The same change set may appear in several entries, so the table must accept
			// duplicate items.
			final Map<UUID, ChangeSet> changeSets = ConfigUtil.tableForItemsTolerateDuplicates(rtc.fetchLatest(recentChangeSets));
			for(ChangeHistoryEntry e: subList) {
				ChangeHistoryEntry newEntry=ScmFactory.eINSTANCE.createChangeHistoryEntry();
				IChangeSet changeSet= changeSets.get(e.getChangeSet().getItemId());
				// Replaces each item handle with the state handle of the latest fetched change
				// set. Creator and date are copied from the original entry.
				IChangeSetHandle csHandle=(IChangeSetHandle)changeSet.getStateHandle();
				newEntry.setChangeSet(csHandle);
				newEntry.setCreatedBy(e.getCreatedBy());
				newEntry.setCreationDate(e.getCreationDate());
				result.getRecentEntries().add(newEntry);
			}
		}
		return result;
	}



	@Override
	public EraDescriptor[] getChangeHistoryDescriptors(ServiceHistoryProvider historyProvider, int max, boolean sha, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		final HistoryGraphNode graphNode = HistoryGraphUtil.getGraphNode(historyProvider, rtc);
		final WorkspaceComponentPair pair=((HistoryProvider)historyProvider).getWorkspaceComponentPair();
		// Without a workspace/component pair, no component entry is passed on.
		final ComponentEntry ce= pair==null ? null : WorkspaceUtils.findComponentEntryForComponentInWorkspace(pair.getWorkspace(), pair.getComponent(),rtc);
		final List<ChangeHistory> histories = ChangeHistoryUtils.createChangeHistories(graphNode, null, max, ce,rtc);
		final EraDescriptor[] results=new EraDescriptor[histories.size()];
		// Filled from the end, so the histories come back in reverse order. Three histories land
		// at indices 2, 1, 0.
		int idx=histories.size()-1;
		for(ChangeHistory history : histories) {
			results[idx--]=createEraDescriptor(history, sha, rtc);
		}
		return results;
	}

	@Override
	public WorkspaceItemListResult closeChangeSets(IWorkspaceHandle workspaceHandle, IChangeSetHandle[] changeSets, boolean commit, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException {
		throw new UnsupportedOperationException();
	}

	@Override
	public WorkspaceUpdateReportResult accept(IWorkspaceHandle workspaceHandle, int commitFlags, IChangeSetHandle[] incoming, RemoteRepoDescriptor repoDescriptor,
			WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// flag bit 1: preflight only, nothing is locked or refreshed
		final boolean preflight = ((commitFlags & 1)!=0);
		WorkspaceRefreshParameter parm=null;
		List<IComponentHandle> components=Collections.EMPTY_LIST;
		if(!preflight) {
			// Components are locked and the refresh parameter captured before sync times are
			// validated and before the accept runs. An invalid sync time therefore fails after
			// locking.
			components = lockComponentsForChangesets(workspaceHandle, false, incoming);
			parm=AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, components, false, rtc);
		}
		validateSyncTimes(syncTimes);
        Workspace workspace = WorkspaceUtils.retrieve(workspaceHandle, rtc);
        // if no components were locked, compute them from the change sets
        if(components.isEmpty())
        	components=new ArrayList<IComponentHandle>(ChangeSetUtils.componentsOfChangeSets(incoming, rtc));
    	// validate ports (skipped when flag bit 2 is set)
        if((commitFlags & 2)==0) {
        	// Checks ports against either the locked components or, in preflight, those of the
        	// incoming change sets.
        	rtc.ensureNoCurrentPorts(workspace,components);
        }
        // validate access
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace, components.toArray(new IComponentHandle[components.size()]));
        // Read access is checked on all affected components before anything is accepted.
        final UpdateReport r=internalAccept(workspace, commitFlags, incoming, monitor);

        // Remote repository info is attached only when a descriptor is given.
        if (repoDescriptor != null) {
            r.setRemoteRepositoryInfo(IRepositoryDescriptor.FACTORY.create(repoDescriptor.getRepoURI(), repoDescriptor.getRepoRoot()));
        }

		final WorkspaceUpdateReportResult result= ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();

        result.setReport(r);
        // Preflight skips the refresh; parm is null in that case.
        if(!preflight) {
    		result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));
        }
		return result;
	}



	@Override
	public WorkspaceUpdateReportResult resume(IWorkspaceHandle workspaceHandle, int commitFlags,
			IChangeSetHandle[] suspended, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		WorkspaceRefreshParameter parm=null;
		List<IComponentHandle> components=Collections.EMPTY_LIST;
		// flag bit 1: preflight only, nothing is locked or refreshed
		final boolean forReal = ((commitFlags & 1)==0);
		if(forReal) {
			// In resume, locking also covers the workspace's suspended set. The suspended time is
			// bumped only when the resume is for real.
			components = lockComponentsForChangeSetsAndSuspendedSet(workspaceHandle, suspended,true);
			parm=AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, components, true, rtc);
			SuspendUtils.incrementSuspendedTime(rtc);
		}
		validateSyncTimes(syncTimes);
        Workspace workspace = WorkspaceUtils.retrieve(workspaceHandle, rtc);
        // if no components were locked, compute them from the change sets
        if(components.isEmpty())
        	components=new ArrayList<IComponentHandle>(ChangeSetUtils.componentsOfChangeSets(suspended, rtc));
    	// validate access
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace, components.toArray(new IComponentHandle[components.size()]));
        // validate ports (skipped when flag bit 2 is set)
        if((commitFlags & 2)==0) {
        	rtc.ensureNoCurrentPorts(workspace,components);
        }

        // The operation runs with no progress monitor, so the one passed in is not used.
        ResumeOperation resumeOp = new ResumeOperation(workspace,commitFlags,suspended,rtc,null);
        final IUpdateReport r = resumeOp.run(null);

		final WorkspaceUpdateReportResult result= ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();
        result.setReport(r);
        // Refresh only for a real resume, since parm is null in preflight.
        if(forReal)
        	result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));
		return result;
	}

	public WorkspaceUpdateReportResult acceptCombined(final IWorkspaceHandle workspaceHandle, final int flags, final IWorkspaceHandle sourceWorkspaceHandle,
			final RemoteRepoDescriptor remoteDescriptor, final IBaselineHandle[] baselineHandles, final IChangeSetHandle[] incomingChangeSetHandles,
			final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		// Bit 1 of flags means preflight. It takes no locks and builds no refresh parameter, so
		// components stays empty, parm stays null and no refresh result is set.
		final boolean preflight = (flags & 1) != 0;
		WorkspaceRefreshParameter parm = null;
		List<IComponentHandle> components = Collections.EMPTY_LIST;
		if (!preflight) {
			// Locks are taken and the refresh parameter is captured before anything is read. This
			// keeps the later refresh relative to the state under the lock.
			components = lockComponentsForChangesetsAndBaselines(workspaceHandle, false, incomingChangeSetHandles, baselineHandles);
			parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, components, false, rtc);
		}
		validateSyncTimes(syncTimes);
		rtc.checkCancelled(monitor);
		final Workspace workspace = WorkspaceUtils.retrieve(workspaceHandle, rtc);
		// The baseline loop adds to this set, so one read check covers the components of both the
		// change sets and the baselines.
		final Set<IComponentHandle> c = ChangeSetUtils.componentsOfChangeSets(incomingChangeSetHandles, rtc);
		final Baseline[] baselines = new Baseline[baselineHandles.length];
		for (int i = 0; i < baselineHandles.length; i++) {
			baselines[i] = rtc.fetchLatest(baselineHandles[i]);
			c.add(baselines[i].getComponent());
		}
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace, c.toArray(new IComponentHandle[c.size()]));

		// Bit 2 of flags skips the port check. In preflight, components is the empty list here.
		if ((flags & 2) == 0) {
			rtc.ensureNoCurrentPorts(workspace, components);
		}
		final AcceptCombinedOperationDescriptor descriptor = ScmDtoFactory.eINSTANCE.createAcceptCombinedOperationDescriptor();
		descriptor.setWorkspace(workspaceHandle);
		AcceptImpl.SourceWorkspace optional = null;
		// A source workspace is only passed on for a local accept. With a remote descriptor it
		// stays null and the report gets the remote repository info instead.
		if (sourceWorkspaceHandle != null && remoteDescriptor == null) {
			optional = new AcceptImpl.SourceWorkspace(WorkspaceUtils.retrieve(sourceWorkspaceHandle, rtc), Collections.EMPTY_LIST, false);
		}
		final AcceptImpl.CombinedAcceptResult faod = AcceptImpl.acceptCombined(workspace, flags, optional, AcceptImpl.createBaselineOrGraphNodes(baselines),
				incomingChangeSetHandles, descriptor, rtc, monitor);
		final UpdateReport report = faod.updateReport;
		if (remoteDescriptor != null) {
			report.setRemoteRepositoryInfo(IRepositoryDescriptor.FACTORY.create(remoteDescriptor.getRepoURI(), remoteDescriptor.getRepoRoot()));
		}
		final WorkspaceUpdateReportResult result = ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();
		result.setReport(report);
		if (!preflight) {
			result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));
		}
		return result;
	}

	public WorkspaceUpdateReportResult batchCommit(final IWorkspaceHandle workspaceHandle, final ICommitParameter[] instructions,
			final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		throw new UnsupportedOperationException();
	}

	public WorkspaceItemListResult relocateChanges(final IWorkspaceHandle workspaceHandle, final IChangeSetHandle[] targetChangeSets, IVersionableHandle[] itemsToMove,
			final IChangeSetHandle[] sourceChangeSets, final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// Sources are copied first, then targets, into one array so a single call locks every
		// involved component.
		IChangeSetHandle[] toLock = new IChangeSetHandle[targetChangeSets.length + sourceChangeSets.length];
		System.arraycopy(sourceChangeSets, 0, toLock, 0, sourceChangeSets.length);
		System.arraycopy(targetChangeSets, 0, toLock, sourceChangeSets.length, targetChangeSets.length);

		List<IComponentHandle> components = lockComponentsForChangesets(workspaceHandle, true, toLock);
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, components.toArray(new IComponentHandle[components.size()]));
		final WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, components, false, rtc);
		toLock = null; // Allow GC if desired ..

		validateSyncTimes(syncTimes);
		// Keyed by item id, so a change set given twice, or named as both source and target, is
		// fetched and checked only once.
		Map<UUID, IChangeSetHandle> toFetch = new HashMap<UUID, IChangeSetHandle>();
		for (IChangeSetHandle source : sourceChangeSets) {
			toFetch.put(source.getItemId(), source);
		}
		for (IChangeSetHandle target : targetChangeSets) {
			toFetch.put(target.getItemId(), target);
		}
		List<IChangeSetHandle> toFetchList = new ArrayList<IChangeSetHandle>(toFetch.values());
		IComponentHandle component = null;
		// Fetch in batches of 2048 and make sure all change sets are in one component
		for (int left = toFetchList.size(), i = 0; left > 0; i++) {
			final int from = i * 2048;
			final int size = Math.min(2048, left);
			final List<ChangeSet> cs = rtc.fetchLatest(toFetchList.subList(from, (from + size)));
			for (ChangeSet changeSet : cs) {
				// The first fetched change set fixes the component. Any later one in another
				// component fails the call before RelocateChangesOperation runs.
				if (component == null) {
					component = changeSet.getComponent();
				} else {
					if (!changeSet.getComponent().sameItemId(component)) {
						throw new TeamRepositoryException(new IllegalArgumentException("Relocate changes does not work across components")); //$NON-NLS-1$
					}
				}
			}
			left -= size;
		}
		final List<IChangeSet> changeSetsChanged = new RelocateChangesOperation(workspaceHandle, targetChangeSets, itemsToMove, sourceChangeSets, rtc).run(null);
		// Only change sets the operation reports as changed are validated and returned.
		ChangeSetUtils.validateChangeSets(rtc.service(IScmHistoryValidationService.class), changeSetsChanged, rtc);
		final WorkspaceItemListResult result = ScmDtoFactory.eINSTANCE.createWorkspaceItemListResult();
		result.getItems().addAll(changeSetsChanged);
		result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));
		return result;
	}

	public WorkspaceUpdateReportResult suspend(final IWorkspaceHandle workspaceHandle, final IChangeSetHandle[] changeSets,
			final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		final List<IComponentHandle> components = lockComponentsForChangeSetsAndSuspendedSet(workspaceHandle, changeSets, false);
		final WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, components, true, rtc);

		// The suspended time is bumped after the locks are taken and before any record changes.
		SuspendUtils.incrementSuspendedTime(rtc);
		validateSyncTimes(syncTimes);
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, components.toArray(new IComponentHandle[components.size()]));
		rtc.ensureNoCurrentPorts(workspaceHandle, components);

		final List<IChangeSetHandle> toSuspend = new ArrayList<IChangeSetHandle>();
		final List<IChangeSetHandle> toDiscard = new ArrayList<IChangeSetHandle>();
		final Map<UUID, List<ChangeSet>> cSets = ChangeSetUtils.organizeChangeSetHandles(changeSets, rtc);
		if (!cSets.isEmpty()) {
			// Get the contributor's suspended set
			// Suspended is from the contributor's perspective, so use the currently authenticated user, and not the impersonated user
			Collection suspendedSet = SuspendUtils.getSuspendedSet(rtc.getLoggedInContributor(), rtc);

			for (List<ChangeSet> cSetList : cSets.values()) {

				// The node hash comes from the first change set's component and is used for the
				// whole list. So each list from organizeChangeSetHandles is taken to be non-empty
				// and to hold change sets of one component.
				final String nodeHash = WorkspaceUtils.fetchHistoryGraphNodeHash(workspaceHandle, cSetList.get(0).getComponent(), rtc);
				List<IChangeSetHandle> activeChangeSetHandles = HistoryGraphUtil.activeChangeSetHandles(rtc, nodeHash);

				for (ChangeSet cSet : cSetList) {
					// A change set already in the contributor's suspended set gets no second
					// record, but it is still discarded below.
					if (SuspendUtils.findSuspendedInSet(cSet, suspendedSet) == null) {
						toSuspend.add(cSet);
					}
					toDiscard.add(cSet);
					// An active change set must be among the active change sets of this
					// workspace's history node for its component. This throws before any suspended
					// record is created, because records are only written after the loop.
					if (cSet.isActive() && !ItemUtil.itemInCollection(cSet, activeChangeSetHandles)) {
						throw SUSPEND_ACTIVE_FROM_OTHER_WORKSPACE.createException(Messages.getString("ScmServiceInternal.12"), cSet); //$NON-NLS-1$
					}
				}
			}
		}
		// Create the suspended records before discarding
		for (IChangeSetHandle changeSet : toSuspend) {
			SuspendUtils.createSuspendedRecord(changeSet, rtc);
		}
		final IUpdateReport ur;
		// With nothing to discard, the report holds only the workspace's current time as its state
		// before.
		if (toDiscard.size() > 0) {
			ur = discardChangeSetsInternal(workspaceHandle, false, toDiscard.toArray(new ChangeSetHandle[toDiscard.size()]), false, HistoricEntry.OperationKind.SUSPEND);
		} else {
			final UpdateReport updateReport = ScmDtoFactory.eINSTANCE.createUpdateReport();
			final long time = rtc.fetchLatest(workspaceHandle).getTime();
			updateReport.setStateBefore(time);
			ur = updateReport;
		}
		final WorkspaceUpdateReportResult result = ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();
		result.setReport(ur);
		result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));
		return result;
	}

	public IChangeSetHandle[] getSuspended(final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		// Get the contributor's suspended set
		// Suspended is from the contributor's perspective, so use the currently
		// authenticated user, and not the impersonated user
		final Collection suspendedSet = SuspendUtils.getSuspendedSet(rtc.getLoggedInContributor(), rtc);
		final int num = suspendedSet.size();
		// Keyed by change set id, so duplicate suspended records yield one handle.
		final Map<UUID, IChangeSetHandle> results = new HashMap<UUID, IChangeSetHandle>(num);
		// Extract the change set handle from each suspended record
		Iterator iter = suspendedSet.iterator();
		// The loop runs exactly size() times on one iterator, so every element is taken to be a
		// Suspended record.
		for (int i = 0; i < num; ++i) {
			ChangeSetHandle changeSet = (ChangeSetHandle) ((Suspended) iter.next()).getChangeSet();
			results.put(changeSet.getItemId(), changeSet);
		}
		final List<ChangeSet> full = rtc.fetchLatest(new ArrayList<IChangeSetHandle>(results.values()));
		// Look for components that are forbidden
		Set<IComponentHandle> components = new TreeSet<IComponentHandle>(ItemUtil.itemIdComparator);
		Map<UUID, IComponentHandle> byComponent = new HashMap<UUID, IComponentHandle>();
		for (ChangeSet c : full) {
			components.add(c.getComponent());
			byComponent.put(c.getItemId(), c.getComponent());
		}
		final List<Component> fetchLatest = rtc.fetchLatest(new ArrayList<IComponentHandle>(components));
		final IComponent[] comps = fetchLatest.toArray(new IComponent[components.size()]);
		final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		// read[i] is indexed like comps, so read[i] gives the result for comps[i].
		boolean[] read = validator.validateManagedItems(comps);
		Set<IComponentHandle> forbidden = new TreeSet<IComponentHandle>(ItemUtil.itemIdComparator);
		for (int i = 0; i < read.length; i++) {
			if (!read[i]) {
				forbidden.add(comps[i]);
			}
		}
		// Remove change sets in forbidden components

		final List<IChangeSetHandle> toReturn = new ArrayList<IChangeSetHandle>(results.size());
		for (final IChangeSetHandle cs : results.values()) {
			final IComponentHandle comp = byComponent.get(cs.getItemId());
			// Change sets in unreadable components are dropped silently rather than raising an
			// error. The returned order follows HashMap iteration, not the suspended set.
			if (!forbidden.contains(comp)) {
				toReturn.add(cs);
			}
		}
		return (IChangeSetHandle[]) toReturn.toArray(new IChangeSetHandle[toReturn.size()]);
	}

	public ContributorRefreshResult removeSuspended(final IChangeSetHandle[] changeSets, final ContributorRefreshParameter currentState,
			final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// No workspace is given, and the flag is set, so this locks for the change sets and the
		// contributor's suspended set only.
		lockComponentsForChangeSetsAndSuspendedSet(null, changeSets, true);
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(changeSets);
		validateSyncTimes(syncTimes);
		SuspendUtils.incrementSuspendedTime(rtc);
		// Uses the logged-in contributor, as in suspend and getSuspended, not an impersonated one.
		SuspendUtils.removeSuspended(rtc.getLoggedInContributor(), changeSets, rtc, false, monitor);
		return ContributorUtils.getContributorState(currentState, rtc);
	}

	public IAncestorReport[] locateAncestors(final ServiceConfigurationProvider configuration, final IVersionableHandle[] versionableItemHandles)
			throws TeamRepositoryException {
		final ConfigurationHandle configurationHandle = ConfigurationUtils.getConfigurationHandle(rtc, configuration);
		return ConfigurationUtils.basicLocateAncestors(configurationHandle, versionableItemHandles, rtc);
	}

	public ConfigurationHandle retrieveOrBuildConfigHandleFromBaseline(final IBaselineHandle baselineHandle) throws TeamRepositoryException {
		// Read access is checked before the baseline is fetched.
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(baselineHandle);
		final Baseline b = rtc.fetchLatest(baselineHandle);
		return HistoryGraphUtil.buildConfiguration(false, b.getHistoryGraphNode(), true, rtc);
	}

	@Override
	public Versionable[] retrieveItemsFromConfig(ServiceConfigurationProvider configuration,
			IVersionableHandle[] versionableItemHandles, String[] properties, ISynchronizationTimes[] syncTimes) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configuration);
		IComponentHandle component = VersionablePermissionsProvider.getComponent(rtc, configHandle);
		// A read check on the configuration's component comes before any state is fetched.
		// Per-item permissions are checked afterwards.
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(component);

		Set versionableItemIds = new HashSet();
		for (int i = 0; i < versionableItemHandles.length; ++i) {
			versionableItemIds.add(versionableItemHandles[i].getItemId());
		}
		Map stateSelections = ScmServiceInternal.internalRetrieveStateSelectionsForItems(configHandle, Arrays.asList(versionableItemHandles), rtc);

		Versionable[] result = new Versionable[versionableItemHandles.length];
		List<IVersionableHandle> checkItemPerms = new ArrayList<IVersionableHandle>();
		for (int i = 0; i < versionableItemHandles.length; ++i) {
			UUID itemId = versionableItemHandles[i].getItemId();
			StateSelection sel = (StateSelection) stateSelections.get(itemId);
			// A missing selection or a null state id yields a placeholder. Every slot of result is
			// therefore filled, and result has the same order and length as the input.
			if (sel == null || sel.getState() == null) {
				result[i] = createPlaceholderForMissingItem(itemId, (ItemType) versionableItemHandles[i].getItemType());
			} else {
				UUID itemStateId = sel.getState();
				// A new handle for the same item, set to the selected state id, so the fetch
				// returns that exact state.
				VersionableHandle stateHandle = SCMItemUtil.newVersionableHandle(versionableItemHandles[i], true);
				stateHandle.setStateId(itemStateId);
				try {
					// Only states actually fetched go into checkItemPerms. Placeholders are never
					// passed to the per-item check.
					result[i] = (Versionable) fetchStateTrusted(stateHandle, properties, null);
					checkItemPerms.add(result[i]);
				}
				catch (PermissionDeniedException e) {
					// The component is readable, so return a placeholder (deleted) state for the item.
					result[i] = createPlaceholderForMissingItem(itemId, (ItemType) versionableItemHandles[i].getItemType());
				}
			}
		}

		// With nothing fetched there is nothing to check per item.
		if (checkItemPerms.isEmpty())
			return result;

		// Extra permissions check: replace items the user may not read in this component with placeholders
		IVersionablePermissionProvider vpp = VersionablePermissionsProvider.createFor(rtc);
		// accessible[i] refers to checkItemPerms.get(i).
		boolean[] accessible = vpp.validateForRead(rtc, component, (IVersionableHandle[]) checkItemPerms.toArray(new IVersionableHandle[checkItemPerms.size()]));

		Set<UUID> hidden = new HashSet<UUID>();
		for (int i = 0; i < accessible.length; ++i) {
			if (accessible[i] == false) {
				hidden.add(checkItemPerms.get(i).getItemId());
			}
		}
		if (!hidden.isEmpty()) {
			for (int i = 0; i < result.length; ++i) {
				Versionable v = result[i];
				// Matching is by item id, so every slot with a hidden item id is replaced,
				// including repeats of the same handle.
				if (hidden.contains(v.getItemId())) {
					result[i] = createPlaceholderForMissingItem(v.getItemId(), (ItemType) v.getItemType());
				}
			}
		}
		
		return result;
	}

	private IVersionable fetchStateTrusted(VersionableHandle stateHandle, String[] properties, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
		return rtc.service(IInternalScmItemService.class).fetchStateTrusted(stateHandle, properties);
	}

	/**
	 * Builds an empty instance of the item's EClass carrying only the item id and
	 * ItemUtil.DELETED_UUID as state id. Callers get a deleted-looking state instead of a gap or
	 * an error.
	 */
	private Versionable createPlaceholderForMissingItem(UUID itemId, ItemType itemType) {
		EClass eClass = ItemUtil.getTypeEClass(itemType);
		Versionable versionableState = (Versionable) eClass.getEPackage().getEFactoryInstance().create(eClass);
		versionableState.setItemId(itemId);
		versionableState.setStateId(ItemUtil.DELETED_UUID);
		return versionableState;
	}

    /**
     * Replaces a workspace's accept and deliver flows and its current flows. Component current
     * flows are paired with components by index.
     */
    public IWorkspace setWorkspaceFlows(IWorkspaceHandle workspace, IFlowEntry[] acceptFlows,
                              IFlowEntry[] deliverFlows, CurrentFlows currentFlows,
                              IComponentHandle[] components, CurrentFlows[] componentCurrentFlows,
                              ISynchronizationTimes[] syncTimes,
                              IRepositoryProgressMonitorHandle monitor)
        throws TeamRepositoryException {
        // workspace, acceptFlows and deliverFlows must all be non-null. currentFlows is checked in
        // checkCurrentFlows.
        if ((workspace != null)&&(acceptFlows != null)&&(deliverFlows != null)) {
            // components[i] pairs with componentCurrentFlows[i], so both arrays must be the same
            // length.
            if (components.length != componentCurrentFlows.length) {
                throw new TeamRepositoryException(new IllegalArgumentException("components does not " + //$NON-NLS-1$
                                                                               "match componentCurrentFlows")); //$NON-NLS-1$
            }
            // The workspace is locked before its read access is checked and its latest state is
            // fetched.
            rtc.lock(Collections.singleton((ISimpleItemHandle)workspace), null, null,Collections.EMPTY_LIST, null, null);
            ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace, new IComponentHandle[0]);
            validateSyncTimes(syncTimes);
            
            checkCurrentFlows(acceptFlows, deliverFlows, currentFlows);
            
            Workspace copy = (Workspace) rtc.getWorkingCopy(rtc.fetchLatest(workspace));
            // The flow list is rebuilt from scratch, with accept entries first and then deliver
            // entries, so earlier flows do not survive.
            copy.getFlows().clear();
            copy.getFlows().addAll(Arrays.asList(acceptFlows));
            copy.getFlows().addAll(Arrays.asList(deliverFlows));
            copy.setCurrentFlows(currentFlows);

            // Every existing component flow is cleared, then only components already listed in the
            // working copy get new values. A listed component with no existing flow is ignored. If
            // a component appears twice, the later index wins because its value is set last.
            for (ComponentFlow componentFlow : copy.getCurrentComponentFlows()) {
                //Clear the old values; only the listed components get new ones.
                componentFlow.getCurrentFlows().unsetCurrentAcceptFlow();
                componentFlow.getCurrentFlows().unsetCurrentDeliverFlow();
                componentFlow.getCurrentFlows().unsetDefaultAcceptFlow();
                componentFlow.getCurrentFlows().unsetDefaultDeliverFlow();
                for (int i = 0; i<components.length;i++) {
                    if (componentFlow.getComponent().sameItemId(components[i])) {
                        // Each component's current flows must also refer to entries in the new
                        // workspace-level accept and deliver lists.
                        checkCurrentFlows(acceptFlows, deliverFlows, componentCurrentFlows[i]);
                        componentFlow.setCurrentFlows(componentCurrentFlows[i]);
                    }
                }
            }
            
            // Constraints are checked once the whole copy is built, so a failure here leaves no
            // change notification sent.
            ValidationUtils.checkPropertyConstraints(copy);
            // Only streams raise the modification notification. Repository workspaces change
            // without one.
            if (copy.isStream()) {
                ScmChangeEventUtils.notifyPostStreamAttributeModification(rtc, copy, Workspace.FLOWS_PROPERTY, null);
            }
            return copy;
        } else {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
    }
    
    /**
     * Used by {@link #setWorkspaceFlows(IWorkspaceHandle, IFlowEntry[], IFlowEntry[], CurrentFlows, IComponentHandle[], CurrentFlows[], ISynchronizationTimes[], IRepositoryProgressMonitorHandle)} 
     * to validate that the current flows specified are in the lists of accept and deliver flows.
     * @param acceptFlows List of entries in the accept list. Can not be <code>null</code>.
     * @param deliverFlows List of entries in the deliver list. Can not be <code>null</code>.
     * @param currentFlows The current flows. Can not be <code>null</code>.
     * @throws TeamRepositoryException If the current flows are <code>null</code> or do not validate.
     */
    private void checkCurrentFlows(IFlowEntry[] acceptFlows, IFlowEntry[] deliverFlows, CurrentFlows currentFlows)
    throws TeamRepositoryException {
        if (currentFlows == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        
        // A null current or default flow means "not set" and counts as found. So if every value is
        // null, no list is scanned and the check passes.
        boolean foundCurrentAccept = currentFlows.getCurrentAcceptFlow()==null;
        boolean foundDefaultAccept = currentFlows.getDefaultAcceptFlow()==null;
        boolean foundCurrentDeliver = currentFlows.getCurrentDeliverFlow()==null;
        boolean foundDefaultDeliver = currentFlows.getDefaultDeliverFlow()==null;
        
        if (!foundCurrentAccept || !foundDefaultAccept) {
            for (int i = 0; i<acceptFlows.length; i++) {
                // Entries must be FlowEntry instances. The flow node's item id is compared with
                // the value held in CurrentFlows. If the list is empty, any non-null value fails.
                if (((FlowEntry)acceptFlows[i]).getFlowNode().getItemId().equals(currentFlows.getCurrentAcceptFlow())) {
                    foundCurrentAccept = true;
                }
                if (((FlowEntry)acceptFlows[i]).getFlowNode().getItemId().equals(currentFlows.getDefaultAcceptFlow())){
                    foundDefaultAccept = true;
                }
            }
        }
        if (!foundCurrentDeliver || !foundDefaultDeliver) {
            for (int i = 0; i<deliverFlows.length; i++) {
                if (((FlowEntry)deliverFlows[i]).getFlowNode().getItemId().equals(currentFlows.getCurrentDeliverFlow())) {
                    foundCurrentDeliver = true;
                }
                if (((FlowEntry)deliverFlows[i]).getFlowNode().getItemId().equals(currentFlows.getDefaultDeliverFlow())){
                    foundDefaultDeliver = true;
                }
            }
        }
        // Checks run in this order, so when several values are missing, only the first failure is
        // reported.
        if (!foundCurrentAccept) {
            throw new TeamRepositoryException(new IllegalArgumentException("Specified current accept flow is not in the list of accept flows"));
        }
        if (!foundDefaultAccept) {
            throw new TeamRepositoryException(new IllegalArgumentException("Specified default accept flow is not in the list of accept flows"));
        }
        if (!foundCurrentDeliver ) {
            throw new TeamRepositoryException(new IllegalArgumentException("Specified current deliver flow is not in the list of deliver flows"));
        }
        if (!foundDefaultDeliver) {
            throw new TeamRepositoryException(new IllegalArgumentException("Specified default deliver flow is not in the list of deliver entries"));
        }
    }

    /**
     * Only the real name changes. Streams also raise a name-change notification.
     */
    public IWorkspace setWorkspaceName(IWorkspaceHandle workspace, String desiredName,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if ((workspace != null)&&(desiredName!= null)) {
            rtc.lock(Collections.singleton((ISimpleItemHandle)workspace), null, null,Collections.EMPTY_LIST, null, null);
            ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace, new IComponentHandle[0]);
            validateSyncTimes(syncTimes);
            
            Workspace copy = (Workspace) rtc.getWorkingCopy(rtc.fetchLatest(workspace));
            copy.setRealName(desiredName);
            if (copy.isStream()) {
                ScmChangeEventUtils.notifyPostStreamAttributeModification(rtc, copy, IWorkspace.NAME_PROPERTY, null);
            }
            return copy;
        } else {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
    }    

    /**
     * Locks each given stream for the logged-in contributor and records the owner in the stream's
     * properties. Repository workspaces are skipped and left out of the returned array, so the
     * result may be shorter than the input.
     */
    protected IWorkspaceHandle[] internalLockStreams(IWorkspaceHandle[] streams,
            IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
        ArrayList<IWorkspaceHandle> result = new ArrayList<IWorkspaceHandle>();
        // The logged-in contributor goes into the lock along with the streams. That contributor's
        // SCM record has its lock time changed below.
        rtc.lock(Arrays.asList(streams), null, null, Collections.EMPTY_LIST, null, null,Collections.singletonList(rtc.getLoggedInContributorHandle()));
        for (IWorkspaceHandle stream : streams) {
            ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(stream, new IComponentHandle[0]);
            Workspace ws = WorkspaceUtils.getWorkingCopy(rtc.fetchLatest(stream), rtc);
            if (ws.isStream()) {
                // These three keys must match the ones removed in internalUnlockStreams.
                ws.getProperties().put("scmLockOwnerContributorID", rtc.getLoggedInContributorHandle().getItemId().getUuidValue()); //$NON-NLS-1$
                ws.getProperties().put(IWorkspace.STREAM_LOCK_OWNER_USER_NAME_PROPERTY_KEY, rtc.getLoggedInContributor().getName()); 
                ws.getProperties().put("scmLockOwnerUserID", rtc.getLoggedInContributor().getUserId()); //$NON-NLS-1$
                createLockChangeEvent(ws, true);
                result.add(stream);
            }
        }
        // The contributor's lock time advances only if at least one stream was actually locked.
        if (result.size() > 0) {
            ContributorSCMRecordHandle csrh = rtc.getContributorSCMRecord(rtc.getLoggedInContributor());
            SimpleItem full = rtc.fetchLatest((ISimpleItemHandle) csrh);
            ContributorSCMRecord csr = (ContributorSCMRecord) rtc.getWorkingCopy(full);
            csr.setLockTime(ScmTransactionContext.getNextTime(csr.getLockTime()));
        }
        
        return result.toArray(new IWorkspaceHandle[result.size()]);
    }

    private void createLockChangeEvent(Workspace workspace, boolean lock) throws TeamRepositoryException {
        String messageStringConstant;
        String category;
        if (lock) {
            messageStringConstant = "ScmServiceInternal.Stream_Lock_Event_Title"; //$NON-NLS-1$
            category = "com.ibm.team.scm.eventCategory.stream.lock.acquire"; //$NON-NLS-1$
        } else {
            messageStringConstant = "ScmServiceInternal.Stream_Unlock_Event_Title"; //$NON-NLS-1$
            category = "com.ibm.team.scm.eventCategory.stream.lock.release"; //$NON-NLS-1$
        }
        IRepositoryItemService itemSvc = rtc.repositoryItemService();
        // Names are escaped into XML text before being bound into the title.
        String contributorName = XMLString.createFromPlainText(rtc.getLoggedInContributor().getName()).getXMLText();
        // The stream owner must be a process area, or this cast throws ClassCastException.
        IProcessAreaHandle processArea = (IProcessAreaHandle) workspace.getOwner();
        String titleMessageString = Messages.getProcessAreaString(messageStringConstant, processArea, itemSvc);
        String streamName = XMLString.createFromPlainText(workspace.getName()).getXMLText();
        // The title arguments are the contributor name, then the stream name.
        String title = NLS.bind(titleMessageString, contributorName, new Object[]{streamName});
        Map<String, String> extensions = new HashMap<String, String>();
        extensions.put(IWorkspace.ITEM_TYPE.getName(), workspace.getItemId().getUuidValue());
        extensions.put(IContributor.ITEM_TYPE.getName(), rtc.getLoggedInContributor().getItemId().getUuidValue());
        // The duration is in milliseconds: 182 × 86,400,000 = 15,724,800,000.
        ScmChangeEventUtils.createChangeEvent(rtc,
                workspace,
                category,
                title,
                null,
                processArea,
                15724800000L, // 182 days
                rtc.getLoggedInContributor(),
                extensions);
    }

    /**
     * Clears the lock-owner properties on each stream and raises an unlock event. Non-stream
     * entries are skipped.
     */
    protected void internalUnlockStreams(IWorkspaceHandle[] streams,
            IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
        ContributorHandle currentUser = rtc.getLoggedInContributorHandle();
        rtc.lock(Arrays.asList(streams), null, null, Collections.EMPTY_LIST, null, null,Collections.singletonList(currentUser));
        for (IWorkspaceHandle stream : streams) {
            ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(stream, new IComponentHandle[0]);
            Workspace ws = WorkspaceUtils.getWorkingCopy(rtc.fetchLatest(stream), rtc);
            if (ws.isStream()) {
                ws.getProperties().remove("scmLockOwnerContributorID"); //$NON-NLS-1$
                ws.getProperties().remove(IWorkspace.STREAM_LOCK_OWNER_USER_NAME_PROPERTY_KEY);
                ws.getProperties().remove("scmLockOwnerUserID"); //$NON-NLS-1$
                createLockChangeEvent(ws, false);
            }
        }
        // Unlike locking, the lock time advances here even when none of the handles was a stream.
        ContributorSCMRecordHandle csrh = rtc.getContributorSCMRecord(rtc.getLoggedInContributor());
        SimpleItem full = rtc.fetchLatest((ISimpleItemHandle) csrh);
        ContributorSCMRecord csr = (ContributorSCMRecord) rtc.getWorkingCopy(full);
        csr.setLockTime(ScmTransactionContext.getNextTime(csr.getLockTime()));
    }

    /**
     * Lock components
     * 
     * @param componentsToLock
     * @throws TeamRepositoryException
     */
    protected void internalLockComponents(
            final Map<ItemId<IWorkspace>, Set<ItemId<IComponent>>> componentsToLock,
            IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
        // The streams come from the map keys. The lookup below rebuilds an ItemId from each
        // handle, so ItemId equality has to match those keys.
        List<IWorkspaceHandle> streams = new ArrayList<IWorkspaceHandle>();
        for (ItemId<IWorkspace> ws : componentsToLock.keySet()) {
            streams.add((IWorkspaceHandle)ws.toHandle());
        }
        ContributorHandle currentUser = rtc.getLoggedInContributorHandle();
        rtc.lock(streams, null, null, Collections.EMPTY_LIST, null, null,Collections.singletonList(currentUser));
        for (IWorkspaceHandle stream : streams) {
            ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(stream, new IComponentHandle[0]);
            Workspace ws = WorkspaceUtils.getWorkingCopy(rtc.fetchLatest(stream), rtc);
            // Components mapped to a repository workspace are neither locked nor reported.
            if (ws.isStream()) {
                final Set<ItemId<IComponent>> components = componentsToLock.get(ItemId.create(stream));
                ComponentLockData.lockComponents(ws, components, rtc.getLoggedInContributor());
                // One change event is raised for each component, with the component as its
                // subject. The categories are the same ones used for stream locks.
                createLockChangeEvent(ws, components, true);
            }
        }
        ContributorSCMRecordHandle csrh = rtc.getContributorSCMRecord(rtc.getLoggedInContributor());
        SimpleItem full = rtc.fetchLatest((ISimpleItemHandle) csrh);
        ContributorSCMRecord csr = (ContributorSCMRecord) rtc.getWorkingCopy(full);
        csr.setLockTime(ScmTransactionContext.getNextTime(csr.getLockTime()));
    }

    private void createLockChangeEvent(Workspace workspace, Set<ItemId<IComponent>> components, boolean lock)
            throws TeamRepositoryException {
        String messageStringConstant;
        String category;
        if (lock) {
            messageStringConstant = "ScmServiceInternal.Component_Lock_Event_Title"; //$NON-NLS-1$
            category = "com.ibm.team.scm.eventCategory.stream.lock.acquire"; //$NON-NLS-1$
        } else {
            messageStringConstant = "ScmServiceInternal.Component_Unlock_Event_Title"; //$NON-NLS-1$
            category = "com.ibm.team.scm.eventCategory.stream.lock.release"; //$NON-NLS-1$
        }
        IRepositoryItemService itemSvc = rtc.repositoryItemService();
        String contributorName = XMLString.createFromPlainText(rtc.getLoggedInContributor().getName()).getXMLText();
        IProcessAreaHandle processArea = (IProcessAreaHandle) workspace.getOwner();
        String titleMessageString = Messages.getProcessAreaString(messageStringConstant, processArea, itemSvc);
        String streamName = XMLString.createFromPlainText(workspace.getName()).getXMLText();
        for (ItemId<IComponent> itemId : components) {
            // Each component id must resolve to a component, because its name is needed for the
            // title.
            IComponent component = (IComponent) rtc.fetchLatest((IItemHandle) IComponent.ITEM_TYPE.createItemHandle(itemId.getItemUUID(), null));
            final String componentName = XMLString.createFromPlainText(component.getName()).getXMLText();
            // The title arguments are the contributor name, then the component name and the stream
            // name.
            final String title = NLS.bind(titleMessageString, contributorName, new Object[]{componentName, streamName});

            Map<String, String> extensions = new HashMap<String, String>();
            extensions.put(IWorkspace.ITEM_TYPE.getName(), workspace.getItemId().getUuidValue());
            extensions.put(IComponent.ITEM_TYPE.getName(), component.getItemId().getUuidValue());
            extensions.put(IContributor.ITEM_TYPE.getName(), rtc.getLoggedInContributor().getItemId().getUuidValue());
            ScmChangeEventUtils.createChangeEvent(rtc,
                    component,
                    category,
                    title,
                    null,
                    processArea,
                    15724800000L, // 182 days
                    rtc.getLoggedInContributor(),
                    extensions);
        }
    }

    /**
     * Unlock components
     * 
     * @param workspaceHandle
     *            - the repository or stream handle
     * @param drops
     *            - the component handles for the components to unlock
     * @param monitorHandle
     * @throws TeamRepositoryException
     */
    private void internalUnlockComponents(
            IWorkspaceHandle workspaceHandle, List<IComponentHandle> drops,
            IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
        // An empty list returns before any lookup, and the lock time is left unchanged.
        if (drops.isEmpty()) {
            return;
        }
        Map<ItemId<IWorkspace>, Set<ItemId<IComponent>>> toUnlock = new HashMap<ItemId<IWorkspace>, Set<ItemId<IComponent>>>();
        Set<ItemId<IComponent>> components = new HashSet<ItemId<IComponent>>();
        for (IComponentHandle component : drops) {
            ItemId<IComponent> componentId = ItemId.create(component);
            components.add(componentId);
        }
        ItemId<IWorkspace> workspaceId = ItemId.create(workspaceHandle);
        // A single-entry map lets the shared unlock path handle one stream.
        toUnlock.put(workspaceId, components);
        // No lock is requested on this path.
        internalUnlockComponents(toUnlock, false, monitorHandle);
    }

    /**
     * Unlock components
     * 
     * @param componentsToUnlock
     * @param acquireLock
     * @throws TeamRepositoryException
     */
    protected void internalUnlockComponents(
            final Map<ItemId<IWorkspace>, Set<ItemId<IComponent>>> componentsToUnlock,
            boolean acquireLock, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
        List<IWorkspaceHandle> streams = new ArrayList<IWorkspaceHandle>();
        for (ItemId<IWorkspace> ws : componentsToUnlock.keySet()) {
            streams.add((IWorkspaceHandle)ws.toHandle());
        }
        // The streams and contributor are locked only when acquireLock is true.
        if (acquireLock) {
            ContributorHandle currentUser = rtc.getLoggedInContributorHandle();
            rtc.lock(streams, null, null, Collections.EMPTY_LIST, null, null,Collections.singletonList(currentUser));
        }
        for (IWorkspaceHandle stream : streams) {
            ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(stream, new IComponentHandle[0]);
            Workspace ws = WorkspaceUtils.getWorkingCopy(rtc.fetchLatest(stream), rtc);
            if (ws.isStream()) {
                final Set<ItemId<IComponent>> components = componentsToUnlock.get(ItemId.create(stream));
                // No change event is raised when components are unlocked.
                ComponentLockData.unlockComponents(ws, components);
            }
        }
        // The lock time advances whether or not any entry was a stream.
        ContributorSCMRecordHandle csrh = rtc.getContributorSCMRecord(rtc.getLoggedInContributor());
        SimpleItem full = rtc.fetchLatest((ISimpleItemHandle) csrh);
        ContributorSCMRecord csr = (ContributorSCMRecord) rtc.getWorkingCopy(full);
        csr.setLockTime(ScmTransactionContext.getNextTime(csr.getLockTime()));
    }

    /**
     * Stores propertyValue under propertyName on either kind of workspace. syncTimes is not
     * checked here.
     */
    public IWorkspace setWorkspaceProperty(IWorkspaceHandle workspace,
            String propertyName, String propertyValue, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
        if ((workspace != null)&&(propertyName != null)) {
            rtc.lock(Collections.singleton((ISimpleItemHandle)workspace), null, null,Collections.EMPTY_LIST, null, null);
            ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace, new IComponentHandle[0]);

            Workspace ws = WorkspaceUtils.getWorkingCopy(rtc.fetchLatest(workspace), rtc);
            ws.getProperties().put(propertyName, propertyValue);
            return ws;
        } else {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
    }    
    
    /**
     * Removes one property from either kind of workspace. An absent key causes no error.
     */
    public IWorkspace removeWorkspaceProperty(IWorkspaceHandle workspace, String propertyName,
        ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
        if ((workspace != null)&&(propertyName != null)) {
            rtc.lock(Collections.singleton((ISimpleItemHandle)workspace), null, null,Collections.EMPTY_LIST, null, null);
            ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace, new IComponentHandle[0]);

            Workspace ws = WorkspaceUtils.getWorkingCopy(rtc.fetchLatest(workspace), rtc);
            ws.getProperties().remove(propertyName);
            return ws;
        } else {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
    }
    
    /**
     * Adds and removes custom attributes on a stream only. A null attributesToAdd is passed on as
     * null.
     */
    public IWorkspace setWorkspaceCustomAttributes(IWorkspaceHandle stream, IGenericAttributes attributesToAdd, 
                                                        String[] attributesToRemove, ISynchronizationTimes[] syncTimes, 
                                                        IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // The stream is fetched and checked before it is locked, so a repository workspace is
        // rejected without taking the lock.
        Assert.isNotNull(stream);
        Workspace ws = rtc.fetchLatest(stream);
        Assert.isNotNull(ws);
        if (!ws.isStream()) {
            throw new TeamRepositoryException("Custom attributes can only be set on a stream and not a repository workspace."); //$NON-NLS-1$
        }
        rtc.lock(Collections.singleton(stream), null, null,Collections.EMPTY_LIST, null, null);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(stream, new IComponentHandle[0]);
        validateSyncTimes(syncTimes);
        
        ExtendAttributesOperationsUtil.setWorkspaceCustomAttributes(stream, 
                                                                    attributesToAdd == null ? null : attributesToAdd.getAttributes(), 
                                                                    attributesToRemove, 
                                                                    rtc);
        
        // The item is fetched again so the caller gets the state after the attribute update.
        return rtc.fetchLatest(stream);
    }

    /**
     * Always throws; callers must use setWorkspaceOwnerAndVisibility instead.
     */
    public IWorkspace setWorkspaceVisibility(IWorkspaceHandle workspace, CustomVisibility visibility,
                    IAuditableHandle optionalContext, ISynchronizationTimes[] syncTimes,
                    IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        throw new TeamRepositoryException(new IllegalStateException("This should never be called - ScmService should forward calls to setWorkspaceOwnerAndVisibility()"));
    }

    public IWorkspace setWorkspaceOwnerAndVisibility(IWorkspaceHandle wsHandle, IAuditableHandle newOwner, IReadScope newVisibility,
                    ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle mon) throws TeamRepositoryException {
        // The workspace is locked before the read check and fetch, so the working copy is taken
        // from the state that later writes in this transaction build on.
        rtc.lock(Collections.singleton(wsHandle), null, null, Collections.EMPTY_LIST, null, null);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(wsHandle);
        validateSyncTimes(syncTimes);
        final IWorkspace fetchedWsState = rtc.fetchLatest(wsHandle);
        Workspace copy = (Workspace)rtc.getWorkingCopy(fetchedWsState);
        // Mode 1 is the mode stored for a team-area-private scope (see below). Such a workspace
        // registered a read access context with its team area owner, which must be released before
        // the owner or visibility changes. This runs before the enable step below, so when the old
        // and new owner are the same team area, the context ends up enabled again rather than
        // removed.
        if (copy.getReadPermissionMode() == 1 && copy.getOwner() != null &&
                        copy.getOwner() instanceof ITeamAreaHandle) {
            // Remove a dependency on the old owner
            final IProcessServerService pss = (IProcessServerService)rtc.service(IProcessServerService.class);
            pss.disableTeamAreaReadAccessContext((ITeamAreaHandle)copy.getOwner(), computeReadAccessClientNameFor(wsHandle));
        }
        if (newVisibility instanceof TeamAreaPrivateScope) {
            // Add a dependency on the new owner
            final IProcessServerService pss = (IProcessServerService)rtc.service(IProcessServerService.class);
            // The cast requires newOwner to be a team area handle whenever the new visibility is
            // team-area private; any other owner fails here with a ClassCastException.
            pss.enableTeamAreaReadAccessContext((ITeamAreaHandle)newOwner, computeReadAccessClientNameFor(wsHandle));            
        }
        // Captured before the scope mapping below overwrites them, so the visibility event check
        // can compare old and new values.
        final int oldPerms = copy.getReadPermissionMode();
        final UUID oldContext = copy.getCustomContext();
        
        // Maps each scope to a (read permission mode, custom context) pair: process area 0/null,
        // team area private 1/null, public 0/CUSTOM_PUBLIC, private 0/CUSTOM_PRIVATE,
        // contributor-deferring 0/scope item id, access group 2/group id. The first matching
        // instanceof wins, so keep this order if a scope type implements several interfaces. A
        // null or unrecognised scope throws IllegalArgumentException.
        if (newVisibility instanceof IProcessAreaScope) {
            copy.setReadPermissionMode(0);
            copy.setCustomContext(null);
        } else if (newVisibility instanceof ITeamAreaPrivateScope) {
            copy.setReadPermissionMode(1);
            copy.setCustomContext(null);
        } else if (newVisibility instanceof IPublicScope) {
            copy.setReadPermissionMode(0);
            copy.setCustomContext(ReadAccessUtils.CUSTOM_PUBLIC);
        } else if (newVisibility instanceof IPrivateScope) {
            copy.setReadPermissionMode(0);
            copy.setCustomContext(ReadAccessUtils.CUSTOM_PRIVATE);
        } else if (newVisibility instanceof IContributorDeferringScope) {
            copy.setReadPermissionMode(0);
            copy.setCustomContext(((IContributorDeferringScope)newVisibility).getScope().getItemId());
        } else if (newVisibility instanceof IAccessGroupScope) {
            copy.setReadPermissionMode(2);
            copy.setCustomContext(((IAccessGroupScope)newVisibility).getAccessGroupId());
        } else
            throw new IllegalArgumentException();
        // Read before setOwner so the owner event below can compare the two owners.
        final IAuditableHandle oldOwner = copy.getOwner();
        copy.setOwner(newOwner);
        // Checked after both visibility and owner are set, so constraints see the final state.
        ValidationUtils.checkPropertyConstraints(copy);
        // Owner events are posted only for streams and only when the owner item actually changes.
        // Both owners are cast to ProcessArea, so a stream owner must be a process area.
        if (copy.isStream() && !oldOwner.sameItemId(newOwner)) {
            ScmChangeEventUtils.notifyPostStreamAttributeModification(rtc, copy, IWorkspace.OWNER_PROPERTY, null);
            final ProcessArea prevPa = (ProcessArea)rtc.fetchLatest(oldOwner);
            final ProcessArea pa = (ProcessArea)rtc.fetchLatest(newOwner);
            // The second owner event, naming the old owner, is posted only when the owner moves to
            // a different project area.
            if (!prevPa.getProjectArea().sameItemId(pa.getProjectArea())) {
                // the owner moved to another project area; also post an owner event naming the old owner
                ScmChangeEventUtils.notifyPostStreamAttributeModification(rtc, copy, IWorkspace.OWNER_PROPERTY, (IProcessAreaHandle)oldOwner);
            }
        }
        if (copy.isStream()) {
            boolean needEvent;
            // Posts a visibility event when the mode changed or the context changed, comparing in
            // a null-safe way. For example, mode 0 with context null going to mode 0 with
            // CUSTOM_PUBLIC posts an event; mode 0/null staying 0/null does not.
            if (oldPerms == copy.getReadPermissionMode()) {
                if (oldContext == null)
                    needEvent = copy.getCustomContext() != null;
                else
                    needEvent = !(oldContext.equals(copy.getCustomContext()));
            } else {
                needEvent = true;
            }
            if (needEvent) {
                ScmChangeEventUtils.notifyPostStreamAttributeModification(rtc, copy, IWorkspace.VISIBILITY_PROPERTY, null);
            }
        }
        return copy;
    }

	public IWorkspace setWorkspaceDescription(IWorkspaceHandle workspace, String desiredDescription,
                    ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // Rejected before any lock is taken. The description itself is passed through unchecked.
        if (workspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
        rtc.lock(Collections.singleton(workspace), null, null, Collections.EMPTY_LIST, null, null);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace);
        validateSyncTimes(syncTimes);
        final IWorkspace fetchedWsState = rtc.fetchLatest(workspace);
        Workspace copy = (Workspace)rtc.getWorkingCopy(fetchedWsState);
		copy.setDescription(desiredDescription);
        if (copy.isStream()) {
            ScmChangeEventUtils.notifyPostStreamAttributeModification(rtc, copy, IWorkspace.DESCRIPTION_PROPERTY, null);
        }
		return copy;
    }
    
    public IWorkspace setWorkspaceOwner(IWorkspaceHandle workspace, IAuditableHandle desiredOwner, ISynchronizationTimes[] syncTimes,
                    IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // Always throws.
        throw new TeamRepositoryException(new IllegalStateException("This should never be called."));
    }

    public IChangeSetHandle getCurrentChangeSet(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle, 
                                                              ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, componentHandle);
        final ComponentEntry entry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, componentHandle, rtc);
        // A component that is not in the workspace yields null rather than an exception.
        if (entry == null) {
            return null;
        }
        // Records the entry's change history state as a dependency of this transaction.
        rtc.addChangeHistoryTimeDependency(entry);
        return entry.getCurrentChangeSet();
    }

    public WorkspaceRefreshResult setCurrentChangeSet(
            IWorkspaceHandle workspaceHandle,
            IChangeSetHandle changeSetHandle,
            WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (workspaceHandle == null || changeSetHandle == null) 
            throw new TeamRepositoryException(new IllegalArgumentException());
        // The components touched by the change set are locked before the refresh parameter is
        // built from them.
        List<IComponentHandle> components = lockComponentsForChangesets(workspaceHandle, false, changeSetHandle);
        WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, components, false, rtc);
        validateSyncTimes(syncTimes);

        final IComponentHandle component = rtc.fetchLatest(changeSetHandle).getComponent();
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, component);

        // only a change set that is still active in the component's history can become current
        final String historyGraphNode = WorkspaceUtils.getHistoryGraphNode(workspaceHandle, component, rtc);

        // Only a change set still active in the component's history graph node may become current;
        // otherwise this throws CompletedChangeSetException.
        if (!ItemUtil.itemInCollection(changeSetHandle, rtc.activeChangeSetHandles(historyGraphNode)))
            throw new CompletedChangeSetException(Messages.getString("ScmServiceInternal.13")); //$NON-NLS-1$
        
        ComponentEntry e = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, component, rtc);
        if (e == null) {
            ComponentUtils.throwNotInWorkspaceException(component, rtc);
            return null;
        }
        rtc.addChangeHistoryTimeDependency(e);
        // The change history state is advanced on the working copy so that anything depending on
        // the old state sees a change.
        e = (ComponentEntry)rtc.getWorkingCopy(e, HistoricEntry.OperationKind.SET_CURRENT);
        e.setChangeHistoryState(ScmTransactionContext.getNextTime(e.getChangeHistoryState()));
        e.setCurrentChangeSet(changeSetHandle);
        // The refresh covers only the locked components.
        return WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc);
    }

    public WorkspaceRefreshResult unsetCurrentChangeSet(
            IWorkspaceHandle workspaceHandle,
            IComponentHandle componentHandle,
            WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        if (workspaceHandle == null || componentHandle == null) 
            throw new TeamRepositoryException(new IllegalArgumentException());
        List<IComponentHandle> components = Collections.singletonList(componentHandle);
        // Only the workspace's entry for this one component is locked, not the workspace item
        // itself.
        rtc.lock(Collections.EMPTY_LIST, Collections.singletonMap(workspaceHandle, components), null, Collections.EMPTY_LIST, null, null);        
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, componentHandle);
        WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState,  components, false, rtc);
        validateSyncTimes(syncTimes);
        ComponentEntry e = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, componentHandle, rtc);
        if (e == null) {
            ComponentUtils.throwNotInWorkspaceException(componentHandle, rtc);
        }
        rtc.addChangeHistoryTimeDependency(e);
        e = (ComponentEntry)rtc.getWorkingCopy(e, HistoricEntry.OperationKind.UNSET_CURRENT);
        // Both changes are made on the same working copy, so their order here does not matter.
        e.setCurrentChangeSet(null);
        e.setChangeHistoryState(ScmTransactionContext.getNextTime(e.getChangeHistoryState()));
        return WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc);
    }

    public IBaselineSet addBaselineSet(IWorkspaceHandle workspaceHandle, IBaselineSetHandle baselineSet,
               ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        // Null handles are rejected before the sync times are validated.
        if (workspaceHandle == null || baselineSet == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        validateSyncTimes(syncTimes);
        return BaselineUtils.addBaselineSet(workspaceHandle, baselineSet, rtc);
    }

    public IBaselineSetHandle[] getBaselineSets(IWorkspaceHandle handle,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        validateSyncTimes(syncTimes);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(handle);
 
        BaseBaselineSetQueryModel.BaselineSetQueryModel m = BaseBaselineSetQueryModel.BaselineSetQueryModel.ROOT;
        IItemQuery q = (IItemQuery)IItemQuery.FACTORY.newInstance(m);
        q.filter(m.owner().itemId()._eq(q.newUUIDArg()));
        // At most 2048 baseline set handles are returned per workspace.
        q.setResultLimit(2048);
        List<IBaselineSetHandle> items = QueryUtils.queryItemHandles(rtc, q, handle.getItemId());
        if (items.size() == 0) {
            // no baseline sets found; make sure the workspace exists
            WorkspaceUtils.retrieve(handle, rtc);
        }
        return items.toArray(new IBaselineSetHandle[items.size()]);
    }

    public void removeBaselineSet(IWorkspaceHandle workspaceHandle, IBaselineSetHandle baselineSet,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
 
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle);
        validateSyncTimes(syncTimes);

        // A missing workspace is tolerated so that a baseline set can still be removed after its
        // workspace is gone.
        IWorkspace workspace = null;
        try {
            workspace = (IWorkspace)rtc.fetchLatest(workspaceHandle);
        } catch (ItemNotFoundException e) {
            // the workspace may be gone; the baseline set is removed anyway
        }
        // The baseline set is fetched before deletion because the stream event needs its state.
        IBaselineSet bs = (IBaselineSet)rtc.fetchLatest(baselineSet);
        if (workspace != null && workspace.isStream()) {
            ScmChangeEventUtils.notifyPostRemoveBaselineSet(rtc, workspace, bs);
        }
        rtc.delete(baselineSet);
    }
    
    /**
     * The monitor is not passed on.
     */
    public IVersionable fetchState(IVersionableHandle itemStateHandle, String[] properties, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        return ((IScmItemService)rtc.service(IScmItemService.class)).fetchState(itemStateHandle, properties);
    }

    public IVersionable[] fetchStates(IVersionableHandle[] itemStateHandles, String[] properties, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        return ((IScmItemService)rtc.service(IScmItemService.class)).fetchStates(itemStateHandles, properties);
    }

    @Override
    public IVersionable[] configurationFetch(ServiceConfigurationProvider configProvider, IVersionableHandle[] versionableItemHandles, String[] properties, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        return retrieveItemsFromConfig(configProvider, versionableItemHandles, properties, null);
    }

    public ComponentizedFetchResult[] configurationBatchFetch(final ServiceConfigurationProvider[] configProviders, ComponentizedFetchParameter[] toFetch, final String[] properties, final ISynchronizationTimes[] syncTimes,
                    IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        // Provider i is paired with toFetch[i], so toFetch needs at least as many entries as
        // configProviders; otherwise this throws ArrayIndexOutOfBoundsException.
        ComponentizedFetchResult[] result = new ComponentizedFetchResult[configProviders.length];
        for (int i = 0; i < configProviders.length; ++i) {
            ComponentizedFetchParameter parm = toFetch[i];
            Versionable[] items = retrieveItemsFromConfig(configProviders[i],
                            (IVersionableHandle[])parm.getHandles().toArray(new IVersionableHandle[parm.getHandles().size()]),
                            properties, syncTimes);
            ComponentizedFetchResult r = ScmDtoFactory.eINSTANCE.createComponentizedFetchResult();
            // States and item ids are appended together, so index k of both lists refers to the
            // same versionable.
            for (Versionable v : items) {
                r.getStates().add(v);
                r.getItemIds().add(v.getItemId());
            }
            result[i] = r;
        }
        return result;
    }

    public ComponentizedFolderEntryReport[] configurationBatchChildEntriesForRoot(IWorkspaceHandle workspace, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        // two steps, get the root folder for every component in the workspace
        // then get all the immediate children for the root folder in every component in the workspace
        final Map<UUID,ConfigurationHandle> componentIdToConfigurationMap = new HashMap<UUID, ConfigurationHandle>();
        WorkspaceUtils.forEachWorkspaceComponentEntry(workspace, false, rtc, new WorkspaceUtils.IVisitComponentEntry() {
            @Override
            public boolean visit(ComponentEntry wce, Component component) throws TeamRepositoryException {            
                rtc.addConfigurationTimeDependency(wce);
                // Keyed by component item id, so if a component appears twice, the later entry
                // replaces the earlier one. The order of the result follows HashMap iteration, not
                // the order of the workspace's components.
                componentIdToConfigurationMap.put(wce.getComponent().getItemId(), rtc.getConfigForComponentEntry(wce));
                return true;
            }
        });

        final int size = componentIdToConfigurationMap.size();
        final ComponentizedFolderEntryReport[] result = new ComponentizedFolderEntryReport[size];
        int i = 0;
        for (Map.Entry<UUID, ConfigurationHandle> entry : componentIdToConfigurationMap.entrySet()) {
            ComponentizedFolderEntryReport perComp = ScmDtoFactory.eINSTANCE.createComponentizedFolderEntryReport();
            perComp.setComponent((IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(entry.getKey(), null));
            ConfigurationHandle configHandle = entry.getValue();
            IFolderHandle root = getRootFolderFromConfig(configHandle);
            // A single root is passed in, so the report for it is at index 0.
            FolderEntryReport folderEntryReport = internalBasicChildEntries(configHandle, Collections.singletonList(root))[0];
            perComp.setReport(folderEntryReport);
            result[i++] = perComp;
        }
        return result;
    }

    public IFolder configurationRootFolder(ServiceConfigurationProvider configProvider, String[] properties, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        IFolderHandle pickList = configurationRootFolderHandle(configProvider, null, null);
        return (IFolder)fetchState(pickList, properties, null);
    }

    public IAncestorReport[] configurationDetermineAncestorsInHistory(ServiceConfigurationProvider configProvider, IVersionableHandle[] versionableItemHandles, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);

        ConfigurationHandle configHandle = ConfigurationUtils.getConfigurationHandle(rtc, configProvider);
        // The ancestor search needs both the configuration and the history triple for the same
        // provider.
        final DetermineAncestorHintsOperation.HistoryTriple triple = DetermineAncestorHintsOperation.getHistoryTriple(rtc, configProvider);
        DetermineAncestorHintsOperation op = new DetermineAncestorHintsOperation(rtc, configHandle, triple, versionableItemHandles);
        return op.run(monitor);
    }

    // Looks up the historic entry of a component, caching the components of each history reference
    private HistoricEntry findHistoricEntryForComponentInHistory(IHistoryReference historyReference,
            IComponentHandle componentHandle,
            Map<IHistoryReference,Map<UUID,HistoricEntry>> componentsInHistory,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        // Only WorkspaceComponentState references can be resolved to historic entries. Any other
        // reference, including null, yields null.
        if (!(historyReference instanceof WorkspaceComponentState)) {
            return null;
        }

        WorkspaceComponentState history = (WorkspaceComponentState)historyReference;
        Map<UUID,HistoricEntry> components;
        // Each history reference is loaded at most once per update, however many operations share
        // it.
        if (componentsInHistory.containsKey(history)) {
            components = componentsInHistory.get(history);
            return components.get(componentHandle.getItemId());
        }

        components = HistoricEntryUtils.getComponentsInWorkspace(history, null, rtc);
        componentsInHistory.put(history, components);
        return components.get(componentHandle.getItemId());
    }

    @Override
    public IChangeSet setComment(IChangeSetHandle changeSetHandle, String comment, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        ChangeSet changeSet = (ChangeSet) rtc.fetchLatest(changeSetHandle);
        // Read access is checked against the change set's component, not the change set itself.
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(rtc.fetchLatest(changeSet.getComponent()));

        // An active change set is re-read under the lock, so the working copy is built from the
        // state the lock protects and not from a cached copy.
        if(changeSet.isActive()) {
            // an active changeset is locked before its comment is changed
            rtc.lock(null, null, null, java.util.Collections.singleton(changeSetHandle), null, null);
            // make sure we get the fresh representation from the repository
            rtc.removeFromCache(changeSetHandle);
            changeSet = (ChangeSet) rtc.fetchLatest(changeSetHandle);
        }
        // Sync times are validated only after the lock is taken and the change set is re-read.
        validateSyncTimes(syncTimes);
        // The returned change set is the modified working copy.
        changeSet = (ChangeSet) rtc.getWorkingCopy(changeSet);
        changeSet.setComment(comment);
        return changeSet;
    }

    @Override
    public IBaseline setBaselineName(IBaselineHandle baselineHandle, String name, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
        throws TeamRepositoryException {

        validateSyncTimes(syncTimes);
        Baseline baseline = ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(baselineHandle);
        baseline = (Baseline) rtc.getWorkingCopy(baseline);
        baseline.setRealName(name);
        // Property constraints are checked on the working copy after the new name is set.
        ValidationUtils.checkPropertyConstraints(baseline);
        return baseline;
    }

    @Override
    public IBaseline setBaselineComment(IBaselineHandle baselineHandle, String comment,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        validateSyncTimes(syncTimes);
        Baseline baseline = ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(baselineHandle);
        baseline = (Baseline) rtc.getWorkingCopy(baseline);
        baseline.setComment(comment);
        // Property constraints are checked on the working copy after the new comment is set.
        ValidationUtils.checkPropertyConstraints(baseline);
        return baseline;
    }

    @Override
    public IBaseline setBaselineCustomAttributes(IBaselineHandle baseline, IGenericAttributes attributesToAdd,
            String[] attributesToRemove, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {

        Assert.isNotNull(baseline);
        validateSyncTimes(syncTimes);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(baseline);
        // A null attributesToAdd is passed on as null rather than as an empty set.
        ExtendAttributesOperationsUtil.setBaselineCustomAttributes(baseline, attributesToAdd == null ? null : attributesToAdd.getAttributes(),
                attributesToRemove, rtc);
        // The baseline is fetched again so the caller sees the attributes as written by the
        // utility.
        return (IBaseline) rtc.fetchLatest(baseline);
    }

    @Override
    public IBaselineSet setBaselineSetCustomAttributes(IBaselineSetHandle snapshot, IGenericAttributes attributesToAdd,
            String[] attributesToRemove, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {

        Assert.isNotNull(snapshot);
        validateSyncTimes(syncTimes);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(snapshot);
        ExtendAttributesOperationsUtil.setBaselineSetCustomAttributes(snapshot, attributesToAdd == null ? null : attributesToAdd.getAttributes(),
                attributesToRemove, rtc);
        // The snapshot is fetched again so the caller sees the attributes as written by the
        // utility.
        return (IBaselineSet) rtc.fetchLatest(snapshot);
    }

    @Override
    public IBaselineSet setBaselineSetName(IBaselineSetHandle baselineSetHandle, String name,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        validateSyncTimes(syncTimes);
        BaselineSet baselineSet = ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(baselineSetHandle);
        baselineSet = (BaselineSet) rtc.getWorkingCopy(baselineSet);
        baselineSet.setRealName(name);
        // Property constraints are checked on the working copy after the new name is set.
        ValidationUtils.checkPropertyConstraints(baselineSet);
        return baselineSet;
    }

    @Override
    public IBaselineSet setBaselineSetComment(IBaselineSetHandle baselineSetHandle, String comment,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        validateSyncTimes(syncTimes);
        BaselineSet baselineSet = ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(baselineSetHandle);
        baselineSet = (BaselineSet) rtc.getWorkingCopy(baselineSet);
        baselineSet.setComment(comment);
        // Property constraints are checked on the working copy after the new comment is set.
        ValidationUtils.checkPropertyConstraints(baselineSet);
        return baselineSet;
    }

    @Override
    public ChangeHistoryEntry[] getRelatedChangeEntries(ServiceHistoryProvider historyProvider, IChangeSetHandle cs,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        // The result is never null. Unsupported providers and providers without a
        // workspace/component pair both give an empty array.
        if( historyProvider instanceof HistoryProvider ) {
            WorkspaceComponentPair wcComp = ((HistoryProvider) historyProvider).getWorkspaceComponentPair();
            if (wcComp == null) {
                return new ChangeHistoryEntry[0];
            }

            HistoryGraphNode hgn = HistoryGraphUtil.getGraphNode(historyProvider, rtc);

            List<ChangeHistoryEntry> entries = ChangeHistoryUtils.getRelatedChangeEntries(wcComp.getWorkspace(),
                    wcComp.getComponent(), hgn, cs, rtc);
            return entries.toArray(new ChangeHistoryEntry[entries.size()]);

        } else {
            // other history providers are not supported
            return new ChangeHistoryEntry[0];
        }
    }

    @Override
    public IComponent setComponentCustomAttributes(IComponentHandle componentHandle, IGenericAttributes attributesToAdd,
            String[] attributesToRemove, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {

        Assert.isNotNull(componentHandle);
        validateSyncTimes(syncTimes);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(componentHandle);
        ExtendAttributesOperationsUtil.setComponentCustomAttributes(
                componentHandle, attributesToAdd == null ? null : attributesToAdd.getAttributes(), attributesToRemove, rtc);
        // The component is fetched again so the caller sees the attributes as written by the
        // utility.
        return (IComponent) rtc.fetchLatest(componentHandle);
    }

    @Override
    public WorkspaceUpdateReportResult updateComponents(IWorkspaceHandle workspaceHandle,
            RemoteRepoDescriptor remoteDescriptor, IComponentOpDescriptor[] componentOperations,
            boolean force, WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        // This delegates to updateComponents2 and always creates backup baselines.
        return updateComponents2(workspaceHandle, remoteDescriptor, componentOperations,
                true, force, currentState, syncTimes, monitor);
    }

    @Override
    public WorkspaceUpdateReportResult addComponent(IWorkspaceHandle workspaceHandle, IComponentHandle component,
            boolean produceDetailedReport, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    @Override
    public WorkspaceUpdateReportResult addComponentFromWorkspace(IWorkspaceHandle workspaceHandle, IComponentHandle component,
            IWorkspaceHandle sourceWorkspace, boolean produceDetailedReport, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    @Override
    public WorkspaceUpdateReportResult addComponentFromBaseline(IWorkspaceHandle workspaceHandle, IComponentHandle component,
            IBaselineHandle baseline, boolean produceDetailedReport, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    @Override
    public WorkspaceUpdateReportResult replaceComponent(IWorkspaceHandle workspaceHandle, IComponentHandle component,
            IContextHandle seed, boolean produceDetailedReports, boolean force, WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    @Override
    public WorkspaceUpdateReportResult dropComponent(IWorkspaceHandle workspaceHandle, IComponentHandle component,
            boolean produceDetailedReport, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    private void updateComponentsToLock(RemoteRepoDescriptor remoteDescriptor,
            IComponentOpDescriptor descriptor,
            Map<IWorkspaceHandle, Collection<IComponentHandle>> toLockCmp) throws TeamRepositoryException {
        // With a remote descriptor, no source workspace components are recorded for locking. The
        // target workspace itself is still locked by the caller.
        if (remoteDescriptor != null) {
            // components of a remote repository are not locked here
            return;
        }
        IWorkspaceHandle workspaceHandle = null;
        // A seed that is a workspace is preferred. The history reference is consulted only when
        // the seed is not a workspace.
        IContextHandle context = descriptor.getReplaceOrAddSeed();
        if(context instanceof IWorkspaceHandle) {
            workspaceHandle = (IWorkspaceHandle) context;
        }
        if(workspaceHandle == null) {
            IHistoryReference history = descriptor.getHistoryReference();
            workspaceHandle = history instanceof IWorkspaceHandle ? (IWorkspaceHandle) history : null;
        }
        // Components are grouped per source workspace, so each source is locked together with the
        // components taken from it. When neither the seed nor the history is a workspace, nothing
        // is added.
        if (workspaceHandle != null) {
            Collection<IComponentHandle> cmp = toLockCmp.get(workspaceHandle);
            if (cmp == null) {
                cmp = new ArrayList<IComponentHandle>();
                toLockCmp.put(workspaceHandle, cmp);
            }
            cmp.add(descriptor.getComponent());
        }
    }

    @Override
    public WorkspaceUpdateReportResult updateComponents2(IWorkspaceHandle workspaceHandle,
            RemoteRepoDescriptor remoteDescriptor, IComponentOpDescriptor[] componentOperations,
            boolean createBackupBaselines, boolean force, WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        // This measures the whole update, including locking, for the final trace line.
        long outerStartTime = System.currentTimeMillis();
        List<IComponentHandle> toLock = new ArrayList<IComponentHandle>(componentOperations.length);
        List<IComponentHandle> toRefresh = new ArrayList<IComponentHandle>(componentOperations.length);
        // Keys are compared by reference, not by item id, so two handle objects for the same
        // workspace get separate lock entries.
        Map<IWorkspaceHandle, Collection<IComponentHandle>> toLockCmp = new IdentityHashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
        List<IComponentHandle> drops = new ArrayList<IComponentHandle>(componentOperations.length);

        Map<IHistoryReference,Map<UUID,HistoricEntry>> componentsInHistory = new HashMap<IHistoryReference, Map<UUID,HistoricEntry>>();
        List<IComponentOpDescriptor> filteredOperations = new ArrayList<IComponentOpDescriptor>();

        boolean hasReplace = false;
        // First pass: collect lock sets and filter operations without changing anything. All
        // operations are applied only after locking and validation.
        for (IComponentOpDescriptor descriptor: componentOperations) {
            IComponentHandle component = descriptor.getComponent();
            toRefresh.add(component);

            ComponentEntry componentEntry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, component, rtc);
            HistoricEntry historicEntry = findHistoricEntryForComponentInHistory(descriptor.getHistoryReference(), component, componentsInHistory, rtc);

            int kind = descriptor.getKind();
            // Kinds are 1 = add, 2 = drop and 3 = replace.
            if (kind == 1) { // add
                updateComponentsToLock(remoteDescriptor, descriptor, toLockCmp);
            }
            else if (kind == 3) { // replace
                // A replace is skipped when it is not forced and the workspace already holds the
                // same historic entry index as the requested history, for example both at index 7.
                // The skipped operation is neither locked nor applied, but its component stays in
                // toRefresh and in the read-access check.
                if( !force && historicEntry != null && componentEntry != null ) {
                    int lastIndex = historicEntry.getIndex();
                    int currentIndex = componentEntry.getHistoricEntryIndex();
                    if (lastIndex == currentIndex) {
                        continue;
                    }
                }
                // A replace of a component that is not in the workspace goes to
                // throwNotInWorkspaceException.
                hasReplace = true;
                toLock.add(component);
                if ( componentEntry == null) {
                    ComponentUtils.throwNotInWorkspaceException(component, rtc);
                }

                updateComponentsToLock(remoteDescriptor, descriptor, toLockCmp);
            }
            else if (kind == 2) { // drop
                toLock.add(component);
                drops.add(component);
            }
            filteredOperations.add(descriptor);
        }
        // This is stored after the loop, so the target workspace's lock list replaces any entry
        // that updateComponentsToLock made under the same handle instance.
        toLockCmp.put(workspaceHandle, toLock);

        // The decision uses the unfiltered operation count, so the workspace is locked even when
        // every replace was skipped. An empty operation array locks no workspace.
        boolean lockWorkspace = componentOperations.length > 0;
        boolean lockContributor = !drops.isEmpty();

        // The final lock argument is always true when there is a drop. Otherwise it is true only
        // when a replace survived the filter.
        if( lockContributor ) {
            // if there is a drop component operation, the current user is locked as a contributor too
            ContributorHandle currentUser = rtc.getLoggedInContributorHandle();
            rtc.lock(lockWorkspace ? Collections.singleton(workspaceHandle) : null, toLockCmp, Collections.singletonMap(workspaceHandle, toLock), Collections.EMPTY_LIST,
                null, null, Collections.singletonList(currentUser), true);
        } else {
            rtc.lock(lockWorkspace ? Collections.singleton(workspaceHandle) : null, toLockCmp, Collections.singletonMap(workspaceHandle, toLock), Collections.EMPTY_LIST,
                null, null, Collections.EMPTY_LIST, hasReplace);
        }

        // Components are compared by item id, so duplicate handles are checked once. Dropped
        // components are left out of the read-access check.
        Set<IComponentHandle> toCheck = new TreeSet<IComponentHandle>(ItemUtil.itemIdComparator);
        toCheck.addAll(toRefresh);
        toCheck.removeAll(drops);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle,
                toCheck.toArray(new IComponentHandle[toCheck.size()]));

        // the refresh parameter is initialized after the affected components are locked
        WorkspaceRefreshParameter parm =
                AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, toRefresh, false, rtc);

        // Sync times are validated only after locking and the refresh parameter are in place.
        validateSyncTimes(syncTimes);

        List<UpdateReport> reports = new ArrayList<UpdateReport>();
        // The workspace time is read before any operation runs, so the merged report records the
        // state from before the update.
        Workspace w = (Workspace) rtc.fetchLatest(workspaceHandle);
        long time = w.getTime();

        for (IComponentOpDescriptor descriptor: filteredOperations) {
            // Cancellation is checked before each operation, so operations that already ran remain
            // applied in this transaction.
            rtc.checkCancelled(monitor);

            IComponentHandle componentHandle = descriptor.getComponent();
            boolean requireDetails = descriptor.requiresDetailedReport();
            IContextHandle seed = descriptor.getReplaceOrAddSeed();
            IWorkspaceHandle source = descriptor.getOperationSource();
            IHistoryReference historyReference = descriptor.getHistoryReference();
            // This is null when the history reference was not a WorkspaceComponentState, or when
            // there was none. SeedInfo then gets a null historic entry.
            Map<UUID,HistoricEntry> componentIdsToHistoricEntry = componentsInHistory.get(historyReference);
            long startTime = System.currentTimeMillis();
            SeedInfo seedInfo = null;
            UpdateReport report = null;
            switch (descriptor.getKind()) {
            case 1: // add
                // A history reference takes precedence over the add or replace seed. The seed and
                // source are used only when there is no history reference.
                if (historyReference != null) {
                    HistoricEntry historicEntry =
                            (componentIdsToHistoricEntry != null ? componentIdsToHistoricEntry.get(componentHandle.getItemId()) : null);
                    seedInfo = new SeedInfo(historyReference, componentHandle, historicEntry, rtc);
                } else {
                    seedInfo = new SeedInfo(seed, componentHandle, source, rtc);
                }
                report = WorkspaceUtils.addComponent(workspaceHandle, seedInfo, requireDetails, rtc);
                break;
            case 2: // drop
                report = WorkspaceUtils.dropComponent(workspaceHandle, componentHandle, requireDetails, createBackupBaselines, rtc);
                break;
            case 3: // replace
                if (historyReference != null) {
                    HistoricEntry historicEntry =
                            (componentIdsToHistoricEntry != null ? componentIdsToHistoricEntry.get(componentHandle.getItemId()) : null);
                    seedInfo = new SeedInfo(historyReference, componentHandle, historicEntry, rtc);
                } else {
                    seedInfo = new SeedInfo(seed, componentHandle, source, rtc);
                }
                report = WorkspaceUtils.replaceComponent(w, componentHandle, seedInfo, requireDetails, force, createBackupBaselines, rtc);
                break;
            }
            reports.add(report);

            if (rtc.isTraceEnabled()) {
                String kind = (descriptor.getKind() == 1 ? "ADD" :
                            (descriptor.getKind() == 3 ? "REPLACE" : "DROP"));
                long endTime = System.currentTimeMillis();
                rtc.trace(NLS.bind("{0} of component {1} took {2} ms", kind,
                    new Object[] { componentHandle.getItemId().getUuidValue(), Long.valueOf(endTime - startTime) }));
            }
        }

        // The locks on dropped components are released only after every operation has run.
        internalUnlockComponents(workspaceHandle, drops, monitor);

        UpdateReport finalReport = UpdateReportUtil.mergeUpdates(reports);
        finalReport.setStateBefore(time);

        if (remoteDescriptor != null) {
            finalReport.setRemoteRepositoryInfo(IRepositoryDescriptor.FACTORY.create(remoteDescriptor.getRepoURI(),
                    remoteDescriptor.getRepoRoot()));
        }

        WorkspaceUpdateReportResult result = createUpdateResult(finalReport);
        // The refresh covers every requested component, skipped replaces included.
        result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, toRefresh, true, rtc));

        // Change listeners are notified only for streams, and they receive the full, unfiltered
        // operation list.
        if( w.isStream() ) {
           ScmChangeEventUtils.notifyPostUpdateComponents(rtc, w, componentOperations);
        }

        if (rtc.isTraceEnabled()) {
            rtc.trace(NLS.bind("Update of {0} components took {1} ms",
                    Integer.valueOf(componentOperations.length),
                    new Object[] { Long.valueOf(System.currentTimeMillis() - outerStartTime) }));
        }

        return result;
    }

    @Override
    public PastComponent[] getPastComponents(IWorkspaceHandle workspaceHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        validateSyncTimes(syncTimes);

        Map<UUID, HistoricEntry> componentMap = new HashMap<>();
        List<IComponentHandle> removedComponents = new ArrayList<>();
        Merger.ScmIterator<HistoricEntry> removedComponentsIterator = rtc.getScmMediator().getRemovedComponentsIterator(workspaceHandle.getItemId());
        try {
            while (removedComponentsIterator.hasNext(1)) {
                HistoricEntry entry = removedComponentsIterator.next(1);
                componentMap.put(entry.getComponentId(), entry);
                removedComponents.add((IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(entry.getComponentId(), null));
            }
        } finally {
            // The iterator is closed even when reading fails part way through.
            removedComponentsIterator.close();
        }

        WorkspaceUtils.retrieve(workspaceHandle, rtc);
        // The empty component array limits the check to the workspace itself.
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, new IComponentHandle[0]);

        if (removedComponents.size() > 0) {
            // get the read access information using the latest components.
            Collection<IComponentHandle> components = WorkspaceUtils.findComponentsInWorkspace(workspaceHandle, rtc);
            // The capacity is sized so the set does not rehash at the default 0.75 load factor.
            // For example, 30 components ask for 40 slots.
            HashSet<UUID> componentsInWorkspace = new HashSet<>(components.size() * 4 / 3);
            for (IComponentHandle component : components) {
                componentsInWorkspace.add(component.getItemId());
            }

            // Read access is keyed by item id, so the lookup below does not depend on the order of
            // the fetched components.
            Map<UUID, Boolean> readAccess = new HashMap<>();

            com.ibm.team.scm.common.internal.Component[] comps = rtc.fetchLatest(removedComponents).toArray(
                    new com.ibm.team.scm.common.internal.Component[removedComponents.size()]);
            final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
            boolean[] reads = validator.validateManagedItems(comps);
            for (int i = 0; i < reads.length; i++) {
                readAccess.put(comps[i].getItemId(), reads[i]);
            }

            List<PastComponent> result = new ArrayList<>(removedComponents.size());
            for (IComponentHandle component : removedComponents) {
                // A component is skipped when the caller cannot read it, or when it was removed
                // but is back in the workspace now.
                if (!readAccess.get(component.getItemId()) || componentsInWorkspace.contains(component.getItemId())) {
                    continue;
                }
                HistoricEntry he = componentMap.get(component.getItemId());
                PastComponent pc = ScmDtoFactory.eINSTANCE.createPastComponent();
                pc.setComponent(component);
                // Indexes count from zero, so a latest removal at index 4 means 5 bases in
                // history.
                pc.setNumBasesInHistory(he.getIndex() + 1L);
                result.add(pc);

            }
            return result.toArray(new PastComponent[result.size()]);

        }
        return new PastComponent[0];
    }

    @Override
    public HistoricBasis[] getComponentHistory(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle, long start, long max, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);

        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, new IComponentHandle[] { componentHandle });
        // A single call returns at most 512 entries.
        if (max > 512L) {
            max = 512L;
        }
        // The history iterator is asked to start one past the caller's start, so start 0 begins
        // the scan at 1.
        start++;

        List<HistoricEntry> history = new ArrayList<>();
        List<String> graphNodeIds = new ArrayList<>();

        Merger.ScmIterator<HistoricEntry> historicEntryIterator = rtc.getScmMediator().getHistoricBasisIterator(workspaceHandle.getItemId(), componentHandle.getItemId(), start,
                IScmDataMediator.Direction.ASCENDING, true);
        try {
            int iterationMax = (int) max;
            // At most max entries are read. The argument passed to the iterator is the number
            // still wanted.
            while (iterationMax > 0 && historicEntryIterator.hasNext(iterationMax)) {
                HistoricEntry entry = historicEntryIterator.next(iterationMax--);
                history.add(entry);
                graphNodeIds.add(entry.getGraphNodeId());
            }
        } finally {
            historicEntryIterator.close();
        }
        ComponentEntry ce = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, componentHandle, rtc);
        if (ce != null) {
            graphNodeIds.add(ce.getHistoryGraphNode());
        }

        // It stays -1 when the component is still in the workspace or has no removal entry, so no
        // entry is flagged as the latest removal.
        long latestRemovedIdx = -1;
        if (ce == null) {
            Merger.ScmIterator<HistoricEntry> removedComponentsIterator = rtc.getScmMediator().getRemovedComponentsIterator(workspaceHandle.getItemId());
            try {
                // The first removal entry found for this component is taken as its latest removal.
                while (removedComponentsIterator.hasNext(1)) {
                    HistoricEntry entry = removedComponentsIterator.next(1);
                    if (componentHandle.getItemId().equals(entry.getComponentId())) {
                        latestRemovedIdx = entry.getIndex();
                        break;
                    }
                }
            } finally {
                removedComponentsIterator.close();
            }
        }

        HashMap<String, HistoryGraphNode> graphMap = new HashMap<>();
        List<HistoryGraphNode> graphNodes = rtc.fetchHistoryGraphNode(graphNodeIds);
        for (HistoryGraphNode node : graphNodes) {
            // Ids with no stored graph node come back as null and are left out of the map.
            if (node != null) {
                graphMap.put(node.getHashIdentifier(), node);
            }
        }

        List<HistoricBasis> result = new ArrayList<>();
        for (HistoricEntry entry : history) {
            // A removal entry has no baseline, and it takes a fixed item id instead of a graph
            // node id.
            boolean removed = entry.getOperation().equals(HistoricEntry.OperationKind.REMOVE_COMPONENT);
            IBaselineHandle baseline = removed ? null : (IBaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(entry.getBasisId(), null);
            UUID itemId = removed ? UUID.valueOf("_g7eGEJZ8EeKb2qEq7KiRlw                    ") : graphMap.get(entry.getGraphNodeId()).getId();
            HistoricBasis hb = ScmFactory.eINSTANCE.createHistoricBasis();
            hb.setItemId(itemId);
            hb.setWorkspace(workspaceHandle);
            hb.setComponent(componentHandle);
            hb.setBasis(baseline);
            hb.setDeliveredBy((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(entry.getContributorId(), null));
            hb.setDeliveryDate(new Timestamp(entry.getDate()));
            hb.setIndex(entry.getIndex());
            hb.setReplace(entry.getOperation().equals(HistoricEntry.OperationKind.REPLACE_COMPONENT));
            // Only the removal whose index matches the latest one found above is flagged.
            hb.setLatestRemoved(removed && entry.getIndex() == latestRemovedIdx);
            result.add(hb);
        }
        return result.toArray(new HistoricBasis[result.size()]);
    }

    @Override
    public BaselinesInHistoryResult getBaselinesInHistory(ServiceHistoryProvider historyProvider, int max, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        validateSyncTimes(syncTimes);

        if (max > 512) {
            max = 512;
        }

        BaselinesInHistoryResult result = ScmDtoFactory.eINSTANCE.createBaselinesInHistoryResult();
        // Finished starts out true and is cleared only where the cap is hit with more baselines
        // possibly left.
        result.setFinished(true);

        final List<BaselineHandle> baselinesResult = new ArrayList<>();
        // The capacity matches the largest batch of node ids looked up at once.
        final List<String> graphNodeIds = new ArrayList<>(512);

        UUID initialBaseline = null;
        if (((HistoryProvider) historyProvider).getBaseline() != null) {
            initialBaseline = ((HistoryProvider) historyProvider).getBaseline().getItemId();
        }
        Merger.ScmIterator<HistoryGraphNode> iterator = rtc.getHistoryGraphNodeIterator(HistoryGraphUtil.getGraphNodeId(historyProvider, rtc));
        try {
            while (iterator.hasNext(2048)) {
                HistoryGraphNode node = iterator.next(2048);

                // With an initial baseline, only the first graph node is searched for it, and only
                // the baselines listed after it in that node are returned. The field is cleared
                // afterwards, so every later node goes through the batched path below. If the
                // first node does not contain it, that node contributes nothing.
                if (initialBaseline != null) {
                    // handle initial baseline
                    List<BaselineHandle> baselines = HistoryGraphUtil.findBaselinesOfGraphNode(node.getHashIdentifier(), rtc);

                    boolean foundInitial = false;
                    for (int i = 0; i < baselines.size(); i++) {
                        BaselineHandle b = baselines.get(i);
                        if (!foundInitial) {
                            foundInitial = b.getItemId().equals(initialBaseline);
                        } else {
                            // value was found in last loop, which means we wanted items after this one
                            baselinesResult.add(b);
                            if (baselinesResult.size() == max) {
                                // The result is finished only when the cap landed on this node's
                                // last baseline and the iterator has no further nodes.
                                result.setFinished(i + 1 == baselines.size() && !iterator.hasNext(2048));
                                break;
                            }
                        }
                    }
                    initialBaseline = null;
                    if (baselinesResult.size() == max) {
                        break;
                    }
                } else {
                    graphNodeIds.add(node.getHashIdentifier());
                    // Node ids are batched up to 512 so their baselines are looked up in one call.
                    // A short batch is looked up as soon as the iterator runs dry.
                    if (iterator.hasNext(2048) && graphNodeIds.size() != 512) {
                        continue; // don't fetch yet. Do however fetch if there are no more nodes in the database
                    }

                    Map<String, List<BaselineHandle>> baselines = HistoryGraphUtil.findBaselinesOfGraphNodes(graphNodeIds, rtc);

                    for (int i = 0; i < graphNodeIds.size(); i++) {
                        List<BaselineHandle> b = baselines.get(graphNodeIds.get(i));
                        if (b != null) {
                            // The cap is reached inside this node, so take exactly what is still
                            // missing. For example, with 510 collected, max 512 and 5 baselines
                            // here, 2 are taken and 3 remain, so the result is not finished.
                            if (baselinesResult.size() + b.size() >= max) {
                                List<BaselineHandle> toReturn = b.subList(0, max - baselinesResult.size());
                                baselinesResult.addAll(toReturn);
                                int numRemaining = b.size() - toReturn.size();
                                // Nodes still left in this batch count as "more" even though they
                                // may hold no baselines, so finished can be false when nothing
                                // further would be returned.
                                boolean haveMore = iterator.hasNext(2048) || (i + 1 < graphNodeIds.size());
                                result.setFinished(!haveMore && numRemaining == 0);
                                break;
                            }
                            baselinesResult.addAll(b);
                        }
                    }

                    graphNodeIds.clear();
                }
            }
        } finally {
            iterator.close();
        }

        result.getBaselines().addAll(baselinesResult);
        return result;
    }

    @Override
    public MergedBaselineResult getMergedBaselineHistory(IWorkspaceHandle workspace, IComponentHandle component, MergedBaselinePositionMarker position, int max,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);

        return getMergedBaselineHist(workspace, component, position, max, monitor);
    }

    private MergedBaselineResult getMergedBaselineHist(IWorkspaceHandle workspace, IComponentHandle component, MergedBaselinePositionMarker position, int max,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException, StaleDataException {
        GetMergedBaselineHistoryOperation operation = new GetMergedBaselineHistoryOperation(workspace, component, position, max, rtc);
        return (MergedBaselineResult) operation.run(monitor);
    }

    @Override
    public IChangeSetLinkSummary[] getChangeSetLinkSummaries(IChangeSetHandle[] changeSets, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        validateSyncTimes(syncTimes);
        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        validator.checkReadAccess(changeSets);

        return ChangeSetLinkUtils.getLinkSummaries(rtc, changeSets);
    }

    @Override
    public CreateLinksResult createLinks(String linkTypeId, IWorkspaceHandle workspace, IChangeSetHandle changeSet, String[] resourceUris, String[] comments, String[] extraInfos,
            String[] contentTypes, boolean doBacklink, boolean force, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        validator.checkReadAccess(new IChangeSetHandle[] { changeSet });

        CreateLinksResult result = ScmDtoFactory.eINSTANCE.createCreateLinksResult();
        ILink[] links = ChangeSetLinkUtils.createLinks(rtc, linkTypeId, workspace, changeSet, resourceUris, comments, extraInfos, contentTypes);
        result.getLinksAdded().addAll(Arrays.asList(links));
        result.setBacklinksAdded(false);

        return result;
    }

    @Override
    public void deleteLinks(ILink[] links, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        ChangeSetLinkUtils.deleteLinks(rtc, links);
    }

    @Override
    public IUpdateReport compareBaselineConfigurations(IBaselineHandle[] sourceBaselines, IBaselineHandle[] targetBaselines, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);

        // Both sides are checked before any comparison work starts.
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(sourceBaselines);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(targetBaselines);

        ScmServiceOperation op = new CompareBaselineConfigsOperation(sourceBaselines, targetBaselines, rtc);
        return (IUpdateReport) op.run(monitor);
    }

    @Override
    public WorkspaceRefreshResult[] refreshWorkspaces(WorkspaceRefreshParameter[] parameterArray, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        WorkspaceRefreshResult[] result = new WorkspaceRefreshResult[parameterArray.length];
        for (int i = 0; i < parameterArray.length; i++) {
            try {
                ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(parameterArray[i].getWorkspace(), new IComponentHandle[0]);
                WorkspaceRefreshResult refresh = WorkspaceUtils.refresh(parameterArray[i].getWorkspace(), parameterArray[i], null, true, rtc);
                result[i] = refresh;
            } catch (ItemNotFoundException inf) {
                Object data = inf.getData();
                // Only a missing workspace of this very parameter propagates unchanged. Any other
                // missing item is reported as an atomicity failure.
                if (data instanceof IItemHandle && parameterArray[i].getWorkspace().sameItemId((IItemHandle) data)) {
                    // workspace deleted
                    throw inf;
                }
                throw new ScmAtomicityException(inf);
            }
            // Cancellation is checked after each workspace has been refreshed, never in the middle
            // of a refresh.
            rtc.checkCancelled(monitor);
        }
        return result;
    }

    /**
     * Locks all components for the specified changesets, and the suspended set of the logged in contributor if any of
     * the changesets is suspended. Afterwards the changesets are removed from the cache of rtc.
     *
     * @param rtc
     *            the transactional context use for the operation
     * @param ws
     *            the workspace to lock, if any ({@code null} for none). If a workspace is specified it must not be modified outside this method.
     * @param lockActiveChangeSets
     *            if the active changesets are also to be locked.
     * @param changeSets
     *            the changesets to lock
     * @return the list of componentHandles that are locked by the current session
     * @throws TeamRepositoryException
     *             in case of an error.
     */
    public static List<IComponentHandle> lockComponentsForChangeSetsAndSuspendedSetIfNecessary(ScmTransactionContext rtc, IWorkspaceHandle ws, boolean lockActiveChangeSets,
            IChangeSetHandle... changeSets) throws TeamRepositoryException {
        List<IChangeSetHandle> items = Arrays.asList(changeSets);
        Map<UUID, IComponentHandle> components = new HashMap<>();
        List<IChangeSetHandle> activeToLock = new ArrayList<>();
        boolean lockSuspended = false;
        // get the item ids of the change sets that we are changing for later.
        Set<UUID> csIds = ConfigUtil.getItemIds(Arrays.asList(changeSets));
        // now all suspended ones
        Set<UUID> suspendedChangeSets = SuspendUtils.getSuspendedChangeSets(rtc.getLoggedInContributor(), rtc).keySet();

        // lock the suspended set only if one of the change sets is suspended
        if (csIds.removeAll(suspendedChangeSets)) {
            lockSuspended = true;
        }

        int left = items.size();
        // The handles are fetched in slices of 2048. For example, 5000 handles are fetched as
        // 2048, 2048 and 904, and the loop ends once left reaches 0.
        for (int i = 0; left > 0; i++) {
            int from = i * 2048;
            int size = Math.min(2048, left);
            List<com.ibm.team.repository.common.model.Item> fetched = rtc.fetchLatest(items.subList(from, from + size));
            for (com.ibm.team.repository.common.model.Item item : fetched) {
                if (item instanceof IChangeSetHandle) {
                    IChangeSet c = (IChangeSet) item;
                    if (lockActiveChangeSets && c.isActive()) { // only lock active ones
                        activeToLock.add(c);
                    }
                    // The map is keyed by component id, so a component shared by many change sets
                    // is locked and returned only once.
                    components.put(c.getComponent().getItemId(), c.getComponent());
                } else {
                    IBaseline b = (IBaseline) item;
                    components.put(b.getComponent().getItemId(), b.getComponent());
                }
            }
            left -= size;
        }
        Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = new HashMap<>();
        if (ws != null) {
            // Component locks apply only within the given workspace. With no workspace, only
            // change sets and the suspended set are locked.
            toLock.put(ws, components.values());
        }
        // An empty active list is passed as null. The suspended set of the logged-in contributor
        // is locked only when lockSuspended is set.
        rtc.lock(null, toLock, null, activeToLock.isEmpty() ? null : activeToLock, null, null,
                lockSuspended ? Collections.singletonList(rtc.getLoggedInContributor()) : Collections.<IContributorHandle> emptyList());
        // Now flush the caches for the changeSets, so that Updates will be retrieved from the DB again.
        for (Iterator<IChangeSetHandle> it = items.iterator(); it.hasNext();) {
            IItemHandle h = it.next();
            rtc.removeFromCache(h);
        }
        // The values are copied, so callers get a list that is independent of the map.
        return new ArrayList<>(components.values());
    }

    /**
     * Unlike the static variant, this method always locks the suspended set of the logged-in
     * contributor, whether or not any change set is suspended.
     */
    private List<IComponentHandle> lockComponentsForChangeSetsAndSuspendedSet(IWorkspaceHandle ws, IChangeSetHandle[] changeSets, boolean lockActiveChangeSets) throws TeamRepositoryException {
        List<IChangeSetHandle> items = Arrays.asList(changeSets);
        Map<UUID, IComponentHandle> components = new HashMap<>();
        List<IChangeSetHandle> activeToLock = new ArrayList<>();
        int left = items.size();
        for (int i = 0; left > 0; i++) {
            int from = i * 2048;
            int size = Math.min(2048, left);
            List<com.ibm.team.repository.common.model.Item> fetched = rtc.fetchLatest(items.subList(from, from + size));
            for (com.ibm.team.repository.common.model.Item item : fetched) {
                if (item instanceof IChangeSetHandle) {
                    IChangeSet c = (IChangeSet) item;
                    if (lockActiveChangeSets && c.isActive()) { // only lock active ones
                        activeToLock.add(c);
                    }
                    components.put(c.getComponent().getItemId(), c.getComponent());
                } else {
                    IBaseline b = (IBaseline) item;
                    components.put(b.getComponent().getItemId(), b.getComponent());
                }
            }
            left -= size;
        }
        Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = new HashMap<>();
        if (ws != null) {
            toLock.put(ws, components.values());
        }
        // lock the suspended set of the logged in contributor
        rtc.lock(null, toLock, null, activeToLock.isEmpty() ? null : activeToLock, null, null, Collections.singletonList(rtc.getLoggedInContributor()));
        // Now flush the caches for the changeSets, so that Updates will be retrieved from the DB again.
        for (Iterator<IChangeSetHandle> it = items.iterator(); it.hasNext();) {
            IItemHandle h = it.next();
            rtc.removeFromCache(h);
        }
        return new ArrayList<>(components.values());
    }

    /**
     * This has no baselines of its own, so the shared empty array is passed.
     */
    private List<IComponentHandle> lockComponentsForChangesets(IWorkspaceHandle ws, boolean lockActiveChangeSets, IChangeSetHandle... changeSets) throws TeamRepositoryException {
        return lockComponentsForChangesetsBaselines(ws, null, lockActiveChangeSets, changeSets, EMPTY_BASELINES);
    }

	/**
	 * Request locks and load components for the provided change sets and baselines. After this
	 * the cache contains up-to-date versions of the provided change sets and the components.
	 * Note that caller must make sure that the change sets and the baselines passed as arguments
	 * do not get updated to stay constant. If change sets or baselines could change then you
	 * would need to reload them from the cache.
	 * 
	 * @param ws Target workspace. Error if null.
	 * @param lockActiveChangeSets true if active change sets should be locked. Otherwise lock neither active nor inactive changes 
	 * @param changeSets Array of change sets to lock. Error if null.
	 * @param baselines Array of baselines to lock. Error if null.
	 * @return List of components of the provided change sets and baselines.
	 * @throws TeamRepositoryException Thrown if failed anything or otherwise erroneous situation has happened.
	 */
	private List<IComponentHandle> lockComponentsForChangesetsAndBaselines(IWorkspaceHandle ws, boolean lockActiveChangeSets,
			IChangeSetHandle[] changeSets, IBaselineHandle... baselines) throws TeamRepositoryException {
		// A null source workspace means only the target workspace is locked.
		return lockComponentsForChangesetsBaselines(ws, null, lockActiveChangeSets, changeSets, baselines);
	}

	/**
	 * Request locks and load components for the provided change sets and baselines. After this
	 * the cache contains up-to-date versions of the provided change sets and the components.
	 * Note that caller must make sure that the change sets and the baselines passed as arguments
	 * do not get updated to stay constant. If change sets or baselines could change then you
	 * would need to reload them from the cache.
	 * 
	 * @param ws Target workspace. Error if null.
	 * @param optionalSourceWorkspace Optional source workspace from which items are copied.
	 * @param lockActiveChangeSets true if active change sets should be locked. Otherwise lock neither active nor inactive changes 
	 * @param changeSets Array of change sets to lock. Error if null.
	 * @param baselines Array of baselines to lock. Error if null.
	 * @return List of components of the provided change sets and baselines.
	 * @throws TeamRepositoryException Thrown if failed anything or otherwise erroneous situation has happened.
	 */
	private List<IComponentHandle> lockComponentsForChangesetsBaselines(IWorkspaceHandle ws, IWorkspaceHandle optionalSourceWorkspace,
			boolean lockActiveChangeSets, IChangeSetHandle[] changeSets, IBaselineHandle... baselines)
				throws TeamRepositoryException {
		return lockComponentsForChangesetsBaselines(rtc, ws, optionalSourceWorkspace, lockActiveChangeSets, changeSets, baselines);
	}
	
	/**
	 * Request locks and load components for the provided change sets and baselines. After this
	 * the cache contains up-to-date versions of the provided change sets and the components.
	 * Note that caller must make sure that the change sets and the baselines passed as arguments
	 * do not get updated to stay constant. If change sets or baselines could change then you
	 * would need to reload them from the cache.
	 * 
	 * @param rtc context for server side operation
	 * @param ws Target workspace. Error if null.
	 * @param optionalSourceWorkspace Optional source workspace from which items are copied.
	 * @param lockActiveChangeSets true if active change sets should be locked. Otherwise lock neither active nor inactive changes 
	 * @param changeSets Array of change sets to lock. Error if null.
	 * @param baselines Array of baselines to lock. Error if null.
	 * @return List of components of the provided change sets and baselines.
	 * @throws TeamRepositoryException Thrown if failed anything or otherwise erroneous situation has happened.
	 */
	public static List<IComponentHandle> lockComponentsForChangesetsBaselines(ScmTransactionContext rtc, IWorkspaceHandle ws, IWorkspaceHandle optionalSourceWorkspace,
			boolean lockActiveChangeSets, IChangeSetHandle[] changeSets, IBaselineHandle... baselines)
				throws TeamRepositoryException {
        
		// Null arguments are rejected before any fetch or lock happens.
		if (ws == null) throw new TeamRepositoryException(new IllegalArgumentException());
        if (changeSets == null) throw new TeamRepositoryException(new IllegalArgumentException());
		if (baselines == null) throw new TeamRepositoryException(new IllegalArgumentException());
		
		// the lists and arrays are copied to prevent getting modified during our processing
		List<IItemHandle> items = new ArrayList<IItemHandle>(changeSets.length + baselines.length);
		items.addAll(Arrays.asList(changeSets));
		items.addAll(Arrays.asList(baselines));
		
		// collect the different components
		Map<UUID, IComponentHandle> components = new HashMap<UUID, IComponentHandle>();
		List<IChangeSetHandle> csToLock = null;

		// fetch in batches of 2048 items
        int left = items.size();
        int i = 0;
        while (left > 0) {
			// Fetches at most 2048 items per call. For example, 5000 items give the sublists
			// 0-2047, 2048-4095 and 4096-4999, the last of size 904. Empty inputs skip the loop,
			// so lock still runs, with no components.
			int from = i * 2048;
        	int size = Math.min(2048, left);
        	List<Item> fetched = rtc.fetchLatest(items.subList(from, from+size));
			for (Item item : fetched) {
        		// Anything fetched that is not a change set is cast to IBaseline, so the inputs
        		// must be only change sets or baselines. Components are keyed by item id, so ten
        		// change sets in one component yield one entry.
        		if (item instanceof IChangeSetHandle) {
        			IChangeSet c = (IChangeSet) item;
        			components.put(c.getComponent().getItemId(), c.getComponent());
        			// csToLock stays null when locking is off or no active change set was found,
        			// and null is what lock then receives.
        			if (lockActiveChangeSets && c.isActive()) {
            			if (csToLock == null) {
            				csToLock = new ArrayList<IChangeSetHandle>();
            			}
            			csToLock.add(c);
            		}
        		} else {
        			IBaseline b = (IBaseline) item;
        			components.put(b.getComponent().getItemId(), b.getComponent());
        		}
        	}
        	left -= size;
       		i++;
        }
        
		Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock = new HashMap<IWorkspaceHandle, Collection<IComponentHandle>>();
        toLock.put(ws, components.values());
		if (optionalSourceWorkspace != null) {
        	// The source workspace is locked on the same components as the target.
        	toLock.put(optionalSourceWorkspace, components.values());
		}
        rtc.lock(null, toLock, null, csToLock, null, null);
        
        // remove supplied items from the cache
        for (IItemHandle h : items) {
        	// Evicts the copies fetched above, which were read before the locks were taken.
        	rtc.removeFromCache(h);
        }

        return new ArrayList<IComponentHandle>(components.values());
    }

    public IComponentHandle[] getComponentsContainingVersionable(IWorkspaceHandle workspaceHandle, IVersionableHandle versionableItemHandle,
    	ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        validateSyncTimes(syncTimes);

		// An empty component array checks read access to the workspace only. Components the caller
		// cannot read are skipped below rather than reported as errors.
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, new IComponentHandle[] {});

		List<IComponentHandle> result = new ArrayList<IComponentHandle>();
		// The workspace, and below each component entry that is read, become time dependencies of
		// this result.
		rtc.addWorkspaceTimeDependency(rtc.fetchLatest(workspaceHandle));
		List<ComponentEntryHandle> entryHandles = new ArrayList<ComponentEntryHandle>(WorkspaceUtils.findComponentEntriesForWorkspace(workspaceHandle, rtc));
		List<ComponentEntry> entries = rtc.fetchLatest(entryHandles);

		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		for (ComponentEntry entry: entries) {
			if (!validator.validateManagedItems(new IManagedItem[] {rtc.fetchLatest(entry.getComponent())})[0]) {
				continue;
			}
			rtc.addChangeHistoryTimeDependency(entry);
			ConfigurationHandle configHandle = rtc.getConfigForComponentEntry(entry);
        	Map stateSelections = internalRetrieveStateSelectionsForItems(
        		configHandle, Collections.singletonList(versionableItemHandle), rtc);

        	UUID itemId = versionableItemHandle.getItemId();
        	StateSelection sel = (StateSelection) stateSelections.get(itemId);			
			// A component counts only when the versionable has a selected state in that
			// component's configuration.
			if (sel != null && sel.getState() != null) {
				result.add(entry.getComponent());
			}
		}
		
		return result.toArray(new IComponentHandle[result.size()]);
    }

	public IRepositoryProgressMonitor saveProgress(IRepositoryProgressMonitor monitor)
		throws TeamRepositoryException {
		
		RepositoryProgressMonitor progressMonitor = null;
        try {
            RepositoryProgressMonitor oldMonitor = (RepositoryProgressMonitor) rtc.repositoryItemService().fetchItem(monitor, IRepositoryItemService.COMPLETE);
			
			RepositoryProgressMonitor newMonitor = ScmFactory.eINSTANCE.createRepositoryProgressMonitor();
            newMonitor.setWorkingCopy(true);
            newMonitor.setItemId(monitor.getItemId());
            // Chains the new state to the stored one. The created time is carried over, so it
            // keeps the value from the first save.
            newMonitor.setPredecessor(oldMonitor.getStateId());
            
            // Cancellation sticks. A caller that has cancelled keeps the stored message. A caller
            // that has not cancelled sets its own message but keeps the stored cancelled flag, so
            // a later save cannot clear an earlier cancel.
            if(monitor.isCancelled()) {
                newMonitor.setCancelled(true);
                newMonitor.setMessage(oldMonitor.getMessage());
            } else {
                newMonitor.setMessage(monitor.getMessage());
                newMonitor.setCancelled(oldMonitor.isCancelled());
            }
            newMonitor.setCreated(oldMonitor.getCreated());

			progressMonitor = newMonitor;
        } catch (ItemNotFoundException e) {
        	// A monitor known to be deleted is not recreated, and the caller gets null.
        	if (rtc.getScmMediator().isProgressMonitorDeleted(monitor)) {
        		return null;
        	}

			// With no stored monitor, a fresh one is built without a predecessor.
			RepositoryProgressMonitor newMonitor = ScmFactory.eINSTANCE.createRepositoryProgressMonitor();
            newMonitor.setWorkingCopy(true);
            newMonitor.setItemId(monitor.getItemId());
            
            if(monitor.isCancelled()) {
                newMonitor.setCancelled(true);
                newMonitor.setMessage(newMonitor.getMessage());
            } else {
                newMonitor.setMessage(monitor.getMessage());
                newMonitor.setCancelled(false);
            }

			progressMonitor = newMonitor;
        }

		return doSaveProgress(progressMonitor);		
	}

    private IRepositoryProgressMonitor doSaveProgress(IRepositoryProgressMonitor monitor)
		throws TeamRepositoryException {
	
        RepositoryProgressMonitor mon = (RepositoryProgressMonitor)monitor;
        // Only a monitor in its initial state gets the application-managed context and the
        // transaction time as its creation time.
        if(mon.isInitialState()) {
            mon.setContextId(IContext.APPLICATION_MANAGED);
            mon.setCreated(rtc.getTransactionTime());
        }
        
        IRepositoryProgressMonitorHandle monitorHandle = (IRepositoryProgressMonitorHandle)rtc.repositoryItemService().saveItemInTxn(monitor);
        
        // Fetches the saved item back, so the caller gets the complete stored state rather than
        // the working copy.
        return (IRepositoryProgressMonitor)rtc.repositoryItemService().fetchItem(monitorHandle, IRepositoryItemService.COMPLETE);
	}

	public IUpdateReport compareWorkspaceConfigurations(IWorkspaceHandle sourceWorkspace, IWorkspaceHandle targetWorkspace,
			IComponentHandle[] componentsToConsider, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		validator.checkReadAccess(sourceWorkspace, new IComponentHandle[] {});
		validator.checkReadAccess(targetWorkspace, new IComponentHandle[] {});
		Workspace local = WorkspaceUtils.retrieve(sourceWorkspace, rtc);
		Workspace remote = WorkspaceUtils.retrieve(targetWorkspace, rtc);
		rtc.addWorkspaceTimeDependency(local);
		rtc.addWorkspaceTimeDependency(remote);
		// Only null selects the comparison of common components. An empty array goes to the
		// per-component operation with an empty list.
		if (componentsToConsider == null) {
			ScmServiceOperation op = new WsCompareCommonCompConfigurationsOperation(sourceWorkspace, targetWorkspace, rtc);
			return (IUpdateReport) op.run(monitor);
		}
		ScmServiceOperation op = new WsCompareCompConfigurationsOperation(sourceWorkspace, targetWorkspace, Arrays.asList(componentsToConsider), rtc);
		return (IUpdateReport) op.run(monitor);
	}

	public IUpdateReport compareBaselineSetConfigurations(IBaselineSetHandle sourceBaselineSet, IBaselineSetHandle targetBaselineSet,
			IComponentHandle[] componentsToConsider, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		validator.checkReadAccess(sourceBaselineSet);
		validator.checkReadAccess(targetBaselineSet);
		// Here both null and an empty array compare the components common to both baseline sets.
		if (componentsToConsider == null || componentsToConsider.length == 0) {
			ScmServiceOperation op = new SnapshotCompareCommonCompConfigurationsOperation(sourceBaselineSet, targetBaselineSet, rtc);
			return (IUpdateReport) op.run(monitor);
		}
		ScmServiceOperation op = new SnapshotCompareCompConfigurationsOperation(sourceBaselineSet, targetBaselineSet, Arrays.asList(componentsToConsider), rtc);
		return (IUpdateReport) op.run(monitor);
	}

	public IComponentHandle[] getComponentsForWorkspace(IWorkspaceHandle workspace, ISynchronizationTimes[] times)
			throws TeamRepositoryException {
		validateSyncTimes(times);
		Workspace local = WorkspaceUtils.retrieve(workspace, rtc);
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(local, new IComponentHandle[] {});
		rtc.addWorkspaceTimeDependency(local);
		List<IComponentHandle> components = new ArrayList<IComponentHandle>(WorkspaceUtils.findComponentsInWorkspace(local, rtc));
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		// Components the caller cannot read are left out instead of failing the call.
		components = validator.filterForReadAccess(components);
        return components.toArray(new IComponentHandle[components.size()]);
	}
	
	public IBaseline[] getMostRecentBaselinesAffecting(IWorkspaceHandle workspace, IComponentHandle component, IFolderHandle[] folders,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        rtc.addWorkspaceTimeDependency(rtc.fetchLatest(workspace));
		ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace, new IComponentHandle[] {component});
        
    	ComponentEntry currentComponentEntry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspace, component, rtc);
    	if (currentComponentEntry == null) {
    		ComponentUtils.throwNotInWorkspaceException(component, rtc);
    		return null;
    	}
    	rtc.addChangeHistoryTimeDependency(currentComponentEntry);
    	
    	IBaselineHandle latestBaseline = currentComponentEntry.getBasis();
    	
    	HistoricEntry currentBasisEntry = rtc.fetchHistoricBasisEntry(currentComponentEntry, currentComponentEntry.getIndex());
    	// if currentBasisEntry is null, then currentComponentEntry is the current basis and the latest index is currentComponentEntry's history index
    	long currentBasisIndex = (currentBasisEntry != null) ? currentBasisEntry.getIndex() : currentComponentEntry.getHistoricEntryIndex();
    	
    	ConfigurationHandle configForChangeHistory = rtc.getConfigForComponentEntry(currentComponentEntry);
    	Map stateSelections = internalRetrieveStateSelectionsForItems(configForChangeHistory, Arrays.asList(folders), rtc);
    	
    	FoldersBaselineMapUtility.cleanupPhantoms(rtc, configForChangeHistory, workspace, component, folders);

    	// keep tracks of the folders whose changesets have potentially changed
    	Map<UUID, FolderLastModifiedInWorkspaceEntry> potentiallyChangedFolders = new HashMap<UUID, FolderLastModifiedInWorkspaceEntry>();
    	// baselines to fetch, by item id
    	Map<UUID, IBaselineHandle> baselinesToFetch = new HashMap<UUID, IBaselineHandle>();
    	// entities in the current component entry's basis history that we need to fetch in order to determine whether a change affected the given folder
    	Set<Long> historicEntriesToFetch = new HashSet<Long>();
    	// get the baseline handles for the entities that we need to fetch
    	Map<Long, IBaselineHandle> indexToHistoricBases = new HashMap<Long, IBaselineHandle>();
    	
    	// Seeded with the current basis, so folders without a tracked entry, and folders that
    	// changed, resolve against it.
    	baselinesToFetch.put(latestBaseline.getItemId(), latestBaseline);
    	    	
    	for (int i = 0; i < folders.length; i++) {
    		IFolderHandle folderHandle = folders[i];
    		UUID itemId = folderHandle.getItemId();
        	StateSelection sel = (StateSelection) stateSelections.get(itemId);			
			// A folder with no state in the current configuration fails the whole call. The
			// message names its path when one can be found; otherwise the unresolved path is
			// logged before throwing.
			if (sel == null || sel.getState() == null) {
				String pathOrNull = ConfigurationUtils.getPathOrNull(configForChangeHistory, folderHandle, rtc);
				if (pathOrNull != null) {
					throw new ItemNotFoundException(NLS.bind(Messages.getString("ScmServiceInternal.14"), pathOrNull, new Object[0])); //$NON-NLS-1$
				}
				ItemNotFoundException tre = new ItemNotFoundException(Messages.getString("ScmServiceInternal.31"), folderHandle); //$NON-NLS-1$
				ConfigurationUtils.logUnknownPath(tre, configForChangeHistory, folderHandle, rtc);
				throw tre;
			}
    		// fetch the currently associated entry for the folder from the db
    		FolderLastModifiedInWorkspaceEntry entry = FoldersBaselineMapUtility.fetchPreviousBaseline(rtc, workspace, component, folderHandle);
			// With no entry for the folder itself, the parent's entry is used and stored for this
			// folder with the same indices, so later calls find it directly.
			if (entry == null) {
				// try parent folder
				entry = FoldersBaselineMapUtility.fetchParentPreviousBaseline(rtc, ServiceConfigurationProvider.FACTORY.create(configForChangeHistory), this, workspace, component, folderHandle);
				if (entry != null) {
					FoldersBaselineMapUtility.addEntry(rtc, workspace, component, folderHandle, entry.getHistoricBasisIndex(), entry.getLastComparedHistoricBasisIndex());
				}
			}
    		// Still no entry: the current basis index is recorded as both the basis and the
    		// last-compared index, and the answer is the current basis.
    		if (entry == null) {
           	    FoldersBaselineMapUtility.addEntry(rtc, workspace, component, folderHandle, currentBasisIndex, currentBasisIndex);
        	   	baselinesToFetch.put(latestBaseline.getItemId(), latestBaseline);
    		} else {
    			potentiallyChangedFolders.put(itemId, entry);
    			// Every tracked entry queues its basis index, so the later lookups by
    			// getHistoricBasisIndex can find a baseline for it.
    			historicEntriesToFetch.add(entry.getHistoricBasisIndex());
    			// The folder was already compared against the current basis, so no comparison
    			// baseline is needed, only the one at its basis index.
    			if (entry.getHistoricBasisId() == null && entry.getLastComparedHistoricBasisIndex() == currentBasisIndex) {
    				continue;
    			} else if (entry.getHistoricBasisId() != null) {
    				IBaselineHandle bh = (IBaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(entry.getHistoricBasisId(), null);
    				baselinesToFetch.put(entry.getHistoricBasisId(), bh);
    			} else {
    				// Baseline of the last-compared history index. It is kept by index so it is
    				// not looked up again below.
    				HistoricEntry historicEntry = rtc.fetchHistoricEntry(currentComponentEntry, entry.getLastComparedHistoricBasisIndex());
    				IBaselineHandle bh = (IBaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(historicEntry.getBasisId(), null);
    				indexToHistoricBases.put(historicEntry.getIndex(), bh);
    				baselinesToFetch.put(bh.getItemId(), bh);
    			}
    		}
    	}
    	if (historicEntriesToFetch.size() > 0) {
    		// Indexes already resolved are dropped, and the rest are read from the change history
    		// in one call.
    		historicEntriesToFetch.removeAll(indexToHistoricBases.keySet());
    		if (historicEntriesToFetch.size() > 0) {
    			indexToHistoricBases.putAll(ChangeHistoryUtils.getBaselinesFromHistory(currentComponentEntry, historicEntriesToFetch, rtc));
    		}
    		for (IBaselineHandle baselineHandle : indexToHistoricBases.values()) {
    			baselinesToFetch.put(baselineHandle.getItemId(), baselineHandle); 			
    		}
    	}
       	Map<UUID, Baseline> baselineMap = Collections.emptyMap();
    	if (baselinesToFetch.size() > 0) {
        	List<IBaselineHandle> toFetch = new ArrayList<IBaselineHandle>(baselinesToFetch.values());
        	baselinesToFetch.clear();
        	List<Baseline> baselines = rtc.fetchLatest(toFetch);
        	baselineMap = new HashMap<UUID, Baseline>();
        	for (Baseline b : baselines) {
        		baselineMap.put(b.getItemId(), b);
        	}
        }
    	IBaseline[] result = new IBaseline[folders.length];
	   	for (int folderIndex = 0; folderIndex < folders.length; folderIndex++) {
    		IFolderHandle currentFolder = folders[folderIndex];
    		UUID itemId = currentFolder.getItemId();
    		FolderLastModifiedInWorkspaceEntry entry = potentiallyChangedFolders.get(itemId);
    		// Three cases follow: no tracked entry, an entry already compared against the current
    		// basis, and an entry that must be compared again.
    		if (entry == null) {
    			// same basis as the workspace component
    			result[folderIndex] = baselineMap.get(latestBaseline.getItemId());
    		} else if (entry.getHistoricBasisId() == null && entry.getLastComparedHistoricBasisIndex() == currentBasisIndex) {
    			// For example, with an entry basis index of 7 and a current basis index of 9, the
    			// answer is the baseline recorded at history index 7.
    			if (entry.getHistoricBasisIndex() == currentBasisIndex) {
    				result[folderIndex] = baselineMap.get(latestBaseline.getItemId());
    			} else {
    				IBaselineHandle handle = indexToHistoricBases.get(entry.getHistoricBasisIndex());
    				result[folderIndex] = baselineMap.get(handle.getItemId());
    			}
    		} else {
    			UUID baselineId = null;
    			if (entry.getHistoricBasisId() != null) {
    				baselineId = entry.getHistoricBasisId();
    			} else {
    				baselineId = indexToHistoricBases.get(entry.getLastComparedHistoricBasisIndex()).getItemId();
    			}
    			Baseline lastComparedBaseline = baselineMap.get(baselineId);
    			// Compares the folder against the last-compared baseline to decide whether it
    			// changed since that baseline.
    			boolean changed = FoldersBaselineMapUtility.hasFolderChanged(rtc, this, workspace, component, currentComponentEntry, lastComparedBaseline, entry.getFolder(), monitor);
    			if (!changed) {
    				// Unchanged with no basis id: the answer stays the entry's basis, and the
    				// last-compared index moves to the current one, so the next call takes the
    				// short path above. An entry with a basis id is answered from that baseline
    				// and left as it is.
    				if (entry.getHistoricBasisId() == null) {
    					baselineId = indexToHistoricBases.get(entry.getHistoricBasisIndex()).getItemId();
    					result[folderIndex] = baselineMap.get(baselineId);
    					FoldersBaselineMapUtility.updateEntry(rtc, entry, entry.getHistoricBasisIndex(), currentBasisIndex);
    				} else {
	    				result[folderIndex] = lastComparedBaseline;
    				}
    			} else {
    				// Changed: the answer is the current basis, and the entry is reset to the
    				// current index for both values.
    				result[folderIndex] = baselineMap.get(currentComponentEntry.getBasis().getItemId());
    				FoldersBaselineMapUtility.updateEntry(rtc, entry, currentBasisIndex, currentBasisIndex);
    			}
    		}
    	}
    	return result;
	}

    public void initializeMostRecentBaselinesAffecting(IWorkspaceHandle target, IComponentHandle component,
            IBaselineHandle[] baselines, IFolderHandle[] folders, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        // Read access to this component in the target workspace is required before the baseline
        // map is initialized.
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(target, new IComponentHandle[] { component });
        FoldersBaselineMapUtility.initialize(rtc, this, rtc.fetchLatest(target), component, baselines, folders);
    }

    public SiloedWorkspaceOperationDescriptor adviseGapScenario(GapDescription description,
            ISynchronizationTimes[] syncTimes, ServiceHistoryProvider universe, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        return GapUtil.advise(description, rtc);
    }

    public ContributorRefreshResult updateLocks(LockParameter parm, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
        return null;
    }

    public ContributorRefreshResult getContributorState(ContributorRefreshParameter refreshParameter, IRepositoryProgressMonitorHandle createItem)
            throws TeamRepositoryException {
        return ContributorUtils.getContributorState(refreshParameter, rtc);
    }

    public ConfigurationHandle historyGetConfiguration(ChangeHistoryHandle chh) throws TeamRepositoryException {
        // The change history's item id is used to look up the history graph node, and that node's
        // hash selects the configuration.
        HistoryGraphNode hgn = rtc.fetchHistoryGraphNodeById(chh.getItemId());
        return rtc.getConfigForHistoryGraphNode(hgn.getHashIdentifier());
    }

    public ConfigurationHandle getConfiguration(String hash, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        // Cancellation is checked before the lookup, so a cancelled monitor fails without reading
        // anything.
        rtc.checkCancelled(monitor);
        return rtc.getConfigForHistoryGraphNode(hash);
    }

    public ConfigurationHandle getConfigurationForComponentEntry(ComponentEntryHandle handle,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        rtc.checkCancelled(monitor);
        ComponentEntry entry = rtc.fetchLatest(handle);
        return rtc.getConfigForComponentEntry(entry);
    }

    public ComponentEntry[] getComponentEntries(IWorkspaceHandle wh, IRepositoryProgressMonitorHandle repoMonitor)
            throws TeamRepositoryException {
        // Passing no components checks access to the workspace alone; components the caller may
        // not read are filtered out below instead of failing the call.
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(wh, new IComponentHandle[0]);
        // Records a dependency on the workspace's time so the result is tied to the workspace
        // state it was read from.
        rtc.addWorkspaceTimeDependency(rtc.fetchLatest(wh));
        final List<ComponentEntry> result = new ArrayList<ComponentEntry>();
        final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        WorkspaceUtils.forEachWorkspaceComponentEntry(wh, true, rtc, new WorkspaceUtils.IVisitComponentEntry() {
            @Override
            public boolean visit(ComponentEntry wce, Component component) throws TeamRepositoryException {
                // Entries whose component fails the managed-item check are skipped silently. The
                // visitor always returns true so every entry is visited.
                if (validator.validateManagedItem(component)) {
                    rtc.addChangeHistoryTimeDependency(wce);
                    HistoryGraphNode node = rtc.fetchHistoryGraphNode(wce.getHistoryGraphNode());
                    // point the entry's change history at the current history graph node
                    if (!wce.getChangehistory().getItemId().equals(node.getId())) {
                        wce.getChangehistory().setItemId(node.getId());
                    }
                    result.add(wce);
                }
                return true;
            }
        });
        return result.toArray(new ComponentEntry[result.size()]);
    }

    public ComponentOwnerHandle getComponentOwnerRecord(ComponentHandle component) throws TeamRepositoryException {
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(component);
        return ComponentUtils.findOwner(component, rtc);
    }

    public IChangeSetHandle createChangeSetForStream(IWorkspaceHandle workspaceHandle,
            IComponentHandle componentHandle, String changeSetComment, ICommitParameter commitInstruction,
            WorkspaceRefreshParameter currentState, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        List<IComponentHandle> componentFilter = Collections.singletonList(componentHandle);
        // The workspace and component are locked before the refresh parameter is set up and before
        // anything is read from the stream.
        lock(null, Collections.singletonMap(workspaceHandle, componentFilter));
        AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, componentFilter, false, rtc);
        IWorkspace stream = rtc.fetchLatest(workspaceHandle);
        // Only streams are accepted; a repository workspace is rejected here, before any read
        // access check or commit work.
        if (!stream.isStream()) {
            throw new InvalidWorkspaceOperationException(Messages.getString("ScmServiceInternal.19")); //$NON-NLS-1$
        }
        ComponentEntry entry = WorkspaceUtils.findComponentEntryForComponentInWorkspace(stream, componentHandle, rtc);
        if (entry == null) {
            ComponentUtils.throwNotInWorkspaceException(componentHandle, rtc);
        }
        ReadAccessUtils.getFactory().getValidator(rtc)
                .checkReadAccess(workspaceHandle, new IComponentHandle[] { componentHandle });
        CommitParameter instruction = (CommitParameter) commitInstruction;
        List<IVersionableHandle> toCheck = new ArrayList<IVersionableHandle>();
        toCheck.addAll(instruction.getItemsToDelete());
        toCheck.addAll(instruction.getItemsToSaveVersionables());
        toCheck.addAll(instruction.getItemsToMarkAsMerged());
        // This check runs before the reverts and subtree deletes are added to toCheck, so only
        // deletes, saves and mark-as-merged items are tested for hierarchical component changes;
        // moving it below changes what is rejected.
        assertNoHierarchicalComponentsChange(workspaceHandle, componentHandle, toCheck);
        toCheck.addAll(instruction.getItemsToRevert());
        List deleteSubtree = instruction.getFoldersToDeleteSubtree();
        toCheck.addAll(deleteSubtree);
        ConfigurationHandle config = rtc.getConfigForComponentEntry(entry);
        Map<UUID, StateSelection> selections = rtc.retrieveStateSelections(config, toCheck, null, 2);
        // Deleting a folder subtree touches every descendant, so the descendants' selections are
        // merged in and their locks are checked too, not just the folder's.
        if (!deleteSubtree.isEmpty()) {
            selections.putAll(rtc.retrieveStateSelectionsForItemsAndDescendants(config, deleteSubtree));
        }
        // before we create the change set, validate all locks after retrieving the selections:
        UUID currentContributor = rtc.getLoggedInContributorHandle().getItemId();
        // Lock rule per item: an item with a state must be locked by the caller. An item with no
        // state passes if it is unlocked or locked by the caller. Any failure aborts before a
        // change set is created.
        for (StateSelection ss : selections.values()) {
            UUID state = ss.getState();
            UUID lockedBy = ss.getLockedBy();
            if (state != null) {
                // make sure the item is locked by us
                if (!currentContributor.equals(lockedBy)) {
                    String pathOrNull = ConfigurationUtils.getPathOrNull(config, ss.getItem(), rtc);
                    Set<UUID> explicitlyReferenced = ConfigUtil.getItemIds(toCheck);
                    // Items the caller named get the not-locked message. Items reached only as
                    // descendants of a deleted folder get a different message, so the user can
                    // tell which one blocked the commit.
                    if (explicitlyReferenced.contains(ss.getItem().getItemId())) {
                        throwItemNotLocked(pathOrNull, config, ss.getItem());
                    } else {
                        // Implicitly added as a descendant of a deleted folder
                        if (pathOrNull != null) {
                            throw new TeamRepositoryException(NLS.bind(
                                    Messages.getString("ScmServiceInternal.21"), pathOrNull)); //$NON-NLS-1$
                        }
                        // Enrich log but leave message unchanged
                        TeamRepositoryException tre = new TeamRepositoryException(Messages
                                .getString("ScmServiceInternal.29")); //$NON-NLS-1$
                        // The exception is logged with item details first; the message shown to
                        // the user stays generic.
                        ConfigurationUtils.logUnknownPath(tre, config, ss.getItem(), rtc);
                        throw tre;
                    }
                }
            } else if (lockedBy != null) {
                // make sure the item is not locked by anyone else
                if (!currentContributor.equals(lockedBy)) {
                    String pathOrNull = ConfigurationUtils.getPathOrNull(config, ss.getItem(), rtc);
                    throwItemNotLocked(pathOrNull, config, ss.getItem());
                }
            }
        }
        CreateChangeSetOperation createOperation = new CreateChangeSetOperation(workspaceHandle, componentHandle,
                changeSetComment, false, HistoricEntry.OperationKind.CREATE_CHANGE_SET_STREAM, rtc);
        WorkspaceItemResult workspaceItemResult = (WorkspaceItemResult) createOperation.run(monitor);
        ChangeSet cs = (ChangeSet) workspaceItemResult.getItem();
        // The commit writes into the change set just created, not into whatever target the
        // caller's instruction held.
        commitInstruction.setTargetChangeSet(cs);
        CommitOperation commit = new CommitOperation(workspaceHandle,
                new ICommitParameter[] { commitInstruction }, rtc);
        commit.run(monitor);
        // close the new change set:
        CloseChangeSetsOperation closeOp = new CloseChangeSetsOperation(workspaceHandle,
                Collections.singletonList(cs), rtc, true, true, HistoricEntry.OperationKind.CREATE_CHANGE_SET_STREAM);
        closeOp.run(monitor);
        // discard the change set from the stream again:
        DiscardImpl.internalDiscardComponentChangeSets(workspaceHandle, false, Collections.singletonList(rtc
                .fetchLatest(cs)), ScmDtoFactory.eINSTANCE.createUpdateReport(), HistoricEntry.OperationKind.DISCARD, rtc);
        // The returned handle names a change set that has been committed, closed and then
        // discarded, so the stream no longer holds it.
        return (IChangeSetHandle) cs.getItemHandle();
    }

    /**
     * Always throws. When the path is known it goes into the message; otherwise a generic message
     * is used and the unknown path is logged against the exception.
     */
    private void throwItemNotLocked(String pathOrNull, ConfigurationHandle config,
            IVersionableHandle iVersionableHandle) throws TeamRepositoryException {
        if (pathOrNull != null) {
            throw new TeamRepositoryException(NLS.bind(Messages.getString("ScmServiceInternal.20"), pathOrNull)); //$NON-NLS-1$
        } else {
            TeamRepositoryException tre = new TeamRepositoryException(Messages.getString("ScmServiceInternal.28")); //$NON-NLS-1$
            ConfigurationUtils.logUnknownPath(tre, config, iVersionableHandle, rtc);
            throw tre;
        }
    }

    public TransferChangeSetsResult transferChangesFromRemoteRepository(IChangeSetHandle[] sourceChangeSets,
            RemoteRepoDescriptor remoteDescriptor, ContributorRefreshParameter currentState,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        lockComponentsForChangeSetsAndSuspendedSet(null, new IChangeSetHandle[0], true);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(sourceChangeSets);
        TransferChangeSetsResult result = ScmDtoFactory.eINSTANCE.createTransferChangeSetsResult();
        boolean incrementedTimeAlready = false;
        // Active change sets are copied, and the copy (not the source) is recorded as suspended.
        // Inactive ones are returned as they are. An empty array yields a result with only
        // contributor info.
        for (IChangeSetHandle csh : sourceChangeSets) {
            ChangeSet cs = rtc.fetchLatest(csh);
            // Active change sets are cloned and recorded as suspended
            if (cs.isActive()) {
                cs = ChangeSetUtils.cloneActiveChangeSet(cs, rtc);
                ClonedChangeSet cloned = ScmDtoFactory.eINSTANCE.createClonedChangeSet();
                cloned.setSourceChangeSetHandle(csh);
                cloned.setTargetChangeSet(cs);
                result.getClonedChangeSets().add(cloned);
                IChangeSetHandle newCsHandle = (IChangeSetHandle) cs.getItemHandle();
                SuspendUtils.createSuspendedRecord(newCsHandle, rtc);
                // The suspended time is bumped at most once per call, however many active change
                // sets are cloned. For example, three active sets give three suspended records and
                // one increment.
                if (!incrementedTimeAlready) {
                    SuspendUtils.incrementSuspendedTime(rtc);
                    incrementedTimeAlready = true;
                }
            } else {
                // Otherwise, put in change set list to replicate in new context
                result.getReplicatedChangeSets().add(cs);
            }
        }
        ContributorRefreshResult contributorState = ContributorUtils.getContributorState(currentState, rtc);
        result.setContributorInfo(contributorState);
        return result;
    }

    public IBaselineSet cloneBaselineSetFromRemoteRepository(IBaselineSetHandle sourceBaselineSet,
            IWorkspaceHandle owningWorkspace, RemoteRepoDescriptor remoteDescriptor,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        BaselineSet baselineSet;
        IBaselineSet sourceBaseline = rtc.fetchLatest(sourceBaselineSet);
        // A new baseline set is built in this repository. Creator and creation date come from the
        // current user and transaction, not from the source; name, comment and baselines are
        // copied.
        baselineSet = ScmFactory.eINSTANCE.createBaselineSet();
        rtc.initAndAddNewItem(baselineSet);
        baselineSet.setCreator(rtc.getLoggedInContributorHandle());
        baselineSet.setCreationDate(rtc.getTransactionTime());
        baselineSet.setRealName(sourceBaseline.getName());
        baselineSet.setComment(sourceBaseline.getComment());
        baselineSet.setOwner(owningWorkspace);
        // Only the baseline references are copied; the baselines themselves are not duplicated.
        baselineSet.getBaselines().addAll(sourceBaseline.getBaselines());
        // The new set is registered with the owning workspace after it is fully populated.
        BaselineUtils.addBaselineSet(owningWorkspace, baselineSet, rtc);
        return baselineSet;
    }

    public IAcceptCombinedUpdateReport prepareAcceptCombinedUpdateReport(IWorkspaceHandle localHandle,
            IWorkspaceHandle remoteHandle, RemoteRepoDescriptor remoteRepoDescriptor, int flags,
            IComponentHandle[] componentFilter, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // Sync times are validated before any workspace data is built, so bad input fails before
        // there is anything to dispose.
        validateSyncTimes(syncTimes);
        // An empty component filter turns filtering off rather than matching nothing.
        ComponentFilter filter = new ComponentFilter(componentFilter, componentFilter.length > 0);
        LocalWorkspaceData data = new LocalWorkspaceData(0, rtc, localHandle, filter);
        IWorkspaceData remoteData;
        if (remoteRepoDescriptor == null) {
            // Without a remote repository, the remote side is a local workspace.
            remoteData = new LocalWorkspaceData(1, rtc, remoteHandle, filter);
        } else {
            remoteData = new RemoteWorkspaceData(remoteHandle, remoteRepoDescriptor, filter, true, rtc);
        }
        IWorkspace w = rtc.fetchLatest(localHandle);
        boolean isStream = w.isStream();
        // Workspaces always get an update report. Streams get one only when bit 0x40 is set in
        // flags; for example, flags 0x41 includes it and 0x01 does not.
        boolean includeUpdateReport = !isStream || (flags & 0x40) != 0;
        // Both sides are disposed even when the comparison throws.
        try {
            return HistoryGraphUtil.compareWorkspaces(data, remoteData,
                    remoteRepoDescriptor, flags, includeUpdateReport, rtc, monitor);
        } finally {
            data.dispose();
            remoteData.dispose();
        }
    }

    public HistoryGraphNodesDTO fetchHistoryGraphNodes(String hash, IRepositoryProgressMonitorHandle monitorHandle)
            throws TeamRepositoryException {
        Merger.ScmIterator<HistoryGraphNode> iterator = rtc.getHistoryGraphNodeIterator(hash);
        HistoryGraphNodesDTO historyGraphNodes = ScmDto2Factory.eINSTANCE.createHistoryGraphNodesDTO();
        int counter = 0;
        try {
            // At most 50 nodes are returned per call, even if the iterator has more. An iterator
            // with no nodes yields an empty DTO.
            while ((iterator.hasNext(2 * 1024)) && (counter < 50)) {
                HistoryGraphNode next = iterator.next(2 * 1024);
                HistoryGraphNodeDTO node = ScmDto2Factory.eINSTANCE.createHistoryGraphNodeDTO();
                node.setAncestorHash(next.getAncestorHash());
                node.setHashIdentifier(next.getHashIdentifier());
                node.setChangeSetId(next.getChangeSetId());
                node.setChangeSetStateId(next.getChangeSetStateId());
                node.setRank(next.getRank());
                historyGraphNodes.getNodes().add(node);
                counter++;
            }
        } finally {
            // Closed even if building a DTO fails, so the iterator is not left open.
            iterator.close();
        }
        return historyGraphNodes;
    }

    public java.util.List<IVersionable> fetchRemoteVersionables(java.util.List<IVersionableHandle> handles,
            RemoteRepoDescriptor remoteDescriptor) throws TeamRepositoryException {
        // This always fails with a TeamRepositoryException wrapping an IllegalStateException;
        // callers get no versionables from here.
        throw new TeamRepositoryException(new IllegalStateException("Should not be reachable")); //$NON-NLS-1$
    }

    /**
     * Brings the history of one component in the target workspace into line with the same
     * component in a source workspace. It refuses when either side holds conflicts, and it reports
     * the update together with a refresh of the target.
     */
    public WorkspaceUpdateReportResult harmonizeWorkspaceHistory(IWorkspaceHandle workspaceHandle,
            IWorkspaceHandle sourceWorkspaceHistory,
            RemoteRepoDescriptor remoteDescriptor, IComponentHandle componentHandle, 
            WorkspaceRefreshParameter currentState, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        // One list is shared by the lock, the refresh parameter and the final refresh, so all
        // three cover exactly this component.
        List<IComponentHandle> componentList = Collections.singletonList(componentHandle);
        Map<IWorkspaceHandle,Collection<IComponentHandle>> toLock = new HashMap<IWorkspaceHandle,Collection<IComponentHandle>>();
        toLock.put(workspaceHandle,componentList);
        // A non-null remote descriptor marks the source as remote. Then only the target's
        // component is locked here.
        if (remoteDescriptor == null) {
            toLock.put(sourceWorkspaceHistory,componentList);
        }
        
        // The lock is taken before any component entry is read, so the conflict checks and the
        // accept below see the same state.
        rtc.lock(null,toLock,null,Collections.EMPTY_LIST,null,null);
        
        // Captured before the accept so that the refresh at the end is computed against the state
        // this call started from.
        WorkspaceRefreshParameter parm =
                AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, componentList, false, rtc);
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, new IComponentHandle[] {componentHandle});
        

        ComponentEntry ce = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, componentHandle, rtc);
        // throwNotInWorkspaceException must throw; if it returned, the conflict check below would
        // dereference a null entry.
        if (ce == null) {
            rtc.fetchLatest(workspaceHandle);
            ComponentUtils.throwNotInWorkspaceException(componentHandle, rtc);
        }
        // A target component with unresolved conflicts is refused before anything is accepted.
        if (!ce.getConflicts().isEmpty()) {
            String message = NLS.bind(Messages.getString("ScmServiceInternal.24"), ComponentUtils.nameTag(componentHandle, rtc), new Object[0]); //$NON-NLS-1$
            throw WorkspaceUtils.getConflictExceptionFactory().createException(message, componentHandle);
        }
        
        ComponentEntry remoteCE = WorkspaceUtils.findComponentEntryForComponentInWorkspace(sourceWorkspaceHistory, componentHandle, rtc);
        if (remoteCE == null) {
            rtc.fetchLatest(sourceWorkspaceHistory);

            throw ComponentUtils.newComponentNotInWorkspaceException(componentHandle, rtc);
        }
        // Source conflicts are reported by kind. A stream gets a wrapped IllegalStateException,
        // and a workspace gets a conflict exception naming both the component and the workspace.
        if (!remoteCE.getConflicts().isEmpty()) {
            IWorkspace target = rtc.fetchLatest(sourceWorkspaceHistory); 
            if (target.isStream()) {
                throw new TeamRepositoryException(new IllegalStateException(Messages.getString("ScmServiceInternal.25"))); //$NON-NLS-1$
            } else {
                String message = NLS.bind(Messages.getString("ScmServiceInternal.26"), new Object[] {ComponentUtils.nameTag(componentHandle, rtc), WorkspaceUtils.nameTag(sourceWorkspaceHistory, rtc)}, new Object[0]); //$NON-NLS-1$
                throw WorkspaceUtils.getConflictExceptionFactory().createException(message, componentHandle);
            }
        }
        
        // initialize optionalSource
        AcceptImpl.SourceWorkspace optional =
            new AcceptImpl.SourceWorkspace(WorkspaceUtils.retrieve(sourceWorkspaceHistory, rtc), Collections.EMPTY_LIST, remoteDescriptor != null);
        
        // initialize description of operation
        HarmonizeHistoryOperationDescriptor op = ScmDtoFactory.eINSTANCE.createHarmonizeHistoryOperationDescriptor();
        // The descriptor records the source workspace and component as the operation being
        // performed.
        op.setWorkspace(sourceWorkspaceHistory);
        op.setComponent(componentHandle);
        
        // perform update
        UpdateReport updateReport = AcceptImpl.acceptCombined(rtc.fetchLatest(workspaceHandle),
                32,
                optional,
                new AcceptImpl.BaselineOrComponentEntry[] { 
                    new AcceptImpl.BaselineOrComponentEntry(remoteCE) 
                },
                new IChangeSetHandle[0],
                op,
                rtc,
                monitor).updateReport;

        // Remote repository info is attached to the report only for a remote source.
        if (remoteDescriptor != null) {
            updateReport.setRemoteRepositoryInfo(IRepositoryDescriptor.FACTORY.create(remoteDescriptor.getRepoURI(), remoteDescriptor.getRepoRoot()));
        }

        WorkspaceUpdateReportResult result = ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();
        result.setReport(updateReport);

        // refresh
        result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, componentList, true, rtc));

        return result;
    }

    public ComponentEntry getComponentEntry(IWorkspaceHandle workspace, IComponentHandle componentHandle, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspace, new IComponentHandle[] {componentHandle});
        ComponentEntry ce = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspace, componentHandle, rtc);
        if (ce == null) {
            rtc.fetchLatest(workspace);
            ComponentUtils.throwNotInWorkspaceException(componentHandle, rtc);
        }
        // Registers the entry's change history as a time dependency of this transaction before the
        // entry is returned.
        rtc.addChangeHistoryTimeDependency(ce);
        // re-fetch the history graph node and update the change history id if it differs
        HistoryGraphNode node = rtc.fetchHistoryGraphNode(ce.getHistoryGraphNode());
        // This mutates the returned entry in place, so callers see the graph node's id even when
        // the stored id differs.
        if (! ce.getChangehistory().getItemId().equals(node.getId())) {
            ce.getChangehistory().setItemId(node.getId());
        }
        return ce;
    }    
    
    /**
     * The component's UUID string is the client name for team area read access contexts. Enabling
     * and disabling must derive it the same way, or an old context stays enabled.
     */
    private String computeReadAccessClientNameFor(IItemHandle item) {
        return item.getItemId().getUuidValue();
    }
    
 
    /**
     * Maps a read scope to a permission mode: 0 for private, public, contributor-deferring and
     * process-area scopes, 1 for team-area-private, and 2 for access groups. The tests run in
     * order, so a scope matching an earlier type gets that earlier mode.
     */
    private static int findReadPermissionModeFor(IReadScope scope) throws TeamRepositoryException {
        if (scope instanceof PrivateScope) {
            return 0;
        }
        if (scope instanceof PublicScope) {
            return 0;
        }
        if (scope instanceof ContributorDeferringScope) {
            return 0;
        }
        if (scope instanceof ProcessAreaScope) {
            return 0;
        }
        if (scope instanceof TeamAreaPrivateScope) {
            return 1;
        }
        if (scope instanceof AccessGroupScope) {
            return 2;
        }
        // A null scope fails every test and reaches this throw, where getClass raises a
        // NullPointerException.
        throw new TeamRepositoryException(new IllegalArgumentException("Unknown scope: " + scope.getClass().getName())); //$NON-NLS-1$
    }
    
    
    /**
     * Changes a component's owner and read scope on its owner record, then emits change events to
     * the affected process areas or contributor.
     */
    public IComponent setComponentOwnerAndVisibility(IComponentHandle componentHandle,
            IAuditableHandle newOwnerHandle, IReadScope newScope, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) 
            throws TeamRepositoryException {
        
        // Sync times are validated before any item is read.
        validateSyncTimes(syncTimes);
        
        // The checked component is reused below for event names and as the event subject.
        Component component = ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(componentHandle);
        
        ComponentOwnerHandle coHandle = ComponentUtils.findOwner(componentHandle, rtc);
        ComponentOwner workingCopy = (ComponentOwner)rtc.getWorkingCopy(rtc.fetchLatest((ISimpleItemHandle) coHandle));

        
        // Old owner, mode and context are captured before the working copy is changed, because the
        // events report both old and new values.
        IAuditableHandle oldOwner = workingCopy.getOwner();
        int oldReadPermissionMode = workingCopy.getReadPermissionMode();
        
        UUID oldReadContext = workingCopy.getCustomContext();
                
        workingCopy.setOwner(newOwnerHandle);
        workingCopy.setReadPermissionMode(findReadPermissionModeFor(newScope));
        // Mode 1 is team-area-private. A team area that owned the component before loses its read
        // access context for it.
        if (workingCopy.getReadPermissionMode() == 1 &&
            workingCopy.getOwner() != null &&
            (oldOwner instanceof ITeamAreaHandle)) {
            IProcessServerService pss = (IProcessServerService)rtc.service(IProcessServerService.class);
            pss.disableTeamAreaReadAccessContext((ITeamAreaHandle)oldOwner, computeReadAccessClientNameFor(componentHandle));
        }

        
        // The new owner must be a team area handle for this scope, or the cast fails.
        if (newScope instanceof TeamAreaPrivateScope) {
            IProcessServerService pss = (IProcessServerService)rtc.service(IProcessServerService.class);
            pss.enableTeamAreaReadAccessContext((ITeamAreaHandle)newOwnerHandle, computeReadAccessClientNameFor(componentHandle));
        }
        
        UUID newReadContext = null;
        
        // Team-area-private and process-area scopes leave the custom context null.
        if (newScope instanceof PublicScope) {
            newReadContext = ReadAccessUtils.CUSTOM_PUBLIC;
        } else if (newScope instanceof PrivateScope) {
            newReadContext = ReadAccessUtils.CUSTOM_PRIVATE;
        } else if (newScope instanceof ContributorDeferringScope) {
            newReadContext = ((ContributorDeferringScope) newScope).getScope().getItemId();
        } else if (newScope instanceof AccessGroupScope) {
            newReadContext = ((AccessGroupScope) newScope).getAccessGroupId();
        } else {
            newReadContext = null;
        }
        
        workingCopy.setCustomContext(newReadContext);

        
        // newOwnerHandle must be non-null. Ownership counts as changed when the item ids differ.
        boolean isOwnerChange = !newOwnerHandle.sameItemId(oldOwner);

        Map<String, String> eventExtensions = null;

        // Extensions are built only when owner, context or mode changed. Otherwise eventExtensions
        // stays null, and the contributor branch below emits no event for the new owner.
        if (isOwnerChange || oldReadContext != newReadContext || oldReadPermissionMode != workingCopy.getReadPermissionMode()) {
            eventExtensions = new HashMap<String, String>();
            eventExtensions.put("com.ibm.team.scm.extension.new.read.permission.mode", String.valueOf(workingCopy.getReadPermissionMode())); //$NON-NLS-1$
            eventExtensions.put("com.ibm.team.scm.extension.new.read.permission.context", newReadContext != null ? newReadContext.getUuidValue() :null); //$NON-NLS-1$
            eventExtensions.put("com.ibm.team.scm.extension.new.owner", newOwnerHandle.getItemId().getUuidValue()); //$NON-NLS-1$
            eventExtensions.put("com.ibm.team.scm.extension.new.owner.type", newOwnerHandle.getItemType().getName()); //$NON-NLS-1$
            eventExtensions.put("com.ibm.team.scm.extension.old.read.permission.context", oldReadContext != null ? oldReadContext.getUuidValue() : null); //$NON-NLS-1$
            eventExtensions.put("com.ibm.team.scm.extension.old.read.permission.mode", String.valueOf(oldReadPermissionMode)); //$NON-NLS-1$
            eventExtensions.put("com.ibm.team.scm.extension.old.owner", oldOwner.getItemId().getUuidValue()); //$NON-NLS-1$
            eventExtensions.put("com.ibm.team.scm.extension.old.owner.type", oldOwner.getItemType().getName()); //$NON-NLS-1$
        }
        
        // Property constraints are checked before the cancel check and before any event is
        // created.
        ValidationUtils.checkPropertyConstraints(workingCopy);

        rtc.checkCancelled(monitor);

        String title = Messages.getString(isOwnerChange?"ScmServiceInternal.ComponentOwnerChange":"ScmServiceInternal.ComponentVisibilityChange"); //$NON-NLS-1$ //$NON-NLS-2$
        // Title is cut to the length allowed for change event titles.
        title = ValidationUtils.truncate(IChangeEvent.ITEM_TYPE, IChangeEvent.TITLE_PROPERTY, title);
        if (newOwnerHandle instanceof IProcessAreaHandle) {
            IProcessArea processArea = (IProcessArea) rtc.fetchLatest(newOwnerHandle);
            IProcessArea oldArea = null;
            // A failure to fetch the old area is swallowed. The old area then counts as absent,
            // which makes this an owner change with no event for the old area.
            try {
                oldArea = oldOwner instanceof IProcessAreaHandle ? (IProcessArea) rtc.fetchLatest(oldOwner) : null;
            }
            catch(TeamRepositoryException ex) { }

            // Under a process area owner, only a move to another project area counts as an owner
            // change. Moving between areas of one project area is reported as a visibility change.
            isOwnerChange = oldArea == null || !oldArea.getProjectArea().sameItemId(processArea.getProjectArea());
            String desc = null;
            if (isOwnerChange) {
                desc = NLS.bind(Messages.getString("ScmServiceInternal.18"), new Object[] {sanitize(rtc.getLoggedInContributor().getName()), sanitize(component.getName()), sanitize(processArea.getName())}, new Object[0]); //$NON-NLS-1$
            } else {
                desc = NLS.bind(Messages.getString("ScmServiceInternal.ComponentVisibility"), new Object[] {sanitize(rtc.getLoggedInContributor().getName()), sanitize(component.getName()), sanitize(ReadAccessUtils.toString(newScope))}, new Object[0]); //$NON-NLS-1$
            }
            desc = ValidationUtils.truncate(IChangeEvent.ITEM_TYPE, IChangeEvent.DESCRIPTION_PROPERTY, desc);
            

            ScmChangeEventUtils.createChangeEvent(rtc, component, "com.ibm.team.scm.eventCategory.component.owner", title, desc, processArea, 15724800000L, null, eventExtensions); //$NON-NLS-1$
            // The old area is also notified, but only when the project area really changed.
            if ((oldArea != null) && isOwnerChange) {
                ScmChangeEventUtils.createChangeEvent(rtc, component, "com.ibm.team.scm.eventCategory.component.owner", title, desc, oldArea, 15724800000L, null, null); //$NON-NLS-1$
            }
        }
        else {
            String desc = null;
            if (isOwnerChange) {
                desc = NLS.bind(Messages.getString("ScmServiceInternal.OwnerChange"),  //$NON-NLS-1$
                        sanitize(rtc.getLoggedInContributor().getName()), new Object[]{ sanitize(component.getName())});
            } else {
                desc = NLS.bind(Messages.getString("ScmServiceInternal.ComponentVisibility"), new Object[] {sanitize(rtc.getLoggedInContributor().getName()), sanitize(component.getName()), sanitize(ReadAccessUtils.toString(newScope))}, new Object[0]); //$NON-NLS-1$
            }
            desc = ValidationUtils.truncate(IChangeEvent.ITEM_TYPE, IChangeEvent.DESCRIPTION_PROPERTY, desc);
            // The new owner is cast to a contributor here. Any TeamRepositoryException from
            // fetching or from event creation is swallowed, so the component is still returned.
            try {
                IContributor newOwner = (IContributor)rtc.fetchLatest(newOwnerHandle);
                if (eventExtensions != null) {
                    ScmChangeEventUtils.createChangeEvent(rtc, component, "com.ibm.team.scm.eventCategory.component.owner", title, desc, null, 15724800000L, newOwner, eventExtensions); //$NON-NLS-1$
                }
                // When ownership leaves a process area for a contributor, the old area gets its
                // own event describing the move.
                IProcessArea oldArea = (oldOwner instanceof IProcessAreaHandle) ? (IProcessArea) rtc.fetchLatest(oldOwner) : null;
                if (oldArea != null) {
                    desc = NLS.bind(Messages.getString("ScmServiceInternal.37"), new Object[] { //$NON-NLS-1$
                            sanitize(rtc.getLoggedInContributor().getName()),
                            sanitize(component.getName()),
                            sanitize(oldArea.getName()),
                            sanitize(newOwner.getName())
                            }, new Object[0]);
                    desc = ValidationUtils.truncate(IChangeEvent.ITEM_TYPE, IChangeEvent.TITLE_PROPERTY, desc);

                    ScmChangeEventUtils.createChangeEvent(rtc, component, "com.ibm.team.scm.eventCategory.component.owner", title, desc, oldArea, 15724800000L, null, null); //$NON-NLS-1$
                }
            } catch (TeamRepositoryException e) {
            }
        }
        
        return component;
    }
    
    public void setPermissions(IVersionableHandle[] versionables,
            IComponentHandle componentHandle, 
            IPermissionContextProvider contextProvider, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        
        // granular item permissions are not supported
        throw new UnsupportedOperationException();
    }
    
    public void configurationSetSubtreePermissions(ServiceConfigurationProvider configurationProvider, IVersionableHandle[] versionables, IPermissionContextProvider contextProvider, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
     
        // granular item permissions are not supported
        throw new UnsupportedOperationException();
    }
    
    public IVersionablePermissionsReport[] getPermissions(IVersionableHandle[] versionables,
            IComponentHandle componentHandle, 
            IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        
        // granular item permissions are not supported
        throw new UnsupportedOperationException();
    }

    /**
     * Does not do any read access checking.
     */
    public IVersionableHandle trustedGetChildByName(ServiceConfigurationProvider configuration, IFolderHandle parentFolder, String name) throws TeamRepositoryException {
        
        // Child states are read from the configuration's view of the single parent folder.
        ConfigurationHandle configurationHandle = ConfigurationUtils.getConfigurationHandle(rtc, configuration);
        
        Collection<StateSelection> selections = ConfigurationUtils.internalRetrieveChildStateSelectionsFromConfig(
                configurationHandle, 
                Collections.singletonList(parentFolder), 
                rtc);
        
        // The first child whose name matches exactly, case included, is returned. A null name
        // matches nothing, and the method returns null when no child matches.
        for (StateSelection selection : selections) {
            if (selection.getName().equals(name)) {
                VersionableHandle h = SCMItemUtil.newVersionableHandle(selection.getItem(), false);
                // The handle carries the selected state, not just the item.
                h.setStateId(selection.getState());
                CompatibilityUtil.checkItems(new IVersionableHandle[] {h});
                return h;
            }
        }
        return null;
    }
    
    /**
     * Does not do any read access checking.
     */
    public IConsolidatedChangesReport getConsolidatedChanges(IChangeSetHandle[] changeSetHandles, IPagedFetchDescriptor pageDescriptor, IRepositoryProgressMonitorHandle monitor) 
    throws TeamRepositoryException {
        return new ConsolidatedChangeSetsReportGenerator().getConsolidatedChanges(rtc, changeSetHandles, pageDescriptor, monitor);
    }
    

    /**
     * Does not do any read access checking.
     */
    public IConsolidatedChangeSetsPathReport calculateParentPaths(IContextHandle context, IChangeSetHandle[] changeSets, UUID[] parentIds, IVersionableHandle[] changedItems, IRepositoryProgressMonitorHandle monitor) 
    throws TeamRepositoryException {
        
        // the components come from the workspace or baseline context
        IComponentHandle[] components = null;
        // Only workspace and baseline contexts supply components. Any other context passes null
        // components to the generator.
        if (context instanceof IWorkspaceHandle) {
            IWorkspaceHandle ws = (IWorkspaceHandle) context;
            components = getComponentsForWorkspace(ws, null);
        }
        if (context instanceof IBaselineHandle) {
            IBaselineHandle bl = (IBaselineHandle) context;
            // A baseline context contributes exactly one component, the baseline's own.
            IBaseline baseline = (IBaseline) rtc.fetchCurrent(bl);
            components = new IComponentHandle[] { baseline.getComponent() };
        }
        return new ConsolidatedChangeSetsReportGenerator().calculateParentPaths(rtc, context, components, changeSets, parentIds, changedItems, monitor);
    }
 
    public Merger.ScmIterator<HistoryGraphNode> getGraphNodesAffectingVersionableItems(String historyHash, IVersionableHandle[] versionableHandles)  throws TeamRepositoryException {
        return rtc.getGraphNodesAffectingVersionableItemsIterator(historyHash, versionableHandles, true);
    }

    public WorkspaceUpdateReportResult createCurrentPatch(IWorkspaceHandle workspaceHandle,
            IComponentHandle component, ICurrentPatchInput input, int flags, WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        // Each patch request builds a fresh operation bound to this service's transaction context
        // and runs it under the caller's monitor.
        ApplyAsCurrentPatchOperation op = new ApplyAsCurrentPatchOperation(rtc, workspaceHandle, component, input,
                flags, currentState, syncTimes);
        // run returns a general result. Each patch operation's result is cast to the type its
        // method declares.
        return (WorkspaceUpdateReportResult) op.run(monitor);
    }

    public ICurrentPatch[] getCurrentPatches(IWorkspaceHandle workspace, IComponentHandle[] components,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        FetchCurrentPatchesOperation op = new FetchCurrentPatchesOperation(rtc, workspace, components);
        return op.run(monitor);
    }

    public WorkspaceUpdateReportResult applyCurrentPatchOperations(IWorkspaceHandle workspaceHandle,
            IComponentHandle component, ICurrentPatchOperationDescriptor[] operations,
            WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        UpdateCurrentPatchOperation op = new UpdateCurrentPatchOperation(rtc, workspaceHandle, component, operations,
                currentState, syncTimes);
        return (WorkspaceUpdateReportResult) op.run(monitor);
    }

    public WorkspaceUpdateReportResult abortCurrentPatches(IWorkspaceHandle workspaceHandle,
            IComponentHandle[] componentHandles, int flags, WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        AbortCurrentPatchOperation op = new AbortCurrentPatchOperation(rtc, workspaceHandle, componentHandles, flags,
                currentState, syncTimes);
        return (WorkspaceUpdateReportResult) op.run(monitor);
    }

    public WorkspaceItemListResult completeCurrentPatch(IWorkspaceHandle workspaceHandle,
            IComponentHandle component, int flags, WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        CompleteCurrentPatchOperation op = new CompleteCurrentPatchOperation(rtc, workspaceHandle, component, flags,
                currentState, syncTimes);
        return (WorkspaceItemListResult) op.run(monitor);
    }

    public WorkspaceItemListResult removeChangeSetLinks(IChangeSetHandle[] changeSets,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        // Sync times are accepted but not passed on; only the change sets reach the operation.
        RemoveChangeSetLinksOperation op = new RemoveChangeSetLinksOperation(rtc, changeSets);
        return (WorkspaceItemListResult) op.run(monitor);
    }

    public WorkspaceUpdateReportResult processAcceptQueue(IWorkspaceHandle workspaceHandle, IComponentHandle component,
            int flags, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        ProcessAcceptQueueOperation op = new ProcessAcceptQueueOperation(rtc, workspaceHandle, component, flags,
                currentState, syncTimes);
        return (WorkspaceUpdateReportResult) op.run(monitor);
    }

    public IChangeSetSourcesPage fetchAcceptQueue(IPageDescriptor pageDescriptor,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // The descriptor must be a PageDescriptorImpl or the cast throws ClassCastException. Its
        // workspace, component, sync time and paging fields all drive this fetch.
        PageDescriptorImpl pageDescriptorImpl = (PageDescriptorImpl) pageDescriptor;
        IWorkspaceHandle workspace = pageDescriptorImpl.getWorkspace();
        IComponentHandle component = pageDescriptorImpl.getComponent();
        // get the current accept queue state
        long currentSyncTime = getComponentEntry(workspace, component, monitor).getAcceptQueueState();
        // A sync time of zero marks a first fetch: the descriptor is stamped with the component's
        // current accept queue state. Any later page whose stamp differs from the current state is
        // rejected, so one descriptor never mixes pages from two versions of the queue.
        if (pageDescriptorImpl.getSyncTime() == 0) {
            pageDescriptorImpl.setSyncTime(currentSyncTime);
        } else if (pageDescriptorImpl.getSyncTime() != currentSyncTime) {
            throw new StaleDataException(
                    "The pending change sets list for the component has changed since the last fetch.  Perform a fetch with a new IPageDescriptor."); //$NON-NLS-0$
        }
        AcceptQueueHelper helper = new AcceptQueueHelper(rtc);
        // Paging is by start index and maximum page size. Ids are taken from the descriptor, not
        // from separate arguments.
        AcceptQueueHelper.PendingPortFetchResult fetchResult = helper.fetchPendingPorts(workspace.getItemId(),
                component.getItemId(), pageDescriptorImpl.getStartIndex(), pageDescriptorImpl.getMaxPageSize());
        List<IChangeSetSource> pendingPorts = fetchResult.getSources();

        ChangeSetSourcesPage result = ScmDto2Factory.eINSTANCE.createChangeSetSourcesPage();
        result.getChangeSetSources().addAll(pendingPorts);
        // The start index moves past what this page actually returned, not by the maximum page
        // size. For example, start 20 with 7 entries returned gives 27 for the next call.
        pageDescriptorImpl.setStartIndex(pageDescriptorImpl.getStartIndex() + pendingPorts.size());
        // The total size is recorded only on the first page. Later pages keep that count even
        // though the fetch result carries a fresh one.
        if (!pageDescriptorImpl.isSetTotalSize()) {
            pageDescriptorImpl.setTotalSize(fetchResult.getTotalSize());
        }
        // The same descriptor object the caller passed in is mutated and handed back. The caller
        // passes it to the next fetch to continue paging.
        result.setPageDescriptor(pageDescriptorImpl);
        return result;
    }

    public WorkspaceOperationResult removeAcceptQueueEntries(IWorkspaceHandle workspace, IComponentHandle component,
            UUID[] itemIds, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        AcceptQueueServiceHelper serviceHelper = new AcceptQueueServiceHelper(rtc, workspace, component, currentState,
                syncTimes);
        // The component is locked before any pending-port rows are touched. The state update runs
        // only after the rows have changed.
        serviceHelper.lockComponent(HistoricEntry.OperationKind.UPDATE_PORT);
        serviceHelper.getDatabaseHelper().deletePendingPorts(workspace.getItemId(), component.getItemId(), itemIds);
        // The state delta is the negated number of ids passed in. For example, three ids give -3.
        serviceHelper.updateComponentState(itemIds.length * -1);

        return serviceHelper.getWorkspaceOperationResult();
    }

    public WorkspaceOperationResult reorderAcceptQueueEntries(
            IWorkspaceHandle workspace,
            IComponentHandle component,
            UUID[] sourceIds,
            UUID targetId, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor
    ) throws TeamRepositoryException {
        AcceptQueueServiceHelper serviceHelper = new AcceptQueueServiceHelper(rtc, workspace, component, currentState,
                syncTimes);
        // Same order as removal: lock, change the rows, then update the component state.
        serviceHelper.lockComponent(HistoricEntry.OperationKind.UPDATE_PORT);
        serviceHelper.getDatabaseHelper().movePendingPorts(workspace.getItemId(), component.getItemId(), sourceIds,
                targetId);
        // Reordering leaves the number of pending entries unchanged, so the delta is zero.
        serviceHelper.updateComponentState(0L);
        return serviceHelper.getWorkspaceOperationResult();
    }

    public WorkspaceOperationResult addChangeSetsToAcceptQueueAfter(IWorkspaceHandle workspace,
            IComponentHandle component,
            IChangeSetHandle[] changeSets, UUID targetId, int flags, WorkspaceRefreshParameter currentState,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        AcceptQueueServiceHelper serviceHelper = new AcceptQueueServiceHelper(rtc, workspace, component, currentState,
                syncTimes);
        // Same order as removal: lock, change the rows, then update the component state.
        serviceHelper.lockComponent(HistoricEntry.OperationKind.UPDATE_PORT);
        // The queue stores change set item ids, so each handle is reduced to its id. The array
        // keeps the caller's order.
        UUID[] uuids = new UUID[changeSets.length];
        for (int i = 0; i < changeSets.length; i++) {
            uuids[i] = changeSets[i].getItemId();
        }
        int count = serviceHelper.getDatabaseHelper()
                .addPendingPortsAfter(workspace.getItemId(), component.getItemId(), uuids, targetId, 1);
        // Unlike removal, the delta here is the count reported back by the database helper.
        serviceHelper.updateComponentState(count);
        return serviceHelper.getWorkspaceOperationResult();
    }

    public LineDelimiterHandling getLineDelimiterHandling(IComponentHandle component,
            IRepositoryProgressMonitorHandle monitor) {
        throw new UnsupportedOperationException();
    }

    public String validateChangeSet(IChangeSet cs, IComponent component, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        // Cancellation is checked once here. Validation itself runs with a NullProgressMonitor, so
        // it cannot be cancelled or report progress once started.
        rtc.checkCancelled(monitor);
        return HistoryValidator.validateChangeSet(cs, component, new STCItemProvider(rtc), new NullProgressMonitor());
    }

    public String validateModifiedChangesets(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        StringBuilder errors = new StringBuilder();
        // Errors are appended to the builder. An empty string means nothing was reported.
        HistoryValidator.validateModifiedChangesets(errors, new STCItemProvider(rtc));
        return errors.toString();
    }

    public String validateWorkspace(IWorkspaceHandle workspace, String owner, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        // The caller's monitor is not used. Validation runs under a NullProgressMonitor and is not
        // checked for cancellation first.
        return HistoryValidator.validateWorkspace(this, new STCItemProvider(rtc), workspace, owner,
                new NullProgressMonitor());
    }

    public String validateHistory(IWorkspaceHandle workspace, String owner, IComponent component,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // This is the same validation as validateWorkspace, narrowed to one component.
        return HistoryValidator.validateWorkspace(this, new STCItemProvider(rtc), workspace, component, owner,
                new NullProgressMonitor());
    }

    @Override
    public IVersionableHandle determineVersionableState(IVersionableHandle versionable, IVersionableIdentifier identifier,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        rtc.checkCancelled(monitor);
        UUID state = rtc.getState(versionable.getItemId(), identifier.getShortVersionId(),
                VersionableIdentifierUtil.getRepositoryId(identifier));
        // Null means no state matched the short version id in that repository. The caller gets
        // null rather than a handle.
        if (state == null)
            return null;
        // The handle keeps the versionable's item type and item id and gets the resolved state.
        return (IVersionableHandle) versionable.getItemType().createItemHandle(versionable.getItemId(), state);
    }

    @Override
    public IVersionableHandle[] determineVersionableStates(IVersionableHandle versionable, String versionId,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        rtc.checkCancelled(monitor);
        IItemType itemType = versionable.getItemType();
        UUID itemId = versionable.getItemId();
        UUID[] states = rtc.getStates(itemId, versionId);
        // One handle per state returned, in the same order. No matching states gives an empty
        // array.
        IVersionableHandle[] versionables = new IVersionableHandle[states.length];
        for (int i = 0; i < versionables.length; i++) {
            versionables[i] = (IVersionableHandle) itemType.createItemHandle(itemId, states[i]);
        }
        return versionables;
    }

    public IVersionableIdentifier[] getVersionableIdentifiers(IVersionableHandle[] states,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        rtc.checkCancelled(monitor);
        // Each handle contributes its state id, so handles without a state id yield null entries
        // in the lookup.
        UUID[] uuids = new UUID[states.length];
        for (int i = 0; i < uuids.length; i++) {
            uuids[i] = states[i].getStateId();
        }
        return rtc.getVersionableIdentifiers(uuids);
    }

    @Override
    public ICustomAttributeList[] fetchCustomAttributesForVersionable(
            IVersionableHandle[] versionableStates, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        rtc.checkCancelled(monitor);
        // first check the states, they should not be null and none of them should be null
        if (versionableStates == null || versionableStates.length < 1)
            throw new TeamRepositoryException(Messages
                    .getString("ExtendedAttributes.createattribute.error5"));
        // Authorize read
        boolean[] result = ReadAccessUtils.getFactory().getValidator(rtc).validateStates(versionableStates);
        // One unreadable state rejects the whole request, and nothing is returned for the readable
        // ones.
        for (int i = 0; i < result.length; i++) {
            if (!result[i]) {
                throw new TeamRepositoryException(
                        Messages
                                .getString("ExtendedAttributes.createattribute.error6")); //$NON-NLS-0$
            }
        }
        // Every handle must be non-null and carry a state ID. Attributes belong to a specific
        // state, not to the item as a whole.
        for (IVersionableHandle handle : versionableStates) {
            if (handle == null)
                throw new TeamRepositoryException(Messages
                        .getString("ExtendedAttributes.createattribute.error1"));
            if (!handle.hasStateId()) {
                throw new TeamRepositoryException(Messages
                        .getString("ExtendedAttributes.createattribute.error7"));
            }
        }
        return ExtendAttributesOperationsUtil.getExtendedAttributes(versionableStates, rtc);
    }

    @Override
    public ICustomAttributeList saveCustomAttributesForVersionable(IVersionableHandle versionableState,
            ICustomAttributeList customAttributes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        rtc.checkCancelled(monitor);
        // The state ID of the attribute list chooses between creation (absent) and update (present).
        if (versionableState == null)
            throw new TeamRepositoryException(Messages.getString("ExtendedAttributes.createattribute.error1"));
        // Authorize read
        boolean[] readable = ReadAccessUtils.getFactory().getValidator(rtc)
                .validateStates(new IVersionableHandle[] { versionableState });
        // The validator is given a single state, so this loop checks exactly one flag.
        for (int i = 0; i < readable.length; i++) {
            if (!readable[i]) {
                throw new TeamRepositoryException(
                        Messages
                                .getString("ExtendedAttributes.createattribute.error6")); //$NON-NLS-0$
            }
        }
        if (customAttributes == null || customAttributes.getCustomAttributes() == null)
            throw new TeamRepositoryException(Messages.getString("ExtendedAttributes.createattribute.error2"));
        ICustomAttribute ca = null;
        CustomAttributeList extAttrDTO = (CustomAttributeList) customAttributes;
        boolean isNewAttr = true;
        UUID currentState = extAttrDTO.getStateID();
        if (currentState != null)
            isNewAttr = false;
        // An existing attribute is reused; one is created only when none is found. A null result
        // from creation is reported as error3.
        CustomAttribute customAttribute = rtc
                .getCustomAttribute((VersionableHandle) versionableState);
        if (customAttribute == null) {
            customAttribute = rtc.createCustomAttribute((VersionableHandle) versionableState);
            if (customAttribute == null)
                throw new TeamRepositoryException(Messages.getString("ExtendedAttributes.createattribute.error3"));
        }
        // A list that carries a state ID is an update and must match the stored attribute's state,
        // otherwise error4 is thrown. A list without a state ID is written without that check,
        // even when an attribute already exists.
        if (!isNewAttr && (!((ICustomAttribute) customAttribute).getStateId().equals(currentState)))
            throw new TeamRepositoryException(Messages.getString("ExtendedAttributes.createattribute.error4"));
        else {
            ExtendAttributesOperationsUtil.setCustomAttributes(versionableState, extAttrDTO.getCustomAttributes(), rtc);
        }
        // The saved values are read back through the fetch method. That repeats the cancellation
        // check and the read authorization for this one state.
        return fetchCustomAttributesForVersionable(new IVersionableHandle[] { versionableState }, monitor)[0];
    }

    @Override
    public IComponentHierarchyResult getComponentHierarchy(IWorkspaceHandle workspace,
            IComponentHandle[] parentComponents,
            IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {

        // A null array is passed on as null, not as an empty list. updateSubcomponentData instead
        // turns null arrays into empty lists.
        return SubcomponentUtils.getComponentHierarchy(workspace,
                parentComponents == null ? null : Arrays.asList(parentComponents),
                rtc,
                repoMonitor);
    }

    @Override
    public IComponentHierarchyUpdateResult updateSubcomponentData(IWorkspaceHandle workspace,
            IComponentHandle parentComponent,
            IComponentHandle[] subcomponentsToAdd,
            IComponentHandle[] subcomponentsToRemove,
            IChangeSetHandle changeSet,
            WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {

        // Only adding subcomponents needs the feature. Removal still works when hierarchical
        // components are disabled.
        if (subcomponentsToAdd != null && subcomponentsToAdd.length > 0) {
            // adding subcomponents is only possible if the feature is enabled
            assertHierarchicalComponentsEnabled();
        }

        // Sync times are validated before the refresh parameter is built or any subcomponent data
        // changes.
        validateSync(syncTimes, rtc);
        // sync deltas for the parent component only
        WorkspaceRefreshParameter deltaParameter = AbstractScmService.initializeRefreshParameter(workspace,
                currentState, Collections.singletonList(parentComponent), false, rtc);

        IComponentHierarchyUpdateResult result = SubcomponentUtils.updateSubcomponentData(workspace,
                parentComponent,
                subcomponentsToAdd == null ? Collections.<IComponentHandle>emptyList() : Arrays.asList(subcomponentsToAdd),
                subcomponentsToRemove == null ? Collections.<IComponentHandle>emptyList() : Arrays.asList(subcomponentsToRemove),
                changeSet,
                rtc,
                repoMonitor);

        // The refresh is limited to the parent component, matching the refresh parameter built
        // above.
        WorkspaceRefreshResult refreshResult = WorkspaceUtils.refresh(workspace, deltaParameter, Collections.singletonList(parentComponent), true, rtc);
        ((ComponentHierarchyUpdateResult) result).setRefreshResult(refreshResult);
        return result;
    }

    @Override
    public IBaselineHierarchyResult getBaselineHierarchy(IBaselineHandle baselineHandle,
            IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {

        IBaselineHierarchyResult baselineHierarchy = BaselineUtils.getBaselineHierarchy(rtc, baselineHandle, repoMonitor);

        return baselineHierarchy;
    }

    public INewWorkspaceConfigurationData getNewWorkspaceConfigurationData(IWorkspaceHandle seedStream,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        throw new UnsupportedOperationException();
    }

    public boolean isHierarchicalComponentsEnabled(IRepositoryProgressMonitorHandle monitor) {
        // The flag comes from the internal SCM service, so this class holds no copy of the
        // setting.
        return rtc.service(IInternalScmService.class).isHierarchicalComponentsEnabled();
    }

    private void assertHierarchicalComponentsEnabled() throws HierarchicalComponentsDisabledException {
        // A null monitor is passed because the enabled check does not use it.
        if (!isHierarchicalComponentsEnabled(null)) {
            throw new HierarchicalComponentsDisabledException(
                    Messages.getString("ScmServiceInternal.HierarchicalComponentsDisabled"));
        }
    }
	
	private void assertNoHierarchicalComponentsChange(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle, List<? extends IVersionableHandle> toCheck) throws TeamRepositoryException {
		if (SubcomponentUtils.hasSubcomponentFile(workspaceHandle, componentHandle, toCheck, rtc)) {
			throw new HierarchicalComponentsChangeNotPermittedException(""); //$NON-NLS-1$
		}
	}
	
	@Override
	public Boolean getWorkspaceParentFolderConfigurationData(IWorkspaceHandle workspaceHandle, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void addBaselineSetAssociation(IBaselineSetHandle baselineSetHandle, IItemHandle itemHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		BaselineSet baselineSet = ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(baselineSetHandle);
		baselineSet = (BaselineSet) rtc.getWorkingCopy(baselineSet);
		baselineSet.addAssociatedItem(itemHandle);
		ValidationUtils.checkPropertyConstraints(baselineSet);
	}
	
	@Override
	public boolean removeBaselineSetAssociation(IBaselineSetHandle baselineSetHandle, IItemHandle itemHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		validateSyncTimes(syncTimes);
		BaselineSet baselineSet = ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(baselineSetHandle);
		baselineSet = (BaselineSet) rtc.getWorkingCopy(baselineSet);
		return baselineSet.removeAssociatedItem(itemHandle);
	}

	@Override
	public Configuration fetchConfiguration(ServiceConfigurationProvider provider, int flags, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		ConfigurationHandle configurationHandle = getConfigurationHandle(provider);
		if (configurationHandle == null) {
			throw new ItemNotFoundException("No configuration found for provide parameters");
		}
		Configuration configuration = (Configuration) this.rtc.fetchLatest(configurationHandle);
		if (configuration == null){
			throw new ItemNotFoundException(NLS.bind("No configuration found for configuration with id = {0}", configurationHandle.getItemId().getUuidValue()));
		}
		// bit 1: validate that the selections form a single tree
		if ((flags & 1) != 0) {
			Map<UUID, StateSelection> selections = new HashMap<>();
			Map<UUID, Map<String, StateSelection>> childSelections = new HashMap<>();
			List<StateSelection> rootSelections = new ArrayList<>();
			for (Iterator iter = configuration.getSelections().iterator(); iter.hasNext();) {
				Object o = iter.next();
				if (o instanceof StateSelection) {
					StateSelection ss = (StateSelection)o;
					selections.put(ss.getItem().getItemId(), ss);
					if (ss.getParent() == null) {
						rootSelections.add(ss);
					} else {
						Map<String, StateSelection> map = childSelections.get(ss.getParent());
						if (map == null) {
							map = new HashMap<>();
							childSelections.put(ss.getParent(), map);
						}
						StateSelection oldSelection = map.put(ss.getName(), ss);
						if (oldSelection != null) {
							throw new TeamRepositoryException(NLS.bind("Parent {1} in configuration {0} has multiple children items {2} and {3} named {4}",
									new String[] { configurationHandle.getItemId().getUuidValue(), ss.getParent().getUuidValue(), oldSelection.getItem().getItemId().getUuidValue(),
											ss.getItem().getItemId().getUuidValue(), ss.getName() }));
						}
					}
				}
			}
			if (rootSelections.size() == 0) {
				throw new TeamRepositoryException(NLS.bind("Configuration {0} has no root item", configurationHandle.getItemId().getUuidValue()));
			}
			if (rootSelections.size() > 1) {
				String ids = getItemIdStringList(selections.values());
				throw new TeamRepositoryException(NLS.bind("Configuration {0} has multiple root items", configurationHandle.getItemId().getUuidValue(), ids));
			}
			StateSelection ss = rootSelections.get(0);
			validateStateSelection(selections, childSelections, ss);
			if (!selections.isEmpty()) {
				String ids = getItemIdStringList(selections.values());
				throw new TeamRepositoryException(NLS.bind("Configuration {0} contains orphaned state selections for items with ids {1}",
						configurationHandle.getItemId().getUuidValue(), ids));
			}
			return configuration;
		} else {
			return configuration;
		}
	}

	private String getItemIdStringList(Collection<StateSelection> selections) {
		StringBuffer buffer = new StringBuffer();
		int commaCount = selections.size() - 1;
		for (Iterator<StateSelection> iter = selections.iterator(); iter.hasNext();) {
			StateSelection stateSelection = iter.next();
			buffer.append(stateSelection.getItem().getItemId().getUuidValue());
			if (commaCount-- > 0) {
				buffer.append(", "); //$NON-NLS-1$
			}
		}
		return buffer.toString();
	}
	
	private void validateStateSelection(Map<UUID, StateSelection> selections, Map<UUID, Map<String, StateSelection>> childSelections, StateSelection ss) {
		selections.remove(ss.getItem().getItemId());
		Map<String, StateSelection> map = childSelections.get(ss.getItem().getItemId());
		if (map != null) {
			for (Iterator<StateSelection> iter = map.values().iterator(); iter.hasNext();) {
				StateSelection child = iter.next();
				validateStateSelection(selections, childSelections, child);
			}
		}
	}
	
	private ConfigurationHandle getConfigurationHandle(ServiceConfigurationProvider provider) throws TeamRepositoryException {
		ConfigurationProvider configurationProvider = (ConfigurationProvider) provider;
		if (configurationProvider != null) {
			WorkspaceComponentPair wcp = configurationProvider.getWorkspaceComponentPair();
			if (wcp != null) {
				IWorkspaceHandle workspaceHandle = wcp.getWorkspace();
				IComponentHandle componentHandle = wcp.getComponent();
				ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(workspaceHandle, new IComponentHandle[0]);
				ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(componentHandle);
				return rtc.getConfigForComponentEntry(workspaceHandle, componentHandle);
			} else if (configurationProvider.getBaseline() != null) {
				ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(configurationProvider.getBaseline());
				return retrieveOrBuildConfigHandleFromBaseline(configurationProvider.getBaseline());
			} else if (configurationProvider.getConfiguration() != null) {
				return configurationProvider.getConfiguration();
			}
		}
		return null;
	}
	
	@Override
	public void cacheBlameResult(UUID stateId, IChangeSetHandle[] changeSetHandles, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		StateCacheTableHelper helper = new StateCacheTableHelper(rtc);
		StateCacheData[] result = helper.queryForBlameData(new UUID[] { stateId });
		if (result[0] != null) {
			return;
		}
		helper.addBlame(stateId, changeSetHandles);
	}
	
	@Override
	public IChangeSetHandle[] fetchBlameResult(UUID stateId, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		StateCacheTableHelper helper = new StateCacheTableHelper(rtc);
		StateCacheData[] result = helper.queryForBlameData(new UUID[] { stateId });
		if (result[0] != null) {
			return result[0].getBlame();
		}
		return null;
	}
	
	@Override
	public ExternalLinkEntry[] getLinks(IVersionableHandle vh, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		Collection<ILink> links = ExtendAttributesOperationsUtil.getLinks(vh, rtc, true);
		return createExternalLinkEntryArray(links);
	}

	@Override
	public ExternalLinkEntries[] getLinksInternal(IVersionableHandle[] itemStateHandles, String[] optionsArray, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		Map<StateId<IVersionable>, Collection<ILink>> linkData = ExtendAttributesOperationsUtil.getLinks(Arrays.asList(itemStateHandles), rtc, true);
		ExternalLinkEntries[] result = new ExternalLinkEntries[itemStateHandles.length];
		int i = 0;
		for(IVersionableHandle h : itemStateHandles) {
			StateId<IVersionable> key = new StateId<>(h);
			Collection<ILink> links = linkData.get(key);
			ExternalLinkEntries entries = ScmDtoFactory.eINSTANCE.createExternalLinkEntries();
			entries.getLinks().addAll(Arrays.asList(createExternalLinkEntryArray(links)));
			result[i++] = entries;
		}
		return result;
	}
	
	private ExternalLinkEntry[] createExternalLinkEntryArray(Collection<ILink> links) {
		if (links != null && !links.isEmpty()) {
			Collection<ExternalLinkEntry> linkInfo = NewCollection.arrayList();
			for (ILink link : links) {
				if (link.getTargetRef().isURIReference()) {
					ExternalLinkEntry linkEntry = ScmDtoFactory.eINSTANCE.createExternalLinkEntry();
					linkEntry.setType(link.getLinkTypeId());
					linkEntry.setToLink(((IURIReference) link.getTargetRef()).getURI().toString());
					linkInfo.add(linkEntry);
				}
			}
			return linkInfo.toArray(new ExternalLinkEntry[linkInfo.size()]);
		} else {
			return new ExternalLinkEntry[0];
		}
	}
	
	private Collection<IncomingLinkDTO> toIncomingLinkDTO(IScmLinkQueryService.ILinkQueryResults queryResults, URI targetUri) {
		Collection<IncomingLinkDTO> linkIncoming = NewCollection.arrayList();
		
		if (queryResults != null && queryResults.getRelatedObjects(targetUri) != null) {
			for (Map.Entry<IScmLinkQueryService.IRelationshipInfo, Collection<URI>> entry : queryResults.getRelatedObjects(targetUri).entrySet()) {
				IScmLinkQueryService.IRelationshipInfo relationship = entry.getKey();
				for (URI sourceUri : entry.getValue()) {
					IncomingLinkDTO linkEntry = ScmDto2Factory.eINSTANCE.createIncomingLinkDTO();
					linkEntry.setDisplayLabel(relationship.getRelationshipDisplayName());
					linkEntry.setSourceURI(sourceUri.toASCIIString());
					linkEntry.setIconURI(relationship.getRelationshipIcon().toASCIIString());
					linkIncoming.add(linkEntry);
				}
			}
		}
		
		return linkIncoming;
	}

	private Collection<IncomingLinkDTO> getLocalIncomingLinks(URI targetUri, URI gcUri, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		URI[] targets = new URI[] { targetUri };
		IScmServiceGetter serviceGetter = ScmServiceUtils.getter((AbstractScmService) rtc.getServiceCalled());
		IScmLinkQueryService.ILinkQueryResults queryResults = VersionableUtils.queryLocalIncomingLinks(targets, gcUri, serviceGetter);
		return toIncomingLinkDTO(queryResults, targetUri);
	}

	private Collection<IncomingLinkDTO> getRemoteIncomingLinks(URI targetUri, URI gcUri, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		IScmLinkQueryService scmLinkQueryService = (IScmLinkQueryService) rtc.service(IScmLinkQueryService.class);
		URI[] targets = new URI[] {targetUri};
		IScmLinkQueryService.ILinkQueryResults queryResults = scmLinkQueryService.queryForLinks(targets, gcUri);
		return toIncomingLinkDTO(queryResults, targetUri);
	}
	
	private Map<IScmLinkQueryService.IRelationshipInfo, Collection<URI>> mergeIncomingLinks(
			Map<IScmLinkQueryService.IRelationshipInfo, Collection<URI>> links1,
			Map<IScmLinkQueryService.IRelationshipInfo, Collection<URI>> links2) {
		
		Map<IScmLinkQueryService.IRelationshipInfo, Collection<URI>> mergedLinks = NewCollection.hashMap(links1);
		for (Map.Entry<IScmLinkQueryService.IRelationshipInfo, Collection<URI>> links2Entry : links2.entrySet()) {
			IScmLinkQueryService.IRelationshipInfo relationshipInfo = links2Entry.getKey();
			Collection<URI> allRelatedObjs = links2Entry.getValue();
			if (mergedLinks.containsKey(relationshipInfo)) {
				allRelatedObjs = NewCollection.hashSet(allRelatedObjs);
				allRelatedObjs.addAll(mergedLinks.get(relationshipInfo));
			}
			mergedLinks.put(relationshipInfo, allRelatedObjs);
		}
		return mergedLinks;
	}

	private Map<IVersionableHandle, Map<IScmLinkQueryService.IRelationshipInfo, Collection<URI>>> getIncomingLinksInternal(
			Collection<? extends IVersionableHandle> vhs, URI gcUri, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

		Map<IVersionableHandle, URI> targetURLMap = NewCollection.hashMap();
		IScmServiceGetter serviceGetter = ScmServiceUtils.getter((AbstractScmService) rtc.getServiceCalled());
		IServerDescriptionService service = (IServerDescriptionService) serviceGetter.getService(IServerDescriptionService.class);

		for (IVersionableHandle handle : vhs) {
			targetURLMap.put(handle, VersionableUtils.getConceptResourceUri(service, handle));
		}

		URI[] targetURLs = targetURLMap.values().toArray(new URI[0]);
		IScmLinkQueryService.ILinkQueryResults localIncommingLinks = VersionableUtils.queryLocalIncomingLinks(targetURLs, gcUri, serviceGetter);

		IScmLinkQueryService scmLinkQueryService = (IScmLinkQueryService) rtc.service(IScmLinkQueryService.class);
		IScmLinkQueryService.ILinkQueryResults remoteIncommingLinks = scmLinkQueryService.queryForLinks(targetURLs, gcUri);

		Map<IVersionableHandle, Map<IScmLinkQueryService.IRelationshipInfo, Collection<URI>>> allIncomingLinks = NewCollection.hashMap();

		for (IVersionableHandle handle : vhs) {
			URI targetURL = targetURLMap.get(handle);

			boolean hasLocalLinks = localIncommingLinks != null && localIncommingLinks.getRelatedObjects(targetURL) != null;
			boolean hasRemoteLinks = remoteIncommingLinks != null && remoteIncommingLinks.getRelatedObjects(targetURL) != null;

			if (hasLocalLinks || hasRemoteLinks) {
				if (!hasRemoteLinks) {
					allIncomingLinks.put(handle, localIncommingLinks.getRelatedObjects(targetURL));
				} else if (!hasLocalLinks) {
					allIncomingLinks.put(handle, remoteIncommingLinks.getRelatedObjects(targetURL));
				} else {
					allIncomingLinks.put(handle, mergeIncomingLinks(localIncommingLinks.getRelatedObjects(targetURL), remoteIncommingLinks.getRelatedObjects(targetURL)));
				}
			}
		}

		return allIncomingLinks;
	}

	@Override
	public IncomingLinkDTO[] getIncomingLinks(IVersionableHandle vh, String gcURL, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		IServerDescriptionService service = (IServerDescriptionService) ServiceUtils.getter((AbstractScmService) rtc.getServiceCalled()).getService(IServerDescriptionService.class);
		URI targetUri = VersionableUtils.getConceptResourceUri(service, vh);
		URI gcUri = GCUriUtils.optionalUri(gcURL);

		Collection<IncomingLinkDTO> localIncomingLinks = getLocalIncomingLinks(targetUri, gcUri, monitor);
		Collection<IncomingLinkDTO> remoteIncomingLinks = getRemoteIncomingLinks(targetUri, gcUri, monitor);
		localIncomingLinks.addAll(remoteIncomingLinks);

		return localIncomingLinks.toArray(new IncomingLinkDTO[localIncomingLinks.size()]);
	}

	private OslcFileLinkDTO createOslcFileLinkDTOFromILink(ILink link, String gcURL) throws TeamRepositoryException {
		if (link.getTargetRef().isURIReference()) {
			
			URI relatedArtifactConceptUri = ((IURIReference) link.getTargetRef()).getURI();
			
			OslcFileLinkDTO linkEntry = ScmDto2Factory.eINSTANCE.createOslcFileLinkDTO();
			linkEntry.setIsOutgoingLink(true);
			
			FileLinkTypes.FileLinkTypeInfo linkTypeInfo = (FileLinkTypes.FileLinkTypeInfo) FileLinkTypes.getSupportedLinkTypes().get(link.getLinkTypeId());
			if (linkTypeInfo != null) {
				linkEntry.setOslcRelationshipUri(linkTypeInfo.getOslcPropertyUri().toString());
				linkEntry.setRelationshipDisplayName(linkTypeInfo.getLabel());
				IServerDescriptionService serverDescriptionService = (IServerDescriptionService) ServiceUtils.getter((AbstractScmService) rtc.getServiceCalled()).getService(IServerDescriptionService.class);
				URI iconUri = linkTypeInfo.getPublicIconUrl(UriUtils.getPublicRepositoryURL(serverDescriptionService));
				linkEntry.setRelationshipIcon(iconUri==null ? null : iconUri.toString());
			} else {
				linkEntry.setOslcRelationshipUri(link.getLinkTypeId());
				linkEntry.setRelationshipDisplayName(link.getLinkTypeId());
				linkEntry.setRelationshipIcon(null);
			}
			
			URI gcUri = GCUriUtils.optionalUri(gcURL);
			linkEntry.setRelatedArtifactUrl(GCUriUtils.makeGCQualifiedUri(relatedArtifactConceptUri, gcUri).toString());

			return linkEntry;
		}
		return null;
	}

	private RelatedArtifactsDTO createRelatedArtifactsDTOFromILinks(Collection<ILink> links, String gcURL) throws TeamRepositoryException {
		// Null, not an empty DTO, for no links. Callers test for both null and empty.
		if(links == null || links.isEmpty()) return null;
		
		RelatedArtifactsDTO entries = ScmDto2Factory.eINSTANCE.createRelatedArtifactsDTO();
		
		for(ILink link : links) {
			OslcFileLinkDTO linkEntry = createOslcFileLinkDTOFromILink(link, gcURL);
			// Links that convert to null are skipped rather than failing the whole item.
			if(null!=linkEntry) {
				entries.getRelatedArtifacts().add(linkEntry);
			}
		}
		
		return entries;
	}

	private RelatedArtifactsDTO createRelatedArtifactsDTOFromIncomingLinks(
			Map<com.ibm.team.scm.sdk.IScmLinkQueryService.IRelationshipInfo, Collection<URI>> links, String gcURL) {
		if(links == null || links.isEmpty()) return null;
		
		RelatedArtifactsDTO relatedArtifactsDTO = ScmDto2Factory.eINSTANCE.createRelatedArtifactsDTO();
		
		URI gcUri = GCUriUtils.optionalUri(gcURL);
		
		for(Map.Entry<IScmLinkQueryService.IRelationshipInfo, Collection<URI>> entry : links.entrySet()) {
			IScmLinkQueryService.IRelationshipInfo relationshipInfo = entry.getKey();
			Collection<URI> relatedObjects = entry.getValue();
			for(URI uri : relatedObjects) {
				OslcFileLinkDTO linkEntry = ScmDto2Factory.eINSTANCE.createOslcFileLinkDTO();

				// Every entry built here is an incoming link, which keeps it apart from outgoing
				// entries merged into the same DTO.
				linkEntry.setIsOutgoingLink(false);
				
				linkEntry.setOslcRelationshipUri(relationshipInfo.getOslcPropertyForTheRelationship());
				linkEntry.setRelationshipDisplayName(relationshipInfo.getRelationshipDisplayName());
				URI iconUri = relationshipInfo.getRelationshipIcon();
				// The icon is optional and stays null when the relationship has none.
				linkEntry.setRelationshipIcon(iconUri == null ? null : iconUri.toString());
				linkEntry.setRelatedArtifactUrl(GCUriUtils.makeGCQualifiedUri(uri, gcUri).toString());
				
				relatedArtifactsDTO.getRelatedArtifacts().add(linkEntry);
			}
		}

		return relatedArtifactsDTO;
	}

	/**
	 * Returns an array parallel to itemStateHandles. An entry stays null when the item is
	 * unreadable, has no links, or neither fetch option was given. Options other than the two link
	 * flags are ignored.
	 */
	public RelatedArtifactsDTO[] getRelatedArtifacts(IVersionableHandle[] itemStateHandles, String gcURL,
			String [] options, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				
		Set<String> fetchOptions = NewCollection.hashSet(Arrays.asList(options));
		
		RelatedArtifactsDTO [] result = new RelatedArtifactsDTO[itemStateHandles.length];
		// A hash set, so duplicate handles are queried once. The per-index results below are
		// looked up again for every position.
		Collection<? extends IVersionableHandle  > stateHandlesToQuery = NewCollection.hashSet(Arrays.asList(itemStateHandles));
				
		//remove the items you can't read!
		boolean [] readSatus = ReadAccessUtils.getFactory().getValidator(rtc).validateStates(itemStateHandles);
		// readSatus is indexed like itemStateHandles, so removal goes by the handle at the same
		// position.
		for(int i = 0; i < readSatus.length; i++) {
			if(!readSatus[i]) {
				stateHandlesToQuery.remove(itemStateHandles[i]);
			}
		}

		if(fetchOptions.contains("FETCH_OUTGOING_LINKS")) {
			Map<StateId<IVersionable>, Collection<ILink>> linkData = ExtendAttributesOperationsUtil.getLinks(stateHandlesToQuery,rtc,false);

			for(int i = 0 ; i < itemStateHandles.length;i++) {
				// Map keys are StateIds, so the lookup wraps the handle the same way. Removed
				// unreadable handles find no entry and keep a null slot.
				StateId<IVersionable> key = new StateId<IVersionable>(itemStateHandles[i]);
				
				RelatedArtifactsDTO outgoingRelatedArtifacts = createRelatedArtifactsDTOFromILinks(linkData.get(key),gcURL);
				// A DTO can come back empty when every link converts to null. Only non-empty
				// results are stored.
				if(outgoingRelatedArtifacts!=null &&  !outgoingRelatedArtifacts.getRelatedArtifacts().isEmpty()) {
					result[i] = outgoingRelatedArtifacts;
				}
			}
		}
		
		URI gcURI = GCUriUtils.optionalUri(gcURL); //needed for building incoming links url
		if(fetchOptions.contains("FETCH_INCOMING_LINKS") && gcURI!=null) {
			
			Map<IVersionableHandle, Map<IScmLinkQueryService.IRelationshipInfo, Collection<URI>>> incomingLinks = getIncomingLinksInternal(stateHandlesToQuery, gcURI, monitor);

			for(int i = 0 ; i < itemStateHandles.length;i++) {
				IVersionableHandle h = itemStateHandles[i];

				// merge incoming links into the outgoing ones of the same item
				RelatedArtifactsDTO incomingRelatedArtifacts = createRelatedArtifactsDTOFromIncomingLinks(incomingLinks.get(h),gcURL);
				if(incomingRelatedArtifacts!=null &&  !incomingRelatedArtifacts.getRelatedArtifacts().isEmpty()) {
					// With no outgoing links, the incoming DTO is used as the result itself.
					if (result[i] == null) {
						result[i] = incomingRelatedArtifacts;
					}
					else {
						result[i].getRelatedArtifacts().addAll(incomingRelatedArtifacts.getRelatedArtifacts());
					}
				}
			}
			return result;
		}

		return result;
	}

	
	//
	// Helper method
	//
	
	private List<ComponentEntry> getComponentEntries(IWorkspaceHandle ws) throws TeamRepositoryException {
		List<ComponentEntryHandle> ceHandles = new ArrayList<ComponentEntryHandle>(WorkspaceUtils.findComponentEntriesForWorkspace(ws, rtc));
		List<ComponentEntry> resultEntry = new ArrayList<ComponentEntry>();
		int left = ceHandles.size();
		// fetch in batches of 2048 handles
		for(int i = 0 ; left > 0; i++) {
			int from = i * 2048;
			// With 5000 handles this fetches 2048, 2048, then 904. The last batch is sized by what
			// is left.
			int size = Math.min(2048,left);

			List<ComponentEntry> fetched = rtc.fetchLatest(ceHandles.subList(from, from + size));
			resultEntry.addAll(fetched);
			left -= size;
		}
		return resultEntry;
	}
	
	/**
	 * Accepts a workspace component state, a workspace handle or a baseline set handle. Any other
	 * reference is rejected with IllegalArgumentException.
	 */
	public IHistoryReferenceDescription getHistoryDescription(IHistoryReference historyReference,
			IComponentHandle [] componentFilter, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		
		IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		
		HistoryReferenceDescriptionDTO result = ScmDto2Factory.eINSTANCE.createHistoryReferenceDescriptionDTO();
		result.setHistoryReference(historyReference);

		if (historyReference instanceof WorkspaceComponentState) {
			WorkspaceComponentState state = (WorkspaceComponentState)historyReference;

			Collection<HistoricEntry> entries = HistoricEntryUtils.getComponentsInWorkspace(
					state, componentFilter,rtc).values();

			// build component state list
			long date = -1;
			for (HistoricEntry he : entries) {
				result.getComponentStates().add(HistoricEntryUtils.createComponentState(he,rtc));
				if (state.getComponent().getItemId().equals(he.getComponentId())) {
					date = he.getDate();
				}
			}
			
			// No listed entry belonged to the state's own component, so its date comes from that
			// state's own historic entry.
			if (date == -1) {
				HistoricEntry historicEntry = rtc.fetchHistoricEntry(state);
				date = historicEntry.getDate();
			}
			result.setName(rtc.fetchLatest(state.getWorkspace()).getName());
			result.setDate(date);
		} else if (historyReference instanceof IWorkspaceHandle) {
			IWorkspace workspace = rtc.fetchLatest((IWorkspaceHandle)historyReference);
			// Reading the workspace itself is checked first. Per-component access is filtered
			// further down.
			validator.checkReadAccess(workspace, new IComponentHandle[0]);
			result.setName(workspace.getName());
			Date date = workspace.modified();
			if (date != null) {
				result.setDate(date.getTime());
			}
			
			HistoricEntry currentEntry = HistoricEntryUtils.getCurrentState(workspace,rtc);
			
			// When a current state exists, it replaces the workspace handle as the reference, and
			// its date overrides the modified date.
			if (currentEntry != null) {
				WorkspaceComponentState currentState = HistoricEntryUtils.createWorkspaceComponentState(
						currentEntry.getWorkspaceId(), currentEntry.getComponentId(), currentEntry.getIndex());
				result.setHistoryReference(currentState);
				result.setDate(currentEntry.getDate());
			}
			
			// A null filter becomes an empty list.
			List<IComponentHandle> filter = componentFilter != null ? (List<IComponentHandle>) Arrays.asList(componentFilter) : Collections.<IComponentHandle>emptyList();
			
			Collection<ComponentEntry> componentEntries = WorkspaceUtils.findComponentEntriesForComponentsInWorkspace(workspace, filter, rtc);
			
			// Components are matched by item id, so unreadable components are left out instead of
			// failing the call.
			Set<UUID> accessible = checkPermissions(componentEntries, validator);
			
			for (ComponentEntry entry : componentEntries){
				if(accessible.contains(entry.getComponent().getItemId())){
					result.getComponentStates().add(HistoricEntryUtils.createComponentState(entry));
				}
			}

		} else if (historyReference instanceof IBaselineSetHandle) {
			// The access check also returns the fetched snapshot.
			IBaselineSet snapshot = validator.checkReadAccess((IBaselineSetHandle)historyReference);
			result.setName(snapshot.getName());
			result.setDate(snapshot.getCreationDate().getTime());

			// An empty filter keeps every component.
			Set<UUID> filter = new HashSet<UUID>();
			if (componentFilter != null) {
				for (IComponentHandle handle : componentFilter) {
					filter.add(handle.getItemId());
				}
			}

			// build component state list
			List<IBaselineHandle> baselineHandles = snapshot.getBaselines();
			for (int i = 0; i < baselineHandles.size(); i += 2048) {
				// For 5000 baselines the ranges are [0,2048), [2048,4096) and [4096,5000).
				int end = Math.min(i + 2048, baselineHandles.size());
				List<Baseline> baselines = rtc.fetchLatest(baselineHandles.subList(i, end));
				// Unreadable baselines are dropped without raising an error.
				for (Baseline b : validator.filterForReadAccess(baselines)) {
					if (!filter.isEmpty() && !filter.contains(b.getComponent().getItemId()))
						continue;
					result.getComponentStates().add(HistoricEntryUtils.createComponentState(b));
				}
			}
		} else {
			throw new IllegalArgumentException();
		}

		return result;
	}

	/**
	 * Returns the item ids of the components the validator lets through. Duplicate components
	 * collapse to one id.
	 */
	private Set<UUID> checkPermissions(Collection<ComponentEntry> componentEntries, IScmReadAccessValidator validator) throws TeamRepositoryException {
		List<IComponentHandle> readAccess = new ArrayList<IComponentHandle>(componentEntries.size());
		
		for (ComponentEntry entry : componentEntries) {
			readAccess.add(entry.getComponent());
		}
		
		readAccess = validator.filterForReadAccess(readAccess);

		Set<UUID> accessible = new HashSet<UUID>();
		for (IComponentHandle handle : readAccess) {
			accessible.add(handle.getItemId());
		}
		return accessible;
	}


}
