package com.ibm.rdm.sspt.storage;

import com.ibm.rdm.sspt.common.setting.SSPTSettingManager;
import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.logic.SSPTRecorder;
import com.ibm.rdm.sspt.nls.ExceptionMessage;

import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;

public class StorageAPI {

	private static final Log log = SSPTLogFactory.getLog(StorageAPI.class.getName());
	/**
	 * This holds the reason for the most recent failure of any method in this class. It is shared
	 * by all callers and is overwritten on each failure, never cleared on success. Read it right
	 * after a non-zero status, before another call changes it.
	 */
	private static String failureReason = null;

	/**
	 * Add a storage system.
	 * 
	 * Arguments are the storage array name (by which the array will be identified
	 * in the SSPT), the product type, the ip addresses, userName and password.
	 * 
	 * The system is discovered by the accessor whose type matches the product type.
	 * On success the connection is registered and its connectivity is checked.
	 * 
	 * Returns 0 if successful, -2 if no accessor handles the product type,
	 * or the accessor's status if discovery failed.
	 * 
	 * @param arrayName
	 * @param arrayProductName
	 * @param addr1
	 * @param addr2
	 * @param userName
	 * @param password
	 * @return
	 */
	public static int addStorageSystem(String arrayName, String arrayProductName, String addr1, String addr2, String userName, String password) {
		log.trace("addStorageSystem - enter");
		StorageAccessor accessor = null;
		Iterator accessors = SANStorage.getInstance().getInterfaces();
		StorageConnection connection = new StorageConnection(arrayName, arrayProductName, addr1, addr2, userName, password);
		
		while(accessors.hasNext()) {
			accessor = (StorageAccessor)accessors.next();
			// Only the first accessor whose type equals the product name is tried. Its result is
			// returned immediately, even on failure, so later accessors of the same type are never
			// consulted.
			if (accessor.accessorType.equals(arrayProductName)){
				log.debug("addStorageSystem - discover the system with the accessor " + accessor.accessorType);
				int result = accessor.discoverSystem(connection);
				if(result == 0) {
					log.debug("addStorageSystem - the new storagesystem was discovered");
					// The connection is registered only after discovery succeeds. Connectivity is
					// then checked, but its outcome does not change the returned 0.
					SANStorage.getInstance().addconnection(connection);
					log.debug("addStorageSystem - check connectivity to the new storagesystem");
					accessor.checkConnectivity(connection);
					return 0;
				} else {
					String errorMsg = ExceptionMessage.formatMessage("NATIVE_STORAGE_RESCAN_2",arrayName);
					// The accessor's own failure reason is appended to the localized message, so
					// the text reads "<message>. <accessor reason>".
					failureReason = errorMsg+". "+ accessor.getFailureReason();
					log.debug("addStorageSystem - " + failureReason);
					return result;
				}
			}
		}
		
		//no one to handle the connection
		log.warn("addStorageSystem - no storage accessor was found to handle the connection");
		// The -2 status means no accessor matched. This differs from the -6 used elsewhere for an
		// unknown array, so callers can tell the two apart.
		return -2;
	}
	
	/**
	 * Create a host group with the given name on the storage system and
	 * a host with the given name, when they do not exist yet.
	 * Then create host ports for the given FC ports whose WWPNs are not
	 * already known to the storage system.
	 *
	 * If the host group name already exists its parameters are not
	 * checked.
	 * 
	 * Returns 0 if successful or a negative status if failed.
	 *
	 * @param arrayName
	 * @param groupName
	 * @param hostName
	 * @param fcPorts
	 * @param isReserved
	 * @return
	 */
	public static int createHostAndPorts(String arrayName, String groupName, String hostName, Vector fcPorts, boolean isReserved) {
		log.trace("createHostAndPorts - enter, storage:"+ arrayName + " hostGroup:" + groupName + " host:" +  hostName + " numOfPorts: " + fcPorts.size());
		int status = 0;
		SCSIController contrlr=null;
		StorageSystem stgSys = SANStorage.getInstance().getSystemByName(arrayName);
		if(stgSys == null) {
			failureReason = ExceptionMessage.formatMessage("NATIVE_NO_STORAGE",arrayName);
			log.warn("createHostAndPorts - " + failureReason);
			return -6;
		}
		HostGroup hostGroup = stgSys.getHostGroupByName(groupName);
		if(hostGroup == null) {
			// An existing host group with any name is reused as is. Only a missing group needs a
			// non-empty name, otherwise -18 is returned without calling the accessor.
			if(groupName == null || groupName.length() == 0) {
				//a host group cannot be created without a name
				failureReason = "Create host group with no group name";
				return -18;
			}
			log.debug("createHostAndPorts: creating hostgroup" +  groupName);
			status = stgSys.getAccessor().createHostGroup(stgSys, groupName, null);
			if(status!=0){
				failureReason = stgSys.getAccessor().getFailureReason();
				return status;
			}
			// Each step is recorded only after the accessor reports success, so the recorder holds
			// only operations that actually changed the array.
			SSPTRecorder.getCurrentRecorder().addCreateHostGroupStep(stgSys.getName(),groupName);
		}
		Host host = stgSys.getHostByName(hostName);
		if(host == null) {
			//the host is created without ports
			Vector allPorts = new Vector();
			//create the host
			log.debug("createHostAndPorts: creating host only " +  hostName);
			// Passing true with an empty port list asks the accessor to create just the host. The
			// ports are added in a second call below, with false.
			status = stgSys.getAccessor().createHostAndPorts(stgSys,
					hostName, allPorts, groupName, null, null, true);
			if(status!=0){
				failureReason = stgSys.getAccessor().getFailureReason();
				return status;
			}
			SSPTRecorder.getCurrentRecorder().addCreateHostStep(stgSys.getName(),groupName,hostName);
		}
		Vector portsToCreate = new Vector();
		Vector portsToIgnore = new Vector();
		Iterator itr = fcPorts.iterator();
		while(itr.hasNext()) {
			FCPort hba = (FCPort)itr.next();
			String hba_wwpn = hba.getWwpn();
			//is this port already available.
			FCPort existPort = stgSys.getHostPort(hba_wwpn);
			if(existPort != null){
				//port already in the array, skip it
				log.debug("createHostAndPorts: port already exist - " + hba_wwpn);
				continue;
			}else {
				//not in the array need to create
				String portName = new StringBuffer().append(hostName).append("_p").append(hba_wwpn).toString();
				FCPort fcport = new FCPort(portName, hba_wwpn);
				portsToCreate.add(fcport);
			}
		}
		//create the ports
		log.debug("createHostAndPorts: creating host and ports" + hostName);
		// This call is made even when every port was skipped and portsToCreate is empty, and a
		// create-port step is still recorded.
		status = stgSys.getAccessor().createHostAndPorts(stgSys,
				hostName, portsToCreate, groupName, null, null, false);
		if(status!=0){
			failureReason = stgSys.getAccessor().getFailureReason();
			return status;
		}
		SSPTRecorder.getCurrentRecorder().addCreatePortStep(stgSys.getName(),hostName,portsToCreate);
		log.debug("createHostAndPorts: ended sucessfully");
		return status;
	}
	
	
	/**
	 * Create a host group (if needed and isReserved is set) with the given name
	 * on the storage system and create the host within it.
	 * 
	 * Returns 0 if successful or a negative status if failed.
	 *
	 * @param arrayName
	 * @param groupName
	 * @param hostName
	 * @param isReserved
	 * @return
	 */

	public static int createHost(String arrayName, String groupName, String hostName, boolean isReserved) {
		log.trace("createHost - enter, storage:"+ arrayName + " hostGroup:" + groupName + " host:" +  hostName);
		int status = 0;
		SCSIController contrlr=null;
		StorageSystem stgSys = SANStorage.getInstance().getSystemByName(arrayName);
		if(stgSys == null)  {
			failureReason = ExceptionMessage.formatMessage("NATIVE_NO_STORAGE",arrayName);
			log.warn("createHost - " + failureReason);
			return -6;
		}
		HostGroup hostGroup = stgSys.getHostGroupByName(groupName);
		// The host group is created only when isReserved is set. Otherwise a missing group is
		// passed to the accessor unchanged.
		if(hostGroup == null && isReserved)  {
			if(groupName == null || groupName.length() == 0)  {
				//a host group cannot be created without a name
				failureReason = "Create host group with no group name";
				return -18;
			}
			log.debug("createHost: creating hostgroup" +  groupName);
			status = stgSys.getAccessor().createHostGroup(stgSys, groupName, null);
			if(status!=0){
				failureReason = stgSys.getAccessor().getFailureReason();
				return status;
			}
			SSPTRecorder.getCurrentRecorder().addCreateHostGroupStep(stgSys.getName(),groupName);
		}

		// the host is created whether or not the host group was created here

		//the host is created without ports
		Vector allPorts = new Vector();
		//create the host

		log.debug("createHost: creating host only " +  hostName);
		// The host is created without first checking whether it exists, so an existing host is
		// left for the accessor to report.
		status = stgSys.getAccessor().createHostAndPorts(stgSys,
					hostName, allPorts, groupName, null, null, true);
			if(status!=0){
				failureReason = stgSys.getAccessor().getFailureReason();
				return status;
			}
			SSPTRecorder.getCurrentRecorder().addCreateHostStep(stgSys.getName(),groupName,hostName);

		log.debug("createHost: ended sucessfully");
		return status;
	}	
	
	/**
	 * Create fibre channel ports for the specified host, named after the host
	 * and their WWPNs, and apply the given host type.
	 * If the host does not exist and isReserved is set, the host is created first.
	 * 
	 * Returns 0 if successful or a negative status if failed.
	 * 
	 * @param arrayName
	 * @param groupName
	 * @param hostName
	 * @param fcPorts
	 * @param hostType
	 * @param isReserved
	 * @return
	 */
	public static int createPorts(String arrayName, String groupName,
									String hostName, Vector fcPorts,HostType hostType,
									boolean isReserved) {
		log.trace("createPorts - enter, storage:"+ arrayName + " host:" +  hostName +  	 " numOfPorts: " + fcPorts.size());
		int status = 0;
		SCSIController contrlr=null;
		StorageSystem stgSys = SANStorage.getInstance().getSystemByName(arrayName);
		if(stgSys == null) {
			failureReason = ExceptionMessage.formatMessage("NATIVE_NO_STORAGE",arrayName);
			log.warn("createPorts - " + failureReason);
			return -6;
		}
		Host host = stgSys.getHostByName(hostName);
		// A missing host is created only when isReserved is set. Otherwise the port creation below
		// runs against a host the array does not have.
		if(host == null && isReserved) {
			//the host is created without ports
			Vector allPorts = new Vector();
			//create the host
			log.debug("createPorts: creating host only " +  hostName);
			status = stgSys.getAccessor().createHostAndPorts(stgSys,
					hostName, allPorts, groupName, null, null, true);
			if(status!=0){
				failureReason = stgSys.getAccessor().getFailureReason();
				return status;
			}
			SSPTRecorder.getCurrentRecorder().addCreateHostStep(stgSys.getName(),groupName,hostName);
		}

		Vector portsToCreate = new Vector();
		Vector portsToIgnore = new Vector();
		Iterator itr = fcPorts.iterator();
		// Unlike createHostAndPorts, this loop does not check whether a WWPN already exists, so
		// every given port is sent for creation.
		while(itr.hasNext()) {
			FCPort hba = (FCPort)itr.next();
			String hba_wwpn = hba.getWwpn();
			String portName = new StringBuffer().append(hostName).append("_p").append(hba_wwpn).toString();
			FCPort fcport = new FCPort(portName, hba_wwpn);

			portsToCreate.add(fcport);
		}
		//create the ports
		log.debug("createPorts: creating host and ports" + hostName);
		status = stgSys.getAccessor().createHostAndPorts(stgSys,
				hostName, portsToCreate, groupName, hostType, null, false);
		if(status!=0){
			failureReason = stgSys.getAccessor().getFailureReason();
			return status;
		}
		SSPTRecorder.getCurrentRecorder().addCreatePortStep(stgSys.getName(),hostName,portsToCreate);
		log.debug("createPorts: ended sucessfully");
		return status;		
	}	
	
	/**
	 * Create a logical device in the given pool of the storage system, owned by
	 * the given controller, and add it to the in-memory storage volumes.
	 * Fails if a LD with the specified name already exists or the pool
	 * lacks free capacity.
	 * 
	 * Returns 0 if successful or a negative status if failed.
	 * 
	 * @param arrayName
	 * @param arrayPoolName
	 * @param arrayControllerID
	 * @param ldKey
	 * @param ldSize
	 * @return
	 */
	public static int createLD(String arrayName, String arrayPoolName,
						  String arrayControllerID, String ldKey, long ldSize) {
		
		log.trace("createLD - entered, storage " + arrayName + ", pool " + arrayPoolName + ", owner " +  arrayControllerID + ", size " + ldSize);
		StorageSystem stg = SANStorage.getInstance().getSystemByName(arrayName);
		if(stg == null) {
			failureReason = ExceptionMessage.formatMessage("NATIVE_NO_STORAGE",arrayName);
			log.warn("createLD - " + failureReason);
			return -6;
		}
		StoragePool pool = stg.getPool(arrayPoolName);
		if(pool == null) {
			failureReason = ExceptionMessage.formatMessage("NATIVE_NO_POOL",arrayPoolName, arrayName);
			log.warn("createLD - " + failureReason);
			return -6;
		}
		SCSIController defaultOwner = stg.getController(arrayControllerID);
		if(defaultOwner == null) {
			failureReason = ExceptionMessage.formatMessage("NATIVE_NO_OWNER",arrayControllerID, arrayPoolName, arrayName);
			log.warn("createLD - " + failureReason);
			return -6;
		}
		// These checks run in order: array, pool, owner controller, duplicate key, then free
		// capacity. Each one returns -6, so the failure reason is the only way to tell which check
		// failed.
		StorageVolume lun = stg.getStorageVolume(ldKey);
		if(lun != null) {
			failureReason = ExceptionMessage.formatMessage("NATIVE_LD_EXISTS",arrayPoolName, arrayName);
			log.warn("createLD - " + failureReason);
			return -6;
		}
		if(!pool.checkFreeCapacity(ldSize)) {
			failureReason = ExceptionMessage.formatMessage("NATIVE_NO_SPACE",arrayPoolName, arrayName);
			log.warn("createLD - " + failureReason);
			return -6;			
		}
		int status = stg.getAccessor().createLD(stg, pool, defaultOwner, ldKey, ldSize);
		if(status!=0){
			failureReason = stg.getAccessor().getFailureReason();
			return status;
		}
		SSPTRecorder.getCurrentRecorder().addCreateLDStep(stg.getName(),pool.getName(),ldKey);
		//add  to inMemory components
		StorageVolume dev = stg.createStorageVolume(ldKey);
		dev.setSize(ldSize);
		log.trace("createLD - exit sucessfully");
		return status;			
	}
	
	
	
	/**
	 * Create a new pool with logical devices on the storage system, owned by
	 * the given controller. Fails if a pool with the given name already exists.
	 * 
	 * Returns 0 if successful or a negative status if failed.
	 * 
	 * @param arrayName
	 * @param poolName
	 * @param deviceCount
	 * @param controllerId
	 * @param deviceSetting
	 * @param devCreationSize
	 * @return
	 */
	public static int createLDAndPool(String arrayName, String poolName,
										int deviceCount, String controllerId,
										String deviceSetting, long devCreationSize)
	{
		log.trace("createLDAndPool - Entered: storage " + arrayName +
				", pool " + poolName + ", setting " + deviceSetting +
				", owner " +  controllerId + ", size " + devCreationSize);
		StorageSystem stg = SANStorage.getInstance().getSystemByName(arrayName);
		if(stg == null)
		{
			failureReason = ExceptionMessage.formatMessage("NATIVE_NO_STORAGE",arrayName);
			log.warn("createLDAndPool - " + failureReason);
			return -6;
		}
		StoragePool pool = stg.getPool(poolName);
		// This reuses the "LD exists" message for an existing pool. The method refuses to create a
		// pool whose name is already taken.
		if(pool != null)
		{
			failureReason = ExceptionMessage.formatMessage("NATIVE_LD_EXISTS",poolName, arrayName);
			log.warn("createLDAndPool - " + failureReason);
			return -6;			
			
		}
		SCSIController defaultOwner = stg.getController(controllerId);
		if(defaultOwner == null)
		{
			failureReason = ExceptionMessage.formatMessage("NATIVE_NO_OWNER",controllerId, poolName, arrayName);
			log.warn("createLDAndPool - " + failureReason);
			return -6;
		}
		
		int status = stg.getAccessor().createLDAndPool(stg, poolName, deviceSetting, deviceCount,
							devCreationSize, defaultOwner);
		if(status!=0){
			failureReason = stg.getAccessor().getFailureReason();
			return status;
		}
		// The pool name is passed for both the pool and the device arguments of the recorded step.
		SSPTRecorder.getCurrentRecorder().addCreateLDAndPoolStep(stg.getName(),poolName, poolName);
		log.trace("createLDAndPool - exit successfully");
		return status;					
	}
	
	/**
	 * This overload takes an explicit vector of devices instead of a device count. Its checks and
	 * return codes are otherwise the same as the count-based version.
	 */
	public static int createLDAndPool(String arrayName, String poolName,
										Vector devicePool, String controllerId,
										String deviceSetting, long devCreationSize)
	{
		log.trace("createLDAndPool - Entered: storage " + arrayName +
				", pool " + poolName + ", setting " + deviceSetting +
				", owner " +  controllerId + ", size " + devCreationSize);
		StorageSystem stg = SANStorage.getInstance().getSystemByName(arrayName);
		if(stg == null)
		{
			failureReason = ExceptionMessage.formatMessage("NATIVE_NO_STORAGE",arrayName);
			log.warn("createLDAndPool - " + failureReason);
			return -6;
		}

		StoragePool pool = stg.getPool(poolName);
		if(pool != null)
		{
			failureReason = ExceptionMessage.formatMessage("NATIVE_LD_EXISTS",poolName, arrayName);
			log.warn("createLDAndPool - " + failureReason);
			return -6;			
			
		}

		SCSIController defaultOwner = stg.getController(controllerId);
		if(defaultOwner == null)
		{
			failureReason = ExceptionMessage.formatMessage("NATIVE_NO_OWNER",controllerId, poolName, arrayName);
			log.warn("createLDAndPool - " + failureReason);
			return -6;
		}
		
		int status = stg.getAccessor().createLDAndPool(stg, poolName, deviceSetting,
							devicePool, devCreationSize, defaultOwner);
		if(status!=0){
			failureReason = stg.getAccessor().getFailureReason();
			return status;
		}

		SSPTRecorder.getCurrentRecorder().addCreateLDAndPoolStep(stg.getName(),poolName, poolName);
		log.trace("createLDAndPool - exit successfully");
		return status;					
	}	
	/**
	 * Map the logical device to a host group or host with the specified lun number.
	 * 
	 * Returns 0 if successful or a negative status if failed.
	 * 
	 * @param arrayName
	 * @param ldKey
	 * @param groupName
	 * @param hostName
	 * @param lunUserInput
	 * @return
	 */
	public static int createMapping(String arrayName, String ldKey, String groupName,
										String hostName, int lunUserInput) {
		
		log.trace("createMapping - enter");
		StorageSystem stg = SANStorage.getInstance().getSystemByName(arrayName);
		if(stg == null) {
			failureReason = ExceptionMessage.formatMessage("NATIVE_NO_STORAGE",arrayName);
			log.warn("createMapping - " + failureReason);
			return -6;
		}
		// No lookup of the LD, host or group is done here, so every validation is left to the
		// accessor.
		int status = stg.getAccessor().createMapping(stg, groupName, hostName, ldKey, lunUserInput);
		if(status!=0){
			failureReason = stg.getAccessor().getFailureReason();
			return status;
		}
		SSPTRecorder.getCurrentRecorder().addCreateMappingStep(stg.getName(), groupName, hostName, ldKey, lunUserInput);
		log.trace("createMapping - exit successfully");
		return status;
	}
	

	
	/**
	 * Delete the host from the specified storage system. 
	 * 
	 * The host group is not deleted.
	 *
	 * Returns 0 if successful or a negative status if failed. 
	 * 
	 * @param arrayName
	 * @param hostName
	 * @return
	 */
	public static int deleteHost(String arrayName, String hostName) {

		log.trace("deleteHost - enter");
		StorageSystem stg = SANStorage.getInstance().getSystemByName(arrayName);
		if(stg == null) {
				failureReason = ExceptionMessage.formatMessage("NATIVE_NO_STORAGE",arrayName);
				log.warn("deleteHost - " + failureReason);
				return -6;
			}
		Host host = stg.getHostByName(hostName);
		if(host == null) {
			failureReason = ExceptionMessage.formatMessage("NATIVE_NO_HOST",hostName, arrayName);
			log.warn("deleteHost - " + failureReason);
			return -6;
		}
		int status = stg.getAccessor().deleteHost(stg, hostName);
		if(status!=0){
			failureReason = stg.getAccessor().getFailureReason();
			return status;
		}

		// The host object, looked up before the deletion, is recorded, so the step still has the
		// host's details after it is gone from the array.
		SSPTRecorder.getCurrentRecorder().addDeleteHostStep(stg, host);
		log.trace("deleteHost - exit successfully");
		return status;
	}
	
		/**
	 * Delete the host group from the storage system.
	 * 
	 * Returns 0 if successful or a negative status if failed.
	 * 
	 * @param arrayName
	 * @param hostGroupName
	 * @return
	 */
	public static int deleteHostGroup(String arrayName, String hostGroupName) {
		
		log.trace("deleteHostGroup - enter");
		StorageSystem stg = SANStorage.getInstance().getSystemByName(arrayName);
		if(stg == null) {
				failureReason = ExceptionMessage.formatMessage("NATIVE_NO_STORAGE",arrayName);
				log.warn("deleteHostGroup - " + failureReason);
				return -6;
			}
			HostGroup hostGroup = stg.getHostGroupByName(hostGroupName);
			if(hostGroup == null) {
				failureReason = ExceptionMessage.formatMessage("NATIVE_NO_HOSTGROUP",hostGroupName, arrayName);
				log.warn("deleteHostGroup - " + failureReason);
				return -6;
			}
			
			int status = stg.getAccessor().deleteHostGroup(stg, hostGroupName);
			if(status!=0){
				failureReason = stg.getAccessor().getFailureReason();
				return status;
			}
			SSPTRecorder.getCurrentRecorder().addDeleteHostGroupStep(stg.getName(), hostGroupName);
			
			log.trace("deleteHostGroup - exit successfully");
			return status;
	}


	/**
	 * Delete the port with the given WWPN from the storage system and record
	 * the step for rollback.
	 * Returns 0 if successful or a negative status if failed.
	 * 
	 * @param arrayName
	 * @param portWwpn
	 * @return
	 */
	public static int deleteHostPort(String arrayName, String portWwpn) {
		log.trace("deleteHostPort - enter, portWWN=" + portWwpn);

		log.debug("deleteHostPort - looking for storage system");
		StorageSystem stg = SANStorage.getInstance().getSystemByName(arrayName);
		if(stg == null) {
			failureReason = ExceptionMessage.formatMessage("NATIVE_NO_STORAGE",arrayName);
			log.warn("deleteHostPort - " + failureReason);
			return -6;
		}

		log.debug("deleteHostPort - looking for port by wwpn");
		FCPort hmPort = stg.getHostPort(portWwpn);
		if(hmPort == null)
		{
			failureReason = ExceptionMessage.formatMessage("NATIVE_NO_HOSTPORT",portWwpn, arrayName);
			log.warn("deleteHostPort - " + failureReason);
			return -6;
		}

		log.debug("deleteHostPort - looking for host the port belongs to");
		// The owning host is read before the port is deleted, because the lookup by WWPN would
		// find nothing once the port is removed.
		Host host = stg.getHostByWWPN(portWwpn);

		log.debug("deleteHostPort - removing the port");
		String portName = hmPort.getName();
		int status = stg.getAccessor().deleteHostPort(stg, portName, portWwpn);
		if(status!=0){
			failureReason = stg.getAccessor().getFailureReason();
			log.warn("deleteHostPort - operation failed, failureReason=" + failureReason);
			return status;
		}
		// A failure to record the step is only logged. The deletion already happened on the array,
		// so the method still returns success.
		try {
			log.debug("deleteHostPort - recording the execution step for rollback");
			SSPTRecorder.getCurrentRecorder().addDeletePortStep(stg.getName(), host.getGroupName(),
                              host.getName(), portName, portWwpn);
		}
		catch(Exception ex) {
			log.warn("deleteHostPort - failed to record the execution step for rollback");
		}
		log.trace("deleteHostPort - exit successfully");
		return status;
	}
	
	/**
	 * Delete the logical device from the storage system. 
	 * Does not delete the pool.
	 * Returns 0 if successful or a negative status if failed.
	 * 
	 * @param arrayName
	 * @param ldKey
	 * @return
	 */
	public static int deleteLD(String arrayName, String ldKey) {
		log.trace("deleteLD - enter");
		StorageSystem stg = SANStorage.getInstance().getSystemByName(arrayName);
		if(stg == null) {
			failureReason = ExceptionMessage.formatMessage("NATIVE_NO_STORAGE",arrayName);
			log.warn("deleteLD - " + failureReason);
			return -6;
		}
		StorageVolume dev = stg.getStorageVolume(ldKey);
		if(dev == null) {
			failureReason = ExceptionMessage.formatMessage("NATIVE_NO_LD",ldKey, arrayName);
			log.warn("deleteLD - " + failureReason);
			return -6;
		}
		
		int status = stg.getAccessor().deleteLD(stg, ldKey);
		if(status!=0){
			failureReason = stg.getAccessor().getFailureReason();
			return status;
		}
		SSPTRecorder.getCurrentRecorder().addDeleteLDStep(stg.getName(), ldKey);
		log.trace("deleteLD - exit successfully");
		return status;
	}

	/**
	 * Delete the LUN mapping of the logical device for a host (when groupName
	 * is null) or for a host group (when hostName is null).
	 * Returns 0 if successful, -2 if both names are given, or a negative
	 * status if failed.
	 * 
	 * @param arrayName
	 * @param ldKey
	 * @param groupName
	 * @param hostName
	 * @param lunUserInput
	 * @return
	 */
	public static int deleteMapping(String arrayName, String ldKey,
									 String groupName, String hostName,
									 int lunUserInput) 
	{
		log.trace("deleteMapping - enter, storageName=" + arrayName + ", volumeName=" + ldKey + ", hostGroupName=" + groupName + ", hostName=" + hostName + ", lun=" + lunUserInput);
		StorageSystem stg = SANStorage.getInstance().getSystemByName(arrayName);
		if(stg == null) {
				failureReason = ExceptionMessage.formatMessage("NATIVE_NO_STORAGE",arrayName);
				log.warn("deleteMapping - " +failureReason);
				return -6;				
		}
		StorageVolume ld = stg.getStorageVolume(ldKey);
		if(ld == null){
			failureReason = ExceptionMessage.formatMessage("NATIVE_NO_LD",ldKey, arrayName);
			log.warn("deleteMapping - " +failureReason);
			return -6;				
		}

		// Exactly one of groupName and hostName must be null. A null group selects host mapping, a
		// null host selects group mapping, and giving both returns -2 after the LD has been
		// validated.
		if(groupName == null)
		{
			Host host = stg.getHostByName(hostName);
			if(host == null)
			{
				failureReason = ExceptionMessage.formatMessage("NATIVE_NO_HOST",hostName, arrayName);
				log.warn("deleteMapping - " +failureReason);
				return -6;				
			}
			int status = stg.getAccessor().deleteMapping(stg, null, host.getName(), ldKey);
			if(status!=0){
				failureReason = stg.getAccessor().getFailureReason();
				return status;
			}

			try {
				SSPTRecorder.getCurrentRecorder().addDeleteLUNMapStep(arrayName, null, hostName, ldKey, lunUserInput);
			}
			catch(Exception ex) {
				log.warn("Could not add a deleteMapping step to the recorder");
			}
			log.trace("deleteMapping - exit successfully");
		}
		else if (hostName == null)
		{
			HostGroup group = stg.getHostGroupByName(groupName);
			if(group == null)
			{
				failureReason = ExceptionMessage.formatMessage("NATIVE_NO_HOSTGROUP",groupName, arrayName);
				log.warn("deleteMapping - " +failureReason);
				return -6;				
			}
			int status = stg.getAccessor().deleteMapping(stg, group.getName(), null, ldKey);
			if(status!=0){
				failureReason = stg.getAccessor().getFailureReason();
				return status;
			}
			try {
				SSPTRecorder.getCurrentRecorder().addDeleteLUNMapStep(arrayName, group.getName(), null, ldKey, lunUserInput);
			}
			catch(Exception ex) {
				log.warn("Could not add a deleteHostPort step to the recorder");
			}
		}
		else {
			return -2;
		}
		return 0;
	}
	
	/**
	 * Discover or rediscover available storage systems.
	 * 
	 * Registers the given connections and removes the storage systems and
	 * connections that no longer appear.
	 * Return 0 if successful or -6 if removing a storage system failed.
	 * 
	 * @param connections
	 * @return
	 */
	public static int discoverStorageSystems(StorageConnection[] connections) {
		String storageName;
		
		log.debug("Found " + connections.length + " storage connections"); 
		Vector updatedSystems = new Vector();
		// Every connection name counts as still present, but a connection is registered only when
		// its type is set.
		for(int i=0; i<connections.length ; i++) {
			StorageConnection newConnection = connections[i];
			storageName =  newConnection.getStorageName();
			updatedSystems.add(storageName);//update the list.
			
			//add the storage system connection
			if((newConnection.getType() != null)) {
				SANStorage.getInstance().addconnection(newConnection);
			}
		}
		
		// Names are collected first and removed in a second loop, so the connection collection is
		// not modified while it is being iterated.
		Vector systemsForDeletion = new Vector();
		Iterator iter = SANStorage.getInstance().getConnectionsIterator();
		while(iter.hasNext()){
			StorageConnection connection = (StorageConnection)iter.next();
			String _storageName = connection.getStorageName();
			if(!updatedSystems.contains(_storageName)){
				//the system does not appear any more and needs to be removed
				log.debug("discoverStorageSystems: Mark storage " + _storageName + " for deletion");
				systemsForDeletion.add(_storageName);
			}
		}
		Iterator itDel = systemsForDeletion.iterator();
		while(itDel.hasNext()){
			String _storageName = (String)itDel.next();
			log.debug("discoverStorageSystems: Removing storage " + _storageName);
			// A connection with no discovered system is still dropped. The system is removed
			// first, and a failure here stops the pass early, leaving later stale entries in
			// place.
			if(SANStorage.getInstance().getSystemByName(_storageName) != null) {
				log.trace("discoverStorage- about to remove storage: " + _storageName);
				int status = removeStorageSystem(_storageName);
				if (status != 0) {
					log.error("discoverStorage: failed to remove storage:" + _storageName);
					// This returns -6 without updating failureReason, so getFailureReason may show
					// the message from removeStorageSystem.
					return -6;
				}
			}
			SANStorage.getInstance().removeConnection(_storageName);			
		}
		return 0;
	}
	
	/**
	 * Enable a disabled storage system.
	 * 
	 * Not implemented; always returns -6.
	 * 
	 * @param arrayName
	 * @param userName
	 * @param password
	 * @return
	 */
	public static int enableStorageSystem(String arrayName, String userName, String password) {
		log.trace("enableStorageSystem - entered, storageName=" + arrayName + ", userName=" + userName	
			+ ", password=***");
		log.warn("enableStorageSystem - method is not implemented yet");
		return -6;
	}
	
	/**
	 * Remove an existing storage system from the SAN storage model. 
	 * 
	 * Return the removal status, or -6 if the storage system is not known.
	 * 
	 * @param arrayName
	 * @return
	 */
	public static int removeStorageSystem(String arrayName) {
		log.trace("removeStorageSystem - Entered");
		// Only a known system reaches the model removal. Any non-zero status it returns is passed
		// through unchanged.
		int status = -6;
		StorageSystem stg = SANStorage.getInstance().getSystemByName(arrayName);
		if(stg != null) {
			status = SANStorage.getInstance().removeStorageSystem(stg);
		}
		else {
			failureReason = ExceptionMessage.formatMessage("NATIVE_NO_STORAGE",arrayName);
			log.warn("removeStorageSystem - " + failureReason);
			return -6;
		}
		return status;
	}		
	
	/**
	 * Rescan all storages.
	 * First, remove all existing storages and then add them again from the
	 * registered connections.
	 * 
	 * @return
	 */
	public static int rescanAll() {
		int status = 0;
		log.trace("rescanAll - entered");

		//Delete all exiting storage systems.
		Vector allStorages = new Vector();
		// Names are copied before removal so that removing systems does not disturb the iterator
		// over the systems.
		Iterator iter = SANStorage.getInstance().getSystemsIterator();
		while(iter.hasNext()) {
			StorageSystem stg = (StorageSystem)iter.next();
			allStorages.add(stg.getName());
		}
		
		Iterator itDel =  allStorages.iterator();
		while(itDel.hasNext()){
			String storName = (String)itDel.next();
			status = removeStorageSystem(storName);
			if(status!=0){
				log.warn("rescanAll - failed to remove storage:" + storName);
				return -6;
			}
		}
		//add all existing systems
		Iterator itAdd = SANStorage.getInstance().getConnectionsIterator();
		while(itAdd.hasNext()) {
			StorageConnection connection = (StorageConnection)itAdd.next();
			log.trace("rescanAll - adding connection: " + connection.getStorageName() + ':' + 
					connection.getType() + ':' + connection.getIpAddress() + ':' +
					connection.getSecIpAddress() + ':' + connection.getUserName() + ':' + 
					"***");
			status = addStorageSystem(connection.getStorageName(), connection.getType(),
								connection.getIpAddress(), connection.getSecIpAddress(),
							connection.getUserName(), connection.getPassword());
			log.trace("rescanAll - adding connection returned : " + status);
			if(status!=0){
				log.warn("rescanAll: failed to add storagesystem " + connection.getStorageName());
				return status;
			}

		}
		log.trace("rescanAll - completed successfully ");
		return 0;
	}

	
	/**
	 * Remove the storage system, if known, and add it again from its registered
	 * connection. Returns -2 if there is no such connection.
	 * 
	 * @param connectionName
	 * @return
	 */
	public static int rescanStorage(String connectionName) {
		log.trace("rescanStorage - Entered with storage: " + connectionName);

		int status = 0;
		// A system that is not currently known is not an error here. The rescan then just attempts
		// to add it from its connection.
		if(SANStorage.getInstance().getSystemByName(connectionName) != null) {
			log.trace("rescanStorage - about to remove storage: " + connectionName);
			status = removeStorageSystem(connectionName);
			if (status != 0) {
				log.error("rescanStorage: failed to remove storage:" + connectionName);
				return -6;
			}
		}

		StorageConnection connection = SANStorage.getInstance().getConnectionByName(connectionName);
		if (connection == null) {
			// The -2 status means no connection was registered under this name. Any existing
			// system has already been removed at this point.
			return -2;
		}

		status = addStorageSystem(connection.getStorageName(), connection.getType(),
												   connection.getIpAddress(), connection.getSecIpAddress(),
												   connection.getUserName(), connection.getPassword());
		if(status!=0){
			log.debug("rescanStorage: failed to add storage:" + connectionName);
			return status;
		}

		log.trace("rescanStorage - complete successfully");
		return 0;
	}

	public static String getFailureReason() {
		return failureReason;
	}

	/**
	 * Return the real size of the storage pool, based on the extent size, number
	 * of extents and RAID level. RAID 1 and 10 need an even number of extents,
	 * otherwise 0 is returned.
	 * 
	 * @param extentSize
	 * @param extentsNumber
	 * @param raidLevel
	 * @return
	 */
	public static long calcActualPoolSize(long extentSize, int extentsNumber, int raidLevel) {
		log.trace("CalcActualPoolSize - enter, devSize=" + extentSize + ", devNumber=" + extentsNumber +
				", raidLevel=" + raidLevel);
		
		// RAID 1 and RAID 10 mirror extents in pairs, so an odd extent count is rejected with a
		// size of 0 before the switch runs. Callers must treat 0 as "no usable size", not as an
		// empty pool.
		if(((raidLevel == 1) || (raidLevel == 10)) && (extentsNumber % 2) != 0) {
			//need an even extents number
			log.trace("CalcDevicesForPoolCreation - need an even extents number");
			return 0;
		}
		long size = 0;		
		switch(raidLevel)
		{
			case 0:
				// Striping keeps the full raw size, for example 4 * 100 = 400. The product is a
				// long, so it cannot overflow for int extent counts with normal extent sizes.
				size = extentSize * extentsNumber;
				break;
			case 1:
			case 10:
				//mirroring extents!
				size = (extentSize * extentsNumber)/2;
				break;
			case 3:			
			case 5:				
				// RAID 3 and 5 give one extent's worth of space to parity. For example, 4 extents
				// of 100 give 100 * (4 - 1) = 300. With a single extent the result is 0, and with
				// zero extents it is negative.
				size = extentSize * (extentsNumber - 1) ;
				break;
			// Any unknown level falls through to this default and returns 0.
			default:
				log.warn("CalcActualPoolSize - unexpected RAID level " + raidLevel );
				break;

		}
		log.trace("CalcActualPoolSize - exit, result=" + size);
		
		return size;
	}
	
	/**
	 * Get the raid level by the device setting, or by the configured default
	 * setting (RAID5 if none) when no device setting is given.
	 * 
	 * @param deviceSetting
	 * @return
	 */
	public static int getRaidLevel(String deviceSetting) 
	{
		log.trace("getRaidLevel - enter with " + deviceSetting);
		int raidLevel = 0;
		// The configured default is only consulted when no setting is passed in. If that default
		// is also null, the method falls back to the literal "RAID5".
		if(deviceSetting == null)  //try to get default value
		{
			deviceSetting = SSPTSettingManager.getManager().getSSPTSetting().getDeviceRAIDLevel();
			if(deviceSetting == null) {
				//the default is 5
				log.warn("getRaidLevel - there is NO default raidLevel- select RAID5");
				deviceSetting = "RAID5";
			}
		}
		if(deviceSetting.startsWith("RAID")) {
			try {
				// This parses the text after the "RAID" prefix, so "RAID5" gives 5 and "RAID10"
				// gives 10. A suffix that is not a number, such as a bare "RAID", throws, and the
				// level stays 0.
				raidLevel = Integer.valueOf(deviceSetting.substring(4));
				
			}
			catch (Exception ex) {
				log.warn("getRaidLevel - device settign starting with RAID contains unknown chararcter" + ex);
				//continue with 0
			}
		} else {
			// Settings without the "RAID" prefix are resolved through the setting manager's table
			// instead of being parsed.
			raidLevel = SSPTSettingManager.getManager().getRAIDLevelForSetting(null, deviceSetting);
		}
		
		log.trace( "getRaidLevel - Setting " + deviceSetting + "- raid level=" + raidLevel);
		return raidLevel;
	}
}
