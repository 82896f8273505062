/*
 * Declares the REST contract for execution results: fetching them, turning them into full, summary
 * or minimal DTOs, saving them, driving step-by-step execution (apply, pause, resume, cancel), and
 * archiving, locking, bulk changes and link host changes. Each operation takes one parameter
 * object with public fields. Most of these extend ParamsToExecResultDTO, so a request that yields
 * DTOs also carries the flags that choose what related data is resolved into them. The
 * super-interfaces add paged and count search. The string constants give service and callers
 * shared JSON keys and operation, editor and configuration identifiers.
 */
package com.ibm.rqm.execution.common.service.rest;

import com.ibm.rqm.common.service.rest.ICountSearchRestService;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.common.service.rest.diff.MergingTransactionParameterWrapper;
import com.ibm.rqm.common.service.save.TransactionParameterWrapper;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionElementResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultSummaryDTO;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;

/**
 * Silences raw-type warnings for every declaration in the interface, the nested parameter classes
 * included.
 */
@SuppressWarnings("rawtypes")
public interface IExecutionResultRestService extends ITeamModelledRestService, IPagedSearchRestService, ICountSearchRestService
{

    /**
     * Operation identifier for saving an execution result, shared as a constant so every user
     * refers to the same string.
     */
    public final static String ER_OPERATION_ID = "com.ibm.rqm.execution.result.save";

    // Custom Rich Text Property name value for ERE
    public final static String PROP_TYPE_RTCONTENT = "richTextContent";

    /**
     * JSON key names for step results and their parts; ACTUAL_RESULT further down holds the same
     * "actualResult" value as ELEMENT_ACTUAL_RESULT, so the two constants address one key.
     */
    public final static String ELEMENT_RESULT = "result";

    public final static String ELEMENT_START_TIME = "startTime";
    public final static String ELEMENT_END_TIME = "endTime";
    public final static String ELEMENT_EXPECTED_RESULT = "expectedResult";
    public final static String ELEMENT_ACTUAL_RESULT = "actualResult";
    public final static String ELEMENT_DESCRIPTION = "description";
    public final static String ELEMENT_COMMENT = "comment";
    public final static String ELEMENT_COMPARE = "compare";
    public final static String ELEMENT_STEP_TYPE = "stepType";
    public final static String CUSTOM_ATTRIBUTES = "customAttributes";
    public final static String ELEMENT_KEYWORD_STEPTYPE = "keywordStepType";
    public final static String ELEMENT_ATTACHMENT = "attachments";
    public final static String ELEMENT_STEP_ATTACHMENT = "stepAttachments";
    public final static String ELEMENT_PROP_NAME = "propertyName";
    public final static String ELEMENT_PROP_VALUE = "propertyValue";
    public final static String ELEMENT_PROP_TYPE = "propertyType";
    public final static String ELEMENT_PROPERTIES = "properties";
    public final static String START_INDEX = "startIndex";
    public final static String STEP_INDICES = "stepIndices";
    public final static String END_INDEX = "endIndex";
    public final static String ACTUAL_RESULT = "actualResult";
    public final static String ELEMENT_ID = "elementID";
    public static final String ELEMENT_INTERNAL_ID = "internalId";
    /**
     * The value equals the simple name of the nested ParamsAdvisor class declared below.
     */
    public static final String OPERATION_ATTR_ParamsERAdvisor = "ParamsAdvisor";
    /**
     * These two keys match the addStepAttachmentItemIds and removeStepAttachmentItemIds field
     * names in ParamsPostStepExecution and ParamsPostUpdateStepResult.
     */
    public final static String ELEMENT_ADD_STEP_ATTACHMENT_IDS = "addStepAttachmentItemIds";
    public final static String ELEMENT_REMOVE_STEP_ATTACHMENT_IDS = "removeStepAttachmentItemIds";
    public final static String ELEMENT_UPDATE_DEFECT_PROPERTIES = "updateDefectProperties";
    public final static String TEST_AUTOMATION_CUSTOM_SECTION_ID = "com.ibm.rqm.execution.editor.section.testresult.custom";
    public final static String TEST_AUTOMATION_CUSTOM_SECTION_NAME = "RQM-KEY-ER-RESULT-CUSTOM-DETAIL-TITLE";
    public static final String RESULT_EDITOR_ID = "com.ibm.rqm.execution.editor.executionLog";
    public static final String REQUIRE_COMMENT_CONFIG_ID = "service.step.requireCommentOnUpdate";

    /*
     * Gets the Execution Result items for the specified uuid.
     */
    public IExecutionResult[] getExecutionResult(ParamsGetExecResult transientParams) throws TeamRepositoryException;

    /**
     * Converts Execution Results objects to DTOs.
     */
    public ExecutionResultDTO[] toDTO(IExecutionResult[] executionResult, ParamsToExecResultDTO transientParams)
            throws TeamRepositoryException;

    /**
     * Converts Execution Results objects to Summary DTOs. A lighter version of DTO.
     */
    public ExecutionResultSummaryDTO[] toSummaryDTO(IExecutionResult[] executionResult,
            ParamsToExecResultDTO transientParams) throws TeamRepositoryException;

    /**
     * Converts Execution Result objects to minimal DTOs.
     */
    public ExecutionResultDTO[] toMinimalDTO(IExecutionResult[] executionResult) throws TeamRepositoryException;

    /*
     * Gets the Execution Result items for the specified uuid. and returns the Execution Results in DTO form
     */
    public ExecutionResultDTO[] getExecutionResultDTOs(ParamsGetExecResult transientParams) throws TeamRepositoryException;

    /*
     * Gets the Execution Result items related to the Execution Result uuid. and returns within summary DTO
     */
    public ExecutionResultSummaryDTO[] getExecutionResultSummaryDTOs(ParamsGetExecResult transientParams) throws TeamRepositoryException;

    /**
     * Common code for posting or putting an Execution Result.
     */
    public IExecutionResult postExecutionResult(ParamsPostExecResult params) throws TeamRepositoryException;

    /**
     * Takes the same ParamsPostExecResult as postExecutionResult but returns a DTO; because that
     * request type inherits the ParamsToExecResultDTO flags, the caller chooses what the returned
     * DTO resolves.
     */
    public ExecutionResultDTO postExecutionResultDTO(ParamsPostExecResult params) throws TeamRepositoryException;

    /**
     * Updates a single step result in the execution result
     */
    public ExecutionElementResultDTO postApplyStep(ParamsPostStepExecution params) throws TeamRepositoryException;

    /**
     * Pauses the execution and updates the execution results for the step.
     */
    public ExecutionResultDTO postPauseExecution(ParamsPostStepExecution params) throws TeamRepositoryException;

    /**
     * Updates the execution result state to In Progress and updates the execution results for the step.
     */
    public ExecutionResultDTO postResumeExecution(ParamsPostStepExecution params) throws TeamRepositoryException;
    /*
     * Cancel the execution and updates the execution results for the step.
     */
    public int postCancelExecution(ITestcaseExecutionRecordRestService.ParametersCancelExecution parameters) throws TeamRepositoryException;

    /**
     * Returns an int, as postCancelExecution does; ParamsArchive can name one result through
     * uuid_er and resultStateId or several through its arrays.
     */
    public int postArchiveER(ParamsArchive params) throws TeamRepositoryException;

    /*
     * Gets the Execution Result items for the specified uuid. and returns the Execution Results in DTO form
     */
    public ExecutionResultDTO getExecutionResultDTO(ParamsGetExecResult transientParams) throws TeamRepositoryException;

    /**
     * Updates the state and properties of an array of execution results.
     */
    public ExecutionResultSummaryDTO[] postBulkChangeExecutionResultSummaryDTO(ParamsPostBulkChangeExecResult transientParams)
            throws TeamRepositoryException;

    /*
     * Returns Execution result name.
     */
    public String getNameForResult(ParamsGetResultName transientParams) throws TeamRepositoryException;

    /*
     * Indicates if Actual results are mandatory in a step result for Execution results
     */
    public Boolean getIsActualStepResultMust();
    
    /**
     * Updates the lock state of an execution result.
     */
    public ExecutionResultDTO postLockExecutionResult(ParamsLock transientParams) throws TeamRepositoryException;

    /**
     *  Converts an array of ExecutionElementResults to DTOs.  
     */
    public ExecutionElementResultDTO[] elementResultToDTO(IExecutionElementResult elementResults[]) throws TeamRepositoryException;

    /*
     * Handles a host change for a result link. Updates the reference to the target host
     */
    public void postLinkHostChange(ParamsPostResultLinkHostChange params) throws TeamRepositoryException;
    
    /**
     * Resolve flags for DTO conversion, split by default value: test case, minimal test case,
     * plan, phase, categories, resolveTER, build, owner, originator, channel, e-signature records
     * and properties start true. Defects, linked files, test plan sections, custom attributes,
     * inline images, variables, step requirements and resolveTSERs start false. So does every
     * field with no initializer, by Java's boolean default. A caller therefore has to opt in to
     * the heavier extras.
     */
    public static class ParamsToExecResultDTO extends MergingTransactionParameterWrapper
    {

        public boolean resolveDefects = false;

        public boolean resolveLinkedFiles = false;

        public boolean isPLEEnabledInProject = false;

        /**
         * The only non-boolean field here; it stays null unless a caller sets it.
         */
        public String gcConfigValue;

        public boolean resolveTestPlanSections = false;

        public boolean resolveCustomAttributes = false;

        public boolean resolveParentCustomAttributes = false;

        public boolean resolveInlineImages = false;

        public boolean resolveVariables = false;

        public boolean resolveStepRequirements = false;

        public boolean resolveMinimalTestCase = true;

        public boolean resolveTestCase = true;

        public boolean resolveTestPlan = true;

        public boolean resolveTestPhase = true;

        public boolean resolveCategories = true;

        public boolean resolveTER = true;

        public boolean resolveBuild = true;

        public boolean resolveOwner = true;

        public boolean resolveOriginator = true;

        public boolean resolveChannel = true;

        public boolean resolveESignatureRecords = true;

        public boolean resolveProperties = true;

        public boolean resolveTSERs = false;

        /**
         * No initializer, so false like the other uninitialized flags (resolveRollupResult,
         * includePreviousStepResult).
         */
        public boolean resolveRequirements;

        public boolean isPrintCmd = false;
        
        public boolean resolveRollupResult;
        
        public boolean includePreviousStepResult;
        
        public boolean includeArchivedAttachments = false;
    }

    /**
     * Query object for getExecutionResult and the DTO getters. Because it extends
     * ParamsToExecResultDTO, one instance both selects results and shapes the DTOs built from
     * them.
     */
    final public static class ParamsGetExecResult extends ParamsToExecResultDTO
    {
        /**
         * Identifiers here are Strings, while ParamsPostExecResult types resultItemId and
         * resultStateId as UUID.
         */
        public String resultItemId;

        public String name;

        public String state;

        public String ewiItemId;

        public String externalId;

        public String owner;

        /**
         * Primitive, so it reads 0 when unset; startTime and endTime likewise read 0, and the two
         * booleans read false.
         */
        public int id;

        public long startTime;

        public long endTime;

        public boolean includeArchived;

        public String resultStateId;
        
        public String workItemStateId;
        
        public String adapterExternalId;

        public boolean includeCloneForSnapshot;
    }
    
    /**
     * A post request in to the ER service with post parameters
     */
    final public static class ParamsPostExecResult extends ParamsToExecResultDTO
    {
        /**
         * Boxed Integer, so null can stand for "no id given", unlike the int id in
         * ParamsGetExecResult, which defaults to 0.
         */
        public Integer id;

        public UUID resultItemId, resultStateId;

        public String name, owner, testCase;

        public long startTime, endTime;

        public String content, contentType, externalId;

        /**
         * Both arrays are null until set; ParamsAdvisor has fields of the same names and types.
         */
        public Integer[] defectIds, removeDefectIds;

        /**
         * Step results may arrive as JSON text in these strings or as typed entries in
         * elementResultParams further down.
         */
        public String elementResultJsonString, updatedElementResultJsonString, elementApplyAllJsonString, log, machine, script, state, ewiItemId;

        public String propsJsonString;

        public String[] addAttachmentItemIds, removeAttachmentItemIds;
        
        public String[] addChannelItemIds, removeChannelItemIds;

        public UUID labResourceItemId;

        /**
         * Boxed, so each count can be null as distinct from zero.
         */
        public Integer weight, pointsPassed, pointsFailed, pointsAttempted, pointsBlocked, pointsInconclusive, pointsDeferred, pointsPermFailed;

        /**
         * All four default to false when not set.
         */
        public boolean remoteExecution, newExecutionResult, includeArchived, archive;

        public String scriptStateId, testcaseStateId, ewiStateId;

        public String buildRecordItemId;

        public boolean removeBuildLink;

        public String buildId;

        public boolean isWebUI;

        public String datapoolItemId;

        public int iterations;

        public String variableJson;
        
        public IPropertyEntry[] variableProperties;

        /**
         * Explicitly false, so by default variables are not appended to an existing map.
         */
        public boolean appendVariableMap = false;

        public String workflowState;

        public String workflowAction;

        public String customAttributesJson;

        public String categories, sortableCategories;

        public boolean doNotUpdateSuitePointAndVerdict;

        public boolean updateTeamArea = false;

        public String linkContributionsJson;

        public boolean hasDefect;

        public String approvalJson;

        public String approvalGeneralComment;

        /**
         * One ParamsPostUpdateStepResult per step; ParamsAdvisor carries an array of the same
         * type.
         */
        public ParamsPostUpdateStepResult[] elementResultParams;

        public String sectionJsonString;

        public boolean minimalDTO = false;

        /**
         * The e-signature pair also appears in ParamsLock.
         */
        public String esignComment;

        public String esignPassword;

        /**
         * Defaults false, as does isExecution; isWorkflowStateOnlyModified has no initializer and
         * is also false.
         */
        public boolean isCancelExecution = false;
        
        public boolean isWorkflowStateOnlyModified;
        
        public boolean isExecution = false;
    }
   
    /**
     * Request for postLinkHostChange. It inherits the DTO resolve flags although that method
     * returns void.
     */
    final public static class ParamsPostResultLinkHostChange extends ParamsToExecResultDTO
    {
        public String adapterExternalId;
        
        // RQM project area name
        public String projectArea;
        
        public String newProtHostPort;
        
        /**
         * Left null unless set, like the other String fields in this class.
         */
        public String targetLinkId;
    }

    /**
     * Request for postBulkChangeExecutionResultSummaryDTO. resultIds lists the results to change,
     * and the remaining fields hold the values to apply.
     */
    final public static class ParamsPostBulkChangeExecResult extends ParamsToExecResultDTO
    {
        public UUID[] resultIds, categoryTypeIds;

        public String categories, sortableCategories;

        public UUID buildRecordItemId;

        public boolean removeBuildLink;

        public String workflowState;

        /**
         * Boxed, so null is distinct from a weight of zero.
         */
        public Integer weight;

        public String ownerId;

        public String state;
        
        public boolean isWorkflowStateOnlyModified;

        public boolean isWebUI;

        public String customAttributesJson;
    }

    /**
     * Extends TransactionParameterWrapper rather than ParamsToExecResultDTO, so it carries no
     * resolve flags, even though postPauseExecution and postResumeExecution return DTOs built from
     * it.
     */
    final public static class ParamsPostStepExecution extends TransactionParameterWrapper
    {

        /**
         * Boxed, so null is possible; stepItemId is a separate String field next to it.
         */
        public Integer stepIndex;

        public String stepItemId, resultElementStateTypeId;

        public long startTime, endTime;

        public String stepPropsJsonString, executionResult, owner, machine;
        
        public String[] addAttachmentItemIds, removeAttachmentItemIds;

        public Integer[] defectIds;

        public String resultState;

        public String ewiItemId;
        
        public String resultStateId, ewiStateId;
        
        /**
         * Defaults false.
         */
        public boolean skipStepUpdate;

        public String actualResult, expectedResult, description, compare, comment;

        /**
         * Boxed and null when unset, whereas ParamsPostUpdateStepResult initializes its
         * keywordStepType to 0.
         */
        public Integer keywordStepType;

        public String stepType;

        public String [] addStepAttachmentItemIds, removeStepAttachmentItemIds;

        public String customAttributeJson;
        
        public Integer iterations;

        public String variableJson;

        public boolean isAutomatedKeywordExecution;
    }

    /**
     * One step's update inside ParamsPostExecResult or ParamsAdvisor. It implements
     * IParameterWrapper directly rather than extending a transaction wrapper.
     */
    final public static class ParamsPostUpdateStepResult implements IParameterWrapper
    {

        // For step results that exist already
        public UUID stepResultItemId;

        public Integer stepIndex;

        public String resultElementStateTypeId;

        // Properties to be added
        public String[] addProperties;

        public long startTime, endTime;

        public String actualResult, expectedResult, description, compare, comment;

        /**
         * Starts at 0, not null, unlike the same-named field in ParamsPostStepExecution.
         */
        public Integer keywordStepType = 0;

        public String stepType;

        public String[] addStepAttachmentItemIds, removeStepAttachmentItemIds;

        public Integer datapoolRowNumber;
        /**
         * Typed as a JSONArray here, whereas ParamsPostStepExecution carries custom attributes as
         * a String.
         */
        public JSONArray customAttributeJson;
    }

    /**
     * Identifies step execution by result, state type and ewi identifiers, all Strings and null
     * unless set.
     */
    final public static class ParamsGetStepExecution implements IParameterWrapper
    {
        public String resultElementStateTypeId;

        public String executionResult;

        public String ewiItemId;
        
        public String resultStateId;
        
        public String ewiStateId;
    }

    /**
     * The boolean archive defaults to false; the single-result fields and the array fields may be
     * set side by side.
     */
    final public static class ParamsArchive extends TransactionParameterWrapper
    {

        public boolean archive;

        public String uuid_er;

        public String resultStateId;

        /**
         * Java accepts the C-style array declarator here; this is a plain String[], as is
         * stateIds.
         */
        public String uuids[];

        public String stateIds[];
    }

    /**
     * Request for postLockExecutionResult; the lock flag defaults to false.
     */
    final public static class ParamsLock extends ParamsToExecResultDTO
    {

        public String versionableItemId;

        public boolean lock;

        public String esignPassword;

        public String esignComment;

        /*
         * Replaced by the esignComment field above.
         */
        @Deprecated
        public String comment;
    }

    // Convenience class to simplify signatures used across many methods
    final public static class ParamsAdvisor
    {

        /**
         * Holds the same step-result inputs that ParamsPostExecResult carries (JSON strings, typed
         * entries, defect ids, state, script), so they travel together as one object.
         */
        public String elementResultJsonString, updatedElementResultJsonString;

        public ParamsPostUpdateStepResult[] elementResultParams;

        public Integer[] removeDefectIds, defectIds;

        public String state;

        public String projectArea;

        public boolean hasDefect, isNewResult, isWebUi;

        public String workflowState;

        /**
         * Pairs outputs with the inputs: ParamsPostReturn holds update and notification flags and
         * the resulting IExecutionResult.
         */
        public ParamsPostReturn returnParams;

        public String script;

        public String scriptStateId;
    }

    /**
     * Unlike the request classes, it implements no parameter-wrapper type; its three booleans
     * default to false and er stays null until set.
     */
    final public static class ParamsPostReturn
    {
        public boolean isUpdateRequest, isNotifyPointOrStateUpdated, isSetCurrentEWI;

        public IExecutionResult er;
    }

    /**
     * Request for getNameForResult; both fields are null unless set.
     */
    final public static class ParamsGetResultName implements IParameterWrapper
    {
        public String projectArea;

        public String suggestedName;
    }
}
