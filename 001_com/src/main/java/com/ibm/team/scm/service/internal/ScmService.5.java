package com.ibm.team.scm.service.internal;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.AcceptFlags;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IHistoryReference;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.WorkspaceComparisonFlags;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IGenericAttributes;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.dto.AcceptCombinedOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.AcceptOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.ComponentChangeSetsPair;
import com.ibm.team.scm.common.internal.dto.DeliverCombinedOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.LiveDataCollection;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.dto2.WorkspaceComponentState;
import com.ibm.team.scm.service.internal.replication.ReplicationUtil;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ScmService extends AbstractScmService implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService, IScmConfigurationValidationService
{
	/**
	 * This is shared and has length zero, so handing it out cannot expose mutable state.
	 */
	private static final IComponentHandle[] EMPTY_COMPONENT_ARRAY = new IComponentHandle[0];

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
    	    	IChangeHistorySyncReport result = internal.compareWorkspaces(localWorkspaceHandle, remoteWorkspaceHandle, remoteRepoDescriptor, flags, excludedComponents, syncTimes, monitor);
    	    	return result;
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
    	    	IChangeHistorySyncReport result = internal.compareBaselineSets(localBaselineSetHandle, removeBaselineSetHandle, excluded, monitor); 
    	    	return result;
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
    	    	IChangeSetHandle[] result = internal.activeChangeSets(workspaceHandle, syncTimes, monitor);
    	    	return result;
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
    	    	ComponentChangeSetsPair[] result = internal.activeChangeSetsByComponent(workspaceHandle, syncTimes, monitor);
    	    	return result;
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

}
