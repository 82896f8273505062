package com.ibm.rdm.fronting.server.services.process.permissions;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.diff.IRDFPropertyValueChange;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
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
import com.ibm.rdm.fronting.server.exception.PermissionsForbiddenException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.process.IOperationsService;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.IRequirementAttributePropertyChange;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementDiffService;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.workflow.IWorkflowService;
import com.ibm.rdm.fronting.server.services.workflow.WorkflowParameters;
import com.ibm.rdm.fronting.server.services.workflow.WorkflowStateNotFoundException;
import com.ibm.rdm.fronting.server.services.workflow.dto.ActionInfo;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

/**
 * Checks the permissions required for updating a module binding.
 * The main purpose of this class is to derive the required actions.
 * 
 */
public class UpdateModuleBindingPermissionsHandler extends PermissionsHandler implements IPermissionsHandler {

	private final Resource toResource;
	private final Resource fromResource;
	private String typeName;
	private final String type;
	private final String processArea;
	private final String configuration;
	public List<IRDFPropertyValueChange> propChanges;
	private final Map<String, String> actionToNameMapping = new HashMap<String, String>();

	/**
	  * Construct an instance of {@link UpdateModuleBindingPermissionsHandler}
	 * 
	 * @param provider the InternalServiceProvider implementation <br/>
	 * @param projectUrl The processArea of the module that is being updated
	 * @param configuration the VVC configurationUrl for a particular artifact that is being updated
	 *            (i.e version of a module).
	 * @param toResource The Resource that the shared module will be converted to.
	 * @param fromResource The Resource that is being converted.
	 * @param processArea The processArea where module is being converted to shared
	 * @param type The requested type that is being converted to
	 */
	public UpdateModuleBindingPermissionsHandler(IInternalServiceProvider provider, String projectUrl, String configuration, Resource toResource, Resource fromResource, String processArea, String type) {
		super(provider, projectUrl, configuration);
		Preconditions.checkNotNull(configuration, "vvcConfigurationUrl must not be null when constructing UpdateModuleBindingPermissionsHandler.");
		
		this.toResource = toResource;
		this.fromResource = fromResource;
		this.processArea = processArea;
		this.projectUrl = projectUrl;
		this.configuration = configuration;
		this.type = type;
	}

	/*
	 * Derives the required actions for updating an artifact.
	 * This includes:
	 * 1. Specific action for artifact type itself (e.g ModifySpecificType/Requirement/ModifyContent)
	 * 2. Specific action for each of the changed attributes (e.g. ModifySpecificType/Requirement/ModifyNoteText)
	 * 3. Action per workflow state, if such exist (e.g. Modify/WorkflowAction/Elaboration/Approved)
	 * 4. Action "Modify Type": This action is required only if the type of the artifact changed
	 *       (i.e. ModifySpecificType/${typeId}/ModifyType)
	 */
	public String[] getActions() {
		
		Model toModel = toResource.getModel();
		Model fromModel = fromResource.getModel();

		IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) provider.getService(IProjectTypeSystemProvider.class);
		IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystem(projectUrl, configuration);
		
		String idResource = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Identifier).getUrl();
		String primaryTextResource = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.PrimaryText).getUrl();
		String titleResource = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title).getUrl();
		final String PRIMARY_TEXT_URI = primaryTextResource;
		final String ASSET_FOLDER_URI = RRMModules.assetFolder.getURI();
		final String ID_URI = idResource;
		final String TITLE_URI = titleResource;
		
		Resource newResource = toResource;
		Statement typeStatement = newResource.getProperty(RRMType.ofType);
		// Without an ofType the type comes from the requested type name; one ModifyContent action
		// under that type is enough. If no action id resolves for that type, nothing is required.
		if (typeStatement == null) {
			String actionId = getActionId(IOperationsService.TeamAction.ModifySpecificType.getActionId(), this.type);
			if (actionId == null) {
				return new String[0];
			}
			String action = actionId + "/" + IOperationsService.TeamAction.ModifyContent.getActionId();
			return new String[] { action };
		}
		
		String ofType = typeStatement.getResource().getURI();
		ObjectType fullType = typeSystem.getObjectType(ofType);
		if (fullType == null) { // the type we are trying to access does not exist.
			throw RRSException.newNotFoundException("");
		}
		
		String actionId = fullType.getActionId();
		typeName = fullType.getTitle();
	
		RequirementDiffService diffService = new RequirementDiffService();
		IResourceDiffDescriptor diffDescriptor = diffService.getDiffDescriptor(fromModel, toModel);
		List<IRequirementAttributePropertyChange> changes = diffDescriptor.getChanges(IRequirementAttributePropertyChange.class);
		propChanges = diffDescriptor.getChanges(IRDFPropertyValueChange.class);

		List<String> actionList = new ArrayList<String>();
		boolean typeChanged = false;
		// Property level changes are scanned first so typeChanged is known before attribute
		// changes are filtered against the new type.
		for (Iterator<IRDFPropertyValueChange> iterator = propChanges.iterator(); iterator.hasNext();) {
			IRDFPropertyValueChange propChange = (IRDFPropertyValueChange) iterator.next();
			if(propChange.getPropertyUri().equals(RRMType.ofType.getURI())) {
				typeChanged = true;
				String action = IOperationsService.TeamAction.ModifySpecificType.getActionId() + "/" + actionId + "/" + IOperationsService.TeamAction.ModifyType.getActionId();
				actionList.add(action);
			} else if(propChange.getPropertyUri().equals(RRMOperation.processArea.getURI())) {				
				// Process area changes are handled here, never as attribute actions, so the entry
				// is removed from propChanges below; that is why the loop uses an explicit
				// iterator.
				if(propChange.getFrom() != null && propChange.getTo() == null) {
					//Module being converted from Shared, the processArea is being removed
					//To avoid trying to update the processArea with blank later on, we will add the processArea of the module to the toResource.
					Resource r = fromModel.createResource(propChange.getFrom());
					// This mutates the caller's toResource model, re-adding the old process area
					// so a later update doesn't blank it.
					newResource.addProperty(RRMOperation.processArea, r);
				} else if(propChange.getFrom() != null && propChange.getTo() != null) {
					//change of processArea as well.  Verify that we have permission to add to the new processArea to be sure that we have permission to update to the new processArea.
					TeamOwnershipPermissionsHandler teamHandler = new TeamOwnershipPermissionsHandler(provider, projectUrl, configuration, getProcessArea());
					// Throws if ownership permission is missing, which aborts the whole action
					// derivation.
					teamHandler.handlePermissions();
				}
				
				// Removing the entry changes the public propChanges list seen by callers after
				// this method returns.
				iterator.remove();
			} else if(propChange.getPropertyUri().equals(ASSET_FOLDER_URI)) {
				String action = IOperationsService.TeamAction.ModifySpecificType.getActionId() + "/" + actionId + "/" + IOperationsService.TeamAction.ModifyContent.getActionId();
				actionList.add(action);
			} 
		}
		
		// derive the actions required by each changed attribute
		for (IRequirementAttributePropertyChange change : changes) {
			AttributeDefinition attrDefinition = typeSystem.getAttributeDefinition(change.getPropertyUri());
			
			if(attrDefinition == null) {
				// the attribute definition was not found in the typeSystem, log a warn since we only have URL as a backup
				logger.warn("Cannot get the resource for attribute: " + change.getPropertyUri());
				continue;
			}

			String attributeUri = attrDefinition.getUrl();
			
			
			if (attributeUri.equals(ID_URI)) {
				// skip the update the Identifier attribute in case it is changed.
				continue;
			}
			
			// If the type changed, skip the attributes that do not belong to the new type.
			if (typeChanged && !containsPropertyUri(change.getPropertyUri(), fullType)) {
				continue;
			}
			
			// Figure out if Title is changed. Check if it is a server generated title
			// to filter out the false title change.
			boolean hasServerGeneratedTitle = fromResource.getProperty(RRMRequirements.hasServerGeneratedTitle).getBoolean();
			if (attributeUri.equals(TITLE_URI) && hasServerGeneratedTitle) {
				String titleValue = null;
				StmtIterator hasAttrValStmts = toResource.listProperties(RRMRequirements.hasAttrVal);
				while (hasAttrValStmts.hasNext()) {
					Statement nextStatement = hasAttrValStmts.nextStatement();
					Statement property = nextStatement.getProperty(RRMRequirements.hasAttrDef);
					if (property.getObject().toString().equals(attributeUri)) {
						Statement propertyValue = nextStatement.getProperty(RDF.value);
						if (propertyValue.getObject().isLiteral()) {
							titleValue = propertyValue.getLiteral().getValue().toString();
						}
						break;
					}
				}
				// A server generated title whose new value is an empty literal is treated as no
				// real title change. A non-literal value or no matching attrVal leaves titleValue
				// null, and the change still counts.
				if (titleValue != null && titleValue.equals("")) {
					continue;
				}
			}

			String action = null;
			// Primary text maps to ModifyContent rather than to its own attribute action, and is
			// not added to the name mapping.
			if (attributeUri.equals(PRIMARY_TEXT_URI)) {
				action = IOperationsService.TeamAction.ModifyContent.getActionId();
			} else {
				action = attrDefinition.getActionId();
				String name = attrDefinition.getTitle();
				if (action != null && name!= null) {
					// A later attribute with the same action id overwrites the earlier name.
					actionToNameMapping.put(action, name);
				}
			}

			if (action != null) {
				// Workflow attributes never take a per-attribute action; their permission comes
				// from the transition actions below.
				if (!attrDefinition.isWorkflow()) {
					String workflowAttributeUri = fullType.getHasWorkflowAttribute();
					String fullAction;
					// When the type has a workflow attribute, the action is built from the current
					// workflow state with ModifyContent rather than from this attribute's own
					// action id, so several changed attributes can add the same string.
					if (workflowAttributeUri != null) {
						ArtifactParams params = new ArtifactParams();
						params.setProjectContext(projectUrl).setConfigurationUri(configuration);
						fullAction = PermissionCheckForUpdateSequence.buildWorkflowAction(params, actionId, workflowAttributeUri, fromResource, IOperationsService.TeamAction.ModifyContent.getActionId(), ofType);
					} else {
						fullAction = IOperationsService.TeamAction.ModifySpecificType.getActionId() + "/" + actionId + "/" + action;
					}

					actionList.add(fullAction);
				}
			}
			
			if (attrDefinition.isWorkflow()) {
				IWorkflowService workflowService = (IWorkflowService) ServiceManager.getService(this, IWorkflowService.class);
				String newStateEnumValue = getEnumAttrValueFromResource(newResource, attributeUri);
				String oldStateEnumValue = getEnumAttrValueFromResource(fromResource, attributeUri);
				
				// Both states are needed to find a transition; missing either skips this attribute
				// without error.
				if (newStateEnumValue == null || oldStateEnumValue == null) {
					// If the workflow attribute is missing in any of the resources (old or new),
					// can't proceed to do the workflow action for the resource.
					continue;
				}
				
				URIUtil.ParsedURI parsedURI = URIUtil.parse(newStateEnumValue);
				String newStateValue = parsedURI.fragment;
				// parsedURI is reused for the old state, so toLastSegment in the action comes from
				// the old state URI.
				parsedURI = URIUtil.parse(oldStateEnumValue);
				String oldStateValue = parsedURI.fragment;
			
				WorkflowParameters workflowParams = new WorkflowParameters();
				// Transitions are looked up from the old state in the handler's processArea, not
				// projectUrl.
				workflowParams.setStateId(oldStateValue).setTypeUrl(ofType);
				workflowParams.setProjectContext(this.processArea);
				workflowParams.setConfigurationUri(configuration);

				try {
					List<ActionInfo> workflowActions = workflowService.getActionInfosByStateId(workflowParams);
			
					for(ActionInfo workflowAction : workflowActions) {
						// Each transition whose target is the new state adds an action, e.g.
						// Modify/WorkflowAction/<segment>/<actionId>; none matching adds nothing.
						if(newStateValue.equals(workflowAction.getStateInfo().getId())) {
							String fullAction = IOperationsService.TeamAction.Modify.getActionId() + "/" + IOperationsService.TeamAction.WorkflowAction.getActionId() + "/" + parsedURI.toLastSegment() + "/" + workflowAction.getId();
							actionList.add(fullAction);
						}
					}
				} catch (TeamRepositoryException e) {
					// An unknown state is ignored so the save needs no workflow action; any other
					// repository failure is rethrown unchecked.
					if (!((Object) e instanceof WorkflowStateNotFoundException)) {
						throw Throwables.propagate(e);
					}
				}
			}
		} 
		// The list may hold duplicates, for example one ModifyType per ofType change.
		return actionList.toArray(new String[0]);
	}

	public IOperationsService.PermissionOperations getOperation() {
		return IOperationsService.PermissionOperations.SaveArtifact;
	}
	
	public String getProcessArea() {
		return processArea;
	}

	/**
	 * Converts a forbidden permission into a method-forbidden exception naming the artifact type.
	 */
	public void handlePermissionsException(PermissionsForbiddenException permissionsException) {
		// typeName is set only once getActions has passed the ofType branch; otherwise the message
		// is bound with null.
		throw (RRSException) RRSException.newMethodForbiddenException(
				NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).OperationsProvider_ModifyContent, new Object[] { typeName })).initCause(permissionsException);
	}

	/**
	 * For the given enum attribute URI, find the corresponding enum value in the given resource.
	 * The enum value must not be null.
	 * 
	 * @return null if the enum attribute does not exist.
	 */
	private static String getEnumAttrValueFromResource(Resource newResource, String attributeUri) {
		StmtIterator hasAttrValStmts = newResource.listProperties(RRMRequirements.hasAttrVal);
		while (hasAttrValStmts.hasNext()) {
			Statement nextStatement = hasAttrValStmts.nextStatement();
			Statement property = nextStatement.getProperty(RRMRequirements.hasAttrDef);
			// The attribute definition object is compared by its string form, so a URI resource
			// matches by its URI. Only the first match is returned.
			if (property.getObject().toString().equals(attributeUri)) {
				Statement propertyValue = nextStatement.getProperty(RDF.value);
				return propertyValue.getResource().getURI();
			}
		}
		
		return null;
	}
}
