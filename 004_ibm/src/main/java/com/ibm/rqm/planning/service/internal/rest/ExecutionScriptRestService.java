/*
 * Creates, updates and archives execution scripts, both manual and remote, on behalf of REST
 * callers. postExecutionScript first resolves the project area and an optional team area as the
 * process context. It then creates a new script, or loads working copies of an existing script and
 * its versioned wrapper. Next it checks save permissions, applies each parameter that was
 * supplied, and saves through the manual or generic script service. Remote scripts get their
 * adapter properties afterwards and are saved once at the end. postArchiveExecutionScript switches
 * the archived flag and reports stale-data conflicts with the last modifier's name and how long
 * ago the change was made.
 */
package com.ibm.rqm.planning.service.internal.rest;

import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.planning.common.IArtifactAttribute;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.ICustomAttributeHandle;
import com.ibm.rqm.planning.common.IDatapoolRecordSelectionCriteriaHandle;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IExecutionScriptHandle;
import com.ibm.rqm.planning.common.IExecutionVariableInArtifact;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.ISectionEnabledItem;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptService;
import com.ibm.rqm.planning.common.service.IRemoteExecutionScriptService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.planning.common.service.rest.IDatapoolRecordSelectionRestService;
import com.ibm.rqm.planning.common.service.rest.IExecutionScriptRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.editor.dto.Section;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.planning.service.utils.ArtifactExternalIdConstraint;
import com.ibm.rqm.planning.service.utils.ExecutionVariableUtil;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.factory.ProjectAreas;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.rqm.template.common.ISectionHandle;
import com.ibm.rqm.template.common.ITemplate;
import com.ibm.rqm.template.common.ITemplateHandle;
import com.ibm.rqm.template.common.service.ITemplateSectionRestService;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.workitem.common.internal.model.DefaultModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Adds the execution-script handling on top of TestArtifactRestCommon, and overrides findSection,
 * getItemName and getId for the shared section and naming logic.
 */
public class ExecutionScriptRestService extends TestArtifactRestCommon implements IExecutionScriptRestService {

	/**
	 * Looks the service up again on every call instead of caching it in a field.
	 */
	private IRepositoryItemService getRepositoryItemService() {
		return (IRepositoryItemService) getService(IRepositoryItemService.class);
	}

	/* (non-Javadoc)
	 * @see com.ibm.rqm.planning.common.service.rest.IExecutionScriptRestService#postExecutionScript(com.ibm.rqm.planning.common.service.rest.IExecutionScriptRestService.ParamsPostExecutionScript)
	 */
	public IVersionedExecutionScript postExecutionScript(IExecutionScriptRestService.ParamsPostExecutionScript params)
			throws TeamRepositoryException {

		// Returns the saved versioned script, except in the create path with a remote script,
		// where the returned wrapper is the one saved at the end. The local variables stay
		// request-scoped, so no state is shared between calls.
		IExecutionScriptService   executionScriptService           = (IExecutionScriptService) getService(IExecutionScriptService.class);
		IRemoteExecutionScriptService remoteScriptService          = (IRemoteExecutionScriptService) getService(IRemoteExecutionScriptService.class);
		IManualExecutionScriptService manualScriptService          = (IManualExecutionScriptService) getService(IManualExecutionScriptService.class);
		IPermissionService            permissionService            = (IPermissionService) getService(IPermissionService.class);
		IRepositoryItemService repositoryItemService = getRepositoryItemService();

		// Lookup the project area handle
		if ( !RestUtils.isParameterSet(params.projectAreaItemId)){
			// The project area id is mandatory; without it nothing is created, fetched or checked.
			throw new TeamRepositoryException(Messages.getClientString("Planning_ProjectAreaNotProvided"));
		}
		// Only builds a handle from the id; the project area is not read here.
		IProjectAreaHandle projectArea = ProjectAreas.makeHandle(params.projectAreaItemId);

		// Check for a team area handle, if we weren't given one, use the project area itself
		IProcessAreaHandle processContext = projectArea;
        // A team area, when given, replaces the project area as the process context for creation,
        // process-area assignment and every permission check. The project area itself still drives
        // workflow state, external id uniqueness, custom attributes and categories.
        if ( RestUtils.isParameterSet( params.teamArea )) {
            processContext = (IProcessAreaHandle) getItemHandle(ITeamArea.ITEM_TYPE, params.teamArea);
        }

        // Each path below sets both variables before they are used: vScript is the versioned
        // wrapper and script is the editable script it points to.
        IVersionedExecutionScript vScript = null;
        IExecutionScript script = null;
        if (params.newScript) { // create a new script
			// Remote scripts are created with a null third argument, while manual scripts take
			// only name, type and context.
			if (params.isRemote) {
				vScript = remoteScriptService.createExecutionScript(params.name, params.type, null,
					  processContext);
			} else {
				vScript = manualScriptService.createExecutionScript(params.name, params.type, processContext);
			}

			// Set this to the variable for the rest of method
			script = (IExecutionScript) vScript.getExecutionScript().getFullState();

            // The originator defaults to the authenticated user when no originator id is passed.
            if (RestUtils.isParameterSet(params.originatorId)) {
                script.setOriginator((IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, params.originatorId));
            } else {
                script.setOriginator( getAuthenticatedContributor() );
            }

			// Only a new script gets its process area here; the update branch sets it after
			// loading.
			script.setProcessArea(processContext);

			if (!params.isRemote) {
				// Only manual scripts carry a template. The template state id is the one passed in
				// or, failing that, the template's current state.
				if (RestUtils.isParameterSet(params.templateItemId)) {

			        // get template handle
					ITemplateHandle templateH = (ITemplateHandle) ITemplate.ITEM_TYPE.createItemHandle(UUID.valueOf(params.templateItemId), null);
					((IManualExecutionScript) script).setTemplate(templateH);

					// set the state id to the provided value or template current state
					if (RestUtils.isParameterSet(params.templateStateId)) {
						((IManualExecutionScript) script).setTemplateStateId(UUID.valueOf(params.templateStateId));
					} else {
						// The complete template is fetched only to read its current state id.
						ITemplate template = (ITemplate) getItemService()
								.fetchItem(templateH, IRepositoryItemService.COMPLETE);
						((IManualExecutionScript) script).setTemplateStateId(template.getStateId());
					}
				}
			}
		} else {
			// The item id may name either the remote script itself or its versioned wrapper.
			// getUnknownItemTypeItem fetches whichever it is, and the type check picks how to
			// reach the other half.
			if (params.isRemote) { // update a remote script
				IItemHandle itemHandle = getItemHandle(IRemoteExecutionScript.ITEM_TYPE, params.itemId, params.stateId);
					IItem item = getUnknownItemTypeItem(itemHandle);
					// The id named the script: its working copy is taken, and the current
					// versioned state is looked up from it.
					if (item.getItemType().equals(IRemoteExecutionScript.ITEM_TYPE)) {
					script = (IRemoteExecutionScript) item.getWorkingCopy();
						vScript = (IVersionedExecutionScript) executionScriptService
								.findVersionedTestScriptCurrentState((IExecutionScriptHandle) script, true)
								.getWorkingCopy();
				} else {
					// The id named the wrapper: its script handle is rebuilt with the requested
					// state id and fetched complete, so both halves become working copies.
					vScript = (IVersionedExecutionScript) item.getWorkingCopy();
					itemHandle = vScript.getExecutionScript();
					itemHandle = getItemHandle(IRemoteExecutionScript.ITEM_TYPE, itemHandle.getItemId().getUuidValue(), params.stateId);
					item = repositoryItemService.fetchItem( itemHandle, IRepositoryItemService.COMPLETE);
					script = (IRemoteExecutionScript) item.getWorkingCopy();
					}
            } else { // update a manual script
				// Same resolution as for remote scripts, using the manual script item type.
				IItemHandle itemHandle = getItemHandle(IManualExecutionScript.ITEM_TYPE, params.itemId, params.stateId);
				IItem item = getUnknownItemTypeItem(itemHandle);
				if (item.getItemType().equals(IManualExecutionScript.ITEM_TYPE)) {
					script = (IManualExecutionScript) item.getWorkingCopy();
					vScript = (IVersionedExecutionScript) executionScriptService
							.findVersionedTestScriptCurrentState((IExecutionScriptHandle) script, true)
							.getWorkingCopy();
				} else {
					vScript = (IVersionedExecutionScript) item.getWorkingCopy();
					itemHandle = vScript.getExecutionScript();
					itemHandle = getItemHandle(IManualExecutionScript.ITEM_TYPE, itemHandle.getItemId().getUuidValue(), params.stateId);
					item = repositoryItemService.fetchItem( itemHandle,	IRepositoryItemService.COMPLETE);
					script = (IManualExecutionScript) item.getWorkingCopy();
				}
            }

			// Moves the loaded script into the resolved context before the state-only shortcut
			// below, so even that save carries the new process area.
			script.setProcessArea(processContext);

			// A state-only increment saves the script as it was loaded, with only the process area
			// changed. It checks the edit permission and returns before name, state, variables and
			// sections are applied.
			if (params.incrementStateOnly) {
				permissionService.assertPermissionProcessAreaHandle(processContext, "com.ibm.rqm.planning.testscript.save", "edit");
				vScript.setExecutionScript((IExecutionScriptHandle) script);
				// The saved wrapper is returned directly, so the remaining parameters are ignored
				// for a state-only increment.
				vScript = executionScriptService.saveExecutionScript(vScript);
				return vScript;
			}

			// Creating a section that does not exist yet requires the section permission
			if (!params.isRemote && RestUtils.isParameterSet(params.sectionJsonString)) {
				// Each section entry is checked against the script's sections, or against the
				// template's sections when the script has none (see findSection).
				JSONArray jsonArray = JSONUtil.toJSONArray(params.sectionJsonString);
				JSONObject[] jObjects = (JSONObject[]) jsonArray.toArray(new JSONObject[jsonArray.size()]);

				for (JSONObject sectionJSON : jObjects) {
					String sectionId = (String) sectionJSON.get("id");
					ISection section = findSection((ISectionEnabledItem) script, sectionId);
					if (section == null) {
						permissionService.assertPermissionProcessAreaHandle(processContext, "com.ibm.rqm.planning.testscript.save", "create section");
						// One missing section is enough to require the permission, so the scan
						// stops at the first one.
						break;
					}
				}
			}
        }

		// Removing sections needs the section permission, for a new script as for an existing one
		if (!params.isRemote && RestUtils.isParameterSet(params.sectionsRemoved)) {
			// Checked before the general create/edit permission; a failed assertion ends the
			// request before any attribute is changed.
			permissionService.assertPermissionProcessAreaHandle(processContext, "com.ibm.rqm.planning.testscript.save", "removesection");
		}

		// At this point we have a script to create or update, the project area handle and a process context
		
		permissionService.assertPermissionProcessAreaHandle(processContext, "com.ibm.rqm.planning.testscript.save", params.newScript ? "create" : "edit");
		// Applied on every call: the archive value in the request overwrites the script's current
		// flag on both create and update.
		script.setArchived(params.archive);

		// change location if a team area was given
		if ( RestUtils.isParameterSet( params.teamArea ))
		{
            // Only the wrapper is moved here; the script itself already received the context in
            // both branches above.
            vScript.setProcessArea(processContext);
		}

		// Left unchanged unless the parameter is set.
		if (RestUtils.isParameterSet(params.includeBuiltinVars)) {
			script.setIncludeBuiltInVars(params.includeBuiltinVars);
		}
		if (RestUtils.isParameterSet(params.name)) {
			// Leading and trailing blanks are dropped. For example, "  Login  " becomes "Login",
			// and no setter is called when the script is already named "Login".
			String trimmed = params.name.trim();
			if (!trimmed.equals(script.getName())) {
				script.setName(trimmed);
			}
		}

		// Unlike name, description is checked only for null, so any non-null value, once trimmed,
		// replaces the current one.
		if (params.description != null) {
			script.setDescription(params.description.trim());
		}

		// Workflow state is resolved against the project area's test script workflow, not the team
		// area.
		setState(projectArea, script, params.state,	IWorkflowService.WorkflowType.TESTSCRIPT, params.isWebUI );

		// An external id is applied only when creating, and only when it differs from what the new
		// script already holds. The anonymous constraint supplies the lookups that
		// assertExternalId uses to detect duplicates.
		if (params.newScript && RestUtils.isParameterSet(params.externalId) && !(params.externalId.equals(script.getExternalId()))) {
			// Captured as final so the anonymous constraint class can use it.
			final UUID itemId = script.getItemId();
			ArtifactExternalIdConstraint testexecutionScriptExternalIdConstraint = new ArtifactExternalIdConstraint(repositoryItemService, (ITransactionService) getService(ITransactionService.class),  script.getItemType()) {
				@Override
				public String getExternalId(IItemHandle handle)	throws TeamRepositoryException {

					// Duplicates are found as versioned wrappers, but the external id lives on the
					// script, so both the wrapper and its script are fetched.
					IVersionedExecutionScript duplicatedVExecutionScript = (IVersionedExecutionScript) repositoryItemService.fetchItem(handle,	IRepositoryItemService.COMPLETE);
					
					IExecutionScript duplicatedExecutionScript = (IExecutionScript)repositoryItemService.fetchItem(duplicatedVExecutionScript.getExecutionScript(),	IRepositoryItemService.COMPLETE);
					return duplicatedExecutionScript.getExternalId();
				}

				@Override
				public IItemHandle[] findInRepository(boolean includeArchived)	throws TeamRepositoryException {
					// Searches every configuration of the project area for versioned scripts with
					// the requested external id, passing this script's item id along.
					return executionScriptService.findDuplicateExecutionScriptsWithExternalIdAsVersionableInAllConfigurations(projectArea, itemId, params.externalId, false);
				}
			};

			// The value returned by the constraint, not the raw parameter, is what gets stored.
			String externalId = testexecutionScriptExternalIdConstraint.assertExternalId(params.externalId);

			script.setExternalId(externalId);
		}

        // An explicit owner id always wins. Otherwise only a new item gets the null-contributor
        // handle; an existing script keeps its owner.
        if (RestUtils.isParameterSet(params.ownerId)) {
            script.setOwner((IContributorHandle)getItemHandle(IContributor.ITEM_TYPE, params.ownerId));
        } else if (script.isNewItem()) {
            script.setOwner((IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(
                    DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null));
        }

		// replace variable map
		if (RestUtils.isParameterSet(params.variableJson)) {
			// The map is replaced unless appendVariableMap is true, in which case the parsed
			// variables are merged into the existing map.
			ExecutionVariableUtil.fromJsonToVariableMap(params.appendVariableMap == false, script.getVariableMap(),
					params.variableJson);

			// Set the Project Variable if there is a ProjectVariableReference in the VariableDetail.
			ExecutionVariableUtil.findDuplicateForExecutionVariable((IExecutionVariableInArtifact) script, repositoryItemService);

		}
		// Runs before the add, modify and remove steps, so one request can clear the project
		// variables and add a fresh set.
		if (params.removeAllProjectExecutionVariable) {
			script.getExecutionVariables().clear();
		}

		// Add, modify and remove are applied in that order, each only when its JSON parameter is
		// set.
		if (RestUtils.isParameterSet(params.addedProjectVariableJson)) {
			ExecutionVariableUtil.addProjectVariableToArtifact((IExecutionVariableInArtifact) script, params.addedProjectVariableJson,
					repositoryItemService);

		}

		// Changes project variables already attached to the script.
		if (RestUtils.isParameterSet(params.modifiededProjectVariableJson)) {

			ExecutionVariableUtil.modifyProjectVariableInArtifact((IExecutionVariableInArtifact) script, params.modifiededProjectVariableJson,
					repositoryItemService);
		}

		// Detaches the listed project variables from the script.
		if (RestUtils.isParameterSet(params.removedProjectVariableJson)) {

			ExecutionVariableUtil.removeProjectVariableFromArtifact((IExecutionVariableInArtifact) script, params.removedProjectVariableJson,
					repositoryItemService);
		}


		// A null check rather than isParameterSet, so any non-null value, even one with no
		// attributes, reaches the replacement.
		if (params.customAttributesJson != null) {
			// Replace the custom attributes on the script.
			processCustomAttributes(script, params.customAttributesJson, (ICustomAttributeRestService) getService(ICustomAttributeRestService.class), projectArea);
		}
		
		// Categories/Columns
		if ( params.categories != null) {
			// add/replace/remove categories
			IColumnMappingService columnMapper = (IColumnMappingService) getService(IColumnMappingService.class);
			// Adds, replaces or removes category values for the test script artifact type in the
			// project area, including the sortable categories.
			columnMapper.replaceCategoriesCollection(script, IColumnMappingService.ArtifactType.TESTSCRIPT, projectArea,
					params.categories, params.sortableCategories);
		}
		
		// Manual-only handling: datapool selection, sections and section attributes.
		if (!params.isRemote) {
			// A record selection criterion is created only when the datapool, its variable and the
			// value are all given; its handle is then linked to the script.
			if (RestUtils.isParameterSet(params.datapoolVariableItemId) && RestUtils.isParameterSet(params.value)
					&& RestUtils.isParameterSet(params.datapoolItemId)) {
				IDatapoolRecordSelectionRestService drsSvc = (IDatapoolRecordSelectionRestService) getService(
						IDatapoolRecordSelectionRestService.class);

				IDatapoolRecordSelectionCriteriaHandle drsHandle = drsSvc.postDatapoolRecordSelectionCriteria(
						params.datapoolItemId, params.datapoolVariableItemId, params.value);

				// lets set it on the script
				((IExecutionScript) script).setDatapoolRecordSelectionCriteria(drsHandle);
			}

			// Non-remote requests reach this point with a manual script from either the create
			// branch or the update branch.
			IManualExecutionScript manualScript = (IManualExecutionScript)script;
			
			// Section entries are applied in array order against the script's own section list,
			// under the manual test script editor id.
			if (RestUtils.isParameterSet(params.sectionJsonString)) {
				JSONArray jsonArray = JSONUtil.toJSONArray(params.sectionJsonString);
				JSONObject[] jObjects = (JSONObject[]) jsonArray
						.toArray(new JSONObject[jsonArray.size()]);

				for (JSONObject sectionJSON : jObjects) {
				    processSections(processContext, manualScript.getManualScriptSections(), sectionJSON, "com.ibm.rqm.planning.editor.manualtestscript");
				}
			}
			
			if (RestUtils.isParameterSet(params.sectionsRemoved) ){
			    // Section ids arrive as one comma-separated string, for example "a,b" removes two
			    // sections.
			    String[] sectionsRemoved = params.sectionsRemoved.split(",");
			    removeSections(manualScript.getManualScriptSections(), sectionsRemoved);
			}
			 
			// Ensure script has at least one section
			List<ISection> sections = manualScript.getManualScriptSections();
			// A script left without sections gets its template's sections appended; if no template
			// resolves, the list stays empty.
			if (sections == null || sections.isEmpty()) {
	            
				ITemplate template = manualScriptService.getTemplateFromScript(manualScript);
				if (template != null) {
					List<ISection> save_sections = new ArrayList<ISection>();
					List<ISection> sectionList = (List<ISection>) manualScriptService.getSectionFromScriptTemplate(template);            		
					if (sectionList != null){
						manualScript.getManualScriptSections().addAll(sectionList);
					}
				} 
			}

			// Reordering runs only when an order is supplied.
			if (params.sectionsOrder != null && !sections.isEmpty() ) {
				sortSections(sections, params.sectionsOrder);
			}

			// Each entry names a template section either directly by item id, or by section id
			// resolved through the template section REST service. The resolved section's artifact
			// attribute list on the script is then rebuilt.
			if (RestUtils.isParameterSet(params.sectionArtifactAttributeJsonString)) {
				List<ISection> scriptSections = ((IManualExecutionScript) script).getManualScriptSections();

				JSONArray sectionArtifactAttributeJsonArray = JSONUtil.toJSONArray(params.sectionArtifactAttributeJsonString);
				JSONObject[] sectionArtifactAttributeJsonObjects = (JSONObject[]) sectionArtifactAttributeJsonArray.toArray(new JSONObject[sectionArtifactAttributeJsonArray.size()]);

				for (JSONObject sectionAttributeObj : sectionArtifactAttributeJsonObjects) {
					com.ibm.rqm.template.common.ISection templateSection = null;
					Object sectionItemId = sectionAttributeObj.get("itemId");
					if (sectionItemId != null) {
						// The static section item type is looked up in the registry by name and
						// namespace to build a handle from a bare UUID.
						IItemType iItemType = IItemType.IRegistry.INSTANCE.getItemType(
								"StaticSection",
								"com.ibm.rqm.template");
						ISectionHandle sectionH = (ISectionHandle) iItemType
								.createItemHandle(UUID.valueOf(sectionItemId.toString()), null);

						templateSection = (com.ibm.rqm.template.common.ISection) repositoryItemService
								.fetchItem(sectionH, null);

					} else {
						Object id = sectionAttributeObj.get("id");
						if (id != null) {
							ITemplateSectionRestService.GetSectionParms getparams = new ITemplateSectionRestService.GetSectionParms();
							getparams.id = (String) id;
							getparams.processAreaUUID = params.projectAreaItemId;
							Section[] sectionsWithId = ((ITemplateSectionRestService) getService(
									ITemplateSectionRestService.class)).getSections(getparams);

							// The section id must match exactly one template section; with zero or
							// several matches the entry is skipped.
							if (sectionsWithId != null && sectionsWithId.length == 1) {
								IItemType iItemType = IItemType.IRegistry.INSTANCE.getItemType(
										"StaticSection",
										"com.ibm.rqm.template");
								ISectionHandle sectionH = (ISectionHandle) iItemType
										.createItemHandle(UUID.valueOf(sectionsWithId[0].getItemId()), null);

								templateSection = (com.ibm.rqm.template.common.ISection) repositoryItemService
										.fetchItem(sectionH, null);
							}
						}
					}

					// Template sections are matched to script sections by id; an entry whose
					// section is not on the script changes nothing.
					if (templateSection != null) {

						ISection section = null;
						boolean found = false;
						for (ISection scriptSection : scriptSections) {
							if (scriptSection.getId().equals(templateSection.getId())) {
								section = scriptSection;
								found = true;
								break;
							}
						}
						if (found) {
						    // Add support for special attributes
                            List<String> predefinedAttributeIdList = new ArrayList<String>();
                            // Only the manual-step section admits predefined attribute ids; for
                            // other sections every id is treated as a custom attribute UUID.
                            if (section.getId().equals(
                                    "com.ibm.rqm.planning.editor.section.testScript.manual")) {
                                predefinedAttributeIdList = PlanningRestUtil.getPredefinedAttributeForManualStep();
                            }							
							
							// The attribute list for this section, in the order the attributes
							// should appear.
							JSONArray artifactAttributeJsonArray = (JSONArray) sectionAttributeObj.get("sectionArtifactAttributeIds");
							JSONObject[] artifactAttributeJsonObjects = (JSONObject[]) artifactAttributeJsonArray.toArray(new JSONObject[artifactAttributeJsonArray.size()]);


							// An empty array leaves the existing attributes in place instead of
							// clearing them.
							if (artifactAttributeJsonObjects != null && artifactAttributeJsonObjects.length > 0) {
								section.getArtifactAttributes().clear();
							}

							for (JSONObject attributeObj : artifactAttributeJsonObjects) {
								// Each id becomes a new attribute helper: a predefined id is
								// stored as such, and anything else must parse as a custom
								// attribute UUID.
								IArtifactAttribute attribute = (IArtifactAttribute) IArtifactAttribute.HELPER_TYPE.createHelper();
								String id = (String) attributeObj.get("id");
								if (predefinedAttributeIdList.contains(id)) {
									attribute.setPredefinedAttributeId(id);
								} else {
									ICustomAttributeHandle customAttributeHandle = (ICustomAttributeHandle) ICustomAttribute.ITEM_TYPE.createItemHandle( UUID.valueOf(id), null);

									ICustomAttribute attribute1 = null;
									try {
										// Fetched only to confirm the custom attribute exists; a
										// missing one rejects the whole request with the id in the
										// message.
										attribute1 = (ICustomAttribute) repositoryItemService.fetchItem(customAttributeHandle, null );
									} catch (ItemNotFoundException e) { // custom attribute not found, reject the request
										throw new TeamRepositoryException( com.ibm.rqm.template.service.internal.rest.Messages.getClientString("Planning_TemplateRestService_9", new String[] { id }));
									}
									attribute.setCustomAttribute(customAttributeHandle);
								}
								section.getArtifactAttributes().add(attribute);
							}
						}
					}
				}

			}		
		
		}
		

		// Need to assign back to the versionable to work for both Manual and Remote
		vScript.setExecutionScript((IExecutionScriptHandle) script);

		// Only manual scripts are saved here. With element JSON, the elements are converted and
		// saved together with the script; otherwise the wrapper alone is saved.
		if (script instanceof IManualExecutionScript) {

			IManualExecutionScript manualScript = (IManualExecutionScript) script;

			if (RestUtils.isParameterSet(params.elementsJsonString)) {


				// Collects audit entries produced while the element commands are processed.
				List<String> auditEvents = new ArrayList<String>();

				// Process the JSON for the elements
				List<IExecutionElement2> scriptElement2s = processScriptElementCommand(params.elementsJsonString,
						params.isWebUI, vScript, manualScript, projectArea, auditEvents, null, null);

				//  save the object
				vScript = (IVersionedExecutionScript) manualScriptService.save(vScript,	(IManualExecutionScript) script, scriptElement2s);

			} else {
				//  save the object
				vScript = executionScriptService.saveExecutionScript(vScript);
			}
		}



		// Remote-only attributes are set after the wrapper already points at the script, and are
		// persisted by the single save at the end of this block.
		if (params.isRemote) {

			if (params.propertiesJson != null) {
				try {
					// Parsing happens before the clear. If any entry is rejected, the exception is
					// logged and the script keeps its previous properties.
					List<IPropertyEntry> properties = fromJSONString(params.propertiesJson);
					((IRemoteExecutionScript) script).getProperties().clear();
					((IRemoteExecutionScript) script).getProperties().addAll(properties);
				} catch (Exception e) {
					log.warn("cannot set properties for execution script", e); //$NON-NLS-1$
				}
			}

			// Set the remote properties

			if (RestUtils.isParameterSet(params.sharePrefix)) {
			    ((IRemoteExecutionScript) script).setSharePrefix(params.sharePrefix);
			}

			if (RestUtils.isParameterSet(params.relativePath)) {
			    ((IRemoteExecutionScript) script).setRelativePath(params.relativePath);
			}

			if (RestUtils.isParameterSet(params.fullPath)) {
			    ((IRemoteExecutionScript) script).setFullPath(params.fullPath);
			}

			if (RestUtils.isParameterSet(params.managedByAdapter)) {
			    ((IRemoteExecutionScript) script).setManagedByAdapter(params.managedByAdapter);
			}

			if (RestUtils.isParameterSet(params.adapterId)) {
			    ((IRemoteExecutionScript) script).setAdapterId(params.adapterId);
			}

			if (RestUtils.isParameterSet( params.favoriteMachineItemId)) {
				// The unassigned marker clears the favorite machine; any other value must parse as
				// a lab resource UUID.
				if (RestUtils.isUnassignedValue(params.favoriteMachineItemId, false)) {
				    ((IRemoteExecutionScript) script).setFavoriteMachine(null);	
				} else {
					// The machine id is turned into a lab resource handle without fetching the
					// resource.
					UUID machineItemId = UUID.valueOf(params.favoriteMachineItemId);
					LabResourceHandle machineH = (LabResourceHandle) ModeledItemTypes.LAB_RESOURCE_ITEM_TYPE.createItemHandle(machineItemId, null);
					((IRemoteExecutionScript) script).setFavoriteMachine(machineH);
				}

			}

			// Repoints the wrapper at the updated remote script working copy before saving it.
			vScript.setExecutionScript((IExecutionScriptHandle) script);
			// The return value of this save is kept, so the returned vScript reflects this save.
			vScript = executionScriptService.saveExecutionScript(vScript);

		}

		// For manual scripts this is the result of the save above; for remote scripts it is the
		// result of the final save.
		return vScript;
	}

	/**
	 * Looks up a section by id in the manual script's own sections. When the script has none, it
	 * searches the sections of the script's template instead and returns the first match, or null.
	 */
	@Override
	protected ISection findSection(ISectionEnabledItem item, String id) throws TeamRepositoryException {
		
		IManualExecutionScript testscript = (IManualExecutionScript)item;
		List<ISection> sections = testscript.getManualScriptSections();
		if (sections == null || sections.isEmpty()) {
			// The template fallback lets a new script, whose sections are not copied yet, still
			// answer existence checks.
			IManualExecutionScriptService msSvc = (IManualExecutionScriptService) getService(IManualExecutionScriptService.class);
			ITemplate template = msSvc.getTemplateFromScript(testscript);	
			sections = ((IManualExecutionScriptService) getService(IManualExecutionScriptService.class)).getSectionFromScriptTemplate(template);
		}
		for (ISection section : sections){
			if (section.getId().equals(id)){
				return section;
			}
		}

        return null;
	}
	
	/**
	 * Turns a JSON array of property objects into property entries, keeping their order; any
	 * invalid entry aborts the whole conversion.
	 */
	private List<IPropertyEntry> fromJSONString(String jsonString) throws TeamRepositoryException {
		JSONArray jsonArray = toJSONArray(jsonString);
		List<IPropertyEntry> elements = new ArrayList<IPropertyEntry>();

		// Each element is taken as a JSON object; the array is expected to contain only objects.
		ListIterator<JSONObject> iterator = jsonArray.listIterator();
		while (iterator.hasNext()) {
			JSONObject asJSON = iterator.next();
			elements.add(fromJSONObject(asJSON));
		}
		return elements;
	}
	
	/**
	 * Accepts two spellings: propertyName/propertyValue, or key/value when the first is absent.
	 * For example, {"key":"host","value":"lab1"} yields key "host" and value "lab1". The property
	 * type is copied as given and may be null.
	 */
	private IPropertyEntry fromJSONObject(JSONObject asJSON) throws TeamRepositoryException {
		String type = (String) asJSON.get("propertyType");
		// The preferred field is converted with toString, so non-string values are accepted there,
		// while the fallback field is cast to String.
		String name = asJSON.get("propertyName") == null ? (String) asJSON.get("key") : asJSON.get("propertyName").toString();
		String value = asJSON.get("propertyValue") == null ? (String) asJSON.get("value") : asJSON.get("propertyValue").toString();
		
		// A missing or empty name rejects the request, naming propertyName in the message.
		if (name == null || name.length() == 0) {
			throw new TeamRepositoryException(
					Messages.getClientString("Planning_RemoteExecutionScriptRestService_4",
							new Object[] { "propertyName" }));
		}

		IPropertyEntry element = (IPropertyEntry) IPropertyEntry.HELPER_TYPE.createHelper();
		element.setKey(name);
		element.setPropertyType(type);
		element.setValue(value);
		return element;
	}	

	/**
	 * Sets the archived flag of a versioned execution script. Archiving goes through the process
	 * advisor for the save operation, and unarchiving checks the archive permission directly.
	 */
	public void postArchiveExecutionScript(ParamsArchive params) throws TeamRepositoryException {
		final IRepositoryItemService itemService = getRepositoryItemService();
		final IExecutionScriptService scriptService = (IExecutionScriptService) getService(IExecutionScriptService.class);

		// The versioned item id is mandatory.
		if ( !RestUtils.isParameterSet(params.versionableItemId) ){
			throw new TeamRepositoryException("Execution script item id doesn't exist");
		}

		IVersionableItem item = (IVersionableItem) itemService.fetchItem(getItemHandle(
				IVersionedExecutionScript.ITEM_TYPE, params.versionableItemId), IRepositoryItemService.COMPLETE);
		// Asking for the state the script already has returns without any save or permission
		// check.
		if (params.archive == item.isArchived()) // no update
			return;

		final IVersionedExecutionScript vScript = (IVersionedExecutionScript) item;

		try {
			// The save operation is advised with the script's workflow state. If that state is not
			// valid for the project's test script workflow, the workflow's initial state is used
			// instead.
			if (params.archive) {
				SaveOperationParameters<IVersionableItem> saveParams = new SaveOperationParameters<IVersionableItem>();

				IExecutionScript testScript = (IExecutionScript) itemService.fetchItem(vScript.getExecutionScript(),
						null);
				String state = testScript.getState();

				// The process area is read in full, both to reach its project area and to obtain
				// its server process.
				IProcessArea processArea = makeProcessAreaRepository().read(vScript.getProcessArea());
				IProjectAreaHandle projectArea = processArea.getProjectArea();

				if (!((IWorkflowService) getService(IWorkflowService.class)).isValidState(projectArea,
						IWorkflowService.WorkflowType.TESTSCRIPT.name(),
						state)) {
					StateInfo stateInfo = ((IWorkflowService) getService(IWorkflowService.class))
							.getInitialStateInfo(projectArea, IWorkflowService.WorkflowType.TESTSCRIPT.name());
					state = stateInfo.getId();
				}

				saveParams.addAttribute("state", state);
				saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTSCRIPT.name());

				// adviseAndExecute runs the process preconditions configured for the save
				// operation with the archive action before run archives the working copy.
				IProcessServerService processServerService = (IProcessServerService) getService(IProcessServerService.class);
				IServerProcess serverProcess = processServerService.getServerProcess(processArea);

				final List<String> actions = new ArrayList<String>();
				actions.add("archive");
				try {
					serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testscript.save",
							saveParams, processArea) {

						public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor)
								throws TeamRepositoryException {
							IVersionedExecutionScript versionedScript = (IVersionedExecutionScript) vScript
									.getWorkingCopy();
							scriptService.archive(versionedScript);
							// No operation report is returned.
							return null;
						}

						public String[] getActions() throws TeamRepositoryException {
							return actions.toArray(new String[actions.size()]);
						}
					});
				} catch (TeamOperationCanceledException e) {
					// A canceled operation is turned into an exception whose message lists the
					// details from the advisor report.
					IOperationReport report = e.getReport();
					String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
					throw new TeamRepositoryException(message, e);
				}
			} else { // unarchive is called

				// The unarchive path checks the archive action on the item's own process area.
				IPermissionService permissionService = (IPermissionService) getService(IPermissionService.class);
				permissionService.assertPermissionProcessAreaHandle(item.getProcessArea(), "com.ibm.rqm.planning.testscript.save", "archive");

				IVersionedExecutionScript versionedScript = (IVersionedExecutionScript) vScript.getWorkingCopy();
				scriptService.unarchive(versionedScript);
			}
		} catch (StaleDataException e) {
			// On a concurrent change, the current script is read and its last modification is
			// reported back through processStaleDataException.
			IExecutionScript exactScript = scriptService.getExecutionScript(vScript);
			processStaleDataException(exactScript, e);

		}

	}

	/**
	 * Always throws. It fetches only the modifier and modification time of the script's current
	 * state, then the modifier's name, and builds the message from them.
	 */
	private void processStaleDataException(IExecutionScript item, StaleDataException e) throws TeamRepositoryException {

		UUID itemId = item.getItemId();
		UUID stateId = item.getStateId();
		IItemHandle itemHandle = item.getItemType().createItemHandle(itemId, stateId);
		IAuditable auditable = getRepositoryItemService().fetchState((IAuditableHandle) itemHandle,
				new String[] { IManagedItem.MODIFIED_BY_PROPERTY, IManagedItem.MODIFIED_PROPERTY });
		IContributor contributor = (IContributor) getRepositoryItemService().fetchItem(auditable.getModifiedBy(),
				new String[] { IContributor.NAME_PROPERTY });
		String relativeTime = getRelativeTime(auditable.modified());
		throw new TeamRepositoryException(
				Messages.getClientString("ManualExecutionScriptRestService.69", new Object[] { contributor.getName(), relativeTime }), e); //$NON-NLS-1$

	}

	/**
	 * Whole minutes since the given date, rounded down, pick the message. For example, 59 s gives
	 * 0 ("less than a minute"), 90 s gives 1, and 150 s gives 2 ("2 minutes").
	 */
	private static String getRelativeTime(Date date) {
		long modified = date.getTime();
		long current = System.currentTimeMillis();
		long minElapsed = (current - modified) / 1000 / 60;
		if (minElapsed == 0) // less than 60 seconds
			return Messages.getClientString("ManualExecutionScriptRestService.4");
		if (minElapsed == 1) // 1 minute.
			return Messages.getClientString("ManualExecutionScriptRestService.3");

		return Messages.getClientString("ManualExecutionScriptRestService.1", new Object[] { Long.valueOf(minElapsed) });
	}

	/*
	 *  Resolve the handle to the execution script, following a versioned script to its script
	 */
	private IExecutionScript resolveItemByHandle(IItemHandle handle) throws TeamRepositoryException {

		// A handle to a versioned wrapper is followed to its script, so callers get a script
		// whichever kind of handle they pass.
		IItemHandle item = getFullState(handle);
		if (item instanceof IVersionedExecutionScript ) {	
			item = ((IVersionedExecutionScript )item).getExecutionScript();
		} 
		
		return (IExecutionScript) getFullState(item);
		
	}

	/**
	 * The base class asks for names through this override, which accepts wrappers as well as
	 * scripts.
	 */
	@Override
	protected String getItemName(IItemHandle handle) throws TeamRepositoryException {
		return resolveItemByHandle(handle).getName();
	}

	/**
	 * Returns the script's numeric id, resolved the same way as the name.
	 */
	@Override
	protected int getId(IItemHandle handle) throws TeamRepositoryException {
		return resolveItemByHandle(handle).getId();
	}	
	
	   /**
	    * Builds a new repository over the item service on each call.
	    */
	   private ProcessAreaRepository makeProcessAreaRepository() {
	        return ProcessAreaRepository.make(getRepositoryItemService());
	    }

	   
	
}
