package com.ibm.team.scm.service.internal.rest.rich;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeSetCopyData;
import com.ibm.team.scm.common.dto.ILocateChangeSetsSearchCriteria;
import com.ibm.team.scm.common.dto.ILocateChangeSetsSearchResult;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.rich.rest.dto.RichRestDTOFactory;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChangeSetLocationsEntry;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChangeSetLocationsEntry2;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChangeSetLocationsEntry3;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChangeSetLocationsResult;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponent2List;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponentList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmContributor;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmContributorList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHandle;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmItemHistory;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmPortInfo;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.rest.IScmRichClientRestService;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import java.util.Collection;
import java.util.List;

/**
 * This is the REST service for rich-client SCM queries. Each public method checks and converts its
 * string ids to handles first, then does its repository work inside a read-only transaction.
 */
public class ScmRichClientRestService extends AbstractScmService implements IScmRichClientRestService {

    /**
     * Determine the workspaces or snapshot each of a given set of change sets is included in or is visible to.
     */
    public ScmChangeSetLocationsResult getChangeSetLocations(final ParmsGetChangeSetLocations parms)
    throws TeamRepositoryException {
        if (parms==null){
            throw new TeamRepositoryException(new IllegalArgumentException("Null parms"));
        }
        if (parms.changeSetItemIds==null){
            throw new TeamRepositoryException(new IllegalArgumentException("Null parms.changeSetItemIds"));
        }
        // At least one of the three scope arrays must be non-null. An empty array passes this
        // check, so a request can reach the query with every scope list empty.
        if (parms.workspaceItemIds==null && parms.snapshotItemIds==null && parms.baselineItemIds==null) {
            throw new TeamRepositoryException(new IllegalArgumentException("The following parms were null: parms.workspaceItemIds, parms.snapshotItemIds, parms.baselineItemIds"));
        }

        // Build the list of change set handles
        final List<IChangeSetHandle> changeSetHandles =NewCollection.arrayList();
        for (String changeSetItemId : parms.changeSetItemIds) {
            // Handles are created without a state id. Any id that cannot be parsed fails the whole
            // request before a transaction starts.
            IChangeSetHandle changeSetHandle = (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(extractUuid(changeSetItemId), null);
            changeSetHandles.add(changeSetHandle);
        }

        // Build the list of workspace handles
        final List<IWorkspaceHandle> workspaceHandles = NewCollection.arrayList();
        if (parms.workspaceItemIds != null) {
            for (String workspaceItemId : parms.workspaceItemIds) {
                IWorkspaceHandle workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(extractUuid(workspaceItemId), null);
                workspaceHandles.add(workspaceHandle);
            }
        }


        // Build the list of snapshot handles
        final List<IBaselineSetHandle> snapshotHandles = NewCollection.arrayList();
        if (parms.snapshotItemIds != null) {
             for (String snapshotItemId : parms.snapshotItemIds) {
                 IBaselineSetHandle snapshotHandle = (IBaselineSetHandle) IBaselineSet.ITEM_TYPE.createItemHandle(extractUuid(snapshotItemId), null);
                 snapshotHandles.add(snapshotHandle);
             }
        }

        //Build the list of baseline handles
        final List<IBaselineHandle> baselineHandles = NewCollection.arrayList();
        if (parms.baselineItemIds != null) {
            for (String baselineItemId : parms.baselineItemIds) {
                IBaselineHandle baselineHandle = (IBaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(extractUuid(baselineItemId), null);
                baselineHandles.add(baselineHandle);
            }
        }

        // This is copied into a final local so the anonymous runnable below can read it.
        final boolean includePorts = parms.includePorts;
        // This is a read-only transaction (the first argument is true). The handle lists are all
        // built beforehand, so bad ids fail before any repository work starts.
        return runInTransaction(true,new IScmTransactionContextRunnable<ScmChangeSetLocationsResult>() {
            public ScmChangeSetLocationsResult run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle)
            throws TeamRepositoryException {
                ILocateChangeSetsSearchCriteria scope = ILocateChangeSetsSearchCriteria.FACTORY.create(changeSetHandles, workspaceHandles, snapshotHandles, baselineHandles, includePorts);
                IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
                    // All read-access checks run before the query, so the search only runs after
                    // every change set, workspace, snapshot and baseline named in the request has
                    // passed the validator.
                    validator.checkReadAccess(changeSetHandles.toArray(new IChangeSetHandle[changeSetHandles.size()]));
                    for (IWorkspaceHandle workspaceHandle : workspaceHandles) {
                    // An empty component array is passed, so only the workspace itself is checked
                    // here, not any of its components.
                    validator.checkReadAccess(workspaceHandle, new IComponentHandle[]{});
                }
                for (IBaselineSetHandle baselineSetHandle : snapshotHandles) {
                    validator.checkReadAccess(baselineSetHandle);
                }
                 for (IBaselineHandle baselineHandle : baselineHandles) {
                    validator.checkReadAccess(baselineHandle);
                }
                IScmQueryService query = rtc.service(IScmQueryService.class);
                ILocateChangeSetsSearchResult[] responses = query.findLocateChangeSets(scope, monitorHandle);
                ScmChangeSetLocationsResult result = RichRestDTOFactory.eINSTANCE.createScmChangeSetLocationsResult();
                for (ILocateChangeSetsSearchResult response : responses) {
                    ScmChangeSetLocationsEntry entry;
                    // The entry subtype is picked per response. Entry3 is used whenever any
                    // baseline ids were passed, even if includePorts is set; Entry2 is used only
                    // when ports are wanted and no baselines were given. The casts further down
                    // depend on this same choice.
                    if (parms.baselineItemIds != null && parms.baselineItemIds.length > 0) {
                        entry = RichRestDTOFactory.eINSTANCE.createScmChangeSetLocationsEntry3();
                    } else if (includePorts) {
                        entry = RichRestDTOFactory.eINSTANCE.createScmChangeSetLocationsEntry2();
                    } else {
                        entry = RichRestDTOFactory.eINSTANCE.createScmChangeSetLocationsEntry();
                    }
                    // Ids are written back as plain UUID strings, in the same form the caller
                    // supplied them.
                    entry.setChangeSetItemId(response.getChangeSet().getItemId().getUuidValue());
                    for (IWorkspaceHandle workspaceHandle : response.getWorkspaces()) {
                        entry.getWorkspaceItemIds().add(workspaceHandle.getItemId().getUuidValue());
                    }
                    for (IBaselineSetHandle baselineSetHandle : response.getSnapshots()) {
                        entry.getSnapshotItemIds().add(baselineSetHandle.getItemId().getUuidValue());
                    }
                    // This is the same test that picked Entry3 above, which is what makes the cast
                    // to ScmChangeSetLocationsEntry3 on the next line hold. If either condition
                    // changes, change both together.
                    if (parms.baselineItemIds != null && parms.baselineItemIds.length > 0) {
                        for (IBaselineHandle baselineHandle : response.getBaselines()) {
                            ((ScmChangeSetLocationsEntry3) entry).getBaselineItemIds().add(baselineHandle.getItemId().getUuidValue());
                        }
                    }
                    if (includePorts) {
                        IChangeSetCopyData portData = response.getCopyData();
                        // A response may carry no copy data. In that case the entry gets no port
                        // info, even though it was created as an Entry2.
                        if (portData != null) {
                            ScmPortInfo portInfo = RichRestDTOFactory.eINSTANCE.createScmPortInfo();
                            portInfo.setSourcePortId(portData.getSourceChangeSet().getItemId().getUuidValue());
                            portInfo.setOriginalPortId(portData.getOriginalChangeSet().getItemId().getUuidValue());
                            // The port type is always the change set item type name.
                            portInfo.setPortTypeId(IChangeSet.ITEM_TYPE.getName());
                            ((ScmChangeSetLocationsEntry2) entry).setPortInfo(portInfo);
                        }
                    }
                    result.getEntries().add(entry);
                }

                return result;
            }
        }, null);
    }

    /**
     * An id that UUID.valueOf cannot parse is rethrown as a TeamRepositoryException, so callers
     * see one exception type for bad input.
     */
    private UUID extractUuid(String id) throws TeamRepositoryException {
        UUID itemId = null;
        try {
            itemId = UUID.valueOf(id);
        }
        catch (IllegalArgumentException iae) {
            throw new TeamRepositoryException(iae);
        }
        return itemId;
    }

    /**
     * This validates the request and turns the ids into component handles, outside any
     * transaction. It is shared by getComponents and getComponents2, so both apply the same null
     * checks and the same 512-id limit.
     */
    private List<IComponentHandle> validateParmsGetComponents(final ParmsGetComponents parms) throws TeamRepositoryException {
        if (parms == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        if (parms.componentItemIds == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // The request is capped at 512 ids. An empty array is accepted and leads to an empty list.
        if (parms.componentItemIds.length > 512)
            throw new TeamRepositoryException(new IllegalArgumentException());
        final List<IComponentHandle> handles = NewCollection.arrayList();
        for (String s : parms.componentItemIds) {
            final UUID itemId;
            try {
                itemId = UUID.valueOf(s);
            }
            catch (IllegalArgumentException iae) {
                throw new TeamRepositoryException(iae);
            }
            final IComponentHandle handle = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(itemId, null);
            handles.add(handle);
        }
        return handles;
    }

    public ScmComponentList getComponents(final ParmsGetComponents parms) throws TeamRepositoryException {
        final List<IComponentHandle> handles = validateParmsGetComponents(parms);
        return runInTransaction(true, new IScmTransactionContextRunnable<ScmComponentList>() {
            public ScmComponentList run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                return getComponentListFromHandles(handles, rtc);
            }
        }, null);
    }

    public ScmComponent2List getComponents2(final ParmsGetComponents parms) throws TeamRepositoryException {
        final List<IComponentHandle> handles = validateParmsGetComponents(parms);
        return runInTransaction(true, new IScmTransactionContextRunnable<ScmComponent2List>() {
            public ScmComponent2List run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                return getComponentListFromHandles2(handles, rtc);
            }
        }, null);
    }

    public ScmContributorList getContributors(final ParmsGetContributors parms) throws TeamRepositoryException {
        if (parms == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        if (parms.contributorItemIds == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // This uses the same 512-id cap as the component requests. An empty array yields an empty
        // contributor list.
        if (parms.contributorItemIds.length > 512)
            throw new TeamRepositoryException(new IllegalArgumentException());
        final List<ContributorHandle> handles = NewCollection.arrayList();
        for (String s : parms.contributorItemIds) {
            final UUID itemId;
            try {
                itemId = UUID.valueOf(s);
            }
            catch (IllegalArgumentException iae) {
                throw new TeamRepositoryException(iae);
            }
            final ContributorHandle handle = (ContributorHandle)IContributor.ITEM_TYPE.createItemHandle(itemId, null);
            handles.add(handle);
        }
        return runInTransaction(true, new IScmTransactionContextRunnable<ScmContributorList>() {
            public ScmContributorList run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                final ScmContributorList result = RichRestDTOFactory.eINSTANCE.createScmContributorList();
                // Contributors are fetched at their latest state.
                final Collection<Contributor> items = rtc.fetchLatest(handles);
                for (Contributor c : items) {
                    result.getContributors().add(createContributor(c));
                }
                return result;
            }
        }, null);
    }

    /**
     * This copies the contributor fields into the REST DTO. The item id is sent as its UUID
     * string.
     */
    private ScmContributor createContributor(Contributor c) {
        final ScmContributor contrib = RichRestDTOFactory.eINSTANCE.createScmContributor();
        contrib.setEmailAddress(c.getEmailAddress());
        contrib.setItemId(c.getItemId().getUuidValue());
        contrib.setName(c.getName());
        contrib.setUserId(c.getUserId());
        contrib.setDateModified(c.getModified());
        return contrib;
    }

    /**
     * Parameters are validated and page size is resolved before the transaction, so invalid input
     * never opens one.
     */
    public ScmItemHistory getAllInRepositoryItemHistory(final ParmsGetAllInRepositoryItemHistory parms) throws TeamRepositoryException {
        if (parms == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // resolve component handle
        final String componentId = parms.componentItemId;
        final IComponentHandle componentHandle = asComponentHandle(componentId);

        // get versionable item handle and type
        final IItemHandle item = extractHandle(parms.versionableItemType, parms.versionableItemNamespace, parms.versionableItemId);
        // do some checks on item
        if (!item.isUnmanaged())
            throw new TeamRepositoryException(new IllegalArgumentException());
        // Only versionable handles are accepted, because the history runnable takes an
        // IVersionableHandle.
        if (!(item instanceof IVersionableHandle))
            throw new TeamRepositoryException(new IllegalArgumentException());
        final IVersionableHandle vh = (IVersionableHandle)item;

        // A negative page size is rejected rather than treated as the default. Only zero selects
        // the default.
        if (parms.desiredPageSize < 0)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // Zero means the default of 100, and any larger request is capped at 100. For example, 0
        // gives 100, 40 gives 40 and 250 gives 100.
        final int pageSize = (parms.desiredPageSize == 0) ? 100 : Math.min(parms.desiredPageSize, 100);
        final boolean calculateGraph = parms.requireMergeGraph;

        final boolean includeStateData = parms.includeVersionableStateIds;
        final boolean showUndone = parms.showUndoneChanges;
        final boolean includeVersionableIdentifiers = parms.includeVersionableIdentifiers;
        // no context: history across the whole repository
        return runInTransaction(true,
                new ItemHistoryRunnable(componentId, vh, calculateGraph, includeStateData, showUndone, includeVersionableIdentifiers, componentHandle, pageSize, vh, null),
                null);

    }

    /**
     * The context is resolved first and then checked against the component before the versionable
     * item is looked at.
     */
    public ScmItemHistory getItemHistory(final ParmsGetItemHistory parms) throws TeamRepositoryException {
        if (parms == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // resolve context handle
        final IManagedItemHandle context = (IManagedItemHandle)extractHandle(parms.contextItemType, parms.contextItemNamespace, parms.contextItemId);
        // resolve component handle
        final String componentId = parms.componentItemId;
        final IComponentHandle componentHandle = asComponentHandle(componentId);
        // check that component and context are compatible
        if (!(isValidContext(context, componentHandle)))
            throw new TeamRepositoryException(new IllegalArgumentException());
        // get versionable item handle and type
        final IItemHandle item = extractHandle(parms.versionableItemType, parms.versionableItemNamespace, parms.versionableItemId);
        // do some checks on item
        if (!item.isUnmanaged())
            throw new TeamRepositoryException(new IllegalArgumentException());
        if (!(item instanceof IVersionableHandle))
            throw new TeamRepositoryException(new IllegalArgumentException());
        final IVersionableHandle vh = (IVersionableHandle)item;
        if (parms.desiredPageSize < 0)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // Unlike the repository-wide history, this allows up to 1024. Zero gives 100, 300 gives
        // 300 and 2000 gives 1024. The `<= 0` only ever sees 0 here, because negative sizes were
        // rejected just above.
        final int pageSize = Math.min((parms.desiredPageSize <= 0) ? 100 : parms.desiredPageSize, 1024);

        final boolean calculateGraph = parms.requireMergeGraph;
        final boolean includeStateData = parms.includeVersionableStateIds;
        final boolean includeVersionableIdentifiers = parms.includeVersionableIdentifiers;
        // Undone changes are never shown in context history. The false here replaces a request
        // flag that the repository-wide call honours.
        return runInTransaction(true,
                new ItemHistoryRunnable(componentId, vh, calculateGraph, includeStateData, false, includeVersionableIdentifiers, componentHandle, pageSize, vh, context),
                null);

    }

    /**
     * This decides whether a history context can be combined with the given component. A baseline
     * context is accepted even when the component is null. Workspace, snapshot and change-history
     * contexts need a component. Any other item type is refused.
     */
    private boolean isValidContext(IItemHandle context, IComponentHandle component) {
        IItemType type = context.getItemType();
        // workspace context
        if (type == IWorkspace.ITEM_TYPE && component != null)
            return true;
        // baseline context
        if (type == IBaseline.ITEM_TYPE)
            return true;
        // baseline set context
        if (type == IBaselineSet.ITEM_TYPE && component != null)
            return true;
        // change history context
        if (type == IItemType.IRegistry.INSTANCE.getItemType(ScmPackage.eINSTANCE.getChangeHistory().getName(),"com.ibm.team.scm")
                && component != null)
            return true;

        return false;
    }

    /**
     * A null state id maps to null instead of failing.
     */
    private static String getState(UUID s) {
        return (s == null) ? null : s.getUuidValue();
    }


    /**
     * This builds an item handle from a type name, a namespace and an id string. Type and
     * namespace are checked first, then the type must resolve, and only then is the id parsed.
     * Each failure is reported as a TeamRepositoryException wrapping an IllegalArgumentException.
     */
    private static IItemHandle extractHandle(String itemType, String itemNamespace, String itemId) throws TeamRepositoryException {
        if (itemType == null || itemNamespace == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        // get item handle and type
        ItemType type = ItemUtil.itemTypeFor(itemType, itemNamespace);
        if (type == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        if (itemId == null)
            throw new TeamRepositoryException(new IllegalArgumentException());
        UUID id;
        try {
            id = UUID.valueOf(itemId);
        } catch (IllegalArgumentException iae) {
            throw new TeamRepositoryException(iae);
        }
        // The handle is created with no state id, so it names the item and not a particular state
        // of it.
        IItemHandle item = type.createItemHandle(id, null);
        return item;
    }

    /**
     * This describes an item by its UUID string, its type name and its namespace URI, which is the
     * same triple that extractHandle takes back in.
     */
    private static ScmHandle createHandle(IItemHandle input) {
        final ScmHandle result = RichRestDTOFactory.eINSTANCE.createScmHandle();
        result.setItemId(input.getItemId().getUuidValue());
        IItemType itemType = input.getItemType();
        result.setItemType(itemType.getName());
        result.setItemNamespace(itemType.getNamespaceURI());
        return result;
    }

}
