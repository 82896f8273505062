/*
 * Immutable snapshot of one data lock. It records who holds the lock, from which host and session,
 * when it was acquired, its lock type, and the request's identifier, absno, annotation and
 * persistence flag. All fields are final and set once by the constructor. The getters only read
 * them, and getIsShared derives its flag from the mode.
 */
package com.ibm.rdm.fronting.server.doors.datalock.internal;

public class DataLockRecord {

	private final String username;
	private final long acquisitionTime;
	private final String hostname;
	private final DataLock.LockType mode;
	private final String sessionID;
	private final String identifier;
	private final long absNo;
	private final String annotation;
	private final boolean isPersistent;

	public DataLockRecord(String username, long acquisitionTime,
			String hostname, DataLock.LockType mode, String sessionID,
			String identifier, long absNo, String annotation, boolean isPersistent) {
		this.username = username;
		this.acquisitionTime = acquisitionTime;
		this.hostname = hostname;
		this.mode = mode;
		this.sessionID = sessionID;
		this.identifier = identifier;
		this.absNo = absNo;
		this.annotation = annotation;
		this.isPersistent = isPersistent;
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @return the acquisitionTime
	 */
	public long getAcquisitionTime() {
		return acquisitionTime;
	}

	/**
	 * @return the hostname
	 */
	public String getHostname() {
		return hostname;
	}

	/**
	 * @return the mode
	 */
	public DataLock.LockType getMode() {
		return mode;
	}

	/**
	 * @return the sessionID
	 */
	public String getConnectionID() {
		return sessionID;
	}

	/**
	 * @return the absNo
	 */
	public long getAbsNo() {
		return absNo;
	}

	/**
	 * @return the identifier
	 */
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * True only when the mode is SHARED. A null mode gives false because equals is called on the
	 * constant, not on the field.
	 */
	public boolean getIsShared() {
		return DataLock.LockType.SHARED.equals(mode);
	}

	public String getAnnotation() {
		return annotation;
	}

	public boolean getIsPersistent() {
		return isPersistent;
	}
}
