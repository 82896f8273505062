/*
 * Creates and loads the typed beans of the SSPT profile schema through the generic Factory base.
 * Each create method passes a schema type name and a namespace URI and casts the result to the
 * matching bean class, so each type name must map to that class or the cast throws
 * ClassCastException. createRoot starts from the root-document creator, while every other creator
 * builds a single element whose bean can then be handed to the matching set method of a parent
 * bean. loadDocument hands the URI to the base loader and casts the root it returns to
 * SSPTProfile.
 */
package com.ibm.rdm.sspt.SSPTProfile;

import com.ibm.etools.xmlschema.beans.Factory;

/**
 * Factory for the beans of the SSPT profile schema.
 */
public class SSPTProfileFactory extends Factory
{
	/**
	 * Uses createRootDOMFromComplexType, unlike createSSPTProfile, which builds the same type with
	 * the element creator used by every other bean here.
	 */
	public SSPTProfile createRoot(String sNamespaceURI) {
		return (SSPTProfile) createRootDOMFromComplexType("SSPTProfile", sNamespaceURI);
	}
	/**
	 * Declared to throw Exception, so callers must handle whatever the base loader raises for a
	 * missing or unreadable document.
	 */
	public SSPTProfile loadDocument(String filePathURI) throws Exception {
		return (SSPTProfile) loadDocument("SSPTProfile", filePathURI);
	}
	public SSPTProfile createSSPTProfile(String sNamespaceURI) {
		return (SSPTProfile) createDOMElementFromComplexType("SSPTProfile", sNamespaceURI);
	}
	/**
	 * comment is the only simple type here, so it goes through createDOMElementFromSimpleType; the
	 * lower-case class name comment is used as it stands.
	 */
	public comment createcomment(String sNamespaceURI) {
		return (comment) createDOMElementFromSimpleType("comment", sNamespaceURI);
	}
	/**
	 * SSPTProfileType is the content type that the SSPTProfile root extends, so either bean
	 * exposes the same profile accessors.
	 */
	public SSPTProfileType createSSPTProfileType(String sNamespaceURI) {
		return (SSPTProfileType) createDOMElementFromComplexType("SSPTProfileType", sNamespaceURI);
	}
	public ServerProfileType createServerProfileType(String sNamespaceURI) {
		return (ServerProfileType) createDOMElementFromComplexType("ServerProfileType", sNamespaceURI);
	}
	public FabricProfileType createFabricProfileType(String sNamespaceURI) {
		return (FabricProfileType) createDOMElementFromComplexType("FabricProfileType", sNamespaceURI);
	}
	public StorageProfileType createStorageProfileType(String sNamespaceURI) {
		return (StorageProfileType) createDOMElementFromComplexType("StorageProfileType", sNamespaceURI);
	}
	public FabricConfigType createFabricConfigType(String sNamespaceURI) {
		return (FabricConfigType) createDOMElementFromComplexType("FabricConfigType", sNamespaceURI);
	}
	public ZoneConfigType createZoneConfigType(String sNamespaceURI) {
		return (ZoneConfigType) createDOMElementFromComplexType("ZoneConfigType", sNamespaceURI);
	}
	public StorageConfigType createStorageConfigType(String sNamespaceURI) {
		return (StorageConfigType) createDOMElementFromComplexType("StorageConfigType", sNamespaceURI);
	}
	public LUNConfigType createLUNConfigType(String sNamespaceURI) {
		return (LUNConfigType) createDOMElementFromComplexType("LUNConfigType", sNamespaceURI);
	}
	public PortType createPortType(String sNamespaceURI) {
		return (PortType) createDOMElementFromComplexType("PortType", sNamespaceURI);
	}
	public PortListType createPortListType(String sNamespaceURI) {
		return (PortListType) createDOMElementFromComplexType("PortListType", sNamespaceURI);
	}
	public ZoneListType createZoneListType(String sNamespaceURI) {
		return (ZoneListType) createDOMElementFromComplexType("ZoneListType", sNamespaceURI);
	}
	public LUNListType createLUNListType(String sNamespaceURI) {
		return (LUNListType) createDOMElementFromComplexType("LUNListType", sNamespaceURI);
	}
	public StorageListType createStorageListType(String sNamespaceURI) {
		return (StorageListType) createDOMElementFromComplexType("StorageListType", sNamespaceURI);
	}
	/**
	 * FabricListType extends FabricConfigType, so the bean returned here also has single-fabric
	 * accessors.
	 */
	public FabricListType createFabricListType(String sNamespaceURI) {
		return (FabricListType) createDOMElementFromComplexType("FabricListType", sNamespaceURI);
	}
	public StorageSettingType createStorageSettingType(String sNamespaceURI) {
		return (StorageSettingType) createDOMElementFromComplexType("StorageSettingType", sNamespaceURI);
	}
	public StorageSettingListType createStorageSettingListType(String sNamespaceURI) {
		return (StorageSettingListType) createDOMElementFromComplexType("StorageSettingListType", sNamespaceURI);
	}
}
