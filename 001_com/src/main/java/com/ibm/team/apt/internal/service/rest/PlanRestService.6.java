package com.ibm.team.apt.internal.service.rest;

import com.ibm.icu.text.Collator;
import com.ibm.team.apt.api.common.UIItemHandle;
import com.ibm.team.apt.api.common.internal.Flags;
import com.ibm.team.apt.api.common.internal.PlanConfigurationData;
import com.ibm.team.apt.common.IIterationPlanRecord;
import com.ibm.team.apt.common.IIterationPlanRecordHandle;
import com.ibm.team.apt.internal.common.plantype.IAttributeDefinitionDescriptor;
import com.ibm.team.apt.internal.common.plantype.IColumnDescriptor;
import com.ibm.team.apt.internal.common.plantype.IPlanModeDescription;
import com.ibm.team.apt.internal.common.rcp.IPlanningItemStore;
import com.ibm.team.apt.internal.common.rest.dto.PlanEditorResultDTO;
import com.ibm.team.apt.internal.common.rest.dto.RestFactory;
import com.ibm.team.apt.internal.common.rest.items.dto.ResultDTO;
import com.ibm.team.apt.internal.common.util.CMode;
import com.ibm.team.apt.internal.common.util.IFilter;
import com.ibm.team.apt.internal.common.util.ItemHashSet;
import com.ibm.team.apt.internal.common.util.Node;
import com.ibm.team.apt.internal.service.AbstractPlanService;
import com.ibm.team.apt.internal.service.rest.serialize.WebUISerializer;
import com.ibm.team.apt.internal.service.rest.serialize.items.AllParentsSerializable;
import com.ibm.team.apt.internal.service.rest.serialize.items.ContributorSerializable;
import com.ibm.team.apt.internal.service.rest.serialize.workitem.PlanItemInfoSerializable;
import com.ibm.team.apt.internal.service.tools.AbstractPlanResolveHelper;
import com.ibm.team.apt.internal.service.tools.AbstractPlanResolveHelper.PlanItemInfo;
import com.ibm.team.apt.internal.service.tools.GroupIdProviderFactory;
import com.ibm.team.apt.internal.service.tools.LinkInfoAttribute;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.rtc.internal.common.service.IWebServiceGuardService;
import com.ibm.team.workitem.common.model.ICategory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.NullProgressMonitor;

public class PlanRestService extends AbstractPlanService implements IPlanRestService {

    private static final Log fgLogger = LogFactory.getLog(PlanRestService.class);

    private final class ContributorComparator implements Comparator<IContributor> {
        @Override
        public int compare(IContributor left, IContributor right) {
            // Collator.getInstance() is called on every comparison and uses the default locale.
            // Names that differ only in ways the collator ignores compare as equal.
            return Collator.getInstance().compare(left.getName(), right.getName());
        }
    }

    protected Collection<IIteration> fetchIterationValues(IIterationPlanRecordHandle planHandle, IPlanningItemStore itemStore) throws TeamRepositoryException {
        Collection<IIteration> values = new ArrayList<IIteration>();
        // A fresh NullProgressMonitor is passed, so this fetch reports no progress and cannot be
        // cancelled from here.
        Node<IIteration> iterations = getPlanningCommon().fetchContextIterations2(planHandle, itemStore, new NullProgressMonitor());
        Iterator<Node<IIteration>> iter = iterations.depthFirstIterator(new IFilter<IIteration>() {
            // The filter keeps state across calls, so an iteration reached by more than one path
            // in the tree is returned once, on its first visit in depth-first order. Handles are
            // compared in CURRENT_HANDLEONLY mode.
            private final ItemHashSet<IItemHandle> visited = new ItemHashSet(CMode.CURRENT_HANDLEONLY);

            @Override
            public boolean accept(IIteration element) {
                // Null elements are rejected, so the returned collection never holds null.
                if (element != null && !visited.contains(element)) {
                    visited.add(element);
                    return true;
                }
                return false;
            }
        });
        while (iter.hasNext()) {
            values.add(iter.next().getElement());
        }
        return values;
    }

    /**
     * Returns the members of every included team member area, sorted by name under the current
     * locale's Collator. A contributor in several areas is added once for each area and is not
     * removed as a duplicate here.
     */
    protected List<IContributor> fetchOwnerValues(IIterationPlanRecordHandle planHandle, WebUISerializer serializer) throws TeamRepositoryException {
        List<IItemHandle> handles = new LinkedList<IItemHandle>();
        AbstractPlanResolveHelper resolveHelper = serializer.getContext().getPlanResolver(planHandle);
        List<IProcessArea> processAreas = resolveHelper.fetchIncludedTeamMemberAreas();
        for (IProcessArea processArea : processAreas) {
            handles.addAll(Arrays.asList(processArea.getMembers()));
        }
        List<IContributor> items = serializer.getContext().fetchItems(handles, ContributorSerializable.PROFILE);
        Collections.sort(items, new ContributorComparator());
        return items;
    }

    protected void clearCaches(IProjectAreaHandle projectArea) {
        // The meter created here is discarded; the cache clear is not timed against any handle
        // kept in this method.
        PerfMeter.create(fgLogger, "clearCaches");
        getIterationPlanService().clearCaches(projectArea);
    }

    @Override
    public ResultDTO getPlan2(PlanParams params) throws TeamRepositoryException {
        PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "getPlan2");
        IPlanningItemStore itemStore = createSessionItemStore(perf);
        WebUISerializer serializer = new WebUISerializer(this, itemStore, perf);
        IIterationPlanRecordHandle planHandle = (IIterationPlanRecordHandle)RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, params.planId);
        AbstractPlanResolveHelper resolveHelper = serializer.getContext().getPlanResolver(planHandle);
        IPlanningItemStore.IPlanningProcessStore process = serializer.getContext().getItemStore().getProcessStore(resolveHelper.getProjectArea(), null);
        ResultDTO result = ProxyFactory.createResultDTO(params.flags);
        // When bit 1 is clear, bit 2 is added; otherwise the flags pass unchanged. For example, 0
        // becomes 2, 4 becomes 6, and 1 and 3 stay as they are. getPlanConfiguration and
        // getPlanEditorConfiguration apply the same rule.
        int flags = Flags.isNotSet(params.flags, 1) ? params.flags | 2 : params.flags;
        result.getItems().add(serializer.item(planHandle, flags));
        result.getItems().add(serializer.configuration(resolveHelper.getPlanType(), process.getProjectArea(), flags));
        // buildDTOs runs after all serializer.item and serializer.configuration calls, so the
        // referenced items they collected are included.
        result.getReferencedItems().addAll(serializer.buildDTOs());
        PerfMeter.appendResults(perf, result);
        return result;
    }

    @Override
    public ResultDTO getRootCategory(PlanParams params) throws TeamRepositoryException {
        PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "getRootCategory");
        IPlanningItemStore itemStore = createSessionItemStore(perf);
        WebUISerializer serializer = new WebUISerializer(this, itemStore, perf);
        IIterationPlanRecordHandle planHandle = (IIterationPlanRecordHandle)RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, params.planId);
        AbstractPlanResolveHelper resolveHelper = serializer.getContext().getPlanResolver(planHandle);
        ResultDTO result = ProxyFactory.createResultDTO(params.flags);
        // The root category is always serialized with flag 2, whatever flags the caller passed.
        result.getItems().add(serializer.item(resolveHelper.findRootCategory(), 2));
        result.getReferencedItems().addAll(serializer.buildDTOs());
        PerfMeter.appendResults(perf, result);
        return result;
    }

    @Override
    public ResultDTO getDefaultCategory(PlanParams params) throws TeamRepositoryException {
        PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "getDefaultCategory");
        IPlanningItemStore itemStore = createSessionItemStore(perf);
        WebUISerializer serializer = new WebUISerializer(this, itemStore, perf);
        IIterationPlanRecordHandle planHandle = (IIterationPlanRecordHandle)RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, params.planId);
        AbstractPlanResolveHelper resolveHelper = serializer.getContext().getPlanResolver(planHandle);
        ResultDTO result = ProxyFactory.createResultDTO(params.flags);
        ICategory defaultCategory = resolveHelper.findDefaultCategory();
        // If no default category exists, an empty result is returned with no items and no
        // referenced DTOs.
        if (defaultCategory != null) {
            result.getItems().add(serializer.item(defaultCategory, 2));
            result.getReferencedItems().addAll(serializer.buildDTOs());
        }
        PerfMeter.appendResults(perf, result);
        return result;
    }

    @Override
    public PlanEditorResultDTO getPlanEditorConfiguration(PlanEditorParams params) throws TeamRepositoryException {
        PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "getPlanConfiguration");
        IPlanningItemStore itemStore = createSessionItemStore(perf);
        WebUISerializer serializer = new WebUISerializer(this, itemStore, perf);
        PlanEditorResultDTO result = RestFactory.eINSTANCE.createPlanEditorResultDTO();
        IIterationPlanRecordHandle planHandle = (IIterationPlanRecordHandle)RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, params.planId);
        AbstractPlanResolveHelper resolveHelper = serializer.getContext().getPlanResolver(planHandle);
        IPlanningItemStore.IPlanningProcessStore process = serializer.getContext().getItemStore().getProcessStore(resolveHelper.getProjectArea(), null);
        IProjectArea projectArea = resolveHelper.getProjectArea();
        int flags = Flags.isNotSet(params.flags, 1) ? params.flags | 2 : params.flags;
        // Configuration must be resolved before the editor details. Both write into the same
        // result, and buildDTOs runs afterward to gather everything the serializer collected.
        resolvePlanConfiguration(params.planModeId, serializer, resolveHelper, process, result, flags);
        resolvePlanEditorDetails(serializer, result, planHandle, resolveHelper, process, projectArea);
        result.getReferencedItems().addAll(serializer.buildDTOs());
        PlanEditorResultDTO finish = (PlanEditorResultDTO)ProxyFactory.finish(result);
        PerfMeter.appendResults(perf, finish);
        return finish;
    }

    @Override
    public ResultDTO getPlanConfiguration(PlanConfigParams params) throws TeamRepositoryException {
        PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "getPlanConfiguration");
        IPlanningItemStore itemStore = createSessionItemStore(perf);
        WebUISerializer serializer = new WebUISerializer(this, itemStore, perf);
        IIterationPlanRecordHandle planHandle = (IIterationPlanRecordHandle)RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, params.planId);
        AbstractPlanResolveHelper resolveHelper = serializer.getContext().getPlanResolver(planHandle);
        IPlanningItemStore.IPlanningProcessStore process = serializer.getContext().getItemStore().getProcessStore(resolveHelper.getProjectArea(), null);
        ResultDTO result = ProxyFactory.createResultDTO(params.flags);
        int flags = Flags.isNotSet(params.flags, 1) ? params.flags | 2 : params.flags;
        result.getItems().add(serializer.configuration(resolveHelper.getPlanType(), resolveHelper.getProjectArea(), flags));
        resolvePlanConfiguration(params.planModeId, serializer, resolveHelper, process, result, flags);
        result.getReferencedItems().addAll(serializer.buildDTOs());
        ResultDTO finish = ProxyFactory.finish(result);
        PerfMeter.appendResults(perf, finish);
        return finish;
    }

    public ResultDTO getPlanItems(PlanItemsParams params) throws TeamRepositoryException {
        PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "getPlanItems()");
        IWebServiceGuardService guardService = (IWebServiceGuardService)getService(IWebServiceGuardService.class);
        // The call is validated before any store or plan data is touched. A rejected call does no
        // work.
        guardService.validateCall(IPlanRestService.class, params._t);
        IPlanningItemStore itemStore = createSessionItemStore(perf);
        IIterationPlanRecordHandle planHandle = (IIterationPlanRecordHandle)RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, params.planId);
        WebUISerializer serializer = new WebUISerializer(this, itemStore, perf);
        AbstractPlanResolveHelper resolveHelper = serializer.getContext().getPlanResolver(planHandle, params.flags);
        // In this call, process areas are not limited to the plan timeline.
        resolveHelper.setLimitProcessAreasToPlanTimeline(false);
        IPlanModeDescription planView = null;
        if (RestUtils.isParameterSet(params.planViewId)) {
            planView = resolveHelper.fetchPlanView(params.planViewId);
        }
        // This handles two cases: an unset view id, and an id that does not resolve. Both fall
        // back to the default plan view.
        if (planView == null) {
            planView = resolveHelper.fetchDefaultPlanView();
        }
        GroupIdProviderFactory.IGroupIdProvider groupIdProvider = GroupIdProviderFactory.getGroupIdProvider(planView);

        ResultDTO result;
        // Children are loaded on demand only if all three hold: the view needs no computed values
        // over all children, flag bit 256 is set, and the resolver allows on-demand fetching. If
        // any one fails, the full item set is loaded.
        if (!viewRequiresAllChildren(planView, groupIdProvider) && !Flags.isNotSet(params.flags, 256) && resolveHelper.isFetchChildrenOnDemand()) {
            result = loadPlanItemsDelayedChildren(serializer, resolveHelper, planView, groupIdProvider, params.flags, perf);
        }
        else {
            // Parents are included only when the chosen view has a parent hierarchy.
            result = loadPlanItems(serializer, resolveHelper, resolveHelper.hasParentHierarchy(planView), params.flags);
        }
        ResultDTO finish = ProxyFactory.finish(result);
        PerfMeter.appendResults(perf, finish);
        return finish;
    }

    /**
     * Check if the passed planview requires loading all children.
     * This is the case if the view shows some computed attributes (the accumulated time and the cross project plancheck)
     * or if no group id provider is given.
     * @param planView the planview
     * @param groupIdProvder the group id provider of the planview
     * @return true if there is no group id provider or the view contains at least one column with accumulated time or the
     * cross project plancheck.
     * Otherwise false is returned.
     */
    private boolean viewRequiresAllChildren(IPlanModeDescription planView, GroupIdProviderFactory.IGroupIdProvider groupIdProvder) {
        // Without a group id provider, items cannot be grouped lazily, so the full load is needed.
        if (null == groupIdProvder) {
            return true;
        }
        if (null != planView) {
            IColumnDescriptor[] columns = planView.getColumns();
            for (IColumnDescriptor column : columns) {
                // Assumes every column has an attribute; a column without one would throw here.
                IAttributeDefinitionDescriptor attribute = column.getAttribute();
                String attributeId = attribute.getId();
                // Accumulated time is summed over children, so all children must be present for
                // the value to be correct.
                if ("com.ibm.team.apt.attribute.accumulatedTime".equals(attributeId) || "com.ibm.team.apt.attribute.accumulatedTimeReadOnly".equals(attributeId)) {
                   return true;
                }
            }
            IAttributeDefinitionDescriptor[] planChecks = planView.getPlanChecks();
            for (IAttributeDefinitionDescriptor planCheck : planChecks) {
                String planCheckId = planCheck.getId();
                // The cross-project plan check needs the complete child set.
                if (PlanConfigurationData.crossProjectPlanCheck.getId().equals(planCheckId)) {
                    return true;
                }
            }
        }
       return false;
    }

    @Override
    public ResultDTO getPlanItemsWithParents(PlanItemsWithParentsParams params) throws TeamRepositoryException {
        PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "getPlanItemsWithParents");
        IWebServiceGuardService guardService = (IWebServiceGuardService)getService(IWebServiceGuardService.class);
        guardService.validateCall(IPlanRestService.class, params._t);
        IPlanningItemStore itemStore = createSessionItemStore(perf);
        IIterationPlanRecordHandle planHandle = (IIterationPlanRecordHandle)RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, params.planId);
        WebUISerializer serializer = new WebUISerializer(this, itemStore, perf);
        AbstractPlanResolveHelper resolveHelper = serializer.getContext().getPlanResolver(planHandle);
        // Parents are always included here, unlike getPlanItems, where inclusion depends on the
        // view.
        ResultDTO result = loadPlanItems(serializer, resolveHelper, true, params.flags);
        ResultDTO finish = ProxyFactory.finish(result);
        PerfMeter.appendResults(perf, finish);
        return finish;
    }

    private ResultDTO loadPlanItems(WebUISerializer serializer, AbstractPlanResolveHelper resolveHelper, boolean includeParents, int flags) throws TeamRepositoryException {
        ResultDTO result = ProxyFactory.createResultDTO(flags);
        IPlanningItemStore.IPlanningProcessStore process = serializer.getContext().getItemStore().getProcessStore(resolveHelper.getProjectArea(), null);
        // The custom iteration is set on the resolver before categories and items are fetched, so
        // those fetches see it.
        fetchAndSetCustomIteration(resolveHelper, process);
        // With no team area categories, an empty result is returned and no items are fetched.
        if (!resolveHelper.fetchTeamAreaCategories().isEmpty()) {
            Collection<PlanItemInfo> planItemInfos = resolveHelper.fetchPlanItems2();
            Collection<PlanItemInfo> parents = null;
            addItemsToResult(result, serializer, planItemInfos);
            if (includeParents) {
                parents = resolveHelper.fetchParentsForPlanItemInfos(planItemInfos);
                AllParentsSerializable allParentsSerializable = new AllParentsSerializable(serializer.getContext(), resolveHelper.getPlanRecordHandle());
                result.getItems().add(serializer.allParents(resolveHelper.getPlanRecordHandle(), 1));
                result.getReferencedItems().add(allParentsSerializable.serializeParents(serializer.getContext(), parents, flags));
            }
            // parents is null when includeParents is false; serializeDescopedItems receives it in
            // that state.
            serializeDescopedItems(resolveHelper, result, parents, flags);
            // Referenced DTOs are attached only when bit 1 is clear. With bit 1 set, the result
            // carries items without their referenced DTOs.
            if (Flags.isNotSet(flags, 1)) {
                result.getReferencedItems().addAll(serializer.buildDTOs());
            }
        }
        return result;
    }

    /**
     * Items that are not initially included are sent only as handles in delayedItems for the
     * client to load later. Parents and descoped items are handled only for the parent link type.
     */
    protected ResultDTO loadPlanItemsDelayedChildren(WebUISerializer serializer, AbstractPlanResolveHelper resolveHelper,
            IPlanModeDescription planView,
            GroupIdProviderFactory.IGroupIdProvider groupIdProvider, int flags, PerfMeter perf) throws TeamRepositoryException {

        // Every begin is matched by an end before return. If an exception is thrown, the outer
        // section is left open.
        perf.begin();
        ResultDTO result = ProxyFactory.createResultDTO(flags);
        IPlanningItemStore.IPlanningProcessStore process = serializer.getContext().getItemStore().getProcessStore(resolveHelper.getProjectArea(), null);
        perf.begin("fetchAndSetCustomIteration[]");
        fetchAndSetCustomIteration(resolveHelper, process);
        perf.end();
        if (!resolveHelper.fetchTeamAreaCategories().isEmpty()) {
            LinkInfoAttribute linkInfo = resolveHelper.getLinkInfoAttributeValue(planView, serializer);
            if (linkInfo != null) {
                Collection<PlanItemInfo> topPlanItemInfos = new ArrayList<PlanItemInfo>();
                Collection<PlanItemInfo> notIncludedItems = new ArrayList<PlanItemInfo>();
                // The three lists are filled as a side effect of this call. The returned nested
                // items are the ones whose parents are fetched below.
                Collection<PlanItemInfo> nestedPlanItemInfos = resolveHelper.fetchInitiallyIncludedPlanItems(result, topPlanItemInfos, notIncludedItems, groupIdProvider, linkInfo);

                addItemsToResult(result, serializer, topPlanItemInfos);
                // Parents and descoped items are serialized only for the parent work item link
                // type. For other link types, descoped items are not serialized in this path.
                if ("com.ibm.team.workitem.linktype.parentworkitem".equals(linkInfo.getLinkType())) {
                    perf.begin("'Add parents'[]");
                    Collection<PlanItemInfo> parents = resolveHelper.fetchParentsForPlanItemInfos(nestedPlanItemInfos);
                    AllParentsSerializable allParentsSerializable = new AllParentsSerializable(serializer.getContext(), resolveHelper.getPlanRecordHandle());
                    result.getItems().add(serializer.allParents(resolveHelper.getPlanRecordHandle(), 1));
                    result.getReferencedItems().add(allParentsSerializable.serializeParents(serializer.getContext(), parents, flags));
                    serializeDescopedItems(resolveHelper, result, parents, flags);
                    perf.end();
                }
                // items not initially included are only reported as delayed handles
                for (PlanItemInfo planItemInfo : notIncludedItems) {
                    PlanItemInfoSerializable planItemInfoSerializable = new PlanItemInfoSerializable(planItemInfo);
                    result.getDelayedItems().add(UIItemHandle.itemHandleFrom(planItemInfoSerializable.getItemType(), planItemInfoSerializable.getItemId()).getHandleValue());
                }
            }
            else {
                // flat list if no link info given
                Collection<PlanItemInfo> allPlanItemInfos = resolveHelper.fetchPlanItems2();
                // Only the flat path sets an explicit count, equal to the number of fetched items.
                result.setCount(allPlanItemInfos.size());
                addItemsToResult(result, serializer, allPlanItemInfos);
            }
            if (Flags.isNotSet(flags, 1)) {
                result.getReferencedItems().addAll(serializer.buildDTOs());
            }
        }
        perf.end();
        return result;
    }
}
