/*
 * Serves test suites over REST: it finds versioned suites from request parameters, converts them
 * to DTOs, and creates, edits, archives, locks, snapshots and bulk-changes them. Most writes build
 * a SaveOperationParameters carrying state, workflow type and link type attributes plus an actions
 * list, then run the change through the server process's adviseAndExecute under the
 * "com.ibm.rqm.planning.testsuite.save" operation. A canceled operation is usually rethrown as a
 * TeamRepositoryException with the report's detailed message. A versioned suite wraps an inner
 * test suite whose full state may need its own fetch, by recorded state for snapshots.
 * postTestSuite records the actions and then hands the field-by-field edit to doPostTestSuite
 * inside the operation, and most saves end with a change event from postNotifyChanged.
 */
package com.ibm.rqm.planning.service.internal.rest;

import com.ibm.rational.test.lm.common.model.AssetConfiguration;
import com.ibm.rational.test.lm.common.model.LmPackage;
import com.ibm.rational.test.lm.common.model.ResourceCollection;
import com.ibm.rational.test.lm.common.model.ResourceCollectionHandle;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rqm.common.IExecutionVariable;
import com.ibm.rqm.common.IExecutionVariableValue;
import com.ibm.rqm.common.notification.event.EventTrigger;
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
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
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
import com.ibm.rqm.planning.common.web.rest.dto.CopiesDTO;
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
import com.ibm.rqm.planning.service.notification.NotificationFactory;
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
import com.ibm.team.process.common.ITeamArea;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * Helpers called here without a definition, such as getService, runInTransaction, setState,
 * autoLockIfNecessary, processSections and the attachment, approval and copy utilities, are
 * inherited or supplied by the implemented interface; the public methods are the operations that
 * interface declares.
 */
public class TestSuiteRestService extends TestArtifactCountRestCommon implements ITestSuiteRestService{

	public static final String PROP_ELEMENT_TESTCASEITEMID = "testCaseItemId"; //$NON-NLS-1$
	public static final String PROP_ELEMENT_TESTSCRIPTITEMID = "testScriptItemId"; //$NON-NLS-1$
	/**
	 * Artifact type key used to find the project's default risk profile for suites when a bulk
	 * change alters the weight.
	 */
	public static final String ARTIFACT_TYPE_TESTSUITE = "com.ibm.rqm.planning.TestSuite"; //$NON-NLS-1$
	/**
	 * Message key that is logged and then thrown when getTestSuites gets no selecting parameter;
	 * the message takes the project area name and the caller's user id.
	 */
	private static final String PLAN_SUITES_FETCH_ALL_ERROR = "PLAN_SUITES_FETCH_ALL_ERROR"; //$NON-NLS-1$
	/**
	 * Advisor id looked up on each related test plan's process area; when it is enabled,
	 * updateParentTestPlan leaves plans in approved, closed or published states untouched.
	 */
	private static final String PLAN_SAVE_APPROVAL_CONSTRAINT = "com.ibm.rqm.planning.testplan.save.advisors.RestrictSaveConstraintAdvisor"; //$NON-NLS-1$
	

	/**
	 * Saves a suite for a transaction item. postTestSuiteDTO does the full create, edit or
	 * snapshot, and the resulting DTO becomes the status payload keyed by its versionable item id.
	 */
	@Override
	public ITransactionStatus save(TransactionItem item, ParamsPostTestSuite param) throws TeamRepositoryException {
		TestSuiteDTO testSuiteDTO = postTestSuiteDTO(param);
		// doPostTestSuite nulls sectionsOrder when sorting changed nothing and no section was
		// added or removed, so the attribute is dropped from the transaction item in that case as
		// well as when the client never sent it.
		if(param.sectionsOrder == null) {
			item.getItemDetail().getAttributes().remove("sectionsOrder"); //$NON-NLS-1$
		}
		// The DTO is an EMF object created by RestFactory, which is why it can be handed over as
		// the EObject of the status.
		return new TransactionStatus(Status.OK_STATUS
				, UUID.valueOf(testSuiteDTO.getVersionableItemId())
				, (EObject) testSuiteDTO);		
	}
	
	@Override
	public void linkAdded(IReference sourceReference) throws TeamRepositoryException {
		// Do nothing
	}
	
	/**
	 * Sums the weights of the test cases behind the suite's steps. Only a versionableItemId
	 * request that resolves to exactly one suite is summed; any other request returns a DTO with
	 * weight 0. A test case used by two steps counts twice and a deleted one counts nothing, so
	 * steps on cases weighted 100, 50 and a deleted case give 150.
	 */
	@Override
	public TestSuiteDTO getCaculatedTestSuiteWeight(ParamsGetTestSuite param) throws TeamRepositoryException {
		final TestSuiteDTO dto = RestFactory.eINSTANCE.createTestSuiteDTO();
		int totalWeight = 0;
		
		if (RestUtils.isParameterSet(param.versionableItemId)) {
			IVersionedTestSuite[] retValues = getTestSuites(param);
			if ((retValues.length == 1)) {
				IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
				IVersionedTestSuite suite = retValues[0];
				List<ITestSuiteStep> steps = suite.getSteps();
				for (ITestSuiteStep step : steps) {
					IVersionedTestCaseHandle vTestcaseH = step.getVTestCase();
					IVersionedTestCase vtestCase = null;
					// ItemNotFoundException leaves vtestCase null, so the loop moves on to the
					// next step instead of failing the whole sum.
					try {
						vtestCase = (IVersionedTestCase) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(vTestcaseH, null);
					} catch (ItemNotFoundException e) {
						// do nothing because we want to keep on processing the
						// passed list
						// It means that the test case is deleted
					}
					if (vtestCase != null) {
						// The inner test case comes from the handle's cached full state when
						// present. Otherwise it is fetched, by the recorded version state for a
						// live snapshot, so the weight is the one captured when the snapshot was
						// taken.
						ITestCase testCase = (ITestCase) vtestCase.getTestCase().getFullState();
						if (testCase == null) {
							// A purged snapshot takes the current-item fetch instead of its
							// recorded state.
							if (vtestCase.isSnapshot() && !vtestCase.isPurged()) {
								IAuditableHandle testCaseHandle = (IAuditableHandle) ITestCase.ITEM_TYPE.createItemHandle(vtestCase.getTestCase().getItemId(), vtestCase.getVersionStateId());
								testCase = (ITestCase) rSvc.fetchState(testCaseHandle, null);
							} else {
								testCase = (ITestCase) rSvc.fetchItem(vtestCase.getTestCase(), null);
							}
						}
						totalWeight += testCase.getWeight();
					}
				}

			}
		}
		dto.setWeight(totalWeight);
		return dto;
	}

	/**
	 * Resolves suites with the same parameter rules as getTestSuites and converts each in order;
	 * the same params object serves as the DTO options.
	 */
	@Override
	public TestSuiteDTO[] getTestSuiteDTOs(ParamsGetTestSuite param) throws TeamRepositoryException{
		return toDTO(getTestSuites(param), param);
		
	}
	
	/**
	 * Chooses one lookup from the parameters, and the first match wins. With a revision, the suite
	 * is found by itemId, externalId, id or versionableItemId, in that order, and its numbered
	 * version is returned; a revision that is not an integer makes Integer.parseInt throw
	 * NumberFormatException. Without a revision the order is itemId, id, versionableItemId,
	 * externalId, name, originator or owner, then parent test plan; when none is set the call is
	 * refused.
	 */
	@Override
	public IVersionedTestSuite[] getTestSuites(ParamsGetTestSuite param) throws TeamRepositoryException {
		
		ITestSuiteQueryService suiteQuerySvc = (ITestSuiteQueryService)getService(ITestSuiteQueryService.class);
		if(param.revision != null){
			
			if(param.itemId != null){
				ITestSuiteHandle handle = (ITestSuiteHandle)ITestSuite.ITEM_TYPE.createItemHandle(UUID.valueOf(param.itemId), null);
				// includeArchived is passed through, so whether an archived suite's revision is
				// found depends on the request.
				IVersionedTestSuite vSuiteRevision = suiteQuerySvc.findTestSuiteVersion(handle, param.includeArchived, Integer.parseInt(param.revision));
				return new IVersionedTestSuite[] {vSuiteRevision};
			}
			
			if(param.externalId != null){
				IVersionedTestSuite vTestSuite = suiteQuerySvc.findTestSuiteByExternalId(param.externalId, param.includeArchived, createProjectAreaHandle(param.processArea));
				// An unknown external id gives an empty array rather than an error.
				if (vTestSuite == null) {
					return new IVersionedTestSuite[0];
				}
				IVersionedTestSuite vSuiteRevision = suiteQuerySvc.findTestSuiteVersion(vTestSuite.getTestSuite(), param.includeArchived, Integer.parseInt(param.revision));
				return new IVersionedTestSuite[] {vSuiteRevision};
			}
			
			if(param.id != null){
				IVersionedTestSuite vTestSuite = suiteQuerySvc.findTestSuiteById(param.id, param.includeArchived, createProjectAreaHandle(param.processArea));
				IVersionedTestSuite vSuiteRevision = suiteQuerySvc.findTestSuiteVersion(vTestSuite.getTestSuite(), param.includeArchived, Integer.parseInt(param.revision));
				return new IVersionedTestSuite[] {vSuiteRevision};
			}
			
			if(param.versionableItemId != null){
				IVersionedTestSuiteHandle vSuiteH = (IVersionedTestSuiteHandle)IVersionedTestSuite.ITEM_TYPE.createItemHandle(UUID.valueOf(param.versionableItemId), null);
				// The versionable is fetched only to reach its inner suite handle, which
				// findTestSuiteVersion needs.
				IVersionedTestSuite vTestSuite = (IVersionedTestSuite)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(vSuiteH, null);
				IVersionedTestSuite vSuiteRevision = suiteQuerySvc.findTestSuiteVersion(vTestSuite.getTestSuite(), param.includeArchived, Integer.parseInt(param.revision));
				return new IVersionedTestSuite[] {vSuiteRevision};
			}
			
			// A revision with none of the four identifiers matches nothing.
			return new IVersionedTestSuite[] {};
		}

		if(param.itemId != null){
			ITestSuiteHandle suiteH = (ITestSuiteHandle)ITestSuite.ITEM_TYPE.createItemHandle(UUID.valueOf(param.itemId), null);
			IVersionedTestSuite vTestSuite = suiteQuerySvc.findVersionedTestSuiteCurrentState(suiteH, param.includeArchived);
			return new IVersionedTestSuite[]{vTestSuite};
		}
		if(param.id != null){
			IVersionedTestSuite vTestSuite = suiteQuerySvc.findTestSuiteById(param.id, param.includeArchived, createProjectAreaHandle(param.processArea));
			// A missing suite gives an empty array.
			return vTestSuite != null ? new IVersionedTestSuite[]{ vTestSuite } : new IVersionedTestSuite[]{} ;
		}
		else if(param.versionableItemId != null){
			IVersionedTestSuiteHandle vSuiteH = (IVersionedTestSuiteHandle)getItemHandle(IVersionedTestSuite.ITEM_TYPE, param.versionableItemId, null);
			IVersionedTestSuite vTestSuite = null;
			// When the handle built from versionableItemId carries a state id, that exact state is
			// fetched; otherwise the current item is fetched. Both fetches request all properties.
			if(vSuiteH.getStateId() != null){
				vTestSuite = (IVersionedTestSuite) getItemService().fetchState(vSuiteH, IRepositoryItemService.COMPLETE);
			}else{
				vTestSuite = (IVersionedTestSuite) getItemService().fetchItem(vSuiteH, IRepositoryItemService.COMPLETE);
			}
			return new IVersionedTestSuite[]{vTestSuite};
		}
		else if(RestUtils.isParameterSet(param.externalId)){
			// externalId must be set in the RestUtils sense here, whereas the revision branch only
			// checks it for null.
			IVersionedTestSuite vTestSuite = suiteQuerySvc.findTestSuiteByExternalId(param.externalId, param.includeArchived, createProjectAreaHandle(param.processArea));
			return vTestSuite != null ? new IVersionedTestSuite[]{ vTestSuite } : new IVersionedTestSuite[]{} ;
		}
		else if(param.name != null){
			return suiteQuerySvc.findAllTestSuiteByName(param.name, param.includeArchived, createProjectAreaHandle(param.processArea));
		}else if (param.originator != null || param.owner != null ){
			// Either filter may be absent; the missing one becomes a contributor handle built from
			// a null id, and the query service decides how to treat it.
			UUID originatorId = param.originator != null ? UUID.valueOf(param.originator) : null;
			UUID ownerId = param.owner != null ? UUID.valueOf(param.owner) : null;
			IContributorHandle originator = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(originatorId, null);
			IContributorHandle owner = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(ownerId, null);
			return suiteQuerySvc.findAllTestSuiteByOwnerOrOriginator(owner, originator, param.includeArchived, createProjectAreaHandle(param.processArea));
		}else if(param.versionedTestPlanItemId != null){
			// Returns the suites listed on the plan's current versionable; see
			// getAllTestSuitesByTestPlan.
			return getAllTestSuitesByTestPlan(param.versionedTestPlanItemId, param.includeArchived);
		}else{
			// fetching all suites of a project area without any other parameter is refused
			String projectAreaName = ((IProjectArea)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(createProjectAreaHandle(param.processArea), null)).getName();
			// The project area is fetched only to name it in the message. The same message is
			// logged and then thrown as IllegalArgumentException, together with the caller's user
			// id.
			String userid = getAuthenticatedUserId();
			LogUtils.error("com.ibm.rqm.planning.service", PLAN_SUITES_FETCH_ALL_ERROR, new Object[]{projectAreaName, userid}); //$NON-NLS-1$
			throw new IllegalArgumentException(LogUtils.getMessage("com.ibm.rqm.planning.service", PLAN_SUITES_FETCH_ALL_ERROR, new Object[]{projectAreaName, userid})); //$NON-NLS-1$

		}
	}
	
	/**
	 * Archives or unarchives one suite inside a transaction. A request that matches the suite's
	 * current archive flag returns before any transaction starts. Archiving runs the suite save
	 * operation's advisors with the 'archive' action and then informs registered archive handlers.
	 * Unarchiving only asserts the save permission for the 'archive' action in the suite's process
	 * area and does not go through the advisors.
	 */
	@Override
	public void postArchiveTestSuite(final ParamsArchiveSuite params) throws TeamRepositoryException {
		final IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		
		IVersionedTestSuiteHandle vSuiteH = (IVersionedTestSuiteHandle)IVersionedTestSuite.ITEM_TYPE.createItemHandle(params.uuid_versionable, null);
		// Fetched with all properties so that its working copy carries the full state into archive
		// or unarchive.
		final IVersionedTestSuite vSuite = (IVersionedTestSuite) rSvc.fetchItem(vSuiteH, IRepositoryItemService.COMPLETE);

		if (params.archive == vSuite.isArchived()){
			return;
		}
		
		final ITestSuiteQueryService suiteQuerySvc = (ITestSuiteQueryService)getService(ITestSuiteQueryService.class);
		final ProcessAreaRepository processRepository = ProcessAreaRepository.make(getItemService());

		runInTransaction(false, new ITransactionRunnable<IVersionedTestSuite>() {

			@Override
			public IVersionedTestSuite run() throws TeamRepositoryException {
				
			
				// work with WC
				final IVersionedTestSuite vSuiteWorkingCopy = (IVersionedTestSuite)vSuite.getWorkingCopy();
				
				if(params.archive){
					// The archive is performed before the advisors are consulted, and this saved
					// result is what the archive handlers receive.
					final IVersionedTestSuite vArchivedSuite = suiteQuerySvc.archive(vSuiteWorkingCopy);
					
					// new data model, must trigger advisors.
					SaveOperationParameters<IVersionableItem> saveParams = new SaveOperationParameters<IVersionableItem>();
					ITestSuite testSuite = (ITestSuite) rSvc.fetchItem(vArchivedSuite.getTestSuite(), null);
					
					// The inner suite's state fills the 'state' attribute. A state that the
					// project's suite workflow does not accept is replaced by the workflow's
					// initial state in the attributes only; the stored suite keeps its state.
					String state = testSuite.getState();
					IProcessArea processArea = processRepository.read(vSuite.getProcessArea());
					IProjectAreaHandle projectArea = processArea.getProjectArea();

					// check the state is valid otherwise get initial state 
					if (!((IWorkflowService) getService(IWorkflowService.class)).isValidState(projectArea, IWorkflowService.WorkflowType.TESTSUITE.name(), state)) {
						StateInfo stateInfo = ((IWorkflowService) getService(IWorkflowService.class)).getInitialStateInfo(projectArea, IWorkflowService.WorkflowType.TESTSUITE.name());
						state = stateInfo.getId();
					}
					
					saveParams.addAttribute("state", state); //$NON-NLS-1$
					saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTSUITE.name()); //$NON-NLS-1$
					saveParams.addAttribute("linkType", "com.ibm.rqm.execution.linktype.relatedsuite"); //$NON-NLS-1$ //$NON-NLS-2$
					
					IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class)).getServerProcess(processArea);
					
					final List<String> actions = new ArrayList<String>();
					actions.add("archive"); //$NON-NLS-1$
					try {
						// The operation's run does nothing and returns null, because the change
						// has already been made; the process layer is used here only for its
						// advice on 'archive'. A rejection arrives as
						// TeamOperationCanceledException and is rethrown with the report's
						// detailed message.
						serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testsuite.save", saveParams, processArea) { //$NON-NLS-1$

							@Override
							public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
								return null;
							}

							@Override
							public String[] getActions() throws TeamRepositoryException {
								return actions.toArray(new String[actions.size()]);
							}
						});
					} catch (TeamOperationCanceledException e) {
						IOperationReport report = e.getReport();
						String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
						throw new TeamRepositoryException(message, e);
					}

					// Notify if anyone wants to
					ITestSuiteArchivedEventHandler.ParamsTestSuitesArchived notifyParam = new ITestSuiteArchivedEventHandler.ParamsTestSuitesArchived();
					// Handlers receive the project area of the suite's process area and the
					// archived suite as a one-element array.
					notifyParam.projectAreaH = projectArea;
					notifyParam.vArchivedSuiteHandles = new IVersionedTestSuite[] {vArchivedSuite};
					TestSuiteArchivedRegistry.getInstance().notifyHandlers(notifyParam);
					
					return vArchivedSuite;
				}else{
					// Unarchiving checks the permission directly, against the same operation id
					// and 'archive' action that advisors see when archiving.
					IPermissionService permSvc = (IPermissionService)getService(IPermissionService.class);
					permSvc.assertPermissionProcessAreaHandle(vSuite.getProcessArea(), "com.ibm.rqm.planning.testsuite.save", "archive"); //$NON-NLS-1$ //$NON-NLS-2$
					return suiteQuerySvc.unarchive(vSuiteWorkingCopy);
				}
				
				
			}
		});
	}
	
	/**
	 * Applies the same changes to every suite in params.uids within one transaction, each through
	 * its own advised save, and returns DTOs of the saved versions in uid order. Each suite is
	 * fetched as a working copy, lock-checked and given a valid workflow state, then edited and
	 * saved inside the operation's run. A rejection from the advisors of any suite stops the loop
	 * with a TeamRepositoryException.
	 */
	@Override
	public TestSuiteDTO[] postBulkChangeTestSuiteDTO(final ParamsPostBulkChangeTestSuite params) throws TeamRepositoryException{

		final IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		final IColumnMappingService columnMapperSvc = (IColumnMappingService)getService(IColumnMappingService.class);
		final ITestSuiteQueryService suiteQuerySvc = (ITestSuiteQueryService)getService(ITestSuiteQueryService.class);
		final IRiskService riskSvc = (IRiskService) getService(IRiskService.class);
		final IRiskProfileService riskProfileService =  (IRiskProfileService)getService(IRiskProfileService.class);
		final ProcessAreaRepository processRepository = ProcessAreaRepository.make(getItemService());
		
		IVersionedTestSuite[] results = runInTransaction(false, new ITransactionRunnable<IVersionedTestSuite[]>() {

			@Override
			public IVersionedTestSuite[] run() throws TeamRepositoryException {
		
			List<IVersionedTestSuite> lstTestSuite = new ArrayList<IVersionedTestSuite>();
			// The project area comes from the request parameters, not from each suite, and
			// workflow, lock and category calls below all use it.
			IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
			// When this handle is null the suites keep their current areas; otherwise each suite
			// and its versionable are moved to it inside run.
			IProcessAreaHandle teamAreaHandle = getTeamAreaProcessHandleOrUnassigned(params.teamArea, params.processArea);
			

			// Declared outside the loop. When no team area was given it is filled from the first
			// suite's area and then kept for every later suite.
			IProcessArea processArea = teamAreaHandle != null ? processRepository.read(teamAreaHandle) : null;
			for (int i = 0 ; i < params.uids.length ; i++) {
				IItemHandle handle = IVersionedTestSuite.ITEM_TYPE.createItemHandle(UUID.valueOf(params.uids[i]), null);
				// Both the versionable and its inner suite are fetched with all properties and
				// made working copies, so the operation's run can edit and save them.
				final IVersionedTestSuite vTestSuite = (IVersionedTestSuite)rSvc.fetchItem(handle, IRepositoryItemService.COMPLETE).getWorkingCopy();
				ITestSuite suite = (ITestSuite)rSvc.fetchItem(vTestSuite.getTestSuite(), IRepositoryItemService.COMPLETE).getWorkingCopy();
				final List<String> actions = new ArrayList<String>();
				final List<String> secondaryActions = new ArrayList<String>();
				final List<IProcessArea> secondaryAreas = new ArrayList<IProcessArea>();
				// Owner and state are captured before any edit so that postNotifyChanged can
				// report owner and state changes.
				final IContributorHandle originalOwner = suite.getOwner();
				final String originalState = suite.getState();
				final ITestSuite suite2 = suite;
				if(processArea == null){
					processArea = processRepository.read(suite.getProcessArea());
				}

				IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class)).getServerProcess(processArea);
				final SaveOperationParameters<IVersionableItem> saveParams = new SaveOperationParameters<IVersionableItem>(vTestSuite);

				// A locked suite is rejected here, before any advisor runs; the requested state
				// and the state-only flag are passed to the check.
				assertArtifactLock(projectArea, suite, params.state, params.isWorkflowStateOnlyModified);
					
				actions.add("edit"); //$NON-NLS-1$
				
				// Fixup invalid WorkflowState
				fixupInvalidState(suite, ProcessUtil.getProjectAreaHandle(rSvc, suite.getProcessArea()), IWorkflowService.WorkflowType.TESTSUITE.name());
				
				// When the advising area differs from the suite's current area, 'edit' is also
				// demanded in the suite's own area as a secondary action.
				if(!RestUtils.sameUUID(processArea.getItemId(),suite.getProcessArea().getItemId())){
					secondaryActions.add("edit"); //$NON-NLS-1$
					secondaryAreas.add(processRepository.read(suite.getProcessArea()));
				}
				
				// A null result means no transition was found from the current state to
				// params.state, so no workflow action is added.
				String workflowAction = findWorkflowAction(projectArea, suite, params.state, IWorkflowService.WorkflowType.TESTSUITE);
				if(workflowAction != null){
					actions.add(IWorkflowService.WorkflowType.TESTSUITE.actionPath(workflowAction));
					saveParams.addAttribute("workflowAction", workflowAction); //$NON-NLS-1$
				}
				// The 'state' attribute holds the state before the change; the requested state is
				// applied only inside run.
				saveParams.addAttribute("state", suite.getState()); //$NON-NLS-1$
				saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTSUITE.name()); //$NON-NLS-1$
				saveParams.addAttribute("linkType", "com.ibm.rqm.execution.linktype.relatedsuite"); //$NON-NLS-1$ //$NON-NLS-2$
				// Marks the save as a bulk change for the advisors and participants that read this
				// flag.
				saveParams.setBulkChange(true);
				try{
					serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testsuite.save", saveParams, processArea) { //$NON-NLS-1$

						@Override
						public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
							boolean weightChanged = false;

							// Auto-lock runs before setState, while suite2 still holds the old
							// state, so it is given the transition from the old state to the
							// requested one.
							autoLockIfNecessary(getProcessArea(), suite2, suite2.getState(), params.state, PlanningPackage.eINSTANCE.getTestSuite_Locked());
							setState(projectArea, suite2, params.state, IWorkflowService.WorkflowType.TESTSUITE, params.isWebUI);
							// The versionable and the inner suite are moved together so both stay
							// in the same area.
							if(teamAreaHandle != null){
								vTestSuite.setProcessArea(teamAreaHandle);
								suite2.setProcessArea(teamAreaHandle);
							}
							// Weight is applied only when set and positive. weightChanged is
							// computed before the assignment, so 100 replaced by 80 counts as a
							// change and 100 replaced by 100 does not.
							if(RestUtils.isParameterSet(params.weight) && params.weight > 0){
								weightChanged = params.weight != suite2.getWeight();
								suite2.setWeight(params.weight);
							}
							if(RestUtils.isParameterSet(params.priority)){
								suite2.setPriority(params.priority);
							}
							// Values of -2 or lower mean no estimate was sent; -1 and above,
							// including 0, are stored.
							if(params.estimate > -2L){
								suite2.setEstimate(params.estimate);
							}
							if(RestUtils.isParameterSet(params.ownerId)){
								suite2.setOwner((IContributorHandle)getItemHandle(IContributor.ITEM_TYPE, params.ownerId, null));
							}
							// Categories change only when both the values and their category type
							// ids are provided.
							if(RestUtils.isParameterSet(params.categories) && RestUtils.isParameterSet(params.categoryTypeIds)){
								columnMapperSvc.updateCategoriesCollection(suite2, IColumnMappingService.ArtifactType.TESTSUITE, projectArea, params.categoryTypeIds, params.categories, params.sortableCategories);
							}

							// update custom attributes
							if(params.customAttributesJson != null){
								updateCustomAttributes(suite2, params.customAttributesJson, (ICustomAttributeRestService)getService(ICustomAttributeRestService.class), projectArea);
								
							}
							
							// update risk profile
							if (RestUtils.isParameterSet(params.riskProfileItemId) || weightChanged) {
								// The risk is recomputed when a risk profile is requested or the
								// weight changed. A weight change wins: the project's default
								// suite risk profile is used with the new weight, even if a
								// profile id was also sent.
								IRiskHandle riskHandle = null;
								// The existing risk is pinned to the state recorded on the
								// versionable, so the risk service starts from the version the
								// suite points at.
								if (vTestSuite.getRisk() != null) {
									riskHandle = (IRiskHandle) IRisk.ITEM_TYPE.createItemHandle(vTestSuite.getRisk().getItemId(), vTestSuite.getRiskStateId());
								}
								IRiskProfileHandle profile = null;
								if (weightChanged) {
									profile = riskProfileService.findDefaultRiskProfileByArtifact(ARTIFACT_TYPE_TESTSUITE, projectArea);
								} else {
									profile = (IRiskProfileHandle) IRiskProfile.ITEM_TYPE.createItemHandle(params.riskProfileItemId, null);
								}
								IRisk risk = riskSvc.changeRiskProfileWeighted(riskHandle, profile, suite2.getWeight(), params.riskProfileReplace);
								vTestSuite.setRisk(risk);
							}

							// The edited inner suite is attached before saving so the save stores
							// both objects. The saved versionable then replaces the item in
							// saveParams, and the loop collects it after advising.
							vTestSuite.setTestSuite(suite2);
							IVersionedTestSuite newVersionable = suiteQuerySvc.save(vTestSuite);
							saveParams.setItem(newVersionable);
							
							// The notification compares the captured owner and state with the
							// edited suite.
							postNotifyChanged(newVersionable, suite2, projectArea, originalOwner, originalState, null, null);
							
							return null;
						}

						@Override
						public String[] getActions() throws TeamRepositoryException {
							return actions.toArray(new String[actions.size()]);
						}
						
						// Returns the same secondary actions whatever area is asked about; the
						// list is either empty or holds 'edit' for the suite's original area.
						@Override
						public String[] getSecondaryActions(IProcessArea secondaryArea)	throws TeamRepositoryException {
							return secondaryActions.toArray(new String[secondaryActions.size()]);
						}
						
						// Supplies the suite's original area when it differs from the advising
						// area.
						public IProcessArea[] getSecondaryProcessAreas() {
							return secondaryAreas.toArray(new IProcessArea[secondaryAreas.size()]);
						}
					});
				}catch (TeamOperationCanceledException e) {
					// The report of a canceled operation is turned into a detailed message, and
					// the resulting TeamRepositoryException leaves the transaction runnable.
					IOperationReport report = e.getReport();
					String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
					throw new TeamRepositoryException(message, e);
				} 

				lstTestSuite.add((IVersionedTestSuite)saveParams.getItem());
			}
			return lstTestSuite.toArray(new IVersionedTestSuite[lstTestSuite.size()]);
		}});

		// DTOs are built with the bulk parameters as options, after the transaction has returned.
		return toDTO(results, params);
	}
	
	/**
	 * Creates or edits a suite through the advised save operation and returns the saved
	 * versionable. Before advising, it resolves the suite to edit, records the actions advisors
	 * must approve (create or edit, archive, section changes, workflow action) and fills the state
	 * attributes. The edit itself is done by doPostTestSuite inside the operation's run, with the
	 * request's component active. After a successful save, a merge source configuration, if given,
	 * is recorded as predecessor.
	 */
	@Override
	public IVersionedTestSuite postTestSuite(final ParamsPostTestSuite params) throws TeamRepositoryException{
		
		// new data model, must trigger advisors.
		final List<String> actions = new ArrayList<String>();
		final List<String> secondaryActions = new ArrayList<String>();
		final List<IProcessArea> secondaryAreas = new ArrayList<IProcessArea>();
		// Created without an item. The resolved versionable is set later and is replaced by the
		// saved one inside run.
		final SaveOperationParameters<IVersionableItem> saveParams = new SaveOperationParameters<IVersionableItem>();

		IQualityManagerConfigurationExecutionService qmConfigExeSvc = (IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class);
		IProcessAreaHandle processContextHandle = ProcessUtil.getProcessContextHandle(params);
		// projectArea takes precedence, and processArea is the fallback uuid; the result is used
		// for the id and external-id lookups.
		final String projectAreaUuid = RestUtils.isParameterSet(params.projectArea) ? params.projectArea : params.processArea;
		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		// This handle is derived from the process context. It is the one used below for the name
		// uniqueness, section header and workflow checks.
		final IProjectAreaHandle projectAreaHandle = ProcessUtil.getProjectAreaHandle(repositoryItemService, processContextHandle);
		
		IVersionedTestSuite versionable = null;
		ITestSuite testSuite = null;
		final ITestSuiteQueryService suiteQuerySvc = (ITestSuiteQueryService)getService(ITestSuiteQueryService.class);
		final IProjectAreaHandle projectArea = createProjectAreaHandle(projectAreaUuid);
		final ProcessAreaRepository processRepository = ProcessAreaRepository.make(getItemService());
		// A new suite gets the 'create' action and a fresh versionable, whose inner suite is read
		// from its cached full state.
		if(params.isNewItem){
			actions.add("create"); //$NON-NLS-1$
			versionable = suiteQuerySvc.createTestSuite(params.name);
			testSuite = (ITestSuite) versionable.getTestSuite().getFullState();
		}else{
			actions.add("edit"); //$NON-NLS-1$
			// Without a versionable id, the suite is found by itemId (optionally at stateId), then
			// by a positive id, then by externalId. The id and external id lookups exclude
			// archived suites.
			if(params.versionableItemId == null && params.versionedItemId == null){
				if(params.itemId != null){
					// A stateId selects an exact earlier state of the inner suite instead of its
					// current one.
					UUID stateId = params.stateId != null ? UUID.valueOf(params.stateId) : null;
					ITestSuiteHandle suiteH = (ITestSuiteHandle)ITestSuite.ITEM_TYPE.createItemHandle(UUID.valueOf(params.itemId), stateId);
					if (suiteH.getStateId() != null) {
						testSuite = (ITestSuite) getItemService().fetchState(suiteH, IRepositoryItemService.COMPLETE).getWorkingCopy();
					} else {
						testSuite = (ITestSuite) getItemService().fetchItem(suiteH, IRepositoryItemService.COMPLETE).getWorkingCopy();
					}
					// The current versionable is found with archived suites included, so an
					// archived suite can still be edited through itemId.
					versionable = (IVersionedTestSuite) suiteQuerySvc.findVersionedTestSuiteCurrentState(testSuite, true).getWorkingCopy();
				}else if(params.id != null && params.id > 0)
				{
					versionable = (IVersionedTestSuite) suiteQuerySvc.findTestSuiteById(params.id, false, projectArea).getWorkingCopy();		
					testSuite = (ITestSuite)getItemService().fetchItem(versionable.getTestSuite(), IRepositoryItemService.COMPLETE).getWorkingCopy();
				}else if (params.externalId != null)
				{
					versionable = (IVersionedTestSuite) suiteQuerySvc.findTestSuiteByExternalId(params.externalId, false, projectArea).getWorkingCopy();
					testSuite = (ITestSuite)getItemService().fetchItem(versionable.getTestSuite(), IRepositoryItemService.COMPLETE).getWorkingCopy();
				}
			}else{
				
				// The UUID-typed versionedItemId wins over the string versionableItemId, and the
				// state ids follow the same rule.
				UUID vItemId = params.versionedItemId;
				if(vItemId == null){
					vItemId = UUID.valueOf(params.versionableItemId);
				}
				UUID vStateId = params.versionedStateId;
				if(vStateId == null && params.versionableStateId != null){
					vStateId = UUID.valueOf(params.versionableStateId);
				}
				
				IVersionedTestSuiteHandle vSuiteH = (IVersionedTestSuiteHandle)IVersionedTestSuite.ITEM_TYPE.createItemHandle(vItemId, vStateId);
				if(vStateId != null ){
					versionable = (IVersionedTestSuite) repositoryItemService.fetchState(vSuiteH, null).getWorkingCopy();
				}else{
					versionable = (IVersionedTestSuite) repositoryItemService.fetchItem(vSuiteH, null).getWorkingCopy();
				}
				// The inner suite handle takes its item id from the versionable and its state id
				// from params.stateId, which may be absent.
				ITestSuiteHandle suiteH = (ITestSuiteHandle)getItemHandle(ITestSuite.ITEM_TYPE, versionable.getTestSuite().getItemId().getUuidValue(),params.stateId);
				if (suiteH.getStateId() != null) {
					testSuite = (ITestSuite) getItemService().fetchState(suiteH, IRepositoryItemService.COMPLETE).getWorkingCopy();
				} else {
					testSuite = (ITestSuite) getItemService().fetchItem(suiteH, IRepositoryItemService.COMPLETE).getWorkingCopy();
				}

			}
			
			// The fetched inner working copy is attached so that doPostTestSuite finds it through
			// getFullState and edits that copy.
			versionable.setTestSuite(testSuite);
			// moving to another process area also needs the edit action on the current one
			if(!RestUtils.sameUUID(versionable.getProcessArea().getItemId(),processContextHandle.getItemId())){
				secondaryActions.add("edit"); //$NON-NLS-1$
				secondaryAreas.add(processRepository.read(versionable.getProcessArea()));
			}
			// Only a real change of the archive flag adds 'archive'; sending the current value
			// adds nothing.
			if(params.archive != null && params.archive != versionable.isArchived()){
				actions.add("archive"); //$NON-NLS-1$
			}
		}
		saveParams.setItem(versionable);
		
		// ensure the name is valid
		if(RestUtils.isParameterSet(params.name)){
			// The uniqueness check uses the trimmed name as passed through Util.trimToSmallString,
			// while doPostTestSuite stores params.name.trim().
			String trimmed = Util.trimToSmallString(params.name.trim());
			suiteQuerySvc.nameUniquenessConstraint(projectAreaHandle, testSuite, trimmed, false);
		}
		
		// Call compare on XML section when new section added
		UUID templateItemId = testSuite.getTemplate() != null ? testSuite.getTemplate().getItemId() : params.templateItemId;
		// Existing suites use their own template and new suites use the request's templateItemId.
		// The three section checks add their actions so advisors can rule on section additions,
		// removals and header edits.
		if (isSectionAdded(templateItemId, params.sectionJsonString, testSuite)) {
			actions.add("create section"); //$NON-NLS-1$
		}
		if (isSectionRemoved(templateItemId, params.sectionsRemoved, testSuite)) {
			// section removal
			actions.add("remove section"); //$NON-NLS-1$
		}
		// section header and description check
		if (isModifyingAnySectionHeader(projectAreaHandle, params.sectionJsonString, testSuite)) {
			actions.add("edit section header"); //$NON-NLS-1$
		}
		
		String state = testSuite.getState();
		// A suite without a state, such as a new one, takes the requested state for the advisor
		// attributes.
		if (state == null || state.equals("")) {
			state = params.state;
		}
		// check the state is valid otherwise get initial state 
		if (!((IWorkflowService) getService(IWorkflowService.class)).isValidState(projectAreaHandle, IWorkflowService.WorkflowType.TESTSUITE.name(), state)) {
			StateInfo stateInfo = ((IWorkflowService) getService(IWorkflowService.class)).getInitialStateInfo(projectAreaHandle, IWorkflowService.WorkflowType.TESTSUITE.name());
			state = stateInfo.getId();
		}
		
		// determine the workflow action
		String workflowAction = null;
		// An explicit workflowAction wins. Otherwise an existing suite derives the action from its
		// current state and the requested state, and a new suite gets no action from its state.
		if (RestUtils.isParameterSet(params.workflowAction)) {
			workflowAction = params.workflowAction;
		}else if(!params.isNewItem && RestUtils.isParameterSet(params.state)){
			workflowAction = findWorkflowAction(projectAreaHandle, testSuite, params.state, IWorkflowService.WorkflowType.TESTSUITE);
		}
		
		//check if workflow action was set by approval module
		if (workflowAction == null ) {
			// An approval-driven save supplies both the action and the target state, and
			// params.state is overwritten so that doPostTestSuite moves the suite to that target.
			// The info is cleared right after, whether or not any was present, so a later save
			// does not reuse it.
			ApprovalTrackingsInfo info = ApprovalTrackingsInfo.getInfo();
			if (info != null) {
				workflowAction = info.getWorkflowAction();
				params.state = info.getTargetState();
			}
			ApprovalTrackingsInfo.unSet();
		}
		
		if(workflowAction != null){
			actions.add(IWorkflowService.WorkflowType.TESTSUITE.actionPath(workflowAction));
			saveParams.addAttribute("workflowAction", workflowAction); //$NON-NLS-1$
		}
		
		// The 'state' attribute carries the current or replaced state, not the target; the
		// workflow action describes the transition.
		saveParams.addAttribute("state", state); //$NON-NLS-1$
		saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTSUITE.name()); //$NON-NLS-1$
		saveParams.addAttribute("linkType", "com.ibm.rqm.execution.linktype.relatedsuite"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Advisors run against the request's process context, which may differ from the suite's
		// current area.
		IProcessArea processArea = processRepository.read(processContextHandle);
		IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class)).getServerProcess(processArea);
		try{
			serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testsuite.save", saveParams, processArea) { //$NON-NLS-1$

				@Override
				public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
					
					IVersionedTestSuite workingCopy = (IVersionedTestSuite) saveParams.getItem();
					// doPostTestSuite runs with params.componentUUID as the active subcomponent.
					// Its result, a saved versionable or the working copy kept as a draft,
					// replaces the item in saveParams, and the caller reads it after advising.
					IVersionedTestSuite newVersionable = (IVersionedTestSuite) qmConfigExeSvc.runWithActiveSubcomponentUUID(new Callable<IVersionedTestSuite>() {
						@Override
						public IVersionedTestSuite call() throws Exception {
							return doPostTestSuite(workingCopy, params);
						}
					}, params.componentUUID);
					saveParams.setItem(newVersionable);
					return null;
				}

				@Override
				public String[] getActions() throws TeamRepositoryException {
					return actions.toArray(new String[actions.size()]);
				}
				
				@Override
				public String[] getSecondaryActions(IProcessArea secondaryArea)	throws TeamRepositoryException {
					return secondaryActions.toArray(new String[secondaryActions.size()]);
				}
				
				public IProcessArea[] getSecondaryProcessAreas() {
					return secondaryAreas.toArray(new IProcessArea[secondaryAreas.size()]);
				}
			});
		}catch (TeamOperationCanceledException e) {
			// A canceled save becomes a TeamRepositoryException with the report's detailed
			// message.
			IOperationReport cancelReport = e.getReport();
			String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(cancelReport);
			throw new TeamRepositoryException(message, e);
		} 
		
		versionable = (IVersionedTestSuite)saveParams.getItem();

		// For merges, the saved suite records the configuration it was merged from.
		if(RestUtils.isParameterSet(params.mergedFromConfigItemId)){
			setPredecessorConfiguration(versionable, params.mergedFromConfigItemId, repositoryItemService, (IConfigurationAwareRepositoryItemService)getService(IConfigurationAwareRepositoryItemService.class));
		}
		
		return versionable;
		
	}

	/**
	 * Applies every field of the request to a working-copy versionable and then saves it or stores
	 * it as a draft. Order matters: lock and archive come first, then scalar fields, workflow
	 * state and auto-lock, steps and scripts, sections, categories, variables, attachments and
	 * signatures, and then the save. Work item links and notifications follow the save. The
	 * versionable's inner suite must be reachable through getFullState as a working copy, which
	 * postTestSuite arranges.
	 */
	public IVersionedTestSuite doPostTestSuite(IVersionedTestSuite versionable, ParamsPostTestSuite params)
			throws TeamRepositoryException {
		ProcessAreaRepository processRepository = ProcessAreaRepository.make(getItemService());
		IProcessAreaHandle processContextHandle = ProcessUtil.getProcessContextHandle(params);
		IProcessArea processArea = processRepository.read(processContextHandle);
		IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
		ITestSuiteQueryService suiteQuerySvc = (ITestSuiteQueryService) getService(ITestSuiteQueryService.class);
		IRepositoryItemService rSvc = getItemService();

		// This is the inner working copy that postTestSuite attached; edits made here reach the
		// save through the versionable.
		ITestSuite testSuite = (ITestSuite)versionable.getTestSuite().getFullState();
		
		// A new suite is placed in the process context; an existing one must pass the lock check
		// first.
		if (params.isNewItem) {
			versionable.setProcessArea(processContextHandle);
			testSuite.setProcessArea(processContextHandle);
		} else {
			assertArtifactLock(projectArea, testSuite, params.state, params.isWorkflowStateOnlyModified);
			// check the archive state
			if (params.archive != null && params.archive != versionable.isArchived()) {
				versionable.setArchived(params.archive);
			}
		}
		
		// Captured before setState so that auto-lock and notifications compare against the stored
		// state.
		String originalState = testSuite.getState();
		if (RestUtils.isParameterSet(params.name)) {
			String trimmed = params.name.trim();
			// The name is written only when the trimmed value differs from the stored one.
			if (!trimmed.equals(testSuite.getName())) {
				testSuite.setName(trimmed);
			}
		}
		// move the suite into the process context
		if(!RestUtils.sameUUID(versionable.getProcessArea().getItemId(),processContextHandle.getItemId())){
			versionable.setProcessArea(processContextHandle);
			testSuite.setProcessArea(processContextHandle);
		}
		// Only new suites get an originator: the requested one, or else the authenticated caller.
		if (params.isNewItem) {
			if (RestUtils.isParameterSet(params.originator)) {
				testSuite.setOriginator((IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, params.originator));
			} else {
				testSuite.setOriginator(getAuthenticatedContributor());
			}
		}
		// An empty description is stored as empty; only a null one leaves the description alone.
		if(params.description != null){
			testSuite.setDescription(params.description.trim());
		}
		
		// Fixup invalid WorkflowState
		fixupInvalidState(testSuite, projectArea, IWorkflowService.WorkflowType.TESTSUITE.name());

		// Here setState runs before autoLockIfNecessary, and the stored state captured earlier is
		// passed as the old state.
		setState(projectArea, testSuite, params.state, IWorkflowService.WorkflowType.TESTSUITE, params.isWebUI);
		autoLockIfNecessary(processArea, testSuite, originalState, params.state, PlanningPackage.eINSTANCE.getTestSuite_Locked());
		// External ids are assigned only to new suites. The constraint looks for suites with the
		// same external id in all configurations of the project area, passing this suite's item
		// id, and assertExternalId returns the value that is stored.
		if ((params.isNewItem) && RestUtils.isParameterSet(params.externalId)) {
			final UUID itemId = testSuite.getItemId();
			ArtifactExternalIdConstraint testsuiteExternalIdConstraint = new ArtifactExternalIdConstraint(rSvc, (ITransactionService)getService(ITransactionService.class), testSuite.getItemType()) {

				@Override
				public String getExternalId(IItemHandle handle) throws TeamRepositoryException {
					// A versionable that the constraint finds is resolved to its inner suite to
					// read the external id for comparison.
					IVersionedTestSuite duplicatedVTestSuite = (IVersionedTestSuite) rSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);
					ITestSuite duplicatedTestSuite = (ITestSuite) rSvc.fetchItem(duplicatedVTestSuite.getTestSuite(), IRepositoryItemService.COMPLETE);
					return duplicatedTestSuite.getExternalId();
				}

				@Override
				public IItemHandle[] findInRepository(boolean includeArchived) throws TeamRepositoryException {
					return suiteQuerySvc.findDuplicateTestSuitesWithExternalIdAsVersionableInAllConfigurations(projectArea, itemId, params.externalId, false);
				}
			};
			String externalId = testsuiteExternalIdConstraint.assertExternalId(params.externalId);
			testSuite.setExternalId(externalId);
		}

		final IContributorHandle originalOwner = testSuite.getOwner();
		// A new suite without a requested owner gets the null contributor, so the owner is not
		// left unset on creation.
		if(RestUtils.isParameterSet(params.owner)){
			testSuite.setOwner((IContributorHandle)getItemHandle(IContributor.ITEM_TYPE, params.owner));
		} else if (testSuite.isNewItem()){
			testSuite.setOwner((IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null));
		}
		
		// New suites default to weight 100; existing suites keep theirs unless a weight is sent.
		if(params.weight != null){
			testSuite.setWeight(params.weight);
		}else if(params.isNewItem){
			testSuite.setWeight(100);
		}
		
		if(RestUtils.isParameterSet(params.priority)){
			testSuite.setPriority(params.priority);
		}else if(params.isNewItem){
			// A new suite without a priority gets the project's configured default priority id.
			IArtifactPriorityConfigRestService pSvc = (IArtifactPriorityConfigRestService) getService(IArtifactPriorityConfigRestService.class);
			IArtifactPriorityConfigRestService.ParamsGetConfig param = new IArtifactPriorityConfigRestService.ParamsGetConfig();
			param.projectArea = projectArea.getItemId().getUuidValue();
			testSuite.setPriority(pSvc.getDefaultPriority(param).getId());
		}
		
		// -2 and lower mean no estimate was sent.
		if (params.estimate > -2L) {
			testSuite.setEstimate(params.estimate);
		}
		
		if (params.isSequentialExecution != null) {
			testSuite.setSequentialExecution(params.isSequentialExecution);
		}
		
		// Pass-variables and halt-on-failure are set only for sequential suites. Sequential
		// execution is applied just before, so one request can switch it on and set both flags.
		if(	params.isPassVariables != null && testSuite.isSequentialExecution()) {
			testSuite.setPassVariables(params.isPassVariables);
		}
		
		if(	params.isHaltOnFailure != null && testSuite.isSequentialExecution()) {
			testSuite.setHaltOnFailure(params.isHaltOnFailure);
		}
		
		// new Template item id parameter
		if(params.isNewItem){
			// A new suite must name its template; there is no default.
			if(params.templateItemId == null){
				throw new TeamRepositoryException("Parameter 'templateItemId' is REQUIRED for new Test Suite."); //$NON-NLS-1$
			}
			ITemplateHandle templateH = (ITemplateHandle)ITemplate.ITEM_TYPE.createItemHandle(params.templateItemId, params.templateStateId);
			
			testSuite.setTemplate(templateH);
			
			// Without a template state id, the template's current state is pinned, fetched with
			// only its state id property.
			if(params.templateStateId != null ){
				testSuite.setTemplateStateId(params.templateStateId);
			}else{
				ITemplate template = (ITemplate)getItemService().fetchItem(templateH, new String[]{ITemplate.STATE_ID_PROPERTY});
				testSuite.setTemplateStateId(template.getStateId());
			}
		}
		
		// The risk reference is updated from the request's risk item and state ids.
		updateRiskReference(versionable, params.riskItemId, params.riskStateId);
		
		// STEPS
		int testStepAdded = 0;
		// These counters feed the children-changed notification after the save.
		int testStepRemoved = 0;
		// Step commands parsed from JSON run in order against the versionable. The add and remove
		// sets hold distinct test case ids, so adding the same test case twice counts once, and
		// their sizes become the step counters.
		if(RestUtils.isParameterSet(params.stepsJsonString)){
			TestSuiteStepCommand[] commands = TestSuiteStepCommand.createStepCommand(suiteQuerySvc, params.stepsJsonString);
			Set<String> testCasesToAdd = new HashSet<String> ();
			Set<String> testCasesToRemove = new HashSet<String> (); 
			for(TestSuiteStepCommand command : commands){
				command.execute(versionable);
				if(command.getName().equals("addStep")) { //$NON-NLS-1$
					testCasesToAdd.add(command.step.getVTestCase().getItemId().getUuidValue());
				}
				if(command.getName().equals("removeStep")) { //$NON-NLS-1$
					testCasesToRemove.add(command.step.getVTestCase().getItemId().getUuidValue());
				}
				// only needed on the target repository of a merge operation
				if(RestUtils.isParameterSet(params.mergedFromConfigItemId)){
					// An added test case, or a step configuration, that is missing from this
					// repository is accepted from the merge source before the save.
					if(command.getName().equals("addStep") && !rSvc.itemExists(command.step.getVTestCase())){ //$NON-NLS-1$
						acceptItems(versionable, Arrays.asList(new IItemHandle[]{command.step.getVTestCase()}), 
								projectArea, params, rSvc, (IDiffService)getService(IDiffService.class), true);
					}
					
					IItemHandle configH = command.step.getConfiguration();
					if(configH != null && !rSvc.itemExists(configH)){
						acceptItems(versionable, Arrays.asList(new IItemHandle[]{configH}), projectArea, params, 
								rSvc, (IDiffService)getService(IDiffService.class), true);
					}
				}
				// Recomputed on every pass, so after the loop they equal the final set sizes.
				testStepAdded = testCasesToAdd.size();
				testStepRemoved = testCasesToRemove.size();
			}
			// Runs only when step commands were sent, and drops every step whose test case is
			// archived, including steps that existed before this request.
			removeArchivedSteps(versionable);
			// check if test plans need to be updated
			if(testCasesToAdd.size() > 0 || testCasesToRemove.size() > 0) {
				// Parent plans receive the distinct added and removed test case ids.
				this.updateParentTestPlan(projectArea, versionable, rSvc, 
						testCasesToAdd.toArray(new String[testCasesToAdd.size()]), 
						testCasesToRemove.toArray(new String[testCasesToRemove.size()]),
						params.isNewItem);
			}
		}
		
		// Add the test cases
		if(RestUtils.isParameterSet(params.testCasesAdded)){
			// Each id in testCasesAdded becomes a new step created from the test case handle
			// alone, with the other three arguments null.
			ITestSuiteQueryService testSuiteService = (ITestSuiteQueryService)getService(ITestSuiteQueryService.class);
			ReferenceMapper<ITestSuiteStep> mapper = new ReferenceMapper<ITestSuiteStep>(){
				@Override
				public ITestSuiteStep map(IItemHandle testCaseHandle) throws TeamRepositoryException {
					return testSuiteService.createTestSuiteStep((IVersionedTestCaseHandle)testCaseHandle, null, null, null);
				}
			};
			addNewReferences(versionable, versionable.getSteps(), params.testCasesAdded, IVersionedTestCase.ITEM_TYPE, 
					mapper, params, projectArea, getItemService(), (IDiffService)getService(IDiffService.class));
			// Parent plans are told only about additions on this path.
			this.updateParentTestPlan(projectArea, versionable, rSvc, 
					params.testCasesAdded, new String[] {}, params.isNewItem);
			// The raw array length is added, so duplicates in testCasesAdded are counted, unlike
			// on the command path.
			testStepAdded += params.testCasesAdded.length;
		}
		
		// test script of the suite
		boolean scriptStepChanged = false;
		IOptionRestService optSvc = (IOptionRestService)getService(IOptionRestService.class);
		// Suite-level scripts are handled only when the project option enables scripts in suites.
		boolean scriptInSuiteEnabled = PlanningRestUtil.isScriptInSuiteEnabled(optSvc, projectArea.getItemId());
		// A sent script replaces any existing suite script: the list is cleared and the single
		// script is added as a new reference.
		if(RestUtils.isParameterSet(params.scriptVersionableItemId) &&  scriptInSuiteEnabled){
			versionable.getTestScripts().clear();
			String[] testCaseExecutionScriptList = new String[] {params.scriptVersionableItemId};
			addNewReferences(versionable, versionable.getTestScripts(), testCaseExecutionScriptList, IVersionedExecutionScript.ITEM_TYPE, 
					params, projectArea, getItemService(), (IDiffService)getService(IDiffService.class));
			scriptStepChanged = true;			
		}
		// Removal runs after the add, so a request that sends both a script and isRemovedScript
		// ends with no script. It counts as a change only when a script was present.
		if (params.isRemovedScript) {
			List<IVersionedExecutionScriptHandle> scripts = versionable.getTestScripts();
			if (scripts.size() > 0) scriptStepChanged = true;
			scripts.clear(); 		
		}
		
		// The script-execution flag also depends on the project option.
		if(params.scriptExecution != null && scriptInSuiteEnabled){
			testSuite.setScriptExecution(params.scriptExecution);
		}
		// SECTIONS
		List<String> savedSections = new ArrayList<String>();
		// The boolean result feeds the sort decision below, and savedSections is compared with the
		// template's section ids for new suites.
		boolean sectionsAddedOrRemoved = processSections(params.sectionJsonString, params.sectionsRemoved, testSuite, 
				"com.ibm.rqm.planning.editor.testsuite", savedSections, processContextHandle); //$NON-NLS-1$
		TemplateDTO templateDto = null;
		// add the template sections that were not saved
		if (params.isNewItem) {
			ITemplateRestService.GetTemplateParms getTemplateParam = new ITemplateRestService.GetTemplateParms();
			getTemplateParam.itemId = testSuite.getTemplate().getItemId().getUuidValue();
			getTemplateParam.processAreaUUID = projectArea.getItemId().getUuidValue();
			templateDto = ((ITemplateRestService) getService(ITemplateRestService.class)).getTemplate(getTemplateParam);
			List<Section> sectionsDto = templateDto.getSections();
			// For example, a template with sections A, B and C where the request saved only B
			// appends A and C, each with the template's name and description.
			for (Section section : sectionsDto) {
				String sectionId = section.getId();
				if (!savedSections.contains(sectionId)) {
					ISection missingSection = (ISection) ISection.HELPER_TYPE.createHelper();
					missingSection.setId(sectionId);
					missingSection.setName(section.getName());
					missingSection.setDescription(section.getDescription());
					testSuite.getSections().add(missingSection);
				}
			}
		}

		// With a requested order and at least one section, the sections are sorted. If sorting
		// returns false and no section was added or removed, sectionsOrder is nulled so that save
		// drops the attribute. Otherwise a new suite without a requested order gets its sections
		// ordered like its template.
		if (!(params.sectionsOrder == null) && !testSuite.getSections().isEmpty()) {
			List<ISection> sections = testSuite.getSections();
			// If sections are not sorted and there isn't a section added => don't sort
			if (!(sortSections(sections, params.sectionsOrder) || sectionsAddedOrRemoved)) {
				params.sectionsOrder = null;
			}
		} else {
			if (params.isNewItem && !(testSuite == null)) {
				// templateDto was loaded above for new items
				EList<Section> sections = (EList<Section>) templateDto.getSections();
				if (!(sections == null) && sections.size() > 0) {
					List<String> order = new ArrayList<String>(sections.size());
					for (Section section : sections) {
						order.add(section.getId());
					}
					// The comparator is built from the template's section ids in template order,
					// and ECollections.sort reorders the suite's EMF list in place.
					ECollections.sort((EList<ISection>)testSuite.getSections(), new SectionComparator(order));
				}
			}
		}

		// CATEGORIES
		IColumnMappingService columnMapper = (IColumnMappingService)getService(IColumnMappingService.class);
		// Sent categories replace the whole collection. Otherwise the required categories are
		// asserted, so saving a suite that lacks a required category fails here.
		if(params.categories != null){
			columnMapper.replaceCategoriesCollection(testSuite, IColumnMappingService.ArtifactType.TESTSUITE, projectArea, params.categories, params.sortableCategories);
		}else{
			columnMapper.assertRequiredCategoriesAreSet(testSuite, IColumnMappingService.ArtifactType.TESTSUITE, projectArea);
		}
		
		if(RestUtils.isParameterSet(params.variableJson)){
			ExecutionVariableUtil.fromJsonToVariableMap(!params.appendVariableMap, testSuite.getVariableMap(), params.variableJson);
			ExecutionVariableUtil.findDuplicateForExecutionVariable(testSuite, rSvc);
		}
		
		// Project execution variables are cleared first, then added, modified and removed in that
		// order, so one request can reset and refill the list.
		if(params.removeAllProjectExecutionVariable){
			testSuite.getExecutionVariables().clear();
		}
		
		if(RestUtils.isParameterSet(params.addedProjectVariableJson)){
			ExecutionVariableUtil.addProjectVariableToArtifact(testSuite, params.addedProjectVariableJson, rSvc);
		}
		
		if(RestUtils.isParameterSet(params.modifiededProjectVariableJson)){
			ExecutionVariableUtil.modifyProjectVariableInArtifact(testSuite, params.modifiededProjectVariableJson, rSvc);
		}
		
		if(RestUtils.isParameterSet(params.removedProjectVariableJson)){
			ExecutionVariableUtil.removeProjectVariableFromArtifact(testSuite, params.removedProjectVariableJson, rSvc);
		}

		// ATTACHMENT : remove
		if(RestUtils.isParameterSet(params.attachmentsRemoved)){
			removeAttachments(testSuite, params.attachmentsRemoved);
		}
		
		// ATTACHMENT: add
		if(RestUtils.isParameterSet(params.attachmentsAdded)){
			addAttachments(testSuite, params.attachmentsAdded);
		}
		
		// E-signature info left by the approval flow is recorded on the suite. It is cleared after
		// the audit events below, whether or not it was present.
		ApprovalESignatureRecordsInfo eSignRecordinfo = ApprovalESignatureRecordsInfo.getInfo();

		if(eSignRecordinfo != null){
			testSuite.addESignatureRecord(createESignatureRecord(eSignRecordinfo));
		}
		
		// Create AuditEvents to notify
		TestArtifactCommon.createAuditEvents((IAuditEventService) getService(IAuditEventService.class), versionable, params.isWebUI);
		ApprovalESignatureRecordsInfo.unSet();

		// CUSTOM ATTRIBUTES
		if (params.customAttributesJson != null) {
			processCustomAttributes(testSuite, params.customAttributesJson, (ICustomAttributeRestService)getService(ICustomAttributeRestService.class), projectArea);
		}
		
		// Test Cell
		if(RestUtils.isParameterSet(params.testCellItemId)){
			// A sent test cell wins over clearTestcell; clearing needs no id.
			ResourceCollectionHandle testcellH = (ResourceCollectionHandle)ModeledItemTypes.COLLECTION_ITEM_TYPE.createItemHandle(params.testCellItemId, null);
			testSuite.setTestCell(testcellH);
		}else if(params.clearTestcell){
			testSuite.setTestCell(null);
		}

		// A draft is stored through the draft container, and the draft id is returned in params.
		// The versionable is not saved on this path, so the steps that follow work on the unsaved
		// working copy.
		if (params.isDraft) {
			IDraftContainer draftContainer = ((IDraftContainerService) getService(IDraftContainerService.class)).saveItemAsDraft(versionable, processArea);
			params.draftItemId = UUID.valueOf(draftContainer.getExternalId());
		} else {
			try {
				versionable = suiteQuerySvc.save(versionable);
			} catch (StaleDataException e){
				StaleDataUtil.process(versionable.getItemType(), e , (IRepositoryItemService) getService(IRepositoryItemService.class));
			}
		}
		
		// Work item links are processed after the save, so they attach to the saved versionable.
		// New work items are allowed only when the suite workflow's initial state is in the DRAFT
		// group. For an existing suite only entries flagged isNew are refused; for a new suite any
		// entry at all is refused.
		if(RestUtils.isParameterSet(params.workItemsJsonString)){
			JSONArray jsonArray = JSONUtil.toJSONArray(params.workItemsJsonString);
			JSONObject[] jObjects = (JSONObject[])jsonArray.toArray(new JSONObject[jsonArray.size()]);
			StateInfo stateInfo = ((IWorkflowService) getService(IWorkflowService.class)).getInitialStateInfo(projectArea, IWorkflowService.WorkflowType.TESTSUITE.name());
			if(!params.isNewItem){
				for (JSONObject wiJSON : jObjects){
					Boolean isNewWorkitem = (Boolean)wiJSON.get("isNew"); //$NON-NLS-1$
					if(isNewWorkitem != null && isNewWorkitem){
						if(!IWorkflowService.StateGroupCategory.DRAFT.equals(stateInfo.getGroupInfo().getCategory())){
							throw new TeamRepositoryException(Messages.getClientString("Planning_ArtifactCreatingNewWorkitemForbidden", new Object[] { ITestSuite.ITEM_TYPE.getName() }));	
						}
					}
				}
			}else{
				if(!IWorkflowService.StateGroupCategory.DRAFT.equals(stateInfo.getGroupInfo().getCategory())){
					if((jObjects.length > 0)){
						throw new TeamRepositoryException(Messages.getClientString("Planning_ArtifactCreatingNewWorkitemForbidden", new Object[] { ITestSuite.ITEM_TYPE.getName() }));
					}					
				}
			}
			// Each entry either removes or creates a related-suite link; see saveWorkItem2.
			for (JSONObject wiJSON : jObjects){
				saveWorkItem2(versionable, wiJSON, params.gcConfigValue, params.processArea);
			}
		}
		
		if (!params.isWebUI) {
			// audit event for requests not coming from the web UI
			((IAuditEventService) getService(IAuditEventService.class)).createEvent(versionable, com.ibm.rqm.integration.service.Messages.getClientString("Integration_RestEvent")); //$NON-NLS-1$
		}
		// Drafts post no change notification. Step or script changes add CHILDREN_TESTCASE_CHANGED
		// with the step counts, and postNotifyChanged adds owner and state changes.
		if (!params.isDraft) {
			NotificationFactory.TestSuiteNotificationParams notifyParams = new NotificationFactory.TestSuiteNotificationParams();

			List<EventTrigger> triggers = new ArrayList<EventTrigger>();
			if (testStepAdded > 0 || testStepRemoved > 0 || scriptStepChanged) {
				triggers.add(EventTrigger.CHILDREN_TESTCASE_CHANGED);
				notifyParams.numAddedSteps = testStepAdded;
				notifyParams.numRemovedSteps = testStepRemoved;
				if (scriptStepChanged) {
					notifyParams.testScriptUpdated = scriptStepChanged;
				}
			}
			// post notification
			postNotifyChanged(versionable, testSuite, projectArea, originalOwner, originalState, notifyParams, triggers);
		}
		return versionable;
	}
	
	/**
	 * Carries test cases added to or removed from a suite into the test plans that contain it,
	 * when the matching project options are on. Nothing happens for new suites or locked plans.
	 * Where a plan's area enables the approval save constraint advisor, plans in an approved,
	 * closed or published state are also skipped. Each remaining plan is edited through the test
	 * plan REST service, so that service's own save rules apply.
	 */
	private void updateParentTestPlan(IProjectAreaHandle projectArea, IVersionedTestSuite versionable,
			IRepositoryItemService rSvc, String [] testCasesAdded, String [] testCasesRemoved, boolean isNewItem) throws TeamRepositoryException {
		
		boolean isAddTestCaseToPlanIfSuiteAddedToPlanEnabled = PlanningRestUtil.isAddTestCaseToPlanIfSuiteAddedToPlanEnabled(
				(IOptionRestService)getService(IOptionRestService.class), projectArea.getItemId());
		boolean isRemoveTestCaseToPlanIfSuiteRemovedFromPlanEnabled = PlanningRestUtil.isRemoveTestCaseToPlanIfSuiteRemovedFromPlanEnabled(
				(IOptionRestService)getService(IOptionRestService.class), projectArea.getItemId());
		// check if test plans need to be updated
		if ( (isAddTestCaseToPlanIfSuiteAddedToPlanEnabled && testCasesAdded.length > 0) || 
				(isRemoveTestCaseToPlanIfSuiteRemovedFromPlanEnabled && testCasesRemoved.length > 0) ) {
			
			//cannot use this while creating a new suite
			if (!isNewItem) {
				ITestPlanRestService planSvc = (ITestPlanRestService) getService(ITestPlanRestService.class);
				IAdvisorConfigurationRestService acrSvc = (IAdvisorConfigurationRestService) getService(IAdvisorConfigurationRestService.class);
				IProcessServerService processSvc = (IProcessServerService)getService(IProcessServerService.class);
				ITestPlanRestService.ParamsGetRelatedPlan relatedPlanParam = new ITestPlanRestService.ParamsGetRelatedPlan();
				relatedPlanParam.uuid = versionable.getItemId().getUuidValue();
				relatedPlanParam.includeSnapshots = false;
				
				// Only current plan versions are searched; snapshots are excluded.
				IVersionedTestPlan [] relatedPlans = planSvc.getRelatedTestPlanBySuite(relatedPlanParam);
				// check if test plan needs to be updated
				if (relatedPlans != null && relatedPlans.length > 0) {
					for(IVersionedTestPlan relatedPlan : relatedPlans) {
						ITestPlan plan = (ITestPlan)rSvc.fetchItem(relatedPlan.getTestPlan(), null);
						if (!plan.isLocked()) {
							// check advisors setting
							IAdvisorConfigurationRestService.ParamsGetAdvisorConfiguration  advParam = new IAdvisorConfigurationRestService.ParamsGetAdvisorConfiguration();
							// Enabled save advisors are read for each plan from the plan's own
							// process area.
							advParam.processArea = relatedPlan.getProcessArea().getItemId().getUuidValue();
							advParam.artifactType = "TestPlan"; //$NON-NLS-1$
							
							String [] advisors = acrSvc.getAdvisorsEnabledForSaveOperation(advParam);
							boolean isSaveConstraintEnabled = false;
							if (RestUtils.isParameterSet(advisors)) {
								for (String advisor : advisors) {
									if (advisor.equals(PLAN_SAVE_APPROVAL_CONSTRAINT)) {
										isSaveConstraintEnabled = true;
										break;
									}
								}
							}
							IProcessArea pArea = (IProcessArea)rSvc.fetchItem(relatedPlan.getProcessArea(), null);
							ProcessWorkflowUtil workflowUtil = new ProcessWorkflowUtil(pArea, processSvc);
							// When the constraint is on, a plan in any of the three state groups
							// is left as it is, and the loop goes on to the next plan.
							if (isSaveConstraintEnabled) {
								String state = plan.getState();
								boolean isApproved = workflowUtil.stateBelongsToStateGroup(state, IWorkflowService.StateGroupCategory.APPROVED, IWorkflowService.WorkflowType.TESTPLAN.name());
								boolean isClosed = workflowUtil.stateBelongsToStateGroup(state, IWorkflowService.StateGroupCategory.CLOSED, IWorkflowService.WorkflowType.TESTPLAN.name());
								boolean isPublished = workflowUtil.stateBelongsToStateGroup(state, IWorkflowService.StateGroupCategory.PUBLISHED, IWorkflowService.WorkflowType.TESTPLAN.name());
								
								if (isApproved || isClosed || isPublished) {
									continue;
								}
							}
							ITestPlanRestService.ParamsPostTestPlan planParams = new ITestPlanRestService.ParamsPostTestPlan();
							planParams.itemId = relatedPlan.getItemId().getUuidValue();
							// The plan save is addressed to a team area when the plan lives in
							// one, and otherwise to its project area.
							planParams.processArea = plan.getProcessArea().getItemId().getUuidValue();
							if(pArea instanceof ITeamArea){
								planParams.teamArea = pArea.getItemId().getUuidValue();
							}else{
								planParams.projectArea = pArea.getProjectArea().getItemId().getUuidValue();
							}
							// Each list is sent only when its option is on, so with only the add
							// option enabled, removals never reach the plans.
							if (isAddTestCaseToPlanIfSuiteAddedToPlanEnabled && testCasesAdded.length > 0) {
								planParams.testCasesAdded = testCasesAdded;
							}	
							if (isRemoveTestCaseToPlanIfSuiteRemovedFromPlanEnabled && testCasesRemoved.length > 0) {
								planParams.testCasesRemoved = testCasesRemoved;
							}
							planSvc.postTestPlan(planParams);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Moves a suite to targetState for a workflow trigger through the advised save, with the
	 * operation marked as a trigger. Returns null when the suite is already in the target state,
	 * or when the operation is canceled without a report; a cancellation that has a report is
	 * rethrown. Otherwise the saved versionable is returned.
	 */
	@Override
	public IItem invokeTriggers(IItem item, String workflowAction, String targetState, String gcConfigValue) throws TeamRepositoryException {
		ITestSuite testSuite = (ITestSuite)item.getWorkingCopy();
		final List<String> actions = new ArrayList<String>();

		// Idempotent
		String state = testSuite.getState();
		// The comparison is case-sensitive, unlike the state comparison in postNotifyChanged.
		if (state.equals(targetState))
			return null;
		
		final ITestSuiteQueryService testSuiteService = (ITestSuiteQueryService) getService(ITestSuiteQueryService.class);
		// The current versionable, found with archived suites included, receives the edited inner
		// suite so that the save stores the new state.
		final IVersionedTestSuite versionable = (IVersionedTestSuite) testSuiteService.findVersionedTestSuiteCurrentState(testSuite, true).getWorkingCopy();
		versionable.setTestSuite(testSuite);
		final SaveOperationParameters<IVersionedTestSuite> saveParams = new SaveOperationParameters<IVersionedTestSuite>();
		saveParams.setItem(versionable);

		// Advisors see the state before the transition, along with the trigger's workflow action.
		saveParams.addAttribute("state", state); //$NON-NLS-1$

		saveParams.addAttribute("workflowAction", workflowAction); //$NON-NLS-1$
		saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTSUITE.name()); //$NON-NLS-1$
		saveParams.addAttribute("linkType", "com.ibm.rqm.execution.linktype.relatedsuite"); //$NON-NLS-1$ //$NON-NLS-2$
		// Flags the save as trigger-driven for the advisors and participants that read this flag.
		saveParams.setOperationTrigger(true);
		
		ProcessAreaRepository processRepository = ProcessAreaRepository.make(getItemService());
		IProcessServerService processServerService = (IProcessServerService) getService(IProcessServerService.class);
		IProcessArea processArea = (IProcessArea)processRepository.read(testSuite.getProcessArea());
		IServerProcess serverProcess = processServerService.getServerProcess(processArea);
		try {
			serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testsuite.save", saveParams, processArea) { //$NON-NLS-1$

				@Override
				public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
					
					// Auto-lock sees the old state because it runs before the state is assigned.
					// The state is set directly, without the setState helper used by the REST
					// saves.
					autoLockIfNecessary(processArea, testSuite, testSuite.getState(), targetState, PlanningPackage.eINSTANCE.getTestSuite_Locked());
					testSuite.setState(targetState);

					IColumnMappingService columnMapper = (IColumnMappingService)getService(IColumnMappingService.class);
					// Required categories are asserted against the project area of the suite's
					// process area, so a trigger cannot move a suite that lacks them.
					columnMapper.assertRequiredCategoriesAreSet(testSuite, IColumnMappingService.ArtifactType.TESTSUITE, processArea.getProjectArea());

					IVersionedTestSuite result = testSuiteService.save(versionable);
					saveParams.setItem(result);
					// 'edit' is recorded only after the save inside run.
					actions.add("edit"); //$NON-NLS-1$
					return null;
				}

				@Override
				public String[] getActions() throws TeamRepositoryException {
					return actions.toArray(new String[actions.size()]);
				}

			});
		} catch(TeamOperationCanceledException e){
			// rethrow only when the cancellation carries a report
			IOperationReport cancelReport = e.getReport();
			if (cancelReport != null) {
				throw e;
			}
			return null;
		} 
		return (IItem)saveParams.getItem();		
	}

	/**
	 * Drops steps whose test case versionable is archived. Indices are gathered first and removed
	 * afterwards. Each removal shifts later steps left by one, and the offset corrects for that:
	 * archived steps at 1 and 3 are removed as remove(1) and then remove(2).
	 */
	private void removeArchivedSteps(IVersionedTestSuite versionable) throws TeamRepositoryException {
		IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
		List<Integer> archivedSteps = new ArrayList<Integer>();
		int stepIndex = 0;
		for (ITestSuiteStep step : versionable.getSteps()){
			IVersionedTestCase vTestCase = (IVersionedTestCase)rSvc.fetchItem(step.getVTestCase(), null);
			if (vTestCase.isArchived()){
				archivedSteps.add(stepIndex);
			}
			stepIndex++;
		}
		int offset = 0;
		for (Integer index : archivedSteps){
			// index minus offset is an int, so the positional remove is called, not the remove by
			// object.
			versionable.getSteps().remove(index-offset);
			offset++;
		}
	}
	
	
	/**
	 * Returns the DTO of a created, edited or snapshotted suite. With createSnapshot, the current
	 * suite found by itemId is snapshotted without any edit, and the DTO describes that current
	 * suite rather than the snapshot. Work items and attachments are always resolved in the
	 * result.
	 */
	@Override
	public TestSuiteDTO postTestSuiteDTO(ParamsPostTestSuite params) throws TeamRepositoryException {
		IVersionedTestSuite vTestSuite = null;
		if(params.createSnapshot){
			// need to fetch the test suite
			ITestSuiteQueryService suiteQuerySvc = (ITestSuiteQueryService)getService(ITestSuiteQueryService.class);
			// This path needs itemId, and archived suites are not found by it.
			ITestSuiteHandle suiteH = (ITestSuiteHandle)ITestSuite.ITEM_TYPE.createItemHandle(UUID.valueOf(params.itemId), null);
			vTestSuite = suiteQuerySvc.findVersionedTestSuiteCurrentState(suiteH, false);
			createSnapshot(params, vTestSuite, null);
		}else{
			vTestSuite = postTestSuite(params);
		}
		
		params.resolveWorkItems = true;
		params.resolveAttachments = true;
		TestSuiteDTO dto = testSuiteToDTO(vTestSuite, params);
		// For drafts the repository item was not saved, so the DTO takes the draft id and the
		// state ids of the suite as it currently exists, fetched by params.itemId.
		if (params.isDraft) {
			IRepositoryItemService rSvc = getItemService();
			dto.setDraftItemId(params.draftItemId);
			IItemHandle itemHandle = getItemHandle(ITestSuite.ITEM_TYPE, params.itemId);
			ITestSuite testSuite = (ITestSuite) rSvc.fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
			dto.setCurrentStateId(testSuite.getStateId());
			dto.setStateId(testSuite.getStateId().getUuidValue());
			// The versionable state id is replaced only when the request named the versionable.
			if (RestUtils.isParameterSet(params.versionableItemId)) {
				IItemHandle vItemHandle = getItemHandle(IVersionedTestSuite.ITEM_TYPE, params.versionableItemId);
				IItemHandle vStateHandle = rSvc.fetchStateHandle(vItemHandle);
				dto.setVersionableStateId(vStateHandle.getStateId().getUuidValue());
			}
			
		}
		
		return dto;
	}
	
	/**
	 * Saves the request as an edit, then snapshots the saved version and returns that snapshot's
	 * info.
	 */
	public SnapshotInfo postTestSuiteSnapshot(ParamsPostTestSuite params) throws TeamRepositoryException{
		params.createSnapshot = false;
		IVersionedTestSuite vTestSuite = postTestSuite(params);
		IVersionedTestSuite snapshot = createSnapshot(params, vTestSuite, null);
		return createSnapshotInfo(snapshot);
	}
	
	/**
	 * Asserts the snapshot 'create' permission in the request's process context before asking the
	 * query service for a snapshot with the request's name and description. origin is passed
	 * through, and both callers here pass null.
	 */
	private IVersionedTestSuite createSnapshot(ParamsPostTestSuite params,
			IVersionedTestSuite versionable, IVersionableItem origin) throws TeamRepositoryException {
		final IPermissionService permSvc = (IPermissionService)getService(IPermissionService.class);
		String processContext = ProcessUtil.getProcessContext(params).getUuidValue();
		permSvc.assertPermissionProcessArea(processContext, 
				"com.ibm.rqm.planning.testsuite.snapshot", "create"); //$NON-NLS-1$ //$NON-NLS-2$

		final ITestSuiteQueryService suiteQuerySvc = (ITestSuiteQueryService)getService(ITestSuiteQueryService.class);
		return suiteQuerySvc.createSnapshot(versionable, params.snapshotName, params.snapshotDescription, origin, null);
	}

	/**
	 * Converts each suite in input order. A null suite yields a null entry, because testSuiteToDTO
	 * returns null for it.
	 */
	@Override
	public TestSuiteDTO[] toDTO(IVersionedTestSuite[] vSuites, ParamsTestSuiteToDTO params) throws TeamRepositoryException{
		List<TestSuiteDTO> dtos = new ArrayList<TestSuiteDTO>();
		for(IVersionedTestSuite vSuite : vSuites){
			dtos.add(testSuiteToDTO(vSuite, params));
		}
		return dtos.toArray(new TestSuiteDTO[dtos.size()]);
	}
	
	/**
	 * Reports the script type of each step of the first matching suite only. Steps on archived
	 * test cases are left out. A step without a script, or with an archived one, is listed with
	 * its internal id and no script type.
	 */
	@Override
	public SuiteStepScriptTypeDTO[] getTestSuiteStepScriptTypeDTOs(ParamsGetTestSuite param) throws TeamRepositoryException{
		List<SuiteStepScriptTypeDTO> dtos = new ArrayList<SuiteStepScriptTypeDTO>();
		IVersionedTestSuite[] vSuites =  getTestSuites(param);
		if(vSuites != null && vSuites.length > 0){
			IVersionedTestSuite vSuite = vSuites[0];
			
			List<ITestSuiteStep> steps = vSuite.getSteps();

			IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
			for (ITestSuiteStep vStep : steps){
				IVersionedTestCaseHandle vTestCaseH = vStep.getVTestCase();
				IVersionedTestCase vTestCase = (IVersionedTestCase) rSvc.fetchItem(vTestCaseH, null);
				if (vTestCase.isArchived()){
					continue;
				}
				SuiteStepScriptTypeDTO dto = RestFactory.eINSTANCE.createSuiteStepScriptTypeDTO();
				dto.setInternalId(vStep.getInternalId());
				IVersionedExecutionScriptHandle vScriptH = vStep.getVScript();
				if(vScriptH != null){
					IVersionedExecutionScript vScript =  (IVersionedExecutionScript)rSvc.fetchItem(vScriptH, null);
					if (!vScript.isArchived()){
						IExecutionScript script = (IExecutionScript) rSvc.fetchItem(vScript.getExecutionScript(), null);
						String scripttype = script.getScriptType();
						dto.setScriptType(scripttype);
					}					
				}				
				
				dtos.add(dto);
			}
		}
		return dtos.toArray(new SuiteStepScriptTypeDTO[dtos.size()]);
	}
	
	/**
	 * Converts a versioned test suite to its DTO, using the process context given in the parameters.
	 */
	private TestSuiteDTO testSuiteToDTO(IVersionedTestSuite vSuite, ParamsTestSuiteToDTO params) throws TeamRepositoryException {
		
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		ProcessAreaRepository processAreaRepository = ProcessAreaRepository.make(rSvc);

		
		// A null suite maps to null, and a null params object means default options.
		if(vSuite == null){
			return null;
		}
		
		if(params == null){
			params = new ParamsTestSuiteToDTO();
		}
		
		TestSuiteDTO dto = RestFactory.eINSTANCE.createTestSuiteDTO();
		
		// The inner suite is read by revision, so a snapshot shows its recorded state.
		ITestSuite suite = getTestSuiteByRevision(vSuite, IRepositoryItemService.COMPLETE);
		
		dto.setVersionableItemId(vSuite.getItemId().getUuidValue());
		// A print command needs only the versionable id.
		if(params.isPrintCmd){
			return dto;
		}
		
		UUID versionableStateId = vSuite.getStateId();
		if(versionableStateId != null){
			dto.setVersionableStateId(versionableStateId.getUuidValue());
		}
		dto.setId(suite.getId());
		dto.setItemId(suite.getItemId().getUuidValue());
		dto.setVersionableItemId(vSuite.getItemId().getUuidValue());
		dto.setName(suite.getName());
		if(vSuite.modified() != null){
			dto.setModified(Long.toString(vSuite.modified().getTime()));
		}
		dto.setArchived(vSuite.isArchived());
		dto.setPurged(vSuite.isPurged());
		
		IContributorHandle _modifiedBy = vSuite.getModifiedBy();
		if(_modifiedBy != null){
			IContributor modifiedBy = (IContributor) rSvc.fetchItem(_modifiedBy, null);
			dto.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO(modifiedBy));		
		}

		//If it's purged can return here as we removed the suite state
		if(vSuite.isPurged()){
			return dto;
		}

		if(suite.getOriginator() != null){
			IContributor createdBy = (IContributor) rSvc.fetchItem(suite.getOriginator(), null);
			dto.setCreatedBy(ContributorDTOManager.getInstance().getContributorDTO(createdBy));
		}
		// When team area data is returned, its first element is the id and its second the name.
		String[] teamAreaData = getTeamAreaData(vSuite.getProcessArea());
		if(teamAreaData != null){
			dto.setTeamArea(teamAreaData[0]);
			dto.setTeamAreaName(teamAreaData[1]);
		}
		dto.setDescription(suite.getDescription());
		dto.setExternalId(suite.getExternalId());
		dto.setLocked(suite.isLocked());
		IContributorHandle ownerH = suite.getOwner();
		if(ownerH != null){
			IContributor owner = (IContributor) rSvc.fetchItem(suite.getOwner(), null);
			dto.setOwner(ContributorDTOManager.getInstance().getContributorDTO(owner));
		}
		IContributor originator = (IContributor) rSvc.fetchItem(suite.getOriginator(), null);
		dto.setOriginator(ContributorDTOManager.getInstance().getContributorDTO(originator));
		
		IProjectAreaHandle projectAreaHandle = null;
		// The project area comes from projectArea, else from processArea read as a project area
		// id, else from the suite's own process area. It drives the priority lookup, the script
		// option and the category conversion.
		if (StringUtils.isSet(params.projectArea)) {
			// We assume the user provided the right project area for that process area he is logged in
			projectAreaHandle = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.projectArea), null);
		}else if (StringUtils.isSet(params.processArea)) {
			projectAreaHandle = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.processArea), null);
		} else {
			// fetch from backend
			projectAreaHandle = processAreaRepository.readProjectAreaProperty(suite.getProcessArea());
		}
		
		IArtifactPriorityConfigRestService pSvc = (IArtifactPriorityConfigRestService) getService(IArtifactPriorityConfigRestService.class);
		IArtifactPriorityConfigRestService.ParamsGetConfig param =  new IArtifactPriorityConfigRestService.ParamsGetConfig();
		param.projectArea = projectAreaHandle.getItemId().getUuidValue();
		// The stored priority id is resolved to a priority object through the project's priority
		// configuration.
		param.id = suite.getPriority();
		dto.setPriority(pSvc.getArtifactPriority(param));
		dto.setEstimate(suite.getEstimate());
		
		dto.setSequentialExecution(suite.isSequentialExecution());
		// Pass-variables and halt-on-failure are reported only for sequential suites.
		if (suite.isSequentialExecution()) {
			dto.setPassVariables(suite.isPassVariables());
			dto.setHaltOnFailure(suite.isHaltOnFailure());
		}
		if(vSuite.isSnapshot()){
			SnapshotInfo snapshotInfo = createSnapshotInfo(vSuite);
			dto.setSnapshotInfo(snapshotInfo);
		}
		

		// The script-execution flag and the suite script are reported only when the project
		// enables scripts in suites.
		boolean scriptInSuiteEnabled = PlanningRestUtil.isScriptInSuiteEnabled((IOptionRestService)getService(IOptionRestService.class), projectAreaHandle.getItemId());
		if(scriptInSuiteEnabled)
			dto.setScriptExecution(suite.isScriptExecution());
		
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
		if(testcellH != null){
			dto.setTestcellItemId(testcellH.getItemId());
			// Only the name property of the test cell is fetched.
			ResourceCollection testcellName = (ResourceCollection)rSvc.fetchItem(testcellH, new String[]{LmPackage.eINSTANCE.getResourceCollection_Name().getName()});
			dto.setTestcellName(testcellName.getName());
		}

		IRiskHandle risk = vSuite.getRisk();
		if (risk != null) {
			ItemDTO riskDTO = RestFactory.eINSTANCE.createItemDTO();
			riskDTO.setItemId(risk.getItemId().getUuidValue());
			// The risk is reported at the state the suite records, both as a handle and as a
			// summary.
			riskDTO.setStateId(vSuite.getRiskStateId().getUuidValue());
			dto.setRisk(riskDTO);
			String summary = ((IRiskService)getService(IRiskService.class)).getRiskSummary(risk.getItemId(), vSuite.getRiskStateId());
			dto.setRiskSummary(summary);
			dto.setRiskItemId(risk.getItemId().getUuidValue());
		}
		
		// Steps are filtered by the suite's archive flag: an archived suite lists only steps on
		// archived test cases, an active suite only steps on active ones. Steps whose test case is
		// missing are left out.
		if(params.resolveSteps){
			List<ITestSuiteStep> steps = vSuite.getSteps();
			for(ITestSuiteStep step : steps){
				SuiteStepDTO ssdto = stepToDTO(vSuite, step, params, vSuite.isArchived());
				if(ssdto != null){
					dto.getSteps().add(ssdto);
				}
			}
		}

		if (params.resolveCategory) {
			ICategoryHandle[] categoryHandles = (ICategoryHandle[]) suite.getCollections().toArray(new ICategoryHandle[suite.getCollections().size()]); 
			CategoryDTO[] categoryDTOs = categoriesToDTO(categoryHandles, 
					(ICategoryRestService) getService(ICategoryRestService.class),
					(ITestArtifactCommon) getService(ITestSuiteQueryService.class),
					suite, projectAreaHandle, true);

			dto.getCategories().addAll(Arrays.asList(categoryDTOs));
		}

		if (params.resolveSection) {
			dto.getSections().addAll(this.sectionsToDTOs(suite.getSections()));
		}
		
		if(params.resolveWorkItems){
			// Work items are the sources of related-suite links that target this suite.
			Collection<ILink> links = ((ITestSuiteQueryService) getService(ITestSuiteQueryService.class)).findLinks(vSuite, LinkEndpoints.RELATED_SUITE.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
			List<IReference> wiReferences = new ArrayList<IReference>();
			for(ILink link : links){
				wiReferences.add(link.getSourceRef());
			}
			TestArtifactWorkItemSummaryDTO [] workItemDTOs = toWorkItemSummaryDTOs(wiReferences.toArray(new IReference[wiReferences.size()]));
			dto.getWorkItems().addAll(Arrays.asList(workItemDTOs));
		}
		
		if(params.resolveAttachments){
			final UIItemDTO[] getAttachmentsDTO = resolveAttachments(suite, vSuite.getItemId(), params.includeArchivedAttachments);
			for(UIItemDTO attachment : getAttachmentsDTO){
				dto.getAttachments().add(attachment);
			}
		}
		
		if(params.resolveCustomAttributes){
			dto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(suite));
		}
		
		if(params.resolveESignatureRecords){
			dto.getESignatureRecords().addAll(this.getESignatureRecordsDTOs(suite.getESignatureRecords()));
		}
		
		if(params.resolveParentTestPlans){
			IVersionedTestPlan[] vTestPlans = ((ITestPlanService)getService(ITestPlanService.class)).findContainingTestPlansBySuite(vSuite, false, false);
			dto.getTestPlanSummary().addAll(Arrays.asList(toSummaryDTO(vTestPlans)));
		}

		if(params.resolveVariables){
			// Each plain variable is reported by name and value.
			Map<String, IVariableValue> varMap = suite.getVariableMap();
			Set<String> variables = varMap.keySet();
			
			for(String variableName : variables){
				IVariableValue value = varMap.get(variableName);
				VariableMapEntryDTO varDto = RestFactory.eINSTANCE.createVariableMapEntryDTO();
				varDto.setName(variableName);
				varDto.setValue(value.getValue());
				dto.getVariableMap().add(varDto);
			}
		}
		
		// Project execution variables are listed only for snapshots. Archived variables are left
		// out, and an archived value leaves the entry without a value.
		if(params.resolveProjectExecutionVariable && vSuite.isSnapshot()) {
			List<IArtifactExecutionVariable> aevs = suite.getExecutionVariables();
			for(IArtifactExecutionVariable aev : aevs) {
				IExecutionVariable var = (IExecutionVariable)rSvc.fetchItem(aev.getExecutionVariable(), null);
				if (!var.isArchived()) {
					VariableMapEntryDTO varDto = RestFactory.eINSTANCE.createVariableMapEntryDTO();
					varDto.setName(var.getName());
					if (aev.getExecutionVariableValue() != null) {
						IExecutionVariableValue value =  (IExecutionVariableValue)rSvc.fetchItem(aev.getExecutionVariableValue(), null);
						if (!value.isArchived()) varDto.setValue(value.getName());
					}
					dto.getExecutionVariables().add(varDto);
				}
			}
		}
		
		// Only the first suite script is summarized.
		if (scriptInSuiteEnabled && vSuite.getTestScripts() != null && vSuite.getTestScripts().size() > 0) {
			final IManualExecutionScriptRestService scriptSvc = (IManualExecutionScriptRestService)getService(IManualExecutionScriptRestService.class);
			IVersionedExecutionScript script = (IVersionedExecutionScript)rSvc.fetchItem(vSuite.getTestScripts().get(0), null);
			ExecutionScriptSummaryDTO [] dtos = scriptSvc.toSummaryDTO(new IVersionedExecutionScript[]{script});
			dto.setTestScript(dtos[0]);
		}
		
		if (params.resolveCopiedArtifactInfo) {
			addCopiedArtifactsToDTO(vSuite, dto, params.resolveCopiedToReferences);
		}
		
		// Fine Grain configuration
		dto.setFgc(((IQualityManagerConfigurationExecutionService)getService(IQualityManagerConfigurationExecutionService.class)).getFGCInfoDTO(vSuite));
		
		return dto;
	}
	
	

	/**
	 * Copy information is returned only when resolveCopiedArtifactInfo is set; otherwise the
	 * result is an empty array even when suites match.
	 */
	@Override
	public CopiesDTO[] getCopies(ParamsGetTestSuite param) throws TeamRepositoryException {
		IVersionedTestSuite[] testSuites = getTestSuites(param);
		List<CopiesDTO> copiesDTOs = new ArrayList<CopiesDTO>();
		
		if(param.resolveCopiedArtifactInfo){
			for(IVersionedTestSuite testSuite : testSuites){
				CopiesDTO dto = RestFactory.eINSTANCE.createCopiesDTO();
				dto.setItemId(testSuite.getItemId().getUuidValue());
				dto.setName(testSuite.getName());
				addCopiedArtifactsToDTO(testSuite, dto);
				copiesDTOs.add(dto);
			}
		}
		
		return copiesDTOs.toArray(new CopiesDTO[copiesDTOs.size()]);
	}
	
	/**
	 * Adapts the DTO to the callback that the shared copy resolver fills, and passes on whether
	 * copied-to references should be resolved.
	 */
	private void addCopiedArtifactsToDTO(IVersionableItem versionable, final TestSuiteDTO dto, final boolean resolveCopiedToReferences) throws TeamRepositoryException {
		addCopiedArtifactsToDTO(versionable, new SetCopyInfoOnDTO() {
			
			@Override
			public void addCopiedToArtifacts(
					List<CopiedArtifactLinkDTO> linkDTO) {
				dto.getCopiedToArtifacts().addAll(linkDTO);
				
			}
			
			@Override
			public void addCopiedRootArtifact(CopiedArtifactLinkDTO linkDTO) {
				dto.setCopiedRootArtifact(linkDTO);				
			}
			
			@Override
			public void addCopiedFromArtifact(CopiedArtifactLinkDTO linkDTO) {
				dto.setCopiedFromArtifact(linkDTO);				
			}
			
			@Override
			public boolean resolveCopiedToReferences() {
				return resolveCopiedToReferences;
				
			}
		});
	}

	/**
	 * Returns the step DTOs of a suite, dropping the steps that stepToDTO skips.
	 */
	@Override
	public SuiteStepDTO[] stepToDTO(IVersionedTestSuite vParentSuite, ParamsTestSuiteToDTO dtoParam) throws TeamRepositoryException {
		List<ITestSuiteStep> steps = vParentSuite.getSteps();
		
		List<SuiteStepDTO> stepDtos = new ArrayList<SuiteStepDTO>();

		for(ITestSuiteStep step : steps){
			SuiteStepDTO ssdto = stepToDTO(vParentSuite, step, dtoParam, vParentSuite.isArchived());
			if(ssdto != null){
				stepDtos.add(ssdto);
			}
		}
		return stepDtos.toArray(new SuiteStepDTO[stepDtos.size()]);
	}
	
	/**
	 * Builds one step DTO, or returns null to omit the step when its test case is gone or the test
	 * case's archive flag differs from includeArchivedStep. The test case and script are described
	 * minimally, with several fields unset. A script is attached only when it exists and passes
	 * the same archive rule, and a configuration name only when the configuration is not deleted.
	 * A missing owner is reported as the null contributor, with e-mail and user id removed.
	 */
	private SuiteStepDTO stepToDTO(IVersionedTestSuite vParentSuite, ITestSuiteStep step, ParamsTestSuiteToDTO dtoParam, boolean includeArchivedStep) throws TeamRepositoryException{
		SuiteStepDTO stepDto = RestFactory.eINSTANCE.createSuiteStepDTO();
		IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
		
		IVersionedTestCaseHandle vTestcaseH = step.getVTestCase();
		IVersionedTestCase tc = null;
		
		try {
			tc = (IVersionedTestCase) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(vTestcaseH, null);
		}catch(ItemNotFoundException e){
			// do nothing because we want to keep on processing the passed list
			// It means that the test case is deleted
		}
		
		if (tc == null){
			// DO NOT OUTPUT THIS TEST STEP (may be caused by purged or deleted test case)
			return null;
		}
		
		if(tc.isArchived() != includeArchivedStep){
			return null;
		}

		IVersionedExecutionScriptHandle vScriptH = step.getVScript();
		IItemHandle confH = step.getConfiguration();
		
		ITestCaseRestService.ParamsToTestCaseDTO tcDtoParam = new ITestCaseRestService.ParamsToTestCaseDTO();
		if(dtoParam != null){
			tcDtoParam.processArea = dtoParam.processArea;
		}
		tcDtoParam.resolveMinimalTestCase = true;
		tcDtoParam.resolveMinimalTestScript = true;
		tcDtoParam.resolveMinimalTestScript_fromSuite = true;
		// Test scripts of the test case are resolved according to the options, and always when no
		// options are given.
		tcDtoParam.resolveTestScripts = dtoParam != null ? dtoParam.resolveTestScripts : true;
		
		TestCaseDTO[] testcaseDtos = ((ITestCaseRestService)getService(ITestCaseRestService.class)).toTestCasesDTO(new IVersionedTestCase[]{tc}, tcDtoParam);
		TestCaseDTO tcDto = testcaseDtos[0];

		// Do not show extra information for the test case if minimal data is returned
		tcDto.unsetFgc();
		tcDto.unsetOwner();
		tcDto.unsetPurged();
		tcDto.unsetArchived();
		tcDto.unsetWeight();
		stepDto.setTestCase(tcDto);
		stepDto.setInternalId(step.getInternalId());
		
		if(vScriptH != null){
			IVersionedExecutionScript vScript = null;
			try {
				vScript =  (IVersionedExecutionScript)rSvc.fetchItem(vScriptH, null);
			}catch(ItemNotFoundException e){
				// do nothing because we want to keep on processing the passed list
				// It means that the test script is deleted
			}
			
			if (vScript != null && vScript.isArchived() == includeArchivedStep){
				final IManualExecutionScriptRestService scriptSvc = (IManualExecutionScriptRestService)getService(IManualExecutionScriptRestService.class);
				ExecutionScriptSummaryDTO[] scriptSummaryDtos = scriptSvc.toMinimalDTO(new IVersionedExecutionScript[]{ vScript });
				ExecutionScriptSummaryDTO scriptDto = scriptSummaryDtos[0];
				// Do not show extra information for the test script if minimal data is returned
				scriptDto.unsetFgc();
				scriptDto.unsetModified();
				// Archived and purged flags stay on the script only when archived steps are being
				// listed.
				if (!includeArchivedStep) {
					scriptDto.unsetArchived();
					scriptDto.unsetPurged();	
				}
				scriptDto.unsetLocked();
				scriptDto.unsetScriptStepCount();
				scriptDto.unsetStateId();
				stepDto.setTestScript(scriptSummaryDtos[0]);
			}
		}

		if(confH != null){
			// The configuration id is always set, even for a deleted configuration.
			stepDto.setConfigId(confH.getItemId().getUuidValue());
			AssetConfiguration configuration = (AssetConfiguration) getItemService().fetchItem(confH, null);
			boolean isDeleted = configuration.isDeleted();
			if (!isDeleted) {
				String name = configuration.getName();
				stepDto.setConfigName(name);
			}
		}
		
		IContributorHandle stepOwnerHandle = step.getOwner();
		if(stepOwnerHandle == null){
			stepOwnerHandle = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null);
		}
		IContributor stepOwner = (IContributor)rSvc.fetchItem(stepOwnerHandle, null);
		ContributorDTO c = ContributorDTOManager.getInstance().getContributorDTO(stepOwner);
		c.unsetEmailAddress();
		c.unsetUserId();
		stepDto.setOwner(c);

		return stepDto;
	}

	/**
	 * Turns paged-search parameters into the suite filter predicate. processArea is required, a
	 * modifiedTo earlier than modifiedFrom is rejected, and empty elements are removed from the
	 * list filters. When no estimate or weight is given, -2 and -1 are passed; estimate or weight
	 * text that is not numeric makes the parse throw NumberFormatException.
	 */
	@Override
	public IPredicate buildQueryPredicate(IQuery searchQuery, ArrayList<Object> queryParamList, IPagedSearchRestService.PagedSearchParamWrapper params) throws TeamRepositoryException {
		if (!RestUtils.isParameterSet(params.processArea)) {
			throw new TeamRepositoryException(Messages.getClientString("Planning_MissingParameter", new Object[] { "processArea" })); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			ITestSuiteQueryService.ParamsPageSearchTestSuites pagedSearchParam = new ITestSuiteQueryService.ParamsPageSearchTestSuites();
			pagedSearchParam.modifiedFrom = params.modifiedFrom;
			pagedSearchParam.modifiedTo = params.modifiedTo;
			pagedSearchParam.modifiedBy = params.modifiedBy;
			if (pagedSearchParam.modifiedFrom != null && pagedSearchParam.modifiedTo != null) {
				if (pagedSearchParam.modifiedTo.compareTo(pagedSearchParam.modifiedFrom) < 0)
					throw new TeamRepositoryException(Messages.getClientString("Planning_TimeCompareError")); //$NON-NLS-1$
			}
			pagedSearchParam.projectArea = createProjectAreaHandle(params.processArea);
			pagedSearchParam.teamAreas = getTeamAreasProcessHandles(params.teamAreas, params.processArea);
			pagedSearchParam.name = RestUtils.isParameterSet(params.name) ? params.name : null;
			pagedSearchParam.locked = RestUtils.isParameterSet(params.locked) ? params.locked : null;
			pagedSearchParam.categories = RestUtils.removeEmptyElements(params.categories);
			pagedSearchParam.stateIds = RestUtils.removeEmptyElements(params.stateIds);
			pagedSearchParam.priority = RestUtils.removeEmptyElements(params.priority);
			pagedSearchParam.originators = parseContributorsUUID(params.originatorUUIDs);
			pagedSearchParam.owners = parseContributorsUUID(params.owner);
			pagedSearchParam.estimateComparator = RestUtils.isParameterSet(params.estimateComparator) ? params.estimateComparator : null;
			pagedSearchParam.estimateValue = RestUtils.isParameterSet(params.estimateValue) ? Long.parseLong(params.estimateValue.trim()) : -2L;
			// Full states are requested for the search results.
			pagedSearchParam.fetchFullStates = true;
			// The parentVTestPlan parameter is passed on as notParentTestplan.
			pagedSearchParam.notParentTestplan = params.parentVTestPlan;
			pagedSearchParam.includeArchived = params.includeArchived;
			pagedSearchParam.isArchived = params.isArchived;
			pagedSearchParam.isPurged = params.isPurged;
			pagedSearchParam.includeSnapshots = params.includeSnapshots;
			pagedSearchParam.id = params.id;
			pagedSearchParam.constrainParentVTestPlan = params.constrainParentVTestPlan;
			pagedSearchParam.parentVTestPlans = params.parentVTestPlans;
			pagedSearchParam.copiedRoot = params.copiedRoot;
			pagedSearchParam.copiedFrom = params.copiedFrom;
			String weightComparator = RestUtils.isParameterSet(params.weightComparator) ? params.weightComparator : null;
			int weightValue = RestUtils.isParameterSet(params.weightValue) ? Integer.parseInt(params.weightValue.trim()) : -1;
	
			return ((ITestSuiteQueryService) getService(ITestSuiteQueryService.class)).getTestSuiteFilterPredicate(searchQuery, queryParamList, pagedSearchParam, new ParamsCustomAttributes(params), weightValue, weightComparator, params.approval);
		}
	}
	
	/**
	 * Removes or creates one related-suite link from a work item JSON entry. A removal reads the
	 * URI from 'summary' and a creation from 'id'; both carry the section id and provider project
	 * key.
	 */
	private void saveWorkItem2(IVersionedTestSuite vTestSuite,	JSONObject wiJSON, String gcConfigValue, String processArea) throws TeamRepositoryException {		
		String sectionId = (String)wiJSON.get("section");
		String providerProjectKey = (String)wiJSON.get("providerProjectKey");

		Boolean isRemovedWorkitem = (Boolean)wiJSON.get("isRemoved");
		if(isRemovedWorkitem != null && isRemovedWorkitem){
			String wiUri = (String)wiJSON.get("summary");
			removeUriLink("com.ibm.rqm.execution.linktype.relatedsuite", vTestSuite, wiUri, sectionId, providerProjectKey, (IAuditEventService)getService(IAuditEventService.class), null, null, null); //$NON-NLS-1$
		} else {
			String wiUri = (String)wiJSON.get("id");
			createUriLink("com.ibm.rqm.execution.linktype.relatedsuite", vTestSuite, wiUri, sectionId, providerProjectKey, (IAuditEventService)getService(IAuditEventService.class), null, null, null); //$NON-NLS-1$
		}
	}


	/**
	 * Locks or unlocks a suite through the advised save with a 'lock' or 'unlock' action,
	 * optionally adds an e-signature, and returns a DTO with categories, custom attributes and
	 * sections. versionableItemId is required, and the e-signature password, comment and reason
	 * are passed to advisors as attributes.
	 */
	@Override
	public TestSuiteDTO postLockTestSuite(final ParamsLock params) throws TeamRepositoryException {
		
		if(! RestUtils.isParameterSet(params.versionableItemId)){
			throw new TeamRepositoryException(Messages.getClientString("Planning_MissingParameter", new Object[] { "versionableItemId" }));
		}
		
		// new data model, must trigger advisors.
		final List<String> actions = new ArrayList<String>();
		actions.add(params.lock ? "lock" : "unlock" ); //$NON-NLS-1$ //$NON-NLS-2$
		final SaveOperationParameters<IVersionableItem> saveParams = new SaveOperationParameters<IVersionableItem>();
		saveParams.addAttribute("esignPassword", params.esignPassword); //$NON-NLS-1$
		saveParams.addAttribute("esignComment", params.esignComment); //$NON-NLS-1$
		saveParams.addAttribute("esignReason", params.esignReason); //$NON-NLS-1$
		final ProcessAreaRepository processRepository = ProcessAreaRepository.make(getItemService());
		

		// The versionable is fetched before advising to find its process area and current state.
		// Inside run, the inner suite is fetched again and edited as a fresh working copy.
		final IVersionedTestSuite vSuite = (IVersionedTestSuite)getItemService().fetchItem(getItemHandle(IVersionedTestSuite.ITEM_TYPE, params.versionableItemId), IRepositoryItemService.COMPLETE);
		ITestSuite suite = (ITestSuite)getItemService().fetchItem(vSuite.getTestSuite(), IRepositoryItemService.COMPLETE);
		IProcessAreaHandle processAreaHnadle = vSuite.getProcessArea();
		IProcessArea processArea = processRepository.read(processAreaHnadle);
		IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class)).getServerProcess(processArea);
		saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTSUITE.name()); //$NON-NLS-1$
		saveParams.addAttribute("state", suite.getState()); //$NON-NLS-1$

		saveParams.setItem(vSuite);
		try{
			serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testsuite.save", saveParams, processArea) { //$NON-NLS-1$

				@Override
				public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
					
					IVersionedTestSuite vWorkingCopy = (IVersionedTestSuite) vSuite.getWorkingCopy();
					
					// get workingCopy
					ITestSuite suite = (ITestSuite)(getItemService()).fetchItem(vSuite.getTestSuite(), IRepositoryItemService.COMPLETE);
					ITestSuite workingCopy = (ITestSuite) suite.getWorkingCopy();
				
					// signature if any
					if (RestUtils.isParameterSet(params.esignPassword)) {
						// A signature record is added only when a password was sent.
						workingCopy.addESignatureRecord(createESignatureRecord(params.esignAction, params.esignComment, params.esignReason));
					}
					
					// sets test suite property
					workingCopy.setLocked(params.lock);
					vWorkingCopy.setTestSuite(workingCopy);
					
					
					
					// save
					IVersionedTestSuite current = ((ITestSuiteQueryService) getService(ITestSuiteQueryService.class)).save(vWorkingCopy);					
					
					// Reason and comment each create their own signature audit event, and only
					// when set.
					if (RestUtils.isParameterSet(params.esignPassword)) {
						if (RestUtils.isParameterSet(params.esignReason)) {
							((IAuditEventService) getService(IAuditEventService.class)).createSignatureEvent(current, params.esignReason);
						}
						if (RestUtils.isParameterSet(params.esignComment)) {
							((IAuditEventService) getService(IAuditEventService.class)).createSignatureEvent(current, params.esignComment);
						}
					} 
					
					// A plain comment becomes an ordinary audit event.
					if (RestUtils.isParameterSet(params.comment))
						((IAuditEventService) getService(IAuditEventService.class)).createEvent(current, params.comment);
					
					// set result and notify
					saveParams.setItem(current);
					// Lock changes make no owner or state comparison; only a plain change event is
					// posted.
					postNotifyChanged(current, null, null);
				
					return null;
				}
				
				@Override
				public String[] getActions() throws TeamRepositoryException {
					return actions.toArray(new String[actions.size()]);
				}
			});
		} catch (TeamOperationCanceledException e) {
			IOperationReport cancelReport = e.getReport();
			String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(cancelReport);
			throw new TeamRepositoryException(message, e);
		} 

		IVersionedTestSuite current = (IVersionedTestSuite) saveParams.getItem();
		ParamsTestSuiteToDTO dtoParams = new ParamsTestSuiteToDTO();
		dtoParams.resolveCategory = true;
		dtoParams.resolveCustomAttributes = true;
		dtoParams.resolveSection = true;
		return toDTO(new IVersionedTestSuite[] { current }, dtoParams)[0];
	}
	
	/**
	 * Saves the versionable produced by the shared risk helper for the suite save operation id,
	 * then posts a change event.
	 */
	@Override
	public IVersionedTestSuite postTestSuiteRisk(ParamsPostArtifactRisk params) throws TeamRepositoryException{
		IVersionedTestSuite riskItemWC = (IVersionedTestSuite)postRiskForRiskItem(params, IVersionedTestSuite.ITEM_TYPE, "com.ibm.rqm.planning.testsuite.save"); //$NON-NLS-1$

		IVersionedTestSuite vSuite = ((ITestSuiteQueryService) getService(ITestSuiteQueryService.class)).save(riskItemWC);
		
		postNotifyChanged(vSuite, null, null);
		
		return vSuite;
	}

	/**
	 * Converts search hits into slim DTOs: sections, steps and copied-to references are never
	 * resolved here. The handles must already be IVersionedTestSuite items, since toArray stores
	 * them into an array of that type.
	 */
	@Override
	public List<?> toSearchResultsDTO(List<IItemHandle> results, IPagedSearchRestService.PagedSearchParamWrapper params) throws TeamRepositoryException {
		ParamsTestSuiteToDTO dtoParams = new ParamsTestSuiteToDTO(); 
		dtoParams.resolveCategory = params.resolveCategories;
		dtoParams.resolveCustomAttributes = params.resolveCustomAttributes;
		dtoParams.resolveSection = false;
		dtoParams.resolveSteps = false;
		dtoParams.resolveCopiedToReferences = false;
		dtoParams.gcConfigValue = params.gcConfigValue;
		dtoParams.processArea = params.processArea;
		dtoParams.resolveParentTestPlans = params.resolveParentTestPlans;
		dtoParams.isPrintCmd = params.isPrintCmd;
		TestSuiteDTO[] testSuiteDTOs = toDTO(results.toArray(new IVersionedTestSuite[results.size()]), dtoParams);
		return Arrays.asList(testSuiteDTOs);
	}
	/**
	 * The suite query service also serves paged and count searches.
	 */
	@Override
	public IPagedSearchService getPagedSearchService() {
		return (IPagedSearchService) getService(ITestSuiteQueryService.class);
	}
	
	@Override
	public ICountSearchService getCountSearchService() {
		return (ICountSearchService) getService(ITestSuiteQueryService.class);
	}
	
	/**
	 * Returns the suites listed on the plan's current versionable, in the plan's order, leaving
	 * out archived ones unless includeArchived is set.
	 */
	private IVersionedTestSuite[] getAllTestSuitesByTestPlan(String versionableItemId, boolean includeArchived) throws TeamRepositoryException
	{
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IVersionedTestPlanHandle vPlanHandle = (IVersionedTestPlanHandle) IVersionedTestPlan.ITEM_TYPE.createItemHandle(UUID.valueOf(versionableItemId), null);
		IVersionedTestPlan vPlan = (IVersionedTestPlan) rSvc.fetchItem(vPlanHandle, IRepositoryItemService.COMPLETE);
		IVersionedTestSuiteHandle[] vSuiteHandles = (IVersionedTestSuiteHandle[]) vPlan.getTestSuites().toArray(new IVersionedTestSuiteHandle[vPlan.getTestSuites().size()]);

		List<IVersionedTestSuite> fetchedSuites = new ArrayList<IVersionedTestSuite>();

		for (IVersionedTestSuiteHandle handle : vSuiteHandles) 
		{
			IVersionedTestSuite vTestSuite = (IVersionedTestSuite) rSvc.fetchItem(handle, null);
			if (includeArchived || !vTestSuite.isArchived()) {
				fetchedSuites.add( vTestSuite);
			}
		}
		
		return fetchedSuites.toArray(new IVersionedTestSuite[fetchedSuites.size()]);		
	}

	
	/**
	 * Lists every version of the suite's inner item as snapshot info, including archived ones only
	 * on request.
	 */
	@Override
	public SnapshotInfo[] getSnapshots(ParamsGetSnapshots params) throws TeamRepositoryException {
		IVersionedTestSuiteHandle vSuiteHandle = (IVersionedTestSuiteHandle)IVersionedTestSuite.ITEM_TYPE.createItemHandle(UUID.valueOf(params.uuid), null);
		IVersionedTestSuite vSuite = (IVersionedTestSuite)getItemService().fetchItem(vSuiteHandle, null);
		IVersionableItem[] snapshots = ((ITestSuiteQueryService)getService(ITestSuiteQueryService.class)).findAllVersions(
				vSuite.getTestSuite(), params.includeArchived);
		return createSnapshotInfo(snapshots);
	}
	

	/**
	 * Uses the handle's cached full state when present. Otherwise a snapshot reads the inner suite
	 * at its recorded version state and a live suite reads the current item, each with the
	 * requested properties.
	 */
	@Override
	public ITestSuite getTestSuiteByRevision(IVersionedTestSuite vSuite, String[] properties) throws TeamRepositoryException {
		ITestSuite suite = (ITestSuite)vSuite.getTestSuite().getFullState();
		if(suite == null){
			if(vSuite.isSnapshot()){
				ITestSuiteHandle suiteH = (ITestSuiteHandle)ITestSuite.ITEM_TYPE.createItemHandle(vSuite.getTestSuite().getItemId(), vSuite.getVersionStateId());
				suite = (ITestSuite)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchState(suiteH, properties);
			}else{
				suite = (ITestSuite)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(vSuite.getTestSuite(), properties);
			}
		}	
		return suite;
	}
	
	/**
	 * Finds non-archived suites in the project area that use a test case, given by versionable
	 * uuid or by numeric id. When both are given, the id lookup wins because it overwrites the
	 * handle. processArea is read as a project area id, and copy information is switched off for
	 * the later DTO conversion.
	 */
	@Override
	public IVersionedTestSuite[] getRelatedTestSuitesForCase(ParamsGetTestSuitesForCase params) throws TeamRepositoryException {

		IVersionedTestCaseHandle handle = null;
		params.resolveCopiedArtifactInfo = false;
		
		if (RestUtils.isParameterSet(params.uuid)) {
			handle = (IVersionedTestCaseHandle) getItemHandle(IVersionedTestCase.ITEM_TYPE, params.uuid);	
		}

		IProjectAreaHandle projectArea = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.processArea), null);

		if (RestUtils.isParameterSet(params.id) && RestUtils.isParameterSet(params.processArea)) {
			// A non-numeric id throws NumberFormatException.
			int id = Integer.parseInt(params.id);
			handle = ((ITestCaseService)getService(ITestCaseService.class)).findTestCaseWithIdAsVersionable(projectArea, id, false);
		}		
		
		// When no test case is found, an info line is logged and an empty array is returned.
		if(handle == null){
			log.info("getRelatedTestSuitesForCase, testcase handle is null"); //$NON-NLS-1$
			return new IVersionedTestSuite[] { };
		}
		
		return  ((ITestSuiteQueryService)getService(ITestSuiteQueryService.class)).findAllTestSuiteByTestcase(handle, false, projectArea);
	}

	@Override
	public TestSuiteDTO[] getRelatedTestSuitesForCaseDTO(ParamsGetTestSuitesForCase params) throws TeamRepositoryException {
		return toDTO(getRelatedTestSuitesForCase(params), params);		
	}
	
	/**
	 * Finds non-archived suites in the project area whose steps use a given script; without a uuid
	 * the result is empty.
	 */
	@Override
	public IVersionedTestSuite[] getRelatedTestSuitesForStepScript(ParamsGetTestSuitesForStepScript params) throws TeamRepositoryException {

		IVersionedExecutionScriptHandle handle = null;

		if (RestUtils.isParameterSet(params.uuid)) {
			handle = (IVersionedExecutionScriptHandle) getItemHandle(IVersionedExecutionScript.ITEM_TYPE, params.uuid);	
		}

		IProjectAreaHandle projectArea = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.processArea), null);

		if(handle == null){
			log.info("getRelatedTestSuitesForStepScript, testScript handle is null"); //$NON-NLS-1$
			return new IVersionedTestSuite[] { };
		}
		
		return  ((ITestSuiteQueryService)getService(ITestSuiteQueryService.class)).findAllTestSuiteByStepScript(handle, false, projectArea);
	}

	@Override
	public TestSuiteDTO[] getRelatedTestSuitesForStepScriptDTO(ParamsGetTestSuitesForStepScript params) throws TeamRepositoryException {
		return toDTO(getRelatedTestSuitesForStepScript(params), params);		
	}

	/**
	 * Uses the generic handle paging unless the request carries the placeholder query token
	 * together with a parent plan uuid. In that case the plan's suite handles are processed
	 * directly.
	 */
	@Override
	public final AllPagedItemResultsDTO getAllParentArtifactItemHandles(IPagedSearchRestService.AllItemHandlesParamWrapper pageParam) throws TeamRepositoryException{
		
		if (!pageParam.queryToken.equals(_dummyQueryToken)||pageParam.constraintParentArtifactUUID == null){
			return getAllItemHandles(pageParam);		
		}
		else{

			IVersionedTestPlanHandle vPlanHandle = (IVersionedTestPlanHandle) IVersionedTestPlan.ITEM_TYPE.createItemHandle(pageParam.constraintParentArtifactUUID, null);
			IVersionedTestPlan vPlan = (IVersionedTestPlan) getItemService().fetchItem(vPlanHandle, null);
			IVersionedTestSuiteHandle[] vSuiteHandles = (IVersionedTestSuiteHandle[]) vPlan.getTestSuites().toArray(new IVersionedTestSuiteHandle[vPlan.getTestSuites().size()]);

			return processAllItemHandles(vSuiteHandles, pageParam.kindOfHandles);
		}

	}

	/**
	 * Approval works on the inner suite: a snapshot's recorded state or the current suite, fetched
	 * with all properties.
	 */
	@Override
	public IApprovalItem getApprovalItem(IItem item) throws TeamRepositoryException {
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IVersionedTestSuite vSuite = (IVersionedTestSuite) item;
		ITestSuite testSuite;
		if (vSuite.isSnapshot()) {
			ITestSuiteHandle testSuiteHandle = (ITestSuiteHandle) ITestSuite.ITEM_TYPE.createItemHandle(vSuite.getTestSuite().getItemId(), vSuite.getVersionStateId());
			testSuite = (ITestSuite) rSvc.fetchState(testSuiteHandle, IRepositoryItemService.COMPLETE);
		} else {
			testSuite = (ITestSuite) rSvc.fetchItem(vSuite.getTestSuite(), IRepositoryItemService.COMPLETE);
		}
		return testSuite;
	}

	/**
	 * A state id selects an exact versionable state; without one, the current item is returned.
	 */
	@Override
	public IItem getItem(UUID itemId, UUID stateId) throws TeamRepositoryException {
		IVersionedTestSuiteHandle vCaseH = (IVersionedTestSuiteHandle) IVersionedTestSuite.ITEM_TYPE.createItemHandle(itemId, stateId);
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		return (IVersionedTestSuite) (stateId==null? rSvc.fetchItem(vCaseH, null): rSvc.fetchState(vCaseH, null));
	}

	@Override
	public String getLinkTypeId() {
		return "com.ibm.rqm.process.linktype.testSuiteApproval"; //$NON-NLS-1$
	}

	@Override
	public boolean isArchived(IItemHandle itemH) throws TeamRepositoryException {
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IVersionedTestSuite vSuite = (IVersionedTestSuite) rSvc.fetchItem(itemH, null);
		return vSuite.isArchived();
	}

	@Override
	public boolean isVersionable() throws TeamRepositoryException {
		return true;
	}

	/**
	 * A state id that the suite workflow does not know is an error rather than a null result.
	 */
	@Override
	public StateInfo getWorkflowStateInfo(IProjectAreaHandle projectAreaHandle, IApprovalItem approvalItem) throws TeamRepositoryException {
		IWorkflowService service = (IWorkflowService) getService(IWorkflowService.class);
		String stateId = ((ITestSuite) approvalItem).getState();
		StateInfo stateInfo = service.getStateInfo(projectAreaHandle, IWorkflowService.WorkflowType.TESTSUITE.name(), stateId);
		if (stateInfo == null) {
			String message = com.ibm.rqm.planning.service.internal.Messages
					.getClientString("Planning_WorkflowService_3", new Object[] { stateId }); //$NON-NLS-1$
			throw new TeamRepositoryException(message);
		}
		return stateInfo;
	}

	/**
	 * Saves an unchanged working copy of a suite that is not itself a working copy, then posts a
	 * change event. The asserts run only when assertions are enabled.
	 */
	@Override
	public IItem dummySave(IItem item, String gcConfigValue) throws TeamRepositoryException {
		assert (!item.isWorkingCopy());
		assert (item instanceof IVersionedTestSuite);
		IVersionedTestSuite savedSuite = ((ITestSuiteQueryService) getService(ITestSuiteQueryService.class)).save(
				(IVersionedTestSuite) item.getWorkingCopy());
		postNotifyChanged(savedSuite, null, null);
		return savedSuite;
	}

	/**
	 * Adds an e-signature record to the approval item's inner suite, then saves it through a
	 * working copy of the versionable.
	 */
	@Override
	public IItem dummySaveWithSignatureRecord(IItem item, String esignAction, String esignComment, String esignInfo, long signed, String gcConfigValue) throws TeamRepositoryException {
		assert (!item.isWorkingCopy());
		assert (item instanceof IVersionedTestSuite);

		ITestSuite testSuite = (ITestSuite) getApprovalItem(item);
		testSuite = (ITestSuite) testSuite.getWorkingCopy();
		testSuite.addESignatureRecord(createESignatureRecord(esignAction, esignComment, esignInfo, signed));
		
		IVersionedTestSuite vSuite = (IVersionedTestSuite) item.getWorkingCopy();
		vSuite.setTestSuite(testSuite);
		
		IVersionedTestSuite savedSuite = ((ITestSuiteQueryService) getService(ITestSuiteQueryService.class)).save(vSuite);
		postNotifyChanged(savedSuite, null, null);
		return savedSuite;
	}

	@Override
	public String getWorkflowType() {
		return IWorkflowService.WorkflowType.TESTSUITE.name();
	}
	
	/**
	 * Accepts either a versionable handle or an inner suite handle and returns the inner suite's
	 * full state, resolving one extra level for versionables.
	 */
	private ITestSuite resolveItemByHandle(IItemHandle handle) throws TeamRepositoryException {
		IItemHandle item = getFullState(handle);
		if (item instanceof IVersionedTestSuite) item = ((IVersionedTestSuite) item).getTestSuite();
		item = getFullState(item);
		return (ITestSuite) item;
	}
	
	protected String getItemName(IItemHandle handle) throws TeamRepositoryException {

		return resolveItemByHandle(handle).getName();
	}
	
	protected int getId(IItemHandle handle) throws TeamRepositoryException {

		return resolveItemByHandle(handle).getId();
	}
	
	/**
	 * Lists the ids of the project execution variables attached to each matching suite, fetching
	 * only that property of each inner suite.
	 */
	@Override
	public ItemDTO[] getProjectExecutionVariables(ParamsGetTestSuite param) throws TeamRepositoryException{
		ArrayList<ItemDTO> dtos = new ArrayList<ItemDTO>();
		IVersionedTestSuite[] testSuite = getTestSuites(param);
	
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		for (IVersionedTestSuite versionable : testSuite) {
			ITestSuiteHandle tsh = versionable.getTestSuite();
			ITestSuite ts = (ITestSuite) rSvc.fetchItem(tsh, new String[] {ITestSuite.ARTIFACT_EXECUTION_VARIABLE_PROPERTY});	
			List<IArtifactExecutionVariable> aevs = ts.getExecutionVariables();
			for(IArtifactExecutionVariable aev : aevs) {
				ItemDTO dto = RestFactory.eINSTANCE.createItemDTO();
				dto.setItemId(aev.getExecutionVariable().getItemId().getUuidValue());
				dtos.add(dto);
			}
		}		
		return dtos.toArray(new ItemDTO[dtos.size()]);
		
	}

	/**
	 * Archive follow-up is not offered for suites, so every call fails.
	 */
	@Override
	public void archiveFollowUp(IItemHandle itemHandle) throws TeamRepositoryException {
		throw new TeamRepositoryException("archiveFollowUp Not Supported"); //$NON-NLS-1$
	}
	/*
	 * Notify with existing entity and new vTestSuite
	 */
	private void postNotifyChanged(IVersionedTestSuite vTestSuite, ITestSuite suite, IProjectAreaHandle projectArea, IContributorHandle originalOwner, String originalState, 
			NotificationFactory.TestSuiteNotificationParams notifyParams, java.util.List<EventTrigger> triggers) {
		
		// Adds OWNER_CHANGED with the previous owner when ownerChanged reports a change, and
		// STATE_CHANGED with both state names when the state differs ignoring case, so 'Draft' to
		// 'draft' posts no state change. suite and originalState must not be null.
		if (notifyParams == null){
			notifyParams = new NotificationFactory.TestSuiteNotificationParams();
		}
		
		if (triggers == null){
			triggers = new ArrayList<EventTrigger>();
		}
		
		if(ownerChanged(originalOwner, suite.getOwner())){
			triggers.add(EventTrigger.OWNER_CHANGED);
			notifyParams.previousOwner = originalOwner;
		}
		if (!originalState.equalsIgnoreCase(suite.getState())) {
			triggers.add(EventTrigger.STATE_CHANGED);
			notifyParams.currentState = getStateName(projectArea, IWorkflowService.WorkflowType.TESTSUITE, suite.getState());
			notifyParams.previousState = getStateName(projectArea, IWorkflowService.WorkflowType.TESTSUITE, originalState);
		}

		postNotifyChanged(vTestSuite, notifyParams, triggers);
	}
	
	/**
	 * Fills the event with the suite, the request's configuration, the triggers and the client
	 * locales, then posts it. Any Throwable is caught and only its message is logged, so a failed
	 * notification never fails the save that called it.
	 */
	private void postNotifyChanged(IVersionedTestSuite vTestSuite, NotificationFactory.TestSuiteNotificationParams notifyParams, java.util.List<EventTrigger> triggers){
		NotificationFactory.TestSuiteNotificationParams superParams = notifyParams;
		try {
			if(superParams == null){
				superParams = new NotificationFactory.TestSuiteNotificationParams();
			}
			superParams.vTestsuite = vTestSuite;
			superParams.configuration = getTeamServiceContext().getConfiguration();
			superParams.triggers = triggers;
			superParams.preferredLocales = getClientLocales();
			NotificationFactory.makeTestSuiteChangeEvent(this, superParams);
		} catch (Throwable e) {
			log.error("Unable to create notification event " + e.getMessage()); //$NON-NLS-1$
		}		
	}


}
