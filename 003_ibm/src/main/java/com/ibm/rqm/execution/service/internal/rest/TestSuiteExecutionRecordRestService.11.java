package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rational.test.lm.common.IReservationRestService;
import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rational.test.lm.common.model.ReservationHandle;
import com.ibm.rational.test.lm.common.rest.dto.ReservationSummaryDTO;
import com.ibm.rational.test.lm.service.IReservationService;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.rest.UuidParameter;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.execution.common.IExecutionRecordHandle;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionTaskResultHandle;
import com.ibm.rqm.execution.common.ITestExecutionSuiteElement;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.IToolAdapter;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.IToolAdapterRegistrationService;
import com.ibm.rqm.execution.common.service.rest.IAdapterRequestRestService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultGroupRestService;
import com.ibm.rqm.execution.common.service.rest.ITestSuiteExecutionRecordRestService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionDTO;
import com.ibm.rqm.execution.service.AdapterNotFoundException;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.model.DefaultModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TestSuiteExecutionRecordRestService extends ExecutionArtifactRestCommon implements ITestSuiteExecutionRecordRestService, ExecutionConstants
{

	/**
	 * Per-key adapter information, with a default entry kept apart from the UUID-keyed map.
	 */
	final class AdapterConfigurationMap
	{
		Map<UUID, OwnerAdapterMap>	confMap			= new HashMap<UUID, OwnerAdapterMap>();
		OwnerAdapterMap				defaultAdapterInfo	= null;

	}

	final class OwnerAdapterMap
	{
		Map<UUID, AdapterInformation>	ownerMap	= new HashMap<UUID, AdapterInformation>();
	}

	/**
	 * Adapters for one owner together with a position in that array, starting at zero.
	 */
	final class AdapterInformation
	{
		IToolAdapter[]	adapters;
		Integer			index	= 0;
	}
	
	/**
	 * Reserves the machine of each element's adapter for the element's owner and returns all
	 * reservation ids made. Returns null for a null or empty list; elements with no adapter id or
	 * no machine are skipped.
	 */
	private UUID[] makeReservations(IRepositoryItemService rSvc, IProjectAreaHandle projectArea, List<ITestExecutionSuiteElement> elements, Integer resWindowMin, boolean executeOnlyReserved, UUID reservedByArtifactId)
			throws TeamRepositoryException
	{
		if(elements == null || elements.size() == 0)
			return null;
		
		IToolAdapterRegistrationService adapterSvc = (IToolAdapterRegistrationService) getService(IToolAdapterRegistrationService.class);
		IReservationRestService reserSvc = (IReservationRestService) getService(IReservationRestService.class);
		IOptionRestService optRestSvc = (IOptionRestService) getService(IOptionRestService.class);
		
		boolean doReserveByArtifactCheck = this.getProjectPreferenceValue(optRestSvc, projectArea.getItemId(), "EXECUTION_SYSTEM_CONSTRAINTS", "doReserveByArtifactCheck");
		final List<UUID> reservationList = new ArrayList<UUID>();
		
		for(ITestExecutionSuiteElement element : elements)
		{
			int adapterId = element.getAdapterId();
			// Adapter ids of zero or less mean no adapter is set, so nothing is reserved for that
			// element.
			if(adapterId <= 0)
				continue;
			
			IToolAdapter adapter = adapterSvc.findToolAdapterById(adapterId, projectArea);
			
			LabResourceHandle machine = adapter.getMachine();
			
			if(machine == null)
				continue;			

			IContributorHandle owner = element.getOwner();
			// A missing or null-contributor owner falls back to the authenticated user.
			if(owner == null || owner.getItemId().getUuidValue().equals(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID.getUuidValue()))
				owner = getAuthenticatedContributor();

			final UUID reservations[] = ExecutionRestServiceUtil.reserveMachineForUser(rSvc, reserSvc, machine, (UUID)owner.getItemId(), executeOnlyReserved, resWindowMin, log, doReserveByArtifactCheck, reservedByArtifactId, true);

			// New reservations are stored on the element as well as returned.
			if (reservations.length != 0)
			{
				ExecutionRestServiceUtil.setReservationsInTestExecutionSuiteElement(element, reservations);
				for (UUID uuid : reservations)
				{
					reservationList.add(uuid);
				}
			}
			else if (doReserveByArtifactCheck)
			{
				// With no window given, 30 minutes is used to look up an existing reservation by
				// this user.
				final int duration = (resWindowMin!=null) ? resWindowMin : 30;
				final ReservationSummaryDTO reservation = ExecutionRestServiceUtil.getMachineReservedByUSer(reserSvc, machine.getItemId(), duration, (UUID)owner.getItemId(), doReserveByArtifactCheck, reservedByArtifactId);
				// An existing reservation found for the user is tagged with the reserving artifact
				// id instead of making a new one.
				if (reservation != null)
				{
					IReservationService reservationSvc = (IReservationService) getService(IReservationService.class);
					ExecutionRestServiceUtil.updateReservationWithArtifactId(reservation, reservedByArtifactId, rSvc, reservationSvc, log);		
				}
			}
			else if (executeOnlyReserved)
			{
				// When only reserved machines may run and none could be reserved, the adapter is
				// reported as not available.
				throw new AdapterNotFoundException(Messages.getClientString("TestSuiteExecutionRecordRestService.17", 																					//$NON-NLS-1$
						new Object[] {Integer.valueOf(adapterId), adapter.getName()}));

			}
		}
		
		return (UUID[]) reservationList.toArray(new UUID[reservationList.size()]);
	}
	
	/**
	 * 
	 * @param tser The test suite execution record the step belongs to.
	 * @param executionGroup
	 * @param elementIndex the index of the step to be executed when the execution is sequential
	 */
	public IExecutionResultGroup executeSuiteStep(ITestSuiteExecutionRecord tser, IExecutionResultGroup executionGroup, int elementIndex, IProjectAreaHandle projectArea, boolean isTriggeredBySchedule, UUID executionTaskId, IContributorHandle owner)
			throws TeamRepositoryException
	{
		// Changes are made on a working copy of the group; the stored group is updated through
		// postExecutionResultGroup.
		executionGroup = (IExecutionResultGroup)executionGroup.getWorkingCopy();

		List<ITestExecutionSuiteElement> elements = executionGroup.getElements();
		IExecutionResultGroupRestService ergSvc = (IExecutionResultGroupRestService) getService(IExecutionResultGroupRestService.class);
		IExecutionResultGroupRestService.ParamsPostExecResultGroup param;
		boolean isSequentialExecution = executionGroup.isSequentialExecution();		

		//Add all the requests to the execution group if the step execution is not sequential.
		//If the execution is sequential then the request is created for the current element only.
		param = new IExecutionResultGroupRestService.ParamsPostExecResultGroup();
		// The group already exists, so the post updates it instead of creating a new result.
		param.newExecutionResult = false;
		param.itemId = executionGroup.getItemId();
		IRepositoryItemService rSvc = this.getItemService(); 

		IProcessAreaHandle processAreaHandle = executionGroup.getProcessArea();
		IProjectAreaHandle projectAreaHandle = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(processAreaHandle);
		param.projectArea = (UUID)projectAreaHandle.getItemId().getUuidValue();

		if(ProcessUtil.isTeamArea(rSvc, processAreaHandle.getItemId()))
		{				
			param.teamArea = (UUID)processAreaHandle.getItemId().getUuidValue();
		}	
		//Requests and reservation ids are collected here and then attached to the same execution group

		ArrayList<UUID> requests = new ArrayList<UUID>();
		ArrayList<Integer> requestIndex = new ArrayList<Integer>();

		ArrayList<UUID> reservations = new ArrayList<UUID>();
		ArrayList<Integer> reservationIndex = new ArrayList<Integer>();

		IIntegrationService integSvc = (IIntegrationService)getService(IIntegrationService.class);
		ILinkService linkService = (ILinkService)getService(ILinkService.class);
		IInternalOslcService internalOslcSvc = (IInternalOslcService)getService(IInternalOslcService.class);
		IBuildRecordHandle buildRecordH = ExecutionBuildInfoUtil.resolveLocalBuildRec(this.getPublicRepositoryURL(), executionGroup, executionGroup, linkService, integSvc, internalOslcSvc, rSvc);		
		
		IOptionRestService optRestSvc = (IOptionRestService) getService(IOptionRestService.class);
		boolean doReserveByArtifactCheck = this.getProjectPreferenceValue(optRestSvc, projectArea.getItemId(), "EXECUTION_SYSTEM_CONSTRAINTS", "doReserveByArtifactCheck");

		//Create all the requests now.
		//Add them to the result group

		if (true == isSequentialExecution) {
			
			//Find the element that has the index 
			//The elements may be present in the location in the list that coincides with the index but if this isn't so - go through the whole list
			int previousIndex = elementIndex-1;
	
			ITestExecutionSuiteElement currentElement = elements.get(elementIndex);
			ITestExecutionSuiteElement previousElement = null;
	
			int index = currentElement.getIndex();
			if (previousIndex >= 0)
			{
				previousElement = elements.get(previousIndex);
			}
	
			boolean foundCurrentElement = (index == elementIndex)? true : false;
			// The previous element is checked only when elementIndex is above zero; otherwise the
			// short-circuit skips previousElement, which stays null and leaves the first step with
			// no previous request.
			boolean foundPreviousElement = ((previousIndex <0) || (previousElement.getIndex() == previousIndex))?true:false;
	
	
			// When the list position does not match the element's own index, the whole list is
			// scanned for both the current and the previous index; the scan stops as soon as both
			// are found.
			if (false == foundCurrentElement || false == foundPreviousElement) {
				Iterator<ITestExecutionSuiteElement> iterator = elements.iterator();
				while (iterator.hasNext()) {
					ITestExecutionSuiteElement element = iterator.next();		
					index = element.getIndex();
	
					if (false == foundCurrentElement) //if not found current element, check index
					{ 
						if (index == elementIndex) 
						{
							currentElement = element;
							foundCurrentElement = true;
						}
					}
					if (false == foundPreviousElement) //if not found previous element, check index
					{
						if (index == previousIndex) 
						{
							previousElement = element;
							foundPreviousElement = true;
	
						}
					}
	
					if(true == foundCurrentElement && true == foundPreviousElement) break;
				}
			}
			
			IExecutionRequest previousRequest = null;

			//Read the request of the previous element from the repository
			if (null != previousElement) {
				previousRequest = (IExecutionRequest)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(previousElement.getRequest(), null);
			}

			try
			{
				// Reservations are read before createRequest so that only reservations added by
				// createRequest are collected below; ones already on the element are not attached
				// to the group again.
				boolean hadPreviousReservation = ExecutionRestServiceUtil.getTestExecutionSuiteElementReservations((currentElement)).hasNext();

				IExecutionRequest request = createRequest(currentElement, tser, executionGroup, projectArea, previousRequest, buildRecordH, null, isTriggeredBySchedule, executionTaskId, doReserveByArtifactCheck, owner);
				if(request != null)
				{
					requests.add((UUID)request.getItemId());
					requestIndex.add((int)Integer.valueOf(currentElement.getIndex()));

					if (false == hadPreviousReservation) {
						Iterator<ReservationHandle> iterator = ExecutionRestServiceUtil.getTestExecutionSuiteElementReservations(currentElement);
						int ix = currentElement.getIndex();
						while (iterator.hasNext()) 
						{
							reservations.add((UUID)iterator.next().getItemId());
							reservationIndex.add((int)Integer.valueOf(ix));
						}
					}//hadPreviousReservation
				}
			}
			catch(final AdapterNotFoundException anf)
			{
				//The current element is turned into an error result since the execution can't be handled by an adapter
				failStepExecution(executionGroup, rSvc, processAreaHandle, projectAreaHandle, currentElement, param, anf.getMessage());

				// On an adapter failure the step still gets a request, which is posted with the
				// error result set up by failStepExecution and then marked complete, so the
				// sequence can continue past this step.
				IExecutionRequest request = createRequestForErrorStep(currentElement, tser, executionGroup, projectArea, previousRequest, buildRecordH, owner);
				requests.add((UUID)request.getItemId());
				requestIndex.add((int)Integer.valueOf(currentElement.getIndex()));

				//now call repository update
				param.addExecutionRequests = (UUID[]) requests.toArray(new UUID[requests.size()]);
				param.addRequestIndex      = (Integer[]) requestIndex.toArray(new Integer[requestIndex.size()]);

				// This early post carries the error result and the request but no reservations,
				// because reservations are attached only on the normal path.
				executionGroup= ergSvc.postExecutionResultGroup(param);

				//complete the request
				helperCompleteRequest(projectArea, request);

				//return the updated execution group
				return executionGroup;
			}


		} else {


			// One adapter map is shared by every createRequest call in this loop and cleared once
			// all requests are made.
			Map<String, AdapterConfigurationMap> adapterMap = new HashMap<String, AdapterConfigurationMap>();

            List<IExecutionRequest> requestList = new ArrayList<IExecutionRequest>();
            try
            {
                for(ITestExecutionSuiteElement element : elements)
    			{
    				// As in the sequential branch, reservations that existed before createRequest
    				// are excluded from the ones attached to the group.
    				boolean hadPreviousReservation = ExecutionRestServiceUtil.getTestExecutionSuiteElementReservations(element).hasNext();

                    IExecutionRequest request = createRequest(element, tser, executionGroup, projectArea, null, buildRecordH, adapterMap, isTriggeredBySchedule, executionTaskId, doReserveByArtifactCheck, owner);
                    requestList.add(request);
                    requests.add((UUID)request.getItemId());
                    requestIndex.add((int)Integer.valueOf(element.getIndex()));

    				if (false == hadPreviousReservation) {
    					Iterator<ReservationHandle> iterator = ExecutionRestServiceUtil.getTestExecutionSuiteElementReservations(element);
    					int ix = element.getIndex();
    					while (iterator.hasNext()) 
    					{
    						reservations.add((UUID)iterator.next().getItemId());
    						reservationIndex.add((int)Integer.valueOf(ix));
    					}
    				}//hadPreviousReservation
    			}

                adapterMap.clear();
            }
            catch(AdapterNotFoundException anf)
            {
                //Delete the requests created so far and the execution group

                for(IExecutionRequest request : requestList)
                     rSvc.deleteItemInTxn(request);

                // If any element has no usable adapter, the requests already made and the
                // execution group itself are deleted before the exception is rethrown, so no
                // partial group is left.
                rSvc.deleteItemInTxn(executionGroup);
                throw anf;
            }
		}

		//now call repository update

		param.addExecutionRequests = (UUID[]) requests.toArray(new UUID[requests.size()]);
		param.addRequestIndex      = (Integer[]) requestIndex.toArray(new Integer[requestIndex.size()]);

		param.addReservations      = (UUID[]) reservations.toArray(new UUID[reservations.size()]);
		param.addReservationIndex  = (Integer[]) reservationIndex.toArray(new Integer[reservationIndex.size()]);

		return ergSvc.postExecutionResultGroup(param);		
	}//method


	/**
	 * Creates an error execution result for the given step and adds it to the result group parameters.
	 * @param executionGroup
	 * @param rSvc
	 * @param processArea
	 * @param projectArea
	 * @param currentElement
	 * @param param
	 * @throws TeamRepositoryException
	 */
	private final void failStepExecution(IExecutionResultGroup executionGroup, IRepositoryItemService rSvc, IProcessAreaHandle processArea, IProjectAreaHandle projectArea, ITestExecutionSuiteElement currentElement, IExecutionResultGroupRestService.ParamsPostExecResultGroup param, String notesMessage)
			throws TeamRepositoryException
	{
		IExecutionRecordHandle eRecordmHandle = currentElement.getExecutionRecord();
		// The element's execution record is read so its id and name can be used for the error
		// result.
		ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord)rSvc.fetchItem(eRecordmHandle, null);
		ITestcaseExecutionRecordRestService.ParametersPostExecute executeParam = new ITestcaseExecutionRecordRestService.ParametersPostExecute();

		executeParam.projectArea = (UUID)projectArea.getItemId().getUuidValue();
		if(ProcessUtil.isTeamArea(rSvc, processArea.getItemId()))
		{				
			executeParam.teamArea = (UUID)processArea.getItemId().getUuidValue();
		}

		// The result is posted directly in the error state, with resolveResult off.
		executeParam.state = IExecutionResultStateService.DefaultExecutionState.ERROR.getId();

		IIntegrationService integSvc = (IIntegrationService)getService(IIntegrationService.class);
		ILinkService linkService = (ILinkService)getService(ILinkService.class);
		IInternalOslcService internalOslcSvc = (IInternalOslcService)getService(IInternalOslcService.class);
		IBuildRecordHandle buildRecord = ExecutionBuildInfoUtil.resolveLocalBuildRec(this.getPublicRepositoryURL(), executionGroup, executionGroup, linkService, integSvc, internalOslcSvc, rSvc);
		if (buildRecord != null)
			executeParam.buildRecordItemId = (UUID) buildRecord.getItemId();

		executeParam.ewiItemId=(UUID)ter.getItemId();

		executeParam.resultName= ter.getName();

		executeParam.resolveResult = false;

		executeParam.ergItemId = (UUID)executionGroup.getItemId();
		
		executeParam.notes = notesMessage;

		IContributorHandle ownerH = currentElement.getOwner();
		// The owner is the element's owner unless it is missing or the null contributor, in which
		// case the authenticated user is used.
		if (ownerH != null && ownerH.getItemId().equals(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID) == false)
		{
			executeParam.owner = (UUID) ownerH.getItemId().getUuidValue();
		}
		else
		{
			executeParam.owner = (UUID) getAuthenticatedContributor().getItemId().getUuidValue();
		}

		if(currentElement.getVScript() != null)
			executeParam.scriptItemid = currentElement.getVScript().getItemId();

		ITestcaseExecutionRecordRestService ewiRestSvc = (ITestcaseExecutionRecordRestService)getService(ITestcaseExecutionRecordRestService.class);

		ExecutionDTO executionDto = ewiRestSvc.postExecuteDTO(executeParam);

		// The new result is linked to the element and queued on the group parameters under the
		// element's index; any result ids already on param are replaced.
		currentElement.setTaskResult((IExecutionTaskResultHandle)IExecutionResult.ITEM_TYPE.createItemHandle(executionDto.getResultItemId(), null));
		param.addResultItemIds = new UUID[] {(UUID)executionDto.getResultItemId()};															
		param.addResultIndex = new Integer[]{(int)Integer.valueOf(currentElement.getIndex())};
	}

	private IExecutionRequest helperCompleteRequest(IProjectAreaHandle projectArea, IExecutionRequest request)
			throws TeamRepositoryException
	{
		// A missing request or one already at 100 percent progress is left as it is and null is
		// returned.
		if(request == null || request.getProgress() >= 100)
			return null;

		IAdapterRequestRestService requestRestSvc = (IAdapterRequestRestService) getService(IAdapterRequestRestService.class);

		IAdapterRequestRestService.ParamsPostRequest requestParam = new IAdapterRequestRestService.ParamsPostRequest();

		requestParam.itemId = (UUID) request.getItemId();
		requestParam.id = (java.lang.Integer) request.getId();

		requestParam.isNew = false;

		requestParam.projectAreaItemId = (UUID) projectArea.getItemId().getUuidValue();
		// The request is updated, not created, and set to full progress with the complete state.
		requestParam.progress = 100;
		requestParam.state = "com.ibm.rqm.executionframework.common.requeststate.complete";

		return requestRestSvc.postCreateRequest(requestParam);
	}

	private boolean shouldChangeUnassignedOwner(IProjectAreaHandle projectArea, IOptionRestService rSvc) throws TeamRepositoryException
	{
		return ExecutionRestServiceUtil.getAssignedOwnerPreferences(projectArea.getItemId().getUuidValue(), rSvc);
	}

	private boolean isOwnerUnassigned(ITestSuiteExecutionRecord tser)
	{
		// A null record counts as assigned; only a present record with no owner or the null
		// contributor counts as unassigned.
		if (tser != null && (tser.getOwner() == null || DefaultModel.NULL_CONTRIBUTOR_ITEM_ID.equals(tser.getOwner().getItemId())))
		{
			return true;
		}
		return false;
	}

	private void endReservation(UUID[] reservationIds) throws TeamRepositoryException
	{
		// A null or empty array ends nothing.
		if(reservationIds == null || reservationIds.length == 0)
			return;

		IReservationRestService resService = (IReservationRestService) getService(IReservationRestService.class);
		// Each reservation is ended with its own call, in array order.
		for(UUID reservation : reservationIds)
		{
			UuidParameter param = new UuidParameter();
			param.uuid = reservation;
			resService.postEndReservation(param);
		}
	}
}
