package com.ibm.rdm.client.api;

/**
 * Holds only string constants and an enum; nothing here sends a request.
 */
public final class HTTP {

	public static final String HTTP_PROTOCOL = "http";
	public static final String HTTPS_PROTOCOL = "https";

	 
	/**
	 * Only these five request methods are modeled.
	 */
	public enum Method { GET, PUT, POST, DELETE, HEAD }
	 
	/**
	 * An inner class that is not static, but since it holds only constants, callers use it through
	 * the class name alone.
	 */
	public final class Headers 
	{
		public static final String CONTENT_TYPE = "Content-Type"; //$NON-NLS-1$
		public static final String E_TAG = "ETag"; //$NON-NLS-1$
		public static final String X_MEDIA_E_TAG = "X-Media-ETag"; //$NON-NLS-1$
	
	    public static final String USER_ID = "X-com-ibm-team-userid"; //$NON-NLS-1$
	    public static final String OWNING_TEAM = "X-Owning-Team"; //$NON-NLS-1$
	 
	    public static final String CONTENT_ENCODING = "Content-Encoding"; //$NON-NLS-1$
	    public static final String CONTENT_LENGTH = "Content-Length"; //$NON-NLS-1$
		
		/*
		 * Specifies a standardized UTC time stamp of the last time something was modified. 
		 * The time stamp adheres to the Internet RFC 1123 Date and Time format.
		 * Use the X-Last-Modified-XSD header for a more precise time stamp.
		 */
		public static final String LAST_MODIFIED = "Last-Modified"; //$NON-NLS-1$
		
		/*
		 * Specifies the Date last modified as a UTC xsd:Datetime format, only GMT relative (with trailing 'Z').  
		 * Unlike the standardized Internet RFC 1123 Date is potentially more precise than seconds.
		 */
		public static final String X_LAST_MODIFIED_XSD = "X-Last-Modified-XSD"; //$NON-NLS-1$
		
		public static final String LAST_MODIFIED_USER = "X-Last-Modified-User"; //$NON-NLS-1$
		
		public static final String IF_NONE_MATCH = "If-None-Match"; //$NON-NLS-1$
		/**
		 * The value "*" used with If-None-Match or If-Match to match any existing entity.
		 */
		public static final String WILDCARD = "*"; //$NON-NLS-1$
		public static final String IF_UNMODIFIED_SINCE = "If-Unmodified-Since"; //$NON-NLS-1$
		public static final String IF_MODIFIED_SINCE = "If-Modified-Since"; //$NON-NLS-1$
		/**
		 * The XSD-format counterpart of If-Modified-Since, matching the precision of
		 * X-Last-Modified-XSD.
		 */
		public static final String X_IF_MODIFIED_SINCE_XSD = "X-If-Modified-Since-XSD"; //$NON-NLS-1$
		public static final String IF_MATCH = "If-Match"; //$NON-NLS-1$
		
		public static final String ACCEPT = "Accept"; //$NON-NLS-1$
		public static final String ACCEPT_ENCODING = "Accept-Encoding"; //$NON-NLS-1$
		public static final String ACCEPT_LANGUAGE = "Accept-Language"; //$NON-NLS-1$

		public static final String NAME = "Name"; //$NON-NLS-1$
		
		public static final String DELEGATE_HEADER = "X-com-ibm-team-server-delegate"; //$NON-NLS-1$
		
		public static final String PARENT_FOLDER = "Parent-Folder"; //$NON-NLS-1$
		
		/** 
		 * Optional header for tracing purposes to correlate server and client-side activity.
		 */
		public static final String REQUEST_CORRELATION_ID = "X-com-ibm-rdm-request-correlation-id"; //$NON-NLS-1$

		public static final String LOCATION = "Location"; //$NON-NLS-1$
		
		public static final String CONTENT_LOCATION = "Content-Location"; //$NON-NLS-1$

		/** Default context to be used for resources. */
		public static final String RESOURCE_CONTEXT = "net.galbenia.jfs.owning-context"; //$NON-NLS-1$
		
		/** 
		 * This header is used to define the context to be used in the security layer.
		 */
		public static final String SECURITY_ONTEXT = "X-Jazz-Owning-Context"; //$NON-NLS-1$

		public static final String DATE = "Date"; //$NON-NLS-1$

		public static final String REFERER = "Referer"; //$NON-NLS-1$

		public static final String COOKIE = "Cookie"; //$NON-NLS-1$

		/**
		 * Request header that the server checks to detect forged requests, carrying the current
		 * session id as its value.
		 */
		public static final String CSRF_PREVENT = "X-Jazz-CSRF-Prevent"; //$NON-NLS-1$
		
		/** HTTP Header defines kind of request. */
		public static final String REQUEST_TYPE = "DoorsRP-Request-Type"; //$NON-NLS-1$
		
		/** HTTP Header which enables the RM long query timeout */
		public static final String ENABLE_QUERY_TIMEOUT = "X-RM-Query-Timeout-Enable"; //$NON-NLS-1$

		/** 
		 * This header identifies a possible candidate to reuse or resume the server state.
		 */
		public static final String REUSE_MODE = "X-com-ibm-rdm-reuse-mode"; //$NON-NLS-1$
		
		/**
		 * This optional header declares the caller (user agent) responsible for running the interaction,
		 * for tracing purposes.
		 */
		public static final String CALLER = "X-com-ibm-rdm-caller"; //$NON-NLS-1$

		/** Provide the version of the Rich client */
		public static final String RICH_CLIENT_VERSION = "X-Rich-Client-Version"; //$NON-NLS-1$

		public static final String REQUEST_URI = "Request-URI"; //$NON-NLS-1$

		/** Header asking to skip validation. */
		public static final String X_NO_VALIDATION = "X-com-ibm-rdm-noValidation"; //$NON-NLS-1$
		
		/** Header marking a ReqPro migration request */
		public static final String REQPRO_MIGRATION_REQUEST = "X-com-ibm-rdm-reqpro-migration-request"; //$NON-NLS-1$
		

		/** Header for the configuration of resources */
		public static final String VVC_CONFIGURATION = "vvc.configuration"; //$NON-NLS-1$

		/** Header for the version location of resources */
		public static final String VERSION_LOCATION = "versionLocation"; //$NON-NLS-1$
	} 
	
	/**
	 * Value sent with Content-Encoding or Accept-Encoding for gzip-compressed bodies.
	 */
	public static final String GZIP_ENCODING = "gzip"; //$NON-NLS-1$
	
	/**
	 * Allowed values for the REQUEST_TYPE header.
	 */
	public final class DoorsRpRequestTypeValues 
	{
		public static final String REQUEST_TYPE_PRIVATE = "private"; //$NON-NLS-1$
		/**
		 * The public value carries a version suffix, so an exact string match against "public"
		 * fails.
		 */
		public static final String REQUEST_TYPE_PUBLIC = "public 1.0"; //$NON-NLS-1$
	}

}
