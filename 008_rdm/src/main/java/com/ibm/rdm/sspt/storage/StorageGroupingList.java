package com.ibm.rdm.sspt.storage;

import com.ibm.rdm.sspt.log.SSPTLogFactory;

import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;

// list of storageGroupings, ordered by ascending extent capacity
public class StorageGroupingList extends Vector {
	private Log log ;

	public StorageGrouping groupAt(int grpIndex) {
		return (StorageGrouping) elementAt(grpIndex);
	}
	
	/**
	 * Walks down from the end so that grpIndex ends on the first grouping with larger capacity. An
	 * extent of equal capacity joins that grouping instead of opening a new one.
	 */
	public void addToGrouping(StorageExtent extent) {
		
		int grpIndex = this.size();
		boolean inserted = false;
		
		for (int i = this.size()-1; i >= 0; i--) {
			StorageGrouping grouping = groupAt(i);
			
			//insert in ascending order
			if (extent.getCapacity() < grouping.getExtentCapacities()) {
				grpIndex = i;
			}
			// Else, insert into the list whose extents match extent capacity
			else if (extent.getCapacity() == grouping.getExtentCapacities()) {
				(groupAt(i)).addExtent(extent);
				inserted = true;
			}
		}
		
		if (!inserted) {
			insertElementAt(new StorageGrouping(extent), grpIndex);
		}
	}
	
	/**
	 * Extents come out in ascending order of capacity because the groupings are kept in that
	 * order.
	 */
	public Vector getStorageExtentVector(){
		
		Vector extents = new Vector();
		
		for (int i = 0; i < this.size(); i++) {
			extents.addAll(groupAt(i).storageExtents);
		}
		
		return extents;
	}
	
	/**
	 * Picks the grouping with the largest possible pool; on a tie the earlier, smaller-capacity
	 * grouping wins. Returns null when no grouping has at least minDevices extents and a pool at
	 * least reqPoolSize.
	 */
	public Vector getMaximalNames(long reqPoolSize, int raidLevel, int minDevices, int maxDevices) {
		Vector pool = null;
		long maxGrpSize = 0;
		//find the grouping with the largest pool that satisfies the request
		int maxGrp = -1;
		for (int i = 0; i < this.size(); i++) {
			StorageGrouping grouping = groupAt(i);
			if (grouping.getNumOfExtents() >= minDevices) {
				
				long pSize = grouping.maxPoolSize(raidLevel, maxDevices);
				if (pSize > maxGrpSize && pSize >= reqPoolSize) {
					maxGrpSize = pSize;
					maxGrp = i;
				}
			}
		}

		if (maxGrp == -1)
			return null;
		
		pool = (groupAt(maxGrp)).getMaxStorageNames(reqPoolSize, raidLevel, maxDevices);
		return pool;
	}

	/**
	 * The first match in ascending order has the smallest extent capacity that still meets the
	 * request. Returns null when none matches.
	 */
	public Vector getMinimalNames(long reqPoolSize, int raidLevel, int minDevices, int maxDevices) {
		Vector pool = null;
		//find the first grouping whose pool satisfies the request
		boolean found = false;
		
		//Walk in order that the list was constructed, because this groups extents with 
		//similar attributes together (size etc..), we try and keep our pool from getting
		//mixed extents
		int minGrp = -1; 
		
		for (int i = 0; i < this.size() && !found; i++) {
			StorageGrouping grouping = groupAt(i);
			if (grouping.getNumOfExtents() >= minDevices) {
				long pSize = grouping.maxPoolSize(raidLevel, maxDevices);
				if (pSize >= reqPoolSize) {
					found = true;
					minGrp = i;
				}
			}
		}
		
		if (found) {
			pool = (groupAt(minGrp)).getMinStorageNames(reqPoolSize, raidLevel, minDevices);
		}
		
		return pool;
	}
	
	private final void initFields() {
		this.log = SSPTLogFactory.getLog( StorageGroupingList.class.getName() );
	}
	
	
    /**
     * Consumes the iterator, grouping only unused extents with optimal status.
     */
    public StorageGroupingList(Iterator it) {
		
    	initFields();
    
		StorageExtent extent ;
		int extentsTotal = 0;
		int freeExtents = 0;
		
		while (it.hasNext()) {
			extentsTotal++;
			extent = (StorageExtent)it.next();
			if (!extent.isUsed() && extent.isOptimal()) {
				freeExtents++;
				log.debug("callingAddToGrouping, with size = " + extent.getCapacity());
				addToGrouping(extent);
			}
		}
		
		log.debug("StorageGroupingList constructor done: Total Extents=" + extentsTotal + "; Unused Extents=" + freeExtents + 
				"; Total Groupings = " + this.size());
	}
}
