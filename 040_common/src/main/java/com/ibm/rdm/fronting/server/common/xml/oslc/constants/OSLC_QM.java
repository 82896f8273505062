/*
 * Collects quality management XML names as string constants, laid out like OSLC_CM with the same
 * element and attribute strings; only the prefix, URI and service providers element differ.
 */
package com.ibm.rdm.fronting.server.common.xml.oslc.constants;

/**
 * The OSLC Quality Management XML namespace definitions.
 */
public interface OSLC_QM {

	final static String NAMESPACE = "oslc_qm";
	final static String NAMESPACE_URI = "http://open-services.net/xmlns/qm/1.0/";

	
	final static String SERVICE_DESCRIPTOR = "ServiceDescriptor";
	final static String ICON = "icon";
	final static String CHANGE_REQUESTS = "changeRequests";
	final static String FACTORY = "factory";
	final static String SIMPLE_QUERY = "simpleQuery";
	final static String SELECTION_DIALOG = "selectionDialog";
	final static String CREATION_DIALOG = "creationDialog";
	final static String URL = "url";
	/**
	 * This is the one element name that differs from OSLC_CM; every other tag and attribute string
	 * here matches its CM counterpart.
	 */
	final static String SERVICE_PROVIDERS = "qmServiceProviders";
	
	final static String ATTR_VERSION = "version";
	final static String ATTR_ATTENDED = "attended";
	final static String ATTR_DEFAULT = "default";
	final static String ATTR_HINT_WIDTH = "hintWidth";
	final static String ATTR_HINT_HEIGHT = "hintHeight";
	final static String ATTR_LABEL = "label";
	final static String ATTR_COLLREF = "collref";
	

}
