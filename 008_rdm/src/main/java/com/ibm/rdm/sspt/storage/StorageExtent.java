package com.ibm.rdm.sspt.storage;

/*
 * Contains all of the extent information for a storage image
 */
public class StorageExtent {
	private static final String OPTIMAL_STATUS = "Optimal";
	
	private String name;
	private long capacity;
	private boolean used;
	private String status;
	private String array;
	
	public String getArray() {
		return array;
	}
	public long getCapacity() {
		return capacity;
	}
	public boolean isUsed() {
		return used;
	}
	public boolean isOptimal() {
		// Matches on a prefix, so any status starting with "Optimal" counts. A null status set
		// through setStatus throws here.
		return status.startsWith(OPTIMAL_STATUS);
	}
	public String getName() {
		return name;
	}
	
	public String getStatus() {
		return status;
	}

	public void setArray(String array) {
		this.array = array;
	}
	
	public void setCapacity(long capacity) {
		this.capacity = capacity;
	}
	public void setUsed(boolean used) {
		this.used = used ;
	}
	public void setStatus(String status) {
		this.status = status;
	}

	public StorageExtent(String name) {
		this.name = name;  //the Name contains the extent name.
		// New extents count as usable until a real status is set.
		status = OPTIMAL_STATUS;  //default, update appropriately if the real status is known.
	}

}
