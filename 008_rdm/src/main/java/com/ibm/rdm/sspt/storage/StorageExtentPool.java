/*
 * Picks extents by name for a new pool. The constructor groups the given extents by capacity into
 * a StorageGroupingList. The find methods first ask that list for a single grouping, either the
 * one with the largest pool or the first that fits. If none fits and spanning is allowed, they
 * fall back to findSpanningPool, which takes extents across groupings. Chosen names go into the
 * caller's drives vector, and the boolean return says whether a pool was found.
 */
package com.ibm.rdm.sspt.storage;

import com.ibm.rdm.sspt.log.SSPTLogFactory;

import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;

public class StorageExtentPool {
	
	/**
	 * Set by initFields(), which the constructor calls first so the debug lines can use it.
	 */
	private Log log ;
	//fields
	int raidLevel;
	int minDevicesAllowed;
	int maxDevicesAllowed;
	boolean allowSpanning;
	StorageGroupingList storageGroupingList;
	
	public boolean findMaximalDrives(Vector drives, long reqPoolSize)
	{
		boolean poolFound = false;
		
		// A null or empty result means no single grouping fits, and drives is then left as the
		// caller passed it.
		Vector containingArray = storageGroupingList.getMaximalNames(reqPoolSize, raidLevel, minDevicesAllowed, maxDevicesAllowed);
		
		if (containingArray != null && containingArray.size() > 0) {
			poolFound = true;
			drives.clear();
			drives.addAll(containingArray);
		}
		
		if (!poolFound && allowSpanning) {
			
			// Is not in a maximal grouping, so try to find pool that is spanning
			log.debug("Maximal grouping not found, attempting to find spanning pool");
			// findSpanningPool appends to drives without clearing it first.
			poolFound = findSpanningPool(drives, reqPoolSize);
			log.debug("findSpanningPool returned: " + poolFound);
		}
		
		return poolFound;
	}
	
	public boolean findMinimalDrives(Vector drives, long reqPoolSize) {
		
		boolean poolFound = false;
		Vector containingArray = storageGroupingList.getMinimalNames(reqPoolSize, raidLevel, minDevicesAllowed, maxDevicesAllowed);
		if (containingArray != null && containingArray.size() > 0) {
			poolFound = true;
			drives.clear();
			drives.addAll(containingArray);
		}
		
	
		if (!poolFound && allowSpanning) {
			
			// Is not in a minimal grouping, so try to find pool that is spanning
			log.debug("Minimal grouping not found, attempting to find spanning pool");
			
			poolFound = findSpanningPool(drives, reqPoolSize);
			
			log.debug("findSpanningPool returned: " + poolFound);
		}
		
		return poolFound;
	}

	/*
	 * Builds a pool across groupings, taking extents from the largest down,
	 * with the smallest capacity taken so far as the capacity of each extent.
	 */
	private final boolean findSpanningPool(Vector drives, long reqPoolSize) {
		// Starts at the largest long so the first extent's capacity always becomes the running
		// minimum.
		long spanningCapacity = Long.MAX_VALUE;
		boolean found = false;
		int numInPool = 0;
		
		//Iterate backwards and get the largest extents
		boolean finished = false;
		
		// The groupings are kept in ascending capacity, so this flattened list runs from smallest
		// to largest, and walking it from the end takes the largest extents first.
		Vector extentList = storageGroupingList.getStorageExtentVector();
		
		if (extentList == null || extentList.size() == 0){
			
			log.debug("No extents available to calculate spanning pool");

			return found;
		}
		
		int listIndex = extentList.size() - 1;
		
		while (!finished && !found) {
			StorageExtent extent = (StorageExtent)extentList.elementAt(listIndex);
			drives.add(extent.getName());
			numInPool++;
			long cap = extent.getCapacity();
			if (cap < spanningCapacity) {
				spanningCapacity = cap;
			}
			// The size uses the smallest capacity taken so far for every extent. For example, with
			// capacities 50, 100, 100, the first two steps use 100, and the third uses 50 for all
			// three. The size must strictly exceed the request and the count must reach
			// minDevicesAllowed.
			if (StorageAPI.calcActualPoolSize(spanningCapacity, numInPool, raidLevel) > reqPoolSize) {
				if (numInPool >= minDevicesAllowed) {
					found = true;
				}
			}
			// The loop stops after maxDevicesAllowed extents or after the smallest extent at index
			// 0, whichever comes first. If found is set on the same step, found still wins.
			if (numInPool >= maxDevicesAllowed || listIndex <= 0) {
				finished = true;
			}
			
			listIndex--;
		}
		
		return found;
	}
	
	/*
	*  Constructor
	*
	*/
	public StorageExtentPool(Iterator extents, int raidLevel, int minDevicesAllowed, int maxDevicesAllowed, boolean allowSpanning) {
		initFields();
		log.debug("StorageExtentPool - contructor called with (" + raidLevel + ", " + minDevicesAllowed + ", " + maxDevicesAllowed + 
				", " + allowSpanning);
		
		this.raidLevel = raidLevel;
		this.minDevicesAllowed = minDevicesAllowed;
		this.maxDevicesAllowed = maxDevicesAllowed;
		this.allowSpanning = allowSpanning;
		
		// The grouping list keeps only extents that are unused and have an Optimal status, so the
		// find methods never pick any others.
		storageGroupingList = new StorageGroupingList(extents);
	}
    private final void initFields() {
    	this.log = SSPTLogFactory.getLog( StorageExtentPool.class.getName() );
    }
}
