package com.ibm.team.scm.service.internal.rest.rich;
import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.internal.common.service.IAccessGroupService;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ISiloedVersionablePath;
import com.ibm.team.scm.common.internal.rest2.dto.WorkspaceHistoryDTO;
import com.ibm.team.scm.common.internal.rich.rest.dto.RichRestDTOFactory;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmAccessGroup;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmAccessGroupList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponentFolderEntryReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponentFolderEntryReportList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponentsContainingVersionable;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponentsContainingVersionablesReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHandle;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmWorkspaceHistory;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.rest.IScmRichClientRestService;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.IScmDataMediator;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.rest.operations.RestWorkspaceHistoryOperation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScmRichClientRestService extends AbstractScmService implements IScmRichClientRestService {

    @Override
    public ScmAccessGroupList getAccessGroups(final ParmsGetAccessGroups parms) throws TeamRepositoryException {
        if (parms == null) {
            throw new IllegalArgumentException();
        }
        if (parms.groupContextIds != null && parms.groupContextIds.length > 0) {
            // Explicit context ids are capped at 512, the same limit passed to
            // getAvailableAccessGroups when no ids are given. A request can therefore never return
            // more than 512 groups.
            if (parms.groupContextIds.length > 512) {
                throw new IllegalArgumentException();
            }
            for (String id : parms.groupContextIds) {
                // Every id is checked before the transaction starts. One null or empty entry fails
                // the whole request instead of leaving a partially built list.
                if (id == null || id.isEmpty()) {
                    throw new IllegalArgumentException();
                }
            }
        }
        return runInTransaction(true, new IScmTransactionContextRunnable<ScmAccessGroupList>() {
            @Override
            public ScmAccessGroupList run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                IAccessGroupService accessGroupService = getService(IAccessGroupService.class);
                ScmAccessGroupList list = RichRestDTOFactory.eINSTANCE.createScmAccessGroupList();
                // With explicit ids, nameFilter is ignored and the method returns early. Each id
                // ends up in exactly one of two lists: the resolved groups, or the unreadable ids,
                // which keep the caller's original string.
                if (parms.groupContextIds != null && parms.groupContextIds.length> 0) {
                    for (String groupId : parms.groupContextIds) {
                        IAccessGroup accessGroup = accessGroupService.getAccessGroupForGroupContextId(UUID.valueOf(groupId));
                        if (accessGroup != null) {
                            list.getAccessGroups().add(createScmAccessGroup(accessGroup));
                        } else {
                            // A null lookup result is reported back instead of failing the
                            // request. This lets a caller tell apart ids it could not read from
                            // ids that resolved.
                            list.getUnreadableAccessGroups().add(groupId);
                        }
                    }
                    return list;
                }
                // Without explicit ids, the available groups are listed, filtered by nameFilter
                // and limited to 512.
                IAccessGroup[] accessGroups = accessGroupService.getAvailableAccessGroups(null, parms.nameFilter, 512);
                for (IAccessGroup accessGroup : accessGroups) {
                    list.getAccessGroups().add(createScmAccessGroup(accessGroup));
                }
                return list;
            }
        }, null);
    }

    private ScmAccessGroup createScmAccessGroup(IAccessGroup accessGroup) throws TeamRepositoryException {
        ScmAccessGroup result = RichRestDTOFactory.eINSTANCE.createScmAccessGroup();
        result.setName(accessGroup.getName());
        result.setDescription(accessGroup.getDescription());
        result.setGroupContextId(accessGroup.getGroupContextId().getUuidValue());
        return result;
    }

    /**
     * Returns a parallel list of containing components for provided versionables.
     * Resulting list is 1:1 with the list of versionables by list position.
     */
    @Override
    public ScmComponentsContainingVersionablesReport postGetComponentsContainingVersionables(
            final ParmsGetComponentsContainingVersionables parms) throws TeamRepositoryException {
        // Validation happens outside the transaction, so a request whose context is not a
        // workspace fails before any repository work is done.
        final IWorkspaceHandle workspaceHandle;
        IManagedItemHandle contextHandle = (IManagedItemHandle) extractHandle(parms.contextItemType, parms.contextItemNamespace, parms.contextItemId);
        // Any non-workspace context, including a null handle, fails the instanceof check and is
        // rejected.
        if (!(contextHandle instanceof IWorkspaceHandle)) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        workspaceHandle = (IWorkspaceHandle)contextHandle;
        final IVersionableHandle[] versionableItems = processVersionableItems(parms.versionableItemTypes, parms.versionableItemNamespaces, parms.versionableItemIds);
        return runInTransaction(true, new IScmTransactionContextRunnable<ScmComponentsContainingVersionablesReport>() {
            @Override
            public ScmComponentsContainingVersionablesReport run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {
                ScmComponentsContainingVersionablesReport result = RichRestDTOFactory.eINSTANCE.createScmComponentsContainingVersionablesReport();
                IScmService scm = (IScmService)rtc.service(IScmService.class);

                // holder for the components to include.
                Map<UUID, IComponentHandle> componentsToInclude = NewCollection.hashMap();

                // loop over the versionables to compute the report details.
                for (IVersionableHandle versionableHandle : versionableItems) {
                    ScmComponentsContainingVersionable report = RichRestDTOFactory.eINSTANCE.createScmComponentsContainingVersionable();
                    ScmHandle handle = RichRestDTOFactory.eINSTANCE.createScmHandle();
                    handle.setItemId(versionableHandle.getItemId().getUuidValue());
                    handle.setItemNamespace(versionableHandle.getItemType().getNamespaceURI());
                    handle.setItemType(versionableHandle.getItemType().getName());
                    report.setVersionable(handle);
                    // The component ids for each versionable are written into that versionable's
                    // own report. Reports are added in input order, so position i of the report
                    // list matches versionableItems[i].
                    IComponentHandle[] components = scm.getComponentsContainingVersionable(workspaceHandle, versionableHandle, null, null);
                    for (final IComponentHandle component : components) {
                        report.getComponentItemIds().add(component.getItemId().getUuidValue());
                        // Keying by component item id removes duplicates. If three versionables
                        // all live in component C, each report lists C, but C is populated only
                        // once in the response.
                        componentsToInclude.put(component.getItemId(), component);
                    }
                    result.getVersionableReports().add(report);
                }

                // add the components to the response.
                populateComponentList2(NewCollection.arrayList(componentsToInclude.values()), result.getComponents(), rtc);

                // return the result.
                return result;
            }
        }, null);
    }

    @Override
    public ScmWorkspaceHistory getWorkspaceHistory(final ParmsGetWorkspaceHistory parms) throws TeamRepositoryException {

        return runInTransaction(true, new IScmTransactionContextRunnable<ScmWorkspaceHistory>() {
            @Override
            public ScmWorkspaceHistory run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle) throws TeamRepositoryException {
                // The paging direction defaults to DESCENDING whenever ascending is not requested.
                IScmDataMediator.Direction direction = parms.isPagingDirectionAscending() ? IScmDataMediator.Direction.ASCENDING : IScmDataMediator.Direction.DESCENDING;

                List<UUID> components = null;
                // A null or empty component filter leaves components as null rather than an empty
                // list. An empty array is therefore treated the same as no filter.
                if (parms.componentFilter != null && parms.componentFilter.length > 0) {
                    components = new ArrayList<UUID>();
                    for (String s : parms.componentFilter) {
                        components.add(UUID.valueOf(s));
                    }
                }
                RestWorkspaceHistoryOperation historyOperation = new RestWorkspaceHistoryOperation(parms.pageToken, parms.maxResultSize,
                        direction, components, rtc);
                historyOperation.setTimes(parms.startTime, parms.endTime);
                historyOperation.setIncludeCheckins(parms.includeCheckins);
               List<UUID> users=null;
                if (parms.userFilter != null && parms.userFilter.length > 0) {
                    users = new ArrayList<UUID>(parms.userFilter.length);
                    for (String u : parms.userFilter) {
                        // The literal "current" is replaced by the authenticated contributor's
                        // item id. Any other value must parse as a UUID. A null entry here throws
                        // NullPointerException rather than IllegalArgumentException.
                        if (u.equals("current"))
                            users.add(getAuthenticatedContributor().getItemId());
                        else
                        users.add(UUID.valueOf(u));
                    }
                }
                // Users is null when no user filter was given, in the same way as the component
                // filter.
                historyOperation.setUserFilter(users);
                historyOperation.setDetailLimit(parms.maxDetailSize);

                WorkspaceHistoryDTO workspaceHistoryDTO;
                // A history reference id, when present, takes precedence, and workspaceId is then
                // not parsed at all. When it is absent, workspaceId must be a valid UUID.
                if (parms.historyReferenceId == null) {
                    workspaceHistoryDTO = historyOperation.getWorkspaceHistoryDTO(UUID.valueOf(parms.workspaceId), parms.includeDetails);
                } else {
                    workspaceHistoryDTO = historyOperation.getWorkspaceHistoryDTO(parms.historyReferenceId, parms.includeDetails);
                }

                return DTOConverter.convert(workspaceHistoryDTO);
            }
        }, null);
    }

    @Override
    public ScmComponentFolderEntryReportList getWorkspaceFindVersionablesByNamePattern(
            ParmsGetWorkspaceFindVersionablesByNamePattern parms) throws TeamRepositoryException {
        final IWorkspaceHandle workspaceHandle;
         // validation
        IManagedItemHandle contextHandle = (IManagedItemHandle) extractHandle(parms.contextItemType, parms.contextItemNamespace, parms.contextItemId);
        // The context must resolve to a workspace handle, the same rule used by
        // postGetComponentsContainingVersionables.
        if (!(contextHandle instanceof IWorkspaceHandle)) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        workspaceHandle = (IWorkspaceHandle)contextHandle;
        // Component ids are turned into handles before the transaction starts, so a malformed id
        // never opens one.
        final IComponentHandle[] componentHandleList = validateParmsGetWorkspaceFindVersionablesByNamePattern(parms);
        final String fileNameOrPattern= parms.namePattern;
        final boolean isNameCaseSensitive = parms.isNamePatternCaseSensitive;
        final int maxResults = parms.maxResult;

        return runInTransaction(true, new IScmTransactionContextRunnable<ScmComponentFolderEntryReportList>() {
            public ScmComponentFolderEntryReportList run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {
                IScmService scm = (IScmService)rtc.service(IScmService.class);

                // Get the siloed versionable path list
                ISiloedVersionablePath[] siloedVersionablePathList = scm.searchWorkspaceForFileByNamePattern(workspaceHandle, componentHandleList, fileNameOrPattern,
                        isNameCaseSensitive, maxResults, null, null);

                //Creating component item id to siloed versionable path list map
                Map<UUID, List<ISiloedVersionablePath>> componentViseSiloedVersionablePathMap= new HashMap<UUID, List<ISiloedVersionablePath>>();
                // Matches are grouped by component item id. Each component gets one list, which
                // keeps the order in which the search returned its matches.
                for (ISiloedVersionablePath siloedVersionablePath: siloedVersionablePathList) {
                    if (componentViseSiloedVersionablePathMap.containsKey(siloedVersionablePath.getComponent().getItemId())) {
                        componentViseSiloedVersionablePathMap.get(siloedVersionablePath.getComponent().getItemId()).add(siloedVersionablePath);
                    } else {
                        List<ISiloedVersionablePath> compSiloedVersionablePathList = new ArrayList<ISiloedVersionablePath>();
                        compSiloedVersionablePathList.add(siloedVersionablePath);
                        componentViseSiloedVersionablePathMap.put(
                                siloedVersionablePath.getComponent().getItemId(), compSiloedVersionablePathList);
                    }
                }

                //Creating result DTO
                ScmComponentFolderEntryReportList result = RichRestDTOFactory.eINSTANCE.createScmComponentFolderEntryReportList();
                // The order of the report list follows HashMap iteration, so it is not tied to the
                // search order.
                for (Map.Entry<UUID, List<ISiloedVersionablePath>> componentViseEntry: componentViseSiloedVersionablePathMap.entrySet()) {
                    ScmComponentFolderEntryReport resultEntry = RichRestDTOFactory.eINSTANCE.createScmComponentFolderEntryReport();
                    resultEntry.setComponentItemId(componentViseEntry.getKey().getUuidValue());
                    List<ISiloedVersionablePath> compViseSiloedPathList = componentViseEntry.getValue();
                    Map<String, IVersionableHandle> entryMap = resultEntry.getEntries();
                    for (ISiloedVersionablePath siloedPath: compViseSiloedPathList) {
                        // Entries are keyed by versionable path. If two matches in one component
                        // share a path, the later one overwrites the earlier.
                        entryMap.put(siloedPath.getVersionablePath(), siloedPath.getItem());
                    }
                    result.getFolderEntryReports().add(resultEntry);
                }
                componentViseSiloedVersionablePathMap.clear();
                componentViseSiloedVersionablePathMap= null;
                return result;
            }
        }, null);
    }

    private IComponentHandle[] validateParmsGetWorkspaceFindVersionablesByNamePattern(ParmsGetWorkspaceFindVersionablesByNamePattern parms) throws TeamRepositoryException {
        // Rejects a null parms object, a null component id array, or more than 512 ids, all before
        // any handle is built. An empty array passes and yields an empty handle array.
        if (parms == null || parms.componentItemIds == null || parms.componentItemIds.length > 512) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }
        IComponentHandle[] handles = new IComponentHandle[parms.componentItemIds.length];
        int idx = 0;
        for (String s : parms.componentItemIds) {
            try {
                // A malformed id makes UUID.valueOf throw IllegalArgumentException. That exception
                // is rethrown wrapped in a TeamRepositoryException, so callers see one checked
                // exception type for every bad input.
                UUID itemId = UUID.valueOf(s);
                handles[idx] = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(itemId, null);
                idx++;
            } catch (IllegalArgumentException iae) {
                throw new TeamRepositoryException(iae);
            }
        }
        return handles;
    }
}
