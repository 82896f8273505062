/*
 * Answers composite web requests by checking the request parameters, calling many other REST
 * services and gathering their replies into one DTO created through RestFactory. getBrowseInitData
 * and getOpenCreateData choose their lookups by the artifactType string. Results a branch does not
 * need stay null, and only non-null results are copied into the reply. getArtifact loads one
 * artifact by id or itemId with its related items, and raises ItemNotFoundException when the
 * lookup yields nothing usable. postPrepareExecution, postStartExecution and postExecutionStep
 * gather the data for a manual run, start it and record its steps. The service references are
 * fields filled in activate and cleared in deactivate, so requests rely on activate having run.
 */
package com.ibm.rqm.web.service.rest;

import com.ibm.rational.test.lm.catalog.common.ISavedChannelRestService;
import com.ibm.rational.test.lm.catalog.common.ISavedConfigurationRestService;
import com.ibm.rational.test.lm.common.IResourceCollectionRestService;
import com.ibm.rational.test.lm.common.ProjectAreaWrapper;
import com.ibm.rational.test.lm.common.rest.dto.AssetConfigurationDTO;
import com.ibm.rational.test.lm.common.rest.dto.ChannelDTO;
import com.ibm.rational.test.lm.common.rest.dto.TestCellDTO;
import com.ibm.rational.test.lm.sequencer.common.service.rest.IExecutionSequenceRestService;
import com.ibm.rational.test.lm.sequencer.common.web.rest.dto.ExecutionSequenceDTO;
import com.ibm.rational.test.lm.sequencer.common.web.rest.dto.ExecutionSequenceResultDTO;
import com.ibm.rqm.buildintegration.common.service.rest.IBuildIntegrationRestService;
import com.ibm.rqm.buildintegration.common.service.rest.IBuildProviderTypeRestService;
import com.ibm.rqm.buildintegration.common.web.rest.dto.BuildDefinitionDTO;
import com.ibm.rqm.buildintegration.common.web.rest.dto.BuildProviderTypeDTO;
import com.ibm.rqm.buildintegration.common.web.rest.dto.BuildRecordDTO;
import com.ibm.rqm.common.rest.dto.AdvisorDeclarationDTO;
import com.ibm.rqm.common.service.rest.IOption;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.datapool.common.service.rest.IDatapoolRestService;
import com.ibm.rqm.datapool.common.web.rest.dto.DatapoolDTO;
import com.ibm.rqm.defects.common.internal.rest.dto.WorkItemReference;
import com.ibm.rqm.defects.service.internal.rest.ICmIntegrationRestService;
import com.ibm.rqm.execution.common.service.rest.IAdapterRequestRestService;
import com.ibm.rqm.execution.common.service.rest.IExecutionRestService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultGroupRestService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultStateRestService;
import com.ibm.rqm.execution.common.service.rest.ITestSuiteExecutionRecordRestService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.AdapterRequestDTO;
import com.ibm.rqm.execution.common.web.rest.dto.DefectsMapDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionElementResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultGroupDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultStateDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionWorkItemDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionWorkItemSummaryDTO;
import com.ibm.rqm.execution.common.web.rest.dto.TestSuiteExecutionRecordDTO;
import com.ibm.rqm.oslc.service.proxy.IServiceProviderProxyRestService;
import com.ibm.rqm.planning.common.IQueryFilter;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.service.rest.IAdvisorConfigurationRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.planning.common.service.rest.IManualExecutionScriptRestService;
import com.ibm.rqm.planning.common.service.rest.IQueryFilterRestService;
import com.ibm.rqm.planning.common.service.rest.IRegistryRestService;
import com.ibm.rqm.planning.common.service.rest.ITestCaseRestService;
import com.ibm.rqm.planning.common.service.rest.ITestPlanRestService;
import com.ibm.rqm.planning.common.service.rest.ITestSuiteRestService;
import com.ibm.rqm.planning.common.service.rest.IWorkflowConfigRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.editor.dto.Section;
import com.ibm.rqm.planning.common.web.rest.dto.CategoryTypeDTO;
import com.ibm.rqm.planning.common.web.rest.dto.CustomAttributeDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionScriptDTO;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.planning.common.web.rest.dto.TestCaseDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestCaseSummaryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestPlanDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestPlanSummaryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestSuiteDTO;
import com.ibm.rqm.planning.common.web.workflow.dto.WorkflowsDTO;
import com.ibm.rqm.process.common.service.rest.IApprovalRestService;
import com.ibm.rqm.process.common.service.rest.ITestPhaseRestService;
import com.ibm.rqm.process.common.web.process.dto.TestPhaseSummaryDTO;
import com.ibm.rqm.process.common.web.rest.dto.ApprovalDTO;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.deployment.rest.IPermissionRestService;
import com.ibm.rqm.requirement.common.service.rest.ICalmRequirementRestService;
import com.ibm.rqm.template.common.service.ITemplateRestService;
import com.ibm.rqm.template.common.service.ITemplateSectionRestService;
import com.ibm.rqm.template.common.web.rest.dto.TemplateDTO;
import com.ibm.rqm.web.common.service.rest.ICompositeWebRestService;
import com.ibm.rqm.web.common.web.rest.dto.BrowseInitDTO;
import com.ibm.rqm.web.common.web.rest.dto.GetArtifactDTO;
import com.ibm.rqm.web.common.web.rest.dto.OpenCreateDTO;
import com.ibm.rqm.web.common.web.rest.dto.PostExecutionStepDTO;
import com.ibm.rqm.web.common.web.rest.dto.PrepareExecutionDTO;
import com.ibm.rqm.web.common.web.rest.dto.RestFactory;
import com.ibm.rqm.web.common.web.rest.dto.StartExecutionDTO;
import com.ibm.team.process.internal.common.rest.DevelopmentLineDTO;
import com.ibm.team.process.internal.common.rest.IterationDTO;
import com.ibm.team.process.internal.common.rest.ProcessAreaDTO;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.service.web.IProcessWebUIService;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Extends AbstractService so that activate can resolve every collaborator through getService. The
 * public methods build their replies from locals and write no fields, so the only state they share
 * is the service references and constants.
 */
@SuppressWarnings("nls")
public class CompositeWebRestService extends AbstractService implements ICompositeWebRestService {

    /**
     * Artifact type names passed to the advisor configuration service. getAdvisorsEnabledForSave
     * and getAdvisorsEnabledForExecute take the first four, and the execution record branches
     * reuse ADVISOR_TESTCASE and ADVISOR_TESTSUITE for their parent artifact.
     */
    private static final String ADVISOR_TESTPLAN = "TestPlan";
    private static final String ADVISOR_TESTCASE = "TestCase";
    private static final String ADVISOR_TESTSUITE = "TestSuite";
    private static final String ADVISOR_TESTSCRIPT = "ManualExecutionScript";
    /**
     * Artifact types for getAdvisorConfiguration. The execution result type goes with the
     * actual-result advisor in postPrepareExecution, and the formal review type goes with each
     * versioned advisor id below in getOpenCreateData.
     */
    private static final String ADVISOR_EXECUTION_RESULT = "com.ibm.rqm.execution.ExecutionResult";
    private static final String ADVISOR_FORMAL_REVIEW = "com.ibm.rqm.process.FormalReview";
    /**
     * Advisor id looked up only in postPrepareExecution, together with ADVISOR_EXECUTION_RESULT
     * and the CONFIGURATION_ELEMENT_ACTUALRESULT element. Its answer becomes the step-result
     * advisor configuration of the prepared execution.
     */
    private static final String ADVISORID_EXECUTIONRESULT_REQUIREACTUALRESULT =
            "com.ibm.rqm.execution.result.step.RequireActualResultForScriptStepsAdvisor";


    /**
     * Advisor ids queried per artifact type in getOpenCreateData, each time with
     * ADVISOR_FORMAL_REVIEW and CONFIGURATION_ELEMENT_ESIG. TestPlan, TestCase, TestSuite and
     * TestScript each use their own id, and ExecutionResultGroup uses the suite result id.
     */
    private static final String ADVISORID_VERSIONED_TESTPLAN = "com.ibm.rqm.process.approval.save.advisors.ESignatureFormalReviewAdvisor.VersionedTestPlan";
    private static final String ADVISORID_VERSIONED_TESTCASE = "com.ibm.rqm.process.approval.save.advisors.ESignatureFormalReviewAdvisor.VersionedTestCase";
    private static final String ADVISORID_VERSIONED_TESTSUITE = "com.ibm.rqm.process.approval.save.advisors.ESignatureFormalReviewAdvisor.VersionedTestSuite";
    private static final String ADVISORID_VERSIONED_TESTSCRIPT = "com.ibm.rqm.process.approval.save.advisors.ESignatureFormalReviewAdvisor.VersionedExecutionScript";
    private static final String ADVISORID_VERSIONED_SUITERESULT = "com.ibm.rqm.process.approval.save.advisors.ESignatureFormalReviewAdvisor.ExecutionResultGroup";
    
    /**
     * Configuration element ids that narrow getAdvisorConfiguration to one element of an advisor's
     * configuration. The first goes with every versioned advisor id; the second goes only with the
     * actual-result advisor.
     */
    private final static String CONFIGURATION_ELEMENT_ESIG = "esignatureConfig";
    private static final String CONFIGURATION_ELEMENT_ACTUALRESULT = "actualResultSettings";

    /**
     * Gathers what a browse view needs for one artifact type in one project area, and each
     * supported artifactType runs its own set of lookups. For example 'TestPlan' fetches custom
     * attributes, category types and the TEST_PLAN_QUERIES filters but no advisors, so the reply's
     * advisor list stays empty. An unknown type raises IllegalArgumentException without running
     * any lookup.
     */
    public BrowseInitDTO getBrowseInitData(ParamsGetBrowseInitInfo params) throws TeamRepositoryException {
        // Each result starts as null, meaning not fetched for this artifact type. The assembly
        // step at the end copies only the non-null ones, so one assembly serves every branch.
        String[] advisorsEnabledForSave = null;
        CustomAttributeDTO[] customAttributes = null;
        CategoryTypeDTO[] categoryTypes = null;
        CategoryTypeDTO[] parentCategoryTypes = null;
        SimpleExtensionType[] allExecutionScriptTypes = null;
        IQueryFilter[] queryFilters = null;
        IOption manualScriptConverterDictProjectOption = null;
        ExecutionResultStateDTO[] executionResultStates = null;
        SimpleExtensionType[] allAdapterRequestStateTypes = null;
        BuildProviderTypeDTO[] buildProviderTypes = null;

        // The reply is created first but stays empty until the artifact-type dispatch has
        // finished. A failed check or a failing lookup therefore propagates its exception instead
        // of returning a partly filled reply.
        BrowseInitDTO dto = RestFactory.eINSTANCE.createBrowseInitDTO();
        
        // Both checks run before any service call. The artifactType check comes first, so a
        // request missing both values reports only the artifactType error.
        if (!RestUtils.isParameterSet(params.artifactType)) {
            throw new IllegalArgumentException("Must specify artifactType"); //$NON-NLS-1$
        }
        if (!RestUtils.isParameterSet(params.processArea)) {
            throw new IllegalArgumentException("Must specify processArea"); //$NON-NLS-1$
        }

        // includeArchived is forwarded to the custom attribute and category type lookups. Through
        // getExecutionResultStates it also decides whether hidden result states are returned.
        boolean includeArchived = params.includeArchived;
        // The provider type defaults to the manual provider id and is replaced only when the
        // request sets providerTypeId. Only the BuildRecord and BuildDefinition branches read it,
        // passing it to getBuildProviderTypes.
        String providerTypeId = "com.ibm.rqm.buildintegration.common.manualProvider"; //$NON-NLS-1$
        if (RestUtils.isParameterSet(params.providerTypeId))
            providerTypeId = params.providerTypeId;

        // Converted once because the helpers differ. Custom attributes, query filters, script
        // types and project options take the UUID, while category types, advisors and result
        // states take the original string.
        UUID processAreaUUID = UUID.valueOf(params.processArea);

        // artifactType is matched with String.equals, so the match is exact and case-sensitive.
        // For example 'testcase' falls through to the unsupported-type error.
        if (params.artifactType.equals("TestCase")) {
            // fetch information specific to this type of artifact
            advisorsEnabledForSave = getAdvisorsEnabledForSave(params.processArea, ADVISOR_TESTCASE);
            customAttributes = getCustomAttributes(processAreaUUID, ITEMSCOPE_TESTCASE, includeArchived);
            // Category types are requested here with the artifact type itself. The TestScript,
            // TestData and Keyword branches instead pass ITEMTYPE_TESTSCRIPT, ITEMTYPE_TESTDATA
            // and ITEMTYPE_KEYWORD. The last argument asks for the categories of each type to be
            // resolved as well.
            categoryTypes = getCategoryTypes(params.processArea, params.artifactType, includeArchived, true);
            queryFilters = getQueryFilters(processAreaUUID, TEST_CASE_QUERIES);
            
            // Only the TestCase browse branch reads the manual script converter dictionary option.
            // The option is set on the reply only when the option service returns one.
            manualScriptConverterDictProjectOption = getProjectOption(processAreaUUID, MANUALSCRIPT_CONVERTOR_DICTIONARY_CATEGORY);

        } else if (params.artifactType.equals("TestPlan")) {
            // fetch information specific to this type of artifact
            customAttributes = getCustomAttributes(processAreaUUID, ITEMSCOPE_TESTPLAN, includeArchived);
            categoryTypes = getCategoryTypes(params.processArea, params.artifactType, includeArchived, true);
            queryFilters = getQueryFilters(processAreaUUID, TEST_PLAN_QUERIES);

        } else if (params.artifactType.equals("TestSuite")) {
            // fetch information specific to this type of artifact
            advisorsEnabledForSave = getAdvisorsEnabledForSave(params.processArea, ADVISOR_TESTSUITE);
            customAttributes = getCustomAttributes(processAreaUUID, ITEMSCOPE_TESTSUITE, includeArchived);
            categoryTypes = getCategoryTypes(params.processArea, params.artifactType, includeArchived, true);
            queryFilters = getQueryFilters(processAreaUUID, TEST_SUITE_QUERIES);

        } else if (params.artifactType.equals("TestScript")) {
            // fetch information specific to this type of artifact
            customAttributes = getCustomAttributes(processAreaUUID, ITEMSCOPE_TESTSCRIPT, includeArchived);
            // The category type lookup for test scripts uses ITEMTYPE_TESTSCRIPT, the same string
            // as ADVISOR_TESTSCRIPT, rather than the requested 'TestScript'.
            categoryTypes = getCategoryTypes(params.processArea, ITEMTYPE_TESTSCRIPT, includeArchived, true);
            // Execution script types are fetched per project area here, and also in the Keyword
            // and AdapterConsole branches.
            allExecutionScriptTypes = getAllExecutionScriptTypes(processAreaUUID);
            queryFilters = getQueryFilters(processAreaUUID, TEST_SCRIPT_QUERIES);

        } else if (params.artifactType.equals("TestData")) {
            // fetch information specific to this type of artifact
            categoryTypes = getCategoryTypes(params.processArea, ITEMTYPE_TESTDATA, includeArchived, true);
            queryFilters = getQueryFilters(processAreaUUID, TEST_DATA_QUERIES);

        } else if (params.artifactType.equals(ITEMTYPE_KEYWORD)) {
            // fetch information specific to this type of artifact
            allExecutionScriptTypes = getAllExecutionScriptTypes(processAreaUUID);
            // This branch is selected by comparing against the ITEMTYPE_KEYWORD constant, so the
            // accepted value is exactly 'Keyword'. It uses the same constant for its category
            // types.
            categoryTypes = getCategoryTypes(params.processArea, ITEMTYPE_KEYWORD, includeArchived, true);
            queryFilters = getQueryFilters(processAreaUUID, KEYWORD_QUERIES);

        } else if (params.artifactType.equals("TestcaseExecutionRecord")) {
            // fetch information specific to this type of artifact
            advisorsEnabledForSave = getAdvisorsEnabledForSave(params.processArea, ADVISOR_TESTCASE);
            // A test case execution record reuses the TestCase save advisors. parentCategoryTypes
            // carries the TestCase category types next to the record's own types; only this branch
            // and the TestSuiteExecutionRecord branch fill that parent list.
            customAttributes = getCustomAttributes(processAreaUUID, ITEMSCOPE_TCER, includeArchived);
            parentCategoryTypes = getCategoryTypes(params.processArea, "TestCase", includeArchived, true);
            categoryTypes = getCategoryTypes(params.processArea, params.artifactType, includeArchived, true);
            queryFilters = getQueryFilters(processAreaUUID, TCER_QUERIES);
            // Result states are fetched for the record, result and execution console views only.
            // includeArchived decides whether hidden states are included.
            executionResultStates = getExecutionResultStates(params.processArea, includeArchived);

        } else if (params.artifactType.equals("TestSuiteExecutionRecord")) {
            // fetch information specific to this type of artifact
            advisorsEnabledForSave = getAdvisorsEnabledForSave(params.processArea, ADVISOR_TESTSUITE);
            // Mirrors the test case record branch, using the TestSuite save advisors, the
            // TestSuite parent category types and TSER_QUERIES.
            customAttributes = getCustomAttributes(processAreaUUID, ITEMSCOPE_TSER, includeArchived);
            parentCategoryTypes = getCategoryTypes(params.processArea, "TestSuite", includeArchived, true);
            categoryTypes = getCategoryTypes(params.processArea, params.artifactType, includeArchived, true);
            queryFilters = getQueryFilters(processAreaUUID, TSER_QUERIES);
            executionResultStates = getExecutionResultStates(params.processArea, includeArchived);

        } else if (params.artifactType.equals("ExecutionResult")) {
            // fetch information specific to this type of artifact
            customAttributes = getCustomAttributes(processAreaUUID, ITEMSCOPE_TCRESULT, includeArchived);
            categoryTypes = getCategoryTypes(params.processArea, params.artifactType, includeArchived, true);
            queryFilters = getQueryFilters(processAreaUUID, TCRESULT_QUERIES);
            executionResultStates = getExecutionResultStates(params.processArea, includeArchived);

        } else if (params.artifactType.equals("ExecutionResultGroup")) {
            // fetch information specific to this type of artifact
            customAttributes = getCustomAttributes(processAreaUUID, ITEMSCOPE_TSRESULT, includeArchived);
            categoryTypes = getCategoryTypes(params.processArea, params.artifactType, includeArchived, true);
            queryFilters = getQueryFilters(processAreaUUID, TSRESULT_QUERIES);
            executionResultStates = getExecutionResultStates(params.processArea, includeArchived);

        } else if (params.artifactType.equals("ExecutionSchedule")) {
            // fetch information specific to this type of artifact
            queryFilters = getQueryFilters(processAreaUUID, EXESCHEDULE_QUERIES);

        } else if (params.artifactType.equals("ExecutionConsole")) {
            // fetch information specific to this type of artifact
            queryFilters = getQueryFilters(processAreaUUID, EXECONSOLE_QUERIES);
            executionResultStates = getExecutionResultStates(params.processArea, includeArchived);
            // Only the ExecutionConsole branch adds the adapter request state types, which are
            // fetched without a project area.
            allAdapterRequestStateTypes = getAllAdapterRequestStateTypes();

        } else if (params.artifactType.equals("AdapterConsole")) {
            // fetch information specific to this type of artifact
            allExecutionScriptTypes = getAllExecutionScriptTypes(processAreaUUID);
            queryFilters = getQueryFilters(processAreaUUID, ADAPTERCONSOLE_QUERIES);

        } else if (params.artifactType.equals("ScheduledJobs")) {
            // fetch information specific to this type of artifact
            queryFilters = getQueryFilters(processAreaUUID, SCHEDULEDJOB_QUERIES);

        } else if (params.artifactType.equals("BuildRecord")) {
            // fetch information specific to this type of artifact
            queryFilters = getQueryFilters(processAreaUUID, BUILDRECORD_QUERIES);
            // Build provider types are looked up by the chosen provider type id. That is the
            // manual provider unless the request overrides it.
            buildProviderTypes = getBuildProviderTypes(providerTypeId);

        } else if (params.artifactType.equals("BuildDefinition")) {
            // fetch information specific to this type of artifact
            queryFilters = getQueryFilters(processAreaUUID, BUILDDEFINITION_QUERIES);
            buildProviderTypes = getBuildProviderTypes(providerTypeId);

        } else {
            // Rejects any artifactType not matched above. The exception propagates to the caller
            // and no reply is returned.
            throw new IllegalArgumentException("Unsupported artifactType: " + params.artifactType);
        }

        // Assembly: the project area is always copied. Each array is appended through
        // Arrays.asList, so every list keeps the order in which its service returned the items.
        dto.setProjectArea(params.processArea);
        if (advisorsEnabledForSave != null)
            dto.getAdvisorsEnabledForSave().addAll(Arrays.asList(advisorsEnabledForSave));
        if (customAttributes != null)
            dto.getCustomAttributes().addAll(Arrays.asList(customAttributes));
        if (categoryTypes != null)
            dto.getCategoryTypes().addAll(Arrays.asList(categoryTypes));
        if (parentCategoryTypes != null)
            dto.getParentCategoryTypes().addAll(Arrays.asList(parentCategoryTypes));
        if (allExecutionScriptTypes != null)
            dto.getExecutionScriptTypes().addAll(Arrays.asList(allExecutionScriptTypes));
        // Every branch that does not throw assigns queryFilters, which is why this list, unlike
        // the others, is copied without a null check.
        dto.getQueryFilters().addAll(Arrays.asList(queryFilters));

        // Single-valued options are set only when present; otherwise the reply's default is left
        // in place.
        if (manualScriptConverterDictProjectOption != null)
            dto.setManualScriptConverterDictProjectOption(manualScriptConverterDictProjectOption);

        if (executionResultStates != null)
            dto.getExecutionResultStates().addAll(Arrays.asList(executionResultStates));

        if (allAdapterRequestStateTypes != null)
            dto.getAdapterRequestStateTypes().addAll(Arrays.asList(allAdapterRequestStateTypes));

        if (buildProviderTypes != null)
            dto.getBuildProviderTypes().addAll(Arrays.asList(buildProviderTypes));

        return dto;
    }

    /**
     * Gathers what an editor needs to open or create one artifact. Beyond lookups like those of
     * getBrowseInitData, it adds workflows, templates, editor sections, permission and copy
     * checks, the project hierarchy, category and custom attribute ordering, and formal-review
     * advisor configuration. When params.isRefresh is true, several branches skip their workflows,
     * advisor lists and template data. TestData ignores the flag.
     */
    public OpenCreateDTO getOpenCreateData(ParamsGetOpenCreateInfo params) throws TeamRepositoryException {
        String[] advisorsEnabledForSave = null;
        String[] advisorsEnabledForExecute = null;
        CustomAttributeDTO[] customAttributes = null;
        CategoryTypeDTO[] categoryTypes = null;
        SimpleExtensionType[] allExecutionScriptTypes = null;
        SimpleExtensionType[] allExecutionElementTypes = null;
        IQueryFilter[] queryFilters = null;
        IOption executionSystemConstraintsProjectOption = null;
        IOption manualScriptConverterDictProjectOption = null;
        IOption systemPreference = null;
        ExecutionResultStateDTO[] executionResultStates = null;
        BuildProviderTypeDTO[] buildProviderTypes = null;
        WorkflowsDTO workflows = null;
        ProcessAreaDTO projectHierarchy = null;
        // Holds the raw string the permission service returns for the type's operation. Only the
        // TestCase, TestSuite, both execution record and ExecutionResultGroup branches fill it.
        String checkPermission = null;
        TemplateDTO defaultTemplate = null;
        TemplateDTO[] templates = null;
        // Boxed so that null can mean not asked. Copy permission is asked only for plans, suites,
        // scripts and test data, and the OSLC automation consumer flag only for test case
        // execution records.
        Boolean isCopyPermitted = null;
        Boolean isOSLCAutomationConsumerEnabled = null;
        AssetConfigurationDTO[] allMinimalConfigurations = null;
        BuildDefinitionDTO[] buildDefinitions = null;
        BrowseInitDTO browseInitDTO = null;
        Section[] editorSections = null;
        ChannelDTO[] channelsForProjectArea = null;
        
        // Configuration of the formal-review advisor for the type's versioned artifact. The
        // execution record, TestData, ExecutionSchedule and build branches leave it null.
        AdvisorDeclarationDTO advisorDeclaration = null;        
        
        // Project options that order categories and custom attributes in the editor. Most branches
        // read both in one getProjectOptions call, while TestData reads only the category order.
        IOption categoriesOrder = null;
        IOption customAttributesOrder = null;

        OpenCreateDTO dto = RestFactory.eINSTANCE.createOpenCreateDTO();

        
        if (!RestUtils.isParameterSet(params.artifactType)) {
            throw new IllegalArgumentException("Must specify artifactType"); //$NON-NLS-1$
        }
        if (!RestUtils.isParameterSet(params.processArea)) {
            throw new IllegalArgumentException("Must specify processArea"); //$NON-NLS-1$
        }

        // The license check runs after parameter validation and before any lookup, and only for
        // TestPlan, TestCase, TestSuite and TestScript. If the permission service throws, the
        // request ends before anything else is fetched.
        assertLicenseForReadAccess(params.artifactType);
        
        boolean includeArchived = params.includeArchived;
        String providerTypeId = "com.ibm.rqm.buildintegration.common.manualProvider"; //$NON-NLS-1$
        if (RestUtils.isParameterSet(params.providerTypeId))
            providerTypeId = params.providerTypeId;

        UUID processAreaUUID = UUID.valueOf(params.processArea);
        
        // When isRefresh is set, this branch skips workflows, save and execute advisors, the
        // default template, editor sections and templates, so those reply fields stay empty. The
        // permission, hierarchy, category, attribute and option lookups below run on every call.
        if (params.artifactType.equals("TestCase")) {
            if (!params.isRefresh) {
                workflows = getWorkflows(params.processArea);
                advisorsEnabledForSave = getAdvisorsEnabledForSave(params.processArea,ADVISOR_TESTCASE);
                advisorsEnabledForExecute = getAdvisorsEnabledForExecute(params.processArea,ADVISOR_TESTCASE);
                defaultTemplate = getDefaultTemplate(params.processArea, EDITORID_TESTCASE);
                editorSections = getEditorSections(params.processArea, EDITORID_TESTCASE);
                templates = getTemplates(params.processArea, EDITORID_TESTCASE);
            }
            // The test case execute permission is checked on every call, whether or not it is a
            // refresh.
            checkPermission = getCheckPermission(params.processArea, OPERATIONID_TESTCASE);
            
            projectHierarchy = getProjectHierarchy(params.processArea);
            
            // fetch information specific to this type of artifact
            manualScriptConverterDictProjectOption = getProjectOption(processAreaUUID, MANUALSCRIPT_CONVERTOR_DICTIONARY_CATEGORY);
            systemPreference = getProjectOption(processAreaUUID, TESTCASE_SYSTEM_PREFERENCE);
            categoryTypes = getCategoryTypes(params.processArea, params.artifactType, includeArchived, true);
            customAttributes = getCustomAttributes(processAreaUUID, ITEMSCOPE_TESTCASE, includeArchived);
            {
                // Both ordering categories are fetched in one call and read back by key. A
                // category missing from the returned map gives null, and that order is then not
                // set on the reply.
                List<String> categoryList = new ArrayList<String>();
                categoryList.add(TESTCASE_CATEGORY_ORDER);
                categoryList.add(TESTCASE_CUSTOM_ATTRIBUTE_ORDER);
                Map<String, IOption> options = getProjectOptions(processAreaUUID, categoryList);
                categoriesOrder = options.get(TESTCASE_CATEGORY_ORDER);;
                customAttributesOrder =  options.get(TESTCASE_CUSTOM_ATTRIBUTE_ORDER);
            }
            
            // Asks for the esignature element of the versioned test case formal-review advisor in
            // this project area.
            advisorDeclaration = getAdvisorConfiguration(ADVISORID_VERSIONED_TESTCASE, ADVISOR_FORMAL_REVIEW, params.processArea, CONFIGURATION_ELEMENT_ESIG);
            
            
        } else if (params.artifactType.equals("TestPlan")) {
            // Test plans fetch save advisors but no execute advisors and no execute permission. A
            // copy permission is asked instead.
            if (!params.isRefresh) {
                workflows = getWorkflows(params.processArea);
                advisorsEnabledForSave = getAdvisorsEnabledForSave(params.processArea,ADVISOR_TESTPLAN);
                defaultTemplate = getDefaultTemplate(params.processArea, EDITORID_TESTPLAN);
                editorSections = getEditorSections(params.processArea, EDITORID_TESTPLAN);
                templates = getTemplates(params.processArea, EDITORID_TESTPLAN);
            }
            // Copy permission is asked by item namespace and type name, here the planning
            // namespace and VersionedTestPlan.
            isCopyPermitted = isCopyPermitted(ITEMTYPE_NSURI_PLANNING, ITEMTYPE_NAME_TESTPLAN, params.processArea);
            
            projectHierarchy = getProjectHierarchy(params.processArea);
            
            // fetch information specific to this type of artifact
            categoryTypes = getCategoryTypes(params.processArea, params.artifactType, includeArchived, true);
            customAttributes = getCustomAttributes(processAreaUUID, ITEMSCOPE_TESTPLAN, includeArchived);
            {
                List<String> categoryList = new ArrayList<String>();
                categoryList.add(TESTPLAN_CATEGORY_ORDER);
                categoryList.add(TESTPLAN_CUSTOM_ATTRIBUTE_ORDER);
                Map<String, IOption> options = getProjectOptions(processAreaUUID, categoryList);
                categoriesOrder = options.get(TESTPLAN_CATEGORY_ORDER);;
                customAttributesOrder =  options.get(TESTPLAN_CUSTOM_ATTRIBUTE_ORDER);
            }
            advisorDeclaration = getAdvisorConfiguration(ADVISORID_VERSIONED_TESTPLAN, ADVISOR_FORMAL_REVIEW, params.processArea, CONFIGURATION_ELEMENT_ESIG);

            
            
            
        } else if (params.artifactType.equals("TestSuite")) {
            if (!params.isRefresh) {
                workflows = getWorkflows(params.processArea);
                advisorsEnabledForSave = getAdvisorsEnabledForSave(params.processArea,ADVISOR_TESTSUITE);
                advisorsEnabledForExecute = getAdvisorsEnabledForExecute(params.processArea,ADVISOR_TESTSUITE);
                defaultTemplate = getDefaultTemplate(params.processArea, EDITORID_TESTSUITE);
                editorSections = getEditorSections(params.processArea, EDITORID_TESTSUITE);
                templates = getTemplates(params.processArea, EDITORID_TESTSUITE);
            }
            // Test suites get both the copy permission check and the suite execute permission
            // check.
            isCopyPermitted = isCopyPermitted(ITEMTYPE_NSURI_PLANNING, ITEMTYPE_NAME_TESTSUITE, params.processArea);
            checkPermission = getCheckPermission(params.processArea, OPERATIONID_TESTSUITE);
            
            projectHierarchy = getProjectHierarchy(params.processArea);
            
            // fetch information specific to this type of artifact
            categoryTypes = getCategoryTypes(params.processArea, params.artifactType, includeArchived, true);
            // Test suites read the same TESTCASE_SYSTEM_PREFERENCE option as test cases.
            systemPreference = getProjectOption(processAreaUUID, TESTCASE_SYSTEM_PREFERENCE);
            customAttributes = getCustomAttributes(processAreaUUID, ITEMSCOPE_TESTSUITE, includeArchived);
            {
                List<String> categoryList = new ArrayList<String>();
                categoryList.add(TESTSUITE_CATEGORY_ORDER);
                categoryList.add(TESTSUITE_CUSTOM_ATTRIBUTE_ORDER);
                Map<String, IOption> options = getProjectOptions(processAreaUUID, categoryList);
                categoriesOrder = options.get(TESTSUITE_CATEGORY_ORDER);;
                customAttributesOrder =  options.get(TESTSUITE_CUSTOM_ATTRIBUTE_ORDER);
            }
            advisorDeclaration = getAdvisorConfiguration(ADVISORID_VERSIONED_TESTSUITE, ADVISOR_FORMAL_REVIEW, params.processArea, CONFIGURATION_ELEMENT_ESIG);

            
            
        } else if (params.artifactType.equals("TestScript")) {
            // On refresh, test scripts skip only workflows and save advisors. They fetch no
            // templates, default template or editor sections at all.
            if (!params.isRefresh) {
                workflows = getWorkflows(params.processArea);
                advisorsEnabledForSave = getAdvisorsEnabledForSave(params.processArea,ADVISOR_TESTSCRIPT);
            }
            isCopyPermitted = isCopyPermitted(ITEMTYPE_NSURI_PLANNING, ITEMTYPE_NAME_TESTSCRIPT, params.processArea);
            
            projectHierarchy = getProjectHierarchy(params.processArea);

            // fetch information specific to this type of artifact
            categoryTypes = getCategoryTypes(params.processArea, ITEMTYPE_TESTSCRIPT, includeArchived, true);
            allExecutionScriptTypes = getAllExecutionScriptTypes(processAreaUUID);
            customAttributes = getCustomAttributes(processAreaUUID, ITEMSCOPE_TESTSCRIPT, includeArchived);
            // Element types come from the registry without a project area, and only the TestScript
            // branch requests them.
            allExecutionElementTypes = getAllExecutionElementTypes();
            // The script editor receives the keyword query filters rather than
            // TEST_SCRIPT_QUERIES. This is the only branch of getOpenCreateData that fills
            // queryFilters.
            queryFilters = getQueryFilters(processAreaUUID, KEYWORD_QUERIES);
            {
                // The execution system constraints option is fetched in the same batch as the two
                // ordering categories and read back by its own key.
                List<String> categoryList = new ArrayList<String>();
                categoryList.add(EXECUTION_SYSTEM_CONSTRAINTS);
                categoryList.add(TESTSCRIPT_CATEGORY_ORDER);
                categoryList.add(TESTSCRIPT_CUSTOM_ATTRIBUTE_ORDER);
                Map<String, IOption> options = getProjectOptions(processAreaUUID, categoryList);
                executionSystemConstraintsProjectOption = options.get(EXECUTION_SYSTEM_CONSTRAINTS);
                categoriesOrder = options.get(TESTSCRIPT_CATEGORY_ORDER);;
                customAttributesOrder =  options.get(TESTSCRIPT_CUSTOM_ATTRIBUTE_ORDER);
            }
            advisorDeclaration = getAdvisorConfiguration(ADVISORID_VERSIONED_TESTSCRIPT, ADVISOR_FORMAL_REVIEW, params.processArea, CONFIGURATION_ELEMENT_ESIG);

            
            
            
        } else if (params.artifactType.equals("TestData")) {
            // Test data fetches workflows whatever isRefresh says. It has no templates, advisors,
            // custom attributes or permission check.
            workflows = getWorkflows(params.processArea);
            // Copy permission for test data uses the datapool namespace and the Datapool type
            // name.
            isCopyPermitted = isCopyPermitted(ITEMTYPE_NSURI_DATAPOOL, ITEMTYPE_NAME_TESTDATA, params.processArea);
            
            // fetch information specific to this type of artifact
            categoryTypes = getCategoryTypes(params.processArea, ITEMTYPE_TESTDATA, includeArchived, true);
            // Only the category order is read for test data, through a single-option call, so
            // customAttributesOrder stays null.
            categoriesOrder = getProjectOption(processAreaUUID, TESTDATA_CATEGORY_ORDER);

            
            
            
        } else if (params.artifactType.equals("TestcaseExecutionRecord")) {
            // On refresh, the test case execution record skips workflows and the TestCase execute
            // advisors. No save advisors or formal-review configuration are fetched for it in any
            // case.
            if (!params.isRefresh) {
                workflows = getWorkflows(params.processArea);
                advisorsEnabledForExecute = getAdvisorsEnabledForExecute(params.processArea,ADVISOR_TESTCASE);
            }
            
            // fetch information specific to this type of artifact
            categoryTypes = getCategoryTypes(params.processArea, params.artifactType, includeArchived, true);
            projectHierarchy = getProjectHierarchy(params.processArea);
            checkPermission = getCheckPermission(params.processArea, OPERATIONID_TESTCASE);
            // The minimal saved configurations are fetched only when the record is being created,
            // as signalled by isNew.
            if (params.isNew)
                allMinimalConfigurations = getAllMinimalConfigurations(processAreaUUID);

            executionResultStates = getExecutionResultStates(params.processArea, includeArchived);
            customAttributes = getCustomAttributes(processAreaUUID, ITEMSCOPE_TCER, includeArchived);
            executionSystemConstraintsProjectOption = getProjectOption(processAreaUUID, EXECUTION_SYSTEM_CONSTRAINTS);
            // Only this branch asks whether the OSLC automation consumer is enabled.
            isOSLCAutomationConsumerEnabled = isOSLCAutomationConsumerEnabled();
            
            {
                List<String> categoryList = new ArrayList<String>();
                categoryList.add(TCER_CATEGORY_ORDER);
                categoryList.add(TCER_CUSTOM_ATTRIBUTE_ORDER);
                Map<String, IOption> options = getProjectOptions(processAreaUUID, categoryList);
                categoriesOrder = options.get(TCER_CATEGORY_ORDER);;
                customAttributesOrder =  options.get(TCER_CUSTOM_ATTRIBUTE_ORDER);
            }
            //No advisor support for TCER
            
            
            
        } else if (params.artifactType.equals("TestSuiteExecutionRecord")) {
            // Unlike the test case record branch, only workflows depend on isRefresh here. The
            // TestSuite execute advisors are fetched on every call.
            if (!params.isRefresh) {
                workflows = getWorkflows(params.processArea);
            }
            advisorsEnabledForExecute = getAdvisorsEnabledForExecute(params.processArea,ADVISOR_TESTSUITE);

            // fetch information specific to this type of artifact
            categoryTypes = getCategoryTypes(params.processArea, params.artifactType, includeArchived, true);
            checkPermission = getCheckPermission(params.processArea, OPERATIONID_TESTSUITE);
            
            projectHierarchy = getProjectHierarchy(params.processArea);
            
            // As for test case records, minimal saved configurations are fetched only for a new
            // record.
            if (params.isNew) {
                allMinimalConfigurations = getAllMinimalConfigurations(processAreaUUID);
            }

            executionResultStates = getExecutionResultStates(params.processArea, includeArchived);
            
            customAttributes = getCustomAttributes(processAreaUUID, ITEMSCOPE_TSER, includeArchived);
            {
                List<String> categoryList = new ArrayList<String>();
                categoryList.add(TSER_CATEGORY_ORDER);
                categoryList.add(TSER_CUSTOM_ATTRIBUTE_ORDER);
                Map<String, IOption> options = getProjectOptions(processAreaUUID, categoryList);
                categoriesOrder = options.get(TSER_CATEGORY_ORDER);;
                customAttributesOrder =  options.get(TSER_CUSTOM_ATTRIBUTE_ORDER);
            }

            
            
        } else if (params.artifactType.equals("ExecutionResultGroup")) {
            if (!params.isRefresh) {
                workflows = getWorkflows(params.processArea);
            }
            
            // fetch information specific to this type of artifact
            customAttributes = getCustomAttributes(processAreaUUID, ITEMSCOPE_TSRESULT, includeArchived);
            categoryTypes = getCategoryTypes(params.processArea, params.artifactType, includeArchived, true);
            // Result groups check OPERATIONID_ERG, a save operation id. getCheckPermission still
            // sends 'execute' as the single action.
            checkPermission = getCheckPermission(params.processArea, OPERATIONID_ERG);
            
            projectHierarchy = getProjectHierarchy(params.processArea);
            
            // Result groups fetch the minimal saved configurations on every call, not only for new
            // items.
            allMinimalConfigurations = getAllMinimalConfigurations(processAreaUUID);
            executionResultStates = getExecutionResultStates(params.processArea, includeArchived);
            {
                List<String> categoryList = new ArrayList<String>();
                categoryList.add(TSRESULT_CATEGORY_ORDER);
                categoryList.add(TSRESULT_CUSTOM_ATTRIBUTE_ORDER);
                Map<String, IOption> options = getProjectOptions(processAreaUUID, categoryList);
                categoriesOrder = options.get(TSRESULT_CATEGORY_ORDER);;
                customAttributesOrder =  options.get(TSRESULT_CUSTOM_ATTRIBUTE_ORDER);
            }
            // Uses the suite result advisor id with the same formal-review artifact type and
            // esignature element as the versioned artifacts.
            advisorDeclaration = getAdvisorConfiguration(ADVISORID_VERSIONED_SUITERESULT, ADVISOR_FORMAL_REVIEW, params.processArea, CONFIGURATION_ELEMENT_ESIG);

            
            
            
        } else if (params.artifactType.equals("ExecutionSchedule")) {
            // fetch information specific to this type of artifact
            buildDefinitions = getBuildDefinitions(params.processArea, null);
            // Execution schedules fetch build definitions with a null id, whereas the
            // BuildDefinition branch passes the requested id. They also read the execution
            // constraints option and the saved channels of the project area.
            executionSystemConstraintsProjectOption = getProjectOption(processAreaUUID, EXECUTION_SYSTEM_CONSTRAINTS);
            channelsForProjectArea = getChannelsForProjectArea(processAreaUUID);

        } else if (params.artifactType.equals("BuildRecord")) {
            // fetch information specific to this type of artifact
            buildProviderTypes = getBuildProviderTypes(providerTypeId);

        } else if (params.artifactType.equals("BuildDefinition")) {
            
            // fetch information specific to this type of artifact
            if (params.id != null)
                if (params.id != -1) {
                    // Runs only when an id is present and is not -1. For example, id 12 asks for
                    // build definition 12; if exactly one comes back, its provider type id
                    // replaces the default or requested one. A null or -1 id, or any other result
                    // count, keeps the earlier providerTypeId.
                    buildDefinitions = getBuildDefinitions(params.processArea, params.id);
                    if (buildDefinitions != null && buildDefinitions.length == 1) {
                        BuildDefinitionDTO param = buildDefinitions[0];
                        providerTypeId = param.getProviderTypeId();
                    }
                }
            // Provider types follow the provider type id settled above, so for a found definition
            // they match that definition's provider.
            buildProviderTypes = getBuildProviderTypes(providerTypeId);
            IQueryFilter[] queryFiltersBuildRec = getQueryFilters(processAreaUUID, BUILDRECORD_QUERIES);

            // The build definition editor also receives a nested browse reply built here. It holds
            // the provider types and the build record query filters.
            browseInitDTO = RestFactory.eINSTANCE.createBrowseInitDTO();
            // The same provider types are added to this nested reply and again to the outer reply
            // during assembly below.
            browseInitDTO.getBuildProviderTypes().addAll(Arrays.asList(buildProviderTypes));
            browseInitDTO.getQueryFilters().addAll(Arrays.asList(queryFiltersBuildRec));            
            
        } else {
            // Any other artifactType is rejected and no reply is returned.
            throw new IllegalArgumentException("Unsupported artifactType: " + params.artifactType);
        }

        // Assembly mirrors getBrowseInitData. Each result the chosen branch left null is skipped,
        // so the reply carries only what that branch fetched.
        dto.setProjectArea(params.processArea);
        if (advisorsEnabledForSave != null)
            dto.getAdvisorsEnabledForSave().addAll(Arrays.asList(advisorsEnabledForSave));
        if (advisorsEnabledForExecute != null)
            dto.getAdvisorsEnabledForExecute().addAll(Arrays.asList(advisorsEnabledForExecute));
        if (customAttributes != null)
            dto.getCustomAttributes().addAll(Arrays.asList(customAttributes));
        if (categoryTypes != null)
            dto.getCategoryTypes().addAll(Arrays.asList(categoryTypes));
        if (allExecutionScriptTypes != null)
            dto.getExecutionScriptTypes().addAll(Arrays.asList(allExecutionScriptTypes));
        if (allExecutionElementTypes != null)
            dto.getExecutionElementTypes().addAll(Arrays.asList(allExecutionElementTypes));
        // queryFilters is null in every branch except TestScript, so this copy needs its null
        // check.
        if (queryFilters != null)
            dto.getQueryFilters().addAll(Arrays.asList(queryFilters));

        if (executionSystemConstraintsProjectOption != null)
            dto.setExecutionSystemConstraintsProjectOption(executionSystemConstraintsProjectOption);

        if (manualScriptConverterDictProjectOption != null)
            dto.setManualScriptConverterDictProjectOption(manualScriptConverterDictProjectOption);

        if (systemPreference != null)
            dto.setSystemPreference(systemPreference);
        
        if (executionResultStates != null)
            dto.getExecutionResultStates().addAll(Arrays.asList(executionResultStates));

        if (buildProviderTypes != null)
            dto.getBuildProviderTypes().addAll(Arrays.asList(buildProviderTypes));

        if (workflows != null)
            dto.setWorkflowsDTO(workflows);
        
        if (projectHierarchy != null)
            dto.setProjectHierarchy(projectHierarchy);
        
        if (checkPermission != null)
            dto.setCheckPermission(checkPermission);

        if (defaultTemplate != null)
            dto.setDefaultTemplate(defaultTemplate);
        if (templates != null)
            dto.getTemplates().addAll(Arrays.asList(templates));
        
        if (isCopyPermitted != null)
            dto.setIsCopyPermitted(isCopyPermitted);

        if (isOSLCAutomationConsumerEnabled != null)
            dto.setIsOSLCAutomationConsumerEnabled(isOSLCAutomationConsumerEnabled);
        
        if (allMinimalConfigurations != null)
            dto.getAllMinimalSavedConfigurations().addAll(Arrays.asList(allMinimalConfigurations));
        
        if (buildDefinitions != null)
            dto.getBuildDefinitions().addAll(Arrays.asList(buildDefinitions));
        
        if (browseInitDTO != null)
            dto.setBrowseInitDTO(browseInitDTO);
        
        if (editorSections != null)
            dto.getSections().addAll(Arrays.asList(editorSections));
        
        if (channelsForProjectArea != null)
            dto.getChannelsForProject().addAll(Arrays.asList(channelsForProjectArea));
        
        // The formal-review advisor configuration is exposed on the reply as its configuration
        // data.
        if (advisorDeclaration != null)
            dto.setConfigurationData(advisorDeclaration);
        
        if (categoriesOrder != null)
            dto.setCategoriesOrder(categoriesOrder);
        
        if (customAttributesOrder != null)
            dto.setCustomAttributesOrder(customAttributesOrder);
        
        return dto;
    }

    /**
     * Collects what a manual run of one test script needs, and the script is mandatory. When
     * ewiItemId is set and the work item is found, the reply also gets its test case, its optional
     * configuration, related internal and external defects, and the actual-result advisor
     * configuration. Custom attributes for test case results and the execution system constraints
     * option are fetched in every case.
     */
    public PrepareExecutionDTO postPrepareExecution(ParamsPostPrepareExecution params) throws TeamRepositoryException {

        PrepareExecutionDTO dto = RestFactory.eINSTANCE.createPrepareExecutionDTO();
        // params.processArea is converted for the configuration, custom attribute and option
        // lookups. The script, work item and defect lookups use params.projectAreaItemId as given.
        UUID projectAreaUuid = UUID.valueOf(params.processArea);

        // First fetch the versioned Test Script in its latest version, this one is mandatory.
        IManualExecutionScriptRestService.ParamsGetExecutionScripts paramsGetExecutionScripts = new IManualExecutionScriptRestService.ParamsGetExecutionScripts();
        // The script is looked up by its versionable item id with archived items included, so
        // archived scripts are not filtered out.
        paramsGetExecutionScripts.versionableItemId = params.versionableItemId;
        paramsGetExecutionScripts.includeArchived = true;
        paramsGetExecutionScripts.projectAreaItemId = params.projectAreaItemId;

        ExecutionScriptDTO[] scripts = this.testScriptRestService.getExecutionScriptsDTO(paramsGetExecutionScripts);

        // The first returned script becomes the reply's script. An empty array raises
        // ArrayIndexOutOfBoundsException here, before any other lookup.
        dto.setTestScript(scripts[0]);

        // With no ewiItemId, the reply holds only the script, the custom attributes and the
        // execution preferences.
        if (RestUtils.isParameterSet(params.ewiItemId)) {
            // The EWI is optional, the EWI itemId is specified in case of a TCER.

            ITestcaseExecutionRecordRestService.ParametersGetExecWorkItem paramsGetExecWorkItem = new ITestcaseExecutionRecordRestService.ParametersGetExecWorkItem();

            // resolveResults and resolveTestPlanSections are passed through from the request, so
            // the caller decides how much of the work item is resolved.
            paramsGetExecWorkItem.itemId = UUID.valueOf(params.ewiItemId);
            paramsGetExecWorkItem.resolveResults = params.resolveResults;
            paramsGetExecWorkItem.projectArea = params.projectAreaItemId;
            paramsGetExecWorkItem.resolveTestPlanSections = params.resolveTestPlanSections;

            ExecutionWorkItemSummaryDTO execWorkItem = this.testCaseExecutionRecordRestService
                    .getExecutionWorkItemByItemId(paramsGetExecWorkItem);

            // If no work item comes back for the id, every lookup that depends on it is skipped.
            // The reply then has no work item, test case, configuration, defects or advisor
            // configuration.
            if (execWorkItem != null) {
                dto.setExecutionWorkItem(execWorkItem);

                // Fetch the Test Case
                ITestCaseRestService.ParamsGetTestCases paramsGetTestCase = new ITestCaseRestService.ParamsGetTestCases();
                // Only the test case itself is used. Categories, custom attributes, scripts,
                // snapshot info and work items are all left unresolved.
                paramsGetTestCase.uid = execWorkItem.getTestCaseItemId();
                paramsGetTestCase.resolveCategories = false;
                paramsGetTestCase.resolveCustomAttributes = false;
                paramsGetTestCase.resolveScripts = false;
                paramsGetTestCase.resolveSnapshotInfo = false;
                paramsGetTestCase.resolveWorkItems = false;

                TestCaseDTO[] testcases = this.testCaseRestService.getTestCasesDTO(paramsGetTestCase);

                // An empty result leaves the test case unset rather than failing; if several are
                // returned, only the first is used.
                if (testcases.length > 0) {
                    TestCaseDTO testcase = testcases[0];
                    dto.setTestCase(testcase);

                }

                // The saved configuration is loaded with details only when the work item carries a
                // configuration id. The lookup uses the converted project area UUID.
                if (execWorkItem.getConfigId() != null) {
                    // The configuration information is optional, it is retrieved only in case of the CID of the EWI is set.

                    ISavedConfigurationRestService.IdParameters paramGetRetrieveConfig = new ISavedConfigurationRestService.IdParameters();
                    paramGetRetrieveConfig.id = execWorkItem.getConfigId();
                    paramGetRetrieveConfig.projectAreaItemId = projectAreaUuid;

                    AssetConfigurationDTO config = this.savedConfigurationRestService
                            .getRetrieveConfigurationWithDetails(paramGetRetrieveConfig);

                    dto.setConfiguration(config);
                }

                // Find related defects and related external defects.
                ITestcaseExecutionRecordRestService.ParamsFindDuplicateDefects paramsRelatedDefects = new ITestcaseExecutionRecordRestService.ParamsFindDuplicateDefects();
                // Both uuid_ewi and itemId receive the work item's item id, and the work item's
                // state id is sent along with them.
                paramsRelatedDefects.processArea = params.projectAreaItemId;
                paramsRelatedDefects.ewiStateId = execWorkItem.getStateId();
                paramsRelatedDefects.uuid_ewi = execWorkItem.getItemId();
                paramsRelatedDefects.itemId = execWorkItem.getItemId();

                // The returned defect map is set on the reply as returned.
                DefectsMapDTO relatedDefects = this.testCaseExecutionRecordRestService
                        .getReferencedDefects(paramsRelatedDefects);

                dto.setRelatedDefects(relatedDefects);

                //Get the list of related defects
                ICmIntegrationRestService.ParamsFindRelatedDefects paramsGetReferencedDefects= new ICmIntegrationRestService.ParamsFindRelatedDefects();
                paramsGetReferencedDefects.ewiItemId = execWorkItem.getItemId();
                paramsGetReferencedDefects.projectAreaItemId = params.projectAreaItemId;
                // External defects come from the CM integration service, and the returned array is
                // appended to the reply's list in order.
                WorkItemReference[] referencedDefects = this.cmIntegrationRestService.getReferencedDefects(paramsGetReferencedDefects);
                dto.getRelatedExternalDefects().addAll(Arrays.asList(referencedDefects));
                
                // The advisor is looked up in the work item's team area when it has one, and
                // otherwise in the project area. For example, a work item with no team area uses
                // params.projectAreaItemId.
                AdvisorDeclarationDTO advisor = getAdvisorConfiguration(ADVISORID_EXECUTIONRESULT_REQUIREACTUALRESULT, ADVISOR_EXECUTION_RESULT, (execWorkItem.getTeamArea() != null ? execWorkItem.getTeamArea() : params.projectAreaItemId), CONFIGURATION_ELEMENT_ACTUALRESULT);
                dto.setRequireResultsForEveryStepAdvisorConfig(advisor);
            }
        }

        // Fetch custom attributes (mandatory)
        CustomAttributeDTO[] customAttributes = getCustomAttributes(projectAreaUuid, ITEMSCOPE_TCRESULT, false);
        // Custom attributes for test case results are fetched with archived ones excluded,
        // whatever the request says.
        dto.getCustomAttributes().addAll(Arrays.asList(customAttributes));

        // Fetch execution preferences (optional)
        IOption executionPreferences = getProjectOption(projectAreaUuid, EXECUTION_SYSTEM_CONSTRAINTS);
        // The execution constraints option is set as the option service returns it, with no null
        // check.
        dto.setExecutionPreferences(executionPreferences);

        return dto;
    }

    /**
     * Posts and starts a new execution, then fetches the adapter request and, when a result item id is returned, the result.
     */
    public StartExecutionDTO postStartExecution(ParamsPostStartExecution params) throws TeamRepositoryException {

        // The execution is posted first. The adapter request and result lookups that follow depend
        // on the request id and result item id it returns.
        StartExecutionDTO dto = RestFactory.eINSTANCE.createStartExecutionDTO();
        ITestcaseExecutionRecordRestService.ParametersPostExecute paramsExecuteDTO = new ITestcaseExecutionRecordRestService.ParametersPostExecute();
        paramsExecuteDTO.ewiItemId = params.ewiItemId;
        paramsExecuteDTO.projectArea = params.projectAreaItemId;
        paramsExecuteDTO.scriptItemid = params.scriptItemId;
        // The script id may arrive as a UUID in scriptItemId or as a string in scriptItemid. The
        // UUID wins, and the string is parsed only when the UUID is null.
        if (params.scriptItemId == null && params.scriptItemid != null) {
            paramsExecuteDTO.scriptItemid = UUID.valueOf(params.scriptItemid);
        }
        paramsExecuteDTO.resolveStepRequirements = params.resolveStepRequirements;
        // The adapter is optional; its string id is converted only when present, and otherwise
        // adapterItemId is left unset.
        if (params.adapterItemId != null) {
            paramsExecuteDTO.adapterItemId = UUID.valueOf(params.adapterItemId);
        }

        ExecutionDTO executionDto = this.testCaseExecutionRecordRestService.postExecuteDTO(paramsExecuteDTO);

        // Fetch the Adapter Request

        IAdapterRequestRestService.ParamsSearchRequest paramsGetRequest = new IAdapterRequestRestService.ParamsSearchRequest();
        paramsGetRequest.projectAreaItemId = params.projectAreaItemId;
        // The adapter request is searched by the request id that the new execution reports.
        paramsGetRequest.requestId = executionDto.getRequestId();

        AdapterRequestDTO[] requests = this.adapterRequestRestService.getRequestDTO(paramsGetRequest);

        // The request is kept only when exactly one match is found. Zero, several or a null array
        // leave it unset without error.
        if (requests != null && requests.length == 1) {
            AdapterRequestDTO request = requests[0];
            dto.setRequest(request);
        }

        UUID resultItemId = executionDto.getResultItemId();

        // A result is read only when the execution returned a result item id. It is read with
        // variables resolved and with the caller's resolveStepRequirements.
        if (resultItemId != null) {
            
            // If a Result Item id is set, fetch the result information.
            
            IExecutionResultRestService.ParamsGetExecResult paramsGetResult = new IExecutionResultRestService.ParamsGetExecResult();
            paramsGetResult.resultItemId = resultItemId.getUuidValue();
            paramsGetResult.resolveVariables = true;
            paramsGetResult.resolveStepRequirements = params.resolveStepRequirements;
            paramsGetResult.projectArea = params.projectAreaItemId;

            ExecutionResultDTO result = this.executionResultRestService.getExecutionResultDTO(paramsGetResult);

            dto.setResult(result);
        }

        return dto;
    }


    /**
     * Returns all information for a specific artifact, including related artifacts using an itemId or id.
     */
    public GetArtifactDTO getArtifact(ParamsGetArtifact params) throws TeamRepositoryException {

        GetArtifactDTO dto = RestFactory.eINSTANCE.createGetArtifactDTO();
        // includeArchived is fixed to true for every lookup below and is not read from the
        // request.
        boolean includeArchived = true;

        TestCaseDTO testcase = null;
        TestPlanDTO testplan = null;
        TestSuiteDTO testsuite = null;
        ExecutionScriptDTO testscript = null;
        ExecutionWorkItemDTO tcer = null;
        TestSuiteExecutionRecordDTO tser = null;
        ExecutionSequenceDTO executionSequence = null;
        BuildRecordDTO buildRecord = null;
        BuildDefinitionDTO buildDefinition = null;
        ExecutionResultGroupDTO erg = null;
        TemplateDTO template = null;
        ApprovalDTO approvalGroup = null;
        TestPlanSummaryDTO parentTestPlan = null;
        TestPlanSummaryDTO[] relatedTestPlans = null;
        TestCaseSummaryDTO[] relatedTestCases = null;
        TestSuiteDTO[] relatedTestSuites = null;
        DatapoolDTO[] relatedDatapools = null;
        WorkItemReference[] associatedWorkItems = null;
        String[] configurations = null;
        String[] advisorsEnabledForExecute = null;
        TestPhaseSummaryDTO[] relatedTestPhases = null;
        TestCellDTO testCell = null;
        ExecutionSequenceResultDTO lastExecutionSequenceResult = null;
        Boolean isPlanDevelopmentLineValid = null;        
        
        // A request needs artifactType, processArea, and at least one of id and itemId, each
        // judged by RestUtils.isParameterSet. Each failure raises IllegalArgumentException before
        // any lookup.
        if (!RestUtils.isParameterSet(params.artifactType))
            throw new IllegalArgumentException("Must specify artifactType");
        if (!RestUtils.isParameterSet(params.processArea))
            throw new IllegalArgumentException("Must specify processArea");
        if (!RestUtils.isParameterSet(params.id) && !RestUtils.isParameterSet(params.itemId))
            throw new IllegalArgumentException("Must specify id or itemId");

        UUID processAreaUUID = UUID.valueOf(params.processArea);

        // Each branch loads its artifact first and calls validateArtifactNotNull before reading
        // from it. A missing artifact therefore raises ItemNotFoundException before the related
        // lookups run.
        if (params.artifactType.equals("TestCase")) {
            testcase = getTestCase(params.processArea, params.gcConfigValue, params.itemId, params.id, params.revision, includeArchived);
            validateArtifactNotNull(testcase, "TestCase", params.itemId, params.id);
            // Related plans and suites are looked up by the test case's versionable item id.
            relatedTestPlans = getRelatedTestPlansByCase(params.processArea, testcase.getVersionableItemId());
            relatedTestSuites = getRelatedTestSuites(params.processArea, testcase.getVersionableItemId());
            // The template is looked up by the test case's template item id. getTemplate returns
            // null for a null id, so no template is set.
            template = getTemplate(params.processArea, testcase.getTemplateItemId());
            approvalGroup = getApprovalGroup(testcase.getVersionableItemId(), ITEMTYPE_NAME_TESTCASE, ITEMTYPE_NSURI_PLANNING);

        } else if (params.artifactType.equals("TestPlan")) {
            testplan = getTestPlan(params.processArea, params.gcConfigValue, params.itemId, params.id, params.revision, includeArchived);
            validateArtifactNotNull(testplan, "TestPlan", params.itemId, params.id);
            template = getTemplate(params.processArea, testplan.getTemplateItemId());
            approvalGroup = getApprovalGroup(testplan.getVersionableItemId(), ITEMTYPE_NAME_TESTPLAN, ITEMTYPE_NSURI_PLANNING);
            // Only test plans look up a parent plan, by the plan's versionable item id.
            parentTestPlan = getParentTestPlan(params.processArea, testplan.getVersionableItemId());

        } else if (params.artifactType.equals("TestSuite")) {
            testsuite = getTestSuite(params.processArea, params.gcConfigValue, params.itemId, params.id, params.revision, includeArchived);
            validateArtifactNotNull(testsuite, "TestSuite", params.itemId, params.id);
            relatedTestPlans = getRelatedTestPlansBySuite(params.processArea, testsuite.getVersionableItemId());
            
            // The suite's template id is a UUID and is turned into its string value. A null id
            // goes to getTemplate as null, which returns null without calling the template
            // service.
            UUID testSuiteTemplateItemId = testsuite.getTemplateItemId();  
            if (testSuiteTemplateItemId != null){
                template = getTemplate(params.processArea, testSuiteTemplateItemId.getUuidValue());
            }else {
                template = getTemplate(params.processArea, null);
            }
            approvalGroup = getApprovalGroup(testsuite.getVersionableItemId(), ITEMTYPE_NAME_TESTSUITE, ITEMTYPE_NSURI_PLANNING);
    
        } else if (params.artifactType.equals("TestScript")) {
            testscript = getTestScript(params.processArea, params.gcConfigValue, params.itemId, params.id, params.revision, includeArchived);
            validateArtifactNotNull(testscript, "TestScript", params.itemId, params.id);
            // The script's versionable id is parsed to a UUID for the related test case lookup.
            // The datapool lookup instead uses the script's item id and state id strings.
            UUID vTestScript = UUID.valueOf(testscript.getVersionableItemId());
            relatedTestCases = getRelatedTestCases(processAreaUUID, vTestScript);
            relatedDatapools = getRelatedDatapools(params.processArea, testscript.getItemId(), testscript.getStateId());
            approvalGroup = getApprovalGroup(testscript.getVersionableItemId(), ITEMTYPE_NAME_TESTSCRIPT, ITEMTYPE_NSURI_PLANNING);

        } else if (params.artifactType.equals("TestcaseExecutionRecord")) {
            // The test case execution record lookup takes the whole request, so that it can pass
            // on isPLEEnabledInProject and gcConfigValue.
            tcer = getTCER(params, includeArchived);
            validateArtifactNotNull(tcer, "TestcaseExecutionRecord", params.itemId, params.id);
            // Associated work items are looked up by the record's item id.
            associatedWorkItems = getAssociatedWorkItems(params, tcer.getItemId());
            advisorsEnabledForExecute = getAdvisorsEnabledForExecute(params.processArea,ADVISOR_TESTCASE);
            
            // Configurations, test phases and the root iteration check all need the record's test
            // plan. A record without one gets none of them, and the reply's root iteration flag is
            // not set.
            TestPlanDTO testplanDTO = tcer.getTestPlan();
            if (testplanDTO != null) {
                configurations = getConfigurations(testplanDTO.getVersionableItemId());
                relatedTestPhases = getRelatedTestPhases(params.processArea, testplanDTO.getVersionableItemId());
                isPlanDevelopmentLineValid = isPlanRootIterationValid(params.processArea, testplanDTO);
            }
            
        } else if (params.artifactType.equals("TestSuiteExecutionRecord")) {
            tser = getTSER(params.processArea, params.itemId, params.id, includeArchived);
            validateArtifactNotNull(tser, "TestSuiteExecutionRecord", params.itemId, params.id);
            advisorsEnabledForExecute = getAdvisorsEnabledForExecute(params.processArea,ADVISOR_TESTSUITE);
            
            TestPlanDTO testplanDTO = tser.getTestPlan();
            if (testplanDTO != null) { 
                configurations = getConfigurations(testplanDTO.getVersionableItemId());
                relatedTestPhases = getRelatedTestPhases(params.processArea, testplanDTO.getVersionableItemId());
                isPlanDevelopmentLineValid = isPlanRootIterationValid(params.processArea, testplanDTO);
            }
            
        } else if (params.artifactType.equals("ExecutionResultGroup")) {
            // Result groups load only the group itself, with no related items.
            erg = getERG(params.processArea, params.itemId, params.id, includeArchived);
            validateArtifactNotNull(erg, "ExecutionResultGroup", params.itemId, params.id);
            
        } else if (params.artifactType.equals("ExecutionSchedule")) {
            // skipStepDetails comes from the request. The schedule's test cell is loaded by its
            // UUID value only when the schedule names one.
            executionSequence = getExecutionSequence(processAreaUUID, params.itemId, params.id, includeArchived, params.skipStepDetails);
            validateArtifactNotNull(executionSequence, "ExecutionSchedule", params.itemId, params.id);
            UUID testCellId = executionSequence.getTestCellId();
            if(testCellId != null) {
                IResourceCollectionRestService.IdParams idParams = new IResourceCollectionRestService.IdParams();
                idParams.id = testCellId.getUuidValue();
                testCell = resourceCollectionRestService.getTestCell(idParams);
            }
            advisorsEnabledForExecute = getAdvisorsEnabledForExecute(params.processArea,ADVISOR_TESTSUITE);
            
        } else if (params.artifactType.equals("BuildRecord")) {
            buildRecord = getBuildRecord(params.processArea, params.itemId, params.id, includeArchived);
            validateArtifactNotNull(buildRecord, "BuildRecord", params.itemId, params.id);
            // Build records also get the latest execution sequence result for that record, looked
            // up by the record's item id.
            lastExecutionSequenceResult = getLastExecutionSequenceResult(processAreaUUID, buildRecord.getItemId());

        } else if (params.artifactType.equals("BuildDefinition")) {
            buildDefinition = getBuildDefinition(params.processArea, params.itemId, params.id, includeArchived);
            validateArtifactNotNull(buildDefinition, "BuildDefinition", params.itemId, params.id);

        } else {
            throw new IllegalArgumentException("Unsupported artifactType: " + params.artifactType);
        }

        // Assembly sets only the artifact the matched branch loaded and the related items it
        // found. Every other reply field keeps its default.
        if (testplan != null)
            dto.setTestplan(testplan);
        if (testcase != null)
            dto.setTestcase(testcase);
        if (testsuite != null)
            dto.setTestsuite(testsuite);
        if (testscript != null)
            dto.setExecutionScript(testscript);
        if (tcer != null)
            dto.setTcer(tcer);
        if (tser != null)
            dto.setTser(tser);
        if (erg != null)
            dto.setTestsuiteresult(erg);
        if (executionSequence != null)
            dto.setExecutionSequence(executionSequence);
        if (buildRecord != null)
            dto.setBuildRecord(buildRecord);
        if (buildDefinition != null)
            dto.setBuildDefinition(buildDefinition);
        if (template != null)
            dto.setTemplate(template);
        if (approvalGroup != null)
            dto.setApprovalGroup(approvalGroup);
        if (parentTestPlan != null)
            dto.setTestplanParent(parentTestPlan);
        if (relatedTestPlans != null)
            dto.getRelatedTestPlans().addAll(Arrays.asList(relatedTestPlans));
        if (relatedTestCases != null)
            dto.getRelatedTestCases().addAll(Arrays.asList(relatedTestCases));
        if (relatedTestSuites != null)
            dto.getRelatedTestSuites().addAll(Arrays.asList(relatedTestSuites));
        if (relatedDatapools != null)
            dto.getRelatedDatapools().addAll(Arrays.asList(relatedDatapools));
        if (relatedTestPhases != null)
            dto.getRelatedTestPhases().addAll(Arrays.asList(relatedTestPhases));
        if (associatedWorkItems != null)
            dto.getAssociatedWorkItems().addAll(Arrays.asList(associatedWorkItems));
        if (configurations != null) 
            dto.getConfigurations().addAll(Arrays.asList(configurations));
        if (advisorsEnabledForExecute != null) 
            dto.getAdvisorsEnabledForExecute().addAll(Arrays.asList(advisorsEnabledForExecute));
        if (testCell != null) 
            dto.setTestcell(testCell);
        if (lastExecutionSequenceResult != null)
        	dto.setLastExecutionSequenceResult(lastExecutionSequenceResult);
        // Set only for execution records that have a test plan, with the value computed by
        // isPlanRootIterationValid.
        if(isPlanDevelopmentLineValid != null) {
        	dto.setIsPlanRootIterationValid(isPlanDevelopmentLineValid);
        }
        return dto;
    }

    /**
     * Applies one step of a running execution and, when the request carries a request id, posts
     * progress to the adapter request. The step is always applied first. The adapter response is
     * posted only for a non-empty requestId, and each result is set on the reply only when it is
     * not null.
     */
    public PostExecutionStepDTO postExecutionStep(ParamsPostExecutionStep params) throws TeamRepositoryException {

        PostExecutionStepDTO dto = RestFactory.eINSTANCE.createPostExecutionStepDTO();

        // Post the Execution step information
        ExecutionElementResultDTO executionElementResult = null;
        AdapterRequestDTO adapterRequest = null;

        // The request fields are copied one to one into the step parameters by
        // fromParamsPostExecutionStep.
        IExecutionResultRestService.ParamsPostStepExecution paramsApplyStep = fromParamsPostExecutionStep(params);

        executionElementResult = this.executionResultRestService.postApplyStep(paramsApplyStep);

        // Post the progress to the adapter request and fetch
        // the Adapter Request that has been updated.
        if (params.requestId != null && params.requestId.length() > 0) {

            // Runs only for a non-null, non-empty requestId. The reply carries the updated adapter
            // request that postResponse returns.
            IAdapterRequestRestService.ParamsPostResponse paramsResponse = fromParamsPostResponse(params);

            adapterRequest = this.adapterRequestRestService.postResponse(paramsResponse);
        }

        
        if (adapterRequest != null) {
            dto.setAdapterRequest(adapterRequest);
        }

        if (executionElementResult != null) {
            dto.setExecutionElementResult(executionElementResult);
        }

        return dto;
    }


    /**
     * Creates and populates parameters to call adapterRequestRestService.postResponse
     * @param params
     * @return ParamsPostResponse
     */
    private IAdapterRequestRestService.ParamsPostResponse fromParamsPostResponse(ParamsPostExecutionStep params) {
        // Copies the project area, request id, state id and progress from the step request. It
        // also asks for a minimal reply without contributor or adapter details.
        IAdapterRequestRestService.ParamsPostResponse paramsResponse = new IAdapterRequestRestService.ParamsPostResponse();
        paramsResponse.projectAreaItemId = params.projectArea;
        paramsResponse.requestId = params.requestId;
        paramsResponse.stateId = params.stateId;
        paramsResponse.progress = params.progress;
        paramsResponse.isMinimalDTO = true;
        paramsResponse.resolveContributor = false;
        paramsResponse.resolveAdapter = false;

        // The status code, message and data are fixed values set here and not taken from the step
        // request, so every step posts the same three values.
        paramsResponse.statusCode = 200;
        paramsResponse.message = "";
        paramsResponse.data = "dummy";

        return paramsResponse;
    }


    /**
     * Creates and populates parameters to call executionResultRestService.postApplyStep
     * @param params
     * @return ParamsPostStepExecution
     */
    private IExecutionResultRestService.ParamsPostStepExecution fromParamsPostExecutionStep(ParamsPostExecutionStep params) {
        // Field-for-field copy: every value passed to postApplyStep comes unchanged from the
        // request, so a field left out here is not passed on.
        IExecutionResultRestService.ParamsPostStepExecution paramsApplyStep = new IExecutionResultRestService.ParamsPostStepExecution();
        paramsApplyStep.projectArea = params.projectArea;
        paramsApplyStep.stepIndex = params.stepIndex;
        paramsApplyStep.executionResult = params.executionResult;
        paramsApplyStep.resultElementStateTypeId = params.resultElementStateTypeId;
        paramsApplyStep.resultStateId = params.resultStateId;
        paramsApplyStep.stepItemId = params.stepItemId;
        paramsApplyStep.comment = params.comment;
        paramsApplyStep.compare = params.compare;
        paramsApplyStep.iterations = params.iterations;
        paramsApplyStep.description = params.description;
        paramsApplyStep.expectedResult = params.expectedResult;
        paramsApplyStep.addStepAttachmentItemIds = params.addStepAttachmentItemIds;
        paramsApplyStep.removeStepAttachmentItemIds = params.removeStepAttachmentItemIds;
        paramsApplyStep.actualResult = params.actualResult;
        paramsApplyStep.defectIds = params.defectIds;
        paramsApplyStep.machine = params.machine;
        paramsApplyStep.owner = params.owner;
        paramsApplyStep.ewiItemId = params.ewiItemId;
        paramsApplyStep.resultState = params.resultState;

        return paramsApplyStep;
    }

    /**
     * Validates that the artifact is not null
     * @param artifact
     * @param type - Type of the object being validated
     * @param itemId - id of the artifact
     * @param id - id of the artifact
     * @throws ItemNotFoundException
     */
    private void validateArtifactNotNull(Object artifact, String type, String itemId, int id)
            throws ItemNotFoundException {

        // For example, a missing TestCase requested with itemId null and id 42 raises
        // ItemNotFoundException with the message 'TestCase itemId: null id: 42'.
        if (artifact == null) {
            throw new ItemNotFoundException(type + " itemId: " + itemId + " id: " + id);
        }
    }


    /**
     * Returns the iterations of the given development line
     * 
     * @param developmentLine - Development line
     * @throws TeamRepositoryException
     */
	 private IterationDTO[] getIterations(String developmentLine) throws TeamRepositoryException {
		// Archived iterations are left out. The result is the iteration tree of one development
		// line, as the process web UI service returns it.
		IProcessRestService.ParmsGetIterations params = new IProcessRestService.ParmsGetIterations();
		params.uuid = developmentLine;
		params.includeArchived = false;
		
		IterationDTO[] iterations  = processWebUIService.getIterations(params);
		return iterations;
    }
    
    /**
     * Validates that the plan root iteration is valid to be executed,
     * i.e. found below one of the project timelines.
     * 
     * @param projectArea - Project area
     * @param plan - Test Plan used for the execution
     * @return Returns true or false depending on the root iteration of the plan
     * @throws TeamRepositoryException
     */
    private boolean isPlanRootIterationValid(String projectArea, TestPlanDTO plan) throws TeamRepositoryException {
    	// A plan with a non-empty team area is valid at once, as is a plan with no root iteration.
    	// Only otherwise is the timeline search run. For example, a plan with no team area and
    	// root iteration 'I2' is valid only if 'I2' is an iteration id under a project timeline.
    	if(plan.getTeamArea() != null && plan.getTeamArea().length() > 0) {
    		return true;
    	} else {
    		String planIteration = plan.getRootIteration();
    		if(planIteration == null || planIteration.length() == 0) {
    			return true;
    		}else {
    			IProcessRestService.ParmsGetDevelopmentLines params = new IProcessRestService.ParmsGetDevelopmentLines();
        		params.uuid = projectArea;
        		// Development lines that are not project timelines are skipped. The search returns
        		// at the first timeline whose iteration tree contains the plan's iteration.
        		DevelopmentLineDTO[] developmentLines = processWebUIService.getProjectDevelopmentLines(params);
        		for(DevelopmentLineDTO line : developmentLines) {
        			if(line.isProjectTimeline()) {
        				IterationDTO[] iterations = getIterations(line.getItemId());
    					if(isPlanIterationFound(planIteration, Arrays.asList(iterations))) {
		    				return true;
	    				}
        			}
        		}
    			// Reached when no timeline contains the iteration, including when the project has
    			// no development lines at all.
    			return false;
    		}
    	}
    }    
    /**
     * Looks for iteration id in all iteration tree
     * 
     * @param planIteration - Iteration to search for
     * @param iterations - List of iterations that will be searched for the id
     * @return Returns true or false depending if the iteration id is found
     */
    private boolean isPlanIterationFound(String planIteration, List<IterationDTO> iterations) {
    	 // Depth-first search: each iteration's id is compared before its child iterations are
    	 // searched, and a null child list ends that branch. The first match returns true through
    	 // every level.
    	 if (iterations == null) {
             return false;
         }
    	 
         for (IterationDTO iteration : iterations) {
             if (planIteration.equals(iteration.getItemId())) {
                 return true;
             }

             if (isPlanIterationFound(planIteration, iteration.getIterations())) {
                 return true;
             }
         }

         return false;
    }

     /**
     * Returns the Test Plan using the id of the test plan or versionid. Include workitems is true
     * @param processArea - Project area where the operation is executed
     * @param gcConfigValue - GC Config value
     * @param versionableItemId - Version ID of the test plan
     * @param id - id of the test plan
     * @param revision - revision of the test plan
     * @param includeArchived  - Include archived elements
     * @return testplan
     * @throws TeamRepositoryException
     */
    private TestPlanDTO getTestPlan(String processArea, String gcConfigValue, String versionableItemId, int id, String revision,
            boolean includeArchived) throws TeamRepositoryException {

        // Either identifier may be given: versionableItemId is always sent, and id only when it is
        // non-zero.
        ITestPlanRestService.ParamsGetTestPlan params = new ITestPlanRestService.ParamsGetTestPlan();
        params.versionableItemId = versionableItemId;
        // An id of 0 counts as absent. For example, id 17 is sent as the string '17'.
        if (id != 0) {
            params.id = Integer.toString(id);
        }
        params.includeArchived = includeArchived;
        params.includeWorkItems = true;
        params.processArea = processArea;
        params.gcConfigValue = gcConfigValue;
        params.revision = revision;
        // With a revision, the versionable item id is also sent as uid.
        if (revision != null) {
            params.uid = versionableItemId;
        }

        TestPlanDTO[] testplans = this.testplanRestService.getTestPlansDTO(params);

        // Exactly one plan is expected. With assertions enabled, any other count raises
        // AssertionError. Otherwise the method returns null, and the caller's
        // validateArtifactNotNull raises ItemNotFoundException.
        assert (testplans.length == 1);

        return testplans.length == 1 ? testplans[0] : null;
    }

    /**
     * Returns the Test Case using the id of the test case or versionid. Resolve Work Items is true
     * @param processArea - Project area where the operation is executed
     * @param gcConfigValue - GC Config value
     * @param versionableItemId - Version ID of the test Case
     * @param id - id of the test Case
     * @param revision - revision of the test Case
     * @param includeArchived  - Include archived elements
     * @return testcase
     * @throws TeamRepositoryException
     */
    private TestCaseDTO getTestCase(String processArea, String gcConfigValue, String versionableItemId, int id, String revision,
            boolean includeArchived) throws TeamRepositoryException {

        // Same lookup shape as getTestPlan: id 0 counts as absent, and a revision adds uid and
        // asks for project execution variables to be resolved.
        ITestCaseRestService.ParamsGetTestCases params = new ITestCaseRestService.ParamsGetTestCases();
        params.versionableItemId = versionableItemId;
        if (id != 0) {
            params.id = Integer.toString(id);
        }
        params.includeArchived = includeArchived;
        params.processArea = processArea;
        params.gcConfigValue = gcConfigValue;
        params.revision = revision;
        params.resolveWorkItems = true;
        if (revision != null) {
            params.uid = versionableItemId;
            params.resolveProjectExecutionVariable = true;
        }

        TestCaseDTO[] testcases = this.testcaseRestService.getTestCasesDTO(params);

        // With assertions disabled, any count other than one returns null.
        assert (testcases.length == 1);

        return testcases.length == 1 ? testcases[0] : null;
    }    

    /**
     * Returns the Test Suite using the id of the test suite or versionid. Resolve Work Items, Steps, Attachments, CustomAttributes is true
     * @param processArea - Project area where the operation is executed
     * @param gcConfigValue - GC Config value
     * @param versionableItemId - Version ID of the test suite
     * @param id - id of the Test Suite
     * @param revision - revision of the test Suite
     * @param includeArchived  - Include archived elements
     * @return testsuite
     * @throws TeamRepositoryException
     */
    private TestSuiteDTO getTestSuite(String processArea, String gcConfigValue, String versionableItemId, int id, String revision,
            boolean includeArchived) throws TeamRepositoryException {

        ITestSuiteRestService.ParamsGetTestSuite params = new ITestSuiteRestService.ParamsGetTestSuite();
        params.versionableItemId = versionableItemId;
        if (id != 0) {
            // Suites take id as an int, so it is copied without conversion; 0 still counts as
            // absent.
            params.id = id;
        }
        params.includeArchived = includeArchived;
        params.processArea = processArea;
        params.gcConfigValue = gcConfigValue;
        params.revision = revision;
        // A revision only adds project execution variables here; unlike plans and cases, no uid is
        // set.
        if (revision != null) {
            params.resolveProjectExecutionVariable = true;
        }
        params.resolveWorkItems = true;
        params.resolveSection = true;
        params.resolveSteps = true;
        params.resolveCategory = true;
        params.resolveAttachments = true;
        params.resolveCustomAttributes = true;
        params.resolveVariables = true;
        params.resolveTestScripts = false;

        TestSuiteDTO[] testsuites = this.testsuiteRestService.getTestSuiteDTOs(params);

        assert (testsuites.length == 1);

        return testsuites.length == 1 ? testsuites[0] : null;
    }

    /**
     * Loads one test script by versionable id or id, with keywords and the scripts that use
     * keywords resolved. The processArea string is sent as both projectAreaItemId and processArea.
     * A revision sends the versionable id as itemId. A count other than one yields null when
     * assertions are disabled.
     */
    private ExecutionScriptDTO getTestScript(String processArea, String gcConfigValue, String versionableItemId, int id, String revision,
            boolean includeArchived) throws TeamRepositoryException {

        IManualExecutionScriptRestService.ParamsGetExecutionScripts params = new IManualExecutionScriptRestService.ParamsGetExecutionScripts();
        params.versionableItemId = versionableItemId;
        if (id != 0) {
            params.id = Integer.toString(id);
        }
        params.includeArchived = includeArchived;
        params.projectAreaItemId = processArea;
        params.processArea = processArea;
        params.gcConfigValue = gcConfigValue;
        params.revision = revision;
        if (revision != null) {
            params.itemId = versionableItemId;
            params.resolveProjectExecutionVariable = true;
        }
        
        params.resolveKeywords = true;
        
        params.resolveScriptsUsingKeywords = true;
        
        ExecutionScriptDTO[] testscripts = this.manualExecutionScriptRestService.getExecutionScriptsDTO(params);

        assert (testscripts.length == 1);

        return testscripts.length == 1 ? testscripts[0] : null;
    }

    /**
     * Loads one test case execution record. itemId is parsed to a UUID only when it is non-null
     * and non-empty, and id is sent only when it is non-zero. The current result, work items and a
     * minimal script are resolved, while results and the full test case are not.
     */
    private ExecutionWorkItemDTO getTCER(ParamsGetArtifact paramsGetArtifact, boolean includeArchived) throws TeamRepositoryException {

        ITestcaseExecutionRecordRestService.ParametersGetExecWorkItem params = new ITestcaseExecutionRecordRestService.ParametersGetExecWorkItem();

        params.projectArea = paramsGetArtifact.processArea;

        // Build the UUID using the item id
        if (paramsGetArtifact.itemId != null && !paramsGetArtifact.itemId.isEmpty()) {
            params.itemId = UUID.valueOf(paramsGetArtifact.itemId);
        }

        if (paramsGetArtifact.id != 0) {
            params.id = Integer.toString(paramsGetArtifact.id);
        }
        params.includeArchived = includeArchived;
        params.resolveResults = false;
        params.resolveWorkItems = true;
        params.resolveCurrentResult = true;
        params.resolveFullTestcase = false;
        params.resolveMinDefScript = true; 
        
        // isPLEEnabledInProject and gcConfigValue are passed through from the artifact request, as
        // getAssociatedWorkItems also does.
        params.isPLEEnabledInProject = paramsGetArtifact.isPLEEnabledInProject;
        params.gcConfigValue = paramsGetArtifact.gcConfigValue;
        params.processArea = paramsGetArtifact.processArea;

        ExecutionWorkItemDTO[] tcers = testcaseExecutionRecordRestService.getWorkItemDTOs(params);

        assert (tcers.length == 1);

        return tcers.length == 1 ? tcers[0] : null;
    }

    /**
     * Loads one test suite execution record by item id or id, with the same empty and zero checks
     * as getTCER. Only the test suite is resolved; steps, plan, results and current result
     * elements are not.
     */
    private TestSuiteExecutionRecordDTO getTSER(String processArea, String itemId, int id, boolean includeArchived)
            throws TeamRepositoryException {

        ITestSuiteExecutionRecordRestService.ParametersGetTSER params = new ITestSuiteExecutionRecordRestService.ParametersGetTSER();

        params.projectArea = processArea;

        // Build the UUID using the item id
        if (itemId != null && !itemId.isEmpty()) {
            params.itemId = UUID.valueOf(itemId);
        }
        if (id != 0) {
            params.id = id;
        }
        params.includeArchived = includeArchived;
        params.resolveSteps = false;
        params.resolveMinimalPlan = false;
        params.resolveResults = false;
        params.resolveCurrentResultElements = false;
        params.resolveFullCurrentResult = false;
        params.resolveTestSuite = true;

        TestSuiteExecutionRecordDTO[] tsers = testsuiteExecutionRecordRestService.getTestSuiteExecutionRecordDTOs(params);

        assert (tsers.length == 1);

        return tsers.length == 1 ? tsers[0] : null;
    }

    /**
     * Loads one result group with custom attributes, test case counts, variables, total element
     * points and the test suite, but without its result, elements, request or test case.
     */
    private ExecutionResultGroupDTO getERG(String processArea, String itemId, int id, boolean includeArchived)
            throws TeamRepositoryException {

        IExecutionResultGroupRestService.ParamsGetExecResultGroup params = new IExecutionResultGroupRestService.ParamsGetExecResultGroup();

        params.projectArea = processArea;

        if (itemId != null && !itemId.isEmpty()) {
            params.itemId = UUID.valueOf(itemId);
        }

        if (id != 0) {
            params.id = id;
        }

        params.includeArchived = includeArchived;
        params.includeCustomAttributes = true;
        params.includeResult = false;
        params.includeElements = false;
        params.includeFullResult = false;
        params.includeRequest = false;
        params.includeTestcase = false;
        params.resolveTestSuite = true;
        params.includeTestCaseCounts = true;
        params.includeArchived = true;
        params.resolveVariables = true;
        params.includeTotalElementsPoint = true;

        ExecutionResultGroupDTO[] ergs = executionResultGroupRestService.getExecutionResultGroupDTOs(params);

        assert (ergs.length == 1);

        return ergs.length == 1 ? ergs[0] : null;
    }

    /**
     * Unlike most loaders, id and itemId are passed as given, with no zero or empty check, and the
     * project area travels as a UUID.
     */
    private ExecutionSequenceDTO getExecutionSequence(UUID processArea, String itemId, int id, boolean includeArchived, boolean skipStepDetails)
            throws TeamRepositoryException {

        IExecutionSequenceRestService.ParamsGetExecutionSequence params = new IExecutionSequenceRestService.ParamsGetExecutionSequence();

        params.projectArea = processArea;

        params.id = id;
        params.itemId = itemId;
        params.includeArchived = includeArchived;
        params.skipStepDetails = skipStepDetails;

        ExecutionSequenceDTO[] executionSequences = executionSequenceRestService.getExecutionSequencesDTO(params);

        assert (executionSequences.length == 1);

        return executionSequences.length == 1 ? executionSequences[0] : null;
    }

    /**
     * Build records also take id and itemId as given. A count other than one yields null when
     * assertions are disabled.
     */
    private BuildRecordDTO getBuildRecord(String processArea, String itemId, int id, boolean includeArchived)
            throws TeamRepositoryException {

        IBuildIntegrationRestService.ParametersGetBuildRecord params = new IBuildIntegrationRestService.ParametersGetBuildRecord();

        params.projectArea = processArea;

        params.id = id;
        params.itemId = itemId;
        params.includeArchived = includeArchived;

        BuildRecordDTO[] buildRecords = buildIntegrationRestService.getBuildRecordsDTO(params);

        assert (buildRecords.length == 1);

        return buildRecords.length == 1 ? buildRecords[0] : null;
    }
    
    /**
     * Asks only for the latest result of the build record. With assertions enabled, anything but
     * one result raises AssertionError. With them disabled, an empty array gives null and several
     * give the first.
     */
    private ExecutionSequenceResultDTO getLastExecutionSequenceResult(UUID projectArea, String buildRecordItemId)
            throws TeamRepositoryException {

        IExecutionSequenceRestService.ParamsGetSequenceResult params = new IExecutionSequenceRestService.ParamsGetSequenceResult();
        params.buildRecordItemId = buildRecordItemId;
        params.projectArea = projectArea;
        params.onlyLatestResult = true;
        
        ExecutionSequenceResultDTO[] executionSequenceResults = executionSequenceRestService.getExecutionSequenceResultsDTO(params);

        assert (executionSequenceResults.length == 1);
        
        if (executionSequenceResults.length > 0)
        	return executionSequenceResults[0];
        
        return null;
    }

    /**
     * The test case's versionable item id is sent as uuid, and minimal summaries of the related
     * plans come back.
     */
    private TestPlanSummaryDTO[] getRelatedTestPlansByCase(String processArea, String vTestCase) throws TeamRepositoryException {
    	  ITestPlanRestService.ParamsGetRelatedPlan params = new ITestPlanRestService.ParamsGetRelatedPlan();
          params.processArea = processArea;
          params.uuid = vTestCase;

          return testplanRestService.getRelatedTestPlanByCaseMinimalSummaryDTO(params);
    }
    
    /**
     * Same as the by-case lookup, with the test suite's versionable item id.
     */
    private TestPlanSummaryDTO[] getRelatedTestPlansBySuite(String processArea, String vTestSuite) throws TeamRepositoryException {
  	  ITestPlanRestService.ParamsGetRelatedPlan params = new ITestPlanRestService.ParamsGetRelatedPlan();
        params.processArea = processArea;
        params.uuid = vTestSuite;

        return testplanRestService.getRelatedTestPlanBySuiteMinimalSummaryDTO(params);
  }
    
    /**
     * Sends the versioned test script id to get the test cases for that script.
     */
    private TestCaseSummaryDTO[] getRelatedTestCases(UUID processArea, UUID vTestCase) throws TeamRepositoryException {
        ITestCaseRestService.ParamsGetTestScriptTestCases params = new ITestCaseRestService.ParamsGetTestScriptTestCases();
        params.processArea = processArea;
        params.versionedTestScriptItemId = vTestCase;
        return testcaseRestService.getTestScriptTestCases(params);
  }

    /**
     * Datapools are matched by the script's item id together with its state id.
     */
    private DatapoolDTO[] getRelatedDatapools(String processArea, String testScriptUUID, String testScriptStateUUID) throws TeamRepositoryException {
        IDatapoolRestService.ParamsGetDatapool params = new IDatapoolRestService.ParamsGetDatapool();
        params.processArea = processArea;
        params.linkedTestScriptUUID = testScriptUUID;
        params.linkedTestScriptStateUUID = testScriptStateUUID;
        return datapoolRestService.getDatapoolDTOs(params);
  }
    
    /**
     * Test phases are looked up by the test plan's versionable item id.
     */
    private TestPhaseSummaryDTO[] getRelatedTestPhases(String processArea, String testPlanId) throws TeamRepositoryException {
        ITestPhaseRestService.ParamsGetTestPhases params = new ITestPhaseRestService.ParamsGetTestPhases();
        params.processArea = processArea;
        params.testPlanId = testPlanId;
        return testphaseRestService.getTestPhasesSummaryDTO(params);
  }

    /**
     * Suites for a test case are looked up by the test case's versionable item id.
     */
    private TestSuiteDTO[] getRelatedTestSuites(String processArea, String vTestCase) throws TeamRepositoryException {
        ITestSuiteRestService.ParamsGetTestSuitesForCase params = new ITestSuiteRestService.ParamsGetTestSuitesForCase();
        params.processArea = processArea;
        params.uuid = vTestCase;

        return testsuiteRestService.getRelatedTestSuitesForCaseDTO(params);
    }

    /**
     * Configurations are keyed only by the plan's versionable id; no project area is sent.
     */
    private String[] getConfigurations(String testsPlanUUID) throws TeamRepositoryException {
        ITestPlanRestService.ParamsGetConfiguration params = new ITestPlanRestService.ParamsGetConfiguration();
        params.testsPlanUUID = testsPlanUUID;
        return this.testplanRestService.getConfigurations(params);
    }
    
    /**
     * The parent lookup reuses the plan query parameters, with only uid and processArea set.
     */
    private TestPlanSummaryDTO getParentTestPlan(String processArea, String vTestPlan) throws TeamRepositoryException {
    	ITestPlanRestService.ParamsGetTestPlan params = new ITestPlanRestService.ParamsGetTestPlan();
        params.uid = vTestPlan;
        params.processArea = processArea;
        return testplanRestService.getTestPlanParent(params);
  }
    
    /**
     * Approvals are keyed by artifact item id plus item type name and namespace, the same pairs
     * that isCopyPermitted uses.
     */
    private ApprovalDTO getApprovalGroup(String artifactItemId, String artifactItemTypeName, String artifactPackageUri) throws TeamRepositoryException {
        IApprovalRestService.ParamsGetApprovalDTO params = new IApprovalRestService.ParamsGetApprovalDTO();
        params.artifactItemId = artifactItemId;
        params.artifactItemTypeName = artifactItemTypeName;
        params.artifactPackageUri = artifactPackageUri;
        return approvalRestService.getApprovalGroupDTO(params);
  }
    
    /**
     * Save and execute advisor lists use the same parameter shape and differ only in the service
     * call.
     */
    private String[] getAdvisorsEnabledForSave(String processArea, String artifactType) throws TeamRepositoryException {

        IAdvisorConfigurationRestService.ParamsGetAdvisorConfiguration p = new IAdvisorConfigurationRestService.ParamsGetAdvisorConfiguration();
        p.artifactType = artifactType;
        p.processArea = processArea;

        return this.advisorConfigurationRestService.getAdvisorsEnabledForSaveOperation(p);
    }

    private String[] getAdvisorsEnabledForExecute(String processArea, String artifactType) throws TeamRepositoryException {

        IAdvisorConfigurationRestService.ParamsGetAdvisorConfiguration p = new IAdvisorConfigurationRestService.ParamsGetAdvisorConfiguration();
        p.artifactType = artifactType;
        p.processArea = processArea;

        return this.advisorConfigurationRestService.getAdvisorsEnabledForExecuteOperation(p);
    }
    
    /**
     * isSaveOperation is sent as the string 'true' on every call, including the execution result
     * advisor lookup in postPrepareExecution.
     */
    private AdvisorDeclarationDTO getAdvisorConfiguration(String advisorId, String artifactType, String processArea, String configElement) throws TeamRepositoryException {
        IAdvisorConfigurationRestService.ParamsGetAdvisorConfiguration paramsGetAdvisorConfig = new IAdvisorConfigurationRestService.ParamsGetAdvisorConfiguration();
        paramsGetAdvisorConfig.advisorId = advisorId;
        paramsGetAdvisorConfig.artifactType = artifactType;
        paramsGetAdvisorConfig.processArea = processArea;
        paramsGetAdvisorConfig.isSaveOperation = "true";
		// configElementId is set only for a non-null element. Every caller in this class passes
		// one of the two configuration element constants.
		if (configElement != null) paramsGetAdvisorConfig.configElementId = configElement;
		
        return this.advisorConfigurationRestService.getConfigurationsForAdvisor(paramsGetAdvisorConfig);
    }
    
    /**
     * Scope names taken from ItemScope literals. They select which custom attributes apply to each
     * artifact type.
     */
    public static final String ITEMSCOPE_TESTCASE = ItemScope.TEST_CASE_LITERAL.getName();
    public static final String ITEMSCOPE_TESTPLAN = ItemScope.TEST_PLAN_LITERAL.getName();
    public static final String ITEMSCOPE_TESTSUITE = ItemScope.TEST_SUITE_LITERAL.getName();
    public static final String ITEMSCOPE_TESTSCRIPT = ItemScope.TEST_SCRIPT_LITERAL.getName();
    public static final String ITEMSCOPE_TCER = ItemScope.TESTCASE_EXECUTIONRECORD_LITERAL.getName();
    public static final String ITEMSCOPE_TSER = ItemScope.TESTSUITE_EXECUTIONRECORD_LITERAL.getName();
    public static final String ITEMSCOPE_TCRESULT = ItemScope.TESTCASE_RESULT_LITERAL.getName();
    public static final String ITEMSCOPE_TSRESULT = ItemScope.TESTSUITE_RESULT_LITERAL.getName();


    /**
     * Item type names used for category types where the requested artifact type name differs.
     * ITEMTYPE_KEYWORD is also matched directly against artifactType.
     */
    public static final String ITEMTYPE_TESTSCRIPT = "ManualExecutionScript"; //$NON-NLS-1$
    public static final String ITEMTYPE_TESTDATA = "Datapool"; //$NON-NLS-1$
    public static final String ITEMTYPE_KEYWORD = "Keyword"; //$NON-NLS-1$
    
    /**
     * Keys sent to the query filter service as the artifact type. The string value is what is
     * sent, so KEYWORD_QUERIES sends 'KEYWORDS_QUERIES'.
     */
    public static final String TEST_CASE_QUERIES = "TEST_CASE_QUERIES"; //$NON-NLS-1$
    public static final String TEST_PLAN_QUERIES = "TEST_PLAN_QUERIES"; //$NON-NLS-1$
    public static final String TEST_SCRIPT_QUERIES = "TEST_SCRIPT_QUERIES"; //$NON-NLS-1$
    public static final String TEST_SUITE_QUERIES = "TEST_SUITE_QUERIES"; //$NON-NLS-1$
    public static final String TEST_DATA_QUERIES = "TEST_DATA_QUERIES"; //$NON-NLS-1$
    public static final String KEYWORD_QUERIES = "KEYWORDS_QUERIES"; //$NON-NLS-1$
    public static final String TCER_QUERIES = "TEST_EXE_RECORD_QUERIES"; //$NON-NLS-1$
    public static final String TSER_QUERIES = "SUITE_EXE_RECORD_QUERIES"; //$NON-NLS-1$
    public static final String TCRESULT_QUERIES = "TER_TC_RESULT_QUERIES"; //$NON-NLS-1$
    public static final String TSRESULT_QUERIES = "TER_TS_RESULT_QUERIES"; //$NON-NLS-1$

    public static final String EXESCHEDULE_QUERIES = "EXE_SCHEDULE_QUERIES"; //$NON-NLS-1$
    public static final String EXECONSOLE_QUERIES = "EXE_CONSOLE_QUERIES"; //$NON-NLS-1$
    public static final String ADAPTERCONSOLE_QUERIES = "ADAPTER_CONSOLE_QUERIES"; //$NON-NLS-1$
    public static final String SCHEDULEDJOB_QUERIES = "JOB_SCHEDULER_QUERIES"; //$NON-NLS-1$

    public static final String BUILDRECORD_QUERIES = "BUILD_REC_QUERIES"; //$NON-NLS-1$
    public static final String BUILDDEFINITION_QUERIES = "BUILD_DEF_QUERIES"; //$NON-NLS-1$

    /**
     * Custom attributes are filtered by project area UUID and scope, and includeArchived is
     * forwarded as given.
     */
    private CustomAttributeDTO[] getCustomAttributes(UUID processArea, String scope, boolean includeArchived) throws TeamRepositoryException {
        ICustomAttributeRestService.ParamsGetCustomAttributes p = new ICustomAttributeRestService.ParamsGetCustomAttributes();
        p.processAreaUUID = processArea;
        p.scope = scope;
        p.includeArchived = includeArchived;

        return this.customAttributeRestService.getCustomAttributesDTO(p);
    }

    /**
     * The processArea string is sent in processAreaUUID without conversion.
     */
    private CategoryTypeDTO[] getCategoryTypes(String processArea, String itemType, boolean includeArchived, boolean resolveCategories) throws TeamRepositoryException {
        ICategoryTypeRestService.ParamsGetCategoryTypes p = new ICategoryTypeRestService.ParamsGetCategoryTypes();
        p.itemType = itemType;
        p.resolveCategories = resolveCategories;
        p.processAreaUUID = processArea;
        p.includeArchived = includeArchived;

        return this.categoryTypeRestService.getCategoryTypesDTO(p);
    }

    private SimpleExtensionType[] getAllExecutionScriptTypes(UUID processArea) throws TeamRepositoryException {
        IRegistryRestService.ParamsGetScriptTypes p = new IRegistryRestService.ParamsGetScriptTypes();
        p.projectArea = processArea;

        return this.registryRestService.getAllExecutionScriptTypes(p);
    }

    private SimpleExtensionType[] getAllExecutionElementTypes() throws TeamRepositoryException {
        return this.registryRestService.getAllExecutionElementTypes();
    }

    /**
     * The query key goes in the artifactType field of the filter parameters.
     */
    private IQueryFilter[] getQueryFilters(UUID processArea, String artifactQuery) throws TeamRepositoryException {
        IQueryFilterRestService.GetParams p = new IQueryFilterRestService.GetParams();
        p.projectAreaItemId = processArea;
        p.artifactType = artifactQuery;

        return this.queryFilterRestService.getQueryFilters(p);
    }

    /**
     * Option category names taken from IOptionRestService.ProjectCategory through name(). These
     * strings are also the keys read back from the map returned by getProjectOptions.
     */
    public static final String TESTPLAN_CATEGORY_ORDER = IOptionRestService.ProjectCategory.TEST_PLAN_CATEGORY_ORDER.name();
    public static final String TESTCASE_CATEGORY_ORDER = IOptionRestService.ProjectCategory.TEST_CASE_CATEGORY_ORDER.name();
    public static final String TESTSCRIPT_CATEGORY_ORDER = IOptionRestService.ProjectCategory.TEST_SCRIPT_CATEGORY_ORDER.name();
    public static final String TESTSUITE_CATEGORY_ORDER = IOptionRestService.ProjectCategory.TEST_SUITE_CATEGORY_ORDER.name();
    public static final String TESTDATA_CATEGORY_ORDER = IOptionRestService.ProjectCategory.TESTDATA_CATEGORY_ORDER.name();
    public static final String KEYWORD_CATEGORY_ORDER = IOptionRestService.ProjectCategory.KEYWORD_CATEGORY_ORDER.name();
    public static final String TCER_CATEGORY_ORDER = IOptionRestService.ProjectCategory.TESTCASE_EXECUTIONRECORD_CATEGORY_ORDER.name();
    public static final String TSER_CATEGORY_ORDER = IOptionRestService.ProjectCategory.TESTSUITE_EXECUTIONRECORD_CATEGORY_ORDER.name();
    public static final String TSRESULT_CATEGORY_ORDER = IOptionRestService.ProjectCategory.TESTSUITE_RESULT_CATEGORY_ORDER.name();
    public static final String TESTPLAN_CUSTOM_ATTRIBUTE_ORDER = IOptionRestService.ProjectCategory.TEST_PLAN_CUSTOM_ATTRIBUTE_ORDER.name();
    public static final String TESTCASE_CUSTOM_ATTRIBUTE_ORDER = IOptionRestService.ProjectCategory.TEST_CASE_CUSTOM_ATTRIBUTE_ORDER.name();
    public static final String TESTSCRIPT_CUSTOM_ATTRIBUTE_ORDER = IOptionRestService.ProjectCategory.TEST_SCRIPT_CUSTOM_ATTRIBUTE_ORDER.name();
    public static final String TESTSUITE_CUSTOM_ATTRIBUTE_ORDER = IOptionRestService.ProjectCategory.TEST_SUITE_CUSTOM_ATTRIBUTE_ORDER.name();
    public static final String TCER_CUSTOM_ATTRIBUTE_ORDER = IOptionRestService.ProjectCategory.TESTCASE_EXECUTIONRECORD_CUSTOM_ATTRIBUTE_ORDER.name();
    public static final String TSER_CUSTOM_ATTRIBUTE_ORDER = IOptionRestService.ProjectCategory.TESTSUITE_EXECUTIONRECORD_CUSTOM_ATTRIBUTE_ORDER.name();
    public static final String TSRESULT_CUSTOM_ATTRIBUTE_ORDER = IOptionRestService.ProjectCategory.TESTSUITE_RESULT_CUSTOM_ATTRIBUTE_ORDER.name();
    public static final String EXECUTION_SYSTEM_CONSTRAINTS = IOptionRestService.ProjectCategory.EXECUTION_SYSTEM_CONSTRAINTS.name();
    public static final String MANUALSCRIPT_CONVERTOR_DICTIONARY_CATEGORY = IOptionRestService.ProjectCategory.MANUALSCRIPT_CONVERTOR_DICTIONARY_CATEGORY.name();
    public static final String TESTCASE_SYSTEM_PREFERENCE = IOptionRestService.ProjectCategory.TESTCASE_SYSTEM_PREFERENCE.name();

    
    /**
     * Fetches one project option by category; it is the single-option counterpart of
     * getProjectOptions.
     */
    private IOption getProjectOption(UUID processArea, String categpry) throws TeamRepositoryException {
        IOptionRestService.GetOptionParameters p = new IOptionRestService.GetOptionParameters();
        p.projectAreaItemId = processArea;
        p.category = categpry;

        return this.optionRestService.getProjectOption(p);
    }
    
    
    /**
     * Fetches several project options in one call. The caller reads each one back by its category
     * name.
     */
    private Map<String, IOption> getProjectOptions(UUID processArea, List<String> categpryList) throws TeamRepositoryException {
        IOptionRestService.GetMultipleOptionParameters p = new IOptionRestService.GetMultipleOptionParameters();
        p.projectAreaItemId = processArea;
        p.categoryList = categpryList;

        return this.optionRestService.getProjectOptions(p);
    }

    /**
     * The callers' includeArchived flag is sent as includeHidden.
     */
    private ExecutionResultStateDTO[] getExecutionResultStates(String processArea, boolean includeArchived) throws TeamRepositoryException {
        IExecutionResultStateRestService.ParamsGetResultStates p = new IExecutionResultStateRestService.ParamsGetResultStates();
        p.projectArea = processArea;
        p.includeHidden = includeArchived;

        return this.executionResultStateRestService.getExecutionResultStatesDTO(p);
    }

    /**
     * Adapter request state types are fetched with no project area or other parameter.
     */
    private SimpleExtensionType[] getAllAdapterRequestStateTypes() throws TeamRepositoryException
    {
        return this.adapterRequestRestService.getAllAdapterRequestStateTypes();
    }

    /**
     * Provider types are looked up by provider type id only, not by project area.
     */
    private BuildProviderTypeDTO[] getBuildProviderTypes(String providerTypeId) throws TeamRepositoryException {
        IBuildProviderTypeRestService.ParametersGetBuildProviderBuildStates p = new IBuildProviderTypeRestService.ParametersGetBuildProviderBuildStates();
        p.providerTypeId = providerTypeId;

        return this.buildProviderRestService.getBuildProviderTypeDTO(p);
    }
    
    private WorkflowsDTO getWorkflows(String projectArea) throws TeamRepositoryException {
        
        IWorkflowConfigRestService.ParmsGetConfig p = new IWorkflowConfigRestService.ParmsGetConfig();
        p.projectArea = projectArea;

        return this.workflowConfigRestService.getWorkflows(p);
    }
    
    /**
     * Returns the process area hierarchy for the given project area string.
     */
    private ProcessAreaDTO getProjectHierarchy(String projectArea) throws TeamRepositoryException {
        IProcessRestService.ParmsUUID p = new IProcessRestService.ParmsUUID();
        p.uuid = projectArea;
        
        return this.processWebUIService.getProjectHierarchy(p);        
    }

    /**
     * Operation ids for getCheckPermission. Test cases and their records check the test case
     * execute id, suites and suite records the suite execute id, and result groups the save id in
     * OPERATIONID_ERG.
     */
    private final String OPERATIONID_TESTCASE = "com.ibm.rqm.planning.testcase.execute";
    private final String OPERATIONID_TESTSUITE = "com.ibm.rqm.planning.testsuite.execute";
    public final String OPERATIONID_ERG = "com.ibm.rqm.execution.testsuitelog.save";

    /**
     * Returns the permission service's answer as a string without interpreting it.
     */
    private String getCheckPermission(String projectArea, String operationId) throws TeamRepositoryException {
        
        IPermissionRestService.ParamCheck p = new IPermissionRestService.ParamCheck();
        p.processArea = projectArea;
        p.operationId = operationId;
        // The action list is always the single action 'execute', whatever operation id is passed.
        p.actions = new String[]{"execute"};
        
        return this.permissionRestService.getCheckPermission(p);
    }

    /**
     * Editor ids that select default templates, template lists and editor sections for test cases,
     * plans and suites.
     */
    private final String EDITORID_TESTCASE = "com.ibm.rqm.planning.editor.testcase";
    private final String EDITORID_TESTPLAN = "com.ibm.rqm.planning.editor.testplan";
    private final String EDITORID_TESTSUITE = "com.ibm.rqm.planning.editor.testsuite";
    /**
     * Namespace and type name pairs used by isCopyPermitted and getApprovalGroup. The planning
     * types share one namespace, and test data has its own.
     */
    private static final String ITEMTYPE_NSURI_PLANNING = "com.ibm.rqm.planning";
    public static final String ITEMTYPE_NAME_TESTPLAN = "VersionedTestPlan";
    public static final String ITEMTYPE_NAME_TESTCASE = "VersionedTestCase";
    public static final String ITEMTYPE_NAME_TESTSUITE = "VersionedTestSuite";
    public static final String ITEMTYPE_NAME_TESTSCRIPT = "VersionedExecutionScript";
    private static final String ITEMTYPE_NSURI_DATAPOOL = "com.ibm.rqm.datapool";
    private static final String ITEMTYPE_NAME_TESTDATA = "Datapool";

    /**
     * Default template for one editor in the project area.
     */
    private final TemplateDTO getDefaultTemplate(String projectArea, String editorId) throws TeamRepositoryException {
        ITemplateRestService.GetDefaultParms p = new ITemplateRestService.GetDefaultParms();
        p.processAreaUUID = projectArea;
        p.editorId = editorId;
        return this.templateRestService.getDefaultTemplate(p);
    }

    /**
     * Templates are listed without their sections; getEditorSections fetches the sections
     * separately.
     */
    private final TemplateDTO[] getTemplates(String projectArea, String editorId) throws TeamRepositoryException {
        ITemplateRestService.GetTemplateParms p = new ITemplateRestService.GetTemplateParms();
        p.processAreaUUID = projectArea;
        p.editorId = editorId;
        p.includeSections = false;
        return this.templateRestService.getTemplates(p);
    }
    
    /**
     * Returns null without calling the template service when the item id is null, so callers need
     * no check of their own.
     */
    private final TemplateDTO getTemplate(String projectArea, String itemId) throws TeamRepositoryException {
    	if (itemId!=null) {
	    	ITemplateRestService.GetTemplateParms p = new ITemplateRestService.GetTemplateParms();
	        p.processAreaUUID = projectArea;
	        p.itemId = itemId;
	        return this.templateRestService.getTemplate(p);
    	} else {
    		return null;
    	}
    }
    
    /**
     * Copy permission depends on item type name, namespace and project area.
     */
    private Boolean isCopyPermitted(String nsuri, String name, String projectArea) throws TeamRepositoryException{
        IPermissionRestService.ParamIsCopyPermitted p = new IPermissionRestService.ParamIsCopyPermitted();
        p.itemTypeName = name;
        p.itemTypeNSUri = nsuri;
        p.projectArea = projectArea;
        return this.permissionRestService.isCopyPermitted(p);
    }
    
    /**
     * A single flag with no project area or other parameter.
     */
    private Boolean isOSLCAutomationConsumerEnabled() throws TeamRepositoryException{
        return this.serviceProviderProxyRestService.getOSLCAutomationConsumerEnabled();
    }

    /**
     * Looks up the work items linked to one execution record by a single link type, with the
     * result-related flag off.
     */
    private WorkItemReference[] getAssociatedWorkItems(ParamsGetArtifact paramsGetArtifact, String itemId) throws TeamRepositoryException {
        ICmIntegrationRestService.ParamsAssociatedWorkItems params = new ICmIntegrationRestService.ParamsAssociatedWorkItems();
        
        params.isExecutionResultRelated = false;
        params.linkType = "com.ibm.rqm.execution.linktype.ewiblockingdefect";
        params.itemIdOrUriArray = new String[] { itemId };
        params.isPLEEnabledInProject = paramsGetArtifact.isPLEEnabledInProject;
        params.gcConfigValue = paramsGetArtifact.gcConfigValue;
        params.projectAreaItemId = paramsGetArtifact.processArea;

        return this.cmIntegrationRestService.postAssociatedWorkItems(params);
    }

    /**
     * Wraps the project area UUID in a ProjectAreaWrapper, the parameter type that getAllMinimal
     * takes.
     */
    private AssetConfigurationDTO[] getAllMinimalConfigurations(UUID projectArea) throws TeamRepositoryException {
        ProjectAreaWrapper p = new ProjectAreaWrapper();
        p.projectAreaItemId = projectArea;
        return this.savedConfigurationRestService.getAllMinimal(p);
    }
    
    /**
     * Takes a boxed id so that null can be passed, as the ExecutionSchedule branch does.
     */
    private BuildDefinitionDTO[] getBuildDefinitions(String projectArea, Integer id) throws TeamRepositoryException {
        IBuildIntegrationRestService.ParametersGetBuildDefinition p = new IBuildIntegrationRestService.ParametersGetBuildDefinition();
        p.projectArea = projectArea;
        p.id = id;
        return buildIntegrationRestService.getBuildDefinitionsDTO(p);
    }
    
    /**
     * Loads one build definition by id and item id as given, honouring includeArchived. A count
     * other than one yields null when assertions are disabled.
     */
    private BuildDefinitionDTO getBuildDefinition(String processArea, String itemId, int id, boolean includeArchived)
            throws TeamRepositoryException {

        IBuildIntegrationRestService.ParametersGetBuildDefinition params = new IBuildIntegrationRestService.ParametersGetBuildDefinition();

        params.projectArea = processArea;

        params.id = id;
        params.itemId = itemId;
        params.includeArchived = includeArchived;

        BuildDefinitionDTO[] buildDefs = buildIntegrationRestService.getBuildDefinitionsDTO(params);

        assert (buildDefs.length == 1);

        return buildDefs.length == 1 ? buildDefs[0] : null;
    }
    
    /**
     * Sections for one editor in the project area; they pair with getTemplates, which omits
     * sections.
     */
    private Section[] getEditorSections(String processAreaUUID, String editorId) throws TeamRepositoryException {
        ITemplateSectionRestService.GetSectionParms paramsSection = new ITemplateSectionRestService.GetSectionParms();
        paramsSection.editorId = editorId;
        paramsSection.processAreaUUID = processAreaUUID;
        return templateSectionRestService.getSections(paramsSection);
    }
    
    /**
     * Only the four planning artifact types reach the permission service; every other type returns
     * without a check.
     */
    private void assertLicenseForReadAccess(String artifactType) throws TeamRepositoryException {
    	//Only need license check for TestPlan/TestCase/TestSuite/TestScript
    	if("TestPlan".equals(artifactType) || "TestCase".equals(artifactType)
                || "TestSuite".equals(artifactType) || "TestScript".equals(artifactType)){
    		
    		// The permission service is resolved through getService on each call instead of being
    		// kept in a field.
    		IPermissionService permissionService = (IPermissionService) getService(IPermissionService.class);
			permissionService.assertLicenseForReadAccess();
    	}
    }

    /**
     * Saved channels for one project area, requested by UUID.
     */
    private ChannelDTO[] getChannelsForProjectArea(UUID projectArea) throws TeamRepositoryException {
        ISavedChannelRestService.SavedChannelParameters param = new ISavedChannelRestService.SavedChannelParameters();
        param.projectAreaItemId = projectArea;
        return this.savedChannelRestService.getChannelsForProjectArea(param);
    }

    /**
     * Runs the base activation first, then resolves each collaborator through getService. The
     * public methods read these fields, so they depend on activation having finished.
     */
    @Override
    protected void activate() {
        super.activate();

        adapterRequestRestService = (IAdapterRequestRestService) getService(IAdapterRequestRestService.class);
        advisorConfigurationRestService = (IAdvisorConfigurationRestService) getService(IAdvisorConfigurationRestService.class);
        approvalRestService = (IApprovalRestService) getService(IApprovalRestService.class);
        buildIntegrationRestService = (IBuildIntegrationRestService) getService(IBuildIntegrationRestService.class);
        buildProviderRestService = (IBuildProviderTypeRestService) getService(IBuildProviderTypeRestService.class);
        calmRequirementRestService = (ICalmRequirementRestService) getService(ICalmRequirementRestService.class);
        categoryTypeRestService = (ICategoryTypeRestService) getService(ICategoryTypeRestService.class);
        cmIntegrationRestService = (ICmIntegrationRestService) getService(ICmIntegrationRestService.class);
        customAttributeRestService = (ICustomAttributeRestService) getService(ICustomAttributeRestService.class);
        datapoolRestService = (IDatapoolRestService) getService(IDatapoolRestService.class);
        executionRestService = (IExecutionRestService) getService(IExecutionRestService.class);
        executionResultRestService = (IExecutionResultRestService) getService(IExecutionResultRestService.class);
        executionResultStateRestService = (IExecutionResultStateRestService) getService(IExecutionResultStateRestService.class);
        executionSequenceRestService = (IExecutionSequenceRestService) getService(IExecutionSequenceRestService.class);
        manualExecutionScriptRestService = (IManualExecutionScriptRestService) getService(IManualExecutionScriptRestService.class);
        optionRestService = (IOptionRestService) getService(IOptionRestService.class);
        permissionRestService = (IPermissionRestService) getService(IPermissionRestService.class);
        processWebUIService = (IProcessWebUIService) getService(IProcessWebUIService.class);
        queryFilterRestService = (IQueryFilterRestService) getService(IQueryFilterRestService.class);
        registryRestService = (IRegistryRestService) getService(IRegistryRestService.class);
        resourceCollectionRestService = (IResourceCollectionRestService) getService(IResourceCollectionRestService.class);
        savedChannelRestService = (ISavedChannelRestService) getService(ISavedChannelRestService.class);
        savedConfigurationRestService = (ISavedConfigurationRestService) getService(ISavedConfigurationRestService.class);
        serviceProviderProxyRestService = (IServiceProviderProxyRestService) getService(IServiceProviderProxyRestService.class);
        templateRestService = (ITemplateRestService) getService(ITemplateRestService.class);
        templateSectionRestService = (ITemplateSectionRestService) getService(ITemplateSectionRestService.class);
        testcaseExecutionRecordRestService = (ITestcaseExecutionRecordRestService) getService(ITestcaseExecutionRecordRestService.class);
        testcaseRestService = (ITestCaseRestService) getService(ITestCaseRestService.class);
        testphaseRestService = (ITestPhaseRestService) getService(ITestPhaseRestService.class);        
        testplanRestService = (ITestPlanRestService) getService(ITestPlanRestService.class);
        testsuiteExecutionRecordRestService = (ITestSuiteExecutionRecordRestService) getService(ITestSuiteExecutionRecordRestService.class);
        testsuiteRestService = (ITestSuiteRestService) getService(ITestSuiteRestService.class);
        workflowConfigRestService = (IWorkflowConfigRestService) getService(IWorkflowConfigRestService.class);
        // testScriptRestService, testCaseRestService and testCaseExecutionRecordRestService are
        // resolved from the same interfaces as manualExecutionScriptRestService,
        // testcaseRestService and testcaseExecutionRecordRestService. The prepare and start
        // execution paths use the first three; the getArtifact helpers use the other three.
        testScriptRestService = (IManualExecutionScriptRestService) getService(IManualExecutionScriptRestService.class);
        testCaseRestService = (ITestCaseRestService) getService(ITestCaseRestService.class);
        testCaseExecutionRecordRestService = (ITestcaseExecutionRecordRestService) getService(ITestcaseExecutionRecordRestService.class);
        executionResultRestService = (IExecutionResultRestService) getService(IExecutionResultRestService.class);
        executionResultGroupRestService = (IExecutionResultGroupRestService) getService(IExecutionResultGroupRestService.class);
    }

    /**
     * Runs the base deactivation first, then sets the service references back to null.
     */
    @Override
    protected void deactivate() {
        super.deactivate();

        adapterRequestRestService = null;
        advisorConfigurationRestService = null;
        approvalRestService = null;
        buildIntegrationRestService = null;
        buildProviderRestService = null;
        calmRequirementRestService = null;
        categoryTypeRestService = null;
        cmIntegrationRestService = null;
        customAttributeRestService = null;
        datapoolRestService = null;
        executionRestService = null;
        executionResultRestService = null;
        executionResultStateRestService = null;
        executionSequenceRestService = null;
        manualExecutionScriptRestService = null;
        optionRestService = null;
        permissionRestService = null;
        processWebUIService = null;
        queryFilterRestService = null;
        registryRestService = null;
        resourceCollectionRestService = null;
        savedChannelRestService = null;
        savedConfigurationRestService = null;
        serviceProviderProxyRestService = null;
        templateRestService = null;
        templateSectionRestService = null;
        testcaseExecutionRecordRestService = null;
        testcaseRestService = null;
        testphaseRestService = null;
        testplanRestService = null;
        testsuiteExecutionRecordRestService = null;
        testsuiteRestService = null;
        workflowConfigRestService = null;
        testScriptRestService = null;
        testCaseRestService = null;
        testCaseExecutionRecordRestService = null;
        executionResultRestService = null;
    }

    /**
     * Package-private service references, written in activate and deactivate and read by the
     * public methods and helpers.
     */
    IAdapterRequestRestService adapterRequestRestService;
    IAdvisorConfigurationRestService advisorConfigurationRestService;
    IApprovalRestService approvalRestService;
    IBuildIntegrationRestService buildIntegrationRestService;
    IBuildProviderTypeRestService buildProviderRestService;
    ICalmRequirementRestService calmRequirementRestService;
    ICategoryTypeRestService categoryTypeRestService;
    ICmIntegrationRestService cmIntegrationRestService;
    ICustomAttributeRestService customAttributeRestService;
    IDatapoolRestService datapoolRestService;
    IExecutionRestService executionRestService;
    IExecutionResultStateRestService executionResultStateRestService;
    IExecutionSequenceRestService executionSequenceRestService;
    IManualExecutionScriptRestService manualExecutionScriptRestService;
    IOptionRestService optionRestService;
    IPermissionRestService permissionRestService;
    IProcessWebUIService processWebUIService;
    IQueryFilterRestService queryFilterRestService;
    IRegistryRestService registryRestService;
    IResourceCollectionRestService resourceCollectionRestService;
    ISavedChannelRestService savedChannelRestService;
    ISavedConfigurationRestService savedConfigurationRestService;
    IServiceProviderProxyRestService serviceProviderProxyRestService;
    ITemplateRestService templateRestService;
    ITemplateSectionRestService templateSectionRestService;
    /**
     * This interface, ITestCaseRestService and IManualExecutionScriptRestService each back two
     * fields; activate explains which code reads which.
     */
    ITestcaseExecutionRecordRestService testcaseExecutionRecordRestService;
    ITestPhaseRestService testphaseRestService;
    ITestCaseRestService testcaseRestService;
    ITestPlanRestService testplanRestService;
    ITestSuiteExecutionRecordRestService testsuiteExecutionRecordRestService;
    ITestSuiteRestService testsuiteRestService;
    IWorkflowConfigRestService workflowConfigRestService;
    IManualExecutionScriptRestService testScriptRestService;
    ITestCaseRestService testCaseRestService;
    ITestcaseExecutionRecordRestService testCaseExecutionRecordRestService;
    IExecutionResultRestService executionResultRestService;
    IExecutionResultGroupRestService executionResultGroupRestService;

}
