package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rational.test.lm.catalog.common.ISavedChannelRestService;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.rest.dto.ChannelDTO;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.service.IAdapterRequestService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionWorkItemDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionWorkItemSummaryDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.web.rest.dto.DatapoolRecordSelectionDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionScriptDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ManualExecutionScriptDTO;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotInfo;
import com.ibm.rqm.planning.common.web.rest.dto.TestCaseDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestPlanDTO;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.process.common.web.process.dto.ProcessFactory;
import com.ibm.rqm.process.common.web.process.dto.TestPhaseDTO;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;

/**
 * Builds minimal REST DTOs for test case execution records, filling in their test plan, default
 * script, test case scripts, current result and channels.
 */
public class TestcaseExecutionRecordRestService extends ExecutionArtifactRestCommon implements
		ITestcaseExecutionRecordRestService, ExecutionConstants
{
	/*==========================================
	 * Common Operations
	 *==========================================*/

	/**
	 * Transfer TER into minimal DTO.
	 * 
	 * @param executionWorkItem
	 *            - TER
	 * @throws TeamRepositoryException
	 */
	private ExecutionWorkItemDTO executionWorkItemToMinimalDTO(
			ITestcaseExecutionRecord executionWorkItem) throws TeamRepositoryException
	{
		ExecutionWorkItemDTO dto = RestFactory.eINSTANCE.createExecutionWorkItemDTO();

		IRepositoryItemService rSvc = getItemService();

		// When team area data is returned, element 0 is the team area and element 1 is its name.
		String[] teamAreaData = getTeamAreaData(executionWorkItem.getProcessArea());
		if (teamAreaData != null)
		{
			dto.setTeamArea(teamAreaData[0]);
			dto.setTeamAreaName(teamAreaData[1]);
		}

		IVersionedExecutionScriptHandle scripthandle = executionWorkItem.getVDefaultScript();
		if (scripthandle != null)
		{
			IVersionedExecutionScript test = (IVersionedExecutionScript) rSvc.fetchItem(
					scripthandle, null);

			if (!test.isArchived())
			{
				IExecutionScript script = ((IExecutionScriptService) this.getService(IExecutionScriptService.class))
						.getExecutionScript(test);
				if (!script.isArchived())
				{
					// The default script is added only when both the versioned wrapper and the
					// script it resolves to are not archived. A script that is neither manual nor
					// remote gives null here and is dropped.
					ExecutionScriptDTO scriptDTO = toMinimalScriptDto(test, script, executionWorkItem.getTestCase());

					if (scriptDTO != null)
					{
						dto.setDefaultScript(scriptDTO);
					}
				}
			}
		}

		IVersionedTestPlanHandle planHandle = executionWorkItem.getTestPlan();
		if (planHandle != null)
		{
			IVersionedTestPlan plan = (IVersionedTestPlan) rSvc.fetchItem(planHandle, null);
			TestPlanDTO planDto = testPlanToMinimalDTO(plan);
			dto.setTestPlan(planDto);
		}

		if (executionWorkItem.getPhase() != null)
		{
			TestPhaseDTO phaseDTO = ProcessFactory.eINSTANCE.createTestPhaseDTO();
			phaseDTO.setItemId(executionWorkItem.getPhase().getItemId().getUuidValue());
			dto.setPhase(phaseDTO);
		}

		// The numeric id is sent as a string, for example 42 becomes "42".
		dto.setId(new Integer(executionWorkItem.getId()).toString());
		dto.setItemId(executionWorkItem.getItemId().getUuidValue());
		dto.setName(executionWorkItem.getName());
		IArtifactPriorityConfigRestService pSvc = (IArtifactPriorityConfigRestService) this
				.getService(IArtifactPriorityConfigRestService.class);
		IArtifactPriorityConfigRestService.ParamsGetConfig param = new IArtifactPriorityConfigRestService.ParamsGetConfig();
		// The project area is resolved once here and reused for the priority lookup, the adapter
		// request lookup and the channel lookup below.
		IProjectAreaHandle projectArea = ProcessAreaRepository.make(getItemService())
				.readProjectAreaProperty(executionWorkItem.getProcessArea());

		param.projectArea = projectArea.getItemId().getUuidValue();
		// The record stores a priority id; the priority service maps it to the value set on the
		// DTO within this project area.
		param.id = executionWorkItem.getExecutionPriority();
		dto.setExecutionPriority(pSvc.getArtifactPriority(param));

		dto.setEstimate(executionWorkItem.getEstimate());
		dto.setTimeSpent(executionWorkItem.getTimeSpent());

		// Only a positive request id is written; zero or a negative value leaves the current
		// request id unset.
		int requestId = ((IAdapterRequestService) this.getService(IAdapterRequestService.class))
				.findTERCurrentRequestId(projectArea, executionWorkItem);
		if (requestId > 0)
		{
			dto.setCurrentRequestId(Integer.toString(requestId));
		}

		IExecutionResultHandle resultH = executionWorkItem.getCurrentResult(rSvc);
		if (resultH != null)
		{
			IExecutionResult result = (IExecutionResult) this.getItemService().fetchItem(resultH,
					null);
			ExecutionResultDTO[] rdtos = ((IExecutionResultRestService) this
					.getService(IExecutionResultRestService.class))
					.toMinimalDTO(new IExecutionResult[] { result });
			// Only one result is passed in, so the first entry of the returned array is the
			// matching DTO.
			dto.setCurrentResult(rdtos[0]);
		}

		// testcase object
		IVersionedTestCase vTestCase = (IVersionedTestCase) this.getItemService().fetchItem(
				executionWorkItem.getTestCase(), null);
		// Unlike the script loop, a failure fetching the test case or its versioned wrapper is not
		// caught and ends the whole conversion.
		ITestCase testcase = (ITestCase) this.getItemService().fetchItem(vTestCase.getTestCase(),
				null);

		TestCaseDTO testcaseDTO = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE
				.createTestCaseDTO();

		testcaseDTO.setName(testcase.getName());
		testcaseDTO.setId(testcase.getId());

		// scripts
		for (IVersionedExecutionScriptHandle handle : (IVersionedExecutionScriptHandle[]) vTestCase.getVScripts().toArray(
				new IVersionedExecutionScriptHandle[vTestCase.getVScripts().size()]))
		{
			// A script that cannot be fetched is skipped, so one bad handle does not fail the
			// whole record; the test case DTO just lists fewer scripts.
			try
			{
				IVersionedExecutionScript vScript = (IVersionedExecutionScript) this
						.getItemService().fetchItem(handle, null);
				if (!vScript.isArchived())
				{
					IExecutionScript script = ((IExecutionScriptService) this.getService(IExecutionScriptService.class))
							.getExecutionScript(vScript);
					if (!script.isArchived())
					{
						ExecutionScriptDTO scriptDTO = toMinimalScriptDto(vScript, script, vTestCase);

						if (scriptDTO != null)
						{
							testcaseDTO.getScripts().add(scriptDTO);
						}
					}
				}
			}
			catch (TeamRepositoryException e)
			{
				// script could not be fetched; skip it
			}
		}

		dto.setTestCase(testcaseDTO);

		// configuration and channels
		AssetConfigurationHandle confH = executionWorkItem.getConfiguration();
		if (confH != null)
		{
			dto.setConfiguration(confH.getItemId().getUuidValue());
		}
		ISavedChannelRestService scrSvc = (ISavedChannelRestService) this.getService(ISavedChannelRestService.class);
		// The channel lookup runs even when the configuration handle is null. Channels are added
		// only when the lookup returns a non-empty array.
		UUID[] channels = ExecutionRestServiceUtil.getChannelUUIDs(confH, rSvc, scrSvc,
				projectArea);
		if (channels != null && channels.length > 0)
		{
			ChannelDTO[] channelDtos = scrSvc.getChannels(channels, false);
			for (ChannelDTO channelDto : channelDtos)
			{
				dto.getChannels().add(channelDto);
			}
		}

		return dto;
	}

	/**
	 * Transfer from {@link IExecutionScript} to minimal {@link ExecutionScriptDTO}.
	 * 
	 * @param vScript
	 *            - VScript
	 * @param script
	 *            - Script
	 * @throws TeamRepositoryException
	 */
	private ExecutionScriptDTO toMinimalScriptDto(IVersionedExecutionScript vScript,
			IExecutionScript script, IVersionedTestCaseHandle vtch) throws TeamRepositoryException
	{
		IRepositoryItemService rSvc = (IRepositoryItemService) this.getService(IRepositoryItemService.class);

		ExecutionScriptDTO scriptObj = null;

		// Returns null when either argument is null, or when the script is neither manual nor
		// remote.
		if (vScript != null && script != null)
		{
			// Only manual scripts carry datapool data. The record selection is looked up only when
			// a datapool is linked, and is set only when one exists.
			if (script instanceof IManualExecutionScript)
			{
				scriptObj = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE
						.createManualExecutionScriptDTO();

				{
					// datapool
					ILinkServiceLibrary linkSvc = (ILinkServiceLibrary) ((ILinkService) this.getService(ILinkService.class))
							.getServiceLibrary(ILinkServiceLibrary.class);
					String datapoolItemId = PlanningRestUtil.getDatapoolItemIdFromTestScript(
							linkSvc, rSvc, script);
					if (datapoolItemId != null)
					{
						scriptObj.setDatapoolItemId(datapoolItemId);

						DatapoolRecordSelectionDTO selectionDTO = PlanningRestUtil
								.getDataSelectionDTO(script, vtch, rSvc, linkSvc);
						if (selectionDTO != null)
						{
							((ManualExecutionScriptDTO) scriptObj)
									.setDatapoolRecordSelection(selectionDTO);
						}
					}
				}

			} else if (script instanceof IRemoteExecutionScript)
			{
				scriptObj = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE
						.createRemoteExecutionScriptDTO();
			}

			// If the script is neither manual nor remote, scriptObj is still null at this point.
			scriptObj.setVersionableItemId(vScript.getItemId().getUuidValue());
			IExecutionScriptService scriptSvc = (IExecutionScriptService) this
					.getService(IExecutionScriptService.class);
			scriptObj.setScriptType(scriptSvc.getTypeByIdOrName(script.getProcessArea(),
					script.getScriptType()));
			scriptObj.setItemId(script.getItemId().getUuidValue());
			scriptObj.setStateId(script.getStateId().getUuidValue());
			// Snapshot versions get a name suffix built from a new, empty SnapshotInfo rather than
			// from the script's own snapshot data.
			if (vScript.isSnapshot())
			{
				SnapshotInfo snapshotInfo = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE
						.createSnapshotInfo();
				scriptObj.setName(script.getName() + getSnapshotPostfixName(snapshotInfo));
			} else
			{
				scriptObj.setName(script.getName());
			}
			// Callers in this class pass only non-archived scripts, so this is false for them.
			scriptObj.setArchived(script.isArchived());
		}

		return scriptObj;
	}

	/**
	 * Transfer from {@link IVersionedTestPlan} to Test Plan DTO.
	 * 
	 * @param versionable
	 *            - Versioned Test Plan
	 * @throws TeamRepositoryException
	 */
	private TestPlanDTO testPlanToMinimalDTO(IVersionedTestPlan versionable)
			throws TeamRepositoryException
	{
		TestPlanDTO dto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE
				.createTestPlanDTO();

		dto.setVersionableItemId(versionable.getItemId().getUuidValue());
		dto.setArchived(versionable.isArchived());
		dto.setPurged(versionable.isPurged());

		ITestPlan testPlan = null;
		// Snapshots are read with fetchState using the plan's item id and the stored version state
		// id, so the DTO shows the plan as it was when the snapshot was taken. Purged snapshots
		// skip this branch and go through fetchItem instead.
		if (versionable.isSnapshot() && (versionable.isPurged() == false))
		{
			// Resolve snapshot state
			IAuditableHandle testPlanHandle = (IAuditableHandle) ITestPlan.ITEM_TYPE
					.createItemHandle(versionable.getTestPlan().getItemId(),
							versionable.getVersionStateId());
			testPlan = (ITestPlan) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchState(
					testPlanHandle, null);
		} else
		{
			try
			{
				testPlan = (ITestPlan) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(
						versionable.getTestPlan(), null);
			} catch (ItemNotFoundException e)
			{
				// test plan no longer exists
				testPlan = null;
			}
			// When the live plan is gone, the DTO keeps only the versionable id, archived and
			// purged flags; id, name and every later field stay unset.
			if (testPlan == null)
			{
				return dto;
			}

		}
		dto.setId(testPlan.getId());
		dto.setName(testPlan.getName());
		dto.setItemId(testPlan.getItemId().getUuidValue());
		// A purged plan reports only id, name and item id. Snapshot info, state, iteration and
		// team area are left out.
		if (versionable.isPurged())
		{
			return dto;
		}

		if (versionable.isSnapshot())
		{
			SnapshotInfo snapshotInfo = createSnapshotInfo(versionable);
			dto.setSnapshotInfo(snapshotInfo);
		}

		dto.setState(testPlan.getState());
		if (testPlan.getIteration() != null)
		{
			dto.setRootIteration(testPlan.getIteration().getItemId().getUuidValue());
		}
		String[] teamAreaData = getTeamAreaData(testPlan.getProcessArea());
		if (teamAreaData != null)
		{
			dto.setTeamArea(teamAreaData[0]);
			dto.setTeamAreaName(teamAreaData[1]);
		}
		return dto;

	}

	/**
	 * Transfer TER into minimal summary DTO.
	 * 
	 * @param executionWorkItem
	 *            - TER
	 * @throws TeamRepositoryException
	 */
	private ExecutionWorkItemSummaryDTO executionWorkItemToMinimalSummaryDTO(
			ITestcaseExecutionRecord executionWorkItem) throws TeamRepositoryException
	{
		ExecutionWorkItemSummaryDTO dto = RestFactory.eINSTANCE.createExecutionWorkItemSummaryDTO();

		IRepositoryItemService rSvc = (IRepositoryItemService) this.getService(IRepositoryItemService.class);

		dto.setName(executionWorkItem.getName());
		dto.setId(new Integer(executionWorkItem.getId()).toString());
		dto.setItemId(executionWorkItem.getItemId().getUuidValue());
		dto.setStateId(CommonUtils.resolveStateIdValue(executionWorkItem, rSvc));
		String[] teamAreaData = getTeamAreaData(executionWorkItem.getProcessArea());
		if (teamAreaData != null)
		{
			dto.setTeamArea(teamAreaData[0]);
			dto.setTeamAreaName(teamAreaData[1]);
		}
		return dto;
	}

}
