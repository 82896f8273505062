package com.ibm.rdm.sspt.storage;

/**
 * host group class
 */
public class HostGroup {

	/**
	 * host group name
	 */
	private String name;

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Constructor
	 * 
	 * @param HostGroupName
	 */
	public HostGroup(String HostGroupName) {
		// Stored as given; null is accepted.
		this.name = HostGroupName;
	}

}
