package com.ibm.team.scm.service.internal.rest.rich;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IAccessGroupHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.common.service.IAccessGroupService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.changenodes.ChangeSetStatesUtil;
import com.ibm.team.scm.common.changenodes.IChangeNode;
import com.ibm.team.scm.common.dto.IComponentSearchCriteria;
import com.ibm.team.scm.common.dto.IReadScope;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentOwner;
import com.ibm.team.scm.common.internal.ComponentOwnerHandle;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.ScmRestServiceUtil;
import com.ibm.team.scm.common.internal.dto.ItemQueryResult;
import com.ibm.team.scm.common.internal.rich.rest.dto.RichRestDTOFactory;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponent;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponent2;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponent2List;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponentList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHandle;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmIntermediateChangeNode;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmIntermediateChangeNode2;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmIntermediateHistory;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionableIdentifier;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionablePermissionsReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionablePermissionsResult;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.providers.ItemProvider;
import com.ibm.team.scm.common.rest.IScmRichClientRestService;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.rest.RestServiceUtil;
import com.ibm.team.scm.service.internal.rest.ServiceHelperForScm;
import com.ibm.team.scm.service.internal.rest.search.SearchRestUtil;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.STCItemProvider;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * REST entry points for the rich client: component search, change set history and versionable
 * permission reports. Each public method reads its parameters first, then does its repository work
 * inside a transaction.
 */
public class ScmRichClientRestService extends AbstractScmService implements IScmRichClientRestService {

    public ScmComponentList getSearchComponents(ParmsGetComponentsByOwner parms) throws TeamRepositoryException {
        // When no owner item type is given, the search has no owner filter, and the namespace and
        // id are ignored.
        final IAuditableHandle owner = (IAuditableHandle) (parms.ownerItemType == null ? null : extractHandle(parms.ownerItemType,
                parms.ownerItemNamespace, parms.ownerItemId));
        // A date of 0 means no modified-before filter. Any other value is taken as epoch
        // milliseconds.
        final Timestamp lastModified = parms.lastComponentModifiedDate == 0L ? null : new Timestamp(parms.lastComponentModifiedDate);
        // A page size of 0 means the maximum, and larger values are capped. For example, 0 gives
        // 512, 1000 gives 512 and 100 gives 100.
        final int pageSize = Math.min(512, (parms.pageSize == 0 ? 512 : parms.pageSize));
        final String searchText = parms.namePattern;
        final String readScopeType = parms.readScopeType;
        final String readScopeContext = parms.readScopeContextId;
        final boolean exact = parms.exact;
        final boolean ignoreCase = parms.ignoreCase;

        return runInTransaction(true, new IScmTransactionContextRunnable<ScmComponentList>() {
            public ScmComponentList run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                List<IComponentHandle> componentHandles = searchTheComponents(owner, lastModified, readScopeType,
                        readScopeContext, pageSize, searchText, exact, ignoreCase, rtc);
                return getComponentListFromHandles(componentHandles, rtc);
            }
        }, null);
    }

    /**
     * Same search as getSearchComponents, but the returned DTOs also carry the read scope of each
     * component.
     */
    public ScmComponent2List getSearchComponents2(ParmsGetComponentsByOwner parms) throws TeamRepositoryException {
        final IAuditableHandle owner = (IAuditableHandle) (parms.ownerItemType == null ? null : extractHandle(parms.ownerItemType,
                parms.ownerItemNamespace, parms.ownerItemId));
        final Timestamp lastModified = parms.lastComponentModifiedDate == 0L ? null : new Timestamp(parms.lastComponentModifiedDate);
        final int pageSize = Math.min(512, (parms.pageSize == 0 ? 512 : parms.pageSize));
        final String searchText = parms.namePattern;
        final boolean exact = parms.exact;
        final boolean ignoreCase = parms.ignoreCase;
        final String readScopeType = parms.readScopeType;
        final String readScopeContext = parms.readScopeContextId;

        return runInTransaction(true, new IScmTransactionContextRunnable<ScmComponent2List>() {
            public ScmComponent2List run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
                List<IComponentHandle> componentHandles = searchTheComponents(owner, lastModified, readScopeType,
                        readScopeContext, pageSize, searchText, exact, ignoreCase, rtc);
                return getComponentListFromHandles2(componentHandles, rtc);
            }
        }, null);
    }

    /**
     * Every component is expected to have an initial baseline and a root folder. Either one being
     * null would throw here.
     */
    private void copyComponentInfo(Component c, ComponentOwner owner, ScmComponent component) {
        component.setInitialBaselineId(c.getInitialBaseline().getItemId().getUuidValue());
        component.setItemId(c.getItemId().getUuidValue());
        component.setName(c.getName());
        component.setRootFolderId(c.getRootFolder().getItemId().getUuidValue());
        component.setDateModified(c.getModified());
        component.setOwner(createHandle(owner.getOwner()));
    }

    /**
     * Adds the read scope, and where one applies, the item that read access defers to.
     */
    private void copyComponentInfo2(Component c, ComponentOwner owner, ScmComponent2 component) {
        copyComponentInfo(c, owner, component);

        int readPermMode = owner.getReadPermissionMode();
        // Mode 1 is a team area private scope and mode 2 is an access group scope. Any other mode
        // is worked out from the owner's custom context below.
        if (readPermMode == 1) {
            component.setReadScope("team_area_private_scope");
        } else if (readPermMode == 2) {
            // Clients below the CLIENT_CONFIG_601 level get "unknown_scope" and no defers-to
            // handle, instead of "access_group_scope".
            if (CompatibilityUtil.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_601)) {
                component.setReadScope("unknown_scope");
            } else {
                component.setReadScope("access_group_scope");
                // For access group scope, the custom context holds the access group's item id.
                ScmHandle accessHandle = createHandle(IAccessGroup.ITEM_TYPE.createItemHandle(owner.getCustomContext(),
                        null));
                component.setReadDefersTo(accessHandle);
            }
        } else {
            // Figure out what scope
            UUID customContext = owner.getCustomContext();
            // The order of these checks matters. The private marker wins over a process area
            // owner, and a null context means public only when the owner is not a process area.
            if (ReadAccessUtils.CUSTOM_PRIVATE.equals(customContext)) {
                component.setReadScope("private_scope");
            } else if (owner.getOwner() instanceof IProcessAreaHandle) {
                component.setReadScope("process_area_scope");
            } else if (customContext == null) {
                component.setReadScope("public_scope");
            } else { // defers to project area.
                // Any other non-null context is treated as a project area id, and read access
                // defers to that area.
                component.setReadScope("contributor_deferring_scope");
                ScmHandle projectAreaHandle = createHandle(IProjectArea.ITEM_TYPE.createItemHandle(customContext, null));
                component.setReadDefersTo(projectAreaHandle);
            }
        }
    }

    /**
     * The owners and components are fetched in the same order as the handles. The loop below pairs
     * them by index, so all three lists must stay aligned.
     */
    private ScmComponentList getComponentListFromHandles(List<IComponentHandle> handles, ScmTransactionContext rtc) throws TeamRepositoryException {
        ScmComponentList result = RichRestDTOFactory.eINSTANCE.createScmComponentList();

        // Retrieve the component owners to get the read permission modes
        List<ComponentOwnerHandle> componentOwners = ComponentUtils.findOwners(handles.toArray(new IComponentHandle[handles.size()]), rtc);
        List<ComponentOwner> owners = rtc.fetchLatest(componentOwners);

        // load the components
        List<Component> items = rtc.fetchLatest(handles);

        // check that the user can read the components.
        {
            // Every component is checked before any DTO is built. One unreadable component fails
            // the whole request, and no partial list is returned.
            IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
            for(Component c : items) {
                validator.checkReadAccess(c);
            }
        }

        int size = items.size();
        for (int i = 0; i < size; i++) {
            // Index i of owners and of items refer to the same component handle.
            ComponentOwner owner = owners.get(i);
            Component c = items.get(i);
            ScmComponent component = RichRestDTOFactory.eINSTANCE.createScmComponent();
            copyComponentInfo(c, owner, component);
            result.getComponents().add(component);
        }
        return result;
    }

    private ScmComponent2List getComponentListFromHandles2(List<IComponentHandle> handles, ScmTransactionContext rtc) throws TeamRepositoryException {
        ScmComponent2List result = RichRestDTOFactory.eINSTANCE.createScmComponent2List();
        populateComponentList2(handles, result.getComponents(), rtc);
        return result;
    }

    /**
     * The same pairing by index as getComponentListFromHandles. Here the read check runs per item,
     * so the first unreadable component throws midway through. Anything already added to the
     * collection stays there.
     */
    private void populateComponentList2(List<IComponentHandle> handles, Collection<? super ScmComponent2> components, ScmTransactionContext rtc) throws TeamRepositoryException {
        // Retrieve the component owners to get the read permission modes
        List<ComponentOwnerHandle> componentOwners = ComponentUtils.findOwners(handles.toArray(new IComponentHandle[handles.size()]), rtc);
        List<ComponentOwner> owners = rtc.fetchLatest(componentOwners);

        // load the components
        List<Component> items = rtc.fetchLatest(handles);

        // Get validator
        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);

        int size = items.size();
        for (int i = 0; i < size; i++) {
            Component c = items.get(i);
            validator.checkReadAccess(c); // will throw if not readable

            ScmComponent2 component = RichRestDTOFactory.eINSTANCE.createScmComponent2();
            ComponentOwner owner = owners.get(i);
            copyComponentInfo2(c, owner, component);
            components.add(component);
        }
    }

    /**
     * Each filter is added only when its value is present. With no values at all, the criteria
     * match every component.
     */
    private IComponentSearchCriteria createCompSearchCriteria(IAuditableHandle owner,
            Timestamp lastModified, String readScopeType, String readScopeContext, String namePattern, boolean exact, boolean ignoreCase)
            throws TeamRepositoryException {
        IComponentSearchCriteria criteria = IComponentSearchCriteria.FACTORY.newInstance();
        if (owner != null)
            criteria.getFilterByOwnerOptional().add(owner);
        if (lastModified != null)
            criteria.setModifiedBeforeOptional(lastModified);

        // The scope context is passed alongside the type and may be null.
        if (readScopeType != null) {
            ServiceHelperForScm helperForScm= new ServiceHelperForScm(this, getClientLocale());
            List<IReadScope> readScope = SearchRestUtil.getReadScopes(new String[] { readScopeType },
                    new String[] { readScopeContext }, helperForScm);
            criteria.getFilterByReadScopeOptional().addAll(readScope);
        }
        // An empty pattern means no name filter. An exact match takes precedence over ignoreCase.
        if (namePattern != null && namePattern.length() > 0) {
            if (exact) {
                criteria.setExactName(namePattern);
            } else if (ignoreCase) {
                criteria.setPartialNameIgnoreCase(namePattern);
            } else {
                criteria.setPartialName(namePattern);
            }
        }

        return criteria;
    }

    /**
     * Returns at most pageSize handles. The query itself is unbounded, and the page is cut here.
     */
    private List<IComponentHandle> searchTheComponents(IAuditableHandle owner, Timestamp lastModified, String readScopeType,
            String readScopeContext, int pageSize, String searchText, boolean exact, boolean ignoreCase, ScmTransactionContext rtc)
            throws TeamRepositoryException {
        // fetch owner
        if (owner != null) {
            rtc.fetchLatest(owner);
        }

        IComponentSearchCriteria criteria = createCompSearchCriteria(owner, lastModified, readScopeType,
                readScopeContext, searchText, exact, ignoreCase);
        IScmQueryService scmQuery= (IScmQueryService)getService(IScmQueryService.class);
        List<IComponentHandle> componentHandles = NewCollection.arrayList();
        // Integer.MAX_VALUE asks the query for all matches. Trimming to the page size happens in
        // the loop below.
        ItemQueryResult result = scmQuery.findComponents(criteria, Integer.MAX_VALUE, null);
        do  {
            int free = pageSize - componentHandles.size();
            List<IComponentHandle> handles = result.getItemHandles();
            // Only the remaining free slots are taken. With pageSize 512 and 500 already
            // collected, 12 more are added.
            if (handles.size() > free) {
                componentHandles.addAll(handles.subList(0, free));
                break;
            }
            componentHandles.addAll(handles);
            if (result.getLastTimestamp() != null)
                continue;
            break;
        } while (true);
        return componentHandles;
    }

    public ScmIntermediateHistory getChangeSetHistory(ParmsGetIntermediateHistory parms)
            throws TeamRepositoryException {
        // A null parameter object or a missing change set id is rejected before any transaction
        // starts.
        if (parms == null)
            throw new TeamRepositoryException(new IllegalArgumentException());

        if (parms.changeSetItemId == null)
            throw new TeamRepositoryException(new IllegalArgumentException());

        final IChangeSetHandle cs= (IChangeSetHandle)IChangeSet.ITEM_TYPE.createItemHandle(
                UUID.valueOf(parms.changeSetItemId), null);
        final IVersionableHandle versionedItem = (IVersionableHandle)extractHandle(
                parms.versionableItemType, parms.versionableItemNamespace, parms.versionableItemId);
        final boolean includeVersionIdentifiers = parms.includeVersionableIdentifiers;

        return (ScmIntermediateHistory) runInTransaction(true, new IScmTransactionContextRunnable(){

            public Object run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitorHandle)
                    throws TeamRepositoryException {
                ItemProvider provider = new STCItemProvider(rtc);
                List<IChangeNode> nodes =
                    ChangeSetStatesUtil.getChangeNodes(cs, versionedItem, provider, null);
                // State ids are collected only when version identifiers are requested. Otherwise
                // the lookup below receives an empty array.
                List<UUID> states = NewCollection.arrayList();
                Map<IChangeNode, Integer> idMap = RestServiceUtil.createChangeNodeIdMap(nodes);
                ScmIntermediateHistory r = RichRestDTOFactory.eINSTANCE.createScmIntermediateHistory();
                Map<UUID, IVersionableIdentifier> versionIdMap = NewCollection.hashMap();
                if (includeVersionIdentifiers) {
                    for (IChangeNode node : nodes) {
                        IVersionableHandle stateHandle = node.getState();
                        if (stateHandle != null) {
                            states.add(stateHandle.getStateId());
                        }
                    }
                }
                // The returned identifiers line up by index with states. Null entries are skipped,
                // so those states have no entry in the map.
                IVersionableIdentifier[] versionableIdentifiers = rtc.getVersionableIdentifiers(states.toArray(new UUID[states.size()]));
                for (int i = 0; i < versionableIdentifiers.length; i++) {
                    if (versionableIdentifiers[i] != null) {
                        versionIdMap.put(states.get(i), versionableIdentifiers[i]);
                    }
                }
                for (IChangeNode node : nodes) {
                    ScmIntermediateChangeNode o;
                    // Version identifiers need the richer node DTO. The cast further down depends
                    // on this choice.
                    if (includeVersionIdentifiers) {
                        o = RichRestDTOFactory.eINSTANCE.createScmIntermediateChangeNode2();
                    } else {
                        o = RichRestDTOFactory.eINSTANCE.createScmIntermediateChangeNode();
                    }
                    o.setChangeSetId(node.getChangeSet().getStateId().getUuidValue());
                    o.setDate(node.getDate());
                    IVersionableHandle stateHandle = node.getState();
                    // A node without a state is sent with a null state id and without any version
                    // identifier.
                    if (stateHandle == null) {
                        o.setStateId(null);
                    } else {
                        o.setStateId(stateHandle.getStateId().getUuidValue());
                        if (includeVersionIdentifiers) {
                            IVersionableIdentifier identifier = versionIdMap.get(stateHandle.getStateId());
                            ScmVersionableIdentifier scmIdentifier = RichRestDTOFactory.eINSTANCE.createScmVersionableIdentifier();
                            // When no identifier was found, an empty identifier object is still
                            // attached to the node.
                            if (identifier != null) {
                                scmIdentifier.setShortVersionId(identifier.getShortVersionId());
                                scmIdentifier.setStateId(stateHandle.getStateId().getUuidValue());
                                scmIdentifier.setLongVersionId(identifier.getLongVersionId());
                            }
                            ((ScmIntermediateChangeNode2) o).setVersionIdentifier(scmIdentifier);
                        }
                    }
                    // The node type is sent as its enum ordinal, so reordering that enum changes
                    // the values clients receive.
                    o.setType(node.getType().ordinal());

                    // Links to other nodes are sent as the integer ids from idMap, which are
                    // assigned across the whole node list.
                    List predecessors = o.getPredecessors();
                    for (IChangeNode pred : node.getPredecessors()) {
                        predecessors.add(RestServiceUtil.getChangeNodeId(pred, idMap));
                    }
                    Collection<Integer> successors = o.getSuccessors();
                    for (IChangeNode succ : node.getSuccessors()) {
                        successors.add(RestServiceUtil.getChangeNodeId(succ, idMap));
                    }
                    r.getHistory().add(o);
                }
                return r;
            }
        }, null);
    }

    public ScmVersionablePermissionsResult getVersionablePermissions(ParmsGetVersionablePermissions parms) throws TeamRepositoryException {
        final IComponentHandle component= asComponentHandle(parms.componentId);
        final Collection<IVersionableHandle> handles= NewCollection.arrayList();
        // The id, type and namespace arrays are parallel. The id array's length governs, so the
        // other two must be at least as long.
        for (int i= 0; i < parms.versionableItemId.length; i++)
            handles.add((IVersionableHandle)ScmRestServiceUtil.createHandle(
                    parms.versionableItemId[i], parms.versionableItemType[i], parms.versionableItemTypeNamespace[i]));
        return runInTransaction(true, new IScmTransactionContextRunnable<ScmVersionablePermissionsResult>() {
            public ScmVersionablePermissionsResult run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {
                return getVersionablePermissions(component, handles.toArray(new IVersionableHandle[handles.size()]), rtc);
            }
        }, null);
    }

    /**
     * Builds one report per permission entry, in the same order as the entries. Read context
     * labels are then added where they can be resolved.
     */
    private ScmVersionablePermissionsResult getVersionablePermissions(IComponentHandle componentHandle, IVersionableHandle[] versionables,
            ScmTransactionContext rtc) throws TeamRepositoryException {
        ScmVersionablePermissionsResult result = RichRestDTOFactory.eINSTANCE.createScmVersionablePermissionsResult();
        IScmService scm = rtc.service(IScmService.class);
        IAccessGroupService accessGroupService = rtc.service(IAccessGroupService.class);
        IVersionablePermissionsReport[] permissions = scm.getPermissions(versionables, componentHandle, null);
        List<IItemHandle> contexts = NewCollection.arrayList();
        for (IVersionablePermissionsReport vpr : permissions) {
            result.getReports().add(asScmVersionablePermissionsReport(vpr));
            // Inaccessible reports carry no context, so no read context is gathered for them.
            if (!vpr.isReportOfInaccessible()) {
                contexts.add(vpr.getContext().getReadContext());
            }
        }
        if (!contexts.isEmpty()) {
            // Allowing missing items yields null entries instead of an exception for contexts that
            // cannot be fetched.
            List<Item> items = rtc.fetchLatest(contexts, true /* allow missing */, false);
            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                // A missing item is acceptable only for an access group handle, whose id is a
                // group context id. Any other missing context throws ItemNotFoundException.
                if (item == null) {
                    // it's an access group. Get the access group for its group ID
                    if (!(contexts.get(i) instanceof IAccessGroupHandle)) {
                        throw new ItemNotFoundException(contexts.get(i));
                    }
                    IAccessGroupHandle handle = (IAccessGroupHandle) contexts.get(i);
                    item = (Item) accessGroupService.getAccessGroupForGroupContextId(handle.getItemId());
                }
                String label = getLabel(item);
                // Items that are not process areas, contributors or access groups have no label,
                // and their report keeps only the context handle.
                if (label != null) {
                    ScmVersionablePermissionsReport report = (ScmVersionablePermissionsReport) result.getReports().get(i);
                    report.setReadContextLabel(label);
                }
            }
            return result;
        }
        return result;
    }

    /**
     * Process areas and access groups are labelled by name, and contributors by user id. Any other
     * item type gets null.
     */
    private String getLabel(Item item) {
        if (item instanceof IProcessArea) {
            IProcessArea pa= (IProcessArea)item;
            return pa.getName();
        } else if (item instanceof IContributor) {
            IContributor c= (IContributor)item;
            return c.getUserId();
        } else if (item instanceof IAccessGroup) {
            IAccessGroup group= (IAccessGroup)item;
            return group.getName();
        }
        return null;
    }

    private ScmVersionablePermissionsReport asScmVersionablePermissionsReport(IVersionablePermissionsReport vpr) {
        ScmVersionablePermissionsReport report = RichRestDTOFactory.eINSTANCE.createScmVersionablePermissionsReport();
        if (vpr.isReportOfInaccessible()) {
            // The flag is sent as the string "true". For accessible reports it is never set.
            report.setIsReportOfInaccessible(Boolean.toString(true));
        } else {
            ScmHandle readContext= createHandle(vpr.getContext().getReadContext());
            report.setReadContext(readContext);
        }

        // The report's item ids are expected to be UUIDs. Any other element type throws
        // ClassCastException.
        for (Object o : vpr.getItemsIds()) {
            UUID uuid= (UUID)o;
            report.getItems().add(uuid.getUuidValue());
        }
        return report;
    }

}
