/*
 * Builds the tree of dynamic process actions a project offers for saving artifacts, by decoding a
 * request path. The first segment picks create, modify or delete, and deeper segments narrow it to
 * a type, a workflow, a workflow state or attribute actions. The three-argument computeActions
 * stores the process container and clears the cached workflow definitions. The one-argument
 * overload then fetches those definitions once and dispatches on the segment count to helpers.
 * Type and attribute actions come from a configuration's project type system: either the one
 * configuration in the request context, or every non-archived project configuration combined. The
 * workflow listing helpers read only the cached definitions, so they rely on computeActions having
 * loaded them first.
 */
package com.ibm.rdm.fronting.server.rrs.operations.internal;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.rrs.operations.OperationsServiceMessages;
import com.ibm.rdm.fronting.server.services.process.IOperationsService;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.internal.ProjectTypesFeed;
import com.ibm.rdm.fronting.server.services.types.internal.WorkflowTypeCache;
import com.ibm.rdm.fronting.server.services.vvc.ICmStateService;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.workflow.IWorkflowConfigService;
import com.ibm.rdm.fronting.server.services.workflow.dto.Action;
import com.ibm.rdm.fronting.server.services.workflow.dto.State;
import com.ibm.rdm.fronting.server.services.workflow.dto.Workflow;
import com.ibm.rdm.fronting.server.services.workflow.dto.WorkflowDefinition;
import com.ibm.rdm.fronting.server.services.workflow.dto.WorkflowsDTO;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.service.AbstractDynamicActionProvider;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.EList;
import org.eclipse.osgi.util.NLS;

public class SaveArtifactsDynamicActionProvider extends TeamDynamicActionProvider {

	/**
	 * Serves both as the id of the primary type action and as the second path segment that asks
	 * for per-type actions.
	 */
	private static final String SPECIFIC_TYPE = "specificType"; //$NON-NLS-1$
	private static final String MODIFY_SEGMENT = "modify"; //$NON-NLS-1$
	/**
	 * Plays the same role as SPECIFIC_TYPE, but under modify it limits types to those with a
	 * workflow attribute, and its paths go on down into workflows and states.
	 */
	private static final String SPECIFIC_TYPE_WORKFLOW = "specificTypeWorkflow";

	/**
	 * Set by each call of the three-argument computeActions; the one-argument overload reads its
	 * context id, so a container must already be stored.
	 */
	private IProcessContainer processContainer;
	/**
	 * Per-request cache of the project's workflows, where null means not yet loaded; getWorkflows,
	 * getActionsFromWorkflow and getStatesFromWorkflow return empty arrays while it is null.
	 */
	private WorkflowsDTO workflowDefinitions;
	
	/**
	 * Clearing the cache here makes each new request fetch workflows again, while all helpers
	 * within one request share that single fetch.
	 */
	@Override
	public DynamicAction[] computeActions(IProcessContainer processContainer, IPath actionPath, IProgressMonitor monitor) throws TeamRepositoryException {
		this.processContainer = processContainer;
		// reset our cached workflow definition for the new action provider request
		workflowDefinitions = null;
		return computeActions(actionPath);
	}		
	
	public DynamicAction[] computeActions(IPath actionPath) throws TeamRepositoryException {
		UUID contextId = processContainer.getContextId();
		// The project URI is the project areas URL, a slash, then the container's UUID value, as
		// in "<areas url>/<uuid>"; every helper receives this string.
		String projectUri = Config.getInstance().getJFSProjectAreasUrl() + "/" + contextId.getUuidValue();
		if (workflowDefinitions == null) {
			IWorkflowConfigService workflowConfigRestService = (IWorkflowConfigService) Activator.getInstance().getService(IWorkflowConfigService.class);
			try {
				workflowDefinitions = workflowConfigRestService.getWorkflows(projectUri);
			} catch (TeamRepositoryException e) {
				// Throwables.propagate rethrows the checked exception wrapped in a
				// RuntimeException, so a failed fetch ends the request.
				Throwables.propagate(e);
			}
		}
		
		if (actionPath.segmentCount() == 1) { //Requesting Primary Actions
			List<DynamicAction> actionList = new LinkedList<DynamicAction>();
			
			// Every primary request ends with a specificType action; only its label depends on the
			// first segment.
			String id = SPECIFIC_TYPE;
			String label = null;
			if ("create".equals(actionPath.segment(0))) {
				label = ((OperationsServiceMessages)RRSNLS.getNLS(OperationsServiceMessages.class)).Create_Artifact_SpecificType_Action;
			} else if (MODIFY_SEGMENT.equals(actionPath.segment(0))) {
				label = ((OperationsServiceMessages)RRSNLS.getNLS(OperationsServiceMessages.class)).Modify_Artifact_Trigger_Workflow_Action;
				// Under modify the workflow action is added first, then the optional type-workflow
				// entry, then specificType, so the order of that list is fixed.
				actionList.add(new DynamicAction(this, 
						IOperationsService.TeamAction.WorkflowAction.getActionId(), label, null));
				
				// With a configuration in context, only that configuration's types are checked;
				// without one, any non-archived configuration having a workflow-enabled type is
				// enough to offer the entry.
				if ((getConfigurationUri() != null && anyTypeHasWorkflowEnabledInConfiguration(projectUri, getConfigurationUri())) ||
				   (getConfigurationUri() == null && anyTypeHasWorkflowEnabledInAnyConfiguration(projectUri))) {
					label = ((OperationsServiceMessages)RRSNLS.getNLS(OperationsServiceMessages.class)).Modify_Artifact_SpecificType_Workflow_Action;
					actionList.add(new DynamicAction(this,
							SPECIFIC_TYPE_WORKFLOW, label, null));
				}
				
				// The label is reassigned so that the final specificType entry, added after this
				// block, carries the modify wording and not the workflow one.
				label = ((OperationsServiceMessages)RRSNLS.getNLS(OperationsServiceMessages.class)).Modify_Artifact_SpecificType_Action;
			} else if ("delete".equals(actionPath.segment(0))) {
				label = ((OperationsServiceMessages)RRSNLS.getNLS(OperationsServiceMessages.class)).Delete_Artifact_SpecificType_Action;				
			}				
			actionList.add(new DynamicAction(this, id, label, null));	
			
			return actionList.toArray(new DynamicAction[0]);

		} else if (actionPath.segmentCount() == 2) {
			//Requesting action on a specific Type 
			if (SPECIFIC_TYPE.equals(actionPath.segment(1))) {
				//If a configuration context is present, only return actions for its types 
				if (getConfigurationUri() != null){
					// For example, create/specificType returns one create action per object type
					// of that configuration and no untyped entry.
					return getTypeActionsFromConfiguration(projectUri, getConfigurationUri(), actionPath, false).toArray(new DynamicAction[0]);
				}
				return getTypeActionsFromAllConfigs(projectUri, actionPath, false);
			} else if (SPECIFIC_TYPE_WORKFLOW.equals(actionPath.segment(1))) {
				// if a configuration context is present, only return actions for its types
				if (getConfigurationUri() != null) {
					// Passing true drops, under modify, every type whose object type lacks a
					// workflow attribute.
					return getTypeActionsFromConfiguration(projectUri, getConfigurationUri(), actionPath, true).toArray(new DynamicAction[0]);
				}
				return getTypeActionsFromAllConfigs(projectUri, actionPath, true);

			} else if (IOperationsService.TeamAction.WorkflowAction.getActionId().equals(actionPath.segment(1))) {
				if (MODIFY_SEGMENT.equals(actionPath.segment(0))) {
					// Workflows are listed only under modify; a workflow-action segment under
					// create or delete falls through to the empty array.
					return getWorkflows(projectUri, actionPath);
				}
			}
			return new DynamicAction[0];
		} else if (actionPath.segmentCount() == 3) {
			//Requesting attribute action on specific type
			if (MODIFY_SEGMENT.equals(actionPath.segment(0))) {
				if (SPECIFIC_TYPE.equals(actionPath.segment(1))) {
					if (getConfigurationUri() != null){
						// The third segment is a type's action id, or "untyped", and the result
						// lists that type's modifiable attributes.
						return getAttributeActionsFromConfiguration(projectUri, getConfigurationUri(), actionPath).toArray(new DynamicAction[0]);
					}
					// if configuration context is not present, return all actions from all project configurations
					Map<String, TeamDynamicAction> actionMap = getAttributeActionsForAllConfigurations(projectUri, actionPath);
					// Actions gathered from all configurations come back in HashMap iteration
					// order, so their order is not fixed.
					return actionMap.values().toArray(new DynamicAction[0]);
					
				} else if (SPECIFIC_TYPE_WORKFLOW.equals(actionPath.segment(1))) {
					// if a configuration context is present, only return actions for its types
					if (getConfigurationUri() != null){
						// Only the given configuration decides which workflow the type maps to,
						// and that one action is wrapped in an array.
						DynamicAction action = getWorkflowForTypeFromConfiguration(projectUri, getConfigurationUri(), actionPath);
						return new DynamicAction[] { action };
					}
					return getWorkflowsForTypeFromAllConfigs(projectUri, actionPath);
				} else if (IOperationsService.TeamAction.WorkflowAction.getActionId().equals(actionPath.segment(1))){
					// A path of the form modify/<workflow action id>/<workflow id> lists that
					// workflow's actions.
					return getActionsFromWorkflow(projectUri, actionPath);
				}
			}
		} else if (actionPath.segmentCount() == 4) {
			if (MODIFY_SEGMENT.equals(actionPath.segment(0)) && SPECIFIC_TYPE_WORKFLOW.equals(actionPath.segment(1))) {
				// A path of the form modify/specificTypeWorkflow/<type action id>/<workflow id>
				// lists the states of the workflow named by the last segment; the type segment is
				// not consulted.
				return getStatesFromWorkflow(projectUri, actionPath);
			}
		} else if (actionPath.segmentCount() == 5) {
			if (MODIFY_SEGMENT.equals(actionPath.segment(0)) && SPECIFIC_TYPE_WORKFLOW.equals(actionPath.segment(1))) {
				// Five segments add a workflow id and a state id; dropping those two leaves
				// modify/specificTypeWorkflow/<type action id>, so the attribute lookup sees the
				// type id both as the last segment and at index 2, as in the three-segment case.
				IPath actionPathWithoutWorkflow = actionPath.removeLastSegments(2);
				if (getConfigurationUri() != null) {
					List<TeamDynamicAction> actionList = getAttributeActionsFromConfiguration(projectUri, getConfigurationUri(), actionPathWithoutWorkflow);
					return actionList.toArray(new DynamicAction[0]);
				}
				// if the configuration context is not present, return all actions from all project configurations
				Map<String, TeamDynamicAction> actionMap = getAttributeActionsForAllConfigurations(projectUri, actionPathWithoutWorkflow);
				return actionMap.values().toArray(new DynamicAction[0]);
			}			
		}
		
		// Any other depth, or segments that match no branch, yield an empty array.
		return new DynamicAction[0];
	}

	/**
	 * Gathers attribute actions over the configurations that PermissionProjectConfigurationsCache
	 * lists for the project, leaving out archived ones.
	 */
	private Map<String, TeamDynamicAction> getAttributeActionsForAllConfigurations(
			String projectUri, IPath actionPath) {
		Map<String, TeamDynamicAction> actionMap = new HashMap<String, TeamDynamicAction>();
		
		IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
		Collection<String> configList = PermissionProjectConfigurationsCache.getInstance().getConfigurationsForProject(projectUri);

		for (String config : configList) {
			// if this configuration had been archived, don't include it in the actions
			if (configurationCacheService.isConfigurationArchived(config)) {
				continue;
			}
			List<TeamDynamicAction> newActionList = getAttributeActionsFromConfiguration(projectUri, config, actionPath);
			// Each configuration's list is folded into the single map returned below.
			mergeActions(actionMap, newActionList);
		}
		return actionMap;
	}
	
	/**
	 * Builds one action per cached workflow definition: the id is the definition id and the label
	 * is Workflow_Label bound to the workflow name.
	 */
	protected DynamicAction[] getWorkflows(String projectUri, IPath actionPath) {
		List<DynamicAction> actionList = new LinkedList<DynamicAction>();
		if (workflowDefinitions != null) {
			EList<WorkflowDefinition> workflowDefs = workflowDefinitions.getWorkflowDefinitions();
			String label = null;
			for (WorkflowDefinition workflowDef : workflowDefs) {
				Workflow workflow = workflowDef.getWorkflow();
				label = NLS.bind(((OperationsServiceMessages)RRSNLS.getNLS(OperationsServiceMessages.class)).Workflow_Label, workflow.getName());
				DynamicAction action = new DynamicAction(this, workflowDef.getId(), label, null);
				actionList.add(action);
			}
			return actionList
					.toArray(new DynamicAction[0]);
		}
		return new DynamicAction[0];
	}
	
	protected DynamicAction[] getActionsFromWorkflow(String projectUri, IPath actionPath) {
		List<DynamicAction> actionList = new LinkedList<DynamicAction>();
		if (workflowDefinitions != null) {
			EList<WorkflowDefinition> workflowDefs = workflowDefinitions.getWorkflowDefinitions();
			for (WorkflowDefinition workflowDef : workflowDefs) {
				Workflow workflow = workflowDef.getWorkflow();
				// Only the definition whose id equals the last path segment contributes;
				// nullToEmpty treats a missing id as an empty string, so the comparison does not
				// fail.
				if (Strings.nullToEmpty(workflowDef.getId()).equals(actionPath.segment(actionPath.segmentCount() -1))) {
					for (Action workflowAction : workflow.getActions()) {
						// Action ids and names come straight from the workflow, unlike states,
						// which get a formatted label.
						DynamicAction dAction = new DynamicAction(this, workflowAction.getId(), workflowAction.getName(), null);
						actionList.add(dAction);
					}
				}
			}
			return actionList.toArray(new DynamicAction[0]);

		}
		return new DynamicAction[0];
	}
	protected DynamicAction[] getStatesFromWorkflow(String projectUri, IPath actionPath) {
		List<DynamicAction> actionList = new LinkedList<DynamicAction>();
		if (workflowDefinitions != null) {
			EList<WorkflowDefinition> workflowDefs = workflowDefinitions.getWorkflowDefinitions();
			String label = null;
			for (WorkflowDefinition workflowDef : workflowDefs) {
				Workflow workflow = workflowDef.getWorkflow();
				if (Strings.nullToEmpty(workflowDef.getId()).equals(actionPath.segment(actionPath.segmentCount() - 1))) {
					for (State workflowState : workflow.getStates()) {
						// Each state becomes an action with the state id and the State_Label
						// message bound to the state name.
						label = NLS.bind(((OperationsServiceMessages) RRSNLS.getNLS(OperationsServiceMessages.class)).State_Label, workflowState.getName());
						DynamicAction dAction = new DynamicAction(this, workflowState.getId(), label, null);
						actionList.add(dAction);
					}
				}
			}
			return actionList.toArray(new DynamicAction[0]);
		}
		return new DynamicAction[0];
	}
	protected DynamicAction[] getWorkflowsForTypeFromAllConfigs(String projectUri, IPath actionPath) {
		IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
		// Configurations here come from the configuration cache service, not from the permission
		// cache used for attribute actions.
		Collection<String> allConfigs = configurationCacheService.findConfigurationsForProject_ComponentAware(projectUri, true, false, false);
		Map<String, TeamDynamicAction> actions = new HashMap<String, TeamDynamicAction>();

		for (String config : allConfigs) {
			// if this configuration had been archived, don't include it in the actions
			if (configurationCacheService.isConfigurationArchived(config)) {
				continue;
			}

			TeamDynamicAction workflowAction = getWorkflowForTypeFromConfiguration(projectUri, config, actionPath);
			// The first configuration that yields a given workflow id wins, so the result holds
			// one action per distinct workflow across configurations.
			if (workflowAction != null && actions.get(workflowAction.getId()) == null) {
				actions.put(workflowAction.getId(), workflowAction);
			}
		}
		return actions.values().toArray(new DynamicAction[0]);
	}

	/**
	 * Resolves the component that owns the configuration, then loads the type system for that
	 * component and configuration.
	 */
	private IProjectTypeSystem getTypeSystem(String projectURI, String configURI) {
		IProjectTypeSystem typeSystem = null;

		String comp = ((IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class)).getComponent(configURI);
		
		typeSystem = Activator.getInstance().getProjectTypeSystem(comp, configURI);
	
		return typeSystem;
	}

	/**
	 * Returns a workflow action for the object type whose action id equals the last path segment.
	 * It returns null when no type matches, the type has no workflow attribute, or no cached
	 * definition has the derived workflow id.
	 */
	protected TeamDynamicAction getWorkflowForTypeFromConfiguration(String projectUri, String config, IPath actionPath) {
		IProjectTypeSystem type = getTypeSystem(projectUri, config);

		// Look up the object types of the configuration
		ProjectTypesFeed projectTypesFeed = type.getTypesFeed();

		List<String> objectTypeUrls = projectTypesFeed.getTypeUrlsForRdfType(RRMType.ObjectType.getURI());
		for (String objectTypeUrl : objectTypeUrls) {
			ObjectType objectType = type.getObjectType(objectTypeUrl);
			if (objectType == null) {
				continue;
			}

			// Only consider the object type whose action id matches the last path segment
			String actionId = objectType.getActionId();
			if (Strings.nullToEmpty(actionId).equals(actionPath.segment(actionPath.segmentCount() - 1))) {
				String workflowAttrDefUrl = objectType.getHasWorkflowAttribute();

				// get the workflow from the attribute definition url
				if (workflowAttrDefUrl != null) {
					// The workflow attribute's definition URL is turned into a workflow id, which
					// is then compared with the cached definition ids.
					String workflowId = WorkflowTypeCache.getWorkflowIdFromWorkflowTypeUrl(workflowAttrDefUrl);
					for (WorkflowDefinition currentWorkflow : workflowDefinitions.getWorkflowDefinitions()) {
						if (currentWorkflow.getId().equals(workflowId)) {
							String label = NLS.bind(((OperationsServiceMessages) RRSNLS.getNLS(OperationsServiceMessages.class)).Workflow_Label, currentWorkflow.getWorkflow().getName());
							// The action carries the workflow's description and records the
							// configuration it was found in.
							return new TeamDynamicAction(currentWorkflow.getId(), label, currentWorkflow.getWorkflow().getDescription(), label, config, false);
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns true as soon as one object type in the configuration declares a workflow attribute;
	 * types the type system cannot resolve are skipped.
	 */
	private boolean anyTypeHasWorkflowEnabledInConfiguration(String projectUri, String config) {
		IProjectTypeSystem typeSystem = getTypeSystem(projectUri, config);

		// Look up the object types of the configuration
		ProjectTypesFeed projectTypesFeed = typeSystem.getTypesFeed();
		
		List<String> objectTypeUrls = projectTypesFeed.getTypeUrlsForRdfType(RRMType.ObjectType.getURI());
		for (String objectTypeUrl : objectTypeUrls) {
			ObjectType objectType = typeSystem.getObjectType(objectTypeUrl);
			if (objectType != null && objectType.getHasWorkflowAttribute() != null) {
				return true;
			}
		}
		
		return false;
	}
	
	private boolean anyTypeHasWorkflowEnabledInAnyConfiguration(String projectUri) {
		IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
		Collection<String> allConfigs = configurationCacheService.findConfigurationsForProject_ComponentAware(projectUri, true, false, false);
		
		for (String config : allConfigs) {
			// Archived configurations are skipped before their type systems are loaded, and the
			// loop stops at the first hit.
			if (!configurationCacheService.isConfigurationArchived(config) && anyTypeHasWorkflowEnabledInConfiguration(projectUri, config)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Builds one action per object type of the configuration, labelled according to the first
	 * segment. It adds an untyped action for modify/specificType and for delete.
	 */
	@Override
	protected List<TeamDynamicAction> getTypeActionsFromConfiguration(String projectUri, String config, IPath actionPath, boolean onlyReturnWorkflowTypes){
		ICmStateService cmStateService = (ICmStateService) Activator.getInstance().getService(ICmStateService.class);
		RestParams p = new RestParams();
		p.setProjectContext(projectUri);
		// The project's CM state is read once and passed only to typed actions; the untyped
		// entries always pass false.
		boolean displayConfiguration = cmStateService.getCmState(p);
		IProjectTypeSystem type = getTypeSystem(projectUri, config);
	
		List<TeamDynamicAction> actions = new ArrayList<TeamDynamicAction>();
				
		// Look up the object types of the configuration
		ProjectTypesFeed projectTypesFeed = type.getTypesFeed();
		
		List<String> objectTypeUrls = projectTypesFeed.getTypeUrlsForRdfType(RRMType.ObjectType.getURI());
		for (String objectTypeUrl : objectTypeUrls) {
			ObjectType objectType = type.getObjectType(objectTypeUrl);
			if (objectType == null) {
				continue;
			}
			
			String typeTitle = objectType.getTitle();
			String actionId = objectType.getActionId();
			String workflowAttribute = objectType.getHasWorkflowAttribute();
			
			String label = null;
			// If the first segment is none of create, modify or delete, the label stays null.
			if("create".equals(actionPath.segment(0)))
			{
				label = NLS.bind(((OperationsServiceMessages)RRSNLS.getNLS(OperationsServiceMessages.class)).Create_Artifact_SomeType_Action, typeTitle);
			}
			else if(MODIFY_SEGMENT.equals(actionPath.segment(0)))
			{
				label = NLS.bind(((OperationsServiceMessages)RRSNLS.getNLS(OperationsServiceMessages.class)).Modify_Artifact_SomeType_Action, typeTitle);
			}
			else if("delete".equals(actionPath.segment(0)))
			{
				label = NLS.bind(((OperationsServiceMessages)RRSNLS.getNLS(OperationsServiceMessages.class)).Delete_Artifact_SomeType_Action, typeTitle);
			}
			// The workflow filter applies only under modify. With the flag set, a type with no
			// workflow attribute is dropped under modify, but it is still listed under create or
			// delete.
			if (onlyReturnWorkflowTypes && MODIFY_SEGMENT.equals(actionPath.segment(0)) && workflowAttribute == null) {
				continue;
			}
			actions.add(new TeamDynamicAction(actionId, label, null, typeTitle, config, displayConfiguration));
		}
		
		//No Type
		if(MODIFY_SEGMENT.equals(actionPath.segment(0)) && SPECIFIC_TYPE.equals(actionPath.segment(1)))
		{
			// In the workflow variant the second segment is specificTypeWorkflow, so no untyped
			// entry is added there, and create never gets one.
			actions.add(new TeamDynamicAction("untyped",
		  NLS.bind(((OperationsServiceMessages)RRSNLS.getNLS(OperationsServiceMessages.class)).Modify_Artifact_SomeType_Action, ((OperationsServiceMessages)RRSNLS.getNLS(OperationsServiceMessages.class)).No_Type), 
		  null, ((OperationsServiceMessages)RRSNLS.getNLS(OperationsServiceMessages.class)).No_Type, config, false));
		}
		else if("delete".equals(actionPath.segment(0)))
		{
			// Delete adds the untyped entry whatever the second segment is.
			actions.add(new TeamDynamicAction("untyped",
		  NLS.bind(((OperationsServiceMessages)RRSNLS.getNLS(OperationsServiceMessages.class)).Delete_Artifact_SomeType_Action, ((OperationsServiceMessages)RRSNLS.getNLS(OperationsServiceMessages.class)).No_Type), 
		  null, ((OperationsServiceMessages)RRSNLS.getNLS(OperationsServiceMessages.class)).No_Type, config, false));
		}
		
		return actions;
	}
	
	//TODO Optimize to remove icky looping and assumptions about the actionPath
	private List<TeamDynamicAction> getAttributeActionsFromConfiguration(String projectUri, String config, IPath actionPath){
		// Lists the attributes of the object type matched by the last path segment, followed by
		// content, tags and type actions; for an untyped artifact only those three are listed.
		List<TeamDynamicAction> actions = new ArrayList<TeamDynamicAction>();
		
		IProjectTypeSystem type = getTypeSystem(projectUri, config);
		// Load in the attributes for each object type
		ProjectTypesFeed projectTypesFeed = type.getTypesFeed();
		
		List<String> objectTypeUrls = projectTypesFeed.getTypeUrlsForRdfType(RRMType.ObjectType.getURI());
		for (String objectTypeUrl : objectTypeUrls) {
			ObjectType objectType = type.getObjectType(objectTypeUrl);
			if (objectType == null) {
				continue;
			}
			
			String actionId = objectType.getActionId();
		
			// Matching on the last segment lets both the three-segment path and the trimmed
			// five-segment path arrive here.
			if (Strings.nullToEmpty(actionId).equals(actionPath.segment(actionPath.segmentCount() -1))) {
				
				for (String attrUri : objectType.getHasAttributes()) {
					AttributeDefinition attrDef = type.getAttributeDefinition(attrUri);
					if (attrDef == null) {
						continue;
					}
					String attrTitle = attrDef.getTitle();
					
					String sameAs = attrDef.getSameAs();					
					// sameAs links the attribute to a well-known attribute definition, when one
					// exists.
					RRMType.WellKnownAttributeDefinition wellKnownDef = RRMType.WellKnownAttributeDefinition.findWellKnownAttributeDefinition(sameAs);

					
					boolean hasId = wellKnownDef != null ? wellKnownDef.hasActionId() : false;
					// By operator precedence this reads (well-known and no action id) or workflow.
					// An attribute tied to a well-known definition without an action id is
					// skipped; a custom attribute with no well-known match is kept unless it is a
					// workflow attribute.
					if(wellKnownDef != null && !hasId || attrDef.isWorkflow()){
						continue;
					}
					
					if (attrDef.getActionId() != null) {
						String attrActionId = attrDef.getActionId();
						
						// FIXME: need to add the descriptions
						actions.add(new TeamDynamicAction(attrActionId,
								NLS.bind(((OperationsServiceMessages)RRSNLS.getNLS(OperationsServiceMessages.class)).Modify_Artifact_SomeAttribute_Action, attrTitle), null, attrTitle, config, false));
					} else {
						// Attributes lacking an action id are logged and left out, and the request
						// goes on.
						LogFactory.getLog(getClass()).error("The attribute definitiontype does not contain an actionId property: " + attrUri); //$NON-NLS-1$
					}
				}
			
				// Add the content, tags and type actions
				actions.add(new TeamDynamicAction("modifyContent", ((OperationsServiceMessages)RRSNLS.getNLS(OperationsServiceMessages.class)).Modify_Artifact_Content_Action, null, null, config, false));
				actions.add(new TeamDynamicAction("modifyPublicTags", ((OperationsServiceMessages)RRSNLS.getNLS(OperationsServiceMessages.class)).Modify_Artifact_Tags_Action, null, null, config, false));
				actions.add(new TeamDynamicAction("modifyType", ((OperationsServiceMessages)RRSNLS.getNLS(OperationsServiceMessages.class)).Modify_Artifact_Type_Action, null, null, config, false));
				// The break stops at the first type with a matching action id, so only that type's
				// attributes are listed.
				break;
			}
		}
		
		// segment(2) holds the type id for both path shapes, because the five-segment path arrives
		// trimmed to three; "untyped" matches the id given to the no-type entry in
		// getTypeActionsFromConfiguration.
		if("untyped".equals(actionPath.segment(2))){
			actions.add(new TeamDynamicAction("modifyContent", ((OperationsServiceMessages)RRSNLS.getNLS(OperationsServiceMessages.class)).Modify_Artifact_Content_Action, null, null, config, false));
			actions.add(new TeamDynamicAction("modifyPublicTags", ((OperationsServiceMessages)RRSNLS.getNLS(OperationsServiceMessages.class)).Modify_Artifact_Tags_Action, null, null, config, false));
			actions.add(new TeamDynamicAction("modifyType", ((OperationsServiceMessages)RRSNLS.getNLS(OperationsServiceMessages.class)).Modify_Artifact_Type_Action, null, null, config, false));
		}
	
		
		return actions;
	}
	
}
