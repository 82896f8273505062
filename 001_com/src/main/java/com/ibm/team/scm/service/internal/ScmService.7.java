package com.ibm.team.scm.service.internal;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.CurrentFlows;
import com.ibm.team.scm.common.internal.FlowEntry;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.AncestorReport;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshParameter;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshResult;
import com.ibm.team.scm.common.internal.dto.EraDescriptor;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.ServiceHistoryProvider;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.ProcessUtils;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Server-side facade for the SCM service. Each public method checks its arguments in the caller's
 * context, then delegates to the internal implementation inside a transaction. The boolean passed
 * to runInTransaction is true for read-only work and false where the workspace is changed.
 */
public class ScmService extends AbstractScmService implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService, IScmConfigurationValidationService {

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
				IChangeHistorySyncReport result = internal.compareBaselines(baselineHandle, otherBaselineHandle, syncTimes, monitorHandle);
				return result;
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
				IChangeHistorySyncReport result = internal.compareChangeHistories(localHistoryProvider, remoteHistoryProvider, remoteRepoDescriptor, syncTimes, monitorHandle);
				return result;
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
				ChangeHistoryEntry[] result = internal.getHistoryForVersionable(historyProvider, versionableHandle, limit, examineEras, syncTimes, monitorHandle);
				return result;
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

}
