package com.ibm.team.process.internal.service;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IItemChangeReport;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessContainerHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.process.common.advice.IOperationConfigurationInfo;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.CurrentIterationInfo;
import com.ibm.team.process.internal.common.DevelopmentLine;
import com.ibm.team.process.internal.common.InvitationUtils;
import com.ibm.team.process.internal.common.ItemHandleAwareHashSet;
import com.ibm.team.process.internal.common.Iteration;
import com.ibm.team.process.internal.common.IterationType;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.TeamArea;
import com.ibm.team.process.internal.common.advice.AdvicePackage;
import com.ibm.team.process.internal.common.query.BaseProcessAttachmentQueryModel;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import org.eclipse.osgi.util.NLS;

public class ProcessService extends AbstractService implements IProcessService, IProcessServerService, IServiceContext, IProcessInternalServerService, IProjectAreaExtendedChangeService {
    /**
     * Walks one path token per hierarchy level, searching only the areas of the current level, so
     * a name matches only at its own depth. The tokenizer is consumed as it goes and must hold at
     * least one more token, or nextToken throws. Any missing segment returns null.
     */
    private ITeamArea getTeamArea(ITeamAreaHierarchy teamAreaHierarchy, Set areas, StringTokenizer path, String[] properties) throws
                                                                                                                              TeamRepositoryException {
        String areaName = path.nextToken();
        ITeamArea area = findTeamArea(areas, areaName, properties);
        if (area != null) {
            if (!path.hasMoreElements()) {
                return area;
            }
            Set myChildren = teamAreaHierarchy.getChildren(area);
            return getTeamArea(teamAreaHierarchy, myChildren, path, properties);
        }
        return null;
    }

    /**
     * Finds a team area with a particular name in a collection.
     * @param areas Collection of team areas (ITeamArea or ITeamAreaHandle objects)
     * @param areaName Team area name
     * @param properties Properties to fetch
     * @return The team area, or null if none was found.
     */
    private ITeamArea findTeamArea(Set areas,
            String areaName,
            String[] properties) throws TeamRepositoryException {
        // Bulk fetch the team areas.
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // Every element of areas must be assignable to ITeamAreaHandle, or the typed toArray
        // throws ArrayStoreException. An empty set fetches nothing and yields null.
        ITeamAreaHandle[] areaHandles = new ITeamAreaHandle[areas.size()];
        areas.toArray(areaHandles);
        IItemServiceIterator iterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(service, areaHandles, properties);
        while (iterator.hasNext()) {
            ITeamArea area = (ITeamArea) iterator.next();
            // Check for a null area (handles situations where an area handle is invalid)
            if (area != null && areaName.equals(area.getName())) {
                return area;
            }
        }
        return null;
    }

    /**
     * Always requests the complete property set, whatever handle is given.
     */
    private String[] computeProperties(IItemHandle itemHandle) {
        return IRepositoryItemService.COMPLETE;
    }

    /**
     * Always requests the complete property set, whatever item is given.
     */
    private String[] computeProperties(IItem item) {
        return IRepositoryItemService.COMPLETE;
    }

    public IItemsResponse initializeProjectArea(IProjectArea proposedProjectArea, IOperationConfigurationInfo initConfig) throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IItemHandle handle = proposedProjectArea.getItemHandle();
        IProjectArea savedProjectArea = (IProjectArea) service.fetchItem(handle, IRepositoryItemService.COMPLETE);
        // The state check uses the stored copy. The proposed project area only supplies its
        // handle. The exception carries the stored copy so the caller can see the current state.
        if (savedProjectArea.isInitialized()) {
            StaleDataException exception = new StaleDataException(Messages.getClientString("ProcessService.80")); //$NON-NLS-1$
            exception.setData(savedProjectArea);
            throw exception;
        }

        // validate the initialization source
        IServerProcess processDescriptor = getServerProcess(savedProjectArea);
        // Without an initialization config, the source is not validated and the initializer runs
        // directly.
        if (initConfig != null) {
            processDescriptor.validateInitializationSource(initConfig);
        }

        // Build the operation and execute it against the process descriptor
        InitializeProjectAreaOperation initOper = new InitializeProjectAreaOperation(savedProjectArea, this);
        IOperationReport report = processDescriptor.executeInitializer(initOper);

        // Get the updated project area
        notifyFrontingAppEventService(savedProjectArea);
        // Refetch after the initializer and the notification so that the response carries the
        // project area as the initializer left it, not the pre-initialization copy.
        savedProjectArea = (IProjectArea) service.fetchItem(savedProjectArea, IRepositoryItemService.COMPLETE);
        IItemsResponse resp = ProcessCommon.createItemsResponse();
        resp.setOperationReport(report);
        resp.setClientItems(new IItem[] {savedProjectArea});

        return resp;
    }

    public IItemsResponse acceptTeamInvitation(ITeamArea proposedTeamArea) throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // The operation runs on the stored team area. Only the handle of the proposed team area is
        // used.
        ITeamArea savedTeamArea = (ITeamArea) service.fetchItem(proposedTeamArea.getItemHandle(), IRepositoryItemService.COMPLETE);
        IServerProcess processDescriptor = getServerProcess(savedTeamArea);
        AcceptTeamInvitationOperation operation = new AcceptTeamInvitationOperation(savedTeamArea);
        IOperationReport report = processDescriptor.adviseAndExecute(operation);
        IItemsResponse resp = ProcessCommon.createItemsResponse();
        resp.setOperationReport(report);
        return resp;
    }

    public IObjectsResponse generateTeamInvitation(String subject, String comments, String cc, IContributorHandle[] recipients, IProcessAreaHandle procAreaHandle) throws TeamRepositoryException {
        // Same as generateTeamInvitation2 without forcing the connection details into the
        // invitation.
        return this.generateTeamInvitation2(subject, comments, cc, recipients, procAreaHandle, false);
    }

    public IObjectsResponse generateTeamInvitation2(String subject, String comments, String cc, IContributorHandle[] recipients, IProcessAreaHandle procAreaHandle, boolean alwaysIncludeEclipseConnection) throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // Fetching the process area checks the read permission for it.
        IProcessArea processArea = null;
        // Any read denial is rethrown with a client message in place of the original exception.
        try {
            processArea = (IProcessArea) service.fetchItem(procAreaHandle, IRepositoryItemService.COMPLETE);
        } catch (PermissionDeniedException e) {
            throw new PermissionDeniedException(Messages.getClientString("ProcessService.164")); //$NON-NLS-1$
        }
        IObjectsResponse resp = ProcessCommon.createObjectsResponse();

        GenerateTeamInvitationOperation operation = new GenerateTeamInvitationOperation(processArea, subject, comments, cc, recipients, this, alwaysIncludeEclipseConnection);
        IItemsResponse itemResponse = executeProcessItemSaveOperation(operation, false);
        IOperationReport report = itemResponse.getOperationReport();
        resp.setOperationReport(report);
        return resp;
    }

    protected String createInvitationBody(IContributor newTeamMember, IProcessArea processArea, boolean alwaysIncludeEclipseConnection) throws TeamRepositoryException {
        // Returns an empty body unless the caller forces the connection details or the server has
        // them enabled.
        if (!alwaysIncludeEclipseConnection && !isEclipseClientConnectionEnabled()) {
            return "";
        }
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IProjectArea projectArea = (IProjectArea) service.fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE);
        List teamAreaList = null;
        // Only a team area gets an ancestor list. A project area passes null.
        if (processArea instanceof ITeamArea) {
            ITeamArea teamArea = (ITeamArea) processArea;
            teamAreaList = createTeamAreaList(teamArea, projectArea);
        }
        return InvitationUtils.generateInvitationContent(newTeamMember, teamAreaList, projectArea, getTeamRepositoryURL());
    }

    /**
     * Lists the given team area first, then each ancestor up to a root. For C under B under A,
     * this gives [C, B, A]. Each ancestor is fetched complete.
     */
    private List createTeamAreaList(ITeamArea teamArea, IProjectArea projectArea) throws TeamRepositoryException {
        List teamAreaList = new ArrayList();
        teamAreaList.add(teamArea);
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        ITeamAreaHandle teamAreaParentHandle = projectArea.getTeamAreaHierarchy().getParent(teamArea);
        while (teamAreaParentHandle != null) {
            teamArea = (ITeamArea) service.fetchItem(teamAreaParentHandle, IRepositoryItemService.COMPLETE);
            teamAreaList.add(teamArea);
            teamAreaParentHandle = projectArea.getTeamAreaHierarchy().getParent(teamArea);
        }
        return teamAreaList;
    }

    public IObjectsResponse archiveProcessItem(final IProcessItem processItem) throws TeamRepositoryException {
        // All working copies for the whole subtree are collected and saved inside this single
        // transaction.
        Object response = runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                return doArchiveProcessItem(processItem);
            }
        });
        return (IObjectsResponse) response;
    }

    protected Object doArchiveProcessItem(IProcessItem processItem) throws TeamRepositoryException, ProcessDataValidationException {
        // Working copies are gathered into one set and saved together. A process item of any other
        // type adds nothing, so an empty array is saved.
        ItemHandleAwareHashSet itemsToSave = new ItemHandleAwareHashSet();
        if (processItem instanceof IProcessArea) {
            updateProcessAreaIsArchived(true, (IProcessArea) processItem, itemsToSave);
        } else if (processItem instanceof IDevelopmentLine) {
            updateDevelopmentLineIsArchived(true, (IDevelopmentLine) processItem, itemsToSave);
        } else if (processItem instanceof IIteration) {
            updateIterationIsArchived(true, (IIteration) processItem, itemsToSave);
        } else if (processItem instanceof IIterationType) {
            updateIterationTypeIsArchived(true, (IIterationTypeHandle) processItem, itemsToSave);
        }
        IItemsResponse saveResponse = saveProcessItems((IProcessItem[]) itemsToSave.toArray(new IProcessItem[itemsToSave.size()]));
        IItemChangeReport itemChangeReport = ProcessCommon.createItemChangeReport();
        itemChangeReport.addUpdated(saveResponse.getClientItems());
        IObjectsResponse resp = ProcessCommon.createObjectsResponse();
        resp.setClientObjects(new Object[] { itemChangeReport });
        resp.setOperationReport(saveResponse.getOperationReport());
        return resp;
    }

    /**
     * The line is refetched, then each of its iterations and their descendants are archived
     * through updateIterationIsArchived.
     */
    private void updateDevelopmentLineIsArchived(boolean isArchived, IDevelopmentLineHandle handle, ItemHandleAwareHashSet itemsToSave) throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IDevelopmentLine line = (IDevelopmentLine) service.fetchItem(handle, IRepositoryItemService.COMPLETE);
        DevelopmentLine devLine = (DevelopmentLine) line.getWorkingCopy();
        devLine.setArchived(isArchived);
        itemsToSave.add(devLine);

        IFetchResult fetchResult = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItemsPermissionAware(devLine.getIterations(), IRepositoryItemService.COMPLETE);
        // Missing iterations are checked before denied ones, so when both occur,
        // StaleDataException is thrown.
        if (fetchResult.getNotFoundItems().size() > 0) {
            throw new StaleDataException(Messages.getClientString("ProcessService.81")); //$NON-NLS-1$
        } else if (fetchResult.getPermissionDeniedItems().size() > 0) {
            throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.165"), devLine.getLabel())); //$NON-NLS-1$
        }
        List children = fetchResult.getRetrievedItems();
        for (Iterator iter = children.iterator(); iter.hasNext();) {
            IIteration child = (IIteration) iter.next();
            updateIterationIsArchived(isArchived, child, itemsToSave);
        }
    }

    private void updateIterationIsArchived(boolean isArchived, IIteration iter, ItemHandleAwareHashSet itemsToSave) throws TeamRepositoryException {
        // The working copy comes from the item as passed, without a refetch. Its children are
        // fetched fresh below.
        Iteration iteration = (Iteration) iter.getWorkingCopy();
        iteration.setArchived(isArchived);
        itemsToSave.add(iteration);
        IIterationTypeHandle iterationTypeHandle = iteration.getIterationType();
        // Archiving leaves the iteration type untouched; only unarchiving (isArchived false) also
        // unarchives the type the iteration uses.
        if (iterationTypeHandle != null && !isArchived) {
            updateIterationTypeIsArchived(isArchived, iterationTypeHandle, itemsToSave);
        }
        IFetchResult fetchResult = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItemsPermissionAware(iteration.getChildren(), IRepositoryItemService.COMPLETE);
        // Any child that cannot be found or read stops the whole archive with an exception, so
        // nothing is saved.
        if (fetchResult.getNotFoundItems().size() > 0) {
            throw new StaleDataException(Messages.getClientString("ProcessService.82")); //$NON-NLS-1$
        } else if (fetchResult.getPermissionDeniedItems().size() > 0) {
            throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.166"), iteration.getLabel())); //$NON-NLS-1$
        }
        List children = fetchResult.getRetrievedItems();
        for (Iterator iterator = children.iterator(); iterator.hasNext();) {
            IIteration child = (IIteration) iterator.next();
            updateIterationIsArchived(isArchived, child, itemsToSave);
        }
    }

    /**
     * The area's own working copy comes from the item as passed. A project area cascades to its
     * development lines, its iteration types and every team area. A team area cascades only to its
     * own subtree.
     */
    private void updateProcessAreaIsArchived(boolean isArchived, IProcessArea area, ItemHandleAwareHashSet itemsToSave) throws TeamRepositoryException {
        ITeamAreaHierarchy hierarchy;
        Set children;
        if (area instanceof IProjectArea) {
            ProjectArea project = (ProjectArea) area.getWorkingCopy();
            project.setArchived(isArchived);
            itemsToSave.add(project);
            // Recursively update all dev lines and it's children.
            IDevelopmentLineHandle[] dls = project.getDevelopmentLines();
            for (int i = 0; i < dls.length; i++) {
                updateDevelopmentLineIsArchived(isArchived, dls[i], itemsToSave);
            }
            // now update iteration types
            IIterationTypeHandle[] its = project.getIterationTypes();
            for (int i = 0; i < its.length; i++) {
                updateIterationTypeIsArchived(isArchived, its[i], itemsToSave);
            }
            hierarchy = project.getTeamAreaHierarchy();
            children = hierarchy.getRoots();
        } else {
            TeamArea team = (TeamArea) area.getWorkingCopy();
            team.setArchived(isArchived);
            itemsToSave.add(team);
            // The team area's hierarchy lives on its project area, so the project is fetched to
            // find the children.
            IProjectArea project = (IProjectArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(team.getProjectArea(), IRepositoryItemService.COMPLETE);
            hierarchy = project.getTeamAreaHierarchy();
            children = hierarchy.getChildren(team);
        }
        updateTeamAreasIsArchived(isArchived, children, hierarchy, itemsToSave);
    }

    /**
     * The type is always refetched, so a stale handle or a stale item leads to the same stored
     * state.
     */
    private void updateIterationTypeIsArchived(boolean isArchived, IIterationTypeHandle handle, ItemHandleAwareHashSet itemsToSave) throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IIterationType type = (IIterationType) service.fetchItem(handle, IRepositoryItemService.COMPLETE);
        IterationType mutableType = (IterationType) type.getWorkingCopy();
        mutableType.setArchived(isArchived);
        itemsToSave.add(mutableType);
    }

    /**
     * Depth-first over the hierarchy. Each handle is fetched complete, marked and added, and then
     * its children follow.
     */
    private void updateTeamAreasIsArchived(boolean isArchived, Set childTeamAreaHandles, ITeamAreaHierarchy hierarchy, ItemHandleAwareHashSet itemsToSave) throws TeamRepositoryException {
        Iterator iter = childTeamAreaHandles.iterator();
        while (iter.hasNext()) {
            IItem item = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem((IItemHandle) iter.next(), IRepositoryItemService.COMPLETE);
            TeamArea teamArea = (TeamArea) item.getWorkingCopy();
            teamArea.setArchived(isArchived);
            itemsToSave.add(teamArea);
            updateTeamAreasIsArchived(isArchived, hierarchy.getChildren(teamArea), hierarchy, itemsToSave);
        }
    }

    public IIteration[] getCurrentIterations(IDevelopmentLineHandle lineHandle) throws TeamRepositoryException {
        List result = new ArrayList(3);
        // A null line handle, or a line without a current iteration, gives an empty array rather
        // than an exception.
        if (lineHandle != null) {
            IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
            IDevelopmentLine developmentLine = (IDevelopmentLine) service.fetchItem(lineHandle, IRepositoryItemService.COMPLETE);
            IIterationHandle iterationHandle = developmentLine.getCurrentIteration();
            if (iterationHandle != null) {
                IIteration iteration = (IIteration) service.fetchItem(iterationHandle, IRepositoryItemService.COMPLETE);
                while (iteration != null) {
                    // Prepending gives root-first order. For a current iteration S1 under R1 under
                    // top T, the result is [T, R1, S1].
                    result.add(0, iteration);
                    IIterationHandle parentHandle = iteration.getParent();
                    iteration = parentHandle == null ? null : (IIteration) service.fetchItem(parentHandle, IRepositoryItemService.COMPLETE);
                }
            }
        }
        return (IIteration[]) result.toArray(new IIteration[result.size()]);
    }

    /**
     * Unlike getCurrentIterations, a null line handle is not guarded here. An iteration that fails
     * to fetch raises an exception naming the line id.
     */
    public CurrentIterationInfo[] getCurrentIterationsInfo(IDevelopmentLineHandle developmentLineHandle) throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IDevelopmentLine developmentLine = (IDevelopmentLine) service.fetchItem(developmentLineHandle, IRepositoryItemService.COMPLETE);
        List result = new ArrayList();

        IIteration lastFound = null;

        // The update step reads lastFound after the body has run, and the body throws if lastFound
        // is null, so the parent lookup never runs on null.
        for (IIterationHandle iterationHandle = developmentLine.getCurrentIteration(); iterationHandle != null; iterationHandle = lastFound.getParent()) {
            lastFound = (IIteration) service.fetchItem(iterationHandle, IRepositoryItemService.COMPLETE);
            if (lastFound == null) {
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.83"), developmentLine.getId())); //$NON-NLS-1$
            }
            CurrentIterationInfo cii = ProcessPackage.eINSTANCE.getProcessFactory().createCurrentIterationInfo();
            cii.setIteration(lastFound);
            // Inserting at index 0 orders the result from the root iteration down to the current
            // one.
            result.add(0, cii);
            IIterationTypeHandle typeHandle = lastFound.getIterationType();
            if (typeHandle != null) {
                IIterationType type = (IIterationType) service.fetchItem(typeHandle, IRepositoryItemService.COMPLETE);
                // If the iteration type cannot be fetched, the info keeps only the iteration and
                // no type.
                if (type != null) {
                    cii.setIterationType(type);
                }
            }
        }

        return (CurrentIterationInfo[]) result.toArray(new CurrentIterationInfo[result.size()]);
    }

    public IProcessAttachment getProcessAttachment(IProcessContainerHandle containerHandle, String path) throws TeamRepositoryException {
        BaseProcessAttachmentQueryModel.ProcessAttachmentQueryModel paMod = BaseProcessAttachmentQueryModel.ProcessAttachmentQueryModel.ROOT;
        IItemQuery auditQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(paMod);
        IPredicate itemEquals = paMod.internalOwningItem().itemId()._eq(auditQuery.newUUIDArg());
        IPredicate pathEquals = paMod.path()._eq(auditQuery.newStringArg());
        auditQuery.filter(itemEquals._and(pathEquals));
        // The argument order must match the order in which the UUID and string arguments were
        // created on the query. The page size of 1 keeps only the first match.
        IItemQueryPage queryPage = ((IQueryService) getService(IQueryService.class)).queryItems(auditQuery, new Object[] {
                containerHandle.getItemId(), path },
                1);
        // Returns null when no attachment matches both the owning container and the path.
        if (queryPage.getResultSize() > 0) {
            IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
            List items = queryPage.getItemHandles();
            return (IProcessAttachment) service.fetchItem((IItemHandle) items.get(0), IRepositoryItemService.COMPLETE);
        }
        return null;
    }

    public IProcessExtensionData getProcessExtensions(String fappKey, String procAreaUUID) throws TeamRepositoryException {
        IProcessExtensionData result = AdvicePackage.eINSTANCE.getAdviceFactory().createProcessExtensionData();
        result.setConfigurationElements("configurationPoints", getConfigurationElements("configurationPoints")); //$NON-NLS-1$ //$NON-NLS-2$
        result.setConfigurationElements("operationParticipants", getConfigurationElements("operationParticipants")); //$NON-NLS-1$ //$NON-NLS-2$
        result.setConfigurationElements("operationAdvisors", getConfigurationElements("operationAdvisors")); //$NON-NLS-1$ //$NON-NLS-2$
        result.setConfigurationElements("eventHandlers", getConfigurationElements("eventHandlers")); //$NON-NLS-1$ //$NON-NLS-2$
        // fappKey and procAreaUUID are used only here. The operation configurations found this way
        // are appended to the configurationPoints list set above.
        List operationConfigurations = getOperationConfigurationElementsFromFrontApps(fappKey, procAreaUUID);
        result.getConfigurationElements("configurationPoints").addAll(operationConfigurations); //$NON-NLS-1$
        return result;
    }

}
