package com.ibm.rqm.planning.service.internal.rest;
import com.ibm.rqm.common.service.IDiffService;
import com.ibm.rqm.common.service.IDraftContainerService;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.draft.common.IDraftContainer;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.planning.common.ICatalogType;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.model.PlanningPackage;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.service.rest.ITestPlanRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.editor.dto.Section;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.internal.utils.ApprovalESignatureRecordsInfo;
import com.ibm.rqm.template.common.ITemplate;
import com.ibm.rqm.template.common.ITemplateHandle;
import com.ibm.rqm.template.common.service.ITemplateRestService;
import com.ibm.rqm.template.common.web.rest.dto.TemplateDTO;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;

/**
 * Applies one REST post to a versioned test plan, creating it or updating it, then saves it as a
 * draft or a real item. Every field is changed only when its parameter is set, except the team
 * area, which is cleared when none is given.
 */
public class TestPlanRestService extends TestArtifactCountRestCommon implements ITestPlanRestService {

	/**
	 * Returns the saved versionable, or the passed-in one when it was stored as a draft. Throws
	 * TeamRepositoryException on a lock conflict, a development line mismatch, a missing
	 * templateItemId, a parent plan clash, or forbidden work items.
	 */
	public IVersionedTestPlan doPostTestPlan(IVersionedTestPlan versionable,  ITestPlanRestService.ParamsPostTestPlan params) throws TeamRepositoryException {
		
		IProcessAreaHandle processContextHandle = ProcessUtil.getProcessContextHandle(params);
		IProcessArea processContext = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(processContextHandle, IRepositoryItemService.COMPLETE); 
		IProcessServerService processServerSvc =  (IProcessServerService) getService(IProcessServerService.class);
		
		String processContextUUID = processContextHandle.getItemId().getUuidValue();
		ITestPlan testPlan = (ITestPlan)versionable.getTestPlan().getFullState();
		
		IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(this.getItemService(), params);
		
		if (params.newTestPlan) {
			versionable.setProcessArea(processContextHandle);
			testPlan.setProcessArea(versionable.getProcessArea());
		} else {
			// Existing plans must pass the lock check before any field is touched, so a locked
			// plan fails without partial changes.
			assertArtifactLock(projectArea, testPlan, params.state, params.isWorkflowStateOnlyModified);
			if (versionable.isArchived() != params.archive) {
				versionable.setArchived(params.archive);
			}
		}
		
		// The state is captured before setState runs so autoLockIfNecessary can compare the old
		// state with the requested one.
		String originalState = testPlan.getState();
		
		if (RestUtils.isParameterSet(params.parentIteration)) {
			testPlan.setIteration((IIterationHandle) IIteration.ITEM_TYPE.createItemHandle(params.parentIteration, null));
		} else if ( params.removeIteration ) {
			testPlan.setIteration((IIterationHandle) null);
		}
		
		if(RestUtils.isParameterSet(params.name)) {
			String trimmed = params.name.trim();
			// The name is written only on a real change, so an unchanged name after trimming
			// leaves the item unmodified.
			if (!trimmed.equals(testPlan.getName())) {
				testPlan.setName(trimmed);
			}
		}
		
		if(params.newTestPlan) {
			if (RestUtils.isParameterSet(params.originatorId)) {
				testPlan.setOriginator( (IContributorHandle)getItemHandle(IContributor.ITEM_TYPE, params.originatorId));
			} else {
				testPlan.setOriginator(getAuthenticatedContributor());
			}
		}
		
		if (params.description != null) {
			testPlan.setDescription(params.description.trim());
		}
	
		// The process area is realigned with the request context, which can move an existing plan
		// to the posted area.
		if (!RestUtils.sameUUID(testPlan.getProcessArea().getItemId(), processContextUUID)) {
			versionable.setProcessArea(processContextHandle);
			testPlan.setProcessArea(processContextHandle);
		}
			
		// An iteration is valid only if it sits on the same development line as the plan's process
		// area. This runs after the area realignment so it checks the final area.
		if (testPlan.getIteration() != null) {
			IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(versionable.getProcessArea(), IRepositoryItemService.COMPLETE);
			IDevelopmentLine developmentLine = processServerSvc.getDevelopmentLine(processArea);
			
			if (developmentLine == null) {
				throw new TeamRepositoryException(Messages.getClientString("Validation_No_Development_Line"));
			}
			
			//Check if Development Line is the same.
			IIteration iteration= (IIteration) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(testPlan.getIteration(), IRepositoryItemService.COMPLETE);
			if (!iteration.getDevelopmentLine().getItemId().equals(developmentLine.getItemId())) {
				throw new TeamRepositoryException(Messages.getClientString("Validation_Development_Line_Does_Not_Match"));
			}
			
		}
				
		// Any stored state unknown to the workflow is repaired first, so setState begins from a
		// valid state.
		fixupInvalidState(testPlan, projectArea, IWorkflowService.WorkflowType.TESTPLAN.name());
		setState(projectArea, testPlan, params.state, IWorkflowService.WorkflowType.TESTPLAN, params.isWebUI);
	
		autoLockIfNecessary(processContext,testPlan, originalState, params.state, PlanningPackage.eINSTANCE.getTestPlan_Locked());
	
		if (RestUtils.isParameterSet(params.externalId)) {
			testPlan.setExternalId(params.externalId);
		}

		if (RestUtils.isParameterSet(params.ownerId)) {
			testPlan.setOwner((IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, params.ownerId));
		} else if(testPlan.isNewItem()) {
			testPlan.setOwner((IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null));
		}
		
		if (RestUtils.isParameterSet(params.legacyTeamAreaItemId)) {
			testPlan.setTeamArea((ITeamAreaHandle) getItemHandle(ITeamArea.ITEM_TYPE, params.legacyTeamAreaItemId));
		} else {
			// Leaving legacyTeamAreaItemId unset clears the team area, even on plain updates.
			testPlan.setTeamArea(null);
		}
		
		updateRiskReference(versionable, params.riskItemId, params.riskStateId);		
				
		if (RestUtils.isParameterSet(params.priority)){
			testPlan.setPriority(params.priority);
		} else if(params.newTestPlan) {
			// New plans with no priority take the project area's default from the priority config
			// service.
			IArtifactPriorityConfigRestService pSvc = (IArtifactPriorityConfigRestService)getService(IArtifactPriorityConfigRestService.class);
			IArtifactPriorityConfigRestService.ParamsGetConfig param = new IArtifactPriorityConfigRestService.ParamsGetConfig();
			IProcessArea processArea = (IProcessArea)	getItemService().fetchItem( testPlan.getProcessArea(),  new String[]{ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()} );	
			param.projectArea = processArea.getProjectArea().getItemId().getUuidValue();
			testPlan.setPriority(pSvc.getDefaultPriority(param).getId());
		}			
		
		if (params.newTestPlan) {
			// A template is required only when creating a plan.
			if ( ! RestUtils.isParameterSet(params.templateItemId)) {
				throw new TeamRepositoryException( Messages.getClientString("Planning_MissingParameter",new Object[] {"templateItemId"} ));
			}
			ITemplateHandle templateHandle = (ITemplateHandle)ITemplate.ITEM_TYPE.createItemHandle(UUID.valueOf(params.templateItemId), null);
			testPlan.setTemplate(templateHandle);
			if (RestUtils.isParameterSet(params.templateStateId)) {
				testPlan.setTemplateStateId(UUID.valueOf(params.templateStateId));
			} else {
				// If no template state is given, the template's current state is used.
				ITemplate template = (ITemplate) getItemService().fetchItem(templateHandle, IRepositoryItemService.COMPLETE);
				testPlan.setTemplateStateId(template.getStateId());
			}
		}
		
		if (RestUtils.isParameterSet(params.testCasesAdded)) {					
			addNewReferences(versionable, versionable.getTestCases(), params.testCasesAdded, IVersionedTestCase.ITEM_TYPE, params, projectArea, getItemService(),  (IDiffService) getService(IDiffService.class));
		}
		
		if (RestUtils.isParameterSet(params.testCasesRemoved)) {
			for (String uuid : params.testCasesRemoved) {					
				IVersionedTestCaseHandle testCase = (IVersionedTestCaseHandle) getItemHandle(IVersionedTestCase.ITEM_TYPE, uuid);
				List<IVersionedTestCaseHandle> handles = versionable.getTestCases();
				// Removal matches against a snapshot array, so ids that are not present are
				// ignored.
				IVersionedTestCaseHandle found = (IVersionedTestCaseHandle) findIn(handles.toArray(new IVersionedTestCaseHandle[handles.size()]), testCase );
				if (found != null) {
					handles.remove(found);
				}
			}
		}
		
		if (RestUtils.isParameterSet(params.testCasesOrder)) {
			// testCasesOrder is a comma-separated item id list that defines the new order of the
			// existing handles.
			List<String> orderedItemIds = Arrays.asList(params.testCasesOrder.split(","));
			
		    ECollections.sort( (EList) versionable.getTestCases(), new IItemHandleComparator(orderedItemIds)  );						
		} 
		
		if (RestUtils.isParameterSet(params.testSuitesAdded)) {					
			addNewReferences(versionable, versionable.getTestSuites(), params.testSuitesAdded, IVersionedTestSuite.ITEM_TYPE, params, projectArea, getItemService(), (IDiffService) getService(IDiffService.class));
		}
		
		if (RestUtils.isParameterSet(params.testSuitesRemoved)) {
			for (String uuid : params.testSuitesRemoved) {					
				IVersionedTestSuiteHandle vTestSuiteH = (IVersionedTestSuiteHandle) getItemHandle(IVersionedTestSuite.ITEM_TYPE, uuid);
				List<IVersionedTestSuiteHandle> handles = versionable.getTestSuites();
				IVersionedTestSuiteHandle found = (IVersionedTestSuiteHandle) findIn(handles.toArray(new IVersionedTestSuiteHandle[handles.size()]), vTestSuiteH );
				if (found != null) {
					handles.remove(found);
				}
			}
		}
		
		if (RestUtils.isParameterSet(params.testSuitesOrder)) {
			List<String> orderedItemIds = Arrays.asList(params.testSuitesOrder.split(","));
			
		    ECollections.sort( (EList) versionable.getTestSuites(), new IItemHandleComparator(orderedItemIds)  );  					
		} 
		
		// Merged indirect references are applied only when the source configuration id is also
		// given.
		if (RestUtils.isParameterSet(params.mergedIndirectReferences) && RestUtils.isParameterSet(params.mergedFromConfigItemId)){
			addNewReferences(versionable, params, projectArea, getItemService(), (IDiffService) getService(IDiffService.class));
		}
		
		// Removals run before additions, so an attachment in both lists stays attached.
		if (RestUtils.isParameterSet(params.attachmentsRemoved)) {
			removeAttachments(testPlan, params.attachmentsRemoved);
		}
		if (RestUtils.isParameterSet(params.attachmentsAdded)) {
			addAttachments(testPlan, params.attachmentsAdded);
		}
		
		// Any approval e-signature pending on this thread is attached to the plan. It is always
		// unset afterward, so it cannot leak into a later request on the same thread.
		ApprovalESignatureRecordsInfo eSignRecordinfo = ApprovalESignatureRecordsInfo.getInfo();
		if(eSignRecordinfo != null)
		{
			testPlan.addESignatureRecord(createESignatureRecord(eSignRecordinfo));
		}	
		ApprovalESignatureRecordsInfo.unSet();
		
		IColumnMappingService columnMapper = (IColumnMappingService) this.getService(IColumnMappingService.class);
		// When categories are not posted, the required categories must already be set on the plan.
		if (params.categories != null ) {
			columnMapper.replaceCategoriesCollectionNEW(testPlan, IColumnMappingService.ArtifactType.TESTPLAN, projectArea, params.categories, params.sortableCategories);
		} else {
            columnMapper.assertRequiredCategoriesAreSet(testPlan, IColumnMappingService.ArtifactType.TESTPLAN, projectArea);
		}
		
		if (params.customAttributesJson != null) {
			processCustomAttributes(testPlan, params.customAttributesJson);
		}
		
		boolean sectionsAddedOrRemoved = false;
		
		List<String>savedSections = new ArrayList<String>();
		
		// The plan-children section is looked up before the posted sections are processed, so the
		// check below sees whether it existed beforehand.
		ISection childSection = findSection(testPlan, "com.ibm.rqm.planning.editor.section.planChildren"); //$NON-NLS-1$
		
		if ( RestUtils.isParameterSet(params.sectionJsonString) ) {
			int startSectionCount = testPlan.getSections().size();			
			
			JSONArray jsonArray = JSONUtil.toJSONArray(params.sectionJsonString);
			JSONObject[] jObjects = (JSONObject[]) jsonArray.toArray(new JSONObject[jsonArray.size()]);
			for (JSONObject sectionJSON : jObjects) {				
				String sectionId = (String)sectionJSON.get("id");
				
				// The plan-children section cannot be added to a plan that already has a parent.
				if("com.ibm.rqm.planning.editor.section.planChildren".equals(sectionId) && childSection == null) //$NON-NLS-1$
				{
					IVersionedTestPlan vParent = getTestPlanService().findParent(versionable);
					if(vParent != null)
					{
						ITestPlan parent = (ITestPlan) getItemService().fetchItem(vParent.getTestPlan(), IRepositoryItemService.COMPLETE);
						throw new TeamRepositoryException(Messages.getClientString("Planning_TestPlanRestService_6",new Object[]{parent.getName()})); //$NON-NLS-1$
					}
				}

				// Processed section ids are recorded so template defaults are not created again
				// for them.
				savedSections.add(sectionId);
				processSections(processContextHandle, testPlan.getSections(), sectionJSON, "com.ibm.rqm.planning.editor.testplan"); //$NON-NLS-1$
			}
			int finishSectionCount = testPlan.getSections().size();
			// Only growth counts as added here. Removal is flagged separately below.
			if (startSectionCount < finishSectionCount)
			{
				sectionsAddedOrRemoved = true;
			}
		}
		if (RestUtils.isParameterSet(params.sectionsRemoved)) {
			String[] removedSections = params.sectionsRemoved.split(",");
			removeSections(testPlan.getSections(), removedSections);
			savedSections.addAll(Arrays.asList(removedSections));
			sectionsAddedOrRemoved = true;
		}
		
		TemplateDTO template = null;
		if (params.newTestPlan) {			
	        ITemplateRestService.GetTemplateParms getParms = new ITemplateRestService.GetTemplateParms();
	        getParms.processAreaUUID = projectArea.getItemId().getUuidValue();
	        getParms.itemId = params.templateItemId;
	        template = ((ITemplateRestService) getService(ITemplateRestService.class)).getTemplate(getParms);	        
			
			// For new plans, template sections the post did not supply are filled in.
			createDefaultSectionsReminingForTemplate(testPlan, savedSections, template);			
		}

		if (params.sectionsOrder != null && !testPlan.getSections().isEmpty()) {
			List<ISection> sections = testPlan.getSections();
			// If sorting changed nothing and no section was added or removed, the order parameter
			// is cleared.
			if (!sortSections(sections, params.sectionsOrder)){
				if (!sectionsAddedOrRemoved){
					params.sectionsOrder = null;
				}
			}
		} else if (params.newTestPlan &&  template != null ){
            @SuppressWarnings("unchecked")
            EList<Section> sections = (EList<Section>) template.getSections();
		    if (sections != null && sections.size() > 0 ) {
		        List<String> order = new ArrayList<String>(sections.size());
                for (Section section : sections) {
                   order.add(section.getId());
                }
		        ECollections.sort( (EList) testPlan.getSections(), new SectionComparator(order)  );	
		    }
		}
		
		postChildren(versionable, testPlan, params);
		
		if(RestUtils.isParameterSet(params.catalogTypes)) {			
			ICatalogType [] typeArray = params.catalogTypes;

			List<ICatalogType>typeList = new ArrayList<ICatalogType>();									
			for(ICatalogType type : typeArray) {				
				typeList.add(type);							
			}			
			// Catalog types are replaced as a whole, never merged. An explicit array wins over the
			// JSON form.
			testPlan.getCatalogTypeEntries().clear();
			testPlan.getCatalogTypeEntries().addAll(typeList);
			
		} else if (RestUtils.isParameterSet(params.catalogTypesJsonString)) {
            IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(testPlan.getProcessArea(), IRepositoryItemService.COMPLETE);			
            List<ICatalogType>typeList = createSupportedCatalogTypeList(processArea.getProjectArea(), params);
            testPlan.getCatalogTypeEntries().clear();
            testPlan.getCatalogTypeEntries().addAll(typeList);
		}
		
		if(RestUtils.isParameterSet(params.updateObjectivesJson)) {
			ObjectiveStatusCommand[] commands = ObjectiveStatusCommand.createMultiple(params.updateObjectivesJson);
			for(ObjectiveStatusCommand command : commands)
			{
				command.modify(testPlan);
			}
		}
		

		// Drafts are stored in a draft container and return its id through params.draftItemId. The
		// versionable itself is not saved.
		if (params.isDraft) {
			IDraftContainer draftContainer = ((IDraftContainerService)getService(IDraftContainerService.class)).saveItemAsDraft(versionable, processContextHandle);
			params.draftItemId = com.ibm.team.repository.common.UUID.valueOf(draftContainer.getExternalId());
		} else {
			versionable = this.getTestPlanService().save(versionable);
		}

		// Work items are saved after the plan so they can reference the stored item.
		if ( RestUtils.isParameterSet(params.workItemsJsonString) ) {

			JSONArray jsonArray = JSONUtil.toJSONArray(params.workItemsJsonString);
			JSONObject[] jObjects = (JSONObject[]) jsonArray.toArray(new JSONObject[jsonArray.size()]);
						
			IWorkflowService wfService = (IWorkflowService) getService(IWorkflowService.class);
			// New work items are allowed only when the test plan workflow's initial state is in
			// the DRAFT group.
			StateInfo stateInfo = wfService.getInitialStateInfo(processContext.getProjectArea(), IWorkflowService.WorkflowType.TESTPLAN.name());
			
			if (!params.newTestPlan) {	
				//check the workitems that posted to existing testplan
				for (JSONObject wiJSON : jObjects)
				{
					// Work items with a missing or false isNew flag are exempt from the check.
					Boolean isNewWorkitem = (Boolean) wiJSON.get("isNew");
					if((isNewWorkitem == null) || !isNewWorkitem)
					{
						continue;
					}
					if (!IWorkflowService.StateGroupCategory.DRAFT.equals(stateInfo.getGroupInfo().getCategory())) {
						throw new TeamRepositoryException( Messages.getClientString("Planning_ArtifactCreatingNewWorkitemForbidden", new Object[] { ITestPlan.ITEM_TYPE.getName()} ));
					}
				}
			} else {
				//work items can only be posted with a new test plan whose initial state is a draft state
				if (!IWorkflowService.StateGroupCategory.DRAFT.equals(stateInfo.getGroupInfo().getCategory()) && jObjects.length > 0) {
					throw new TeamRepositoryException( Messages.getClientString("Planning_ArtifactCreatingNewWorkitemForbidden", new Object[] { ITestPlan.ITEM_TYPE.getName()} ));
				}
			}

			for (JSONObject wiJSON: jObjects) {	
				saveWorkItem2(versionable, wiJSON, params.gcConfigValue, params.processArea);	
			}						
		}
		
		// Only non-web-UI calls record a REST audit event.
		if(!params.isWebUI){
			((IAuditEventService) getService(IAuditEventService.class)).createEvent(versionable, com.ibm.rqm.integration.service.Messages.getClientString("Integration_RestEvent")); //$NON-NLS-1$

		}
		
		return versionable;
		
	}

}
