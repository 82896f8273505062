/*
 * Holds one storage system's connection settings (name, type, primary and secondary IP, user,
 * password, host name and a status for each IP) in a single Properties object under fixed keys.
 * save() and load() write and read that whole Properties as one serialized object. Setters ignore
 * null values and keep the earlier value, and setting either IP resets that IP's status to
 * Unknown. A status is always one of the three STATUS constants: any other string is stored as
 * Unknown. Getters return null for unset values, except the status getters, which return Unknown.
 */
package com.ibm.rdm.sspt.storage;

import com.ibm.rdm.sspt.log.SSPTLogFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;

public class StorageConnection {

	private static final Log log = SSPTLogFactory.getLog( StorageConnection.class.getName() );
	
	private static final String PROP_HOST = "hostName";
	private static final String PROP_IP = "ipAddress";
	private static final String PROP_PASSWORD = "password";
	private static final String PROP_SEC_IP = "secIpAddress";
	private static final String PROP_STORAGE = "storageName";
	private static final String PROP_TYPE = "storageType";
	private static final String PROP_USER = "userName";
	private static final String PROP_SEC_IP_STATUS = "secIpAddressStatus";
	private static final String PROP_IP_STATUS = "ipAddressStatus";
	
	public static final String STATUS_VALID = "Valid";
	public static final String STATUS_FAILED = "Failed";
	public static final String STATUS_UNKNOWN = "Unknown";
	
	/**
	 * The object's whole state. load() replaces this instance with the one it reads.
	 */
	private Properties properties = new Properties();

	public StorageConnection()
	{}
	
	/**
	 * A null argument leaves that key unset. Both IP statuses end up Unknown because setting an IP
	 * resets its status.
	 */
	public StorageConnection(String storageName, String type, String ipAddr, String secIpAddr, String userName, String password)
	{
		setStorageName(storageName);
		setIpAddress(ipAddr);
		setSecIpAddress(secIpAddr);
		setUserName(userName);
		setPassword(password);
		setType(type);
	}
	
	/**
	 * Returns the primary IP, then the secondary, leaving out any that are unset, so the vector
	 * holds zero, one or two entries.
	 */
	public Vector getAvailableIPs() {
		Vector availIPs = new Vector();
		
		String ip = properties.getProperty(PROP_IP);
		if (ip != null) {
			availIPs.add(ip);
		}
		
		ip = properties.getProperty(PROP_SEC_IP);
		if (ip != null) {
			availIPs.add(ip);
		}
		return availIPs;
	}

	public String getHostName() {
		return properties.getProperty(PROP_HOST);
	}

	public String getIpAddress() {
		return properties.getProperty(PROP_IP);
	}
	
	public String getIpAddressStatus() {
		return properties.getProperty(PROP_IP_STATUS, STATUS_UNKNOWN);
	}
	
	public String getSecIpAddressStatus() {
		return properties.getProperty(PROP_SEC_IP_STATUS, STATUS_UNKNOWN);
	}
	
	/**
	 * ip must not be null, because equals is called on it. If the same address is both primary and
	 * secondary, the primary status is returned.
	 */
	public String getIpAddressStatus(String ip) {
		if (ip.equals(getIpAddress())) {
			return properties.getProperty(PROP_IP_STATUS, STATUS_UNKNOWN);
		}
		else if (ip.equals(getSecIpAddress())) {
			return properties.getProperty(PROP_SEC_IP_STATUS, STATUS_UNKNOWN);
		}
		else {
			return STATUS_UNKNOWN;
		}
	}

	public String getPassword() {
		return properties.getProperty(PROP_PASSWORD);
	}

	public String getSecIpAddress() {
		return properties.getProperty(PROP_SEC_IP);
	}

	public String getStorageName() {
		return properties.getProperty(PROP_STORAGE);
	}

	public String getType() {
		return properties.getProperty(PROP_TYPE);
	}
	
	public String getUserName() {
		return properties.getProperty(PROP_USER);
	}
	
	/**
	 * Returns 1 if the object read is empty, -1 on an I/O or class error (properties is then left
	 * cleared), and 0 otherwise. A new ObjectInputStream reads a fresh stream header, which
	 * matches save(), where each record starts with its own header.
	 */
	public int load(FileInputStream stream) {
		log.trace("load - enter");
		properties.clear();
		try {
			ObjectInputStream objIn = new ObjectInputStream(stream);
			properties = (Properties)objIn.readObject();
			if ( properties.isEmpty() ) {
				return 1;
			}
		} catch (IOException e) {
			log.error("load - error", e);
			return -1;
		} catch (ClassNotFoundException e) {
			log.error("load - error", e);
			return -1;
		}
		
		log.trace("load - exit");
		return 0;
	}
	
	/**
	 * The ObjectOutputStream is flushed but not closed, because closing it would also close the
	 * caller's stream, which may still need more records.
	 */
	public int save(FileOutputStream stream){
		log.trace("save - enter");
		try{
			ObjectOutputStream objOut = new ObjectOutputStream(stream);
			objOut.writeObject(properties);
			objOut.flush();			
		} catch (IOException e) {
			log.error("save - error", e);
			return -1;
		}
		log.trace("save - exit");
		return 0;
	}

	//
	// Mutator methods
	//
	
	public void setHostName(String a_hostName) {
		// Here and in the other value setters, null is ignored, so a setter cannot remove a stored
		// value.
		if (a_hostName != null) {
			properties.setProperty(PROP_HOST, a_hostName);
		}
	}

	public void setIpAddress(String a_ipAddress) {
		if (a_ipAddress != null) {
			properties.setProperty(PROP_IP, a_ipAddress);
		}
		// The status is reset even when the address passed in is null and the old address is kept.
		setIpAddressStatus(STATUS_UNKNOWN);
	}
	
	public void setPassword(String a_Password) {
		if (a_Password != null) {
			properties.setProperty(PROP_PASSWORD, a_Password);
		}
	}

	public void setSecIpAddress(String a_secIpAddress) {
		if (a_secIpAddress != null) {
			properties.setProperty(PROP_SEC_IP, a_secIpAddress);
		}
		setSecIpAddressStatus(STATUS_UNKNOWN);
	}

	/**
	 * status must not be null. For example, "Bogus" is stored as Unknown.
	 */
	public void setIpAddressStatus(String status) {
		if (status.equals(STATUS_FAILED) || status.equals(STATUS_VALID) || status.equals(STATUS_UNKNOWN)) {
			properties.setProperty(PROP_IP_STATUS, status);
		}
		else {
			properties.setProperty(PROP_IP_STATUS, STATUS_UNKNOWN);
		}		
	}
	
	public void setSecIpAddressStatus(String status) {
		if (status.equals(STATUS_FAILED) || status.equals(STATUS_VALID) || status.equals(STATUS_UNKNOWN)) {
			properties.setProperty(PROP_SEC_IP_STATUS, status);
		}
		else {
			properties.setProperty(PROP_SEC_IP_STATUS, STATUS_UNKNOWN);
		}		
	}

	public void setStorageName(String a_Name) {
		if (a_Name != null) {
			properties.setProperty(PROP_STORAGE, a_Name);
		}
	}

	public void setType(String a_Type) {
		if (a_Type != null) {
			properties.setProperty(PROP_TYPE, a_Type);
		}
	}
	
	public void setUserName(String a_Username) {
		if (a_Username != null) {
			properties.setProperty(PROP_USER, a_Username);
		}
	}
	
	/**
	 * Returns true only when ipAddress matches the primary or secondary IP and status is one of
	 * the three constants, and the primary is checked first. Unlike setIpAddressStatus, an unknown
	 * status such as "Bogus" is rejected with false and nothing is stored.
	 */
	public boolean setIPStatus(String ipAddress, String status) {
		if (ipAddress != null && (status.equals(STATUS_VALID) || status.equals(STATUS_FAILED) || status.equals(STATUS_UNKNOWN)) ) {
			
			if (ipAddress.equals(getIpAddress())) {
				setIpAddressStatus(status);
				return true;
			}
			else if (ipAddress.equals(getSecIpAddress())) {
				setSecIpAddressStatus(status);
				return true;
			}
		}
		return false;
	}
}
