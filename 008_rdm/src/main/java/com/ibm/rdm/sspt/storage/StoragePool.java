package com.ibm.rdm.sspt.storage;

import com.ibm.rdm.sspt.log.SSPTLogFactory;

import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;

/**
 * StoragePool represent the "disk-group" on the storage system.
 * The volumes will be created on the storage pool (or more than one pool, and eventually a volume will be presented as a LUN)
 * 
 */
public class StoragePool {

	/**
	 * Name of the storage pool.
	 */
	private String name;

	/**
	 * The RAID level of the pool.
	 */
	private int RAID;

	/**
	 * A vector of Long.
	 * Holds the available capacity chunks in that pool.
	 */
	public Vector freeCapacityChunks;

	/**
	 * Storage system name.
	 */
	private String storageName;

	/**
	 * Number of the pool.
	 */
	private int arrNumber;

	/**
	 * A vector of <code>StorageVolume</code> objects.
	 * Represents the volumes that are defined on this pool. 
	 */
	public Vector allocatedVolumes;
	
	/**
	 * Pool status.
	 */
	private String status;
	
	// Implementation

	/**
	 * No longer supported; logs a warning and returns -1.
	 */
	public int addOwner(String hostName) {
		log.warn("Pool- AddOwner -Dropped");
		return -1;
	}


	/**
	 * Adds a volume to this storage pool.
	 * Checks if the volume does not already exist, if it doesn't, it will be added.
	 * 
	 * @param volume The <code>StorageVolume</code> to add.  
	 */
	public void addVolume(StorageVolume volume)
	{
		// Membership is tested with equals(), so a volume equal to one already held is not added
		// twice.
		if (!allocatedVolumes.contains(volume)) allocatedVolumes.add(volume);
	}

	/**
	 * Unlike addVolume, this compares by reference, so an equal but distinct volume object is not
	 * counted as contained.
	 */
	public boolean isVolumeContained(StorageVolume volume)
	{
		for (Iterator iter = allocatedVolumes.iterator();iter.hasNext();)
			if (((StorageVolume)iter.next())==volume) return true;

		return false;

	}

	/**
	 * No longer supported; logs a warning and returns -1.
	 */
	public int addVolume(String LUN, long capacity) {

		log.warn("addVolume - DROPPED");
		return -1;
	}


	public int addFreeCapacity(Long capacity)
	{
		freeCapacityChunks.add(capacity);
		return 0;
	}

	public boolean checkFreeCapacity(long requiredSpace)
	{
		// True as soon as any single chunk is big enough; chunks are never summed, so two 50-byte
		// chunks fail a 60-byte request.
		for(Iterator i = freeCapacityChunks.iterator();i.hasNext();)
			if ((Long)i.next() >= requiredSpace) return true;

		return false;
	}

	/**
	 * Returns the size of the biggest chunk of available space, or zero if there is none.
	 */
	public long getAvailableSpace()
	{
		// Starts at zero, so an empty chunk list reports zero available space.
		long space = 0;
		for(Iterator i = freeCapacityChunks.iterator();i.hasNext();)
		{
			Long bytes = (Long)i.next();
			if (bytes > space)
				space = bytes;
		}

		return space;
	}

	//************************************************** Getters & Setters ****************************************************************************

	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public boolean isOnline()
	{
		// A pool whose status does not start with "Online" is never online, whatever its volumes
		// report.
		boolean bRes = false;
		
		// Only consider pools that are online
		if (status.startsWith(POOL_ONLINE) == true) { 
			
			// A volume with a non-zero status makes the pool not online
			bRes = true;
			// Any volume with a non-zero status makes the whole pool count as not online; a pool
			// with no volumes stays online.
			for(Iterator i = allocatedVolumes.iterator();i.hasNext();)
			{
				if(((StorageVolume)i.next()).getStatus() != 0)
				{
					bRes = false;
					break;
				}
			}
			
		}
		
		return bRes;
	}
	public String getStatus() {
		return status;
	}


	public void setStatus(String status) {
		this.status = status;
	}


	public int getNumber() {
		return arrNumber;
	}

	/**
	 * Status string of an online pool.
	 */
	public static final String POOL_ONLINE = "Online";

	
	public void setNumber(int arrNumber) {
		this.arrNumber = arrNumber;
	}

	/**
	 * Sets the RAID level of the pool.
	 */
	public void setRAID(int RAIDlevel) {

		RAID = RAIDlevel;
	}


	public int getRAID() {
		return RAID;
	}

	//**************************************** Initializers And Data Members **************************************************

	private Log log;

	/**
	 * Initialize StoragePool object and its log functionality 
	 */
	private final void initLog() {
		
		// The Class is looked up once and cached in a static field; later instances reuse it.
		Class class$ = class$com$ibm$rdm$sspt$storage$StoragePool;
		
		if ( class$ == null ) {
			// Loads the array type of this class and then takes its component type, which gives
			// StoragePool itself.
			class$ = class$( "[Lcom.ibm.rdm.sspt.storage.StoragePool;", false ) ;
			class$com$ibm$rdm$sspt$storage$StoragePool = class$ ;
		}
		
		log = SSPTLogFactory.getLog(class$.getName());
	}

	/**
	 * Constructor.
	 */
	public StoragePool(String storageName)
	{
		// Must run first, so the logger exists before any other method uses it.
		initLog();
		this.storageName = storageName;
		this.allocatedVolumes = new Vector();
		this.freeCapacityChunks = new Vector();
		// A new pool starts out online with no volumes and no free chunks.
		status = StoragePool.POOL_ONLINE;
	}

	static Class class$(String className, boolean keepArrayType) {
		try {
			// A missing class is rethrown as NoClassDefFoundError, an Error that callers do not
			// have to declare.
			Class c = Class.forName(className);
			if (!keepArrayType) {
				c = c.getComponentType();
			}
			return c;
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	static Class class$com$ibm$rdm$sspt$storage$StoragePool;
}
