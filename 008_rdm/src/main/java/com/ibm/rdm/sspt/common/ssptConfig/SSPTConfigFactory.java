/*
 * Builds and loads the typed XML beans of the SSPTConfig schema. Each method passes a schema type
 * name to an inherited Factory helper and casts the result to the matching class. The string name
 * and the cast type must therefore change together, because a mismatch shows up only as a
 * ClassCastException at run time. createRoot and loadDocument produce the SSPTConfig root, while
 * the other create methods build single elements, such as a ServerType to place under a
 * ServerListType.
 */
package com.ibm.rdm.sspt.common.ssptConfig;

import com.ibm.etools.xmlschema.beans.Factory;

public class SSPTConfigFactory extends Factory {

	public SSPTConfig createRoot(String initString) {
		return (SSPTConfig) createRootDOMFromComplexType("SSPTConfig", initString);
	}
	
	/**
	 * Calls the inherited two-argument loadDocument; any exception it raises goes straight to the
	 * caller.
	 */
	public SSPTConfig loadDocument(String xmlResourceName) throws Exception {
		return (SSPTConfig) loadDocument("SSPTConfig", xmlResourceName);
	}

	public SSPTConfig createSSPTConfig(String initString) {
		return (SSPTConfig) createDOMElementFromComplexType("SSPTConfig", initString);
	}

	/**
	 * Uses the simple-type helper, unlike every other create method here, which uses a
	 * complex-type helper.
	 */
	public comment createcomment(String initString) {
		return (comment) createDOMElementFromSimpleType("comment", initString);
	}

	public SSPTConfigType createSSPTConfigType(String initString) {
		return (SSPTConfigType) createDOMElementFromComplexType("SSPTConfigType", initString);
	}

	public ServerType createServerType(String initString) {
		return (ServerType) createDOMElementFromComplexType("ServerType", initString);
	}

	public ServerListType createServerListType(String initString) {
		return (ServerListType) createDOMElementFromComplexType("ServerListType", initString);
	}

	public FabricConfigType createFabricConfigType(String initString) {
		return (FabricConfigType) createDOMElementFromComplexType("FabricConfigType", initString);
	}

	public StorageConfigType createStorageConfigType(String initString) {
		return (StorageConfigType) createDOMElementFromComplexType("StorageConfigType", initString);
	}

	public ConnectionListType createConnectionListType(String initString) {
		return (ConnectionListType) createDOMElementFromComplexType("ConnectionListType", initString);
	}

	public ConnectionType createConnectionType(String initString) {
		return (ConnectionType) createDOMElementFromComplexType("ConnectionType", initString);
	}

	public PortType createPortType(String initString) {
		return (PortType) createDOMElementFromComplexType("PortType", initString);
	}

	public PortListType createPortListType(String initString) {
		return (PortListType) createDOMElementFromComplexType("PortListType", initString);
	}

}
