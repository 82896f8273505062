/*
 * Holds a storage name, a status string and an RsXmlLun array, each set and read through a plain
 * getter/setter pair, and all null until set.
 */
package com.ibm.rdm.template.rs;

/**
 * Class holds information about a Remote Storage
 */

public class RsXmlStorageLuns {

	private String storageName;
	private String storageStatus;
	private RsXmlLun[] allLuns;	
	
	public RsXmlStorageLuns() {
	}
	
	public String getstorageName() {       
	      return storageName;
	}
	public void setstorageName(String storageNamePram) {       
		storageName  = storageNamePram;
	}
	public String getstorageStatus() {       
	      return storageStatus;
	}
	public void setstorageStatus(String storageStatusPram) {       
		storageStatus  = storageStatusPram;
	}
	public RsXmlLun[] getAllLuns() {       
		return allLuns;
	}
	/**
	 * Keeps the passed array reference itself rather than a copy.
	 */
	public void setAllLuns(RsXmlLun[] allLunsPram) {       
		allLuns  = allLunsPram;
	}	
}
