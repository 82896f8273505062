package com.ibm.rdm.sspt.logic;

import com.ibm.rdm.sspt.fabric.fabricProfile.ActiveZoning;
import com.ibm.rdm.sspt.fabric.fabricProfile.ConfiguredZoning;
import com.ibm.rdm.sspt.fabric.fabricProfile.Fabric;
import com.ibm.rdm.sspt.fabric.fabricProfile.Fabrics;
import com.ibm.rdm.sspt.fabric.fabricProfile.NameServer;
import com.ibm.rdm.sspt.fabric.fabricProfile.Zoning;
import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.storage.FCPort;

import java.util.Vector;

import org.apache.commons.logging.Log;

/**
 * Answers connectivity questions from the fabric profile (the Fabrics document of the last fabric
 * scan): a port is logged in to a fabric when the fabric's name server lists its WWPN, and a host
 * port and a storage port have a path when both are logged in to the same fabric. Saved host ports
 * (FCPort) carry the name of the fabric they were last seen on (FCPort keeps it in lower case, so
 * fabric names are compared without case), which stands for the path while
 * the host is powered off. WWPNs are compared without case and without ':' separators. A null
 * fabric profile has no fabrics.
 * This class is part of the SSPT implementation and is not for client use.
 */
class fabricProfileLogic
{
	private static Log log = SSPTLogFactory.getLog(fabricProfileLogic.class.getName());

	/** WWPN in the form used for comparing: no separators, lower case. */
	static String normalize(String wwpn)
	{
		// A null stays null, and isLoggedIn then treats the port as not logged in.
		if (wwpn == null)
			return null;
		// Example: "21:00:00:E0:8B:05:05:04" becomes "210000e08b050504". '-' and whitespace are
		// dropped as well as ':'.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < wwpn.length(); i++)
		{
			char c = wwpn.charAt(i);
			if (c != ':' && c != '-' && !Character.isWhitespace(c))
				sb.append(Character.toLowerCase(c));
		}
		return sb.toString();
	}

	private static int fabricCount(Fabrics fabrics)
	{
		return fabrics == null ? 0 : fabrics.getFabricCount();
	}

	/** True when the name server of the fabric lists the port. */
	static boolean isLoggedIn(Fabric fabric, String wwpn)
	{
		String key = normalize(wwpn);
		NameServer ns = fabric.getNameServer();
		// A null WWPN, or a fabric without a name server, is never logged in.
		if (key == null || ns == null)
			return false;
		for (int i = 0; i < ns.getNodeCount(); i++)
		{
			// Node WWNs are normalized too, so both sides use the same form. A node without a port
			// WWN gives null, which matches nothing.
			if (key.equals(normalize(ns.getNode(i).getPortWwn())))
				return true;
		}
		return false;
	}

	/** The fabric with this name, or null. */
	static Fabric findFabric(Fabrics fabrics, String fabricName)
	{
		if (fabricName == null)
			return null;
		// fabricCount is 0 for a null profile, so fabrics.getFabric is only reached when the
		// profile exists.
		for (int i = 0; i < fabricCount(fabrics); i++)
		{
			Fabric f = fabrics.getFabric(i);
			// The comparison ignores case because saved FCPort fabric names are lower case. The
			// first fabric with a matching name wins.
			if (fabricName.equalsIgnoreCase(f.getFabricName()))
				return f;
		}
		return null;
	}

	/** The fabric the port is logged in to, or null. */
	static Fabric findFabricOfPort(Fabrics fabrics, String wwpn)
	{
		// A port listed on several fabrics is reported on the first one in document order.
		for (int i = 0; i < fabricCount(fabrics); i++)
		{
			Fabric f = fabrics.getFabric(i);
			if (isLoggedIn(f, wwpn))
				return f;
		}
		return null;
	}

	/**
	 * Pairs every host port with every storage port logged in to the same fabric.
	 * @param hostWwpns WWPNs (String) of the host ports
	 * @param storageWwpns WWPNs (String) of the storage ports
	 */
	static FabricPortsPairs pairPorts(Fabrics fabrics, Vector hostWwpns, Vector storageWwpns)
	{
		FabricPortsPairs pairs = new FabricPortsPairs();
		// Fabrics form the outer loop, so a host port on two fabrics gets tuples under both fabric
		// names. Example: two host ports and two storage ports, all on one fabric, give 4 tuples.
		for (int f = 0; f < fabricCount(fabrics); f++)
		{
			Fabric fabric = fabrics.getFabric(f);
			for (int h = 0; h < hostWwpns.size(); h++)
			{
				String hostWwpn = (String) hostWwpns.elementAt(h);
				// A host port that is not on this fabric is skipped before the storage ports are
				// scanned.
				if (!isLoggedIn(fabric, hostWwpn))
					continue;
				for (int s = 0; s < storageWwpns.size(); s++)
				{
					String storageWwpn = (String) storageWwpns.elementAt(s);
					if (isLoggedIn(fabric, storageWwpn))
						pairs.addTupple(fabric.getFabricName(), hostWwpn, storageWwpn);
				}
			}
		}
		log.debug("pairPorts - " + pairs.countPairs() + " pairs");
		return pairs;
	}

	/**
	 * Pairs every saved host port with every storage port logged in to the fabric that the host
	 * port was saved on.
	 * @param hostPorts saved host ports (FCPort)
	 * @param storageWwpns WWPNs (String) of the storage ports
	 */
	static FabricPortsPairs pairSavedPorts(Fabrics fabrics, Vector hostPorts, Vector storageWwpns)
	{
		FabricPortsPairs pairs = new FabricPortsPairs();
		for (int h = 0; h < hostPorts.size(); h++)
		{
			FCPort hostPort = (FCPort) hostPorts.elementAt(h);
			// Only the saved fabric name counts here. Whether the host port is logged in now is
			// not checked, so a powered-off host still has paths.
			Fabric fabric = findFabric(fabrics, hostPort.getFabric());
			if (fabric == null)
				continue;
			for (int s = 0; s < storageWwpns.size(); s++)
			{
				String storageWwpn = (String) storageWwpns.elementAt(s);
				if (isLoggedIn(fabric, storageWwpn))
					pairs.addTupple(fabric.getFabricName(), hostPort.getWwpn(), storageWwpn);
			}
		}
		log.debug("pairSavedPorts - " + pairs.countPairs() + " pairs");
		return pairs;
	}

	/**
	 * Counts the physical paths: the (host port, storage port) pairs logged in to one fabric.
	 */
	static int getPortsPhysConnectivity(Fabrics fabrics, Vector hostWwpns, Vector storageWwpns)
	{
		// Duplicate tuples are already dropped by addTupple, so each distinct (fabric, host port,
		// storage port) is counted once.
		return pairPorts(fabrics, hostWwpns, storageWwpns).countPairs();
	}

	/**
	 * Counts the configured paths: the (saved host port, storage port) pairs on the host port's
	 * saved fabric.
	 */
	static int getPortsConfiguredConnectivity(Fabrics fabrics, Vector hostPorts, Vector storageWwpns)
	{
		return pairSavedPorts(fabrics, hostPorts, storageWwpns).countPairs();
	}

	/**
	 * The host ports that are logged in to a fabric now; each gets the name of that fabric.
	 * @param hostPorts host ports (FCPort)
	 */
	static Vector updateActiveHostPorts(Fabrics fabrics, Vector hostPorts)
	{
		Vector active = new Vector();
		for (int h = 0; h < hostPorts.size(); h++)
		{
			FCPort port = (FCPort) hostPorts.elementAt(h);
			Fabric fabric = findFabricOfPort(fabrics, port.getWwpn());
			if (fabric != null)
			{
				// The passed FCPort objects are changed in place and their saved fabric is
				// overwritten. Ports that are not logged in keep their old fabric name and are
				// left out of the result.
				port.setFabric(fabric.getFabricName());
				active.add(port);
			}
		}
		return active;
	}

	/**
	 * The host ports that are logged in to a fabric now, left unchanged.
	 */
	static Vector countActivePorts(Fabrics fabrics, Vector hostPorts)
	{
		// The result is the list of ports, not a number; its size is the count. The ports are not
		// modified.
		Vector active = new Vector();
		for (int h = 0; h < hostPorts.size(); h++)
		{
			FCPort port = (FCPort) hostPorts.elementAt(h);
			if (findFabricOfPort(fabrics, port.getWwpn()) != null)
				active.add(port);
		}
		return active;
	}

	/**
	 * True when the named fabric has a zone, configured or active.
	 */
	static boolean fabricZonesDefined(Fabrics fabrics, String fabricName)
	{
		Fabric fabric = findFabric(fabrics, fabricName);
		if (fabric == null)
			return false;
		Zoning zoning = fabric.getZoning();
		if (zoning == null)
			return false;
		ConfiguredZoning configured = zoning.getConfiguredZoning();
		ActiveZoning active = zoning.getActiveZoning();
		// Zone sets are not examined. An empty configured zoning with active zones still counts as
		// defined.
		return (configured != null && configured.getZoneCount() > 0)
			|| (active != null && active.getZoneCount() > 0);
	}
}
