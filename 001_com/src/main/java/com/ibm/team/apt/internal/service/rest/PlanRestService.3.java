package com.ibm.team.apt.internal.service.rest;
import com.ibm.team.apt.api.common.IUIItem;
import com.ibm.team.apt.api.common.IUIItemHandle;
import com.ibm.team.apt.api.common.ItemType;
import com.ibm.team.apt.api.common.UIItemHandle;
import com.ibm.team.apt.api.common.internal.CombinedIdentifier;
import com.ibm.team.apt.api.common.internal.Flags;
import com.ibm.team.apt.common.IIterationPlanRecordHandle;
import com.ibm.team.apt.internal.common.InvalidConfigurationException;
import com.ibm.team.apt.internal.common.items.ItemUtil;
import com.ibm.team.apt.internal.common.plantype.IAttributeDefinitionDescriptor;
import com.ibm.team.apt.internal.common.plantype.IConfigurationElement;
import com.ibm.team.apt.internal.common.plantype.IParameter;
import com.ibm.team.apt.internal.common.plantype.IPlanType;
import com.ibm.team.apt.internal.common.plantype.ISharedPlanMode;
import com.ibm.team.apt.internal.common.rcp.IPlanningItemStore;
import com.ibm.team.apt.internal.common.rest.items.dto.ResultDTO;
import com.ibm.team.apt.internal.service.APTServicePlugin;
import com.ibm.team.apt.internal.service.AbstractPlanService;
import com.ibm.team.apt.internal.service.rest.serialize.WebUISerializer;
import com.ibm.team.apt.internal.service.rest.serialize.workitem.WorkItemAttributeSerializable;
import com.ibm.team.apt.internal.service.tools.AbstractPlanResolveHelper;
import com.ibm.team.calm.foundation.common.ServiceProvider;
import com.ibm.team.calm.foundation.common.linking.CALMLinkTypeInformation;
import com.ibm.team.calm.foundation.common.linking.CALMLinkTypeInformationRegistry;
import com.ibm.team.calm.foundation.common.linking.ILocalProjectLink;
import com.ibm.team.calm.foundation.server.internal.LocalLinkProvider;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.rtc.internal.common.service.IWebServiceGuardService;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IPriority;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.ISeverity;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.workflow.ICombinedWorkflowInfos;
import com.ibm.team.workitem.common.workflow.IStateGroup;
import com.ibm.team.workitem.common.workflow.IStateGroups;
import com.ibm.team.workitem.common.workflow.IWorkflowAction;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Status;

public class PlanRestService extends AbstractPlanService implements IPlanRestService {
	
	// fields
	private static final Log fgLogger = LogFactory.getLog(PlanRestService.class);
	// maps ItemType ordinals to the case indices used in resolveAndSerialize
	private static int[] $SWITCH_TABLE$com$ibm$team$apt$api$common$ItemType;
	
	/**
	 * {@inheritDoc}
	 */
	public ResultDTO getPlanModel2(IPlanRestService.PlanModelParams2 params) 
	throws TeamRepositoryException {
		PerfMeter perf= PerfMeter.create(params.flags, fgLogger, "getPlanModel2"); //NON-NLS-1
		((IWebServiceGuardService) getService(IWebServiceGuardService.class)).validateCall(IPlanRestService.class, params._t);

		IPlanningItemStore itemStore= createSessionItemStore(perf);
		IIterationPlanRecordHandle planRecHandle= (IIterationPlanRecordHandle) RestUtils.createItemHandle(params.h);
		WebUISerializer serializer= new WebUISerializer(this, itemStore, perf);
		AbstractPlanResolveHelper resolveHelper= serializer.getContext().getPlanResolver(planRecHandle);
		ResultDTO result= ProxyFactory.createResultDTO(params.flags);
		
		IPlanningItemStore.IPlanningProcessStore processStore= serializer.getContext().getItemStore().getProcessStore(resolveHelper.getProjectArea(), null);
		IPlanType planType= getPlanningCommon().findPlanType2(processStore, resolveHelper.getPlanRecord().getPlanType(), null);
		result.getItems().add(serializer.configuration(planType, resolveHelper.getProjectArea(), 2));
		
		// collect all attribute definitions and pick up the custom iteration attribute of the plan type
		List<IAttributeDefinitionDescriptor> defaultConfigurations= getPlanningCommon().findConfigurationElements2(
				IAttributeDefinitionDescriptor.class, processStore, null);
		for (IAttributeDefinitionDescriptor descriptor : defaultConfigurations) {
			result.getItems().add(serializer.configuration(descriptor, resolveHelper.getProjectArea(), 1));
			
			// The custom iteration attribute is taken from the plan type's descriptor only if the
			// resolver has none yet, so a value that is already set is kept.
			if (planType.getCustomIterationAttribute() != null 
					&& resolveHelper.getCustomIterationAttributeId() == null
					&& descriptor.getId().equals(planType.getCustomIterationAttribute())) {
				for (IParameter param : descriptor.getParameters()) {
					// The attribute ID is held in the descriptor parameter with key "attribute";
					// if several such parameters exist, the last one wins.
					if (param.getKey().equals("attribute")) { //$NON-NLS-1$
						resolveHelper.setCustomIterationAttributeId(param.getValue());
					}
				}
			}
		}

		// check that the current project or team area is properly setup
		List<ICategory> categories= resolveHelper.fetchTeamAreaCategories();
		// A plan cannot be resolved without categories, so the request fails here before any plan
		// items are fetched.
		if (categories.isEmpty()) {
			String message;
			IProcessArea processArea= resolveHelper.getProcessArea();
			// The message chosen depends on whether the process area is a project area or a team
			// area, and the area's label is put into it.
			if (processArea instanceof IProjectArea) {
				message= NLS.bind(Messages.getServerString("PlanRestService.ERR_NO_CATEGORIES_FOR_TEAM"), //$NON-NLS-1$
						serializer.getContext().getServerLabelProvider().getText(processArea));
			}
			else {
				message= NLS.bind(Messages.getServerString("PlanRestService.ERR_NO_CATEGORIES_FOR_PROJECT"), //$NON-NLS-1$
						serializer.getContext().getServerLabelProvider().getText(processArea));
			}
			throw new InvalidConfigurationException(message);
		}
		
		// compute plan items
		Collection<AbstractPlanResolveHelper.PlanItemInfo> planItemInfos= resolveHelper.fetchPlanItems();
		// Plan items are added only after the category check, so a misconfigured area returns no
		// partial result.
		addItemsToResult(result, serializer, planItemInfos);

		result.getItems().add(serializer.configuration(planType.getScheduler(), resolveHelper.getProjectArea(), 2));
		
		// Bit 1 in the request flags suppresses the referenced items, so the caller gets only the
		// plan configuration and items.
		if (Flags.isNotSet(params.flags, 1)) {
			result.getReferencedItems().addAll(serializer.buildDTOs());
		}
		
		// finish produces the DTO that is returned; perf results are appended to it, not to the
		// unfinished result.
		ResultDTO finish= ProxyFactory.finish(result);
		PerfMeter.appendResults(perf, finish); 
		return finish;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ResultDTO postGetItems2(IPlanRestService.ItemsParams2 params) 
	throws TeamRepositoryException {
		PerfMeter perf= PerfMeter.create(params.flags, fgLogger, "postGetItems2"); //NON-NLS-1

		((IWebServiceGuardService) getService(IWebServiceGuardService.class)).validateCall(IPlanRestService.class, params._t);
		
		IPlanningItemStore itemStore= createSessionItemStore(perf);
		WebUISerializer serializer= new WebUISerializer(this, itemStore, perf);
		
		// Each raw handle string is converted one to one, so the order of the handles matches the
		// request.
		IUIItemHandle[] handles= new IUIItemHandle[params.h.length];
		for (int i= 0; i < handles.length; i++) {
			handles[i]= UIItemHandle.fromHandle(params.h[i]);
		}
		
		// Serialization only collects DTOs inside the serializer; they are taken out by buildDTOs
		// below.
		resolveAndSerialize(serializer, handles);

		ResultDTO result= ProxyFactory.createResultDTO(params.flags);
		result.getReferencedItems().addAll(serializer.buildDTOs());
		
		ResultDTO finish= ProxyFactory.finish(result);
		PerfMeter.appendResults(perf, finish);
		return finish;
	}
	
	private void resolveAndSerialize(WebUISerializer serializer, IUIItemHandle<IUIItem>[] handles)
	throws TeamRepositoryException {
		List<IItemHandle> itemHandles= new ArrayList<>();
		
		for (IUIItemHandle<IUIItem> handle : handles) {
			// Bit 2 is always set; bit 64 is added only when the handle carries a state ID, and
			// that bit sends the item down the single-item path below instead of the batch.
			int flags= 2 | (handle.getStateId() != null ? 64 : 0);
			
			CombinedIdentifier ci= null; 
			IProjectAreaHandle projectArea= null;
			
			// case labels are the ItemType indices of the switch table
			switch ($SWITCH_TABLE$com$ibm$team$apt$api$common$ItemType()[handle.getType().ordinal()]) {
			case 2:
			case 3:
			case 17:
			case 18:
			case 19:
			case 21:
			case 26:
			case 36:
			case 38:
			case 39:
			case 40:
			case 41:
			case 59: {
				// these are simple cases where the handle defines an item
				IItemHandle itemHandle= RestUtils.createItemHandle(handle);
				IRepositoryItemService itemService= (IRepositoryItemService) getService(IRepositoryItemService.class);
				// Handles whose item no longer exists are skipped without logging, so the result
				// simply has no entry for them.
				if (itemService.itemExists(itemHandle)) {
					if (Flags.isSet(flags, 64)) {
						serializer.item(itemHandle, flags);
					}
					else {
						itemHandles.add(itemHandle);
					}
					
					// Batches are flushed at 2048 handles so one serializer.items call never gets
					// an unbounded list; the list is cleared afterwards so no handle is serialized
					// twice.
					if (itemHandles.size() == 2048) {
						serializer.items(itemHandles, flags);
						itemHandles.clear();
					}
				}
				break;
			}
			case 4: {
				ILinkType linkType= ILinkTypeRegistry.INSTANCE.getLinkType(handle.getItemId());
				serializer.linkType(linkType, flags);
				break;
			}
			case 6:
			case 7:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 24:
			case 61: {
				// configuration elements: project area ID followed by the element ID
				ci= new CombinedIdentifier(handle.getItemId());
				// The first part of the combined identifier is the project area ID; the rest, from
				// index 1 on, identifies the configuration element within that area.
				projectArea= (IProjectAreaHandle) RestUtils.createItemHandle(IProjectArea.ITEM_TYPE, ci.first());
				Class<? extends IConfigurationElement> clazz= ItemUtil.getConfigurationType(handle.getType());
				resolveAndSerialize(serializer, projectArea, clazz, ci.newFrom(1));
				break;
			}
			case 8: {
				// shared plan mode handle has two IDs
				ci= new CombinedIdentifier(handle.getItemId());
				projectArea= (IProjectAreaHandle) RestUtils.createItemHandle(IProjectArea.ITEM_TYPE, ci.first());
				IItemHandle itemHandle= RestUtils.createItemHandle(ISharedPlanMode.ITEM_TYPE, ci.second());
				IItem item= serializer.getContext().fetchItem(itemHandle);
				serializer.sharedPlanMode((ISharedPlanMode) item, projectArea, flags);
				break;
			}
			case 22: {
				serializeCALMServiceProvider(serializer, handle);
				break;
			}
			case 27: {
				// work item type needs 2 IDs
				ci= new CombinedIdentifier(handle.getItemId());
				projectArea= (IProjectAreaHandle) RestUtils.createItemHandle(IProjectArea.ITEM_TYPE, ci.first());
				serializer.workItemType(Identifier.create(IWorkItemType.class, ci.second()), projectArea, flags);
				break;
			}
			case 28: {
				// work item attribute
				IItemHandle itemHandle= RestUtils.createItemHandle(IAttribute.ITEM_TYPE, handle.getItemId());
				IAttribute attribute= (IAttribute) serializer.getContext().fetchItem(itemHandle, WorkItemAttributeSerializable.PROFILE);
				serializer.attribute(attribute, flags);
				break;
			}
			case 29: {
				// workflow
				ci= new CombinedIdentifier(handle.getItemId());
				projectArea= (IProjectAreaHandle) RestUtils.createItemHandle(IProjectArea.ITEM_TYPE, ci.first());
				ICombinedWorkflowInfos infos= getWorkItemServer().findCombinedWorkflowInfos(projectArea, null);
				String workflow= null;
				IWorkflowInfo[] workflowInfos= infos.getWorkflowInfos();
				// The loop stops at the first workflow whose identifier matches; if none matches
				// nothing is serialized and no warning is logged.
				for (int i= 0; workflow == null && i < workflowInfos.length; i++) {
					if (workflowInfos[i].getIdentifier().equals(ci.second())) {
						workflow= serializer.workflowInfo(workflowInfos[i], projectArea, flags);						
					}
				}
				break;
			}
			case 30: {
				ci= new CombinedIdentifier(handle.getItemId());
				projectArea= (IProjectAreaHandle) RestUtils.createItemHandle(IProjectArea.ITEM_TYPE, ci.first());
				Identifier<IState> state= Identifier.create(IState.class, ci.third());
				// findWorkflowInfo can return null when no workflow matches, and that null is
				// passed on to the serializer unchanged.
				IWorkflowInfo workflowInfo= findWorkflowInfo(projectArea, ci.second());
				serializer.state(state, workflowInfo, projectArea, flags);
				break;
			}
			case 31: {
				ci= new CombinedIdentifier(handle.getItemId());
				projectArea= (IProjectAreaHandle) RestUtils.createItemHandle(IProjectArea.ITEM_TYPE, ci.first());
				IWorkflowInfo workflowInfo= findWorkflowInfo(projectArea, ci.second());
				serializer.workflowAction(Identifier.create(IWorkflowAction.class, ci.third()), workflowInfo, projectArea, flags);
				break;
			}
			case 32: {
				ci= new CombinedIdentifier(handle.getItemId());
				projectArea= (IProjectAreaHandle) RestUtils.createItemHandle(IProjectArea.ITEM_TYPE, ci.first());
				IWorkflowInfo workflowInfo= findWorkflowInfo(projectArea, ci.second());
				serializer.workflowResolution(Identifier.create(IResolution.class, ci.third()), workflowInfo, projectArea, flags);
				break;
			}
			case 33: {
				ci= new CombinedIdentifier(handle.getItemId());
				projectArea= (IProjectAreaHandle) RestUtils.createItemHandle(IProjectArea.ITEM_TYPE, ci.first());
				IStateGroups stateGroups= getWorkItemServer().getWorkflowManager().getStateGroups(projectArea, null);
				IStateGroup stateGroup= stateGroups.getStateGroupById(ci.second());
				serializer.workflowStateGroup(stateGroup, projectArea, flags);
				break;
			}
			case 34: {
				ci= new CombinedIdentifier(handle.getItemId());
				projectArea= (IProjectAreaHandle) RestUtils.createItemHandle(IProjectArea.ITEM_TYPE, ci.first());
				String attributeId= ci.second();
				IAttribute attribute= getWorkItemServer().findAttribute(projectArea, attributeId, null);
				Class<? extends ILiteral> literalType;
				// Priority and severity get their own literal types; any other attribute uses the
				// generic ILiteral type.
				if( IWorkItem.PRIORITY_PROPERTY.equals(attributeId) ) {
					literalType= IPriority.class;
				}
				else if( IWorkItem.SEVERITY_PROPERTY.equals(attributeId) ) {
					literalType= ISeverity.class;
				}
				else {
					literalType= ILiteral.class;					
				}
				Identifier<? extends ILiteral> literal= Identifier.create(literalType, ci.third());
				serializer.literal(attribute, literal, flags);
				break;
			}
			case 42: {
				ci= new CombinedIdentifier(handle.getItemId());
				// Layout of the identifier: top item type, then the focus item's type and its item
				// ID; the focus handle is built with no state ID.
				ItemType topType= ItemType.fromString(ci.first());
				IItemHandle focus= RestUtils.createItemHandle(UIItemHandle.stateHandleFrom(
					ItemType.fromString(ci.second()), 
					ci.third(), 
					null
				));
				
				serializer.hierarchy(topType, focus, flags);
				break;
			}
			case 43: {
				ci= new CombinedIdentifier(handle.getItemId());
				ItemType keyType= ItemType.fromString(ci.first());
				ItemType valueType= ItemType.fromString(ci.second());
				// Four parts here: key type, value type, focus type and focus item ID.
				IItemHandle focus= RestUtils.createItemHandle(UIItemHandle.stateHandleFrom(
					ItemType.fromString(ci.third()), 
					ci.forth(), 
					null
				));
				serializer.mapping(keyType, valueType, focus, flags);
				break;
			}
			case 44: {
				ci= new CombinedIdentifier(handle.getItemId());
				projectArea= (IProjectAreaHandle) RestUtils.createItemHandle(IProjectArea.ITEM_TYPE, ci.first());
				ItemType type= ItemType.fromString(ci.second());
				
				Collection<?> items= getAllOfType(serializer.getContext(), projectArea, type);
				serializer.collection(type, projectArea, items, flags);
				break;
			}
			case 57: {
				resolveAndSerializeLeanPlanView(serializer, handle);
				break;
			}
			// Unknown item types are logged as warnings and skipped, so one bad handle does not
			// fail the whole request.
			default: {
				APTServicePlugin.getDefault().log(new Status(
					Status.WARNING, 
					"com.ibm.team.apt.service", //$NON-NLS-1$
					NLS.bind("getItems - no item for {0}", handle.getHandleValue()))
				);
				break;
			}
			}
		}
		
		// catch stragglers 
		if (!itemHandles.isEmpty()) {
			// The final flush passes flags 2 rather than the per-handle value, which is safe only
			// because handles with bit 64 set never enter this list.
			serializer.items(itemHandles, 2);
		}
	}
	
	/**
	 * Returns the workflow whose identifier equals workflowInfoId, or null if the project area has
	 * no such workflow.
	 */
	private IWorkflowInfo findWorkflowInfo(IProjectAreaHandle projectArea, String workflowInfoId) 
	throws TeamRepositoryException {
		ICombinedWorkflowInfos infos= getWorkItemServer().findCombinedWorkflowInfos(projectArea, null);
		IWorkflowInfo[] workflowInfos= infos.getWorkflowInfos();
		for (int i= 0; i < workflowInfos.length; i++) {
			if (workflowInfos[i].getIdentifier().equals(workflowInfoId)) {
				return workflowInfos[i];						
			}
		}
		return null;
	}
	
	/**
	 * Identifier layout: project link ID, link type ID, project area ID. An empty first part means
	 * the local project link of the project area is used instead of a stored project link.
	 */
	private String serializeCALMServiceProvider(WebUISerializer serializer, IUIItemHandle<IUIItem> handle) throws TeamRepositoryException {
		CombinedIdentifier ci= new CombinedIdentifier(handle.getItemId());

		String projectAreaId= ci.third();
		IProjectAreaHandle projectArea= (IProjectAreaHandle) RestUtils.createItemHandle(IProjectArea.ITEM_TYPE, projectAreaId);

		String linkTypeId= ci.second();

		CALMLinkTypeInformation linkTypeInfo = CALMLinkTypeInformationRegistry.getLinkTypeInformation(linkTypeId);
		// An unknown link type gives null and serializes nothing.
		if (linkTypeInfo != null) {
			ServiceProvider serviceProvider= null;
			String firstId= ci.first();

			if (firstId.length() != 0) {
				IItemHandle itemHandle= RestUtils.createItemHandle(IProjectLink.ITEM_TYPE, firstId);
				IProjectLink projectLink= (IProjectLink) serializer.getContext().fetchItem(itemHandle);
				serviceProvider= new ServiceProvider(linkTypeInfo, projectLink);
			} 
			else {
				ILocalProjectLink localProjectLink = new LocalLinkProvider(projectArea).getLocalProjectLink(linkTypeInfo.getProtocolId());
				if (localProjectLink != null) {
					serviceProvider = new ServiceProvider(linkTypeInfo, localProjectLink);
				}
			}

			// Null when there is neither a project link nor a local link for the protocol; the
			// caller ignores the returned ID.
			if (serviceProvider != null) {
				String id = serializer.calmServiceProvider(serviceProvider, projectArea, 2);
				return id;
			} else {
				return null;
			}

		} else {
			return null;
		}
	}
}
