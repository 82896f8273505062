/*
 * Serves REST requests for test suite results (execution result groups). It looks them up by
 * several criteria, creates and edits them, pauses, resumes and cancels their runs, archives and
 * locks them, and turns them into full or summary DTOs and search predicates. Most writes flow
 * from postExecutionResultGroup into doPostExecutionResultGroup and then modifyERG, wrapped in a
 * process-advised operation so that permissions and preconditions run, and they end in a single
 * save through the group service. Pause, resume, cancel and status walk the group's suite elements
 * and act on each element's execution request. Reads go through getExecutionResultGroup, and the
 * DTO builders fetch linked plans, suites, records, builds and defects according to the flags in
 * ToDTOParams.
 */
package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.rest.doc.transaction.TransactionItem;
import com.ibm.rqm.common.service.save.ITransactionStatus;
import com.ibm.rqm.common.service.save.TransactionStatus;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultGroupHandle;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecordHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.service.IExecutionResultGroupService;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.ITestSuiteExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultGroupRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultGroupDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultGroupSummaryDTO;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.planning.service.internal.utils.ApprovalTrackingsInfo;
import com.ibm.rqm.process.common.service.rest.IApprovalRestService;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.factory.ProcessAreas;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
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
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import com.ibm.rqm.execution.common.model.ExecutionPackage;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.team.repository.common.IItem;
import com.ibm.rational.test.lm.common.model.ResourceCollectionHandle;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.buildintegration.common.service.IBuildDefinitionService;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.execution.common.IExecutionRecordHandle;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IExecutionRequestHandle;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionTaskResultHandle;
import com.ibm.rqm.execution.common.ITestExecutionSuiteElement;
import com.ibm.rqm.execution.common.ITestExecutionSuiteScriptElement;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.service.internal.utils.ApprovalESignatureRecordsInfo;
import com.ibm.rqm.planning.service.utils.ArtifactExternalIdConstraint;
import com.ibm.rqm.planning.service.utils.ExecutionVariableUtil;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import com.ibm.rational.test.lm.common.IReservationRestService;
import com.ibm.rational.test.lm.common.rest.dto.ReservationSummaryDTO;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.execution.common.IExecutionTaskResult;
import com.ibm.rqm.execution.common.IToolAdapter;
import com.ibm.rqm.execution.common.IToolAdapterHandle;
import com.ibm.rqm.execution.common.service.rest.IAdapterRequestRestService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rational.test.lm.catalog.common.ISavedChannelRestService;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rational.test.lm.common.model.LmPackage;
import com.ibm.rational.test.lm.common.model.ResourceCollection;
import com.ibm.rational.test.lm.common.rest.dto.ChannelDTO;
import com.ibm.rqm.buildintegration.common.model.BuildintegrationPackage;
import com.ibm.rqm.common.service.ISnapshotMapService;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.execution.service.util.ExecutionResultUtil;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.planning.common.ICategorizedItem;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.ITestSuite;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ITestSuiteRestService;
import com.ibm.rqm.planning.common.web.rest.dto.CategoryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactWorkItemDTO;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.service.util.TestPhaseUtil;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.repository.common.IAuditableHandle;
import java.util.Collection;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rqm.buildintegration.common.IBuildDefinition;
import com.ibm.rqm.execution.common.IVariableName;
import com.ibm.rqm.execution.common.IVariableNameHandle;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultStateRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultStateDTO;
import com.ibm.rqm.execution.common.web.rest.dto.HistoricalArtifactDTO;
import com.ibm.rqm.execution.common.web.rest.dto.MinimalResultDTO;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.web.rest.dto.VariableMapEntryDTO;
import java.util.Set;
import com.ibm.rqm.execution.common.ISuiteLogsArchivedEventHandler;
import com.ibm.rqm.execution.common.web.rest.dto.AdapterRequestDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.TestExecutionSuiteElementSummaryDTO;
import com.ibm.rqm.execution.service.internal.TestSuiteLogsArchivedRegistry;
import com.ibm.rqm.planning.common.ITestPlanHandle;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.internal.registry.AdapterRequestStateTypeRegistry;
import com.ibm.rqm.planning.common.service.rest.ITestCaseRestService;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.planning.common.web.rest.dto.TestCaseDTO;
import com.ibm.rqm.common.service.ICountSearchService;
import com.ibm.rqm.common.service.IPagedSearchService;
import com.ibm.rqm.execution.common.IExecutionRecord;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultGroupQueryModel;
import com.ibm.rqm.execution.common.service.ITestcaseExecutionRecordService;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.query.ast.IPredicate;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.planning.common.service.rest.ParamsCustomAttributes;
import com.ibm.rqm.process.repo.TeamAreaRepository;
import com.ibm.team.repository.common.query.IQuery;
import java.util.Locale;
import com.ibm.rqm.common.service.IApprovalItem;
import com.ibm.rqm.common.service.rest.ICountSearchRestService;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultQueryModel;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultGroupExecutionStatusDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionStatusCountsDTO;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.service.IQueryService;

/**
 * Calls helpers that are not declared in this class, such as getService, getItemService,
 * assertArtifactLock, setState, findWorkflowAction, autoLockIfNecessary and the log field. These
 * come from its supertypes, so their behaviour is not defined here.
 */
public class ExecutionResultGroupRestService extends ExecutionArtifactRestCommon implements
		IExecutionResultGroupRestService
{

	/**
	 * Names the two ids that processStaleDataException reads from a stale-data message. getResult
	 * puts the constant's name into its regex, so renaming itemId or stateId changes what text the
	 * pattern matches.
	 */
	private enum ItemIdType
	{
		itemId, stateId
	}

	/**
	 * Public JSON key for a suite element's adapter. The element parsers below read the same key
	 * as a literal, so both have to change together.
	 */
	public static final String PROP_ELEMENT_ADAPTERID = "adapterId"; //$NON-NLS-1$

	/**
	 * Message key that getExecutionResultGroup logs and throws when a request gives no usable
	 * lookup criterion. It is formatted with the project area name and the caller's user id.
	 */
	private static final String EXEC_RESULTGROUP_FETCH_ALL_ERROR = "EXEC_RESULTGROUP_FETCH_ALL_ERROR";

	/**
	 * Public JSON key for a script reference. It holds either a script UUID or a numeric script
	 * id, and the parsers try it as a UUID first.
	 */
	public static final String PROP_ELEMENT_TESTSCRIPTID = "testScriptId";

	/**
	 * Values for the summary DTO's isCurrent field. executionResultGroupToSummaryDTO writes the
	 * same two literals.
	 */
	private static final String CURRENT = "Current";

	private static final String NOTCURRENT = "NotCurrent";

	/**
	 * Public JSON key naming an element's test case execution record by numeric id.
	 * testSuiteElementFromJSONObject reads it under the same literal.
	 */
	public static final String PROP_ELEMENT_WORKITEM_ID = "workItemid"; //$NON-NLS-1$

	/**
	 * Public JSON key for the execution record's external id. It is used only when the numeric id
	 * key is absent or empty.
	 */
	public static final String PROP_ELEMENT_WORKITEM_XTRNL_ID = "workItemExternalId"; //$NON-NLS-1$

	/**
	 * Public JSON key for a script's external id. It is read only when testScriptId is not given.
	 */
	public static final String PROP_ELEMENT_TESTSCRIPT_XTRNL_ID = "testScriptExternalId"; //$NON-NLS-1$

	/**
	 * Returns DTOs for the groups matched by params, and maps a null lookup result to an empty
	 * array. Because toDTO also skips null entries and archived groups, the array can be shorter
	 * than the lookup result. params doubles as the ToDTOParams that decides what each DTO
	 * contains.
	 */
	public ExecutionResultGroupDTO[] getExecutionResultGroupDTOs(ParamsGetExecResultGroup params) throws TeamRepositoryException
	{

		IExecutionResultGroup[] executionResultGroup = getExecutionResultGroup(params);
		if (executionResultGroup == null)
			return new ExecutionResultGroupDTO[0];
		return toDTO(executionResultGroup, params);	
	}
	
	/**
	 * Resolves groups from the first criterion that is set, checked in this order: itemId (with
	 * optional stateId), numeric id, external id, a start and end time window, name, a test case
	 * result id, an originator UUID, and finally a test case execution record item id. Single-item
	 * lookups return null when nothing matches. A stateId that differs from the found group's
	 * current state raises an error through processStaleDataException. With no criterion at all,
	 * the request is logged and rejected with IllegalArgumentException.
	 */
	@Override
	public IExecutionResultGroup[] getExecutionResultGroup(ParamsGetExecResultGroup params) throws TeamRepositoryException
	{
		// Derives the project area from the project or team area fields of params. Every finder
		// call below is scoped by it, so the same id can resolve differently in another project.
		IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		if (RestUtils.isParameterSet(params.itemId))
		{
			// With a stateId, the handle points at that historical state, which fetchState reads.
			// Without one, fetchItem reads the current item.
			IExecutionResultGroupHandle testSuiteHandle = (IExecutionResultGroupHandle) IExecutionResultGroup.ITEM_TYPE.createItemHandle(params.itemId, params.stateId);
			if (testSuiteHandle != null)
			{
				IExecutionResultGroup erg = null;
				if (RestUtils.isParameterSet(params.stateId))
					erg = (IExecutionResultGroup) rSvc.fetchState(testSuiteHandle, null);
				else
					erg = (IExecutionResultGroup) rSvc.fetchItem(testSuiteHandle, null);
				// An itemId lookup always returns a one-element array, and it does not apply the
				// archive filter the other finders take.
				return new IExecutionResultGroup[] { erg };
			}
		}
		else if (params.id != null)
		{
			IExecutionResultGroup suite = getExecutionResultGroupService().findExecutionResultGroupById(params.id,
					params.includeArchived, projectArea);

			if (suite == null)
				return null;

			// The group is returned when no stateId was given or when it equals the current state
			// id. Otherwise processStaleDataException always throws, so control never falls
			// through to the next branch.
			if (!RestUtils.isParameterSet(params.stateId) || (params.stateId.equals(CommonUtils.resolveStateId(suite, rSvc))))
				return new IExecutionResultGroup[] { suite };

			processStaleDataException(suite, null);
		}
		else if (RestUtils.isParameterSet(params.externalId))
		{
			IExecutionResultGroup suite = getExecutionResultGroupService().findExecutionResultGroupByExternalId(
					params.externalId, params.includeArchived, params.includeCloneForSnapshot, projectArea);

			if (suite == null)
				return null;

			// Uses the same state rule as the numeric id branch: a mismatching stateId always ends
			// in an exception that names who changed the group and when.
			if (!RestUtils.isParameterSet(params.stateId) || (params.stateId.equals(CommonUtils.resolveStateId(suite, rSvc))))
				return new IExecutionResultGroup[] { suite };

			processStaleDataException(suite, null);
		}
		else if (params.endTime != null && params.startTime != null)
		{
			// outOfTimePeriod selects the out-of-period finder instead of the in-period one. Both
			// take the same start and end times, archive flag and project area. Both times must be
			// set for this branch to run.
			if (params.outOfTimePeriod)
				return getExecutionResultGroupService().findAllExecutionResultGroupByOutOfTimePeriod(params.startTime,
						params.endTime, params.includeArchived, projectArea);
			else
				return getExecutionResultGroupService().findAllExecutionResultGroupByInTimePeriod(params.startTime,
						params.endTime, params.includeArchived, projectArea);
		}
		else if (RestUtils.isParameterSet(params.name))
		{
			return getExecutionResultGroupService().findAllExecutionResultGroupByName(params.name,
					params.includeArchived, projectArea);

		}
		else if (params.resultId != null)
		{
			// Looks up the test case result by numeric id without archived results. If none is
			// found, the method returns null instead of raising an error.
			IExecutionResult result = ((IExecutionResultService)getService(IExecutionResultService.class)).findExecutionResultWithId(params.resultId, false, projectArea);
			IExecutionResultGroupService ergSvc = ((IExecutionResultGroupService)getService(IExecutionResultGroupService.class));
			return result == null ? null : ergSvc.findExecutionResultGroupByTestcaseResult(projectArea, params.includeArchived, result);
		}
		else if (RestUtils.isParameterSet(params.originator))
		{
            // The code below relies on UUID.valueOf rejecting non-UUID text with
            // IllegalArgumentException, and that exception reaches the caller unchanged here.
            UUID uuid = UUID.valueOf(params.originator);
            IContributorHandle contributor = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(uuid, null);
			return getExecutionResultGroupService().findAllExecutionResultGroupByOwner(contributor, 
					params.includeArchived, projectArea);
		}
		else if (RestUtils.isParameterSet(params.ewiItemId))
		{
			// Builds a handle for the test case execution record without fetching it. The finder
			// receives the handle directly.
			ITestcaseExecutionRecordHandle ewi = 
				(ITestcaseExecutionRecordHandle) ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(params.ewiItemId, null);
					return getExecutionResultGroupService().findAllExecutionResultGroupByEwi(
							ewi, params.includeArchived, projectArea);
		}

		// Reached when no branch returned a value. This includes an itemId for which no handle
		// could be created. The project area is fetched only to put its name into the message.
		String projectAreaName = ((IProjectArea) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(projectArea, null)).getName();
		String userid = getAuthenticatedUserId();
		LogUtils.error("com.ibm.rqm.execution.service", EXEC_RESULTGROUP_FETCH_ALL_ERROR, new Object[] {
				    projectAreaName,
				    userid });
		throw new IllegalArgumentException(LogUtils.getMessage(
		    "com.ibm.rqm.execution.service",
		    EXEC_RESULTGROUP_FETCH_ALL_ERROR, new Object[] {
		    projectAreaName,
		    userid }));
	}
	
	/**
	 * Creates or updates a group and returns its full DTO. params also serves as the DTO options.
	 */
	public ExecutionResultGroupDTO postExecutionResultGroupDTO(ParamsPostExecResultGroup params) throws TeamRepositoryException
	{
		return executionResultGroupToDTO(postExecutionResultGroup(params), params);
	}

	/**
	 * Runs the same create or update as postExecutionResultGroupDTO but returns the lighter
	 * summary DTO, built with params as options.
	 */
	public ExecutionResultGroupSummaryDTO postExecutionResultGroupSummaryDTO(
			ParamsPostExecResultGroup params) throws TeamRepositoryException {
		return executionResultGroupToSummaryDTO(postExecutionResultGroup(params), params);
	}

	/**
	 * Entry point for transactional batch saves. isExecution is forced to false so that modifyERG
	 * asserts the required categories. The saved DTO is reported as an OK status keyed by its item
	 * id, and the DTO itself is passed as the EObject.
	 */
	@Override
	public ITransactionStatus save(TransactionItem item, ParamsPostExecResultGroup wrapper)
			throws TeamRepositoryException
	{
		wrapper.isExecution = false;

		ExecutionResultGroupDTO result = postExecutionResultGroupDTO(wrapper);
		return new TransactionStatus(Status.OK_STATUS, UUID.valueOf(result.getItemId()), (EObject) result);
	}

	
	/**
	 * Creates a group (newExecutionResult) or updates one under process control. It first collects
	 * the operation's actions ('create' or 'edit', plus a workflow action path) and a secondary
	 * 'edit' on the old team area. It then resolves the workflow state and action that advisors
	 * see, and runs doPostExecutionResultGroup. The admin contributor runs it directly; everyone
	 * else runs it inside an AdvisableOperation. Approval updates from approval JSON share the
	 * transaction with the save. The saved group is read back from saveParams, where the advised
	 * run stores it.
	 */
	@Override
	public IExecutionResultGroup postExecutionResultGroup(ParamsPostExecResultGroup params)
			throws TeamRepositoryException
	{
		// The advisable operation's getActions, getSecondaryActions and getSecondaryProcessAreas
		// read these lists. They must therefore be complete before adviseAndExecute is called.
		List<String> actions = new ArrayList<String>();
		List<String> secondaryActions = new ArrayList<String>();
		List<IProcessArea> secondaryAreas = new ArrayList<IProcessArea>();
		final SaveOperationParameters<IExecutionResultGroup> saveParams = new SaveOperationParameters<IExecutionResultGroup>();
		IExecutionResultGroupService executionResultGroupService = (IExecutionResultGroupService) getService(IExecutionResultGroupService.class);
		ITransactionService txSvc = (ITransactionService) getService(ITransactionService.class);
		// The requested context is the team area when one is given, otherwise the project area.
		// Its project area scopes the name check and the workflow lookups below.
		IProcessAreaHandle processAreaHandle = ProcessUtil.getProcessContextHandle(params);
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IProcessArea processArea = ProcessAreaRepository.make(this.getItemService()).read(processAreaHandle, 
				ProcessAreas.Properties.projectArea());        
        IProjectAreaHandle projectAreaHandle = processArea.getProjectArea();
		
		// The base action advisors check is 'create' for new groups and 'edit' for existing ones.
		actions.add(params.newExecutionResult ? "create" : "edit");
		IExecutionResultGroup executionResultGroup = null;
		ParamsGetExecResultGroup paramsGet = new ParamsGetExecResultGroup();
		if (params.newExecutionResult)
		{
			// A new group gets its creation date, the requested process area and the caller as
			// originator here. modifyERG fills the remaining creation-only fields.
			executionResultGroup = (IExecutionResultGroup) IExecutionResultGroup.ITEM_TYPE.createItem();
			TestArtifactCommon.setCreationDate(executionResultGroup);
			executionResultGroup.setProcessArea(processAreaHandle);
			executionResultGroup.setOriginator(getAuthenticatedContributor());
		}
		else
		{
			// Copies only the identifying fields, so the lookup below uses itemId, id or external
			// id and never the time, name or owner criteria.
			paramsGet.id = params.id;
			paramsGet.externalId = params.externalId;
			paramsGet.itemId = params.itemId;
			paramsGet.stateId = params.stateId;
			paramsGet.projectArea = params.projectArea;
			paramsGet.teamArea = params.teamArea;
			IExecutionResultGroup[] ergs = getExecutionResultGroup(paramsGet);
			if (ergs.length == 0)
			{
				throw new ItemNotFoundException(Messages.getClientString("Execution_ExecutionResultGroupRestService_1"));
			}
			executionResultGroup = ergs[0];
			
			// Repeats the state check so that an outdated client copy fails with
			// StaleDataException before anything is changed.
			if (params.stateId != null)
			{
				if (!(params.stateId.equals(CommonUtils.resolveStateId(executionResultGroup, rSvc))))
				{
					throw new StaleDataException();
				}
			}
			// incrementStateOnly saves an unchanged working copy directly through the group
			// service. It skips the name check, the process advice and every field update below.
			if (params.incrementStateOnly)
			{
				executionResultGroup = (IExecutionResultGroup) executionResultGroup.getWorkingCopy();
				return executionResultGroupService.save(executionResultGroup);
			}
		}
		// Checks uniqueness for the trimmed name within the whole project area before any change
		// is made. The item itself is passed so the check can recognise it among existing groups.
		if (RestUtils.isParameterSet(params.name))
		{
			String trimmed = com.ibm.rqm.integration.service.Util.trimToSmallString(params.name.trim());
			executionResultGroupService.nameUniquenessConstraint(projectAreaHandle, executionResultGroup, trimmed, false);
		}
		
		// Reads the group's current process area together with its project area. For a new group
		// this is the area that was just set.
		IProcessArea erProcessArea = ProcessAreaRepository.make(this.getItemService()).read(executionResultGroup.getProcessArea(), 
				ProcessAreas.Properties.projectArea());	
		// Adds a secondary 'edit' on the group's current area when the group is being moved. This
		// happens either when an explicit team area differs from the current one, or when the
		// context differs while the group stays in the requested project area (a move back to the
		// project area). modifyERG applies the same test when it performs the move.
		if (params.updateTeamArea && 
				((RestUtils.isParameterSet(params.teamArea) && !RestUtils.sameUUID(executionResultGroup.getProcessArea().getItemId(), processArea.getItemId().getUuidValue())) ||
						(!RestUtils.sameUUID(executionResultGroup.getProcessArea().getItemId(), processArea.getItemId().getUuidValue()) &&
								erProcessArea.getProjectArea().getItemId().getUuidValue().equals(params.projectArea))))
		{

			secondaryActions.add("edit");
			secondaryAreas.add(erProcessArea);
		}
		saveParams.setItem(executionResultGroup);
		// Advisors see the group's stored workflow state. params.workflowState is used only when
		// none is stored. Any state the TESTSUITERESULT workflow does not define is replaced by
		// its initial state.
		String state = executionResultGroup.getWorkflowState();
		if (state == null || state.equals(""))
		{
			state = params.workflowState;
		}
		if (!((IWorkflowService)getService(IWorkflowService.class)).isValidState(projectAreaHandle, IWorkflowService.WorkflowType.TESTSUITERESULT.name(), state))
		{
			StateInfo stateInfo = ((IWorkflowService)getService(IWorkflowService.class)).getInitialStateInfo(projectAreaHandle, IWorkflowService.WorkflowType.TESTSUITERESULT.name());
			state = stateInfo.getId();
		}
		saveParams.addAttribute("state", state);
		saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTSUITERESULT.name());
		// The workflow action comes from, in this order: an explicit workflowAction; the
		// transition that reaches params.workflowState from an existing group's state; or a
		// pending approval tracking record, which also supplies the target state.
		String workflowAction = null;
		if(RestUtils.isParameterSet(params.workflowAction))
		{
			workflowAction = params.workflowAction;
		}
		else if (!params.isNewItem && !params.newExecutionResult && RestUtils.isParameterSet(params.workflowState))
		{
			workflowAction = findWorkflowAction(projectAreaHandle, executionResultGroup, params.workflowState,
				IWorkflowService.WorkflowType.TESTSUITERESULT);
		}
		if (workflowAction == null)
		{
			// Whatever getInfo returns, unSet clears it afterwards, so a later save cannot pick up
			// the same approval record again.
			ApprovalTrackingsInfo info = ApprovalTrackingsInfo.getInfo();
			if (info != null)
			{
				workflowAction = info.getWorkflowAction();
				params.workflowState = info.getTargetState();
			}
			ApprovalTrackingsInfo.unSet();
		}
		if (workflowAction != null)
		{
			// The action path is added as a primary action, so advisors and permissions can apply
			// to that specific transition as well as to the base action.
			actions.add(IWorkflowService.WorkflowType.TESTSUITERESULT.actionPath(workflowAction));
			saveParams.addAttribute("workflowAction", workflowAction);
		}

		// The item type name and namespace tell the approval service what kind of artifact the
		// approval JSON refers to.
		final String artifactItemTypeName = executionResultGroup.getItemType().getName();
		final String artifactPackageUri = executionResultGroup.getItemType().getNamespaceURI();
		final IApprovalRestService.ParamsPostBatchUpdate approvalParams = getApprovalParams(executionResultGroup.getItemId()
				.getUuidValue(), params.approvalJson, params.approvalGeneralComment, artifactPackageUri,
				artifactItemTypeName);
		
		// The repository's admin contributor bypasses process advice. The save runs directly, or,
		// with approvals, inside one transaction together with the approval batch update so that
		// both commit or fail together.
		if (getAuthenticatedContributor().getItemId().equals(Contributor.ADMIN_UUID))
		{
			if (approvalParams != null)
			{
			    // Effectively final copy for the anonymous runnable, because the reassigned
			    // variable cannot be captured.
			    final IExecutionResultGroup _executionResultGroup = executionResultGroup;
				try
				{
					executionResultGroup = (IExecutionResultGroup)txSvc.runInTransaction(false, new ITransactionRunnable<Object>()
					{
						public Object run() throws TeamRepositoryException
				        {
							IExecutionResultGroup retResult = doPostExecutionResultGroup(_executionResultGroup, params);
							((IApprovalRestService)getService(IApprovalRestService.class)).postBatchUpdate(approvalParams);
							return retResult;
				        }					
					});	
				}
				catch (TeamOperationCanceledException e)
				{
					// A cancelled operation carries a report. Its detailed message becomes the
					// text of the TeamRepositoryException, keeping the original as the cause.
					IOperationReport report = e.getReport();
					String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
					throw new TeamRepositoryException(message, e);
				}
			}
			else
			{
				// Without approval JSON, the admin save runs in the caller's context and no extra
				// transaction is opened.
				executionResultGroup = doPostExecutionResultGroup(executionResultGroup, params);
			}
		}
		else
		{
			try
			{
				// Everyone else goes through the process server. The save is wrapped in an
				// AdvisableOperation that carries saveParams, so preconditions see the item,
				// state, workflow type and action gathered above.
				final IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class)).getServerProcess(processArea);
				final AdvisableOperation advisableOperation = new AdvisableOperation("com.ibm.rqm.execution.testsuitelog.save", saveParams, processArea)
				{
					public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor)
							throws TeamRepositoryException
					{
						// run performs the actual save and swaps the saved item into saveParams.
						// The caller picks it up there after adviseAndExecute returns.
						IExecutionResultGroup item = saveParams.getItem();
						IExecutionResultGroup newItem = doPostExecutionResultGroup(item, params);
						saveParams.setItem(newItem);
						
						return null;
					}

					public String[] getActions() throws TeamRepositoryException
					{
						return actions.toArray(new String[actions.size()]);
					}

					// The same secondary actions apply to every secondary area. At most one area
					// is ever added: the group's previous area.
					public String[] getSecondaryActions(IProcessArea secondaryArea) throws TeamRepositoryException
					{
						return secondaryActions.toArray(new String[secondaryActions.size()]);
					}

					public IProcessArea[] getSecondaryProcessAreas()
					{
						return secondaryAreas.toArray(new IProcessArea[secondaryAreas.size()]);
					}
				};
				
				// With approvals, the advised save and the approval update share one transaction.
				// A new group is saved before its approvals are updated, while an existing group
				// has its approvals updated first.
				if (approvalParams != null)
				{
					txSvc.runInTransaction(false, new ITransactionRunnable<Object>()
					{
						public Object run() throws TeamRepositoryException
				        {
							if (params.newExecutionResult)
							{
								serverProcess.adviseAndExecute(advisableOperation);
								((IApprovalRestService)getService(IApprovalRestService.class)).postBatchUpdate(approvalParams);
							}
							else
							{
								((IApprovalRestService)getService(IApprovalRestService.class)).postBatchUpdate(approvalParams);
								serverProcess.adviseAndExecute(advisableOperation);
							}
							
						
							return null;
				        }					
					});				
				}
				else
				{
					// Without approvals, the advised operation runs on its own. Its save commits
					// according to the group service's own handling.
					serverProcess.adviseAndExecute(advisableOperation);
				}
			}
			catch (TeamOperationCanceledException e)
			{
				// Converts a rejection by advice into a TeamRepositoryException whose message is
				// the report's detail text.
				IOperationReport report = e.getReport();
				String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
				throw new TeamRepositoryException(message, e);
			}
			// Both non-admin branches leave the saved group in saveParams. The admin branch
			// already assigned the variable directly.
			executionResultGroup = saveParams.getItem();
		}

		// When mergedFromConfigItemId is set, the configuration this change was merged from is
		// recorded as the predecessor. This happens after the save, using the saved group.
		if (RestUtils.isParameterSet(params.mergedFromConfigItemId)) {
			setPredecessorConfiguration(executionResultGroup, params.mergedFromConfigItemId, rSvc, 
					(IConfigurationAwareRepositoryItemService) getService(IConfigurationAwareRepositoryItemService.class));
		}
		
		return executionResultGroup;
	}

	/**
	 * Performs the save once the process layer allows it. It checks the 'create' or 'edit' save
	 * permission, asserts the artifact lock for existing groups, applies params through modifyERG,
	 * and finally makes the group the current result of the given test suite execution record.
	 * Both the admin path and the advised path call it, so the permission is checked here as well
	 * as by advice.
	 */
	private IExecutionResultGroup doPostExecutionResultGroup(IExecutionResultGroup executionResultGroup, ParamsPostExecResultGroup params) throws TeamRepositoryException
	{
		IProcessAreaHandle processAreaHandle = ProcessUtil.getProcessContextHandle(params);
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
		((IPermissionService) getService(IPermissionService.class)).assertPermissionProcessAreaHandle(processAreaHandle, "com.ibm.rqm.execution.testsuitelog.save",
				params.newExecutionResult ? "create" : "edit");
		// Only existing groups can carry a lock, so only edits assert it. The requested execution
		// state and the workflow-only flag are passed along.
		if (!params.newExecutionResult) {
			assertArtifactLock(projectArea, executionResultGroup, params.state, params.isWorkflowStateOnlyModified);
		}
		// On stale data, refetch the item and retry unless the caller asked for a specific state
		boolean done = false;
		do {
			try {
				executionResultGroup = modifyERG(executionResultGroup, params);
				done = true;
			} catch (StaleDataException sde) {
				if (params.stateId != null)
				{
					throw sde;
				}
				// Refetching gives the latest state, and the next pass applies the same params to
				// it. There is no retry limit, so the loop ends only on success or on a different
				// exception.
				executionResultGroup = (IExecutionResultGroup) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(executionResultGroup, null);
			}
		} while (!done);
		
		// With testSuiteItemId set, the record's current result is pointed at this group. If it
		// already points there, the record is not saved again.
		if (RestUtils.isParameterSet(params.testSuiteItemId))
		{
			ITestSuiteExecutionRecordHandle tserH = (ITestSuiteExecutionRecordHandle) ITestSuiteExecutionRecord.ITEM_TYPE
					.createItemHandle(params.testSuiteItemId, null);
			// The record is fetched completely and turned into a working copy, because its current
			// result may be changed and saved.
			ITestSuiteExecutionRecord tserWorkingCopy = (ITestSuiteExecutionRecord) rSvc.fetchItem(tserH, IRepositoryItemService.COMPLETE).getWorkingCopy();
							
			if ((tserWorkingCopy.getCurrentResult(rSvc) == null)
					|| !tserWorkingCopy.getCurrentResult(rSvc).getItemId().equals(executionResultGroup.getItemId()))
			{
				tserWorkingCopy.setCurrentResult(executionResultGroup);
				((ITestSuiteExecutionRecordService) getService(ITestSuiteExecutionRecordService.class)).save(tserWorkingCopy);
			}
		}
		
		return executionResultGroup;
	}

    /**
     * Moves a group to targetState on behalf of a workflow trigger. The freshly fetched group's
     * state is compared first, and a group that is already there returns null. Otherwise an
     * advised save, marked as an operation trigger, locks the group if the transition requires it,
     * sets the state, asserts required categories and saves. transitionId is passed to advisors as
     * the workflow action.
     */
    @Override
    public IItem invokeTriggers(IItem executionItem, final String transitionId, final String targetState, final String gcConfigurations ) throws TeamRepositoryException {
        //refresh result before checking wkflow state
        IExecutionResultGroup executionResultGroup = (IExecutionResultGroup) getItem(executionItem.getItemId()).getWorkingCopy();
        // The action list starts empty. run adds 'edit' only once it executes, and getActions
        // returns whatever the list holds when it is asked.
        final List<String> actions = new ArrayList<String>();
        String currentState = executionResultGroup.getWorkflowState();
        // Comparing against the refetched state means a trigger that fires twice does nothing the
        // second time.
        if (currentState.equals(targetState)) {
            return null; //nothing to do for the same state
        }

        // Advisors receive the current state, not the target, together with the transition id as
        // the workflow action.
        final SaveOperationParameters<IExecutionResultGroup> saveParams = new SaveOperationParameters<IExecutionResultGroup>();
        saveParams.setItem(executionResultGroup);
        saveParams.addAttribute("state", currentState);
        saveParams.addAttribute("workflowAction", transitionId);
        saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTSUITERESULT.name());
        // Marks the operation as started by a trigger rather than by a user edit.
        saveParams.setOperationTrigger(true);
        IProcessServerService processServerService = (IProcessServerService) getService(IProcessServerService.class);
        // Reads the process area with no extra properties. The operation also captures it for
        // locking and for the category check.
        IProcessArea processArea = ProcessAreaRepository.make(this.getItemService()).read(executionResultGroup.getProcessArea(), new String[0]);
        IServerProcess serverProcess = processServerService.getServerProcess(processArea);
        try {
            serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.execution.testsuitelog.save",saveParams,processArea) {

                @Override
                public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
                    // automatically lock execution result if necessary
                    autoLockIfNecessary(processArea, executionResultGroup, executionResultGroup.getWorkflowState(), targetState, ExecutionPackage.eINSTANCE.getExecutionTaskResult_Locked());
                    // autoLockIfNecessary runs before the state is changed, so it still sees the
                    // old state next to the target one.
                    executionResultGroup.setWorkflowState(targetState);

                        IColumnMappingService columnMappingService = (IColumnMappingService) getService(IColumnMappingService.class);
                        columnMappingService.assertRequiredCategoriesAreSet(executionResultGroup,
                                IColumnMappingService.ArtifactType.EXECUTIONRESULTGROUP,
                                processArea.getProjectArea());
                    // Saves the working copy through the group service. The saved item replaces
                    // the working copy in saveParams for the caller.
                    IExecutionResultGroup newResult = getExecutionResultGroupService().save(executionResultGroup);
                    saveParams.setItem(newResult);
                    actions.add("edit");
                    return null;
                }

                @Override
                public String[] getActions() throws TeamRepositoryException {
                    return actions.toArray(new String[actions.size()]);
                }

            });
        } catch (TeamOperationCanceledException e) {
            //a cancellation without a report is treated as a no-op
            IOperationReport report = e.getReport();
            if (report != null) {
                throw e;
            }
            return null;
        }
        // Returns the saved group that run stored in saveParams.
        return (IItem) saveParams.getItem();
    }

	/**
	 * Applies every set field of params to a working copy of the group and saves it once through
	 * the group service. Fields are applied in a fixed order: process area, archive flag,
	 * creation-only fields, owner, elements and script element, plan and phase, execution options,
	 * name, external id, workflow state and lock, weight, points, custom attributes, variables,
	 * requests, results, reservations, end time and rollup, execution state, channels, signatures
	 * and audit events, build link, categories, test cell. A StaleDataException from the save
	 * propagates, so doPostExecutionResultGroup can refetch and call again.
	 */
	private IExecutionResultGroup modifyERG(IExecutionResultGroup executionResultGroup,
			ParamsPostExecResultGroup params) throws TeamRepositoryException {
		if (log.isTraceEnabled()) {
			// Trace logging only builds its string when trace is enabled, which avoids the
			// concatenation cost on every save.
			log.trace("ENTRY:" + ExecutionResultGroupRestService.class + "modifyERG(" + executionResultGroup.getId() //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
					+ ", " + params + ", " + params.projectArea + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		// All changes go to a working copy. The caller's instance stays untouched and can be
		// refetched on a retry.
		executionResultGroup = (IExecutionResultGroup) executionResultGroup.getWorkingCopy();

		ProcessAreaRepository repo = ProcessAreaRepository.make(getItemService());
		IProcessAreaHandle processContextHandle = ProcessUtil.getProcessContextHandle(params);
		IProjectAreaHandle projectArea = repo.readProjectAreaProperty(processContextHandle);
		// projectArea comes from the request context and scopes lookups. ergProjectArea is the
		// group's own project area and is used in the move test below.
		IProjectAreaHandle ergProjectArea = repo.readProjectAreaProperty(executionResultGroup.getProcessArea());

		// Set the process area
		if (params.updateTeamArea && ((RestUtils.isParameterSet(params.teamArea)
				&& !RestUtils.sameUUID(executionResultGroup.getProcessArea().getItemId(),
						processContextHandle.getItemId().getUuidValue()))
				|| (!RestUtils.sameUUID(executionResultGroup.getProcessArea().getItemId(),
						processContextHandle.getItemId().getUuidValue())
					&& ergProjectArea.getItemId().getUuidValue().equals(params.projectArea)))) {
			// a team area is given and differs from the current one,
			// or the process context differs within the same project area
			executionResultGroup.setProcessArea(processContextHandle);
		}

		// Captured before the archive flag is overwritten. An audit event for archiving is written
		// after the save only when this call turns an unarchived group into an archived one.
		boolean wasUnarchived = !executionResultGroup.isArchived();
		// The archive flag is written on every call. Callers that edit other fields must therefore
		// pass the group's current archive value to keep it.
		executionResultGroup.setArchived(params.archive);

		ITestSuiteExecutionRecord tserWorkingCopy = null;

		// Set the fields only settable on creation
		// * Creator
		// * Test suite execution record
		// * Originator
		if (params.newExecutionResult) {
			// The creator is the given contributor id or, when none is given, the caller.
			if (RestUtils.isParameterSet(params.creatorId)) {
				executionResultGroup
						.setCreator((IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, params.creatorId));
			} else {
				executionResultGroup.setCreator(getAuthenticatedContributor());
			}

			// A new group must belong to a test suite execution record. Without testSuiteItemId
			// the request fails before anything else is read.
			if (!RestUtils.isParameterSet(params.testSuiteItemId)) {
				throw new TeamRepositoryException(
						Messages.getClientString("TSERRS_SUITENOTPROVIDED")); //$NON-NLS-1$
			}

			ITestSuiteExecutionRecordHandle tserH = (ITestSuiteExecutionRecordHandle) ITestSuiteExecutionRecord.ITEM_TYPE
					.createItemHandle(params.testSuiteItemId, null);

			// The record is fetched completely as a working copy. If the fetch returns null, the
			// request fails with a record-not-found message.
			tserWorkingCopy = (ITestSuiteExecutionRecord) rSvc.fetchItem(tserH, IRepositoryItemService.COMPLETE)
					.getWorkingCopy();

			if (tserWorkingCopy == null) {
				throw new TeamRepositoryException(
						Messages.getClientString("Execution_TestSuiteExecutionRecordNotFound")); //$NON-NLS-1$
			}

			// Links the group to its record. The record working copy itself is not saved here.
			executionResultGroup.setExecutionRecord(tserWorkingCopy);
			executionResultGroup.setOriginator(getAuthenticatedContributor());
		}

		// The workflow state before any change. autoLockIfNecessary needs it later to see the
		// transition.
		String originalState = executionResultGroup.getWorkflowState();
		// Set the owner
		if (RestUtils.isParameterSet(params.ownerId)) {
			// An explicit owner wins. Otherwise an existing owner is kept, and only a group
			// without one gets the caller.
			executionResultGroup.setOwner((IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, params.ownerId));
		} else if (executionResultGroup.getOwner() == null) {
			executionResultGroup.setOwner(getAuthenticatedContributor());
		}

		// A supplied element list replaces all existing elements. Entries whose execution record
		// cannot be found are dropped by the parser rather than failing the save.
		if (RestUtils.isParameterSet(params.suiteElementsJsonString)) {
			ITestExecutionSuiteElement[] elements = fromJSONStringToSuiteElements(params.suiteElementsJsonString,
					projectArea);

			// Now we'll add the elements
			executionResultGroup.getElements().clear();
			executionResultGroup.getElements().addAll(Arrays.asList(elements));
		}

		// Each JSON entry updates the single script element, so with several entries the last
		// one's script and adapter win. The element is created on first use and attached to the
		// group immediately.
		if (RestUtils.isParameterSet(params.scriptElementJsonString)) {
			JSONArray jsArray = JSONUtil.toJSONArray(params.scriptElementJsonString);

			ITestExecutionSuiteScriptElement scriptElement = executionResultGroup.getScriptExecutionElement();
			if (scriptElement == null) {
				scriptElement = (ITestExecutionSuiteScriptElement) ITestExecutionSuiteScriptElement.HELPER_TYPE
						.createHelper();
				executionResultGroup.setScriptExecutionElement(scriptElement);
			}

			for (Iterator<?> iterator = jsArray.iterator(); iterator.hasNext();) {
				JSONObject asJSON = (JSONObject) iterator.next();

				String adapterId = asJSON.get("adapterId") != null ? asJSON.get("adapterId").toString() : null; //$NON-NLS-1$ //$NON-NLS-2$
				String scriptid = asJSON.get("testScriptId") != null ? asJSON.get("testScriptId").toString() : null; //$NON-NLS-1$ //$NON-NLS-2$
				String scriptExternalId = asJSON.get("testScriptExternalId") != null //$NON-NLS-1$
						? asJSON.get("testScriptExternalId").toString() : null; //$NON-NLS-1$

				// Each entry must name its script by item id or by external id. Otherwise the save
				// fails with a message naming testScriptId.
				if (((scriptid == null) || (scriptid.length() == 0))
						&& ((scriptExternalId == null) || (scriptExternalId.length() == 0))) {
					throw new TeamRepositoryException(Messages.getClientString(
							"Execution_RestService_Common_5", new Object[] { "testScriptId" })); //$NON-NLS-1$ //$NON-NLS-2$
				}

				// Integer.valueOf rejects a non-numeric adapter id with NumberFormatException,
				// which aborts the save.
				if (RestUtils.isParameterSet(adapterId)) {
					scriptElement.setAdapterId(Integer.valueOf(adapterId));
				}

				// testScriptId is tried as a UUID first. If UUID.valueOf rejects it, the value is
				// treated as a numeric script id; for example, '42' resolves through
				// findExecutionScriptWithIdAsVersionable in this project area.
				if (RestUtils.isParameterSet(scriptid)) {
					IVersionedExecutionScript vScript = null;
					try {
						IVersionedExecutionScriptHandle vScriptHandle = (IVersionedExecutionScriptHandle) IVersionedExecutionScript.ITEM_TYPE
								.createItemHandle(UUID.valueOf(scriptid), null);

						vScript = (IVersionedExecutionScript) getItemService().fetchItem(vScriptHandle, null);

					} catch (IllegalArgumentException e1) {
						// Not a UUID?  Assume it's an ID.

						vScript = ((IExecutionScriptService) getService(IExecutionScriptService.class))
								.findExecutionScriptWithIdAsVersionable(Integer.valueOf(scriptid), false, projectArea);
					}
					scriptElement.setVScript(vScript);
				} else if (RestUtils.isParameterSet(scriptExternalId)) {
					IVersionedExecutionScript[] scripts = ((IExecutionScriptService) getService(IExecutionScriptService.class))
							.findAllExecutionScriptByExternalId(scriptExternalId, false, projectArea);
					scriptElement.setVScript(scripts[0]);
				}
			}
		}

		// Plan and phase are derived from the elements only while no plan is set, so once chosen
		// they stay fixed.
		if (executionResultGroup.getVTestPlan() == null) {
			// Set plan and phase when no plan is set yet
			setPlanAndPhase(executionResultGroup);
		}

		// Serial execution is applied first. A request that turns it on can therefore set
		// pass-variables and halt-on-failure in the same call, while both are ignored as long as
		// execution is not sequential.
		if (params.isSerialExecution != null) {
			executionResultGroup.setSequentialExecution(params.isSerialExecution);
		}
		if (params.isPassVariables != null && executionResultGroup.isSequentialExecution()) {
			executionResultGroup.setPassVariables(params.isPassVariables);
		}
		if (params.isHaltOnFailure != null && executionResultGroup.isSequentialExecution()) {
			executionResultGroup.setHaltOnFailure(params.isHaltOnFailure);
		}
		// The start time is only overwritten when one is given.
		if (params.startTime != null) {
			executionResultGroup.setStartTime(params.startTime);
		}
		// The stored name goes through Util.trimToSmallString and is written only when it differs
		// from the current one, so an unchanged name produces no attribute change.
		if (RestUtils.isParameterSet(params.name)) {
			String trimmed = Util.trimToSmallString(params.name);
			if (!trimmed.equals(executionResultGroup.getName())) {
				executionResultGroup.setName(trimmed);
			}
		}

		// external id can only be set on creation
		if (params.newExecutionResult && RestUtils.isParameterSet(params.externalId)) {

			// The external id can only be set on creation. The anonymous
			// ArtifactExternalIdConstraint looks for groups with the same external id in every
			// configuration of the project area, excluding this item, and assertExternalId returns
			// the id to store.
			final UUID itemId = executionResultGroup.getItemId();

			// set the external id
			ArtifactExternalIdConstraint ExecutionResultGroupExternalIdConstraint = new ArtifactExternalIdConstraint(
					rSvc, (ITransactionService) getService(ITransactionService.class),
					executionResultGroup.getItemType()) {
				@Override
				public String getExternalId(IItemHandle handle) throws TeamRepositoryException {
					// Reads the external id of a group that was reported as a duplicate, fetching
					// the group completely.
					IExecutionResultGroup duplicatedExecutionResultGroup = (IExecutionResultGroup) rSvc
							.fetchItem(handle, IRepositoryItemService.COMPLETE);

					return duplicatedExecutionResultGroup.getExternalId();
				}

				@Override
				public IItemHandle[] findInRepository(boolean includeArchived) throws TeamRepositoryException {
					// The search excludes this new item's own id, so the group never conflicts
					// with itself.
					return getExecutionResultGroupService().findDuplicateExecutionResultGroupsWithExternalIdInAllConfigurations(
							projectArea, itemId, params.externalId, false);
				}
			};

			String externalId = ExecutionResultGroupExternalIdConstraint.assertExternalId(params.externalId);
			executionResultGroup.setExternalId(externalId);
		}

		// Repair an invalid workflow state before the requested state is applied
		fixupInvalidState(executionResultGroup, projectArea, IWorkflowService.WorkflowType.TESTSUITERESULT.name());

		// The requested workflow state goes through setState, which receives the project area, the
		// TESTSUITERESULT workflow type and the isWebUI flag.
		if (params.workflowState != null) {
			setState(projectArea, executionResultGroup, params.workflowState,
					IWorkflowService.WorkflowType.TESTSUITERESULT, params.isWebUI);
		}

		// Compares the state from before this call with the requested one to decide whether the
		// group becomes locked. The attribute used is the locked attribute of execution task
		// results.
		autoLockIfNecessary(processContextHandle, executionResultGroup, originalState, params.workflowState,
				ExecutionPackage.eINSTANCE.getExecutionTaskResult_Locked());

		// An explicit weight wins. A new group without one copies its record's weight, fetching
		// the record again for that.
		if (params.weight != null) {
			executionResultGroup.setWeight(params.weight);
		} else if (params.newExecutionResult) {
			// Inherit the weight from the TSER

			ITestSuiteExecutionRecordHandle tserH = (ITestSuiteExecutionRecordHandle) ITestSuiteExecutionRecord.ITEM_TYPE
					.createItemHandle(params.testSuiteItemId, null);

			ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(tserH,
					IRepositoryItemService.COMPLETE);

			executionResultGroup.setWeight(tser.getWeight());
		}

		// Set points
		boolean pointsProvided = ExecutionRestServiceUtil.validateAndSetPoints(executionResultGroup, params.pointsPassed,
				params.pointsFailed, params.pointsAttempted, params.pointsBlocked, params.pointsInconclusive,
				params.pointsPermFailed, params.pointsDeferred);

		// Custom attributes are processed only when their JSON is supplied. An absent value leaves
		// existing attributes untouched.
		if (params.customAttributesJson != null) {
			processCustomAttributes(executionResultGroup, params.customAttributesJson);
		}

		// The negated appendVariableMap flag is passed both to the JSON parser and to the result
		// update, so the two agree on whether existing variables are replaced or added to.
		Map<String, IVariableValue> varMap = new HashMap<String, IVariableValue>();
		if (params.variableJson != null) {
			ExecutionVariableUtil.fromJsonToVariableMap(!params.appendVariableMap, varMap, params.variableJson);

			ExecutionRestServiceUtil.updateVariablesInResult(executionResultGroup, !params.appendVariableMap, varMap,
					(IExecutionResultService) getService(IExecutionResultService.class), getItemService());
		}

		// Requests are matched to elements by explicit element indexes when addRequestIndex has
		// exactly one entry per request, and by position otherwise.
		if (RestUtils.isParameterSet(params.addExecutionRequests)) {
			// Use the alternate field to find a suite element to match the request being added
			if (params.addRequestIndex != null && (params.addRequestIndex.length == params.addExecutionRequests.length)) {
				// Pairs the i-th request with the element whose index is addRequestIndex[i]. For
				// example, requests [r1, r2] with indexes [3, 0] put r1 on element 3 and r2 on
				// element 0. An unknown index aborts the whole update.
				List<ITestExecutionSuiteElement> elements = executionResultGroup.getElements();

				int index = 0;
				for (int requestIndex : params.addRequestIndex) {
					IExecutionRequestHandle executionRequestHandle = (IExecutionRequestHandle) IExecutionRequest.ITEM_TYPE
							.createItemHandle(params.addExecutionRequests[index++], null);

					ITestExecutionSuiteElement element = helperFindElementForIndex(elements, requestIndex);
					if (element == null) {
						throw new TeamRepositoryException("Test Suite Result " //$NON-NLS-1$
								+ executionResultGroup.getName() + " does not contains step for index " + requestIndex //$NON-NLS-1$
								+ " , to add Step's execution request"); //$NON-NLS-1$
					}

					element.setRequest(executionRequestHandle);
				}
			}
			// Otherwise assign the requests in order to the elements that have none yet
			else {
				List<ITestExecutionSuiteElement> elements = executionResultGroup.getElements();

				// Counter into addExecutionRequests that advances only over elements still lacking
				// a request. With elements [has request, none, none] and requests [r1, r2], r1
				// goes to the second element and r2 to the third. A null entry leaves its element
				// empty but still uses up its slot.
				int i = 0;

				for (ITestExecutionSuiteElement element : elements) {

					IExecutionRequestHandle requesttHandle = null;
					if (element.getRequest() != null) {
						continue;
					}

					if (params.addExecutionRequests != null && (i < params.addExecutionRequests.length)
							&& params.addExecutionRequests[i] != null) {
						requesttHandle = (IExecutionRequestHandle) IExecutionRequest.ITEM_TYPE
								.createItemHandle(params.addExecutionRequests[i], null);
						element.setRequest(requesttHandle);
					}
					i++;
				}
			}
		}

		// Add elements to match the results being added
		if (RestUtils.isParameterSet(params.addResultItemIds)) {
			// Results are matched to elements by explicit element index, then by numeric request
			// id, and otherwise by the result's own test case execution record, in that order of
			// preference.
			UUID[] uuids = params.addResultItemIds;

			// Use the alternate field to find a suite element to match the result being added
			if (params.addResultIndex != null && (params.addResultIndex.length == params.addResultItemIds.length)) {
				// Same pairing rule as for requests: the i-th result goes to the element with
				// index addResultIndex[i], and an unknown index aborts the update.
				List<ITestExecutionSuiteElement> elements = executionResultGroup.getElements();

				int index = 0;
				for (int resultIndex : params.addResultIndex) {
					IExecutionResultHandle resultHandle = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE
							.createItemHandle(params.addResultItemIds[index++], null);

					ITestExecutionSuiteElement element = helperFindElementForIndex(elements, resultIndex);
					if (element == null) {
						throw new TeamRepositoryException("Test Suite Result " //$NON-NLS-1$
								+ executionResultGroup.getName() + " does not contains step for index " + resultIndex //$NON-NLS-1$
								+ " , to add Step's result"); //$NON-NLS-1$
					}

					element.setTaskResult(resultHandle);
				}
			} else if (params.addRequestIds != null && (params.addRequestIds.length == params.addResultItemIds.length)) {
				// When addRequestIds has the same length, each result goes to the element whose
				// request has that numeric id. helperFindElementForRequest fetches every element's
				// request to compare ids.
				List<ITestExecutionSuiteElement> elements = executionResultGroup.getElements();

				int index = 0;
				for (int requestId : params.addRequestIds) {
					IExecutionResultHandle resultHandle = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE
							.createItemHandle(params.addResultItemIds[index++], null);

					ITestExecutionSuiteElement element = helperFindElementForRequest(elements, requestId);
					if (element == null) {
						throw new TeamRepositoryException("Test Suite Result " //$NON-NLS-1$
								+ executionResultGroup.getName() + " does not contains step for request "
								+ requestId + " , to add Step's result"); //$NON-NLS-1$
					}

					element.setTaskResult(resultHandle);
				}
			} else {
				// Fallback: for each result, the elements of the same test case execution record
				// are scanned. The first such element without a result takes it, and an element
				// already holding the same result ends the search. Otherwise the last matching
				// element's index is remembered and that element's result is replaced.
				for (UUID resultItemId : uuids) {

					IExecutionResultHandle resultHandle = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE
							.createItemHandle(resultItemId, null);

					// Each result is fetched to learn its execution record, so this fallback costs
					// one fetch per result id.
					IExecutionResult result = (IExecutionResult) rSvc.fetchItem(resultHandle, null);
					ITestcaseExecutionRecordHandle terHandle = (ITestcaseExecutionRecordHandle) result.getExecutionRecord();

					List<ITestExecutionSuiteElement> elements = executionResultGroup.getElements();

					// -1 means there is nothing to overwrite. It is reset whenever the result was
					// placed or was already present.
					int rememberedIndex = -1;
					for (ITestExecutionSuiteElement element : elements) {

						IExecutionRecordHandle eRecord = element.getExecutionRecord();
						if (eRecord == null) {
							continue;
						}

						if (eRecord.getItemId().equals(terHandle.getItemId())) {
							IExecutionTaskResultHandle existingResultH = element.getTaskResult();
							if (existingResultH == null) {
								element.setTaskResult(resultHandle);
								rememberedIndex = -1;
								break;
							} else if (existingResultH.sameItemId(resultHandle)) {
								rememberedIndex = -1;
								break;
							}
							rememberedIndex = element.getIndex();
						}
					}

					if (rememberedIndex != -1) {
						// The remembered element index is used directly as the list position. This
						// relies on element indexes matching their positions in the list.
						elements.get(rememberedIndex).setTaskResult(resultHandle);
					}
				}
			}
		}

		// addReservations is read in step with addReservationIndex, so it needs at least as many
		// entries as there are indexes. An unknown index aborts the update.
		if (params.addReservationIndex != null && params.addReservationIndex.length > 0) {
			// we expect the same number of indexes and reservations
			List<ITestExecutionSuiteElement> elements = executionResultGroup.getElements();
			int index = 0;

			for (int reservationIndex : params.addReservationIndex) {
				ITestExecutionSuiteElement element = helperFindElementForIndex(elements, reservationIndex);

				if (element == null) {
					throw new TeamRepositoryException("Test Suite Result " //$NON-NLS-1$
							+ executionResultGroup.getName() + " does not contains step for index " + reservationIndex //$NON-NLS-1$
							+ " , to add Step's reservation"); //$NON-NLS-1$
				}

				UUID reservationUUID = params.addReservations[index++];

				ExecutionRestServiceUtil.addReservationsToTestExecutionSuiteElement(element, reservationUUID);
			}
		}

		// Update the end time
		IExecutionResultStateService resultStateSvc = (IExecutionResultStateService) getService(IExecutionResultStateService.class);
		// An end time of 0 marks a group that has not finished. The rollup recomputes state and
		// points (points only when none were given) and may set the end time when everything is
		// done.
		if (executionResultGroup.getEndTime() == 0) { // we were not ended before
			ExecutionRestServiceUtil.rollupStatePointsAndEndTimeForSuiteResult(rSvc, resultStateSvc,
					executionResultGroup, !pointsProvided); // not provided

			// Finished by this update: an explicit end time replaces the rolled-up one, and each
			// element's request is scrapped through prepareRequestsforScrap.
			if (executionResultGroup.getEndTime() != 0) { // ended by this update
				if (params.endTime != null) {
					// an explicitly requested end time overrides the rolled up one
					executionResultGroup.setEndTime(params.endTime);
				}

				// The suite result is complete, prepare its requests for scrap
				prepareRequestsforScrap(executionResultGroup);
			}
		} else { // already ended
			// A group that had already finished only takes an explicit end time. It is rolled up
			// again only when updateSuitePointAndVerdict is set.
			if (params.endTime != null) {
				executionResultGroup.setEndTime(params.endTime);
			}

			if (params.updateSuitePointAndVerdict) {
				// Roll up state and points again on request
				ExecutionRestServiceUtil.rollupStatePointsAndEndTimeForSuiteResult(rSvc, resultStateSvc,
						executionResultGroup, !pointsProvided); // not provided
			}
		}

		// Pause bookkeeping. Entering PAUSED stamps pausedAtTime; leaving PAUSED adds the paused
		// span to pausedDuration and clears the stamp. For example, paused at 10,000 ms and
		// resumed at 16,000 ms with 2,000 ms already paused gives a duration of 8,000 ms.
		if (RestUtils.isParameterSet(params.state)) {
			if (params.state.equals(IExecutionResultStateService.DefaultExecutionState.PAUSED.getId())) {
				executionResultGroup.setPausedAtTime(System.currentTimeMillis());
			} else if (executionResultGroup.getState().equalsIgnoreCase(
					IExecutionResultStateService.DefaultExecutionState.PAUSED.getId())) {
				long lastPaused = executionResultGroup.getPausedAtTime();
				long curTime = System.currentTimeMillis();
				// A zero stamp, or a current time that is not after it, leaves the duration
				// unchanged and keeps the stamp.
				if (lastPaused > 0 && curTime > lastPaused) { // reset the paused at time
					long totalPausedTime = executionResultGroup.getPausedDuration() + (curTime - executionResultGroup.getPausedAtTime());
					executionResultGroup.setPausedDuration(totalPausedTime);
					executionResultGroup.setPausedAtTime(0);
				}
			}
			executionResultGroup.setState(params.state);
			// Any state other than IN_PROGRESS clears the pausing flag, which postPauseExecution
			// sets while taken remote requests are still running.
			if(!params.state.equals(IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId())) {
				executionResultGroup.setPausing(false);
			}
		}

		// Removals run before additions, so an id that appears in both lists ends up present.
		if (RestUtils.isParameterSet(params.removeChannelItemIds)) {
			removeChannels(executionResultGroup, params.removeChannelItemIds);
		}
		if (RestUtils.isParameterSet(params.addChannelItemIds)) {
			addChannels(executionResultGroup, params.addChannelItemIds);
		}
		
		// A pending electronic signature record, if there is one, is attached before the audit
		// events are created. The pending record is cleared right after them.
		ApprovalESignatureRecordsInfo eSignRecordinfo = ApprovalESignatureRecordsInfo.getInfo();
		if(eSignRecordinfo!=null) {
			executionResultGroup.addESignatureRecord(createESignatureRecord(eSignRecordinfo));
		}
		
		IAuditEventService auditService = (IAuditEventService) getService(IAuditEventService.class);
		TestArtifactCommon.createAuditEvents(auditService, executionResultGroup, params.isWebUI);
		
		ApprovalESignatureRecordsInfo.unSet();
		
		IInternalOslcService internalOslcSvc = (IInternalOslcService) getService(IInternalOslcService.class);

		ILinkService linkService = (ILinkService) getService(ILinkService.class);

		IBuildDefinitionService buildDefSvc = (IBuildDefinitionService) getService(IBuildDefinitionService.class);

		// Set or remove the build record link
		if (RestUtils.isParameterSet(params.buildRecordItemId)) {
			// A build record id links the group to that build, and removeBuildLink clears the
			// link. With updateBuildInfoInER, the same change is also posted to every test case
			// result in the group.
			IBuildRecordHandle buildRecordH = (IBuildRecordHandle) IBuildRecord.ITEM_TYPE
					.createItemHandle(params.buildRecordItemId, null);
			ExecutionBuildInfoUtil.setExecutionResultGroupBuildRecordURILink(projectArea, rSvc, buildRecordH,
					executionResultGroup, auditService, internalOslcSvc, linkService, buildDefSvc,
					true);

			if (params.updateBuildInfoInER) {
				updateBuildRecordInER(executionResultGroup, buildRecordH);
			}
		} else if (params.removeBuildLink) {
			ExecutionBuildInfoUtil.setExecutionResultGroupBuildRecordURILink(projectArea, rSvc, null,
					executionResultGroup, auditService, internalOslcSvc, linkService, buildDefSvc, true);

			if (params.updateBuildInfoInER) {
				updateBuildRecordInER(executionResultGroup, null);
			}
		}

		IColumnMappingService columnMapper = (IColumnMappingService) getService(IColumnMappingService.class);
		// Given categories replace the whole set. Otherwise a new group gets the default
		// categories and, unless this save comes from an execution, the required categories are
		// asserted.
		if (RestUtils.isParameterSet(params.categories)) {
			columnMapper.replaceCategoriesCollection(executionResultGroup,
					IColumnMappingService.ArtifactType.EXECUTIONRESULTGROUP, projectArea, params.categories,
					params.sortableCategories);
		} else {
			if (params.newExecutionResult) {
				columnMapper.setDefaultCategories(executionResultGroup,
						IColumnMappingService.ArtifactType.EXECUTIONRESULTGROUP, projectArea);
			}

			if (!params.isExecution) {
				columnMapper.assertRequiredCategoriesAreSet(executionResultGroup,
						IColumnMappingService.ArtifactType.EXECUTIONRESULTGROUP, projectArea);
			}
		}

		if (params.testCellItemId != null) {
			// The test cell is only set when an id is given; this method never clears it.
			ResourceCollectionHandle testcellH = (ResourceCollectionHandle) ModeledItemTypes.COLLECTION_ITEM_TYPE
					.createItemHandle(params.testCellItemId, null);
			executionResultGroup.setTestCell(testcellH);
		}

		// finally save it all
		IExecutionResultGroupService ergSvc = (IExecutionResultGroupService) getService(IExecutionResultGroupService.class);
		// The single save for all the changes above. A StaleDataException here reaches the retry
		// loop in doPostExecutionResultGroup.
		executionResultGroup = ergSvc.save(executionResultGroup);

		if (log.isTraceEnabled()) {
			log.trace("EXIT:" + ExecutionResultGroupRestService.class + "modifyERG()"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// record the archiving once the saved group is archived
		if (wasUnarchived && executionResultGroup.isArchived()) {
			((IAuditEventService) getService(IAuditEventService.class)).createItemArchivedEvent(executionResultGroup
					, executionResultGroup.getId() + " (" + executionResultGroup.getName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		// Returns the saved group, not the working copy, so callers hold the new state.
		return executionResultGroup;
	}

    /**
     * Finds the element whose index property equals index. The list position index is tried first
     * as a shortcut, and a position past the end is ignored. If that element has a different
     * index, the whole list is scanned. Returns null when no element has that index.
     */
    private ITestExecutionSuiteElement helperFindElementForIndex(List<ITestExecutionSuiteElement> elements,
            int index)
    {
        ITestExecutionSuiteElement element = null;
        try
        {
            element = elements.get(index);
        }
        catch(IndexOutOfBoundsException e)
        {
            //ignored
        }
        if(element != null && element.getIndex() == index)
        {
            return element;
        }
        else
        {
            Iterator iterator = elements.iterator();
            ITestExecutionSuiteElement lookElement;
            while(iterator.hasNext())
            {
                lookElement = (ITestExecutionSuiteElement)iterator.next();
                if(lookElement.getIndex() == index)
                {
                    return lookElement;
                }
            }
        }
        return null;
    }

    /**
     * Cancels one pending request of a group. After the stale-state and execute-permission checks,
     * it cancels the first element request that is neither complete (progress 100) nor already
     * cancelled, then returns the group's DTO. Elements without requests are skipped, so repeated
     * calls each cancel the next pending request.
     */
    @Override
    public ExecutionResultGroupDTO postCancelExecution(ParamsPostExecResultGroup params) throws TeamRepositoryException {
        IPermissionService permSvc = (IPermissionService)getService( IPermissionService.class );
        IRepositoryItemService rSvc = (IRepositoryItemService)getService( IRepositoryItemService.class );
        IExecutionResultRestService errSvc = (IExecutionResultRestService) getService(IExecutionResultRestService.class);

        ParamsGetExecResultGroup paramsGet = new ParamsGetExecResultGroup();

        paramsGet.id = params.id;
        paramsGet.externalId = params.externalId;
        paramsGet.itemId = params.itemId;
        paramsGet.stateId = params.stateId;
        paramsGet.projectArea = params.projectArea;
        paramsGet.teamArea = params.teamArea;

        IExecutionResultGroup[] ergs = getExecutionResultGroup(paramsGet);

        if(ergs.length == 0){
            throw new ItemNotFoundException(Messages.getClientString("Execution_ExecutionResultGroupRestService_1")); //$NON-NLS-1$
        }

        IExecutionResultGroup executionResultGroup = ergs[0];

        // An outdated stateId is rejected before any request is touched.
        if (params.stateId != null && !params.stateId.equals(CommonUtils.resolveStateId(executionResultGroup, rSvc))) {
            throw new StaleDataException();
        }

        // Permission to execute is checked on the process area of the owning test suite execution
        // record, not on the group's own area.
        ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord)rSvc.fetchItem(executionResultGroup.getExecutionRecord(), null);
        permSvc.assertPermissionProcessAreaHandle(tser.getProcessArea(),
                "com.ibm.rqm.planning.testsuite.execute", "execute"); //$NON-NLS-1$ //$NON-NLS-2$

        List<ITestExecutionSuiteElement> elements = executionResultGroup.getElements();

        IExecutionRequest request = null;
        int progress = 0;
        for (ITestExecutionSuiteElement element : elements) {
            IExecutionRequestHandle reqH = element.getRequest();
            if(reqH == null)
            {
                continue;
            }
            request = (IExecutionRequest) rSvc.fetchItem(reqH, null)
                    .getWorkingCopy();
            progress = request.getProgress();
            if(progress == 100)
            {
                continue;
            }

            // A request without a state is treated as not cancelled. The state is compared
            // ignoring case.
            boolean isCancelledRequest = request.getState() == null ? false
                    : request.getState().equalsIgnoreCase(
                            "com.ibm.rqm.executionframework.common.requeststate.cancelled"); //$NON-NLS-1$

            if(isCancelledRequest)
            {
            	continue;
            }
            ITestcaseExecutionRecordRestService.ParametersCancelExecution  cancelParam = new ITestcaseExecutionRecordRestService.ParametersCancelExecution();
            cancelParam.requestId = request.getId();
            cancelParam.projectArea = params.projectArea;
            cancelParam.teamArea = params.teamArea;
            // The cancellation is posted through the result service by the request's numeric id,
            // scoped by the caller's project and team area.
            errSvc.postCancelExecution(cancelParam);
            // Only the first pending request is cancelled per call.
            break;
        }



        // The DTO reflects the group as it was fetched before the cancellation; only the elements
        // flag is taken from params.
        ToDTOParams dtoParam = new ToDTOParams();
        dtoParam.includeElements = params.includeElements;
        return executionResultGroupToDTO(executionResultGroup, dtoParam);
    }

    /**
     * Pauses a running group. Each element with an unfinished request is paused: manual script
     * results through the result service; remote requests already taken by a machine are left
     * running and mark the group as pausing; all others get the paused request state. The group
     * becomes PAUSED with a timestamp only if nothing is left running; otherwise only its pausing
     * flag is set. The transaction is retried on StaleDataException and gives up on the tenth.
     */
    @Override
    public ExecutionResultGroupDTO postPauseExecution(
            ParamsPostExecResultGroup params) throws TeamRepositoryException
    {       
    	IPermissionService permSvc = (IPermissionService)getService( IPermissionService.class );
        IRepositoryItemService rSvc = (IRepositoryItemService)getService( IRepositoryItemService.class );
        IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
        IExecutionResultRestService errSvc = (IExecutionResultRestService) getService(IExecutionResultRestService.class);
        ITransactionService txnSvc = (ITransactionService) getService(ITransactionService.class);
        ParamsGetExecResultGroup paramsGet = new ParamsGetExecResultGroup();
        paramsGet.id = params.id;
        paramsGet.externalId = params.externalId;
        paramsGet.itemId = params.itemId;
        paramsGet.stateId = params.stateId;
        paramsGet.projectArea = params.projectArea;
        paramsGet.teamArea = params.teamArea;
        IExecutionResultGroup[] ergs = getExecutionResultGroup(paramsGet);
        if(ergs.length == 0){
            throw new ItemNotFoundException(Messages.getClientString("Execution_ExecutionResultGroupRestService_1")); //$NON-NLS-1$
        }
        
        final IExecutionResultGroup executionResultGroup = ergs[0];
        if (params.stateId != null && !params.stateId.equals(CommonUtils.resolveStateId(executionResultGroup, rSvc))) {
            throw new StaleDataException();
        }
        
        ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord)rSvc.fetchItem(executionResultGroup.getExecutionRecord(), null);
        permSvc.assertPermissionProcessAreaHandle(tser.getProcessArea(),
                "com.ibm.rqm.planning.testsuite.execute", "execute"); //$NON-NLS-1$ //$NON-NLS-2$
        IExecutionResultGroup erg = null;
        int exceptionCount = 0;
        boolean isStaleDataException = false;
        // Up to ten attempts. exceptionCount counts stale failures, and the tenth one is rethrown
        // to the caller.
        do {
            try {
                isStaleDataException = false;
                erg = (IExecutionResultGroup) txnSvc.runInTransaction(false, new ITransactionRunnable<Object>() {
            
                    public Object run() throws TeamRepositoryException {
                        //Initiating pause
                        IAuditEventService auditSvc = (IAuditEventService) getService(IAuditEventService.class);
                        // The audit event records that a pause was started, even when it cannot
                        // complete yet.
                        auditSvc.createEvent(executionResultGroup, Messages.getClientString("TestSuitePauseInitiated"));
                        
                        boolean pausing = false;
                        List<ITestExecutionSuiteElement> elements = executionResultGroup.getElements();
                        IExecutionRequest request = null;
                        int progress = 0;
                        for (ITestExecutionSuiteElement element : elements) {
                            IExecutionRequestHandle reqH = element.getRequest();
                            IExecutionResult er = null;
                            if (reqH != null) {
                                request = (IExecutionRequest) rSvc.fetchItem(reqH, null).getWorkingCopy();
                                progress = request.getProgress();
                                if (progress == 100)
                                    continue;
                                
                                //find content item script
                                IExecutionResultHandle resultH = request.getTerResult();
                                // The request's test case result is only needed for manual
                                // scripts, whose pause goes through the result's own step
                                // execution call.
                                if (resultH != null)
                                    er = (IExecutionResult)rSvc.fetchItem(resultH, null);
                                IVersionedExecutionScriptHandle scripthandle = element.getVScript();
                                if (scripthandle != null) {
                                    IVersionedExecutionScript test = (IVersionedExecutionScript)rSvc.fetchItem(scripthandle, null);
                                    IExecutionScript script = scriptSvc.getExecutionScript(test);
                                    if (script != null) {
                                        if (script instanceof IManualExecutionScript) {
                                            if (er != null)  {
                                                //pause manual execution
                                                IExecutionResultRestService.ParamsPostStepExecution params = new IExecutionResultRestService.ParamsPostStepExecution();
                                                params.executionResult = er.getItemId().getUuidValue();
                                                params.ewiItemId = element.getExecutionRecord().getItemId().getUuidValue();
                                                errSvc.postPauseExecution(params);
                                                continue;
                                            }
                                        } else if (script instanceof IRemoteExecutionScript) {
                                            // A taken remote request is already running on a
                                            // machine, so its state is left alone and the group
                                            // stays in 'pausing'.
                                            if (request.isTaken()) {
                                                //if request is taken
                                                pausing = true;
                                                continue;
                                            }
                                        }                        
                                    }
                                    
                                }
                                // Reached for manual requests without a result, remote requests
                                // not yet taken, scripts of any other kind, and elements whose
                                // script cannot be resolved.
                                request.setState("com.ibm.rqm.executionframework.common.requeststate.paused"); //$NON-NLS-1$
                                TransactionUtils.saveItem(rSvc, request);
                                continue;    
                            }
                        }
                        
                        // The group's state is changed on a working copy of the instance fetched
                        // before the transaction.
                        IExecutionResultGroup retResult = (IExecutionResultGroup)executionResultGroup.getWorkingCopy();
                        if (!pausing) {
                            //all requests are paused, we can complete the pause of test suite
                            retResult.setState(IExecutionResultStateService.DefaultExecutionState.PAUSED.getId());
                            retResult.setPausedAtTime(System.currentTimeMillis());
                        } else {
                            //not all requests are paused, pause cannot be completed until all remote requests are paused.
                            retResult.setPausing(pausing);
                        }
                        return TransactionUtils.saveItem(rSvc, retResult);
                    }
                });
            } catch (StaleDataException e) {
                isStaleDataException = true;
                exceptionCount++;
                if (exceptionCount >= 10) {
                    throw e;
                }
            } catch (TeamOperationCanceledException e) {
                // Advice rejections are converted to a TeamRepositoryException with the report's
                // detail message and are not retried.
                IOperationReport report = e.getReport();
                String message = ProcessUtil
                        .getDetailedErrorMessageFromOperationReport(report);
                throw new TeamRepositoryException(message, e);
            }
        } while (isStaleDataException);
       
        ToDTOParams dtoParam = new ToDTOParams();
        dtoParam.includeElements = params.includeElements;
        return executionResultGroupToDTO(erg, dtoParam);
    }
    
    /**
     * Resumes a paused group. Unfinished element requests are released again: manual script
     * results through the result service, taken remote requests left as they are, and paused
     * requests reset to not taken or to awaiting reservation. The group then returns to
     * IN_PROGRESS with its pause span added to pausedDuration. As with pause, the transaction is
     * retried on stale data up to ten times.
     */
    @Override
    public ExecutionResultGroupDTO postResumeExecution(
            ParamsPostExecResultGroup params) throws TeamRepositoryException
    {
        IPermissionService permSvc = (IPermissionService)getService( IPermissionService.class );
        IRepositoryItemService rSvc = (IRepositoryItemService)getService( IRepositoryItemService.class );
        IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
        IExecutionResultRestService errSvc = (IExecutionResultRestService) getService(IExecutionResultRestService.class);
        ITransactionService txnSvc = (ITransactionService) getService(ITransactionService.class);
        
        ParamsGetExecResultGroup paramsGet = new ParamsGetExecResultGroup();
        paramsGet.id = params.id;
        paramsGet.externalId = params.externalId;
        paramsGet.itemId = params.itemId;
        paramsGet.projectArea = params.projectArea;
        paramsGet.teamArea = params.teamArea;
        IExecutionResultGroup[] ergs = getExecutionResultGroup(paramsGet);
        if(ergs.length == 0){
            throw new ItemNotFoundException(Messages.getClientString("Execution_ExecutionResultGroupRestService_1")); //$NON-NLS-1$
        }
        
        final IExecutionResultGroup executionResultGroup = ergs[0];        
        if (params.stateId != null && !params.stateId.equals(CommonUtils.resolveStateId(executionResultGroup, rSvc))) {
            throw new StaleDataException();
        }
        
        ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord)rSvc.fetchItem(executionResultGroup.getExecutionRecord(), null);
        permSvc.assertPermissionProcessAreaHandle(tser.getProcessArea(),
                "com.ibm.rqm.planning.testsuite.execute", "execute"); //$NON-NLS-1$ //$NON-NLS-2$
        // The project area of the record's process area decides the any-machine queueing option
        // below.
        IProjectAreaHandle projectAreaHandle = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(tser.getProcessArea());
        final IOptionRestService optSvc = (IOptionRestService) getService(IOptionRestService.class);
        final IReservationRestService reserSvc = (IReservationRestService) getService(IReservationRestService.class);
        IExecutionResultGroup erg = null;
        int exceptionCount = 0;
        boolean isStaleDataException = false;
        do {
            try {
                isStaleDataException = false;
                erg = (IExecutionResultGroup) txnSvc.runInTransaction(false, new ITransactionRunnable<Object>() {
            
                    public Object run() throws TeamRepositoryException {
                        IExecutionResultGroup retResult = (IExecutionResultGroup)executionResultGroup.getWorkingCopy();
                        List<ITestExecutionSuiteElement> elements = retResult.getElements();
                        IExecutionRequest request = null;
                        int progress = 0;
                        // Read once per attempt. It decides whether paused remote requests must
                        // first check for a machine reservation.
                        boolean isAllowTestQueueAnyMachine = PlanningRestUtil.isAllowTestQueueAnyMachine(optSvc, projectAreaHandle.getItemId());
                        for (ITestExecutionSuiteElement element : elements) {
                            IExecutionTaskResult er = null;
                            IExecutionRequestHandle reqH = element.getRequest();
                            if (reqH != null) {
                                request = (IExecutionRequest) rSvc.fetchItem(reqH, null);
                                progress = request.getProgress();
                                if (progress == 100)
                                { 
                                    continue;
                                }
                                
                                //find content item script
                                IExecutionResultHandle resultH = request.getTerResult();
                                if (resultH != null)
                                    er = (IExecutionResult)rSvc.fetchItem(resultH, null);
                                IVersionedExecutionScriptHandle scripthandle = element.getVScript();
                                IExecutionScript script = null;
                                if (scripthandle != null) {
                                    IVersionedExecutionScript test = (IVersionedExecutionScript)rSvc.fetchItem(scripthandle, null);
                                    script = scriptSvc.getExecutionScript(test);
                                    if (script != null) {
                                        if (script instanceof IManualExecutionScript) {
                                            if (er != null)  {
                                                // resume manual execution
                                                IExecutionResultRestService.ParamsPostStepExecution params = new IExecutionResultRestService.ParamsPostStepExecution();
                                                params.executionResult = er.getItemId().getUuidValue();
                                                params.ewiItemId = element.getExecutionRecord().getItemId().getUuidValue();
                                                errSvc.postResumeExecution(params);
                                                continue;
                                            }
                                        } else if (script instanceof IRemoteExecutionScript) {
                                            if (request.isTaken()) {
                                                //if request is taken
                                                continue;
                                            }
                                        }                        
                                    }
                                    
                                }
                                //if we cannot resolve the associated content item or script
                                //then we will set the request state as not taken
                                //if script exists and is not a remote one then request is not taken
                                //if paused it means it was taken by some execution machine before pausing                               
                                boolean setRequestState = false;
                                // Only paused requests change state. Requests in any other state
                                // are left as they are.
                                if (request.getState().equals("com.ibm.rqm.executionframework.common.requeststate.paused")) { //$NON-NLS-1$
                                    request = (IExecutionRequest) request.getWorkingCopy();
                                    
                                    boolean doReserveByArtifactCheck = ExecutionRestServiceUtil.isReservedByArtifactEnabled(request, optSvc);
                                    UUID reservedByArtifact = ExecutionRestServiceUtil.getReservedByArtifactId(request, rSvc);
                                    
                                    // For a remote script with any-machine queueing, the request
                                    // waits for a reservation unless its owner holds one on the
                                    // selected adapter's machine. Without a selected adapter, it
                                    // becomes not taken.
                                    if (script != null && script instanceof IRemoteExecutionScript && isAllowTestQueueAnyMachine) {
                                        IToolAdapterHandle adapterH = request.getSelectedAdapter();
                                        if (adapterH != null) {
                                            IToolAdapter adapter = (IToolAdapter)rSvc.fetchItem(adapterH, null);
                                            UUID machine = adapter.getMachine().getItemId();
                                            ReservationSummaryDTO reservation = ExecutionRestServiceUtil.getMachineReservedByUSer(reserSvc, machine, 
                                                    30,
                                                    request.getOwner().getItemId(), doReserveByArtifactCheck, reservedByArtifact);
                                            if (reservation == null) {
                                                //if test queue from any machine is allowed, we should check reservation for current user
                                                request.setState("com.ibm.rqm.executionframework.common.requeststate.awaitingreservation"); //$NON-NLS-1$
                                                setRequestState = true;
                                            }
                                        }
                                    }                                    
                                    // Every paused request that did not go to awaiting reservation
                                    // becomes not taken, which puts it back into the queue.
                                    if(!setRequestState) { 
                                        request.setState("com.ibm.rqm.executionframework.common.requeststate.nottaken"); //$NON-NLS-1$
                                    }                                   
                                    TransactionUtils.saveItem(rSvc, request);
                                }
                            }
                        }

                        retResult.setState(IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId());
                        retResult.setPausing(false);
                        long lastPaused = retResult.getPausedAtTime();
                        long curTime = System.currentTimeMillis();
                        // Adds the span since pausedAtTime. For example, paused at 5,000 ms and
                        // resumed at 65,000 ms adds 60,000 ms, and the stamp is cleared.
                        if (lastPaused > 0 && curTime > lastPaused) {
                            long totalPausedTime = retResult.getPausedDuration() + ( curTime - lastPaused);
                            retResult.setPausedDuration(totalPausedTime);
                            retResult.setPausedAtTime(0);
                        }
                        return TransactionUtils.saveItem(rSvc, retResult);
                    }
                });
            } catch (StaleDataException e) {
                isStaleDataException = true;
                exceptionCount++;
                if (exceptionCount >= 10) {
                    throw e;
                }
            } catch (TeamOperationCanceledException e) {
                IOperationReport report = e.getReport();
                String message = ProcessUtil
                        .getDetailedErrorMessageFromOperationReport(report);
                throw new TeamRepositoryException(message, e);
            }
        } while (isStaleDataException);
        
        ToDTOParams dtoParam = new ToDTOParams();
        dtoParam.includeElements = params.includeElements;
        return executionResultGroupToDTO(erg, dtoParam);
    }
    
    /**
     * Returns the first element whose request has the given numeric id, fetching each element's
     * request in turn. Returns null when none matches.
     */
    private ITestExecutionSuiteElement helperFindElementForRequest(List<ITestExecutionSuiteElement> elements,
            int requestId) throws TeamRepositoryException
    {
        IRepositoryItemService rSvc = getItemService();
        Iterator iterator = elements.iterator();
        ITestExecutionSuiteElement element;
        IExecutionRequest request;
        while(iterator.hasNext())
        {
            element = (ITestExecutionSuiteElement)iterator.next();
            request = (IExecutionRequest) rSvc.fetchItem(element.getRequest(), null);
            if(request.getId() == requestId)
            {
                return element;
            }
        }
        return null;
    }

	/**
	 * Passes a build link change on to the group's test case results through the result service's
	 * bulk change. The build record id is set, or removeBuildLink is set when the handle is null.
	 * The bulk call's team area is filled only when the group belongs to a team area, and its
	 * project area always comes from the group's process area. Nothing is posted when no element
	 * has a test case result.
	 */
	private void updateBuildRecordInER(IExecutionResultGroup erg,
			IBuildRecordHandle buildRecordHandle) throws TeamRepositoryException {
		List<ITestExecutionSuiteElement> elements = erg.getElements();
		IExecutionResultRestService execResultRestSvc = (IExecutionResultRestService) getService(IExecutionResultRestService.class);
		ArrayList<UUID> resultItemIds = new ArrayList<UUID>();
		for (ITestExecutionSuiteElement suiteElement : elements) {
			IExecutionTaskResultHandle taskResultHandle = suiteElement.getTaskResult();
			// Only IExecutionResultHandle results count; other kinds of task result are skipped.
			if(taskResultHandle != null && taskResultHandle instanceof IExecutionResultHandle){
				resultItemIds.add(taskResultHandle.getItemId());
			}
		}
		if(resultItemIds.size()>0){
			IExecutionResultRestService.ParamsPostBulkChangeExecResult params = new IExecutionResultRestService.ParamsPostBulkChangeExecResult();
			params.resultIds = resultItemIds.toArray(new UUID[resultItemIds.size()]);
			if(buildRecordHandle!=null){
				params.buildRecordItemId = buildRecordHandle.getItemId();
			}else{
				params.removeBuildLink = true;
			}
			IProcessAreaHandle processAreaHandle = erg.getProcessArea();
			if (ProcessUtil.isTeamArea(getItemService(), processAreaHandle.getItemId())) {
				params.teamArea = processAreaHandle.getItemId().getUuidValue();
			}
			params.projectArea = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(processAreaHandle).getItemId().getUuidValue();
			execResultRestSvc.postBulkChangeExecutionResultSummaryDTO(params);
		}
		
	}

	/**
	 * Marks every request of the group that still exists for scrapping by posting it with scrap
	 * set. The group's process area id is passed as the project area item id.
	 */
	private void prepareRequestsforScrap(IExecutionResultGroup erg)
			throws TeamRepositoryException {
		List<ITestExecutionSuiteElement> elements = erg.getElements();
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IAdapterRequestRestService execRequestRestSvc = (IAdapterRequestRestService) getService(IAdapterRequestRestService.class);
		for (ITestExecutionSuiteElement suiteElement : elements) {
			IExecutionRequestHandle requestH = suiteElement.getRequest();
			if (requestH != null && rSvc.itemExists(requestH)) {
				IAdapterRequestRestService.ParamsPostRequest requestParam = new IAdapterRequestRestService.ParamsPostRequest();
				requestParam.itemId = requestH.getItemId();
				requestParam.projectAreaItemId = erg
						.getProcessArea().getItemId().getUuidValue();
				requestParam.scrap = true;
				execRequestRestSvc.postCreateRequest(requestParam);
			}
		}

	}

    /**
     * Builds summary DTOs in input order. When defects or linked files have to come from the link
     * index (multi-stream projects with a configuration and a non-local defect link type), it
     * resolves them for all groups in one batch. Per-group defect resolution in
     * executionResultGroupToSummaryDTO uses the opposite condition, so exactly one of the two
     * paths handles defects.
     */
    @Override
    public ExecutionResultGroupSummaryDTO[] toSummaryDTO(IExecutionResultGroup[] resultGroups,
                ToDTOParams params) throws TeamRepositoryException {

            // A null options object means all defaults.
            if (params == null) {
                params = new ToDTOParams();
            }

            List<ExecutionResultGroupSummaryDTO> dtos = new ArrayList<ExecutionResultGroupSummaryDTO>();
            for (IExecutionResultGroup group : resultGroups) {
                dtos.add(executionResultGroupToSummaryDTO(group, params));
            }
            // resolve defects in a batch
            if (params.resolveDefects && params.isPLEMultiStreamEnabledInProject && params.gcConfigValue != null && !LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult")) {

                // processArea in the options holds the project area id used to scope the link
                // index query.
                IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(params.processArea);

                // gather up all the result handles
                List<IExecutionResultHandle> executionResultsList = new ArrayList<IExecutionResultHandle>();
                // Every test case result handle of every group is collected, so the link index is
                // queried only once.
                for (IExecutionResultGroup resultGroup : resultGroups) {
                    for (ITestExecutionSuiteElement suiteElement : resultGroup.getElements()) {
                        IExecutionTaskResultHandle taskResultHandle = suiteElement.getTaskResult();
                        if (taskResultHandle != null && taskResultHandle instanceof IExecutionResultHandle) {
                            IExecutionResultHandle executionResultHandle = (IExecutionResultHandle)taskResultHandle;
                            executionResultsList.add(executionResultHandle);
                        }
                    }
                }
                // resolve defects in a batch
                IExecutionResultHandle[] executionResults = executionResultsList.toArray(new IExecutionResultHandle[executionResultsList.size()]);
                Map<IExecutionResultHandle, Collection<TestArtifactWorkItemDTO>> defectMap = ExecutionResultRestService.findLinkIndexDefects(this, executionResults, projectAreaHandle, params.gcConfigValue);
                if (executionResultsList.size() > 0 && defectMap.size() > 0) {
                    // add resolved defects to DTO
                    for (int i = 0; i < resultGroups.length; i++) {
                        // dtos and resultGroups line up by index because exactly one DTO was added
                        // per group above.
                        IExecutionResultGroup resultGroup = resultGroups[i];
                        ExecutionResultGroupSummaryDTO dto = dtos.get(i);
                        for (ITestExecutionSuiteElement suiteElement : resultGroup.getElements()) {
                            IExecutionTaskResultHandle taskResultHandle = suiteElement.getTaskResult();
                            if (taskResultHandle != null && taskResultHandle instanceof IExecutionResultHandle) {
                                IExecutionResultHandle executionResultHandle = (IExecutionResultHandle)taskResultHandle;
                                Collection<TestArtifactWorkItemDTO> defects = defectMap.get(executionResultHandle);
                                if (defects != null && !defects.isEmpty()) {
                                    dto.getDefects().addAll(defects);
                                    dto.setDefectCount(dto.getDefects().size());
                                }
                            }
                        }
                        // With a limit set (not -1) and more defects than it allows, the list is
                        // cleared but defectCount keeps the full number. For example, limit 20
                        // with 25 defects sends count 25 and no entries.
                        if (params.resolveDefectsLimit != -1 && params.resolveDefectsLimit < dto.getDefects().size()) {
                            dto.getDefects().clear();
                        }
                    }
                }
            }

            // Linked files are resolved through the link index the same batched way, under the
            // same multi-stream and configuration conditions.
            if (params.resolveLinkedFiles && params.isPLEMultiStreamEnabledInProject &&  params.gcConfigValue != null) {
                addLinkIndexLinksToDTO(params.processArea, params.gcConfigValue, resultGroups, null, dtos, "http://galbenia.net/ns/ccm#References");
            }

            return dtos.toArray(new ExecutionResultGroupSummaryDTO[dtos.size()]);
        }


    /**
     * Builds one summary DTO. isPrintCmd stops after id and item id, and purged groups stop after
     * their basic flags. Otherwise it fills state, team area, current flag, suite, owner, creator,
     * plan, phase, points, step counts and test cell, and on request also counts, channels,
     * defects, custom attributes and categories, plus build and configuration info. Linked items
     * that cannot be found are skipped rather than failing the summary.
     */
    private ExecutionResultGroupSummaryDTO executionResultGroupToSummaryDTO(IExecutionResultGroup group,  ToDTOParams params)
            throws TeamRepositoryException {

        ExecutionResultGroupSummaryDTO dto = RestFactory.eINSTANCE.createExecutionResultGroupSummaryDTO();
        IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
        dto.setId(group.getId());
        dto.setItemId(group.getItemId().getUuidValue());

        if (params.isPrintCmd) {
            return dto;
        }


        dto.setName(group.getName());
        dto.setArchived(group.isArchived());
        dto.setPurged(group.isPurged());
        dto.setLocked(group.isLocked());
        // A null modification date is reported as the current time.
        if (group.modified() != null) {
            dto.setModified(Long.toString(group.modified().getTime()));
        } else {
            dto.setModified(Long.toString(System.currentTimeMillis()));
        }

        IContributorHandle modifiedBy = group.getModifiedBy();
        // modifiedBy is resolved only for archived or purged groups, which saves a contributor
        // fetch for all others.
        if (modifiedBy != null && (group.isArchived() || group.isPurged())) {
            IContributor contributor = (IContributor)rSvc.fetchItem(modifiedBy, null);
            dto.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO(contributor));
        }

        if (group.isPurged()) {
            // don't need to set all other fields
            return dto;
        }

        dto.setExternalId(group.getExternalId());
        dto.setStateId(CommonUtils.resolveStateIdValue(group, rSvc));
        dto.setEndTime(group.getEndTime());
        dto.setPausedDuration(group.getPausedDuration());
        dto.setRollupResult(group.isRollupResult());
        dto.setWorkflowState(group.getWorkflowState());
        dto.setWeight(group.getWeight());

        // getTeamAreaData returns null or an array whose first two entries are taken as the team
        // area id and name.
        String[] teamAreaData = getTeamAreaData(group.getProcessArea());
        if (teamAreaData != null) {
            dto.setTeamArea(teamAreaData[0]);
            dto.setTeamAreaName(teamAreaData[1]);
        }

        dto.setClonedForSnapshot(group.isClonedForSnapshot());
        if (group.isSetHistoricalTestPlan()) {
            dto.setTestPlanAtExecutionWorkflowState(group.getHistoricalTestPlanWorkflowStateId());
        }

        if (group.isSetHistoricalTestSuite()) {
            dto.setTestSuiteAtExecutionWorkflowState(group.getHistoricalTestSuiteWorkflowStateId());
        }

        // isCurrent is true only if the group's record names this group as its current result. A
        // record that can no longer be found gives 'NotCurrent'.
        boolean isCurrent = false;
        ITestSuiteExecutionRecordHandle tserHandle = (ITestSuiteExecutionRecordHandle)group.getExecutionRecord();
        if (tserHandle != null) {

            ITestSuiteExecutionRecord tser = null;
            try {
                tser = (ITestSuiteExecutionRecord)rSvc.fetchItem(tserHandle, null);
            } catch (ItemNotFoundException e) {
                // not going to fail if I can't find it
            }

            if (tser != null) {
                IExecutionResultGroupHandle currentResult = tser.getCurrentResult(rSvc);
                if (currentResult != null && currentResult.getItemId().equals(group.getItemId())) {
                    isCurrent = true;
                }
            }

            if (tser != null) {
                // get test suite name
                IVersionedTestSuiteHandle vSuiteHandle = tser.getVSuite();
                IVersionedTestSuite versionedSuite = null;
                if (vSuiteHandle != null) {
                    try {
                        versionedSuite = (IVersionedTestSuite)rSvc.fetchItem(vSuiteHandle, null);
                    } catch (ItemNotFoundException e) {
                        // not going to fail if I cannot find it
                    }
                }

                if (versionedSuite != null) {
                    ITestSuiteRestService suiteSvc = (ITestSuiteRestService)getService(ITestSuiteRestService.class);
                    ITestSuite testSuite = suiteSvc.getTestSuiteByRevision(versionedSuite, null);
                    // Snapshot suites are named with the snapshot's name in brackets, for example
                    // 'Smoke (Baseline 2)', and also carry the snapshot revision.
                    if (versionedSuite.isSnapshot()) {
                        dto.setTestSuiteName(new StringBuilder(String.valueOf(testSuite.getName())).append(" (").append(versionedSuite.getName()).append(")").toString());
                        dto.setTestSuiteSnapshotRevision(versionedSuite.getRevision());
                    } else {
                        dto.setTestSuiteName(testSuite.getName());
                    }

                    dto.setTestSuiteId(testSuite.getId());
                    dto.setTestSuiteVersionableItemId(versionedSuite.getItemId().getUuidValue());

                }
            }
        }
        dto.setIsCurrent((isCurrent) ? "Current" : "NotCurrent");

        IContributorHandle ownerhandle = group.getOwner();
        if (ownerhandle != null) {
            // Only the owner's name and user id are fetched.
            IContributor owner = (IContributor)rSvc.fetchItem(ownerhandle, new String[]{IContributor.NAME_PROPERTY, IContributor.USERID_PROPERTY});
            dto.setOwnerUserId(owner.getUserId());
            dto.setOwnerName(owner.getName());
        }

        if (group.getOriginator() != null) {
            IContributor createdBy = (IContributor)getItemService().fetchItem(group.getOriginator(), null);
            dto.setCreatedBy(ContributorDTOManager.getInstance().getContributorDTO(createdBy));
        }

        // The state id is resolved against the group's project area. 'Pausing' is reported only
        // while that state is IN_PROGRESS.
        if (group.getState() != null) {
            IProjectAreaHandle projectArea =  ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(group.getProcessArea());
            IExecutionResultState state = ((IExecutionResultStateService)getService(IExecutionResultStateService.class))
             .findStateById(group.getState(), projectArea);
            if (state != null) {
                dto.setState(state.getId());
                dto.setStateName(ExecutionResultUtil.getResultStateDisplayName(state));
                if (state.getId().equals(IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId()) && group.isPausing()) {
                    dto.setPausing(true);
                }
            }
        }

        IVersionedTestPlan vTestPlan = null;
        if (group.getVTestPlan() != null) {
            try {
                vTestPlan = (IVersionedTestPlan)rSvc.fetchItem(group.getVTestPlan(), null);
            } catch (ItemNotFoundException e) {
                // not going to fail if I cannot find it
            }
            if (vTestPlan != null) {
                ITestPlan testPlan = null;
                // A snapshot plan is read at the state recorded by the versioned plan, so the DTO
                // shows the plan as it was at that point.
                if (vTestPlan.isSnapshot()) {
                    IAuditableHandle testPlanHandle = (IAuditableHandle)ITestPlan.ITEM_TYPE.createItemHandle(
                            vTestPlan.getTestPlan().getItemId(), vTestPlan.getVersionStateId());
                    testPlan = (ITestPlan)rSvc.fetchState(testPlanHandle, IRepositoryItemService.COMPLETE);
                }
                else {
                    try {
                        testPlan =  (ITestPlan)rSvc.fetchItem(vTestPlan.getTestPlan(), IRepositoryItemService.COMPLETE);
                    } catch (ItemNotFoundException e) {
                        // not going to fail if I cannot find it
                    }
                }

                if (testPlan != null) {
                    dto.setTestPlanName(testPlan.getName());
                    dto.setTestPlanId(String.valueOf(testPlan.getId()));
                    dto.setTestPlanVersionableItemId(vTestPlan.getItemId().getUuidValue());
                }
            }
        }
        ITestPhaseHandle testPhaseHandle = group.getPhase();
        // The phase is reported only if it still exists. Its name is computed in the context of
        // the versioned plan found above, which may be null.
        if (testPhaseHandle != null && rSvc.itemExists(testPhaseHandle)) {
            ITestPhase testPhase =  (ITestPhase)rSvc.fetchItem(testPhaseHandle, IRepositoryItemService.COMPLETE);
            ISnapshotMapService snapshotMapSvc = (ISnapshotMapService)getService(ISnapshotMapService.class);
            dto.setPhaseName(TestPhaseUtil.getTestPhaseName(rSvc, snapshotMapSvc,vTestPlan, testPhase));
        }


        dto.setPointsAttempted(group.getPointsAttempted());
        dto.setPointsBlocked(group.getPointsBlocked());
        dto.setPointsFailed(group.getPointsFailed());
        dto.setPointsInconclusive(group.getPointsInconclusive());
        dto.setPointsPassed(group.getPointsPassed());
        dto.setPointsPermFailed(group.getPointsPermFailed());
        dto.setPointsDeferred(group.getPointsDeferred());
        dto.setScriptStepCount(group.getScriptStepCount());
        dto.setScriptStepCountAttempted(group.getScriptStepCountAttempted());
        dto.setScriptStepCountBlocked(group.getScriptStepCountBlocked());
        dto.setScriptStepCountDeferred(group.getScriptStepCountDeferred());
        dto.setScriptStepCountFailed(group.getScriptStepCountFailed());
        dto.setScriptStepCountInconclusive(group.getScriptStepCountInconclusive());
        dto.setScriptStepCountPassed(group.getScriptStepCountPassed());
        dto.setScriptStepCountPermFailed(group.getScriptStepCountPermFailed());

        ResourceCollectionHandle testcellH = group.getTestCell();
        if (testcellH != null) {
        	dto.setTestcellItemId(testcellH.getItemId());
        	ResourceCollection testcellName = (ResourceCollection)rSvc.fetchItem(testcellH, new String[]{LmPackage.eINSTANCE.getResourceCollection_Name().getName()});
        	dto.setTestcellName(testcellName.getName());
        }

        // Test case counts run a grouped query per group, so they are only computed when asked
        // for.
        if (params.includeTestCaseCounts) {
            dto.setCountsTestCase(computeTestCaseResultCounts(group));
        }

        if (params.resolveChannel) {
        	List<ChannelDTO> channels = getChannelDtos(group);
        	if (channels != null) {
        		dto.getChannels().addAll(channels);
        	}
        }

        // Per-group defect resolution, used whenever the batch link-index path in toSummaryDTO
        // does not apply.
        if (params.resolveDefects &&
                (!params.isPLEMultiStreamEnabledInProject || params.gcConfigValue == null || LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult"))) {

            // resolve all defect links
            ArrayList<IExecutionTaskResultHandle> elementResults = new ArrayList<IExecutionTaskResultHandle>();
            for (ITestExecutionSuiteElement suiteElement : group.getElements()) {
                IExecutionTaskResultHandle taskResultHandle = suiteElement.getTaskResult();
                if (taskResultHandle !=null && taskResultHandle instanceof IExecutionResultHandle) {
                    elementResults.add(taskResultHandle);
                }
            }

            if (elementResults.size() > 0) {
                ILinkService linkService = (ILinkService)getService(ILinkService.class);
                @SuppressWarnings("restriction")
                ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary)linkService.getServiceLibrary(ILinkServiceLibrary.class);

                List<IReference> wiRefs = ExecutionRestServiceUtil.getLinkedDefects(true, new String[]{"com.ibm.rqm.execution.linktype.eresultrelatedtodefect"},
                        elementResults.toArray(new IExecutionTaskResultHandle[elementResults.size()]), linkService, linkServiceLibrary);
                // Over the limit, only the count is sent and no defect DTOs are built. Otherwise
                // every resolvable link becomes a DTO, and links that cannot be resolved are
                // logged and left out of the count.
                if (params.resolveDefectsLimit != -1 && params.resolveDefectsLimit < wiRefs.size()) {
                    dto.setDefectCount(wiRefs.size());
                } else {
                for (IReference wiRef : wiRefs) {
                    if (wiRef.getLink() != null) {
                        TestArtifactWorkItemDTO workItemDTO = createTestArtifactWorkItemDTO(wiRef.getLink());
                        if (workItemDTO != null) {
                            dto.getDefects().add(workItemDTO);
                        } else {
                            log.debug(new StringBuilder("Result to defect link could not be resolved.  link: ").append(wiRef.getLink()).toString());
                        }
                    }
                }
                dto.setDefectCount(dto.getDefects().size());
            }

            } else {
                // A group with no test case results reports zero defects.
                dto.setDefectCount(0);
            }
        }

        if (params.includeCustomAttributes) {
            dto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(group));
        }

        IIntegrationService integSvc = (IIntegrationService) this.getService(IIntegrationService.class);
        ILinkService linkService = (ILinkService)getService(ILinkService.class);
        IInternalOslcService internalOslcSvc = (IInternalOslcService)getService(IInternalOslcService.class);
        // resolveLocalBuildRec returns the linked build record handle or null. Only the id and
        // name of the build record are fetched.
        IItemHandle brH = ExecutionBuildInfoUtil.resolveLocalBuildRec(getPublicRepositoryURL(), group, group, linkService,
                integSvc, internalOslcSvc, rSvc);
        if (brH != null) {
            IBuildRecord buildRecord = (IBuildRecord)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(brH,
                    new String[] { BuildintegrationPackage.eINSTANCE.getBuildRecord_Id().getName(),
                                   BuildintegrationPackage.eINSTANCE.getBuildRecord_Name().getName() });
            dto.setBuildItemId(buildRecord.getItemId().getUuidValue());
            dto.setBuildName(buildRecord.getName());
            dto.setBuildId(buildRecord.getId());
        }

        // Categories are resolved only on request in summaries, whereas the full DTO always
        // includes them.
        if (params.resolveCategories) {
            ICategoryHandle[] categoryHandles = (ICategoryHandle[])group.getCollections().toArray(new ICategoryHandle[group.getCollections().size()]);
            CategoryDTO[] categoryDTOs = this.categoriesToDTO(categoryHandles, (ICategoryRestService)getService(ICategoryRestService.class), (ITestArtifactCommon)getExecutionResultGroupService(), (ICategorizedItem)group, (IProcessAreaHandle)group.getProcessArea());
            dto.getCategories().addAll(Arrays.asList(categoryDTOs));
        }

        dto.setFgc(((IQualityManagerConfigurationExecutionService)getService(IQualityManagerConfigurationExecutionService.class)).getFGCInfoDTO(group));

        return dto;
    }

    /**
     * Returns channel DTOs for the group's channels, fetched in one call, or null when the group
     * has none. Callers treat null as nothing to add.
     */
    private List<ChannelDTO> getChannelDtos(IExecutionResultGroup erg) throws TeamRepositoryException {
    	List<ChannelHandle> channelHandleList = erg.getChannels();

    	if (channelHandleList == null || channelHandleList.size() == 0) {
    		return null;
    	}


    	ISavedChannelRestService cSvc = (ISavedChannelRestService)getService(ISavedChannelRestService.class);
		UUID[] channelIds = new UUID[channelHandleList.size()];
		int i = 0;
		for (ChannelHandle channelH : channelHandleList) {
			channelIds[i++] = channelH.getItemId();
		}
		ChannelDTO[] channelDtos = cSvc.getChannels(channelIds, false);
		return Arrays.asList(channelDtos);
    }

    /**
     * Converts groups in order. Nulls are skipped, and archived groups are skipped unless
     * includeArchived is set or the group is a snapshot clone.
     */
    @Override
	public ExecutionResultGroupDTO[] toDTO(IExecutionResultGroup[] executionResultGroups, ToDTOParams params) throws TeamRepositoryException {
    	List<ExecutionResultGroupDTO> executionResultGroupDTOs = new ArrayList<ExecutionResultGroupDTO>();
    	for (IExecutionResultGroup erg : executionResultGroups) {
    		if (erg != null && (erg.isClonedForSnapshot() || params.includeArchived || !erg.isArchived())){
    			executionResultGroupDTOs.add(executionResultGroupToDTO(erg, params));
    		}
    	}
		return executionResultGroupDTOs.toArray(new ExecutionResultGroupDTO[executionResultGroupDTOs.size()]);
	}

	/**
	 * Check the {@linkplain ToDTOParams} for settings on which attributes
	 * to include
	 * 
	 * @throws TeamRepositoryException
	 */
	private ExecutionResultGroupDTO executionResultGroupToDTO(IExecutionResultGroup executionResultGroup, IExecutionResultGroupRestService.ToDTOParams params) throws TeamRepositoryException {
    	// Fills the DTO from the group's own fields first, then from linked items. ToDTOParams
    	// flags decide elements, totals, custom attributes, signatures, rollups, channels, suite
    	// and variables. Categories, build, plan, phase and configuration are always resolved.
    	ExecutionResultGroupDTO ergDto = RestFactory.eINSTANCE.createExecutionResultGroupDTO();
    	IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
    	ergDto.setArchived(executionResultGroup.isArchived());
    	ergDto.setClonedForSnapshot(executionResultGroup.isClonedForSnapshot());
    	ergDto.setExternalId(executionResultGroup.getExternalId());
    	ergDto.setId(executionResultGroup.getId());
    	ergDto.setItemId(executionResultGroup.getItemId().getUuidValue());
    	ergDto.setSequentialExecution(executionResultGroup.isSequentialExecution());
    	// A script execution element marks a run of a single script across the suite.
    	if (executionResultGroup.getScriptExecutionElement() != null) {
    		ergDto.setSingleScriptExecution(true);
    	}
    	// Pass-variables and halt-on-failure are only sent for sequential runs, matching
    	// modifyERG, which only sets them in that case.
    	if (executionResultGroup.isSequentialExecution()) {
    		ergDto.setPassVariables(executionResultGroup.isPassVariables());
    		ergDto.setHaltOnFailure(executionResultGroup.isHaltOnFailure());
    	}
    	ergDto.setWorkflowState(executionResultGroup.getWorkflowState());
    	if (executionResultGroup.modified() != null) {
			ergDto.setModified(Long.valueOf(executionResultGroup.modified().getTime()).toString());
		} else {
			ergDto.setModified(Long.valueOf(System.currentTimeMillis()).toString());
		}
    	
    	IContributorHandle modifiedBy = executionResultGroup.getModifiedBy();
    	if (modifiedBy != null) {
    		IContributor contributor = (IContributor) rSvc.fetchItem(modifiedBy, null);
            ergDto.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO(contributor));
    	}
    	ergDto.setName(executionResultGroup.getName());
    	ergDto.setStartTime(executionResultGroup.getStartTime());
    	ergDto.setEndTime(executionResultGroup.getEndTime());
    	ergDto.setPausedDuration(executionResultGroup.getPausedDuration());
    	ergDto.setLocked(executionResultGroup.isLocked());
    	ergDto.setRollupResult(executionResultGroup.isRollupResult());
    	
    	// Fill in the team area information
    	String[] teamAreaData = getTeamAreaData(executionResultGroup.getProcessArea());
    	if (teamAreaData != null) {
    		ergDto.setTeamArea(teamAreaData[0]);
    		ergDto.setTeamAreaName(teamAreaData[1]);
    	}
    	
    	// Results can be in progress or completed.  Should be easy to tell if in progress or not...
    	if (RestUtils.isParameterSet(executionResultGroup.getState())) {
    		// The state DTO is looked up by id within the group's project area, and the first
    		// match is used.
    		IExecutionResultStateRestService.ParamsGetResultStates esParams = new IExecutionResultStateRestService.ParamsGetResultStates();
	    	IExecutionResultStateRestService resultStateSvc = (IExecutionResultStateRestService)getService(IExecutionResultStateRestService.class);
	    	esParams.id = executionResultGroup.getState();
	    	esParams.projectArea = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(executionResultGroup.getProcessArea()).getItemId().getUuidValue();
	    	ExecutionResultStateDTO[] stateDTOs = resultStateSvc.getExecutionResultStatesDTO(esParams);
	    	if (stateDTOs != null && stateDTOs.length > 0) {
	    		ergDto.setState(stateDTOs[0]);
	    	}
    		if (executionResultGroup.getState().equals(IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId()) &&
	    			executionResultGroup.isPausing()) {
	        	ergDto.setPausing(true);
	        }
    	}

        // Clients send this value back as stateId, and the write methods compare it with the
        // current state to detect stale updates.
        ergDto.setStateId(CommonUtils.resolveStateIdValue(executionResultGroup, rSvc));
    	
    	ergDto.setEndTime(executionResultGroup.getEndTime());

    	IContributorHandle ownerH = executionResultGroup.getOwner();
    	if (ownerH != null) {
    		IContributor owner = (IContributor)rSvc.fetchItem(ownerH, null);
    		ergDto.setOwner(ContributorDTOManager.getInstance().getContributorDTO(owner));
    	}
    	IContributorHandle originatorH = executionResultGroup.getOriginator();
    	if (originatorH != null) {
    		IContributor originator = (IContributor)rSvc.fetchItem(originatorH, null);
    		ergDto.setOriginator(ContributorDTOManager.getInstance().getContributorDTO(originator));
    	}

    	// Fill in the build information
        IIntegrationService integSvc = (IIntegrationService)getService(IIntegrationService.class);
        ILinkService linkService = (ILinkService)getService(ILinkService.class);
        IInternalOslcService internalOslcSvc = (IInternalOslcService)getService(IInternalOslcService.class);
        IItemHandle brH = ExecutionBuildInfoUtil.resolveLocalBuildRec(getPublicRepositoryURL(), executionResultGroup, executionResultGroup, linkService, integSvc, internalOslcSvc, rSvc);
        if (brH != null) {
            IBuildRecord buildRecord = (IBuildRecord)rSvc.fetchItem(brH, new String[] { BuildintegrationPackage.eINSTANCE.getBuildRecord_Id().getName(),
                                                                                        BuildintegrationPackage.eINSTANCE.getBuildRecord_Name().getName() });
            ergDto.setBuildItemId(buildRecord.getItemId().getUuidValue());
            ergDto.setBuildName(buildRecord.getName());
            ergDto.setBuildId(buildRecord.getId());
            
            // The parent build definition is looked up by build record id within the group's
            // project area.
            IProjectAreaHandle projectArea = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(executionResultGroup.getProcessArea());
            IBuildDefinition bdef = ((IBuildDefinitionService)getService(IBuildDefinitionService.class) ).findBuildDefinitionWithBuildRecordId(buildRecord.getId(), false, projectArea);
            if (bdef != null) {
            	ergDto.setParentBuildDefName(bdef.getName());
            }
        }
    	

    	// Get the elements DTOs if requested
    	List<ITestExecutionSuiteElement> elements = executionResultGroup.getElements();
    	// includeElements takes precedence. Totals are computed only when elements are not
    	// returned.
    	if (params.includeElements) {
    		for (ITestExecutionSuiteElement testExecutionSuiteElement : elements) {
		    	ergDto.getElements().add(testExecutionSuiteElementToDTO(testExecutionSuiteElement, params));
    		}
    	} else if (params.includeTotalElementsPoint) {
		    
	    	long totalWeight                 = 0;
            long totalPointsPassed           = 0;
            long totalPointsFailed           = 0;
            long totalPointsBlocked          = 0;
            long totalPointsInconclusive    = 0;
            long totalPointsAttempted        = 0;
            long totalPointsPermFailed       = 0;
            long totalPointsDeferred         = 0;

            // Totals sum weight and each kind of point over the elements' test case results.
            // Elements without one, or with another kind of task result, add nothing. For example,
            // results weighing 3 and 5 give a total weight of 8.
            for (ITestExecutionSuiteElement testExecutionSuiteElement : elements) {
		    	IExecutionTaskResultHandle taskResultHandle = testExecutionSuiteElement.getTaskResult();

		    	if(taskResultHandle instanceof IExecutionResultHandle){
		    		IExecutionResult executionResult = (IExecutionResult)rSvc.fetchItem(taskResultHandle, null);
		    		
		    		totalWeight                 += executionResult.getWeight();
                    totalPointsPassed           += executionResult.getPointsPassed();
                    totalPointsFailed           += executionResult.getPointsFailed();
                    totalPointsAttempted        += executionResult.getPointsAttempted();
                    totalPointsBlocked          += executionResult.getPointsBlocked();
                    totalPointsInconclusive    += executionResult.getPointsInconclusive();
                    totalPointsPermFailed       += executionResult.getPointsPermFailed();
                    totalPointsDeferred         += executionResult.getPointsDeferred();
                    
		    	}
	    	}

            ergDto.setTotalElementWeight(totalWeight);
            ergDto.setTotalElementPointsPassed(totalPointsPassed);
            ergDto.setTotalElementPointsFailed(totalPointsFailed);
            ergDto.setTotalElementPointsBlocked(totalPointsBlocked);
            ergDto.setTotalElementPointsInconclusive(totalPointsInconclusive);
            ergDto.setTotalElementPointsAttempted(totalPointsAttempted);
            ergDto.setTotalElementPointsPermFailed(totalPointsPermFailed);
            ergDto.setTotalElementPointsDeferred(totalPointsDeferred);
    	}
		
    	// Test plan information
    	IVersionedTestPlanHandle vTestPlanH = executionResultGroup.getVTestPlan();
    	IVersionedTestPlan vTestPlan = null;
    	if (vTestPlanH != null) {
    	    try {
                vTestPlan = (IVersionedTestPlan) rSvc.fetchItem(vTestPlanH, null);
            }
            catch (ItemNotFoundException e1) {
            }
    	    if (vTestPlan != null) {
                ergDto.setTestPlanVersionableItemId(vTestPlan.getItemId().getUuidValue());
                ITestPlan testPlan = null;
                // Snapshot plans show 'plan name (snapshot name)' and the revision, with the plan
                // read at the recorded state.
                if(vTestPlan.isSnapshot()) {
                    IAuditableHandle testPlanHandle = (IAuditableHandle)ITestPlan.ITEM_TYPE.createItemHandle(vTestPlan.getTestPlan().getItemId(), vTestPlan.getVersionStateId());
                    testPlan = (ITestPlan)rSvc.fetchState(testPlanHandle, null);
                    // Set the snapshot name and revision
                    ergDto.setTestPlanName(testPlan.getName() + " (" + vTestPlan.getName() + ")");
                    ergDto.setTestPlanSnapshotRevision(vTestPlan.getRevision());
                } else {
                    try {
                        testPlan = (ITestPlan) rSvc.fetchItem(vTestPlan.getTestPlan(),IRepositoryItemService.COMPLETE);
                    }
                    catch (ItemNotFoundException e) {
                    }
                    if (testPlan != null) {
                        ergDto.setTestPlanName(testPlan.getName());
                    }
                }
                if (testPlan != null) {
                    // Test plan item id
                    ergDto.setTestPlanItemId(testPlan.getItemId().getUuidValue());
                    ergDto.setTestPlanId(String.valueOf(testPlan.getId()));
                }
            }
    	}

    	// Only the plan's workflow state at execution time is kept for the historical plan.
    	if (executionResultGroup.isSetHistoricalTestPlan()) {
    		HistoricalArtifactDTO historicalPlanDTO = RestFactory.eINSTANCE.createHistoricalArtifactDTO();
    		historicalPlanDTO.setWorkflowState(executionResultGroup.getHistoricalTestPlanWorkflowStateId());
    		ergDto.setHistoricalTestPlan(historicalPlanDTO);
		}
    	
    	// Phase Info
    	ITestPhaseHandle testPhaseHandle = executionResultGroup.getPhase();
    	// The phase is resolved only if it still exists, and it is named relative to the versioned
    	// plan fetched above.
    	if(testPhaseHandle != null && rSvc.itemExists(testPhaseHandle)){
    		ITestPhase testPhase = (ITestPhase) rSvc.fetchItem(testPhaseHandle,IRepositoryItemService.COMPLETE);
    		ISnapshotMapService snapshotMapSvc = (ISnapshotMapService)getService(ISnapshotMapService.class);
    		
    		
    		ergDto.setPhaseName(TestPhaseUtil.getTestPhaseName(rSvc,snapshotMapSvc,vTestPlan,testPhase));
    		
    		ergDto.setPhaseItemId(testPhase.getItemId().getUuidValue());
    	}

    	// Custom attributes
    	if(params.includeCustomAttributes){
    		ergDto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(executionResultGroup));
    	}

    	// eSignatures
    	if (params.resolveESignatureRecords) {
    		ergDto.getESignatureRecords().addAll(getESignatureRecordsDTOs(executionResultGroup.getESignatureRecords()));
    	}
    	// Lists rolled-up groups and sums their run time as end minus start minus paused time. A
    	// group run from 1,000 to 61,000 ms with 10,000 ms paused adds 50,000 ms. The summed
    	// paused time replaces the group's own pausedDuration in the DTO.
    	if(params.resolveRollupResult) {
    		List<IExecutionTaskResultHandle> taskResultList =  executionResultGroup.getRollupFromPreviousResults();
    		int totalDuration = 0;
    		int totalPauseDuration = 0;
    		if(taskResultList != null && taskResultList.size() > 0) {
    			for(IExecutionTaskResultHandle taskResult : taskResultList) {
    				// Every rolled-up handle is cast to a group, so it must refer to one.
    				IExecutionResultGroup erg = (IExecutionResultGroup) rSvc.fetchItem(taskResult, null);
    				MinimalResultDTO rollupResultDTO = RestFactory.eINSTANCE.createMinimalResultDTO();
    				rollupResultDTO.setId(String.valueOf(erg.getId()));
    				rollupResultDTO.setItemId(erg.getItemId().getUuidValue());
    				rollupResultDTO.setName(erg.getName());
    				if(erg.getState() != null) {
    					rollupResultDTO.setVerdict(erg.getState());
    				}
    				ergDto.getRolledUpFromPreviousExecution().add(rollupResultDTO);
    				// Add up the total rollup Result duration
    				totalDuration += erg.getEndTime() - erg.getStartTime();
    				if(erg.getPausedDuration() > 0) {
    					totalDuration -= erg.getPausedDuration();
    				}
    				totalPauseDuration += erg.getPausedDuration();
    			}
    			ergDto.setTotalExecutionDurationForRollupResults(totalDuration);
    			ergDto.setPausedDuration(totalPauseDuration);
    		}
    	}
        // --- Categories
        ICategoryHandle[] categoryHandles = executionResultGroup.getCollections().toArray(
                new ICategoryHandle[executionResultGroup.getCollections().size()]);
        
        // Categories are always included in the full DTO and are resolved with the group service
        // as the artifact helper.
        CategoryDTO[] categoryDTOs = categoriesToDTO(categoryHandles,(ICategoryRestService)getService(ICategoryRestService.class),(ITestArtifactCommon)getExecutionResultGroupService(),(ICategorizedItem)executionResultGroup,(IProcessAreaHandle)executionResultGroup.getProcessArea());
        
        ergDto.getCategories().addAll(Arrays.asList(categoryDTOs));
        // --- points
        ergDto.setWeight(executionResultGroup.getWeight());
        ergDto.setPointsAttempted(executionResultGroup.getPointsAttempted());
        ergDto.setPointsBlocked(executionResultGroup.getPointsBlocked());
        ergDto.setPointsFailed(executionResultGroup.getPointsFailed());
        ergDto.setPointsInconclusive(executionResultGroup.getPointsInconclusive());
        ergDto.setPointsPassed(executionResultGroup.getPointsPassed());
        ergDto.setPointsPermFailed(executionResultGroup.getPointsPermFailed());
        ergDto.setPointsDeferred(executionResultGroup.getPointsDeferred());
        // test cell
        ResourceCollectionHandle testcellH = executionResultGroup.getTestCell();
        if (testcellH != null) {
        	ergDto.setTestcellItemId(testcellH.getItemId());
        	ResourceCollection testcellName = (ResourceCollection) rSvc.fetchItem(testcellH, new String[] { LmPackage.eINSTANCE.getResourceCollection_Name().getName() });
        	ergDto.setTestcellName(testcellName.getName());	
        }
        if (params.includeTestCaseCounts) {        	
        	ergDto.setCountsTestCase(computeTestCaseResultCounts(executionResultGroup)); 
        }
        
        if (params.resolveChannel) {
        	List<ChannelDTO> channels = getChannelDtos(executionResultGroup);
            if (channels != null) {
            	ergDto.getChannels().addAll(channels); 
            }
        }
        
        ITestSuiteExecutionRecordHandle tserHandle = (ITestSuiteExecutionRecordHandle) executionResultGroup.getExecutionRecord();
        ITestSuiteExecutionRecord tser = null;
        // The configuration comes from the group itself, or from its record when the group has
        // none.
        AssetConfigurationHandle configH = executionResultGroup.getConfiguration();
        if (tserHandle != null) {
            try {
                tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(tserHandle, null);
            }
            catch (ItemNotFoundException e1) {
                // no-op
            }
            if (tser != null) {
                ergDto.setTserId(tser.getId());
                ergDto.setTserItemId(tser.getItemId().getUuidValue());
                ergDto.setTserName(tser.getName());
                if (configH == null) {
                    configH = tser.getConfiguration();
                }
            }
        }
        if (configH != null) {
            ergDto.setConfigurationItemId(configH.getItemId().getUuidValue());
        }
        // Suite details are resolved only with resolveTestSuite and a found record. Snapshot
        // suites are read again at the recorded state to get the name they had then.
        if (params.resolveTestSuite && tser != null) {
            IVersionedTestSuiteHandle vSuiteHandle = tser.getVSuite();
            if (vSuiteHandle != null) {
                IVersionedTestSuite versionedSuite = null;
                try {
                    versionedSuite = (IVersionedTestSuite) rSvc.fetchItem(vSuiteHandle, null);
                }
                catch (ItemNotFoundException e) {
                    // no-op
                }
                if (versionedSuite != null) {
                    ITestSuiteRestService suiteSvc = (ITestSuiteRestService)getService(ITestSuiteRestService.class);
                    ITestSuite testSuite = suiteSvc.getTestSuiteByRevision(versionedSuite, null);
                    if (versionedSuite.isSnapshot()) {
                        IAuditableHandle testSuiteHandle = (IAuditableHandle)ITestSuite.ITEM_TYPE.createItemHandle(versionedSuite.getTestSuite().getItemId(), versionedSuite.getVersionStateId());
                        testSuite = (ITestSuite) rSvc.fetchState(testSuiteHandle, null);
                        ergDto.setTestSuiteName(testSuite.getName() + " (" + versionedSuite.getName() + ")");
                        ergDto.setTestSuiteSnapshotRevision(versionedSuite.getRevision());
                    } else {
                    	ergDto.setTestSuiteName(testSuite.getName());
                    }
                    ergDto.setTestSuiteItemId(testSuite.getItemId().getUuidValue());
                    ergDto.setTestSuiteId(testSuite.getId());
                    ergDto.setTestSuiteVersionableItemId(versionedSuite.getItemId().getUuidValue());
                }
            }
        }
        
        if (executionResultGroup.isSetHistoricalTestSuite()) {
    		HistoricalArtifactDTO historicalSuiteDTO = RestFactory.eINSTANCE.createHistoricalArtifactDTO();
    		historicalSuiteDTO.setWorkflowState(executionResultGroup.getHistoricalTestSuiteWorkflowStateId());
    		ergDto.setHistoricalTestSuite(historicalSuiteDTO);
    	}
        
        // Fill in the variables

    	if (params.resolveVariables) {
	        // Variables come from two places: the group's variable map, and the execution variable
	        // names, whose values are stored in medium string extensions keyed by the variable
	        // name's item id.
	        Map<String, IVariableValue> varMap = executionResultGroup.getVariableMap();
	        Set<String> variables = varMap.keySet();
	        for (String variableName : variables) {
	        	IVariableValue value = varMap.get(variableName);
	        	VariableMapEntryDTO varDto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createVariableMapEntryDTO();
	        	varDto.setName(variableName);
	        	varDto.setValue(value.getValue());
	        	ergDto.getVariableMap().add(varDto);	
			}
	        
	        List<IVariableNameHandle> execVarNames = executionResultGroup.getExecutionVariableNames();
	        if (execVarNames != null) {
	        	for (IVariableNameHandle varNameH : execVarNames) {
	        		IVariableName varName = ((IExecutionResultService) getService(IExecutionResultService.class)).fetchVariableName(varNameH);
	        		String value = executionResultGroup.getMediumStringExtension(varNameH.getItemId().getUuidValue());
	        		VariableMapEntryDTO varDto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createVariableMapEntryDTO();
		        	varDto.setName(varName.getName());
		        	varDto.setValue(value);
		        	ergDto.getVariableMap().add(varDto);	
	        	}
	        }
    	}
    	// FGC
        ergDto.setFgc(((IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class)).getFGCInfoDTO(executionResultGroup));
    	return ergDto;
    }

    /**
     * Builds one element DTO. Adapter id and index are always set. Then come the test case
     * execution record's summary and, depending on ToDTOParams flags, its plan, phase, default
     * script, test case and configuration, followed by the element's own resolved script, request
     * and test case result.
     */
    private TestExecutionSuiteElementSummaryDTO testExecutionSuiteElementToDTO(
                                                                               ITestExecutionSuiteElement testSuiteElement,
                                                                               ToDTOParams params)
            throws TeamRepositoryException {
        TestExecutionSuiteElementSummaryDTO elementDTO = RestFactory.eINSTANCE
                .createTestExecutionSuiteElementSummaryDTO();

        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

        elementDTO.setAdapterId(testSuiteElement.getAdapterId());
        elementDTO.setIndex(testSuiteElement.getIndex());

        /*
         * A suite element is not guaranteed to have an associated execution
         * record. Therefore if no record, no attempt to retrieve additional data.
         */
        IExecutionRecordHandle eRecordH = testSuiteElement.getExecutionRecord();
        if (eRecordH != null) {
            String[] terProfile = null;
            // Any flag that needs the record's linked items fetches it completely. Otherwise only
            // id, name, archived and weight are loaded, which is all the summary reads. Plan,
            // phase, scripts, test case and configuration are used only behind those same flags.
            if (params.includeConfiguration || params.includeTestcase
                    || params.includeTestPhase || params.includeTestPlan
                    || params.includeTestScript) {
                terProfile = IRepositoryItemService.COMPLETE;
            } else {
                /*
                 * Only the few properties needed for the summary are fetched.
                 */
                terProfile = new String[]{
                        ExecutionPackage.eINSTANCE.getExecutionRecord_Id()
                                .getName(),
                        ExecutionPackage.eINSTANCE.getExecutionRecord_Name()
                                .getName(),
                        ExecutionPackage.eINSTANCE.getExecutionRecord_Archived()
                                .getName(),
                        ExecutionPackage.eINSTANCE.getExecutionRecord_Weight()
                                .getName() };
            }
            ITestcaseExecutionRecord ewi = (ITestcaseExecutionRecord) ((IRepositoryItemService) getService(
                    IRepositoryItemService.class)).fetchItem(eRecordH,
                            terProfile);

            elementDTO.setEwiId(ewi.getId());
            elementDTO.setEwiitemId(ewi.getItemId().getUuidValue());
            elementDTO.setEwiName(ewi.getName());
            elementDTO.setEwiIsArchived(ewi.isArchived());
            elementDTO.setEwiStateId(CommonUtils.resolveStateIdValue(ewi, rSvc));
            elementDTO.setEwiWeight(ewi.getWeight());

            IVersionedTestPlanHandle versionableTestPlanHandle = ewi
                    .getTestPlan();
            IVersionedTestPlan versionableTestPlan = null;
            // The plan id, name and versionable id come from fetching the versioned plan and then
            // its plan.
            if (params.includeTestPlan && versionableTestPlanHandle != null) {
                versionableTestPlan = (IVersionedTestPlan) rSvc.fetchItem(
                        versionableTestPlanHandle,
                        IRepositoryItemService.COMPLETE);
                ITestPlanHandle testPlanHandle = versionableTestPlan
                        .getTestPlan();
                ITestPlan testPlan = (ITestPlan) rSvc.fetchItem(testPlanHandle,
                        IRepositoryItemService.COMPLETE);
                elementDTO.setEwiPlanId(testPlan.getId());
                elementDTO.setEwiPlanName(testPlan.getName());
                elementDTO.setEwiPlanVersionableItemId(
                        versionableTestPlanHandle.getItemId().getUuidValue());
            }

            ITestPhaseHandle testPhaseHandle = ewi.getPhase();
            // The phase goes through getTestPhaseStateIfNecessary, and only when it still exists.
            if (params.includeTestPhase && testPhaseHandle != null
                    && rSvc.itemExists(testPhaseHandle)) {
                ITestPhase testPhase = ExecutionRestServiceUtil
                        .getTestPhaseStateIfNecessary(ewi, rSvc);
                ISnapshotMapService snapshotMapSvc = (ISnapshotMapService) getService(
                        ISnapshotMapService.class);
                elementDTO.setEwiPhaseName(TestPhaseUtil.getTestPhaseName(rSvc,
                        snapshotMapSvc, versionableTestPlan, testPhase));
                elementDTO.setEwiPhaseItemId(
                        testPhase.getItemId().getUuidValue());
            }

            IVersionedExecutionScriptHandle defaultScriptHandle = ewi
                    .getVDefaultScript();
            // Sends the default script's id, name, state and type id. The type is resolved by id
            // or name in the script's process area.
            if (params.includeTestScript && defaultScriptHandle != null) {
                IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(
                        IExecutionScriptService.class);
                IVersionedExecutionScript defaultScript = (IVersionedExecutionScript) rSvc
                        .fetchItem(defaultScriptHandle, null);
                IExecutionScript script = scriptSvc
                        .getExecutionScript(defaultScript);
                elementDTO.setEwiDefaultScriptId(script.getId());
                elementDTO.setEwiDefaultScriptName(script.getName());
                elementDTO.setEwiDefaultScriptItemId(
                        defaultScript.getItemId().getUuidValue());
                elementDTO.setEwiDefaultScriptStateId(
                        CommonUtils.resolveStateIdValue(script, rSvc));

                SimpleExtensionType type = scriptSvc
                        .getTypeByIdOrName(script.getProcessArea(), script.getScriptType());
                elementDTO.setEwiDefaultScriptTypeId(type.getId());
            }

            // The test case DTO is minimal unless includeFullTestcase is set.
            // includeFlattenedTestCase asks for minimal scripts inside it.
            if (params.includeTestcase) {
                IVersionedTestCaseHandle versioneableTestCaseHandle = ewi
                        .getTestCase();
                IVersionedTestCase versionedTestCase = (IVersionedTestCase) rSvc
                        .fetchItem(versioneableTestCaseHandle, null);
                ITestCaseRestService.ParamsToTestCaseDTO dtoParam = new ITestCaseRestService.ParamsToTestCaseDTO();
                dtoParam.processArea = params.processArea;
                dtoParam.resolveMinimalTestCase = !params.includeFullTestcase;
                dtoParam.resolveMinimalTestScript = params.includeFlattenedTestCase;

                TestCaseDTO[] tcDTOs = ((ITestCaseRestService) getService(
                        ITestCaseRestService.class)).toTestCasesDTO(
                                new IVersionedTestCase[]{versionedTestCase},
                                dtoParam);
                if (tcDTOs.length > 0) {
                    TestCaseDTO tc = tcDTOs[0];
                    elementDTO.setTestCase(tc);
                }
            }

            AssetConfigurationHandle configH = ewi.getConfiguration();
            if (params.includeConfiguration && configH != null) {
                elementDTO.setEwiConfigurationItemId(
                        configH.getItemId().getUuidValue());
                elementDTO.setEwiConfigurationName(
                        ExecutionRestServiceUtil.getConfigurationName(rSvc,
                                configH));
            }

        }

        /* fetch resolved versioneable script, if it has one */
        IVersionedExecutionScriptHandle scriptHandle = testSuiteElement
                .getVScript();
        // The element's own resolved script, reported separately from the record's default script.
        if (params.includeTestScript && scriptHandle != null) {
            IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(
                    IExecutionScriptService.class);
            IVersionedExecutionScript vScript = (IVersionedExecutionScript) rSvc
                    .fetchItem(scriptHandle, null);
            IExecutionScript script = scriptSvc
                    .getExecutionScript(vScript);
            elementDTO.setScriptId(script.getId());
            elementDTO.setScriptItemId(vScript.getItemId().getUuidValue());
            elementDTO.setScriptName(script.getName());
            SimpleExtensionType type = scriptSvc
                    .getTypeByIdOrName(script.getProcessArea(), script.getScriptType());
            elementDTO.setScriptTypeId(type.getId());
            elementDTO.setScriptStateId(
                    CommonUtils.resolveStateIdValue(script, rSvc));
        }

        // A request that no longer exists is reported as a synthetic finished request with
        // progress 100 and the complete state.
        if (params.includeRequest
                && testSuiteElement.getRequest() != null) {
            try {
                boolean exist = rSvc.itemExists(testSuiteElement.getRequest());
                if (exist) {
                    IExecutionRequest request = (IExecutionRequest) rSvc
                            .fetchItem(testSuiteElement.getRequest(), null);
                    AdapterRequestDTO[] requestDTO = ((IAdapterRequestRestService) getService(
                            IAdapterRequestRestService.class))
                                    .toDTO(new IExecutionRequest[]{request},
                                            null);
                    elementDTO.setRequest(requestDTO[0]);
                } else {
                    AdapterRequestDTO requestDTO = RestFactory.eINSTANCE
                            .createAdapterRequestDTO();
                    requestDTO.setProgress(100);
                    SimpleExtensionType requestState = AdapterRequestStateTypeRegistry
                            .getInstance()
                            .getTypeById("com.ibm.rqm.executionframework.common.requeststate.complete"); //$NON-NLS-1$
                    requestDTO.setState(requestState);
                    elementDTO.setRequest(requestDTO);
                }
            } catch (ItemNotFoundException e) {
                // A request that disappears between the existence check and the fetch is logged,
                // and the element is left without a request.
                LogUtils.error("com.ibm.rqm.execution.service", e, //$NON-NLS-1$
                        "EXEC_RESULT_GROUP_ITEM_NOT_FOUND_ERROR", //$NON-NLS-1$
                        new Object[]{e.getMessage()});
            }
        }

        if (params.includeResult && testSuiteElement
                .getTaskResult() != null) {
            IExecutionTaskResultHandle taskResultHandle = testSuiteElement
                    .getTaskResult();
            // Only test case results are converted. Full DTOs are built with includeFullResult,
            // minimal ones otherwise.
            if (taskResultHandle instanceof IExecutionResultHandle) {
                IExecutionResult caseResult = (IExecutionResult) rSvc
                        .fetchItem(taskResultHandle, null);
                ExecutionResultDTO[] resultsDTO = null;
                if (params.includeFullResult) {
                    resultsDTO = ((IExecutionResultRestService) getService(
                            IExecutionResultRestService.class)).toDTO(
                                    new IExecutionResult[]{caseResult},
                                    new IExecutionResultRestService.ParamsToExecResultDTO());
                } else {
                    resultsDTO = ((IExecutionResultRestService) getService(
                            IExecutionResultRestService.class))
                                    .toMinimalDTO(
                                            new IExecutionResult[]{caseResult});
                }
                elementDTO.setResult(resultsDTO[0]);
            }
        }
        return elementDTO;
    }

    /**
     * Archives or unarchives groups, given as a UUID list or as a single uuid_erg, and returns how
     * many changed. Permission to archive is checked per process area, groups already in the
     * requested state are skipped, and each change runs in its own transaction. In-progress groups
     * first have their requests cancelled. Archiving goes through an advised operation and
     * notifies the archived-log handlers, while unarchiving saves directly through the group
     * service.
     */
    @Override
    public int postArchiveERG(final ParamsArchiveERG params)
            throws TeamRepositoryException {
        if (!RestUtils.isParameterSet(params.projectArea)) {
            throw new TeamRepositoryException(
                    Messages.getClientString("Execution_ProjectAreaNotProvided")); //$NON-NLS-1$
        }

        boolean multiple = RestUtils.isParameterSet(params.uuids);
        int nUuids = multiple ? params.uuids.length : 1;
        // One-element array so that the anonymous transaction runnable can increment the count.
        final int[] modifiedArray = new int[1];

        IItemHandle[] handles = new IItemHandle[nUuids];
        // The UUID list is used when it is present or when no single uuid_erg was given. Its
        // stateIds apply only if there is exactly one per UUID; otherwise the current states are
        // fetched.
        if (!RestUtils.isParameterSet(params.uuid_erg) || multiple) {
            boolean hasStateIds = params.stateIds != null
                    && params.stateIds.length == params.uuids.length;
            for (int i = 0; i < nUuids; i++) {
                handles[i] = getItemHandle(IExecutionResultGroup.ITEM_TYPE,
                        params.uuids[i],
                        hasStateIds ? params.stateIds[i] : null);
            }
        } else {
            handles[0] = getItemHandle(IExecutionResultGroup.ITEM_TYPE,
                    params.uuid_erg, params.stateId);
        }

        final IExecutionResultGroupService ergSvc = (IExecutionResultGroupService) getService(
                IExecutionResultGroupService.class);

        final IRepositoryItemService rSvc = (IRepositoryItemService) getService(
                IRepositoryItemService.class);
        ITransactionService transactionService = (ITransactionService) getService(
                ITransactionService.class);

        // All groups are fetched in one bulk call before the loop.
        IItem[] items = fetchItemsBulk(handles);

        IProcessAreaHandle previousProcessArea = null;

        final IPermissionService permSvc = (IPermissionService) getService(
                IPermissionService.class);

        for (IItem item : items) {

            final IExecutionResultGroup erg = (IExecutionResultGroup) item;

            final IProjectAreaHandle projectAreaHandle = ProcessAreaRepository
                    .make(getItemService())
                    .readProjectAreaProperty(erg.getProcessArea());

            // Permission is checked once per run of groups in the same process area
            if ((previousProcessArea == null)
                    || !(previousProcessArea.sameItemId(erg.getProcessArea()))) {
                permSvc.assertPermissionProcessAreaHandle(erg.getProcessArea(),
                        "com.ibm.rqm.execution.testsuitelog.save", "archive"); //$NON-NLS-1$ //$NON-NLS-2$
            }

            // A group that already has the requested archive flag gets no transaction and is not
            // counted.
            if (params.archive != erg.isArchived()) {

                transactionService.runInTransaction(false,
                        new ITransactionRunnable<IExecutionResultGroup>() {

                            @Override
                            public IExecutionResultGroup run()
                                    throws TeamRepositoryException {
                                IExecutionResultGroup executionResultGroup = erg;
                                // Cancelling changes the group, so it is fetched again and the
                                // latest state is archived.
                                if (checkAndCancelExecution(projectAreaHandle,
                                        executionResultGroup)) {
                                    executionResultGroup = (IExecutionResultGroup) rSvc
                                            .fetchItem(executionResultGroup,
                                                    IRepositoryItemService.COMPLETE);
                                }

                                final IExecutionResultGroup nonEditableERG = executionResultGroup;
                                try {
                                    if (params.archive) {
                                        final SaveOperationParameters<IVersionableItem> saveParams = new SaveOperationParameters<>();
                                        String state = executionResultGroup
                                                .getWorkflowState();
                                        IProcessArea processArea = ProcessAreaRepository
                                                .make(getItemService()).read(
                                                        executionResultGroup
                                                                .getProcessArea(),
                                                        new String[0]);
                                        IProjectAreaHandle projectAreaHandle = processArea
                                                .getProjectArea();
                                        // A workflow state that the workflow does not define is
                                        // replaced by the initial state before advisors see it.
                                        if (!((IWorkflowService) getService(
                                                IWorkflowService.class))
                                                        .isValidState(
                                                                projectAreaHandle,
                                                                IWorkflowService.WorkflowType.TESTCASERESULT
                                                                        .name(),
                                                                state)) {
                                            StateInfo stateInfo = ((IWorkflowService) getService(
                                                    IWorkflowService.class))
                                                            .getInitialStateInfo(
                                                                    projectAreaHandle,
                                                                    IWorkflowService.WorkflowType.TESTCASERESULT
                                                                            .name());
                                            state = stateInfo.getId();
                                        }
                                        saveParams.addAttribute(
                                                "state", //$NON-NLS-1$
                                                state);
                                        saveParams.addAttribute(
                                                "workflowType", //$NON-NLS-1$
                                                IWorkflowService.WorkflowType.TESTSUITERESULT
                                                        .name());
                                        IServerProcess serverProcess = ((IProcessServerService) getService(
                                                IProcessServerService.class))
                                                        .getServerProcess(
                                                                processArea);
                                        final List<String> actions = new ArrayList<String>();
                                        actions.add("archive"); //$NON-NLS-1$
                                        try {
                                            serverProcess
                                                    .adviseAndExecute(
                                                            new AdvisableOperation(
                                                                    "com.ibm.rqm.execution.testsuitelog.save", //$NON-NLS-1$
                                                                    saveParams,
                                                                    processArea) {

                                                                @Override
                                                                public IOperationReport run(
                                                                        IBehaviorConfiguration configuration,
                                                                        IProgressMonitor monitor)
                                                                        throws TeamRepositoryException {
                                                                    // The archive happens inside the advised run on a
                                                                    // working copy of the group. Handlers registered
                                                                    // with TestSuiteLogsArchivedRegistry are then
                                                                    // notified with the archived group and its project
                                                                    // area.
                                                                    IExecutionResultGroup executionResultGroup = ergSvc
                                                                            .archive(
                                                                                    (IExecutionResultGroup) nonEditableERG
                                                                                            .getWorkingCopy());

                                                                    ISuiteLogsArchivedEventHandler.ParamsSingleTestSuiteLogArchived notifyParam = new ISuiteLogsArchivedEventHandler.ParamsSingleTestSuiteLogArchived();
                                                                    notifyParam.executionResultGroup = executionResultGroup;
                                                                    notifyParam.projectAreaHandle = projectAreaHandle;
                                                                    TestSuiteLogsArchivedRegistry
                                                                            .getInstance()
                                                                            .notifyHandlers(
                                                                                    notifyParam);
                                                                    return null;
                                                                }

                                                                @Override
                                                                public String[] getActions()
                                                                        throws TeamRepositoryException {
                                                                    return actions.toArray(
                                                                            new String[actions
                                                                                    .size()]);
                                                                }
                                                            });
                                        } catch (
                                                TeamOperationCanceledException e) {
                                            IOperationReport report = e
                                                    .getReport();
                                            String message = ProcessUtil
                                                    .getDetailedErrorMessageFromOperationReport(
                                                            report);
                                            throw new TeamRepositoryException(
                                                    message, e);
                                        }
                                    } else {
                                        // Unarchiving bypasses process advice and saves through
                                        // the group service directly.
                                        executionResultGroup = ergSvc
                                                .unarchive((IExecutionResultGroup) executionResultGroup
                                                        .getWorkingCopy());
                                    }
                                    // Counted only after the archive or unarchive returned without
                                    // an exception.
                                    modifiedArray[0]++;
                                } catch (StaleDataException e) {
                                    // processStaleDataException always throws, so a stale group
                                    // aborts the whole call. Groups handled earlier have already
                                    // committed and stay changed.
                                    processStaleDataException(
                                            executionResultGroup, e);
                                }
                                return executionResultGroup;
                            }
                        });

            }
            // Remembers this area, so the next group in the same area skips the permission check.
            previousProcessArea = erg.getProcessArea();
        }
        return modifiedArray[0];
    }

    /*
     * Cancels the pending requests of an in-progress result group; returns
     * true if a cancellation was posted.
     */
    private boolean checkAndCancelExecution(IProjectAreaHandle projectArea,
                                            IExecutionResultGroup erg)
            throws TeamRepositoryException {
        if (!IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId()
                .equals(erg.getState())) {
            return false;
        }
        // Collects all element request ids, finished ones included, and cancels them through a
        // single call scoped by the project area.
        List<UUID> requests = new ArrayList<UUID>(erg.getElements().size());
        for (ITestExecutionSuiteElement elements : erg
                .getElements()) {
            IExecutionRequestHandle stepRequest = elements.getRequest();
            if (stepRequest != null) {
                requests.add(stepRequest.getItemId());
            }
        }
        if (requests.size() == 0) {
            return false;
        }
        IExecutionResultRestService resultRestSvc = (IExecutionResultRestService) getService(
                IExecutionResultRestService.class);
        ITestcaseExecutionRecordRestService.ParametersCancelExecution params = new ITestcaseExecutionRecordRestService.ParametersCancelExecution();
        params.projectArea = projectArea.getItemId().getUuidValue();
        params.requestItemIds = requests
                .toArray(new UUID[requests.size()]);
        resultRestSvc.postCancelExecution(params);
        return true;
    }

	/**
	 * Locks or unlocks a group through an advised save, passing the e-signature password, comment
	 * and reason to advisors. Locking an already locked group saves nothing. Otherwise the lock
	 * flag is written, a signature record is added when a password was given, and signature and
	 * comment audit events follow the save. Returns the DTO of the resulting group.
	 */
	public ExecutionResultGroupDTO postLockERG(final ParamsLock params) throws TeamRepositoryException {
		
		// The group is addressed only by its item id. Without it the request fails before anything
		// is fetched.
		if (! RestUtils.isParameterSet(params.versionableItemId)) {
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", new Object[]{"versionableItemId"})); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// 'lock' or 'unlock' is the action advisors check for this operation.
		final List actions = new ArrayList();
		actions.add(params.lock ? "lock" : "unlock"); //$NON-NLS-1$ //$NON-NLS-2$
		
		final SaveOperationParameters<IExecutionResultGroup> saveParams = new SaveOperationParameters<IExecutionResultGroup>();
		
		saveParams.addAttribute("esignPassword", params.esignPassword); //$NON-NLS-1$
		saveParams.addAttribute("esignComment", params.esignComment); //$NON-NLS-1$
		saveParams.addAttribute("esignReason", params.esignReason); //$NON-NLS-1$
		
		final IRepositoryItemService itemSvc = getItemService();
		final IExecutionResultGroup ERG = (IExecutionResultGroup)itemSvc.fetchItem(getItemHandle(IExecutionResultGroup.ITEM_TYPE,
				params.versionableItemId), IRepositoryItemService.COMPLETE);
		
		IProcessAreaHandle processAreaHnadle = ERG.getProcessArea();
		IProcessArea processArea = ProcessAreaRepository.make(this.getItemService()).read(processAreaHnadle);
		final IServerProcess serverProcess = ((IProcessServerService)getService(IProcessServerService.class)).getServerProcess(processArea);

		saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTSUITERESULT.name()); //$NON-NLS-1$

		// Advisors see the group's current workflow state and the TESTSUITERESULT workflow type.
		saveParams.addAttribute("state", ERG.getWorkflowState()); //$NON-NLS-1$

		saveParams.setItem(ERG);

		try {
			serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.execution.testsuitelog.save", saveParams, processArea) { //$NON-NLS-1$
				@Override
				public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor)
						throws TeamRepositoryException {

					// Already locked: the fetched group is kept as the result without saving. An
					// unlock of an unlocked group still saves.
					if (params.lock && ERG.isLocked()) {
						saveParams.setItem(ERG);
						return null;
					}
						
					final IExecutionResultGroup workingCopy = (IExecutionResultGroup)ERG.getWorkingCopy();
	
					workingCopy.setLocked(params.lock);
					
					// A signature record is added only when a password was sent. The record is
					// built from action, comment and reason, not from the password.
					if (RestUtils.isParameterSet(params.esignPassword)) {
						workingCopy.addESignatureRecord(createESignatureRecord(params.esignAction, params.esignComment, params.esignReason));
					}
					
					final IExecutionResultGroup current = ((IExecutionResultGroupService)getService(IExecutionResultGroupService.class)).save(workingCopy);
					
					// Reason and comment each produce their own signature event, and a plain
					// comment produces an ordinary audit event, all recorded against the saved
					// state.
					if (RestUtils.isParameterSet(params.esignPassword)) {
						if (RestUtils.isParameterSet(params.esignReason)) {
							((IAuditEventService)getService(IAuditEventService.class)).createSignatureEvent(current, params.esignReason);
						}
						if (RestUtils.isParameterSet(params.esignComment)) {
							((IAuditEventService)getService(IAuditEventService.class)).createSignatureEvent(current, params.esignComment);
						}
					}
	
					if (RestUtils.isParameterSet(params.comment)) {
						((IAuditEventService)getService(IAuditEventService.class)).createEvent(current, params.comment);
					}
	
					saveParams.setItem(current);
	
					return null;
				}
	
				@Override
				public String[] getActions() throws TeamRepositoryException {
					return (String[])actions.toArray(new String[actions.size()]);
				}
			});
		} catch (TeamOperationCanceledException e) {
			IOperationReport report = e.getReport();
			String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
			throw new TeamRepositoryException(message, e);
		}
		
		IExecutionResultGroup current = (IExecutionResultGroup) saveParams.getItem();
		
		// params serves as the DTO options for the response.
		return executionResultGroupToDTO(current, params);
	}

	/**
	 * Adds a 'not archived' condition to predicate unless archived groups are wanted.
	 */
	protected static IPredicate appendExcludePredicate(IPredicate predicate, boolean includeArchived) {
		if (!includeArchived) {
			IPredicate excludeArchivedPredicate = BaseExecutionResultGroupQueryModel.ExecutionResultGroupQueryModel.ROOT.archived()._eq(false);
			return predicate._and(excludeArchivedPredicate);
		}
		return predicate;
	}
	
	/**
	 * Always throws. Given an exception, it parses the conflicting item and state ids from its
	 * message and rethrows it if either is absent; without one, it uses the item's current ids. It
	 * then reads who modified that state and when, and composes a message with the name and a
	 * relative time. The composed message becomes a new StaleDataException only when none was
	 * passed. The result is wrapped in a TeamRepositoryException.
	 */
	private void processStaleDataException(IExecutionResultGroup item, StaleDataException e) throws TeamRepositoryException {
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		UUID itemId, stateId;
		if (e != null) {
			itemId = parseItemId(e.getMessage());
			stateId = parseStateId(e.getMessage());
			if (itemId == null || stateId == null)
				throw e;
		} else {
			itemId = item.getItemId();
			stateId = CommonUtils.resolveStateId(item, rSvc);
		}
		/* get the mod time, and the contributor name */		
		IItemHandle itemHandle = item.getItemType().createItemHandle(itemId, stateId);
		// Only modifiedBy and modified are fetched for that state, and only the name is fetched
		// for the contributor.
		IAuditable auditable = (IAuditable)rSvc.fetchState((IAuditableHandle)itemHandle, new String[] {IManagedItem.MODIFIED_BY_PROPERTY, IManagedItem.MODIFIED_PROPERTY});
		IContributor contributor = (IContributor)rSvc.fetchItem(auditable.getModifiedBy(), new String[] {IContributor.NAME_PROPERTY});
		String relativeTime = getRelativeTime(auditable.modified());
		
		String errMsg = Messages.getClientString("Execution_RestService_Common_4",  //$NON-NLS-1$
				new Object[]{
					contributor.getName(),
					relativeTime
				}
			);
		if (e == null) {
			e = new StaleDataException(errMsg);
		}
		
		throw new TeamRepositoryException(e);
	}
	
	private static UUID parseStateId(String message) {
		return getResult(message, ItemIdType.stateId);
	}
	
	private static UUID parseItemId(String message) {
		return getResult(message, ItemIdType.itemId);
	}
	
	/**
	 * Finds the first 'type: [UUID value], ' after 'Current' and returns the value as a UUID, or
	 * null. For a message containing 'Current itemId: [UUID _x1], stateId: [UUID _x2], ', itemId
	 * yields _x1 and stateId yields _x2. The lazy patterns stop at the first match.
	 */
	private static UUID getResult(String message, ItemIdType type) {
		Pattern p = Pattern.compile("Current.*?" + type.name() + ":\\s\\[UUID\\s(.*?)\\],\\s"); //$NON-NLS-1$ //$NON-NLS-2$
		Matcher m = p.matcher(message);
		if (m.find()) {
			String uuid = m.group(1);
			return UUID.valueOf(uuid);
		} 
		return null;
	}
	/**
	 * Creates a relative time string.  If the amount of time elapsed is less than 1 min,
	 * a dedicated message is used.  If the amount of time is 1 minute exactly, another
	 * message is used (to allow proper pluralization)
	 * @param date date of the modification
	 * @return relative time string.
	 */
	private static String getRelativeTime(Date date) {
		long modified = date.getTime();
		long current = System.currentTimeMillis();
		
		// Counts whole minutes, rounded down. 59,999 ms gives 0 and the under-a-minute message;
		// 150,000 ms gives 2 and the counted message.
		long minElapsed = (current - modified) / (60 * 1000);
		if (minElapsed == 0) {
			return Messages.getClientString("Execution_RestService_Common_1"); //$NON-NLS-1$
		} else if (minElapsed == 1) {
			return Messages.getClientString("Execution_RestService_Common_2"); //$NON-NLS-1$
		} else {
			return Messages.getClientString("Execution_RestService_Common_3", new Object[] {Long.valueOf(minElapsed)}); //$NON-NLS-1$
		}
	}
	
	/**
	 * Parses a JSON array string into suite elements, one per object in array order. Objects whose
	 * execution record cannot be found are left out, so the result can be shorter than the array.
	 */
	public ITestExecutionSuiteElement[] fromJSONStringToSuiteElements(
			String suiteElementsJsonString, IProjectAreaHandle projectArea)
			throws TeamRepositoryException {
		
		JSONArray jsArray = (JSONArray) JSONUtil
				.toJSONArray(suiteElementsJsonString);
		List<ITestExecutionSuiteElement> testSuiteElements = new ArrayList<ITestExecutionSuiteElement>();
		for (Iterator iterator = jsArray.iterator(); iterator.hasNext();) {
			JSONObject testSuiteElement = (JSONObject) iterator.next();
			ITestExecutionSuiteElement element = testSuiteElementFromJSONObject(
					testSuiteElement, projectArea);
			if (element != null) {
				testSuiteElements.add(element);
			}
			

		}
		return testSuiteElements
				.toArray(new ITestExecutionSuiteElement[testSuiteElements.size()]);
		
	}

	/**
	 * Constructor for a test suite element from a JSON object, that was parsed
	 * from the JSON string that described a suite element.
	 * @param asJSON The JSON object that was parsed in from a JSON string that described the test suite element
	 * @param projectArea The project area
	 * @return Returns the suite element or null if not element was created from the JSON object
	 * @throws TeamRepositoryException
	 */
	private ITestExecutionSuiteElement testSuiteElementFromJSONObject(
			JSONObject asJSON, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		
		String adapterId = asJSON.get("adapterId") != null? asJSON.get("adapterId") //$NON-NLS-1$ //$NON-NLS-2$  
				.toString() : null;
		String elementIndex = asJSON.get("index") != null? asJSON.get("index") //$NON-NLS-1$  //$NON-NLS-2$
				.toString() : null;
		String execWorkItem = asJSON.get("workItemid") != null? (String) asJSON.get("workItemid") //$NON-NLS-1$ //$NON-NLS-2$
				.toString() : null;
		String scriptid = asJSON.get("testScriptId") != null? (String) asJSON.get("testScriptId") //$NON-NLS-1$  //$NON-NLS-2$
				.toString() : null;
		String execWorkItemExternalId = (asJSON.get("workItemExternalId")) != null? (String) asJSON.get("workItemExternalId") //$NON-NLS-1$  //$NON-NLS-2$
				.toString() : null;
		String scriptExternalId = (asJSON.get("testScriptExternalId")) != null? (String) asJSON.get("testScriptExternalId") //$NON-NLS-1$  //$NON-NLS-2$
				.toString() : null;
		
	
		// Each element must name its test case execution record by numeric id or by external id.
		// Either way, the error names workItemid.
		if (!(execWorkItem != null &&  execWorkItem.length() != 0 || execWorkItemExternalId != null && execWorkItemExternalId.length() != 0) ) {
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_5",  //$NON-NLS-1$
					new Object[]{"workItemid"})); //$NON-NLS-1$
		}

		
		ITestExecutionSuiteElement env = (ITestExecutionSuiteElement) ITestExecutionSuiteElement.HELPER_TYPE.createHelper();
		
		if (RestUtils.isParameterSet(adapterId)) {
			// Adapter id and index are parsed as integers, so non-numeric text aborts parsing with
			// NumberFormatException.
			env.setAdapterId(Integer.valueOf(adapterId));
		}
		
		if (RestUtils.isParameterSet(elementIndex)) {
			env.setIndex(Integer.parseInt(elementIndex));
		}
		
		ITestcaseExecutionRecord ter = null;
		// The numeric id wins when both are given. The external id is consulted only when the
		// numeric id is absent or empty.
		if (RestUtils.isParameterSet(execWorkItem)) {
			ter = ((ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class)).findExecutionWorkitemWithId(Integer.valueOf(execWorkItem), false, projectArea);
			env.setExecutionRecord(ter);
		} else {
			if (RestUtils.isParameterSet(execWorkItemExternalId)) {
				ter = ((ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class)).findExecutionWorkitemWithExternalId(execWorkItemExternalId, false, false, projectArea);
				env.setExecutionRecord(ter);
			}			
		}
		
		if (ter == null) {
			 // Internal Error - the ER was not found in the DB
			return null;
		}
		
		
		// Script resolution works as in modifyERG: UUID first, a numeric id when UUID.valueOf
		// throws IllegalArgumentException, otherwise the first script with the external id.
		if (RestUtils.isParameterSet(scriptid)) {
			IVersionedExecutionScript vScript = null;
			
		
			try {
				IVersionedExecutionScriptHandle vScriptHandle = (IVersionedExecutionScriptHandle)IVersionedExecutionScript.ITEM_TYPE.createItemHandle(UUID.valueOf(scriptid), null);
				vScript = (IVersionedExecutionScript) getItemService().fetchItem(vScriptHandle, null);
			}
			catch (IllegalArgumentException e) {
				vScript = ((IExecutionScriptService) getService(IExecutionScriptService.class)).findExecutionScriptWithIdAsVersionable(Integer.valueOf(scriptid), false, projectArea);
			}
			env.setVScript(vScript);
			
		} else if (RestUtils.isParameterSet(scriptExternalId)) {
			IVersionedExecutionScript[] scripts = ((IExecutionScriptService) getService(IExecutionScriptService.class)).findAllExecutionScriptByExternalId(scriptExternalId, false, projectArea);
			env.setVScript(scripts[0]);
		}
		
		return env;
		
	}
	

	/**
	 * Returns minimal request DTOs for a group's element requests, shaped by boolean criteria
	 * parsed from requestJsonString, each tagged with its element index. When the group halts on
	 * failure, the DTO of the highest-index element is flagged. Returns null when no group item id
	 * is given.
	 */
	public AdapterRequestDTO[] getRequestUpdates(
			ParamsGetRequestUpdates params) throws TeamRepositoryException {
		
		Map<String,Boolean> evenSmallerCriteria = getMapFromJson(params.requestJsonString);
			

		if (RestUtils.isParameterSet(params.ergItemId)) {
			IExecutionResultGroupHandle ergHandle = (IExecutionResultGroupHandle) getItemHandle(IExecutionResultGroup.ITEM_TYPE, params.ergItemId, null);
			if (ergHandle != null) {
				// Fetched with the element profile, since only elements, their requests and the
				// halt flag are read.
				IExecutionResultGroup erg = (IExecutionResultGroup) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(ergHandle, IExecutionResultGroup.ELEMENT_PROFILE);
				List<IExecutionRequestHandle> requests = new ArrayList<IExecutionRequestHandle>(erg.getElements().size());
				// Maps request item id to element index, so DTOs are tagged by lookup rather than
				// by assuming they keep the request order.
				Map<String,Integer> requestElementIndexMap = new HashMap<String,Integer>(requests.size());
				for (Iterator iterator = erg.getElements().iterator(); iterator.hasNext();) {
					ITestExecutionSuiteElement type = (ITestExecutionSuiteElement) iterator.next();
					if (type.getRequest() != null) {
						IExecutionRequestHandle requestHandle = type.getRequest();
						requests.add(requestHandle);
						requestElementIndexMap.put(requestHandle.getItemId().getUuidValue(), type.getIndex()); 
					}
				}
				AdapterRequestDTO[] requestDTOs = ((IAdapterRequestRestService) getService(IAdapterRequestRestService.class)).getMinimalRequestDTO(requests.toArray(new IExecutionRequestHandle[requests.size()]), evenSmallerCriteria);
				
				// fill in elementIndex
				int lastElemIndex = 0;
				// Position of the DTO with the largest element index; only a strictly larger index
				// moves it. For example, indexes [2, 0, 5, 3] give position 2.
				int haltIndex = 0;
				for (int i = 0; i < requestDTOs.length; i++) {
					Integer elementIndex = requestElementIndexMap.get(requestDTOs[i].getInternalId().getUuidValue());
					if (elementIndex != null) {
						requestDTOs[i].setSuiteElementIndex(elementIndex);
						if (elementIndex > lastElemIndex) {
							lastElemIndex = elementIndex;
							haltIndex = i;
						}
					}
				}
				
				// populate haltOnFailure
				if (erg.isHaltOnFailure() && haltIndex < requestDTOs.length) {
					requestDTOs[haltIndex].setHaltOnFailure(true);
				}
				
				return requestDTOs;
				
			}
		}
		
		return null;
	}

	
	/**
	 * Sets the group's plan and phase from its elements, and only if no plan is set yet. The plan
	 * is kept only when every element's record has the same plan, and the phase only when every
	 * record also has the same phase. Plans [P, P] with phases [A, B] give plan P and no phase;
	 * plans [P, Q] give neither. A new group also records the plan as its historical test plan.
	 */
	@Override
	public void setPlanAndPhase(IExecutionResultGroup executionGroup) throws TeamRepositoryException {
		if (executionGroup.getVTestPlan() != null) { //has this already been set
			return;
		}
		List<ITestExecutionSuiteElement> ergElements = executionGroup.getElements();
		IVersionedTestPlanHandle vTestPlanH = null;
		ITestPhaseHandle testPhaseH = null;
		for (ITestExecutionSuiteElement element : ergElements) {
		
			IExecutionRecordHandle eRecordH = element.getExecutionRecord();
			IExecutionRecord eRecord = (IExecutionRecord)getItemService().fetchItem(eRecordH, null);
			// The first record supplies the candidate plan and phase, and every later record is
			// compared against them.
			if (vTestPlanH == null) {
				vTestPlanH = eRecord.getTestPlan(); //first guess !
				testPhaseH = eRecord.getPhase();
			}
			
			// A record with no plan or a different plan clears both values and stops the scan.
			if (eRecord.getTestPlan() == null || ! eRecord.getTestPlan().getItemId().equals(vTestPlanH.getItemId())) {
				vTestPlanH = null;
				testPhaseH = null;
				break; // test plans differ
			}
			
			// A record without a phase clears the phase for good, because a phase is only picked
			// up from the first record.
			if (eRecord.getPhase() == null) {
				testPhaseH = null;
				continue;
			}
			
			if (testPhaseH != null && ! testPhaseH.getItemId().equals(eRecord.getPhase().getItemId())) {
				testPhaseH = null;
			}
			
		}
		
		if (vTestPlanH != null) {
			executionGroup.setVTestPlan(vTestPlanH);
			executionGroup.setPhase(testPhaseH);
			// Only new groups record the historical plan, and both the versioned plan and its plan
			// are fetched for that.
			if (executionGroup.isNewItem()) {
				IVersionedTestPlan vTestPlan = (IVersionedTestPlan) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(vTestPlanH, null);
				ITestPlan testPlan = (ITestPlan) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(vTestPlan.getTestPlan(), null);
				executionGroup.setHistoricalTestPlan(testPlan);
			}
		}
			
		
		
		
	}

	/**
	 * Turns a flat JSON object into a name-to-Boolean map. A value counts as true only if its text
	 * is 'true', ignoring case, as Boolean.valueOf decides. Any parse error is logged, and
	 * whatever was collected so far is returned.
	 */
	private Map<String,Boolean> getMapFromJson(String jsonString) throws TeamRepositoryException {
	
		Map<String, Boolean> map = new HashMap<String, Boolean>();
		try {
			if (RestUtils.isParameterSet(jsonString)) {
				JSONObject object = JSONUtil.toJSONObject(jsonString);
				Set<String>keys = object.keySet();
				Collection<String>values = object.values();
				
				Iterator<String> keyIterator = keys.iterator();
				Iterator<String> valueIterator = values.iterator();
				
				while (keyIterator.hasNext() && valueIterator.hasNext()) {
					String key = keyIterator.next().toString();
					Boolean value = Boolean.valueOf(valueIterator.next().toString());
					map.put(key, value);
				}
			}
		}
		catch (Exception e) {
			// fall through
			LogUtils.error("com.ibm.rqm.execution.service", e, "EXEC_RESULT_GROUP_JSON_ERROR", new Object[] {jsonString}); //$NON-NLS-1$ //$NON-NLS-2$
			
		}
	
		
		
		return map;
	}
	
	public IExecutionResultGroupService getExecutionResultGroupService() {
		return (IExecutionResultGroupService) getService(IExecutionResultGroupService.class);
	}

	/**
	 * The group service answers paged and count searches as well.
	 */
	public IPagedSearchService getPagedSearchService() {
		return getExecutionResultGroupService();
	}

	public ICountSearchService getCountSearchService() {
		return getExecutionResultGroupService();
	}

    /**
     * Normalizes paging parameters and passes them to the group service's filter predicate
     * builder. Blank strings become null, list parameters lose empty entries, and numeric filters
     * become -1 when absent. Ranges are checked: an end before its start is rejected. The process
     * area is required.
     */
    public IPredicate buildQueryPredicate(IQuery searchQuery, ArrayList<Object> queryParamList,
            IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException {

        if (!RestUtils.isParameterSet(pagingParams.processArea)) {
            throw new TeamRepositoryException(Messages.getClientString("Execution_ExecutionWorkItemRestService_3")); //$NON-NLS-1$
        }

        IProjectAreaHandle paHandle = createProjectAreaHandle(pagingParams.processArea);

        // Team area filters are turned into process area handles within the given project area.
        IProcessAreaHandle teamAreas[] = getTeamAreasProcessHandles(pagingParams.teamAreas, pagingParams.processArea);

        String name = null;
        if (RestUtils.isParameterSet(pagingParams.name)) {
            name = pagingParams.name;
        }

        String locked = null;
        if (RestUtils.isParameterSet(pagingParams.locked)) {
            locked = pagingParams.locked;
        }

        UUID ownerUUIDs[] = parseContributorsUUID(pagingParams.ownerUUIDs);

        UUID originatorUUIDs[] = parseContributorsUUID(pagingParams.originatorUUIDs);

        String[] categories = RestUtils.removeEmptyElements(pagingParams.categories);

        String[] stateIds = RestUtils.removeEmptyElements(pagingParams.stateIds);

        String[] documentStateIds = RestUtils.removeEmptyElements(pagingParams.documentStateIds);

        String rollupResult = null;
        if (RestUtils.isParameterSet(pagingParams.rollupResult)) {
            rollupResult = pagingParams.rollupResult;
        }

        String[] types = RestUtils.removeEmptyElements(pagingParams.types);
        int typeEnumSize = ExecutionType.values().length;
        List<ExecutionType> exeTypes = new ArrayList<ExecutionType>(typeEnumSize);
        // Type names are upper-cased with Locale.ROOT and matched to ExecutionType constants, so
        // an unknown name throws from valueOf. No list at all, or one with as many entries as
        // there are types, selects every type.
        if (types != null && types.length != typeEnumSize) {
            for (int i = 0; i < types.length; i++) {
                ExecutionType consoleType = ExecutionType.valueOf(types[i].toUpperCase(Locale.ROOT));
                exeTypes.add(consoleType);
            }
        } else {
            exeTypes = Arrays.asList(ExecutionType.values());
        }

        Long startFrom = pagingParams.startFrom;
        Long startTo = pagingParams.startTo;
        // Example: startFrom 2000 with startTo 1000 is rejected; equal values pass.
        if (startFrom != null && startTo != null) {
            if (startTo.compareTo(startFrom) < 0) {
                throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_8")); //$NON-NLS-1$
            }
        }

        String[] channelIds = RestUtils.removeEmptyElements(pagingParams.channelIds);

        Boolean isCompleted = pagingParams.isCompleted;
        Long completedFrom = pagingParams.completedFrom;
        Long completedTo = pagingParams.completedTo;

        Long modifiedFrom = pagingParams.modifiedFrom;
        Long modifiedTo = pagingParams.modifiedTo;
        String modifiedBy = pagingParams.modifiedBy;

        // The completion range is only checked when completed groups are requested.
        if (Boolean.TRUE.equals(isCompleted)) {
            if (completedFrom != null && completedTo != null) {
                if (completedTo.compareTo(completedFrom) < 0) {
                    throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_8")); //$NON-NLS-1$
                }
            }
        }

        String testSuiteName = null;
        if (RestUtils.isParameterSet(pagingParams.testSuiteName)) {
            testSuiteName = pagingParams.testSuiteName;
        }

        UUID[] vTestSuiteUUIDs = null;
        // Blank suite ids are dropped and the rest are trimmed before they are parsed as UUIDs.
        if (pagingParams.vTestSuiteUUIDs != null) {
            ArrayList<UUID> testSuiteIdList = new ArrayList<UUID>(pagingParams.vTestSuiteUUIDs.length);
            for (String vSuiteItemId : pagingParams.vTestSuiteUUIDs) {
                if (vSuiteItemId != null && vSuiteItemId.trim().length() > 0) {
                    UUID vTestSuiteUUID = UUID.valueOf(vSuiteItemId.trim());
                    testSuiteIdList.add(vTestSuiteUUID);
                }
            }
            vTestSuiteUUIDs = (UUID[]) testSuiteIdList.toArray(new UUID[testSuiteIdList.size()]);
        }

        String testPlanName = null;
        if (RestUtils.isParameterSet(pagingParams.testPlanName)) {
            testPlanName = pagingParams.testPlanName;
        }
        String buildRecordNameText = null;
        if (RestUtils.isParameterSet(pagingParams.buildRecordNameText)) {
            buildRecordNameText = pagingParams.buildRecordNameText;
        }
        String buildRecordNameComparator = null;
        if (RestUtils.isParameterSet(pagingParams.buildRecordNameComparator)) {
            buildRecordNameComparator = pagingParams.buildRecordNameComparator;
        }

        boolean includeUnassignedTestPlan = RestUtils.isUnassignedValue(testPlanName, false);
        String[] vTestPlanUUIDs = RestUtils.removeEmptyElements(pagingParams.vTestPlanItemIds);

        String weightComparator = RestUtils.isParameterSet(pagingParams.weightComparator) ? pagingParams.weightComparator
                : null;
        // Integer.parseInt rejects non-numeric text with NumberFormatException. The value is -1
        // when no weight filter is given.
        int weightValue = RestUtils.isParameterSet(pagingParams.weightValue)
                ? Integer.parseInt(pagingParams.weightValue.trim())
                : -1;

        String[] testSuiteAtExecutionDocumentStateIds = RestUtils
                .removeEmptyElements(pagingParams.testSuiteAtExecutionDocumentStateIds);
        String[] testPlanAtExecutionDocumentStateIds = RestUtils
                .removeEmptyElements(pagingParams.testPlanAtExecutionDocumentStateIds);

        String defects = null;
        if (RestUtils.isParameterSet(pagingParams.defects)) {
            defects = pagingParams.defects;
        }

        // Each step count filter follows the same pattern: trimmed and parsed when given, -1
        // otherwise, and paired with its comparator in the call below.
        int scriptStepCountValue = RestUtils.isParameterSet(pagingParams.scriptStepCountValue)
                ? Integer.parseInt(pagingParams.scriptStepCountValue.trim())
                : -1;

        int scriptStepCountPassedValue = RestUtils.isParameterSet(pagingParams.scriptStepCountPassedValue)
                ? Integer.parseInt(pagingParams.scriptStepCountPassedValue.trim())
                : -1;

        int scriptStepCountFailedValue = RestUtils.isParameterSet(pagingParams.scriptStepCountFailedValue)
                ? Integer.parseInt(pagingParams.scriptStepCountFailedValue.trim())
                : -1;

        int scriptStepCountBlockedValue = RestUtils.isParameterSet(pagingParams.scriptStepCountBlockedValue)
                ? Integer.parseInt(pagingParams.scriptStepCountBlockedValue.trim())
                : -1;

        int scriptStepCountInconclusiveValue = RestUtils.isParameterSet(pagingParams.scriptStepCountInconclusiveValue)
                ? Integer.parseInt(pagingParams.scriptStepCountInconclusiveValue.trim())
                : -1;

        int scriptStepCountDeferredValue = RestUtils.isParameterSet(pagingParams.scriptStepCountDeferredValue)
                ? Integer.parseInt(pagingParams.scriptStepCountDeferredValue.trim())
                : -1;

        int scriptStepCountPermFailedValue = RestUtils.isParameterSet(pagingParams.scriptStepCountPermFailedValue)
                ? Integer.parseInt(pagingParams.scriptStepCountPermFailedValue.trim())
                : -1;

        int scriptStepCountAttemptedValue = RestUtils.isParameterSet(pagingParams.scriptStepCountAttemptedValue)
                ? Integer.parseInt(pagingParams.scriptStepCountAttemptedValue.trim())
                : -1;

        IExecutionResultGroupService ergSvc = (IExecutionResultGroupService) getService(
                IExecutionResultGroupService.class);
        return ergSvc.getExecutionResultGroupFilterPredicate(searchQuery, queryParamList, paHandle, teamAreas,
                pagingParams.includeArchived, pagingParams.isArchived, pagingParams.isPurged, pagingParams.id, name,
                ownerUUIDs, originatorUUIDs, categories, stateIds, testSuiteName, vTestSuiteUUIDs, testPlanName,
                vTestPlanUUIDs, includeUnassignedTestPlan, pagingParams.testPhases, buildRecordNameText,
                buildRecordNameComparator, startFrom, startTo, pagingParams.isCurrent, isCompleted, completedFrom,
                completedTo, modifiedFrom, modifiedTo, modifiedBy, documentStateIds, weightComparator, weightValue,
                new ParamsCustomAttributes(pagingParams), channelIds, testSuiteAtExecutionDocumentStateIds,
                testPlanAtExecutionDocumentStateIds, pagingParams.tserItemId, pagingParams.approval, locked, defects,
                rollupResult,
                scriptStepCountValue, pagingParams.scriptStepCountComparator, scriptStepCountPassedValue,
                pagingParams.scriptStepCountPassedComparator, scriptStepCountFailedValue,
                pagingParams.scriptStepCountFailedComparator, scriptStepCountBlockedValue,
                pagingParams.scriptStepCountBlockedComparator, scriptStepCountInconclusiveValue,
                pagingParams.scriptStepCountInconclusiveComparator, scriptStepCountDeferredValue,
                pagingParams.scriptStepCountDeferredComparator, scriptStepCountPermFailedValue,
                pagingParams.scriptStepCountPermFailedComparator, scriptStepCountAttemptedValue,
                pagingParams.scriptStepCountAttemptedComparator

        );
    }

    /**
     * Turns search hits into summary DTOs, always with test case counts, copying in the paging
     * options when present. Traceability views force defect resolution, and for the web UI they
     * cap defect lists at 20, beyond which only the count is sent.
     */
    public List<?> toSearchResultsDTO(List<IItemHandle> results,
            IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException {

        ToDTOParams params = new ToDTOParams();
        params.includeTestCaseCounts = true;

        if (pagingParams != null) {
            params.gcConfigValue = pagingParams.gcConfigValue;
            // Multi-stream status is computed from the process area, because the batch defect path
            // in toSummaryDTO depends on it.
            params.isPLEMultiStreamEnabledInProject = isPLEMultiStreamEnabledInProject(pagingParams.processArea);
            params.processArea = pagingParams.processArea;
            params.resolveDefects = pagingParams.resolveDefects;
            params.resolveLinkedFiles = pagingParams.resolveLinkedFiles;
            params.resolveCategories = pagingParams.resolveCategories;
            params.includeCustomAttributes = pagingParams.resolveCustomAttributes;
            params.isWebUI = pagingParams.isWebUI;
        }

        // for traceability view we need to resolve the defects!
        if (pagingParams != null && pagingParams.traceabilityViewType) {
            params.resolveDefects = true;
            if (pagingParams.isWebUI) {
                // limit how many defects are resolved for web clients
                params.resolveDefectsLimit = 20;
            }
        }
        if (pagingParams != null) {
            params.isPrintCmd = pagingParams.isPrintCmd;
        }

        return Arrays.asList(toSummaryDTO(results.toArray(new IExecutionResultGroup[results.size()]), params));
    }

    /**
     * Applies the same change to many groups in one transaction. Each group is fetched, optionally
     * moved to a team area, checked for its lock, and then saved through an advised bulk-change
     * operation that can update categories, custom attributes, build link, workflow state, weight
     * with a points rollup, owner and execution state. Any failure aborts the whole transaction.
     * The saved groups come back as summary DTOs.
     */
    @Override
    public ExecutionResultGroupSummaryDTO[] postBulkChangeExecutionResultGroupSummaryDTO(
            final ParamsPostBulkChangeExecResultGroup params) throws TeamRepositoryException {

        if (!RestUtils.isParameterSet(params.projectArea)) {
            throw new TeamRepositoryException(Messages.getClientString("Execution_ProjectAreaNotProvided")); //$NON-NLS-1$
        }

        final IColumnMappingService columnMapper = (IColumnMappingService) getService(IColumnMappingService.class);

        ITransactionService txnSvc = (ITransactionService) getService(ITransactionService.class);
        final IExecutionResultGroupService ExecutionResultGroupSvc = getExecutionResultGroupService();
        IExecutionResultGroup[] results = txnSvc.runInTransaction(false,
                new ITransactionRunnable<IExecutionResultGroup[]>() {
                    @Override
                    public IExecutionResultGroup[] run() throws TeamRepositoryException {

                        List<IExecutionResultGroup> lstExecResult = new ArrayList<IExecutionResultGroup>();
                        IRepositoryItemService itemSvc = (IRepositoryItemService) getService(
                                IRepositoryItemService.class);
                        IInternalOslcService internalOslcSvc = (IInternalOslcService) getService(
                                IInternalOslcService.class);
                        ILinkService linkService = (ILinkService) getService(ILinkService.class);
                        IBuildDefinitionService buildDefSvc = (IBuildDefinitionService) getService(
                                IBuildDefinitionService.class);
                        IAuditEventService auditService = (IAuditEventService) getService(IAuditEventService.class);
                        IExecutionResultStateService resultStateSvc = (IExecutionResultStateService) getService(
                                IExecutionResultStateService.class);

                        // A non-null handle is the area every group is moved to. When it is null,
                        // the process area is read from the groups themselves.
                        IProcessAreaHandle teamAreaHandle = getTeamAreaProcessHandleOrUnassigned(params.teamArea,
                                params.projectArea);

                        IProcessArea processArea = teamAreaHandle != null
                                ? TeamAreaRepository.make(getItemService()).read(teamAreaHandle, new String[0])
                                : null;

                        // Groups are handled in the order of resultIds, and that order carries
                        // over to the returned DTOs.
                        for (UUID resultId : params.resultIds) {
                            IExecutionResultGroupHandle handle = (IExecutionResultGroupHandle) IExecutionResultGroup.ITEM_TYPE
                                    .createItemHandle(resultId, null);
                            if (handle == null) {
                                throw new ItemNotFoundException(
                                        Messages.getClientString("Execution_Internal_Error")); //$NON-NLS-1$
                            }

                            IExecutionResultGroup executionResultGroup = (IExecutionResultGroup) ((IRepositoryItemService) getService(
                                    IRepositoryItemService.class)).fetchItem(handle, null);
                            executionResultGroup = (IExecutionResultGroup) executionResultGroup.getWorkingCopy();

                            final List<String> actions = new ArrayList<String>();
                            final List<String> secondaryActions = new ArrayList<String>();
                            final List<IProcessArea> secondaryAreas = new ArrayList<IProcessArea>();

                            // Once read from a group, processArea stays set for the rest of the
                            // loop.
                            if (processArea == null) {
                                processArea = ProcessAreaRepository.make(getItemService()).read(
                                        executionResultGroup.getProcessArea(),
                                        new String[] { ProcessAreas.Properties.projectArea() });
                            }

                            IProjectAreaHandle projectArea = processArea.getProjectArea();

                            // Lock rules are asserted before any change, using the requested state
                            // and the workflow-only flag.
                            assertArtifactLock(projectArea, executionResultGroup, params.state,
                                    params.isWorkflowStateOnlyModified);

                            IServerProcess serverProcess = ((IProcessServerService) getService(
                                    IProcessServerService.class)).getServerProcess(processArea);
                            final SaveOperationParameters<IExecutionResultGroup> saveParams = new SaveOperationParameters<IExecutionResultGroup>(
                                    executionResultGroup);

                            actions.add("edit"); //$NON-NLS-1$

                            // Moving a group to another area also needs 'edit' on its current
                            // area.
                            if (!RestUtils.sameUUID(processArea.getItemId(),
                                    executionResultGroup.getProcessArea().getItemId())) {
                                secondaryActions.add("edit"); //$NON-NLS-1$
                                secondaryAreas.add(ProcessAreaRepository.make(getItemService())
                                        .read(executionResultGroup.getProcessArea(), new String[0]));
                            }

                            // fix up the working copy with the correct initial state if the
                            // state currently being saved is invalid

                            fixupInvalidState(executionResultGroup, projectArea,
                                    IWorkflowService.WorkflowType.TESTSUITERESULT.name());

                            // The workflow action is the transition from the group's (repaired)
                            // state to the requested one, if there is one.
                            String workflowAction = findWorkflowAction(projectArea, executionResultGroup,
                                    params.workflowState, IWorkflowService.WorkflowType.TESTSUITERESULT);
                            if (workflowAction != null) {
                                actions.add(IWorkflowService.WorkflowType.TESTSUITERESULT.actionPath(workflowAction));
                                saveParams.addAttribute("workflowAction", workflowAction); //$NON-NLS-1$
                            }

                            saveParams.addAttribute("state", //$NON-NLS-1$
                                    executionResultGroup.getWorkflowState());
                            saveParams.addAttribute("workflowType", //$NON-NLS-1$
                                    IWorkflowService.WorkflowType.TESTSUITERESULT.name());
                            // Flags the operation as a bulk change for advisors.
                            saveParams.setBulkChange(true);

                            try {
                                serverProcess.adviseAndExecute(new AdvisableOperation(
                                        "com.ibm.rqm.execution.testsuitelog.save", saveParams, //$NON-NLS-1$
                                        processArea) {
                                    @Override
                                    public IOperationReport run(IBehaviorConfiguration configuration,
                                            IProgressMonitor monitor) throws TeamRepositoryException {

                                        IExecutionResultGroup erg = saveParams.getItem();
                                        if (teamAreaHandle != null) {
                                            erg.setProcessArea(teamAreaHandle);
                                        }

                                        // Categories change only when both the values and their
                                        // type ids are given. They are updated per type, not
                                        // replaced as a whole.
                                        if (params.categories != null && params.categoryTypeIds != null) {
                                            columnMapper.updateCategoriesCollection(erg,
                                                    IColumnMappingService.ArtifactType.EXECUTIONRESULTGROUP, projectArea,
                                                    params.categoryTypeIds, params.categories,
                                                    params.sortableCategories);
                                        }

                                        if (params.customAttributesJson != null) {
                                            updateCustomAttributes(erg, params.customAttributesJson);
                                        }

                                        // Process BuildRecord update/removal

                                        if (RestUtils.isParameterSet(params.buildRecordItemId)) {
                                            IBuildRecordHandle buildRecordH = (IBuildRecordHandle) IBuildRecord.ITEM_TYPE
                                                    .createItemHandle(params.buildRecordItemId, null);
                                            ExecutionBuildInfoUtil.setExecutionResultGroupBuildRecordURILink(projectArea, itemSvc,
                                                    buildRecordH, erg, auditService, internalOslcSvc, linkService,
                                                    buildDefSvc, true);
                                            if (params.updateBuildInfoInER) {
                                                updateBuildRecordInER(erg, buildRecordH);
                                            }
                                        } else if (params.removeBuildLink) {
                                            ExecutionBuildInfoUtil.setExecutionResultGroupBuildRecordURILink(projectArea, itemSvc, null, erg,
                                                    auditService, internalOslcSvc, linkService, buildDefSvc, true);
                                            if (params.updateBuildInfoInER) {
                                                updateBuildRecordInER(erg, null);
                                            }
                                        }

                                        // The lock decision uses the advised operation's own
                                        // process area and the state from before setState runs.
                                        autoLockIfNecessary(this.getProcessArea(), erg, erg.getWorkflowState(),
                                                params.workflowState,
                                                ExecutionPackage.eINSTANCE.getExecutionTaskResult_Locked());

                                        if (RestUtils.isParameterSet(params.workflowState)) {
                                            setState(projectArea, erg, params.workflowState,
                                                    IWorkflowService.WorkflowType.TESTSUITERESULT, params.isWebUI);
                                        }

                                        // A new weight changes the point totals, so state and
                                        // points are rolled up again before the single save.
                                        if (RestUtils.isParameterSet(params.weight)) {

                                            erg.setWeight(params.weight);

                                            // no separate save here; the erg is saved below.
                                            ExecutionRestServiceUtil.rollupStatePointsAndEndTimeForSuiteResult(itemSvc,
                                                    resultStateSvc, erg, true, false);
                                        }

                                        if (RestUtils.isParameterSet(params.ownerId)) {
                                            erg.setOwner((IContributorHandle) getItemHandle(IContributor.ITEM_TYPE,
                                                    params.ownerId));
                                        }

                                        if (RestUtils.isParameterSet(params.state)) {
                                            erg.setState(params.state);
                                        }

                                        try {
                                            erg = ExecutionResultGroupSvc.save(erg);
                                            lstExecResult.add(erg);
                                        } catch (StaleDataException e) {
                                            processStaleDataException(erg, e);
                                        }

                                        return null;
                                    }

                                    @Override
                                    public String[] getActions() throws TeamRepositoryException {
                                        return actions.toArray(new String[actions.size()]);
                                    }

                                    @Override
                                    public String[] getSecondaryActions(IProcessArea secondaryArea)
                                            throws TeamRepositoryException {
                                        return secondaryActions.toArray(new String[secondaryActions.size()]);
                                    }

                                    @Override
                                    public IProcessArea[] getSecondaryProcessAreas() {
                                        return secondaryAreas.toArray(new IProcessArea[secondaryAreas.size()]);
                                    }

                                });
                            } catch (TeamOperationCanceledException e) {
                                IOperationReport report = e.getReport();
                                String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
                                throw new TeamRepositoryException(message, e);
                            }
                        }
                        return lstExecResult.toArray(new IExecutionResultGroup[lstExecResult.size()]);
                    }
                });
        return toSummaryDTO(results, params);
    }

    /**
     * Counts the group's test case results by state with one grouped query over element results,
     * reading pages of 512 rows. Each default state adds to its counter, and other state ids are
     * ignored. Elements without a result count as not started, and total is the number of
     * elements. For example, 3 passed, 1 failed and 2 empty elements give total 6 and notStarted
     * 2.
     */
    public ExecutionStatusCountsDTO computeTestCaseResultCounts(IExecutionResultGroup executionResultGroup) throws TeamRepositoryException {
        // 1) build query on DTO model
        ExecutionStatusCountsDTO countsDTO = RestFactory.eINSTANCE.createExecutionStatusCountsDTO();
        IQueryService queryService = (IQueryService) getService(IQueryService.class);

        BaseExecutionResultGroupQueryModel.ExecutionResultGroupQueryModel model = BaseExecutionResultGroupQueryModel.ExecutionResultGroupQueryModel.ROOT;

        // Query for the state of test case results
        IDataQuery query = IDataQuery.FACTORY.newInstance(model);
        // The path leads from the group's elements to their task results, read as execution
        // results, and then to their state id.
        final IField stateIdField = model.elements().taskResult()._target(BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT).state().id();
        query.select(stateIdField);
        // number of results per state
        query.select(query.count(stateIdField));
        query.groupBy(stateIdField);

        // where clause
        IPredicate filterPredicate = model.itemId()._eq(query.newUUIDArg());

        query.filter(filterPredicate);
        // The single UUID argument fills the itemId placeholder, which limits the query to this
        // group.
        Object[] paramArray = new Object[]{executionResultGroup.getItemId()};
        IDataQueryPage countPage = queryService.queryData(query, paramArray, 512);

        while (true) {
            for (int rowPosition = 0; rowPosition < countPage.getSize(); rowPosition++) {
                IDataRow dataRow = countPage.getRow(rowPosition);

                String stateId = dataRow.getString(0);
                int count = dataRow.getInt(1);
                if (IExecutionResultStateService.DefaultExecutionState.PASSED.getId().equals(stateId)) {
                    countsDTO.setPassed(countsDTO.getPassed() + count);
                }
                else if (IExecutionResultStateService.DefaultExecutionState.FAILED.getId().equals(stateId)) {
                    countsDTO.setFailed(countsDTO.getFailed() + count);
                }
                else if (IExecutionResultStateService.DefaultExecutionState.BLOCKED.getId().equals(stateId)) {
                    countsDTO.setBlocked(countsDTO.getBlocked() + count);
                }
                else if (IExecutionResultStateService.DefaultExecutionState.PARTIALLY_BLOCKED.getId().equals(stateId)) {
                    countsDTO.setPartiallyBlocked(countsDTO.getPartiallyBlocked() + count);
                }
                else if (IExecutionResultStateService.DefaultExecutionState.INCOMPLETE.getId().equals(stateId)) {
                    countsDTO.setIncomplete(countsDTO.getIncomplete() + count);
                }
                else if (IExecutionResultStateService.DefaultExecutionState.PERM_FAILED.getId().equals(stateId)) {
                    countsDTO.setPermFailed(countsDTO.getPermFailed() + count);
                }
                else if (IExecutionResultStateService.DefaultExecutionState.DEFERRED.getId().equals(stateId)) {
                    countsDTO.setDeferred(countsDTO.getDeferred() + count);
                }
                else if (IExecutionResultStateService.DefaultExecutionState.INCONCLUSIVE.getId().equals(stateId)) {
                    countsDTO.setInconclusive(countsDTO.getInconclusive() + count);
                }
                else if (IExecutionResultStateService.DefaultExecutionState.ERROR.getId().equals(stateId)) {
                    countsDTO.setError(countsDTO.getError() + count);
                }
                else if (IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId().equals(stateId)) {
                    countsDTO.setInProgress(countsDTO.getInProgress() + count);
                }
                else if (IExecutionResultStateService.DefaultExecutionState.PAUSED.getId().equals(stateId)) {
                    countsDTO.setPaused(countsDTO.getPaused() + count);
                }
            }
            if (countPage.hasNext()) {
                // fetch the next page of objects in the query result set
                countPage = (IDataQueryPage) queryService.fetchPage(countPage.getToken(), countPage.getNextStartPosition(), 512);
            }
            else {
                // the query does not hold elements without results, so they are counted here
                int notStarted = 0;
                for (ITestExecutionSuiteElement element : executionResultGroup.getElements()) {
                    if (element.getTaskResult() == null) {
                        notStarted += 1;
                    }
                }

                countsDTO.setNotStarted(notStarted);
                // Total
                countsDTO.setTotal(executionResultGroup.getElements().size());
                break;
            }
        }

        return countsDTO;
    }

    /**
     * Returns null when there is no approval JSON; callers treat that as no approval work.
     */
    private IApprovalRestService.ParamsPostBatchUpdate getApprovalParams(String itemId, String approvalJson, String approvalGeneralComment, String artifactPackageUri, String artifactItemTypeName) {

        if (!RestUtils.isParameterSet(approvalJson)) {
            return null;
        }

        final IApprovalRestService.ParamsPostBatchUpdate approveParams = new IApprovalRestService.ParamsPostBatchUpdate();
        approveParams.artifactItemId = itemId;
        approveParams.operationJson = approvalJson;
        approveParams.artifactItemTypeName = artifactItemTypeName;
        approveParams.artifactPackageUri = artifactPackageUri;
        approveParams.comment = approvalGeneralComment;

        return approveParams;
    }

    /**
     * The group itself serves as the approval item.
     */
    @Override
    public IApprovalItem getApprovalItem(IItem item) throws TeamRepositoryException {
        return (IApprovalItem) item;
    }

    /**
     * Fetches the current group by item id with the default profile.
     */
    @Override
    public IItem getItem(UUID itemId) throws TeamRepositoryException {
        final IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        final IExecutionResultGroupHandle ergH = (IExecutionResultGroupHandle) IExecutionResultGroup.ITEM_TYPE.createItemHandle(itemId, null);
        return (IExecutionResultGroup) rSvc.fetchItem(ergH, null);
    }

    @Override
    public String getLinkTypeId() {
        return "com.ibm.rqm.process.linktype.suiteResultApproval";
    }

    /**
     * Looks up the group's workflow state in the TESTSUITERESULT workflow. It fails with a message
     * naming the state when the workflow does not define it.
     */
    @Override
    public StateInfo getWorkflowStateInfo(IProjectAreaHandle projectAreaHandle, IApprovalItem approvalItem) throws TeamRepositoryException {
        IWorkflowService service = (IWorkflowService) getService(IWorkflowService.class);
        String stateId = ((IExecutionTaskResult) approvalItem).getWorkflowState();
        StateInfo stateInfo = service.getStateInfo(projectAreaHandle, IWorkflowService.WorkflowType.TESTSUITERESULT.name(), stateId);

        if (stateInfo == null) {
            // Unknown workflow state on test suite result
            final String message = com.ibm.rqm.planning.service.internal.Messages.getClientString("Planning_WorkflowService_3", new Object[]{stateId});
            throw new TeamRepositoryException(message);
        }

        return stateInfo;
    }

    /**
     * Uses the full state already held by the handle when there is one. Otherwise only the
     * archived property is fetched.
     */
    @Override
    public boolean isArchived(IItemHandle itemH) throws TeamRepositoryException {
        IExecutionTaskResult taskResult = (IExecutionTaskResult) itemH.getFullState();
        if (taskResult == null) {
            final IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
            taskResult = (IExecutionResultGroup) rSvc.fetchItem(itemH, new String[]{IExecutionTaskResult.ARCHIVED_PROPERTY});
        }
        return taskResult.isArchived();
    }

    @Override
    public boolean isVersionable() throws TeamRepositoryException {
        // ExecutionResultGroup is not versionable
        return false;
    }

    /**
     * Saves an unchanged working copy, giving the group a new state without any edits. The asserts
     * only run when assertions are enabled.
     */
    @Override
    public IItem dummySave(IItem item, String gcConfigValue) throws TeamRepositoryException {

        assert (!item.isWorkingCopy());
        assert (item instanceof IExecutionResultGroup);

        return getExecutionResultGroupService().save((IExecutionResultGroup) item.getWorkingCopy());
    }

    /**
     * Works like dummySave but first adds an e-signature record with the given action, comment,
     * info and signing time.
     */
    @Override
    public IItem dummySaveWithSignatureRecord(IItem item, String esignAction, String esignComment, String esignInfo, long signed, String gcConfigValue) throws TeamRepositoryException {

        assert (!item.isWorkingCopy());
        assert (item instanceof IExecutionResultGroup);

        IExecutionResultGroup executionResultGroup = (IExecutionResultGroup) getApprovalItem(item);
        executionResultGroup = (IExecutionResultGroup) executionResultGroup.getWorkingCopy();
        // Note that we do not check here if executionResultGroup has changed.
        executionResultGroup.addESignatureRecord(createESignatureRecord(esignAction, esignComment, esignInfo, signed));

        return getExecutionResultGroupService().save(executionResultGroup);
    }

    @Override
    public String getWorkflowType() {
        return IWorkflowService.WorkflowType.TESTSUITERESULT.name();
    }

    /**
     * Summarizes a group's run as counts of not run, running, completed and cancelled elements,
     * plus an average progress. Elements with an existing request use its state and progress.
     * Elements without one count as completed at 100 when they have a result, and as not run at 0
     * otherwise. For example, progresses 50, 100 and 20 over three elements give 170 / 3 = 56 with
     * integer division.
     */
    @Override
    public ExecutionResultGroupExecutionStatusDTO getExecutionResultGroupStatusDTO(IExecutionResultGroupRestService.ParamsGetERGExecutionStatus statusParam) throws TeamRepositoryException {
        IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), statusParam);

        IExecutionResultGroup erg = null;
        if (RestUtils.isParameterSet(statusParam.itemId)) {
            final IExecutionResultGroupHandle ergHandle = (IExecutionResultGroupHandle) IExecutionResultGroup.ITEM_TYPE.createItemHandle(statusParam.itemId, null);
            // Item id lookups fetch the group with its element profile. Numeric id lookups exclude
            // archived groups.
            erg = (IExecutionResultGroup) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(ergHandle, IExecutionResultGroup.ELEMENT_PROFILE);
        }
        else if (RestUtils.isParameterSet(statusParam.id)) {
            erg = getExecutionResultGroupService().findExecutionResultGroupById(statusParam.id, false, projectArea);
        }
        else {
            throw new TeamRepositoryException("Missing required parameter itemId or id of Test suite result");
        }

        final IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

        int notRun = 0;
        int running = 0;
        int completed = 0;
        int canceled = 0;
        int progress = 0;

        final ExecutionResultGroupExecutionStatusDTO ergStatusDto = RestFactory.eINSTANCE.createExecutionResultGroupExecutionStatusDTO();
        for (ITestExecutionSuiteElement element : erg.getElements()) {
            final IExecutionRequestHandle requestHandle = element.getRequest();
            if (requestHandle != null && rSvc.itemExists(requestHandle)) {
                final IExecutionRequest request = (IExecutionRequest) rSvc.fetchItem(requestHandle, IRepositoryItemService.COMPLETE);
                final int reqProgress = request.getProgress();
                progress += reqProgress;
                // Cancellation is checked first, so a cancelled request's progress still counts
                // toward the average while the element is counted only as cancelled.
                if ("com.ibm.rqm.executionframework.common.requeststate.cancelled".equalsIgnoreCase(request.getState())) { //$NON-NLS-1$
                    canceled++;
                }
                else if (reqProgress == 100) {
                    completed++;
                }
                else if (reqProgress < 100 && reqProgress > 0) {
                    running++;
                }
                else {
                    notRun++;
                }
            }
            else {
                if (element.getTaskResult() != null) {
                    completed++;
                    progress += 100;
                }
                else {
                    notRun++;
                }
            }
        }

        ergStatusDto.setCompleted(completed);
        ergStatusDto.setRunning(running);
        ergStatusDto.setNotrun(notRun);
        ergStatusDto.setCanceled(canceled);

        // Divides only when there are elements and some progress, so an empty group reports 0
        // without dividing by zero.
        if (erg.getElements().size() > 0) {
            if (progress > 0) {
                progress = progress / erg.getElements().size();
            }
        }

        ergStatusDto.setProgress(progress);
        return ergStatusDto;
    }

    /**
     * Adds each channel whose UUID string is not yet in the group's channel list. UUID.valueOf
     * rejects a malformed id before the comparison.
     */
    private void addChannels(IExecutionResultGroup erg, String[] channelItemIds) throws TeamRepositoryException {
        List<ChannelHandle> channels = erg.getChannels();
        for (int i = 0; i < channelItemIds.length; i++) {
            boolean exists = false;
            final ChannelHandle channelH = (ChannelHandle) ModeledItemTypes.CHANNEL_ITEM_TYPE.createItemHandle(UUID.valueOf(channelItemIds[i]), null);

            for (ChannelHandle ch : channels) {
                if (ch.getItemId().getUuidValue().equals(channelItemIds[i])) {
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                erg.getChannels().add(channelH);
            }
        }
    }

    /**
     * Removes every channel whose UUID string appears in channelItemIds. Arrays.sort reorders the
     * caller's array so that binarySearch can be used.
     */
    private void removeChannels(IExecutionResultGroup erg, String[] channelItemIds) throws TeamRepositoryException {
        List<ChannelHandle> channels = erg.getChannels();

        for (Iterator<ChannelHandle> iterator = channels.iterator(); iterator.hasNext();) {
            final ChannelHandle channelH = (ChannelHandle) iterator.next();
            Arrays.sort(channelItemIds);
            if (Arrays.binarySearch(channelItemIds, channelH.getItemId().getUuidValue()) > -1) {
                iterator.remove();
            }
        }
    }

    public void linkAdded(IReference source) throws TeamRepositoryException {
        // Nothing to be done here
    }

    @Override
    public void archiveFollowUp(IItemHandle itemHandle) throws TeamRepositoryException {
        // Not supported for test suite results
        throw new TeamRepositoryException("archiveFollowUp Not Supported");
    }

    /**
     * Builds a grouped sum query for step counts. For each value of the requested count field it
     * selects the summed passed, failed, blocked, inconclusive, attempted, total, permanently
     * failed and deferred step counts, plus the number of distinct groups. If the count field is
     * unknown, the query comes back with no selection or filter.
     */
    @Override
    public IDataQuery getStepCountSearchQueryWithResult(ICountSearchRestService.CountSearchParamWrapper pagingParams, ArrayList<Object> queryParamList) throws TeamRepositoryException {
        BaseExecutionResultGroupQueryModel.ExecutionResultGroupQueryModel model = BaseExecutionResultGroupQueryModel.ExecutionResultGroupQueryModel.ROOT;

        IDataQuery query = IDataQuery.FACTORY.newInstance(model);
        IPredicate filterPredicate = createSearchPredicate(pagingParams, query, queryParamList);

        IProjectAreaHandle pa = null;
        if (pagingParams.processArea != null && pagingParams.processArea.length() > 0) {
            pa = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(pagingParams.processArea), null);
        }

        ICountSearchService svc = getCountSearchService();
        // The count field is resolved by name within the project area when one is given, and
        // without one otherwise.
        IField countField = svc.getCountField(pagingParams.countField, pa);

        if (countField != null) {
            query.select(countField);
            query.select(query.sum(model.scriptStepCountPassed()));
            query.select(query.sum(model.scriptStepCountFailed()));
            query.select(query.sum(model.scriptStepCountBlocked()));
            query.select(query.sum(model.scriptStepCountInconclusive()));
            query.select(query.sum(model.scriptStepCountAttempted()));
            query.select(query.sum(model.scriptStepCount()));
            query.select(query.sum(model.scriptStepCountPermFailed()));
            query.select(query.sum(model.scriptStepCountDeferred()));
            query.select(query.countDistinct(model.itemId()));
            query.filter(filterPredicate);
            query.groupBy(countField);
        }

        return query;
    }

    @Override
    public IDataQuery getStepCountSearchQueryWithoutResult(ICountSearchRestService.CountSearchParamWrapper pagingParams, ArrayList<Object> queryParamList) throws TeamRepositoryException {
        //Not applicable for test result
        return null;
    }
}
