package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rqm.common.rest.dto.PagedSearchResultDTO;
import com.ibm.rqm.common.service.ICountSearchService;
import com.ibm.rqm.common.service.IPagedSearchService;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.planning.common.service.rest.ParamsCustomAttributes;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.buildintegration.common.service.IBuildDefinitionService;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.datapool.common.service.rest.IDatapoolRestService;
import com.ibm.rqm.datapool.common.web.rest.dto.DatapoolDTO;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.IExecutionResultStateHandle;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.ITestcaseExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultSummaryDTO;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.service.ITransactionRunnable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.execution.common.model.query.BaseTestcaseExecutionRecordQueryModel;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionStatusByFieldDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionWorkItemSummaryDTO;
import com.ibm.rqm.planning.common.ICategoryType;
import com.ibm.rqm.planning.common.ICategoryTypeHandle;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.rqm.common.service.BucketLockCollisionException;
import com.ibm.rqm.common.service.IBucketLockService;
import com.ibm.rqm.common.service.save.ProcessContextParameterWrapper;
import com.ibm.rqm.common.service.util.ItemVisitor;
import com.ibm.rqm.execution.common.model.ExecutionRecordType;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionStatusCountsDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionStatusPointsDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionStatusStepCountsDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.integration.common.DuplicateResourceException;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.model.query.BaseCustomAttributeQueryModel;
import com.ibm.rqm.planning.common.service.rest.CustomAttributeItemUtil;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.team.repository.common.ContentNotFound;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import com.ibm.rqm.common.rest.doc.transaction.TransactionItem;
import com.ibm.rqm.common.service.save.ITransactionStatus;
import com.ibm.rqm.common.service.save.TransactionStatus;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionWorkItemDTO;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.process.factory.ProcessAreas;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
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
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rqm.common.exception.ImmutableException;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.team.links.common.IURIReference;
import com.ibm.rational.test.lm.sequencer.common.IJobScheduler;
import com.ibm.rational.test.lm.sequencer.service.IJobSchedulerService;
import com.ibm.rqm.execution.common.IExecutionRecord;
import com.ibm.rqm.planning.common.internal.registry.ExecutionFrequencyTypeRegistry;
import com.ibm.rqm.planning.common.service.rest.IManualExecutionScriptRestService;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.planning.service.utils.ArtifactExternalIdConstraint;
import com.ibm.rqm.process.common.service.ITestPhaseService;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import java.util.Iterator;
import com.ibm.rational.test.lm.catalog.common.ISavedChannelRestService;
import com.ibm.rational.test.lm.common.rest.dto.ChannelDTO;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.execution.common.model.TestcaseExecutionRecord;
import com.ibm.rqm.execution.common.service.IAdapterRequestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultDTO;
import com.ibm.rqm.planning.common.ICategoryHandle;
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
import com.ibm.rqm.process.common.service.rest.ITestPhaseRestService;
import com.ibm.rqm.process.common.web.process.dto.TestPhaseDTO;
import com.ibm.rqm.process.common.web.process.dto.ProcessFactory;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.rqm.common.service.ISnapshotMapService;
import com.ibm.rqm.common.service.util.ItemsVisitor;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.service.ITestSuiteExecutionRecordService;
import com.ibm.rqm.execution.common.web.rest.dto.ScriptDatapoolSelectionCriteriaDTO;
import com.ibm.rqm.execution.service.util.ExecutionResultUtil;
import com.ibm.rqm.planning.common.ITestCaseHandle;
import com.ibm.rqm.planning.common.web.rest.dto.SectionDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactLinkTypeDTO;
import com.ibm.rqm.process.service.util.TestPhaseUtil;
import com.ibm.rqm.risk.common.IRiskHandle;
import com.ibm.rqm.risk.common.service.IRiskService;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rqm.common.service.rest.ICountSearchRestService;
import com.ibm.rqm.configmanagement.util.GlobalToLocalConfigurationResolver;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IVariableName;
import com.ibm.rqm.execution.common.IVariableNameHandle;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionDTO;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.process.deployment.IProjectAliasService;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.service.rest.IBuildIntegrationRestService;
import com.ibm.rqm.common.service.util.ExceptionUtil;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.execution.common.IToolAdapter;
import com.ibm.rqm.execution.common.IToolAdapterHandle;
import com.ibm.rqm.execution.common.service.IToolAdapterRegistrationService;
import com.ibm.rqm.execution.service.TERExecuteAdvisorParam;
import com.ibm.rqm.execution.service.util.ExecutionValidationUtil;
import com.ibm.team.process.common.ITeamArea;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rqm.datapool.common.IDatapool;
import com.ibm.rqm.datapool.common.IDatapoolHandle;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultGroupHandle;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService.DefaultExecutionState;
import com.ibm.rqm.planning.common.IExecutionScriptHandle;
import com.ibm.rqm.planning.common.ITestSuite;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.service.IColumnMappingService.ArtifactType;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.IWorkflowService.WorkflowType;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.utils.ExecutionVariableUtil;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.rational.test.lm.common.IReservationRestService;
import com.ibm.rational.test.lm.common.rest.dto.ReservationSummaryDTO;
import com.ibm.rational.test.lm.service.IReservationService;
import com.ibm.rqm.datapool.common.web.rest.dto.RecordDTO;
import com.ibm.rqm.execution.common.service.rest.IAdapterRequestRestService;
import com.ibm.rqm.execution.common.service.rest.IToolAdapterRegistrationRestService;
import com.ibm.rqm.keyword.common.IKeyword;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.editor.PropertyJSONUtil;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.rational.test.lm.common.model.Channel;
import com.ibm.rqm.common.IExecutionVariableHandle;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.datapool.common.web.rest.dto.CellDTO;
import com.ibm.rqm.datapool.common.web.rest.dto.VariableDTO;
import com.ibm.rqm.execution.common.model.KeywordStepType;
import com.ibm.rqm.keyword.common.IKeywordHandle;
import com.ibm.rqm.keyword.common.service.rest.IKeywordRestService;
import com.ibm.rqm.planning.common.IDatapoolRecordSelectionCriteria;
import com.ibm.rqm.planning.common.IDatapoolRecordSelectionCriteriaHandle;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IExecutionElement2Helper;
import com.ibm.rqm.planning.common.IManualExecutionScriptStepLookup;
import com.ibm.rqm.planning.common.IScriptDatapoolRecordSelectionMap;
import com.ibm.rqm.planning.common.service.IExecutionElement2Service;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptStepLookupService;
import com.ibm.team.links.common.factory.ILinkFactory;
import java.text.MessageFormat;
import com.ibm.rqm.common.service.rest.IOption;
import com.ibm.rqm.execution.common.web.rest.dto.DefectsMapDTO;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactWorkItemDTO;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import java.util.HashSet;
import com.ibm.rational.test.lm.sequencer.common.model.ScheduleType;
import com.ibm.rational.test.lm.sequencer.common.service.rest.IJobSchedulerRestService;
import com.ibm.rqm.execution.common.service.IExecutionCopyUtilService;
import com.ibm.rqm.planning.common.service.rest.IAdvisorConfigurationRestService;
import com.ibm.rqm.planning.common.web.rest.dto.TestCaseSummaryDTO;
import com.ibm.team.repository.common.query.ast.ISelectionElement;

/**
 * REST search service for test case execution records; paged search and count both delegate to the
 * test case execution record service, and the filter predicate is built from the request
 * parameters.
 */
public class TestcaseExecutionRecordRestService extends ExecutionArtifactRestCommon implements ITestcaseExecutionRecordRestService, ExecutionConstants
{

    private static final String EXEC_TCER_FETCH_ALL_ERROR = "EXEC_TCER_FETCH_ALL_ERROR";
	private static final String EXEC_SCRIPT_DEPRECATED_STEPTYPE_ERROR = "EXEC_SCRIPT_DEPRECATED_STEPTYPE_ERROR";
    private static final String EXEC_TCER_SVC_CANCEL_ERROR = "EXEC_TCER_SVC_CANCEL_ERROR";

    @Override
    public IPagedSearchService getPagedSearchService()
    {
        return getTestcaseExecutionRecordService();
    }

    @Override
    public PagedSearchResultDTO getPagedSearchResult(final IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException
    {
        IProjectAreaHandle projectArea = null;
        if (RestUtils.isParameterSet(pagingParams.projectArea))
        {
            projectArea = (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE, pagingParams.projectArea, null);
        }
        IQualityManagerConfigurationService configService = (IQualityManagerConfigurationService) getService(IQualityManagerConfigurationService.class);
        // The search runs inside a callable so the configuration service can apply a default
        // configuration for the project area when needed; projectArea stays null when the
        // parameter is absent.
        return (PagedSearchResultDTO) configService.executeWithDefaultConfigurationConfigurationIfNecessary(new Callable<PagedSearchResultDTO>()
        {
            @Override
            public PagedSearchResultDTO call() throws Exception
            {
                // Calls through a private helper because super cannot be referenced directly from
                // the anonymous Callable.
                return doGetPagedSearchResult(pagingParams);
            }
        }, projectArea);
    }

    private PagedSearchResultDTO doGetPagedSearchResult(IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException
    {
        return super.getPagedSearchResult(pagingParams);
    }

    @Override
    public ICountSearchService getCountSearchService()
    {
        return getTestcaseExecutionRecordService();
    }

    @Override
    public IPredicate buildQueryPredicate(IQuery searchQuery, ArrayList<Object> queryParamList, IPagedSearchRestService.PagedSearchParamWrapper params)
            throws TeamRepositoryException
    {
        // A process area is required; without it no project area handle can be built and the
        // request fails before any other parameter is read.
        if (!RestUtils.isParameterSet(params.processArea))
        {
            throw new TeamRepositoryException(Messages.getClientString("Execution_ExecutionWorkItemRestService_3")); //$NON-NLS-1$
        }
        final IProjectAreaHandle paHandle = createProjectAreaHandle(params.processArea);

        final IProcessAreaHandle[] teamAreas = getTeamAreasProcessHandles(params.teamAreas, params.processArea);

        final String name = RestUtils.isParameterSet(params.name) ? params.name : null;

        final String testCaseName = RestUtils.isParameterSet(params.testCaseName) ? params.testCaseName : null;

        // Unlike the other list parameters, the test case UUIDs are parsed into UUID values rather
        // than filtered for empty strings.
        final UUID[] vTestCaseUUIDs = RestUtils.parseUUID(params.vTestCaseUUIDs);

        final String testPlanName = RestUtils.isParameterSet(params.testPlanName) ? params.testPlanName : null;

        // set "includeUnassigned" only if omitted
        if (!params.includeUnassignedTestPlan)
        {
            params.includeUnassignedTestPlan = RestUtils.isUnassignedValue(testPlanName, false);
        }

        String[] vTestPlanUUIDs = RestUtils.removeEmptyElements(params.vTestPlanItemIds);
        String[] tserItemUUIDs = RestUtils.removeEmptyElements(params.tserItemUUIDs);

        // A single test suite execution record id wins over any list in tserItemUUIDs, which is
        // discarded rather than merged.
        if (params.tserItemId != null)
        {
            tserItemUUIDs = new String[] { params.tserItemId.getUuidValue() };
        }

        final String configuration = RestUtils.isParameterSet(params.configuration) ? params.configuration : null;

        final UUID[] originators = parseContributorsUUID(params.originatorUUIDs);

        final UUID[] owners = parseContributorsUUID(params.ownerUUIDs);

        final String[] categories = RestUtils.removeEmptyElements(params.categories);

        final String[] parentArtifactCategories = RestUtils.removeEmptyElements(params.parentArtifactCategories);

        final String defaultScriptName = RestUtils.isParameterSet(params.defaultScriptName) ? params.defaultScriptName : null;

        final String[] vScriptUUIDs = RestUtils.removeEmptyElements(params.vScriptUUIDs);

        final String[] stateIds = RestUtils.removeEmptyElements(params.stateIds);
        final String[] rollupStateIds = RestUtils.removeEmptyElements(params.rollupStateIds);
        final String[] executionPriorities = RestUtils.removeEmptyElements(params.priority);

        // Each numeric filter is a comparator plus a value; an absent value becomes -1, so -1 is
        // the "no filter" marker and cannot itself be searched for. A value that is set but not an
        // integer, e.g. "abc", makes Integer.parseInt throw NumberFormatException instead of a
        // TeamRepositoryException.
        final String weightComparator = RestUtils.isParameterSet(params.weightComparator) ? params.weightComparator : null;
        final int weightValue = RestUtils.isParameterSet(params.weightValue) ? Integer.parseInt(params.weightValue.trim()) : -1;
        final String passedPointComparator = RestUtils.isParameterSet(params.passedPointComparator) ? params.passedPointComparator : null;
        final int passedPointValue = RestUtils.isParameterSet(params.passedPointValue) ? Integer.parseInt(params.passedPointValue.trim()) : -1;
        final String failedPointComparator = RestUtils.isParameterSet(params.failedPointComparator) ? params.failedPointComparator : null;
        final int failedPointValue = RestUtils.isParameterSet(params.failedPointValue) ? Integer.parseInt(params.failedPointValue.trim()) : -1;
        final String blockedPointComparator = RestUtils.isParameterSet(params.blockedPointComparator) ? params.blockedPointComparator : null;
        final int blockedPointValue = RestUtils.isParameterSet(params.blockedPointValue) ? Integer.parseInt(params.blockedPointValue.trim()) : -1;
        final String inconclusivePointComparator = RestUtils.isParameterSet(params.inconclusivePointComparator) ? params.inconclusivePointComparator : null;
        final int inconclusivePointValue = RestUtils.isParameterSet(params.inconclusivePointValue) ? Integer.parseInt(params.inconclusivePointValue.trim()) : -1;
        final String deferredPointComparator = RestUtils.isParameterSet(params.deferredPointComparator) ? params.deferredPointComparator : null;
        final int deferredPointValue = RestUtils.isParameterSet(params.deferredPointValue) ? Integer.parseInt(params.deferredPointValue.trim()) : -1;
        final String permFailedPointComparator = RestUtils.isParameterSet(params.permFailedPointComparator) ? params.permFailedPointComparator : null;
        final int permFailedPointValue = RestUtils.isParameterSet(params.permFailedPointValue) ? Integer.parseInt(params.permFailedPointValue.trim()) : -1;
        final String attemptedPointComparator = RestUtils.isParameterSet(params.attemptedPointComparator) ? params.attemptedPointComparator : null;
        final int attemptedPointValue = RestUtils.isParameterSet(params.attemptedPointValue) ? Integer.parseInt(params.attemptedPointValue.trim()) : -1;
        final String totalPointComparator = RestUtils.isParameterSet(params.totalPointComparator) ? params.totalPointComparator : null;
        final int totalPointValue = RestUtils.isParameterSet(params.totalPointValue) ? Integer.parseInt(params.totalPointValue.trim()) : -1;
        // Boolean.valueOf yields true only for "true" ignoring case, so any other set text, e.g.
        // "yes", filters on non-blocking records rather than being rejected.
        Boolean isBlocking = RestUtils.isParameterSet(params.isBlocking) ? Boolean.valueOf(params.isBlocking) : null;

        final String[] channelIds = RestUtils.removeEmptyElements(params.channelIds);

        final String estimateComparator = RestUtils.isParameterSet(params.estimateComparator) ? params.estimateComparator : null;
        // Estimate and time spent are parsed as long; as with the integer filters, -1 means unset
        // and non-numeric input throws NumberFormatException.
        final long estimateValue = RestUtils.isParameterSet(params.estimateValue) ? Long.parseLong(params.estimateValue.trim()) : -1;
        final String timeSpentComparator = RestUtils.isParameterSet(params.timeSpentComparator) ? params.timeSpentComparator : null;
        final long timeSpentValue = RestUtils.isParameterSet(params.timeSpentValue) ? Long.parseLong(params.timeSpentValue.trim()) : -1;

        // Date bounds are passed through as given; null means unbounded on that side.
        final Long modifiedFrom = params.modifiedFrom;
        final Long modifiedTo = params.modifiedTo;
        final String modifiedBy = params.modifiedBy;

        final Long resultModifiedFrom = params.resultModifiedFrom;
        final Long resultModifiedTo = params.resultModifiedTo;
        final Long resultCompletedFrom = params.resultCompletedFrom;
        final Long resultCompletedTo = params.resultCompletedTo;

        // Risk values fall back to -1 when absent, the same "unset" marker used by the numeric
        // filters.
        final int calculatedRisk = getIntValue(params.calculatedRisk, -1);
        final int communityRisk = getIntValue(params.communityRisk, -1);

        final String defects = RestUtils.isParameterSet(params.defects) ? params.defects : null;
        final String reqTCLink = RestUtils.isParameterSet(params.reqTCLink) ? params.reqTCLink : null;
        final String virtualService = RestUtils.isParameterSet(params.virtualService) ? params.virtualService : null;

        // An inverted range is rejected only when both bounds are present; equal bounds are
        // allowed. The result date ranges are not checked this way.
        if (modifiedFrom != null && modifiedTo != null && modifiedTo.compareTo(modifiedFrom) < 0)
        {
            throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_8")); //$NON-NLS-1$
        }

        // This writes back into the caller's params object, so the lifted limit persists on it
        // after the predicate is built.
        if (isBlocking != null)
        {
            // a blocking filter lifts the result limit
            params.serviceOnlyOverrideNoResultLimit = true;
        }

        final String buildRecordNameText = RestUtils.isParameterSet(params.buildRecordNameText) ? params.buildRecordNameText : null;
        final String buildRecordNameComparator = RestUtils.isParameterSet(params.buildRecordNameComparator) ? params.buildRecordNameComparator : null;
        
        // Script step counts use -1 for unset; their comparators are passed straight from params
        // without the isParameterSet check applied to the other comparators.
        final int scriptStepCountValue = RestUtils.isParameterSet(params.scriptStepCountValue) ? Integer.parseInt(params.scriptStepCountValue.trim()) : -1;
        final int scriptStepCountPassedValue = RestUtils.isParameterSet(params.scriptStepCountPassedValue) ? Integer.parseInt(params.scriptStepCountPassedValue.trim()) : -1;
        final int scriptStepCountFailedValue = RestUtils.isParameterSet(params.scriptStepCountFailedValue) ? Integer.parseInt(params.scriptStepCountFailedValue.trim()) : -1;
        final int scriptStepCountBlockedValue = RestUtils.isParameterSet(params.scriptStepCountBlockedValue) ? Integer.parseInt(params.scriptStepCountBlockedValue.trim()) : -1;
        final int scriptStepCountInconclusiveValue = RestUtils.isParameterSet(params.scriptStepCountInconclusiveValue) ? Integer.parseInt(params.scriptStepCountInconclusiveValue.trim()) : -1;
        final int scriptStepCountDeferredValue = RestUtils.isParameterSet(params.scriptStepCountDeferredValue) ? Integer.parseInt(params.scriptStepCountDeferredValue.trim()) : -1;
        final int scriptStepCountPermFailedValue = RestUtils.isParameterSet(params.scriptStepCountPermFailedValue) ? Integer.parseInt(params.scriptStepCountPermFailedValue.trim()) : -1;
        final int scriptStepCountAttemptedValue = RestUtils.isParameterSet(params.scriptStepCountAttemptedValue) ? Integer.parseInt(params.scriptStepCountAttemptedValue.trim()) : -1;
        
        // The argument order must match the service method's signature exactly; many neighbouring
        // arguments share a type, so a swapped pair still compiles.
        return getTestcaseExecutionRecordService().getTestcaseExecutionRecordFilterPredicate(searchQuery, queryParamList, paHandle, teamAreas,
                params.includeArchived, params.isArchived, params.isPurged, params.id, name, testCaseName, vTestCaseUUIDs, configuration, originators, owners, stateIds, rollupStateIds, categories,
                weightComparator, weightValue, passedPointComparator, passedPointValue, failedPointComparator, failedPointValue, blockedPointComparator, blockedPointValue,
                inconclusivePointComparator, inconclusivePointValue, deferredPointComparator, deferredPointValue, permFailedPointComparator, permFailedPointValue, attemptedPointComparator,
                attemptedPointValue, totalPointComparator, totalPointValue, estimateComparator, estimateValue, timeSpentComparator, timeSpentValue, testPlanName, vTestPlanUUIDs,
                params.includeUnassignedTestPlan, tserItemUUIDs, params.testPhases, defaultScriptName, params.isForNoneScript, vScriptUUIDs, isBlocking, communityRisk, calculatedRisk,
                modifiedFrom, modifiedTo, modifiedBy, resultModifiedFrom, resultModifiedTo, resultCompletedFrom, resultCompletedTo, executionPriorities, new ParamsCustomAttributes(params),
                parentArtifactCategories, channelIds, defects, reqTCLink, virtualService, buildRecordNameText, buildRecordNameComparator,
                params.isRollupResult, 
                scriptStepCountValue, params.scriptStepCountComparator, 
                scriptStepCountPassedValue, params.scriptStepCountPassedComparator, 
                scriptStepCountFailedValue, params.scriptStepCountFailedComparator, 
                scriptStepCountBlockedValue, params.scriptStepCountBlockedComparator, 
                scriptStepCountInconclusiveValue, params.scriptStepCountInconclusiveComparator, 
                scriptStepCountDeferredValue, params.scriptStepCountDeferredComparator, 
                scriptStepCountPermFailedValue, params.scriptStepCountPermFailedComparator, 
                scriptStepCountAttemptedValue, params.scriptStepCountAttemptedComparator 
                );
    }

    @Override
    public int postBulkRollUpTCERResults(ITestcaseExecutionRecordRestService.ParamsBulkRollupTCER params) throws TeamRepositoryException
    {
        // Both the project area and at least the tcerItemIds parameter must be present before any
        // roll-up starts.
        if (!RestUtils.isParameterSet(params.projectArea))
        {
            throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", new Object[] { "projectArea" })); //$NON-NLS-1$ //$NON-NLS-2$
        }

        if (!RestUtils.isParameterSet(params.tcerItemIds))
        {
            throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", new Object[] { "tcerItemIds" })); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // Counts only the records whose roll-up finished without an exception; the returned value
        // can be less than the number of ids, down to zero.
        int count = 0;
        for (UUID tcerItemId : params.tcerItemIds)
        {
            // A fresh parameter object per record keeps one record's roll-up from seeing another's
            // id.
            ITestcaseExecutionRecordRestService.ParamsRollupTCER rollupParam = new ITestcaseExecutionRecordRestService.ParamsRollupTCER();
            rollupParam.projectArea = params.projectArea;
            rollupParam.tcerItemId = tcerItemId;
            // Any exception from a single roll-up is caught so the remaining ids are still
            // processed; failures are visible only through debug logging.
            try
            {
                postRollUpTCERResults(rollupParam);
                count++;
            }
            catch (Exception e)
            {
                // swallow and move on
                if (log.isDebugEnabled())
                {
                    // The record is fetched only to name it in the debug log, so this repository
                    // read happens only when debug logging is on.
                    ITestcaseExecutionRecord tcer = null;
                    ITestcaseExecutionRecordHandle tcerh = (ITestcaseExecutionRecordHandle) ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(tcerItemId, null);
                    tcer = (ITestcaseExecutionRecord) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(tcerh, null);
                    log.debug("Unable to do the roll up for TCER " + tcer.getName());
                    log.debug(e.getMessage());
                }
            }
        }
        // Number of records rolled up, not the number requested.
        return count;

    }
    @Override
    public ExecutionResultSummaryDTO postRollUpTCERResults(final ITestcaseExecutionRecordRestService.ParamsRollupTCER params) throws TeamRepositoryException
    {
        // Check required parameter
        if (!RestUtils.isParameterSet(params.projectArea))
        {
            throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", new Object []{"projectArea"}));
        }

        if (!RestUtils.isParameterSet(params.tcerItemId))
        {
            throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", new Object []{"tcerItemId"}));
        }

        final IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.projectArea), null);

        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        final IExecutionResultService erSvc = (IExecutionResultService) getService(IExecutionResultService.class);
        IExecutionResultRestService erRSvc = (IExecutionResultRestService) getService(IExecutionResultRestService.class);
    	IPermissionService permSvc = (IPermissionService) getService(IPermissionService.class);
    	IOptionRestService optSvc = (IOptionRestService) getService(IOptionRestService.class);
    	IIntegrationService integSvc = (IIntegrationService) getService(IIntegrationService.class);
    	ILinkService linkService = (ILinkService) getService(ILinkService.class);
    	IInternalOslcService internalOslcSvc = (IInternalOslcService) getService(IInternalOslcService.class);   	
    	IAuditEventService auditService = (IAuditEventService) getService(IAuditEventService.class);
    	IBuildDefinitionService buildDefSvc = (IBuildDefinitionService) getService(IBuildDefinitionService.class);
    	
    	final ITestcaseExecutionRecord tcer = (ITestcaseExecutionRecord) rSvc.fetchItem(ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(params.tcerItemId, null), null);
    	
    	IExecutionResult[] ers = null; 
    	if (RestUtils.isParameterSet(params.resultItemIds))
		{
			IExecutionResultHandle[] erhs = new IExecutionResultHandle[params.resultItemIds.length];
			int index = 0;
			for(UUID erItemId : params.resultItemIds)
			{
				erhs[index++] = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE.createItemHandle(erItemId, null);
			}
			IItem[] items = rSvc.fetchItems(erhs, null);

			IExecutionResult[] executionResults = new IExecutionResult[items.length];
			index = 0;
			for (IItem item : items)
			{
				executionResults[index++] = (IExecutionResult) item;
			}

			// sort results with most recent first
			Arrays.sort(executionResults, new Comparator<IExecutionResult>()
			{
				@Override
				public int compare(IExecutionResult er1, IExecutionResult er2)
				{
					// Orders by descending id, so index 0 holds the newest result; later steps
					// read ers[0] as the latest run.
					if (er1.getId() < er2.getId())
					{
						return 1;
					}
					else if (er1.getId() > er2.getId())
					{
						return -1;
					}
					return 0;
				}
			});
			
			List<IExecutionResult> erList =new ArrayList<IExecutionResult> ();
			for(IExecutionResult er : executionResults)
			{
				IExecutionResultStateHandle stateh = er.getState();
				if(stateh != null)
				{
					IExecutionResultState state = (IExecutionResultState) rSvc.fetchItem(stateh, null);
					// In-progress results are left out of the roll-up, and so are results that
					// have no state at all.
					if(!IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId().equals(state.getId()))
					{
						erList.add(er);
					}
				}
			}
			ers = erList.toArray(new IExecutionResult[erList.size()]);			
		}
		else
		{
			// Without explicit ids, every result of this record in the project area is loaded,
			// with no limit on the count.
			ers= erSvc.findExecutionResultOrderById(tcer, false, projectArea, Integer.MAX_VALUE, true);
		}
    	
    	// The roll-up needs at least one result; an empty selection is reported as an error.
    	if (!RestUtils.isParameterSet(ers))
    	{
    		throw new TeamRepositoryException(Messages.getClientString("TCER_Rollup.2"));
    	}
    	
    	// The newest result's versioned script decides the roll-up, and only manual scripts can be
    	// rolled up.
    	final IVersionedExecutionScriptHandle vScriptHandle = ers[0].getVScript();
    	if (vScriptHandle == null)
    	{
    		throw new TeamRepositoryException(Messages.getClientString("TCER_Rollup.1"));
    	}
    	IVersionedExecutionScript vScript = (IVersionedExecutionScript) rSvc.fetchItem(vScriptHandle, null);
    	IExecutionScript script = (IExecutionScript) rSvc.fetchItem(vScript.getExecutionScript(), null);
    	if(!(script instanceof IManualExecutionScript))
    	{
    		throw new TeamRepositoryException(Messages.getClientString("TCER_Rollup.4"));
    	}
    	IExecutionResult result = null;
    	// When the newest result is already the record's last roll-up, it is returned as is and no
    	// new roll-up result is created.
    	if(ers[0].sameItemId(tcer.getLastRollupResult(rSvc)))
    	{
    		result = ers[0];
    	}
        else
        {
		    // check permission
		    final IManualExecutionScript manual = (IManualExecutionScript)script;
		    // The save permission is checked before any new result is built, so an unauthorised
		    // caller gets no new item.
		    permSvc.assertPermissionProcessAreaHandle(tcer.getProcessArea(), "com.ibm.rqm.execution.result.save", "rollup");
		
		    // create empty, unsaved results
		    final IExecutionResult executionResult = (IExecutionResult) IExecutionResult.ITEM_TYPE.createItem();
		
		    TestArtifactCommon.setCreationDate(executionResult);
		    executionResult.setRollupResult(true);
		    executionResult.setProcessArea(tcer.getProcessArea());
		    executionResult.setOriginator(getAuthenticatedContributor());
		    executionResult.setOwner(getAuthenticatedContributor());
		    executionResult.setConfiguration(tcer.getConfiguration());
		    executionResult.setExecutionRecord(tcer);
		    executionResult.setWeight(tcer.getWeight());
		
		    String trimmed = Util.trimToSmallString(tcer.getName());
		    // The record name is trimmed first and then made unique in the project area, so the
		    // roll-up name can differ from the record name.
		    trimmed = erSvc.nameUniquenessConstraint(projectArea, executionResult, trimmed, true);
		    executionResult.setName(trimmed);
			
		    IVersionedTestCase vCase = (IVersionedTestCase)rSvc.fetchItem(tcer.getTestCase(), null);
		    ITestCase testcase =(ITestCase) rSvc.fetchItem(vCase.getTestCase(), null);
		    
		    executionResult.setHistoricalTestCase(testcase);
		    executionResult.setTestCase(vCase);
		    executionResult.setHistoricalTestCase(testcase);
		    executionResult.setVScript(vScript);
		    executionResult.setHistoricalTestScript(manual);
		    
		    if (tcer.getTestPlan() != null)
		    {
		        executionResult.setVTestPlan(tcer.getTestPlan());
		        IVersionedTestPlan vPlan = (IVersionedTestPlan)rSvc.fetchItem(tcer.getTestPlan(), null);
		        ITestPlan plan = (ITestPlan)rSvc.fetchItem(vPlan.getTestPlan(), null);
		        executionResult.setHistoricalTestPlan(plan);
		    }
		
		    if (tcer.getPhase() != null)
		    {
		        executionResult.setPhase(tcer.getPhase());
		    }
		    String datapoolItemId = null;
		    // The roll-up takes its datapool from the newest result only.
		    if (ers[0].getDatapool() != null)
		    {
		    	datapoolItemId = ers[0].getDatapool().getItemId().getUuidValue();
		    	executionResult.setDatapool(ers[0].getDatapool());
		    }
		    
	    	final String dpItemId = datapoolItemId;
			final IExecutionResult[] resultsForRollup = ers; 
			
			// Start roll up operation in  transaction
	        result = (IExecutionResult) runInTransaction(false, new ITransactionRunnable<IExecutionResult>()
	        {
		        public IExecutionResult run() throws TeamRepositoryException
		        {
		        	// results whose step results were taken for the roll up, keyed by item id
		            HashMap<String, IExecutionResult> resultUsedForRollUp = new HashMap<String, IExecutionResult>();
		            List<IExecutionElementResult> newElements = new ArrayList<IExecutionElementResult>();
		            
		            int datapoolIteration = 0;
		                    		
		            Map<String, IExecutionElementResult> elementResultMap = new HashMap<String, IExecutionElementResult>();
		            Set<Integer> datapoolRowNumberSet = new TreeSet<Integer>();
		            
		        	// Step results of the newest result set the step count. With a datapool they
		        	// hold every row's steps one after another.
		        	List<IExecutionElementResultHandle> elementsForLastResult = resultsForRollup[0].getStepResults();
		            int numberOfStep = elementsForLastResult.size();     
		            int numberOfDatapoolRows = 0;
		            
		            if (dpItemId != null)
		            {
		            	for (IExecutionElementResultHandle elementForLastResultH : elementsForLastResult)
		            	{
		            		IExecutionElementResult elementForLastResult = (IExecutionElementResult)rSvc.fetchItem(elementForLastResultH, null);
		            		// These fetched elements are cached by item id, so the step loop below
		            		// does not fetch them again.
		            		elementResultMap.put(elementForLastResultH.getItemId().getUuidValue(), elementForLastResult);
		            		// Row number 0 is not counted as a datapool row.
		            		if (elementForLastResult.getDatapoolRowNumber() != 0)
		            		{
		            			datapoolRowNumberSet.add(elementForLastResult.getDatapoolRowNumber());
		            		}
		            	}
		            	// Turns the total element count into steps per row. For example, 12 step
		            	// results over 3 distinct rows give 4 steps.
		            	numberOfStep = numberOfStep / datapoolRowNumberSet.size();
		
		    	    	// read the datapool
		    			IDatapoolRestService.ParamsGetDatapool datapoolParam = new IDatapoolRestService.ParamsGetDatapool();
		    			
		    			datapoolParam.isDataRequired = true;
		    			datapoolParam.isIterationRequired = true;
		    			datapoolParam.includeArchived = false;
		    			
		    			datapoolParam.showRowNumber = true;
		    			datapoolParam.itemId = dpItemId;
		    			IDatapoolRestService dpSvc = (IDatapoolRestService) getService(IDatapoolRestService.class);
		    			DatapoolDTO[] datapools = dpSvc.getDatapoolDTOs(datapoolParam);
		    			
		    			// Row filtering is used only when exactly one datapool comes back;
		    			// otherwise the row count stays 0 and elements are not filtered by row.
		    			if ((datapools != null) && (datapools.length == 1))
		    			{
		    				numberOfDatapoolRows = datapools[0].getRecords().size();
		    			}
		            }
		            
		            List<IExecutionResult> resultsToConsiderForRollup = new ArrayList<IExecutionResult>(); 
		            Map<Integer, Integer> resultStepIndexMap = new HashMap<Integer, Integer>();
		            for (IExecutionResult er : resultsForRollup)
		            {
		                // Only results run with the same versioned script as the newest result are
		                // considered.
		                if (vScriptHandle.sameItemId(er.getVScript()))
		                {
		                	int resultSize = er.getStepResults().size();
		                	// A result counts only if its step results are a whole multiple of the
		                	// step count. For example, with 4 steps, 8 elements fit and 6 do not.
		                	if((resultSize % numberOfStep) == 0)
		                	{
			                    resultsToConsiderForRollup.add(er);
			                    // Each result keeps its own cursor into its step results, starting
			                    // at 0.
			                    resultStepIndexMap.put(er.getId(), 0);	
		                	}
		                	else
		                	{
		                		// step count does not match the latest result; stop collecting older results
		                		break;
		                	}
		                }
		            }
		            
		            // The body runs at least once. With datapool rows, the iterations go from 0 up
		            // to and including numberOfDatapoolRows.
		            do
		            {
			            for (int i = 0; i < numberOfStep; i++)
			            {
			                // search in results for roll up
			                boolean found = false;
			                IExecutionElementResult rollupElement = null;
			                IExecutionResult rolledUpResult = null;
			                for (IExecutionResult er : resultsToConsiderForRollup)
			                {
			                	List<IExecutionElementResultHandle> elements = er.getStepResults();
			                	// The cursor points at the next unused step result of this result.
			                	int index = resultStepIndexMap.get(er.getId());
			                	if (index >= elements.size()){
			                		continue;
			                	}
			                	IExecutionElementResultHandle elementH = elements.get(index);
			                	IExecutionElementResult element = elementResultMap.get(elementH.getItemId().getUuidValue());
			                	if (element == null)
			                	{
			                		element = (IExecutionElementResult)rSvc.fetchItem(elementH, null);
			                		elementResultMap.put(elementH.getItemId().getUuidValue(), element);
			                	}
			                	
			                	// Elements of another datapool iteration are skipped without
			                	// moving the cursor, so they are met again in their own iteration.
			                	if((numberOfDatapoolRows > 0) && (element.getDatapoolRowNumber() != datapoolIteration))
			                	{
			                		continue;
			                	}
			                	
			                	// The cursor moves even after a winner is found, so all results
			                	// stay in step for the next step index.
			                	resultStepIndexMap.put(er.getId(), index+1);
			                	if (found)
			                	{
			                		continue;
			                	}
			                	
			                	// Elements with no result string are passed over and cannot be
			                	// chosen.
			                	if (element.getResult() == null) // just in case
			                	{
			                		continue;
			                	}
			                	
			                	// The first usable element, which comes from the newest result, is
			                	// the fallback when no later rule picks another one.
			                	if (rollupElement == null)
			                	{
			                		rollupElement = element;
			                		rolledUpResult = er;
			                	}
			                	
			                	String result = element.getResult();
			                	// The first element with a final state wins, and since results run
			                	// newest first, the newest final state is kept. Later results
			                	// still move their cursor but cannot replace it.
			                	if (result.equals(IExecutionResultStateService.DefaultExecutionState.PASSED.getId()) || result.equals(IExecutionResultStateService.DefaultExecutionState.FAILED.getId()) || 
			                			result.equals(IExecutionResultStateService.DefaultExecutionState.PERM_FAILED.getId()) 
			                			|| result.equals(IExecutionResultStateService.DefaultExecutionState.ERROR.getId()) || result.equals(IExecutionResultStateService.DefaultExecutionState.BLOCKED.getId())
			                				|| result.equals(IExecutionResultStateService.DefaultExecutionState.PAUSED.getId()) || result.equals(IExecutionResultStateService.DefaultExecutionState.INCONCLUSIVE.getId())
			                					|| result.equals(IExecutionResultStateService.DefaultExecutionState.INCOMPLETE.getId())
			                	)
			                	{   
			                		rollupElement = element;
			                		rolledUpResult = er;
			                		found = true;
			                	}
			                	else if (rollupElement.getResult().equals(IExecutionResultStateService.DefaultExecutionState.NOTRUN.getId()) &&
			                			result.equals(IExecutionResultStateService.DefaultExecutionState.DEFERRED.getId()))
			                	{
			                		
			                		// An older deferred step result replaces a not-run fallback.
			                		rollupElement = element;
			                		rolledUpResult = er;
			                	}
			                }
			                
			                if (rolledUpResult != null)
			                {
			                	 // Each source result is recorded once, however many steps it
			                	 // supplied.
			                	 if (resultUsedForRollUp.get(rolledUpResult.getItemId().getUuidValue()) == null){
				                   resultUsedForRollUp.put(rolledUpResult.getItemId().getUuidValue(), rolledUpResult);
			                }
			                // The roll-up gets a clone, so the source result's own step result
			                // stays as it was.
			                IExecutionElementResult cloneElementResult = erSvc.cloneExecutionElementResult(rollupElement);
			                newElements.add(cloneElementResult);
			                }
			            }
			         	datapoolIteration++;
			         	
		            } while (datapoolIteration <= numberOfDatapoolRows);

		            // add the rolled-up step results
		            executionResult.getStepResults().addAll(newElements);

		            // Set Iterations
		            executionResult.setIterations(newElements.size()/numberOfStep);
		            
		            // Set State
		            IExecutionResultStateService resultStateSvc = (IExecutionResultStateService)getService(IExecutionResultStateService.class);
		            // The overall state is derived from the rolled-up step results only.
		            IExecutionResultState resultState = ExecutionRestServiceUtil.rollupStateForExecutionResult(resultStateSvc, rSvc, newElements, projectArea);
		            executionResult.setState(resultState);

		        	// fill points and counts by step
		    		ExecutionRestServiceUtil.fillPointsAndCountsByStepForExecutionResult(newElements, executionResult, tcer.getWeight(), true, true, rSvc);

		            // link starting test execution results
		            List<IExecutionResult> rollupResults = new ArrayList<IExecutionResult> ();
		            IBuildRecordHandle buildHandle = null;
		            for (IExecutionResult er : resultsForRollup)
		            { 
		            	// Going through resultsForRollup keeps rollupResults newest first, so
		            	// rollupResults.get(0) is the newest source.
		            	IExecutionResult rollup = resultUsedForRollUp.get(er.getItemId().getUuidValue());
		               if (rollup != null)
		               {
		                   rollupResults.add(rollup);
		                   IItemHandle brH = ExecutionBuildInfoUtil.resolveLocalBuildRec(getPublicRepositoryURL(), rollup, rollup, linkService, integSvc, internalOslcSvc, rSvc);
		                   // The newest source sets the build. Any later source with a different
		                   // build, or with none, clears it, so a build is linked only when every
		                   // source agrees.
		                   if (rollupResults.size() == 1)
		                   {
		                	   buildHandle = (IBuildRecordHandle)brH;
		                   }
		                   else if ((brH != null) && !brH.sameItemId(buildHandle) || (brH == null))
		                   {
		                	   buildHandle = null;
		                   }
		               }
		            }
		            
		            //Set StartTime and END Time
		            long startTime = rollupResults.get(0).getStartTime();
		            for(IExecutionResult er : rollupResults) {
		            	if(er.getStartTime() < startTime){
		            		startTime = er.getStartTime();
		            	}
		            }
		            long endTime = rollupResults.get(0).getEndTime();
		            for(IExecutionResult er : rollupResults) {
		            	if(er.getEndTime() > endTime){
		            		endTime = er.getEndTime();
		            	}
		            }
		            executionResult.setStartTime(startTime);
		            executionResult.setEndTime(endTime);		        		
		            
		            // Links the roll-up back to every result that supplied at least one step.
		            executionResult.getRollupFromPreviousResults().addAll(rollupResults);

		            // Tested-by is cleared and then rebuilt from the rolled-up step results alone.
		            executionResult.getTestedBy().clear();
		            
		            for(IExecutionElementResultHandle elementResultHandle : executionResult.getStepResults()){
		            	IExecutionElementResult elementResult = (IExecutionElementResult)rSvc.fetchItem(elementResultHandle, null);
		            	executionResult.updateTestedBy(elementResult);
		            }
		            
		            if (buildHandle != null)
		            {
		            	// The build link is set only when all sources share one build.
		            	ExecutionBuildInfoUtil.setExecutionResultBuildRecordURILink(projectArea, rSvc, buildHandle, executionResult, auditService, internalOslcSvc, linkService, buildDefSvc, true);
		            }

		            IExecutionResult newExecutionResult = erSvc.save(executionResult, true); 
		            ITestcaseExecutionRecord workingCopy = (ITestcaseExecutionRecord) tcer.getWorkingCopy();
		            // A project option decides whether the roll-up also becomes the record's
		            // current result.
		            if (PlanningRestUtil.isSetRollupResultAsCurrentResult(optSvc, projectArea.getItemId())) {
		                workingCopy.setCurrentResult(executionResult);
		            }

		            // Recording the last roll-up lets a later call with the same newest result
		            // return it without rolling up again.
		            workingCopy.setLastRollupResult(executionResult);

		            ((ITestcaseExecutionRecordService)getService(ITestcaseExecutionRecordService.class)).save(workingCopy);

		            // The saved result is returned, which is what ends up in the summary DTO.
		            return newExecutionResult;
		        }
		    });
        }		
        
        IExecutionResultRestService.ParamsToExecResultDTO dtoParams = new IExecutionResultRestService.ParamsToExecResultDTO();
        
        // Every related artifact is left unresolved, so the summary carries only the result's own
        // fields.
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
    	
    	ExecutionResultSummaryDTO[] dtos = erRSvc.toSummaryDTO(new IExecutionResult[] {result}, dtoParams);
        // One result goes in, so the single DTO is returned.
        return dtos[0]; 
    }

	@Override
	public List<?> toSearchResultsDTO(List<IItemHandle> results,
			IPagedSearchRestService.PagedSearchParamWrapper paramWrapper) throws TeamRepositoryException {

		List<ExecutionWorkItemSummaryDTO> workItemDTOs = new ArrayList<ExecutionWorkItemSummaryDTO>();

		IExecutionResultRestService.ParamsToExecResultDTO params = new IExecutionResultRestService.ParamsToExecResultDTO();
		// Defect resolution is driven by the traceability view flag. The configuration, PLE and
		// process area values below are copied only in that case, so later code must check
		// resolveDefects before using them.
		params.resolveDefects = paramWrapper.traceabilityViewType; // defects will be resolved only if they are being requested

		if(params.resolveDefects){
			params.gcConfigValue = paramWrapper.gcConfigValue;
			params.isPLEEnabledInProject = isPLEMultiStreamEnabledInProject(paramWrapper.processArea);
			params.processArea = paramWrapper.processArea;
		}
		// Build, owner, TER, test case, phase and plan are never resolved for search summaries,
		// which keeps each row light. Categories, attributes, TSERs and requirements follow the
		// request.
		params.resolveBuild = false;
		params.resolveCategories = paramWrapper.resolveCategories;
		params.resolveCustomAttributes = paramWrapper.resolveCustomAttributes;
		params.resolveParentCustomAttributes = paramWrapper.resolveParentAttributes;
		params.resolveOwner = false;
		params.resolveTER = false;
		params.resolveTestCase = false;

		params.resolveTestPhase = false;
		params.resolveTestPlan = false;
		params.resolveTSERs = paramWrapper.resolveTSERs;
		params.resolveRequirements = paramWrapper.resolveRequirements;
		params.isPrintCmd = paramWrapper.isPrintCmd;
		// always resolve the rollup result
		params.resolveRollupResult = true;

		List<ExecutionResultSummaryDTO> currentExecutionResults = new ArrayList<ExecutionResultSummaryDTO>();
		// Null handles in the results are skipped. The cast assumes every non-null handle is a
		// fully fetched ITestcaseExecutionRecord.
		for (IItemHandle executionWorkItem : results) {
			if (executionWorkItem != null) {
				ExecutionWorkItemSummaryDTO dto = executionWorkItemToSummaryDTO((ITestcaseExecutionRecord) executionWorkItem, false, paramWrapper.traceabilityViewType, params);
				workItemDTOs.add(dto);
				// Only non-null current results are collected, so records without a result produce
				// a DTO but take no part in the defect augmentation below.
				ExecutionResultSummaryDTO currentResult = dto.getCurrentResult();
				if (currentResult != null) {
					currentExecutionResults.add(currentResult);
				}
			}
		}

		// resolve link index related fields only if current results are available
		if (currentExecutionResults.size() > 0) {
			// If the resolve defects is false, that means defects does not have to be resolved.
			// No need to update the executionResult dto with defect information.
			if (params.resolveDefects && params.isPLEEnabledInProject && params.gcConfigValue != null
					&& ! LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult")) {
				try {
					IProjectAreaHandle	projectAreaHandle;
				    projectAreaHandle = createProjectAreaHandle(params.processArea);
				    ExecutionResultRestService.augmentDTOsWithLinkIndexDefects(this, currentExecutionResults, projectAreaHandle,
				    			params.gcConfigValue);
				} catch (TeamRepositoryException teamExp) {
					// A failure here is logged and the DTOs are still returned without link-index
					// defects, so a link-index problem does not fail the whole search.
					log.error(teamExp.getMessage());
				}
			}
		}
		return workItemDTOs;
	}


	@Override
	public ITestcaseExecutionRecord[] getWorkItem(ITestcaseExecutionRecordRestService.ParametersGetExecWorkItem params) throws TeamRepositoryException {
		IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
		IRepositoryItemService rSvc=(IRepositoryItemService) getService(IRepositoryItemService.class);
		IContributorHandle owner = null;

		ITestcaseExecutionRecord[] execWi = new ITestcaseExecutionRecord[0];
		if(params.owner != null){
			// The owner is resolved once up front because both the test case branch and the id
			// branches filter by it.
			owner = ((IContributorService) getService(IContributorService.class)).fetchContributorByUserId(params.owner);
		}

		if (params.testCaseItemId != null) {
			IVersionedTestCaseHandle testCaseHandle = (IVersionedTestCaseHandle) getItemHandle(IVersionedTestCase.ITEM_TYPE, params.testCaseItemId, null);
			// A non-zero revision takes precedence over the owner, so an owner filter is ignored
			// when a revision is given.
			if (params.testCaseRevision != 0) {
				return getTestcaseExecutionRecordService().findAllExecutionWorkitemsByTestCaseRevision(testCaseHandle, params.testCaseRevision, params.includeArchived, projectArea);
			}
			if (owner != null) {
				return getTestcaseExecutionRecordService().findAllExecutionWorkitemsByTestCaseAndOwner(testCaseHandle, owner, params.includeArchived, projectArea);
			}
			return getTestcaseExecutionRecordService().findAllExecutionWorkitemsByTestCase(testCaseHandle, params.includeArchived, projectArea);
		}
		if (params.resultItemId != null) {
			IExecutionResultHandle resultHandle = (IExecutionResultHandle) getItemHandle(IExecutionResult.ITEM_TYPE,
					params.resultItemId, params.resultStateId);
			IExecutionResult result = (IExecutionResult) rSvc.fetchItem(resultHandle, null);
			ITestcaseExecutionRecordHandle ewiHandle = (ITestcaseExecutionRecordHandle) result.getExecutionRecord();
			ITestcaseExecutionRecord ewi = null;
			// A result whose execution record no longer exists returns an empty array rather than
			// failing.
			try {
				ewi = (ITestcaseExecutionRecord) rSvc.fetchItem(ewiHandle, null);
			} catch (ItemNotFoundException e) {

			}
			if (ewi != null) {
				// With a state id, the specific historical state of the record is returned instead
				// of the current one.
				if (RestUtils.isParameterSet(params.ewiStateId)) {
					ITestcaseExecutionRecordHandle handle = (ITestcaseExecutionRecordHandle) ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(ewi.getItemId(), params.ewiStateId);
					ewi=(ITestcaseExecutionRecord) (getItemService().fetchState(handle, null));
				}
				return new ITestcaseExecutionRecord[]{ewi};
			}
			return new ITestcaseExecutionRecord[0];
		}
		if (owner != null && params.id == null) {
			// Handles the case where the user passes an owner and no id parameter.
			return getTestcaseExecutionRecordService().findAllExecutionWorkItemsByOwner(owner, params.includeArchived, projectArea);
		}

		if (params.id != null) {
			ITestcaseExecutionRecord executionWorkItem;
			// The id must be a numeric string. A non-numeric value throws NumberFormatException
			// from parseInt.
			executionWorkItem = getTestcaseExecutionRecordService().findExecutionWorkitemWithId(Integer.parseInt(params.id),
				params.includeArchived, projectArea);
			if (executionWorkItem == null){
				return execWi;
			}
			if (RestUtils.isParameterSet(params.ewiStateId)) {
				String testcaseExecRecItemID = CommonUtils.resolveStateId(executionWorkItem, rSvc);
				// If the client's state id differs from the current state, a stale-data exception
				// is raised instead of returning data the client does not expect.
				if (!params.ewiStateId.equals(testcaseExecRecItemID)) {
					throw ExecutionRestServiceUtil.decorateStaleDataException(getItemService(), executionWorkItem, null);
				}
			}
			if(owner != null){
				IContributor ownerContributor = (IContributor) rSvc.fetchItem(executionWorkItem.getOwner(), null);
				// The user sent an owner and an id and its assoc with it
				if (ownerContributor != null && ownerContributor.getUserId().equals(params.owner)) {
					execWi = new ITestcaseExecutionRecord[]{executionWorkItem};
				}

			}else{
				execWi = new ITestcaseExecutionRecord[]{executionWorkItem};
			}
			return execWi;
		}

		if (RestUtils.isParameterSet(params.itemId)) {
			ITestcaseExecutionRecordHandle executionWorkItem = (ITestcaseExecutionRecordHandle) ITestcaseExecutionRecord.ITEM_TYPE
					.createItemHandle(params.itemId, params.ewiStateId);
			if (executionWorkItem == null) {
				return new ITestcaseExecutionRecord[0];
			}
			ITestcaseExecutionRecord ewi = null;
			// Without a state id, the current item is fetched. With one, that exact state is
			// fetched.
			if (RestUtils.isParameterSet(params.ewiStateId)) {
				ewi = (ITestcaseExecutionRecord) getItemService().fetchState(executionWorkItem, null);
			} else {
				ewi = (ITestcaseExecutionRecord) getItemService().fetchItem(executionWorkItem, null);
			}
			execWi = new ITestcaseExecutionRecord[]{ewi};
			return execWi;
		}
		if (params.externalId != null){
			ITestcaseExecutionRecord executionWorkItem = getTestcaseExecutionRecordService().findExecutionWorkitemWithExternalId(
					params.externalId, params.includeArchived, params.includeCloneForSnapshot, projectArea);
			if (executionWorkItem == null) {
				return new ITestcaseExecutionRecord[0];
			}
			if (RestUtils.isParameterSet(params.ewiStateId)) {
				String testcaseExecRecItemID = CommonUtils.resolveStateId(executionWorkItem, rSvc);
				if (!params.ewiStateId.equals(testcaseExecRecItemID)) {
					throw ExecutionRestServiceUtil.decorateStaleDataException(getItemService(), executionWorkItem, null);
				}
			}
			execWi = new ITestcaseExecutionRecord[]{executionWorkItem};
			return execWi;
		}

		// An empty itemIds array is treated like an absent one and falls through to the error
		// below.
		if (params.itemIds !=null && params.itemIds.length >0){
			return getTestcaseExecutionRecordService().findExecutionWorkitemWithItemIds(params.itemIds, params.includeArchived, projectArea);
		}

		// The project area name is fetched only to build the error message for a request with no
		// usable parameter.
		String projectAreaName = ((IProjectArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(projectArea, null)).getName();

		// Cannot handle invalid parameters: not enough information to complete the request
		String userid = getAuthenticatedUserId();
		LogUtils.error("com.ibm.rqm.execution.service", "EXEC_TCER_FETCH_ALL_ERROR", new Object[] { projectAreaName, userid });
		throw new IllegalArgumentException(LogUtils.getMessage("com.ibm.rqm.execution.service", "EXEC_TCER_FETCH_ALL_ERROR", new Object[] { projectAreaName, userid }));
	}


	@Override
	public ExecutionStatusByFieldDTO[] getExecutionStatusGroupByOwner(
			IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException {

		// Grouping needs at least one owner value, so an empty or missing list is rejected.
		if(pagingParams.ownerUUIDs == null || pagingParams.ownerUUIDs.length == 0){
			throw new TeamRepositoryException (Messages.getClientString("Execution_RestService_Common_7", new Object[] {"ownerUUIDs"})); //$NON-NLS-1$
		}

        BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model = (BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel) getPagedSearchService().getQueryModel();

        List<String> ownerList = new ArrayList<String>();
		// Duplicates are dropped while first-seen order is kept, so each group appears once in
		// request order. Example: [a, b, a] gives [a, b].
		for (String owner : pagingParams.ownerUUIDs) {
			if (!ownerList.contains(owner)) {
				ownerList.add(owner);
			}
		}

		return getExecutionStatusGroupByField(pagingParams, model.owner().itemId(), ownerList, true);
	}

	@Override
	public ExecutionStatusByFieldDTO[] getExecutionStatusGroupByPriority(
			IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException {

		if(pagingParams.priority == null || pagingParams.priority.length == 0){
			throw new TeamRepositoryException (Messages.getClientString("Execution_RestService_Common_7", new Object[] {"priority"})); //$NON-NLS-1$
		}

        BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model = (BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel) getPagedSearchService().getQueryModel();

        List<String> priorityList = new ArrayList<String>();
		for (String priority : pagingParams.priority) {
			if (!priorityList.contains(priority)) {
				priorityList.add(priority);
			}
		}

		// Priority values are passed with the last flag set to false, unlike the item-id based
		// groupings, which pass true.
		return getExecutionStatusGroupByField(pagingParams, model.executionPriority(), priorityList, false);
	}

	@Override
	public ExecutionStatusByFieldDTO[] getExecutionStatusGroupByTestPlan(
			IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException {

		// An empty plan list is accepted only when unassigned plans are requested, since the
		// grouping then still has one value to report.
		if((pagingParams.vTestPlanItemIds == null || pagingParams.vTestPlanItemIds.length == 0)
				&& pagingParams.includeUnassignedTestPlan == false){
			throw new TeamRepositoryException (Messages.getClientString("Execution_RestService_Common_7", new Object[] {"vTestPlanItemIds"})); //$NON-NLS-1$
		}

		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model = (BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel) getPagedSearchService().getQueryModel();

		List<String> planList = new ArrayList<String>();
		// plan ids may be absent when only unassigned test plans are requested
		if (pagingParams.vTestPlanItemIds != null) {
			for(String plan : pagingParams.vTestPlanItemIds){
				if (!planList.contains(plan)) {
					planList.add(plan);
				}
			}
		}
		if(pagingParams.includeUnassignedTestPlan){
			// The literal "Unassigned" stands in the value list for records without a test plan.
			// It is appended after the de-duplicated ids, so it always comes last.
			planList.add("Unassigned");
		}

        return getExecutionStatusGroupByField(pagingParams, model.testPlan().itemId(), planList, true);

	}

	@Override
	public ExecutionStatusByFieldDTO[] getExecutionStatusGroupByTestPhase(
			IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException {

		if(pagingParams.testPhases == null || pagingParams.testPhases.length == 0){
			throw new TeamRepositoryException (Messages.getClientString("Execution_RestService_Common_7", new Object[] {"testPhases"})); //$NON-NLS-1$
		}

        BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model = (BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel) getPagedSearchService().getQueryModel();

		List<String> phaseList = new ArrayList<String>();
		for(String phase : pagingParams.testPhases){
			if (!phaseList.contains(phase)) {
				phaseList.add(phase);
			}
		}

		// Phases are matched by the item id of the phase's iteration, so callers pass iteration
		// item ids.
		return getExecutionStatusGroupByField(pagingParams, model.phase().iteration().itemId(), phaseList, true);
	}

	@Override
	public ExecutionStatusByFieldDTO[] getExecutionStatusGroupByCategory(
			ITestcaseExecutionRecordRestService.ParamsTERGroupByExecutionStatus pagingParams) throws TeamRepositoryException {

		if (pagingParams.categories == null || pagingParams.categories.length == 0 || pagingParams.categoryTypeItemId == null) {
			throw new TeamRepositoryException (Messages.getClientString("Execution_RestService_Common_7", new Object[] {"categories or categoryTypeItemId"})); //$NON-NLS-1$
		}

		IColumnMappingService mapSvc = (IColumnMappingService) getService(IColumnMappingService.class);

		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model = (BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel) getPagedSearchService().getQueryModel();

		IProjectAreaHandle paHandle = createProjectAreaHandle(pagingParams.processArea);

		// Map the item id of the category type to the corresponding field in the model
		ICategoryTypeHandle catTypeHandle = (ICategoryTypeHandle) ICategoryType.ITEM_TYPE.createItemHandle(pagingParams.categoryTypeItemId, null);
		// The category type is mapped to the model field that holds its item ids. This field is
		// used for grouping in place of a fixed model property.
		IField catTypeNameField = mapSvc.getCategoryItemIdFieldByType(paHandle, IColumnMappingService.ArtifactType.TESTCASEEXECUTIONECORD, model, catTypeHandle);

		List<String> categoryList = new ArrayList<String>();
		for (String category : pagingParams.categories) {
			// Each entry is expected as "<categoryTypeUuid>:<v1,v2,...>". The limit of 2 keeps any
			// further colons inside the value part. An entry with no colon yields a one-element
			// array, so typeAndValues[1] would throw if its type matched.
			String[] typeAndValues = category.split(":", 2);
			// Entries for other category types are skipped, so a request may mix types and only
			// the requested one contributes values. Example: "T1:a,b" and "T2:c" with
			// categoryTypeItemId T1 give [a, b].
			if (pagingParams.categoryTypeItemId.getUuidValue().equals(typeAndValues[0])) {
				String categoryDelimitedSet = typeAndValues[1];
				// Values are split on commas only and are not trimmed, so "a, b" yields "a" and "
				// b" as distinct values.
				String[] categoryValues = categoryDelimitedSet.split(",");
				for (String categoryValue : categoryValues) {
					if (!categoryList.contains(categoryValue)) {
						categoryList.add(categoryValue);
					}
				}
			}

		}

		return getExecutionStatusGroupByField(pagingParams, catTypeNameField, categoryList, true);
	}

    /**
     * Builds one status DTO for each distinct value of the given field among the filtered
     * execution records. Each DTO holds per-state record counts, point and step sums, and estimate
     * and time totals. Requested values with no matching records follow, carrying only their
     * value. The method removes entries from the caller's valueList.
     */
    private ExecutionStatusByFieldDTO[] getExecutionStatusGroupByField(
            IPagedSearchRestService.PagedSearchParamWrapper pagingParams, IField field,
            List<String> valueList, boolean isUUIDField)
            throws TeamRepositoryException
    {
        List<ExecutionStatusByFieldDTO> fieldStatusList = new ArrayList<ExecutionStatusByFieldDTO>();
        ExecutionStatusPointsDTO terPntDTO = null;
        ExecutionStatusCountsDTO terCntDTO = null;
        ExecutionStatusStepCountsDTO stepCountsDTO = null;
        ExecutionStatusByFieldDTO dto = null;

        IQueryService queryService = (IQueryService) getService(IQueryService.class);
        IPagedSearchService searchService = getPagedSearchService();

        BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model = (BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel) searchService
                .getQueryModel();
        IDataQuery query = IDataQuery.FACTORY.newInstance(model);
        ArrayList<Object> queryParamList = new ArrayList<Object>();

        IPredicate filterPredicate = createSearchPredicate(pagingParams, query,
                queryParamList);
        // nothing to query: report each value without counts
        if (filterPredicate == null)
        {
            for (String value : valueList)
            {
                ExecutionStatusByFieldDTO tmpDTO = RestFactory.eINSTANCE
                        .createExecutionStatusByFieldDTO();
                tmpDTO.setFieldValue(value);
                fieldStatusList.add(tmpDTO);
            }
            return fieldStatusList
                    .toArray(new ExecutionStatusByFieldDTO[fieldStatusList
                            .size()]);
        }

        // Column positions are fixed by this select order and read back by index below: 0 field, 1
        // state id, 2 to 6 result points (passed, failed, blocked, inconclusive, attempted), 7
        // result weight, 8 estimate, 9 time spent, 10 record weight, 11 and 12 perm-failed and
        // deferred points, 13 to 19 step counts, 20 result step count, 21 test case step count.
        // Inserting or reordering a select shifts every later index.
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
        query.select(model.currentResult().scriptStepCountPassed());
        query.select(model.currentResult().scriptStepCountFailed());
        query.select(model.currentResult().scriptStepCountBlocked());
        query.select(model.currentResult().scriptStepCountInconclusive());
        query.select(model.currentResult().scriptStepCountAttempted());
        query.select(model.currentResult().scriptStepCountPermFailed());
        query.select(model.currentResult().scriptStepCountDeferred());
        query.select(model.currentResult().scriptStepCount());
        query.select(model.testCase().scriptStepCount());
        query.filter(filterPredicate);
        // Grouping depends on this ascending order: rows with equal field values must be adjacent,
        // because the loop closes a group as soon as the value changes.
        query.orderByAsc(field);

        // Results are fetched 512 rows at a time. Group totals carry over across page boundaries
        // because the counters live outside the page loop.
        IDataQueryPage countPage = queryService.queryData(query,
                queryParamList.toArray(), 512);

        // iterate through the rows
        String lastValue = null;
        String newValue = null;
        String stateId = null;
        int totalCount = 0;

        long totalEstimate = 0;
        long totalTimeSpent = 0;
        long totalActualTimeSpent = 0;
        int totalEstimatedTER = 0;

        while (true)
        {
            IDataRow dataRow;

            for (int rowPosition = 0; rowPosition < countPage.getSize(); rowPosition++)
            {
                dataRow = countPage.getRow(rowPosition);

                if (isUUIDField)
                {
                    // Rows with a null UUID or string value are grouped under the empty string.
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

                // A new group starts on the first row or when the value changes. Before the new
                // DTOs are created, the finished group is flushed using the totals gathered so
                // far, and only then are the counters reset.
                if ((lastValue == null) || (!lastValue.equals(newValue)))
                {
                    // reset the counter and set the field value
                    if (lastValue != null)
                    {
                        terCntDTO.setTotal(totalCount);
                        dto.setExecutionStatusCounts(terCntDTO);
                        dto.setExecutionStatusPoints(terPntDTO);
                        dto.setExecutionStatusStepCount(stepCountsDTO);
                        dto.setFieldValue(lastValue);
                        dto.setTotalEstimate(totalEstimate);
                        dto.setTotalTimeSpent(totalTimeSpent);
                        dto.setActualTotalTimeSpent(totalActualTimeSpent);
                        // The percentage of records that carry an estimate, rounded. For example,
                        // 3 estimated out of 8 records gives round(300 / 8.0) = round(37.5) = 38.
                        dto.setEstimatedPercentage((totalEstimatedTER > 0)
                                ? Math.round(((float) (totalEstimatedTER * 100)
                                        / totalCount))
                                : 0);

                        fieldStatusList.add(dto);
                        // Values that received query results are dropped from valueList, so the
                        // trailing loop only adds empty entries for values that matched no record.
                        valueList.remove(lastValue);
                    }

                    terCntDTO = RestFactory.eINSTANCE
                            .createExecutionStatusCountsDTO();
                    terPntDTO = RestFactory.eINSTANCE
                            .createExecutionStatusPointsDTO();
                    stepCountsDTO = RestFactory.eINSTANCE
                            .createExecutionStatusStepCountsDTO();
                    dto = RestFactory.eINSTANCE
                            .createExecutionStatusByFieldDTO();
                    lastValue = newValue;
                    totalCount = 0;
                    totalEstimate = 0;
                    totalTimeSpent = 0;
                    totalActualTimeSpent = 0;
                    totalEstimatedTER = 0;
                }

                // The weight of the current result is used as the total points. When it is zero or
                // negative, the record's designed weight from column 10 is used.
                int weight = dataRow.getInt(7);
                // if weight is not right for any reasons then use the designed points
                if (weight <= 0)
                {
                    weight = dataRow.getInt(10);   // designed points
                }
                terPntDTO.setTotal(terPntDTO.getTotal() + weight);

                // Step count from the current result, falling back to the test case's script step
                // count when the result reports none.
                int stepCounts = dataRow.getInt(20);
                if(stepCounts <= 0)
                {
                    stepCounts = dataRow.getInt(21);
                }
                stepCountsDTO.setTotal(stepCountsDTO.getTotal() + stepCounts);

                stateId = dataRow.getString(1);
                // if state is null then this has not been executed
                if (stateId == null)
                {
                    terCntDTO.setNotStarted(terCntDTO.getNotStarted() + 1);
                    terPntDTO.setUnAttempted(terPntDTO.getUnAttempted()
                            + weight);
                } else
                {
                    // A state id that matches none of the default states still adds to points and
                    // the total, but to no per-state count. This means the per-state counts can
                    // sum to less than the total.
                    if (IExecutionResultStateService.DefaultExecutionState.PASSED.getId().equals(stateId))
                    {
                        terCntDTO.setPassed(terCntDTO.getPassed() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.FAILED.getId()
                            .equals(stateId))
                    {
                        terCntDTO.setFailed(terCntDTO.getFailed() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.BLOCKED.getId()
                            .equals(stateId))
                    {
                        terCntDTO.setBlocked(terCntDTO.getBlocked() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.INCONCLUSIVE.getId()
                            .equals(stateId))
                    {
                        terCntDTO.setInconclusive(
                                terCntDTO.getInconclusive() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId()
                            .equals(stateId))
                    {
                        terCntDTO.setInProgress(terCntDTO.getInProgress() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.PARTIALLY_BLOCKED.getId()
                            .equals(stateId))
                    {
                        terCntDTO.setPartiallyBlocked(
                                terCntDTO.getPartiallyBlocked() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.INCOMPLETE.getId()
                            .equals(stateId))
                    {
                        terCntDTO.setIncomplete(terCntDTO.getIncomplete() + 1);
                    }else if (IExecutionResultStateService.DefaultExecutionState.PERM_FAILED.getId()
                            .equals(stateId))
                    {
                        terCntDTO.setPermFailed(terCntDTO.getPermFailed() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.DEFERRED.getId()
                            .equals(stateId))
                    {
                        terCntDTO.setDeferred(terCntDTO.getDeferred() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.ERROR.getId()
                            .equals(stateId))
                    {
                        terCntDTO.setError(terCntDTO.getError() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.PAUSED.getId()
                            .equals(stateId))
                    {
                        terCntDTO.setPaused(terCntDTO.getPaused() + 1);
                    }

                    terPntDTO.setPassed(
                            terPntDTO.getPassed() + dataRow.getInt(2));
                    terPntDTO.setFailed(
                            terPntDTO.getFailed() + dataRow.getInt(3));
                    terPntDTO.setBlocked(
                            terPntDTO.getBlocked() + dataRow.getInt(4));
                    terPntDTO.setInconclusive(
                            terPntDTO.getInconclusive() + dataRow.getInt(5));
                    terPntDTO.setPermFailed(
                            terPntDTO.getPermFailed() + dataRow.getInt(11));
                    terPntDTO.setDeferred(
                            terPntDTO.getDeferred() + dataRow.getInt(12));
                    terPntDTO.setAttempted(
                            terPntDTO.getAttempted() + dataRow.getInt(6));
                    // Unattempted points are the weight left after attempted points. For example,
                    // a weight of 10 with 6 attempted adds 4.
                    terPntDTO.setUnAttempted(terPntDTO.getUnAttempted()
                            + (weight - dataRow.getInt(6)));
                    
                    stepCountsDTO.setPassed(stepCountsDTO.getPassed() + dataRow.getInt(13));
                    stepCountsDTO.setFailed(stepCountsDTO.getFailed() + dataRow.getInt(14));
                    stepCountsDTO.setBlocked(stepCountsDTO.getBlocked() + dataRow.getInt(15));
                    stepCountsDTO.setInconclusive(stepCountsDTO.getInconclusive() + dataRow.getInt(16));
                    stepCountsDTO.setPermFailed(stepCountsDTO.getPermFailed() + dataRow.getInt(18));
                    stepCountsDTO.setDeferred(stepCountsDTO.getDeferred() + dataRow.getInt(19));
                    stepCountsDTO.setAttempted(stepCountsDTO.getAttempted() + dataRow.getInt(17));
                    stepCountsDTO.setUnAttempted(stepCountsDTO.getUnAttempted() + (stepCounts - dataRow.getInt(17)));
                }

                long estimate = dataRow.getLong(8);
                // An estimate of -1 or less means no estimate was given. Such rows are left out of
                // both the estimate total and the estimated-record count.
                if (estimate > -1)
                {
                    totalEstimate += estimate;
                    totalEstimatedTER += 1;
                }

                long timeSpent = dataRow.getLong(9);
                if (timeSpent > -1)
                {
                    totalActualTimeSpent += timeSpent;
                    // The capped total never credits more time than the estimate for each record,
                    // while the actual total keeps the raw time spent. For example, an estimate of
                    // 5 with 8 spent adds 5 to the capped total and 8 to the actual total.
                    if (timeSpent > estimate)
                    {
                        timeSpent = estimate;
                    }
                    totalTimeSpent += timeSpent;
                }

                totalCount++;
            }

            if (!countPage.hasNext())
            {
                if (dto != null)
                {
                    terCntDTO.setTotal(totalCount);
                    dto.setExecutionStatusCounts(terCntDTO);
                    dto.setExecutionStatusPoints(terPntDTO);
                    dto.setExecutionStatusStepCount(stepCountsDTO);
                    dto.setFieldValue(lastValue);
                    dto.setTotalEstimate(totalEstimate);
                    dto.setTotalTimeSpent(totalTimeSpent);
                    dto.setActualTotalTimeSpent(totalActualTimeSpent);
                    dto.setEstimatedPercentage((totalEstimatedTER > 0)
                            ? Math.round(
                                    ((float) (totalEstimatedTER * 100) / totalCount))
                            : 0);
                    fieldStatusList.add(dto);
                    // The final group is never flushed inside the row loop, so it is completed
                    // here once the last page has been read.
                    boolean isModified = valueList.remove(lastValue);
                    // Rows whose field was null were grouped under "". When "" is not itself in
                    // valueList, the "Unassigned" entry stands for that group and is removed
                    // instead.
                    if (!isModified && lastValue.isEmpty())
                    {
                        valueList.remove("Unassigned");
                    }
                }

                for (String value : valueList)
                {
                    ExecutionStatusByFieldDTO tmpDTO = RestFactory.eINSTANCE
                            .createExecutionStatusByFieldDTO();
                    tmpDTO.setFieldValue(value);
                    fieldStatusList.add(tmpDTO);
                }
                return fieldStatusList
                        .toArray(new ExecutionStatusByFieldDTO[fieldStatusList
                                .size()]);
            } else
            {
                // The next page continues from the same query token, and the open group stays in
                // progress across the fetch.
                countPage = (IDataQueryPage) queryService.fetchPage(
                        countPage.getToken(), countPage.getNextStartPosition(),
                        512);
            }
        }
    }


    /**
     * Creates a copy of each listed execution record in the given test phase and returns how many
     * copies were posted. Records whose copy fails after retries, or that conflict with an
     * existing record, are skipped without error.
     */
    @Override
    public int postCopyTERUnderSamePlan(
            ParamsTERCopy params)
            throws TeamRepositoryException
    {
        if (!RestUtils.isParameterSet(params.ewiItemIds))
        {
            throw new TeamRepositoryException(Messages
                    .getClientString("Execution_ExecutionWorkItemIdNotProvided_1"));
        }
        if (!RestUtils.isParameterSet(params.testPhase))
        {
            throw new TeamRepositoryException(Messages
                    .getClientString("Execution_RestService_Common_7", new Object[]{"testPhase"}));
        }

        List<IItemHandle> terHandleList = new ArrayList<IItemHandle>();
        for (UUID itemId : params.ewiItemIds)
        {
            terHandleList.add((IItemHandle) ITestcaseExecutionRecord.ITEM_TYPE
                    .createItemHandle(itemId, null));
        }

        // A mutable holder is used because the anonymous visitor can only capture final locals,
        // yet it must increase the count.
        final class Count 
        {
            public int value;
        }
        
        final Count count = new Count();
        count.value = 0;

        final IRepositoryItemService rSvc = (IRepositoryItemService) getService(
                IRepositoryItemService.class);
        final IPermissionService permSvc = (IPermissionService) getService(
                IPermissionService.class);
        final IBucketLockService lockSvc = (IBucketLockService) getService(
                IBucketLockService.class);
        final ITestcaseExecutionRecordService terSvc = (ITestcaseExecutionRecordService) getService(
                ITestcaseExecutionRecordService.class);
        final IContentService cntSvc = (IContentService) getService(
                IContentService.class);
        
        final IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE
                .createItemHandle(UUID.valueOf(params.projectArea), null);

        final UUID uuid = UUID.valueOf(params.testPhase);
        final ITestPhaseHandle phase = (ITestPhaseHandle) ITestPhase.ITEM_TYPE
                .createItemHandle(uuid, null);

        
        IQueryService queryService = (IQueryService) getService(
                IQueryService.class);
        BaseCustomAttributeQueryModel.CustomAttributeQueryModel model = BaseCustomAttributeQueryModel.CustomAttributeQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        List<Object> queryParams = new ArrayList<Object>();

        ItemScope scope = ItemScope.TESTCASE_EXECUTIONRECORD_LITERAL;
        
        IPredicate predicate = model.scope()._eq(query.newEnumArg());
        queryParams.add(scope);
        
        predicate = predicate._and(model.projectArea()._eq(query.newItemHandleArg()));
        queryParams.add(projectArea);

        predicate = predicate._and(model.archived()._isFalse());
        query.filter(predicate);

        // All non-archived custom attributes with execution-record scope in the project area are
        // loaded once up front, then checked against each source record.
        IItemQueryPage page = queryService.queryItems(query,
                queryParams.toArray(), Integer.MAX_VALUE);
       
        final List<IItem> attrs = getAllItemsForPages(page);

        ItemVisitor terVisitor = new ItemVisitor()
        {
            @Override
            public void processItem(IItem item) throws TeamRepositoryException
            {
                ITestcaseExecutionRecord oldTER = (ITestcaseExecutionRecord) item;
                {
                    ProcessContextParameterWrapper processParam = new ProcessContextParameterWrapper();

                    processParam.teamArea = oldTER.getProcessArea().getItemId()
                            .getUuidValue();
                    processParam.projectArea = params.projectArea;

                    // Create permission is checked against the source record's process area for
                    // every record, and the copy keeps that same process area.
                    permSvc.assertPermissionProcessAreaHandle(
                    		oldTER.getProcessArea(),
                            "com.ibm.rqm.execution.ewi.save",
                            "create");
                    
                    ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord) ITestcaseExecutionRecord.ITEM_TYPE
                            .createItem();
                    
                    TestArtifactCommon.setCreationDate(ter);
                    ter.setERecordType(ExecutionRecordType.EXECUTIONWORKITEM_LITERAL);
                    ter.setProcessArea(oldTER.getProcessArea());
                    ter.setOriginator(getAuthenticatedContributor());
                    
                    ter.setConfiguration(oldTER.getConfiguration());
                    ter.setTestCase(oldTER.getTestCase());

                    // The name is made unique within the project area before it is set, so the
                    // copy does not collide with the source record's name.
                    String name = terSvc.nameUniquenessConstraint(projectArea,
                            ter, oldTER.getName(), true);
                    
                    ter.setName(name);
                    ter.setOwner(oldTER.getOwner());
                    ter.setWeight(oldTER.getWeight());
                    ter.setExecutionPriority(oldTER.getExecutionPriority());
                    ter.setEstimate(oldTER.getEstimate());
                    ter.setTestPlan(oldTER.getTestPlan());
                    ter.setPriority(oldTER.getPriority());
                    ter.setFrequency(oldTER.getFrequency());
                    ter.setRegression(oldTER.isRegression());
                    ter.setSummary(oldTER.getSummary());
                    ter.setTags(oldTER.getTags());
                    ter.setVDefaultScript(oldTER.getVDefaultScript());
                    // The copy keeps the source plan, test case and configuration, but it is
                    // assigned the requested phase.
                    ter.setPhase(phase);

                    // Copy notes
                    {
                        ByteArrayOutputStream oStream = new ByteArrayOutputStream();
                        IContent oldContent = oldTER.getNotes();
                        if (oldContent != null)
                        {
                            try
                            {
                                // Notes are read fully into memory and stored as new content, so
                                // the copy does not share the source record's content. If the
                                // source content cannot be found, the copy is created without
                                // notes.
                                cntSvc.retrieveContent(oldContent, oStream);
                                
                                ByteArrayInputStream iStream = new ByteArrayInputStream(oStream.toByteArray());
                                    
                                IContent content = cntSvc.storeContent3(
                                        oldContent.getContentType(),
                                        oldContent.getCharacterEncoding(),
                                        oldContent.getLineDelimiter(),
                                        iStream, oStream.size(), null,
                                        oldContent.getRawHashCode());
                                ter.setNotes(content);
                         
                            } catch (ContentNotFound te)
                            {
                                // Ignore
                            }
                        }
                    }
                    // Collection membership is copied from the source record.
                    ter.getCollections().addAll(oldTER.getCollections());

                    for (IItem attr : attrs)
                    {
                        ICustomAttribute cAttr = (ICustomAttribute) attr;
                        // Only custom attributes that are present on the source record are added
                        // to the copy, together with their values.
                        if (CustomAttributeItemUtil.hasCustomAttribute(oldTER,
                                cAttr))
                        {
                            ter.addCustomAttribute(cAttr);
                            ter.setValue(cAttr, oldTER.getValue(cAttr));
                        }
                    }
                    
                    // Stale data and lock collisions are retried up to 10 failures in total. After
                    // that, the record is skipped and is not counted.
                    int exceptionCount = 0;

                    boolean done = false;
                    do
                    {
                        try
                        {
                            postTER(ter, phase, projectArea, lockSvc, terSvc);
                            count.value++;
                            done = true;
                        } catch (StaleDataException e)
                        {
                            exceptionCount++;
                            if (exceptionCount >= 10)
                            {
                                return;
                            }
                        } catch (DuplicateResourceException e)
                        {
                            // A duplicate means an equivalent record already exists, so this
                            // record is skipped at once without retrying.
                            return;
                        } catch (BucketLockCollisionException e)
                        {
                            exceptionCount++;
                            if (exceptionCount >= 10)
                            {
                                return;
                            }

                            // Stop if a different record for the same test case, plan, phase and configuration exists
                            ITestcaseExecutionRecord existingEWI = terSvc
                                    .findExecutionWorkitemByTestCaseTestPlanTestPhaseConfiguration(
                                            ter.getTestCase(),
                                            ter.getTestPlan(), phase,
                                            ter.getConfiguration(), false,
                                            projectArea);

                            // After a lock collision, if another record now holds the same test
                            // case, plan, phase and configuration, the retry stops and this record
                            // is not counted.
                            if (existingEWI != null
                                    && (!existingEWI.sameItemId(ter)))
                            {
                                return;
                            }
                        }
                    } while (!done);     
                }

            }
        };
                
        // Each handle is fetched and passed to processItem. Only successful posts increase the
        // returned count.
        terVisitor.fetchAndProcess(terHandleList.toArray(new IItemHandle[terHandleList.size()]), rSvc);
        
        return count.value;
    }

	private ITestcaseExecutionRecord postTER(ITestcaseExecutionRecord er, ITestPhaseHandle phase, IProjectAreaHandle pa,
			IBucketLockService bucketSvc, ITestcaseExecutionRecordService terSvc) throws TeamRepositoryException {

		// The lock string is built from the same four values used by the lookup inside the
		// transaction. If the two were keyed differently, the duplicate check would no longer be
		// serialized.
		String bucketLockString = ExecutionRestServiceUtil.getBucketLockStringForTER(er.getTestCase(), er.getTestPlan(), er.getConfiguration(), phase);

		final ITestcaseExecutionRecord currentTER = er;
		final IProjectAreaHandle projectArea = pa;
		final ITestcaseExecutionRecordService terSvc1 = terSvc;
		final ITestPhaseHandle phaseH = phase;

		ITestcaseExecutionRecord returnedTER  = bucketSvc.runInTransactionS(new ITransactionRunnable<ITestcaseExecutionRecord>() {

			@Override
			public ITestcaseExecutionRecord run() throws TeamRepositoryException {

				ITestcaseExecutionRecord existingEWI = terSvc1.findExecutionWorkitemByTestCaseTestPlanTestPhaseConfiguration(currentTER.getTestCase(), currentTER.getTestPlan(), phaseH, currentTER.getConfiguration(), false,  projectArea);

				// The lookup and the save both run inside the bucket lock keyed by test case,
				// plan, configuration and phase. That stops two concurrent posts for the same
				// combination from both passing this check. A match with the same item id is the
				// record being re-saved, so it is not treated as a duplicate.
				if(existingEWI != null && !existingEWI.sameItemId(currentTER)){//POTENTIAL DUPLICATE
					throw new DuplicateResourceException(existingEWI);
				}

				ITestcaseExecutionRecord saved =(ITestcaseExecutionRecord) terSvc1.save(currentTER);

				return saved;
			}

		}, projectArea
				, ITestcaseExecutionRecord.ITEM_TYPE.getName(), bucketLockString
		);
		return returnedTER;
	}

	/**
	 * Adds and removes blocking defects on the execution work items given by the parameters
	 * and returns their DTO representations
	 *
	 * @param params {@link ITestcaseExecutionRecordRestService.ParametersPostManageBlockingDefects}
	 *
	 * @throws TeamRepositoryException
	 */
	public ExecutionWorkItemDTO[] postManageBlockingDefects(ITestcaseExecutionRecordRestService.ParametersPostManageBlockingDefects params) throws TeamRepositoryException {
		// With no item ids there is nothing to manage, so the request is rejected before any work
		// is done.
		if(! RestUtils.isParameterSet(params.itemIds)) {
			throw new TeamRepositoryException(Messages.getClientString("Execution_ExecutionWorkItemIdNotProvided_1"));
		}
		// The result array keeps the order of params.itemIds. An entry is null when the id does
		// not resolve to a work item.
		ExecutionWorkItemDTO[] executionWorkItemDTOs = new ExecutionWorkItemDTO[params.itemIds.length];
		int count = 0;
		for (String itemId : params.itemIds) {

			executionWorkItemDTOs[count] = manageBlockingDefects(UUID.valueOf(itemId), params.projectArea, params.teamArea, params.addDefectIds, params.removeDefectIds);
			count++;
		}
		return executionWorkItemDTOs;
	}

	/**
	 * Add/remove blocking defects to a Execution Work Item and return
	 * the Execution Work Item DTO
	 * 
	 * @param itemId the Execution Work Item id
	 * @param projectArea project area
	 * @param teamArea team area
	 * @param addDefectIds defect ids to add as blocking defects
	 * @param removeDefectIds defect ids to remove from blocking defects
	 * @return the {@link ExecutionWorkItemDTO} object for the Execution Work Item
	 * @throws TeamRepositoryException 
	 */
	private ExecutionWorkItemDTO manageBlockingDefects(UUID itemId, String projectArea, String teamArea, Integer[] addDefectIds, Integer[] removeDefectIds) throws TeamRepositoryException {
		ITestcaseExecutionRecordRestService.ParametersGetExecWorkItem paramsGetEWI = new ITestcaseExecutionRecordRestService.ParametersGetExecWorkItem();
		paramsGetEWI.projectArea = projectArea;
		paramsGetEWI.teamArea = teamArea;
		paramsGetEWI.itemId = itemId;
		ITestcaseExecutionRecord[] workItems = getWorkItem(paramsGetEWI);
		
		// An unresolved id yields null rather than an error, so the other ids in the batch are
		// still processed.
		if(workItems != null && workItems.length > 0) {
			ITestcaseExecutionRecord workItem = workItems[0];
			ITestcaseExecutionRecordService terSvc = (ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class);
			
			// Links are added before removals. An id that appears in both lists therefore ends up
			// unlinked.
			if(addDefectIds != null && addDefectIds.length > 0) {
				for(int i = 0; i < addDefectIds.length; i++) {
					terSvc.linkBlockingDefect(workItem, addDefectIds[i]);
				}
			}

			if(removeDefectIds != null && removeDefectIds.length > 0) {
				for(int i = 0; i < removeDefectIds.length; i++) {
					terSvc.removeLinkBlockingDefect(workItem, removeDefectIds[i]);
				}
			}

			return executionWorkItemToDTO(workItem, null);
		} else {
			return null;
		}
	}

	public ExecutionWorkItemDTO postWorkItemDTO(ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem params) throws TeamRepositoryException {
		params.resolveWorkItems = true;
		params.resolveResults = false;
		// Forcing a rethrow lets this method mark the DTO as a duplicate. It still returns the
		// existing record instead of failing.
		params.rethrowOnExistingEWI = true;
		boolean isDuplicate = false;
		ITestcaseExecutionRecord er;
		try {
			er = postWorkItem(params);
		} catch(DuplicateResourceException e) {
			isDuplicate = true;
			// The exception carries the record that already exists, so the caller gets that
			// record's DTO with the duplicate flag set.
			er = (ITestcaseExecutionRecord) e.getItem();
		}
		ExecutionWorkItemDTO dto = executionWorkItemToDTO(er, params);
		dto.setDuplicateRecord(isDuplicate);
		return dto;
	}


	public ExecutionWorkItemSummaryDTO postWorkItemMinimalSummaryDTO(ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem params) throws TeamRepositoryException {
		// Unlike postWorkItemDTO, this leaves resolveWorkItems and resolveResults as the caller
		// set them, because the minimal summary does not use them.
		params.rethrowOnExistingEWI = true;
		boolean isDuplicate = false;
		ITestcaseExecutionRecord er;
		try {
			er = postWorkItem(params);
		} catch(DuplicateResourceException e) {
			isDuplicate = true;
			er = (ITestcaseExecutionRecord) e.getItem();
		}
		ExecutionWorkItemSummaryDTO dto = executionWorkItemToMinimalSummaryDTO(er);
		dto.setDuplicateRecord(isDuplicate);
		return dto;
	}

	public ITestcaseExecutionRecord postWorkItem(ParametersPostExecWorkItem params) throws TeamRepositoryException {
		try {
			return helperPostWorkItem(params);
		} catch (DuplicateResourceException e) {
			// Only callers that set rethrowOnExistingEWI see the duplicate as an exception.
			// Otherwise the existing record is returned as if it had just been saved, so the
			// caller cannot tell the two cases apart.
			if (params.rethrowOnExistingEWI) {
				throw e;
			} else {
				return (ITestcaseExecutionRecord) e.getItem();
			}
		}
	}

	@Override
	public ITransactionStatus save(TransactionItem item, ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem wrapper) throws TeamRepositoryException {
		// Transaction saves always go through with isExecution cleared, whatever the caller
		// passed.
		wrapper.isExecution = false;
		ExecutionWorkItemDTO result = postWorkItemDTO(wrapper);
		return new TransactionStatus(Status.OK_STATUS, UUID.valueOf(result.getItemId()), (EObject) result);
	}

	public ITestcaseExecutionRecord postWorkItemEx(ParametersPostExecWorkItem params) throws TeamRepositoryException, DuplicateResourceException {
		return helperPostWorkItem(params);
	}

	private ITestcaseExecutionRecord helperPostWorkItem(final ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem params) throws TeamRepositoryException, DuplicateResourceException {
		final IQualityManagerConfigurationExecutionService configService = (IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class);

		// The whole create or edit runs with params.componentUUID as the active subcomponent.
		// Lookups and saves inside it therefore resolve against that component.
		return configService.runWithActiveSubcomponentUUID(new Callable<ITestcaseExecutionRecord>() {

			@Override
			public ITestcaseExecutionRecord call() throws Exception {
				return helperPostWorkItemInternal(params);
			}
		}, params.componentUUID);
	}

	private ITestcaseExecutionRecord helperPostWorkItemInternal(ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem params)
			throws TeamRepositoryException, DuplicateResourceException {

		List<String> actions = new ArrayList<String>();
		List<String> secondaryActions = new ArrayList<String>();
		List<IProcessArea> secondaryAreas = new ArrayList<IProcessArea>();
		SaveOperationParameters<ITestcaseExecutionRecord> saveParams = new SaveOperationParameters<ITestcaseExecutionRecord>();

		boolean newTER = params.newExecutionWorkItem;

		// A new record cannot be created without a test case, because the duplicate lookup is
		// keyed on it.
		if(newTER && ! RestUtils.isParameterSet(params.testCase)){
			throw new TeamRepositoryException("Testcase is required for creating TER");
		}

		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IProcessAreaHandle processContextHandle = null;

		//
		//determine processArea to use
		//
		if(params.isBulkUpdate && !newTER) {
			processContextHandle = getTeamAreaProcessHandleOrUnassigned(params.teamArea, params.projectArea);
			//
			// "Unassigned" is not an actual team area
			//
			if("Unassigned".equalsIgnoreCase(params.teamArea)) {
				// The name is cleared after the handle is resolved, so the later record lookup
				// does not filter on a team area that does not exist.
				params.teamArea = null;
			}
		}else {
			processContextHandle = ProcessUtil.getProcessContextHandle(params);
		}

		//
		//create or fetch item
		//
		ITestcaseExecutionRecord ter = null;
		ITestcaseExecutionRecordService terSvc = (ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class);
		if(newTER){
			//
			//CREATE NEW TER
			//
			actions.add("create");

			ter = (ITestcaseExecutionRecord) ITestcaseExecutionRecord.ITEM_TYPE.createItem();

			TestArtifactCommon.setCreationDate(ter);

			ter.setERecordType(ExecutionRecordType.EXECUTIONWORKITEM_LITERAL);

			ter.setProcessArea(processContextHandle);
			ter.setOriginator(getAuthenticatedContributor());
		} else {
			//
			//EDIT EXISTING TER
			//
			actions.add("edit");

			ITestcaseExecutionRecordRestService.ParametersGetExecWorkItem paramsGet = new ITestcaseExecutionRecordRestService.ParametersGetExecWorkItem();
			paramsGet.id = params.id;
			paramsGet.projectArea = params.projectArea;
			paramsGet.teamArea = params.teamArea;
			paramsGet.externalId = params.externalId;
			paramsGet.itemId = params.itemId;
			if(RestUtils.isParameterSet(params.ewiStateId)) {
				paramsGet.ewiStateId = params.ewiStateId;
			}
			ITestcaseExecutionRecord[] executionWIs = getWorkItem(paramsGet);

			// An edit that matches no existing record fails here instead of creating one.
			if(executionWIs.length == 0){
				throw new TeamRepositoryException(Messages.getClientString(Messages.getClientString("Execution_ExecutionWorkItemRestService_4")));
			}

			ter  = executionWIs[0];

			// This only bumps the state by saving an unchanged working copy. It returns before the
			// stale-state check, the relocation step, process advice and the final fetch.
			if (params.incrementStateOnly) {
				ter = (ITestcaseExecutionRecord)ter.getWorkingCopy();
				return (ITestcaseExecutionRecord) terSvc.save(ter);
			}
		}

		// When the client sends the state id it last saw, the edit is refused unless that id still
		// matches the stored record. This keeps a concurrent change from being overwritten.
		if(!newTER && RestUtils.isParameterSet(params.ewiStateId) && ! params.ewiStateId.equals(CommonUtils.resolveStateId(ter, rSvc))){
			throw ExecutionRestServiceUtil.decorateStaleDataException(getItemService(), ter, null);
		}

		saveParams.setItem(ter);

		//handle bulk update
		if(params.isBulkUpdate && processContextHandle == null) {
			processContextHandle = ter.getProcessArea();
		}

		//
		//determine if need to relocate
		//
		IProcessArea processArea = ProcessAreaRepository.make(getItemService())
				.read(processContextHandle, new String[] { ProcessAreas.Properties.projectArea() });

		// Moving the record to another process area also needs "edit" permission in the area it
		// leaves. That area is added as a secondary area so process advice checks both.
		if(! RestUtils.sameUUID(processArea.getItemId(), ter.getProcessArea().getItemId())) {
			secondaryActions.add("edit");
			secondaryAreas.add(ProcessAreaRepository.make(getItemService()).read(ter.getProcessArea(), new String[0]));
		}

		//
		//do the save
		//
		IProcessServerService pss = (IProcessServerService) getService(IProcessServerService.class);
		IServerProcess serverProcess = pss.getServerProcess(processArea);

		// The admin contributor skips process advice and saves directly.
		if (getAuthenticatedContributor().getItemId().equals(Contributor.ADMIN_UUID)) {
			ITestcaseExecutionRecord newItem = this.doPostTestcaseExecutionRecord(ter, processArea, params);
			saveParams.setItem(newItem);
		} else {
			try {
				final IProcessArea processAreaCopy = processArea;
				serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.execution.ewi.save", saveParams, processArea) { //$NON-NLS-1$

					public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor)
							throws TeamRepositoryException {

						// The item is read back from saveParams rather than captured from outside,
						// so the run uses the same item the advisors saw.
						ITestcaseExecutionRecord ter = saveParams.getItem();
						ITestcaseExecutionRecord newItem = doPostTestcaseExecutionRecord(ter, processAreaCopy, params);

						saveParams.setItem(newItem);

						return null;
					}

					public String[] getActions() throws TeamRepositoryException {
						return actions.toArray(new String[actions.size()]);
					}

					public String[] getSecondaryActions(IProcessArea secondaryArea) throws TeamRepositoryException {
						//secondary action are the same for all secondary areas
						return secondaryActions.toArray(new String[secondaryActions.size()]);
					}

					public IProcessArea[] getSecondaryProcessAreas() {
						return secondaryAreas.toArray(new IProcessArea[secondaryAreas.size()]);
					}
				});
			} catch (TeamOperationCanceledException e) {
				// Process preconditions that block the save come back as a cancel. The report's
				// details are turned into the exception message so the client sees why.
				IOperationReport report = e.getReport();
				String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
				throw new TeamRepositoryException(message, e);
			}
		}

		//
		//fetch and return
		//
		ITestcaseExecutionRecord tcer = saveParams.getItem();
		// The saved item is fetched again before it is returned, so the caller gets the stored
		// state rather than the working copy.
		tcer = (ITestcaseExecutionRecord) rSvc.fetchItem(tcer, null);

		if(RestUtils.isParameterSet(params.mergedFromConfigItemId)) {
			setPredecessorConfiguration(tcer, params.mergedFromConfigItemId, rSvc,
					(IConfigurationAwareRepositoryItemService) getService(IConfigurationAwareRepositoryItemService.class)
					);
		}

		return tcer;
	}

    /**
     * Creates or updates a test case execution record from REST parameters. The unassigned marker
     * clears plan, phase or configuration, while an absent parameter keeps the stored value on
     * updates.
     */
    private ITestcaseExecutionRecord doPostTestcaseExecutionRecord(
            ITestcaseExecutionRecord ter, IProcessArea processArea,
            ParametersPostExecWorkItem requestParameters) throws TeamRepositoryException
    {
        ITestcaseExecutionRecordService terSvc = (ITestcaseExecutionRecordService)getService(ITestcaseExecutionRecordService.class);
        IRepositoryItemService rSvc = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
        
        AssetConfigurationHandle configurationH = null;
        ITestPhaseHandle phase = null;
        IVersionedTestPlanHandle vPlanH = null;
        IVersionedTestCaseHandle vTestCaseH = null;
        
        boolean setNullPlan  = RestUtils.isUnassignedValue(requestParameters.testPlanItemId, false);
        // Clearing the plan also clears the phase, since a phase is kept only alongside a plan.
        boolean setNullPhase = setNullPlan || RestUtils.isUnassignedValue(requestParameters.testPhase, false);
        boolean setNullConfig= RestUtils.isUnassignedValue(requestParameters.testConfig, false);
        
        boolean isPlanChanged = false;
        boolean isPhaseChanged = false;
        boolean newTER = requestParameters.newExecutionWorkItem;
        
        boolean isConfigChanged = false;
        if (!newTER)
        {
            IVersionedTestPlanHandle vCurrentPlanH = ter.getTestPlan();
            if (vCurrentPlanH == null)
            {
                if (RestUtils.isParameterSet(requestParameters.testPlanItemId))
                    isPlanChanged = true;
            }
            else
            {
                if (setNullPlan)
                    isPlanChanged = true;
                if (RestUtils.isParameterSet(requestParameters.testPlanItemId)
                        && !vCurrentPlanH.getItemId()
                                .getUuidValue()
                                .equals(requestParameters.testPlanItemId))
                    isPlanChanged = true;
            }

            // Plan changes are refused once the record has run, but phase and configuration
            // changes are not checked here.
            if (isPlanChanged && wasPreviouslyRun(ter))
                throw new ImmutableException(
                        "cannot change a TCER's test plan property after it has been run");

            ITestPhaseHandle currentPhase = ter.getPhase();
            if (currentPhase == null)
            {
                if (RestUtils.isParameterSet(requestParameters.testPhase))
                    isPhaseChanged = true;
            }
            else
            {
                if (setNullPhase)
                    isPhaseChanged = true;
                if (RestUtils.isParameterSet(requestParameters.testPhase)
                        && !currentPhase.getItemId()
                                .getUuidValue()
                                .equals(requestParameters.testPhase))
                    isPhaseChanged = true;
            }

        }
        else
        {
            // A new record has no stored values to compare with, so plan and phase always count as
            // changed. Configuration is not forced this way, and isConfigChanged stays false for
            // new records.
            isPlanChanged = true;
            isPhaseChanged = true;
        }

        // Handle selection: an explicit id wins, otherwise an existing record keeps its current
        // plan. A new record with no id, or any record being cleared, ends with a null handle.
        if (RestUtils.isParameterSet(requestParameters.testPlanItemId) && !setNullPlan)
        {
            UUID uuid = UUID.valueOf(requestParameters.testPlanItemId);
            vPlanH = (IVersionedTestPlanHandle) IVersionedTestPlan.ITEM_TYPE.createItemHandle(
                    uuid,
                    null);
        }
        else if (!newTER && !setNullPlan)
        {
            vPlanH = ter.getTestPlan();
        }

        // A non-null testConfig is either an unassigned marker or a config id. A null testConfig
        // leaves an existing record's configuration as it is.
        if (requestParameters.testConfig != null)
        {
            if (!newTER)
            {
                AssetConfigurationHandle currentConfigH  = ter.getConfiguration();
                if (currentConfigH != null) {
                    // The mismatch test runs first, so an unassigned marker on a record that has a
                    // configuration always counts as a change.
                    if (!currentConfigH.getItemId().getUuidValue().equals(requestParameters.testConfig) || setNullConfig)
                        isConfigChanged = true;
                } else if (!setNullConfig) {
                    isConfigChanged = true;
                }
            }
            
            if (!setNullConfig) {
                // Only reached when testConfig is not the unassigned marker, so the value must
                // parse as a UUID.
                UUID configurationId = UUID.valueOf(requestParameters.testConfig);
                configurationH = (AssetConfigurationHandle) ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE.createItemHandle(configurationId, null);
            }
        }
        else
        {
            if (!newTER)
                configurationH = ter.getConfiguration();
        }

        if (requestParameters.testPhase != null && !setNullPhase)
        {
            UUID uuid = UUID.valueOf(requestParameters.testPhase);
            phase = (ITestPhaseHandle) ITestPhase.ITEM_TYPE.createItemHandle(uuid, null);
        }
        else if (!newTER && !setNullPhase)
            phase = ter.getPhase();

        if (newTER)
        {
            // Only creation needs a test case. Updates always take it from the stored record.
            if (requestParameters.testCase == null)
            {
                throw new TeamRepositoryException(
                        "testCase is a required parameter to create new Testcase Execution Record.");
            }

            vTestCaseH = (IVersionedTestCaseHandle) this.getItemHandle(
                    IVersionedTestCase.ITEM_TYPE,
                    requestParameters.testCase, requestParameters.testcaseStateId);
        }
        else
            vTestCaseH = ter.getTestCase();

        //A duplicate is a single test case having more than one TCER with the same project area, plan+phase, and configuration;
        //on a lock collision the database is checked for such a duplicate and the request fails if one exists
        ITestcaseExecutionRecord existingEWI = null;

        // modifyTER is retried until it succeeds or the failure count reaches the limit. Both
        // exception kinds share one counter.
        boolean done = false;
        int exceptionCount = 0;
        do {
            try {
                ter = modifyTER(
                        ter,
                        vTestCaseH,
                        vPlanH,
                        processArea,
                        setNullPlan,
                        phase,
                        setNullPhase,
                        configurationH,
                        setNullConfig,
                        isPlanChanged,
                        isPhaseChanged,
                        isConfigChanged,
						requestParameters);
                done = true;
            }
            catch(StaleDataException exception) {
                // StaleDataException retry: the shared counter allows at most 9 retries across
                // both exception kinds, and the tenth failure of either kind ends the loop with a
                // TeamRepositoryException.
                if(++exceptionCount >= 10) throw new TeamRepositoryException("Exceeded BucketLockService retry threshold", exception);
                // if updating exisiting TCER, check if the ewi state ids match the client's
                if(!newTER) {
                    // check if repo state ids are modified
                    UUID oldState = CommonUtils.resolveStateId(ter,rSvc);
                    // The record is refetched so that the next modifyTER call works on the
                    // repository's current state rather than the copy that just went stale.
                    ter = (ITestcaseExecutionRecord)rSvc.fetchItem(ter,null);
                    // If the state id did not move after a refetch, no other commit caused the
                    // conflict, so retrying could not help and the original exception is rethrown.
                    if(CommonUtils.resolveStateId (ter, rSvc).equals(oldState)) throw exception;
                    // otherwise, check if client's state id matches repository's current state
                    // id, if so there will be a restart as the internal fetch may have ocurred before a previous commit was successful
                    if(RestUtils.isParameterSet (requestParameters.ewiStateId) && !CommonUtils.resolveStateId (ter, rSvc).equals (requestParameters.ewiStateId))
                        throw ExecutionRestServiceUtil.decorateStaleDataException(getItemService(), ter, exception);
                }
            }
            catch (BucketLockCollisionException exception) {
                if(++exceptionCount >= 10) throw new TeamRepositoryException("Exceeded BucketLockService retry threshold",exception.getLocalizedMessage());
                // if updating exisiting TCER, check if the ewi state ids match the client's
                if(!newTER) {
                    // A collision gives no stale exception to rethrow, so the record is refetched
                    // and the client's state id is compared directly. Only a mismatch is reported
                    // to the client as stale data.
                    ter = (ITestcaseExecutionRecord)rSvc.fetchItem(ter,null);
                    if(RestUtils.isParameterSet (requestParameters.ewiStateId) && !CommonUtils.resolveStateId (ter, rSvc).equals (requestParameters.ewiStateId))
                        //a state id mismatch means the client's copy is stale
                        throw ExecutionRestServiceUtil.decorateStaleDataException(rSvc, ter, null);
                }
                
                // Duplicate check on lock collision: another request may have created a record for
                // the same test case, plan, phase and configuration in this project area. The
                // match is only a duplicate when it is a different item from the one being posted.
                existingEWI = terSvc.findExecutionWorkitemByTestCaseTestPlanTestPhaseConfiguration(vTestCaseH, vPlanH, phase, configurationH, false, processArea.getProjectArea());
                if (existingEWI != null && !existingEWI.sameItemId(ter))
                    throw new DuplicateResourceException(existingEWI);
            }
        } while (!done);

            // Defects are added before removals, so an id that appears in both lists ends up
            // unlinked.
            if (requestParameters.addDefectIds != null && requestParameters.addDefectIds.length > 0)
    			for (int i = 0; i < requestParameters.addDefectIds.length; i++)
    				terSvc.linkBlockingDefect(ter,
    						requestParameters.addDefectIds[i]);
    
            if (requestParameters.removeDefectIds != null && requestParameters.removeDefectIds.length > 0)
    			for (int i = 0; i < requestParameters.removeDefectIds.length; i++)
    				terSvc.removeLinkBlockingDefect(ter, requestParameters.removeDefectIds[i]);
    
            // The preference value is cast straight to Boolean and unboxed, so the
            // blockOnPlanitems key must be present with a Boolean value. Only newly created
            // records inherit work items from their test case.
            if (newTER
                    && ((Boolean) this
                            .getExecutionPreferences(processArea.getProjectArea()
                                    .getItemId()
                                    .getUuidValue()).get("blockOnPlanitems")).booleanValue())
            {
                // The versioned test case is fetched in full because only its handle is held on
                // the record.
                IVersionedTestCase vTestcase = (IVersionedTestCase) rSvc.fetchItem(
                        ter.getTestCase(),
                        null);
                List<IURIReference> blockingDefectsFromtestCase = getWIRefsTestedByTestCase(vTestcase);
                if (blockingDefectsFromtestCase.size() > 0)
                    linkBlockingDevWorkItems(ter, blockingDefectsFromtestCase);
            }

    	// Audit events are written for REST clients only. Requests from the web UI skip this step.
    	if(!requestParameters.isWebUI)
    	{
	    	IAuditEventService auditSvc = (IAuditEventService)getService(IAuditEventService.class);
	    	auditSvc.createEvent(ter,com.ibm.rqm.integration.service.Messages.getClientString("Integration_RestEvent"));
    	}
    	
        return ter;
    }

    private ITestcaseExecutionRecord modifyTER(ITestcaseExecutionRecord ter, IVersionedTestCaseHandle vTestCaseH, IVersionedTestPlanHandle vPlanH, IProcessArea ProcessArea, boolean setNullPlan, ITestPhaseHandle phase, boolean setNullPhase,
            AssetConfigurationHandle configurationH, boolean setNullConfig,boolean isPlanChanged, boolean isPhaseChanged,boolean isConfigChanged, ParametersPostExecWorkItem params) throws TeamRepositoryException, BucketLockCollisionException {
       
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        
        IProjectAreaHandle projectArea = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(ter.getProcessArea());
        // Everything below changes this working copy, not the item passed in. The project area is
        // read from the passed-in record first, so it is the record's project area before any
        // process area change.
        ter= (ITestcaseExecutionRecord) ter.getWorkingCopy();
       
        boolean isNameChanged = false;

        if (!ProcessArea.getItemId().equals(ter.getProcessArea().getItemId())) {
            ter.setProcessArea(ProcessArea);
        }

        if (vPlanH != null) {
            ter.setTestPlan(vPlanH);
        } else if (setNullPlan) {
            // Clearing the test plan also clears the phase, because a phase only has meaning
            // within a plan.
            ter.setTestPlan(null);
            ter.setPhase(null);
        }

        // An explicit null request clears the configuration even when configurationH is null.
        // Otherwise the configuration is set only when it names a different item.
        if (setNullConfig || configurationH != null && !configurationH.sameItemId(ter.getConfiguration())) {
            ter.setConfiguration(configurationH);
        }

        // A new phase is checked and applied only when the record, after the plan update above,
        // has a test plan. With no plan, the requested phase is ignored and no error is raised.
        if (phase != null && !phase.sameItemId(ter.getPhase())) {
            IVersionedTestPlanHandle planH = ter.getTestPlan();
            if (planH != null) {
                IVersionedTestPlan vPlan = (IVersionedTestPlan) rSvc.fetchItem(planH, null);
                ITestPhase[] testphases = ((ITestPhaseService) getService(ITestPhaseService.class)).findAllTestPhaseByPlan(projectArea, false, vPlan);
                // the phase must belong to the record's test plan
                boolean isInTestPlan = false;
                for (ITestPhase testphase : testphases) {
                    // UUID values are compared rather than handles, so a phase with the same item
                    // id always matches, whatever its state.
                    if (testphase.getItemId().getUuidValue().equals(phase.getItemId().getUuidValue())) {
                        isInTestPlan = true;
                        break;
                    }
                }
                if (!isInTestPlan) {
                    throw new TeamRepositoryException(com.ibm.rqm.execution.service.internal.Messages.getString("ExecutionCopyUtil_1"));
                }
                ter.setPhase(phase);
            }
        } else if (setNullPhase) {
            ter.setPhase(null);
        }

        ITestCase testCase = null;
        // Only a new record copies defaults from the test case. testCase stays null for updates,
        // and the default-name branch below relies on it being set.
        if (params.newExecutionWorkItem) {
            ter.setTestCase(vTestCaseH);
            IVersionedTestCase versionedTestCase = (IVersionedTestCase) getItemService().fetchItem(vTestCaseH, null);
            testCase = (ITestCase) rSvc.fetchItem(versionedTestCase.getTestCase(), new String[] {ITestCase.WEIGHT_PROPERTY, ITestCase.ESTIMATE_PROPERTY, ITestCase.PRIORITY_PROPERTY, ITestCase.NAME_PROPERTY});
            // A weight of zero or less means "not supplied", so the test case weight is used. A
            // positive value is applied later.
            if (params.weight <= 0)
                ter.setWeight(testCase.getWeight());
            // A default script is chosen automatically only when the test case has exactly one
            // script. With zero or several scripts, none is chosen.
            if (versionedTestCase.getVScripts().size() == 1 && params.defaultScript == null)
                ter.setVDefaultScript((IVersionedExecutionScriptHandle) versionedTestCase.getVScripts().get(0));
            if (!RestUtils.isParameterSet(params.executionPriority))
                ter.setExecutionPriority(testCase.getPriority());
            // Estimates of -2 or lower mean "not supplied". A value of -1 is a real value and is
            // applied further down.
            if (params.estimate <= -2l)
                ter.setEstimate(testCase.getEstimate());
        }

     
        IVersionedExecutionScript vScript;
        if (params.defaultScript != null) {
            vScript = null;
            try {
                // defaultScript may be an item UUID or a script id. A string that does not parse
                // as a UUID is treated as an id and looked up in the project area.
                UUID itemId = UUID.valueOf(params.defaultScript);
                IVersionedExecutionScriptHandle vScriptHandle = (IVersionedExecutionScriptHandle) IVersionedExecutionScript.ITEM_TYPE.createItemHandle(itemId, null);
                vScript = (IVersionedExecutionScript) getItemService().fetchItem(vScriptHandle, null);
            } catch (java.lang.IllegalArgumentException e) {
                // not a UUID: look the script up by its id in the project area
                IManualExecutionScriptRestService.ParamsGetExecutionScripts parammsS = new IManualExecutionScriptRestService.ParamsGetExecutionScripts();
                parammsS.projectAreaItemId = projectArea.getItemId().getUuidValue();
                parammsS.id = params.defaultScript;

                IVersionedExecutionScript[] vScripts = ((IManualExecutionScriptRestService) getService(IManualExecutionScriptRestService.class)).getExecutionScripts(parammsS);
                if (vScripts != null && vScripts.length > 0) {
                    // If several scripts share the id, the first one returned is used. If none
                    // match, the default script is left unchanged.
                    vScript = vScripts[0];
                }
            }
            if (vScript != null) {
                ter.setVDefaultScript(vScript);
            }
        }
         else if (! params.isBulkUpdate && ! params.newExecutionWorkItem) {
            // Outside a bulk update, omitting defaultScript clears it on an existing record. A bulk
            // update or a new record leaves the current default script alone.
            ter.setVDefaultScript(null);   
        }
        
        if (params.weight > 0)
            ter.setWeight(params.weight);
        
        if (RestUtils.isParameterSet(params.executionPriority))
            ter.setExecutionPriority(params.executionPriority);

        // Same sentinel rule as the estimate above: any value greater than -2, including -1, is
        // written.
        if (params.estimate > -2l)
            ter.setEstimate(params.estimate);
        
        if (params.timeSpent > -2l) {
            ter.setTimeSpent(params.timeSpent);
        }
        
        if(params.frequency != null)
        {
        	// The frequency name comes from the registry type, not from the raw parameter.
        	SimpleExtensionType frequencyType = ExecutionFrequencyTypeRegistry.getInstance().getTypeByName(params.frequency);
        	ter.setFrequency(frequencyType.getName());
        }
    	else
    	{
    		// With no frequency given, the record is reset to the registry default. This happens
    		// on updates too, not only on creation.
    		ter.setFrequency(ExecutionFrequencyTypeRegistry.getInstance().getDefault().getName());
    	}
        
        if (params.customAttributesJson != null) {
            // A bulk update merges the supplied custom attributes. A single update processes the
            // full set.
            if (params.isBulkUpdate) {
                updateCustomAttributes(ter, params.customAttributesJson);
            } else {
                processCustomAttributes(ter, params.customAttributesJson);
            }
        }

        if (RestUtils.isParameterSet(params.owner)) {
            // The owner is resolved first as a user id and then as an item id. If neither
            // resolves, the current owner is kept.
            IContributorHandle owner = ((IContributorService) getService(IContributorService.class)).fetchContributorByUserId(params.owner);
            if (owner == null) {
                owner = (IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, params.owner);
            }
            if (owner != null) {
                ter.setOwner(owner);
            }
        } else if (ter.isNewItem()) {
            // A new record with no owner gets the null-contributor placeholder, so it never has a
            // missing owner handle.
            ter.setOwner((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null));
        }

        if (RestUtils.isParameterSet(params.summary)) {
            ter.setSummary(params.summary);
        }
        
        if (RestUtils.isParameterSet(params.legacyData)) {
            ter.setLegacyData(createIContent(params.legacyData, "text/plain"));
        }

        // A unique name is generated for new records when requested. It is always generated when
        // the name is derived from the test case, see below.
        boolean generateUniqueName=params.newExecutionWorkItem && params.buildUniqueName;
        
        if (RestUtils.isParameterSet(params.name)) {
            String trimmed = Util.trimToSmallString(params.name);
            String name = ter.getName();
            // Creating a record always counts as a name change. An update counts only when the
            // trimmed name differs from the stored one.
            if (params.newExecutionWorkItem || name == null || ! name.equals(trimmed)) {
                isNameChanged = true;
                ter.setName(trimmed);
            }
        }
        else if(params.newExecutionWorkItem)
        {
            // default name: test case name, followed by the configuration name if any
            AssetConfigurationHandle confH = ter.getConfiguration();
            // Example: test case "Login" with configuration "Win" gives the default name
            // "Login_Win", trimmed to the small-string limit.
            StringBuilder terDefaultName = new StringBuilder(testCase.getName());
            if (confH != null) {
                terDefaultName.append("_").append(ExecutionRestServiceUtil.getConfigurationName(rSvc, confH));
            }
            ter.setName(Util.trimToSmallString(terDefaultName.toString()));
           generateUniqueName=true;
        }
        
        if (RestUtils.isParameterSet(params.priority))
            ter.setPriority(params.priority);
        
        if (RestUtils.isParameterSet(params.tags))
            ter.setTags(params.tags);
        
        if (RestUtils.isParameterSet(params.notes))
            ter.setNotes(createIContent(params.notes, "text/plain"));

        

        // The external id is assigned only on creation. It is checked against other records in
        // every configuration of the project area, excluding this record's own item id.
        if(params.newExecutionWorkItem && RestUtils.isParameterSet(params.externalId))
        {
            final UUID itemId = ter.getItemId();
        
            ArtifactExternalIdConstraint tcerExternalIdConstraint = new ArtifactExternalIdConstraint(rSvc,
                (ITransactionService) getService(ITransactionService.class), ter.getItemType())
            {
                @Override
                public String getExternalId(IItemHandle handle) throws TeamRepositoryException
                {
                    IExecutionRecord duplicatedTCER = (IExecutionRecord) rSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);
                    return duplicatedTCER.getExternalId();
                }
                @Override
                public IItemHandle[] findInRepository(boolean isArchived) throws TeamRepositoryException
                {
                    return
                        ((ITestcaseExecutionRecordService)TestcaseExecutionRecordRestService.this.getService(ITestcaseExecutionRecordService.class)).findDuplicateExecutionWorkitemWithExternalIdInAllConfigurations(projectArea, itemId, params.externalId, false);
                
                }
            };
            String externalId = tcerExternalIdConstraint.assertExternalId(params.externalId);
            ter.setExternalId(externalId);
        }


        // Archive and regression flags are always overwritten from params, whether or not the
        // caller meant to change them.
        ter.setArchived(params.archive);
        
        ter.setRegression(params.regression);

        if (params.currentResult != null) {
            IExecutionResultHandle resultH = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE.createItemHandle(params.currentResult, null);
            ter.setCurrentResult(resultH);
        }
      
        IColumnMappingService columnMapper = (IColumnMappingService) getService(IColumnMappingService.class); 
        // In a bulk update, categories change only when categoryTypeIds is given, and the update
        // is limited to those types. A single update replaces the whole collection.
        if (params.categories != null) {
            if (params.isBulkUpdate) {
                if (RestUtils.isParameterSet(params.categoryTypeIds)) {
                    columnMapper.updateCategoriesCollection(ter, IColumnMappingService.ArtifactType.TESTCASEEXECUTIONECORD, projectArea, params.categoryTypeIds, params.categories, params.sortableCategories);
                }
            } else {
                columnMapper.replaceCategoriesCollection(ter, IColumnMappingService.ArtifactType.TESTCASEEXECUTIONECORD, projectArea, params.categories, params.sortableCategories);
            }
        } else if (!params.isExecution) {
            // When no categories are supplied and this is not an execution, required categories
            // must already be present, or the save is rejected.
            columnMapper.assertRequiredCategoriesAreSet(ter, IColumnMappingService.ArtifactType.TESTCASEEXECUTIONECORD, projectArea);
        }

        ITestcaseExecutionRecordService terSvc = (ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class); 
        // Final copy so the transaction runnables below can modify and save the same working copy.
        final ITestcaseExecutionRecord currentTER = ter;

        // If plan, phase, configuration and creation are all unchanged, the record's identity key
        // is the same. In that case a plain transaction is enough, with no bucket lock and no
        // duplicate check.
        if (!isPlanChanged && !isPhaseChanged && !isConfigChanged && ! params.newExecutionWorkItem) {
            try{ 
                final boolean finalIsNameChanged = isNameChanged;
                ter = (ITestcaseExecutionRecord) runInTransaction(false, new ITransactionRunnable<Object>() {
                    @Override
                    public Object run() throws TeamRepositoryException {
                        ITestcaseExecutionRecord rtn = (ITestcaseExecutionRecord) terSvc.save(currentTER);
                      
                        // keep the names of the record's job schedulers in line with the record
                        if(finalIsNameChanged)
                        {
                            final IJobSchedulerService jobSvc = (IJobSchedulerService) getService(IJobSchedulerService.class);
                            final IJobScheduler[] jobSchedulers = jobSvc.findJobSchedulersByJob(projectArea, false, rtn.getItemId());
                            if(jobSchedulers != null) 
                            {
                                for (IJobScheduler jobScheduler : jobSchedulers) 
                                {
                                    jobScheduler = (IJobScheduler) jobScheduler.getWorkingCopy();
                                    jobScheduler.setName(rtn.getName());
                                    jobSvc.save(jobScheduler);
                                }
                            }
                        }
                        return rtn;
                    }
                });
            } catch(com.ibm.team.process.common.advice.TeamOperationCanceledException e) {
                IOperationReport report = e.getReport();
                String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
                throw new TeamRepositoryException(message, e);
            }
        } else {
            // The lock string is built from the same test case, plan, configuration and phase that
            // the duplicate lookup uses. Concurrent creations for the same combination therefore
            // run one at a time.
            String bucketLockString = ExecutionRestServiceUtil.getBucketLockStringForTER(vTestCaseH, vPlanH, configurationH, phase);
            final IBucketLockService lockSvc = (IBucketLockService) getService(IBucketLockService.class);
            final boolean finalGenerateUniqueName = generateUniqueName;
            ter = (ITestcaseExecutionRecord) lockSvc.runInTransactionS(new ITransactionRunnable<ITestcaseExecutionRecord>() {

                @Override
                public ITestcaseExecutionRecord run() throws TeamRepositoryException {
                    // At most one record may exist per test case, plan, phase and configuration
                    // within the project area.
                    ITestcaseExecutionRecord existingEWI = terSvc.findExecutionWorkitemByTestCaseTestPlanTestPhaseConfiguration(vTestCaseH, vPlanH, phase, configurationH, false, projectArea);
                    // Finding the record itself, as in an update that moves it, is not a
                    // duplicate.
                    if ((existingEWI != null) && (! existingEWI.sameItemId(currentTER))) {
                        throw new DuplicateResourceException(existingEWI);
                    }
                    // The name is made unique inside the lock, so two concurrent saves cannot both
                    // claim the same name.
                    String generatedUniqueName = terSvc.nameUniquenessConstraint(projectArea, currentTER, currentTER.getName(),finalGenerateUniqueName);
                    currentTER.setName(generatedUniqueName);
                    return (ITestcaseExecutionRecord) terSvc.save(currentTER);
                }
            }, projectArea, ITestcaseExecutionRecord.ITEM_TYPE.getName(), bucketLockString);
        }

        return ter;
    }
   
    /**
     * A record counts as previously run when it has a current result.
     */
    private boolean wasPreviouslyRun(ITestcaseExecutionRecord existingEWI) throws TeamRepositoryException {
        if (existingEWI.getCurrentResult(getItemService()) != null)
            return true;
        return false;
    }
    
    private void linkBlockingDevWorkItems(ITestcaseExecutionRecordHandle workItem, List<IURIReference> blockingDefectsFromtestCase) throws TeamRepositoryException {
        ILinkService linkService = (ILinkService) getService(ILinkService.class);
        ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);

        IReferenceFactory factory = linkServiceLibrary.referenceFactory();
        IItemReference ewiReference = factory.createReferenceToItem(workItem);
        Iterator<IURIReference> iterator = blockingDefectsFromtestCase.iterator();
        while(iterator.hasNext()) {
            IURIReference wiRef = factory.createReferenceFromURI(iterator.next().getURI());
            // Each link goes from the defect URI as source to this record as target, and it is
            // saved inside the current transaction.
            ILink linkS = linkServiceLibrary.createLink("com.ibm.rqm.execution.linktype.ewiblockingdefect", wiRef, ewiReference);
            linkService.saveAuditableLinkInTxn(linkS);
        }
    }
    
    private List<IURIReference> getWIRefsTestedByTestCase(IVersionedTestCaseHandle testCase) throws TeamRepositoryException {
        List<IURIReference> blockingDefectsFromtestCase = new ArrayList<IURIReference>();
        ILinkService linkServiceService = (ILinkService) getService(ILinkService.class);
        ILinkServiceLibrary linkService = (ILinkServiceLibrary) linkServiceService.getServiceLibrary(ILinkServiceLibrary.class);
        IReferenceFactory refFactory = linkService.referenceFactory();
        
        ILinkServiceLibrary linkFindingService = (ILinkServiceLibrary) ((ILinkService) getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class);
        // Collects the open work items linked to the versioned test case as "tested by".
        ILinkQueryPage linkPage = linkFindingService.findLinks("com.ibm.rqm.planning.linktype.testedByTestCase", refFactory.createReferenceToItem(testCase));
        List<ILink> links = new ArrayList<ILink>(linkPage.getResultSize());
        ILink link;
        // Results are paged. The loop continues until the last page has been read.
        while (true) {
            links.addAll(linkPage.getLinks());
            Iterator<ILink> iterator = links.iterator();
            while(iterator.hasNext()) {
                link = iterator.next();
                IReference reference = link.getTargetRef();
                if (reference.isURIReference()) {
                    IURIReference wiRef = (IURIReference) reference;
                    String wiState = null;
                    // A reference with no extra info has no state, so it is treated as open and
                    // included.
                    if (wiRef.getExtraInfo() != null) {
                        Map<String,String> wiProps = Util.readJsonString(wiRef.getExtraInfo());
                        // String.valueOf turns a missing "workItemStateGroup" into the text
                        // "null", which is also treated as open.
                        wiState = String.valueOf(wiProps.get("workItemStateGroup"));
                    }
                    if (!"closed".equals(wiState)) {
                        blockingDefectsFromtestCase.add(wiRef);
                    }
                }
            }
            if (!linkPage.hasNext()) {
                break;
            }
            linkPage = linkPage.next();
        }
        return blockingDefectsFromtestCase;
    }
    
    public ExecutionWorkItemDTO[] getWorkItemDTOs(final ParametersGetExecWorkItem params) throws TeamRepositoryException {
        IProjectAreaHandle projectArea = null;
        
        if (RestUtils.isParameterSet(params.projectArea))
        {
            projectArea = (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE, params.projectArea, null);
        }
        
        IQualityManagerConfigurationService configService = (IQualityManagerConfigurationService)getService(IQualityManagerConfigurationService.class);

        // The query runs under the default configuration when one is needed. projectArea is null
        // when no project area was supplied.
        return ( ExecutionWorkItemDTO[])
                configService.executeWithDefaultConfigurationConfigurationIfNecessary(new Callable<ExecutionWorkItemDTO []>()
                {
                    @Override
                    public ExecutionWorkItemDTO [] call() throws Exception
                    {
                        
                        return ewisToDTO(getWorkItem(params), params);
                    }
                }, projectArea);
       
    }

    public ExecutionWorkItemDTO[] getWorkItemMinimalDTOs(final ParametersGetExecWorkItem params) throws TeamRepositoryException {
        return  ewisToMinimalDTO(getWorkItem(params));   
    }

    public ExecutionWorkItemSummaryDTO[] getWorkItemSummaryDTOs(final ParametersGetExecWorkItem params) throws TeamRepositoryException {
        return toSummaryDTO(getWorkItem(params));  
    }
    
    public ExecutionWorkItemDTO [] toDTO(ITestcaseExecutionRecord[] workItems, boolean resolveWorkItems) throws TeamRepositoryException 
    {
        List<ExecutionWorkItemDTO> workItemDTOs = new ArrayList<ExecutionWorkItemDTO>();
        
        for(ITestcaseExecutionRecord executionWorkItem : workItems)
        {
            // Null entries are skipped, so the result may be shorter than workItems.
            if(executionWorkItem != null)
            {
                ParametersToExecWorkItemDTO dtoParam = new ParametersToExecWorkItemDTO();
                dtoParam.resolveWorkItems = resolveWorkItems;
                workItemDTOs.add(executionWorkItemToDTO(executionWorkItem, dtoParam));
            }
        }
        
        return workItemDTOs.toArray(new ExecutionWorkItemDTO[workItemDTOs.size()]);
    }

	/**
	 * Only the flags given here are copied; every other option keeps the default of a new
	 * ParametersToExecWorkItemDTO, so the default script, phase, channels and custom attributes
	 * are left unresolved unless those defaults enable them.
	 */
	public ExecutionWorkItemDTO[] toDTOEx(ITestcaseExecutionRecord[] workItems, boolean resolveWorkItems,
			boolean resolveResults, boolean resolveCurrentResult, boolean resolvePlan, boolean resolveTestcase,
			boolean resolveDefects, boolean resolveConfiguration) throws TeamRepositoryException
	{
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
	 * Convert DTOs
	 * 
	 * @param workItems
	 * @return
	 */
	public ExecutionWorkItemDTO[] ewisToDTO(ITestcaseExecutionRecord[] workItems,
			ParametersToExecWorkItemDTO dtoParam) throws TeamRepositoryException {
		List<ExecutionWorkItemDTO> workItemDTOs = new ArrayList<>();
		
		// Null entries are skipped, so the result can be shorter than the input, while the order
		// of the remaining records is kept. A null array throws NullPointerException.
		for (ITestcaseExecutionRecord executionWorkItem : workItems) {				
			if (executionWorkItem != null) {
				workItemDTOs.add(executionWorkItemToDTO(executionWorkItem, dtoParam));
			}
		}
		
		return workItemDTOs.toArray(new ExecutionWorkItemDTO[workItemDTOs.size()]);
	}

	/**
	 * Convert execution work items into minimal DTO objects
	 * 
	 * @param workItems
	 * @return
	 */
	public ExecutionWorkItemDTO[] ewisToMinimalDTO(ITestcaseExecutionRecord[] workItems) throws TeamRepositoryException {
		List<ExecutionWorkItemDTO> workItemDTOs = new ArrayList<>(); 
		
		for (ITestcaseExecutionRecord executionWorkItem : workItems) {
			if (executionWorkItem != null) {
				workItemDTOs.add(executionWorkItemToMinimalDTO(executionWorkItem));
			}
		}
		
		return workItemDTOs.toArray(new ExecutionWorkItemDTO[workItemDTOs.size()]);
	}
	

	/**
	 * convert to ExecutionWorkItemSummaryDTO data transfer object
	 * 
	 * @param workItems
	 * @throws TeamRepositoryException 
	 */
	public ExecutionWorkItemSummaryDTO[] toSummaryDTO(ITestcaseExecutionRecord[] workItems) throws TeamRepositoryException {
		List<ExecutionWorkItemSummaryDTO> workItemDTOs = new ArrayList<>(); 
		IExecutionResultRestService.ParamsToExecResultDTO params = new IExecutionResultRestService.ParamsToExecResultDTO();
		
		for (ITestcaseExecutionRecord executionWorkItem : workItems) {
			if (executionWorkItem != null) {
				workItemDTOs.add(executionWorkItemToSummaryDTO(executionWorkItem, false, false, params));
			}
		}
		
		return workItemDTOs.toArray(new ExecutionWorkItemSummaryDTO[workItemDTOs.size()]);
	}

        /**
         * Builds one DTO, and each resolve flag in dtoParam controls one extra lookup. Fields
         * whose flag is off stay unset. Items that are not found under several flags are left out
         * instead of failing the whole conversion.
         */
        private ExecutionWorkItemDTO executionWorkItemToDTO(ITestcaseExecutionRecord executionWorkItem,
			ParametersToExecWorkItemDTO dtoParam) throws TeamRepositoryException {
		
		// A null parameter object is treated the same as one with all default values.
		if (dtoParam == null) {
			dtoParam = new ParametersToExecWorkItemDTO();
		}
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		ExecutionWorkItemDTO dto = RestFactory.eINSTANCE.createExecutionWorkItemDTO();

		if (dtoParam.resolveDefaultScript) {
			IVersionedExecutionScriptHandle scripthandle = executionWorkItem
					.getVDefaultScript();
			if (scripthandle != null) {

				/**
				 * If the resolution does not exist return empty workitem.
				 */
				IVersionedExecutionScript test = null;
				// If the versioned default script no longer exists, the default script is simply
				// left unset on the DTO.
				try {
					test = (IVersionedExecutionScript) rSvc.fetchItem(scripthandle, null);
				} catch (ItemNotFoundException e) {
					// return empty element
				}
				if (test != null) {
					// The minimal path builds the script DTO by hand. The other path delegates the
					// full conversion to the manual execution script REST service.
					if (dtoParam.resolveMinDefScript) {
						IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
						ExecutionScriptDTO scriptDTO = null;
						IExecutionScript script = scriptSvc.getExecutionScript(test);
						if(script != null)
						{
							if(script instanceof IManualExecutionScript)
							{
								executionWorkItem.getTestCase();
								scriptDTO = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createManualExecutionScriptDTO();
								
								ILinkService linkservice = (ILinkService) getService(ILinkService.class);
								ILinkServiceLibrary linkSvc = (ILinkServiceLibrary) linkservice.getServiceLibrary(ILinkServiceLibrary.class);
								
								// A datapool selection is looked up only when the script has a
								// datapool item id. A null selection is not stored.
								String dataId = PlanningRestUtil.getDatapoolItemIdFromTestScript(linkSvc, rSvc, script);
								if(dataId != null) {
									scriptDTO.setDatapoolItemId(dataId);
									DatapoolRecordSelectionDTO selectionDTO = PlanningRestUtil.getDataSelectionDTO
											(script, executionWorkItem.getTestCase(), rSvc, linkSvc);
									
									if(selectionDTO != null) {
										((ManualExecutionScriptDTO)scriptDTO).setDatapoolRecordSelection(selectionDTO);
									}
								}
							}
							else if(script instanceof IRemoteExecutionScript) {
								scriptDTO = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createRemoteExecutionScriptDTO();
								
							}
							
							scriptDTO.setId(script.getId());
							// Two ids are recorded. The versionable item id is the versioned
							// script's UUID, and the item id is the UUID of the underlying
							// execution script.
							scriptDTO.setVersionableItemId(test.getItemId().getUuidValue());
							scriptDTO.setItemId(test.getExecutionScript().getItemId().getUuidValue());
							scriptDTO.setScriptType(scriptSvc.getTypeByIdOrName(
									script.getProcessArea(), script.getScriptType()));
							
							// if this is a snapshot then we need some
							// additional attributes
							if (test.isSnapshot()) 
							{
								// For snapshots, the display name gets the snapshot postfix, built
								// from the snapshot name and revision, appended to the script
								// name.
								SnapshotInfo snapshotInfo = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createSnapshotInfo();
								snapshotInfo.setName(test.getName());
								snapshotInfo.setRevision(test.getRevision());
								
								// set the snapshot name
								scriptDTO.setName(script.getName() + getSnapshotPostfixName(snapshotInfo));
								scriptDTO.setSnapshotInfo(snapshotInfo);
							}
							else
							{
								scriptDTO.setName(script.getName());
							}
							
							dto.setDefaultScript(scriptDTO);
						}
					} else {
						/**
						 * Convert the versioned default script and associate
						 * it to the workitem dto
						 */
						ExecutionScriptDTO[] testScriptsDTO = ((IManualExecutionScriptRestService) getService(IManualExecutionScriptRestService.class))
								.toDTO(new IVersionedExecutionScript[] { test }, null);
						// toDTO gets a one-element array, so index 0 is that script's DTO.
						dto.setDefaultScript(testScriptsDTO[0]);
					}
				}
			}
		}
		

		/**
		 * Set Team Area data
		 */
		String[] teamAreaData = getTeamAreaData(executionWorkItem.getProcessArea());
		// Team area data is read as a pair: index 0 is the id and index 1 is the name. When it is
		// null, both fields stay unset.
		if (teamAreaData != null)
		{
			dto.setTeamArea(teamAreaData[0]); // set id
			dto.setTeamAreaName(teamAreaData[1]); // set name
		}

		/**
		 * Set the category
		 */
		ICategoryHandle[] categoryHandles = (ICategoryHandle[]) executionWorkItem.getCollections().toArray(
				new ICategoryHandle[executionWorkItem.getCollections().size()]);
		
		// This project area is reused below for categories, priority lookup, the adapter request,
		// results and channels, so it is resolved once here.
		IProjectAreaHandle projectArea = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(
				executionWorkItem.getProcessArea());
		
		CategoryDTO[] categoryDTOs = categoriesToDTO(categoryHandles,
				(ICategoryRestService) getService(ICategoryRestService.class),
				getTestcaseExecutionRecordService(), executionWorkItem, projectArea);

		// The record's own categories go first. Parent test case categories are appended later
		// under resolveTestcase and carry the parent flag.
		dto.getCategories().addAll(Arrays.asList(categoryDTOs));
		
		/**
		 * Set the custom attributes for the artifact
		 * check if the resolve parameter is set 
		 */
		if(dtoParam.resolveCustomAttributes) {
			dto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(executionWorkItem));
		}

		/**
		 * set the testplan for this workitem
		 */
		if (dtoParam.resolvePlan) {
			IVersionedTestPlanHandle planHandle = executionWorkItem.getTestPlan();
			if (planHandle != null) {
				try {
					IVersionedTestPlan plan = (IVersionedTestPlan) rSvc.fetchItem(planHandle, null);
					TestPlanDTO planDTO = testPlanToMinimalDTO(plan);
					dto.setTestPlan(planDTO);
				} catch (ItemNotFoundException e) {
					// return empty element
				}
			}
		}

		
		/**
		 * Resolve the phase on the execution workitem.
		 */
		if (dtoParam.resolvePhase) {
			ITestPhaseHandle phaseHandle = executionWorkItem.getPhase();
			if (phaseHandle != null) {
				ITestPhase phase = null;
				try {
				    // load the item's phase state if necessary
				    phase = ExecutionRestServiceUtil.getTestPhaseStateIfNecessary(executionWorkItem, rSvc);
					TestPhaseDTO phaseDTO = ((ITestPhaseRestService) getService(ITestPhaseRestService.class)).toDTO(
							new ITestPhase[] { phase }, false)[0];
					dto.setPhase(phaseDTO);
				} catch (ItemNotFoundException e) {
					// return empty element
				}
			}
		}

		/**
		 * set the simple attributes
		 */
		SimpleExtensionType frequency = ExecutionFrequencyTypeRegistry.getInstance().getTypeByName(
				executionWorkItem.getFrequency());
		dto.setFrequency(frequency);
		dto.setExternalId(executionWorkItem.getExternalId());
		// the state of work item in RQM
		dto.setStateId(CommonUtils.resolveStateIdValue(executionWorkItem, rSvc));	
		// The numeric id is sent as its decimal string, for example 42 becomes "42".
		dto.setId(Integer.valueOf(executionWorkItem.getId()).toString());
		// work item uuid
		dto.setItemId(executionWorkItem.getItemId().getUuidValue());
		
		// Modified is epoch milliseconds as a string. Without a stored modification time, the
		// current time is used, so that value differs on every call.
		if (executionWorkItem.modified() != null)
		{
			dto.setModified(Long.valueOf(executionWorkItem.modified().getTime()).toString());
		}
		else {
			dto.setModified((Long.valueOf(System.currentTimeMillis()).toString()));
		}
		dto.setWeight(executionWorkItem.getWeight());
		dto.setTags(executionWorkItem.getTags());
		dto.setSummary(executionWorkItem.getSummary());
		dto.setName(executionWorkItem.getName());
		dto.setArchived(executionWorkItem.isArchived());
		dto.setClonedForSnapshot(executionWorkItem.isClonedForSnapshot());

		// Now add the priority
		IArtifactPriorityConfigRestService pSvc = (IArtifactPriorityConfigRestService) getService(IArtifactPriorityConfigRestService.class);
		IArtifactPriorityConfigRestService.ParamsGetConfig param = new IArtifactPriorityConfigRestService.ParamsGetConfig();
		// The priority is looked up per project area, using the record's execution priority id.
		param.projectArea = projectArea.getItemId().getUuidValue();
		param.id = executionWorkItem.getExecutionPriority();
		dto.setExecutionPriority(pSvc.getArtifactPriority(param));

		dto.setEstimate(executionWorkItem.getEstimate());
		dto.setTimeSpent(executionWorkItem.getTimeSpent());
		dto.setReservationRequest(executionWorkItem.getReservationRequest());
		dto.setRegression(executionWorkItem.isRegression());

		// Set the creator information
		IContributorHandle contributorhandle = executionWorkItem.getOriginator();
		// The originator and owner are always fetched, whatever the flags say.
		IContributor contributor = (IContributor)getItemService().fetchItem(contributorhandle, null);
		dto.setOriginator(ContributorDTOManager.getInstance().getContributorDTO(contributor));

		// Set the owner information
		IContributorHandle ownerhandle = executionWorkItem.getOwner();
		IContributor owner = (IContributor)getItemService().fetchItem(ownerhandle, null);
		dto.setOwner(ContributorDTOManager.getInstance().getContributorDTO(owner));

		/**
		 * Set the current adapter request id of the execution record, if there is one.
		 */
		int requestId = ((IAdapterRequestService)getService(IAdapterRequestService.class)).findTERCurrentRequestId(projectArea, executionWorkItem);
		// Only a positive request id is stored. Zero or a negative value leaves currentRequestId
		// unset.
		if(requestId > 0)
		{
			dto.setCurrentRequestId(Integer.toString(requestId));
		}
		
		/**
		 * if set to true then fetch the current result for the workitem and attach
		 * it to the dto object
		 */
		if (dtoParam.resolveCurrentResult) {
			// The handle is resolved through rSvc. A record with no current result leaves the
			// field unset.
			IExecutionResultHandle currentResultHandle = ((ITestcaseExecutionRecord) executionWorkItem).getCurrentResult(rSvc);
			if (currentResultHandle != null) {
				IExecutionResultRestService errSvc = (IExecutionResultRestService) getService(IExecutionResultRestService.class);
				IExecutionResult currentResult = (IExecutionResult)getItemService().fetchItem(currentResultHandle, null);
				
				ExecutionResultDTO[] rdtos = null;
				// The minimal result DTO ignores the PLE, process area and configuration settings.
				// These settings only reach the full conversion.
				if (dtoParam.resolveMinCurResult) {
					rdtos = errSvc.toMinimalDTO(new IExecutionResult[] { currentResult });
					
				} else { 
					IExecutionResultRestService.ParamsToExecResultDTO paramsToExecResultDTO = new IExecutionResultRestService.ParamsToExecResultDTO();
					paramsToExecResultDTO.isPLEEnabledInProject = dtoParam.isPLEEnabledInProject;
					paramsToExecResultDTO.processArea = dtoParam.processArea;
					paramsToExecResultDTO.gcConfigValue = dtoParam.gcConfigValue;
					
					rdtos = errSvc.toDTO(new IExecutionResult[] { currentResult }, paramsToExecResultDTO);
				}
				
				// Both conversions get a one-element array, so index 0 is the current result.
				dto.setCurrentResult(rdtos[0]);
			}
		}

		/**
		 * get the detailed attributes
		 */
		if (dtoParam.resolveTestcase) {

			IVersionedTestCaseHandle vtch = executionWorkItem.getTestCase();
			if (vtch != null) {

				IVersionedTestCase vTestCase = null;
				try {
					vTestCase = (IVersionedTestCase) getItemService().fetchItem(vtch, null);
				} catch (ItemNotFoundException e) {
					// return empty element
				}

				if (vTestCase != null) {

					ITestCaseRestService.ParamsToTestCaseDTO casedtoParam = new ITestCaseRestService.ParamsToTestCaseDTO();
					casedtoParam.processArea = dtoParam.processArea;
					// The single resolveFullTestcase flag switches snapshot info, sections,
					// contributors, custom attributes and categories on or off together. It also
					// chooses between minimal and full DTOs for the test case and its scripts.
					casedtoParam.resolveSnapshotInfo = dtoParam.resolveFullTestcase;
					casedtoParam.resolveSections = dtoParam.resolveFullTestcase;
					casedtoParam.resolveContributors = dtoParam.resolveFullTestcase;
					casedtoParam.resolveCustomAttributes = dtoParam.resolveFullTestcase;
					casedtoParam.resolveCategories = dtoParam.resolveFullTestcase;
					
					// Work items are never resolved on the nested test case, while its scripts
					// always are.
					casedtoParam.resolveWorkItems = false;
					casedtoParam.resolveScripts = true;
					
					// if resolve full testcase flag is not set, then we just need a minimal DTO
					casedtoParam.resolveMinimalTestCase = (!dtoParam.resolveFullTestcase);
					casedtoParam.resolveMinimalTestScript = (!dtoParam.resolveFullTestcase);
	
					TestCaseDTO[] testcaseDTO = ((ITestCaseRestService) getService(ITestCaseRestService.class))
							.toTestCasesDTO(new IVersionedTestCase[] { vTestCase }, casedtoParam);

					dto.setTestCase(testcaseDTO[0]);
					
					/**
					 * Add the parent categories also. This is a special behavior for the execution workitems and testcase.
					 */
					ITestCase testCase = (ITestCase) rSvc.fetchItem(vTestCase.getTestCase(), null);
					ICategoryHandle[] parentCategoryHandles = (ICategoryHandle[]) testCase.getCollections().toArray(
							new ICategoryHandle[testCase.getCollections().size()]);
					
					// Get the DTOs for the parent categories and set their flag to parent category 
					CategoryDTO[] parentCategoryDTOs = categoriesToDTO(parentCategoryHandles,
							(ICategoryRestService) getService(ICategoryRestService.class),
							(ITestArtifactCommon) getService(ITestCaseService.class), testCase, projectArea);

					// Marking these as parent categories lets them be told apart from the record's
					// own categories in the same list.
					for (CategoryDTO parentCategoryDTO : parentCategoryDTOs) {
						parentCategoryDTO.setParentArtifactCategory(true);
						
					}
					// add them to the work item categories
					dto.getCategories().addAll(Arrays.asList(parentCategoryDTOs));
				}
			}
		}

		if (dtoParam.resolveResults) {

			IExecutionResultService resultSvc = (IExecutionResultService) getService(IExecutionResultService.class);
			// The false argument is passed through unchanged to the result service lookup for this
			// record's item handle.
			IExecutionResultHandle[] erhs = resultSvc.findExecutionResultWithTestcaseExecutionRecord(
					(ITestcaseExecutionRecordHandle) executionWorkItem.getItemHandle(), false, projectArea);

			// Results are converted using the record's cloned-for-snapshot state and the
			// resolveMinResult flag.
			ExecutionResultDTO[] elementsDTO = executionResultsToDTO(erhs, ((TestcaseExecutionRecord) executionWorkItem).isClonedForSnapshot(),
					dtoParam.resolveMinResult);
			dto.getResults().addAll(Arrays.asList(elementsDTO));
		}

		AssetConfigurationHandle confH = executionWorkItem.getConfiguration();
		// The configuration is set only when both the flag is on and the record has one. Channel
		// resolution below uses the same handle regardless of resolveConfiguration.
		if (dtoParam.resolveConfiguration && confH != null) {
			dto.setConfiguration(confH.getItemId().getUuidValue());
			dto.setConfigName(ExecutionRestServiceUtil.getConfigurationName(rSvc, confH));
		}
		
		if(dtoParam.resolveChannel)
		{
		    // convert to UUIDs and get all the assigned channels for the project area
		    ISavedChannelRestService scrSvc = (ISavedChannelRestService)getService(ISavedChannelRestService.class);
		    UUID[] channels = ExecutionRestServiceUtil.getChannelUUIDs(confH, rSvc, scrSvc, projectArea);
		    // A null or empty channel id array leaves the channels list empty without calling the
		    // channel service.
		    if(channels != null && channels.length > 0)
		    {
		        ChannelDTO[] channelDtos = scrSvc.getChannels(channels, false);
			for(ChannelDTO channelDto : channelDtos)
			{
			    dto.getChannels().add(channelDto);
			}
		    }
        }
		
		 // The FGC info is set on every DTO, independent of the resolve flags.
		 IQualityManagerConfigurationExecutionService svc = (IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class);
		 dto.setFgc(svc.getFGCInfoDTO(executionWorkItem));

		return dto;
	}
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

	private ITestcaseExecutionRecordService getTestcaseExecutionRecordService(){
		return (ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class);
	}
	
	public IDataQuery getPointSearchQueryWithResult(ICountSearchRestService.CountSearchParamWrapper pagingParams, ArrayList<Object> queryParamList) throws TeamRepositoryException {
		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model = BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		IPredicate filterPredicate = createSearchPredicate(pagingParams, query, queryParamList);
		// Only records that already have a current result are counted here; the "without result"
		// variants take the complement, so the two queries together cover every record once.
		filterPredicate = filterPredicate._and(model.currentResult()._isNull()._not());
		IProjectAreaHandle pa = null;
		// An empty or missing process area leaves pa null, so the count field is looked up without
		// a project area. A non-empty value must be a valid UUID string or UUID.valueOf fails.
		if (pagingParams.processArea != null && pagingParams.processArea.length()>0 ){
			pa = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(pagingParams.processArea), null);
		}
		ICountSearchService svc = getCountSearchService();
		IField countField = svc.getCountField(pagingParams.countField, pa);
		// When no count field resolves for the given name and project area, the query is returned
		// with no select, filter or grouping at all.
		if (countField != null){
			query.select(countField);
			// Selection order fixes the column order of each result row: group key first, then
			// passed, failed, blocked, inconclusive, attempted, weight, perm-failed, deferred,
			// then the distinct record count. Callers reading rows by index depend on this order.
			query.select(query.sum(model.currentResult().pointsPassed()));
			query.select(query.sum(model.currentResult().pointsFailed()));
			query.select(query.sum(model.currentResult().pointsBlocked()));
			query.select(query.sum(model.currentResult().pointsInconclusive()));
			query.select(query.sum(model.currentResult().pointsAttempted()));
			query.select(query.sum(model.currentResult().weight()));
			query.select(query.sum(model.currentResult().pointsPermFailed()));
			query.select(query.sum(model.currentResult().pointsDeferred()));
			query.select(query.countDistinct(model.itemId()));
			query.filter(filterPredicate);
			query.groupBy(countField);
		}
		return query;
	}

	public IDataQuery getPointSearchQueryWithoutResult(ICountSearchRestService.CountSearchParamWrapper pagingParams, ArrayList<Object> queryParamList) throws TeamRepositoryException {
		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model = BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		IPredicate filterPredicate = createSearchPredicate(pagingParams, query, queryParamList);
		// Records with no current result have no result points to sum, so only the record's own
		// weight and the distinct record count are selected.
		filterPredicate = filterPredicate._and(model.currentResult()._isNull());
		IProjectAreaHandle pa = null;
		if (pagingParams.processArea != null && pagingParams.processArea.length()>0 ){
			pa = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(pagingParams.processArea), null);
		}
		ICountSearchService svc = getCountSearchService();
		IField countField = svc.getCountField(pagingParams.countField, pa);
		if (countField != null){
			query.select(countField);
			query.select(query.sum(model.weight()));
			query.select(query.countDistinct(model.itemId()));
			query.filter(filterPredicate);
			query.groupBy(countField);
		}
		return query;
	}
	public IDataQuery getStepCountSearchQueryWithResult(ICountSearchRestService.CountSearchParamWrapper pagingParams, ArrayList<Object> queryParamList) throws TeamRepositoryException {
		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model = BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		IPredicate filterPredicate = createSearchPredicate(pagingParams, query, queryParamList);
		// Same split as the point queries: this variant counts only records that have a current
		// result.
		filterPredicate = filterPredicate._and(model.currentResult()._isNull()._not());
		IProjectAreaHandle pa = null;
		if (pagingParams.processArea != null && pagingParams.processArea.length()>0 ){
			pa = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(pagingParams.processArea), null);
		}
		ICountSearchService svc = getCountSearchService();
		IField countField = svc.getCountField(pagingParams.countField, pa);
		if (countField != null){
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

	public IDataQuery getStepCountSearchQueryWithoutResult(ICountSearchRestService.CountSearchParamWrapper pagingParams, ArrayList<Object> queryParamList) throws TeamRepositoryException {
		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model = BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		IPredicate filterPredicate = createSearchPredicate(pagingParams, query, queryParamList);
		filterPredicate = filterPredicate._and(model.currentResult()._isNull());
		IProjectAreaHandle pa = null;
		if (pagingParams.processArea != null && pagingParams.processArea.length()>0 ){
			pa = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(pagingParams.processArea), null);
		}
		ICountSearchService svc = getCountSearchService();
		IField countField = svc.getCountField(pagingParams.countField, pa);
		if (countField != null){
			query.select(countField);
			// With no result there are no executed step counts, so the step total comes from the
			// record's default versioned script instead.
			query.select(query.sum(model.vDefaultScript().scriptStepCount()));
			query.select(query.countDistinct(model.itemId()));
			query.filter(filterPredicate);
			query.groupBy(countField);
		}
		return query;
	}

	/**
	 * Reruns a previous test case execution
	 * @param params the params
	 * @throws TeamRepositoryException
	 */
	public ExecutionDTO postReRunTestCaseResultDTO(ParamsTestCaseResultReRun params) throws TeamRepositoryException{
		// ensure result item id is set
		if (! RestUtils.isParameterSet(params.resultItemId)){
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_5", new String[]{"resultItemId"}));
		}
		IRepositoryItemService rSvc= (IRepositoryItemService)getService(IRepositoryItemService.class);
		IAdapterRequestService requestSvc= (IAdapterRequestService)getService(IAdapterRequestService.class);
		IExecutionResult result = (IExecutionResult) rSvc.fetchItem(IExecutionResult.ITEM_TYPE.createItemHandle(UUID.valueOf(params.resultItemId), null), null);
		IExecutionRequest request = null;
		// A failed request lookup is ignored on purpose; request stays null and the channel and
		// variables are then taken from the result itself.
		try{
			request = requestSvc.findRequestByTERResult(result);
		}catch (Exception em){
			
		}
		// The project area handle is read through the result's process area, so a result owned by
		// a team area still reruns in its project area.
		IProjectAreaHandle project = ProcessAreaRepository.make(rSvc).readProjectAreaProperty(result.getProcessArea());
		ParametersPostExecute postParams = new ParametersPostExecute();
		postParams.projectArea = project.getItemId().getUuidValue();
		IVersionedExecutionScriptHandle vScriptH =result.getVScript();
		IVersionedExecutionScript vScript =null;
		//verify the script is set and not archived or purged
		if(vScriptH!=null){
			try{
				vScript=(IVersionedExecutionScript) rSvc.fetchItem(vScriptH, null);
			}catch(ItemNotFoundException nfe){
				throw new TeamRepositoryException(Messages.getClientString("ExecutionTaskRestService.23"));
			}
			if(!vScript.isArchived() && !vScript.isPurged()){
				postParams.scriptItemid = vScriptH.getItemId();

			}else{
				throw new TeamRepositoryException(Messages.getClientString("ExecutionTaskRestService.23"));
			}
		}else{
			throw new TeamRepositoryException(Messages.getClientString("SCRIPTLESSEXECUTION_NOT_SUPPORTED"));
		}
		//verify the previous build record
		if(result.getBuildRecord()!=null){
		postParams.buildRecordItemId = result.getBuildRecord().getItemId();
		}
		ChannelHandle channel = null;
		// The channel of the original request wins; without a request, the first channel recorded
		// on the result is used, and none is set when that list is null or empty.
		if (request != null){
			channel = request.getChannel();
		} else {
			List<ChannelHandle> channels = result.getChannels();
			if (channels != null && channels.size() > 0){
				channel = channels.get(0);
			}
		}
		// verify the channel
		if (channel != null){  
			postParams.channelId = channel.getItemId();
		}
		//verify execution work item
		postParams.ewiItemId = result.getExecutionRecord().getItemId();
		//verify selection adapter
		if (null!=params.selectedAdapter) {
				postParams.adapterItemId = params.selectedAdapter;
		}
		//verify reservation time
		if (params.reservationTime != null){
			postParams.resWindowMin = params.reservationTime;
		}
		//execution variables (environments included)
				
		Map<String, String> variableMap = new HashMap<String, String>();
		// Without a request, variables come from the result: first its variable map, then the
		// execution variable names stored as extensions keyed by the name's UUID. A later entry
		// with the same name overwrites an earlier one, and null values are skipped.
		if (request == null){
			Map<String, IVariableValue> varMap = result.getVariableMap();
			Set<String> variables = varMap.keySet();
			for (String variableName : variables) {
				IVariableValue value = varMap.get(variableName);
				if (value != null){
					variableMap.put(variableName,value.getValue());
				}
			}
			List<IVariableNameHandle> execVarNames = result.getExecutionVariableNames();
			if (execVarNames != null){

				for (IVariableNameHandle varNameH : execVarNames) {
					IVariableName varName = (( IExecutionResultService)getService( IExecutionResultService.class)).fetchVariableName(varNameH);
					String value = result.getMediumStringExtension(varNameH.getItemId().getUuidValue());
					if (value != null){
						variableMap.put(varName.getName(), value);
					}
				}
			}
			
		} else {
			// With a request, only the request's variable map is used and the result's variables
			// are ignored.
			Map<String,IVariableValue> variables = request.getVariableMap();
			Set<String> keys = variables.keySet();
			if (keys != null){
				for (String key : keys) {
					IVariableValue value = variables.get(key);
					if (value != null){
						variableMap.put(key, value.getValue());
					}
				}
			}
		}
		if (variableMap != null){
			Set<String> variables = variableMap.keySet();
			if (variables != null){
				JSONArray ja = new JSONArray();
				for (String variable : variables) {
					boolean found = false;
					// Built-in variables are left out of the posted JSON, so only user variables
					// travel with the rerun. For example, a map with one built-in and two user
					// variables yields a two-element array.
					for (String builtInVar : ExecutionRestServiceUtil.BUILTINVARIABLES) {
						if (builtInVar.equals(variable)){
							found = true;
							break;
						}
					}
					if (!found){
						String value = variableMap.get(variable);
						JSONObject asJSON = new JSONObject();
						asJSON.put("name", variable);
						// String.valueOf keeps the JSON value a string, though null values were
						// already skipped when the map was filled.
						asJSON.put("value", String.valueOf(value));
						ja.add(asJSON);
					}
				}

				String executionVariable = ja.toString();
				// An empty map still produces "[]", which passes this check, so variableJson is
				// then set to an empty array rather than left unset.
				if(RestUtils.isParameterSet(executionVariable)){
					postParams.variableJson=executionVariable;
				}
			}
		}
		// run again with the current user as owner
		postParams.owner = getAuthenticatedContributor().getItemId().getUuidValue();
		return postExecuteDTO(postParams);
	}

@Override
public ExecutionDTO postExecuteDTO(final ParametersPostExecute params)
		throws TeamRepositoryException {
	IProjectAreaHandle pa = null;
	// A project area UUID takes precedence over an alias; when neither is set pa stays null and is
	// still passed to the configuration resolver.
	if (RestUtils.isParameterSet(params.projectArea)){
		pa = (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE, params.projectArea, null);
	} else if (RestUtils.isParameterSet(params.projectAreaAlias)){
		IProjectAliasService asvc = (IProjectAliasService) getService(IProjectAliasService.class);
		pa = asvc.getProjectAreaByAlias(params.projectAreaAlias);
	}

	GlobalToLocalConfigurationResolver resolver = new GlobalToLocalConfigurationResolver(this, pa);
	// The local configuration must be resolved into the service context before the execution runs,
	// so that doPostExecuteDTO sees the right configuration.
	resolver.resolveAndSetLocalInTeamServiceContextWithWrappedException();

	return (ExecutionDTO) ((IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class)) 
			.runWithActiveSubcomponentUUID(new Callable<ExecutionDTO>() {
		public ExecutionDTO call() throws Exception {
			return doPostExecuteDTO(params);
		}
	}, params.componentUUID);
}

	private ExecutionDTO doPostExecuteDTO(final ParametersPostExecute params) throws TeamRepositoryException {
		final IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

		IProjectAreaHandle projectArea = null;

		final List<String> actions = new ArrayList<String>();
		if (RestUtils.isParameterSet(params.projectArea)) { // we need project area provided at API level
			projectArea = (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE, params.projectArea, null);
		} else if (RestUtils.isParameterSet(params.projectAreaAlias)) { // or may be
			final IProjectAliasService asvc = (IProjectAliasService) getService(IProjectAliasService.class);
			projectArea = asvc.getProjectAreaByAlias(params.projectAreaAlias);
			if (projectArea != null) {
				// Writes the resolved UUID back into params so later code that reads
				// params.projectArea sees the same area the alias named.
				params.projectArea = projectArea.getItemId().getUuidValue();
			}
		}

		if (projectArea == null) {
			throw new TeamRepositoryException(Messages.getClientString("Execution_ProjectAreaNotProvided")); //$NON-NLS-1$
		}

		// handle the externalId support.
		if (RestUtils.isParameterSet(params.channelExternalId) && !RestUtils.isParameterSet(params.channelId)) {
			// find the channel by its external Id.
			final ISavedChannelRestService cSvc = (ISavedChannelRestService) getService(ISavedChannelRestService.class);

			ISavedChannelRestService.SavedChannelParameters cParam = new ISavedChannelRestService.SavedChannelParameters();
			cParam.externalId = params.channelExternalId;
			cParam.projectAreaItemId = projectArea.getItemId();

			ChannelHandle channel = cSvc.getChannelHandle(cParam);

			if (channel == null) {
				throw new TeamRepositoryException(
						Messages.getClientString("Execution_ChannelNotFound", new Object[] { params.channelExternalId })); //$NON-NLS-1$
			} else {
				// The looked-up channel is written into params.channelId so request creation uses
				// it; an explicit channelId always wins over the external id.
				params.channelId = channel.getItemId();
			}
		}
		
		
		if (params.ewiItemId == null && params.ewiId == null) {
			throw new TeamRepositoryException("Required parameter ewiItemId (or ewiId) is missing to execute it");
		}

		ITestcaseExecutionRecord ter = null;
		// The item id takes priority; ewiId is tried only if no record came back from the item id.
		if (params.ewiItemId != null) {
			final ITestcaseExecutionRecordHandle ewiHandle = (ITestcaseExecutionRecordHandle) ITestcaseExecutionRecord.ITEM_TYPE
					.createItemHandle(params.ewiItemId, params.ewiStateId);

			// With a state id the exact stored state is fetched, otherwise the current state of
			// the item.
			if (params.ewiStateId != null) {
				ter = (ITestcaseExecutionRecord) rSvc.fetchState(ewiHandle, null);
			} else {
				ter = (ITestcaseExecutionRecord) rSvc.fetchItem(ewiHandle, null);
			}
		}

		// Sometime we need to use id, typically from URL.
		if (ter == null && params.ewiId != null) {
			/**
			 * Search by ID or by EXTERNAL_ID.
			 */
			try {
				// A numeric ewiId is read as the record's id; any other text falls through to the
				// external id lookup. For example "42" searches id 42, "TER-A" searches external
				// ids.
				final Integer terId = Integer.valueOf(params.ewiId);
				ter = ((ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class))
						.findExecutionWorkitemWithId(terId, false, projectArea);
			} catch (NumberFormatException e) {
				/**
				 * The ewiId is not numeric but we've a value for it.
				 */
				ter = ((ITestcaseExecutionRecordService) getService(
						ITestcaseExecutionRecordService.class)).findExecutionWorkitemWithExternalId(params.ewiId, false,
								false, projectArea);
			}
		}

		if (ter == null) {
			throw new TeamRepositoryException(new StringBuilder()
					.append("TestcaseExecutionRecord not found to start execution for id ") //$NON-NLS-1$
					.append(params.ewiItemId != null ? params.ewiItemId : params.ewiId).toString()); //$NON-NLS-1$
		}

		// A positive scheduleOn only schedules the record and returns null; nothing is executed or
		// created now, so callers must accept a null DTO.
		if (params.scheduleOn != null && params.scheduleOn > 0) {
			scheduleTER(ter, projectArea, params);
			return null;
		}
		// Supplying a state means record a result with that state without running anything: no
		// default script, no script-by-testcase check and no execution request.
		final boolean executeWithoutExecution = params.state != null;

		// check if scriptItemidOrId specified.
		IVersionedExecutionScript vScript = null;
		if (params.scriptItemid != null) {
			final IVersionedExecutionScriptHandle handle = (IVersionedExecutionScriptHandle) IVersionedExecutionScript.ITEM_TYPE
					.createItemHandle(params.scriptItemid, null);
			vScript = (IVersionedExecutionScript) rSvc.fetchItem(handle, null);
		} else if (params.scriptId != null) {
			vScript = ((IExecutionScriptService) getService(IExecutionScriptService.class))
					.findExecutionScriptWithIdAsVersionable(params.scriptId, false, projectArea);
		} else if (!executeWithoutExecution && ter.getVDefaultScript() != null && !params.isScriptLessExecution) {
			vScript = (IVersionedExecutionScript) rSvc.fetchItem(ter.getVDefaultScript(), null);
		}

		/**
		 * Resolve the build record item id from the build record id.
		 */
		if (params.buildRecordItemId == null && params.buildRecordId != -1) {
			final IBuildIntegrationRestService.ParametersGetBuildRecord getBuildRecordParams = new IBuildIntegrationRestService.ParametersGetBuildRecord();
			getBuildRecordParams.id = params.buildRecordId;
			getBuildRecordParams.projectArea = projectArea.getItemId().getUuidValue();

			try {
				final IBuildRecord[] br = ((IBuildIntegrationRestService) getService(IBuildIntegrationRestService.class))
						.getBuildRecords(getBuildRecordParams);
				if (br != null && br.length > 0) {
					params.buildRecordItemId = br[0].getItemId();
				}
			} catch (Exception e) {
				throw new IllegalArgumentException("No Build record found with id " + params.buildRecordId); //$NON-NLS-1$
			}
		}


		/**
		 * Find the PA from TER and then assert it with the provided PA.
		 */
		ExecutionValidationUtil.assertSameProjectArea(rSvc, ter.getProcessArea(), projectArea);

		final TERExecuteAdvisorParam advisorParam = new TERExecuteAdvisorParam(ter, vScript);
		// The admin contributor bypasses process advice entirely, and its run skips the
		// build-from-request lookup, the userItemId and the automation result links below.
		if (getAuthenticatedContributor().getItemId().equals(Contributor.ADMIN_UUID)) {
			// Admin user case: execute without process advice.
			ExecutionDTO dto = executeTER(ter, vScript, params, advisorParam);
			updateTERAfterExecute(ter, advisorParam.getER(), params);
			return dto;
		}
		actions.add("execute"); //$NON-NLS-1$

		advisorParam.executeByBuild = params.buildRecordItemId;
		// Without an explicit build, the build of the named request is passed to advisors so they
		// can judge the run by that build.
		if (advisorParam.executeByBuild == null && params.requestId != null) {
			final IExecutionRequest request = ((IAdapterRequestService) getService(IAdapterRequestService.class))
					.findRequestById(params.requestId, projectArea);

			if (request.getBuildRecord() != null) {
				advisorParam.executeByBuild = request.getBuildRecord().getItemId();
			}
		}
		advisorParam.userItemId = getAuthenticatedContributor().getItemId().getUuidValue();

		if (params.autoResultsJson != null) {
			try {
				// The links JSON arrives URL-encoded; if decoding fails it is dropped so no links
				// are added later rather than failing the run.
				params.autoResultsJson = URLDecoder.decode(params.autoResultsJson, "UTF-8"); //$NON-NLS-1$
			} catch (final UnsupportedEncodingException e) {
				LogUtils.error("com.ibm.rqm.execution.service", e, //$NON-NLS-1$
						"TESTCASE_EXEC_RECORD_REST_SVC_ERROR2", //$NON-NLS-1$
						new Object[] { e.getMessage() });
				params.autoResultsJson = null;
			}
		}

		final IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(
				IRepositoryItemService.class)).fetchItem(ter.getProcessArea(), IRepositoryItemService.COMPLETE);

		/**
		 * For process server support.
		 */
		IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class))
				.getServerProcess(processArea);
		try {
			// Advisors may veto the operation; the run only happens inside this callback, and its
			// DTO and result are carried back through advisorParam.
			serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testcase.execute", advisorParam, processArea) { //$NON-NLS-1$

				@Override
				public String[] getActions() throws TeamRepositoryException {
					return actions.toArray(new String[actions.size()]);
				}

				@Override
				public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor)
						throws TeamRepositoryException {
					TERExecuteAdvisorParam advParam = advisorParam;
					ExecutionDTO dto = executeTER(advParam.getTER(), advParam.getTestScript(), params, advParam);
					advParam.setDTO(dto);
					return null;
				}
			});
		} catch (TeamOperationCanceledException e) {
			IOperationReport report = e.getReport();
			String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
			throw new TeamRepositoryException(message, e);
		}

		/**
		 * Automation result links specified in API. Add links to ER.
		 */
		if (params.autoResultsJson != null && advisorParam.getER() != null) {
			addAutomationResultLinksToER(advisorParam.getER(), JSONUtil.toJSONArray(params.autoResultsJson));
		}

		updateTERAfterExecute(ter, advisorParam.getER(), params);

		return advisorParam.getDTO();
	}


	private void addAutomationResultLinksToER(IExecutionResult er, final JSONArray autoResultsJson)
			throws TeamRepositoryException {
		addLinksFromItemToURI(er, autoResultsJson, "com.ibm.rqm.execution.linktype.executedondeployment"); //$NON-NLS-1$

		final IAuditEventService auditSvc = (IAuditEventService) getService(IAuditEventService.class);
		String uris = ""; //$NON-NLS-1$
		for (final Object object : autoResultsJson) {
			final JSONObject link = (JSONObject) object;
			// Each entry uses "uri" if present, otherwise "url"; an entry with neither fails here.
			final String uri = link.get("uri") != null ? link.get("uri").toString() : link.get("url").toString(); //$NON-NLS-1$ //$NON-NLS-2$
			// Builds a comma-separated list for the audit text, e.g. "a,b,c" for three entries.
			if (uris.equals("")) { //$NON-NLS-1$
				uris = uri;
			} else {
				uris = uris + "," + uri; //$NON-NLS-1$
			}
		}
		final String eventS = Messages.getClientString("Execution_ExecutionWorkItemRestService_5", new Object[] { //$NON-NLS-1$
						er.getId(), uris });
		auditSvc.createEvent(er, eventS);
	}

	/**
	 * Executes the TER: creates or finds the execution request and, where applicable, creates the result.
	 */
	private ExecutionDTO executeTER(final ITestcaseExecutionRecord ter, final IVersionedExecutionScript vScript,
			final ParametersPostExecute params, final TERExecuteAdvisorParam advParam)
					throws TeamRepositoryException {
		final IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		final IExecutionResultService erSvc = (IExecutionResultService) getService(IExecutionResultService.class);
		
		final IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(
				IRepositoryItemService.class)).fetchItem(ter.getProcessArea(), IRepositoryItemService.COMPLETE);
		final IProjectAreaHandle projectArea = processArea.getProjectArea();

		final boolean executeWithoutExecution = params.state != null;

		IContributorHandle ownerH = null;
		if (params.owner != null) {
			ownerH = ((IContributorService) getService(IContributorService.class))
					.fetchContributorByUserId(params.owner);
			// The owner may be a user id or a contributor UUID; a value that is neither is
			// rejected.
			if (ownerH == null) { // maybe used UUID
				try {
					final UUID userItemId = UUID.valueOf(params.owner);
					ownerH = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(userItemId, null);
				} catch (IllegalArgumentException e) {
					throw new TeamRepositoryException(e, new StringBuilder().append("Provided owner id ") //$NON-NLS-1$
							.append(params.owner).append(" is not valid userid").toString()); //$NON-NLS-1$
				}
			}
		}

		IExecutionScript script = null;
		IToolAdapterHandle adapterH = null;
		if (vScript != null) {
			final IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(
					IExecutionScriptService.class);

			// The script is only checked against the test case for real runs; state-only results
			// may use any script.
			if (!executeWithoutExecution) {
				ExecutionValidationUtil.assertValidateScriptByTestcase(rSvc, ter.getTestCase(), vScript);
			}

			script = scriptSvc.getExecutionScript(vScript);

			// An adapter is only validated for remote scripts and only when the caller named one;
			// otherwise adapterH stays null.
			if (script instanceof IRemoteExecutionScript
					&& (params.adapterItemId != null || RestUtils.isParameterSet(params.adapterId))) {
				// Validate that the passed adapter is valid and supported by the script

				// At this point, if we've to find it with ID then projectArea is already available.
				if (params.adapterItemId != null) {
					adapterH = (IToolAdapterHandle) IToolAdapter.ITEM_TYPE.createItemHandle(params.adapterItemId, null);
				} else { // use adapterId for relevant project Area.
					adapterH = ((IToolAdapterRegistrationService) getService(IToolAdapterRegistrationService.class))
							.findToolAdapterById(Integer.valueOf(params.adapterId), projectArea);
				}

				ExecutionValidationUtil.assertValidateAdapterByScript(rSvc, scriptSvc, adapterH,
						(IRemoteExecutionScript) script);
			}
		}

		final ExecutionDTO dto = RestFactory.eINSTANCE.createExecutionDTO();
		IExecutionRequest request = null;

		// Create a new execution request or find the given one
		if (!executeWithoutExecution) {
			// With a requestId the existing request is reused and none of the creation parameters
			// apply.
			if (params.requestId == null) {
				request = helperCreateExecutionRequest(ter, vScript, ownerH, adapterH != null ? adapterH.getItemId() : null, projectArea,
						params.variableJson, params.appendVariableMap, params.testcellItemId, params.buildRecordItemId,
						params.executionTaskId, params.executeOnlyReserved, params.resWindowMin,
						params.isTriggeredBySchedule, params.autoResultsJson, params.channelId, params.ergItemId, params.projectVariableJson);
			} else { // search the request using ID.
				request = ((IAdapterRequestService) getService(IAdapterRequestService.class))
						.findRequestById(params.requestId, projectArea);
			}
			if (request != null) {
				dto.setRequestId(request.getId());
				dto.setRequestState(request.getState());
			}
		}

		// If resultName not specified then provide default.
		// Also, ensure proper uniqueness of the ER.
		if (!RestUtils.isParameterSet(params.resultName)) {
			final String resultName = erSvc.nameUniquenessConstraintForNewResult(projectArea, ter.getName());
			dto.setResultName(resultName);
			params.resultName = resultName;
		}

		// A result is created now only in three cases: a state-only result with no script; a
		// manual script outside a task whose request is absent or has no result yet, or any
		// state-only manual result; a state-only result for a remote script. Other remote runs get
		// their result later from the adapter.
		if (script == null && executeWithoutExecution // 1. generate only state result
				// 2. manual execution result during manual testing.
				|| (script instanceof IManualExecutionScript && !RestUtils.isParameterSet(params.executionTaskId)
						&& (executeWithoutExecution || request == null || request.getTerResult() == null))
				// 3. create/reuse a result for remote adapters only when state specified
				|| (script instanceof IRemoteExecutionScript && executeWithoutExecution)) {
			final IExecutionResult execResult;
			IBuildRecordHandle buildRecHandle = (request != null ? request.getBuildRecord() : null);
			// The request's build wins; the explicit build is used only when the request has none.
			if (buildRecHandle == null && params.buildRecordItemId != null) {
				buildRecHandle = (IBuildRecordHandle) IBuildRecord.ITEM_TYPE.createItemHandle(params.buildRecordItemId, null);
			}

			final IAuditEventService auditService = (IAuditEventService) getService(IAuditEventService.class);
			final IInternalOslcService internalOslcService = (IInternalOslcService) getService(
					IInternalOslcService.class);
			final ILinkService linkService = (ILinkService) getService(ILinkService.class);
			final IBuildDefinitionService buildDefSvc = (IBuildDefinitionService) getService(
					IBuildDefinitionService.class);

			execResult = helperCreateResult(projectArea, auditService, internalOslcService,
					linkService, buildDefSvc, rSvc, ter, vScript, ownerH, params, buildRecHandle,
					executeWithoutExecution);

			if (execResult != null) {
				advParam.setER(execResult);
				// Marks the reused request as taken and links it to this result; state-only runs
				// have no request.
				if (!executeWithoutExecution && request != null) {// make sure request is taken only when reuse the ER
					request = helperUpdateExecutionRequest(request, execResult.getItemId().getUuidValue(),
							"com.ibm.rqm.executionframework.common.requeststate.taken"); //$NON-NLS-1$
				}

				dto.setResultItemId(execResult.getItemId());
				if (params.resolveResult) {
					final IExecutionResultRestService.ParamsToExecResultDTO resultDtoParam = new IExecutionResultRestService.ParamsToExecResultDTO();
					resultDtoParam.resolveInlineImages = params.resolveInlineImages;
					resultDtoParam.resolveStepRequirements = params.resolveStepRequirements;
					dto.setResult(((IExecutionResultRestService) getService(
							IExecutionResultRestService.class)).toDTO(new IExecutionResult[] { execResult },
									resultDtoParam)[0]);
				}
			}
		}

		return dto;
	}

	/**
	 * Saves the record when a result was created, or when it has no owner and the project asks for
	 * one to be assigned.
	 */
	private void updateTERAfterExecute(final ITestcaseExecutionRecord ter, IExecutionResult execResult,
			final ParametersPostExecute params) throws TeamRepositoryException {
		final IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(
				IRepositoryItemService.class)).fetchItem(ter.getProcessArea(), IRepositoryItemService.COMPLETE);
		final IProjectAreaHandle projectArea = processArea.getProjectArea();

		IContributorHandle ownerH = null;
		// Resolved the same way as in executeTER: user id first, then UUID.
		if (params.owner != null) {
			ownerH = ((IContributorService) getService(IContributorService.class))
					.fetchContributorByUserId(params.owner);
			if (ownerH == null) { // maybe used UUID
				try {
					final UUID userItemId = UUID.valueOf(params.owner);
					ownerH = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(userItemId, null);
				} catch (IllegalArgumentException e) {
					throw new TeamRepositoryException(e, new StringBuilder().append("Provided owner id ") //$NON-NLS-1$
							.append(params.owner).append(" is not valid userid").toString()); //$NON-NLS-1$
				}
			}
		}

		/**
		 * We need to save the TER when we created some execution and want to update tester if it is currently not set.
		 */
		final boolean shouldChangeTEROwner = isOwnerUnassigned(ter)
				&& shouldChangeUnassignedOwner(projectArea);

		// Update the ter for any execution or for ter which does not have owner. 
		if (execResult != null || shouldChangeTEROwner) {
			final ParametersPostExecWorkItem paramsPostTER = new ParametersPostExecWorkItem();
			// The update is posted in the record's own team area when it has one, else in its
			// project area.
			if (processArea instanceof ITeamArea) {
				paramsPostTER.teamArea = processArea.getItemId().getUuidValue();
			} else {
				paramsPostTER.projectArea = projectArea.getItemId().getUuidValue();
			}
			paramsPostTER.itemId = ter.getItemId();
			paramsPostTER.currentResult = execResult != null ? execResult.getItemId() : null;
			if(ter.getVDefaultScript() != null) {
				paramsPostTER.defaultScript = ter.getVDefaultScript().getItemId().getUuidValue();
			}
			/**
			 * Assign owner if was unassigned and we know the new executor.
			 */
			if (shouldChangeTEROwner) {
				// An explicit owner takes precedence; otherwise the caller becomes the owner.
				paramsPostTER.owner = (ownerH != null ? ownerH.getItemId().getUuidValue()
						: getAuthenticatedContributor().getItemId().getUuidValue());
			}
			if (params.isWebUI) {
				paramsPostTER.isWebUI = params.isWebUI;
			}

			postWorkItem(paramsPostTER);
		}
	}

	/**
	 * Returns false unless the project preference assignOwner is set; a missing preference means
	 * no automatic assignment.
	 */
	private boolean shouldChangeUnassignedOwner(IProjectAreaHandle projectArea) throws TeamRepositoryException {
		if (getExecutionPreferences(projectArea.getItemId().getUuidValue()).get("assignOwner") != null) { //$NON-NLS-1$
			return getExecutionPreferences(projectArea.getItemId().getUuidValue()).get("assignOwner"); //$NON-NLS-1$
		}

		return false;
	}

	private boolean isOwnerUnassigned(ITestcaseExecutionRecord ter) {
		// A missing owner and the null contributor both count as unassigned.
		if (ter != null && (ter.getOwner() == null || DefaultModel.NULL_CONTRIBUTOR_ITEM_ID.equals(ter.getOwner().getItemId()))) {
			return true;
		}

		return false;
	}

	@Override
	public int postCancelExecution(ITestcaseExecutionRecordRestService.ParametersCancelExecution params)
			throws TeamRepositoryException {
		// Delegates to the result service; any failure, including Errors, is logged and rethrown
		// as a TeamRepositoryException.
		try {
			return ((IExecutionResultRestService) getService(IExecutionResultRestService.class))
					.postCancelExecution(params);
		} catch (Throwable e) {
			log.error(LogUtils.getMessage("com.ibm.rational.test.lm.logging", "EXEC_TCER_SVC_CANCEL_ERROR", //$NON-NLS-1$ //$NON-NLS-2$ 
					new Object[] {}), e);
			throw ExceptionUtil.wrapAsTeamRepositoryException(e);
		}
	}

  private final IExecutionResult helperCreateResult(IProjectAreaHandle projAreaHandle,
                                                    IAuditEventService auditService,
                                                    IInternalOslcService internalOslcSvc,
                                                    ILinkService linkService,
                                                    IBuildDefinitionService buildDefSvc,
                                                    IRepositoryItemService rSvc,
                                                    ITestcaseExecutionRecord ter,
                                                    IVersionedExecutionScript vScript,
                                                    IContributorHandle ownerH,
                                                    ParametersPostExecute params,
                                                    IBuildRecordHandle buildRecHandle,
                                                    boolean executeWithoutExecution) throws TeamRepositoryException {
    // Validate parameters
    if (ter == null) {
      // A result cannot exist without its execution record, which supplies the process area,
      // configuration, weight and linked artifacts.
      throw new TeamRepositoryException("Testcase Execution Record is required to execute a testcase"); //$NON-NLS-1$
    }

    // ensure the authenticated user has permission
    IPermissionService permSvc = getService(IPermissionService.class);
    IProcessAreaHandle processAreaHandle = ter.getProcessArea();
    // Permission is checked before any item is built, so an unauthorised caller fails without side
    // effects.
    permSvc.assertPermissionProcessAreaHandle(processAreaHandle, "com.ibm.rqm.execution.result.save", "create"); //$NON-NLS-1$ //$NON-NLS-2$

    IExecutionResultService resultSvc = getService(IExecutionResultService.class);

    // create the result object
    IExecutionResult execResult = (IExecutionResult) IExecutionResult.ITEM_TYPE.createItem();
    execResult.setExecutionRecord(ter);
    execResult.setConfiguration(ter.getConfiguration());
    TestArtifactCommon.setCreationDate(execResult);

    // A start time of 0 means not supplied and falls back to the current time; the end time
    // follows the same rule.
    if (params.startTime != 0) {
      execResult.setStartTime(params.startTime);
    } else {
      execResult.setStartTime(System.currentTimeMillis());
    }

    IProjectAreaHandle projectArea = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(processAreaHandle);

    // Set the workflow state
    IWorkflowService wfSvc = getService(IWorkflowService.class);
    StateInfo stateInfo = wfSvc.getInitialStateInfo(projectArea, WorkflowType.TESTCASERESULT.name());
    execResult.setWorkflowState(stateInfo.getId());

    // set state if we have one available
    IExecutionResultStateService resultStateSvc = getService(IExecutionResultStateService.class);
    String resultStepStateId = null;
    IExecutionResultState resultState = null;
    if (params.state != null) {
      resultState = resultStateSvc.findStateById(params.state, projectArea);
      // An unknown state id fails the whole request rather than falling back to a default state.
      if (resultState == null) {
        throw new TeamRepositoryException(Messages.getClientString("Execution_ExecutionResultRestService_1", //$NON-NLS-1$
                                                                   new Object[] { params.state }));
      } else {
        execResult.setState(resultState);
      }
      // Step results inherit a state mapped from the overall result state, so steps and result
      // stay consistent.
      DefaultExecutionState stepState = ExecutionRestServiceUtil.mapResultStateToStepResult(resultState);
      resultStepStateId = stepState.getId();

      if (params.endTime != 0) {
        execResult.setEndTime(params.endTime);
      } else {
        // Set the endtime to the currentTime
        execResult.setEndTime(System.currentTimeMillis());
      }
      // Clamp the end time to the start time so a result never ends before it began. For example,
      // a caller start of 5000 with a current time of 4000 stores 5000 for both.
      if (execResult.getEndTime() < execResult.getStartTime()) {
        // the end time must not precede the start time
        execResult.setEndTime(execResult.getStartTime());
      }
    } else {
      IExecutionResultStateHandle stateHandle = ExecutionRestServiceUtil.getExecutionStateHandle(resultStateSvc,
                                                                                                DefaultExecutionState.IN_PROGRESS,
                                                                                                projectArea);
      execResult.setState(stateHandle);
      // Without a caller-supplied state, the result stays in progress and generated steps start as
      // not run.
      resultStepStateId = "com.ibm.rqm.execution.common.state.notrun"; //$NON-NLS-1$
    }
    // The initial workflow state set above is only a default. This call applies the requested
    // workflow state, if any, on top of it.
    setState(projectArea, execResult, params.workflowState, WorkflowType.TESTCASERESULT, params.isWebUI);

    if (vScript != null) {
      execResult.setVScript(vScript);
      // An explicit script state from the caller wins. Otherwise the result records the state of
      // the versioned script, and that value is what the script fetch below resolves.
      execResult.setScriptState((params.scriptStateId != null) ? params.scriptStateId.getUuidValue() : vScript.getVersionStateId().getUuidValue());
      // lets store the historical records
      IExecutionScript testScript = (IExecutionScript) getService(IRepositoryItemService.class).fetchItem(vScript.getExecutionScript(), null);
      execResult.setHistoricalTestScript(testScript);
    }

    execResult.setName(params.resultName);
    IVersionedTestCaseHandle vTestCaseHandle = ter.getTestCase();

    if (vTestCaseHandle != null) {
      execResult.setTestCase(vTestCaseHandle);

      // lets store the historical records
      IVersionedTestCase vTestCase = (IVersionedTestCase) getService(IRepositoryItemService.class).fetchItem(vTestCaseHandle, null);

      // The versioned handle is stored alongside the underlying test case, so the result keeps a
      // historical copy even if the test case changes later.
      ITestCase testCase = (ITestCase) getService(IRepositoryItemService.class).fetchItem(vTestCase.getTestCase(), null);
      execResult.setHistoricalTestCase(testCase);
    }

    if (params.machineItemId != null) {
      LabResourceHandle testExecutedOn = (LabResourceHandle) ModeledItemTypes.LAB_RESOURCE_ITEM_TYPE.createItemHandle(params.machineItemId, null);
      execResult.setExecutedOn(testExecutedOn);
    }

    // set the weight from the TCER
    int weight = ter.getWeight();
    // Points are whole units of this weight. Each percent is converted as percent * weight / 100
    // with integer division, so 50% of weight 3 gives 150 / 100 = 1. A null, zero or negative
    // percent passes null instead of 0, and the returned flag later decides whether points are
    // derived.
    execResult.setWeight(weight);

    // create points, null if not provided
    boolean isPointsProvided = ExecutionRestServiceUtil.validateAndSetPoints(execResult, (params.pointsPassedPercent != null && params.pointsPassedPercent.intValue() > 0)
                                                                                             ? params.pointsPassedPercent * weight / 100
                                                                                             : null,
                                                                             (params.pointsFailedPercent != null && params.pointsFailedPercent.intValue() > 0)
                                                                                             ? params.pointsFailedPercent * weight / 100
                                                                                             : null,
                                                                             (params.pointsAttemptedPercent != null && params.pointsAttemptedPercent.intValue() > 0)
                                                                                             ? params.pointsAttemptedPercent * weight / 100
                                                                                             : null,
                                                                             (params.pointsBlockedPercent != null && params.pointsBlockedPercent.intValue() > 0) ? params.pointsBlockedPercent * weight
                                                                                                                                                                 / 100 : null,
                                                                             (params.pointsInconclusivePercent != null && params.pointsInconclusivePercent.intValue() > 0)
                                                                                             ? params.pointsInconclusivePercent * weight / 100
                                                                                             : null,
                                                                             (params.pointsPermFailedPercent != null && params.pointsPermFailedPercent.intValue() > 0)
                                                                                             ? params.pointsPermFailedPercent * weight / 100
                                                                                             : null,
                                                                             (params.pointsDeferredPercent != null && params.pointsDeferredPercent.intValue() > 0) ? params.pointsDeferredPercent * weight
                                                                                                                                                                   / 100 : null);

    // set the phase
    if (ter.getPhase() != null) {
      execResult.setPhase(ter.getPhase());
    }

    IVersionedTestPlanHandle vTestPlanHandle = ter.getTestPlan();
    if (vTestPlanHandle != null) {
      execResult.setVTestPlan(ter.getTestPlan());

      // lets store the historical records
      IVersionedTestPlan vTestplan = (IVersionedTestPlan) getService(IRepositoryItemService.class).fetchItem(vTestPlanHandle, null);
      // The test plan is handled the same way: the versioned handle plus a historical copy of the
      // plan.
      ITestPlan testPlan = (ITestPlan) getService(IRepositoryItemService.class).fetchItem(vTestplan.getTestPlan(), null);
      execResult.setHistoricalTestPlan(testPlan);
    }

    // set owner
    execResult.setOwner((ownerH != null) ? ownerH : getAuthenticatedContributor());
    execResult.setOriginator(execResult.getOwner());

    // I want the executed by to be the person who ran this
    execResult.setProcessArea(processAreaHandle);
    execResult.getTestedBy().add(getAuthenticatedContributor());

    // set the attributes
    if (params.execResultCustomAttributesJson != null) {
      processCustomAttributes(execResult, params.execResultCustomAttributesJson);
    }

    // Attach the build
    if (buildRecHandle != null) {
      // The build record link is attached before saving, so the saved result already carries it.
      ExecutionBuildInfoUtil.setExecutionResultBuildRecordURILink(projAreaHandle, rSvc, buildRecHandle, execResult, auditService, internalOslcSvc, linkService, buildDefSvc, true);
    }

    // fetch the script state recorded on the result
    IExecutionScript scriptState = null;
    if (vScript != null) {
      // The handle pairs the script's item id with the state id stored on the result at line 145.
      // The fetch therefore reads that exact historical state rather than the current script, and
      // every script is addressed through the manual script item type.
      IExecutionScriptHandle scriptStateH = (IExecutionScriptHandle) IManualExecutionScript.ITEM_TYPE.createItemHandle(vScript.getExecutionScript().getItemId(),
                                                                                                                       UUID.valueOf(execResult.getScriptState()));
      scriptState = (IExecutionScript) getService(IRepositoryItemService.class).fetchState(scriptStateH, null);
    }

    // attach the channel handle
    ChannelHandle channelH = null;
    // The same channel handle is passed into step generation, so steps and result share the
    // channel.
    if (RestUtils.isParameterSet(params.channelId)) {
      channelH = (ChannelHandle) ModeledItemTypes.CHANNEL_ITEM_TYPE.createItemHandle(params.channelId, null);
      execResult.getChannels().add(channelH);
    }

    // Add datapool and scriptstate
    if (scriptState != null) {
      // get the datapool associated with the execution script
      IItemReference sourceRef = IReferenceFactory.INSTANCE.createReferenceToItem(scriptState);
      ILinkServiceLibrary linkSvc = (ILinkServiceLibrary) getService(ILinkService.class).getServiceLibrary(ILinkServiceLibrary.class);

      ILinkCollection links = linkSvc.findLinksBySource("com.ibm.rqm.datapool.linkType.executionScript", sourceRef).getAllLinksFromHereOn(); //$NON-NLS-1$
      if (links.size() > 0) {
        // Only the first datapool link from the script state is used; any further links are
        // ignored.
        ILink link = (ILink) links.iterator().next();
        IDatapoolHandle dpHandle = (IDatapoolHandle) link.getTargetRef().resolve();
        execResult.setDatapool(dpHandle);

        // The datapool state id is captured so the result keeps pointing at the datapool content
        // as it was at execution time.
        IDatapool dp = (IDatapool) rSvc.fetchItem(dpHandle, null);
        execResult.setDatapoolStateId(dp.getStateId());
      }

      // generate step results
      boolean replaceExecutionVariables = executeWithoutExecution || params.isOfflineExecution;
      generateStepResults(execResult,
                          scriptState,
                          ter.getTestCase(),
                          resultStepStateId,
                          params.resolveStepRequirements,
                          replaceExecutionVariables,
                          params.datapoolRows,
                          channelH,
                          processAreaHandle);
    }

    // create points
    if (executeWithoutExecution && !isPointsProvided) {
      // compute from steps
      if (execResult.getStepResults().size() > 0) {
        // Points are derived only for an execute-without-execution request that supplied no
        // points. Step results take priority, and the state is used only when no steps were
        // generated. When no state parameter was given, resultState is still null here.
        ExecutionRestServiceUtil.fillPointsAndCountsByStep(execResult, ter.getWeight(), true, true, rSvc);
      } else {
        // we have no steps so we fill from state
        ExecutionRestServiceUtil.fillPointsByState(execResult, ter.getWeight(), resultState);
      }
    }

    // set execution variables
    if (executeWithoutExecution || params.isOfflineExecution) {
      // collect the variable values
      Map<String, IVariableValue> varMap = new HashMap<String, IVariableValue>();
      // Supplied variable JSON replaces population from the script, test case and suite entirely.
      // The suite JSON is parsed into the same map here and again after this block.
      if (params.variableJson != null) {
        ExecutionVariableUtil.fromJsonToVariableMap(false, varMap, params.variableJson);
        // Handle suite variables
        if (params.suiteVariableJson != null) {
          ExecutionVariableUtil.fromJsonToVariableMap(false, varMap, params.suiteVariableJson);
        }
      } else {
        // populate the variables from the script, the test case and, if given, the test suite
        ITestSuiteExecutionRecord tser = null;
        // Only the variable properties of the test case are fetched, which is enough for
        // populating the map.
        IVersionedTestCase vTestCase = (IVersionedTestCase) rSvc.fetchItem(ter.getTestCase(), null);
        ITestCase testCaseWithVarMap = (ITestCase) rSvc.fetchItem(vTestCase.getTestCase(),
                                                                  new String [] { ITestCase.VARIABLE_MAP_PROPERTY,
                                                                                  ITestCase.ARTIFACT_EXECUTION_VARIABLE_PROPERTY });

        ITestSuite ts = null;
        // Suite variables are gathered only when a result group id is given. Otherwise a null
        // suite is passed and only script and test case variables are populated.
        if (params.ergItemId != null) {
          IExecutionResultGroupHandle ergh = (IExecutionResultGroupHandle) IExecutionResultGroup.ITEM_TYPE.createItemHandle(params.ergItemId, null);
          IExecutionResultGroup erg = (IExecutionResultGroup) rSvc.fetchItem(ergh, null);
          tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(erg.getExecutionRecord(),
                                                            new String [] { ITestSuiteExecutionRecord.VERSIONED_SUITE_PROPERTY,
                                                                            ITestSuiteExecutionRecord.NAME_PROPERTY,
                                                                            ITestSuiteExecutionRecord.ID_PROPERTY });
          IVersionedTestSuite vts = (IVersionedTestSuite) rSvc.fetchItem(tser.getVSuite(), null);
          ts = (ITestSuite) rSvc.fetchItem(vts.getTestSuite(),
                                           new String [] { ITestSuite.VARIABLE_MAP_PROPERTY,
                                                           ITestSuite.ARTIFACT_EXECUTION_VARIABLE_PROPERTY });
        }
        ExecutionVariableUtil.populateVariableMap(varMap, scriptState, testCaseWithVarMap, ts, null, this.getItemService());
      }

      // apply the suite variables
      if (params.suiteVariableJson != null) {
        // Suite variables are applied last, after any population or test case JSON.
        ExecutionVariableUtil.fromJsonToVariableMap(false, varMap, params.suiteVariableJson);
      }

      // update the result with the variables
      ExecutionRestServiceUtil.updateVariablesInResult(execResult, false, varMap, resultSvc, getItemService());
    }

    // create notes
    if (RestUtils.isParameterSet(params.notes)) {
      // Notes are stored as XHTML content.
      execResult.setContent(createIContent(params.notes, "application/xhtml+xml")); //$NON-NLS-1$
    }

    // categories
    IColumnMappingService columnMapper = getService(IColumnMappingService.class);
    // Default categories are set first. An explicit category list then replaces them, and
    // script-less runs without a list must already satisfy the required categories.
    columnMapper.setDefaultCategories(execResult, ArtifactType.EXECUTIONRESULT, projectArea);
    if (params.categories != null) {
      columnMapper.replaceCategoriesCollection(execResult, ArtifactType.EXECUTIONRESULT, projectArea, params.categories, params.sortableCategories);
    } else if (params.isScriptLessExecution) {
      // script-less executions must have the required categories set
      columnMapper.assertRequiredCategoriesAreSet(execResult, ArtifactType.EXECUTIONRESULT, projectArea);
    }

    // Save the result
    execResult = resultSvc.save(execResult, true);

    // return the executionResult created
    return execResult;
  }

	final class KeywordCache {
		IKeyword keyword;
		IExecutionScript keywordScript;
		Map<String, Integer> keyDatapoolMap;
		List<RecordDTO> keyDatapoolRecords;
	}
	
	private IExecutionRequest helperCreateExecutionRequest(IExecutionRecord eRecord,
			IVersionedExecutionScriptHandle scriptHandle, IContributorHandle ownerH, UUID adapterId, 
			IProjectAreaHandle projectArea, String variableJson, boolean appendVariableMap, 
			UUID testcellItemId, UUID buildRecordItemId, UUID executionTaskId, boolean executeOnlyReserved, 
			Integer resWindowMin, boolean isTriggeredBySchedule, String autoResultsJson, 
			UUID channelId, UUID ergId, String projectVariableJson) throws TeamRepositoryException {
		
		IAdapterRequestRestService.ParamsPostRequest postParams = new IAdapterRequestRestService.ParamsPostRequest();
		postParams.isNew = true;
		postParams.progress = 0;
		postParams.projectAreaItemId= projectArea.getItemId().getUuidValue();
		postParams.executionTaskId = executionTaskId;
		postParams.index = 0;		
		postParams.ewiItemId = eRecord.getItemId().getUuidValue();
		postParams.buildRecordItemId = buildRecordItemId;
		// With no explicit owner, the authenticated contributor becomes the owner. Adapter
		// selection and machine reservation both key on this owner.
		postParams.ownerId = (ownerH != null) ? ownerH.getItemId() : getAuthenticatedContributor().getItemId();
		postParams.channelId = channelId;
		
		if (variableJson != null) {
			postParams.variableJson = variableJson;
			postParams.appendVariableMap = appendVariableMap;
		}
		
		if(projectVariableJson!=null){
			postParams.projectVariableJson = projectVariableJson;
			// appendVariableMap is applied whenever either variable JSON is supplied. If both are
			// null, the flag is never copied into the request.
			postParams.appendVariableMap = appendVariableMap;
		}
		if(autoResultsJson!=null){
			postParams.autoResultsJson=autoResultsJson;
		}
		postParams.requestType = "EXECUTE";		
		postParams.isTaken = false;
		
		IVersionedExecutionScript vScript = null;
		if (scriptHandle != null) {
			
			IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
			IExecutionScriptService scriptSvc = getService(IExecutionScriptService.class);
			vScript = (IVersionedExecutionScript) rSvc.fetchItem(scriptHandle, null);
			IExecutionScript script = scriptSvc.getExecutionScript(vScript);
			IOptionRestService optSvc = getService(IOptionRestService.class);
			boolean isAllowTestQueueAnyMachine = PlanningRestUtil.isAllowTestQueueAnyMachine(optSvc, projectArea.getItemId());
			if (script instanceof IRemoteExecutionScript) {
				IRemoteExecutionScript remoteScript = (IRemoteExecutionScript) script; 
				// The artifact is resolved before adapter selection because both the adapter
				// search and the later reservation calls take it. The order of precedence is task,
				// then result group's suite, then the record's test case.
				UUID reservedByArtifactId = getReservedByArtifactId(eRecord.getItemId(), ergId, executionTaskId);
			
				if (adapterId == null) {
					IToolAdapterRegistrationRestService toolRestSvc = getService(IToolAdapterRegistrationRestService.class);
					SimpleExtensionType scriptExtentionType = 
							scriptSvc.getTypeByIdOrName(script.getProcessArea(),script.getScriptType());
					String adapterType = scriptExtentionType.getId();
					IOptionRestService optionSvc = getService(IOptionRestService.class);
					ExecutionRestServiceUtil.EnvironmentSearchPreference envSearchPref = null;
					// An adapter search preference is only read when the record has a
					// configuration. Otherwise null is passed and the search runs without one.
					if(eRecord.getConfiguration() != null){
						envSearchPref = ExecutionRestServiceUtil.getAdapterSearchPreference(optionSvc, projectArea.getItemId());
					}
						
					IToolAdapter[] adapters = ExecutionRestServiceUtil.findBestAvailableAdapters(rSvc, toolRestSvc, optionSvc, log, 
							projectArea, eRecord.getConfiguration(), 
							adapterType, remoteScript, testcellItemId, 1, envSearchPref, false, false, executeOnlyReserved,
							isTriggeredBySchedule, reservedByArtifactId, isAllowTestQueueAnyMachine, isAllowTestQueueAnyMachine?"MY_RESERVED_MACHINES":null, 
							postParams.ownerId);
					// Only one adapter is requested (the count argument is 1), so index 0 is the
					// only one read. An empty array here would throw before any request is
					// created.
					adapterId = adapters[0].getItemId();
				}
				
				postParams.selectedAdapterId = adapterId;
				postParams.resourceSharePrefix = ((IRemoteExecutionScript)script).getSharePrefix();
				postParams.resourceFullPath = ((IRemoteExecutionScript)script).getFullPath();
				postParams.resourceRelativePath = ((IRemoteExecutionScript)script).getRelativePath();
				postParams.managedByAdapter = ((IRemoteExecutionScript)script).isManagedByAdapter();
				
				List<IPropertyEntry> remoteProperties = ((IRemoteExecutionScript)script).getProperties();
				// The list is always non-null, so the JSON conversion receives an empty list
				// rather than null when the script has no properties.
				List<IPropertyEntry> propertiesList = new ArrayList<IPropertyEntry>();
				propertiesList.addAll(remoteProperties != null && remoteProperties.size() > 0 ? 
						remoteProperties : new ArrayList<IPropertyEntry>());
					
				String properties;
				try {
					properties = PropertyJSONUtil.createPropertiesJSONString(propertiesList);	
					postParams.propsJsonString = properties;
				} catch (MarshallingException e) {
					LogUtils.error("com.ibm.rqm.execution.service", e, "TESTCASE_EXEC_RECORD_REST_SVC_ERROR2", new Object[] {e.getMessage()});
				}
				
				//Reserve machine
				IOptionRestService optRestSvc = getService(IOptionRestService.class);
				boolean doReserveByArtifactCheck = getProjectPreferenceValue(optRestSvc, projectArea.getItemId(), "EXECUTION_SYSTEM_CONSTRAINTS", "doReserveByArtifactCheck");
				IToolAdapterHandle adapterH = (IToolAdapterHandle) IToolAdapter.ITEM_TYPE.createItemHandle(adapterId, null);
				IToolAdapter adapter = (IToolAdapter)rSvc.fetchItem(adapterH, null);
				IReservationRestService reserSvc = getService(IReservationRestService.class);
				
				boolean isMachineReserved = false;
				// With the any-machine queue only the admin reserves the machine here
				if(!isAllowTestQueueAnyMachine||getAuthenticatedContributor().getItemId().getUuidValue().equals(Contributor.ADMIN_UUID.getUuidValue()))				
				{
					UUID[] reservationUUIDs = ExecutionRestServiceUtil.reserveMachineForUser(rSvc, reserSvc, adapter.getMachine(), postParams.ownerId, 
						executeOnlyReserved, resWindowMin, log, doReserveByArtifactCheck, reservedByArtifactId, true);
					// If executeOnlyReserved is set, getting no reservation aborts the whole
					// request before it is posted. Without that flag, an empty result just leaves
					// reservationUUIDs unset and the request still runs.
					if (reservationUUIDs.length == 0 && executeOnlyReserved) { //Fail execution, we could not reserve lab machine to execute
						throw new TeamRepositoryException("Failed to reserve lab machine for adapter " + adapterId + ":" + adapter.getName()); 
					} else if (reservationUUIDs.length > 0) {
						postParams.reservationUUIDs = reservationUUIDs;
						isMachineReserved = true;
					}
				}
				
				if(isAllowTestQueueAnyMachine){
					UUID currentUser = postParams.ownerId;
					// This looks for a reservation the owner already holds on the adapter's
					// machine. That covers users who skipped the reservation step above.
					ReservationSummaryDTO reservation = ExecutionRestServiceUtil.getMachineReservedByUSer(reserSvc, adapter.getMachine().getItemId(), 
							2, currentUser, doReserveByArtifactCheck, reservedByArtifactId);
					// If neither a new nor an existing reservation is found, the request is not
					// rejected. It is posted in the awaiting-reservation state instead.
					if(isMachineReserved||reservation!=null)
					{						
						// A reservation made just above without a found existing one keeps its own
						// UUIDs. Only a found reservation replaces postParams.reservationUUIDs,
						// and only when the artifact check preference is on.
						if(doReserveByArtifactCheck&&reservation!=null)
						{
							// Tag the existing reservation with the artifact id and attach it to this request
							IReservationService reservationSvc = getService(IReservationService.class);
							ExecutionRestServiceUtil.updateReservationWithArtifactId(reservation, reservedByArtifactId, rSvc, reservationSvc, log);
							postParams.reservationUUIDs=new UUID[]{reservation.getId()};
						}
					}
					else
					{
						postParams.state = "com.ibm.rqm.executionframework.common.requeststate.awaitingreservation";
					}
					
				}
			}
			// scriptItemId is set for any fetched script, remote or not. The adapter, resource and
			// reservation fields are filled only for remote scripts.
			postParams.scriptItemId = vScript.getItemId().getUuidValue();
		}

		IExecutionRequest request = getService(IAdapterRequestRestService.class).postCreateRequest(postParams);
		
		return request;
	}

	
	
	/**
	 * Returns the artifact that reservations are tied to, picking the first non-null source in
	 * this order: task id, the result group's versioned test suite, then the test case of the
	 * execution record. Returns null when all ids are null, or when the group's suite no longer
	 * exists.
	 */
	UUID getReservedByArtifactId(UUID tcerItemId, UUID ergItemId, UUID taskId) throws TeamRepositoryException {
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		UUID rtn = null;
		if (taskId != null) {//Execution task given, use it as artifact
			rtn = taskId;
		} else if (ergItemId != null) { //Execution result group defined, use its test suite as artifact
			IExecutionResultGroupHandle ergh = (IExecutionResultGroupHandle) IExecutionResultGroup.ITEM_TYPE.createItemHandle(ergItemId, null);
			IExecutionResultGroup erg = (IExecutionResultGroup) rSvc.fetchItem(ergh, null);
			ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(erg.getExecutionRecord(), new String[] {ITestSuiteExecutionRecord.VERSIONED_SUITE_PROPERTY, ITestSuiteExecutionRecord.NAME_PROPERTY,ITestSuiteExecutionRecord.ID_PROPERTY });
			IVersionedTestSuite vts = (IVersionedTestSuite) rSvc.fetchItem(tser.getVSuite(), null); 
			// A missing suite does not fall back to the test case. The result stays null.
			if (vts != null) { // test suite exists, use as artifact
				rtn = vts.getItemId();
			}
		} else if (tcerItemId != null) { //Otherwise use the test case of the execution record as artifact
			ITestcaseExecutionRecord tcer = (ITestcaseExecutionRecord) rSvc.fetchItem(
					ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(tcerItemId, null), null);
			rtn = tcer.getTestCase().getItemId();
		}
		return rtn;
	}

	/**
	 * Updates the state and result of a previously created execution request.
	 */
	private IExecutionRequest helperUpdateExecutionRequest(IExecutionRequest request, String resultItemId, String state) throws TeamRepositoryException {

		IAdapterRequestRestService.ParamsPostRequest paramsRequest = new IAdapterRequestRestService.ParamsPostRequest();
		paramsRequest.isNew = false;
		paramsRequest.itemId = request.getItemId();
		paramsRequest.projectAreaItemId= request.getProjectArea().getItemId().getUuidValue();
		paramsRequest.resultItemId = resultItemId;
		paramsRequest.state = state;
								
		return getService(IAdapterRequestRestService.class).postCreateRequest(paramsRequest);
	}

    /**
     * Creates the step results of the execution result from the steps of the manual script, once for each
     * datapool iteration.
     *
     * @param resultWorkingCopy
     *            The execution result that receives the step results
     * @param scriptState
     *            The script whose steps are used
     * @param vtch
     *            The versioned test case, may be null
     * @param resultStepStateId
     *            The state given to each step result
     * @param resolveStepRequirements
     *            If the requirement links of the steps are to be copied to the step results
     * @param replaceExecutionVars
     *            If the execution variables are to be replaced
     * @param datapoolRows
     *            The 1-based datapool rows to use, or null or empty for the selection criteria
     * @param channelH
     *            The channel used to choose the keyword scripts, may be null
     * @param processArea
     *            The process area
     * @throws TeamRepositoryException
     */
    private void generateStepResults(IExecutionResult resultWorkingCopy, IExecutionScript scriptState,
            IVersionedTestCaseHandle vtch, String resultStepStateId, boolean resolveStepRequirements,
            boolean replaceExecutionVars, int[] datapoolRows, ChannelHandle channelH, IProcessAreaHandle processArea)
            throws TeamRepositoryException
    {
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

        IDatapoolHandle datapoolH = null;

        boolean isDatapool = false;

        /*
         * Without a datapool there is a single iteration. With a datapool there is one iteration for each
         * selected record.
         */
        int iterations = 1;

        /*
         * The selected datapool records and the column index of each datapool variable.
         */
        List<RecordDTO> records = new ArrayList<RecordDTO>();
        Map<String, Integer> datapoolIdAndColumnMap = new HashMap<String, Integer>();

        Map<UUID, KeywordCache> keywordMap = new HashMap<UUID, KeywordCache>();

        if (resultWorkingCopy.getDatapool() != null)
        {
            isDatapool = true;
            datapoolH = resultWorkingCopy.getDatapool();


            String variableItemId = null;
            String variableValue = null;
            boolean testCaseCriteriaExists = false;
            /*
             * This code below should only be run when no rows data has been specified and the selection is happening
             * via section path
             */

            if (datapoolRows == null || datapoolRows.length == 0)
            {
                // get the appropriate section information here
                List<IScriptDatapoolRecordSelectionMap> scriptRecordMap = null;
                IDatapoolRecordSelectionCriteriaHandle drsHandle = null;
                if (vtch != null)
                {
                    IVersionedTestCase vtc = (IVersionedTestCase) rSvc.fetchItem(vtch, null);
                    ITestCaseHandle tch = vtc.getTestCase();
                    ITestCase tc = (ITestCase) rSvc.fetchItem(tch, null);
                    scriptRecordMap = tc.getScriptDatapoolRecordSelectionMap();
                }

                if (scriptRecordMap != null)
                {
                    for (IScriptDatapoolRecordSelectionMap sdrs : scriptRecordMap)
                    {
                        if (sdrs.getExecutionScript().sameItemId(scriptState))
                        {
                            drsHandle = sdrs.getRecordSelectionCriteria();
                            if (drsHandle != null)
                            {
                                IDatapoolRecordSelectionCriteria query =
                                        (IDatapoolRecordSelectionCriteria) rSvc.fetchItem(drsHandle, null);
                                if (datapoolH.sameItemId(query.getDatapool()))
                                {
                                    variableItemId = query.getDatapoolVariable().getItemId().getUuidValue();
                                    variableValue = query.getValue();
                                    testCaseCriteriaExists = true;
                                }
                                // The search stops at the first map entry for this script that has
                                // criteria, even when those criteria belong to another datapool;
                                // testCaseCriteriaExists then stays false and the script-level
                                // criteria are used instead.
                                break;
                            }
                        }
                    }
                }

                /*
                 * In case the criterion is not specified at the testcase level then the criteria will be taken from
                 * the script
                 */
                if (!testCaseCriteriaExists)
                {
                    drsHandle = scriptState.getDatapoolRecordSelectionCriteria();
                    if (drsHandle != null)
                    {
                        IDatapoolRecordSelectionCriteria query =
                                (IDatapoolRecordSelectionCriteria) rSvc.fetchItem(drsHandle, null);
                        variableItemId = query.getDatapoolVariable().getItemId().getUuidValue();
                        variableValue = query.getValue();
                    }
                }
            }

            IDatapoolRestService.ParamsGetDatapool datapoolParam = new IDatapoolRestService.ParamsGetDatapool();

            /*
             * The records, the iterations and the row numbers are always required.
             */
            datapoolParam.isDataRequired = true;
            datapoolParam.isIterationRequired = true;
            datapoolParam.includeArchived = false;
            datapoolParam.showRowNumber = true;

            datapoolParam.itemId = datapoolH.getItemId().getUuidValue();
            // The record filter is applied only when both the variable and the value were found;
            // otherwise all records are returned.
            if (variableItemId != null && variableValue != null)
            {
                datapoolParam.variableItemId = variableItemId;
                datapoolParam.variableValue = variableValue;
            }

            IDatapoolRestService dpSvc = (IDatapoolRestService) getService(IDatapoolRestService.class);
            DatapoolDTO[] datapools = dpSvc.getDatapoolDTOs(datapoolParam);

            // When no datapool is returned, the result is handled as having no datapool, with a
            // single iteration.
            if (datapools == null || datapools.length == 0)
            {
                isDatapool = false;
            }
            else
            {
                // The zero-record check runs on the datapool's own record list, before any
                // filtering by datapoolRows. The message says which level supplied the criteria:
                // the test case or the script.
                if (datapools[0].getRecords().size() == 0)
                {
                    if (testCaseCriteriaExists)
                    {
                        throw new TeamRepositoryException(
                                Messages.getClientString("TestCaseLevelSectionCriteriaReturnsZeroRows"));
                    }
                    else
                    {
                        throw new TeamRepositoryException(
                                Messages.getClientString("TestScripteLevelSectionCriteriaReturnsZeroRows"));
                    }
                }
                List<VariableDTO> variables = datapools[0].getVariables();
                // Keep only the requested rows, which are 1-based.
                if (datapoolRows != null && datapoolRows.length != 0)
                {
                    List<RecordDTO> dRecords = datapools[0].getRecords();
                    // The outer loop runs over the datapool records, so the kept records follow
                    // datapool order, not the order of datapoolRows. A repeated row number adds
                    // its record once, and a number outside 1..size matches nothing. For example,
                    // rows {3, 1, 3} over 4 records keep records 1 and 3, in that order.
                    for (int ii = 0; ii < dRecords.size(); ii++)
                    {
                        for (int jj = 0; jj < datapoolRows.length; jj++)
                        {
                            if ((ii + 1) == datapoolRows[jj])
                            {
                                records.add(dRecords.get(ii));
                                break;
                            }
                        }
                    }
                }
                else
                {
                    records = datapools[0].getRecords();
                }

                /*
                 * One iteration for each selected record
                 */
                iterations = records.size();

                // More than 2000 selected records is rejected before any step result is created.
                if (iterations > 2000)
                {
                    throw new TeamRepositoryException(
                            MessageFormat.format(Messages.getClientString("TestcaseExecutionRecordRestService.19"), //$NON-NLS-1$
                                    2000));
                }

                // Map each variable name to its column index.
                Integer datapoolIndex = 0;
                for (VariableDTO variableDTO : variables)
                {
                    datapoolIdAndColumnMap.put(variableDTO.getName(), datapoolIndex);
                    datapoolIndex++;
                }
            }

        }

        // This is set before the script type is checked, so non-manual scripts also keep the
        // record count.
        resultWorkingCopy.setIterations(iterations);

        boolean datapoolUsed = false;

        /*
         * For each iteration walk through the steps of the manual execution script. A keyword step adds the
         * steps of the keyword script; any other step gets its own step result.
         */

        if (scriptState instanceof IManualExecutionScript)
        {

            ILinkService linkService = (ILinkService) getService(ILinkService.class);
            ILinkServiceLibrary linkServiceLibrary =
                    (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);

            /*
             * Evaluated once for all keywords
             */
            boolean chooseScriptFromUnassignedChannel = checkScriptSelectionFromUnassginedChannelAllowed(processArea);

            IManualExecutionScript manual = (IManualExecutionScript) scriptState;

            IExecutionElement2Service elem2Service =
                    (IExecutionElement2Service) getService(IExecutionElement2Service.class);

            IManualExecutionScriptStepLookupService lookupService =
                    (IManualExecutionScriptStepLookupService) getService(IManualExecutionScriptStepLookupService.class);
            IManualExecutionScriptStepLookup lookup = lookupService
                    .findScriptStepLookupByScript_StateId(manual, CommonUtils.resolveStateId(scriptState, rSvc));

            List<IExecutionElement2Helper> helpers = lookup.getElement2Helpers();

            // A manual script without steps cannot produce a result, so the call fails.
            if (helpers == null || helpers.size() == 0)
            {
                throw new TeamRepositoryException(Messages.getClientString("ExecutionNoStepInScript"));
            }

            /*
             * Marks the steps that reference the datapool.
             */
            boolean datapoolUsedElements[] = new boolean[helpers.size()];


            /*
             * Caches, for each keyword, whether it references the datapool.
             */
            Map<UUID, boolean[]> keywordDatapoolUseMap = new HashMap<UUID, boolean[]>();

            if (isDatapool)
            {
                int elementIndex = 0;

                /*
                 * Find out which steps and keywords reference the datapool.
                 */
                for (IExecutionElement2Helper helper : helpers)
                {
                    IExecutionElement2 element = elem2Service.getExecutionElement2State(helper);

                    IItemHandle keywordH = element.getKeyword();
                    if (keywordH != null)
                    {
                        /*
                         * Each keyword is checked only once.
                         */
                        if (keywordDatapoolUseMap.get(keywordH.getItemId()) == null)
                        {
                            if (updateDpUseInKeyowrds(rSvc, linkServiceLibrary, keywordDatapoolUseMap, element,
                                    channelH, processArea))
                            {
                                datapoolUsed = true;
                            }
                        }
                    }
                    else
                    {
                        /*
                         * A datapool link on the step means that the step references the datapool.
                         */
                        IReference sourceRef = IReferenceFactory.INSTANCE.createReferenceToItem(element);
                        int size = linkServiceLibrary
                                .findLinksBySource("com.ibm.rqm.datapool.linkType.executionElement", sourceRef)
                                .getResultSize();
                        if (size > 0)
                        {
                            datapoolUsedElements[elementIndex] = true;
                            datapoolUsed = true;
                        }
                    }

                    elementIndex++;
                }

                /*
                 * Without any datapool reference a single iteration is enough.
                 */
                if (datapoolUsed == false)
                {
                    iterations = 1;
                    resultWorkingCopy.setIterations(iterations);
                }
            }


            RecordDTO recordDTO = null;
            IExecutionScriptService scriptSvc = null;
            IKeywordRestService kSvc = (IKeywordRestService) getService(IKeywordRestService.class);
            IExecutionResultService erSvc = (IExecutionResultService) getService(IExecutionResultService.class);
            for (int iter = 0; iter < iterations; iter++)
            {

                if (isDatapool)
                {
                    // Always in range, because iterations never exceeds records.size().
                    recordDTO = records.get(iter);
                }


                int elementIndex = 0;

                for (IExecutionElement2Helper helper : helpers)
                {
                    IExecutionElement2 executionElement = elem2Service.getExecutionElement2State(helper);
                    IItemHandle keywordItemH = executionElement.getKeyword();




                    if (keywordItemH != null && executionElement.getElementType()
                            .equals(IManualExecutionScript.KEYWORD_ELEMENT_TYPE))
                    {
                        /*
                         * Call the keyword logic here.
                         */
                        KeywordCache keyCache = null;

                        UUID keywordItemId = keywordItemH.getItemId();

                        keyCache = keywordMap.get(keywordItemId);

                        // Each keyword is resolved once per call and reused for every step and
                        // every iteration that refers to it.
                        if (keyCache == null)
                        {
                            IExecutionScript keywordScript = null;

                            IKeyword keyword = null;
                            IKeywordHandle keyH = (IKeywordHandle) IKeyword.ITEM_TYPE.createItemHandle(keywordItemH.getItemId(), null);
                            keyword = (IKeyword) rSvc.fetchItem(keyH, IRepositoryItemService.COMPLETE);

                            keyCache = new KeywordCache();
                            // The entry is stored before its script is resolved. If resolution
                            // throws, the whole generation fails, so no half-filled entry is ever
                            // used.
                            keywordMap.put(keywordItemId, keyCache);
                            keyCache.keyword = keyword;


                            IVersionedExecutionScriptHandle vScriptH = null;

                            // this will only happen the first time the keyword is encountered.
                            if (scriptSvc == null)
                            {
                                scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
                            }

                            /*
                             * If the channel is null then simply get the default V-script. Otherwise if the
                             * channel has been specified then you need to get the script from the channel.
                             */
                            if (channelH == null)
                            {
                                vScriptH = keyword.getVDefaultScript();
                                if (vScriptH == null)
                                {
                                    throw new TeamRepositoryException(MessageFormat.format(
                                            Messages.getClientString("KeywordNotHavingDefaultScript"), //$NON-NLS-1$
                                            keyword.getName()));
                                }
                            }
                            else
                            {
                                // With a channel, the channel's script is used first. The
                                // unassigned default is used only when the process area allows it,
                                // and a missing script otherwise fails the call.
                                vScriptH = kSvc.getDefaultScriptForChannel(keyword, channelH);

                                if (vScriptH == null)
                                {
                                    if (!chooseScriptFromUnassignedChannel)
                                    {
                                        Channel channel = (Channel) rSvc.fetchItem(channelH, null);
                                        throw new TeamRepositoryException(MessageFormat.format(
                                                Messages.getClientString("KeywordChannelNotHavingDefaultScript"), //$NON-NLS-1$
                                                keyword.getName(), channel.getName()));
                                    }
                                    else
                                    {
                                        vScriptH = keyword.getVDefaultScript();
                                        if (vScriptH == null)
                                        {
                                            Channel channel = (Channel) rSvc.fetchItem(channelH, null);
                                            throw new TeamRepositoryException(MessageFormat.format(
                                                    Messages.getClientString(
                                                            "KeywordChannelAndUnassignedNotHavingDefaultScript"), //$NON-NLS-1$
                                                    keyword.getName(), channel.getName()));
                                        }
                                    }
                                }
                            }

                            if (vScriptH != null)
                            {
                                keywordScript = scriptSvc.getExecutionScriptByHandle(vScriptH);
                                keyCache.keywordScript = keywordScript;

                                if (keywordScript instanceof IManualExecutionScript)
                                {
                                    // Any entry for the keyword in the map counts as datapool use,
                                    // whatever its boolean values hold.
                                    boolean usesDatapool = keywordDatapoolUseMap.get(keyword.getItemId()) == null ? false : true;
                                    if (usesDatapool && datapoolH != null)
                                    {
                                        keyCache.keyDatapoolMap = datapoolIdAndColumnMap;
                                        keyCache.keyDatapoolRecords = records;
                                    }
                                }
                            }
                        }

                        addKeywordSteps(rSvc, resultWorkingCopy, executionElement, keyCache, iter,
                                resultStepStateId, keywordDatapoolUseMap.get(keywordItemId), replaceExecutionVars,
                                recordDTO, resolveStepRequirements, linkService, linkServiceLibrary);
                    }
                    else
                    {
                        if (executionElement.getElementType() != null && executionElement.getElementType()
                                .equals("com.ibm.rqm.execution.common.elementtype.verification")) //$NON-NLS-1$
                        {
                            LogUtils.error("com.ibm.rqm.execution.service", //$NON-NLS-1$
                                    "EXEC_SCRIPT_DEPRECATED_STEPTYPE_ERROR", //$NON-NLS-1$
                                    new Object[] { manual.getName() });
                            throw new TeamRepositoryException(
                                    LogUtils.getMessage("com.ibm.rqm.execution.service", //$NON-NLS-1$
                                            "EXEC_SCRIPT_DEPRECATED_STEPTYPE_ERROR", new Object[] { manual.getName() })); //$NON-NLS-1$
                        }
                        else
                        {
                            IExecutionElementResult stepResult =
                                    (IExecutionElementResult) IExecutionElementResult.ITEM_TYPE.createItem();
                            if (recordDTO != null)
                            {
                                // The first cell holds the row number because showRowNumber is
                                // requested above. Integer.parseInt throws NumberFormatException
                                // if that cell is not numeric.
                                String rowNumber = ((CellDTO) recordDTO.getCells().get(0)).getValue();
                                stepResult.setDatapoolRowNumber(Integer.parseInt(rowNumber));
                            }
                            stepResult.setStepType(executionElement.getElementType());


                            List<IExecutionVariableHandle> variables = executionElement.getExecutionVariables();
                            boolean hasExecVar = false;
                            if (variables != null && variables.size() > 0)
                            {
                                hasExecVar = true;
                            }

                            IContent description = executionElement.getContent();
                            if (description != null)
                            {
                                String descr = fromIContent(description);
                                if (hasExecVar)
                                {
                                    // Unescaping and project variable replacement happen only for
                                    // steps that declare execution variables, and before the
                                    // datapool substitution below.
                                    descr = CommonUtils.unescape(descr);
                                    descr = CommonUtils.unEscapeUnicode(descr);
                                    descr = ExecutionVariableUtil.replaceProjectExecutionVariables(descr, null, true,
                                            rSvc);
                                }
                                if (descr != null && descr.trim().length() > 0)
                                {
                                    // Datapool and variable substitution runs when
                                    // replaceExecutionVars is set, or when the step itself links
                                    // to the datapool. The result is passed in only when
                                    // replaceExecutionVars is set.
                                    if (replaceExecutionVars || (datapoolUsed && datapoolUsedElements[elementIndex]))
                                    {
                                        descr = ExecutionRestServiceUtil.replaceDatapoolAndVariables(descr,
                                                datapoolIdAndColumnMap, recordDTO,
                                                replaceExecutionVars ? resultWorkingCopy : null, rSvc, erSvc);
                                    }
                                    stepResult.setDescription(createIContent(descr, "application/xhtml+xml")); //$NON-NLS-1$
                                }
                            }

                            IContent expResult = executionElement.getExpectedResult();
                            if (expResult != null)
                            {
                                String expectedResult = fromIContent(expResult);
                                if (hasExecVar)
                                {
                                    expectedResult = CommonUtils.unescape(expectedResult);
                                    expectedResult = CommonUtils.unEscapeUnicode(expectedResult);
                                    expectedResult = ExecutionVariableUtil.replaceProjectExecutionVariables(expectedResult,
                                            null, true, rSvc);
                                }
                                if (expectedResult != null && expectedResult.trim().length() > 0)
                                {
                                    if (replaceExecutionVars || (datapoolUsed && datapoolUsedElements[elementIndex]))
                                    {
                                        expectedResult = ExecutionRestServiceUtil.replaceDatapoolAndVariables(
                                                expectedResult, datapoolIdAndColumnMap, recordDTO,
                                                replaceExecutionVars ? resultWorkingCopy : null, rSvc, erSvc);
                                    }
                                    stepResult
                                            .setExpectedResult(createIContent(expectedResult, "application/xhtml+xml")); //$NON-NLS-1$
                                }
                            }
                            ExecutionResultUtil.setCustomAttributeInStepResult(stepResult, executionElement, rSvc);
                            stepResult.setKeywordType(KeywordStepType.NOTKEYWORD_LITERAL);
                            // The start time is 0 and the end time is the creation time, so the
                            // step result carries no real duration.
                            stepResult.setStartTime(0);
                            stepResult.setEndTime(System.currentTimeMillis());
                            // The tester is recorded only when the step state is something other
                            // than not run.
                            if (!resultStepStateId.equals(IExecutionResultStateService.DefaultExecutionState.NOTRUN.getId()))
                            {
                                stepResult.setTestedBy(getAuthenticatedContributor());
                            }
                            stepResult.setResult(resultStepStateId);

                            stepResult.setComment2(executionElement.getComment());
                            stepResult.setCompare(executionElement.getCompare());
                            stepResult.getAttachments().addAll(executionElement.getAttachments());
                            // The item is saved before it is added, so the result refers to the
                            // stored step result.
                            stepResult = (IExecutionElementResult) TransactionUtils.saveItem(rSvc, stepResult);

                            resultWorkingCopy.addStepResult(stepResult);

                            if (resolveStepRequirements)
                            {
                                createStepResult2RequirementLink(linkService, linkServiceLibrary, executionElement,
                                        stepResult);
                            }
                        }
                    }

                    elementIndex++;
                }

            }
        }
    }

    private void createStepResult2RequirementLink(ILinkService linkService,
            ILinkServiceLibrary linkServiceLibrary, IExecutionElement2 executionElement,
            IExecutionElementResult stepResult) throws TeamRepositoryException
    {
        // Only item references are copied to the step result. A link whose target is not an item
        // reference is skipped. Each new link keeps the requirement summary stored as the
        // reference comment.
        List<ILink> existingCalmReqLinks = Util.findLinksFrom("com.ibm.rqm.calmrequirement.linkType.testStep", //$NON-NLS-1$
                executionElement.getItemHandle(), linkServiceLibrary);
        for (ILink link : existingCalmReqLinks)
        {

            IReference targetRef = link.getTargetRef();
            if (targetRef.isItemReference())
            {
                IItemReference ref = (IItemReference) link.getTargetRef();
                String reqSummary = ref.getComment();

                IItemReference source = IReferenceFactory.INSTANCE.createReferenceToItem(stepResult);
                IItemReference target = IReferenceFactory.INSTANCE.createReferenceToItem(
                        ref.getReferencedItem(), reqSummary);
                ILink newlink = ILinkFactory.INSTANCE.createLink("com.ibm.rqm.calmrequirement.linkType.testResultStep", //$NON-NLS-1$
                        source, target);

                linkService.saveAuditableLinkInTxn(newlink);
            }
        }
    }
	
	private void addKeywordSteps(final IRepositoryItemService rSvc, 
			IExecutionResult resultWorkingCopy, 
			IExecutionElement2 executionElement, 
			KeywordCache keyCache, 
			int iter, 
			String resultStepStateId, 
			final boolean[] datapoolUsedElements,
			final boolean replaceExecutionVars,
			final RecordDTO recordDTO,
			final boolean resolveStepRequirements,
			ILinkService linkService, 
			ILinkServiceLibrary linkServiceLibrary) throws TeamRepositoryException {
		// Adds the steps of the keyword script to the execution result
			String rowNumber = "";
			if(recordDTO != null)
				rowNumber = ((CellDTO) recordDTO.getCells().get(0)).getValue();
				
		if (keyCache.keywordScript instanceof IManualExecutionScript) {		
			IManualExecutionScript manualScript = (IManualExecutionScript)keyCache.keywordScript;
						
			// Process the keyword steps
			IManualExecutionScriptStepLookupService lookupSvc = 
					(IManualExecutionScriptStepLookupService)getService(IManualExecutionScriptStepLookupService.class);
			IExecutionElement2Service elem2Svc = 
					(IExecutionElement2Service)getService(IExecutionElement2Service.class);
			IExecutionResultService erSvc = (IExecutionResultService)getService(IExecutionResultService.class);
			
			IManualExecutionScriptStepLookup lookup = 
					lookupSvc.findScriptStepLookupByScript_StateId(manualScript, CommonUtils.resolveStateId(manualScript, rSvc));
			
			List<IExecutionElement2Helper> helpers = lookup.getElement2Helpers();
			
			IExecutionElementResult keyStepResult = (IExecutionElementResult)IExecutionElementResult.ITEM_TYPE.createItem();
			keyStepResult.setStepType(executionElement.getElementType());
			keyStepResult.setDescription(createIContent(keyCache.keyword.getName(), "application/xhtml+xml")); 
			keyStepResult.setKeywordType(KeywordStepType.MANUALKEYWORD_LITERAL);
			keyStepResult.setStartTime(0);
			keyStepResult.setEndTime(System.currentTimeMillis());
			if (!resultStepStateId.equals(IExecutionResultStateService.DefaultExecutionState.NOTRUN.getId())) {
				keyStepResult.setTestedBy(getAuthenticatedContributor());
			}
			keyStepResult.setResult(resultStepStateId);
			if(!rowNumber.equals(""))
				keyStepResult.setDatapoolRowNumber(Integer.parseInt(rowNumber));
			keyStepResult = (IExecutionElementResult)TransactionUtils.saveItem(rSvc, keyStepResult);
			resultWorkingCopy.addStepResult(keyStepResult);
						
			int index = 0;
			for (IExecutionElement2Helper helper : helpers) {
				IExecutionElement2 keyElement = elem2Svc.getExecutionElement2State(helper);
				if (keyElement.getElementType() != null && keyElement.getElementType().equals("com.ibm.rqm.execution.common.elementtype.verification")) {
					LogUtils.error("com.ibm.rqm.execution.service", "EXEC_SCRIPT_DEPRECATED_STEPTYPE_ERROR", 
							new Object[] { manualScript.getName()}); 
					throw new TeamRepositoryException(LogUtils.getMessage("com.ibm.rqm.execution.service", "EXEC_SCRIPT_DEPRECATED_STEPTYPE_ERROR", 
							new Object[] { manualScript.getName()}));
				}
				
				IExecutionElementResult stepResult = (IExecutionElementResult) IExecutionElementResult.ITEM_TYPE.createItem();
				stepResult.setStepType(keyElement.getElementType());		
				stepResult.setComment2(keyElement.getComment());
				stepResult.setCompare(keyElement.getCompare());
				
				stepResult.setStartTime(0);
				stepResult.setEndTime(System.currentTimeMillis());
				if (!resultStepStateId.equals(IExecutionResultStateService.DefaultExecutionState.NOTRUN.getId())) {
					stepResult.setTestedBy(getAuthenticatedContributor());
				}
				stepResult.setResult(resultStepStateId);
				stepResult.getAttachments().addAll(keyElement.getAttachments());
				
				// Copy the <id,value> custom attribute pairs to the step result.
				ExecutionResultUtil.setCustomAttributeInStepResult(stepResult, keyElement, rSvc);
				
				List<IExecutionVariableHandle> variables = keyElement.getExecutionVariables();
				boolean hasExecVar = false;
				if (variables != null && variables.size() > 0)
					hasExecVar = true;
				
				// It may be a nested keyword step
				IItemHandle nestedKeyH = keyElement.getKeyword();
				if (nestedKeyH != null) {
					IKeyword nestedKeyword = (IKeyword)rSvc.fetchItem(nestedKeyH, new String [] {IKeyword.NAME_PROPERTY});
					stepResult.setDescription(createIContent(nestedKeyword.getName(), "application/xhtml+xml")); 
					stepResult.setKeywordType(KeywordStepType.NESTEDKEYWORD_LITERAL);
				} else {			
					IContent keyContent = keyElement.getContent();
					if (keyContent != null) {
						String description = fromIContent(keyContent);
						if(hasExecVar) {
							description = CommonUtils.unescape(description);
							description = CommonUtils.unEscapeUnicode(description);
							description = ExecutionVariableUtil.replaceProjectExecutionVariables(description, null, true, rSvc);
						}
						
						boolean isDatapoolUsed = keyCache.keyDatapoolMap != null && datapoolUsedElements[index];							
						if (replaceExecutionVars || isDatapoolUsed) {
							try {
	                            description = ExecutionRestServiceUtil.replaceDatapoolAndVariables(description, keyCache.keyDatapoolMap, 
	                            		isDatapoolUsed ? keyCache.keyDatapoolRecords.get(iter) : null, 
	                            		replaceExecutionVars ? resultWorkingCopy : null, rSvc, erSvc);
	                        } catch (IndexOutOfBoundsException e) {
	                            log.warn(MessageFormat.format(Messages.getClientString("TestcaseExecutionRecordRestService.21"), //$NON-NLS-1$
	                                    resultWorkingCopy.getName()));
	                        }
                        } 
						
						stepResult.setDescription(createIContent(description, "application/xhtml+xml")); 
					}		
					
					IContent expectedResult = keyElement.getExpectedResult();
					if (expectedResult != null) {
						String sExpectedResult = fromIContent(expectedResult);
						if(hasExecVar) {
							sExpectedResult = CommonUtils.unescape(sExpectedResult);
							sExpectedResult = CommonUtils.unEscapeUnicode(sExpectedResult);
							sExpectedResult = ExecutionVariableUtil.replaceProjectExecutionVariables(sExpectedResult, null, true, rSvc);
						}
						
						boolean isDatapoolUsed = keyCache.keyDatapoolMap != null && datapoolUsedElements[index];						
						if (replaceExecutionVars || isDatapoolUsed) {
                            try {
                                sExpectedResult = ExecutionRestServiceUtil.replaceDatapoolAndVariables(sExpectedResult, keyCache.keyDatapoolMap, 
                                		isDatapoolUsed ? keyCache.keyDatapoolRecords.get(iter) : null, 
	                                    replaceExecutionVars ? resultWorkingCopy : null, rSvc, erSvc);
                            } catch (IndexOutOfBoundsException e) {
                                log.warn(MessageFormat.format(Messages.getClientString("TestcaseExecutionRecordRestService.21"), //$NON-NLS-1$
                                        resultWorkingCopy.getName()));
                            }
                        }	
						stepResult.setExpectedResult(createIContent(sExpectedResult, "application/xhtml+xml")); 
					}
					
					stepResult.setKeywordType(KeywordStepType.KEYWORDSTEP_LITERAL);
				}
				
				if(!rowNumber.equals(""))
					stepResult.setDatapoolRowNumber(Integer.parseInt(rowNumber));
				stepResult = (IExecutionElementResult)TransactionUtils.saveItem(rSvc, stepResult);
				resultWorkingCopy.addStepResult(stepResult);
				
				if (resolveStepRequirements) {
					createStepResult2RequirementLink(linkService, linkServiceLibrary, keyElement, stepResult);	
				}
				
				index++;
											
			}
			
		} else {
			// Remotely defined keyword script
			IRemoteExecutionScript remoteScript = (IRemoteExecutionScript)keyCache.keywordScript;
			
			// Create a step result to represent remote script
			IExecutionElementResult stepResult = (IExecutionElementResult) IExecutionElementResult.ITEM_TYPE.createItem();
			stepResult.setStepType(IManualExecutionScript.KEYWORD_ELEMENT_TYPE);
			stepResult.setStartTime(0);
			stepResult.setEndTime(0);
			if (!resultStepStateId.equals(IExecutionResultStateService.DefaultExecutionState.NOTRUN.getId())) {
				stepResult.setTestedBy(getAuthenticatedContributor());
			}
			stepResult.setKeywordType(KeywordStepType.REMOTEKEYWORD_LITERAL);
			stepResult.setResult(resultStepStateId);
			stepResult.setDescription(createIContent(keyCache.keyword.getName(), "application/xhtml+xml")); 
			
			IPropertyEntry propObject = (IPropertyEntry)IPropertyEntry.HELPER_TYPE.createHelper();
			propObject.setKey("scriptId"); //$NON-NLS-1$
			propObject.setValue(String.valueOf(remoteScript.getId()));
			propObject.setPropertyType("keyword"); //$NON-NLS-1$
			
			stepResult.getProperties().add(propObject);
			
			propObject = (IPropertyEntry)IPropertyEntry.HELPER_TYPE.createHelper();
			propObject.setKey("scriptStateId"); //$NON-NLS-1$
			propObject.setValue(CommonUtils.resolveStateIdValue(remoteScript, rSvc));
			propObject.setPropertyType("keyword"); //$NON-NLS-1$
			stepResult.getProperties().add(propObject);
			
			if(!rowNumber.equals(""))
				stepResult.setDatapoolRowNumber(Integer.parseInt(rowNumber));
			stepResult = (IExecutionElementResult)TransactionUtils.saveItem(rSvc, stepResult);
			resultWorkingCopy.getStepResults().add(stepResult);			
		}		
	}
	
	
	private ExecutionResultDTO[] executionResultsToDTO(IExecutionResultHandle[] resultHandles, 
			boolean includeArchived, final boolean resolveMinResult) 			
			throws TeamRepositoryException {
		
		final List<ExecutionResultDTO> resultDTOs = new ArrayList<ExecutionResultDTO>();
		ItemVisitor iv = new ItemVisitor() {
			@Override
			public void processItem(IItem item) throws TeamRepositoryException {
				IExecutionResult executionResult = (IExecutionResult)item;
				if (!executionResult.isArchived() || includeArchived) {
					IExecutionResultRestService errSvc = 
						(IExecutionResultRestService)TestcaseExecutionRecordRestService.this.getService(IExecutionResultRestService.class);
					
					// Use default parameter values
					IExecutionResultRestService.ParamsToExecResultDTO dtoParams = new IExecutionResultRestService.ParamsToExecResultDTO();
					
					ExecutionResultDTO [] rdtos = null;
					if(resolveMinResult)
						rdtos = errSvc.toMinimalDTO(new IExecutionResult[] { executionResult });
					else
						rdtos = errSvc.toDTO(new IExecutionResult[] { executionResult }, dtoParams);
					
					resultDTOs.add(rdtos[0]);
				}
			}
		};
		IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);	
		iv.fetchAndProcess(resultHandles, rSvc);
		
		return resultDTOs.toArray(new ExecutionResultDTO[resultDTOs.size()]);
	}
	
	@Override
	public ExecutionWorkItemSummaryDTO getExecutionWorkItemByItemId(ParametersGetExecWorkItem params)
	throws TeamRepositoryException {
		if (params.itemId != null) {
			ITestcaseExecutionRecordHandle workItemHandle = 
				(ITestcaseExecutionRecordHandle)ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(params.itemId, params.ewiStateId);
			if (workItemHandle != null) {
				ITestcaseExecutionRecord executionWorkItem = 
						(ITestcaseExecutionRecord)getItemService().fetchItem(workItemHandle, null);
				
				IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
			
				IProjectAreaHandle ewiProjectArea = 
					ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(executionWorkItem.getProcessArea());
				
				if (!(projectArea.getItemId().getUuidValue().equals(ewiProjectArea.getItemId().getUuidValue())))
					throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_6")); //$NON-NLS-1$
								
				IExecutionResultRestService.ParamsToExecResultDTO paramResults = new IExecutionResultRestService.ParamsToExecResultDTO();
				paramResults.resolveTestPlanSections = params.resolveTestPlanSections;
				return executionWorkItemToSummaryDTO(executionWorkItem, params.resolveResults, false, paramResults);
			}
		}
		
		return null;
	}

	@Override
	public int postArchiveEWIsForTCs(ParamsArchiveEWIsForTC params) throws TeamRepositoryException {
		IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
		int nModified = 0;
		if (params.testCaseItemIds != null) {
			IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
			ITestcaseExecutionRecord[] ewis = getTestcaseExecutionRecordService().findAllExecutionWorkitemsByTestCases(
					params.testCaseItemIds, false, projectArea);
			for (ITestcaseExecutionRecord ewi : ewis) {
				if (params.archive != ewi.isArchived()) {
					nModified++;
					archiveEWI(ewi, params.archive, rSvc);
				}
			}
		}
		
		return nModified;
	}
	
	@Override
	public int postArchiveEWI(ParamsArchive params) throws TeamRepositoryException {
		boolean multiple = RestUtils.isParameterSet(params.uuid_ewis);
		if (!RestUtils.isParameterSet(params.uuid_ewi) && !multiple) return 0;
		String[] uuids;
		String[] stateIds;
		if (multiple) {
			uuids = params.uuid_ewis;
			stateIds = params.ewiStateIds;
		} else {
			uuids = new String[] { params.uuid_ewi };
			stateIds = new String[] { params.ewiStateId };
		}
		IProjectAreaHandle projectArea = null;
		IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);	
		IPermissionService pSvc = (IPermissionService)getService(IPermissionService.class);
		int nModified = 0;
		int nUuids = uuids.length;
		List<IItemHandle> handleList = new ArrayList<IItemHandle>();
		if (stateIds == null || stateIds.length < uuids.length) {
			stateIds = null;
		}
		for (int i = 0; i < nUuids; i++) {
			String uuid = uuids[i];
			String stateId = stateIds == null ? null : stateIds[i];
			IItemHandle handle = getItemHandle(ITestcaseExecutionRecord.ITEM_TYPE, uuid, stateId);
			handleList.add(handle);
		}
		int cursor = 0;
		// Fetch the items in chunks of at most 2048 handles
		while (cursor < nUuids) {
			int toIndex = Math.min(cursor + 2048, nUuids);
			IItemHandle[] handleChunk = handleList.subList(cursor, toIndex)
			        .toArray(new IItemHandle[toIndex - cursor]);
			IItem[] items = rSvc.fetchItems(handleChunk, IRepositoryItemService.COMPLETE);
			int nItems = items.length;
			for (int i = 0; i < nItems; i++) {
				ITestcaseExecutionRecord ewi = (ITestcaseExecutionRecord) items[i];
				if (params.archive != ewi.isArchived()) {
				   nModified++;
				   IProjectAreaHandle p = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(ewi.getProcessArea());
				   if (projectArea == null || !p.getItemId().equals(projectArea.getItemId())) {
				      pSvc.assertPermissionProcessAreaHandle(ewi.getProcessArea(), 
					   "com.ibm.rqm.execution.ewi.save", "archive");  //$NON-NLS-1$//$NON-NLS-2$
				      projectArea = p;
				   }
				   
				   archiveEWI(ewi, params.archive, rSvc);		
				}
			}
			cursor = toIndex;
		}
		return nModified;
	}

    /**
     * Sets the archived flag on one execution record inside a single non-read-only transaction.
     * When archiving, every non-archived result of that record is archived with it, and one audit
     * event and one TRS event are recorded for each saved item.
     */
    private void archiveEWI(final ITestcaseExecutionRecord ewi, boolean archive, IRepositoryItemService rSvc) throws TeamRepositoryException {
        ITransactionService transactionService = (ITransactionService) getService(ITransactionService.class);
        final IRepositoryItemService _rSvc = rSvc;
        transactionService.runInTransaction(false, new ITransactionRunnable<ITestcaseExecutionRecord>() {
            public ITestcaseExecutionRecord run() throws TeamRepositoryException {
                IPermissionService pSvc = (IPermissionService) getService(IPermissionService.class);
                IAuditEventService auditEventSvc = (IAuditEventService) getService(IAuditEventService.class);
                ITrsEventService trsEventSvc = (ITrsEventService) getService(ITrsEventService.class);
                IExecutionResultService execResultSvc = (IExecutionResultService) getService(IExecutionResultService.class);

                // The save permission is asserted before the working copy is touched. A caller
                // without the "archive" action therefore fails before any save or event is
                // created.
                pSvc.assertPermissionProcessAreaHandle(ewi.getProcessArea(), "com.ibm.rqm.execution.ewi.save",
                        "archive");

                ITestcaseExecutionRecord workingCopy = (ITestcaseExecutionRecord) ewi.getWorkingCopy();
                workingCopy.setArchived(archive);
                // Events are raised with the handle returned by the save, not the old one, so they
                // point at the new state of the item.
                IItemHandle ewiSavedHandle = _rSvc.saveItemInTxn(workingCopy);

                if (archive) {
                    ((IAuditEventService) getService(IAuditEventService.class)).createItemArchivedEvent(ewiSavedHandle, workingCopy
                            .getName());
                    ((ITrsEventService) getService(ITrsEventService.class)).createItemArchivedEvent(ewiSavedHandle, workingCopy
                            .getProcessArea());

                    // get the project area
                    IProjectAreaHandle projectArea = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(
                            workingCopy.getProcessArea());
                    IExecutionResultHandle[] erhs = ((IExecutionResultService) getService(IExecutionResultService.class))
                            .findExecutionResultWithTestcaseExecutionRecord((ITestcaseExecutionRecordHandle) workingCopy.getItemHandle(),
                                    false, projectArea);

                    // Batch fetching of ExecutionResults
                    List<IExecutionResultHandle> erHandles = Arrays.asList(erhs);
                    final int nER = erHandles.size();
                    // Result handles are fetched in chunks of at most 2048 so a record with many
                    // results never loads them all in one call. The step and the bound both use
                    // Math.min, so with 5000 handles the chunks are [0,2048), [2048,4096) and
                    // [4096,5000), and the loop ends once the cursor reaches 5000. With no results
                    // the loop body never runs.
                    for (int cursorER = 0; cursorER < nER; cursorER = Math.min(cursorER + 2048, nER)) {
                        final int toIndexER = Math.min(cursorER + 2048, nER);
                        IItemHandle[] handleChunkER = erHandles.subList(cursorER, toIndexER).toArray(
                                new IItemHandle[toIndexER - cursorER]);
                        IItem[] itemsER = _rSvc.fetchItems(handleChunkER, IRepositoryItemService.COMPLETE);
                        int nErChunk = itemsER.length;
                        for (int j = 0; j < nErChunk; j++) {
                            IExecutionResult er = (IExecutionResult) itemsER[j];
                            // Permission is checked on each result's own process area before it is
                            // changed. A denial in any chunk throws, and because everything here
                            // runs in one transaction, the record and the results already saved
                            // are not committed.
                            pSvc.assertPermissionProcessAreaHandle(er.getProcessArea(), "com.ibm.rqm.execution.result.save",
                                    "archive");
                            er = (IExecutionResult) er.getWorkingCopy();
                            er.setArchived(true);
                            IItemHandle erSavedHandle = _rSvc.saveItemInTxn(er);
                            auditEventSvc.createItemArchivedEvent(erSavedHandle, er.getName());
                            trsEventSvc.createItemArchivedEvent(erSavedHandle, er.getProcessArea());
                            // Archiving only goes one way here: results are archived together with
                            // their record, but unarchiving the record (archive false) leaves its
                            // results as they are.
                            execResultSvc.createStepResultsEvent(er, true);
                        }
                    }
                }
                return null;
            }
        });
    }

    /**
     * Applies one bulk change to many execution records. When currentResult is set, each record
     * gets a new execution result; otherwise each record's attributes are updated. The parallel
     * arrays (ewiItemIds, ewiStateIds, scriptItemids and the optional componentUUIDs) are indexed
     * together and must be at least as long as ewiItemIds.
     */
    public ExecutionWorkItemSummaryDTO[] postBulkChangeTER(ITestcaseExecutionRecordRestService.ParamsPostBulkChangeWorkItem params) throws TeamRepositoryException {
        if (params.currentResult != null) {
            // Execute each record with the new result in one transaction
            ((ITransactionService) getService(ITransactionService.class)).runInTransaction(false,
                    new ITransactionRunnable<Integer>() {
                        public Integer run() throws TeamRepositoryException {
                            int count = 0;
                            for (int index = 0; index < params.ewiItemIds.length; index++) {
                                ITestcaseExecutionRecordRestService.ParametersPostExecute ParamsPost = new ITestcaseExecutionRecordRestService.ParametersPostExecute();
                                ParamsPost.ewiItemId = params.ewiItemIds[index];
                                ParamsPost.state = params.currentResult;
                                ParamsPost.ewiStateId = params.ewiStateIds[index];
                                // A script id of "-1" or an unset value leaves scriptItemid unset
                                // for that record.
                                if (RestUtils.isParameterSet(params.scriptItemids[index])
                                        && !"-1".equals(params.scriptItemids[index])) {
                                    ParamsPost.scriptItemid = UUID.valueOf(params.scriptItemids[index]);
                                }
                                // componentUUIDs is optional as a whole, and it can also be unset
                                // for a single entry.
                                if (RestUtils.isParameterSet(params.componentUUIDs)
                                        && RestUtils.isParameterSet(params.componentUUIDs[index])) {
                                    ParamsPost.componentUUID = params.componentUUIDs[index];
                                }
                                ParamsPost.projectArea = params.projectArea;
                                ParamsPost.teamArea = params.teamArea;
                                ParamsPost.notes = params.notes;
                                ParamsPost.owner = params.owner;
                                ParamsPost.workflowState = params.workflowState;
                                ParamsPost.resultName = params.resultName;
                                ParamsPost.buildRecordItemId = params.buildRecordItemId;
                                ParamsPost.categories = params.categories;
                                ParamsPost.sortableCategories = params.sortableCategories;
                                ParamsPost.customAttributesJson = params.customAttributesJson;
                                // Result resolution is turned off for each record; summaries, when
                                // they are wanted, are built once after the loop.
                                ParamsPost.resolveResult = false;
                                ParamsPost.isWebUI = params.isWebUI;
                                ParamsPost.execResultCustomAttributesJson = params.execResultCustomAttributesJson;
                                ParamsPost.pointsAttemptedPercent = params.pointsAttemptedPercent;
                                ParamsPost.pointsBlockedPercent = params.pointsBlockedPercent;
                                ParamsPost.pointsFailedPercent = params.pointsFailedPercent;
                                ParamsPost.pointsInconclusivePercent = params.pointsInconclusivePercent;
                                ParamsPost.pointsPassedPercent = params.pointsPassedPercent;
                                ParamsPost.pointsDeferredPercent = params.pointsDeferredPercent;
                                ParamsPost.pointsPermFailedPercent = params.pointsPermFailedPercent;
                                ParamsPost.channelId = params.channelId;
                                postExecuteDTO(ParamsPost);
                                count++;
                            }
                            return count;
                        }
                    });
            // Summaries are built only when they are requested and at most 10 records were
            // changed; otherwise null is returned even though the results were saved. The records
            // are re-fetched after the transaction, so the summaries show the committed state with
            // resolved rollup results.
            if (params.resolveChangedTER && params.ewiItemIds.length <= 10) {
                List<ExecutionWorkItemSummaryDTO> ewis = new ArrayList<ExecutionWorkItemSummaryDTO>(params.ewiItemIds.length);
                ItemVisitor terVisitor = new ItemVisitor() {
                    public void processItem(IItem item) throws TeamRepositoryException {
                        ITestcaseExecutionRecord executionWorkItem = (ITestcaseExecutionRecord) item;
                        IExecutionResultRestService.ParamsToExecResultDTO paramResults = new IExecutionResultRestService.ParamsToExecResultDTO();
                        paramResults.resolveRollupResult = true;
                        ewis.add(executionWorkItemToSummaryDTO(executionWorkItem, false, false, paramResults));
                    }
                };
                IItemHandle[] ewiHandles = new IItemHandle[params.ewiItemIds.length];
                for (int i = 0; i < params.ewiItemIds.length; i++) {
                    ewiHandles[i] = ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(params.ewiItemIds[i], null);
                }
                IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
                terVisitor.fetchAndProcess(ewiHandles, rSvc);
                return ewis.toArray(new ExecutionWorkItemSummaryDTO[ewis.size()]);
            }
            return null;
        }

        // Attribute-only path: each record is saved on its own through postWorkItemEx, not inside
        // a shared transaction, so records saved before a failure stay saved.
        ITestcaseExecutionRecord[] ewis = new ITestcaseExecutionRecord[params.ewiItemIds.length];
        int i = 0;
        while (i < params.ewiItemIds.length) {
            ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem ParamsPost = new ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem();
            ParamsPost.itemId = params.ewiItemIds[i];
            ParamsPost.ewiStateId = params.ewiStateIds[i];
            ParamsPost.projectArea = params.projectArea;
            ParamsPost.teamArea = params.teamArea;
            ParamsPost.testPhase = params.testPhase;
            ParamsPost.testConfig = params.testConfig;
            // A null owner keeps whatever default ParametersPostExecWorkItem has, rather than
            // passing null through.
            if (params.owner != null) {
                ParamsPost.owner = params.owner;
            }
            ParamsPost.weight = params.weight;
            if (RestUtils.isParameterSet(params.testPlanItemId)) {
                ParamsPost.testPlanItemId = params.testPlanItemId;
            }
            ParamsPost.isBulkUpdate = true;
            ParamsPost.categories = params.categories;
            ParamsPost.sortableCategories = params.sortableCategories;
            ParamsPost.categoryTypeIds = params.categoryTypeIds;
            ParamsPost.customAttributesJson = params.customAttributesJson;
            ParamsPost.executionPriority = params.executionPriority;
            // values of -2 or less leave the estimate and time spent unchanged
            if (params.estimate > -2L) {
                ParamsPost.estimate = params.estimate;
            }
            if (params.timeSpent > -2L) {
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
        // Up to 1000 records are summarised on this path, compared with 10 on the result path.
        // Above that limit, or when no summary is requested, null is returned.
        return params.resolveChangedTER && params.ewiItemIds.length <= 1000 ? toSummaryDTO(ewis) : null;
    }

    /**
     * Returns one defects map per record, in the same order as uuid_ewis; ewiStateIds must line up
     * with it index for index. If uuid_ewis is unset, an empty array is returned, not null.
     */
    public DefectsMapDTO[] getReferencedDefectsFromMultipleEWIs(ParamsFindDuplicateDefects params) throws TeamRepositoryException{
    	List<DefectsMapDTO> maps = new ArrayList<DefectsMapDTO>();
    	if (RestUtils.isParameterSet(params.uuid_ewis)){
    		for (int i =0 ; i < params.uuid_ewis.length; i++){
    			ParamsFindDuplicateDefects par = new ParamsFindDuplicateDefects();
    			par.ewiStateId = params.ewiStateIds[i];
    			par.uuid_ewi = params.uuid_ewis[i]; 
    			par.projectArea = params.projectArea;
    			par.teamArea = params.teamArea;
    			maps.add(getReferencedDefects(par));
    		}
    	}
    	return  maps.toArray(new DefectsMapDTO[maps.size()]);
    }
    
	/**
	 * Gathers the defects linked to a record's test case and to the distinct scripts of its
	 * non-archived results. The PLE flag is stored back into params so the related-defects search
	 * can use it.
	 */
	public DefectsMapDTO getReferencedDefects(ParamsFindDuplicateDefects params) throws TeamRepositoryException {
		IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
		params.isPLEEnabledInProject = isPLEMultiStreamEnabledInProject(projectArea.getItemId().getUuidValue());
		
		ITestcaseExecutionRecordHandle ewiHandle = (ITestcaseExecutionRecordHandle) getStateHandle(ITestcaseExecutionRecord.ITEM_TYPE,
				params.uuid_ewi, params.ewiStateId);
		ITestcaseExecutionRecord ewi = (ITestcaseExecutionRecord) getItemService().fetchState(ewiHandle,
				ITestcaseExecutionRecord.TESTCASE_AND_SCRIPT_PROFILE);

		// find the results of this ewi
		IExecutionResultHandle[] erhs = ((IExecutionResultService) getService(IExecutionResultService.class))
				.findExecutionResultWithTestcaseExecutionRecord((ITestcaseExecutionRecordHandle) ewi.getItemHandle(), true,
						projectArea);

		// Build the references to find defects for each script of these results.
		Set<IItemHandle> references = new HashSet<IItemHandle>();
		// One fetch is made per result, so the cost grows with the number of results.
		for (IExecutionResultHandle resultHandle : erhs) {
			IExecutionResult er = (IExecutionResult) getItemService().fetchItem(resultHandle, IExecutionResult.SCRIPT_PROFILE);
			IVersionedExecutionScriptHandle scriptHandle = er.getVScript();
			if (scriptHandle != null) {

				IVersionedExecutionScriptHandle script = null;
				// findIn is asked whether an equivalent script handle has already been collected.
				// The Set alone cannot be relied on to drop duplicate handles that are equal in
				// meaning but are different objects.
				if (references.size() > 0) {
					IItemHandle[] _references = references.toArray(new IItemHandle[references.size()]);
					script = (IVersionedExecutionScriptHandle) findIn(_references, scriptHandle);
				}
				if (script == null) {
					references.add(scriptHandle);
				}
			}
		}

		// The test case is added after the scripts, so it is always searched, even when the record
		// has no results or none of them has a script.
		references.add(ewi.getTestCase());
		
		// search now the defect which references this particular EWI.
		IItemHandle[] itemHandles = references.toArray(new IItemHandle[references.size()]);
		Map<ITestcaseExecutionRecord, IItemHandle[]> searchReferences = new HashMap<ITestcaseExecutionRecord, IItemHandle[]>();
		searchReferences.put(ewi, itemHandles);
		
		ITestcaseExecutionRecordService.ParamsSearchRelatedDefects paramsSearchRelatedDefects = new ITestcaseExecutionRecordService.ParamsSearchRelatedDefects();
		paramsSearchRelatedDefects.projectArea = projectArea;
		paramsSearchRelatedDefects.includeArchived = false;
		paramsSearchRelatedDefects.searchReferences = searchReferences;
		paramsSearchRelatedDefects.gcConfigValue = params.gcConfigValue;
		paramsSearchRelatedDefects.isPLEEnabledInProject = params.isPLEEnabledInProject;
		// Map<ExecutionWorkItem, Map<referenceTypeId, List<IReference>>>
		Map<ITestcaseExecutionRecord, Map<String,List<IReference>>> searchRelatedDefects = getTestcaseExecutionRecordService().searchRelatedDefects(paramsSearchRelatedDefects);
		// The map is looked up with the same record instance that was used as the search key.
		Map<String, List<IReference>> defects = searchRelatedDefects.get(ewi);
			
		DefectsMapDTO defectMapDTO = RestFactory.eINSTANCE.createDefectsMapDTO();
		// Only the "testCase" and "testScript" reference types are reported; any other types
		// returned by the search are ignored.
		List<IReference> defectRefs = defects.get("testCase");
		updateDefectsMapDTO(defectMapDTO, defectRefs, "testCase", paramsSearchRelatedDefects);
		List<IReference> defectScriptRefs = defects.get("testScript");
		updateDefectsMapDTO(defectMapDTO, defectScriptRefs, "testScript", paramsSearchRelatedDefects);
		defectMapDTO.setEsiItemId(ewi.getItemId().getUuidValue());
		defectMapDTO.setEwiId(ewi.getId());
		return defectMapDTO;
	}
	
	private void updateDefectsMapDTO(DefectsMapDTO defectMapDTO, List<IReference> defectRefs, String type, ITestcaseExecutionRecordService.ParamsSearchRelatedDefects params) throws TeamRepositoryException {
		if (defectRefs != null){
			for(IReference ref: defectRefs){
				// Only item references that point to work items become defect entries; URI
				// references and other item types are skipped.
				if (ref.isItemReference()){
					IItemHandle itemHandle = ((IItemReference)ref).getReferencedItem();
					if (itemHandle instanceof IWorkItemHandle){
						//Get the summary of the defect.
						TestArtifactWorkItemDTO defectDTO = toWorkItemDTO((IWorkItemHandle) itemHandle);
						if(type.equals("testCase")){
							defectMapDTO.getDefectsByTestCase().add(defectDTO);
						}else if(type.equals("testScript")){
							defectMapDTO.getDefectsByTestScript().add(defectDTO);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the four execution-constraint flags. Each flag defaults to false when the option,
	 * its value or its key is missing. The "wiStatus" key carries the block-on-defects setting.
	 */
	public Map<String,Boolean> getExecutionPreferences(String projectArea) throws TeamRepositoryException{

		IOptionRestService optSvc = (IOptionRestService) getService(IOptionRestService.class);
		IOptionRestService.GetOptionParameters optParams = new IOptionRestService.GetOptionParameters();
		optParams.category="EXECUTION_SYSTEM_CONSTRAINTS";
		// If no project area is given, the option lookup runs without one.
		if (RestUtils.isParameterSet(projectArea)){
			optParams.projectAreaItemId = UUID.valueOf(projectArea);
		}
		
		Map<String,Boolean> preferences = new HashMap<String, Boolean>();
		Boolean buildStatus = Boolean.FALSE;
		Boolean blockOnPlanitems = Boolean.FALSE;
		Boolean blockOnDefects = Boolean.FALSE;
		Boolean assignOwner = Boolean.FALSE;
		
		// Defaults are stored first, so the map always holds all four keys even when no option is
		// stored.
		preferences.put("buildStatus", buildStatus);
		preferences.put("blockOnPlanitems", blockOnPlanitems);
		preferences.put("wiStatus", blockOnDefects);
		preferences.put("assignOwner", assignOwner);
		
		IOption opt = optSvc.getProjectOption(optParams);
		if(opt != null){
			String jsonPrefValue =  opt.getValue();
			if (jsonPrefValue != null && jsonPrefValue.length()>0){
				JSONObject prefJSONArray =	JSONUtil.toJSONObject(jsonPrefValue);
				// The value is read through toString and Boolean.valueOf, so either a JSON boolean
				// or the string "true" works, ignoring case; any other value is read as false.
				buildStatus = (prefJSONArray.get("buildStatus") == null) ? Boolean.FALSE : Boolean.valueOf(prefJSONArray.get("buildStatus").toString());
				blockOnPlanitems = (prefJSONArray.get("blockOnPlanitems") == null) ? Boolean.FALSE : Boolean.valueOf(prefJSONArray.get("blockOnPlanitems").toString());
				blockOnDefects = (prefJSONArray.get("wiStatus") == null) ? Boolean.FALSE : Boolean.valueOf(prefJSONArray.get("wiStatus").toString());
				assignOwner = (prefJSONArray.get("assignOwner") == null) ? Boolean.FALSE : Boolean.valueOf(prefJSONArray.get("assignOwner").toString());
				preferences.put("buildStatus", buildStatus);
				preferences.put("blockOnPlanitems", blockOnPlanitems);
				preferences.put("wiStatus", blockOnDefects);
				preferences.put("assignOwner", assignOwner);
			}
		}
		return preferences;
	}
	@Override
	public TestCaseSummaryDTO[] getTERCoverage(ParamsTERCoverage params) throws TeamRepositoryException {
		IQueryService qrySvc = (IQueryService) getService(IQueryService.class);

		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model = BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT;
		IDataQuery dQry = (IDataQuery) IDataQuery.FACTORY.newInstance(model);

		List<Object> queryParams = new ArrayList<Object>();

		// Groups rows by test case id and counts the records in each group, so each result row is
		// one test case with its record count. Example: three records on test case A and one on B
		// gives the rows (A, 3) and (B, 1).
		dQry.distinct();
		dQry.select(new ISelectionElement[] { model.testCase().itemId(), dQry.count(model.itemId()) });
		dQry.groupBy(model.testCase().itemId());
		// The list predicate appends its bound values to queryParams itself. Because of that, the
		// plan id added below must come after them so that the argument order matches the
		// placeholders.
		IPredicate p = CommonUtils.getBoundInListUUIDPredicate(model.testCase().itemId(), params.testCaseItemIds,
				queryParams, dQry);

		// test plan
		p = p._and(model.testPlan().itemId()._eq(dQry.newUUIDArg()));
		queryParams.add(params.testPlanItemId);

		// Archived records and records cloned for a snapshot are excluded unless snapshot coverage
		// is requested.
		if (!params.isSnapshot) {
			p = p._and(model.archived()._isFalse());
			p = p._and(model.clonedForSnapshot()._isFalse());
		}

		dQry.filter(p);

		IDataQueryPage dPage;
		// Results are read in pages of 512 rows. The loop keeps fetching by token until no next
		// page remains.
		dPage = qrySvc.queryData(dQry, queryParams.toArray(), 512);

		List<TestCaseSummaryDTO> dtos = new ArrayList<TestCaseSummaryDTO>();
		do {
			for (int i = 0; i < dPage.getSize(); i++) {
				IDataRow row = dPage.getRow(i);
				int column = 0;
				UUID uuid = row.getUUID(column++);
				int terCount = row.getInt(column++);

				TestCaseSummaryDTO dto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE
						.createTestCaseSummaryDTO();
				dto.setVersionableItemId(uuid.getUuidValue());
				// The weight of each test-case summary is the number of matching execution
				// records.
				dto.setWeight(terCount);
				dtos.add(dto);
			}
			if (dPage.hasNext()) {
				dPage = (IDataQueryPage) qrySvc.fetchPage(dPage.getToken(), dPage.getNextStartPosition(),
						512);
			} else {
				break;
			}
		} while (true);
		return dtos.toArray(new TestCaseSummaryDTO[dtos.size()]);
	}

	@Override
	public TestCaseSummaryDTO[] postGetTERCoverage(ParamsTERCoverage params) throws TeamRepositoryException {
		return getTERCoverage(params);
	}

	private boolean checkScriptSelectionFromUnassginedChannelAllowed(IProcessAreaHandle processArea)
			throws TeamRepositoryException {
		IAdvisorConfigurationRestService advSvc = (IAdvisorConfigurationRestService) getService(IAdvisorConfigurationRestService.class);
		IAdvisorConfigurationRestService.ParamsGetAdvisorConfiguration advParam = new IAdvisorConfigurationRestService.ParamsGetAdvisorConfiguration();
		advParam.processArea = processArea.getItemId().getUuidValue();
		advParam.artifactType = "TestCase"; //$NON-NLS-1$

		String[] enabledAdvisors = advSvc.getAdvisorsEnabledForExecuteOperation(advParam);

		// Defaults to allowing the fallback. It becomes false only if the restricting advisor is
		// enabled for the process area's execute operation on test cases.
		boolean chooseScriptFromUnassignedChannel = true;

		for (String enabledAdvisor : enabledAdvisors) {
			if (enabledAdvisor
					.equals("com.ibm.rqm.execution.testcase.execute.advisors.RestrictScriptSelectionFromUnassignedChannelConstraintAdvisor")) { //$NON-NLS-1$
				chooseScriptFromUnassignedChannel = false;
				break;
			}
		}
		return chooseScriptFromUnassignedChannel;
	}

	/**
	 * Records, per keyword, which steps of its manual script are linked to a datapool. The result
	 * is stored in keywordDatapoolUseMap under the keyword id, with one flag per step. It returns
	 * true if any step uses a datapool.
	 */
	private boolean updateDpUseInKeyowrds(IRepositoryItemService rSvc, ILinkServiceLibrary linkSvc,
			Map<UUID, boolean[]> keywordDatapoolUseMap, IExecutionElement2 kwdElement, ChannelHandle channelH,
			IProcessAreaHandle processArea) throws TeamRepositoryException {

		IKeyword keyword = null;

		boolean chooseScriptFromUnassignedChannel = checkScriptSelectionFromUnassginedChannelAllowed(processArea);
		IExecutionScript keywordScript = null;
		boolean datapoolUsed = false;
		int size = 0;
		IItemHandle keywordH = kwdElement.getKeyword();

		if (keywordH == null) {
			return false;
		}
		keyword = (IKeyword) rSvc.fetchItem(keywordH, IRepositoryItemService.COMPLETE);
		IKeywordRestService kSvc = (IKeywordRestService) getService(IKeywordRestService.class);
		IVersionedExecutionScriptHandle vScriptH = null;

		// Without a channel, the keyword's default script is required. With a channel, the
		// channel's default script is used. If that is missing, the keyword default is used, but
		// only when the advisor permits falling back. Each missing case throws with the keyword
		// name, plus the channel name when a channel is given.
		if (channelH == null) {
			vScriptH = keyword.getVDefaultScript();

			if (vScriptH == null) {
				throw new TeamRepositoryException(MessageFormat.format(
						Messages.getClientString("KeywordNotHavingDefaultScript"), keyword.getName())); //$NON-NLS-1$
			}
		} else {
			// TODO : calculating default script for channel for every keyword
			vScriptH = kSvc.getDefaultScriptForChannel(keyword, channelH);
			if (vScriptH == null) {
				if (!chooseScriptFromUnassignedChannel) {
					Channel channel = (Channel) rSvc.fetchItem(channelH, null);

					throw new TeamRepositoryException(MessageFormat.format(
							Messages.getClientString("KeywordChannelNotHavingDefaultScript"), keyword.getName(), //$NON-NLS-1$
							channel.getName()));
				} else {
					vScriptH = keyword.getVDefaultScript();
					if (vScriptH == null) {
						Channel channel = (Channel) rSvc.fetchItem(channelH, null);

						throw new TeamRepositoryException(MessageFormat.format(Messages.getClientString(
								"KeywordChannelAndUnassignedNotHavingDefaultScript"), keyword.getName(), //$NON-NLS-1$
								channel.getName()));
					}
				}
			}
		}

		if (vScriptH != null) {
			keywordScript = ((IExecutionScriptService) getService(IExecutionScriptService.class))
					.getExecutionScriptByHandle(vScriptH);

			// Only manual scripts linked to a datapool are inspected. Only the first datapool link
			// is resolved. If the script is not manual or has no link, the method returns false
			// and adds no map entry.
			if (keywordScript instanceof IManualExecutionScript) {
				IReference reference = linkSvc.referenceFactory().createReferenceToItem(keywordScript);
				ILinkCollection links = linkSvc
						.findLinksBySource("com.ibm.rqm.datapool.linkType.executionScript", reference) //$NON-NLS-1$
						.getAllLinksFromHereOn();

				if (links.size() > 0) {
					ILink link = (ILink) links.iterator().next();
					IDatapoolHandle handle = (IDatapoolHandle) link.getTargetRef().resolve();

					IManualExecutionScript manualScript = (IManualExecutionScript) keywordScript;
					IManualExecutionScriptStepLookupService lookupSvc = (IManualExecutionScriptStepLookupService) getService(IManualExecutionScriptStepLookupService.class);
					IExecutionElement2Service elem2Svc = (IExecutionElement2Service) getService(IExecutionElement2Service.class);
					IManualExecutionScriptStepLookup lookup = lookupSvc.findScriptStepLookupByScript_StateId(
							manualScript, CommonUtils.resolveStateId(manualScript, rSvc));

					List<IExecutionElement2Helper> helpers = lookup.getElement2Helpers();
					// Flags are indexed in the order of the step lookup's helpers. Callers must
					// read them against that same order.
					boolean[] datapoolUseIndex = new boolean[helpers.size()];
					keywordDatapoolUseMap.put(keyword.getItemId(), datapoolUseIndex);

					int index = 0;
					for (IExecutionElement2Helper helper : helpers) {
						IExecutionElement2 element = elem2Svc.getExecutionElement2State(helper);
						IReference sourceRef = IReferenceFactory.INSTANCE.createReferenceToItem(element);
						size = linkSvc.findLinksBySource("com.ibm.rqm.datapool.linkType.executionElement", sourceRef) //$NON-NLS-1$
								.getResultSize();
						if (size > 0) {
							datapoolUseIndex[index] = true;
							datapoolUsed = true;
						}
						index++;
					}

					return datapoolUsed;
				}
			}
		}

		return datapoolUsed;
	}

	/**
	 * Schedules a single one-time "execute" job for the record at params.scheduleOn. The run
	 * parameters travel to the job as a JSON string in customData. It first checks the execute
	 * permission on the record's process area.
	 */
	private IJobScheduler scheduleTER(ITestcaseExecutionRecord ter, IProjectAreaHandle projectArea,
			ParametersPostExecute params) throws TeamRepositoryException {

		IPermissionService permSvc = (IPermissionService) getService(IPermissionService.class);
		permSvc.assertPermissionProcessAreaHandle(ter.getProcessArea(), "com.ibm.rqm.planning.testcase.execute", //$NON-NLS-1$
				"execute"); //$NON-NLS-1$

		JSONObject asJSON = new JSONObject();
		asJSON.put("version", "1.0"); //$NON-NLS-1$ //$NON-NLS-2$
		asJSON.put("projectArea", params.projectArea); //$NON-NLS-1$
		asJSON.put("scriptId", params.scriptId); //$NON-NLS-1$
		if (params.scriptItemid != null) {
			asJSON.put("scriptItemid", params.scriptItemid.getUuidValue()); //$NON-NLS-1$
		}
		asJSON.put("executeOnlyReserved", params.executeOnlyReserved); //$NON-NLS-1$
		// adapterId takes precedence over adapterItemId, and only one of the two is sent.
		// ewiItemId likewise takes precedence over ewiId.
		if (RestUtils.isParameterSet(params.adapterId)) {
			asJSON.put("adapterId", params.adapterId); //$NON-NLS-1$
		} else if (RestUtils.isParameterSet(params.adapterItemId)) {
			asJSON.put("adapterItemId", params.adapterItemId.getUuidValue()); //$NON-NLS-1$
		}
		asJSON.put("appendVariableMap", params.appendVariableMap); //$NON-NLS-1$

		if (RestUtils.isParameterSet(params.buildRecordItemId)) {
			asJSON.put("buildRecordItemId", params.buildRecordItemId.getUuidValue()); //$NON-NLS-1$
		}
		if (RestUtils.isParameterSet(params.ewiItemId)) {
			asJSON.put("ewiItemId", params.ewiItemId.getUuidValue());//$NON-NLS-1$
		} else if (params.ewiId != null) {
			asJSON.put("ewiId", params.ewiId);//$NON-NLS-1$
		}

		if (RestUtils.isParameterSet(params.owner)) {
			asJSON.put("owner", params.owner); //$NON-NLS-1$
		}
		if (RestUtils.isParameterSet(params.variableJson)) {
			asJSON.put("variableJson", params.variableJson); //$NON-NLS-1$
		}
		// endTime and workflowState are only sent together with a state. An endTime of zero or
		// less is omitted.
		if (RestUtils.isParameterSet(params.state)) {
			asJSON.put("state", params.state); //$NON-NLS-1$

			if (params.endTime > 0) {
				asJSON.put("endTime", params.endTime); //$NON-NLS-1$
			}

			if (RestUtils.isParameterSet(params.workflowState)) {
				asJSON.put("workflowState", params.workflowState); //$NON-NLS-1$
			}
		}
		if (RestUtils.isParameterSet(params.channelId)) {
			asJSON.put("channelItemId", params.channelId.getUuidValue()); //$NON-NLS-1$
		}

		IJobSchedulerRestService scheduleSvc = (IJobSchedulerRestService) getService(IJobSchedulerRestService.class);
		IJobSchedulerRestService.PostJobScheduleParameter jobParams = new IJobSchedulerRestService.PostJobScheduleParameter();
		jobParams.isNewItem = true;
		jobParams.projectArea = projectArea.getItemId();
		jobParams.scheduleParam = new IJobSchedulerRestService.ScheduleParameter();
		// Activation, expiry and run time are all the same instant, which matches a single run of
		// a ONETIME schedule.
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
	 * Copies each given execution record into the target plan, phase and, optionally, test case.
	 * It returns how many copies were saved. Items whose save ultimately fails are not counted and
	 * raise no error.
	 */
	@Override
	public int postCopyTER(ParamsTERCopy params) throws TeamRepositoryException {
		// At least one source record id is required. The method throws rather than returning 0 for
		// an empty request.
		if (!RestUtils.isParameterSet(params.ewiItemIds)) {
			throw new TeamRepositoryException(Messages.getClientString("Execution_ExecutionWorkItemIdNotProvided_1")); //$NON-NLS-1$
		}

		List<IItemHandle> terHandleList = new ArrayList<IItemHandle>();
		for (UUID itemId : params.ewiItemIds) {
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

		final IProjectAreaHandle projectArea = (IProjectAreaHandle) copyUtilService.getItemHandleFromParameter(
				params.projectArea, IProjectArea.ITEM_TYPE);

		final IVersionedTestPlanHandle vPlanHandle = (IVersionedTestPlanHandle) copyUtilService
				.getItemHandleFromParameter(params.vTestPlan, IVersionedTestPlan.ITEM_TYPE);

		final ITestPhaseHandle phaseHandle = (ITestPhaseHandle) copyUtilService.getItemHandleFromParameter(
				params.testPhase, ITestPhase.ITEM_TYPE);

		final IVersionedTestCaseHandle vCaseHandle = (IVersionedTestCaseHandle) copyUtilService
				.getItemHandleFromParameter(params.vTestCase, IVersionedTestCase.ITEM_TYPE);

		// Validates the target plan, phase and test case together before any record is copied. A
		// failure here aborts the whole copy, so no item is processed.
		copyUtilService.checkTestPhaseAndTestCaseInTestPlan(vPlanHandle, phaseHandle, vCaseHandle, projectArea);

		ItemVisitor terVisitor = new ItemVisitor() {

			@Override
			public void processItem(IItem item) throws TeamRepositoryException {
				ITestcaseExecutionRecord oldTER = (ITestcaseExecutionRecord) item;

				IPermissionService permSvc = (IPermissionService) TestcaseExecutionRecordRestService.this
						.getService(IPermissionService.class);
				// Create permission is checked against each source record's own process area. A
				// denial throws and stops processing of the remaining items.
				permSvc.assertPermissionProcessAreaHandle(oldTER.getProcessArea(), "com.ibm.rqm.execution.ewi.save", //$NON-NLS-1$
						"create"); //$NON-NLS-1$

				boolean done = false;
				ITestcaseExecutionRecord ter = copyUtilService.duplicateTER(oldTER, projectArea);
				String name;

				// If a target test case is given, the copy is moved to it and renamed from it.
				// Otherwise the copy keeps the source's test case and name.
				if (vCaseHandle != null) {
					ter.setTestCase(vCaseHandle);
					name = copyUtilService.getTERNameByTestcase(vCaseHandle, oldTER);
				} else {
					ter.setTestCase(oldTER.getTestCase());
					name = oldTER.getName();
				}

				// The name is made unique in the project area before saving. This matters because
				// the copy would otherwise carry the source or test-case-derived name unchanged.
				name = terSvc.nameUniquenessConstraint(projectArea, ter, name, true);
				ter.setName(name);
				ter.setTestPlan(vPlanHandle);
				ter.setPhase(phaseHandle);
				// Retry loop for saving the copy. StaleDataException and
				// BucketLockCollisionException share one counter, so at most 10 failed attempts in
				// total are made before giving up. DuplicateResourceException ends the loop at
				// once. On every path that gives up, the copy is skipped without raising, and the
				// method goes on with the next item.
				int exceptionCount = 0;
				do {
					try {
						postTER(ter, phaseHandle, projectArea, lockSvc, terSvc);
						count.i++;
						done = true;
					} catch (StaleDataException sde) {
						if (++exceptionCount < 10) {
							continue;
						} else {
							break;
						}
					} catch (DuplicateResourceException dre) {
						break;
					} catch (BucketLockCollisionException ble) {
						// After a lock collision, a matching record for the same test case, plan,
						// phase and configuration is looked up. If one exists and is a different
						// item, retrying would only collide again, so the loop stops. Otherwise
						// the save is tried again.
						if (++exceptionCount < 10) {
							ITestcaseExecutionRecord existingEWI = terSvc
									.findExecutionWorkitemByTestCaseTestPlanTestPhaseConfiguration(ter.getTestCase(),
											ter.getTestPlan(), phaseHandle, ter.getConfiguration(), false, projectArea);
							if (existingEWI != null && !existingEWI.sameItemId(ter)) {
								break;
							}
						} else {
							break;
						}
					}
				} while (done == false);
			}
		};

		terVisitor.fetchAndProcess(terHandleList.toArray(new IItemHandle[terHandleList.size()]), rSvc);

		return count.i;
	}

	@Override
	public void linkAdded(IReference source) throws TeamRepositoryException {
	}

	@Override
	public void archiveFollowUp(IItemHandle itemHandle) throws TeamRepositoryException {
		throw new TeamRepositoryException("archiveFollowUp Not Supported"); //$NON-NLS-1$

	}
}
