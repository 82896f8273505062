package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rational.test.lm.catalog.common.ISavedChannelRestService;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.rest.dto.ChannelDTO;
import com.ibm.rqm.common.service.ISnapshotMapService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.common.service.util.ItemsVisitor;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.model.TestcaseExecutionRecord;
import com.ibm.rqm.execution.common.service.IAdapterRequestService;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultSummaryDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionWorkItemSummaryDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.execution.common.web.rest.dto.ScriptDatapoolSelectionCriteriaDTO;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.execution.service.util.ExecutionResultUtil;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.ITestCaseService;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.CategoryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.DatapoolRecordSelectionDTO;
import com.ibm.rqm.planning.common.web.rest.dto.SectionDTO;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.service.util.TestPhaseUtil;
import com.ibm.rqm.risk.common.IRiskHandle;
import com.ibm.rqm.risk.common.service.IRiskService;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TestcaseExecutionRecordRestService extends TestArtifactCountRestCommon implements
		ITestcaseExecutionRecordRestService, ExecutionConstants {

	/**
	 * Builds the summary DTO for one test case execution record. A purged record returns early
	 * with only identity, timestamps, flags and modifiedBy filled in. The params object passed in
	 * is changed here (resolveBuild, and possibly resolveDefects), and the change is visible to
	 * the caller.
	 */
	private ExecutionWorkItemSummaryDTO executionWorkItemToSummaryDTO(ITestcaseExecutionRecord executionWorkItem,
			boolean resolveResults, boolean traceabilityViewType, IExecutionResultRestService.ParamsToExecResultDTO params)
		throws TeamRepositoryException {
		
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		
		ExecutionWorkItemSummaryDTO dto = RestFactory.eINSTANCE.createExecutionWorkItemSummaryDTO();
		
		dto.setName(executionWorkItem.getName());
		dto.setId(Integer.toString(executionWorkItem.getId()));
		dto.setItemId(executionWorkItem.getItemId().getUuidValue());

		// When the record has no modified date, the current time is reported instead, so the value
		// is never empty.
		if (executionWorkItem.modified() != null) {
			dto.setModified(Long.toString(executionWorkItem.modified().getTime()));
		} else {
			dto.setModified(Long.toString(System.currentTimeMillis()));
		}
		dto.setArchived(executionWorkItem.isArchived());
		dto.setPurged(executionWorkItem.isPurged());
		
		IContributorHandle modifiedBy = executionWorkItem.getModifiedBy();
		if (modifiedBy != null) {
			// need to produce a modifiedBy value when an item is pur{ged|ing}
			if (executionWorkItem.isArchived() || executionWorkItem.isPurged()) {
				IContributor contributor = (IContributor) rSvc.fetchItem(modifiedBy, null);
				dto.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO(contributor));
			}
		}

		// Purged records stop here, so none of the lookups below run against content that may be
		// gone.
		if (executionWorkItem.isPurged()) {
			return dto;
		}

		dto.setStateId(CommonUtils.resolveStateIdValue(executionWorkItem, rSvc));
		dto.setWeight(executionWorkItem.getWeight());
		dto.setClonedForSnapshot(executionWorkItem.isClonedForSnapshot());
		
		IContributorHandle ownerhandle = executionWorkItem.getOwner();
		if (ownerhandle != null) {
			// Only name and user id are asked for, which is enough for the three owner fields set
			// below.
			IContributor owner = (IContributor) rSvc.fetchItem(ownerhandle, new String[] {
					IContributor.NAME_PROPERTY, IContributor.USERID_PROPERTY });
			
			dto.setOwnerUserId(owner.getUserId());
			dto.setOwnerName(owner.getName());
			//Contributor ID
			dto.setOwnerItemId(owner.getItemId().getUuidValue());
		}

		IContributorHandle originatorHandle = executionWorkItem.getOriginator();
		if (originatorHandle != null) {
			IContributor originator = (IContributor) rSvc.fetchItem(originatorHandle, IRepositoryItemService.COMPLETE);			
			dto.setCreatedBy(ContributorDTOManager.getInstance().getContributorDTO(originator));
		}

		IArtifactPriorityConfigRestService pSvc = (IArtifactPriorityConfigRestService) getService(IArtifactPriorityConfigRestService.class);
		IArtifactPriorityConfigRestService.ParamsGetConfig param = new IArtifactPriorityConfigRestService.ParamsGetConfig();
		// Only the projectArea property is fetched; the project area is reused by every lookup
		// that follows.
		IProcessArea processArea = (IProcessArea)getItemService().fetchItem(executionWorkItem.getProcessArea(), new String[] {"projectArea"});
		param.projectArea = processArea.getProjectArea().getItemId().getUuidValue();
		param.id = executionWorkItem.getExecutionPriority();
		dto.setExecutionPriority(pSvc.getArtifactPriority(param));
		dto.setEstimate(executionWorkItem.getEstimate());
		dto.setTimeSpent(executionWorkItem.getTimeSpent());
				
		String[] teamAreaData = getTeamAreaData(executionWorkItem.getProcessArea());
		// Index 0 holds the team area id and index 1 its name; a null result leaves both unset.
		if (teamAreaData != null) {
			dto.setTeamArea(teamAreaData[0]);
			dto.setTeamAreaName(teamAreaData[1]);
		}

		ICategoryHandle[] categoryHandles = (ICategoryHandle[]) executionWorkItem.getCollections().toArray(
				new ICategoryHandle[executionWorkItem.getCollections().size()]);

		CategoryDTO[] categoryDTOs = categoriesToDTO(categoryHandles, (ICategoryRestService) getService(ICategoryRestService.class),
				getTestcaseExecutionRecordService(), executionWorkItem, processArea.getProjectArea());
		dto.getCategories().addAll(Arrays.asList(categoryDTOs));
		
		dto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(executionWorkItem));

		IVersionedTestCaseHandle caseHandle = executionWorkItem.getTestCase();
		if (caseHandle != null) {
			IVersionedTestCase versionedCase = null;
			try {
				// A missing versioned test case is swallowed, so versionedCase stays null and all
				// test case fields are left blank.
				versionedCase= (IVersionedTestCase)rSvc.fetchItem(caseHandle, null);
			}
			catch (ItemNotFoundException infe) {
				//If test case is purged, then it may throw item not found exception. If so, ignore it.
			}
			
			if (null!= versionedCase) {			
				ITestCase testcase = (ITestCase) rSvc.fetchItem(versionedCase.getTestCase(), null);
				// For a snapshot, the test case is read at the snapshot's state rather than its
				// current one, and the name gets the snapshot name in brackets, e.g. "Login
				// (Baseline 2)".
				if (versionedCase.isSnapshot()) {
					IAuditableHandle testCaseHandle = (IAuditableHandle)ITestCase.ITEM_TYPE.createItemHandle(versionedCase.getTestCase().getItemId(), versionedCase.getVersionStateId());
					testcase = (ITestCase) rSvc.fetchState(testCaseHandle, null);
					dto.setTestCaseName(testcase.getName() + " (" + versionedCase.getName() + ")");
					dto.setTestCaseSnapshotRevision(versionedCase.getRevision());
				} else {
					dto.setTestCaseName(testcase.getName());
				}
				dto.setTestCaseState(testcase.getState());
				dto.setTestCaseId(String.valueOf(testcase.getId()));
				dto.setTestCaseVersionableItemId(versionedCase.getItemId().getUuidValue());
				dto.setTestCaseItemId(testcase.getItemId().getUuidValue());

				IRiskHandle risk = versionedCase.getRisk();
				if (risk != null) {
					String riskSummary = ((IRiskService)getService(IRiskService.class)).getRiskSummary(risk.getItemId(),
							versionedCase.getRiskStateId());
					dto.setRisk(riskSummary);
				}
							
				ICategoryHandle[] parentCategoryHandles = (ICategoryHandle[]) testcase.getCollections().toArray(
						new ICategoryHandle[testcase.getCollections().size()]);

				CategoryDTO[] parentCategoryDTOs = categoriesToDTO(parentCategoryHandles, (ICategoryRestService) getService(ICategoryRestService.class),
						(ITestArtifactCommon) getService(ITestCaseService.class), testcase, processArea.getProjectArea());
						
				// Categories inherited from the test case are flagged so clients can tell them
				// apart from the record's own categories, which were added to the same list
				// earlier.
				for (CategoryDTO parentCategoryDTO : parentCategoryDTOs) {
					parentCategoryDTO.setParentArtifactCategory(true);
				}
				dto.getCategories().addAll(Arrays.asList(parentCategoryDTOs));
				
				List<IVersionedExecutionScriptHandle> testcaseScriptHandles = versionedCase.getVScripts();
				IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
				for (IVersionedExecutionScriptHandle testcaseScriptHandle : testcaseScriptHandles) {
					IVersionedExecutionScript vScript = (IVersionedExecutionScript) rSvc.fetchItem(testcaseScriptHandle,
							null);
					// Archived scripts are skipped before any id, name or type is added, so the
					// four per-script lists stay the same length and in the same order.
					if (vScript.isArchived()) {
						// We don't want to show the archived test script
						continue;
					}
					IExecutionScript script = scriptSvc.getExecutionScriptByProperty(vScript, null);					
					dto.getTestCaseScriptIds().add(vScript.getItemId().getUuidValue());
					if (vScript.isSnapshot()) {
						dto.getTestCaseScriptNames().add(script.getName() + " (" + vScript.getName() + ")");
					} else {
						dto.getTestCaseScriptNames().add(script.getName());
					}
					SimpleExtensionType type = scriptSvc.getTypeByIdOrName(processArea.getProjectArea(), script.getScriptType());
					dto.getTestCaseScriptTypes().add(type.getId());
						
					ScriptDatapoolSelectionCriteriaDTO selectionDTO = RestFactory.eINSTANCE.createScriptDatapoolSelectionCriteriaDTO();
					selectionDTO.setTestScriptVersionableItemId(testcaseScriptHandle.getItemId().getUuidValue());
					// Datapool selection is looked up only for manual scripts; other script types
					// add a criteria entry that carries just the script id.
					if (script instanceof IManualExecutionScript) {
						ILinkServiceLibrary linkSvc = (ILinkServiceLibrary) ((ILinkService)getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class);
						String datapoolItemId = PlanningRestUtil.getDatapoolItemIdFromTestScript(linkSvc, rSvc, script);
						if (datapoolItemId != null) {
							selectionDTO.setDatapoolItemId(datapoolItemId);
							DatapoolRecordSelectionDTO redordDTO = PlanningRestUtil.getDataSelectionDTO(script, executionWorkItem.getTestCase(), rSvc, linkSvc);
							if (redordDTO != null) {
								selectionDTO.setRecordSelection(redordDTO);
							}
						}
					}
					
					dto.getTestScriptRecordSelections().add(selectionDTO);
					
				}

			}
			

		}

		IVersionedExecutionScriptHandle scripthandle = executionWorkItem.getVDefaultScript();
		IVersionedExecutionScript vScript = null;
		if (scripthandle != null) {
			IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
			vScript = (IVersionedExecutionScript) rSvc.fetchItem(scripthandle, null);
			IExecutionScript script = scriptSvc.getExecutionScriptByProperty(vScript, new String[] {
					IExecutionScript.NAME_PROPERTY, IExecutionScript.SCRIPTTYPE_PROPERTY });
			if (vScript.isSnapshot()) {
				dto.setDefaultScriptName(script.getName() + " (" + vScript.getName() + ")");
			} else {
				dto.setDefaultScriptName(script.getName());
			}
			dto.setDefaultScriptId(vScript.getItemId().getUuidValue());
			SimpleExtensionType type = scriptSvc.getTypeByIdOrName(processArea.getProjectArea(), script.getScriptType());
			dto.setDefaultScriptType(type.getId());
		}

		IVersionedTestPlanHandle planHandle = executionWorkItem.getTestPlan();
		IVersionedTestPlan versionedPlan = null;
		if (planHandle != null) {
			versionedPlan = (IVersionedTestPlan) rSvc.fetchItem(planHandle,	null);

			ITestPlan plan = (ITestPlan) rSvc.fetchItem(versionedPlan.getTestPlan(), new String[] {
					ITestPlan.NAME_PROPERTY, ITestPlan.ID_PROPERTY, ITestPlan.SECTION_PROPERRTY });
			// As with test cases, a snapshot plan is read at its version state, and its name gets
			// the snapshot name in brackets.
			if (versionedPlan.isSnapshot()) {
				IAuditableHandle testPlanHandle = (IAuditableHandle)ITestPlan.ITEM_TYPE.createItemHandle(versionedPlan.getTestPlan().getItemId(), versionedPlan.getVersionStateId());
				plan = (ITestPlan) rSvc.fetchState(testPlanHandle, null);
				dto.setTestPlanName(plan.getName() + " (" + versionedPlan.getName() + ")");
				dto.setTestPlanSnapshotRevision(versionedPlan.getRevision());
			} else {
				dto.setTestPlanName(plan.getName());
			}
			dto.setTestPlanItemId(plan.getItemId().getUuidValue());
			dto.setTestPlanId(String.valueOf(plan.getId()));
			dto.setTestPlanVersionableItemId(versionedPlan.getItemId().getUuidValue());
			String[] planTeamAreaData = getTeamAreaData(versionedPlan.getProcessArea());
			if (planTeamAreaData != null) {
				dto.setTestPlanTeamAreaItemId(planTeamAreaData[0]);
			}
			if (params.resolveTestPlanSections) {
				List<SectionDTO> sectionsDto = sectionsToDTOs(plan.getSections());
				for (SectionDTO sectionDto : sectionsDto) {
					// Only the plan resources section is copied, and the search stops at the first
					// match.
					if ("com.ibm.rqm.planning.editor.section.planResources".equals(sectionDto.getId())) {
						dto.getTestPlanSections().add(sectionDto);
						break;
					}
				}
			}
		}

		ITestPhaseHandle phaseHandle = executionWorkItem.getPhase();
		// itemExists is checked first so a deleted phase is skipped without a fetch. A later
		// ItemNotFoundException can still leave the phase fields partly set.
		if (phaseHandle != null && rSvc.itemExists(phaseHandle)) {
			ITestPhase phase = null;
			ISnapshotMapService snapshotMapSvc = (ISnapshotMapService) this
					.getService(ISnapshotMapService.class);
			try {
				phase = ExecutionRestServiceUtil.getTestPhaseStateIfNecessary(executionWorkItem, rSvc);
				dto.setPhaseName(TestPhaseUtil.getTestPhaseName(rSvc, snapshotMapSvc, versionedPlan, phase));
				dto.setPhaseItemId(phase.getItemId().getUuidValue());
				dto.setIterationItemId(phase.getIteration().getItemId().getUuidValue());
			} catch (ItemNotFoundException e) {				
			}
		}

		AssetConfigurationHandle confH = executionWorkItem.getConfiguration();
		if (confH != null) {

			dto.setConfigId(confH.getItemId().getUuidValue());
			dto.setConfigName(ExecutionRestServiceUtil.getConfigurationName(rSvc, confH));

		}

		ISavedChannelRestService scrSvc = (ISavedChannelRestService) this.getService(ISavedChannelRestService.class);
		// This runs even when confH is null; the helper gets the null handle along with the
		// project area.
		UUID[] channels = ExecutionRestServiceUtil.getChannelUUIDs(confH, rSvc, scrSvc, processArea.getProjectArea());
		if (channels != null && channels.length > 0) {
			ChannelDTO[] channelDtos = scrSvc.getChannels(channels, false);
			for (ChannelDTO channelDto: channelDtos) {
				dto.getChannels().add(channelDto);
			}
		}

		IExecutionResultHandle resultH = executionWorkItem.getCurrentResult(rSvc);
		if (resultH != null) {			
			IExecutionResult currentResult = (IExecutionResult) rSvc.fetchItem(resultH, null);
			
			// archived ER should not be added as current result element
			if(currentResult.isArchived() == executionWorkItem.isArchived()){
				
				IVersionedExecutionScriptHandle currentResultScriptHandle = currentResult.getVScript();
				if (currentResultScriptHandle != null) {
					IVersionedExecutionScript vCurrentResultScript = (IVersionedExecutionScript) rSvc.fetchItem(
							currentResultScriptHandle, null);
					dto.setCurrentResultScriptId(vCurrentResultScript.getItemId().getUuidValue());
				}
				if (currentResult.getState() != null) {
					IExecutionResultState state = (IExecutionResultState) rSvc.fetchItem(currentResult.getState(),
							IRepositoryItemService.COMPLETE);
					if (state != null) {
						dto.setCurrentResultStateName(ExecutionResultUtil.getResultStateDisplayName(state));
						dto.setCurrentResultStateId(state.getId());
					}
				}
				dto.setCurrentResultStartTime(Long.valueOf(currentResult.modified().getTime()).toString());
				dto.setCurrentResultEndTime(Long.valueOf(currentResult.getEndTime()).toString());
				dto.setCurrentResultItemId(currentResult.getItemId().getUuidValue());
				
	            // This writes into the caller's params object, so build resolution stays on for
	            // the bulk result conversion below and for the caller after this method returns.
	            params.resolveBuild = true;

	            boolean useLinkIndex = false;
	            boolean originalResolveDefects = params.resolveDefects;
	            // Defects are resolved through the link index when PLE is enabled with a configuration and the link type is not local
	            if (!params.isPLEEnabledInProject || params.gcConfigValue == null || LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult"))
	            {
	                params.resolveDefects = traceabilityViewType;
	            }
	            else
	                useLinkIndex = true;

	            // Defects are switched off only for the single current-result conversion when the
	            // link index is used; the finally block puts the caller's value back even if
	            // toSummaryDTO throws.
	            try {
		            if (useLinkIndex)
		            	params.resolveDefects = false;
					ExecutionResultSummaryDTO[] summaryDTOs = ((IExecutionResultRestService) getService(IExecutionResultRestService.class))
							.toSummaryDTO(new IExecutionResult[] { currentResult }, params);
					// toSummaryDTO gets a one-element array, so index 0 is the summary for
					// currentResult.
					dto.setCurrentResult(summaryDTOs[0]);
	            }
	            finally {
	            	if (useLinkIndex)
	            		params.resolveDefects = originalResolveDefects;
	            }
			}
		}
		IAdapterRequestService adapterSvc = (IAdapterRequestService) this.getService(IAdapterRequestService.class);
		int requestId= adapterSvc.findTERCurrentRequestId(processArea.getProjectArea(), executionWorkItem);
		// A request id of zero or below means no current adapter request, and the field is left
		// unset.
		if (requestId>0) {
			dto.setCurrentRequestId(Integer.toString(requestId));
		}
		// This second pass runs only when the first pass left no current result id, which happens
		// when the current result's archived flag differs from the record's. It then accepts an
		// unarchived result, or any result when the record was cloned for a snapshot.
		if (!RestUtils.isParameterSet(dto.getCurrentResultItemId())) {
			IExecutionResultHandle currentResultHandle = executionWorkItem.getCurrentResult(rSvc);
			if (currentResultHandle != null) {
				IExecutionResult currentResult = (IExecutionResult) rSvc.fetchItem(currentResultHandle, null);
				// The cast assumes the record is the concrete TestcaseExecutionRecord model class;
				// another ITestcaseExecutionRecord implementation would raise ClassCastException
				// here.
				if (!currentResult.isArchived() || ((TestcaseExecutionRecord)executionWorkItem).isClonedForSnapshot()) {

					IVersionedExecutionScriptHandle currentResultScriptHandle = currentResult.getVScript();
					if (currentResultScriptHandle != null) {
						IVersionedExecutionScript vCurrentResultScript = (IVersionedExecutionScript) rSvc.fetchItem(
								currentResultScriptHandle, null);
						dto.setCurrentResultScriptId(vCurrentResultScript.getItemId().getUuidValue());
					}
					if (currentResult.getState() != null) {
						IExecutionResultState state = (IExecutionResultState) rSvc.fetchItem(currentResult.getState(),
								IRepositoryItemService.COMPLETE);
						if (state != null) {
							dto.setCurrentResultStateName(ExecutionResultUtil.getResultStateDisplayName(state));
							dto.setCurrentResultStateId(state.getId());
						}
					}
					dto.setCurrentResultStartTime(Long.valueOf(currentResult.modified().getTime()).toString());
					dto.setCurrentResultEndTime(Long.valueOf(currentResult.getEndTime()).toString());
					dto.setCurrentResultItemId(currentResult.getItemId().getUuidValue());
				}
			}
		}
		
		// All results are loaded only on request, and they are handed to the visitor in batches.
		if (resolveResults)
        {
	         IExecutionResultRestService errSvc = (IExecutionResultRestService) getService(IExecutionResultRestService.class);
	         
	         ItemsVisitor iv = new ItemsVisitor() { 
	               @Override public void processItems(IItem[] items) throws TeamRepositoryException
	               {                    
	                  List<IExecutionResult> ERs = new ArrayList<IExecutionResult>(items.length);
	                  for (IItem item : items){
	                	  IExecutionResult er = (IExecutionResult) item;
	                	  // A result is kept if it is not archived, if it was cloned for a
	                	  // snapshot, or if both it and the record are archived. Everything else
	                	  // is dropped before conversion.
	                	  if(!er.isArchived() || er.isClonedForSnapshot() || (executionWorkItem.isArchived() && er.isArchived())){
	                		  ERs.add((IExecutionResult)item);
	                	  }
	                  }
	                  int totalERs = ERs.size();
	                  // An empty batch is skipped, so no call to toSummaryDTO is made with a
	                  // zero-length array.
	                  if (totalERs > 0)
	                  {
	                     ExecutionResultSummaryDTO[] dtos = errSvc.toSummaryDTO(
	                           ERs.toArray(new IExecutionResult[totalERs]), 
	                           params);
	                     dto.getResults().addAll(Arrays.asList(dtos));
	                  }
	               }
	             };
	             
	           IExecutionResultService resultSvc = (IExecutionResultService) this.getService(IExecutionResultService.class);
	           // The true argument is passed through unchanged; the handles are then fetched and
	           // handed to the visitor, which appends to dto results.
	           IExecutionResultHandle [] erhs  = resultSvc.findExecutionResultWithTestcaseExecutionRecord(
	                  (ITestcaseExecutionRecordHandle)executionWorkItem.getItemHandle(), true,
	                  processArea.getProjectArea());
	            
	           iv.fetchAndProcess(erhs, rSvc);	           
        }

		return dto;
	}



}
