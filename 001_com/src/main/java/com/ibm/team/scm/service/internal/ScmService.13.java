package com.ibm.team.scm.service.internal;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.service.IAccessGroupService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ISimpleItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.WorkspaceComparisonFlags;
import com.ibm.team.scm.common.dto.IAcceptCombinedUpdateReport;
import com.ibm.team.scm.common.dto.IAccessGroupScope;
import com.ibm.team.scm.common.dto.IProcessAreaScope;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.dto.AccessGroupScope;
import com.ibm.team.scm.common.internal.dto.CloneSnapshotOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.ContributorDeferringScope;
import com.ibm.team.scm.common.internal.dto.HarmonizeHistoryOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.LiveDataCollection;
import com.ibm.team.scm.common.internal.dto.PrivateScope;
import com.ibm.team.scm.common.internal.dto.ProcessAreaScope;
import com.ibm.team.scm.common.internal.dto.PublicScope;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.TeamAreaPrivateScope;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.dto2.HistoryGraphNodesDTO;
import com.ibm.team.scm.service.internal.process.ComponentPermissionsOverride;
import com.ibm.team.scm.service.internal.process.IComponentModificationData;
import com.ibm.team.scm.service.internal.process.ScmProcessConstants;
import com.ibm.team.scm.service.internal.process.WorkspaceOwnershipProcessOverride;
import com.ibm.team.scm.service.internal.replication.ReplicationUtil;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ProcessUtils;
import java.util.List;

/**
 * Server-side implementation of the {@link IScmService}.
 */
public class ScmService extends AbstractScmService
	implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService, IScmConfigurationValidationService
{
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

}
