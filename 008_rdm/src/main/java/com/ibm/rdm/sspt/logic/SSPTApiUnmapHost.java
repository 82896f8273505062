package com.ibm.rdm.sspt.logic;

import com.ibm.rdm.sspt.SSPTHostNotFoundException;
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
import com.ibm.rdm.sspt.storage.StorageAPI;
import com.ibm.rdm.sspt.storage.StorageSystem;

import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;

/**
 * Handles the unmapHost command: removes a host and its LUN mappings from the storage systems
 * and disconnects it from the fabrics.
 */
  class SSPTApiUnmapHost extends SSPTApiCall
{
	// Create and initialize the logger - set the name to be the full class name
	private static Log log = SSPTLogFactory.getLog(SSPTApiUnmapHost.class.getName()); 
	

	/**
	 * Logic for deleting the mapping between a host and a storage device
	 * 
	 * @param host
	 *            - host name
	 * @param deleteLUN
	 *            - boolean meaning whether to delete the actual LUNs, or just the mappings
	 */
	protected static void execSSPTApi(String host,  boolean deleteLUN) throws 
	SSPTUsageException, 
	SSPTNativeException,
	SSPTHostNotFoundException,
	SSPTPortNotFoundException,
	SSPTStorageNotFoundException 
	{
		String methodName = "unmapHost";
		// Ensure that we were initialized on this server
		SSPTApiUtils.checkInit(methodName);
		log.trace(methodName+" - enter");
		log.debug(methodName+" - parameters:  hostName: " + host + " deleteLUN: " + deleteLUN);
		if (deleteLUN)
		{
			// yes, delete a LUN 
			log.warn(methodName+" - WILL DELETE YOUR LUNS");
		}
		// locate the host first
		log.debug(methodName+" - locating the host");
		// The index and the restored name together identify the host. The later lookups and the
		// final fabric disconnect use the restored name, not the name passed in.
		long  hostIndexInActiveFabric = SSPTApiUtils.getHostIndex(host);
		String hostNameInActiveFabric = SSPTApiUtils.restoreHostName(hostIndexInActiveFabric, host);
		log.debug(methodName+" - locating the host ports");
		Vector hostPortsVector=SSPTApiUtils.getHostPorts(hostNameInActiveFabric, hostIndexInActiveFabric);
		
		// get the host ports as strings
		Vector wwpnVector = new Vector();
		String[] hostPortsStr = new String[hostPortsVector.size()];
		for (int i=0; i<hostPortsVector.size(); i++)
		{
			FCPort fcPort = (FCPort)hostPortsVector.elementAt(i);
			wwpnVector.add(fcPort.getWwpn());
		}
		// The vector and the array are the same size, so copyInto fills every slot of the array.
		wwpnVector.copyInto(hostPortsStr);
		
		
		// refresh the info about the devices on the storages
		log.debug(methodName+" - rescanning the storage");
		// Both the storage and the fabrics are refreshed before the power check, so it and the
		// mapping deletion work on current data.
		SSPTApiUtils.rescanStorage();
		// rescan the fabrics
		log.debug(methodName+" - rescanning the fabrics");
		Switch[] fabricConnections = SSPTApiUtils.getFabricConnections(true);
		SSPTApiUtils.rescanFabric(fabricConnections);
		
		// check the host is powered off
		log.debug(methodName+" - verifying the host is powered off");
		// This check runs before anything is deleted, so any mapping or LUN is removed only after
		// the power check has run.
		SSPTApiUtils.verifyHostPoweredOff(wwpnVector, hostNameInActiveFabric);

		// Delete the mapping from host to port and from port to volume,
		// or if deleteLUN is specified delete the LUN itself.
		// walk through all the storages
		log.debug(methodName+" - traversing all the storage systems");
		Iterator storageSystemsIter= SANStorage.getInstance().getSystemsIterator();
		while(storageSystemsIter.hasNext())
		{
			StorageSystem storageSystem = (StorageSystem)storageSystemsIter.next();
			log.debug(methodName+" - checking storage system "+ storageSystem.getName());
			// Each storage system is handled on its own. One where the host is missing is skipped,
			// but a failed delete return code is passed to rcToException.
			unmapHostFromStorage(hostNameInActiveFabric, hostPortsVector, storageSystem, deleteLUN);

		}
		// finally disconnect the host from the fabric
		String[] virtNamesStrs = new String[0];
		log.trace(methodName+" - about to disconnect host from fabric");
		try
		{
			// The fabric disconnect comes last, after every storage system has been handled.
			SSPTServer.fabricManager.disconnectHostStorage(fabricConnections,
				hostPortsStr,
				virtNamesStrs);
		}
		catch(FabricException fabricEx)
		{
			log.warn(methodName+" - FabricException in disconnectHostStorage", fabricEx);
			SSPTApiUtils.handleFabricException(methodName, 	ExceptionMessage.formatMessage("DISCONNECT_HOST" + 
					"n" + "STORAGE_ERROR", 
					new Object[] {hostNameInActiveFabric}), 
					fabricEx);	
		}
		

		log.debug(methodName+ " - successfully ended");

	}


	/* 
	 *  Private functions for unmapping host
	 * unmapHostFromStorage
	 *        removeHostStorageMapping
	 *        
	 */

	private final static void unmapHostFromStorage(String host, 
			Vector hostPorts, 
			StorageSystem storageSystem, 
			boolean deleteLUN) throws  SSPTUsageException, 
			SSPTNativeException,
			SSPTStorageNotFoundException 
	{
		log.trace("unmapHostFromStorage - enter");
		int retCode;
		// Go through all the volume/host/port mapping and delete them in case exists

		// get the host node on the storage
		Host iBMCapableInStorage = storageSystem.getHostByName(host);
		// The name lookup can fail for a powered-off host, so this falls back to matching its
		// ports.
		if (iBMCapableInStorage == null) // it may be powered off
		{
					log.debug("unmapHostFromStorage - host was not found in storage system by name "+ host);
                    iBMCapableInStorage = storageSystem.getHostByPortVector(hostPorts);
		}
		if (iBMCapableInStorage == null) 
		{
			log.debug("unmapHostFromStorage - host was not found in storage system by ports, continue to the next storage system");
            // A storage system without this host is skipped, not treated as an error.
            return; // host not found in storage, continue to the next one
		}
		
		String  hostNameInStorage = iBMCapableInStorage.getName();
		log.debug("unmapHostFromStorage - host is found in storage system, name: "+hostNameInStorage+", traversing all the lun mappings");
		Vector hostLunMappings = storageSystem.getMappingsForHost(hostNameInStorage);
		Iterator iter = hostLunMappings.iterator();
		while(iter.hasNext())
		{
			LUNMapping currMapping = (LUNMapping)iter.next();
			
			// Shared mappings are left as they are. Removing them, or deleting their LUN when
			// deleteLUN is set, would affect other hosts using the same volume.
			if (!currMapping.isShared())
				removeHostStorageMapping( storageSystem, currMapping, deleteLUN);
		}
		log.debug("unmapHostFromStorage - about to delete host "+ hostNameInStorage +" from storage "+storageSystem.getName());
		// The host is deleted after its mappings have been handled. It uses the name as found on
		// the storage system, which can differ from the name given to unmapHost.
		retCode = StorageAPI.deleteHost(storageSystem.getName(),iBMCapableInStorage.getName() );
		if(retCode != 0)
		{
			SSPTApiUtils.rcToException("unmapHost",
					ExceptionMessage.formatMessage(
					"DELETE_HOST_ERROR", 
					new Object[]{iBMCapableInStorage.getName(), storageSystem.getName()} ),
					StorageAPI.getFailureReason(),
					retCode);
		}
		log.trace("unmapHostFromStorage - exit");

	}


	private final static void removeHostStorageMapping( StorageSystem storageSystem,
            LUNMapping currLUNMapping,
            boolean deleteLUN)	throws  SSPTUsageException, 
	            SSPTNativeException,
	            SSPTStorageNotFoundException {

		log.trace("removeHostStorageMapping - enter");
		int retCode;
		// Without deleteLUN only this one mapping is removed. With it the whole logical device is
		// deleted, along with its data.
		if (!deleteLUN)
		{
			// delete only the mapping
			log.debug("removeHostStorageMapping - about to delete mapping "+ currLUNMapping.getVolumeName()+",host:"+currLUNMapping.getHostName()+",Vol:"+currLUNMapping.getVolumeName());
			retCode = StorageAPI.deleteMapping(storageSystem.getName(),
				currLUNMapping.getVolumeName(), 
				currLUNMapping.getHostGroupName(),
				currLUNMapping.getHostName(),
				currLUNMapping.getLUN());

		}
		else
		{
			// delete the LD
			log.debug("removeHostStorageMapping - about to DELETE THE ACTUAL LUN  "+ currLUNMapping.getVolumeName()+",host:"+currLUNMapping.getHostName()+",Vol:"+currLUNMapping.getVolumeName());
			retCode = StorageAPI.deleteLD(storageSystem.getName(), currLUNMapping.getVolumeName());

		}
		if(retCode != 0)
		{
			// The message key is the same for a failed mapping delete and a failed LD delete.
			SSPTApiUtils.rcToException("unmapHost", 
					ExceptionMessage.formatMessage("DELETE_LUN_ERROR", 
							new Object[]{currLUNMapping.getVolumeName(), storageSystem.getName()} ),
							StorageAPI.getFailureReason(), 
							retCode);

		}

		log.trace("removeHostStorageMapping - exit");
	}

	
    
 
  }
