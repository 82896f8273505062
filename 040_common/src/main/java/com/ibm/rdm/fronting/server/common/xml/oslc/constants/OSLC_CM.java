/*
 * Collects change management XML names as string constants: a namespace prefix and URI, element
 * names for a service descriptor and its factory, query and dialog entries, and attribute names.
 */
package com.ibm.rdm.fronting.server.common.xml.oslc.constants;

/**
 * The OSLC Change Management XML namespace definitions.
 */
public interface OSLC_CM {

	/**
	 * These are compile-time constants, so their values are copied into the classes that use them,
	 * and a change here needs those classes recompiled.
	 */
	final static String NAMESPACE = "oslc_cm";
	final static String NAMESPACE_URI = "http://open-services.net/xmlns/cm/1.0/";

	
	final static String SERVICE_DESCRIPTOR = "ServiceDescriptor";
	final static String ICON = "icon";
	final static String CHANGE_REQUESTS = "changeRequests";
	final static String FACTORY = "factory";
	final static String SIMPLE_QUERY = "simpleQuery";
	final static String SELECTION_DIALOG = "selectionDialog";
	final static String CREATION_DIALOG = "creationDialog";
	final static String URL = "url";
	final static String SERVICE_PROVIDERS = "cmServiceProviders";
	
	final static String ATTR_VERSION = "version";
	final static String ATTR_ATTENDED = "attended";
	final static String ATTR_DEFAULT = "default";
	final static String ATTR_HINT_WIDTH = "hintWidth";
	final static String ATTR_HINT_HEIGHT = "hintHeight";
	final static String ATTR_LABEL = "label";
	final static String ATTR_COLLREF = "collref";
	

}
