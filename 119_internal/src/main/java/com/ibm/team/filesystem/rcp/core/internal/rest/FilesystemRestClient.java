/*
 * Answers the file-system daemon's client requests by turning parameter objects into calls on
 * repository, workspace, sandbox, sync-view, patch and link services, and packing the results into
 * DTOs. Most public methods hand their parameters to static utilities. Inline logic covers file
 * restore, login, change-explorer comparisons and change logs, ignore rules, local moves,
 * delete/add combining and sandbox registration. installationNotification must run first, because
 * the corruption listeners and the sandbox-ownership wait use the handler and channel it stores.
 * Singletons keep state between calls; comparison ids come from postCompareCE or postOpenCE, serve
 * the change-explorer queries and are freed by postDeallocateCE.
 */
package com.ibm.team.filesystem.rcp.core.internal.rest;
import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.daemon.IServerController;
import com.ibm.team.filesystem.client.daemon.JSONHandler;
import com.ibm.team.filesystem.client.daemon.JSONReceiver;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICorruptCopyFileAreaListener;
import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.util.CoreUtil;
import com.ibm.team.filesystem.client.internal.rest.util.LoginUtil;
import com.ibm.team.filesystem.client.internal.rest.util.RestoreFileDilemmaUtil;
import com.ibm.team.filesystem.client.internal.rest.util.SandboxUpdateDilemmaUtil;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotId;
import com.ibm.team.filesystem.client.operations.BackupDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ChangePropertiesDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IChangePropertiesRequest;
import com.ibm.team.filesystem.client.rest.IFilesystemRestClient;
import com.ibm.team.filesystem.client.rest.parameters.ParmsActivate;
import com.ibm.team.filesystem.client.rest.parameters.ParmsComponentTarget;
import com.ibm.team.filesystem.client.rest.parameters.ParmsDeactivate;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLoadFileRequest;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLoadFiles;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLogin;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLogout;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSandboxes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsTeamRepository;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspaceTarget;
import com.ibm.team.filesystem.client.restproxy.notification.IServerNotificationChannel;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.internal.rest.client.core.FilesystemRestClientDTOcoreFactory;
import com.ibm.team.filesystem.common.internal.rest.client.core.TeamRepositoriesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.TeamRepositoryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.load.FilesystemRestClientDTOloadFactory;
import com.ibm.team.filesystem.common.internal.rest.client.load.LoadFileOperationResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.load.LoadFileResultDTO;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.changes.ActiveWorkspaceManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.WorkspaceCollaboration;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.operations.LoadFileRequest;
import com.ibm.team.filesystem.rcp.core.internal.operations.RestoreFileOperation;
import com.ibm.team.filesystem.rcp.core.internal.rest.util.IgnoredResourcesDTOUtil;
import com.ibm.team.filesystem.rcp.core.internal.rest.util.LockedResourcesDTOUtil;
import com.ibm.team.filesystem.rcp.core.internal.rest.util.OutOfSyncWorkspacesDTOUtil;
import com.ibm.team.filesystem.rcp.core.internal.rest.util.PortUpdateDTOUtil;
import com.ibm.team.filesystem.rcp.core.internal.rest.util.SyncViewDTOUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.util.ItemId;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.preferences.InstanceScope;
import com.ibm.team.calm.foundation.common.internal.rcp.dto.OslcDialog_DTO;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.internal.rest.util.LoadUtil;
import com.ibm.team.filesystem.client.internal.rest.util.PortsDTOUtil;
import com.ibm.team.filesystem.client.internal.rest.util.ResourceUtil;
import com.ibm.team.filesystem.client.internal.rest.util.ShareUtil;
import com.ibm.team.filesystem.client.internal.rest.util.VerifyOutOfSyncUtil;
import com.ibm.team.filesystem.client.internal.rest.util.WorkspaceUtil;
import com.ibm.team.filesystem.client.operations.ICloseChangeSetsOperation;
import com.ibm.team.filesystem.client.operations.IMetadataValidateOperation;
import com.ibm.team.filesystem.client.rest.parameters.ParmsChangeSetsBaseline;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCompleteChangeSets;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCreateChangeSet;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetLinkTypes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetRelatedArtifacts;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGlobalConfigurationDialog;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLoad;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLoadComponentVersionables;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLoadVersionable;
import com.ibm.team.filesystem.client.rest.parameters.ParmsLockResources;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPostValidateSandbox;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPostWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPostWorkspaceFromHistoryReference;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResourceIncomingLinksProperties;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResourceOutgoingLinksProperties;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResourceProperties;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResourcePropertyUpdates;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSandboxPaths;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSetChangeSetComment;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSetCurrentChangeSet;
import com.ibm.team.filesystem.client.rest.parameters.ParmsShare;
import com.ibm.team.filesystem.client.rest.parameters.ParmsShareRequest;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSyncDescription;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSyncSameOccurrences;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUnload;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUnlockResources;
import com.ibm.team.filesystem.client.rest.parameters.ParmsVerifyInSync;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.CompleteChangeSetsResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.CreateResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.FilesystemRestClientDTOchangesetFactory;
import com.ibm.team.filesystem.common.internal.rest.client.core.WorkspaceDetailsDTO;
import com.ibm.team.filesystem.common.internal.rest.client.corruption.FilesystemRestClientDTOcorruptionFactory;
import com.ibm.team.filesystem.common.internal.rest.client.corruption.MetadataValidationResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.load.LoadEvaluationDTO;
import com.ibm.team.filesystem.common.internal.rest.client.load.LoadResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.load.UnLoadResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.locks.LockResourcesResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.locks.LockedResourcesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.locks.UnlockResourcesResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.CustomAttributesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.FileLinkTypeDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.FileLinkTypeInfoDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.RelatedArtifactsDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.ResourceIncomingLinksDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.ResourceLinksDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.ResourcePropertyChangeResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.ResourcesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.SandboxPathsResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.share.ShareResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.BaselineSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.DescriptionSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.OutOfSyncWorkspacesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.SameOccurrencesSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.SyncStatusDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.SyncViewDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.VerifyInSyncResultDTO;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.listeners.EventManager;
import com.ibm.team.filesystem.rcp.core.internal.rest.util.SearchChangesUtil;
import com.ibm.team.filesystem.rcp.core.internal.rest.util.SyncDescriptionUtil;
import com.ibm.team.scm.common.IChangeSetHandle;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import org.eclipse.osgi.util.NLS;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.rest.util.CommitUtil;
import com.ibm.team.filesystem.client.internal.rest.util.ConflictResolutionUtil;
import com.ibm.team.filesystem.client.internal.rest.util.DeliverUtil;
import com.ibm.team.filesystem.client.internal.rest.util.SuspendResumeDiscardChangeSetUtil;
import com.ibm.team.filesystem.client.internal.rest.util.UndoChangesUtil;
import com.ibm.team.filesystem.client.internal.rest.util.WorkspaceUpdateUtil;
import com.ibm.team.filesystem.client.internal.snapshot.ISnapshot;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotSyncReport;
import com.ibm.team.filesystem.client.rest.parameters.ParmsAutoMerge;
import com.ibm.team.filesystem.client.rest.parameters.ParmsChangeLogCE;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCheckInChanges;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCheckInComponentRequest;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCheckInVersionablesRequest;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCompareCE;
import com.ibm.team.filesystem.client.rest.parameters.ParmsContext;
import com.ibm.team.filesystem.client.rest.parameters.ParmsDeliver;
import com.ibm.team.filesystem.client.rest.parameters.ParmsDiscardChangeSets;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRemoveSuspendedChangeSets;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResolveAsMerged;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResolveWithProposed;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResumeChangeSets;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSuspendChangeSets;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUndoCheckedInChanges;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUndoLocalChanges;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspaceUpdate;
import com.ibm.team.filesystem.common.changemodel.IPathResolver;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.CheckInResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.DeliverResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.DiscardResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.ResumeResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.SuspendResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.UndoCheckedInChangesResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.UndoLocalChangesResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.WorkspaceUpdateResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.conflict.ResolveAsMergedResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.conflict.ResolveAutoMergeResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.conflict.ResolveWithProposedEvaluationDTO;
import com.ibm.team.filesystem.common.internal.rest.client.conflict.ResolveWithProposedResultDTO;
import com.ibm.team.filesystem.rcp.core.internal.changelog.BaseChangeLogEntryVisitor;
import com.ibm.team.filesystem.rcp.core.internal.changelog.ChangeLogCustomizer;
import com.ibm.team.filesystem.rcp.core.internal.changelog.CsvChangeLogEntryVisitor;
import com.ibm.team.filesystem.rcp.core.internal.changelog.GenerateChangeLogOperation;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComparePathResolver;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.CopyFileAreaPathResolver;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.SnapshotPathResolver;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.LocalChangeSource;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IHistoryReference;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.common.internal.dto2.WorkspaceComponentState;
import java.util.Collections;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.ignore.DefaultIgnoreProvider;
import com.ibm.team.filesystem.client.internal.ignore.IgnoreRule;
import com.ibm.team.filesystem.client.internal.ignore.JazzIgnoreFile;
import com.ibm.team.filesystem.client.internal.rest.util.ISyncViewProxy;
import com.ibm.team.filesystem.client.internal.rest.util.IgnoresUtil;
import com.ibm.team.filesystem.client.internal.rest.util.RefreshUtil;
import com.ibm.team.filesystem.client.internal.snapshot.FlowType;
import com.ibm.team.filesystem.client.rest.parameters.ParmsDeallocateCE;
import com.ibm.team.filesystem.client.rest.parameters.ParmsDeleteWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetWorkspaceDetails;
import com.ibm.team.filesystem.client.rest.parameters.ParmsIgnoreLocationList;
import com.ibm.team.filesystem.client.rest.parameters.ParmsIgnoreRuleList;
import com.ibm.team.filesystem.client.rest.parameters.ParmsOpenCE;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPutComponent;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPutWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRecomputeLocalChanges;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.common.internal.rest.client.ignores.FilesystemRestClientDTOignoresFactory;
import com.ibm.team.filesystem.common.internal.rest.client.ignores.IgnoreRulesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.ComponentSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.GetWorkspaceDetailsResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.PutWorkspaceResultDTO;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changelog.BufferedChangeLogOutput;
import com.ibm.team.filesystem.rcp.core.internal.changelog.ChangeLogEntryVisitor;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.SyncCache;
import com.ibm.team.filesystem.rcp.core.operations.IgnoreOperation;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.internal.ScmRestServiceUtil;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.internal.ClientConfigurationChangeFactory;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.rest.util.Pair;
import com.ibm.team.filesystem.client.internal.snapshot.ComponentSyncReportFragment;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotSyncReportFragment;
import com.ibm.team.filesystem.client.internal.utils.PathUtils;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetAllStructuralChangesCE;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetBaselineChangesCE;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetChangeSets;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetChangedComponentCE;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetComponentsCE;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetStructuralChangesCE;
import com.ibm.team.filesystem.client.rest.parameters.ParmsInputNameCE;
import com.ibm.team.filesystem.client.rest.parameters.ParmsMoveResources;
import com.ibm.team.filesystem.common.changemodel.ChangeDescription;
import com.ibm.team.filesystem.common.changemodel.ConfigurationChange;
import com.ibm.team.filesystem.common.internal.rest.client.sync.CEBaselineSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.CEComponentSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.CESyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.ChangeSetSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.FilesystemRestClientDTOsyncFactory;
import com.ibm.team.filesystem.common.internal.util.ItemUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ConfigurationChangeFactory;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IBaseline;
import java.util.Set;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import com.ibm.team.filesystem.client.internal.copyfileareas.CopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICorruptCopyFileAreaEvent;
import com.ibm.team.filesystem.client.internal.rest.util.BaselineUtil;
import com.ibm.team.filesystem.client.internal.rest.util.MoveInRepositoryUtil;
import com.ibm.team.filesystem.client.operations.IMetadataRepairOperation;
import com.ibm.team.filesystem.client.operations.MetadataRepairDilemmaHandler;
import com.ibm.team.filesystem.client.rest.parameters.ParmsAcceptAsPatch;
import com.ibm.team.filesystem.client.rest.parameters.ParmsChangeSummary;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCheckinPolicy;
import com.ibm.team.filesystem.client.rest.parameters.ParmsContentTransfer;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCorruptionListener;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCreateBaselineSet;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCreateBaselines;
import com.ibm.team.filesystem.client.rest.parameters.ParmsDeleteFoldersInWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsMergePatch;
import com.ibm.team.filesystem.client.rest.parameters.ParmsMoveFoldersInWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsMoveVersionablesInWorkspace;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPendingPatches;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRebuildSandbox;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRemoveBaselineSet;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRemovePatch;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSyncViewFilters;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUpdateBaseline;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUpdateBaselineSet;
import com.ibm.team.filesystem.common.internal.rest.client.corruption.RebuildCopyFileAreaDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.ChangeSummaryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.CheckinPolicyDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.ContentTransferDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.FilesystemRestClientDTOresourceFactory;
import com.ibm.team.filesystem.common.internal.rest.client.sync.AcceptAsPatchDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.MergePatchDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.PendingPatchesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.SyncViewFiltersDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.CreateBaselineResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.CreateBaselineSetResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.DeleteFoldersInWorkspaceResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.MoveFoldersInWorkspaceResultDTO;
import com.ibm.team.filesystem.rcp.core.internal.operations.AcceptHunksOperation;
import com.ibm.team.filesystem.rcp.core.internal.patches.ParsedPatch;
import com.ibm.team.filesystem.rcp.core.patches.Patch;
import com.ibm.team.filesystem.rcp.core.patches.PatchModel;
import com.ibm.team.filesystem.rcp.core.patches.PatchOpHandle;
import com.ibm.team.repository.rcp.common.collection.CollectionUtil;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Preferences;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.internal.Sandbox;
import com.ibm.team.filesystem.client.internal.Share;
import com.ibm.team.filesystem.client.internal.rest.MagicUtil;
import com.ibm.team.filesystem.client.internal.utils.IDaemonRegistry;
import com.ibm.team.filesystem.client.rest.exceptions.SandboxRegistrationException;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCombineDeleteAdd;
import com.ibm.team.filesystem.client.rest.parameters.ParmsFindShareablesList;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetBaselines;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetIgnoredResourcesPaths;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetShares;
import com.ibm.team.filesystem.client.rest.parameters.ParmsMagicList;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRegisteredSandboxes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRelocateChanges;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.internal.rest.client.core.SandboxDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.ShareDTO;
import com.ibm.team.filesystem.common.internal.rest.client.ignores.IgnoredResourcesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.FindShareableDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.FindShareablesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.resource.MagicDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.GetBaselineSetsDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.GetBaselinesDTO;
import com.ibm.team.filesystem.rcp.core.internal.CoreShareablesUtil;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolder;
import java.io.File;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import com.ibm.team.calm.foundation.common.ServiceProvider;
import com.ibm.team.filesystem.client.IFileContentManager;
import com.ibm.team.filesystem.client.internal.calm.OslcLinkUtil;
import com.ibm.team.filesystem.client.rest.parameters.ParmsAssociateChangeRequestInfo;
import com.ibm.team.filesystem.client.rest.parameters.ParmsAssociateFileInfo;
import com.ibm.team.filesystem.client.rest.parameters.ParmsDeleteContent;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPostAddChangeRequest;
import com.ibm.team.filesystem.client.rest.parameters.ParmsPostRemoveChangeRequest;
import com.ibm.team.filesystem.client.rest.parameters.ParmsProjectPickerInfo;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSandboxListening;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSandboxLoadRules;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSetVersionablePermissionsRequest;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.AddChangeRequestDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.AssociateChangeRequestInfoDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.AssociateFileInfoDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.RemoveChangeRequestDTO;
import com.ibm.team.filesystem.common.internal.rest.client.load.SandboxLoadRulesResultDTO;
import com.ibm.team.filesystem.rcp.core.internal.oslc.OslcLinkPickerUtil;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.process.common.IAccessGroupHandle;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.scm.client.IVersionableManager;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;
import com.ibm.team.scm.common.internal.util.FileLinkTypes;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.RestUtils;
import com.ibm.team.scm.common.links.ChangeSetLinks;
import com.ibm.team.scm.common.providers.ProviderFactory;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.SharingDescriptor;
import com.ibm.team.filesystem.client.rest.parameters.ParmsAbortCurrentPatch;
import com.ibm.team.filesystem.client.rest.parameters.ParmsAddToAcceptQueue;
import com.ibm.team.filesystem.client.rest.parameters.ParmsBaseline;
import com.ibm.team.filesystem.client.rest.parameters.ParmsBaselineCustomAttributes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsBaselineSetCustomAttributes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsBaselineSetGetCustomAttributes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsBaselineSetRelease;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCompleteCurrentPatch;
import com.ibm.team.filesystem.client.rest.parameters.ParmsComponentCustomAttributes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsCreateCurrentPatch;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetAcceptQueue;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGuessRepositoryURI;
import com.ibm.team.filesystem.client.rest.parameters.ParmsProcessAcceptQueue;
import com.ibm.team.filesystem.client.rest.parameters.ParmsRemoveFromAcceptQueue;
import com.ibm.team.filesystem.client.rest.parameters.ParmsReorderAcceptQueue;
import com.ibm.team.filesystem.client.rest.parameters.ParmsResolveLocalConflicts;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUndoMerges;
import com.ibm.team.filesystem.client.rest.parameters.ParmsUpdateCurrentPatch;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspaceCustomAttributes;
import com.ibm.team.filesystem.client.rest.parameters.ParmsWorkspaceSandboxSubfolder;
import com.ibm.team.filesystem.common.internal.rest.client.changeset.UndoMergesResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.conflict.AutoResolveLocalConflictsResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.core.BaselineDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.AbortCurrentPatchResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.AcceptQueueDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.CompleteCurrentPatchResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.ProcessAcceptQueueResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.patch.UpdateCurrentPatchResultDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.BaselineCustomAttributesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.ComponentCustomAttributesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.workspace.WorkspaceCustomAttributesDTO;
import com.ibm.team.scm.common.IPageDescriptor;

/**
 * Gets its handler and notification channel from the daemon through the JSONReceiver callbacks
 * below and serves the IFilesystemRestClient operations. Apart from the four fields declared here
 * it holds no state of its own; everything else it reads or changes lives in the singletons it
 * calls.
 */
public class FilesystemRestClient
    extends JSONReceiver
    implements IFilesystemRestClient
{
    /**
     * Notification channel of the installing handler, null until installationNotification runs.
     * The corruption listeners built in postCorruptionListener queue their events on it and read
     * this field when an event fires, not when the listener is created.
     */
    IServerNotificationChannel notifier;
    /**
     * Corruption listeners added through postCorruptionListener, keyed by the caller's listener
     * key. A later remove request with the same key can then hand the very same instance back to
     * SharingManager. put replaces the map entry when a key is added twice.
     */
    ConcurrentHashMap<String, ICorruptCopyFileAreaListener> corruptionListeners = new ConcurrentHashMap<String, ICorruptCopyFileAreaListener>();
    /**
     * Handler passed to installationNotification. countMySandboxes goes through it to the daemon
     * registry and compares registry entries with this daemon's port and key, so sandbox
     * registration needs the handler installed first.
     */
    private JSONHandler handler = null;
    /**
     * Listener returned when new-change-set notifications start, kept so that shutdownNotification
     * can stop exactly that listener.
     */
    private IListener newCsListener;

    /**
     * Before any request is served, pushes the stored automatic check-in preference into the sync
     * model's local synchronization manager. Auto-save therefore starts in the state last saved
     * through postCheckinPolicy.
     */
    public FilesystemRestClient()
    {
        // Reads the boolean under the key "auto commit" with default false. getCheckinPolicy reads
        // the same key with the same default and postCheckinPolicy writes it, so all three treat
        // an unset preference as off.
        boolean autoCheckin = new InstanceScope().getNode("com.ibm.team.filesystem.ide.ui").getBoolean("auto commit", false);
        ComponentSyncModel.getInstance().getLocalSynchronizationManager().setAutoSave(autoCheckin);
    }

    /**
     * Calls the base class first, then stores the handler before deriving the channel from it,
     * because every start call that follows needs the channel. Each start call attaches one
     * refresh source (sync view, new change sets, ignored resources, locked resources, out-of-sync
     * workspaces, port updates) to that single channel.
     */
    @Override
    public void installationNotification(IServerController controller, JSONHandler handler)
    {
        super.installationNotification(controller, handler);
        this.handler = handler;
        this.notifier = handler.getNotificationChannel();
        SyncViewDTOUtil.startSyncViewRefreshNotification(this.notifier);
        // This is the one start call whose return value is kept; shutdownNotification needs it to
        // stop the new-change-set notifications.
        this.newCsListener = SyncViewDTOUtil.startNewChangesetNotification(this.notifier);
        IgnoredResourcesDTOUtil.startIgnoredResourcesNotification(this.notifier);
        LockedResourcesDTOUtil.startLockedResourcesRefreshNotification(this.notifier);
        OutOfSyncWorkspacesDTOUtil.startOutOfSyncWorkspacesRefreshNotification(this.notifier);
        PortUpdateDTOUtil.startPortUpdateRefreshNotification(this.notifier);
    }

    /**
     * Runs the base shutdown, then stops the new-change-set listener saved at installation. If
     * installation never ran, the field is still null and that null is what gets passed.
     */
    @Override
    public void shutdownNotification()
    {
        super.shutdownNotification();
        SyncViewDTOUtil.stopNewChangesetNotification(this.newCsListener);
    }

    /**
     * Takes the repositories the platform service knows at this moment and converts them in the
     * service's array order, one progress unit per repository, so three repositories report three
     * units. Repositories are included whatever their login state; the DTO flags carry that state.
     */
    public TeamRepositoriesDTO getTeamRepositories(IProgressMonitor progress)
    {
        ITeamRepository[] repos = TeamPlatform.getTeamRepositoryService().getTeamRepositories();
        TeamRepositoriesDTO result = FilesystemRestClientDTOcoreFactory.eINSTANCE.createTeamRepositoriesDTO();
        SubMonitor monitor = SubMonitor.convert(progress, Messages.FilesystemRestClient_GETTING_REPO_LIST, repos.length);
        for (ITeamRepository repo : repos)
        {
            TeamRepositoryDTO repoDTO = convertToRepoDTO(repo);
            result.getRepositories().add(repoDTO);
            monitor.worked(1);
        }
        monitor.done();
        return result;
    }

    public TeamRepositoryDTO getTeamRepository(ParmsTeamRepository parms, IProgressMonitor progress)
    {
        // Looks the repository up by URL, passing the flag value 4 as written. When the service
        // has nothing for that URL the method returns null instead of throwing, so callers must
        // handle a missing DTO.
        ITeamRepository repo = TeamPlatform.getTeamRepositoryService().getTeamRepository(parms.repositoryUrl, 4);
        if (repo == null)
        {
            return null;
        }
        return convertToRepoDTO(repo);
    }

    /**
     * Flattens one repository into a DTO, turning the numeric error and login states into mutually
     * exclusive booleans. Error state 0, 1 and 2 set ErrorStateNone, ErrorStateIO and
     * ErrorStateAuth; login state 0 to 3 set LoggingIn, LoggedIn, LoggingOut and LoggedOut. For
     * example, error state 1 with login state 1 gives ErrorStateIO and StateLoggedIn true and the
     * other five flags false. A code outside those ranges leaves its whole group false.
     */
    private TeamRepositoryDTO convertToRepoDTO(ITeamRepository repo)
    {
        TeamRepositoryDTO repoDTO = FilesystemRestClientDTOcoreFactory.eINSTANCE.createTeamRepositoryDTO();
        repoDTO.setConnectionTimeout(repo.getConnectionTimeout());
        repoDTO.setErrorStateAuth(repo.getErrorState() == 2);
        repoDTO.setErrorStateIO(repo.getErrorState() == 1);
        repoDTO.setErrorStateNone(repo.getErrorState() == 0);
        // Last error, repository item id and logged-in contributor are optional. When the
        // repository has none, the DTO field is left unset rather than filled with a placeholder.
        if (repo.getLastError() != null)
        {
            repoDTO.setLastError(repo.getLastError().toString());
        }
        repoDTO.setName(repo.getName());
        if (repo.getId() != null)
        {
            repoDTO.setRepositoryItemIdId(repo.getId().getUuidValue());
        }
        // RepositoryItemIdId holds the raw UUID value of the repository id, while RepositoryId
        // holds whatever CoreUtil.translateRepositoryId produces; the two fields are filled
        // independently.
        repoDTO.setRepositoryId(CoreUtil.translateRepositoryId(repo));
        repoDTO.setRepositoryURI(repo.getRepositoryURI());
        repoDTO.setStateLoggedIn(repo.getState() == 1);
        repoDTO.setStateLoggedOut(repo.getState() == 3);
        repoDTO.setStateLoggingIn(repo.getState() == 0);
        repoDTO.setStateLoggingOut(repo.getState() == 2);
        repoDTO.setUserId(repo.getUserId());
        IContributor contributor = repo.loggedInContributor();
        if (contributor != null)
        {
            repoDTO.setContributorItemIdLoggedInContributor(contributor.getItemId().getUuidValue());
        }
        return repoDTO;
    }

    /**
     * Restores specific file states into sandboxes, in this order: requests become file-state
     * handles fetched in one batch; a RestoreFileOperation is built whose dilemma callbacks write
     * straight into the result; fetched files are queued; missing or non-file states are recorded
     * as failures; the referenced sandboxes are registered; only then does the operation run. Of
     * the 110 progress units, 30 go to the fetch, 10 to registration and 40 to the run.
     */
    public LoadFileOperationResultDTO postLoadFiles(ParmsLoadFiles parms, IProgressMonitor monitor) throws TeamRepositoryException
    {
        SubMonitor progress = SubMonitor.convert(monitor, 110);
        ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);
        // Snapshot id derived from the request's path resolver; it is given to the restore
        // operation as its context.
        final SnapshotId context = SyncViewDTOUtil.getSnapshotId(repo, parms.pathResolver);

        // Handles are added in the same order as parms.toLoad. The loop after the operation is
        // built walks the fetched states with an iterator in that same order, so
        // fetchCompleteStates must return one entry per handle, in order. The null branch below
        // handles an entry that comes back null.
        final List<IVersionableHandle> toFetch = new ArrayList<IVersionableHandle>(parms.toLoad.length);
        for (int i = 0; i < parms.toLoad.length; i++)
        {
            ParmsLoadFileRequest next = parms.toLoad[i];
            IFileItemHandle itemToFetch = getStateIdForLoadRequest(next);
            toFetch.add(itemToFetch);
        }

        // fileResults is the result's own list and is also captured by the anonymous handler.
        // Failures found before the run and failures reported in loadCompleted during the run
        // therefore end up in one list.
        final LoadFileOperationResultDTO result = FilesystemRestClientDTOloadFactory.eINSTANCE.createLoadFileOperationResultDTO();
        final List fileResults = result.getFileResults();
        List<IVersionable> fetchedItems = SCMPlatform.getWorkspaceManager(repo).versionableManager().fetchCompleteStates(toFetch, progress.newChild(30));
        // Both dilemma utilities are given lists owned by the result DTO. Backed-up files,
        // deleted-content locations and local-change locations they record appear in the returned
        // result with no copy step.
        final SandboxUpdateDilemmaUtil sandboxUpdateDilemmaUtil = new SandboxUpdateDilemmaUtil(parms.sandboxUpdateDilemmaHandler, result.getBackedUpToShed(),
            result.getDeletedContentLocations());
        final RestoreFileDilemmaUtil restoreFileDilemmaUtil = new RestoreFileDilemmaUtil(parms.localChangeDilemmaHandler, result.getLocalChangeLocations());
        // The anonymous handler adapts RestoreFileOperation's callbacks to the two utilities. It
        // holds no state of its own; what it learns goes into the result lists.
        RestoreFileOperation op = new RestoreFileOperation(context, new RestoreFileOperation.RestoreFileDilemmaHandler()
        {
            @Override
            public int localChangesFound(List<ILocation> localChanges)
            {
                return restoreFileDilemmaUtil.localChangesFoundLocation(localChanges);
            }

            // Reports per-file outcomes after the run. Successful entries are dropped. Every
            // non-OK status becomes a LoadFileResultDTO with the file's item id, its state id when
            // the handle has one, and a generic error status built from
            // Messages.FilesystemRestClient_3 rather than the reported status. A run where nothing
            // fails therefore adds nothing here.
            @Override
            public void loadCompleted(Map<LoadFileRequest, IStatus> actualResults)
            {
                for (Map.Entry<LoadFileRequest, IStatus> entry : actualResults.entrySet())
                {
                    IStatus status = entry.getValue();
                    if (!status.isOK())
                    {
                        LoadFileResultDTO failedLoadResult = FilesystemRestClientDTOloadFactory.eINSTANCE.createLoadFileResultDTO();
                        failedLoadResult.setFileItemId(entry.getKey().getFile().getItemId().getUuidValue());
                        UUID stateId = entry.getKey().getFile().getStateId();
                        if (stateId != null)
                        {
                            failedLoadResult.setFileItemStateId(stateId.getUuidValue());
                        }
                        failedLoadResult.setFailureStatus(CoreUtil
                            .translateStatus(FileSystemStatusUtil.getStatusFor(4, Messages.FilesystemRestClient_3)));
                        fileResults.add(failedLoadResult);
                    }
                }
            }

            @Override
            public BackupDilemmaHandler getBackupDilemmaHandler()
            {
                return sandboxUpdateDilemmaUtil.getBackupDilemmaHandler();
            }

            @Override
            public int deletedContent(Collection<ILocation> contentDeleted)
            {
                return sandboxUpdateDilemmaUtil.deletedContentLocation(contentDeleted);
            }

            // Each change-properties dilemma gets a fresh handler, which answers invalid content
            // types with 0 without looking at the request list.
            @Override
            public ChangePropertiesDilemmaHandler getChangePropertiesDilemmaHandler()
            {
                return new ChangePropertiesDilemmaHandler()
                {
                    public int invalidContentTypes(List<? extends IChangePropertiesRequest> invalidContentTypeChangeRequests, IProgressMonitor monitor)
                        throws FileSystemException
                    {
                        return 0;
                    }
                };
            }
        });

        // Walks the requests and the fetched states in step. Calling next once per request relies
        // on the fetched list being exactly as long as parms.toLoad.
        Iterator<IVersionable> iFetchedItems = fetchedItems.iterator();
        for (int itemIndex = 0; itemIndex < parms.toLoad.length; itemIndex++)
        {
            ParmsLoadFileRequest next = parms.toLoad[itemIndex];
            IVersionable itemToLoad = iFetchedItems.next();
            // There are three outcomes per request. A file state is queued for restore. A null
            // state is recorded as a failure with Messages.FilesystemRestClient_2. Any other
            // versionable, a folder for instance, is recorded as a failure with
            // Messages.FilesystemRestClient_3. Failed entries echo the item and state id strings
            // from the request.
            if (itemToLoad instanceof IFileItem)
            {
                // With both a sandbox path and a file path, the file goes to their concatenation:
                // sandbox "/work/sb" and file "src/Main.java" restore to "/work/sb/src/Main.java".
                // Otherwise the restore is requested by the request's component id, with no path
                // given.
                if (hasTargetPath(next))
                {
                    op.requestRestore(new PathLocation(new Path(next.sandboxPath).append(next.filePath)), (IFileItem)itemToLoad, repo);
                }
                else
                {
                    UUID componentUuid = UUID.valueOf(next.componentItemId);
                    ItemId<IComponent> componentId = new ItemId<IComponent>(IComponent.ITEM_TYPE, componentUuid);
                    op.requestRestore((IFileItem)itemToLoad, componentId, repo);
                }
            }
            else if (itemToLoad == null)
            {
                LoadFileResultDTO failedLoadResult = FilesystemRestClientDTOloadFactory.eINSTANCE.createLoadFileResultDTO();
                failedLoadResult.setFileItemId(next.versionableItemId);
                failedLoadResult.setFileItemStateId(next.versionableItemStateId);
                failedLoadResult.setFailureStatus(CoreUtil.translateStatus(FileSystemStatusUtil
                    .getStatusFor(4, Messages.FilesystemRestClient_2)));
                fileResults.add(failedLoadResult);
            }
            else
            { // not a file
                LoadFileResultDTO failedLoadResult = FilesystemRestClientDTOloadFactory.eINSTANCE.createLoadFileResultDTO();
                failedLoadResult.setFileItemId(next.versionableItemId);
                failedLoadResult.setFileItemStateId(next.versionableItemStateId);
                failedLoadResult.setFailureStatus(CoreUtil.translateStatus(FileSystemStatusUtil
                    .getStatusFor(4, Messages.FilesystemRestClient_3)));
                fileResults.add(failedLoadResult);
            }
        }

        // register root paths if there's any paths referenced
        HashSet<String> sandboxPaths = new HashSet<String>();
        // Distinct non-null sandbox paths are collected, so requests that share a sandbox register
        // it once. When no request names a sandbox, an empty array is registered;
        // postRegisterSandboxes then returns after a single ownership check that finds zero of
        // zero.
        for (int sandboxIndex = 0; sandboxIndex < parms.toLoad.length; sandboxIndex++)
        {
            if (parms.toLoad[sandboxIndex].sandboxPath != null)
            {
                sandboxPaths.add(parms.toLoad[sandboxIndex].sandboxPath);
            }
        }
        ParmsSandboxes sandboxes = new ParmsSandboxes();
        sandboxes.sandboxPaths = sandboxPaths.toArray(new String[sandboxPaths.size()]);
        // Registration sits between queueing and running. postRegisterSandboxes blocks until this
        // daemon owns every named sandbox, so the restore does not start writing into a sandbox
        // another daemon holds.
        postRegisterSandboxes(sandboxes, progress.newChild(10));

        // Cancellation during the run is not rethrown. The result is marked cancelled and returned
        // with the failures and dilemma locations recorded up to that point.
        try
        {
            op.run(progress.newChild(40));
        }
        catch (OperationCanceledException e)
        {
            result.setCancelled(true);
        }

        return result;
    }

    /**
     * True only when both paths are present and non-empty. The file path is trimmed before the
     * length check but the sandbox path is not, so a file path of "  " counts as missing while a
     * sandbox path of " " counts as present.
     */
    private boolean hasTargetPath(ParmsLoadFileRequest next)
    {
        return next.filePath != null && next.filePath.trim().length() != 0 && next.sandboxPath != null && next.sandboxPath.length() != 0;
    }

    /**
     * Builds a file-item handle pinned to the requested state from the two UUID strings. The
     * handle is typed as a file item even when the id belongs to another kind of versionable; the
     * fetched state decides which branch of the later loop handles it.
     */
    private IFileItemHandle getStateIdForLoadRequest(ParmsLoadFileRequest next)
    {
        UUID nextItemId = UUID.valueOf(next.versionableItemId);
        UUID nextStateId = UUID.valueOf(next.versionableItemStateId);
        return (IFileItemHandle)IFileItem.ITEM_TYPE.createItemHandle(nextItemId, nextStateId);
    }

    /**
     * Logs in to one repository and registers it with the platform service. Proxy data is stored
     * through FileSystemCore before the repository object is obtained and set again on the
     * repository itself. Exactly one login handler is registered, chosen in this order: smart
     * card, certificate file, KerberosLoginHandler, IntegratedWindowsLoginHandler, then user id
     * and password. The repository is added to the service only after login returns, so a failed
     * login leaves it unregistered there.
     */
    public TeamRepositoryDTO postLogin(ParmsLogin parms, IProgressMonitor monitor) throws TeamRepositoryException
    {
        if (parms.proxyHost != null)
        { // first add proxy
            FileSystemCore.addProxyData(parms.repositoryUrl, parms.proxyHost, parms.proxyPort, parms.proxyUserName, parms.proxyPassword);
        }

        ITeamRepository repo = TeamPlatform.getTeamRepositoryService().getTeamRepositoryWithOverride(parms.repositoryUrl, null);
        if (parms.smartCard)
        {
            repo.registerLoginHandler(new LoginUtil.SmartCardLoginHandler(parms.userId, parms.smartCardPublicKey));
        }
        else if (parms.certificateFile != null)
        {
            repo.registerLoginHandler(new LoginUtil.CertificateLoginHandler(parms.certificateFile, parms.password));
        }
        else if (parms.kerberos)
        {
            repo.registerLoginHandler(LoginUtil.KerberosLoginHandler.create(parms.kerberosConfigPath, parms.kerberosKdc, parms.kerberosRealm));
        }
        else if (parms.integratedWindows)
        {
            repo.registerLoginHandler(new LoginUtil.IntegratedWindowsLoginHandler());
        }
        else
        {
            repo.registerLoginHandler(new LoginUtil.LoginHandler(parms.userId, parms.password));
        }

        // The timeout is an Integer in seconds; when it is absent the repository keeps its current
        // timeout.
        if (parms.connectionTimeoutInSeconds != null)
        {
            repo.setConnectionTimeout(parms.connectionTimeoutInSeconds.intValue());
        }

        if (parms.proxyHost != null)
        {
            repo.setProxy(parms.proxyHost, null, parms.proxyPort, parms.proxyUserName, parms.proxyPassword);
        }
        // An explicit name wins. Otherwise a repository with no name yet gets the host part of the
        // trimmed URL, so a URL whose host is buildserver gives the name buildserver. A URL that
        // fails to parse, or has no host, leaves the name null.
        if (parms.name != null)
        {
            repo.setName(parms.name);
        }
        else if (repo.getName() == null)
        {
            // try to default the name to something
            try
            {
                URI uri = new URI(parms.repositoryUrl.trim());
                String hostnamePart = uri.getHost();
                if (hostnamePart != null)
                {
                    repo.setName(hostnamePart);
                }
            }
            catch (URISyntaxException e)
            {
                // ignore - leave name null
            }
        }

        repo.login(monitor);
        TeamPlatform.getTeamRepositoryService().addTeamRepository(repo);
        return convertToRepoDTO(repo);
    }

    public void postLogout(ParmsLogout parms, IProgressMonitor progress) throws TeamRepositoryException
    {
        // Uses the one-argument lookup, unlike getTeamRepository, which passes a flag, and logs
        // the repository out.
        ITeamRepository repo = TeamPlatform.getTeamRepositoryService().getTeamRepository(parms.repositoryUrl);
        repo.logout();
    }

    public void postActivate(ParmsActivate parms, IProgressMonitor progress) throws TeamRepositoryException
    {
        // Activates the given workspaces one at a time in request order. If one throws, the
        // workspaces before it stay active.
        for (ParmsWorkspace workspace : parms.workspaces)
        {
            ActiveWorkspaceManager.getInstance().activate(workspace.getWorkspaceHandle());
        }
    }

    public void postDeactivate(ParmsDeactivate parms, IProgressMonitor progress) throws TeamRepositoryException
    {
        // Deactivates in request order; a failure part way leaves the earlier workspaces
        // deactivated.
        for (ParmsWorkspace workspace : parms.workspaces)
        {
            ActiveWorkspaceManager.getInstance().deactivate(workspace.getWorkspaceHandle());
        }
    }

    public void postSetWorkspaceTarget(ParmsWorkspaceTarget parms, IProgressMonitor progress) throws TeamRepositoryException
    {
        // Ten units open the target workspace connection and ninety make it the collaboration
        // target of the active workspace; the call passes true as its boolean argument.
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        IWorkspaceHandle workspace = parms.activeWorkspace.getWorkspaceHandle();
        IWorkspaceConnection target = parms.targetWorkspace.getWorkspaceConnection(monitor.newChild(10));
        ActiveWorkspaceManager.getInstance().setWorkspaceCollaboration(workspace, target, true, monitor.newChild(90));
    }

    public void postSetComponentTarget(ParmsComponentTarget parms, IProgressMonitor progress) throws TeamRepositoryException
    {
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        IWorkspaceHandle workspace = parms.activeWorkspace.getWorkspaceHandle();
        List<IComponentHandle> components = parms.getComponents();
        // A null target means revert: the workspace's own collaboration is read and applied to the
        // listed components. Otherwise the given workspace becomes the components' target. Both
        // paths use the same 10/90 split of the hundred units.
        if (parms.targetWorkspace == null)
        { // revert to the workspace's collaboration
            WorkspaceCollaboration collaboration = ActiveWorkspaceManager.getInstance().getWorkspaceCollaboration(workspace, monitor.newChild(10));
            ActiveWorkspaceManager.getInstance().setComponentCollaboration(workspace, components, collaboration, true, monitor.newChild(90));
        }
        else
        {
            IWorkspaceConnection target = parms.targetWorkspace.getWorkspaceConnection(monitor.newChild(10));
            ActiveWorkspaceManager.getInstance().setComponentCollaboration(workspace, components, target, true, monitor.newChild(90));
        }
    }

	/**
	 * Refresh the get the current state of the workspace sync view information
	 * 
	 * @param monitor
	 *            the progress monitor to track the progress of this operation
	 * @return SyncView
	 *           the result of the get current state of the workspace sync view content
	 * 
	 * @throws TeamRepositoryException
	 */
	public SyncViewDTO getRefreshSyncView(IProgressMonitor monitor) throws TeamRepositoryException {
		// Eighty units refresh the model and twenty build the DTO. With auto-save on, the model's
		// component sync contexts are re-armed first (last error cleared, armed flag set), so the
		// full refresh runs with automatic check-in armed and without a stale error.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		IComponentSyncModel model =  ComponentSyncModel.getInstance();
		if (model.getLocalSynchronizationManager().getAutoSave()){
			reArmAutoCheckin(model.getComponentSyncContexts());
		}
		model.refresh(true, progress.newChild(80));
		
		return getSyncView(progress.newChild(20));
	}
	
	/**
	 * Get the current state of the workspace sync view content information
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @return SyncView
	 *           the result of the get current state of the workspace sync view content
	 * 
	 * @throws TeamRepositoryException
	 */
	public SyncViewDTO getSyncView(IProgressMonitor progress) throws TeamRepositoryException{
		return SyncViewDTOUtil.getSyncView(ComponentSyncModel.getInstance(), progress);
	}
	
	
	/**
	 * This is called to block until any currently running SyncView updaters are completed, and then return the current state of the Sync view.
	 * 
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @return SyncView
	 *           the result of the get current joined state of the workspace sync view content
	 * @throws TeamRepositoryException
	 *            
	 */
	public SyncViewDTO getJoinSyncView(IProgressMonitor progress) throws TeamRepositoryException{
		// Polls the model's event manager every 100 ms until it reports idle, with no time limit.
		// An interrupt during the sleep is ignored and polling continues. The view is then built
		// with a null monitor.
		ComponentSyncModel model = (ComponentSyncModel) ComponentSyncModel.getInstance(); // This cast is necessary for visibility.
		EventManager eventManager = model.getEventManager();
		while(eventManager.internalIsBusy()){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				// NOP
			}
		}
		return getSyncView(null);
	}
	
	/**
	 * Get the currently locked resources
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @return LockedResourcesDTO
	 *           the currently locked resources
	 */
    public LockedResourcesDTO getLockedResources(IProgressMonitor progress){
    	return LockedResourcesDTOUtil.getLockedResources(progress);
	}

	/**
	 * Lock the desired resources.
     * @param parms
     *            which specifies the resources to lock
     * @param monitor
     *           the progress monitor to track the progress of this operation
	 * @return LockResourcesResultDTO
	 * 
	 * @throws TeamRepositoryException
	 */

   @Override
   public LockResourcesResultDTO postLockResources(ParmsLockResources parms,IProgressMonitor monitor) throws TeamRepositoryException{
	   return LockedResourcesDTOUtil.postLockResources(parms,monitor);
   }
   
   /**
    * Unlock the desired resources.
    * @param parms
    *          which specifies the resources to unlock
    * @param monitor
    *          the progress monitor to track the progress of this operation
    * @return
    *          the result of the unlock attempt
    * @throws TeamRepositoryException
    */
   @Override
   public UnlockResourcesResultDTO postUnlockResources(ParmsUnlockResources parms,IProgressMonitor monitor) throws TeamRepositoryException{
	   return LockedResourcesDTOUtil.postUnlockResources(parms,monitor);
   }
 
	/**
	 * Get the currently out of sync workspace and its info
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @return OutOfSyncWorkspacesDTO
	 *           the result of the get of the currently out of sync workspaces
	 */
    public OutOfSyncWorkspacesDTO getOutOfSyncWorkspaces(IProgressMonitor progress){
    	return OutOfSyncWorkspacesDTOUtil.getOutOfSyncWorkspaces(progress);
	}

	/**
	 * requests a verification on whether the sandbox is in sync with remote.
	 *
	 * @param parms
	 *            which contains value sandbox path
	 * @param progress
	 *           the progress monitor to track the progress of this operation
	 * @return VerifyInSyncResultDTO
	 * 
	 * @throws TeamRepositoryException
	 */
	public VerifyInSyncResultDTO getVerifyInSync(ParmsVerifyInSync parms, IProgressMonitor progress) throws TeamRepositoryException {
    	return VerifyOutOfSyncUtil.verifyInSync(parms,progress);
	}
	
	
	/**
	 * requests a change sets baseline to incoming or outgoing
	 *
	 * @param parms
	 *            which contains value sandbox path and direction
	 * @param progress
	 *           the progress monitor to track the progress of this operation
	 * @return BaselineSyncDTO
	 * 
	 * @throws TeamRepositoryException
	 */
	public BaselineSyncDTO getChangeSetsBaseline(ParmsChangeSetsBaseline parms, IProgressMonitor progress) throws TeamRepositoryException {
    	return SyncViewDTOUtil.getChangeSetsBaseline(ComponentSyncModel.getInstance(),parms,progress);
	}
	
	/**
	 * provide the Changes and Artifact aspect of an incoming or outgoing change set  
	 *
	 * @param parms
	 *           which contains the description infos (item id for which selection and direction)
	 * @return DescriptionSyncDTO
	 */
	public DescriptionSyncDTO getSyncDescription(ParmsSyncDescription parms){
		   return SyncDescriptionUtil.getDescription(parms);
	}
	
   
    /**
  	 * Gets the current sync status
  	 * 
  	 * @param progress
  	 *            the progress monitor to track the progress of this operation
  	 * @return SyncStatusDTO
  	 */
    public SyncStatusDTO getSyncStatus(IProgressMonitor progress){
    	return SyncDescriptionUtil.getSyncStatus(progress);
    }
	
    /**
     * list set of changes in the incoming or outgoing sub tree which have the same content in the opposing tree.
     * @param parms
     */
    @Override
	public SameOccurrencesSyncDTO getSyncSameOccurrences(ParmsSyncSameOccurrences parms) {
		return SearchChangesUtil.getSyncSameOccurrences(parms);
	}
   
    
	/********************************************* End Sync View, Start More ******************************************/
	
	
	/**
	 * Returns the sandbox paths for the versionables described in the parameters.
	 * 
	 * @param parms
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 */

	
	public SandboxPathsResultDTO getSandboxPaths(ParmsSandboxPaths parms, IProgressMonitor progress) throws TeamRepositoryException {
	    return ResourceUtil.getSandboxPaths(parms, progress);
	}
	


	/**
	 * Same as postFetchResourceProperties.
	 * Queries the properties of a given CFA or versionableItemHandle.
	 * @param parms  the resources to query.
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @return properties of the resources
	 * 
	 * @throws TeamRepositoryException
	 */
	
	@Override
	public ResourcesDTO getResourceProperties(ParmsResourceProperties parms, IProgressMonitor progress) throws TeamRepositoryException {
		return postFetchResourceProperties(parms, progress);
	}
	
	/**
	 * Queries the properties of a given CFA or versionableItemHandle.
	 * @param parms  the resources to query.
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @return properties of the resources
	 * 
	 * @throws TeamRepositoryException
	 */
	@Override
	public ResourcesDTO postFetchResourceProperties(ParmsResourceProperties parms, IProgressMonitor progress) throws TeamRepositoryException {
		return ResourceUtil.getResourceProperties(parms, progress);
	}
	
	/**
	 * This function is for understanding which link types are supported.
	 * 
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * 
	 * @return FileLinkTypeInfoDTO
	 *            the supported link types.
	 * 
	 * @throws TeamRepositoryException
	 */
	
	@Override
	public FileLinkTypeInfoDTO[] getSupportedLinkTypes(IProgressMonitor progress) throws TeamRepositoryException {
		return ResourceUtil.getSupportedLinkTypes();
	}
	
	/**
	 * This function is for understanding which link types are exposed by a particular artifact.
	 * 
	 * @param versionableHandle
	 *            the artifact
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * 
	 * @return FileLinkTypeDTO
	 *           List of link types
	 * 
	 * @throws TeamRepositoryException
	 */
	@Override
	public FileLinkTypeDTO[] getLinkTypes(ParmsGetLinkTypes versionableHandle, IProgressMonitor progress) throws TeamRepositoryException {
		return ResourceUtil.getAllLinkTypes(versionableHandle, progress);
	}
	
	
	/**
	 * This retrieves outgoing links from a particular file in some set of link types
	 * 
	 * @param parms
	 *           the file and the link types to traverse.
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 *            
	 * @return ResourceLinksDTO
	 *           the outgoing links that could be fetched
	 * 
	 * @throws TeamRepositoryException
	 */
	
	
	@Override
	public ResourceLinksDTO[] getOutgoingLinks(ParmsResourceOutgoingLinksProperties parms, IProgressMonitor progress) throws TeamRepositoryException {
		return ResourceUtil.getOutgoingLinks(parms, progress);
	}
	

	/**
	 * This retrieves incoming links from a particular file in some set of link types
	 * 
	 * @param parms
	 *           the file and the link types to traverse.
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 *            
	 * @return ResourceIncomingLinksDTO
	 *           the incoming links that could be fetched
	 * 
	 * @throws TeamRepositoryException
	 */
	
	@Override
	public ResourceIncomingLinksDTO[] getIncomingLinks(ParmsResourceIncomingLinksProperties parms, IProgressMonitor progress) throws TeamRepositoryException {
		return ResourceUtil.getIncomingLinks(parms, progress);
	}
	
	/**
	 * Grabs the related artifacts for a resource in your CFA.
	 * 
	 * @param parms
	 *           the resources
	 * @param progress
	 *            progress monitor to track the status of this operation
	 * @return RelatedArtifactsDTO
	 *           returns the Related artifacts and their relationship
	 * 
	 * @throws TeamRepositoryException
	 */
	
	@Override
	public RelatedArtifactsDTO[] getRelatedArtifacts(ParmsGetRelatedArtifacts parms, IProgressMonitor progress) throws TeamRepositoryException {
		return ResourceUtil.getRelatedArtifacts(parms, progress);
	}
	
	/**
	 * This retrieves the global configuration dialogs
	 *  
	 * @param parms the dialogs to be fetched
	 * @param progress progress monitor to track the status of this operation
	 * 
	 * @return OslcDialog_DTO[] the supported dialogs
	 * 
	 * @throws TeamRepositoryException
	 * 
	 */
	@Override
	public OslcDialog_DTO[] getGlobalConfigurationDialogs(ParmsGlobalConfigurationDialog parms, IProgressMonitor progress) throws TeamRepositoryException {
		return ResourceUtil.getGlobalConfigurationDialogs(parms, progress);
	}

	/**
	 *  Updates the Properties of a single or multiple 
	 *  resources in a change set.
	 *  
	 *  @param parms - the requested change to the resource property values
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @return ResourcePropertyChangeResultDTO contains result details
	 * @throws TeamRepositoryException 
	 */
	@Override
	public ResourcePropertyChangeResultDTO postResourceProperties(ParmsResourcePropertyUpdates parms, IProgressMonitor progress) throws TeamRepositoryException{
		return ResourceUtil.postResourceProperties(parms, progress);
		
	}

	/**
	 * Queries the custom properties ( those identified by 'extendedProperty') of a given CFA.  
	 * @param parms property request.
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @return properties of a versionable CFA
	 * 
	 * @throws TeamRepositoryException There was a problem during processing.
	 */

	@Override
	public CustomAttributesDTO[] getExtendedProperties(ParmsResourceProperties parms, IProgressMonitor progress) throws TeamRepositoryException {
		return ResourceUtil.getExtendedProperties( parms, progress );

	}
	
	/**
	 *  Updates the custom properties ( those identified by 'extendedProperty') of a single or multiple 
	 *  resources in a change set.
	 *  
	 *  @param parms - the resource(s) and custom properties requested change.
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @return ResourcePropertyChangeResultDTO contains result details
	 * @throws TeamRepositoryException 
	 */
	@Override
	public ResourcePropertyChangeResultDTO postExtendedProperties(ParmsResourcePropertyUpdates parms, IProgressMonitor progress) throws TeamRepositoryException{
		return ResourceUtil.postExtendedProperties( parms, progress );
	
	}

	/**
	 * Same as postValidateLoadCFA.
	 * 
	 * Evaluates a set of file items to determine if there are any additional elements required (which have not been selected), 
	 * and/or if there are any conflicts if the provided artifacts are loaded.
	 * 
	 * @param parms
	 * 		  			the load rule, workspace and items to include in the evaluation
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 *            
	 * @return LoadEvaluationDTO
	 *      returns information regarding the load (load operation status condition)
	 * 
	 * @throws TeamRepositoryException
	 */

	@Override
	public LoadEvaluationDTO getLoadCFA(ParmsLoad parms, IProgressMonitor progress) throws TeamRepositoryException {
		return postValidateLoadCFA(parms, progress);
	}
	
	
	/**
	 * Evaluates a set of file items to determine if there are any additional elements required (which have not been selected), 
	 * and/or if there are any conflicts if the provided artifacts are loaded.
	 * 
	 * @param parms
	 * 		  			the load rule, workspace and items to include in the evaluation
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 *            
	 * @return LoadEvaluationDTO
	 *      returns information regarding the load (load operation status condition)
	 * 
	 * @throws TeamRepositoryException
	 */

	@Override
	public LoadEvaluationDTO postValidateLoadCFA(ParmsLoad parms, IProgressMonitor progress) throws TeamRepositoryException {
		return LoadUtil.evaluateLoad(parms, progress);
	}
	
	/**
	 * Registers the sandboxes named in the parameters and then runs a load operation.
	 * 
	 * @param parms
	 * 		  			the load rule, workspace and items to be loaded
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 *            
	 * @return LoadResultDTO
	 *      returns information regarding the post load (load operation result condition)
	 * 
	 * @throws TeamRepositoryException
	 */

	public LoadResultDTO postLoadCFA(ParmsLoad parms,IProgressMonitor progress) throws TeamRepositoryException{
	    // Ten units: one to register sandboxes and nine to the load. Sandbox paths from component
	    // versionables, the optional load rule and single versionables are merged into a set, so a
	    // sandbox named by several entries registers once. The two arrays are iterated without a
	    // null check, so both must be present even when empty.
	    SubMonitor monitor = SubMonitor.convert(progress, 10);
	    //register the sandboxes we think we have
	    HashSet<String> sandboxesToRegister = new HashSet<String>();
	    for(ParmsLoadComponentVersionables compVersionables : parms.componentVersionablesToLoad){
	        sandboxesToRegister.add(compVersionables.sandboxPath);
	    }
	    if (parms.loadRule !=null){
	        sandboxesToRegister.add(parms.loadRule.sandboxPath);
	    }
	    for (ParmsLoadVersionable versionable : parms.versionablesToLoad){
	        sandboxesToRegister.add(versionable.sandboxPath);
	    }
        String[] sandboxes = sandboxesToRegister.toArray(new String[sandboxesToRegister.size()]);
        ParmsSandboxes parmsRegister = new ParmsSandboxes(sandboxes);
        // Registration waits until this daemon owns the sandboxes, so LoadUtil.load runs against
        // sandboxes held here.
        postRegisterSandboxes(parmsRegister, monitor.newChild(1));
	    
		return LoadUtil.load(parms, monitor.newChild(9));
	}
	

	/**
	 * Attempts to unload items provided in the parameter list based on provided versionables.
	 *   
	 * @param parms ParmsUnload contains value workspace and sandbox contain.
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @return result.
	 * 
	 * @throws TeamRepositoryException There was a problem during processing.
	 */
	
	public UnLoadResultDTO postUnloadCFA(ParmsUnload parms,IProgressMonitor progress) throws TeamRepositoryException{
		return LoadUtil.unload(parms, progress);
	}
		
	/**
	 * Registers the sandboxes of the share requests and then shares the requested items.
	 *   
	 * @param parms ParmsShare contains mostly things related to what is being shared and to whom
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @return the result of the share
	 * 
	 * @throws TeamRepositoryException
	 */

	public ShareResultDTO postShare(ParmsShare parms,IProgressMonitor progress) throws TeamRepositoryException{
	    // Same pattern as postLoadCFA: the distinct sandbox paths of the share requests are
	    // registered first (one unit, waiting for ownership), and ShareUtil.share gets the
	    // remaining nine.
	    SubMonitor monitor = SubMonitor.convert(progress, 10);
	    //register the sandboxes we think we have
	    HashSet<String> sandboxPaths = new HashSet<String>(parms.shareRequests.length);
	    for(ParmsShareRequest req : parms.shareRequests){
	        sandboxPaths.add(req.sandboxPath);
	    }
        String[] sandboxes = sandboxPaths.toArray(new String[sandboxPaths.size()]);
        ParmsSandboxes parmsRegister = new ParmsSandboxes(sandboxes);
        postRegisterSandboxes(parmsRegister, monitor.newChild(1));
	    return ShareUtil.share(parms, monitor.newChild(9));
	}

	/**
	 * Will attempt to create a new change set in the given component
	 * of the workspace provided.  The current flag is passed on to
	 * the workspace when the change set is created.
	 *   
	 * @param parms contains information for created change set.
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @return change set UUID
	 * 
	 * @throws TeamRepositoryException There was a problem during processing.
	 */
	@Override
    public CreateResultDTO postCreateChangeSet(ParmsCreateChangeSet parms,IProgressMonitor progress) throws TeamRepositoryException {
        SubMonitor monitor = SubMonitor.convert(progress);
    
        // The connection is opened first because the change set is created through it, with the
        // request's comment and current flag. The returned DTO carries only the new change set's
        // item id.
        IWorkspaceConnection wc = parms.workspace.getWorkspaceConnection(monitor.newChild(10));
        //Access componentId and component
        IComponentHandle componentHandle = parms.getComponentHandle();
    
        //Access comment, current flag.
        IChangeSetHandle changeSet = wc.createChangeSet(componentHandle, parms.comment, parms.current, monitor.newChild(80));
    
        //New up a result and return it
        CreateResultDTO crDTO = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createCreateResultDTO();
        crDTO.setChangeSetItemId(changeSet.getItemId().getUuidValue());
        return crDTO;
	}
	
	
	/**
	 * Sets a particular change set as the current change set
	 * in the specified workspace.
	 *   
	 * @param parms ParmsSetCurrentChangeSet contains change set information
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @throws TeamRepositoryException There was a problem during processing.
	 */
	@Override
    public void postSetCurrentChangeSet(ParmsSetCurrentChangeSet parms,IProgressMonitor progress) throws TeamRepositoryException {
	    //Get the workspace.  If it doesn't exist then that's an issue
	    SubMonitor monitor = SubMonitor.convert(progress); 
	    // The change set is made current through a workspace connection, so the connection is
	    // opened before the handle from the parameters is applied.
	    IWorkspaceConnection wc = parms.workspace.getWorkspaceConnection(monitor.newChild(10));
	    
        IChangeSetHandle current = parms.getChangeSetHandle();
	    wc.setCurrentChangeSet(current, monitor.newChild(80));
	}
	
	/**
	 * Sets a comment to a particular changeset.
	 *   
	 * @param parms ParmsSetChangeSetComment
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @throws TeamRepositoryException There was a problem during processing.
	 */
	@Override
	public void postSetChangeSetComment(ParmsSetChangeSetComment parms, IProgressMonitor progress) throws TeamRepositoryException {
		// Comments are set through the repository's workspace manager, not a workspace connection,
		// so no workspace is needed. The repository comes from the change set's own URL.
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		ITeamRepository repo = CommonUtil.getTeamRepository(parms.changeSet.repositoryUrl);
		IChangeSetHandle changeSetHandle = parms.changeSet.getChangeSetHandle();
		SCMPlatform.getWorkspaceManager(repo).setComment(changeSetHandle, parms.comment, monitor.newChild(90));
	}

	/**
	 * Will attempt to close the given change sets in the context of the given workspace.
	 * A cancelled operation is reported in the result.
	 *   
	 * @param parms ParmsCompleteChangeSets
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @return complete change set report
	 * 
	 * @throws TeamRepositoryException There was a problem during processing.
	 */
	public CompleteChangeSetsResultDTO postCompleteChangeSets(ParmsCompleteChangeSets parms,IProgressMonitor progress) throws TeamRepositoryException{
		SubMonitor monitor = SubMonitor.convert(progress,100);
		CompleteChangeSetsResultDTO result = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createCompleteChangeSetsResultDTO();
		IWorkspaceConnection wc = parms.workspace.getWorkspaceConnection(monitor.newChild(20));
		List<IChangeSetHandle> changeSets = parms.getChangeSetHandles();
		// Closing goes through an ICloseChangeSetsOperation whose dilemma handler, from
		// PortsDTOUtil, is given the result DTO to record into. The context is set before
		// ensureClosed queues the handles, and cancelling the run becomes the result's cancelled
		// flag.
		ICloseChangeSetsOperation operation = IOperationFactory.instance.getCloseChangeSetsOperation(PortsDTOUtil.getCompleteChangeSetsDilemmaHandler(parms, result));
		operation.setContext(wc);
		operation.ensureClosed(changeSets);
		try {
			operation.run(progress);
		} catch (OperationCanceledException e) {
			result.setCancelled(true);
		}
		return result;
	}
		
	
	/**
	 * Validates the metadata of a sandbox and writes the log to the given file.
	 * @param parms the sandbox path, log file path and dump flag.
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @return result
	 * @throws TeamRepositoryException There was a problem during processing.
	 */
	@Override
	public MetadataValidationResultDTO postValidateSandbox(ParmsPostValidateSandbox parms, IProgressMonitor progress) throws TeamRepositoryException {

		MetadataValidationResultDTO validationResultDTO = FilesystemRestClientDTOcorruptionFactory.eINSTANCE.createMetadataValidationResultDTO();
		PrintWriter writer = null;
		try {
			// Opens the log file before building the operation, so an unwritable path fails at
			// once with a TeamRepositoryException naming it. The validator writes into the log,
			// and the DTO's valid flag is whether the operation status is OK. The writer is
			// flushed on success and closed in the finally block whenever it was opened.
			writer = new PrintWriter(new BufferedWriter(new FileWriter(parms.logFilePath)));
			IMetadataValidateOperation operation = IOperationFactory.instance.getMetadataValidateOperation(new PathLocation(parms.sandboxPath));
			operation.setWriter(writer);
			operation.setDump(parms.getDump);
			operation.run(progress);
			validationResultDTO.setIsValid(operation.getStatus().isOK());
			writer.flush();
		} catch (IOException e) {
			throw new TeamRepositoryException(NLS.bind(Messages.FilesystemRestClient_CAN_NOT_CREATE_LOG_FILE, parms.logFilePath),e);
		} finally {
			if (writer != null){
				writer.close();
			}
		}
		return validationResultDTO;
		
	}
	
	/**
	 * Creates a workspace.
	 *   
	 * @param parms ParmsPostWorkspace contains workspace information
	 * @param progress
	 *            the progress monitor to track the progress of this operation
	 * @throws TeamRepositoryException There was a problem during processing.
	 */
	@Override
	public WorkspaceDetailsDTO postWorkspace(ParmsPostWorkspace parms, IProgressMonitor progress) throws TeamRepositoryException{
		return WorkspaceUtil.postWorkspace(parms, progress);
	}

	@Override
	public WorkspaceDetailsDTO postWorkspaceFromHistoryReference(ParmsPostWorkspaceFromHistoryReference parms,
			IProgressMonitor progress) throws TeamRepositoryException {
		return WorkspaceUtil.postWorkspaceFromHistoryReference(parms, progress);
	}
	
	@Override
	public CheckInResultDTO postCheckInChanges(ParmsCheckInChanges parms, IProgressMonitor progress)
			throws TeamRepositoryException {

		CheckInResultDTO result = CommitUtil.checkInChanges(parms, progress);

		// After a check-in that was not cancelled, with auto-save on, automatic check-in is
		// re-armed for the contexts the request touched. The three branches are exclusive:
		// versionable requests win over component requests, and with neither the whole model is
		// re-armed. For example, two versionable requests plus one component request re-arm only
		// the contexts of the two versionable requests' workspace and component pairs.
		if (!result.isCancelled() && ComponentSyncModel.getInstance().getLocalSynchronizationManager().getAutoSave()) {
			if (parms.versionables.length > 0) {
				for (ParmsCheckInVersionablesRequest request: parms.versionables) {
					reArmAutoCheckin(ComponentSyncModel.getInstance().getComponentSyncContexts(
							request.workspace.getWorkspaceConnection(progress),
							request.getComponentHandle()));
				}
			} else if (parms.components.length > 0) {
				for (ParmsCheckInComponentRequest request: parms.components) {
					reArmAutoCheckin(ComponentSyncModel.getInstance().getComponentSyncContexts(
							request.workspace.getWorkspaceConnection(progress),
							request.getComponentHandle()));
				}
			} else { // checkin all workspaces
				reArmAutoCheckin(ComponentSyncModel.getInstance().getComponentSyncContexts());
			}
		}

		return result;
	}

	/**
	 * Clears the last automatic check-in error and arms automatic check-in on each context's local
	 * change source. Contexts without a local change source are skipped; the cast assumes the
	 * source is a LocalChangeSource.
	 */
	private void reArmAutoCheckin(IComponentSyncContext[] contexts) {
		for (IComponentSyncContext context : contexts) {
			LocalChangeSource lcs = (LocalChangeSource) context.getLocalChangeSource();
			if (lcs != null) {
				lcs.setAutoCheckinLastError(null);
				lcs.setAutoCheckinArmed(true);
			}
		}
	}

	@Override
	public UndoCheckedInChangesResultDTO postUndoCheckedInChanges(ParmsUndoCheckedInChanges parms, IProgressMonitor progress)
			throws TeamRepositoryException {
		return UndoChangesUtil.undo(parms, progress);
	}

	@Override
	public UndoLocalChangesResultDTO postUndoLocalChanges(ParmsUndoLocalChanges parms, IProgressMonitor progress)
			throws TeamRepositoryException {
		return UndoChangesUtil.undo(parms, progress);
	}

	@Override
	public WorkspaceUpdateResultDTO postWorkspaceUpdate(ParmsWorkspaceUpdate parms, IProgressMonitor progress)
			throws TeamRepositoryException {
		// Update, deliver and the conflict-resolution calls below each get a fresh ISyncViewProxy.
		// Through it they change collaborations, read cached sync reports and refresh the sync
		// model.
		return WorkspaceUpdateUtil.workspaceUpdate(parms, getSyncViewProxy(), progress);
	}

	@Override
	public DeliverResultDTO postDeliver(ParmsDeliver parms, IProgressMonitor progress)
			throws TeamRepositoryException {
		return DeliverUtil.deliver(parms, getSyncViewProxy(), progress);
	}

	@Override
	public ResolveAutoMergeResultDTO postAutoResolve(ParmsAutoMerge parms, IProgressMonitor monitor) throws TeamRepositoryException {
		return ConflictResolutionUtil.autoResolve(parms, getSyncViewProxy(), monitor);
	}

	@Override
	public ResolveAsMergedResultDTO postResolveAsMerged(ParmsResolveAsMerged parms, IProgressMonitor monitor) throws TeamRepositoryException {
		return ConflictResolutionUtil.resolveAsMerged(parms, getSyncViewProxy(), monitor);
	}

	@Override
	public ResolveWithProposedResultDTO postResolveWithProposed(ParmsResolveWithProposed parms, IProgressMonitor monitor)
	throws TeamRepositoryException {
		return ConflictResolutionUtil.resolveWithProposed(parms, getSyncViewProxy(), monitor);
	}

	@Override
	public ResolveWithProposedEvaluationDTO getResolveWithProposed(ParmsResolveWithProposed parms, IProgressMonitor monitor)
	throws TeamRepositoryException {
		return ConflictResolutionUtil.evaluateResolveWithProposed(parms, getSyncViewProxy(), monitor);
	}

	@Override
	public SuspendResultDTO postSuspendChangeSets(ParmsSuspendChangeSets parms, IProgressMonitor progress)
			throws TeamRepositoryException {
		return SuspendResumeDiscardChangeSetUtil.suspend(parms, progress);
	}

    @Override
    public ResumeResultDTO postResumeChangeSets(ParmsResumeChangeSets parms, IProgressMonitor progress)
            throws TeamRepositoryException {
        return SuspendResumeDiscardChangeSetUtil.resume(parms, progress);
    }

    @Override
    public DiscardResultDTO postDiscardChangeSets(ParmsDiscardChangeSets parms, IProgressMonitor progress)
            throws TeamRepositoryException {
        return SuspendResumeDiscardChangeSetUtil.discard(parms, progress);
    }

	@Override
	public void postRemoveSuspendedChangeSets(ParmsRemoveSuspendedChangeSets parms, IProgressMonitor progress)
			throws TeamRepositoryException {
		SuspendResumeDiscardChangeSetUtil.removeSuspended(parms, progress);
	}

	/**
	 * Turns a context parameter into a history reference by its type string. "historyreference"
	 * gives a WorkspaceComponentState with the workspace from itemId, the component from
	 * subContext.itemId and the given state. "workspace" gives a workspace handle and "snapshot" a
	 * baseline-set handle. A null parameter or unknown type gives null, and handles carry no state
	 * id. The repository is looked up before the type check, so its URL must resolve even for an
	 * unknown type.
	 */
	public static IHistoryReference createHistoryReference(ParmsContext parms) throws TeamRepositoryException {
		if (parms == null) return null;

		ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);

		if ("historyreference".equals(parms.type)) {
			WorkspaceComponentState result = ScmDto2Factory.eINSTANCE.createWorkspaceComponentState();
			result.setWorkspace((IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(parms.itemId), null));
			result.setComponent((IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(parms.subContext.itemId), null));
			result.setState(parms.state);
			return result;
		} else if ("workspace".equals(parms.type)) {
			return (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(parms.itemId), null);
		} else if ("snapshot".equals(parms.type)) {
			return (IBaselineSetHandle) IBaselineSet.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(parms.itemId), null);
		}
		return null;
	}

	private String compareCEHistoryReference(ParmsCompareCE parms, List<IComponentHandle> includedComponents, IProgressMonitor monitor) throws TeamRepositoryException {
		// Builds a change-explorer comparison from history references. The second context is
		// optional: its repository defaults to the first and its reference may be null. Work is
		// split 85 to compareHistories and 5 each to the two snapshot ids and the comparison name.
		// The new state's UUID string is the id the other change-explorer methods take.
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		final ITeamRepository repo1 = CommonUtil.getTeamRepository(parms.context1.repositoryUrl);
		final ITeamRepository repo2 = parms.context2 == null ? repo1 : CommonUtil.getTeamRepository(parms.context2.repositoryUrl);

		IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repo1);

		IHistoryReference localReference = createHistoryReference(parms.context1);
		IHistoryReference remoteReference = createHistoryReference(parms.context2);

		// The first context is required to resolve; a type that createHistoryReference does not
		// know gives null here and is rejected.
		if (localReference == null) {
			throw new IllegalArgumentException("parms.context1 is not a history reference");
		}

		// A null component filter becomes an empty list before the compare; compareHistories
		// receives the flag value 135 as written.
		if (includedComponents == null) {
			includedComponents = Collections.emptyList();
		}

		int flags = 135;

		IChangeHistorySyncReport syncReport = wm.compareHistories(localReference, remoteReference, flags, includedComponents, progress.newChild(85));
		// Report items are resolved against the first repository when their repository id matches
		// it, and against the second otherwise. With one context, both choices are the same
		// repository.
		SnapshotSyncReport comparison = SnapshotSyncReport.createFrom(syncReport, new IRepositoryResolver() {
			
			@Override
			public ITeamRepository getRepoFor(String uri, UUID id) throws TeamRepositoryException {
				return repo1.getId().equals(id) ? repo1 : repo2;
			}
		});
		SnapshotId snapshotId1 = SyncViewDTOUtil.getSnapshotId(repo1, parms.context1, progress.newChild(5));
		SnapshotId snapshotId2 = SyncViewDTOUtil.getSnapshotId(repo2, parms.context2, progress.newChild(5));
		String comparisonName = SyncViewDTOUtil.computeComparisonName(snapshotId1, snapshotId2, progress.newChild(5));
		return ChangeExplorerRestState.createState(repo1, comparisonName, comparison, snapshotId1, snapshotId2).getId().getUuidValue();
	}

	@Override
	public String postCompareCE(ParmsCompareCE parms, IProgressMonitor monitor)
			throws TeamRepositoryException {
		// Component handles are created against the first context's repository. A single component
		// id takes precedence over the includedComponents list; with neither, the filter stays
		// null, and the history path turns it into an empty list.
		ITeamRepository repo = CommonUtil.getTeamRepository(parms.context1.repositoryUrl);

		List<IComponentHandle> componentHandles = null;

		if (parms.component != null) {
			UUID uuid = UUID.valueOf(parms.component);
			IComponentHandle componentHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(repo, uuid, null);
			componentHandles = Collections.singletonList(componentHandle);
		} else if (parms.includedComponents != null && parms.includedComponents.length > 0) {
			componentHandles = new ArrayList<IComponentHandle>(parms.includedComponents.length);

			for (String componentId: parms.includedComponents) {
				UUID uuid = UUID.valueOf(componentId);
				IComponentHandle componentHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(repo, uuid, null);
				componentHandles.add(componentHandle);
			}
		}

		// If either context is a history reference, or the second is missing, the history
		// comparison runs. Only two non-history contexts, such as a workspace against a snapshot,
		// go through the snapshot comparison.
		if ("historyreference".equals(parms.context1.type) || parms.context2 == null || "historyreference".equals(parms.context2.type)) {
			return compareCEHistoryReference(parms, componentHandles, monitor);
		} else {
			return compareCE(parms, componentHandles, monitor);
		}
	}

	private String compareCE(ParmsCompareCE parms, List<IComponentHandle> includedComponents, IProgressMonitor monitor) throws TeamRepositoryException {
		// Resolves both contexts to snapshots (10 units each) and compares them (80), limited to
		// the given components. The comparison name comes from the two snapshots, and the new
		// state's UUID string is returned as the input id.
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		final ITeamRepository repo1 = CommonUtil.getTeamRepository(parms.context1.repositoryUrl);
		final ITeamRepository repo2 = CommonUtil.getTeamRepository(parms.context2.repositoryUrl);
		
		SnapshotId snapshotId1 = SyncViewDTOUtil.getSnapshotId(repo1, parms.context1, monitor);
		SnapshotId snapshotId2 = SyncViewDTOUtil.getSnapshotId(repo2, parms.context2, monitor);
		ISnapshot snapshot1 = snapshotId1.getSnapshot(progress.newChild(10));
		ISnapshot snapshot2 = snapshotId2.getSnapshot(progress.newChild(10));
		
		SnapshotSyncReport comparison = SnapshotSyncReport.compare(snapshot1, snapshot2, includedComponents, progress.newChild(80));
		String comparisonName = SyncViewDTOUtil.computeComparisonName(snapshot1, snapshot2);

		ChangeExplorerRestState.ChangeExplorerState state = ChangeExplorerRestState.createState(repo1, comparisonName, comparison, snapshotId1, snapshotId2);
		return state.getId().getUuidValue();
	}

	public ChangeLogEntryDTO getChangeLogCE(ParmsChangeLogCE parms, IProgressMonitor progress)
    throws TeamRepositoryException {
	    // The customizer built here fixes what the change-log DTO contains. getChangeLogString
	    // builds the same customizer and also hands it to its output buffer.
	    ChangeLogCustomizer customizer = createChangeLogCustomizer(parms);
	    return getChangeLogEntryDto(parms, customizer, progress);
    }

	private ChangeLogEntryDTO getChangeLogEntryDto(ParmsChangeLogCE parms, ChangeLogCustomizer customizer, IProgressMonitor progress)
	        throws TeamRepositoryException {
		
		// Looks up the comparison created by postCompareCE or postOpenCE and picks path resolvers,
		// one snapshot resolver for each side that has a snapshot id.
		UUID inputId = UUID.valueOf(parms.inputID);
		ChangeExplorerRestState.ChangeExplorerState state = ChangeExplorerRestState.getState(inputId);
		
		GenerateChangeLogOperation clOp = new GenerateChangeLogOperation();
		
		SnapshotPathResolver outgoingPathResolver = null;
		if (state.getSnapshotId1() != null) {
			outgoingPathResolver = SnapshotPathResolver.create(state.getSnapshotId1());
		}
		SnapshotPathResolver incomingPathResolver = null;
		if (state.getSnapshotId2() != null) {
			incomingPathResolver = SnapshotPathResolver.create(state.getSnapshotId2());
		}

		// When neither side has a snapshot, as for states created by postOpenCE with null ids,
		// file paths come from the local copy file area instead.
		IPathResolver localPathResolver = null;
		if (state.getSnapshotId1() == null && state.getSnapshotId2() == null) {
			localPathResolver = CopyFileAreaPathResolver.create();
		}

		IPathResolver pathResolver = new ComparePathResolver(true, localPathResolver, outgoingPathResolver, incomingPathResolver);

		// The change log runs over the stored sync report, with the combined resolver turning
		// items into paths and the customizer choosing which parts appear.
		clOp.setChangeLogRequest(state.getRepository(), state.getSyncReport(), pathResolver, customizer);
		return clOp.run(progress);
	}

	private ChangeLogCustomizer createChangeLogCustomizer(ParmsChangeLogCE parms) {
		// Copies the request's inclusion and pruning flags one to one onto a new customizer. The
		// flow direction string goes through getFlowType, so an unknown or null direction includes
		// both flows.
		ChangeLogCustomizer customizer = new ChangeLogCustomizer();
		customizer.setFlowsToInclude(getFlowType(parms.flowDirection))
			.setIncludeDirection(parms.includeDirection)
			.setPruneEmptyDirections(parms.pruneEmptyDirections)
			.setIncludeComponents(parms.includeComponents)
			.setPruneUnchangedComponents(parms.pruneUnchangedComponents)
			.setIncludeBaselines(parms.includeBaselines)
			.setIncludeChangeSets(parms.includeChangeSets)
			.setIncludeWorkItems(parms.includeWorkItems)
			.setIncludeOslcLinks(parms.includeOslcLinks)
			.setWorkItemRerootDepth(parms.workitemRerootDepth)
			.setIncludePaths(parms.includePaths)
			.setIncludeVersionIdentifiers(parms.includeVersionIdentifiers)
			.setIncludeFullVersionIdentifiers(parms.showFullVersionIDs)
			.setOutputInCSV(parms.outputInCSV);
		return customizer;
	}

	private BaseChangeLogEntryVisitor createChangeLogVisitor(ParmsChangeLogCE parms) {
		// CSV output uses the CSV visitor, and only that visitor is told whether to show direction
		// nodes; the other display flags are copied for both kinds. Flags such as
		// includeComponents and includeBaselines feed both the customizer and the visitor.
		BaseChangeLogEntryVisitor visitor = parms.outputInCSV ? new CsvChangeLogEntryVisitor() : new BaseChangeLogEntryVisitor();
		if (parms.outputInCSV)
			visitor.setShowDirectionNodes(parms.showDirectionNodes);
		visitor.setShowComponents(parms.includeComponents);
		visitor.setShowBaselines(parms.includeBaselines);
		visitor.setShowBaselineCreator(parms.showBaselineCreator);
		visitor.setShowBaselineCreationDate(parms.showBaselineCreationDate);
		visitor.setShowChangeSets(parms.includeChangeSets);
		visitor.setShowChangeSetCreator(parms.showChangeSetCreator);
		visitor.setShowChangeSetCreationDate(parms.showChangeSetCreationDate);
		visitor.setShowChangeSetWorkItems(parms.showChangeSetWorkItems);
		visitor.setShowChangeSetOslcLinks(parms.showChangeSetOslcLinks);
		visitor.setShowWorkItems(parms.includeWorkItems);
		visitor.setShowOslcLinks(parms.includeOslcLinks);
		visitor.setShowVersionables(parms.showVersionables);
		visitor.setShowVersionIDs(parms.showVersionIDs);
		visitor.setShowFullVersionIDs(parms.showFullVersionIDs);
		visitor.setShowItemIds(parms.showItemIDs);
		visitor.setContributorFormat(parms.contribFormat);
		visitor.setDateFormat(parms.dateFormat);
		return visitor;
	}

	public String getChangeLogString(ParmsChangeLogCE parms,
			IProgressMonitor monitor) throws TeamRepositoryException {

		// Produces the change log as text: the DTO tree is built first, then the visitor walks it
		// into a buffer created with the same customizer.
		ChangeLogCustomizer customizer = createChangeLogCustomizer(parms);
		ChangeLogEntryDTO dto = getChangeLogEntryDto(parms, customizer, monitor);

		BufferedChangeLogOutput buf = new BufferedChangeLogOutput(customizer);
		BaseChangeLogEntryVisitor visitor = createChangeLogVisitor(parms);
		visitor.setOutput(buf);
		ChangeLogEntryVisitor.acceptInto(dto, visitor);

		// The buffer text is encoded and decoded again through a byte stream. getBytes and
		// toString both use the platform default charset, and the IOException declared by write is
		// wrapped in a FileSystemException.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			outputStream.write(buf.getOutput().getBytes());
		} catch (IOException e) {
			throw new FileSystemException(e);
		}

		return outputStream.toString();
	}

	/**
	 * "incoming" and "outgoing" pick a single flow; any other string, null included, means both.
	 */
	private FlowType getFlowType(String flowType) {
		if ("incoming".equals(flowType))
			return FlowType.Incoming;
		if ("outgoing".equals(flowType))
			return FlowType.Outgoing;
		return FlowType.Both;
	}

	public String postOpenCE(ParmsOpenCE parms, IProgressMonitor monitor)
			throws TeamRepositoryException {
		// Creates a change-explorer input from a list of change sets rather than two snapshots.
		// Thirty units compute the description used as the input name, and forty build a sync
		// report from the change sets with an empty baseline list. The state is stored with no
		// snapshot ids, so later change logs take their paths from the local copy file area.
		final SubMonitor progress = SubMonitor.convert(monitor, 100);
		final ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);
		List <ItemId<IChangeSet>> itemIds = ScmRestServiceUtil.createItemIds(parms.changeSetItemIds, IChangeSet.ITEM_TYPE);
		String comparisonName = SyncViewDTOUtil.computeChangeSetInputDescription(
				itemIds, repo, progress.newChild(30));
		SnapshotSyncReport comparison = SnapshotSyncReport.generateSyncReport(
				repo, Collections.EMPTY_LIST, itemIds, progress.newChild(40));

		ChangeExplorerRestState.ChangeExplorerState state = ChangeExplorerRestState.createState(repo,
				comparisonName, comparison, null, null);

		return state.getId().getUuidValue();
	}

	public void postDeallocateCE(ParmsDeallocateCE parms,
			IProgressMonitor monitor) throws TeamRepositoryException {
		// Releases the comparison state held under this input id; the id string must parse as a
		// UUID.
		UUID uuid = UUID.valueOf(parms.inputID);
		ChangeExplorerRestState.deallocateState(uuid);
	}

	public GetWorkspaceDetailsResultDTO getWorkspaceDetails(
			ParmsGetWorkspaceDetails parms, IProgressMonitor progress)
			throws TeamRepositoryException {
		return WorkspaceUtil.getWorkspaceDetails(parms, progress);
	}

	public PutWorkspaceResultDTO postPutWorkspace(ParmsPutWorkspace parms, IProgressMonitor progress) throws TeamRepositoryException {
		 ISyncViewProxy syncViewProxy = getSyncViewProxy();
		 return WorkspaceUtil.putWorkspace(parms, syncViewProxy, progress);
	}

	private ISyncViewProxy getSyncViewProxy(){
		 // Each call returns a new adapter with no fields of its own. It forwards sync-view work
		 // to the shared singletons: collaboration changes to the active workspace manager,
		 // conflict and compare reports to SyncCache, and refreshes to the component sync model.
		 return new ISyncViewProxy() {
				public void setWorkspaceCollaboration(IWorkspace resolvedWorkspace,
						IWorkspaceConnection newCurrentIncomingHandle,
						IWorkspaceConnection newCurrentOutgoingHandle, boolean persist, IProgressMonitor monitor)
						throws TeamRepositoryException {
						// Setting both directions takes two separate calls, incoming first, with
						// the same persist flag. A failure in the incoming call stops before the
						// outgoing target is set.
						FileSystemResourcesPlugin.getActiveWorkspaceManager()
								.setWorkspaceIncomingCollaboration(resolvedWorkspace, newCurrentIncomingHandle, persist, monitor);
						FileSystemResourcesPlugin.getActiveWorkspaceManager()
								.setWorkspaceOutgoingCollaboration(resolvedWorkspace, newCurrentOutgoingHandle, persist, monitor);
				}

				public void setWorkspaceIncomingCollaboration(IWorkspace resolvedWorkspace,
						IWorkspaceConnection newCurrentHandle, boolean persist, IProgressMonitor monitor)
						throws TeamRepositoryException {
						FileSystemResourcesPlugin.getActiveWorkspaceManager().setWorkspaceIncomingCollaboration(resolvedWorkspace, newCurrentHandle, persist, monitor);
				}

				public void setWorkspaceOutgoingCollaboration(IWorkspace resolvedWorkspace,
						IWorkspaceConnection newCurrentHandle, boolean persist, IProgressMonitor monitor)
						throws TeamRepositoryException {
						FileSystemResourcesPlugin.getActiveWorkspaceManager().setWorkspaceOutgoingCollaboration(resolvedWorkspace, newCurrentHandle, persist, monitor);
				}

				public ILogicalConflictReport getLogicalConflictReport(IWorkspaceConnection workspace,
						IProgressMonitor monitor) throws TeamRepositoryException {
					return SyncCache.get().fetch(workspace, monitor).logicalConflictReport;
				}

				public IChangeHistorySyncReport getCompareReport(IWorkspaceConnection sourceWorkspace, IWorkspaceConnection targetWorkspace, IProgressMonitor monitor) throws TeamRepositoryException {
					// The compare report is fetched from SyncCache using the model's own
					// compare-to flags, read fresh on each call.
					int flags = ((ComponentSyncModel) ComponentSyncModel.getInstance()).getCompareToFlags();
					return SyncCache.get().fetch(sourceWorkspace, targetWorkspace, flags, monitor).syncReport;
				}

				public void refresh(boolean full, IProgressMonitor monitor) throws TeamRepositoryException {
					ComponentSyncModel.getInstance().refresh(full, monitor);
				}

				public Map<IWorkspaceConnection, Map<IWorkspaceConnection, List<IComponentHandle>>> getComponentHierarchyChildren(
						Map<IWorkspaceConnection, List<IComponentHandle>> workspacesToComponents, boolean forDeliver,
						List<ComponentSyncDTO> conflictingComponents, List<ComponentSyncDTO> multipleParticipants) {

					// Expands the requested components into their component hierarchy children.
					// The requested workspace and component pairs are first turned into sync
					// contexts, which WorkspaceUpdateUtil groups. It fills two local lists with
					// conflicting and multi-participant contexts; these are converted to
					// ComponentSyncDTOs and appended to the caller's lists, which act as output
					// parameters.
					List<IComponentSyncContext> conflictingComponentsList = new ArrayList < IComponentSyncContext > ();
					List<IComponentSyncContext> multipleParticipantsList = new ArrayList < IComponentSyncContext > ();

					List<IComponentSyncContext> selection = new ArrayList < IComponentSyncContext > ();
					final ComponentSyncModel model = (ComponentSyncModel) FileSystemResourcesPlugin.getComponentSyncModel();
					for (Map.Entry < IWorkspaceConnection, List <IComponentHandle >> entry : workspacesToComponents.entrySet()) {
						IWorkspaceConnection workspaceConnection = entry.getKey();
						List < IComponentHandle > components = entry.getValue();
						Map < UUID, List < IComponentSyncContext >> syncContexts = model.getComponentSyncContexts(workspaceConnection, components);
						for (List < IComponentSyncContext > syncContext: syncContexts.values()) {
							selection.addAll(syncContext);
						}
					}
					 // Named with its full package because this file imports a different
					 // WorkspaceUpdateUtil from the rest util package.
					 Collection < IComponentSyncContext > componentHierarchyChildren = com.ibm.team.filesystem.rcp.core.internal.changes.model.WorkspaceUpdateUtil
							.getComponentHierarchyChildren(selection, forDeliver, conflictingComponentsList, multipleParticipantsList);

					 for (IComponentSyncContext syncContext: conflictingComponentsList) {
						 ComponentSyncDTO componentSyncDTO = SyncViewDTOUtil.getComponentSyncDTO(syncContext, null);
						 conflictingComponents.add(componentSyncDTO);
					}

					for (IComponentSyncContext syncContext: multipleParticipantsList) {
						 ComponentSyncDTO componentSyncDTO = SyncViewDTOUtil.getComponentSyncDTO(syncContext, null);
						 multipleParticipants.add(componentSyncDTO);
					}

					Map < IWorkspaceConnection, Map < IWorkspaceConnection, List < IComponentHandle >>> result = componentSyncContextsToMap(componentHierarchyChildren, forDeliver);

					return result;
				}

				// Groups contexts by local workspace connection, then by flow target: the remote
				// outgoing target when delivering, the remote incoming one otherwise. Contexts A
				// and B from workspace W to stream S, and C from W to stream T, give W mapped to S
				// holding the components of A and B and T holding C's component. Grouping relies
				// on the connections' equals and hashCode.
				private Map < IWorkspaceConnection, Map < IWorkspaceConnection, List < IComponentHandle >>> componentSyncContextsToMap(Collection < IComponentSyncContext > syncContexts, boolean useOutgoingFlowTarget) {
					Map < IWorkspaceConnection, Map < IWorkspaceConnection, List < IComponentHandle >>> result = new HashMap < IWorkspaceConnection, Map < IWorkspaceConnection, List < IComponentHandle >>>();
					for (IComponentSyncContext syncContext: syncContexts) {
						 IWorkspaceConnection localWorkspaceConnection = syncContext.getOutgoingTeamPlace();
						 IWorkspaceConnection flowTargetWorkspaceConnection = useOutgoingFlowTarget ? syncContext.getRemoteOutgoingTeamPlace() : syncContext.getRemoteIncomingTeamPlace();
						 IComponent componentHandle = syncContext.getComponent();
						 Map < IWorkspaceConnection, List < IComponentHandle >> flowTargetToComponentMap = result.get(localWorkspaceConnection);
						 if (flowTargetToComponentMap == null) {
							 flowTargetToComponentMap = new HashMap < IWorkspaceConnection, List < IComponentHandle >> ();
							 result.put(localWorkspaceConnection, flowTargetToComponentMap);
						 }
						 List < IComponentHandle > components = flowTargetToComponentMap.get(flowTargetWorkspaceConnection);
						 if (components == null) {
							 components = new ArrayList < IComponentHandle > ();
							 flowTargetToComponentMap.put(flowTargetWorkspaceConnection, components);
						 }
						 components.add(componentHandle);
					}
					return result;
				}
			};
	}

	public void postDeleteWorkspace(ParmsDeleteWorkspace parms, IProgressMonitor monitor) throws TeamRepositoryException {
		// Deletes a workspace or stream. A peer workspace matters only when the item is a stream.
		// The peer must then have the same repository URL, compared as strings, and the stream is
		// removed by the stream-specific delete that takes the peer's connection. Without a peer,
		// or when the item is not a stream, the plain deleteWorkspace call runs. The full item is
		// fetched only when a peer is given.
		final SubMonitor progress = SubMonitor
				.convert(monitor, 100);

		final ITeamRepository repo = CommonUtil
				.getTeamRepository(parms.workspace.repositoryUrl);

		final IWorkspaceHandle workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(parms.workspace.workspaceItemId), null);

		final IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repo);

		if (parms.peerWorkspace != null) {
			final IWorkspace workspace = (IWorkspace) repo.itemManager()
					.fetchCompleteItem(workspaceHandle, 0, progress.newChild(10));
			if (workspace.isStream()) {
				if (!parms.workspace.repositoryUrl
						.equals(parms.peerWorkspace.repositoryUrl)) {
					throw new IllegalArgumentException(
							"Backup workspace must be from same repository");
				}
				IWorkspaceHandle peerWorkspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(parms.peerWorkspace.workspaceItemId), null);

				final IWorkspaceConnection peerWorkspaceConnection = SCMPlatform
						.getWorkspaceManager(repo)
						.getWorkspaceConnection(peerWorkspaceHandle, progress.newChild(10));
				wm.safelyDeleteStream(workspaceHandle,
						peerWorkspaceConnection, progress.newChild(80));
				return;
			}
		}
		wm.deleteWorkspace(workspaceHandle, progress.newChild(100));
	}

	public void postPutComponent(ParmsPutComponent parms, IProgressMonitor monitor)
			throws TeamRepositoryException {
		WorkspaceUtil.putComponent(parms, monitor);
	}

	public void getRecomputeLocalChanges(ParmsRecomputeLocalChanges parms, IProgressMonitor progress)
			throws TeamRepositoryException {
		RefreshUtil.recomputeLocalChanges(parms, progress);
	}

	public IgnoreRulesDTO getIgnorePatterns(ParmsIgnoreLocationList parms, IProgressMonitor progress)
			throws TeamRepositoryException {
		// Collects ignore rules into one flat list across the requested folders, plus their
		// subfolders when recursion is requested. Rule order follows the paths and each ignore
		// file's own order.
		IgnoreRulesDTO toReturn = FilesystemRestClientDTOignoresFactory.eINSTANCE.createIgnoreRulesDTO();
		populateIgnoreRulesDTO(toReturn, parms.sandboxRoot, parms.paths, parms.recurseIntoSubdirectories, progress);
		return toReturn;
	}

	private void populateIgnoreRulesDTO(IgnoreRulesDTO toReturn, String sandboxRoot, String[] paths, boolean recurse, IProgressMonitor progress)
			throws TeamRepositoryException, FileSystemException {
		// One unit loads the default ignore provider and one goes to each requested path. For each
		// path, the folder shareable is found in the sandbox and its ignore file read; lookup
		// errors are rethrown with the path in the message.
		final SubMonitor monitor = SubMonitor.convert(progress, Messages.FilesystemRestClient_GET_IGNORE_RULES_TASKNAME, paths.length + 1);
		final DefaultIgnoreProvider dip = DefaultIgnoreProvider.getDefault(monitor.newChild(1));
		final ISandbox sandbox = SharingManager.getInstance().getSandbox(
				new PathLocation(new Path(sandboxRoot)), false);
		for (String path : paths) {
			final SubMonitor pathMonitor = monitor.newChild(1);
			pathMonitor.beginTask(NLS.bind(Messages.FilesystemRestClient_GET_IGNORE_RULES_RUNNING_ON_DIRECTORY, path), recurse ? 2 : 1);
			// Paths are relative to the sandbox root and split into segments, so "src/main"
			// becomes the segments src and main under the root.
			IShareable shareable = sandbox.findShareable(new RelativeLocation(new Path(path).segments()), ResourceType.FOLDER);
			JazzIgnoreFile ignoreFile;
			try {
				ignoreFile = dip.getIgnoreFileForFolder(shareable.getSandbox(), shareable.getLocalPath(), false, pathMonitor.newChild(1));
			} catch (FileSystemException e) {
				throw new FileSystemException("Cannot find ignore file for " + path, e); //$NON-NLS-1$
			}
			// Subdirectories are only visited when this folder has an ignore file
			if (ignoreFile != null) {
				// Rules are translated to DTO form in the order the ignore file returns them and
				// appended to the shared DTO, so recursive calls keep adding to the same list.
				for (Object rule : ignoreFile.getRules()) {
					toReturn.getRules().add(IgnoresUtil.translateRule((IgnoreRule) rule));
				}
				// Recursion lists the folder's children, keeps the folders that shouldBeIgnored
				// does not exclude, and recurses on their sandbox-relative paths. Take folder a
				// containing subfolder a/b, an ignored subfolder a/bin and file a/readme: the next
				// call receives only ["a/b"].
				if (recurse) {
					pathMonitor.setWorkRemaining(100);
					IFileStorage storage = ((Shareable) shareable).getFileStorage();
					ResourceType type = shareable.getResourceType(pathMonitor.newChild(1));
					// A path that resolves to something other than a folder contributes its rules
					// but is not descended into.
					if (type == ResourceType.FOLDER) {
						Collection<IFileStorage> children;
						try {
							children = storage.getChildren(true, pathMonitor.newChild(1));
						} catch (FileSystemException e) {
							throw new FileSystemException("Recurse failed. Cannot find listing of " + shareable.getFullPath().toString(), e); //$NON-NLS-1$
						}
						ArrayList<String> childPaths = new ArrayList<String>(children.size());
						final SubMonitor iterMonitor = pathMonitor.newChild(95).setWorkRemaining(children.size() * 2);
						for (IFileStorage child : children) {
							if (child.getResourceType(progress) == ResourceType.FOLDER) {
								IShareable childAsShareable = child.getShareable();
								if (childAsShareable.shouldBeIgnored(iterMonitor.newChild(1))) {
									continue;
								}
								childPaths.add(childAsShareable.getLocalPath().toString());
							}
						}
						populateIgnoreRulesDTO(toReturn, sandboxRoot, childPaths.toArray(new String[childPaths.size()]), true, pathMonitor.newChild(5));
					}
				}
				pathMonitor.done();
			}
		}
		monitor.done();
	}

	public void postAddIgnorePatterns(ParmsIgnoreRuleList parms, IProgressMonitor progress)
			throws TeamRepositoryException {
		// The work budget is one unit per rule plus two. Validation resolves the workspace
		// connection, component and rules named in the request and labels its errors with this
		// method's name. An IgnoreOperation is then given them and executed.
		final SubMonitor monitor = SubMonitor.convert(progress, parms.rules.length + 2);
		final IgnoresUtil.ValidatedIgnoreRuleList val = IgnoresUtil.validateIgnoreRuleList(parms, "postAddIgnorePatterns", monitor.newChild(1)); //$NON-NLS-1$
		IgnoreOperation op = new IgnoreOperation();
		op.setIgnoreRules(val.wc, val.compHandle, val.rules, monitor.newChild(1));
		op.execute(monitor);
	}
	@Override
	public void postRemoveIgnorePatterns(ParmsIgnoreRuleList parms, IProgressMonitor progress) throws TeamRepositoryException {
	    // Removal goes through the default ignore provider directly rather than an
	    // IgnoreOperation. Validation runs as it does for adding, and the provider gets one unit
	    // per rule.
	    SubMonitor monitor = SubMonitor.convert(progress, parms.rules.length + 2);
	    IgnoresUtil.ValidatedIgnoreRuleList val = IgnoresUtil.validateIgnoreRuleList(parms, "postRemoveIgnorePatterns", monitor.newChild(1)); //$NON-NLS-1$

        DefaultIgnoreProvider ip = DefaultIgnoreProvider.getDefault(monitor.newChild(1));
	    ip.removeIgnoreRules(val.rules, monitor.newChild(parms.rules.length));
	}
	
	@Override
	public void postMoveResources(ParmsMoveResources parms, IProgressMonitor progress) throws TeamRepositoryException {
	    // Moves files or folders within a sandbox in two passes under one IDE scheduling rule. The
	    // first pass checks every move and throws before anything moves. The second moves the
	    // files, then joins pending changes so a move between shared locations becomes one change.
	    // A null or empty move list returns at once.
	    if (parms.moves == null || parms.moves.length == 0) {
	        // nothing to do
	        return;
	    }
	    
	    IShareable[] sources = new IShareable[parms.moves.length];
	    IShareable[] dests = new IShareable[parms.moves.length];
	    
	    // The budget is 25 units per move plus one for acquiring the rule. Each destination is
	    // looked up in the source's sandbox with the source's resource type, so a move stays
	    // within one sandbox.
	    SubMonitor monitor = SubMonitor.convert(progress, parms.moves.length * 25 + 1);
	    for (int i = 0; i < parms.moves.length; i++) {
	        sources[i] = ResourceUtil.findShareableFor(parms.moves[i].sandboxPath, parms.moves[i].source, monitor.newChild(5));
	        IRelativeLocation dest = new RelativeLocation(new Path(parms.moves[i].dest).segments());
	        dests[i] = SharingManager.getInstance().findShareable(sources[i].getSandbox(), dest, sources[i].getResourceType(progress));
	    }
	    
	    LocalChangeManager lcm = LocalChangeManager.getInstance();
	    ISchedulingRule rule = SharingManager.getInstance().makeSchedulingRuleForIDE();
	    try {
	        // The rule is begun before the checks, so jobs conflicting with it are held off
	        // between checking and moving. endRule in the finally block releases it even when a
	        // check throws.
	        Job.getJobManager().beginRule(rule, monitor.newChild(1));
	        // Check for errors
	        for (int i = 0; i < sources.length; i++) {
	            if (dests[i].exists(monitor.newChild(1))) {
	                // Case renames of files with case insensitive sandboxes are allowed.
	                boolean isCaseInsensitiveRename = false;
	                // An existing destination is an error unless it is the source itself on a
	                // case-insensitive sandbox and the names differ only in case. Renaming
	                // Readme.txt to README.txt passes. Renaming a.txt to a.txt, or onto another
	                // existing file, fails with Messages.FilesystemRestClient_4.
	                if (dests[i].equals(sources[i]) && !dests[i].getSandbox().isCaseSensitive()) {
	                    String sourceFile = sources[i].getLocalPath().getName();
	                    String destFile = dests[i].getLocalPath().getName();
	                    isCaseInsensitiveRename = !sourceFile.equals(destFile) && sourceFile.equalsIgnoreCase(destFile);
	                }
	                if (!isCaseInsensitiveRename) {
	                    throw new TeamRepositoryException(NLS.bind(Messages.FilesystemRestClient_4, dests[i].getFullPath().toString()));
	                }
	            }
	            // The sandbox root itself cannot be moved, and the destination needs an existing
	            // parent folder. Each check names the offending path in its message.
	            if (sources[i].getFullPath().equals(sources[i].getSandbox().getRoot())) {
	                throw new TeamRepositoryException(NLS.bind(Messages.FilesystemRestClient_7, sources[i].getFullPath().toString()));
	            }
	            IShareable parent = ((Shareable) dests[i]).getParent();
	            if (parent == null) {
	                throw new TeamRepositoryException(NLS.bind(Messages.FilesystemRestClient_5, dests[i].getFullPath().getParent().toString()));
	            }
	            if (!parent.exists(monitor.newChild(1))) {
	                throw new TeamRepositoryException(NLS.bind(Messages.FilesystemRestClient_6, dests[i].getFullPath().getParent().toString()));
	            }
	        }
	        
	        // Do the move
	        for (int i = 0; i < sources.length; i++) {
	            // Shares can be null if moving into or out of a non-shared directory.
	            IShare sourceShare = sources[i].getShare(monitor.newChild(1));
	            // Shares are looked up before the file storage moves, so they describe where the
	            // source lived and where the destination will live. Either can be null for a
	            // location outside a share, and each refresh below runs only for a side that has a
	            // share.
	            IShare destShare = dests[i].getShare(monitor.newChild(1));
	            ((Shareable) sources[i]).getFileStorage().move(dests[i].getSandbox(), dests[i].getLocalPath(), monitor.newChild(11));
	            if (sourceShare != null) {
	                lcm.refreshChanges(sources[i], monitor.newChild(1));
	            }
	            if (destShare != null) {
	                lcm.refreshChanges(dests[i], monitor.newChild(1));
	            }
	            
	            // When both sides are shared, the move leaves a pending delete at the source and a
	            // pending add at the destination. The source share's pending changes are synced
	            // first so the delete is present; the two are then combined into one change.
	            if (sourceShare != null && destShare != null) {
	                // Sync the pending changes of the source before combining the delete and the add.
	                lcm.syncPendingChanges(sourceShare.getSharingDescriptor().getConnectionHandle(), sourceShare.getSharingDescriptor().getComponent(),
	                        sourceShare.getSandbox(), monitor.newChild(1));
	                
	                ILocalChange add = dests[i].getChange(monitor.newChild(1));
	                ILocalChange del = null;
	                
	                // Find the pending delete left at the source path
	                IRelativeLocation delPath = sources[i].getLocalPath();
	                // The delete is searched among the destination share's pending changes. Its
	                // original path is matched against the source path using the destination
	                // sandbox's case sensitivity, and the first match wins. Type 4 is a deletion
	                // and type 2 an addition, as in postCombineDeleteAdd.
	                boolean isCaseSensitive = dests[i].getSandbox().isCaseSensitive();
	                for (ILocalChange change : LocalChangeManager.getInstance().getPendingChanges(new IShare[]{destShare})) {
	                    if (change.isType(4)) {
	                        if (PathUtils.sameRelativePath(delPath, isCaseSensitive, change.getOriginalPath(), isCaseSensitive)) {
	                            del = change;
	                            break;
	                        }
	                    }
	                }
	                
	                // If the destination's change is not an addition, or no matching delete was
	                // found, nothing is combined and the two stay separate pending changes.
	                if (add != null && add.isType(2)) {
	                    if (del != null && del.isType(4)) {
	                        // Combine adds and deletes, which will match the end state
	                        SharingManager.getInstance().getLocalChangeManager().combineDeleteAdd(
	                                        IRepositoryResolver.EXISTING_SHARED, del, add, monitor.newChild(1));
	                    }
	                }
	            }
	        }
	    } finally {
	        Job.getJobManager().endRule(rule);
	    }
	}

    // ------------------------ Change Sets Explorer ---------------------------
	
    @Override
    public ChangeSetSyncDTO[] getChangeSets(ParmsGetChangeSets parms, IProgressMonitor monitor) throws TeamRepositoryException {
        // Builds sync-view DTOs straight from change-set ids in one repository, with all 100 units
        // going to the conversion; includeLinked and the view settings are passed through.
        SubMonitor progress = SubMonitor.convert(monitor, 100);

        List<ItemId<IChangeSet>> itemIds = ScmRestServiceUtil.createItemIds(parms.changeSetItemIds, IChangeSet.ITEM_TYPE);
        ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);

        List<ChangeSetSyncDTO> result = SyncViewDTOUtil.createChangeSetDTOsFromChangeSets(repo, itemIds, parms.settings, parms.includeLinked, progress.newChild(100));

        return result.toArray(new ChangeSetSyncDTO[result.size()]);
    }

    // ------------------------ Change Explorer --------------
    
    @Override
    public String getInputNameCE(ParmsInputNameCE parms, IProgressMonitor monitor) throws TeamRepositoryException {
        
        // Returns the display name stored with the comparison created by postCompareCE or
        // postOpenCE.
        UUID inputId = UUID.valueOf(parms.inputID);
        
        ChangeExplorerRestState.ChangeExplorerState state = ChangeExplorerRestState.getState(inputId);
        
        return state.getInputName();
    }
    
    @Override
    public CESyncDTO getComponentsCE(ParmsGetComponentsCE parms, IProgressMonitor monitor) throws TeamRepositoryException {
        
        UUID inputId = UUID.valueOf(parms.inputId);
        
        ChangeExplorerRestState.ChangeExplorerState state = ChangeExplorerRestState.getState(inputId);
        
        // Lists which components differ in one direction of the stored comparison. The boolean
        // picks the incoming or the outgoing fragment, never both. Added, removed and modified
        // components come back as item-id strings.
        CESyncDTO result = FilesystemRestClientDTOsyncFactory.eINSTANCE.createCESyncDTO();
        
        boolean incoming = parms.incoming;
        SnapshotSyncReport syncReport = state.getSyncReport();
        
        SnapshotSyncReportFragment incomingStuff = syncReport.get(getFlowType(incoming));
        
        Set<ItemId<IComponent>> additions = incomingStuff.getComponentChanges().getAdditions();
        Set<ItemId<IComponent>> removals = incomingStuff.getComponentChanges().getRemovals();
        
        // populate the result with all the changed components...
        result.getAddedComponents().addAll(ScmRestServiceUtil.getItemIdsAsStrings(additions));
        result.getRemovedComponents().addAll(ScmRestServiceUtil.getItemIdsAsStrings(removals));
        result.getChangedComponents().addAll(ScmRestServiceUtil.getItemIdsAsStrings(incomingStuff.getComponentModifications().keySet()));
        
        return result;
    }

    @Override
    public CEComponentSyncDTO getChangedComponentCE(ParmsGetChangedComponentCE parms, IProgressMonitor monitor) throws TeamRepositoryException {
        
        if (parms == null) {
            throw new IllegalArgumentException("missing 'parms' argument"); //$NON-NLS-1$
        }
        
        // Fills the DTO with the change sets and baselines recorded for one component in the
        // chosen direction. A component with no modification entry gives a DTO with empty lists
        // rather than an error.
        CEComponentSyncDTO result = FilesystemRestClientDTOsyncFactory.eINSTANCE.createCEComponentSyncDTO();
        
        boolean incoming = parms.incoming;
        ChangeExplorerRestState.ChangeExplorerState state = ChangeExplorerRestState.getState(UUID.valueOf(parms.inputId));
        
        SnapshotSyncReportFragment syncReport = state.getSyncReport().get(getFlowType(incoming));
        
        ItemId<IComponent> componentId = new ItemId<IComponent>(IComponent.ITEM_TYPE, UUID.valueOf(parms.componentItemId));
        ComponentSyncReportFragment componentReport = syncReport.getComponentModifications().get(componentId);
        
        if (componentReport != null) {
            
            result.getChangeSets().addAll(ScmRestServiceUtil.getItemIdsAsStrings(componentReport.getChangeSets().getChangeSets()));
            result.getBaselines().addAll(ScmRestServiceUtil.getItemIdsAsStrings(componentReport.getBaselines()));
        }
        
        return result;
    }

    @Override
    public CEBaselineSyncDTO getBaselineChangesCE(ParmsGetBaselineChangesCE parms, IProgressMonitor monitor)
                    throws TeamRepositoryException {
        
        // Finds the change sets that separate one baseline from the one before it in a component's
        // comparison entry. The baseline is fetched (50 units) to learn its component. That
        // component's net change-set ids are computed (10) and passed with both baselines to
        // fetchDifferentChangeSets (40). A component without an entry yields an empty DTO.
        SubMonitor progress = SubMonitor.convert(monitor, 100);

        if (parms == null) {
            throw new IllegalArgumentException("missing 'parms' argument"); //$NON-NLS-1$
        }
        
        CEBaselineSyncDTO result = FilesystemRestClientDTOsyncFactory.eINSTANCE.createCEBaselineSyncDTO();
        
        boolean incoming = parms.incoming;
        ChangeExplorerRestState.ChangeExplorerState state = ChangeExplorerRestState.getState(UUID.valueOf(parms.inputId));
        
        if (state == null) {
            throw new IllegalArgumentException("unknown change explorer state: " + parms.inputId);  //$NON-NLS-1$
        }
        
        SnapshotSyncReportFragment syncReport = state.getSyncReport().get(getFlowType(incoming));
        
        ItemId<IBaseline> baselineId = new ItemId<IBaseline>(IBaseline.ITEM_TYPE, UUID.valueOf(parms.baselineItemId));
        
        // fetch baseline
        ITeamRepository repo = state.getRepository();
        IBaseline fetchedBaseline = (IBaseline)RepoFetcher.fetchCurrent(repo, baselineId, progress.newChild(50));
        
        ItemId<IComponent> component = ItemUtil.getComponent(fetchedBaseline);
        ComponentSyncReportFragment mods = syncReport.getComponentModifications().get(component);
        
        if (mods != null) {
            // The previous baseline is the next entry in the component's baseline list, or the
            // common ancestor for the last entry. With baselines [b3, b2, b1], asking for b2
            // compares it with b1, and asking for b1 compares it with the common ancestor.
            int index = mods.getBaselines().indexOf(baselineId);

            ItemId<IBaseline> previousBaseline = mods.commonAncestor();
            if (index < mods.getBaselines().size()-1) {
                previousBaseline = mods.getBaselines().get(index+1);
            }

            HashSet<ItemId<IChangeSet>> allChangeSets = new HashSet<ItemId<IChangeSet>>();

            allChangeSets.addAll(mods.computeNetChange(repo, progress.newChild(10)).getChangeSets());

            List<ItemId<IChangeSet>> differentChangeSets = SyncViewDTOUtil.fetchDifferentChangeSets(
                            repo, baselineId, previousBaseline, allChangeSets, progress.newChild(40));
            
            result.getChangeSets().addAll(ScmRestServiceUtil.getItemIdsAsStrings(differentChangeSets));
        }
        
        return result;
    }

    @Override
    public ChangeSetSyncDTO[] getAllStructuralChangesCE(ParmsGetAllStructuralChangesCE parms, IProgressMonitor monitor)
                    throws TeamRepositoryException {
        
        // Returns change-set DTOs for the affected components in the chosen direction, component
        // after component. An affected component with no modification entry, or with no change
        // sets, makes the method return an empty array. An empty DTO list from the conversion is
        // treated as an internal error.
        SubMonitor progress = SubMonitor.convert(monitor, 100);

        if (parms == null) {
            throw new IllegalArgumentException("missing 'parms' argument"); //$NON-NLS-1$
        }
        
        ChangeExplorerRestState.ChangeExplorerState state = ChangeExplorerRestState.getState(UUID.valueOf(parms.inputId));
        
        if (state == null) {
            throw new IllegalArgumentException("unknown change explorer state: "+ parms.inputId);  //$NON-NLS-1$
        }
        
        SnapshotSyncReportFragment syncReport = state.getSyncReport().get(getFlowType(parms.incoming.booleanValue()));
        
        // The fragment's repository is preferred, with the comparison's own repository as the
        // fallback when the fragment has none.
        ITeamRepository repo = syncReport.getRepository();
        if (repo == null) {
            repo = state.getRepository();
        }
        
        List<ChangeSetSyncDTO> result = new ArrayList<ChangeSetSyncDTO>();
        
        for (ItemId<IComponent> componentId : syncReport.getAffectedComponents()) {
            ComponentSyncReportFragment componentSyncReport = syncReport.getComponentModifications().get(componentId);
            if (componentSyncReport == null) {
                return new ChangeSetSyncDTO[0];
            }
            
            List<IChangeSet> orderedChangeSets = SyncViewDTOUtil.getChangeSets(repo, componentSyncReport, false, progress.newChild(20));
            if(orderedChangeSets.isEmpty()){
                return new ChangeSetSyncDTO[0];
            }
            // Remaining work is reset to 40 on each pass, after the 20-unit change-set fetch.
            progress.setWorkRemaining(40);

            List<ItemId<IChangeSet>> input = new ArrayList<ItemId<IChangeSet>>();
            for(IChangeSet cs : orderedChangeSets){
                input.add(new ItemId<IChangeSet>(cs));
            }
            List<ChangeSetSyncDTO> dtos = SyncViewDTOUtil.createChangeSetDTOsFromChangeSets(repo, input, parms.settings, true, monitor);
            if (dtos.size() < 1) {
                throw new IllegalStateException("SyncViewDTOUtil.createChangeSetDTOs didn't return anything in its result"); //$NON-NLS-1$
            }
            result.addAll(dtos);
        }
        return result.toArray(new ChangeSetSyncDTO[result.size()]);
    }

    @Override
    public ChangeSetSyncDTO getStructuralChangesCE(ParmsGetStructuralChangesCE parms, IProgressMonitor monitor)
                    throws TeamRepositoryException {
        
        // Merges all ordered change sets of one component into a single configuration change and
        // description, and returns them as one DTO. A component with no entry gets an empty change
        // and description, so a DTO is still produced.
        SubMonitor progress = SubMonitor.convert(monitor, 100);

        if (parms == null) {
            throw new IllegalArgumentException("missing 'parms' argument"); //$NON-NLS-1$
        }
        
        ChangeExplorerRestState.ChangeExplorerState state = ChangeExplorerRestState.getState(UUID.valueOf(parms.inputId));
        
        if (state == null) {
            throw new IllegalArgumentException("unknown change explorer state: " + parms.inputId);  //$NON-NLS-1$
        }
        
        SnapshotSyncReportFragment syncReport = state.getSyncReport().get(getFlowType(parms.incoming.booleanValue()));
        
        ITeamRepository repo = syncReport.getRepository();
        if(repo == null){
            repo = state.getRepository();
        }
        
        ItemId<IComponent> componentId = new ItemId<IComponent>(IComponent.ITEM_TYPE, UUID.valueOf(parms.componentItemId));
        ComponentSyncReportFragment componentSyncReport = syncReport.getComponentModifications().get(componentId);
        ConfigurationChange change;
        ChangeDescription description;
        if (componentSyncReport == null) {
            change = new ConfigurationChange();
            description = new ChangeDescription();
        } else {
            List<IChangeSet> orderedChangeSets = SyncViewDTOUtil.getChangeSets(repo, componentSyncReport, false, progress.newChild(20));
            change = ClientConfigurationChangeFactory.createChange(repo, orderedChangeSets, progress.newChild(20));
            description = ConfigurationChangeFactory.getDescription(repo, orderedChangeSets, progress.newChild(20));
        }
        progress.setWorkRemaining(40);
        List<ChangeSetSyncDTO> dtos = SyncViewDTOUtil.createChangeSetDTOs(repo, Collections.singletonList(Pair.create(change, description)), parms.settings, progress.newChild(40));
        if (dtos.size() < 1) {
            throw new IllegalStateException("SyncViewDTOUtil.createChangeSetDTOs didn't return anything in its result"); //$NON-NLS-1$
        }
        
        return dtos.iterator().next();
    }
        
    public MergePatchDTO postMergePatch(ParmsMergePatch parms, IProgressMonitor monitor) throws TeamRepositoryException {
        
        // Applies the hunks of the chosen pending patches to local files. Unknown ids are ignored.
        // Patches with no operation handles are removed from the model, while patches with handles
        // stay. The DTO compares accepted hunks with requested ones: 3 of 5 accepted sets both
        // someHunksFailed and someHunksMatched, 0 of 5 sets only someHunksFailed, and 5 of 5 sets
        // only someHunksMatched.
        Set<UUID> uuids = new HashSet<UUID>();
        for(int i = 0; i < parms.pendingPatchIds.length; ++i) {
            String next = parms.pendingPatchIds[i];
            uuids.add(UUID.valueOf(next));
        }

        PatchModel model = PatchModel.getDefault();
        List<Patch> toDiscard = new ArrayList<Patch>();
        List<PatchOpHandle> toAccept = new ArrayList<PatchOpHandle>();
        for(Patch next : model.getPatches()) {
            if(uuids.contains(next.getId())) {
                Collection<PatchOpHandle> fileOp = next.getOpHandles();
                toAccept.addAll(fileOp);
                if(fileOp.isEmpty()) {
                    toDiscard.add(next);
                }
            }
        }
        int accepted = AcceptHunksOperation.acceptHunks(toAccept, monitor);
        model.removeAll(toDiscard, monitor);
        MergePatchDTO result = FilesystemRestClientDTOsyncFactory.eINSTANCE.createMergePatchDTO();
        result.setSomeHunksFailed(accepted < toAccept.size());
        result.setSomeHunksMatched(accepted > 0);
        return result;
    }

    @Override
    public void postRemovePatch(ParmsRemovePatch parms, IProgressMonitor monitor) throws TeamRepositoryException {        
        
        // Removes the pending patches whose ids are listed. Ids that match no patch are skipped,
        // and duplicates collapse in the set.
        Set<UUID> uuids = new HashSet<UUID>();
        for(int i = 0; i < parms.pendingPatchIds.length; ++i) {
            String next = parms.pendingPatchIds[i];
            uuids.add(UUID.valueOf(next));
        }

        PatchModel model = PatchModel.getDefault();
        List<Patch> toDiscard = new ArrayList<Patch>();
        for(Patch next : model.getPatches()) {
            if(uuids.contains(next.getId())) {
                toDiscard.add(next);
            }
        }
        model.removeAll(toDiscard, monitor);
    }
    
    @Override
    public PendingPatchesDTO getPendingPatches(ParmsPendingPatches parms, IProgressMonitor monitor) throws TeamRepositoryException {
        if(parms == null) {
            throw new IllegalArgumentException("missing 'parms'"); //$NON-NLS-1$
        }

        // Converts every patch in the default patch model, keyed by patch id, into change-set DTOs
        // through the repository named in the request; the CoreException the conversion declares
        // is wrapped.
        ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);
        PatchModel model = PatchModel.getDefault();
        PendingPatchesDTO nextDTO = FilesystemRestClientDTOsyncFactory.eINSTANCE.createPendingPatchesDTO();
        Collection<Patch> contentChanges = model.getPatches();
        Map<UUID, ParsedPatch> patchMap = new HashMap<UUID, ParsedPatch>();
        for(Patch next : contentChanges) {
            ParsedPatch pp = next.asParsedPatch();
            patchMap.put(next.getId(), pp);
        }
        
        List patches = nextDTO.getPatches();
        try {
            List<ChangeSetSyncDTO> dto = SyncViewDTOUtil.createChangeSetDTOsFromPatches(repo, patchMap, parms.settings, null);
            patches.addAll(dto);
        } catch (CoreException e) {
            throw new TeamRepositoryException(e);
        }
        return nextDTO;
    }
    
    /**
     * Boolean overload used by the change-explorer queries: true is incoming and false outgoing.
     * Unlike the string overload, it cannot ask for both.
     */
    private FlowType getFlowType(boolean incoming) {
        return incoming ? FlowType.Incoming : FlowType.Outgoing;
    }

    public CreateBaselineResultDTO postCreateBaselines(ParmsCreateBaselines parms, IProgressMonitor progress) throws TeamRepositoryException {
        return BaselineUtil.createBaselines(parms, progress);
    }

    @Override
    public void postUpdateBaseline(ParmsUpdateBaseline parms, IProgressMonitor progress) throws TeamRepositoryException {
        BaselineUtil.updateBaseline(parms, progress);
    }

    @Override
    public CreateBaselineSetResultDTO postCreateBaselineSet(ParmsCreateBaselineSet parms, IProgressMonitor progress) throws TeamRepositoryException {
        return BaselineUtil.createBaselineSet(parms, progress);
    }

    @Override
    public DeleteFoldersInWorkspaceResultDTO postDeleteFoldersInWorkspace(ParmsDeleteFoldersInWorkspace parms,
        IProgressMonitor progress) throws TeamRepositoryException {
        return MoveInRepositoryUtil.deleteFoldersInWorkspace(parms, progress);
    }

    @Override
    public void postRemoveBaselineSet(ParmsRemoveBaselineSet parms, IProgressMonitor progress) throws TeamRepositoryException {
        BaselineUtil.removeBaselineSet(parms, progress);
    }

    @Override
    public void postUpdateBaselineSet(ParmsUpdateBaselineSet parms, IProgressMonitor progress) throws TeamRepositoryException {
        BaselineUtil.updateBaselineSet(parms, progress);
    }

    @Override
    public MoveFoldersInWorkspaceResultDTO postMoveFoldersInWorkspace(ParmsMoveFoldersInWorkspace parms,
        IProgressMonitor progress) throws TeamRepositoryException {
        return MoveInRepositoryUtil.moveFoldersInWorkspace(parms, progress);
    }

    @Override
    public MoveFoldersInWorkspaceResultDTO postMoveVersionablesInWorkspace(ParmsMoveVersionablesInWorkspace parms,
        IProgressMonitor progress) throws TeamRepositoryException {
        return MoveInRepositoryUtil.moveVersionablesInWorkspace(parms, progress);
    }

    @Override
    public void postCorruptionListener(ParmsCorruptionListener parms, IProgressMonitor monitor) throws TeamRepositoryException {
        // Adds or removes a listener that forwards copy-file-area corruption events to the
        // notification channel under the caller's key. Each event carries the root path string,
        // whether the root is corrupt, and whether CopyFileAreaManager says it needs migration.
        // Removing a key that was never added, or was already removed, throws
        // IllegalStateException.
        final String key = parms.listenerKey;
        if (parms.addListener) {
            ICorruptCopyFileAreaListener listener = new ICorruptCopyFileAreaListener() {
				@Override
				public void corrupt(ICorruptCopyFileAreaEvent event) {
					notifier.queueNotification(key, RestCorruptCopyFileAreaEvent.TYPE,
						new RestCorruptCopyFileAreaEvent(event.getRoot().toString(), event.isCorrupt(),
							CopyFileAreaManager.instance.requiresMigration(event.getRoot())));
				}
			};
			((SharingManager)FileSystemCore.getSharingManager()).addListener(listener);
			corruptionListeners.put(key, listener);
        } else {
        	ICorruptCopyFileAreaListener listener = corruptionListeners.remove(key);
        	if (listener == null) {
        		throw new IllegalStateException("No corruption listener with key " + key);
        	}
			((SharingManager)FileSystemCore.getSharingManager()).removeListener(listener);
        }
    }

	@Override
	public RebuildCopyFileAreaDTO postRebuildCopyFileArea(ParmsRebuildSandbox parms, IProgressMonitor monitor)
			throws TeamRepositoryException {
		
		// Repairs a sandbox's metadata and reports two signals from the repair: that no
		// descriptors were found, and that errors were ignored. Both flags start false and the
		// dilemma handler sets them; the handler answers ignored errors with 0.
		final RebuildCopyFileAreaDTO dto = FilesystemRestClientDTOcorruptionFactory.eINSTANCE.createRebuildCopyFileAreaDTO();
		dto.setNoDescriptorsFound(false);
		dto.setIgnoredErrors(false);
		
		MetadataRepairDilemmaHandler rop = new MetadataRepairDilemmaHandler() {
			
			@Override
			public void noDescriptorsFound() {
				dto.setNoDescriptorsFound(true);
				
			}

			public int ignoredErrors(IStatus status) throws FileSystemException {
				dto.setIgnoredErrors(true);
				return 0;
			}
		};
		
		IMetadataRepairOperation rebuildOperation = IOperationFactory.instance.getMetadataRepairOperation(
				new PathLocation(new Path(parms.sandboxPath)), rop, IRepositoryResolver.EXISTING_SHARED);
		rebuildOperation.run(monitor);
	
		return dto;
	}
	
	@Override
	public CheckinPolicyDTO getCheckinPolicy() {
		// Reports the stored automatic check-in preference, with false as both the fallback and
		// the advertised default, matching the constructor.
		CheckinPolicyDTO dto = FilesystemRestClientDTOresourceFactory.eINSTANCE.createCheckinPolicyDTO();
		dto.setAutoCheckin(new InstanceScope().getNode("com.ibm.team.filesystem.ide.ui").getBoolean("auto commit", false)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		dto.setAutoCheckinDefault(false);
		return dto;
	}
	
	@Override
	public void postCheckinPolicy(ParmsCheckinPolicy parms) {
        // Validates, updates the running local synchronization manager, and then stores the value
        // under the key the constructor and getCheckinPolicy read.
        parms.validate("postCheckInPolicy"); //$NON-NLS-1$
		ComponentSyncModel.getInstance().getLocalSynchronizationManager().setAutoSave(parms.autoCheckin);
		new InstanceScope().getNode("com.ibm.team.filesystem.ide.ui").putBoolean("auto commit", parms.autoCheckin); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public SyncViewFiltersDTO getSyncViewFilters() {
		// Current filter values come from the plug-in preferences. The defaults reported beside
		// them (false, true and 1000) are constants in this method, not values read from the
		// preference store.
		SyncViewFiltersDTO dto = FilesystemRestClientDTOsyncFactory.eINSTANCE.createSyncViewFiltersDTO();
		Preferences preferences = FileSystemResourcesPlugin.getDefault().getPluginPreferences();
		dto.setAllFlowTargets(preferences.getBoolean("show_all_flow_targets")); //$NON-NLS-1$
		dto.setAllFlowTargetsDefault(false);
		dto.setShowAllBaselines(preferences.getBoolean("show_all_baselines")); //$NON-NLS-1$
		dto.setShowAllBaselinesDefault(true);
		dto.setMaxNumberChangesShownInChangeSet(preferences.getInt("max_changes_per_change_set")); //$NON-NLS-1$
		dto.setMaxNumberChangesShownInChangeSetDefault(1000);
		return dto;
	}
	
	@Override
	public void postSyncViewFilters(ParmsSyncViewFilters parms) {
        // Writes the three keys getSyncViewFilters reads, storing the values as given.
        Preferences preferences = FileSystemResourcesPlugin.getDefault().getPluginPreferences();        
        preferences.setValue("show_all_flow_targets", parms.allFlowTargets); //$NON-NLS-1$
        preferences.setValue("show_all_baselines", parms.showAllBaselines); //$NON-NLS-1$
        preferences.setValue("max_changes_per_change_set", parms.maxNumberChangesShownInChangeSet); //$NON-NLS-1$
    }
	
	@Override
    public ChangeSummaryDTO getChangeSummary(ParmsChangeSummary parms, IProgressMonitor monitor) throws TeamRepositoryException {
        return ResourceUtil.getChangeSummary(parms, monitor);
    }

	@Override
    public AcceptAsPatchDTO postAcceptAsPatch(ParmsAcceptAsPatch parms, IProgressMonitor monitor) throws TeamRepositoryException {
        // Turns change sets into pending patches. A missing reverse or merge flag counts as false,
        // and a missing context means no path resolver. Change sets are fetched and converted to
        // configuration changes and descriptions (20 units each). Patches are built (20) and added
        // to the default patch model (10), and the new patch ids are returned.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);
        boolean reverse = (parms.reverse == null) ? false : (parms.reverse.booleanValue());
        boolean merge = (parms.merge == null) ? false : (parms.merge.booleanValue());
        SnapshotId context = SyncViewDTOUtil.getSnapshotId(repo, parms.context);
        IPathResolver pathResolver = (context == null) ? null : SnapshotPathResolver.create(context);
    
        List<ItemId<IChangeSet>> itemIds = ScmRestServiceUtil.createItemIds(parms.changeSetItemIds, IChangeSet.ITEM_TYPE);
        Map<ItemId<IChangeSet>, IChangeSet> changeSets = RepoFetcher.fetchCurrents(repo, itemIds, progress.newChild(20));
        Map<ItemId<IChangeSet>, com.ibm.team.filesystem.common.changemodel.ConfigurationChange> changes = ClientConfigurationChangeFactory.createChanges(repo, changeSets.values(), progress.newChild(20));
        Map<ItemId<IChangeSet>, com.ibm.team.filesystem.common.changemodel.ChangeDescription> descriptions = com.ibm.team.filesystem.rcp.core.internal.changes.model.ConfigurationChangeFactory.getDescriptions(repo, changeSets.values(), progress.newChild(20));
        List<ParsedPatch> toConvert = new ArrayList<ParsedPatch>();
        try {
            // Merge mode folds the changes into one net change and the descriptions into one net
            // description. The descriptions are first put into the order of the requested ids, and
            // reverse is applied to the merged results. Three ids give one pending patch with
            // merge and three without.
            if(merge) {
                com.ibm.team.filesystem.common.changemodel.ConfigurationChange netChange = com.ibm.team.filesystem.common.changemodel.ConfigurationChange.merge(changes.values());                
                if(reverse) netChange = netChange.reverse();
                com.ibm.team.filesystem.common.changemodel.ChangeDescription netDescription = com.ibm.team.filesystem.common.changemodel.ChangeDescription.merge(CollectionUtil.reorderValues(descriptions, itemIds));
                if(reverse) netDescription = netDescription.reverse();
                ParsedPatch netPatch = ParsedPatch.createFromConfigurationChange(netDescription, netChange, pathResolver, progress.newChild(20));
                toConvert.add(netPatch);
            } else {
                // Without merge, one patch is built per change set in request order, each reversed
                // on its own when asked, with one unit per change set out of the 20.
                SubMonitor loopProgress = progress.newChild(20).setWorkRemaining(itemIds.size());
                for(ItemId<IChangeSet> next : itemIds) {
                    SubMonitor iterationProgress = loopProgress.newChild(1).setWorkRemaining(100);
                    com.ibm.team.filesystem.common.changemodel.ConfigurationChange change = changes.get(next);
                    if(reverse) change = change.reverse();
                    com.ibm.team.filesystem.common.changemodel.ChangeDescription description = descriptions.get(next);
                    if(reverse) description = description.reverse();
                    ParsedPatch nextPatch = ParsedPatch.createFromConfigurationChange(description, change, pathResolver, iterationProgress.newChild(100));
                    toConvert.add(nextPatch);    
                }
            }
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    
        PatchModel model = PatchModel.getDefault();
        List<Patch> contentChanges = model.addPatches(toConvert, progress.newChild(10));
        List<String> ids = new ArrayList<String>();
        for (Patch next : contentChanges) {
            ids.add(next.getId().getUuidValue());
        }
                
        AcceptAsPatchDTO result = FilesystemRestClientDTOsyncFactory.eINSTANCE.createAcceptAsPatchDTO();
        result.getPendingPatchIds().addAll(ids);
        return result;
    }

	@Override
	public ContentTransferDTO getContentTransfer() {
		ContentTransferDTO dto = FilesystemRestClientDTOresourceFactory.eINSTANCE.createContentTransferDTO();
		int maxThreadsDefault = SCMPlatform.getMaxContentThreads();
		// The thread-count preference falls back to the platform's current maximum, which is also
		// reported as the default; 50 is reported as the upper limit.
		dto.setMaxThreads(new InstanceScope().getNode("com.ibm.team.filesystem.ide.ui").getInt("content_threads", maxThreadsDefault)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		dto.setMaxThreadsDefault(maxThreadsDefault);
		dto.setMaxThreadsLimit(50);
		return dto;
	}

	@Override
	public void postContentTransfer(ParmsContentTransfer parms) {
		// Applies the thread count to the platform first, then stores it in the preference
		// getContentTransfer reads.
		SCMPlatform.setMaxContentThreads(parms.maxThreads);
		new InstanceScope().getNode("com.ibm.team.filesystem.ide.ui").putInt("content_threads", parms.maxThreads); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}



    public void postRelocateChanges(ParmsRelocateChanges parms, IProgressMonitor monitor) throws TeamRepositoryException
    {
        UndoChangesUtil.relocateChanges(parms, getSyncViewProxy(), monitor);
    }





    public GetBaselinesDTO getBaselines(ParmsGetBaselines parms, IProgressMonitor monitor) throws TeamRepositoryException
    {
        return BaselineUtil.getBaselines(parms, monitor);
    }

    public GetBaselineSetsDTO getBaselineSets(ParmsWorkspace parms, IProgressMonitor monitor) throws TeamRepositoryException
    {
        return BaselineUtil.getBaselineSets(parms, monitor);
    }

    public IgnoredResourcesDTO getIgnoredResources(ParmsGetIgnoredResourcesPaths parms, IProgressMonitor monitor) throws TeamRepositoryException {
        return IgnoresUtil.getIgnoredResources(parms, monitor);
    }

    public void postCombineDeleteAdd(ParmsCombineDeleteAdd parms, IProgressMonitor monitor) throws TeamRepositoryException
    {
        // Joins a separate pending delete and pending add into one change. The sandbox must be
        // registered and the addition must exist on disk; its resource type is also used to look
        // up the deletion path, and both paths must be in shares. If the delete is not found, or
        // the add is not yet an addition, the shareables are refreshed and checked again. Only
        // then are the types enforced and the combine run (20 units). A FileSystemException is
        // wrapped.
        if (parms == null)
            throw new IllegalArgumentException("Must specify parameters"); //$NON-NLS-1$
        SubMonitor mon = SubMonitor.convert(monitor, Messages.FilesystemRestClient_COMBINE_STATUS, 100);
        try
        {
            ISandbox sandbox = SharingManager.getInstance().getSandbox(new PathLocation(new Path(parms.sandboxPath)), true);
            if (sandbox == null)
            {
                throw new IllegalArgumentException("Sandbox is not registered"); //$NON-NLS-1$
            }
            IPath additionPath = new Path(parms.sandboxPath).append(parms.addition);
            ResourceType resourceType = CommonUtil.getResourceType(additionPath, mon.newChild(1));
            if (resourceType == null)
                throw new IllegalArgumentException("Addition file does not exist"); //$NON-NLS-1$
            IShareable addShareable = sandbox.findShareable(new RelativeLocation(new Path(parms.addition).segments()), resourceType);
            Share addShare = (Share) addShareable.getShare(mon.newChild(5));
            if (addShare == null)
            {
                throw new IllegalStateException("Add target is not shared."); //$NON-NLS-1$
            }
            // The add share is synced before its change is read. findLocalChange syncs the delete
            // share itself.
            addShare.syncChanges(mon.newChild(10));
            IRelativeLocation delPath = new RelativeLocation(new Path(parms.deletion).segments());
            IShareable delShareable = SharingManager.getInstance().findShareable(addShare.getSandbox(), new RelativeLocation(delPath.segments()),
                    resourceType);
            Share delShare = (Share) delShareable.getShare(mon.newChild(5));
            if (delShare == null)
            {
                throw new IllegalStateException("del target is not shared."); //$NON-NLS-1$
            }
            ILocalChange add = addShareable.getChange(mon.newChild(5));
            ILocalChange del = findLocalChange(delShare, delPath, mon.newChild(10));
            LocalChangeManager lcm = LocalChangeManager.getInstance();
            // Both refreshes use TRAVERSE_ALL_WITH_RECOMPUTE_OF_KNOWN and run before either
            // recheck. A delete or addition still missing after them throws
            // IllegalArgumentException.
            if (del == null)
            {
                // not found sync first
                lcm.refreshChanges(delShareable, ILocalChangeManager.RefreshType.TRAVERSE_ALL_WITH_RECOMPUTE_OF_KNOWN, mon.newChild(10));
            }
            // change type 2 is an addition
            if (!add.isType(2))
            {
                // not found sync first
                lcm.refreshChanges(addShareable, ILocalChangeManager.RefreshType.TRAVERSE_ALL_WITH_RECOMPUTE_OF_KNOWN, mon.newChild(9));
            }
            if (del == null)
            {
                // still null, added refresh above
                del = findLocalChange(delShare, delPath, mon.newChild(10));
                if (del == null)
                {
                    throw new IllegalArgumentException("Could not find deletion at " + delShareable.getFullPath()); //$NON-NLS-1$
                }
            }
            if (!add.isType(2))
            {
                // in case the listing was stale
                add = addShareable.getChange(mon.newChild(5));
                if (!add.isType(2))
                {
                    throw new IllegalArgumentException("Not an addition: " + addShareable + " is a " + add); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            // change type 4 is a deletion
            if (!del.isType(4))
            {
                throw new IllegalArgumentException("Not a deletion: " + delShareable + " is a " + del); //$NON-NLS-1$ //$NON-NLS-2$
            }
            lcm.combineDeleteAdd(IRepositoryResolver.EXISTING_SHARED, del, add, mon.newChild(20));
        }
        catch (FileSystemException e)
        {
            throw new TeamRepositoryException("Exception during combine", e); //$NON-NLS-1$
        }
    }

    private ILocalChange findLocalChange(Share delShare, IRelativeLocation delPath, IProgressMonitor monitor) {
        // Returns the first pending deletion in the share whose original path matches delPath, or
        // null. The share is synced first, and matching follows the sandbox's case sensitivity: on
        // a case-insensitive sandbox, Src/A.java matches an original path src/a.java; on a
        // case-sensitive one it does not.
        ILocalChange del = null;
        boolean isCaseSensitive = delShare.getSandbox().isCaseSensitive();
        delShare.syncChanges(monitor);
        ILocalChange[] changes = LocalChangeManager.getInstance().getPendingChanges(new IShare[] { delShare });
        for (ILocalChange change : changes) {
            // change type 4 is a deletion
            if (change.isType(4) && delPath.sameLocation(change.getOriginalPath(), isCaseSensitive)) {
                del = change;
                break;
            }
        }
        return del;
    }

    public SandboxDTO[] getRegisteredSandboxes(ParmsRegisteredSandboxes parms, IProgressMonitor monitor) throws FileSystemException {
        // Translates the registered sandboxes in the collection's order, one unit each; a null
        // parameter means computeFully is false. The task name shows a 1-based position, such as 2
        // of 5, with the sandbox root.
        boolean computeFully =  parms != null && parms.computeFully;
        Collection<ISandbox> sandboxes = SharingManager.getInstance().getRegisteredSandboxes();
        int size = sandboxes.size();
        SubMonitor mon = SubMonitor.convert(monitor, size);
        SandboxDTO[] toReturn = new SandboxDTO[sandboxes.size()];
        int i = 0;
        for (ISandbox sandbox : sandboxes) {
            mon.setTaskName(NLS.bind(Messages.FilesystemRestClient_CONVERTING_SANDBOX_STATUS, new Object[] { (i + 1), size,
                    sandbox.getRoot().toOSString() }));
            toReturn[i++] = CoreUtil.translateSandbox(sandbox, computeFully, mon.newChild(1));
        }
        return toReturn;
    }

    public ShareDTO[] getShares(ParmsGetShares parms, IProgressMonitor monitor) throws FileSystemException {
        parms.validate("getShares", new Object[0]);  //$NON-NLS-1$
        // Picks the narrowest share query the parameters allow: workspace plus component,
        // workspace alone, or all shares under the sandbox root. A component id without a
        // workspace id is not used. The handles are made without a repository, and a null query
        // result becomes an empty array.
        SubMonitor mon = SubMonitor.convert(monitor, 4);
        IShare[] shares = null;
        ILocation copyFileAreaRoot = new PathLocation(parms.sandboxPath);
        IWorkspaceHandle workspace = null;
        if (parms.workspace != null && parms.workspace.workspaceItemId != null) {
            workspace = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.workspace.workspaceItemId), null);
            IComponentHandle component = null;
            if (parms.componentItemId != null) {
                component = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.componentItemId), null);
                shares = SharingManager.getInstance().allShares(copyFileAreaRoot, workspace, component, mon.newChild(1));
            } else {
                shares = SharingManager.getInstance().allShares(copyFileAreaRoot, workspace, mon.newChild(1));
            }
        } else {
            shares = SharingManager.getInstance().allShares(copyFileAreaRoot, mon.newChild(1));
        }

        ShareDTO[] shareDTOs;
        if (shares != null) {
            shareDTOs = new ShareDTO[shares.length];
            for (int i = 0; i < shares.length; i++) {
                shareDTOs[i] = CoreUtil.translateShare(shares[i], mon.newChild(1));
            }
        } else {
            shareDTOs = new ShareDTO[0];
        }
        return shareDTOs;
    }

    public void postDeregisterSandbox(ParmsSandboxes parms, IProgressMonitor monitor) throws TeamRepositoryException {
        if (parms == null) {
            return;
        }

        // Deregisters each path on its own. A failure is added to a MultiStatus instead of
        // stopping the loop, and after the loop the collected failures are thrown together as one
        // FileSystemStatusException. A null parameter does nothing.
        SubMonitor mon = SubMonitor.convert(monitor, parms.sandboxPaths.length * 2);
        MultiStatus status = null;
        int i = 1;
        for (String parmsSandbox : parms.sandboxPaths) {
            mon.setTaskName(NLS.bind(Messages.FilesystemRestClient_DEREGISTERING_SANDBOX, new Object[] { (i++), parms.sandboxPaths.length,
                    parmsSandbox }));
            ISandbox sandbox = new Sandbox(new PathLocation(new Path(parmsSandbox)));
            try {
                SharingManager.getInstance().deregister(sandbox, mon.newChild(1));
            } catch (FileSystemException e) {
                if (status == null) {
                    status = new MultiStatus("com.ibm.team.filesystem.rcp.core", IStatus.ERROR, //$NON-NLS-1$
                            Messages.FilesystemRestClient_COULD_NOT_DEREGISTER_FOLDER, null);
                }
                status.add(new Status(IStatus.ERROR, "com.ibm.team.filesystem.rcp.core", Messages.bind( //$NON-NLS-1$
                        Messages.FilesystemRestClient_COULD_NOT_DEREGISTER_SANDBOX, String.valueOf(sandbox.getRoot())), e));
            }
        }
        if (status != null) {
            throw new FileSystemStatusException(status);
        }

    }

    /**
     * Register sandboxes in the file system daemon, if the sandbox is already registered, this will ensure that it is owned by
     * this process.
     * After registering each of the sandboxes, this method will wait for 60 seconds to see that each of those sandboxes is in
     * the
     * file system daemon.
     *
     * @param parms Parameters indicating which folders to register
     * @param monitor to report progress
     * @return the registered sandboxes
     * @throws TeamRepositoryException if the operation fails, or the sandboxes couldn't be loaded
     */
    public SandboxDTO[] postRegisterSandboxes(ParmsSandboxes parms, IProgressMonitor monitor) throws TeamRepositoryException {
        // Registers all paths in one call, translates each sandbox to a DTO, then waits for
        // ownership. A null parameter or path array returns an empty array. The budget is three
        // units per path before the wait.
        if (parms == null || parms.sandboxPaths == null) {
            return new SandboxDTO[0];
        }
        SubMonitor mon = SubMonitor.convert(monitor, Messages.FilesystemRestClient_REGISTRATION_STATUS, parms.sandboxPaths.length * 3);
        List<SandboxDTO> registeredSandboxDtos = new ArrayList<SandboxDTO>();
        ArrayList<ISandbox> sandboxes = new ArrayList<ISandbox>(parms.sandboxPaths.length);
        for (String path : parms.sandboxPaths) {
            ISandbox sandbox = new Sandbox(new PathLocation(new Path(path)));
            sandboxes.add(sandbox);
        }
        SharingManager.getInstance().register(sandboxes, mon.newChild(1));
        for (ISandbox sandbox : sandboxes) {
            SandboxDTO sandboxDto = CoreUtil.translateSandbox(sandbox, false, mon.newChild(1));
            registeredSandboxDtos.add(sandboxDto);
        }
        // The wait polls countMySandboxes every 100 ms for up to 60 000 ms. The 600 units give
        // roughly one unit per poll across that window (60 000 / 100). The wait ends when the
        // owned count equals the number of paths and throws after the deadline; another owner
        // makes countMySandboxes throw at once.
        mon.setWorkRemaining(600);
        // now wait until the sandboxes all appear in the Daemon
        long waitUntil = System.currentTimeMillis() + 60000; // 60 seconds
        List<File> sandboxFiles = new ArrayList<File>(parms.sandboxPaths.length);
        for (String path : parms.sandboxPaths) {
            sandboxFiles.add(new File(path));
        }
        int mine;
        while (true) {
            mine = countMySandboxes(sandboxFiles, mon.newChild(1));
            if (parms.sandboxPaths.length == mine) {
                break;
            }
            if (waitUntil < System.currentTimeMillis()) {
                throw new TeamRepositoryException(NLS.bind(Messages.FilesystemRestClient_LOCK_ON_SANDBOX_FAILED, 60000L));
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // don't really care
            }
        }
        return registeredSandboxDtos.toArray(new SandboxDTO[0]);
    }

    /**
     * Count the number of sandboxes in the list which we own, or throw an exception indicating someone else owns the sandbox
     * used to make registration wait until we own the sandboxes we registered.
     *
     * @param sandboxPaths List of sandbox roots
     * @param monitor to report progress
     * @return the number of sandboxes we own
     * @throws TeamRepositoryException if someone else owns one of the sandboxes
     */
    private int countMySandboxes(List<File> sandboxPaths, IProgressMonitor monitor) throws TeamRepositoryException {
        List<List<IDaemonRegistry.IRegistryEntry>> entries;
        try {
            // Asks the daemon registry for the owners of the paths; the i-th owner list belongs to
            // the i-th path. An owner counts as this daemon when both its port and key match the
            // installed daemon's, and any other owner throws SandboxRegistrationException carrying
            // that path. For [p1, p2] with owners [[this daemon], []], the count is 1 and
            // registration keeps waiting; with [[this daemon], [other]] it throws.
            entries = handler.getFSDaemon().getDaemonRegistry().findSandboxOwners(sandboxPaths, monitor);
        } catch (FileSystemException e) {
            throw new TeamRepositoryException(Messages.FilesystemRestClient_JUST_ONE_OWNER_VERIFICATION__FAILED, e);
        }
        int mine = 0;
        for (int i = 0; i < entries.size(); i++) {
            List<IDaemonRegistry.IRegistryEntry> owners = entries.get(i);
            for (IDaemonRegistry.IRegistryEntry owner : owners) {
                if (owner.getPort() == handler.getFSDaemon().getPort() && owner.getKey().equals(handler.getFSDaemon().getKey())) {
                    mine += 1;
                    continue;
                }
                SandboxRegistrationException e = new SandboxRegistrationException(NLS.bind(
                        Messages.FilesystemRestClient_SANDBOX_ALREADY_OWNED, sandboxPaths.get(i).getAbsolutePath(), owner.getPort()));
                e.setData(sandboxPaths.get(i).getAbsolutePath());
                throw e;
            }
        }
        return mine;
    }

    public MagicDTO[] getMagic(IProgressMonitor monitor) throws TeamRepositoryException {
        return MagicUtil.getMagic( monitor);
    }

    public void postMagic(ParmsMagicList parms, IProgressMonitor monitor) throws TeamRepositoryException {
        try {
            // An IOException from MagicUtil.postMagic is wrapped, so callers receive a
            // TeamRepositoryException.
            MagicUtil.postMagic( parms, monitor);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    public String getDefaultFileEncoding() {
        // Reports the JVM's file.encoding system property.
        return System.getProperty("file.encoding"); //$NON-NLS-1$
    }

    public FindShareablesDTO getFindShareables(ParmsFindShareablesList parms, IProgressMonitor monitor) throws TeamRepositoryException {
        parms.validate("getFindShareables", new Object[0]);  //$NON-NLS-1$
        // Builds one FindShareableDTO per entry, in entry order. Each DTO is added before its
        // search, so a failed search leaves an empty entry in place. The type string "file" or
        // "folder" picks that item type; anything else means a symbolic link. The repository URL
        // comes from the workspace, else the baseline, else the entry's own URL field.
        SubMonitor mon = SubMonitor.convert(monitor, parms.entries.length);
        FindShareablesDTO result = FilesystemRestClientDTOresourceFactory.eINSTANCE.createFindShareablesDTO();
        for (ParmsFindShareablesList.ParmsFindShareable pfs : parms.entries) {
            FindShareableDTO fsDTO = FilesystemRestClientDTOresourceFactory.eINSTANCE.createFindShareableDTO();
            result.getResults().add(fsDTO);
            IItemType itemType;
            if ("file".equals(pfs.versionableItemType)) { //$NON-NLS-1$
                itemType = IFileItem.ITEM_TYPE;
            } else if ("folder".equals(pfs.versionableItemType)) { //$NON-NLS-1$
                itemType = IFolder.ITEM_TYPE;
            } else {
                itemType = ISymbolicLink.ITEM_TYPE;
            }
            String repositoryUrl = null;
            if (pfs.workspace != null) {
                repositoryUrl = pfs.workspace.repositoryUrl;
            } else if (pfs.baseline != null) {
                repositoryUrl = pfs.baseline.repositoryUrl;
            } else {
                repositoryUrl = pfs.repositoryURL;
            }
            IVersionableHandle versionable = (IVersionableHandle) CommonUtil.createHandles(itemType, repositoryUrl,
                    new String[] { pfs.versionableItemId }).get(0);

            try {
                // The context is the workspace or the baseline when given, and the component
                // handle is made in that context's repository. With neither, the context stays
                // null and the component handle is built from the URL. A FileSystemException from
                // the search is logged and the next entry is processed.
                IContextHandle contextHandle = null;
                IComponentHandle componentHandle = null;
                if (pfs.workspace != null) {
                    contextHandle = pfs.workspace.getWorkspaceHandle();
                    ITeamRepository repo = (ITeamRepository) contextHandle.getOrigin();
                    componentHandle = CommonUtil.createComponentHandle(repo, pfs.componentItemId);
                } else if (pfs.baseline != null) {
                    contextHandle = pfs.baseline.getBaselineHandle();
                    ITeamRepository repo = (ITeamRepository) contextHandle.getOrigin();
                    componentHandle = CommonUtil.createComponentHandle(repo, pfs.componentItemId);
                }
                if (componentHandle == null) {
                    componentHandle = (IComponentHandle) CommonUtil.createHandles(IComponent.ITEM_TYPE, repositoryUrl,
                            new String[] { pfs.componentItemId }).get(0);
                }
                Collection<IShareable> shareables = CoreShareablesUtil.findShareables(contextHandle, componentHandle, versionable,
                        mon.newChild(1));
                for (IShareable shareable : shareables) {
                    fsDTO.getShareables().add(CoreUtil.translateShareable(shareable));

                }
            } catch (FileSystemException e) {
                StatusUtil.log("com.ibm.team.filesystem.client", e); //$NON-NLS-1$
            }

        }
        return result;
    }
    
    public AddChangeRequestDTO postAddChangeRequest(ParmsPostAddChangeRequest parms, IProgressMonitor monitor) throws TeamRepositoryException {
        parms.validate("postAddOslcLink"); //$NON-NLS-1$
        URI uri = null;
        try {
            // Parses the target URI first, so a malformed one fails before any repository work.
            uri = new URI(parms.targetOslcResourceUri);
        } catch (URISyntaxException e) {
            throw new TeamRepositoryException(e);
        }
        SubMonitor progress = SubMonitor.convert(monitor, 4);
        
        AddChangeRequestDTO result = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createAddChangeRequestDTO();
        UUID NULL_STATE = null;
        ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);
        IWorkspace workspace = null;
        IChangeSetHandle changeSetHandle = (IChangeSetHandle)IChangeSet.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(parms.changeSetId), NULL_STATE);
        // The workspace is optional. When set, the resolved workspace is passed to both link
        // calls; otherwise they receive null.
        if(RestUtils.isSet(parms.workspaceId)){
            IWorkspaceHandle wsHandle = (IWorkspaceHandle)IWorkspace.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(parms.workspaceId), NULL_STATE);
            IWorkspaceConnection connection = SCMPlatform.getWorkspaceManager(repo).getWorkspaceConnection(wsHandle, progress.newChild(1));
            workspace = connection.getResolvedWorkspace();
        }else{
            progress.worked(1);
        }
        
        // The back link on the target is attempted only when the URI maps to a known repository,
        // and its failure is recorded in backLinkAdded rather than thrown. The change set's own
        // link is created when the back link succeeded or force is set. With an unknown target and
        // no force, neither link is made and both flags stay false.
        ITeamRepository targetRepo = OslcLinkUtil.findTeamRepository(uri);
        if (targetRepo != null) {
            try{
                // Try to do the back link; a failure only marks it as not added
                OslcLinkUtil.createOslcCMBacklink(repo, changeSetHandle, workspace, targetRepo, uri, progress.newChild(1));
                result.setBackLinkAdded(true);
            }catch(TeamRepositoryException e){
                result.setBackLinkAdded(false);
            }
        }else{
            progress.worked(1);
        }
        
        if (result.isBackLinkAdded() || parms.force){
            OslcLinkUtil.ResourceURIInfo info = new OslcLinkUtil.ResourceURIInfo();
            info.label = parms.targetLabel;
            info.repo = targetRepo;
            
            OslcLinkUtil.OslcRepositoryInfo repoInfo = new OslcLinkUtil.OslcRepositoryInfo();
            repoInfo.repositoryURI = parms.targetRepositoryURI;
            repoInfo.repoId = parms.targetRepoId;
            info.uri = uri;
            OslcLinkUtil.createScmOslcLinks(repo, changeSetHandle, workspace, Collections.singletonList(info), progress.newChild(1));
            result.setLinkAdded(true);
        }
        
        return result;
    }

    public RemoveChangeRequestDTO postRemoveChangeRequest(ParmsPostRemoveChangeRequest parms, IProgressMonitor monitor) throws TeamRepositoryException {
        parms.validate("postRemoveOslcLink"); //$NON-NLS-1$
        URI uri = null;
        try{
            uri = new URI(parms.targetOslcResourceUri);
        }catch(URISyntaxException e){
            throw new TeamRepositoryException(e);
        }
        SubMonitor progress = SubMonitor.convert(monitor,5);
        
        RemoveChangeRequestDTO result = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createRemoveChangeRequestDTO();
        
        ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);
        
        IChangeSetHandle changeSetHandle = (IChangeSetHandle)IChangeSet.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(parms.changeSetId), null);
        // Removes the back link and then the change set's link to one change request. The target
        // repository is looked up only when a target URL is given, and a failed back-link removal
        // is recorded as false rather than thrown.
        ITeamRepository targetRepo = null;
        
        try{
            if(parms.targetRepositoryUrl!=null){
                targetRepo = TeamPlatform.getTeamRepositoryService().getTeamRepository(parms.targetRepositoryUrl);
            }
            OslcLinkUtil.removeOslcCMBacklink(repo, changeSetHandle, targetRepo, uri, progress.newChild(1));
            result.setBackLinkRemoved(true);
        }catch(TeamRepositoryException e){
            result.setBackLinkRemoved(false);
        }
        
        // With the back link gone, or force set, the change set's links of the change-request type
        // are read. The first whose target URI string equals the requested URI exactly is deleted,
        // and linkRemoved is set only if such a link existed. Links that do not point at a URI are
        // skipped.
        if(result.isBackLinkRemoved() || parms.force){
            ProviderFactory providerFactory = (ProviderFactory)repo.getClientLibrary(ProviderFactory.class);


            List<ILink> links = ChangeSetLinks.findLinks(providerFactory, changeSetHandle, new String[] {"com.ibm.team.filesystem.oslc_cm.change_request.change_set"}, progress.newChild(1)); //$NON-NLS-1$
            ILink linkToRemove = null;
            for(ILink link : links){
                if(!link.getTargetRef().isURIReference()){
                    continue;
                }
                IURIReference targetRef = (IURIReference)link.getTargetRef();
               if(parms.targetOslcResourceUri.equals(targetRef.getURI().toString())){
                   linkToRemove = link;
                   break;
               }
            }
            
            if(linkToRemove!=null){
                OslcLinkUtil.deleteScmOslcLinks(repo, Collections.singletonList(linkToRemove), progress.newChild(1));
                result.setLinkRemoved(true);
            }
        }
        
        return result;
    }
    
    public AssociateFileInfoDTO[] getAssociateFileInfo(ParmsAssociateFileInfo parms, IProgressMonitor monitor) throws TeamRepositoryException {
        parms.validate("AssociateFileInfoDTO"); //$NON-NLS-1$           
        
        // Returns one entry per requested link type, each listing the service providers for that
        // type in the project area with their label, service URL and link type.
        ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);
        
        String projectAreaItemId = parms.projectAreaItemId;
        IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(projectAreaItemId), null);
        
        List<AssociateFileInfoDTO> dtos = new ArrayList<>();
        
        for(String linkTypeId : parms.linkTypeIds){
            Collection<ServiceProvider> providers = OslcLinkPickerUtil.getServiceProviders(repo, projectAreaHandle, linkTypeId, monitor);
            
            AssociateFileInfoDTO dto = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createAssociateFileInfoDTO();
            dto.setLinkTypeId(linkTypeId);
            for(ServiceProvider sp : providers){
                AssociateChangeRequestInfoDTO csDto = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createAssociateChangeRequestInfoDTO();
                csDto.setProjectLinkLabel(sp.getProjectLink().getLabel());
                csDto.setProjectLinkTargetServiceUrl(sp.getProviderServiceUrl());
                csDto.setProjectLinkType(sp.getProjectLink().getLinkType());
                dto.getServiceProviders().add(csDto);
            }
            
            dtos.add(dto);
        }
                   
        return (AssociateFileInfoDTO[])dtos.toArray(new AssociateFileInfoDTO[dtos.size()]);
    }
    
    public AssociateChangeRequestInfoDTO[] getProjectPickerInfo(ParmsProjectPickerInfo parms, IProgressMonitor monitor) throws TeamRepositoryException{
        parms.validate("AssociateChangeRequestInfoDTO"); //$NON-NLS-1$           

        ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);
        
        String projectAreaItemId = parms.projectAreaItemId;
        IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(projectAreaItemId), null);
        
        // Same provider listing as getAssociateFileInfo, but for one link type looked up through
        // FileLinkTypes, returned as a flat array.
        List<AssociateChangeRequestInfoDTO> dtos = NewCollection.arrayList();


        FileLinkTypes.FileLinkTypeInfo linkTypeInfo = FileLinkTypes.getLinkType(parms.linkTypeID);
        Collection<ServiceProvider> providers = OslcLinkPickerUtil.getServiceProviders(repo, projectAreaHandle, linkTypeInfo, monitor);
       
        for(ServiceProvider sp : providers){
            AssociateChangeRequestInfoDTO csDto = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createAssociateChangeRequestInfoDTO();
            csDto.setProjectLinkLabel(sp.getProjectLink().getLabel());
            csDto.setProjectLinkTargetServiceUrl(sp.getProviderServiceUrl());
            csDto.setProjectLinkType(sp.getProjectLink().getLinkType());
            dtos.add(csDto);
        }                
        return (AssociateChangeRequestInfoDTO[])dtos.toArray(new AssociateChangeRequestInfoDTO[dtos.size()]);
    
    }
    
    public AssociateChangeRequestInfoDTO[] getAllAssociateChangeRequestInfo(ParmsAssociateChangeRequestInfo parms, IProgressMonitor monitor) throws TeamRepositoryException{
       parms.validate("getAssociateChangeRequestInfoDTO");
       
       // Of two units, one goes to collecting picker entries for the listed project areas. This
       // differs from getAssociateChangeRequestInfo only in calling getSelectedPickerEntries, with
       // an extra null argument, instead of getPickerEntries.
       SubMonitor progress = SubMonitor.convert(monitor,2);

       ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);

       List<IProjectAreaHandle> projectAreaHandles = new ArrayList<IProjectAreaHandle>();
       for(String projectAreaItemId : parms.projectAreaItemIds){
           IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(projectAreaItemId), null);
           projectAreaHandles.add(projectAreaHandle);
       }
       
       List<OslcLinkPickerUtil.PickerEntry> entries = OslcLinkPickerUtil.getSelectedPickerEntries(repo, projectAreaHandles, false, null, progress.newChild(1));       

       AssociateChangeRequestInfoDTO[] result = new AssociateChangeRequestInfoDTO[entries.size()];
       int i = 0;
       for(OslcLinkPickerUtil.PickerEntry entry : entries){
           AssociateChangeRequestInfoDTO dto = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createAssociateChangeRequestInfoDTO();
           dto.setProjectLinkLabel(entry.label);
           dto.setProjectLinkType(entry.type);
           dto.setProjectLinkTargetServiceUrl(entry.targetServiceUrl);
           
           result[i] = dto;
           i++;
       }
       
       return result;
    }
    
    public AssociateChangeRequestInfoDTO[] getAssociateChangeRequestInfo(ParmsAssociateChangeRequestInfo parms, IProgressMonitor monitor) throws TeamRepositoryException{
       parms.validate("getAssociateChangeRequestInfoDTO");
       
       SubMonitor progress = SubMonitor.convert(monitor,2);

       ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);

       List<IProjectAreaHandle> projectAreaHandles = new ArrayList<IProjectAreaHandle>();
       for(String projectAreaItemId : parms.projectAreaItemIds){
           IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(projectAreaItemId), null);
           projectAreaHandles.add(projectAreaHandle);
       }
       
       List<OslcLinkPickerUtil.PickerEntry> entries = OslcLinkPickerUtil.getPickerEntries(repo, projectAreaHandles, false, progress.newChild(1));       

       AssociateChangeRequestInfoDTO[] result = new AssociateChangeRequestInfoDTO[entries.size()];
       int i = 0;
       for(OslcLinkPickerUtil.PickerEntry entry : entries){
           AssociateChangeRequestInfoDTO dto = FilesystemRestClientDTOchangesetFactory.eINSTANCE.createAssociateChangeRequestInfoDTO();
           dto.setProjectLinkLabel(entry.label);
           dto.setProjectLinkType(entry.type);
           dto.setProjectLinkTargetServiceUrl(entry.targetServiceUrl);
           
           result[i] = dto;
           i++;
       }
       
       return result;
    }
    
    public SandboxLoadRulesResultDTO getSandboxLoadRules(ParmsSandboxLoadRules parms, IProgressMonitor monitor) throws TeamRepositoryException {
       return LoadUtil.getSandboxLoadRules(parms, monitor);
    }
    
    public void postSetVersionablePermissions(ParmsSetVersionablePermissionsRequest parms, IProgressMonitor monitor) throws TeamRepositoryException{
        // The optional read context is turned into a permission context provider first. Without a
        // seed, the repository's workspace manager sets the permissions directly; with a seed,
        // WorkspaceUtil is used instead.
        SubMonitor progress = SubMonitor.convert(monitor,100);

        ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);
        IItemHandle readContext = parms.readContext == null ? null : parms.readContext.getItemHandle();
        
        IPermissionContextProvider contextProvider = asPermissionContextProvider(readContext);
        
        if (parms.seed == null){
            IWorkspaceManager wm = SCMPlatform.getWorkspaceManager(repo);
            wm.setPermissions(parms.getVersionableHandles(repo), parms.getComponentHandle(), contextProvider, progress);
        }
        else{
            WorkspaceUtil.setVersionablePermissions(parms.getVersionableHandles(repo), parms.getComponentHandle(), parms.seed, contextProvider, progress);
        }
    }
    
    /**
     * Converts the given readContext handle to the matching {@link IPermissionContextProvider}.
     * A null handle gives a clear context; an unsupported item type throws.
     */
    private IPermissionContextProvider asPermissionContextProvider(IItemHandle readContext) throws TeamRepositoryException {
        if (readContext == null)
            return IPermissionContextProvider.FACTORY.createClear();
        
        // Types are checked in the order contributor, process area, access group, and the first
        // match decides the provider.
        if (readContext instanceof IContributorHandle) {
            IContributorHandle c = (IContributorHandle)readContext;
            return IPermissionContextProvider.FACTORY.create(c);        	
        }
        if (readContext instanceof IProcessAreaHandle) {
            IProcessAreaHandle pa = (IProcessAreaHandle)readContext;
            return IPermissionContextProvider.FACTORY.create(pa);        	
        }
        if (readContext instanceof IAccessGroupHandle) {
            IAccessGroupHandle ag = (IAccessGroupHandle)readContext;
            return IPermissionContextProvider.FACTORY.create(ag);        	
        }
        
        throw new TeamRepositoryException(NLS.bind(Messages.FilesystemRestClient_1, readContext.getItemType().toString()));
    }
    
    public void postDeleteContent(ParmsDeleteContent parms, IProgressMonitor monitor) throws TeamRepositoryException {        
        parms.validate("postDeleteContent"); //$NON-NLS-1$
        // Three units. Content is deleted by hash, so the file state is fetched to read its
        // content hash, and the repository's content manager deletes by that hash with the force
        // flag. The handle is built without a repository and fetched through the repository's
        // versionable manager.
        SubMonitor progress = SubMonitor.convert(monitor,3);        
        ITeamRepository repo = CommonUtil.getTeamRepository(parms.repositoryUrl);                

        progress.worked(1);
        
        IVersionableManager versionableManager = SCMPlatform.getWorkspaceManager(repo).versionableManager();
        IFileItemHandle itemHandle = (IFileItemHandle) IFileItem.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.itemId), UUID.valueOf(parms.stateId));
        IFileItem item = (IFileItem)versionableManager.fetchCompleteState(itemHandle, progress.newChild(1));
        
        ContentHash hash = item.getContent().getHash();
        IFileContentManager contentManager = FileSystemCore.getContentManager(repo);        
        contentManager.deleteContent(hash, parms.force, progress.newChild(1));    
    }
    
    @Override
    public boolean getSandboxListeningEnablement(IProgressMonitor mon) throws FileSystemException {
        return SharingManager.getInstance().isSandboxListeningEnabled();
    }

    @Override
    public void postSandboxListeningEnablement(ParmsSandboxListening parms, IProgressMonitor mon) throws FileSystemException {
        // A null parameter does nothing; otherwise the flag switches sandbox listening on or off
        // in SharingManager.
        if (parms == null)
            return;
        parms.validate("postSandboxListeningEnablement");
        if (parms.enable)
            SharingManager.getInstance().enableSandboxListening(mon);
        else
            SharingManager.getInstance().disableSandboxListening(mon);
    }

    public AcceptQueueDTO getAcceptQueue(ParmsGetAcceptQueue parms, IProgressMonitor monitor)
            throws TeamRepositoryException {
        if (parms == null)
            throw new IllegalArgumentException("missing 'parms' argument");
        parms.validate("getPorts", new Object[] {});
        SubMonitor progress = SubMonitor.convert(monitor, 3);
        // The page descriptor is passed through when present and null otherwise. One unit opens
        // the workspace connection and two read the accept-queue data.
        IPageDescriptor pd = (parms.acceptQueuePageDescriptor == null) ? null : parms.acceptQueuePageDescriptor.getPageDescriptor();
        IWorkspaceConnection workspaceConnection = parms.workspace.getWorkspaceConnection(progress.newChild(1));
        IComponentHandle component = parms.getComponentHandle();
        return PortsDTOUtil.getPortData(workspaceConnection, component, pd, progress.newChild(2));
    }

    public AbortCurrentPatchResultDTO postAbortCurrentPatch(ParmsAbortCurrentPatch parms, IProgressMonitor monitor)
            throws TeamRepositoryException {
        return PortsDTOUtil.abortPorts(parms, monitor);
    }

    public void postRemoveFromAcceptQueue(ParmsRemoveFromAcceptQueue parms, IProgressMonitor monitor)
        throws TeamRepositoryException
    {
        if (parms == null)
            throw new IllegalArgumentException("missing 'parms' argument");
        parms.validate("postRemovePendingPorts", new Object[] {});
        SubMonitor progress = SubMonitor.convert(monitor, 3);
        IWorkspaceConnection workspaceConnection = parms.workspace.getWorkspaceConnection(progress.newChild(1));
        IComponentHandle component = parms.getComponentHandle();
        // Entry ids are converted to UUIDs in the given order before removal. One unit opens the
        // connection and two go to the removal.
        UUID[] pendingPorts = new UUID[parms.ids.length];
        for (int i = 0; i < pendingPorts.length; i++) {
            pendingPorts[i] = UUID.valueOf(parms.ids[i]);
        }
        workspaceConnection.removeAcceptQueueEntries(component, pendingPorts, progress.newChild(2));
    }

    public UpdateCurrentPatchResultDTO postCreateCurrentPatch(ParmsCreateCurrentPatch parms, IProgressMonitor monitor)
            throws TeamRepositoryException {
        return PortsDTOUtil.createCurrentPatch(parms, getSyncViewProxy(), monitor);
    }

    public UpdateCurrentPatchResultDTO postUpdateCurrentPatch(ParmsUpdateCurrentPatch parms, IProgressMonitor monitor)
            throws TeamRepositoryException {
        return PortsDTOUtil.updateCurrentPort(parms, monitor);
    }

    public CompleteCurrentPatchResultDTO postCompleteCurrentPatch(ParmsCompleteCurrentPatch parms, IProgressMonitor monitor)
            throws TeamRepositoryException {
        return PortsDTOUtil.completeCurrentPort(parms, monitor);
    }

    public ProcessAcceptQueueResultDTO postProcessAcceptQueue(ParmsProcessAcceptQueue parms, IProgressMonitor monitor)
            throws TeamRepositoryException {
        return PortsDTOUtil.processPendingPorts(parms, monitor);
    }

    public void postReorderAcceptQueue(ParmsReorderAcceptQueue parms, IProgressMonitor monitor)
            throws TeamRepositoryException {
        if (parms == null)
            throw new IllegalArgumentException("missing 'parms' argument");
        parms.validate("postReorderPendingPorts", new Object[] {});
        SubMonitor progress = SubMonitor.convert(monitor, 3);
        IWorkspaceConnection workspaceConnection = parms.workspace.getWorkspaceConnection(progress.newChild(1));
        IComponentHandle component = parms.getComponentHandle();
        // Ids are converted in order and passed with the optional afterId, null when absent, to
        // reorderAcceptQueueEntries.
        UUID[] pendingPorts = new UUID[parms.ids.length];
        for (int i = 0; i < pendingPorts.length; i++) {
            pendingPorts[i] = UUID.valueOf(parms.ids[i]);
        }
        workspaceConnection.reorderAcceptQueueEntries(component, pendingPorts,
                (parms.afterId == null) ? null : UUID.valueOf(parms.afterId), progress.newChild(2));
    }

    public void postAddToAcceptQueue(ParmsAddToAcceptQueue parms, IProgressMonitor monitor)
            throws TeamRepositoryException {
        if (parms == null)
            throw new IllegalArgumentException("missing 'parms' argument");
        parms.validate("postAddToAcceptQueue", new Object[] {});
        SubMonitor progress = SubMonitor.convert(monitor, 3);
        IWorkspaceConnection workspaceConnection = parms.workspace.getWorkspaceConnection(progress.newChild(1));
        IComponentHandle component = parms.getComponentHandle();
        // The change sets are added relative to the optional afterId, with 0 passed as the further
        // int argument.
        workspaceConnection.addChangeSetsToAcceptQueue(component, parms.getChangeSetHandles(),
                (parms.afterId == null) ? null : UUID.valueOf(parms.afterId), 0, progress.newChild(2));
    }

    public String getGuessRepositoryURI(ParmsGuessRepositoryURI parms, IProgressMonitor monitor)
            throws TeamRepositoryException {
        // Guesses a repository URI from the sharing descriptors of registered sandboxes. The first
        // share, in sandbox then share order, whose descriptor has the requested repository id and
        // a non-null URI wins; null is returned when none has one. One unit per sandbox.
        UUID repoId = UUID.valueOf(parms.repositoryId);

        Collection<ISandbox> sandboxes = SharingManager.getInstance().getRegisteredSandboxes();
        SubMonitor progress = SubMonitor.convert(monitor, sandboxes.size());

        for (ISandbox sb : sandboxes) {
            IShare[] shares = sb.allShares(progress.newChild(1));
            for (IShare share : shares) {
                final ISharingDescriptor sd = share.getSharingDescriptor();
                if (sd.getRepositoryId().equals(repoId)) {
                    // candidate!
                    String guess = ((SharingDescriptor) sd).getRepositoryUri();
                    if (guess != null) {
                        return guess;
                    }
                }
            }
        }

        // no good guess was found!
        return null;
    }

    public void postWorkspaceCustomAttributes(ParmsWorkspaceCustomAttributes parms, IProgressMonitor progress)
            throws TeamRepositoryException {
        // Custom-attribute updates for workspaces, baselines, baseline sets and components are
        // each handed a fresh sync-view proxy, while the matching reads delegate without one.
        ISyncViewProxy syncViewProxy = getSyncViewProxy();
        WorkspaceUtil.putWorkspaceCustomAttributes(parms, syncViewProxy, progress);
    }

    public WorkspaceCustomAttributesDTO getWorkspaceCustomAttributes(ParmsWorkspace parms, IProgressMonitor progress)
            throws TeamRepositoryException {
        return WorkspaceUtil.getWorkspaceCustomAttributes(parms, progress);
    }

    public void postSetBaselineCustomAttributes(ParmsBaselineCustomAttributes parms, IProgressMonitor monitor) throws TeamRepositoryException {
        ISyncViewProxy syncViewProxy = getSyncViewProxy();
        BaselineUtil.putBaselineCustomAttributes(parms, syncViewProxy, monitor);
    }

    public BaselineCustomAttributesDTO getBaselineCustomAttributes(ParmsBaselineCustomAttributes parms, IProgressMonitor progress)
            throws TeamRepositoryException {
        return BaselineUtil.getBaselineCustomAttributes(parms.baseline, progress);
    }

    public void postSetBaselineSetCustomAttributes(ParmsBaselineSetCustomAttributes parms, IProgressMonitor progress)
            throws TeamRepositoryException {
        ISyncViewProxy syncViewProxy = getSyncViewProxy();
        BaselineUtil.putBaselineSetCustomAttributes(parms, syncViewProxy, progress);
    }

    public BaselineCustomAttributesDTO getBaselineSetCustomAttributes(ParmsBaselineSetGetCustomAttributes parms, IProgressMonitor progress)
            throws TeamRepositoryException {
        return BaselineUtil.getBaselineSetCustomAttributes(parms, progress);
    }

    public BaselineDTO postBaselineHierarchy(ParmsBaseline parms, IProgressMonitor monitor) throws TeamRepositoryException {
        return BaselineUtil.getBaselineHierarchy(parms, monitor);
    }

    public void postResolveLocalConflictsAsMerged(ParmsResolveLocalConflicts parms, IProgressMonitor monitor)
            throws TeamRepositoryException {
        ConflictResolutionUtil.resolveLocalConflictsAsMerged(parms, monitor);
    }

    public AutoResolveLocalConflictsResultDTO postAutoResolveLocalConflicts(ParmsResolveLocalConflicts parms,
            IProgressMonitor monitor) throws TeamRepositoryException {
        return ConflictResolutionUtil.autoResolveLocalConflictsAsMerged(parms, monitor);
    }

    public void postSetComponentCustomAttributes(ParmsComponentCustomAttributes parms, IProgressMonitor progress)
            throws TeamRepositoryException {
        ISyncViewProxy syncViewProxy = getSyncViewProxy();
        WorkspaceUtil.putComponentCustomAttributes(parms, syncViewProxy, progress);
    }

    public ComponentCustomAttributesDTO getComponentCustomAttributes(ParmsComponentCustomAttributes parms, IProgressMonitor progress)
            throws TeamRepositoryException {
        return WorkspaceUtil.getComponentCustomAttributes(parms, progress);
    }

    public void postWorkspaceSandboxSubfolder(ParmsWorkspaceSandboxSubfolder parms, IProgressMonitor progress) throws TeamRepositoryException {
        WorkspaceUtil.putWorkspaceSandboxSubfolder(parms, progress);
    }

    public void postAssociateBaselineSetWithRelease(ParmsBaselineSetRelease parms, IProgressMonitor progress)
            throws TeamRepositoryException {
        BaselineUtil.putAssociateBaselineSetWithRelease(parms, progress);
    }

    public UndoMergesResultDTO postUndoMerges(ParmsUndoMerges parms, IProgressMonitor progress)
            throws TeamRepositoryException {
        return UndoChangesUtil.undoMerges(parms, progress);
    }
}
