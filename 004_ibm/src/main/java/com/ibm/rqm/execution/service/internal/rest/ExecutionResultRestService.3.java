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
import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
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
import com.ibm.rqm.execution.common.model.StepResultUpdateStatus;
import com.ibm.rqm.execution.common.service.IAdapterRequestService;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService.DefaultExecutionState;
import com.ibm.rqm.execution.common.service.ITestcaseExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.ISection;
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
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptService;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeValueRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.planning.service.internal.utils.ApprovalESignatureRecordsInfo;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.planning.service.utils.ArtifactExternalIdConstraint;
import com.ibm.rqm.planning.service.utils.ExecutionVariableUtil;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.service.util.StringUtils;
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
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IContentService;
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

public class ExecutionResultRestService extends TestArtifactCountRestCommon implements IExecutionResultRestService{

	public static boolean IS_ACTUALSTEPRESULT_MUST = false;
	
	private IExecutionResult modifyER(IExecutionResult executionResult,
			ParamsPostExecResult params, ParamsPostReturn returnParams)
			throws TeamRepositoryException {

		// Get the working copy so we can modify
		executionResult = (IExecutionResult) executionResult.getWorkingCopy();
		
		// resolve services
		IRepositoryItemService itemSvc = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
		IOptionRestService optSvc = (IOptionRestService) this.getService(IOptionRestService.class);
		IExecutionResultStateService resultStateSvc = (IExecutionResultStateService) this.getService(IExecutionResultStateService.class);
		ILinkServiceLibrary linkServiceLibrary = ((ILinkServiceLibrary) ((ILinkService) this.getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class));

		ITestcaseExecutionRecord ter = null;
		boolean needToManageTestedByUpdates = false;
		IProcessAreaHandle processAreaHandle = ProcessUtil.getProcessContextHandle(params);
		IProcessArea processArea = ((IProcessArea) itemSvc.fetchItem(processAreaHandle, new String[]{ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()}));
		IProjectAreaHandle projectArea = processArea.getProjectArea();

		IProcessArea erProcessArea = ((IProcessArea) itemSvc.fetchItem(executionResult.getProcessArea(), new String[]{ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()}));

		// Initialize the state for rollup
		IExecutionResultStateHandle oldStateHandle = executionResult.getState();
		IExecutionResultState oldState = oldStateHandle != null ? resultStateSvc.findState(oldStateHandle.getItemId(), projectArea) : null;
		Integer oldSeverity = (oldState != null) ? oldState.getSeverity() : null;

		// Can we change the team area?
		if (params.updateTeamArea && ((
				RestUtils.isParameterSet(params.teamArea) && !RestUtils.sameUUID(executionResult.getProcessArea().getItemId(), processArea.getItemId().getUuidValue())
				// the same team area may also appear in a different project area
			|| !RestUtils.sameUUID(executionResult.getProcessArea().getItemId(), processArea.getItemId().getUuidValue()) && erProcessArea.getProjectArea().getItemId().getUuidValue().equals(params.projectArea)))) {
			executionResult.setProcessArea(processAreaHandle);
		}

		executionResult.setArchived(params.archive);
		
		if (params.newExecutionResult && RestUtils.isParameterSet(params.externalId)) {
			final UUID itemId = executionResult.getItemId();
			ArtifactExternalIdConstraint ExecutionResultExternalIdConstraint = new ArtifactExternalIdConstraint(itemSvc, (ITransactionService) getService(ITransactionService.class), executionResult.getItemType()) {
				@Override
				public String getExternalId(IItemHandle handle)
						throws TeamRepositoryException {
					IExecutionResult duplicatedExecutionResult = (IExecutionResult) itemSvc
							.fetchItem(handle,
									IRepositoryItemService.COMPLETE);
					return duplicatedExecutionResult.getExternalId();
				}

				@Override
				public IItemHandle[] findInRepository(boolean includeArchived)
						throws TeamRepositoryException {
					return ExecutionResultRestService.this.getExecutionResultService().findDuplicateExecutionResultsWithExternalIdInAllConfigurations(projectArea, itemId, params.externalId, false);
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
		
		// Initialize the TER-specific attributes for a new execution result
		if (params.newExecutionResult) {
			if (params.ewiItemId == null) {
				throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.3"));
			}

			// Resolve the parent TER
			ter = (ITestcaseExecutionRecord) this.fetchItem(getItemHandle(ITestcaseExecutionRecord.ITEM_TYPE, params.ewiItemId, params.ewiStateId), itemSvc);
			
			// Set the parents
			executionResult.setExecutionRecord(ter);
			executionResult.setConfiguration(ter.getConfiguration());

			// TestCase
			IVersionedTestCaseHandle vTestCaseHandle = ter.getTestCase();
			if (vTestCaseHandle != null) {
				executionResult.setTestCase(vTestCaseHandle);
				IVersionedTestCase vTestCase = (IVersionedTestCase) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(vTestCaseHandle, null);
				ITestCase testCase = (ITestCase) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(vTestCase.getTestCase(), null);
				executionResult.setHistoricalTestCase(testCase);

				// If this is a new item then we add the pre- and post-condition sections from the testcase to the result
				if (params.newExecutionResult) {
					for (ISection section : testCase.getSections()) {
						String sectionId = section.getId();
						if (sectionId.equalsIgnoreCase("com.ibm.rqm.planning.editor.section.testCasePreCondition")
										|| sectionId.equalsIgnoreCase("com.ibm.rqm.planning.editor.section.testCasePostCondition")) {
							ISection newSection = (ISection) ISection.HELPER_TYPE.createHelper();							
							newSection.setId(sectionId);
							newSection.setName(section.getName());
							newSection.setDescription(section.getDescription());
							
							String contentString = fromIContent(section.getContent());
							if (RestUtils.isParameterSet(contentString)) {
								IContent content = createIContent(contentString, "application/xhtml+xml");
								newSection.setContent(content);
							}

							executionResult.getSections().add(newSection);
						}
					}
				}
			}

			// Weight
			if (params.weight == null) {
				executionResult.setWeight(ter.getWeight());
			}

			// Phase
			executionResult.setPhase(ter.getPhase());

			// TestPlan
			IVersionedTestPlanHandle vTestPlanHandle = ter.getTestPlan();
			if (vTestPlanHandle != null) {
				executionResult.setVTestPlan(vTestPlanHandle);
				IVersionedTestPlan vTestPlan = (IVersionedTestPlan) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(vTestPlanHandle, null);
				ITestPlan testPlan = (ITestPlan) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(vTestPlan.getTestPlan(), null);
				executionResult.setHistoricalTestPlan(testPlan);
			}

			// Script
			if (params.script != null) {
				IItemType itemType = IVersionedExecutionScript.ITEM_TYPE;
				IVersionedExecutionScriptHandle vScriptHandle = (IVersionedExecutionScriptHandle) getItemHandle(itemType, params.script, params.scriptStateId);
				
				IExecutionScript script = ((IExecutionScriptService)this.getService(IExecutionScriptService.class)).getExecutionScriptByHandle(vScriptHandle);
				UUID stateSc = CommonUtils.resolveStateId(script,itemSvc);
				executionResult.setVScript(vScriptHandle);
				executionResult.setScriptState(stateSc.getUuidValue());
				executionResult.setHistoricalTestScript(script);
			}

			if (params.owner != null) {
			    IContributorHandle owner = ((IContributorService) this.getService(IContributorService.class)).fetchContributorByUserId(params.owner);
			    if (owner == null) {
		            owner = getAuthenticatedContributor();
			    }
			    
			    if( owner != null){
			        executionResult.setOwner(owner);
			    }
			} else if (params.owner == null) {
			    IContributorHandle owner = getAuthenticatedContributor();
	            if (owner != null) {
	                executionResult.setOwner(owner);
	            }
			}
			
			executionResult.setOriginator( getAuthenticatedContributor() );
			executionResult.getTestedBy().add( getAuthenticatedContributor() );
		} else {
			ter = (ITestcaseExecutionRecord) itemSvc.fetchItem(executionResult.getExecutionRecord(), null);
			// update the owner
            if (params.owner != null) {
                IContributorHandle owner = ((IContributorService) this.getService(IContributorService.class)).fetchContributorByUserId(params.owner);
                if (owner != null) {
                    executionResult.setOwner(owner);
                }
            }
		}
		
		String originalState = executionResult.getWorkflowState();
		if( RestUtils.isParameterSet(params.sectionJsonString))
		{
		    JSONArray jsonArray = JSONUtil.toJSONArray(params.sectionJsonString);
		    JSONObject[] jObjects = (JSONObject[])jsonArray.toArray(new JSONObject[jsonArray.size()]);
		    // only the first section is processed
		    for( JSONObject sectionJSON : jObjects)
            {
		        
		    	String sectionId = (String) sectionJSON.get("id");
	            
		        if(!"com.ibm.rqm.execution.editor.section.testresult.custom".equals(sectionId)) {
		            throw new TeamRepositoryException("Custom sections are not supported");
		        }
		        
		        processSections(processAreaHandle,  executionResult.getSections(), sectionJSON, "com.ibm.rqm.execution.editor.executionLog");
		        break;
             }
		}
		
		// Update iterations. Not valid on a step
		if (params.iterations > 0 && params.iterations != executionResult.getIterations()) {
			executionResult.setIterations(params.iterations);
		}

		// Update the content
		if (params.content != null) {
			if( params.content.trim().length() > 0){
				executionResult.setContent(createIContent(params.content, params.contentType) );
			} else {
				executionResult.setContent(null) ;
			}
		}

		// Update start time
		if(params.startTime != 0){
			executionResult.setStartTime(params.startTime);
		} else if (params.startTime == 0 && (params.isNewItem || params.newExecutionResult)) {
			executionResult.setStartTime(System.currentTimeMillis());
		}
		
		// Update end time
		long oldEndTime = 0;
		if (params.endTime != 0) {
			oldEndTime = executionResult.getEndTime();
			executionResult.setEndTime(params.endTime);
		}

		// Update weight
		if( params.weight != null){
			executionResult.setWeight(params.weight);
		}

		// Points
		boolean isPointsProvided = ExecutionRestServiceUtil.validateAndSetPoints(executionResult, params.pointsPassed, params.pointsFailed, params.pointsAttempted, params.pointsBlocked, params.pointsInconclusive, params.pointsPermFailed, params.pointsDeferred, params.pointsSkipped);

		// Update the log
		if (params.log != null) {
			if( RestUtils.isParameterSet(params.log) ){
				executionResult.setLog(createIContent(params.log, "text/plain"));
			} else {
				executionResult.setLog(null);
			}
		}

		// Custom Attributes
		if (params.customAttributesJson != null) {
			processCustomAttributes(executionResult, params.customAttributesJson, (ICustomAttributeRestService) this.getService(ICustomAttributeRestService.class), projectArea);
		}

		//History
    	final ApprovalESignatureRecordsInfo eSignRecordinfo = ApprovalESignatureRecordsInfo.getInfo();
    	if(eSignRecordinfo != null)
    	{
    		executionResult.addESignatureRecord(createESignatureRecord(eSignRecordinfo));
    	}
		TestArtifactCommon.createAuditEvents((IAuditEventService) this.getService(IAuditEventService.class),
				                             executionResult, params.isWebUI );
		ApprovalESignatureRecordsInfo.unSet();		
		
		//Planning - categories
		IColumnMappingService columnMapper = ((IColumnMappingService) this.getService(IColumnMappingService.class));
		if (params.categories != null) {
			columnMapper.replaceCategoriesCollection(executionResult, IColumnMappingService.ArtifactType.EXECUTIONRESULT, projectArea, params.categories, params.sortableCategories);
		} else {
			//Set the default category on creation if needed. Also try to assert invariant for required categories.
			if (params.newExecutionResult) {
				columnMapper.setDefaultCategories(executionResult, IColumnMappingService.ArtifactType.EXECUTIONRESULT, projectArea);
			}
			
			if (!params.isExecution) {
				columnMapper.assertRequiredCategoriesAreSet(executionResult, IColumnMappingService.ArtifactType.EXECUTIONRESULT, projectArea);
			}
		}

		IInternalOslcService internalOslcSvc = (IInternalOslcService) this.getService(IInternalOslcService.class);
    	ILinkService linkService = (ILinkService)this.getService(ILinkService.class);
		IAuditEventService auditService = (IAuditEventService) this.getService(IAuditEventService.class);
		IBuildDefinitionService buildDefSvc = (IBuildDefinitionService)this.getService(IBuildDefinitionService.class);
		
		//Set Datapool item
    	if (params.datapoolItemId != null){
        	executionResult.setDatapool((IDatapoolHandle)IDatapool.ITEM_TYPE.createItemHandle(UUID.valueOf(params.datapoolItemId), null));
        }
					
		//Set ExecutedOn (Lab Resource)
		if (RestUtils.isParameterSet(params.labResourceItemId)){
			LabResourceHandle testExecutedOn = (LabResourceHandle) ModeledItemTypes.LAB_RESOURCE_ITEM_TYPE.createItemHandle(params.labResourceItemId, null);
	        executionResult.setExecutedOn(testExecutedOn);			
		}
		
		/* BEGIN: Attachment and channel related updates */
		if (RestUtils.isParameterSet(params.removeAttachmentItemIds)) {
			this.removeAttachments(executionResult, params.removeAttachmentItemIds);					
		}
		
		if (RestUtils.isParameterSet(params.addAttachmentItemIds)) {
			this.addAttachments(executionResult, params.addAttachmentItemIds);					
		}

		boolean isChannelUpdated = false;
		if (RestUtils.isParameterSet(params.removeChannelItemIds)) {
			this.removeChannels(executionResult, params.removeChannelItemIds);
			isChannelUpdated = true;
		}
		
		if (RestUtils.isParameterSet(params.addChannelItemIds)) {
			this.addChannels(executionResult, params.addChannelItemIds);
			isChannelUpdated = true;
		}
		
		if (!isChannelUpdated) {
			List<ChannelHandle> chaanelList = executionResult.getChannels();
			if (chaanelList == null || chaanelList.size() == 0) {
				IExecutionRequest request = ((IAdapterRequestService)this.getService(IAdapterRequestService.class))
		                   .findExecutionRequestByTerResult(processArea.getProjectArea(), executionResult);
				if (request != null) {
					ChannelHandle channelHForReq = request.getChannel();
					if (channelHForReq != null) {
					    chaanelList.add(channelHForReq);
					}
				}
			}
		}
		
		/* END: Attachment and channel related updates */

	    /* add link for contribution */
		if (RestUtils.isParameterSet(params.linkContributionsJson)) {
			Collection<ILink> existingLinks = this.getExecutionResultService().findLinks(executionResult, LinkEndpoints.ER_LINK_CONTRIBUTION.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
			if (existingLinks != null) { // remove all old links
			    linkServiceLibrary.deleteLinks(existingLinks);
			}
			Collection<ILink> allLinks = new ArrayList<ILink>();
			JSONArray linkContributionsArray = JSONUtil.toJSONArray(params.linkContributionsJson);
			for (Object jsObj : linkContributionsArray) {
				JSONObject jsonContribution = (JSONObject) jsObj;
				URI linkUri = null;
				try {
					linkUri = new URI((String) jsonContribution.get("value"));
				} catch (URISyntaxException e) {
					log.warn(Messages.getClientString(
							"ExecutionResultRestService.41",
							new Object[] { executionResult.getName() }), e);
					continue;
				}
				IURIReference source = IReferenceFactory.INSTANCE.createReferenceFromURI(linkUri,
						(String) jsonContribution.get("name"));
				IItemReference target = IReferenceFactory.INSTANCE.createReferenceToItem(executionResult);
				allLinks.add(linkServiceLibrary.createLink(
						"com.ibm.rqm.execution.linktype.linkContributionToExecutionResult", source, target));
			}
			if (allLinks.size() > 0) {
				linkServiceLibrary.saveLinks(allLinks);
			}
		}

		/* BEGIN: Update Properties */
		
		List<IPropertyEntry> properties = null;
		try {
			if (null != params.propsJsonString && params.propsJsonString.length() > 0) {
				properties = fromJSONStringToProperties(params.propsJsonString);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		

		if (null != properties) {
			executionResult.getProperties().clear();
			executionResult.getProperties().addAll(properties);
		}
		
		/* END: Update Properties */
		
		Map<UUID, IExecutionElementResultHandle> obsoleteStepsMap = null;
		boolean isResultOfStepResultChanged = false;
		boolean pointOrStateOrCountChanged = false;
		
		IExecutionResultState resultState = null;
		// Result state
		if (params.state != null) {
			resultState = resultStateSvc.findStateById(params.state, projectArea);
			if (resultState == null) {
				resultState = resultStateSvc.findStateByName(params.state, projectArea);
				if (resultState == null) {
					throw new TeamRepositoryException(Messages.getClientString("Execution_ExecutionResultRestService_1", new Object []{params.state}));
				}
			} 
			executionResult.setState(resultState);
		} else if (params.newExecutionResult) {
			resultState = resultStateSvc.findStateById(DefaultExecutionState.IN_PROGRESS.getId(), projectArea);
			executionResult.setState(resultState);
		}

		// Variables
		Map<String, IVariableValue> varMap = new HashMap<String, IVariableValue>();

		IExecutionScript script = null;
		if(executionResult.getVScript() != null) {
			IExecutionScriptService scriptSvc = (IExecutionScriptService) this.getService(IExecutionScriptService.class);
		        IVersionedExecutionScriptHandle vScriptH = (IVersionedExecutionScriptHandle) executionResult.getVScript();
		        IVersionedExecutionScript vScript = (IVersionedExecutionScript) itemSvc.fetchItem(vScriptH, null);
		        
		        script = scriptSvc.getExecutionScript(vScript);
		}
		
		if (params.variableJson != null) {
			// Get the full varmap structure and modify values
			ExecutionVariableUtil.fromJsonToVariableMap(!params.newExecutionResult && !params.appendVariableMap, varMap, params.variableJson);

			// add built in variables
			if(executionResult != null && executionResult.getVScript() != null && script != null && script.isIncludeBuiltInVars()){
				varMap.put("RQM_TESTCASE_RESULT_WEBID", ExecutionRestServiceUtil.newVarValue(String.valueOf(executionResult.getId())));
				varMap.put("RQM_TESTCASE_RESULT_NAME", ExecutionRestServiceUtil.newVarValue(String.valueOf(executionResult.getName())));
			}
			
			ExecutionRestServiceUtil.updateVariablesInResult(executionResult, !params.newExecutionResult && !params.appendVariableMap, varMap, getExecutionResultService(), getItemService());
		} else if (RestUtils.isParameterSet(params.variableProperties)) {
			ExecutionVariableUtil.fromJsonToVariableMap(!params.newExecutionResult && !params.appendVariableMap, varMap, params.variableProperties);

			// add built in variables
			if(executionResult != null && executionResult.getVScript() != null && script != null && script.isIncludeBuiltInVars()){
			    varMap.put("RQM_TESTCASE_RESULT_WEBID", ExecutionRestServiceUtil.newVarValue(String.valueOf(executionResult.getId())));
			    varMap.put("RQM_TESTCASE_RESULT_NAME", ExecutionRestServiceUtil.newVarValue(String.valueOf(executionResult.getName())));
			}
			ExecutionRestServiceUtil.updateVariablesInResult(executionResult, !params.newExecutionResult && !params.appendVariableMap, varMap, getExecutionResultService(), getItemService());
		}
		
         boolean isBuildSet = false;
         //keep the old build record here, will use to compare with the new build record to determine
         //the updates of build-related attribute of TER( UniqueBuildName, CurrentForBuild)
         IBuildRecordHandle oldBuildRecord = executionResult.getBuildRecord();
         boolean oldCurrentForBuild = executionResult.isCurrentForBuild();
         //set a build link
         if(script != null){
             String buildDefName = getExecutionVariableValue("RQM_BUILDDEFINITION_NAME", executionResult);
             IBuildRecordService buildRecSvc = (IBuildRecordService)this.getService(IBuildRecordService.class);
             IBuildIntegrationRestService buildIntegrationSvc = (IBuildIntegrationRestService) this.getService(IBuildIntegrationRestService.class);

             IBuildDefinition buildDef = null;
             if(RestUtils.isParameterSet(buildDefName)){
                 IBuildDefinition[] buildDefs =  buildDefSvc.findAllBuildDefinitionByName(buildDefName, false, projectArea);
                 // if not found create lazily
                 if(buildDefs == null || buildDefs.length == 0){
                     IBuildIntegrationRestService.ParametersPostBuildDefinition  buildDefParam =new IBuildIntegrationRestService.ParametersPostBuildDefinition();
                     buildDefParam.projectArea =projectArea.getItemId().getUuidValue();
                     buildDefParam.newBuildDefinition = true;
                     buildDefParam.name = buildDefName;
                     buildDef =  buildIntegrationSvc.postBuildDefinition(buildDefParam);
                 }else if (buildDefs.length == 1){
                     buildDef = buildDefs[0];
                 }
                 else {
	                 String buildDefId = getExecutionVariableValue("RQM_BUILDDEFINITION_WEBID", executionResult );
	                 if(RestUtils.isParameterSet(buildDefId)){
	                     buildDef = buildDefSvc.findBuildDefinitionWithId(Integer.parseInt(buildDefId ), false, projectArea);
	                 }
                 }
             }
             
             IBuildRecord buildRecord= null;
             String buildRecName = getExecutionVariableValue("RQM_BUILDRECORD_NAME", executionResult );
             if(RestUtils.isParameterSet(buildRecName)){
                 IBuildRecord[] buildRecs =  buildRecSvc.findAllBuildRecordByName(buildRecName, false, projectArea);
                 if(buildRecs == null || buildRecs.length == 0){
                     IBuildIntegrationRestService.ParametersPostBuildRecord  buildRecParam = new IBuildIntegrationRestService.ParametersPostBuildRecord();
                     buildRecParam.newBuildRecord = true;
                     buildRecParam.projectArea = projectArea.getItemId().getUuidValue();
                     buildRecParam.name = buildRecName;
                     buildRecParam.state = "com.ibm.rqm.buildintegration.buildstate.complete";
                     buildRecParam.status = "com.ibm.rqm.buildintegration.buildstatus.ok";
                     buildRecParam.endTime = System.currentTimeMillis();
                     buildRecParam.providerTypeId = "com.ibm.rqm.buildintegration.common.manualProvider";
                     if(buildDef != null){
                         buildRecParam.parentBuildDefinitionItemId = buildDef.getItemId().getUuidValue();
                     }
                     buildRecord =  buildIntegrationSvc.postBuildRecord(buildRecParam);
                 }else if (buildRecs.length == 1){
                     buildRecord = buildRecs[0];
                 }
                 else {
	                 String buildRecId = getExecutionVariableValue("RQM_BUILDRECORD_WEBID", executionResult );
	                 if (RestUtils.isParameterSet(buildRecId)) {
	                	 buildRecord = buildRecSvc.findBuildRecordById(Integer.parseInt(buildRecId));
	                 }
                 }
             }
             if(buildRecord != null){
            	 ExecutionBuildInfoUtil.setExecutionResultBuildRecordURILink(projectArea, itemSvc, (IBuildRecordHandle)buildRecord.getItemHandle(), executionResult, 
	         					auditService, internalOslcSvc, linkService, buildDefSvc, true);
            	 isBuildSet = true;
             }
         }
         if (!isBuildSet){
             
             if(RestUtils.isParameterSet(params.buildRecordItemId)){
                 IBuildRecordHandle buildRecordH = (IBuildRecordHandle)IBuildRecord.ITEM_TYPE.createItemHandle(UUID.valueOf(params.buildRecordItemId), null);
                 ExecutionBuildInfoUtil.setExecutionResultBuildRecordURILink( projectArea, itemSvc, buildRecordH, executionResult,
	                     auditService, internalOslcSvc, linkService, buildDefSvc, true);
                 
             }else if(RestUtils.isParameterSet(params.ewiItemId) && params.newExecutionResult && !params.removeBuildLink
            		 && RestUtils.isParameterSet(params.script)){ // make link to the same build record. 
                 try {
		             // find the TCER which has link earlier to buildrecord. We will make sure that we always link to the same tcer, which has latest build used.
	        			 ITestcaseExecutionRecordHandle ewiHandle = (ITestcaseExecutionRecordHandle)ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(UUID.valueOf(params.ewiItemId), null);
	        			 Collection<ILink> links = getExecutionResultService().findLinks(
	        					 ewiHandle,
	        					 LinkEndpoints.LATEST_BUILD_FOR_TER
	        					 .getLinkType(),
	        					 ITestArtifactCommon.EndpointType.SOURCE);
	        			 // only the first link is used
	        			 if (links.size() > 0) {
	        				 ILink link = links.iterator().next();
	        				// Get the buildrecord from the link 
	        				IBuildRecordHandle buildRecordH = (IBuildRecordHandle)link.getTargetRef().resolve();
	        				if (buildRecordH != null) {
	            				 ExecutionBuildInfoUtil
	     	     				 .setExecutionResultBuildRecordURILink(
	     	     	     					projectArea, itemSvc, buildRecordH,
	     	     	     					executionResult, auditService,internalOslcSvc, linkService, buildDefSvc, true);
	        				}
	        				
	        			 } 				
                 } catch (TeamRepositoryException e) {
                	 LogUtils.error("com.ibm.rqm.execution.service", e, "EXEC_RESULT_REST_SVC_ERROR1", new Object[]{e.getMessage()}); 
                }       
             }else if(params.removeBuildLink) {
            	 // remove the build link
            	 ExecutionBuildInfoUtil.setExecutionResultBuildRecordURILink(projectArea, itemSvc, null, executionResult, 
	         					auditService, internalOslcSvc, linkService, buildDefSvc, true);
            	 executionResult.setCurrentForBuild(false);
             }
         }
         //get the new build values 
         IBuildRecordHandle newBuildRecord = executionResult.getBuildRecord();
         
		// Elements - full update
		if( RestUtils.isParameterSet(params.elementResultJsonString)){
			executionResult.getStepResults().clear();
			boolean saveElements = true;
			executionResult.getStepResults().addAll(Arrays.asList(fromJSONString(itemSvc, params.elementResultJsonString, saveElements, executionResult)));
			needToManageTestedByUpdates = true;
			isResultOfStepResultChanged = true;
			if (isResultOfStepResultChanged) {
				pointOrStateOrCountChanged = true;
				if(!isPointsProvided) {
					//when absent points in the request body , auto-calculate points by the result of steps
					ExecutionRestServiceUtil.fillPointsAndCountsByStep(executionResult, projectArea, executionResult.getWeight(), true, true,itemSvc, optSvc );
				}else{
					ExecutionRestServiceUtil.fillPointsAndCountsByStep(executionResult, projectArea, executionResult.getWeight(), false, true,itemSvc, optSvc);
				}
			}
		}else{
		    // Add or modify steps of the result in a single call
		    if( RestUtils.isParameterSet(params.elementApplyAllJsonString)){
		        if (IS_ACTUALSTEPRESULT_MUST){
                    throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.31"));                
                }
		        IContentService contentSvc = (IContentService)this.getService(IContentService.class);
	            IMappingContentService mapContentSvc = (IMappingContentService) this.getService(IMappingContentService.class);
		        JSONArray jsArray =  JSONUtil.toJSONArray(params.elementApplyAllJsonString);
		        IExecutionResultService erSvc = (IExecutionResultService)this.getService(IExecutionResultService.class);

		        for( Object jsObj : jsArray){
		            //Range is optional.
		            List<IExecutionElementResultHandle> stepResults = executionResult.getStepResults();
		            int totalSteps = stepResults.size();
		            JSONObject object = (JSONObject)jsObj;
		            // Mandatory
		            String resultId = object.get("result") != null ? object.get("result").toString():null;
		            // Optional at the start and end or jump back
		            Integer startIndex = object.get("startIndex") != null ? Integer.valueOf(object.get("startIndex").toString()):0;
		            Integer endIndex = object.get("endIndex") != null ? Integer.valueOf(object.get("endIndex").toString()) : totalSteps -1;
		            String autoFillExecutionResult = object.get("autoFillExeResult") != null ? object.get("autoFillExeResult").toString() :  null;
		            String autoFillExecutionResultContent = object.get("autoFillExeResultContent") != null ? object.get("autoFillExeResultContent").toString() :  null;
		            
		            JSONArray jsArrayIndices  = object.get("stepIndices") != null ? (JSONArray)object.get("stepIndices") :  null;
		            if( (startIndex< 0) || (endIndex >= totalSteps)){
		                throw new TeamRepositoryException(MessageFormat.format(Messages.getClientString("ExecutionResultRestService.13"), startIndex, endIndex, totalSteps));
		            }
		            
		            int[] stepIndices = null;
		            if( jsArrayIndices != null){
		                stepIndices = new int[jsArrayIndices.size()];
		                int i = 0;
		                for(Object index : jsArrayIndices){
		                    int stepIndex = Integer.valueOf(index.toString());
		                    stepIndices[i++] = stepIndex;
		                }
		                
		            }else{
		                stepIndices = new int[(endIndex - startIndex) + 1];
		                int j = 0;
		                for(int i = startIndex; i <= endIndex; i++){
		                    stepIndices[j++] = i;
		                }
		            }
		    		long endTime = params.endTime == 0 ? System.currentTimeMillis() : params.endTime;
		    		//Only set the end time when the last element has a result and the user did not input the end time, or when step indices are given.
		    		if(((endIndex+1 == totalSteps) && (params.endTime == 0)) || (jsArrayIndices !=null)){
		    			executionResult.setEndTime(endTime);
		    		}
		    				
		    		DefaultExecutionState stateT = DefaultExecutionState.getStateById(resultId);
		    		if(stateT == null){
		                throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.14", new Object[]{resultId}));
		            }
		    		boolean stepExecutionCompleted = (DefaultExecutionState.NOTRUN.getSeverity() < stateT.getSeverity());
		            for( int k =0 ; k <= stepIndices.length - 1 ; k++){
		                int index = stepIndices[k];
	        			IExecutionElementResult stepResult = (IExecutionElementResult)itemSvc.fetchItem(stepResults.get(index), null).getWorkingCopy();
	        			//only not-run steps are updated, keyword steps are skipped unless they are information steps
	        			if((stepResult.getKeywordType() != KeywordStepType.MANUALKEYWORD_LITERAL || (IManualExecutionScript.INFORMATION_ELEMENT_TYPE.equals(stepResult.getStepType()))) && stepResult.getResult().equals(DefaultExecutionState.NOTRUN.getId())){
	        					stepResult.setResult(stateT.getId());
			        			if (stepExecutionCompleted) {
			        				if (stepResult.getStartTime() <= 0) {
			        					stepResult.setStartTime(endTime);
			        				}
			        				stepResult.setEndTime(endTime);
			        			}

	        					//need to replace datapool and variables values anyway.
		        				//replace the variables here
        						String desc = ExecutionRestServiceUtil.replaceDatapoolAndVariables(CommonUtils.fromContentDeferred(contentSvc, mapContentSvc,stepResult.getDescriptionCD()), null, null, executionResult, itemSvc, erSvc);
	        					if(desc != null){
	        						stepResult.setDescriptionCD(createContentDeferred(desc, "application/xhtml+xml"));
	        					}
		        				//Expected result
        						String exptResult = ExecutionRestServiceUtil.replaceDatapoolAndVariables(CommonUtils.fromContentDeferred(contentSvc, mapContentSvc,stepResult.getExpectedResultCD()),null,null, executionResult, itemSvc, erSvc);
		        				if(exptResult != null){
		        					stepResult.setExpectedResultCD(createContentDeferred(exptResult, "application/xhtml+xml"));
		        				}
		        				
		        				CommonUtils.ContentDeferred actualResultCD = stepResult.getActualResultCD();
		        				//auto-fill the actual result if with expected result if it is passed.
		        				if( ("EXP".equals(autoFillExecutionResult) || "CUST".equals(autoFillExecutionResult)) && DefaultExecutionState.PASSED.equals(stateT) && (actualResultCD == null || actualResultCD.isEmpty())){
				       				String actualResultContent = exptResult;
				       				if (autoFillExecutionResult.equals("CUST")) {
				       					actualResultContent = autoFillExecutionResultContent;
				       				}
				       				if (!StringUtils.isEmpty(actualResultContent)){
				       					stepResult.setActualResultCD(createContentDeferred(actualResultContent, "application/xhtml+xml"));
				       				}
		    					}
		        				
		        				//set the tester once the step has a result
		        				if (!stepResult.getResult().equals(DefaultExecutionState.NOTRUN.getId())){
		        					stepResult.setTestedBy(getAuthenticatedContributor());
		        				}
		        				needToManageTestedByUpdates = true;
		        				isResultOfStepResultChanged = true;
			        			stepResult = (IExecutionElementResult)TransactionUtils.saveItem(itemSvc, stepResult);	        
			        			//Send an update event when the result is not archived.
			        			if(executionResult.isArchived()){
			        				// result being archived - delete element result
			        				((ITrsEventService) getService(ITrsEventService.class)).createItemDeletedEvent(stepResult, executionResult.getProcessArea());
			        			}else{
			        				((ITrsEventService) getService(ITrsEventService.class)).createItemModifiedEvent(stepResult, executionResult.getProcessArea());
			        			}
	        				}
		            }
		        }
		        if(isResultOfStepResultChanged){
					pointOrStateOrCountChanged = true;
					if(!isPointsProvided) {
	    				//when absent points in the request body , auto-calculate points by the result of steps
						ExecutionRestServiceUtil.fillPointsAndCountsByStep(executionResult, projectArea, executionResult.getWeight(), true, true,itemSvc, optSvc);
					}else{
						ExecutionRestServiceUtil.fillPointsAndCountsByStep(executionResult, projectArea, executionResult.getWeight(), false, true,itemSvc, optSvc);
					}
		        }
		    }else if( RestUtils.isParameterSet(params.updatedElementResultJsonString)){
		        // JSON object to steps to be updated. Has a command "update/add/remove"
                JSONArray jsArray =  JSONUtil.toJSONArray(params.updatedElementResultJsonString);
                ICustomAttributeValueRestService valueSvc = (ICustomAttributeValueRestService) this.getService(ICustomAttributeValueRestService.class);
                IContentService contentSvc = (IContentService)this.getService(IContentService.class);
                IMappingContentService mapContentSvc = (IMappingContentService) this.getService(IMappingContentService.class);
                // Using the rollup state of the results list to unblock or block the result.
                for( Object obj : jsArray){
                    JSONObject object = (JSONObject)obj;
                    // Mandatory
                    String itemId = object.get("elementID") != null ? object.get("elementID").toString():null;
                    // command can be "update", "add" or "remove". if this attribute is not set,
                    // default to update.
                    String command = object.get("command") != null ? object.get("command").toString():"update";

                    if(itemId == null && command.equalsIgnoreCase("update")){
                        throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.32", new Object[]{object.toString()}));
                    }
                    
                    String addAfterStepItemId = null;
                    IExecutionElementResult matchingResult = null;
                    UUID itemIdToFind = null;
                    if(command.equalsIgnoreCase("add")){
                        addAfterStepItemId = object.get("addAfterStep") != null ? object.get("addAfterStep").toString(): null;
                        //addAfterStepItemId can be the "firstStep" value. Need to catch this before any
                        //UUID validation logic is applied.
                        if((addAfterStepItemId != null) && !addAfterStepItemId.equals("firstStep")){
                            itemIdToFind = UUID.valueOf(addAfterStepItemId);
                        }
                        
                    }else{
                        itemIdToFind = UUID.valueOf(itemId);
                    }

                    List<IExecutionElementResultHandle> stepResults = executionResult.getStepResults();
                    
                    if(command.equalsIgnoreCase("remove")){
                    	int index = -1;
                    	boolean found = false;
                    	
                        for( IExecutionElementResultHandle stepResultH : stepResults){
                        	index++;
                        	if( stepResultH.getItemId().getUuidValue().equals(itemId)){
                        		found = true;
                        		break;
                        	}
                            
                        }
                        if(found){
                        	stepResults.remove(index);
                        	executionResult.setStepResultsUpdateStatus(StepResultUpdateStatus.MODIFIED_LITERAL);
                        	isResultOfStepResultChanged = true;
                        	//rollup
                        	resultState = ExecutionRestServiceUtil.rollupState(resultStateSvc, itemSvc, stepResults, projectArea);
                        	if (resultState != null) {
                        		executionResult.setState(resultState);
                			} 
                        }
                        continue;
                    }

                	int topLevelIndex = 0;
                    int keywordIndex = 0;
                    int machingIndex = 0;
                    String stepIndex = "";
                    if (itemIdToFind != null && !"firstStep".equals(addAfterStepItemId)){
                        //compute the display index of the step (top level index and keyword sub-index)
                        for(IExecutionElementResultHandle stepResultH : stepResults){
                            IExecutionElementResult stepResult = ((IExecutionElementResult)itemSvc.fetchItem(stepResultH, null));
                            int type = stepResult.getKeywordType().getValue();
                            if(type == 3){
                            	keywordIndex++;
                            }else{
                            	topLevelIndex++;
                            	keywordIndex = 0;
                            }
                            if(stepResultH.getItemId().equals(itemIdToFind)){
                                matchingResult = stepResult;
                                machingIndex++;
                                break;
                            }
                            machingIndex++;
                        }
                        String keywordIndexStr = "";
                        if(keywordIndex >0){
                        	keywordIndexStr = new StringBuilder(".").append(keywordIndex).toString();
                        }
                        stepIndex = new StringBuilder(String.valueOf(topLevelIndex)).append(keywordIndexStr).toString();
                        if(matchingResult == null && command.equalsIgnoreCase("update")){
                        	throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.33", new Object[]{itemId, object.toString()}));
                        }
                    }
                    
                    IExecutionElementResult effectedStep  = null;
                    String stepType = (String) (object.get("stepType") != null ? object.get("stepType").toString() : null);
                    //Run from this line for add command.
                    if(command.equalsIgnoreCase("add")){
                        effectedStep = (IExecutionElementResult) IExecutionElementResult.ITEM_TYPE.createItem();
                		effectedStep.setStepType(IManualExecutionScript.EXECUTION_ELEMENT_TYPE);
                		effectedStep.setResult( DefaultExecutionState.NOTRUN.getId());
                        executionResult.setStepResultsUpdateStatus(StepResultUpdateStatus.MODIFIED_LITERAL);
                        isResultOfStepResultChanged = true;
                    }else{
                        // effectedStep is in no less editable state against working copy. so fetch the working copy for editing.
                        effectedStep = matchingResult;
                        effectedStep  = (IExecutionElementResult)effectedStep.getWorkingCopy();
                    }
                    
                    if (null != stepType) {
                        //unknown step types fall back to execution steps
                        if(!IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(stepType) && !IManualExecutionScript.INFORMATION_ELEMENT_TYPE.equals(stepType) && !IManualExecutionScript.REPORTING_ELEMENT_TYPE.equals(stepType) && !IManualExecutionScript.VARIABLE_ELEMENT_TYPE.equals(stepType)){
                            stepType = IManualExecutionScript.EXECUTION_ELEMENT_TYPE;
                        }
                        effectedStep.setStepType(stepType);
                        isResultOfStepResultChanged = true;
                    }

                	String result = (String) (object.get("result") != null ? object.get("result").toString(): null);
                    String actualResult = object.get("actualResult") != null ? object.get("actualResult").toString().trim() : null;
                    String customAttributes = object.get("customAttributes") != null ? object.get("customAttributes").toString().trim() : null;
                    String currentActualResult = CommonUtils.fromContentDeferred(contentSvc, mapContentSvc, effectedStep.getActualResultCD());
                    String comment = object.get("comment") != null ? object.get("comment").toString().trim()  : null;
                    String compare = object.get("compare") != null ? object.get("compare").toString().trim() : null;

                    //A comment may be required before the result or actual result of a step is changed
                    if(!RestUtils.isParameterSet(comment)){
                        
                        //Flag to check if there are changes to the result step object that would result in a required comment change
                        boolean interestingObjectsChanged = false;
                        
                        //checks on result and actual result to mandate the comment if required.
                        if(result != null && !result.equals(effectedStep.getResult())){
                        	interestingObjectsChanged = true;
                        }
                        if( actualResult != null){
                            if( currentActualResult != null){
                           	 String unescapedActualResult = CommonUtils.unEscapeUnicode(CommonUtils.unescape(actualResult));
                                if(!unescapedActualResult.equals(currentActualResult)){
                               	 interestingObjectsChanged = true;
                                }                                
                            }else if(actualResult.length() != 0){
                                interestingObjectsChanged = true;
                            }
                        }

                        //True if the server configuration is enabled to check for comments on update
                        boolean requireCommentOnUpdate = getBooleanConfigProperty("service.step.requireCommentOnUpdate");
                        if(interestingObjectsChanged && requireCommentOnUpdate){
                            throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.34", new Object[]{command.equalsIgnoreCase("update")?stepIndex:topLevelIndex+1}));
                        }
                    }

					boolean isStepDirty = false;
                    if (customAttributes != null) {
                    	String oldAttribute = getCustomAttributeForStepAsString(effectedStep, itemSvc);
                        // 	Clear the existing and then group
						effectedStep.getEnumeratedCustomAttributeValues().clear();
                        if (script != null && script instanceof IManualExecutionScript) {
							IManualExecutionScriptService manualScriptSvc = (IManualExecutionScriptService) this.getService(IManualExecutionScriptService.class);
							List<ICustomAttribute> requiredAttribute = PlanningRestUtil.getRequiredCustomAttributeForManualStep(
									(IManualExecutionScript)script, itemSvc, manualScriptSvc);
							PlanningRestUtil.processExtendedCustomAttributes(effectedStep, customAttributes, itemSvc, valueSvc, contentSvc,
									mapContentSvc, (ICustomAttributeRestService) this.getService(ICustomAttributeRestService.class),
									projectArea, requiredAttribute);
							//Should not mark as modified if custom attributes dont change
							String newAttribute = getCustomAttributeForStepAsString(effectedStep, itemSvc);
							if (oldAttribute != null && newAttribute != null && !newAttribute.equals(oldAttribute)) {
							   	executionResult.setStepResultsUpdateStatus(StepResultUpdateStatus.MODIFIED_LITERAL);
	                        	isStepDirty = true;
							}
						}
                    }   
                     
                    String expectedResult = (String) object.get("expectedResult");
                    String description = (String) object.get("description");
                    
                    if (RestUtils.isParameterSet(description)) {
                      	if(command.equalsIgnoreCase("update")){
                            String oldDescription = CommonUtils.fromContentDeferred(contentSvc, mapContentSvc, effectedStep.getDescriptionCD());
                            //check if the client changed the step description while it is being executed.
                        	String unescapedDescription = CommonUtils.unEscapeUnicode(CommonUtils.unescape(oldDescription));
                            if(!unescapedDescription.equals(description)){
                               	executionResult.setStepResultsUpdateStatus(StepResultUpdateStatus.MODIFIED_LITERAL);
                            }
                        }
                        //mark step change even when new step is added.
                        effectedStep.setDescriptionCD(createContentDeferred(description, "application/xhtml+xml"));
                        isStepDirty = true;
                    }

                    if (expectedResult != null) {
                    	if(command.equalsIgnoreCase("update")){
	                        String oldExpectedResult = CommonUtils.fromContentDeferred(contentSvc, mapContentSvc, effectedStep.getExpectedResultCD());
	                        //check if the client changed the expected result while it is being executed.
	                        if(oldExpectedResult !=null && expectedResult != null){
                                //Need to unescape here to compare apples to apples.
                            	String unescapedExpectedResult = CommonUtils.unEscapeUnicode(CommonUtils.unescape(oldExpectedResult));
                                if(!unescapedExpectedResult.equals(expectedResult)){
                                	executionResult.setStepResultsUpdateStatus(StepResultUpdateStatus.MODIFIED_LITERAL);
                                  	isStepDirty = true;
                                }
                            }
                    	}
	                    effectedStep.setExpectedResultCD(createContentDeferred(expectedResult , "application/xhtml+xml"));
                    }
                    
					String oldResult = effectedStep.getResult();
                    if (result != null && !result.equals(effectedStep.getResult())) {
                    	effectedStep.setResult(result);
                    	isStepDirty = true;
                    	isResultOfStepResultChanged = true;
                    	effectedStep.setTestedBy(getAuthenticatedContributor());
                    	needToManageTestedByUpdates = true;
                 	}

                    if(result != null){
				        String testedBy = object.get("testedBy") != null ? object.get("testedBy").toString():null;
				       	if(RestUtils.isParameterSet(testedBy)){
				       		effectedStep.setTestedBy((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(testedBy), null));
				       	}
				       	Long startTime  = (Long) (object.get("startTime") != null ? object.get("startTime"): null);
				       	if(startTime != null){
				           	effectedStep.setStartTime(startTime);
                    	}
				       	Long endTime  = (Long) (object.get("endTime") != null ? object.get("endTime"): null);
				       	if(endTime != null){
				           	effectedStep.setEndTime(endTime);
                    	}
			       		if (effectedStep.getEndTime() == 0) {
				           	endTime = executionResult.getEndTime();
				           	if(endTime !=0){
				           		effectedStep.setEndTime(endTime);
				           	}else{
				           		effectedStep.setEndTime(System.currentTimeMillis());
				           	}
			       		}
			     		if (effectedStep.getStartTime() == 0) {
			     			startTime = executionResult.getStartTime();
				           	if(startTime !=0){
				           		effectedStep.setStartTime(startTime);
				           	}else{
				           		effectedStep.setStartTime(System.currentTimeMillis());
				           	}
			     		}
                    }

                    if (actualResult != null){
                        String unescapedActualResult = CommonUtils.unEscapeUnicode(CommonUtils.unescape(actualResult));                        
                        boolean actualResultUpdated = false;
                        if(currentActualResult != null){
                            if(!unescapedActualResult.equals(currentActualResult)){
                               	effectedStep.setActualResultCD(createContentDeferred(unescapedActualResult, "application/xhtml+xml"));
                              	isStepDirty = true;
                              	actualResultUpdated = true;
                             }
                        }else{
                           	effectedStep.setActualResultCD(createContentDeferred(unescapedActualResult, "application/xhtml+xml"));
                         	isStepDirty = true;
                         	actualResultUpdated = true;
                        }
                        //An empty actual result is rejected,
                        //only checked when IS_ACTUALSTEPRESULT_MUST is set true
                        if( IS_ACTUALSTEPRESULT_MUST && !isResultContainRemoteScript(executionResult) && !IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(effectedStep.getStepType())                        
                        		&& actualResultUpdated && actualResult.trim().length() == 0){
                            throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.30", new Object[]{stepIndex}));             
                        }
                    }
                    
                    if(comment != null){
                       	effectedStep.setComment2(comment);
                       	isStepDirty = true;
                    }	

                    if(compare != null){
                       	effectedStep.setCompare(compare);
                       	isStepDirty = true;
                    }
                     
                    String removedStepAttachmentIdsJson = object.get("removeStepAttachmentItemIds")!= null ? object.get("removeStepAttachmentItemIds").toString().trim() : null;
                    if (removedStepAttachmentIdsJson != null) {
                     	//remove comma's from json string to get String[]
                    	String[] removedAttachmentItemIdsArr = toStringArrayFromJsonString(removedStepAttachmentIdsJson);
                    	removeStepAttachments(executionResult, effectedStep, removedAttachmentItemIdsArr);
                    	isStepDirty = true;
                    }
                    
                    String addedStepAttachmentIdsJson = object.get("addStepAttachmentItemIds") != null ? object.get("addStepAttachmentItemIds").toString().trim() : null;
                    if (addedStepAttachmentIdsJson != null) {
                     	//remove comma's from json string to get String[]
                    	String[] addtAttachmentItemIdsArr = toStringArrayFromJsonString(addedStepAttachmentIdsJson);
                    	addStepAttachments(executionResult, effectedStep, addtAttachmentItemIdsArr);
                    	isStepDirty = true;
                    }
                    
                    String updateWorkItemProps = object.get("updateWorkItemProperties")!= null ? object.get("updateWorkItemProperties").toString().trim() : null;
                    if(updateWorkItemProps != null) {
                    	List<IPropertyEntry> workItemProps = fromJSONStringToProperties(updateWorkItemProps);
                    	updateWorkItemProperties(effectedStep, workItemProps);
                    }
					if (isStepDirty) {
						effectedStep = (IExecutionElementResult)TransactionUtils.saveItem(itemSvc, effectedStep);

						if (command.equalsIgnoreCase("update")) {        	                 		
							if(executionResult.isArchived()){
								// result being archived - delete element result
								((ITrsEventService) getService(ITrsEventService.class)).createItemDeletedEvent(effectedStep, erProcessArea);
							}else{
								((ITrsEventService)getService(ITrsEventService.class)).createItemModifiedEvent(effectedStep, erProcessArea);
							}
						} else {
							((ITrsEventService)getService(ITrsEventService.class)).createItemCreatedEvent(effectedStep, erProcessArea);
							isResultOfStepResultChanged = true;
							stepResults.add(machingIndex, effectedStep);
						}
						if (result != null && !result.equalsIgnoreCase(oldResult)) {
	                      	//rollup
	                     	resultState = ExecutionRestServiceUtil.rollupState(resultStateSvc,itemSvc,stepResults, projectArea);
	                       	if(resultState != null){
	                       		executionResult.setState(resultState);
	                       	}
	                    }
					}
                }
                if(isResultOfStepResultChanged){
					pointOrStateOrCountChanged = true;
					if(!isPointsProvided) {
						//when absent points in the request body , auto-calculate points by the result of steps
						ExecutionRestServiceUtil.fillPointsAndCountsByStep(executionResult, projectArea, executionResult.getWeight(), true, true,itemSvc, optSvc);
					}else{
						ExecutionRestServiceUtil.fillPointsAndCountsByStep(executionResult, projectArea, executionResult.getWeight(), false, true,itemSvc, optSvc);
					}
                }
			}else if(params.elementResultParams != null){
			    // Use for tracking removed steps
			    IRepositoryItemService rSvc = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
			    obsoleteStepsMap = new HashMap<UUID,IExecutionElementResultHandle>(executionResult.getStepResults().size());
			    for(IExecutionElementResultHandle stepH : executionResult.getStepResults()){
			    	obsoleteStepsMap.put( stepH.getItemId(), stepH);
			    }
				//clear the world. The updated results will be added later, keep others unchanged
	        	executionResult.getStepResults().clear();
				
				IContentService contentSvc = (IContentService)this.getService(IContentService.class);
	            IMappingContentService mapContentSvc = (IMappingContentService) this.getService(IMappingContentService.class);
			    // add custom attribute in steps
			    ICustomAttributeValueRestService valueSvc = (ICustomAttributeValueRestService) this.getService(ICustomAttributeValueRestService.class);
			    List<IExecutionElementResultHandle> stepResults = executionResult.getStepResults();
				for( int i = 0; i< params.elementResultParams.length; i++ ){
					IExecutionElementResult stepResult = null;
					boolean isChanged = false;
					// Element Id shows that the element existed but maybe removed from the test step.
					UUID stepItemId = params.elementResultParams[i].stepResultItemId;
					IExecutionElementResultHandle stepH = stepItemId != null ? obsoleteStepsMap.remove(stepItemId) : null;
					if(stepH != null){
	            		//Ok we found this item again, update it. Otherwise create a complete new item.
						try{
	                    	stepResult = (IExecutionElementResult) itemSvc.fetchItem(stepH, null).getWorkingCopy();
						}catch(ItemNotFoundException e){
						    // Probably being re-added after it was deleted
	                    	stepResult = (IExecutionElementResult) IExecutionElementResult.ITEM_TYPE.createItem();
	                    	stepResult.setItemId( stepH.getItemId());
						}
					}else{
	            		stepResult = (IExecutionElementResult) IExecutionElementResult.ITEM_TYPE.createItem();
	                    //Mark dirty since it is new item.
	                    isChanged = true;
					}

					//Need to update the data pool number
					if( (params.elementResultParams[i].datapoolRowNumber != null) && (params.elementResultParams[i].datapoolRowNumber != 0) 
							&& stepResult.getDatapoolRowNumber() != params.elementResultParams[i].datapoolRowNumber){
	       				stepResult.setDatapoolRowNumber((Integer)params.elementResultParams[i].datapoolRowNumber);
	                    isChanged = true;
	       			}
					//TestedBy is set to the authenticated user
					stepResult.setTestedBy(getAuthenticatedContributor());
               		needToManageTestedByUpdates = true;
               		
					//Prepare for content update
					if (params.elementResultParams[i].expectedResult != null) {
						String oldExpectedResult = CommonUtils.unEscapeUnicode(CommonUtils.unescape(CommonUtils.fromContentDeferred(contentSvc, mapContentSvc, stepResult.getExpectedResultCD())));
	        			if (isStringContentChanged(oldExpectedResult, params.elementResultParams[i].expectedResult )) {
							isChanged = true;
							if (RestUtils.isParameterSet(params.elementResultParams[i].expectedResult)) 	{
		        				stepResult.setExpectedResultCD(createContentDeferred(params.elementResultParams[i].expectedResult, "application/xhtml+xml"));
		        			}else{
		        				stepResult.setExpectedResultCD(null);
		        			}
	        			}
					}

					boolean isKeywordStep = IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(stepResult.getStepType());
					JSONObject execPre = ExecutionRestServiceUtil.checkForAutoPopulate(projectArea.getItemId(),  (IOptionRestService) this.getService(IOptionRestService.class));
					String actualResult = params.elementResultParams[i].actualResult;
					if (execPre != null) {
						String expectedResult = stepResult.getExpectedResultCD() != null ? stepResult.getExpectedResultCD().getValue() : null;
						actualResult = ExecutionRestServiceUtil.autoPopulateActualResult(execPre, params.state, actualResult, expectedResult);
                     }
					
					if (actualResult != null) {
                     	//check if updated actual result is empty string or not
                    	if (IS_ACTUALSTEPRESULT_MUST && !isResultContainRemoteScript(executionResult) && !RestUtils.isParameterSet(actualResult) && !isKeywordStep){
                         	throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.30", new Object[]{Integer.valueOf(i + 1)}));             
                        }
        				
        				//mark as Modified only when the actual result changes
        				String oldActualResult = CommonUtils.unEscapeUnicode(CommonUtils.unescape(CommonUtils.fromContentDeferred(contentSvc, mapContentSvc, stepResult.getActualResultCD())));
        				if (isStringContentChanged(oldActualResult, actualResult )){
							isChanged = true;
	        				if(RestUtils.isParameterSet(actualResult)){
	        					stepResult.setActualResultCD(createContentDeferred(actualResult, "application/xhtml+xml"));
	        				}else{
	        					stepResult.setActualResultCD(null);
	        				}
        				}
                     } else if (IS_ACTUALSTEPRESULT_MUST && !isResultContainRemoteScript(executionResult) && stepResult.isNewItem() && !isKeywordStep) {
           				throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.30", new Object[]{Integer.valueOf(i + 1)}));             
					}
                     
					if( params.elementResultParams[i].resultElementStateTypeId != null){
                           DefaultExecutionState stateT = DefaultExecutionState.getStateById(params.elementResultParams[i].resultElementStateTypeId);
					       if (stateT != null && (stepResult.getResult() != null)
									&& !stepResult.getResult().equals(stateT.getId())) {
								stepResult.setResult(stateT.getId());
								isResultOfStepResultChanged = true;
								isChanged = true;
							}
					}
					
					if(params.elementResultParams[i].startTime != 0 && (params.elementResultParams[i].startTime != stepResult.getStartTime())){
                            stepResult.setStartTime(params.elementResultParams[i].startTime);
                            isChanged = true;
                     }else if(stepResult.getStartTime() == 0){
                         String resultId = stepResult.getResult();
                         //If the step has been run, initialize its start time
                         //as the start time of execution result.
                         if (resultId != null && !resultId.equals(DefaultExecutionState.NOTRUN.getId())){
                             long startTime = executionResult.getStartTime();
                             if(startTime !=0 ){
                                 stepResult.setStartTime(startTime);
                             }else{
                                 stepResult.setStartTime(System.currentTimeMillis());
                             }
                         }
                     }
					
				   if(params.elementResultParams[i].endTime != 0 && (params.elementResultParams[i].endTime != stepResult.getEndTime())){
                        stepResult.setEndTime(params.elementResultParams[i].endTime);
                        isChanged = true;
                 }else if(stepResult.getEndTime() == 0){
                     String resultId = stepResult.getResult();
                     if (resultId != null && !resultId.equals(DefaultExecutionState.NOTRUN.getId())){
                         long endTime = executionResult.getEndTime();
                         if(endTime !=0 ){
                             stepResult.setEndTime(endTime);
                         }else{
                             stepResult.setEndTime(System.currentTimeMillis());
                         }
                     }
                 }
					
					if(params.elementResultParams[i].description != null){
					    //Compare steps in terms of html content equality.
					    String oldDescription = CommonUtils.unEscapeUnicode(CommonUtils.unescape(CommonUtils.fromContentDeferred(contentSvc, mapContentSvc, stepResult.getDescriptionCD())));
						if(isStringContentChanged(oldDescription, params.elementResultParams[i].description)){
							stepResult.setDescriptionCD(createContentDeferred(params.elementResultParams[i].description, "application/xhtml+xml"));
							isChanged = true;
						}
					}
					if( params.elementResultParams[i].comment != null ){
                        String oldComment = stepResult.getComment(); // For old steps
                        if (!RestUtils.isParameterSet(oldComment)) {
                            oldComment = stepResult.getComment2(); // For new steps
                        }
                        if (oldComment != null && !oldComment.equals(params.elementResultParams[i].comment)) {
                            isChanged = true;
                        } else if (oldComment == null && params.elementResultParams[i].comment != null) {
                            isChanged = true;
                        }
					    stepResult.setComment2(params.elementResultParams[i].comment );
					}
					if( params.elementResultParams[i].compare != null ){
                        String oldCompare = stepResult.getCompare();
                        if (oldCompare != null && !oldCompare.equals(params.elementResultParams[i].compare)) {
                            isChanged = true;
                        } else if (oldCompare == null && params.elementResultParams[i].compare != null) {
                            isChanged = true;
                        }
					    stepResult.setCompare(params.elementResultParams[i].compare );
					}					 
                   if( (params.elementResultParams[i].stepType != null) && (!params.elementResultParams[i].stepType.equals(stepResult.getStepType())) ){
                        stepResult.setStepType(params.elementResultParams[i].stepType);
                        isChanged = true;
                    }
                   if( params.elementResultParams[i].keywordStepType != null){
                       stepResult.setKeywordType(KeywordStepType.get(params.elementResultParams[i].keywordStepType.intValue()));
                    }
                    if(params.elementResultParams[i].removeStepAttachmentItemIds != null && params.elementResultParams[i].removeStepAttachmentItemIds.length >0){
					    isChanged = true;
					    removeStepAttachments(executionResult, stepResult, params.elementResultParams[i].removeStepAttachmentItemIds);        					
					}
					
					if(params.elementResultParams[i].addStepAttachmentItemIds != null && params.elementResultParams[i].addStepAttachmentItemIds.length > 0){
					    isChanged = true;
					    addStepAttachments(executionResult, stepResult, params.elementResultParams[i].addStepAttachmentItemIds);
					}
					
					// properties come in triples: type, key, value
					if( params.elementResultParams[i].addProperties != null && params.elementResultParams[i].addProperties.length > 0 
							&& ( params.elementResultParams[i].addProperties.length % 3 ) == 0 ){
						
						List<IPropertyEntry> oldPropertyList = null;
						oldPropertyList = ( stepResult != null ? stepResult.getProperties() : new ArrayList<IPropertyEntry>() );
						
						for (int propIndex = 0; propIndex < params.elementResultParams[i].addProperties.length; propIndex = propIndex + 3) {
	    					IPropertyEntry propEntry = (IPropertyEntry)IPropertyEntry.HELPER_TYPE.createHelper();
	    	 				propEntry.setKey(params.elementResultParams[i].addProperties[propIndex+1]);
	    	 				propEntry.setValue(params.elementResultParams[i].addProperties[propIndex+2]);
	    	 				propEntry.setPropertyType(params.elementResultParams[i].addProperties[propIndex]);
	    	 				
	    	 	        	for(IPropertyEntry entry : oldPropertyList){
	    	 	        		if(entry.getKey().equals(params.elementResultParams[i].addProperties[propIndex+1]) && entry.getValue() != null && entry.getValue().equals(params.elementResultParams[i].addProperties[propIndex+2])){
	    	 	        			isChanged = false;
	    	 	        			break;
	    	 	        		}
	    	 	        	}
	     					stepResult.getProperties().add(propEntry);
	    	 			}
					}
						
					if( params.elementResultParams[i].customAttributeJson != null ){
						String oldAttribute = getCustomAttributeForStepAsString(stepResult, rSvc);
						// 	Clear the existing and then group
						stepResult.getEnumeratedCustomAttributeValues().clear();
						if (script != null && script instanceof IManualExecutionScript) {
                            IManualExecutionScriptService manualScriptSvc = (IManualExecutionScriptService) this.getService(IManualExecutionScriptService.class);
                            List<ICustomAttribute> requiredAttribute = PlanningRestUtil.getRequiredCustomAttributeForManualStep(
                                    (IManualExecutionScript)script, itemSvc, manualScriptSvc); 							
							PlanningRestUtil.processExtendedCustomAttributes(stepResult, params.elementResultParams[i].customAttributeJson.toString(), itemSvc, valueSvc, contentSvc,
					                   mapContentSvc, (ICustomAttributeRestService) this.getService(ICustomAttributeRestService.class), projectArea, requiredAttribute);
							//Should not mark as modified if custom attributes dont change
							String newAttribute = getCustomAttributeForStepAsString(stepResult, rSvc);
							if (oldAttribute != null && newAttribute != null && !newAttribute.equals(oldAttribute)) {
								isChanged = true;
							}
							
						}
					}
					
					if (isChanged) {
						stepResult = (IExecutionElementResult)TransactionUtils.saveItem(itemSvc, stepResult);
						if(executionResult.isArchived()){
							// result being archived - delete element result
							((ITrsEventService) getService(ITrsEventService.class)).createItemDeletedEvent(stepResult, erProcessArea);
						}else{
							((ITrsEventService)getService(ITrsEventService.class)).createItemModifiedEvent(stepResult, erProcessArea);
						}
					}else if(stepH != null){
	            		stepResult = (IExecutionElementResult) itemSvc.fetchItem(stepH, null);
					}
					stepResults.add(stepResult);
				}
				if (!isPointsProvided && (isResultOfStepResultChanged || stepResults.size()== 0)) {
					//when absent points in the request body , auto-calculate points by the result of steps
					if ( stepResults.size()>0 ){
						ExecutionRestServiceUtil.fillPointsAndCountsByStep(executionResult, projectArea, executionResult.getWeight(), true, true,itemSvc, optSvc);
					}else{
						if(resultState != null){
							ExecutionRestServiceUtil.fillPointsByState(executionResult, executionResult.getWeight(), resultState);			            
						}
					}
					pointOrStateOrCountChanged = true;
				}else{
					//If the steps are not updated, it means 'steps update' parameter is not applied at all.
					//Then existing execution result counts can be kept.
				    if(isResultOfStepResultChanged){
				    	pointOrStateOrCountChanged = true;
				        ExecutionRestServiceUtil.fillPointsAndCountsByStep(executionResult, projectArea, executionResult.getWeight(), false, true,itemSvc, optSvc);	
				    }
				}
			}
			
		}
		
		int inProgressSeverity = DefaultExecutionState.IN_PROGRESS.getSeverity();
		// use explicit state, instead of rolling up from steps.
		if(resultState!= null){
			if (oldSeverity != null && oldSeverity != resultState.getSeverity() && oldSeverity > inProgressSeverity) {
				((IPermissionService) getService(IPermissionService.class)).assertPermissionProcessAreaHandle(processAreaHandle, "com.ibm.rqm.execution.result.save", "editActualResult");
			}
			executionResult.setState(resultState);
			
           	//point value and state should be aligned
           	makeSureNoNotRunStepsLeft(executionResult, resultState, executionResult.getStepResults(), isPointsProvided, projectArea, optSvc);
           	pointOrStateOrCountChanged = true;
		} else if( ( (oldSeverity == null) || (oldSeverity <= inProgressSeverity)) && executionResult.getStepResults().size() >0){
			//do not change the result to "in progress" if it has been executed
			resultState = ExecutionRestServiceUtil.rollupState(resultStateSvc,itemSvc,executionResult.getStepResults(), projectArea);
		
			if (resultState != null) {
				executionResult.setState(resultState);
			}
		}
		
		if( (resultState != null) && (resultState.getSeverity() > inProgressSeverity) ){
			//endtime should be set when the state changes to Passed, Failed, Blocked, etc
			if(executionResult.getEndTime() <=0){
				executionResult.setEndTime(System.currentTimeMillis());
			}
		}
		// Disallow invalid state
		this.fixupInvalidState(executionResult, projectArea, IWorkflowService.WorkflowType.TESTCASERESULT.name());
		
		// State changes happen last
		if (params.workflowState != null){
			setState(projectArea,executionResult, params.workflowState, IWorkflowService.WorkflowType.TESTCASERESULT, params.isWebUI);
		}
		
		autoLockIfNecessary(processArea, executionResult, originalState, params.workflowState, ExecutionPackage.eINSTANCE.getExecutionTaskResult_Locked());
		
		//Need to manage this after the actual result is set
		if (needToManageTestedByUpdates) {
			manageTestedByUpdates(itemSvc, executionResult);
		}
		
		//create requested unique build name for new execution result
		boolean isBuildUniqueName = false ;
		if( !RestUtils.isParameterSet(params.name) && executionResult.isNewItem()){ 
			isBuildUniqueName = true;
		}
		executionResult = handleResultSaveWithBuildRecordChange(executionResult, oldBuildRecord , newBuildRecord,  getExecutionResultService(),projectArea, false, oldCurrentForBuild, false, isBuildUniqueName);
		
		//Delete obsolete steps from the test
        if( obsoleteStepsMap != null){
	        for( IExecutionElementResultHandle oldStep : obsoleteStepsMap.values() ){
	           ((ITrsEventService) getService(ITrsEventService.class)).createItemDeletedEvent(oldStep, erProcessArea);
	           itemSvc.deleteItemInTxn(oldStep);
	        }
	        obsoleteStepsMap.clear();
        }
		
		
		if( resultState != null && (resultState.getSeverity() > inProgressSeverity)&& (oldState == null || oldState.getSeverity() <= inProgressSeverity) ){
		    returnParams.isUpdateRequest = true;
		}

		if(ter != null && params.newExecutionResult){
			// Set the result as the current EWI.
            returnParams.isSetCurrentEWI = true;
		}
	
		boolean isExecutionCompleted = ((oldSeverity != null) && (oldSeverity == inProgressSeverity)) && ((resultState != null) && (resultState.getSeverity() > inProgressSeverity));
            // Used to know if the change must be propagated up to higher level suites.
		if ( (isPointsProvided || pointOrStateOrCountChanged ) && (isExecutionCompleted || !params.doNotUpdateSuitePointAndVerdict) ) {
            returnParams.isNotifyPointOrStateUpdated = true;
        }
        ter = (ITestcaseExecutionRecord) ter.getWorkingCopy();
        boolean isTerUpdated = false;
		//the estimate of the TER may be updated automatically after execution
		if(((oldSeverity == null) || (oldSeverity == inProgressSeverity)) && ((resultState != null) && (DefaultExecutionState.PASSED.getSeverity() == resultState.getSeverity())) 
				&& script != null && !(script instanceof IManualExecutionScript)&& ExecutionRestServiceUtil.isAutomaticallyCalculateEstimateAfterTCERExecution(projectArea.getItemId(),optSvc)){
			ter.setEstimate(ExecutionRestServiceUtil.calculateTimeSpent(executionResult,itemSvc));
            isTerUpdated = true;
		}
		//the time spent of the TER may be updated automatically when the end time changes
		if(ExecutionRestServiceUtil.isAutomaticallyCalculateTimeSpentAfterTCERExecution(projectArea.getItemId(), optSvc) && (oldEndTime != executionResult.getEndTime())){
			ter.setTimeSpent(ExecutionRestServiceUtil.calculateTimeSpent(executionResult, itemSvc));
            isTerUpdated = true;
		}
		if(isTerUpdated){
			((ITestcaseExecutionRecordService)getService(ITestcaseExecutionRecordService.class)).save(ter);
		}
		
		return executionResult;
	}
}
