package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rqm.common.exception.ImmutableException;
import com.ibm.rqm.common.service.BucketLockCollisionException;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.service.ITestcaseExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.integration.common.DuplicateResourceException;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.List;

public class TestcaseExecutionRecordRestService extends ExecutionArtifactRestCommon
        implements ITestcaseExecutionRecordRestService, ExecutionConstants
{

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

}
