/*
 * Declares the REST operations on execution result groups: searching them, converting them to full
 * or summary DTOs, creating and updating them, pausing, resuming and cancelling their execution,
 * archiving, bulk changes, locking and status queries. Each operation takes one of the nested
 * parameter classes, whose public fields carry the request values and whose initializers supply
 * the defaults. Most of these classes extend ToDTOParams, so the same object that selects a group
 * also chooses what its returned DTO includes. The interface is also a save participant typed on
 * ParamsPostExecResultGroup.
 */
package com.ibm.rqm.execution.common.service.rest;

import com.ibm.rqm.common.service.ISaveParticipant;
import com.ibm.rqm.common.service.rest.ICountSearchRestService;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.common.service.rest.diff.MergingTransactionParameterWrapper;
import com.ibm.rqm.common.service.save.TransactionParameterWrapper;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.ITestExecutionSuiteElement;
import com.ibm.rqm.execution.common.web.rest.dto.AdapterRequestDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultGroupDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultGroupExecutionStatusDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultGroupSummaryDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionStatusCountsDTO;
import com.ibm.rqm.execution.common.web.rest.dto.TestSuiteResultRerunCheckDTO;
import com.ibm.rqm.planning.common.IWorkflowStateInfoProvider;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;

/**
 * REST service handling the execution result group CRUD operations
 */
public interface IExecutionResultGroupRestService extends ITeamModelledRestService, IPagedSearchRestService, IWorkflowStateInfoProvider,
ISaveParticipant<IExecutionResultGroupRestService.ParamsPostExecResultGroup>,
ICountSearchRestService{


    /**
     * As an interface field this string is implicitly public, static and final, so every
     * implementation sees the same value.
     */
    public static final String ERG_OPERATION_ID = "com.ibm.rqm.execution.testsuitelog.save"; //$NON-NLS-1$

    /**
     * Search ERGs
     *
     * @param params
     * @return
     * @throws TeamRepositoryException
     */
    IExecutionResultGroup[] getExecutionResultGroup(ParamsGetExecResultGroup params) throws TeamRepositoryException;

    /**
     * Resume, pause and cancel take the same parameter class as a regular update, and each returns
     * one group DTO.
     */
    ExecutionResultGroupDTO postResumeExecution(ParamsPostExecResultGroup params) throws TeamRepositoryException;

    ExecutionResultGroupDTO postPauseExecution(ParamsPostExecResultGroup params) throws TeamRepositoryException;

    ExecutionResultGroupDTO postCancelExecution(ParamsPostExecResultGroup params) throws TeamRepositoryException;
    /**
     * Utility method allowing the conversion of Execution Result Group to their DTO
     *
     * @param ergs
     * @param params
     * @return
     * @throws TeamRepositoryException
     */
    ExecutionResultGroupDTO[] toDTO(IExecutionResultGroup[] ergs, ToDTOParams params) throws TeamRepositoryException;

    /**
     * Utility method allowing the conversion of Execution Result Group to their Summary DTO
     *
     * @param ergs
     * @param params
     * @return
     * @throws TeamRepositoryException
     */
    ExecutionResultGroupSummaryDTO[] toSummaryDTO(IExecutionResultGroup[] ergs, ToDTOParams params)
            throws TeamRepositoryException;

    /**
     * search ERG
     *
     * @param params
     * @return
     * @throws TeamRepositoryException
     */
    ExecutionResultGroupDTO[] getExecutionResultGroupDTOs(ParamsGetExecResultGroup params)
            throws TeamRepositoryException;

    /**
     * Compute the result counters for the given execution result group
     *
     * @param erg
     * @return
     * @throws TeamRepositoryException
     */
    ExecutionStatusCountsDTO computeTestCaseResultCounts(IExecutionResultGroup erg)
            throws TeamRepositoryException;

    /**
     * Allow updating an existing ERG or a new ERG
     *
     * @param params
     * @return
     * @throws TeamRepositoryException
     */
    IExecutionResultGroup postExecutionResultGroup(ParamsPostExecResultGroup params)
            throws TeamRepositoryException;

    /**
     * Update ERG and return the UPDATED ERG DTO
     *
     * @param params
     * @return
     * @throws TeamRepositoryException
     */
    ExecutionResultGroupDTO postExecutionResultGroupDTO(ParamsPostExecResultGroup params)
            throws TeamRepositoryException;

    /**
     * Same parameter class as postExecutionResultGroupDTO, but returns the summary DTO form.
     */
    ExecutionResultGroupSummaryDTO postExecutionResultGroupSummaryDTO(ParamsPostExecResultGroup params)
            throws TeamRepositoryException;

    /**
     * Returns an int rather than DTOs; ParamsArchiveERG carries no DTO flags.
     */
    int postArchiveERG(ParamsArchiveERG params) throws TeamRepositoryException;

    /**
     * Apply a bulk change to the given ERGs and return their updated summary DTOs
     *
     * @param params
     * @return
     * @throws TeamRepositoryException
     */
    ExecutionResultGroupSummaryDTO[] postBulkChangeExecutionResultGroupSummaryDTO(ParamsPostBulkChangeExecResultGroup params)
            throws TeamRepositoryException;

    /**
     * The JSON string has the same form as the suiteElementsJsonString field of
     * ParamsPostExecResultGroup.
     */
    ITestExecutionSuiteElement[] fromJSONStringToSuiteElements(String suiteElementsJsonString,
            IProjectAreaHandle projectHandle) throws TeamRepositoryException;

    AdapterRequestDTO[] getRequestUpdates(ParamsGetRequestUpdates params) throws TeamRepositoryException;

    void setPlanAndPhase(IExecutionResultGroup erg) throws TeamRepositoryException;

    ExecutionResultGroupExecutionStatusDTO getExecutionResultGroupStatusDTO(ParamsGetERGExecutionStatus params)
            throws TeamRepositoryException;

    /**
     * Takes the search parameter class, so the caller selects the group with the same fields a
     * search uses.
     */
    TestSuiteResultRerunCheckDTO getReRunCheckInformation(ParamsGetExecResultGroup params) throws TeamRepositoryException;

    /**
     * Lock or unlock the given ERG
     *
     * @param params
     * @return
     * @throws TeamRepositoryException
     */
    ExecutionResultGroupDTO postLockERG(ParamsLock params) throws TeamRepositoryException;

    /**
     * The semicolon after the enum body is an empty member declaration, which Java accepts.
     */
    public enum ExecutionType {


        TER,
        TESTSUITE

    };

    /**
     * DTO conversion flags shared by most parameter classes. Result, full result, request, test
     * case, full test case, plan, phase, configuration, script, elements, categories, channel and
     * e-signature records default to true; flattened test case, custom attributes, variables,
     * archived, test suite, counts, defects and linked files default to false.
     */
    public static class ToDTOParams extends MergingTransactionParameterWrapper {

        public boolean includeResult = true;
        public boolean includeFullResult = true;
        public boolean includeRequest = true;
        public boolean includeTestcase = true;
        public boolean includeTestPlan = true;
        public boolean includeTestPhase = true;
        public boolean includeConfiguration = true;
        public boolean includeTestScript = true;
        public boolean includeFullTestcase = true;
        public boolean includeElements = true;
        public boolean includeFlattenedTestCase = false;
        public boolean includeCustomAttributes = false;
        public boolean resolveVariables = false;
        public boolean includeArchived = false;
        public boolean resolveTestSuite = false;
        public boolean includeTestCaseCounts = false;
        public boolean resolveDefects = false;
        public boolean resolveLinkedFiles = false;
        public boolean resolveCategories = true;
        public boolean isPLEMultiStreamEnabledInProject = false;
        /**
         * No initializer, so it stays null unless a caller sets it.
         */
        public String gcConfigValue;
        /**
         * Starts at -1 rather than zero; a caller that wants another limit must set it.
         */
        public int resolveDefectsLimit = -1;
        public boolean resolveChannel = true;
        public boolean resolveESignatureRecords = true;

        public boolean includeTotalElementsPoint = false;
        public boolean isPrintCmd = false;
        /**
         * These two have no initializer and so start as false.
         */
        public boolean isWebUI;
        public boolean resolveRollupResult;

    };

    /**
     * Search criteria for result groups combined with the inherited DTO flags;
     * getExecutionResultGroup, getExecutionResultGroupDTOs and getReRunCheckInformation all take
     * it.
     */
    public static final class ParamsGetExecResultGroup extends ToDTOParams {

        // Result group name
        public String name;
        // The external id of the result
        public String externalId;
        // The result id
        public Integer resultId;
        /**
         * Boxed Integer, Long and UUID fields start as null, which keeps an unset criterion
         * distinct from zero.
         */
        public Integer id;
        public UUID itemId;
        public Long startTime;
        public Long endTime;
        public boolean outOfTimePeriod;
        public UUID stateId;
        public String originator;
        public UUID ewiItemId;
        public boolean includeCloneForSnapshot;


    }

    /**
     * Request body for create and update calls, also used by resume, pause and cancel and as the
     * type argument of ISaveParticipant, so a change here reaches all of them.
     */
    public static final class ParamsPostExecResultGroup extends ToDTOParams {

        public String name;
        public String creatorId;
        public String ownerId;
        public String suiteElementsJsonString;
        public Long startTime;
        public UUID itemId;
        public String externalId;
        public Long endTime;
        public String state;
        public boolean archive;
        public Integer[] addRequestIndex;
        public UUID[] addExecutionRequests;
        public Integer[] addResultIndex;
        public UUID[] addResultItemIds;
        public Integer[] addRequestIds;

        public Integer id;
        public boolean newExecutionResult;
        public UUID stateId;
        /**
         * Boxed Boolean, so it can be null as well as true or false; the same holds for
         * isPassVariables and isHaltOnFailure.
         */
        public Boolean isSerialExecution;
        public UUID testSuiteItemId;

        /**
         * Weight and point counters are boxed Integers and start as null rather than zero.
         */
        public Integer weight;
        public Integer pointsPassed;
        public Integer pointsFailed;
        public Integer pointsAttempted;
        public Integer pointsBlocked;
        public Integer pointsInconclusive;
        public Integer pointsPermFailed;
        public Integer pointsDeferred;
        public String customAttributesJson;
        public String variableJson;
        public boolean appendVariableMap = false;
        public String workflowState;
        public String workflowAction;
        public Boolean isPassVariables;
        public Boolean isHaltOnFailure;
        public String categories;
        public String sortableCategories;
        public UUID buildRecordItemId;
        /**
         * One of the few fields here that default to true, along with isExecution and
         * includeElements.
         */
        public boolean updateSuitePointAndVerdict = true;
        public boolean removeBuildLink;
        public boolean updateBuildInfoInER;
        public UUID testCellItemId;
        /**
         * Redeclares isWebUI from ToDTOParams; this field hides the inherited one, so code reading
         * through a ToDTOParams reference sees the other field.
         */
        public boolean isWebUI;
        public boolean updateTeamArea = false;
        public Integer[] addReservationIndex;
        public UUID[] addReservations;

        public String approvalJson;

        public String approvalGeneralComment;
        public String[] addChannelItemIds;
        public String[] removeChannelItemIds;

        public boolean isWorkflowStateOnlyModified;
        public boolean isExecution = true;

        public String scriptElementJsonString;

        /**
         * Hides the inherited includeElements in the same way; both start as true, but setting one
         * leaves the other unchanged.
         */
        public boolean includeElements = true;

        public Integer pointsSkipped;

        public String buildRecordUrl;


    }

    /**
     * Extends TransactionParameterWrapper instead of ToDTOParams, so it has no DTO flags; ids are
     * strings, with fields for a single group and for arrays.
     */
    public static final class ParamsArchiveERG extends TransactionParameterWrapper {

        public boolean archive;
        public String uuid_erg;
        public String stateId;
        public String[] uuids;
        public String[] stateIds;

    };

    /**
     * Implements IParameterWrapper directly, so it gets no transaction or DTO fields.
     */
    public static final class ParamsGetRequestUpdates implements IParameterWrapper {

        public String ergItemId;
        public String requestJsonString;
    };

    /**
     * Carries both a UUID and an Integer key for the group.
     */
    public static final class ParamsGetERGExecutionStatus extends TransactionParameterWrapper {

        public UUID itemId;
        public Integer id;

        // If we should return the start time or not
        public boolean resolveTestStartTime;
    };

    /**
     * Declared without public or static, but a class nested in an interface is implicitly public
     * and static, like the others here.
     */
    final class ParamsSearchExeConsole extends ToDTOParams {

        public String[] types;
        public String name;
        public String configuration;
        public String scriptName;
        public boolean isLocalComputer = false;
        public String hostname;

        public String[] statusIds;
        public Long modifiedFrom;
        public Long modifiedTo;
        public String[] resultStateIds;
        /**
         * Hides the inherited includeArchived; both default to false.
         */
        public boolean includeArchived = false;
        public String policy;


    };

    /**
     * Also extends ToDTOParams, so the lock call can shape the DTO it returns.
     */
    final class ParamsLock extends ToDTOParams {
        public String versionableItemId;
        public boolean lock;
        public String esignPassword;
        public String esignComment;
        @Deprecated
        public String comment;

    }

    /**
     * Bulk counterpart of the post parameters: resultIds lists the groups, and the other fields
     * hold the changes for them.
     */
    public static final class ParamsPostBulkChangeExecResultGroup extends ToDTOParams {

        public UUID[] resultIds;
        public String categories;
        public String sortableCategories;
        public UUID[] categoryTypeIds;
        public UUID buildRecordItemId;
        public boolean removeBuildLink;
        public boolean updateBuildInfoInER;
        public String workflowState;
        public Integer weight;
        public String ownerId;
        public String state;
        public boolean isWorkflowStateOnlyModified = false;
        /**
         * Hides ToDTOParams.isWebUI, as the field in ParamsPostExecResultGroup does.
         */
        public boolean isWebUI;
        public String customAttributesJson;

    }

};
