package com.ibm.rdm.sspt.storage;

import java.util.Vector;

/**
 * A logical drive (volume) of a storage system: its name, world wide name, size in MB, status and
 * the controllers that own it.
 */
public class StorageVolume {
	/** Status of a volume that works; FAStTLogicalDrives sets -1 for offline and -2 for failed. */
	public static final int STATUS_OPTIMAL = 0;

	private String name;
	private String WWN;
	/**
	 * The size is in MB.
	 */
	private long size;
	private int status;
	/**
	 * A vector of the <code>SCSIController</code> objects that own the volume.
	 */
	private Vector owners = new Vector();

	public StorageVolume(String name) {
		this.name = name;
		// A new volume counts as optimal until setStatus says otherwise.
		status = STATUS_OPTIMAL;
	}

	public String getName() {
		return name;
	}

	public String getWWN() {
		return WWN;
	}

	public void setWWN(String wwn) {
		WWN = wwn;
	}

	/**
	 * @return the size in MB
	 */
	public long getSize() {
		return size;
	}

	public void setSize(long sizeInMB) {
		size = sizeInMB;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Adds an owning controller; the controller then holds this volume too, which is how
	 * StorageSystem.getVolumeOwner finds it.
	 */
	public void addOwner(SCSIController controller) {
		// Both contains checks make repeated calls harmless: each side holds the other at most
		// once.
		if (!owners.contains(controller))
			owners.add(controller);
		if (!controller.containsVolume(this))
			controller.addVolume(this);
	}

	/**
	 * @return the first owning controller, or null when none is known
	 */
	public SCSIController getOwner() {
		// The first controller added is the one returned.
		return owners.isEmpty() ? null : (SCSIController) owners.firstElement();
	}

	public Vector getOwners() {
		// This returns the live vector. Owners added through it bypass addOwner, so the controller
		// does not get this volume.
		return owners;
	}
}
