package com.ibm.team.enterprise.build.common;

import com.ibm.team.build.common.model.BuildPhase;

/**
 * Property names and identifiers for the Jazz SCM file agent configuration element.
 */
public interface IFileAgentJazzScmConfigurationElement {
			
	/**
	 * Equal to this interface's fully qualified name.
	 */
	public static final String ELEMENT_ID	=
		"com.ibm.team.enterprise.build.common.IFileAgentJazzScmConfigurationElement";
	/**
	 * The element belongs to the pre-build phase.
	 */
	public static final BuildPhase BUILD_PHASE = BuildPhase.PRE_BUILD;
	
	/**
	 * Two separate keys hold the personal workspace UUID and the team workspace UUID.
	 */
	public static final String PROPERTY_WORKSPACE_UUID				= "team.enterprise.scm.workspaceUUID";
	public static final String PROPERTY_TEAM_WORKSPACE_UUID			= "team.enterprise.scm.teamWorkspaceUUID";
	public static final String PROPERTY_FETCH_DESTINATION			= "team.enterprise.scm.fetchDestination";
	public static final String PROPERTY_DELETE_DESTINATION_BEFORE_FETCH	= "team.enterprise.scm.deleteDestinationBeforeFetch";
	public static final String PROPERTY_RESOURCE_PREFIX				= "team.enterprise.scm.resourcePrefix";
	public static final String PROPERTY_RESOURCE_TEAMPREFIX			= "team.enterprise.scm.resourceTeamPrefix";
	public static final String PROPERTY_ACCEPT_BEFORE_FETCH			= "team.enterprise.scm.acceptBeforeFetch";
	public static final String PROPERTY_BUILD_ONLY_IF_CHANGES		= "team.enterprise.scm.buildOnlyIfChanges";
	/**
	 * Written in lowercase dotted form, unlike the camel-case prefix keys above.
	 */
	public static final String PROPERTY_RESOURCE_ORIGINALPREFIX		= "team.enterprise.scm.resource.originalprefix";
    public static final String PROPERTY_CREATE_FOLDERS_FOR_COMPONENTS=
		"team.enterprise.scm.createFoldersForComponents";
    public static final String PROPERTY_COMPONENT_LOAD_RULES="team.enterprise.scm.componentLoadRules";
	public static final String PROPERTY_INCLUDE_COMPONENTS = "team.enterprise.scm.includeComponents";
	
	/**
	 * PROPERTY_LOAD_COMPONENTS should use the component name (not item id). 
	 * Value string format is like:
	 * <pre>comp1|comp2, comp3</pre> 
	 * '|' equals AND relationship, ',' equals OR relationship.<p>
	 * This will load comp1&comp2 and comp3
	 */
	public static final String PROPERTY_LOAD_COMPONENTS = "team.enterprise.scm.loadComponents";

	/**
	 * PROPERTY_FETCH_WORKSPACE_BEFORE_BUILD,
	 * doesn't allow to create shallow workspaces
	 */
	public static final String PROPERTY_FETCH_WORKSPACE_BEFORE_BUILD =
	   "team.enterprise.build.ant.fetchWorkspaceBeforeBuild";
	/**
	 * PROPERTY_FETCH_ALL, allows to get all resources, not only buildables
	 * (includes documentation, static resources, test files, etc)
	 */
	public static final String PROPERTY_FETCH_ALL = "team.enterprise.build.ant.fetchAll";
	
	/**
	 * Separator used in base library lists.
	 */
    public final static char BASE_LIBRARY_LIST_SEPARATOR = ':';

	/**
	 * PROPERTY for iSeries extensions that controls libraries on Auxiliary Storage Pools
	 */
	public static final String PROPERTY_SET_ASP = "team.enterprise.ibmi.setASP";
	/**
	 * Paired with PROPERTY_SET_ASP.
	 */
	public static final String PROPERTY_ASP_NAME = "team.enterprise.ibmi.ASPName";
	
	public static final String PROPERTY_LOG_LOADING = "team.enterprise.scm.log.loading";
	
	public static final String PROPERTY_ALWAYS_LOAD_COMPONENTS = "team.enterprise.scm.alwaysLoadComponents";
	
	/**
	 * Maximum number of threads used in MT mode for SCM content download.
	 */
	public static final String PROPERTY_MAX_SCM_CONTENT_THREADS = "team.enterprise.scm.maxContentThreads";
	

}
