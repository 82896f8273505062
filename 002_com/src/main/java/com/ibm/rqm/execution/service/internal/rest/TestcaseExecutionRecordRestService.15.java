package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rational.test.lm.common.model.AssetConfiguration;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.model.Channel;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rational.test.lm.sequencer.common.IJobScheduler;
import com.ibm.rational.test.lm.sequencer.common.model.ScheduleType;
import com.ibm.rational.test.lm.sequencer.common.service.rest.IJobSchedulerRestService;
import com.ibm.rqm.common.service.BucketLockCollisionException;
import com.ibm.rqm.common.service.IBucketLockService;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ItemVisitor;
import com.ibm.rqm.datapool.common.IDatapoolHandle;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecordHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.service.IExecutionCopyUtilService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.ITestcaseExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.util.ExecutionResultUtil;
import com.ibm.rqm.integration.common.DuplicateResourceException;
import com.ibm.rqm.keyword.common.IKeyword;
import com.ibm.rqm.keyword.common.service.rest.IKeywordRestService;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IExecutionElement2Helper;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScriptStepLookup;
import com.ibm.rqm.planning.common.ITestSuiteStep;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.service.IExecutionElement2Service;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptStepLookupService;
import com.ibm.rqm.planning.common.service.rest.IAdvisorConfigurationRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.TestCaseSummaryDTO;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TestcaseExecutionRecordRestService extends TestArtifactCountRestCommon implements ITestcaseExecutionRecordRestService, ExecutionConstants {

	public TestCaseSummaryDTO[] postGetTERCoverage(
			ParamsTERCoverage paramsTERCoverage) throws TeamRepositoryException {
		return getTERCoverage(paramsTERCoverage);
	}
	
	/**
	 * Check if keyword should pick up script from unassigned channel.
	 */
	private boolean checkScriptSelectionFromUnassginedChannelAllowed(IProcessAreaHandle processArea) throws TeamRepositoryException{
		
		/*
		 * Do not select the default script if Restrict Script Selection From Unassigned Channel advisor was enabled.
		 */
		
		IAdvisorConfigurationRestService advSvc = (IAdvisorConfigurationRestService) getService(IAdvisorConfigurationRestService.class);
		IAdvisorConfigurationRestService.ParamsGetAdvisorConfiguration advParam = new IAdvisorConfigurationRestService.ParamsGetAdvisorConfiguration();
		advParam.processArea = processArea.getItemId().getUuidValue();
		advParam.artifactType = "TestCase"; //$NON-NLS-1$
		String[] enabledAdvisors = advSvc.getAdvisorsEnabledForExecuteOperation(advParam);
		// Defaults to allowing the fallback; only an exact match of the restricting advisor id
		// turns it off.
		boolean chooseScriptFromUnassignedChannel = true;
		for (String enabledAdvisor : enabledAdvisors) {
			if (enabledAdvisor.equals("com.ibm.rqm.execution.testcase.execute.advisors.RestrictScriptSelectionFromUnassignedChannelConstraintAdvisor")) { //$NON-NLS-1$
				//When the RestrictScriptSelectionFromUnassignedChannel 
				// advisor is enabled, keywords do not use default script unless associated with current channel
				chooseScriptFromUnassignedChannel = false;
				
				break;
			}
		}
			
			return chooseScriptFromUnassignedChannel;
	}
	
	/*
	 *  Get the script for a keyword element, record which of its steps use datapools and determine if the given datapool is used
	 */
	private boolean updateDpUseInKeyowrsAndCheckIfMainDpUsedInKeyword(IRepositoryItemService rSvc, ILinkServiceLibrary linkSvc, Map<UUID, boolean[]> keywordDatapoolUseMap, IExecutionElement2 kwdElement, IDatapoolHandle datapoolH, ChannelHandle channelH, IProcessAreaHandle processArea) throws TeamRepositoryException {
		IKeyword keyword = null;
		// The advisor lookup runs on every call, even when a channel-specific script is found and
		// the result is not used.
		boolean chooseScriptFromUnassignedChannel = checkScriptSelectionFromUnassginedChannelAllowed(processArea);
		IExecutionScript keywordScript = null;
		boolean datapoolUsed = false;
		int size = 0;
		IItemHandle keywordH = kwdElement.getKeyword();
		if(keywordH == null) return false; // the keyword is invalid
		keyword = (IKeyword) rSvc.fetchItem(keywordH, IRepositoryItemService.COMPLETE);
		
		// Get the keyword restService and use getDefaultScriptForChannel()
		IKeywordRestService kSvc = (IKeywordRestService) getService(IKeywordRestService.class);
		IVersionedExecutionScriptHandle vScriptH = null;
		// If the channel is not assigned, use the default script associated with the keyword
		if(channelH == null){
			vScriptH = keyword.getVDefaultScript();
			if(vScriptH == null){
				throw new TeamRepositoryException(MessageFormat.format(Messages.getClientString("KeywordNotHavingDefaultScript"), keyword.getName()));	  //$NON-NLS-1$
			}
		}else{
			vScriptH = kSvc.getDefaultScriptForChannel(keyword, channelH);
			if(vScriptH == null){
				// With a channel but no channel script, falling back to the default script is
				// allowed only when the restricting advisor is off; otherwise an error names the
				// keyword and channel.
				if(chooseScriptFromUnassignedChannel){
					vScriptH = keyword.getVDefaultScript();
					if(vScriptH == null){
						Channel channel = (Channel) rSvc.fetchItem(channelH,null);
						throw new TeamRepositoryException(MessageFormat.format(Messages.getClientString("KeywordChannelAndUnassignedNotHavingDefaultScript"), keyword.getName(), channel.getName()));  //$NON-NLS-1$
					}
				} else {
					Channel channel = (Channel) rSvc.fetchItem(channelH,null);
				   throw new TeamRepositoryException(MessageFormat.format(Messages.getClientString("KeywordChannelNotHavingDefaultScript"), keyword.getName(), channel.getName()));  //$NON-NLS-1$
				}
			}
		}
		
		keywordScript = ((IExecutionScriptService) getService(IExecutionScriptService.class)).getExecutionScriptByHandle(vScriptH);
		// For manual scripts only, check if datapools are used in this keyword
		if (keywordScript instanceof IManualExecutionScript) {
			IReference reference = linkSvc.referenceFactory().createReferenceToItem(keywordScript);
			ILinkCollection links = linkSvc.findLinksBySource(
					"com.ibm.rqm.datapool.linkType.executionScript", reference //$NON-NLS-1$
					).getAllLinksFromHereOn();
			// A script with no datapool link returns false and leaves the map untouched for this
			// keyword.
			if (links.size() > 0) {
				// only the first linked datapool is used
				ILink link = (ILink) links.iterator().next(); 
				IDatapoolHandle keyDatapoolH = (IDatapoolHandle) link.getTargetRef().resolve();
				IManualExecutionScript manualScript = ((IManualExecutionScript) keywordScript);
				IManualExecutionScriptStepLookupService lookupSvc = (IManualExecutionScriptStepLookupService) getService(IManualExecutionScriptStepLookupService.class);
				IExecutionElement2Service elem2Svc = (IExecutionElement2Service) getService(IExecutionElement2Service.class);
				IManualExecutionScriptStepLookup lookup = lookupSvc.findScriptStepLookupByScript_StateId(manualScript, CommonUtils.resolveStateId(manualScript, rSvc));
				List<IExecutionElement2Helper> helpers = lookup.getElement2Helpers();
				// Process all the helpers and track which steps use a datapool.
				boolean[] datapoolUseIndex = new boolean[helpers.size()];
				// The map entry is stored before the loop, so it is replaced on each call for the
				// same keyword.
				keywordDatapoolUseMap.put(keyword.getItemId(), datapoolUseIndex);
				int index = 0;
				for(IExecutionElement2Helper helper : helpers){
					IExecutionElement2 element = elem2Svc.getExecutionElement2State(helper);
					IReference sourceRef = IReferenceFactory.INSTANCE.createReferenceToItem(element);
					// tests if this dp is used in this execution element
					size = linkSvc.findLinksBySource(
							"com.ibm.rqm.datapool.linkType.executionElement", sourceRef //$NON-NLS-1$
							).getResultSize();
					if( size > 0 ){
						datapoolUseIndex[index] = true;
						// The given datapool counts as used only when the script's first linked
						// datapool matches it and at least one step has a datapool link; a step's
						// own link target is not compared.
						if(keyDatapoolH.sameItemId(datapoolH)){
							datapoolUsed = true;
						}
					}
					index++;
				}
				return datapoolUsed;
			}
		}
		return datapoolUsed;
	}

	private IJobScheduler scheduleTER(
			ITestcaseExecutionRecord ter, IProjectAreaHandle projectArea, ParametersPostExecute params) throws TeamRepositoryException
	{
		// Scheduling requires the execute permission on the record's own process area; the check
		// runs before any job data is built, so a denied caller schedules nothing.
		IPermissionService permSvc = (IPermissionService) getService(IPermissionService.class);
		permSvc.assertPermissionProcessAreaHandle(ter.getProcessArea(), "com.ibm.rqm.planning.testcase.execute", "execute"); //$NON-NLS-1$ //$NON-NLS-2$

		// The custom data travels to the scheduled job as one JSON string; optional fields are
		// added only when set, so the executing side sees them as absent rather than empty.
		JSONObject asJSON = new JSONObject();
		asJSON.put("version", "1.0"); //$NON-NLS-1$ //$NON-NLS-2$
		asJSON.put("projectArea", params.projectArea);
		asJSON.put("scriptId", params.scriptId);
		if(params.scriptItemid != null){
			asJSON.put("scriptItemid", params.scriptItemid.getUuidValue());
		}
		asJSON.put("executeOnlyReserved", params.executeOnlyReserved);
		
		// An adapter id takes precedence; the adapter item id is sent only when no adapter id is
		// given, so at most one of the two is ever present.
		if (RestUtils.isParameterSet(params.adapterId)) 
			asJSON.put("adapterId", params.adapterId);
		else if (RestUtils.isParameterSet(params.adapterItemId)) 
			asJSON.put("adapterItemId", params.adapterItemId.getUuidValue());
		
		asJSON.put("appendVariableMap", params.appendVariableMap);
		
		if (RestUtils.isParameterSet(params.buildRecordItemId)) 
			asJSON.put("buildRecordItemId", params.buildRecordItemId.getUuidValue());
		
		// Likewise the execution work item is named by item id when set, and by its plain id only
		// as a fallback.
		if (RestUtils.isParameterSet(params.ewiItemId)) 
			asJSON.put("ewiItemId", params.ewiItemId.getUuidValue());
		else if (params.ewiId != null) 
			asJSON.put("ewiId", params.ewiId);
		
		if (RestUtils.isParameterSet(params.owner)) 
			asJSON.put("owner", params.owner);
		
		// End time and workflow state are only meaningful with an explicit result state, so both
		// are skipped when no state is passed even if they are set.
		if (RestUtils.isParameterSet(params.state)) {
			asJSON.put("state", params.state);
			
			// An end time of zero or less is treated as unset and left out.
			if (params.endTime > 0) 
				asJSON.put("endTime", params.endTime);
			if (RestUtils.isParameterSet(params.workflowState)) 
				asJSON.put("workflowState", params.workflowState);		
		}
			
		if (RestUtils.isParameterSet(params.channelId)) 
			asJSON.put("channelItemId", params.channelId.getUuidValue());
			
		IJobSchedulerRestService scheduleSvc = (IJobSchedulerRestService) getService(IJobSchedulerRestService.class);
		
		IJobSchedulerRestService.PostJobScheduleParameter jobParams = new IJobSchedulerRestService.PostJobScheduleParameter();
		jobParams.isNewItem = true;
		jobParams.projectArea = projectArea.getItemId();
		
		jobParams.scheduleParam = new IJobSchedulerRestService.ScheduleParameter();
		// Activation, expiry and run time all use the same instant, giving a one-time job that
		// fires once at scheduleOn.
		jobParams.scheduleParam.activationDate = params.scheduleOn;
		jobParams.scheduleParam.expiryDate = params.scheduleOn;
		jobParams.scheduleParam.time = params.scheduleOn;
		jobParams.scheduleParam.type = ScheduleType.ONETIME_LITERAL;
		
		jobParams.jobParam = new IJobSchedulerRestService.JobParameter();
		jobParams.jobParam.jobItemId = ter.getItemId();
		jobParams.jobParam.jobType = ITestcaseExecutionRecord.ITEM_TYPE.getName();
		jobParams.jobParam.operation = "execute"; //$NON-NLS-1$
		
		jobParams.jobParam.customData = asJSON.toString();
		
		jobParams.name = ter.getName();
		
		return scheduleSvc.postJobScheduler(jobParams);
	}

	public int postCopyTER(ParamsTERCopy paramsTERCopy)
			throws TeamRepositoryException {
		// No work item ids means nothing to copy; the call fails instead of returning zero.
		if(!RestUtils.isParameterSet(paramsTERCopy.ewiItemIds)){
			throw new TeamRepositoryException(Messages.getClientString("Execution_ExecutionWorkItemIdNotProvided_1"));  //$NON-NLS-1$
		}
		final List<IItemHandle> terHandleList = new ArrayList<IItemHandle>();
		for(UUID itemId : paramsTERCopy.ewiItemIds){
			terHandleList.add(ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(itemId, null));
		}
		// A holder object is used because the anonymous visitor can only reach final locals, yet
		// must increment the count.
		class Count {
			public int i;
		}
		final Count count = new Count();
		count.i = 0;
		final IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		final IBucketLockService lockSvc = (IBucketLockService) getService(IBucketLockService.class);
		final ITestcaseExecutionRecordService terSvc = (ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class);
		final IExecutionCopyUtilService copyUtilService = (IExecutionCopyUtilService) getService(IExecutionCopyUtilService.class);
		final IProjectAreaHandle projectArea = (IProjectAreaHandle)copyUtilService.getItemHandleFromParameter(paramsTERCopy.projectArea, IProjectArea.ITEM_TYPE);
		final IVersionedTestPlanHandle vPlanHandle = (IVersionedTestPlanHandle) copyUtilService.getItemHandleFromParameter(paramsTERCopy.vTestPlan, IVersionedTestPlan.ITEM_TYPE);
		
		final ITestPhaseHandle phaseHandle = (ITestPhaseHandle)copyUtilService.getItemHandleFromParameter(paramsTERCopy.testPhase, ITestPhase.ITEM_TYPE);
		final IVersionedTestCaseHandle vCaseHandle = (IVersionedTestCaseHandle) copyUtilService.getItemHandleFromParameter(paramsTERCopy.vTestCase, IVersionedTestCase.ITEM_TYPE);
		
		copyUtilService.checkTestPhaseAndTestCaseInTestPlan(vPlanHandle, phaseHandle, vCaseHandle, projectArea);
		
		ItemVisitor terVisitor = new ItemVisitor() {

			@Override
			public void processItem(IItem item) throws TeamRepositoryException {
				ITestcaseExecutionRecord oldTER = (ITestcaseExecutionRecord) item;
				IPermissionService permSvc = (IPermissionService) getService(IPermissionService.class);
				permSvc.assertPermissionProcessAreaHandle(oldTER.getProcessArea(), "com.ibm.rqm.execution.ewi.save", "create"); //$NON-NLS-1$ //$NON-NLS-2$
				ITestcaseExecutionRecord ter = copyUtilService.duplicateTER(oldTER, projectArea);
				String name = null;
				if(vCaseHandle != null){
					ter.setTestCase(vCaseHandle);
					name = copyUtilService.getTERNameByTestcase(vCaseHandle, oldTER);
				} else{
					ter.setTestCase(oldTER.getTestCase());
					name = oldTER.getName();
				}
				// The name is made unique within the project area before saving, so copying into
				// the same plan does not reuse the source name verbatim.
				name = terSvc.nameUniquenessConstraint(projectArea, ter, name, true);
				ter.setName(name);
				ter.setTestPlan(vPlanHandle);
				ter.setPhase(phaseHandle);
				boolean done = false;
				int exceptionCount = 0;
				// retry on stale data or lock collisions, giving up after 10 failures
				do {
					try {
						postTER(ter, phaseHandle, projectArea, lockSvc, terSvc);
						// The count rises only after postTER succeeds, so the returned total is
						// the number of copies actually created, not the number of ids requested.
						count.i++;
						done = true;
					} catch (StaleDataException e) {
						exceptionCount++;
						if(exceptionCount >= 10){
							return;
						}
					} catch (DuplicateResourceException e) {
						return;
					} catch (BucketLockCollisionException e){
						exceptionCount++;
						if(exceptionCount >= 10){
							return;
						}
						// After a lock collision, if another record already occupies this test
						// case, plan, phase and configuration, retrying would only collide again,
						// so the copy is abandoned.
						ITestcaseExecutionRecord existingEWI = terSvc.findExecutionWorkitemByTestCaseTestPlanTestPhaseConfiguration(ter.getTestCase(), ter.getTestPlan(), phaseHandle, ter.getConfiguration(), false, projectArea);
						if (existingEWI != null && !existingEWI.sameItemId(ter)) {
							return;
						}
					}
				} while(!done);
				
			}
			
		};
		
		terVisitor.fetchAndProcess(terHandleList.toArray(new IItemHandle[terHandleList.size()]), rSvc);
		
		return count.i;
	}

	public void linkAdded(IReference source)
			throws TeamRepositoryException {
		return;
	}

	public void deriveFilterParamsForTSERFilter(
			IPagedSearchRestService.PagedSearchParamWrapper pagingParams)
			throws TeamRepositoryException {
		// Without a suite execution record id the paging parameters are left as they are.
		if(pagingParams.tserItemId != null){
			IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
			ITestSuiteExecutionRecordHandle tserHandle = (ITestSuiteExecutionRecordHandle)ITestSuiteExecutionRecord.ITEM_TYPE.createItemHandle(pagingParams.tserItemId, null);
			ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(tserHandle, null);
			IVersionedTestSuiteHandle vSuiteH = tser.getVSuite();
			IVersionedTestSuite vSuite = (IVersionedTestSuite) rSvc.fetchItem(vSuiteH, IRepositoryItemService.COMPLETE);
			List<ITestSuiteStep> steps = vSuite.getSteps();
			IVersionedTestCaseHandle vTestCaseH = null;
			List<String> tcList = new ArrayList<String>();
			// Each suite step adds its test case id in step order; a test case used by two steps
			// appears twice.
			for(ITestSuiteStep vStep : steps){
				vTestCaseH = vStep.getVTestCase();
				tcList.add(vTestCaseH.getItemId().getUuidValue());
			}
			pagingParams.vTestCaseUUIDs = tcList.toArray(new String[tcList.size()]);
			IVersionedTestPlanHandle plan = tser.getTestPlan();
			if(plan != null){
				pagingParams.vTestPlanItemIds = new String[] {plan.getItemId().getUuidValue()};
			} else{
				// "Unassigned" stands in when the suite record has no plan, and phase and
				// configuration follow the same rule below.
				pagingParams.vTestPlanItemIds = new String[] {"Unassigned"};
			}
			
			ITestPhaseHandle phaseH = tser.getPhase();
			if(phaseH != null){
				ITestPhase config = (ITestPhase) rSvc.fetchItem(phaseH,null);
				// The filter uses the phase's iteration id, not the phase's own id.
				pagingParams.testPhases = new String[] {config.getIteration().getItemId().getUuidValue()};
			} else{
				pagingParams.testPhases = new String[] {"Unassigned"};
			}
			
			AssetConfigurationHandle configH = tser.getConfiguration();
			if(configH != null){
				AssetConfiguration config = (AssetConfiguration)rSvc.fetchItem(configH, null);
				pagingParams.configuration = config.getName();
			} else{
				pagingParams.configuration = "Unassigned";
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon#getFieldName(java.lang.String, java.lang.String, com.ibm.team.process.common.IProjectAreaHandle)
	 */
	@Override
	protected String getFieldName(String countField, String id,
			IProjectAreaHandle projectArea) throws TeamRepositoryException {
		// Only result-state counts get a display name from the state service; all other fields
		// defer to the parent class.
		if(countField.equals("stateIds")){
			return ExecutionResultUtil.getResultStateDisplayName(((IExecutionResultStateService) (getService(IExecutionResultStateService.class))).findStateById(id, projectArea));
		}
		return super.getFieldName(countField, id, projectArea);

	}

	public void archiveFollowUp(IItemHandle itemHandle)
			throws TeamRepositoryException {
		throw new TeamRepositoryException("archiveFollowUp Not Supported");
	}
}
