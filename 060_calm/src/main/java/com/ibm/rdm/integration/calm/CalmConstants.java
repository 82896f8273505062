/*
 * Shared string constants: HTTP Accept media types for plain XML, RDF, images and the OSLC
 * change-management and quality-management service descriptions and resources, plus an ellipsis
 * marker.
 */
package com.ibm.rdm.integration.calm;

public interface CalmConstants {
	// Headers 
	public static final String XML_ACCEPT_HEADER = "text/xml";
	public static final String RDF_ACCEPT_HEADER = "application/rdf+xml";
    public static final String IMAGE_ACCEPT_HEADER = "image/*";
	/**
	 * CMCalmRepository returns this as its service descriptor header.
	 */
	public static final String OSLC_CM_SERVICE_DESCRIPTOR_HEADER = "application/x-oslc-cm-service-description+xml";
    public static final String OSLC_CM_CHANGE_REQUEST_HEADER = "application/x-oslc-cm-change-request+xml";
    public static final String OSLC_QM_SERVICE_DESCRIPTOR_HEADER = "application/x-oslc-qm-service-description+xml";
    public static final String OSLC_QM_RESOURCE_HEADER = "application/x-oslc-qm-resource+xml";
	
	public static final String ELLIPSES = "...";

}
