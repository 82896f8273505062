/*
 * Loads a two-fabric profile from an XML string before each test and calls the static methods of
 * fabricProfileLogic. These pair host and storage port WWPNs per fabric, give fabric names to
 * saved or logged-in host ports, and say whether a fabric has a zone. The tests expect port names
 * to match regardless of colons and letter case: the profile's "10:00:00:00:C9:00:00:01" matches
 * the argument "10000000c9000001". Results come back as FabricPortsPairs, a count or a Vector of
 * ports.
 */
package com.ibm.rdm.sspt.logic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.sspt.fabric.fabricProfile.Fabrics;
import com.ibm.rdm.sspt.fabric.fabricProfile.FabricsFactory;
import com.ibm.rdm.sspt.storage.FCPort;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/**
 * Paths between host and storage ports, read from a fabric profile as the switch library returns
 * it: fabric ...AAAA has host port h1 and storage port s1 logged in and one zone, fabric ...BBBB has h2 and s2
 * and no zone.
 */
class FabricProfileLogicTest {

	/**
	 * Fabric AAAA spells its port names with colons and upper-case hex digits, while BBBB uses no
	 * colons and mixed case, so both spellings have to match.
	 */
	private static final String PROFILE = "<Fabrics>"
			+ "<Fabric FabricName=\"100000606951AAAA\"><NameServer>"
			+ "<Node><PortWwn>10:00:00:00:C9:00:00:01</PortWwn></Node>"
			+ "<Node><PortWwn>20:00:00:a0:b8:00:00:01</PortWwn></Node>"
			+ "</NameServer><Zoning><ConfiguredZoning><Zone name=\"z1\"><ZoneMember>x</ZoneMember></Zone></ConfiguredZoning></Zoning></Fabric>"
			+ "<Fabric FabricName=\"100000606951BBBB\"><NameServer>"
			+ "<Node><PortWwn>10000000c9000002</PortWwn></Node>"
			+ "<Node><PortWwn>200000A0B8000002</PortWwn></Node>"
			+ "</NameServer></Fabric></Fabrics>";

	/**
	 * Reloaded by load before each test, so every test sees a freshly parsed profile.
	 */
	private Fabrics fabrics;

	@BeforeEach
	void load() throws Exception {
		FabricsFactory factory = new FabricsFactory();
		factory.setPackageName("com.ibm.rdm.sspt.fabric.fabricProfile");
		// loadDocument takes the root element name and an InputSource, so the profile is read from
		// a string without a file.
		fabrics = (Fabrics) factory.loadDocument("Fabrics", new InputSource(new StringReader(PROFILE)));
	}

	/**
	 * Wraps the arguments in a raw Vector, the collection type the logic methods accept.
	 */
	private static Vector v(Object... items) {
		return new Vector(Arrays.asList(items));
	}

	@Test
	void hostAndStoragePortsArePairedPerFabric() {
		// Each host port is paired with the storage port on the same fabric: h1 with s1 on AAAA
		// and h2 with s2 on BBBB. That gives 2 pairs with AAAA first, and the WWPN arrays list the
		// ports in the same order.
		FabricPortsPairs pairs = fabricProfileLogic.pairPorts(fabrics,
				v("10000000c9000001", "10000000c9000002"), v("200000a0b8000001", "200000a0b8000002"));
		assertEquals(2, pairs.countPairs());
		assertEquals("100000606951AAAA", pairs.getFabricName(0));
		assertArrayEquals(new String[] { "10000000c9000001", "10000000c9000002" }, pairs.getServerWWPNArr());
		assertArrayEquals(new String[] { "200000a0b8000001", "200000a0b8000002" }, pairs.getStorageWWPNArr());
		// For the same input, the connectivity count equals the number of pairs.
		assertEquals(2, fabricProfileLogic.getPortsPhysConnectivity(fabrics, v("10000000c9000001", "10000000c9000002"),
				v("200000a0b8000001", "200000a0b8000002")));
	}

	@Test
	void portsOnDifferentFabricsOrNoProfileHaveNoPath() {
		// h1 is on AAAA and s2 is on BBBB, so there is no path between them; a null profile gives
		// zero pairs rather than an exception.
		assertEquals(0, fabricProfileLogic.pairPorts(fabrics, v("10000000c9000001"), v("200000a0b8000002")).countPairs());
		assertEquals(0, fabricProfileLogic.pairPorts(null, v("10000000c9000001"), v("200000a0b8000001")).countPairs());
	}

	@Test
	void savedHostPortsUseTheFabricTheyWereSavedOn() {
		// Neither saved port is logged in to the profile, so pairSavedPorts relies on the fabric
		// stored on each port. Port p, saved on BBBB, pairs with s2, the only storage port there.
		// Port q names a fabric absent from the profile and yields no pair.
		FCPort off = new FCPort("p", "10000000c90000ff");
		off.setFabric("100000606951BBBB");
		FCPort unknown = new FCPort("q", "10000000c90000fe");
		unknown.setFabric("100000606951CCCC");
		FabricPortsPairs pairs = fabricProfileLogic.pairSavedPorts(fabrics, v(off, unknown), v("200000a0b8000001", "200000a0b8000002"));
		assertEquals(1, pairs.countPairs());
		assertEquals("100000606951BBBB", pairs.getFabricName(0));
		assertEquals("200000a0b8000002", pairs.getStorageWWPN(0));
	}

	@Test
	void activePortsGetTheirFabricName() {
		// p1 matches h2 on BBBB despite the colons and lower case; p2 is on no fabric.
		FCPort on = new FCPort("p1", "10:00:00:00:c9:00:00:02");
		FCPort off = new FCPort("p2", "10000000c90000ff");
		Vector active = fabricProfileLogic.updateActiveHostPorts(fabrics, v(on, off));
		assertEquals(1, active.size());
		// The fabric name is stored in lower case, so BBBB becomes bbbb.
		assertEquals("100000606951bbbb", on.getFabric());
		// countActivePorts returns the collection of logged-in ports, which holds one port here.
		assertEquals(1, fabricProfileLogic.countActivePorts(fabrics, v(on, off)).size());
	}

	@Test
	void zonesAreDefinedOnlyWhereTheFabricHasAZone() {
		// AAAA has a configured zone and BBBB has none; a fabric missing from the profile also
		// counts as having no zones.
		assertTrue(fabricProfileLogic.fabricZonesDefined(fabrics, "100000606951AAAA"));
		assertFalse(fabricProfileLogic.fabricZonesDefined(fabrics, "100000606951BBBB"));
		assertFalse(fabricProfileLogic.fabricZonesDefined(fabrics, "100000606951CCCC"));
	}
}
