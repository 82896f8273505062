package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rational.test.lm.catalog.common.ISavedChannelRestService;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.rest.dto.ChannelDTO;
import com.ibm.rqm.common.service.ISnapshotMapService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.common.service.util.ItemsVisitor;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.model.TestcaseExecutionRecord;
import com.ibm.rqm.execution.common.service.IAdapterRequestService;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.ITestSuiteExecutionRecordService;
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
import com.ibm.rqm.planning.common.ITestCaseHandle;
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
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactLinkTypeDTO;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.rqm.process.service.util.TestPhaseUtil;
import com.ibm.rqm.risk.common.IRiskHandle;
import com.ibm.rqm.risk.common.service.IRiskService;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProjectAreaHandle;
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

/**
 * REST service that turns test case execution records into summary DTOs for the execution views.
 */
public class TestcaseExecutionRecordRestService extends ExecutionArtifactRestCommon
		implements ITestcaseExecutionRecordRestService, ExecutionConstants {

	/**
	 * Fills a summary DTO for a test case execution record, resolving the parts that the
	 * parameters ask for.
	 */
	private ExecutionWorkItemSummaryDTO executionWorkItemToSummaryDTO(ITestcaseExecutionRecord executionWorkItem,

			boolean resolveResults,
			boolean traceabilityViewType,
			IExecutionResultRestService.ParamsToExecResultDTO params)
	        throws TeamRepositoryException

	{
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IExecutionResultRestService errSvc = (IExecutionResultRestService) getService(IExecutionResultRestService.class);

		ExecutionWorkItemSummaryDTO dto = RestFactory.eINSTANCE.createExecutionWorkItemSummaryDTO();

		IVersionedTestCase versionedCase = null;
		ITestCase testcase = null;

		dto.setName(executionWorkItem.getName());
		dto.setId(Integer.toString(executionWorkItem.getId()));
		dto.setItemId(executionWorkItem.getItemId().getUuidValue());
		// Print output needs only the identifying fields, so nothing else is fetched.
		if (params.isPrintCmd) {
			return dto;
		}
		// With no modified timestamp, the current time is used so that the field is never empty.
		if (executionWorkItem.modified() != null) {
			dto.setModified(Long.toString(executionWorkItem.modified().getTime()));
		} else {
			dto.setModified(Long.toString(System.currentTimeMillis()));
		}
		dto.setArchived(executionWorkItem.isArchived());

		dto.setPurged(executionWorkItem.isPurged());

		IContributorHandle modifiedBy = executionWorkItem.getModifiedBy();
		// The modifier is resolved only for archived or purged records, where the DTO reports who
		// removed the record.
		if (modifiedBy != null && (executionWorkItem.isArchived() || executionWorkItem.isPurged())) {
			IContributor contributor = (IContributor) rSvc.fetchItem(modifiedBy, null);
			dto.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO(contributor));
		}
		// A purged record keeps only the fields set so far; nothing else about it is read.
		if (executionWorkItem.isPurged()) {
			return dto;
		}
		dto.setStateId(CommonUtils.resolveStateIdValue(executionWorkItem, rSvc));
		dto.setWeight(executionWorkItem.getWeight());

		dto.setClonedForSnapshot(executionWorkItem.isClonedForSnapshot());

		IContributorHandle ownerhandle = executionWorkItem.getOwner();
		if (ownerhandle != null) {
			IContributor owner = (IContributor) rSvc.fetchItem(ownerhandle,
					new String[] { IContributor.NAME_PROPERTY, IContributor.USERID_PROPERTY });
			dto.setOwnerUserId(owner.getUserId());
			dto.setOwnerName(owner.getName());
			dto.setOwnerItemId(owner.getItemId().getUuidValue());
		}

		IContributorHandle originatorHandle = executionWorkItem.getOriginator();
		if (originatorHandle != null) {
			IContributor originator = (IContributor) rSvc.fetchItem(originatorHandle, IRepositoryItemService.COMPLETE);
			dto.setCreatedBy(ContributorDTOManager.getInstance().getContributorDTO(originator));
		}

		// Get Priority
		IArtifactPriorityConfigRestService pSvc = (IArtifactPriorityConfigRestService) getService(
		        IArtifactPriorityConfigRestService.class);
		IArtifactPriorityConfigRestService.ParamsGetConfig param = new IArtifactPriorityConfigRestService.ParamsGetConfig();
		// The project area is derived from the record's process area. It is reused below for
		// categories, channels, the request lookup, result history and suite records.
		IProjectAreaHandle projectArea = ProcessAreaRepository.make(getItemService())
		        .readProjectAreaProperty(executionWorkItem.getProcessArea());
		param.projectArea = projectArea.getItemId().getUuidValue();
		param.id = executionWorkItem.getExecutionPriority();
		dto.setExecutionPriority(pSvc.getArtifactPriority(param));
		dto.setEstimate(executionWorkItem.getEstimate());
		dto.setTimeSpent(executionWorkItem.getTimeSpent());

		// Get team area
		String[] teamAreaData = getTeamAreaData(executionWorkItem.getProcessArea());
		if (teamAreaData != null) {
			// getTeamAreaData returns a two-element array: index 0 holds the team area id and
			// index 1 its name.
			dto.setTeamArea(teamAreaData[0]);
			dto.setTeamAreaName(teamAreaData[1]);
		}

		if (params.resolveCategories) {
			// The array is sized from the collection, so an empty collection gives an empty array
			// and no category DTOs.
			ICategoryHandle[] categoryHandles = (ICategoryHandle[]) executionWorkItem.getCollections()
			        .toArray(new ICategoryHandle[executionWorkItem.getCollections().size()]);

			// map categories to DTO's with items filled in
			CategoryDTO[] categoryDTOs = categoriesToDTO(categoryHandles,
			        (ICategoryRestService) getService(ICategoryRestService.class), getTestcaseExecutionRecordService(),
			        executionWorkItem, projectArea, true);
			dto.getCategories().addAll(Arrays.asList(categoryDTOs));
		}

		// custom attributes of this TER
		if (params.resolveCustomAttributes) {
			dto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(executionWorkItem));
		}

		IVersionedTestCaseHandle caseHandle = executionWorkItem.getTestCase();
		// get parent's TC Custom attributes
		if (caseHandle != null && params.resolveParentCustomAttributes) {
			try {
				versionedCase = (IVersionedTestCase) rSvc.fetchItem(executionWorkItem.getTestCase(), null);
			} catch (ItemNotFoundException infe) { // ignore }
			}
			if (versionedCase != null) {
				// For a snapshot, the test case state pinned by the snapshot's version state id is
				// read, not the current item. As a result, custom attributes match the snapshot.
				if (versionedCase.isSnapshot()) {
					ITestCaseHandle tcHandle = (ITestCaseHandle) ITestCase.ITEM_TYPE
					        .createItemHandle(versionedCase.getTestCase().getItemId(), versionedCase.getVersionStateId());
					testcase = (ITestCase) rSvc.fetchState(tcHandle, null);
				} else {
					testcase = (ITestCase) rSvc.fetchItem(versionedCase.getTestCase(), null);
				}
				dto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(testcase));
			}
		}
		// *** end of parent's TC Custom attributes ***

		if (caseHandle != null) {
			try {
				// The versioned test case is fetched again only when the custom attribute step
				// above did not load it. A test case that is not found leaves it null, and the
				// whole test case section is then skipped.
				versionedCase = versionedCase != null ? versionedCase
				        : (IVersionedTestCase) rSvc.fetchItem(caseHandle, null);
			} catch (ItemNotFoundException infe) { // ignore }
			}
			if (versionedCase != null) {
				// The current test case is fetched only if the custom attribute step did not load
				// one. For a snapshot it is then replaced by the pinned state below.
				if (testcase == null) {
					testcase = (ITestCase) rSvc.fetchItem(versionedCase.getTestCase(), null);
				}
				if (versionedCase.isSnapshot()) {
					IAuditableHandle testCaseHandle = (IAuditableHandle) ITestCase.ITEM_TYPE
					        .createItemHandle(versionedCase.getTestCase().getItemId(), versionedCase.getVersionStateId());
					testcase = (ITestCase) rSvc.fetchState(testCaseHandle, null);
					// A snapshot name is shown as the test case name followed by the snapshot name
					// in parentheses. For example, "Login (Baseline 2)".
					dto.setTestCaseName(
					        new StringBuilder(String.valueOf(testcase.getName())).append(" (").append(versionedCase.getName()).append(")").toString());
					dto.setTestCaseSnapshotRevision(versionedCase.getRevision());
				} else {
					dto.setTestCaseName(testcase.getName());
				}
				dto.setTestCaseState(testcase.getState());
				dto.setTestCaseId(String.valueOf(testcase.getId()));
				dto.setTestCaseVersionableItemId(versionedCase.getItemId().getUuidValue());
				dto.setTestCaseItemId(testcase.getItemId().getUuidValue());

				// get risk
				IRiskHandle risk = versionedCase.getRisk();
				if (risk != null) {
					// retrieve the risk summary
					String riskSummary = ((IRiskService) getService(IRiskService.class)).getRiskSummary(risk.getItemId(),
					        versionedCase.getRiskStateId());
					dto.setRisk(riskSummary);
				}

				// get parent's categories
				ICategoryHandle[] parentCategoryHandles = (ICategoryHandle[]) testcase.getCollections()
				        .toArray(new ICategoryHandle[testcase.getCollections().size()]);

				CategoryDTO[] parentCategoryDTOs = categoriesToDTO(
				        parentCategoryHandles, (ICategoryRestService) getService(ICategoryRestService.class),
				        (ITestArtifactCommon) getService(ITestCaseService.class), testcase, projectArea);
				for (CategoryDTO parentCategoryDTO : parentCategoryDTOs) {
					// Categories inherited from the test case are flagged so the client can tell
					// them apart from the record's own categories.
					parentCategoryDTO.setParentArtifactCategory(true);
				}

				dto.getCategories().addAll(Arrays.asList(parentCategoryDTOs));

				// test case scripts
				List<IVersionedExecutionScriptHandle> testcaseScriptHandles = versionedCase.getVScripts();
				IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
				for (IVersionedExecutionScriptHandle testcaseScriptHandle : testcaseScriptHandles) {
					IVersionedExecutionScript vScript = null;
					try {
						// A script that cannot be found is skipped, and so is an archived one.
						// Because of this, the id, name, numeric id, type and selection lists all
						// grow together and stay index-aligned.
						vScript = (IVersionedExecutionScript) rSvc.fetchItem(testcaseScriptHandle, null);
					} catch (ItemNotFoundException infe) { // ignore }
					}
					if (vScript != null && !vScript.isArchived()) {
						IExecutionScript script = scriptSvc.getExecutionScriptByProperty(vScript, null);
						dto.getTestCaseScriptIds().add(vScript.getItemId().getUuidValue());
						if (vScript.isSnapshot()) {
							// A snapshot script name also carries its revision and snapshot name.
							// For example, "Setup (3:Baseline 2)".
							dto.getTestCaseScriptNames().add(new StringBuilder(String.valueOf(script.getName())).append(" (").append(vScript.getRevision()).append(":").append(vScript.getName()).append(")").toString());
						} else {
							dto.getTestCaseScriptNames().add(script.getName());
						}
						dto.getTestCaseScriptNumericIds().add(script.getId());
						SimpleExtensionType type = scriptSvc.getTypeByIdOrName(script.getProcessArea(),
						        script.getScriptType());
						dto.getTestCaseScriptTypes().add(type.getId());

						// Get datapool and record selection
						ScriptDatapoolSelectionCriteriaDTO selectionDTO = RestFactory.eINSTANCE
						        .createScriptDatapoolSelectionCriteriaDTO();
						selectionDTO.setTestScriptVersionableItemId(testcaseScriptHandle.getItemId().getUuidValue());

						// Datapool selection is looked up only for manual scripts. Every kept
						// script still gets a selection DTO, possibly one holding only the script
						// id, so the lists stay aligned.
						if (script instanceof IManualExecutionScript) {
							ILinkServiceLibrary linkSvc = (ILinkServiceLibrary) ((ILinkService) getService(
							        ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class);
							String datapoolItemId = PlanningRestUtil.getDatapoolItemIdFromTestScript(linkSvc, rSvc, script);
							// set the datapool item id if exists
							if (datapoolItemId != null) {
								selectionDTO.setDatapoolItemId(datapoolItemId);
								DatapoolRecordSelectionDTO redordDTO = PlanningRestUtil
								        .getDataSelectionDTO(script, executionWorkItem.getTestCase(), rSvc, linkSvc);
								if (redordDTO != null) {
									selectionDTO.setRecordSelection(redordDTO);
								}
							}
						}
						dto.getTestScriptRecordSelections().add(selectionDTO);
					}
				}

			}
		}
		// ************************************************************

		// default scipt of TER
		IVersionedExecutionScriptHandle scripthandle = executionWorkItem.getVDefaultScript();
		// This variable is kept outside the block because it is the fallback source for the step
		// count when there is no current result.
		IVersionedExecutionScript vScript = null;
		if (scripthandle != null) {
			IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
			try {
				vScript = (IVersionedExecutionScript) rSvc.fetchItem(scripthandle, null);
			} catch (ItemNotFoundException infe) { // ignore }
			}
			if (vScript != null) {
				IExecutionScript script = scriptSvc.getExecutionScriptByProperty(vScript,
				        IRepositoryItemService.COMPLETE);
				if (vScript.isSnapshot()) {
					dto.setDefaultScriptName(
					        new StringBuilder(String.valueOf(script.getName())).append(" (").append(vScript.getName()).append(")").toString());
				} else {
					dto.setDefaultScriptName(script.getName());
				}
				dto.setDefaultScriptNumericId(script.getId());
				dto.setDefaultScriptId(vScript.getItemId().getUuidValue());

				SimpleExtensionType type = scriptSvc.getTypeByIdOrName(script.getProcessArea(), script.getScriptType());
				dto.setDefaultScriptType(type.getId());
			}

		}
		// ******************************************************

		// get test plan
		IVersionedTestPlanHandle planHandle = executionWorkItem.getTestPlan();
		IVersionedTestPlan versionedPlan = null;
		if (planHandle != null) {
			try {
				versionedPlan = (IVersionedTestPlan) rSvc.fetchItem(planHandle, null);
			} catch (ItemNotFoundException infe) { // ignore }
			}
			if (versionedPlan != null) {
				ITestPlan plan = null;
				if (versionedPlan.isSnapshot()) {
					IAuditableHandle testPlanHandle = (IAuditableHandle) ITestPlan.ITEM_TYPE
					        .createItemHandle(versionedPlan.getTestPlan().getItemId(),
					                versionedPlan.getVersionStateId());
					// A snapshot plan is read at its pinned state. If that state is missing, the
					// name and ids below are left unset.
					plan = (ITestPlan) rSvc.fetchState(testPlanHandle, null);

					if (plan != null) {
						dto.setTestPlanName(
						        new StringBuilder(String.valueOf(plan.getName())).append(" (").append(versionedPlan.getName()).append(")").toString());
						dto.setTestPlanSnapshotRevision(versionedPlan.getRevision());
					}

				} else {
					try {
						plan = (ITestPlan) rSvc.fetchItem(versionedPlan.getTestPlan(),
						        IRepositoryItemService.COMPLETE);
					} catch (ItemNotFoundException infe) { // ignore }
					}

					if (plan != null) {
						dto.setTestPlanName(plan.getName());
					}
				}

				if (plan != null) {
					dto.setTestPlanItemId(plan.getItemId().getUuidValue());
					dto.setTestPlanId(String.valueOf(plan.getId()));
					dto.setTestPlanVersionableItemId(versionedPlan.getItemId().getUuidValue());
					String[] planTeamAreaData = getTeamAreaData(versionedPlan.getProcessArea());
					if (planTeamAreaData != null) {
						dto.setTestPlanTeamAreaItemId(planTeamAreaData[0]);
					}
					// get plan sections
					if (params.resolveTestPlanSections) {
						List<SectionDTO> sectionsDto = sectionsToDTOs(plan.getSections());
						for (SectionDTO sectionDto : sectionsDto) {
							// Only the plan resources section is copied; the loop stops at the
							// first match.
							if ("com.ibm.rqm.planning.editor.section.planResources".equals(sectionDto.getId())) {
								dto.getTestPlanSections().add(sectionDto);
								break;
							}
						}
					}
				}
			}
		}
		// ******************************************************************

		// get test phase
		ITestPhaseHandle phaseHandle = executionWorkItem.getPhase();
		// The phase is resolved only if its item still exists. A phase state that is not found
		// leaves all three phase fields unset.
		if (phaseHandle != null && rSvc.itemExists(phaseHandle)) {
			ITestPhase phase = null;
			// get phase
			ISnapshotMapService snapshotMapSvc = (ISnapshotMapService) getService(ISnapshotMapService.class);
			try {
				phase = ExecutionRestServiceUtil.getTestPhaseStateIfNecessary(executionWorkItem, rSvc);
				dto.setPhaseName(TestPhaseUtil.getTestPhaseName(rSvc, snapshotMapSvc, versionedPlan, phase));
				dto.setPhaseItemId(phase.getItemId().getUuidValue());
				dto.setIterationItemId(phase.getIteration().getItemId().getUuidValue());
			} catch (ItemNotFoundException infe) { // ignore }
			}
		}

		// configuration
		AssetConfigurationHandle confH = executionWorkItem.getConfiguration();
		if (confH != null) {
			dto.setConfigId(confH.getItemId().getUuidValue());

			dto.setConfigName(ExecutionRestServiceUtil.getConfigurationName(rSvc, confH));
		}

		// channels
		ISavedChannelRestService scrSvc = (ISavedChannelRestService) getService(ISavedChannelRestService.class);
		// Channels are looked up even when the record has no configuration, so a null confH
		// reaches getChannelUUIDs.
		UUID[] channels = ExecutionRestServiceUtil.getChannelUUIDs(confH, rSvc, scrSvc, projectArea);
		if (channels != null && channels.length > 0) {
			ChannelDTO[] channelDtos = scrSvc.getChannels(channels, false);
			for (ChannelDTO channelDto : channelDtos) {
				dto.getChannels().add(channelDto);
			}
		}

		// Get some properties of current result
		IExecutionResultHandle resultH = executionWorkItem.getCurrentResult(rSvc);
		if (resultH != null) {
			IExecutionResult currentResult = (IExecutionResult) rSvc.fetchItem(resultH, null);
			// The current result is summarized only when its archive flag matches the record's.
			// This keeps an archived result off a live record and a live result off an archived
			// record. The step counts below are copied in either case.
			if (currentResult.isArchived() == executionWorkItem.isArchived()) {
				IVersionedExecutionScriptHandle currentResultScriptHandle = currentResult.getVScript();
				if (currentResultScriptHandle != null) {
					try {
						IVersionedExecutionScript vCurrentResultScript = (IVersionedExecutionScript) rSvc.fetchItem(
						        currentResultScriptHandle,
						        null);
						dto.setCurrentResultScriptId(vCurrentResultScript.getItemId().getUuidValue());
					} catch (ItemNotFoundException infe) { // ignore }
					}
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
				// resolveBuild is set on the shared params and is not restored afterwards, so
				// later uses of params in this method also resolve builds.
				params.resolveBuild = true;

				// Use Link Index if PLE is enabled and the link type is not local
				boolean useLinkIndex = false;
				boolean originalResolveDefects = params.resolveDefects;
				// When link indexing applies, defect resolution is turned off for this call, and
				// the finally block restores the caller's value. In the other branch,
				// resolveDefects is overwritten with traceabilityViewType and is never restored.
				if (params.isPLEEnabledInProject && params.gcConfigValue != null &&
				        !LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult")) {
					useLinkIndex = true;

				} else {
					params.resolveDefects = traceabilityViewType;
				}
				try {
					if (useLinkIndex) {
						params.resolveDefects = false;
					}

					ExecutionResultSummaryDTO[] summaryDTOs = errSvc.toSummaryDTO(
					        new IExecutionResult[] { currentResult }, params);

					// toSummaryDTO is given a one-element array, so only index 0 is read.
					dto.setCurrentResult(summaryDTOs[0]);

				} finally {
					if (useLinkIndex) {
						params.resolveDefects = originalResolveDefects;
					}
				}

			}
			// A negative count is treated as unset and leaves the DTO's own value in place.
			if (currentResult.getScriptStepCount() >= 0) {
				dto.setScriptStepCount(currentResult.getScriptStepCount());
			}
			if (currentResult.getScriptStepCountAttempted() >= 0) {
				dto.setScriptStepCountAttempted(currentResult.getScriptStepCountAttempted());
			}
			if (currentResult.getScriptStepCountBlocked() >= 0) {
				dto.setScriptStepCountBlocked(currentResult.getScriptStepCountBlocked());
			}
			if (currentResult.getScriptStepCountDeferred() >= 0) {
				dto.setScriptStepCountDeferred(currentResult.getScriptStepCountDeferred());
			}
			if (currentResult.getScriptStepCountFailed() >= 0) {
				dto.setScriptStepCountFailed(currentResult.getScriptStepCountFailed());
			}
			if (currentResult.getScriptStepCountInconclusive() >= 0) {
				dto.setScriptStepCountInconclusive(currentResult.getScriptStepCountInconclusive());
			}
			if (currentResult.getScriptStepCountPassed() >= 0) {
				dto.setScriptStepCountPassed(currentResult.getScriptStepCountPassed());
			}
			if (currentResult.getScriptStepCountPermFailed() >= 0) {
				dto.setScriptStepCountPermFailed(currentResult.getScriptStepCountPermFailed());
			}

		} else if (vScript != null) {
			// no current result: take the step count from the default script
			dto.setScriptStepCount(vScript.getScriptStepCount());
		}

		// Set last rollup result
		if (params.resolveRollupResult && executionWorkItem.getLastRollupResult(rSvc) != null) {
			// The rollup result needs only its own fields, so every nested resolution is switched
			// off.
			IExecutionResultRestService.ParamsToExecResultDTO dtoParams = new IExecutionResultRestService.ParamsToExecResultDTO();
			dtoParams.resolveMinimalTestCase = false;
			dtoParams.resolveTestCase = false;
			dtoParams.resolveTestPlan = false;
			dtoParams.resolveTestPhase = false;
			dtoParams.resolveCategories = false;
			dtoParams.resolveTER = false;
			dtoParams.resolveBuild = false;
			dtoParams.resolveOwner = false;
			dtoParams.resolveOriginator = false;
			dtoParams.resolveChannel = false;
			dtoParams.resolveESignatureRecords = false;
			dtoParams.resolveProperties = false;
			IExecutionResultHandle rollupResultHandle = executionWorkItem.getLastRollupResult(rSvc);
			IExecutionResult rollupResult = (IExecutionResult) rSvc.fetchItem(rollupResultHandle, null);
			ExecutionResultSummaryDTO[] dtos = errSvc.toSummaryDTO(new IExecutionResult[] { rollupResult }, dtoParams);
			dto.setLastRollupResult(dtos[0]);
		}

		// Get some properties of current TER request
		IAdapterRequestService adapterSvc = (IAdapterRequestService) getService(IAdapterRequestService.class);
		int requestId = adapterSvc.findTERCurrentRequestId(projectArea, executionWorkItem);
		// A request id of zero or less means there is no current request, and the field stays
		// unset.
		if (requestId > 0) {
			dto.setCurrentRequestId(Integer.toString(requestId));
		}
		// This is a fallback for when the summary above did not set a current result, for example
		// because the archive flags differed. Here the result is accepted when it is live, or when
		// the record was cloned for a snapshot.
		if (!RestUtils.isParameterSet(dto.getCurrentResultItemId())) {
			IExecutionResultHandle currentResultHandle = executionWorkItem.getCurrentResult(rSvc);
			if (currentResultHandle != null) {
				IExecutionResult currentResult = (IExecutionResult) rSvc.fetchItem(currentResultHandle, null);
				// The cast assumes the record is always the TestcaseExecutionRecord model class.
				if (!currentResult.isArchived() || ((TestcaseExecutionRecord) executionWorkItem).isClonedForSnapshot()) {
					IVersionedExecutionScriptHandle currentResultScriptHandle = currentResult.getVScript();
					if (currentResultScriptHandle != null) {
						IVersionedExecutionScript vCurrentResultScript = (IVersionedExecutionScript) rSvc.fetchItem(
						        currentResultScriptHandle,
						        null);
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

		// results history
		if (resolveResults) {
			ItemsVisitor iv = new ItemsVisitor() {

				@Override
				public void processItems(IItem[] items) throws TeamRepositoryException {
					List<IExecutionResult> ERs = new ArrayList<IExecutionResult>(items.length);
					for (IItem item : items) {
						// Add Execution Results
						// Exclude the results which are archived and not snapshot
						IExecutionResult er = (IExecutionResult) item;
						// History keeps live results and snapshot clones. Archived results are
						// kept only when the record itself is archived.
						if (!er.isArchived() || er.isClonedForSnapshot()) {
							ERs.add((IExecutionResult) item);
						} else if (executionWorkItem.isArchived() && er.isArchived()) {
							ERs.add((IExecutionResult) item);
						}
					}
					int totalERs = ERs.size();
					// An empty batch adds nothing and skips the service call.
					if (totalERs > 0) {

						ExecutionResultSummaryDTO[] dtos = errSvc.toSummaryDTO(ERs.toArray(new IExecutionResult[totalERs]),
						        params);
						dto.getResults().addAll(Arrays.asList(dtos));
					}
				}
			};

			IExecutionResultService resultSvc = (IExecutionResultService) getService(IExecutionResultService.class);
			IExecutionResultHandle[] erhs = resultSvc.findExecutionResultWithTestcaseExecutionRecord(
			        (ITestcaseExecutionRecordHandle) executionWorkItem.getItemHandle(), true, projectArea);

			iv.fetchAndProcess(erhs, rSvc);
		}

		// Add test suite execution records
		if (params.resolveTSERs) {
			ITestSuiteExecutionRecord[] tsers = ((ITestSuiteExecutionRecordService) getService(
			        ITestSuiteExecutionRecordService.class)).findAllTestExecutionSuiteByTestCaseTestPlanTestPhaseConfiguration(
			                executionWorkItem.getTestCase(),
			                executionWorkItem.getTestPlan(), executionWorkItem.getPhase(), executionWorkItem.getConfiguration(), false,
			                projectArea);

			if (tsers.length > 0) {
				for (ITestSuiteExecutionRecord tser : tsers) {
					dto.getTserSummary().add(testExecutionSuiteToMinimalSummaryDTO(tser));
				}
			}
		}

		// Add requirements
		if (params.resolveRequirements) {
			// The requirement links need the versioned test case. It is fetched here if no earlier
			// section loaded it.
			versionedCase = versionedCase != null ? versionedCase
			        : (IVersionedTestCase) rSvc.fetchItem(executionWorkItem.getTestCase(), null);
			// add the requirements
			TestArtifactLinkTypeDTO linkTypeDTO = getLinkTypeDTOByType(versionedCase,
			        "com.ibm.rqm.planning.linktype.testcase.validatesRequirement");
			if (linkTypeDTO != null) {
				dto.getLinkTypeDTOs().add(linkTypeDTO);
			}
		}

		IQualityManagerConfigurationExecutionService fgcExecution = (IQualityManagerConfigurationExecutionService) getService(
		        IQualityManagerConfigurationExecutionService.class);
		dto.setFgc(fgcExecution.getFGCInfoDTO(executionWorkItem));
		return dto;
	}

}
