package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rational.test.lm.sequencer.common.IJobScheduler;
import com.ibm.rational.test.lm.sequencer.common.model.ScheduleType;
import com.ibm.rational.test.lm.sequencer.common.service.rest.IJobSchedulerRestService;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.service.ITestSuiteExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.ITestSuiteExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.TestSuiteExecutionRecordSummaryDTO;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;

public class TestSuiteExecutionRecordRestService extends ExecutionArtifactRestCommon implements
ITestSuiteExecutionRecordRestService, ExecutionConstants
{

    /**
     * Options that control how records are turned into summary DTOs. Only resolveRollupResult is
     * set by the bulk change route; the other fields keep their defaults.
     */
    private class SummaryDTOParams
    {
        public boolean includeTestCaseCounts;
        boolean traceabilityViewType=false;
        public boolean isPLEEnabledInProject=false;
        public String gcConfigValue;
        public String processArea;
        public boolean isPrintCmd=false;
        public boolean resolveCategories=true;
        public boolean resolveCustomAttributes=true;
        public boolean resolveRollupResult;
    }

    /**
     * Update the attributes of multiple test suite executions.
     * Note: for owner, this route does NOT substitute "currentUser" for the currently authenticated user.
     */
    @Override
    public TestSuiteExecutionRecordSummaryDTO[] postBulkChangeTestSuiteExecutionRecordDTO(
                                    final ParamsPostBulkChangeTSER args)
                    throws TeamRepositoryException {
        IRepositoryItemService repoService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IPermissionService prSvc = (IPermissionService) getService(IPermissionService.class);
        //"unassigned" translates to same process area as project area
        if(args.teamArea!=null && args.teamArea.equalsIgnoreCase("Unassigned")){
            args.teamArea=args.projectArea;
        }
        final IProjectAreaHandle projectAreaHandle = ProcessUtil.getProjectAreaHandle(repoService, args);
        final IProcessAreaHandle teamAreaHandle = getTeamAreaProcessHandleOrUnassigned(args.teamArea, args.projectArea);
        final ITestSuiteExecutionRecordService tserSvc = (ITestSuiteExecutionRecordService)
                        getService(ITestSuiteExecutionRecordService.class);
        final IColumnMappingService columnMapper=(IColumnMappingService) getService(IColumnMappingService.class); 
        // All records are found, checked and saved inside one transaction. A permission failure or
        // a missing id partway through throws out of run(), so no result array is returned.
        ITestSuiteExecutionRecord[] results=(ITestSuiteExecutionRecord[]) runInTransaction(false, new ITransactionRunnable<ITestSuiteExecutionRecord[]>() { 
            @Override
            public ITestSuiteExecutionRecord[] run() throws TeamRepositoryException {
                // Output slots match args.ids by index, and each entry holds the saved item for
                // that id.
                ITestSuiteExecutionRecord[] tsers = new ITestSuiteExecutionRecord[args.ids.length];
                
                //testPhase "unassigned" clears the phase, null leaves it unchanged
                ITestPhaseHandle phaseH=null;
                boolean phaseUnassigned=false;
                // A phase item id other than "unassigned" must parse as a UUID, or UUID.valueOf
                // fails before any record is touched.
                if(args.testPhaseItemId!=null && !args.testPhaseItemId.equals("unassigned")) {
                    phaseH=(ITestPhaseHandle) ITestPhase.ITEM_TYPE.createItemHandle(UUID.valueOf(args.testPhaseItemId), null);
                }
                if(args.testPhaseItemId!=null && args.testPhaseItemId.equals("unassigned")) {
                    phaseUnassigned=true;
                }
                
                
                for (int i = 0; i < args.ids.length; i++) {
                    ITestSuiteExecutionRecord tser = tserSvc.findTestExecutionSuiteById(args.ids[i], false, projectAreaHandle);
                    
                    //check edit permission on each suite
                    IPermissionService permSvc=(IPermissionService) getService(IPermissionService.class);
                    permSvc.assertPermissionProcessAreaHandle(tser.getProcessArea(), "com.ibm.rqm.execution.tser.save","edit");
                    
                    // Edits go to a working copy; the item found above is not modified directly.
                    // The copy is saved below through TransactionUtils.saveItem.
                    tser = (ITestSuiteExecutionRecord) tser.getWorkingCopy();
                    if (RestUtils.isParameterSet(args.envConfigItemId)) {
                        ITestSuiteExecutionRecordRestService.ParametersPostTSER params=new ParametersPostTSER();
                        params.gcConfigValue=args.gcConfigValue;
                        params.itemId=tser.getItemId().getUuidValue();
                        params.processArea=args.processArea;
                        params.projectArea=args.projectArea;
                        params.envConfigItemId=args.envConfigItemId;
                        // Changing the environment configuration goes through the single-record
                        // post route, which returns its own record. A new working copy is taken
                        // from that result so the later field updates apply on top of it.
                        tser=postTestSuiteExecutionRecordEx(params);
                        tser= (ITestSuiteExecutionRecord) tser.getWorkingCopy();
                    }
                    
                    // Moving to another team area needs edit permission on the target area too,
                    // not just on the current one. The check only runs when the area actually
                    // changes.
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
                    // When a phase handle is given, it is set; when "unassigned" is given, the
                    // phase is cleared. Otherwise the existing phase is kept.
                    if(phaseH!=null) {
                        tser.setPhase(phaseH);
                    } else if(phaseUnassigned) {
                        tser.setPhase(null);
                    }
                    if(RestUtils.isParameterSet(args.executionPriority)) {
                        tser.setExecutionPriority(args.executionPriority);
                    }
                    // Values of -2 or below mean "leave unchanged", so -1 is still applied; only
                    // -2 and lower are skipped. The same rule holds for timeSpent below.
                    if(args.estimate > -2) {
                        tser.setEstimate(args.estimate);
                    }
                    if(args.timeSpent > -2) {
                        tser.setTimeSpent(args.timeSpent);
                    }
                    // Categories are only rewritten when both the values and their type ids are
                    // supplied. A missing type id list leaves the existing categories as they are.
                    if (args.categories!=null && RestUtils.isParameterSet(args.categoryTypeIds)) {
                        columnMapper.updateCategoriesCollection(tser, IColumnMappingService.ArtifactType.TESTSUITEEXECUTIONRECORD, projectAreaHandle, args.categoryTypeIds, args.categories, args.sortableCategories);
                    }
                    if (args.customAttributesJson!=null) {
                        updateCustomAttributes(tser, args.customAttributesJson);
                    }
                    tser = (ITestSuiteExecutionRecord) TransactionUtils.saveItem(repoService, tser);
                        
                    tsers[i]=tser;
                }
                return tsers;
                
            }
        });
        SummaryDTOParams summaryDTOParams=new SummaryDTOParams();
        // Summaries returned from a bulk change include the rolled-up result of each suite.
        summaryDTOParams.resolveRollupResult=true;
        return toSummaryDTO(results,summaryDTOParams);
    }

    /**
     * Checks execute permission on the record's process area, then registers a one-time job whose
     * custom data carries the run parameters as JSON. It always returns null; the scheduled job is
     * not handed back.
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
        // executeOnlyReserved is always written, while most other optional keys are left out when
        // they are not set.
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
        

        // endTime and machineItemId are only sent along with a state. An endTime of 0 or less is
        // left out.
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
        // For a one-time schedule, the activation date, expiry date and run time all use the same
        // scheduleOn value.
        jobParams.scheduleParam.activationDate = paramsExecute.scheduleOn;
        jobParams.scheduleParam.expiryDate = paramsExecute.scheduleOn;
        jobParams.scheduleParam.time = paramsExecute.scheduleOn;
        jobParams.scheduleParam.type = ScheduleType.ONETIME_LITERAL;
        jobParams.jobParam = new IJobSchedulerRestService.JobParameter();
        jobParams.jobParam.jobItemId = tser.getItemId();
        // The job type is the record's item type name and the operation is "execute". The
        // scheduler uses these, together with jobItemId, to route the job back to this record.
        jobParams.jobParam.jobType = ITestSuiteExecutionRecord.ITEM_TYPE.getName();
        jobParams.jobParam.operation = "execute";
        // The whole JSON object travels as one string in customData, so its key names are what the
        // executing side has to read.
        jobParams.jobParam.customData = asJSON.toString();
        jobParams.name = tser.getName();
        scheduleSvc.postJobScheduler(jobParams);

        return null;
    }
    

    
}
