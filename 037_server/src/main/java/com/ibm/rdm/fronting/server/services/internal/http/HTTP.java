/*
 * Gathers the string constants the server uses when reading and writing HTTP traffic: URL scheme
 * names, the five request methods, the gzip encoding token, header names and the two values of the
 * DoorsRP request-type header. It holds no state and no logic. Code refers to the nested constants
 * directly, as CALProviderServiceInternal does with Headers.CONTENT_TYPE when it sets the response
 * type.
 */
package com.ibm.rdm.fronting.server.services.internal.http;

/**
 * Only static constants and nested types live here; header names are grouped in Headers and the
 * allowed values of a header sit in their own nested class.
 */
public final class HTTP {
	
	/**
	 * Lowercase scheme names, as they appear at the start of a URL.
	 */
	public static final String HTTP_PROTOCOL = "http"; //$NON-NLS-1$
	public static final String HTTPS_PROTOCOL = "https"; //$NON-NLS-1$
	
	/**
	 * Only these five verbs are listed; others such as OPTIONS or PATCH have no constant.
	 */
	public static enum Method {GET, PUT, POST, DELETE, HEAD}
	
	/**
	 * Standard token for gzip compression, as carried in Content-Encoding and Accept-Encoding
	 * values.
	 */
	public static final String GZIP_ENCODING = "gzip"; //$NON-NLS-1$

	/**
	 * Header names with the capitalization used when writing them; HTTP itself treats header names
	 * as case-insensitive.
	 */
	public static final class Headers {
		
		public static final String CONTENT_TYPE = "Content-Type"; //$NON-NLS-1$
		public static final String E_TAG = "ETag";	//$NON-NLS-1$
		public static final String X_MEDIA_E_TAG = "X-Media-ETag";	//$NON-NLS-1$
		public static final String USER_ID = "X-com-ibm-team-userid"; //$NON-NLS-1$
		public static final String OWNING_TEAM  = "X-Owning-Team"; //$NON-NLS-1$
		public static final String CONTENT_ENCODING = "Content-Encoding"; //$NON-NLS-1$
		public static final String CONTENT_DISPOSITION = "Content-Disposition"; //$NON-NLS-1$
		public static final String CONTENT_LENGTH = "Content-Length"; //$NON-NLS-1$
		public static final String LAST_MODIFIED = "Last-Modified"; //$NON-NLS-1$
		public static final String IF_NONE_MATCH = "If-None-Match"; //$NON-NLS-1$
		/**
		 * Not a header name but the value "*", which in If-Match or If-None-Match matches any
		 * current entity tag.
		 */
		public static final String WILDCARD = "*"; //$NON-NLS-1$
		public static final String ACCEPT_ENCODING="Accept-Encoding"; //$NON-NLS-1$
		public static final String IF_UNMODIFIED_SINCE = "If-Unmodified-Since"; //$NON-NLS-1$
		public static final String IF_MODIFIED_SINCE = "If-Modified-Since"; //$NON-NLS-1$
		public static final String X_IF_MODIFIED_SINCE_XSD = "X-If-Modified-Since-XSD"; //$NON-NLS-1$
		public static final String X_LAST_MODIFIED_XSD = "X-Last-Modified-XSD"; //$NON-NLS-1$
		public static final String X_REMAINING_TIME_HEADER = "X-Remaining-Time"; //$NON-NLS-1$
		public static final String IF_MATCH = "If-Match"; //$NON-NLS-1$		
		public static final String ACCEPT = "Accept"; //$NON-NLS-1$
		public static final String X_METHOD_OVERRIDE = "X-Method-Override"; //$NON-NLS-1$		
		public static final String SLUG = "Slug"; //$NON-NLS-1$		
		public static final String DELEGATE_HEADER = "X-com-ibm-team-server-delegate"; //$NON-NLS-1$		
		public static final String REQUEST_CORRELATION_ID = "X-com-ibm-rdm-request-correlation-id"; //$NON-NLS-1$		
		public static final String REQUEST_URI = "Request-URI"; //$NON-NLS-1$
		public static final String RRS_INTERNAL_REQUEST = "X-com-ibm-rdm-request-internal";//$NON-NLS-1$		
		public static final String LOCATION = "Location"; //$NON-NLS-1$
		public static final String CONTENT_LOCATION = "Content-Location"; //$NON-NLS-1$
		
		/**
		 * Unlike its neighbours, the value is a dotted name rather than a hyphenated header token.
		 */
		public static final String RESOURCE_CONTEXT = "net.galbenia.jfs.owning-context"; //$NON-NLS-1$
		
		public static final String REQPRO_MIGRATION_REQUEST = "X-com-ibm-rdm-reqpro-migration-request"; //$NON-NLS-1$		
		/**
		 * The values this header takes are the constants in DoorsRpRequestTypeValues.
		 */
		public static final String REQUEST_TYPE = "DoorsRP-Request-Type";		 //$NON-NLS-1$
		public static final String OSLC_CORE_VERSION = "OSLC-Core-Version"; //$NON-NLS-1$
		public static final String WWW_AUTHENTICATE = "WWW-Authenticate"; //$NON-NLS-1$
		public static final String STATUS_LOCATION = "Status-Location"; //$NON-NLS-1$
		
		// Query Timeout Headers
		public static final String JAZZ_QUERY_TIMEOUT = "X-Jazz-Query-Timeout";	 //$NON-NLS-1$
		public static final String ENABLE_QUERY_TIMEOUT = "X-RM-Query-Timeout-Enable";	 //$NON-NLS-1$
		public static final String RM_CREATOR = "X-RM-Creator";	 //$NON-NLS-1$
		public static final String X_REQUESTED_WITH = "X-Requested-With";	 //$NON-NLS-1$
		public static final String X_JAZZ_OWNING_CONTEXT = "X-Jazz-Owning-Context";	 //$NON-NLS-1$
		public static final String USER_AGENT = "User-Agent"; //$NON-NLS-1$
		public static final String REFERER = "Referer"; //$NON-NLS-1$
		
		//CSRF Prevention headers
		public static final String CSRF_PREVENT  = "X-Jazz-CSRF-Prevent"; //$NON-NLS-1$
	}

	public static final class DoorsRpRequestTypeValues {
	    public static final String REQUEST_TYPE_PRIVATE = "private";		 //$NON-NLS-1$
	    /**
	     * The value includes a space and a version, so a match needs the whole string "public
	     * 1.0", not just "public".
	     */
	    public static final String REQUEST_TYPE_PUBLIC = "public 1.0";		 //$NON-NLS-1$
	}

	


}
