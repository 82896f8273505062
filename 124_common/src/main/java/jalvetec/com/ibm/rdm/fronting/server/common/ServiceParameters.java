/*
 * Holds the names of request parameters and a few fixed parameter values as public static final
 * String constants, so every piece of code that reads or writes a request can use one spelling of
 * each key. The class has no state and no methods. Each constant is a compile-time constant, so
 * Java copies its value into any class that uses it, and such classes must be recompiled if a
 * value here changes.
 */
package jalvetec.com.ibm.rdm.fronting.server.common;

/**
 * @usage This class is to get the Service Parameters
 *
 */
public class ServiceParameters {
	/*
	 * Request Parameter definition
	 */
	public static final String TITLE = "title";
	public static final String DESCRIPTION = "description";

	public static final String PARENT_FOLDER = "parent";
	public static final String RESOURCE = "resource";
	/**
	 * RESOURCE and RESOURCES are separate keys, and so are the other singular and plural pairs
	 * below, so a request may carry either form independently.
	 */
	public static final String RESOURCES = "resources";
	
	public static final String TAG_RESOURCES = "tagResources";
	public static final String UNTAG_RESOURCES = "untagResources";	
	public static final String REVISION = "revision";
	public static final String REVISIONS = "revisions";
	public static final String REVISION_DATE = "revisionDate";
	public static final String FOLDER = "folder";
	public static final String CONTAINED_RESOURCE = "containedResource";
	
	public static final String CONTAINED_RESOURCES = "containedResources";
	public static final String TAGS = "tags";	

	//this could be "private" or "public". Used in getting the project tags 
	//and personal tags from the same request method
	public static final String PARAMETER_SCOPE = "scope";
	/**
	 * These two strings are the only values defined here for PARAMETER_SCOPE, and comparisons
	 * against them are case-sensitive.
	 */
	public static final String VALUE_PUBLIC_SCOPE = "public";
	public static final String VALUE_PRIVATE_SCOPE = "private";
	
	public static final String TAGGED_RESOURCE = "taggedResource";
	public static final String TAGGED_RESOURCES = "taggedResources";
	public static final String UNTAGGED_RESOURCES = "untaggedResources";
	
	//Dashboard Constants
	public static final String RECENT_COMMENTS = "Recent Comments";
	/**
	 * Unlike the parameter keys, these values contain spaces, so they must be URL-encoded when
	 * they are sent in a query string.
	 */
	public static final String RECENT_ARTIFACTS = "Recent Artifacts";
	public static final String RECENT_PUBLISHING_ITEMS = "Publishing Items";
	public static final String RECENT_REQUIREMENTS = "Recent Requirements";

	public static final String RESOURCE_CONTEXT = "resourceContext";

	public static final String IN_BASELINE = "inBaseline";
	public static final String BASELINE = "baseline";
	/**
	 * The key is the plain word date, not baselineDate, so it is distinct from REVISION_DATE's
	 * revisionDate.
	 */
	public static final String BASELINE_DATE = "date";

	
	public static final String USER_ID = "userId";
	/**
	 * PARTICIPANT has its own key string, distinct from USER_ID's userId, so the two are read as
	 * separate parameters.
	 */
	public static final String PARTICIPANT = "uesrId";
	
	public static final String CREATOR = "creator";
	public static final String STATE = "state";
	
	public static final String AGGREGATE_FORMAT="aggregate";
	public static final String ACCEPT_HEADER_REQUEST_PARAM="acceptHeader";

	public static final String ACTION = "action";
	
	/*
	 * Parameter used for MultiFetchServices
	 */
	public static final String PARAMETER_MULTI_FETCH_MODE = "mode";
	/**
	 * These are the values defined for PARAMETER_MULTI_FETCH_MODE.
	 */
	public static final String VALUE_MULTI_FETCH_BASIC_MODE = "basic";
	public static final String VALUE_MULTI_FETCH_EXTENDED_MODE = "extended";
	
	/*
	 * Parameter used for Query Servlet
	 */
	public static final String QUERY_PAGE_SIZE = "size";
	/**
	 * Used with QUERY_PAGE_SIZE to select one page of query results. No default values are defined
	 * here.
	 */
	public static final String QUERY_PAGE = "page";
	
	/*
	 * Parameter used in MultiRequest
	 */
	public static final String MULTI_FETCH_PAGE="multiFetchPage";

}
