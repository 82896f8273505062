/*
 * Collects media type strings for content negotiation: generic XML, RDF, Turtle and text types,
 * OSLC quality management types for version 1 and legacy resources, wildcards, and
 * compact-rendering and zip formats.
 */
package com.ibm.rqm.oslc.common;

public interface IMediaTypeConstants {
	static final String MEDIA_TYPE_APPLICATION_XML = "application/xml"; //$NON-NLS-1$
	static final String MEDIA_TYPE_APPLICATION_XHTML = "application/xhtml+xml"; //$NON-NLS-1$
	static final String MEDIA_TYPE_RDF_XML 	= "application/rdf+xml"; //$NON-NLS-1$
	static final String MEDIA_TYPE_TURTLE 	= "text/turtle"; //$NON-NLS-1$
	
	/**
	 * The version 1 test case and test plan types carry the version in the subtype and end in
	 * +xml.
	 */
	static final String MEDIA_TYPE_OSLC_TEST_CASE_V1 = "application/x-oslc-qm-testcase-1.0+xml"; //$NON-NLS-1$
	static final String MEDIA_TYPE_OSLC_TEST_PLAN_V1  = "application/x-oslc-qm-testplan-1.0+xml"; //$NON-NLS-1$
  static final String MEDIA_TYPE_OSLC_QM_SERVICE_PROVIDER_CATALOG_V1  = "application/x-oslc-disc-service-provider-catalog+xml"; //$NON-NLS-1$
  
	/**
	 * Unversioned and 1.0 forms of the service description type are kept side by side.
	 */
	static final String MEDIA_TYPE_OSLC_QM_SERVICE_DESCRIPTION = "application/x-oslc-qm-service-description+xml"; //$NON-NLS-1$
	static final String MEDIA_TYPE_OSLC_QM_SERVICE_DESCRIPTION_V1 = "application/x-oslc-qm-service-description-1.0+xml"; //$NON-NLS-1$	

	static final String MEDIA_TYPE_OSLC_QM_RESOURCE_LEGACY = "application/x-oslc-qm-resource+xml"; //$NON-NLS-1$
	/**
	 * A complete Accept header rather than one type: HTML and XHTML at default weight 1,
	 * application/xml at 0.9, anything else at 0.8.
	 */
	static final String MEDIA_TYPE_UNKNOWN_PROXY = "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"; //$NON-NLS-1$

	static final String MEDIA_TYPE_WILDCARD = "*/*"; //$NON-NLS-1$
	static final String MEDIA_TYPE_APPLICATION_WILDCARD = "application/*"; //$NON-NLS-1$
	static final String MEDIA_TYPE_TEXT_WILDCARD = "text/*"; //$NON-NLS-1$
	static final String MEDIA_TYPE_TEXT_XML = "text/xml"; //$NON-NLS-1$
	static final String MEDIA_TYPE_TEXT_PLAIN = "text/plain"; //$NON-NLS-1$
	static final String MEDIA_TYPE_TEXT_HTML = "text/html"; //$NON-NLS-1$
	/**
	 * Wildcards the type while fixing the subtype to html.
	 */
	static final String MEDIA_TYPE_WILDCARD_HTML = "*/html"; //$NON-NLS-1$
	
	static final String MEDIA_TYPE_ATOM 	= "application/atom+xml"; //$NON-NLS-1$
	static final String MEDIA_TYPE_JAZZ_COMPACT_RENDERING 	= "application/x-jazz-compact-rendering"; //$NON-NLS-1$
	static final String MEDIA_TYPE_OSLC_COMPACT 	= "application/x-oslc-compact+xml"; //$NON-NLS-1$	
	static final String MEDIA_TYPE_APPLICATION_ZIP = "application/zip"; //$NON-NLS-1$
}
