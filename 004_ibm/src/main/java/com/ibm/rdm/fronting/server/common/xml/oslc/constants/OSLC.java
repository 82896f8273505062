package com.ibm.rdm.fronting.server.common.xml.oslc.constants;

/**
 * Constants from the OSLC namespace.
 */
public interface OSLC {
	public static final String NAMESPACE = "oslc_disc";
	
	public static final String NAMESPACE_URI = "http://open-services.net/xmlns/discovery/1.0/";

	/**
	 * CORE_NAMESPACE_URI is the core namespace URI and CORE_NAMESPACE is its short prefix.
	 */
	public static final String CORE_NAMESPACE_URI = "http://open-services.net/ns/core#";

	public static final String CORE_NAMESPACE = "oslc";
	
	/**
	 * A HTTP Header.
	 */
	public static final String OSLC_CORE_VERSION = "OSLC-Core-Version";

    /**
     * A HTTP Header for partial results.
     */
    public static final String OSLC_PARTIAL_RESULTS = "X-RRS-partialresult";

    /**
     * A HTTP Header for the maximum number of link results.
     */
    public static final String OSLC_MAX_LINKS_RESULTS = "X-RRS-maxlinksresults";

    /**
	 * An XML element.
	 */
	public static final String DETAILS = "details";

	/**
	 * An XML element.
	 */
	public static final String SERVICES = "services";
	
	/**
	 * An XML element.
	 */
	public static final String SERVICE_PROVIDER = "ServiceProvider";
	
	/**
	 * An XML element.
	 */
	public static final String USAGE = "usage";
}
