package com.ibm.rdm.sspt.storage;

import java.util.Vector;

public class StorageGrouping {

	// All the Extents must have the same capacity
	protected Vector storageExtents; 
	private long extentCapacities;

	/**
	 * Rejects any extent whose capacity differs, which keeps the grouping at one capacity.
	 */
	protected boolean addExtent(StorageExtent extent) {
		boolean inserted = false;
		
		if(extent.getCapacity() == extentCapacities) {
			storageExtents.add(extent);
			inserted = true;
		}
		
		return inserted;
	}
	
	protected StorageExtent getExtent(int listIndex) {
		return (StorageExtent) storageExtents.elementAt(listIndex);
	}
	
	protected long getExtentCapacities() {
		return extentCapacities;
	}
	
	protected int getNumOfExtents() {
		return storageExtents.size();
	}
	
	//largest pool size this grouping can provide
	protected long maxPoolSize(int raidLevel, int maxDevices) {
		int numDevices = storageExtents.size();
		if (numDevices > maxDevices) {
			numDevices = maxDevices;
		}
		
		//RAID 1 and 10 pools w/ odd number of extents go down to even
		if (raidLevel == 1 || raidLevel == 10) {
			if ((numDevices % 2) != 0) {
				numDevices--;
			}
		}
		return StorageAPI.calcActualPoolSize(extentCapacities, numDevices, raidLevel);
	}
	
	// Uses the largest number of extents, up to maxDevices, whose pool size satisfies the request
	protected Vector getMaxStorageNames(long reqPoolSize, int raidLevel, int maxDevices) {
		Vector names = new Vector();
		int numDevices = 0;
		long pSize = 0;
		
		// Keeps the last count that satisfies the request, up to maxDevices. The odd-count
		// rounding for RAID 1 and 10 is not applied here.
		for (int i = 1; i <= storageExtents.size() && i <= maxDevices; i++) {
			pSize = StorageAPI.calcActualPoolSize(extentCapacities, i, raidLevel);
			if(pSize >= reqPoolSize) {
				numDevices = i; 
			}		
		}
		for (int i = 0; i < numDevices; i ++) {
			names.add(getExtent(i).getName());
		}
		return names;
	}
	
	//from a minimal group, we use the smallest number of extents possible to satisfy this request,
	//starting at the minimum device count
	protected Vector getMinStorageNames(long poolSize, int raidLevel, int minDevices) {
		Vector names = new Vector();
		int numDevices = 0;
		long pSize = 0;
		// Returns an empty vector if no count from minDevices up to the grouping size is enough,
		// or if minDevices is greater than the grouping size.
		for (int i = minDevices; i <= storageExtents.size(); i ++) {
			pSize = StorageAPI.calcActualPoolSize(extentCapacities, i, raidLevel);
			if (pSize >= poolSize) {
				numDevices = i;
				break;
			}
		}

		for (int i = 0; i < numDevices; i ++) {
			names.add(getExtent(i).getName());
		}
		return names;
	}
	
    private final void initFields() {
       this.extentCapacities = 0;
        this.storageExtents = new Vector();
    }
	
	public StorageGrouping(StorageExtent extent) {
        initFields();
		storageExtents.add(extent);
		extentCapacities = extent.getCapacity();
	}
}
