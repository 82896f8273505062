package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rqm.buildintegration.common.IBuildDefinition;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.buildintegration.common.service.IBuildDefinitionService;
import com.ibm.rqm.buildintegration.common.service.IBuildRecordService;
import com.ibm.rqm.buildintegration.common.service.rest.IBuildIntegrationRestService;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.datapool.common.IDatapool;
import com.ibm.rqm.datapool.common.IDatapoolHandle;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.IExecutionResultStateHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.links.LinkEndpoints;
import com.ibm.rqm.execution.common.model.ExecutionPackage;
import com.ibm.rqm.execution.common.model.KeywordStepType;
import com.ibm.rqm.execution.common.service.IAdapterRequestService;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService.DefaultExecutionState;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.IColumnMappingService.ArtifactType;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeValueRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.planning.service.internal.utils.ApprovalESignatureRecordsInfo;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.planning.service.utils.ArtifactExternalIdConstraint;
import com.ibm.rqm.planning.service.utils.ExecutionVariableUtil;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionService;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExecutionResultRestService extends TestArtifactCountRestCommon implements IExecutionResultRestService {
    
    public static boolean IS_ACTUALSTEPRESULT_MUST = false;

    /**
     * Applies the REST update parameters to the execution result: its fields, links, variables,
     * build information, step results and state. Saves the result and sets the flags in returnParams.
     */
    private IExecutionResult modifyER(IExecutionResult executionResult, ParamsPostExecResult params,
            ParamsPostReturn returnParams) throws TeamRepositoryException {

        // All edits go to a working copy; nothing is stored until the save near the end.
        executionResult = (IExecutionResult) executionResult.getWorkingCopy();
        IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IExecutionResultStateService resultStateSvc = (IExecutionResultStateService) getService(IExecutionResultStateService.class);
        ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) ((ILinkService) getService(ILinkService.class))
                .getServiceLibrary(ILinkServiceLibrary.class);

        ITestcaseExecutionRecord ter = null;
        boolean needToManageTestedByUpdates = false;

        // PROCESS
        IProcessAreaHandle processAreaHandle = ProcessUtil.getProcessContextHandle(params);
        IProcessArea processArea = (IProcessArea) itemSvc.fetchItem(processAreaHandle,
                new String[] { ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName() });
        final IProjectAreaHandle projectArea = processArea.getProjectArea();

        IProcessArea erProcessArea = (IProcessArea) itemSvc.fetchItem(executionResult.getProcessArea(),
                new String[] { ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName() });

        // PROCESS
        if (params.updateTeamArea) {
            // The team area is changed when it is given and differs, or when it differs and the
            // result already belongs to the requested project area.
            if ((RestUtils.isParameterSet(params.teamArea)
                    && !RestUtils.sameUUID(executionResult.getProcessArea().getItemId(), processArea.getItemId().getUuidValue()))
                    || (!RestUtils.sameUUID(
                            executionResult.getProcessArea().getItemId(),
                            processArea.getItemId().getUuidValue()) && erProcessArea.getProjectArea().getItemId().getUuidValue()
                            .equals(params.projectArea))) {
                executionResult.setProcessArea(processAreaHandle);
            }
        }

        executionResult.setArchived(params.archive);

        // The external id is only checked and set on creation; assertExternalId checks it against
        // other results in every configuration of the project.
        if (params.newExecutionResult && RestUtils.isParameterSet(params.externalId)) {
            final UUID itemId = executionResult.getItemId();
            ArtifactExternalIdConstraint ExecutionResultExternalIdConstraint = new ArtifactExternalIdConstraint(itemSvc,
                    (ITransactionService) getService(ITransactionService.class), executionResult.getItemType()) {
                @Override
                public String getExternalId(IItemHandle handle) throws TeamRepositoryException {
                    IExecutionResult duplicatedExecutionResult = (IExecutionResult) itemSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);
                    return duplicatedExecutionResult.getExternalId();
                }

                @Override
                public IItemHandle[] findInRepository(boolean includeArchived) throws TeamRepositoryException {
                    return ExecutionResultRestService.this.getExecutionResultService()
                            .findDuplicateExecutionResultsWithExternalIdInAllConfigurations(projectArea, itemId,
                            params.externalId, false);
                }
            };
            String externalId = ExecutionResultExternalIdConstraint.assertExternalId(params.externalId);

            executionResult.setExternalId(externalId);
        }

        if (params.machine != null) {
            executionResult.setMachine(params.machine);
        }

        if (params.buildId != null) {
            executionResult.setBuildId(params.buildId);
        }

        if (params.newExecutionResult) {
            // A new result must name its execution record, from which configuration, test case,
            // weight, phase and test plan are copied.
            if (params.ewiItemId == null) {
                throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.3"));
            }
            ter = (ITestcaseExecutionRecord) fetchItem(
                    getItemHandle(ITestcaseExecutionRecord.ITEM_TYPE, params.ewiItemId, params.ewiStateId), itemSvc);
            executionResult.setExecutionRecord(ter);

            // Configuration is taken from the EWI
            executionResult.setConfiguration(ter.getConfiguration());

            IVersionedTestCaseHandle vTestCaseHandle = ter.getTestCase();
            if (vTestCaseHandle != null) {
                executionResult.setTestCase(vTestCaseHandle);
                IVersionedTestCase vTestCase = (IVersionedTestCase) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                        .fetchItem(vTestCaseHandle, null);
                ITestCase testCase = (ITestCase) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                        .fetchItem(vTestCase.getTestCase(), null);
                executionResult.setHistoricalTestCase(testCase);
            }

            // The record weight is used only when the request gives none; a given weight is set
            // further down.
            if (params.weight == null) {
                // Copying weight from EWI
                executionResult.setWeight(ter.getWeight());
            }

            executionResult.setPhase(ter.getPhase());

            IVersionedTestPlanHandle vTestPlanHandle = ter.getTestPlan();
            if (vTestPlanHandle != null) {
                executionResult.setVTestPlan(vTestPlanHandle);
                IVersionedTestPlan vTestPlan = (IVersionedTestPlan) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                        .fetchItem(vTestPlanHandle, null);
                ITestPlan testPlan = (ITestPlan) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                        .fetchItem(vTestPlan.getTestPlan(), null);
                executionResult.setHistoricalTestPlan(testPlan);
            }

            if (params.script != null) {
                IItemType itemType = IVersionedExecutionScript.ITEM_TYPE;
                IVersionedExecutionScriptHandle vScriptHandle = (IVersionedExecutionScriptHandle) getItemHandle(itemType,
                        params.script, params.scriptStateId);
                IExecutionScript script = ((IExecutionScriptService) getService(IExecutionScriptService.class))
                        .getExecutionScriptByHandle(vScriptHandle);

                UUID stateSc = CommonUtils.resolveStateId(script, itemSvc);

                executionResult.setVScript(vScriptHandle);
                executionResult.setScriptState(stateSc.getUuidValue());
                executionResult.setHistoricalTestScript(script);
            }

            // An owner id with no matching contributor falls back to the signed-in user.
            if (params.owner != null) {
                IContributorHandle owner = ((IContributorService) getService(IContributorService.class))
                        .fetchContributorByUserId(params.owner);
                // set the owner to be auth user if the param owner
                // does
                // not sit as a contributor in server
                if (owner == null) {
                    owner = getAuthenticatedContributor();
                }
                if (owner != null) {
                    executionResult.setOwner(owner);
                }
            }

            // If none set, default to me
            else if (params.owner == null) {
                IContributorHandle owner = getAuthenticatedContributor();
                if (owner != null) {
                    executionResult.setOwner(owner);
                }
            }

            executionResult.setOriginator(getAuthenticatedContributor());
            executionResult.getTestedBy().add(getAuthenticatedContributor());
        }

        else {
            // For an existing result the owner is only changed when the id matches a contributor;
            // an unknown id is ignored.
            ter = (ITestcaseExecutionRecord) itemSvc.fetchItem(executionResult.getExecutionRecord(), null);
            if (params.owner != null) {
                IContributorHandle owner = ((IContributorService) getService(IContributorService.class))
                        .fetchContributorByUserId(params.owner);

                if (owner != null) {
                    executionResult.setOwner(owner);
                }
            }
        }

        // Get current workflow state of the result
        String originalState = executionResult.getWorkflowState();
        // SECTIONS
        if (RestUtils.isParameterSet(params.sectionJsonString)) {
            JSONArray jsonArray = JSONUtil.toJSONArray(params.sectionJsonString);
            JSONObject[] jObjects = (JSONObject[]) jsonArray.toArray(new JSONObject[jsonArray.size()]);

            // Only the first section is processed because of the break below; any section other
            // than the test result custom section fails.
            for (JSONObject sectionJSON : jObjects) {
                String sectionId = (String) sectionJSON.get("id");
                if ("com.ibm.rqm.execution.editor.section.testresult.custom".equals(sectionId)) {
                    processSections(processAreaHandle, executionResult.getSections(), sectionJSON,
                            "com.ibm.rqm.execution.editor.executionLog");
                } else {
                    throw new TeamRepositoryException("Custom sections are not supported");
                }

                break;
            }

        }

        // ITERATIONS
        if ((params.iterations > 0) && params.iterations != executionResult.getIterations()) {
            executionResult.setIterations(params.iterations);
        }

        // CONTENT
        if (params.content != null) {
            // An all-blank content string clears the content.
            if (params.content.trim().length() > 0) {
                executionResult.setContent(createIContent(params.content, params.contentType));
            }

            else {
                executionResult.setContent(null);
            }
        }

        // START TIME
        if (params.startTime != 0) {
            executionResult.setStartTime(params.startTime);
        } else if (params.startTime == 0 && (params.isNewItem || params.newExecutionResult)) {
            executionResult.setStartTime(System.currentTimeMillis());
        }

        // END TIME
        if (params.endTime != 0) {
            executionResult.setEndTime(params.endTime);
        }

        // WEIGHT
        if (params.weight != null) {
            executionResult.setWeight(params.weight);
        }

        // POINTS
        boolean isPointsProvided = ExecutionRestServiceUtil.validateAndSetPoints(executionResult, params.pointsPassed,
                params.pointsFailed, params.pointsAttempted, params.pointsBlocked, params.pointsInconclusive,
                params.pointsPermFailed, params.pointsDeferred);

        // LOG
        if (params.log != null) {
            if (RestUtils.isParameterSet(params.log)) {
                executionResult.setLog(createIContent(params.log, "text/plain"));
            }

            else {
                executionResult.setLog(null);
            }
        }

        // CUSTOM ATTRIBUTES
        if (params.customAttributesJson != null) {
            /* process custom attributes if any */
            processCustomAttributes(executionResult, params.customAttributesJson);
        }

        // E-Signature
        ApprovalESignatureRecordsInfo eSignRecordinfo = ApprovalESignatureRecordsInfo.getInfo();
        if (eSignRecordinfo != null) {
            executionResult.addESignatureRecord(createESignatureRecord(eSignRecordinfo));
        }

        // AUDIT
        TestArtifactCommon.createAuditEvents((IAuditEventService) getService(IAuditEventService.class), executionResult,
                params.isWebUI);

        // unset the flag after create audit event
        ApprovalESignatureRecordsInfo.unSet();

        // CATEGORIES
        IColumnMappingService columnMapper = (IColumnMappingService) getService(IColumnMappingService.class);
        if (params.categories != null) {
            columnMapper.replaceCategoriesCollection(executionResult, ArtifactType.EXECUTIONRESULT, projectArea, params.categories,
                    params.sortableCategories);
        }

        else {
            // Without categories in the request, a new result gets default values and required
            // categories are checked unless this is an execution.
            if (params.newExecutionResult) {
                // If new execution result
                // Categories not passed get default values for all
                // categories that are required
                columnMapper.setDefaultCategories(executionResult, ArtifactType.EXECUTIONRESULT, projectArea);
            }
            if (!params.isExecution) {
                columnMapper.assertRequiredCategoriesAreSet(executionResult, ArtifactType.EXECUTIONRESULT, projectArea);
            }
        }

        IInternalOslcService internalOslcSvc = (IInternalOslcService) getService(IInternalOslcService.class);
        ILinkService linkService = (ILinkService) getService(ILinkService.class);
        IAuditEventService auditService = (IAuditEventService) getService(IAuditEventService.class);

        // Get instance of service for Build Definition
        IBuildDefinitionService buildDefSvc = (IBuildDefinitionService) getService(IBuildDefinitionService.class);

        // Datapool
        if (params.datapoolItemId != null) {
            executionResult.setDatapool((IDatapoolHandle) IDatapool.ITEM_TYPE.createItemHandle(UUID.valueOf(params.datapoolItemId),
                    null));
        }

        // TEST EXECUTED ON
        if (RestUtils.isParameterSet(params.labResourceItemId)) {
            LabResourceHandle testExecutedOn = (LabResourceHandle) ModeledItemTypes.LAB_RESOURCE_ITEM_TYPE.createItemHandle(params.labResourceItemId,
                    null);
            executionResult.setExecutedOn(testExecutedOn);
        }

        // REMOVE ATTACHMENTS
        if (RestUtils.isParameterSet(params.removeAttachmentItemIds)) {
            removeAttachments(executionResult, params.removeAttachmentItemIds);
        }

        // ADD ATTACHMENTS
        if (RestUtils.isParameterSet(params.addAttachmentItemIds)) {
            addAttachments(executionResult, params.addAttachmentItemIds);
        }

        boolean isChannelUpdated = false;
        // REMOVE CHANNELS
        if (RestUtils.isParameterSet(params.removeChannelItemIds)) {
            removeChannels(executionResult, params.removeChannelItemIds);
            isChannelUpdated = true;
        }

        // ADD CHANNELS
        if (RestUtils.isParameterSet(params.addChannelItemIds)) {
            addChannels(executionResult, params.addChannelItemIds);
            isChannelUpdated = true;
        }

        // the user did not specify the channel
        // need check channel could be set by request
        // if yes, set it
        if (!isChannelUpdated) {
            List<ChannelHandle> chaanelList = executionResult.getChannels();
            // will not overwrite when has channel
            if (chaanelList == null || chaanelList.size() == 0) {
                IAdapterRequestService requestSvc = (IAdapterRequestService) getService(IAdapterRequestService.class);
                IExecutionRequest request = requestSvc.findExecutionRequestByTerResult(processArea.getProjectArea(), executionResult);
                if (request != null) {
                    ChannelHandle channelHForReq = request.getChannel();
                    if (channelHForReq != null) {
                        chaanelList.add(channelHForReq);
                    }
                }
            }
        }

        // CONTRIBUTIONS
        if (RestUtils.isParameterSet(params.linkContributionsJson)) {
            // need clean up all old links
            Collection<ILink> existingLinks = getExecutionResultService().findLinks(executionResult,
                    LinkEndpoints.ER_LINK_CONTRIBUTION.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
            if (existingLinks != null) {
                linkServiceLibrary.deleteLinks(existingLinks);
            }
            // create new links from params
            Collection<ILink> allLinks = new ArrayList<ILink>();
            JSONArray linkContributionsArray = JSONUtil.toJSONArray(params.linkContributionsJson);
            for (Object jsObj : linkContributionsArray) {
                JSONObject jsonContribution = (JSONObject) jsObj;
                // make sure that string passed via 'value' is URI
                URI linkUri = null;
                try {
                    linkUri = new URI((String) jsonContribution.get("value"));
                } catch (URISyntaxException e) {
                    log.warn(Messages.getClientString("ExecutionResultRestService.41", new Object[] { executionResult.getName() }), e);
                    // A value that is not a valid URI is logged and skipped; the other links are
                    // still created.
                    continue;
                }
                IURIReference source = IReferenceFactory.INSTANCE.createReferenceFromURI(linkUri, (String) jsonContribution.get("name"));
                IItemReference target = IReferenceFactory.INSTANCE.createReferenceToItem(executionResult);
                allLinks.add(linkServiceLibrary.createLink(
                        "com.ibm.rqm.execution.linktype.linkContributionToExecutionResult", source, target));
            }
            if (allLinks.size() > 0) {
                linkServiceLibrary.saveLinks(allLinks);
            }
        }

        // PROPERTIES
        List<IPropertyEntry> properties = null;

        if (params.propsJsonString != null && params.propsJsonString.length() > 0) {
            // Properties that fail to parse leave the existing properties unchanged.
            try {
                properties = fromJSONStringToProperties(params.propsJsonString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (properties != null) {
            executionResult.getProperties().clear();
            executionResult.getProperties().addAll(properties);
        }

        Map<UUID, IExecutionElementResultHandle> obsoleteStepsMap = null;

        /*
         * Handle state of the result
         */
        boolean isResultOfStepResultChanged = false;
        boolean pointOrStateOrCountChanged = false;
        IExecutionResultState resultState = null;
        // The state is looked up by id first and then by name; a value matching neither fails the
        // update.
        if (params.state != null) {
            // Try to find a state with this id
            // If that fails try to find a state with this name
            resultState = resultStateSvc.findStateById(params.state, projectArea);
            if (resultState == null) {
                // Try to find by name
                resultState = resultStateSvc.findStateByName(params.state, projectArea);
                if (resultState == null) {
                    // state with given id or name does not exist
                    throw new TeamRepositoryException(Messages.getClientString("Execution_ExecutionResultRestService_1",
                            new Object[] { params.state }));
                }
            }
        }

        // If it's a new result, set the state to IN_PROGRESS
        else if (params.newExecutionResult) {
            resultState = resultStateSvc.findStateById(
                    IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId(),
                    projectArea);
            executionResult.setState(resultState);
        }

        /*
         * END - Handle state of the result
         */
        Map<String, IVariableValue> varMap = new HashMap<String, IVariableValue>();

        IExecutionScript script = null;
        if (executionResult.getVScript() != null) {
            IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
            IVersionedExecutionScriptHandle vScriptH = (IVersionedExecutionScriptHandle) executionResult.getVScript();
            IVersionedExecutionScript vScript = (IVersionedExecutionScript) itemSvc.fetchItem(vScriptH, null);
            script = scriptSvc.getExecutionScript(vScript);
        }

        /*
         * Variable JSON
         */
        if (params.variableJson != null) {
            // Existing variables are replaced for an existing result unless appendVariableMap is
            // set; a new result always appends.
            ExecutionVariableUtil.fromJsonToVariableMap((!params.newExecutionResult && !params.appendVariableMap), varMap,
                    params.variableJson);

            // Built-in variables with the result's web id and name are added only when the script
            // asks for them.
            if (executionResult != null && executionResult.getVScript() != null && script != null
                    && script.isIncludeBuiltInVars()) {
                varMap.put("RQM_TESTCASE_RESULT_WEBID",
                        ExecutionRestServiceUtil.newVarValue(String.valueOf(executionResult.getId())));
                varMap.put("RQM_TESTCASE_RESULT_NAME",
                        ExecutionRestServiceUtil.newVarValue(String.valueOf(executionResult.getName())));
            }

            /*
             * Update variables in case there is a variableJSON
             */
            ExecutionRestServiceUtil.updateVariablesInResult(executionResult,
                    !params.newExecutionResult && !params.appendVariableMap, varMap,
                    getExecutionResultService(), getItemService());
        } else if (RestUtils.isParameterSet(params.variableProperties)) {
            ExecutionVariableUtil.fromJsonToVariableMap((!params.newExecutionResult && !params.appendVariableMap), varMap,
                    params.variableProperties);

            if (executionResult != null && executionResult.getVScript() != null && script != null
                    && script.isIncludeBuiltInVars()) {
                varMap.put("RQM_TESTCASE_RESULT_WEBID",
                        ExecutionRestServiceUtil.newVarValue(String.valueOf(executionResult.getId())));
                varMap.put("RQM_TESTCASE_RESULT_NAME",
                        ExecutionRestServiceUtil.newVarValue(String.valueOf(executionResult.getName())));
            }

            /*
             * Update variables in case there are variable properties
             */
            ExecutionRestServiceUtil.updateVariablesInResult(executionResult,
                    !params.newExecutionResult && !params.appendVariableMap, varMap,
                    getExecutionResultService(), getItemService());
        }

        // BUILD INFO
        boolean isBuildSet = false;
        String buildDefName;
        String buildDefId;
        String buildRecName;
        String buildRecId;

        // Build info is read from execution variables only when the result has a script.
        if (script != null) {
            buildDefName = getExecutionVariableValue("RQM_BUILDDEFINITION_NAME", executionResult);

            IBuildRecordService buildRecSvc = (IBuildRecordService) getService(IBuildRecordService.class);
            IBuildIntegrationRestService buildIntegrationSvc = (IBuildIntegrationRestService) getService(IBuildIntegrationRestService.class);
            IBuildDefinition buildDef = null;

            // EXECUTION script has name for Build Definition
            if (RestUtils.isParameterSet(buildDefName)) {
                IBuildDefinition[] buildDefs = buildDefSvc.findAllBuildDefinitionByName(buildDefName, false, projectArea);
                // the buildDef has not been created
                if (buildDefs == null || buildDefs.length == 0) {
                    // create the buildDef
                    IBuildIntegrationRestService.ParametersPostBuildDefinition buildDefParam = new IBuildIntegrationRestService.ParametersPostBuildDefinition();
                    buildDefParam.projectArea = projectArea.getItemId().getUuidValue();
                    buildDefParam.newBuildDefinition = true;
                    buildDefParam.name = buildDefName;
                    buildDef = buildIntegrationSvc.postBuildDefinition(buildDefParam);
                }
                // already some buildDefs found by buildDefName
                else {
                    // only one we will link it
                    if (buildDefs.length == 1) {
                        buildDef = buildDefs[0];
                    }
                    // more than one Build Definition found, ideally should not come here
                    // using ID firstly
                    else {
                        buildDefId = getExecutionVariableValue("RQM_BUILDDEFINITION_WEBID", executionResult);
                        if (RestUtils.isParameterSet(buildDefId)) {
                            buildDef = buildDefSvc.findBuildDefinitionWithId(Integer.parseInt(buildDefId), false, projectArea);
                        }
                    }
                }
            }

            IBuildRecord buildRecord = null;
            buildRecName = getExecutionVariableValue("RQM_BUILDRECORD_NAME", executionResult);

            // EXECUTION script has name of Build Record
            if (RestUtils.isParameterSet(buildRecName)) {
                IBuildRecord[] buildRecs = buildRecSvc.findAllBuildRecordByName(buildRecName, false, projectArea);
                // the buildRecord has not been created
                if (buildRecs == null || buildRecs.length == 0) {
                    // create the buildRec
                    IBuildIntegrationRestService.ParametersPostBuildRecord buildRecParam = new IBuildIntegrationRestService.ParametersPostBuildRecord();
                    buildRecParam.newBuildRecord = true;
                    buildRecParam.projectArea = projectArea.getItemId().getUuidValue();
                    buildRecParam.name = buildRecName;
                    buildRecParam.state = "com.ibm.rqm.buildintegration.buildstate.complete";
                    buildRecParam.status = "com.ibm.rqm.buildintegration.buildstatus.ok";
                    buildRecParam.endTime = System.currentTimeMillis();

                    buildRecParam.providerTypeId = "com.ibm.rqm.buildintegration.common.manualProvider";
                    if (buildDef != null) {
                        buildRecParam.parentBuildDefinitionItemId = buildDef.getItemId().getUuidValue();
                    }
                    buildRecord = buildIntegrationSvc.postBuildRecord(buildRecParam);
                }
                // already some BuildRecords found by buildRecName
                else {
                    // only one we will link it
                    if (buildRecs.length == 1) {
                        buildRecord = buildRecs[0];
                    }
                    // more than one Build Result found, ideally should not come here
                    // using ID firstly
                    else {
                        buildRecId = getExecutionVariableValue("RQM_BUILDRECORD_WEBID", executionResult);
                        if (RestUtils.isParameterSet(buildRecId)) {
                            buildRecord = buildRecSvc.findBuildRecordById(Integer.parseInt(buildRecId));
                        }
                    }
                }
            }

            if (buildRecord != null) {
                ExecutionBuildInfoUtil.setExecutionResultBuildRecordURILink(projectArea, itemSvc,
                        (IBuildRecordHandle) buildRecord.getItemHandle(), executionResult, auditService, internalOslcSvc, linkService,
                        buildDefSvc, true);
                isBuildSet = true;
            }

        }

        // The request's build record, the record's latest build or a removal is used only when the
        // variables did not set a build.
        if (!isBuildSet) {
            // If there is a build record, set link to the execution result
            if (RestUtils.isParameterSet(params.buildRecordItemId)) {
                IBuildRecordHandle buildRecordH = (IBuildRecordHandle) IBuildRecord.ITEM_TYPE.createItemHandle(
                        UUID.valueOf(params.buildRecordItemId), null);
                ExecutionBuildInfoUtil.setExecutionResultBuildRecordURILink(projectArea, itemSvc, buildRecordH, executionResult,
                        auditService, internalOslcSvc, linkService, buildDefSvc, true);
            }

            /*
             * Latest build link - a new result gets the latest build linked to its EWI.
             */
            else if (RestUtils.isParameterSet(params.ewiItemId) && params.newExecutionResult
                    && !params.removeBuildLink && RestUtils.isParameterSet(params.script)) {
                try {
                    ITestcaseExecutionRecordHandle ewiHandle = (ITestcaseExecutionRecordHandle) ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(
                            UUID.valueOf(params.ewiItemId), null);
                    Collection<ILink> links = getExecutionResultService().findLinks(ewiHandle,
                            LinkEndpoints.LATEST_BUILD_FOR_TER.getLinkType(), ITestArtifactCommon.EndpointType.SOURCE);
                    // Only the first latest-build link is used.
                    if (links.size() > 0) {
                        ILink link = links.iterator().next();
                        IBuildRecordHandle buildRecordH = (IBuildRecordHandle) link.getTargetRef().resolve();
                        if (buildRecordH != null) {
                            ExecutionBuildInfoUtil.setExecutionResultBuildRecordURILink(projectArea, itemSvc, buildRecordH,
                                    executionResult, auditService, internalOslcSvc, linkService, buildDefSvc, true);
                        }
                    }
                } catch (TeamRepositoryException e) {
                    LogUtils.error("com.ibm.rqm.execution.service", e, "EXEC_RESULT_REST_SVC_ERROR1", new Object[] { e.getMessage() });
                }
            } else if (params.removeBuildLink) {
                ExecutionBuildInfoUtil.setExecutionResultBuildRecordURILink(projectArea, itemSvc, null, executionResult, auditService,
                        internalOslcSvc, linkService, buildDefSvc, true);
            }
        }

        /*
         * ELEMENT RESULTS
         */
        if (RestUtils.isParameterSet(params.elementResultJsonString)) {
            // The whole step list is replaced by the steps parsed from the JSON; the old handles
            // are only dropped from the list here.
            executionResult.getStepResults().clear();
            boolean saveElements = true;
            executionResult.getStepResults().addAll(
                    Arrays.asList(fromJSONString(itemSvc, params.elementResultJsonString, saveElements, executionResult)));
            needToManageTestedByUpdates = true;
            isResultOfStepResultChanged = true;

            /*
             * We have changed the step results that will mean we have to re-calculate the points, state, startTime and endTime
             */
            if (isResultOfStepResultChanged) {
                pointOrStateOrCountChanged = true;
                // If the request gave points, only the step counts are recomputed so those points
                // are kept.
                if (!isPointsProvided) {
                    ExecutionRestServiceUtil
                            .fillPointsAndCountsByStep(executionResult, executionResult.getWeight(), true, true, itemSvc);
                } else {
                    // fill up the count of steps
                    ExecutionRestServiceUtil.fillPointsAndCountsByStep(executionResult, executionResult.getWeight(), false, true,
                            itemSvc);
                }
            }
        } else if (RestUtils.isParameterSet(params.elementApplyAllJsonString)) {
            // This path sets step results in bulk without actual results, so it is refused when
            // actual step results are required.
            if (IS_ACTUALSTEPRESULT_MUST) {
                throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.31"));
            }
            JSONArray jsArray = JSONUtil.toJSONArray(params.elementApplyAllJsonString);
            IExecutionResultService erSvc = (IExecutionResultService) getService(IExecutionResultService.class);
            Iterator iterator = jsArray.iterator();
            while (iterator.hasNext()) {
                Object jsObj = iterator.next();
                // The step list and its size are read again for each entry in the array.
                List<IExecutionElementResultHandle> stepResults = executionResult.getStepResults();
                int totalSteps = stepResults.size();

                JSONObject object = (JSONObject) jsObj;
                String resultId = object.get("result") != null ? object.get("result").toString() : null;
                Integer startIndex = object.get("startIndex") != null ? Integer.valueOf(object.get("startIndex").toString()) : 0;
                Integer endIndex = object.get("endIndex") != null ? Integer.valueOf(object.get("endIndex").toString()) : totalSteps - 1;
                JSONArray jsArrayIndices = object.get("stepIndices") != null ? (JSONArray) object.get("stepIndices") : null;

                // Indices are checked against the step count before use; a missing startIndex
                // means 0 and a missing endIndex means the last step. For 5 steps the default
                // range is 0 to 4.
                if (startIndex < 0 || endIndex >= totalSteps) {
                    throw new TeamRepositoryException(MessageFormat.format(
                            Messages.getClientString("ExecutionResultRestService.13"), startIndex, endIndex, totalSteps));
                }

                int[] stepIndices = null;

                // An explicit stepIndices list replaces the range and is not checked against the
                // step count.
                if (jsArrayIndices != null) {
                    stepIndices = new int[jsArrayIndices.size()];
                    int i = 0;
                    for (Object index : jsArrayIndices) {
                        int stepIndex = Integer.valueOf(index.toString());
                        stepIndices[i++] = stepIndex;
                    }
                } else {
                    // For startIndex 1 and endIndex 3 this builds the indices 1, 2, 3.
                    stepIndices = new int[endIndex - startIndex + 1];
                    int j = 0;
                    for (int i = startIndex; i <= endIndex; i++) {
                        stepIndices[j++] = i;
                    }
                }

                long endTime = params.endTime == 0 ? System.currentTimeMillis() : params.endTime;

                // The result end time is set when the range reaches the last step and no end time
                // was given, or when explicit indices are used.
                if ((endIndex + 1 == totalSteps && params.endTime == 0) || jsArrayIndices != null) {
                    executionResult.setEndTime(endTime);
                }

                DefaultExecutionState stateT = DefaultExecutionState.getStateById(resultId);
                if (stateT == null) {
                    throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.14",
                            new Object[] { resultId }));
                }

                // Only states more severe than not-run count as finishing a step, which is when
                // step start and end times are stamped.
                boolean stepExecutionCompleted = DefaultExecutionState.NOTRUN.getSeverity() < stateT.getSeverity();

                for (int k = 0; k <= stepIndices.length - 1; k++) {
                    int index = stepIndices[k];
                    IExecutionElementResult stepResult = (IExecutionElementResult) itemSvc.fetchItem(stepResults.get(index), null)
                            .getWorkingCopy();
                    // Only steps still in the not-run state are changed; manual keyword steps are
                    // skipped unless they are information steps.
                    if ((stepResult.getKeywordType() != KeywordStepType.MANUALKEYWORD_LITERAL || IManualExecutionScript.INFORMATION_ELEMENT_TYPE
                            .equals(stepResult.getStepType()))
                            && stepResult.getResult().equals(DefaultExecutionState.NOTRUN.getId())) {
                        stepResult.setResult(stateT.getId());
                        if (stepExecutionCompleted) {
                            // A step that has no start time gets the end time as its start, so
                            // start never comes after end.
                            if (stepResult.getStartTime() <= 0) {
                                stepResult.setStartTime(endTime);
                            }
                            stepResult.setEndTime(endTime);
                        }
                        String desc = ExecutionRestServiceUtil.replaceDatapoolAndVariables(fromIContent(stepResult.getDescription()),
                                null, null, executionResult, itemSvc, erSvc);
                        if (desc != null) {
                            stepResult.setDescription(createIContent(desc, "application/xhtml+xml"));
                        }
                        String exptResult = ExecutionRestServiceUtil.replaceDatapoolAndVariables(
                                fromIContent(stepResult.getExpectedResult()), null, null, executionResult, itemSvc, erSvc);
                        if (exptResult != null) {
                            stepResult.setExpectedResult(createIContent(exptResult, "application/xhtml+xml"));
                        }
                        if (!stepResult.getResult().equals(DefaultExecutionState.NOTRUN.getId())) {
                            stepResult.setTestedBy(getAuthenticatedContributor());
                        }
                        needToManageTestedByUpdates = true;
                        isResultOfStepResultChanged = true;
                        stepResult = (IExecutionElementResult) TransactionUtils.saveItem(itemSvc, stepResult);
                        ((ITrsEventService) getService(ITrsEventService.class)).createItemModifiedEvent(stepResult,
                                executionResult.getProcessArea());
                    }
                }
            }

            if (isResultOfStepResultChanged) {
                pointOrStateOrCountChanged = true;
                if (!isPointsProvided) {
                    ExecutionRestServiceUtil
                            .fillPointsAndCountsByStep(executionResult, executionResult.getWeight(), true, true, itemSvc);
                } else {
                    ExecutionRestServiceUtil.fillPointsAndCountsByStep(executionResult, executionResult.getWeight(), false, true,
                            itemSvc);
                }
            }
        } else if (RestUtils.isParameterSet(params.updatedElementResultJsonString)) {
            JSONArray jsArray = JSONUtil.toJSONArray(params.updatedElementResultJsonString);
            ICustomAttributeValueRestService valueSvc = (ICustomAttributeValueRestService) getService(ICustomAttributeValueRestService.class);
            Iterator iterator = jsArray.iterator();
            while (iterator.hasNext()) {

                Object obj = iterator.next();
                JSONObject object = (JSONObject) obj;
                String itemId = object.get("elementID") != null ? object.get("elementID").toString() : null;
                if (itemId == null) {
                    throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.32",
                            new Object[] { object.toString() }));
                }

                UUID updateStepItemId = UUID.valueOf(itemId);

                List<IExecutionElementResultHandle> stepResults = executionResult.getStepResults();
                IExecutionElementResult matchingResult = null;
                int topLevelIndex = 0;
                int keywordIndex = 0;
                String stepIndex = "";

                for (IExecutionElementResultHandle stepResultH : stepResults) {
                    IExecutionElementResult stepResult = (IExecutionElementResult) itemSvc.fetchItem(stepResultH, null);
                    int type = stepResult.getKeywordType().getValue();
                    // keyword type 3 is numbered under the preceding top-level step
                    if (type == 3) {
                        keywordIndex++;
                    } else {
                        topLevelIndex++;
                        keywordIndex = 0;
                    }
                    // The counters are updated before this check so the matching step's own
                    // position is counted in its label.
                    if (stepResultH.getItemId().equals(updateStepItemId)) {
                        matchingResult = stepResult;
                        break;
                    }
                }
                String keywordIndexStr = "";
                // When the step is not a sub-step, the label is just the top-level number, such as
                // "3".
                if (keywordIndex > 0) {
                    keywordIndexStr = new StringBuilder(".").append(keywordIndex).toString();
                }
                stepIndex = new StringBuilder(String.valueOf(topLevelIndex)).append(keywordIndexStr).toString();

                if (matchingResult == null) {
                    throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.33", new Object[] { itemId,
                            object.toString() }));
                }
                String result = object.get("result") != null ? object.get("result").toString() : null;
                String actualResult = object.get("actualResult") != null ? object.get("actualResult").toString().trim() : null;
                String customAttributes = object.get("customAttributes") != null ? object.get("customAttributes").toString().trim()
                        : null;
                String currentActualResult = fromIContent(matchingResult.getActualResult());
                String comment = object.get("comment") != null ? object.get("comment").toString().trim() : null;

                // The comment requirement is only checked when no comment is sent; a change to the
                // result or actual result without a comment fails if the server requires one.
                if (!RestUtils.isParameterSet(comment)) {
                    boolean interestingObjectsChanged = false;
                    if (result != null) {
                        if (!result.equals(matchingResult.getResult())) {
                            interestingObjectsChanged = true;
                        }
                    }
                    if (actualResult != null) {
                        if (currentActualResult != null) {
                            String unescapedActualResult = CommonUtils.unEscapeUnicode(CommonUtils.unescape(actualResult));
                            if (!unescapedActualResult.equals(currentActualResult)) {
                                interestingObjectsChanged = true;
                            }
                        } else {
                            if (actualResult.length() != 0) {
                                interestingObjectsChanged = true;
                            }
                        }
                    }

                    boolean requireCommentOnUpdate = getBooleanConfigProperty("service.step.requireCommentOnUpdate");

                    if (interestingObjectsChanged && requireCommentOnUpdate) {
                        throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.34",
                                new Object[] { stepIndex }));
                    }
                }

                // The comment check runs on the fetched item; the working copy is taken only after
                // the update is allowed.
                matchingResult = (IExecutionElementResult) matchingResult.getWorkingCopy();

                boolean isStepDirty = false;

                // PROCESS CUSTOM ATTRIBUTE
                if (customAttributes != null) {
                    String oldAttribute = getCustomAttributeForStepAsString(matchingResult, itemSvc);
                    matchingResult.getEnumeratedCustomAttributeValues().clear();
                    // now set the new value
                    PlanningRestUtil.processCustomAttributesWithEnumeration(matchingResult, customAttributes, itemSvc, valueSvc);
                    String newAttribute = getCustomAttributeForStepAsString(matchingResult, itemSvc);
                    // A step counts as changed by its attributes only when both the old and new
                    // string forms exist and differ.
                    if (oldAttribute != null && newAttribute != null && !newAttribute.equals(oldAttribute)) {
                        isStepDirty = true;
                    }
                }

                // RESULT
                if (result != null && !result.equals(matchingResult.getResult())) {
                    matchingResult.setResult(result);
                    isStepDirty = true;
                    isResultOfStepResultChanged = true;

                    matchingResult.setTestedBy(getAuthenticatedContributor());
                    needToManageTestedByUpdates = true;
                }

                // ACTUAL RESULT
                if (actualResult != null) {
                    String unescapedActualResult = CommonUtils.unEscapeUnicode(CommonUtils.unescape(actualResult));
                    boolean actualResultUpdated = false;
                    if (currentActualResult != null) {
                        if (!unescapedActualResult.equals(currentActualResult)) {
                            matchingResult.setActualResult(createIContent(unescapedActualResult, "application/xhtml+xml"));
                            isStepDirty = true;
                            actualResultUpdated = true;
                        }
                    } else {
                        matchingResult.setActualResult(createIContent(unescapedActualResult, "application/xhtml+xml"));
                        isStepDirty = true;
                        actualResultUpdated = true;
                    }

                    // An actual result emptied by this update fails only when actual results are
                    // required, the result uses no remote script and the step is not a keyword
                    // step.
                    if (IS_ACTUALSTEPRESULT_MUST // check those settings which are part of US advanced settings
                            && !isResultContainRemoteScript(executionResult) && // check those results which are using remote scripts
                            !IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(matchingResult.getStepType()) && // check if the step is a keyword step
                            actualResultUpdated && // check if the actual result is updated
                            actualResult.trim().length() == 0) { // validate that actualResult is not empty
                        throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.30",
                                new Object[] { stepIndex }));
                    }
                }

                // COMMENT
                if (comment != null) {
                    matchingResult.setComment2(comment);
                    isStepDirty = true;
                }

                // removeStepAttachmentItemIds
                String removedStepAttachmentIdsJson = object.get("removeStepAttachmentItemIds") != null ? object.get(
                        "removeStepAttachmentItemIds").toString().trim() : null;
                if (removedStepAttachmentIdsJson != null) {
                    String[] removedAttachmentItemIdsArr = toStringArrayFromJsonString(removedStepAttachmentIdsJson);
                    removeStepAttachments(executionResult, matchingResult, removedAttachmentItemIdsArr);
                }

                // addStepAttachmentItemIds
                String addedStepAttachmentIdsJson = object.get("addStepAttachmentItemIds") != null ? object.get(
                        "addStepAttachmentItemIds").toString().trim() : null;
                if (addedStepAttachmentIdsJson != null) {
                    String[] addtAttachmentItemIdsArr = toStringArrayFromJsonString(addedStepAttachmentIdsJson);
                    addStepAttachments(executionResult, matchingResult, addtAttachmentItemIdsArr);
                }

                // updateDefectProperties
                String updateDefectProps = object.get("updateDefectProperties") != null ? object.get("updateDefectProperties")
                        .toString().trim() : null;
                if (updateDefectProps != null) {
                    List<IPropertyEntry> defectProps = fromJSONStringToProperties(updateDefectProps);
                    updateDefectProperties(matchingResult, defectProps);
                }

                // Attachment and defect property changes alone do not set isStepDirty, so they are
                // saved only if another field of the step changed.
                if (isStepDirty) {
                    matchingResult = (IExecutionElementResult) TransactionUtils.saveItem(itemSvc, matchingResult);
                    ((ITrsEventService) getService(ITrsEventService.class)).createItemModifiedEvent(matchingResult, erProcessArea);
                }
            }

            if (isResultOfStepResultChanged) {
                pointOrStateOrCountChanged = true;
                if (!isPointsProvided) {
                    ExecutionRestServiceUtil
                            .fillPointsAndCountsByStep(executionResult, executionResult.getWeight(), true, true, itemSvc);
                } else {
                    ExecutionRestServiceUtil.fillPointsAndCountsByStep(executionResult, executionResult.getWeight(), false, true,
                            itemSvc);
                }
            }
        }

        else if (params.elementResultParams != null) {
            IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
            // Every current step starts as obsolete; matching request entries remove their handle
            // from the map below, so what is left at the end is the set of steps to delete.
            obsoleteStepsMap = new HashMap<UUID, IExecutionElementResultHandle>(executionResult.getStepResults().size());
            for (IExecutionElementResultHandle stepH : executionResult.getStepResults()) {
                obsoleteStepsMap.put(stepH.getItemId(), stepH);
            }
            executionResult.getStepResults().clear();

            ICustomAttributeValueRestService valueSvc = (ICustomAttributeValueRestService) getService(ICustomAttributeValueRestService.class);

            List<IExecutionElementResultHandle> stepResults = executionResult.getStepResults();
            for (int i = 0; i < params.elementResultParams.length; i++) {
                boolean isChanged = false;
                IExecutionElementResult stepResult = null;

                UUID stepItemId = params.elementResultParams[i].stepResultItemId;
                // remove() both finds the existing step and takes it off the delete list; a
                // duplicate stepResultItemId in the request finds nothing the second time and
                // creates a new step.
                IExecutionElementResultHandle stepH = (stepItemId != null) ? obsoleteStepsMap.remove(stepItemId) : null;

                if (stepH != null) {
                    try {
                        stepResult = (IExecutionElementResult) itemSvc.fetchItem(stepH, null).getWorkingCopy();
                    } catch (ItemNotFoundException e) {
                        // A handle whose item is gone gets a fresh item with the same id, so the
                        // id the client sent is kept instead of failing the whole update.
                        stepResult = (IExecutionElementResult) IExecutionElementResult.ITEM_TYPE.createItem();
                        stepResult.setItemId(stepH.getItemId());
                    }
                }

                else {
                    stepResult = (IExecutionElementResult) IExecutionElementResult.ITEM_TYPE.createItem();
                    isChanged = true;
                }

                // DATAPOOL ROW NUMBER
                if ((params.elementResultParams[i].datapoolRowNumber != null)
                        && (params.elementResultParams[i].datapoolRowNumber != 0)
                        && (stepResult.getDatapoolRowNumber() != params.elementResultParams[i].datapoolRowNumber)) {
                    stepResult.setDatapoolRowNumber(params.elementResultParams[i].datapoolRowNumber);
                    isChanged = true;
                }

                // TESTED BY
                stepResult.setTestedBy(getAuthenticatedContributor());
                needToManageTestedByUpdates = true;

                // EXPECTED RESULT
                if (params.elementResultParams[i].expectedResult != null) {
                    String oldExpectedResult = CommonUtils.unEscapeUnicode(CommonUtils.unescape(fromIContent(stepResult
                            .getExpectedResult())));

                    if (isStringContentChanged(oldExpectedResult, params.elementResultParams[i].expectedResult)) {
                        isChanged = true;

                        if (RestUtils.isParameterSet(params.elementResultParams[i].expectedResult)) {
                            stepResult.setExpectedResult(createIContent(params.elementResultParams[i].expectedResult,
                                    "application/xhtml+xml"));
                        }

                        else {
                            stepResult.setExpectedResult(null);
                        }

                    }
                }
                // ACTUAL RESULT
                boolean isKeywordStep = IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(stepResult.getStepType());
                String actualResult = params.elementResultParams[i].actualResult;
                if (actualResult != null) {
                    // The error names the step by its 1-based position in the request.
                    if (IS_ACTUALSTEPRESULT_MUST // check those settings which are part of US advanced settings
                            && !isResultContainRemoteScript(executionResult) && // check those results which are using remote scripts
                            !RestUtils.isParameterSet(actualResult) && !isKeywordStep) { // check if the step is a keyword step
                        throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.30",
                                new Object[] { i + 1 }));
                    }
                    String oldActualResult = CommonUtils.unEscapeUnicode(CommonUtils.unescape(fromIContent(stepResult.getActualResult())));

                    if (isStringContentChanged(oldActualResult, actualResult)) {
                        isChanged = true;

                        if (RestUtils.isParameterSet(actualResult)) {
                            stepResult.setActualResult(createIContent(actualResult, "application/xhtml+xml"));
                        }

                        else {
                            stepResult.setActualResult(null);
                        }
                    }
                } else {
                    // A new step with no actual result fails under the same rule, while an
                    // existing step may leave it out.
                    if (IS_ACTUALSTEPRESULT_MUST // check those settings which are part of US advanced settings
                            && !isResultContainRemoteScript(executionResult) && // check those results which are using remote scripts
                            (stepResult.isNewItem() && !isKeywordStep)) { // check if the step is a keyword step
                        throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.30",
                                new Object[] { i + 1 }));
                    }
                }

                // RESULT
                if (params.elementResultParams[i].resultElementStateTypeId != null) {
                    DefaultExecutionState stateT = DefaultExecutionState.getStateById(params.elementResultParams[i].resultElementStateTypeId);
                    // A step whose current result is null is never given a new result here.
                    if (stateT != null && stepResult.getResult() != null && !stepResult.getResult().equals(stateT.getId())) {
                        stepResult.setResult(stateT.getId());
                        isResultOfStepResultChanged = true;
                        isChanged = true;
                    }

                }

                // START TIME
                if ((params.elementResultParams[i].startTime != 0)
                        && (params.elementResultParams[i].startTime != stepResult.getStartTime())) {
                    stepResult.setStartTime(params.elementResultParams[i].startTime);
                    isChanged = true;
                } else if (stepResult.getStartTime() == 0) {
                    String resultId = stepResult.getResult();
                    if (resultId != null && !resultId.equals(DefaultExecutionState.NOTRUN.getId())) {
                        long startTime = executionResult.getStartTime();
                        if (startTime != 0) {
                            stepResult.setStartTime(startTime);
                        } else {
                            stepResult.setStartTime(System.currentTimeMillis());
                        }
                    }
                }

                // END TIME
                if ((params.elementResultParams[i].endTime != 0)
                        && (params.elementResultParams[i].endTime != stepResult.getEndTime())) {
                    stepResult.setEndTime(params.elementResultParams[i].endTime);
                    isChanged = true;
                } else if (stepResult.getEndTime() == 0) {
                    String resultId = stepResult.getResult();
                    if (resultId != null && !resultId.equals(DefaultExecutionState.NOTRUN.getId())) {
                        long endTime = executionResult.getEndTime();
                        if (endTime != 0) {
                            stepResult.setEndTime(endTime);
                        } else {
                            stepResult.setEndTime(System.currentTimeMillis());
                        }
                    }
                }

                // DESCRIPTION
                if (params.elementResultParams[i].description != null) {
                    String oldDescription = CommonUtils.unEscapeUnicode(CommonUtils.unescape(fromIContent(stepResult.getDescription())));

                    if (isStringContentChanged(oldDescription, params.elementResultParams[i].description)) {
                        stepResult.setDescription(createIContent(params.elementResultParams[i].description, "application/xhtml+xml"));
                        isChanged = true;
                    }
                }

                // COMMENT
                if (params.elementResultParams[i].comment != null) {
                    String oldComment = stepResult.getComment();
                    // The old comment is taken from the older comment field first, and from
                    // comment2 only when that is not set; the new value is always written to
                    // comment2.
                    if (!RestUtils.isParameterSet(oldComment)) {
                        oldComment = stepResult.getComment2();
                    }

                    if (oldComment != null) {
                        if (!oldComment.equals(params.elementResultParams[i].comment)) {
                            isChanged = true;
                        }
                    }

                    else if (params.elementResultParams[i].comment != null) {
                        isChanged = true;
                    }
                    stepResult.setComment2(params.elementResultParams[i].comment);
                }

                // COMPARE
                if (params.elementResultParams[i].compare != null) {
                    String oldCompare = stepResult.getCompare();
                    if (oldCompare != null) {
                        if (!oldCompare.equals(params.elementResultParams[i].compare)) {
                            isChanged = true;
                        }
                    }

                    else if (params.elementResultParams[i].compare != null) {
                        isChanged = true;
                    }
                    stepResult.setCompare(params.elementResultParams[i].compare);
                }

                // STEP TYPE
                if ((params.elementResultParams[i].stepType != null)
                        && !params.elementResultParams[i].stepType.equals(stepResult.getStepType())) {
                    stepResult.setStepType(params.elementResultParams[i].stepType);
                    isChanged = true;
                }

                // KEYWORD STEP TYPE
                if (params.elementResultParams[i].keywordStepType != null) {
                    // Setting the keyword type does not mark the step as changed, so on its own it
                    // is not saved.
                    stepResult.setKeywordType(KeywordStepType.get(params.elementResultParams[i].keywordStepType.intValue()));
                }

                // REMOVE STEP ATTACHMENT ITEM IDS
                if (params.elementResultParams[i].removeStepAttachmentItemIds != null
                        && params.elementResultParams[i].removeStepAttachmentItemIds.length > 0) {
                    isChanged = true;
                    removeStepAttachments(executionResult, stepResult, params.elementResultParams[i].removeStepAttachmentItemIds);
                }

                // ADD STEP ATTACHMENT ITEM IDS
                if (params.elementResultParams[i].addStepAttachmentItemIds != null
                        && params.elementResultParams[i].addStepAttachmentItemIds.length > 0) {
                    isChanged = true;
                    addStepAttachments(executionResult, stepResult, params.elementResultParams[i].addStepAttachmentItemIds);
                }

                // ADD PROPERTIES
                if (params.elementResultParams[i].addProperties != null && params.elementResultParams[i].addProperties.length > 0
                        && (params.elementResultParams[i].addProperties.length % 3 == 0)) {
                    List<IPropertyEntry> oldPropertyList = stepResult != null ? stepResult.getProperties() : new ArrayList<IPropertyEntry>();

                    for (int i2 = 0; i2 < params.elementResultParams[i].addProperties.length; i2 += 3) {
                        IPropertyEntry propEntry = (IPropertyEntry) IPropertyEntry.HELPER_TYPE.createHelper();

                        propEntry.setKey(params.elementResultParams[i].addProperties[i2 + 1]);
                        propEntry.setValue(params.elementResultParams[i].addProperties[i2 + 2]);
                        propEntry.setPropertyType(params.elementResultParams[i].addProperties[i2]);

                        for (IPropertyEntry entry : oldPropertyList) {
                            if (entry.getKey().equals(params.elementResultParams[i].addProperties[i2 + 1])) {
                                if (entry.getValue() != null && entry.getValue().equals(params.elementResultParams[i].addProperties[i2 + 2])) {
                                    // This resets isChanged for the whole step, not just this
                                    // property, so an unchanged property can hide an earlier
                                    // change in the same step; the entry is still added below
                                    // either way.
                                    isChanged = false;
                                    break;
                                }
                            }
                        }

                        stepResult.getProperties().add(propEntry);
                    }
                }

                // CUSTOM ATTRIBUTE
                if (params.elementResultParams[i].customAttributeJson != null) {
                    String oldAttribute = getCustomAttributeForStepAsString(stepResult, rSvc);
                    stepResult.getEnumeratedCustomAttributeValues().clear();
                    // now set te new value
                    PlanningRestUtil.processCustomAttributesWithEnumeration(stepResult,
                            params.elementResultParams[i].customAttributeJson.toString(), itemSvc, valueSvc);
                    String newAttribute = getCustomAttributeForStepAsString(stepResult, rSvc);
                    if (oldAttribute != null && newAttribute != null && !newAttribute.equals(oldAttribute)) {
                        isChanged = true;
                    }
                }

                // An unchanged existing step is fetched again so the list holds the stored item,
                // not the unsaved working copy.
                if (isChanged) {
                    stepResult = (IExecutionElementResult) TransactionUtils.saveItem(itemSvc, stepResult);
                    ((ITrsEventService) getService(ITrsEventService.class))
                            .createItemModifiedEvent(stepResult, erProcessArea);
                } else if (stepH != null) {
                    stepResult = (IExecutionElementResult) itemSvc.fetchItem(stepH, null);
                }

                stepResults.add(stepResult);
            }

            /*
             * We have changed the step results that will mean we have to re-calculate the points and state and startTime and endTime
             * Reason: Point and State are cached fields and will take into account steps only if steps exist. If all steps are removed
             * the step results must take values from execution result instead of being 0
             */
            if (!isPointsProvided && (isResultOfStepResultChanged || stepResults.size() == 0)) {
                if (stepResults.size() > 0) {
                    ExecutionRestServiceUtil
                            .fillPointsAndCountsByStep(executionResult, executionResult.getWeight(), true, true, itemSvc);
                } else {
                    // With no steps and no state given in this request, points are left as they
                    // were.
                    if (resultState != null) {
                        ExecutionRestServiceUtil.fillPointsByState(executionResult, executionResult.getWeight(), resultState);
                    }
                }
                pointOrStateOrCountChanged = true;
            } else if (isResultOfStepResultChanged) {
                ExecutionRestServiceUtil
                        .fillPointsAndCountsByStep(executionResult, executionResult.getWeight(), false, true, itemSvc);
                pointOrStateOrCountChanged = true;
            }
        }

        // TODO: this state rollup/ recompute should be part of a common save/update of an exec result and would
        // probably make sense to deal with the rollup/recompute logic only in one place ideally
        int inProgressSeverity = DefaultExecutionState.IN_PROGRESS.getSeverity();
        IExecutionResultStateHandle oldStateHandle = executionResult.getState();
        IExecutionResultState oldState = oldStateHandle != null ? resultStateSvc.findState(oldStateHandle.getItemId(), projectArea)
                : null;
        // The severity is read before the new state is set further down, so the comparisons below
        // use the state the result had on entry.
        Integer oldSeverity = oldState != null ? Integer.valueOf(oldState.getSeverity()) : null;

        if (resultState != null) {
            // state changed in the middle of the run, verify user has proper perms to change step results
            if (oldSeverity != null && oldSeverity != resultState.getSeverity() && oldSeverity > inProgressSeverity) {
                ((IPermissionService) getService(IPermissionService.class)).assertPermissionProcessAreaHandle(processAreaHandle,
                        "com.ibm.rqm.execution.result.save", "editActualResult");
            }

            executionResult.setState(resultState);
            makeSureNoNotRunStepsLeft(executionResult, resultState, executionResult.getStepResults(), isPointsProvided);
            pointOrStateOrCountChanged = true;
        } else if ((oldSeverity == null || oldSeverity <= inProgressSeverity) && executionResult.getStepResults().size() > 0) {
            resultState = ExecutionRestServiceUtil
                    .rollupState(resultStateSvc, itemSvc, executionResult.getStepResults(), projectArea);
            if (resultState != null) {
                executionResult.setState(resultState);
            }
        }

        // set the end time when the result is in a completed state but has no end time yet
        if (resultState != null && resultState.getSeverity() > inProgressSeverity && executionResult.getEndTime() <= 0) {
            executionResult.setEndTime(System.currentTimeMillis());
        }

        // STATE
        fixupInvalidState(executionResult, projectArea, IWorkflowService.WorkflowType.TESTCASERESULT.name());

        if (params.workflowState != null) {
            setState(projectArea, executionResult, params.workflowState, IWorkflowService.WorkflowType.TESTCASERESULT, params.isWebUI);
        }

        autoLockIfNecessary(processArea, executionResult, originalState, params.workflowState, ExecutionPackage.eINSTANCE
                .getExecutionTaskResult_Locked());

        // manage testedBy updates before the result is saved
        if (needToManageTestedByUpdates)
            manageTestedByUpdates(itemSvc, executionResult);

        // The result is saved before obsolete step items are deleted, so it never refers to a
        // deleted step; the step list was rebuilt from the surviving and new handles before this
        // point.
        executionResult = getExecutionResultService().save(executionResult, false);

        // Any step that existed before but was not matched by a stepResultItemId in the request is
        // still in this map and is deleted here, inside the same transaction as the save.
        if (obsoleteStepsMap != null) {
            for (IExecutionElementResultHandle oldStep : obsoleteStepsMap.values()) {
                itemSvc.deleteItemInTxn(oldStep);
            }
            obsoleteStepsMap.clear();
        }

        // set the update indicator to true if the result moves to a completed state
        if (resultState != null && resultState.getSeverity() > inProgressSeverity
                && (oldState == null || oldState.getSeverity() <= inProgressSeverity)) {
            returnParams.isUpdateRequest = true;
        }

        if (ter != null && params.newExecutionResult) {
            returnParams.isSetCurrentEWI = true;
        }

        // Notify suite of point or state updates
        // 1) if points proveded 2) the state/points changed in this method and not told to not notify
        // 3) the result is being marked as completed
        boolean isExecutionCompleted = oldSeverity != null && oldSeverity == inProgressSeverity && resultState != null
                && resultState.getSeverity() > inProgressSeverity;
        if ((isPointsProvided || pointOrStateOrCountChanged)
                && (isExecutionCompleted || !params.doNotUpdateSuitePointAndVerdict)) {
            returnParams.isNotifyPointOrStateUpdated = true;
        }

        return executionResult;
    }

}
