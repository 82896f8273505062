/*
 * Declares only string constants, each a dotted key starting with team.enterprise.build, grouped
 * roughly by concern: buildable subsets, the Ant invocation, pre- and post-build files, dependency
 * and impact handling, and mandatory subsets. Fields in an interface are implicitly public, static
 * and final, so the explicit modifiers change nothing, and any class that implements the interface
 * sees these names unqualified.
 */
package com.ibm.team.enterprise.build.common;

/**
 * Has no methods, so implementing it adds only these constant names; the key strings themselves
 * are what code shares, so editing a value renames the property for every user of that constant.
 */
public interface IDependencyBuildConfigurationElement {

	/**
	 * The subset keys mix middle segments, ant for the subset and its slug but subset for the
	 * cleanup settings, so a new key here cannot be inferred from its neighbours' names.
	 */
	public static final String PROPERTY_BUILDABLE_SUBSET                          = "team.enterprise.build.ant.buildableSubset";
	public static final String PROPERTY_BUILDABLE_SUBSET_SLUG                     = "team.enterprise.build.ant.buildableSubsetSlug";
	public static final String PROPERTY_BUILDABLE_SUBSET_CLEANUP_POLICY           = "team.enterprise.build.subset.cleanupPolicy";
	public static final String PROPERTY_ALLOW_SUBSET_CLEANUP_IN_PERSONAL_BUILDS   = "team.enterprise.build.subset.cleanup.allowedInPersonal";
	public static final String PROPERTY_ALLOW_SUBSET_CLEANUP_IN_PREVIEW_BUILDS    = "team.enterprise.build.subset.cleanup.allowedInPreview";
	public static final String PROPERTY_CHANGES_ONLY                              = "team.enterprise.build.ant.buildChangesOnly";
	public static final String PROPERTY_CREATE_ALL_DEPENDENCY_SETS                = "team.enterprise.build.ant.createAllDependencySets";
	/**
	 * The trust keys live under the dependency segment rather than ant, unlike most of this first
	 * group.
	 */
	public static final String PROPERTY_TRUST_OUTPUTS                             = "team.enterprise.build.dependency.trustOutputs";
	public static final String PROPERTY_TRUST_INPUTS                              = "team.enterprise.build.dependency.trustInputs";



	/**
	 * These eight keys all share the team.enterprise.build.ant prefix and differ only in the final
	 * segment.
	 */
	public static final String PROPERTY_BUILD_FILE        = "team.enterprise.build.ant.buildFile";
	public static final String PROPERTY_BUILD_TARGETS     = "team.enterprise.build.ant.targets";
	public static final String PROPERTY_ANT_HOME          = "team.enterprise.build.ant.antHome";
	public static final String PROPERTY_ANT_ARGS          = "team.enterprise.build.ant.antArgs";
	public static final String PROPERTY_WORKING_DIR       = "team.enterprise.build.ant.workingDir";
	public static final String PROPERTY_PROPERTIES_FILE   = "team.enterprise.build.ant.propertiesFile";
	public static final String PROPERTY_JAVA_VM_ARGS      = "team.enterprise.build.ant.javaVMArgs";
	public static final String PROPERTY_JAVA_HOME         = "team.enterprise.build.ant.javaHome";

	public static final String PROPERTY_BUILD_ALL_ITEMS   = "team.enterprise.build.ant.buildAllItems";
	/**
	 * Marks a conditional build.
	 */
	public static final String PROPERTY_CONDITIONAL_BUILD = "team.enterprise.build.ant.conditionalBuild";    
	public static final String PROPERTY_GENERATE_REPORTS  = "team.enterprise.build.ant.generateReports";
	public static final String PROPERTY_BUILD_ORDER       = "team.enterprise.build.ant.buildOrder";
	public static final String PROPERTY_USE_GENERATED     = "team.enterprise.build.ant.useGeneratedBuildFile";

	public static final String PROPERTY_CREATE_BUILD_MAPS         = "team.enterprise.build.ant.createBuildMaps";
	public static final String PROPERTY_PRE_BUILD_FILE            = "team.enterprise.build.ant.preBuildFile";
	/**
	 * The constant says PROPERTY_RETURNS but the key ends in PropReturns; the two need not match,
	 * since only the string value is the key.
	 */
	public static final String PROPERTY_PRE_BUILD_PROPERTY_RETURNS   = "team.enterprise.build.ant.preBuildPropReturns";
	public static final String PROPERTY_POST_BUILD_FILE           = "team.enterprise.build.ant.postBuildFile";
	public static final String PROPERTY_POST_BUILD_PROPERTY_RETURNS  = "team.enterprise.build.ant.postBuildPropReturns";
	public static final String PROPERTY_ALWAYS_RUN_POST_BUILD_FILE = "team.enterprise.build.ant.alwaysRunPostBuildFile";
	
	public static final String PROPERTY_EXCLUDED_COMPONENTS = "team.enterprise.build.excludedComponents";
	public static final String PROPERTY_ADDITIONAL_FLOWS_BUILD_WKS = "team.enterprise.build.dependency.resolveAdditionalFlowsDependencies";
	public static final String PROPERTY_NEED_MIGRATED_COMPONENT = "team.enterprise.build.buildmaps.needMigrateComponent";
	public static final String PROPERTY_NEED_TO_DELETE_OUTPUTS = "team.enterprise.build.dependency.needToDeleteOutputs";
	public static final String PROPERTY_REAL_TO_DELETE_OUTPUTS = "team.enterprise.build.dependency.realToDeleteOutputs";
	
	/**
	 * The key's last segment, preprocessUpdateF, does not echo the constant name, so search for
	 * the string value rather than the name when tracing it.
	 */
	public static final String PROPERTY_PREPROCESS_BUILDABLE_NUMBER = "team.enterprise.build.dependency.preprocessUpdateF";
	
	/**
	 * These three impact keys use the word disable in their values while the constants say SKIP.
	 */
	public static final String PROPERTY_SKIP_IMPACTS_ALWAYS_BUILD_FILES = "team.enterprise.build.impacts.disableAlwaysBuildQueries";
	public static final String PROPERTY_SKIP_IMPACTS_INPUTS = "team.enterprise.build.impacts.disableInputQueries";
	public static final String PROPERTY_SKIP_IMPACTS_PARSER_OUTPUTS = "team.enterprise.build.impacts.disableParserOutputQueries";
	
	/**
	 * Named without the PROPERTY_ prefix, yet it holds a key in the same namespace, so a search
	 * for PROPERTY_ constants misses it; the same holds for the last constant here.
	 */
	public static final String SKIP_UNRESOLVED_BECOMING_RESOLVED = "team.enterprise.build.skipUnresolvedBecomingResolved";

	public static final String PROPERTY_MANDATORY_SUBSET_SLUG = "team.enterprise.build.ant.mandatorySubset";
    public static final String PROPERTY_MANDATORY_SUBSET_USE_IN_PERSONAL = "team.enterprise.build.ant.mandatorySubset.useInPersonal";

    /**
     * Unlike the cleanup-policy key two lines below, this one sits under the ant segment with no
     * dot before IsTransitory.
     */
    public static final String PROPERTY_MANDATORY_SUBSET_IS_TRANSITORY = "team.enterprise.build.ant.mandatorySubsetIsTransitory";
    
    public static final String PROPERTY_MANDATORY_SUBSET_CLEANUP_POLICY = "team.enterprise.build.mandatorySubset.cleanupPolicy";
    
    public static final String PROPERTY_UI_REQUEST_OPTION_VISIBILITY = "team.enterprise.build.ui.requestOptionVisibility";
    /**
     * The capital P in ProcessCount and ProcessTimeout is part of the key, and Java string
     * comparison is case-sensitive.
     */
    public static final String PROPERTY_BUILD_PROCESS_NUMBER        = "team.enterprise.build.dependency.ProcessCount";
    public static final String PROPERTY_BUILD_PROCESS_TIMEOUT       = "team.enterprise.build.dependency.ProcessTimeout";
    public static final String PROPERTY_NO_BUILDMAP         ="team.enterprise.build.noBuildmap";
    public static final String IGNORE_BUILD_PATH_CHANGES_FOR_UNRESOLVED_FILES = "team.enterprise.build.ignoreBuildPathChanges";  
    
}
