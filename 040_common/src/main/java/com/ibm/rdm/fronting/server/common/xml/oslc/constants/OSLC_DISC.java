package com.ibm.rdm.fronting.server.common.xml.oslc.constants;

/**
 * Oslc-disc 1.0 specify the constants XML namespace definitions
 * The OSLC Discovery XML namespace definitions.
 */
public interface OSLC_DISC {
	
	/**
	 * The prefix and URI match the pair used for discovery documents; OSLC holds the same two
	 * strings.
	 */
	final static String NAMESPACE = "oslc_disc";
	final static String NAMESPACE_URI = "http://open-services.net/xmlns/discovery/1.0/";
	final static String DETAILS = "details";
	final static String ENTRY = "entry";
	final static String SERVICES = "services";
	final static String SERVICE_PROVIDER = "ServiceProvider";
	final static String SERVICE_PROVIDER_CATALOG = "ServiceProviderCatalog";

}
