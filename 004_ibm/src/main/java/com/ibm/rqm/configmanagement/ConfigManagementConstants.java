/*
 * String constants for OSLC configuration management: namespace URIs with their prefixes, full
 * type URIs, URL path segments and punctuation, and bare property names. Fields of an interface
 * are implicitly public, static and final, so any class that implements or imports this interface
 * can use them directly.
 */
package com.ibm.rqm.configmanagement;

public interface ConfigManagementConstants {

    /**
     * CONFIG_DOMAIN and CONFIG_NAMESPACE hold the same URI, so changing only one of them makes the
     * two diverge.
     */
    static final String CONFIG_DOMAIN = "http://open-services.net/ns/config#";
    static final String CONFIG_NAMESPACE = "http://open-services.net/ns/config#";
    static final String DCTERMS_NAMESPACE = "http://purl.org/dc/terms/";
    static final String AUTOMATION_NAMESPACE = "http://open-services.net/ns/auto#";
    static final String CONFIG_PREFIX = "oslc_config";
    static final String AUTOMATION_PREFIX = "oslc_auto";
    /**
     * Each type URI is the config namespace followed by a local name, for example CONFIG_NAMESPACE
     * plus "Configuration".
     */
    static final String TYPE_CONFIGURATION = "http://open-services.net/ns/config#Configuration";
    static final String TYPE_COMPONENT = "http://open-services.net/ns/config#Component";

    //OSLC Config End Points
    static final String PATH_INTEGRATION_SERVICE = "/service/com.ibm.rqm.integration.service.IIntegrationService/resources/";
    static final String PATH_OSLC_CONFIG = "oslc_config";
    static final String PATH_OSLC_QM = "oslc_qm";
    static final String PATH_CONTEXTS = "contexts";
    static final String PATH_CONFIGURATION = "com.ibm.team.vvc.Configuration";
    static final String PATH_COMPONENT = "com.ibm.team.vvc.Component";

    // General end point paths
    static final String PATH_RESOURCES = "resources";

    /**
     * Single-character tokens for building paths and queries: PATH_QUESTION, ITEM_ID and
     * PATH_EQUAL joined in that order give "?itemId=".
     */
    static final String PATH_SEPARATOR = "/";
    static final String PATH_DOT = ".";
    static final String PATH_QUESTION = "?";
    static final String PATH_EQUAL = "=";

    static final String ITEM_ID = "itemId";

    /**
     * These are local names only, without namespace or prefix.
     */
    static final String PROPERTY_CONTRIBUTION = "contribution";
    static final String PROPERTY_CONFIGURATION = "configuration";
    static final String PROPERTY_COMPONENT = "component";
    static final String PROPERTY_IDENTIFIER = "identifier";
    static final String PROPERTY_TITLE = "title";

    static final String PLUGIN_ID = "com.ibm.rqm.configmanagement.service";

}
