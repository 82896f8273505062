package com.ibm.team.apt.internal.service.rest;
import com.ibm.team.apt.api.common.internal.Flags;
import com.ibm.team.apt.common.IIterationPlanRecord;
import com.ibm.team.apt.common.IIterationPlanRecordHandle;
import com.ibm.team.apt.common.resource.IResourcePlanningService;
import com.ibm.team.apt.common.resource.IWorkResourceDetails;
import com.ibm.team.apt.common.resource.IWorkResourceDetailsHandle;
import com.ibm.team.apt.internal.common.rcp.IPlanningItemStore;
import com.ibm.team.apt.internal.common.resource.dto.DTO_ContributorInfo;
import com.ibm.team.apt.internal.common.rest.items.dto.ResultDTO;
import com.ibm.team.apt.internal.common.rest.resource.dto.OperationReportDTO;
import com.ibm.team.apt.internal.service.AbstractPlanService;
import com.ibm.team.apt.internal.service.rest.helper.AllocationDTOParser;
import com.ibm.team.apt.internal.service.rest.serialize.WebUISerializationContext;
import com.ibm.team.apt.internal.service.rest.serialize.WebUISerializer;
import com.ibm.team.apt.internal.service.rest.serialize.items.TeamAreaPathSerializable;
import com.ibm.team.apt.internal.service.rest.serialize.workitem.WorkItemSerializable;
import com.ibm.team.apt.internal.service.tools.AbstractPlanResolveHelper;
import com.ibm.team.apt.internal.service.tools.AllocationResolver;
import com.ibm.team.apt.internal.service.utils.ReferenceUtils;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.rtc.internal.common.service.IWebServiceGuardService;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IStateTransition;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.workflow.ICombinedWorkflowInfos;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IWorkItemServer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlanRestService extends AbstractPlanService implements IPlanRestService {

	private static final Log fgLogger = LogFactory.getLog(PlanRestService.class);
	
	/**
	 * Returns resource details, allocations, absences and, unless flag 0 is set, contributors for
	 * the plan in params.planId. All are serialized at depth 2.
	 */
	public ResultDTO getResourceAllocations(ResourceAllocationParameter params) throws TeamRepositoryException {
    	PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "getResourceAllocations");
    	IWebServiceGuardService guard = getService(IWebServiceGuardService.class);
    	
    	guard.validateCall(IPlanRestService.class, params._t);
		IPlanningItemStore itemStore = createSessionItemStore(perf); 
		WebUISerializer serializer = new WebUISerializer(this, itemStore);
		
		IIterationPlanRecordHandle planHandle= (IIterationPlanRecordHandle)RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, params.planId);
		AbstractPlanResolveHelper resolveHelper= serializer.getContext().getPlanResolver(planHandle);
		AllocationResolver allocationResolver= new AllocationResolver(resolveHelper);
		
		ResultDTO result= ProxyFactory.createResultDTO(params.flags);
		result.getItems().addAll(serializer.allocations(allocationResolver.fetchResourceDetails(), 2));
		result.getItems().addAll(serializer.allocations(allocationResolver.fetchAllocations(), 2));
		result.getItems().addAll(serializer.items(allocationResolver.fetchAbsences(), 2));
		// Contributors are serialized only when flag 0 is not set in params.flags.
		if (!Flags.isSet(params.flags, 0)) {
			result.getItems().addAll(serializer.items(allocationResolver.getContributors(), 2));
		}
		// Referenced DTOs are built after all items have been serialized, so every referenced item
		// is included.
		result.getReferencedItems().addAll(serializer.buildDTOs());

		ResultDTO finish= ProxyFactory.finish(result);
		PerfMeter.appendResults(perf, finish);
		return finish;
	}

	public ResultDTO postResourceAllocations(final PostResourceAllocationParams args)
    		throws TeamRepositoryException {
    	PerfMeter perf = PerfMeter.create(args.flags, fgLogger, "postResourceAllocations");
    	
    	IWebServiceGuardService guard = getService(IWebServiceGuardService.class);
    	
    	guard.validateCall(IPlanRestService.class, args._t);
    	
		final IPlanningItemStore itemStore = createSessionItemStore(perf);
		// Checks the plan id before saving, because saveAllocations builds the plan handle from
		// it.
		RestUtils.checkParameter(args.planId);
		ResultDTO result = saveAllocations(args, itemStore);
		ResultDTO finish= ProxyFactory.finish(result);
		PerfMeter.appendResults(perf, finish);
		return finish;
	}

	public ResultDTO postGetWorkflows(WorkflowsParams params) throws TeamRepositoryException {
    	PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "postGetWorkflows");
		IPlanningItemStore itemStore = createSessionItemStore(perf); 
		WebUISerializer serializer = new WebUISerializer(this, itemStore);
		ResultDTO result= ProxyFactory.createResultDTO(params.flags);

		IProjectAreaHandle projectAreaHandle= RestUtils.getProjectArea(params.projectAreaId);
		ICombinedWorkflowInfos combined= getService(IWorkItemServer.class).findCombinedWorkflowInfos(projectAreaHandle, null);
		
		for (IWorkflowInfo workflowInfo : combined.getWorkflowInfos()) {
			result.getItems().add(serializer.workflowInfo(workflowInfo, projectAreaHandle, 2));
		}
		result.getReferencedItems().addAll(serializer.buildDTOs());

		ResultDTO finish= ProxyFactory.finish(result);
		PerfMeter.appendResults(perf, finish);
		return finish;
	}

	public ResultDTO postGetTimelines(TimelinesParams params) throws TeamRepositoryException {
    	PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "postGetTimelines");
		IPlanningItemStore itemStore = createSessionItemStore(perf); 
		WebUISerializer serializer = new WebUISerializer(this, itemStore);
		ResultDTO result= ProxyFactory.createResultDTO(params.flags);

		IProjectAreaHandle projectAreaHandle= RestUtils.getProjectArea(params.projectAreaId);
		result.getItems().add(serializer.timelines(projectAreaHandle, 2));
		result.getReferencedItems().addAll(serializer.buildDTOs());

		ResultDTO finish= ProxyFactory.finish(result);
		PerfMeter.appendResults(perf, finish);
		return finish;
	}

	public ResultDTO getTeamAreaPath(TeamAreaPathParams params) throws TeamRepositoryException {
    	PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "getTeamAreaPath");
    	IWebServiceGuardService guard = getService(IWebServiceGuardService.class);
    	
    	guard.validateCall(IPlanRestService.class, params._t);
    	
    	// A null team area id is rejected before any store or serializer is created.
    	if (params.teamAreaId == null) {
    		throw new IllegalArgumentException();
    	}
    	
		IPlanningItemStore itemStore = createSessionItemStore(perf); 
		WebUISerializer serializer = new WebUISerializer(this, itemStore);

		ResultDTO result= ProxyFactory.createResultDTO(params.flags);
		ITeamAreaHandle teamAreaHandle= (ITeamAreaHandle)RestUtils.createItemHandle(ITeamArea.ITEM_TYPE, params.teamAreaId);
		try {
			// The fetched item is cast to ITeamArea. An id of another item type surfaces as
			// IllegalArgumentException rather than ClassCastException.
			ITeamArea teamArea = (ITeamArea) serializer.getContext().fetchItem(teamAreaHandle, TeamAreaPathSerializable.PROFILE);
			result.getItems().add(serializer.teamAreaPath(teamArea, 2));	
		} catch (ClassCastException e) {
			throw new IllegalArgumentException();
		}
		result.getReferencedItems().addAll(serializer.buildDTOs());
		ResultDTO finish= ProxyFactory.finish(result);
		PerfMeter.appendResults(perf, finish);
		return finish;
	}

	public ResultDTO postGetStateTransition(StateTransitionParams params) throws TeamRepositoryException {
    	PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "postGetStateTransition");
		// Only the single groups 1, 2 and 4 are accepted. Any other value, including a combined
		// mask, is rejected before any store is created.
		if (params.targetStateGroup != 1 && params.targetStateGroup != 4 && params.targetStateGroup != 2) {
			throw new IllegalArgumentException();
		}
		
		// Bit 4 is widened to 4|2. Both the current state group and the target state groups are
		// tested as subsets of this mask, so with 4 both kinds pass.
		if (params.targetStateGroup == 4) {
			// when the end group is requested, the work group is accepted as well
			params.targetStateGroup |= 2;
		}
    	
		IPlanningItemStore itemStore = createSessionItemStore(perf); 
		WebUISerializer serializer = new WebUISerializer(this, itemStore);

		ResultDTO result= ProxyFactory.createResultDTO(params.flags);
		List<IItem> workItems= serializer.getContext().fetchItems(RestUtils.createItemHandles(params.handles), WorkItemSerializable.PROFILE);
		
		for (IItem item : workItems) {
			IWorkItem wi= (IWorkItem)item;
			// Entries in the fetched list may be null and are skipped, presumably for handles that
			// could not be fetched.
			if (wi != null) {
				IWorkflowInfo workflowInfo= getService(IWorkItemServer.class).findWorkflowInfo(wi, null);
				int stateGroup= workflowInfo.getStateGroup(wi.getState2());
				// The work item qualifies only when its current state group is fully contained in
				// the requested mask.
				if ((params.targetStateGroup & stateGroup) == stateGroup) {
					List<IStateTransition> allStateTransitions= new ArrayList<IStateTransition>(wi.getStateTransitions().getAll());
					
					for (Iterator<IStateTransition> iter = allStateTransitions.iterator(); iter.hasNext();) {
						IStateTransition stateTransition = iter.next();
						Identifier<IState> targetStateId= stateTransition.getTargetStateId();
						int targetStateGroup= workflowInfo.getStateGroup(targetStateId);
						// Drops transitions whose target state group lies outside the mask. The
						// list is a copy, so removing entries does not touch the work item's own
						// transitions.
						if ((params.targetStateGroup & targetStateGroup) != targetStateGroup) {
							iter.remove();
						}
					}
					// Sorted by transition date ascending, so index 0 below is the earliest
					// remaining transition. Only that one is returned per work item.
					Collections.sort(allStateTransitions, new Comparator<IStateTransition>() {
							public int compare(IStateTransition o1, IStateTransition o2) {
								return Long.compare(o1.getTransitionDate().getTime(), o2.getTransitionDate().getTime());
							}
						});
					if (!allStateTransitions.isEmpty()) {
						result.getItems().add(serializer.stateTransition(allStateTransitions.get(0), wi.getId(), 2));
					}
				}		
			}
		}
		
		result.getReferencedItems().addAll(serializer.buildDTOs());
		ResultDTO finish= ProxyFactory.finish(result);
		PerfMeter.appendResults(perf, finish);
		return finish;
	}

	public ResultDTO postGetContributesToRelease(ContributesToReleaseParams params) throws TeamRepositoryException {
    	PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "postGetContributesToRelease");
		WebUISerializer serializer = new WebUISerializer(this, createSessionItemStore(perf));
		WebUISerializationContext serializerContext= serializer.getContext();
		ResultDTO result= ProxyFactory.createResultDTO(params.flags);
		
		List<IItem> workItems= serializerContext.fetchItems(RestUtils.createItemHandles(params.handles), WorkItemSerializable.PROFILE);
	
		ILinkServiceLibrary service = (ILinkServiceLibrary) getService(ILinkService.class).getServiceLibrary(
				ILinkServiceLibrary.class);
		IReferenceFactory factory = IReferenceFactory.INSTANCE;
		
		// create working references in buffers
		List<IReference> references= new ArrayList<IReference>(workItems.size());
		for (IItem workItem : workItems) {
			IItemReference reference = factory.createReferenceToItem(workItem);
			references.add(reference);
		}

		// follow the tracks links and keep the earliest ending planned-for iteration per source work item
		String[] linkTypeIds= new String[] { "com.ibm.team.workitem.linktype.trackedworkitem" };
		Map<String, IIteration> earliestPlannedForByItemId= new HashMap<String, IIteration>();
		do {
			// Link lookups go out in chunks of at most 2048 source references. The loop runs at
			// least once, even for an empty list, and ends only when every reference has been
			// consumed.
			int len= Math.min(references.size(), 2*1024); // at most 2k references per query
			List<IReference> chunk= references.subList(0, len);
			
			ILinkQueryPage page= service.findLinksBySource(linkTypeIds, chunk.toArray(new IReference[chunk.size()]));
			
			// we don't need the reference anymore, so clear it
			chunk.clear();

			// inspect the links found for this chunk
			for (Iterator<ILink> iter = page.getAllLinksFromHereOn().iterator(); iter.hasNext();) {
				ILink link = iter.next();
				IWorkItemHandle targetWorkItemHandle= ReferenceUtils.resolveReferenceToWorkItemHandle(link.getTargetRef(), serializerContext);
				
				// a reference may not resolve to a handle, so it can't be loaded and is skipped
				if (targetWorkItemHandle != null) {
					IWorkItem targetWorkItem= (IWorkItem)serializerContext.fetchItem(targetWorkItemHandle);
					IIterationHandle plannedForHandle = targetWorkItem.getTarget();
					if (plannedForHandle != null) {
						IWorkItemHandle sourceWorkItemHandle = ReferenceUtils.resolveReferenceToWorkItemHandle(link.getSourceRef(), serializerContext);
						
						// a reference may not resolve to a handle, so it can't be loaded and is skipped
						if (sourceWorkItemHandle != null) {
							IIteration targetPlannedFor= (IIteration)serializerContext.fetchItem(plannedForHandle);
							// The map is keyed by the source work item's UUID string, which must
							// match the key used in the lookup loop below.
							String sourceWorkItemUuid= sourceWorkItemHandle.getItemId().getUuidValue();
							IIteration earliestPlannedFor= earliestPlannedForByItemId.get(sourceWorkItemUuid);
							// Keeps the iteration that ends first across all tracked work items of
							// one source. For example, targets ending on the 10th and the 5th
							// leave the one ending on the 5th.
							if (shouldUseTargetPlannedFor(earliestPlannedFor, targetPlannedFor)) {
								// no previous entry or this one ends earlier, so use it
								earliestPlannedForByItemId.put(sourceWorkItemUuid, targetPlannedFor);
							}
						}
					}
				}
			}
		} while (!references.isEmpty());
		
		// iterate over all workitems to find if there is something on the map for them
		for (IItem item : workItems) {
			IWorkItem workItem= (IWorkItem)item;
			// Every fetched, non-null work item gets an entry. The iteration passed is null when
			// no tracked work item had a planned-for iteration.
			if (workItem != null) {
				IIteration earliestPlannedFor= earliestPlannedForByItemId.get(workItem.getItemId().getUuidValue());
				result.getItems().add(serializer.contributesToRelease(earliestPlannedFor, workItem.getId(), 2));
			}
		}
		
		result.getReferencedItems().addAll(serializer.buildDTOs());
		ResultDTO finish= ProxyFactory.finish(result);
		PerfMeter.appendResults(perf, finish);
		return finish;
	}
	
	/**
	 * Returns true when the candidate should replace the current earliest iteration. Any entry
	 * beats no entry, and a dated iteration beats an undated one. Ties and an undated candidate
	 * keep the current entry. Iterations without an end date therefore sort after dated ones.
	 */
	private boolean shouldUseTargetPlannedFor(IIteration earliestPlannedFor, IIteration targetPlannedFor) {
		if (earliestPlannedFor == null) {
			return true;
		}
		Date earliestPlannedForEndDate = earliestPlannedFor.getEndDate();
		Date targetPlannedForEndDate = targetPlannedFor.getEndDate();
		if (earliestPlannedForEndDate == null ){
			if (targetPlannedForEndDate == null) {
				return false;
			}
			else {
				return true;
			}
		}
		else {
			if (targetPlannedForEndDate == null) {
				return false;
			}
			else {
				// Strictly after, so on equal end dates the first iteration found wins.
				return earliestPlannedForEndDate.after(targetPlannedForEndDate);
			}
		}
	}
	

	
	private ResultDTO saveAllocations(final PostResourceAllocationParams args, final IPlanningItemStore itemStore) throws TeamRepositoryException {
		final PlanRestService service = this;
		// Deletes, contributor removals, membership changes and allocation saves all run in one
		// transaction. A severity-4 report thrown below leaves none of them committed by this
		// call.
		return runInTransaction(false, new ITransactionRunnable<ResultDTO>() {
			public ResultDTO run() throws TeamRepositoryException {
				List<IWorkResourceDetails> savedAllocationsList = new ArrayList<IWorkResourceDetails>();
				ResultDTO result= ProxyFactory.createResultDTO(args.flags);
				
				WebUISerializer serializer = new WebUISerializer(service, itemStore);
				AbstractPlanResolveHelper resolveHelper= serializer.getContext().getPlanResolver((IIterationPlanRecordHandle)RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, args.planId));
				IProcessArea planOwner= resolveHelper.getProcessArea();
				AllocationResolver allocationResolver= new AllocationResolver(resolveHelper);
				
				IResourcePlanningService resourcePlanningService= (IResourcePlanningService)getService(IResourcePlanningService.class);
				Map<String, DTO_ContributorInfo> contribInfoMap= new HashMap<String, DTO_ContributorInfo>();
	
				// remove allocations
				deleteAllocations(args.deletedAssignmentsIds, resourcePlanningService, itemStore);

				Map<String, List<AllocationDTOParser>> parsedAllocationsMap = groupAllocationByContributor(args.assignments);

				// planOwner is reassigned because removing contributors yields an updated process
				// area. Later membership checks must use that returned value.
				planOwner = removeContributors(args.deletedContributorsIds, planOwner, parsedAllocationsMap, allocationResolver,itemStore);

				// Process remaining assignments
				// As we are adding contributors to the pa in the allocation process,
				// so process one contributor at a time
				for (String contributorId : parsedAllocationsMap.keySet()) {
					// the contributor is only added as a member when one of
					// the allocations is owned by the plan's process area
					boolean memberCheck = false; 
					List<AllocationDTOParser> allocations = parsedAllocationsMap.get(contributorId);
					for (AllocationDTOParser allocation : allocations) {
						// Compares each allocation owner with the UUID string of the plan's
						// process area.
						if (allocation.getOwner().equals(planOwner.getItemId().getUuidValue().toString())) {
							memberCheck = true;
						}
					}
					IContributorHandle currentContributor = getContributorHandle(contributorId);
					// The contributor is added only when not already a member and at least one
					// allocation belongs to the plan owner. Only newly added contributors are
					// returned in the result.
					if (!planOwner.hasMember(currentContributor) && memberCheck) {
						planOwner = modifyProcessArea(planOwner, currentContributor, true, itemStore);
						result.getItems().add(serializer.item(currentContributor, 2));
					}
					DTO_ContributorInfo contributorInfo= getContributorInfo2(contributorId, contribInfoMap); 
					AllocationSaveHandler ash= new AllocationSaveHandler(resourcePlanningService);
					OperationReportDTO resultDTO = ash.saveWorkAssignments(parsedAllocationsMap.get(contributorId), contributorInfo);
					if(null != resultDTO) {
						// Severity 4 aborts the whole save and reports the first message of the
						// operation report. The stack trace is emptied, so the exception carries
						// only that message.
						if(4 == resultDTO.getSeverity()) {
							TeamRepositoryException tre = new TeamRepositoryException(resultDTO.getMessages().get(0));
							StackTraceElement[] trace = new StackTraceElement[0];
							tre.setStackTrace(trace);
							throw tre;
						}
					}
					IWorkResourceDetails savedAllocations[] = ash.getSavedAllocations();
					// Collects saved allocations from every contributor. A null or empty array
					// contributes nothing.
					if(null != savedAllocations && 0 < savedAllocations.length) {
						for(int i=0; i<savedAllocations.length; i+=1) {
							savedAllocationsList.add(savedAllocations[i]);
						}
					}
				}
				result.getItems().addAll(serializer.allocations(savedAllocationsList, 2));
				result.getReferencedItems().addAll(serializer.buildDTOs());
				return result;
			}
		});
	}

	private void deleteAllocations(String[] deletedAssignmentsIds, IResourcePlanningService resourcePlanningService, IPlanningItemStore itemStore) throws TeamRepositoryException {
		// A null or empty id list means there is nothing to delete, and the planning service is
		// not called.
		if (deletedAssignmentsIds==null || deletedAssignmentsIds.length==0) {
			return;
		}
		
		IWorkResourceDetailsHandle[] removedAllocations= getRemovedAllocationHandles(deletedAssignmentsIds, itemStore);
		resourcePlanningService.deleteWorkDetails(removedAllocations);
	}

}
