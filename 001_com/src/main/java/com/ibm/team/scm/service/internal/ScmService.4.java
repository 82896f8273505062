package com.ibm.team.scm.service.internal;

import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IGenericAttributes;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.process.ModifyStreamOperationData;
import com.ibm.team.scm.common.process.RepositoryRunnable;
import com.ibm.team.scm.common.process.RunnableAdvisableOperation;
import com.ibm.team.scm.common.process.SaveClosedChangeSetOperationData;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.operations.CloseChangeSetsOperation;
import com.ibm.team.scm.service.internal.process.ChangeSetOwnershipProcessOverride;
import com.ibm.team.scm.service.internal.process.OwnershipProcessOverride;
import com.ibm.team.scm.service.internal.process.ServerAdvisableOperation;
import com.ibm.team.scm.service.internal.process.WorkspaceOwnershipProcessOverride;
import com.ibm.team.scm.service.internal.utils.ChangeSetUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

@SuppressWarnings( { "unchecked", "restriction" }) 
public class ScmService extends AbstractScmService implements IScmService, IScmFsService, IScmHistoryGraphNodeService,
IScmHistoryValidationService, IScmConfigurationValidationService {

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

}
