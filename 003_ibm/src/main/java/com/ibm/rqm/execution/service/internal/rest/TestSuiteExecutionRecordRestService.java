/*
 * Serves REST operations for test suite execution records: searching and counting them, reading
 * them as full or summary DTOs, creating, editing, copying and archiving them, rolling up their
 * suite results, and starting or scheduling suite runs. Reads go through
 * getTestSuiteExecutionRecords, whose arrays feed the DTO converters. Writes pass process
 * advisors, then a retry loop, then a save that runs either in a plain transaction or under a
 * bucket lock keyed by suite, plan, configuration and phase, which keeps two records from sharing
 * that combination. Execution builds an execution result group from the suite elements, reserves
 * lab machines and creates adapter requests, one per element or one per suite when a single script
 * runs it, with candidate adapters cached per adapter type, configuration and owner and handed out
 * round robin. Several methods share the rule that an estimate or time spent of -2 or less means
 * the value was not given.
 */
package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.rest.dto.PagedSearchResultDTO;
import com.ibm.rqm.common.service.ICountSearchService;
import com.ibm.rqm.common.service.IPagedSearchService;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.PagedQueryUtil;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecordHandle;
import com.ibm.rqm.execution.common.model.query.BaseTestSuiteExecutionRecordQueryModel;
import com.ibm.rqm.execution.common.service.ITestSuiteExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultGroupRestService;
import com.ibm.rqm.execution.common.service.rest.ITestSuiteExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionStatusByFieldDTO;
import com.ibm.rqm.execution.common.web.rest.dto.TestSuiteExecutionRecordDTO;
import com.ibm.rqm.execution.common.web.rest.dto.TestSuiteExecutionRecordSummaryDTO;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.service.rest.ParamsCustomAttributes;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionStatusCountsDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionStatusPointsDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionStatusStepCountsDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.planning.common.ICategoryType;
import com.ibm.rqm.planning.common.ICategoryTypeHandle;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.buildintegration.common.service.IBuildDefinitionService;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultGroupHandle;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.IExecutionTaskResultHandle;
import com.ibm.rqm.execution.common.ITestExecutionSuiteElement;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.service.IExecutionResultGroupService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultGroupSummaryDTO;
import com.ibm.rqm.execution.common.web.rest.dto.TCERSynchStatusForTSERDTO;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.ITestSuite;
import com.ibm.rqm.planning.common.ITestSuiteStep;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.service.ITransactionRunnable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import com.ibm.rqm.common.rest.doc.transaction.TransactionItem;
import com.ibm.rqm.common.service.BucketLockCollisionException;
import com.ibm.rqm.common.service.IBucketLockService;
import com.ibm.rqm.common.service.save.ITransactionStatus;
import com.ibm.rqm.common.service.save.ProcessContextParameterWrapper;
import com.ibm.rqm.common.service.save.TransactionStatus;
import com.ibm.rqm.common.service.util.ItemVisitor;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.execution.common.model.ExecutionRecordType;
import com.ibm.rqm.integration.common.DuplicateResourceException;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.model.query.BaseCustomAttributeQueryModel;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.rest.CustomAttributeItemUtil;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.factory.ProcessAreas;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import java.util.Date;
import java.util.concurrent.Callable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rational.test.lm.sequencer.common.IJobScheduler;
import com.ibm.rational.test.lm.sequencer.service.IJobSchedulerService;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.execution.common.IExecutionRecord;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.service.utils.ArtifactExternalIdConstraint;
import com.ibm.rqm.process.common.service.ITestPhaseService;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rational.test.lm.catalog.common.ISavedChannelRestService;
import com.ibm.rational.test.lm.common.model.LmPackage;
import com.ibm.rational.test.lm.common.model.ResourceCollection;
import com.ibm.rational.test.lm.common.model.ResourceCollectionHandle;
import com.ibm.rational.test.lm.common.rest.dto.ChannelDTO;
import com.ibm.rqm.common.service.rest.ICountSearchRestService;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.execution.common.links.LinkEndpoints;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultGroupDTO;
import com.ibm.rqm.planning.common.ICategorizedItem;
import com.ibm.rqm.planning.common.ICategoryHandle;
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
import com.ibm.rqm.process.common.service.rest.ITestPhaseRestService;
import com.ibm.rqm.process.common.web.process.dto.TestPhaseDTO;
import com.ibm.team.links.common.ILink;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.rest.UIItemConverter;
import java.util.Collection;
import com.ibm.rqm.common.service.ISnapshotMapService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultStateRestService;
import com.ibm.rqm.execution.service.util.ExecutionResultUtil;
import com.ibm.rqm.process.service.util.TestPhaseUtil;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.workitem.common.internal.web.rest.dto.ContributorDTO;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.service.rest.IBuildIntegrationRestService;
import com.ibm.rqm.common.service.util.ItemsVisitor;
import com.ibm.rqm.configmanagement.util.GlobalToLocalConfigurationResolver;
import com.ibm.rqm.execution.service.TSERExecuteAdvisorParam;
import com.ibm.rqm.planning.common.web.editor.dto.EditorFactory;
import com.ibm.rqm.planning.common.web.editor.dto.Section;
import com.ibm.rqm.process.deployment.IProjectAliasService;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rqm.execution.common.IExecutionRecordHandle;
import com.ibm.rqm.execution.common.ITestExecutionSuiteScriptElement;
import com.ibm.rqm.execution.common.IToolAdapter;
import com.ibm.rqm.execution.common.IToolAdapterHandle;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IToolAdapterRegistrationService;
import com.ibm.rqm.execution.service.TERExecuteAdvisorParam;
import com.ibm.rqm.execution.service.util.ExecutionValidationUtil;
import com.ibm.rqm.planning.common.IExecutionScriptHandle;
import com.ibm.rqm.planning.common.IManualExecutionScriptHandle;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.service.utils.ExecutionVariableUtil;
import com.ibm.rational.test.lm.common.IReservationRestService;
import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rational.test.lm.common.model.ReservationHandle;
import com.ibm.rational.test.lm.common.rest.dto.ReservationSummaryDTO;
import com.ibm.rational.test.lm.service.IReservationService;
import com.ibm.rqm.common.service.rest.UuidParameter;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.service.rest.IAdapterRequestRestService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionDTO;
import com.ibm.rqm.execution.service.AdapterNotFoundException;
import com.ibm.rqm.planning.common.editor.EditorExtensionRegistry;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.rqm.execution.common.IExecutionRequestHandle;
import com.ibm.rqm.execution.common.service.rest.IToolAdapterRegistrationRestService;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.editor.PropertyJSONUtil;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.rational.test.lm.sequencer.common.model.ScheduleType;
import com.ibm.rational.test.lm.sequencer.common.service.rest.IJobSchedulerRestService;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rational.test.lm.service.IScrudService;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.IToolAdapterHealth;
import com.ibm.rqm.execution.common.service.IAdapterRequestService;
import com.ibm.rqm.execution.common.web.rest.dto.AdapterSearchResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.StepAdapterDTO;
import com.ibm.rqm.execution.common.web.rest.dto.StepResultMinimalDTO;
import com.ibm.rqm.execution.common.web.rest.dto.TestSuiteExecutionRecordCurrentResultDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionScriptType;
import com.ibm.rqm.execution.common.service.IExecutionCopyUtilService;
import com.ibm.team.links.common.IReference;

public class TestSuiteExecutionRecordRestService extends ExecutionArtifactRestCommon implements ITestSuiteExecutionRecordRestService,
		ExecutionConstants
{

    /**
     * Returns the record service itself, which also implements paged search; the
     * getExecutionStatusGroupBy methods below take the query model from it to name the fields they
     * group and sum.
     */
    public IPagedSearchService getPagedSearchService()
    {
        return (IPagedSearchService) getService(ITestSuiteExecutionRecordService.class);
    }

    /**
     * The same record service serves counting; the point and step-count query builders further
     * down ask it to turn the requested count field name into a query field.
     */
    @Override
    public ICountSearchService getCountSearchService()
    {
    	return (ICountSearchService) getService(ITestSuiteExecutionRecordService.class);
}

    /**
     * Turns the raw paged-search parameters into one filter predicate built by the record service,
     * which appends the argument values for the predicate's placeholders to queryParamList in the
     * order the query expects them. Text filters that are unset become null and list filters lose
     * their empty entries before being passed on, so the service only ever sees values that were
     * actually given.
     */
    @Override
    public IPredicate buildQueryPredicate(IQuery searchQuery,
    		ArrayList<Object> queryParamList, IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException
    {
        // A search without a process area is refused before any parameter is parsed.
        if (!RestUtils.isParameterSet(pagingParams.processArea))
        {
            throw new TeamRepositoryException(
				com.ibm.rqm.planning.service.internal.rest.Messages.getClientString("Planning_TestCaseRestService_4")); //$NON-NLS-1$
        }

        int id = pagingParams.id;
        IProjectAreaHandle paHandle = createProjectAreaHandle(pagingParams.processArea);
        IProcessAreaHandle[] teamAreas = getTeamAreasProcessHandles(pagingParams.teamAreas, pagingParams.processArea);
        Long modifiedTo = pagingParams.modifiedTo;
        Long modifiedFrom = pagingParams.modifiedFrom;
        String modifiedBy = pagingParams.modifiedBy;

        Long resultCompletedFrom = pagingParams.resultCompletedFrom;
        Long resultCompletedTo = pagingParams.resultCompletedTo;
        String name = RestUtils.isParameterSet(pagingParams.name) ? pagingParams.name : null;
        String testSuiteName = RestUtils.isParameterSet(pagingParams.testSuiteName) ? pagingParams.testSuiteName : null;
        // Versioned suite ids are parsed into UUIDs here, while plan ids stay as strings with
        // empty elements removed.
        UUID[] vTestSuiteUUIDs = RestUtils.parseUUID(pagingParams.vTestSuiteUUIDs);
        String testPlanName = RestUtils.isParameterSet(pagingParams.testPlanName) ? pagingParams.testPlanName : null;
        String[] vTestPlanUUIDs = RestUtils.removeEmptyElements(pagingParams.vTestPlanItemIds);
        UUID constrainParentVTestSuite = RestUtils.isParameterSet(pagingParams.constrainParentVTestSuite) ? pagingParams.constrainParentVTestSuite : null;
        String buildRecordNameText = RestUtils.isParameterSet(pagingParams.buildRecordNameText) ? pagingParams.buildRecordNameText : null;
        String buildRecordNameComparator = RestUtils.isParameterSet(pagingParams.buildRecordNameComparator) ? pagingParams.buildRecordNameComparator : null;

        String configuration = RestUtils.isParameterSet(pagingParams.configuration) ? pagingParams.configuration : null;
        String[] channelIds = RestUtils.removeEmptyElements(pagingParams.channelIds);
        String[] categories = RestUtils.removeEmptyElements(pagingParams.categories);
        String[] parentArtifactCategories = RestUtils.removeEmptyElements(pagingParams.parentArtifactCategories);
        String[] stateIds = RestUtils.removeEmptyElements(pagingParams.stateIds);
        String[] rollupStateIds = RestUtils.removeEmptyElements(pagingParams.rollupStateIds);
        String[] executionPriorities = RestUtils.removeEmptyElements(pagingParams.priority);
        String weightComparator = RestUtils.isParameterSet(pagingParams.weightComparator) ? pagingParams.weightComparator : null;
    	// Numeric comparator values arrive as text and are trimmed and parsed, with -1 standing
    	// for no value; for example a weightValue of " 5 " becomes 5. A value that is not a number
    	// makes parseInt throw NumberFormatException, so the whole request fails before any query
    	// runs.
    	int weightValue = RestUtils.isParameterSet(pagingParams.weightValue) ? Integer.parseInt(pagingParams.weightValue.trim()) : -1;
    	String passedPointComparator = RestUtils.isParameterSet(pagingParams.passedPointComparator) ? pagingParams.passedPointComparator : null;
    	int passedPointValue = RestUtils.isParameterSet(pagingParams.passedPointValue) ? Integer.parseInt(pagingParams.passedPointValue.trim()) : -1;
    	String failedPointComparator = RestUtils.isParameterSet(pagingParams.failedPointComparator) ? pagingParams.failedPointComparator : null;
    	int failedPointValue = RestUtils.isParameterSet(pagingParams.failedPointValue) ? Integer.parseInt(pagingParams.failedPointValue.trim()) : -1;
    	String blockedPointComparator = RestUtils.isParameterSet(pagingParams.blockedPointComparator) ? pagingParams.blockedPointComparator : null;
    	int blockedPointValue = RestUtils.isParameterSet(pagingParams.blockedPointValue) ? Integer.parseInt(pagingParams.blockedPointValue.trim()) : -1;
    	String inconclusivePointComparator = RestUtils.isParameterSet(pagingParams.inconclusivePointComparator) ? pagingParams.inconclusivePointComparator : null;
    	int inconclusivePointValue = RestUtils.isParameterSet(pagingParams.inconclusivePointValue) ? Integer.parseInt(pagingParams.inconclusivePointValue.trim()) : -1;
    	String deferredPointComparator = RestUtils.isParameterSet(pagingParams.deferredPointComparator) ? pagingParams.deferredPointComparator : null;
    	int deferredPointValue = RestUtils.isParameterSet(pagingParams.deferredPointValue) ? Integer.parseInt(pagingParams.deferredPointValue.trim()) : -1;
    	String permFailedPointComparator = RestUtils.isParameterSet(pagingParams.permFailedPointComparator) ? pagingParams.permFailedPointComparator : null;
    	int permFailedPointValue = RestUtils.isParameterSet(pagingParams.permFailedPointValue) ? Integer.parseInt(pagingParams.permFailedPointValue.trim()) : -1;
    	String attemptedPointComparator = RestUtils.isParameterSet(pagingParams.attemptedPointComparator) ? pagingParams.attemptedPointComparator : null;
    	int attemptedPointValue = RestUtils.isParameterSet(pagingParams.attemptedPointValue) ? Integer.parseInt(pagingParams.attemptedPointValue.trim()) : -1;
    	String totalPointComparator = RestUtils.isParameterSet(pagingParams.totalPointComparator) ? pagingParams.totalPointComparator : null;
    	int totalPointValue = RestUtils.isParameterSet(pagingParams.totalPointValue) ? Integer.parseInt(pagingParams.totalPointValue.trim()) : -1;
        String[] statusIds = RestUtils.removeEmptyElements(pagingParams.statusIds);
        // Owner and originator filters go through the inherited contributor parser rather than
        // RestUtils.
        UUID[] owners = this.parseContributorsUUID(pagingParams.ownerUUIDs);
        UUID[] originators = this.parseContributorsUUID(pagingParams.originatorUUIDs);
        String estimateComparator = RestUtils.isParameterSet(pagingParams.estimateComparator) ? pagingParams.estimateComparator : null;
        // Estimate and time spent are parsed as long, unlike the int point values above; -1 again
        // marks an unset value.
        long estimateValue = RestUtils.isParameterSet(pagingParams.estimateValue) ? Long.parseLong(pagingParams.estimateValue.trim()) : -1;
        String timeSpentComparator = RestUtils.isParameterSet(pagingParams.timeSpentComparator) ? pagingParams.timeSpentComparator : null;
        long timeSpentValue = RestUtils.isParameterSet(pagingParams.timeSpentValue) ? Long.parseLong(pagingParams.timeSpentValue.trim()) : -1;
        String defects = RestUtils.isParameterSet(pagingParams.defects) ? pagingParams.defects : null;

        // The argument order must match the service signature exactly. Many neighbouring arguments
        // share a type, a String comparator followed by its numeric value, so a swap would still
        // compile but filter on the wrong field.
        return ((ITestSuiteExecutionRecordService)getService(ITestSuiteExecutionRecordService.class))
				.getTestSuiteFilterPredicate(searchQuery, queryParamList,
						paHandle, teamAreas, pagingParams.includeArchived,
						pagingParams.isArchived, pagingParams.isPurged,
						pagingParams.includeSnapshots, id, name, testSuiteName,
						constrainParentVTestSuite, vTestSuiteUUIDs,
						configuration, testPlanName, vTestPlanUUIDs,
						pagingParams.includeUnassignedTestPlan,
						pagingParams.testPhases, originators, owners,
						categories, stateIds, rollupStateIds,
						weightComparator, weightValue, passedPointComparator, passedPointValue,
						failedPointComparator, failedPointValue, blockedPointComparator, blockedPointValue,
						inconclusivePointComparator, inconclusivePointValue, deferredPointComparator, deferredPointValue,
						permFailedPointComparator, permFailedPointValue, attemptedPointComparator, attemptedPointValue,
						totalPointComparator, totalPointValue, estimateComparator, estimateValue, timeSpentComparator, timeSpentValue, statusIds, modifiedFrom,
						modifiedTo, modifiedBy, resultCompletedFrom,
						resultCompletedTo, executionPriorities,
						new ParamsCustomAttributes(pagingParams),
						parentArtifactCategories, channelIds, defects, buildRecordNameText, buildRecordNameComparator, pagingParams.isRollupResult);
    }

    /**
     * Converts one page of search hits into summary DTOs. Unlike the other summary callers it
     * resolves the last rollup result and passes the traceability, global configuration, print,
     * category and custom attribute settings taken from the request.
     */
    @Override
    public List<?> toSearchResultsDTO(List<IItemHandle> results, IPagedSearchRestService.PagedSearchParamWrapper params) throws TeamRepositoryException {
    	SummaryDTOParams dtoParams = new SummaryDTOParams();
    	dtoParams.traceabilityViewType = params.traceabilityViewType;
    	dtoParams.gcConfigValue = params.gcConfigValue;
    	dtoParams.processArea = params.processArea;
    	// PLE state is looked up for each call from the process area; toSummaryDTO uses it to
    	// decide whether current results are converted in one batch.
    	dtoParams.isPLEEnabledInProject = isPLEMultiStreamEnabledInProject(params.processArea);
    	dtoParams.includeTestCaseCounts = params.includeTestCaseCounts;
    	dtoParams.isPrintCmd = params.isPrintCmd;
    	dtoParams.resolveCategories = params.resolveCategories;
    	dtoParams.resolveCustomAttributes = params.resolveCustomAttributes;
    	dtoParams.resolveRollupResult = true;
		// The typed array copy needs every list entry to be a full record; a bare handle in the
		// list would make toArray throw ArrayStoreException.
		return Arrays.asList(toSummaryDTO(results.<ITestSuiteExecutionRecord>toArray(new ITestSuiteExecutionRecord[results.size()]), dtoParams));
	}


   /**
    * Looks records up by the first criterion set in params and converts them with the same params,
    * whose switches decide which related data toDTO resolves.
    */
   @Override
	public TestSuiteExecutionRecordDTO[] getTestSuiteExecutionRecordDTOs(
			ParametersGetTSER params) throws TeamRepositoryException {
        ITestSuiteExecutionRecord[] vTestExecutionSuites = getTestSuiteExecutionRecords(params);

        return toDTO(vTestExecutionSuites,params);
    }

    /**
     * Uses default SummaryDTOParams, so categories and custom attributes are resolved but the
     * rollup result, test case counts and global configuration are not.
     */
    @Override
    public TestSuiteExecutionRecordSummaryDTO[] getTestSuiteExecutionRecordSummaryDTOs(
    		ParametersGetTSER params) throws TeamRepositoryException
    {
        ITestSuiteExecutionRecord[] vTestExecutionSuites = getTestSuiteExecutionRecords(params);
        SummaryDTOParams summaryDTOParams = new SummaryDTOParams();
        return toSummaryDTO(vTestExecutionSuites, summaryDTOParams);
    }
    
    /**
     * Same lookup as above, but each record becomes a minimal summary.
     */
    @Override
    public TestSuiteExecutionRecordSummaryDTO[] getTestSuiteExecutionRecordMinimalSummaryDTOs(
    		ParametersGetTSER params) throws TeamRepositoryException
    {
        ITestSuiteExecutionRecord[] tsers = getTestSuiteExecutionRecords(params);
        return toMinimalSummaryDTO(tsers);
    }

    /**
     * Resolves records from a single lookup criterion, tried in a fixed order: item id, numeric
     * id, external id, owner together with originator, owner alone, result group id, and finally
     * versioned suite. The first criterion that is set wins and later ones are ignored, so a
     * caller passing both an id and an owner gets the id lookup. Lookups that can only find one
     * record return an empty array, not null, when nothing matches.
     */
    public ITestSuiteExecutionRecord[] getTestSuiteExecutionRecords(ParametersGetTSER params)
    		throws TeamRepositoryException
    {

        // The project area scopes every lookup except the item id fetch and the suite-revision
        // branch.
        IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
        IRepositoryItemService rSvc = ((IRepositoryItemService) getService(IRepositoryItemService.class));
        ITestSuiteExecutionRecordService tserSvc = ((ITestSuiteExecutionRecordService) getService(ITestSuiteExecutionRecordService.class));

        if (RestUtils.isParameterSet(params.itemId))
        {
            // Passing the state id into the handle lets fetchState read exactly that stored state;
            // without a state id the current item is fetched instead.
            ITestSuiteExecutionRecordHandle testSuiteHandle = (ITestSuiteExecutionRecordHandle) ITestSuiteExecutionRecord.ITEM_TYPE.createItemHandle(params.itemId,
                             params.stateId);
            if (testSuiteHandle != null)
            {
                ITestSuiteExecutionRecord testSuite = null;
                if (RestUtils.isParameterSet(params.stateId))
                {
                    testSuite = (ITestSuiteExecutionRecord) rSvc.fetchState(testSuiteHandle, null);
                }
                else
                {
                    testSuite = (ITestSuiteExecutionRecord) rSvc.fetchItem(testSuiteHandle, null);
                }
                return new ITestSuiteExecutionRecord[] { testSuite };
            }
            return new ITestSuiteExecutionRecord[] {};
        }
        else if (params.id != null)
        {
            ITestSuiteExecutionRecord tser = tserSvc.findTestExecutionSuiteById(params.id, params.includeArchived, projectArea);

            if (tser != null)
            {
                // When the caller supplies the state id it last saw, a mismatch with the record's
                // current state is reported as stale data, letting clients detect that someone
                // else saved the record in between.
                if (RestUtils.isParameterSet(params.stateId) && !params.stateId.equals(CommonUtils.resolveStateId(tser, rSvc)))
                    throw ExecutionRestServiceUtil.decorateStaleDataException(getItemService(), tser, null);
                return new ITestSuiteExecutionRecord[] { tser };
            }
            return new ITestSuiteExecutionRecord[] {};
        }
        else if (RestUtils.isParameterSet(params.externalId))
        {
            // The external id lookup also honours includeCloneForSnapshot, which the numeric id
            // lookup does not take.
            ITestSuiteExecutionRecord tser = tserSvc.findTestExecutionSuiteByExternalId(params.externalId, params.includeArchived,
                                    params.includeCloneForSnapshot, projectArea);
            if (tser != null)
            {
                if (RestUtils.isParameterSet(params.stateId) && !params.stateId.equals(CommonUtils.resolveStateId(tser, rSvc)))
                    throw ExecutionRestServiceUtil.decorateStaleDataException(getItemService(), tser, null);
                return new ITestSuiteExecutionRecord[] { tser };
            }
            return new ITestSuiteExecutionRecord[] {};

        }
        else if (RestUtils.isParameterSet(params.originator) && RestUtils.isParameterSet(params.owner))
        {
            // Both user ids are turned into contributor handles through the contributor service
            // before the combined lookup.
            IContributorHandle owner = ((IContributorService) getService(IContributorService.class))
                                    .fetchContributorByUserId(params.owner);
            IContributorHandle originator = ((IContributorService) getService(IContributorService.class))
                        .fetchContributorByUserId(params.originator);
            return tserSvc.findAllTestExecutionSuiteByOwnerAndOriginator(owner, originator,
                                    params.includeArchived, projectArea);
        }
        else if (RestUtils.isParameterSet(params.owner))
        {
            IContributorHandle owner = null;
            owner = ((IContributorService) getService(IContributorService.class)).fetchContributorByUserId(params.owner);
            return tserSvc.findAllTestExecutionSuiteByOwner(owner, params.includeArchived, projectArea);
        }
        else if (params.resultGroupId != null)
        {
            // fetch test suite execution record from the Execution Result group
            IExecutionResultGroupRestService.ParamsGetExecResultGroup paramsErg = new IExecutionResultGroupRestService.ParamsGetExecResultGroup();
			// Only id and project area are copied into the result group query; the result group
			// service does the scoping.
			paramsErg.id = params.resultGroupId;
			paramsErg.projectArea = params.projectArea;

            IExecutionResultGroupRestService ergSvc = (IExecutionResultGroupRestService) getService(IExecutionResultGroupRestService.class);
            IExecutionResultGroup[] ergs = ergSvc.getExecutionResultGroup(paramsErg);
            // Only the first group returned is used, and the single record returned is the one
            // that group's execution record reference points to.
            if (ergs.length > 0)
            {
                IExecutionResultGroup erg = ergs[0];
                ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(erg.getExecutionRecord(), null);
                return new ITestSuiteExecutionRecord[] { tser };
            }
            return new ITestSuiteExecutionRecord[] {};

        }
        else if (params.suiteVersionableItemId != null)
        {
        	// The versioned suite handle is built without a state; the revision, when given,
        	// narrows the match to records of that suite revision, otherwise all records of the
        	// suite are returned.
        	IVersionedTestSuiteHandle vSuiteH = (IVersionedTestSuiteHandle) IVersionedTestSuite.ITEM_TYPE.createItemHandle(
    				params.suiteVersionableItemId, null);
            if (params.testSuiteRevision != null){
                return tserSvc.findAllTSERByTestSuiteRevision(vSuiteH, params.testSuiteRevision, params.includeArchived, projectArea);
            }else{
                return tserSvc.findAllTSERByTestSuite(projectArea, params.includeArchived, vSuiteH);
            }
        }

        // no lookup criteria given: fetching all records is rejected
        String projectAreaName = ((IProjectArea)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(projectArea,null)).getName();
        // The authenticated user id is gathered for the refusal message below.
        String userid = getAuthenticatedUserId();

        // The project area name and the requesting user go both into the server log and into the
        // exception message, so a refused unbounded fetch can be traced in either place.
        LogUtils.error("com.ibm.rqm.planning.service", EXEC_TSER_FETCH_ALL_ERROR, new Object[] { projectAreaName,userid }); //$NON-NLS-1$

        throw new java.lang.IllegalArgumentException(LogUtils.getMessage("com.ibm.rqm.planning.service", //$NON-NLS-1$
        		EXEC_TSER_FETCH_ALL_ERROR, new Object[] { projectAreaName,userid }));
    }

    /**
     * Requires at least one owner id. The ids seed the value list, so an owner with no matching
     * records still gets an empty entry in the result. Owner is a UUID field, so rows are keyed by
     * the owner's item id string.
     */
    @Override
	public ExecutionStatusByFieldDTO[] getExecutionStatusGroupByOwner(
			IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException {
		if (pagingParams.ownerUUIDs == null || pagingParams.ownerUUIDs.length == 0 )
        {
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", //$NON-NLS-1$
					new Object[] { "ownerUUIDs" }));
		}
		// The query model only supplies the owner field here; the grouping itself runs in
		// getExecutionStatusGroupByField.
		BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel model = (BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel)getPagedSearchService().getQueryModel();
		List<String> ownerList = new ArrayList<String>();
		// The list is copied into a new ArrayList because getExecutionStatusGroupByField removes
		// matched values from it.
		for (String owner : pagingParams.ownerUUIDs)
		{
			
			ownerList.add(owner);
		}
		return getExecutionStatusGroupByField(pagingParams, model.owner().itemId(), ownerList, true);
	}

	/**
	 * Priority is grouped as a plain string field, so rows carry the priority text itself and
	 * records without a priority group under the empty string.
	 */
	@Override
	public ExecutionStatusByFieldDTO[] getExecutionStatusGroupByPriority(
			IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException {
		if (pagingParams.priority == null || pagingParams.priority.length == 0 )
        {
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", //$NON-NLS-1$
					new Object[] { "priority" }));
		}
		// As with owners, the requested priorities seed the placeholder list and are copied so
		// they can be removed as groups are found.
		BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel model = (BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel)getPagedSearchService().getQueryModel();
		List<String> priorityList = new ArrayList<String>();
		for (String priorityItem : pagingParams.priority)
		{
			priorityList.add(priorityItem);
		}
		return getExecutionStatusGroupByField(pagingParams, model.executionPriority(), priorityList, false);
	}

	/** Public variables */
    public static final String PROP_ELEMENT_WORKITEM = "workItemid"; //$NON-NLS-1$
    public static final String PROP_ELEMENT_WORKITEM_XTRNL_ID = "workItemExternalId"; //$NON-NLS-1$
    public static final String PROP_ELEMENT_ADAPTERID = "adapterId"; //$NON-NLS-1$
    public static final String PROP_ELEMENT_TESTSCRIPTID = "testScriptId"; //$NON-NLS-1$
    public static final String PROP_ELEMENT_EXCLUDE = "excludeStep"; //$NON-NLS-1$
    public static final String PROP_NOSCRIPT_EXECUTION= "noScriptExecution";	 //$NON-NLS-1$

    /**
     * Message key for both the log entry and the exception raised when
     * getTestSuiteExecutionRecords gets no lookup criterion at all.
     */
    private static final String EXEC_TSER_FETCH_ALL_ERROR  ="EXEC_TSER_FETCH_ALL_ERROR";	//$NON-NLS-1$
    private static final String PROPERTY_NAMECHANGED = "isNameChanged"; //$NON-NLS-1$

    /**
     * Per-call switches for toSummaryDTO and testSuiteExecutionRecordToSummaryDTO. A fresh
     * instance resolves categories and custom attributes but not the rollup result, test case
     * counts or defects, and leaves the global configuration null, which keeps toSummaryDTO on the
     * per-record current result path.
     */
    private class SummaryDTOParams
    {
    	public boolean includeTestCaseCounts; 
    	/**
    	 * Copied into the result group DTO parameters as resolveDefects, so it controls whether
    	 * defects of the current result are resolved.
    	 */
    	boolean traceabilityViewType = false;
    	public boolean isPLEEnabledInProject = false;
    	public String gcConfigValue; 
        public String processArea;
        /**
         * When true the summary carries only id and item id and every other lookup is skipped.
         */
        public boolean isPrintCmd = false;
        public boolean resolveCategories = true;
		public boolean resolveCustomAttributes = true;
		/**
		 * Defaults to false; only the search results and bulk change paths set it, which adds the
		 * last rollup result to each summary.
		 */
		public boolean resolveRollupResult;		
    }

    /**
     * Lists the records under one parent versioned suite through the inherited parent-children
     * search. Without constrainParentVTestSuite no search runs and null is handed to the page
     * builder instead.
     */
    @Override
	public final PagedSearchResultDTO getPagedTestSuiteTSERResultDTO(IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException {
		if(!RestUtils.isParameterSet(pagingParams.constrainParentVTestSuite)){
			return PagedQueryUtil.toPagedSearchResultDTO(null);
		}
	 	return getPagedParentArtifactChildrensResultDTO(pagingParams, null);

	}
    
	/**
	 * Groups by the test plan item id. Records without a plan read as a null field, which the
	 * grouping turns into the empty string; adding "Unassigned" to the value list lets
	 * getExecutionStatusGroupByField drop that placeholder when the empty-string group is the
	 * final group it closes.
	 */
	public ExecutionStatusByFieldDTO[] getExecutionStatusGroupByTestPlan(IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException 
	{
		//make sure test plan item ids were passed, unless only unassigned plans are requested
		if ((pagingParams.vTestPlanItemIds == null || pagingParams.vTestPlanItemIds.length == 0) && pagingParams.includeUnassignedTestPlan == false)
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", new Object[]{"vTestPlanItemIds"}));
		BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel model = (BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel) getPagedSearchService().getQueryModel();
		List<String> planList = new ArrayList<String>();
		// Plan ids may be absent when only unassigned records are asked for, hence the null check
		// before copying.
		if (pagingParams.vTestPlanItemIds != null) {
			for(String plan : pagingParams.vTestPlanItemIds){
				planList.add(plan);
			}
		}
		if(pagingParams.includeUnassignedTestPlan){
			planList.add("Unassigned");
		}
		
		return getExecutionStatusGroupByField(pagingParams, model.testPlan().itemId(), planList, true);
	}
    
	/**
	 * Groups by the item id of the iteration of each record's phase, not by the phase item id, so
	 * the testPhases values have to be iteration ids for their placeholder entries to be matched
	 * and removed.
	 */
	public ExecutionStatusByFieldDTO[] getExecutionStatusGroupByTestPhase(IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException
	{
		//make sure test phases were passed
		if(pagingParams.testPhases == null || pagingParams.testPhases.length == 0)
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", new Object[]{"testPhases"}));
		
		BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel model = (BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel) getPagedSearchService().getQueryModel();
		List<String> phaseList = new ArrayList<String>();
		
		for(String phase : pagingParams.testPhases)
		{
			phaseList.add(phase);
		}
		return getExecutionStatusGroupByField(pagingParams, model.phase().iteration().itemId(), phaseList, true);
	}
	
	/**
	 * Groups by the item id column that the column mapping service assigns to one category type
	 * for suite execution records in this project.
	 */
	public ExecutionStatusByFieldDTO[] getExecutionStatusGroupByCategory(ITestSuiteExecutionRecordRestService.ParamsTSERGroupByExecutionStatus pagingParams) throws TeamRepositoryException
	{
		//make sure the categories and the category type were passed
		if(pagingParams.categories == null || pagingParams.categories.length == 0 || pagingParams.categoryTypeItemId == null)
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", new Object[]{"categories or categoryTypeItemId"}));
		
		IColumnMappingService mapSvc = (IColumnMappingService) getService(IColumnMappingService.class);	
		BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel model = (BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel) getPagedSearchService().getQueryModel();
		IProjectAreaHandle paHandle = createProjectAreaHandle(pagingParams.processArea);
		ICategoryTypeHandle catTypeHandle = (ICategoryTypeHandle) ICategoryType.ITEM_TYPE.createItemHandle(pagingParams.categoryTypeItemId, null);
		// Which stored column holds a category type's values depends on the project and the type,
		// so the field is looked up here rather than taken from the query model.
		IField catTypeNameField = mapSvc.getCategoryItemIdFieldByType(paHandle, IColumnMappingService.ArtifactType.TESTSUITEEXECUTIONRECORD, model, catTypeHandle);
		
		List<String> categoryList = new ArrayList<String>();
		// each entry has the form "<categoryTypeId>:<value>,<value>,..."
		for(String category : pagingParams.categories)
		{
			// Each entry has the form type id, colon, comma-separated values; splitting at the
			// first colon only lets values contain colons. For example, with category type T1, the
			// entry "T1:High,Low" adds High and Low, while an entry for another type is ignored.
			String [] typeAndValues = category.split(":", 2);
			
			if(pagingParams.categoryTypeItemId.getUuidValue().equals(typeAndValues[0]))
			{
				String categoryDelimitedSet = typeAndValues[1];
				String [] categoryValues = categoryDelimitedSet.split(",");
				
				for (String categoryValue: categoryValues)
				{
					// A value named in several entries is listed once, so it yields one
					// placeholder at most.
					if (!categoryList.contains(categoryValue))
					{
						categoryList.add(categoryValue);
					}
				}    			
			}
		}
		return getExecutionStatusGroupByField(pagingParams, catTypeNameField, categoryList, true);
	}
	
	/**
	 * Groups execution results by the field passed in
	 * @param pagingParams		Passed in Params
	 * @param field				Field to group by.
	 * @param valueList			List of possible values for the given field. Used to populate the returned array with empty DTOs for the returned
	 * 							value list set. This is used so that columns/rollups may be created that don't have results to roll up (only choice is a value)
	 * @param isUUIDField		UUID field or not
	 * @return					one status summary per field value
	 * @throws TeamRepositoryException
	 */
	private ExecutionStatusByFieldDTO[] getExecutionStatusGroupByField(IPagedSearchRestService.PagedSearchParamWrapper pagingParams, IField field, List<String> valueList, boolean isUUIDField) throws TeamRepositoryException 
	{
		// One data query returns one row per matching record holding the grouping value and its
		// current result figures. Rows are ordered by the grouping field so that all rows of a
		// value arrive together, and the loop below closes a group each time the value changes.
		// The caller's valueList is changed in place.
		IQueryService queryService = (IQueryService) getService(IQueryService.class);
		IPagedSearchService searchService = getPagedSearchService();
		BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel model = (BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel) (searchService.getQueryModel());
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		ArrayList<Object> queryParamList = new ArrayList<Object>();
		// The filter is built from the same paged-search parameters; its argument values are
		// collected in queryParamList and handed to queryData.
		IPredicate filterPredicate = createSearchPredicate(pagingParams, query, queryParamList);
		
		// Row reads below depend on this select order: 0 grouping value, 1 result state, 2 to 6
		// passed, failed, blocked, inconclusive and attempted points, 7 result weight, 8 estimate,
		// 9 time spent, 10 record weight, 11 perm failed and 12 deferred points, 13 to 19 step
		// counts passed, failed, blocked, inconclusive, attempted, perm failed and deferred, 20
		// result step count and 21 suite step count. Inserting a select shifts every later index.
		query.select(field);
		query.select(model.currentResult().state());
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
		query.select(model.currentResult().scriptStepCountPassed());
    	query.select(model.currentResult().scriptStepCountFailed());
    	query.select(model.currentResult().scriptStepCountBlocked());
    	query.select(model.currentResult().scriptStepCountInconclusive());
    	query.select(model.currentResult().scriptStepCountAttempted());
    	query.select(model.currentResult().scriptStepCountPermFailed());
    	query.select(model.currentResult().scriptStepCountDeferred());
		
    	query.select(model.currentResult().scriptStepCount());
    	query.select(model.vSuite().scriptStepCount());
		query.filter(filterPredicate);
		// Sorting on the grouping field is what makes the single-pass grouping correct; without it
		// one value could be split into several DTOs.
		query.orderByAsc(field);
		
		// Rows are fetched 512 at a time; later pages come from fetchPage with the page token at
		// the end of the outer loop.
		IDataQueryPage countPage = queryService.queryData(query, queryParamList.toArray(), 512);
		List<ExecutionStatusByFieldDTO>fieldStatusList = new ArrayList<ExecutionStatusByFieldDTO>();
		ExecutionStatusPointsDTO tserPntDTO = null;
		ExecutionStatusCountsDTO tserCntDTO =  null;
		ExecutionStatusStepCountsDTO stepCountsDTO = null;
		ExecutionStatusByFieldDTO dto = null;
		// lastValue stays null until the first row is read, which is how the loop knows no group
		// is open yet.
		String lastValue = null;
		String newValue = null;
		String stateId = null;
		int totalCount = 0;
		long totalEstimate = 0l;
		long totalTimeSpent = 0l;
		long totalActualTimeSpent = 0l;
		// Counts the records of the current group that carry an estimate, for the estimated
		// percentage.
		int totalEstimatedTSER = 0;
		           
		int rowPosition;
		// Loops over pages; the only way out is the return once the last page has been scanned.
		while(true){
	    	for(rowPosition = 0; rowPosition < countPage.getSize(); ++rowPosition) {
	    		IDataRow dataRow = countPage.getRow(rowPosition);
	    		// UUID and string fields are read differently, and a null value in either becomes
	    		// the empty string, so records with no value form a group of their own.
	    		if (isUUIDField)
	    		{
	    			UUID itemId = dataRow.getUUID(0);
	    			if (itemId != null)
	    			{
	    				newValue = itemId.getUuidValue();
	    			} else 
	    			{
	    				newValue = "";
	    			}
	    		} else
	    		{
	    			newValue = dataRow.getString(0);  
	    			if (newValue == null)
	    			{
	    				newValue = "";
	    			}
	    		}
	    		
	        	// A new value closes the previous group, if any, and opens fresh DTOs and zeroed
	        	// totals for this one.
	        	if(lastValue == null || !lastValue.equals(newValue))
	        	{
	        		//was there a value before this one?
	        		if(lastValue != null)
	        		{
	        			tserCntDTO.setTotal(totalCount);
	        			dto.setExecutionStatusCounts (tserCntDTO);
	        			dto.setExecutionStatusPoints (tserPntDTO);
	        			dto.setExecutionStatusStepCount(stepCountsDTO);
	        			dto.setFieldValue(lastValue);
	        			dto.setTotalEstimate(totalEstimate);
	        			dto.setTotalTimeSpent(totalTimeSpent);
	        			dto.setActualTotalTimeSpent(totalActualTimeSpent);
	        			// Share of the group's records that carry an estimate, rounded: 3
	        			// estimated records out of 4 give round(300f / 4) = 75. A group with no
	        			// estimated record reports 0.
	        			dto.setEstimatedPercentage(totalEstimatedTSER > 0 ? Math.round((float)(totalEstimatedTSER*100)/totalCount) : 0);
	        			fieldStatusList.add(dto);
	        			// remove this value from the remaining list, the remaining values are added to the return list later
	        			valueList.remove(lastValue);
	        		}
	        		
	        		//set up the DTOs for the new value
	        		tserCntDTO = RestFactory.eINSTANCE.createExecutionStatusCountsDTO();
	        		tserPntDTO = RestFactory.eINSTANCE.createExecutionStatusPointsDTO();
	        		stepCountsDTO = RestFactory.eINSTANCE.createExecutionStatusStepCountsDTO();
	        		dto = RestFactory.eINSTANCE.createExecutionStatusByFieldDTO();
	        		lastValue = newValue;
	        		// Running totals restart for each group; the DTO objects themselves are
	        		// created anew above.
	        		totalCount = 0;
	        		totalEstimate = 0l;
	        		totalTimeSpent = 0l;
	        		totalActualTimeSpent = 0l;
	        		totalEstimatedTSER=0;
	        	}
	        	
	        	//use the result weight, however if it is not set we should use the record weight
	        	int weight = (dataRow.getInt(7) > 0) ? dataRow.getInt(7) : dataRow.getInt(10);
	        	// Every record adds a weight to the point total whether it has run or not; for
	        	// example a result weight of 0 with a record weight of 8 adds 8.
	        	tserPntDTO.setTotal(tserPntDTO.getTotal() + weight);
	        	// use the result step count, falling back to the suite step count
	        	int stepCounts = (dataRow.getInt(20) > 0) ? dataRow.getInt(20) : dataRow.getInt(21);
	        	// The chosen step count likewise counts toward the step total of every record, run
	        	// or not.
	        	stepCountsDTO.setTotal(stepCountsDTO.getTotal() + stepCounts);
	        	
	        	// A null state means the record has no current result, so it counts as not started
	        	// and its whole weight is unattempted.
	        	stateId = dataRow.getString(1);
	        	if(stateId == null){
	        		//not started
	        		tserCntDTO.setNotStarted(tserCntDTO.getNotStarted() + 1);
	        		tserPntDTO.setUnAttempted(tserPntDTO.getUnAttempted() + weight);
	        	}else{
	        		//others states
	        		if(IExecutionResultStateService.DefaultExecutionState.PASSED.getId().equals(stateId)){
	        			// Each known state bumps its own counter. A state id outside this list
	        			// still counts toward the group total and toward the points, but toward no
	        			// state counter.
	        			tserCntDTO.setPassed(tserCntDTO.getPassed() + 1);
	        		}
	        		else if(IExecutionResultStateService.DefaultExecutionState.FAILED.getId().equals(stateId)){
	        			tserCntDTO.setFailed(tserCntDTO.getFailed() + 1);
	        		}
	        		else if(IExecutionResultStateService.DefaultExecutionState.BLOCKED.getId().equals(stateId)){
	        			tserCntDTO.setBlocked(tserCntDTO.getBlocked() + 1);
	        		}
	        		else if(IExecutionResultStateService.DefaultExecutionState.INCONCLUSIVE.getId().equals(stateId)){
	        			tserCntDTO.setInconclusive(tserCntDTO.getInconclusive() + 1);
	        		}
	        		else if(IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId().equals(stateId)){
	        			tserCntDTO.setInProgress(tserCntDTO.getInProgress() + 1);
	        		}
	        		else if(IExecutionResultStateService.DefaultExecutionState.PARTIALLY_BLOCKED.getId().equals(stateId)){
	        			tserCntDTO.setPartiallyBlocked(tserCntDTO.getPartiallyBlocked() + 1);
	        		}
	        		else if(IExecutionResultStateService.DefaultExecutionState.INCOMPLETE.getId().equals(stateId)){
	        			tserCntDTO.setIncomplete(tserCntDTO.getIncomplete() + 1);
	        		}
	        		else if(IExecutionResultStateService.DefaultExecutionState.PERM_FAILED.getId().equals(stateId)){
	        			tserCntDTO.setPermFailed(tserCntDTO.getPermFailed() + 1);
	        		}
	        		else if(IExecutionResultStateService.DefaultExecutionState.DEFERRED.getId().equals(stateId)){
	        			tserCntDTO.setDeferred(tserCntDTO.getDeferred() + 1);
	        		}
	        		else if(IExecutionResultStateService.DefaultExecutionState.ERROR.getId().equals(stateId)){
	        			tserCntDTO.setError(tserCntDTO.getError() + 1);
	        		}
	        		else if(IExecutionResultStateService.DefaultExecutionState.PAUSED.getId().equals(stateId)){
	        			tserCntDTO.setPaused(tserCntDTO.getPaused() + 1);
	        		}
	        		
	        		// Points are summed for every record that has a state, whatever that state is.
	        		// Unattempted points add the weight minus the attempted points, so a weight of
	        		// 10 with 6 attempted adds 4.
	        		tserPntDTO.setPassed(tserPntDTO.getPassed() + dataRow.getInt(2));
	        		tserPntDTO.setFailed(tserPntDTO.getFailed() + dataRow.getInt(3));
	        		tserPntDTO.setBlocked(tserPntDTO.getBlocked() + dataRow.getInt(4));
	        		tserPntDTO.setInconclusive(tserPntDTO.getInconclusive() + dataRow.getInt(5));
	        		tserPntDTO.setAttempted(tserPntDTO.getAttempted() + dataRow.getInt(6));
	        		tserPntDTO.setPermFailed(tserPntDTO.getPermFailed() + dataRow.getInt(11));
	        		tserPntDTO.setDeferred(tserPntDTO.getDeferred() + dataRow.getInt(12));
	        		//unattempted
	        		tserPntDTO.setUnAttempted(tserPntDTO.getUnAttempted() + (weight - dataRow.getInt(6)));
	        		
	        		// step counts by state
	        		stepCountsDTO.setPassed(stepCountsDTO.getPassed() + dataRow.getInt(13)); //Passed
	        		// Step counts per state are summed the same way from columns 13 to 19.
	        		stepCountsDTO.setFailed(stepCountsDTO.getFailed() + dataRow.getInt(14)); //Failed
	        		stepCountsDTO.setBlocked(stepCountsDTO.getBlocked() + dataRow.getInt(15)); //Blocked
	        		stepCountsDTO.setInconclusive(stepCountsDTO.getInconclusive() + dataRow.getInt(16)); //Inconclusive
	        		
	        		// Perm Failed and Deferred
	        		stepCountsDTO.setPermFailed(stepCountsDTO.getPermFailed() + dataRow.getInt(18)); // Perm Failed
	        		stepCountsDTO.setDeferred(stepCountsDTO.getDeferred() + dataRow.getInt(19)); // Deferred
	        		
	        		// Attempted steps and the unattempted remainder use the step total chosen
	        		// above, so 12 steps with 9 attempted add 3 unattempted.
	        		stepCountsDTO.setAttempted(stepCountsDTO.getAttempted() + dataRow.getInt(17));
	        		stepCountsDTO.setUnAttempted(stepCountsDTO.getUnAttempted() + ( stepCounts - dataRow.getInt(17)));
	        	}
	        	
	        	// A negative estimate means none was set; only records with an estimate of zero or
	        	// more add to the total estimate and to the estimated count.
	        	long estimate = dataRow.getLong(8);
	        	if(estimate > -1l){
	        		totalEstimate += estimate;
	        		++totalEstimatedTSER;
	        	}
	        	
	        	long timeSpent = dataRow.getLong(9);
	        	if(timeSpent > -1l){
	        		//actual total records the time spent unbounded by the estimate,
	        		//the total time spent is capped by the estimate of each record
	        		totalActualTimeSpent += timeSpent;	
	        		// For example, an estimate of 60 with 90 spent adds 90 to the actual total but
	        		// only 60 to the capped total.
	        		if(timeSpent> estimate){
	        			timeSpent = estimate;
	        		}
	        		totalTimeSpent += timeSpent;
	        	}
	        	// Every row counts toward the group total, including not-started records.
	        	++totalCount;
	       }
	    	
	       // Once no further page exists the open group is stored, the placeholders are added and
	       // the array is returned.
	       if(!countPage.hasNext()){
	        	
	        	//after last record is scanned there still is an open record that needs to be stored
	        	if(dto != null){
	        		tserCntDTO.setTotal(totalCount);
	    			dto.setExecutionStatusCounts (tserCntDTO);
	    			dto.setExecutionStatusPoints (tserPntDTO);
	    			dto.setExecutionStatusStepCount(stepCountsDTO);
	    			dto.setFieldValue(lastValue);
	    			dto.setTotalEstimate(totalEstimate);
	    			dto.setTotalTimeSpent(totalTimeSpent);
	    			dto.setActualTotalTimeSpent(totalActualTimeSpent);
	    			dto.setEstimatedPercentage(totalEstimatedTSER > 0 ? Math.round((float)(totalEstimatedTSER*100)/totalCount) : 0);
	    			fieldStatusList.add(dto);
	        		
	    			// the element was in list
	    			boolean isModified = valueList.remove(lastValue);
	    			
	    			// the element was blank
	        		if( !isModified && lastValue.isEmpty())
	        		{
	        			// The empty string stands for records without a value; callers add
	        			// "Unassigned" to the value list for that case, so it is dropped here
	        			// instead of being emitted as an extra empty entry.
	        			valueList.remove("Unassigned");
	        		}
	        	}
	        	
	        	// handle items in remaining valueList
	        	for (String value:valueList)
	        	{
	        		// Values the caller asked for but no record carries get an empty DTO holding
	        		// only the field value, so a client can still show a column for them. They
	        		// come after all grouped entries, in the caller's list order.
	        		ExecutionStatusByFieldDTO tmpDTO = RestFactory.eINSTANCE.createExecutionStatusByFieldDTO();
	    			tmpDTO.setFieldValue(value);
	    			fieldStatusList.add(tmpDTO);        		
	        	}
	        	
	            return fieldStatusList.toArray( new ExecutionStatusByFieldDTO[fieldStatusList.size()] );
	        }
	        
	        // Moves to the next page of the same query; the loop then scans it, keeping the open
	        // group across the page boundary.
	        countPage = (IDataQueryPage) queryService.fetchPage(countPage.getToken(), countPage.getNextStartPosition(), 512);
	   }
	}
	
	/**
	 * Rolls up each listed record on its own and returns how many succeeded. A failure on one
	 * record is swallowed so the others still run, and its details reach the log only when debug
	 * logging is enabled.
	 */
	public int postBulkRollUpTSERResults(ITestSuiteExecutionRecordRestService.ParamsBulkRollupTSER params) throws TeamRepositoryException {
		if (!RestUtils.isParameterSet(params.projectArea)) {
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", new Object[]{"projectArea"}));
		}
		if (!RestUtils.isParameterSet(params.tserItemIds)) {
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", new Object[]{"tserItemIds"}));
		}
		
		int count = 0;
		// Each record gets a fresh single-record parameter object with the shared project area.
		for (UUID tserItemId : params.tserItemIds) {
			ITestSuiteExecutionRecordRestService.ParamsRollupTSER rollupParam = new ITestSuiteExecutionRecordRestService.ParamsRollupTSER();
			rollupParam.projectArea = params.projectArea;
			rollupParam.tserItemId = tserItemId;
			try {
				postRollUpTSERResults(rollupParam);
				++count;
			} catch (Exception ex) {
				if (log.isDebugEnabled()) {
					// The record is fetched only to put its name into the debug message.
					ITestSuiteExecutionRecordHandle tserh = (ITestSuiteExecutionRecordHandle) ITestSuiteExecutionRecord.ITEM_TYPE.createItemHandle(tserItemId, null);
					ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(tserh, null);
					log.debug("Unable to do the roll up for TSER " + tser.getName());
					log.debug(ex.getMessage());
				}
			}
		}
	
		return count;
	}

    /** {@inheritDoc} */
	public ExecutionResultGroupSummaryDTO postRollUpTSERResults(ParamsRollupTSER params) throws TeamRepositoryException {
		// Builds one rollup suite result that takes, for each step of the record's versioned
		// suite, the most relevant test case result found across the record's suite results, then
		// saves it and points the record at it. Project area and record item id are required, and
		// the caller needs the rollup action of the suite log save permission.
		if (!RestUtils.isParameterSet(params.projectArea)) {
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", //$NON-NLS-1$
					new Object[] { "projectArea" }));
		}
		if (!RestUtils.isParameterSet(params.tserItemId)) {
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", //$NON-NLS-1$
					new Object[] { "tserItemId" })); //$NON-NLS-1$
		}

		final IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE
				.createItemHandle(UUID.valueOf(params.projectArea), null);
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		final IExecutionResultGroupService ergSvc = (IExecutionResultGroupService) getService(IExecutionResultGroupService.class);
		IExecutionResultGroupRestService ergRSvc = (IExecutionResultGroupRestService) getService(IExecutionResultGroupRestService.class);
		IPermissionService permSvc = (IPermissionService) getService(IPermissionService.class);
		IOptionRestService optSvc = (IOptionRestService) getService(IOptionRestService.class);
		IIntegrationService integSvc = (IIntegrationService) getService(IIntegrationService.class);
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
        
        IInternalOslcService internalOslcSvc = (IInternalOslcService) getService(IInternalOslcService.class);
        IAuditEventService auditService = (IAuditEventService) getService(IAuditEventService.class);
        IBuildDefinitionService buildDefSvc = (IBuildDefinitionService) getService(IBuildDefinitionService.class);

		// The TSER that will get the rolled up results.
		final ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(ITestSuiteExecutionRecord.ITEM_TYPE.createItemHandle(
				params.tserItemId, null), null);
		// The permission is checked on the record's own process area before any result is read.
		permSvc.assertPermissionProcessAreaHandle(tser.getProcessArea(),
				"com.ibm.rqm.execution.testsuitelog.save", "rollup"); //$NON-NLS-1$ //$NON-NLS-2$

		IExecutionResultGroup[] ergs = null;

		// use the suite results given by the caller
		if (RestUtils.isParameterSet(params.suiteResultItemIds)) {
			// Caller-chosen results are fetched in one batch; their order in the request does not
			// matter because they are sorted next.
			IExecutionResultGroupHandle[] erghs = new IExecutionResultGroupHandle[params.suiteResultItemIds.length];
			int index = 0;
			for (UUID ergItemId : params.suiteResultItemIds) {
				erghs[index++] = (IExecutionResultGroupHandle) IExecutionResultGroup.ITEM_TYPE.createItemHandle(ergItemId, null);
			}
			IItem[] items = rSvc.fetchItems(erghs, null);

			IExecutionResultGroup ergroups[] = new IExecutionResultGroup[items.length];
			index = 0;
			for (IItem item : items) {
				ergroups[index++] = (IExecutionResultGroup) item;
			}

			// IMPORTANT: the array should be sorted based on the ID (newest first)
			Arrays.sort(ergroups, new Comparator<IExecutionResultGroup>() {
				// Higher ids sort first, so ids 7, 12 and 9 end up as 12, 9, 7. The rollup loop
				// relies on this order, since the first final-state match it meets wins.
				public int compare(IExecutionResultGroup erg1, IExecutionResultGroup erg2) {

					if (erg1.getId() < erg2.getId()) {
						return 1;
					}
					if (erg1.getId() > erg2.getId()) {
						return -1;
					}
					return 0;
				}
			});

			List<IExecutionResultGroup> ergList = new ArrayList<IExecutionResultGroup>();
			for (IExecutionResultGroup erg : ergroups) {
				// if it is not in progress state then add it
				if (!IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId().equals(erg.getState())) {
					// In-progress results are left out so a run still underway cannot supply a
					// step result.
					ergList.add(erg);
				}
			}
			ergs = ergList.toArray(new IExecutionResultGroup[ergList.size()]);
		}

		// server recomputing the ERGs
		else {
			// Without explicit ids the service finds the record's suite results; the rest of the
			// method treats ergs[0] as the newest of them.
			ergs = ergSvc.findSuiteLogInTSEROrderById(tser, false, projectArea, true);
		}

		// if there is nothing to rollup then do not rollup
		if (!RestUtils.isParameterSet(ergs)) {
			throw new TeamRepositoryException(Messages.getClientString("TSER_Rollup.2")); //$NON-NLS-1$
		}
        IExecutionResultGroup testSuiteResult = null;
        // The last rollup result is going to be the most recent suite result present on the tser
		if (!ergs[0].sameItemId(tser.getLastRollupResult(rSvc))) {
			// The new group is flagged as a rollup result and takes process area, configuration,
			// record link and weight from the record, while originator and owner are the caller.
			IExecutionResultGroup __executionResultGrp = (IExecutionResultGroup) IExecutionResultGroup.ITEM_TYPE.createItem();
			TestArtifactCommon.setCreationDate(__executionResultGrp);
			__executionResultGrp.setRollupResult(true);

			__executionResultGrp.setProcessArea(tser.getProcessArea());

			// set originator and owner before getting to planning phase
			__executionResultGrp.setOriginator(getAuthenticatedContributor());
			__executionResultGrp.setOwner(getAuthenticatedContributor());

			__executionResultGrp.setConfiguration(tser.getConfiguration());
			// the execution record and result is the same and the only link between the parent and child
			__executionResultGrp.setExecutionRecord(tser);

			__executionResultGrp.setWeight(tser.getWeight());

			String trimmed = Util.trimToSmallString(tser.getName());
			// The name starts from the record name, trimmed to the small-string limit, and is made
			// unique among result groups in the project.
			trimmed = ergSvc.nameUniquenessConstraint(projectArea, __executionResultGrp, trimmed, true);
			__executionResultGrp.setName(trimmed);

			// Maps the item id of every suite result that supplied at least one step to that
			// result, so the later pass can list the contributors and derive a shared build
			// record.
			final HashMap<String, IExecutionResultGroup> resultUsedForRollUp = new HashMap<String, IExecutionResultGroup>();
			IVersionedTestSuite vSuite = (IVersionedTestSuite) rSvc.fetchItem(tser.getVSuite(), null);
			ITestSuite suiteLimitedProperty = (ITestSuite) rSvc.fetchItem(vSuite.getTestSuite(), null);
			// The suite's current state is stored as the historical suite of the rollup.
			__executionResultGrp.setHistoricalTestSuite(suiteLimitedProperty);

			// Plan and historical plan are set only when the record has a plan.
			if (tser.getTestPlan() != null) {
				__executionResultGrp.setVTestPlan(tser.getTestPlan());
				IVersionedTestPlan vPlan = (IVersionedTestPlan) rSvc.fetchItem(tser.getTestPlan(), null);
				ITestPlan plan = (ITestPlan) rSvc.fetchItem(vPlan.getTestPlan(), null);
				__executionResultGrp.setHistoricalTestPlan(plan);
			}

			__executionResultGrp.setSequentialExecution(suiteLimitedProperty.isSequentialExecution());
			// New element indexes are consecutive from 0 over the steps that found a result, so a
			// step with no result leaves no gap.
			int index = 0;
			List<ITestExecutionSuiteElement> newElements = new ArrayList<ITestExecutionSuiteElement>();
			List<ITestSuiteStep> steps = vSuite.getSteps();
			// Map to determine if any of the steps is present twice in the test cases
			Map<String, Boolean> stepMap = new HashMap<String, Boolean>();
			for (final ITestSuiteStep step : steps) {

				IVersionedTestCaseHandle vTestCase = step.getVTestCase();
				IVersionedExecutionScriptHandle vScript = step.getVScript();

				// A step is identified by its test case plus its script, or by the test case alone
				// when it has no script. Two steps with the same key cannot be told apart in the
				// suite results, so the rollup refuses the whole suite with a message naming the
				// test case and, when present, the script.
				String key = vTestCase.getItemId().getUuidValue();
				if (vScript != null) {
					key += vScript.getItemId().getUuidValue();
				}
				Boolean isPresent = stepMap.get(key);
				if (RestUtils.isParameterSet(isPresent)) {
					IExecutionScript script = null;
					if (vScript != null) {
						IVersionedExecutionScript versionedScript = (IVersionedExecutionScript) rSvc.fetchItem(vScript, null);
						script = (IExecutionScript) rSvc.fetchItem(versionedScript.getExecutionScript(), null);
					}
					IVersionedTestCase versionedCase = (IVersionedTestCase) rSvc.fetchItem(vTestCase, null);
					ITestCase testcase = (ITestCase) rSvc.fetchItem(versionedCase.getTestCase(), null);

					// cannot rollup, so just throw an exception
					if (script != null) {
						String errorMessage = Messages.getClientString("TSER_Rollup.1", new Object[] { testcase.getName(), script.getName() }); //$NON-NLS-1$
						throw new TeamRepositoryException(errorMessage);
					} else {
						String errorMessage = Messages.getClientString("TSER_Rollup.4", new Object[] { testcase.getName() }); //$NON-NLS-1$
						throw new TeamRepositoryException(errorMessage);
					}
				}
				stepMap.put(key, Boolean.TRUE);

				// use the first result in a final state; a deferred result is only kept as a fallback
				boolean isPassed = false;
				ITestExecutionSuiteElement rollupElement = null;
				IExecutionResult rollupResult = null;
				IExecutionResultGroup rollUpResultGroup = null;

				// Suite results are scanned newest first. Within one result only the first element
				// matching the step is looked at: a final state ends the search, while a deferred
				// match is kept but scanning continues into older results, where a later deferred
				// or final match replaces it. Matches in any other state, or without a state, end
				// the scan of that result's elements but leave the step's pick unchanged.
				for (IExecutionResultGroup erg : ergs) {
					List<ITestExecutionSuiteElement> elements = erg.getElements();
					for (ITestExecutionSuiteElement element : elements) {
						// Elements that never produced a task result cannot supply one.
						if (element.getTaskResult() == null) {
							continue;
						}
						IExecutionTaskResultHandle erh = element.getTaskResult();
						IExecutionResult er = (IExecutionResult) rSvc.fetchItem(erh, null);

						ITestcaseExecutionRecord tcer = (ITestcaseExecutionRecord) rSvc.fetchItem(er.getExecutionRecord(), null);
						// A match needs the same versioned test case and the same script, where
						// both the step and the element having no script also counts as the same.
						if (vTestCase.sameItemId(tcer.getTestCase())
								&& ((vScript == null && element.getVScript() == null) || (vScript != null && element.getVScript() != null && vScript
										.sameItemId(element.getVScript())))) {

							if (er.getState() != null) {
								// The state is fetched complete because only its id decides
								// between final and deferred.
								IExecutionResultState state = (IExecutionResultState) rSvc.fetchItem(er.getState(), IRepositoryItemService.COMPLETE);
								String result = state.getId();
								if (result.equals(IExecutionResultStateService.DefaultExecutionState.PASSED.getId())
										|| result.equals(IExecutionResultStateService.DefaultExecutionState.FAILED.getId())
										|| result.equals(IExecutionResultStateService.DefaultExecutionState.PERM_FAILED.getId())
										|| result.equals(IExecutionResultStateService.DefaultExecutionState.ERROR.getId())
										|| result.equals(IExecutionResultStateService.DefaultExecutionState.PAUSED.getId())
										|| result.equals(IExecutionResultStateService.DefaultExecutionState.BLOCKED.getId())
										|| result.equals(IExecutionResultStateService.DefaultExecutionState.INCONCLUSIVE.getId())
										|| result.equals(IExecutionResultStateService.DefaultExecutionState.INCOMPLETE.getId())) {
									rollupElement = element;
									rollupResult = er;
									rollUpResultGroup = erg;
									isPassed = true;
								} else if (result.equals(IExecutionResultStateService.DefaultExecutionState.DEFERRED.getId())) {

									rollupElement = element;
									rollupResult = er;
									rollUpResultGroup = erg;
								}
							}

							break; // this breaks out of the element for loop, as we found our result
						}
					}
					if (isPassed) {
						break; // break out of passed as we found what we want for a result
					}
				}

				// if we found an element then create a new one
				if (rollupElement != null) {

					// Steps with no usable result are left out of the rollup entirely. The
					// supplying result is recorded once; later steps taken from the same result
					// keep the first entry.
					if (resultUsedForRollUp.get(rollUpResultGroup.getItemId().getUuidValue()) == null) {
						resultUsedForRollUp.put(rollUpResultGroup.getItemId().getUuidValue(), rollUpResultGroup);
					}

					// The new element points at the same execution record and task result as the
					// chosen element and keeps its adapter and owner, but takes the suite step's
					// script handle.
					ITestExecutionSuiteElement newElement = (ITestExecutionSuiteElement) ITestExecutionSuiteElement.HELPER_TYPE.createHelper();
					newElement.setExecutionRecord(rollupElement.getExecutionRecord());
					newElement.setTaskResult(rollupResult);
					newElement.setIndex(index++);
					newElement.setAdapterId(rollupElement.getAdapterId());
					newElement.setVScript(vScript);
					newElement.setOwner(rollupElement.getOwner());
					newElements.add(newElement);
				}
			}

			__executionResultGrp.getElements().addAll(newElements);

			IExecutionResultStateService resultStateSvc = (IExecutionResultStateService) getService(IExecutionResultStateService.class);
			// The shared suite-result helper fills in the group's derived state, points and end
			// time from the collected elements before the group is saved.
			ExecutionRestServiceUtil.rollupStatePointsAndEndTimeForSuiteResult(rSvc, resultStateSvc, __executionResultGrp, true);

			// collect the suite results used for the rollup and the build record they have in common
			final List<IExecutionResultGroup> rollupResults = new ArrayList<IExecutionResultGroup>();
			IBuildRecordHandle buildHandle = null;
			// Walking ergs in their newest-first order keeps rollupResults in that order too.
			for (IExecutionResultGroup __erg : ergs) {
				// first get the rollup from results, this is used to set rolled up stuff
				IExecutionResultGroup resultRollup = resultUsedForRollUp.get(__erg.getItemId().getUuidValue());

				// Is this used for rollup?
				if (resultRollup != null) {
					rollupResults.add(resultRollup);

					IItemHandle brH = ExecutionBuildInfoUtil.resolveLocalBuildRec(this.getPublicRepositoryURL(), resultRollup, resultRollup,
							linkService, integSvc, internalOslcSvc, rSvc);
					// The first contributing result sets the candidate build record, and any later
					// one with no build record or a different one clears it, so the rollup is
					// linked to a build only when every contributor shares it. Results on builds B
					// and B keep B, while B and none give null.
					if (rollupResults.size() == 1) {
						buildHandle = (IBuildRecordHandle) brH;
					} else {
						if ((brH != null && !brH.sameItemId(buildHandle)) || (brH == null)) {
							buildHandle = null;
						}
					}

				}

			}

			// The rollup starts at the earliest start time among the contributing results.
			long startTime = rollupResults.get(0).getStartTime();
			for (IExecutionResultGroup erg : rollupResults) {
				if (erg.getStartTime() < startTime) {
					startTime = erg.getStartTime();
				}
			}

			__executionResultGrp.setStartTime(startTime);

			// Append the currently executed ones to our "rolled up from" list
			__executionResultGrp.getRollupFromPreviousResults().addAll(rollupResults);

			((IExecutionResultGroupRestService) getService(IExecutionResultGroupRestService.class)).setPlanAndPhase(__executionResultGrp);
            // Final copies so the transaction closure below can use them.
            final IExecutionResultGroup erg = __executionResultGrp;
            final IBuildRecordHandle buildRecH = buildHandle;
            // Build link, group save and record update run inside one transaction.
            testSuiteResult = ((IExecutionResultGroup) runInTransaction(false, new ITransactionRunnable<IExecutionResultGroup>() {
               
                /* (non-Javadoc)
                 * @see com.ibm.team.repository.service.ITransactionRunnable#run()
                 */
                public IExecutionResultGroup run() throws TeamRepositoryException {
                    //Set the buildrecord
                    if (buildRecH != null) {
                        ExecutionBuildInfoUtil.setExecutionResultGroupBuildRecordURILink(projectArea, rSvc, buildRecH, erg, auditService, 
                                                                             internalOslcSvc, linkService, buildDefSvc, true);
                    }
                    
                    // The saved group is what the record is pointed at; the unsaved one has no
                    // stored state yet.
                    IExecutionResultGroup savedERG = ergSvc.save(erg);
                    
                    // The record fetched at the start is turned into a working copy here, so its
                    // fields are set on top of the state read before the rollup was built.
                    ITestSuiteExecutionRecord workingcopy = (ITestSuiteExecutionRecord) tser.getWorkingCopy();
                    // if we are suppose to set appropriately 
                    if (PlanningRestUtil.isSetRollupResultAsCurrentResult(optSvc, projectArea.getItemId())) {
                        // The project option decides whether the rollup also becomes the current
                        // result; it becomes the last rollup result in either case, which is what
                        // the early check above compares against on the next call.
                        workingcopy.setCurrentResult(savedERG);
                    }
                    workingcopy.setLastRollupResult(savedERG);
                    ((ITestSuiteExecutionRecordService) getService(ITestSuiteExecutionRecordService.class)).save(workingcopy);
                    return savedERG;
                }
            }));            

		} else {
			// The newest result already is the last rollup, so it is summarised as is.
			testSuiteResult = ergs[0];
		}

		// The returned summary leaves out results, requests, test cases, plan, phase,
		// configuration, scripts and elements; only the group's own summary fields are filled.
		IExecutionResultGroupRestService.ToDTOParams dtoParams = new IExecutionResultGroupRestService.ToDTOParams();
		dtoParams.includeResult = false;
		dtoParams.includeFullResult = false;
		dtoParams.includeRequest = false;
		dtoParams.includeTestcase = false;
		dtoParams.includeTestPlan = false;
		dtoParams.includeTestPhase = false;
		dtoParams.includeConfiguration = false;
		dtoParams.includeTestScript = false;
		dtoParams.includeFullTestcase = false;
		dtoParams.includeElements = false;
		dtoParams.includeFlattenedTestCase = false;
		// we won't pass the flag include sub elements as
		// we are only passing info regarding the main one
		ExecutionResultGroupSummaryDTO[] dtos = ergRSvc.toSummaryDTO(new IExecutionResultGroup[]{testSuiteResult}, dtoParams);

		return dtos[0];
    }

	/**
	 * Reports for each record item id whether its test case execution records need synchronising
	 * with the suite, as TestSuiteUtils decides. Results come back in the order of the ids given.
	 */
	@Override
	public TCERSynchStatusForTSERDTO[] getTSERSynchWithTCERStatus(ParamsSynchTSER params) throws TeamRepositoryException {

		if (params.projectArea == null || params.projectArea.isEmpty()) {
			throw new TeamRepositoryException("Project Area cannot be empty");
		}
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE
				.createItemHandle(UUID.valueOf(params.projectArea), null);
		
		boolean retval = false;
		TCERSynchStatusForTSERDTO tmpDTO = null;
		List<TCERSynchStatusForTSERDTO> retTserList = new ArrayList<TCERSynchStatusForTSERDTO>();
		
		// One utility instance serves every record in the request.
		TestSuiteUtils tsUtils = new TestSuiteUtils(this, rSvc);
		
		for(UUID tserItemID : params.tserItemIds) {
			
			// Resetting the retval param to false
			retval = false;
			
			// Create DTO object
			tmpDTO = RestFactory.eINSTANCE.createTCERSynchStatusForTSERDTO();
			// The DTO is keyed by the record item id so callers can match answers to their
			// request.
			tmpDTO.setInternalId(tserItemID);

			// Get the TSER handle
			ITestSuiteExecutionRecordHandle tserHandle = (ITestSuiteExecutionRecordHandle)ITestSuiteExecutionRecord.ITEM_TYPE.createItemHandle(tserItemID, null);
			ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(tserHandle, null);
			
			// Calculate the boolean for TSER sync with TCER status
			retval = tsUtils.checkTSERsynchWithTCER(tser, projectArea);
			
			// Add boolean to DTO
			tmpDTO.setSynchRequired(retval);
			// Add DTO to DTO List
			retTserList.add(tmpDTO);
		}
		return retTserList.toArray(new TCERSynchStatusForTSERDTO[retTserList.size()]);
	}

    /**
     * Copy Test suite Execution record under same plan
     * 
     * @param params
     *            the project area, the item ids and the test phase
     * @return the number of test suite execution records created
     * @throws TeamRepositoryException
     */
    public int postCopyTSERUnderSamePlan(ParamsTSERCopy params) throws TeamRepositoryException
    {
        //Validate input
        if (!RestUtils.isParameterSet(params.tserItemIds))
        {
            throw new TeamRepositoryException(Messages.getClientString("Execution_TSER_No_ItemIds")); //$NON-NLS-1$
        }
        if(!RestUtils.isParameterSet(params.testPhase)){
            throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", new Object[] { "testPhase" })); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Copies each listed record into a new record with the same suite, plan, configuration and
        // most attributes but the given test phase. Records are copied one by one by the visitor
        // below; a record that exhausts its retries or would duplicate an existing one is skipped
        // rather than failing the request, so the returned count can be lower than the number of
        // ids.
        List<IItemHandle> tserHandleList = new ArrayList<IItemHandle>();
        for (final UUID itemId: params.tserItemIds)
        {
            tserHandleList.add( (IItemHandle) ITestSuiteExecutionRecord.ITEM_TYPE.createItemHandle(itemId, null));
        }
        
        // A local holder class because the anonymous visitor can only capture final variables but
        // still has to increase the count.
        class Count {
        	public int value;
        }
        final Count count = new Count();
        count.value = 0;
        
        final IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        final IPermissionService permSvc = (IPermissionService) getService(IPermissionService.class);
        final IBucketLockService lockSvc = (IBucketLockService) getService(IBucketLockService.class);
        final ITestSuiteExecutionRecordService tserSvc = (ITestSuiteExecutionRecordService) getService(ITestSuiteExecutionRecordService.class);
        final IProjectAreaHandle projectArea = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.projectArea), null);
        final UUID uuid = UUID.valueOf(params.testPhase);
        final ITestPhaseHandle phase = (ITestPhaseHandle)ITestPhase.ITEM_TYPE.createItemHandle(uuid, null);
        final IQueryService queryService = (IQueryService) this.getService(IQueryService.class);
        // Loads once every non-archived custom attribute defined for suite execution records in
        // this project, so each copy can check which of them the original carries. The two
        // placeholders are filled from queryParams in order: scope, then project area.
        BaseCustomAttributeQueryModel.CustomAttributeQueryModel model = BaseCustomAttributeQueryModel.CustomAttributeQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        List<Object> queryParams = new ArrayList<Object>();
        ItemScope scope = ItemScope.TESTSUITE_EXECUTIONRECORD_LITERAL;
        IPredicate predicate = model.scope()._eq(query.newEnumArg());
        queryParams.add(scope);
        predicate = predicate._and(model.projectArea()._eq(query.newItemHandleArg()));
        queryParams.add(projectArea);
        predicate = predicate._and(model.archived()._isFalse());
        query.filter(predicate);
        // The page size is effectively unlimited, and getAllItemsForPages gathers every page
        // anyway.
        IItemQueryPage page = queryService.queryItems(query, queryParams.toArray(), Integer.MAX_VALUE);
        final List<IItem> attrs = getAllItemsForPages(page);
        
        ItemVisitor tserVisitor = new ItemVisitor() {
            public void processItem(IItem item) throws TeamRepositoryException
            {
                ITestSuiteExecutionRecord oldTSER = (ITestSuiteExecutionRecord) item;
                ProcessContextParameterWrapper processParam = new ProcessContextParameterWrapper();
                processParam.teamArea = oldTSER.getProcessArea().getItemId().getUuidValue();
                processParam.projectArea = params.projectArea;
                // Creating a copy needs the create action of the record save permission on the
                // original's process area.
                permSvc.assertPermissionProcessAreaHandle(oldTSER.getProcessArea(), "com.ibm.rqm.execution.tser.save", "create"); //$NON-NLS-1$ //$NON-NLS-2$
                // The copy is a new item rather than a working copy of the old one: item id,
                // execution history and current result are not carried over, while name, owner,
                // weight, priority, estimate, plan, summary and categories are.
                ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord) ITestSuiteExecutionRecord.ITEM_TYPE.createItem();
                TestArtifactCommon.setCreationDate(tser);
                tser.setERecordType(ExecutionRecordType.TESTSUITEEXECUTIONRECORD_LITERAL);
                tser.setProcessArea(oldTSER.getProcessArea());
                tser.setOriginator(getAuthenticatedContributor());
                tser.setConfiguration(oldTSER.getConfiguration());
                tser.setVSuite(oldTSER.getVSuite());
                // The copy starts from the original's name and gets a unique variant if that name
                // is already taken in the project.
                String name = tserSvc.nameUniquenessConstraint(projectArea, tser, oldTSER.getName(), true);
                tser.setName(name);
                tser.setOwner(oldTSER.getOwner());
                tser.setWeight(oldTSER.getWeight());
                tser.setExecutionPriority(oldTSER.getExecutionPriority());
                tser.setEstimate(oldTSER.getEstimate());
                tser.setTestPlan(oldTSER.getTestPlan());
                tser.setSummary(oldTSER.getSummary());
                tser.setPhase(phase);
                tser.getCollections().addAll(oldTSER.getCollections());
                
                
                // A custom attribute is copied only when the original carries it, together with
                // its value.
                for (IItem attr : attrs) {
                    ICustomAttribute cAttr = (ICustomAttribute) attr;
                    if (CustomAttributeItemUtil.hasCustomAttribute(oldTSER, cAttr)) {
                        tser.addCustomAttribute(cAttr);
                        tser.setValue(cAttr, oldTSER.getValue(cAttr));
                    }
                }
               
                // Up to ten attempts. Stale data or a lock collision retries, while a duplicate
                // record abandons this copy; after a collision the duplicate check is repeated
                // outside the lock, and a duplicate found then also abandons the copy.
                boolean done = false;
                int exceptionCount = 0;
                do {
	                try {
				        postTSER(tser, phase, projectArea, lockSvc, tserSvc);
				        ++count.value;
			            done = true;
	                } catch (StaleDataException e) {
	                	if (++exceptionCount >= 10) return;
	                } catch (DuplicateResourceException e) {
	                	return;
	                } catch (BucketLockCollisionException e) {
	                	if (++exceptionCount >= 10) return;
	                    ITestSuiteExecutionRecord existingTSER = tserSvc.findDuplicateTestSuiteExecutionRecord(tser.getVSuite(), tser.getTestPlan(), phase, tser.getConfiguration(), false, projectArea);
	                    if (existingTSER != null && ! existingTSER.sameItemId(tser)) {
	                    	return;
	                    }
	                }
                } while (! done);
            }          
        };

        tserVisitor.fetchAndProcess(tserHandleList.toArray(new IItemHandle[tserHandleList.size()]), rSvc);

        return count.value;
    }
    
    private ITestSuiteExecutionRecord postTSER(final ITestSuiteExecutionRecord tser, final ITestPhaseHandle phase, 
    		final IProjectAreaHandle projectArea, IBucketLockService lockSvc, final ITestSuiteExecutionRecordService tserSvc) throws TeamRepositoryException {
	    // The lock name is derived from the four fields that identify a record, so only saves for
	    // the same combination contend for it.
	    String bucketLockString = ExecutionRestServiceUtil.getBucketLockStringForTSER(tser.getVSuite(), tser.getTestPlan(), tser.getConfiguration(), phase);
	    final ITestSuiteExecutionRecord currentTSER = tser;
	    // Saves a new or changed record under that bucket lock, so concurrent saves for one
	    // combination are serialised and the duplicate check inside sees the other's result. A
	    // record with the same combination and a different item id makes it throw
	    // DuplicateResourceException instead of saving.
	    ITestSuiteExecutionRecord returnedTSER = (ITestSuiteExecutionRecord) lockSvc.runInTransactionS(new ITransactionRunnable<ITestSuiteExecutionRecord>() {
	            @Override
	            public ITestSuiteExecutionRecord run() throws TeamRepositoryException {
	            	ITestSuiteExecutionRecord existingTSER = tserSvc.findDuplicateTestSuiteExecutionRecord(currentTSER.getVSuite(), currentTSER.getTestPlan(), phase, currentTSER.getConfiguration(), false, projectArea);
	            	if (existingTSER != null && ! existingTSER.sameItemId(currentTSER)) {
	            		throw new DuplicateResourceException(existingTSER);
	            	}
	            	
	                return (ITestSuiteExecutionRecord) tserSvc.save(currentTSER);
	            }
	        }, projectArea, ITestSuiteExecutionRecord.ITEM_TYPE.getName(), bucketLockString);
	    return returnedTSER;
    }

    /**
     * Returns records of the resolved project area modified after the given date, honouring
     * includeArchived.
     */
    public ITestSuiteExecutionRecord[] getTestSuiteExecutionRecordsModifiedSince(Date modifiedSince, ParametersGetTSER params) throws TeamRepositoryException {
        IRepositoryItemService rSvc = getItemService();
        IProjectAreaHandle projectArea = (IProjectAreaHandle) ProcessUtil.getProjectAreaHandle(rSvc, params);
		ITestSuiteExecutionRecordService executionSvc =  (ITestSuiteExecutionRecordService) getService(ITestSuiteExecutionRecordService.class);
		return executionSvc.findAllTestExecutionSuiteModifiedSince(modifiedSince, params.includeArchived, projectArea);
    }
    
    /**
     * Entry point for transactional batch saves. isExecution is forced to false, so a save that
     * names no categories still has the project's required categories asserted in modifyTSER.
     */
    @Override
    public ITransactionStatus save(TransactionItem item, ParametersPostTSER wrapper) throws TeamRepositoryException {
        wrapper.isExecution = false;
        TestSuiteExecutionRecordDTO result = postTestSuiteExecutionRecordDTO(wrapper);
        // The status carries the saved record's item id and its DTO.
        return new TransactionStatus(Status.OK_STATUS, UUID.valueOf(result.getItemId()), (EObject) result);
    }

    /**
     * A duplicate is not an error here: the existing record is converted instead and the DTO flags
     * it through setDuplicateRecord.
     */
    public TestSuiteExecutionRecordDTO postTestSuiteExecutionRecordDTO(ParametersPostTSER params) throws TeamRepositoryException {
    	ITestSuiteExecutionRecord ser;
    	boolean isDuplicate = false;
    	try {
    		ser = postTestSuiteExecutionRecordEx(params);
    	} catch (DuplicateResourceException e) {
    		isDuplicate = true;
    		ser = (ITestSuiteExecutionRecord) e.getItem();
    	}
    	
        TestSuiteExecutionRecordDTO dto = testSuiteExecutionRecordToDTO(ser , params);
    	dto.setDuplicateRecord(isDuplicate);
    	return dto;
    }
    
    /**
     * Same save as postTestSuiteExecutionRecord, but DuplicateResourceException reaches the
     * caller.
     */
    public ITestSuiteExecutionRecord postTestSuiteExecutionRecordEx(final ParametersPostTSER params) throws TeamRepositoryException, DuplicateResourceException {
        return postTestSuiteExecutionRecordImpl(params);
    }

    /**
     * Returns the existing record when the requested combination is already taken.
     */
    public ITestSuiteExecutionRecord postTestSuiteExecutionRecord(final ParametersPostTSER params) throws TeamRepositoryException {
    	try {
    		return postTestSuiteExecutionRecordImpl(params);
    	} catch (DuplicateResourceException e) {
    		return (ITestSuiteExecutionRecord) e.getItem();
    	}
    }
    
    /**
     * Runs the save with the request's component UUID made active for the duration of the call.
     */
    private ITestSuiteExecutionRecord postTestSuiteExecutionRecordImpl(final ParametersPostTSER params) throws TeamRepositoryException {
        IQualityManagerConfigurationExecutionService qmConfigService = (IQualityManagerConfigurationExecutionService)getService(IQualityManagerConfigurationExecutionService.class);
               
        return (ITestSuiteExecutionRecord) qmConfigService.runWithActiveSubcomponentUUID(new Callable<ITestSuiteExecutionRecord>() {
			@Override
			public ITestSuiteExecutionRecord call() throws Exception {
				return postTestSuiteExecutionRecordImplInternal(params);
			}
        }, params.componentUUID);
    }
    
	/**
	 * Creates or loads the record, applies name uniqueness and the stale-state check, then runs
	 * the real update inside the record save advisable operation so process advisors and
	 * preconditions can veto it. The action reported is create or edit. After the save an optional
	 * predecessor configuration is recorded, test case execution records are created for new
	 * records when the project option is on, and the record is fetched afresh.
	 */
	private ITestSuiteExecutionRecord postTestSuiteExecutionRecordImplInternal(final ParametersPostTSER params) throws TeamRepositoryException {
    	final List<String> actions = new ArrayList<String>();

        final SaveOperationParameters<ITestSuiteExecutionRecord> saveParams = new SaveOperationParameters<ITestSuiteExecutionRecord>();
        
        boolean newTSER = params.newTestExecutionSuite;
        
        // A new record cannot be created without the versioned suite it runs.
        if (newTSER && ! RestUtils.isParameterSet(params.suiteVersionableItemId)) {
        	throw new TeamRepositoryException(Messages.getClientString("TSERRS_SUITENOTPROVIDED"));
        }
        
        IRepositoryItemService rSvc = (IRepositoryItemService) getItemService();
        IOptionRestService optionRestService = (IOptionRestService) getService(IOptionRestService.class);
		IProcessAreaHandle processAreaHandle = ProcessUtil.getProcessContextHandle(params);
        // Only the project area property of the process area is read.
        IProcessArea processArea =ProcessAreaRepository.make(getItemService()).read(processAreaHandle, new String[] { ProcessAreas.Properties.projectArea() });
        IProjectAreaHandle projectArea = (IProjectAreaHandle) processArea.getProjectArea();
        ITestSuiteExecutionRecordService tserSvc = (ITestSuiteExecutionRecordService) getService(ITestSuiteExecutionRecordService.class);
        final ITestSuiteExecutionRecord tser;
        if (newTSER) {
            actions.add("create"); //$NON-NLS-1$
            // The service creates the record with the trimmed name. An originator given as an item
            // id replaces the caller; if that handle does not resolve, the originator stays
            // whatever the service set.
            tser = tserSvc.createTestExecutionSuite(projectArea, Util.trimToSmallString(params.name));
            if (RestUtils.isParameterSet(params.originator)) {
                IContributorHandle originator = (IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, params.originator, null);
                if(originator != null) {
                    tser.setOriginator(originator);
                }
               
            } else {
                tser.setOriginator(getAuthenticatedContributor());
            }
            tser.setProcessArea(processAreaHandle);
            
        } else {
            actions.add("edit"); //$NON-NLS-1$
            // Edits locate the record by item id, then numeric id, then external id; the numeric
            // and external id lookups exclude archived records.
            if (RestUtils.isParameterSet(params.itemId))
            {
                ITestSuiteExecutionRecordHandle testSuiteHandle = (ITestSuiteExecutionRecordHandle) ITestSuiteExecutionRecord.ITEM_TYPE.createItemHandle(UUID.valueOf(params.itemId), null);
                tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(testSuiteHandle, null);
            }
            else if (RestUtils.isParameterSet(params.id))
            {
                tser = tserSvc.findTestExecutionSuiteById(params.id, false, projectArea);
            }
            else
            {
                tser = tserSvc.findTestExecutionSuiteByExternalId(params.externalId, false, false, projectArea);
            }
        }
        // The requested name is replaced inside params by a unique variant, and modifyTSER later
        // reads it from there; buildUniqueName is passed through to the service.
        if (RestUtils.isParameterSet(params.name)) {
            String trimmed = Util.trimToSmallString(params.name.trim());
            params.name = tserSvc.nameUniquenessConstraint(projectArea, tser, trimmed, params.buildUniqueName);
        }

        // For edits, a client state id that no longer matches the stored state is reported as
        // stale data before any change is made.
        if (!newTSER && RestUtils.isParameterSet(params.stateId)) {
            if (!params.stateId.equals(CommonUtils.resolveStateId(tser,rSvc))) {
                throw ExecutionRestServiceUtil.decorateStaleDataException(getItemService(), tser, null);
            }
        }
        
        // The advisors see the record and, for new records, the suite handle through saveParams;
        // the operation writes the saved record back into saveParams, which is where it is read
        // afterwards.
        saveParams.setItem(tser);
        IVersionedTestSuiteHandle vSuiteH = null;
        if (newTSER) {
            vSuiteH = (IVersionedTestSuiteHandle) IVersionedTestSuite.ITEM_TYPE.createItemHandle(params.suiteVersionableItemId,null);
        	saveParams.setvSuiteHandle(vSuiteH);
        }
        IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class)).getServerProcess(processArea);

        try
        {
            serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.execution.tser.save", saveParams, processArea) { //$NON-NLS-1$
                public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
                    ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord) saveParams.getItem();
                    ITestSuiteExecutionRecord newItem =  doPostTestSuiteExecutionRecord(tser,params);
                    saveParams.setItem(newItem);
                    return null;
                }
                
                public String[] getActions() throws TeamRepositoryException {
                    return actions.toArray(new String[actions.size()]);
                }
            });
        }
        catch (TeamOperationCanceledException e) {
            // A veto arrives as TeamOperationCanceledException and is rethrown with the detailed
            // message taken from the operation report.
            IOperationReport report = e.getReport();
            String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
            throw new TeamRepositoryException(message, e);
        }

        ITestSuiteExecutionRecord createdTser = (ITestSuiteExecutionRecord) saveParams.getItem();

        // When the request names a configuration it was merged from, that is recorded as the
        // predecessor of the saved record.
        if (RestUtils.isParameterSet(params.mergedFromConfigItemId)) {
            setPredecessorConfiguration(createdTser , params.mergedFromConfigItemId, rSvc, (IConfigurationAwareRepositoryItemService) getService(IConfigurationAwareRepositoryItemService.class));
        }
        
        TestSuiteUtils tsUtils = new TestSuiteUtils(this, rSvc);
        // Test case execution records are created only for new records and only when the project
        // enables creating them together with suite records.
        if(newTSER && PlanningRestUtil.isCreateTCERWithTSEREnabled(optionRestService, projectArea.getItemId())) {
			tsUtils.createTCERForTSER(createdTser, projectArea, null, null, params.calculateDeafaultScript, false);				
		}
		
        // Fetched again so the caller gets the record as stored after all the steps above.
        createdTser = (ITestSuiteExecutionRecord) rSvc.fetchItem(createdTser, null);

        return createdTser;    
    }
    

    /**
     * Runs test case execution record creation for each listed suite record. It is allowed only
     * when the project enables creating them with suite records; an empty project area or a
     * disabled option fails the whole call before any record is touched.
     */
    public void postSynchTCERforTSER(final ParamsSynchTSER params) throws TeamRepositoryException {
       
        if(params.projectArea != null && !params.projectArea.isEmpty()){
        	IRepositoryItemService rSvc = getItemService();
        	IOptionRestService optionRestService = (IOptionRestService) getService(IOptionRestService.class);
        	IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.projectArea), null);
        	
        	if(PlanningRestUtil.isCreateTCERWithTSEREnabled(optionRestService, projectArea.getItemId())) {
        		TestSuiteUtils tsUtils = new TestSuiteUtils(this, rSvc);
	            for(UUID tserItemID : params.tserItemIds) {
	            	ITestSuiteExecutionRecordHandle tserHandle = (ITestSuiteExecutionRecordHandle) ITestSuiteExecutionRecord.ITEM_TYPE.createItemHandle(tserItemID, null);
	            	ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(tserHandle, null);
	            	tsUtils.createTCERForTSER(tser, projectArea, null, null, false, false);
	            }
	
        	}else{
        		throw new TeamRepositoryException("Create TCER with TSER option is not enabled for this project area");
        	}
        }else{
        	throw new TeamRepositoryException("Project Area cannot be empty");
        }
    }
    
    private ITestSuiteExecutionRecord doPostTestSuiteExecutionRecord(final ITestSuiteExecutionRecord tser, final ParametersPostTSER params) throws TeamRepositoryException {
        IQualityManagerConfigurationExecutionService qmConfigService = (IQualityManagerConfigurationExecutionService)getService(IQualityManagerConfigurationExecutionService.class);
              
        // Same component activation as postTestSuiteExecutionRecordImpl, now around the update
        // that runs inside the advisable operation.
        return (ITestSuiteExecutionRecord) qmConfigService.runWithActiveSubcomponentUUID(new Callable<ITestSuiteExecutionRecord>() {
			@Override
			public ITestSuiteExecutionRecord call() throws Exception {
				return doPostTestSuiteExecutionRecordInternal(tser, params);
			}
        }, params.componentUUID);
    }

	/**
	 * Check the params for TSER fields.
	 */
	private ITestSuiteExecutionRecord doPostTestSuiteExecutionRecordInternal(ITestSuiteExecutionRecord tser,
			ITestSuiteExecutionRecordRestService.ParametersPostTSER params) throws TeamRepositoryException {
		// Works out what the request changes, refuses it when another record already has the
		// resulting suite, plan, phase and configuration, applies it through modifyTSER with
		// retries, and then handles work items and the audit event.
		IRepositoryItemService rSvc = getItemService();
		ITestSuiteExecutionRecordService tserSvc = (ITestSuiteExecutionRecordService) getService(ITestSuiteExecutionRecordService.class);
		IProcessAreaHandle processAreaHandle = ProcessUtil.getProcessContextHandle(params);
		IProjectAreaHandle projectArea = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(processAreaHandle);
		AssetConfigurationHandle configurationH = null;
		IVersionedTestPlanHandle vPlanH = null;
		ITestPhaseHandle phaseH = null;
		IVersionedTestSuiteHandle vSuiteH = null;
		// check what has been given
		boolean removePhase = params.removePlan || RestUtils.isUnassignedValue(params.testPhaseItemId, false);

		// A configuration value marked as unassigned asks for the configuration to be removed.
		boolean removeConfig = RestUtils.isUnassignedValue(params.envConfigItemId, false);

		// These flags drive both the duplicate check and, in modifyTSER, the choice between a
		// plain save and a bucket-locked save; a new record counts as changing plan and phase.
		boolean isPlanChanged = false, isPhaseChanged = false, isConfigChanged = false;
		boolean newTSER = params.newTestExecutionSuite;

		if (!newTSER) {
			// change of version plan
			IVersionedTestPlanHandle vCurrentPlanH = tser.getTestPlan();
			// A plan counts as changed when one is added to a record without a plan, when removal
			// is asked for on a record that has one, or when a different plan id is given. Giving
			// the same plan id again is not a change.
			if (vCurrentPlanH == null) {
				if (RestUtils.isParameterSet(params.versionedTestPlanItemId)) {
					isPlanChanged = true;
				}
			} else if (params.removePlan) {
				isPlanChanged = true;
			} else if (RestUtils.isParameterSet(params.versionedTestPlanItemId)
					&& !vCurrentPlanH.getItemId().getUuidValue().equals(params.versionedTestPlanItemId.getUuidValue())) {
				isPlanChanged = true;
			}

			// change of phase
			ITestPhaseHandle currentPhaseH = tser.getPhase();
			// The phase is compared by UUID string, so giving the same phase again is not a
			// change; removal counts as a change only when a phase is set.
			if (currentPhaseH == null) {
				if (RestUtils.isParameterSet(params.testPhaseItemId)) {
					isPhaseChanged = true;
				}
			} else {
				if (removePhase) {
					isPhaseChanged = true;
				}

				if (RestUtils.isParameterSet(params.testPhaseItemId)
						&& !currentPhaseH.getItemId().getUuidValue().equals(params.testPhaseItemId)) {
					isPhaseChanged = true;
				}
			}

		} else {
			isPlanChanged = true;
			isPhaseChanged = true;
		}

		if (newTSER) {
			vSuiteH = (IVersionedTestSuiteHandle) IVersionedTestSuite.ITEM_TYPE.createItemHandle(params.suiteVersionableItemId,
					null);
		} else {
			vSuiteH = tser.getVSuite();
		}

		// The target plan is the given one unless removal is asked for; edits with no plan given
		// keep their current plan, and new records without one get none.
		if (!params.removePlan && RestUtils.isParameterSet(params.versionedTestPlanItemId)) {
			vPlanH = (IVersionedTestPlanHandle) IVersionedTestPlan.ITEM_TYPE.createItemHandle(params.versionedTestPlanItemId,
					null);
		} else if (!newTSER && !params.removePlan) {
			vPlanH = tser.getTestPlan();
		}

		// For edits the configuration counts as changed when a different one is given, when
		// removal is asked for while one is set, or when one is given for a record without one.
		// Removal leaves configurationH null, which modifyTSER then stores.
		if (RestUtils.isParameterSet(params.envConfigItemId)) {
			if (!newTSER) {
				AssetConfigurationHandle currentConfigH = tser.getConfiguration();
				if (currentConfigH != null) {
					if (!currentConfigH.getItemId().getUuidValue().equals(params.envConfigItemId) || removeConfig) {
						isConfigChanged = true;
					}
				} else {
					if (!removeConfig) {
						isConfigChanged = true;
					}
				}
			}

			if (!removeConfig) {
				UUID configurationId = UUID.valueOf(params.envConfigItemId);
				configurationH = (AssetConfigurationHandle) ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE.createItemHandle(
						configurationId, null);
			}
		} else if (!newTSER) {
			configurationH = tser.getConfiguration();
		}

		// The phase follows the same pattern: the given one unless removed, otherwise the current
		// one for edits.
		if (!removePhase && RestUtils.isParameterSet(params.testPhaseItemId)) {
			phaseH = (ITestPhaseHandle) ITestPhase.ITEM_TYPE.createItemHandle(UUID.valueOf(params.testPhaseItemId), null);
		} else if (!newTSER && !removePhase) {
			phaseH = tser.getPhase();
		}

		/*
		 * Check for duplicate TSERs.
		 */
		ITestSuiteExecutionRecord existingTSER = null;
		// The duplicate check only runs when the identifying combination changes, so edits
		// touching only other fields cannot collide.
		if (isPlanChanged || isPhaseChanged || isConfigChanged || newTSER) {
			existingTSER = tserSvc.findDuplicateTestSuiteExecutionRecord(vSuiteH, vPlanH, phaseH, configurationH, false,
					projectArea);
			// Finding the record itself is not a duplicate.
			if (existingTSER != null && !existingTSER.sameItemId(tser)) {
				throw new DuplicateResourceException(existingTSER);
			}
		}

		boolean done = false;
		int exceptionCount = 0;
		// Up to ten attempts. Stale data on a new record just retries; on an edit the record is
		// refetched, and the save is abandoned if its state did not move or moved past the state
		// the client said it edited. A lock collision refetches edits with the same client-state
		// check and repeats the duplicate check, since the colliding save may have created the
		// combination meanwhile.
		do {
			try {
				tser = modifyTSER(tser, vPlanH, vSuiteH, configurationH, removeConfig, phaseH, removePhase, isPlanChanged,
						isPhaseChanged, isConfigChanged, params);
				done = true;
			} catch (StaleDataException e) {
				if (++exceptionCount >= 10) {
					// stop trying, give up
					throw new TeamRepositoryException("Exceeded BucketLockService retry threshold", e);
				}
				if (newTSER) {
					continue;
				}
				UUID oldState = CommonUtils.resolveStateId(tser, rSvc);
				tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(tser, null);

				if (CommonUtils.resolveStateId(tser, rSvc).equals(oldState)) {
					throw e; // state did not change on refetch, giving up
				}
				if ((RestUtils.isParameterSet(params.stateId))
						&& (!params.stateId.equals(CommonUtils.resolveStateId(tser, rSvc)))) {
					throw ExecutionRestServiceUtil.decorateStaleDataException(rSvc, tser, e);
				}
			} catch (BucketLockCollisionException e) {
				if (++exceptionCount >= 10) {
					// stop trying, give up
					throw new TeamRepositoryException(e.getLocalizedMessage(), e);
				}
				if (!newTSER) {
					tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(tser, null);

					if ((RestUtils.isParameterSet(params.stateId))
							&& (!params.stateId.equals(CommonUtils.resolveStateId(tser, rSvc)))) {
						throw ExecutionRestServiceUtil.decorateStaleDataException(rSvc, tser, null);
					}
				}

				existingTSER = tserSvc.findDuplicateTestSuiteExecutionRecord(vSuiteH, vPlanH, phaseH, configurationH, false,
						projectArea);
				if (existingTSER != null && !existingTSER.sameItemId(tser)) {
					throw new DuplicateResourceException(existingTSER);
				}
			}
		} while (!done);

		/*
		 * update WIs
		 */
		if (RestUtils.isParameterSet(params.workItemsJsonString)) {
			// Existing records take work items as a JSON array of objects, each saved or created
			// by saveWorkItem; new records take a map keyed by editor section and get a default
			// work item for each section that has data.
			if (!newTSER) {
				JSONArray jsonArray = JSONUtil.toJSONArray(params.workItemsJsonString);
				JSONObject[] jObjects = (JSONObject[]) jsonArray.toArray(new JSONObject[jsonArray.size()]);
				for (JSONObject wiJSON : jObjects) {
					saveWorkItem(tser, wiJSON);
				}
			} else {
				HashMap<String, ITestArtifactCommon.WorkItemData> workItemMap = workItemDataMapFromJSON(params.workItemsJsonString);
				if (workItemMap.size() > 0) {
					createDefaultWorkItems(tser, workItemMap);
				}
			}
		}

		// Requests from the web UI are not recorded as integration audit events.
		if (!params.isWebUI) {
			((IAuditEventService) getService(IAuditEventService.class)).createEvent(tser,
					com.ibm.rqm.integration.service.Messages.getClientString("Integration_RestEvent"));
		}

		return tser;
	}

	/*
	 * Does everything but WIs.
	 */
	private ITestSuiteExecutionRecord modifyTSER(ITestSuiteExecutionRecord tser, IVersionedTestPlanHandle vPlanH,
			IVersionedTestSuiteHandle vSuiteH, AssetConfigurationHandle configurationH, boolean removeConfig,
			ITestPhaseHandle phaseH, boolean removePhase, boolean isPlanChanged, boolean isPhaseChanged,
			boolean isConfigChanged, ITestSuiteExecutionRecordRestService.ParametersPostTSER params)
			throws TeamRepositoryException, BucketLockCollisionException {
		// Applies every requested field to a working copy of tser and saves it, returning the
		// saved record; the caller's change flags choose the save path at the end. A fresh working
		// copy is taken on each call, so a retry after refetching starts from the stored state.
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		// Carries the name-changed flag into the transaction closure below.
		final Map<String, Boolean> erProps = new HashMap<String, Boolean>();

		tser = (ITestSuiteExecutionRecord) tser.getWorkingCopy();
		IProcessAreaHandle processContextHandle = ProcessUtil.getProcessContextHandle(params);
		IProjectAreaHandle projectArea = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(
				tser.getProcessArea());

		// Moves the record to the request's process context only when updateTeamArea is set and
		// the context differs from the current process area, and either a team area was named or
		// the record's project area is the one in the request. Moving needs the edit permission on
		// the current area.
		if (params.updateTeamArea
				&& (RestUtils.isParameterSet(params.teamArea) && !RestUtils.sameUUID(tser.getProcessArea().getItemId(),
						processContextHandle.getItemId().getUuidValue())
				|| (!RestUtils.sameUUID(tser.getProcessArea().getItemId(), processContextHandle.getItemId().getUuidValue())
						&& projectArea.getItemId().getUuidValue().equals(params.projectArea)))) {

			((IPermissionService) getService(IPermissionService.class)).assertPermissionProcessAreaHandle(
					tser.getProcessArea(), "com.ibm.rqm.execution.tser.save", "edit");
			tser.setProcessArea(processContextHandle);

		}

		if (vPlanH != null) {
			tser.setTestPlan(vPlanH);
		} else if (params.removePlan) {
			tser.setTestPlan(null);
		}

		// A phase is applied only when the record has a plan and must be one of that plan's
		// phases, otherwise the save is refused; when the record has no plan the given phase is
		// not stored.
		if (removePhase) {
			tser.setPhase(null);
		} else if (phaseH != null) {
			// verify the test phase given - fail if not part of the test plan.
			IVersionedTestPlanHandle planH = tser.getTestPlan();
			if (planH != null) {
				IVersionedTestPlan vPlan = (IVersionedTestPlan) rSvc.fetchItem(planH, null);
				ITestPhase[] testphases = ((ITestPhaseService) getService(ITestPhaseService.class)).findAllTestPhaseByPlan(
						projectArea, false, vPlan);
				boolean isInTestPlan = false;
				for (ITestPhase testphase : testphases) {
					if (testphase.getItemId().getUuidValue().equals(phaseH.getItemId().getUuidValue())) {
						isInTestPlan = true;
						break;
					}
				}
				if (!isInTestPlan) {
					throw new TeamRepositoryException(com.ibm.rqm.execution.service.internal.Messages.getString("ExecutionCopyUtil_1"));
				} else {
					tser.setPhase(phaseH);
				}
			}
		}

		// A null configurationH with removeConfig set clears the configuration; null without it
		// leaves the current one.
		if (configurationH != null || removeConfig) {
			tser.setConfiguration(configurationH);
		}

		ITestSuite suite = null;
		// Only new records take their suite here, and an archived suite is rejected.
		if (params.newTestExecutionSuite) {
			tser.setVSuite(vSuiteH);
			IVersionedTestSuite vSuite = (IVersionedTestSuite) rSvc.fetchItem(vSuiteH, null);

			// Reject supplied test suite if it is archived
			if (vSuite.isArchived()) {
				throw new TeamRepositoryException(Messages.getClientString(
						"TestSuiteExecutionRecordRestService.19", new Object[] { vSuite.getName() }));
			}

			// Only weight, estimate, priority and name of the suite are fetched, the fields used
			// as defaults below.
			suite = (ITestSuite) rSvc.fetchItem(vSuite.getTestSuite(), new String[] { ITestSuite.WEIGHT_PROPERTY,
					ITestSuite.ESTIMATE_PROPERTY, ITestSuite.PRIORITY_PROPERTY, ITestSuite.NAME_PROPERTY });
			// Suite values serve as defaults only: weight when none is given, priority when unset,
			// estimate when the given one is -2 or less.
			if ((params.weight == null)) {
				tser.setWeight(suite.getWeight());
			}
			if ((!RestUtils.isParameterSet(params.executionPriority)) && suite != null) {
				tser.setExecutionPriority(suite.getPriority());
			}
			if ((params.estimate <= -2l) && suite != null) {
				tser.setEstimate(suite.getEstimate());
			}
		}

		if (params.weight != null) {
			tser.setWeight(params.weight);
		}

		if (RestUtils.isParameterSet(params.executionPriority)) {
			tser.setExecutionPriority(params.executionPriority);
		}

		// A value of -2 or less means not given; -1 and higher is stored as given. The same rule
		// holds for time spent.
		if (params.estimate > -2l) {
			tser.setEstimate(params.estimate);
		}

		if (params.timeSpent > -2l) {
			tser.setTimeSpent(params.timeSpent);
		}

		// The owner may be given as a user id or as an item id, with the user id tried first. A
		// new record without an owner gets the null contributor, which other methods in this class
		// treat as unassigned.
		IContributorHandle owner;
		if (RestUtils.isParameterSet(params.owner)) {
			// try UUID or userid for owner
			IContributorService contributorService = (IContributorService) getService(IContributorService.class);
			owner = contributorService.fetchContributorByUserId(params.owner);
			if (owner == null) {
				owner = (IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, params.owner);
			}

			if (owner != null) {
				tser.setOwner(owner);
			}
		} else if (tser.isNewItem()) {
			owner = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null);
			tser.setOwner(owner);
		}

		// isNameChanged is set for new records and whenever the trimmed name differs; it later
		// triggers renaming this record's job schedulers. A new record without a name is named
		// after its suite and configuration, for example "Smoke" with configuration "Linux" gives
		// "Smoke_Linux".
		if (RestUtils.isParameterSet(params.name)) {
			String name = tser.getName();
			String trimmed = Util.trimToSmallString(params.name);
			if (params.newTestExecutionSuite || name == null || !name.equals(trimmed)) {
				erProps.put("isNameChanged", true);
				tser.setName(trimmed);
			}
		} else if (params.newTestExecutionSuite) {
			AssetConfigurationHandle confH = tser.getConfiguration();
			StringBuilder tserDefaultName = new StringBuilder(suite.getName());
			if (confH != null) {
				tserDefaultName.append("_").append(ExecutionRestServiceUtil.getConfigurationName(rSvc, confH));
			}
			tser.setName(Util.trimToSmallString(tserDefaultName.toString()));
		}

		if (RestUtils.isParameterSet(params.summary)) {
			tser.setSummary(params.summary);
		}

		// External ids are set only at creation. The anonymous constraint supplies how to read a
		// record's external id and how to find records carrying the same external id in all
		// configurations of the project, excluding this item id; assertExternalId returns the
		// value to store.
		if (params.newTestExecutionSuite && RestUtils.isParameterSet(params.externalId)) {
			final UUID itemId = tser.getItemId();
			ArtifactExternalIdConstraint tserExternalIdConstraint = new ArtifactExternalIdConstraint(rSvc,
					(ITransactionService) getService(ITransactionService.class), tser.getItemType()) {
				@Override
				public String getExternalId(IItemHandle handle) throws TeamRepositoryException {
					IExecutionRecord duplicatedTSER = (IExecutionRecord) rSvc.fetchItem(handle,
							IRepositoryItemService.COMPLETE);
					return duplicatedTSER.getExternalId();
				}

				@Override
				public IItemHandle[] findInRepository(boolean includeArchived) throws TeamRepositoryException {
					return ((ITestSuiteExecutionRecordService) TestSuiteExecutionRecordRestService.this.getService(ITestSuiteExecutionRecordService.class))
							.findDuplicateExecutionSuiteWithExternalIdInAllConfigurations(projectArea, itemId,
									params.externalId, false);
				}
			};

			String externalId = tserExternalIdConstraint.assertExternalId(params.externalId);
			tser.setExternalId(externalId);
		}

		// The archived flag is taken from the request on every save.
		tser.setArchived(params.archive);
		IColumnMappingService columnMapper = (IColumnMappingService) getService(IColumnMappingService.class);
		IProjectAreaHandle tserProjectArea = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(
				tser.getProcessArea());
		// Given categories replace the record's set; when none are given and this is not an
		// execution, the project's required categories must already be present on the record.
		if (params.categories != null) {
			columnMapper.replaceCategoriesCollection(tser, IColumnMappingService.ArtifactType.TESTSUITEEXECUTIONRECORD,
					tserProjectArea, params.categories, params.sortableCategories);
		} else if (!params.isExecution) {
			columnMapper.assertRequiredCategoriesAreSet(tser,
					IColumnMappingService.ArtifactType.TESTSUITEEXECUTIONRECORD, projectArea);
		}

		// The current result is replaced only when a different group is named.
		if ((params.currentResultGroup != null)
				&& ((tser.getCurrentResult(rSvc) == null) || (!(tser.getCurrentResult(rSvc).getItemId()
						.equals(params.currentResultGroup))))) {
			IExecutionResultGroupHandle resultGroupHandle = (IExecutionResultGroupHandle) IExecutionResultGroup.ITEM_TYPE
					.createItemHandle(params.currentResultGroup, null);
			tser.setCurrentResult(resultGroupHandle);
		}

		if (params.customAttributesJson != null) {
			processCustomAttributes(tser, params.customAttributesJson);
		}

		final ITestSuiteExecutionRecordService tserSvc = (ITestSuiteExecutionRecordService) getService(ITestSuiteExecutionRecordService.class);
		final ITestSuiteExecutionRecord currentTSER = tser;

		// When nothing in the identifying combination changed a plain transaction suffices;
		// otherwise the save goes under the bucket lock with a fresh duplicate check inside it.
		if (!isPlanChanged && !isPhaseChanged && !isConfigChanged && !params.newTestExecutionSuite) {
			try {
				tser = (ITestSuiteExecutionRecord) runInTransaction(false, new ITransactionRunnable<Object>() {
					@Override
					public Object run() throws TeamRepositoryException {
						ITestSuiteExecutionRecord rtn = (ITestSuiteExecutionRecord) tserSvc.save(currentTSER);

						if (erProps.get("isNameChanged") != null) {
							Boolean isNameChanged = erProps.get("isNameChanged");
							// Job schedulers whose job is this record take its new name within the
							// same transaction.
							if (isNameChanged) {
								// keep the names of the job schedulers of this record in step with it
								IJobSchedulerService jobSvc = (IJobSchedulerService) getService(IJobSchedulerService.class);
								IJobScheduler[] jobSchedulers = jobSvc.findJobSchedulersByJob(projectArea, false,
										rtn.getItemId());
								if (jobSchedulers != null) {
									for (IJobScheduler jobScheduler : jobSchedulers) {
										jobScheduler = (IJobScheduler) jobScheduler.getWorkingCopy();
										jobScheduler.setName(rtn.getName());
										jobSvc.save(jobScheduler);
									}
									return rtn;
								}
							}
						}
						return rtn;
					}
				});
			} catch (TeamOperationCanceledException e) {
				IOperationReport report = e.getReport();
				String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
				throw new TeamRepositoryException(message, e);
			}
		} else {
			// The lock name is built from the target suite, plan, configuration and phase,
			// matching the combination checked inside.
			String bucketLockString = ExecutionRestServiceUtil.getBucketLockStringForTSER(vSuiteH, vPlanH, configurationH,
					phaseH);
			IBucketLockService lockSvc = (IBucketLockService) getService(IBucketLockService.class);
			tser = (ITestSuiteExecutionRecord) lockSvc.runInTransactionS(new ITransactionRunnable<ITestSuiteExecutionRecord>() {

				public ITestSuiteExecutionRecord run() throws TeamRepositoryException {
					// Inside the lock the duplicate check uses the project area read from the
					// record's own process area.
					ITestSuiteExecutionRecord existingTSER = tserSvc.findDuplicateTestSuiteExecutionRecord(vSuiteH, vPlanH,
							phaseH, configurationH, false, tserProjectArea);
					if (existingTSER != null && !existingTSER.sameItemId(currentTSER)) {
						throw new DuplicateResourceException(existingTSER);
					}
					return (ITestSuiteExecutionRecord) tserSvc.save(currentTSER);
				}
			}, tserProjectArea, ITestSuiteExecutionRecord.ITEM_TYPE.getName(), bucketLockString);
		}

		return tser;
	}

    /**
     * Converts each non-null record with the same params; nulls are skipped, so the result can be
     * shorter than the input.
     */
    public TestSuiteExecutionRecordDTO[] toDTO(ITestSuiteExecutionRecord[] tsers, ITestSuiteExecutionRecordRestService.ParametersTSERToDTO params)
            throws TeamRepositoryException {
        List<TestSuiteExecutionRecordDTO> testExecutionSuiteDTOs = new ArrayList<TestSuiteExecutionRecordDTO>();
        for (ITestSuiteExecutionRecord vTSER : tsers) {
            if (vTSER != null) {
                    testExecutionSuiteDTOs.add(testSuiteExecutionRecordToDTO(vTSER, params));
            }
        }
        return testExecutionSuiteDTOs.toArray(new TestSuiteExecutionRecordDTO[testExecutionSuiteDTOs.size()]);
    }

    /**
     * Builds one summary per non-null record, skipping nulls. When the project uses PLE, a global
     * configuration is given and the affects-test-result link type is not local, current results
     * are converted here in one batch; otherwise each summary resolved its own current result.
     */
    private TestSuiteExecutionRecordSummaryDTO[] toSummaryDTO(ITestSuiteExecutionRecord[] tsers, SummaryDTOParams summaryDTOParams) throws TeamRepositoryException {
    		List<TestSuiteExecutionRecordSummaryDTO> testExecutionSuiteSumaryDTOs = new ArrayList<TestSuiteExecutionRecordSummaryDTO>();
        for (ITestSuiteExecutionRecord tser : tsers) {
            if (tser != null) {
                testExecutionSuiteSumaryDTOs.add(testSuiteExecutionRecordToSummaryDTO(tser, summaryDTOParams));
            }
        }
        if(summaryDTOParams.isPLEEnabledInProject && summaryDTOParams.gcConfigValue != null && !LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult"))
        {
        		List<IExecutionResultGroup> resultGroupList = new ArrayList<IExecutionResultGroup>();
        		for (ITestSuiteExecutionRecord tser : tsers) {
                if (tser != null) {
                		IExecutionResultGroupHandle resultGroupHandle = tser.getCurrentResult(getItemService());
            			if(resultGroupHandle != null)
            			{
            				// Only records that have a current result contribute a group to the
            				// batch.
            				IExecutionResultGroup resultGroup = (IExecutionResultGroup) getItemService().fetchItem(resultGroupHandle, null);
            				resultGroupList.add(resultGroup);
            			}
                }
            }
        		IExecutionResultGroup[] resultGroups = resultGroupList.toArray(new IExecutionResultGroup[resultGroupList.size()]);
        		
        		// The batch conversion carries the same defect, count, PLE, configuration and
        		// process area settings as the per-record path.
        		IExecutionResultGroupRestService.ToDTOParams params = new IExecutionResultGroupRestService.ToDTOParams();
	    			params.resolveDefects = summaryDTOParams.traceabilityViewType;
	    			if(params.isWebUI)
			    		{
			    			params.resolveDefectsLimit = 20;
			    		}
        		params.includeTestCaseCounts = summaryDTOParams.includeTestCaseCounts;
        		params.isPLEMultiStreamEnabledInProject = summaryDTOParams.isPLEEnabledInProject;
        		params.gcConfigValue = summaryDTOParams.gcConfigValue;
        		params.processArea = summaryDTOParams.processArea;
        		
        		ExecutionResultGroupSummaryDTO[] currentResults = ((IExecutionResultGroupRestService)getService(IExecutionResultGroupRestService.class)).
		            	toSummaryDTO(resultGroups,params);
        		
        		// One summary DTO exists per non-null record; current results exist only for records that have one
        		int dtoIndex = 0;
			// Example: records A with a result, B without and C with give summaries 0, 1 and 2 and
			// current results 0 and 1, so A takes result 0 and C result 1. This relies on the
			// batch returning one entry per group in input order.
			int summaryIndex = 0;
        		for (ITestSuiteExecutionRecord tser : tsers) 
        		{
	            	if (tser != null) 
	            	{
	            		IExecutionResultGroupHandle resultGroupHandle = tser.getCurrentResult(getItemService());
	            		TestSuiteExecutionRecordSummaryDTO dto = testExecutionSuiteSumaryDTOs.get(dtoIndex++);
	        			if(resultGroupHandle != null)
	        			{
	        				ExecutionResultGroupSummaryDTO currentResut = currentResults[summaryIndex++];
	        				dto.setCurrentResult(currentResut);
	        			}
            		}
            }
        }
        return testExecutionSuiteSumaryDTOs.toArray(new TestSuiteExecutionRecordSummaryDTO[testExecutionSuiteSumaryDTOs.size()]);
    }
    
    /**
     * Minimal summaries for each non-null record, in input order.
     */
    public TestSuiteExecutionRecordSummaryDTO[] toMinimalSummaryDTO(ITestSuiteExecutionRecord[] tsers) throws TeamRepositoryException {
		List<TestSuiteExecutionRecordSummaryDTO> testExecutionSuiteSumaryDTOs = new ArrayList<TestSuiteExecutionRecordSummaryDTO>();
		
		for (ITestSuiteExecutionRecord tser : tsers)
		{
			if (tser != null) {
				testExecutionSuiteSumaryDTOs.add(testExecutionSuiteToMinimalSummaryDTO(tser));
			}
		}
		return testExecutionSuiteSumaryDTOs.toArray(new TestSuiteExecutionRecordSummaryDTO[testExecutionSuiteSumaryDTOs.size()]);
    }

	/**
	 * Builds the full DTO for one record, with the params switches deciding which related
	 * artifacts are fetched. A suite or plan that cannot be found is swallowed and simply leaves
	 * its fields empty.
	 */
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
		IProjectAreaHandle projectArea = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(tser.getProcessArea());
		param.projectArea = projectArea.getItemId().getUuidValue();
		param.id = tser.getExecutionPriority();
		// The stored priority id is resolved through the artifact priority configuration of the
		// record's project area.
		dto.setExecutionPriority(pSvc.getArtifactPriority(param));
		dto.setEstimate(tser.getEstimate());
		dto.setTimeSpent(tser.getTimeSpent());
		String[] teamAreaData = getTeamAreaData(tser.getProcessArea());
		if (teamAreaData != null) {
			dto.setTeamArea(teamAreaData[0]);
			dto.setTeamAreaName(teamAreaData[1]);
		}
		if(params.resolveTestSuite)
		{
			IVersionedTestSuiteHandle vSuiteHandle = tser.getVSuite();
			if (vSuiteHandle != null) {
				IVersionedTestSuite versionedSuite=null;
				try {
					versionedSuite = (IVersionedTestSuite) rSvc.fetchItem(vSuiteHandle, null);
				} catch (ItemNotFoundException e) {}
				if(versionedSuite!=null)
				{
					ITestSuiteRestService suiteSvc = (ITestSuiteRestService) getService(ITestSuiteRestService.class);
					ITestSuite testSuite = suiteSvc.getTestSuiteByRevision(versionedSuite,null);
					// A snapshot suite shows as the suite name followed by the snapshot name in
					// parentheses, for example "Login (Baseline A)".
					if(versionedSuite.isSnapshot())
						dto.setTestSuiteName(testSuite.getName() + " (" + versionedSuite.getName() + ")");
					else
						dto.setTestSuiteName(testSuite.getName());
					
					// Only the name property of the test cell is fetched.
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
					
					// Suite categories are added to the record's own categories but flagged as
					// parent artifact categories so clients can tell them apart.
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
		// The phase is included only when it still exists in the repository.
		if (testPhaseHandle != null && rSvc.itemExists(testPhaseHandle)) {
			ITestPhase testPhase=  ExecutionRestServiceUtil.getTestPhaseStateIfNecessary(tser, getItemService());
			TestPhaseDTO tpDto = ((ITestPhaseRestService)getService(ITestPhaseRestService.class)).testPhaseToDTO(testPhase, false);
			dto.setPhase(tpDto);
		}
		
		
		// A minimal plan takes precedence when both plan switches are set.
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
					planDtoParam.includeWorkItems = false;
					planDtoParam.includeTestSuites = false;
					planDtoParam.includeTestCases = false;
					TestPlanDTO planDTO = ((ITestPlanRestService)getService(ITestPlanRestService.class)).toDTO(new IVersionedTestPlan[]{plan} , planDtoParam)[0];
					dto.setTestPlan(planDTO);
				}
			}
			
		
		}
		
		
		// The record's own categories are resolved against the record service and its process
		// area.
		ICategoryHandle[] categoryHandles = (ICategoryHandle[]) tser.getCollections().toArray(new ICategoryHandle[tser.getCollections().size()]);
		CategoryDTO[] categoryDTOs = categoriesToDTO(
				categoryHandles,
				(ICategoryRestService)getService(ICategoryRestService.class),
				(ITestArtifactCommon)getService(ITestSuiteExecutionRecordService.class),
				(ICategorizedItem)tser,
				(IProcessAreaHandle)tser.getProcessArea());
		dto.getCategories().addAll(Arrays.asList(categoryDTOs));
		// A record without a modified date reports the current time.
		if (tser.modified() != null) {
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
		
		// Steps come from the versioned suite. When the project enables scripts in suites and the
		// suite runs as one script, the suite's first script, unless archived, is added as its
		// summary.
		if(params.resolveSteps)
		{
		IVersionedTestSuite vSuite = (IVersionedTestSuite) rSvc.fetchItem(tser.getVSuite(), null);
			
		SuiteStepDTO[] stepDto = ((ITestSuiteRestService)getService(ITestSuiteRestService.class)).stepToDTO(vSuite, null);
		dto.getSteps().addAll(Arrays.asList(stepDto));
		if(PlanningRestUtil.isScriptInSuiteEnabled((IOptionRestService)getService(IOptionRestService.class), projectArea.getItemId()) )	{
			ITestSuite suite = (ITestSuite) rSvc.fetchItem(vSuite.getTestSuite(), null);
			if(suite.isScriptExecution()) {
				dto.setSingleScriptExecution(suite.isScriptExecution());
				List<IVersionedExecutionScriptHandle> scriptHandles= vSuite.getTestScripts();
				if(scriptHandles!= null && scriptHandles.size() > 0){
					IVersionedExecutionScript script =  (IVersionedExecutionScript) rSvc.fetchItem(scriptHandles.get(0), null);
					if (!script.isArchived()) {
						ExecutionScriptSummaryDTO[] scriptSummaryDtos = ((IManualExecutionScriptRestService)getService(IManualExecutionScriptRestService.class)).toSummaryDTO(new IVersionedExecutionScript[] {script});
						if(scriptSummaryDtos != null && scriptSummaryDtos.length == 1 ) {
							dto.setSingleTestScript(scriptSummaryDtos[0]);
						}
					}
				}
			}
		}
		}
			
		// Work items are found through related-suite links in which this record is the target;
		// each link's source reference resolves to the work item handle.
		if (params.resolveWorkItems) {
			Collection<ILink> suiteLinks= findLinks(tser, LinkEndpoints.RELATED_SUITE.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
			List<IWorkItemHandle> wiHandles = new ArrayList<IWorkItemHandle>();
			for (ILink link: suiteLinks) {
				wiHandles.add((IWorkItemHandle)link.getSourceRef().resolve());
			}
			if (!wiHandles.isEmpty()) {
 				TestArtifactWorkItemSummaryDTO[] workItemDTOs = toWorkItemSummaryDTOs(wiHandles.toArray(new IWorkItemHandle[wiHandles.size()]),
 						UIItemConverter.getInstance((IWorkItemServer) getService(IWorkItemServer.class), (IContributorService) getService(IContributorService.class), getLocale()));
 				List<TestArtifactWorkItemSummaryDTO > allWorkitems = Arrays.asList(workItemDTOs);
				dto.getWorkItems().addAll(allWorkitems);
			}
		}
		
		
		// The current result is converted in full only as far as the full-result, element and
		// flattened test case switches allow.
		if (params.resolveCurrentResult) {
			IExecutionResultGroupHandle ergH = tser.getCurrentResult(rSvc);
			if (ergH != null) {
				IExecutionResultGroup resultGroup = (IExecutionResultGroup) rSvc.fetchItem(ergH, IRepositoryItemService.COMPLETE);
				IExecutionResultGroupRestService.ToDTOParams ergDtoParam = new IExecutionResultGroupRestService.ToDTOParams();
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
		
		// All suite results of the record are converted; archived ones are dropped unless they are
		// snapshot clones.
		if (params.resolveResults) {
			// Make sure to fetch the results.
			IExecutionResultGroupHandle[] results = ((IExecutionResultGroupService)
				getService(IExecutionResultGroupService.class))
					.findExecutionResultGroupWithTestSuiteExecutionRecord((ITestSuiteExecutionRecordHandle) tser.getItemHandle(), true, projectArea);
			IExecutionResultGroupRestService.ToDTOParams ergDtoParam = new IExecutionResultGroupRestService.ToDTOParams();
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
                if (erg.isArchived() == false || erg.isClonedForSnapshot() == true)
                    ERGs.add((IExecutionResultGroup)item);
            }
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
		// Channels are derived from the record's configuration through the saved channel service.
		if(params.resolveChannel)
		{
			ISavedChannelRestService scrSvc=(ISavedChannelRestService) getService(ISavedChannelRestService.class);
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

	/**
	 * Builds a grouped aggregate query over records that have a current result: per value of the
	 * requested count field it sums the current result's passed, failed, blocked, inconclusive,
	 * attempted, weight, perm failed and deferred points and counts distinct records, in that
	 * column order. If the count field does not resolve, the query comes back with no selections,
	 * filter or grouping.
	 */
	public IDataQuery getPointSearchQueryWithResult(
			ICountSearchRestService.CountSearchParamWrapper pagingParams,
			ArrayList<Object> queryParamList) throws TeamRepositoryException {
		BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel model = BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		IPredicate filterPredicate = createSearchPredicate(pagingParams, query, queryParamList);
		filterPredicate = filterPredicate
				._and(model.currentResult()._isNull()._not());
		IProjectAreaHandle pa = null;
		// The process area is optional and only helps resolve the count field.
		if (pagingParams.processArea != null && pagingParams.processArea.length() > 0) {
			pa = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID
					.valueOf(pagingParams.processArea), null);
		}
		ICountSearchService svc = (ICountSearchService) getCountSearchService();
		IField countField = svc.getCountField(pagingParams.countField, pa);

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
			query.select(query.countDistinct(model.itemId()));
			query.filter(filterPredicate);
			query.groupBy(countField);
		}
		return query;
	}
    /**
     * Create a query to retrieve point search results without current result.
     * 
     * @param pagingParams
     *            search parameters
     * @param queryParamList
     *            query parameter list
     * @return point search query
     * @throws TeamRepositoryException
     */
    public IDataQuery getPointSearchQueryWithoutResult(ICountSearchRestService.CountSearchParamWrapper pagingParams,
            ArrayList<Object> queryParamList) throws TeamRepositoryException {
        // Counterpart for records with no current result: only the record weight is summed, since
        // such records have no result points. Together with the query above, every matching record
        // falls into exactly one of the two.
        BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel model = null;

        model = BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT;

        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);

        IPredicate filterPredicate = createSearchPredicate(pagingParams, query, queryParamList);
        filterPredicate = filterPredicate._and(model.currentResult()._isNull());

        IProjectAreaHandle pa = null;

        if (pagingParams.processArea != null && pagingParams.processArea.length() > 0) {
            pa = (IProjectAreaHandle) IProjectArea.ITEM_TYPE
                    .createItemHandle(UUID.valueOf(pagingParams.processArea), null);
        }

        ICountSearchService svc = getCountSearchService();

        IField countField = svc.getCountField(pagingParams.countField, pa);

        if (countField != null) {
            query.select(countField);
            query.select(query.sum(model.weight()));
            query.select(query.countDistinct(model.itemId()));
            query.filter(filterPredicate);
            query.groupBy(countField);
        }
        return query;

    }

    /**
     * Create a query to retrieve step count search results with current result.
     * 
     * @param pagingParams
     *            search parameters
     * @param queryParamList
     *            query parameter list
     * @return step count query
     * @throws TeamRepositoryException
     */
    public IDataQuery getStepCountSearchQueryWithResult(ICountSearchRestService.CountSearchParamWrapper pagingParams,
            ArrayList<Object> queryParamList) throws TeamRepositoryException {
        // Columns after the count field are the passed, failed, blocked, inconclusive, attempted,
        // total, perm failed and deferred step sums and then the distinct record count; the total
        // comes before perm failed and deferred here, unlike the row layout in
        // getExecutionStatusGroupByField.
        BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel model = null;

        model = BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT;

        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);

        IPredicate filterPredicate = createSearchPredicate(pagingParams, query, queryParamList);
        filterPredicate = filterPredicate._and(model.currentResult()._isNull()._not());

        IProjectAreaHandle pa = null;

        if (pagingParams.processArea != null && pagingParams.processArea.length() > 0) {
            pa = (IProjectAreaHandle) IProjectArea.ITEM_TYPE
                    .createItemHandle(UUID.valueOf(pagingParams.processArea), null);
        }

        ICountSearchService svc = getCountSearchService();

        IField countField = svc.getCountField(pagingParams.countField, pa);

        if (countField != null) {
            query.select(countField);
            query.select(query.sum(model.currentResult().scriptStepCountPassed()));
            query.select(query.sum(model.currentResult().scriptStepCountFailed()));
            query.select(query.sum(model.currentResult().scriptStepCountBlocked()));
            query.select(query.sum(model.currentResult().scriptStepCountInconclusive()));
            query.select(query.sum(model.currentResult().scriptStepCountAttempted()));
            query.select(query.sum(model.currentResult().scriptStepCount()));
            query.select(query.sum(model.currentResult().scriptStepCountPermFailed()));
            query.select(query.sum(model.currentResult().scriptStepCountDeferred()));
            query.select(query.countDistinct(model.itemId()));
            query.filter(filterPredicate);
            query.groupBy(countField);
        }
        return query;

    }

    /**
     * Create a query to retrieve step count search results without current result.
     * 
     * @param pagingParams
     *            search parameters
     * @param queryParamList
     *            query parameter list
     * @return step count query
     * @throws TeamRepositoryException
     */
    public IDataQuery getStepCountSearchQueryWithoutResult(ICountSearchRestService.CountSearchParamWrapper pagingParams,
            ArrayList<Object> queryParamList) throws TeamRepositoryException {
        // Records without a current result contribute the step count of their versioned suite,
        // summed per count field value alongside the distinct record count.
        BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel model = null;

        model = BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT;

        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);

        IPredicate filterPredicate = createSearchPredicate(pagingParams, query, queryParamList);
        filterPredicate = filterPredicate._and(model.currentResult()._isNull());

        IProjectAreaHandle pa = null;

        if (pagingParams.processArea != null && pagingParams.processArea.length() > 0) {
            pa = (IProjectAreaHandle) IProjectArea.ITEM_TYPE
                    .createItemHandle(UUID.valueOf(pagingParams.processArea), null);
        }

        ICountSearchService svc = getCountSearchService();

        IField countField = svc.getCountField(pagingParams.countField, pa);

        if (countField != null) {
            query.select(countField);
            query.select(query.sum(model.vSuite().scriptStepCount()));
            query.select(query.countDistinct(model.itemId()));
            query.filter(filterPredicate);
            query.groupBy(countField);
        }
        return query;

    }

    /**
     * Builds one summary, with two early exits: the print command stops after id and item id, and
     * a purged record stops after name, flags, modifier and creator.
     */
    private TestSuiteExecutionRecordSummaryDTO testSuiteExecutionRecordToSummaryDTO(ITestSuiteExecutionRecord tser,
            SummaryDTOParams summaryDTOParams) throws TeamRepositoryException {
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

        IExecutionResultGroupRestService ergRSvc = (IExecutionResultGroupRestService) getService(
                IExecutionResultGroupRestService.class);

        TestSuiteExecutionRecordSummaryDTO dto = RestFactory.eINSTANCE.createTestSuiteExecutionRecordSummaryDTO();

        dto.setId(Integer.toString(tser.getId()));
        dto.setItemId(tser.getItemId().getUuidValue());

        // for the print command only id and itemid are needed
        if (summaryDTOParams.isPrintCmd) {
            return dto;
        }

        if (tser.modified() != null) {
            dto.setModified(Long.toString(tser.modified().getTime()));
        } else {
            dto.setModified(Long.toString(System.currentTimeMillis()));
        }

        dto.setName(tser.getName());

        dto.setArchived(tser.isArchived());
        dto.setPurged(tser.isPurged());

        IContributorHandle modifiedBy = tser.getModifiedBy();
        // The modifier is reported only for archived or purged records.
        if (modifiedBy != null && (tser.isArchived() || tser.isPurged())) {
            IContributor contributor = (IContributor) rSvc.fetchItem(modifiedBy, null);
            dto.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO(contributor));
        }

        // set the created by contributor
        IContributorHandle originatorHandle = tser.getOriginator();
        if (originatorHandle != null) {
            // The creator is fetched complete before conversion.
            IContributor originator = (IContributor) rSvc.fetchItem(originatorHandle,
                    IRepositoryItemService.COMPLETE);
            dto.setCreatedBy(ContributorDTOManager.getInstance().getContributorDTO(originator));
        }

        if (tser.isPurged()) {
            return dto;
        }

        dto.setStateId(CommonUtils.resolveStateIdValue(tser, rSvc));

        IArtifactPriorityConfigRestService pSvc = (IArtifactPriorityConfigRestService) getService(
                IArtifactPriorityConfigRestService.class);
        IArtifactPriorityConfigRestService.ParamsGetConfig param = new IArtifactPriorityConfigRestService.ParamsGetConfig();
        IProjectAreaHandle projectArea = ProcessAreaRepository.make(getItemService())
                .readProjectAreaProperty(tser.getProcessArea());
        param.projectArea = projectArea.getItemId().getUuidValue();
        param.id = tser.getExecutionPriority();
        // Priority is resolved through the project's priority configuration, as in the full DTO.
        dto.setExecutionPriority(pSvc.getArtifactPriority(param));

        dto.setEstimate(tser.getEstimate());
        dto.setTimeSpent(tser.getTimeSpent());

        String[] teamAreaData = getTeamAreaData(tser.getProcessArea());
        if (teamAreaData != null) {
            dto.setTeamArea(teamAreaData[0]);
            dto.setTeamAreaName(teamAreaData[1]);
        }

        if (summaryDTOParams.resolveCustomAttributes) {
            // Custom Attributes
            dto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(tser));
        }

        // Owner
        IContributorHandle ownerhandle = tser.getOwner();
        IContributor owner = (IContributor) rSvc.fetchItem(ownerhandle, null);
        // Owner name, user id and item id are taken from the shared contributor DTO.
        if (owner != null) {
            ContributorDTO contributor = ContributorDTOManager.getInstance().getContributorDTO(owner);
            dto.setOwnerName(contributor.getName());
            dto.setOwnerUserId(contributor.getUserId());
            dto.setOwnerItemId(contributor.getItemId());
        }

        IVersionedTestSuiteHandle vSuiteHandle = tser.getVSuite();
        if (vSuiteHandle != null) {
            IVersionedTestSuite versionedSuite = null;
            try {

                versionedSuite = (IVersionedTestSuite) rSvc.fetchItem(vSuiteHandle, null);
            } catch (ItemNotFoundException e) {
            }

            if (versionedSuite != null) {
                ITestSuiteRestService suiteSvc = (ITestSuiteRestService) getService(ITestSuiteRestService.class);

                ITestSuite testSuite = suiteSvc.getTestSuiteByRevision(versionedSuite, null);
                // Snapshot suites add the snapshot name and revision next to the combined display
                // name.
                if (versionedSuite.isSnapshot()) {
                    dto.setTestSuiteName(testSuite.getName() + " (" + versionedSuite.getName() + ")"); //$NON-NLS-1$//$NON-NLS-2$
                    dto.setSnapshotName(versionedSuite.getName());
                    dto.setSnapshotRevision(versionedSuite.getRevision());
                } else {

                    dto.setTestSuiteName(testSuite.getName());
                }

                ResourceCollectionHandle testCellH = testSuite.getTestCell();
                if (testCellH != null) {
                    dto.setTestcellItemId(testCellH.getItemId());
                    ResourceCollection testcellName = (ResourceCollection) rSvc.fetchItem(testCellH,
                            new String[] { LmPackage.eINSTANCE.getResourceCollection_Name().getName() });
                    dto.setTestcellName(testcellName.getName());
                }
                dto.setTestSuiteId(String.valueOf(testSuite.getId()));
                dto.setTestSuiteVersionableItemId(versionedSuite.getItemId().getUuidValue());
                dto.setTestSuiteItemId(testSuite.getItemId().getUuidValue());
                dto.setTestSuiteState(testSuite.getState());

                ICategoryHandle[] parentCategoryHandles = (ICategoryHandle[]) testSuite.getCollections()
                        .toArray(new ICategoryHandle[testSuite.getCollections().size()]);

                // resolve the tree information for each category
                CategoryDTO[] parentCategoryDTOs = categoriesToDTO(parentCategoryHandles,
                        (ICategoryRestService) getService(ICategoryRestService.class),
                        (ITestArtifactCommon) getService(ITestSuiteQueryService.class), testSuite, projectArea);

                for (CategoryDTO parentCategoryDTO : parentCategoryDTOs) {
                    parentCategoryDTO.setParentArtifactCategory(true);
                }

                dto.getCategories().addAll(Arrays.asList(parentCategoryDTOs));
            }
        }

        // get the current result
        if (tser.getCurrentResult(rSvc) != null) {
            IExecutionResultGroup resultGroup = (IExecutionResultGroup) getItemService()
                    .fetchItem(tser.getCurrentResult(rSvc), null);

            if (resultGroup != null) {
                dto.setCurrentResultGroupId(resultGroup.getId());
                dto.setCurrentResultGroupEndTime(resultGroup.getEndTime());

                if (RestUtils.isParameterSet(resultGroup.getState())) {
                    // add state info
                    IExecutionResultStateRestService.ParamsGetResultStates params = new IExecutionResultStateRestService.ParamsGetResultStates();
                    params.id = resultGroup.getState();
                    params.projectArea = projectArea.getItemId().getUuidValue();

                    IExecutionResultState[] states = ((IExecutionResultStateRestService) getService(
                            IExecutionResultStateRestService.class)).getExecutionResultStates(params);
                    // The state display name comes from the first matching state definition of the
                    // project.
                    if (states != null && states.length > 0) {
                        dto.setCurrentResultGroupStateName(ExecutionResultUtil.getResultStateDisplayName(states[0]));
                        dto.setCurrentResultGroupStateId(states[0].getId());
                    }
                }

                /*
                 * if PLE is off, run old code if PLE is on, is the default link type? if yes, run new code else, skip result adding
                 */
                if (!summaryDTOParams.isPLEEnabledInProject || // old code path
                        summaryDTOParams.gcConfigValue == null || // old code path
                        LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult")) { // default link type, new

                    IExecutionResultGroupRestService.ToDTOParams params = new IExecutionResultGroupRestService.ToDTOParams();
                    params.resolveDefects = summaryDTOParams.traceabilityViewType;

                    if (params.isWebUI) {
                        params.resolveDefectsLimit = 20; // only need the first 20.
                    }

                    params.includeTestCaseCounts = summaryDTOParams.includeTestCaseCounts; // additional info

                    ExecutionResultGroupSummaryDTO[] summaryDTOs = ergRSvc
                            .toSummaryDTO(new IExecutionResultGroup[] { resultGroup }, params);
                    dto.setCurrentResult(summaryDTOs[0]);
                }
            }
        }

        dto.setWeight(tser.getWeight());

        // Categories can be skipped by the caller, unlike the parent suite categories above.
        if (summaryDTOParams.resolveCategories) {
            ICategoryHandle[] categoryHandles = (ICategoryHandle[]) tser.getCollections()
                    .toArray(new ICategoryHandle[tser.getCollections().size()]);

            // add the category fields
            CategoryDTO[] categoryDTOs = categoriesToDTO(categoryHandles,
                    (ICategoryRestService) getService(ICategoryRestService.class),
                    (ITestArtifactCommon) getService(ITestSuiteExecutionRecordService.class), (ICategorizedItem) tser,
                    (IProcessAreaHandle) tser.getProcessArea());
            dto.getCategories().addAll(Arrays.asList(categoryDTOs));
        }

        // get the Test Plan info
        IVersionedTestPlanHandle planHandle = tser.getTestPlan();

        IVersionedTestPlan versionedPlan = null;
        if (planHandle != null) {
            try {
                versionedPlan = (IVersionedTestPlan) getItemService().fetchItem(planHandle, null);
            } catch (ItemNotFoundException e) {
            }

            if (versionedPlan != null) {
                ITestPlan plan = null;

                // A snapshot plan is read at the version's state id, so the name shown is the plan
                // name as it was in the snapshot, followed by the snapshot name.
                if (versionedPlan.isSnapshot()) {
                    IAuditableHandle testPlanHandle = (IAuditableHandle) ITestPlan.ITEM_TYPE.createItemHandle(
                            versionedPlan.getTestPlan().getItemId(), versionedPlan.getVersionStateId());
                    plan = (ITestPlan) rSvc.fetchState(testPlanHandle, null);

                    dto.setTestPlanName(plan.getName() + " (" + versionedPlan.getName() + ")"); //$NON-NLS-1$//$NON-NLS-2$
                    dto.setTestPlanSnapshotRevision(versionedPlan.getRevision());
                } else {
                    try {
                        plan = (ITestPlan) getItemService().fetchItem(versionedPlan.getTestPlan(), null);
                    } catch (ItemNotFoundException e) {
                    }

                    if (plan != null) {
                        dto.setTestPlanName(plan.getName());
                    }
                }

                // Plan ids and the plan's team area are reported only when the plan itself could
                // be read.
                if (plan != null) {
                    String[] planTeamAreaData = getTeamAreaData(versionedPlan.getProcessArea());

                    if (planTeamAreaData != null) {
                        dto.setTestPlanTeamAreaItemId(planTeamAreaData[0]);
                    }

                    dto.setTestPlanItemId(plan.getItemId().getUuidValue());
                    dto.setTestPlanId(String.valueOf(plan.getId()));
                    dto.setTestPlanVersionableItemId(versionedPlan.getItemId().getUuidValue());
                }
            }
        }

        // get the phase information
        ITestPhaseHandle phaseHandle = tser.getPhase();
        // The phase may have to be read as a historical state; a phase that cannot be found leaves
        // the phase fields empty.
        if (phaseHandle != null) {
            ITestPhase phase = null;
            ISnapshotMapService snapshotMapSvc = (ISnapshotMapService) getService(ISnapshotMapService.class);
            try {
                phase = ExecutionRestServiceUtil.getTestPhaseStateIfNecessary(tser, rSvc);

                dto.setPhaseName(TestPhaseUtil.getTestPhaseName(rSvc, snapshotMapSvc, versionedPlan, phase));
                dto.setPhaseItemId(phase.getItemId().getUuidValue());

                dto.setIterationItemId(phase.getIteration().getItemId().getUuidValue());
            } catch (ItemNotFoundException e) {
            }
        }

        // get the Configuration
        AssetConfigurationHandle confH = tser.getConfiguration();

        if (confH != null) {
            dto.setConfigId(confH.getItemId().getUuidValue());

            dto.setConfigName(ExecutionRestServiceUtil.getConfigurationName(rSvc, confH));
        }

        // Channels are resolved for every summary, unlike the full DTO where a switch controls
        // them.
        ISavedChannelRestService scrSvc = (ISavedChannelRestService) getService(ISavedChannelRestService.class);

        UUID[] channels = ExecutionRestServiceUtil.getChannelUUIDs(confH, rSvc, scrSvc, projectArea);

        if (channels != null && channels.length > 0) {
            ChannelDTO[] channelDtos = scrSvc.getChannels(channels, false);

            for (ChannelDTO channelDto : channelDtos) {
                dto.getChannels().add(channelDto);
            }
        }

        // The last rollup result is summarised without any of its expensive parts.
        if (summaryDTOParams.resolveRollupResult) {
            if (tser.getLastRollupResult(rSvc) != null) {
                // results summary without the expensive bits
                IExecutionResultGroupRestService.ToDTOParams dtoParams = new IExecutionResultGroupRestService.ToDTOParams();
                dtoParams.includeResult = false;
                dtoParams.includeFullResult = false;
                dtoParams.includeRequest = false;
                dtoParams.includeTestcase = false;
                dtoParams.includeTestPlan = false;
                dtoParams.includeTestPhase = false;
                dtoParams.includeConfiguration = false;
                dtoParams.includeTestScript = false;
                dtoParams.includeFullTestcase = false;
                dtoParams.includeElements = false;
                dtoParams.includeFlattenedTestCase = false;

                IExecutionResultGroupHandle rollupResultHandle = tser.getLastRollupResult(rSvc);
                IExecutionResultGroup rollupResult = (IExecutionResultGroup) rSvc.fetchItem(rollupResultHandle, null);
                ExecutionResultGroupSummaryDTO[] dtos = ergRSvc
                        .toSummaryDTO(new IExecutionResultGroup[] { rollupResult }, dtoParams);
                dto.setLastRollupResult(dtos[0]);
            }
        }

        dto.setFgc(((IQualityManagerConfigurationExecutionService) getService(
                IQualityManagerConfigurationExecutionService.class))
                        .getFGCInfoDTO(tser));

        return dto;
    }

	/**
	 * A JSON object without a work item item id creates a new work item in the named section of
	 * the test suite editor, building a bare section with that id when the editor has none; an
	 * object with an id updates that work item.
	 */
	private void saveWorkItem(ITestSuiteExecutionRecord tser, JSONObject wiJSON) throws TeamRepositoryException {
		String workItemId = (String)wiJSON.get("workItemItemId");
		String sectionId = (String)wiJSON.get("section");
		if (!RestUtils.isParameterSet(workItemId)){
			Section section = getSection("com.ibm.rqm.planning.editor.testsuite", sectionId);
			if (section == null){
				section = EditorFactory.eINSTANCE.createSection();
				section.setId(sectionId);
			}
			ITestArtifactCommon.WorkItemData wiData = newWorkItemDataFromJSON(wiJSON);
			if (section != null){
				createSectionWorkItem(section, wiData, tser);
			}
		}else{
			updateWorkItemFromJSON(wiJSON);
		}
	}

	/**
	 * Archives or restores one record inside a transaction. A missing record id, or a record
	 * already in the requested state, makes it a no-op. Archiving also archives the record's
	 * execution result groups, each checked against its own process area, whereas restoring only
	 * touches the record.
	 */
	@Override
	public void postArchiveTestSuiteExecutionRecord(
			final ParamsArchiveTSER params) throws TeamRepositoryException {
		ITransactionService transactionService = (ITransactionService) getService(ITransactionService.class);
		transactionService.runInTransaction(false, new ITransactionRunnable<ITestSuiteExecutionRecord>() {

			@Override
			public ITestSuiteExecutionRecord run() throws TeamRepositoryException {
				if (!RestUtils.isParameterSet(params.uuid_ts)){
					return null;
				}
				IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
				ITestSuiteExecutionRecord item = (ITestSuiteExecutionRecord) rSvc.fetchItem(ITestSuiteExecutionRecord.ITEM_TYPE.createItemHandle(params.uuid_ts, null), IRepositoryItemService.COMPLETE);
				if (params.archive == item.isArchived()){
					return null;
				}
				ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord) item.getWorkingCopy();
				if (params.archive){
					final IPermissionService permSvc = (IPermissionService)getService(IPermissionService.class);
					permSvc.assertPermissionProcessAreaHandle(tser.getProcessArea(), "com.ibm.rqm.execution.tser.save", "archive");
					((ITestSuiteExecutionRecordService)getService(ITestSuiteExecutionRecordService.class)).archive(tser);
					final IExecutionResultGroupService ergSvc = (IExecutionResultGroupService) getService(IExecutionResultGroupService.class);
					final IProjectAreaHandle projectArea = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(tser.getProcessArea());
					// The groups are fetched and archived through the items visitor, each as a
					// working copy.
					IExecutionResultGroupHandle[] ergs = ergSvc.findExecutionResultGroupWithTestSuiteExecutionRecord(tser, false, projectArea);
					ItemsVisitor egrVisitor = new ItemsVisitor(){
						@Override
						public void processItems(IItem[] items)
								throws TeamRepositoryException {

							for (IItem item : items) {
								IExecutionResultGroup ergWorkingCopy = (IExecutionResultGroup) item.getWorkingCopy();

								permSvc.assertPermissionProcessAreaHandle(ergWorkingCopy.getProcessArea(),
										"com.ibm.rqm.execution.testsuitelog.save", "archive");
								ergSvc.archive(ergWorkingCopy);
							}
						}
					};
					egrVisitor.fetchAndProcess(ergs, rSvc);
				}else{
					((ITestSuiteExecutionRecordService)getService(ITestSuiteExecutionRecordService.class)).unarchive(tser);
				}
				return null;
			}
			
		});
		
	}

	/**
	 * Resolves the project area from its item id or alias, makes the request's global
	 * configuration the local one in the service context, and runs the execution with the
	 * request's component active. A project area that does not resolve stays null here and is
	 * rejected by doPostExecute.
	 */
	@Override
	public IExecutionResultGroup postExecute(final ParametersExecuteTSER params) throws TeamRepositoryException {
		
		IProjectAreaHandle pa = null;
		if (RestUtils.isParameterSet(params.projectArea)) {
			pa = (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE, params.projectArea, null);
		} else if (RestUtils.isParameterSet(params.projectAreaAlias)) {
			IProjectAliasService asvc = (IProjectAliasService) getService(IProjectAliasService.class);  
			pa = asvc.getProjectAreaByAlias(params.projectAreaAlias);	
		}
		GlobalToLocalConfigurationResolver resolver = new GlobalToLocalConfigurationResolver(this, pa);
		resolver.resolveAndSetLocalInTeamServiceContextWithWrappedException();		
		
		return ((IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class)).runWithActiveSubcomponentUUID(new Callable<IExecutionResultGroup>() {

			@Override
			public IExecutionResultGroup call() throws Exception {
				return doPostExecute(params);
			}
		}, params.componentUUID); 
	}
	
	/**
	 * Finds the record by item id, otherwise by numeric id, optionally pinned to a state. A
	 * positive scheduleOn creates a one-time job and returns null instead of running. Otherwise
	 * the administrator runs directly, and everyone else goes through the suite execute advisable
	 * operation, whose run method performs the execution and hands the group back through the
	 * advisor parameter.
	 */
	private IExecutionResultGroup doPostExecute(final ParametersExecuteTSER paramsExecute) throws TeamRepositoryException {

		IProjectAreaHandle projectArea = null;
		final List<String> actions = new ArrayList<String>();

		if (RestUtils.isParameterSet(paramsExecute.projectArea)) {
			projectArea = (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE, paramsExecute.projectArea, null);
		} else if (RestUtils.isParameterSet(paramsExecute.projectAreaAlias)) {
			IProjectAliasService asvc = (IProjectAliasService) getService(IProjectAliasService.class);  
			projectArea = asvc.getProjectAreaByAlias(paramsExecute.projectAreaAlias);	
		}
		if (projectArea == null) {
			throw new TeamRepositoryException(Messages.getClientString("Execution_ProjectAreaNotProvided"));
		}
		ParametersGetTSER paramsGet = new ParametersGetTSER();
		if (RestUtils.isParameterSet(paramsExecute.itemId)) {
			paramsGet.itemId = UUID.valueOf(paramsExecute.itemId);
		} else {
			paramsGet.id = paramsExecute.id; 
		}
		if (RestUtils.isParameterSet(paramsExecute.stateId)){
			paramsGet.stateId = paramsExecute.stateId;
		}

		paramsGet.projectArea = projectArea.getItemId().getUuidValue();
		
		// If neither item id nor id is given, the lookup reaches the fetch-all refusal in
		// getTestSuiteExecutionRecords.
		ITestSuiteExecutionRecord[] tsers = getTestSuiteExecutionRecords(paramsGet);
		if (tsers == null || tsers.length == 0) {
			throw new IllegalArgumentException("No Test Suite execution record found with id "+paramsExecute.id);
		}
		final ITestSuiteExecutionRecord tser = tsers[0];
		
		// -1 marks that no numeric build id was given. Any failure of the lookup is reported as an
		// unknown build record, while a lookup that finds nothing leaves the build record unset.
		if (paramsExecute.buildRecordItemId == null && paramsExecute.buildRecordId != -1 ){
			IBuildIntegrationRestService.ParametersGetBuildRecord getBuildRecordParams = new IBuildIntegrationRestService.ParametersGetBuildRecord();
			getBuildRecordParams.id = paramsExecute.buildRecordId;
			getBuildRecordParams.projectArea = projectArea.getItemId().getUuidValue();
			IBuildRecord[] br;
			try {
				br = getService(IBuildIntegrationRestService.class).getBuildRecords(getBuildRecordParams);
				if (br != null && br.length > 0){
					paramsExecute.buildRecordItemId = br[0].getItemId();
				}
			} catch (Exception e) {
				throw new IllegalArgumentException("No Build record found with id "+ paramsExecute.buildRecordId);
				
			}
		}
		
		final TSERExecuteAdvisorParam advisorParam = new TSERExecuteAdvisorParam(tser);
		advisorParam.executeByBuild = paramsExecute.buildRecordItemId;
		if (paramsExecute.scheduleOn != null && paramsExecute.scheduleOn > 0){
			scheduleTER(tser, projectArea, paramsExecute);
			return null;
		}
		
		// The administrator skips the advisor check.
		if (getAuthenticatedContributor().getItemId().equals(Contributor.ADMIN_UUID)) {
			return executeTSER(tser, paramsExecute);
		} else {
			actions.add("execute");
			IProcessArea processArea = (IProcessArea)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(tser.getProcessArea(), IRepositoryItemService.COMPLETE);
			IServerProcess serverProcess = getService(IProcessServerService.class).getServerProcess(processArea);
			try {
				serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testsuite.execute", advisorParam, processArea) {
					
					@Override
					public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
						TSERExecuteAdvisorParam advParam = advisorParam;
						IExecutionResultGroup erg = TestSuiteExecutionRecordRestService.this.executeTSER(advParam.getTSER(), paramsExecute);
						advParam.setERG(erg);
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
			// The group set by the operation's run method; it is the result of the execution.
			return advisorParam.getERG();
		}
	}
    /*
     * Runs a test suite execution record: resolves the owner, adapter and script, builds
     * the execution result group, applies variables and channels, and then either records
     * the result directly or starts the execution, saving the record at the end.
     */
    private IExecutionResultGroup executeTSER(ITestSuiteExecutionRecord tser, ParametersExecuteTSER paramsExecute)
                                                                                    throws TeamRepositoryException
    {
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IInternalOslcService internalOslcSvc = (IInternalOslcService) getService(IInternalOslcService.class);
        ILinkService linkService = (ILinkService) getService(ILinkService.class);
        IBuildDefinitionService buildDefSvc = (IBuildDefinitionService) getService(IBuildDefinitionService.class);
        IAuditEventService auditService = (IAuditEventService) getService(IAuditEventService.class);
        IOptionRestService optSvc = (IOptionRestService) getService(IOptionRestService.class);
        
        // An archived suite cannot be run.
        IVersionedTestSuiteHandle vSuiteH = tser.getVSuite();
        IVersionedTestSuite vSuite = (IVersionedTestSuite) rSvc.fetchItem(vSuiteH, IRepositoryItemService.COMPLETE);
        if(vSuite.isArchived())        {
        	throw new TeamRepositoryException(Messages.getClientString("TestSuiteExecutionRecordRestService.18", new Object[]{vSuite.getName()})); 
        }
        
		IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(tser.getProcessArea(), IRepositoryItemService.COMPLETE);
		IProjectAreaHandle projectArea = processArea.getProjectArea();
        IContributorHandle ownerH = null;
        // The owner is tried as a user id, then as an item id; a value that is neither fails. It
        // is used only at the end, to take over an unassigned record.
        if(paramsExecute.owner != null) {
			ownerH = ((IContributorService) getService(IContributorService.class)).fetchContributorByUserId(paramsExecute.owner);
			if(ownerH == null) {
				//the owner may be passed as a user item id
				try{
					UUID userItemId = UUID.valueOf(paramsExecute.owner);
					ownerH = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(userItemId, null);
				}catch(IllegalArgumentException e){
					throw new TeamRepositoryException(e, new StringBuilder("Provided owner id ").append(paramsExecute.owner).append(" is not valid userid").toString());
				}
			}
		}
    	
        TestSuiteUtils tsUtil = new TestSuiteUtils(this, rSvc);
    	//now create executionElement records
		boolean skipScriptlessExecution = false;
		//skipScriptlessExecution should be done only for scheduled execution
		if(paramsExecute.isTriggeredBySchedule){
			skipScriptlessExecution = ExecutionRestServiceUtil.skipScriptlessExecutionFromSchedule(projectArea.getItemId().getUuidValue(), optSvc);
		}
		ITestSuite suite = (ITestSuite) rSvc.fetchItem(vSuite.getTestSuite(), IRepositoryItemService.COMPLETE);
		// Single-script execution is honoured only when the project enables scripts in suites;
		// otherwise the suite runs element by element even if it is flagged.
		boolean isScriptExecution = false;
		//restrict users for script execution only if the script in suite feature is enabled
		if(PlanningRestUtil.isScriptInSuiteEnabled((IOptionRestService) getService(IOptionRestService.class), projectArea.getItemId())){
			isScriptExecution = suite.isScriptExecution();
		}
		IToolAdapterHandle adapterH = null;
		// The adapter may be named by item id or by numeric id; neither leaves the choice to the
		// request creation.
		if(paramsExecute.adapterItemId != null || RestUtils.isParameterSet(paramsExecute.adapterId)){
			if(paramsExecute.adapterItemId != null){
				adapterH = (IToolAdapterHandle)IToolAdapter.ITEM_TYPE.createItemHandle(paramsExecute.adapterItemId, null);
			} else {
				adapterH = ((IToolAdapterRegistrationService)getService(IToolAdapterRegistrationService.class)).findToolAdapterById(Integer.valueOf(paramsExecute.adapterId), projectArea);
			}
		}
		// Only the suite's first script is used in single-script mode; it must exist and not be
		// archived, and a remote script must suit the chosen adapter.
		if(isScriptExecution){
			List<IVersionedExecutionScriptHandle> scriptHandles = vSuite.getTestScripts();
			if(scriptHandles == null || scriptHandles.size() == 0){
				throw new TeamRepositoryException(Messages.getClientString("TestSuiteExecutionRecordRestService.20"));
			}
			IVersionedExecutionScript vScript = (IVersionedExecutionScript) rSvc.fetchItem(scriptHandles.get(0), null);
			if(vScript.isArchived()){
				throw new TeamRepositoryException(Messages.getClientString("TestSuiteExecutionRecordRestService.21"));
			}
			if(vScript != null){
				IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
				IExecutionScript script = scriptSvc.getExecutionScript(vScript);
				if(script instanceof IRemoteExecutionScript && adapterH != null){
					ExecutionValidationUtil.assertValidateAdapterByScript(rSvc, scriptSvc, adapterH, (IRemoteExecutionScript) script);
				}
			}
		}
		
		// Elements are built from the request JSON, honouring skip-passed, scriptless skipping,
		// default script calculation, script mode and the chosen adapter.
		ITestExecutionSuiteElement[] elements = tsUtil.prepareSuiteElementfromJSON(
				tser, paramsExecute.suiteElementsJsonString, projectArea, 
                paramsExecute.skipPasssedElements, skipScriptlessExecution, 
                paramsExecute.calculateDefaultScript, isScriptExecution, adapterH);
    	
		if (elements==null || elements.length==0) {
			//no elements ! error		
			throw new TeamRepositoryException(Messages.getClientString("TestSuiteExecutionRecordRestService.0"));		
		}
		// Element-wise runs with an explicit adapter put that adapter's id on every element.
		if(!isScriptExecution && adapterH != null){
			//set adapter id from adapter id handle for all elements
			IToolAdapter adapter = (IToolAdapter) rSvc.fetchItem(adapterH, null);
			for(ITestExecutionSuiteElement element : elements){
				element.setAdapterId(adapter.getId());
			}
		}

		// Each element's test case record goes through the test case execute advisable operation,
		// whose run does nothing, so only advisors and permissions take effect; the first veto
		// aborts the whole suite before any group is created. Manual scripts mark the advisor
		// check to be skipped.
		if(!getAuthenticatedContributor().getItemId().equals(Contributor.ADMIN_UUID)){
			for(ITestExecutionSuiteElement element : elements){
		        IExecutionRecordHandle eRecordmHandle = element.getExecutionRecord();
		        ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord) getItemService().fetchItem(eRecordmHandle, null);
		        IVersionedExecutionScriptHandle scriptHandle = element.getVScript();
		        IVersionedExecutionScript vScript = null;
		        if(scriptHandle != null){
		        	vScript = (IVersionedExecutionScript) rSvc.fetchItem(scriptHandle, null);
		        }
				TERExecuteAdvisorParam advisorParam = new TERExecuteAdvisorParam(ter, vScript);
				if(vScript != null){
					IExecutionScriptHandle execScriptHandle = vScript.getExecutionScript();
					if(execScriptHandle != null && execScriptHandle instanceof IManualExecutionScriptHandle){
						advisorParam.setSkipAdvisorCheck(true);
					}			
				}
				advisorParam.executeByBuild = paramsExecute.buildRecordItemId;
		        advisorParam.userItemId = getAuthenticatedContributor().getItemId().getUuidValue();
				final List<String> actions = new ArrayList<String>();
				actions.add("execute"); //$NON-NLS-1$

		        IProcessArea elementProcessArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(ter.getProcessArea(), IRepositoryItemService.COMPLETE);
		        IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class)).getServerProcess(elementProcessArea);
				try
				{
					serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testcase.execute", //$NON-NLS-1$
							advisorParam, processArea)
							{
								@Override
								public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException
								{
									return null;
								}
								
								@Override
								public String[] getActions() throws TeamRepositoryException
								{
									return actions.toArray(new String[actions.size()]);
								}
					});
				}catch(TeamOperationCanceledException e){
					IOperationReport report = e.getReport();
					String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
					throw new TeamRepositoryException(message, e);
				}
			}
		}

		ITestSuiteExecutionRecordService tserSvc = (ITestSuiteExecutionRecordService) getService(ITestSuiteExecutionRecordService.class);
		IExecutionResultGroupService resultGroup = (IExecutionResultGroupService) getService(IExecutionResultGroupService.class);
		// The new group is owned and originated by the caller and takes process area and
		// configuration from the record.
		IExecutionResultGroup executionGroup = (IExecutionResultGroup) IExecutionResultGroup.ITEM_TYPE.createItem();
		executionGroup.setProcessArea(tser.getProcessArea());
		TestArtifactCommon.setCreationDate(executionGroup);
		executionGroup.setCreator(getAuthenticatedContributor());
		executionGroup.setOriginator(getAuthenticatedContributor());
		executionGroup.setConfiguration(tser.getConfiguration());
		// In single-script mode the group gets a script element with the first element's adapter
		// and the suite's first script.
		if(isScriptExecution){
			List<IVersionedExecutionScriptHandle> scriptHandles = vSuite.getTestScripts();
			if(scriptHandles != null && scriptHandles.size() > 0){
				ITestExecutionSuiteScriptElement scriptElement = (ITestExecutionSuiteScriptElement)ITestExecutionSuiteScriptElement.HELPER_TYPE.createHelper();
				scriptElement.setAdapterId(elements[0].getAdapterId());
				scriptElement.setVScript(scriptHandles.get(0));
				executionGroup.setScriptExecutionElement(scriptElement);
			}
		}else{
			executionGroup.setScriptExecutionElement(null);
		}
		IColumnMappingService columnMapper = (IColumnMappingService) getService(IColumnMappingService.class);
		// Default categories of the project are applied to the new group.
		columnMapper.setDefaultCategories(executionGroup, IColumnMappingService.ArtifactType.EXECUTIONRESULTGROUP, projectArea);	
		
		//initialize the build record link if specified
		if(paramsExecute.buildRecordItemId != null){
			IBuildRecordHandle buildRecordH = (IBuildRecordHandle)IBuildRecord.ITEM_TYPE.createItemHandle(paramsExecute.buildRecordItemId, null);
			ExecutionBuildInfoUtil.setExecutionResultGroupBuildRecordURILink(projectArea, rSvc, buildRecordH, executionGroup, auditService, internalOslcSvc, linkService, buildDefSvc, true);						
		}

		// A missing start or end time defaults to now; the end time is stored only when a state is
		// given.
		long startTime = paramsExecute.startTime != null ? paramsExecute.startTime : System.currentTimeMillis();
		long endTime = paramsExecute.endTime != null ? paramsExecute.endTime : System.currentTimeMillis();
		executionGroup.setStartTime(startTime);
		// A state in the request means a result is recorded without running anything.
		boolean executeWithoutExecution = (paramsExecute.state != null);
		String resultStateId = null;
		if (executeWithoutExecution){
			IExecutionResultStateService resultStateSvc = (IExecutionResultStateService) getService(IExecutionResultStateService.class);
			IExecutionResultState resultState = resultStateSvc.findStateById(paramsExecute.state, projectArea); 
			if (resultState==null) {
				throw new TeamRepositoryException(Messages.getClientString("Execution_ExecutionResultRestService_1", new Object[]{paramsExecute.state})); 
			}
			resultStateId = resultState.getId();
			executionGroup.setState(resultStateId);
			executionGroup.setEndTime(endTime);
		} else {
			executionGroup.setState(IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId());
	    }
		executionGroup.setExecutionRecord(tser);
		String trimmed = Util.trimToSmallString(tser.getName()); 
		// The group name starts from the record name and is made unique among result groups.
		trimmed = resultGroup.nameUniquenessConstraint(projectArea, executionGroup, trimmed, true);
		executionGroup.setName(trimmed);
		executionGroup.setOwner(getAuthenticatedContributor());
		executionGroup.setWeight(tser.getWeight());

		String[] suiteFetchProfile = {
				ITestSuite.SEQUENTIAL_EXECUTION_PROPERTY, 
				ITestSuite.HALT_ON_FAILURE_PROPERTY, 
				ITestSuite.PASS_VARIABLES_PROPERTY,
				ITestSuite.TESTCELL_PROPERTY,
				ITestSuite.STATE_ID_PROPERTY,
				ITestSuite.STATE_PROPERTY,
				ITestSuite.VARIABLE_MAP_PROPERTY, 
				ITestSuite.ARTIFACT_EXECUTION_VARIABLE_PROPERTY
		};
		
		//assign channel
		ChannelHandle channelH = null;
		if(RestUtils.isParameterSet(paramsExecute.channelId)){
			channelH = (ChannelHandle)ModeledItemTypes.CHANNEL_ITEM_TYPE.createItemHandle(paramsExecute.channelId, null);
			executionGroup.getChannels().add(channelH);
		} else if(RestUtils.isParameterSet(paramsExecute.channelExternalId)){
			// A channel given by item id is used as given; one given by external id must resolve
			// in the project, otherwise the request fails.
			ISavedChannelRestService cSvc = (ISavedChannelRestService) getService(ISavedChannelRestService.class);
			ISavedChannelRestService.SavedChannelParameters cParam = new ISavedChannelRestService.SavedChannelParameters();
			cParam.externalId = paramsExecute.channelExternalId;
			cParam.projectAreaItemId = projectArea.getItemId();
			ChannelHandle channel = cSvc.getChannelHandle(cParam);
			if(channel == null){
				throw new TeamRepositoryException(Messages.getClientString("Execution_ChannelNotFound", new Object[]{paramsExecute.channelExternalId})); 
			}
			//set channel to parent result
			executionGroup.getChannels().add(channel);			
		}

	    //Need to refetch suite with such limited property set.
	    ITestSuite suiteLimitedProperty = (ITestSuite) rSvc.fetchItem(vSuite.getTestSuite(), suiteFetchProfile);
		
		//assign project variable
		Map<String, IVariableValue> varMap = new HashMap<String, IVariableValue>();
		// Variables start from the suite's own; then the project variable JSON and finally the
		// suite variable JSON are applied over them, so a name present in both JSON sets takes the
		// suite variable value.
		ExecutionVariableUtil.populateVariableMap(varMap, null, null, suiteLimitedProperty, null, rSvc);		
	
		if (paramsExecute.suiteProjectVariableJson != null){
			ExecutionVariableUtil.fromJsonToVariableMap(false, varMap, paramsExecute.suiteProjectVariableJson);
		}

		//set the variable overrides specified in suite if needed
		if (paramsExecute.suiteVariableJson != null){	
			ExecutionVariableUtil.fromJsonToVariableMap(false, varMap, paramsExecute.suiteVariableJson);
		}

		// The request's serial flag overrides the suite's sequential setting.
		if (paramsExecute.isSerialExecution != null){
			executionGroup.setSequentialExecution(paramsExecute.isSerialExecution);
		}else{
			executionGroup.setSequentialExecution(suiteLimitedProperty.isSequentialExecution());
		}
		
		// The request's test cell overrides the suite's.
		if (paramsExecute.testcellItemId!= null){
			ResourceCollectionHandle testCellH = (ResourceCollectionHandle)ModeledItemTypes.COLLECTION_ITEM_TYPE.createItemHandle(paramsExecute.testcellItemId, null);
			executionGroup.setTestCell(testCellH);
		}else if(suiteLimitedProperty.getTestCell() != null){
			executionGroup.setTestCell(suiteLimitedProperty.getTestCell());
		}
	
		// Pass variables and halt-on-failure only matter for sequential runs, so they are stored
		// only then, each from the request or else from the suite.
		if(executionGroup.isSequentialExecution()) {
			executionGroup.setPassVariables(paramsExecute.passVariables != null ? paramsExecute.passVariables : suiteLimitedProperty.isPassVariables());
			executionGroup.setBooleanExtension("doHaltOnFailure", paramsExecute.haltOnFailure != null ? paramsExecute.haltOnFailure : suiteLimitedProperty.isHaltOnFailure()); //$NON-NLS-1$ 
		}

		executionGroup.setHistoricalTestSuite(suiteLimitedProperty);
		executionGroup.getElements().addAll(Arrays.asList(elements));		
		
		IExecutionResultGroupRestService executionRestService = (IExecutionResultGroupRestService) getService(IExecutionResultGroupRestService.class);
		executionRestService.setPlanAndPhase(executionGroup);
		
		//id passed on to the machine reservations as the reserving artifact
		UUID reservedByArtifactId = getReservedByArtifactId(executionGroup.getItemId(), paramsExecute.executionTaskId); 
		IExecutionResultService resultService = (IExecutionResultService) getService(IExecutionResultService.class);
		ExecutionRestServiceUtil.updateVariablesInResult(executionGroup, false, varMap, resultService, getItemService());
		
		// Recording without execution resolves the group variables into JSON and posts one result
		// per element.
		if (executeWithoutExecution){ 
			String resolvedSuiteVariableJson = ExecutionRestServiceUtil.getResultExecutionVariablesAsJSON(executionGroup, getItemService(), resultService);
			executionGroup = executeSuiteWithoutExecution(tser, executionGroup, 
					resultStateId, startTime, endTime, paramsExecute.machineItemId, resolvedSuiteVariableJson, paramsExecute.channelId);
		}else { //reserve machines, then save and start the execution.
			UUID[] reservationUUIDs = null;
			boolean isAllowTestQueueAnyMachine = PlanningRestUtil.isAllowTestQueueAnyMachine(optSvc, projectArea.getItemId());
			// Element-wise runs reserve machines up front unless queuing on any machine is
			// allowed, then save the group and start at element 0. If starting fails, those
			// reservations are ended again and the error rethrown, wrapped when it is not a
			// repository exception.
			if(!isScriptExecution){
				//reserve the machines only if the test queue is not allowed to use any machine
				if(!isAllowTestQueueAnyMachine) {
					reservationUUIDs = makeReservations(rSvc, projectArea, executionGroup.getElements(), 
							paramsExecute.resWindowMin, paramsExecute.executeOnlyReserved, reservedByArtifactId);
				}
				// Stored on the group so createRequest can read it per element.
				executionGroup.setBooleanExtension("executeOnlyReserved", paramsExecute.executeOnlyReserved);
	        	try{
					executionGroup = executeSuiteStep(tser, resultGroup.save(executionGroup), 0, projectArea, paramsExecute.isTriggeredBySchedule, 
							paramsExecute.executionTaskId, null); //always start sequential executions at 0
				}catch(Exception e){
					if((!isAllowTestQueueAnyMachine || getAuthenticatedContributor().getItemId().equals(Contributor.ADMIN_UUID)) 
							&& reservationUUIDs != null && reservationUUIDs.length > 0 ) {
						endReservation(reservationUUIDs);
					}
					if(e instanceof TeamRepositoryException) {
						throw (TeamRepositoryException)e;
					}
					throw new TeamRepositoryException(e);
				}
			} else {
				// Single-script runs create one request for the first script, with the build
				// record taken from the group.
				IIntegrationService integSvc = (IIntegrationService) getService(IIntegrationService.class);
				IBuildRecordHandle buildRecordH = ExecutionBuildInfoUtil.resolveLocalBuildRec(getPublicRepositoryURL(), executionGroup, executionGroup, 
						linkService, integSvc, internalOslcSvc, rSvc);
				IOptionRestService optRestSvc = (IOptionRestService) getService(IOptionRestService.class);
				boolean doReserveByArtifactCheck = getProjectPreferenceValue(optRestSvc, projectArea.getItemId(), "EXECUTION_SYSTEM_CONSTRAINTS", "doReserveByArtifactCheck");
				List<IVersionedExecutionScriptHandle> scriptHandles = vSuite.getTestScripts();
				if(scriptHandles != null && scriptHandles.size() > 0){
					executionGroup = createRequestForScript(scriptHandles.get(0), tser, 
							resultGroup.save(executionGroup), projectArea, buildRecordH, paramsExecute.isTriggeredBySchedule, 
							paramsExecute.executionTaskId, doReserveByArtifactCheck, null);
				}
			} 
		}
		   
		// The check uses the record as it was before this save: an unassigned owner is replaced
		// only when the project prefers that.
		boolean shouldChangeTEROwner = isOwnerUnassigned(tser) && shouldChangeUnassignedOwner(projectArea, optSvc);
		tser = (ITestSuiteExecutionRecord) tser.getWorkingCopy();
		tser.setCurrentResult(executionGroup);
		if(shouldChangeTEROwner){
			// The owner given in the request wins, otherwise the caller takes the record.
			tser.setOwner((ownerH != null ) ? ownerH : getAuthenticatedContributor());
		}
			   
		tserSvc.save(tser);
		return executionGroup;
	}

	/**
	 * Adapter cache for one adapter type: an owner map per configuration item id, plus one default
	 * owner map for runs without a configuration or when the environment search ignores
	 * configurations.
	 */
	final class AdapterConfigurationMap
	{
		Map<UUID, OwnerAdapterMap>	confMap			= new HashMap<UUID, OwnerAdapterMap>();
		OwnerAdapterMap				defaultAdapterInfo	= null;

	}

	/**
	 * Maps an owner's item id to that owner's candidate adapters.
	 */
	final class OwnerAdapterMap
	{
		Map<UUID, AdapterInformation>	ownerMap	= new HashMap<UUID, AdapterInformation>();
	}

	/**
	 * Candidate adapters together with the round-robin position of the next one to hand out.
	 */
	final class AdapterInformation
	{
		IToolAdapter[]	adapters;
		Integer			index	= 0;
	}
	
	/**
	 * Reserves, for each element whose adapter has a machine, that machine for the element's owner
	 * or, when unassigned, the caller, and records the reservations on the element. Returns every
	 * reservation id made, or null when there are no elements. When nothing could be reserved, an
	 * existing reservation of the owner is adopted for this artifact if the project checks
	 * reservations by artifact; otherwise executeOnlyReserved makes the run fail.
	 */
	private UUID[] makeReservations(IRepositoryItemService rSvc, IProjectAreaHandle projectArea, List<ITestExecutionSuiteElement> elements, Integer resWindowMin, boolean executeOnlyReserved, UUID reservedByArtifactId)
			throws TeamRepositoryException
	{
		if(elements == null || elements.size() == 0)
			return null;
		
		IToolAdapterRegistrationService adapterSvc = (IToolAdapterRegistrationService) getService(IToolAdapterRegistrationService.class);
		IReservationRestService reserSvc = (IReservationRestService) getService(IReservationRestService.class);
		IOptionRestService optRestSvc = (IOptionRestService) getService(IOptionRestService.class);
		
		boolean doReserveByArtifactCheck = this.getProjectPreferenceValue(optRestSvc, projectArea.getItemId(), "EXECUTION_SYSTEM_CONSTRAINTS", "doReserveByArtifactCheck");
		final List<UUID> reservationList = new ArrayList<UUID>();
		
		for(ITestExecutionSuiteElement element : elements)
		{
			// Elements without an adapter id need no reservation.
			int adapterId = element.getAdapterId();
			if(adapterId <= 0)
				continue;
			
			IToolAdapter adapter = adapterSvc.findToolAdapterById(adapterId, projectArea);
			
			LabResourceHandle machine = adapter.getMachine();
			
			if(machine == null)
				continue;			

			IContributorHandle owner = element.getOwner();
			if(owner == null || owner.getItemId().getUuidValue().equals(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID.getUuidValue()))
				owner = getAuthenticatedContributor();

			final UUID reservations[] = ExecutionRestServiceUtil.reserveMachineForUser(rSvc, reserSvc, machine, (UUID)owner.getItemId(), executeOnlyReserved, resWindowMin, log, doReserveByArtifactCheck, reservedByArtifactId, true);

			if (reservations.length != 0)
			{
				ExecutionRestServiceUtil.setReservationsInTestExecutionSuiteElement(element, reservations);
				for (UUID uuid : reservations)
				{
					reservationList.add(uuid);
				}
			}
			else if (doReserveByArtifactCheck)
			{
				// Without resWindowMin the lookup of an existing reservation uses 30.
				final int duration = (resWindowMin!=null) ? resWindowMin : 30;
				final ReservationSummaryDTO reservation = ExecutionRestServiceUtil.getMachineReservedByUSer(reserSvc, machine.getItemId(), duration, (UUID)owner.getItemId(), doReserveByArtifactCheck, reservedByArtifactId);
				if (reservation != null)
				{
					IReservationService reservationSvc = (IReservationService) getService(IReservationService.class);
					ExecutionRestServiceUtil.updateReservationWithArtifactId(reservation, reservedByArtifactId, rSvc, reservationSvc, log);		
				}
			}
			else if (executeOnlyReserved)
			{
				throw new AdapterNotFoundException(Messages.getClientString("TestSuiteExecutionRecordRestService.17", 																					//$NON-NLS-1$
						new Object[] {Integer.valueOf(adapterId), adapter.getName()}));

			}
		}
		
		// The collected ids let the caller end these reservations again if starting the run fails.
		return (UUID[]) reservationList.toArray(new UUID[reservationList.size()]);
	}
	
	/**
	 * 
	 * @param tser The test suite execution record the step belongs to.
	 * @param executionGroup
	 * @param elementIndex the index of the step to be executed when the execution is sequential
	 */
	public IExecutionResultGroup executeSuiteStep(ITestSuiteExecutionRecord tser, IExecutionResultGroup executionGroup, int elementIndex, IProjectAreaHandle projectArea, boolean isTriggeredBySchedule, UUID executionTaskId, IContributorHandle owner)
			throws TeamRepositoryException
	{
		// Creates the adapter requests for a saved group and posts them, with any new
		// reservations, as an update to the group, returning the updated group. Sequential runs
		// create only the request for the element at elementIndex; parallel runs create all
		// requests at once.
		executionGroup = (IExecutionResultGroup)executionGroup.getWorkingCopy();

		List<ITestExecutionSuiteElement> elements = executionGroup.getElements();
		IExecutionResultGroupRestService ergSvc = (IExecutionResultGroupRestService) getService(IExecutionResultGroupRestService.class);
		IExecutionResultGroupRestService.ParamsPostExecResultGroup param;
		boolean isSequentialExecution = executionGroup.isSequentialExecution();		

		//Add all the requests to the execution group if the step execution is not sequential.
		//If the execution is sequential then the request is created for the current element only.
		param = new IExecutionResultGroupRestService.ParamsPostExecResultGroup();
		param.newExecutionResult = false;
		param.itemId = executionGroup.getItemId();
		IRepositoryItemService rSvc = this.getItemService(); 

		IProcessAreaHandle processAreaHandle = executionGroup.getProcessArea();
		IProjectAreaHandle projectAreaHandle = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(processAreaHandle);
		param.projectArea = (UUID)projectAreaHandle.getItemId().getUuidValue();

		// The team area is passed only when the group's process area is a team area.
		if(ProcessUtil.isTeamArea(rSvc, processAreaHandle.getItemId()))
		{				
			param.teamArea = (UUID)processAreaHandle.getItemId().getUuidValue();
		}	
		//Requests and reservation ids are collected here and then attached to the same execution group

		ArrayList<UUID> requests = new ArrayList<UUID>();
		ArrayList<Integer> requestIndex = new ArrayList<Integer>();

		ArrayList<UUID> reservations = new ArrayList<UUID>();
		ArrayList<Integer> reservationIndex = new ArrayList<Integer>();

		IIntegrationService integSvc = (IIntegrationService)getService(IIntegrationService.class);
		ILinkService linkService = (ILinkService)getService(ILinkService.class);
		IInternalOslcService internalOslcSvc = (IInternalOslcService)getService(IInternalOslcService.class);
		// The build record is resolved once and passed to every request.
		IBuildRecordHandle buildRecordH = ExecutionBuildInfoUtil.resolveLocalBuildRec(this.getPublicRepositoryURL(), executionGroup, executionGroup, linkService, integSvc, internalOslcSvc, rSvc);		
		
		IOptionRestService optRestSvc = (IOptionRestService) getService(IOptionRestService.class);
		// Whether reservations are checked by artifact is a project preference read once here.
		boolean doReserveByArtifactCheck = this.getProjectPreferenceValue(optRestSvc, projectArea.getItemId(), "EXECUTION_SYSTEM_CONSTRAINTS", "doReserveByArtifactCheck");

		//Create all the requests now.
		//Add them to the result group

		if (true == isSequentialExecution) {
			
			//Find the element that has the index 
			//The elements may be present in the location in the list that coincides with the index but if this isn't so - go through the whole list
			int previousIndex = elementIndex-1;
	
			// The fast path assumes an element sits at the list position equal to its index; the
			// scan below covers lists where that is not so. For elementIndex 2 the previous
			// element is the one with index 1, and for 0 there is none.
			ITestExecutionSuiteElement currentElement = elements.get(elementIndex);
			ITestExecutionSuiteElement previousElement = null;
	
			int index = currentElement.getIndex();
			if (previousIndex >= 0)
			{
				previousElement = elements.get(previousIndex);
			}
	
			boolean foundCurrentElement = (index == elementIndex)? true : false;
			boolean foundPreviousElement = ((previousIndex <0) || (previousElement.getIndex() == previousIndex))?true:false;
	
	
			if (false == foundCurrentElement || false == foundPreviousElement) {
				Iterator<ITestExecutionSuiteElement> iterator = elements.iterator();
				while (iterator.hasNext()) {
					ITestExecutionSuiteElement element = iterator.next();		
					index = element.getIndex();
	
					if (false == foundCurrentElement) //if not found current element, check index
					{ 
						if (index == elementIndex) 
						{
							currentElement = element;
							foundCurrentElement = true;
						}
					}
					if (false == foundPreviousElement) //if not found previous element, check index
					{
						if (index == previousIndex) 
						{
							previousElement = element;
							foundPreviousElement = true;
	
						}
					}
	
					if(true == foundCurrentElement && true == foundPreviousElement) break;
				}
			}
			
			IExecutionRequest previousRequest = null;

			//Read the request of the previous element from the repository
			if (null != previousElement) {
				// The previous request is passed on so its variables can feed the current one when
				// variables are passed between steps.
				previousRequest = (IExecutionRequest)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(previousElement.getRequest(), null);
			}

			try
			{
				// Reservations already on the element were reported earlier, so only those added
				// during createRequest go to the group.
				boolean hadPreviousReservation = ExecutionRestServiceUtil.getTestExecutionSuiteElementReservations((currentElement)).hasNext();

				IExecutionRequest request = createRequest(currentElement, tser, executionGroup, projectArea, previousRequest, buildRecordH, null, isTriggeredBySchedule, executionTaskId, doReserveByArtifactCheck, owner);
				if(request != null)
				{
					requests.add((UUID)request.getItemId());
					requestIndex.add((int)Integer.valueOf(currentElement.getIndex()));

					if (false == hadPreviousReservation) {
						Iterator<ReservationHandle> iterator = ExecutionRestServiceUtil.getTestExecutionSuiteElementReservations(currentElement);
						int ix = currentElement.getIndex();
						while (iterator.hasNext()) 
						{
							reservations.add((UUID)iterator.next().getItemId());
							reservationIndex.add((int)Integer.valueOf(ix));
						}
					}//hadPreviousReservation
				}
			}
			catch(final AdapterNotFoundException anf)
			{
				//The current element is turned into an error result since the execution can't be handled by an adapter
				failStepExecution(executionGroup, rSvc, processAreaHandle, projectAreaHandle, currentElement, param, anf.getMessage());

				// The error request is created after failStepExecution because it reads the error
				// result that call stored on the element. The group is posted and the request
				// completed at once, so the step ends as an error without waiting for an adapter.
				IExecutionRequest request = createRequestForErrorStep(currentElement, tser, executionGroup, projectArea, previousRequest, buildRecordH, owner);
				requests.add((UUID)request.getItemId());
				requestIndex.add((int)Integer.valueOf(currentElement.getIndex()));

				//now call repository update
				param.addExecutionRequests = (UUID[]) requests.toArray(new UUID[requests.size()]);
				param.addRequestIndex      = (Integer[]) requestIndex.toArray(new Integer[requestIndex.size()]);

				executionGroup= ergSvc.postExecutionResultGroup(param);

				//complete the request
				helperCompleteRequest(projectArea, request);

				//return the updated execution group
				return executionGroup;
			}


		} else {


			// One adapter cache for all elements of this run, so elements needing the same adapter
			// type, configuration and owner share one search and are spread round robin.
			Map<String, AdapterConfigurationMap> adapterMap = new HashMap<String, AdapterConfigurationMap>();

            List<IExecutionRequest> requestList = new ArrayList<IExecutionRequest>();
            try
            {
                for(ITestExecutionSuiteElement element : elements)
    			{
    				boolean hadPreviousReservation = ExecutionRestServiceUtil.getTestExecutionSuiteElementReservations(element).hasNext();

                    IExecutionRequest request = createRequest(element, tser, executionGroup, projectArea, null, buildRecordH, adapterMap, isTriggeredBySchedule, executionTaskId, doReserveByArtifactCheck, owner);
                    requestList.add(request);
                    requests.add((UUID)request.getItemId());
                    requestIndex.add((int)Integer.valueOf(element.getIndex()));

    				if (false == hadPreviousReservation) {
    					Iterator<ReservationHandle> iterator = ExecutionRestServiceUtil.getTestExecutionSuiteElementReservations(element);
    					int ix = element.getIndex();
    					while (iterator.hasNext()) 
    					{
    						reservations.add((UUID)iterator.next().getItemId());
    						reservationIndex.add((int)Integer.valueOf(ix));
    					}
    				}//hadPreviousReservation
    			}

                adapterMap.clear();
            }
            catch(AdapterNotFoundException anf)
            {
                //Delete the requests created so far and the execution group

                for(IExecutionRequest request : requestList)
                     rSvc.deleteItemInTxn(request);

                // Without an adapter for every element the run is abandoned: the requests created
                // so far and the group are deleted before the error propagates.
                rSvc.deleteItemInTxn(executionGroup);
                throw anf;
            }
		}

		//now call repository update

		param.addExecutionRequests = (UUID[]) requests.toArray(new UUID[requests.size()]);
		param.addRequestIndex      = (Integer[]) requestIndex.toArray(new Integer[requestIndex.size()]);

		// Request and reservation arrays are paired with index arrays of the same length giving
		// the element index each id belongs to.
		param.addReservations      = (UUID[]) reservations.toArray(new UUID[reservations.size()]);
		param.addReservationIndex  = (Integer[]) reservationIndex.toArray(new Integer[reservationIndex.size()]);

		return ergSvc.postExecutionResultGroup(param);		
	}
//method


	/**
	 * Creates an error execution result for the given step and adds it to the result group parameters.
	 * @param executionGroup
	 * @param rSvc
	 * @param processArea
	 * @param projectArea
	 * @param currentElement
	 * @param param
	 * @throws TeamRepositoryException
	 */
	private final void failStepExecution(IExecutionResultGroup executionGroup, IRepositoryItemService rSvc, IProcessAreaHandle processArea, IProjectAreaHandle projectArea, ITestExecutionSuiteElement currentElement, IExecutionResultGroupRestService.ParamsPostExecResultGroup param, String notesMessage)
			throws TeamRepositoryException
	{
		// Records an error result for the element's test case record through the normal execute
		// route, with the notes text as explanation, the group's build record and the step owner
		// or caller, then sets that result on the element and in param so the group post adds it.
		IExecutionRecordHandle eRecordmHandle = currentElement.getExecutionRecord();
		ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord)rSvc.fetchItem(eRecordmHandle, null);
		ITestcaseExecutionRecordRestService.ParametersPostExecute executeParam = new ITestcaseExecutionRecordRestService.ParametersPostExecute();

		executeParam.projectArea = (UUID)projectArea.getItemId().getUuidValue();
		if(ProcessUtil.isTeamArea(rSvc, processArea.getItemId()))
		{				
			executeParam.teamArea = (UUID)processArea.getItemId().getUuidValue();
		}

		executeParam.state = IExecutionResultStateService.DefaultExecutionState.ERROR.getId();

		IIntegrationService integSvc = (IIntegrationService)getService(IIntegrationService.class);
		ILinkService linkService = (ILinkService)getService(ILinkService.class);
		IInternalOslcService internalOslcSvc = (IInternalOslcService)getService(IInternalOslcService.class);
		IBuildRecordHandle buildRecord = ExecutionBuildInfoUtil.resolveLocalBuildRec(this.getPublicRepositoryURL(), executionGroup, executionGroup, linkService, integSvc, internalOslcSvc, rSvc);
		if (buildRecord != null)
			executeParam.buildRecordItemId = (UUID) buildRecord.getItemId();

		executeParam.ewiItemId=(UUID)ter.getItemId();

		executeParam.resultName= ter.getName();

		executeParam.resolveResult = false;

		executeParam.ergItemId = (UUID)executionGroup.getItemId();
		
		executeParam.notes = notesMessage;

		IContributorHandle ownerH = currentElement.getOwner();
		if (ownerH != null && ownerH.getItemId().equals(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID) == false)
		{
			executeParam.owner = (UUID) ownerH.getItemId().getUuidValue();
		}
		else
		{
			executeParam.owner = (UUID) getAuthenticatedContributor().getItemId().getUuidValue();
		}

		if(currentElement.getVScript() != null)
			executeParam.scriptItemid = currentElement.getVScript().getItemId();

		ITestcaseExecutionRecordRestService ewiRestSvc = (ITestcaseExecutionRecordRestService)getService(ITestcaseExecutionRecordRestService.class);

		ExecutionDTO executionDto = ewiRestSvc.postExecuteDTO(executeParam);

		currentElement.setTaskResult((IExecutionTaskResultHandle)IExecutionResult.ITEM_TYPE.createItemHandle(executionDto.getResultItemId(), null));
		// Only this one result is added by the group post that follows.
		param.addResultItemIds = new UUID[] {(UUID)executionDto.getResultItemId()};															
		param.addResultIndex = new Integer[]{(int)Integer.valueOf(currentElement.getIndex())};
	}

	/**
	 * Marks a request complete at 100 percent; a null request, or one already at 100 percent or
	 * more, is left alone and null is returned.
	 */
	private IExecutionRequest helperCompleteRequest(IProjectAreaHandle projectArea, IExecutionRequest request)
			throws TeamRepositoryException
	{
		if(request == null || request.getProgress() >= 100)
			return null;

		IAdapterRequestRestService requestRestSvc = (IAdapterRequestRestService) getService(IAdapterRequestRestService.class);

		IAdapterRequestRestService.ParamsPostRequest requestParam = new IAdapterRequestRestService.ParamsPostRequest();

		requestParam.itemId = (UUID) request.getItemId();
		requestParam.id = (java.lang.Integer) request.getId();

		requestParam.isNew = false;

		requestParam.projectAreaItemId = (UUID) projectArea.getItemId().getUuidValue();
		requestParam.progress = 100;
		requestParam.state = "com.ibm.rqm.executionframework.common.requeststate.complete";

		return requestRestSvc.postCreateRequest(requestParam);
	}

	/**
	 * Project preference deciding whether running a record that has no owner assigns one.
	 */
	private boolean shouldChangeUnassignedOwner(IProjectAreaHandle projectArea, IOptionRestService rSvc) throws TeamRepositoryException
	{
		return ExecutionRestServiceUtil.getAssignedOwnerPreferences(projectArea.getItemId().getUuidValue(), rSvc);
	}

	/**
	 * Unassigned means no owner handle or the null contributor.
	 */
	private boolean isOwnerUnassigned(ITestSuiteExecutionRecord tser)
	{
		if (tser != null && (tser.getOwner() == null || DefaultModel.NULL_CONTRIBUTOR_ITEM_ID.equals(tser.getOwner().getItemId())))
		{
			return true;
		}
		return false;
	}

	/**
	 * Ends each listed reservation in turn; null or empty input does nothing.
	 */
	private void endReservation(UUID[] reservationIds) throws TeamRepositoryException
	{
		if(reservationIds == null || reservationIds.length == 0)
			return;

		IReservationRestService resService = (IReservationRestService) getService(IReservationRestService.class);
		for(UUID reservation : reservationIds)
		{
			UuidParameter param = new UuidParameter();
			param.uuid = reservation;
			resService.postEndReservation(param);
		}
	}
	/**
	 * Executes the elements of a suite result without actually invoking their executables,
	 * then rolls up the state and points of the suite result.
	 * 
	 * @param ser
	 * @param ergh
	 * @param resultStateId
	 * @param startTime
	 * @param endTime
	 * @param machineItemId
	 * @param suiteVariableJson
	 * @param channelId
	 * @return the saved execution result group
	 * @throws com.ibm.team.repository.common.TeamRepositoryException
	 */
	private IExecutionResultGroup executeSuiteWithoutExecution(ITestSuiteExecutionRecord ser, IExecutionResultGroup ergh,
			String resultStateId, long startTime, long endTime, UUID machineItemId, String suiteVariableJson,
			UUID channelId)
			throws TeamRepositoryException
	{
		// The group is saved first so its item id exists for the results; then one execute call
		// per element records a result in the requested state, and the group's state and points
		// are rolled up from them. The execute parameter object is reused, so fields set per
		// element are overwritten each pass while the rest stay the same for all.
		ITestcaseExecutionRecordRestService ewiRestSvc = (ITestcaseExecutionRecordRestService)getService(ITestcaseExecutionRecordRestService.class);
		IRepositoryItemService repoSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);

		IExecutionResultGroupService ergSvc = (IExecutionResultGroupService)getService(IExecutionResultGroupService.class);
		
		// Now save the result group and continue with its working copy
		ergh = (IExecutionResultGroup)ergSvc.save(ergh).getWorkingCopy();
		
		List<ITestExecutionSuiteElement> elements = ergh.getElements();
		
		ITestcaseExecutionRecordRestService.ParametersPostExecute executeParam = new ITestcaseExecutionRecordRestService.ParametersPostExecute();

		IRepositoryItemService rSvc = this.getItemService();
		
		IProcessAreaHandle processAreaHandle = ser.getProcessArea();

		IProjectAreaHandle projectArea = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(processAreaHandle);
		executeParam.projectArea = projectArea.getItemId().getUuidValue();

		if (ProcessUtil.isTeamArea(rSvc, processAreaHandle.getItemId())) {
			executeParam.teamArea = processAreaHandle.getItemId().getUuidValue();
		}   	
		
		// Machine, state and times are the same for every element.
		executeParam.machineItemId = machineItemId; 
		executeParam.state = resultStateId;
		executeParam.startTime = startTime;
		executeParam.endTime = endTime;
	
		// Resolve the build record and pass it on to each test case execution
		IIntegrationService integSvc = (IIntegrationService) this.getService(IIntegrationService.class);
		ILinkService linkService = (ILinkService) this.getService(ILinkService.class);
		IInternalOslcService internalOslcSvc = (IInternalOslcService) this.getService(IInternalOslcService.class);

		// The build record linked to the group is passed to each test case execution.
		IBuildRecordHandle buildRecord = ExecutionBuildInfoUtil.resolveLocalBuildRec(getPublicRepositoryURL(), ergh,
				ergh, linkService, integSvc, internalOslcSvc, rSvc);
		if (buildRecord != null) {
			executeParam.buildRecordItemId = buildRecord.getItemId();
		}

		for (ITestExecutionSuiteElement element : elements) {
			IExecutionRecordHandle eRecordmHandle = element.getExecutionRecord();
			
			ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord)repoSvc.fetchItem(eRecordmHandle, null);

			executeParam.ewiItemId = ter.getItemId();
			executeParam.ewiStateId = CommonUtils.resolveStateId(ter, rSvc);

			executeParam.resolveResult = false;
			executeParam.ergItemId = ergh.getItemId();
			executeParam.suiteVariableJson = suiteVariableJson;
			executeParam.channelId = channelId;

			// use the owner from the element
			IContributorHandle ownerH = element.getOwner();
			
			// The element's owner is used unless it is unassigned, in which case the caller owns
			// the result.
			if (ownerH != null && ! ownerH.getItemId().equals(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID)) {
				executeParam.owner = ownerH.getItemId().getUuidValue();
			}
			else {
				executeParam.owner = getAuthenticatedContributor().getItemId().getUuidValue();
			}
			executeParam.scriptItemid = (element.getVScript() != null) ? element.getVScript().getItemId() : null;
			ExecutionDTO executionDto = ewiRestSvc.postExecuteDTO(executeParam);
			// The element is pointed at the new result before the rollup, which reads the
			// elements.
			element.setTaskResult((IExecutionTaskResultHandle) IExecutionResult.ITEM_TYPE.createItemHandle(executionDto.getResultItemId(), null));
		}
	
		// roll up the state and points
		IExecutionResultStateService resultStateSvc = (IExecutionResultStateService)getService(IExecutionResultStateService.class);
		ExecutionRestServiceUtil.rollupStatePointsAndEndTimeForSuiteResult(repoSvc, resultStateSvc, ergh, true);
		
		// The group is saved again with the element results and rolled-up values.
		return ergSvc.save(ergh);
	}
	
	/**
	 * Creates a work item for each test suite editor section that has data in the map.
	 */
	public void createDefaultWorkItems(ITestSuiteExecutionRecord ser, HashMap<String, ITestArtifactCommon.WorkItemData> dataMap) throws TeamRepositoryException {

		// Sections come from the test suite editor; only those with data in the map get a work
		// item, in the editor's section order.
		List<Section> sections = EditorExtensionRegistry.getInstance().getEditorDTO(
				"com.ibm.rqm.planning.editor.testsuite").getSections();

		for (Section section : sections) {
			ITestArtifactCommon.WorkItemData wiData = dataMap.get(section.getId());
			if (wiData != null) {
				// creates the work item - will also create the link
				this.createSectionWorkItem(section, wiData, ser);
			}
		}
	}
	
	/**
	 * Creates a work item for the section with a "related suite" link to the suite execution record.
	 */
	public IWorkItem createSectionWorkItem(Section section, ITestArtifactCommon.WorkItemData wiData, ITestSuiteExecutionRecord tser)
		throws TeamRepositoryException
	{
		// A partial record is fetched complete first, since owner, name and id are read below.
		if (!tser.hasFullState()) {
			tser = (ITestSuiteExecutionRecord)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(tser, IRepositoryItemService.COMPLETE);
		}
			
		IWorkItem sectionWI = null;
		
	
			
		// Set owner
		if (wiData.owner == null) {
			// Defaults are written into wiData itself, so the caller's object changes.
			wiData.owner = (tser.getOwner() != null) ? tser.getOwner() : getAuthenticatedContributor();
		}

		if (wiData.summary == null || wiData.summary.trim().length() == 0) {
			// Construct a summary.  Use the test plan type name with the name of the suite record
			String type = ITestPlan.ITEM_TYPE.getName();
			wiData.summary = com.ibm.rqm.planning.service.internal.rest.Messages.getClientString(
					"Planning_AuthoringWorkItemSectionSummary",
					new Object[] {
							com.ibm.rqm.planning.service.internal.rest.Messages.getClientString(section.getName()),
							type,
							tser.getName() });
		}
		
		// Create WI only if there is an owner assigned.
		if (!wiData.owner.getItemId().equals(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID))
		{
			//Create the workitem		
			sectionWI = this.createWorkItem(wiData.summary, wiData.summary, section.getId(), wiData);
			// The link comment names the record's id and name; the link type is the related-suite
			// type that testSuiteExecutionRecordToDTO follows back.
			String comment = createLinkComment(tser.getId(), tser.getName());
			
			// Now create the link and associate the workItem
			this.createLink("com.ibm.rqm.execution.linktype.relatedsuite", tser, sectionWI, comment);

		}
		
		return sectionWI;
	}


	/**
	 *
	 * @param adapterMap If adapterMap is not null then previously fetched adapters for the given script type
	 *                 are reused, cycling through the cached adapter array.
	 *                 This avoids loads on DB when there are many scripts performed for the same
	 * 				   script and environment.
	 *                 If it is null a new DB fetch is executed each time.
	 *
	 */
	@SuppressWarnings("unchecked")
	private IExecutionRequest createRequest(ITestExecutionSuiteElement element, ITestSuiteExecutionRecord tser,
											IExecutionResultGroup executionGroup, IProjectAreaHandle projectArea,
											IExecutionRequest previousRequest, IBuildRecordHandle buildRecordH,
											Map<String, AdapterConfigurationMap> adapterMap, boolean isTriggeredBySchedule,
											UUID executionTaskId, boolean doReserveByArtifactCheck, IContributorHandle owner) throws TeamRepositoryException {

		// Creates one adapter request for an element: owner, then for remote scripts the resource
		// paths, adapter choice and machine reservation, then variables, build, channel and state.
		// Owner precedence is the element owner unless unassigned, then the owner argument, then
		// the caller.
		IAdapterRequestRestService.ParamsPostRequest postParams = new IAdapterRequestRestService.ParamsPostRequest();
		postParams.isNew=true;
		postParams.progress=0;
		postParams.projectAreaItemId = projectArea.getItemId().getUuidValue();

		IContributorHandle stepOwnerH = element.getOwner();
		if (stepOwnerH != null && !stepOwnerH.getItemId().equals(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID))
			postParams.ownerId = stepOwnerH.getItemId();
		else if (owner != null)
			postParams.ownerId = owner.getItemId();
		else {
			postParams.ownerId = getAuthenticatedContributor().getItemId();
		}

		IExecutionRecordHandle eRecordmHandle = element.getExecutionRecord();
		IExecutionRecord eRecord = (IExecutionRecord)getItemService().fetchItem(eRecordmHandle, null);

		IVersionedExecutionScriptHandle scriptHandle = element.getVScript();
		IVersionedExecutionScript vScript = null;

		IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IOptionRestService optSvc = (IOptionRestService)getService(IOptionRestService.class);
		IReservationRestService reserSvc = (IReservationRestService)getService(IReservationRestService.class);

		IVersionedTestSuiteHandle vSuiteH = tser.getVSuite();
		IVersionedTestSuite suite = (IVersionedTestSuite)rSvc.fetchItem(vSuiteH, IRepositoryItemService.COMPLETE);

		postParams.requestType="EXECUTE";
		postParams.isTaken=false;

		boolean isAllowTestQueueAnyMachine = PlanningRestUtil.isAllowTestQueueAnyMachine(optSvc, projectArea.getItemId());

		// Elements without a script produce a request with no script, adapter or reservation
		// choice.
		if (scriptHandle != null) {
			vScript = (IVersionedExecutionScript)getItemService().fetchItem(scriptHandle, null);
			IExecutionScriptService scriptSvc = (IExecutionScriptService)getService(IExecutionScriptService.class);
			IExecutionScript script = scriptSvc.getExecutionScript(vScript);

			//************ find test resource and server/adapter to run on *********** //
			UUID reservedByArtifactId = null;
			// The artifact id is only needed when reservations are checked by artifact.
			if(doReserveByArtifactCheck)
				reservedByArtifactId = getReservedByArtifactId(executionGroup.getItemId(), executionTaskId);

			if (script instanceof IRemoteExecutionScript) {
				postParams.resourceSharePrefix = ((IRemoteExecutionScript)script).getSharePrefix();
				postParams.resourceFullPath = ((IRemoteExecutionScript)script).getFullPath();
				postParams.resourceRelativePath = ((IRemoteExecutionScript)script).getRelativePath();

				IToolAdapterRegistrationRestService.ParamsGetAdapterRegistry paramsGetAdapter = new IToolAdapterRegistrationRestService.ParamsGetAdapterRegistry();
				paramsGetAdapter.id = element.getAdapterId();
				paramsGetAdapter.projectAreaItemId = projectArea.getItemId().getUuidValue();
				//if adapter id is specified use it otherwise select an adapter according to the suite and project preferences
				UUID machine = null;
				boolean executeOnlyReserved = executionGroup.getBooleanExtension("executeOnlyReserved");
				IToolAdapter selectedAdapter = null;
				boolean isReservationSuccess = false;
				// An explicit adapter id pins the request to that adapter and its machine.
				if (paramsGetAdapter.id > 0){
					// When adapter id is specified, it runs on that particular adapter only and on the machine associated to the adapter.
					IToolAdapter[] adapters = ((IToolAdapterRegistrationRestService)getService(IToolAdapterRegistrationRestService.class)).getAdapters(paramsGetAdapter);
					if (adapters != null && adapters.length > 0){
						postParams.selectedAdapterId = adapters[0].getItemId();
						machine = adapters[0].getMachine().getItemId();
						selectedAdapter = adapters[0];
						element.setAdapterId(selectedAdapter.getId());
			            if(doReserveByArtifactCheck){
			                ReservationSummaryDTO reservation = ExecutionRestServiceUtil.getMachineReservedByUSer(reserSvc, machine, 30, postParams.ownerId, doReserveByArtifactCheck, reservedByArtifactId );
			                if(reservation != null){
			                	IReservationService reservationSvc = (IReservationService)getService(IReservationService.class);
			                	ExecutionRestServiceUtil.updateReservationWithArtifactId(reservation, reservedByArtifactId, rSvc, reservationSvc , log);
			                }
			            }
					}
				} else {

					IToolAdapterRegistrationRestService toolRestSvc = (IToolAdapterRegistrationRestService)getService(IToolAdapterRegistrationRestService.class);

					boolean isInCell = false;
					if(executionGroup.getTestCell()!=null)
						isInCell = true;

					// Single-adapter mode comes from the project options and the run's parallel
					// and test cell settings.
					boolean isRunSuiteInSingleAdapter = isRunOnSingleMachine(optSvc, projectArea,
							!executionGroup.isSequentialExecution(), isInCell);
					boolean isSameRemoteScript = true;//for the same remote script

					String scriptType = null;
					int singleAdapterId = -1;
					if (isRunSuiteInSingleAdapter) {
						List<ITestExecutionSuiteElement> suiteElements = executionGroup.getElements();

						// Every element of the group must have a remote script, all of one type,
						// for single-adapter mode; the first element's adapter id, or failing that
						// the adapter its existing request selected, becomes the one adapter.
						for (ITestExecutionSuiteElement suiteElement : suiteElements) {
							IVersionedExecutionScriptHandle vScripthandle = suiteElement.getVScript();
							if (vScripthandle == null) {
								isSameRemoteScript = false;
								break;
							}
							IVersionedExecutionScript vs = (IVersionedExecutionScript)rSvc.fetchItem(vScripthandle, null);

							IExecutionScript elementScript = (IExecutionScript)rSvc.fetchItem(vs.getExecutionScript(), null);
							if (elementScript instanceof IManualExecutionScript) {
								isSameRemoteScript = false;
								break;
							}

							if (scriptType == null) {
								scriptType = elementScript.getScriptType();
								if (suiteElement.getAdapterId() > 0) {
									singleAdapterId = suiteElement.getAdapterId();
								} else {
									IExecutionRequestHandle requestHandle = suiteElement.getRequest();
									if (requestHandle != null) {
										IExecutionRequest request = (IExecutionRequest)rSvc.fetchItem(requestHandle, null);
										IToolAdapterHandle adapterHandle = request.getSelectedAdapter();
										if (adapterHandle != null) {
											IToolAdapter adapter = (IToolAdapter)rSvc.fetchItem(adapterHandle, null);
											singleAdapterId = adapter.getId();
										}
									}
								}
							} else if (!scriptType.equals(elementScript.getScriptType())) {
								isSameRemoteScript = false;
								break;
							}
						}
					}

					// The bitwise and evaluates both sides, which for booleans gives the same
					// result as the logical one.
					boolean selectSingleAdapter = isRunSuiteInSingleAdapter & isSameRemoteScript;
					IToolAdapter singleAdapter = null;

					if (selectSingleAdapter && singleAdapterId > 0) {
						IToolAdapterRegistrationRestService.ParamsGetAdapterRegistry adapterParam = new IToolAdapterRegistrationRestService.ParamsGetAdapterRegistry();
						adapterParam.id = singleAdapterId;
						adapterParam.projectAreaItemId = projectArea.getItemId().getUuidValue();

						IToolAdapter[] adapters = toolRestSvc.getAdapters(adapterParam);
						if (adapters != null && adapters.length == 1) {
							singleAdapter = adapters[0];
							element.setAdapterId(singleAdapter.getId());
						}
					}

					if (singleAdapter == null) {
						// Find best available adapters in available/reserved machine depending on the preference setting
						SimpleExtensionType scriptExtentionType = scriptSvc.getTypeByIdOrName(script.getProcessArea(), script.getScriptType());
						String adapterType = scriptExtentionType.getId();
						IRemoteExecutionScript remoteScript = (IRemoteExecutionScript) script;

						ExecutionRestServiceUtil.EnvironmentSearchPreference envSearchPref = null;
						// envSearchPref is set only when the record has a configuration, and the
						// cache lookup below reads it only in that same case.
						if (eRecord.getConfiguration() != null) {
							// A cell preference can only be specified when a configuration is specified
							envSearchPref = ExecutionRestServiceUtil.getAdapterSearchPreference(optSvc, projectArea.getItemId());
						}

						AdapterInformation adaptersInfo = null;
						AssetConfigurationHandle conf = eRecord.getConfiguration();

						OwnerAdapterMap ownerAdapterMap = null;
						if (adapterMap != null) {
							AdapterConfigurationMap configurationMap = adapterMap.get(adapterType);
							if (configurationMap == null) {
								configurationMap = new AdapterConfigurationMap();
								adapterMap.put(adapterType, configurationMap);
							}

							// With a configuration and an environment-aware search the cache is
							// keyed by configuration; otherwise the default owner map is used and
							// the configuration is dropped from the search.
							if (conf != null && !envSearchPref.searchType.equals(ExecutionTaskRestService.EnvironmentSearchTypeEnum.NO_ENVIRONMENT)) {
								ownerAdapterMap = configurationMap.confMap.get(eRecord.getConfiguration().getItemId());
							} else {
								conf = null;
								ownerAdapterMap = configurationMap.defaultAdapterInfo;
							}

							if(ownerAdapterMap != null) {
								adaptersInfo = ownerAdapterMap.ownerMap.get(postParams.ownerId);
							}
						}

						IToolAdapter favAdapter = null;
						// On a cache miss the best available adapters are searched and stored for
						// this type, configuration and owner.
						if (adaptersInfo == null) {
							IToolAdapter[] adapters = ExecutionRestServiceUtil.findBestAvailableAdapters(rSvc,
									toolRestSvc, optSvc, log, projectArea, conf, adapterType, remoteScript,
									executionGroup.getTestCell() != null ? executionGroup.getTestCell().getItemId() : null,
									-1, envSearchPref, true , false, executeOnlyReserved, isTriggeredBySchedule,
									reservedByArtifactId,isAllowTestQueueAnyMachine, isAllowTestQueueAnyMachine?
											"MY_RESERVED_MACHINE_FIRST": null, postParams.ownerId);

							adaptersInfo = new AdapterInformation();
							adaptersInfo.index = 0;
							adaptersInfo.adapters = adapters;

							if (adapterMap != null) {
								AdapterConfigurationMap configurationMap = adapterMap.get(adapterType);
								if (ownerAdapterMap == null) {
									ownerAdapterMap = new OwnerAdapterMap();
								}
								ownerAdapterMap.ownerMap.put(postParams.ownerId, adaptersInfo);

								if (conf != null) {
									configurationMap.confMap.put(eRecord.getConfiguration().getItemId(), ownerAdapterMap);
								} else {
									configurationMap.defaultAdapterInfo = ownerAdapterMap;
								}
							}
						} else {
							// Adapters are already cached for this owner; look for a favorite adapter first
							favAdapter = getFavoriteAdapter(adaptersInfo, remoteScript, rSvc, toolRestSvc, optSvc, projectArea, conf, adapterType, envSearchPref,
                                    reservedByArtifactId, isAllowTestQueueAnyMachine,
                                    isAllowTestQueueAnyMachine? "MY_RESERVED_MACHINE_FIRST":null, postParams.ownerId);
						}

						// Round robin: with three cached adapters successive elements get
						// positions 0, 1, 2 and then 0 again. A favourite-machine adapter is used
						// instead when one is found, and then the position does not move.
						selectedAdapter = favAdapter != null ? favAdapter : adaptersInfo.adapters[adaptersInfo.index];
						postParams.selectedAdapterId = selectedAdapter.getItemId();

						if (favAdapter == null && adaptersInfo.adapters.length > 1) {
							// In order to spread tasks over adapters we increase the index on the use.
			                // IF we have specified a favourite adapter, don't increase the index in case the favourite adapter is ok
							adaptersInfo.index++;
							adaptersInfo.index = adaptersInfo.index % adaptersInfo.adapters.length;
						}
					} else {
						postParams.selectedAdapterId = singleAdapter.getItemId();
						selectedAdapter = singleAdapter;
					}

					machine = selectedAdapter.getMachine().getItemId();
					element.setAdapterId(selectedAdapter.getId());

					//reserve on available adapter
					//may not be reservable if failIfReservedBySomeoneElse is set to true
					if(!isAllowTestQueueAnyMachine || Contributor.ADMIN_UUID.equals(postParams.ownerId)){
						// Machines are reserved up front unless any-machine queuing is on, but an
						// administrator owner reserves in either case; with queuing on, a machine
						// reserved by someone else makes the reservation fail.
						boolean failIfReservedBySomeoneElse = executionGroup.getBooleanExtension("executeOnlyReserved");
						if(isAllowTestQueueAnyMachine)
							//Test assignee cannot run on locked machines
							failIfReservedBySomeoneElse = true;
						UUID[] reservationUUIDs = ExecutionRestServiceUtil.reserveMachineForUser(rSvc, reserSvc, selectedAdapter.getMachine(), postParams.ownerId, failIfReservedBySomeoneElse, null, log, doReserveByArtifactCheck, reservedByArtifactId, true);
						if(reservationUUIDs.length > 0){
							ExecutionRestServiceUtil.setReservationsInTestExecutionSuiteElement(element, reservationUUIDs);
							isReservationSuccess = true;
						}
						else if(doReserveByArtifactCheck){
							//check if reservation was done for the same artifact, probably created by different request for same machine
							ReservationSummaryDTO reservation = ExecutionRestServiceUtil.getMachineReservedByUSer(reserSvc, selectedAdapter.getMachine().getItemId(), 30, postParams.ownerId, doReserveByArtifactCheck, reservedByArtifactId);
							if(reservation != null){
								IReservationService reservationSvc = (IReservationService)getService(IReservationService.class);
								ExecutionRestServiceUtil.updateReservationWithArtifactId(reservation, reservedByArtifactId, rSvc, reservationSvc,log);
							}
						}
						else if( executeOnlyReserved ){
							//use the adapterId and not the machine to avoid confusion between different items
							throw new AdapterNotFoundException( Messages.getClientString( "TestSuiteExecutionRecordRestService.17", //$NON-NLS-1$
									new Object[] { selectedAdapter.getId(), selectedAdapter.getName() } ));
						}
					}
				}

				// With any-machine queuing, a reservation the owner already holds, looked up with
				// a window of 2, lets the request run; an administrator without one reserves now;
				// anyone else gets a request waiting for a reservation.
				if(isAllowTestQueueAnyMachine) {
					ReservationSummaryDTO reservation = ExecutionRestServiceUtil.getMachineReservedByUSer(reserSvc, machine, 2, postParams.ownerId, doReserveByArtifactCheck, reservedByArtifactId);

					if (!isReservationSuccess && reservation == null && Contributor.ADMIN_UUID.equals(postParams.ownerId)) {
						//for execute Suite case the machine is reserved also for Admin
						boolean failIfReservedBySomeoneElse = executionGroup.getBooleanExtension("executeOnlyReserved");
						if(isAllowTestQueueAnyMachine) {
							//Test assignee cannot run on locked machines
							failIfReservedBySomeoneElse = true;
						}
						UUID[] reservationUUIDs = ExecutionRestServiceUtil.reserveMachineForUser(rSvc, reserSvc, selectedAdapter.getMachine(), postParams.ownerId, failIfReservedBySomeoneElse, null, log, doReserveByArtifactCheck, reservedByArtifactId, true);
						ExecutionRestServiceUtil.setReservationsInTestExecutionSuiteElement(element, reservationUUIDs);
						isReservationSuccess = true;
					}

					if (!isReservationSuccess && reservation == null) {
						//if we don't have a reservation then set the state to awaitingreservation
						postParams.state = "com.ibm.rqm.executionframework.common.requeststate.awaitingreservation";
					} else if (doReserveByArtifactCheck && reservation != null) {
						//update the existing reservation with the artifact id and add it to the suite element
						IReservationService reservationSvc = (IReservationService)getService(IReservationService.class);
						ExecutionRestServiceUtil.updateReservationWithArtifactId(reservation, reservedByArtifactId, rSvc, reservationSvc,log);
						ExecutionRestServiceUtil.addReservationsToTestExecutionSuiteElement(element, reservation.getId());
					}
				}

				// Remote scripts pass their managed-by-adapter flag and their properties as JSON.
				postParams.managedByAdapter = ((IRemoteExecutionScript)script).isManagedByAdapter();

				// Extract properties from the remote script
				List<IPropertyEntry> remoteProperties = ((IRemoteExecutionScript)script).getProperties();
				List<IPropertyEntry> propertiesList = new ArrayList<>();
				if (remoteProperties != null && remoteProperties.size() > 0) {
					propertiesList.addAll(remoteProperties);
				}
				// If the properties cannot be marshalled, the error is logged and the request goes
				// out without them.
				try {
					String properties = PropertyJSONUtil.createPropertiesJSONString(propertiesList);
					postParams.propsJsonString = properties;
				} catch (MarshallingException e) {
					LogUtils.error("com.ibm.rqm.execution.service", e, "TESTSUITE_EXEC_RECORD_REST_SVC_ERROR", new Object[] {e.getMessage()}); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			postParams.scriptItemId = vScript.getItemId().getUuidValue();
		}

		// Every reservation on the element, whenever made, is attached to the request.
		Iterator<ReservationHandle> reservationIterator = ExecutionRestServiceUtil.getTestExecutionSuiteElementReservations(element);
		if(reservationIterator.hasNext()) {
			List<UUID> list = new ArrayList<>();
			while(reservationIterator.hasNext())
				list.add(reservationIterator.next().getItemId());
			postParams.reservationUUIDs = list.toArray(new UUID[list.size()]);
		}


		postParams.index = element.getIndex();


		postParams.ewiItemId = eRecord.getItemId().getUuidValue();
		postParams.tserItemId = tser.getItemId().getUuidValue();
		postParams.resultGroupItemId = executionGroup.getItemId().getUuidValue();
		postParams.executionTaskId = executionTaskId;

        IExecutionResultService resultService = (IExecutionResultService) getService(IExecutionResultService.class);
		postParams.suiteVariableJson = ExecutionRestServiceUtil.getResultExecutionVariablesAsJSON(executionGroup, getItemService(), resultService);

		//when variables are passed, the variables of the previous request are handed on to the next one
		if(executionGroup.isPassVariables() && previousRequest != null && previousRequest.getVariableMap().size() > 0){
			// Example: previous request variables host=a and port=80 become
			// [{"name":"host","value":"a"},{"name":"port","value":"80"}], replacing the suite
			// variables computed above.
			JSONArray jsonArray = new JSONArray();
			for(Map.Entry<String, IVariableValue> entry: previousRequest.getVariableMap().entrySet()){
				JSONObject jsonVariable = new JSONObject();
				jsonVariable.put("name", entry.getKey());
				jsonVariable.put("value", entry.getValue().getValue());
				jsonArray.add(jsonVariable);
			}
			postParams.suiteVariableJson = jsonArray.size() > 0?jsonArray.toString():null;
		}

		if(buildRecordH != null)
			postParams.buildRecordItemId = buildRecordH.getItemId();

		//the request is created with the first channel of the execution group
		List<ChannelHandle> channels = executionGroup.getChannels();
		if (channels != null && channels.size() > 0) {
			postParams.channelId = channels.get(0).getItemId();
		}

		// Operator precedence groups this as pausing-and-in-progress, or paused, so a paused group
		// yields paused requests whatever its pausing flag.
		if(executionGroup.isPausing() &&
				executionGroup.getState().equals(IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId())
				|| executionGroup.getState().equals(IExecutionResultStateService.DefaultExecutionState.PAUSED.getId())) {
			postParams.state = "com.ibm.rqm.executionframework.common.requeststate.paused";
		}

		return ((IAdapterRequestRestService)getService(IAdapterRequestRestService.class)).postCreateRequest(postParams);
	}

	    /**
	     * Creates the single adapter request that runs the suite's one script for the whole group,
	     * stores it on the group's script element and saves the group, returning the saved group.
	     * Adapter choice, reservation and paused state follow the createRequest rules, except that
	     * no adapter cache or favourite machine is used and only the first best adapter is taken.
	     */
	    private IExecutionResultGroup createRequestForScript(
	            IVersionedExecutionScriptHandle scriptHandle, ITestSuiteExecutionRecord tser,
	            IExecutionResultGroup executionGroup, IProjectAreaHandle projectArea,
	            IBuildRecordHandle buildRecordH, boolean isTriggeredBySchedule, UUID executionTaskId,
	            boolean doReserveByArtifactCheck, IContributorHandle owner) throws TeamRepositoryException {

	        IAdapterRequestRestService.ParamsPostRequest postParams = new IAdapterRequestRestService.ParamsPostRequest();
	        postParams.isNew = true;
	        postParams.progress = 0;

	        postParams.projectAreaItemId = projectArea.getItemId().getUuidValue();
	        // use the owner passed in or the authenticated one
	        if (owner != null) {
	            postParams.ownerId = owner.getItemId();
	        } else {
	            postParams.ownerId = getAuthenticatedContributor().getItemId();
	        }
	        executionGroup = (IExecutionResultGroup) executionGroup.getWorkingCopy();

	        IVersionedExecutionScript vScript = null;
	        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
	        IOptionRestService optSvc = (IOptionRestService) getService(IOptionRestService.class);
	        IReservationRestService reserSvc = (IReservationRestService) getService(
	                IReservationRestService.class);
	        IVersionedTestSuiteHandle vSuiteH = tser.getVSuite();
	        IVersionedTestSuite suite = (IVersionedTestSuite) rSvc.fetchItem(vSuiteH,
	                IRepositoryItemService.COMPLETE);
	        postParams.requestType = "EXECUTE";
	        postParams.isTaken = false;

	        boolean isAllowTestQueueAnyMachine = PlanningRestUtil.isAllowTestQueueAnyMachine(optSvc,
	                projectArea.getItemId());
	        if (scriptHandle != null) {

	            vScript = (IVersionedExecutionScript) getItemService().fetchItem(scriptHandle, null);
	            IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(
	                    IExecutionScriptService.class);
	            IExecutionScript script = scriptSvc.getExecutionScript(
	                    vScript);

	            UUID reservedByArtifactId = null;
	            if (doReserveByArtifactCheck) {
	                reservedByArtifactId = getReservedByArtifactId(executionGroup.getItemId(),
	                        executionTaskId);
	            }
	            if (script instanceof IRemoteExecutionScript) {
	                postParams.resourceSharePrefix = ((IRemoteExecutionScript) script)
	                        .getSharePrefix();
	                postParams.resourceFullPath = ((IRemoteExecutionScript) script).getFullPath();
	                postParams.resourceRelativePath = ((IRemoteExecutionScript) script).getRelativePath();

	                IToolAdapterRegistrationRestService.ParamsGetAdapterRegistry paramsGetAdapter = new IToolAdapterRegistrationRestService.ParamsGetAdapterRegistry();
	                // The adapter id comes from the script element, set from the first element
	                // when the group was built.
	                int adapterId = executionGroup.getScriptExecutionElement().getAdapterId();
	                paramsGetAdapter.id = adapterId;
	                paramsGetAdapter.projectAreaItemId = projectArea.getItemId().getUuidValue();
	                UUID machine = null;
	                boolean executeOnlyReserved = executionGroup.getBooleanExtension("executeOnlyReserved");
	                IToolAdapter selectedAdapter = null;
	                boolean isReservationSuccess = false;
	                if (paramsGetAdapter.id > 0) {
	                    IToolAdapter adapters[] = ((IToolAdapterRegistrationRestService) getService(
	                            IToolAdapterRegistrationRestService.class)).getAdapters(paramsGetAdapter);
	                    if (adapters != null && adapters.length > 0) {
	                        postParams.selectedAdapterId = adapters[0].getItemId();
	                        machine = adapters[0].getMachine().getItemId();
	                        selectedAdapter = adapters[0];
	                        executionGroup.getScriptExecutionElement().setAdapterId(selectedAdapter.getId());
	                    }
	                } else {
	                    IToolAdapterRegistrationRestService toolRestSvc = (IToolAdapterRegistrationRestService) getService(
	                            IToolAdapterRegistrationRestService.class);

	                    if (executionGroup.getTestCell() != null) {
	                    }

	                    SimpleExtensionType scriptExtentionType = scriptSvc
	                            .getTypeByIdOrName(
	                                    script.getProcessArea(), script.getScriptType());
	                    String adapterType = scriptExtentionType.getId();
	                    IRemoteExecutionScript remoteScript = (IRemoteExecutionScript) script;
	                    ExecutionRestServiceUtil.EnvironmentSearchPreference envSearchPref = null;
	                    if (tser.getConfiguration() != null) {
	                        envSearchPref = ExecutionRestServiceUtil.getAdapterSearchPreference(optSvc,
	                                projectArea.getItemId());
	                    }
	                    AssetConfigurationHandle conf = tser.getConfiguration();
	                    IToolAdapter[] adapters = ExecutionRestServiceUtil.findBestAvailableAdapters(rSvc,
	                            toolRestSvc, optSvc, log, projectArea, conf, adapterType,
	                            remoteScript, executionGroup.getTestCell() != null
	                                    ? executionGroup.getTestCell().getItemId() : null,
	                            1, envSearchPref, false, false, executeOnlyReserved,
	                            isTriggeredBySchedule, reservedByArtifactId,
	                            isAllowTestQueueAnyMachine,
	                            isAllowTestQueueAnyMachine ? "MY_RESERVED_MACHINE_FIRST" : null,
	                            postParams.ownerId);
	                    // The search is asked for one adapter and the first one returned is used.
	                    selectedAdapter = adapters[0];
	                    postParams.selectedAdapterId = selectedAdapter.getItemId();

	                }

	                machine = selectedAdapter.getMachine().getItemId();
	                executionGroup.getScriptExecutionElement().setAdapterId(selectedAdapter.getId());

	                if (!isAllowTestQueueAnyMachine || Contributor.ADMIN_UUID.equals(postParams.ownerId)) {

	                    // fail if reserved by someone else when only reserved machines may execute
	                    boolean failIfReservedBySomeoneElse = executionGroup
	                            .getBooleanExtension("executeOnlyReserved");
	                    if (isAllowTestQueueAnyMachine) {
	                        failIfReservedBySomeoneElse = true;
	                    }
	                    
	                    UUID[] reservationUUIDs = ExecutionRestServiceUtil.reserveMachineForUser(rSvc,
	                            reserSvc, selectedAdapter.getMachine(), postParams.ownerId,
	                            failIfReservedBySomeoneElse, null, log,
	                            doReserveByArtifactCheck, reservedByArtifactId, true);
	                    if (reservationUUIDs.length > 0) {
	                        postParams.reservationUUIDs = reservationUUIDs;
	                        isReservationSuccess = true;
	                    } else if (doReserveByArtifactCheck) {
	                        ReservationSummaryDTO reservation = ExecutionRestServiceUtil
	                                .getMachineReservedByUSer(reserSvc,
	                                        selectedAdapter.getMachine().getItemId(), 30, postParams.ownerId,
	                                        doReserveByArtifactCheck, reservedByArtifactId);
	                        if (reservation != null) {

	                            IReservationService reservationSvc = (IReservationService) getService(
	                                    IReservationService.class);
	                            ExecutionRestServiceUtil.updateReservationWithArtifactId(reservation,
	                                    reservedByArtifactId, rSvc, reservationSvc, log);
	                        }
	                    } else if (executeOnlyReserved) {
	                        throw new AdapterNotFoundException(
	                                Messages.getClientString("TestSuiteExecutionRecordRestService.17",
	                                        new Object[] { Integer.valueOf(selectedAdapter.getId()),
	                                                selectedAdapter.getName() }));
	                    }

	                }

	                // requests with no reservation for the owner wait for one, admins reserve directly
	                if (isAllowTestQueueAnyMachine) {

	                    // Same queuing rules as in createRequest, applied to the one request.
	                    ReservationSummaryDTO reservation = ExecutionRestServiceUtil
	                            .getMachineReservedByUSer(reserSvc, machine, 2, postParams.ownerId,
	                                    doReserveByArtifactCheck, reservedByArtifactId);
	                    if (!isReservationSuccess && reservation == null
	                            && Contributor.ADMIN_UUID.equals(postParams.ownerId)) {
	                        boolean failIfReservedBySomeoneElse = executionGroup
	                                .getBooleanExtension("executeOnlyReserved");
	                        if (isAllowTestQueueAnyMachine) {
	                            failIfReservedBySomeoneElse = true;
	                        }
	                        UUID[] reservationUUIDs = ExecutionRestServiceUtil.reserveMachineForUser(rSvc,
	                                reserSvc, selectedAdapter.getMachine(), postParams.ownerId,
	                                failIfReservedBySomeoneElse, null, log,
	                                doReserveByArtifactCheck, reservedByArtifactId, true);
	                        postParams.reservationUUIDs = reservationUUIDs;
	                        isReservationSuccess = true;
	                    }

	                    if (!isReservationSuccess && reservation == null) {
	                        postParams.state = "com.ibm.rqm.executionframework.common.requeststate.awaitingreservation";
	                    } else if (doReserveByArtifactCheck && reservation != null) {

	                        IReservationService reservationSvc = (IReservationService) getService(
	                                IReservationService.class);
	                        ExecutionRestServiceUtil.updateReservationWithArtifactId(reservation,
	                                reservedByArtifactId, rSvc, reservationSvc, log);
	                    }
	                }

	                postParams.managedByAdapter = ((IRemoteExecutionScript) script).isManagedByAdapter();
	                List< IPropertyEntry> remoteProperties = ((IRemoteExecutionScript) script)
	                        .getProperties();
	                List< IPropertyEntry> propertiesList = new ArrayList< IPropertyEntry>();
	                if (remoteProperties != null && remoteProperties.size() > 0) {
	                    propertiesList.addAll(remoteProperties);
	                }
	                try {
	                    String properties = PropertyJSONUtil.createPropertiesJSONString(propertiesList);
	                    postParams.propsJsonString = properties;
	                } catch (MarshallingException e) {
	                    LogUtils.error("com.ibm.rqm.execution.service", e, "TESTSUITE_EXEC_RECORD_REST_SVC_ERROR",
	                            new Object[] { e.getMessage() });

	                }

	            }

	            postParams.scriptItemId = vScript.getItemId().getUuidValue();
	        }

	        postParams.tserItemId = tser.getItemId().getUuidValue();
	        postParams.resultGroupItemId = executionGroup.getItemId().getUuidValue();
	        postParams.executionTaskId = executionTaskId;
	        postParams.isScriptExecution = true;

	        IExecutionResultService resultService = (IExecutionResultService) getService(
	                IExecutionResultService.class);
	        postParams.suiteVariableJson = ExecutionRestServiceUtil
	                .getResultExecutionVariablesAsJSON(executionGroup, getItemService(), resultService);

	        if (buildRecordH != null) {
	            postParams.buildRecordItemId = buildRecordH.getItemId();
	        }

	        List< ChannelHandle> channels = executionGroup.getChannels();
	        if (channels != null && channels.size() > 0) {
	            postParams.channelId = channels.get(0).getItemId();
	        }

	        if ((executionGroup.isPausing()
	                && executionGroup.getState()
	                        .equals(IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId()))
	                || executionGroup.getState()
	                        .equals(IExecutionResultStateService.DefaultExecutionState.PAUSED.getId()))
	        {
	            postParams.state = "com.ibm.rqm.executionframework.common.requeststate.paused";

	        }

	        IExecutionRequest request = ((IAdapterRequestRestService) getService(
	                IAdapterRequestRestService.class)).postCreateRequest(postParams);

	        // The request is attached to the script element so the group records what is running
	        // its script.
	        executionGroup.getScriptExecutionElement().setExecutionRequest(request);

	        executionGroup = ((IExecutionResultGroupService) getService(IExecutionResultGroupService.class))
	                .save(executionGroup);

	        return executionGroup;
	    }

	    /**
	     * Single-adapter mode follows the project option, except that a parallel run inside a test
	     * cell may be spread over several adapters when the project enables that. Option on,
	     * parallel, in a cell, with distribution on, gives false.
	     */
	    private boolean isRunOnSingleMachine(IOptionRestService optSvc, IProjectAreaHandle projectArea,
	            boolean isParallelExecution, boolean isExecutionInCell) throws TeamRepositoryException {
	        boolean isRunSuiteInSingleAdapter = PlanningRestUtil.isRunSuiteInSingleAdapter(optSvc,
	                projectArea.getItemId());
	        // check to see if we can distribute Parallel execution of items
	        if (isRunSuiteInSingleAdapter && isParallelExecution & isExecutionInCell) {
	            isRunSuiteInSingleAdapter = !PlanningRestUtil.isDistributeTestCellParallelRunInMultipleAdapters(
	                    optSvc, projectArea.getItemId());
	        }
	        return isRunSuiteInSingleAdapter;
	    }

	    /**
	     * Builds a request for an element whose step already has an error result: it is posted as
	     * not taken at 70 percent progress, without adapter or reservation, and carries the
	     * element's result id, so the caller must have stored that result first.
	     */
	    private IExecutionRequest createRequestForErrorStep(ITestExecutionSuiteElement element,
	            ITestSuiteExecutionRecord tser, IExecutionResultGroup executionGroup,
	            IProjectAreaHandle projectArea, IExecutionRequest previousRequest, IBuildRecordHandle buildRecordH, IContributorHandle owner)
	            throws TeamRepositoryException {
	        IAdapterRequestRestService.ParamsPostRequest postParams = new IAdapterRequestRestService.ParamsPostRequest();

	        postParams.isNew = true;
	        postParams.progress = 70;
	        postParams.state = "com.ibm.rqm.executionframework.common.requeststate.nottaken";
	        postParams.projectAreaItemId = projectArea.getItemId().getUuidValue();

	        IContributorHandle stepOwnerH = element.getOwner();
	        if (stepOwnerH != null && !stepOwnerH.getItemId().equals(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID)) {
	            postParams.ownerId = stepOwnerH.getItemId();
	        } else if (owner != null) {
	            // use the owner passed in or the authenticated one
	            postParams.ownerId = owner.getItemId();
	        } else {
	            postParams.ownerId = getAuthenticatedContributor().getItemId();
	        }

	        postParams.requestType = "EXECUTE";
	        postParams.isTaken = true;

	        postParams.requestType = "EXECUTE";
	        postParams.isTaken = false;

	        IVersionedExecutionScriptHandle vRemoteScriptHandle = element.getVScript();
	        if (vRemoteScriptHandle != null) {
	            postParams.scriptItemId = vRemoteScriptHandle.getItemId().getUuidValue();
	            postParams.managedByAdapter = false;
	        }
	        postParams.index = element.getIndex();

	        IExecutionRecordHandle eRecordmHandle = element.getExecutionRecord();
	        postParams.ewiItemId = eRecordmHandle.getItemId().getUuidValue();

	        postParams.tserItemId = tser.getItemId().getUuidValue();
	        postParams.resultGroupItemId = executionGroup.getItemId().getUuidValue();
	        // Reads the task result stored on the element by failStepExecution.
	        postParams.resultItemId = element.getTaskResult().getItemId().getUuidValue();

	        IExecutionResultService resultService = (IExecutionResultService) getService(
	                IExecutionResultService.class);
	        postParams.suiteVariableJson = ExecutionRestServiceUtil
	                .getResultExecutionVariablesAsJSON(executionGroup, getItemService(), resultService);

	        if (executionGroup.isPassVariables() && previousRequest != null
	                && previousRequest.getVariableMap().size() > 0) {
	            JSONArray jsonArray = new JSONArray();
	            Iterator<Map.Entry<String, IVariableValue>> it = previousRequest
	                    .getVariableMap().entrySet().iterator();
	            while (it.hasNext()) {
	                Map.Entry<String, IVariableValue> entry = it.next();
	                JSONObject jsonVariable = new JSONObject();
	                jsonVariable.put("name", entry.getKey());
	                jsonVariable.put("value", entry.getValue().getValue());
	                jsonArray.add(jsonVariable);
	            }
	            postParams.suiteVariableJson = jsonArray.size() > 0 ? jsonArray.toString() : null;

	        }

	        if (buildRecordH != null) {
	            postParams.buildRecordItemId = buildRecordH.getItemId();
	        }

	        List< ChannelHandle> channels = executionGroup.getChannels();
	        if (channels != null && channels.size() > 0) {
	            postParams.channelId = channels.get(0).getItemId();
	        }

	        IExecutionRequest request = ((IAdapterRequestRestService) getService(
	                IAdapterRequestRestService.class)).postCreateRequest(postParams);

	        return request;

	    }

    /**
     * Update the attributes of multiple test suite executions.
     * Note: for owner, this route does NOT substitute "currentUser" for the currently authenticated user.
     */
    @Override
    public TestSuiteExecutionRecordSummaryDTO[] postBulkChangeTestSuiteExecutionRecordDTO(
                                    final ParamsPostBulkChangeTSER args)
                    throws TeamRepositoryException {
        // Applies the same field changes to every listed record id inside one transaction and
        // returns their summaries with rollup results; an exception on any record ends the batch.
        IRepositoryItemService repoService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IPermissionService prSvc = (IPermissionService) getService(IPermissionService.class);
        //"unassigned" translates to same process area as project area
        if(args.teamArea!=null && args.teamArea.equalsIgnoreCase("Unassigned")){
            // A team area of "Unassigned" moves records to the project area itself.
            args.teamArea=args.projectArea;
        }
        final IProjectAreaHandle projectAreaHandle = ProcessUtil.getProjectAreaHandle(repoService, args);
        final IProcessAreaHandle teamAreaHandle = getTeamAreaProcessHandleOrUnassigned(args.teamArea, args.projectArea);
        final ITestSuiteExecutionRecordService tserSvc = (ITestSuiteExecutionRecordService)
                        getService(ITestSuiteExecutionRecordService.class);
        final IColumnMappingService columnMapper=(IColumnMappingService) getService(IColumnMappingService.class); 
        ITestSuiteExecutionRecord[] results=(ITestSuiteExecutionRecord[]) runInTransaction(false, new ITransactionRunnable<ITestSuiteExecutionRecord[]>() { 
            @Override
            public ITestSuiteExecutionRecord[] run() throws TeamRepositoryException {
                ITestSuiteExecutionRecord[] tsers = new ITestSuiteExecutionRecord[args.ids.length];
                
                //testPhase "unassigned" clears the phase, null leaves it unchanged
                ITestPhaseHandle phaseH=null;
                boolean phaseUnassigned=false;
                // A phase id other than "unassigned" sets that phase, "unassigned" clears it, and
                // no value leaves phases unchanged.
                if(args.testPhaseItemId!=null && !args.testPhaseItemId.equals("unassigned")) {
                    phaseH=(ITestPhaseHandle) ITestPhase.ITEM_TYPE.createItemHandle(UUID.valueOf(args.testPhaseItemId), null);
                }
                if(args.testPhaseItemId!=null && args.testPhaseItemId.equals("unassigned")) {
                    phaseUnassigned=true;
                }
                
                
                for (int i = 0; i < args.ids.length; i++) {
                    // Ids are numeric record ids looked up in the project, archived records
                    // excluded, and each record needs the edit permission.
                    ITestSuiteExecutionRecord tser = tserSvc.findTestExecutionSuiteById(args.ids[i], false, projectAreaHandle);
                    
                    //check edit permission on each suite
                    IPermissionService permSvc=(IPermissionService) getService(IPermissionService.class);
                    permSvc.assertPermissionProcessAreaHandle(tser.getProcessArea(), "com.ibm.rqm.execution.tser.save","edit");
                    
                    tser = (ITestSuiteExecutionRecord) tser.getWorkingCopy();
                    // A configuration change goes through the single-record save path, so it gets
                    // the duplicate check and bucket lock; the saved record's working copy then
                    // takes the remaining changes.
                    if (RestUtils.isParameterSet(args.envConfigItemId)) {
                        ITestSuiteExecutionRecordRestService.ParametersPostTSER params=new ParametersPostTSER();
                        params.gcConfigValue=args.gcConfigValue;
                        params.itemId=tser.getItemId().getUuidValue();
                        params.processArea=args.processArea;
                        params.projectArea=args.projectArea;
                        params.envConfigItemId=args.envConfigItemId;
                        tser=postTestSuiteExecutionRecordEx(params);
                        tser= (ITestSuiteExecutionRecord) tser.getWorkingCopy();
                    }
                    
                    // Moving to another team area also needs the edit permission on the target
                    // area.
                    if(teamAreaHandle!=null && 
                            !RestUtils.sameUUID(teamAreaHandle.getItemId(), tser.getProcessArea().getItemId())){
                        prSvc.assertPermissionProcessAreaHandle(teamAreaHandle, "com.ibm.rqm.execution.tser.save","edit");
                        tser.setProcessArea(teamAreaHandle);
                    }
                    if (RestUtils.isParameterSet(args.ownerId)) {
                        tser.setOwner((IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(args.ownerId, null));
                    }
                    if(RestUtils.isParameterSet(args.weight)) {
                        tser.setWeight(args.weight);
                    }
                    if(phaseH!=null) {
                        tser.setPhase(phaseH);
                    } else if(phaseUnassigned) {
                        tser.setPhase(null);
                    }
                    if(RestUtils.isParameterSet(args.executionPriority)) {
                        tser.setExecutionPriority(args.executionPriority);
                    }
                    // As elsewhere, -2 or less means not given.
                    if(args.estimate > -2) {
                        tser.setEstimate(args.estimate);
                    }
                    if(args.timeSpent > -2) {
                        tser.setTimeSpent(args.timeSpent);
                    }
                    if (args.categories!=null && RestUtils.isParameterSet(args.categoryTypeIds)) {
                        columnMapper.updateCategoriesCollection(tser, IColumnMappingService.ArtifactType.TESTSUITEEXECUTIONRECORD, projectAreaHandle, args.categoryTypeIds, args.categories, args.sortableCategories);
                    }
                    if (args.customAttributesJson!=null) {
                        updateCustomAttributes(tser, args.customAttributesJson);
                    }
                    // Each record is saved inside the same transaction before the next is read.
                    tser = (ITestSuiteExecutionRecord) TransactionUtils.saveItem(repoService, tser);
                        
                    tsers[i]=tser;
                }
                return tsers;
                
            }
        });
        SummaryDTOParams summaryDTOParams=new SummaryDTOParams();
        summaryDTOParams.resolveRollupResult=true;
        return toSummaryDTO(results,summaryDTOParams);
    }

    /**
     * Schedules the run as a one-time job at scheduleOn for this record, with the execution
     * options written into the job's custom data JSON, and returns null; the caller needs the
     * execute action of the suite execute permission.
     */
    private IJobScheduler scheduleTER(ITestSuiteExecutionRecord tser, IProjectAreaHandle projectArea, ParametersExecuteTSER paramsExecute) throws TeamRepositoryException {
        IPermissionService permSvc=(IPermissionService) getService(IPermissionService.class);
        permSvc.assertPermissionProcessAreaHandle(tser.getProcessArea(), "com.ibm.rqm.planning.testsuite.execute","execute");
        

        JSONObject asJSON=new JSONObject();
        asJSON.put("version","1.0");
        
        asJSON.put("projectArea", paramsExecute.projectArea);
        asJSON.put("tserItemId", tser.getItemId().getUuidValue());
        asJSON.put("suiteElementsJsonString", paramsExecute.suiteElementsJsonString);
        if (paramsExecute.isSerialExecution != null) {
            asJSON.put("isSerialExecution", paramsExecute.isSerialExecution);
        }
        if (RestUtils.isParameterSet(paramsExecute.resWindowMin)) {
            asJSON.put("resWindowMin", paramsExecute.resWindowMin);
        }
        asJSON.put("executeOnlyReserved", paramsExecute.executeOnlyReserved);
        if (RestUtils.isParameterSet(paramsExecute.buildRecordItemId)) {
            asJSON.put("buildRecordItemId", paramsExecute.buildRecordItemId.getUuidValue());
        }
        if (RestUtils.isParameterSet(paramsExecute.testcellItemId)) {
            asJSON.put("testcellItemId", paramsExecute.testcellItemId.getUuidValue());
        }
        if (RestUtils.isParameterSet(paramsExecute.owner)) {
            asJSON.put("owner", paramsExecute.owner);
        }
        if (RestUtils.isParameterSet(paramsExecute.suiteVariableJson)) {
            asJSON.put("suiteVariableJson", paramsExecute.suiteVariableJson);
        }
        

        // End time and machine only travel with a state, since they matter only for recording a
        // result without running.
        if (RestUtils.isParameterSet(paramsExecute.state)) {
            asJSON.put("state", paramsExecute.state);
            if (paramsExecute.endTime>0) {
                asJSON.put("endTime", paramsExecute.endTime);
            }
            if (RestUtils.isParameterSet(paramsExecute.machineItemId)) {
                asJSON.put("machineItemId", paramsExecute.machineItemId);
            }
        }
        if (RestUtils.isParameterSet(paramsExecute.channelId)) {
            asJSON.put("channelItemId", paramsExecute.channelId.getUuidValue());
        }

        // schedule the job : create service and call post route for JobSchedule
        IJobSchedulerRestService scheduleSvc = (IJobSchedulerRestService) getService(IJobSchedulerRestService.class);
        IJobSchedulerRestService.PostJobScheduleParameter jobParams = new IJobSchedulerRestService.PostJobScheduleParameter();
        jobParams.isNewItem = true;
        jobParams.projectArea = projectArea.getItemId();
        jobParams.scheduleParam = new IJobSchedulerRestService.ScheduleParameter();
        // Activation, expiry and run time all equal scheduleOn, giving exactly one run.
        jobParams.scheduleParam.activationDate = paramsExecute.scheduleOn;
        jobParams.scheduleParam.expiryDate = paramsExecute.scheduleOn;
        jobParams.scheduleParam.time = paramsExecute.scheduleOn;
        jobParams.scheduleParam.type = ScheduleType.ONETIME_LITERAL;
        jobParams.jobParam = new IJobSchedulerRestService.JobParameter();
        jobParams.jobParam.jobItemId = tser.getItemId();
        jobParams.jobParam.jobType = ITestSuiteExecutionRecord.ITEM_TYPE.getName();
        jobParams.jobParam.operation = "execute";
        jobParams.jobParam.customData = asJSON.toString();
        jobParams.name = tser.getName();
        scheduleSvc.postJobScheduler(jobParams);

        return null;
    }



    /**
     * Returns the Tool Adapter search information for each step of the given Suite
     *
     * @param params
     *            {@link ParametersGetTSERAdapter}
     *
     * @return {@link AdapterSearchResultDTO} the Tool Adapter search information for each step of the given Suite
     * @throws TeamRepositoryException
     *             Internal server error
     */
    public AdapterSearchResultDTO getSearchAdaptersForSuiteStepsDTO(final ParametersGetTSERAdapter params)
            throws TeamRepositoryException {

        // Setup service references
        IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
        // Predicts, without creating requests, which adapter each suite step would use, applying
        // the same cache, single-adapter and round-robin rules as createRequest. The suite comes
        // from a record item id, record id, versioned suite id or suite id, tried in that order.
        IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
        ITestSuiteExecutionRecordService tserSvc = getService(ITestSuiteExecutionRecordService.class);

        // Build DTO
        // See if we identify a Suite Execution record
        ITestSuiteExecutionRecord tser = null;
        IVersionedTestSuite vSuite = null;
        if (RestUtils.isParameterSet(params.tserItemId)) {
            ITestSuiteExecutionRecordHandle tserHandle = (ITestSuiteExecutionRecordHandle) ITestSuiteExecutionRecord.ITEM_TYPE
                    .createItemHandle(params.tserItemId, null);
            tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(tserHandle, null);
            vSuite = (IVersionedTestSuite) rSvc.fetchItem(tser.getVSuite(), null);
        } else if (params.tserId != null) {
            tser = tserSvc.findTestExecutionSuiteById(params.tserId, false, projectArea);
            vSuite = (IVersionedTestSuite) rSvc.fetchItem(tser.getVSuite(), null);

        } else if (params.suiteVersionableItemId != null) {
            IVersionedTestSuiteHandle vsuiteH = (IVersionedTestSuiteHandle) IVersionedTestSuite.ITEM_TYPE
                    .createItemHandle(params.suiteVersionableItemId, null);
            vSuite = (IVersionedTestSuite) rSvc.fetchItem(vsuiteH, null);
        } else if (params.testSuiteId != null) {
            vSuite = getService(ITestSuiteQueryService.class).findTestSuiteById(params.testSuiteId, false, projectArea);
        }
        if (vSuite == null) {
            throw new TeamRepositoryException(
                    "Parameter not specified correctly, to identify Test Suite for which Adapters to be searched"); //$NON-NLS-1$
        }

        IToolAdapterRegistrationRestService toolRestSvc = getService(IToolAdapterRegistrationRestService.class);

        AdapterSearchResultDTO dto = RestFactory.eINSTANCE.createAdapterSearchResultDTO();
        List<ITestSuiteStep> steps = vSuite.getSteps();

        // Check if we have configuration to be applied for all the steps

        AssetConfigurationHandle searchConfiguration = null;
        // A record supplies the search configuration, otherwise the request may name one.
        if (tser != null) {
            searchConfiguration = (AssetConfigurationHandle) tser.getConfiguration();
            dto.setTserId(tser.getId());
            dto.setTserItemId(tser.getItemId());
        } else if (params.envConfigItemId != null) {
            searchConfiguration = (AssetConfigurationHandle) ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE
                    .createItemHandle(params.envConfigItemId, null);
        }
        ITestSuite suite = (ITestSuite) rSvc.fetchItem(vSuite.getTestSuite(), null);
        dto.setTestSuiteId(suite.getId());
        dto.setTestSuiteName(suite.getName());
        dto.setTestSuiteVerItemId(vSuite.getItemId());

        Map<String, AdapterConfigurationMap> adapterMap = new HashMap<String, AdapterConfigurationMap>();
        IOptionRestService optSvc = getService(IOptionRestService.class);
        IScrudService scrudSvc = getService(IScrudService.class);

        ExecutionRestServiceUtil.EnvironmentSearchPreference envSearchPref = ExecutionRestServiceUtil.getAdapterSearchPreference(optSvc,
                projectArea.getItemId());

        dto.setSearchType(envSearchPref.searchType.name());

        IExecutionScriptService scriptSvc = getService(IExecutionScriptService.class);
        boolean isRunSuiteInSingleAdapter = PlanningRestUtil.isRunSuiteInSingleAdapter(getService(IOptionRestService.class),
                projectArea.getItemId());
        boolean isSameRemoteScript = true;
        String scriptType = null;
        if (isRunSuiteInSingleAdapter) {
            for (ITestSuiteStep step : steps) {
                // If scripts associated with all steps are remote scripts, select the same adapter for all the steps
                IVersionedExecutionScriptHandle vScripthandle = step.getVScript();
                if (vScripthandle == null) {
                    isSameRemoteScript = false;
                    break;
                }

                IVersionedExecutionScript vs = (IVersionedExecutionScript) rSvc.fetchItem(vScripthandle, null);
                IExecutionScript script = (IExecutionScript) rSvc.fetchItem(vs.getExecutionScript(), null);

                if (script instanceof IManualExecutionScript) {
                    isSameRemoteScript = false;
                    break;
                } else if (scriptType == null) {
                    scriptType = script.getScriptType();
                } else if (!scriptType.equals(script.getScriptType())) {
                    isSameRemoteScript = false;
                    break;
                }
            }
        }
        boolean selectSingleAdapter = (isRunSuiteInSingleAdapter & isSameRemoteScript);
        IToolAdapter singleAdapter = null;
        for (ITestSuiteStep step : steps) {
            // When step ids are given, only those steps get an entry.
            if (params.stepItemIds != null && params.stepItemIds.length > 0) {
                boolean found = false;
                for (String stepItemId : params.stepItemIds) {
                    if (stepItemId.equals(step.getInternalId().getUuidValue())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    continue;
                }
            }
            IVersionedTestCase vTestcase = (IVersionedTestCase) rSvc.fetchItem(step.getVTestCase(), null);
            // Steps whose test case is archived get no entry.
            if (vTestcase.isArchived()) {
                continue;
            }

            StepAdapterDTO stepDto = RestFactory.eINSTANCE.createStepAdapterDTO();
            dto.getStepAdapters().add(stepDto);
            stepDto.setStepItemId(step.getInternalId().getUuidValue());
            IVersionedExecutionScriptHandle vScriptH = step.getVScript();
            // A script that does not fit the step is replaced by the step's valid script, and a
            // step left without one is skipped.
            if (vScriptH != null && !ExecutionRestServiceUtil.validateSuiteStepScript(rSvc, step, vScriptH)) {
                // Script is not valid for this step
                // Get the valid test script
                vScriptH = ExecutionRestServiceUtil.getValidSuiteStepTestScript(rSvc, step);
            }
            if (vScriptH == null) {
                continue;
            }
            IVersionedExecutionScript vScript = (IVersionedExecutionScript) (vScriptH.hasFullState()
                    ? vScriptH.getFullState()
                    : rSvc.fetchItem(vScriptH, null));
            IExecutionScript script = (IExecutionScript) rSvc.fetchItem(vScript.getExecutionScript(), null);
            stepDto.setScriptId(script.getId());
            stepDto.setScriptVersionableItemId(vScriptH.getItemId());

            ExecutionScriptType adapterType = scriptSvc.getTypeByIdOrName(script.getProcessArea(),
                    script.getScriptType());
            stepDto.setAdapterType(adapterType);
            // Steps whose script is not remote keep their script and adapter type but get no
            // adapter.
            if (!(script instanceof IRemoteExecutionScript)) {
                continue;
            }
            IRemoteExecutionScript remoteScript = (IRemoteExecutionScript) script;
            AdapterConfigurationMap configurationMap = adapterMap.get(adapterType.getId());
            if (configurationMap == null) {
                configurationMap = new AdapterConfigurationMap();
                adapterMap.put(adapterType.getId(), configurationMap);
            }
            // For each script take the configuration of the step if present, otherwise TSER
            AssetConfigurationHandle conf = (AssetConfigurationHandle) step.getConfiguration();
            if (conf == null) {
                conf = searchConfiguration;
            }

            AdapterInformation adaptersInfo = null;
            OwnerAdapterMap ownerAdapterMap = null;
            if (conf != null
                    && (!envSearchPref.searchType.equals(ExecutionTaskRestService.EnvironmentSearchTypeEnum.NO_ENVIRONMENT))) {
                // we have configuration so take the set defined for this configuration
                ownerAdapterMap = configurationMap.confMap.get(conf.getItemId());
            } else {
                // we don't have configuration so take the default set
                conf = null;
                ownerAdapterMap = configurationMap.defaultAdapterInfo;
            }

            // The step owner is used unless unassigned, in which case the caller stands in.
            IContributorHandle owner = getAuthenticatedContributor();
            if (step.getOwner() != null && !step.getOwner().getItemId().equals(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID)) {
                owner = step.getOwner();
            }

            if (ownerAdapterMap != null) {
                adaptersInfo = ownerAdapterMap.ownerMap.get(owner.getItemId());
            }
            // Once one adapter is found in single-adapter mode, every later remote step reuses it.
            if (selectSingleAdapter && singleAdapter != null) {
                addAdapterToStep(rSvc, scrudSvc, stepDto, singleAdapter);
                continue;
            }

            boolean isAllowTestQueueAnyMachine = PlanningRestUtil.isAllowTestQueueAnyMachine(optSvc, projectArea.getItemId());
            // No queuing in case of scheduling
            isAllowTestQueueAnyMachine = isAllowTestQueueAnyMachine && !params.isSchedule;

            if (adaptersInfo == null) {
                // look for the available adapter for the remote script
                IToolAdapter[] adapters = null;
                try {
                    // A step with no available adapter is left without one instead of failing the
                    // search; its null adapter list is still cached, so later steps with the same
                    // key skip the search.
                    adapters = ExecutionRestServiceUtil.findBestAvailableAdapters(rSvc, toolRestSvc, optSvc, log,
                            projectArea, conf, adapterType.getId(), remoteScript, null, -1, envSearchPref, true, false,
                            false, false, vSuite.getItemId(), isAllowTestQueueAnyMachine, null, owner.getItemId());
                } catch (AdapterNotFoundException e) {
                    // no adapter available, the step gets none
                }

                if (selectSingleAdapter && (adapters != null && adapters.length > 0)) {
                    singleAdapter = adapters[0];
                }
                adaptersInfo = new AdapterInformation();
                adaptersInfo.index = 0;
                adaptersInfo.adapters = adapters;
                if (ownerAdapterMap == null) {
                    ownerAdapterMap = new OwnerAdapterMap();
                }
                ownerAdapterMap.ownerMap.put(owner.getItemId(), adaptersInfo);
                if (conf != null) {
                    configurationMap.confMap.put(conf.getItemId(), ownerAdapterMap);
                } else {
                    configurationMap.defaultAdapterInfo = ownerAdapterMap;
                }
            } else {
                // populate favorite machine adapter
                IToolAdapter favAdapter = getFavoriteAdapter(adaptersInfo, remoteScript, rSvc, toolRestSvc, optSvc,
                        projectArea, conf, adapterType.getId(), envSearchPref, vSuite.getItemId(),
                        isAllowTestQueueAnyMachine, null, owner.getItemId());
                // A favourite-machine adapter is reported instead of the round-robin pick and
                // leaves the position unchanged.
                if (favAdapter != null) {
                    addAdapterToStep(rSvc, scrudSvc, stepDto, favAdapter);
                    continue;
                }
            }
            // For requests to be sent out in round robin fashion among available adapters list
            if (adaptersInfo.adapters != null && adaptersInfo.adapters.length > 0) {
                addAdapterToStep(rSvc, scrudSvc, stepDto, adaptersInfo.adapters[adaptersInfo.index]);
                if (adaptersInfo.adapters.length > 1) {
                    adaptersInfo.index = adaptersInfo.index + 1;
                    adaptersInfo.index = adaptersInfo.index % adaptersInfo.adapters.length;
                }
            }

        }

        return dto;
    }

    /**
     * Fills the step with the adapter's identity, last heartbeat, a health value computed from its
     * polling interval and that heartbeat at the current time, and the number of requests queued
     * for it.
     */
    private void addAdapterToStep(final IRepositoryItemService rSvc, final IScrudService scrudSvc,
            final StepAdapterDTO stepDto, final IToolAdapter adapter) throws TeamRepositoryException {
        IToolAdapterHealth health = (IToolAdapterHealth) rSvc.fetchItem(adapter.getHealth(), null);
        stepDto.setAdapterId(adapter.getId());
        stepDto.setAdapterItemId(adapter.getItemId());
        stepDto.setAdapterName(adapter.getName());
        stepDto.setAdapterHostName(adapter.getHostName());
        stepDto.setLastHeartBeat(health.getLastHeartBeat());
        stepDto.setAdapterHealth(ExecutionRestServiceUtil.getAdapterHealth(System.currentTimeMillis(),
                adapter.getPollingInterval(), health.getLastHeartBeat()));

        IAdapterRequestService adapterSvc = getService(IAdapterRequestService.class);
        int inQueue = adapterSvc.findRequestsInQueueByAdapter(adapter, adapter.getProjectArea());
        stepDto.setAdapterRequestsInQueue(inQueue);

    }

    /**
     * Returns the current result of the given TSER
     *
     * @param tserParams
     *            {@link ParametersGetTSER}
     *
     * @return {@link TestSuiteExecutionRecordCurrentResultDTO}
     * @throws TeamRepositoryException
     *             Internal server error
     */
    public TestSuiteExecutionRecordCurrentResultDTO getTestSuiteExecutionRecordCurrentResultDTO(
            final ParametersGetTSER tserParams) throws TeamRepositoryException {
        // Pre-fetch the TSERs
        ITestSuiteExecutionRecord[] vTestExecutionSuites = getTestSuiteExecutionRecords(tserParams);
        // Returns null when no record matches or it has no current result; otherwise one entry per
        // element of the current result, with step, script, test case and result state ids.
        if (vTestExecutionSuites == null || vTestExecutionSuites.length == 0) {
            return null;
        }
        IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
        ITestSuiteExecutionRecord tser = vTestExecutionSuites[0];
        TestSuiteExecutionRecordCurrentResultDTO dto = RestFactory.eINSTANCE
                .createTestSuiteExecutionRecordCurrentResultDTO();
        IExecutionResultGroupHandle ergH = tser.getCurrentResult(rSvc);
        if (ergH == null) {
            return null;
        }
        IExecutionResultGroup erg = (IExecutionResultGroup) rSvc.fetchItem(ergH, null);
        dto.setExecutionResultGroupId(erg.getId());

        List<ITestExecutionSuiteElement> elements = erg.getElements();

        for (ITestExecutionSuiteElement element : elements) {
            StepResultMinimalDTO stepDto = RestFactory.eINSTANCE.createStepResultMinimalDTO();
            stepDto.setStepInternalId(element.getInternalId().getUuidValue());
            if (element.getVScript() != null) {
                stepDto.setTestScriptVersionableItemId(element.getVScript().getItemId().getUuidValue());
            }
            ITestcaseExecutionRecordHandle terh = (ITestcaseExecutionRecordHandle) element.getExecutionRecord();

            ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord) rSvc.fetchItem(terh, null);
            stepDto.setTestCaseVersionableItemId(ter.getTestCase().getItemId().getUuidValue());

            IExecutionResultHandle erh = (IExecutionResultHandle) element.getTaskResult();
            if (erh != null) {
                IExecutionResult er = (IExecutionResult) rSvc.fetchItem(erh, null);
                if (er.getState() != null) {
                    // Fetch the complete result state
                    IExecutionResultState state = (IExecutionResultState) getItemService().fetchItem(er.getState(),
                            IRepositoryItemService.COMPLETE);
                    stepDto.setResultStateId(state.getId());
                }
            }
            dto.getStepResults().add(stepDto);
        }

        return dto;

    }

    /**
     * The adapter should be from favorite adapter machine otherwise return null
     */
    private IToolAdapter getFavoriteAdapter(AdapterInformation adaptersInfo, IRemoteExecutionScript remoteScript,
            IRepositoryItemService rSvc, IToolAdapterRegistrationRestService toolRestSvc, IOptionRestService optSvc,
            IProjectAreaHandle projectArea, AssetConfigurationHandle conf, String adapterType,
            ExecutionRestServiceUtil.EnvironmentSearchPreference envSearchPref, UUID reservedByArtifactId, boolean isAllowTestQueueAnyMachine, String showReservedMachine, UUID ownerId)
            throws TeamRepositoryException {
        // Looks first among the cached candidates; if none runs on the script's favourite machine,
        // one more search for a single best adapter is made, and its result is accepted only if it
        // runs on that machine.
        LabResourceHandle favoriteMachine = remoteScript.getFavoriteMachine();
        if (favoriteMachine == null) {
            return null;
        }
        if (adaptersInfo.adapters == null || adaptersInfo.adapters.length == 0) {
            // there is no any adapter available
            return null;
        }

        // check available adapters belong to favorite machine
        for (IToolAdapter adapter : adaptersInfo.adapters) {
            if (adapter.getMachine().sameItemId(favoriteMachine)) {
                return adapter;
            }
        }

        // If non belong to favorite machine check one more time as there may be other adapters available in favorite
        // machine
        try {
            // we want favorite machine adapter only.
            IToolAdapter[] favoriteAdapters = ExecutionRestServiceUtil.findBestAvailableAdapters(rSvc, toolRestSvc,
                    optSvc, log, projectArea, conf, adapterType, remoteScript, null, 1, envSearchPref, false, false, false,
                    false, reservedByArtifactId, isAllowTestQueueAnyMachine, showReservedMachine, ownerId);
            if (favoriteAdapters == null || favoriteAdapters.length <= 0) {
                return null;
            }
            IToolAdapter favAdapter = favoriteAdapters[0];
            if (favoriteMachine.sameItemId(favAdapter.getMachine())) {
                return favAdapter;
            }
        } catch (AdapterNotFoundException e) {
            // No adapter found, so there is no favorite adapter
            return null;
        }

        return null;
    }
	
	/**
	 * Copies records into the given plan and phase, optionally onto a different versioned suite,
	 * after checking that phase and suite belong to the plan. The copy service duplicates each
	 * record, name, suite, plan and phase are then set, and the save follows the retry and
	 * duplicate rules of postCopyTSERUnderSamePlan; the count of saved copies is returned.
	 */
	@Override
	public int postCopyTSER(ITestSuiteExecutionRecordRestService.ParamsTSERCopy params) throws TeamRepositoryException {
		if (!RestUtils.isParameterSet(params.tserItemIds)) {
			throw new TeamRepositoryException(Messages.getClientString("Execution_TSER_No_ItemIds")); //$NON-NLS-1$
		}
		List<IItemHandle> tserHandleList = new ArrayList<IItemHandle>();
		for (UUID itemId : params.tserItemIds) {
			tserHandleList.add(ITestSuiteExecutionRecord.ITEM_TYPE.createItemHandle(itemId, null));
		}
		
		class Count {
			public int value;
		}
		final Count count = new Count();
		count.value = 0;
		
		final IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
		
		final IPermissionService permSvc = (IPermissionService)getService(IPermissionService.class);
		
		final IBucketLockService lockSvc = (IBucketLockService)getService(IBucketLockService.class);
		
		final ITestSuiteExecutionRecordService tserSvc = (ITestSuiteExecutionRecordService) getService(ITestSuiteExecutionRecordService.class);
		
		final IExecutionCopyUtilService copyUtilService = (IExecutionCopyUtilService) getService(IExecutionCopyUtilService.class);
		
		final IProjectAreaHandle projectArea = (IProjectAreaHandle) copyUtilService.getItemHandleFromParameter(params.projectArea, IProjectArea.ITEM_TYPE);
		
		final IVersionedTestPlanHandle vPlan = (IVersionedTestPlanHandle) copyUtilService.getItemHandleFromParameter(params.vTestPlan, IVersionedTestPlan.ITEM_TYPE);
		final ITestPhaseHandle phase = (ITestPhaseHandle) copyUtilService.getItemHandleFromParameter(params.testPhase, ITestPhase.ITEM_TYPE);
		final IVersionedTestSuiteHandle vSuite = (IVersionedTestSuiteHandle) copyUtilService.getItemHandleFromParameter(params.vTestSuite, IVersionedTestSuite.ITEM_TYPE);
		copyUtilService.checkTestPhaseAndTestSuiteInTestPlan(vPlan, phase, vSuite, projectArea);
		
		
		final com.ibm.rqm.common.service.util.ItemVisitor tserVisitor = 
			new com.ibm.rqm.common.service.util.ItemVisitor() {
				public void processItem(IItem item) throws TeamRepositoryException {
					final ITestSuiteExecutionRecord oldTSER = (ITestSuiteExecutionRecord)item;
					
					// Check permissions on the process area of the given TSER
					ProcessContextParameterWrapper processParam = new ProcessContextParameterWrapper();
					processParam.teamArea = oldTSER.getProcessArea().getItemId().getUuidValue();
					processParam.projectArea = params.projectArea;
					
					// Creating a copy needs the create action of the record save permission on the
					// original's process area.
					permSvc.assertPermissionProcessAreaHandle(oldTSER.getProcessArea(), 
							"com.ibm.rqm.execution.tser.save", "create"); //$NON-NLS-1$ //$NON-NLS-2$
					
					// Copy TSER
					ITestSuiteExecutionRecord tser = copyUtilService.duplicateTSER(oldTSER, projectArea);
					
					// Check the uniqueness of name for the new TSERs. If a test suite is set, find out its copy name, else fallback to the old name.
					String name;
					// With a target suite the name comes from the copy service for that suite;
					// otherwise the original's name and suite are kept.
					if (vSuite != null) {
						tser.setVSuite(vSuite);
						name = copyUtilService.getTSERNameByTestSuite(vSuite, oldTSER);
					} else {
						tser.setVSuite(oldTSER.getVSuite());
						name = oldTSER.getName();
					}
					// The chosen name is made unique in the project before saving.
					name = tserSvc.nameUniquenessConstraint(projectArea, tser, name, true);
					tser.setName(name);
					
					// save the new TSERs
					tser.setTestPlan(vPlan);
					tser.setPhase(phase);
					
					boolean passed = false;
					int exceptionCount = 0;
					do {
						try {
							postTSER(tser, phase, projectArea, lockSvc, tserSvc);
							count.value++;
							passed = true;
						} catch (StaleDataException e) {
							exceptionCount++;
							if (exceptionCount >= 10) {
								return;
							}
						} catch (DuplicateResourceException e) {
							return;
						} catch (BucketLockCollisionException e) {
							exceptionCount++;
							if (exceptionCount >= 10) {
								return;
							}
							ITestSuiteExecutionRecord tserDup = tserSvc.findDuplicateTestSuiteExecutionRecord(
									tser.getVSuite(), tser.getTestPlan(), phase, 
									tser.getConfiguration(), false, projectArea);
							if (tserDup != null  && !tserDup.sameItemId(tser)) {
								return;
							}
						}
					} while(!passed);
				}
		};
		
		tserVisitor.fetchAndProcess(tserHandleList.toArray(new IItemHandle[tserHandleList.size()]), rSvc);
		
		return count.value;
	}
	
	// The task id takes precedence over the ERG id.
	UUID getReservedByArtifactId(UUID ergItemId, UUID taskId) throws TeamRepositoryException {
		UUID rtn = null;
		if (taskId != null) {
			rtn = taskId;
		} else if (ergItemId != null) {
			rtn = ergItemId;
		}
		return rtn;
	}

	/**
	 * Adding a link needs no follow-up for these records.
	 */
	@Override
	public void linkAdded(IReference source) throws TeamRepositoryException {
	}

	/**
	 * Archive follow-up is refused for these records.
	 */
	@Override
	public void archiveFollowUp(IItemHandle itemHandle) throws TeamRepositoryException {
		throw new TeamRepositoryException("archiveFollowUp Not Supported"); //$NON-NLS-1$
	}
}
