package com.ibm.team.apt.internal.service.rest;

import com.ibm.team.apt.api.common.IUIItem;
import com.ibm.team.apt.api.common.IUIItemHandle;
import com.ibm.team.apt.api.common.ItemType;
import com.ibm.team.apt.api.common.UIItemHandle;
import com.ibm.team.apt.api.common.internal.Flags;
import com.ibm.team.apt.api.common.planning.PlanningAttributeType;
import com.ibm.team.apt.common.IIterationPlanRecord;
import com.ibm.team.apt.common.IIterationPlanRecordHandle;
import com.ibm.team.apt.internal.common.plantype.IAttributeDefinitionDescriptor;
import com.ibm.team.apt.internal.common.plantype.IFilterDescription;
import com.ibm.team.apt.internal.common.plantype.IParameter;
import com.ibm.team.apt.internal.common.plantype.IPlanEditorTabContribution;
import com.ibm.team.apt.internal.common.plantype.IPlanModeDescription;
import com.ibm.team.apt.internal.common.plantype.ISharedPlanMode;
import com.ibm.team.apt.internal.common.rcp.IPlanningItemStore;
import com.ibm.team.apt.internal.common.rest.dto.PlanEditorResultDTO;
import com.ibm.team.apt.internal.common.rest.dto.RestFactory;
import com.ibm.team.apt.internal.common.rest.dto.UIItemHierarchyDTO;
import com.ibm.team.apt.internal.common.rest.dto.UIItemMappingDTO;
import com.ibm.team.apt.internal.common.rest.items.dto.ResultDTO;
import com.ibm.team.apt.internal.common.util.ItemHashMap;
import com.ibm.team.apt.internal.common.wiki.IWikiPage;
import com.ibm.team.apt.internal.common.wiki.IWikiService;
import com.ibm.team.apt.internal.service.AbstractPlanService;
import com.ibm.team.apt.internal.service.rest.serialize.AbstractItemHierarchySerialzable;
import com.ibm.team.apt.internal.service.rest.serialize.AbstractItemMappingSerialzable;
import com.ibm.team.apt.internal.service.rest.serialize.WebUISerializer;
import com.ibm.team.apt.internal.service.rest.serialize.configuration.PlanEditorTabConfigurationSerializable;
import com.ibm.team.apt.internal.service.rest.serialize.items.AllParentsSerializable;
import com.ibm.team.apt.internal.service.rest.serialize.workitem.PlanItemInfoSerializable;
import com.ibm.team.apt.internal.service.rest.serialize.workitem.WorkItemAttributeSerializable;
import com.ibm.team.apt.internal.service.tools.AbstractPlanResolveHelper;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.rtc.internal.common.service.IWebServiceGuardService;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlanRestService extends AbstractPlanService implements IPlanRestService {

  private static final Log fgLogger = LogFactory.getLog(PlanRestService.class);

  /**
   * Adds handles of descoped items under the given parents, only when flag 512 is set; a null or
   * empty parent collection returns without querying.
   */
  private void serializeDescopedItems(AbstractPlanResolveHelper resolveHelper, ResultDTO result, Collection<AbstractPlanResolveHelper.PlanItemInfo> parents, int flags) throws TeamRepositoryException {
    if (!Flags.isSet(flags, 512) ||
        parents == null ||
        parents.isEmpty()) {
      return;
    }
    final Collection<AbstractPlanResolveHelper.PlanItemInfo> descopedInfos = resolveHelper.fetchDescopedPlanItemInfos(parents);

    for (AbstractPlanResolveHelper.PlanItemInfo info : descopedInfos) {
      PlanItemInfoSerializable planItemInfoSerializable = new PlanItemInfoSerializable(info);
      // The handle is rebuilt from the serializable's type and id so the result carries the same
      // handle string format the client uses elsewhere.
      IUIItemHandle<IUIItem> handle = UIItemHandle.itemHandleFrom(planItemInfoSerializable.getItemType(), planItemInfoSerializable.getItemId());
      result.getDescopedItems().add(handle.getHandleValue());
    }
  }

  private void addItemsToResult(ResultDTO result, WebUISerializer serializer, Collection<AbstractPlanResolveHelper.PlanItemInfo> topPlanItemInfos) {
    for (AbstractPlanResolveHelper.PlanItemInfo planItemInfo : topPlanItemInfos) {
      result.getItems().add(serializer.planItemInfo(planItemInfo, 66));
    }
  }

  @Override
  public ResultDTO postGetParentItems(ParentItemsParams params) throws TeamRepositoryException {
    PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "postGetParentItems");

    // The guard check runs before any store or plan lookup, so a rejected call touches no data.
    getService(IWebServiceGuardService.class).validateCall(IPlanRestService.class, params._t);
    IPlanningItemStore itemStore = createSessionItemStore(perf);
    IIterationPlanRecordHandle planHandle = RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, params.planId);
    WebUISerializer serializer = new WebUISerializer(this, itemStore, perf);
    ResultDTO result = ProxyFactory.createResultDTO(params.flags);

    AbstractPlanResolveHelper resolveHelper = serializer.getContext().getPlanResolver(planHandle);

    // Each client handle string is converted to a work item handle in request order.
    List<IWorkItemHandle> workItemHandles = new ArrayList<IWorkItemHandle>(params.handles.length);
    for (int i = 0; i < params.handles.length; i++) {
      workItemHandles.add(RestUtils.createItemHandle(UIItemHandle.fromHandle(params.handles[i])));

    }
    Collection<AbstractPlanResolveHelper.PlanItemInfo> parents = resolveHelper.fetchParentsForPlanItems(workItemHandles);
    AllParentsSerializable allParentsSerializable = new AllParentsSerializable(serializer.getContext(), resolveHelper.getPlanRecordHandle());

    result.getItems().add(serializer.allParents(resolveHelper.getPlanRecordHandle(), 1));
    result.getReferencedItems().add(allParentsSerializable.serializeParents(serializer.getContext(), parents, params.flags));

    // Flag 1 leaves out the referenced DTOs built up by the serializer, keeping only the parent
    // structure.
    if (Flags.isNotSet(params.flags, 1)) {
      result.getReferencedItems().addAll(serializer.buildDTOs());
    }

    // Runs after the referenced items are added, so descoped items are reported only as handles
    // and are not part of the referenced DTOs.
    serializeDescopedItems(resolveHelper, result, parents, params.flags);
    ResultDTO finish = ProxyFactory.finish(result);

    PerfMeter.appendResults(perf, finish);

    return finish;
  }

  public ResultDTO getPlanExtraData(PlanParams params) throws TeamRepositoryException {
    PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "getPlanExtraData");
    getService(IWebServiceGuardService.class).validateCall(IPlanRestService.class, params._t);

    IPlanningItemStore itemStore = createSessionItemStore(perf);
    WebUISerializer serializer = new WebUISerializer(this, itemStore);

    IIterationPlanRecordHandle planHandle = RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, params.planId);
    AbstractPlanResolveHelper resolveHelper = serializer.getContext().getPlanResolver(planHandle);
    // The options set here stay on this serializer, which is used only for this request.
    Collection<String> references = piggyBackPlanExtraData(resolveHelper, serializer);

    ResultDTO result = ProxyFactory.createResultDTO(params.flags);
    result.getItems().addAll(references);
    result.getReferencedItems().addAll(serializer.buildDTOs());

    ResultDTO finish = ProxyFactory.finish(result);

    PerfMeter.appendResults(perf, finish);

    return finish;
  }

  private Collection<String> piggyBackPlanExtraData(AbstractPlanResolveHelper resolveHelper, WebUISerializer serializer) throws TeamRepositoryException {
    // Hierarchy and mapping options are set first so the hierarchy and mapping entries added below
    // are resolved in full rather than as bare references.
    serializer.setOption(UIItemHierarchyDTO.class, AbstractItemHierarchySerialzable.RESOLVE_HIERARCHY, Boolean.TRUE);
    serializer.setOption(UIItemMappingDTO.class, AbstractItemMappingSerialzable.RESOLVE_HIERARCHY, Boolean.TRUE);
    Collection<String> processItems = new ArrayList<String>();

    processItems.add(serializer.item(resolveHelper.getProjectArea(), 2));
    processItems.add(serializer.item(resolveHelper.fetchIteration(), 2));
    processItems.add(serializer.item(resolveHelper.fetchDevelopmentLine(), 2));
    processItems.add(serializer.item(resolveHelper.getProcessArea(), 2));

    processItems.add(serializer.hierarchy(ItemType.Iteration, resolveHelper.fetchDevelopmentLine(), 2));
    processItems.add(serializer.hierarchy(ItemType.ProcessArea, resolveHelper.getProcessArea(), 2));
    processItems.add(serializer.mapping(ItemType.ProcessArea, ItemType.Category, resolveHelper.getProcessArea(), 2));

    // The unassigned category is sent with the other process items so the client has it without a
    // separate request.
    processItems.add(serializer.item(getWorkItemServer().findUnassignedCategory(resolveHelper.getProjectArea(), ICategory.DEFAULT_PROFILE, null), 2));
    processItems.add(serializer.collection(ItemType.WorkItemType, resolveHelper.getProjectArea(),
                                           getWorkItemServer().findWorkItemTypes(resolveHelper.getProjectArea(), null), 2));

    return processItems;
  }

  /**
   * Fills the editor result with the plan type configuration, tabs, and both built-in and shared
   * plan modes; built-in modes also add a lean plan view item.
   */
  private void resolvePlanEditorDetails(WebUISerializer serializer, PlanEditorResultDTO result, IIterationPlanRecordHandle planHandle,
      AbstractPlanResolveHelper resolveHelper, IPlanningItemStore.IPlanningProcessStore process, IProjectArea projectArea) throws TeamRepositoryException {
    result.getItems().add(serializer.configuration(resolveHelper.getPlanType(), resolveHelper.getProjectArea(), 1));

    addTabConfigurations(planHandle, serializer, process, result);

    for (IPlanModeDescription planMode : resolveHelper.getPlanType().getPlanModes()) {
      result.getPlanModes().add(serializer.configuration(planMode, projectArea, 1));
      result.getItems().add(serializer.leanPlanView(planMode, resolveHelper.getProjectArea(), 2));
    }

    List<ISharedPlanMode> sharedPlanModes = resolveHelper.fetchSharedPlanModes();
    for (ISharedPlanMode sharedPlanMode : sharedPlanModes) {
      result.getPlanModes().add(serializer.sharedPlanMode(sharedPlanMode, projectArea, 2));
    }
  }

  private void resolvePlanConfiguration(String planModeId, WebUISerializer serializer, AbstractPlanResolveHelper resolveHelper,
      IPlanningItemStore.IPlanningProcessStore process, ResultDTO result, int flags) throws TeamRepositoryException {

    // Always resolve custom iteration attribute
    // Retrieve for the plan type if not explicitly specified
    fetchAndSetCustomIteration(resolveHelper, process);
    resolveRequestedPlanView(planModeId, serializer, resolveHelper, result, flags);

    // Resolve Attributes
    result.getItems().addAll(resolveAttributes(serializer, resolveHelper, process, flags));

    result.getItems()
          .add(serializer.configuration(resolveHelper.getPlanType().getScheduler(), resolveHelper.getProjectArea(), flags));

    result.getItems().add(serializer.collection(ItemType.FilterDesc, resolveHelper.getProjectArea(),
        getPlanningCommon().findConfigurationElements2(IFilterDescription.class, process, null), flags));
  }

  private void fetchAndSetCustomIteration(AbstractPlanResolveHelper resolveHelper, IPlanningItemStore.IPlanningProcessStore process) throws TeamRepositoryException {
    // Runs only when the plan type declares a custom iteration attribute and the helper has none
    // yet, so an id already set on the helper is never overwritten.
    if (resolveHelper.getPlanType().getCustomIterationAttribute() != null && resolveHelper.getCustomIterationAttributeId() == null) {
      // The plan type names a custom iteration attribute; look up the work item attribute it refers to.
      IAttributeDefinitionDescriptor customIterationAttribute = getPlanningCommon().findConfigurationElement2(
          IAttributeDefinitionDescriptor.class, resolveHelper.getPlanType().getCustomIterationAttribute(), process, null);
      if (customIterationAttribute != null) {
        IParameter[] parameters = customIterationAttribute.getParameters();
        for (IParameter param : parameters) {
          // If several "attribute" parameters exist, the last one wins because the loop does not
          // stop after a match.
          if (param.getKey().equals("attribute")) {
            resolveHelper.setCustomIterationAttributeId(param.getValue());
          }
        }

      }
    }
  }

  /**
   * Falls back to the default plan view when no id is given or the given id does not resolve; if
   * neither exists, nothing is added.
   */
  private void resolveRequestedPlanView(String planViewId, WebUISerializer serializer, AbstractPlanResolveHelper resolveHelper, ResultDTO result,
      int flags) throws TeamRepositoryException {
    IPlanModeDescription planView = null;
    if (RestUtils.isParameterSet(planViewId)) {
      planView = resolveHelper.fetchPlanView(planViewId);
    }
    if (planView == null) {
      planView = resolveHelper.fetchDefaultPlanView();
    }
    if (planView != null) {
      result.getItems().add(serializer.configuration(planView, resolveHelper.getProjectArea(), flags));
    }
  }

  private Collection<String> resolveAttributes(WebUISerializer serializer, AbstractPlanResolveHelper resolveHelper, IPlanningItemStore.IPlanningProcessStore process,
      int flags) throws TeamRepositoryException {
    Collection<String> result = new ArrayList<String>();
    ItemHashMap<IItemHandle, IAttribute> workItemAttrsMap = new ItemHashMap<IItemHandle, IAttribute>();
    // Flag 32 suppresses all work item attribute data: the bulk fetch here and the per-descriptor
    // collection below are both skipped, leaving only the descriptor configurations.
    if (!Flags.isSet(flags, 32)) {
      List<IAttribute> attributes = serializer.getContext().getWorkItemService().findAttributes(resolveHelper.getProjectArea(), null);
      for (IAttribute attribute : attributes) {
        workItemAttrsMap.put(attribute.getItemHandle(), attribute);
      }
    }

    Collection<ILinkType> linkTypes = new ArrayList<ILinkType>();
    for (IAttributeDefinitionDescriptor attribute : getPlanningCommon().findConfigurationElements2(IAttributeDefinitionDescriptor.class, process, null)) {
      result.add(serializer.configuration(attribute, resolveHelper.getProjectArea(), flags));

      if (!Flags.isSet(flags, 32)) {
        collectAttributeRelatedData(serializer, attribute, result, linkTypes, workItemAttrsMap, flags);
      }
    }
    // The link type collection is serialized only for its side effect on the serializer; its
    // return value is not added to the result, so the link types reach the client through
    // buildDTOs rather than as a listed item.
    if (!linkTypes.isEmpty()) {
      serializer.collection(ItemType.LinkType, resolveHelper.getProjectArea(), linkTypes, flags);
    }

    return result;
  }

  private void collectAttributeRelatedData(WebUISerializer serializer, IAttributeDefinitionDescriptor attribute, Collection<String> extraItems,
      Collection<ILinkType> linkTypes, ItemHashMap<IItemHandle, IAttribute> workItemAttrsMap, int flags) throws TeamRepositoryException {
    if (PlanningAttributeType.REFERENCE.equals(attribute.getType())) {
      for (IParameter parameter : attribute.getParameters()) {
        // Only the first "linkType" parameter is used; any later one on the same descriptor is
        // ignored.
        if (parameter.getKey().equals("linkType")) {
          linkTypes.add(ILinkTypeRegistry.INSTANCE.getLinkType(parameter.getValue()));
          break;
        }
      }
    }
    // For the process area hierarchy attribute, the "root" parameter is overwritten in place on
    // the descriptor returned by the configuration lookup, so the value serialized afterwards by
    // the caller is the owner attribute id rather than whatever the configuration declared.
    if ("com.ibm.team.apt.attribute.planmodel.processAreaHierarchy".equals(attribute.getId())) {
      for (IParameter parameter : attribute.getParameters()) {
        if (parameter.getKey().equals("root")) {
          parameter.setValue("com.ibm.team.apt.attribute.planmodel.owner");
        }
      }
    }
    IAttributeHandle attributeHandle = IAttributeDefinitionDescriptor.FACTORY.getWorkItemAttribute(attribute);
    if (attributeHandle != null) {
      // The prefetched map avoids one repository fetch per descriptor; only attributes missing
      // from the project area list are fetched individually.
      IAttribute workItemAttribute = workItemAttrsMap.get(attributeHandle);
      if (workItemAttribute == null) {
        workItemAttribute = (IAttribute) serializer.getContext().fetchItem(attributeHandle, WorkItemAttributeSerializable.PROFILE);
      }

      extraItems.add(serializer.attribute(workItemAttribute, flags));
    }
  }

  @Override
  public PlanEditorResultDTO getPlan(PlanLoadParams params) throws TeamRepositoryException {
    // Unlike the other entry points, this one takes no flags and makes no guard validation call
    // before loading the plan.
    PerfMeter perf = PerfMeter.create(fgLogger, "getPlan");

    PlanEditorResultDTO result = RestFactory.eINSTANCE.createPlanEditorResultDTO();

    IPlanningItemStore itemStore = createSessionItemStore(perf);
    IIterationPlanRecordHandle planHandle = RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, params.planId);
    WebUISerializer serializer = new WebUISerializer(this, itemStore);

    AbstractPlanResolveHelper resolveHelper = serializer.getContext().getPlanResolver(planHandle);
    IProjectArea projectArea = resolveHelper.getProjectArea();
    IPlanningItemStore.IPlanningProcessStore process = itemStore.getProcessStore(projectArea, null);

    addTabConfigurations(planHandle, serializer, process, result);

    for (IPlanModeDescription planMode : resolveHelper.getPlanType().getPlanModes()) {
      result.getPlanModes().add(serializer.configuration(planMode, projectArea, 1));
    }

    List<ISharedPlanMode> sharedPlanModes = resolveHelper.fetchSharedPlanModes();
    for (ISharedPlanMode sharedPlanMode : sharedPlanModes) {
      result.getPlanModes().add(serializer.sharedPlanMode(sharedPlanMode, projectArea, 2));
    }

    // Referenced DTOs are built last so they include everything registered by the tab and plan
    // mode serialization above.
    result.getReferencedItems().addAll(serializer.buildDTOs());

    PerfMeter.appendResults(perf, result);

    return result;
  }

  /**
   * Wiki pages owned by the plan become dynamic tabs ahead of the tabs contributed by process
   * configuration.
   */
  private void addTabConfigurations(IIterationPlanRecordHandle planHandle, final WebUISerializer serializer, IPlanningItemStore.IPlanningProcessStore process,
      PlanEditorResultDTO result) throws TeamRepositoryException {
    IWikiPage[] wikiPages = getService(IWikiService.class).findAllPagesUsingOwner(planHandle);
    for (final IWikiPage wikiPage : wikiPages) {
      IPlanEditorTabContribution dynamicTab = new IPlanEditorTabContribution() {

        public String getId() {
          // The tab id joins the interface name with the wiki id, so each page gets a distinct id
          // as long as wiki ids differ.
          return IPlanEditorTabContribution.class.getName() + wikiPage.getWikiID();
        }

        public String isDeprecated() {
          return null;
        }

        public IParameter[] getParameters() {
          return new IParameter[] { IParameter.FACTORY.create("handle", serializer.item(wikiPage, 2)) };
        }

        public String getImplementationName() {
          return "com.ibm.team.apt.web.ui.internal.editor.wiki.WikiTab";
        }

        public String getDisplayName() {
          // Display name falls back to the tab id when the label cannot be resolved, so a tab
          // always has some name.
          try {
            return serializer.getContext().getServerLabelProvider().getText(wikiPage);
          } catch (TeamRepositoryException e) {
            return getId();
          }
        }

        public String getDescription() {
          return null;
        }

        public String getPriority() {
          // All wiki tabs share priority 1000.
          return String.valueOf(1000);
        }
      };

      PlanEditorTabConfigurationSerializable serializable = new PlanEditorTabConfigurationSerializable(dynamicTab, serializer.getContext(),
          process.getProjectArea());
      result.getDynamicTabs().add(serializable.serialize(serializer.getContext()));
    }
    for (IPlanEditorTabContribution contributedTab : getPlanningCommon().findConfigurationElements2(IPlanEditorTabContribution.class, process, null)) {
      PlanEditorTabConfigurationSerializable serializable = new PlanEditorTabConfigurationSerializable(contributedTab, serializer.getContext(),
          process.getProjectArea());
      result.getContributedTabs().add(serializable.serialize(serializer.getContext()));
    }
  }
}
