package com.ibm.rdm.sspt.logic;

import java.util.Vector;

/**
 * Tuples of (fabric name, server port WWPN, storage port WWPN): the paths through the fabrics
 * between a host and a storage system, kept in the order they were added.
 * This class is part of the SSPT implementation and is not for client use.
 */
class FabricPortsPairs
{
	/**
	 * The three vectors grow together, so index i of each belongs to the same tuple. countPairs
	 * reads serverWWPNs for all three.
	 */
	private Vector fabricNames = new Vector();
	private Vector serverWWPNs = new Vector();
	private Vector storageWWPNs = new Vector();

	/**
	 * Adds one tuple; a tuple that is there already is not added again.
	 */
	void addTupple(String fabricName, String serverWWPN, String storageWWPN)
	{
		// Each add scans every tuple, so building n tuples takes about n²/2 comparisons.
		// fabricName may be null and is compared null-safe. Once a tuple exists, a null serverWWPN
		// throws. WWPNs are compared exactly, so two spellings of one port make two tuples.
		for (int i = 0; i < countPairs(); i++)
		{
			if (serverWWPN.equals(getServerWWPN(i)) && storageWWPN.equals(getStorageWWPN(i))
					&& (fabricName == null ? getFabricName(i) == null : fabricName.equals(getFabricName(i))))
				return;
		}
		fabricNames.add(fabricName);
		serverWWPNs.add(serverWWPN);
		storageWWPNs.add(storageWWPN);
	}

	int countPairs()
	{
		return serverWWPNs.size();
	}

	String getFabricName(int i)
	{
		return (String) fabricNames.elementAt(i);
	}

	String getServerWWPN(int i)
	{
		return (String) serverWWPNs.elementAt(i);
	}

	String getStorageWWPN(int i)
	{
		return (String) storageWWPNs.elementAt(i);
	}

	/**
	 * The server WWPNs of all tuples; entry i goes with entry i of getStorageWWPNArr.
	 */
	String[] getServerWWPNArr()
	{
		return (String[]) serverWWPNs.toArray(new String[serverWWPNs.size()]);
	}

	String[] getStorageWWPNArr()
	{
		return (String[]) storageWWPNs.toArray(new String[storageWWPNs.size()]);
	}
}
