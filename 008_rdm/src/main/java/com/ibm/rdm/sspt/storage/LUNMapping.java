package com.ibm.rdm.sspt.storage;

public class LUNMapping {

	private String hostGroupName;

	private String hostName;

	private int LUN;

	private boolean isShared;

	private String volumeName;

	/**
	 * @return Returns the host group name.
	 */
	public String getHostGroupName() {// if not shared return null
		return hostGroupName;
	}

	/**
	 * @return Returns the host name.
	 */
	public String getHostName() {
		return hostName;
	}

	/**
	 * @return Returns the isShared.
	 */
	public boolean isShared() {
		return isShared;
	}

	/**
	 * @return Returns the LUN.
	 */
	public int getLUN() {
		return LUN;
	}

	/**
	 * @return Returns the volume associate with this mapping.
	 */
	public String getVolumeName() {
		return volumeName;
	}

	/**
	 * Sets the host group name and marks the mapping as shared.
	 * 
	 * @param hostGroupName
	 *            the host group name to set.
	 */
	public void setHostGroupName(String hostGroupName) {
		this.hostGroupName = hostGroupName;
		// Shared and hostGroupName change together here; no method clears them, so a mapping
		// marked shared stays shared.
		this.isShared = true;
	}


	private final void initDefaults() {
		this.LUN = 0;
	}

	/**
	 * LUN constructor
	 * 
	 * @param volume
	 *            the mapped volume
	 * @param host
	 *            the host the volume is mapped to
	 * @param LUN2
	 *            the LUN number
	 */
	public LUNMapping(StorageVolume volume, Host host, int LUN2) {

	    initDefaults();
		// The host and volume must not be null; only their names are kept, not references.
		this.hostName = host.getName();
		this.volumeName = volume.getName();
		this.LUN = LUN2;
		this.isShared = false;
	}

	
}
