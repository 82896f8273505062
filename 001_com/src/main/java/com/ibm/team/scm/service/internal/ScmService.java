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

public class ScmService extends AbstractScmService implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService, IScmConfigurationValidationService {
	
	public final static String TRACE_PREFIX = "com.ibm.team.scm.common.IScmService.";
	public final static String TRACE_GET_CONSOLIDATED_CHANGES = "com.ibm.team.scm.common.IScmService.getConsolidatedChanges";
	public final static String TRACE_CALCULATE_PATHS = "com.ibm.team.scm.common.IScmService.calculateParentPaths";
	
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
				IWorkspaceHandle workspace = internal.createWorkspaceWithoutFlows(scope, name, description, syncTimes, monitor);
				return workspace;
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
}
