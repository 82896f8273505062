package com.ibm.rdm.sspt.logic;

import com.ibm.rdm.sspt.SSPTLunNotFoundException;
import com.ibm.rdm.sspt.SSPTNativeException;
import com.ibm.rdm.sspt.SSPTStorageNotFoundException;
import com.ibm.rdm.sspt.SSPTUsageException;
import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.nls.ExceptionMessage;
import com.ibm.rdm.sspt.storage.LUNMapping;
import com.ibm.rdm.sspt.storage.SANStorage;
import com.ibm.rdm.sspt.storage.StorageAPI;
import com.ibm.rdm.sspt.storage.StorageSystem;

import java.util.Vector;

import org.apache.commons.logging.Log;

/**
 * Class for the unmapLUN function
 * Argument - storage name and name of the logical volume (on storage)
 * <br>
 * Basically, the CLI check the syntax of it, and call this method.
 * This method gets the storage name, and a device name as input from user.
 * 		gets the storage system and verifies the device exists in it
 * 		delete all the mapping that has this device name, or the device itself.
 * <br>
 */

  class SSPTApiUnmapLUN extends SSPTApiCall
{
	// Create and initialize the logger - set the name to be the full class name
	private static Log log = SSPTLogFactory.getLog(SSPTApiUnmapLUN.class.getName()); 

	/**
	 * Logic for UnMapping LUN to the host
	 * 
	 * @param storageName
	 *            - name of the storage name
	 * @param deviceName
	 *            - name the device 
	 * @param deleteFlag
	 *            - boolean, in case user wants to delete the lun also, not just the mapping.
	 */
	protected static void execSSPTApi(String storageName, String deviceName, boolean deleteFlag) throws 
	SSPTUsageException, 
	SSPTNativeException,
	SSPTStorageNotFoundException,
	SSPTLunNotFoundException
	{
		String methodName = "unmapLUN";
		// Ensure that we were initialized on this server
		SSPTApiUtils.checkInit(methodName);
		log.trace(methodName+" - Entered");
		
		log.debug(methodName+ " parameters: "+" device name: " +
				deviceName + " storage name: " + storageName + " delete LUN flag: "+deleteFlag);

			// 1. refresh the state of the storage system
		SSPTApiUtils.rescanStorageSystem(storageName);
		
			 // verify the storage and the device in it

			StorageSystem storageSystem = SANStorage.getInstance().getSystemByName(storageName);
			// A storage name that is not known after the rescan is reported as not found.
			if (storageSystem==null)
			{
				String excDescr = ExceptionMessage.formatMessage("STORAGE_NOT_FOUND_2", 
						new Object[]{storageName});
				log.warn(methodName+" - "+excDescr);
				throw new SSPTStorageNotFoundException(excDescr);
			}
			// The volume must exist before anything is deleted. A missing volume stops the call
			// with no change made.
			if (storageSystem.getStorageVolume(deviceName)==null)
			{
				String excDescr = ExceptionMessage.formatMessage("LUN_NOT_FOUND_NAME", 
						new Object[]{deviceName,storageName});
				log.warn("restoreProfile - "+excDescr);
				throw new SSPTLunNotFoundException(excDescr);			
			}
			
 
		int retCode = 0;
		if (!deleteFlag)
		{
			// just delete mapping
			// FIRST, find all the mappings for this volume.. and delete them
			LUNMapping currMapping = null;
			// Every host mapping of the volume is removed, including shared ones. An empty vector
			// removes nothing and still ends successfully.
			Vector mappingsVec = storageSystem.getMappingsForVolume(deviceName);
			
			log.debug(methodName+" - delete device mapping's");
			
			// iterate over all the mappings
			for(int i = 0; i < mappingsVec.size(); i++)
			{
				currMapping = (LUNMapping)mappingsVec.elementAt(i);
				log.debug("About to delete Mapping: "+storageName+'/'+deviceName+'/'+currMapping.getHostName()+'/'+currMapping.getLUN());
				retCode = StorageAPI.deleteMapping(storageName,
						deviceName,
						currMapping.getHostGroupName(),
						currMapping.getHostName(),
						currMapping.getLUN());
				// Mappings before the failing one are already deleted at this point. The ones
				// after it are reached only if rcToException returns.
				if (retCode != 0)
				{
					SSPTApiUtils.rcToException("unmapLUN", 
							ExceptionMessage.formatMessage("DELETE_MAP_ERROR", currMapping.getHostName(), storageName), 
							StorageAPI.getFailureReason(),
							retCode);
					
				}
	
			}
		}
		else
		{
			// delete the actual LUN; a nonzero return code is reported to the caller
			log.debug("About to delete logical device: "+storageName+'/'+deviceName);
			// The volume is deleted directly, without removing its mappings first. A nonzero
			// return code is passed to rcToException.
			retCode = StorageAPI.deleteLD(storageName,
					deviceName);
			
			log.debug("deleteLD returned : "+ retCode);
			if (retCode != 0)
			{
				SSPTApiUtils.rcToException("unmapLUN", 
						ExceptionMessage.formatMessage("DELETE_LUN_ERROR", deviceName, storageName), 
						StorageAPI.getFailureReason(),
						retCode);
			}
	
		}

	
	    log.debug(methodName + " - Successfully ended");
	}

}
