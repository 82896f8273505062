package com.ibm.rdm.sspt.logic;

import com.ibm.rdm.sspt.SSPTHostNotFoundException;
import com.ibm.rdm.sspt.SSPTNativeException;
import com.ibm.rdm.sspt.SSPTPortNotFoundException;
import com.ibm.rdm.sspt.SSPTUsageException;
import com.ibm.rdm.sspt.fabric.FabricException;
import com.ibm.rdm.sspt.fabric.Switch;
import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.nls.ExceptionMessage;
import com.ibm.rdm.sspt.storage.FCPort;
import com.ibm.rdm.sspt.storage.Host;
import com.ibm.rdm.sspt.storage.SANStorage;
import com.ibm.rdm.sspt.storage.StorageSystem;

import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;

/**
      *  This class handles unIsolateServer OSSSC CLI command.
      * <br>
      * Will receive in input - server (host) name.
      * <br>
      * Will search the associated server, disconnect it from the fabrics and connect it again to the
      * storage systems it is defined on.
      * <br>
      */

  class SSPTApiUnIsolateServer extends SSPTApiCall
{
	// Create and initialize the logger - set the name to be the full class name
	private static Log log = SSPTLogFactory.getLog(SSPTApiUnIsolateServer.class.getName()); 

	/**
	 * Logic for reconnecting an isolated host to its storage.
	 * 
	 * @param hostName
	 *            - host name
	 */
	protected static void execSSPTApi(String hostName) throws 
	SSPTUsageException, 
	SSPTNativeException, 
	SSPTPortNotFoundException, 
	SSPTHostNotFoundException
	{
		String methodName = "unIsolateServer";
		// Verify that SSPT was initialized on this system 
		SSPTApiUtils.checkInit(methodName);
		
		log.trace(methodName+" - Entered");
		log.debug(methodName+" parameters:  host name: " + hostName);
		// find host
		long hostIndex = SSPTApiUtils.getHostIndex(hostName);
		// Re-resolves the name by index, and the result is the name used from here on for the
		// ports, the fabric update, the error message and the storage connection.
		String hostNameFromActiveFabric = SSPTApiUtils.restoreHostName(hostIndex, hostName);
		Vector hostPortsVector=SSPTApiUtils.getHostPorts(hostNameFromActiveFabric, hostIndex);
		String[] hostPortsStr = new String[hostPortsVector.size()];

		Vector hostWWPNsNames = new Vector();
		// Get fabric connections
		log.trace(methodName+" - getting the switches connections, will fail if no switches configured");
		// Gets the switches once, so the rescan, the disconnect and the reconnect all work on the
		// same array.
		Switch[]  switches = SSPTApiUtils.getFabricConnections(true);

		// rescan all the switches 

		log.trace(methodName+" - scanning all the fabrics");
		SSPTApiUtils.rescanFabric(switches);

		// Runs after the rescan so the host's port data is updated from freshly scanned fabrics,
		// and before the WWPNs are read from the port vector below.
		SSPTApiUtils.updateActiveFabric(hostNameFromActiveFabric, hostIndex, hostPortsVector);
		for (int i=0; i<hostPortsVector.size(); i++)
		{
			FCPort fcPort = (FCPort)hostPortsVector.elementAt(i);
			hostPortsStr[i]=fcPort.getWwpn();
		     hostWWPNsNames.add(hostPortsStr[i]);
		}

		// disconnect the host from all the fabrics
		log.trace(methodName+" - about to disconnect host from fabric");
		try
		{
			// Disconnects first, so the connections made below start from no existing host-storage
			// links. The empty array passes no virtual names.
			SSPTServer.fabricManager.disconnectHostStorage(switches,hostPortsStr, new String[0]);
		}
		catch(FabricException fabricEx)
		{
			log.warn(methodName+" - FabricException in disconnectHostStorage", fabricEx);
			// The message key is built from "DISCONNECT_HOST", "n" and "STORAGE_ERROR" joined
			// together, so it must match a key of exactly that joined form.
			SSPTApiUtils.handleFabricException(methodName, 	ExceptionMessage.formatMessage("DISCONNECT_HOST" + 
					"n" + "STORAGE_ERROR", 
					new Object[] {hostNameFromActiveFabric}), 
					fabricEx);	
		}
		// traverse the storage systems looking for ports that matter
		Iterator storageSystemsIterator= SANStorage.getInstance().getSystemsIterator();
		while(storageSystemsIterator.hasNext())
		{
			StorageSystem storageSystem = (StorageSystem) storageSystemsIterator.next();
			// Only storage systems where one of the host's ports matches a defined host are
			// reconnected. The others are skipped but still logged below.
			Host  iBMCapableHost=storageSystem.getHostByPortVector(hostPortsVector);				
			if (iBMCapableHost != null)
			{
				Vector storagePorts = storageSystem.getPortsWWPNVect();
				log.trace(methodName+"- about to pair " + hostWWPNsNames.size() + " host ports" +
						" with " + storagePorts.size() + " storage ports.");
				
				// pair the host ports with the storage ports over the current fabrics
				FabricPortsPairs pairs = fabricProfileLogic.pairPorts(SSPTServer.fabricManager.getFabrics(),
					  hostWWPNsNames, 
					  storagePorts);
				
				log.trace(methodName+" - found "+ pairs.countPairs()+" pairs.");
				
				// for power off host
				if (pairs.countPairs()  == 0) 
				{
				log.trace(methodName+"- about to pair " + hostWWPNsNames.size() + " host ports" +
						" with " + storagePorts.size() + " storage ports using saved fabric (host maybe powered off).");
				pairs = fabricProfileLogic.pairSavedPorts(SSPTServer.fabricManager.getFabrics(),
				  		  hostPortsVector, 
				  		  storagePorts);
				log.trace(methodName+" - found "+ pairs.countPairs()+" saved pairs.");
				}
				
				
				// Connects using the host group defined on this storage system, so each system can
				// use a different group name.
				String  lunGroup = iBMCapableHost.getGroupName();
				SSPTApiUtils.connectHostStorage(switches, lunGroup, hostNameFromActiveFabric, pairs);
			
			}

			log.debug(methodName+" finish unisolate server with storage "+ storageSystem.getName());

		}

		log.debug(methodName+" completed successfully");
	}
	

	
}
