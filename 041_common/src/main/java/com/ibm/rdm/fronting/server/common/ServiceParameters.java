/*
 * Holds only public static final String constants, grouped by topic, each pairing a Java name with
 * a literal key or value. The class has no state or methods. Because each constant is a
 * compile-time constant, Java copies its literal into any class that reads it, so changing a
 * literal means recompiling those callers too.
 */
package com.ibm.rdm.fronting.server.common;

public class ServiceParameters {

	public static final String TITLE = "title";
	public static final String DESCRIPTION = "description";
	public static final String PARENT_FOLDER = "parent";
	
	public static final String RESOURCE = "resource";
	public static final String RESOURCES = "resources";
	public static final String TAG_RESOURCES = "tagResources";
	public static final String UNTAG_RESOURCES ="untagResources";
	
	public static final String REVISION ="revision";
	public static final String REVISIONS ="revisions";
	public static final String REVISION_DATE ="revisionDate";
	
	public static final String FOLDER = "folder";
	
	public static final String CONTAINED_RESOURCE = "containedResource";
	public static final String CONTAINED_RESOURCES = "containedResources";

	public static final String GET_PATH_TO_ROOT = "getPathToRoot";
	public static final String DELETE_RECURSIVE = "deleteRecursive";
	public static final String TAGS = "tags";
	
	/**
	 * The two VALUE_ constants below are the literals grouped with PARAMETER_SCOPE, and a
	 * comparison against them must match "public" or "private" exactly.
	 */
	public static final String  PARAMETER_SCOPE = "scope";
    public static final String VALUE_PUBLIC_SCOPE = "public";
    public static final String VALUE_PRIVATE_SCOPE = "private";
    
    public static final String TAGGED_RESOURCE = "taggedResource";
    public static final String TAGGED_RESOURCES = "taggedResources";
    public static final String UNTAGGED_RESOURCES = "untaggedResources";
    
    /**
     * These values contain spaces and capital letters, unlike the camel-case keys around them, so
     * they must be matched exactly as written; RECENT_REPORTS alone follows the camel-case pattern
     * with "reportsFeed".
     */
    public static final String RECENT_COMMENTS = "Recent Comments";
    public static final String RECENT_ARTIFACTS = "Recent Artifacts";
    public static final String RECENT_PUBLISHING_ITEMS = "Publishing Items";
    public static final String RECENT_REQUIREMENTS = "Recent Requirements";
    public static final String RECENT_REPORTS = "reportsFeed";
    
    public static final String RESOURCE_CONTEXT = "resourceContext";
    
    public static final String IN_BASELINE = "inBaseline";
    public static final String BASELINE = "baseline";
    /**
     * BASELINE_DATE's literal is the bare word "date", with no baseline prefix.
     */
    public static final String BASELINE_DATE = "date";

    public final static String USER_ID = "userId";

    public static final String NAMED_QUERY = "namedQuery";
    public static final String PARTICIPANT = "uesrId";
    public static final String CREATOR = "creator";
    public static final String STATE = "state";
    
    public final static String AGGREGATE_FORMAT = "aggregate";
    
    /**
     * The key is the camel-case literal "acceptHeader", not the HTTP header name.
     */
    public final static String ACCEPT_HEADER_REQUEST_PARAM = "acceptHeader";
    public final static String ACTION = "action";

    /**
	 * query String Parameter name which will specify the type of multi-fetch service
	 * which is requested.
	 */
	public final static String PARAMETER_MULTI_FETCH_MODE = "mode";
	
	/**
	 * multi-fetch mode value which is used to indicate that a 
	 * basic multi-fetch is requested.
	 */
	public final static String VALUE_MULTI_FETCH_BASIC_MODE = "basic";
	
	/**
	 * multi-fetch mode value which is used to indicate that full multi-fetch is
	 * requested
	 */
	public final static String VALUE_MULTI_FETCH_EXTENDED_MODE = "extended";
	
	/**
	 * QUERY_PAGE_SIZE and QUERY_PAGE use the short literals "size" and "page", while
	 * MULTI_FETCH_PAGE uses its own key, "multiFetchPage", so the two paging settings never share
	 * a key.
	 */
	public final static String QUERY_PAGE_SIZE = "size";
	
	public final static String QUERY_PAGE = "page";

	public final static String MULTI_FETCH_PAGE = "multiFetchPage";
	

}
