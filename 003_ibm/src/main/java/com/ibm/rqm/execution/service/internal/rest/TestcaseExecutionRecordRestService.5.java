package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.rest.doc.transaction.TransactionItem;
import com.ibm.rqm.common.service.IBucketLockService;
import com.ibm.rqm.common.service.save.ITransactionStatus;
import com.ibm.rqm.common.service.save.TransactionStatus;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.model.ExecutionRecordType;
import com.ibm.rqm.execution.common.service.ITestcaseExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionWorkItemDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionWorkItemSummaryDTO;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.integration.common.DuplicateResourceException;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.factory.ProcessAreas;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;

public class TestcaseExecutionRecordRestService extends ExecutionArtifactRestCommon
implements ITestcaseExecutionRecordRestService, ExecutionConstants {

	private ITestcaseExecutionRecord postTER(ITestcaseExecutionRecord er, ITestPhaseHandle phase, IProjectAreaHandle pa,
			IBucketLockService bucketSvc, ITestcaseExecutionRecordService terSvc) throws TeamRepositoryException {

		// The lock string is built from the same four values used by the lookup inside the
		// transaction. If the two were keyed differently, the duplicate check would no longer be
		// serialized.
		String bucketLockString = ExecutionRestServiceUtil.getBucketLockStringForTER(er.getTestCase(), er.getTestPlan(), er.getConfiguration(), phase);

		final ITestcaseExecutionRecord currentTER = er;
		final IProjectAreaHandle projectArea = pa;
		final ITestcaseExecutionRecordService terSvc1 = terSvc;
		final ITestPhaseHandle phaseH = phase;

		ITestcaseExecutionRecord returnedTER  = bucketSvc.runInTransactionS(new ITransactionRunnable<ITestcaseExecutionRecord>() {

			@Override
			public ITestcaseExecutionRecord run() throws TeamRepositoryException {

				ITestcaseExecutionRecord existingEWI = terSvc1.findExecutionWorkitemByTestCaseTestPlanTestPhaseConfiguration(currentTER.getTestCase(), currentTER.getTestPlan(), phaseH, currentTER.getConfiguration(), false,  projectArea);

				// The lookup and the save both run inside the bucket lock keyed by test case,
				// plan, configuration and phase. That stops two concurrent posts for the same
				// combination from both passing this check. A match with the same item id is the
				// record being re-saved, so it is not treated as a duplicate.
				if(existingEWI != null && !existingEWI.sameItemId(currentTER)){//POTENTIAL DUPLICATE
					throw new DuplicateResourceException(existingEWI);
				}

				ITestcaseExecutionRecord saved =(ITestcaseExecutionRecord) terSvc1.save(currentTER);

				return saved;
			}

		}, projectArea
				, ITestcaseExecutionRecord.ITEM_TYPE.getName(), bucketLockString
		);
		return returnedTER;
	}

	/**
	 * Adds and removes blocking defects on the execution work items given by the parameters
	 * and returns their DTO representations
	 *
	 * @param params {@link ITestcaseExecutionRecordRestService.ParametersPostManageBlockingDefects}
	 *
	 * @throws TeamRepositoryException
	 */
	public ExecutionWorkItemDTO[] postManageBlockingDefects(ITestcaseExecutionRecordRestService.ParametersPostManageBlockingDefects params) throws TeamRepositoryException {
		// With no item ids there is nothing to manage, so the request is rejected before any work
		// is done.
		if(! RestUtils.isParameterSet(params.itemIds)) {
			throw new TeamRepositoryException(Messages.getClientString("Execution_ExecutionWorkItemIdNotProvided_1"));
		}
		// The result array keeps the order of params.itemIds. An entry is null when the id does
		// not resolve to a work item.
		ExecutionWorkItemDTO[] executionWorkItemDTOs = new ExecutionWorkItemDTO[params.itemIds.length];
		int count = 0;
		for (String itemId : params.itemIds) {

			executionWorkItemDTOs[count] = manageBlockingDefects(UUID.valueOf(itemId), params.projectArea, params.teamArea, params.addDefectIds, params.removeDefectIds);
			count++;
		}
		return executionWorkItemDTOs;
	}

	/**
	 * Add/remove blocking defects to a Execution Work Item and return
	 * the Execution Work Item DTO
	 * 
	 * @param itemId the Execution Work Item id
	 * @param projectArea project area
	 * @param teamArea team area
	 * @param addDefectIds defect ids to add as blocking defects
	 * @param removeDefectIds defect ids to remove from blocking defects
	 * @return the {@link ExecutionWorkItemDTO} object for the Execution Work Item
	 * @throws TeamRepositoryException 
	 */
	private ExecutionWorkItemDTO manageBlockingDefects(UUID itemId, String projectArea, String teamArea, Integer[] addDefectIds, Integer[] removeDefectIds) throws TeamRepositoryException {
		ITestcaseExecutionRecordRestService.ParametersGetExecWorkItem paramsGetEWI = new ITestcaseExecutionRecordRestService.ParametersGetExecWorkItem();
		paramsGetEWI.projectArea = projectArea;
		paramsGetEWI.teamArea = teamArea;
		paramsGetEWI.itemId = itemId;
		ITestcaseExecutionRecord[] workItems = getWorkItem(paramsGetEWI);
		
		// An unresolved id yields null rather than an error, so the other ids in the batch are
		// still processed.
		if(workItems != null && workItems.length > 0) {
			ITestcaseExecutionRecord workItem = workItems[0];
			ITestcaseExecutionRecordService terSvc = (ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class);
			
			// Links are added before removals. An id that appears in both lists therefore ends up
			// unlinked.
			if(addDefectIds != null && addDefectIds.length > 0) {
				for(int i = 0; i < addDefectIds.length; i++) {
					terSvc.linkBlockingDefect(workItem, addDefectIds[i]);
				}
			}

			if(removeDefectIds != null && removeDefectIds.length > 0) {
				for(int i = 0; i < removeDefectIds.length; i++) {
					terSvc.removeLinkBlockingDefect(workItem, removeDefectIds[i]);
				}
			}

			return executionWorkItemToDTO(workItem, null);
		} else {
			return null;
		}
	}

	public ExecutionWorkItemDTO postWorkItemDTO(ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem params) throws TeamRepositoryException {
		params.resolveWorkItems = true;
		params.resolveResults = false;
		// Forcing a rethrow lets this method mark the DTO as a duplicate. It still returns the
		// existing record instead of failing.
		params.rethrowOnExistingEWI = true;
		boolean isDuplicate = false;
		ITestcaseExecutionRecord er;
		try {
			er = postWorkItem(params);
		} catch(DuplicateResourceException e) {
			isDuplicate = true;
			// The exception carries the record that already exists, so the caller gets that
			// record's DTO with the duplicate flag set.
			er = (ITestcaseExecutionRecord) e.getItem();
		}
		ExecutionWorkItemDTO dto = executionWorkItemToDTO(er, params);
		dto.setDuplicateRecord(isDuplicate);
		return dto;
	}


	public ExecutionWorkItemSummaryDTO postWorkItemMinimalSummaryDTO(ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem params) throws TeamRepositoryException {
		// Unlike postWorkItemDTO, this leaves resolveWorkItems and resolveResults as the caller
		// set them, because the minimal summary does not use them.
		params.rethrowOnExistingEWI = true;
		boolean isDuplicate = false;
		ITestcaseExecutionRecord er;
		try {
			er = postWorkItem(params);
		} catch(DuplicateResourceException e) {
			isDuplicate = true;
			er = (ITestcaseExecutionRecord) e.getItem();
		}
		ExecutionWorkItemSummaryDTO dto = executionWorkItemToMinimalSummaryDTO(er);
		dto.setDuplicateRecord(isDuplicate);
		return dto;
	}

	public ITestcaseExecutionRecord postWorkItem(ParametersPostExecWorkItem params) throws TeamRepositoryException {
		try {
			return helperPostWorkItem(params);
		} catch (DuplicateResourceException e) {
			// Only callers that set rethrowOnExistingEWI see the duplicate as an exception.
			// Otherwise the existing record is returned as if it had just been saved, so the
			// caller cannot tell the two cases apart.
			if (params.rethrowOnExistingEWI) {
				throw e;
			} else {
				return (ITestcaseExecutionRecord) e.getItem();
			}
		}
	}

	@Override
	public ITransactionStatus save(TransactionItem item, ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem wrapper) throws TeamRepositoryException {
		// Transaction saves always go through with isExecution cleared, whatever the caller
		// passed.
		wrapper.isExecution = false;
		ExecutionWorkItemDTO result = postWorkItemDTO(wrapper);
		return new TransactionStatus(Status.OK_STATUS, UUID.valueOf(result.getItemId()), (EObject) result);
	}

	public ITestcaseExecutionRecord postWorkItemEx(ParametersPostExecWorkItem params) throws TeamRepositoryException, DuplicateResourceException {
		return helperPostWorkItem(params);
	}

	private ITestcaseExecutionRecord helperPostWorkItem(final ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem params) throws TeamRepositoryException, DuplicateResourceException {
		final IQualityManagerConfigurationExecutionService configService = (IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class);

		// The whole create or edit runs with params.componentUUID as the active subcomponent.
		// Lookups and saves inside it therefore resolve against that component.
		return configService.runWithActiveSubcomponentUUID(new Callable<ITestcaseExecutionRecord>() {

			@Override
			public ITestcaseExecutionRecord call() throws Exception {
				return helperPostWorkItemInternal(params);
			}
		}, params.componentUUID);
	}

	private ITestcaseExecutionRecord helperPostWorkItemInternal(ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem params)
			throws TeamRepositoryException, DuplicateResourceException {

		List<String> actions = new ArrayList<String>();
		List<String> secondaryActions = new ArrayList<String>();
		List<IProcessArea> secondaryAreas = new ArrayList<IProcessArea>();
		SaveOperationParameters<ITestcaseExecutionRecord> saveParams = new SaveOperationParameters<ITestcaseExecutionRecord>();

		boolean newTER = params.newExecutionWorkItem;

		// A new record cannot be created without a test case, because the duplicate lookup is
		// keyed on it.
		if(newTER && ! RestUtils.isParameterSet(params.testCase)){
			throw new TeamRepositoryException("Testcase is required for creating TER");
		}

		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IProcessAreaHandle processContextHandle = null;

		//
		//determine processArea to use
		//
		if(params.isBulkUpdate && !newTER) {
			processContextHandle = getTeamAreaProcessHandleOrUnassigned(params.teamArea, params.projectArea);
			//
			// "Unassigned" is not an actual team area
			//
			if("Unassigned".equalsIgnoreCase(params.teamArea)) {
				// The name is cleared after the handle is resolved, so the later record lookup
				// does not filter on a team area that does not exist.
				params.teamArea = null;
			}
		}else {
			processContextHandle = ProcessUtil.getProcessContextHandle(params);
		}

		//
		//create or fetch item
		//
		ITestcaseExecutionRecord ter = null;
		ITestcaseExecutionRecordService terSvc = (ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class);
		if(newTER){
			//
			//CREATE NEW TER
			//
			actions.add("create");

			ter = (ITestcaseExecutionRecord) ITestcaseExecutionRecord.ITEM_TYPE.createItem();

			TestArtifactCommon.setCreationDate(ter);

			ter.setERecordType(ExecutionRecordType.EXECUTIONWORKITEM_LITERAL);

			ter.setProcessArea(processContextHandle);
			ter.setOriginator(getAuthenticatedContributor());
		} else {
			//
			//EDIT EXISTING TER
			//
			actions.add("edit");

			ITestcaseExecutionRecordRestService.ParametersGetExecWorkItem paramsGet = new ITestcaseExecutionRecordRestService.ParametersGetExecWorkItem();
			paramsGet.id = params.id;
			paramsGet.projectArea = params.projectArea;
			paramsGet.teamArea = params.teamArea;
			paramsGet.externalId = params.externalId;
			paramsGet.itemId = params.itemId;
			if(RestUtils.isParameterSet(params.ewiStateId)) {
				paramsGet.ewiStateId = params.ewiStateId;
			}
			ITestcaseExecutionRecord[] executionWIs = getWorkItem(paramsGet);

			// An edit that matches no existing record fails here instead of creating one.
			if(executionWIs.length == 0){
				throw new TeamRepositoryException(Messages.getClientString(Messages.getClientString("Execution_ExecutionWorkItemRestService_4")));
			}

			ter  = executionWIs[0];

			// This only bumps the state by saving an unchanged working copy. It returns before the
			// stale-state check, the relocation step, process advice and the final fetch.
			if (params.incrementStateOnly) {
				ter = (ITestcaseExecutionRecord)ter.getWorkingCopy();
				return (ITestcaseExecutionRecord) terSvc.save(ter);
			}
		}

		// When the client sends the state id it last saw, the edit is refused unless that id still
		// matches the stored record. This keeps a concurrent change from being overwritten.
		if(!newTER && RestUtils.isParameterSet(params.ewiStateId) && ! params.ewiStateId.equals(CommonUtils.resolveStateId(ter, rSvc))){
			throw ExecutionRestServiceUtil.decorateStaleDataException(getItemService(), ter, null);
		}

		saveParams.setItem(ter);

		//handle bulk update
		if(params.isBulkUpdate && processContextHandle == null) {
			processContextHandle = ter.getProcessArea();
		}

		//
		//determine if need to relocate
		//
		IProcessArea processArea = ProcessAreaRepository.make(getItemService())
				.read(processContextHandle, new String[] { ProcessAreas.Properties.projectArea() });

		// Moving the record to another process area also needs "edit" permission in the area it
		// leaves. That area is added as a secondary area so process advice checks both.
		if(! RestUtils.sameUUID(processArea.getItemId(), ter.getProcessArea().getItemId())) {
			secondaryActions.add("edit");
			secondaryAreas.add(ProcessAreaRepository.make(getItemService()).read(ter.getProcessArea(), new String[0]));
		}

		//
		//do the save
		//
		IProcessServerService pss = (IProcessServerService) getService(IProcessServerService.class);
		IServerProcess serverProcess = pss.getServerProcess(processArea);

		// The admin contributor skips process advice and saves directly.
		if (getAuthenticatedContributor().getItemId().equals(Contributor.ADMIN_UUID)) {
			ITestcaseExecutionRecord newItem = this.doPostTestcaseExecutionRecord(ter, processArea, params);
			saveParams.setItem(newItem);
		} else {
			try {
				final IProcessArea processAreaCopy = processArea;
				serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.execution.ewi.save", saveParams, processArea) { //$NON-NLS-1$

					public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor)
							throws TeamRepositoryException {

						// The item is read back from saveParams rather than captured from outside,
						// so the run uses the same item the advisors saw.
						ITestcaseExecutionRecord ter = saveParams.getItem();
						ITestcaseExecutionRecord newItem = doPostTestcaseExecutionRecord(ter, processAreaCopy, params);

						saveParams.setItem(newItem);

						return null;
					}

					public String[] getActions() throws TeamRepositoryException {
						return actions.toArray(new String[actions.size()]);
					}

					public String[] getSecondaryActions(IProcessArea secondaryArea) throws TeamRepositoryException {
						//secondary action are the same for all secondary areas
						return secondaryActions.toArray(new String[secondaryActions.size()]);
					}

					public IProcessArea[] getSecondaryProcessAreas() {
						return secondaryAreas.toArray(new IProcessArea[secondaryAreas.size()]);
					}
				});
			} catch (TeamOperationCanceledException e) {
				// Process preconditions that block the save come back as a cancel. The report's
				// details are turned into the exception message so the client sees why.
				IOperationReport report = e.getReport();
				String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
				throw new TeamRepositoryException(message, e);
			}
		}

		//
		//fetch and return
		//
		ITestcaseExecutionRecord tcer = saveParams.getItem();
		// The saved item is fetched again before it is returned, so the caller gets the stored
		// state rather than the working copy.
		tcer = (ITestcaseExecutionRecord) rSvc.fetchItem(tcer, null);

		if(RestUtils.isParameterSet(params.mergedFromConfigItemId)) {
			setPredecessorConfiguration(tcer, params.mergedFromConfigItemId, rSvc,
					(IConfigurationAwareRepositoryItemService) getService(IConfigurationAwareRepositoryItemService.class)
					);
		}

		return tcer;
	}

}
