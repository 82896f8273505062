/*
 * Defines the string keys the server uses in requests and responses: HTTP header names, query
 * parameter and URL segment names, feed titles, versioning property keys, changeset structure tags
 * and capability flags. Every member is a public static final String, and the class has no methods
 * or state. Callers read the keys by name and match incoming request values against them exactly,
 * case included. The two OAuth cookie names are not written as literals here; they come from
 * OAuthHelper constants, so they change with that library.
 */
package com.ibm.rdm.fronting.server.common;

import com.ibm.team.jfs.app.oauth.OAuthHelper;

public class RRSConstants {

	/**
	 * CONTEXT holds an HTTP header name, while RESOURCE_CONTEXT_HEADER holds a dotted,
	 * property-style key, so the two values cannot be swapped for each other.
	 */
	public static final String CONTENT_TYPE = "Content-Type"; //$NON-NLS-1$
	public static final String CONTEXT = "X-Jazz-Owning-Context";
	public static final String RESOURCE_CONTEXT_HEADER = "net.galbenia.jfs.owning-context"; //$NON-NLS-1$

	/**
	 * Keep this spelling in one place: any code that compares against the marker should use this
	 * constant rather than its own literal.
	 */
	public static final String PLACEHOLDER = "placeholder";

	/**
	 * Specifies the name of the cookie which contains the access token for an OAuth-protected resource.
	 * 
	 * @see OAuthHelper
	 */
	public static final String RRS_TOKEN_COOKIE_NAME = OAuthHelper.JAF_ACCESS_TOKEN;

	/**
	 * Specifies the name of the cookie which contains the access token secret for an OAuth-protected resource.
	 * 
	 * @see OAuthHelper
	 */
	public static final String RRS_TOKEN_SECRET_COOKIE_NAME = OAuthHelper.JAF_ACCESS_TOKEN_SECRET;

	// urls
	public static final String TITLE = "title";
	/**
	 * These keys follow TITLE and name resource metadata fields and the addressed resource.
	 * PARENT_FOLDER's value is the shorter 'parent', so search by value when tracing where it is
	 * read.
	 */
	public static final String DESCRIPTION = "description";
	public static final String PARENT_FOLDER = "parent";
	public static final String RESOURCE = "resource";

	/**
	 * Operation names for acting on several resources at once, with separate constants for tagging
	 * and untagging.
	 */
	public static final String RESOURCES = "resources";
	public static final String TAG_RESOURCES = "tagResources";
	public static final String UNTAG_RESOURCES = "untagResources";
	
	/**
	 * REVISION and REVISIONS differ only by the trailing s and are separate keys.
	 */
	public static final String REVISION = "revision";
	public static final String REVISIONS = "revisions";
	public static final String REVISION_DATE = "revisionDate";

	/**
	 * GET_PATH_TO_ROOT and DELETE_RECURSIVE name actions rather than data fields.
	 */
	public static final String FOLDER = "folder";
	public static final String CONTAINED_RESOURCE = "containedResource";
	public static final String CONTAINED_RESOURCES = "containedResources";
	public static final String GET_PATH_TO_ROOT = "getPathToRoot";
	public static final String DELETE_RECURSIVE = "deleteRecursive";
	public static final String TAGS = "tags";
	
	/**
	 * The scope parameter is matched against one of the two lowercase values below, so a value
	 * such as 'Public' equals neither of them.
	 */
	public static final String PARAMETER_SCOPE = "scope";
	public static final String VALUE_PUBLIC_SCOPE = "public";
	public static final String VALUE_PRIVATE_SCOPE = "private";
	
	/**
	 * Singular and plural forms are separate keys, and the tagged and untagged sets are kept
	 * apart.
	 */
	public static final String TAGGED_RESOURCE = "taggedResource";
	public static final String TAGGED_RESOURCES = "taggedResources";
	public static final String UNTAGGED_RESOURCES = "untaggedResources";

	/**
	 * The first four feed keys are space-separated display strings, while RECENT_REPORTS uses an
	 * identifier-style value, so feed keys do not share one format. The NON-NLS markers keep these
	 * literals out of translation checks.
	 */
	public static final String RECENT_COMMENTS = "Recent Comments"; //$NON-NLS-1$
	public static final String RECENT_ARTIFACTS = "Recent Artifacts"; //$NON-NLS-1$
	public static final String RECENT_PUBLISHING_ITEMS = "Publishing Items"; //$NON-NLS-1$
	public static final String RECENT_REQUIREMENTS = "Recent Requirements"; //$NON-NLS-1$
	public static final String RECENT_REPORTS = "reportsFeed"; //$NON-NLS-1$

	/**
	 * PROCESS_CONTEXT's value is 'context', which is different both from RESOURCE_CONTEXT's
	 * 'resourceContext' and from the CONTEXT header value.
	 */
	public static final String RESOURCE_CONTEXT = "resourceContext"; //$NON-NLS-1$
	public static final String PROCESS_CONTEXT = "context"; //$NON-NLS-1$
	public static final String IN_BASELINE = "inBaseline"; //$NON-NLS-1$
	public static final String BASELINE = "baseline"; //$NON-NLS-1$
	/**
	 * BASELINE_DATE and MODULE_BASELINE_ID carry the short generic values 'date' and 'id', so they
	 * can collide with other 'date' or 'id' entries in the same parameter map.
	 */
	public static final String BASELINE_DATE = "date"; //$NON-NLS-1$
	public static final String MODULE = "module"; //$NON-NLS-1$
	public static final String MODULE_BASELINE_ID = "id"; //$NON-NLS-1$
	public static final String REPORT_UNBOUND_ARTIFACTS = "reportUnboundArtifacts"; //$NON-NLS-1$
	public static final String FROM_MODULE_CACHE_ONLY = "fromModuleCacheOnly"; //$NON-NLS-1$
	/**
	 * Filter keys for queries; each of these five constants has its own distinct literal.
	 */
	public static final String USER_ID              = "userId"; //$NON-NLS-1$
	public static final String NAMED_QUERY          = "namedQuery"; //$NON-NLS-1$
	public static final String PARTICIPANT          = "uesrId"; //$NON-NLS-1$
	public static final String CREATOR              = "creator"; //$NON-NLS-1$
	public static final String STATE                = "state"; //$NON-NLS-1$
	
	/**
	 * ACCEPT_HEADER_REQUEST_PARAM names a request parameter, not the Accept header itself.
	 */
	public final static String AGGREGATE_FORMAT = "aggregate"; //$NON-NLS-1$
	public final static String ACCEPT_HEADER_REQUEST_PARAM = "acceptHeader"; //$NON-NLS-1$
	
	public final static String ACTION = "action"; //$NON-NLS-1$
	
	// Multi-fetch values
	public static final String PARAMETER_MULTI_FETCH_MODE		= "mode";
	/**
	 * 'basic' and 'extended' are the two values for the mode parameter named just above.
	 */
	public static final String VALUE_MULTI_FETCH_BASIC_MODE		= "basic";
	public static final String VALUE_MULTI_FETCH_EXTENDED_MODE	= "extended";
	
	/**
	 * The values sent over the wire, 'size' and 'page', are shorter than the constant names.
	 */
	public static final String QUERY_PAGE_SIZE = "size";
	public static final String QUERY_PAGE = "page";
	
	public static final String CHANGESET_STYLE = "changesetStyle";
	
	public static final String INCLUDE_REVISIONS = "includeRevisions";
	public static final String INCLUDE_NEIGHBORS = "includeNeighbors";
	
	public static final String MULTI_FETCH_PAGE = "multiFetchPage";
	public static final String UPDATE_RECURSIVE = "updateRecursive";
	
	public static final String POST_RESOURCE = "postResource";
	
	public static final String POST_WRAPPED_RESOURCE = "postWrappedResource";
	
	public static final String TARGET_FOLDER = "targetFolder";
	
	/**
	 * The value differs from the constant name, so search by value when finding where it is read.
	 */
	public static final String FORCE_TYPEFEED_REFRESH = "refreshTypeFeedCacheFromJFS";
	
	public static final String ARTIFACT_TYPE = "artifactType";
	
	/**
	 * Versioning keys share the dotted 'vvc.' prefix, which keeps them apart from the plain
	 * camelCase request parameters above.
	 */
	public static final String VVC_CONFIGURATION = "vvc.configuration";
	public static final String VVC_USE_DEFAULT_CONFIGURATION = "vvc.useDefaultConfiguration";
	public static final String VVC_CONFIGURATION_USED = "vvc.configurationUsed";
	public static final String VVC_CONCEPT_URI = "vvc.concept.uri";
	public static final String VVC_CONFIGURATION_SPACE_URI = "vvc.configuration.space.uri";
	public static final String VVC_CONFIGURATION_SPACE_NAME = "vvc.configuration.space.name";
	public static final String VVC_CONFIGURATION_SPACE_DESCRIPTION = "vvc.configuration.space.description";
	public static final String VVC_CONFIGURATION_DEFAULT_PROJECT_CONFIGURATION_URI = "vvc.configuration.default.project.configuration.uri";
	public static final String VVC_DONTVERSION = "vvc.dontversion";
	public static final String VVC_NOTMAPPED = "vvc.notmapped";
	public static final String VVC_MAPPING_CHANGESET = "vvc.mapping.changeset";
	public static final String VVC_MAPPING_CHANGESET_DESCRIPTION = "vvc.mapping.changeset.description";
	
	// Disables the automatic invalidation of the application type system during a ReqIF import.
	public static final String RM_REQIF_DISABLE_TYPESYSTEM_INVALIDATION = "reqif.no.typesystem.invalidation";

	/**
	 * Unlike the vvc group, these configuration keys use camelCase values with no prefix.
	 */
	public static final String RM_CONFIGURATION_CONTROL = "configurationControl";	
	public static final String RM_CONFIG_NOMAPPINGUPDATE = "noMappingUpdate";
	public static final String RM_CONFIG_UPDATEVERSION = "updateVersion";
	
	public static final String RM_VERSION_LOCATION = "versionLocation";
	
	// tags for changeset's structure
	public static final String RM_MODULE_STRUCTURE_ANNOTATION_PREV_VERSIONS = "previousVersionUris";
	/**
	 * Keys for module structure data inside a changeset. The previous source version and the
	 * previous target version are kept under separate keys.
	 */
	public static final String RM_MODULE_STRUCTURE_ANNOTATION_BINDING_CONCEPTS = "bindingConceptUris";
	public static final String RM_MODULE_STRUCTURE_VERSION_URI = "moduleStructureVersionUri";
	public static final String RM_MODULE_STRUCTURE_SESSION_ID = "sessionId";
	public static final String RM_MODULE_STRUCTURE_PREVIOUS_SOURCE_VERSION = "previousSourceVersion";
	public static final String RM_MODULE_STRUCTURE_PREVIOUS_TARGET_VERSION = "previousTargetVersion";

	public static final String VVC_VERSION = "vvc.version";
	/**
	 * Specifies the internal oslc configuration query parameter.
	 */
	public static final String OSLC_CONFIG_INTERNAL_PARAM = "oslc.configuration";
	
	/**
	 * Specifies the symbolic oslc configuration context header name.
	 */
	public static final String CONFIGURATION_CONTEXT_HEADER_NAME = "Configuration-Context"; //$NON-NLS-1$
	
	/**
	 * Specifies the query name for oslc_config.context
	 */
	public static final String CONFIGURATION_CONTEXT_QUERY_NAME = "oslc_config.context";
	
	/**
	 * The key indicating the source project.
	 */
	public static final String SOURCE_PROJECT = "sourceProject";
	
	/**
	 * The key indicating the target project.
	 */
	public static final String TARGET_PROJECT = "targetProject";
	
	/**
	 * The key indicating whether or not the request is a project operation.
	 */
	public static final String PROJECT_OPERATION = "isProjectOperation";

	/**
	 * The path used in URLs pointing to compact HTML versions of resources.
	 */
	public static final String COMPACT_HTML_PATH = "/compact/html";

	/**
	 * The name of the services.xml file.
	 */
	public static final String SERVICES_NAME = "services.xml";
	
	/**
	 * Capability flag names. GLOBAL_CONFIGURATION_AWARE's value has no 'support' prefix, while the
	 * other four values start with 'support'.
	 */
	public final static String GLOBAL_CONFIGURATION_AWARE = "globalConfigurationAware";
	public final static String CONTRIBUTIONS_TO_LINK_INDEX_PROVIDER = "supportContributionsToLinkIndexProvider";
	public final static String LINK_DISCOVERY_VIA_LINK_INDEX_PROVIDER = "supportLinkDiscoveryViaLinkIndexProvider";
	public final static String OSLC_SIMPLE_QUERY = "supportOSLCSimpleQuery";
	public final static String LINK_DISCOVERY_VIA_OSLC_QUERIES = "supportLinkDiscoveryViaOSLCQueries";

	/**
	 * A fixed string in URI form used as a marker value. Comparisons against it must match the
	 * whole string exactly.
	 */
	public static final String CM_EMPTY_LC_VALUE = "https://rdnginternal/cm/emptyvalue";
	

}
