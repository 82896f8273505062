package com.ibm.rqm.planning.service.internal.rest;
import com.ibm.rqm.common.IPagedSearchParticipant;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.planning.common.IArtifactAttribute;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.ICustomAttributeHandle;
import com.ibm.rqm.planning.common.IDatapoolRecordSelectionCriteriaHandle;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScriptHandle;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.model.PlanningPackage;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.IDatapoolRecordSelectionRestService;
import com.ibm.rqm.planning.common.service.rest.IManualExecutionScriptRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.editor.dto.ArtifactAttribute;
import com.ibm.rqm.planning.common.web.editor.dto.Attribute;
import com.ibm.rqm.planning.common.web.editor.dto.Section;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.planning.service.utils.ArtifactExternalIdConstraint;
import com.ibm.rqm.planning.service.utils.ExecutionVariableUtil;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.repo.ProjectAreaRepository;
import com.ibm.rqm.template.common.ISectionHandle;
import com.ibm.rqm.template.common.ITemplate;
import com.ibm.rqm.template.common.ITemplateHandle;
import com.ibm.rqm.template.common.service.ITemplateSectionRestService;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ManualExecutionScriptRestService extends TestArtifactCountRestCommon implements
    IManualExecutionScriptRestService, IPagedSearchParticipant
{

    /**
     * Builds a manual execution script from the request parameters, applying names, state, owner,
     * categories, variables, sections and steps to it.
     */
    private IVersionedExecutionScript marshallParamsToExecutionScript(IProcessArea processArea,
        IManualExecutionScriptRestService.ParamsPostExecutionScript params,
        List<String> auditEvents, List<IExecutionElement2> scriptSteps) throws TeamRepositoryException
    {
        ProjectAreaRepository projectRepository = ProjectAreaRepository.make(getItemService());

        final IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        final IManualExecutionScriptService manualSvc = (IManualExecutionScriptService) getService(IManualExecutionScriptService.class);
        IVersionedExecutionScript vScript = helperGetScript(processArea, params);
        IManualExecutionScript script = (IManualExecutionScript) vScript.getExecutionScript().getFullState();
        if (script == null)
        {
            script = (IManualExecutionScript) rSvc.fetchItem(vScript.getExecutionScript(), null).getWorkingCopy();
        }
        IProjectAreaHandle projectArea = projectRepository.readProjectAreaProperty(processArea.getProjectArea());
        // The lock check runs against the stored state before any parameter is applied, so a
        // locked script is rejected before anything on it is changed.
        assertArtifactLock(projectArea, script, params.state, params.isWorkflowStateOnlyModified);
        // Captured before setState so autoLockIfNecessary can compare the old state with the
        // requested one.
        String originalState = script.getState();

        if (params.newScript)
        {
            if (RestUtils.isParameterSet(params.templateItemId))
            {
                ITemplateHandle templateH = (ITemplateHandle) ITemplate.ITEM_TYPE.createItemHandle(
                    UUID.valueOf(params.templateItemId), null);
                script.setTemplate(templateH);
                if (RestUtils.isParameterSet(params.templateStateId))
                {
                    script.setTemplateStateId(UUID.valueOf(params.templateStateId));
                }
                else
                {
                    ITemplate template = ((ITemplate) getItemService().fetchItem(templateH,
                                            IRepositoryItemService.COMPLETE));
                    script.setTemplateStateId(template.getStateId());
                }
            }
            else
            {
                ITemplate template = manualSvc.getTemplateFromScript(script);
                if (template != null)
                {
                    script.setTemplate(template);
                    script.setTemplateStateId(template.getStateId());
                }
            }
        }

        // set the project area
        if (!RestUtils.sameUUID(vScript.getProcessArea().getItemId(), processArea.getItemId()))
        {
            IPermissionService permService = (IPermissionService) getService(IPermissionService.class);
            permService.assertPermissionProcessAreaHandle(vScript.getProcessArea(),
                "com.ibm.rqm.planning.testscript.save", "edit");
            vScript.setProcessArea(processArea);
            script.setProcessArea(processArea);
        }

        if (RestUtils.isParameterSet(params.name))
        {
            script.setName(params.name.trim());
        }
        if (params.description != null)
        {
            script.setDescription(params.description.trim());
        }
        // The external id is checked for duplicates across all configurations only when creating a
        // script and only when it differs from the current value; existing scripts keep their id
        // unchanged.
        if(params.newScript && RestUtils.isParameterSet(params.externalId) &&
                !params.externalId.equals(script.getExternalId()))
        {
            final UUID itemId =  script.getItemId();
            ArtifactExternalIdConstraint testexecutionScriptExternalIdConstraint = new ArtifactExternalIdConstraint(
                    rSvc,(ITransactionService) getService(ITransactionService.class),script.getItemType())
            {

                @Override
                public String getExternalId(IItemHandle handle) throws TeamRepositoryException {
                        IVersionedExecutionScript duplicatedVExecutionScript = (IVersionedExecutionScript) rSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);
                        IExecutionScript duplicatedExecutionScript = (IExecutionScript) rSvc.fetchItem(duplicatedVExecutionScript.getExecutionScript(), IRepositoryItemService.COMPLETE);
                        return duplicatedExecutionScript.getExternalId();
                }

                @Override
                public IItemHandle[] findInRepository(boolean includeArchived)throws TeamRepositoryException {
                    return ManualExecutionScriptRestService.this.getExecutionScriptService().findDuplicateExecutionScriptsWithExternalIdAsVersionableInAllConfigurations(projectArea, itemId,params.externalId,false);
                }
            };
            String externalId = testexecutionScriptExternalIdConstraint.assertExternalId(params.externalId);
            script.setExternalId(externalId);
        }
        IProjectAreaHandle projectAreaHandle = ProcessUtil.getProjectAreaHandle((IRepositoryItemService) getService(IRepositoryItemService.class),
            processArea);
        // Any invalid stored state is repaired before the requested state is applied, so setState
        // always starts from a state the workflow knows.
        fixupInvalidState(script, projectAreaHandle, IWorkflowService.WorkflowType.TESTSCRIPT.name());
        setState(projectAreaHandle, script, params.state, IWorkflowService.WorkflowType.TESTSCRIPT, params.isWebUI);
        autoLockIfNecessary(processArea, script, originalState, params.state,
            PlanningPackage.eINSTANCE.getExecutionScript_Locked());

        if (RestUtils.isParameterSet(params.ownerId))
        {
            script.setOwner((IContributorHandle) getItemHandle(IContributor.ITEM_TYPE,
                params.ownerId));
        }
        else if(script.isNewItem())
        {
            script.setOwner((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null));
        }
        
        // Archive and built-in variable flags are always overwritten from the request, so a
        // request that leaves them out clears them.
        script.setArchived(params.archive);
        script.setIncludeBuiltInVars(params.includeBuiltinVars);

        IColumnMappingService columnMapper = (IColumnMappingService) getService(IColumnMappingService.class);
        if (params.categories != null)
        {
            columnMapper.replaceCategoriesCollection(script, IColumnMappingService.ArtifactType.TESTSCRIPT, projectAreaHandle,
                params.categories, params.sortableCategories);
        }
        else
        {
            if(params.newScript)
            {
            columnMapper.setDefaultCategories(script, IColumnMappingService.ArtifactType.TESTSCRIPT, projectArea);
            }
            // Required categories are enforced on every update that sends no categories, except
            // when a script is first created through keyword creation.
            if(!(params.newScript && params.isKeywordCreation))
            {
                columnMapper.assertRequiredCategoriesAreSet(script, IColumnMappingService.ArtifactType.TESTSCRIPT,
                        projectAreaHandle);
            }
        }

        if (RestUtils.isParameterSet(params.variableJson))
        {
            // The first argument replaces the variable map unless appendVariableMap asks to merge
            // into it.
            ExecutionVariableUtil.fromJsonToVariableMap(!params.appendVariableMap,
                script.getVariableMap(), params.variableJson);
            ExecutionVariableUtil.findDuplicateForExecutionVariable(script, rSvc);
        }
        // Clearing runs before the add, modify and remove steps, so a request can clear all
        // project variables and add new ones in a single save.
        if (params.removeAllProjectExecutionVariable)
        {
            script.getExecutionVariables().clear();
        }
        if (RestUtils.isParameterSet(params.addedProjectVariableJson))
        {
            ExecutionVariableUtil.addProjectVariableToArtifact(script,
                params.addedProjectVariableJson, rSvc);
        }
        if (RestUtils.isParameterSet(params.modifiededProjectVariableJson))
        {
            ExecutionVariableUtil.modifyProjectVariableInArtifact(script,
                params.modifiededProjectVariableJson, rSvc);
        }
        if (RestUtils.isParameterSet(params.removedProjectVariableJson))
        {
            ExecutionVariableUtil.removeProjectVariableFromArtifact(script,
                params.removedProjectVariableJson, rSvc);
        }
        // Inherits only the listed execution variables from the parent script, and only when both
        // the parent id and the variable ids are given.
        if (RestUtils.isParameterSet(params.parentScriptItemId)
        		&& RestUtils.isParameterSet(params.parentScriptExecutionVariableItemIds))
        {
            IManualExecutionScriptHandle parentScriptH = (IManualExecutionScriptHandle) IManualExecutionScript.ITEM_TYPE.createItemHandle(
                    UUID.valueOf(params.parentScriptItemId), null);
            IManualExecutionScript parentScript = (IManualExecutionScript) rSvc.fetchItem(parentScriptH, null);
        	ExecutionVariableUtil.addProjectVariableToArtifactfromParent(script, params.parentScriptExecutionVariableItemIds, parentScript.getExecutionVariables(),rSvc);
        }
        List<ISection> sections = script.getManualScriptSections();
        // if there is no section on manual execution script, we add it from template defaults
        if (sections == null || sections.isEmpty()) {
        	ITemplate template = manualSvc.getTemplateFromScript(script);
        	List<ISection> defaultSections = manualSvc.getSectionFromScriptTemplate(template);
        	script.getManualScriptSections().addAll(defaultSections);
        }
        if (RestUtils.isParameterSet(params.sectionJsonString)) {
        	JSONArray jsonArray = JSONUtil.toJSONArray(params.sectionJsonString);
        	// Each JSON entry updates or adds one section in the script's own list, so later
        	// entries see the changes made by earlier ones.
        	JSONObject[] jObjects = (JSONObject[])jsonArray.toArray(new JSONObject[jsonArray.size()]);
        	for (JSONObject sectionJSON : jObjects) {
        		processSections(processArea, script.getManualScriptSections(), sectionJSON, "com.ibm.rqm.planning.editor.manualtestscript");
        	}
        }
        if (RestUtils.isParameterSet(params.sectionsRemoved)) {
        	// Removal runs after the section updates, so a section that is both updated and
        	// removed in one request ends up removed.
        	String[] sectionsRemoved = params.sectionsRemoved.split(",");
        	removeSections(script.getManualScriptSections(), sectionsRemoved);
        }
        // Uses the list captured before template defaults, section updates and removals, so an
        // empty script section list here skips the whole ordering block even when sections were
        // added since. Ids in sectionsOrder that match no section are looked up as template
        // sections and appended before sorting.
        if (params.sectionsOrder != null && !sections.isEmpty()) {
        	List<com.ibm.rqm.template.common.ISection> missingSection = new ArrayList<com.ibm.rqm.template.common.ISection>();
        	List<String> sctionOrders = Arrays.asList(params.sectionsOrder.split(","));
        	for (Iterator<String> it = sctionOrders.iterator(); it.hasNext();) {
        		String sectionId = it.next();
        		boolean found = false;
        		for (Iterator<ISection> i = sections.iterator(); i.hasNext();) {
        			ISection section = i.next();
        			if (sectionId.equals(section.getId())) {
        				found = true;
        				break;
        			}
        		}
        		if (!found) {
        			ITemplateSectionRestService.GetSectionParms getparams = new ITemplateSectionRestService.GetSectionParms();
        			getparams.id = sectionId;
        			getparams.processAreaUUID = processArea.getItemId().getUuidValue();
        			Section[] sectionsWithId = ((ITemplateSectionRestService) getService(ITemplateSectionRestService.class))
        					.getSections(getparams);
        			// A template section is added only when exactly one match is found; ids with
        			// no match or several matches are dropped without error.
        			if (null != sectionsWithId && sectionsWithId.length == 1) {
                        IItemType iItemType = IItemType.IRegistry.INSTANCE.getItemType("StaticSection", "com.ibm.rqm.template");
        				ISectionHandle sectionH = (ISectionHandle) iItemType.createItemHandle(
										        						UUID.valueOf(sectionsWithId[0].getItemId()),
        																null);
        				com.ibm.rqm.template.common.ISection templateSection = (com.ibm.rqm.template.common.ISection) rSvc.fetchItem(sectionH, null);
        				missingSection.add(templateSection);
        			}
                }
        	}
        	Section[] sectionDTOs = ((ITemplateSectionRestService) getService(ITemplateSectionRestService.class))
        			.toDTO(missingSection.toArray(new com.ibm.rqm.template.common.ISection[missingSection
        					.size()]), null, false);
            for (Section defaultSection : sectionDTOs) {
                String sectionId =  defaultSection.getId();
                // create a new section object based on a default from the template, set its id accordingly
                ISection section = (ISection) ISection.HELPER_TYPE.createHelper();
                section.setId(sectionId);
                section.setName(defaultSection.getName());
                section.setDescription(defaultSection.getDescription());
                section.getArtifactAttributes().clear();
                List<ArtifactAttribute> sectionArtifactAttributes = defaultSection.getArtifactAttributes();
                for (ArtifactAttribute artifactAttribute : sectionArtifactAttributes)
                {
                    IArtifactAttribute attribute = (IArtifactAttribute) IArtifactAttribute.HELPER_TYPE.createHelper(); 
                	if(artifactAttribute.getCustomAttribute() != null){
                		ICustomAttributeHandle customAttributeHandle = (ICustomAttributeHandle)ICustomAttribute.ITEM_TYPE.createItemHandle(UUID.valueOf(artifactAttribute.getCustomAttribute().getItemId()), null);
                    	attribute.setCustomAttribute(customAttributeHandle);
                	}else{
                		attribute.setPredefinedAttributeId(artifactAttribute.getPredefinedAttribute().getId());
                	}
                	section.getArtifactAttributes().add(attribute);
                }
                List attributes = defaultSection.getAttributes();
        		Iterator iterator = attributes.iterator();
        		while (iterator.hasNext()) {
        			Attribute attribute = (Attribute) iterator.next();
        			// Only GRID attributes get a type property; the template configuration data is
        			// wrapped as the grid column names, for example data [a,b] becomes content
        			// {"columnNames":[a,b]}.
        			if (attribute.getAttributeType().toString()
        					.equalsIgnoreCase("GRID")) {
        				// set type grid
        				IPropertyEntry prop = (IPropertyEntry) IPropertyEntry.HELPER_TYPE
        						.createHelper();
        				prop.setKey("type");
        				prop.setValue(attribute.getAttributeType().toString());
        				prop.setPropertyType("string");
        				section.getProperties().add(prop);
        				// set content
        				String configData = defaultSection.getConfigurationData();
        				if (configData != null
        						&& configData.trim().length() > 0) {
        					IContent content = createIContentObject("{\"columnNames\":"+ configData + "}",
        							"text/plain");
        					section.setContent(content);
        				}
        			}
        		}

                // add this new section to the section collection
                sections.add(section);
            }
            // Sorting comes last so that the template sections just added take their place in the
            // requested order.
            sortSections(sections, params.sectionsOrder);
        }

        

        if(RestUtils.isParameterSet(params.sectionArtifactAttributeJsonString)){
            List<ISection> scriptSections = script.getManualScriptSections();
            JSONArray sectionArtifactAttributeJsonArray = JSONUtil
                    .toJSONArray(params.sectionArtifactAttributeJsonString);
            JSONObject[] sectionArtifactAttributeJsonObjects = (JSONObject[]) sectionArtifactAttributeJsonArray
                    .toArray(new JSONObject[sectionArtifactAttributeJsonArray.size()]);
            for (JSONObject sectionAttributeObj : sectionArtifactAttributeJsonObjects)
            {

                com.ibm.rqm.template.common.ISection templateSection = null;
                Object sectionItemId = sectionAttributeObj.get("itemId");
                // The itemId field takes priority; the id is only looked up through the template
                // section service when no itemId is present, and an unresolved section is skipped.
                if(sectionItemId != null){
                    IItemType iItemType = IItemType.IRegistry.INSTANCE.getItemType("StaticSection", "com.ibm.rqm.template");
                    ISectionHandle sectionH = (ISectionHandle) iItemType.createItemHandle(UUID.valueOf(sectionItemId.toString()),
                            null);                                      
                    templateSection=(com.ibm.rqm.template.common.ISection) rSvc.fetchItem(sectionH, null);
                }else{
                    Object id = sectionAttributeObj.get("id");
                    if(id != null){
                        ITemplateSectionRestService.GetSectionParms getparams = new ITemplateSectionRestService.GetSectionParms();
                        getparams.id = (String) id;
                        getparams.processAreaUUID = processArea.getItemId().getUuidValue();
                        Section[] sectionsWithId = ((ITemplateSectionRestService) getService(ITemplateSectionRestService.class))
                                .getSections(getparams);
                        if (null != sectionsWithId && sectionsWithId.length == 1) {
                            IItemType iItemType = IItemType.IRegistry.INSTANCE.getItemType("StaticSection", "com.ibm.rqm.template");
                            ISectionHandle sectionH = (ISectionHandle) iItemType.createItemHandle(
                                                                    UUID.valueOf(sectionsWithId[0].getItemId()),
                                                                    null);                                      
                            templateSection=(com.ibm.rqm.template.common.ISection) rSvc.fetchItem(sectionH, null);
                        }
                        
                    }
                }
                
                
                
                if(templateSection != null){
                    // get actual section to be save
                    ISection section = null;
                    boolean found = false;
                    // Template sections with no matching section on the script are skipped without
                    // error.
                    for (ISection scriptSection : scriptSections)
                    {
                        if(scriptSection.getId().equals(templateSection.getId())){
                            section = scriptSection;
                            found = true;
                            break;
                        }
                    }
                    if(found){
                        List<String> predefinedAttributeIdList = new ArrayList<String>();
                        // Only the built-in manual step section accepts predefined attribute ids;
                        // in any other section every id is treated as a custom attribute item id
                        // and must parse as a UUID.
                        if(section.getId().equals("com.ibm.rqm.planning.editor.section.testScript.manual")){
                            predefinedAttributeIdList = PlanningRestUtil.getPredefinedAttributeForManualStep();
                        }
                        // Assumes every entry has a sectionArtifactAttributeIds array; if it is
                        // missing, this throws.
                        JSONArray artifactAttributeJsonArray = (JSONArray) sectionAttributeObj
                                .get("sectionArtifactAttributeIds");
                        JSONObject[] artifactAttributeJsonObjects = (JSONObject[]) artifactAttributeJsonArray
                                .toArray(new JSONObject[artifactAttributeJsonArray.size()]);
                        // The existing attribute list is replaced only when the request sends at
                        // least one attribute, so an empty array leaves the section's current
                        // attributes unchanged.
                        if(artifactAttributeJsonObjects != null && artifactAttributeJsonObjects.length > 0){
                            section.getArtifactAttributes().clear();
                        }
                        for (JSONObject attributeObj : artifactAttributeJsonObjects)
                        {
                            IArtifactAttribute attribute = (IArtifactAttribute) IArtifactAttribute.HELPER_TYPE.createHelper();
                            String id = (String) attributeObj.get("id");
                            if(predefinedAttributeIdList.contains(id)){
                                attribute.setPredefinedAttributeId(id);
                            }else {
                                ICustomAttributeHandle customAttributeHandle = (ICustomAttributeHandle) ICustomAttribute.ITEM_TYPE.createItemHandle(
                                                        UUID.valueOf(id), null);
                                // A custom attribute id that does not exist aborts the whole save
                                // with an exception rather than being skipped, so no partial
                                // attribute list is kept.
                                if (rSvc.itemExists(customAttributeHandle))
                                {
                                    attribute.setCustomAttribute(customAttributeHandle);
                                }
                                else
                                {
                                    throw new TeamRepositoryException(com.ibm.rqm.template.service.internal.rest.Messages.getClientString(
                                                    "Planning_TemplateRestService_9", new String[]
                                                    { id }));
                                }
                            }
                            section.getArtifactAttributes().add(attribute);
                        }
                    }
                }
                
            }
        }
        
        

        // Step sources are tried in order: explicit elements, test case design HTML (new scripts
        // only, replacing any existing elements and keywords), then a saved draft; at most one of
        // them is used.
        if (RestUtils.isParameterSet(params.elementsJsonString))
        {

            scriptSteps
                .addAll(processScriptElementCommand(params.elementsJsonString, params.isWebUI,
                    vScript, script, projectAreaHandle, auditEvents, params));
        }
        else if (params.newScript && RestUtils.isParameterSet(params.testCaseDesignHTML))
        {

            script.getElements().clear();
            script.getUsedKeywords().clear();
            scriptSteps.addAll(convertTestCaseDesignToScriptElements(vScript,
                params.testCaseDesignHTML, params.dictionaryJsonString, projectAreaHandle));
        }
        else if (RestUtils.isParameterSet(params.draftId))
        {

            scriptSteps.addAll(getScriptStepsFromDraftItem(vScript, script, projectAreaHandle));
        }

        // Keywords are updated from the steps collected here; the list the caller passes in is
        // also filled with those steps for its own use.
        updateExeScriptkeywords(script, scriptSteps);

        // Clearing the datapool selection takes priority over setting new criteria in the same
        // request.
        if (params.clearDatapoolSelectionCriteria)
        {
            script.setDatapoolRecordSelectionCriteria(null);
        }
        else if(RestUtils.isParameterSet(params.datapoolVariableItemId) && RestUtils.isParameterSet(params.value) && RestUtils.isParameterSet(params.datapoolItemId)){
        	final IDatapoolRecordSelectionRestService drsSvc = (IDatapoolRecordSelectionRestService) getService(IDatapoolRecordSelectionRestService.class);
        	IDatapoolRecordSelectionCriteriaHandle drsHandle = drsSvc.postDatapoolRecordSelectionCriteria(params.datapoolItemId, params.datapoolVariableItemId, params.value);
        	script.setDatapoolRecordSelectionCriteria(drsHandle);
        }
        
        if (params.customAttributesJson != null){
        	processCustomAttributes(script, params.customAttributesJson);
        }

        // The updated working copy is attached back to the versioned wrapper, and the wrapper is
        // what the caller saves.
        vScript.setExecutionScript(script);
        return vScript;
    }

}
