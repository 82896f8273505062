/*
 * Creates and loads schema-bean objects for the fabric profile XML through the Factory base class.
 * createRoot starts a new document with Fabric as its root, and loadDocument reads one from a
 * file. Each create method makes one element of the named type in the given namespace and casts it
 * to the matching class. Complex types go through createDOMElementFromComplexType and simple types
 * through createDOMElementFromSimpleType.
 */
package com.ibm.rdm.sspt.fabric.fabricProfile;

import com.ibm.etools.xmlschema.beans.Factory;
import com.ibm.rdm.sspt.log.SSPTLogFactory;

import org.apache.commons.logging.Log;

public class FabricFactory extends Factory {

    /**
     * Shared by all instances and used only to report loadDocument failures.
     */
    private static Log log = SSPTLogFactory.getLog(FabricFactory.class.getName());

	/**
	 * Builds a document root, whereas createFabric makes a Fabric element through the
	 * element-creating call.
	 */
	public Fabric createRoot(String nsURI) {
		return (Fabric) createRootDOMFromComplexType("Fabric", nsURI);
	}

	/**
	 * Any exception from loading or from the cast is logged and turned into a null return, so null
	 * means the file could not be read as a Fabric.
	 */
	public Fabric loadDocument(String inputFileName) {
		try {
			return (Fabric) loadDocument("Fabric", inputFileName);
		} catch (Exception e) {
			// The exception's string form is appended right after the message text.
			log.error("FabricFactory class loadDocument failed"
					+ e);
		}
		return null;
	}

	public ActiveZoning createActiveZoning(String nsURI) {
		return (ActiveZoning) createDOMElementFromComplexType("ActiveZoning",
				nsURI);
	}
	public ConfiguredZoning createConfiguredZoning(String nsURI) {
		return (ConfiguredZoning) createDOMElementFromComplexType(
				"ConfiguredZoning", nsURI);
	}
	/**
	 * DomainId is shown as an empty SimpleType subclass, so it uses the simple-type call.
	 */
	public DomainId createDomainId(String nsURI) {
		return (DomainId) createDOMElementFromSimpleType("DomainId", nsURI);
	}
	public Fabric createFabric(String nsURI) {
		return (Fabric) createDOMElementFromComplexType("Fabric", nsURI);
	}
	public Fc4Types createFc4Types(String nsURI) {
		return (Fc4Types) createDOMElementFromSimpleType("Fc4Types", nsURI);
	}
	public FcAddress createFcAddress(String nsURI) {
		return (FcAddress) createDOMElementFromSimpleType("FcAddress", nsURI);
	}
	public MACAddress createMACAddress(String nsURI) {
		return (MACAddress) createDOMElementFromSimpleType("MACAddress", nsURI);
	}
	public Name createName(String nsURI) {
		return (Name) createDOMElementFromSimpleType("Name", nsURI);
	}
	public NameServer createNameServer(String nsURI) {
		return (NameServer) createDOMElementFromComplexType("NameServer", nsURI);
	}
	public Switches createSwitches(String nsURI) {
		return (Switches) createDOMElementFromComplexType("Switches", nsURI);
	}
	public Node createNode(String nsURI) {
		return (Node) createDOMElementFromComplexType("Node", nsURI);
	}
	public NodeWwn createNodeWwn(String nsURI) {
		return (NodeWwn) createDOMElementFromSimpleType("NodeWwn", nsURI);
	}
	public NumberOfPorts createNumberOfPorts(String nsURI) {
		return (NumberOfPorts) createDOMElementFromSimpleType(
				"NumberOfPorts", nsURI);
	}
	public FCSwitch createFCSwitch(String nsURI) {
		return (FCSwitch) createDOMElementFromComplexType("FCSwitch", nsURI);
	}
	public PortWwn createPortWwn(String nsURI) {
		return (PortWwn) createDOMElementFromSimpleType("PortWwn", nsURI);
	}
	public Status createStatus(String nsURI) {
		return (Status) createDOMElementFromSimpleType("Status", nsURI);
	}
	public Vendor createVendor(String nsURI) {
		return (Vendor) createDOMElementFromSimpleType("Vendor", nsURI);
	}
	public Version createVersion(String nsURI) {
		return (Version) createDOMElementFromSimpleType("Version", nsURI);
	}
	public Wwn createWwn(String nsURI) {
		return (Wwn) createDOMElementFromSimpleType("Wwn", nsURI);
	}
	public Zone createZone(String nsURI) {
		return (Zone) createDOMElementFromComplexType("Zone", nsURI);
	}
	public ZoneMember createZoneMember(String nsURI) {
		return (ZoneMember) createDOMElementFromSimpleType("ZoneMember", nsURI);
	}
	public ZoneSet createZoneSet(String nsURI) {
		return (ZoneSet) createDOMElementFromComplexType("ZoneSet", nsURI);
	}
	public ZoneSetMember createZoneSetMember(String nsURI) {
		return (ZoneSetMember) createDOMElementFromSimpleType(
				"ZoneSetMember", nsURI);
	}
	public Zoning createZoning(String nsURI) {
		return (Zoning) createDOMElementFromComplexType("Zoning", nsURI);
	}
	/**
	 * Both the type name and the class name are lowercase ipAddress, the same spelling FCSwitch
	 * uses for its child element.
	 */
	public ipAddress createipAddress(String nsURI) {
		return (ipAddress) createDOMElementFromSimpleType("ipAddress", nsURI);
	}

}
