package com.ibm.rdm.sspt.logic;

import com.ibm.rdm.sspt.SSPTHostNotFoundException;
import com.ibm.rdm.sspt.SSPTHostTypeNotFoundException;
import com.ibm.rdm.sspt.SSPTNativeException;
import com.ibm.rdm.sspt.SSPTPortNotFoundException;
import com.ibm.rdm.sspt.SSPTStorageNotFoundException;
import com.ibm.rdm.sspt.SSPTUsageException;
import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.nls.ExceptionMessage;
import com.ibm.rdm.sspt.storage.FCPort;
import com.ibm.rdm.sspt.storage.Host;
import com.ibm.rdm.sspt.storage.HostType;
import com.ibm.rdm.sspt.storage.SANStorage;
import com.ibm.rdm.sspt.storage.StorageAPI;
import com.ibm.rdm.sspt.storage.StorageSystem;

import java.util.Vector;

import org.apache.commons.logging.Log;

/*
* This class is part of the SSPT implementation.
* It should not be used directly by the client application.
*/

class SSPTApiConfigureHostType extends SSPTApiCall {
	
	// static logger for the class
	private static Log log = SSPTLogFactory.getLog(SSPTApiConfigureHostType.class.getName());
	
	// this is the method that does the API actual job
	protected static String execSSPTApi(String hostName, String storageHostName, String[] hostStringIdentifyers, boolean isAdtEnabled) throws SSPTUsageException, SSPTNativeException, SSPTPortNotFoundException, SSPTHostNotFoundException, SSPTHostTypeNotFoundException, SSPTStorageNotFoundException {
		// make sure the SSPT is initialized
		SSPTApiUtils.checkInit("configureHostType");
		log.trace("configureHostType - enter");
		log.debug("configureHostType - parameters: hostName="+hostName+", storage name="+storageHostName+", stringIdentifyers:");
		// hostStringIdentifyers must be non-null here, since its length is read just for logging.
		for (int i = 0; i < hostStringIdentifyers.length; i++) {
			log.debug("configureHostType - "+i+": "+hostStringIdentifyers[i]);
		}
		log.debug("configureHostType - adt status: "+((isAdtEnabled)?"enabled":"disabled"));
		
		// The algorithm:
		// 1. complete the host info:
		//    - get host index and fc ports by host name (the host name may be DNS name of one of its ports)
		// 2. scan storage system and get the storage system information
		// 3. check if the host is configured in the storage, get the host as configured in the 
		//    storage system, and get existing ports (this info may be the same as was collected in step 1, 
		//    but it is better to be sure...)
		// 4. find the supported host type that matches the specified requirements
		//    (there is an assumption here that the supported host type vector is ordered to satisfy the 
		//    fallback mechanism)
		// 5. Set the host type of the configured ports whose type differs from the found one
		//    (the ports are deleted and recreated).
		
		
		// step 1: complete the host info
		// locate the host
		log.debug("configureHostType - locate the host");
		long hostIndex = SSPTApiUtils.getHostIndex(hostName);
		// The host is located by index, and its name is rebuilt from that index. Later steps use
		// currHostName, which may differ from the hostName passed in.
		String currHostName = SSPTApiUtils.restoreHostName(hostIndex, hostName);
		log.debug("configureHostType - found host with name="+currHostName+", index="+hostIndex);
		
		// locate the fc ports
		log.debug("configureHostType - locate the host fc ports");
		Vector currHostPorts = SSPTApiUtils.getHostPorts(currHostName, hostIndex);
		log.debug("configureHostType - found "+currHostPorts.size()+" ports");
		
		// step 2: scan the storage system
		log.debug("configureHostType - scan the storage system");
		// The rescan comes before getSystemByName so that the lookup, and the host and port data
		// read from it, reflect the current storage state.
		SSPTApiUtils.rescanStorageSystem(storageHostName);
		
		// get the storage system
		StorageSystem existStorageSystem = SANStorage.getInstance().getSystemByName(storageHostName);
		// A null result covers both an unknown storage name and a failure to read its attributes.
		// Both are reported as storage not found.
		if (existStorageSystem == null) {
			// storage not found or can't retrieve storage attributes
			String errMsg = ExceptionMessage.formatMessage("STORAGE_NOT_FOUND_2", storageHostName);
			log.warn("configureHostType - "+errMsg);
			throw new SSPTStorageNotFoundException(errMsg);			
		}
		
		// step 3: check if the host is configured in the storage system
		log.debug("configureHostType - locate host as configured in storage");
		// The host is matched through the FC ports collected in step 1, not by name. This is
		// because the name given may be a port's DNS name.
		Host storeHost = existStorageSystem.getHostByPortVector(currHostPorts);
		// The host exists but is not defined on this storage system. This is reported as a usage
		// error, not as a missing host.
		if (storeHost == null) {
			// the host is not known to the storage system
			String errMsg = ExceptionMessage.formatMessage("USAGE_NO_HOST", currHostName, storageHostName);
			log.warn("configureHostType - "+errMsg);
			throw new SSPTUsageException(errMsg);
		}
		
		// locate the host ports as they are configured in the storage
		log.debug("configureHostType - locate host ports as configured in storage");
		int countPorts = storeHost.countPorts();
		// The vector is sized to the port count the storage reports. Null entries are skipped, so
		// it may end up holding fewer ports.
		Vector storedHostPorts = new Vector(countPorts);
		log.debug("setHostType - there are "+countPorts+" host ports configured in storage system for our host");
		// null ports are only reported and skipped
		for (int i = 0; i < countPorts; i++) {
			FCPort currPort = storeHost.getPort(i);
			if (currPort != null) {
				log.debug("setHostType - port number "+i+": name = "+currPort.getName()+", type = "+currPort.getHostType());
				storedHostPorts.add(currPort);
			} else {
				log.warn("setHostType - port number "+i+" is null");
			}
		}
		
		// step 4: find the proper host type specification in the storage system
		log.debug("configureHostType - look for the supported host type in storage system");
		// findHostType either returns a HostType taken from the storage list or throws, so
		// currHostType is not null below.
		HostType currHostType = findHostType(existStorageSystem, hostStringIdentifyers, isAdtEnabled);
		String hostTypeName = currHostType.getName();
		log.debug("configureHostType - found matching host type with name "+hostTypeName);
		
		// step 5: now set the host type 
		// set the host type of all ports for the current currHostType
		log.debug("configureHostType - set ports type in storage");
		setHostType(existStorageSystem, storeHost, storedHostPorts, currHostType);
		log.trace("configureHostType - successfully ended");
		// The name of the selected host type is returned, whether or not any port actually had to
		// be recreated.
		return hostTypeName;
	}
	
	// find the host type that match the given requirements
	// The return value is "cannonical" host type instance, taken from storage
	// caller must verify that parameters are not null
	private static final HostType findHostType(StorageSystem storageSystem, String[] nameIdentifyers, boolean isAdtEnabled) throws SSPTHostTypeNotFoundException {
		log.trace("findHostType - enter");
		HostType rc = null;
		Vector hostTypeList = storageSystem.getSupportedHostTypes();
		log.debug("findHostType - storage system supports "+hostTypeList.size()+" hostTypes");

		// select only those host types that match the host name identifyers
		Vector select1 = filterByName(hostTypeList, nameIdentifyers);
		log.debug("findHostType -  "+select1.size()+" hostTypes match given name requirements");
		
		// An empty name match ends the call. The ADT fallback only picks among types that match
		// the name identifyers.
		if (select1.size() == 0) {
			// no host type matches the name identifyers
			String errMsg = ExceptionMessage.formatMessage("TYPE_NOT_FOUND", storageSystem.getName());
			log.warn("findHostType - "+errMsg);
			throw new SSPTHostTypeNotFoundException(errMsg);
		}
		Vector select2 = filterByADT(select1, isAdtEnabled);
		if (select2.size() == 0) {
			// no match with ADT status
			log.debug("findHostType - no host type match name and adt requirements");
			// No host type matches both the names and the requested ADT status, so the ADT
			// requirement is dropped and the first name match is used. This relies on the
			// supported host type vector being ordered so that the earliest match is the preferred
			// fallback.
			rc = (HostType) select1.elementAt(0);
		} else {
			// found match with ADT status
			log.debug("findHostType -  "+select2.size()+" hostTypes match given name and adt requirements");
			// Several types may match both names and ADT status. The first one in storage order
			// wins, so the order of getSupportedHostTypes decides the result.
			rc = (HostType) select2.elementAt(0);
		}		
		log.trace("findHostType - exit successfully");
		return rc;
	}
	
	// filter list of host types according to the required name identifyers
	private static final Vector filterByName(Vector hostTypeList, String[] nameIdentifyers) {
		log.trace("filterByName - enter");
		Vector selectedList = new Vector();
		HostType currHostType;
		int size = hostTypeList.size();
		for (int i = 0; i < size; i++) {
			currHostType = (HostType) hostTypeList.elementAt(i);
			log.debug("filterByName - type number "+i+", name="+currHostType.getName()+", adtEnabled="+currHostType.isAdtEnabled());
			// Whether a type matches is decided entirely by HostType.matchNameIdentifyers. The
			// selected list keeps the order of the storage's supported type list.
			if (currHostType.matchNameIdentifyers(nameIdentifyers)) {
				log.debug("findHostType - type matches the requirements");
				selectedList.add(currHostType);
			} else {
				log.debug("filterByName - type does not match the requirements");
			}
		}
		log.trace("filterByName - exit");
		return selectedList;
	}
	
	// filter list of host types according to the required ADT status
	private static final Vector filterByADT(Vector hostTypeList, boolean isADTRequired) {
		log.trace("filterByADT - enter");
		Vector selectedList = new Vector();
		HostType currHostType;
		int size = hostTypeList.size();
		for (int i = 0; i < size; i++) {
			currHostType = (HostType) hostTypeList.elementAt(i);
			log.debug("filterByADT - type number "+i+", name="+currHostType.getName()+", adtEnabled="+currHostType.isAdtEnabled());
			
			// Only an exact match of ADT status is kept. The result keeps the input order, which
			// the fallback in findHostType relies on.
			if (currHostType.isAdtEnabled() == isADTRequired) {
				log.debug("filterByADT - type matches the requirements");
				selectedList.add(currHostType);
			} else {
				log.debug("filterByADT - type does not match the requirements");
			}
		}
		log.trace("filterByADT - exit");
		return selectedList;
	}
	
	// set host type for the host ports from the specified host ports list
	private static final void setHostType(StorageSystem storageSystem, Host host, Vector hostPorts, HostType hostType) throws SSPTNativeException, SSPTUsageException, SSPTStorageNotFoundException {
		log.trace("setHostType - enter");
		FCPort currPort;
		String wwpn;
		int rc;
		int size = hostPorts.size();
		Vector portsToRecreate = new Vector(size);
		for (int i = 0; i < size; i++) {
			currPort = (FCPort) hostPorts.elementAt(i);
			String hostTypeToSet = currPort.getHostType();
			wwpn = currPort.getWwpn();
			log.debug("setHostType - port "+i+": wwpn="+wwpn+", type="+hostTypeToSet);
			
			// The port's current host type comes back as a String and is compared with the
			// HostType object. Ports that compare unequal are collected for recreation.
			if (! hostType.equals(hostTypeToSet)) {
				// host type of current port should be changed 
				// we don't know how to change the host port - just delete the port and
				// recreate it later...
				log.debug("setHostType - need to change the host port type, will delete the port");
				// The port is added to the recreate list before the delete call. Each port is
				// deleted as soon as it is found, and none is recreated until the loop ends, so
				// the deleted ports stay absent until createPorts runs.
				portsToRecreate.add(currPort);				
				// Ports are identified by WWPN on the named storage system. A non-zero rc is
				// handed to rcToException with the storage failure reason.
				rc = StorageAPI.deleteHostPort(storageSystem.getName(), wwpn);
				if (rc != 0) {
					String errMsg = ExceptionMessage.formatMessage("DELETE_HOST_PORT_ERROR", wwpn, storageSystem.getName());
					SSPTApiUtils.rcToException("configureHostType", errMsg, StorageAPI.getFailureReason(), rc);
				}				
			} else {
				log.debug("setHostType - port type is ok, no need to change the host port type");
			}
		}
		// now create ports in appropriate group
		log.debug("setHostType - recreate the ports with new host type");
		// All changed ports are recreated together in the host's existing group, under the host
		// name as the storage system knows it. This way the recreated ports stay attached to the
		// same storage host. This call is made even when no port needed changing, with an empty
		// list.
		rc = StorageAPI.createPorts(storageSystem.getName(), host.getGroupName(), host.getName(), portsToRecreate, hostType, false);
		if (rc != 0) {
			String errMsg = ExceptionMessage.formatMessage("CREATE_HOST_PORTS_ERROR", host.getName(), storageSystem.getName(), hostType.getName());
			SSPTApiUtils.rcToException("configureHostType", errMsg, StorageAPI.getFailureReason(), rc);
		}
		log.trace("setHostType - exit");
	}
	
	// just for a tiny unit test for this function
	public static void main(String[] args) throws Exception {
		// The server must be initialized before any API call, because execSSPTApi starts with
		// checkInit.
		SSPTServer.initialize();
		String[] str = new String[]{"Linux"};
		SSPTServer.getInstance().configureHostType("testhost.example", "teststorage.example", str, true);
	}

	
}
