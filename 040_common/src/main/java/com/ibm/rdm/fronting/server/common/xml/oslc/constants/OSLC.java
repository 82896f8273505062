/*
 * Names the discovery namespace with the same prefix and URI as OSLC_DISC, plus three element
 * names, as string constants.
 */
package com.ibm.rdm.fronting.server.common.xml.oslc.constants;

/**
 * The OSLC XML namespace definitions.
 */
public interface OSLC {

	final static String NAMESPACE = "oslc_disc";
	final static String NAMESPACE_URI = "http://open-services.net/xmlns/discovery/1.0/";
	final static String DETAILS = "details";
	final static String SERVICES = "services";
	final static String SERVICE_PROVIDER = "ServiceProvider";
	
}
