/*
 * Builds the configuration beans by schema type name; each type string must name the class its
 * result is cast to. createRoot makes the document root, and the other two make lists and
 * connections to attach with the root's and list's setters.
 */
package com.ibm.rdm.sspt.common.dirMap.SSPTConfiguration;

import com.ibm.etools.xmlschema.beans.Factory;

/**
 * Factory for the beans of the switch and storage configuration document.
 */
public class SSPTConfigurationFactory extends Factory {

	public SSPTConfiguration createRoot(String initString) {
		return (SSPTConfiguration) createRootDOMFromComplexType("SSPTConfiguration", initString);
	}

	public ConnectionListType createConnectionListType(String initString) {
		return (ConnectionListType) createDOMElementFromComplexType("ConnectionListType", initString);
	}

	public ConnectionType createConnectionType(String initString) {
		return (ConnectionType) createDOMElementFromComplexType("ConnectionType", initString);
	}
}
