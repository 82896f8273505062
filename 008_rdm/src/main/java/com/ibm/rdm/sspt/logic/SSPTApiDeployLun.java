package com.ibm.rdm.sspt.logic;

import com.ibm.rdm.sspt.SSPTHostNotFoundException;
import com.ibm.rdm.sspt.SSPTNativeException;
import com.ibm.rdm.sspt.SSPTPortNotFoundException;
import com.ibm.rdm.sspt.SSPTStorageNotFoundException;
import com.ibm.rdm.sspt.SSPTUsageException;
import com.ibm.rdm.sspt.common.setting.SSPTSettingManager;
import com.ibm.rdm.sspt.fabric.Switch;
import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.nls.ExceptionMessage;
import com.ibm.rdm.sspt.storage.FCPort;
import com.ibm.rdm.sspt.storage.LUNMapping;
import com.ibm.rdm.sspt.storage.SANStorage;
import com.ibm.rdm.sspt.storage.StorageAPI;
import com.ibm.rdm.sspt.storage.StorageConnection;
import com.ibm.rdm.sspt.storage.StorageSystem;
import com.ibm.rdm.sspt.storage.StorageVolume;

import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;

/**
 * Implements the SSPT deployLUN API.
 * Invoked by the SSPTServer
 * @see com.ibm.rdm.sspt.logic.SSPTServer
 * 
 *
 */
class SSPTApiDeployLun extends SSPTApiCall {

    private static Log log = SSPTLogFactory.getLog(SSPTApiDeployLun.class.getName());

    /**
     * Performs the actual SSPT deployLUN API
     * @param devicePrefix		prefix for the name of the new device
     * @param  deviceSize 		requested device size
     * @param  deviceSetting 	requested device settings
     * @param  bootDevice 		controls whether the deployed device should be used as boot device   
     * @param storageNames  A vector of Strings, names of storage systems to be considered for deployment
     * @param hostGroupName Name of the host group to which the device will be mapped, null means default hostGroup  
     * @param hostName      Host to which the device should be mapped
     * @param  sharedStorage Whether the device should be shared or dedicated to the given host (only logged)
     * @throws SSPTNativeException 
     * @throws SSPTStorageNotFoundException 
     * @throws SSPTHostNotFoundException 
     * @throws SSPTUsageException 
     * @throws SSPTPortNotFoundException 
     *
     */
    protected static void execSSPTApi( String devicePrefix, long deviceSize,
    								   String deviceSetting, boolean bootDevice,
    								   Vector storageNames, String hostGroupName,
    								   String hostName, boolean sharedStorage,
    								   StringBuffer storageNameBuffer,
    								   StringBuffer deviceNameBuffer) throws SSPTNativeException,
    																	  SSPTHostNotFoundException,
    																	  SSPTPortNotFoundException,
    																	  SSPTStorageNotFoundException,	
    																	  SSPTUsageException	{
        // Must run before anything else so an uninitialised server fails here, before any
        // parameter defaulting, fabric scan or storage change happens.
        SSPTApiUtils.checkInit("deployLUN");

        log.trace("deployLUN - enter");
        log.debug("deployLUN parameters:" +  "  devicePrefix: " + devicePrefix
        							 + ", deviceSize: " + deviceSize 
        							 + ", deviceSetting: " + deviceSetting 
        							 + ", bootDevice: " + bootDevice 
        							 + ", sharedStorage: " + sharedStorage
        							 + ", host name: " + hostName);
        int result = 0;
        
		if (deviceSetting == null){
			// A null setting is replaced by the RAID level StorageAPI reports as default; the
			// result is the text "RAID" followed by that level, and it is passed on to ranking and
			// pool creation.
			deviceSetting = "RAID" + StorageAPI.getRaidLevel(null);
			log.debug("deployLUN - device settign was set to " + deviceSetting);

		}

		//use default host group name if none is provided as parameter
		if (hostGroupName == null){
			hostGroupName = SSPTSettingManager.getManager().getSSPTSetting().getHostGroupName();
			log.debug("deployLUN - host group name was set to " + hostGroupName);
		}
				
	    // reset the given StringBuffer objects to support reuse
	    storageNameBuffer.delete(0, storageNameBuffer.length());
	    // Both buffers are output parameters; clearing them first means a reused buffer never
	    // carries a name from an earlier call. They are filled only as each step succeeds, so on
	    // failure they may hold the storage name without a device name.
	    deviceNameBuffer.delete(0, deviceNameBuffer.length());
    	
    	//in case the same host name is given using different case, restore correct host name 
    	long hostIndex = SSPTApiUtils.getHostIndex(hostName);
    	log.debug("deployLUN -- found host " + hostIndex);

    	//in case host is configured, restore its name
		String restoredName = SSPTApiUtils.restoreHostName(hostIndex, hostName);

		// The restored name, not the caller's spelling, is used from here on so lookups and LUN
		// mapping match the configured host.
		Vector hostPorts = SSPTApiUtils.getHostPorts(restoredName, hostIndex);
    	log.debug("deployLUN - found " + hostPorts.size() + " ports");
        
		log.trace("deployLUN - getting the switches connections, will fail if no switches configured");
    	// The true argument makes the call fail when no switches are configured, so deployment
    	// always needs a fabric.
    	Switch[] fabricConnections = SSPTApiUtils.getFabricConnections(true);

        log.trace("deployLUN - scanning all the fabrics");
		SSPTApiUtils.rescanFabric(fabricConnections);
		// The fabric is rescanned before the active fabric is updated so the host's ports are
		// checked against current switch state.
		SSPTApiUtils.updateActiveFabric(restoredName, hostIndex, hostPorts);
        
        log.debug("deployLUN - get storage connections, will fail if no connections found");
       	// Called only for its check: with true it fails when no storage connection exists; the
       	// returned value is not used.
       	SSPTApiUtils.getStorageConnections(true);
        
        //Find candidate storage systems
        log.debug("deployLUN - build candidate storage systems list");
        Vector candidates = findCandidateStorageSystems(storageNames, 
														hostGroupName, 
														restoredName, 
														hostPorts, 
														deviceSize, 
														deviceSetting);

        log.debug("deployLUN - chose storage system for provisioning");
        // The highest ranked candidate wins; see chooseCandidateStorage for tie handling.
        StorageRank rank = chooseCandidateStorage(candidates);
        String storageName = rank.getStorageName();
        storageNameBuffer.append(storageName);
        StorageSystem storage = getStorageSystemByName(storageName); 
        String controller = rank.getAdvisedController();
        
        if (controller == null) {
            String message = ExceptionMessage.formatMessage("NATIVE_NO_CONTROLLER", storageName);
			String detailedMessage = "null received for the advised controller name";
			// Expected to throw, so a null controller never reaches the creation calls below.
			SSPTApiUtils.throwNativeException("deployLun", message, detailedMessage);  
        }

        // Check boot volume constraints
        if (bootDevice) {
        	Iterator mappings = storage.getMappingsIterator();
			while (mappings.hasNext()) {
			   LUNMapping mapping = (LUNMapping) mappings.next();
			   // A boot device needs LUN 0, so the request is refused when this host already has
			   // LUN 0 mapped on the chosen storage. The name match ignores case.
			   if (mapping.getHostName().equalsIgnoreCase(restoredName)
			   	   	&& mapping.getLUN() == 0 ) {
  		   		   // A boot volume needs LUN 0, which is already mapped for this host
  		   		   String errMsg = ExceptionMessage.formatMessage("USAGE_WRONG_MAPPING_3", restoredName); 
			   		log.warn("deployLun - " + errMsg);
				   throw new SSPTUsageException(errMsg);
	   	   		}
	   		}
        }

 		// Create list of host WWPNs	   		
        Vector hostWwpns = new Vector();
        for (Iterator shPort = hostPorts.iterator() ; shPort.hasNext() ;) {
        	FCPort hostPort = (FCPort) shPort.next();
        	String wwpn = hostPort.getWwpn();
            hostWwpns.add(wwpn);
        }
        
        // get ports that could be used for defining the mapping
        Vector storagePortWwpns = storage.getPortsWWPNVect();
        
 		FabricPortsPairs pairs;
 		// With active paths the live host WWPNs are paired by fabric; otherwise the saved host
 		// port objects are paired, so a host whose ports are not currently logged in can still be
 		// deployed.
 		if(rank.getActivePathes()) {
			log.trace("deployLUN- about to pair " + hostWwpns.size() + 
					  " host ports with " + storagePortWwpns.size() + " storage ports.");
			//Find pairs of the same fabric
			pairs = fabricProfileLogic.pairPorts(SSPTServer.fabricManager.getFabrics(),
													   hostWwpns, storagePortWwpns);
			log.trace("deployLUN - found " + pairs.countPairs() + " pairs." );
 		} else {
			log.trace("deployLUN- about to pair " + hostWwpns.size() + 
					  " SAVED host ports with " + storagePortWwpns.size() + " storage ports.");
			// Pair the saved host ports with the storage ports
			pairs = fabricProfileLogic.pairSavedPorts(SSPTServer.fabricManager.getFabrics(), 
														   hostPorts, storagePortWwpns);
			log.trace("deployLUN - found " + pairs.countPairs() + " saved pairs.");
			
 		}
		 
		// find out the relevant device name
		Iterator volumes = storage.getVolumesIterator();

		int maxDiskSuffix = 0;
		if (devicePrefix == null || devicePrefix.length() == 0) {
			devicePrefix = SSPTServer.settingManager.getSSPTSetting().getDeviceNamePrefix();
			log.debug("deployLUN with default device name " + devicePrefix);
		}
		// The next device name is the prefix plus one more than the highest numeric suffix in use.
		// Example: volumes "disk3" and "disk7" give "disk8"; with no matching volume the name is
		// "disk0". Names whose remainder is not a whole number, such as "disk7a", are ignored.
		String devicePrefixAtLUN = devicePrefix;
		
		while (volumes.hasNext()) {
			StorageVolume tempStorageVolume = (StorageVolume)volumes.next();
			String tempVolName = tempStorageVolume.getName();			
			
			if (tempVolName.startsWith(devicePrefixAtLUN)) {
				tempVolName = tempVolName.substring(devicePrefixAtLUN.length());
				try {
					int suffix = Integer.parseInt(tempVolName);
					if (suffix >= maxDiskSuffix) {
						maxDiskSuffix = suffix + 1;
					}
				} catch (NumberFormatException e) {
					log.debug("deployLUN: volume suffix is not formatted" + e);
				}							
			}
		}
		String newDeviceNameAtLun = devicePrefixAtLUN + maxDiskSuffix;   	
		
		// A storage rank of 1 means a new pool must be built from the advised drives together with
		// the device; 2 means an existing pool has room. Any other value fails the request.
		if ((rank.getSrmRank() == 1) ) { // case 1 : create pool and device
			log.debug("deployLUN: creating a device AND array on " + storage.getName() + " deviceName: " + newDeviceNameAtLun + " devicesize: " + deviceSize);
			result = StorageAPI.createLDAndPool(storage.getName(), 
												newDeviceNameAtLun, 
												rank.getDriveNamesList(), 
												controller, 
												deviceSetting, 
												deviceSize);
		} else if (rank.getSrmRank() == 2 ) { // case 2 : just create device
			String poolToUseName = rank.getCandidatePoolName();
			log.debug("deployLUN: creating a device on " + storage.getName() + " pool: " + poolToUseName +
					" deviceName: " + newDeviceNameAtLun + " devicesize: " + deviceSize);
			result = StorageAPI.createLD(storage.getName(), 
												  poolToUseName, 
												  controller, newDeviceNameAtLun, deviceSize);
		} else {
			SSPTApiUtils.throwNativeException("deployLun", "Failed to rank storage system", -6);
		}
		
		// A nonzero return code is turned into an exception, so deviceNameBuffer is only filled
		// once the device exists.
		if (result != 0) {
			String message = ExceptionMessage.formatMessage("CREATE_LUN_ERROR", newDeviceNameAtLun, storageName);
			SSPTApiUtils.rcToException("deployLUN", message, StorageAPI.getFailureReason(), result);
		}
		deviceNameBuffer.append(newDeviceNameAtLun);
		
		boolean HostNameNotConfigured = false;
		String hostNameConfiguredInStorage = null;
		
		// A null name means the host is not yet defined on the storage, so createHostAndPorts is
		// told to create the host too. A different existing name replaces the restored name so the
		// mapping targets the host as the storage knows it.
		hostNameConfiguredInStorage = rank.getConfiguredHostName();
		if (hostNameConfiguredInStorage == null) {
			HostNameNotConfigured = true;
		} else {
			// In case the host was configured with a different name, use that name.
			if (!hostNameConfiguredInStorage.equals(restoredName)) {
				log.debug("host " + restoredName + " was configured in the storage system before wit hname " + hostNameConfiguredInStorage);
				restoredName = hostNameConfiguredInStorage;
			}
    	}
		
		// Host ports that already exist in the storage do not fail the request; only the
		// missing ports (or all of them) are created before mapping the LUN.
		if (rank.getPortsConfigRank() != 2) {
			// Ports config rank 2 means all host ports already exist; 1 means only the missing
			// ones are created; any other value creates all host ports.
			if (rank.getPortsConfigRank() == 1) {
			    
				log.debug("deployLUN: Will create only subset of the ports");
				hostPorts = rank.getMissingPorts();
				       				
			}
			
			log.debug("deployLUN: create host and ports. group:"+ hostGroupName + 
					" host: " + restoredName + "number of ports :" + hostPorts.size() + 
					" create host flag " + HostNameNotConfigured);  				       					
			result = StorageAPI.createHostAndPorts(storageName, hostGroupName, restoredName, hostPorts, HostNameNotConfigured); 		   					
			if (result != 0 ) {
				String message = ExceptionMessage.formatMessage("CREATE_HOSTnPORTS_ERROR", restoredName, storageName);
				SSPTApiUtils.rcToException("deployLUN", message, StorageAPI.getFailureReason(), result);
			}
		} else {
			log.debug("Host and ports already exists in storage system");
		}
		
		// mapping lun for deviceName to host
		Iterator mappings = storage.getMappingsIterator();
		// Non-boot devices start at LUN 1 and take one above the highest LUN already mapped to
		// this host. Example: LUNs 1 and 4 mapped give LUN 5. LUN mappings read here are from
		// before the device was created.
		int lun = 0; // lun of 0 is reserved for boot device
		if (!bootDevice) {
			lun = 1;
			// find out the right lun to use (starting from 1, not item 0)
			while (mappings.hasNext()) {
			    LUNMapping mapping = (LUNMapping) mappings.next();
			    if (mapping.getHostName().equalsIgnoreCase(restoredName) && mapping.getLUN() >= lun) {
			    	lun = mapping.getLUN() + 1;
			    }
			}
		}
		log.debug("deployLUN: map device " + newDeviceNameAtLun + " to host " + restoredName + " as LUN: " + lun);
		result = StorageAPI.createMapping(storageName, newDeviceNameAtLun, null, restoredName, lun);
		if (result != 0) {
			String message = ExceptionMessage.formatMessage("MAPPING_ERROR", restoredName, storage.getName());
			SSPTApiUtils.rcToException("deployLUN", message, StorageAPI.getFailureReason(), result);                            		
		}
		log.trace("deployLUN - before connectHostStorage ");
		// Zoning is done last, after the device and mapping exist, using the port pairs found
		// earlier.
		SSPTApiUtils.connectHostStorage(fabricConnections, hostGroupName, restoredName, pairs);
		
        log.debug("deployLUN - Successfully ended");
        return;
    }


    /**
     * Finds a list of storage systems that can be used for the provisioning request 
     * The ranking process takes into consideration various parameters including
     * device ads, number of mapped hosts & ports, cyclic mapping and pool size.
     * @param storageNames  A set of storage system names to be consider, null indicates all 
     * @param hostGroupName Specific host group to be used, null value indicates default host group
     * @param hostName      The host for which a device should be provisioned
     * @param hostPorts     A vector of the host ports
     * @param deviceSize    The device size required
     * @param deviceSetting A string indicating required setting (e.g. RAID level) 
     * @return Vector       A vector of the available StorageRank's. 
     * @throws SSPTStorageNotFoundException Throw if no suitable storage is found
     * 
     */
    protected static Vector findCandidateStorageSystems(Vector storageNames, 
    												 String hostGroupName,
    												 String hostName, 
    												 Vector hostPorts, 
    												 long deviceSize, 
    												 String deviceSetting) throws SSPTStorageNotFoundException {
        log.trace("findCandidateStorageSystems - enter");
                
        Vector failureReasons = new Vector();
        Vector candidateStorageSystems = new Vector();
        // get a list of all the storage
        if(storageNames == null) storageNames = new Vector();
        
        // An empty or null list means every storage system with a connection is a candidate.
        if (storageNames.size() == 0) {
        	log.debug("findCandidateStorageSystems - no storage systems were given, all systems are candidates.");
        
            // find out all the storage systems
            Iterator connections = SANStorage.getInstance().getConnectionsIterator();
            while (connections.hasNext()) {
                StorageConnection connection = (StorageConnection)connections.next();
                storageNames.add(connection.getStorageName());
            }

        } 
        
        log.debug("findCandidateStorageSystems - found " + storageNames.size() + " candidate storage system names");
        	
   		
    	String name = null;
    	StorageSystem storage = null; 
    	StorageRank currentStorageRank = null;
    	String failureMessage = null; 
        int result = 0;
   
        // rescan each candidate storage system and rank it
        for (Iterator names = storageNames.iterator(); names.hasNext();) {
            name = (String) names.next();
            // A system that fails to rescan is skipped and its failure reason kept for the final
            // error; one failing system does not stop the others from being ranked.
            result = StorageAPI.rescanStorage(name);
        	
            if (result != 0 ) {
            	failureMessage = StorageAPI.getFailureReason();
				log.warn("findCandidateStorageSystems -  " +
						 "failed to scan storage system " + name + 
						 ", returned code from StorageAPI.rescanStorage is " + 	
						 result + ", failure reason message: " + failureMessage);
				failureReasons.add(failureMessage);
        		continue;
            }
            
            // rank the current storage system
            storage = SANStorage.getInstance().getSystemByName(name);
            if (storage == null) {
            	log.warn("findCandidateStorageSystems -  storage system " + name + " not found in internal data structures");
            	// No failure reason is recorded for this case, so it does not appear in the final
            	// error message.
            	continue;
            }
            
            currentStorageRank = new StorageRank(storage, hostGroupName, hostName, hostPorts, deviceSize, deviceSetting);
            
            if (currentStorageRank.isAvailable()) {
            	log.debug("findCandidateStorageSystems - storage " + 
            		    currentStorageRank.getStorageName() + " is available, rank " + 
            		    currentStorageRank.getRank());
            	candidateStorageSystems.add(currentStorageRank);
               	continue;
            }

            log.debug("findCandidateStorageSystems - storage " + 
            		   currentStorageRank.getStorageName() + " is unavailable");
            
            failureReasons.add(currentStorageRank.getMessage());
        }	
    
        // The exception lists the reasons collected for every system that was skipped or
        // unavailable.
        if (candidateStorageSystems.size() == 0) {
        	String errMsg = ExceptionMessage.formatComplexMessage("STORAGE_NOT_FOUND_5", failureReasons);
        	log.warn("findCandidateStorageSystems - " + errMsg);
        	throw new SSPTStorageNotFoundException(errMsg);
        }
    	
    	log.trace("findCandidateStorageSystems - exit");
    	
    	return candidateStorageSystems;
    }


    /**
     * Chooses a candidate storage system from the vector given as a parameter
     * @throws SSPTStorageNotFoundException 
     */
    protected static StorageRank chooseCandidateStorage(Vector storageSystems) throws SSPTStorageNotFoundException {
        log.trace("chooseCandidateStorage - enter");
        
        StorageRank bestFit = null;
        int rank = 0;
        
        Iterator it = storageSystems.iterator();
        while (it.hasNext()) {
			StorageRank storageRank = (StorageRank) it.next();
			int tempRank = storageRank.getRank();
			
			log.debug("chooseCandidateStorage - storage system with rank " + 
					   tempRank);
						
			// Strict comparison keeps the first of equally ranked systems; a rank of zero or below
			// is never chosen, which leads to the not-found error.
			if (tempRank > rank) {
				bestFit = storageRank;
				rank = tempRank;
			}
		}
        
        if (bestFit == null) {		
        	String errMsg = ExceptionMessage.formatMessage("STORAGE_NOT_FOUND_3");
        	log.warn("chooseCandidateStorage - " + errMsg);
        	throw new SSPTStorageNotFoundException(errMsg);
        }
        
		log.debug("chooseCandidateStorage - return system with rank " + 
	               rank);
		
        return bestFit;
    }
    
    
    /**
     * Looks up the system by name and throws SSPTNativeException when it is not known, so callers
     * never receive null.
     */
    protected static StorageSystem getStorageSystemByName(String storageName) 
        throws SSPTNativeException {
        
        StorageSystem storageSystem = SANStorage.getInstance().getSystemByName(storageName);
        if (storageSystem == null) { 
        	String errMsg = ExceptionMessage.formatMessage("NATIVE_NO_STORAGE", storageName);
        	throw new SSPTNativeException(errMsg);
        }
        
        return storageSystem;
    }
}
