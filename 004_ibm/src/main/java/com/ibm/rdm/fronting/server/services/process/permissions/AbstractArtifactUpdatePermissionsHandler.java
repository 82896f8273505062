/*
 * Works out the permission action ids that saving a changed artifact needs, by comparing the
 * stored resource (fromResource) with the submitted one (toResource). getActions looks up the
 * artifact type in the project type system, remaps action ids through the component's action-id
 * mapping, diffs the two models and turns each relevant change into an action path. It also fills
 * propChanges, typeName and actionToNameMapping, which subclasses read later when reporting a
 * refusal, so getActions must run before those are used. Changes to the owning process area are
 * handled separately, partly by starting a team-ownership permission check.
 */
package com.ibm.rdm.fronting.server.services.process.permissions;

import com.google.common.base.Optional;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.RMThrowables;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.diff.IRDFPropertyValueChange;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMOperation;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.internal.PermissionCheckForUpdateSequence;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.process.IOperationsService;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.IRequirementAttributePropertyChange;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementDiffService;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.workflow.IWorkflowService;
import com.ibm.rdm.fronting.server.services.workflow.WorkflowParameters;
import com.ibm.rdm.fronting.server.services.workflow.WorkflowStateNotFoundException;
import com.ibm.rdm.service.actionid.mapping.IActionIdMappingService;
import com.ibm.rdm.service.workflow.model.IActionInfo;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class provides a partial implementation of IPermissionsHandler
 * 
 * It computes the actions whose permissions are checked when an artifact is 
 * being modified.
 * 
 */
public abstract class AbstractArtifactUpdatePermissionsHandler extends PermissionsHandler implements IPermissionsHandler {

	protected final String processArea, component;
	protected final Resource toResource;
	protected final Resource fromResource;
	/**
	 * Type URI used only when toResource has no type statement; null in that case makes getActions
	 * return null.
	 */
	protected String type;
	/**
	 * Title of the artifact type, set by getActions and used in error messages; null until then.
	 */
	protected String typeName;
	/**
	 * Every RDF property change between the two models, set by getActions; process-area entries
	 * are removed from it as they are handled.
	 */
	public List<IRDFPropertyValueChange> propChanges; 
	
	/**
	 * Maps attribute action ids to attribute titles, filled by getActions so a refusal can name
	 * the attributes the user may not change.
	 */
	protected final Map<String, String> actionToNameMapping = new HashMap<String, String>();

	public AbstractArtifactUpdatePermissionsHandler(IInternalServiceProvider provider, String projectUrl,
			String configuration, String processArea, Resource toResource, Resource fromResource, 
			String type, String component) {
		super(provider, projectUrl, configuration);
		this.toResource = toResource;
		this.fromResource = fromResource;
		this.processArea = processArea;
		this.configuration = configuration;
		this.component = component;
		this.type = type;
	}

	@Override
	public IOperationsService.PermissionOperations getOperation() {
		return IOperationsService.PermissionOperations.SaveArtifact;
	}

	public String getProcessArea() {
		return this.processArea;
	}

	/**
	 * Returns null when no type is known, an empty array when no type action id is found, and
	 * otherwise one action path per permitted change, such as
	 * "<ModifySpecificType>/<typeActionId>/<attributeActionId>".
	 */
	@Override
	public String[] getActions() {
		Model toModel = toResource.getModel();
		Model fromModel = fromResource.getModel();

		IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) provider
				.getService(IProjectTypeSystemProvider.class);
		IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystem(projectUrl, configuration);

		Optional<Map<String /* old actionID */, String /* new actionID */>> actionIdMap = null;
		// The component UUID is the last path segment of the component URL, e.g.
		// ".../components/_abc" yields "_abc"; without a component no remapping is done.
		if (component != null) {
			IActionIdMappingService actionIdMappingService = (IActionIdMappingService) provider.getService(IActionIdMappingService.class);

			IComponentHandle componentHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(
					UUID.valueOf(component.substring(component.lastIndexOf("/") + 1)), null);
			actionIdMap = actionIdMappingService.getAllActionIdMappings(componentHandle);
		} else {
			actionIdMap = Optional.absent();
		}

		final String ID_URI = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Identifier)
				.getUrl();
		final String PRIMARY_TEXT_URI = typeSystem
				.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.PrimaryText).getUrl();
		final String TITLE_URI = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title)
				.getUrl();
        final String ASSET_FOLDER_URI = RRMModules.assetFolder.getURI();

		Resource newResource = toResource;

		Statement typeStatement = newResource.getProperty(RRMType.ofType);
		// An untyped resource is checked only for content modification of the given type.
		if (typeStatement == null) {
			if (type == null) {
				return null;
			} 
			String actionId = getActionId(IOperationsService.TeamAction.ModifySpecificType.getActionId(), type);
			if (actionId == null) {
				return new String[0];
			}
			String action = actionId + "/" + IOperationsService.TeamAction.ModifyContent.getActionId();
			return new String[] { action };
		}
		
		String ofType = typeStatement.getResource().getURI();

		ObjectType fullType = typeSystem.getObjectType(ofType);
		if (fullType == null) {
			throw RRSException.newNotFoundException("");
		}
		String actionId = fullType.getActionId();

		// Old action ids are replaced by their mapped new ids when the component has a mapping;
		// unmapped ids stay unchanged.
		if (actionIdMap.isPresent()) {
			String newActionId = actionIdMap.get().get(actionId);
			if (newActionId != null) {
				actionId = newActionId;
			}
		}
		
		typeName = fullType.getTitle();
		
		// Two views of the same diff: attribute value changes drive the second loop, raw property
		// changes the first.
		RequirementDiffService diffService = new RequirementDiffService();
		IResourceDiffDescriptor diffDescriptor = diffService.getDiffDescriptor(fromModel, toModel);
		List<IRequirementAttributePropertyChange> changes = diffDescriptor
				.getChanges(IRequirementAttributePropertyChange.class);
		
		propChanges = diffDescriptor
				.getChanges(IRDFPropertyValueChange.class);

		List<String> actionList = new ArrayList<String>();

		for (Iterator<IRDFPropertyValueChange> iterator = propChanges.iterator(); iterator.hasNext();) {
			IRDFPropertyValueChange propChange = (IRDFPropertyValueChange) iterator.next();
			// A type change is checked against the previous type: actionId, fullType and typeName
			// switch to the old type's values, which the attribute loop below then uses too.
			if (propChange.getPropertyUri().equals(RRMType.ofType.getURI())) {
				typeStatement = fromResource.getProperty(RRMType.ofType);
				if (typeStatement == null) {
					actionId = getActionId(IOperationsService.TeamAction.ModifySpecificType.getActionId(), type);
					if (actionId == null) {
						return new String[0];
					}
					String action = actionId + "/" + IOperationsService.TeamAction.ModifyContent.getActionId();
					return new String[] { action };
				}
				fullType = typeSystem.getObjectType(typeStatement.getResource().getURI());
				if (fullType == null) {
					throw RRSException.newNotFoundException("");
				}
				actionId = fullType.getActionId();
				typeName = fullType.getTitle();
				String action = IOperationsService.TeamAction.ModifySpecificType.getActionId() + "/" 
						+ actionId + "/" + IOperationsService.TeamAction.ModifyType.getActionId();
				actionList.add(action);
			}
			else if (propChange.getPropertyUri().equals(RRMOperation.processArea.getURI())) {
				// A removed process area is put back on the new resource, so ownership stays with
				// the old team; a replaced one triggers the team-ownership check at once.
				if (propChange.getFrom() != null && propChange.getTo() == null) {
					Resource r = fromModel.createResource(propChange.getFrom());
					newResource.addProperty(RRMOperation.processArea, r);
				} else if (propChange.getFrom() != null && propChange.getTo() != null) {
					TeamOwnershipPermissionsHandler teamHandler = new TeamOwnershipPermissionsHandler(provider,
							projectUrl, configuration, getProcessArea());
					teamHandler.handlePermissions();
				}	
				// Removing the entry stops later readers of propChanges from seeing this
				// process-area change.
				iterator.remove();
			} else if (propChange.getPropertyUri().equals(ASSET_FOLDER_URI)) {
                String action = IOperationsService.TeamAction.ModifySpecificType.getActionId()
                        + "/" + actionId + "/"
                        + IOperationsService.TeamAction.ModifyContent.getActionId();
                actionList.add(action);
            }
		}
		
		// only look for change in 1. primary text 2. other attributes
		for (IRequirementAttributePropertyChange change : changes) {
			// Attributes the type system does not know are logged and skipped, as are the
			// identifier and attributes not part of fullType.
			AttributeDefinition attrDefinition = typeSystem.getAttributeDefinition(change.getPropertyUri());
			String attributeUri;
			if (attrDefinition == null) {
				logger.warn("Cannot get the resource for attribute: " + change.getPropertyUri());
				continue;
			}
			else {
				attributeUri = attrDefinition.getUrl();
			}
			
			if (attributeUri.equals(ID_URI)) {
				continue;
			}
			if (!containsPropertyUri(change.getPropertyUri(), fullType)) {
				continue;
			}

			// Read from the stored resource, so it reflects whether the server generated the title
			// before this update.
			boolean hasServerGeneratedTitle = fromResource.getProperty(RRMRequirements.hasServerGeneratedTitle)
					.getBoolean();
			//if the server generated the title and the new title value is empty,
			//no action is added for this change
			if (attributeUri.equals(TITLE_URI) && hasServerGeneratedTitle) {
				// Finds the new title among toResource's attribute values; an empty literal means
				// the server will regenerate the title, so no action is needed.
				String titleValue = null;
				StmtIterator hasAttrValStmts = toResource.listProperties(RRMRequirements.hasAttrVal);
								
				while (hasAttrValStmts.hasNext()) {
					
					Statement nextStatement = hasAttrValStmts.nextStatement();
					Statement property = nextStatement.getProperty(RRMRequirements.hasAttrDef);
					
					//the attribute's a Title; check title value
					if(property.getObject().toString().equals(attributeUri) ){
						Statement propertyValue = nextStatement.getProperty(RDF.value);
						if(propertyValue.getObject().isLiteral()){						
							titleValue=propertyValue.getLiteral().getValue().toString();
						}
						break;
					}
				}
				
				if(titleValue!=null && titleValue.equals("")){
					continue;
				}
				
			}
			String action = null;
			// Primary text changes map to content modification; other attributes use their own,
			// possibly remapped, action id, and its title is recorded for error messages.
			if(attributeUri.equals(PRIMARY_TEXT_URI)){
				action = IOperationsService.TeamAction.ModifyContent.getActionId();				
			}
			else {
				action = attrDefinition.getActionId();
				
				if (actionIdMap.isPresent()) {
					String newActionId = actionIdMap.get().get(action);
					if (newActionId != null) {
						action = newActionId;
					}
				}

				String name;
				name = attrDefinition.getTitle();
				if (action != null && name != null) {
					actionToNameMapping.put(action, name);
				}
			}
			// Ordinary attributes of a type with a workflow attribute group get a workflow-aware
			// action path; otherwise the plain type-specific path is used.
			if (action != null && !attrDefinition.isWorkflow()) {
				String attributeGroupId = fullType.getHasWorkflowAttribute();
				String fullAction;
				if (attributeGroupId != null) {

					ArtifactParams params = new ArtifactParams();
					params.setProjectContext(projectUrl).setConfigurationUri(configuration);
					
					ArtifactParams artifactParams = params;
					fullAction = PermissionCheckForUpdateSequence.buildWorkflowAction(artifactParams, actionId, 
							attributeGroupId,
							fromResource,
							action,
							ofType);
				} else {
					fullAction = IOperationsService.TeamAction.ModifySpecificType.getActionId() + "/" 
							+ actionId + "/" + action;
				}
				actionList.add(fullAction);
			}

			// A workflow attribute change needs the workflow action that leads from the old state
			// to the new one; nothing is added if either state value is missing.
			if (attrDefinition.isWorkflow()) {
				IWorkflowService workflowService = ServiceManager.getService(this, IWorkflowService.class);
				String newStateEnumValue = getEnumAttrValueFromResource(newResource, attributeUri);
				String oldStateEnumValue = getEnumAttrValueFromResource(fromResource, attributeUri);

				if (newStateEnumValue != null && oldStateEnumValue != null) {
					String newStateValue = URIUtil.parse(newStateEnumValue).fragment;
					String oldStateValue = URIUtil.parse(oldStateEnumValue).fragment;
					WorkflowParameters workflowParams = new WorkflowParameters();
					workflowParams.setStateId(oldStateValue).setTypeUrl(ofType);
					workflowParams.setProjectContext(processArea);
					workflowParams.setConfigurationUri(configuration);

					try {
						// Only transitions whose target state id equals the new state's fragment
						// become actions, e.g. old ".../states#draft" to new "#approved" keeps the
						// transitions from draft that reach approved.
						List<IActionInfo> workflowActions = workflowService.getActionInfosByStateId(workflowParams);
						for (IActionInfo workflowAction : workflowActions) {
							if (newStateValue.equals(workflowAction.getStateInfo().getId())) {
								String fullAction = IOperationsService.TeamAction.Modify.getActionId() + "/"
										+ IOperationsService.TeamAction.WorkflowAction.getActionId() + "/"
										+ URIUtil.parse(oldStateEnumValue).toLastSegment() + "/" + workflowAction.getId();
								actionList.add(fullAction);
							}
						}
					} catch (TeamRepositoryException e) {
						// An unknown workflow state skips this attribute instead of failing the
						// whole check.
						if ((Object) e instanceof WorkflowStateNotFoundException) {
							continue;
						}
						throw RMThrowables.propagate(e);
					}
				}
			}
		}
		return actionList.toArray(new String[]{});
	}
	
	/**
	 * Scans the resource's attribute-value nodes for one whose definition string equals
	 * attributeUri and returns the URI of its value resource, or null when no node matches.
	 */
	protected static String getEnumAttrValueFromResource(Resource newResource, String attributeUri) {
		Statement property = null;
		StmtIterator hasAttrValStmts = newResource.listProperties(RRMRequirements.hasAttrVal);
		
		while (hasAttrValStmts.hasNext()) {
			Statement nextStatement = hasAttrValStmts.nextStatement();
			property = nextStatement.getProperty(RRMRequirements.hasAttrDef);
			if (property.getObject().toString().equals(attributeUri)) {
								
				Statement propertyValue = nextStatement.getProperty(RDF.value);
				return propertyValue.getResource().getURI();

			}
		}
		return null;
	}
}
