package com.ibm.rdm.sspt.storage;

import com.ibm.rdm.sspt.common.setting.SSPTSettingManager;
import com.ibm.rdm.sspt.log.SSPTLogFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;

/**
 * The provider's representation of the discovered/created storage system.
 * <p>
 * The <code>StorageSystem</code> class creates collections of the storage system's resources: pools, volumes, FC ports, controllers, hosts and mappings.
 * <p>
 * Also, a <code>StorageAccessor</code> and <code>StorageConnection</code> objects
 * are held by the <code>StorageSystem</code> object.
 */
public class StorageSystem 
{
	
	//***********************************************************

	static Class class$com$ibm$rdm$sspt$storage$StorageSystem = null;
	/**
	 * With keepArrayType false, a class named by its array descriptor is reduced to its component
	 * type.
	 */
	static Class class$(String className, boolean keepArrayType) {
		try {
			Class c = Class.forName(className);
			if (!keepArrayType) {
				c = c.getComponentType();
			}
			return c;
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	/**
	 * Default value of the names, caption, description and type.
	 */
	private static final String UNKNOWN = "Unknown";

	/**
	 * String representation of normal storage system status.
	 */
	public static final String STATUS_OK = "OK";
	
	/**
	 * String representation of lost communication storage system status.
	 */
	public static final String STATUS_LOST_COMMUNICATION = "Lost Communication";

	
	
	/**
	 * Integer representation of storage capability.
	 */
	public static final int CAPABILITY_MAPPING = 0;
	
	/**
	 * Integer representation of storage capability.
	 */
	public static final int CAPABILITY_CLONE = 1;

	/**
	 * The number of storage system capabilities.
	 */
	private static final int NUMBER_OF_CAPABILITIES = 2;
	
	/**
	 * Whether storage system needs to be supplied with controller.
	 * <p>
	 * <code>true</code> will be returned after creation (see initialize method).
	 * Use <code>setControllerRequirement</code> to change it.
	 * 
	 * @see #requiresController()
	 */
	private boolean requiresController;

	/**
	 * Whether storage system needs to be supplied with host ports.
	 * <p>
	 * <code>true</code> will be returned after creation (see initialize method).
	 * Use <code>setHostPortRequirement</code> to change it.
	 * 
	 * @see #requiresHostPorts()
	 */
	private boolean requiresHostPorts;
	
	/**
	 * A vector of the storage system's <code>SCSIController</code> objects.
	 * 
	 * @see com.ibm.rdm.sspt.storage.SCSIController
	 */
	private Vector systemControllers;
	
	/**
	 * Storage system's name.
	 * <p>Default: <code>"Unknown"</code>.
	 */
	private String systemName;
	
	/**
	 * Storage system's caption.
	 * <p>Default: <code>"Unknown"</code>.
	 */
	private String systemCaption;
	
	/**
	 * Storage system's description.
	 * <p>Default: <code>"Unknown"</code>.
	 */
	private String systemDescription;
	
	/**
	 * The scan name discovered for a storage system.
	 * <p>Default: <code>"Unknown"</code>.
	 */
	private String systemDiscoveredName;
	
	/**
	 * Identifies the underlying storage type.
	 */
	private String systemType;
	
	/**
	 * A vector of the storage system's <code>StorageVolume</code> objects.
	 */
	private Vector systemVolumes;
	
	/**
	 * A vector of <code>StoragePool</code> objects.
	 * <p>
	 * The volumes can be created on different pools
	 * 
	 * @see com.ibm.rdm.sspt.storage.StoragePool
	 */
	private Vector systemPools;
	
	/**
	 * A vector of the storage system's <code>FCPort</code> objects.
	 * 
	 * @see com.ibm.rdm.sspt.storage.FCPort
	 */
	private Vector systemPorts;
	
	 /**
	 * Storage extents by name.
	 * <p>
	 * Used to find candidate drives for allocation.
	 * 
	 * @see com.ibm.rdm.sspt.storage.StorageExtent
	 * @see com.ibm.rdm.sspt.storage.StorageExtentPool
	 */
	private Map storageExtents;
	
	/**
	 * Storage settings by name.
	 */
	private Map settings;
	
	/**
	 * The status of the storage system.
	 */
	private String status;
	
	private int defaultHostType;
	
	/**
	 * An LUN mapping specifies which hosts can access which storage volumes, and with what LUN numbering.
	 */
	private Vector mappings;
	
	/**
	 * Host groups and hosts by name.
	 */
	private Map hostGroups;
	private Map hosts;
	
	/**
	 * List of the supported host types by the storage
	 */
	private Vector supportedHostTypes;
	
	/**
	 * An Boolean array that represents the capabilities - which capabilities are supported by the current storge system. 
	 */
	private boolean[] systemCapabilities;

	/**
	 * StorageAccessor object. Holds the access implementation to the specific <code>StorageSystem</code>.
	 */
	private StorageAccessor storageAccessor;
	
	/**
	 * StorageConnection object. Holds the connection to the storage system.
	 */
	private StorageConnection storageConnection;

	/**
	 * Logger.
	 */
	private Log log;
	
	
	// Implementation:
	
	public FCPort addFCPort(String wwpn) {
		log.trace("addFCPort - enter, wwpn: "+wwpn);
		FCPort port = null;
		// Matching is case-insensitive, so WWPNs that differ only in case map to the same port,
		// and the first one added is returned.
		for (Iterator it = systemPorts.iterator(); it.hasNext();) {
			port = (FCPort)it.next();
			if (port.getWwpn().equalsIgnoreCase(wwpn)) {
				log.debug("addFCPort - port with given wwpn is found, exiting");
				return port;
			}
		}
		log.debug("addFCPort - creating new port");
		// A new port gets the placeholder name and is owned by the current system name.
		port = new FCPort(UNKNOWN, wwpn);
		port.setOwner(this.systemName);
		systemPorts.add(port);
		log.trace("addFCPort - exit");
		return port;
	}
	
	public void addStorageVolume(StorageVolume volume) {
		systemVolumes.add(volume);
	}

	public long calculateTotalFreeSpace()
	{
		long space = 0;

		// Adds up the largest chunk of each pool rather than every chunk, so this is a sum of
		// per-pool maximums, not all free space.
		for (Iterator iter = systemPools.iterator();iter.hasNext();)
			space += ((StoragePool)iter.next()).getAvailableSpace();

		return space;
	}
	/**
	 * Iterates on all storage extents.
	 * 
	 * @return number of extents that are unused and optimal.
	 */
	public int countAvailableExtents(){
		int free = 0;
		// A drive counts only when it is both unused and optimal.
		for (Iterator it=storageExtents.values().iterator(); it.hasNext();){
			StorageExtent ext = (StorageExtent) it.next();
			if (!ext.isUsed() && ext.isOptimal())
				free ++;
		}
		return free;
	}
	
	public int countControllers() {
		return systemControllers.size();
	}
	
	public int countExtents() {
		return storageExtents.size();
	}
	
	public int countPools() {
		return systemPools.size();
	}
	
	public int countPorts() {
		return systemPorts.size();
	}
	
	public int countVolumes() {
		return systemVolumes.size();
	}
	
	public Host createHost(String hostName, String groupName) {
		Host host = new Host(hostName);
		host.setGroupName(groupName);
		
		// A host with the same name replaces the earlier one in the map without warning.
		hosts.put(hostName, host);
		
		return host;
	}
	
	public HostGroup createHostGroup(String name) {
		// Returns the existing group for this name, so calling it twice gives the same object.
		HostGroup hostGroup = getHostGroupByName(name); 
		if (hostGroup == null) {
			hostGroup = new HostGroup(name);
			hostGroups.put(name, hostGroup);
		}
		return hostGroup;
	}
	
	
	public LUNMapping createLUNMapping(Host host, StorageVolume volume, int LUN)
	{
		log.debug("createLUNMapping: "+host.getName()+'-'+volume.getName()+'-'+LUN);
		LUNMapping mapping = new LUNMapping(volume, host, LUN);
		// Mappings are never checked for duplicates; the same host, volume and LUN can be added
		// more than once.
		mappings.add(mapping);
		return mapping;
	}
	
	public SCSIController createSCSIController() {
		SCSIController controller = new SCSIController(this);
		systemControllers.add(controller);
		return controller;
	}
	
	public StorageSetting createSetting(String size) {
		StorageSetting setting = new StorageSetting(size);
		// Keyed by name, so a second setting with the same name replaces the first.
		settings.put(setting.getName(), setting);
		return setting;
	}
	
	public StorageExtent createStorageExtent(String rname) {
		StorageExtent extent = new StorageExtent(rname);
		// Keyed by name, so an extent with an existing name replaces the earlier one.
		storageExtents.put(rname, extent);
		return extent;
	}
	
	public StoragePool createStoragePool()
	{
		// The pool records the system name as it is now; renaming the system later does not update
		// it.
		StoragePool pool = new StoragePool(systemName);
		systemPools.add(pool);
		
		return pool;
	}

	public StorageVolume createStorageVolume(String volumeName) {
		// Returns the existing volume if the name matches exactly, including case; otherwise
		// creates and registers a new one.
		StorageVolume volume = getStorageVolume(volumeName);
		if (volume == null) {
			volume = new StorageVolume(volumeName);
			addStorageVolume(volume);
		}
		return volume;
	}
	
	public void finalize() {
		log.trace("finalizing "+this.getClass().getName()+" name: "+getName());
	}
	
	
	// Getters
	public StorageAccessor getAccessor() {
		return storageAccessor;
	}
	
	public String getCaption() {
		return systemCaption;
	}

	public StorageConnection getConnection() {
		return storageConnection;
	}
	
	public SCSIController getController(String controllerName) {
		SCSIController controller = null;
		for (Iterator it = systemControllers.iterator();it.hasNext();) {
			controller = (SCSIController)it.next();
			if (controller.getName().equalsIgnoreCase(controllerName)) {
				return controller;
			}
		}
		return null;
	}
	
	public SCSIController getControllerAtSlot(String slot) {
		SCSIController controller = null;
		for (Iterator it = systemControllers.iterator();it.hasNext();) {
			controller = (SCSIController)it.next();
			// Slot matching is case-sensitive, while getController matches names ignoring case.
			if (controller.getSlot().equals(slot)) {
				return controller;
			}
		}
		return null;
	}
	
	public Iterator getControllersIterator() {
		return systemControllers.iterator();
	}

	public String getDescription() {
		return systemDescription;
	}
	
	public String getDiscoveredName() {
		return systemDiscoveredName;
	}
	
	public Host getHostByName(String name) {
		Host host = null;
		host = (Host) hosts.get(name);
		return host;
	}
	
	public Host getHostByPortVector(Vector phpcVect){
		Host host = null;
		FCPort port;
		log.trace("getHostByPortVector - enter");
		// Ports whose WWPN matches no host are skipped. If every matched port points to one host,
		// that host is returned.
		for (Iterator it = phpcVect.iterator(); it.hasNext();){	
			port = (FCPort) it.next();
			
			String wwpn = port.getWwpn();
			log.debug("getHostByPortVector - looking for host with wwpn="+wwpn);
			
			Host hbyname = getHostByWWPN(wwpn);
			if (hbyname == null) {
				log.debug("getHostByPortVector - did not found such a host");
				continue;
			}
			log.debug("getHostByPortVector - found the host "+hbyname.getName());
			if (host == null) {
				host = hbyname;
			} else if (host != hbyname) {
				log.warn("getHostByPortVector - host configuration conflict. Storage: "+this.getName()+" host: "+hbyname.getName());
				return null;
			}
		}
		log.trace("getHostByPortVector - exit");
		return host; 
	}
	public Iterator getHostsIterator() {
		return hosts.values().iterator();
	}

	public Host getHostByWWPN(String port) {
		Host host = null, candidateHost = null;
		for (Iterator it = hosts.values().iterator();it.hasNext();) {
			candidateHost = (Host)it.next();
			// When several hosts claim a port, the first one found is returned and the conflict is
			// only logged. Which host comes first follows HashMap order.
			if (candidateHost.containsPort(port)) {
				if (host == null) {
					host = candidateHost;
				} else {
					if (!host.getName().equals(candidateHost.getName())) {
						log.warn("Ports configuration conflict hosts: "+candidateHost.getName()+" and "+host.getName());
					}
				}
			}
		}
		return host;
	}
	
	public HostGroup getHostGroupByName(String name) {
		HostGroup hostGroup = null;
		for (Iterator it = hostGroups.values().iterator();it.hasNext();) {
			hostGroup = (HostGroup)it.next();
			if (hostGroup.getName().equals(name)) {
				return hostGroup;
			}
		}
		return null;
	}
	
	public FCPort getHostPort(String wwpn) {
		FCPort port = null;
		for (Iterator i = hosts.values().iterator();i.hasNext();) {
			Host host = (Host)i.next();
			port = host.getPort(wwpn);
			if (port != null) {
				return port;
			}
		}
		return null;
	}
	
	public void deleteHostPort(String wwpn) {
		log.trace("deleteHostPort - enter");
		// Every host is asked to drop the port, so a WWPN listed under several hosts is removed
		// from all of them.
		for (Iterator i = hosts.values().iterator();i.hasNext();) {
			Host host = (Host)i.next();
			host.deletePort(wwpn);
		}
		log.trace("deleteHostPort - exit");
	}
	
	
	public Vector getMappingsForHost(String hostname)
	{
		Vector myMappings = new Vector();
		
		for(Iterator i = mappings.iterator();i.hasNext();)
		{
			LUNMapping mp = (LUNMapping)i.next();
			
			// Host names are compared case-insensitively. The result is a new Vector, so changing
			// it does not change the mappings list.
			if (mp.getHostName().equalsIgnoreCase(hostname))
				myMappings.addElement(mp);
		}
		
		return myMappings;
	}
	
	public Vector getMappingsForVolume(String volumeName)
	{
		Vector myMappings = new Vector();
		
		for(Iterator i = mappings.iterator();i.hasNext();)
		{
			LUNMapping mp = (LUNMapping)i.next();
			
			if (mp.getVolumeName().equalsIgnoreCase(volumeName))
				myMappings.addElement(mp);
		}
		
		return myMappings;
	}

	public Iterator getMappingsIterator()
	{
		return mappings.iterator();
	}
	
	public String getName() {
		return systemName;
	}
	
	public StoragePool getPool(String name)
	{
		StoragePool pool = null;
		
		for(Iterator poolsIterator = systemPools.iterator();poolsIterator.hasNext();)
		{
			pool = (StoragePool)poolsIterator.next();
			

			// Pool names are compared case-insensitively and the first match wins.
			if (pool.getName().equalsIgnoreCase(name)) return pool;
		}
		return null;
	}
	
	public StoragePool getPoolByNumber(int arrNum)
	{
		StoragePool pool = null;
		
		for(Iterator poolsIterator = systemPools.iterator();poolsIterator.hasNext();)
		{
			pool = (StoragePool)poolsIterator.next();
			
			if (pool.getNumber() == arrNum) 
				return pool;
		}
		return null;
	}
	
	public Iterator getPoolsIterator() {
		return systemPools.iterator();
	}

	public FCPort getPort(String wwpn) {
		FCPort port = null;
		for (Iterator it = systemPorts.iterator();it.hasNext();) {
			port = (FCPort)it.next();
			if (port.getWwpn().equalsIgnoreCase(wwpn)) {
				return port;
			}
		}
		return null;
	}
	
	/**
	 * This returns the live internal Vector, so changes made by the caller change this system's
	 * ports.
	 */
	public Vector getPorts() {
		return systemPorts;
	}
	public Iterator getPortsIterator() {
		return systemPorts.iterator();
	}

	public String[] getPortsWWPNArr() {
		String[] wwpnArr = new String[systemPorts.size()];
		for (int i = 0; i < systemPorts.size(); i++) {
			FCPort port = (FCPort)systemPorts.elementAt(i);
			wwpnArr[i] = port.getWwpn();
		}
		return wwpnArr;
	}


	public Vector getPortsWWPNVect() {
		Vector wwpnVect = new Vector();
		for(Iterator piter = systemPorts.iterator(); piter.hasNext();){
			FCPort port = (FCPort) piter.next();
			wwpnVect.add(port.getWwpn());
		}
		return wwpnVect;
	}
	
	public Iterator getSettingsIterator() {
		return settings.values().iterator();
	}

	public Iterator getStorageExtentsIterator() {
		return storageExtents.values().iterator();
	}

	public StorageVolume getStorageVolume(String volumeName) {
		StorageVolume volume = null;
		for (Iterator it = systemVolumes.iterator();it.hasNext();) {
			volume = (StorageVolume)it.next();
			if (volume.getName().equals(volumeName)) {
				return volume;
			}
		}
		return null;
	}
	
	public StorageVolume getStorageVolumeByWWN(String WWN) {
		StorageVolume volume = null;
		for (Iterator it = systemVolumes.iterator();it.hasNext();) {
			volume = (StorageVolume)it.next();
			String volWWN = volume.getWWN();
			// Volumes without a WWN are skipped with a warning, so a null WWN argument never
			// matches.
			if (volWWN == null) {
				log.warn("Storaeg Volume with no WWN: "+volume.getName());
				continue;
			}
			if (volWWN.equals(WWN)) {
				return volume;
			}
		}
		return null;
	}

	public String getType() {
		return systemType;
	}

	public Iterator getVolumesIterator() {
		return systemVolumes.iterator();
	}

	public SCSIController getVolumeOwner(String volumeName) {
		StorageVolume volume = getStorageVolume(volumeName);
		if (volume == null) {
			log.warn("getVolumeOwner - Failed to find volume "+volumeName);
			return null;
		}
		for (Iterator it = getControllersIterator();it.hasNext();) {
			SCSIController controller = (SCSIController)it.next();
			// Gives the first controller that holds the volume; null if the volume is unknown or
			// no controller holds it.
			if (controller.containsVolume(volume)) {
				log.debug("Owner of vol "+volume.getName()+" is "+controller.getName());
				return controller;
			}
		}
		log.warn("getVolumeOwner - Failed to find owner for "+volumeName);		
		return null;
	}
	
	public boolean isAccessible() {
		// Only the exact lost-communication status makes the system inaccessible; any other or
		// null status counts as accessible.
		if (STATUS_LOST_COMMUNICATION.equals(status)) return false;
		return true;
	}
	
	public boolean isPoolAvailable(long capacity, String completeSetting, StringBuffer poolName)
	{
		
		StoragePool pool;
		
		for (Iterator poolsIterator = getPoolsIterator();poolsIterator.hasNext();)
		{
			pool = (StoragePool)poolsIterator.next();
			log.debug("isPoolAvailable - found pool"+pool.getName()+" RAID "+pool.getRAID()+
					" free space: "+pool.getAvailableSpace());

			// Unlike findCandidatePool, this skips the online check, and it appends the chosen
			// name to the caller's buffer.
			if (pool.getRAID() == StorageAPI.getRaidLevel(completeSetting) && 
					(pool.getAvailableSpace()>=capacity))
			{
				log.debug("isPoolAvailable - pool"+pool.getName()+" is suitable for provisioning");
				poolName.append(pool.getName());
				return true;
			}
		}
		
		log.debug("isPoolAvailable - no pool is suitable for provisioning");
		
		return false;
		
	}
	
	
	
	public boolean requiresController() {
		return requiresController;
	}
	
	public boolean requiresHostPorts() {
		return requiresHostPorts;
	}
	
	// Setters
	public void setCaption (String caption) {
		systemCaption = caption;
	}
	
	public void setControllerRequirement(boolean nedeedByProvider) {
		requiresController = nedeedByProvider;
	}
	
	public void setDescription (String description) {
		systemDescription = description;
	}

	public void setDiscoveredName(String name) {
		log.debug("Storage "+this.getName()+" was discovered as "+name);
		systemDiscoveredName = name;
	}

	public void setHostPortRequirement(boolean nedeedByProvider) {
		requiresHostPorts = nedeedByProvider;
	}

	public void setName (String name) {
		systemName = name;
		
	}

	public void setType (String systemType) {
		this.systemType = systemType;
	}
	/**
	 * Looks for a single online Pool to provision a volume or volumes
	 * 
	 * @param devSize - Volume size
	 * @param devSetting - the requested setting, from which the RAID level is taken
	 * @return poolName if a suitable pool was found, null otherwise
	 */
	public String findCandidatePool(long devSize, String devSetting) {
		String bestFit = null;
		log.trace("findCandidatePool - enter, deviceSize="+devSize+", deviceSetting="+devSetting);
		int raidLevel = StorageAPI.getRaidLevel(devSetting);
		Iterator iter = getPoolsIterator();
		while(iter.hasNext()) {
			StoragePool candidatePool = (StoragePool)iter.next();
			log.debug("findCandidatePool - found pool"+candidatePool.getName()+" RAID "+candidatePool.getRAID()+
				" free space: "+candidatePool.getAvailableSpace());
			// A pool fits only if the RAID level matches, its largest free chunk can hold the
			// whole size, and it is online. The first pool that fits is taken, not the tightest
			// fit.
			if (candidatePool.getRAID() == raidLevel && 
				candidatePool.getAvailableSpace() >= devSize &&
				candidatePool.isOnline() == true)
			{ 	
				log.debug("findCandidatePool - pool"+candidatePool.getName()+" is suitable for provisioning");
				bestFit = candidatePool.getName();
				break;
			}
		}
		if (bestFit == null) {
			log.debug("findCandidatePool - no pool is suitable for provisioning");
		}
		log.trace("findCandidatePool - exit");
		return bestFit;
	}
	
	/**
	 * Looks for disks that can be used to fulfill the requested settings. 
	 *  
	 * @param devSize - the requested volume capacity
	 * @param devSetting - the requested volume setting (RaidLevel)
	 * @return Vector of StorageExtent - if a set of disks was found<br>
	 *         <code>null</code> otherwise
	 */
	public Vector findCandidateDrives(long devSize, String devSetting) {
		log.trace("findCandidateDrives - enter, deviceSize = "+devSize+", deviceSetting="+devSetting );
		
		Vector allocExtents = new Vector();
		int minDevicesAllowed = 0;
		// Upper limit on drives passed to the extent pool; the lower limit comes from the settings
		// for this system type and setting.
		int maxDevicesAllowed = 30; // Hard coded maximum number of drives
		boolean bMinimalPoolPolicy;
		boolean bUseDifSizeDrives;
		
		int raidLevel = StorageAPI.getRaidLevel(devSetting);
		bUseDifSizeDrives = SSPTSettingManager.getManager().getUseOfDifferentSizedDevicesEnabled();
		bMinimalPoolPolicy =  SSPTSettingManager.getManager().useMinimalPoolAllocationPolicy();
		minDevicesAllowed = SSPTSettingManager.getManager().getNumOfPhysDevForSetting(this.systemType, devSetting);
		
		log.debug("findCandidateDrives - policy values: raidLevel="+raidLevel +
					", bMinimalPoolPolicy=" + bMinimalPoolPolicy + 
					", minDevicesAllowed="+minDevicesAllowed+
					", maxDevicesAllowed="+maxDevicesAllowed);
		
		Iterator candidateDevIter = getStorageExtentsIterator();
		StorageExtentPool candidatePool = new StorageExtentPool(candidateDevIter, raidLevel,
			minDevicesAllowed, maxDevicesAllowed, bUseDifSizeDrives);
		boolean foundDrives;
		
		// The allocation policy chooses the smallest or largest set of drives that meets the size;
		// extents chosen go into allocExtents.
		if (bMinimalPoolPolicy == true) {
			foundDrives = candidatePool.findMinimalDrives(allocExtents, devSize);	
		} else {
			foundDrives = candidatePool.findMaximalDrives(allocExtents, devSize);
		}
		
		// On failure, null is returned instead of a partly filled Vector.
		if (foundDrives == false) {
			log.debug("findCandidateDrives - failed to fill the requirements");
			allocExtents = null;
		}
		
		log.trace("findCandidateDrives - exit");
		return allocExtents;
	}
	
	public int getDefaultHostType() {
		return defaultHostType;
	}
	

	public void setDefaultHostType(int defaultHostType) {
		log.debug("setDefaultHostType - setting to " + defaultHostType );
		this.defaultHostType = defaultHostType;
	}
	
	
		
	public String getStatus() {
		return status;
	}
	
	/**
	 * Sets the specified capability's index to the given value.
	 * 
	 * @param index The capability index.
	 * @param value The new value.	Can be <code>true</code> or <code>false</code>.
	 */
	public void setCapability(int index, boolean value){
		log.debug("Storage capability " + index + " was set to " + value);
		// Indexes past the array are ignored; a negative index still throws
		// ArrayIndexOutOfBoundsException.
		if(index < systemCapabilities.length){
			systemCapabilities[index]=value;
		}
	}
	
	/**
	 * Gets the boolean value of the specified capability's index.
	 * 
	 * @param index The capability index.
	 * @return The storage system indicated capability index value.	Can be <code>true</code> or <code>false</code>.  Returns false if index does not exist.
	 */public boolean getCapability(int index){
		boolean result=false;
		// Indexes past the end read as false; a negative index throws.
		if(index < systemCapabilities.length){
			result=systemCapabilities[index];
		}
			else{
				result=false;
			}
		return result;
	}

	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public Vector getSupportedHostTypes() {
		return supportedHostTypes;
	}
	
	public void addSupportedHostType(HostType hostType) {
		supportedHostTypes.add(hostType);
	}

	
	//*****************************
	/**
	 * Initializes the log and the default values.
	 */
	private final void initialize() {
		
		Class class$ = class$com$ibm$rdm$sspt$storage$StorageSystem;

		if ( class$ == null ) {
			class$ = class$( "[Lcom.ibm.rdm.sspt.storage.StorageSystem;", false ) ;
			class$com$ibm$rdm$sspt$storage$StorageSystem = class$ ;
		}

		// The logger has to be set before anything logs, including the trace at the end of the
		// constructor.
		log = SSPTLogFactory.getLog( class$.getName() );

		requiresController = true;
		requiresHostPorts = true;
		systemCaption = UNKNOWN;
		systemDescription = UNKNOWN;
		systemDiscoveredName = UNKNOWN;
		systemName = UNKNOWN;
		systemType = UNKNOWN;
		
		// Cleared here, then replaced with an empty Vector by the constructor.
		supportedHostTypes = null;
		
		// A new system starts as not accessible until its status is set to something else.
		status = STATUS_LOST_COMMUNICATION;
	}

	
	public StorageSystem(StorageAccessor storageAccessor, StorageConnection storageConnection) {
		// Must come first: it sets the logger and default values, and the lines after it override
		// some of them, such as the name.
		initialize();
		mappings = new Vector();
		hostGroups = new HashMap();
		hosts = new HashMap();
		systemControllers = new Vector();
		systemPools = new Vector();
		systemPorts = new Vector();
		systemVolumes = new Vector();
		supportedHostTypes = new Vector();
		storageExtents = new HashMap();
		settings = new HashMap();
		this.storageAccessor = storageAccessor;
		this.storageConnection = storageConnection;
		// The name from the connection replaces the default set in initialize; a null connection
		// throws NullPointerException here.
		systemName = storageConnection.getStorageName();
		// One flag per capability index; all start false.
		systemCapabilities = new boolean[ NUMBER_OF_CAPABILITIES];
		log.trace("storage instance "+systemName+" created.");
	}
}
