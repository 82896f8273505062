package com.ibm.team.scm.service.internal;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ISimpleItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IHistoryReference;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IContributorDeferringScope;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.dto.CustomVisibility;
import com.ibm.team.scm.common.internal.dto.LiveDataCollection;
import com.ibm.team.scm.common.internal.dto.NewWorkspaceOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.dto2.WorkspaceComponentState;
import com.ibm.team.scm.common.internal.process.ModifyStreamOperationData;
import com.ibm.team.scm.common.process.RepositoryRunnable;
import com.ibm.team.scm.common.process.RunnableAdvisableOperation;
import com.ibm.team.scm.service.internal.process.ComponentPermissionsOverride;
import com.ibm.team.scm.service.internal.process.IComponentModificationData;
import com.ibm.team.scm.service.internal.process.ServerAdvisableOperation;
import com.ibm.team.scm.service.internal.process.WorkspaceOwnershipProcessOverride;
import com.ibm.team.scm.service.internal.replication.ReplicationUtil;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ProcessUtils;

import org.eclipse.core.runtime.IProgressMonitor;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.LiveWorkspaceData;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.process.ProcessOverride;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.operations.CreateChangeSetOperation;
import com.ibm.team.scm.service.internal.process.StreamPropertyChange;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.VersionablePermissionDeniedException;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.CommitParameter;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.PredecessorInfo;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto2.VersionablePermissionDeniedExceptionData;
import com.ibm.team.scm.common.internal.process.AdvisorDetailConstants;
import com.ibm.team.scm.common.internal.process.UnifiedProcessDescriptionUtil;
import com.ibm.team.scm.service.internal.operations.commit.CommitOperation;
import com.ibm.team.scm.service.internal.utils.ChangeSetUtils;
import com.ibm.team.scm.service.internal.utils.UpdateReportUtil;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.dto.IGenericAttributes;
import com.ibm.team.scm.common.process.SaveClosedChangeSetOperationData;
import com.ibm.team.scm.service.internal.operations.CloseChangeSetsOperation;
import com.ibm.team.scm.service.internal.process.ChangeSetOwnershipProcessOverride;
import com.ibm.team.scm.service.internal.process.OwnershipProcessOverride;
import java.util.Arrays;
import java.util.Iterator;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.scm.common.AcceptFlags;
import com.ibm.team.scm.common.WorkspaceComparisonFlags;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.dto.AcceptCombinedOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.AcceptOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.ComponentChangeSetsPair;
import com.ibm.team.scm.common.internal.dto.DeliverCombinedOperationDescriptor;
import com.ibm.team.repository.common.internal.util.StringUtils;
import com.ibm.team.scm.common.BaselineSetFlags;
import com.ibm.team.scm.common.StreamLockedException;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IComponentizedAncestorList;
import com.ibm.team.scm.common.dto.ISiloedVersionablePath;
import com.ibm.team.scm.common.internal.util.ComponentLockData;
import java.util.Collection;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.CurrentFlows;
import com.ibm.team.scm.common.internal.FlowEntry;
import com.ibm.team.scm.common.internal.dto.AncestorReport;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshParameter;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshResult;
import com.ibm.team.scm.common.internal.dto.EraDescriptor;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.service.IAccessGroupService;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.scm.common.dto.IAccessGroupScope;
import com.ibm.team.scm.common.dto.IPrivateScope;
import com.ibm.team.scm.common.dto.IProcessAreaScope;
import com.ibm.team.scm.common.dto.IPublicScope;
import com.ibm.team.scm.common.dto.ITeamAreaPrivateScope;
import com.ibm.team.scm.common.internal.dto.AccessGroupScope;
import com.ibm.team.scm.common.internal.dto.ProcessAreaScope;
import com.ibm.team.scm.common.internal.dto.PublicScope;
import com.ibm.team.scm.common.internal.dto.TeamAreaPrivateScope;
import com.ibm.team.scm.common.internal.util.ReadScopeUtils;
import com.ibm.team.scm.service.internal.process.StreamFlowChange;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.internal.dto.ComponentizedFetchParameter;
import com.ibm.team.scm.common.internal.dto.ComponentizedFetchResult;
import com.ibm.team.scm.common.internal.dto.ComponentizedFolderEntryReport;
import com.ibm.team.scm.common.internal.dto.ConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.HistoryProvider;
import com.ibm.team.calm.foundation.common.IHttpClient;
import com.ibm.team.calm.foundation.common.linking.CALMBackLinkUpdater;
import com.ibm.team.calm.foundation.server.IHttpService;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.scm.common.dto.IChangeSetLinkSummary;
import com.ibm.team.scm.common.internal.HistoricBasis;
import com.ibm.team.scm.common.internal.dto.BaselinesInHistoryResult;
import com.ibm.team.scm.common.internal.dto.CreateLinksResult;
import com.ibm.team.scm.common.internal.dto.MergedBaselinePositionMarker;
import com.ibm.team.scm.common.internal.dto.MergedBaselineResult;
import com.ibm.team.scm.common.internal.dto.PastComponent;
import com.ibm.team.scm.common.internal.dto.UpdateComponentsOperationDescriptor;
import com.ibm.team.scm.common.internal.process.StreamComponentChanges;
import com.ibm.team.scm.common.links.ChangeSetLocationFactory;
import java.net.URI;
import org.eclipse.core.runtime.IStatus;
import com.ibm.team.repository.common.RetryableDatabaseException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.internal.dto.GapDescription;
import com.ibm.team.scm.common.internal.dto.LockParameter;
import com.ibm.team.scm.common.internal.dto.SiloedWorkspaceOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.WorkspaceLocks;
import com.ibm.team.scm.service.internal.operations.ApplyItemLocksOperation;
import com.ibm.team.scm.service.internal.utils.ContributorUtils;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentEntryHandle;
import com.ibm.team.scm.common.internal.ComponentHandle;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.dto.ComponentLocks;
import com.ibm.team.scm.common.internal.dto.ContributorLocks;
import com.ibm.team.scm.common.internal.dto.TransferChangeSetsResult;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.common.dto.IAcceptCombinedUpdateReport;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.dto.CloneSnapshotOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.ContributorDeferringScope;
import com.ibm.team.scm.common.internal.dto.HarmonizeHistoryOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.PrivateScope;
import com.ibm.team.scm.common.internal.dto2.HistoryGraphNodesDTO;
import com.ibm.team.scm.service.internal.process.ScmProcessConstants;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.scm.common.dto.IConsolidatedChangeSetsPathReport;
import com.ibm.team.scm.common.dto.IConsolidatedChangesReport;
import com.ibm.team.scm.common.dto.IPagedFetchDescriptor;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.dto2.PermissionContextProvider;
import com.ibm.team.scm.common.providers.ItemProvider;
import com.ibm.team.scm.service.internal.permissions.IVersionablePermissionProvider;
import com.ibm.team.scm.service.internal.permissions.VersionablePermissionsProvider;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.ServerItemProvider;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.scm.common.AcceptQueueFlags;
import com.ibm.team.scm.common.IChangeSetSourcesPage;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.ICurrentPatchInput;
import com.ibm.team.scm.common.IPageDescriptor;
import com.ibm.team.scm.common.IVersionableChangeInput;
import com.ibm.team.scm.common.LineDelimiterHandlingEnum;
import com.ibm.team.scm.common.dto.ICurrentPatchOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.WorkspaceOperationResult;
import com.ibm.team.scm.common.internal.dto2.impl.PageDescriptorImpl;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.scm.common.IBaselineHierarchyResult;
import com.ibm.team.scm.common.IComponentHierarchyResult;
import com.ibm.team.scm.common.IComponentHierarchyUpdateResult;
import com.ibm.team.scm.common.dto.ICustomAttributeList;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.INewWorkspaceConfigurationData;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.dto.ComponentInfo;
import com.ibm.team.scm.common.internal.dto2.LineDelimiterHandling;
import com.ibm.team.scm.common.internal.dto2.NewWorkspaceConfigurationData;
import com.ibm.team.scm.common.internal.dto2.ScmDto2Factory;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.service.internal.subcomponents.SubcomponentUtils;
import com.ibm.team.scm.common.dto.IHistoryReferenceDescription;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.dto.ExternalLinkEntries;
import com.ibm.team.scm.common.internal.dto.ExternalLinkEntry;
import com.ibm.team.scm.common.internal.dto2.IncomingLinkDTO;
import com.ibm.team.scm.common.internal.dto2.RelatedArtifactsDTO;
import com.ibm.team.scm.service.internal.gc.GlobalConfigurationUtils;

/**
 * Front-end SCM service: each public method checks its arguments before it opens a transaction,
 * then hands the real work to a delegate or operation running inside that transaction.
 */
/**
 * Server-side facade for the SCM service. Each public method checks its arguments in the caller's
 * context, then delegates to the internal implementation inside a transaction. The boolean passed
 * to runInTransaction is true for read-only work and false where the workspace is changed.
 */
/**
 * Server-side implementation of the {@link IScmService}.
 */
/**
 * Server-side SCM entry point. Each public operation validates its arguments, wrapping every
 * failure in TeamRepositoryException, and then delegates to the service inside runInTransaction.
 */
public class ScmService extends AbstractScmService implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService, IScmConfigurationValidationService {
	
	public final static String TRACE_PREFIX = "com.ibm.team.scm.common.IScmService.";
	public final static String TRACE_GET_CONSOLIDATED_CHANGES = "com.ibm.team.scm.common.IScmService.getConsolidatedChanges";
	public final static String TRACE_CALCULATE_PATHS = "com.ibm.team.scm.common.IScmService.calculateParentPaths";
	
	/**
	 * This is shared and has length zero, so handing it out cannot expose mutable state.
	 */
    private static final IComponentHandle[] EMPTY_COMPONENT_ARRAY = new IComponentHandle[0];
	
	public static final String SERVER_DEFAULT_LINE_DELIMITER_HANDLING = "server.default.line.delimiter.handling";
	
	private void traceServiceResult(String methodName, Object result)
	{
		String traceMessage = TRACE_PREFIX + methodName;
		ScmTracingMonitor.traceServiceResult(traceMessage, result, 8);
	}
	
	public IComponent createComponent(final String name, final IAuditableHandle owner, final ISynchronizationTimes[] scope, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (name == null || name.equals("")) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (owner == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// Only a process area or a contributor may own a component. Any other auditable handle is
		// rejected before any transaction runs.
		if (! (owner instanceof IProcessAreaHandle || owner instanceof IContributorHandle)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(scope);
		
		// The first transaction only checks permissions and runs the component advisors. The
		// second transaction performs the create. If a permission check or an advisor fails, the
		// exception stops the method before anything is created.
		runInTransaction(false, new IScmTransactionContextRunnable<Object>() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				Auditable ownerParent = rtc.fetchLatest((IAuditableHandle)owner);
				assertAllPermissions(ownerParent, null, "com.ibm.team.scm.server.modifyComponent", new String[]{"modify/component/create"}, new String[0], null,
						new ComponentPermissionsOverride(ownerParent, null, rtc));
				// Advisors run only for a process area owner. A contributor-owned component is
				// checked for permissions alone.
				if (owner instanceof IProcessAreaHandle) {
					IProcessArea processArea = (IProcessArea) getRepositoryItemServiceForScm().fetchItem((IProcessAreaHandle)owner, ScmService.COMPLETE);
					// Advisor data for a create: there is no previous owner, previous name or
					// component yet, so those getters return null.
					IComponentModificationData data = new IComponentModificationData() {
						public OpType getOpType() {
							return OpType.CREATE;
						}
						public IAuditableHandle getNewOwner() {
							return owner;
						}
						public String getNewName() {
							return name;
						}
						public IAuditableHandle getPreviousOwner() {
							return null;
						}
						public String getPreviousName() {
							return null;
						}
						public IComponentHandle getComponent() {
							return null;
						}
					};
					ProcessUtils.runAdvisorsFor("com.ibm.team.scm.server.component", null, processArea, null, data, null, rtc);
				}
				return null;
			}
		}, monitor);
		
		// The result is wrapped in ItemCurrentAfterSave, and the value is cast back to IComponent
		// for the caller.
		Object response = runInTransaction(false, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				IComponent component = internal.createComponent(name, owner, scope, monitor);
				return new ItemCurrentAfterSave(component);
			}
		}, monitor);
		return (IComponent) response;
	}

	public IComponent renameComponent(final IComponentHandle component, final String newName, final ISynchronizationTimes[] scope, IRepositoryProgressMonitorHandle progressMonitor) throws TeamRepositoryException {
		if (component == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (newName == null || newName.equals("")) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(scope);
		
		// Same two-phase pattern as createComponent: permissions and advisors run in their own
		// transaction before the rename transaction.
		runInTransaction(false, new IScmTransactionContextRunnable<Object>() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				// This local scope, the owner of the component, shadows the sync-times parameter
				// of the same name inside this runnable.
				IAuditable scope = ComponentUtils.getComponentOwner(component, rtc);
				final IComponent fresh = rtc.fetchLatest(component);
				IComponentModificationData data = new IComponentModificationData() {
					public OpType getOpType() {
						return OpType.RENAME;
					}
					public IAuditableHandle getNewOwner() {
						return null;
					}
					public String getNewName() {
						return newName;
					}
					// The previous owner is resolved only when an advisor asks for it, through the
					// ComponentOwner record of the freshly fetched component.
					public IAuditableHandle getPreviousOwner() throws TeamRepositoryException {
						ComponentOwnerHandle ownerRecordHandle = ComponentUtils.findOwner(fresh, rtc);
						ComponentOwner ownerRecord = (ComponentOwner) rtc.fetchLatest((ISimpleItemHandle) ownerRecordHandle);
						return ownerRecord.getOwner();
					}
					public String getPreviousName() {
						return fresh.getName();
					}
					public IComponentHandle getComponent() {
						return fresh;
					}
				};
				// Permission is checked against the action paths for the name attribute, so a
				// rename needs the right to change that attribute rather than a general modify
				// right.
				assertAllPermissions(scope, null, "com.ibm.team.scm.server.modifyComponent", ProcessUtils.computeComponentAttributeActionPaths(IComponent.NAME_PROPERTY), new String[0], data,
						new ComponentPermissionsOverride(scope, fresh, rtc));
				// Advisors run only when the owner is a process area, as in createComponent.
				if (scope instanceof IProcessAreaHandle) {
					ProcessUtils.runAdvisorsFor("com.ibm.team.scm.server.component", null, (IProcessArea) scope, fresh, data, null, rtc);
				}
				return null;
			}
		}, progressMonitor);
		
		Object finalResult = runInTransaction(false, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				IComponent finalComponent= internal.renameComponent(component, newName, scope, monitor);
				return new ItemCurrentAfterSave(finalComponent);
			}
		}, progressMonitor);
		return (IComponent) finalResult;
	}
	
	/**
	 * Changes the owner of a component.
	 * 
	 * @param component - The component to modify.
	 * @param newOwner - The new owner.
	 * @param scope - The synchronization times of the caller.
	 * @param monitor - The progress monitor handle of the caller.
	 */
	public IComponent setComponentOwner(IComponentHandle component, IAuditableHandle newOwner, 
										ISynchronizationTimes[] scope, IRepositoryProgressMonitorHandle monitor) 
	throws TeamRepositoryException {
		if (component == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (newOwner == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// Only the owner changes; DEFAULT_VISIBILITY is passed as the visibility argument to the
		// shared owner-and-visibility routine.
		return setComponentOwnerAndVisibility(component, newOwner, DEFAULT_VISIBILITY, scope, monitor);
	}

	/**
	 * Changes the visibility of a component.
	 * 
	 * @param context an optional project area; only allowed with project visibility
	 */
	public IComponent setComponentVisibility(final IComponentHandle component, final CustomVisibility visibility, IAuditableHandle context, final ISynchronizationTimes[] scope, 
										     IRepositoryProgressMonitorHandle monitor) 
	throws TeamRepositoryException {
		if (component == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (visibility == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// A context is allowed only as a project area and only with PROJECT visibility. Passing a
		// context with PRIVATE or PUBLIC visibility is rejected.
		if (context != null && !(context instanceof IProjectAreaHandle)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (context != null && !visibility.equals(CustomVisibility.PROJECT_LITERAL)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(scope);
		IReadScope visScope = convertVisibilityToReadScope(visibility, context);
		final IReadScope visibilityScope = visScope;
		
		Object finalResult = runInTransaction(false, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				// NOOP_OWNER is passed so that only the visibility changes and the current owner
				// is kept.
				return setComponentOwnerAndVisibility(component, NOOP_OWNER, visibilityScope, scope, monitor); 
			}
		}, monitor);
		return (IComponent) finalResult;
	}
	
	/**
	 * Maps a visibility literal to a read scope. For PROJECT visibility the context is set on a
	 * contributor-deferring scope, and it may be null there. Any other literal throws.
	 */
	private IReadScope convertVisibilityToReadScope(CustomVisibility visibility, IAuditableHandle context) throws TeamRepositoryException {
		IReadScope visScope;
		if (visibility == CustomVisibility.PRIVATE_LITERAL) {
			visScope = IReadScope.FACTORY.createPrivateScope();
		} else if (visibility == CustomVisibility.PUBLIC_LITERAL) {
			visScope = IReadScope.FACTORY.createPublicScope();
		} else if (visibility == CustomVisibility.PROJECT_LITERAL) {
			IContributorDeferringScope def = IReadScope.FACTORY.createContributorDeferringScope();
			def.setScope(context);
			visScope = def;
		} else {
			throw new TeamRepositoryException(new IllegalArgumentException("Unknown visibility: " + visibility));
		}
		return visScope;
	}
	
	public void deleteWorkspace(final IWorkspaceHandle workspaceHandle, 
								final ISynchronizationTimes[] scope,
								final IRepositoryProgressMonitorHandle repoMonitor) 
	throws TeamRepositoryException {
		
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(scope);
		
		// The delete itself is deferred into this block. It runs only when the advisable operation
		// executes it after the process checks pass.
		RepositoryRunnable block = new RepositoryRunnable() {

			public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
				return runInTransaction(false,new IScmRunnable() {
					public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
						internal.deleteWorkspace(workspaceHandle, scope, monitor);
						return null;
					}					
				}, repoMonitor);
			}
			
		};
		
		IProcessServerService processService = (IProcessServerService) this.getService(IProcessServerService.class);
		IRepositoryItemService itemService = this.getRepositoryItemServiceForScm();
		IContributorHandle authedContributor = this.getAuthenticatedContributor();
		// The workspace is fetched before the delete so that its stream flag and owner can drive
		// the process checks.
		IWorkspace w = (IWorkspace) itemService.fetchItem(workspaceHandle, IRepositoryItemService.COMPLETE);
		ModifyStreamOperationData operationData = null;
		// Stream-specific operation data is built only for streams. For a plain workspace it stays
		// null.
		if (w.isStream()){
			operationData = new ModifyStreamOperationData(w, 2);
		}
		RunnableAdvisableOperation operation = new ServerAdvisableOperation(this, processService, itemService, (IScmQueryService) this.getService(IScmQueryService.class),
						authedContributor, "com.ibm.team.scm.server.modifyStream", operationData, w);
		operation.setAction(new String[]{"modify/stream/delete"});
		operation.setBlock(block);
		// The ownership override takes part in the permission decision together with the
		// "modify/stream/delete" action.
		operation.setProcessOverride(new WorkspaceOwnershipProcessOverride(this, w, this.getAuthenticatedContributor()));
		operation.processExec(false, null);
		
	}	
	
	public IBaselineSet backupAndDeleteStream(final IWorkspaceHandle workspaceHandle, final IWorkspaceHandle backupWorkspaceHandle,
			 final ISynchronizationTimes[] scope,
			 IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (backupWorkspaceHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}	
		// The backup stream must differ from the stream being deleted. The same item id for both
		// is rejected.
		if (backupWorkspaceHandle.sameItemId(workspaceHandle)){
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(scope);
		IRepositoryItemService itemService = this.getRepositoryItemServiceForScm();
		IWorkspace w = (IWorkspace) itemService.fetchItem(workspaceHandle, IRepositoryItemService.COMPLETE);
		IWorkspace originWorkspace = (IWorkspace) itemService.fetchItem(backupWorkspaceHandle, IRepositoryItemService.COMPLETE);
		IProcessArea owner = null;
		// A process area owner is looked up only when the backup target is a stream. Otherwise
		// owner stays null and only the stream itself is checked.
		if (originWorkspace.isStream()){
			IProcessAreaHandle pah = (IProcessAreaHandle) originWorkspace.getOwner();
			owner = (IProcessArea) this.getRepositoryItemServiceForScm().fetchItem(pah, IRepositoryItemService.COMPLETE);
		}
		// check permissions on the stream and on the process area owning the backup stream
		assertAllPermissions(w,owner,"com.ibm.team.scm.server.modifyStream",new String[]{"modify/stream/delete"},new String[]{"modify/stream/snapshots"}, null,null);
		
		return (IBaselineSet) runInTransaction(false, new IScmRunnable<Object>() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {	
				return  internal.backupAndDeleteStream(workspaceHandle, backupWorkspaceHandle, scope, monitor);
			}
		}, defaultValidator, repoMonitor);
	}
	
	public IWorkspaceHandle createWorkspaceWithoutFlows(final IContributorHandle scope, final String name, final String description,
			final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (scope == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (name == null || name.equals("")) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);
		
		// The license check comes after the argument checks and before any transaction, so a
		// caller without a license fails without side effects.
		assertLicense("com.ibm.team.scm.server.createPersonalWorkspace");
		
		Object finalResult = runInTransaction(false, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException { 
				return internal.createWorkspaceWithoutFlows(scope, name, description, syncTimes, monitor);
			}
		}, monitor);
		return (IWorkspaceHandle) finalResult;
	}

	/**
	* See {@link IScmService#createWorkspaceFromHistory(IContributorHandle, String, String, RemoteRepoDescriptor, IHistoryReference, ISynchronizationTimes[], IRepositoryProgressMonitorHandle)}
	 * 
	 * @param remoteDescriptorForSeed The remote repository holding the seed, or null.
	 */
	public WorkspaceRefreshResult createWorkspaceFromHistory(final IContributorHandle contributor, final String workspaceName, final String description,
				final RemoteRepoDescriptor remoteDescriptorForSeed, final IHistoryReference seed,
				final ISynchronizationTimes[] scope, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// All four arguments are required. The description and the remote descriptor may be null.
		if (contributor == null || workspaceName == null || workspaceName.equals("") || seed == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(scope);

		assertLicense("com.ibm.team.scm.server.createPersonalWorkspace");
		if (seed instanceof WorkspaceComponentState) {
			// Component state snapshots cannot be replicated, so a remote descriptor is refused
			// here.
			if (remoteDescriptorForSeed != null) {
				// replication of state snapshots is not supported
				throw new TeamRepositoryException(new IllegalArgumentException(Messages.getString("ScmReplicationService.historyRefNotSupported"))); //$NON-NLS-1$
			}
			
			return (WorkspaceRefreshResult)runInTransaction(false, new IScmRunnable() {
				public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
					return new WorkspaceRefreshAfterSave(internal.createWorkspaceFromHistory(contributor, workspaceName, description,
							remoteDescriptorForSeed, seed, scope, monitor));
				}
			}, monitor);
		} else if (seed instanceof IWorkspaceHandle) {
			IWorkspaceHandle sourceWorkspace = (IWorkspaceHandle) seed;
			return copyWorkspace(contributor, sourceWorkspace, remoteDescriptorForSeed /* might be null */,
					workspaceName, description, null, monitor);
		} else if (seed instanceof IBaselineSetHandle) {
			// Baseline set snapshots cannot be replicated either; only a workspace seed may come
			// from a remote repository.
			if (remoteDescriptorForSeed != null) {
				// replication of baseline set snapshots is not supported
				throw new TeamRepositoryException(new IllegalArgumentException(Messages.getString("ScmReplicationService.historyRefNotSupported"))); //$NON-NLS-1$
			}

			IBaselineSetHandle baselineSetRef = (IBaselineSetHandle) seed;
			return createWorkspaceFromBaselineSet(contributor, workspaceName, description, baselineSetRef, monitor);
		}
		// A seed of any other history reference type ends here. This exception is thrown
		// unwrapped, unlike the TeamRepositoryException used for the other argument errors.
		throw new IllegalArgumentException();
	}

	/**
	* See {@link IScmService#createWorkspace(IContributorHandle, String, String, IWorkspaceHandle, RemoteRepoDescriptor, IWorkspaceHandle, RemoteRepoDescriptor, ISynchronizationTimes[], IRepositoryProgressMonitorHandle)}
	 * 
	 * @param remoteDescriptorForDefaultFlow The remote repository of the default flow, or null.
	 * @param remoteDescriptorForSeed The remote repository holding the seed, or null.
	 */
	public WorkspaceRefreshResult createWorkspace(final IContributorHandle scope, final String name, final String description,
			final IWorkspaceHandle defaultFlow, final RemoteRepoDescriptor remoteDescriptorForDefaultFlow, final IWorkspaceHandle sourceChangeHistory, final RemoteRepoDescriptor remoteDescriptorForSeed,
			final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				
		if (scope == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (name == null || name.equals("")) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);
		
		assertLicense("com.ibm.team.scm.server.createPersonalWorkspace");

		LiveDataCollection supplements =null;
		
		// Replication is negotiated only when a remote descriptor is present and passes
		// checkDescriptor; otherwise supplements stays null and the create uses local data only.
		if (remoteDescriptorForSeed != null && checkDescriptor(remoteDescriptorForSeed)) { // replication
			NewWorkspaceOperationDescriptor op = ScmDtoFactory.eINSTANCE.createNewWorkspaceOperationDescriptor();
			op.setWorkspace(sourceChangeHistory);
			supplements = ReplicationUtil.negotiateReplication(remoteDescriptorForSeed, op, this, monitor);
		}
		
		// The internal result is wrapped in WorkspaceRefreshAfterSave, and the caller receives the
		// value cast back to WorkspaceRefreshResult.
		Object finalResult = runInTransaction(false, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException { 
				WorkspaceRefreshResult workspace = internal.createWorkspace(scope, name, description, defaultFlow, remoteDescriptorForDefaultFlow, sourceChangeHistory, remoteDescriptorForSeed, syncTimes, monitor);
				return new WorkspaceRefreshAfterSave(workspace);
			}
		}, supplements, defaultValidator, monitor);
		return (WorkspaceRefreshResult) finalResult;
	}

	public WorkspaceItemResult createChangeSet(IWorkspaceHandle workspaceHandle,
			IComponentHandle componentHandle, String comment, boolean setCurrent,
			WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		checkValidTransaction(5);
		if (workspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (componentHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (comment == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);
		assertNotStream(workspaceHandle, Messages.getString("ScmService.7")); //$NON-NLS-1$
		// Permission checks happen before the transaction starts, so a denied caller never takes
		// locks.
		assertAllPermissions(workspaceHandle, "");
		
		final List<IChangeSet> toValidate = new ArrayList<IChangeSet>();
		
		Object finalResult = runInTransaction( false, new ScmTransactionRunnable<Object>() {
			
			@Override
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				List<IComponentHandle> components = Collections.singletonList(componentHandle);
				// Locks only this workspace and the single component before reading or refreshing.
				// The refresh parameter and the new change set are therefore computed against a
				// state no concurrent writer can change mid-transaction.
				rtc.lock(null, Collections.singletonMap(workspaceHandle, components), null, Collections.EMPTY_LIST, null, null);

				checkReadAccess(rtc, workspaceHandle, componentHandle);
				// The refresh parameter is built inside the lock so it reflects the state the
				// operation will modify. It is reused after the change set is created to report
				// the difference to the caller.
				WorkspaceRefreshParameter parm = initializeRefreshParameter(workspaceHandle,
								currentState, components, false, rtc);

				// Sync times are checked twice: checkSyncTimes outside the transaction, and
				// validateSyncTimes here under the lock, so the check sees the locked state.
				validateSyncTimes(syncTimes);
				
				CreateChangeSetOperation operation = new CreateChangeSetOperation(workspaceHandle, componentHandle, comment, setCurrent, HistoricEntry.OperationKind.CREATE_CHANGE_SET, rtc);
				WorkspaceItemResult result = (WorkspaceItemResult) operation.run(monitor);
				// Refresh runs after the operation so the returned result includes the new change
				// set as current when setCurrent was requested.
				result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));
				// Collected outside the transaction runnable. The list is filled only when the
				// runnable completes, and nothing later in this method reads it.
				toValidate.add((IChangeSet)result.getItem());
				
				return new ItemCurrentResultAfterSave(result);
			}
			
		}, monitor);
		
		
		return (WorkspaceItemResult) finalResult;
	}

	@Override
	public WorkspaceRefreshResult createWorkspaceFromBaselineSet(final IContributorHandle scopeHandle, final String workspaceName,
			final String description, final IBaselineSetHandle sourceBaselineSet,
			final IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		if (scopeHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		// An empty name is rejected as well as null. The description may be null.
		if (workspaceName == null || workspaceName.equals("")) //$NON-NLS-1$
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (sourceBaselineSet == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		assertLicense("com.ibm.team.scm.server.createPersonalWorkspace");
		try {
			return internalCreateWorkspaceFromBaselineSet(scopeHandle, workspaceName, description, sourceBaselineSet, repoMonitor);
		} catch (TeamRepositoryException e) {
			// Retry once if the failure may be a duplicate configuration error
			if (isPossiblyDuplicateConfigurationError(e)) {
				return internalCreateWorkspaceFromBaselineSet(scopeHandle, workspaceName, description, sourceBaselineSet, repoMonitor);
			}
			throw e;
		}
	}

	/**
	 * Treats a failure as possibly a duplicate-configuration error when an SQLException sits
	 * anywhere in the chain of TeamRepositoryException causes. Any SQL failure qualifies, so the
	 * caller's single retry also fires for unrelated database errors.
	 */
	private boolean isPossiblyDuplicateConfigurationError(TeamRepositoryException e) {
		if (e.getCause() instanceof SQLException) {
			return true;
		}
		// Only recurses while the cause is itself a TeamRepositoryException, and the
		// self-reference check stops a cause that points to its own exception from recursing
		// forever. Any other cause type ends the search with false.
		if (e.getCause() != null && e.getCause() != e && e.getCause() instanceof TeamRepositoryException) {
			return isPossiblyDuplicateConfigurationError((TeamRepositoryException) e.getCause());
		}
		return false;
	}

	private WorkspaceRefreshResult internalCreateWorkspaceFromBaselineSet(final IContributorHandle scopeHandle,
			final String workspaceName, final String description, final IBaselineSetHandle sourceBaselineSet,
			IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		Object finalResult = runInTransaction( false, new IScmRunnable() {

			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				WorkspaceRefreshResult result = internal.createWorkspaceFromBaselineSet(scopeHandle, workspaceName, description, sourceBaselineSet, monitor);
				return new WorkspaceRefreshAfterSave(result);
			}

		}, repoMonitor);
		return (WorkspaceRefreshResult) finalResult;
	}
    
	/**
	 * Rejects a descriptor missing its root or URI, and one whose root equals this repository's
	 * own root, since seeding from a remote must name a different repository. It never returns
	 * false; every failure throws.
	 */
	private boolean checkDescriptor(RemoteRepoDescriptor remoteDescriptor)
			throws TeamRepositoryException {
		if (remoteDescriptor.getRepoRoot() == null|| remoteDescriptor.getRepoURI() == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (getRepositoryItemServiceForScm().getRepositoryRoot().getItemId().equals(remoteDescriptor.getRepoRoot())) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		return true;
	}
	
	@Override
	public WorkspaceRefreshResult createStream(final IProcessAreaHandle scopeHandle, final String streamName,
			final String description, final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (scopeHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (streamName == null || streamName.equals("")) //$NON-NLS-1$
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);
		
		// Collects the proposed stream properties so process advisors in assertAllPermissions can
		// inspect the name, owner and, only when given, the description of the stream being
		// created.
		ModifyStreamOperationData opData = new ModifyStreamOperationData(null, 5);
		opData.addChange(new StreamPropertyChange("com.team.ibm.scm.name", null, streamName));
		opData.addChange(new StreamPropertyChange("com.team.ibm.scm.owner", null, scopeHandle));
		if (description != null)
			opData.addChange(new StreamPropertyChange("com.team.ibm.scm.description", null, description));
		
		assertAllPermissions(scopeHandle, null, "com.ibm.team.scm.server.modifyStream", new String[]{"modify/stream/create"}, new String[]{}, opData, null);
		
		
		WorkspaceRefreshResult response = (WorkspaceRefreshResult) runInTransaction( false, new IScmRunnable() {

			public Object run(IScmService internal,IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				return internal.createStream(scopeHandle, streamName, description, syncTimes, monitor);
			}

		}, monitor);
		return response;
	}


	@Override
	public IComponentStateSummary[] getWorkspaceComponentStateSummaries(final IWorkspaceHandle workspace, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	if (workspace == null)
    		throw new TeamRepositoryException(new IllegalArgumentException());
    	// Read-only transaction. The delegate computes the summaries and this layer only checks
    	// arguments.
    	IComponentStateSummary[] finalResult = (IComponentStateSummary[]) runInTransaction(true, new AbstractScmService.IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
     			return internal.getWorkspaceComponentStateSummaries(workspace, monitor);
			}
		}, monitor);
		return finalResult;
    }
	
	@Override
	public IComponentStateSummary getWorkspaceComponentStateSummary(final IWorkspaceHandle workspace, final IComponentHandle component, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	if (workspace == null || component == null)
    		throw new TeamRepositoryException(new IllegalArgumentException());
    	IComponentStateSummary finalResult = (IComponentStateSummary) runInTransaction(true, new AbstractScmService.IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
     			return internal.getWorkspaceComponentStateSummary(workspace, component, monitor);
			}
		}, monitor);
		return finalResult;
    }
    
	
	@Override
	public WorkspaceRefreshResult copyWorkspace(final IAuditableHandle scopeHandle,final IWorkspaceHandle sourceWorkspaceHandle,
	        final RemoteRepoDescriptor remoteDescriptorForSeed, final String workspaceName, final String description, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (scopeHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (sourceWorkspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (workspaceName == null || workspaceName.equals("")) //$NON-NLS-1$
			throw new TeamRepositoryException(new IllegalArgumentException());
		final LiveDataCollection supplements;
		final IWorkspace workspace;

		IRepositoryItemService svc = getRepositoryItemServiceForScm();
		
        // With a remote seed, the source workspace is read from the replicated supplements instead
        // of the local repository. Those supplements are then handed to the transaction so the
        // copy can use the replicated data.
        if (remoteDescriptorForSeed != null) {
           	NewWorkspaceOperationDescriptor op = ScmDtoFactory.eINSTANCE.createNewWorkspaceOperationDescriptor();
        	op.setWorkspace(sourceWorkspaceHandle);
        	supplements = ReplicationUtil.negotiateReplication(remoteDescriptorForSeed, op, this,  monitor);
        	workspace = findWorkspaceInSupplements(sourceWorkspaceHandle, supplements);
        }
        else {
        	supplements = null;
    		workspace = (IWorkspace) svc.fetchItem(sourceWorkspaceHandle, IRepositoryItemService.COMPLETE);
        }
		checkSyncTimes(syncTimes);
        // The scope type must match what is being copied: a stream copy needs a process-area
        // scope, and a workspace copy needs a contributor scope. Any other pairing is rejected
        // before permissions are checked.
        if (workspace.isStream() && !(scopeHandle instanceof IProcessAreaHandle))
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (!workspace.isStream() && !(scopeHandle instanceof IContributorHandle))
			throw new TeamRepositoryException(new IllegalArgumentException());
		
		IAuditable scope = (IAuditable) svc.fetchItem(scopeHandle, IRepositoryItemService.COMPLETE);
		
		// The license check inside the override runs only when the source is a workspace, because
		// shouldRun returns false for streams. Copying a stream therefore needs no
		// personal-workspace license.
		assertAllPermissions(scope, null, "com.ibm.team.scm.server.modifyStream", new String[]{"modify/stream/create"}, new String[]{}, null, new ProcessOverride() {

			public IOperationReport validate() throws TeamRepositoryException {
				assertLicense("com.ibm.team.scm.server.createPersonalWorkspace");
				return null;
			}
			
			public boolean shouldRun() {
				return !workspace.isStream();
			}
			
		});
		

		WorkspaceRefreshResult response = (WorkspaceRefreshResult) runInTransaction( false, new IScmRunnable() {

			public Object run(IScmService internal,IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				return internal.copyWorkspace(scopeHandle, sourceWorkspaceHandle, remoteDescriptorForSeed, workspaceName, description, syncTimes, monitor);
			}

		}, supplements, defaultValidator, monitor);
		return response;
	}

	/**
	 * Throws rather than returning null when replication did not bring back the requested
	 * workspace, so the caller can dereference the result directly.
	 */
	private IWorkspace findWorkspaceInSupplements(IWorkspaceHandle sourceWorkspaceHandle, LiveDataCollection supplements) throws TeamRepositoryException {
		LiveWorkspaceData data = supplements.findWorkspaceData(sourceWorkspaceHandle);
		if (data != null) {
			return data.getWorkspace();
		}
		else throw new TeamRepositoryException(new IllegalArgumentException());
	}

	
	@Override
	public WorkspaceUpdateReportResult moveFoldersWithHistory(final IWorkspaceHandle workspaceHandle, final IComponentHandle sourceComponent, final IComponentHandle targetComponent,
			final IFolderHandle[] foldersToMove, final IFolderHandle[] newParents, final String sourceChangeSetComment, final String targetChangeSetComment, WorkspaceRefreshParameter currentState,
			final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("Workspace in move must not be null"));
		}
		if (sourceComponent == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("Source component in move must not be null"));
		}
		if (targetComponent == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("Target component in move must not be null"));
		}
		// The moves are positional: newParents[i] is the destination of foldersToMove[i], so both
		// arrays must be non-empty and of equal length, for example 3 folders with 3 parents. The
		// messages on these two checks both mention the source component even though they guard
		// the folder and parent arrays.
		if (foldersToMove == null || foldersToMove.length == 0) {
			throw new TeamRepositoryException(new IllegalArgumentException("Source component in move must not be null or empty"));
		}
		if (newParents == null || newParents.length != foldersToMove.length) { 
			throw new TeamRepositoryException(new IllegalArgumentException("Source component in move must not be null or empty"));
		}
		
		checkSyncTimes(syncTimes);
		assertNotStream(workspaceHandle, Messages.getString("ScmService.6")); //$NON-NLS-1$
		// Only the workspace owner or an administrator may move items with history, and streams
		// are rejected just above.
		assertWorkspaceOwnershipOrAdmin(workspaceHandle);
		
		Object finalResult = runInTransaction(false,
					new ScmRunnable() {

						public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
							// The caller's currentState is not forwarded; null is passed and the
							// report is rebuilt by getUpdateReportAfterSave after the save.
							WorkspaceUpdateReportResult result = internal.moveFoldersWithHistory(workspaceHandle, sourceComponent, targetComponent, foldersToMove, newParents, sourceChangeSetComment, targetChangeSetComment, null, syncTimes, monitor);
							return getUpdateReportAfterSave(result, workspaceHandle, false);
						}
						
					}
					, monitor
				);
		return (WorkspaceUpdateReportResult) finalResult;
	}
	
	@Override
	public WorkspaceUpdateReportResult moveVersionablesWithHistory(final IWorkspaceHandle workspaceHandle,
			final IComponentHandle sourceComponent, final IComponentHandle targetComponent,
			final IVersionableHandle[] versionablesToMove, final IFolderHandle[] newParents,
			final String sourceChangeSetComment, final String targetChangeSetComment,
			WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

		if (workspaceHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("Workspace in move must not be null"));
		}
		if (sourceComponent == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("Source component in move must not be null"));
		}
		if (targetComponent == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("Target component in move must not be null"));
		}
		if (versionablesToMove == null || versionablesToMove.length == 0) {
			throw new TeamRepositoryException(new IllegalArgumentException("Versionables to move must not be null or empty"));
		}
		// newParents[i] is paired by index with versionablesToMove[i], so the lengths must match
		// exactly.
		if (newParents == null || newParents.length != versionablesToMove.length) { 
			throw new TeamRepositoryException(new IllegalArgumentException("The array of new parents must be provided"));
		}

		checkSyncTimes(syncTimes);
		assertNotStream(workspaceHandle, Messages.getString("ScmService.6")); //$NON-NLS-1$
		assertWorkspaceOwnershipOrAdmin(workspaceHandle);
		
		Object finalResult = runInTransaction(false,
					new ScmRunnable() {

						public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
							// As in the folder move, currentState is replaced by null here and the
							// update report is produced after the save.
							WorkspaceUpdateReportResult result = internal.moveVersionablesWithHistory(workspaceHandle, sourceComponent, targetComponent, versionablesToMove, newParents, sourceChangeSetComment, targetChangeSetComment, null, syncTimes, monitor);
							return getUpdateReportAfterSave(result, workspaceHandle, false);
						}
						
					}
					, monitor
				);
		return (WorkspaceUpdateReportResult) finalResult;
	}
	
	@Override
	public IVersionableHandle historyGetPredecessorState(final ServiceHistoryProvider provider, final IVersionableHandle state,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (provider == null || !checkValidity(provider))
            throw new TeamRepositoryException(new IllegalArgumentException());
        // A handle without a state id names no particular version, so it has no predecessor to
        // look up.
        if (state == null || !state.hasStateId())
            throw new TeamRepositoryException(new IllegalArgumentException());
        
        return runInTransaction(true, new IScmRunnable<IVersionableHandle>() {
            public IVersionableHandle run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                return internal.historyGetPredecessorState(provider, state, monitor);
            }
        }, monitor);
        
    }
    
    @Override
    public ChangeHistoryEntry[] recentEntries(final ServiceHistoryProvider historyProvider, final ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (historyProvider == null || !checkValidity(historyProvider))
            throw new TeamRepositoryException(new IllegalArgumentException());
        checkSyncTimes(syncTimes);
        
        Object finalResult = runInTransaction(true, new IScmRunnable() {
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                return internal.recentEntries(historyProvider, syncTimes, monitor);
            }
        }, monitor);
        
        return (ChangeHistoryEntry[]) finalResult;
    }
    
    @Override
    public FolderEntryReport[] retrieveChildrenOfItemsFromConfig(
			final ServiceConfigurationProvider configuration, final IFolderHandle[] folders,
			final ISynchronizationTimes[] syncTimes) throws TeamRepositoryException {
		if (configuration == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (folders == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		// Every folder in the array must be non-null. An empty array passes these checks and is
		// handed to the inner service as is.
		for (IFolderHandle folder : folders) {
			if (folder == null) 
				throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);
		
		// Runs read-only without a progress monitor, because this operation takes none.
		return (FolderEntryReport[]) runInTransaction(true, new IScmFsRunnable() {
		
			public Object run(IScmFsService internal) throws TeamRepositoryException {
				return internal.retrieveChildrenOfItemsFromConfig(configuration, folders, syncTimes);
			}
			
		}, null);
	}

    /**
     * Read-only transaction. The provider must be present and valid, and no folder handle may be
     * null. An empty array passes this check.
     */
    @Override
    public FolderEntryReport[] configurationChildEntriesMultiple(final ServiceConfigurationProvider configProvider,
                                                                 final IFolderHandle[] folderHandles,
                                                                 final ISynchronizationTimes[] syncTimes,
                                                                 IRepositoryProgressMonitorHandle monitor)
                                                                               throws TeamRepositoryException {
        if (configProvider == null || !checkValidity(configProvider)) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if (folderHandles == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        } else {
            for (IFolderHandle folder : folderHandles) {
                if (folder == null) {
                    throw new TeamRepositoryException(new IllegalArgumentException());
                }
            }
        }
        checkSyncTimes(syncTimes);
        FolderEntryReport[] finalResult = (FolderEntryReport[])runInTransaction(true, new IScmRunnable() {

            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return  internal.configurationChildEntriesMultiple(configProvider, folderHandles, syncTimes, monitorHandle);
            }

        },
        monitor);
        return finalResult;
    }

    /**
     * Read-only transaction that returns the root entries for the configuration. The provider must
     * be present and valid.
     */
    @Override
    public FolderEntryReport configurationChildEntriesForRoot(final ServiceConfigurationProvider configProvider,
                                                              final ISynchronizationTimes[] syncTimes,
                                                              IRepositoryProgressMonitorHandle monitor)
                                                                              throws TeamRepositoryException {
        if (configProvider == null || !checkValidity(configProvider)) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        checkSyncTimes(syncTimes);
        FolderEntryReport finalResult = (FolderEntryReport)runInTransaction(true, new IScmRunnable() {

            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return  internal.configurationChildEntriesForRoot(configProvider, syncTimes, monitorHandle);
            }

        },
        monitor);
        return finalResult;
    }

    /**
     * Commits several change sets in one write transaction. Each instruction must name a change
     * set, and every list it carries must be non-null and free of null entries. The workspace must
     * not be a stream, and the caller must own it or be an admin.
     */
    public WorkspaceUpdateReportResult batchCommit(final IWorkspaceHandle workspaceHandle,
                                                   final ICommitParameter[] instructions,
                                                   final WorkspaceRefreshParameter currentState,
                                                   final ISynchronizationTimes[] syncTimes,
                                                   IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // Checked before any argument check, so a call from the wrong transaction state fails
        // first.
        checkValidTransaction(5);
        if (workspaceHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        // Streams are refused here and only workspaces accept commits.
        assertNotStream(workspaceHandle, Messages.getString("ScmService.8")); //$NON-NLS-1$
        if (instructions == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        // An empty batch is rejected rather than treated as a no-op.
        if (instructions.length == 0) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        for (ICommitParameter parm : instructions){
            CommitParameter param = ((CommitParameter)parm);
            if (param.getChangeSet() == null) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
            checkInstruction(param);
        }
        checkSyncTimes(syncTimes);
        assertWorkspaceOwnershipOrAdmin(workspaceHandle);
        // Filled inside the transaction body and read later by the validator, which is why it is a
        // final set rather than a local flag.
        final Set<Boolean> runValidation = new HashSet<Boolean>(2);
        WorkspaceUpdateReportResult finalResult = (WorkspaceUpdateReportResult) runInTransaction(false, new ScmTransactionRunnable<Object>() {

            public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                final int length = instructions.length;
                IChangeSetHandle[] changeSets = new IChangeSetHandle[length];
                int changeSetIndex = 0;
                for (ICommitParameter instruction : instructions) {
                    changeSets[changeSetIndex++] = ((CommitParameter)instruction).getChangeSet();
                }
                // Passing true locks the components of these change sets for the rest of the
                // transaction before any read, so concurrent writers can't change them meanwhile.
                List<IComponentHandle> components =
                      ScmServiceInternal.lockComponentsForChangesetsBaselines(rtc, workspaceHandle, null, true, changeSets);
                checkReadAccess(rtc, workspaceHandle, components.toArray(new IComponentHandle[components.size()]));
                final WorkspaceRefreshParameter parm = initializeRefreshParameter(workspaceHandle, currentState, components, false, rtc);
                // Sync times are revalidated inside the transaction because the earlier check ran
                // without the locks held.
                validateSyncTimes(syncTimes);
                rtc.checkCancelled(monitor);
                Workspace workspace = WorkspaceUtils.retrieve(workspaceHandle, rtc);
                long timeBefore = workspace.getTime();
                // Sizing by length/0.75 keeps the maps under the default load factor, so they
                // never rehash. For example, 6 instructions give a capacity of 8. Duplicate change
                // set ids collapse to one entry, and the later instruction wins.
                Map<UUID, IChangeSetHandle> csetsByIds = new HashMap<UUID, IChangeSetHandle>((int)(length/0.75));
                Map<UUID, ICommitParameter> parametersByCsId = new HashMap<UUID, ICommitParameter>((int)(length/0.75));
                for (ICommitParameter p : instructions) {
                    CommitParameter current = (CommitParameter) p;
                    IChangeSetHandle cs = current.getChangeSet();
                    csetsByIds.put(cs.getItemId(), cs);
                    parametersByCsId.put(cs.getItemId(), p);
                }
                // The array is sized to the instruction count, but the map holds only distinct
                // ids. If ids were duplicated, the extra trailing slots stay null.
                Map<UUID, List<ChangeSet>> byComponent = ChangeSetUtils.organizeChangeSetHandles(csetsByIds.values().toArray(new IChangeSetHandle[length]), rtc);
                List<VersionablePermissionDeniedException> pdes = new ArrayList<VersionablePermissionDeniedException>(1);
                // Write access is checked for every component before any commit runs. Each denial
                // is collected instead of thrown, so the caller sees every inaccessible item at
                // once and nothing is written if any check fails.
                for (IComponentHandle ch : components) {
                    // Assumes every locked component has an entry here. A component without one
                    // would make the loop below throw NullPointerException.
                    List<ChangeSet> changeSetsForComponent = byComponent.get(ch.getItemId());
                    // Keyed by item id, so an item that is both saved and deleted, or named by two
                    // change sets, is checked only once.
                    Map<UUID, IVersionableHandle> versionables = new HashMap<UUID, IVersionableHandle>();
                    for (ChangeSet cs : changeSetsForComponent) {
                        ICommitParameter icp = parametersByCsId.get(cs.getItemId());
                        CommitParameter cp = ((CommitParameter)icp);
                        for (IVersionable item : cp.getItemsToSaveVersionables()) {
                            IVersionable v = (IVersionable) item;
                            versionables.put(v.getItemId(), (IVersionableHandle) v.getItemHandle());
                        }
                        for (Object item : cp.getItemsToDelete()) {
                            IVersionableHandle v = (IVersionableHandle) item;
                            versionables.put(v.getItemId(), v);
                        }
                        for (Object item : cp.getFoldersToDeleteSubtree()) {
                            IVersionableHandle v = (IVersionableHandle) item;
                            versionables.put(v.getItemId(), v);
                        }
                    }
                    try {
                        rtc.validateWriteAccess(ch, versionables.values().toArray(new IVersionableHandle[versionables.size()]));
                    } catch (VersionablePermissionDeniedException e) {
                        pdes.add(e);
                    }
                }
                // A single denial is rethrown as is, with its detail attached. Several denials are
                // wrapped in one exception tied to the repository root, so the caller gets one
                // error listing all of them.
                if (pdes.size() == 1) {
                    VersionablePermissionDeniedException e = pdes.get(0);
                    UUID repoId = e.getRepoId();
                    generateAml(rtc, workspace, parametersByCsId, byComponent, e, repoId);
                    throw e;
                } else if (!pdes.isEmpty()) {
                    VersionablePermissionDeniedException e = VersionablePermissionDeniedException.exceptionFor(
                            NLS.bind(Messages.getString("ScmService.3"), rtc.getLoggedInContributor().getName()), //$NON-NLS-1$
                                     getRepositoryItemServiceForScm().getRepositoryRoot().getItemId(), null, pdes, false);
                    UUID repoId = e.getRepoId();
                    generateAml(rtc, workspace, parametersByCsId, byComponent, e, repoId);
                    throw e;
                }
                // One CommitOperation runs per component, with only that component's instructions.
                // The per-component reports are then merged into one.
                List<UpdateReport> reports = new ArrayList<UpdateReport>(byComponent.size());
                for (List<ChangeSet> perComponent : byComponent.values()) {
                    ICommitParameter[] subset = new ICommitParameter[perComponent.size()];
                    for (int i = 0; i < perComponent.size(); i++) {
                        subset[i] = parametersByCsId.get(perComponent.get(i).getItemId());
                    }
                    CommitOperation op = new CommitOperation(workspaceHandle, subset, rtc);
                    CommitOperation.Result commitResult = op.run(monitor);
                    // Records whether any commit asked for full history validation. Because the
                    // set holds Booleans, it can only ever contain true, false, or both.
                    runValidation.add(commitResult.validateAllHistory());
                    reports.add(commitResult.getReport());
                }
                final WorkspaceUpdateReportResult result = ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();
                UpdateReport mergeUpdates = UpdateReportUtil.mergeUpdates(reports);
                // The merged report takes the workspace time read before any commit, so the "state
                // before" reflects the workspace prior to the whole batch.
                mergeUpdates.setStateBefore(timeBefore);
                result.setReport(mergeUpdates);
                result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));
                return getUpdateReportAfterSave(result, workspaceHandle, false);
            }

            // Builds the readable detail for a denial: one bold component link and one bullet list
            // per component. The result is serialized into the exception's data before the
            // exception is thrown.
            private void generateAml(ScmTransactionContext rtc, Workspace workspace, Map<UUID, ICommitParameter> parametersByCsId,
                                     Map<UUID, List<ChangeSet>> byComponent, VersionablePermissionDeniedException e, UUID repoId) throws TeamRepositoryException {
                Document doc = UnifiedProcessDescriptionUtil.createXmlDoc();
                Element desc = AdvisorDetailConstants.makeDescAndAppend(doc);
                Text message = doc.createTextNode(e.getMessage());
                desc.appendChild(message);
                // Create the component links for each component containing inaccessible Versionables
                for (IComponentHandle ch : e.getComponents()) {
                    // Fetches each component separately just to get its display name, which means
                    // one extra read per denied component.
                    String componentName = rtc.fetchLatest(ch).getName();
                    Element compLink = AdvisorDetailConstants.makeComponentLink(doc, componentName, repoId, ch, componentName, workspace);
                    Element boldCompLink = doc.createElement("b"); //$NON-NLS-1$
                    boldCompLink.appendChild(compLink);
                    Element probPara = AdvisorDetailConstants.makeParaAndAppend(doc, desc);
                    UnifiedProcessDescriptionUtil.xmlBind(doc, probPara, Messages.getString("ScmService.39"), new Object[]{boldCompLink}); //$NON-NLS-1$

                    Element versionableList = AdvisorDetailConstants.makeList(doc, AdvisorDetailConstants.ListType.BULLETS);
                    List<ChangeSet> changeSetsForComponent = byComponent.get(ch.getItemId());

                    // Collect the ids of all inaccessible versionables for this component
                    Set<UUID> inaccessible = new HashSet<UUID>();
                    for (IVersionableHandle vh : e.getVersionables(ch)) {
                        inaccessible.add(vh.getItemId());
                    }

                    for (ChangeSet cs : changeSetsForComponent) {
                        ICommitParameter icp = parametersByCsId.get(cs.getItemId());
                        CommitParameter cp = ((CommitParameter)icp);
                        // Saved items are listed only when the exception marks them inaccessible.
                        // Deletes and subtree deletes below are listed unfiltered, and they are
                        // named by UUID because the code has no name for a handle.
                        for (IVersionable item : cp.getItemsToSaveVersionables()) {
                            IVersionable v = (IVersionable) item;
                            if (inaccessible.contains(v.getItemId())) {
                                VersionablePermissionDeniedException.createVersionableListElement(versionableList, doc,
                                     repoId, workspace, ch, (IVersionableHandle) v.getItemHandle(), v.getName());
                            }
                        }
                        for (Object item : cp.getItemsToDelete()) {
                            IVersionableHandle v = (IVersionableHandle) item;
                            VersionablePermissionDeniedException.createVersionableListElement(versionableList, doc,
                                    repoId, workspace, ch, v,
                                    NLS.bind(Messages.getString("ScmService.40"), v.getItemId().getUuidValue())); //$NON-NLS-1$
                        }
                        for (Object item : cp.getFoldersToDeleteSubtree()) {
                            IVersionableHandle v = (IVersionableHandle) item;
                            VersionablePermissionDeniedException.createVersionableListElement(versionableList, doc,
                                    repoId, workspace, ch, v,
                                    NLS.bind(Messages.getString("ScmService.41"), v.getItemId().getUuidValue())); //$NON-NLS-1$
                        }
                    }
                    desc.appendChild(versionableList);
                }
                ((VersionablePermissionDeniedExceptionData) e.getData()).setAml(UnifiedProcessDescriptionUtil.serializeDoc(doc));
            }
        },
        new ITransactionValidator(){
            // Runs after the transaction body. A full validation is done if any commit requested
            // it. Otherwise only the modified change sets are checked, and any non-empty message
            // is logged and aborts with an IllegalStateException.
            public void validate(ScmTransactionContext rtc)
                            throws TeamRepositoryException {
                if (runValidation.contains(Boolean.TRUE)) {
                    defaultValidator.validate(rtc);
                } else {
                    final IScmHistoryValidationService service = (IScmHistoryValidationService) getService(IScmHistoryValidationService.class);
                    final String v = service.validateModifiedChangesets(monitor);
                    if (v.length() != 0) {
                        IllegalStateException ise = new IllegalStateException(v.toString());
                        rtc.getLog().error(LogMessageUtil.getISEMessage(), ise);
                        throw new TeamRepositoryException(ise);
                    }
                }
            }

        }, monitor);
        return finalResult;
    }

    /**
     * Every list in the instruction must be non-null and contain no null element. Empty lists pass
     * this check.
     */
    private void checkInstruction(CommitParameter parm) throws TeamRepositoryException {
        List<IVersionable> itemsToSave = parm.getItemsToSaveVersionables();
        if (itemsToSave == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        for (IVersionable v : itemsToSave) {
            if (v == null) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
        }
        List<IVersionableHandle> itemsToDelete = parm.getItemsToDelete();
        if (itemsToDelete == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        for (IVersionableHandle v : itemsToDelete) {
            if (v == null) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
        }
        List<IVersionableHandle> itemsToRevert = parm.getItemsToRevert();
        if (itemsToRevert == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        for (IVersionableHandle v : itemsToRevert) {
            if (v == null) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
        }
        List<IFolderHandle> foldersToDeleteSubtree = parm.getFoldersToDeleteSubtree();
        if (foldersToDeleteSubtree == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        for (IFolderHandle v : foldersToDeleteSubtree) {
            if (v == null) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
        }
        List<IVersionableHandle> itemsToUndo = parm.getItemsToUndo();
        if (itemsToUndo == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        for (IVersionableHandle v : itemsToUndo) {
            if (v == null) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
        }
        List<IVersionableHandle> itemsToMerge = parm.getItemsToMarkAsMerged();
        if (itemsToMerge == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        for (IVersionableHandle v : itemsToMerge) {
            if (v == null) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
        }
        List<PredecessorInfo> infos = parm.getPredecessorInfos();
        if (infos == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        for (PredecessorInfo v : infos) {
            if (v == null) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
        }
    }

    /**
     * The three arrays are parallel. Index i moves itemsToMove[i] from sourceChangeSets[i] to
     * targetChangeSets[i]. All three must have equal length and contain no nulls, and each item
     * may appear only once.
     */
    @Override
    public WorkspaceItemListResult relocateChanges(
            final IWorkspaceHandle workspaceHandle,
            final IChangeSetHandle[] targetChangeSets,
            final IVersionableHandle[] itemsToMove,
            final IChangeSetHandle[] sourceChangeSets,
            final WorkspaceRefreshParameter currentState,
            final ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (workspaceHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if (targetChangeSets == null) {
            // Bad arrays throw a bare IllegalArgumentException, while a null workspace is wrapped
            // in TeamRepositoryException.
            throw new IllegalArgumentException();
        }
        if (itemsToMove == null) {
            throw new IllegalArgumentException();
        }
        if (sourceChangeSets == null) {
            throw new IllegalArgumentException();
        }
        if (targetChangeSets.length != sourceChangeSets.length) {
            throw new IllegalArgumentException();
        }
        int size = itemsToMove.length;
        if (size != sourceChangeSets.length) {
            throw new IllegalArgumentException();
        }
        Set<UUID> itemIds = new HashSet<UUID>();
        for (int i=0; i<size;i++) {
            IChangeSetHandle source = sourceChangeSets[i];
            IChangeSetHandle target = targetChangeSets[i];
            IVersionableHandle item = itemsToMove[i];
            if (item == null) {
                throw new IllegalArgumentException();
            }
            // HashSet.add returns false for an id already seen, so moving the same item twice is
            // rejected.
            if (!itemIds.add(item.getItemId())) {
                throw new IllegalArgumentException();
            }
            if (source == null) {
                throw new IllegalArgumentException();
            }
            if (target == null) {
                throw new IllegalArgumentException();
            }
        }
        checkSyncTimes(syncTimes);
        assertNotStream(workspaceHandle, Messages.getString("ScmService.9")); //$NON-NLS-1$
        assertWorkspaceOwnershipOrAdmin(workspaceHandle);
        Object finalResult = runInTransaction(false, new ScmRunnable() {

            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                final WorkspaceItemListResult result =  internal.relocateChanges(workspaceHandle,targetChangeSets, itemsToMove, sourceChangeSets,
                                                                                 currentState, syncTimes, monitorHandle);
                // The delegate's result is wrapped so that current state is refreshed after the
                // save, once the transaction completes.
                return new ItemListCurrentsResultAfterSave(result);
            }

        }, monitor);
        return (WorkspaceItemListResult)finalResult;
    }

	public WorkspaceItemListResult closeChangeSets(IWorkspaceHandle workspaceHandle, IChangeSetHandle[] changeSetHandles, boolean checkActive, WorkspaceRefreshParameter currentState,
			ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		checkValidTransaction(5);

		if (workspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		if (changeSetHandles == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		// check that no change set is null
		for (int i = 0; i < changeSetHandles.length; i++)
		{
			if (changeSetHandles[i] == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
		}

		checkSyncTimes(syncTimes);
		assertNotStream(workspaceHandle, Messages.getString("ScmService.10")); //$NON-NLS-1$
		assertWorkspaceOwnershipOrAdmin(workspaceHandle);

		final Set<Boolean> fullValidation = new HashSet<Boolean>();

		return (WorkspaceItemListResult) runInTransaction(false, new ScmTransactionRunnable<Object>() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
			{
				List<IComponentHandle> components = null;
				try
				{
					components = ScmServiceInternal.lockComponentsForChangeSetsAndSuspendedSetIfNecessary(rtc, workspaceHandle, true, changeSetHandles);
				}
				catch (ComponentNotInWorkspaceException e)
				{
					// see if any change set is already closed
					IChangeSet cs = ChangeSetUtils.validateChangeSetComponentsInWorkspace(workspaceHandle, changeSetHandles, rtc);
					if (cs != null)
					{
						throw ChangeSetUtils.COMPLETED_CHANGE_SET.createException(Messages.getString("CloseChangeSetsOperation.0"), cs); //$NON-NLS-1$
					}
					else
						throw e;
				}

				checkReadAccess(rtc, workspaceHandle, components.toArray(new IComponentHandle[components.size()]));

				WorkspaceRefreshParameter parm = initializeRefreshParameter(workspaceHandle, currentState, components, true, rtc);

				// do validation
				validateSyncTimes(syncTimes);

				Map<UUID, List<ChangeSet>> changeSetsMap = ChangeSetUtils.organizeChangeSetHandles(changeSetHandles, rtc);
				Iterator iter = changeSetsMap.values().iterator();
				while (iter.hasNext())
				{
					List<ChangeSet> csets = (List<ChangeSet>)iter.next();
					CloseChangeSetsOperation op = new CloseChangeSetsOperation(workspaceHandle, csets, rtc, checkActive, true, HistoricEntry.OperationKind.CLOSE_CHANGE_SET);
					rtc.checkCancelled(monitor);
					fullValidation.add(op.run(monitor));
				}

				WorkspaceItemListResult result = ScmDtoFactory.eINSTANCE.createWorkspaceItemListResult();
				result.getItems().addAll(rtc.fetchLatest(Arrays.asList(changeSetHandles)));
				result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));
				return new ItemListCurrentsResultAfterSave(result);
			}
		}, monitor);
	}

	protected void assertWorkspaceOwnershipOrAdmin(IWorkspaceHandle workspaceHandle) throws TeamRepositoryException {
		WorkspaceOwnershipProcessOverride override = new WorkspaceOwnershipProcessOverride(this, workspaceHandle, getAuthenticatedContributor());
		override.validateAndThrow();
	}

	protected void assertWorkspaceOwnership(IWorkspace workspace) throws TeamRepositoryException {
		WorkspaceOwnershipProcessOverride override = new WorkspaceOwnershipProcessOverride(this, workspace, getAuthenticatedContributor(), false);
		override.validateAndThrow();
	}

	public WorkspaceUpdateReportResult discardChangeSets(final IWorkspaceHandle workspaceHandle, final boolean preflight, final IChangeSetHandle[] changeSetHandles,
			final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		if (workspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		if (changeSetHandles == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		checkSyncTimes(syncTimes);
		assertNotStream(workspaceHandle, Messages.getString("ScmService.11")); //$NON-NLS-1$
		if (! preflight)
			assertWorkspaceOwnershipOrAdmin(workspaceHandle);

		Set discardedChangeSetIds = new HashSet();

		for (int i = 0; i < changeSetHandles.length; i++)
		{
			if (changeSetHandles[i] == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
			if (! discardedChangeSetIds.add(changeSetHandles[i].getItemId()))
			{
				throw new TeamRepositoryException(Messages.getString("ScmService.12")); //$NON-NLS-1$
			}
		}

		boolean transType = preflight;

		WorkspaceUpdateReportResult finalResult = (WorkspaceUpdateReportResult) runInTransaction(transType, new ScmRunnable()
				{
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException
			{
				WorkspaceUpdateReportResult result = internal.discardChangeSets(workspaceHandle, preflight, changeSetHandles, currentState, syncTimes, monitorHandle);
				return getUpdateReportAfterSave(result, workspaceHandle, preflight);
			}
				}, monitor);
		return finalResult;
	}

	public IChangeSet setComment(final IChangeSetHandle changeSets, final String comments, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		if (changeSets == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		if (comments == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		checkSyncTimes(syncTimes);

		IChangeSet changeSet = (IChangeSet) getRepositoryItemServiceForScm().fetchItem(changeSets, IRepositoryItemService.COMPLETE);
		ChangeSetOwnershipProcessOverride override = new ChangeSetOwnershipProcessOverride(this, Messages.getString("ScmService.13"), changeSet, getAuthenticatedContributor(), changeSet.getAuthor()); //$NON-NLS-1$

		if (changeSet.isActive()) {
			override.validateAndThrow();
		} else {
			String[] actionId = new String[] {};
			if (!getAuthenticatedContributor().sameItemId(changeSet.getAuthor())) {
				actionId = new String[] {"comment"}; //$NON-NLS-1$
			}
			assertAllPermissions(changeSet, null, "com.ibm.team.scm.server.modifyChangeset", actionId, new String[]{}, new SaveClosedChangeSetOperationData(changeSet, SaveClosedChangeSetOperationData.ChangeType.COMMENT), override); //$NON-NLS-1$
		}

		Object finalResult = runInTransaction(false, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return new ItemCurrentAfterSave(internal.setComment(changeSets, comments, syncTimes, monitorHandle));
			}
		}, monitor);
		return (IChangeSet) finalResult;
	}

	public IBaselineSet setBaselineSetName(final IBaselineSetHandle baselineSetHandle, final String name, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
	throws TeamRepositoryException
	{
		if (baselineSetHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		if (name == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		checkSyncTimes(syncTimes);

		IBaselineSet baselineSet = (IBaselineSet) getRepositoryItemServiceForScm().fetchItem(baselineSetHandle, IRepositoryItemService.COMPLETE);

		IWorkspaceHandle owner = baselineSet.getOwner();

		IWorkspace o = null;
		if (owner != null) {
			try {
				o = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(owner, IRepositoryItemService.COMPLETE);
			} catch (ItemNotFoundException e) {
			}
		}

		checkBaselineSetPermissions(baselineSet, o);

		if (o != null && o.isStream()) {
			// use process engine
			final IBaselineSet[] finalResult = new IBaselineSet[1];
			RepositoryRunnable block = new RepositoryRunnable() {
				public Object run(IProgressMonitor pm) throws TeamRepositoryException
				{
					finalResult[0] = (IBaselineSet) ScmService.this.runInTransaction(false, new IScmRunnable() {
						public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
							return new ItemCurrentAfterSave(internal.setBaselineSetName(baselineSetHandle, name, syncTimes, monitorHandle));
						}
					}, monitor);
					return null;
				}
			};
			IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
			IRepositoryItemService itemService = getRepositoryItemServiceForScm();
			IContributorHandle authenticatedContributor = getAuthenticatedContributor();


			ModifyStreamOperationData opData = new ModifyStreamOperationData(o, 8);
			opData.setAddedBaselineSetName(name);
			RunnableAdvisableOperation operation = new ServerAdvisableOperation(this, processService, itemService, (IScmQueryService) getService(IScmQueryService.class), authenticatedContributor, "com.ibm.team.scm.server.modifyStream", opData, o); //$NON-NLS-1$
			operation.setAction(new String[] { "modify/stream/snapshots" }); //$NON-NLS-1$
			operation.setBlock(block);
			operation.setProcessOverride(new WorkspaceOwnershipProcessOverride(this, o, authenticatedContributor));
			operation.processExec(false, null);
			return finalResult[0];
		}

		Object finalResult = runInTransaction(false, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return new ItemCurrentAfterSave(internal.setBaselineSetName(baselineSetHandle, name, syncTimes, monitorHandle));
			}

		}, monitor);
		return (IBaselineSet) finalResult;
	}

	private void checkBaselineSetPermissions(IBaselineSet baselineSet, IWorkspace owner) throws PermissionDeniedException, TeamRepositoryException {
		if (owner == null) {
			/* Do Admin check */
			if (!getAuthenticatedContributor().sameItemId(baselineSet.getCreator())) {
				getPermissionService().assertPermissionWithMessage("JazzAdmins", Messages.getString("ScmService.35")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else {
			WorkspaceOwnershipProcessOverride override = new WorkspaceOwnershipProcessOverride(this, owner, getAuthenticatedContributor());
			assertAllPermissions(baselineSet, null, "com.ibm.team.scm.server.modifySnapshot", new String[] {"save"}, new String[] {}, null, override); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public IBaselineSet setBaselineSetComment(final IBaselineSetHandle baselineSetHandle, final String comment, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
	throws TeamRepositoryException
	{
		if (baselineSetHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		if (comment == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		checkSyncTimes(syncTimes);

		IBaselineSet baselineSet = (IBaselineSet) getRepositoryItemServiceForScm().fetchItem(baselineSetHandle, IRepositoryItemService.COMPLETE);

		IWorkspaceHandle owner = baselineSet.getOwner();

		IWorkspace o = null;
		if (owner != null) {
			try {
				o = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(owner, IRepositoryItemService.COMPLETE);
			} catch (ItemNotFoundException e) {
			}
		}

		checkBaselineSetPermissions(baselineSet, o);

		Object finalResult = runInTransaction(false, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return new ItemCurrentAfterSave(internal.setBaselineSetComment(baselineSetHandle, comment, syncTimes, monitorHandle));
			}

		}, monitor);
		return (IBaselineSet) finalResult;
	}

	public IBaselineSet setBaselineSetCustomAttributes(final IBaselineSetHandle snapshot, final IGenericAttributes attributesToAdd, final String[] attributesToRemove,
			final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
	throws TeamRepositoryException 
	{
		if (snapshot == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("'snapshot' cannot be null.")); //$NON-NLS-1$
		}

		if (attributesToAdd == null && attributesToRemove == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("'attributesToAdd' and 'attributesToRemove' cannot both be null.")); //$NON-NLS-1$
		}

		checkSyncTimes(syncTimes);

		// ... Perform the set Custom Attributes in a transaction
		IBaselineSet result = (IBaselineSet)runInTransaction(false, new IScmRunnable() {
			public IBaselineSet run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.setBaselineSetCustomAttributes(snapshot, attributesToAdd, attributesToRemove, syncTimes, monitorHandle);
			}
		}, monitor);
		return result;
	}

	public IBaseline setBaselineCustomAttributes(final IBaselineHandle baseline, final IGenericAttributes attributesToAdd, final String[] attributesToRemove,
			final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
	throws TeamRepositoryException 
	{
		if (baseline == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("'baseline' cannot be null.")); //$NON-NLS-1$
		}

		if (attributesToAdd == null && attributesToRemove == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("'attributesToAdd' and 'attributesToRemove' cannot both be null.")); //$NON-NLS-1$
		}

		checkSyncTimes(syncTimes);

		// ... Perform the set Custom Attributes in a transaction
		IBaseline result = (IBaseline)runInTransaction(false, new IScmRunnable() {
			public IBaseline run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.setBaselineCustomAttributes(baseline, attributesToAdd, attributesToRemove, syncTimes, monitorHandle);
			}
		}, monitor);
		return result;
	}


	public IBaseline setBaselineName(final IBaselineHandle baselineHandle, final String name, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
	throws TeamRepositoryException
	{
		if (baselineHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		if (name == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		checkSyncTimes(syncTimes);

		IBaseline baseline = (IBaseline) getRepositoryItemServiceForScm().fetchItem(baselineHandle, IRepositoryItemService.COMPLETE);
		OwnershipProcessOverride override = new OwnershipProcessOverride(this, Messages.getString("ScmService.14"), baseline, getAuthenticatedContributor(), baseline.getCreator()); //$NON-NLS-1$
		assertAllPermissions(baseline, null, "com.ibm.team.scm.server.modifyBaseline", new String[] {"save"}, new String[] {}, null, override); //$NON-NLS-1$ //$NON-NLS-2$

		Object finalResult = runInTransaction(false, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return new ItemCurrentAfterSave(internal.setBaselineName(baselineHandle, name, syncTimes, monitorHandle));
			}

		}, monitor);
		return (IBaseline) finalResult;
	}

	public IBaseline setBaselineComment(final IBaselineHandle baselineHandle, final String comment, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
	throws TeamRepositoryException
	{
		if (baselineHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		if (comment == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		checkSyncTimes(syncTimes);

		IBaseline baseline = (IBaseline) getRepositoryItemServiceForScm().fetchItem(baselineHandle, IRepositoryItemService.COMPLETE);
		OwnershipProcessOverride override = new OwnershipProcessOverride(this, Messages.getString("ScmService.15"), baseline, getAuthenticatedContributor(), baseline.getCreator()); //$NON-NLS-1$
		assertAllPermissions(baseline, null, "com.ibm.team.scm.server.modifyBaseline", new String[] {"save"}, new String[] {}, null, override); //$NON-NLS-1$ //$NON-NLS-2$

		Object finalResult = runInTransaction(false, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return new ItemCurrentAfterSave(internal.setBaselineComment(baselineHandle, comment, syncTimes, monitorHandle));
			}

		}, monitor);
		return (IBaseline) finalResult;
	}

    public IComponent setComponentCustomAttributes(final IComponentHandle component,
    		final IGenericAttributes attributesToAdd,
    		final String[] attributesToRemove,
			final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
    	throws TeamRepositoryException
    {
    	if (component == null) {
    		throw new TeamRepositoryException(new IllegalArgumentException(
    				"'component' cannot be null."));
    	}
    	// At least one of the two must be given. Either may be null, or empty, on its own.
    	if (attributesToAdd == null && attributesToRemove == null) {
    		throw new TeamRepositoryException(new IllegalArgumentException(
    				"'attributesToAdd' and 'attributesToRemove' cannot both be null."));
    	}
    	checkSyncTimes(syncTimes);

    	// The first argument is false, so this runs in a writing transaction, unlike the read-only
    	// queries that pass true.
    	IComponent result = (IComponent) runInTransaction(false, new IScmRunnable() {
			public IComponent run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				return internal.setComponentCustomAttributes(component, attributesToAdd, attributesToRemove, syncTimes, monitor);
			}
		}, monitor);
    	return result;
    }

    public IChangeSetHandle[] changeSetsInWorkspace(
    		final IWorkspaceHandle workspaceHandle,
    		final IChangeSetHandle[] csHandles,
			final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	if (workspaceHandle == null) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
    	}
		checkSyncTimes(syncTimes);

    	Object result = runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				return internal.changeSetsInWorkspace(workspaceHandle, csHandles, syncTimes, monitor);
			}
		}, monitor);
    	return (IChangeSetHandle[]) result;
    }

    public IChangeSetHandle[] changeSetsInBaseline(
    		final IBaselineHandle baselineHandle,
    		final IChangeSetHandle[] csHandles,
			final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	if (baselineHandle == null) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
    	}

    	Object result = runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				return internal.changeSetsInBaseline(baselineHandle, csHandles, monitor);
			}
		}, monitor);
    	return (IChangeSetHandle[]) result;
    }

    public IChangeHistorySyncReport compareHistories(IHistoryReference localReference,
    		IHistoryReference remoteReference,
    		RemoteRepoDescriptor remoteRepoDescriptor, int flags, IComponentHandle[] excludedComponents,
			final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	if (localReference == null) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
    	}
    	// Comparing against the previous state has no meaning for a baseline set, so that
    	// combination is rejected.
    	if (remoteReference == IScmService.COMPARE_WITH_PREVIOUS_STATE && localReference instanceof IBaselineSetHandle) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
    	}
    	// history references of type workspace state or baseline set
    	// can't be combined with a remote repository descriptor
    	if (remoteRepoDescriptor != null && (remoteReference == IScmService.COMPARE_WITH_PREVIOUS_STATE || remoteReference instanceof WorkspaceComponentState ||
    			remoteReference instanceof IBaselineSetHandle)) {
    		throw new TeamRepositoryException(new IllegalArgumentException(Messages.getString("ScmReplicationService.historyRefNotSupported")));
    	}
    	if (! WorkspaceComparisonFlags.isValid(flags)) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
    	}

		// These final copies let the anonymous runnable capture the non-final parameters.
		final IHistoryReference localReference2 = localReference;
		final IHistoryReference remoteReference2 = remoteReference;
		final int flags2 = flags;
	    final RemoteRepoDescriptor remoteRepoDescriptor2 = remoteRepoDescriptor; 
	    final IComponentHandle[] excludedComponents2 = excludedComponents;

    	IChangeHistorySyncReport result = (IChangeHistorySyncReport) runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				return internal.compareHistories(localReference2, remoteReference2, remoteRepoDescriptor2, flags2, excludedComponents2, syncTimes, monitor);
			}
		}, monitor);
    	return result;
    }

    public IChangeHistorySyncReport compareWorkspaces(final IWorkspaceHandle localWorkspaceHandle,
    		final IWorkspaceHandle remoteWorkspaceHandle,
    		final RemoteRepoDescriptor remoteRepoDescriptor, final int flags, final IComponentHandle[] excludedComponents,
			final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	if (localWorkspaceHandle == null) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
    	}
    	if (remoteWorkspaceHandle == null) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
    	}
    	if (! WorkspaceComparisonFlags.isValid(flags)) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
    	}
    	checkSyncTimes(syncTimes);

        // Comparing workspaces requires the general read-access license, which is checked before
        // any transaction starts.
        assertLicense("com.ibm.team.scm.readaccess.general");
        
        IChangeHistorySyncReport finalResult = (IChangeHistorySyncReport) runInTransaction(true, new IScmRunnable<IChangeHistorySyncReport>() {
    		public IChangeHistorySyncReport run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	    	return internal.compareWorkspaces(localWorkspaceHandle, remoteWorkspaceHandle, remoteRepoDescriptor, flags, excludedComponents, syncTimes, monitor);
    	    }
		}, defaultValidator, monitor);
        
        return finalResult;
    }

    public IChangeHistorySyncReport compareBaselineSets(final IBaselineSetHandle localBaselineSetHandle,
    		final IBaselineSetHandle removeBaselineSetHandle, final IComponentHandle[] excludedComponents,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	if (localBaselineSetHandle == null) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
    	}
    	if (removeBaselineSetHandle == null) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
    	}
    	
		Object finalResult = runInTransaction(true, new IScmRunnable() {
    		public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    			// A null exclusion list becomes an empty array, so the inner comparison never
    			// receives null.
    			final IComponentHandle[] excluded = excludedComponents == null ? EMPTY_COMPONENT_ARRAY : excludedComponents;
    	    	return internal.compareBaselineSets(localBaselineSetHandle, removeBaselineSetHandle, excluded, monitor);
    	    }
			
		}, defaultValidator, monitor);
		return (IChangeHistorySyncReport) finalResult;
	}
    
    public IUpdateReport conflictReport(final IWorkspaceHandle workspaceHandle, 
			final ISynchronizationTimes[] syncTimes, 
			final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
    	if (workspaceHandle == null) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
    	}
    	checkSyncTimes(syncTimes);
        
        IUpdateReport finalResult = (IUpdateReport) runInTransaction(true, new IScmRunnable() {
    		public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	    	return internal.conflictReport(workspaceHandle, syncTimes, monitor);
    	    }
		}, monitor);
        
        return finalResult;
    }
    
    public WorkspaceUpdateReportResult acceptCombined(final IWorkspaceHandle workspaceHandle, int flags,
    		final IWorkspaceHandle remoteWorkspaceHandle, final RemoteRepoDescriptor remoteDescriptor,
    		final IBaselineHandle[] baselineHandles, final IChangeSetHandle[] incomingChangeSetHandles,
    		WorkspaceRefreshParameter currentState,
			final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitorHandle monitor)
    throws TeamRepositoryException
    {
		// Bit 1 of flags marks a preflight run, which also adds bit 2 to the transaction type
		// checked below. Example: flags 1 gives transactionType 1 | 2 = 3, and flags 0 leaves it
		// at 1.
		boolean preflight = (flags & 1) != 0;
    	int transactionType = 1;
    	if (preflight)
    		transactionType |= 2;
    	checkValidTransaction(transactionType);

        if (workspaceHandle == null) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if (remoteWorkspaceHandle == null) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if (baselineHandles == null) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if (incomingChangeSetHandles == null) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if (! AcceptFlags.isValid(flags)) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
        }
		checkSyncTimes(syncTimes);

        assertNotStream(workspaceHandle, Messages.getString("ScmService.16")); //$NON-NLS-1$

        // A preflight only reports, so it does not require workspace ownership. A real accept
        // does.
        if (!preflight)
        	assertWorkspaceOwnershipOrAdmin(workspaceHandle);

		// This rejects a null element or a change set listed twice, because each item id may
		// appear only once. Two handles to the same change set fail with ScmService.17.
		Set<UUID> incomingChangeSetIds = new HashSet<UUID>();
		for (int i = 0; i < incomingChangeSetHandles.length; i++) {
			if (incomingChangeSetHandles[i] == null)
	    		throw new TeamRepositoryException(new IllegalArgumentException());
			if (! incomingChangeSetIds.add(incomingChangeSetHandles[i].getItemId())) {
				throw new TeamRepositoryException(Messages.getString("ScmService.17")); //$NON-NLS-1$
			}
		}

		final int flags2 = flags;
    	final boolean transType = preflight;

    	LiveDataCollection supplements = null;

    	// Replication is negotiated only for a remote descriptor that checkDescriptor accepts.
    	// Otherwise supplements stays null and the accept runs on local data.
    	if (remoteDescriptor != null) {
    		if (checkDescriptor(remoteDescriptor)) {
    			AcceptCombinedOperationDescriptor op = ScmDtoFactory.eINSTANCE.createAcceptCombinedOperationDescriptor();
    			op.setWorkspace(remoteWorkspaceHandle);
    			op.getChangeSets().addAll(Arrays.asList(incomingChangeSetHandles));
    			op.getBaselines().addAll(Arrays.asList(baselineHandles));
    			supplements = ReplicationUtil.negotiateReplication(remoteDescriptor, op, this, monitor);
    		}
    	}

    	// A preflight runs in a read-only transaction. The supplements from replication
    	// negotiation, which are null when there is no remote descriptor, are handed to the
    	// transaction.
    	WorkspaceUpdateReportResult finalResult = (WorkspaceUpdateReportResult) runInTransaction(transType, new ScmRunnable() {
    		public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    			// The caller's currentState is not passed on. The inner accept always receives
    			// null here.
    			WorkspaceUpdateReportResult result = internal.acceptCombined(workspaceHandle, flags2, remoteWorkspaceHandle, remoteDescriptor, baselineHandles, incomingChangeSetHandles, null, syncTimes, monitor);
    			return getUpdateReportAfterSave(result, workspaceHandle, transType);
    	    }
		}, supplements, defaultValidator, monitor);
        
        // If not preflight, the subcomponent conflicts are resolved after the operation has been committed.
        if (!preflight) {        	
            resolveSubcomponentConflicts(workspaceHandle, finalResult, monitor);                
        }
        
        return finalResult;
    }

    public WorkspaceUpdateReportResult accept(
    		final IWorkspaceHandle workspaceHandle,
    		final int flags,
    		final IChangeSetHandle[] incoming,
    		final RemoteRepoDescriptor remoteRepoDescriptor,
    		WorkspaceRefreshParameter currentState,
			final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
	{
		// An accept always checks transaction type 1, even for a preflight. This differs from
		// acceptCombined, which adds bit 2 for a preflight.
		int transactionType = 1;
    	checkValidTransaction(transactionType);

        if (workspaceHandle == null) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if (incoming == null) {
        	throw new TeamRepositoryException(new IllegalArgumentException());
        }

        if (! AcceptFlags.isValid(flags)) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
        }
		checkSyncTimes(syncTimes);

		assertNotStream(workspaceHandle, Messages.getString("ScmService.18")); //$NON-NLS-1$
        
		// Only the workspace owner (or an admin) can accept into a workspace
        assertWorkspaceOwnershipOrAdmin(workspaceHandle);

		Set incomingChangeSetIds = new HashSet();
		for (int i = 0; i < incoming.length; i++) {
			if (incoming[i] == null)
	    		throw new TeamRepositoryException(new IllegalArgumentException());
			// Each change set item id may appear only once, and a duplicate fails with
			// ScmService.19.
			if (! incomingChangeSetIds.add(incoming[i].getItemId())) {
				throw new TeamRepositoryException(Messages.getString("ScmService.19")); //$NON-NLS-1$
			}
		}

		LiveDataCollection supplements = null;
    	// Every non-null remote descriptor negotiates replication. There is no checkDescriptor
    	// filter here, unlike in acceptCombined.
    	if (remoteRepoDescriptor != null) {
    		AcceptOperationDescriptor op = ScmDtoFactory.eINSTANCE.createAcceptOperationDescriptor();
    		op.getChangeSets().addAll(Arrays.asList(incoming));
    		supplements = ReplicationUtil.negotiateReplication(remoteRepoDescriptor, op, this, monitor);
    	}
    	
        // Preflight is derived only after replication negotiation, so negotiation still runs for a
        // preflight accept.
        final boolean preflight = (flags & 1) != 0;
    	final boolean transType = preflight;
    	final int flags2 = flags;
    	Object finalResult = runInTransaction(transType, new ScmRunnable() {
    		public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    			WorkspaceUpdateReportResult result = internal.accept(workspaceHandle, flags2, incoming, remoteRepoDescriptor, currentState, syncTimes, monitor);
	   			return getUpdateReportAfterSave(result, workspaceHandle, preflight);
    	    }
		}, supplements, defaultValidator, monitor);
        
        return (WorkspaceUpdateReportResult) finalResult;
	}

    // Returns the active change sets of the given workspace.
    public IChangeSetHandle[] activeChangeSets(final IWorkspaceHandle workspaceHandle,
			final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitorHandle monitor)
	throws TeamRepositoryException {
    	if (workspaceHandle == null) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
    	}
		checkSyncTimes(syncTimes);

    	Object finalResult = runInTransaction(true, new IScmRunnable() {
    		public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	    	return internal.activeChangeSets(workspaceHandle, syncTimes, monitor);
    	    }
		}, monitor);
		return (IChangeSetHandle[]) finalResult;
	}

    // Returns the active change sets of the given workspace, grouped by component.
    public ComponentChangeSetsPair[] activeChangeSetsByComponent(final IWorkspaceHandle workspaceHandle,
			final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitorHandle monitor)
	throws TeamRepositoryException {
    	if (workspaceHandle == null) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
    	}
		checkSyncTimes(syncTimes);

    	Object finalResult = runInTransaction(true, new IScmRunnable() {
    		public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	    	return internal.activeChangeSetsByComponent(workspaceHandle, syncTimes, monitor);
    	    }
		}, monitor);
		return (ComponentChangeSetsPair[]) finalResult;
	}

    /**
	 * Delivers by calling {@link #deliverCombined2} with no flags set.
	 * 
	 * @param sourceWorkspaceHandle The source workspace
	 * @param remoteDescriptorForSource Remote repository info
	 * @param targetWorkspaceHandle Target workspace for delivery
	 * @param baseline The baselines to deliver
	 * @param outgoingChangeSets The changesets to deliver
	 * @param currentState The current state
	 * @param targetState The target/destination state
	 * @param syncTimes Synchronization time objects
	 * @param monitor A progress monitor for tracking progress
	 * @return the delivery response
	 * @throws TeamRepositoryException
	 */
    public IObjectsResponse deliverCombined(final IWorkspaceHandle sourceWorkspaceHandle,
    		final RemoteRepoDescriptor remoteDescriptorForSource,
    		final IWorkspaceHandle targetWorkspaceHandle,
    		final IBaselineHandle[] baseline,
    		final IChangeSetHandle[] outgoingChangeSets,
    		final WorkspaceRefreshParameter currentState,
			final WorkspaceRefreshParameter targetState,
			final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitorHandle monitor)
    throws TeamRepositoryException
    {
    	// Flags of 0 means not a preflight, so this always performs a real delivery.
    	return deliverCombined2(sourceWorkspaceHandle, 0, remoteDescriptorForSource, targetWorkspaceHandle, baseline, outgoingChangeSets, currentState, targetState, syncTimes, monitor);
    }

    /**
	 * Delivers the given baselines and change sets from the source workspace
	 * into the target workspace or stream.
	 */
    public IObjectsResponse deliverCombined2(final IWorkspaceHandle sourceWorkspaceHandle,
    		final int flags,
    		final RemoteRepoDescriptor remoteDescriptorForSource,
    		final IWorkspaceHandle targetWorkspaceHandle,
    		final IBaselineHandle[] baselineHandles,
    		final IChangeSetHandle[] outgoingChangeSetHandles,
    		final WorkspaceRefreshParameter currentState,
			final WorkspaceRefreshParameter targetState,
			final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitorHandle monitor)
    throws TeamRepositoryException
    {
        if (targetWorkspaceHandle == null) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if (baselineHandles == null) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if (outgoingChangeSetHandles == null) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
        }
        for (int i = 0; i < outgoingChangeSetHandles.length; i++) {
        	if (outgoingChangeSetHandles[i] == null) {
        		throw new TeamRepositoryException(new IllegalArgumentException());
            }
        }

        // Only bit 1 decides preflight, the same test as (flags & 1) != 0 in accept. Any other
        // bits still reach the inner call through flags unchanged.
        final boolean preflight = ((flags & 1) == 1);

		// A preflight delivery runs in a read-only transaction, and a real delivery runs in a
		// writing one.
		final boolean transType = preflight;

	    LiveDataCollection supplements = null;

	    if (remoteDescriptorForSource != null) {
	    	if (checkDescriptor(remoteDescriptorForSource)) {
	    		DeliverCombinedOperationDescriptor deliver = ScmDtoFactory.eINSTANCE.createDeliverCombinedOperationDescriptor();
	    		deliver.setWorkspace(sourceWorkspaceHandle);
	    		deliver.getBaselines().addAll(Arrays.asList(baselineHandles));
	    		deliver.getChangeSets().addAll(Arrays.asList(outgoingChangeSetHandles));
	    		supplements = ReplicationUtil.negotiateReplication(remoteDescriptorForSource, deliver, this, monitor);
	    	}
	    }

		// Only when the source comes from a remote repository is it looked up in the replicated
		// supplements, which exist only after negotiation above.
		if (sourceWorkspaceHandle != null && remoteDescriptorForSource != null) {
			findWorkspaceInSupplements(sourceWorkspaceHandle, supplements);
		}

	    checkSyncTimes(syncTimes);

	    // A local source must belong to the caller or the caller must be an admin. A remote source
	    // skips this check, so its ownership is not checked here.
	    if (sourceWorkspaceHandle != null && remoteDescriptorForSource == null) {
	    	assertWorkspaceOwnershipOrAdmin(sourceWorkspaceHandle);
	    }

	    IRepositoryItemService itemSvc = getRepositoryItemServiceForScm();

	    final IWorkspace targetWorkspace = (IWorkspace) itemSvc.fetchItem(targetWorkspaceHandle, IRepositoryItemService.COMPLETE);

	    // The stream-lock check applies only to a real delivery, so a preflight can still report
	    // against a locked stream.
	    if (!preflight)
	    	assertStreamNotLocked(targetWorkspace);

		// Delivering into a stream needs no ownership, but delivering into a plain workspace needs
		// the caller to own that target.
		if (!targetWorkspace.isStream())
			assertWorkspaceOwnership(targetWorkspace);

		return (IObjectsResponse) runInTransaction(transType, new ScmRunnable() {
			public Object run(IScmService impl, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				// The state parameters are passed to the inner call as null, so currentState and
				// targetState given by the caller have no effect here.
				IObjectsResponse resp = impl.deliverCombined2(sourceWorkspaceHandle, flags, remoteDescriptorForSource, targetWorkspaceHandle, baselineHandles, outgoingChangeSetHandles, null, null, syncTimes, monitor);
				return getDeliveryResultAfterSave(resp, sourceWorkspaceHandle, targetWorkspace, preflight);
			}
		}, supplements, defaultValidator, monitor);
	}

    private void assertStreamNotLocked(IWorkspaceHandle streamHandle) throws TeamRepositoryException {
        IWorkspace stream = (IWorkspace)getRepositoryItemServiceForScm().fetchItem(streamHandle, IRepositoryItemService.COMPLETE);
        assertStreamNotLocked(stream);
    }

    private void assertStreamNotLocked(IWorkspace stream) throws StreamLockedException {
        // A locked stream blocks everyone except the contributor whose item ID matches the
        // recorded lock owner. The lock owner may still proceed.
        if (stream.isLocked() && !getAuthenticatedContributor().getItemId().getUuidValue().equals(stream.getLockOwnerItemID())) {
            String message = NLS.bind(Messages.getString("ScmService.streamLocked"), new Object[]{stream.getName(), stream.getLockOwnerName()}); //$NON-NLS-1$
            throw new StreamLockedException(message);
        }
    }

    /**
     * The stream is fetched once and reused for both the stream and the component lock checks.
     */
    private void assertStreamAndComponentNotLocked(IWorkspaceHandle streamHandle, IComponentHandle componentHandle) throws TeamRepositoryException {
        IWorkspace stream = (IWorkspace)getRepositoryItemServiceForScm().fetchItem(streamHandle, IRepositoryItemService.COMPLETE);
        assertStreamNotLocked(stream);
        assertComponentsNotLocked(stream, Collections.singletonList(componentHandle));
    }

    /**
     * The stream is checked first, so a locked stream is reported even if components are also
     * locked.
     */
    private void assertStreamAndComponentsNotLocked(IWorkspace stream, Collection<UUID> components) throws TeamRepositoryException {
        assertStreamNotLocked(stream);
        List<IComponentHandle> handles = new ArrayList<IComponentHandle>();
        for (UUID uuid : components) {
            // Only the item IDs are known here, so bare handles with no state ID are built. The
            // lock lookup matches them by item ID.
            handles.add((IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(uuid, null));
        }
        assertComponentsNotLocked(stream, handles);
    }

    private void assertComponentsNotLocked(IWorkspace stream, Collection<IComponentHandle> componentHandles) throws TeamRepositoryException {
        // Component locks are held only on streams, so a plain workspace always passes this check.
        if (!stream.isStream()) { return; }
        Map<IComponentHandle, ComponentLockData.ILockOwner> locked = new HashMap<IComponentHandle, ComponentLockData.ILockOwner>();
        for (IComponentHandle componentHandle : componentHandles) {
            ComponentLockData.ILockOwner lockedBy = ComponentLockData.getLockedBy(stream, componentHandle);
            // A lock held by the caller does not block the caller. Only components locked by
            // someone else are collected.
            if (lockedBy != null && !lockedBy.isLockedBy(getAuthenticatedContributor())) {
                locked.put(componentHandle, lockedBy);
            }
        }
        // With exactly one blocking component, the message names it, which costs an extra fetch of
        // the component. With several, the message gives only the count and the stream, so no
        // components are fetched.
        if (locked.size() == 1) {
            Map.Entry<IComponentHandle, ComponentLockData.ILockOwner> entry = locked.entrySet().iterator().next();
            IComponentHandle componentHandle = entry.getKey();
            IComponent component = (IComponent)getRepositoryItemServiceForScm().fetchItem(componentHandle, IRepositoryItemService.COMPLETE);
            String message = NLS.bind(Messages.getString("ScmService.46"), new Object[]{component.getName(), stream.getName(), entry.getValue().getName()}); //$NON-NLS-1$
            throw new StreamLockedException(message);
        } else if (locked.size() > 1) {
            String message = NLS.bind(Messages.getString("ScmService.47"), new Object[]{locked.size(), stream.getName()}); //$NON-NLS-1$
            throw new StreamLockedException(message);
        }
    }

    /**
     * This static variant does the same check inside an existing transaction context. It takes the
     * caller and the component from that context instead of the service. Keep its rules in step
     * with the instance version above.
     */
    protected static void assertComponentsNotLocked(ScmTransactionContext rtc, IWorkspace stream, List<IComponentHandle> components) throws TeamRepositoryException {
        if (!stream.isStream()) { return; }
        Map<IComponentHandle, ComponentLockData.ILockOwner> locked = new HashMap<IComponentHandle, ComponentLockData.ILockOwner>();
        for (IComponentHandle componentHandle : components) {
            ComponentLockData.ILockOwner lockedBy = ComponentLockData.getLockedBy(stream, componentHandle);
            if (lockedBy != null && !lockedBy.isLockedBy(rtc.getLoggedInContributor())) {
                locked.put(componentHandle, lockedBy);
            }
        }
        if (locked.size() == 1) {
            Map.Entry<IComponentHandle, ComponentLockData.ILockOwner> entry = locked.entrySet().iterator().next();
            IComponentHandle componentHandle = entry.getKey();
            IComponent component = rtc.fetchLatest(componentHandle);
            String message = NLS.bind(Messages.getString("ScmService.46"), new Object[]{component.getName(), stream.getName(), entry.getValue().getName()}); //$NON-NLS-1$
            throw new StreamLockedException(message);
        } else if (locked.size() > 1) {
            String message = NLS.bind(Messages.getString("ScmService.47"), new Object[]{locked.size(), stream.getName()}); //$NON-NLS-1$
            throw new StreamLockedException(message);
        }
    }


    @SuppressWarnings("unchecked")
	public WorkspaceItemListResult createBaseline(
            final IWorkspaceHandle stream, final IComponentHandle component, final String name,
            final String  comment, final WorkspaceRefreshParameter currentState,
            final ISynchronizationTimes[] syncTime,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (stream == null) throw new TeamRepositoryException(new IllegalArgumentException());
        if (component == null) throw new TeamRepositoryException(new IllegalArgumentException());
        // Sync times are validated before the permission checks.
        checkSyncTimes(syncTime);
        WorkspaceOwnershipProcessOverride override =
            new WorkspaceOwnershipProcessOverride(this, stream, getAuthenticatedContributor());
        // Permission is checked before the lock checks. A caller who lacks permission gets a
        // permission failure even on a locked stream.
        assertAllPermissions(stream, null, "com.ibm.team.scm.server.modifyStream", new String[]{"modify/stream/components"}, new String[0], null, override); //$NON-NLS-1$ //$NON-NLS-2$
        // The lock checks run outside the transaction, before any write begins.
        assertStreamAndComponentNotLocked(stream, component);
        // Passing false starts a writable transaction. The internal result is wrapped so that
        // current item states are captured after the save.
        Object finalResult = runInTransaction(false,
                new ScmRunnable() {
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
                            throws TeamRepositoryException {
                        WorkspaceItemListResult result =
                            internal.createBaseline(stream, component, name, comment, currentState, syncTime, monitor);
                        // The wrapper is returned instead of the raw result so that the
                        // transaction runner can fill in item states after saving. The cast below
                        // relies on that unwrapping.
                        return new ItemListCurrentsResultAfterSave(result);
                    }
                },
                monitor
        );
        return (WorkspaceItemListResult)finalResult;
    }


    @SuppressWarnings("unchecked")
	public WorkspaceItemListResult createMultipleBaselines(
            final IWorkspaceHandle stream, final IComponentHandle[] components,
            final String baselineName, final String baselineComment,
            final WorkspaceRefreshParameter currentState,
            final ISynchronizationTimes[] syncTime,
            final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (stream == null) throw new TeamRepositoryException(new IllegalArgumentException());
        if (components == null) throw new TeamRepositoryException(new IllegalArgumentException());
        // Check valid components
        for (int i=0; i<components.length; i++) {
            if (components[i] == null) throw new TeamRepositoryException(new IllegalArgumentException());
        }
        checkSyncTimes(syncTime);
        WorkspaceOwnershipProcessOverride override =
            new WorkspaceOwnershipProcessOverride(this, stream, getAuthenticatedContributor());
        assertAllPermissions(stream, null, "com.ibm.team.scm.server.modifyStream", new String[]{"modify/stream/components"}, new String[0], null, override); //$NON-NLS-1$ //$NON-NLS-2$
        // The stream is fetched once, then used for both the stream and the component lock checks.
        IWorkspace streamItem = (IWorkspace)getRepositoryItemServiceForScm().fetchItem(stream, IRepositoryItemService.COMPLETE);
        assertStreamNotLocked(streamItem);
        assertComponentsNotLocked(streamItem, Arrays.asList(components));
        Object finalResult = runInTransaction(false,
                new ScmRunnable() {
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
                            throws TeamRepositoryException {
                        WorkspaceItemListResult result =
                            internal.createMultipleBaselines(stream, components, baselineName, baselineComment, currentState, syncTime, monitor);
                        return new ItemListCurrentsResultAfterSave(result);
                    }
                },
                monitor
        );
        return (WorkspaceItemListResult)finalResult;
    }


    public WorkspaceItemListResult createBaselineSet2(final IWorkspaceHandle stream,
            final IComponentHandle[] excludedComponents, final String name,
            final String comment, final int flags, final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTime,
            final IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
        if (stream == null) throw new TeamRepositoryException(new IllegalArgumentException());
        if (excludedComponents == null) throw new TeamRepositoryException(new IllegalArgumentException());
        if (name == null) throw new TeamRepositoryException(new IllegalArgumentException());
        if (comment == null) throw new TeamRepositoryException(new IllegalArgumentException());
        // An empty exclusion array is valid and means no components are excluded. Null entries are
        // rejected.
        for (int i=0; i<excludedComponents.length; i++) {
            if (excludedComponents[i] == null) throw new TeamRepositoryException(new IllegalArgumentException());
        }
        BaselineSetFlags.isValid(flags);
        checkSyncTimes(syncTime);
        // This check applies only to the stream lock. Component locks are not checked on this
        // path, unlike the baseline methods.
        assertStreamNotLocked(stream);

        // A one-element array lets the anonymous block hand its result back. If process execution
        // never runs the block, this method returns null.
        final WorkspaceItemListResult[] finalResult = new WorkspaceItemListResult[1];
        RepositoryRunnable block = new RepositoryRunnable() {
            @Override
            public Object run(IProgressMonitor ignored) throws TeamRepositoryException {
                // The transaction runs inside the process block, so it commits only if the
                // governed operation lets the block run. The result is written into the
                // one-element array because the block's own return value is discarded.
                finalResult[0] = (WorkspaceItemListResult)runInTransaction(false,
                        new IScmRunnable() {
                            @Override
                            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
                                    throws TeamRepositoryException {
                                WorkspaceItemListResult result =
                                    internal.createBaselineSet2(stream, excludedComponents, name, comment, flags, currentState, syncTime, monitor);
                                return new ItemListCurrentsResultAfterSave(result);
                            }
                        },
                        repoMonitor
                );
                return null;
            }
        };
        // Run the operation using the processes server so that the 
        // creation of the baseline set can be governed by the owning 
        // process administrator.
        IProcessServerService psvc = (IProcessServerService)getService(IProcessServerService.class);
        IRepositoryItemService  itemService = getRepositoryItemServiceForScm();
        IContributorHandle contributor = getAuthenticatedContributor();
        IWorkspace targetWorkspace = (IWorkspace)itemService.fetchItem(stream, IRepositoryItemService.COMPLETE);
        ModifyStreamOperationData opData = null;
        if (targetWorkspace.isStream()) {
            // The stream-modification data is built only when the target is a stream, so for a
            // plain workspace the operation runs with null data. The baseline set name is recorded
            // so that process advisors can see which snapshot is being added.
            opData = new ModifyStreamOperationData(targetWorkspace, 8);
            opData.setAddedBaselineSetName(name);
        }
        RunnableAdvisableOperation oper = new ServerAdvisableOperation(this, psvc, itemService, (IScmQueryService) getService(IScmQueryService.class), 
            contributor, "com.ibm.team.scm.server.modifyStream", opData, targetWorkspace); //$NON-NLS-1$
        oper.setAction(new String[]{"modify/stream/snapshots"}); //$NON-NLS-1$
       	oper.setBlock(block);
        // This override, scoped to the fetched workspace and the caller, is also applied to the
        // permission checks in the baseline methods.
        oper.setProcessOverride(new WorkspaceOwnershipProcessOverride(this, targetWorkspace, contributor));
        // Permission and advisor checks happen here, before the block runs. A rejection stops the
        // work before any transaction is started.
        oper.processExec(false, null);
        return finalResult[0];
    }


    public WorkspaceItemListResult createBaselineSet(final IWorkspaceHandle stream,
            final IComponentHandle[] excludedComponents, final String name,
            final String comment, final boolean createNewBaselines, final WorkspaceRefreshParameter currentState,
            final ISynchronizationTimes[] syncTime,
            final IRepositoryProgressMonitorHandle repoMonitor)
    throws TeamRepositoryException
    {
        // True maps to flag value 1 and false maps to 0, so the old boolean API goes through the
        // flag-based method.
        return createBaselineSet2(stream, excludedComponents, name, comment,
                createNewBaselines ? 1 : 0,
                        currentState, syncTime, repoMonitor);
    }


    @SuppressWarnings("unchecked")
	public IFolderHandle configurationRootFolderHandle(
            final ServiceConfigurationProvider configProvider,
            final ISynchronizationTimes[] syncTimes,
            final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // The provider must be non-null and must also pass the validity check before any
        // transaction opens.
        if ((configProvider == null) || !checkValidity(configProvider))
            throw new TeamRepositoryException(new IllegalArgumentException());
        checkSyncTimes(syncTimes);
        // Passing true runs the query in a read-only transaction.
        Object finalResult = runInTransaction(true,
                new IScmRunnable() {
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
                            throws TeamRepositoryException {
                        return internal.configurationRootFolderHandle(configProvider, syncTimes, monitor);
                    }
                },
                monitor
        );
        return (IFolderHandle)finalResult;
    }


    @SuppressWarnings("unchecked")
	public IAncestorReport[] configurationLocateAncestors(
            final ServiceConfigurationProvider configProvider,
            final IVersionableHandle[] items,
            final ISynchronizationTimes[] syncTimes,
            final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if ((configProvider == null) || !checkValidity(configProvider))
            throw new TeamRepositoryException(new IllegalArgumentException());
        if (items == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // Check valid items
        for (int i=0; i<items.length; i++) {
            if (items[i] == null) throw new TeamRepositoryException(new IllegalArgumentException());
        }
        checkSyncTimes(syncTimes);
        Object finalResult = runInTransaction(true,
                new IScmRunnable() {
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
                            throws TeamRepositoryException {
                        IAncestorReport[] result =
                            internal.configurationLocateAncestors(configProvider, items, syncTimes, monitor);
                        return result;
                    }
                },
                monitor
        );
        return (IAncestorReport[])finalResult;
    }
    

	@SuppressWarnings("unchecked")
	public IAncestorReport[] configurationFindByName(
            final ServiceConfigurationProvider configProvider,
            final String exactName,
            final ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (configProvider == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // Both a null name and an empty name are rejected, because only exact, non-empty matches
        // are searched.
        if ((exactName == null) || exactName.equals(""))
            throw new TeamRepositoryException(new IllegalArgumentException());
        checkSyncTimes(syncTimes);
        Object finalResult = runInTransaction(true,
                new IScmRunnable() {
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                        return internal.configurationFindByName(configProvider, exactName, syncTimes, monitor);
                    }
                },
                monitor);
        return (IAncestorReport[]) finalResult;
    }


	@SuppressWarnings("unchecked")
	public IComponentizedAncestorList[] workspaceFindVersionablesByName(
            final IWorkspaceHandle workspace, final String exactName, final ISynchronizationTimes[] syncTimes,
            final IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        if (workspace == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        if ((exactName == null) || exactName.equals(""))
            throw new TeamRepositoryException(new IllegalArgumentException());
        checkSyncTimes(syncTimes);
        Object finalResult = runInTransaction(true,
                new IScmRunnable() {
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
                            throws TeamRepositoryException {
                        return internal.workspaceFindVersionablesByName(workspace, exactName, syncTimes, monitor);
                    }
                },
                monitor);
        return (IComponentizedAncestorList[]) finalResult;
    }


	@SuppressWarnings("unchecked")
	public ISiloedVersionablePath[] searchWorkspaceForFileByNamePattern(
			final IWorkspaceHandle workspace, final IComponentHandle[] componentList,
			final String namePattern, final boolean caseSensitive,
			final int maxResult, final ISynchronizationTimes[] syncTimes,
            final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (workspace == null)
			throw new TeamRepositoryException(new IllegalArgumentException("Workspace cannot be null"));
		// This check rejects both a null pattern and an empty one.
		if (StringUtils.isEmpty(namePattern))
			throw new TeamRepositoryException(new IllegalArgumentException("namePattern cannot be null"));
		// The result cap must be from 1 to 2048 inclusive. For example, 0 or 2049 is rejected
		// before the search runs.
		if (maxResult < 1 || maxResult > 2048)
			throw new TeamRepositoryException(new IllegalArgumentException("maxResult must be an integer between 1 and 2048"));
        checkSyncTimes(syncTimes);
        Object finalResult = runInTransaction(true,
                new IScmRunnable() {
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
                            throws TeamRepositoryException {
                        return internal.searchWorkspaceForFileByNamePattern(workspace, componentList, namePattern, caseSensitive, maxResult, syncTimes, monitor);
                    }
                },
                monitor);
        return (ISiloedVersionablePath[]) finalResult;
	}
	
	
    @SuppressWarnings("unchecked")
	public IVersionableHandle configurationResolvePath(
            final ServiceConfigurationProvider configProvider,
            final IFolderHandle folder,
            final String[] pathToResolve,
            final ISynchronizationTimes[] syncTimes,
            final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if ((configProvider == null) || !checkValidity(configProvider))
            throw new TeamRepositoryException(new IllegalArgumentException());
        if (folder == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        if (pathToResolve == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        for (int i=0; i<pathToResolve.length; i++) {
            String segment = pathToResolve[i];
            // Each path segment must be 1 to 250 characters long. A 251-character name or an empty
            // segment fails the whole path. An empty array passes this loop.
            if (segment == null || segment.length() < 1 || segment.length() > 250)
                throw new TeamRepositoryException(new IllegalArgumentException());
        }
        checkSyncTimes(syncTimes);
        Object finalResult = runInTransaction(true,
                new IScmRunnable() {
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
                            throws TeamRepositoryException {
                        IVersionableHandle result =
                            internal.configurationResolvePath(configProvider, folder, pathToResolve, syncTimes, monitor);
                        return result;
                    }
                },
                monitor
        );
        return (IVersionableHandle)finalResult;
    }
    
    
    public boolean isAvailable(
            final ServiceHistoryProvider historyProvider,
            final ISynchronizationTimes[] syncTimes,
            final IRepositoryProgressMonitorHandle monitor)
    throws TeamRepositoryException
    {
        // History queries require a provider that is non-null and passes the validity check.
        if (historyProvider == null || !checkValidity(historyProvider))
            throw new TeamRepositoryException(new IllegalArgumentException());
        checkSyncTimes(syncTimes);
        Object finalResult = runInTransaction(true,
                new IScmRunnable() {
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
                            throws TeamRepositoryException {
                            boolean result =
                                internal.isAvailable(historyProvider, syncTimes, monitor);
                        return result;
                    }
                },
                monitor
        );
        // The boolean is boxed by the runnable, so it is unboxed here. The runnable always returns
        // a non-null Boolean.
        return ((Boolean)finalResult).booleanValue();
    }

	@Override
	public ChangeHistoryHandle previousHistory(final ServiceHistoryProvider historyProvider, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// An invalid provider is reported as an IllegalArgumentException wrapped in a
		// TeamRepositoryException. The sync times are checked before any transaction opens.
		if (historyProvider == null || !checkValidity(historyProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);
		
		Object result = runInTransaction(true, new IScmRunnable() {
			@Override
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.previousHistory(historyProvider, syncTimes, monitorHandle);
		}
		}, monitor);
		return (ChangeHistoryHandle) result;

	}

	/**********************************************************************************
	 ****************************** Basic history Operations **************************
	 **********************************************************************************/

	@Override
	public EraDescriptor getChangeHistoryDescriptor(final ServiceHistoryProvider historyProvider, final boolean requireStateHandles, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException {
		if (historyProvider == null || !checkValidity(historyProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);
				
		final EraDescriptor finalResult = (EraDescriptor) runInTransaction(true, new IScmRunnable<EraDescriptor>() {
			@Override
			public EraDescriptor run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.getChangeHistoryDescriptor(historyProvider, requireStateHandles, syncTimes, monitorHandle);
		}
		}, monitorFor);		
		return finalResult;
	}
	
	@Override
	public EraDescriptor[] getChangeHistoryDescriptors(final ServiceHistoryProvider historyProvider, final int numberOfChangeSets, final boolean requireStateHandles, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitorFor) throws TeamRepositoryException {
		if (historyProvider == null || !checkValidity(historyProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);
		final EraDescriptor[] finalResult = (EraDescriptor[]) runInTransaction(true, new IScmRunnable<EraDescriptor[]>() {
			@Override
			public EraDescriptor[] run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.getChangeHistoryDescriptors(historyProvider, numberOfChangeSets, requireStateHandles, syncTimes, monitorHandle);
		}
		}, monitorFor);		
		return finalResult;
	}

	/**********************************************************************************
	 ****************************** Comparison Operations *****************************
	 **********************************************************************************/

    @Override
    public IChangeHistorySyncReport compareBaselines(final IBaselineHandle baselineHandle, final IBaselineHandle otherBaselineHandle, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	if (baselineHandle == null)
    		throw new TeamRepositoryException(new IllegalArgumentException());
		if (otherBaselineHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);
		
		Object result = runInTransaction(true, new IScmRunnable() {
			@Override
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.compareBaselines(baselineHandle, otherBaselineHandle, syncTimes, monitorHandle);
		}
		}, monitor);
		return (IChangeHistorySyncReport) result;
	}
    
    @Override
    public IChangeHistorySyncReport compareChangeHistories(final ServiceHistoryProvider localHistoryProvider, final ServiceHistoryProvider remoteHistoryProvider, final RemoteRepoDescriptor remoteRepoDescriptor, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	// Both providers must be present and valid. The remote repository descriptor is passed
    	// through without any check.
    	if (localHistoryProvider == null || !checkValidity(localHistoryProvider))
    		throw new TeamRepositoryException(new IllegalArgumentException());
		if (remoteHistoryProvider == null || !checkValidity(remoteHistoryProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);
		
		Object result = runInTransaction(true, new IScmRunnable() {
			@Override
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.compareChangeHistories(localHistoryProvider, remoteHistoryProvider, remoteRepoDescriptor, syncTimes, monitorHandle);
		}
		}, monitor);
		return (IChangeHistorySyncReport) result;
	}

	/**********************************************************************************
	 *********************************** Blame/History ********************************
	 **********************************************************************************/

	@Override
	public ChangeHistoryEntry[] getHistoryForVersionable(final ServiceHistoryProvider historyProvider, final IVersionableHandle versionableHandle, final int limit, final boolean examineEras, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// The transaction state is checked first, before any argument checks. The same check
		// appears in getGraphNodesAffectingVersionableItems, and with 4 in lock.
		checkValidTransaction(3);
		if (historyProvider == null || !checkValidity(historyProvider))
			throw new TeamRepositoryException(new IllegalArgumentException());
		// A limit of zero or below is thrown as a bare IllegalArgumentException. Unlike the other
		// argument checks in this class, it is not wrapped in a TeamRepositoryException.
		if (limit <= 0)
			throw new IllegalArgumentException();
		checkSyncTimes(syncTimes);				

		final ChangeHistoryEntry[] finalResult = (ChangeHistoryEntry[]) runInTransaction(true, new IScmRunnable() {
			@Override
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.getHistoryForVersionable(historyProvider, versionableHandle, limit, examineEras, syncTimes, monitorHandle);
		}
		}, monitor);		
		return finalResult;
	}
		
	@Override
	public IChangeHistorySyncReport compareWorkspaceToBaseline(final IWorkspaceHandle workspace, final IBaselineHandle baseline, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspace == null || baseline == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);
		// The read-access license is asserted after the argument checks and before the read
		// transaction starts.
		assertLicense("com.ibm.team.scm.readaccess.general"); //$NON-NLS-1$
		
		Object result = runInTransaction(true, new IScmRunnable() {
			@Override
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.compareWorkspaceToBaseline(workspace, baseline, syncTimes, monitorHandle);
		}
		}, monitor);
		return (IChangeHistorySyncReport) result;
	}

	
	
	/**********************************************************************************
	 ******************************* Suspend/Resume Operations ************************
	 **********************************************************************************/

	@Override
	public WorkspaceUpdateReportResult suspend(final IWorkspaceHandle workspace, final IChangeSetHandle[] changeSets, final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspace == null || changeSets == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);
		
		// The stream check and the ownership check run before the transaction starts. A rejected
		// request therefore never opens a write transaction.
		assertNotStream(workspace, Messages.getString("ScmService.22")); //$NON-NLS-1$
		assertWorkspaceOwnershipOrAdmin(workspace);

		// we want to avoid duplicate entries
		Set/* ItemId */suspendedChangeSetIds = new HashSet();
		for (int i = 0; i < changeSets.length; i++) {
			// A null element is rejected before its item id is read. Calling getItemId on a null
			// element would throw a NullPointerException instead of the wrapped argument error.
			if (changeSets[i] == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
			// Set.add returns false on a repeated item id. The same change set listed twice is
			// rejected outright rather than quietly collapsed, so the internal suspend never sees
			// duplicates.
			if (!suspendedChangeSetIds.add(changeSets[i].getItemId())) {
				throw new TeamRepositoryException(Messages.getString("ScmService.23")); //$NON-NLS-1$
			}
		}
		
		Object result = runInTransaction(false, new ScmRunnable() {
			@Override
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				WorkspaceUpdateReportResult result = internal.suspend(workspace, changeSets, currentState, syncTimes, monitorHandle);
				// The report is rebuilt after the save. The false flag is passed unchanged to
				// getUpdateReportAfterSave.
				return getUpdateReportAfterSave(result, workspace, false);
		}
		}, monitor);
		return (WorkspaceUpdateReportResult) result;
	}
	
	@Override
	public IChangeSetHandle[] getSuspended(final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		checkSyncTimes(syncTimes);
		
		Object result = runInTransaction(true, new IScmRunnable() {
			@Override
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				// The internal call is given a null monitor rather than monitorHandle. Progress
				// for this lookup is not reported through the caller's monitor.
				return internal.getSuspended(syncTimes, null);
		}
		}, monitor);
		return (IChangeSetHandle[]) result;
	}
	
	@Override
	public ContributorRefreshResult removeSuspended(final IChangeSetHandle[] changeSets, final ContributorRefreshParameter currentState, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (changeSets == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);
	
		return (ContributorRefreshResult)runInTransaction(false, new ScmRunnable() {
			@Override
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				ContributorRefreshResult r = internal.removeSuspended(changeSets, currentState, syncTimes, monitorHandle);
				// The result is wrapped as a ContributorRefreshAfterSave, so the refresh result is
				// produced after the transaction saves.
				return new ContributorRefreshAfterSave(r);
		}
		}, monitor);
	}

	/**********************************************************************************
	 ******************************** Internal Client /FS Operations ******************
	 **********************************************************************************/

	@Override
	public Merger.ScmIterator<HistoryGraphNode> getGraphNodesAffectingVersionableItems(final String historyHash, final IVersionableHandle[] versionableHandles) throws TeamRepositoryException {
		checkValidTransaction(3);
		// An empty handle array is rejected here, whereas locateAncestors accepts an empty one.
		// The historyHash must also be non-null.
		if (versionableHandles == null || versionableHandles.length == 0 || historyHash == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		final Merger.ScmIterator<HistoryGraphNode> iterator = (Merger.ScmIterator) runInTransaction(true, new IScmFsRunnable() {
			@Override
			public Object run(IScmFsService internal) throws TeamRepositoryException {
				return internal.getGraphNodesAffectingVersionableItems(historyHash, versionableHandles);
		}
		}, null);
		// The iterator is traced after the transaction returns and is handed to the caller
		// unconsumed.
		traceServiceResult("getGraphNodesAffectingVersionableItems", iterator); //$NON-NLS-1$
		
		return iterator;
	}

	@Override
	public IAncestorReport[] locateAncestors(final ServiceConfigurationProvider configuration, final IVersionableHandle[] versionableItemHandles) throws TeamRepositoryException {
		if (configuration == null || versionableItemHandles == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// Every element must be non-null; a single null handle fails the whole request.
		for (int i = 0; i < versionableItemHandles.length; i++) {
			if (versionableItemHandles[i] == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		// The result is cast to the concrete AncestorReport array type, although the method
		// declares IAncestorReport[].
		return (AncestorReport[]) runInTransaction(true, new IScmFsRunnable() {
			@Override
			public Object run(IScmFsService internal) throws TeamRepositoryException {
				return internal.locateAncestors(configuration, versionableItemHandles);
		}
		}, null);
	}

	@Override
	public IVersionable[] retrieveItemsFromConfig(final ServiceConfigurationProvider configuration,
			final IVersionableHandle[] versionableItemHandles, final String[] properties, final ISynchronizationTimes[] syncTimes) throws TeamRepositoryException {
		if (configuration == null || versionableItemHandles == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// At most 2048 handles are accepted per call. With 2049 handles the call fails before any
		// element is inspected, with a message naming the 2048 limit.
		if (versionableItemHandles.length > 2048) {
			String msg = "Item handle array cannot exceed %s elements."; //$NON-NLS-1$
			throw new TeamRepositoryException(new IllegalArgumentException(String.format(msg, Integer.valueOf(2048))));
		}
		for (int i = 0; i < versionableItemHandles.length; i++) {
			if (versionableItemHandles[i] == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		checkSyncTimes(syncTimes);
		return (IVersionable[]) runInTransaction(true, new IScmFsRunnable() {
			@Override
			public Object run(IScmFsService internal) throws TeamRepositoryException {
				return internal.retrieveItemsFromConfig(configuration, versionableItemHandles, properties, syncTimes);
		}
		}, null);
	}

	@Override
	public void validateSyncTimes(final ISynchronizationTimes[] syncTimes) throws TeamRepositoryException {
		// A null or empty sync-times array needs no validation. In that case the method returns
		// without opening a transaction.
		if (syncTimes == null || syncTimes.length == 0) {
			return;
		}
		checkSyncTimes(syncTimes);
		// The transaction is used only for its side effect. Any failure surfaces as the exception
		// thrown by the internal validateSyncTimes.
		runInTransaction(true, new IScmFsRunnable() {
			@Override
			public Object run(IScmFsService internal) throws TeamRepositoryException {
				internal.validateSyncTimes(syncTimes);
				return null;
			}
		}, null);
	}

	@Override
	public void lock(final Collection<IWorkspaceHandle> workspaces, final Map<IWorkspaceHandle, Collection<IComponentHandle>> components) throws TeamRepositoryException {
		// lock does no null checks of its own. Its arguments are passed as given to the internal
		// lock inside a write transaction.
		checkValidTransaction(4);
		
		runInTransaction(false, new IScmFsRunnable() {
			@Override
			public Object run(IScmFsService internal) throws TeamRepositoryException {
				internal.lock(workspaces, components);
				return null;
		}
		}, null);
	}


    /**********************************************************************************
     ******************************* Flow Operations ***********************************
     **********************************************************************************/

    @Override
    public IWorkspace setWorkspaceFlows(IWorkspaceHandle workspace,
            IFlowEntry[] acceptFlows, IFlowEntry[] deliverFlows,
            final CurrentFlows currentFlows, final IComponentHandle[] components, final CurrentFlows[] componentCurrentFlows, final ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        // Every array and the current flows must be non-null; an empty array passes this check.
        // The monitor is not used by this method.
        if (workspace == null || acceptFlows == null || deliverFlows == null || currentFlows == null || components == null || componentCurrentFlows == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        
        // 3.0.x clients may send flow entries with a set but null remote descriptor
        if (CompatibilityUtil.is30xClient()) {
        	for (IFlowEntry flow: acceptFlows) {
        		if (flow instanceof FlowEntry) {
        			FlowEntry fe = (FlowEntry)flow;
        			if (fe.getRemoteDescriptor() == null && fe.isSetRemoteDescriptor()) {
        				fe.unsetRemoteDescriptor();
        			}
        		}
        	}
        	for (IFlowEntry flow: deliverFlows) {
        		if (flow instanceof FlowEntry) {
        			FlowEntry fe = (FlowEntry)flow;
        			if (fe.getRemoteDescriptor() == null && fe.isSetRemoteDescriptor()) {
        				fe.unsetRemoteDescriptor();
        			}
        		}
        	}
        }

        // All flow inputs travel together in one FlowArgument. modifyWorkspace then applies them
        // as the single FLOWS_PROPERTY change.
        ProcessUtils.FlowArgument arg = new ProcessUtils.FlowArgument();

        arg.acceptFlows = acceptFlows;
        arg.deliverFlows = deliverFlows;
        arg.currentFlows = currentFlows;
        arg.components = components;
        arg.componentCurrentFlows = componentCurrentFlows;
        return modifyWorkspace(workspace, arg, Workspace.FLOWS_PROPERTY, syncTimes);
    }

	/**********************************************************************************
	 ******************************* Workspace Update Operations **********************
	 **********************************************************************************/
	
	@Override
	public IChangeSetHandle getCurrentChangeSet(final IWorkspaceHandle workspaceHandle, final IComponentHandle componentHandle, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspaceHandle == null || componentHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);
		
		Object result = runInTransaction(true, new IScmRunnable() {
			@Override
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.getCurrentChangeSet(workspaceHandle, componentHandle, syncTimes, monitorHandle);
		}
		}, monitor);
		return (IChangeSetHandle) result;
	}

	@Override
	public WorkspaceRefreshResult setCurrentChangeSet(final IWorkspaceHandle workspaceHandle, final IChangeSetHandle changeSetHandle, final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspaceHandle == null || changeSetHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);
		
		assertNotStream(workspaceHandle, Messages.getString("ScmService.25")); //$NON-NLS-1$
		
		// The empty string is passed through as the second argument to assertAllPermissions.
		assertAllPermissions(workspaceHandle, ""); //$NON-NLS-1$
		
		Object finalResult = runInTransaction(false, new ScmRunnable() {
			@Override
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				WorkspaceRefreshResult r = internal.setCurrentChangeSet(workspaceHandle, changeSetHandle, currentState, syncTimes, monitorHandle);
				return new WorkspaceRefreshAfterSave(r);
		}
		}, monitor);
		return (WorkspaceRefreshResult) finalResult;
	}

	@Override
	public WorkspaceRefreshResult unsetCurrentChangeSet(final IWorkspaceHandle workspaceHandle, final IComponentHandle componentHandle, final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspaceHandle == null || componentHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		checkSyncTimes(syncTimes);
		
		assertNotStream(workspaceHandle, Messages.getString("ScmService.26")); //$NON-NLS-1$

		assertAllPermissions(workspaceHandle, ""); //$NON-NLS-1$
		
		return (WorkspaceRefreshResult) runInTransaction(false, new ScmRunnable() {
			@Override
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				// The internal call receives null in place of currentState. Whatever refresh state
				// the caller sent is not forwarded to it.
				WorkspaceRefreshResult r = internal.unsetCurrentChangeSet(workspaceHandle, componentHandle, null, syncTimes, monitorHandle);
				return new WorkspaceRefreshAfterSave(r);
		}
		}, monitor);
	}

	
	/**********************************************************************************
	 ******************************* Workspace Operations *****************************
	 **********************************************************************************/
	
	@Override
	public IWorkspace setWorkspaceName(IWorkspaceHandle workspace, String desiredName, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// No argument checks are made here. Validation of the workspace, the name and the sync
		// times is left to modifyWorkspace.
		return modifyWorkspace(workspace, desiredName, IWorkspace.NAME_PROPERTY, syncTimes);		
	}

    @Override
    public IWorkspace setWorkspaceProperty(final IWorkspaceHandle workspace, final String propertyName, final String propertyValue, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		/* Simple argument checking */
		if (workspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException ());
		}
		
		if (propertyName == null) {
			throw new TeamRepositoryException(new IllegalArgumentException ());
		}
		
		// Rejects names with leading or trailing whitespace. Because trim() would shorten them, a
		// name such as " a" fails here, before the length checks.
		if (propertyName.trim ().length() != propertyName.length ()) {
			throw new TeamRepositoryException (new IllegalArgumentException (NLS.bind(Messages.getString("ScmService.30"), propertyName))); //$NON-NLS-1$
		}
		
		// The limit of 128 counts UTF-16 chars, so a name of exactly 128 passes.
		if (propertyName.length () > 128) {
			throw new TeamRepositoryException (new IllegalArgumentException (NLS.bind(Messages.getString("ScmService.31"), propertyName))); //$NON-NLS-1$
		}
		
		// This empty-name check can only be reached by "", because any whitespace-only name
		// already failed the trim check.
		if (propertyName.length () == 0) {
			throw new TeamRepositoryException (new IllegalArgumentException (NLS.bind(Messages.getString("ScmService.32"), propertyValue))); //$NON-NLS-1$
		}
		
		// Names beginning with "scm" are reserved and rejected. The match is case-sensitive, so
		// "SCM" passes.
		if (propertyName.startsWith("scm")) { //$NON-NLS-1$
			throw new TeamRepositoryException (new IllegalArgumentException (NLS.bind(Messages.getString("ScmService.33"), propertyName))); //$NON-NLS-1$
		}
		
		// Validation happens before the transaction, so invalid names never open a write
		// transaction.
		IWorkspace result = (IWorkspace)runInTransaction (/*readOnly*/false, new IScmRunnable () {
			@Override
			public Object run (IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.setWorkspaceProperty (workspace, propertyName, propertyValue, syncTimes, monitorHandle);
			}			
		}, repoMonitor);

		 return result;
    }  
    
    @Override
    public IWorkspace removeWorkspaceProperty(final IWorkspaceHandle workspace, final String propertyName, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		/* Simple argument checking */
		if (workspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException ());
		}
		
		if (propertyName == null) {
			throw new TeamRepositoryException(new IllegalArgumentException ());
		}
		
		// These are the same name rules as setWorkspaceProperty, so a property that cannot be set
		// also cannot be removed.
		if (propertyName.trim ().length() != propertyName.length ()) {
			throw new TeamRepositoryException (new IllegalArgumentException (NLS.bind(Messages.getString("ScmService.30"), propertyName))); //$NON-NLS-1$
		}
		
		if (propertyName.length () > 128) {
			throw new TeamRepositoryException (new IllegalArgumentException (NLS.bind(Messages.getString("ScmService.31"), propertyName))); //$NON-NLS-1$
		}
		
		if (propertyName.length () == 0) {
			throw new TeamRepositoryException (new IllegalArgumentException (Messages.getString("ScmService.removeWorkspaceProperty.property.required"))); //$NON-NLS-1$
		}
		
		if (propertyName.startsWith("scm")) { //$NON-NLS-1$
			throw new TeamRepositoryException (new IllegalArgumentException (NLS.bind(Messages.getString("ScmService.33"), propertyName))); //$NON-NLS-1$
		}
		
		IWorkspace result = (IWorkspace)runInTransaction (/*readOnly*/false, new IScmRunnable () {
			@Override
			public Object run (IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.removeWorkspaceProperty (workspace, propertyName, syncTimes, monitorHandle);
			}			
		}, repoMonitor);

		 return result;
    }    
    
    public IWorkspace setWorkspaceVisibility(IWorkspaceHandle workspace, CustomVisibility visibility, IAuditableHandle optionalContext, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (workspace == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        IReadScope scope = convertVisibilityToReadScope(visibility, optionalContext);
        // NOOP_OWNER keeps the current owner, so only the read scope can change. It still goes
        // through the full owner and scope validation.
        return setWorkspaceOwnerAndVisibility(workspace, NOOP_OWNER, scope, syncTimes, monitor);
    }

    @Override
    public IWorkspace setWorkspaceCustomAttributes (final IWorkspaceHandle stream, final IGenericAttributes attributesToAdd, final String[] attributesToRemove,
    		final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException{
		if (stream == null) {
			throw new TeamRepositoryException(new IllegalArgumentException ("'workspace' cannot be null.")); //$NON-NLS-1$
		}
		
		// Either list may be null, but not both; an empty array still counts as non-null.
		if (attributesToAdd == null && attributesToRemove == null) {
			throw new TeamRepositoryException(new IllegalArgumentException ("'attributesToAdd' and 'attributesToRemove' cannot both be null.")); //$NON-NLS-1$
		}
		
		checkSyncTimes (syncTimes);
				
		IWorkspace result = (IWorkspace)runInTransaction (/*readOnly*/false, new IScmRunnable () {
			@Override
			public IWorkspace run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.setWorkspaceCustomAttributes(stream, attributesToAdd, attributesToRemove, syncTimes, monitorHandle);
			}
		},monitor);
		
		return result;
    }

    @Override
    public IWorkspace setWorkspaceOwnerAndVisibility(final IWorkspaceHandle streamHandle, final IAuditableHandle newOwner, final IReadScope newScope, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle mon)
            throws TeamRepositoryException {
        if (streamHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("Stream may not be null")); //$NON-NLS-1$
        }
        
        checkSyncTimes (syncTimes);
        
		final Workspace stream = (Workspace)getRepositoryItemServiceForScm ().fetchItem(streamHandle, IRepositoryItemService.COMPLETE);
        // Both sentinels together mean the caller asked for nothing, so the fetched item is
        // returned unchanged, without checking sync times against it or checking permissions.
        if (newOwner == NOOP_OWNER && newScope == DEFAULT_VISIBILITY) {
            // Really a noop
            return stream;
        }
		
        final IAuditableHandle finalNewOwner;
        final IReadScope finalNewScope;

        // A NOOP_OWNER with an explicit scope keeps the stored owner; the scope is still validated
        // against that owner further down.
        if (newOwner == NOOP_OWNER) {
        	// Use existing owner
        	finalNewOwner = stream.getOwner ();
        	finalNewScope = newScope;
            
        } else if (newScope == DEFAULT_VISIBILITY) {
            finalNewOwner = newOwner;

            // Choose a default scope
            if (newOwner instanceof IProjectAreaHandle) {
                // The only possible scope is the project area scope
                finalNewScope = IReadScope.FACTORY.createProcessAreaScope();
            } else if (newOwner instanceof ITeamAreaHandle) {
                // If the current owner is a team area, keep the current scope, else default to team area private
                if (stream.getOwner () instanceof ITeamAreaHandle) {
                    finalNewScope = stream.getReadScope();
                } else {
                    finalNewScope = IReadScope.FACTORY.createTeamAreaPrivateScope();
                }
                
            } else if (newOwner instanceof IContributorHandle) {
                // If the current owner is a contributor, keep the current scope, else default to private
                if (stream.getOwner () instanceof IContributorHandle) {
                    finalNewScope = stream.getReadScope();
                } else {
                    finalNewScope = IReadScope.FACTORY.createPrivateScope();
                }
            
            } else {
                // Unknown owner type, neither contributor nor team nor process area
                throw new TeamRepositoryException (new IllegalArgumentException("Don't know how to find default visibility for " + newOwner.getClass().getName())); //$NON-NLS-1$
            }

        } else {
            finalNewOwner = newOwner;
            finalNewScope = newScope;
            
        }        
        
		return internalSetWorkspaceOwnerAndVisibility (stream, finalNewOwner, finalNewScope, syncTimes, mon);
    }
    
    /**
     * Runs validation, permission checks and auditing outside any transaction; only the final save
     * inside runInTransaction writes. Every rejection below throws before anything is persisted.
     */
    private IWorkspace internalSetWorkspaceOwnerAndVisibility(final IWorkspace stream, final IAuditableHandle newOwner, final IReadScope newScope, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle mon)
            throws TeamRepositoryException {
    	// Validate the owner and scope combination, check permissions, then save the change.
        
    	if (stream.isStream ()) {
    		// Only stream - restriciton
    		if (! (newOwner instanceof IProcessAreaHandle)) {    		
    			throw new TeamRepositoryException (new IllegalArgumentException ("Stream may only have process area owners, not: " + newScope.getClass().getName())); //$NON-NLS-1$
    		}
    	} else {
    		if (!(newOwner instanceof IContributorHandle)) {
    			throw new TeamRepositoryException (new IllegalArgumentException ("Workspace may only have contributor owners, not: " + newScope.getClass().getName())); //$NON-NLS-1$    			
    		}
    	}
    	
        // Check the scope rules
        if (newOwner instanceof IProjectAreaHandle) {
            // Process area and team private scopes are bound to the new owner by mutating the
            // passed-in scope object, which is the one later saved.
            if (newScope instanceof IProcessAreaScope) {
                ((ProcessAreaScope)newScope).setProcessArea(newOwner);                
            } else if (newScope instanceof AccessGroupScope) {
                // nothing to do
            } else {
                throw new TeamRepositoryException (new IllegalArgumentException ("Invalid scope for Project Area owner: " + newScope.getClass().getName())); //$NON-NLS-1$
            }
            
        } else if (newOwner instanceof ITeamAreaHandle) {
            if (newScope instanceof IProcessAreaScope) {
                ((ProcessAreaScope)newScope).setProcessArea(newOwner);
            } else if (newScope instanceof ITeamAreaPrivateScope) {
                ((TeamAreaPrivateScope)newScope).setTeamArea(newOwner);
            } else if (newScope instanceof AccessGroupScope) {
                // nothing to do
            } else {
                throw new TeamRepositoryException (new IllegalArgumentException ("Invalid scope for Team Area owner: " + newScope.getClass().getName())); //$NON-NLS-1$
            }
            
        } else if (newOwner instanceof IContributorHandle) {
            if (newScope instanceof IPublicScope) {
                ((PublicScope)newScope).setOwner(newOwner);
            } else if (newScope instanceof IPrivateScope) {
            	// nothing to do
            } else if (newScope instanceof AccessGroupScope) {
            	// nothing to do
            } else if (newScope instanceof IContributorDeferringScope) {
            	// A contributor-deferring scope is accepted for a contributor owner only when its
            	// target is a project area; the later step also checks that the target exists.
            	IAuditableHandle scope = ((IContributorDeferringScope)newScope).getScope ();
            	if (scope instanceof IProjectAreaHandle) {
            		// nothing to do
            	} else {
                    throw new TeamRepositoryException (new IllegalArgumentException ("Invalid scope target for IContributorDeferringScope: " + newScope.getClass().getName()));             		
            	}
            } else {
                throw new TeamRepositoryException (new IllegalArgumentException ("Invalid scope for Contributor owner: " + newScope.getClass().getName()));                
            }
            
        } else {
            throw new TeamRepositoryException (new IllegalArgumentException ("Owner must be a project area or team area, not a: " + newOwner.getClass().getName())); //$NON-NLS-1$
        }
        
    	// Additional rules for when the scope refers to another object
    	if (newScope instanceof IContributorDeferringScope) {
    		IAuditableHandle scope = ((IContributorDeferringScope)newScope).getScope ();
    		// A missing target surfaces as an IllegalArgumentException wrapped in
    		// TeamRepositoryException, not as ItemNotFoundException, so it matches the other
    		// invalid-argument errors.
    		try {
				getRepositoryItemServiceForScm ().fetchItem(scope, IRepositoryItemService.COMPLETE);
			} catch (ItemNotFoundException e) {
                throw new TeamRepositoryException (new IllegalArgumentException ("Invalid scope target for IContributorDeferringScope", e)); //$NON-NLS-1$           			
			}
    	} else if (newScope instanceof IAccessGroupScope) {
    		IAccessGroupService accessGroupService = (IAccessGroupService)getService (IAccessGroupService.class);
    		// The access group is looked up by context id; a null result rejects the scope before
    		// any permission check.
    		if (accessGroupService.getAccessGroupForGroupContextId (((IAccessGroupScope)newScope).getAccessGroupId()) == null) {
                throw new TeamRepositoryException (new IllegalArgumentException ("Access group not found for IAccessGroupScope")); //$NON-NLS-1$
    		}
    	}
    	
        // Check if we've actually changed anything before checking access and/or performing an updating save.
        final IAuditableHandle currentOwner = (IAuditableHandle)getRepositoryItemServiceForScm ().fetchItem(stream.getOwner(), IRepositoryItemService.COMPLETE);
        // An unchanged owner and an equal read scope return early, before the permission check and
        // the save. A caller lacking modify rights therefore gets success on a no-op request.
        if (newOwner.sameItemId (currentOwner)) {
            // Owner is the same
            if (ReadScopeUtils.equals (stream.getReadScope(), newScope)) {
                // Read scope is the same
                // No change - we can safely ignore test and set request as the client already knows the current state so doesn't need a synched timestamp  
                return stream;
            }
        }

		// For auditing purposes, pass in the old and new values (before the change was committed)
		ModifyStreamOperationData opData = null;
		// Audit data is built only for streams. For workspaces opData stays null and no owner or
		// visibility changes are recorded.
		if (stream.isStream ()) {
			opData = new ModifyStreamOperationData (stream, 4);
			// The owner and visibility changes are recorded independently, so a request that
			// changes only one of them produces a single audit entry.
			if (! newOwner.sameItemId(currentOwner)) {
				StreamPropertyChange ownerChange = new StreamPropertyChange("com.team.ibm.scm.owner", currentOwner, newOwner); //$NON-NLS-1$
				opData.addChange (ownerChange);
			}
			if (! ReadScopeUtils.equals (stream.getReadScope (), newScope)) {
				StreamPropertyChange readScopeChange = new StreamPropertyChange("com.team.ibm.scm.visibility", stream.getReadScope(), newScope); //$NON-NLS-1$
				opData.addChange (readScopeChange);
			}
		}
		
        // Do we have modify stream permission in the project area?
		ProcessOverride processOverride;
		IProcessArea newProjectArea;
		String[] targetAllPermissions;
		String[] sourceAllPermissions;
        if (newOwner instanceof IProcessAreaHandle) {
            // Check process area permission, *both* in the new owner and the old owner - changing owner
            newProjectArea = (IProcessArea)getRepositoryItemServiceForScm ().fetchItem(newOwner, IRepositoryItemService.COMPLETE);
            // The new owner's id is compared with the current owner's id. When they match, only
            // the stream's owner attribute permission is required in the current area; no create
            // or delete permission is needed.
            if (currentOwner.sameItemId (newProjectArea)) {
                // Same owner, only changing the visibility
            	newProjectArea = null;
                targetAllPermissions = new String[0];
                sourceAllPermissions = new String[] { ProcessUtils.computeStreamAttributeActionPaths(IWorkspace.OWNER_PROPERTY)[0] };
            } else {
                // Moving from one project area to another, check delete from old, and add to new
                assertAllPermissions(newProjectArea, null, "com.ibm.team.scm.server.modifyStream", new String[]{ "modify/stream/create" }, new String[0], opData, null); //$NON-NLS-1$ //$NON-NLS-2$
                // newProjectArea is cleared after the destination check, so the later
                // assertAllPermissions call checks only the source side, with an empty target
                // list.
                newProjectArea = null;
                targetAllPermissions = new String[0];
                sourceAllPermissions = new String[] { ProcessUtils.computeStreamAttributeActionPaths(IWorkspace.OWNER_PROPERTY)[0], "modify/stream/delete" }; //$NON-NLS-1$
            }
            processOverride = null;
            
        } else {
            newProjectArea = null;
            // Not changing project area
            sourceAllPermissions = ProcessUtils.computeStreamAttributeActionPaths(IWorkspace.OWNER_PROPERTY);
            targetAllPermissions = new String[0];
            processOverride = new WorkspaceOwnershipProcessOverride (this, stream, getAuthenticatedContributor ());            
        }
        
        assertAllPermissions (stream, newProjectArea, "com.ibm.team.scm.server.modifyStream", sourceAllPermissions, targetAllPermissions, opData, processOverride); //$NON-NLS-1$
		        
		IWorkspace result = (IWorkspace)runInTransaction (/*readOnly*/false, new IScmRunnable () {
			@Override
			public Object run (IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				// The request is delegated with the already resolved owner and scope, never with
				// the sentinel values. The result is wrapped so the returned item reflects the
				// state after the save.
				return new ItemCurrentAfterSave (internal.setWorkspaceOwnerAndVisibility (stream, newOwner, newScope, syncTimes, monitorHandle));
			}			
		}, mon);

		 return result;
    }

    @Override
    public IWorkspace setWorkspaceDescription(IWorkspaceHandle workspace, String desiredDescription, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // The description goes through modifyWorkspace, so null is allowed and the stream audit
        // and attribute permission checks apply.
        return modifyWorkspace (workspace, desiredDescription, IWorkspace.DESCRIPTION_PROPERTY, syncTimes);
    } 
    
    public IWorkspace setWorkspaceOwner(IWorkspaceHandle workspaceHandle, IAuditableHandle desiredOwner, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (workspaceHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        } else if (desiredOwner == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        // DEFAULT_VISIBILITY lets setWorkspaceOwnerAndVisibility pick a scope suited to the new
        // owner type.
        return setWorkspaceOwnerAndVisibility (workspaceHandle, desiredOwner, DEFAULT_VISIBILITY, syncTimes, monitor);
    }

    /**
     * Modify the named attribute (name, description or flows) of a workspace or stream.
     */
    private IWorkspace modifyWorkspace(final IWorkspaceHandle workspaceHandle, final Object newValue, final String attributeName, final ISynchronizationTimes[] syncTimes) throws TeamRepositoryException {
        /* Simple argument checking */
        if (workspaceHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        } else if (newValue == null && !attributeName.equals(IWorkspace.DESCRIPTION_PROPERTY)) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        } 
        
        checkSyncTimes (syncTimes);
        
        IWorkspace targetWorkspace = (IWorkspace)getRepositoryItemServiceForScm ().fetchItem(workspaceHandle, IRepositoryItemService.COMPLETE);

        // For auditing purposes, pass in the old and new values (before the change was committed)
		ModifyStreamOperationData opData = null;
		if (targetWorkspace.isStream ()) {
			// Audit data is recorded for streams only. An attribute other than name, description
			// or flows gets an empty change set here, and the transaction below rejects it.
			opData = new ModifyStreamOperationData (workspaceHandle, 4);
			if (attributeName.equals (IWorkspace.NAME_PROPERTY)) {
				StreamPropertyChange change = new StreamPropertyChange("com.team.ibm.scm.name", targetWorkspace.getName (), newValue); //$NON-NLS-1$
				opData.addChange (change);
			} else if (attributeName.equals (IWorkspace.DESCRIPTION_PROPERTY)) {
				StreamPropertyChange change = new StreamPropertyChange("com.team.ibm.scm.description", targetWorkspace.getDescription (), newValue); //$NON-NLS-1$
				opData.addChange (change);
			} else if (attributeName.equals (Workspace.FLOWS_PROPERTY)) {
				StreamFlowChange change = new StreamFlowChange((ProcessUtils.FlowArgument)newValue);
				opData.addChange (change);
			}
		}
		// The permission check uses the action paths for the specific attribute being changed. It
		// runs before the transaction, so a denied request writes nothing.
		assertAllPermissions (workspaceHandle, ProcessUtils.computeStreamAttributeActionPaths (attributeName), opData);
        
        // Update the workspace...
        IWorkspace result = (IWorkspace)runInTransaction (/*readOnly*/false, new IScmRunnable () {
            @Override
            public Object run (IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                IWorkspace response;
                if (attributeName.equals (IWorkspace.NAME_PROPERTY)) {
                    response = internal.setWorkspaceName (workspaceHandle, (String)newValue, syncTimes, /*monitor*/ null);
                } else if (attributeName.equals (IWorkspace.DESCRIPTION_PROPERTY)) {
                    response = internal.setWorkspaceDescription (workspaceHandle, (String)newValue, syncTimes, null);
                } else if (attributeName.equals (Workspace.FLOWS_PROPERTY)) {
                	// The flow argument is unpacked into the separate flow arrays that
                	// setWorkspaceFlows expects; its cast matches the one used for auditing.
                	ProcessUtils.FlowArgument arg = (ProcessUtils.FlowArgument)newValue;
					response = internal.setWorkspaceFlows (workspaceHandle, arg.acceptFlows, arg.deliverFlows, arg.currentFlows, arg.components, arg.componentCurrentFlows, syncTimes, /*monitor*/ null);
                } else {
                    // Unknown attributes are logged and thrown as InternalRepositoryException from
                    // inside the transaction, so nothing is saved.
                    InternalRepositoryException ire = new InternalRepositoryException("Undefined attribute: " + attributeName); //$NON-NLS-1$
                    ScmService.this.getLog ().error (LogMessageUtil.getIREMessage (), ire);
                    throw ire;
                }
                return new ItemCurrentAfterSave (response);
            }
        }, /*monitor*/ null);
           
        return result;
    }    

	public void removeBaselineSet(final IWorkspaceHandle workspaceHandle,
			final IBaselineSetHandle baselineSet, final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {

		if (workspaceHandle == null || baselineSet == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		// check sync times
		checkSyncTimes(syncTimes);

		// Only the workspace owner or the baseline set creator can modify a workspace
		IWorkspace ws = null;
		// A missing workspace is not an error here; it leaves ws null so the baseline set creator
		// check below decides instead.
		try {
			ws = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(
					workspaceHandle, IRepositoryItemService.COMPLETE);
		} catch (ItemNotFoundException ge) {
			// Ignore

		}
		// With no workspace to check against, the creator of the baseline set may remove it;
		// anyone else must hold the JazzAdmins permission or the call fails.
		if (ws == null) { // workspace not found: check the baseline set creator
			IBaselineSet bs = (IBaselineSet) getRepositoryItemServiceForScm()
					.fetchItem(baselineSet, IRepositoryItemService.COMPLETE);		
			if (!getAuthenticatedContributor().sameItemId(
					bs.getCreator())) {
					// The current user is not the creator of the baseline set
				getPermissionService().assertPermissionWithMessage("JazzAdmins", Messages.getString("ScmService.37")); //$NON-NLS-1$
			}
		} else { // workspace exists: check the snapshot delete permission
			// The override lets the workspace owner pass the process check on a workspace they
			// own.
			WorkspaceOwnershipProcessOverride override = new WorkspaceOwnershipProcessOverride(
					this, workspaceHandle, getAuthenticatedContributor());
			assertAllPermissions(workspaceHandle, null,
					"com.ibm.team.scm.server.modifySnapshot", //$NON-NLS-1$
					new String[] { "delete" }, //$NON-NLS-1$
					new String[] {}, null, override);
		}

		// Permission checks run before the transaction, so a refused caller never opens a write
		// transaction.
		runInTransaction(false, new IScmRunnable() {
			public Object run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				internal.removeBaselineSet(workspaceHandle, baselineSet,
						syncTimes, monitor);
				return null;
			}
		}, monitor);
	}

	public IBaselineSetHandle[] getBaselineSets(final IWorkspaceHandle handle,
			final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (handle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		checkSyncTimes(syncTimes);

		return (IBaselineSetHandle[]) runInTransaction(true,
				new IScmRunnable() {
					public Object run(IScmService internal,
							IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException {
						return internal.getBaselineSets(
								handle, syncTimes, monitor);
					}
				}, monitor);
	}

	public IBaselineSet addBaselineSet(final IWorkspaceHandle workspaceHandle,
			final IBaselineSetHandle baselineSetHandle, final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitorHandle repoMonitor)
			throws TeamRepositoryException {

		if (workspaceHandle == null || baselineSetHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		// check sync times
		checkSyncTimes(syncTimes);

		IBaselineSet baselineSet = (IBaselineSet) getRepositoryItemServiceForScm()
				.fetchItem(baselineSetHandle, IRepositoryItemService.COMPLETE);
		IWorkspace newOwner = (IWorkspace) getRepositoryItemServiceForScm()
				.fetchItem(workspaceHandle, IRepositoryItemService.COMPLETE);
	
		// Determine the current owner of the baseline set
		IWorkspace currentOwner = null;

		// A baseline set whose owning workspace no longer exists keeps currentOwner null, which
		// sends the check to the creator/JazzAdmins branch.
		try {
			currentOwner = (IWorkspace) getRepositoryItemServiceForScm()
				.fetchItem(baselineSet.getOwner(), IRepositoryItemService.COMPLETE);
		} catch (ItemNotFoundException ge) {
			// Ignore: null workspace will be interpreted as a non-existing workspace
		}
		
		if (currentOwner == null) { 
			if (!getAuthenticatedContributor().sameItemId(
					baselineSet.getCreator())) {
					// The current user is not the creator of the baseline set
				getPermissionService().assertPermissionWithMessage("JazzAdmins", Messages.getString("ScmService.34")); //$NON-NLS-1$
			}
		}  else {
			IWorkspaceHandle sourceArea = null;
			IProcessArea targetArea = null;
			String[] sourceActionsIds = { "modify/stream/snapshots" }; //$NON-NLS-1$
			String[] targetActionsIds = { "modify/stream/snapshots" }; //$NON-NLS-1$
			
			// Which side is checked depends on the owner kinds: stream to stream checks the new
			// stream as source and the current stream's owning process area as target; a move
			// involving a workspace validates workspace ownership and checks only the stream side;
			// workspace to workspace validates ownership of both and skips the process permission.
			if(currentOwner.isStream() && newOwner.isStream()) {
				sourceArea = workspaceHandle;
				// The current stream's owner is fetched as a process area and used as the
				// permission target.
				targetArea = (IProcessArea) getRepositoryItemServiceForScm()
						.fetchItem(currentOwner.getOwner(), IRepositoryItemService.COMPLETE);
			} else if (currentOwner.isStream() && !newOwner.isStream()) {
				new WorkspaceOwnershipProcessOverride(this, newOwner, getAuthenticatedContributor()).validateAndThrow();	
				sourceArea = currentOwner;
			} else if (!currentOwner.isStream() && newOwner.isStream()) {
				new WorkspaceOwnershipProcessOverride(this, currentOwner, getAuthenticatedContributor()).validateAndThrow();	
				sourceArea = newOwner;
			} else {
				new WorkspaceOwnershipProcessOverride(this, newOwner, getAuthenticatedContributor()).validateAndThrow();
				new WorkspaceOwnershipProcessOverride(this, currentOwner, getAuthenticatedContributor()).validateAndThrow();
			}
			
			// sourceArea stays null only in the workspace-to-workspace case, where ownership
			// checks alone apply.
			if(sourceArea != null) {
				assertAllPermissions(sourceArea, targetArea, "com.ibm.team.scm.server.modifyStream", //$NON-NLS-1$
					sourceActionsIds, targetActionsIds, null, null);
			}
		}
		
		// One-element array so the anonymous runnable can hand its result back; it stays null if
		// the block never runs.
		final IBaselineSet[] finalResult = new IBaselineSet[1];
		RepositoryRunnable block = new RepositoryRunnable() {

			@SuppressWarnings("unchecked")
			public Object run(IProgressMonitor monitor)
					throws TeamRepositoryException {
				finalResult[0] = (IBaselineSet) runInTransaction(false,
						new AbstractScmService.IScmRunnable() {
							public Object run(IScmService internal,
									IRepositoryProgressMonitorHandle repoMonitor)
									throws TeamRepositoryException {
								IBaselineSet result = internal.addBaselineSet(
										workspaceHandle, baselineSetHandle,
										syncTimes, repoMonitor);
								// The result is wrapped so the item returned reflects its state
								// after the save.
								return new ItemCurrentAfterSave(result);
							}
						}, repoMonitor);
				// The real result travels through finalResult; the block's own return value is
				// unused.
				return null;
			}
		};
		IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
		IRepositoryItemService itemService = getRepositoryItemServiceForScm();
		IContributorHandle authenticatedContributor = getAuthenticatedContributor();		
		
		// Only if the new owner is a stream, add the operation data
		ModifyStreamOperationData opData = null;
		// Operation data is built only for stream targets, so advisors see null when the new owner
		// is a workspace.
		if(newOwner.isStream()) {
			// The operation kind passed here is the fixed value 8 as it stands.
			opData = new ModifyStreamOperationData(newOwner, 8);
			opData.setAddedBaselineSetName(baselineSet.getName());
		}
		
		RunnableAdvisableOperation operation = new ServerAdvisableOperation(
				this, processService, itemService,
				(IScmQueryService)getService(IScmQueryService.class), authenticatedContributor,
				"com.ibm.team.scm.server.modifyStream", opData, newOwner); //$NON-NLS-1$
		operation.setAction(new String[] { "modify/stream/snapshots" }); //$NON-NLS-1$
		operation.setBlock(block);
		operation.setProcessOverride(new WorkspaceOwnershipProcessOverride(
				this, newOwner, authenticatedContributor));
		// Runs the add inside the process framework, so advisors and participants for modifyStream
		// can veto or follow it; finalResult[0] is filled only if the block executed.
		operation.processExec(false, null);

		return finalResult[0];
	}

	public IVersionable fetchState(
			final IVersionableHandle itemStateHandle, final String[] properties,
			final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		return (IVersionable) runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				return internal.fetchState(itemStateHandle, properties,
						monitor);
			}
		}, monitor);
	}

	public IVersionable[] fetchStates(
			final IVersionableHandle[] itemStateHandles,
			final String[] properties, final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		// Unlike most methods here, a null or empty array fails with an unchecked
		// IllegalArgumentException rather than a TeamRepositoryException.
		if (itemStateHandles == null || itemStateHandles.length == 0)
			throw new IllegalArgumentException(
					"State handles should not be null or empty"); //$NON-NLS-1$

		// fetchStates is not transactional
		return getScmItemService().fetchStates(itemStateHandles, properties);
	}

	public IVersionable[] configurationFetch(
			final ServiceConfigurationProvider configProvider,
			final IVersionableHandle[] versionableItemHandles,
			final String[] properties, final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {


		// checkValidity also asserts the read-access license, so an invalid or unlicensed provider
		// is refused before any fetch.
		if (configProvider == null
				|| !checkValidity(configProvider)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		} 

		if (versionableItemHandles == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		// At most 2048 handles per call; 2048 passes, 2049 is rejected.
		if (versionableItemHandles.length > 2048) {
			String msg = "Item handle array cannot exceed %s elements."; //$NON-NLS-1$
			throw new TeamRepositoryException(new IllegalArgumentException(
					String.format(msg, 2048)));
		}
		// Every handle must be non-null; one null entry rejects the whole request.
		for (int i = 0; i < versionableItemHandles.length; i++) {
			if (versionableItemHandles[i] == null)
				throw new TeamRepositoryException(new IllegalArgumentException());
		}

		checkSyncTimes(syncTimes);

		Object finalResult = runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				return internal.configurationFetch(
						configProvider, versionableItemHandles, properties,
						syncTimes, monitor);
			}
		}, monitor);
		return (IVersionable[]) finalResult;
	}

	public ComponentizedFetchResult[] configurationBatchFetch(
			final ServiceConfigurationProvider[] configProviders,
			final ComponentizedFetchParameter[] toFetch,
			final String[] properties, final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {

		if (configProviders == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		for (ServiceConfigurationProvider config : configProviders) {
			if (config == null || !checkValidity(config)) {
				throw new TeamRepositoryException(
						new IllegalArgumentException());
			}
		}

		if (toFetch == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		// Providers and parameters are paired by index, so both arrays must be the same length.
		if (toFetch.length != configProviders.length)
			throw new TeamRepositoryException(new IllegalArgumentException());

		// The 2048 limit applies to the sum over all parameters, e.g. three parameters with 1000,
		// 1000 and 49 handles total 2049 and are rejected.
		int totalSize = 0;
		for (ComponentizedFetchParameter parm : toFetch) {
			if (parm == null)
				throw new TeamRepositoryException(
						new IllegalArgumentException());

			// The list is raw, so each element is checked to be a versionable handle before the
			// transaction casts it.
			List handles = parm.getHandles();
			for (Object h : handles) {
				if (h == null) {
					throw new TeamRepositoryException(
							new IllegalArgumentException());
				}
				if (!(h instanceof IVersionableHandle)) {
					throw new TeamRepositoryException(
							new IllegalArgumentException());
				}
			}
			totalSize += handles.size();
		}

		if (totalSize > 2048) {
			String msg = "Item handle array cannot exceed %s elements."; //$NON-NLS-1$
			throw new TeamRepositoryException(new IllegalArgumentException(
					String.format(msg, 2048)));
		}

		checkSyncTimes(syncTimes);

		return (ComponentizedFetchResult[]) runInTransaction(true,
				new IScmRunnable<ComponentizedFetchResult[]>() {
					public ComponentizedFetchResult[] run(IScmService internal,
							IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException {
						return internal.configurationBatchFetch(configProviders,
								toFetch, properties, syncTimes, monitor);
					}
				}, monitor);
	}

	public ComponentizedFolderEntryReport[] configurationBatchChildEntriesForRoot(
			final IWorkspaceHandle workspace,
			final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {

		if (workspace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

		checkSyncTimes(syncTimes);

		return runInTransaction(true, new IScmRunnable<ComponentizedFolderEntryReport[]>() {

			public ComponentizedFolderEntryReport[] run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				return internal.configurationBatchChildEntriesForRoot(
						workspace, syncTimes, monitor);
			}
		}, monitor);
	}

	
	public IFolder configurationRootFolder(final ServiceConfigurationProvider configProvider,
			final String[] properties, final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {

		if (configProvider == null
				|| !checkValidity(configProvider)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

		// check sync times
		checkSyncTimes(syncTimes);

		Object root = runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				return internal.configurationRootFolder(configProvider, properties,
						syncTimes, monitor);
			}

		}, monitor);
		return (IFolder) root;
	}

	public IAncestorReport[] configurationDetermineAncestorsInHistory(
			final ServiceConfigurationProvider configProvider,
			final IVersionableHandle[] versionableItemHandles,
			final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {

		// Only providers with no configuration set are accepted here; a provider carrying a
		// configuration is rejected.
		if (configProvider == null
				|| !checkValidity(configProvider)
				|| ((ConfigurationProvider)configProvider).getConfiguration() != null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		} 

		if (versionableItemHandles == null) {
			throw new TeamRepositoryException(
					new IllegalArgumentException());
		}
		// Same 2048-handle cap as configurationFetch, but the message comes from the localized
		// bundle.
		if (versionableItemHandles.length > 2048) {
			throw new TeamRepositoryException(
					NLS.bind(
							Messages.getString("ScmService.45"), 2048), //$NON-NLS-1$
					new IllegalArgumentException());
		}
		for (int i = 0; i < versionableItemHandles.length; i++) {
			if (versionableItemHandles[i] == null) {
				throw new TeamRepositoryException(
						new IllegalArgumentException());
			}
		}

		checkSyncTimes(syncTimes);

		Object finalResult = runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				return internal
						.configurationDetermineAncestorsInHistory(configProvider, versionableItemHandles,
								syncTimes, monitor);
			}
		}, monitor);
		return (IAncestorReport[]) finalResult;
	}
	
	/**
	 * Returns false for any provider not of the concrete ConfigurationProvider type; for one that
	 * is, the read-access license is asserted first, which throws rather than returning false when
	 * missing.
	 */
	private boolean checkValidity(ServiceConfigurationProvider configProvider)
		throws TeamRepositoryException {
		
		if(!(configProvider instanceof ConfigurationProvider))
			return false;
		
		assertLicense("com.ibm.team.scm.readaccess.general"); //$NON-NLS-1$
		return ((ConfigurationProvider)configProvider).isValid();
	}

	/**
	 * Same rule as the configuration variant, for history providers.
	 */
	private boolean checkValidity(ServiceHistoryProvider historyProvider)
		throws TeamRepositoryException {
		
		if(!(historyProvider instanceof HistoryProvider))
			return false;
		
		assertLicense("com.ibm.team.scm.readaccess.general"); //$NON-NLS-1$
		return ((HistoryProvider)historyProvider).isValid();
	}
	
	
	public ChangeHistoryEntry[] getRelatedChangeEntries(final ServiceHistoryProvider historyProvider,
			final IChangeSetHandle cs,
			final ISynchronizationTimes[] syncTimes,
			final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
			
		// Also asserts the read-access license through checkValidity.
		if (historyProvider == null || !checkValidity(historyProvider)) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		} 

		if (cs == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		checkSyncTimes(syncTimes);

		Object finalResult = runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				return internal.getRelatedChangeEntries(historyProvider, 
						cs, syncTimes, monitor);
			}
		}, monitor);
		return (ChangeHistoryEntry[]) finalResult;
	}
	
	/**
	 * Delegates to updateComponents as a single add operation, never forced.
	 */
	public WorkspaceUpdateReportResult addComponent(final IWorkspaceHandle workspaceHandle,  
			final IComponentHandle component,  
	        final boolean produceDetailedReport,  
	        final WorkspaceRefreshParameter currentState,  
	        final ISynchronizationTimes[] syncTimes,  
	        final IRepositoryProgressMonitorHandle monitor)
                throws TeamRepositoryException {

		final IComponentOpDescriptor desc = IComponentOpDescriptor.FACTORY.addComponent(component, produceDetailedReport);

		// Passing false for force means conflicts are not overridden.
		return updateComponents(workspaceHandle, null, new IComponentOpDescriptor[] {desc}, false, currentState, syncTimes, monitor);
	}

	/**
	 * The force flag is passed through, unlike the add variants.
	 */
	public WorkspaceUpdateReportResult replaceComponent(final IWorkspaceHandle workspaceHandle,
			final IComponentHandle component, final IContextHandle seed, 
	        final boolean produceDetailedReports, final boolean force,
	        final WorkspaceRefreshParameter currentState,
	        final ISynchronizationTimes[] syncTimes,
	        final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
	
		final IComponentOpDescriptor desc = IComponentOpDescriptor.FACTORY.replaceComponent(component, seed,
				produceDetailedReports);

		return updateComponents(workspaceHandle, null, new IComponentOpDescriptor[] {desc}, force, currentState, syncTimes, monitor);
	}

	/**
	 * Adds the component with its state taken from sourceWorkspace; like addComponent it never
	 * forces.
	 */
	public WorkspaceUpdateReportResult addComponentFromWorkspace(final IWorkspaceHandle workspaceHandle,  
			final IComponentHandle component, 
	        final IWorkspaceHandle sourceWorkspace, 
	        final boolean produceDetailedReport,  
	        final WorkspaceRefreshParameter currentState,  
	        final ISynchronizationTimes[] syncTimes,  
	        final IRepositoryProgressMonitorHandle monitor)
                throws TeamRepositoryException {
                    
		final IComponentOpDescriptor desc = IComponentOpDescriptor.FACTORY.addComponent(component, sourceWorkspace, produceDetailedReport);

		return updateComponents(workspaceHandle, null, new IComponentOpDescriptor[] {desc}, false, currentState, syncTimes, monitor);
	}

    /**
     * Wraps a single add operation and delegates through updateComponents, so backup baselines are
     * created and force is off.
     */
    public WorkspaceUpdateReportResult addComponentFromBaseline(final IWorkspaceHandle workspaceHandle, IComponentHandle component, IBaselineHandle baseline, boolean produceDetailedReport, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        IComponentOpDescriptor desc = IComponentOpDescriptor.FACTORY.addComponent(component, baseline, produceDetailedReport);
        return updateComponents(workspaceHandle, (RemoteRepoDescriptor) null, new IComponentOpDescriptor[] {desc}, false, currentState, syncTimes, monitor);
    }

    /**
     * Wraps a single drop operation with no remote descriptor and force off.
     */
    public WorkspaceUpdateReportResult dropComponent(IWorkspaceHandle workspaceHandle, IComponentHandle component, boolean produceDetailedReport, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        IComponentOpDescriptor desc = IComponentOpDescriptor.FACTORY.dropComponent(component, produceDetailedReport);
        return updateComponents(workspaceHandle, (RemoteRepoDescriptor) null, new IComponentOpDescriptor[] {desc}, false, currentState, syncTimes, monitor);
    }

    
    /**
     * Validates every component operation and the caller's permissions outside the transaction,
     * then applies all operations in one write transaction so they succeed or fail together.
     */
    @Override
    public WorkspaceUpdateReportResult updateComponents2(final IWorkspaceHandle workspaceHandle,
            final RemoteRepoDescriptor remoteDescriptor, final IComponentOpDescriptor[] componentOperations,
            final boolean createBackupBaselines, final boolean force,
            final WorkspaceRefreshParameter currentState,
            final ISynchronizationTimes[] syncTimes,
            final IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        if (workspaceHandle == null) throw new TeamRepositoryException(new IllegalArgumentException());
        if (componentOperations == null) throw new TeamRepositoryException(new IllegalArgumentException());

        Set<UUID> components = new HashSet<UUID>(componentOperations.length);
        

        boolean remove = false,
                add = false,
                replace = false;
        
        for (int i = 0; i < componentOperations.length; i++) {
            
            IComponentOpDescriptor op = componentOperations[i];
            if (op == null) throw new TeamRepositoryException(new IllegalArgumentException());
            
            // Set.add returns false on a repeat id, so the whole request is rejected if any
            // component appears twice, before anything is fetched or changed.
            if (!components.add(op.getComponent().getItemId())) {
                // two operations on one component is not supported
                throw new TeamRepositoryException(new IllegalArgumentException("Cannot have 2 operations on 1 component"));
            }
            
            // Kinds are 1 add, 2 drop, 3 replace; any other value is rejected.
            switch (op.getKind()) {
            
            case 1: // add
                add = true;
                if (workspaceHandle.sameItemId(op.getReplaceOrAddSeed())) {
                    throw new TeamRepositoryException(new IllegalArgumentException("The source and target connection must not be the same"));
                }
                // An add with a history reference but no seed cannot be carried across to a remote
                // repository.
                if (op.getReplaceOrAddSeed() == null && op.getHistoryReference() != null && remoteDescriptor != null) {
                    throw new TeamRepositoryException(new IllegalArgumentException(Messages.getString("ScmReplicationService.historyRefNotSupported"))); //$NON-NLS-1$
                }
                break;
                
            case 2: // drop
                remove = true;
                if (op.getReplaceOrAddSeed() != null) {
                    throw new TeamRepositoryException(new IllegalArgumentException("Drop does not need a seed"));
                }
                break;
                
            case 3: // replace
                replace = true;
                // A replace needs either a seed or a history reference; a history reference alone
                // is only allowed locally, with no remote descriptor.
                if (op.getReplaceOrAddSeed() == null) {
                    if (op.getHistoryReference() == null) {
                        throw new TeamRepositoryException(new IllegalArgumentException("Replace operations require a seed"));
                    }
                    if (remoteDescriptor != null) {
                        throw new TeamRepositoryException(new IllegalArgumentException(Messages.getString("ScmReplicationService.historyRefNotSupported"))); //$NON-NLS-1$
                    }
                } else {
                    // Replacing from the target workspace itself is rejected, as it is for add.
                    if (op.getReplaceOrAddSeed().sameItemId(workspaceHandle)) {
                        throw new TeamRepositoryException(new IllegalArgumentException("The source and target connection must not be the same"));
                    }
                }                
                break;
                
            default:
                throw new TeamRepositoryException(new IllegalArgumentException("unknown component operation"));
            }
        }
        
        
        checkSyncTimes(syncTimes);
        // Capacity 3 matches the three possible action kinds; each kind is added once however many
        // operations share it, in the fixed order remove, add, replace.
        List<String> actions = new ArrayList<String>(3);
        if (remove) {
            actions.add("modify/stream/components/remove");
        }
        if (add) {
            actions.add("modify/stream/components/add");
        }
        if (replace) {
            actions.add("modify/stream/components/replace");
        }
        
        IWorkspace targetWorkspace = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(workspaceHandle, IRepositoryItemService.COMPLETE);
        // The lock check needs the set of component ids collected above, so it must run after the
        // validation loop; the set is dropped right after since it is not used again.
        assertStreamAndComponentsNotLocked(targetWorkspace, components);
        components = null;
        
        String[] action = actions.toArray(new String[0]);
        
        ModifyStreamOperationData opData = null;
        // Operation data for process advice is built only for streams; for a plain workspace the
        // permission check gets null data.
        if(targetWorkspace.isStream()) {
        	opData = new ModifyStreamOperationData(workspaceHandle, 4);
        	opData.addChange(new StreamComponentChanges(remoteDescriptor, componentOperations));
        }
        assertAllPermissions(workspaceHandle, action, opData);
              
        
        LiveDataCollection supplements = null;
        // Replication is negotiated only when a remote descriptor is given and passes
        // checkDescriptor; otherwise supplements stays null and the transaction runs without live
        // data.
        if (remoteDescriptor != null && checkDescriptor(remoteDescriptor)) {
            UpdateComponentsOperationDescriptor op = ScmDtoFactory.eINSTANCE.createUpdateComponentsOperationDescriptor();
            op.getComponentOperations().addAll(Arrays.asList(componentOperations));
            supplements = ReplicationUtil.negotiateReplication(remoteDescriptor, op, this, monitor);
            
           
        }
        

        WorkspaceUpdateReportResult result;
        
        result = (WorkspaceUpdateReportResult) runInTransaction(false, new ScmRunnable() {
            
            @Override
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                // currentState is passed as null to the internal call, so the refresh parameter
                // given by the caller is not forwarded.
                WorkspaceUpdateReportResult response = internal.updateComponents2(workspaceHandle, remoteDescriptor, componentOperations, createBackupBaselines, force, null, syncTimes, monitor);
                
                // The report is built after the save inside the same transaction, so it reflects
                // the committed component changes.
                return ScmService.getUpdateReportAfterSave(response, workspaceHandle, false);
            }
            
        }, supplements, defaultValidator, monitor);

        
        return result;
        
    }

    /**
     * Same as updateComponents2 with createBackupBaselines always true.
     */
    public WorkspaceUpdateReportResult updateComponents(IWorkspaceHandle workspaceHandle, RemoteRepoDescriptor remoteDescriptor, IComponentOpDescriptor[] componentOperations, boolean force, WorkspaceRefreshParameter currentState, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        return updateComponents2(workspaceHandle, remoteDescriptor, componentOperations, true, force, currentState, syncTimes, monitor);
    }
    
    @Override
    public PastComponent[] getPastComponents(final IWorkspaceHandle workspaceHandle, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // check the arguments at the edge of the system
        if (workspaceHandle == null) throw new TeamRepositoryException(new IllegalArgumentException());
        checkSyncTimes(syncTimes);
        
        Object finalResult = runInTransaction(true, new IScmRunnable() {

            @Override
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle internalMonitor) throws TeamRepositoryException {
                return internal.getPastComponents(workspaceHandle, syncTimes, internalMonitor);
            }
            
        }, monitor);
        
        return (PastComponent[]) finalResult;
    }

    @Override
    public HistoricBasis[] getComponentHistory(final IWorkspaceHandle workspaceHandle, final IComponentHandle componentHandle, final long start, final long max, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        
        // check arguments at the edge of the service layer
        if (workspaceHandle == null) throw new TeamRepositoryException(new IllegalArgumentException());
        if (componentHandle == null) throw new TeamRepositoryException(new IllegalArgumentException());
        // start may be 0 but max must be at least 1, so an empty page cannot be requested.
        if (start < 0) throw new TeamRepositoryException(new IllegalArgumentException());
        if (max < 1) throw new TeamRepositoryException(new IllegalArgumentException());
        checkSyncTimes(syncTimes);
        
        
        Object finalResult = runInTransaction(true, new IScmRunnable() {

            @Override
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                return internal.getComponentHistory(workspaceHandle, componentHandle, start, max, syncTimes, monitor);
            }
            
        }, monitor);
        
        return (HistoricBasis[]) finalResult;
    }
    
    
    
    @Override
    public BaselinesInHistoryResult getBaselinesInHistory(final ServiceHistoryProvider historyProvider, final int max, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (historyProvider == null || !checkValidity(historyProvider)) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        // ensure argument is sane
        if (max < 1) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        
        // ensure time markers are sane
        checkSyncTimes(syncTimes);
        
        return runInTransaction(true, new IScmRunnable<BaselinesInHistoryResult>() {
            
            @Override
            public BaselinesInHistoryResult run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                return internal.getBaselinesInHistory(historyProvider, max, syncTimes, monitor);
            }
        }, monitor);
    }

    @Override
    public MergedBaselineResult getMergedBaselineHistory(final IWorkspaceHandle workspace, final IComponentHandle component, final MergedBaselinePositionMarker position, final int max, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        
        if (workspace == null) throw new TeamRepositoryException(new IllegalArgumentException());
        if (component == null) throw new TeamRepositoryException(new IllegalArgumentException());
        if (max < 1) throw new TeamRepositoryException(new IllegalArgumentException());
        
        if (position != null) {
            // A finished history cannot also carry a baseline position, and cannot use index -1.
            if (position.isFinishedHistory() && position.getBaseline() != null) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
            
            // either no baseline is given, or the baseline is persisted and thus has an Id
            if (position.getBaseline() != null && position.getBaseline().getItemId() == null) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
    
            // -2 is still accepted
            if (position.getIndex() < -2) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
            
            if (position.isFinishedHistory() && position.getIndex() == -1) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }

        }
        
        
        checkSyncTimes(syncTimes);
        
        
        return runInTransaction(true, new IScmRunnable<MergedBaselineResult>() {
            @Override
            public MergedBaselineResult run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                return internal.getMergedBaselineHistory(workspace, component, position, max, syncTimes, monitor);
            }
        }, monitor);
        
    }

    @Override
    public IChangeSetLinkSummary[] getChangeSetLinkSummaries(final IChangeSetHandle[] changeSets, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        
        if (changeSets == null) throw new TeamRepositoryException(new IllegalArgumentException());
        // At most 1024 change sets are accepted per call; an empty array is allowed and passed
        // through.
        if (changeSets.length > 1024) throw new TeamRepositoryException(new IllegalArgumentException());
        for (int i = 0; i < changeSets.length; i++) {
            if (changeSets[i] == null) throw new TeamRepositoryException(new IllegalArgumentException());
        }

        checkSyncTimes(syncTimes);
        
        
        Object finalResult = runInTransaction(true, new IScmRunnable() {
            @Override
            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                return internal.getChangeSetLinkSummaries(changeSets, syncTimes, monitor);
            }
        }, monitor);
                
        return (IChangeSetLinkSummary[]) finalResult;
        
    }
    
    @Override
    public CreateLinksResult createLinks(
            final String linkTypeId,
    		final IWorkspaceHandle workspace,
            final IChangeSetHandle changeSet,
            final String[] resourceUris,
            final String[] comments,
            final String[] extraInfos,
            final String[] contentTypes,
            final boolean doBacklink,
            final boolean force,
            final IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {

        if (changeSet == null) throw new TeamRepositoryException(new IllegalArgumentException());
        if (resourceUris == null) throw new TeamRepositoryException(new IllegalArgumentException());
        for (int i = 0; i < resourceUris.length; i++) {
            if (resourceUris[i] == null) throw new TeamRepositoryException(new IllegalArgumentException());
        }
        // Comments, extra infos and content types are optional, but when given each must line up
        // one to one with resourceUris.
        if (comments != null && comments.length != resourceUris.length) throw new TeamRepositoryException(new IllegalArgumentException());
        if (extraInfos != null && extraInfos.length != resourceUris.length) throw new TeamRepositoryException(new IllegalArgumentException());
        if (contentTypes != null && contentTypes.length != resourceUris.length) throw new TeamRepositoryException(new IllegalArgumentException());

        // The outer runnable runs under process advice; backlinks on the remote resources are
        // updated first, outside any repository transaction, and the local links are saved
        // afterwards in their own write transaction.
        RepositoryRunnable outerRunnable = new RepositoryRunnable() {
            
            @Override
            public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
                boolean backLinksAdded = false;
                if (doBacklink) {
                    String repoURI = getRequestRepositoryURL();
                    URI changeSetURI = ChangeSetLocationFactory.createChangeSetWebURL(changeSet, workspace, repoURI, null);

                    IChangeSet cs = (IChangeSet) getRepositoryItemServiceForScm().fetchItem(changeSet, IRepositoryItemService.COMPLETE);
                    String linkedResourceComment = cs.getComment();
                    

                    IHttpClient httpAccess = getService(IHttpService.class).getHttpClient(true);
    
                    CALMBackLinkUpdater updater = new CALMBackLinkUpdater(changeSetURI.toString(), linkedResourceComment);
                    List<CALMBackLinkUpdater.BackLinkChange> changes = new ArrayList<CALMBackLinkUpdater.BackLinkChange>();
                    for (String resourceUri : resourceUris) {
                        // Each resource URI gets one ADD backlink pointing back at the change set
                        // web URL, labelled with the change set comment.
                        CALMBackLinkUpdater.BackLinkChange change = new CALMBackLinkUpdater.BackLinkChange(resourceUri, "com.ibm.team.filesystem.oslc_cm.change_request.change_set", CALMBackLinkUpdater.OperationType.ADD);
                        changes.add(change);
                    }
    
                    try {
                        IStatus status = updater.updateBacklinks(httpAccess, changes, false);
                        backLinksAdded = status.isOK();
                    } catch (NotLoggedInException ex) {
                        // not-logged-in errors always propagate, even with force
                        throw ex;
                    } catch (TeamRepositoryException e) {
                        // with force, a failed backlink update is ignored
                        if (!force) {
                            throw e;
                        }
                    }
                }
                CreateLinksResult result = ScmDtoFactory.eINSTANCE.createCreateLinksResult();
                result.setBacklinksAdded(backLinksAdded);
                
                // Links are created when forced, when no backlink was asked for, or when the
                // backlink update reported OK; a non-OK status without force returns a result with
                // backlinksAdded false and no links.
                boolean doLinks = force
                        || !doBacklink
                        || (doBacklink && backLinksAdded);

                if (doLinks) {
                    Object linksResult = runInTransaction(false, new IScmRunnable() {
                        @Override
                        public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                            return internal.createLinks(linkTypeId, workspace, changeSet, resourceUris, comments, extraInfos, contentTypes, doBacklink, force, monitor);
                        }
                    }, null);
                    CreateLinksResult result2 = (CreateLinksResult) linksResult;
                    result.getLinksAdded().addAll(result2.getLinksAdded()); // copy over links added
                }

                return result;
            }
            
        };
        
        CreateLinksResult result = (CreateLinksResult) advise("com.ibm.team.scm.server.modifyChangesetChangeRequest", changeSet, SaveClosedChangeSetOperationData.ChangeType.ADD_LINK, resourceUris, outerRunnable); 
        
        return result;
    }

    @Override
    public void deleteLinks(final ILink[] links, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (links == null) throw new TeamRepositoryException(new IllegalArgumentException());

        for (int i = 0; i < links.length; i++) {
            if (links[i] == null) throw new TeamRepositoryException(new IllegalArgumentException());
        }

        ArrayList<String> uris = new ArrayList<String>();
        // Only URI references that yield a URI are collected for the advisor; item references and
        // null targets are skipped, so the URI list may be shorter than links.
        for (ILink curLink : links) {
            IReference iRef = curLink.getTargetRef();
            if (iRef != null && iRef.isURIReference()) {
                URI uri = iRef.createURI();
                if (uri != null) {
                    uris.add(uri.toString());
                }
            }
        }

        RepositoryRunnable outerRunnable = new RepositoryRunnable() {
            @Override
            public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
                runInTransaction(false, new IScmRunnable() {
                    
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                        internal.deleteLinks(links, monitor);
                        return null;
                    }
                }, null);
                return null;
            }
        };

        // links[0] is read unguarded, so an empty links array gets past the null checks and fails
        // here rather than with IllegalArgumentException; the first link's source is taken as the
        // change set for all links.
        advise("com.ibm.team.scm.server.modifyChangesetChangeRequest", (IChangeSetHandle) ((IItemReference) links[0].getSourceRef()).getReferencedItem(), SaveClosedChangeSetOperationData.ChangeType.REMOVE_LINK, uris.toArray(new String[uris.size()]), outerRunnable);
    }

    /**
     * Both baseline arrays must be non-null with no null entries. They may be empty, and they may
     * differ in length.
     */
    @Override
    public IUpdateReport compareBaselineConfigurations(final IBaselineHandle[] sourceBaselines, final IBaselineHandle[] targetBaselines, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (sourceBaselines == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        for (int i = 0; i < sourceBaselines.length; ++i)
            if (sourceBaselines[i] == null)
                throw new TeamRepositoryException(new IllegalArgumentException());
        if (targetBaselines == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        for (int i = 0; i < targetBaselines.length; ++i)
            if (targetBaselines[i] == null)
                throw new TeamRepositoryException(new IllegalArgumentException());
        checkSyncTimes(syncTimes);

        Object result = runInTransaction(
                true,
                new AbstractScmService.IScmRunnable() {
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                        IUpdateReport result = internal.compareBaselineConfigurations(sourceBaselines, targetBaselines, syncTimes, monitorHandle);
                        // prefetch needed?
                        return result;
                    }
                },
                monitor);
        return (IUpdateReport) result;
    }

    @Override
    public IUpdateReport compareWorkspaceConfigurations(final IWorkspaceHandle sourceWorkspace, 
            final IWorkspaceHandle targetWorkspace,
            final IComponentHandle[] componentsToConsider,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        if (sourceWorkspace == null || targetWorkspace == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // A null component array is allowed. Only its entries are checked, and only when the array
        // is given.
        if (componentsToConsider != null) {
            for (int i = 0; i < componentsToConsider.length; ++i)
                if (componentsToConsider[i] == null)
                    throw new TeamRepositoryException(new IllegalArgumentException());
        }
        // A read-access license is required before any comparison work starts.
        assertLicense("com.ibm.team.scm.readaccess.general"); //$NON-NLS-1$
        IUpdateReport result = (IUpdateReport) runInTransaction(true,
                new AbstractScmService.IScmRunnable() {
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                        return internal.compareWorkspaceConfigurations(sourceWorkspace, targetWorkspace, componentsToConsider, monitorHandle);
                    }
                },
                monitor);
        return result;
    }

    @Override
    public IUpdateReport compareBaselineSetConfigurations(final IBaselineSetHandle sourceBaselineSet, 
            final IBaselineSetHandle targetBaselineSet,
            final IComponentHandle[] componentsToConsider,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        if (sourceBaselineSet == null || targetBaselineSet == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // As with the workspace comparison, a null component array is allowed, but a given array
        // may not contain null entries.
        if (componentsToConsider != null) {
            for (int i = 0; i < componentsToConsider.length; ++i)
                if (componentsToConsider[i] == null)
                    throw new TeamRepositoryException(new IllegalArgumentException());
        }
        IUpdateReport result = (IUpdateReport) runInTransaction(true,
                new AbstractScmService.IScmRunnable() {
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                        return internal.compareBaselineSetConfigurations(sourceBaselineSet, targetBaselineSet, componentsToConsider, monitorHandle);
                    }
                },
                monitor);
        return result;
    }
    
    @Override
    public WorkspaceUpdateReportResult resume(final IWorkspaceHandle workspaceHandle,
            final int flags, final IChangeSetHandle[] suspended,
            final WorkspaceRefreshParameter currentState,
            final ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        if (workspaceHandle == null || suspended == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        checkSyncTimes(syncTimes);
        // Streams cannot be resumed into, and only the workspace owner or an administrator may
        // resume.
        assertNotStream(workspaceHandle, Messages.getString("ScmService.27")); //$NON-NLS-1$
        assertWorkspaceOwnershipOrAdmin(workspaceHandle);

        // Duplicate change sets are rejected. A suspended change set named twice fails with the
        // ScmService.28 message, and a null entry fails before the duplicate check.
        Set suspendedChangeSetIds = new HashSet();
        for (int i=0; i<suspended.length; i++) {
            if (suspended[i] == null)
                throw new TeamRepositoryException(new IllegalArgumentException());
            if (!suspendedChangeSetIds.add(suspended[i].getItemId()))
                throw new TeamRepositoryException(Messages.getString("ScmService.28")); //$NON-NLS-1$
        }
 
        // bit 0 of the flags selects preflight mode
        final boolean preflight = (flags & 1) != 0;
        WorkspaceUpdateReportResult finalResult = (WorkspaceUpdateReportResult) runInTransaction(preflight,
                new AbstractScmService.ScmRunnable() {
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                        WorkspaceUpdateReportResult result = internal.resume(workspaceHandle, flags, suspended, currentState, syncTimes, monitorHandle);
                        // prefetch needed?
                        return getUpdateReportAfterSave(result, workspaceHandle, preflight);
                    }

                },
                monitor);
        // Subcomponent conflicts are resolved only after the resume transaction has returned, and
        // never in preflight mode.
        if (!preflight)
            resolveSubcomponentConflicts(workspaceHandle, finalResult, monitor);
        return finalResult;
    }

    @Override
    public WorkspaceRefreshResult[] refreshWorkspaces(final WorkspaceRefreshParameter[] parameterArray, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        if (parameterArray == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // The batch must hold between 1 and 1024 parameters, so an empty array is rejected along
        // with an oversized one, and every entry must name a workspace.
        if (parameterArray.length < 1 || parameterArray.length > 1024)
            throw new TeamRepositoryException(new IllegalArgumentException());
        for (int i = 0; i < parameterArray.length; ++i) {
            if (parameterArray[i] == null)
                throw new TeamRepositoryException(new IllegalArgumentException());
            if (parameterArray[i].getWorkspace() == null)
                throw new TeamRepositoryException(new IllegalArgumentException());
        }
        assertLicense("com.ibm.team.scm.readaccess.general"); //$NON-NLS-1$
        // The transaction type is read once, before the loop, so every retry is judged by the
        // state at entry rather than by any transaction opened inside the loop.
        ITransactionService txnSvc = (ITransactionService) getService(ITransactionService.class);
        int txnType = txnSvc.currentTransactionType();
        // A RetryableDatabaseException is retried only when the type read at entry was 1; any
        // other type rethrows it at once. There is no retry limit, so the loop repeats for as long
        // as the failure stays retryable.
        while (true) {
            try {
                Object finalResult = runInTransaction(true, 
                        new AbstractScmService.IScmRunnable() {
                            @Override
                            public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                                WorkspaceRefreshResult[] result = internal.refreshWorkspaces(parameterArray, monitorHandle);
                                // prefetch needed?
                                return result;
                            }

                        },
                        monitor);
                return (WorkspaceRefreshResult[]) finalResult;
            } catch (RetryableDatabaseException e) {
                // Don't retry if we're already in a transaction
                if (txnType != 1)
                    throw e;
            }
        }
    }

    @Override
    public IComponentHandle[] getComponentsContainingVersionable(final IWorkspaceHandle workspaceHandle,
            final IVersionableHandle versionableHandle,
            final ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (workspaceHandle == null || versionableHandle == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        checkSyncTimes(syncTimes);

        Object finalResult = runInTransaction(true,
                new AbstractScmService.IScmRunnable() {
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                        // The internal call gets a null monitor instead of the transaction's
                        // monitor handle, so no progress is reported from this step.
                        IComponentHandle[] result = internal.getComponentsContainingVersionable(workspaceHandle, versionableHandle, syncTimes, null);
                        // prefetch needed?
                        return result;
                    }

                },
                monitor);
        return (IComponentHandle[]) finalResult;
    }

    /**
     * The save runs in a write transaction (false) and passes no progress monitor handle.
     */
    private IRepositoryProgressMonitor doSaveProgress(final IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        return runInTransaction(false,
                new AbstractScmService.IScmRunnable<IRepositoryProgressMonitor>() {
                    @Override
                    public IRepositoryProgressMonitor run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                        return internal.saveProgress(monitor);
                    }

                }, null);
    }

    @Override
    public IRepositoryProgressMonitor saveProgress(final IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        // Only a working copy of the monitor can be saved. The IllegalArgumentException is thrown
        // unwrapped here, unlike the TeamRepositoryException wrapping used by the other checks.
        if (!monitor.isWorkingCopy())
            throw new IllegalArgumentException();
        
        // The flag is true when the current transaction type is anything other than 1. In that
        // case the save runs in a new, separate transaction, so the progress record is written
        // apart from the caller's transaction.
        final boolean inTxn = getTransactionService().currentTransactionType() != 1;
                
        // A StaleDataException restarts the save with no retry limit, so a record that keeps
        // changing underneath it keeps this loop running.
        while (true) {
            try {
                if (inTxn)
                    return (IRepositoryProgressMonitor) getTransactionService().runInNewTransaction(false, new ITransactionRunnable<IRepositoryProgressMonitor>() {
                        @Override
                        public IRepositoryProgressMonitor run() throws TeamRepositoryException {
                            return doSaveProgress(monitor);
                        }
                    });
                else
                    return doSaveProgress(monitor);
            } catch (StaleDataException e) {
                continue;
            }
        }
    }

    /**
     * The workspace is required, and the sync times are validated before the read transaction is
     * opened.
     */
    @Override
    public IComponentHandle[] getComponentsForWorkspace(final IWorkspaceHandle workspace, final ISynchronizationTimes[] times) throws TeamRepositoryException {
        if (workspace == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        checkSyncTimes(times);

        return runInTransaction(true,
                new AbstractScmService.IScmRunnable<IComponentHandle[]>() {
                    @Override
                    public IComponentHandle[] run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                        return internal.getComponentsForWorkspace(workspace, times);
                    }
                }, null);
    }

    @Override
    public IBaseline[] getMostRecentBaselinesAffecting(final IWorkspaceHandle workspace,
                                                       final IComponentHandle component,
                                                       IFolderHandle[] folders, 
                                                       IRepositoryProgressMonitorHandle monitor) 
                                                       throws TeamRepositoryException {
        if (workspace == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        if (component == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // A folder listed twice fails with the ScmService.29 message, and a null entry fails
        // first.
        Set folderItemIds = new HashSet();
        for (int i=0; i<folders.length; i++) {
            if (folders[i] == null)
                throw new TeamRepositoryException(new IllegalArgumentException());
            if (!folderItemIds.add(folders[i].getItemId()))
                throw new TeamRepositoryException(Messages.getString("ScmService.29")); //$NON-NLS-1$
        }

        // Unlike the other queries, this runs in a write transaction (false).
        return runInTransaction(false, 
                                new AbstractScmService.IScmRunnable<IBaseline[]>() {
                                    @Override
                                    public IBaseline[] run(IScmService internal, 
                                                           IRepositoryProgressMonitorHandle monitorHandle) 
                                                           throws TeamRepositoryException {
                                        return internal.getMostRecentBaselinesAffecting(workspace, component, folders, monitorHandle);
                                    }
                                }, monitor);
    }

    @Override
    public void initializeMostRecentBaselinesAffecting(final IWorkspaceHandle target, 
            final IComponentHandle component, 
            final IBaselineHandle[] baselines,
            IFolderHandle[] folders,
            IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException
    {
        // Only the target and the baseline array are checked here. Component and folders are
        // passed through unchecked.
        if (target == null)
            throw new TeamRepositoryException(new IllegalArgumentException());

        if (baselines == null)
            throw new TeamRepositoryException(new IllegalArgumentException());

        // Initialization writes, so it runs in a write transaction and returns nothing.
        runInTransaction(false,
                new AbstractScmService.IScmRunnable() {
                    @Override
                    public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                        internal.initializeMostRecentBaselinesAffecting(target, component, baselines, folders, monitorHandle);
                        return null;
                    }
                },
                monitor);
    }

    @Override
    public SiloedWorkspaceOperationDescriptor adviseGapScenario(final GapDescription description,
            final ISynchronizationTimes[] syncTimes,
            final ServiceHistoryProvider universe,
            IRepositoryProgressMonitorHandle monitor)
    throws TeamRepositoryException
    {
        // The description is required. The history provider is passed through unchecked.
        if (description == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        checkSyncTimes(syncTimes);
        return runInTransaction(true,
                new AbstractScmService.IScmRunnable<SiloedWorkspaceOperationDescriptor>() {
                    @Override
                    public SiloedWorkspaceOperationDescriptor run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                        return internal.adviseGapScenario(description, syncTimes, universe, monitorHandle);
                    }
                },
                monitor);
    }

    /**
     * The order matters. All lock lists are validated and collected first, then permissions are
     * checked for every affected stream, and only after that does anything change. A denied
     * permission therefore fails before any lock is touched.
     */
    public ContributorRefreshResult updateLocks(final LockParameter parm, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException
    {
        if (parm == null)
            throw new TeamRepositoryException(new IllegalArgumentException());

        Map<UUID, IWorkspaceHandle> streams = new HashMap<UUID, IWorkspaceHandle>();
        Map<UUID, Collection<IContributorHandle>> transfers = new HashMap<UUID, Collection<IContributorHandle>>();
        Set<UUID> destroyStreams = new HashSet<UUID>();
        // Each call fills only the collections it is given. Acquire, transfer and release fill
        // streams, transfer also fills transfers, and destroy fills only destroyStreams, so
        // destroyed streams are checked under their own permission below.
        checkLocks(parm.getToAcquire(), streams, null, null);
        checkLocks(parm.getToAcquireSubtree(), streams, null, null);
        checkLocks(parm.getToTransfer(), streams, transfers, null);
        checkLocks(parm.getToDestroy(), null, null, destroyStreams);
        checkLocks(parm.getToRelease(), streams, null, null);
        checkLocks(parm.getToReleaseSubtree(), streams, null, null);

        IPermissionService permissionService = (IPermissionService) getService(IPermissionService.class);
        // An array is used so the flag can be set inside the try block and still be read
        // afterwards. It stays false whenever the JazzAdmins check throws
        // PermissionDeniedException.
        boolean[] isAdmin = new boolean[]{false};
        try {
            permissionService.assertPermission("JazzAdmins"); //$NON-NLS-1$
            isAdmin[0] = true;
        } catch (PermissionDeniedException e) {
            // ignore
        }

        // Members of JazzAdmins skip the per-stream checks. Everyone else needs the manage
        // permission on each stream being changed and the destroy permission on each stream whose
        // locks are destroyed.
        if (!isAdmin[0]) {
            for (IWorkspaceHandle stream : streams.values())
                assertAllPermissions(stream, new String[] { "modify/stream/locks/manage" }); //$NON-NLS-1$
            for (UUID streamId : destroyStreams) {
                // Only the stream ids are known for destroyed locks, so a handle is built from the
                // id with no state id to run the permission check.
                IWorkspaceHandle stream = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(streamId, null);
                assertAllPermissions(stream, new String[] { "modify/stream/locks/destroy" }); //$NON-NLS-1$
            }
        }

        // The admin flag is passed on so the stream and component lock update can apply the same
        // exemption.
        List<WorkspaceLocks> streamLockResult = updateStreamAndComponentLocks(parm, repoMonitor, isAdmin[0]);

        // Each transfer key is looked up in streams. Transfers are collected by the same
        // checkLocks call that fills streams, so every transfer key has a matching stream entry
        // here.
        for (Map.Entry<UUID, Collection<IContributorHandle>> e: transfers.entrySet()) {
            UUID streamId = e.getKey();
            IWorkspaceHandle stream = streams.get(streamId);
            Collection<IContributorHandle> contributors = e.getValue();
            IWorkspace targetWorkspace = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(stream, IRepositoryItemService.COMPLETE);
            for (IContributorHandle cont: contributors) {
                // The ownership override runs the modifyStream advisors once for each contributor
                // receiving locks. The operation's block does nothing, so only the process checks
                // have any effect.
                ProcessOverride override = new WorkspaceOwnershipProcessOverride(this, targetWorkspace, cont);
                RepositoryRunnable processBlock = new RepositoryRunnable() {
                    @Override
                    public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
                        return null;
                    }
                };
                
                IProcessServerService processService = getProcessService();
                IRepositoryItemService itemService = getRepositoryItemServiceForScm();
                RunnableAdvisableOperation operation = new ServerAdvisableOperation(this, processService, itemService, 
                    (IScmQueryService) getService(IScmQueryService.class), cont, "com.ibm.team.scm.server.modifyStream", null, targetWorkspace); //$NON-NLS-1$

                operation.setBlock(processBlock);
                operation.setAction(new String[] { "modify/stream/locks/manage" }); //$NON-NLS-1$
                operation.setProcessOverride(override);
                // A failing advisor throws out of this method before the item locks below are
                // applied.
                operation.processExec();                
            }
        }

        // Item locks are applied in their own write transaction, after the stream lock update and
        // the ownership checks.
        runInTransaction(false,
                new AbstractScmService.IScmTransactionContextRunnable<Object>() {
                    @Override
                    public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                        ApplyItemLocksOperation op = new ApplyItemLocksOperation(parm, rtc);
                        return op.run(monitor);
                    }

                },
                repoMonitor);
        
        // Contributor state is read in a further transaction so it reflects the locks just
        // applied. The stream lock results gathered earlier are added to it.
        return (ContributorRefreshResult) runInTransaction(false,
                new AbstractScmService.IScmTransactionContextRunnable<ContributorRefreshAfterSave>() {

                    @Override
                    public ContributorRefreshAfterSave run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                        // At most CONTRIBUTOR_DELTA_PER_INVOCATION entries of contributor state
                        // are gathered in one call.
                        ContributorRefreshResult result = ContributorUtils.getContributorState(IScmService.CONTRIBUTOR_DELTA_PER_INVOCATION, rtc);
                        result.getLocks().addAll(streamLockResult);
                        return new AbstractScmService.ContributorRefreshAfterSave(result);
                    }
                },
                repoMonitor);
    }

    /**
     * Splits the requested locks and releases into four groups: streams to lock, streams to
     * unlock, components to lock and components to unlock. Each group is handled in its own write
     * transaction, in that order. Components are grouped per workspace in sets, so a component
     * repeated for the same workspace is locked once. An entry with an empty component list and no
     * stream flag contributes nothing. When isAdmin is false, the manage-locks permission is
     * asserted on every affected stream before that group's transaction runs. The returned list
     * describes only the acquired locks: first the locked streams, then one entry per workspace
     * listing its locked components. Releases add nothing to it.
     */
    private List<WorkspaceLocks> updateStreamAndComponentLocks(LockParameter parm, final IRepositoryProgressMonitorHandle repoMonitor, boolean isAdmin) throws TeamRepositoryException {
        List<IWorkspaceHandle> streamsToLock = new ArrayList<IWorkspaceHandle>();
        List<IWorkspaceHandle> streamsToUnlock = new ArrayList<IWorkspaceHandle>();

        Map<ItemId<IWorkspace>, Set<ItemId<IComponent>> > componentsToLock =  new HashMap<ItemId<IWorkspace>, Set<ItemId<IComponent>> >();
        Map<ItemId<IWorkspace>, Set<ItemId<IComponent>> > componentsToUnlock =  new HashMap<ItemId<IWorkspace>, Set<ItemId<IComponent>> >();
		for (WorkspaceLocks workspaceLock : parm.getToAcquire()) {
            if (workspaceLock.isStreamLock()) {
            	streamsToLock.add(workspaceLock.getWorkspace());
            } else {
            	Collection<IComponentHandle> components = workspaceLock.getComponentsToLock();
            	if (!components.isEmpty()) {
                    // ItemId is used as the map key so that different handle objects for the same
                    // workspace land in the same entry.
                    ItemId<IWorkspace> ws = ItemId.create(workspaceLock.getWorkspace());
            		for (IComponentHandle componentHandle : components) {
            			Set<ItemId<IComponent>> toLock = componentsToLock.get(ws);
            			if (toLock == null) {
            				toLock = new HashSet<ItemId<IComponent>>();
            				componentsToLock.put(ws, toLock);
            			}
            			ItemId<IComponent> comp = ItemId.create(componentHandle);
            			toLock.add(comp);
					}
            	}
            }
		}

		for (WorkspaceLocks workspaceLock : parm.getToRelease()) {
            if (workspaceLock.isStreamLock()) {
            	streamsToUnlock.add(workspaceLock.getWorkspace());
            } else {
            	Collection<IComponentHandle> components = workspaceLock.getComponentsToLock();
            	if (!components.isEmpty()) {
                    ItemId<IWorkspace> ws = ItemId.create(workspaceLock.getWorkspace());
            		for (IComponentHandle componentHandle : components) {
            			Set<ItemId<IComponent>> toUnlock = componentsToUnlock.get(ws);
            			if (toUnlock == null) {
            				toUnlock = new HashSet<ItemId<IComponent>>();
            				componentsToUnlock.put(ws, toUnlock);
            			}
            			ItemId<IComponent> comp = ItemId.create(componentHandle);
            			toUnlock.add(comp);
					}
            	}
            }
		}
		
		List<WorkspaceLocks> lockResults = new ArrayList<WorkspaceLocks>();
		if (!streamsToLock.isEmpty()) {		
			if (!isAdmin) {
				for (IWorkspaceHandle stream : streamsToLock) {
					assertAllPermissions(stream,new String[] { "modify/stream/locks/manageStreamAndComponent" }); //$NON-NLS-1$
			    }	
			}
			// The stream results are built from the array the internal call returns, not from the
			// request.
			IWorkspaceHandle[] lockedStreams = (IWorkspaceHandle[]) runInTransaction(false, new IScmRunnable() {
				public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
					return ((ScmServiceInternal)internal).internalLockStreams(streamsToLock.toArray(new IWorkspaceHandle[0]), monitorHandle);
				}
			}, repoMonitor);
			
			for (int i = 0; i < lockedStreams.length; i++) {
				WorkspaceLocks lockResult = ScmDtoFactory.eINSTANCE.createWorkspaceLocks();
				lockResult.setWorkspace(lockedStreams[i]);
				lockResults.add(lockResult);
			}
		}
		
		if (!streamsToUnlock.isEmpty()) {
			if (!isAdmin) {
				for (IWorkspaceHandle stream : streamsToUnlock) {
					assertAllPermissions(stream,new String[] { "modify/stream/locks/manageStreamAndComponent" }); //$NON-NLS-1$
			    }	
			}
		
			runInTransaction(false, new IScmRunnable() {
				public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
					((ScmServiceInternal)internal).internalUnlockStreams(streamsToUnlock.toArray(new IWorkspaceHandle[0]), monitorHandle);
					return null;
				}
			}, repoMonitor);
		}
		
		if (!componentsToLock.isEmpty()) {
			if (!isAdmin) {
				for (ItemId<IWorkspace> stream : componentsToLock.keySet()) {
					assertAllPermissions((IWorkspaceHandle) stream.toHandle(),new String[] { "modify/stream/locks/manageStreamAndComponent" }); //$NON-NLS-1$
			    }	
			}
			runInTransaction(false, new IScmRunnable() {
				public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
					((ScmServiceInternal)internal).internalLockComponents(componentsToLock, monitorHandle);
					return null;
				}
			}, repoMonitor);
			
			// The components reported here are the requested set for each workspace, not a value
			// returned by the lock call.
			for (Map.Entry<ItemId<IWorkspace>, Set<ItemId<IComponent>>> workspaceLock : componentsToLock.entrySet()) {
				WorkspaceLocks lockResult = ScmDtoFactory.eINSTANCE.createWorkspaceLocks();
				lockResult.setWorkspace((IWorkspaceHandle) workspaceLock.getKey().toHandle());
				for (ItemId<IComponent> component : workspaceLock.getValue()) {
					ComponentLocks componentLock = ScmDtoFactory.eINSTANCE.createComponentLocks();
					componentLock.setComponent((IComponentHandle)component.toHandle());
					lockResult.getComponentLocks().add(componentLock);
				}
				lockResults.add(lockResult);
			}
		}
		
		if (!componentsToUnlock.isEmpty()) {
			if (!isAdmin) {
				for (ItemId<IWorkspace> stream : componentsToUnlock.keySet()) {
					assertAllPermissions((IWorkspaceHandle) stream.toHandle(), new String[] { "modify/stream/locks/manageStreamAndComponent" }); //$NON-NLS-1$
			    }	
			}
			
			runInTransaction(false, new IScmRunnable() {
				public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
					((ScmServiceInternal)internal).internalUnlockComponents(componentsToUnlock,true, monitorHandle);
					return null;
				}
			}, repoMonitor);
		}		
		
		return lockResults;
	}

	/**
	 * Validates lock entries and fills whichever of the optional collectors are non-null: streams
	 * by id, the ids of streams to destroy, and, per workspace, the distinct contributors holding
	 * component locks. A null collection, a null entry or an entry without a workspace raises an
	 * IllegalArgumentException wrapped in a TeamRepositoryException.
	 */
	private void checkLocks(Collection<WorkspaceLocks> locks, Map<UUID, IWorkspaceHandle> streams, 
			Map<UUID, Collection<IContributorHandle>> transfers, Set<UUID> destroyStreams) throws TeamRepositoryException {
		if (locks == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		for (WorkspaceLocks lock : locks) {
			if (lock == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			IWorkspaceHandle workspace = lock.getWorkspace();
			if (workspace == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			if (lock.isStreamLock()) {
				return;
			}
			UUID wsId = workspace.getItemId();
			if (streams != null) {
				streams.put(wsId, workspace);
			}
			if (destroyStreams != null) {
				destroyStreams.add(wsId);
			}
			if (transfers != null) {
				// Contributors are keyed by item id, so a contributor holding locks on several
				// components appears only once per workspace.
				Map<UUID, IContributorHandle> contribs = new HashMap<UUID, IContributorHandle>();
				for (ComponentLocks cl : lock.getComponentLocks()) {
					for (ContributorLocks cont : cl.getContributorLocks()) {
						IContributorHandle contributor = cont.getContributor();
						contribs.put(contributor.getItemId(), contributor);
					}
				}
				transfers.put(wsId, contribs.values());
			}
		}
	}

	/**
	 * Read-only transaction that delegates to the internal service.
	 */
	public ContributorRefreshResult getContributorState(final ContributorRefreshParameter refreshParameter, IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		return runInTransaction(true, new IScmRunnable<ContributorRefreshResult>() {
			public ContributorRefreshResult run(IScmService internal,IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.getContributorState(refreshParameter, monitorHandle);
			}
		}, monitor);
	}

	/**
	 * Ensure that the logged in user has read access to the workspace and to all of the specified components within it.
	 * @param rtc
	 * @param ws
	 * @param comp
	 * @throws TeamRepositoryException 
	 * @throws PermissionDeniedException 
	 */
	protected void checkReadAccess(ScmTransactionContext rtc, final IWorkspaceHandle ws, final IComponentHandle... comp) throws TeamRepositoryException, PermissionDeniedException {
		// The list holds the workspace first and then the components in argument order, so index 0
		// of every later array refers to the workspace and index i refers to comp[i-1]. Capacity
		// is comp.length + 1, or 1 when no components are given.
		List<IItemHandle> toFetch = new ArrayList<IItemHandle>((comp != null) ? (comp.length + 1) : 1);
		toFetch.add(ws);
		if (comp != null) {
			toFetch.addAll(Arrays.asList(comp));
		}
		int left = toFetch.size();
		List<Item> toCheck = new ArrayList<Item>(toFetch.size());
		int j = 0;
		while (left > 0) {
			// Items are fetched in slices of at most 2048 handles. For example, 5000 handles take
			// three passes of 2048, 2048 and 904, with j advancing the start offset each time.
			int from = j * 2048;
			int size = Math.min(2048, left);
			// The results are appended in slice order, so toCheck keeps the same positions as
			// toFetch as long as each fetch returns its slice in order.
			toCheck.addAll(rtc.fetchLatest(toFetch.subList(from, from + size)));
			left -= size;
			++j;
		}
		// The validator returns one flag per item, matching toCheck by position.
		boolean[] checked = ReadAccessUtils.getFactory().getValidator(rtc).validateManagedItems(toCheck.toArray(new IManagedItem[toCheck.size()]));
		// The workspace is checked before any component, so a denied workspace is always reported
		// even if components are also denied.
		if (!checked[0]) {
			IWorkspace workspace = (IWorkspace)toCheck.get(0);
			// The message names the item as a stream or as a workspace, depending on which kind it
			// is.
			if (workspace.isStream()) {
				throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Stream"), //$NON-NLS-1$
						new Object[] { rtc.getLoggedInContributor().getName(), workspace.getName() }));
			} else {
				throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Workspace"), //$NON-NLS-1$
						new Object[] { rtc.getLoggedInContributor().getName(), workspace.getName() }));
			}
		}
		if (comp != null) {
			// Components start at index 1 because index 0 is the workspace. Only the first denied
			// component is reported.
			for (int i = 1; i < toCheck.size(); ++i) {
				if (!checked[i]) {
					IComponent component = (IComponent)toCheck.get(i);
					throw new PermissionDeniedException(NLS.bind(Messages.getString("ScmServiceInternal.PermissionDenied_Component"), //$NON-NLS-1$
							new Object[] { rtc.getLoggedInContributor().getName(), component.getName() }));
				}
			}
		}
	}

	/**
	 * Rejects a null workspace before opening a read transaction.
	 */
	public ComponentEntry[] getComponentEntries(final IWorkspaceHandle wh, IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		if (wh == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		return runInTransaction(true, new IScmRunnable<ComponentEntry[]>() {
			public ComponentEntry[] run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.getComponentEntries(wh, monitorHandle);
			}
		}, repoMonitor);
	}

	/**
	 * Passes a null monitor, because this method takes no progress monitor.
	 */
	public ComponentOwnerHandle getComponentOwnerRecord(final ComponentHandle component) throws TeamRepositoryException {
		if (component == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		return runInTransaction(true, new IScmRunnable<ComponentOwnerHandle>() {
			public ComponentOwnerHandle run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.getComponentOwnerRecord(component);
			}
		}, null);
	}

	public ConfigurationHandle historyGetConfiguration(final ChangeHistoryHandle chh) throws TeamRepositoryException {
		if (chh == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		return runInTransaction(true, new IScmRunnable<ConfigurationHandle>() {
			public ConfigurationHandle run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.historyGetConfiguration(chh);
			}
		}, null);
	}

	public ConfigurationHandle getConfigurationForComponentEntry(final ComponentEntryHandle entry, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (entry == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		ConfigurationHandle handle = runInTransaction(true, new IScmRunnable<ConfigurationHandle>() {
			public ConfigurationHandle run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.getConfigurationForComponentEntry(entry, monitorHandle);
			}
		}, monitor);
		traceServiceResult("getConfigurationForComponentEntry", handle); //$NON-NLS-1$
		return handle;
	}

	/**
	 * Uses the history graph node service instead of the plain SCM service. The hash must be
	 * non-null.
	 */
	public ConfigurationHandle getConfiguration(final String hash, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (hash == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		ConfigurationHandle handle = runInTransaction(true, new IScmHistoryGraphNodeRunnable<ConfigurationHandle>() {
			public ConfigurationHandle run(IScmHistoryGraphNodeService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.getConfiguration(hash, monitorHandle);
			}
		}, monitor);
		traceServiceResult("getConfiguration", handle); //$NON-NLS-1$
		return handle;
	}

	/**
	 * Argument checks, instruction checks and the license check all run before the write
	 * transaction starts, so a bad request opens no transaction. The comment and the current state
	 * may be null here and are passed through unchanged.
	 */
	public IChangeSetHandle createChangeSetForStream(final IWorkspaceHandle workspaceHandle, final IComponentHandle componentHandle, final String changeSetComment, 
			final ICommitParameter commitInstruction, final WorkspaceRefreshParameter currentState, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspaceHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (componentHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (commitInstruction == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// The cast means commitInstruction must be a CommitParameter. Any other implementation
		// fails with a ClassCastException.
		checkInstruction((CommitParameter) commitInstruction);
		assertLicense("com.ibm.team.scm.server.createPersonalWorkspace"); //$NON-NLS-1$
		IChangeSetHandle cs = runInTransaction(false, new ScmRunnable<IChangeSetHandle>() {
			public IChangeSetHandle run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.createChangeSetForStream(workspaceHandle, componentHandle,
					changeSetComment, commitInstruction, currentState, monitorHandle);
			}
		}, defaultValidator, monitor);
		return cs;
	}

	public TransferChangeSetsResult transferChangesFromRemoteRepository(final IChangeSetHandle[] sourceChangeSets, final RemoteRepoDescriptor remoteDescriptor, 
			final ContributorRefreshParameter currentState, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (sourceChangeSets == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// Every element must be non-null, not only the array itself.
		for (IChangeSetHandle cset : sourceChangeSets) {
			if (cset == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}
		if (remoteDescriptor == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		LiveDataCollection supplements = null;
		// Replication is negotiated only when the descriptor passes checkDescriptor. Otherwise
		// supplements stays null and the transaction runs without them.
		if (checkDescriptor(remoteDescriptor)) {
			final AcceptOperationDescriptor op = ScmDtoFactory.eINSTANCE.createAcceptOperationDescriptor();
			op.getChangeSets().addAll(Arrays.asList(sourceChangeSets));
			// Negotiation runs outside the write transaction, and its result is handed to the
			// transaction as supplementary data.
			supplements = ReplicationUtil.negotiateReplication(remoteDescriptor, op, this, monitor);
		}
		return runInTransaction(false, new IScmRunnable<TransferChangeSetsResult>() {
			public TransferChangeSetsResult run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.transferChangesFromRemoteRepository(sourceChangeSets, remoteDescriptor, currentState, monitorHandle);
			}
		}, supplements, defaultValidator, monitor);
	}
    public IBaselineSet cloneBaselineSetFromRemoteRepository(IBaselineSetHandle sourceBaselineSet, IWorkspaceHandle owningWorkspace, RemoteRepoDescriptor remoteDescriptor, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (sourceBaselineSet == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (owningWorkspace == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (remoteDescriptor == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		IWorkspaceHandle sourceArea = null;
		IProcessArea targetArea = null;
		String[] targetActionsIds = new String[] {
			"modify/stream/snapshots", //$NON-NLS-1$
        };
		// The owning workspace is fetched in full so that isStream() can pick the permission path;
		// both paths first require the caller to pass the ownership override check.
		IWorkspace newOwner = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(owningWorkspace, IRepositoryItemService.COMPLETE);
		if(newOwner.isStream()){
			new WorkspaceOwnershipProcessOverride(this,newOwner,getAuthenticatedContributor()).validateAndThrow();
			sourceArea = newOwner;
		}else{
			new WorkspaceOwnershipProcessOverride(this,newOwner,getAuthenticatedContributor()).validateAndThrow();
		}
		if(sourceArea!=null){
			assertAllPermissions(sourceArea, targetArea, 
					"com.ibm.team.scm.server.modifyStream", //$NON-NLS-1$
					new String[0], 
					targetActionsIds, null, null);
		}
		LiveDataCollection supplements = null;
		// Replication data is negotiated before the transaction opens, so the remote call never
		// runs while a transaction is held; when checkDescriptor returns false, supplements stays
		// null and the clone runs without remote data.
		final boolean runRemote = checkDescriptor(remoteDescriptor);	
		if (runRemote) {
			CloneSnapshotOperationDescriptor op = ScmDtoFactory.eINSTANCE.createCloneSnapshotOperationDescriptor();
			op.setSnapshot(sourceBaselineSet);
			supplements = ReplicationUtil.negotiateReplication(remoteDescriptor, op, this, monitor);
		}		
		IBaselineSet result = (IBaselineSet)runInTransaction(false, new IScmRunnable<Object>() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				IBaselineSet result = internal.cloneBaselineSetFromRemoteRepository(sourceBaselineSet, owningWorkspace, remoteDescriptor, monitorHandle);
				// The clone is wrapped so that the caller gets the item as it stands after the
				// transaction saves, not the copy held inside it.
				return new ItemCurrentAfterSave(result);
			}}, supplements, defaultValidator, monitor);
		return result;
	}
    
	public IAcceptCombinedUpdateReport prepareAcceptCombinedUpdateReport(
			final IWorkspaceHandle localWorkspaceHandle,
			final IWorkspaceHandle remoteWorkspaceHandle,
			final RemoteRepoDescriptor remoteDescriptor, int flags,
			final IComponentHandle[] componentFilter,
			final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		if (localWorkspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (remoteWorkspaceHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		// The flags are copied into a final local so the anonymous runnable can read them; they
		// are rejected before any transaction starts.
		final int allFlags = flags;
		if (!WorkspaceComparisonFlags.isValid(allFlags))
			throw new TeamRepositoryException(new IllegalArgumentException());
		// Sync times are checked before the read-only transaction, so a bad argument fails without
		// opening one.
		checkSyncTimes(syncTimes);
		Object finalResult = runInTransaction(true, new ScmRunnable() {
			public Object run(IScmService internal,	IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.prepareAcceptCombinedUpdateReport(
						localWorkspaceHandle, remoteWorkspaceHandle,
						remoteDescriptor, allFlags, componentFilter,
						syncTimes, monitorHandle);
			}}, defaultValidator, monitor);
		return (IAcceptCombinedUpdateReport) finalResult;
	}

	public HistoryGraphNodesDTO fetchHistoryGraphNodes(final String hash, final IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
		if (hash == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		// The transaction is read-only, and the result is traced outside it, after it completes.
		HistoryGraphNodesDTO dto =  runInTransaction(true, new IScmHistoryGraphNodeRunnable<HistoryGraphNodesDTO>() {

			public HistoryGraphNodesDTO run(IScmHistoryGraphNodeService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				return internal.fetchHistoryGraphNodes(hash, monitorHandle);
			}
		}, monitorHandle);
	traceServiceResult("fetchHistoryGraphNodes", dto); //$NON-NLS-1$
	return dto;
}

	public List<IVersionable> fetchRemoteVersionables(List<IVersionableHandle> handles, RemoteRepoDescriptor remoteDescriptor) throws TeamRepositoryException {
		// This call needs a valid transaction context of the given kind before it runs; the
		// descriptor and the handles are checked next, and handles must not be null.
		checkValidTransaction(3);
		checkDescriptor(remoteDescriptor);
		if (handles == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		return ReplicationUtil.fetchVersionables(remoteDescriptor, handles, this);
	}

	public WorkspaceUpdateReportResult harmonizeWorkspaceHistory(final IWorkspaceHandle workspace, final IWorkspaceHandle sourceWorkspaceHistory, RemoteRepoDescriptor remoteDescriptor, final IComponentHandle componentHandle, final WorkspaceRefreshParameter delta, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {		
		checkValidTransaction(1);
		if (workspace == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (sourceWorkspaceHistory == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (componentHandle == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		// Harmonizing history applies only to workspaces, not streams, and only the workspace
		// owner or an admin may do it.
		assertNotStream(workspace, Messages.getString("ScmService.18")); //$NON-NLS-1$
		assertWorkspaceOwnershipOrAdmin(workspace);
		
		final LiveDataCollection supplements;

		// A null descriptor means a purely local harmonize; in that case no replication is
		// negotiated and supplements stays null.
		if(remoteDescriptor!=null){
			HarmonizeHistoryOperationDescriptor op = ScmDtoFactory.eINSTANCE.createHarmonizeHistoryOperationDescriptor();
			op.setWorkspace(sourceWorkspaceHistory);
			op.setComponent(componentHandle);
			supplements = ReplicationUtil.negotiateReplication(remoteDescriptor, op, this, monitor);
		}
		else{
			supplements=null;
		}

		Object finalResult = runInTransaction(false, new ScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				WorkspaceUpdateReportResult result = internal.harmonizeWorkspaceHistory(
						workspace, sourceWorkspaceHistory, remoteDescriptor, componentHandle, delta, monitorHandle);
				// The report is rebuilt against the saved workspace state so the caller sees the
				// state after commit.
				return getUpdateReportAfterSave(result, workspace, false);
			}}, supplements, defaultValidator, monitor);
		return (WorkspaceUpdateReportResult) finalResult;
	}
	
	public ComponentEntry getComponentEntry(final IWorkspaceHandle workspace, final IComponentHandle component, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspace == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		if (component == null)
			throw new TeamRepositoryException(new IllegalArgumentException());
		return (ComponentEntry) runInTransaction(true, new IScmRunnable<ComponentEntry>() {
			public ComponentEntry run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
		    return internal.getComponentEntry(workspace, component, monitorHandle);
		}}, monitor);
		
	}
	
	public IComponent setComponentOwnerAndVisibility(IComponentHandle componentHandle, IAuditableHandle newOwnerHandle, IReadScope newScope, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (componentHandle == null) throw new TeamRepositoryException(new IllegalArgumentException());
		Component comp = (Component) getRepositoryItemServiceForScm().fetchItem(componentHandle, IRepositoryItemService.COMPLETE);
		// When both the owner and the scope are the sentinel values, nothing changes and the
		// component is returned as fetched, with no permission checks and no transaction.
		if (newOwnerHandle == NOOP_OWNER && newScope == DEFAULT_VISIBILITY)
			return comp;
		ComponentOwner currentOwner = (ComponentOwner) getRepositoryItemServiceForScm().fetchItem(getComponentOwnerRecord(comp), IRepositoryItemService.COMPLETE);
		IAuditableHandle finalNewOwner;
		IReadScope finalNewScope;
		// A sentinel owner keeps the current owner and applies only the requested scope.
		if (newOwnerHandle == NOOP_OWNER) {
			finalNewOwner = currentOwner.getOwner();
			finalNewScope = newScope;
		}
		else if (newScope == DEFAULT_VISIBILITY) {
			if (newOwnerHandle instanceof IContributorHandle)
				finalNewScope = IReadScope.FACTORY.createPrivateScope();
			else if (newOwnerHandle instanceof IProjectAreaHandle)
				finalNewScope = IReadScope.FACTORY.createProcessAreaScope();
			else if (newOwnerHandle instanceof ITeamAreaHandle) {
				if (currentOwner.getOwner() instanceof ITeamAreaHandle) {
					finalNewScope = currentOwner.getReadScope();
					if (finalNewScope instanceof IProcessAreaScope) {
						ProcessAreaScope scope = (ProcessAreaScope) finalNewScope;
						// Clearing the process area lets the inherited scope follow the new team
						// owner; a scope that still named the old area would fail the
						// owner-and-scope match in internalSetComponentOwnerAndVisibility.
						scope.setProcessArea(null);
					}
				}
				else {
					finalNewScope = IReadScope.FACTORY.createTeamAreaPrivateScope();
				}
			}
			else
				throw new TeamRepositoryException(new IllegalArgumentException("Don't know how to find default visibility for "+newOwnerHandle.getClass().getName()));
			finalNewOwner = newOwnerHandle;
		}
		else {
			finalNewOwner = newOwnerHandle;
			finalNewScope = newScope;
		}
		return internalSetComponentOwnerAndVisibility(comp, finalNewOwner, finalNewScope, syncTimes, monitor);
	}
	/**
	 * This checks owner and scope compatibility, then verifies permissions and runs advisors in
	 * one transaction, then applies the change in a second transaction. Each step must pass before
	 * the next one runs.
	 */
	private IComponent internalSetComponentOwnerAndVisibility(final Component component, final IAuditableHandle newOwnerHandle, IReadScope newScope, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

		if (newOwnerHandle == null) throw new TeamRepositoryException(new IllegalArgumentException());
		if (newScope == null) throw new TeamRepositoryException(new IllegalArgumentException());
		// Only a contributor or a process area may own a component; the checks below list which
		// scope types each owner kind accepts.
		if (!(newOwnerHandle instanceof IContributorHandle) && !(newOwnerHandle instanceof IProcessAreaHandle))
			throw new TeamRepositoryException(new IllegalArgumentException());
		
		if (newOwnerHandle instanceof IContributorHandle){
			if (!(newScope instanceof PrivateScope) 
					&& !(newScope instanceof PublicScope) 
					&& !(newScope instanceof ContributorDeferringScope)
					&& !(newScope instanceof AccessGroupScope)){
				throw new TeamRepositoryException(new IllegalArgumentException("Contributor owner is not compatible with scope:"+newScope.getClass().getName()));
			}
		}
		
		if (newOwnerHandle instanceof IProjectAreaHandle){		
			if (!(newScope instanceof ProcessAreaScope) 
					&& !(newScope instanceof AccessGroupScope)){
				throw new TeamRepositoryException(new IllegalArgumentException("Project Area owner is not compatible with scope: "+newScope.getClass().getName()));
			}
		}
		
		if (newOwnerHandle instanceof ITeamAreaHandle){		
			if (!(newScope instanceof TeamAreaPrivateScope) 
					&& !(newScope instanceof ProcessAreaScope) 
					&& !(newScope instanceof AccessGroupScope))
				throw new TeamRepositoryException(new IllegalArgumentException("Team Area owner is not compatible with scope: "+newScope.getClass().getName()));	
		}
				
		// A deferring scope must point at a project area that exists; a missing item becomes an
		// argument error instead of a not-found error.
		if (newScope instanceof ContributorDeferringScope) {
			ContributorDeferringScope cds = (ContributorDeferringScope)newScope;
			if (cds.getScope() == null)
				throw new TeamRepositoryException(new IllegalArgumentException("Missing scope"));
			if (!(cds.getScope() instanceof IProjectAreaHandle))
				throw new TeamRepositoryException(new IllegalArgumentException("Wrong scope type: "+ cds.getScope().getClass().getName()));
			try {
				getRepositoryItemServiceForScm().fetchItem(cds.getScope(), null);
			} catch (ItemNotFoundException e) {
				throw new TeamRepositoryException(new IllegalArgumentException("Scope not found", e));
			}
		}
		if (newScope instanceof ProcessAreaScope) {
			IAuditableHandle processArea = ((ProcessAreaScope)newScope).getProcessArea();
			// A process area scope with no process area is allowed, and it then follows the owner.
			// When one is set, it must be the same item as the new owner.
			if (processArea != null) {
				if (!(processArea instanceof IProcessAreaHandle))
					throw new TeamRepositoryException(new IllegalArgumentException());
				if (!processArea.sameItemId(newOwnerHandle)) {// If scope and process area owner are different -->Error
					throw new TeamRepositoryException(new IllegalArgumentException(("Owner and scope must match: " + processArea + " != " + newOwnerHandle)));
				}
			}
		}
		// The access group must exist before the scope is used.
		if (newScope instanceof IAccessGroupScope) {
			IAccessGroupService service = (IAccessGroupService) getService(IAccessGroupService.class);
			if (service.getAccessGroupForGroupContextId(((IAccessGroupScope)newScope).getAccessGroupId()) == null){
				throw new TeamRepositoryException(new IllegalAccessException("Access group not found"));
			}
		}

		checkSyncTimes(syncTimes);
		runInTransaction(false, new IScmTransactionContextRunnable<Object>() {
			public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				IAuditableHandle sourceArea = null;
				IProcessArea targetArea = null;
				String[] sourceActionsIds = ProcessUtils.computeComponentAttributeActionPaths(ScmProcessConstants.COMPONENT_OWNER);
				String[] targetActionsIds = new String[0];
				ComponentOwnerHandle ownerRecordHandle = ComponentUtils.findOwner(component, rtc);
				ComponentOwner ownerRecord = (ComponentOwner) rtc.fetchLatest((ISimpleItemHandle) ownerRecordHandle);
				IAuditableHandle oldOwner = ownerRecord.getOwner();
				ComponentPermissionsOverride componentPermissionsOverride = new ComponentPermissionsOverride(oldOwner, component, rtc);

				// By default, permission is checked on the component itself, using the owner
				// attribute actions.
				sourceArea = component;
				if(newOwnerHandle instanceof IProcessAreaHandle)
				{
					// When moving from a contributor to a process area, the old owner's override
					// is checked first, then the create action is checked on the new area, and the
					// override is dropped so it does not apply to that check.
					if(oldOwner instanceof IContributorHandle){
						componentPermissionsOverride.validateAndThrow();
						sourceActionsIds = new String[] {
								"modify/component/create", //$NON-NLS-1$
							};     
				        sourceArea = newOwnerHandle;
				        componentPermissionsOverride=null;
					}
					else if (oldOwner instanceof IProcessAreaHandle){
						// When moving between process areas, delete is checked on the old owner's
						// side and create on the target. If the project areas differ, create is
						// asserted on the target on its own, and the target is then cleared so it
						// is not checked twice.
						targetArea = (IProcessArea)rtc.fetchLatest((IAuditableHandle)newOwnerHandle);
						targetActionsIds = new String[] {
								"modify/component/create", //$NON-NLS-1$
							};
						try{
							IProcessArea currentOwner = (IProcessArea)rtc.fetchLatest(oldOwner);
							sourceActionsIds = new String[] {
									"modify/component/delete", //$NON-NLS-1$
								};
							if(!currentOwner.getProjectArea().sameItemId((targetArea).getProjectArea())){
								assertAllPermissions(targetArea, null, 
										"com.ibm.team.scm.server.modifyComponent", //$NON-NLS-1$
										targetActionsIds,
										new String[] {}, null, componentPermissionsOverride);
								targetArea=null;
								targetActionsIds = new String[] {};
							}
						}catch(ItemNotFoundException e){
							//DO NOTHING
						}
					}
				}
				else if(newOwnerHandle instanceof IContributorHandle){
					// Moving from a process area to a contributor checks the delete action; moving
					// from a contributor to a contributor checks the visibility actions through a
					// fresh override.
					if(oldOwner instanceof IProcessAreaHandle){
						sourceActionsIds = new String[] {
								"modify/component/delete", //$NON-NLS-1$
							};
					}
					else{
						sourceActionsIds = ProcessUtils.computeComponentAttributeActionPaths(ScmProcessConstants.COMPONENT_VISIBILITY);
						if(oldOwner instanceof IContributorHandle){							
							componentPermissionsOverride = new ComponentPermissionsOverride(oldOwner, component, rtc);
							sourceArea = component;
						}
						else{
							// An old owner that is neither a contributor nor a process area cannot
							// be moved to a contributor.
							throw new TeamRepositoryException(new IllegalArgumentException());
						}
					}
				}

				assertAllPermissions(
					sourceArea,
					targetArea,
					"com.ibm.team.scm.server.modifyComponent", //$NON-NLS-1$
		            sourceActionsIds,
		            targetActionsIds,
		            null,
		       		componentPermissionsOverride);
										 
				// run the component advisors for the change of owner to a process area
				if(newOwnerHandle instanceof IProcessAreaHandle)
				{
					final IProcessArea pa = (IProcessArea)rtc.fetchLatest((IAuditableHandle)newOwnerHandle);
					IComponentModificationData data = new IComponentModificationData() {
						public OpType getOpType() {
							return OpType.CHANGE_OWNER;
						}
						public IAuditableHandle getNewOwner() {
							return pa;
						}
						public String getNewName() {
							return null;
						}
						public IAuditableHandle getPreviousOwner() {
							return oldOwner;
						}
						public String getPreviousName() {
							return component.getName();
						}
						public IComponentHandle getComponent() {
							return component;
						}							
					};
					// The advisors get the new area, the previous owner and the unchanged name; a
					// null new name means the component is not being renamed.
					ProcessUtils.runAdvisorsFor("com.ibm.team.scm.server.component", //$NON-NLS-1$
							null, pa, component, data, null, rtc);
				}
				return null;
			}
		}, monitor);
		
		// The change is applied in a second write transaction only after the checks and advisors
		// above have passed; the result is wrapped so the caller gets the saved item.
		Object finalResult = runInTransaction(false, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
				IComponent result = internal.setComponentOwnerAndVisibility(component, newOwnerHandle, newScope, syncTimes, monitorHandle);
				return new ItemCurrentAfterSave(result);
			}}, monitor);
		return (IComponent) finalResult;
	}

    public void setPermissions(final IVersionableHandle[] versionables, final IComponentHandle componentHandle, final IPermissionContextProvider permissionContextProvider, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        
        /*
         *  Input checking
         * */
        
        if ((versionables == null) || (versionables.length == 0))
            throw new TeamRepositoryException(new IllegalArgumentException());

        if (componentHandle == null)
            throw new TeamRepositoryException(new IllegalArgumentException());

        if (permissionContextProvider == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // This cast assumes the only implementation that reaches the server is
        // PermissionContextProvider. Any other implementation fails with ClassCastException
        // instead of IllegalArgumentException.
        if (!((PermissionContextProvider)permissionContextProvider).isValid())
            throw new TeamRepositoryException(new IllegalArgumentException());

        // This caps the request at 2048 handles. The same limit is used for the visitor's batch
        // size and for the other array-taking methods here.
        if (versionables.length > 2048) {
            String msg = "Item handle array cannot exceed %s elements."; //$NON-NLS-1$
            throw new TeamRepositoryException(new IllegalArgumentException(String.format(msg, 2048)));
        }

        // Sync times are checked before the transaction starts, so stale or bad input never opens
        // one.
        checkSyncTimes(syncTimes);

        // The first argument is false, so this runs as a writing transaction. Reads such as
        // getPermissions pass true.
        runInTransaction(false, new AbstractScmService.IScmTransactionContextRunnable<Object>() {
            public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException{

                // Check manage access
                Component component = (Component)
                    getRepositoryItemServiceForScm().fetchItem(componentHandle, IRepositoryItemService.COMPLETE);
                // The component's owner is found through its owner record, so the permission check
                // below runs against the owning item as it stands now.
                ComponentOwnerHandle ownerRecordHandle = ComponentUtils.findOwner(component, rtc);
                ComponentOwner ownerRecord = (ComponentOwner) rtc.fetchLatest((ISimpleItemHandle) ownerRecordHandle);
                IAuditableHandle ownerHandle = ownerRecord.getOwner();
                Auditable auditable = rtc.fetchLatest(ownerHandle);
                // Changing item permissions requires the modify/component/itemPermissions
                // permission on whatever owns the component, whether it is a project area, team
                // area or contributor. That check runs before any per-item validation.
                assertAllPermissions(auditable, // auditableItem
                                     null, // auditableItemPastState
                                     "com.ibm.team.scm.server.modifyComponent", // operationId //$NON-NLS-1$ 
                                     new String[] { "modify/component/itemPermissions" }, // self permissions //$NON-NLS-1$  
                                     new String[] {}, // restricted permissions 
                                     null, // optional permissions 
                                     new ComponentPermissionsOverride(auditable, null, rtc)); 
                
                /*
                 *  Verify that this user can spin down their permissions on all items referenced
                 */
                List<IVersionableHandle> hidden = new ArrayList<IVersionableHandle>();
                IVersionablePermissionProvider vpp = VersionablePermissionsProvider.createFor(rtc);
                
                // Check the permissions for each of the versionables and accumulate those that are not validated as allowed.
                boolean[] validation = vpp.validatePermissionsForSave(rtc, componentHandle, versionables);
                // The validation array is indexed in parallel with versionables, so validation[i]
                // describes versionables[i]. Every denied item is collected first so the exception
                // reports all of them, not just the first.
                for (int i = 0, len = validation.length; i<len; i++) {
                    boolean valid = validation[i];
                    if (!valid) {
                        hidden.add(versionables[i]);
                    }
                }

                // The check is all or nothing: one denied item aborts the whole call before
                // anything is saved.
                if (!hidden.isEmpty()) {
                    throw VersionablePermissionDeniedException.exceptionFor(NLS.bind(Messages.getString("ScmService.setItemPermissions"),     //$NON-NLS-1$
                        rtc.getLoggedInContributor().getName()),
                        getRepositoryItemServiceForScm().getRepositoryRoot().getItemId(),
                        null,
                        componentHandle,
                        hidden,
                        false);
                }

                // save the permissions down
                vpp.savePermissions(rtc, componentHandle, versionables, permissionContextProvider);
                return null;
            }
        }, monitor);

    }

    public void configurationSetSubtreePermissions(final ServiceConfigurationProvider configurationProvider, final IVersionableHandle[] versionables, final IPermissionContextProvider permissionContextProvider, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        /*
         *  Input checking
         * */
        
        if ((versionables == null) || (versionables.length == 0))
            throw new TeamRepositoryException(new IllegalArgumentException());

        if (configurationProvider == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // A configuration that fails validation is rejected here. The later checkValidity call
        // ignores its result.
        if (!checkValidity(configurationProvider))
            throw new TeamRepositoryException(new IllegalArgumentException());

        if (permissionContextProvider == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        if (!((PermissionContextProvider)permissionContextProvider).isValid())
            throw new TeamRepositoryException(new IllegalArgumentException());

        if (versionables.length > 2048) {
            String msg = "Item handle array cannot exceed %s elements."; //$NON-NLS-1$
            throw new TeamRepositoryException(new IllegalArgumentException(String.format(msg, 2048)));
        }

        checkSyncTimes(syncTimes);
        
        // Validate the provider
        checkValidity(configurationProvider);
        
        runInTransaction(false, new AbstractScmService.IScmTransactionContextRunnable<Object>() {
            public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                
                // Check manage access
                // Note that the component is derived from the configuration.
                
                IComponentHandle componentHandle = VersionablePermissionsProvider.getComponent(rtc, configurationProvider);
                Component component = (Component)
                    getRepositoryItemServiceForScm().fetchItem(componentHandle, IRepositoryItemService.COMPLETE);
                ComponentOwnerHandle ownerRecordHandle = ComponentUtils.findOwner(component, rtc);
                ComponentOwner ownerRecord = (ComponentOwner) rtc.fetchLatest((ISimpleItemHandle) ownerRecordHandle);
                IAuditableHandle ownerHandle = ownerRecord.getOwner();
                Auditable auditable = rtc.fetchLatest(ownerHandle);

                assertAllPermissions(auditable, // auditableItem
                                     null, // auditableItemPastState
                                     "com.ibm.team.scm.server.modifyComponent", // operationId //$NON-NLS-1$ 
                                     new String[] { "modify/component/itemPermissions" }, // self permissions //$NON-NLS-1$  
                                     new String[] {}, // restricted permissions 
                                     null, // optional permissions 
                                     new ComponentPermissionsOverride(auditable, null, rtc));


                // set the subtree
                setVersionablePermissions(rtc, configurationProvider, componentHandle, versionables, permissionContextProvider);
                
                return null;
            }
        }, monitor);

    }

    /**
     * Visit the items as a part of {@link ScmService#configurationSetSubtreePermissions(ServiceConfigurationProvider, IVersionableHandle[], IPermissionContextProvider, ISynchronizationTimes[], IRepositoryProgressMonitorHandle)}.  This
     * visitor traverses the state selections to identify a set of {@link IVersionableHandle}s to alter the permissions for.  During the traversal, 
     * the set is validated to ensure that the logged in contributor is permitted to alter the permissions.  If so, the permissions are
     * set. 
     */
    private class ItemPermissionSubtreeVisitor extends ScmTransactionContext.StateSelectionVisitor{
        List<IVersionableHandle> versionables;
        private final ScmTransactionContext rtc;
        private final IVersionablePermissionProvider vpp;
        private final IComponentHandle componentHandle;
        private final IPermissionContextProvider permissionContextProvider;
        private final ServiceConfigurationProvider configProvider;
        /*
         * The name of the root of the tree we're currently traversing
         */
        private String rootName;
        /*
         * The root versionable for the traversal
         */
        private final IVersionableHandle root;
        
        public ItemPermissionSubtreeVisitor(ScmTransactionContext rtc, ServiceConfigurationProvider configProvider, IComponentHandle componentHandle, IVersionableHandle root, IPermissionContextProvider permissionContextProvider) {
            versionables = new ArrayList<IVersionableHandle>();
            this.rtc = rtc;
            this.configProvider = configProvider;
            this.componentHandle = componentHandle;
            this.root = root;
            this.permissionContextProvider = permissionContextProvider;
            vpp = VersionablePermissionsProvider.createFor(rtc);
        }
        
        @Override
        public boolean visit(StateSelection selection) throws TeamRepositoryException {
            // The root's name is known only once its own selection has been visited. If the denial
            // is raised before that, getRootName returns null and the message is built with a null
            // name.
            if (selection.getItem().sameItemId(root)) {
                // if this is entry for the subtree root then record the name for error reporting
                rootName = selection.getName();
            }
            return super.visit(selection);
        }
        
        @Override
        protected boolean visit(IVersionableHandle handle) throws TeamRepositoryException {
            versionables.add(handle);
            // Flushing at 2048 keeps each validate/save call within the same per-call limit the
            // public entry points enforce on callers. Because of this, a subtree of any size is
            // handled in bounded batches.
            if (versionables.size() >= 2048) {
                save();
            }
            return true;
        }
        
        public void save() throws TeamRepositoryException {
            if (versionables.isEmpty()) {
                return;
            }
            
            /*
             *  Verify that this user can spin down their permissions on all items referenced
             */
            List<IVersionableHandle> hidden = new ArrayList<IVersionableHandle>();
            // The batch is copied to an array so the indices of validation line up with tested,
            // and so that clearing the list later does not disturb them.
            IVersionableHandle[] tested = versionables.toArray(new IVersionableHandle[versionables.size()]);
            boolean[] validation = vpp.validatePermissionsForSave(rtc, componentHandle, tested);
            for (int i = 0, len = validation.length; i<len; i++) {
                boolean valid = validation[i];
                if (!valid) {
                    hidden.add(tested[i]);
                }
            }

            if (!hidden.isEmpty()) {
                throw VersionablePermissionDeniedException.exceptionFor(NLS.bind(Messages.getString("ScmService.setSubtreePermissions"),     //$NON-NLS-1$
                    rtc.getLoggedInContributor().getName() ), 
                    getRepositoryItemServiceForScm().getRepositoryRoot().getItemId(), 
                    ConfigurationUtils.getContextHandle(configProvider), 
                    componentHandle, 
                    hidden, 
                    false);
            }

            // save the permissions for these versionables
            vpp.savePermissions(rtc, componentHandle, tested, permissionContextProvider);

            // clear them out to start again
            versionables.clear();
        }
        
        /**
         * @return the name of the current root or {@code null} if we haven't visited the root yet.
         */
        public String getRootName() { return rootName; }
    }
    
    /**
     * Set subtree permissions for versionables on the given component.  This will recurse over each
     * item given, collecting children from the stateSelections and checking their permissions before
     * saving changes.
     * 
     * @param rtc the transaction context
     * @param provider the provider from the client
     * @param componentHandle the component handle for the permission set being updated
     * @param versionables the item to use as root handle for subtree permission edits
     * @param permissionContextProvider the provider with restriction data 
     * 
     * @throws VersionablePermissionDeniedException if there is an item in the tree that the logged in contributor is unable to set permissions for
     * @throws TeamRepositoryException if anything goes wrong
     */
    protected void setVersionablePermissions(final ScmTransactionContext rtc, 
            ServiceConfigurationProvider provider, 
            final IComponentHandle componentHandle,
            final IVersionableHandle[] versionables,
            final IPermissionContextProvider permissionContextProvider) throws TeamRepositoryException 
    {

        
        // The configuration is resolved once and shared by every root's traversal.
        ConfigurationHandle config = ConfigurationUtils.getConfigurationHandle(rtc, provider);
        
        for (IVersionableHandle vh : versionables) {
            
            // A fresh visitor per root keeps each root's batch, error name and provider separate.
            // A denial under one root stops the loop, and roots already handled are not undone
            // here, except as far as the enclosing transaction rolls back.
            final ItemPermissionSubtreeVisitor visitor = new ItemPermissionSubtreeVisitor(rtc, provider, componentHandle, vh, permissionContextProvider);
            
            try {
                rtc.visitStateSelectionsForItemsAndDescendants(config, Collections.singletonList((VersionableHandle) vh), visitor);
                // The visitor flushes only when a batch reaches 2048, so this call saves the
                // remainder. For example, 5000 descendants are saved as 2048, 2048 and then 904
                // here. If this call is dropped, the tail of every subtree is silently left
                // unchanged.
                visitor.save();
            } catch (VersionablePermissionDeniedException e) {
                /*
                 * Report the denial against the root of the subtree being edited.
                 */
                throw VersionablePermissionDeniedException.exceptionFor(NLS.bind(
                    Messages.getString("ScmService.38"),  //$NON-NLS-1$
                    new String[]{rtc.getLoggedInContributor().getName(), visitor.getRootName(), rtc.fetchLatest(componentHandle).getName()}),
                    e.getRepoId(),
                    e.getContextHandle(),
                    componentHandle, 
                    vh, 
                    true);
            }
        }
    }

    @Override
    public IVersionablePermissionsReport[] getPermissions(final IVersionableHandle[] versionables, final IComponentHandle componentHandle, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {

        /*
         *  Input checking
         * */
        
        if (versionables == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        // An empty request gets an empty report without opening a transaction. This differs from
        // the setters, which reject an empty array.
        if (versionables.length == 0) {
            return new IVersionablePermissionsReport[0];
        }

        if (versionables.length > 2048) {
            String msg = "Item handle array cannot exceed %s elements."; //$NON-NLS-1$
            throw new TeamRepositoryException(new IllegalArgumentException(String.format(msg, 2048)));
        }

        if (componentHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        return (IVersionablePermissionsReport[]) runInTransaction(true, new AbstractScmService.IScmTransactionContextRunnable<Object>() {
            public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException{
                IVersionablePermissionProvider vpp = VersionablePermissionsProvider.createFor(rtc);
                UUID[] versionableIds = new UUID[versionables.length];
                for (int i = 0; i < versionables.length; i++) {
                    versionableIds[i] = versionables[i].getItemId();
                }
                // Reports are looked up by item id alone, so handle state ids are not taken into
                // account.
                return vpp.getPermissions(rtc, componentHandle.getItemId(), versionableIds, true);
            }
        }, monitor);

    }

    @Override
    public IVersionableHandle trustedGetChildByName(final ServiceConfigurationProvider configuration, final IFolderHandle parentFolder, final String name) throws TeamRepositoryException {

        /*
         *  Input checking
         * */
        
        if (configuration == null)
            throw new TeamRepositoryException(new IllegalArgumentException());

        if (parentFolder == null)
            throw new TeamRepositoryException(new IllegalArgumentException());

        if (name == null)
            throw new TeamRepositoryException(new IllegalArgumentException());

        // The call is passed through to the internal file-system service inside a read-only
        // transaction. No monitor is given.
        IVersionableHandle finalResult = (IVersionableHandle) runInTransaction(true, new AbstractScmService.IScmFsRunnable() {
            public Object run(IScmFsService internal) throws TeamRepositoryException {
                return internal.trustedGetChildByName(configuration, parentFolder, name);
            }
        }, null);

        return finalResult;
    }

    @Override
    public IConsolidatedChangesReport getConsolidatedChanges(final IChangeSetHandle[] changeSets, final IPagedFetchDescriptor pageDescriptor, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        IConsolidatedChangesReport finalResult;

        if (changeSets == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("changeSets must not be null")); //$NON-NLS-1$
        }
        if (changeSets.length > 2048) {
            String msg = "Item handle array cannot exceed %s elements."; //$NON-NLS-1$
            throw new TeamRepositoryException(new IllegalArgumentException(String.format(msg, 2048)));
        }
        // Null elements are rejected up front, before the transaction and the internal service
        // ever see the array.
        for (IChangeSetHandle handle : changeSets) {
            if (handle == null) {
                throw new TeamRepositoryException(new IllegalArgumentException("changeSets array must not contain null elements")); //$NON-NLS-1$
            }
        }

        finalResult = (IConsolidatedChangesReport) runInTransaction(true, new AbstractScmService.IScmRunnable() {
            public Object run(final IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return internal.getConsolidatedChanges(changeSets, pageDescriptor, monitorHandle);
            }
        }, monitor);
        
        // The number passed to the tracer is shown as given and is not explained here.
        ScmTracingMonitor.traceServiceResult("com.ibm.team.scm.common.IScmService.getConsolidatedChanges", finalResult, 10);
        return finalResult;
    }

    @Override
    public IConsolidatedChangeSetsPathReport calculateParentPaths(final IContextHandle context, final IChangeSetHandle[] changeSets, final UUID[] parentIds, IVersionableHandle[] changedItems, final IRepositoryProgressMonitorHandle monitor)
        throws TeamRepositoryException {
        // Basic null-checks and range checking
        if (changeSets == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("changeSets must not be null")); //$NON-NLS-1$
        }
        if (changeSets.length > 2048) {
            String msg = "Item handle array cannot exceed %s elements."; //$NON-NLS-1$
            throw new TeamRepositoryException(new IllegalArgumentException(String.format(msg, 2048)));
        }
        for (IChangeSetHandle handle : changeSets) {
            if (handle == null) {
                throw new TeamRepositoryException(new IllegalArgumentException("changeSets array must not contain null elements")); //$NON-NLS-1$
            }
        }
        if (parentIds == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("parentIds must not be null")); //$NON-NLS-1$
        }

        // Fixup changedItems
        final IVersionableHandle[] changed = changedItems != null ? changedItems : new IVersionableHandle[0];

        IConsolidatedChangeSetsPathReport finalResult = runInTransaction(true, new AbstractScmService.IScmRunnable<IConsolidatedChangeSetsPathReport>() {
            public IConsolidatedChangeSetsPathReport run(final IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                // The outer monitor is passed through here, not monitorHandle, unlike
                // getConsolidatedChanges.
                return internal.calculateParentPaths(context, changeSets, parentIds, changed, monitor);
            }
        }, monitor);
        ScmTracingMonitor.traceServiceResult("com.ibm.team.scm.common.IScmService.calculateParentPaths", finalResult, 4);

        return finalResult;
    }
    
    /**
     * This runs outerRunnable under process advice for the change set's process area. When the
     * change set has no process area, the runnable runs directly with a null argument and no
     * advice applies.
     */
    private Object advise(String operationId, IChangeSetHandle changeSetHandle, SaveClosedChangeSetOperationData.ChangeType type, String[] links, RepositoryRunnable outerRunnable)
        throws TeamRepositoryException
    {
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IChangeSet changeSet = (IChangeSet) itemService.fetchItem(changeSetHandle, IRepositoryItemService.COMPLETE);
        IProcessAreaHandle areaHandle = ProcessUtils.getProcessArea(changeSet, getItemProvider());

        if (areaHandle == null)
            return outerRunnable.run(null);
        else {
            IProcessServerService processService = getProcessService();
            itemService = getRepositoryItemServiceForScm();
            IProcessArea area = (IProcessArea) itemService.fetchItem(areaHandle, IRepositoryItemService.COMPLETE);

            ArrayList<URI> uriList = new ArrayList<URI>();
            
            if (links != null)
            {
                // Null link strings are skipped. A malformed link makes URI.create throw
                // IllegalArgumentException, which aborts the operation before any advice runs.
                for (String link : links)
                {
                    if (link != null)
                        uriList.add(URI.create(link));
                }
            }

            IContributorHandle authenticatedContributor = getAuthenticatedContributor();
            RunnableAdvisableOperation operation = new ServerAdvisableOperation(this, processService, itemService, (IScmQueryService) getService(IScmQueryService.class), authenticatedContributor, operationId, area, null,
                new SaveClosedChangeSetOperationData(changeSet, type, uriList));

            operation.setBlock(outerRunnable);
            // adviseAndExecute runs the preconditions and then the block set just above. The
            // result is read back from the operation afterwards.
            processService.getServerProcess(operation.getProcessArea()).adviseAndExecute((AdvisableOperation) operation);
            return operation.getReturnValue();
        }
    }

    /**
     * A new provider is built on every call from the current request's repository URL and
     * authenticated contributor.
     */
    private ItemProvider getItemProvider() {
        return new ServerItemProvider(this, (IScmService) getService(IScmService.class), (IRepositoryItemService) getService(IRepositoryItemService.class), (IServerQueryService) getService(IServerQueryService.class),
            (IScmQueryService) getService(IScmQueryService.class), (ITransactionService) getService(ITransactionService.class), getRequestRepositoryURL(), getAuthenticatedContributor());
    }
    @Override
    public WorkspaceUpdateReportResult createCurrentPatch(final IWorkspaceHandle workspace, final IComponentHandle component, final ICurrentPatchInput input, final int flags, final WorkspaceRefreshParameter currentstate,
            final ISynchronizationTimes[] synctimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        if (workspace == null)
        {
            throw new TeamRepositoryException(new IllegalArgumentException("workspace must not be null"));
        }

        if (component == null)
        {
            throw new TeamRepositoryException(new IllegalArgumentException("component must not be null"));
        }

        if (input == null)
        {
            throw new TeamRepositoryException(new IllegalArgumentException("input must not be null"));
        }
        
        // An empty change list is rejected before the transaction because there would be nothing
        // to apply.
        if (input.getChanges().size() == 0)
        {
            throw new TeamRepositoryException(new IllegalArgumentException("at least one versionableStateChanges must be provided"));
        }
        
        // Each entry is cast to IVersionableChangeInput before the null test, so an element of any
        // other type fails with ClassCastException rather than IllegalArgumentException.
        for (Object change : input.getChanges())
        {
            IVersionableChangeInput vsc = (IVersionableChangeInput) change;
            if (vsc == null)
            {
                throw new TeamRepositoryException(new IllegalArgumentException("versionableStateChanges array must not contain null elements"));
            }
        }

        // The false flag runs the write in a transaction that can modify data. defaultValidator is
        // passed for every write in this class that returns an update report.
        Object result = runInTransaction(false, new IScmRunnable<Object>()
        {
            @Override
            public Object run(IScmService service, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
            {
                WorkspaceUpdateReportResult result = service.createCurrentPatch(workspace, component, input, flags, currentstate, synctimes, monitor);
                // The update report is rebuilt after the save so that it reflects the workspace
                // state the transaction wrote.
                return getUpdateReportAfterSave(result, workspace, false);
            }
        }, defaultValidator, monitor);
        // The trace label differs from the method name, so searching the trace for
        // createCurrentPatch will not find these entries.
        traceServiceResult("applyAsCurrentPatch", result);
        return (WorkspaceUpdateReportResult) result;
    }
    
    @Override
    public ICurrentPatch[] getCurrentPatches(final IWorkspaceHandle workspace, final IComponentHandle[] components, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException
    {
        if (workspace == null)
        {
            throw new TeamRepositoryException(new IllegalArgumentException("workspace must not be null"));
        }
        
        if (components == null)
        {
            throw new TeamRepositoryException(new IllegalArgumentException("components must not be null"));
        }
        
        // The request is capped at 2048 components, so an array of 2049 handles fails before any
        // transaction starts.
        if (components.length > 2048)
        {
            String message = "Component array cannot exceed %s elements.";
            throw new TeamRepositoryException(new IllegalArgumentException(String.format(message, 2048)));
        }
        
        for (IComponentHandle component : components)
        {
            if (component == null)
            {
                throw new TeamRepositoryException(new IllegalArgumentException("components array must not contain null elements"));
            }
        }

        // The true flag marks a read-only transaction. Nothing is saved, so the service result is
        // returned as is.
        ICurrentPatch[] result = runInTransaction(true, new IScmRunnable<ICurrentPatch[]>()
        {
            @Override
            public ICurrentPatch[] run(IScmService service, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
            {
                return service.getCurrentPatches(workspace, components, monitor);
            }
        }, monitor);
        traceServiceResult("getCurrentPatches", result);
        return result;
    }

    @Override
    public WorkspaceUpdateReportResult applyCurrentPatchOperations(final IWorkspaceHandle workspace, final IComponentHandle component, final ICurrentPatchOperationDescriptor[] operations,
            final WorkspaceRefreshParameter currentState,
            final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        if (workspace == null)
        {
            throw new TeamRepositoryException(new IllegalArgumentException("workspace must not be null"));
        }

        if (component == null)
        {
            throw new TeamRepositoryException(new IllegalArgumentException("component must not be null"));
        }

        if (operations == null)
        {
            throw new TeamRepositoryException(new IllegalArgumentException("operations must not be null"));
        }
        
        // An empty operations array is rejected, as with the change list in createCurrentPatch.
        if (operations.length == 0)
        {
            throw new TeamRepositoryException(new IllegalArgumentException("at least one operation must be provided"));
        }
        
        for (ICurrentPatchOperationDescriptor operation : operations)
        {
            if (operation == null)
            {
                throw new TeamRepositoryException(new IllegalArgumentException("operations array must not contain null elements"));
            }
        }

        Object result = runInTransaction(false, new IScmRunnable<Object>()
        {
            @Override
            public Object run(IScmService service, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
            {
                WorkspaceUpdateReportResult result = service.applyCurrentPatchOperations(workspace, component, operations, currentState, syncTimes, monitor);
                return getUpdateReportAfterSave(result, workspace, false);
            }
        }, defaultValidator, monitor);
        traceServiceResult("applyCurrentPatchOperations", result);
        return (WorkspaceUpdateReportResult) result;
    }
    
    @Override
    public WorkspaceUpdateReportResult abortCurrentPatches(final IWorkspaceHandle workspace, final IComponentHandle[] components, final int flags, final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (workspace == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("workspace must not be null")); //$NON-NLS-1$
        }

        if (components == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("components must not be null")); //$NON-NLS-1$
        }
        
        // The same 2048-component cap as getCurrentPatches applies to aborting patches.
        if (components.length > 2048)
        {
            String message = "Component array cannot exceed %s elements.";
            throw new TeamRepositoryException(new IllegalArgumentException(String.format(message, 2048)));
        }

        // The flags are checked against the abort-specific rules in AcceptQueueFlags, which are
        // separate from the rules processAcceptQueue uses.
        if (!AcceptQueueFlags.isValidForAbort(flags)) {
            throw new TeamRepositoryException(new IllegalArgumentException("Invalid porting flags: " + flags)); //$NON-NLS-1$
        }
        
        for (IComponentHandle component : components) {
            if (component == null) {
                throw new TeamRepositoryException(new IllegalArgumentException("components array must not contain null elements")); //$NON-NLS-1$
            }
        }
        
        Object result = runInTransaction(false, new IScmRunnable<Object>() {
            @Override
            public Object run(IScmService service, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                WorkspaceUpdateReportResult result = service.abortCurrentPatches(workspace, components, flags, null, null, monitor);
                return getUpdateReportAfterSave(result, workspace, false);
            }
        }, defaultValidator, monitor);
        traceServiceResult("abortCurrentPatches", result); //$NON-NLS-1$
        return (WorkspaceUpdateReportResult) result;
    }

    @Override
    public WorkspaceUpdateReportResult processAcceptQueue(final IWorkspaceHandle workspace, final IComponentHandle component, final int flags,
    		final WorkspaceRefreshParameter currentState,
            final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (workspace == null){ throw new TeamRepositoryException(new IllegalArgumentException("workspace must not be null")); } //$NON-NLS-1$
        if (component == null){ throw new TeamRepositoryException(new IllegalArgumentException("component must not be null")); } //$NON-NLS-1$
        // Flags must pass the process-specific validity check in AcceptQueueFlags before any work
        // is done.
        if (!AcceptQueueFlags.isValidForProcess(flags)) {
            throw new TeamRepositoryException(new IllegalArgumentException(NLS.bind("Invalid flags for pending change sets processing: {0}", flags)));
        }
        Object result = runInTransaction(false, new IScmRunnable<Object>() {
            @Override
            public Object run(IScmService service, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                WorkspaceUpdateReportResult result = service.processAcceptQueue(workspace, component, flags, currentState, syncTimes, monitor);
                return getUpdateReportAfterSave(result, workspace, false);
            }
        }, defaultValidator, monitor);
        traceServiceResult("processAcceptQueue", result);
        return (WorkspaceUpdateReportResult) result;
    }
    
    @Override
    public WorkspaceItemListResult completeCurrentPatch(final IWorkspaceHandle workspaceHandle, final IComponentHandle componentHandle, final int flags, final WorkspaceRefreshParameter currentState,
            final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException
    {
        // This method checks the transaction state first, before validating any argument.
        checkValidTransaction(5);
        if (workspaceHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        if (componentHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        // Sync times are checked, the target must not be a stream, and the caller must own the
        // workspace or be an administrator. All three checks run before the transaction opens.
        checkSyncTimes(syncTimes);
        assertNotStream(workspaceHandle, Messages.getString("ScmService.10")); //$NON-NLS-1$
        assertWorkspaceOwnershipOrAdmin(workspaceHandle);
        Object result = runInTransaction(false, new IScmRunnable<Object>() {
            @Override
            public Object run(IScmService service, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                final WorkspaceItemListResult result = service.completeCurrentPatch(workspaceHandle, componentHandle, flags, currentState, syncTimes, monitor);
                // The item list is wrapped so that current item states are resolved after the save
                // rather than taken from the pre-save result.
                return new ItemListCurrentsResultAfterSave(result);
            }
        }, monitor);
        traceServiceResult("completeCurrentPatch", result); //$NON-NLS-1$
        return (WorkspaceItemListResult) result;
    }

    @Override
    public WorkspaceItemListResult removeChangeSetLinks(final IChangeSetHandle[] changeSets, final ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        checkValidTransaction(5);
        if (changeSets == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        // Every handle is checked for null before the transaction starts. An empty array passes
        // this validation.
        for (IChangeSetHandle changeSet : changeSets) {
            if (changeSet == null) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }
        }
        checkSyncTimes(syncTimes);
        Object result = runInTransaction(false, new IScmRunnable<Object>() {
            @Override
            public Object run(IScmService service, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                final WorkspaceItemListResult result = service.removeChangeSetLinks(changeSets, syncTimes, monitor);
                return new ItemListCurrentsResultAfterSave(result);
            }
		}, monitor);
        traceServiceResult("removeChangeSetLinks", result); //$NON-NLS-1$
        return (WorkspaceItemListResult) result;
    }
    
    @Override
    public IChangeSetSourcesPage fetchAcceptQueue(final IPageDescriptor pageDescriptor, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (pageDescriptor == null){ throw new TeamRepositoryException(new IllegalArgumentException("page descriptor must not be null")); } //$NON-NLS-1$
        // The descriptor must be a PageDescriptorImpl because workspace and component are read
        // from the implementation type. Any other implementation causes a ClassCastException.
        PageDescriptorImpl pageDescriptorImpl = (PageDescriptorImpl) pageDescriptor;
		if (pageDescriptorImpl.getWorkspace() == null){ throw new TeamRepositoryException(new IllegalArgumentException("page descriptor's workspace must not be null")); } //$NON-NLS-1$
		if (pageDescriptorImpl.getComponent() == null){ throw new TeamRepositoryException(new IllegalArgumentException("page descriptor's component must not be null")); } //$NON-NLS-1$
        IChangeSetSourcesPage result = runInTransaction(true, new IScmRunnable<IChangeSetSourcesPage>() {
            @Override
            public IChangeSetSourcesPage run(IScmService service, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return service.fetchAcceptQueue(pageDescriptor, monitor);
            }
		}, monitor);
        traceServiceResult("fetchAcceptQueue", result); //$NON-NLS-1$
        return result;
    }
    
    @Override
    public WorkspaceOperationResult removeAcceptQueueEntries(final IWorkspaceHandle workspace,
    		final IComponentHandle component, final UUID[] itemIds,
    		final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspace == null){ throw new TeamRepositoryException(new IllegalArgumentException("workspace must not be null")); } //$NON-NLS-1$
		if (component == null){ throw new TeamRepositoryException(new IllegalArgumentException("component must not be null")); } //$NON-NLS-1$
		// Only a null array is rejected here. Null elements and duplicate ids inside itemIds reach
		// the delegated service unchecked.
		if (itemIds == null){ throw new TeamRepositoryException(new IllegalArgumentException("item id must not be null")); } //$NON-NLS-1$
        Object result = runInTransaction(false, new IScmRunnable<Object>() {
            @Override
            public Object run(IScmService service, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return service.removeAcceptQueueEntries(workspace, component, itemIds, currentState, syncTimes, monitor);
            }
		}, monitor);
        // No trace is written for this operation, and the result is not rebuilt after the save.
        return (WorkspaceOperationResult) result;
   }
    
    @Override
    public WorkspaceOperationResult reorderAcceptQueueEntries(final IWorkspaceHandle workspace,
    		final IComponentHandle component, final UUID[] sourceIds,
    		final UUID targetId, final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspace == null){ throw new TeamRepositoryException(new IllegalArgumentException("workspace must not be null")); } //$NON-NLS-1$
		if (component == null){ throw new TeamRepositoryException(new IllegalArgumentException("component must not be null")); } //$NON-NLS-1$
		if (sourceIds == null){ throw new TeamRepositoryException(new IllegalArgumentException("source list must not be null")); } //$NON-NLS-1$
		// The null scan comes first because the duplicate check that follows puts every id into a
		// HashSet and reports it in the message.
		for (int i=0; i<sourceIds.length; ++i) {
			if (sourceIds[i] == null) {
				throw new TeamRepositoryException(new IllegalArgumentException("source list must not contain a null element"));
			}
		}
		// Duplicates are rejected before any transaction starts, so no partial reorder runs for
		// input like [a, b, a]. The first repeat found is named in the message.
		Set<UUID> sourceSet = new HashSet<UUID>();
		for (int i=0; i<sourceIds.length; ++i) {
			if (sourceSet.contains(sourceIds[i])) {
				throw new TeamRepositoryException(new IllegalArgumentException("Duplicate id in source list: " + sourceIds[i]));
			}
			sourceSet.add(sourceIds[i]);
		}
		// The target is the anchor the sources are moved next to, so it cannot also be one of the
		// moved entries. A null target gets no special case here, unlike in
		// addChangeSetsToAcceptQueueAfter.
		if (sourceSet.contains(targetId)) {
			throw new TeamRepositoryException(new IllegalArgumentException("Source list must not contain target id"));
		}
        Object result = runInTransaction(false, new IScmRunnable<Object>() {
            @Override
            public Object run(IScmService service, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return service.reorderAcceptQueueEntries(workspace, component, sourceIds, targetId, currentState, syncTimes, monitor);
            }
		}, monitor);
        return (WorkspaceOperationResult) result;
   }

    @Override
    public WorkspaceOperationResult addChangeSetsToAcceptQueueAfter(final IWorkspaceHandle workspace,
    		final IComponentHandle component, final IChangeSetHandle[] changeSets,
    		final UUID targetId, final int flags, final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		if (workspace == null){ throw new TeamRepositoryException(new IllegalArgumentException("workspace must not be null")); } //$NON-NLS-1$
		if (component == null){ throw new TeamRepositoryException(new IllegalArgumentException("component must not be null")); } //$NON-NLS-1$
		if (changeSets == null){ throw new TeamRepositoryException(new IllegalArgumentException("source list must not be null")); } //$NON-NLS-1$
		// Nulls are rejected first because the duplicate loop below calls getItemId() on each
		// element.
		for (int i=0; i<changeSets.length; ++i) {
			if (changeSets[i] == null) {
				throw new TeamRepositoryException(new IllegalArgumentException("source list must not contain a null element"));
			}
		}
		// Change sets are compared by item id rather than by handle identity, so two separate
		// handle objects for the same change set count as a duplicate.
		Set<UUID> sourceSet = new HashSet<UUID>();
		for (int i=0; i<changeSets.length; ++i) {
			if (sourceSet.contains(changeSets[i].getItemId())) {
				throw new TeamRepositoryException(new IllegalArgumentException("Duplicate id in source list: " + changeSets[i]));
			}
			sourceSet.add(changeSets[i].getItemId());
		}
		// A null target is accepted and skips the overlap check. What a null target means for
		// placement is left to the delegated service.
		if (targetId != null && sourceSet.contains(targetId)) {
			throw new TeamRepositoryException(new IllegalArgumentException("Source list must not contain target id"));
		}
        Object result = runInTransaction(false, new IScmRunnable<Object>() {
            @Override
            public Object run(IScmService service, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return service.addChangeSetsToAcceptQueueAfter(workspace, component, changeSets, targetId, flags, currentState, syncTimes, monitor);
            }
		}, monitor);
        return (WorkspaceOperationResult) result;
   }

    /**
     * Returns the line delimiter handling configured for the project area that owns the component.
     * It returns UNDEFINED when the owner is not a process area, when there is no configuration
     * data, or when no matching element is found.
     */
    private LineDelimiterHandlingEnum getProjectLineDelimiterHandling(IComponentHandle component, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // The component is fetched in full because its owner record is needed, and that record is
        // then fetched in full to reach the owning item.
        Component comp = (Component) getRepositoryItemServiceForScm().fetchItem(component, IRepositoryItemService.COMPLETE);
        ComponentOwner componentOwner = (ComponentOwner) getRepositoryItemServiceForScm().fetchItem(getComponentOwnerRecord(comp), IRepositoryItemService.COMPLETE);
        // Only a process area can hold project configuration data, so a component owned by
        // anything else gets UNDEFINED without a process lookup.
        if (!(componentOwner.getOwner() instanceof IProcessAreaHandle))
        	return LineDelimiterHandlingEnum.UNDEFINED; // No process to host project configuration data
        IProcessArea processArea = (IProcessArea) getRepositoryItemServiceForScm().fetchItem(componentOwner.getOwner(), IRepositoryItemService.COMPLETE);
        IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class)).getServerProcess(processArea);
        IProcessConfigurationData configData = serverProcess.getProjectConfigurationData("com.ibm.team.scm.service.projectLineDelimiterHandling"); //$NON-NLS-1$ 
		LineDelimiterHandlingEnum handling = LineDelimiterHandlingEnum.UNDEFINED;
		if (configData != null) {
			IProcessConfigurationElement[] elements = configData.getElements();
			// Every element is scanned and none ends the loop early, so when several elements
			// carry the expected name the last one decides the result.
			for (IProcessConfigurationElement configurationElement : elements) {
				if ("projectLineDelimiterHandling".equals(configurationElement.getName())) { //$NON-NLS-1$
					String systemLineDelimiterHandling = configurationElement.getAttribute("projectLineDelimiterHandlingValue"); //$NON-NLS-1$
					handling = LineDelimiterHandlingEnum.getLineDelimiterHandling(systemLineDelimiterHandling);
					// A FORCE_NONE setting is folded into UNDEFINED, so callers never see
					// FORCE_NONE from this method and treat it the same as no project setting at
					// all.
					if (handling == LineDelimiterHandlingEnum.FORCE_NONE)
						handling = LineDelimiterHandlingEnum.UNDEFINED;
				}
			}
			return handling;
		}
		return handling;
	}

    public LineDelimiterHandling getLineDelimiterHandling(IComponentHandle componentHandle, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        LineDelimiterHandlingEnum serverLineDelimiterHandling =
            LineDelimiterHandlingEnum.getLineDelimiterHandling(getStringConfigProperty("server.default.line.delimiter.handling")); //$NON-NLS-1$
        LineDelimiterHandlingEnum componentLineDelimiterHandling = getProjectLineDelimiterHandling(componentHandle, monitor);

        LineDelimiterHandlingEnum useDelimiterHandling = LineDelimiterHandlingEnum.DEFAULT;
        // FORCE_NONE on the server overrides everything, including a component setting; otherwise
        // a defined component value wins over the server default, and DEFAULT is used only when
        // both are UNDEFINED.
        if (serverLineDelimiterHandling == LineDelimiterHandlingEnum.FORCE_NONE) {
            useDelimiterHandling = LineDelimiterHandlingEnum.NONE;
        } else if (componentLineDelimiterHandling != LineDelimiterHandlingEnum.UNDEFINED) {
            useDelimiterHandling = componentLineDelimiterHandling;
        } else if (serverLineDelimiterHandling != LineDelimiterHandlingEnum.UNDEFINED) {
            useDelimiterHandling = serverLineDelimiterHandling;
        }
        LineDelimiterHandling ldh = ScmDto2Factory.eINSTANCE.createLineDelimiterHandling();
        // Only the enum index is carried back to the caller, so the mapping between indexes and
        // LineDelimiterHandlingEnum values must stay the same on both sides.
        ldh.setFlags(useDelimiterHandling.getEnumIndex());
        return ldh;
    }    


    @Override
    public String validateModifiedChangesets(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        // Read-only transaction; the string result is traced before it is returned.
        String result = runInTransaction(true, new IScmHistoryValidationRunnable<String>(){

        	public String run(IScmHistoryValidationService internal, 
                    IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return internal.validateModifiedChangesets(monitorHandle);
            }

        }, monitor);
        traceServiceResult("validateModifiedChangesets", result); //$NON-NLS-1$
        return result;
    }

    public String validateWorkspace(final IWorkspaceHandle workspace, final String owner, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (workspace == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("workspace cannot be null")); //$NON-NLS-1$
        }
        String result = runInTransaction(true, new IScmHistoryValidationRunnable<String>(){

        	public String run(IScmHistoryValidationService internal,
        			IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
        		// The outer monitor is handed to the internal call instead of monitorHandle.
        		return internal.validateWorkspace(workspace, owner, monitor);
        	}

        }, monitor);
        traceServiceResult("validateWorkspace", result); //$NON-NLS-1$

        return result;
    }

    public String validateChangeSet(final IChangeSet cs, final IComponent component, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        if (cs == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("cs cannot be null")); //$NON-NLS-1$
        }
        if (component == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("component cannot be null")); //$NON-NLS-1$
        }
        
        // Both the change set and its component are required before the read-only validation runs.
        String result = runInTransaction(true, new IScmHistoryValidationRunnable<String>(){

        	public String run(IScmHistoryValidationService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return internal.validateChangeSet(cs, component, monitorHandle);
            }

        }, monitor);
        traceServiceResult("validateChangeSet", result); //$NON-NLS-1$
        return result;
    }

    public String validateHistory(final IWorkspaceHandle workspace, final String owner, final IComponent component, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (component == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("component cannot be null")); //$NON-NLS-1$
        }
        if (workspace == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("workspace cannot be null")); //$NON-NLS-1$
        }
        String result = runInTransaction(true, new IScmHistoryValidationRunnable<String>(){

        	public String run(IScmHistoryValidationService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                // The outer monitor is handed to the internal call instead of monitorHandle.
                return internal.validateHistory(workspace, owner, component, monitor);
            }

        }, monitor);
        traceServiceResult("validateHistory", result); //$NON-NLS-1$
        return result;
    }

    public IVersionableHandle determineVersionableState(final IVersionableHandle versionable, final IVersionableIdentifier identifier,
    		IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (versionable == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("versionable cannot be null")); //$NON-NLS-1$
        }
        if (identifier == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("identifier cannot be null")); //$NON-NLS-1$
        } 
        // Both the short and the long version id are needed to identify one state.
        if (identifier.getShortVersionId() == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("identifier's version number cannot be null")); //$NON-NLS-1$
        } 
        if (identifier.getLongVersionId() == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("identifier's repository id cannot be null")); //$NON-NLS-1$
        } 
        // Passes a null monitor to runInTransaction, so progress is not reported for this call.
        IVersionableHandle result = runInTransaction(true, new IScmRunnable<IVersionableHandle>(){

        	public IVersionableHandle run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return internal.determineVersionableState(versionable, identifier, monitorHandle);
            }

        }, null);
        return result;
    }

    public IVersionableHandle[] determineVersionableStates(final IVersionableHandle versionable, final String versionId, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (versionable == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("versionable cannot be null")); //$NON-NLS-1$
        }
        if (versionId == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("version id cannot be null")); //$NON-NLS-1$
        } 
        IVersionableHandle[] result = runInTransaction(true, new IScmRunnable<IVersionableHandle[]>(){

            public IVersionableHandle[] run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                return internal.determineVersionableStates(versionable, versionId, monitorHandle);
            }

        }, null);
        return result;
    }
    
    public IVersionableIdentifier[] getVersionableIdentifiers(final IVersionableHandle[] states, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
        if (states == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("states cannot be null")); //$NON-NLS-1$
        }
        // Each element must be non-null and carry a state id; the first bad element fails the
        // whole call before any transaction starts.
        for (IVersionableHandle state : states) {
            if (state == null) {
                throw new TeamRepositoryException(new IllegalArgumentException("states array cannot contain null elements")); //$NON-NLS-1$
            } 
            if (!state.hasStateId()) {
                throw new TeamRepositoryException(new IllegalArgumentException("states array must have elements with a state id")); //$NON-NLS-1$
            } 
        }
        IVersionableIdentifier[] result = runInTransaction(true, new IScmRunnable<IVersionableIdentifier[]>(){

            public IVersionableIdentifier[] run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                // The outer monitor is passed on, not the one given to run.
                return internal.getVersionableIdentifiers(states, monitor);
            }

        }, null);
        return result;
    }

	public ICustomAttributeList[] fetchCustomAttributesForVersionable(
			final IVersionableHandle[] versionableStates, IRepositoryProgressMonitorHandle repoMonitor)
			throws TeamRepositoryException {
        // An empty array is rejected here, while getVersionableIdentifiers accepts one.
        if ((versionableStates == null) || (versionableStates.length < 1)) {
            throw new TeamRepositoryException(new IllegalArgumentException(
					"'versionableStates' cannot be null or empty.")); //$NON-NLS-1$           
        }
        for (IVersionableHandle handle : versionableStates) {
            if (handle == null) {
                throw new TeamRepositoryException(new IllegalArgumentException("handles array cannot contain null elements")); //$NON-NLS-1$
            } 
            if (!handle.hasStateId()) {
                throw new TeamRepositoryException(new IllegalArgumentException("handles array must have elements with a state id")); //$NON-NLS-1$
            } 
		}
		
		return runInTransaction(true, new IScmRunnable<ICustomAttributeList[]>() {
			public ICustomAttributeList[] run(IScmService internal,
					IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
				return internal.fetchCustomAttributesForVersionable(versionableStates, monitor);
			}
		}, repoMonitor);
	}
	
	public ICustomAttributeList saveCustomAttributesForVersionable(
			final IVersionableHandle versionableState, final ICustomAttributeList customAttributes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
        if (versionableState == null) {
            throw new TeamRepositoryException(
            		new IllegalArgumentException("'versionableState' cannot be null.")); //$NON-NLS-1$
        }
        if (customAttributes == null) {
            throw new TeamRepositoryException(
            		new IllegalArgumentException("'customAttributes' cannot be null.")); //$NON-NLS-1$
        }
        
        // The list inside the wrapper is checked as well, so the save never receives a wrapper
        // with no list.
        if (customAttributes.getCustomAttributes() == null) {
            throw new TeamRepositoryException(
            		new IllegalArgumentException("'customAttributes.getCustomAttributes()' cannot be null.")); //$NON-NLS-1$
        }
		
		// Saving custom attributes is the only write transaction among these attribute calls.
		return runInTransaction(false, new IScmRunnable<ICustomAttributeList>() {
				public ICustomAttributeList run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
					return internal.saveCustomAttributesForVersionable(versionableState, customAttributes, monitor);
				}
			}, monitor);
	}

	/**
	 * parentComponents may be null here; only the workspace is checked.
	 */
	public IComponentHierarchyResult getComponentHierarchy(final IWorkspaceHandle workspace, final IComponentHandle[] parentComponents,
			IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
        if (workspace == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("workspace cannot be null")); //$NON-NLS-1$
        }
		
		return runInTransaction(true, new IScmRunnable<IComponentHierarchyResult>() {
			public IComponentHierarchyResult run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				return internal.getComponentHierarchy(workspace, parentComponents, repoMonitor);
			}
		}, repoMonitor);
	}

	public IComponentHierarchyUpdateResult updateSubcomponentData(final IWorkspaceHandle workspace,
			final IComponentHandle parentComponent, final IComponentHandle[] subcomponentsToAdd,
			final IComponentHandle[] subcomponentsToRemove, final IChangeSetHandle changeSet,
			final WorkspaceRefreshParameter currentState, final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
        if (workspace == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("workspace cannot be null")); //$NON-NLS-1$
        }
        if (parentComponent == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("parentComponent cannot be null")); //$NON-NLS-1$
        }
		if (subcomponentsToAdd == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("subcomponentsToAdd cannot be null")); //$NON-NLS-1$
		}
		if (subcomponentsToRemove == null) {
			throw new TeamRepositoryException(new IllegalArgumentException("subcomponentsToRemove cannot be null")); //$NON-NLS-1$
		}
		// Sync times are checked before the stream check and before any transaction is opened.
		checkSyncTimes(syncTimes);

		// Subcomponent data can be changed only in a workspace, never in a stream.
		assertNotStream(workspace, Messages.getString("ScmService.44")); //$NON-NLS-1$
		
		// Runs in a write transaction, unlike the read-only hierarchy queries.
		return runInTransaction(false, new IScmRunnable<IComponentHierarchyUpdateResult> () {
			public IComponentHierarchyUpdateResult run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				// The outer repoMonitor is passed on rather than the monitor given to run.
				return internal.updateSubcomponentData(workspace, parentComponent, subcomponentsToAdd, subcomponentsToRemove, changeSet, currentState, syncTimes, repoMonitor);
			}
		}, repoMonitor);
	}


	public IBaselineHierarchyResult getBaselineHierarchy(final IBaselineHandle baselineHandle,
			IRepositoryProgressMonitorHandle repoMonitor) throws TeamRepositoryException {
		if (baselineHandle == null) {
            throw new TeamRepositoryException(new IllegalArgumentException("baselineHandle cannot be null")); //$NON-NLS-1$
        }
		
		return runInTransaction(true, new IScmRunnable<IBaselineHierarchyResult>() {
			public IBaselineHierarchyResult run(IScmService internal, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				return internal.getBaselineHierarchy(baselineHandle, repoMonitor);
			}
		}, repoMonitor);
	}
	
	public INewWorkspaceConfigurationData getNewWorkspaceConfigurationData(IWorkspaceHandle seedStream,
			IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// Fetched with COMPLETE so that isStream, getName and getOwner can all be read from the
		// same item; a non-stream seed is rejected before any defaults are built.
		IWorkspace workspace = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(seedStream, IRepositoryItemService.COMPLETE);
		if (!workspace.isStream()) {
			throw new TeamRepositoryException(NLS.bind(Messages.getString("ScmService.42"), workspace.getName())); //$NON-NLS-1$
		}
		
		// Initialize NewWorkspaceConfigurationData with defaults
		NewWorkspaceConfigurationData result = ScmDto2Factory.eINSTANCE.createNewWorkspaceConfigurationData();
		result.setStream(seedStream);
		result.setProposedName(NLS.bind(Messages.getString("ScmService.43"), workspace.getName())); //$NON-NLS-1$
		result.setFlags(0);
		
		// Override defaults with settings from the PA's process configuration data
		IAuditableHandle owner = workspace.getOwner();
		// Only a process-area-owned stream can have process configuration; streams with any other
		// owner get the defaults set above.
		if (!(owner instanceof IProcessAreaHandle)) {
			return result;
		}
		IProcessArea processArea = (IProcessArea) getRepositoryItemServiceForScm().fetchItem(owner, IRepositoryItemService.COMPLETE);
		IProcessServerService psService = (IProcessServerService)getService(IProcessServerService.class);
		IServerProcess process = psService.getServerProcess(processArea);
		// A null result means the process defines no new-workspace configuration, and the defaults
		// are returned as they are.
		IProcessConfigurationData configData = process.getProjectConfigurationData(
				"com.ibm.team.scm.service.newWorkspaceConfigurationData");  //$NON-NLS-1$
		if (configData != null) {
			
			for (IProcessConfigurationElement configurationElement : configData.getElements()) {
				// Every matching element is applied in order, so when several are present the last
				// one sets the name and flags.
				if ("newWorkspaceConfigurationData".equals(configurationElement.getName())) { //$NON-NLS-1$
					String namePattern = configurationElement.getAttribute("namePattern"); //$NON-NLS-1$
					if (namePattern != null && namePattern.length() > 0) {
						// Example: pattern "${stream-name} ${user-id}" on stream "Main" for user
						// "jdoe" gives "Main jdoe".
						String proposedName = namePattern.replace("${stream-name}", workspace.getName());  //$NON-NLS-1$
						if (namePattern.indexOf("${user-id}") != -1) { //$NON-NLS-1$
							// If the contributor cannot be fetched, the "${user-id}" token is left
							// in the proposed name rather than failing the whole call.
							try {
								IContributor contributor = (IContributor) ((IRepositoryItemService)this.getService(IRepositoryItemService.class)).fetchItem(getAuthenticatedContributor(), new String[] {IContributor.USERID_PROPERTY});
								proposedName = proposedName.replace("${user-id}", contributor.getUserId()); //$NON-NLS-1$
							} catch (TeamRepositoryException e) {
								// ignore
							}
						}
						result.setProposedName(proposedName);
					}
					String readScope = configurationElement.getAttribute("readScope"); //$NON-NLS-1$
					// An unrecognised readScope value leaves the flags as they were, either 0 or a
					// value set by an earlier element.
					if (readScope != null && readScope.length() > 0) {
						if (readScope.equals("public")) { //$NON-NLS-1$
							result.setFlags(3);
						} else if (readScope.equals("private")) { //$NON-NLS-1$
							result.setFlags(1);
						} else if (readScope.equals("project")) { //$NON-NLS-1$
							result.setFlags(5);
							// Only the "project" scope sets a read context; the other scopes leave
							// it as it was.
							result.setReadContext(processArea.getProjectArea());
						}
					}
				}
			}
		}
		return result;
	}

    /**
     * Sequentially resolves all the conflicted modified subcomponent data files that can be resolved by server
     * @param workspace
     * @param updateReport
     * @param monitor
     * @throws TeamRepositoryException
     */
    private void resolveSubcomponentConflicts(final IWorkspaceHandle workspace, final WorkspaceUpdateReportResult updateReport, IRepositoryProgressMonitorHandle monitor)
            throws TeamRepositoryException {
        
        final UpdateReport acceptUpdateReport = (UpdateReport) updateReport.getReport();
        // Get the list of subcomponent conflicts
        final Collection<IScmTransactionContextRunnable<?>> resolutionActions = (Collection) runInTransaction(true, 
            new IScmTransactionContextRunnable<Object>() {
                public Collection<IScmTransactionContextRunnable<?>> run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
                        throws TeamRepositoryException {
                    Collection<IScmTransactionContextRunnable<?>> resolutionActions = NewCollection.arrayList();
                    for (Iterator<IItemConflictReport> conflictsIterator = acceptUpdateReport.conflicts().iterator(); conflictsIterator.hasNext();) {
                        IItemConflictReport conflict = conflictsIterator.next();
                        IScmTransactionContextRunnable<?> action = SubcomponentUtils.resolveIfSubcomponentDataFile(workspace, conflict, acceptUpdateReport, rtc);
                        if (action != null) {
                            resolutionActions.add(action);
                            // Resolved conflicts are removed from the report itself, so the caller
                            // sees only the conflicts the server could not handle.
                            conflictsIterator.remove();
                        }
                    }
                    return resolutionActions;
                }
            }, monitor);
        
        for (IScmTransactionContextRunnable<?> action : resolutionActions) {
            runInTransaction(false, action, monitor);
        }
        
        // The refresh runs only when at least one conflict was resolved; with no actions the
        // original refresh result in the report is kept unchanged.
        if (!resolutionActions.isEmpty()) {
            // resolve involves a change in files in the sandboxes in the workspace (for some components)
            // so we need to refresh the sandboxes so we can complete the accept processing
            WorkspaceRefreshResult newRefreshResult = (WorkspaceRefreshResult) runInTransaction(true,
                new IScmTransactionContextRunnable<Object>() {
                    public WorkspaceRefreshResult run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
                            throws TeamRepositoryException {
                        WorkspaceRefreshResult acceptRefreshResult = updateReport.getRefreshResult();
                        // The refresh is limited to the components listed in the earlier refresh
                        // result, so components outside the accept are not re-read.
                        List<IComponentHandle> componentFilter = NewCollection.arrayList();
                        for (ComponentInfo info : acceptRefreshResult.getComponents()) {
                            componentFilter.add(info.getComponent());
                        }
                        return WorkspaceUtils.refresh(workspace, null, componentFilter, true, rtc);
                    }
                }, monitor);
            // Replaces the refresh result inside the caller's report, which is what later accept
            // processing reads.
            updateReport.setRefreshResult(newRefreshResult);
        }
    }

	@Override
	public boolean isHierarchicalComponentsEnabled(IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		// The result is unboxed without a check, so the internal call must return a non-null
		// Boolean.
		Object finalResult = runInTransaction(true, new IScmRunnable() {
			public Object run(IScmService internal, IRepositoryProgressMonitorHandle monitorHandle)
					throws TeamRepositoryException {
				return internal.isHierarchicalComponentsEnabled(monitorHandle);
			}
		}, monitor);
		return ((Boolean) finalResult).booleanValue();
	}

	/**
	 * Get workspace parent folder configuration.
	 * 
	 * @param workspaceHandle
	 * @param monitor
	 * @return true if the project specific workspace parent folder configurationData exists and it is selected. 
	 */
	public  Boolean getWorkspaceParentFolderConfigurationData(final IWorkspaceHandle workspaceHandle, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
	
		IWorkspace workspace		= (IWorkspace) getRepositoryItemServiceForScm().fetchItem(workspaceHandle, IRepositoryItemService.COMPLETE);
									  
		
		Boolean returned = false;

		// The owner need not be a process area
		IAuditableHandle owner = workspace.getOwner();
		// A null owner also fails this test, so a workspace with no owner or with a
		// non-process-area owner reports false without any process lookup.
		if (!(owner instanceof IProcessAreaHandle))
			return returned;
		
		// The owner is fetched in full because the server process is resolved from the process
		// area item, not from its handle.
		IProcessArea processArea	= (IProcessArea) getRepositoryItemServiceForScm().fetchItem(owner, IRepositoryItemService.COMPLETE);
		IServerProcess serverProcess= ((IProcessServerService) getService(IProcessServerService.class)).getServerProcess(processArea);
		// A missing project configuration comes back as null and leads straight to the false
		// result, so a project area that never set this option behaves as if it were unselected.
		IProcessConfigurationData configurationData = serverProcess.getProjectConfigurationData("com.ibm.team.scm.service.useWorkspaceParentFolder");
							  
		if (configurationData!=null) {
			IProcessConfigurationElement [] elements = configurationData.getElements();
			for (IProcessConfigurationElement configurationElement:elements) {
				if ("useWorkspaceParentFolder".equals(configurationElement.getName())) {
					String useParentFolderString = configurationElement.getAttribute("selected");
					// A missing or empty "selected" attribute leaves the previous value in place.
					// Any other text goes through the Boolean(String) constructor, which yields
					// true only for "true" in any letter case; every other value gives false. If
					// several "useWorkspaceParentFolder" elements are present, the last one with a
					// non-empty attribute wins.
					if (useParentFolderString!=null && useParentFolderString.length()>0)
						returned = new Boolean(useParentFolderString);
				}
			}
			return returned;
		}

		return returned;
	}


	@Override
	public void addBaselineSetAssociation(
			final IBaselineSetHandle baselineSetHandle,
			final IItemHandle itemHandle,
			final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		
		// Check if handle to baseline set is null
		if (baselineSetHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		
		// Check if item handle is null
		if (itemHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		
		// Check the sync times
		checkSyncTimes(syncTimes);


		// Check if writing workspace must be validated
		// NOTE: The fetch also checks the validity of the baseline set handle
		IBaselineSet baselineSet = (IBaselineSet) getRepositoryItemServiceForScm().fetchItem(baselineSetHandle, IRepositoryItemService.COMPLETE);
		
		// If owner is not null, fetch it for validation			
		IWorkspaceHandle owner = baselineSet.getOwner();
		// This stays null when the baseline set has no owner or the owning workspace has been
		// deleted. The permission check then runs against the baseline set alone.
		IWorkspace ownerWorkspace = null;
		if (owner != null) {
			try {
				ownerWorkspace = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(owner, IRepositoryItemService.COMPLETE);
			} catch (ItemNotFoundException e) {
				// Workspace does not exist anymore, just validate the baseline set
			}
		}
		
		// Validate the baseline set
		checkBaselineSetPermissions(baselineSet, ownerWorkspace);

		// Validate that the item handle exists
		try {
			// A null profile is enough here because only existence matters. Any repository
			// failure, including an item that cannot be found, is rethrown as a bad-argument error
			// so callers see it as invalid input.
			getRepositoryItemServiceForScm().fetchItem(itemHandle, null);
		} catch (TeamRepositoryException e) {
			throw new TeamRepositoryException(new IllegalArgumentException(e));
		}

		// All argument and permission checks run before this point, outside the transaction. The
		// write itself is delegated to the internal service. The mutating calls pass false here,
		// while the read-only fetches pass true.
		runInTransaction(false,
				new AbstractScmService.IScmRunnable() {
					public Object run(IScmService internal,
							IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException {
						internal.addBaselineSetAssociation(baselineSetHandle,
								itemHandle, syncTimes, monitor);
						return null;
					}
				}, monitor);
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean removeBaselineSetAssociation(
			final IBaselineSetHandle baselineSetHandle,
			final IItemHandle itemHandle,
			final ISynchronizationTimes[] syncTimes,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {

		// Check if handle to baseline set is null
		if (baselineSetHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		
		// Check if item handle is null
		if (itemHandle == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		
		// Check the sync times
		checkSyncTimes(syncTimes);

		// Check if writing workspace must be validated
		// NOTE: The fetch also checks the validity of the baseline set handle
		IBaselineSet baselineSet = (IBaselineSet) getRepositoryItemServiceForScm().fetchItem(baselineSetHandle, IRepositoryItemService.COMPLETE);
		
		// If owner is not null, fetch it for validation			
		IWorkspaceHandle owner = baselineSet.getOwner();
		// This follows the same rule as in addBaselineSetAssociation: null when there is no owner
		// or the workspace is gone, and the baseline set is then validated on its own. Unlike the
		// add, the item handle is not fetched to confirm that it exists.
		IWorkspace ownerWorkspace = null;
		if (owner != null) {
			try {
				ownerWorkspace = (IWorkspace) getRepositoryItemServiceForScm().fetchItem(owner, IRepositoryItemService.COMPLETE);
			} catch (ItemNotFoundException e) {
				// Workspace does not exist anymore, just validate the baseline set
			}
		}
		
		// Validate the baseline set
		checkBaselineSetPermissions(baselineSet, ownerWorkspace);

		// The result of the internal call is returned as a Boolean and unboxed to the primitive
		// return type.
		return (Boolean) runInTransaction(false,
				new AbstractScmService.IScmRunnable() {
					public Boolean run(IScmService internal,
							IRepositoryProgressMonitorHandle monitor)
							throws TeamRepositoryException {
						return internal.removeBaselineSetAssociation(
								baselineSetHandle, itemHandle, syncTimes,
								monitor);
					}
				}, monitor);
	}

	@Override
	public Configuration fetchConfiguration(
			final ServiceConfigurationProvider provider,
			final int flags, final IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		return (Configuration) runInTransaction(true,
				new AbstractScmService.IScmRunnable() {
					public Configuration run(IScmService internal,
							IRepositoryProgressMonitorHandle m)
							throws TeamRepositoryException {
						// This cast relies on the internal service object also implementing
						// IScmConfigurationValidationService. No argument validation is done
						// before delegating.
						return ((IScmConfigurationValidationService) internal)
								.fetchConfiguration(provider, flags, m);
					}
				}, monitor);
	}

	/*
	 * FILE SYSTEM SUPPORT
	 */

	@Override
	public void cacheBlameResult(final UUID stateId,
			final IChangeSetHandle[] changeSetHandles,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		runInTransaction(false,
				new AbstractScmService.IScmRunnable() {
					public Object run(IScmService internal,
							IRepositoryProgressMonitorHandle m)
							throws TeamRepositoryException {
						((IScmFsService) internal).cacheBlameResult(stateId,
								changeSetHandles, m);
						return null;
					}
				}, monitor);
	}

	@Override
	public IChangeSetHandle[] fetchBlameResult(final UUID stateId,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {

		// Check if stateId is null
		if (stateId == null) {
			// Only the state id is checked. The blame lookup is keyed by it alone.
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

		return (IChangeSetHandle[]) runInTransaction(true,
				new AbstractScmService.IScmRunnable<IChangeSetHandle[]>() {
					public IChangeSetHandle[] run(IScmService internal,
							IRepositoryProgressMonitorHandle m)
							throws TeamRepositoryException {
						return ((IScmFsService) internal).fetchBlameResult(
								stateId, m);
					}
				}, monitor);
	}

	/*
	 * EXTERNAL LINK SUPPORT
	 */

	@Override
	@Deprecated
	public ExternalLinkEntry[] getLinks(final IVersionableHandle vh,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		// Links belong to a particular state of a versionable, so a handle without a state id is
		// rejected as well as a null one.
		if (vh == null || !vh.hasStateId())
			throw new TeamRepositoryException(new IllegalArgumentException());

		return runInTransaction(true,
				new AbstractScmService.IScmRunnable<ExternalLinkEntry[]>() {
					public ExternalLinkEntry[] run(IScmService internal,
							IRepositoryProgressMonitorHandle m)
							throws TeamRepositoryException {
						return internal.getLinks(vh, m);
					}
				}, monitor);
	}

	@Override
	public ExternalLinkEntries[] getLinksInternal(
			final IVersionableHandle[] itemStateHandles, final String[] options,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {

		// Validate arguments
		if (itemStateHandles == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// Every handle is checked before any work starts, and a single null or state-less entry
		// rejects the whole request. An empty array passes validation. options is not checked and
		// may be null.
		for (IVersionableHandle handle : itemStateHandles) {
			if (handle == null || !handle.hasStateId()) {
				throw new TeamRepositoryException(
						new IllegalArgumentException());
			}
		}

		return runInTransaction(true,
				new AbstractScmService.IScmRunnable<ExternalLinkEntries[]>() {
					public ExternalLinkEntries[] run(IScmService internal,
							IRepositoryProgressMonitorHandle m)
							throws TeamRepositoryException {
						return internal.getLinksInternal(itemStateHandles, options, m);
					}
				}, monitor);
	}

	/*
	 * INCOMING EXTERNAL LINK SUPPORT
	 */
	@Override
	@Deprecated
	public IncomingLinkDTO[] getIncomingLinks(final IVersionableHandle vh, final String gcURL,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		// gcURL is required in addition to a state-carrying handle.
		if (vh == null || !vh.hasStateId() || gcURL == null)
			throw new TeamRepositoryException(new IllegalArgumentException());

		// The transaction mode is taken from GlobalConfigurationUtils rather than fixed, so it
		// matches what the global configuration calls need.
		return runInTransaction(GlobalConfigurationUtils.getTxModelForGcSDK(),
				new AbstractScmService.IScmRunnable<IncomingLinkDTO[]>() {
					public IncomingLinkDTO[] run(IScmService internal,
							IRepositoryProgressMonitorHandle m)
							throws TeamRepositoryException {
						return internal.getIncomingLinks(vh, gcURL, m);
					}
				}, monitor);
	}
	
	/*
	 * RELATED ARTIFACTS SUPPORT
	 */
	@Override
	public RelatedArtifactsDTO[] getRelatedArtifacts(final IVersionableHandle[] itemStateHandles, final String gcURL,
			final String[] options, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		// Validate arguments
		if (itemStateHandles == null || options == null) {
			// Unlike getLinksInternal, options must be non-null here. gcURL is passed through
			// without a check.
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		// As with the link lookup, one bad handle fails the whole request, and an empty array is
		// accepted.
		for (IVersionableHandle handle : itemStateHandles) {
			if (handle == null || !handle.hasStateId()) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
		}

		return runInTransaction(GlobalConfigurationUtils.getTxModelForGcSDK(),
			new AbstractScmService.IScmRunnable<RelatedArtifactsDTO[]>() {
				public RelatedArtifactsDTO[] run(IScmService internal, IRepositoryProgressMonitorHandle m) throws TeamRepositoryException {
		  		return internal.getRelatedArtifacts(itemStateHandles, gcURL, options, monitor);
				}
			}, monitor);
	}

	/*
	 * HISTORY SUPPORT
	 */

	@Override
	public IHistoryReferenceDescription getHistoryDescription(
			final IHistoryReference historyReference,
			final IComponentHandle[] componentFilter,
			IRepositoryProgressMonitorHandle monitor)
			throws TeamRepositoryException {
		// historyReference and componentFilter are passed on as given, with no null checks at this
		// level.
		return (IHistoryReferenceDescription) runInTransaction(true,
				new AbstractScmService.IScmRunnable<IHistoryReferenceDescription>() {
					public IHistoryReferenceDescription run(
							IScmService internal,
							IRepositoryProgressMonitorHandle m)
							throws TeamRepositoryException {
						return internal.getHistoryDescription(historyReference,
								componentFilter, monitor);
					}
				}, monitor);
	}
}
