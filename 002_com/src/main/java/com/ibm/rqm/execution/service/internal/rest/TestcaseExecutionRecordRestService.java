/*
 * Serves the REST operations for test case execution records: paged search and status counts
 * grouped by a field, lookup and conversion to full, minimal and summary DTOs, creation and update
 * under process advice, copying, archiving, bulk changes, defect lookup and execution. Writes
 * share one path. postWorkItem, postWorkItemEx and the bulk update go through helperPostWorkItem,
 * doPostTestcaseExecutionRecord and modifyTER, while the copy operations use postTER. Any save
 * that could create a second record for the same test case, plan, phase and configuration runs
 * under a bucket lock keyed on those four items. Execution runs postExecuteDTO, doPostExecuteDTO,
 * executeTER, then updateTERAfterExecute, which points the record at its new current result. Retry
 * loops for stale data or lock collisions give up after ten failures.
 */
package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.rest.dto.PagedSearchResultDTO;
import com.ibm.rqm.common.service.ICountSearchService;
import com.ibm.rqm.common.service.IPagedSearchService;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.model.query.BaseTestcaseExecutionRecordQueryModel;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultSummaryDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionStatusByFieldDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionWorkItemSummaryDTO;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.service.rest.ParamsCustomAttributes;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionStatusCountsDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionStatusPointsDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.planning.common.ICategoryType;
import com.ibm.rqm.planning.common.ICategoryTypeHandle;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.rqm.common.rest.doc.transaction.TransactionItem;
import com.ibm.rqm.common.service.BucketLockCollisionException;
import com.ibm.rqm.common.service.IBucketLockService;
import com.ibm.rqm.common.service.save.ITransactionStatus;
import com.ibm.rqm.common.service.save.ProcessContextParameterWrapper;
import com.ibm.rqm.common.service.save.TransactionStatus;
import com.ibm.rqm.common.service.util.ItemVisitor;
import com.ibm.rqm.execution.common.model.ExecutionRecordType;
import com.ibm.rqm.execution.common.service.ITestcaseExecutionRecordService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionWorkItemDTO;
import com.ibm.rqm.integration.common.DuplicateResourceException;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.model.query.BaseCustomAttributeQueryModel;
import com.ibm.rqm.planning.common.service.rest.CustomAttributeItemUtil;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.team.repository.common.ContentNotFound;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.ITransactionRunnable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import org.eclipse.core.runtime.IProgressMonitor;
import com.ibm.rational.test.lm.sequencer.common.IJobScheduler;
import com.ibm.rational.test.lm.sequencer.service.IJobSchedulerService;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.internal.registry.ExecutionFrequencyTypeRegistry;
import com.ibm.rqm.planning.common.service.rest.IManualExecutionScriptRestService;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import java.util.Iterator;
import java.util.Map;
import com.ibm.rational.test.lm.catalog.common.ISavedChannelRestService;
import com.ibm.rational.test.lm.common.rest.dto.ChannelDTO;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.execution.common.model.TestcaseExecutionRecord;
import com.ibm.rqm.execution.common.service.IAdapterRequestService;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultDTO;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.ITestCaseService;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ITestCaseRestService;
import com.ibm.rqm.planning.common.web.rest.dto.CategoryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.DatapoolRecordSelectionDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionScriptDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ManualExecutionScriptDTO;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotInfo;
import com.ibm.rqm.planning.common.web.rest.dto.TestCaseDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestPlanDTO;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.process.common.service.rest.ITestPhaseRestService;
import com.ibm.rqm.process.common.web.process.dto.TestPhaseDTO;
import com.ibm.team.repository.common.ItemNotFoundException;
import java.util.Arrays;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.process.common.web.process.dto.ProcessFactory;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.rqm.common.service.ISnapshotMapService;
import com.ibm.rqm.common.service.util.ItemsVisitor;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.web.rest.dto.ScriptDatapoolSelectionCriteriaDTO;
import com.ibm.rqm.execution.service.util.ExecutionResultUtil;
import com.ibm.rqm.planning.common.web.rest.dto.SectionDTO;
import com.ibm.rqm.process.service.util.TestPhaseUtil;
import com.ibm.rqm.risk.common.IRiskHandle;
import com.ibm.rqm.risk.common.service.IRiskService;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.buildintegration.common.service.IBuildDefinitionService;
import com.ibm.rqm.buildintegration.common.service.rest.IBuildIntegrationRestService;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IToolAdapter;
import com.ibm.rqm.execution.common.IToolAdapterHandle;
import com.ibm.rqm.execution.common.service.IToolAdapterRegistrationService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionDTO;
import com.ibm.rqm.execution.service.TERExecuteAdvisorParam;
import com.ibm.rqm.execution.service.util.ExecutionValidationUtil;
import com.ibm.rqm.process.deployment.IProjectAliasService;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rqm.datapool.common.IDatapool;
import com.ibm.rqm.datapool.common.IDatapoolHandle;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultGroupHandle;
import com.ibm.rqm.execution.common.IExecutionResultStateHandle;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.planning.common.IExecutionScriptHandle;
import com.ibm.rqm.planning.common.ITestSuite;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.utils.ExecutionVariableUtil;
import com.ibm.team.links.common.ILinkCollection;
import java.util.HashMap;
import com.ibm.rational.test.lm.common.IReservationRestService;
import com.ibm.rational.test.lm.common.rest.dto.ReservationSummaryDTO;
import com.ibm.rational.test.lm.service.IReservationService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.datapool.common.web.rest.dto.RecordDTO;
import com.ibm.rqm.execution.common.IExecutionRecord;
import com.ibm.rqm.execution.common.service.rest.IAdapterRequestRestService;
import com.ibm.rqm.execution.common.service.rest.IToolAdapterRegistrationRestService;
import com.ibm.rqm.keyword.common.IKeyword;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.editor.PropertyJSONUtil;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.rational.test.lm.common.model.Channel;
import com.ibm.rqm.common.IExecutionVariableHandle;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.datapool.common.service.rest.IDatapoolRestService;
import com.ibm.rqm.datapool.common.web.rest.dto.CellDTO;
import com.ibm.rqm.datapool.common.web.rest.dto.DatapoolDTO;
import com.ibm.rqm.datapool.common.web.rest.dto.VariableDTO;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.model.KeywordStepType;
import com.ibm.rqm.keyword.common.IKeywordHandle;
import com.ibm.rqm.keyword.common.service.rest.IKeywordRestService;
import com.ibm.rqm.planning.common.IDatapoolRecordSelectionCriteria;
import com.ibm.rqm.planning.common.IDatapoolRecordSelectionCriteriaHandle;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IExecutionElement2Helper;
import com.ibm.rqm.planning.common.IManualExecutionScriptStepLookup;
import com.ibm.rqm.planning.common.IScriptDatapoolRecordSelectionMap;
import com.ibm.rqm.planning.common.ITestCaseHandle;
import com.ibm.rqm.planning.common.service.IExecutionElement2Service;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptStepLookupService;
import java.text.MessageFormat;
import com.ibm.team.links.common.factory.ILinkFactory;
import com.ibm.rqm.common.service.rest.IOption;
import com.ibm.rqm.execution.common.web.rest.dto.DefectsMapDTO;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactWorkItemDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestCaseSummaryDTO;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import java.util.HashSet;
import java.util.Set;
import com.ibm.rational.test.lm.common.model.AssetConfiguration;
import com.ibm.rational.test.lm.sequencer.common.model.ScheduleType;
import com.ibm.rational.test.lm.sequencer.common.service.rest.IJobSchedulerRestService;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecordHandle;
import com.ibm.rqm.execution.common.service.IExecutionCopyUtilService;
import com.ibm.rqm.planning.common.ITestSuiteStep;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.service.rest.IAdvisorConfigurationRestService;

public class TestcaseExecutionRecordRestService extends TestArtifactCountRestCommon implements
		ITestcaseExecutionRecordRestService, ExecutionConstants {
	private static final int TER_BUCKET_SIZE = 50;
	/**
	 * Message key logged and then thrown by getWorkItem when none of its selector parameters is
	 * set. The project area name and the authenticated user id are its two arguments, so the log
	 * entry shows who asked for an unfiltered fetch of all records.
	 */
	private static final String EXEC_TCER_FETCH_ALL_ERROR = "EXEC_TCER_FETCH_ALL_ERROR";
	/**
	 * Message key for a manual script that still contains a verification step. generateStepResults
	 * and addKeywordSteps log it and throw it, passing the same key as a literal string together
	 * with the script name.
	 */
	private static final String EXEC_SCRIPT_DEPRECATED_STEPTYPE_ERROR = "EXEC_SCRIPT_DEPRECATED_STEPTYPE_ERROR";

	/**
	 * Supplies the service that the inherited paged search and the status grouping methods below
	 * query against. It is the same execution record service that getCountSearchService returns,
	 * so search, counts and grouping all see one query model.
	 */
	public IPagedSearchService getPagedSearchService() {
		return getTestcaseExecutionRecordService();
	}

	/**
	 * Resolves the optional project area first so the configuration service can run the search in
	 * the default configuration context for that project. When no project area is sent, a null
	 * handle is passed on as it is. The search itself is delegated through the callable to the
	 * inherited implementation.
	 */
	@Override
	public PagedSearchResultDTO getPagedSearchResult(
			final IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException
	{
		final IProjectAreaHandle projectArea;

		if (RestUtils.isParameterSet(pagingParams.projectArea)) {
			projectArea = (IProjectAreaHandle) getItemHandle(
					IProjectArea.ITEM_TYPE, pagingParams.projectArea, null);
		} else {
			projectArea = null;
		}

		IQualityManagerConfigurationService
				configService = getService(IQualityManagerConfigurationService.class);
		return (PagedSearchResultDTO) configService
				.executeWithDefaultConfigurationConfigurationIfNecessary(
						new Callable<PagedSearchResultDTO>() {
							@Override
							public PagedSearchResultDTO call() throws Exception {
								return doGetPagedSearchResult(pagingParams);
							}
						}, projectArea);

	}

	/**
	 * Exists so the anonymous callable can reach the inherited getPagedSearchResult. A super call
	 * written inside the anonymous class would refer to the callable's own superclass, not to this
	 * class's parent.
	 */
	private PagedSearchResultDTO doGetPagedSearchResult(
			final IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException
	{
		return super.getPagedSearchResult(pagingParams);
	}

	/**
	 * Count queries use the same execution record service as the paged search, so both share one
	 * filter predicate.
	 */
	public ICountSearchService getCountSearchService() {
		return getTestcaseExecutionRecordService();
	}

	/**
	 * Turns the request parameters into the filter predicate for the execution record query,
	 * adding bound values to queryParamList in the order the predicate uses them. Unset string
	 * filters become null and unset numeric filters become -1, so every unset filter reaches the
	 * record service in one of those two forms. Returns null when a suite filter leaves no test
	 * case to match.
	 */
	public IPredicate buildQueryPredicate(IQuery searchQuery,
			ArrayList<Object> queryParamList, IPagedSearchRestService.PagedSearchParamWrapper params) throws TeamRepositoryException
	{
	    // Validate mandatory params.
		if (!RestUtils.isParameterSet(params.processArea)) {
			// processArea is mandatory because both the project area handle and the team area
			// handles below are derived from it.
			throw new TeamRepositoryException(Messages.getClientString("Execution_ExecutionWorkItemRestService_3")); //$NON-NLS-1$
		}

		// Must run before the test case, plan, phase and configuration filters are read, because
		// for a suite execution record filter it overwrites those very fields of params with the
		// suite's values.
		deriveFilterParamsForTSERFilter(params);

		// A suite filter whose suite contributed no test cases cannot match any record. Returning
		// null signals no matches; getExecutionStatusGroupByField treats a null predicate as an
		// empty result and skips the query.
		if ((params.tserItemId != null)
				&& ((params.vTestCaseUUIDs == null) || (params.vTestCaseUUIDs.length == 0))) {
			return null;
		}

		// Get predicate from params.
		IProjectAreaHandle paHandle = createProjectAreaHandle(params.processArea);
		IProcessAreaHandle[] teamAreas = getTeamAreasProcessHandles(
				params.teamAreas, params.processArea);

		// Strings.
		String name = RestUtils.isParameterSet(params.name) ? params.name
				: null;
		String testCaseName = RestUtils.isParameterSet(params.testCaseName) ? params.testCaseName
				: null;
		// parseUUID converts the raw strings; after a suite filter these are the versioned test
		// case item ids taken from the suite's steps.
		UUID[] vTestCaseUUIDs = RestUtils.parseUUID(params.vTestCaseUUIDs);
		String testPlanName = RestUtils.isParameterSet(params.testPlanName) ? params.testPlanName
				: null;

		// A test plan name equal to the unassigned value turns on the unassigned filter instead of
		// searching for a plan by that name. A flag that the caller already set is never cleared
		// here.
		if (!params.includeUnassignedTestPlan) {
			params.includeUnassignedTestPlan = RestUtils.isUnassignedValue(
					testPlanName, false);
		}

		// The call reports whether the plan id list held an unassigned marker, which also turns on
		// the unassigned filter. removeEmptyElements then drops blank entries so that only real
		// ids reach parseUUID.
		if (RestUtils.checkAndClearUnassignedItemIds(params.vTestPlanItemIds, true)) {
			params.includeUnassignedTestPlan = true;
		}

		String[] vTestPlanItemIds = RestUtils
				.removeEmptyElements(params.vTestPlanItemIds);
		UUID[] vTestPlanUUIDs = RestUtils.parseUUID(vTestPlanItemIds);

		String configuration = RestUtils
				.isParameterSet(params.configuration) ? params.configuration
				: null;
		UUID[] originators = parseContributorsUUID(params.originatorUUIDs);
		UUID[] owners = parseContributorsUUID(params.ownerUUIDs);
		String[] categories = RestUtils
				.removeEmptyElements(params.categories);
		String[] parentArtifactCategories =
				RestUtils.removeEmptyElements(params.parentArtifactCategories);
		String defaultScriptName = RestUtils.isParameterSet(params.defaultScriptName) ? params.defaultScriptName : null;

		String[] vScriptItemIds = RestUtils
				.removeEmptyElements(params.vScriptUUIDs);
		UUID[] vScriptUUIDs = RestUtils.parseUUID(vScriptItemIds);

		String[] stateIds = RestUtils
				.removeEmptyElements(params.stateIds);
		String[] executionPriorities = RestUtils.removeEmptyElements(params.priority);

		// Weight.
		String weightComparator = RestUtils
				.isParameterSet(params.weightComparator) ? params.weightComparator
				: null;
		// Numeric filters use -1 for not set. Values are trimmed before parsing, so ' 5 ' gives 5,
		// but non-numeric text throws NumberFormatException out of this method rather than being
		// ignored.
		int weightValue = RestUtils.isParameterSet(params.weightValue) ? Integer
				.parseInt(params.weightValue.trim()) : -1;

		// Verdict fields.
		String passedPointComparator = RestUtils
				.isParameterSet(params.passedPointComparator) ? params.passedPointComparator
				: null;
		// Each verdict filter pairs a comparator string with a point count. Both halves are read
		// independently, each defaulting to null or -1, and passed on side by side to the record
		// service.
		int passedPointValue = RestUtils
				.isParameterSet(params.passedPointValue) ? Integer.parseInt(params.passedPointValue
				.trim()) : -1;

		String failedPointComparator = RestUtils
				.isParameterSet(params.failedPointComparator) ? params.failedPointComparator
				: null;
		int failedPointValue = RestUtils
				.isParameterSet(params.failedPointValue) ? Integer.parseInt(params.failedPointValue
				.trim()) : -1;

		String blockedPointComparator = RestUtils
				.isParameterSet(params.blockedPointComparator) ? params.blockedPointComparator
				: null;
		int blockedPointValue = RestUtils
				.isParameterSet(params.blockedPointValue) ? Integer.parseInt(params.blockedPointValue
				.trim()) : -1;

		String inconclusivePointComparator = RestUtils
				.isParameterSet(params.inconclusivePointComparator) ? params.inconclusivePointComparator
				: null;
		int inconclusivePointValue = RestUtils
				.isParameterSet(params.inconclusivePointValue) ? Integer
				.parseInt(params.inconclusivePointValue.trim())
				: -1;

		String deferredPointComparator = RestUtils
				.isParameterSet(params.deferredPointComparator) ? params.deferredPointComparator
				: null;
		int deferredPointValue = RestUtils
				.isParameterSet(params.deferredPointValue) ? Integer
				.parseInt(params.deferredPointValue.trim())
				: -1;

		String permFailedPointComparator = RestUtils
				.isParameterSet(params.permFailedPointComparator) ? params.permFailedPointComparator
				: null;
		int permFailedPointValue = RestUtils
				.isParameterSet(params.permFailedPointValue) ? Integer
				.parseInt(params.permFailedPointValue.trim())
				: -1;

		String attemptedPointComparator = RestUtils
				.isParameterSet(params.attemptedPointComparator) ? params.attemptedPointComparator
				: null;
		int attemptedPointValue = RestUtils
				.isParameterSet(params.attemptedPointValue) ? Integer
				.parseInt(params.attemptedPointValue.trim())
				: -1;

		String totalPointComparator = RestUtils
				.isParameterSet(params.totalPointComparator) ? params.totalPointComparator
				: null;
		int totalPointValue = RestUtils
				.isParameterSet(params.totalPointValue) ? Integer
				.parseInt(params.totalPointValue.trim())
				: -1;

		// isBlocking stays null when unset so the filter can tell no filter apart from an explicit
		// false.
		Boolean isBlocking = RestUtils
				.isParameterSet(params.isBlocking) ? Boolean
				.valueOf(params.isBlocking)
				: null;

		String[] channelIds = RestUtils.removeEmptyElements(params.channelIds);

		String estimateComparator = RestUtils
				.isParameterSet(params.estimateComparator) ? params.estimateComparator
				: null;
		// Estimate and time spent are long filters with the same -1 default as the point filters,
		// parsed after trimming.
		long estimateValue = RestUtils.isParameterSet(params.estimateValue) ? Long
				.parseLong(params.estimateValue.trim())
				: -1;

		String timeSpentComparator = RestUtils
				.isParameterSet(params.timeSpentComparator) ? params.timeSpentComparator
				: null;
		long timeSpentValue = RestUtils
				.isParameterSet(params.timeSpentValue) ? Long
				.parseLong(params.timeSpentValue.trim())
				: -1;

		// Modification range and modifier.
		Long modifiedFrom = params.modifiedFrom;
		Long modifiedTo = params.modifiedTo;
		String modifiedBy = params.modifiedBy;

		// Longs.
		Long resultModifiedFrom = params.resultModifiedFrom;
		Long resultModifiedTo = params.resultModifiedTo;

		Long resultCompletedFrom = params.resultCompletedFrom;
		Long resultCompletedTo = params.resultCompletedTo;

		// Risk filters default to -1 when the parameter is missing, matching the other numeric
		// filters.
		int calculatedRisk = getIntValue(params.calculatedRisk, -1);

		int communityRisk = getIntValue(params.communityRisk, -1);

		String defects = RestUtils.isParameterSet(params.defects) ? params.defects : null;
		String virtualService = RestUtils.isParameterSet(params.virtualService) ? params.virtualService : null;

		// Validation
		if (modifiedFrom != null && modifiedTo != null
				&& modifiedTo.compareTo(modifiedFrom) < 0) {
			// A modification range whose end precedes its start is rejected. Either bound alone,
			// or two equal bounds, is accepted.
			throw new TeamRepositoryException(
					Messages.getClientString("Execution_RestService_Common_8")); //$NON-NLS-1$
		}

		String buildRecordName =
				RestUtils.isParameterSet(params.buildRecordName) ? params.buildRecordName : null;

		// All filters are passed positionally. Many adjacent parameters share a type, so the
		// argument order must match the record service signature exactly; a swapped pair would
		// still compile but filter on the wrong field.
		return getTestcaseExecutionRecordService()
				.getTestcaseExecutionRecordFilterPredicate(searchQuery,
						queryParamList, paHandle, teamAreas,
						params.includeArchived, params.isArchived, params.isPurged,
						params.id, name, testCaseName, vTestCaseUUIDs, configuration,
						originators, owners, stateIds, categories,
						weightComparator, weightValue,
						passedPointComparator, passedPointValue,
						failedPointComparator, failedPointValue,
						blockedPointComparator, blockedPointValue,
						inconclusivePointComparator, inconclusivePointValue,
						deferredPointComparator, deferredPointValue,
						permFailedPointComparator, permFailedPointValue,
						attemptedPointComparator, attemptedPointValue,
						totalPointComparator, totalPointValue,
						estimateComparator, estimateValue,
						timeSpentComparator, timeSpentValue,
						testPlanName, vTestPlanUUIDs,
						params.includeUnassignedTestPlan,
						params.testPhases, 
						defaultScriptName, params.isForNoneScript, vScriptUUIDs,
						isBlocking,
						communityRisk, calculatedRisk, modifiedFrom, modifiedTo, modifiedBy,
						resultModifiedFrom, resultModifiedTo,
						resultCompletedFrom, resultCompletedTo, executionPriorities,
						new ParamsCustomAttributes(params), 
						parentArtifactCategories, channelIds, defects, virtualService, buildRecordName);
	}

	/**
	 * Builds lightweight summary DTOs for one page of search results. Every resolve flag except
	 * resolveDefects is switched off so each row stays cheap. Defects are resolved only for the
	 * traceability view, and then the PLE flag, process area and configuration value are copied in
	 * so result summaries can look defects up. The same params object is shared by all rows.
	 */
	public List<?> toSearchResultsDTO(List<IItemHandle> results, final IPagedSearchRestService.PagedSearchParamWrapper paramWrapper)
			throws TeamRepositoryException
	{
		List<ExecutionWorkItemSummaryDTO> workItemDTOs = new ArrayList<ExecutionWorkItemSummaryDTO>();

		IExecutionResultRestService.ParamsToExecResultDTO params = new IExecutionResultRestService.ParamsToExecResultDTO();
		params.resolveDefects = paramWrapper.traceabilityViewType;

		// traceabilityViewType doubles as the defect switch; without it the PLE and configuration
		// fields stay unset.
		if (params.resolveDefects) {
			params.gcConfigValue = paramWrapper.gcConfigValue;
			params.isPLEEnabledInProject = isPLEEnabledInProject(paramWrapper.processArea);
			params.processArea = paramWrapper.processArea;
		}

		params.resolveBuild = false;
		params.resolveCategories = false;
		params.resolveCustomAttributes = false;
		params.resolveOwner = false;
		params.resolveTER = false;
		params.resolveTestCase = false;
		params.resolveTestPhase = false;
		params.resolveTestPlan = false;

		List<ExecutionResultSummaryDTO> currentExecutionResults = new ArrayList<ExecutionResultSummaryDTO>();
		// Null entries in the page are skipped. Each record's current result summary is collected
		// so that link index defects can be added to all of them in one pass afterwards rather
		// than per row.
		for (IItemHandle executionWorkItem : results) {
			if (executionWorkItem != null) {
				ExecutionWorkItemSummaryDTO dto = executionWorkItemToSummaryDTO(
						(ITestcaseExecutionRecord) executionWorkItem,
						false,
						paramWrapper.traceabilityViewType,
						params);
				workItemDTOs.add(dto);
				ExecutionResultSummaryDTO currentResult = dto.getCurrentResult();
				if (currentResult != null) {
					currentExecutionResults.add(currentResult);
				}
			}
		}

		// The link index pass runs only when at least one current result exists and the
		// traceability view asked for defects in a PLE project with a configuration value. A
		// failure there is logged and the DTOs are returned without those defects instead of
		// failing the page.
		if (currentExecutionResults.size() > 0
				&& params.resolveDefects
				&& params.isPLEEnabledInProject
				&& params.gcConfigValue != null) {
			// Defects come from the link index when the link type is not stored locally.
			if (!LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult")) { //$NON-NLS-1$
				try {
					IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(params.processArea);
					ExecutionResultRestService.augmentDTOsWithLinkIndexDefects(
							this,
							currentExecutionResults,
							projectAreaHandle,
							params.gcConfigValue);
				} catch (TeamRepositoryException teamExp) {
					getLog().error(teamExp.getMessage());
				}
			}
		}

		return workItemDTOs;
	}

	/**
	 * Finds records by the first selector present in params, in this order: test case (narrowed by
	 * revision, else by owner), execution result, owner alone, numeric id, item id, external id,
	 * list of item ids. With none set it logs and throws IllegalArgumentException instead of
	 * returning every record. When ewiStateId is given, result and item id lookups fetch that
	 * exact state, while id and external id lookups throw a stale data exception if the current
	 * state differs.
	 */
	public ITestcaseExecutionRecord[] getWorkItem(
			ITestcaseExecutionRecordRestService.ParametersGetExecWorkItem params) throws TeamRepositoryException
	{
		// Project Area
		IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(
				getItemService(), params);
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		IContributorHandle owner = null;

		ITestcaseExecutionRecord[] execWi = new ITestcaseExecutionRecord[0];

		if (params.owner != null) {
			owner = getService(IContributorService.class)
					.fetchContributorByUserId(params.owner);
		}

		// Test Case
		if (params.testCaseItemId != null) {
			IVersionedTestCaseHandle testCaseHandle = (IVersionedTestCaseHandle) getItemHandle(
					IVersionedTestCase.ITEM_TYPE, params.testCaseItemId, null);
			// A nonzero test case revision takes precedence over the owner filter; zero means no
			// revision was asked for.
			if (params.testCaseRevision != 0) {
				return getTestcaseExecutionRecordService()
						.findAllExecutionWorkitemsByTestCaseRevision(
								testCaseHandle, params.testCaseRevision,
								params.includeArchived, projectArea);
			}
			if (owner != null) {
				return getTestcaseExecutionRecordService()
						.findAllExecutionWorkitemsByTestCaseAndOwner(
								testCaseHandle, owner, params.includeArchived,
								projectArea);
			}
			return getTestcaseExecutionRecordService()
							.findAllExecutionWorkitemsByTestCase(testCaseHandle,
									params.includeArchived, projectArea);
		}

		// Result
		if (params.resultItemId != null) {
			// The result is fetched at resultStateId when one is given, and its execution record
			// is then loaded through the result rather than by any record parameter.
			IExecutionResultHandle resultHandle = (IExecutionResultHandle) getItemHandle(
					IExecutionResult.ITEM_TYPE, params.resultItemId,
					params.resultStateId);
			IExecutionResult result = (IExecutionResult) rSvc.fetchItem(
					resultHandle, null);
			ITestcaseExecutionRecordHandle ewiHandle = (ITestcaseExecutionRecordHandle) result
					.getExecutionRecord();
			ITestcaseExecutionRecord ewi = (ITestcaseExecutionRecord) rSvc
					.fetchItem(ewiHandle, null);

			if (ewi != null) {
				// If a specific state of the ewi has been specified, then use it.
				if (RestUtils.isParameterSet(params.ewiStateId)) {
					// The record is refetched at the requested state, replacing the current
					// version fetched through the result.
					ITestcaseExecutionRecordHandle handle = (ITestcaseExecutionRecordHandle) ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(
							ewi.getItemId(), params.ewiStateId);
					ewi = (ITestcaseExecutionRecord) getItemService().fetchState(handle, null);

				}
				return new ITestcaseExecutionRecord[] { ewi };
			} else {
				return new ITestcaseExecutionRecord[0];
			}
		}

		// Owner
		if (owner != null && params.id == null) {
			// An owner without an id lists all that owner's records; together with an id the owner
			// only filters the single match below.
			return getTestcaseExecutionRecordService()
					.findAllExecutionWorkItemsByOwner(owner,
							params.includeArchived, projectArea);
		}

		// ID
		if (params.id != null) {
			ITestcaseExecutionRecord executionWorkItem;
			// With an owner, the record is returned only when its owner's user id equals
			// params.owner; otherwise the empty array is returned, not an error.
			if (owner != null) {
				executionWorkItem = getTestcaseExecutionRecordService()
						.findExecutionWorkitemWithId(
								Integer.parseInt(params.id),
								params.includeArchived, projectArea);

				if (null == executionWorkItem) {
					return execWi;
				}
				// The caller's expected state is compared with the record's current state, so an
				// update based on an older read fails as stale data instead of overwriting newer
				// changes.
				if (RestUtils.isParameterSet(params.ewiStateId)) {
					String resolvedStateId = CommonUtils.resolveStateId(executionWorkItem, rSvc);
					if (!params.ewiStateId.equals(resolvedStateId)) {
						throw ExecutionRestServiceUtil.decorateStaleDataException(getItemService(), executionWorkItem, null);
					}
				}
				IContributor owner_ = (IContributor) rSvc
						.fetchItem(executionWorkItem.getOwner(), null);
				if (owner_ != null && owner_.getUserId().equals(params.owner)) {
					execWi = new ITestcaseExecutionRecord[] { executionWorkItem };
				}
			} else {
				executionWorkItem = getTestcaseExecutionRecordService()
						.findExecutionWorkitemWithId(
								Integer.parseInt(params.id),
								params.includeArchived, projectArea);
				if (null == executionWorkItem) {
					return execWi;
				}
				if (RestUtils.isParameterSet(params.ewiStateId)) {
					String resolvedStateId = CommonUtils.resolveStateId(executionWorkItem, rSvc);
					if (!params.ewiStateId.equals(resolvedStateId)) {
						throw ExecutionRestServiceUtil.decorateStaleDataException(getItemService(), executionWorkItem, null);
					}
				}
				execWi = new ITestcaseExecutionRecord[] { executionWorkItem };
			}
			return execWi;
		}

		// The handle carries ewiStateId, so fetchState returns that historical version, while
		// without a state id fetchItem returns the current one.
		if (RestUtils.isParameterSet(params.itemId)) {
			ITestcaseExecutionRecordHandle executionWorkItem = (ITestcaseExecutionRecordHandle) ITestcaseExecutionRecord.ITEM_TYPE.
				createItemHandle(params.itemId, params.ewiStateId);
			if (executionWorkItem == null) {
				return new ITestcaseExecutionRecord[0];
			}
			// If a specific state has been specified, return just that state.
			ITestcaseExecutionRecord ewi = null;
			if (RestUtils.isParameterSet(params.ewiStateId)) {
				ewi = (ITestcaseExecutionRecord) getItemService().fetchState(executionWorkItem, null);
			} else {
				ewi = (ITestcaseExecutionRecord) getItemService().fetchItem(executionWorkItem, null);
			}
			execWi = new ITestcaseExecutionRecord[] { ewi };
			return execWi;
		}

		// External ID
		if (params.externalId != null) {
			// includeCloneForSnapshot is used only on this path, so only external id lookups can
			// also match records cloned for snapshots.
			ITestcaseExecutionRecord executionWorkItem = getTestcaseExecutionRecordService()
					.findExecutionWorkitemWithExternalId(params.externalId,
							params.includeArchived,
							params.includeCloneForSnapshot,
							projectArea);
			if (executionWorkItem == null) {
				return new ITestcaseExecutionRecord[0];
			}
			if (RestUtils.isParameterSet(params.ewiStateId)) {
				String resolvedStateId = CommonUtils.resolveStateId(executionWorkItem, rSvc);
				if (!params.ewiStateId.equals(resolvedStateId)) {
					throw ExecutionRestServiceUtil.decorateStaleDataException(getItemService(), executionWorkItem, null);
				}
			}
			execWi = new ITestcaseExecutionRecord[] { executionWorkItem };
			return execWi;
		}

		// IDs
		if ((params.itemIds != null) && (params.itemIds.length > 0)) {
			return getTestcaseExecutionRecordService()
					.findExecutionWorkitemWithItemIds(params.itemIds,
							params.includeArchived, projectArea);
		}

		// Reached only when no selector matched; the project area is fetched just to put its name
		// in the logged and thrown message.
		IProjectArea projectAreaDto = (IProjectArea) rSvc.fetchItem(projectArea, null);
		String projectAreaName = projectAreaDto.getName();
		String userid = getAuthenticatedUserId();
		LogUtils.error("com.ibm.rqm.execution.service", EXEC_TCER_FETCH_ALL_ERROR, new Object[] {projectAreaName, userid}); //$NON-NLS-1$
		throw new IllegalArgumentException(LogUtils.getMessage("com.ibm.rqm.execution.service", EXEC_TCER_FETCH_ALL_ERROR, new Object[] {projectAreaName, userid})); //$NON-NLS-1$
	}

	/**
	 * Requires at least one owner, removes duplicate owner ids while keeping request order, and
	 * groups by the owner item id. The values are UUIDs, so the grouping reads the group column as
	 * a UUID.
	 */
	public ExecutionStatusByFieldDTO[] getExecutionStatusGroupByOwner(
			IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException
	{
		if ((pagingParams.ownerUUIDs == null)
				|| (pagingParams.ownerUUIDs.length == 0)) {
			throw new TeamRepositoryException(
					Messages.getClientString("Execution_RestService_Common_7", new Object[] { "ownerUUIDs" })); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Get the query model
		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model = (BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel) getPagedSearchService()
				.getQueryModel();

		List<String> ownerList = new ArrayList<String>();
		for (String owner : pagingParams.ownerUUIDs) {
			if (!ownerList.contains(owner)) {
				ownerList.add(owner);
			}
		}
		return getExecutionStatusGroupByField(pagingParams, model.owner()
				.itemId(), ownerList, true);
	}
    /**
     * Groups by execution priority, a plain string column, so isUUIDField is false and priority
     * values are compared as text. Duplicate values are dropped while keeping request order.
     */
    @Override
    public ExecutionStatusByFieldDTO[] getExecutionStatusGroupByPriority(IPagedSearchRestService.PagedSearchParamWrapper pagingParams)
        throws TeamRepositoryException {
        if (pagingParams.priority == null || pagingParams.priority.length == 0) {
            throw new TeamRepositoryException(
                Messages.getClientString("Execution_RestService_Common_7", new Object[] { "priority" })); //$NON-NLS-1$ //$NON-NLS-2$
        }

        BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model =
            (BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel) getPagedSearchService().getQueryModel();
        List<String> priorityList = new ArrayList<>();
        for (String priorityValue : pagingParams.priority) {
            if (!priorityList.contains(priorityValue)) {
                priorityList.add(priorityValue);
            }
        }

        return this.getExecutionStatusGroupByField(pagingParams, model.executionPriority(), priorityList, false);
    }

    /**
     * Plan ids may be empty only when unassigned plans are requested. The literal 'Unassigned' is
     * appended so that records without a plan, which group under an empty value, fill that slot in
     * the answer.
     */
    @Override
    public ExecutionStatusByFieldDTO[] getExecutionStatusGroupByTestPlan(IPagedSearchRestService.PagedSearchParamWrapper pagingParams)
        throws TeamRepositoryException {
        if ((pagingParams.vTestPlanItemIds == null || pagingParams.vTestPlanItemIds.length == 0) &&
            !pagingParams.includeUnassignedTestPlan) {
            throw new TeamRepositoryException(
                Messages.getClientString("Execution_RestService_Common_7", new Object[] { "vTestPlanItemIds" })); //$NON-NLS-1$ //$NON-NLS-2$
        }

        BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model =
            (BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel) getPagedSearchService().getQueryModel();
        List<String> planList = new ArrayList<>();
        if (pagingParams.vTestPlanItemIds != null) {
            for (String plan : pagingParams.vTestPlanItemIds) {
                if (!planList.contains(plan)) {
                    planList.add(plan);
                }
            }
        }
        if (pagingParams.includeUnassignedTestPlan) {
            planList.add("Unassigned"); //$NON-NLS-1$
        }

        return this.getExecutionStatusGroupByField(pagingParams, model.testPlan().itemId(), planList, true);
    }

    /**
     * Phases are grouped by the item id of the phase's iteration, so testPhases must hold
     * iteration UUIDs rather than phase item ids.
     */
    @Override
    public ExecutionStatusByFieldDTO[] getExecutionStatusGroupByTestPhase(IPagedSearchRestService.PagedSearchParamWrapper pagingParams)
        throws TeamRepositoryException {
        if (pagingParams.testPhases == null || pagingParams.testPhases.length == 0) {
            throw new TeamRepositoryException(
                Messages.getClientString("Execution_RestService_Common_7", new Object[] { "testPhases" })); //$NON-NLS-1$ //$NON-NLS-2$
        }

        BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model =
            (BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel) getPagedSearchService().getQueryModel();
        List<String> phaseList = new ArrayList<>();
        for (String phase : pagingParams.testPhases) {
            if (!phaseList.contains(phase)) {
                phaseList.add(phase);
            }
        }

        return this.getExecutionStatusGroupByField(pagingParams, model.phase().iteration().itemId(), phaseList, true);
    }

    /**
     * Each category entry has the form typeId:value1,value2, and only entries whose type part
     * equals categoryTypeItemId contribute values. For example with type T, the entries 'T:a,b'
     * and 'U:c' give the list [a, b]. Values repeated across entries are kept once.
     */
    @Override
    public ExecutionStatusByFieldDTO[] getExecutionStatusGroupByCategory(ITestcaseExecutionRecordRestService.ParamsTERGroupByExecutionStatus pagingParams)
        throws TeamRepositoryException {
        if (pagingParams.categories == null || pagingParams.categories.length == 0 ||
            pagingParams.categoryTypeItemId == null) {
            throw new TeamRepositoryException(
                Messages.getClientString("Execution_RestService_Common_7", new Object[] { "categories or categoryTypeItemId" })); //$NON-NLS-1$ //$NON-NLS-2$
        }

        IColumnMappingService mapSvc =
            (IColumnMappingService) getService(IColumnMappingService.class);
        BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model =
            (BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel) getPagedSearchService().getQueryModel();
        IProjectAreaHandle paHandle = createProjectAreaHandle(pagingParams.processArea);
        ICategoryTypeHandle catTypeHandle =
            (ICategoryTypeHandle) ICategoryType.ITEM_TYPE.createItemHandle(pagingParams.categoryTypeItemId, null);
        // The column that holds category item ids depends on the category type, so the column
        // mapping service supplies the field to group by.
        IField catTypeNameField =
            mapSvc.getCategoryItemIdFieldByType(paHandle, IColumnMappingService.ArtifactType.TESTCASEEXECUTIONECORD, model, catTypeHandle);
        List<String> categoryList = new ArrayList<>();
        for (String category : pagingParams.categories) {
            String[] typeAndValues = category.split(":", 2); //$NON-NLS-1$
            if (pagingParams.categoryTypeItemId.getUuidValue().equals(typeAndValues[0])) {
                String categoryDelimitedSet = typeAndValues[1];
                String[] categoryValues = categoryDelimitedSet.split(","); //$NON-NLS-1$
                for (String categoryValue : categoryValues) {
                    if (!categoryList.contains(categoryValue)) {
                        categoryList.add(categoryValue);
                    }
                }
            }
        }

        return this.getExecutionStatusGroupByField(pagingParams, catTypeNameField, categoryList, true);
    }

    /**
     * Runs one data query over all records matching the search filters, sorted by the group field,
     * and folds consecutive rows into one DTO per distinct value with counts per result state and
     * point totals. Requested values that never appear get an empty DTO appended after the real
     * groups, so every requested value has an entry. The folding relies on the ascending sort to
     * keep equal values adjacent.
     */
    private ExecutionStatusByFieldDTO[] getExecutionStatusGroupByField(IPagedSearchRestService.PagedSearchParamWrapper pagingParams, IField field,
        List<String> valueList, boolean isUUIDField) throws TeamRepositoryException {
        // To get the TER counts for the grouped by field.
        List<ExecutionStatusByFieldDTO> fieldStatusList = new ArrayList<>();
        ExecutionStatusPointsDTO terPntDTO = null;
        ExecutionStatusCountsDTO terCntDTO = null;
        ExecutionStatusByFieldDTO dto = null;
        IQueryService queryService = (IQueryService) getService(IQueryService.class);
        IPagedSearchService searchService = getPagedSearchService();
        BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model =
            (BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel) searchService.getQueryModel();
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
        ArrayList<Object> queryParamList = new ArrayList<>();
        // createSearchPredicate fills queryParamList with the bound values its filter needs; the
        // list is later passed to queryData as an array, so the two must stay in step.
        IPredicate filterPredicate = createSearchPredicate(pagingParams, query, queryParamList);

        // A null predicate means no record can match, so each requested value is returned with an
        // empty DTO and no query is run.
        if (filterPredicate == null) { //No results for the query
            for (String value : valueList) {
                ExecutionStatusByFieldDTO tmpDTO = RestFactory.eINSTANCE.createExecutionStatusByFieldDTO();
                tmpDTO.setFieldValue(value);
                fieldStatusList.add(tmpDTO);
            }
            return fieldStatusList.toArray((new ExecutionStatusByFieldDTO[fieldStatusList.size()]));
        }

        // Selection order fixes the row columns read below: 0 group field, 1 current result state
        // id, 2 passed, 3 failed, 4 blocked, 5 inconclusive, 6 attempted, 7 current result weight,
        // 8 estimate, 9 time spent, 10 record weight, 11 permanently failed, 12 deferred. Adding
        // or reordering a select shifts these indexes.
        query.select(field);
        query.select(model.currentResult().state().id());
        query.select(model.currentResult().pointsPassed());
        query.select(model.currentResult().pointsFailed());
        query.select(model.currentResult().pointsBlocked());
        query.select(model.currentResult().pointsInconclusive());
        query.select(model.currentResult().pointsAttempted());
        query.select(model.currentResult().weight());
        query.select(model.estimate());
        query.select(model.timeSpent());
        query.select(model.weight());
        query.select(model.currentResult().pointsPermFailed());
        query.select(model.currentResult().pointsDeferred());

        query.filter(filterPredicate);
        query.orderByAsc(field);
        // Rows are fetched 512 per page; later pages come from fetchPage with the page token and
        // next start position.
        IDataQueryPage countPage = queryService.queryData(query, queryParamList.toArray(),
            512);

        // Running totals for the group being built; they are reset whenever the group value
        // changes and flushed into dto.
        String lastValue = null;
        String newValue = null;
        String stateId = null;
        int total = 0;
        long estimate = 0L;
        long timespent = 0L;
        long actTimespent = 0L;
        int weight = 0;
        int estimateTERCount = 0;
        // process through each row, grouping by field values and count different states
        while (true) {

            for (int i = 0; i < countPage.getSize(); i++) {

                IDataRow dataRow = countPage.getRow(i);
                // A null group value, such as a record without an owner or plan, is mapped to the
                // empty string so those records form their own group.
                if (isUUIDField) {
                    UUID itemId = dataRow.getUUID(0);
                    if (itemId != null) {
                       newValue = itemId.getUuidValue();
                    } else {
                       newValue = ""; //$NON-NLS-1$
                    }
                } else {
                    newValue = dataRow.getString(0);
                    if (newValue == null) {
                       newValue = ""; //$NON-NLS-1$
                    }
                }
                // lastValue is null only before the first row, so the first row starts a group
                // without flushing anything.
                if (lastValue == null || !lastValue.equals(newValue)) {
                    // group by value changed; save the current values to the returned value
                    if (lastValue != null) {
                        terCntDTO.setTotal(total);
                        dto.setExecutionStatusCounts(terCntDTO);
                        dto.setExecutionStatusPoints(terPntDTO);
                        dto.setFieldValue(lastValue);
                        dto.setTotalEstimate(estimate);
                        dto.setTotalTimeSpent(timespent);
                        dto.setActualTotalTimeSpent(actTimespent);
                        // estimatedPercentage is the rounded share of records in the group that
                        // have an estimate: 3 estimated out of 4 records gives round(300 / 4) =
                        // 75.
                        dto.setEstimatedPercentage(estimateTERCount > 0 ?
                            Math.round((float) (estimateTERCount * 100) / total) : 0);
                        fieldStatusList.add(dto);
                        // Removing the flushed value marks it as found, so it is not appended
                        // again as an empty group at the end.
                        valueList.remove(lastValue);
                    }
                    // create new value for metrics values
                    terCntDTO =
                        RestFactory.eINSTANCE.createExecutionStatusCountsDTO();
                    terPntDTO =
                        RestFactory.eINSTANCE.createExecutionStatusPointsDTO();
                    dto = RestFactory.eINSTANCE.createExecutionStatusByFieldDTO();
                    lastValue = newValue;
                    total = 0;
                    estimate = 0L;
                    timespent = 0L;
                    actTimespent = 0L;
                    estimateTERCount = 0;
                }

                // The current result's weight is used when positive; a result weight of zero or
                // less falls back to the record's own weight.
                weight = dataRow.getInt(7);
                if (weight <= 0) {
                    weight = dataRow.getInt(10);
                }

                terPntDTO.setTotal(terPntDTO.getTotal() + weight);

                // A null state id means the record has no current result, so it counts as not
                // started and its whole weight is unattempted.
                stateId = dataRow.getString(1);
                if (stateId == null) {
                    terCntDTO.setNotStarted(terCntDTO.getNotStarted() + 1);
                    terPntDTO.setUnAttempted(terPntDTO.getUnAttempted() + weight);
                } else {
                    // State ids are matched against the default states only. A record in any other
                    // state adds its points below but is not counted in any state bucket, though
                    // it still counts in the group total.
                    if (IExecutionResultStateService.DefaultExecutionState.PASSED.getId().equals(stateId)) {
                         terCntDTO.setPassed(terCntDTO.getPassed() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.FAILED.getId().equals(stateId)) {
                        terCntDTO.setFailed(terCntDTO.getFailed() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.BLOCKED.getId().equals(stateId)) {
                        terCntDTO.setBlocked(terCntDTO.getBlocked() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.INCONCLUSIVE.getId().equals(stateId)) {
                        terCntDTO.setInconclusive(terCntDTO.getInconclusive() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId().equals(stateId)) {
                        terCntDTO.setInProgress(terCntDTO.getInProgress() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.PARTIALLY_BLOCKED.getId().equals(stateId)) {
                        terCntDTO.setPartiallyBlocked(terCntDTO.getPartiallyBlocked() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.INCOMPLETE.getId().equals(stateId)) {
                        terCntDTO.setIncomplete(terCntDTO.getIncomplete() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.PERM_FAILED.getId().equals(stateId)) {
                        terCntDTO.setPermFailed(terCntDTO.getPermFailed() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.DEFERRED.getId().equals(stateId)) {
                        terCntDTO.setDeferred(terCntDTO.getDeferred() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.ERROR.getId().equals(stateId)) {
                        terCntDTO.setError(terCntDTO.getError() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.PAUSED.getId().equals(stateId)) {
                        terCntDTO.setPaused(terCntDTO.getPaused() + 1);
                    }

                    terPntDTO.setPassed(terPntDTO.getPassed() + dataRow.getInt(2));
                    terPntDTO.setFailed(terPntDTO.getFailed() + dataRow.getInt(3));
                    terPntDTO.setBlocked(terPntDTO.getBlocked() + dataRow.getInt(4));
                    terPntDTO.setInconclusive(terPntDTO.getInconclusive() + dataRow.getInt(5));
                    terPntDTO.setPermFailed(terPntDTO.getPermFailed() + dataRow.getInt(11));
                    terPntDTO.setDeferred(terPntDTO.getDeferred() + dataRow.getInt(12));
                    terPntDTO.setAttempted(terPntDTO.getAttempted() + dataRow.getInt(6));
                    // Unattempted points are the weight minus attempted points: weight 10 with 6
                    // attempted adds 4.
                    terPntDTO.setUnAttempted(terPntDTO.getUnAttempted() + (weight - dataRow.getInt(6)));
                }

                // An estimate of -1 means none was set; only set estimates count toward the total
                // estimate and the estimated share.
                long rowEstimate = dataRow.getLong(8);
                //Check if the Estimate has been set for this TER; -1 means it is not set
                if (rowEstimate > -1L) {
                    estimate += rowEstimate;
                    estimateTERCount++;
                }
                long rowTimespent = dataRow.getLong(9);
                // Actual time spent is summed in full, while the time counted against the estimate
                // is capped by that record's estimate: estimate 10 and time spent 15 add 15 to
                // actualTotalTimeSpent but 10 to totalTimeSpent.
                if (rowTimespent > -1L) {
                    actTimespent += rowTimespent;
                    // time spent counted against the estimate is capped by it
                    if (rowTimespent > rowEstimate) {
                        rowTimespent = rowEstimate;
                    }
                    timespent += rowTimespent;
                }
                total++;
            }
            if (!countPage.hasNext()) {
                break;
            }
            countPage =
                (IDataQueryPage) queryService.fetchPage(countPage.getToken(),
                    countPage.getNextStartPosition(), 512);
        }

        // Flushes the last open group, which the loop never does itself because it flushes only on
        // a change of value.
        if (dto != null) {
            terCntDTO.setTotal(total);
            dto.setExecutionStatusCounts(terCntDTO);
            dto.setExecutionStatusPoints(terPntDTO);
            dto.setFieldValue(lastValue);
            dto.setTotalEstimate(estimate);
            dto.setTotalTimeSpent(timespent);
            dto.setActualTotalTimeSpent(actTimespent);
            dto.setEstimatedPercentage(estimateTERCount > 0 ?
                Math.round((float) (estimateTERCount * 100) / total) : 0);
            fieldStatusList.add(dto);
            boolean isModified = valueList.remove(lastValue);
            // The empty group collects records without a value. When the request listed that slot
            // as 'Unassigned' instead of an empty string, the placeholder is removed so no empty
            // duplicate is added.
            if(!isModified && lastValue.isEmpty()) {
                valueList.remove("Unassigned"); //$NON-NLS-1$
            }
        }

        // Any requested value still in the list matched no record and is returned with only its
        // field value set.
        for (String value : valueList) {
            ExecutionStatusByFieldDTO tmpDTO = RestFactory.eINSTANCE.createExecutionStatusByFieldDTO();
            tmpDTO.setFieldValue(value);
            fieldStatusList.add(tmpDTO);
        }

        return fieldStatusList.toArray((new ExecutionStatusByFieldDTO[fieldStatusList.size()]));
    }
	/**
	 * Copies the given records into new records on the same plan, test case and configuration but
	 * under the requested phase, and returns how many copies were saved. Copies that would
	 * duplicate an existing record for those four items, or that fail ten times, are skipped
	 * silently rather than failing the request.
	 */
	public int postCopyTERUnderSamePlan(final ITestcaseExecutionRecordRestService.ParamsTERCopy params) throws TeamRepositoryException {
		if (! RestUtils.isParameterSet(params.ewiItemIds)) 
			throw new TeamRepositoryException (Messages.getClientString("Execution_ExecutionWorkItemIdNotProvided_1")); 
		if (! RestUtils.isParameterSet(params.testPhase)) 
			throw new TeamRepositoryException (Messages.getClientString("Execution_RestService_Common_7", new Object[] {"testPhase"}));
		List<IItemHandle> terHandleList = new ArrayList<IItemHandle>();
		for (UUID itemId : params.ewiItemIds) {
			terHandleList.add((IItemHandle)(ITestcaseExecutionRecord.ITEM_TYPE).createItemHandle(itemId, null));
		}
		
		// A local holder class lets the anonymous visitor increment the count, since it can only
		// capture effectively final locals.
		class Count{public int i;};
		final Count count = new Count();
		count.i = 0;
		
		final IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class); 
		final IPermissionService permSvc = (IPermissionService) getService(IPermissionService.class); 
		final IBucketLockService lockSvc = (IBucketLockService) getService(IBucketLockService.class);
		final ITestcaseExecutionRecordService terSvc = (ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class);
		final IContentService cntSvc = (IContentService) getService(IContentService.class);
		
		final IProjectAreaHandle projectArea =  (IProjectAreaHandle) ((IProjectArea.ITEM_TYPE).createItemHandle(UUID.valueOf(params.projectArea), null));
		final UUID uuid = UUID.valueOf(params.testPhase);
		final ITestPhaseHandle phase = (ITestPhaseHandle)(ITestPhase.ITEM_TYPE).createItemHandle(uuid, null);
		
		//need to get list of custom attributes in project area
		final IQueryService queryService = (IQueryService) getService(IQueryService.class); 
		// The active custom attributes scoped to execution records in this project are loaded
		// once, so each copy can take over the values its source has set.
		BaseCustomAttributeQueryModel.CustomAttributeQueryModel model = BaseCustomAttributeQueryModel.CustomAttributeQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        List<Object> queryParams = new ArrayList<Object>();
        IPredicate predicate = model.scope()._eq(query.newEnumArg());
        queryParams.add(ItemScope.TESTCASE_EXECUTIONRECORD_LITERAL);
        predicate = predicate._and(model.projectArea()._eq(query.newItemHandleArg()));
        queryParams.add(projectArea);
        predicate = predicate._and(model.archived()._isFalse());
    	query.filter(predicate);
    	// Integer.MAX_VALUE as the page size, with getAllItemsForPages collecting any further
    	// pages, loads every attribute definition.
    	IItemQueryPage page = queryService.queryItems(query, queryParams.toArray(), Integer.MAX_VALUE);
    	final List<IItem> attrs = getAllItemsForPages(page);
		
		ItemVisitor terVisitor = new ItemVisitor() {
			@Override
			public void processItem(IItem item) throws TeamRepositoryException {
				final ITestcaseExecutionRecord oldTER = (ITestcaseExecutionRecord) item;
				
				final ProcessContextParameterWrapper processParam = new ProcessContextParameterWrapper();
				processParam.teamArea = oldTER.getProcessArea().getItemId().getUuidValue();
				processParam.projectArea = params.projectArea;
				// Creating a copy needs the create permission in the source record's process area,
				// checked per record; a missing permission throws and stops the remaining copies.
				permSvc.assertPermissionProcessAreaHandle(oldTER.getProcessArea(), "com.ibm.rqm.execution.ewi.save", "create");
				final ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord) ITestcaseExecutionRecord.ITEM_TYPE.createItem();
				TestArtifactCommon.setCreationDate(ter);
				ter.setERecordType(ExecutionRecordType.EXECUTIONWORKITEM_LITERAL);
				ter.setProcessArea(oldTER.getProcessArea());
				ter.setOriginator(getAuthenticatedContributor());
				ter.setConfiguration(oldTER.getConfiguration());
				ter.setTestCase(oldTER.getTestCase());
				
				// true asks nameUniquenessConstraint for a name unique in the project, so the copy
				// never reuses its source's name verbatim.
				String name = terSvc.nameUniquenessConstraint(projectArea, ter, oldTER.getName(), true);
				ter.setName(name);
				ter.setOwner(oldTER.getOwner());
				ter.setWeight((oldTER.getWeight()));
				ter.setExecutionPriority((oldTER.getExecutionPriority()));
				ter.setEstimate((oldTER.getEstimate()));
				ter.setTestPlan(oldTER.getTestPlan());
				ter.setPriority(oldTER.getPriority());
				ter.setFrequency(oldTER.getFrequency());
				ter.setRegression(oldTER.isRegression());
				ter.setSummary(oldTER.getSummary());
				ter.setTags(oldTER.getTags());
				ter.setVDefaultScript(oldTER.getVDefaultScript());
				ter.setPhase(phase);
				// Notes are copied as new content: the old bytes are read into memory and stored
				// again with the same type, encoding, line delimiter and hash, so the copy does
				// not share the source's content item. Notes whose content cannot be found are
				// left off.
				ByteArrayOutputStream oStream = new ByteArrayOutputStream();
				IContent oldContent = oldTER.getNotes();
				if(oldContent!=null) {
					try {
						cntSvc.retrieveContent(oldContent, oStream);
						ByteArrayInputStream iStream = new ByteArrayInputStream(oStream.toByteArray());
						IContent  content = cntSvc.storeContent3(oldContent.getContentType(), oldContent.getCharacterEncoding(), oldContent.getLineDelimiter(), iStream, oStream.size(), null, oldContent.getRawHashCode());
						ter.setNotes(content); 
					} catch (ContentNotFound e) {}
				}
				
				//copy collection
				ter.getCollections().addAll(oldTER.getCollections());
				
				//copy custom attributes
				for (IItem attr : attrs) {
					ICustomAttribute cAttr = (ICustomAttribute)attr;
					// Only attributes the source record actually carries are added, each with the
					// source's value.
					if (CustomAttributeItemUtil.hasCustomAttribute(oldTER, cAttr)) {
						ter.addCustomAttribute(cAttr);
						ter.setValue(cAttr, oldTER.getValue(cAttr));
					}
				}
				
				// Retries the save up to ten times on stale data or lock collisions. A duplicate
				// for the same test case, plan, phase and configuration ends this copy without
				// counting it; after a lock collision, an existing different record with that key
				// ends it too.
				boolean done = false;
				int exceptionCount = 0;			
				do {
					try {
						postTER(ter, phase, projectArea, lockSvc, terSvc);
						count.i++;
						done = true;
					} catch (StaleDataException e) {
						++exceptionCount;
						if (exceptionCount >= 10)
							return;
					} catch (DuplicateResourceException e) {
						return;
					} catch (BucketLockCollisionException e) {
						++exceptionCount;
						if (exceptionCount >= 10)
							return;
						ITestcaseExecutionRecord existingEWI = terSvc.findExecutionWorkitemByTestCaseTestPlanTestPhaseConfiguration(ter.getTestCase(), ter.getTestPlan(), phase, ter.getConfiguration(), false, projectArea);
						if (existingEWI!=null && !existingEWI.sameItemId(ter))
							return;
					}
				} while (!done);
			}
			
		};
		
		// fetchAndProcess fetches the handles and calls processItem per record, so count reflects
		// only copies that were saved.
		terVisitor.fetchAndProcess(terHandleList.toArray(new IItemHandle[0]), rSvc);

		return count.i;
	}
	
	/**
	 * Saves a record under the bucket lock for its test case, plan, configuration and phase, so
	 * two concurrent saves for the same key cannot both pass the duplicate check. Inside the
	 * locked transaction, a different existing record with that key raises
	 * DuplicateResourceException carrying that record; the record's own item id is not a
	 * duplicate. Lock collisions surface as BucketLockCollisionException, which the callers catch
	 * and retry.
	 */
	private ITestcaseExecutionRecord postTER(final ITestcaseExecutionRecord ter, final ITestPhaseHandle phase, final IProjectAreaHandle projectArea, final IBucketLockService lockSvc, final ITestcaseExecutionRecordService terSvc) throws TeamRepositoryException {
		String bucketLockString = ExecutionRestServiceUtil.getBucketLockStringForTER (ter.getTestCase(),ter.getTestPlan(),ter.getConfiguration(),phase);
		// Creates EWI only if no EWI already exists for the STCC
		final ITestcaseExecutionRecord currentTER = ter;
		ITestcaseExecutionRecord returnedTER = (ITestcaseExecutionRecord) lockSvc.runInTransactionSCount(
					new ITransactionRunnable<ITestcaseExecutionRecord>(){
						@Override
						public ITestcaseExecutionRecord run() throws TeamRepositoryException {
							// Check for existing EWI
							ITestcaseExecutionRecord existingEWI = 
								terSvc.findExecutionWorkitemByTestCaseTestPlanTestPhaseConfiguration(currentTER.getTestCase(), currentTER.getTestPlan(), phase, currentTER.getConfiguration(), false, projectArea);
							if (existingEWI!=null && !existingEWI.sameItemId(currentTER)) // different item already there
								throw new DuplicateResourceException(existingEWI);
							else // create and save EWI
								return (ITestcaseExecutionRecord) terSvc.save(currentTER);
						}},
						projectArea, 
						ITestcaseExecutionRecord.ITEM_TYPE.getName(),
						bucketLockString,
						50);
		
		return returnedTER;
	}
	
	/**
	 * Adds and removes blocking defect links on each listed record and returns one DTO per item id
	 * in request order. A lookup that returns no record leaves null in its slot.
	 */
	public ExecutionWorkItemDTO[] postManageBlockingDefects(
			ITestcaseExecutionRecordRestService.ParametersPostManageBlockingDefects params)
			throws TeamRepositoryException {
		
		if (!RestUtils.isParameterSet(params.itemIds)) 
			throw new TeamRepositoryException (Messages.getClientString("Execution_ExecutionWorkItemIdNotProvided_1")); 
		
		ExecutionWorkItemDTO[] executionWorkItemDTOs = new ExecutionWorkItemDTO[params.itemIds.length];
		ExecutionWorkItemDTO dto;

		int count = 0;
		for (String itemId : params.itemIds) {
			// UUID.valueOf throws on an id that is not a UUID, aborting the remaining ids after
			// earlier ones were already changed.
			dto = manageBlockingDefects(UUID.valueOf(itemId), params.projectArea, params.teamArea, params.addDefectIds, params.removeDefectIds);
			executionWorkItemDTOs[count] = dto;
			count++;
		}
		
		return executionWorkItemDTOs;
	}

	private ExecutionWorkItemDTO manageBlockingDefects(
			UUID itemId, String projectArea, String teamArea, Integer[] addDefectIds, Integer[] removeDefectIds)
			throws TeamRepositoryException {
		
		// Looks the record up by item id through getWorkItem; with no state id the current version
		// is used.
		ParametersGetExecWorkItem paramsGetEWI = new ParametersGetExecWorkItem();
		paramsGetEWI.projectArea = projectArea;
		paramsGetEWI.teamArea = teamArea;
		paramsGetEWI.itemId = itemId;
		ITestcaseExecutionRecord[] workItems = null;
		
		workItems = getWorkItem(paramsGetEWI);
		if (workItems != null && workItems.length > 0) {
			ITestcaseExecutionRecord workItem = workItems[0];
			ITestcaseExecutionRecordService terSvc = (ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class);
			// Defects are given by numeric work item id; all additions run before any removal.
			if (addDefectIds!=null && addDefectIds.length>0)
				for (int i=0;i<addDefectIds.length;i++)
					terSvc.linkBlockingDefect(workItem, addDefectIds[i]);
			if (removeDefectIds!=null && removeDefectIds.length>0)
				for (int i=0;i<removeDefectIds.length;i++)
					terSvc.removeLinkBlockingDefect(workItem, removeDefectIds[i]);
			
			// The DTO is built from the record as fetched before the link changes, with default
			// conversion options.
			return executionWorkItemToDTO(workItem, null);
		}
		else
			return null;
	}
	
	/**
	 * Creates or updates a record and returns its full DTO. rethrowOnExistingEWI is forced on so a
	 * duplicate surfaces here; the existing record is then converted instead and flagged with
	 * duplicateRecord, so the caller gets a DTO either way and can tell which case happened.
	 */
	public ExecutionWorkItemDTO postWorkItemDTO(
			ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem params)
			throws TeamRepositoryException {
		
		// Reset parm defaults
		params.resolveWorkItems = true;
		params.resolveResults = false;
		params.rethrowOnExistingEWI = true;
		boolean isDuplicate = false;
		
		ITestcaseExecutionRecord er;
		try {
			er = postWorkItem(params);
		} catch (DuplicateResourceException e) {
			isDuplicate = true;
			er = (ITestcaseExecutionRecord)e.getItem();
		}
		
		ExecutionWorkItemDTO dto = executionWorkItemToDTO(er, params);
		dto.setDuplicateRecord(isDuplicate);
		
		return dto;
	}



	/**
	 * Same duplicate handling as postWorkItemDTO, but returns only the minimal summary: name, ids,
	 * state id and team area.
	 */
	public ExecutionWorkItemSummaryDTO postWorkItemMinimalSummaryDTO(
			ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem params)
			throws TeamRepositoryException {
		
		params.rethrowOnExistingEWI = true;
		boolean isDuplicate = false;
		
		ITestcaseExecutionRecord er;
		try {
			er = postWorkItem(params);
		} catch (DuplicateResourceException e) {
			isDuplicate = true;
			er = (ITestcaseExecutionRecord)e.getItem();
		}
		
		ExecutionWorkItemSummaryDTO dto = executionWorkItemToMinimalSummaryDTO(er);
		dto.setDuplicateRecord(isDuplicate);
		
		return dto;
	}
	
	/**
	 * By default returns the existing record instead of throwing when a duplicate is found;
	 * rethrowOnExistingEWI makes the exception reach the caller.
	 */
	public ITestcaseExecutionRecord postWorkItem(ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem params) throws TeamRepositoryException {
		try {
			return helperPostWorkItem(params);
		} catch (DuplicateResourceException e) {
			if (params.rethrowOnExistingEWI)
				throw e;
			else // just return existing ER to the caller
				return (ITestcaseExecutionRecord)e.getItem();
		}
	}
	
	/**
	 * Transaction entry point. isExecution is cleared so modifyTER checks required categories when
	 * none are sent, then the saved record's item id and DTO are reported as an OK status.
	 */
	@Override
	public ITransactionStatus save(final TransactionItem item, final ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem wrapper)
			throws TeamRepositoryException {
		wrapper.isExecution = false;
		final ExecutionWorkItemDTO result = postWorkItemDTO(wrapper);
		return new TransactionStatus(Status.OK_STATUS, UUID.valueOf(result.getItemId()), (EObject) result);
	}
	
	/**
	 * Unlike postWorkItem, always lets DuplicateResourceException through; the bulk update relies
	 * on this to stop at a duplicate.
	 */
	public ITestcaseExecutionRecord postWorkItemEx(ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem params) throws TeamRepositoryException, DuplicateResourceException {
		return helperPostWorkItem(params);
	}
	
	/**
	 * Updates or creates an ITestcaseExecutionRecord
	 * 
	 * @param params the post parameters of the execution work item
	 * @throws TeamRepositoryException
	 * @throws DuplicateResourceException 
	 */
	private ITestcaseExecutionRecord helperPostWorkItem(ParametersPostExecWorkItem params) throws TeamRepositoryException, DuplicateResourceException {
		// The action lists are read by the advisable operation below: 'create' or 'edit' in the
		// target process area, plus 'edit' in the old process area when the record moves between
		// areas.
		List<String> actions = new ArrayList<String>();
		List<String> secondaryActions = new ArrayList<String>();
		List<IProcessArea> secondaryAreas = new ArrayList<IProcessArea>();
		SaveOperationParameters<ITestcaseExecutionRecord> saveParams = new SaveOperationParameters<ITestcaseExecutionRecord>();
		boolean newTER = params.newExecutionWorkItem;
		// A new record must name its test case; the same rule is checked again in
		// doPostTestcaseExecutionRecord.
		if(newTER && !RestUtils.isParameterSet(params.testCase)){
			throw new TeamRepositoryException("Testcase is required for creating TER");
		}
		IRepositoryItemService rSvc = (IRepositoryItemService)  getService(IRepositoryItemService.class);
		//a bulk update of an existing record resolves the team area,
		//which may also be "Unassigned"
		IProcessAreaHandle processContextHandle = null;
		// A bulk update of an existing record resolves the team area here, which may also be the
		// unassigned value. A null handle makes the save fall back to the record's own process
		// area further down.
		if(params.isBulkUpdate && !newTER){
			processContextHandle = getTeamAreaProcessHandleOrUnassigned(params.teamArea, params.projectArea);
			if("Unassigned".equalsIgnoreCase(params.teamArea)) {
				//"Unassigned" means no team area
				params.teamArea = null;
			}
		}else {
			processContextHandle = ProcessUtil.getProcessContextHandle(params);
		}
		
		ITestcaseExecutionRecord ter = null;
		ITestcaseExecutionRecordService terSvc = (ITestcaseExecutionRecordService) 
				getService(ITestcaseExecutionRecordService.class);
		// A new record starts as an empty item with creation date, record type, process area and
		// originator; modifyTER fills in everything else.
		if(newTER){
			actions.add("create");
			
			ter = (ITestcaseExecutionRecord) ITestcaseExecutionRecord.ITEM_TYPE.createItem();
			TestArtifactCommon.setCreationDate(ter);
							
			ter.setERecordType(ExecutionRecordType.EXECUTIONWORKITEM_LITERAL);
			ter.setProcessArea(processContextHandle);
			ter.setOriginator(getAuthenticatedContributor());
		}else{
			actions.add("edit");

			// An existing record is located through getWorkItem with the same identifiers, so an
			// id, external id or item id may name it.
			ParametersGetExecWorkItem paramsGet = new ParametersGetExecWorkItem();
			paramsGet.id = params.id;
			paramsGet.projectArea = params.projectArea;
			paramsGet.teamArea = params.teamArea;
			paramsGet.externalId = params.externalId;
			paramsGet.itemId = params.itemId;
		
			if (RestUtils.isParameterSet(params.ewiStateId)) {
				paramsGet.ewiStateId = params.ewiStateId;
			}		
			// getWorkItem throws itself when none of those identifiers is set; an empty array here
			// means the record was not found.
			ITestcaseExecutionRecord[] executionWIs = getWorkItem(paramsGet);
			if (executionWIs.length == 0) {
				throw new TeamRepositoryException(Messages.getClientString(
						Messages
								.getClientString("Execution_ExecutionWorkItemRestService_4")));
			}	
			ter = executionWIs[0];
			
			// incrementStateOnly saves an unchanged working copy just to create a new state,
			// bypassing process advice and all other parameters.
			if( params.incrementStateOnly ) {
				
					ter = (ITestcaseExecutionRecord) ter.getWorkingCopy();
					// increment version and return 
					return (ITestcaseExecutionRecord) terSvc.save( ter );					
			}
			
		}
		
		// A caller that sends ewiStateId must be editing the current state; otherwise the save
		// fails as stale data before any change is made.
		if( !newTER && RestUtils.isParameterSet( params.ewiStateId ) ) {
			if (!params.ewiStateId.equals(CommonUtils.resolveStateId(ter, rSvc))) {
				throw ExecutionRestServiceUtil.decorateStaleDataException(getItemService(), ter, null);
			}
		}
		
		saveParams.setItem(ter);
		
		//a bulk update may leave the team area unresolved;
		//fall back to the record's own process area
		if(params.isBulkUpdate && processContextHandle == null) {
			processContextHandle = ter.getProcessArea();
		}
		
		// Only the projectArea property of the process area is fetched, which the save path and
		// the advice need.
		IProcessArea processArea = (IProcessArea) getItemService().fetchItem(processContextHandle, new String[]{"projectArea"});
		// When the target process area differs from the record's current one, the move also needs
		// edit permission in the old area, requested as a secondary action with that area.
		if(!RestUtils.sameUUID(processArea.getItemId(), ter.getProcessArea().getItemId())) {
			secondaryActions.add("edit");
			secondaryAreas.add((IProcessArea)getItemService().fetchItem(ter.getProcessArea(), IRepositoryItemService.COMPLETE));
		}
		IServerProcess serverProcess = ((IProcessServerService)getService(IProcessServerService.class)).getServerProcess(processArea);
		// The administrator saves directly; everyone else goes through adviseAndExecute so the
		// configured preconditions and permissions for the record save operation run first.
		if(getAuthenticatedContributor().getItemId().equals(Contributor.ADMIN_UUID)){
			// admin saves without process advice
			ITestcaseExecutionRecord newItem = doPostTestcaseExecutionRecord(ter, processArea, params);
			saveParams.setItem(newItem);
		}else{
			try {
				final IProcessArea _processArea = processArea;
				// saveParams carries the record into the operation and the saved record back out,
				// since run returns an operation report and not the item.
				serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.execution.ewi.save",//$NON-NLS-1$
						saveParams, processArea) {
							public IOperationReport run(
									IBehaviorConfiguration configuration,
									IProgressMonitor monitor)
									throws TeamRepositoryException {
								ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord)saveParams.getItem();
								ITestcaseExecutionRecord newItem = doPostTestcaseExecutionRecord(ter, _processArea, params);
								saveParams.setItem(newItem);
								return null;
							}
							public String[] getActions() throws TeamRepositoryException {
								return (String[]) actions.toArray(new String[actions.size()]);
							}
							public String[] getSecondaryActions(IProcessArea secondaryArea)
									throws TeamRepositoryException {
								return (String[]) secondaryActions.toArray(new String[secondaryActions.size()]);
							}
							public IProcessArea[] getSecondaryProcessAreas() {
								return (IProcessArea[]) secondaryAreas.toArray(new IProcessArea[secondaryAreas.size()]);
							}
						});
			} catch (TeamOperationCanceledException e) {
				// A cancelled operation is turned into a TeamRepositoryException carrying the
				// report's detailed message, so the caller sees why advice refused the save.
				IOperationReport report = e.getReport();
				String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
				throw new TeamRepositoryException(message, e);
			}
		}
		ITestcaseExecutionRecord tcer = (ITestcaseExecutionRecord)saveParams.getItem();
		// refetch the saved record
		tcer = (ITestcaseExecutionRecord)rSvc.fetchItem(tcer, null);

		// A record created by merging from another configuration records that configuration as its
		// predecessor.
		if(RestUtils.isParameterSet(params.mergedFromConfigItemId)){
			setPredecessorConfiguration(tcer, params.mergedFromConfigItemId, rSvc, 
					 	(IConfigurationAwareRepositoryItemService) getService(IConfigurationAwareRepositoryItemService.class));
		}
		return tcer; 
	}
	/**
	 * Works out which plan, phase, configuration and test case the record should end up with, then
	 * calls modifyTER in a retry loop. Afterwards it applies blocking defect changes, may link
	 * open work items tested by the test case to a new record, and records an audit event for
	 * requests outside the web UI. Returns the saved record.
	 */
	private ITestcaseExecutionRecord doPostTestcaseExecutionRecord(
			ITestcaseExecutionRecord ter, IProcessArea processArea, 
			ParametersPostExecWorkItem params) throws TeamRepositoryException {
		ITestcaseExecutionRecordService terSvc = (ITestcaseExecutionRecordService) 
				getService(ITestcaseExecutionRecordService.class);
		IRepositoryItemService rSvc = (IRepositoryItemService)  getService(IRepositoryItemService.class);
		AssetConfigurationHandle configurationH = null;
		ITestPhaseHandle phase = null;
		IVersionedTestPlanHandle vPlanH = null;
		IVersionedTestCaseHandle vTestCaseH =  null;
		//Check if this TER was supposed to be unplanned to a plan
		//or determine any plan/phase to null was set
		boolean setNullPlan = RestUtils.isUnassignedValue(params.testPlanItemId, false);
		// The unassigned value for the plan also clears the phase; a phase can be cleared alone
		// through its own unassigned value.
		boolean setNullPhase =  setNullPlan 
				|| RestUtils.isUnassignedValue(params.testPhase, false);
		
		boolean isPlanChanged = false;
		boolean isPhaseChanged = false;
		boolean newTER = params.newExecutionWorkItem;
		//IF its a new TER: then both plan and phase are still null right now 
		//ELSE: TER exist and need to compare.
		if(!newTER) {
			// The change flags decide whether modifyTER saves under the duplicate-checking bucket
			// lock. For example, a record on plan A sent plan B, or the unassigned value, counts
			// as a plan change; resending A does not.
			IVersionedTestPlanHandle vCurrentPlanH = ter.getTestPlan();
			if (vCurrentPlanH == null) {
				//plan parameter is set but current plan does not exist -> plan added
				if (RestUtils.isParameterSet(params.testPlanItemId)) {
					 isPlanChanged = true;
				}
			} else {
				//setNullPlan is true but current plan is not null -> plan removed
				//or plan parameter is set and not equal to current plan uuid -> plan changed
				if (setNullPlan) {
					isPlanChanged = true;
				}
				
				if(RestUtils.isParameterSet(params.testPlanItemId) 
						&& !vCurrentPlanH.getItemId().getUuidValue().equals(params.testPlanItemId)) {
					isPlanChanged = true;
				}
			}
			
			ITestPhaseHandle currentPhase = ter.getPhase();
			if (currentPhase == null) {
				//phase parameter is set but current phase does not exist -> phase added
				if (RestUtils.isParameterSet(params.testPhase)) {
					 isPhaseChanged = true;
				}
			} else {
				//setNullPhase is true but current phase is not null -> phase removed
				//or phase parameter is set and not equal to current phase uuid -> phase changed
				if (setNullPhase) {
					isPhaseChanged = true;
				}
				
				if(RestUtils.isParameterSet(params.testPhase) 
						&& !currentPhase.getItemId().getUuidValue().equals(params.testPhase)) {
					isPhaseChanged = true;
				}
			}
		}else {
			// A new record always takes the locked path.
			isPlanChanged = true;
			isPhaseChanged = true;
		}
		
		//Set the variable value for plan
		//if TER is set as unplanned then pass the value as null. DO NOTHING
		if(RestUtils.isParameterSet(params.testPlanItemId) && !setNullPlan){
			// The plan handle is the requested plan, else the record's current plan; it stays null
			// for a new record without a plan or when the plan is being cleared.
			UUID uuid = UUID.valueOf(params.testPlanItemId);
			vPlanH = (IVersionedTestPlanHandle) IVersionedTestPlan.ITEM_TYPE.createItemHandle(uuid, null);
		}else if (!newTER && !setNullPlan) {
			vPlanH = ter.getTestPlan();
		}
		
		// The configuration of an existing record cannot be changed; sending the same
		// configuration id again is allowed.
		if(params.testConfig != null) {
			if (!newTER) {
				AssetConfigurationHandle currentConfigH = ter.getConfiguration();
				if (currentConfigH != null &&
						!currentConfigH.getItemId().getUuidValue().equals(params.testConfig)) {			
					throw new TeamRepositoryException("Can not change configuration of a exiting test case execution record");
				}
			} 
			UUID configurationId = UUID.valueOf(params.testConfig);
			configurationH = (AssetConfigurationHandle)
					ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE.createItemHandle(configurationId, null);			
		} else if (!newTER) {
			configurationH = ter.getConfiguration();
		}

		// The phase follows the same rule as the plan, using the combined setNullPhase flag.
		if(params.testPhase != null && !setNullPhase){
			UUID uuid = UUID.valueOf(params.testPhase);
			phase = (ITestPhaseHandle) ITestPhase.ITEM_TYPE.createItemHandle(uuid, null);
		}else if (!newTER && !setNullPhase) {
			phase = ter.getPhase();
		}
		
		// a new record takes the test case from the parameters,
		// an existing one keeps its own.
		if(newTER){
			if(params.testCase == null){
				throw new TeamRepositoryException("testCase is a required parameter to create new Testcase Execution Record.");
			}
			vTestCaseH =  (IVersionedTestCaseHandle) 
					getItemHandle(IVersionedTestCase.ITEM_TYPE, params.testCase, params.testcaseStateId);
		}else{
			vTestCaseH =  ter.getTestCase();
		}
		
		ITestcaseExecutionRecord existingEWI = null;
		boolean done = false;
		int exceptionCount = 0;
		// Up to ten attempts. After stale data an existing record is refetched: if its state did
		// not move the exception is rethrown, and if the caller pinned a state that is no longer
		// current it becomes a stale data error. After a lock collision, a different record
		// already holding this test case, plan, phase and configuration turns the request into a
		// duplicate.
		do {
			try {
				ter = modifyTER(ter, vTestCaseH, vPlanH, processArea, setNullPlan, phase, setNullPhase,
						configurationH, isPlanChanged, isPhaseChanged, params);
				done = true;
			} catch (StaleDataException e) {
				if (++exceptionCount >= 10) {
					throw new TeamRepositoryException("Exceeded BucketLockService retry threshold", e);
				}
				
				if (!newTER) {
					UUID oldState = CommonUtils.resolveStateId(ter, rSvc);
					ter = (ITestcaseExecutionRecord) rSvc.fetchItem(ter, null);
					if (CommonUtils.resolveStateId(ter, rSvc).equals(oldState)) {
						throw (e);
					} 
					if (RestUtils.isParameterSet(params.ewiStateId)) {
						if (!CommonUtils.resolveStateId(ter, rSvc).equals(params.ewiStateId)) {
							throw ExecutionRestServiceUtil.decorateStaleDataException(getItemService(), ter, e);
						}
					}  
				} 
			} catch (BucketLockCollisionException e) {
				if (++exceptionCount >= 10) {
					throw new TeamRepositoryException("Exceeded BucketLockService retry threshold", e.getLocalizedMessage());
				} 
				if (!newTER) {
					ter = (ITestcaseExecutionRecord) rSvc.fetchItem(ter, null);
					if (RestUtils.isParameterSet(params.ewiStateId) &&
							!CommonUtils.resolveStateId(ter, rSvc).equals(params.ewiStateId)) {
						throw ExecutionRestServiceUtil.decorateStaleDataException(rSvc, ter, null);
					}
				}
				existingEWI = terSvc.findExecutionWorkitemByTestCaseTestPlanTestPhaseConfiguration(vTestCaseH, 
						vPlanH, phase, configurationH, false, processArea.getProjectArea());
				if (existingEWI != null && !existingEWI.sameItemId(ter)) {
					// there was a conflicting ewi while we did the POST.  This is probably a duplicate.
					throw new DuplicateResourceException(existingEWI);
				}
			}
		} while (!done);
		
		// Blocking defect changes are applied after the record is saved, so they need its item id.
		if(params.addDefectIds != null && params.addDefectIds.length > 0 ) {
			for(int i=0;i < params.addDefectIds.length; i++) {
				terSvc.linkBlockingDefect(ter, params.addDefectIds[i]);
			}
		}
		if(params.removeDefectIds != null && params.removeDefectIds.length > 0 ) {
			for(int i=0;i < params.removeDefectIds.length; i++) {
				terSvc.removeLinkBlockingDefect(ter, params.removeDefectIds[i]);
			}
		}
				
		// With the blockOnPlanitems preference, a new record is blocked by every work item tested
		// by its test case that is not in a closed state group.
		if(newTER && (Boolean) getExecutionPreferences(processArea.getProjectArea().getItemId().getUuidValue()).get("blockOnPlanitems")) {
			IVersionedTestCase vTestcase = (IVersionedTestCase)rSvc.fetchItem(ter.getTestCase(), null);
			
			List<IURIReference> blockingDefectsFromtestCase = getWIRefsTestedByTestCase(vTestcase); 		
			if (blockingDefectsFromtestCase.size() > 0){
				linkBlockingDevWorkItems(ter, blockingDefectsFromtestCase);			
			}
		}
		
		// Requests outside the web UI record an audit event on the saved record.
		if(!params.isWebUI){
			((IAuditEventService) getService(IAuditEventService.class)).createEvent(ter, com.ibm.rqm.integration.service.Messages.getClientString("Integration_RestEvent"));	//$NON-NLS-1$
		}
		
		return ter;
	}

	/**
	 * Applies the request to a working copy and saves it. New records take the test case and copy
	 * weight, a single script, priority, estimate and name defaults from it. When plan, phase or
	 * record are new, the save runs under the bucket lock with a duplicate check and unique
	 * naming; otherwise it runs in a plain transaction that also renames scheduled jobs when the
	 * name changed.
	 */
	private ITestcaseExecutionRecord modifyTER(ITestcaseExecutionRecord ter,
			final IVersionedTestCaseHandle vTestCaseH,
			IVersionedTestPlanHandle vPlanH, IProcessArea ProcessArea,
			boolean setNullPlan, ITestPhaseHandle phase, boolean setNullPhase,
			AssetConfigurationHandle configurationH, boolean isPlanChanged,
			boolean isPhaseChanged, ParametersPostExecWorkItem params)
			throws TeamRepositoryException, BucketLockCollisionException {

		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		// The setters below work on this working copy, which is what gets saved and returned.
		ter = (ITestcaseExecutionRecord) ter.getWorkingCopy();
		boolean isNameChanged = false;

		if (!ProcessArea.getItemId().equals(ter.getProcessArea().getItemId())){
			ter.setProcessArea(ProcessArea);
		}

		// A null plan with setNullPlan clears plan and phase together; a null plan without it
		// leaves the record's plan untouched.
		if (vPlanH != null) {
			ter.setTestPlan(vPlanH);
		} else {
			if (setNullPlan) {
				ter.setTestPlan(null);
				ter.setPhase(null);
			}
		}

		if (null != configurationH && !configurationH.sameItemId(ter.getConfiguration())) {

			// TODO - validate configuration processArea 
			ter.setConfiguration(configurationH);
		}

		// A requested phase replaces the current one; otherwise setNullPhase clears it.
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
		if (params.newExecutionWorkItem) {
			ter.setTestCase(vTestCaseH);
			
			IVersionedTestCase versionedTestCase = (IVersionedTestCase) getItemService().fetchItem(vTestCaseH, null);
			// Only weight, estimate, priority and name of the test case are fetched, the
			// properties used for defaults here.
			testCase = (ITestCase) rSvc.fetchItem(versionedTestCase.getTestCase(), new String[]{ITestCase.WEIGHT_PROPERTY, ITestCase.ESTIMATE_PROPERTY, ITestCase.PRIORITY_PROPERTY, ITestCase.NAME_PROPERTY});
			
			/*
			 * update weight if required -
			 */
			if (params.weight <= 0) {
				// A weight of zero or less means none was given, so the test case weight is used.
				ter.setWeight(testCase.getWeight());
			}
			
			/*
			 * update default script if required -
			 */
			if (versionedTestCase.getVScripts().size() == 1 && params.defaultScript == null) {
				// A test case with exactly one script makes it the default script when none was
				// requested.
				ter.setVDefaultScript((IVersionedExecutionScriptHandle)versionedTestCase.getVScripts().get(0));
			}
			
			/*
			 *  Priority copied from tc if not set in the planning step.
			 */
			if(!RestUtils.isParameterSet(params.executionPriority)){
				// The execution priority defaults to the test case priority when the request does
				// not set one.
				ter.setExecutionPriority(testCase.getPriority());
			}
			
			/*
			 * Estimate from tc
			 */
			if(params.estimate <= -2L){
				// Estimates at or below -2 mean not given; -1 is a value that is stored and means
				// no estimate.
				ter.setEstimate(testCase.getEstimate());
			}
			
		}
		// The project area is read from the record's possibly updated process area.
		IProcessArea processArea = (IProcessArea) rSvc.fetchItem(ter.getProcessArea(), new String[] { "projectArea" });
		IProjectAreaHandle projectArea = processArea.getProjectArea();


		/*
		 * update attributes in TER if it is set in the input param value
		 */
		if (params.defaultScript != null) {
			IVersionedExecutionScript vScript = null;
		
			// defaultScript may be an item id UUID or a script id. UUID.valueOf throws
			// IllegalArgumentException on an id such as '12', which falls back to a lookup by
			// script id in the project. A script that cannot be resolved leaves the default
			// unchanged.
			try{
				UUID itemId = UUID.valueOf(params.defaultScript);
				IVersionedExecutionScriptHandle vScriptHandle = (IVersionedExecutionScriptHandle) IVersionedExecutionScript.ITEM_TYPE.createItemHandle(itemId, null);
				vScript = (IVersionedExecutionScript) this.getItemService().fetchItem(vScriptHandle, null);
	
			} catch (IllegalArgumentException e){				
				IManualExecutionScriptRestService.ParamsGetExecutionScripts parammsS = new IManualExecutionScriptRestService.ParamsGetExecutionScripts();
				parammsS.projectAreaItemId =  projectArea.getItemId().getUuidValue();
				parammsS.id = params.defaultScript;
				IVersionedExecutionScript[] vScripts = ((IManualExecutionScriptRestService) getService(IManualExecutionScriptRestService.class)).getExecutionScripts(parammsS);
				if(vScripts != null && vScripts.length > 0){
					vScript = vScripts[0];
				}
				
			}
			if(vScript != null){
				ter.setVDefaultScript(vScript);
			}
		}
		else if(!params.isBulkUpdate && !params.newExecutionWorkItem){
			// A single-record edit without defaultScript clears the default; bulk updates and new
			// records keep theirs.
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
		
		// A missing frequency resets the record to the registry default, on edits as well as on
		// creation.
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
		// owner is tried first as a user id and then as a contributor item id; a new record
		// without owner gets the null contributor.
		if (RestUtils.isParameterSet(params.owner)) {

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

		// A new record gets a unique name when the caller asks for one or when the name is
		// generated here.
		boolean generateUniqueName = params.newExecutionWorkItem && params.buildUniqueName;
		if (RestUtils.isParameterSet(params.name)) {
			String trimmed = Util.trimToSmallString(params.name);

			String name = ter.getName();
			// isNameChanged later drives the renaming of scheduled jobs on the unlocked save path.
			if (params.newExecutionWorkItem || name == null || !name.equals(trimmed)) {
				isNameChanged = true;
				ter.setName(trimmed);
			}

		} else if (params.newExecutionWorkItem) {
			// The default name is the test case name plus '_' and the configuration name, trimmed:
			// test case 'Login' with configuration 'Linux' gives 'Login_Linux'.
			AssetConfigurationHandle confH = ter.getConfiguration();
			StringBuilder terDefaultName = new StringBuilder(testCase.getName());

			if (confH != null) {
				terDefaultName.append("_").append(ExecutionRestServiceUtil.getConfigurationName(rSvc, confH));
			}

			ter.setName(Util.trimToSmallString(terDefaultName.toString()));
			generateUniqueName = true;
		}
		// Copied to a final local so the transaction runnable can read it.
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

		// archive and regression are booleans, so they are always written; a caller changing other
		// fields must send the current values to keep them.
		ter.setArchived(params.archive);
		ter.setRegression(params.regression);

		// currentResult names the result item; the handle is created without fetching, so the id
		// is not checked here.
		if (params.currentResult != null) {

			IExecutionResultHandle resultH = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE.createItemHandle(params.currentResult, null);
			ter.setCurrentResult(resultH);
		}

		IColumnMappingService columnMapper = (IColumnMappingService) getService(IColumnMappingService.class);

		// Bulk updates change only the listed category types; other edits replace the whole
		// category set. With no categories at all, an edit outside execution must still satisfy
		// the required categories.
		if (params.categories != null) {
			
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

		if (isPlanChanged || isPhaseChanged || params.newExecutionWorkItem) {
			
			/*
			 * Under a bucket lock, reject the save if another record already exists
			 * for the same test case, plan, phase and configuration, and make the
			 * name unique before saving.
			 */
			String bucketLockString = ExecutionRestServiceUtil.getBucketLockStringForTER(vTestCaseH, vPlanH, configurationH, phase);
			IBucketLockService lockSvc = (IBucketLockService) getService(IBucketLockService.class);
			final boolean _generateUniqueName = generateUniqueName;
			// currentTER is the working copy captured before the lock. The name is made unique
			// inside the locked transaction, so two concurrent creates cannot both pick the same
			// name.
			ter = (ITestcaseExecutionRecord) lockSvc.runInTransactionSCount(
					new ITransactionRunnable<ITestcaseExecutionRecord>() {
						@Override
						public ITestcaseExecutionRecord run() throws TeamRepositoryException {
							ITestcaseExecutionRecord existingEWI = terSvc.findExecutionWorkitemByTestCaseTestPlanTestPhaseConfiguration(
									vTestCaseH, vPlanH, phase, configurationH, false, projectArea);
							if (existingEWI != null && !existingEWI.sameItemId(currentTER)) {
								throw new DuplicateResourceException(existingEWI);
							}
							String generatedUniqueName = terSvc.nameUniquenessConstraint(projectArea, currentTER, currentTER.getName(), _generateUniqueName);
							currentTER.setName(generatedUniqueName);
							return (ITestcaseExecutionRecord) terSvc.save(currentTER);
						}
					}, projectArea, ITestcaseExecutionRecord.ITEM_TYPE.getName(),	bucketLockString, 50);

		}
		else {
			
			try {

				// Plan and phase are unchanged, so no duplicate check is needed. The record is
				// saved in a transaction and, after a rename, every job scheduler for this record
				// in the project gets the new name in the same transaction.
				ter = (ITestcaseExecutionRecord) runInTransaction(false, new ITransactionRunnable<Object>() {
					public Object run() throws TeamRepositoryException {
						ITestcaseExecutionRecord rtn = (ITestcaseExecutionRecord) terSvc.save(currentTER);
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
		for (Iterator iterator = blockingDefectsFromtestCase.iterator(); iterator.hasNext();) {
			IURIReference wiRef = factory.createReferenceFromURI(((IURIReference) iterator.next()).getURI());
			// Each link runs from the work item URI reference to the record, with the blocking
			// defect link type, and is saved on its own.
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

		// Pages through all links of the tested-by type from the test case; only URI references
		// are considered.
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
					// The state group comes from the reference's JSON extra info. Without extra
					// info wiState stays null, and a missing key gives the text 'null', so both
					// are kept as open; only 'closed' excludes the item.
					if (null != wiRef.getExtraInfo()) {
						Map<String, String> wiProps = Util.readJsonString(wiRef.getExtraInfo());
						wiState = String.valueOf(wiProps.get("workItemStateGroup"));
					}
					if (!"closed".equals(wiState))
						blockingDefectsFromtestCase.add(wiRef);					
				}
			}
			if (!linkPage.hasNext())
				break;
			linkPage = linkPage.next();
		} while (true);
		return blockingDefectsFromtestCase;
	}

	/**
	 * Resolves the project area only to pick the configuration context, then fetches records and
	 * converts them with the request's own conversion flags, since params also serves as the DTO
	 * conversion parameters.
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
	 * Null entries are skipped, so the array can be shorter than the input; all other conversion
	 * options keep their defaults.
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
		// Options not set here, such as phase, default script and channels, keep their defaults.
		ParametersToExecWorkItemDTO dtoParam = new ParametersToExecWorkItemDTO();
		dtoParam.resolveWorkItems = resolveWorkItems;
		dtoParam.resolveResults = resolveResults;
		dtoParam.resolveCurrentResult = resolveCurrentResult;
		dtoParam.resolvePlan = resolvePlan;
		dtoParam.resolveTestcase = resolveTestcase;
		dtoParam.resolveConfiguration = resolveConfiguration;

		return ewisToDTO(workItems, dtoParam);
	}
	/**
	 * One fresh result params object with default flags is shared by all records.
	 */
	public ExecutionWorkItemSummaryDTO[] toSummaryDTO(ITestcaseExecutionRecord[] workItems) throws TeamRepositoryException {
		List<ExecutionWorkItemSummaryDTO> workItemDTOs = new ArrayList<ExecutionWorkItemSummaryDTO>();
		IExecutionResultRestService.ParamsToExecResultDTO params = new IExecutionResultRestService.ParamsToExecResultDTO();
		for(ITestcaseExecutionRecord executionWorkItem : workItems) {
			if(executionWorkItem != null) {
				workItemDTOs.add(executionWorkItemToSummaryDTO(executionWorkItem, false, false, params));
			}
		}
		
		return workItemDTOs.toArray(new ExecutionWorkItemSummaryDTO[workItemDTOs.size()]);
	}
	
	/**
	 * Convert the <code>ITestcaseExecutionRecord</code> <code>executionWorkItem</code> to
	 * <code>ExecutionWorkItemDTO</code>.
	 * 
	 * @param executionWorkItem the record to convert
	 * @param dtoParam Parameters about what to resolve
	 * @return the resulting DTO
	 * @throws TeamRepositoryException
	 */
	private ExecutionWorkItemDTO executionWorkItemToDTO(ITestcaseExecutionRecord executionWorkItem, ParametersToExecWorkItemDTO dtoParam) throws TeamRepositoryException {
		// A null dtoParam means default conversion options.
		if (dtoParam == null) {
			dtoParam = new ParametersToExecWorkItemDTO();
		}
		
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		
		//create transient object (not saved in DB)
		ExecutionWorkItemDTO dto = RestFactory.eINSTANCE.createExecutionWorkItemDTO();
		
		// resolveMinDefScript builds a minimal script DTO here; otherwise the script service's
		// full conversion is used.
		if (dtoParam.resolveDefaultScript) {
			IVersionedExecutionScriptHandle scripthandle = executionWorkItem.getVDefaultScript();
			if (scripthandle != null) {
				IVersionedExecutionScript versionedScript  = (IVersionedExecutionScript) rSvc.fetchItem(scripthandle, null);
				if (dtoParam.resolveMinDefScript) {
					IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
					ExecutionScriptDTO scriptDTO = null;
					IExecutionScript script = scriptSvc.getExecutionScript(versionedScript);
					if (script != null) {
						// Manual scripts also carry the datapool linked to the script and, when
						// there is one, the record selection from the record's test case.
						if (script instanceof IManualExecutionScript ){
							executionWorkItem.getTestCase();
							scriptDTO = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createManualExecutionScriptDTO();
							ILinkServiceLibrary linkSvc = (ILinkServiceLibrary) ((ILinkService) getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class);
							String datapoolItemId = PlanningRestUtil.getDatapoolItemIdFromTestScript(linkSvc,rSvc,script);
							if(datapoolItemId != null) {
								//set it to the DTO
								scriptDTO.setDatapoolItemId(datapoolItemId);
								
								//fetch the record selection element
								DatapoolRecordSelectionDTO selectionDTO = PlanningRestUtil.getDataSelectionDTO( script, executionWorkItem.getTestCase(), rSvc, linkSvc );
								if (selectionDTO != null) {
									((ManualExecutionScriptDTO)scriptDTO).setDatapoolRecordSelection(selectionDTO);
								}
							}
						}  
						else if(script instanceof IRemoteExecutionScript){
							scriptDTO = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createRemoteExecutionScriptDTO();
						}
					    scriptDTO.setId(script.getId());
					    scriptDTO.setVersionableItemId( versionedScript.getItemId().getUuidValue());
					    scriptDTO.setItemId( versionedScript.getExecutionScript().getItemId().getUuidValue());
						scriptDTO.setScriptType(scriptSvc.getTypeByIdOrName(script.getProcessArea(), script.getScriptType()));
						// Snapshot scripts get a postfix on the name and snapshot info with the
						// snapshot name and revision.
						if (versionedScript.isSnapshot()) {
							SnapshotInfo snapshotInfo = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createSnapshotInfo();
							scriptDTO.setName(script.getName() + getSnapshotPostfixName(snapshotInfo));
							snapshotInfo.setName(versionedScript.getName());
							snapshotInfo.setRevision(versionedScript.getRevision());
							scriptDTO.setSnapshotInfo(snapshotInfo);
						} else {
							scriptDTO.setName(script.getName());
						}
						dto.setDefaultScript(scriptDTO);
					}						
				} else {
					IManualExecutionScriptRestService scriptService = (IManualExecutionScriptRestService) getService(IManualExecutionScriptRestService.class);
					ExecutionScriptDTO[] testScriptsDTO = scriptService.toDTO(new IVersionedExecutionScript[]{versionedScript}, null);
					dto.setDefaultScript(testScriptsDTO[0]);
				}
			}
		}
		
		// Only the projectArea property is fetched; it serves categories, priority, requests and
		// results below.
		IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(executionWorkItem.getProcessArea(), new String[] {"projectArea"});

		
		// When data is returned, index 0 holds the team area item id and index 1 its name.
		String[] teamAreaData = getTeamAreaData(executionWorkItem.getProcessArea() );
		if (teamAreaData != null) {
			dto.setTeamArea(teamAreaData[0]);
			dto.setTeamAreaName(teamAreaData[1]);
		}
		//Get categories
		ICategoryHandle[] categoryHandles = (ICategoryHandle[]) executionWorkItem.getCollections().toArray(new ICategoryHandle[executionWorkItem.getCollections().size()]);
		CategoryDTO[] categoryDTOs = categoriesToDTO(categoryHandles, (ICategoryRestService) getService(ICategoryRestService.class),
	               getTestcaseExecutionRecordService(), executionWorkItem, processArea.getProjectArea());
		dto.getCategories().addAll(Arrays.asList(categoryDTOs));
		
		if (dtoParam.resolveCustomAttributes) {
			dto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(executionWorkItem));
		}
		
		if (dtoParam.resolvePlan) {
			IVersionedTestPlanHandle planHandle = executionWorkItem.getTestPlan();
			if (planHandle != null) {
				IVersionedTestPlan plan = (IVersionedTestPlan) rSvc.fetchItem(planHandle, null);
				TestPlanDTO planDTO = testPlanToMinimalDTO(plan);
				dto.setTestPlan(planDTO);
			}		
		}		
		
		// A phase that cannot be found leaves the phase unset instead of failing the whole
		// conversion.
		if (dtoParam.resolvePhase) {
			ITestPhaseHandle phaseHandle = executionWorkItem.getPhase();
			if (phaseHandle != null) {
				ITestPhase phase = null;
				try
				{
					phase = ExecutionRestServiceUtil.getTestPhaseStateIfNecessary( executionWorkItem, rSvc );
					ITestPhaseRestService phaseSvc = (ITestPhaseRestService) getService(ITestPhaseRestService.class);
					TestPhaseDTO phaseDTO = phaseSvc.toDTO(new ITestPhase[] {phase}, false)[0];
					dto.setPhase(phaseDTO);
				}
				catch (ItemNotFoundException e)
				{	
					// the phase is left unset
				}
			}		
		}
		
		SimpleExtensionType freq = ExecutionFrequencyTypeRegistry.getInstance().getTypeByName(executionWorkItem.getFrequency());
		dto.setFrequency(freq);
		
		dto.setExternalId(executionWorkItem.getExternalId());
		dto.setStateId(CommonUtils.resolveStateIdValue(executionWorkItem, rSvc));
		dto.setId(Integer.valueOf(executionWorkItem.getId()).toString());
		dto.setItemId(executionWorkItem.getItemId().getUuidValue());
		// A record without a modified date reports the current time.
		if(executionWorkItem.modified() != null){
			dto.setModified( Long.valueOf(executionWorkItem.modified().getTime()).toString());
		}
		else{
			dto.setModified( Long.valueOf(System.currentTimeMillis()).toString());
		}
		dto.setWeight(executionWorkItem.getWeight());
		dto.setTags(executionWorkItem.getTags());
		dto.setSummary(executionWorkItem.getSummary());
		dto.setName(executionWorkItem.getName());
		dto.setArchived(executionWorkItem.isArchived());
		dto.setClonedForSnapshot(executionWorkItem.isClonedForSnapshot());
		// The stored execution priority id is resolved to the project's priority definition.
		IArtifactPriorityConfigRestService pSvc = (IArtifactPriorityConfigRestService) getService(IArtifactPriorityConfigRestService.class);
		IArtifactPriorityConfigRestService.ParamsGetConfig param = new IArtifactPriorityConfigRestService.ParamsGetConfig();
		param.projectArea = processArea.getProjectArea().getItemId().getUuidValue();
		param.id = executionWorkItem.getExecutionPriority();
		dto.setExecutionPriority(pSvc.getArtifactPriority(param));
		dto.setEstimate(executionWorkItem.getEstimate());
		dto.setTimeSpent(executionWorkItem.getTimeSpent());
		dto.setReservationRequest(executionWorkItem.getReservationRequest());
		dto.setRegression(executionWorkItem.isRegression());
		
		IContributorHandle contributorhandle = executionWorkItem.getOriginator();
		IContributor contributor = (IContributor)this.getItemService().fetchItem(contributorhandle, null);
		dto.setOriginator(ContributorDTOManager.getInstance().getContributorDTO(contributor));
		
		IContributorHandle ownerhandle = executionWorkItem.getOwner();
		IContributor owner=(IContributor)this.getItemService().fetchItem(ownerhandle, null);
		dto.setOwner(ContributorDTOManager.getInstance().getContributorDTO(owner));
		
		if(dtoParam.resolveCurrentResult) {
			IAdapterRequestService adapterRequestService = (IAdapterRequestService) getService(IAdapterRequestService.class);
			int requestId = adapterRequestService.findTERCurrentRequestId(processArea.getProjectArea(), executionWorkItem);
			if(requestId > 0){
				dto.setCurrentRequestId(Integer.toString(requestId));
			}
		}		
		
		// The current result DTO is included whenever a current result exists, minimal or full
		// according to resolveMinCurResult.
		IExecutionResultHandle currentResultHandle = executionWorkItem.getCurrentResult(rSvc);
		if (currentResultHandle != null) {
			IExecutionResultRestService errSvc = (IExecutionResultRestService) getService(IExecutionResultRestService.class);
			IExecutionResult currentResult = (IExecutionResult) this.getItemService().fetchItem(currentResultHandle, null);
			ExecutionResultDTO[] resultDTOs = null;
			if (dtoParam.resolveMinCurResult) {
				resultDTOs = errSvc.toMinimalDTO(new IExecutionResult[] {currentResult});
			} else {
				IExecutionResultRestService.ParamsToExecResultDTO paramsToExecResultDTO = new IExecutionResultRestService.ParamsToExecResultDTO();
				paramsToExecResultDTO.isPLEEnabledInProject = dtoParam.isPLEEnabledInProject;
				paramsToExecResultDTO.processArea = dtoParam.processArea;
				paramsToExecResultDTO.gcConfigValue = dtoParam.gcConfigValue;
				resultDTOs = errSvc.toDTO(new IExecutionResult[] {currentResult}, paramsToExecResultDTO);
			}
			dto.setCurrentResult(resultDTOs[0]);
		}
		
		if (dtoParam.resolveTestcase) {
			// Get test case
			IVersionedTestCaseHandle vtch = executionWorkItem.getTestCase();
			if (vtch != null) {
				IVersionedTestCase vTestCase = null;
				try
				{					
					vTestCase = (IVersionedTestCase) this.getItemService().fetchItem(vtch, null);
				}
				catch (ItemNotFoundException e)
				{
					// don't do anything here
				}
				if(vTestCase != null)
				{
					ITestCaseRestService tcSvc = (ITestCaseRestService) getService(ITestCaseRestService.class);
					ITestCaseRestService.ParamsToTestCaseDTO casedtoParam = new ITestCaseRestService.ParamsToTestCaseDTO();
					// resolveFullTestcase switches between a full and a minimal test case DTO;
					// scripts are always included and work items never.
					casedtoParam.resolveSnapshotInfo = dtoParam.resolveFullTestcase; 
					casedtoParam.resolveSections = dtoParam.resolveFullTestcase;
					casedtoParam.resolveContributors = dtoParam.resolveFullTestcase;
					casedtoParam.resolveCustomAttributes = dtoParam.resolveFullTestcase;
					casedtoParam.resolveCategories = dtoParam.resolveFullTestcase;
					casedtoParam.resolveWorkItems = false;
					casedtoParam.resolveScripts = true;
					casedtoParam.resolveMinimalTestCase = !dtoParam.resolveFullTestcase;
					casedtoParam.resolveMinimalTestScript = !dtoParam.resolveFullTestcase;
					
					TestCaseDTO[] testcaseDTO = tcSvc.toTestCasesDTO(new IVersionedTestCase[] {vTestCase}, casedtoParam);
					dto.setTestCase(testcaseDTO[0]);
					
					// Add the test case's categories, marked as parent artifact categories
					ITestCase testCase = (ITestCase)rSvc.fetchItem(vTestCase.getTestCase(), null);
					ICategoryHandle[] parentCategoryHandles = (ICategoryHandle[]) testCase.getCollections().toArray(new ICategoryHandle[testCase.getCollections().size()]);
					CategoryDTO[] parentCategoryDTOs = categoriesToDTO(parentCategoryHandles, (ICategoryRestService) getService(ICategoryRestService.class),
				               (ITestArtifactCommon) getService(ITestCaseService.class), testCase, processArea.getProjectArea());
					
					// Test case categories are appended after the record's own and flagged as
					// parent artifact categories so clients can tell them apart.
					for (CategoryDTO parentCategoryDTO: parentCategoryDTOs) {
						parentCategoryDTO.setParentArtifactCategory(true);
					}
					
					dto.getCategories().addAll(Arrays.asList(parentCategoryDTOs));
				} 				
			}
		}
		// Get results
		if (dtoParam.resolveResults)
		{
			// executionResultsToDTO receives isClonedForSnapshot as its includeArchived flag, so
			// archived results are kept only for snapshot clones.
			IExecutionResultService resultsService = (IExecutionResultService) getService(IExecutionResultService.class);
			IExecutionResultHandle[] resultHandles = resultsService.findExecutionResultWithTestcaseExecutionRecord((ITestcaseExecutionRecordHandle)executionWorkItem.getItemHandle(), false, processArea.getProjectArea());
			ExecutionResultDTO[] elementsDTO = executionResultsToDTO(resultHandles, ((TestcaseExecutionRecord)executionWorkItem).isClonedForSnapshot(), dtoParam.resolveMinResult);
			dto.getResults().addAll(Arrays.asList(elementsDTO));
		}

		AssetConfigurationHandle confH = executionWorkItem.getConfiguration();
		if (dtoParam.resolveConfiguration && confH!=null) {
			dto.setConfiguration(confH.getItemId().getUuidValue());
			dto.setConfigName(ExecutionRestServiceUtil.getConfigurationName(
					rSvc, confH));
		}
		
		//add dto.getChannels()
		if(dtoParam.resolveChannel){
			// Channels come from the record's configuration; getChannelUUIDs is called even when
			// the configuration handle is null.
			ISavedChannelRestService scrSvc = (ISavedChannelRestService) getService(ISavedChannelRestService.class);
		    UUID[] channels = ExecutionRestServiceUtil.getChannelUUIDs(confH, rSvc, scrSvc, processArea.getProjectArea());
			//Add them to the DTO
			if(channels != null && channels.length > 0) {
				ChannelDTO[] channelDtos = scrSvc.getChannels(channels, false);
				for (ChannelDTO channelDto : channelDtos) {
					dto.getChannels().add(channelDto);
				}
			}			
		}
		
		return dto;
	}
   
    /**
     * Builds the DTO for lightweight views: team area, unarchived default script, minimal plan,
     * phase id only, priority, estimate, time spent, current request id, minimal current result, a
     * test case stub with its unarchived scripts, configuration id and channels. Unlike the full
     * conversion, no flags control what is included.
     */
    private ExecutionWorkItemDTO executionWorkItemToMinimalDTO (ITestcaseExecutionRecord executionWorkItem)
                throws TeamRepositoryException
    {
        ExecutionWorkItemDTO dto =RestFactory.eINSTANCE.createExecutionWorkItemDTO();
        IRepositoryItemService rSvc  = getItemService();
       
        String [] teamAreaData = getTeamAreaData (executionWorkItem.getProcessArea());
        if (teamAreaData != null){
            dto.setTeamArea(teamAreaData [0]);
            dto.setTeamAreaName(teamAreaData [ 1]);
        }
        IVersionedExecutionScriptHandle scripthandle = executionWorkItem.getVDefaultScript();
        if (scripthandle != null){
            IVersionedExecutionScript test = (IVersionedExecutionScript) rSvc.fetchItem(scripthandle, null);
            // Archived default scripts, or ones whose script item is archived, are left out.
            if(!test.isArchived()){
            IExecutionScript script= ((IExecutionScriptService)getService(IExecutionScriptService.class)).getExecutionScript(test);
                if (!script.isArchived()) {
                    ExecutionScriptDTO scriptDTO=	toMinimalScriptDto(test, script,executionWorkItem.getTestCase());
                    if(scriptDTO!=null){
                        dto.setDefaultScript(scriptDTO);
                    }
                }
         
            }
          
        }
        
        
        IVersionedTestPlanHandle planHandle = executionWorkItem.getTestPlan();
        if (planHandle != null) {
            IVersionedTestPlan plan = (IVersionedTestPlan) rSvc.fetchItem(planHandle, null);
            TestPlanDTO planDto = testPlanToMinimalDTO(plan);
            dto.setTestPlan(planDto);
        }

        if (executionWorkItem.getPhase() != null) {
            TestPhaseDTO phaseDTO = ProcessFactory.eINSTANCE.createTestPhaseDTO();
            phaseDTO.setItemId(executionWorkItem.getPhase().getItemId().getUuidValue());
            dto.setPhase(phaseDTO );
        }
        
        dto.setId(new Integer(executionWorkItem.getId()).toString());
        dto.setItemId(executionWorkItem.getItemId().getUuidValue());
        dto.setName(executionWorkItem.getName());
        IArtifactPriorityConfigRestService pSvc = (IArtifactPriorityConfigRestService)getService(IArtifactPriorityConfigRestService.class);
        IArtifactPriorityConfigRestService.ParamsGetConfig param =new IArtifactPriorityConfigRestService.ParamsGetConfig();
        IProcessArea processArea = (IProcessArea)getItemService().fetchItem(executionWorkItem.getProcessArea(), new String[]{"projectArea"});
        param.projectArea=processArea.getProjectArea().getItemId().getUuidValue();
        param.id=executionWorkItem.getExecutionPriority();
        dto.setExecutionPriority(pSvc.getArtifactPriority(param));
        dto.setEstimate(executionWorkItem.getEstimate());
        dto.setTimeSpent(executionWorkItem.getTimeSpent());
        
        IAdapterRequestService reqSvc = (IAdapterRequestService)getService(IAdapterRequestService.class);
       int requestId = reqSvc.findTERCurrentRequestId(processArea.getProjectArea(), executionWorkItem);
       if(requestId >0){
           dto.setCurrentRequestId(Integer.toString(requestId));
       }
        
        IExecutionResultHandle resultH = executionWorkItem.getCurrentResult(rSvc);
        if (resultH != null) {
            IExecutionResult result = (IExecutionResult) getItemService().fetchItem(resultH, null);
            final ExecutionResultDTO[] rdtos = ((IExecutionResultRestService)getService(IExecutionResultRestService.class)).toMinimalDTO(new IExecutionResult[]{result});
            dto.setCurrentResult(rdtos[0]);
            
        }
        // The test case DTO carries only name and id plus its scripts; a script that fails to load
        // is skipped.
        IVersionedTestCase vTestCase = (IVersionedTestCase) getItemService().fetchItem(executionWorkItem.getTestCase(),null);
        ITestCase testcase = (ITestCase) getItemService().fetchItem(vTestCase.getTestCase(),null);
        TestCaseDTO testcaseDTO=com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createTestCaseDTO();
        testcaseDTO.setName(testcase.getName());
        testcaseDTO.setId(testcase.getId());
        
        
        IVersionedExecutionScriptHandle[] handles = (IVersionedExecutionScriptHandle[]) vTestCase.getVScripts().toArray(new IVersionedExecutionScriptHandle[vTestCase.getVScripts().size()]);
        for(IVersionedExecutionScriptHandle handle:handles){
			try {
				IVersionedExecutionScript vScript = (IVersionedExecutionScript) getItemService().fetchItem(handle, null);
	        	  if(!vScript.isArchived()){
			        	IExecutionScript script= ((IExecutionScriptService)getService(IExecutionScriptService.class)).getExecutionScript(vScript);
			            if (!script.isArchived()) {
			                ExecutionScriptDTO scriptDTO=	toMinimalScriptDto(vScript, script,vTestCase);
			                if(scriptDTO!=null){
			                	testcaseDTO.getScripts().add(scriptDTO);
			                }
			            }
			        }
			} catch (TeamRepositoryException e) {
				// scripts that cannot be fetched are skipped
				continue;
			}
        }
        	dto.setTestCase(testcaseDTO);
        AssetConfigurationHandle confH = executionWorkItem.getConfiguration();
        if (confH!= null){
            dto.setConfiguration(confH.getItemId().getUuidValue());
            
        }
        
        ISavedChannelRestService scrSvc = (ISavedChannelRestService)getService(ISavedChannelRestService.class);
        
        final UUID[] channels = ExecutionRestServiceUtil.getChannelUUIDs(confH, rSvc,scrSvc,processArea.getProjectArea());
        if (channels != null && channels.length > 0){
 
            final ChannelDTO[] channelDtos = scrSvc.getChannels(channels, false);
            for (ChannelDTO channelDto : channelDtos) {
                dto.getChannels().add(channelDto);
            }
        }
        
     
        return dto;
    }
    
    /**
     * Builds a minimal script DTO with versionable id, type, item id, state id, name and archived
     * flag, and returns null when either script argument is null. Manual scripts also get the
     * linked datapool and the test case's record selection.
     */
    private ExecutionScriptDTO toMinimalScriptDto(IVersionedExecutionScript vScript, IExecutionScript script, IVersionedTestCaseHandle vtch)	
    throws TeamRepositoryException {
	IRepositoryItemService rSvc  = (IRepositoryItemService )getService(IRepositoryItemService.class);
	ExecutionScriptDTO scriptDto = null;
    if (vScript != null && script != null)
    {
        if (script instanceof IManualExecutionScript)
        {
            scriptDto =
                com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createManualExecutionScriptDTO();
            final ILinkServiceLibrary linkSvc =
                (ILinkServiceLibrary) ((ILinkService) this.getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class);
            String datapoolItemId =
                PlanningRestUtil.getDatapoolItemIdFromTestScript(linkSvc, rSvc, script);
            if (datapoolItemId != null)
            {
                scriptDto.setDatapoolItemId(datapoolItemId);
                final DatapoolRecordSelectionDTO selectionDTO =
                    PlanningRestUtil.getDataSelectionDTO(script, vtch, rSvc, linkSvc);

                if (selectionDTO != null)
                {
                    ((ManualExecutionScriptDTO) scriptDto).setDatapoolRecordSelection(selectionDTO);
                }
            }

        }
        else if (script instanceof IRemoteExecutionScript)
        {
            scriptDto =
                com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createRemoteExecutionScriptDTO();
        }

        scriptDto.setVersionableItemId(vScript.getItemId().getUuidValue());
        IExecutionScriptService scriptSvc = (IExecutionScriptService)getService(IExecutionScriptService.class);
       
        scriptDto.setScriptType(scriptSvc.getTypeByIdOrName(script.getProcessArea(), script.getScriptType()));
        scriptDto.setItemId(script.getItemId().getUuidValue());
        scriptDto.setStateId(script.getStateId().getUuidValue());
    	if (vScript.isSnapshot()) {
			SnapshotInfo snapshotInfo = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createSnapshotInfo();
			scriptDto.setName(script.getName() + getSnapshotPostfixName(snapshotInfo));
		} else {
			scriptDto.setName(script.getName());
		}
    	scriptDto.setArchived(script.isArchived());
    }

    return scriptDto;
}

   /**
    * Snapshot plans that are not purged are read at the state recorded on the versionable, so the
    * DTO shows the plan as it was then; otherwise the current plan item is used.
    */
   private TestPlanDTO testPlanToMinimalDTO(IVersionedTestPlan versionable)
            throws TeamRepositoryException {
        TestPlanDTO dto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createTestPlanDTO();
        dto.setVersionableItemId(versionable.getItemId().getUuidValue());

        ITestPlan testPlan = null;

        if (versionable.isSnapshot() && !versionable.isPurged())
		{
          IAuditableHandle testPlanHandle = (IAuditableHandle)ITestPlan.ITEM_TYPE.createItemHandle(versionable.getTestPlan().getItemId(),versionable.getVersionStateId());
          testPlan =
            (ITestPlan) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchState(testPlanHandle,null);
		}
		else
		{
		    testPlan =
		    (ITestPlan) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(versionable.getTestPlan(), null);

		}
       
        dto.setId(testPlan.getId());
        dto.setName(testPlan.getName());
        dto.setItemId(testPlan.getItemId().getUuidValue());
        dto.setArchived(versionable.isArchived());
        dto.setPurged(versionable.isPurged());
        // Purged plans return only ids, name and flags, without state, iteration or team area.
        if(versionable.isPurged()){
            return dto;
        }
		if (versionable.isSnapshot()) {
			SnapshotInfo snapshotInfo = createSnapshotInfo(versionable);
			dto.setSnapshotInfo(snapshotInfo); 
		}
        dto.setState(testPlan.getState());

        if (testPlan.getIteration() != null)
            dto.setRootIteration(testPlan.getIteration().getItemId().getUuidValue());
        
        String[] teamAreaData = getTeamAreaData(testPlan
                .getProcessArea());
        if (teamAreaData != null) {
            dto.setTeamArea(teamAreaData[0]);
            dto.setTeamAreaName(teamAreaData[1]);
        }
        return dto;
    }
	
    private ExecutionWorkItemSummaryDTO executionWorkItemToMinimalSummaryDTO
    (ITestcaseExecutionRecord executionWorkItem) throws TeamRepositoryException
    {
        ExecutionWorkItemSummaryDTO dto =
            RestFactory.eINSTANCE.createExecutionWorkItemSummaryDTO();
        IRepositoryItemService rSvc =
            (IRepositoryItemService) getService(IRepositoryItemService.class);
        dto.setName(executionWorkItem.getName());
        dto.setId(new Integer(executionWorkItem.getId()).toString());
        dto.setItemId(executionWorkItem.getItemId().getUuidValue());
        dto.setStateId(CommonUtils.resolveStateIdValue(executionWorkItem, rSvc));
        
        String[] teamAreaData = getTeamAreaData(executionWorkItem
                .getProcessArea());
        if (teamAreaData != null) {
            dto.setTeamArea(teamAreaData[0]);
            dto.setTeamAreaName(teamAreaData[1]);
        }
        return dto;
    }

	/**
	 * Builds the summary row for lists: record fields, owner and creator, priority, categories
	 * including the test case's, custom attributes, test case with its unarchived scripts and
	 * datapool selections, default script, plan, phase, configuration, channels, current result
	 * and request, and optionally all results. params is shared with the caller and passed on to
	 * the result conversions.
	 */
	private ExecutionWorkItemSummaryDTO executionWorkItemToSummaryDTO(ITestcaseExecutionRecord executionWorkItem,
			boolean resolveResults, boolean traceabilityViewType, IExecutionResultRestService.ParamsToExecResultDTO params)
		throws TeamRepositoryException {
		
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		
		ExecutionWorkItemSummaryDTO dto = RestFactory.eINSTANCE.createExecutionWorkItemSummaryDTO();
		
		dto.setName(executionWorkItem.getName());
		dto.setId(Integer.toString(executionWorkItem.getId()));
		dto.setItemId(executionWorkItem.getItemId().getUuidValue());

		if (executionWorkItem.modified() != null) {
			dto.setModified(Long.toString(executionWorkItem.modified().getTime()));
		} else {
			dto.setModified(Long.toString(System.currentTimeMillis()));
		}
		dto.setArchived(executionWorkItem.isArchived());
		dto.setPurged(executionWorkItem.isPurged());
		
		// The contributor fetch for modifiedBy is limited to archived or purged records.
		IContributorHandle modifiedBy = executionWorkItem.getModifiedBy();
		if (modifiedBy != null) {
			// need to produce a modifiedBy value when an item is pur{ged|ing}
			if (executionWorkItem.isArchived() || executionWorkItem.isPurged()) {
				IContributor contributor = (IContributor) rSvc.fetchItem(modifiedBy, null);
				dto.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO(contributor));
			}
		}

		// Purged records stop here with only identity, dates, flags and modifiedBy.
		if (executionWorkItem.isPurged()) {
			return dto;
		}

		dto.setStateId(CommonUtils.resolveStateIdValue(executionWorkItem, rSvc));
		dto.setWeight(executionWorkItem.getWeight());
		dto.setClonedForSnapshot(executionWorkItem.isClonedForSnapshot());
		
		IContributorHandle ownerhandle = executionWorkItem.getOwner();
		if (ownerhandle != null) {
			// Only name and user id are fetched for the owner.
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
		IProcessArea processArea = (IProcessArea)getItemService().fetchItem(executionWorkItem.getProcessArea(), new String[] {"projectArea"});
		param.projectArea = processArea.getProjectArea().getItemId().getUuidValue();
		param.id = executionWorkItem.getExecutionPriority();
		dto.setExecutionPriority(pSvc.getArtifactPriority(param));
		dto.setEstimate(executionWorkItem.getEstimate());
		dto.setTimeSpent(executionWorkItem.getTimeSpent());
				
		String[] teamAreaData = getTeamAreaData(executionWorkItem.getProcessArea());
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
				versionedCase= (IVersionedTestCase)rSvc.fetchItem(caseHandle, null);
			}
			catch (ItemNotFoundException infe) {
				//If test case is purged, then it may throw item not found exception. If so, ignore it.
			}
			
			if (null!= versionedCase) {			
				ITestCase testcase = (ITestCase) rSvc.fetchItem(versionedCase.getTestCase(), null);
				// A snapshot test case is shown at the state recorded on the versionable, named
				// 'Name (Snapshot)', with the snapshot revision set.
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
						
				for (CategoryDTO parentCategoryDTO : parentCategoryDTOs) {
					parentCategoryDTO.setParentArtifactCategory(true);
				}
				dto.getCategories().addAll(Arrays.asList(parentCategoryDTOs));
				
				List<IVersionedExecutionScriptHandle> testcaseScriptHandles = versionedCase.getVScripts();
				IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
				// Archived scripts are skipped. For each remaining script an id, a name, a type id
				// and a datapool selection entry are added, so the four lists stay aligned by
				// index.
				for (IVersionedExecutionScriptHandle testcaseScriptHandle : testcaseScriptHandles) {
					IVersionedExecutionScript vScript = (IVersionedExecutionScript) rSvc.fetchItem(testcaseScriptHandle,
							null);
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

			// Only name, id and sections are fetched for the current plan; a snapshot plan is then
			// refetched at its recorded state.
			ITestPlan plan = (ITestPlan) rSvc.fetchItem(versionedPlan.getTestPlan(), new String[] {
					ITestPlan.NAME_PROPERTY, ITestPlan.ID_PROPERTY, ITestPlan.SECTION_PROPERRTY });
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
			// Only the plan resources section is returned, the first one whose id matches.
			if (params.resolveTestPlanSections) {
				List<SectionDTO> sectionsDto = sectionsToDTOs(plan.getSections());
				for (SectionDTO sectionDto : sectionsDto) {
					if ("com.ibm.rqm.planning.editor.section.planResources".equals(sectionDto.getId())) {
						dto.getTestPlanSections().add(sectionDto);
						break;
					}
				}
			}
		}

		ITestPhaseHandle phaseHandle = executionWorkItem.getPhase();
		// itemExists guards against a phase removed after the record was saved; a missing phase
		// state is also ignored.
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
		UUID[] channels = ExecutionRestServiceUtil.getChannelUUIDs(confH, rSvc, scrSvc, processArea.getProjectArea());
		if (channels != null && channels.length > 0) {
			ChannelDTO[] channelDtos = scrSvc.getChannels(channels, false);
			for (ChannelDTO channelDto: channelDtos) {
				dto.getChannels().add(channelDto);
			}
		}

		// The current result is used here only when its archived flag equals the record's: an
		// active record shows an active result, an archived record an archived one.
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
				
	            // resolveBuild is turned on for the current result and stays on in the caller's
	            // params afterwards.
	            params.resolveBuild = true;

	            // Outside PLE, without a configuration, or for a locally stored defect link type,
	            // defects follow the traceability view. Otherwise toSearchResultsDTO adds them
	            // from the link index, so resolveDefects is switched off just for this call and
	            // restored in finally.
	            boolean useLinkIndex = false;
	            boolean originalResolveDefects = params.resolveDefects;
	            // Defects are resolved through the link index when PLE is enabled with a configuration and the link type is not local
	            if (!params.isPLEEnabledInProject || params.gcConfigValue == null || LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult"))
	            {
	                params.resolveDefects = traceabilityViewType;
	            }
	            else
	                useLinkIndex = true;

	            try {
		            if (useLinkIndex)
		            	params.resolveDefects = false;
					ExecutionResultSummaryDTO[] summaryDTOs = ((IExecutionResultRestService) getService(IExecutionResultRestService.class))
							.toSummaryDTO(new IExecutionResult[] { currentResult }, params);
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
		if (requestId>0) {
			dto.setCurrentRequestId(Integer.toString(requestId));
		}
		// Fallback when the current result was skipped above: it is still shown if it is not
		// archived or if the record is a snapshot clone.
		if (!RestUtils.isParameterSet(dto.getCurrentResultItemId())) {
			IExecutionResultHandle currentResultHandle = executionWorkItem.getCurrentResult(rSvc);
			if (currentResultHandle != null) {
				IExecutionResult currentResult = (IExecutionResult) rSvc.fetchItem(currentResultHandle, null);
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
		
		// All results are listed on request. The visitor keeps results that are not archived, are
		// snapshot clones, or are archived under an archived record, and converts each fetched
		// batch with the same params.
		if (resolveResults)
        {
	         IExecutionResultRestService errSvc = (IExecutionResultRestService) getService(IExecutionResultRestService.class);
	         
	         ItemsVisitor iv = new ItemsVisitor() { 
	               @Override public void processItems(IItem[] items) throws TeamRepositoryException
	               {                    
	                  List<IExecutionResult> ERs = new ArrayList<IExecutionResult>(items.length);
	                  for (IItem item : items){
	                	  IExecutionResult er = (IExecutionResult) item;
	                	  if(!er.isArchived() || er.isClonedForSnapshot() || (executionWorkItem.isArchived() && er.isArchived())){
	                		  ERs.add((IExecutionResult)item);
	                	  }
	                  }
	                  int totalERs = ERs.size();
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
	           IExecutionResultHandle [] erhs  = resultSvc.findExecutionResultWithTestcaseExecutionRecord(
	                  (ITestcaseExecutionRecordHandle)executionWorkItem.getItemHandle(), true,
	                  processArea.getProjectArea());
	            
	           iv.fetchAndProcess(erhs, rSvc);	           
        }

		return dto;
	}

    private ITestcaseExecutionRecordService getTestcaseExecutionRecordService() {
        return (ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class);
    }

    /**
     * Resolves the project area from its id or alias only to pick the configuration context;
     * doPostExecuteDTO resolves it again and does the work.
     */
    public ExecutionDTO postExecuteDTO(final ParametersPostExecute params) throws TeamRepositoryException {
        IProjectAreaHandle pa = null;
        if (RestUtils.isParameterSet(params.projectArea)) {
            pa = (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE, params.projectArea, null);
        } else if (RestUtils.isParameterSet(params.projectAreaAlias)) {
            IProjectAliasService asvc = (IProjectAliasService) getService(IProjectAliasService.class);
            pa = asvc.getProjectAreaByAlias(params.projectAreaAlias);
        }
        IQualityManagerConfigurationService configService = (IQualityManagerConfigurationService) getService(IQualityManagerConfigurationService.class);
        return (ExecutionDTO) configService.executeWithDefaultConfigurationConfigurationIfNecessary(new Callable<ExecutionDTO>() {

            @Override
            public ExecutionDTO call() throws Exception {
                return doPostExecuteDTO(params);
            }

        }, pa);
    }

    /**
     * Runs or schedules one execution of a record: resolves project area, channel, record, script
     * and build record, then executes directly for the administrator or through process advice for
     * others, links automation results and updates the record's current result and owner. Returns
     * null when the execution is only scheduled.
     */
    private ExecutionDTO doPostExecuteDTO(final ParametersPostExecute params) throws TeamRepositoryException {
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IProjectAreaHandle projectArea = null;
        final List<String> actions = new ArrayList<String>();
        if (RestUtils.isParameterSet(params.projectArea)) {
            projectArea = (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE, params.projectArea, null);
        } else if (RestUtils.isParameterSet(params.projectAreaAlias)) {
            IProjectAliasService asvc = (IProjectAliasService) getService(IProjectAliasService.class);
            projectArea = asvc.getProjectAreaByAlias(params.projectAreaAlias);
            //We need the project area itemId later in the code
            if(projectArea != null) {
                params.projectArea = projectArea.getItemId().getUuidValue();
            }
        }

        if (projectArea == null) {
            throw new TeamRepositoryException(Messages.getClientString("Execution_ProjectAreaNotProvided"));
        }

        if (RestUtils.isParameterSet(params.channelExternalId) && !RestUtils.isParameterSet(params.channelId)) {
            ISavedChannelRestService cSvc = (ISavedChannelRestService) getService(ISavedChannelRestService.class);
            ISavedChannelRestService.SavedChannelParameters cParam = new ISavedChannelRestService.SavedChannelParameters();
            cParam.externalId = params.channelExternalId;
            cParam.projectAreaItemId = projectArea.getItemId();
            ChannelHandle channel = cSvc.getChannelHandle(cParam);
            if (channel == null) {
                throw new TeamRepositoryException(Messages.getClientString("Execution_ChannelNotFound", new Object[] { params.channelExternalId }));
            }
            params.channelId = channel.getItemId();
        }

        if (params.ewiItemId == null && params.ewiId == null) {
            throw new TeamRepositoryException("Required parameter ewiItemId (or ewiId) is missing to execute it");
        }

        ITestcaseExecutionRecord ter = null;
        // ewiItemId wins over ewiId; with a state id the exact state is fetched.
        if (params.ewiItemId != null) {
            ITestcaseExecutionRecordHandle ewiHandle = (ITestcaseExecutionRecordHandle) ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(params.ewiItemId, params.ewiStateId);
            if (params.ewiStateId != null) {

                ter = (ITestcaseExecutionRecord) rSvc.fetchState(ewiHandle, null);
            } else {
                ter = (ITestcaseExecutionRecord) rSvc.fetchItem(ewiHandle, null);
            }
        }
        // ewiId is tried as a numeric id first and as an external id when it does not parse: '42'
        // finds record 42, while 'ABC-1' is looked up as an external id.
        if (ter == null && params.ewiId != null) { // resolve through id or extid
            try {
                //resolve by id
                Integer terId = Integer.valueOf(params.ewiId);
                ter = ((ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class)).findExecutionWorkitemWithId(terId, false, projectArea);
            } catch (NumberFormatException e) {
                // resolve by external id
                ter = ((ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class)).findExecutionWorkitemWithExternalId(params.ewiId, false, false, projectArea);
            }
        }
        if (ter == null) {
            throw new TeamRepositoryException("TestcaseExecutionRecord not found to start execution for id " + (params.ewiItemId != null ? params.ewiItemId : params.ewiId));
        }
        if (params.scheduleOn != null && params.scheduleOn > 0) {
            scheduleTER(ter, projectArea, params);
            return null;
        }
        // A given result state means the result is recorded directly without running the script.
        boolean executeWithoutExecution = params.state != null;
        final IVersionedExecutionScript vScript;
        // Script precedence: explicit script item id, then script id, then the record's default
        // script unless a state is given or a scriptless execution was asked for; otherwise no
        // script.
        if (params.scriptItemid != null) {
            IVersionedExecutionScriptHandle handle = (IVersionedExecutionScriptHandle) IVersionedExecutionScript.ITEM_TYPE.createItemHandle(params.scriptItemid, null);
            vScript = (IVersionedExecutionScript) rSvc.fetchItem(handle, null);
        } else if (params.scriptId != null) {
            vScript = ((IExecutionScriptService) getService(IExecutionScriptService.class)).findExecutionScriptWithIdAsVersionable(params.scriptId, false, projectArea);
        } else if (!executeWithoutExecution && ter.getVDefaultScript() != null && !(params.isScriptLessExecution)) {
            vScript = (IVersionedExecutionScript) rSvc.fetchItem(ter.getVDefaultScript(), null);
        } else {
            vScript = null;
        }
        // if buildRecordId is provided, fetch corresponding build record
        if (params.buildRecordItemId == null) {
            // A numeric build record id of -1 means none. Any failure while looking it up is
            // reported as an IllegalArgumentException, and an empty answer leaves
            // buildRecordItemId null.
            if (params.buildRecordId != -1) {
                IBuildIntegrationRestService.ParametersGetBuildRecord getBuildRecordParams = new IBuildIntegrationRestService.ParametersGetBuildRecord();
                getBuildRecordParams.id = params.buildRecordId;
                getBuildRecordParams.projectArea = projectArea.getItemId().getUuidValue();
                try {
                    IBuildRecord[] br = ((IBuildIntegrationRestService) getService(IBuildIntegrationRestService.class)).getBuildRecords(getBuildRecordParams);
                    if (br != null && br.length > 0) {
                        params.buildRecordItemId = br[0].getItemId();
                    }
                } catch (Exception e) {
                    throw new IllegalArgumentException("No Build record found with id " + params.buildRecordId);
                }
            }
        }

        ExecutionValidationUtil.assertSameProjectArea(rSvc, ter.getProcessArea(), projectArea);

        final TERExecuteAdvisorParam advisorParam = new TERExecuteAdvisorParam(ter, vScript);
        // The administrator executes without advice, and this path neither decodes autoResultsJson
        // nor adds automation links.
        if (this.getAuthenticatedContributor().getItemId().equals(Contributor.ADMIN_UUID)) {
            ExecutionDTO dto = executeTER(ter, vScript, params, advisorParam);
            // update advisorParam.execResult.TER owner
            updateTERAfterExecute(ter, advisorParam.getER(), params);
            return dto;
        }
        actions.add("execute");

        // executeByBuild tells the advisors which build the execution is for: the given build
        // record, else the build record of the existing request.
        advisorParam.executeByBuild = params.buildRecordItemId;
        if (advisorParam.executeByBuild == null && params.requestId != null) {
            IExecutionRequest request = ((IAdapterRequestService) getService(IAdapterRequestService.class)).findRequestById(params.requestId, projectArea);
            if (request.getBuildRecord() != null) {
                advisorParam.executeByBuild = request.getBuildRecord().getItemId();
            }
        }
        advisorParam.userItemId = this.getAuthenticatedContributor().getItemId().getUuidValue();

        // autoResultsJson arrives URL encoded; on an encoding error it is logged and dropped.
        if (params.autoResultsJson != null) {
            try {
                params.autoResultsJson = URLDecoder.decode(params.autoResultsJson, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                LogUtils.error("com.ibm.rqm.execution.service", e, "TESTCASE_EXEC_RECORD_REST_SVC_ERROR2", new Object[] { e.getMessage() }); //$NON-NLS-1$
                params.autoResultsJson = null;
            }
        }
        IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(ter.getProcessArea(), IRepositoryItemService.COMPLETE);
        IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class)).getServerProcess(processArea);
        try {
            // The operation runs executeTER and stores its DTO on advisorParam, from which it is
            // returned after advice completes.
            serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testcase.execute", advisorParam, processArea) {
                @Override
                public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
                    TERExecuteAdvisorParam advParam = advisorParam;
                    ExecutionDTO dto = executeTER(advParam.getTER(), advParam.getTestScript(), params, advParam);
                    advParam.setDTO(dto);
                    return null;
                }

                @Override
                public String[] getActions() throws TeamRepositoryException {
                    return actions.toArray(new String[actions.size()]);
                }

            }

            );
        } catch (TeamOperationCanceledException e) {
            IOperationReport report = e.getReport();
            String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
            throw new TeamRepositoryException(message, e);
        }
        if (params.autoResultsJson != null && advisorParam.getER() != null) {
            addAutomationResultLinksToER(advisorParam.getER(), JSONUtil.toJSONArray(params.autoResultsJson));
        }

        // update advisorParam.execResult.TER owner
        updateTERAfterExecute(ter, advisorParam.getER(), params);
        return advisorParam.getDTO();
    }

    /**
     * Links the result to each automation result URI, then records one audit event listing them
     * comma separated. Each JSON entry gives its URI under 'uri' or, failing that, 'url'.
     */
    private void addAutomationResultLinksToER(IExecutionResult er, JSONArray autoResultsJson) throws TeamRepositoryException {
        addLinksFromItemToURI(er, autoResultsJson, "com.ibm.rqm.execution.linktype.executedondeployment");

        // record an audit event on the ER listing the linked automation results
        IAuditEventService auditSvc = (IAuditEventService) getService(IAuditEventService.class);
        String uris = "";
        for (Object object : autoResultsJson) {
            JSONObject link = (JSONObject) object;
            String uri = link.get("uri") != null ? link.get("uri").toString() : link.get("url").toString();
            if (uris.equals("")) {
                uris = uri;
            } else {
                uris = uris + ',' + uri;
            }
        }
        String eventS = Messages.getClientString(
                "Execution_ExecutionWorkItemRestService_5", new Object[] { er.getId(), uris }); //$NON-NLS-1$
        auditSvc.createEvent(er, eventS);
    }

    /**
     * Creates the execution request unless the result is recorded directly, and creates the
     * execution result now when no other step will produce one. The returned DTO holds request id
     * and state, a unique number for the result name and, when a result was created, its id and
     * optionally its DTO.
     */
    @SuppressWarnings("nls")
    private ExecutionDTO executeTER(ITestcaseExecutionRecord ter, IVersionedExecutionScript vScript, final ParametersPostExecute params, TERExecuteAdvisorParam advParam)
            throws TeamRepositoryException {
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(ter.getProcessArea(), IRepositoryItemService.COMPLETE);
        IProjectAreaHandle projectArea = processArea.getProjectArea();

        boolean executeWithoutExecution = params.state != null;
        IContributorHandle ownerH = null;
        // owner is tried as a user id, then as a contributor item id; text that is neither throws.
        if (params.owner != null) {
            ownerH = ((IContributorService) getService(IContributorService.class)).fetchContributorByUserId(params.owner);
            if (ownerH == null) {
                try {
                    UUID userItemId = UUID.valueOf(params.owner);
                    ownerH = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(userItemId, null);
                } catch (IllegalArgumentException e) {
                    throw new TeamRepositoryException(e, "Provided owner id " + params.owner + " is not valid userid");
                }
            }
        }

        final IExecutionScript script;
        IToolAdapterHandle adapterH = null;
        // The script must belong to the record's test case, and an adapter named by item id or
        // numeric id must be able to run the remote script.
        if (vScript != null) {
            IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
            ExecutionValidationUtil.assertValidateScriptByTestcase(rSvc, ter.getTestCase(), vScript);

            script = scriptSvc.getExecutionScript(vScript);
            if (script instanceof IRemoteExecutionScript && (params.adapterItemId != null || RestUtils.isParameterSet(params.adapterId))) {
                if (params.adapterItemId != null) {
                    adapterH = (IToolAdapterHandle) IToolAdapter.ITEM_TYPE.createItemHandle(params.adapterItemId, null);
                } else {
                    adapterH = ((IToolAdapterRegistrationService) getService(IToolAdapterRegistrationService.class)).findToolAdapterById(Integer.valueOf(params.adapterId), projectArea);
                }
                ExecutionValidationUtil.assertValidateAdapterByScript(rSvc, scriptSvc, adapterH, (IRemoteExecutionScript) script);
            }
        } else {
            script = null;
        }

        ExecutionDTO dto = RestFactory.eINSTANCE.createExecutionDTO();
        IExecutionRequest request = null;
        // Without a result state a request is created, or the existing one is used when requestId
        // is given.
        if (!executeWithoutExecution) {
            if (params.requestId == null) {
                request = helperCreateExecutionRequest(ter, vScript, ownerH, adapterH != null ? adapterH.getItemId() : null, projectArea, params.variableJson, params.appendVariableMap,
                        params.testcellItemId, params.buildRecordItemId, params.executionTaskId, params.executeOnlyReserved, params.resWindowMin, params.isTriggeredBySchedule,
                        params.autoResultsJson, params.channelId, params.ergItemId, params.projectVariableJson);
            } else {
                request = ((IAdapterRequestService) getService(IAdapterRequestService.class)).findRequestById(params.requestId, projectArea);
            }
            if (request != null) {
                dto.setRequestId(request.getId());
                dto.setRequestState(request.getState());
            }
            // processUniqueId yields a number for naming the result after the record, or -1 when
            // none is needed.
            int uniqueIdForName = ((IExecutionResultService) getService(IExecutionResultService.class)).processUniqueId(projectArea, IExecutionResult.ITEM_TYPE.getName(), ter.getName());
            if (uniqueIdForName != -1) {
                dto.setUniqueIdForResultName(uniqueIdForName);
            }
        }

        // A result is created here when: there is no script and a state is given; the script is
        // manual, no execution task is given and there is a state, no request or a request without
        // a result; or the script is remote and a state is given. Otherwise only request details
        // are returned.
        if ((script == null && executeWithoutExecution) //
                || script instanceof IManualExecutionScript && //
                (!RestUtils.isParameterSet(params.executionTaskId)) && // no execution task
                ((executeWithoutExecution || request == null || request.getTerResult() == null)) // no request to execute or request is not associated with any result. 

                || (script instanceof IRemoteExecutionScript && executeWithoutExecution)) {

            IBuildRecordHandle buildRecHandle = request != null ? request.getBuildRecord() : null;
            if (buildRecHandle == null && params.buildRecordItemId != null) {
                buildRecHandle = (IBuildRecordHandle) IBuildRecord.ITEM_TYPE.createItemHandle(params.buildRecordItemId, null);
            }
            IAuditEventService auditService = (IAuditEventService) getService(IAuditEventService.class);
            IInternalOslcService internalOslcService = (IInternalOslcService) getService(IInternalOslcService.class);
            ILinkService linkService = (ILinkService) getService(ILinkService.class);
            IBuildDefinitionService buildDefSvc = (IBuildDefinitionService) getService(IBuildDefinitionService.class);

            IExecutionResult execResult = helperCreateResult(projectArea, auditService, internalOslcService, linkService, buildDefSvc, rSvc, ter, vScript, ownerH, params, buildRecHandle,
                    executeWithoutExecution);

            // The new result is stored on advParam, and its request is marked as taken with the
            // result id.
            if (execResult != null) {
                advParam.setER(execResult);
                if (!executeWithoutExecution && request != null) {
                    request = helperUpdateExecutionRequest(request, execResult.getItemId().getUuidValue(), "com.ibm.rqm.executionframework.common.requeststate.taken");
                }

                dto.setResultItemId(execResult.getItemId());
                if (params.resolveResult) {
                    IExecutionResultRestService.ParamsToExecResultDTO resultDtoParam = new IExecutionResultRestService.ParamsToExecResultDTO();
                    resultDtoParam.resolveInlineImages = params.resolveInlineImages;
                    resultDtoParam.resolveStepRequirements = params.resolveStepRequirements;
                    dto.setResult(((IExecutionResultRestService) getService(IExecutionResultRestService.class)).toDTO(new IExecutionResult[] { execResult }, resultDtoParam)[0]);
                }
            }
        }
        return dto;
    }

    /**
     * Re-posts the record so it points at the new current result, keeping its default script, and
     * assigns an owner when it has none and the assignOwner preference is on: the requested owner,
     * else the current user. Nothing is posted when no result was created and no owner change is
     * due.
     */
    private void updateTERAfterExecute(ITestcaseExecutionRecord ter, IExecutionResult execResult, final ParametersPostExecute params) throws TeamRepositoryException {
        IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(ter.getProcessArea(), IRepositoryItemService.COMPLETE);
        IProjectAreaHandle projectArea = processArea.getProjectArea();

        IContributorHandle ownerH = null;
        if (params.owner != null) {
            ownerH = ((IContributorService) getService(IContributorService.class)).fetchContributorByUserId(params.owner);
            if (ownerH == null) {
                try {
                    UUID userItemId = UUID.valueOf(params.owner);
                    ownerH = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(userItemId, null);
                } catch (IllegalArgumentException e) {
                    throw new TeamRepositoryException(e, "Provided owner id " + params.owner + " is not valid userid");
                }
            }
        }
        boolean shouldChangeTEROwner = isOwnerUnassigned(ter) && shouldChangeUnassignedOwner(projectArea);

        if (execResult != null || shouldChangeTEROwner) {
            ParametersPostExecWorkItem paramsPostTER = new ParametersPostExecWorkItem();
            // The post is addressed through the record's team area when it has one, else through
            // its project area.
            if (processArea instanceof ITeamArea) {
                paramsPostTER.teamArea = processArea.getItemId().getUuidValue();
            } else {
                paramsPostTER.projectArea = projectArea.getItemId().getUuidValue();
            }
            paramsPostTER.itemId = ter.getItemId();
            paramsPostTER.currentResult = execResult != null ? execResult.getItemId() : null;
            // defaultScript is passed back because a single-record edit without it would clear the
            // default.
            if (ter.getVDefaultScript() != null) {
                paramsPostTER.defaultScript = ter.getVDefaultScript().getItemId().getUuidValue();
            }
            if (shouldChangeTEROwner) {
                paramsPostTER.owner = ownerH != null ? ownerH.getItemId().getUuidValue() : this.getAuthenticatedContributor().getItemId().getUuidValue();
            }

            postWorkItem(paramsPostTER);
        }
    }

    /**
     * Reads the project's assignOwner execution preference, defaulting to false.
     */
    private boolean shouldChangeUnassignedOwner(IProjectAreaHandle projectArea) throws TeamRepositoryException {
        if (getExecutionPreferences(projectArea.getItemId().getUuidValue()).get("assignOwner") != null) { //$NON-NLS-1$
            return getExecutionPreferences(projectArea.getItemId().getUuidValue()).get("assignOwner"); //$NON-NLS-1$
        } else {
            return false;
        }
    }
    
    /**
     * An owner is unassigned when missing or set to the null contributor given to new records
     * without an owner.
     */
    private boolean isOwnerUnassigned(ITestcaseExecutionRecord ter) {
        if (ter != null && (ter.getOwner() == null || DefaultModel.NULL_CONTRIBUTOR_ITEM_ID.equals(ter.getOwner().getItemId()))) {
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public int postCancelExecution(ParametersCancelExecution params) throws TeamRepositoryException {
        return ((IExecutionResultRestService)getService(IExecutionResultRestService.class)).postCancelExecution(params);
    }

    /**
     * Builds and saves a new execution result for the record: times, workflow and result state,
     * script and test case history, points, plan and phase, owner, build link, execution
     * variables, channel, datapool, generated step results, notes and categories. Requires create
     * permission for results in the record's process area.
     */
    private final IExecutionResult helperCreateResult(IProjectAreaHandle projAreaHandle, IAuditEventService auditService, IInternalOslcService internalOslcSvc, ILinkService linkService,
            IBuildDefinitionService buildDefSvc, IRepositoryItemService rSvc, ITestcaseExecutionRecord ter, IVersionedExecutionScript vScript, IContributorHandle ownerH, ParametersPostExecute params,
            IBuildRecordHandle buildRecHandle, boolean executeWithoutExecution) throws TeamRepositoryException {
        if (ter == null) {
            throw new TeamRepositoryException("Testcase Execution Record is required to execute a testcase"); //$NON-NLS-1$
        }
        IPermissionService permSvc = getService(IPermissionService.class);
        permSvc.assertPermissionProcessAreaHandle(ter.getProcessArea(), "com.ibm.rqm.execution.result.save", "create"); //$NON-NLS-1$ //$NON-NLS-2$
        IExecutionResultService resultSvc = getService(IExecutionResultService.class);
        
        IProcessArea processArea = (IProcessArea) getItemService().fetchItem(ter.getProcessArea(), new String[] { "projectArea" }); //$NON-NLS-1$
        
        IExecutionResult execResult = (IExecutionResult) IExecutionResult.ITEM_TYPE.createItem();
        
        execResult.setExecutionRecord(ter);
        
        // Set Creation Date
        TestArtifactCommon.setCreationDate(execResult);

        // Set Start Time
        if (params.startTime != 0) {
            execResult.setStartTime(params.startTime);
        } else {
            execResult.setStartTime(System.currentTimeMillis());
        }

        // get the initial workflow state
        StateInfo stateInfo = getService(IWorkflowService.class).getInitialStateInfo(processArea.getProjectArea(), IWorkflowService.WorkflowType.TESTCASERESULT.name());
        execResult.setWorkflowState(stateInfo.getId());
        
        IExecutionResultStateService resultStateSvc = getService(IExecutionResultStateService.class);
        IExecutionResultState resultState = null;
        String resultStepStateId = null;
        
        // A given state completes the result: the end time defaults to now and is never earlier
        // than the start time, and step results get the matching step state.
        if( params.state != null) {
            resultState = resultStateSvc.findStateById(params.state, processArea.getProjectArea());
            if (resultState == null) {
                throw new TeamRepositoryException(Messages.getClientString("Execution_ExecutionResultRestService_1", new Object[] { params.state })); //$NON-NLS-1$
            }
            execResult.setState(resultState);
            // Map to step result state
            IExecutionResultStateService.DefaultExecutionState stepState = ExecutionRestServiceUtil.mapResultStateToStepResult(resultState);
            resultStepStateId = stepState.getId();

            // Set End Time
            if (params.endTime != 0) {
                execResult.setEndTime(params.endTime);
            } else {
                execResult.setEndTime(System.currentTimeMillis());
            }
            // For example start 1000 and end 900 gives end 1000.
            if (execResult.getEndTime() < execResult.getStartTime()) {
                execResult.setEndTime(execResult.getStartTime());
            }
        } else {
            // No result state given: the result starts in progress
            IExecutionResultStateHandle stateHandle = ExecutionRestServiceUtil.getExecutionStateHandle(resultStateSvc, IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS,
                    processArea.getProjectArea());
            execResult.setState(stateHandle);

            // Step results of a running execution start as not run.
            resultStepStateId = "com.ibm.rqm.execution.common.state.notrun"; //$NON-NLS-1$
        }

        // Set WorkFlow state if there is one. 
        // Note: SetState must be performed after the workflow state itself is set.
        setState(processArea.getProjectArea(), execResult, params.workflowState, IWorkflowService.WorkflowType.TESTCASERESULT, params.isWebUI);

        // The script state records which script version the result ran; a given scriptStateId
        // overrides the versionable's state.
        if (vScript != null) {
            execResult.setVScript(vScript); // the execution result is linked to a specific versioned execution script

            execResult.setScriptState(params.scriptStateId != null ? params.scriptStateId.getUuidValue() : vScript.getVersionStateId().getUuidValue());

            IExecutionScript testScript = (IExecutionScript) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(vScript.getExecutionScript(), null);
            execResult.setHistoricalTestScript(testScript);
        }
        
        if (params.resultName != null) {
            execResult.setName(Util.trimToSmallString(params.resultName));
        } else {
            execResult.setName(Util.trimToSmallString(ter.getName()));
        }

        // This sets the unique name and name normalized properties 
        String generatedUniqueName = getService(IExecutionResultService.class).nameUniquenessConstraint(processArea.getProjectArea(), execResult, execResult.getName(), true);
        execResult.setName(generatedUniqueName);

        // Set the versioned testcase of the Execution Result.
        IVersionedTestCaseHandle vTestCaseHandle = ter.getTestCase();
        if (vTestCaseHandle != null) {
            execResult.setTestCase(vTestCaseHandle);
            IVersionedTestCase vTestCase = (IVersionedTestCase) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(vTestCaseHandle, null);
            ITestCase testCase = (ITestCase) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(vTestCase.getTestCase(), null);
            execResult.setHistoricalTestCase(testCase);
        }

        if (params.machineItemId != null) {
            LabResourceHandle testExecutedOn = (LabResourceHandle) ModeledItemTypes.LAB_RESOURCE_ITEM_TYPE.createItemHandle(params.machineItemId, null);
            execResult.setExecutedOn(testExecutedOn);
        }
        
        // copy weight to execution result
        int weight = ter.getWeight(); // weight should also match the total points
        execResult.setWeight(weight);
        
        // Percentages become points by integer division of percent times weight: 50 percent of
        // weight 7 gives 350 / 100 = 3. A percentage that is missing or zero passes null. The
        // returned flag decides below whether points are filled from steps or state.
        boolean isPointsProvided = ExecutionRestServiceUtil.validateAndSetPoints(execResult,
                (params.pointsPassedPercent != null && params.pointsPassedPercent > 0) ? params.pointsPassedPercent * weight / 100 : null, // XXX deal with rounding issues           
                (params.pointsFailedPercent != null && params.pointsFailedPercent > 0) ? params.pointsFailedPercent * weight / 100 : null, // XXX deal with rounding issues
                (params.pointsAttemptedPercent != null && params.pointsAttemptedPercent > 0) ? params.pointsAttemptedPercent * weight / 100 : null, // XXX deal with rounding issues
                (params.pointsBlockedPercent != null && params.pointsBlockedPercent > 0) ? params.pointsBlockedPercent * weight / 100 : null, // XXX deal with rounding issues
                (params.pointsInconclusivePercent != null && params.pointsInconclusivePercent > 0) ? params.pointsInconclusivePercent * weight / 100 : null, // XXX deal with rounding issues
                (params.pointsPermFailedPercent != null && params.pointsPermFailedPercent > 0) ? params.pointsPermFailedPercent * weight / 100 : null, // XXX deal with rounding issues
                (params.pointsDeferredPercent != null && params.pointsDeferredPercent > 0) ? params.pointsDeferredPercent * weight / 100 : null); // XXX deal with rounding issues
        
        if (ter.getPhase() != null) {
            execResult.setPhase(ter.getPhase());
        }

        // Set the versioned testplan of the ExecutionResult
        IVersionedTestPlanHandle vTestPlanHandle = ter.getTestPlan();
        if (vTestPlanHandle != null) {
            execResult.setVTestPlan(ter.getTestPlan());
            IVersionedTestPlan vTestplan = (IVersionedTestPlan) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(vTestPlanHandle, null);
            ITestPlan testPlan = (ITestPlan) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(vTestplan.getTestPlan(), null);
            execResult.setHistoricalTestPlan(testPlan);
        }

        // Owner: the given owner if set, otherwise the current user.
        execResult.setOwner(ownerH != null ? ownerH : getAuthenticatedContributor());

        // Originator: the same as the owner.
        execResult.setOriginator(execResult.getOwner());

        execResult.setProcessArea(ter.getProcessArea());

        // add to set of testers
        execResult.getTestedBy().add(getAuthenticatedContributor());

        if (params.execResultCustomAttributesJson != null) {
            processCustomAttributes(execResult, params.execResultCustomAttributesJson);
        }

        if (buildRecHandle != null) {
            // Set build linkage and other info
            ExecutionBuildInfoUtil.setExecutionResultBuildRecordURILink(projAreaHandle, rSvc, buildRecHandle, execResult, auditService, internalOslcSvc, linkService, buildDefSvc, true);
        }

        // Fetch the state of the script the result was created for
        IExecutionScript scriptState = null;
        // The script state is fetched with the manual script item type for any script kind, at the
        // state stored on the result.
        if (vScript != null) {
            IExecutionScriptHandle scriptStateH = (IExecutionScriptHandle) IManualExecutionScript.ITEM_TYPE.createItemHandle(vScript.getExecutionScript().getItemId(), UUID.valueOf(execResult.getScriptState()));
            scriptState = (IExecutionScript) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchState(scriptStateH, null);
        }

        // A directly recorded result with no given points takes them from its step results if it
        // already has any, else from the result state.
        if (executeWithoutExecution && !isPointsProvided) {
            // Start by looking at detailed step results. Only assign total possible points if there are no detailed results.
            if (execResult.getStepResults().size() > 0) {
                ExecutionRestServiceUtil.fillPointsByStep(execResult, ter.getWeight(), rSvc);
            }
            else {
                ExecutionRestServiceUtil.fillPointsByState(execResult, ter.getWeight(), resultState);
            }
        }

        // Direct and offline executions store execution variables on the result: the given JSON,
        // else values built from script, test case and, inside a suite run, the test suite.
        if (executeWithoutExecution || params.isOfflineExecution) {
            Map<String, IVariableValue> varMap = new HashMap<>();
            // Use incoming set of event variables if provided.
            if (params.variableJson != null) {
                ExecutionVariableUtil.fromJsonToVariableMap(false, varMap, params.variableJson);
                if (params.suiteVariableJson != null) {
                    ExecutionVariableUtil.fromJsonToVariableMap(false, varMap, params.suiteVariableJson);
                }
            } else {
                // Else we come up with a set of variables from scratch.
                ITestSuiteExecutionRecord tser = null;
                IVersionedTestCase vTestCase = (IVersionedTestCase) rSvc.fetchItem(ter.getTestCase(), null);
                ITestCase testCaseWithVarMap = (ITestCase) rSvc.fetchItem(vTestCase.getTestCase(), new String[] { ITestCase.VARIABLE_MAP_PROPERTY, ITestCase.ARTIFACT_EXECUTION_VARIABLE_PROPERTY });
                ITestSuite ts = null;
                if (params.ergItemId != null) {
                    // We were in the context of a suite.  Find TSER and TS.
                    IExecutionResultGroupHandle ergh = (IExecutionResultGroupHandle) IExecutionResultGroup.ITEM_TYPE.createItemHandle(params.ergItemId, null);
                    IExecutionResultGroup erg = (IExecutionResultGroup) rSvc.fetchItem(ergh, null);
                    tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(erg.getExecutionRecord(),
                            new String[] { ITestSuiteExecutionRecord.VERSIONED_SUITE_PROPERTY, ITestSuiteExecutionRecord.NAME_PROPERTY, ITestSuiteExecutionRecord.ID_PROPERTY });
                    IVersionedTestSuite vts = (IVersionedTestSuite) rSvc.fetchItem(tser.getVSuite(), null);
                    ts = (ITestSuite) rSvc.fetchItem(vts.getTestSuite(),
                            new String[] { ITestSuite.VARIABLE_MAP_PROPERTY, ITestSuite.ARTIFACT_EXECUTION_VARIABLE_PROPERTY });
                }
                ExecutionVariableUtil.populateVariableMap(varMap, scriptState, testCaseWithVarMap, ts, null, getItemService());
            }
            
            if (params.suiteVariableJson != null) {
                ExecutionVariableUtil.fromJsonToVariableMap(false, varMap, params.suiteVariableJson);
            }
            ExecutionRestServiceUtil.updateVariablesInResult(execResult, false, varMap, resultSvc, getItemService());
        }

        ChannelHandle channelH = null;
        if (RestUtils.isParameterSet(params.channelId)) {
            channelH = (ChannelHandle) ModeledItemTypes.CHANNEL_ITEM_TYPE.createItemHandle(params.channelId, null);
            execResult.getChannels().add(channelH);
        }

        // Only the first datapool linked to the script state is recorded on the result, with its
        // current state id.
        if (scriptState != null) {

            IItemReference sourceRef = IReferenceFactory.INSTANCE.createReferenceToItem(scriptState);
            ILinkServiceLibrary linkSvc = (ILinkServiceLibrary) getService(ILinkService.class).getServiceLibrary(ILinkServiceLibrary.class);
            ILinkCollection links = linkSvc.findLinksBySource("com.ibm.rqm.datapool.linkType.executionScript", sourceRef).getAllLinksFromHereOn(); //$NON-NLS-1$
            if (links.size() > 0) {
                ILink link = (ILink) links.iterator().next();
                IDatapoolHandle dpHandle = (IDatapoolHandle) link.getTargetRef().resolve();
                execResult.setDatapool(dpHandle);
                IDatapool dp = (IDatapool) rSvc.fetchItem(dpHandle, null);
                execResult.setDatapoolStateId(dp.getStateId());
            }
            // Variables in step text are replaced only for direct or offline executions.
            boolean replaceExecutionVariables = executeWithoutExecution || params.isOfflineExecution;
            generateStepResults(execResult, scriptState, ter.getTestCase(), resultStepStateId, params.resolveStepRequirements, replaceExecutionVariables, params.datapoolRows, channelH, processArea);

        }

        if (RestUtils.isParameterSet(params.notes)) {
            execResult.setContent(createIContent(params.notes, "application/xhtml+xml")); //$NON-NLS-1$
        }

        // Retrieve and set the categories for the instance
        IColumnMappingService columnMapper = getService(IColumnMappingService.class);
        // Default categories are set first, then replaced when categories are given; a scriptless
        // execution without categories must still satisfy the required ones.
        columnMapper.setDefaultCategories(execResult, IColumnMappingService.ArtifactType.EXECUTIONRESULT, processArea.getProjectArea());

        if (params.categories != null) {
            columnMapper.replaceCategoriesCollectionNEW(execResult, IColumnMappingService.ArtifactType.EXECUTIONRESULT, processArea.getProjectArea(), params.categories, params.sortableCategories);
        } else { 
            if (params.isScriptLessExecution) columnMapper.assertRequiredCategoriesAreSet(execResult, IColumnMappingService.ArtifactType.EXECUTIONRESULT, processArea.getProjectArea()); 
        }

        // Save the execution result and return it.
        execResult = resultSvc.save(execResult);

        return execResult;

    }

    /**
     * Posts a new EXECUTE request for the record. For a remote script it picks an adapter when
     * none is given, copies the script's location and properties, and tries to reserve the
     * adapter's machine; when test queues may use any machine and no reservation exists, the
     * request waits for one. The request is linked to the script, if any.
     */
    private IExecutionRequest helperCreateExecutionRequest(IExecutionRecord eRecord,
            IVersionedExecutionScriptHandle scriptHandle,
            IContributorHandle ownerH,
            UUID adapterId,
            IProjectAreaHandle projectArea,
            String variableJson,
            boolean appendVariableMap,
            UUID testcellItemId,
            UUID buildRecordItemId,
            UUID executionTaskId,
            boolean executeOnlyReserved,
            Integer resWindowMin,
            boolean isTriggeredBySchedule,
            String autoResultsJson,
            UUID channelId,
            UUID ergId,
            String projectVariableJson) throws TeamRepositoryException {

        // Build out the execution request. Only assign a machine if the test script is a remote test.
        IAdapterRequestRestService.ParamsPostRequest postParams = new IAdapterRequestRestService.ParamsPostRequest();

        postParams.isNew = true;
        postParams.progress = 0;
        postParams.projectAreaItemId = projectArea.getItemId().getUuidValue();
        postParams.executionTaskId = executionTaskId;
        postParams.index = 0;
        postParams.ewiItemId = eRecord.getItemId().getUuidValue();
        postParams.buildRecordItemId = buildRecordItemId;
        // The request owner is the given owner, else the current user; it is also used for the
        // adapter search and reservations.
        postParams.ownerId = ownerH != null ? ownerH.getItemId() : getAuthenticatedContributor().getItemId();
        postParams.channelId = channelId;

        // Add variable JSON if any variables were included.
        if (variableJson != null) {
            postParams.variableJson = variableJson;
            postParams.appendVariableMap = appendVariableMap;
        }

        // Add project scoped variable JSON if any variables were included.
        if (projectVariableJson != null) {
            postParams.projectVariableJson = projectVariableJson;
            postParams.appendVariableMap = appendVariableMap;
        }

        // Add automatic results JSON if provided
        if (autoResultsJson != null) {
            postParams.autoResultsJson = autoResultsJson;
        }

        // Build out state and request type
        postParams.requestType = "EXECUTE";
        postParams.isTaken = false;    // Not taken

        IVersionedExecutionScript vScript = null;
        if (scriptHandle != null) {
            IRepositoryItemService rSvc = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
            IExecutionScriptService scriptSvc = (IExecutionScriptService) this.getService(IExecutionScriptService.class);
            vScript = (IVersionedExecutionScript) rSvc.fetchItem(scriptHandle, null);
            IExecutionScript script = scriptSvc.getExecutionScript(vScript);

            IOptionRestService optSvc = (IOptionRestService) this.getService(IOptionRestService.class);
            boolean isAllowTestQueueAnyMachine = PlanningRestUtil.isAllowTestQueueAnyMachine(optSvc, projectArea.getItemId());

            if (script instanceof IRemoteExecutionScript) {
                IRemoteExecutionScript remoteScript = (IRemoteExecutionScript) script;
                // Reservations are tied to the artifact from getReservedByArtifactId: task, suite
                // or test case.
                UUID reservedByArtifactId = getReservedByArtifactId(eRecord.getItemId(), ergId, executionTaskId);
                // The adapter search asks for one adapter and uses the first entry; the search
                // preference applies only when the record has a configuration.
                if (adapterId == null) {
                    // Find the best available adapter for this request
                    IToolAdapterRegistrationRestService toolRestSvc = (IToolAdapterRegistrationRestService) this.getService(IToolAdapterRegistrationRestService.class);

                    SimpleExtensionType scriptExtentionType = scriptSvc.getTypeByIdOrName(projectArea, script.getScriptType());
                    String adapterType = scriptExtentionType.getId();
                    IOptionRestService optionSvc = (IOptionRestService) this.getService(IOptionRestService.class);
                    ExecutionRestServiceUtil.EnvironmentSearchPreference envSearchPref = null;
                    if (eRecord.getConfiguration() != null) {
                        envSearchPref = ExecutionRestServiceUtil.getAdapterSearchPreference(optionSvc, projectArea.getItemId());
                    }
                    IToolAdapter[] adapters = ExecutionRestServiceUtil.findBestAvailableAdapters(rSvc, toolRestSvc, optionSvc, this.getLog(),
                            projectArea, eRecord.getConfiguration(), adapterType, remoteScript, testcellItemId, 1,
                            envSearchPref, false, false,
                            executeOnlyReserved, isTriggeredBySchedule, reservedByArtifactId,
                            isAllowTestQueueAnyMachine, isAllowTestQueueAnyMachine ? "MY_RESERVED_MACHINES" : null,
                            postParams.ownerId);
                    adapterId = adapters[0].getItemId();
                }
                postParams.selectedAdapterId = adapterId; // Store the new selected machine

                // Populate the script parameters and store back onto the request object.
                postParams.resourceSharePrefix = ((IRemoteExecutionScript) script).getSharePrefix();
                postParams.resourceFullPath = ((IRemoteExecutionScript) script).getFullPath();
                postParams.resourceRelativePath = ((IRemoteExecutionScript) script).getRelativePath();
                postParams.managedByAdapter = ((IRemoteExecutionScript) script).isManagedByAdapter();

                List<IPropertyEntry> remoteProperties = ((IRemoteExecutionScript) script).getProperties();
                List<IPropertyEntry> propertiesList = new ArrayList<IPropertyEntry>();
                if ((remoteProperties != null) && (remoteProperties.size() > 0)) {
                    propertiesList.addAll(remoteProperties);
                }
                try {
                    String properties = PropertyJSONUtil.createPropertiesJSONString(propertiesList);
                    postParams.propsJsonString = properties;
                } catch (MarshallingException e) {
                    LogUtils.error("com.ibm.rqm.execution.service",
                            e,
                            "TESTCASE_EXEC_RECORD_REST_SVC_ERROR2", new Object[]{e.getMessage()});
                }

                IOptionRestService optRestSvc = (IOptionRestService) this.getService(IOptionRestService.class);
                boolean doReserveByArtifactCheck = this.getProjectPreferenceValue(optRestSvc, projectArea.getItemId(),
                        "EXECUTION_SYSTEM_CONSTRAINTS",
                        "doReserveByArtifactCheck");
                IToolAdapterHandle adapterH = (IToolAdapterHandle) IToolAdapter.ITEM_TYPE.createItemHandle(adapterId, null);
                IToolAdapter adapter = (IToolAdapter) rSvc.fetchItem(adapterH, null);
                boolean isMachineReserved = false;
                IReservationRestService reserSvc = (IReservationRestService) this.getService(IReservationRestService.class);
                // A reservation is attempted unless test queues may use any machine, but the
                // administrator always attempts one. With executeOnlyReserved a failed reservation
                // throws.
                if (!isAllowTestQueueAnyMachine || getAuthenticatedContributor().getItemId().getUuidValue().equals(Contributor.ADMIN_UUID.getUuidValue())) {
                    UUID reservationUUID = ExecutionRestServiceUtil.reserveMachineForUser(rSvc, reserSvc, adapter.getMachine(), postParams.ownerId,
                            executeOnlyReserved, resWindowMin, this.getLog(), doReserveByArtifactCheck, reservedByArtifactId, true);
                    if ((reservationUUID == null) && executeOnlyReserved) {
                        // Would have reserved, but couldn't
                        throw new TeamRepositoryException("Failed to reserve lab machine for adapter " + adapterId + ":" + adapter.getName());
                    }

                    if (reservationUUID != null) {
                        postParams.reservationUUID = reservationUUID;
                        // The machine was successfully reserved
                        isMachineReserved = true;
                    }
                }

                // When any machine may be queued, an existing reservation of the owner is looked
                // up. Without it and without a new reservation the request is posted awaiting
                // reservation; otherwise that reservation may be updated with the artifact and
                // used.
                if (isAllowTestQueueAnyMachine) {
                    UUID currentUser = postParams.ownerId;
                    ReservationSummaryDTO reservation = ExecutionRestServiceUtil.getMachineReservedByUSer(reserSvc, adapter.getMachine().getItemId(), 2,
                            currentUser, doReserveByArtifactCheck, reservedByArtifactId);

                    if (!isMachineReserved && (reservation == null)) {
                        postParams.state = "com.ibm.rqm.executionframework.common.requeststate.awaitingreservation";
                    } else {
                        if (doReserveByArtifactCheck && reservation != null) {
                            IReservationService reservationSvc = (IReservationService) this.getService(IReservationService.class);
                            ExecutionRestServiceUtil.updateReservationWithArtifactId(reservation, reservedByArtifactId, rSvc, reservationSvc, this.getLog());
                            postParams.reservationUUID = reservation.getId();
                        }
                    }
                }

            }

            // Link the request to the script we will be executing
            postParams.scriptItemId = vScript.getItemId().getUuidValue();

        }

        // Save the request to the repository.
        IExecutionRequest request = ((IAdapterRequestRestService) this.getService(IAdapterRequestRestService.class)).postCreateRequest(postParams);

        // Return the newly saved request.
        return request;
    }

    /**
     * Precedence: execution task id, then the versioned test suite of the result group's suite
     * record, then the record's versioned test case; null when none is given.
     */
    UUID getReservedByArtifactId(UUID tcerItemId, UUID ergItemId, UUID taskId) throws TeamRepositoryException {
        IRepositoryItemService rSvc = (IRepositoryItemService) this.getService(IRepositoryItemService.class);

        // Resolve the artifact the reservation is tied to: task, test suite or test case
        UUID rtn = null;
        if (taskId != null) {
            rtn = taskId;
        } else if (ergItemId != null) {
            // Locate the test suite execution record of the result group.
            IExecutionResultGroupHandle ergh = (IExecutionResultGroupHandle) IExecutionResultGroup.ITEM_TYPE.createItemHandle(ergItemId, null);
            IExecutionResultGroup erg = (IExecutionResultGroup) rSvc.fetchItem(ergh, null);
            ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(erg.getExecutionRecord(),
                    new String[] {
                            ITestSuiteExecutionRecord.VERSIONED_SUITE_PROPERTY,
                            ITestSuiteExecutionRecord.NAME_PROPERTY,
                            ITestSuiteExecutionRecord.ID_PROPERTY
            });
            // Locate the versioned test suite
            IVersionedTestSuite vts = (IVersionedTestSuite) rSvc.fetchItem(tser.getVSuite(), null);
            if (vts != null) {
                rtn = vts.getItemId();
            }
        } else if (tcerItemId != null) {
            ITestcaseExecutionRecord tcer = (ITestcaseExecutionRecord) rSvc.fetchItem(ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(tcerItemId, null), null);
            rtn = tcer.getTestCase().getItemId();
        }
        return rtn;
    }

    /**
     * Updates an existing execution request with the given result and state,
     * instead of posting a new one.
     */
    private IExecutionRequest helperUpdateExecutionRequest(IExecutionRequest request, String resultItemId, String state) throws TeamRepositoryException {
        IAdapterRequestRestService.ParamsPostRequest paramsRequest = new IAdapterRequestRestService.ParamsPostRequest();

        paramsRequest.isNew = false;
        paramsRequest.itemId = request.getItemId();
        paramsRequest.projectAreaItemId = request.getProjectArea().getItemId().getUuidValue();
        paramsRequest.resultItemId = resultItemId;
        paramsRequest.state = state;

        return ((IAdapterRequestRestService) this.getService(IAdapterRequestRestService.class)).postCreateRequest(paramsRequest);
    }

    /**
     * Per-call cache of a keyword's fetched item, resolved script and, when that script uses a
     * datapool, its column map and records; keyed by keyword item id in generateStepResults.
     */
    final class KeywordCache {
        IKeyword keyword;
        IExecutionScript keywordScript;
        Map<String, Integer> keyDatapoolMap;
        List<RecordDTO> keyDatapoolRecords;
    }


	/**
	 * Fills the result with step results from the script. With a datapool, selects records by
	 * explicit row numbers or by the test case's, else the script's, selection criterion and runs
	 * one iteration per record, at most 2000; a datapool that no step uses collapses to one
	 * iteration. Manual scripts add step results per step per iteration, expanding keywords; other
	 * scripts get only the iteration count.
	 */
	@SuppressWarnings("unchecked")
	private void generateStepResults(IExecutionResult result, IExecutionScript script, IVersionedTestCaseHandle entry, String step_pending_state_id, boolean lookupStepRequirements,
			boolean dereferenceVariables, int[] datapool_rows, ChannelHandle channelH, IProcessArea processArea) throws TeamRepositoryException {

		// Iterate over each element in the state script and add a corresponding result step to the "workingCopy" of the script result

		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);

		IDatapoolHandle datapoolH = null;
		boolean isDatapool = false;
		if (result.getDatapool() != null) {
			isDatapool = true;
			datapoolH = result.getDatapool();
		}

		// Get the elements in the execution script, add a corresponding step in the result.

		int iterations = 1;
		List<RecordDTO> records = new ArrayList<RecordDTO>();
		Map<String, Integer> datapoolIdAndColumnMap = new HashMap<String, Integer>();
		
		Map<UUID, KeywordCache> keywordMap = new HashMap<UUID, KeywordCache>();// this keeps track with keyword that we already worked with in the iteration 

		if (datapoolH != null) {
			
			String variableItemId = null;//variable_criteria
			String variableValue = null;// value_criteria
			boolean testCaseCriteriaExists = false;
			
			// Selection criteria apply only when no explicit row numbers are given.
			if(datapool_rows == null || datapool_rows.length == 0){
				
				// For test cases, the record selection criteria must not be read from the test script but from the test case
				List<IScriptDatapoolRecordSelectionMap> scriptRecordMap = null;
				IDatapoolRecordSelectionCriteriaHandle drsHandle = null;
				
				if(entry != null){
					IVersionedTestCase vtc = (IVersionedTestCase)rSvc.fetchItem(entry, null);
					ITestCaseHandle tch = vtc.getTestCase();
					ITestCase tc = (ITestCase)rSvc.fetchItem(tch, null);
					
					scriptRecordMap = tc.getScriptDatapoolRecordSelectionMap();
				}
				
				// The first test case mapping for this script with a criterion decides; it is used
				// only when it targets the same datapool, otherwise the script's own criterion
				// applies.
				if(scriptRecordMap != null){
					for(IScriptDatapoolRecordSelectionMap sdrs : scriptRecordMap){
						if(sdrs.getExecutionScript().sameItemId(script)){
							drsHandle = sdrs.getRecordSelectionCriteria();
							
							if(drsHandle != null){
								IDatapoolRecordSelectionCriteria query = (IDatapoolRecordSelectionCriteria)rSvc.fetchItem(drsHandle, null);
								
								if(datapoolH.sameItemId(query.getDatapool())){
								
									variableItemId = query.getDatapoolVariable().getItemId().getUuidValue();
									variableValue = query.getValue();
									testCaseCriteriaExists = true;
									
								}
								break;
							}
						}
					}
				}

				if(!testCaseCriteriaExists){
					
					drsHandle = script.getDatapoolRecordSelectionCriteria();
	
					if (drsHandle != null) {
	
						IDatapoolRecordSelectionCriteria query = (IDatapoolRecordSelectionCriteria)rSvc.fetchItem(drsHandle, null);
	
						variableItemId = query.getDatapoolVariable().getItemId().getUuidValue();
						variableValue = query.getValue();
	
					}
				}
			}

			IDatapoolRestService.ParamsGetDatapool datapoolParam = new IDatapoolRestService.ParamsGetDatapool();
			datapoolParam.isDataRequired = true;
			datapoolParam.isIterationRequired = true;
			datapoolParam.includeArchived = false;
			datapoolParam.showRowNumber = true;
			datapoolParam.itemId = datapoolH.getItemId().getUuidValue();


			if (variableItemId != null && variableValue != null) {
				datapoolParam.variableItemId = variableItemId;
				datapoolParam.variableValue = variableValue;
			}

			IDatapoolRestService dpSvc = getService(IDatapoolRestService.class);

			DatapoolDTO[] datapools = dpSvc.getDatapoolDTOs(datapoolParam);


			// No datapool DTO means the datapool is treated as absent and a single iteration runs.
			if (datapools == null || datapools.length == 0) {
				isDatapool = false;
			}
			else{

				DatapoolDTO datapool1 = datapools[0];

				// A criterion matching no rows is an error, worded by whether it came from the
				// test case or the script.
				if (datapool1.getRecords().size() == 0) {
					if(testCaseCriteriaExists){
						throw new TeamRepositoryException(Messages.getClientString("TestCaseLevelSectionCriteriaReturnsZeroRows"));
					}
					else
						throw new TeamRepositoryException(Messages.getClientString("TestScripteLevelSectionCriteriaReturnsZeroRows"));
				}

				List<VariableDTO> variables = datapool1.getVariables();


				// -----------
				// IF the context contains a list of datapool rows lets use those
				// -----------------------

				if (datapool_rows != null && datapool_rows.length != 0) {
					// Row numbers are 1-based and records keep datapool order: rows {5, 2} on six
					// records select records 2 and 5, in that order. Numbers beyond the datapool
					// are ignored.
					List<RecordDTO> dRecords = datapool1.getRecords();

					for (int i = 0; i < dRecords.size(); i++) {
						for (int j = 0; j < datapool_rows.length; j++) {
							if ((i + 1) == datapool_rows[j]) {
								records.add(dRecords.get(i));
								break;
							}
						}
					}

				} else {
					records = datapool1.getRecords();
				}

				iterations = records.size();
				if (iterations > 2000)
					throw new TeamRepositoryException(MessageFormat.format(Messages.getClientString("TestcaseExecutionRecordRestService.19"), Integer.valueOf(2000)));

				// the real iterations will be handled below if all keyword steps have no datapool usage
				// -----------------------
				// Go through the columns, map variable name to column index, we will need this to correctly get the column in the record correctly.
				// -----------------------
				Integer vindex = 0;
				// Maps each variable name to its column index in a record, in the datapool's
				// variable order.
				for (VariableDTO temp : variables) {
					datapoolIdAndColumnMap.put(temp.getName(), vindex);
					vindex++;
				}
			}

		}

		result.setIterations(iterations);

		if (script instanceof IManualExecutionScript) {
			
			boolean datapoolUsed = false;

			ILinkService linkService = getService(ILinkService.class);
			ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
			
			boolean chooseScriptFromUnassignedChannel = checkScriptSelectionFromUnassginedChannelAllowed(processArea);

			//steps
			IManualExecutionScript manual = (IManualExecutionScript) script;
			IExecutionElement2Service elem2Service = getService(IExecutionElement2Service.class);
			IManualExecutionScriptStepLookupService lookupService = getService(IManualExecutionScriptStepLookupService.class);//step lookup service.
			//look up the execution element helpers of the script
			IManualExecutionScriptStepLookup lookup = lookupService.findScriptStepLookupByScript_StateId(manual, CommonUtils.resolveStateId(script, rSvc));
			List<IExecutionElement2Helper> steps2 = lookup.getElement2Helpers();

			if (steps2 == null || steps2.size() == 0) {
				throw new TeamRepositoryException(Messages.getClientString("ExecutionNoStepInScript"));
			}

			int j = 0;

			// datapoolUsedElements marks, by step position, the steps linked to the main datapool;
			// keyword steps are tracked separately per keyword.
			boolean[] datapoolUsedElements =  new boolean[steps2.size()];
			
			//the other steps
			Map<UUID, boolean[]> keywordDatapoolUseMap = new HashMap<UUID, boolean[]>();//map keyword to usage of the main datapool
			
			if(isDatapool) {
				

				Iterator<IExecutionElement2Helper> executionElementIter = steps2.iterator();

				while(executionElementIter.hasNext()){

					IExecutionElement2Helper helper = executionElementIter.next();
					IExecutionElement2 tempElement = elem2Service.getExecutionElement2State(helper);
					
					IItemHandle exeKeyword = tempElement.getKeyword();
					
					if(exeKeyword != null) {
						
						// Each keyword is inspected once; its per-step usage goes into
						// keywordDatapoolUseMap, and the call returns true when a keyword step
						// uses the main script's datapool.
						if(keywordDatapoolUseMap.get(exeKeyword.getItemId()) == null) {//not yet inspected 
							if(updateDpUseInKeyowrsAndCheckIfMainDpUsedInKeyword(rSvc, linkServiceLibrary, keywordDatapoolUseMap, tempElement, datapoolH, channelH, processArea)) {
								datapoolUsed = true;
							}
						}
						
					} else {
					
						IReference sourceRef = IReferenceFactory.INSTANCE.createReferenceToItem(tempElement);
						int datapoolLinkCnt = linkServiceLibrary.findLinksBySource("com.ibm.rqm.datapool.linkType.executionElement", sourceRef).getResultSize();
						
						if(datapoolLinkCnt > 0) {
							datapoolUsedElements[j] = true;
							datapoolUsed = true; //found at least one step that is using the datapool of the main script.
						}
					
					}
					j++;
				}

				if(!datapoolUsed) {
					iterations = 1;
					result.setIterations(iterations);
				}
			}//if(isDatapool){	


			RecordDTO recordDTO = null;
			IExecutionScriptService scriptSvc = null;

			IKeywordRestService kSvc = getService(IKeywordRestService.class);
			IExecutionResultService erSvc = getService(IExecutionResultService.class);
			
			
			// LOOP BEGIN 
			for (int inexindx  = 0;  inexindx < iterations;  inexindx++) {

				// Each iteration uses the record at its index; without a datapool recordDTO stays
				// null.
				if(isDatapool) {
					recordDTO = records.get(inexindx);
				}

				int i = 0;
				for (IExecutionElement2Helper helper : steps2) {
					IExecutionElement2 tempElement = elem2Service.getExecutionElement2State(helper);

					// Get the keyword
					IItemHandle exeKeyword = tempElement.getKeyword();


					if (exeKeyword != null && tempElement.getElementType().equals(IManualExecutionScript.KEYWORD_ELEMENT_TYPE)) {

						UUID sId = exeKeyword.getItemId();

						KeywordCache ic = keywordMap.get(sId);
						
						// A keyword's script and datapool are resolved the first time it appears
						// and reused in later steps and iterations.
						if(ic == null){

							IExecutionScript keywordScript = null;
							IDatapoolHandle keyDatapoolH = null;
							
							IKeyword keyword = null;

							IKeywordHandle keyH =  (IKeywordHandle)(IKeyword.ITEM_TYPE).createItemHandle(exeKeyword.getItemId(), null);
							keyword = (IKeyword) rSvc.fetchItem(keyH, IRepositoryItemService.COMPLETE);
							
							ic = new KeywordCache();
							keywordMap.put(sId, ic);
							
							ic.keyword = keyword;

							// Get script handle
							IVersionedExecutionScriptHandle vScriptH = null;

							// Do this before the next call
							if(scriptSvc == null){
								scriptSvc = getService(IExecutionScriptService.class);
							}

							//if channel is null, choose default script
							if(channelH == null){

								vScriptH = keyword.getVDefaultScript();

								if (vScriptH == null) {
									throw new TeamRepositoryException(MessageFormat.format(Messages.getClientString("KeywordNotHavingDefaultScript"), keyword.getName()));
								}

							} else {

								// With a channel, the channel's script is preferred; the keyword's
								// default script is a fallback only when the restricting advisor
								// is not enabled.
								vScriptH = kSvc.getDefaultScriptForChannel(keyword, channelH);
								if(vScriptH == null) {
									
									if(!chooseScriptFromUnassignedChannel) {
										Channel channel = (Channel)rSvc.fetchItem(channelH, null);
										throw new TeamRepositoryException(MessageFormat.format(Messages.getClientString("KeywordChannelNotHavingDefaultScript"), keyword.getName(), channel.getName()));
									} else {
										vScriptH = keyword.getVDefaultScript();
										if (vScriptH == null) {
											Channel channel = (Channel)rSvc.fetchItem(channelH, null);
											throw new TeamRepositoryException(MessageFormat.format(Messages.getClientString("KeywordChannelAndUnassignedNotHavingDefaultScript"), keyword.getName(), channel.getName()));
										}
									}
								}
							}

							// Keyword script
							keywordScript = scriptSvc.getExecutionScriptByHandle(vScriptH);
							
							ic.keywordScript = keywordScript;

							// get datapool of keyword main script
							if (keywordScript instanceof IManualExecutionScript) {// only manual is supported

								IReference reference = linkServiceLibrary.referenceFactory().createReferenceToItem(keywordScript);
								ILinkCollection allLinks = linkServiceLibrary.findLinksBySource("com.ibm.rqm.datapool.linkType.executionScript", reference).getAllLinksFromHereOn();

								if (allLinks.size() > 0) {
									ILink link = (ILink) allLinks.iterator().next();

									// get the datapool of the script
									keyDatapoolH = (IDatapoolHandle)link.getTargetRef().resolve();

									// A keyword using the main datapool shares its column map and
									// selected records; one with its own datapool loads all of
									// that datapool's records, archived included.
									if(datapoolH != null && keyDatapoolH.sameItemId(datapoolH)){

										ic.keyDatapoolMap = datapoolIdAndColumnMap;
										ic.keyDatapoolRecords = records;

									} else {

										// check if this keyword uses datapool
										boolean usesDatapool = keywordDatapoolUseMap.get(keyword.getItemId()) != null;

										// get datapool for Keyword
										if (usesDatapool)  {

											IDatapoolRestService.ParamsGetDatapool datapoolParam = new IDatapoolRestService.ParamsGetDatapool();
											datapoolParam.isDataRequired = true;
											datapoolParam.isIterationRequired = true;
											datapoolParam.includeArchived = true;
											datapoolParam.itemId = keyDatapoolH.getItemId().getUuidValue();
											datapoolParam.showRowNumber = true;

											IDatapoolRestService dpSvc = getService(IDatapoolRestService.class);

											DatapoolDTO[] datapools = dpSvc.getDatapoolDTOs(datapoolParam);

											List<VariableDTO> variables = datapools[0].getVariables();
											List<RecordDTO> keyRecords = datapools[0].getRecords();

											Integer vindex = 0;

											Map<String, Integer> keyDatapoolIdAndColumnMap = new HashMap<String, Integer>();

											Iterator<VariableDTO> iter = variables.iterator();

											while (iter.hasNext()) {
												VariableDTO temp = iter.next();
												keyDatapoolIdAndColumnMap.put(temp.getName(), vindex);
												vindex++;
											}

											ic.keyDatapoolMap = keyDatapoolIdAndColumnMap;
											ic.keyDatapoolRecords = keyRecords;
										}
									}	
								}

							}
						}

						addKeywordSteps(rSvc, result, tempElement, ic, inexindx, step_pending_state_id, keywordDatapoolUseMap.get(sId), dereferenceVariables, recordDTO, lookupStepRequirements, linkService, linkServiceLibrary);

					} else {

						// Verification steps are no longer supported; a script containing one
						// fails the whole result.
						if(tempElement.getElementType() != null && tempElement.getElementType().equals("com.ibm.rqm.execution.common.elementtype.verification")) {
							LogUtils.error("com.ibm.rqm.execution.service", "EXEC_SCRIPT_DEPRECATED_STEPTYPE_ERROR", new Object[] {manual.getName()} );	
							throw new TeamRepositoryException(LogUtils.getMessage("com.ibm.rqm.execution.service", "EXEC_SCRIPT_DEPRECATED_STEPTYPE_ERROR", new Object[] {manual.getName()} ));
						}
						
						// if not keyword, create steps normally
						IExecutionElementResult stepResult = (IExecutionElementResult) IExecutionElementResult.ITEM_TYPE.createItem();

						// The first cell of each record holds its row number, since the datapool
						// was fetched with showRowNumber.
						if(recordDTO != null){
							String rowNumber = ((CellDTO) recordDTO.getCells().get(0)).getValue();
							stepResult.setDatapoolRowNumber(Integer.parseInt(rowNumber));
						}

						stepResult.setStepType(tempElement.getElementType());

						List<IExecutionVariableHandle> vars = tempElement.getExecutionVariables();

						// Steps that reference execution variables are unescaped and have project
						// variables replaced before any datapool substitution.
						boolean byPassExecutionVariable = false;

						if (vars != null && vars.size() > 0) {
							byPassExecutionVariable = true;
						}

						IContent descriptionHandle = tempElement.getContent();

						if (descriptionHandle != null) {
							String description = fromIContent(descriptionHandle);

							if (byPassExecutionVariable) {
								description = CommonUtils.unescape(description);
								description = CommonUtils.unEscapeUnicode(description);

								// Replace project execution variables with values
								description = ExecutionVariableUtil.replaceProjectExecutionVariables(description, null, true, rSvc);

							}

							if (description != null && description.trim().length() > 0) {

								// Datapool values and result variables are substituted when
								// variables are dereferenced or this step uses the main datapool;
								// the result is passed only in the first case.
								if(dereferenceVariables || datapoolUsed && datapoolUsedElements[i]) {
									description = ExecutionRestServiceUtil.replaceDatapoolAndVariables(description, datapoolIdAndColumnMap, recordDTO, dereferenceVariables?result:null, rSvc, erSvc);
								}

								stepResult.setDescription(createIContent(description,  "application/xhtml+xml"));
							}
						}


						IContent expectedResultHandle = tempElement.getExpectedResult();

						if (expectedResultHandle != null) {
							String expectedResult = fromIContent(expectedResultHandle);

							if (byPassExecutionVariable) {
								expectedResult = CommonUtils.unescape(expectedResult);
								expectedResult = CommonUtils.unEscapeUnicode(expectedResult);
								// Replace project execution variables with values
								expectedResult = ExecutionVariableUtil.replaceProjectExecutionVariables(expectedResult, null, true, rSvc);
							}


							if (expectedResult != null && expectedResult.trim().length() > 0) {
								
								if(dereferenceVariables || datapoolUsed && datapoolUsedElements[i]) {
									expectedResult = ExecutionRestServiceUtil.replaceDatapoolAndVariables(expectedResult, datapoolIdAndColumnMap, recordDTO, dereferenceVariables?result:null, rSvc, erSvc);
								}

								stepResult.setExpectedResult(createIContent(expectedResult, "application/xhtml+xml"));
							}
						}


						stepResult.setKeywordType(KeywordStepType.NOTKEYWORD_LITERAL);
						stepResult.setStartTime(0);
						stepResult.setEndTime(System.currentTimeMillis());
						stepResult.setTestedBy(getAuthenticatedContributor());
						stepResult.setResult(step_pending_state_id);

						stepResult.setComment2(tempElement.getComment());
						stepResult.setCompare(tempElement.getCompare());
						stepResult.getAttachments().addAll(tempElement.getAttachments());

						// Each step result is saved as it is created and added to the result in
						// step order.
						stepResult = (IExecutionElementResult) TransactionUtils.saveItem(rSvc, stepResult);
						result.addStepResult(stepResult); // LAST STEP FOR NO KEYWORD STEPS.

						if (lookupStepRequirements) {
							createStepResult2RequirementLink(linkService, linkServiceLibrary, tempElement, stepResult);
						}
					}
					
					i++;
				}
				
			}
			
			//for iter

		}

	}

	/**
	 * Copies each requirement link of a script step onto the new step result, keeping the
	 * requirement summary comment; only item references are copied.
	 */
	private void createStepResult2RequirementLink(ILinkService linkService, ILinkServiceLibrary linkServiceLibrary,
			IExecutionElement2 executionElement, IExecutionElementResult stepResult) throws TeamRepositoryException {
		
		//Look for a requirement backlink
		List<ILink> existingCalmReqLinks = com.ibm.rqm.integration.service.Util.findLinksFrom(
				"com.ibm.rqm.calmrequirement.linkType.testStep", executionElement.getItemHandle(), linkServiceLibrary);
		for (ILink link : existingCalmReqLinks) {
			IReference targetRef = link.getTargetRef();
			if (targetRef.isItemReference()) {
				IItemReference ref = (IItemReference) link.getTargetRef();
				String reqSummary = ref.getComment();
				IItemReference source = IReferenceFactory.INSTANCE
						.createReferenceToItem(stepResult);
				IItemReference target = IReferenceFactory.INSTANCE
						.createReferenceToItem(ref.getReferencedItem(), reqSummary);
				ILink newlink = ILinkFactory.INSTANCE.createLink("com.ibm.rqm.calmrequirement.linkType.testResultStep",
						source, target);
				linkService.saveAuditableLinkInTxn(newlink);
			}
		} 
	}

	/**
	 * Expands one keyword step. Manual keywords add a header step named after the keyword, then
	 * one step per keyword step; nested keywords appear by name only, and datapool substitution
	 * uses the keyword cache for the current iteration. Remote keywords add a single step carrying
	 * the script id and state as properties.
	 */
	private void addKeywordSteps(IRepositoryItemService rSvc, IExecutionResult resultWorkingCopy, IExecutionElement2 executionElement, KeywordCache keyCache,
			int iter, String resultStepStateId, boolean datapoolUsedElements[], 
			boolean replaceExecutionVars, com.ibm.rqm.datapool.common.web.rest.dto.RecordDTO recordDTO, boolean resolveStepRequirements, 
			ILinkService linkService, ILinkServiceLibrary linkServiceLibrary) throws TeamRepositoryException {
		String rowNumber = "";
		if (recordDTO != null) {
			rowNumber = ((CellDTO) recordDTO.getCells().get(0)).getValue();
		}
		if (keyCache.keywordScript instanceof IManualExecutionScript) {
			//expand steps from keyword and add them
			IManualExecutionScript manualScript = (IManualExecutionScript) keyCache.keywordScript;
			IManualExecutionScriptStepLookupService lookupSvc = (IManualExecutionScriptStepLookupService) getService(IManualExecutionScriptStepLookupService.class);
			IExecutionElement2Service elem2Svc = (IExecutionElement2Service) getService(IExecutionElement2Service.class);
			IExecutionResultService erSvc = (IExecutionResultService) getService(IExecutionResultService.class);
			IManualExecutionScriptStepLookup lookup =
			lookupSvc.findScriptStepLookupByScript_StateId(manualScript, CommonUtils.resolveStateId(manualScript, rSvc));
			List<IExecutionElement2Helper> helpers = lookup.getElement2Helpers();
			IExecutionElementResult keyStepResult = (IExecutionElementResult) IExecutionElementResult.ITEM_TYPE
					.createItem();
			keyStepResult.setStepType(executionElement.getElementType());
			keyStepResult.setDescription(createIContent(keyCache.keyword.getName(), "application/xhtml+xml"));
			keyStepResult.setKeywordType(KeywordStepType.MANUALKEYWORD_LITERAL);
			keyStepResult.setStartTime(0);
			keyStepResult.setEndTime(System.currentTimeMillis());
			keyStepResult.setTestedBy(getAuthenticatedContributor());
			keyStepResult.setResult(resultStepStateId);
			if (!rowNumber.equals("")) {
				keyStepResult.setDatapoolRowNumber(Integer.parseInt(rowNumber));
			}
			keyStepResult = (IExecutionElementResult) com.ibm.rqm.common.service.util.TransactionUtils
					.saveItem(rSvc, keyStepResult);
			resultWorkingCopy.addStepResult(keyStepResult);
			int index = 0;
			for (IExecutionElement2Helper helper : helpers) {
				IExecutionElement2 keyElement = elem2Svc.getExecutionElement2State(helper);
				if (keyElement.getElementType() != null
						&& keyElement.getElementType().equals("com.ibm.rqm.execution.common.elementtype.verification")) {
					LogUtils.error("com.ibm.rqm.execution.service", "EXEC_SCRIPT_DEPRECATED_STEPTYPE_ERROR",
							new Object[] { manualScript.getName() });
					throw new TeamRepositoryException(LogUtils.getMessage("com.ibm.rqm.execution.service",
							"EXEC_SCRIPT_DEPRECATED_STEPTYPE_ERROR", new Object[] { manualScript.getName() }));
				}
				IExecutionElementResult stepResult = (IExecutionElementResult) IExecutionElementResult.ITEM_TYPE
						.createItem();
				stepResult.setStepType(keyElement.getElementType());
				stepResult.setComment2(keyElement.getComment());
				stepResult.setCompare(keyElement.getCompare());
				stepResult.setStartTime(0);
				stepResult.setEndTime(System.currentTimeMillis());
				stepResult.setTestedBy(getAuthenticatedContributor());
				stepResult.setResult(resultStepStateId);
				stepResult.getAttachments().addAll(keyElement.getAttachments());
				
				List<IExecutionVariableHandle> variables = keyElement.getExecutionVariables();
				boolean hasExecVar = false;
				if(variables != null && variables.size() > 0) {
					hasExecVar = true;
				}

				IItemHandle nestedKeyH = keyElement.getKeyword();
				if (nestedKeyH != null) {
					IKeyword nestedKeyword = (IKeyword) rSvc.fetchItem(nestedKeyH,
							new String[] { IKeyword.NAME_PROPERTY });
					stepResult.setDescription(createIContent(nestedKeyword.getName(), "application/xhtml+xml")); 
					stepResult.setKeywordType(KeywordStepType.NESTEDKEYWORD_LITERAL);
				} else {
					IContent keyContent = keyElement.getContent();
					if (keyContent != null) {
						String description = fromIContent(keyContent);
						if(hasExecVar) {
							description = CommonUtils.unescape(description);
							description = CommonUtils.unEscapeUnicode(description);
							description = ExecutionVariableUtil.replaceProjectExecutionVariables(description, null,
									true, rSvc);
						}
						// replace with datapool and variables if needed
						boolean isDatapoolUsed = keyCache.keyDatapoolMap != null && datapoolUsedElements[index];
						// datapoolUsedElements is indexed by the keyword's own step positions. If
						// the keyword datapool has fewer records than the iteration number, a
						// warning is logged and the text is left unsubstituted.
						if (replaceExecutionVars || isDatapoolUsed) {
							try {
								description = ExecutionRestServiceUtil.replaceDatapoolAndVariables(
										description, keyCache.keyDatapoolMap,
										isDatapoolUsed
												? keyCache.keyDatapoolRecords.get(iter)
												: null,
										replaceExecutionVars ? resultWorkingCopy : null, rSvc, erSvc);
							} catch (IndexOutOfBoundsException ioobe) {
								getLog().warn(
										MessageFormat.format(Messages
												.getClientString("TestcaseExecutionRecordRestService.21"), //$NON-NLS-1$
												resultWorkingCopy.getName()));
							}
						}
						stepResult.setDescription(createIContent(description, "application/xhtml+xml")); 
					}
					IContent expectedResult = keyElement.getExpectedResult();
					if (expectedResult != null) {
						String sExpectedResult = fromIContent(expectedResult);
						if(hasExecVar) {
							// Replace project execution variables if any
							sExpectedResult = CommonUtils.unescape(sExpectedResult);
							sExpectedResult = CommonUtils.unEscapeUnicode(sExpectedResult);
							sExpectedResult = ExecutionVariableUtil.replaceProjectExecutionVariables(
									sExpectedResult, null, true, rSvc);
						}
						// replace with datapool and variables if needed
						boolean isDatapoolUsed = keyCache.keyDatapoolMap != null && datapoolUsedElements[index];
						if (replaceExecutionVars || isDatapoolUsed) {
							try {
								sExpectedResult = ExecutionRestServiceUtil.replaceDatapoolAndVariables(
										sExpectedResult, keyCache.keyDatapoolMap,
										isDatapoolUsed
												? keyCache.keyDatapoolRecords.get(iter)
												: null,
										replaceExecutionVars ? resultWorkingCopy : null, rSvc, erSvc);
							} catch (IndexOutOfBoundsException ioobe) {
								getLog().warn(
										MessageFormat.format(Messages
												.getClientString("TestcaseExecutionRecordRestService.21"), //$NON-NLS-1$
												resultWorkingCopy.getName()));
							}
						}
						stepResult.setExpectedResult(createIContent(sExpectedResult, "application/xhtml+xml")); 
					}
					stepResult.setKeywordType(KeywordStepType.KEYWORDSTEP_LITERAL);

				}
				if (!rowNumber.equals("")) {
					stepResult.setDatapoolRowNumber(Integer.parseInt(rowNumber));
				}
				stepResult = (IExecutionElementResult) com.ibm.rqm.common.service.util.TransactionUtils
						.saveItem(rSvc, stepResult);
				resultWorkingCopy.addStepResult(stepResult);

				if (resolveStepRequirements) {
					// auto-link the results to the requirement links
					createStepResult2RequirementLink(linkService, linkServiceLibrary, keyElement, stepResult);
				}
				index++;
			}
		} else {
			IRemoteExecutionScript remoteScript = (IRemoteExecutionScript) keyCache.keywordScript;

			IExecutionElementResult stepResult = (IExecutionElementResult) IExecutionElementResult.ITEM_TYPE
					.createItem();
			stepResult.setStepType(IManualExecutionScript.KEYWORD_ELEMENT_TYPE);
			stepResult.setStartTime(0);
			stepResult.setEndTime(0);
			stepResult.setTestedBy(getAuthenticatedContributor());
			stepResult.setKeywordType(KeywordStepType.REMOTEKEYWORD_LITERAL);
			stepResult.setResult(resultStepStateId);
			stepResult.setDescription(createIContent(keyCache.keyword.getName(), "application/xhtml+xml")); 

			// Add properties related to the remote script
			IPropertyEntry propObject = (IPropertyEntry) IPropertyEntry.HELPER_TYPE.createHelper();
			propObject.setKey("scriptId");
			propObject.setValue(String.valueOf(remoteScript.getId()));
			propObject.setPropertyType("keyword");
			stepResult.getProperties().add(propObject);

			propObject = (IPropertyEntry) IPropertyEntry.HELPER_TYPE.createHelper();
			propObject.setKey("scriptStateId");
			propObject.setValue(CommonUtils.resolveStateIdValue(remoteScript, rSvc));
			propObject.setPropertyType("keyword");
			stepResult.getProperties().add(propObject);
			if (!rowNumber.equals("")) {
				stepResult.setDatapoolRowNumber(Integer.parseInt(rowNumber));
			}
			stepResult = (IExecutionElementResult) com.ibm.rqm.common.service.util.TransactionUtils
					.saveItem(rSvc, stepResult);
			resultWorkingCopy.getStepResults().add(stepResult);

		}

	}

	/**
	 * Converts the given execution results to DTOs, skipping archived ones
	 * unless includeArchived is set.
	 */
	private ExecutionResultDTO[] executionResultsToDTO(IExecutionResultHandle[] resultHandles, final boolean includeArchived, final boolean resolveMinResult) throws TeamRepositoryException {
		final List<ExecutionResultDTO> resultDTOs = new ArrayList<ExecutionResultDTO>();
		ItemVisitor iv = new ItemVisitor() {
			public void processItem(IItem item) throws TeamRepositoryException {
				IExecutionResult executionResult = (IExecutionResult) item;
				if (!executionResult.isArchived() || includeArchived) {
					IExecutionResultRestService  errSvc = (IExecutionResultRestService) getService(IExecutionResultRestService.class);
					IExecutionResultRestService.ParamsToExecResultDTO dtoParams = new IExecutionResultRestService.ParamsToExecResultDTO();
					ExecutionResultDTO[] rdtos = null;
					
					if(resolveMinResult) {
						rdtos = errSvc.toMinimalDTO(new IExecutionResult[] { executionResult });
					}
					else {
						rdtos = errSvc.toDTO(new IExecutionResult[] { executionResult }, dtoParams);
					}
					
					resultDTOs.add(rdtos[0]);
				}
			}
		};
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		iv.fetchAndProcess(resultHandles, rSvc);
		return (ExecutionResultDTO[]) resultDTOs
				.toArray(new ExecutionResultDTO[resultDTOs.size()]);
	}

	/**
	 * Returns the summary DTO of one record, rejecting it when it belongs to another project than
	 * the one in params; returns null when no item id is given.
	 */
	@Override
	public com.ibm.rqm.execution.common.web.rest.dto.ExecutionWorkItemSummaryDTO getExecutionWorkItemByItemId(
			com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService.ParametersGetExecWorkItem params)
			throws TeamRepositoryException {

		if (params.itemId != null) {
			ITestcaseExecutionRecordHandle workItemHandle = (ITestcaseExecutionRecordHandle) ITestcaseExecutionRecord.ITEM_TYPE
					.createItemHandle(params.itemId, params.ewiStateId);
			if (workItemHandle != null) {
				ITestcaseExecutionRecord executionWorkItem = (ITestcaseExecutionRecord) getItemService().fetchItem(workItemHandle,null);
				IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
				IProcessArea ewiProcessArea = (IProcessArea) rSvc.fetchItem(executionWorkItem.getProcessArea(), new String[] { "projectArea" } );
				IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
				if (!projectArea.getItemId().getUuidValue().equals(ewiProcessArea.getProjectArea().getItemId().getUuidValue())) {
					throw new TeamRepositoryException(
							Messages.getClientString("Execution_RestService_Common_6")); //$NON-NLS-1$
				}
				IExecutionResultRestService.ParamsToExecResultDTO paramResults =
						new IExecutionResultRestService.ParamsToExecResultDTO();
				paramResults.resolveTestPlanSections = params.resolveTestPlanSections;
				return executionWorkItemToSummaryDTO(executionWorkItem,
						params.resolveResults, false, paramResults);
			}
		}
		return null;
	}

	/**
	 * Archives or restores every record of the given test cases whose flag differs, and returns
	 * how many changed. Archive permission is checked again whenever the project area differs from
	 * the last checked one.
	 */
	@Override
	public int postArchiveEWIsForTCs(final ParamsArchiveEWIsForTC params) throws TeamRepositoryException {
		IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
		int nModified = 0;
		if(params.testCaseItemIds != null) {
			IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
			IPermissionService pSvc = (IPermissionService) getService(IPermissionService.class);
			IProjectAreaHandle permittedArea = null;
			for(ITestcaseExecutionRecord ewi : getTestcaseExecutionRecordService().findAllExecutionWorkitemsByTestCases(params.testCaseItemIds, false, projectArea)) {
				if (params.archive != ewi.isArchived()) {
					IProcessArea processArea = (IProcessArea) rSvc.fetchItem(ewi.getProcessArea(),
							new String[] { "projectArea" });
					if (permittedArea == null || !processArea.getProjectArea().getItemId().equals(permittedArea.getItemId())) {
						pSvc.assertPermissionProcessAreaHandle(processArea, "com.ibm.rqm.execution.ewi.save",
								"archive"); //$NON-NLS-1$
						permittedArea = processArea.getProjectArea();
					}
					// Only records whose archived flag changes are saved and counted.
					nModified++;
					archiveEWI(ewi, params.archive, rSvc);
				}
			}
		}
		return nModified;
	}
	
	/**
	 * Archives or restores records given as one uuid or a list, and returns how many changed.
	 * State ids are used only when at least as many are given as uuids; records are fetched 2048
	 * at a time.
	 */
	@Override
	public int postArchiveEWI(final ParamsArchive params) throws TeamRepositoryException {
		
		boolean multiple = RestUtils.isParameterSet(params.uuid_ewis);
		if (!(RestUtils.isParameterSet(params.uuid_ewi)) && !multiple) {
			return 0;
		}
		
		String uuids[];
		String stateIds[];
		if (multiple) {
			uuids = params.uuid_ewis;
			stateIds = params.ewiStateIds;
		}
		else {
			uuids = new String[] { params.uuid_ewi };
			stateIds = new String[] { params.ewiStateId };
		}

		IProjectAreaHandle projectArea = null;
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IPermissionService pSvc = (IPermissionService) getService(IPermissionService.class);
		int nModified = 0;

		int nUuids = uuids.length;

		List<IItemHandle> handleList = new ArrayList<IItemHandle>();

		// A state id list shorter than the uuid list is dropped entirely rather than matched
		// partially.
		if (stateIds == null || stateIds.length < uuids.length) {
			stateIds = null;
		}

		for (int i = 0; i < nUuids; i++) {
			String uuid = uuids[i];
			String stateId = stateIds == null ? null : stateIds[i];
			IItemHandle handle = getItemHandle(ITestcaseExecutionRecord.ITEM_TYPE, uuid, stateId);
			handleList.add(handle);
		}

		// fetch query results in chunks
		for (int cursor = 0; cursor < nUuids; cursor = cursor + 2048) {

			int toIndex = Math.min(cursor + 2048, nUuids);
			IItemHandle[] handleChunk = (IItemHandle[]) handleList.subList(cursor, toIndex).toArray(
					new IItemHandle[toIndex - cursor]);

			IItem[] items = rSvc.fetchItems(handleChunk, IRepositoryItemService.COMPLETE);

			int nItems = items.length;

			for (int i = 0; i < nItems; i++) {
				ITestcaseExecutionRecord ewi = (ITestcaseExecutionRecord) items[i];
				if (params.archive != ewi.isArchived()) {
					nModified++;
				}
				else {
					continue;
				}
				
				IProcessArea processArea = (IProcessArea) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(ewi.getProcessArea(),
						new String[] { "projectArea" });

				if (projectArea == null || !processArea.getProjectArea().getItemId().equals(projectArea.getItemId())) {
					pSvc.assertPermissionProcessAreaHandle(processArea, "com.ibm.rqm.execution.ewi.save",
							"archive"); //$NON-NLS-1$
					projectArea = processArea.getProjectArea();
				}

				archiveEWI(ewi, params.archive, rSvc);
			}

		}

		return nModified;
	}

    /**
     * Saves the flag in one transaction. Archiving also records audit and trs events and archives
     * all the record's execution results in chunks of 2048, each with its own permission check and
     * events; restoring changes only the record.
     */
    private void archiveEWI(ITestcaseExecutionRecord ewi, final boolean archive, IRepositoryItemService rSvc) throws TeamRepositoryException {
        ITransactionService transactionService = (ITransactionService) getService(ITransactionService.class);
        transactionService.runInTransaction(false, new ITransactionRunnable<ITestcaseExecutionRecord>() {

            public ITestcaseExecutionRecord run() throws TeamRepositoryException {
                IPermissionService pSvc = (IPermissionService) getService(IPermissionService.class);
                pSvc.assertPermissionProcessAreaHandle(ewi.getProcessArea(), "com.ibm.rqm.execution.ewi.save", "archive");
                ITestcaseExecutionRecord workingCopy = (ITestcaseExecutionRecord) ewi.getWorkingCopy();
                workingCopy.setArchived(archive);

                IItemHandle ewiSavedHandle = rSvc.saveItemInTxn(workingCopy);
                if (archive) {
                    IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
                    IProcessArea processArea = (IProcessArea) itemService.fetchItem(workingCopy.getProcessArea(), new String[] { "projectArea" });
                    // create audit event
                    IAuditEventService auditEventService = (IAuditEventService) getService(IAuditEventService.class);
                    auditEventService.createItemArchivedEvent(ewiSavedHandle, workingCopy.getName());

                    // create trs event
                    ITrsEventService trsEventService = (ITrsEventService) getService(ITrsEventService.class);
                    trsEventService.createItemArchivedEvent(workingCopy, processArea);

                    // archive execution results for this ewi
                    IExecutionResultService erService = (IExecutionResultService) getService(IExecutionResultService.class);
                    IExecutionResultHandle[] erhs = erService.findExecutionResultWithTestcaseExecutionRecord((ITestcaseExecutionRecordHandle) workingCopy.getItemHandle(), false,
                            processArea.getProjectArea());
                    List<IExecutionResultHandle> erHandles = Arrays.asList(erhs);
                    int nER = erHandles.size();
                    for (int cursorER = 0; cursorER < nER;) {
                        int toIndexER = Math.min(cursorER + 2048, nER);
                        IItemHandle[] handleChunkER = erHandles.subList(cursorER, toIndexER).toArray(new IItemHandle[toIndexER - cursorER]);
                        IItem[] itemsER = rSvc.fetchItems(handleChunkER, IRepositoryItemService.COMPLETE);
                        int nErChunk = itemsER.length;

                        // archive the execution results of this chunk
                        for (int j = 0; j < nErChunk; j++) {
                            IExecutionResult er = (IExecutionResult) itemsER[j];
                            pSvc.assertPermissionProcessAreaHandle(er.getProcessArea(), "com.ibm.rqm.execution.result.save", "archive");
                            er = (IExecutionResult) er.getWorkingCopy();
                            er.setArchived(true);
                            IItemHandle erSavedHandle = rSvc.saveItemInTxn(er);

                            // create audit event
                            auditEventService = (IAuditEventService) getService(IAuditEventService.class);
                            auditEventService.createItemArchivedEvent(erSavedHandle, er.getName());

                            // create trs event
                            trsEventService = (ITrsEventService) getService(ITrsEventService.class);
                            trsEventService.createItemArchivedEvent(er, er.getProcessArea());

                        }
                        cursorER = toIndexER;
                    }

                }
                return null;
            }

        });

    }

    /**
     * With currentResult set, records the same result state on every record through postExecuteDTO
     * in one transaction and returns summaries only for ten records or fewer. Otherwise posts a
     * bulk update per record through postWorkItemEx, stopping at the first duplicate, and returns
     * summaries for up to 1000 records. Returns null when summaries are not requested.
     */
    public ExecutionWorkItemSummaryDTO[] postBulkChangeTER(ParamsPostBulkChangeWorkItem params) throws TeamRepositoryException {

		if (params.currentResult != null) {

			// The runnable receives params through init, which lets the anonymous class keep it in
			// a field.
			runInTransaction(false, new ITransactionRunnable<Integer>() {
				public Integer run() throws TeamRepositoryException {

					int i = 0;
					for (i = 0; i < args.ewiItemIds.length; i++) {

						ParametersPostExecute ParamsPost = new ParametersPostExecute();

						ParamsPost.ewiItemId = args.ewiItemIds[i];
						ParamsPost.state = args.currentResult;
						ParamsPost.ewiStateId = args.ewiStateIds[i];
						// A script item id of '-1' or an unset one leaves the script choice to
						// postExecuteDTO.
						if (RestUtils.isParameterSet(args.scriptItemids[i]) && !"-1".equals(args.scriptItemids[i]))
							ParamsPost.scriptItemid = UUID.valueOf(args.scriptItemids[i]);
						ParamsPost.projectArea = args.projectArea;
						ParamsPost.teamArea = args.teamArea;
						ParamsPost.notes = args.notes;
						ParamsPost.owner = args.owner;
						ParamsPost.workflowState = args.workflowState;
						ParamsPost.resultName = args.resultName;
						ParamsPost.buildRecordItemId = args.buildRecordItemId;
						ParamsPost.categories = args.categories;
						ParamsPost.sortableCategories= args.sortableCategories;
						ParamsPost.resolveResult = false;
						ParamsPost.isWebUI = args.isWebUI;
						ParamsPost.execResultCustomAttributesJson = args.execResultCustomAttributesJson;
						ParamsPost.pointsAttemptedPercent = args.pointsAttemptedPercent;
						ParamsPost.pointsBlockedPercent = args.pointsBlockedPercent;
						ParamsPost.pointsFailedPercent = args.pointsFailedPercent;
						ParamsPost.pointsInconclusivePercent = args.pointsInconclusivePercent;
						ParamsPost.pointsPassedPercent = args.pointsPassedPercent;
						ParamsPost.pointsDeferredPercent = args.pointsDeferredPercent;
						ParamsPost.pointsPermFailedPercent = args.pointsPermFailedPercent;
						ParamsPost.channelId = args.channelId;
						postExecuteDTO(ParamsPost);

					}
					return i;
				}

				private ParamsPostBulkChangeWorkItem args;


				@SuppressWarnings("unused")
				public ITransactionRunnable<Integer> init(ParamsPostBulkChangeWorkItem ParamsPost) {
					this.args = ParamsPost;
					return this;
				}

			}.init(params));


			if (!params.resolveChangedTER || params.ewiItemIds.length > 10) {
				return null;
			} else {

				final List<ExecutionWorkItemSummaryDTO> ewis = new ArrayList<ExecutionWorkItemSummaryDTO>(params.ewiItemIds.length);

				ItemVisitor terVisitor = new ItemVisitor() {

					public void processItem(IItem item) throws TeamRepositoryException {
						ITestcaseExecutionRecord executionWorkItem = (ITestcaseExecutionRecord) item;
						IExecutionResultRestService.ParamsToExecResultDTO paramResults = new IExecutionResultRestService.ParamsToExecResultDTO();
						ewis.add(executionWorkItemToSummaryDTO(executionWorkItem, false, false, paramResults));
					}
				};
				IItemHandle[] ewiHandles = new IItemHandle[params.ewiItemIds.length];
				for (int i = 0; i < params.ewiItemIds.length; i++) {
					ewiHandles[i] = ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(params.ewiItemIds[i], null);
				}
				IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
				terVisitor.fetchAndProcess(ewiHandles, rSvc);

				return (ExecutionWorkItemSummaryDTO[]) ewis.toArray(new ExecutionWorkItemSummaryDTO[ewis.size()]);
			}

		} else {
			ITestcaseExecutionRecord[] ewis = new ITestcaseExecutionRecord[params.ewiItemIds.length];

			// i advances only after a successful post; a duplicate rethrows, ending the bulk
			// change with earlier records already saved.
			for (int i = 0; i < params.ewiItemIds.length;) {
				ParametersPostExecWorkItem ParamsPost = new ParametersPostExecWorkItem();
				ParamsPost.itemId = params.ewiItemIds[i];
				ParamsPost.ewiStateId = params.ewiStateIds[i];
				ParamsPost.projectArea = params.projectArea;
				ParamsPost.teamArea = params.teamArea;
				ParamsPost.testPhase = params.testPhase;
				ParamsPost.testConfig = params.testConfig;
				if (params.owner != null)
					ParamsPost.owner = params.owner;
				ParamsPost.weight = params.weight;
				if (RestUtils.isParameterSet(params.testPlanItemId))
					ParamsPost.testPlanItemId = params.testPlanItemId;
				ParamsPost.isBulkUpdate = true;
				ParamsPost.categories = params.categories;
				ParamsPost.sortableCategories = params.sortableCategories;
				ParamsPost.categoryTypeIds = params.categoryTypeIds;
				ParamsPost.executionPriority = params.executionPriority;
				if (params.estimate > -2) {
					ParamsPost.estimate = params.estimate;
				}
				if (params.timeSpent > -2) {
					ParamsPost.timeSpent = params.timeSpent;
				}
				ParamsPost.isWebUI = params.isWebUI;
				try {
					ewis[i] = postWorkItemEx(ParamsPost);
					i++;
				} catch (DuplicateResourceException e) {
					ewis[i] = (ITestcaseExecutionRecord) e.getItem();
					throw e;
				}
			}

			if (!params.resolveChangedTER || params.ewiItemIds.length > 1000) {
				return null;
			} else {
				return toSummaryDTO(ewis);
			}
		}

	}

	/**
	 * Returns one DTO per record in request order; ewiStateIds is indexed in step with uuid_ewis.
	 */
	public DefectsMapDTO[] getReferencedDefectsFromMultipleEWIs(ParamsFindDuplicateDefects params) throws TeamRepositoryException {

		List<DefectsMapDTO> maps = new ArrayList<DefectsMapDTO>();
		if (RestUtils.isParameterSet(params.uuid_ewis)) {

			for (int i = 0; i < params.uuid_ewis.length; i++) {
				ParamsFindDuplicateDefects par = new ParamsFindDuplicateDefects();
				par.ewiStateId = params.ewiStateIds[i];
				par.uuid_ewi = params.uuid_ewis[i];
				par.projectArea = params.projectArea;
				par.teamArea = params.teamArea;
				maps.add(getReferencedDefects(par));
			}

		}
		return maps.toArray(new DefectsMapDTO[maps.size()]);
	}

	/**
	 * Collects defects linked to the record's test case and to the scripts its results ran, as of
	 * the given record state.
	 */
	public DefectsMapDTO getReferencedDefects(ParamsFindDuplicateDefects params) throws TeamRepositoryException {

		IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);

		params.isPLEEnabledInProject = isPLEEnabledInProject(projectArea.getItemId().getUuidValue());

		ITestcaseExecutionRecordHandle ewiHandle = (ITestcaseExecutionRecordHandle) getStateHandle(ITestcaseExecutionRecord.ITEM_TYPE, params.uuid_ewi, params.ewiStateId);
		final ITestcaseExecutionRecord ewi = (ITestcaseExecutionRecord) getItemService().fetchState(ewiHandle, ITestcaseExecutionRecord.TESTCASE_AND_SCRIPT_PROFILE);

		IExecutionResultService erService = (IExecutionResultService) getService(IExecutionResultService.class);
		IExecutionResultHandle [] erhs = erService.findExecutionResultWithTestcaseExecutionRecord((ITestcaseExecutionRecordHandle) ewi.getItemHandle(),
				true, projectArea);

		Set<IItemHandle> references = new HashSet<IItemHandle>();
		// Each distinct script used by a result is added once; findIn compares it with those
		// already collected.
		for (IExecutionResultHandle resultHandle : erhs) {
			IExecutionResult er = (IExecutionResult) getItemService().fetchItem(resultHandle, IExecutionResult.SCRIPT_PROFILE);
			IVersionedExecutionScriptHandle scriptHandle = er.getVScript();
			if (scriptHandle != null) {
				IVersionedExecutionScriptHandle script = null;
				if (references.size() > 0) {
					IItemHandle[] _references = references.toArray(new IItemHandle[references.size()]);
					script = (IVersionedExecutionScriptHandle) findIn(_references, scriptHandle);
				}
				if (script == null) {
					references.add(scriptHandle);
				}
			}
		}
		references.add(ewi.getTestCase());

		IItemHandle[] itemHandles = references.toArray(new IItemHandle[references.size()]);
		Map<ITestcaseExecutionRecord, IItemHandle[]> searchReferences = new HashMap<ITestcaseExecutionRecord, IItemHandle[]>();
		searchReferences.put(ewi, itemHandles);

		ITestcaseExecutionRecordService.ParamsSearchRelatedDefects paramsSearchRelatedDefects = new ITestcaseExecutionRecordService.ParamsSearchRelatedDefects();
		paramsSearchRelatedDefects.projectArea = projectArea;
		paramsSearchRelatedDefects.includeArchived = false;
		paramsSearchRelatedDefects.searchReferences = searchReferences;
		paramsSearchRelatedDefects.gcConfigValue = params.gcConfigValue;
		paramsSearchRelatedDefects.isPLEEnabledInProject = params.isPLEEnabledInProject;

		Map<ITestcaseExecutionRecord, Map<String, List<IReference>>> searchRelatedDefects = getTestcaseExecutionRecordService().searchRelatedDefects(paramsSearchRelatedDefects);
		Map<String, List<IReference>> defects = searchRelatedDefects.get(ewi);

		DefectsMapDTO defectMapDTO = RestFactory.eINSTANCE.createDefectsMapDTO();

		// Only the 'testCase' and 'testScript' lists are read; a missing list is skipped by
		// updateDefectsMapDTO.
		List<IReference> defectRefs = defects.get("testCase"); //$NON-NLS-1$
		updateDefectsMapDTO(defectMapDTO, defectRefs, "testCase", paramsSearchRelatedDefects); //$NON-NLS-1$

		List<IReference> defectScriptRefs = defects.get("testScript"); //$NON-NLS-1$
		updateDefectsMapDTO(defectMapDTO, defectScriptRefs, "testScript", paramsSearchRelatedDefects); //$NON-NLS-1$

		defectMapDTO.setEsiItemId(ewi.getItemId().getUuidValue());
		defectMapDTO.setEwiId(ewi.getId());

		return defectMapDTO;
	}

	/**
     * Adds the work item defects among the given references to the list of the given type.
     */
    private void updateDefectsMapDTO(DefectsMapDTO defectMapDTO, List<IReference> defectRefs, String type,
            ITestcaseExecutionRecordService.ParamsSearchRelatedDefects params) throws TeamRepositoryException {
        // Only item references to work items are kept; other references are skipped.
        if (defectRefs != null) {
			for (IReference ref : defectRefs) {
				if (ref.isItemReference()) {
					IItemHandle itemHandle = ((IItemReference) ref).getReferencedItem();
					if (itemHandle instanceof IWorkItemHandle) {
						TestArtifactWorkItemDTO defectDTO = toWorkItemDTO((IWorkItemHandle) itemHandle);
						if (type.equals("testCase")) { //$NON-NLS-1$
							defectMapDTO.getDefectsByTestCase().add(defectDTO);
						} else if (type.equals("testScript")) { //$NON-NLS-1$
							defectMapDTO.getDefectsByTestScript().add(defectDTO);
						}
					}
				}
			}
		}
    }

	/**
	 * Returns the four execution preferences of the project, each false unless the project
	 * option's JSON sets it. Values go through Boolean.valueOf, so only 'true', in any letter
	 * case, turns one on.
	 */
	public Map<String, Boolean> getExecutionPreferences(final String projectArea) throws TeamRepositoryException {
		IOptionRestService optSvc = (IOptionRestService) getService(IOptionRestService.class);
		IOptionRestService.GetOptionParameters optParams = new IOptionRestService.GetOptionParameters();
		optParams.category = "EXECUTION_SYSTEM_CONSTRAINTS"; //$NON-NLS-1$
		if (RestUtils.isParameterSet(projectArea))
			optParams.projectAreaItemId = UUID.valueOf(projectArea);
		Map<String, Boolean> preferences = new HashMap<String, Boolean>();
		Boolean buildStatus = false;
		Boolean blockOnPlanitems = false;
		Boolean blockOnDefects = false;
		Boolean assignOwner = false;
		preferences.put("buildStatus", buildStatus); //$NON-NLS-1$
		preferences.put("blockOnPlanitems", blockOnPlanitems); //$NON-NLS-1$
		preferences.put("wiStatus", blockOnDefects); //$NON-NLS-1$
		preferences.put("assignOwner", assignOwner); //$NON-NLS-1$

		IOption opt = optSvc.getProjectOption(optParams);
		String jsonPrefValue = null;
		if (opt != null) {
			jsonPrefValue = opt.getValue();
			if (jsonPrefValue != null && jsonPrefValue.length() > 0) {
				JSONObject prefJSONArray = JSONUtil.toJSONObject(jsonPrefValue);
				buildStatus = prefJSONArray.get("buildStatus") == null ? false : Boolean.valueOf(prefJSONArray.get("buildStatus").toString());
				blockOnPlanitems = prefJSONArray.get("blockOnPlanitems") == null ? false : Boolean.valueOf(prefJSONArray.get("blockOnPlanitems").toString());
				blockOnDefects = prefJSONArray.get("wiStatus") == null ? false : Boolean.valueOf(prefJSONArray.get("wiStatus").toString());
				assignOwner = prefJSONArray.get("assignOwner") == null ? false : Boolean.valueOf(prefJSONArray.get("assignOwner").toString());
				preferences.put("buildStatus", buildStatus); //$NON-NLS-1$
				preferences.put("blockOnPlanitems", blockOnPlanitems); //$NON-NLS-1$
				preferences.put("wiStatus", blockOnDefects); //$NON-NLS-1$
				preferences.put("assignOwner", assignOwner); //$NON-NLS-1$
			}
		}

		return preferences;
	}

	/**
	 * Counts, per test case, the records on the given plan among the given test cases; the count
	 * is returned in the weight field of each DTO. Archived and snapshot clone records are
	 * excluded unless isSnapshot is set.
	 */
	public TestCaseSummaryDTO[] getTERCoverage(ParamsTERCoverage params) throws TeamRepositoryException {

        IQueryService qrySvc = (IQueryService)getService(IQueryService.class);
        BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model = BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT;
        IDataQuery dQry = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
        List<Object> queryParams = new ArrayList<Object>();

        dQry.distinct();
        dQry.select(new ISelectionElement[] {model.testCase().itemId(), dQry.count(model.itemId())});
        dQry.groupBy(model.testCase().itemId());

        IPredicate p = CommonUtils.getBoundInListUUIDPredicate(model.testCase().itemId(), params.testCaseItemIds,
        		queryParams, dQry);
        p = p._and(model.testPlan().itemId()._eq(dQry.newUUIDArg()));
        queryParams.add(params.testPlanItemId);
        if(!params.isSnapshot)
            p = p._and(model.archived()._isFalse())._and(model.clonedForSnapshot()._isFalse());
        dQry.filter(p);

        IDataQueryPage dPage = qrySvc.queryData(dQry, queryParams.toArray(), 512);
        List<TestCaseSummaryDTO> dtos = new ArrayList<TestCaseSummaryDTO>();
        while (true){
        	for (int i=0; i<dPage.getSize(); i++){
	            IDataRow row = dPage.getRow(i);
	            UUID uuid = row.getUUID(0);
	            int terCount = row.getInt(1);
	            // create dto
	            TestCaseSummaryDTO dto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createTestCaseSummaryDTO();
	            dto.setVersionableItemId(uuid.getUuidValue());
	            dto.setWeight(terCount);
	            dtos.add(dto);
        	}
        	if (dPage.hasNext()) {
        		dPage = (IDataQueryPage)qrySvc.fetchPage(dPage.getToken(), (dPage.getNextStartPosition()), 512);
        	} else {
        		break;
        	}
        }
        return dtos.toArray(new TestCaseSummaryDTO[dtos.size()]);
    }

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
		// True unless the restricting advisor is enabled for execute operations on the process
		// area.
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
		// Script selection matches generateStepResults: the channel's script first, then the
		// default script when allowed.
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
			// Per-step datapool usage is stored for any linked datapool, but the return value is
			// true only when a step uses the main datapool; keywords without a manual script or
			// datapool get no map entry.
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

	/**
	 * Schedules a one-time execution: the execution parameters are serialized as JSON custom data
	 * on a job at scheduleOn, named after the record. Requires execute permission on the record's
	 * process area.
	 */
	private IJobScheduler scheduleTER(
			ITestcaseExecutionRecord ter, IProjectAreaHandle projectArea, ParametersPostExecute params) throws TeamRepositoryException
	{
		IPermissionService permSvc = (IPermissionService) getService(IPermissionService.class);
		permSvc.assertPermissionProcessAreaHandle(ter.getProcessArea(), "com.ibm.rqm.planning.testcase.execute", "execute"); //$NON-NLS-1$ //$NON-NLS-2$

		JSONObject asJSON = new JSONObject();
		asJSON.put("version", "1.0"); //$NON-NLS-1$ //$NON-NLS-2$
		asJSON.put("projectArea", params.projectArea);
		asJSON.put("scriptId", params.scriptId);
		if(params.scriptItemid != null){
			asJSON.put("scriptItemid", params.scriptItemid.getUuidValue());
		}
		asJSON.put("executeOnlyReserved", params.executeOnlyReserved);
		
		if (RestUtils.isParameterSet(params.adapterId)) 
			asJSON.put("adapterId", params.adapterId);
		else if (RestUtils.isParameterSet(params.adapterItemId)) 
			asJSON.put("adapterItemId", params.adapterItemId.getUuidValue());
		
		asJSON.put("appendVariableMap", params.appendVariableMap);
		
		if (RestUtils.isParameterSet(params.buildRecordItemId)) 
			asJSON.put("buildRecordItemId", params.buildRecordItemId.getUuidValue());
		
		if (RestUtils.isParameterSet(params.ewiItemId)) 
			asJSON.put("ewiItemId", params.ewiItemId.getUuidValue());
		else if (params.ewiId != null) 
			asJSON.put("ewiId", params.ewiId);
		
		if (RestUtils.isParameterSet(params.owner)) 
			asJSON.put("owner", params.owner);
		
		if (RestUtils.isParameterSet(params.state)) {
			asJSON.put("state", params.state);
			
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

	/**
	 * Copies records into the given plan and phase, optionally onto another test case, after
	 * checking that phase and test case belong to the plan; returns how many copies were saved.
	 * Same retry and skip rules as postCopyTERUnderSamePlan.
	 */
	public int postCopyTER(ParamsTERCopy paramsTERCopy)
			throws TeamRepositoryException {
		if(!RestUtils.isParameterSet(paramsTERCopy.ewiItemIds)){
			throw new TeamRepositoryException(Messages.getClientString("Execution_ExecutionWorkItemIdNotProvided_1"));  //$NON-NLS-1$
		}
		final List<IItemHandle> terHandleList = new ArrayList<IItemHandle>();
		for(UUID itemId : paramsTERCopy.ewiItemIds){
			terHandleList.add(ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(itemId, null));
		}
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

	/**
	 * Link notifications need no work here.
	 */
	public void linkAdded(IReference source)
			throws TeamRepositoryException {
		return;
	}

	/**
	 * For a suite execution record filter, replaces the test case, plan, phase and configuration
	 * filters with the suite's: its steps' test cases, its plan, its phase iteration and its
	 * configuration name, using 'Unassigned' for any that is missing.
	 */
	public void deriveFilterParamsForTSERFilter(
			IPagedSearchRestService.PagedSearchParamWrapper pagingParams)
			throws TeamRepositoryException {
		if(pagingParams.tserItemId != null){
			IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
			ITestSuiteExecutionRecordHandle tserHandle = (ITestSuiteExecutionRecordHandle)ITestSuiteExecutionRecord.ITEM_TYPE.createItemHandle(pagingParams.tserItemId, null);
			ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(tserHandle, null);
			IVersionedTestSuiteHandle vSuiteH = tser.getVSuite();
			IVersionedTestSuite vSuite = (IVersionedTestSuite) rSvc.fetchItem(vSuiteH, IRepositoryItemService.COMPLETE);
			List<ITestSuiteStep> steps = vSuite.getSteps();
			IVersionedTestCaseHandle vTestCaseH = null;
			List<String> tcList = new ArrayList<String>();
			for(ITestSuiteStep vStep : steps){
				vTestCaseH = vStep.getVTestCase();
				tcList.add(vTestCaseH.getItemId().getUuidValue());
			}
			pagingParams.vTestCaseUUIDs = tcList.toArray(new String[tcList.size()]);
			IVersionedTestPlanHandle plan = tser.getTestPlan();
			if(plan != null){
				pagingParams.vTestPlanItemIds = new String[] {plan.getItemId().getUuidValue()};
			} else{
				pagingParams.vTestPlanItemIds = new String[] {"Unassigned"};
			}
			
			ITestPhaseHandle phaseH = tser.getPhase();
			if(phaseH != null){
				ITestPhase config = (ITestPhase) rSvc.fetchItem(phaseH,null);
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
		// State id counts are labelled with the result state display name; other fields use the
		// inherited labels.
		if(countField.equals("stateIds")){
			return ExecutionResultUtil.getResultStateDisplayName(((IExecutionResultStateService) (getService(IExecutionResultStateService.class))).findStateById(id, projectArea));
		}
		return super.getFieldName(countField, id, projectArea);

	}

	/**
	 * Always throws; archiving follow-up is not offered for these records.
	 */
	public void archiveFollowUp(IItemHandle itemHandle)
			throws TeamRepositoryException {
		throw new TeamRepositoryException("archiveFollowUp Not Supported");
	}
}
