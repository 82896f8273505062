/*
 * Holds shared string constants for configuration management: OSLC namespace URIs with their
 * prefixes, type URIs built by appending a local name to the config namespace, service and
 * resource path segments, URL punctuation and property names. Interface fields are implicitly
 * public static final.
 */
package com.ibm.rqm.configuration;

public interface ConfigManagementConstants
{
    /**
     * Ends in '#', so appending a local name yields a full type URI; TYPE_COMPONENT is this string
     * followed by "Component".
     */
    String CONFIG_DOMAIN = "http://open-services.net/ns/config#";
    /**
     * Same string as CONFIG_DOMAIN under a second name.
     */
    String CONFIG_NAMESPACE = CONFIG_DOMAIN;
    String DCTERMS_NAMESPACE = "http://purl.org/dc/terms/";
    String AUTOMATION_NAMESPACE = "http://open-services.net/ns/auto#";
    String CONFIG_PREFIX = "oslc_config";
    String AUTOMATION_PREFIX = "oslc_auto";
    // Types
    String TYPE_CONFIGURATION = CONFIG_NAMESPACE + "Configuration";
    String TYPE_COMPONENT = CONFIG_NAMESPACE + "Component";
    // Integration service REST path
    String PATH_INTEGRATION_SERVICE = "/service/com.ibm.rqm.integration.service.IIntegrationService/resources/";
    // Service provider path segments
    String PATH_OSLC_CONFIG = "oslc_config";
    String PATH_OSLC_QM = "oslc_qm";
    String PATH_CONTEXTS = "contexts";
    // VVC Configuration
    String PATH_CONFIGURATION = "com.ibm.team.vvc.Configuration";
    // VVC Component
    String PATH_COMPONENT = "com.ibm.team.vvc.Component";

    // Parameters
    String PATH_RESOURCES = "resources";
    /**
     * Single-character pieces for building URLs by concatenation, such as a path, then "?",
     * ITEM_ID, "=" and a value.
     */
    String PATH_SEPARATOR = "/";
    String PATH_DOT = ".";
    String PATH_QUESTION = "?";
    String PATH_EQUAL = "=";
    String ITEM_ID = "itemId";
    // Property Names
    String PROPERTY_CONTRIBUTION = "contribution";
    String PROPERTY_CONFIGURATION = "configuration";
    String PROPERTY_IDENTIFIER = "identifier";
    String PROPERTY_TITLE = "title";
	
}
