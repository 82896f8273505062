package com.ibm.rdm.sspt.logic;

import com.ibm.rdm.sspt.SSPTHostNotFoundException;
import com.ibm.rdm.sspt.SSPTLunNotFoundException;
import com.ibm.rdm.sspt.SSPTNativeException;
import com.ibm.rdm.sspt.SSPTPortNotFoundException;
import com.ibm.rdm.sspt.SSPTStorageNotFoundException;
import com.ibm.rdm.sspt.SSPTUsageException;
import com.ibm.rdm.sspt.fabric.FabricException;
import com.ibm.rdm.sspt.fabric.Switch;
import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.nls.ExceptionMessage;
import com.ibm.rdm.sspt.storage.FCPort;
import com.ibm.rdm.sspt.storage.Host;
import com.ibm.rdm.sspt.storage.LUNMapping;
import com.ibm.rdm.sspt.storage.SANStorage;
import com.ibm.rdm.sspt.storage.SCSIController;
import com.ibm.rdm.sspt.storage.StorageSystem;
import com.ibm.rdm.sspt.storage.StorageVolume;

import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;

/**
 * This class implements the functionality behind the Native SSPT API IsolateServer.
 * 
 * It locates the boot LUN (LUN 0) mapped to the host, collects the storage ports of the
 * controllers owning the boot volume and finds the host-storage port pairs in the fabrics.
 *
 * It then disconnects the host ports in the fabrics and calls isolatePathHostStorage
 * for the first remaining host-storage pair.
 * 
 */
class SSPTApiIsolateServer extends SSPTApiCall {//SSPTApiIsolateServer
	private static Log log= SSPTLogFactory.getLog(SSPTApiIsolateServer.class.getName());
	/**
	 * Order matters: host ports are resolved first, then storage and fabrics are rescanned, so the
	 * boot LUN search and port pairing see current connectivity before any zoning change is made.
	 */
	protected static void execSSPTApi(String hostName, String volumeName)
	throws SSPTUsageException, SSPTNativeException,SSPTPortNotFoundException,SSPTHostNotFoundException,SSPTLunNotFoundException,SSPTStorageNotFoundException
	{//execSSPTApi
		Vector<FCPort> hport;
		Vector<String> hwwpnList;
		FabricPortsPairs connectivityMap;
		long maxHostIndex;
		LUNMapping mapping;
		String text;
		String[] hwwpnArr;
		
		SSPTApiUtils.checkInit("isolateServer");
		
		log.trace("isolateServer - enter");
		log.debug("isolateServer - hostName=" + hostName + ", volumeName=" + volumeName);
		
		
		//  Locate the host live in the fabric and in the storage
		log.debug("isolateServer - locate host and ports");
		maxHostIndex=SSPTApiUtils.getHostIndex(hostName);
		
		// The host name may be replaced here, and every later message and lookup uses the restored
		// value.
		hostName=SSPTApiUtils.restoreHostName(maxHostIndex,hostName);
		
		hport=SSPTApiUtils.getHostPorts(hostName,maxHostIndex);
		
		hwwpnArr=new String[hport.size()];
		hwwpnList=new Vector<String>();
		// Build an Array of host WWPNs array ( for fabric usage)
		// and a Vector of WWPNs
		for (int x=0; x<hwwpnArr.length ; x++)
		{
			// hwwpnArr and hwwpnList hold the same WWPNs in the same order; the fabric calls take
			// the array, pairPorts takes the vector.
			hwwpnArr[x]=new String(hport.elementAt(x).getWwpn());
			hwwpnList.add(hwwpnArr[x]);
		}
		
		
		// rescan the entire connectivity of the storages and fabrics
		log.debug("isolateServer - rescan all storage systems");
		SSPTApiUtils.rescanStorage();
		log.debug("isolateServer - rescan all fabrics");
		
		// The same switch array is used for the rescan, the disconnect and the isolate calls, so
		// all three act on one consistent view of the fabrics.
		Switch[] fabricConnections = SSPTApiUtils.getFabricConnections(true);
		
		SSPTApiUtils.rescanFabric(fabricConnections);
		
		// Finds all the fabric connections in which the (selected) host is potentially active 
		SSPTApiUtils.updateActiveFabric(hostName, maxHostIndex, hport);
		
		log.trace("isolateServer - find the only boot lun allocated for the host");
		
		//  Find the SPECIFIC storage Volume ( Lun 0 is used for mapping)which is mapped to this server
		// and the SPECIFIC storage system into which it was found.
		mapping=null;
		StorageSystem ssTarget = null;
		// try to find a LUN MAPPING to the given HOST NAME
		Iterator sysIter = SANStorage.getInstance().getSystemsIterator();
		while (sysIter.hasNext())
		{
			StorageSystem storageSystem = (StorageSystem)sysIter.next();
			log.trace("isolateServer - examining storage system " + storageSystem.getName());
			// The host is matched by its ports, not by name, so its name may differ between
			// storage systems.
			Host host = storageSystem.getHostByPortVector(hport);
			if (host!=null)
			{
				log.trace("isolateServer - host is configured in storage system by name " + host.getName());
				Vector mappings = storageSystem.getMappingsForHost(host.getName());
				Iterator mappingIter = mappings.iterator();
				while (mappingIter.hasNext())
				{
					LUNMapping lunmapping = (LUNMapping)mappingIter.next();
					// Only LUN 0 counts as the boot volume. A second LUN 0 mapping, whether on the
					// same or another storage system, is rejected, so exactly one boot volume is
					// allowed.
					if (lunmapping.getLUN() == 0)
					{
						if (mapping == null)
						{
							mapping = lunmapping;
							ssTarget=storageSystem;
						}
						else
						{
							text = ExceptionMessage.formatMessage("USAGE_WRONG_MAPPING_4", hostName);
							log.warn("isolateServer - " + text);
							throw new SSPTUsageException(text);
						}
					}
				} // while more mappings	
			}
			else
				log.trace("isolateServer - host is not configured in storage system");

		} // while more storages
		
		// If no storage volumes are bound to the host
		if(mapping==null)
		{
			text = ExceptionMessage.formatMessage("LUN_NOT_FOUND_BOOT", hostName);
			log.warn("isolateServer - " + text);
			throw new SSPTLunNotFoundException(text);
		}
		// end of if
		log.debug("isolateServer - use the mapping between host " + mapping.getHostName() + " with volume " + mapping.getVolumeName()); 
		// ssTarget is non-null here because it is set together with mapping.
		StorageVolume sVol=ssTarget.getStorageVolume(mapping.getVolumeName());
		
		// look for all storage controllers which are owner of that volume
		// collect all storage ports of these controllers into one big list
		Vector storagePortList = new Vector();
		Iterator ctlIter = ssTarget.getControllersIterator();
		while (ctlIter.hasNext())
		{
			SCSIController controller = (SCSIController)ctlIter.next();
			if (controller.containsVolume(sVol))
			{
				log.debug("isolateServer: Controller " + controller.getName() + " is owner of the volume");
				storagePortList.addAll(controller.getPorts());
			} // if controller is owner
		} // for all controllers
		
		// No controller owning the boot volume, or owners without ports, leaves nothing to pair
		// with.
		if(storagePortList.size()==0) 
		{
			text = ExceptionMessage.formatMessage("HPORT_NOT_FOUND_2");
			log.warn("isolateServer - " + text);
			throw new SSPTPortNotFoundException(text);
		}
		
		log.debug("isolateServer: Found total of  " +  storagePortList.size() + " storage ports");
		// To call the fabric, we need the WWPN , not the FCPort objects
		// So, make a new WWPN vector
		Vector<String> storageWwpnList=new Vector<String>();
		Iterator storageIter = storagePortList.iterator();
		while (storageIter.hasNext())
			storageWwpnList.add(new String(((FCPort)storageIter.next()).getWwpn()));
		
		
		// Finds the best host-storage connectivity solution through fabricProfileLogic
		log.debug("isolateServer- about to pair " + hwwpnList.size() + " host ports with " + storageWwpnList.size() + " storage ports.");
		
		connectivityMap=fabricProfileLogic.pairPorts(SSPTServer.fabricManager.getFabrics(),hwwpnList,storageWwpnList);
		
		// Raise an exception if no possible way to build a path is found
		log.trace("isolateServer - found " + connectivityMap.countPairs() + " pairs.");
		if(connectivityMap.countPairs() == 0)
		{
			text = ExceptionMessage.formatMessage("NO_CONNECTIVITY", mapping.getHostName(), ssTarget.getName());
			log.warn("isolateServer - " + text);
			throw new SSPTUsageException(text);
		}
		// end of if count ==0
		
		// Consider auto_zoning preferences
		log.debug("isolateServer - check for zoning options in fabrics and in settings file");
		// Zoning preferences may drop pairs, so the count is checked again afterwards.
		connectivityMap=SSPTApiUtils.checkIfZoningNeeded(connectivityMap);
		// verify once again that at least one pair remained active
		if(connectivityMap.countPairs() == 0)
		{
			text = ExceptionMessage.formatMessage("USAGE_NO_ZONING", mapping.getHostName(), mapping.getVolumeName(), ssTarget.getName());
			log.warn("isolateServer - " + text);
			throw new SSPTUsageException(text);
		}
		
		// Disconnect the host from the rest of the storages
		//
		// disconnectHostStorage accepts Arrays, so build a temporary empty volume array
		log.debug("isolateServer - about to call fabric disconnectHost");
		// An empty volume array is passed so that the host ports are disconnected from all
		// storage, not from a chosen subset.
		String [] svol=new String[0];
		try
		{
			// The disconnect must precede isolatePathHostStorage; otherwise the new path would be
			// added alongside the old connections instead of being the only one left.
			SSPTServer.fabricManager.disconnectHostStorage(fabricConnections, hwwpnArr, svol);
		} 
		catch(FabricException e)
		{
			log.warn("isolateServer - FabricException in disconnectHostStorage",e);
			text = ExceptionMessage.formatMessage("DISCONNECT_HOSTnSTORAGE_ERROR", hostName);
			// Whether processing continues after a disconnect failure depends on
			// handleFabricException; if it returns, the isolate step still runs.
			SSPTApiUtils.handleFabricException("isolateServer", text, e);
		}
		
		// Call the fabric to isolate the path between the host and the storage
		// using the first pair in the pair list
		try 
		{
			// Only pair 0 is used, even when several host-storage pairs remain after the zoning
			// check.
			SSPTServer.fabricManager.isolatePathHostStorage(fabricConnections,connectivityMap.getServerWWPN(0),connectivityMap.getStorageWWPN(0)); 
		} catch(FabricException e) 
		{
			log.warn("isolateServer - FabricException in isolatePathHostStorage",e);
			text = ExceptionMessage.formatMessage("ISOLATE_SERVER_ERROR", mapping.getHostName (),mapping.getVolumeName());
			SSPTApiUtils.handleFabricException("isolateServer", text, e);
		} //endof catch
		

		log.debug("isolateServer - successfully ended");
		
		return ;
		
	} //execSSPTApi

} //SSPTApiIsolateServer
