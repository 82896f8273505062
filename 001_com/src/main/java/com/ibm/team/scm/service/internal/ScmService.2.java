package com.ibm.team.scm.service.internal;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.LiveDataCollection;
import com.ibm.team.scm.common.internal.dto.LiveWorkspaceData;
import com.ibm.team.scm.common.internal.dto.NewWorkspaceOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.process.ModifyStreamOperationData;
import com.ibm.team.scm.common.process.ProcessOverride;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.operations.CreateChangeSetOperation;
import com.ibm.team.scm.service.internal.process.StreamPropertyChange;
import com.ibm.team.scm.service.internal.replication.ReplicationUtil;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScmService extends AbstractScmService implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService, IScmConfigurationValidationService{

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

}
