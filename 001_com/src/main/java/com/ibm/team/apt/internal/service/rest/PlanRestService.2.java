package com.ibm.team.apt.internal.service.rest;
import com.ibm.team.apt.api.common.IUIItem;
import com.ibm.team.apt.api.common.IUIItemHandle;
import com.ibm.team.apt.api.common.ItemType;
import com.ibm.team.apt.api.common.UIItemHandle;
import com.ibm.team.apt.api.common.internal.Flags;
import com.ibm.team.apt.api.common.planning.IProgressInformation;
import com.ibm.team.apt.api.common.planning.IProgressInformationDetailed;
import com.ibm.team.apt.common.IIterationPlanRecord;
import com.ibm.team.apt.common.IIterationPlanRecordHandle;
import com.ibm.team.apt.internal.common.IPlanningCommon;
import com.ibm.team.apt.internal.common.plantype.IPlanModeDescription;
import com.ibm.team.apt.internal.common.plantype.ISharedPlanMode;
import com.ibm.team.apt.internal.common.rcp.IPlanningItemStore;
import com.ibm.team.apt.internal.common.rest.dto.RestFactory;
import com.ibm.team.apt.internal.common.rest.dto.WorkItemProgressDTO;
import com.ibm.team.apt.internal.common.rest.dto.WorkItemsProgressDTO;
import com.ibm.team.apt.internal.common.rest.items.dto.ResultDTO;
import com.ibm.team.apt.internal.common.wiki.IWikiPage;
import com.ibm.team.apt.internal.service.APTServicePlugin;
import com.ibm.team.apt.internal.service.AbstractPlanService;
import com.ibm.team.apt.internal.service.calm.PlanReferences;
import com.ibm.team.apt.internal.service.progress.IPlanProgressService;
import com.ibm.team.apt.internal.service.progress.ProgressServer;
import com.ibm.team.apt.internal.service.rest.serialize.WebUISerializer;
import com.ibm.team.apt.internal.service.tools.AbstractPlanResolveHelper;
import com.ibm.team.apt.internal.service.tools.DataRowIterator;
import com.ibm.team.apt.internal.service.tools.GroupIdProviderFactory;
import com.ibm.team.apt.internal.service.tools.PlanItemInfoNode;
import com.ibm.team.apt.internal.service.tools.PlanItemInfoNodeSelector;
import com.ibm.team.calm.foundation.common.linking.CALMFilterOperation;
import com.ibm.team.calm.foundation.common.linking.CALMLinkTypeInformation;
import com.ibm.team.calm.foundation.common.linking.CALMLinkTypeInformationRegistry;
import com.ibm.team.calm.foundation.server.IHttpService;
import com.ibm.team.calm.foundation.server.linking.ProjectLinkingContext;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.rtc.internal.common.service.IWebServiceGuardService;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;
import com.ibm.team.workitem.service.IWorkItemServer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

public class PlanRestService extends AbstractPlanService implements IPlanRestService {
    
    private static final Log fgLogger= LogFactory.getLog(PlanRestService.class);
    
    /**
     * Returns one progress DTO per valid work item handle in params.h, in input order, computed
     * against the given project area.
     */
    public WorkItemsProgressDTO postGetWorkItemsProgress(IPlanRestService.WorkItemsParams params) throws TeamRepositoryException {
        
        PerfMeter perf= PerfMeter.create(fgLogger, "postGetWorkItemsProgress");

        IWebServiceGuardService guardService= getService(IWebServiceGuardService.class);
        // The call is validated with the request token before any handle is parsed or any service
        // is used.
        guardService.validateCall(IPlanRestService.class, params._t);
        
        IProjectAreaHandle projectAreaHandle= RestUtils.createItemHandle(
                IProjectArea.ITEM_TYPE,
                params.projectAreaId);

        // Collect the work item handles; handles of other item types are logged and skipped
        List<IWorkItemHandle> workItemHandles= new ArrayList<IWorkItemHandle>();
        for (String value : params.h) {
            @SuppressWarnings("unchecked")
            IUIItemHandle<IUIItem> handle= (IUIItemHandle<IUIItem>) UIItemHandle.fromHandle(value);
            
            // A non work item handle does not fail the request; it is logged as a warning and left
            // out of the result.
            if (handle.getType() != ItemType.WorkItem) {
                APTServicePlugin.getDefault().log(
                        new Status(IStatus.WARNING, "com.ibm.team.apt.service",
                                NLS.bind("getWorkItemsProgress - not a work item handle - {0}",
                                        handle.getHandleValue())));
                continue;
            }
            
            IWorkItemHandle workItemHandle= RestUtils.createItemHandle(
                    IWorkItem.ITEM_TYPE,
                    handle.getItemId());
            
            workItemHandles.add(workItemHandle);
        }

        WorkItemsProgressDTO result= RestFactory.eINSTANCE.createWorkItemsProgressDTO();        

        // With no usable handles the progress service is never called and an empty DTO is
        // returned.
        if (workItemHandles.size() > 0) {
            
            IPlanProgressService progressService= getService(IPlanProgressService.class);
            List<IProgressInformationDetailed> progressInformation=
                    progressService.computeProgressForWorkItems(
                            workItemHandles,
                            projectAreaHandle,
                            false);
            
            // The progress list is read by position, so the service must return exactly one entry
            // per handle, in the same order as workItemHandles; index i of both lists describes
            // the same work item.
            for (int i = 0; i < workItemHandles.size(); i++) {
                WorkItemProgressDTO progressDTO= RestFactory.eINSTANCE.createWorkItemProgressDTO();
                ProgressServer.convert(
                        workItemHandles.get(i).getItemId().getUuidValue(),
                        progressInformation.get(i),
                        progressDTO);

                result.getWorkItems().add(progressDTO);
            }
        }

        PerfMeter.appendResults(perf, result);

        return result;
    }
    
    /**
     * Builds a map from work item UUID to its plan info node for every item the plan resolver
     * yields for the given plan, grouped by the given group id provider.
     */
    private HashMap<String, PlanItemInfoNode> fetchAllPlanItemsNodes(IPlanningItemStore itemStore, String planId,
            GroupIdProviderFactory.IGroupIdProvider groupIdProvider) throws TeamRepositoryException {
        WebUISerializer serializer= new WebUISerializer(this, itemStore);
        
        IIterationPlanRecordHandle planHandle= RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, planId);
        
        AbstractPlanResolveHelper planResolveHelper= serializer.getContext().getPlanResolver(planHandle);
        
        DataRowIterator<PlanItemInfoNode> dataIter= planResolveHelper
                .createWorkItemInfoIterator(new PlanItemInfoNodeSelector(groupIdProvider));
        HashMap<String, PlanItemInfoNode> nodes= new HashMap<>();
        // The iterator is closed in finally, so it is released even when reading a row throws.
        try {
            while (dataIter.hasNext()) {
                PlanItemInfoNode next= dataIter.next();
                // Null rows from the iterator are skipped. Rows are keyed by work item UUID, so a
                // second row for the same item replaces the first.
                if (next != null) {
                    nodes.put(next.planItemInfo().handle.getItemId().getUuidValue(), next);
                }
            }
        } finally {
            dataIter.close();
        }
        return nodes;
    }    
    
    /**
     * Returns a single progress DTO with the counts of all valid work items in params.h added
     * together, computed within the given plan, plan view and group elements.
     */
    public WorkItemProgressDTO postGetWorkItemsProgressByGroup(IPlanRestService.WorkItemProgressByGroupParams params) throws TeamRepositoryException {
        PerfMeter perf= PerfMeter.create(fgLogger, "postGetWorkItemProgressByGroup");
        
        IWebServiceGuardService guardService= getService(IWebServiceGuardService.class);
        guardService.validateCall(IPlanRestService.class, params._t);
        
        List<IWorkItemHandle> workItemHandles= new ArrayList<IWorkItemHandle>();
        for (String value : params.h) {
            @SuppressWarnings("unchecked")
            IUIItemHandle<IUIItem> handle= (IUIItemHandle<IUIItem>) UIItemHandle.fromHandle(value);
            
            // Same rule as the per item variant: non work item handles are logged and skipped.
            if (handle.getType() != ItemType.WorkItem) {
                APTServicePlugin.getDefault().log(
                        new Status(IStatus.WARNING, "com.ibm.team.apt.service",
                                NLS.bind("getWorkItemProgressByGroup - not a work item handle - {0}",
                                        handle.getHandleValue())));
                continue;
            }
            
            IWorkItemHandle workItemHandle= RestUtils.createItemHandle(
                    IWorkItem.ITEM_TYPE,
                    handle.getItemId());
            
            workItemHandles.add(workItemHandle);
        }

        WorkItemProgressDTO result= RestFactory.eINSTANCE.createWorkItemProgressDTO();

        if (workItemHandles.size() > 0) {
            
            IPlanProgressService progressService= getService(IPlanProgressService.class);
            List<IProgressInformationDetailed> progressInformation=
                    progressService.computeProgressForWorkItemsByGroup(
                            workItemHandles, params.planId, params.planViewId, params.groupElementIds);

            sumProgressInfos(workItemHandles, result, progressInformation);
        }

        PerfMeter.appendResults(perf, result);

        return result;
    }

    private void sumProgressInfos(List<IWorkItemHandle> workItemHandles, WorkItemProgressDTO result,
            List<IProgressInformationDetailed> progressInformation) {
        // Adds every item's counts into the single result DTO, pairing handles and progress
        // entries by index. The DTO starts from a freshly created object, so with no handles the
        // caller gets its initial values. Two items with 3 and 5 open children give an open count
        // of 8.
        for (int i= 0; i < workItemHandles.size(); i++) {
            IProgressInformationDetailed progressInfoDetailed= progressInformation.get(i);                
            
            result.setOpenCount(result.getOpenCount() + progressInfoDetailed.getOpenCount());
            result.setCloseCount(result.getCloseCount() + progressInfoDetailed.getCloseCount());
            
            result.setEstimatedCount(result.getEstimatedCount() + progressInfoDetailed.getEstimatedCount(IProgressInformation.Unit.TIME));
            result.setWorkHoursDone(result.getWorkHoursDone() + progressInfoDetailed.getStepsDone(IProgressInformation.Unit.TIME));
            result.setWorkHoursLeft(result.getWorkHoursLeft() + progressInfoDetailed.getStepsLeft(IProgressInformation.Unit.TIME));
            
            result.setComplexityUnitsEstimatedCount(result.getComplexityUnitsEstimatedCount() + progressInfoDetailed.getEstimatedCount(IProgressInformation.Unit.COMPLEXITY));
            result.setComplexityUnitsDone(result.getComplexityUnitsDone() + progressInfoDetailed.getStepsDone(IProgressInformation.Unit.COMPLEXITY));
            result.setComplexityUnitsLeft(result.getComplexityUnitsLeft() + progressInfoDetailed.getStepsLeft(IProgressInformation.Unit.COMPLEXITY));
        }
    }
    
    /**
     * Returns the URLs from params.u that pass the link filter for link type params.t, using the
     * project area as the linking context.
     */
    public ResultDTO postGetCALMFilteredReferences(IPlanRestService.CALMFilteredReferencesParams params)
            throws TeamRepositoryException {

        PerfMeter perf= PerfMeter.create(fgLogger, "postGetCALMFilteredReferences"); //$NON-NLS-1$

        IWebServiceGuardService guardService= getService(IWebServiceGuardService.class);
        guardService.validateCall(IPlanRestService.class, params._t);

        IPlanningItemStore itemStore= createSessionItemStore(perf);

        MultiStatus status= new MultiStatus(
                "com.ibm.team.apt.service",
                0,
                "",
                null);

        CALMLinkTypeInformation linkTypeInformation=
                CALMLinkTypeInformationRegistry.getLinkTypeInformation(params.t);

        IProjectAreaHandle projectAreaHandle= RestUtils.getProjectArea(params.projectAreaId);

        ProjectLinkingContext context=
                new ProjectLinkingContext(
                        projectAreaHandle,
                        getService(IRepositoryItemService.class));

        CALMFilterOperation operation=
                CALMFilterOperation.create(getService(IHttpService.class).getHttpClient(true), context);

        // Links are treated as global configuration aware only when both conditions hold: the link
        // type is one of the PLE link types and the project area has OSLC link type mappings.
        boolean linksMayBeGlobalConfigurationAware= false;
        if (WorkItemLinkTypes.ALL_PLE_LINK_TYPES.contains(params.t)) {
            if (getService(IWorkItemServer.class).getWorkItemConfiguration().hasOSLCLinkTypeMappings(projectAreaHandle)) {
                linksMayBeGlobalConfigurationAware= true;
            }
        }

        // Problems found while filtering are collected into status rather than thrown.
        Collection<String> filteredResourceURLs=
                operation.performCalmFilter(
                        linkTypeInformation,
                        params.f,
                        Arrays.asList(params.u),
                        linksMayBeGlobalConfigurationAware,
                        status);

        ResultDTO result= ProxyFactory.createResultDTO(params.flags);

        WebUISerializer serializer= new WebUISerializer(this, itemStore);

        // Only the URLs that survive the filter are returned as items.
        for (String uri : filteredResourceURLs) {
            result.getItems().add(uri);
        }
        result.getReferencedItems().addAll(serializer.buildDTOs());

        PerfMeter.appendResults(perf, result);

        return ProxyFactory.finish(result);
    }

    /**
     * Returns the plan type's own plan modes first, followed by the shared plan modes stored for
     * the plan.
     */
    public ResultDTO getPlanModes(IPlanRestService.PlanModesParams params) throws TeamRepositoryException {
        
        PerfMeter perf= PerfMeter.create(params.flags, fgLogger, "getPlanModes"); //$NON-NLS-1$
                
        IWebServiceGuardService guardService= getService(IWebServiceGuardService.class);
        guardService.validateCall(IPlanRestService.class, params._t);
        
        IPlanningItemStore itemStore= createSessionItemStore(perf);
        ResultDTO result= ProxyFactory.createResultDTO(params.flags);

        IIterationPlanRecordHandle planHandle= RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE,
                params.planId);

        WebUISerializer serializer= new WebUISerializer(this, itemStore);
        
        AbstractPlanResolveHelper resolveHelper= serializer.getContext().getPlanResolver(planHandle);
        IPlanModeDescription[] planModes= resolveHelper.getPlanType().getPlanModes();
        for (IPlanModeDescription planMode: planModes) {
            result.getItems().add(serializer.configuration(planMode, resolveHelper.getProjectArea(),
                    66));
        }
        List<ISharedPlanMode> sharedPlanModes= resolveHelper.fetchSharedPlanModes();
        for (ISharedPlanMode sharedPlanMode: sharedPlanModes) {
            result.getItems().add(serializer.sharedPlanMode(sharedPlanMode, resolveHelper.getProjectArea(),
                    66));
        }
        
        // Referenced items are added only when flag 1 is not set in the request flags.
        if (Flags.isNotSet(params.flags, 1)) {
            result.getReferencedItems().addAll(serializer.buildDTOs());
        }

        ResultDTO finish= ProxyFactory.finish(result);

        PerfMeter.appendResults(perf, finish);
        
        return finish;
    }    
    
    /**
     * Saves the plan named by params.planHandle, optionally replacing all of its plan links with
     * those in the serialized payload, and returns the saved plan.
     */
    public ResultDTO postPlanModel(IPlanRestService.ModifiedPlanParams params) throws TeamRepositoryException {

        PerfMeter perf= PerfMeter.create(params.flags, fgLogger, "postPlanModel"); //$NON-NLS-1$

        IWebServiceGuardService guardService= getService(IWebServiceGuardService.class);
        guardService.validateCall(IPlanRestService.class, params._t);

        ResultDTO result= ProxyFactory.createResultDTO(params.flags);

        IPlanningItemStore itemStore= createSessionItemStore(perf);

        @SuppressWarnings("unchecked")
        IUIItemHandle<IUIItem> handle= (IUIItemHandle<IUIItem>) UIItemHandle.fromHandle(params.planHandle);
        // Only plan record handles are accepted; any other item type fails the request before the
        // plan is resolved.
        if (!handle.getType().equals(ItemType.PlanRecord)) {
            throw new TeamRepositoryException("postPlanModel does not support handle - "+handle.getType());
        }
        
        //Get Plan model
        IIterationPlanRecordHandle planHandle= RestUtils.createItemHandle(
                IIterationPlanRecord.ITEM_TYPE,
                handle.getItemId());

        WebUISerializer serializer= new WebUISerializer(this, itemStore);
        
        AbstractPlanResolveHelper resolveHelper= serializer.getContext().getPlanResolver(planHandle);
        IIterationPlanRecord planItem= resolveHelper.getPlanRecord();

        // Runs before any references are built or saved, so a request based on an outdated copy of
        // the plan fails without side effects.
        checkForStaleData(planItem, handle);

        // Stays null when the request carries no link payload, so the save receives no reference
        // changes.
        PlanReferences planReferences= null;
        if (params.serializedPlanLinks != null) {
            // Every link type the plan already knows gets an entry, even if the payload never
            // mentions it. Types left with an empty list are later set to no references, so the
            // payload is the complete set of plan links, not a delta.
            HashMap<ILinkType, List<IReference>> newReferences= new HashMap<ILinkType, List<IReference>>();
            
            planReferences= resolveHelper.getPlanReferences();
            Collection<ILinkType> linkTypes= planReferences.getLinkTypes();
            
            //init referrences lists by link type
            for (ILinkType linkType : linkTypes)
                newReferences.put(linkType, new ArrayList<IReference>());
            
            //fill the list for existing and new added
            JSONArray modifiedPlanLinks= RestUtils.getArray(params.serializedPlanLinks);
            for (int i = 0; i < modifiedPlanLinks.size(); i++) {
                try {
                    JSONObject entry= (JSONObject) modifiedPlanLinks.get(i);
                    
                    String linkTypeId= RestUtils.getString(entry, "linkTypeId");
                    String linkURI= RestUtils.getString(entry, "uri");
                    String comment= RestUtils.getString(entry, "comment");
                    
                    // All three fields are required; a missing comment rejects the whole request
                    // just like a missing type or URI.
                    if (linkTypeId != null && linkURI != null && comment != null) {
                     ILinkType linkType= ILinkTypeRegistry.INSTANCE.getLinkType(linkTypeId);
                        if(linkType == null)
                            throw new TeamRepositoryException(NLS.bind(
                                    "Invalid link type: {0}",linkTypeId));

                        // A link type that exists in the registry but is not one of this plan's
                        // link types has no list here and is rejected.
                        List<IReference> refs= newReferences.get(linkType);
                        if (refs == null)
                            throw new TeamRepositoryException(NLS.bind(
                                    "Invalid link type: {0}",linkType));
                        
                        // Bad URI syntax surfaces as URISyntaxException and is rethrown below as a
                        // TeamRepositoryException, so callers see one exception type.
                        refs.add(IReferenceFactory.INSTANCE.createReferenceFromURI(new URI(linkURI), comment));
                    } else {
                        throw new TeamRepositoryException("Invalid reference parameters for postPlanModel");
                    } 
                } catch (URISyntaxException e) {
                    throw new TeamRepositoryException("Invalid reference uri for postPlanModel", e);
                }
            }

            // Replaces the references for each link type, including the ones emptied because the
            // payload left them out.
            for (Map.Entry<ILinkType, List<IReference>> entry : newReferences.entrySet()) {
                planReferences.setReferences(entry.getKey(), entry.getValue());
            }
        }
        
        // The save works on a working copy of the resolved record, not the record itself.
        IIterationPlanRecord planItem2= (IIterationPlanRecord) planItem.getWorkingCopy();

        IIterationPlanRecord newPlan= save(
                planItem2.getOwner(),
                planItem2,
                planReferences,
                params.ignoreBackLinkProblems,
                params.globalConfiguration,
                itemStore,
                new IWikiPage[0]).getIterationPlanRecord();

        // The returned item is the record produced by the save, not the working copy that was sent
        // to it.
        result.getItems().add(serializer.item(newPlan, 2));

        // As in getPlanModes, referenced items are added only when flag 1 is not set.
        if (Flags.isNotSet(params.flags, 1)) {
            result.getReferencedItems().addAll(serializer.buildDTOs());
        }

        ResultDTO finish= ProxyFactory.finish(result);

        PerfMeter.appendResults(perf, finish);

        return finish;
    }    

    private IPlanningCommon getPlanningCommon() {
        return getIterationPlanService(); 
    }   

}
