package com.ibm.rqm.planning.service.internal.rest;

import com.ibm.rqm.common.service.IDiffService;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.planning.common.ICatalogType;
import com.ibm.rqm.planning.common.IObjectiveStatus;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.model.ObjectiveStatus;
import com.ibm.rqm.planning.common.model.PlanningFactory;
import com.ibm.rqm.planning.common.model.PlanningPackage;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.IObjectiveEvaluator;
import com.ibm.rqm.planning.common.service.ITestPlanService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.rest.ITestPlanRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.editor.dto.Attribute;
import com.ibm.rqm.planning.common.web.editor.dto.Section;
import com.ibm.rqm.process.deployment.ICatalogTypeLookupService;
import com.ibm.rqm.process.deployment.ICopyService;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.template.common.ITemplate;
import com.ibm.rqm.template.common.ITemplateHandle;
import com.ibm.rqm.template.common.service.ITemplateRestService;
import com.ibm.rqm.template.common.web.rest.dto.TemplateDTO;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class TestPlanRestService extends TestArtifactCountRestCommon implements ITestPlanRestService {

	/**
	 * Moves a test plan to a target workflow state through the save operation's process advice;
	 * returns null when the plan is already in that state or when advice cancels the operation,
	 * otherwise the saved versioned plan.
	 */
	public IItem invokeTriggers(IItem item, String workflowAction, String targetState) throws TeamRepositoryException {
		ITestPlan testPlan = (ITestPlan) item.getWorkingCopy();
		final String state = testPlan.getState();
		if (state.equals(targetState)) {
			return null;
		}
		final IVersionedTestPlan versionable = (IVersionedTestPlan) getTestPlanService().findVersionedTestPlanCurrentState(testPlan, true).getWorkingCopy();
		versionable.setTestPlan(testPlan);
		final SaveOperationParameters<IVersionedTestPlan> saveParams = new SaveOperationParameters<IVersionedTestPlan>();
		saveParams.setItem(versionable);
		// The advice receives the state before the change, because the plan's state is only
		// updated inside run.
		saveParams.addAttribute("state", state);
		saveParams.addAttribute("workflowAction", workflowAction);
		saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTPLAN.name());
		saveParams.setOperationTrigger(true);
		IProcessServerService processServerService = (IProcessServerService) getService(IProcessServerService.class);
		final IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(testPlan.getProcessArea(),
				IRepositoryItemService.COMPLETE);
		final IServerProcess serverProcess = (IServerProcess) processServerService.getServerProcess(processArea);
		try {
			serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testplan.save", saveParams, processArea) {

				public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
					// Locking is decided from the old and new state, so it must run before the
					// state is overwritten.
					autoLockIfNecessary(processArea, testPlan, testPlan.getState(), targetState,
							PlanningPackage.eINSTANCE.getTestPlan_Locked());
					testPlan.setState(targetState);
					IColumnMappingService columnMapper = getService(IColumnMappingService.class);
					// Required categories are checked after the state change and before saving, so
					// a missing category fails the transition.
					columnMapper.assertRequiredCategoriesAreSet(testPlan, IColumnMappingService.ArtifactType.TESTPLAN, processArea.getProjectArea());
					IVersionedTestPlan result = getTestPlanService().save(versionable);
					// The saved result replaces the item in the parameters, which is how it is
					// returned to the caller.
					saveParams.setItem(result);
					return null;
				}
			});
		} catch (TeamOperationCanceledException e) {
			return null;
		}
		return saveParams.getItem();
	}

	/**
	 * Builds a plan section from a template section. For a GRID attribute a "type" property is
	 * added, and non-blank configuration data replaces any default content with JSON of the form
	 * {"columnNames":<data>}.
	 */
	private ISection createArtifactSectionFromTemplateSection(Section sectionDTO) throws TeamRepositoryException {
		String sectionId = sectionDTO.getId();
		// Create the instance.
		ISection section = (ISection) ISection.HELPER_TYPE.createHelper();
		// Copy the attributes.
		section.setId(sectionId);
		section.setName(sectionDTO.getName());
		section.setDescription(sectionDTO.getDescription());
		// For the default content
		if (RestUtils.isParameterSet(sectionDTO.getContent())) {
			IContent content = createIContent(sectionDTO.getContent(), "application/xhtml+xml");
			section.setContent(content);
		}
		List<Attribute> attributes = sectionDTO.getAttributes();
		for (Iterator<Attribute> iterator = attributes.iterator(); iterator.hasNext();) {
			Attribute attribute = (Attribute) iterator.next();
			if (attribute.getAttributeType().toString().equalsIgnoreCase("GRID")) {
				IPropertyEntry prop = (IPropertyEntry) IPropertyEntry.HELPER_TYPE.createHelper();
				prop.setKey("type");
				prop.setValue(attribute.getAttributeType().toString());
				prop.setPropertyType("string");
				section.getProperties().add(prop);
				String configData = sectionDTO.getConfigurationData();
				if(configData != null && configData.trim().length() > 0) {
					IContent content = createIContent("{\"columnNames\":" +configData +"}", "text/plain");
					section.setContent(content);					
				}
			}
		}
		return section;
	}

	/**
	 * Adds template sections not yet in savedSections, in template order; savedSections is updated
	 * so duplicate template ids are added only once.
	 */
	private void createDefaultSectionsReminingForTemplate(ITestPlan testPlan, List<String> savedSections, TemplateDTO template)
			throws TeamRepositoryException {
		List<Section> templateSections = template.getSections();
		for (Section defaultSection : templateSections) {
			String sectionId = defaultSection.getId();

			if (!savedSections.contains(sectionId)) {
				testPlan.getSections().add(createArtifactSectionFromTemplateSection(defaultSection));
				savedSections.add(sectionId);
			}
		}
	}

	private void postChildren(IVersionedTestPlan versionable, ITestPlan testPlan, ParamsPostTestPlan params) throws TeamRepositoryException {

		// The project area parameter takes precedence over the process area parameter.
		String projectUuid = RestUtils.isParameterSet(params.projectArea) ? params.projectArea : params.processArea;
		ISection childrenSection = findSection(testPlan, "com.ibm.rqm.planning.editor.section.planChildren");

		// Without a children section the plan is treated as an ordinary plan: master status,
		// rollup and all children are cleared and the request's children lists are ignored.
		if (childrenSection == null) {
			testPlan.setRollupObjectives(false);
			versionable.setMaster(false);
			versionable.getChildren().clear();
			return;
		}

		versionable.setMaster(true);
		testPlan.setRollupObjectives(params.rollupObjectives);
		if (RestUtils.isParameterSet(params.childrenAdded)) {

			ITestPlanService planSvc = getTestPlanService();
			ICopyService copySvc = getService(ICopyService.class);
			IRepositoryItemService itemService = getService(IRepositoryItemService.class);
			// child artifacts that are not found in the current
			// configuration, they can only come when a merge is executed.
			// they will be collected and then pulled into the configuration
			// later.
			List<IItemHandle> itemsNotInCurrentConfig = new ArrayList<IItemHandle>();
			IProcessArea processArea = (IProcessArea) itemService.fetchItem(testPlan.getProcessArea(), IRepositoryItemService.COMPLETE);

			JSONArray childrenJSONArray = null;
			try {
				childrenJSONArray = JSONArray.parse(new StringReader(params.childrenAdded));
			} catch (IOException e) {
				throw new TeamRepositoryException(e);
			}
			JSONObject[] childrenJSON = (JSONObject[]) childrenJSONArray.toArray(new JSONObject[childrenJSONArray.size()]);
			for (JSONObject childJson : childrenJSON) {

				Object isNewObj = childJson.get("isNewItem");
				boolean isNew = isNewObj != null ? (Boolean) isNewObj : false;

				if (isNew) {
					// A new child starts as a full copy of the parent plan, then gets its own
					// name, description, categories, template and sections from the JSON entry.
					ITestPlan copy = (ITestPlan) copySvc.copyContainedItemSynchronously(testPlan, processArea.getProjectArea());
					String name = (String) childJson.get("name");
					// A new child without a name aborts the whole request with an exception;
					// children already saved earlier in the loop stay saved.
					if (!RestUtils.isParameterSet(name)) {
						throw new TeamRepositoryException(Messages.getClientString("Planning_MissingParameter", //$NON-NLS-1$
								new Object[] { "name" }));
					}
					copy.setName(name);

					String description = (String) childJson.get("description");
					if (RestUtils.isParameterSet(description)) {
						copy.setDescription(description);
					}
					JSONArray categoryRAText = (JSONArray) childJson.get("categories");
					String categories = "";
					String sortableCategories = null;
					// Category ids are joined with commas, for example ["a","b"] becomes "a,b";
					// sortable categories are read only when at least one category is given and
					// stay null otherwise.
					if (categoryRAText != null && categoryRAText.size() > 0) {
						for (Object catUUID : categoryRAText) {
							categories += (String) catUUID + ",";
						}
						if (categories.endsWith(",")) {
							categories = categories.substring(0, categories.length() - 1);
						}
						JSONArray sortableCategoryRAText = (JSONArray) childJson.get("sotableCategories");
						if (sortableCategoryRAText != null && sortableCategoryRAText.size() > 0) {
							sortableCategories = "";
							for (Object catUUID : sortableCategoryRAText) {
								sortableCategories += (String) catUUID + ",";
							}
							if (sortableCategories.endsWith(",")) {
								sortableCategories = sortableCategories.substring(0, sortableCategories.length() - 1);
							}
						}
					}
					IColumnMappingService columnMapper = getService(IColumnMappingService.class);
			        // The project area handle is built from the project id when one was passed and
			        // falls back to the process area id otherwise.
			        IProjectAreaHandle paHandle = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectUuid), null);
					columnMapper.replaceCategoriesCollectionNEW(copy, IColumnMappingService.ArtifactType.TESTPLAN, paHandle, categories, sortableCategories);

					String templateItemID = (String) childJson.get("templateItemId");
					String templateStateID = (String) childJson.get("templateStateId");

					TemplateDTO templateDTO = null;
					if (RestUtils.isParameterSet(templateItemID)) {
						ITemplateHandle templateHandle = (ITemplateHandle) ITemplate.ITEM_TYPE.createItemHandle(UUID.valueOf(templateItemID),
								RestUtils.isParameterSet(templateStateID) ? UUID.valueOf(templateStateID) : null);
						copy.setTemplate(templateHandle);

						// A given template state pins that state; without one the current state of
						// the template is fetched and recorded.
						if (RestUtils.isParameterSet(templateStateID)) {
							copy.setTemplateStateId(UUID.valueOf(templateStateID));
						} else {
							ITemplate template = (ITemplate) getItemService().fetchItem(templateHandle, IRepositoryItemService.COMPLETE);
							copy.setTemplateStateId(template.getStateId());
						}

						ITemplateRestService.GetTemplateParms getParms = new ITemplateRestService.GetTemplateParms();
						getParms.processAreaUUID = projectUuid;
						getParms.itemId = templateItemID;
						templateDTO = getService(ITemplateRestService.class).getTemplate(getParms);

						List<ISection> sections = new ArrayList<ISection>();
						for (Section sectionDTO : templateDTO.getSections()) {
							ISection section = findSection(copy, sectionDTO.getId());
							if (section == null) {
								section = createArtifactSectionFromTemplateSection(sectionDTO);
							}
							if (section != null) {
								sections.add(section);
							}
						}

						// The copy's sections are replaced by the template's sections in template
						// order; a section the copy already has is kept with its content, and any
						// other section of the copy is dropped.
						copy.getSections().clear();
						copy.getSections().addAll(sections);
						String customAtts = (String)childJson.get("customAttributesJson");
						if(RestUtils.isParameterSet(customAtts)) {
							processCustomAttributes(copy, customAtts);
						}
						// The children section comes from the parent's copy or its template and is
						// removed, so the new child cannot itself act as a master plan.
						ISection section = findSection(copy, "com.ibm.rqm.planning.editor.section.planChildren");
						if (section != null) {
							copy.getSections().remove(section);
						}

					} else { // a new child plan needs a template
						throw new TeamRepositoryException(Messages.getClientString("Planning_MissingParameter", //$NON-NLS-1$
								new Object[] { "templateItemId" })); //$NON-NLS-1$
					}
					// The copy inherits the parent's objectives; actual values and comments are
					// cleared and each is reset to not started so the child begins fresh.
					for (IObjectiveStatus iStatus : copy.getObjectives()) {
						ObjectiveStatus status = (ObjectiveStatus)iStatus;
						status.unsetActualValue();
						status.unsetComment();
						status.setState(IObjectiveEvaluator.ObjectiveState.NOT_STARTED.getId());
					}
					// The existing children are copied out and cleared before the plan version is
					// copied, so the new child version starts with no children; they are re-added
					// afterwards, followed by the new child.
					IVersionedTestPlanHandle[] oldChildren = (IVersionedTestPlanHandle[]) versionable.getChildren().toArray();
					versionable.getChildren().clear();
					// The child version is cloned from the parent version, then stripped of master
					// status, children and copy origin so it does not inherit the parent's place
					// in the hierarchy.
					IVersionedTestPlan vCopy = (IVersionedTestPlan) copySvc.copyContainedItemSynchronously(versionable, processArea.getProjectArea());
					vCopy.setTestPlan(copy);					
					vCopy.setVersionStateId(copy.getStateId());
					vCopy.setMaster(false);
					// The new child starts without children and without a copy origin.
					vCopy.getChildren().clear();
					vCopy.setCopiedFrom(null);
					vCopy.setCopiedRoot(null);
					planSvc.save(vCopy);

					for (IVersionedTestPlanHandle childPlanHandle : oldChildren) {
						versionable.getChildren().add(childPlanHandle);
					}

					versionable.getChildren().add(vCopy);

				} else {
					// Existing test plan: look it up by its item id.
					String uuid = (String) childJson.get("itemId");
					IVersionedTestPlanHandle child = (IVersionedTestPlanHandle) getItemHandle(IVersionedTestPlan.ITEM_TYPE, uuid);

					// A child missing from the current configuration is kept aside only during a
					// merge; otherwise it is skipped without notice.
					if (!itemService.itemExists((IItemHandle) child)) {
						// the user is adding an artifact from a different config
						if (params.mergedFromConfigItemId != null) {
							// set a flag that this item needs to be resolved.
							itemsNotInCurrentConfig.add((IItemHandle) child);
						}
						// do nothing, do not add item
					} else {
						if (validateParentChildIntegrity(versionable, child, params)) {
							// The user has selected an existing test plan.
							versionable.getChildren().add(child);
						}
					}
				}
			}
			// Children from another configuration are added only after their deltas are accepted
			// into this configuration, and each still passes the integrity check.
			if (params.copyReferences && params.mergedFromConfigItemId != null) {

				// the deltas have to be accepted and then the child has to
				// be added to the versionedTestPlan
				acceptItems(versionable, itemsNotInCurrentConfig, processArea.getProjectArea(), params, itemService, getService(IDiffService.class), true);
				for (IItemHandle handle : itemsNotInCurrentConfig) {
					// child is a handle of testplan pulled from configuration
					if (validateParentChildIntegrity(versionable, (IVersionedTestPlanHandle) handle, params)) {
						versionable.getChildren().add((IVersionedTestPlanHandle) handle);
					}
				}
			} else {
				// Without an accepted merge the pending handles are removed; they were never added
				// in the loop, so this only guards against stale entries.
				for (IItemHandle handle : itemsNotInCurrentConfig) {
					versionable.getChildren().remove(handle);
				}
			}
		}

		// Now process the removal.
		if (RestUtils.isParameterSet(params.childrenRemoved)) {
			JSONArray removedJSON = null;
			try {
				removedJSON = JSONArray.parse(new StringReader(params.childrenRemoved));
			} catch (IOException e) {
				throw new TeamRepositoryException(e);
			}
			String[] removedUUIDs = (String[]) removedJSON.toArray(new String[removedJSON.size()]);
			for (String uuid : removedUUIDs) {
				IVersionedTestPlanHandle child = (IVersionedTestPlanHandle) getItemHandle(IVersionedTestPlan.ITEM_TYPE, uuid);
				List<IVersionedTestPlanHandle> handles = versionable.getChildren();
				// The child is looked up among the current handles first, so ids that are not
				// children are ignored.
				IVersionedTestPlanHandle found = (IVersionedTestPlanHandle) findIn(handles.toArray(new IVersionedTestPlanHandle[handles.size()]), child);
				if (found != null) {
					handles.remove(found);
				}
			}
		}

	}

	/**
	 * Returns false for a self reference or an existing child; a child that already has a parent
	 * or is itself a master throws for the web client and returns false with a warning for other
	 * clients.
	 */
	private boolean validateParentChildIntegrity(IVersionedTestPlan vTestPlan, IVersionedTestPlanHandle child, ParamsPostTestPlan params)
			throws TeamRepositoryException {
		// a test plan cannot be its own child.
		if (vTestPlan.getItemId().equals(child.getItemId())) {
			getLog().warn("You cannot add a test plan as a child of itself.");
			return false;
		}

		List<IVersionedTestPlanHandle> children = vTestPlan.getChildren();
		if (children.contains(child)) {
			return false;
		}

		ITestPlanService testPlanService = (ITestPlanService) getService(ITestPlanService.class);
		IRepositoryItemService itemService = getItemService();

		IVersionedTestPlanHandle parent = testPlanService.findParent(child);

		IVersionedTestPlan childState = (IVersionedTestPlan) itemService.fetchItem(child, IRepositoryItemService.COMPLETE);
		if (parent != null) {
			ITestPlan childPlan = (ITestPlan) itemService.fetchItem(childState.getTestPlan(), IRepositoryItemService.COMPLETE);
			String message = Messages.getClientString("Planning_TestPlanRestService_4", new Object[] { childPlan.getId(), childPlan.getName() });

			if (params.isWebUI) {
				// if the client is the web client, we want to throw an
				// exception.
				throw new TeamRepositoryException(message);
			} else {
				// if it is not, we do not want the entire operation to fail on
				// validation,
				// only do not add invalid items.
				getLog().warn(message);
				return false;
			}

		}

		// a master test plan cannot become a child.
		if (childState.isMaster()) {
			ITestPlan childPlan = (ITestPlan) itemService.fetchItem(childState.getTestPlan(), IRepositoryItemService.COMPLETE);
			String message = Messages.getClientString("Planning_TestPlanRestService_5", new Object[] { childPlan.getId(), childPlan.getName() });

			if (params.isWebUI) {
				// if the client is the web client, we want to throw an
				// exception.
				throw new TeamRepositoryException(message);
			} else {
				// if it is not, we do not want the entire operation to fail on
				// validation,
				// only do not add invalid items.
				getLog().warn(message);
				return false;
			}
		}
		return true;
	}

	/**
	 * The caller needs snapshot create permission on the process area before the snapshot is
	 * taken.
	 */
	private IVersionedTestPlan createSnapshot(ParamsPostTestPlan params, final IVersionedTestPlan versionable) throws TeamRepositoryException {

		((IPermissionService) getService(IPermissionService.class)).assertPermissionProcessArea(
				ProcessUtil.getProcessContext(params).getUuidValue(), "com.ibm.rqm.planning.testplan.snapshot", "create");
		return ((ITestPlanService) getService(ITestPlanService.class)).createSnapshot(versionable, params.snapshotName, params.snapshotDescription,
				null);
	}

	/**
	 * Each entry needs a "catalogType" object with an "id" and a "catalogEntries" array whose
	 * "typeId" values are numeric strings; a missing field or a non-numeric id throws instead of
	 * being skipped.
	 */
	private List<ICatalogType> createSupportedCatalogTypeList(IProjectAreaHandle projectArea, ParamsPostTestPlan params) throws TeamRepositoryException {

		List<ICatalogType> catalogTypes = new ArrayList<ICatalogType>();

		JSONArray jsonArray = JSONUtil.toJSONArray(params.catalogTypesJsonString);

		JSONObject[] jObjects = (JSONObject[]) jsonArray.toArray(new JSONObject[jsonArray.size()]);

		ICatalogTypeLookupService ctlSvc = getService(ICatalogTypeLookupService.class);

		for (JSONObject catalogTypeJSON : jObjects) {
			ICatalogType type = PlanningFactory.eINSTANCE.createCatalogType();
			JSONObject typeJSON = (JSONObject) catalogTypeJSON.get("catalogType");
			List<IItemHandle> values = type.getValues();
			type.setWhitchItem(ctlSvc.getWhitchItem(UUID.valueOf((String) typeJSON.get("id"))));

			JSONArray catalogEntryArray = (JSONArray) catalogTypeJSON.get("catalogEntries");
			JSONObject[] catalogEntriesJSON = (JSONObject[]) catalogEntryArray.toArray(new JSONObject[catalogEntryArray.size()]);
			for (JSONObject catalogEntryJSON : catalogEntriesJSON) {
				IItemHandle lmType = ctlSvc.getType(projectArea, Integer.valueOf((String) catalogEntryJSON.get("typeId")));
				values.add(lmType);
			}
			catalogTypes.add(type);
		}
		return catalogTypes;
	}
	
	/**
	 * Adds or removes the related work item link that the given JSON describes.
	 * 
	 * @param vTestPlan
	 * @param wiJSON
	 * @throws TeamRepositoryException 
	 */
	private void saveWorkItem2(IVersionedTestPlan vTestPlan, JSONObject wiJSON, String gcConfigValue, String processArea) throws TeamRepositoryException {
		String sectionId = (String) wiJSON.get("section");
		String providerProjectKey = (String) wiJSON.get("providerProjectKey");
		// A missing isRemoved flag means the link is created.
		Boolean isRemovedWorkitem = (Boolean) wiJSON.get("isRemoved");
		
		if (isRemovedWorkitem != null && isRemovedWorkitem) {
			// A removal names the link by its "summary" value, while a creation uses "id".
			String wiUri = (String) wiJSON.get("summary");
			removeUriLink(
					"com.ibm.rqm.planning.linktype.relatedplan",
					vTestPlan, 
					wiUri, 
					sectionId,
					providerProjectKey, 
					(IAuditEventService) getService(IAuditEventService.class),
					gcConfigValue,
					processArea,
					"http://open-services.net/ns/cm#relatedTestPlan");
			
		} else {
			String wiUri = (String) wiJSON.get("id");
			createUriLink(
				"com.ibm.rqm.planning.linktype.relatedplan",
				vTestPlan, 
				wiUri, 
				sectionId,
				providerProjectKey, 
				(IAuditEventService) getService(IAuditEventService.class),
				gcConfigValue,
				processArea,
				"http://open-services.net/ns/cm#relatedTestPlan");
		}
	}
}
