/*
 * Serves REST requests for test suites. It looks up versioned test suites by several kinds of
 * identifier, turns them into DTOs, and creates, edits, archives, locks, bulk-changes, snapshots
 * and risk-updates them. Each write builds a SaveOperationParameters with state, workflow-type and
 * link-type attributes and a list of action names. It hands these to the process server's
 * adviseAndExecute under the operation id "com.ibm.rqm.planning.testsuite.save". The operation's
 * run method saves through ITestSuiteQueryService and puts the result back into the save
 * parameters, where the caller reads it. A versioned test suite wraps a test suite item, so edits
 * change working copies of both and set the suite back into the versionable before saving. Advisor
 * cancellations mostly surface as TeamRepositoryException carrying the report's detailed message.
 */
package com.ibm.rqm.planning.service.internal.rest;

import com.ibm.rational.test.lm.common.model.AssetConfiguration;
import com.ibm.rational.test.lm.common.model.LmPackage;
import com.ibm.rational.test.lm.common.model.ResourceCollection;
import com.ibm.rational.test.lm.common.model.ResourceCollectionHandle;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rqm.common.IExecutionVariable;
import com.ibm.rqm.common.IExecutionVariableValue;
import com.ibm.rqm.common.rest.doc.transaction.TransactionItem;
import com.ibm.rqm.common.rest.dto.AllPagedItemResultsDTO;
import com.ibm.rqm.common.service.IApprovalItem;
import com.ibm.rqm.common.service.ICountSearchService;
import com.ibm.rqm.common.service.IDiffService;
import com.ibm.rqm.common.service.IDraftContainerService;
import com.ibm.rqm.common.service.IPagedSearchService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.common.service.save.ITransactionStatus;
import com.ibm.rqm.common.service.save.TransactionStatus;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.draft.common.IDraftContainer;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.IArtifactExecutionVariable;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.ITestSuite;
import com.ibm.rqm.planning.common.ITestSuiteArchivedEventHandler;
import com.ibm.rqm.planning.common.ITestSuiteHandle;
import com.ibm.rqm.planning.common.ITestSuiteStep;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.links.LinkEndpoints;
import com.ibm.rqm.planning.common.model.PlanningPackage;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.ITestCaseService;
import com.ibm.rqm.planning.common.service.ITestPlanService;
import com.ibm.rqm.planning.common.service.ITestSuiteQueryService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.rest.IAdvisorConfigurationRestService;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.IManualExecutionScriptRestService;
import com.ibm.rqm.planning.common.service.rest.ITestCaseRestService;
import com.ibm.rqm.planning.common.service.rest.ITestPlanRestService;
import com.ibm.rqm.planning.common.service.rest.ITestSuiteRestService;
import com.ibm.rqm.planning.common.service.rest.ParamsCustomAttributes;
import com.ibm.rqm.planning.common.service.rest.ParamsGetSnapshots;
import com.ibm.rqm.planning.common.service.rest.ParamsLock;
import com.ibm.rqm.planning.common.service.rest.ParamsPostArtifactRisk;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.editor.dto.Section;
import com.ibm.rqm.planning.common.web.rest.dto.CategoryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.CopiedArtifactLinkDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionScriptSummaryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ItemDTO;
import com.ibm.rqm.planning.common.web.rest.dto.RestFactory;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotInfo;
import com.ibm.rqm.planning.common.web.rest.dto.SuiteStepDTO;
import com.ibm.rqm.planning.common.web.rest.dto.SuiteStepScriptTypeDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactWorkItemSummaryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestCaseDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestSuiteDTO;
import com.ibm.rqm.planning.common.web.rest.dto.UIItemDTO;
import com.ibm.rqm.planning.common.web.rest.dto.VariableMapEntryDTO;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.planning.service.internal.TestSuiteArchivedRegistry;
import com.ibm.rqm.planning.service.internal.utils.ApprovalESignatureRecordsInfo;
import com.ibm.rqm.planning.service.internal.utils.ApprovalTrackingsInfo;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.planning.service.internal.utils.ProcessWorkflowUtil;
import com.ibm.rqm.planning.service.utils.ArtifactExternalIdConstraint;
import com.ibm.rqm.planning.service.utils.ExecutionVariableUtil;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.rqm.risk.common.IRisk;
import com.ibm.rqm.risk.common.IRiskHandle;
import com.ibm.rqm.risk.common.IRiskProfile;
import com.ibm.rqm.risk.common.IRiskProfileHandle;
import com.ibm.rqm.risk.common.service.IRiskProfileService;
import com.ibm.rqm.risk.common.service.IRiskService;
import com.ibm.rqm.service.util.StaleDataUtil;
import com.ibm.rqm.string.StringUtils;
import com.ibm.rqm.template.common.ITemplate;
import com.ibm.rqm.template.common.ITemplateHandle;
import com.ibm.rqm.template.common.service.ITemplateRestService;
import com.ibm.rqm.template.common.web.rest.dto.TemplateDTO;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import com.ibm.team.workitem.common.internal.web.rest.dto.ContributorDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;

/**
 * Relies on inherited helpers such as getService, getItemService, getItemHandle, runInTransaction,
 * setState, findWorkflowAction, assertArtifactLock and autoLockIfNecessary, and also serves as the
 * approval, paged-search and count-search provider for test suites.
 */
public class TestSuiteRestService extends TestArtifactCountRestCommon implements  ITestSuiteRestService {

	public static final String PROP_ELEMENT_TESTCASEITEMID = "testCaseItemId";
	public static final String PROP_ELEMENT_TESTSCRIPTITEMID = "testScriptItemId";
	/**
	 * Artifact type key passed to the risk profile service when a bulk weight change needs the
	 * project's default risk profile.
	 */
	public static final String ARTIFACT_TYPE_TESTSUITE ="com.ibm.rqm.planning.TestSuite";
	
	/**
	 * Message key used both for the log entry and for the IllegalArgumentException text when
	 * getTestSuites receives no usable selector.
	 */
	private static final String PLAN_SUITES_FETCH_ALL_ERROR = "PLAN_SUITES_FETCH_ALL_ERROR";
	/**
	 * Advisor id looked for in the test plan save advisors; when it is enabled,
	 * updateParentTestPlan leaves plans in approved, closed or published states untouched.
	 */
	private static final String PLAN_SAVE_APPROVAL_CONSTRAINT = "com.ibm.rqm.planning.testplan.save.advisors.RestrictSaveConstraintAdvisor";

	/**
	 * Transaction entry point: runs the full post and returns an OK status keyed by the saved
	 * versionable's item id, with the DTO attached as payload.
	 */
	@Override
	public ITransactionStatus save(TransactionItem item,
			ParamsPostTestSuite params) throws TeamRepositoryException {
		
		// The post must run before the sectionsOrder check, because doPostTestSuite sets
		// params.sectionsOrder to null when the requested order moved nothing and no section was
		// added or removed. The null test therefore also covers an order that was sent but had no
		// effect.
		TestSuiteDTO testSuiteDTO = postTestSuiteDTO(params);
		// Drop sectionsOrder from the transaction attributes when it was not applied
		if(params.sectionsOrder==null)
		{
			item.getItemDetail().getAttributes().remove("sectionsOrder");
		}
		// UUID.valueOf parses the versionable item id string from the DTO, so the status refers to
		// the versionable, not to the inner test suite item.
		return new TransactionStatus(Status.OK_STATUS, UUID.valueOf(testSuiteDTO.getVersionableItemId()), testSuiteDTO);
	}

	public void linkAdded(IReference link) throws TeamRepositoryException {
		// nothing to do when a link is added
	}

    /**
     * Sums the weights of the test cases referenced by the suite's steps. The total stays 0 unless
     * versionableItemId is set and exactly one suite comes back. Example: steps pointing at cases
     * of weight 100 and 50, plus one whose versioned case no longer exists, give 150.
     */
    public TestSuiteDTO getCaculatedTestSuiteWeight(ParamsGetTestSuite params) throws TeamRepositoryException{
    	
    	TestSuiteDTO dto = RestFactory.eINSTANCE.createTestSuiteDTO();
    	int totalWeight=0;
    	if(RestUtils.isParameterSet(params.versionableItemId)){
    		
    		// getTestSuites checks revision, itemId and id before versionableItemId, so any of
    		// those set in the same params decides which suite is summed.
    		IVersionedTestSuite[] retValues = getTestSuites(params);
    		if(retValues.length==1)
    		{
    			IRepositoryItemService rSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
    			IVersionedTestSuite suite = retValues[0];
        		List<ITestSuiteStep> steps = suite.getSteps();
        		for(ITestSuiteStep step: steps){
        			IVersionedTestCaseHandle vTestcaseH = step.getVTestCase();
        			IVersionedTestCase vtestCase = null;
        			// A step whose versioned test case cannot be found is skipped and adds nothing
        			// to the total.
        			try{
        				vtestCase = (IVersionedTestCase) ((IRepositoryItemService) this.getService(IRepositoryItemService.class)).fetchItem(vTestcaseH, null);
        			}catch(ItemNotFoundException ie){
        				
        			}
        			if(vtestCase!=null){
        				// The handle may carry no loaded state, in which case getFullState yields
        				// null and the test case is fetched explicitly.
        				ITestCase testCase = (ITestCase)vtestCase.getTestCase().getFullState();
        				if(testCase == null) {
	        				if(vtestCase.isSnapshot() && !vtestCase.isPurged()) {
	        					// For a live snapshot the handle is built from the case's item id
	        					// and the versionable's versionStateId, so the weight comes from
	        					// the state frozen in the snapshot rather than from the current
	        					// case.
	        					IAuditableHandle testCaseHandle = (IAuditableHandle) ITestCase.ITEM_TYPE.createItemHandle(vtestCase.getTestCase().getItemId(), vtestCase.getVersionStateId());
	            				testCase = (ITestCase)rSvc.fetchState(testCaseHandle, null);
	        				} else {
	        					// Purged snapshots and non-snapshot versionables read the current
	        					// test case item instead.
	        					testCase = (ITestCase)rSvc.fetchItem(vtestCase.getTestCase(), null);
	        				}
        				}
        				totalWeight+=testCase.getWeight();	
        			}
        		}
    		}
    	}
    	dto.setWeight(totalWeight);
    	return dto;
    }
    
	public TestSuiteDTO[] getTestSuiteDTOs(ParamsGetTestSuite params) throws TeamRepositoryException{
				
		// Lookup and conversion are separate so other callers can reuse getTestSuites; params
		// doubles as the DTO options object.
		return toDTO(getTestSuites(params), params);
	}
	
	/**
	 * Maps one selector in params to matching versioned suites, trying the selectors in a fixed
	 * order where the first one set wins. With a revision, the order is itemId, externalId, id,
	 * versionableItemId, and the numbered version of that suite is returned. Without a revision,
	 * the order is itemId, id, versionableItemId, externalId, name, originator or owner, and
	 * versionedTestPlanItemId. If nothing matches a selector, an exception is thrown.
	 */
	public IVersionedTestSuite[] getTestSuites(ParamsGetTestSuite params) throws TeamRepositoryException {		
		
		ITestSuiteQueryService suiteQuerySvc = (ITestSuiteQueryService)this.getService(ITestSuiteQueryService.class);
		
		// Revision is parsed with Integer.parseInt in every branch below, so a non-numeric value
		// throws NumberFormatException.
		if(params.revision != null){
			if(params.itemId != null){
				ITestSuiteHandle handle = (ITestSuiteHandle) ITestSuite.ITEM_TYPE.createItemHandle(UUID.valueOf(params.itemId), null);
				IVersionedTestSuite vSuiteRevision = suiteQuerySvc.findTestSuiteVersion(handle, params.includeArchived, Integer.parseInt(params.revision));
				return new IVersionedTestSuite[] { vSuiteRevision };

			}
			else if(params.externalId != null){
				IVersionedTestSuite vTestSuite = suiteQuerySvc.findTestSuiteByExternalId(params.externalId, params.includeArchived,createProjectAreaHandle(params.processArea));
				// An external id that resolves to no suite yields an empty array instead of a
				// lookup failure.
				if (vTestSuite == null) {
					return new IVersionedTestSuite[0];
				}
				IVersionedTestSuite vSuiteRevision = suiteQuerySvc.findTestSuiteVersion(vTestSuite.getTestSuite(), params.includeArchived, Integer.parseInt(params.revision));
				return new IVersionedTestSuite[] { vSuiteRevision };
				
			}
			else if (params.id != null){
				IVersionedTestSuite vTestSuite = suiteQuerySvc.findTestSuiteById(params.id, params.includeArchived,createProjectAreaHandle(params.processArea));
				IVersionedTestSuite vSuiteRevision = suiteQuerySvc.findTestSuiteVersion(vTestSuite.getTestSuite(), params.includeArchived, Integer.parseInt(params.revision));
				return new IVersionedTestSuite[] { vSuiteRevision };
				
			}
			else if (params.versionableItemId != null){
				// The current versionable is fetched only to reach its inner test suite handle,
				// which findTestSuiteVersion needs to locate the numbered revision.
				IVersionedTestSuiteHandle vSuiteH = (IVersionedTestSuiteHandle) IVersionedTestSuite.ITEM_TYPE.createItemHandle(UUID.valueOf(params.versionableItemId), null);
				IVersionedTestSuite vTestSuite = (IVersionedTestSuite) ((IRepositoryItemService) this.getService(IRepositoryItemService.class)).fetchItem(vSuiteH, null);

				IVersionedTestSuite vSuiteRevision = suiteQuerySvc.findTestSuiteVersion(vTestSuite.getTestSuite(), params.includeArchived, Integer.parseInt(params.revision));
				return new IVersionedTestSuite[] { vSuiteRevision };		
			}
			// A revision with none of the four identifiers returns an empty result, unlike the
			// non-revision path, which throws.
			return new IVersionedTestSuite[0];
		}
		if (params.itemId != null) {
			ITestSuiteHandle suiteH = (ITestSuiteHandle) ITestSuite.ITEM_TYPE.createItemHandle(UUID.valueOf(params.itemId), null);
			// Returns the versionable holding the current state of that test suite item, honoring
			// includeArchived.
			IVersionedTestSuite vTestSuite = suiteQuerySvc.findVersionedTestSuiteCurrentState(suiteH, params.includeArchived);
			return new IVersionedTestSuite[] { vTestSuite };
		}
		else if (params.id != null) 
		{
			IVersionedTestSuite vTestSuite = suiteQuerySvc.findTestSuiteById(params.id, params.includeArchived,createProjectAreaHandle(params.processArea));
			// An id with no match yields an empty array.
			return vTestSuite != null ? new IVersionedTestSuite[] { vTestSuite } : new IVersionedTestSuite[0];
		} 

		else if (params.versionableItemId != null){						
			
			IVersionedTestSuiteHandle vSuiteH = (IVersionedTestSuiteHandle) this.getItemHandle(IVersionedTestSuite.ITEM_TYPE, params.versionableItemId, null);
			IVersionedTestSuite vTestSuite = null;
			
			// When the handle carries a state id, that exact historical state is read; otherwise
			// the current item is fetched. Both read all properties.
			if (vSuiteH.getStateId() != null) {
				vTestSuite = (IVersionedTestSuite) this.getItemService().fetchState(vSuiteH, IRepositoryItemService.COMPLETE);
			} else {
				vTestSuite = (IVersionedTestSuite) this.getItemService().fetchItem(vSuiteH, IRepositoryItemService.COMPLETE);		
			}
			return new IVersionedTestSuite[] {vTestSuite};
		}
		else if(RestUtils.isParameterSet(params.externalId)){
			IVersionedTestSuite vTestSuite = suiteQuerySvc.findTestSuiteByExternalId(params.externalId, params.includeArchived, createProjectAreaHandle(params.processArea));
			return vTestSuite != null? new IVersionedTestSuite[] {vTestSuite}: new IVersionedTestSuite[0];

		}
		else if (params.name != null)
		{
			// A name can match several suites, so this branch may return more than one element.
			return suiteQuerySvc.findAllTestSuiteByName(params.name, params.includeArchived, createProjectAreaHandle(params.processArea));
		}
		else if ((params.originator != null) || (params.owner != null))
		{
			// Either filter may be absent; the missing one becomes a contributor handle built from
			// a null id and is passed to the query service as is.
			UUID originatorId = (params.originator != null) ? UUID.valueOf(params.originator) : null;
			UUID ownerId = (params.owner != null) ? UUID.valueOf(params.owner) : null;
	        IContributorHandle originator =
	            (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(originatorId, null);
	        IContributorHandle owner =
	            (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(ownerId, null);
	        
			return suiteQuerySvc.findAllTestSuiteByOwnerOrOriginator(owner, originator, params.includeArchived, createProjectAreaHandle(params.processArea));
		}
		else if (params.versionedTestPlanItemId != null)
		{
			// Lists the suites attached to a versioned test plan, dropping archived ones unless
			// includeArchived is set.
			return this.getAllTestSuitesByTestPlan(params.versionedTestPlanItemId, params.includeArchived);
		}
		// Reached only when no selector was set. The project area name and user id are looked up
		// so the logged error and the exception text identify the caller.
		String projectAreaName = ((IProjectArea)((IRepositoryItemService)this.getService(IRepositoryItemService.class)).fetchItem(createProjectAreaHandle(params.processArea), null)).getName();
		String userid = getAuthenticatedUserId();
		LogUtils.error("com.ibm.rqm.planning.service",PLAN_SUITES_FETCH_ALL_ERROR, new Object[] { projectAreaName, userid });
		IllegalArgumentException illegalArgument = new IllegalArgumentException(LogUtils.getMessage("com.ibm.rqm.planning.service",PLAN_SUITES_FETCH_ALL_ERROR, new Object[] { projectAreaName, userid }));
		throw illegalArgument; 
	}

	/**
	 * Archives or unarchives one versioned suite, identified by uuid_versionable. A request for
	 * the state the suite already has returns at once. Archiving runs the save advisors and then
	 * notifies the archived-suite handlers. Unarchiving only checks the archive permission.
	 */
	public void postArchiveTestSuite(ParamsArchiveSuite params)
    throws TeamRepositoryException
    {
		IRepositoryItemService rSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);

		IVersionedTestSuiteHandle vSuiteH = (IVersionedTestSuiteHandle) IVersionedTestSuite.ITEM_TYPE.createItemHandle(params.uuid_versionable, null);
		final IVersionedTestSuite vSuite =	(IVersionedTestSuite) rSvc.fetchItem(vSuiteH, IRepositoryItemService.COMPLETE);
	
		/* nothing to do when the suite already has the requested archive state */
		if(params.archive == vSuite.isArchived())
		{
			return;
		}
		final ITestSuiteQueryService suiteQuerySvc = (ITestSuiteQueryService)this.getService(ITestSuiteQueryService.class);		
		final ProcessAreaRepository processRepository = ProcessAreaRepository.make(this.getItemService());


		 
		// Both branches run inside a repository transaction, so the archive call, the advisor
		// check and the handler notification share one unit of work.
		this.runInTransaction(false, new ITransactionRunnable<IVersionedTestSuite>()
	    {
			public IVersionedTestSuite run()
			        throws TeamRepositoryException
            {	
				// The archive and unarchive services receive a working copy, leaving the fetched
				// vSuite unchanged for the process-area and permission lookups.
				IVersionedTestSuite vSuiteWorkingCopy = (IVersionedTestSuite) vSuite.getWorkingCopy();
				if (params.archive) 
				{
					// The archive happens before the advisors run; a cancellation from them is
					// rethrown out of the transaction runnable.
					IVersionedTestSuite vArchivedSuite = suiteQuerySvc.archive(vSuiteWorkingCopy);
					SaveOperationParameters<IVersionableItem> saveParams = new SaveOperationParameters<IVersionableItem>();
					ITestSuite testSuite = (ITestSuite) rSvc.fetchItem(vArchivedSuite.getTestSuite(),null);
					
					// The state attribute handed to the advisors is the suite's current state,
					// replaced by the workflow's initial state when the project workflow does not
					// know it; the suite itself is not changed.
					String state = testSuite.getState();
					IProcessArea processArea = (IProcessArea) processRepository.read(vSuite.getProcessArea(), new String[0]);
					IProjectAreaHandle projectArea = processArea.getProjectArea();
					if(!((IWorkflowService)TestSuiteRestService.this.getService(IWorkflowService.class)).isValidState(projectArea,IWorkflowService.WorkflowType.TESTSUITE.name(), state)){
						StateInfo stateInfo = ((IWorkflowService)TestSuiteRestService.this.getService(IWorkflowService.class)).getInitialStateInfo(projectArea, IWorkflowService.WorkflowType.TESTSUITE.name());
						state = stateInfo.getId();						
					}
					saveParams.addAttribute("state", state);
					saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTSUITE.name());
					saveParams.addAttribute("linkType", "com.ibm.rqm.execution.linktype.relatedsuite");
				
					// The advisors are asked about a save with the single action "archive"; the
					// operation's run body does no work because archiving already took place.
					IServerProcess serverProcess = ((IProcessServerService)TestSuiteRestService.this.getService(IProcessServerService.class)).getServerProcess(processArea);
					final List<String> actions = new ArrayList<String>();
					actions.add("archive");

					try {
			    		serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testsuite.save", saveParams,
			    			processArea) {
							public IOperationReport run(IBehaviorConfiguration configuration,
								IProgressMonitor monitor) throws TeamRepositoryException {
								return null;
							}

							public String[] getActions() throws TeamRepositoryException {
								return (String[])actions.toArray(new String[actions.size()]);
							}
						});
		    			} catch (TeamOperationCanceledException e) {
		    			// An advisor veto is turned into a TeamRepositoryException carrying the
		    			// report's detailed message.
		    			IOperationReport report = e.getReport();
		    			String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
		    			throw new TeamRepositoryException(message, e);
		    		}

					// Handlers are told only after the advisors approved, and they receive the
					// project area and the archived versionable.
					ITestSuiteArchivedEventHandler.ParamsTestSuitesArchived notifyParam = new ITestSuiteArchivedEventHandler.ParamsTestSuitesArchived();
					notifyParam.projectAreaH = projectArea;
					notifyParam.vArchivedSuiteHandles = new IVersionedTestSuite[] { vArchivedSuite };
					TestSuiteArchivedRegistry.getInstance().notifyHandlers(notifyParam);
					return vArchivedSuite;
					
				} else{
					// Unarchiving bypasses advisors and handlers; it requires the caller to hold
					// the "archive" action of the save operation on the suite's process area.
					IPermissionService permSvc = (IPermissionService) getService(IPermissionService.class);
				    permSvc.assertPermissionProcessAreaHandle(vSuite.getProcessArea(), "com.ibm.rqm.planning.testsuite.save", "archive");
					return suiteQuerySvc.unarchive(vSuiteWorkingCopy);
				}
		    }
	    });
    }
	
	/**
	 * Applies the same field changes to every suite in params.uids inside one transaction, running
	 * the save advisors separately for each suite. Results come back in input order as DTOs.
	 * Fields are changed only when their parameter is set, so unset parameters leave each suite's
	 * value alone.
	 */
	public TestSuiteDTO[] postBulkChangeTestSuiteDTO(final ParamsPostBulkChangeTestSuite params)throws TeamRepositoryException
	{
		
		final IRepositoryItemService rSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
		final IColumnMappingService columnMapperSvc = (IColumnMappingService)this.getService(IColumnMappingService.class);
		final ITestSuiteQueryService suiteQuerySvc = (ITestSuiteQueryService)this.getService(ITestSuiteQueryService.class);
		final IRiskService riskSvc = (IRiskService) this.getService(IRiskService.class);
		final IRiskProfileService riskProfileService = (IRiskProfileService) this.getService(IRiskProfileService.class);
		final ProcessAreaRepository processRepository = ProcessAreaRepository.make(this.getItemService());
		IVersionedTestSuite[] results =	this.runInTransaction(false, new ITransactionRunnable<IVersionedTestSuite[]>(){
			public IVersionedTestSuite[] run() throws TeamRepositoryException {
				
				List<IVersionedTestSuite> lstTestSuite =  new ArrayList<IVersionedTestSuite>();
				// The project area comes from the request parameters, while the team area handle
				// is optional; when it is null, the process area is read from the suite being
				// changed.
				IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
				final IProcessAreaHandle teamAreaHandle = getTeamAreaProcessHandleOrUnassigned(params.teamArea, params.processArea);
				IProcessArea processArea = teamAreaHandle != null ? (IProcessArea) processRepository.read(teamAreaHandle, new String[0]) : null;
			 
				for(int i=0; i< params.uids.length; i++){
					
					// The handle is built with the versioned test suite item type and the fetched
					// item is cast to a versioned test suite.
					IItemHandle handle = IVersionedTestSuite.ITEM_TYPE.createItemHandle(UUID.valueOf(params.uids[i]), null);
					// Working copies are taken of both the versionable and the inner suite because
					// both are modified and the suite is set back into the versionable before
					// saving.
					IVersionedTestSuite vTestSuite = (IVersionedTestSuite) ((IVersionedTestSuite) rSvc.fetchItem(handle, IRepositoryItemService.COMPLETE)).getWorkingCopy();
					final ITestSuite suite = (ITestSuite) rSvc.fetchItem(vTestSuite.getTestSuite(), IRepositoryItemService.COMPLETE).getWorkingCopy();
					final List<String> actions = new ArrayList<String>();
					final List<String> secondaryActions = new ArrayList<String>();
					final List<IProcessArea> secondaryAreas = new ArrayList<IProcessArea>();
					if(processArea == null)
						processArea = (IProcessArea) processRepository.read(suite.getProcessArea(), new String[0]);
					IServerProcess serverProcess =  ((IProcessServerService)TestSuiteRestService.this.getService(IProcessServerService.class)).getServerProcess(processArea);
					final SaveOperationParameters<IVersionableItem> saveParams = new SaveOperationParameters<IVersionableItem>(vTestSuite);
	
					// The lock is checked against the requested state before any change, so a
					// locked suite fails the whole bulk change unless only the workflow state is
					// being modified, as the flag allows.
					TestSuiteRestService.this.assertArtifactLock(projectArea, suite, params.state, params.isWorkflowStateOnlyModified);
					actions.add("edit");
					// An invalid stored state is corrected using the suite's own project area
					// before the workflow action is looked up.
					TestSuiteRestService.this.fixupInvalidState(suite, ProcessUtil.getProjectAreaHandle(rSvc, suite.getProcessArea()), IWorkflowService.WorkflowType.TESTSUITE.name());
					// When the target process area differs from the suite's current one, the
					// current area is added as a secondary area with an "edit" action, so advisors
					// of both areas are consulted.
					if (!RestUtils.sameUUID(processArea.getItemId(), suite.getProcessArea().getItemId())) {
						// moving to another process area
						secondaryActions.add("edit");
						secondaryAreas.add((IProcessArea) processRepository.read(suite.getProcessArea(), new String[0]));
					}
					
					// A null result means the requested state needs no workflow transition, and no
					// workflow action is added.
					String workflowAction = TestSuiteRestService.this.findWorkflowAction(projectArea, suite, params.state, IWorkflowService.WorkflowType.TESTSUITE);
	
					if (workflowAction != null) 
					{
					  actions.add(IWorkflowService.WorkflowType.TESTSUITE.actionPath(workflowAction));
					  saveParams.addAttribute("workflowAction", workflowAction);
					}
	
					// The state attribute holds the state before setState runs inside the
					// operation, so advisors see the source state.
					saveParams.addAttribute("state", suite.getState());
					saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTSUITE.name());
					saveParams.addAttribute("linkType", "com.ibm.rqm.execution.linktype.relatedsuite");			
					saveParams.setBulkChange(true);
					
					try {
						serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testsuite.save", saveParams, processArea) {
							public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException
							{		
								boolean weightChanged = false;
								// Auto-locking compares the suite's state before the change with
								// params.state and must run before setState overwrites it.
								TestSuiteRestService.this.autoLockIfNecessary(this.getProcessArea(), suite, suite.getState(), params.state, PlanningPackage.eINSTANCE.getTestSuite_Locked());	
								TestSuiteRestService.this.setState(projectArea, suite, params.state, IWorkflowService.WorkflowType.TESTSUITE, params.isWebUI);			
								if (teamAreaHandle != null) {
								vTestSuite.setProcessArea(teamAreaHandle);
								suite.setProcessArea(teamAreaHandle);
								}
								// Weight is applied only when set and positive. weightChanged
								// records a real change so the risk can be recomputed; for
								// example, 100 becomes 80.
								if (RestUtils.isParameterSet(params.weight) && params.weight>0) {
								weightChanged = params.weight!=suite.getWeight();
								suite.setWeight(params.weight);
								}
								if (RestUtils.isParameterSet(params.priority))
								{
									suite.setPriority(params.priority);
								}
								// Any estimate of -1 or more is applied; -2 or less leaves the
								// current estimate untouched.
								if (params.estimate > -2){
									suite.setEstimate(params.estimate);
								}
								if(RestUtils.isParameterSet(params.ownerId))
								{
									suite.setOwner((IContributorHandle)TestSuiteRestService.this.getItemHandle(IContributor.ITEM_TYPE, params.ownerId, null));
								}
								// Categories are updated only when both the values and their
								// category type ids are supplied.
								if(RestUtils.isParameterSet(params.categories)&& RestUtils.isParameterSet(params.categoryTypeIds))
								{
									columnMapperSvc.updateCategoriesCollection(suite, IColumnMappingService.ArtifactType.TESTSUITE, projectArea, params.categoryTypeIds, params.categories, params.sortableCategories);
								} 
								if(params.customAttributesJson!=null){
									updateCustomAttributes(suite, params.customAttributesJson );
								}
								// A changed weight always uses the project's default risk profile
								// for test suites, even when a profile id was also given.
								// Otherwise the given profile id is used, and the risk is
								// recalculated from the suite's new weight.
								if(RestUtils.isParameterSet(params.riskProfileItemId) || weightChanged){
									//update or create risk
									IRiskHandle riskHandle = null;
									// An existing risk is addressed at the exact state recorded on
									// the versionable.
									if(vTestSuite.getRisk()!=null){
										riskHandle = (IRiskHandle)IRisk.ITEM_TYPE.createItemHandle(vTestSuite.getRisk().getItemId(), vTestSuite.getRiskStateId());
									}
									IRiskProfileHandle profile = null;
									if(weightChanged){
										profile = riskProfileService.findDefaultRiskProfileByArtifact(TestSuiteRestService.ARTIFACT_TYPE_TESTSUITE, projectArea);
									}else{					
										profile = (IRiskProfileHandle)IRiskProfile.ITEM_TYPE.createItemHandle(params.riskProfileItemId, null);
									}
									IRisk risk = riskSvc.changeRiskProfileWeighted(riskHandle, profile, suite.getWeight(),params.riskProfileReplace);
									vTestSuite.setRisk(risk);	
								}
								// The suite must be set into the versionable before saving, and
								// the saved result is stored in saveParams because the loop reads
								// it from there once the advisors return.
								vTestSuite.setTestSuite(suite);
								IVersionedTestSuite newVersionable = suiteQuerySvc.save(vTestSuite);
								saveParams.setItem(newVersionable);			
								return null;				  
								
							}
				
							public String[] getActions() throws TeamRepositoryException {
								return (String[])actions.toArray(new String[actions.size()]);
							}

							// Every secondary area gets the same action list, whichever area the
							// process server asks about.
							public String[] getSecondaryActions(IProcessArea secondaryArea) throws TeamRepositoryException {
								return (String[])secondaryActions.toArray(new String[secondaryActions.size()]);
							}

							public IProcessArea[] getSecondaryProcessAreas() {
								return secondaryAreas.toArray(new IProcessArea[secondaryAreas.size()]);
							}
							
						});
					} catch (TeamOperationCanceledException e) {
							IOperationReport report = e.getReport();
							String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
							throw new TeamRepositoryException(message, e);
					}
					// Reads the saved versionable written by the operation's run body; it replaces
					// the working copy placed there when saveParams was created.
					lstTestSuite.add((IVersionedTestSuite)saveParams.getItem());
				}
				return lstTestSuite.toArray(new IVersionedTestSuite[lstTestSuite.size()] );
			}			
		});
			
		// Convert to DTO.
		return this.toDTO(results, params);
	}

	/**
	 * Prepares the advisor context for a create or an edit and runs doPostTestSuite inside the
	 * advised save operation. First it loads or creates the suite and collects the action names
	 * advisors check, such as create, edit, archive, section changes and workflow action. Then it
	 * settles the state attribute and workflow action. After the save it optionally records the
	 * configuration merged from.
	 */
	public IVersionedTestSuite postTestSuite(final ParamsPostTestSuite params)
	throws TeamRepositoryException {
		
		final List<String> actions = new ArrayList<String>();
		final List<String> secondaryActions = new ArrayList<String>();
		final List<IProcessArea> secondaryAreas = new ArrayList<IProcessArea>();
		final SaveOperationParameters<IVersionableItem> saveParams = new SaveOperationParameters<IVersionableItem>();

		final IQualityManagerConfigurationExecutionService qmConfigExeSvc = (IQualityManagerConfigurationExecutionService)getService(IQualityManagerConfigurationExecutionService.class);
		
		IProcessAreaHandle processContextHandle = ProcessUtil.getProcessContextHandle(params);
		// An explicit projectArea parameter is preferred over processArea when building the
		// project area handle used for suite lookups.
		final String projectAreaUuid = RestUtils.isParameterSet(params.projectArea) ? params.projectArea : params.processArea;

		final IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		// The project area resolved from the process context is used for name uniqueness, state
		// checks and section header checks, while projectArea from the uuid string is used for id
		// and external-id lookups.
		IProjectAreaHandle projectAreaHandle = ProcessUtil.getProjectAreaHandle(repositoryItemService, processContextHandle);


		IVersionedTestSuite versionable = null;
		ITestSuite testSuite = null;
		
		ITestSuiteQueryService suiteQuerySvc = (ITestSuiteQueryService)this.getService(ITestSuiteQueryService.class);
		final IProjectAreaHandle projectArea = createProjectAreaHandle(projectAreaUuid);
        final ProcessAreaRepository processRepository = ProcessAreaRepository.make(this.getItemService());
		

		// A new suite is created in memory from the name, and its inner suite is taken from the
		// handle's full state, without any repository fetch.
		if (params.isNewItem) 
		{
			actions.add("create");
			versionable = suiteQuerySvc.createTestSuite(params.name);
			testSuite = (ITestSuite) versionable.getTestSuite().getFullState();
		} 
		else 
		{
			actions.add("edit");
			
			// An edit needs one of versionableItemId, itemId, id greater than 0 or externalId;
			// they are checked in that order and the first one set wins.
			if (params.versionableItemId != null){						
				IVersionedTestSuiteHandle vSuiteH = (IVersionedTestSuiteHandle) this.getItemHandle(IVersionedTestSuite.ITEM_TYPE, params.versionableItemId, params.versionableStateId);
				versionable = (IVersionedTestSuite) this.getUnknownItemTypeItem(vSuiteH).getWorkingCopy();
				// The suite handle reuses the versionable's suite item id but takes the state id
				// from params.stateId, so an older state can be edited when the caller pins one.
				ITestSuiteHandle suiteH = (ITestSuiteHandle) getItemHandle(ITestSuite.ITEM_TYPE, versionable.getTestSuite().getItemId().getUuidValue(), params.stateId);
				
				if (suiteH.getStateId() != null) {
				
					testSuite = (ITestSuite) this.getItemService().fetchState(suiteH, IRepositoryItemService.COMPLETE).getWorkingCopy();
				} 
				else {
					testSuite = (ITestSuite) this.getItemService().fetchItem(suiteH, IRepositoryItemService.COMPLETE).getWorkingCopy();
				}
				
			}else if (params.itemId != null) {
				UUID stateId = params.stateId != null ? UUID.valueOf(params.stateId) : null;
				ITestSuiteHandle suiteH = (ITestSuiteHandle) ITestSuite.ITEM_TYPE.createItemHandle(UUID.valueOf(params.itemId), stateId);
				
				if (suiteH.getStateId() != null) {
				
					testSuite = (ITestSuite) this.getItemService().fetchState(suiteH, IRepositoryItemService.COMPLETE).getWorkingCopy();
				} 
				else {
					testSuite = (ITestSuite) this.getItemService().fetchItem(suiteH, IRepositoryItemService.COMPLETE).getWorkingCopy();
				}
				
				// The versionable is looked up from the suite with archived items included, so
				// archived suites can be edited through itemId.
				versionable = (IVersionedTestSuite) suiteQuerySvc.findVersionedTestSuiteCurrentState(testSuite, true).getWorkingCopy();
			} 
			else if (params.id != null&&params.id>0) 
			{
				// Id and external-id lookups exclude archived suites.
				versionable = (IVersionedTestSuite) suiteQuerySvc.findTestSuiteById(params.id, false, projectArea).getWorkingCopy();
				testSuite = (ITestSuite) this.getItemService().fetchItem(versionable.getTestSuite(), IRepositoryItemService.COMPLETE).getWorkingCopy();
			}
			else if (params.externalId != null ) {
				versionable = (IVersionedTestSuite) suiteQuerySvc.findTestSuiteByExternalId(params.externalId, false, projectArea).getWorkingCopy();
				testSuite = (ITestSuite) this.getItemService().fetchItem(versionable.getTestSuite(), IRepositoryItemService.COMPLETE).getWorkingCopy();
			}
			// Links the fetched suite working copy into the versionable so the save stores the two
			// together.
			versionable.setTestSuite(testSuite);
			// moving to another process area
			if (!RestUtils.sameUUID(versionable.getProcessArea().getItemId(), processContextHandle.getItemId())) {
				secondaryActions.add("edit");
				secondaryAreas.add(processRepository.read(versionable.getProcessArea(), new String[0]));
			}
			// An archive flag that differs from the current archived state adds the "archive"
			// action for the advisors.
			if (params.archive != null && params.archive != versionable.isArchived())
			{
				actions.add("archive");
			}
		}
		// The advised operation's run body reads the working copy from saveParams, so it must be
		// set before adviseAndExecute.
		saveParams.setItem(versionable);	
		
		if (RestUtils.isParameterSet(params.name))
		{
			// Uniqueness is checked on the name trimmed and shortened by trimToSmallString, before
			// any advisor runs.
			String trimmed = Util.trimToSmallString(params.name.trim());
			suiteQuerySvc.nameUniquenessConstraint(projectAreaHandle, testSuite, trimmed, false);
		}


		// An existing suite keeps its own template, and a new suite uses the template id from the
		// request when comparing sections against the template.
		UUID templateItemId = testSuite.getTemplate() != null? testSuite.getTemplate().getItemId(): params.templateItemId;
		if (isSectionAdded(templateItemId, params.sectionJsonString,testSuite))
		{
			actions.add("create section");
		}
		if (isSectionRemoved(templateItemId, params.sectionsRemoved,testSuite))
		{
			actions.add("remove section");
		}
		if (isModifyingAnySectionHeader(projectAreaHandle, params.sectionJsonString,testSuite))
		{
			actions.add("edit section header");
		}
		
		// The state attribute is the suite's state, or params.state when the suite has none yet,
		// as with a new suite. If the project's test suite workflow does not accept it, the
		// workflow's initial state is used. Example: a new suite posted with an unknown state gets
		// the initial state id.
		String state = testSuite.getState();
		if(state == null || state.equals("")){
			state = params.state;
		}
		if(!((IWorkflowService)this.getService(IWorkflowService.class)).isValidState(projectAreaHandle,IWorkflowService.WorkflowType.TESTSUITE.name(), state)){
			StateInfo stateInfo = ((IWorkflowService)this.getService(IWorkflowService.class)).getInitialStateInfo(projectAreaHandle, IWorkflowService.WorkflowType.TESTSUITE.name());
			state = stateInfo.getId();						
		}
		
		String workflowAction = null;
		// An explicit workflow action wins; otherwise one is derived for existing suites when a
		// target state is given.
		if (RestUtils.isParameterSet(params.workflowAction))
		{
			workflowAction = params.workflowAction;
		}
		else if ((!params.isNewItem) && (RestUtils.isParameterSet(params.state)))
		{
			workflowAction = findWorkflowAction(projectAreaHandle, testSuite, params.state, IWorkflowService.WorkflowType.TESTSUITE);
		}  
		// With no action found, a pending approval tracking supplies both the workflow action and
		// the target state. Overwriting params.state makes doPostTestSuite move the suite to that
		// state. The tracking is cleared whether or not one existed.
		if(workflowAction == null) {
			ApprovalTrackingsInfo info = ApprovalTrackingsInfo.getInfo();
			if (info != null) {
				workflowAction = info.getWorkflowAction();
				params.state=info.getTargetState();
			}
			ApprovalTrackingsInfo.unSet();
		}

		if (workflowAction != null) 
		{
			actions.add(IWorkflowService.WorkflowType.TESTSUITE.actionPath(workflowAction));
			saveParams.addAttribute("workflowAction", workflowAction);
		}

		saveParams.addAttribute("state", state);
		saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTSUITE.name());
		saveParams.addAttribute("linkType", "com.ibm.rqm.execution.linktype.relatedsuite");


		// Advisors run against the process context area, which may differ from the suite's current
		// area during a move.
		IProcessArea processArea = (IProcessArea) processRepository.read(processContextHandle, new String[0]);
		IServerProcess serverProcess = ((IProcessServerService)TestSuiteRestService.this.getService(IProcessServerService.class)).getServerProcess(processArea);
		try {
			serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testsuite.save", saveParams,processArea) {
				  
				public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException
				{
				  IVersionedTestSuite workingCopy = (IVersionedTestSuite) saveParams.getItem();
				  // doPostTestSuite runs with params.componentUUID as the active subcomponent, and
				  // its result replaces the working copy in saveParams.
				  IVersionedTestSuite newVersionable = (IVersionedTestSuite)qmConfigExeSvc.runWithActiveSubcomponentUUID(new Callable<IVersionedTestSuite>() {
						public IVersionedTestSuite call() throws Exception {
							return doPostTestSuite(workingCopy, params);
						}
				  }, params.componentUUID);
				  saveParams.setItem(newVersionable);
				  return null;
				}


				public String[] getActions() throws TeamRepositoryException {
					return (String[])actions.toArray(new String[actions.size()]);
				}

				public String[] getSecondaryActions(IProcessArea secondaryArea) throws TeamRepositoryException {
					return (String[])secondaryActions.toArray(new String[secondaryActions.size()]);
				}

				public IProcessArea[] getSecondaryProcessAreas() {
					return secondaryAreas.toArray(new IProcessArea[secondaryAreas.size()]);
				}
			});
		} catch (TeamOperationCanceledException e) {
			IOperationReport report = e.getReport();
			String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
			throw new TeamRepositoryException(message, e);
		}
		
		// The saved versionable is read back from saveParams, because the anonymous operation
		// cannot assign to the local variable.
		versionable = (IVersionedTestSuite) saveParams.getItem();
		if (RestUtils.isParameterSet(params.mergedFromConfigItemId)) {
			setPredecessorConfiguration(versionable, params.mergedFromConfigItemId, repositoryItemService, (IConfigurationAwareRepositoryItemService)getService(IConfigurationAwareRepositoryItemService.class));
		}
		return versionable;
	}
	
	/**
	 * @return the saved versionable test suite
	 */
	public IVersionedTestSuite doPostTestSuite(IVersionedTestSuite versionable, ParamsPostTestSuite params) throws TeamRepositoryException{
		// Applies every requested change to the versionable and its suite and then saves it. A
		// draft goes to a draft container instead of being saved, and work item links are
		// processed after the save. It expects to run inside the advised operation set up by
		// postTestSuite, with the versionable's suite already set to a working copy.
		final ProcessAreaRepository processRepository = ProcessAreaRepository.make(this.getItemService());
		IProcessAreaHandle processContextHandle = ProcessUtil.getProcessContextHandle(params);
		IProcessArea processArea = (IProcessArea) processRepository.read(processContextHandle, new String[0]);
		IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
						   
		ITestSuiteQueryService suiteQuerySvc = (ITestSuiteQueryService)this.getService(ITestSuiteQueryService.class);
		IRepositoryItemService rSvc = this.getItemService();
		// the versionable holds the references to the test suite steps
		ITestSuite testSuite = (ITestSuite)versionable.getTestSuite().getFullState();
		
		// A new suite takes the process context area on both the versionable and the suite.
		if (params.isNewItem) 
		{
			versionable.setProcessArea(processContextHandle);

			testSuite.setProcessArea(processContextHandle);
		} 
		else 
		{
			// Existing suites are checked against their lock first, so a locked suite fails before
			// any field is touched, unless the request changes only the workflow state as the flag
			// allows.
			this.assertArtifactLock(projectArea, testSuite, params.state, params.isWorkflowStateOnlyModified);
		
			if (params.archive != null && params.archive != versionable.isArchived()){
				// Archive test suite through update service
				versionable.setArchived(params.archive);				
			}
		}
		// The state is captured before the update so auto-locking can compare it with the
		// requested state.
		String originalState = testSuite.getState();
		
		if (RestUtils.isParameterSet(params.name))
		{
			// Only surrounding whitespace is removed here, while postTestSuite checked uniqueness
			// on a further shortened form; the name is written only when it differs.
			String trimmed = params.name.trim();
			if(!trimmed.equals(testSuite.getName())){
				testSuite.setName(trimmed);
			}
		}
		
		// A suite whose versionable belongs to another process area is moved to the process
		// context area, keeping both objects in the same area.
		if (!RestUtils.sameUUID(versionable.getProcessArea().getItemId(), processContextHandle.getItemId()))
		{
			versionable.setProcessArea(processContextHandle);
			testSuite.setProcessArea(processContextHandle);
		}

		// Originator is set only on creation, from params.originator when given, else from the
		// authenticated user.
		if (params.isNewItem) 
		{
			if (RestUtils.isParameterSet(params.originator))
			{
				testSuite.setOriginator((IContributorHandle)this.getItemHandle(IContributor.ITEM_TYPE, params.originator));
			}
			else
			{
				testSuite.setOriginator(this.getAuthenticatedContributor());
			}
		}
		
		if (params.description != null)
		{
			testSuite.setDescription(params.description.trim());
		}

		// The stored state is corrected first, then the requested state is applied, then
		// auto-locking runs against the state captured before the update.
		this.fixupInvalidState(testSuite, projectArea, IWorkflowService.WorkflowType.TESTSUITE.name());
		
		this.setState(projectArea, testSuite, params.state, IWorkflowService.WorkflowType.TESTSUITE, params.isWebUI);
		this.autoLockIfNecessary(processArea, testSuite, originalState,params.state,PlanningPackage.eINSTANCE.getTestSuite_Locked());
		
		// External id uniqueness is enforced only when a new suite is created with an external id.
		// The constraint searches duplicates across all configurations and fetches each
		// duplicate's suite to read its external id. The value it returns is what gets stored.
		if (params.isNewItem && RestUtils.isParameterSet(params.externalId))	
		{

			final UUID itemId = testSuite.getItemId();
			final ITestSuiteQueryService finalSuiteQuerySvc =suiteQuerySvc;
			ArtifactExternalIdConstraint testsuiteExternalIdConstraint = new ArtifactExternalIdConstraint(rSvc, (ITransactionService)this.getService(ITransactionService.class), testSuite.getItemType()) 
				{
					@Override
					public String getExternalId(IItemHandle handle) throws TeamRepositoryException {
						IVersionedTestSuite duplicatedVTestSuite = (IVersionedTestSuite) rSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);
						ITestSuite duplicatedTestSuite = (ITestSuite) rSvc.fetchItem(duplicatedVTestSuite.getTestSuite(), IRepositoryItemService.COMPLETE);
						return duplicatedTestSuite.getExternalId();
					}
					
					@Override
					public IItemHandle[] findInRepository(boolean includeArchived) throws TeamRepositoryException {
						return finalSuiteQuerySvc.findDuplicateTestSuitesWithExternalIdAsVersionableInAllConfigurations(projectArea, itemId, params.externalId, false);
					}
				};
			String externalId = testsuiteExternalIdConstraint.assertExternalId(params.externalId);
			testSuite.setExternalId(externalId); 
		}
		
		// When no owner is given, a new suite is assigned the null contributor.
		if (RestUtils.isParameterSet(params.owner))
		{
			testSuite.setOwner((IContributorHandle)this.getItemHandle(IContributor.ITEM_TYPE, params.owner));
		} 
		else if (testSuite.isNewItem()) 
		{
			testSuite.setOwner((IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null));
		}
		
		// New suites without a weight default to 100; an existing suite keeps its weight when none
		// is given.
		if (params.weight != null)
		{
			testSuite.setWeight(params.weight);
		} 
		else if (params.isNewItem)
		{
			testSuite.setWeight(100);
		}
		
		// New suites without a priority receive the project's configured default priority id.
		if(RestUtils.isParameterSet(params.priority))
		{
			testSuite.setPriority(params.priority);
		}
		else if(params.isNewItem)
		{
			IArtifactPriorityConfigRestService pSvc = (IArtifactPriorityConfigRestService)this.getService(IArtifactPriorityConfigRestService.class);
			IArtifactPriorityConfigRestService.ParamsGetConfig param = new IArtifactPriorityConfigRestService.ParamsGetConfig();
			param.projectArea = projectArea.getItemId().getUuidValue();
			testSuite.setPriority(pSvc.getDefaultPriority(param).getId());
		}

		// Same sentinel as in the bulk change: -2 or less means no estimate was sent.
		if (params.estimate > -2){
			testSuite.setEstimate(params.estimate);
		}

		// Sequential execution is applied first because pass-variables and halt-on-failure are
		// changed only when the suite ends up sequential after this request.
		if (params.isSequentialExecution != null) {
			testSuite.setSequentialExecution(params.isSequentialExecution);
		}
		if (params.isPassVariables != null && testSuite.isSequentialExecution()) {
			testSuite.setPassVariables(params.isPassVariables);
		}
		if (params.isHaltOnFailure != null && testSuite.isSequentialExecution()) {
			testSuite.setHaltOnFailure(params.isHaltOnFailure);
		}
		
		if(params.isNewItem)
		{
			// A new suite needs a template; without templateItemId the post fails before saving.
			if(params.templateItemId == null)
				throw new TeamRepositoryException("Parameter 'templateItemId' is REQUIRED for new Test Suite.");

			ITemplateHandle templateH = (ITemplateHandle) ITemplate.ITEM_TYPE.createItemHandle(params.templateItemId, params.templateStateId);
			testSuite.setTemplate(templateH);
			
			// The template state id is pinned either to the state sent by the caller or to the
			// template's current state, read through a fetch limited to the state id property.
			if(params.templateStateId != null){
				testSuite.setTemplateStateId(params.templateStateId);
			}
			else{	// use the current state id of the template
				ITemplate template = (ITemplate) this.getItemService().fetchItem(templateH, new String[] { ITemplate.STATE_ID_PROPERTY });
				testSuite.setTemplateStateId(template.getStateId());
			}

		}		
		
		// Points the versionable's risk at the given risk item and state.
		updateRiskReference(versionable, params.riskItemId, params.riskStateId);
		
		if (RestUtils.isParameterSet(params.stepsJsonString))
		{
			// Each step command edits the versionable's step list and records the internal id's
			// new position. Example: commands giving two steps positions 1 and 0 make the
			// comparator put them in that order.
			TestSuiteStepCommand[] commands = TestSuiteStepCommand.createStepCommand(suiteQuerySvc, params.stepsJsonString);
			Map<UUID, Integer> indexMap = new HashMap<UUID, Integer>();
			Set<String> testCasesToAdd = new HashSet<String>();
			for (TestSuiteStepCommand command : commands)
			{
				command.execute(versionable);
				if(command.getName().equals("addStep")){
					testCasesToAdd.add(command.step.getVTestCase().getItemId().getUuidValue());
				}
				indexMap.put(command.internalId, command.newIndex);
	
				// handle the new TEST Script/Case to be acceptable from the new configuration:
				if (RestUtils.isParameterSet(params.mergedFromConfigItemId) && command.getName().equals("addStep") && !rSvc.itemExists(command.step.getVTestCase())) {
					acceptItems(versionable, Arrays.asList(new IItemHandle[]{command.step.getVTestCase()}), projectArea, params, rSvc, (IDiffService)this.getService(IDiffService.class), true);
				}
			} 

			// Sorting follows the indexes gathered from all commands, so it must come after every
			// command has run.
			ECollections.sort((EList) versionable.getSteps(), new TestSuiteStepCommand.SuiteStepCommandComparator(indexMap));
			
			// Archived test cases are dropped from the step list after sorting.
			removeArchivedSteps(versionable);
			
			// Test cases added by step commands are also pushed into parent test plans, and the
			// set keeps each case once.
			if(testCasesToAdd.size()>0){
				updateParentTestPlan(projectArea, processArea, versionable, rSvc, testCasesToAdd.toArray(new String[testCasesToAdd.size()]),params.isNewItem );
			}
			
		}
		if (RestUtils.isParameterSet(params.testCasesAdded)) {
			final ITestSuiteQueryService testSuiteService = (ITestSuiteQueryService)this.getService(ITestSuiteQueryService.class);
			
			TestArtifactRestCommon.ReferenceMapper<ITestSuiteStep> mapper = new TestArtifactRestCommon.ReferenceMapper<ITestSuiteStep>()
			{
			public ITestSuiteStep map(IItemHandle testCaseHandle) throws TeamRepositoryException{
				// Each added test case becomes a suite step built from the case handle only, the
				// other three arguments being null.
				return testSuiteService.createTestSuiteStep((IVersionedTestCaseHandle) testCaseHandle, null, null,null);
			}
			};
			addNewReferences(versionable, versionable.getSteps(), params.testCasesAdded, IVersionedTestCase.ITEM_TYPE,
					mapper, params, projectArea, this.getItemService(),(IDiffService)this.getService(IDiffService.class));
			
			// Cases added through testCasesAdded are pushed to the parent plans as well.
			updateParentTestPlan(projectArea, processArea, versionable, rSvc, params.testCasesAdded,params.isNewItem );			
		}		

		IOptionRestService optSvc = (IOptionRestService) getService(IOptionRestService.class);
		// The project option decides whether a suite may carry its own test script; script
		// assignment and scriptExecution are ignored when it is off.
		boolean scriptInSuiteEnabled = PlanningRestUtil.isScriptInSuiteEnabled(optSvc, projectArea.getItemId());
		
		if (RestUtils.isParameterSet(params.scriptVersionableItemId) && scriptInSuiteEnabled) {
			// remove old reference if any
			versionable.getTestScripts().clear();
			String[] testCaseExecutionScriptList = new String[] {params.scriptVersionableItemId};			
			addNewReferences(versionable, versionable.getTestScripts(), testCaseExecutionScriptList, IVersionedExecutionScript.ITEM_TYPE, 
					params, projectArea, this.getItemService(),(IDiffService)this.getService(IDiffService.class));
		}
		//support remove test script from suite
		if(params.isRemovedScript){
			// Removal runs after the assignment above and does not depend on the option, so a
			// request that sets both ends with no script.
			versionable.getTestScripts().clear();
		}

		if (params.scriptExecution != null && scriptInSuiteEnabled) {
			testSuite.setScriptExecution(params.scriptExecution);
		}
		
		List<String> savedSections = new ArrayList<String>();
		// processSections fills savedSections with the ids of sections it kept and reports whether
		// any section was added or removed.
		boolean sectionsAddedOrRemoved = processSections(params.sectionJsonString, params.sectionsRemoved, testSuite, "com.ibm.rqm.planning.editor.testsuite", savedSections, processContextHandle);
		
		//Look for any missing template sections from new versionable.
		TemplateDTO templateDto = null;
		// For a new suite, every template section that the request did not supply is added empty,
		// with the template's id, name and description.
		if(params.isNewItem)
		{
			ITemplateRestService.GetTemplateParms getTemplateParam = new ITemplateRestService.GetTemplateParms();
			getTemplateParam.itemId = testSuite.getTemplate().getItemId().getUuidValue();
			getTemplateParam.processAreaUUID = projectArea.getItemId().getUuidValue();	
			templateDto = ((ITemplateRestService)this.getService(ITemplateRestService.class)).getTemplate(getTemplateParam );
			List<Section> sectionsDto = templateDto.getSections();
			for(Section section : sectionsDto){
				String sectionId = section.getId();
				if(!savedSections.contains(sectionId)){
					ISection missingSection = (ISection)ISection.HELPER_TYPE.createHelper();			 			
					missingSection.setId(sectionId);						
					missingSection.setName(section.getName());						
					missingSection.setDescription(section.getDescription());						
					testSuite.getSections().add(missingSection);				
				}
			}		
		}
		
		// When an order is given, sections are sorted by it. If sorting changed nothing and no
		// section was added or removed, sectionsOrder is cleared, and save then drops it from the
		// transaction attributes.
		if(params.sectionsOrder != null && !testSuite.getSections().isEmpty())
		{
			List<ISection> sections = testSuite.getSections();
			if(!sortSections(sections,params.sectionsOrder)&& !sectionsAddedOrRemoved){
				params.sectionsOrder=null;
			}
		}else if(params.isNewItem && testSuite != null){
			
			// templateDto is set here because the same new-item branch above loaded it; new suites
			// without an explicit order follow the template's section order.
			EList<Section> sections = (EList) templateDto.getSections();					
			if(sections != null && sections.size() > 0){													
				List<String> order = new ArrayList<String>(sections.size());										
				for(Section sect: sections){										
					order.add(sect.getId());									
				}															
				ECollections.sort((EList) testSuite.getSections(), new TestArtifactRestCommon.SectionComparator(this, order));								
			}														
		}

		IColumnMappingService columnMapper = (IColumnMappingService)this.getService(IColumnMappingService.class);
		//if we are updating with the categories array then replace them, other wise just make sure we are still valid
		if (RestUtils.isParameterSet(params.categories))
		{
			columnMapper.replaceCategoriesCollection(testSuite, IColumnMappingService.ArtifactType.TESTSUITE, projectArea, params.categories, params.sortableCategories);
		} 
		else
		{
			columnMapper.assertRequiredCategoriesAreSet(testSuite, IColumnMappingService.ArtifactType.TESTSUITE, projectArea);
		}
		
		//Add or modify Execution Variables
		if (RestUtils.isParameterSet(params.variableJson)) {
			// appendVariableMap is passed negated, so the flag decides whether the JSON is merged
			// into the existing map or replaces it; duplicates are checked afterwards.
			ExecutionVariableUtil.fromJsonToVariableMap(!params.appendVariableMap, testSuite.getVariableMap(), params.variableJson);
			ExecutionVariableUtil.findDuplicateForExecutionVariable(testSuite, rSvc);
		}
				
		// Project execution variables are cleared first and then added, modified and removed in
		// that order, so one request can reset the list and rebuild it.
		if(params.removeAllProjectExecutionVariable)
		{
			testSuite.getExecutionVariables().clear();
		}
		if( RestUtils.isParameterSet(params.addedProjectVariableJson)){
			ExecutionVariableUtil.addProjectVariableToArtifact(testSuite, params.addedProjectVariableJson, rSvc);
		}
		if( RestUtils.isParameterSet(params.modifiededProjectVariableJson)){
			ExecutionVariableUtil.modifyProjectVariableInArtifact(testSuite, params.modifiededProjectVariableJson, rSvc);
		}
		if(RestUtils.isParameterSet(params.removedProjectVariableJson)){
			ExecutionVariableUtil.removeProjectVariableFromArtifact(testSuite,params.removedProjectVariableJson, rSvc);
		}
		
		// Attachments are removed before new ones are added.
		if( RestUtils.isParameterSet(params.attachmentsRemoved)) {
			removeAttachments(testSuite,params.attachmentsRemoved);
		}
		
		if( RestUtils.isParameterSet(params.attachmentsAdded)) {
			addAttachments(testSuite,params.attachmentsAdded);
		}
		// A pending e-signature record is attached to the suite, and the tracking is cleared after
		// the audit events are created.
		ApprovalESignatureRecordsInfo eSignRecordinfo = ApprovalESignatureRecordsInfo.getInfo();
		if(eSignRecordinfo != null){
			testSuite.addESignatureRecord(createESignatureRecord(eSignRecordinfo));
		}
		
		// Audit events are created from the unsaved versionable before the save.
		TestArtifactCommon.createAuditEvents((IAuditEventService) this.getService(IAuditEventService.class), versionable, params.isWebUI);
		ApprovalESignatureRecordsInfo.unSet();
		
		if(params.customAttributesJson!=null)
		{
			processCustomAttributes(testSuite, params.customAttributesJson);
		}
		
		if (RestUtils.isParameterSet(params.testCellItemId)) {
			ResourceCollectionHandle testcellH = (ResourceCollectionHandle) ModeledItemTypes.COLLECTION_ITEM_TYPE.createItemHandle(params.testCellItemId, null);
			testSuite.setTestCell(testcellH);
		}else if (params.clearTestcell){
			testSuite.setTestCell(null);
		}
		if (params.isDraft)
		{			
			// A draft is written to a draft container instead of being saved. Its external id
			// becomes params.draftItemId, which postTestSuiteDTO copies into the DTO.
			IDraftContainerService svc = (IDraftContainerService) this.getService(IDraftContainerService.class);
			IDraftContainer draftContainer = svc.saveItemAsDraft(versionable, processArea);
			params.draftItemId = UUID.valueOf(draftContainer.getExternalId());
		}
		else
		{	
			try {
				versionable = suiteQuerySvc.save(versionable);
			} catch (StaleDataException sde) {
				StaleDataUtil.process(versionable.getItemType(), sde, (IRepositoryItemService)getService(IRepositoryItemService.class));
			}
		}
		
		if(RestUtils.isParameterSet(params.workItemsJsonString))
		{
			JSONArray jsonArray = JSONUtil.toJSONArray(params.workItemsJsonString);
			JSONObject[] jObjects = (JSONObject[]) jsonArray.toArray(new JSONObject[jsonArray.size()]);
			// New work items may be created only when the test suite workflow's initial state
			// belongs to the DRAFT group. For existing suites this applies only to entries flagged
			// isNew; for new suites it applies to any entry.
			StateInfo stateInfo = ((IWorkflowService)getService(IWorkflowService.class)).getInitialStateInfo(projectArea, IWorkflowService.WorkflowType.TESTSUITE.name());
			if (!params.isNewItem) {
				for(JSONObject wiJSON:jObjects){
					Boolean isNewWorkitem = (Boolean) wiJSON.get("isNew");
					if(isNewWorkitem!=null  && isNewWorkitem){
						if (!IWorkflowService.StateGroupCategory.DRAFT.equals(stateInfo.getGroupInfo().getCategory()))
						throw new TeamRepositoryException(Messages.getClientString("Planning_ArtifactCreatingNewWorkitemForbidden", new Object[] {ITestSuite.ITEM_TYPE.getName()}));
					}
				}
			}
			else if (!IWorkflowService.StateGroupCategory.DRAFT.equals(stateInfo.getGroupInfo().getCategory())&& jObjects.length>0)
				throw new TeamRepositoryException(Messages.getClientString("Planning_ArtifactCreatingNewWorkitemForbidden", new Object[] {ITestSuite.ITEM_TYPE.getName()}));
			// Links are changed after the save so they point at the saved versionable.
			for(JSONObject wiJSON:jObjects){
				saveWorkItem2(versionable,wiJSON,params.gcConfigValue, params.processArea );
			}
		}
	
		// Requests not coming from the web UI get an extra audit event marking a REST change.
		if(!params.isWebUI) {
			((IAuditEventService) getService(IAuditEventService.class)).createEvent(versionable, com.ibm.rqm.integration.service.Messages.getClientString("Integration_RestEvent"));
		}
		return versionable;
	}

	/**
 * Adds the given test cases to the unlocked test plans that contain this test suite.
 */
private void updateParentTestPlan(IProjectAreaHandle projectArea,
		IProcessArea processArea, IVersionedTestSuite versionable,
		IRepositoryItemService rSvc, String[] currentStepCaseToAdd, boolean isNewItem) throws TeamRepositoryException {
	
	// Pushes newly added test cases into every unlocked, non-snapshot test plan that contains this
	// suite, by posting each plan with testCasesAdded. It does nothing unless the project option
	// is on, and nothing for new suites.
	IOptionRestService optSvc = (IOptionRestService) getService(IOptionRestService.class);
	
	boolean enableSuiteAdd = PlanningRestUtil.isAddTestCaseToPlanIfSuiteAddedToPlanEnabled(optSvc, projectArea.getItemId());	
	// A new suite cannot yet belong to a plan, so the plan lookup is skipped.
	if (!enableSuiteAdd || isNewItem) {
		return;
	}
	// Find all Test Plans that reference this Test Suite.	
	ITestPlanRestService planSvc = (ITestPlanRestService) this.getService(ITestPlanRestService.class);	
	ITestPlanRestService.ParamsGetRelatedPlan relatedPlanParam = new ITestPlanRestService.ParamsGetRelatedPlan();
	relatedPlanParam.uuid = versionable.getItemId().getUuidValue();	
	relatedPlanParam.includeSnapshots = false;	
	IVersionedTestPlan[] relatedPlans = planSvc.getRelatedTestPlanBySuite(relatedPlanParam);	
	if(relatedPlans == null || relatedPlans.length <= 0){							
		return;
	}
	// Checks whether the test plan save advisors include the approval restriction; if so, plans in
	// restricted states are skipped below instead of being posted.
	IAdvisorConfigurationRestService.ParamsGetAdvisorConfiguration advParam = new IAdvisorConfigurationRestService.ParamsGetAdvisorConfiguration();
	advParam.processArea = processArea.getItemId().getUuidValue();	
	advParam.artifactType = "TestPlan";
	String[] advisors = ((IAdvisorConfigurationRestService)getService(IAdvisorConfigurationRestService.class)).getAdvisorsEnabledForSaveOperation(advParam);
	boolean isSaveConstraintEnabled =false;
	if(RestUtils.isParameterSet(advisors)){
		for(String advisor: advisors){
			if(advisor.equals(PLAN_SAVE_APPROVAL_CONSTRAINT)){
				isSaveConstraintEnabled = true;
				break;
			}			
		}			
	}
	
	ProcessWorkflowUtil workflowUtil = new ProcessWorkflowUtil(processArea, (IProcessServerService)this.getService(IProcessServerService.class));
	//Iterate all Test Plans and update the test cases from these suite Selected List... 
	for(IVersionedTestPlan relatedPlan : relatedPlans){
		ITestPlan plan = (ITestPlan)rSvc.fetchItem(relatedPlan.getTestPlan(),null);
		// Locked plans are skipped silently rather than failing the suite save.
		if(plan.isLocked()){								
			continue;
		}
		
		if(isSaveConstraintEnabled){
			String state = plan.getState();  		
			// A plan is skipped when its state is in the approved, closed or published group of
			// the test plan workflow.
			boolean isApproved = workflowUtil.stateBelongsToStateGroup(state, IWorkflowService.StateGroupCategory.APPROVED, IWorkflowService.WorkflowType.TESTPLAN.name());
			boolean isClosed = workflowUtil.stateBelongsToStateGroup(state, IWorkflowService.StateGroupCategory.CLOSED, IWorkflowService.WorkflowType.TESTPLAN.name());
			boolean isPublished = workflowUtil.stateBelongsToStateGroup(state, IWorkflowService.StateGroupCategory.PUBLISHED, IWorkflowService.WorkflowType.TESTPLAN.name());
			if(isApproved || isClosed || isPublished ){								
				continue;
			}								
		}
		// Each plan is posted through the test plan service, so its own advisors and rules run for
		// the added cases.
		ITestPlanRestService.ParamsPostTestPlan planParams = new ITestPlanRestService.ParamsPostTestPlan();											
		planParams.itemId = relatedPlan.getItemId().getUuidValue();	
		planParams.processArea = processArea.getItemId().getUuidValue();
		planParams.projectArea = projectArea.getItemId().getUuidValue();
		planParams.testCasesAdded = currentStepCaseToAdd;
		planSvc.postTestPlan(planParams);						
	}
}

	/**
	 * Moves a test suite to targetState as a workflow trigger through the advised save operation
	 * and returns the saved versionable. It returns null when the suite is already in that state
	 * or when advice is canceled without a report.
	 */
	@Override
	public IItem invokeTriggers(IItem item, String workflowAction, String targetState, String gcConfigValue) throws TeamRepositoryException {
		ITestSuite testSuite = (ITestSuite)item.getWorkingCopy();
		final List<String> actions = new ArrayList<String>();


		String state = testSuite.getState();
		if (state.equals(targetState)){
			return null;
		}

		final ITestSuiteQueryService testSuiteService  = (ITestSuiteQueryService)this.getService(ITestSuiteQueryService.class);
		// The current versionable is looked up with archived suites included, and the given suite
		// working copy is set into it.
		IVersionedTestSuite versionable = (IVersionedTestSuite) testSuiteService.findVersionedTestSuiteCurrentState(testSuite, true).getWorkingCopy();
		versionable.setTestSuite(testSuite);

		final SaveOperationParameters saveParams = new SaveOperationParameters<IVersionedTestSuite>();		
		final IVersionedTestSuite  versionableFinal = versionable; 
		saveParams.setItem(versionableFinal);		

		// The state attribute carries the source state, while the advisors also get the workflow
		// action and the operation-trigger flag.
		saveParams.addAttribute("state", state);
		saveParams.addAttribute("workflowAction", workflowAction);
		saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTSUITE.name());
		saveParams.addAttribute("linkType", "com.ibm.rqm.execution.linktype.relatedsuite");

		saveParams.setOperationTrigger(true);
		final ProcessAreaRepository processRepository = ProcessAreaRepository.make(this.getItemService());

		final IProcessServerService processServerService = (IProcessServerService)this.getService(IProcessServerService.class);
		final IProcessArea processArea = (IProcessArea) processRepository.read(testSuite.getProcessArea(), new String[0]); 
		final IServerProcess serverProcess = processServerService.getServerProcess(processArea);

		try {
			serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testsuite.save", saveParams,
					processArea) {
				public IOperationReport run(IBehaviorConfiguration configuration,
						IProgressMonitor monitor) throws TeamRepositoryException {
					// Here the state is written directly with the suite's own setState, without
					// the workflow checks applied in doPostTestSuite; auto-locking runs first,
					// while the old state can still be read.
					TestSuiteRestService.this.autoLockIfNecessary(processArea, testSuite, testSuite.getState(), targetState, PlanningPackage.eINSTANCE.getTestSuite_Locked());
					testSuite.setState(targetState);
					IColumnMappingService columnMapper = (IColumnMappingService)TestSuiteRestService.this.getService(IColumnMappingService.class);
					// Required categories are checked against the suite's project area before the
					// save.
					columnMapper.assertRequiredCategoriesAreSet(testSuite, IColumnMappingService.ArtifactType.TESTSUITE, processArea.getProjectArea());

					IVersionedTestSuite result = testSuiteService.save(versionableFinal);
					saveParams.setItem(result);					
					actions.add("edit");
					return null;
				}

				public String[] getActions() throws TeamRepositoryException {
					return (String[])actions.toArray(new String[actions.size()]);
				}

			});
		}
		catch (TeamOperationCanceledException e) {
			IOperationReport report = e.getReport();
			// A cancellation that carries a report is rethrown unchanged, and one without a report
			// makes the method return null.
			if(report != null)
			{
				throw e;
			}

			return null;
		}

		return (IItem)saveParams.getItem();
	}  		
	/**
	 * Removes steps whose versioned test case is archived, in two passes, so the step list is not
	 * changed while it is being iterated.
	 */
	private void removeArchivedSteps(IVersionedTestSuite versionable) throws TeamRepositoryException {
		// remove archived steps.
		IRepositoryItemService rSvc =  (IRepositoryItemService) this.getService(IRepositoryItemService.class);
		List<Integer> archivedSteps = new ArrayList<Integer>();
		int stepIndex = 0;
		for (ITestSuiteStep step: versionable.getSteps()) {						
			IVersionedTestCase vTestCase = (IVersionedTestCase) rSvc.fetchItem(step.getVTestCase(), null);

			if (vTestCase.isArchived()) {
				archivedSteps.add(Integer.valueOf(stepIndex));
			}
			stepIndex++;
		}

		int offset = 0;
		// Each removal shifts later steps left by one, so the index is reduced by the number
		// already removed. Example: archived steps at indexes 1 and 3 remove positions 1 and then
		// 2.
		for (Integer index: archivedSteps) {
			// offset due to removing from list
			versionable.getSteps().remove(index.intValue()-offset);
			offset++;
		}
    		
	}
    
	/**
	 * Returns the DTO of the suite after either a plain snapshot of its current state or a full
	 * post. Work items and attachments are always resolved in the answer.
	 */
	@Override
	public TestSuiteDTO postTestSuiteDTO(ParamsPostTestSuite params) throws TeamRepositoryException {
		
		final IVersionedTestSuite vTestSuite;
		// The snapshot path needs params.itemId and snapshots the current versionable without
		// applying any other change in params.
		if (params.createSnapshot)
		{
			final ITestSuiteQueryService suiteQuerySvc = (ITestSuiteQueryService) getService(ITestSuiteQueryService.class);			
			ITestSuiteHandle suiteH = (ITestSuiteHandle) ITestSuite.ITEM_TYPE.createItemHandle(UUID.valueOf(params.itemId), null);
			vTestSuite = suiteQuerySvc.findVersionedTestSuiteCurrentState(suiteH, false);			

			createSnapshot(params, vTestSuite, null);
		}
		else
		{
			vTestSuite = postTestSuite(params);
		}

		// These flags are forced on, so the returned DTO includes work items and attachments
		// whatever the caller asked.
		params.resolveWorkItems = true;
		params.resolveAttachments = true;
		
		TestSuiteDTO dto = testSuiteToDTO(vTestSuite, params);
		if(params.isDraft)
		{
			// For drafts, the DTO carries the draft id set by doPostTestSuite and the state id of
			// the stored suite read through params.itemId.
			dto.setDraftItemId(params.draftItemId);
			IItemHandle itemHandle = this.getItemHandle(ITestSuite.ITEM_TYPE, params.itemId);	
			ITestSuite testSuite = (ITestSuite) this.getItemService().fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
			dto.setCurrentStateId(testSuite.getStateId());
		}
		return dto;
	}

	/**
	 * Saves the posted changes first and then snapshots the saved versionable. createSnapshot is
	 * cleared so the flag has no effect on the post.
	 */
	public SnapshotInfo postTestSuiteSnapshot(ParamsPostTestSuite params) throws TeamRepositoryException
	{
		params.createSnapshot = false;
		IVersionedTestSuite vTestSuite = postTestSuite(params);
		IVersionedTestSuite snapshot = createSnapshot(params, vTestSuite, null);

		return createSnapshotInfo(snapshot);
	}
	
	/**
	 * The caller needs the snapshot "create" action in the process context area before the query
	 * service creates the snapshot.
	 */
	private IVersionedTestSuite createSnapshot(ParamsPostTestSuite params, IVersionedTestSuite versionable, IVersionableItem originItem) throws TeamRepositoryException {
		
		IPermissionService permSvc = (IPermissionService) this.getService(IPermissionService.class);
		permSvc.assertPermissionProcessArea(ProcessUtil.getProcessContext(params).getUuidValue(),
				"com.ibm.rqm.planning.testsuite.snapshot", "create");

		ITestSuiteQueryService suiteQuerySvc = (ITestSuiteQueryService) getService(ITestSuiteQueryService.class);
		return suiteQuerySvc.createSnapshot(versionable, params.snapshotName, params.snapshotDescription, originItem, null);
	}

	/**
	 * Converts each versionable in order; a null element becomes a null DTO.
	 */
	public TestSuiteDTO[] toDTO(IVersionedTestSuite[] vSuites, ParamsTestSuiteToDTO params) throws TeamRepositoryException {
		List<TestSuiteDTO> dtos = new ArrayList<TestSuiteDTO>();
		for (IVersionedTestSuite vSuite : vSuites){
			dtos.add(testSuiteToDTO(vSuite,params));
		}

		return dtos.toArray(new TestSuiteDTO[dtos.size()]);
	}


	/**
	 * Lists the script type of each step of the first suite found. Steps with archived test cases
	 * are left out, and the type stays unset when a step has no script or its script is archived.
	 */
	public SuiteStepScriptTypeDTO[] getTestSuiteStepScriptTypeDTOs(ParamsGetTestSuite params)throws TeamRepositoryException {
		List<SuiteStepScriptTypeDTO> dtos = new ArrayList<SuiteStepScriptTypeDTO>();
		IVersionedTestSuite vSuites[] = getTestSuites(params);
		if(vSuites == null || vSuites.length <=0){
			return dtos.toArray(new SuiteStepScriptTypeDTO[dtos.size()]);	
		}

		IVersionedTestSuite vSuite = vSuites[0];
		List<ITestSuiteStep> steps = vSuite.getSteps();
		IRepositoryItemService rSvc = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
		for(ITestSuiteStep vStep: steps){
			IVersionedTestCaseHandle vTestCaseH = vStep.getVTestCase();

			IVersionedTestCase vTestCase = (IVersionedTestCase) rSvc.fetchItem(vTestCaseH, null);
			if(vTestCase.isArchived()){
				continue;
			}
			SuiteStepScriptTypeDTO dto = RestFactory.eINSTANCE.createSuiteStepScriptTypeDTO();
			dto.setInternalId(vStep.getInternalId());
			IVersionedExecutionScriptHandle vScriptH = vStep.getVScript();
			if(vScriptH != null){
				IVersionedExecutionScript vScript = (IVersionedExecutionScript) rSvc.fetchItem(vScriptH, null);
				if(!vScript.isArchived()){
					IExecutionScript script = (IExecutionScript) rSvc.fetchItem(vScript.getExecutionScript(), null);
					String scripttype = script.getScriptType();
					dto.setScriptType(scripttype);
				}
			}

			dtos.add(dto);

		}


		return dtos.toArray(new SuiteStepScriptTypeDTO[dtos.size()]);
	}

	/**
	 * Builds a DTO whose content depends on the flags in dtoParam. It stops early for print
	 * requests, returning only the versionable id, and for purged suites, returning only identity,
	 * modification and archive fields. Everything else, including steps, categories, sections,
	 * work items, attachments and variables, is added only when its resolve flag is set.
	 */
	private TestSuiteDTO testSuiteToDTO(IVersionedTestSuite vSuite, ParamsTestSuiteToDTO dtoParam) throws TeamRepositoryException {
		IRepositoryItemService rSvc = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
		final ProcessAreaRepository processAreaRepository = ProcessAreaRepository.make(rSvc);

		if (vSuite == null) {
			return null;
		}

		if (dtoParam == null) {
			// make a dummy dtoParam so we don't have to add null check everywhere
			dtoParam = new ParamsTestSuiteToDTO();
		}
		
		TestSuiteDTO dto = RestFactory.eINSTANCE.createTestSuiteDTO();

		// Reads the suite state matching the versionable, so a snapshot shows its frozen content.
		ITestSuite suite = this.getTestSuiteByRevision(vSuite, IRepositoryItemService.COMPLETE);

		dto.setVersionableItemId(vSuite.getItemId().getUuidValue());		
        
        // stop here for printer
        if (dtoParam.isPrintCmd) {
            return (dto);
        }

		UUID versionableStateId = vSuite.getStateId();
		if (versionableStateId != null) {
			dto.setVersionableStateId(versionableStateId.getUuidValue());
		}

		dto.setId(suite.getId());
		dto.setItemId(suite.getItemId().getUuidValue());
		dto.setVersionableItemId(vSuite.getItemId().getUuidValue());
		dto.setName(suite.getName());

		if (vSuite.modified() != null) {
			dto.setModified(Long.toString(vSuite.modified().getTime()));
		}

		dto.setArchived(vSuite.isArchived());
		dto.setPurged(vSuite.isPurged());

		IContributorHandle _modifiedBy = vSuite.getModifiedBy();
		if (_modifiedBy != null) {
			IContributor modifiedBy = (IContributor) rSvc.fetchItem(_modifiedBy, null);
			dto.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO(modifiedBy));
		}
		
		if (vSuite.isPurged())
		{
			return dto;
		}
		
		if (suite.getOriginator() != null) 
		{
			IContributor createdBy = (IContributor) rSvc.fetchItem(suite.getOriginator(), null);
			dto.setCreatedBy(ContributorDTOManager.getInstance().getContributorDTO(createdBy));
		}
		
		// The team area data array holds the team area id at index 0 and its name at index 1.
		String[] teamAreaData = getTeamAreaData(vSuite.getProcessArea());
		if (teamAreaData != null) {
			dto.setTeamArea(teamAreaData[0]);
			dto.setTeamAreaName(teamAreaData[1]);
		}
		
		dto.setDescription(suite.getDescription());
		dto.setExternalId(suite.getExternalId());
		dto.setLocked(suite.isLocked());

		IContributorHandle ownerH = suite.getOwner();
		if (ownerH != null) {
			IContributor owner = (IContributor) rSvc.fetchItem(suite.getOwner(), null);
			dto.setOwner(ContributorDTOManager.getInstance().getContributorDTO(owner));
		}

		IContributor originator = (IContributor) rSvc.fetchItem(suite.getOriginator(), null);
		dto.setOriginator(ContributorDTOManager.getInstance().getContributorDTO(originator));

		IProjectAreaHandle projectAreaHandle = null;

		// The project area comes from dtoParam.projectArea, then from dtoParam.processArea, and
		// otherwise from the suite's process area; it is needed for the priority lookup, the
		// script option and categories.
		if(StringUtils.isSet(dtoParam.projectArea)){

			projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(dtoParam.projectArea), null);
		}else if(StringUtils.isSet(dtoParam.processArea)){
			
			projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(dtoParam.processArea), null);
		}else{
			
			projectAreaHandle = processAreaRepository.readProjectAreaProperty(suite.getProcessArea());				
		}
		IArtifactPriorityConfigRestService pSvc = (IArtifactPriorityConfigRestService)this.getService(IArtifactPriorityConfigRestService.class);
		IArtifactPriorityConfigRestService.ParamsGetConfig param = new IArtifactPriorityConfigRestService.ParamsGetConfig();
		param.projectArea = projectAreaHandle.getItemId().getUuidValue();
		param.id = suite.getPriority();
		dto.setPriority(pSvc.getArtifactPriority(param));
		dto.setEstimate(suite.getEstimate());
		dto.setSequentialExecution(suite.isSequentialExecution());
		// Pass-variables and halt-on-failure are reported only for sequential suites, mirroring
		// how doPostTestSuite applies them.
		if (suite.isSequentialExecution()) {
			dto.setPassVariables(suite.isPassVariables());
			dto.setHaltOnFailure(suite.isHaltOnFailure());
		}
		if(vSuite.isSnapshot())
		{
			SnapshotInfo snapshotInfo = createSnapshotInfo(vSuite);	
			dto.setSnapshotInfo(snapshotInfo);
		}

		IOptionRestService optSvc = (IOptionRestService) getService(IOptionRestService.class);
		boolean scriptInSuiteEnabled = PlanningRestUtil.isScriptInSuiteEnabled(optSvc, projectAreaHandle.getItemId());

		if (scriptInSuiteEnabled) {
			dto.setScriptExecution(suite.isScriptExecution());
		}
		dto.setState(suite.getState());
		UUID stateId = suite.getStateId();		
		if (stateId != null) {
			dto.setStateId(stateId.getUuidValue());
		}

		dto.setWeight(suite.getWeight());

		dto.setLocked(suite.isLocked());

		dto.setTemplateItemId(suite.getTemplate().getItemId());
		dto.setTemplateStateId(suite.getTemplateStateId());

		ResourceCollectionHandle testcellH = suite.getTestCell();
		if (testcellH != null) {
			dto.setTestcellItemId(testcellH.getItemId());
	        ResourceCollection testcellName = (ResourceCollection) rSvc.fetchItem(testcellH, new String[] { LmPackage.eINSTANCE.getResourceCollection_Name().getName() });
			dto.setTestcellName(testcellName.getName());
		}

		// The risk DTO uses the risk state recorded on the versionable, and the summary is
		// computed for that same state.
		IRiskHandle risk = vSuite.getRisk();
		if (risk != null) {
			ItemDTO riskDTO = RestFactory.eINSTANCE.createItemDTO();
			riskDTO.setItemId(risk.getItemId().getUuidValue());
			riskDTO.setStateId(vSuite.getRiskStateId().getUuidValue());
			dto.setRisk(riskDTO);
			
			String summary = ((IRiskService)getService(IRiskService.class)).getRiskSummary(risk.getItemId(), vSuite.getRiskStateId());
			dto.setRiskSummary(summary);			
			
			dto.setRiskItemId(risk.getItemId().getUuidValue());
		}

		if (dtoParam.resolveSteps)
		{
			List<ITestSuiteStep> steps = vSuite.getSteps();			
			for (ITestSuiteStep step : steps){	
				// Steps of an archived suite show archived test cases and steps of an active suite
				// show active ones, because the suite's archived flag is passed as the match
				// value.
				SuiteStepDTO ssdto = this.stepToDTO(vSuite, step, dtoParam, vSuite.isArchived());
				if(ssdto!=null){
					dto.getSteps().add(ssdto);					
				}
			}
		}		

		if (dtoParam.resolveCategory) {
			ICategoryHandle[] categoryHandles = (ICategoryHandle[]) suite.getCollections().toArray(new ICategoryHandle[suite.getCollections().size()]);
			CategoryDTO[] categoryDTOs = this.categoriesToDTO(categoryHandles, (ICategoryRestService)this.getService(ICategoryRestService.class),
					(ITestArtifactCommon)this.getService(ITestSuiteQueryService.class), suite, projectAreaHandle, true);

				dto.getCategories().addAll(Arrays.asList(categoryDTOs));
		}

		if (dtoParam.resolveSection) {	
			dto.getSections().addAll(this.sectionsToDTOs(suite.getSections()));
		}

		if(dtoParam.resolveWorkItems){
			// Work items are the sources of related-suite links whose target is this versionable.
			Collection<ILink> links = ((ITestSuiteQueryService)this.getService(ITestSuiteQueryService.class)).findLinks(vSuite, LinkEndpoints.RELATED_SUITE.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
			List<IReference> wiReferences = new ArrayList<IReference>();
			for (ILink link : links) {
				wiReferences.add(link.getSourceRef());
			}
			TestArtifactWorkItemSummaryDTO[] workItemDTOs = toWorkItemSummaryDTOs(wiReferences.toArray(new IReference[wiReferences.size()]));
			dto.getWorkItems().addAll(Arrays.asList(workItemDTOs));
		}	
		
		if (dtoParam.resolveAttachments) {
			UIItemDTO[] getAttachmentsDTO = this.resolveAttachments(suite, vSuite.getItemId(), dtoParam.includeArchivedAttachments);
			for ( UIItemDTO attachment: getAttachmentsDTO) {
				dto.getAttachments().add(attachment);
			}
		}
		
		if (dtoParam.resolveCustomAttributes) {
			dto.getCustomAttributes().addAll(this.getCustomAttributeValueDTOs(suite));
		}	
		if (dtoParam.resolveESignatureRecords){
			dto.getESignatureRecords().addAll(this.getESignatureRecordsDTOs(suite.getESignatureRecords()));
		}

		if(dtoParam.resolveParentTestPlans)
		{	
			IVersionedTestPlan[] vTestPlans = ((ITestPlanService)this.getService(ITestPlanService.class)).findContainingTestPlansBySuite(vSuite, false, false);
			dto.getTestPlanSummary().addAll(Arrays.asList(this.toSummaryDTO(vTestPlans)));
			
		}
		
		if(dtoParam.resolveVariables) {
			// Variable map entries are copied as name and value pairs.
			Map<String, IVariableValue> varMap = (Map<String, IVariableValue>) suite.getVariableMap();
			Set<String> variables = varMap.keySet();
			for (String variableName : variables) {
				IVariableValue value = varMap.get(variableName);
				VariableMapEntryDTO varDto = RestFactory.eINSTANCE.createVariableMapEntryDTO();
				varDto.setName(variableName);
				varDto.setValue(value.getValue());
				dto.getVariableMap().add(varDto);
			}
		}
		

		//If we are in a snapshot fetch the project variables from the snapshot
		if( dtoParam.resolveProjectExecutionVariable && vSuite.isSnapshot()) {
			// Archived project variables are omitted, and an archived or missing value leaves the
			// entry's value unset.
			List<IArtifactExecutionVariable> aevs = suite.getExecutionVariables();
			for (IArtifactExecutionVariable aev : aevs) {
				IExecutionVariable var = (IExecutionVariable) rSvc.fetchItem(aev.getExecutionVariable(), null);
				if(!var.isArchived()) {
					VariableMapEntryDTO varDto = RestFactory.eINSTANCE.createVariableMapEntryDTO();
					varDto.setName(var.getName());
					if(aev.getExecutionVariableValue() != null) {
						IExecutionVariableValue value = (IExecutionVariableValue)rSvc.fetchItem(aev.getExecutionVariableValue(), null);
						if(!value.isArchived()) {
							varDto.setValue(value.getName());
						}
					}
					dto.getExecutionVariables().add(varDto);
				}
			}
		}	
		//Support Test Script feeding by suite.
		if(scriptInSuiteEnabled && vSuite.getTestScripts()!=null && vSuite.getTestScripts().size()>0){
			IVersionedExecutionScript script = (IVersionedExecutionScript) rSvc.fetchItem((IItemHandle) vSuite.getTestScripts().get(0), null);
			ExecutionScriptSummaryDTO[] dtos = ((IManualExecutionScriptRestService)getService(IManualExecutionScriptRestService.class)).toSummaryDTO(new IVersionedExecutionScript[] {script});
			dto.setTestScript(dtos[0]);			    	 
		}
		
		this.addCopiedArtifactsToDTO(vSuite, dto, dtoParam.resolveCopiedToReferences);
		
		IQualityManagerConfigurationExecutionService qmConfigExeSvc = (IQualityManagerConfigurationExecutionService)getService(IQualityManagerConfigurationExecutionService.class);
		dto.setFgc(qmConfigExeSvc.getFGCInfoDTO(vSuite));
		return dto;
	}

	/**
	 * Adapts the DTO to the copy-info callback: copied-to links are appended, and the copied-from
	 * and copied-root links are set on the DTO.
	 */
	private void addCopiedArtifactsToDTO(IVersionableItem versionable, final TestSuiteDTO dto, final boolean resolveCopiedToReferences) throws TeamRepositoryException {
		TestArtifactRestCommon.SetCopyInfoOnDTO setCopyInfoOnDTO = new TestArtifactRestCommon.SetCopyInfoOnDTO(this) {

			@Override
			public boolean resolveCopiedToReferences() {
				return resolveCopiedToReferences;
			}

			@Override
			public void addCopiedToArtifacts(List<CopiedArtifactLinkDTO> linkDTOs) {
				dto.getCopiedToArtifacts().addAll(linkDTOs);
			}

			@Override
			public void addCopiedFromArtifact(CopiedArtifactLinkDTO linkDTO) {
				dto.setCopiedFromArtifact(linkDTO);
			}
			
			@Override
			public void addCopiedRootArtifact(CopiedArtifactLinkDTO linkDTO) {
				dto.setCopiedRootArtifact(linkDTO);
			}
			
		};
		addCopiedArtifactsToDTO (versionable, setCopyInfoOnDTO);
	}

	/**
	 * Converts every step of the suite, keeping only steps whose test case exists and matches the
	 * suite's archived state.
	 */
	@Override
	public SuiteStepDTO[] stepToDTO(IVersionedTestSuite vParentSuite, ParamsTestSuiteToDTO dtoParam) throws TeamRepositoryException {
		List<ITestSuiteStep> steps = vParentSuite.getSteps();	
		List<SuiteStepDTO> stepDtos = new ArrayList<SuiteStepDTO>();
		for (ITestSuiteStep step : steps){	
			SuiteStepDTO ssdto = this.stepToDTO(vParentSuite, step, dtoParam,vParentSuite.isArchived());
			if(ssdto!=null){
				stepDtos.add(ssdto);
			}
		}
		return stepDtos.toArray(new SuiteStepDTO[stepDtos.size()]);
	}

	/**
	 * Converts one step, returning null when its test case cannot be fetched or its archived state
	 * differs from includeArchivedStep. The test case and script are reduced to minimal DTOs, with
	 * fields the step view does not need unset. The step also gets its configuration name when the
	 * configuration is not deleted, and its owner without email or user id.
	 */
	private SuiteStepDTO stepToDTO( IVersionedTestSuite vParentSuite, ITestSuiteStep step, ParamsTestSuiteToDTO dtoParam, boolean includeArchivedStep ) throws TeamRepositoryException {
		SuiteStepDTO stepDto = RestFactory.eINSTANCE.createSuiteStepDTO();

		IRepositoryItemService rSvc = (IRepositoryItemService) this.getService(IRepositoryItemService.class);

		IVersionedTestCaseHandle vTestcaseH = step.getVTestCase();		
		IVersionedTestCase tc = null;

		try {
			tc = (IVersionedTestCase) ((IRepositoryItemService) this.getService(IRepositoryItemService.class)).fetchItem(vTestcaseH, null);
		} catch (ItemNotFoundException e) {
			//not trunk, ignore it
		}

		if (tc == null) {
			return null;
		}

		// only include steps whose archived state matches the requested one
		if(tc.isArchived()!=includeArchivedStep){				
			return null;
		}
		
		IVersionedExecutionScriptHandle vScriptH = step.getVScript();
		IItemHandle confH = step.getConfiguration();		
		
		ITestCaseRestService.ParamsToTestCaseDTO tcDtoParam = new ITestCaseRestService.ParamsToTestCaseDTO();
		if (dtoParam != null) {
			tcDtoParam.processArea = dtoParam.processArea;
		}

		tcDtoParam.resolveMinimalTestCase = true;
		tcDtoParam.resolveMinimalTestScript = true;
		tcDtoParam.resolveMinimalTestScript_fromSuite = true;
		// Without dtoParam, the test case DTO includes its test scripts.
		tcDtoParam.resolveTestScripts = (dtoParam != null) ? dtoParam.resolveTestScripts : true;
		TestCaseDTO[] testcaseDtos = ((ITestCaseRestService) this.getService(ITestCaseRestService.class)).toTestCasesDTO(new IVersionedTestCase[] { tc }, tcDtoParam);
		TestCaseDTO tcDto = testcaseDtos[0];
		tcDto.unsetFgc();
		tcDto.unsetOwner();
		tcDto.unsetPurged();		
		tcDto.unsetArchived();
		tcDto.unsetWeight();
		stepDto.setTestCase(tcDto);
		
		stepDto.setInternalId(step.getInternalId());

		if (vScriptH != null) {
			IVersionedExecutionScript vScript = null;
			try {
				vScript = (IVersionedExecutionScript) rSvc.fetchItem(vScriptH, null);
			} catch (ItemNotFoundException e) {
				//ignore not trunk script
			}

			// only include the script when its archived state matches the step's
			if (vScript != null && vScript.isArchived() == includeArchivedStep) {
				ExecutionScriptSummaryDTO[] scriptSummaryDtos = ((IManualExecutionScriptRestService)
						this.getService(IManualExecutionScriptRestService.class))
						.toMinimalDTO(new IVersionedExecutionScript[] { vScript });
				ExecutionScriptSummaryDTO scriptDto = scriptSummaryDtos[0];
				scriptDto.unsetFgc();
				scriptDto.unsetModified();				
				if (!includeArchivedStep)
				{
					scriptDto.unsetArchived();
					scriptDto.unsetPurged();
				}								
				scriptDto.unsetLocked();
				scriptDto.unsetScriptStepCount();
				scriptDto.unsetStateId();				
				stepDto.setTestScript(scriptSummaryDtos[0]);
			}
		}

		if (confH != null) 
		{
			stepDto.setConfigId(confH.getItemId().getUuidValue());
			AssetConfiguration configuration = (AssetConfiguration)this.getItemService().fetchItem(confH, null);
			boolean isDeleted = configuration.isDeleted();
			if (!isDeleted)
	        {
	          String name = configuration.getName();
	          stepDto.setConfigName(name);
	        }
		}

		IContributorHandle stepOwnerHandle = step.getOwner();
		// A step without an owner is shown as owned by the null contributor, so the owner field is
		// always filled.
		if (stepOwnerHandle == null) 
		{
			stepOwnerHandle = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null);
		}
		IContributor stepOwner = (IContributor) rSvc.fetchItem(stepOwnerHandle, null);
		ContributorDTO c = ContributorDTOManager.getInstance().getContributorDTO(stepOwner);
		c.unsetEmailAddress();
		c.unsetUserId();
		
		stepDto.setOwner(c);

		return stepDto;
	}

	/**
	 * Turns paged search parameters into a test suite filter predicate. processArea is required,
	 * and a modified range whose end precedes its start is rejected. Unset filters are passed as
	 * null or empty, with -2 meaning no estimate and -1 meaning no weight. Example: weightValue "
	 * 50 " is trimmed and parsed to 50.
	 */
	public IPredicate buildQueryPredicate(IQuery searchQuery, ArrayList<Object> queryParamList, IPagedSearchRestService.PagedSearchParamWrapper params) throws TeamRepositoryException {
		if (!RestUtils.isParameterSet(params.processArea)) {
			throw new TeamRepositoryException(Messages.getClientString("Planning_MissingParameter", new Object[] { "processArea" }));
		}

		ITestSuiteQueryService.ParamsPageSearchTestSuites pagedSearchParam = new ITestSuiteQueryService.ParamsPageSearchTestSuites();
		pagedSearchParam.modifiedFrom = params.modifiedFrom;
		pagedSearchParam.modifiedTo = params.modifiedTo;
		pagedSearchParam.modifiedBy = params.modifiedBy;
		//Process modifiedDate value
		if (pagedSearchParam.modifiedFrom != null && pagedSearchParam.modifiedTo != null) {
			if (pagedSearchParam.modifiedTo.compareTo(pagedSearchParam.modifiedFrom) < 0) {
				throw new TeamRepositoryException(Messages.getClientString("Planning_TimeCompareError"));
			}
		}
		pagedSearchParam.projectArea = this.createProjectAreaHandle(params.processArea);
		pagedSearchParam.teamAreas = this.getTeamAreasProcessHandles(params.teamAreas, params.processArea);
		pagedSearchParam.name = RestUtils.isParameterSet(params.name) ? params.name : null;
		pagedSearchParam.locked = RestUtils.isParameterSet(params.locked)? params.locked : null;
		pagedSearchParam.categories = RestUtils.removeEmptyElements(params.categories);
		pagedSearchParam.stateIds = RestUtils.removeEmptyElements(params.stateIds);
		pagedSearchParam.priority = RestUtils.removeEmptyElements(params.priority);
		pagedSearchParam.originators = parseContributorsUUID(params.originatorUUIDs);
		pagedSearchParam.owners = parseContributorsUUID(params.owner);

		pagedSearchParam.estimateComparator = RestUtils.isParameterSet(params.estimateComparator) ? params.estimateComparator: null;
		// A non-numeric estimate or weight value throws NumberFormatException from the parse.
		pagedSearchParam.estimateValue = RestUtils.isParameterSet(params.estimateValue) ? Long.parseLong(params.estimateValue.trim()) : -2;
		
		pagedSearchParam.fetchFullStates = true;
		pagedSearchParam.notParentTestplan = params.parentVTestPlan;
		pagedSearchParam.includeArchived = params.includeArchived;
		pagedSearchParam.isArchived = params.isArchived;
		pagedSearchParam.isPurged = params.isPurged;
		pagedSearchParam.includeSnapshots = params.includeSnapshots;
		pagedSearchParam.id= params.id;
		pagedSearchParam.constrainParentVTestPlan = params.constrainParentVTestPlan;
		pagedSearchParam.parentVTestPlans = params.parentVTestPlans;
		pagedSearchParam.copiedRoot = params.copiedRoot;
		pagedSearchParam.copiedFrom = params.copiedFrom;
		String weightComparator = RestUtils.isParameterSet(params.weightComparator)? params.weightComparator: null;
		int weightValue = RestUtils.isParameterSet(params.weightValue) ? Integer.parseInt(params.weightValue.trim()) : -1;
		return ((ITestSuiteQueryService)this.getService(ITestSuiteQueryService.class)).getTestSuiteFilterPredicate(searchQuery, queryParamList, pagedSearchParam, new ParamsCustomAttributes(params),weightValue,weightComparator,params.approval);
	}

	/**
	 * Adds or removes one related-suite link from a JSON entry. A removal reads the link URI from
	 * "summary", while an addition reads it from "id", with the same section and provider key in
	 * both cases.
	 */
	private void saveWorkItem2(IVersionedTestSuite vTestSuite, JSONObject wiJSON, String gcConfigValue, String processArea) throws TeamRepositoryException{
		
		String sectionId = (String) wiJSON.get("section");
		String providerProjectKey = (String) wiJSON.get("providerProjectKey");
		Boolean isRemovedWorkitem = (Boolean) wiJSON.get("isRemoved");
		if(isRemovedWorkitem!=null && isRemovedWorkitem){
			String wiUri = (String) wiJSON.get("summary");
			removeUriLink("com.ibm.rqm.execution.linktype.relatedsuite", vTestSuite, wiUri, sectionId, providerProjectKey, (IAuditEventService)this.getService(IAuditEventService.class), null, null, null);
		}else{
			String wiUri = (String) wiJSON.get("id");		
			createUriLink("com.ibm.rqm.execution.linktype.relatedsuite", vTestSuite, wiUri, sectionId, providerProjectKey, (IAuditEventService)this.getService(IAuditEventService.class), null, null, null);
		}
	}

	/**
	 * Locks or unlocks a suite through the advised save operation, with action "lock" or "unlock".
	 * The e-signature fields go to the advisors as attributes. An e-signature record and signature
	 * events are added only when a password was given, and the returned DTO includes categories,
	 * custom attributes and sections.
	 */
	@Override
	public TestSuiteDTO postLockTestSuite(final ParamsLock params) throws TeamRepositoryException {
		if (!RestUtils.isParameterSet(params.versionableItemId))
		{
			throw new TeamRepositoryException(Messages.getClientString("Planning_MissingParameter", new Object[] { "versionableItemId" }));
		}
		final List<String> actions = new ArrayList<String>();

		actions.add(params.lock ? "lock" : "unlock");

		final SaveOperationParameters <IVersionableItem> saveParams = new SaveOperationParameters<IVersionableItem>();
		saveParams.addAttribute("esignPassword", params.esignPassword);
		saveParams.addAttribute("esignComment",  params.esignComment);
		saveParams.addAttribute("esignReason",  params.esignReason);
		
		
		final ProcessAreaRepository processRepository = ProcessAreaRepository.make(this.getItemService());
		final IVersionedTestSuite vSuite = (IVersionedTestSuite) this.getItemService().fetchItem(this.getItemHandle(IVersionedTestSuite.ITEM_TYPE, params.versionableItemId), IRepositoryItemService.COMPLETE);
		ITestSuite suite = (ITestSuite) this.getItemService().fetchItem(vSuite.getTestSuite(),IRepositoryItemService.COMPLETE);
		IProcessAreaHandle processAreaHnadle = vSuite.getProcessArea();
		IProcessArea processArea = (IProcessArea) processRepository.read(processAreaHnadle, new String[0]);
		IServerProcess serverProcess = ((IProcessServerService)this.getService(IProcessServerService.class)).getServerProcess(processArea);

		saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTSUITE.name());
		saveParams.addAttribute("state", suite.getState());
		saveParams.setItem(vSuite);
		
		try {
			serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testsuite.save", saveParams,processArea) {
				public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException{
					IVersionedTestSuite vWorkingCopy = (IVersionedTestSuite) vSuite.getWorkingCopy();
					// The suite is fetched again inside the operation so the lock is applied to
					// its latest stored state.
					ITestSuite suite = (ITestSuite) TestSuiteRestService.this.getItemService().fetchItem(vSuite.getTestSuite(), IRepositoryItemService.COMPLETE);
					ITestSuite workingCopy = (ITestSuite)suite.getWorkingCopy();
					if (RestUtils.isParameterSet(params.esignPassword)) {
						workingCopy.addESignatureRecord(TestSuiteRestService.this.createESignatureRecord(params.esignAction,params.esignComment,params.esignReason));
					}
					workingCopy.setLocked(params.lock);
					vWorkingCopy.setTestSuite(workingCopy);
					// The saved versionable goes into saveParams so the DTO built after the
					// advisors reflects it.
					IVersionedTestSuite current = ((ITestSuiteQueryService)TestSuiteRestService.this.getService(ITestSuiteQueryService.class)).save(vWorkingCopy);
					if (RestUtils.isParameterSet(params.esignPassword)) {
						if (RestUtils.isParameterSet(params.esignReason)) {
							((IAuditEventService) TestSuiteRestService.this.getService(IAuditEventService.class)).createSignatureEvent(current, params.esignReason);
						}
						if (RestUtils.isParameterSet(params.esignComment)) {
							((IAuditEventService) TestSuiteRestService.this.getService(IAuditEventService.class)).createSignatureEvent(current, params.esignComment);
						}
					}
					if (RestUtils.isParameterSet(params.comment)) {
						((IAuditEventService) TestSuiteRestService.this.getService(IAuditEventService.class)).createEvent(current, params.comment);
					}
					saveParams.setItem(current);

					return null;
				}

				public String[] getActions() throws TeamRepositoryException {
					return (String[]) actions.toArray(new String[actions.size()]);
				}
			});
		} catch (TeamOperationCanceledException e) {
			IOperationReport report = e.getReport();
			String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
			throw new TeamRepositoryException(message, e);
		}
		IVersionedTestSuite current = (IVersionedTestSuite) saveParams.getItem();
		ParamsTestSuiteToDTO dtoParams = new ParamsTestSuiteToDTO();
		dtoParams.resolveCategory = true;
		dtoParams.resolveCustomAttributes = true;
		dtoParams.resolveSection = true;
		return toDTO(new IVersionedTestSuite[] { current}, dtoParams)[0];
	}

	public IVersionedTestSuite postTestSuiteRisk(ParamsPostArtifactRisk params) throws TeamRepositoryException {
		// The shared risk helper returns a working copy with the risk applied, and it is saved
		// here through the test suite service.
		IVersionedTestSuite riskItemWC = (IVersionedTestSuite)postRiskForRiskItem(params, IVersionedTestSuite.ITEM_TYPE, "com.ibm.rqm.planning.testsuite.save");
		return ((ITestSuiteQueryService)this.getService(ITestSuiteQueryService.class)).save(riskItemWC);
	}

	@Override
	public List<?> toSearchResultsDTO(List<IItemHandle> results, IPagedSearchRestService.PagedSearchParamWrapper params) throws TeamRepositoryException {
		final ParamsTestSuiteToDTO dtoParams = new ParamsTestSuiteToDTO();
		dtoParams.resolveCategory = params.resolveCategories;
		dtoParams.resolveCustomAttributes = params.resolveCustomAttributes;
		dtoParams.resolveSection = false;
		dtoParams.resolveSteps = false;
		dtoParams.resolveCopiedToReferences = false;
		dtoParams.gcConfigValue = params.gcConfigValue;
		dtoParams.processArea = params.processArea;
		dtoParams.resolveParentTestPlans = params.resolveParentTestPlans;
		dtoParams.isPrintCmd = params.isPrintCmd;
		
		// The result handles are copied into an IVersionedTestSuite array, so every element must
		// be a full versioned suite or toArray throws ArrayStoreException.
		TestSuiteDTO[] testSuiteDTOs = toDTO(results.toArray(new IVersionedTestSuite[results.size()]), dtoParams);

		return Arrays.asList(testSuiteDTOs);
	}

	@Override
	public IPagedSearchService getPagedSearchService() {
		// The test suite query service also acts as the paged search service for this artifact
		// type.
		return (IPagedSearchService) this.getService(ITestSuiteQueryService.class);
	}
	
	public ICountSearchService getCountSearchService() {
        // The same query service acts as the count search service.
        return (ICountSearchService)this.getService(ITestSuiteQueryService.class);
    }

	/**
	 * Fetches each suite referenced by the plan, with no extra properties requested, and keeps
	 * archived ones only when includeArchived is set.
	 */
	private IVersionedTestSuite[] getAllTestSuitesByTestPlan(String versionableItemId, boolean includeArchived) throws TeamRepositoryException {
		IRepositoryItemService rSvc = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
		IVersionedTestPlanHandle vPlanHandle = (IVersionedTestPlanHandle) IVersionedTestPlan.ITEM_TYPE.createItemHandle(UUID.valueOf(versionableItemId), null);
		IVersionedTestPlan vPlan = (IVersionedTestPlan) rSvc.fetchItem(vPlanHandle, IRepositoryItemService.COMPLETE);
		
		IVersionedTestSuiteHandle[] vSuiteHandles = (IVersionedTestSuiteHandle[]) vPlan.getTestSuites().toArray(new IVersionedTestSuiteHandle[vPlan.getTestSuites().size()]);
		List<IVersionedTestSuite> fetchedSuites = new ArrayList<IVersionedTestSuite>();
		for (IVersionedTestSuiteHandle handle : vSuiteHandles)
		{
		    IVersionedTestSuite vTestSuite = (IVersionedTestSuite) rSvc.fetchItem(handle, null);
		    if (includeArchived || ! vTestSuite.isArchived())
		    {
		        fetchedSuites.add(vTestSuite);	
		    }
		}
		return fetchedSuites.toArray(new IVersionedTestSuite[fetchedSuites.size()]);
	}

	@Override
	public SnapshotInfo[] getSnapshots(ParamsGetSnapshots params) throws TeamRepositoryException {		
		IVersionedTestSuiteHandle vSuiteHandle = (IVersionedTestSuiteHandle) IVersionedTestSuite.ITEM_TYPE.createItemHandle(UUID.valueOf(params.uuid), null);
		IVersionedTestSuite vSuite = (IVersionedTestSuite) this.getItemService().fetchItem(vSuiteHandle, null);
		// All versions of the inner test suite are listed, not only snapshots of the given
		// versionable.
		IVersionableItem[] snapshots = ((ITestSuiteQueryService)this.getService(ITestSuiteQueryService.class)).findAllVersions(vSuite.getTestSuite(), params.includeArchived);
		return createSnapshotInfo(snapshots);	
	}
	
	@Override
	public ITestSuite getTestSuiteByRevision(IVersionedTestSuite vSuite, String[] properties) throws TeamRepositoryException {
		ITestSuite suite = (ITestSuite) vSuite.getTestSuite().getFullState();
		if (suite == null) {
			if (vSuite.isSnapshot()) {
				ITestSuiteHandle suiteH = (ITestSuiteHandle) ITestSuite.ITEM_TYPE.createItemHandle(vSuite.getTestSuite().getItemId(), vSuite.getVersionStateId());
				suite = (ITestSuite) ((IRepositoryItemService) this.getService(IRepositoryItemService.class)).fetchState(suiteH, properties);
			} 
			else {
				suite = (ITestSuite) ((IRepositoryItemService) this.getService(IRepositoryItemService.class)).fetchItem(vSuite.getTestSuite(), properties);
			}
		}
		return suite;
	}	
	
	/**
	 * Finds non-archived suites whose steps use a test case given either by versioned case uuid or
	 * by numeric id. When both are given, the id wins, and when the case cannot be resolved the
	 * result is empty.
	 */
	public IVersionedTestSuite[] getRelatedTestSuitesForCase(ParamsGetTestSuitesForCase params) throws TeamRepositoryException {
		
		IVersionedTestCaseHandle handle = null;
		if (RestUtils.isParameterSet(params.uuid)) {
			handle = (IVersionedTestCaseHandle)this.getItemHandle(IVersionedTestCase.ITEM_TYPE, params.uuid);
		}
		// processArea is parsed here unconditionally and is used both for the id lookup and to
		// scope the suite search.
		IProjectAreaHandle projectArea = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.processArea), null);
		if ( RestUtils.isParameterSet(params.id) && RestUtils.isParameterSet(params.processArea)) {
			int id = Integer.parseInt(params.id);
			ITestCaseService caseSvc = (ITestCaseService)this.getService(ITestCaseService.class);
			handle = (IVersionedTestCaseHandle)caseSvc.findTestCaseWithIdAsVersionable(projectArea, id, false);
		} 
		if (handle == null) {
			log.info("getRelatedTestSuitesForCase, testcase handle is null");
			return new IVersionedTestSuite[0];
		} else {
			ITestSuiteQueryService suiteQuerySvc = (ITestSuiteQueryService)this.getService(ITestSuiteQueryService.class);
			return suiteQuerySvc.findAllTestSuiteByTestcase(handle, false, projectArea);
		}
	}
	
	public TestSuiteDTO[] getRelatedTestSuitesForCaseDTO(ParamsGetTestSuitesForCase params) throws TeamRepositoryException {		
		return this.toDTO(this.getRelatedTestSuitesForCase(params), params);
	}


	@Override
	final public AllPagedItemResultsDTO getAllParentArtifactItemHandles(IPagedSearchRestService.AllItemHandlesParamWrapper pageParam) throws TeamRepositoryException {
		
		// A dummy query token together with a parent uuid selects the suites of that test plan
		// directly; any other request goes through the generic handle paging.
		if ( pageParam.queryToken.equals(_dummyQueryToken) && pageParam.constraintParentArtifactUUID != null) { 
			IVersionedTestPlanHandle vPlanHandle = (IVersionedTestPlanHandle) IVersionedTestPlan.ITEM_TYPE.createItemHandle(pageParam.constraintParentArtifactUUID, null);
			IVersionedTestPlan vPlan = (IVersionedTestPlan) this.getItemService().fetchItem(vPlanHandle, null);
			IVersionedTestSuiteHandle[] vSuiteHandles = (IVersionedTestSuiteHandle[]) vPlan.getTestSuites().toArray(new IVersionedTestSuiteHandle[vPlan.getTestSuites().size()]);
			return processAllItemHandles(vSuiteHandles, pageParam.kindOfHandles);
		}
		else {
			return getAllItemHandles(pageParam);
		}
	}

	/**
	 * The approval item is the inner test suite, read at the snapshot's frozen state for snapshots
	 * and at the current state otherwise.
	 */
	@Override
	public IApprovalItem getApprovalItem(IItem item) throws TeamRepositoryException
	{
		IRepositoryItemService rSvc = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
		IVersionedTestSuite vSuite = (IVersionedTestSuite) item; 
		ITestSuite testSuite;
		if(vSuite.isSnapshot()){
			ITestSuiteHandle testSuiteHandle = (ITestSuiteHandle) ITestSuite.ITEM_TYPE.createItemHandle(vSuite.getTestSuite().getItemId(), vSuite.getVersionStateId());
			testSuite = (ITestSuite) rSvc.fetchState(testSuiteHandle, IRepositoryItemService.COMPLETE);
		}else{
			testSuite = (ITestSuite) rSvc.fetchItem(vSuite.getTestSuite(), IRepositoryItemService.COMPLETE);
		}
		return testSuite;
	}

	@Override
	public IItem getItem(UUID itemId) throws TeamRepositoryException {
		// Fetches the versioned suite for the id with no extra properties.
		IVersionedTestSuiteHandle vCaseH = (IVersionedTestSuiteHandle) IVersionedTestSuite.ITEM_TYPE.createItemHandle(itemId, null);
		IRepositoryItemService rSvc = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
		return (IVersionedTestSuite) rSvc.fetchItem(vCaseH, null);
	}

	@Override
	public String getLinkTypeId() {
		return "com.ibm.rqm.process.linktype.testSuiteApproval";
	}

	@Override
	public boolean isArchived(IItemHandle itemH) throws TeamRepositoryException {	
		IRepositoryItemService rSvc = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
		IVersionedTestSuite vSuite = (IVersionedTestSuite) rSvc.fetchItem(itemH, null);
		return vSuite.isArchived();
	}

	@Override
	public boolean isVersionable() throws TeamRepositoryException {
		return true;
	}

	@Override
	public StateInfo getWorkflowStateInfo(IProjectAreaHandle projectAreaHandle,IApprovalItem approvalItem)	throws TeamRepositoryException {
		IWorkflowService service = (IWorkflowService) this.getService(IWorkflowService.class);
		String stateId = ((ITestSuite)approvalItem).getState();
		StateInfo stateInfo = service.getStateInfo(projectAreaHandle, IWorkflowService.WorkflowType.TESTSUITE.name(), stateId);
		if(stateInfo == null){
			String message =  com.ibm.rqm.planning.service.internal.Messages.getClientString("Planning_WorkflowService_3", new Object[] {stateId});
			throw new TeamRepositoryException(message);
		}
		return stateInfo;
	}

	/**
	 * The assertions are checked only when assertions are enabled; the save takes a working copy
	 * of the given versionable and stores it unchanged.
	 */
	@Override
	public IItem dummySave(IItem item, String gcConfigValue) throws TeamRepositoryException {
		assert(!item.isWorkingCopy());
		assert(item instanceof IVersionedTestSuite);
		return ((ITestSuiteQueryService)this.getService(ITestSuiteQueryService.class)).save((IVersionedTestSuite)item.getWorkingCopy());
	}

	/**
	 * Adds an e-signature record to a working copy of the approval suite and saves it through a
	 * working copy of the versionable.
	 */
	@Override
	public IItem dummySaveWithSignatureRecord(IItem item, String esignAction,String esignComment,String esignInfo,long signed, String gcConfigValue) throws TeamRepositoryException {
		assert(!item.isWorkingCopy());
		assert(item instanceof IVersionedTestSuite);
		ITestSuite testSuite = (ITestSuite)this.getApprovalItem(item);
		testSuite =(ITestSuite) testSuite.getWorkingCopy();
		testSuite.addESignatureRecord(createESignatureRecord(esignAction, esignComment, esignInfo, signed));
		IVersionedTestSuite vSuite = (IVersionedTestSuite)item.getWorkingCopy();
		vSuite.setTestSuite(testSuite);
		return ((ITestSuiteQueryService)this.getService(ITestSuiteQueryService.class)).save(vSuite);
	}

	@Override
	public String getWorkflowType() {
		return IWorkflowService.WorkflowType.TESTSUITE.name();
	}

	/**
	 * Accepts either a versioned suite handle or a test suite handle and always returns the full
	 * test suite state, unwrapping the versionable first when needed.
	 */
	private ITestSuite resolveItemByHandle(IItemHandle handle) throws TeamRepositoryException {
		IItemHandle item = getFullState(handle);
		if (item instanceof IVersionedTestSuite) {
			item = (IItemHandle) ((IVersionedTestSuite)item).getTestSuite();
		}
		item = getFullState(item);
		return (ITestSuite)item;
	}

	@Override
	protected String getItemName(IItemHandle handle) throws TeamRepositoryException {
		return resolveItemByHandle(handle).getName();
	}

	@Override
	protected int getId(IItemHandle handle) throws TeamRepositoryException {
		return resolveItemByHandle(handle).getId();
	}

	/**
	 * Returns only the item ids of the project execution variables attached to each matching
	 * suite, reading only that property from each suite.
	 */
	@Override
	public ItemDTO[] getProjectExecutionVariables(ParamsGetTestSuite param) throws TeamRepositoryException {
		ArrayList<ItemDTO> dtos = new ArrayList<ItemDTO>();
		IVersionedTestSuite[] testSuite = getTestSuites(param);
		IRepositoryItemService rSvc = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
		for (IVersionedTestSuite versionable : testSuite) {
			ITestSuiteHandle tsh = versionable.getTestSuite();
			ITestSuite ts = (ITestSuite)rSvc.fetchItem(tsh, new String[] {ITestSuite.ARTIFACT_EXECUTION_VARIABLE_PROPERTY});
			List<IArtifactExecutionVariable> aevs = ts.getExecutionVariables();
			for (IArtifactExecutionVariable aev : aevs) {
				ItemDTO dto = RestFactory.eINSTANCE.createItemDTO();
				dto.setItemId(aev.getExecutionVariable().getItemId().getUuidValue());
				dtos.add(dto);
			}
		}
		return dtos.toArray(new ItemDTO[dtos.size()]);
	}

	@Override
	public void archiveFollowUp(IItemHandle itemHandle)
			throws TeamRepositoryException {
		
		// Archive follow-up is not supported for test suites, so every call fails.
		throw new TeamRepositoryException("archiveFollowUp Not Supported");
	}
}
