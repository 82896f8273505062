/*
 * Declares sixteen provisioning calls, each reporting failure through checked SSPT exceptions.
 * Every one declares SSPTUsageException, and most add native, host, port, storage or LUN not-found
 * cases. Results come back as return values, through caller-supplied output streams or through
 * StringBuffer arguments.
 */
package com.ibm.rdm.sspt;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The SSPT API: the storage and fabric provisioning calls that SSPTServer carries out.
 */
public interface ssptAPI {

	void changeLunMap(String groupName, String lunID, boolean dryRun) throws SSPTUsageException, SSPTNativeException, SSPTHostNotFoundException, SSPTPortNotFoundException, SSPTStorageNotFoundException;

	/**
	 * profileId and taskId are StringBuffers, so an implementation can append text for the caller
	 * beside the void result.
	 */
	void deployLUN(String lunName, long lunSize,String storageName, boolean dryRun, Vector wwpns, String hostName, String hostType, boolean enableLog, StringBuffer profileId, StringBuffer taskId) throws SSPTNativeException, SSPTHostNotFoundException, SSPTPortNotFoundException, SSPTStorageNotFoundException, SSPTUsageException;

	/**
	 * The profile goes to the caller's stream rather than coming back as a return value.
	 */
	void getHostProfile(String hostProfileId, OutputStream hostProfile) throws SSPTUsageException, SSPTNativeException, SSPTHostNotFoundException, SSPTPortNotFoundException, SSPTStorageNotFoundException;

	String getStorageScreenName(String manufacturerName) throws SSPTUsageException;

	String getFabricScreenName(String manufacturerName) throws SSPTUsageException;

	String[] getSupportedFabricSwitches() throws SSPTUsageException;

	void getSupportedStorageServers(OutputStream hostTypeDefinition) throws SSPTUsageException, SSPTNativeException;

	String[] getSupportedStorageSystems() throws SSPTUsageException;

	void isolateServer(String hostGroupName,String wwpn) throws SSPTUsageException, SSPTNativeException, SSPTPortNotFoundException,SSPTHostNotFoundException, SSPTLunNotFoundException, SSPTStorageNotFoundException;

	/**
	 * Like restoreHostProfile, reads a profile from a caller-supplied stream; newLUN is the only
	 * extra argument.
	 */
	void reassignHostProfile(InputStream hostProfileStream, String newLUN) throws SSPTUsageException, SSPTNativeException, SSPTLunNotFoundException, SSPTHostNotFoundException, SSPTPortNotFoundException, SSPTStorageNotFoundException;

	void restoreHostProfile(InputStream hostProfileStream) throws SSPTUsageException, SSPTNativeException, SSPTLunNotFoundException, SSPTHostNotFoundException, SSPTPortNotFoundException, SSPTStorageNotFoundException;

	void switchWWPN(String oldWWPN[], String newWWPN[]) throws SSPTUsageException, SSPTNativeException, SSPTStorageNotFoundException;

	void unIsolateServer(String groupName) throws SSPTUsageException, SSPTNativeException, SSPTPortNotFoundException, SSPTHostNotFoundException;

	void unmapHost(String groupName, boolean autoLun) throws SSPTUsageException, SSPTNativeException, SSPTHostNotFoundException, SSPTPortNotFoundException, SSPTStorageNotFoundException;

	/**
	 * The CLI UnMapLUN command calls SSPTServer.unmapLUN with a storage name, a device name and
	 * its -deleteLun flag in these three positions.
	 */
	void unmapLUN(String groupName, String lunID, boolean autoUnMapHost) throws SSPTUsageException, SSPTNativeException, SSPTStorageNotFoundException, SSPTLunNotFoundException;

	/**
	 * Besides the name and list lookups, the only call that returns a value, here a String.
	 */
	String configureHostType(String hostType, String hostName, String portID[], boolean forceCreation) throws SSPTUsageException, SSPTNativeException, SSPTPortNotFoundException, SSPTHostNotFoundException, SSPTHostTypeNotFoundException, SSPTStorageNotFoundException;
}
