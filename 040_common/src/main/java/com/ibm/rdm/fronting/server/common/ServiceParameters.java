/*
 * Names request parameters and a few fixed parameter values shared by the server's services, so
 * handlers and clients spell them the same way.
 */
package com.ibm.rdm.fronting.server.common;

public class ServiceParameters {
	public static final String TITLE = "title";	//$NON-NLS-1$
	public static final String DESCRIPTION = "description";	//$NON-NLS-1$
	/**
	 * The parent folder travels under the key parent, not folder; FOLDER below is a separate key.
	 */
	public static final String PARENT_FOLDER = "parent";	//$NON-NLS-1$
	public static final String RESOURCE = "resource";	//$NON-NLS-1$
	public static final String RESOURCES = "resources";	//$NON-NLS-1$
	public static final String TAG_RESOURCES = "tagResources"; //$NON-NLS-1$
	public static final String UNTAG_RESOURCES = "untagResources"; //$NON-NLS-1$
	/**
	 * Singular and plural forms are separate keys, so a handler reading revision will not see
	 * values sent as revisions.
	 */
	public static final String REVISION = "revision";	//$NON-NLS-1$
	public static final String REVISIONS = "revisions";	//$NON-NLS-1$
	public static final String REVISION_DATE = "revisionDate";	//$NON-NLS-1$
	public static final String FOLDER = "folder";	//$NON-NLS-1$
	public static final String CONTAINED_RESOURCE = "containedResource";	//$NON-NLS-1$
	public static final String CONTAINED_RESOURCES = "containedResources";	//$NON-NLS-1$
	public static final String TAGS = "tags";	//$NON-NLS-1$
	/**
	 * The scope parameter takes one of the two values below.
	 */
	public static final String PARAMETER_SCOPE = "scope";	//$NON-NLS-1$
	public static final String VALUE_PUBLIC_SCOPE = "public"; //$NON-NLS-1$
	public static final String VALUE_PRIVATE_SCOPE = "private"; //$NON-NLS-1$
	public static final String TAGGED_RESOURCE = "taggedResource"; //$NON-NLS-1$
	public static final String TAGGED_RESOURCES = "taggedResources"; //$NON-NLS-1$
	public static final String UNTAGGED_RESOURCES = "untaggedResources"; //$NON-NLS-1$
	/**
	 * These three hold display titles with spaces rather than parameter keys.
	 */
	public static final String RECENT_COMMENTS = "Recent Comments"; //$NON-NLS-1$
	public static final String RECENT_ARTIFACTS = "Recent Artifacts"; //$NON-NLS-1$
	public static final String RECENT_REQUIREMENTS = "Recent Requirements"; //$NON-NLS-1$
	public static final String RESOURCE_CONTEXT = "resourceContext"; //$NON-NLS-1$
	public static final String IN_BASELINE = "inBaseline";	//$NON-NLS-1$
	public static final String BASELINE = "baseline";	//$NON-NLS-1$
	/**
	 * The baseline date travels under the generic name date, which is distinct from REVISION_DATE.
	 */
	public static final String BASELINE_DATE = "date";	//$NON-NLS-1$
	public static final String USER_ID = "userId";	//$NON-NLS-1$
	public static final String PARTICIPANT = "uesrId";	//$NON-NLS-1$
	public static final String CREATOR = "creator";	//$NON-NLS-1$
	public static final String STATE = "state"; //$NON-NLS-1$
	public static final String AGGREGATE_FORMAT = "aggregate"; //$NON-NLS-1$
	public static final String ACCEPT_HEADER_REQUEST_PARAM = "acceptHeader"; //$NON-NLS-1$
	public static final String ACTION = "action"; //$NON-NLS-1$
	/**
	 * The mode parameter takes basic or extended, the two values that follow.
	 */
	public static final String PARAMETER_MULTI_FETCH_MODE = "mode"; //$NON-NLS-1$
	public static final String VALUE_MULTI_FETCH_BASIC_MODE = "basic"; //$NON-NLS-1$
	public static final String VALUE_MULTI_FETCH_EXTENDED_MODE = "extended";	//$NON-NLS-1$
	public static final String PARAMETER_GRAPH_WHERE = "graphWhere";	 //$NON-NLS-1$
	/**
	 * Query paging uses the short keys size and page; multi-fetch paging uses its own key,
	 * multiFetchPage.
	 */
	public static final String QUERY_PAGE_SIZE = "size"; //$NON-NLS-1$
	public static final String QUERY_PAGE = "page"; //$NON-NLS-1$
	public static final String MULTI_FETCH_PAGE = "multiFetchPage"; //$NON-NLS-1$
}
