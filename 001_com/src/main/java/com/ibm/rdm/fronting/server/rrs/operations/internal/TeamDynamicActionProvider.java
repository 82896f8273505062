/*
 * Gathers the type actions a project offers across its configurations, with subclasses supplying
 * each configuration's action list through getTypeActionsFromConfiguration. Lists are combined
 * into a HashMap keyed by action ID, and when an ID repeats the first action kept absorbs the
 * later one through TeamDynamicAction.merge, which records differing titles in a suffix added to
 * the label. A configuration URI set on the provider restricts getTypeActionsFromAllConfigs to
 * that single configuration and skips merging.
 */
package com.ibm.rdm.fronting.server.rrs.operations.internal;

import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IDefaultConfigurationService;
import com.ibm.team.process.internal.common.advice.runtime.IDynamicActionProvider;
import com.ibm.team.process.service.AbstractDynamicActionProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;

public abstract class TeamDynamicActionProvider extends AbstractDynamicActionProvider {

	public static final String UNTYPED_ARTIFACT_ACTION_ID = "untyped";

	/**
	 * Mutable provider state: when non-null, getTypeActionsFromAllConfigs reads only this
	 * configuration.
	 */
	private String configurationUri; 

	protected String getDefaultConfiguration(String projectUri) {
		IDefaultConfigurationService defaultConfigurationService = (IDefaultConfigurationService) Activator.getInstance().getService(IDefaultConfigurationService.class);
		return defaultConfigurationService.getDefaultProjectConfiguration(new RestParams().setProjectContext(projectUri));
	}
	
    public void setConfiguration(String configurationUri) {
    	this.configurationUri = configurationUri;
    }

    public String getConfigurationUri() {
    	return configurationUri;
    }	
    
    /**
     * With no configuration set, this goes to the components path, not to
     * getTypeActionsFromAllConfigurations; with one set, the subclass list is returned as is, so
     * repeated IDs are not merged.
     */
    public DynamicAction[] getTypeActionsFromAllConfigs(String projectUri, IPath actionPath, boolean onlyReturnWorkflowTypes) {

    	if (configurationUri != null) {
    		return getTypeActionsFromConfiguration(projectUri, configurationUri, actionPath, onlyReturnWorkflowTypes).toArray(new DynamicAction[0]);
    	}

    	return getTypeActionsFromAllConfigurations_componentsEnabled(projectUri, actionPath, onlyReturnWorkflowTypes);
    }
    
    /**
     * The default configuration is read first, so its actions are the base entries that actions
     * from other configurations merge into.
     */
    public DynamicAction[] getTypeActionsFromAllConfigurations(String projectUri, IPath actionPath, boolean onlyReturnWorkflowTypes) {
    	    	
    	String defaultConfig = getDefaultConfiguration(projectUri);

		IConfigurationCacheService configurationCacheService =
				 (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);

		// Configurations come from the shared cache, so the list can lag the service by up to that
		// cache's expiration.
		Collection<String> allConfigs = PermissionProjectConfigurationsCache.getInstance().getConfigurationsForProject(projectUri);

		List<TeamDynamicAction> actions = getTypeActionsFromConfiguration(projectUri, defaultConfig, actionPath, onlyReturnWorkflowTypes);
		// Guava uniqueIndex throws IllegalArgumentException if two actions in the default list
		// share an ID; its result is immutable, hence the HashMap copy that mergeActions can add
		// to.
		Map<String, TeamDynamicAction> immutableActionMap = Maps.uniqueIndex(actions, new Function<TeamDynamicAction, String>() {

					@Override
					public String apply(TeamDynamicAction input) {
						return input.getId();
					}
				
				});
		Map<String, TeamDynamicAction> actionMap = new HashMap<String, TeamDynamicAction>(immutableActionMap);
		
		for (String config : allConfigs) {
			if (config.equals(defaultConfig)) { // Default configuration was already processed above
				continue;
			}
			// Archived configurations are left out here; the components path below does not check
			// archiving.
			if (configurationCacheService.isConfigurationArchived(config)) {
				continue;
			}
			List<TeamDynamicAction> newActionList = getTypeActionsFromConfiguration(projectUri, config, actionPath, onlyReturnWorkflowTypes);
			mergeActions(actionMap, newActionList);
		}

		// HashMap iteration order is unspecified, so callers cannot rely on the order of the
		// returned actions.
		return actionMap.values().toArray(new DynamicAction[0]);

    }

    public DynamicAction[] getTypeActionsFromAllConfigurations_componentsEnabled(String projectUri, IPath actionPath, boolean onlyReturnWorkflowTypes) {

		IConfigurationCacheService configurationCacheService =
			 (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);

		// There is no default-first step on this path, so whichever configuration is listed first
		// supplies the base action for each ID.
		Collection<String> allComponents = configurationCacheService.getComponentsForProject(projectUri);
		Collection<String> allConfigs = new ArrayList<>();
		for (String compUri : allComponents) {
			allConfigs.addAll(
					configurationCacheService.findConfigurationsForComponent(
							compUri, true, false, false));
		}

		Map<String, TeamDynamicAction> actionMap = new HashMap<String, TeamDynamicAction>();
		
		for (String config : allConfigs) {
			List<TeamDynamicAction> newActionList = getTypeActionsFromConfiguration(projectUri, config, actionPath, onlyReturnWorkflowTypes);
			mergeActions(actionMap, newActionList);
		}

		return actionMap.values().toArray(new DynamicAction[0]);
	}

	protected abstract List<TeamDynamicAction> getTypeActionsFromConfiguration(String projectUri,
					   String configUri, IPath actionPath, boolean onlyReturnWorkflowTypes);
    
    
	/**
	 * The action already in the map for an ID keeps its place and absorbs the new one; only unseen
	 * IDs are added.
	 */
	protected void mergeActions(Map<String, TeamDynamicAction> actionMap, List<TeamDynamicAction> newActionList) {
		for(TeamDynamicAction action : newActionList ){
			if(actionMap.get(action.getId()) != null) {
				actionMap.get(action.getId()).merge(action);
			} else {
				actionMap.put(action.getId(), action);
			}
		}
	}
	
	/**
	 * A non-static inner class, so each instance needs an enclosing provider.
	 */
	public class TeamDynamicAction extends DynamicAction implements IDynamicActionProvider.IDynamicAction{
		
		private String originalTitle;
		private String subName = null;
		private String config;
		private boolean displayConfig = false;

		public TeamDynamicAction(String id, String label, String description, String originalTitle, String config, boolean displayConfig) {
			super(id, label, description);
			this.originalTitle = originalTitle;
			this.config = config;
			this.displayConfig = displayConfig;
		}
		
		// Actions are compared by ID, so a plain DynamicAction can equal a TeamDynamicAction
		@Override
		public boolean equals(Object o){
			if(o instanceof DynamicAction){
				DynamicAction a = (DynamicAction)o;
				if(a.getId()!=null && a.getId().equals(getId())){
					return true;
				}
			}

			return false;
		}

		@Override
		public String getLabel() {
			
			IConfigurationCacheService configurationCacheService =
					 (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);

			String configTitle = "";
			// Example: base label "Requirement", subName "Feature" and configuration title "Stream
			// A" give "Requirement (Feature) [Stream A]".
			if (displayConfig) {
				configTitle = configurationCacheService.getConfigurationTitle(config);
				if (configTitle != null) {
					configTitle = " [" + configTitle + "]";
				}
			}
			
			String sub = subName != null ? " (" + subName + ")" : "";
			sub += configTitle;
			return super.getLabel() + sub;
		}

		public String getOriginalTitle(){
			return originalTitle;
		}

		/**
		 * Titles are compared against this action's own originalTitle. Merging titles B, C, D into
		 * an action titled A yields subName "B", then "B, ...", then "B, ..., ..."; equal titles
		 * or a null originalTitle leave subName unchanged.
		 */
		public void merge(TeamDynamicAction action) {
			if(originalTitle != null && !originalTitle.equals(action.getOriginalTitle())){
				if(subName != null){
					subName += ", ...";
				} else {
					subName = action.getOriginalTitle();
				}
			}
	
		}
	}
}
