package com.ibm.rdm.client.api;

/**
 * Constants for HTTP methods and headers.
 */
public final class HTTP {

	/**
	 * Http protocol, http.
	 */
	public static final String HTTP_PROTOCOL = "http";

	/**
	 * Https protocol, https.
	 */
	public static final String HTTPS_PROTOCOL = "https";

	/**
	 * HTTP method
	 */
	public enum Method {
		/**
		 * HEAD is listed alongside the four methods with bodies or effects; ordinal order is fixed
		 * by this declaration.
		 */
		GET, PUT, POST, DELETE, HEAD
	};

	/**
	 * Content gzip encoding value.
	 */
	public static final String  GZIP_ENCODING = "gzip";

	/**
	 * HTTP headers constants.
	 */
	public final class Headers {

		/**
		 * Http header constant for content type.
		 */
		public static final String CONTENT_TYPE = "Content-Type"; //$NON-NLS-1$

		/**
		 * Http header constant for entity tag value.
		 */
		public static final String E_TAG = "ETag"; //$NON-NLS-1$
		
		/**
		 * Http header constant for media entity tag value.
		 */
		public static final String X_MEDIA_E_TAG = "X-Media-ETag"; //$NON-NLS-1$

		/**
		 * Http header constant for user id.
		 * 
		 * Note: Not a standard HTTP header.
		 */
		public static final String USER_ID = "X-com-ibm-team-userid"; //$NON-NLS-1$

		/**
		 * Http header constant for owning team.
		 * 
		 * Note: Not a standard HTTP header.
		 */
		public static final String OWNING_TEAM = "X-Owning-Team"; //$NON-NLS-1$

		/**
		 * Http header constant for content encoding value.
		 */
		public static final String CONTENT_ENCODING = "Content-Encoding"; //$NON-NLS-1$

		/**
		 * Http header constant for content length.
		 */
		public static final String CONTENT_LENGTH = "Content-Length"; //$NON-NLS-1$

		/**
		 * Http header constant for last modified.
		 */
		public static final String LAST_MODIFIED = "Last-Modified"; //$NON-NLS-1$

		/**
		 * Http header constant for last modified in XSD format.
		 */
		public static final String X_LAST_MODIFIED_XSD = "X-Last-Modified-XSD"; //$NON-NLS-1$

		/**
		 * Http header constant for last modified userId.
		 */
		public static final String LAST_MODIFIED_USER = "X-Last-Modified-User"; //$NON-NLS-1$

		/**
		 * Http header constant for if none match.
		 */
		public static final String IF_NONE_MATCH = "If-None-Match"; //$NON-NLS-1$

		/**
		 * Http header constant for wildcard.
		 */
		public static final String WILDCARD = "*"; //$NON-NLS-1$

		/**
		 * Http header constant for if unmodified since.
		 */
		public static final String IF_UNMODIFIED_SINCE = "If-Unmodified-Since"; //$NON-NLS-1$

		/**
		 * Http header constant for if modified since.
		 */
		public static final String IF_MODIFIED_SINCE = "If-Modified-Since"; //$NON-NLS-1$

		/**
		 * Http header constant for if match.
		 */
		public static final String IF_MATCH = "If-Match"; //$NON-NLS-1$

		/**
		 * Http header constant for accept.
		 */
		public static final String ACCEPT = "Accept"; //$NON-NLS-1$

		/**
		 * Http header constant for accept encoding.
		 */
		public static final String ACCEPT_ENCODING = "Accept-Encoding"; //$NON-NLS-1$

		/**
		 * Http header constant for accept language.
		 */
		public static final String ACCEPT_LANGUAGE = "Accept-Language"; //$NON-NLS-1$

		/**
		 * Http header constant for slug.
		 */
		public static final String SLUG = "Slug"; //$NON-NLS-1$

		/**
		 * HTTP header constant for resource delegation.
		 * 
		 * Note: Not a standard HTTP header.
		 */
		public static final String DELEGATE_HEADER = "X-com-ibm-team-server-delegate"; //$NON-NLS-1$
		
		/**
		 * HTTP header constant for resource parent folder.
		 */
		public static final String PARENT_FOLDER = "X-com-ibm-rdm-parent-folder"; //$NON-NLS-1$
		
		/**
		 * HTTP header constant for correlation id.
		 */
		public static final String REQUEST_CORRELATION_ID = "X-com-ibm-rdm-request-correlation-id"; //$NON-NLS-1$
				
		/**
		 * Http header constant for 'Location'.
		 */
		public static final String LOCATION = "Location"; //$NON-NLS-1$

		/**
		 * Http header constant for 'Content-Location'.
		 */
		public static final String CONTENT_LOCATION = "Content-Location"; //$NON-NLS-1$

		
		/**
		 * Unlike the neighbouring constants this is not an HTTP header name but a property key,
		 * and carries no $NON-NLS$ marker.
		 */
		public static final String RESOURCE_CONTEXT = "net.galbenia.jfs.owning-context";
			
		public static final String DATE = "Date"; //$NON-NLS-1$
		
		public static final String REFERER = "Referer"; //$NON-NLS-1$

		public static final String COOKIE = "Cookie"; //$NON-NLS-1$
		
		/**
		 * Sent as a custom request header; the name must match exactly what the server checks.
		 */
		public static final String CSRF_PREVENT = "X-Jazz-CSRF-Prevent"; //$NON-NLS-1$

	}
}
