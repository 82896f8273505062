package com.ibm.team.scm.service.internal;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.AcceptQueueFlags;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IChangeSetSourcesPage;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.ICurrentPatchInput;
import com.ibm.team.scm.common.IPageDescriptor;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableChangeInput;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.LineDelimiterHandlingEnum;
import com.ibm.team.scm.common.dto.ICurrentPatchOperationDescriptor;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceOperationResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.dto2.impl.PageDescriptorImpl;
import java.util.HashSet;
import java.util.Set;
import org.eclipse.osgi.util.NLS;

/**
 * Server-side SCM entry point. Each public operation validates its arguments, wrapping every
 * failure in TeamRepositoryException, and then delegates to the service inside runInTransaction.
 */
public class ScmService extends AbstractScmService implements IScmService, IScmFsService, IScmHistoryGraphNodeService, IScmHistoryValidationService, IScmConfigurationValidationService
{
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

}
