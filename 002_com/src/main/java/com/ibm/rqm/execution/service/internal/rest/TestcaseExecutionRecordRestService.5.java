package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.sequencer.common.IJobScheduler;
import com.ibm.rational.test.lm.sequencer.service.IJobSchedulerService;
import com.ibm.rqm.common.service.BucketLockCollisionException;
import com.ibm.rqm.common.service.IBucketLockService;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.service.ITestcaseExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionWorkItemDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionWorkItemSummaryDTO;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.integration.common.DuplicateResourceException;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.internal.registry.ExecutionFrequencyTypeRegistry;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.rest.IManualExecutionScriptRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class TestcaseExecutionRecordRestService extends TestArtifactCountRestCommon implements
		ITestcaseExecutionRecordRestService, ExecutionConstants {

	/**
	 * Applies the request parameters to a working copy of the record and saves it. Parameter
	 * fields act as "not given" markers: weight <= 0, estimate or timeSpent <= -2, and null or
	 * unset strings leave the record's value alone. A new record, or a changed plan or phase, is
	 * saved under a bucket lock so that only one record can exist per test case, plan, phase and
	 * configuration.
	 */
	private ITestcaseExecutionRecord modifyTER(ITestcaseExecutionRecord ter,
			final IVersionedTestCaseHandle vTestCaseH,
			IVersionedTestPlanHandle vPlanH, IProcessArea ProcessArea,
			boolean setNullPlan, ITestPhaseHandle phase, boolean setNullPhase,
			AssetConfigurationHandle configurationH, boolean isPlanChanged,
			boolean isPhaseChanged, ParametersPostExecWorkItem params)
			throws TeamRepositoryException, BucketLockCollisionException {

		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		// Every setter below writes to this working copy; the caller's instance is not modified.
		ter = (ITestcaseExecutionRecord) ter.getWorkingCopy();
		boolean isNameChanged = false;

		// Assumes both the given process area and the record's current process area are non-null.
		if (!ProcessArea.getItemId().equals(ter.getProcessArea().getItemId())){
			ter.setProcessArea(ProcessArea);
		}

		if (vPlanH != null) {
			ter.setTestPlan(vPlanH);
		} else {
			// Clearing the plan also clears the phase. A phase given in the same call is still
			// applied by the next block, so plan = null with a new phase is possible.
			if (setNullPlan) {
				ter.setTestPlan(null);
				ter.setPhase(null);
			}
		}

		if (null != configurationH && !configurationH.sameItemId(ter.getConfiguration())) {

			// TODO - validate configuration processArea 
			ter.setConfiguration(configurationH);
		}

		// A phase equal to the current one falls through to the setNullPhase branch, so passing
		// the same phase with setNullPhase = true clears the phase.
		if (phase != null && !phase.sameItemId(ter.getPhase())) {

			ter.setPhase(phase);

		} else if (setNullPhase) {
			ter.setPhase(null);
		}

		/*
		 * For a new record, set the test case and copy the defaults that were
		 * not given in the parameters from it.
		 */
		ITestCase testCase = null;
		// testCase is only fetched here. The default name built further down dereferences it, and
		// that branch also requires newExecutionWorkItem, so it is non-null there.
		if (params.newExecutionWorkItem) {
			ter.setTestCase(vTestCaseH);
			
			IVersionedTestCase versionedTestCase = (IVersionedTestCase) getItemService().fetchItem(vTestCaseH, null);
			testCase = (ITestCase) rSvc.fetchItem(versionedTestCase.getTestCase(), new String[]{ITestCase.WEIGHT_PROPERTY, ITestCase.ESTIMATE_PROPERTY, ITestCase.PRIORITY_PROPERTY, ITestCase.NAME_PROPERTY});
			
			/*
			 * update weight if required -
			 */
			if (params.weight <= 0) {
				ter.setWeight(testCase.getWeight());
			}
			
			/*
			 * update default script if required -
			 */
			if (versionedTestCase.getVScripts().size() == 1 && params.defaultScript == null) {
				ter.setVDefaultScript((IVersionedExecutionScriptHandle)versionedTestCase.getVScripts().get(0));
			}
			
			/*
			 *  Priority copied from tc if not set in the planning step.
			 */
			if(!RestUtils.isParameterSet(params.executionPriority)){
				ter.setExecutionPriority(testCase.getPriority());
			}
			
			/*
			 * Estimate from tc
			 */
			if(params.estimate <= -2L){
				ter.setEstimate(testCase.getEstimate());
			}
			
		}
		// The project area is resolved from the record after any process area change above, so the
		// lookups, the lock and the uniqueness check all use the new area.
		IProcessArea processArea = (IProcessArea) rSvc.fetchItem(ter.getProcessArea(), new String[] { "projectArea" });
		IProjectAreaHandle projectArea = processArea.getProjectArea();


		/*
		 * update attributes in TER if it is set in the input param value
		 */
		if (params.defaultScript != null) {
			IVersionedExecutionScript vScript = null;
		
			// defaultScript can be an item UUID or an id. UUID.valueOf throws
			// IllegalArgumentException for a non-UUID string, and in that case a search by id
			// within the project area is used instead.
			try{
				UUID itemId = UUID.valueOf(params.defaultScript);
				IVersionedExecutionScriptHandle vScriptHandle = (IVersionedExecutionScriptHandle) IVersionedExecutionScript.ITEM_TYPE.createItemHandle(itemId, null);
				vScript = (IVersionedExecutionScript) this.getItemService().fetchItem(vScriptHandle, null);
	
			} catch (IllegalArgumentException e){				
				IManualExecutionScriptRestService.ParamsGetExecutionScripts parammsS = new IManualExecutionScriptRestService.ParamsGetExecutionScripts();
				parammsS.projectAreaItemId =  projectArea.getItemId().getUuidValue();
				parammsS.id = params.defaultScript;
				IVersionedExecutionScript[] vScripts = ((IManualExecutionScriptRestService) getService(IManualExecutionScriptRestService.class)).getExecutionScripts(parammsS);
				// If no script matches, the current default script is kept unchanged, with no
				// error.
				if(vScripts != null && vScripts.length > 0){
					vScript = vScripts[0];
				}
				
			}
			if(vScript != null){
				ter.setVDefaultScript(vScript);
			}
		}
		else if(!params.isBulkUpdate){
			ter.setVDefaultScript(null);
		}
		
		if (params.weight > 0)
			ter.setWeight(params.weight);

		if(RestUtils.isParameterSet(params.executionPriority)){
			ter.setExecutionPriority(params.executionPriority);
		}
		
		if(params.estimate > -2L){
			ter.setEstimate(params.estimate);
		}
		
		if(params.timeSpent > -2L){
			ter.setTimeSpent(params.timeSpent);
		}
		
		// An unknown frequency name would cause getTypeByName to return nothing usable here. When
		// no frequency is given, it is reset to the registry default on every call, including bulk
		// updates.
		if(params.frequency != null){
			SimpleExtensionType frequencyType = ExecutionFrequencyTypeRegistry.getInstance().getTypeByName(params.frequency);
			ter.setFrequency(frequencyType.getName());
		}
		else{
			ter.setFrequency( ExecutionFrequencyTypeRegistry.getInstance().getDefault().getName());
		}

		if(params.customAttributesJson != null){
			processCustomAttributes(ter, params.customAttributesJson);
		}
		if (RestUtils.isParameterSet(params.owner)) {

			// The owner is looked up by user id first and then by item id. If neither matches, the
			// owner is silently left unchanged.
			IContributorHandle owner = ((IContributorService) getService(IContributorService.class)).fetchContributorByUserId(params.owner);
			if (owner == null)
				// last resort
				owner = (IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, params.owner); 			
			if (null != owner) {
				ter.setOwner(owner);
			}
		}
		else if (ter.isNewItem()){

			// when owner is not set - default to null owner
			ter.setOwner((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(
					DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null));
		}

		if (RestUtils.isParameterSet(params.summary)) {
			ter.setSummary(params.summary);
		}

		if(RestUtils.isParameterSet(params.legacyData)){
			ter.setLegacyData(createIContent(params.legacyData, "text/plain"));
		}

		// A unique name is generated only when a new record requests it, or when the name is
		// derived from the test case.
		boolean generateUniqueName = params.newExecutionWorkItem && params.buildUniqueName;
		if (RestUtils.isParameterSet(params.name)) {
			String trimmed = Util.trimToSmallString(params.name);

			String name = ter.getName();
			// For a new record, isNameChanged is always true even if the name matches. The locked
			// path ignores this flag, though, so the job scheduler renaming below only runs for
			// updates.
			if (params.newExecutionWorkItem || name == null || !name.equals(trimmed)) {
				isNameChanged = true;
				ter.setName(trimmed);
			}

		} else if (params.newExecutionWorkItem) {
			AssetConfigurationHandle confH = ter.getConfiguration();
			// Default name is "<test case name>_<configuration name>", for example
			// "Login_Windows", trimmed to the small string limit.
			StringBuilder terDefaultName = new StringBuilder(testCase.getName());

			if (confH != null) {
				terDefaultName.append("_").append(ExecutionRestServiceUtil.getConfigurationName(rSvc, confH));
			}

			ter.setName(Util.trimToSmallString(terDefaultName.toString()));
			generateUniqueName = true;
		}
		final boolean _finalIsNameChanged = isNameChanged;
		if (RestUtils.isParameterSet(params.priority)) {
			ter.setPriority(params.priority);
		}

		if (RestUtils.isParameterSet(params.tags)) {
			ter.setTags(params.tags);
		}

		if (RestUtils.isParameterSet(params.notes)) {
			ter.setNotes(createIContent(params.notes, "text/plain"));
		}

		if (RestUtils.isParameterSet(params.externalId)) {
			ter.setExternalId(params.externalId);
		}

		// archive and regression have no "not given" marker, so every call overwrites them,
		// including bulk updates.
		ter.setArchived(params.archive);
		ter.setRegression(params.regression);

		if (params.currentResult != null) {

			IExecutionResultHandle resultH = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE.createItemHandle(params.currentResult, null);
			ter.setCurrentResult(resultH);
		}

		IColumnMappingService columnMapper = (IColumnMappingService) getService(IColumnMappingService.class);

		if (params.categories != null) {
			
			// A bulk update only merges categories for the listed category type ids. Without those
			// ids, the given categories are ignored. A non-bulk update replaces the whole
			// collection.
			if(params.isBulkUpdate){				
				if (RestUtils.isParameterSet(params.categoryTypeIds)) {					
					columnMapper.updateCategoriesCollectionNEW(ter, IColumnMappingService.ArtifactType.TESTCASEEXECUTIONECORD, projectArea, params.categoryTypeIds, params.categories, params.sortableCategories);
				}
			}
			else {
				columnMapper.replaceCategoriesCollectionNEW(ter, IColumnMappingService.ArtifactType.TESTCASEEXECUTIONECORD, projectArea, params.categories, params.sortableCategories);
			}
		}
		else if( !params.isExecution){
			columnMapper.assertRequiredCategoriesAreSet(ter, IColumnMappingService.ArtifactType.TESTCASEEXECUTIONECORD, projectArea);
		}
		
		final ITestcaseExecutionRecordService terSvc = (ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class);
		final ITestcaseExecutionRecord currentTER = ter;

		// The duplicate check and name uniqueness apply only when the key fields can change (plan
		// or phase) or the record is new. A changed configuration alone does not take this path.
		if (isPlanChanged || isPhaseChanged || params.newExecutionWorkItem) {
			
			/*
			 * Under a bucket lock, reject the save if another record already exists
			 * for the same test case, plan, phase and configuration, and make the
			 * name unique before saving.
			 */
			String bucketLockString = ExecutionRestServiceUtil.getBucketLockStringForTER(vTestCaseH, vPlanH, configurationH, phase);
			IBucketLockService lockSvc = (IBucketLockService) getService(IBucketLockService.class);
			final boolean _generateUniqueName = generateUniqueName;
			ter = (ITestcaseExecutionRecord) lockSvc.runInTransactionSCount(
					new ITransactionRunnable<ITestcaseExecutionRecord>() {
						@Override
						public ITestcaseExecutionRecord run() throws TeamRepositoryException {
							// This runs inside the lock keyed on test case, plan, configuration
							// and phase, so two concurrent creates for the same key cannot both
							// pass this check.
							ITestcaseExecutionRecord existingEWI = terSvc.findExecutionWorkitemByTestCaseTestPlanTestPhaseConfiguration(
									vTestCaseH, vPlanH, phase, configurationH, false, projectArea);
							// Finding the record itself is not a duplicate. This matters when plan
							// or phase changes on an existing record.
							if (existingEWI != null && !existingEWI.sameItemId(currentTER)) {
								throw new DuplicateResourceException(existingEWI);
							}
							// This may return a different name than the one set above when
							// generation is requested. The save stores that returned name.
							String generatedUniqueName = terSvc.nameUniquenessConstraint(projectArea, currentTER, currentTER.getName(), _generateUniqueName);
							currentTER.setName(generatedUniqueName);
							return (ITestcaseExecutionRecord) terSvc.save(currentTER);
						}
					}, projectArea, ITestcaseExecutionRecord.ITEM_TYPE.getName(),	bucketLockString, 50);

		}
		else {
			
			try {

				ter = (ITestcaseExecutionRecord) runInTransaction(false, new ITransactionRunnable<Object>() {
					public Object run() throws TeamRepositoryException {
						ITestcaseExecutionRecord rtn = (ITestcaseExecutionRecord) terSvc.save(currentTER);
						// Job schedulers that reference this record by item id carry its name.
						// They are renamed in the same transaction so the two stay consistent.
						if (_finalIsNameChanged) {

							// Update the name of the execution work item job
							IJobSchedulerService jobSvc = (IJobSchedulerService) getService(IJobSchedulerService.class);
							IJobScheduler[] jobSchedulers = jobSvc.findJobSchedulersByJob(projectArea,
									false, rtn.getItemId());
							if (jobSchedulers != null) {
								for (IJobScheduler jobScheduler : jobSchedulers) {
									jobScheduler = (IJobScheduler) jobScheduler.getWorkingCopy();
									jobScheduler.setName(rtn.getName());
									jobSvc.save(jobScheduler);									
								}
							}
						}
						return rtn;
					}
				});
			} catch (TeamOperationCanceledException e) {
				IOperationReport report = e.getReport();
				String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
				throw (new TeamRepositoryException(message, e));
			}
		}

		return ter;
	}

	// Links each given blocking work item reference to the execution record
	private void linkBlockingDevWorkItems(ITestcaseExecutionRecordHandle workItem, List<IURIReference> blockingDefectsFromtestCase) throws TeamRepositoryException {
		ILinkService linkService = ((ILinkService) getService(ILinkService.class));
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
		IReferenceFactory factory = linkServiceLibrary.referenceFactory();
		IItemReference ewiReference = factory.createReferenceToItem(workItem);
		// One link is created and saved per reference. A new reference is built from each URI, so
		// only the URI of the source reference is carried over.
		for (Iterator iterator = blockingDefectsFromtestCase.iterator(); iterator.hasNext();) {
			IURIReference wiRef = factory.createReferenceFromURI(((IURIReference) iterator.next()).getURI());
			ILink linkS = linkServiceLibrary.createLink("com.ibm.rqm.execution.linktype.ewiblockingdefect", wiRef, ewiReference);
			linkService.saveAuditableLinkInTxn(linkS);
		}
	}

	// Collects the work item references tested by the test case that are not in the closed state group
	private List<IURIReference> getWIRefsTestedByTestCase(IVersionedTestCaseHandle testCase) throws TeamRepositoryException {
		List <IURIReference> blockingDefectsFromtestCase = new ArrayList ();
		ILinkServiceLibrary linkService = (ILinkServiceLibrary) ((ILinkService) getService(ILinkService.class))
			.getServiceLibrary(ILinkServiceLibrary.class);
		IReferenceFactory refFactory = linkService.referenceFactory();
		IReference testCaseRef = refFactory.createReferenceToItem(testCase);
		ILinkQueryPage linkPage = ((ILinkServiceLibrary) ((ILinkService) getService(ILinkService.class))
				.getServiceLibrary(ILinkServiceLibrary.class)).findLinks("com.ibm.rqm.planning.linktype.testedByTestCase", testCaseRef);

		// The list is reused for each page and cleared first, so it only ever holds the current
		// page.
		List<ILink> links = new ArrayList<ILink>(linkPage.getResultSize());
		do {
			links.clear();
			links.addAll(linkPage.getLinks());
			
			for (Iterator<ILink> iterator = links.iterator(); iterator.hasNext();) {
				ILink link = iterator.next();
				IReference reference = link.getTargetRef();
				if (reference.isURIReference()) { // indicates a non local reference
					IURIReference wiRef = ((IURIReference) reference);
					String wiState = null;
					if (null != wiRef.getExtraInfo()) {
						Map<String, String> wiProps = Util.readJsonString(wiRef.getExtraInfo());
						// If extraInfo is absent, wiState stays null and the item counts as
						// blocking. A missing key gives the string "null", which also counts as
						// not closed.
						wiState = String.valueOf(wiProps.get("workItemStateGroup"));
					}
					if (!"closed".equals(wiState))
						blockingDefectsFromtestCase.add(wiRef);					
				}
			}
			// Paging continues until the page reports no next page. An empty first page returns an
			// empty list.
			if (!linkPage.hasNext())
				break;
			linkPage = linkPage.next();
		} while (true);
		return blockingDefectsFromtestCase;
	}

	/**
	 * Converts within the project area's default configuration when needed. If no project area is
	 * given, null is passed.
	 */
	@Override
	public ExecutionWorkItemDTO[] getWorkItemDTOs(final ParametersGetExecWorkItem params) throws TeamRepositoryException {
		
		IProjectAreaHandle projectArea = null;
		
		if(RestUtils.isParameterSet(params.projectArea)){
			projectArea =  (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE, params.projectArea, null);
		}
		
		IQualityManagerConfigurationService configService = (IQualityManagerConfigurationService) this.getService(IQualityManagerConfigurationService.class);
		
		return (ExecutionWorkItemDTO[]) configService.executeWithDefaultConfigurationConfigurationIfNecessary( // provide project area if you have one
				new Callable<ExecutionWorkItemDTO[]>(){
					public ExecutionWorkItemDTO[] call() throws Exception {							
						return ewisToDTO(getWorkItem(params), params);
					}
				}
		, projectArea);
	}

	@Override
	public ExecutionWorkItemDTO[] getWorkItemMinimalDTOs(final ParametersGetExecWorkItem params) throws TeamRepositoryException {
		return ewisToMinimalDTO(getWorkItem(params));
	}

	public ExecutionWorkItemSummaryDTO[] getWorkItemSummaryDTOs(final ParametersGetExecWorkItem params) throws TeamRepositoryException {
		return toSummaryDTO(getWorkItem(params));
	}

	/**
	 * Null entries in the input array are skipped, so the result can be shorter than the input.
	 */
	public ExecutionWorkItemDTO[] toDTO(ITestcaseExecutionRecord[] workItems, boolean resolveWorkItems) throws TeamRepositoryException {

		List<ExecutionWorkItemDTO> workItemDTOs = new ArrayList<ExecutionWorkItemDTO>();
		for (ITestcaseExecutionRecord executionWorkItem : workItems) {
			
			if (executionWorkItem != null){
				ParametersToExecWorkItemDTO dtoParam = new ParametersToExecWorkItemDTO();			
				dtoParam.resolveWorkItems = resolveWorkItems;
				workItemDTOs.add(executionWorkItemToDTO(executionWorkItem, dtoParam));
			}
		}
		return workItemDTOs.toArray(new ExecutionWorkItemDTO[workItemDTOs.size()]);
	}
	
	public ExecutionWorkItemDTO[] ewisToDTO(ITestcaseExecutionRecord[] workItems, ParametersToExecWorkItemDTO dtoParam ) throws TeamRepositoryException {

		List<ExecutionWorkItemDTO> workItemDTOs = new ArrayList<ExecutionWorkItemDTO>();
		for (ITestcaseExecutionRecord executionWorkItem : workItems) {
			
			if (executionWorkItem != null){
				workItemDTOs.add(executionWorkItemToDTO(executionWorkItem, dtoParam));
			}
		}
		
		return workItemDTOs.toArray(new ExecutionWorkItemDTO[workItemDTOs.size()]);
	}
	
	public ExecutionWorkItemDTO[] ewisToMinimalDTO(ITestcaseExecutionRecord[] workItems) throws TeamRepositoryException {
		List<ExecutionWorkItemDTO> workItemDTOs = new ArrayList<ExecutionWorkItemDTO>();
		for (ITestcaseExecutionRecord executionWorkItem : workItems) {
			if (executionWorkItem != null){
				workItemDTOs.add(executionWorkItemToMinimalDTO(executionWorkItem));
			}
		}
		return workItemDTOs.toArray(new ExecutionWorkItemDTO[workItemDTOs.size()]);
	}
	
	/**
	 * Converts to DTOs allowing for more fine grain control over sub-objects returned, as
	 * controlled by the passed parameters. The resolveDefects flag is not used.
	 */
	public ExecutionWorkItemDTO[] toDTOEx(ITestcaseExecutionRecord[] workItems, boolean resolveWorkItems, boolean resolveResults,
			boolean resolveCurrentResult, boolean resolvePlan, boolean resolveTestcase, boolean resolveDefects,
			boolean resolveConfiguration) throws TeamRepositoryException {
		// resolveDefects is not copied, which is why it has no effect.
		ParametersToExecWorkItemDTO dtoParam = new ParametersToExecWorkItemDTO();
		dtoParam.resolveWorkItems = resolveWorkItems;
		dtoParam.resolveResults = resolveResults;
		dtoParam.resolveCurrentResult = resolveCurrentResult;
		dtoParam.resolvePlan = resolvePlan;
		dtoParam.resolveTestcase = resolveTestcase;
		dtoParam.resolveConfiguration = resolveConfiguration;

		return ewisToDTO(workItems, dtoParam);
	}

}
