package com.ibm.team.process.internal.service;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IItemChangeReport;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessContainerHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.enterprise.RemoteEnterpriseProcessUpdater;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.RetryableDatabaseException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.osgi.util.NLS;

public class ProcessService extends AbstractService implements IProcessService, IProcessServerService,
        IServiceContext, IProcessInternalServerService, IProjectAreaExtendedChangeService {
    /**
     * Validates that the team area stays in its project area and that its process customization
     * is valid for the roles of the team area.
     * 
     * @param oldItem
     *            The old item. may be null if this is a new item
     * @param newItem
     *            The team area
     * @throws ProcessDataValidationException
     *             the validation failed, and the message text indicates the reason.
     */
    private void validateTeamAreaPostSave(ITeamArea oldItem, ITeamArea newItem)
            throws ProcessDataValidationException, TeamRepositoryException {
        try {
            // For a new team area oldItem is null, so the move check only applies to updates.
            if (oldItem != null
                    && !oldItem.getProjectArea().sameItemId(newItem
                            .getProjectArea())) {
                // prevent a change to the project area
                throw new ProcessDataValidationException(
                        Messages.getClientString(Messages.getClientString("ProcessService.130")));
            }
            // validate the customization against the roles of the team area
            DelegatingProcessDataValidator validator = getProcessDataValidator();
            // Roles are taken from the process of the new item, so the customization is checked
            // against the roles the saved team area will have.
            IRole[] roles = getServerProcess(newItem).getRoles(newItem);
            validator.validateProcessCustomization(oldItem, newItem, roles);
        } catch (IllegalArgumentException e) {
            throw new ProcessDataValidationException(e);
        }
    }

    /**
     * This method validates the team area hierarchy in a project area. This includes checking that
     * the team areas are all accessible (ie, there's no data integrity problem with a dangling team
     * area reference), that no team area below an archived area is unarchived, and that peer team
     * areas do not share a name.
     * 
     * @throws TeamRepositoryException
     */
    private void validateHierarchy(IProjectArea projectArea) throws TeamRepositoryException {
        ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
        validatePeers(hierarchy, hierarchy.getRoots(), projectArea.isArchived());
    }

    /*
     * Helper method for validateHierarchy()
     */
    private void validatePeers(ITeamAreaHierarchy th, Set /* <ITeamAreaHandle> */peerHandles,
            boolean parentIsArchived)
            throws TeamRepositoryException {
        IItemServiceIterator peerIterator = ItemServiceIteratorFactory.INSTANCE
                .createFetchItemsIterator(
                        (IRepositoryItemService)getService(IRepositoryItemService.class),
                        (IItemHandle[])peerHandles.toArray(new IItemHandle[peerHandles.size()]),
                        IRepositoryItemService.COMPLETE);
        // Names only need to be unique among siblings. The set is rebuilt for each level, so the
        // same name may appear under different parents. Comparison is exact String equality.
        Set /* <String> */peerNames = new HashSet();
        while (peerIterator.hasNext()) {
            ITeamArea peer = (ITeamArea)peerIterator.next();
            // A null entry means a handle in the hierarchy refers to a team area that could not be
            // fetched, which is a dangling reference.
            if (peer == null) {
                throw new ProcessDataValidationException(
                        Messages.getClientString("ProcessService.121")); //$NON-NLS-1$
            }
            // The archived flag is inherited downwards. Each peer's own flag is passed to its
            // children, so an archived area under an unarchived parent is allowed, but nothing
            // below an archived area may be unarchived. The roots are checked against the project
            // area's flag.
            if (parentIsArchived && !peer.isArchived()) {
                throw new ProcessDataValidationException(NLS.bind(
                        Messages.getClientString("ProcessService.63"), peer.getName())); //$NON-NLS-1$
            }
            if (!peerNames.add(peer.getName())) {
                throw new ProcessDataValidationException(NLS.bind(
                        Messages.getClientString("ProcessService.64"), peer.getName())); //$NON-NLS-1$
            }
            validatePeers(th, th.getChildren(peer), peer.isArchived());
        }
    }

    private void validateUniqueProjectAreaName(IProjectArea projectArea)
            throws TeamRepositoryException {
        BaseProjectAreaQueryModel.ProjectAreaQueryModel paqm = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
        IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(paqm);
        query.filter(paqm.name()._eq(query.newStringArg()));
        // Integer.MAX_VALUE as the page size returns every project area with this name in one
        // page, so no match is missed by paging.
        IItemQueryPage page = ((IQueryService)getService(IQueryService.class)).queryItems(
                query, new Object[] {
                    projectArea.getName()
                }, Integer.MAX_VALUE);
        List itemHandles = page.getItemHandles();
        for (Iterator iter = itemHandles.iterator(); iter.hasNext();) {
            IProjectAreaHandle areaHandle = (IProjectAreaHandle)iter.next();
            IProjectArea candidate = (IProjectArea)((IRepositoryItemService)getService(IRepositoryItemService.class))
                    .fetchItem(areaHandle, IRepositoryItemService.COMPLETE);
            // another project area of the same application already has this name
            if (candidate.getOwningApplicationKey().equals(projectArea.getOwningApplicationKey())
                    && !areaHandle.getItemId().equals(projectArea.getItemId())) {
                throw new ProcessDataValidationException(NLS.bind(
                        Messages.getClientString("ProcessService.65"), projectArea.getName()));
            }
        }
    }

    /*
     * A project area that stops being a process provider must not still be used by other project
     * areas. This check is made pre-save, against the previously saved state.
     */
    private void validateEnterpriseProcessPreSave(final IProjectArea newProjectArea)
            throws TeamRepositoryException {
        // Only a save that leaves the area as a non-provider is checked. The check matters only
        // when the previous state was a provider.
        if (!((ProjectArea)newProjectArea).isProcessProvider()) {
            IProjectArea previousProjectArea = null;
            try {
                previousProjectArea = (IProjectArea)
                        ((IRepositoryItemService)getService(IRepositoryItemService.class))
                                .fetchItem(newProjectArea, IRepositoryItemService.COMPLETE);
            } catch (ItemNotFoundException e) {
            } catch (PermissionDeniedException e) {
                return;
            }
            if (previousProjectArea != null &&
                    ((ProjectArea)previousProjectArea).isProcessProvider()) {
                // check the project areas using this one that the caller can see
                IProjectArea[] consumers = findProjectAreasUsingProcessProvider(previousProjectArea);
                // First pass uses the caller's own permissions, so the area named in the message
                // is one the caller can see.
                if (consumers.length > 0) {
                    throw new ProcessDataValidationException(
                            NLS.bind(
                                    Messages.getClientString("ProcessService.223"), consumers[0].getName())); //$NON-NLS-1$
                }
                // verify that there isn't a project area using it that the caller can not see
                final IProjectArea finalPreviousArea = previousProjectArea;
                // Second pass as administrator, so project areas the caller cannot read are also
                // found. Its message takes no name, so the name of an area the caller cannot see
                // is never reported.
                consumers = (IProjectArea[])TeamServiceContext.runAsAdmin(new ITransactionRunnable<IProjectArea[]>() {
                    public IProjectArea[] run() throws TeamRepositoryException {
                        return findProjectAreasUsingProcessProvider(finalPreviousArea);
                    }
                });
                if (consumers.length > 0) {
                    throw new ProcessDataValidationException(Messages.getClientString("ProcessService.224")); //$NON-NLS-1$
                }
            }
        }
    }

    /*
     * A client running on release 3.x may not change the process configuration of an existing
     * project area, nor edit a project area that uses a remote process provider.
     */
    protected void validateClientCompatibility(IProjectArea item)
            throws TeamRepositoryException {
        // Only 3.x clients are restricted. Every other client returns here with no checks.
        if (!is3xClient()) {
            // it's not 3.x, so it's fine: no action required
            return;
        }
        UUID workingCopyPredecessor = ((Auditable)item).getWorkingCopyPredecessor();
        // With no working copy predecessor the item is being created, and creation is always
        // allowed.
        if (workingCopyPredecessor == null) {
            return; // creation always OK
        }
        // fetch the state the edit started from
        IProjectAreaHandle handle =
                (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(
                        item.getItemId(), workingCopyPredecessor);
        ProjectArea original =
                (ProjectArea)((IRepositoryItemService)getService(IRepositoryItemService.class))
                        .fetchState(handle, IRepositoryItemService.COMPLETE);
        // An edit from a 3.x client fails whenever the original uses a remote process provider,
        // whatever was changed.
        if (original.getRemoteProcessProvider() != null) {
            throw new ProcessDataValidationException(
                    Messages.getClientString("ProcessService.45")); //$NON-NLS-1$
        }
        Map originalConfigData = original.getProcessData();
        if (originalConfigData == null) {
            return; // It was a local project with no configuration data
        }
        IContent originalContent =
                (IContent)originalConfigData.get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
        // It was saved with a process configuration. We can only allow this change if the 3.x
        // client is not changing anything about the process configuration.
        if (originalContent != null && hasConfigDataDelta(originalContent, this)) {
            throw new ProcessDataValidationException(
                    Messages.getClientString("ProcessService.24")); //$NON-NLS-1$
        }
    }

    /**
     * A new validator is built on each call, over the current model cache.
     */
    private DelegatingProcessDataValidator getProcessDataValidator() throws TeamRepositoryException {
        return new DelegatingProcessDataValidator(new DynamicServerProcessContext(this,
                getModelCache()));
    }

    public IItemChangeReport deleteProcessItem(final IProcessItemHandle processItemHandle,
            final boolean recursively) throws TeamRepositoryException {
        return doDeleteItemLocally(processItemHandle, recursively);
    }

    /**
     * Same path as deleteProcessItem, including the retry loop and permission checks.
     */
    public IItemChangeReport deleteProcessItemLocally(final IProcessItemHandle processItemHandle,
            final boolean recursively) throws TeamRepositoryException {
        return doDeleteItemLocally(processItemHandle, recursively);
    }

    private IItemChangeReport doDeleteItemLocally(final IProcessItemHandle processItemHandle,
            final boolean recursively) throws TeamRepositoryException {
        RuntimeException e = null;
        // Each attempt runs in its own new transaction, and only RetryableDatabaseException and
        // StaleDataException cause another try. After the fifth failure the last of these is
        // rethrown. Any other exception ends the loop at once, so e is never null when it reaches
        // the throw.
        for (int i = 0; i < 5; i++) {
            try {
                IItemChangeReport changeReport = (IItemChangeReport)runInTransaction(false,
                        new ITransactionRunnable() {
                            public Object run() throws TeamRepositoryException {
                                return doDeleteProcessItem(processItemHandle, recursively);
                            }
                        });
                return changeReport;
            } catch (RetryableDatabaseException x) {
                e = x;
            } catch (StaleDataException x) {
                e = x;
            }
        }
        throw e;
    }

    protected Object doDeleteProcessItem(IProcessItemHandle processItemHandle, boolean recursively)
            throws TeamRepositoryException, PermissionDeniedException {
        IItemChangeReport changeReport = ProcessCommon.createItemChangeReport();
        IProcessItem processItem = (IProcessItem)
                ((IRepositoryItemService)getService(IRepositoryItemService.class))
                        .fetchItem(
                                processItemHandle,
                                IRepositoryItemService.COMPLETE);
        // Each branch casts to the interface its delete method expects, so the stored process item
        // type must match the item's real type or a ClassCastException follows. Types not listed
        // fall to default, which deletes nothing and returns an empty report.
        switch (processItem.getProcessItemType()) {
        case 1:
            ((IPermissionService)getService(IPermissionService.class))
                    .assertPermissionWithMessage("JazzAdmins", Messages.getClientString("ProcessService.66")); //$NON-NLS-1$
            deleteProjectArea((IProjectArea)processItem, recursively, changeReport);
            break;
        case 2:
            ((IPermissionService)getService(IPermissionService.class))
                    .assertPermissionWithMessage("JazzAdmins", Messages.getClientString("ProcessService.67")); //$NON-NLS-1$
            deleteTeamArea((ITeamArea)processItem, recursively, changeReport);
            break;
        case 3:
            ((IPermissionService)getService(IPermissionService.class))
                    .assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.68")); //$NON-NLS-1$
            deleteProcessDefinition((IProcessDefinition)processItem, recursively, changeReport);
            break;
        case 4:
            ((IRepositoryItemService)getService(IRepositoryItemService.class))
                    .deleteItem(processItemHandle);
            changeReport.addDeleted(processItem);
            break;
        case 5:
            ((IPermissionService)getService(IPermissionService.class))
                    .assertPermissionWithMessage("JazzAdmins", Messages.getClientString("ProcessService.69")); //$NON-NLS-1$
            deleteDevelopmentLine((IDevelopmentLine)processItem, recursively, changeReport);
            break;
        case 6:
            ((IPermissionService)getService(IPermissionService.class))
                    .assertPermissionWithMessage("JazzAdmins", Messages.getClientString("ProcessService.70")); //$NON-NLS-1$
            deleteIteration((IIteration)processItem, recursively, changeReport);
            break;
        case 8:
            ((IPermissionService)getService(IPermissionService.class))
                    .assertPermissionWithMessage("JazzAdmins", Messages.getClientString("ProcessService.71")); //$NON-NLS-1$
            deleteAttachment((IProcessAttachment)processItem, recursively, changeReport);
            break;
        case 10:
            ((IPermissionService)getService(IPermissionService.class))
                    .assertPermissionWithMessage("JazzAdmins", Messages.getClientString("ProcessService.205")); //$NON-NLS-1$
            deleteProjectLink((IProjectLink)processItem, recursively, changeReport);
            break;
        default:
            break;
        }
        return changeReport;
    }

    private void deleteAttachment(IProcessAttachment item, boolean recursively,
            IItemChangeReport changeReport) throws TeamRepositoryException {
        IProcessContainerHandle containerHandle = item.getProcessContainer();
        IRepositoryItemService service = (IRepositoryItemService)getService(IRepositoryItemService.class);
        if (containerHandle != null) {
            // The attachment is first removed from its container and the container saved, so the
            // container never lists a deleted attachment. An attachment with no container is
            // simply deleted.
            IProcessContainer container = (IProcessContainer)service.fetchItem(containerHandle,
                    IRepositoryItemService.COMPLETE);
            container = (IProcessContainer)container.getWorkingCopy();
            container.removeAttachment(item);
            changeReport.addUpdated(service.saveItem(container));
        }
        changeReport.addDeleted(item);
        service.deleteItem(item);

        /*
         * Schedule a remote process provider change task for each push derived from the deleted
         * attachment, to run after the outermost transaction.
         */
        List<RemoteEnterpriseProcessUpdater.ProcessPushArgs> argsList = getRemoteEnterpriseProcessUpdater().getProcessPushArgs(item);
        for (RemoteEnterpriseProcessUpdater.ProcessPushArgs args : argsList) {
            getTransactionService().executeTaskAfterCurrentOutermostTransaction(
                    "com.ibm.team.process", //$NON-NLS-1$
                    "RemoteProcessProviderChangeTask", //$NON-NLS-1$
                    args.toTaskParameters());
        }
    }

	private void deleteProjectLink(IProjectLink item, boolean recursively,
			IItemChangeReport changeReport) throws TeamRepositoryException {
		IProjectAreaHandle projectHandle = item.getProjectArea();
		IRepositoryItemService service = (IRepositoryItemService)getService(IRepositoryItemService.class);
		// Same ordering as attachments: unlink from the project area first, then delete the link.
		if (projectHandle != null) {
			IProjectArea projectArea = (IProjectArea)service.fetchItem(projectHandle,
					IRepositoryItemService.COMPLETE);
			projectArea = (IProjectArea)projectArea.getWorkingCopy();
			projectArea.removeProjectLink(item);
			changeReport.addUpdated(service.saveItem(projectArea));
		}
		changeReport.addDeleted(item);
		service.deleteItem(item);
	}

	private void deleteDevelopmentLine(IDevelopmentLine item, boolean recursively,
            IItemChangeReport changeReport) throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService)getService(IRepositoryItemService.class);
        // The children of a development line can only be iterations
        IIterationHandle[] iterHandles = item.getIterations();
        if (iterHandles.length > 0) {
            if (recursively) {
                // Each top-level iteration is added before its descendants. All of them are
                // gathered before any delete, so a permission failure part way through deletes
                // nothing.
                ArrayList allChildren = new ArrayList();
                for (int i = 0; i < iterHandles.length; i++) {
                    IIteration child =
                            (IIteration)service.fetchItem(iterHandles[i], IRepositoryItemService.COMPLETE);
                    allChildren.add(child);
                    addAllChildren(child, allChildren, service);
                }
                for (Iterator iter = allChildren.iterator(); iter.hasNext();) {
                    IIteration childIteration = (IIteration)iter.next();
                    changeReport.addDeleted(childIteration);
                    service.deleteItem(childIteration);
                }
            } else {
                // Without recursion, a line that still has iterations cannot be deleted.
                throw new TeamRepositoryException(Messages.getClientString("ProcessService.72")); //$NON-NLS-1$
            }
        }
        // Remove the line from the project
        IProjectArea area = (IProjectArea)service.fetchItem(
                item.getProjectArea(), IRepositoryItemService.COMPLETE);
        IDevelopmentLineHandle[] currents = area.getDevelopmentLines();
        if (currents.length > 0) {
            // This is guarded by length > 0 because a capacity of -1 would make ArrayList throw.
            // With 3 lines the capacity is 2, which assumes the item is in the list. The area is
            // saved even if it is not.
            List<IDevelopmentLineHandle> remaining = new ArrayList<IDevelopmentLineHandle>(currents.length - 1);
            for (int i = 0; i < currents.length; i++) {
                IDevelopmentLineHandle currentHandle = currents[i];
                if (!item.sameItemId(currentHandle)) {
                    remaining.add(currentHandle);
                }
            }
            // Change the getDevelopmentLines and (if relevant) getProjectDevelopmentLine()
            area = (IProjectArea)area.getWorkingCopy();
            area.setDevelopmentLines(remaining.toArray(new IDevelopmentLineHandle[remaining.size()]));
            // If the deleted line was the project development line, that reference is cleared as
            // well, so the area never points to a deleted line.
            if (item.sameItemId(area.getProjectDevelopmentLine())) {
                area.setProjectDevelopmentLine(null);
            }
            changeReport.addUpdated(service.saveItem(area));
        }
        // The line itself is deleted only after the project area no longer lists it.
        changeReport.addDeleted(item);
        service.deleteItem(item);
    }

    private void deleteIteration(IIteration item, boolean recursively,
            IItemChangeReport changeReport) throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService)getService(IRepositoryItemService.class);
        // The children of an iteration can only be iterations
        IIterationHandle[] childHandles = item.getChildren();
        if (childHandles.length > 0) {
            if (recursively) {
                ArrayList allChildren = new ArrayList();
                // Collects only the descendants. The iteration itself is deleted at the end, after
                // it has been unlinked from its parent.
                addAllChildren(item, allChildren, service);
                for (Iterator iter = allChildren.iterator(); iter.hasNext();) {
                    IIteration childIteration = (IIteration)iter.next();
                    changeReport.addDeleted(childIteration);
                    service.deleteItem(childIteration);
                }
            } else {
                throw new TeamRepositoryException(Messages.getClientString("ProcessService.73")); //$NON-NLS-1$
            }
        }
        // Regardless, we need to remove the iteration from the parent
        IIterationHandle parentHandle = item.getParent();
        if (parentHandle != null) {
            IIteration parent = (IIteration)service.fetchItem(parentHandle,
                    IRepositoryItemService.COMPLETE);
            IIterationHandle[] currents = parent.getChildren();
            if (currents.length > 0) {
                // As with development lines, the length > 0 guard keeps the capacity from becoming
                // -1.
                List<IIterationHandle> remaining = new ArrayList<IIterationHandle>(currents.length - 1);
                for (int i = 0; i < currents.length; i++) {
                    IIterationHandle currentHandle = currents[i];
                    if (!item.sameItemId(currentHandle)) {
                        remaining.add(currentHandle);
                    }
                }
                parent = (IIteration)parent.getWorkingCopy();
                parent.setChildren(remaining.toArray(new IIterationHandle[remaining.size()]));
                changeReport.addUpdated(service.saveItem(parent));
            }
        } else {
            IDevelopmentLine line = (IDevelopmentLine)service.fetchItem(
                    item.getDevelopmentLine(), IRepositoryItemService.COMPLETE);
            IIterationHandle[] currents = line.getIterations();
            if (currents.length > 0) {
                List<IIterationHandle> remaining = new ArrayList<IIterationHandle>(currents.length - 1);
                for (int i = 0; i < currents.length; i++) {
                    IIterationHandle currentHandle = currents[i];
                    if (!item.sameItemId(currentHandle)) {
                        remaining.add(currentHandle);
                    }
                }
                line = (IDevelopmentLine)line.getWorkingCopy();
                line.setIterations(remaining.toArray(new IIterationHandle[remaining.size()]));
                changeReport.addUpdated(service.saveItem(line));
            }
        }
        changeReport.addDeleted(item);
        service.deleteItem(item);
    }

    private void addAllChildren(IIteration iteration, List collector, IRepositoryItemService service)
            throws TeamRepositoryException {
        IFetchResult fetchResult = service.fetchItemsPermissionAware(
                iteration.getChildren(), IRepositoryItemService.COMPLETE);
        // Reading stops as soon as any child cannot be read. Collection finishes before any item
        // is deleted, so this throw leaves the whole subtree in place.
        if (fetchResult.getPermissionDeniedItems().size() > 0) {
            // some child iterations cannot be read, so they cannot be deleted
            throw new PermissionDeniedException(NLS.bind(
                    Messages.getClientString("ProcessService.163"), iteration)); //$NON-NLS-1$
        }
        // Depth-first and parent before children, so the collector holds every descendant of the
        // given iteration but not the iteration itself.
        List children = fetchResult.getRetrievedItems();
        for (Iterator iterator = children.iterator(); iterator.hasNext();) {
            IIteration child = (IIteration)iterator.next();
            collector.add(child);
            addAllChildren(child, collector, service);
        }
    }

}
