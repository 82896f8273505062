package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rational.test.lm.catalog.common.ISavedChannelRestService;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.model.LmPackage;
import com.ibm.rational.test.lm.common.model.ResourceCollection;
import com.ibm.rational.test.lm.common.model.ResourceCollectionHandle;
import com.ibm.rational.test.lm.common.rest.dto.ChannelDTO;
import com.ibm.rqm.common.service.ICountSearchService;
import com.ibm.rqm.common.service.rest.ICountSearchRestService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultGroupHandle;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecordHandle;
import com.ibm.rqm.execution.common.links.LinkEndpoints;
import com.ibm.rqm.execution.common.model.query.BaseTestSuiteExecutionRecordQueryModel;
import com.ibm.rqm.execution.common.service.IExecutionResultGroupService;
import com.ibm.rqm.execution.common.service.ITestSuiteExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultGroupRestService;
import com.ibm.rqm.execution.common.service.rest.ITestSuiteExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultGroupDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.execution.common.web.rest.dto.TestSuiteExecutionRecordDTO;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.planning.common.ICategorizedItem;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.ITestSuite;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.ITestSuiteQueryService;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.IManualExecutionScriptRestService;
import com.ibm.rqm.planning.common.service.rest.ITestPlanRestService;
import com.ibm.rqm.planning.common.service.rest.ITestSuiteRestService;
import com.ibm.rqm.planning.common.web.rest.dto.CategoryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionScriptSummaryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.SuiteStepDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactWorkItemSummaryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestPlanDTO;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.common.service.rest.ITestPhaseRestService;
import com.ibm.rqm.process.common.web.process.dto.TestPhaseDTO;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.links.common.ILink;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.rest.UIItemConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class TestSuiteExecutionRecordRestService extends ExecutionArtifactRestCommon implements ITestSuiteExecutionRecordRestService, ExecutionConstants{

	public TestSuiteExecutionRecordDTO testSuiteExecutionRecordToDTO(ITestSuiteExecutionRecord tser,ITestSuiteExecutionRecordRestService.ParametersTSERToDTO params) throws TeamRepositoryException
	{
		TestSuiteExecutionRecordDTO dto = RestFactory.eINSTANCE.createTestSuiteExecutionRecordDTO();
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		dto.setExternalId(tser.getExternalId());
		dto.setStateId(CommonUtils.resolveStateIdValue(tser, rSvc));
		dto.setArchived(tser.isArchived());
		dto.setClonedForSnapshot(tser.isClonedForSnapshot());
		dto.setId(String.valueOf(tser.getId()));
		dto.setItemId(tser.getItemId().getUuidValue());
		IArtifactPriorityConfigRestService pSvc = (IArtifactPriorityConfigRestService) getService(IArtifactPriorityConfigRestService.class);
		IArtifactPriorityConfigRestService.ParamsGetConfig param = new IArtifactPriorityConfigRestService.ParamsGetConfig();
		// The project area read here is also used later for priority lookup, parent categories,
		// the script-in-suite option, finding result groups and channels.
		IProjectAreaHandle projectArea = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(tser.getProcessArea());
		param.projectArea = projectArea.getItemId().getUuidValue();
		// The stored priority id is turned into the project's configured priority through the
		// priority config service.
		param.id = tser.getExecutionPriority();
		dto.setExecutionPriority(pSvc.getArtifactPriority(param));
		dto.setEstimate(tser.getEstimate());
		dto.setTimeSpent(tser.getTimeSpent());
		String[] teamAreaData = getTeamAreaData(tser.getProcessArea());
		// When there is no team-area data, both teamArea and teamAreaName stay unset. Index 0
		// holds the id and index 1 the name.
		if (teamAreaData != null) {
			dto.setTeamArea(teamAreaData[0]);
			dto.setTeamAreaName(teamAreaData[1]);
		}
		if(params.resolveTestSuite)
		{
			IVersionedTestSuiteHandle vSuiteHandle = tser.getVSuite();
			if (vSuiteHandle != null) {
				IVersionedTestSuite versionedSuite=null;
				// A missing suite version is ignored, so the name, test cell, ids and parent
				// categories are simply left unset.
				try {
					versionedSuite = (IVersionedTestSuite) rSvc.fetchItem(vSuiteHandle, null);
				} catch (ItemNotFoundException e) {}
				if(versionedSuite!=null)
				{
					ITestSuiteRestService suiteSvc = (ITestSuiteRestService) getService(ITestSuiteRestService.class);
					ITestSuite testSuite = suiteSvc.getTestSuiteByRevision(versionedSuite,null);
					// Snapshot versions show their version name after the suite name, for example
					// "Suite A (Snapshot 1)".
					if(versionedSuite.isSnapshot())
						dto.setTestSuiteName(testSuite.getName() + " (" + versionedSuite.getName() + ")");
					else
						dto.setTestSuiteName(testSuite.getName());
					
					ResourceCollectionHandle testCellH=testSuite.getTestCell();
					if(testCellH!=null)
					{
						dto.setTestcellItemId(testCellH.getItemId());
						ResourceCollection testcellName=(ResourceCollection) rSvc.fetchItem(testCellH, new String[]{LmPackage.eINSTANCE.getResourceCollection_Name().getName()});
						dto.setTestcellName(testcellName.getName());
					}
		
					dto.setTestSuiteId(String.valueOf(testSuite.getId()));
					dto.setTestSuiteVersionableId(versionedSuite.getItemId().getUuidValue());
					dto.setTestSuiteItemId(testSuite.getItemId().getUuidValue());
					dto.setTestSuiteState(testSuite.getState());
					
					// Categories of the parent test suite are marked as parent-artifact categories
					// so they can be told apart from the record's own categories, which are added
					// further down.
					ICategoryHandle[] parentCategoryHandles = (ICategoryHandle[]) testSuite.getCollections().toArray(new ICategoryHandle[testSuite.getCollections().size()]);
					CategoryDTO[] parentCategoryDTOs = categoriesToDTO(
							parentCategoryHandles,
							(ICategoryRestService)getService(ICategoryRestService.class),
							(ITestArtifactCommon)getService(ITestSuiteQueryService.class),
							testSuite,
							projectArea);
					for (CategoryDTO parentCategoryDTO : parentCategoryDTOs) {
						parentCategoryDTO.setParentArtifactCategory(true);
					}
					dto.getCategories().addAll(Arrays.asList(parentCategoryDTOs));
				}
			}
		}
		
		ITestPhaseHandle testPhaseHandle= (ITestPhaseHandle) tser.getPhase();
		// The phase is mapped only if its handle is set and the item still exists, so a deleted
		// phase leaves the DTO without one.
		if (testPhaseHandle != null && rSvc.itemExists(testPhaseHandle)) {
			ITestPhase testPhase=  ExecutionRestServiceUtil.getTestPhaseStateIfNecessary(tser, getItemService());
			TestPhaseDTO tpDto = ((ITestPhaseRestService)getService(ITestPhaseRestService.class)).testPhaseToDTO(testPhase, false);
			dto.setPhase(tpDto);
		}
		
		
		// The minimal plan takes priority over the full plan. Unlike the full-plan branch, a
		// missing plan item here is not caught and the exception goes to the caller.
		if (params.resolveMinimalPlan) {
			IVersionedTestPlanHandle vTestPlanHandle = tser.getTestPlan();
			if (vTestPlanHandle != null) {
				IVersionedTestPlan plan = (IVersionedTestPlan) rSvc.fetchItem(vTestPlanHandle, null);
				TestPlanDTO planDTO = ((ITestPlanRestService)getService(ITestPlanRestService.class)).toMinimalDTO(plan);
				dto.setTestPlan(planDTO);
			}
		} else if (params.resolvePlan) {
			IVersionedTestPlanHandle vTestPlanHandle = tser.getTestPlan();
			if (vTestPlanHandle != null) {
				IVersionedTestPlan plan=null;
				try {
					plan = (IVersionedTestPlan) rSvc.fetchItem(vTestPlanHandle, null);
				} catch (ItemNotFoundException e) {}
				if(plan!=null)
				{
					ITestPlanRestService.ParamsTestPlanToDTO planDtoParam = new ITestPlanRestService.ParamsTestPlanToDTO();
					// Work items, suites and test cases are left out of the plan DTO; only the
					// plan itself is embedded.
					planDtoParam.includeWorkItems = false;
					planDtoParam.includeTestSuites = false;
					planDtoParam.includeTestCases = false;
					// A single-element array goes in, so element [0] is the DTO for this plan.
					TestPlanDTO planDTO = ((ITestPlanRestService)getService(ITestPlanRestService.class)).toDTO(new IVersionedTestPlan[]{plan} , planDtoParam)[0];
					dto.setTestPlan(planDTO);
				}
			}
			
		
		}
		
		
		ICategoryHandle[] categoryHandles = (ICategoryHandle[]) tser.getCollections().toArray(new ICategoryHandle[tser.getCollections().size()]);
		CategoryDTO[] categoryDTOs = categoriesToDTO(
				categoryHandles,
				(ICategoryRestService)getService(ICategoryRestService.class),
				(ITestArtifactCommon)getService(ITestSuiteExecutionRecordService.class),
				(ICategorizedItem)tser,
				(IProcessAreaHandle)tser.getProcessArea());
		dto.getCategories().addAll(Arrays.asList(categoryDTOs));
		// If there is no modified date, the current time is used, so the value changes on every
		// call.
		if (tser.modified() != null) {
			// The timestamp is sent as milliseconds since the epoch, written as a decimal string.
			dto.setModified(Long.valueOf(tser.modified().getTime()).toString());
		} else {
			dto.setModified(Long.valueOf(System.currentTimeMillis()).toString());
		}
		dto.setName(tser.getName());
		dto.setSummary(tser.getSummary());
		
		IContributorHandle contributorhandle=tser.getOriginator();
		IContributor contributor=(IContributor) rSvc.fetchItem(contributorhandle, null);
		dto.setOriginator(ContributorDTOManager.getInstance().getContributorDTO(contributor));
		
		IContributorHandle ownerhandle=tser.getOwner();
		IContributor owner=(IContributor)rSvc.fetchItem(ownerhandle, null);
		dto.setOwner(ContributorDTOManager.getInstance().getContributorDTO(owner));
		
		dto.setWeight(tser.getWeight());
		
		if(params.resolveSteps)
		{
		// This fetches tser.getVSuite() with no null check and no ItemNotFoundException handling,
		// unlike the resolveTestSuite block. Setting resolveSteps therefore assumes the record has
		// a suite that can be read.
		IVersionedTestSuite vSuite = (IVersionedTestSuite) rSvc.fetchItem(tser.getVSuite(), null);
			
		SuiteStepDTO[] stepDto = ((ITestSuiteRestService)getService(ITestSuiteRestService.class)).stepToDTO(vSuite, null);
		dto.getSteps().addAll(Arrays.asList(stepDto));
		// Script-in-suite details are looked up only when that option is on for the project area
		// read above.
		if(PlanningRestUtil.isScriptInSuiteEnabled((IOptionRestService)getService(IOptionRestService.class), projectArea.getItemId()) )	{
			ITestSuite suite = (ITestSuite) rSvc.fetchItem(vSuite.getTestSuite(), null);
			if(suite.isScriptExecution()) {
				dto.setSingleScriptExecution(suite.isScriptExecution());
				List<IVersionedExecutionScriptHandle> scriptHandles= vSuite.getTestScripts();
				// Only the first script handle is used. Nothing is set if the list is null or
				// empty, or if that script is archived.
				if(scriptHandles!= null && scriptHandles.size() > 0){
					IVersionedExecutionScript script =  (IVersionedExecutionScript) rSvc.fetchItem(scriptHandles.get(0), null);
					if (!script.isArchived()) {
						ExecutionScriptSummaryDTO[] scriptSummaryDtos = ((IManualExecutionScriptRestService)getService(IManualExecutionScriptRestService.class)).toSummaryDTO(new IVersionedExecutionScript[] {script});
						// The summary is set only when exactly one DTO comes back for the one
						// script passed in.
						if(scriptSummaryDtos != null && scriptSummaryDtos.length == 1 ) {
							dto.setSingleTestScript(scriptSummaryDtos[0]);
						}
					}
				}
			}
		}
		}
			
		if (params.resolveWorkItems) {
			// Links that have this record as their target are followed back to their source work
			// items.
			Collection<ILink> suiteLinks= findLinks(tser, LinkEndpoints.RELATED_SUITE.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
			List<IWorkItemHandle> wiHandles = new ArrayList<IWorkItemHandle>();
			for (ILink link: suiteLinks) {
				wiHandles.add((IWorkItemHandle)link.getSourceRef().resolve());
			}
			// The summary converter runs only when at least one linked work item is found.
			if (!wiHandles.isEmpty()) {
 				TestArtifactWorkItemSummaryDTO[] workItemDTOs = toWorkItemSummaryDTOs(wiHandles.toArray(new IWorkItemHandle[wiHandles.size()]),
 						UIItemConverter.getInstance((IWorkItemServer) getService(IWorkItemServer.class), (IContributorService) getService(IContributorService.class), getLocale()));
 				List<TestArtifactWorkItemSummaryDTO > allWorkitems = Arrays.asList(workItemDTOs);
				dto.getWorkItems().addAll(allWorkitems);
			}
		}
		
		
		// Only runs when resolveCurrentResult is set. The full test case, request and result data
		// are added only if resolveFullCurrentResult is also set.
		if (params.resolveCurrentResult) {
			IExecutionResultGroupHandle ergH = tser.getCurrentResult(rSvc);
			if (ergH != null) {
				IExecutionResultGroup resultGroup = (IExecutionResultGroup) rSvc.fetchItem(ergH, IRepositoryItemService.COMPLETE);
				IExecutionResultGroupRestService.ToDTOParams ergDtoParam = new IExecutionResultGroupRestService.ToDTOParams();
				// One flag, resolveFullCurrentResult, turns on three include options together, so
				// callers cannot ask for just one of the test case, request or result.
				ergDtoParam.includeTestcase = ergDtoParam.includeRequest = ergDtoParam.includeResult = params.resolveFullCurrentResult;
				ergDtoParam.includeElements = params.resolveCurrentResultElements;
				ergDtoParam.includeFlattenedTestCase = params.resolveFlattenedTestCase;
				ExecutionResultGroupDTO[] resultGroupDTO = ((IExecutionResultGroupRestService)
						getService(IExecutionResultGroupRestService.class))
							.toDTO(new IExecutionResultGroup[] {resultGroup}, ergDtoParam);
				if (resultGroupDTO.length > 0) {
					dto.setCurrentResultGroup(resultGroupDTO[0]);
				}
				
			}
		}
		
		if (params.resolveResults) {
			// Make sure to fetch the results.
			IExecutionResultGroupHandle[] results = ((IExecutionResultGroupService)
				getService(IExecutionResultGroupService.class))
					.findExecutionResultGroupWithTestSuiteExecutionRecord((ITestSuiteExecutionRecordHandle) tser.getItemHandle(), true, projectArea);
			IExecutionResultGroupRestService.ToDTOParams ergDtoParam = new IExecutionResultGroupRestService.ToDTOParams();
			// These are the same flags as the current-result block, so both blocks give the same
			// level of detail for each result group.
			ergDtoParam.includeTestcase = ergDtoParam.includeRequest = ergDtoParam.includeResult = params.resolveFullCurrentResult;
			ergDtoParam.includeElements = params.resolveCurrentResultElements;
			ergDtoParam.includeFlattenedTestCase = params.resolveFlattenedTestCase;
            // Fetch the items.
            IItem[] items = rSvc.fetchItems(results, null);
            // exclude archived ERGs from the results list
            List<IExecutionResultGroup> ERGs = new ArrayList<IExecutionResultGroup>(items.length);
            for (IItem item : items)
            {
                IExecutionResultGroup erg = (IExecutionResultGroup)item;
                // An archived result group is still kept if it was cloned for a snapshot. Only
                // archived groups that are not snapshot clones are dropped.
                if (erg.isArchived() == false || erg.isClonedForSnapshot() == true)
                    ERGs.add((IExecutionResultGroup)item);
            }
            // When every group is filtered out, toDTO is not called and the results list on the
            // DTO stays empty.
            int totalERGs = ERGs.size();
            if (totalERGs > 0)
            {
				ExecutionResultGroupDTO[] dtos = ((IExecutionResultGroupRestService)
					getService(IExecutionResultGroupRestService.class))
						.toDTO(ERGs.toArray(new IExecutionResultGroup[totalERGs]), ergDtoParam);
            dto.getResults().addAll(Arrays.asList(dtos));
            }
			
		}
		AssetConfigurationHandle confH = (AssetConfigurationHandle) tser.getConfiguration();
		if(confH!=null)
		{
			dto.setConfigId(confH.getItemId().getUuidValue());
			dto.setConfigName(ExecutionRestServiceUtil.getConfigurationName(rSvc, confH));
		}
		if(params.resolveChannel)
		{
			ISavedChannelRestService scrSvc=(ISavedChannelRestService) getService(ISavedChannelRestService.class);
			// confH may be null here, because channel lookup is not limited by the configuration
			// check above.
			UUID[] channels=ExecutionRestServiceUtil.getChannelUUIDs(confH, rSvc, scrSvc, projectArea);
			if(channels!=null && channels.length > 0)
			{
				ChannelDTO[] channelDtos=scrSvc.getChannels(channels, false);
				for(ChannelDTO channelDto: channelDtos)
				{
					dto.getChannels().add(channelDto);
				}
			}
		}
		
		if (params.resolveCustomAttributes)
		{
            dto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(tser));
		}
		
		//expose the Following configuration info
		dto.setFgc(((IQualityManagerConfigurationExecutionService)
				getService(IQualityManagerConfigurationExecutionService.class)).getFGCInfoDTO(tser));
		
		return dto;
	}

	public IDataQuery getPointSearchQueryWithResult(
			ICountSearchRestService.CountSearchParamWrapper pagingParams,
			ArrayList<Object> queryParamList) throws TeamRepositoryException {
		BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel model = BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		IPredicate filterPredicate = createSearchPredicate(pagingParams, query, queryParamList);
		// Only records that have a current result are counted, since every point sum below comes
		// from that result.
		filterPredicate = filterPredicate
				._and(model.currentResult()._isNull()._not());
		IProjectAreaHandle pa = null;
		// A null or empty processArea leaves pa null, so the count field is looked up without a
		// project area.
		if (pagingParams.processArea != null && pagingParams.processArea.length() > 0) {
			pa = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID
					.valueOf(pagingParams.processArea), null);
		}
		ICountSearchService svc = (ICountSearchService) getCountSearchService();
		IField countField = svc.getCountField(pagingParams.countField, pa);

		// If no count field matches, the query is returned with no select, filter or grouping
		// applied.
		if (countField != null) {
			query.select(countField);
			query.select(query.sum(model.currentResult().pointsPassed()));
			query.select(query.sum(model.currentResult().pointsFailed()));
			query.select(query.sum(model.currentResult().pointsBlocked()));
			query.select(query.sum(model.currentResult()
			.pointsInconclusive()));
			query.select(query.sum(model.currentResult()
			.pointsAttempted()));
			query.select(query.sum(model.currentResult()
			.weight()));
			query.select(query.sum(model.currentResult()
			.pointsPermFailed()));
			query.select(query.sum(model.currentResult()
			.pointsDeferred()));
			// A distinct count of item ids gives the number of records in each group next to the
			// point totals.
			query.select(query.countDistinct(model.itemId()));
			query.filter(filterPredicate);
			// Every sum is grouped by the count field, so each row holds one count-field value and
			// its totals.
			query.groupBy(countField);
		}
		return query;
	}
	
}
