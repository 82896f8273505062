/*
 * Reassigns a saved storage profile to a host that is already in the inventory. The profile is
 * parsed from the stream, all fabrics and storage controllers are rescanned, and the host and its
 * Fibre Channel ports are resolved. Checks then run in order: the host is powered off, it is not
 * mapped on any accessible storage system, and every profile LUN is present, healthy, unmapped and
 * reachable over a fabric. Only after all checks pass does configureHostProfile create hosts,
 * ports, LUN mappings and fabric connections on each storage system. The switch array fetched at
 * the start is passed through to that final step.
 */
package com.ibm.rdm.sspt.logic;

import com.ibm.rdm.sspt.SSPTHostNotFoundException;
import com.ibm.rdm.sspt.SSPTLunNotFoundException;
import com.ibm.rdm.sspt.SSPTNativeException;
import com.ibm.rdm.sspt.SSPTPortNotFoundException;
import com.ibm.rdm.sspt.SSPTProfile.LUNConfigType;
import com.ibm.rdm.sspt.SSPTProfile.LUNListType;
import com.ibm.rdm.sspt.SSPTProfile.SSPTProfile;
import com.ibm.rdm.sspt.SSPTProfile.StorageConfigType;
import com.ibm.rdm.sspt.SSPTProfile.StorageListType;
import com.ibm.rdm.sspt.SSPTStorageNotFoundException;
import com.ibm.rdm.sspt.SSPTUsageException;
import com.ibm.rdm.sspt.fabric.FabricManager;
import com.ibm.rdm.sspt.fabric.Switch;
import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.nls.ExceptionMessage;
import com.ibm.rdm.sspt.storage.FCPort;
import com.ibm.rdm.sspt.storage.Host;
import com.ibm.rdm.sspt.storage.SANStorage;
import com.ibm.rdm.sspt.storage.StorageAPI;
import com.ibm.rdm.sspt.storage.StorageSystem;
import com.ibm.rdm.sspt.storage.StorageVolume;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;

class SSPTApiReassignHostProfile extends SSPTApiCall {
	static private Log  log = SSPTLogFactory.getLog(SSPTApiReassignHostProfile.class.getName());

	/**
	 * Every check below throws on failure, and all of them run before configureHostProfile. If any
	 * check fails, no host, port or mapping has been created by this call.
	 */
	static protected void execSSPTApi(InputStream inStream, String hostName) throws SSPTUsageException, SSPTNativeException, SSPTLunNotFoundException, SSPTHostNotFoundException, SSPTPortNotFoundException, SSPTStorageNotFoundException {
	Vector 		hostPorts = null, hostPortWWPNs = null;
	Switch[]	switches = null;
	long		hostIndex = -1;

		// The initialization check comes before the profile stream is read or any rescan starts.
		SSPTApiUtils.checkInit("reassignHostProfile");

		log.trace( "reassignHostProfile - enter" );

		log.debug( "reassignHostProfile - parsing the profile" );
		SSPTProfile profile = getSSPTProfile( inStream );

		log.debug( "reassignHostProfile - scanning all the fabrics" );
		// The switches are kept and passed to configureHostProfile, so the connections are made on
		// the same switch list that was rescanned here.
		switches = SSPTApiUtils.getFabricConnections( true );
		SSPTApiUtils.rescanFabric( switches );

		log.debug( "reassignHostProfile - scanning all the storage controllers" );
		// Both rescans must run before the inventory lookups below, so that host ports and storage
		// systems reflect the current SAN.
		SSPTApiUtils.rescanStorage();

		log.debug( "reassignHostProfile - looking for the host in the inventory" );
		hostIndex = SSPTApiUtils.getHostIndex( hostName );
		// From here on, the name returned by restoreHostName is used for every check, for the host
		// created on storage, and in all messages.
		hostName = SSPTApiUtils.restoreHostName( hostIndex, hostName );

		log.debug( "reassignHostProfile - looking for the host ports in the inventory" );
		hostPorts = SSPTApiUtils.getHostPorts( hostName,hostIndex );
		// The WWPN vector is filled in the same order as hostPorts. The power-off check and the
		// physical connectivity check use the WWPNs. The FCPort objects are still needed for
		// configured connectivity and for host creation.
		hostPortWWPNs = new Vector();
		for( int i = 0; i < hostPorts.size(); ++i ){
			hostPortWWPNs.add( ((FCPort)hostPorts.elementAt(i)).getWwpn() );
		}

		log.debug( "reassignHostProfile - verify the host is powered off" );
		SSPTApiUtils.verifyHostPoweredOff( hostPortWWPNs, hostName );

		log.debug( "reassignHostProfile - verify the host is not mapped to known storage" );
		verifyHostNotMapped( hostPorts, hostName );

		log.debug( "reassignHostProfile - verify the profile is available for assignment" );
		verifyProfileAvailable( profile, hostName, hostPorts, hostPortWWPNs );

		log.debug( "reassignHostProfile - assign the profile to the host" );
		configureHostProfile( profile, hostName, hostPorts, switches );

		log.debug( "reassignHostProfile - successfully ended" );
	}

	/**
	 * Parses the profile. A null result from the parser becomes an SSPTUsageException with
	 * USAGE_WRONG_PROFILE, so callers always receive a non-null profile.
	 */
	static private final SSPTProfile getSSPTProfile( InputStream inStream ) throws SSPTUsageException {
		String failureReason = null;
		SSPTProfile profile = new SSPTProfileMapping().parseProfile( inStream );

		if ( profile == null ) {
			failureReason = ExceptionMessage.formatMessage( "USAGE_WRONG_PROFILE" );
			log.warn( "getSSPTProfile - " + failureReason );
			throw new SSPTUsageException( failureReason );
		}
		return profile;
	}

	//
	// Verify the host is not mapped to any accessible storage system already
	//
	static private final void verifyHostNotMapped( Vector hostName, String profileHostName ) throws SSPTUsageException {
	// Walks every storage system in the inventory and skips the inaccessible ones. On each
	// accessible system it fails only if the host exists there and has at least one mapping. A
	// host that is defined but has zero mappings is allowed.
	SANStorage 		sanStorage = null;
	StorageSystem 	storageSystem = null;
	Host			host = null;
	String			storageName = null, hostStorageName = null, failureReason = null;
	Vector			mappings = null;
	Iterator		i;

		log.trace( "verifyHostNotMapped - enter" );

		sanStorage = SANStorage.getInstance();
		i = sanStorage.getSystemsIterator();
		while ( i.hasNext() ) {
			storageSystem = (StorageSystem) i.next();
			storageName = storageSystem.getName();
			log.debug( "verifyHostNotMapped - storage system " + storageName );

			if ( ! storageSystem.isAccessible() ) {
				log.debug( "verifyHostNotMapped - storage is unaccessible, continue to the next" );
				continue;
			}

			log.debug( "verifyHostNotMapped - storage is accessible, look whether the host is configured" );
			// A lookup by name is tried first. The fallback by port vector also catches a host
			// that storage holds under a different name but with the same ports.
			host = storageSystem.getHostByName( profileHostName );
			if ( host == null ) {
				log.debug( "verifyHostNotMapped - host not found by name, look by WWPNs" );
				host = storageSystem.getHostByPortVector( hostName );
			}

			if ( host == null ) {
				log.debug( "verifyHostNotMapped - host is not configured in this system, continue to the next" );
				continue;
			}

			hostStorageName = host.getName();
			log.debug( "verifyHostNotMapped - host is not configured in this system as " + hostStorageName + ", look for mappings" );
			// Mappings are looked up under the name the storage system uses, which may differ from
			// profileHostName when the host was found by its ports.
			mappings = storageSystem.getMappingsForHost( hostStorageName );

			// For example, a host with two existing mappings fails with USAGE_WRONG_MAPPING_1,
			// which carries the storage-side host name, the system name and the count 2.
			if ( mappings.size() > 0 ) {
				failureReason = ExceptionMessage.formatMessage( "USAGE_WRONG_MAPPING_1", host.getName(), storageName,
																new Integer( mappings.size() ) );
				log.warn( "verifyHostNotMapped - " + failureReason );
				throw new SSPTUsageException( failureReason );
			}
		}

		log.trace( "verifyHostNotMapped - exit" );
	}

	//
	// Verify that needed luns are available, and that fabric connections between the storage and host exists
	//
	static private final void verifyProfileAvailable( SSPTProfile profile, String hostName, Vector hostPorts, Vector hostPortWWPNs )
		throws SSPTStorageNotFoundException, SSPTLunNotFoundException, SSPTUsageException {
	// If the profile has no storage list, nothing is checked. A system whose status is "Lost
	// Communication" skips the first lookup. If it has LUNs, however, the lookup at the LUN step
	// still runs and throws when the system is missing or inaccessible.
	StorageListType storageList = null;
	StorageConfigType storageConfig = null;
	StorageSystem storageSystem = null;
	LUNListType lunList = null;
	String storageName = null;

		log.trace( "verifyProfileAvailable - enter" );

		log.debug( "verifyProfileAvailable - get storage systems list from the profile" );
		storageList = profile.getStorageList();
		if ( storageList == null ) {
			log.debug( "verifyProfileAvailable - no storage systems found, nothing more to check" );
			return;
		}

		for ( int i = 0; i < storageList.getStorageConfigCount(); ++i ) {
			storageConfig = storageList.getStorageConfig(i);
			storageName = storageConfig.getStorageName();
			log.debug( "verifyProfileAvailable - storage system " + storageName + ", looking for LUNs" );

			// Every system that configureHostProfile will configure must be present and accessible.
			if ( ! "Lost Communication".equalsIgnoreCase( storageConfig.getStorageStatus() ) ) {
				// Only the exception matters here; the returned system is discarded and looked up
				// again below when LUNs exist.
				findStorageSystem( storageName );
			}

			lunList = storageConfig.getLunList();
			// A null LUN list and an empty one are both treated as nothing more to verify, so such a
			// system is not checked for LUNs or connectivity.
			if ( lunList == null ) {
				log.debug( "verifyProfileAvailable - no LUNs to be mapped for this system, continue to the next" );
				continue;
			}

			int lunCount = lunList.getLUNCount();
			if ( lunCount == 0 ) {
				log.debug( "verifyProfileAvailable - no LUNs to be mapped for this system, continue to the next" );
				continue;
			}

			log.debug( "verifyProfileAvailable - there are " + lunCount + " LUNs to be mapped in this system" );

			log.debug( "verifyProfileAvailable - look for the storage system" );
			// A system that reaches this point has at least one LUN. The LUN and connectivity
			// checks both need this resolved StorageSystem.
			storageSystem = findStorageSystem( storageName );

			log.debug( "verifyProfileAvailable - storage system found, look for needed luns" );
			verifyLUNsAvailable( storageSystem, lunList, hostName );

			log.debug( "verifyProfileAvailable - luns are found available, look for fabric connectivity with host" );
			verifyFabricConnectivity( storageSystem, hostName, hostPorts, hostPortWWPNs );

			log.debug( "verifyProfileAvailable - storage system has passed all the checks, go to the next" );
		}

		log.trace( "verifyProfileAvailable - exit" );
	}

	//
	//	Find a storage system in the storage inventory
	//
	static private final StorageSystem findStorageSystem( String storageName ) throws SSPTStorageNotFoundException {
		// A missing system and an inaccessible one produce the same STORAGE_NOT_FOUND_1 exception,
		// because both fail the same condition.
		log.trace( "findStorageSystem - enter" );

		SANStorage sanStorage = SANStorage.getInstance();
		StorageSystem storageSystem = sanStorage.getSystemByName( storageName );
		if ( (storageSystem != null) && (storageSystem.isAccessible()) ) {
			log.trace( "findStorageSystem - storage system is found and accessible, exit" );
			return storageSystem;
		}

		String failureReason = ExceptionMessage.formatMessage( "STORAGE_NOT_FOUND_1", storageName );
		log.warn( "findStorageSystem - " + failureReason );  
		throw new SSPTStorageNotFoundException( failureReason ); 
	}

	//
	//	Make sure the profile luns are available to the host
	//
	static private final void verifyLUNsAvailable( StorageSystem storageSystem, LUNListType profileLuns, String hostName ) 
		throws SSPTLunNotFoundException, SSPTUsageException {
	// Checks each profile LUN in order and stops at the first failure. With three LUNs where the
	// second is already mapped, the call throws USAGE_WRONG_MAPPING_2 naming the second LUN, and
	// the third is never examined. The LD name is only logged; matching is done by WWN alone.
	StorageVolume vdisk = null;
	
		log.trace( "verifyLUNsAvailable - enter" );

		int lunCount = profileLuns.getLUNCount();
		log.debug( "verifyLUNsAvailable - go over " + lunCount + "  LUNs in this storage system configuration" );

		for ( int i = 0; i < lunCount; ++i ) {
			LUNConfigType profileLUN = profileLuns.getLUN(i);

			String lunName = profileLUN.getLDName();
			String lunWWN = profileLUN.getLDWWN();

			log.debug( "verifyLUNsAvailable - LUN number " + i + ": name=" + lunName + ", wwn=" + lunWWN );

			log.debug( "verifyLUNsAvailable - look for this lun in the storage system by wwn" );
			vdisk = storageSystem.getStorageVolumeByWWN( lunWWN );
			if ( vdisk == null ) {
				String failureReason = ExceptionMessage.formatMessage( "LUN_NOT_FOUND_WWN", lunWWN, storageSystem.getName() );
				log.warn( "verifyLUNsAvailable - " + failureReason );
				throw new SSPTLunNotFoundException( failureReason );
			}

			// A volume that exists but has a non-zero status fails with the same exception type as
			// a missing one, so callers cannot tell the two apart by type.
			if ( vdisk.getStatus() != 0 ) {
				String failureReason = ExceptionMessage.formatMessage( "LUN_NOT_FOUND_STATUS", vdisk.getName() );
				log.warn( "verifyLUNsAvailable - " + failureReason );
				throw new SSPTLunNotFoundException( failureReason );
			}

			log.debug( "verifyLUNsAvailable - lun is found, check whether it is already mapped" );
			// Mappings are queried with the storage volume name, not the profile LD name. A
			// mapping to any host, including this one, rejects the LUN.
			Vector mappings = storageSystem.getMappingsForVolume( vdisk.getName() );
			if ( mappings.size() > 0 ) {
				String failureReason = ExceptionMessage.formatMessage( "USAGE_WRONG_MAPPING_2", hostName, storageSystem.getName(), profileLUN.getLDName() );
				log.warn( "verifyLUNsAvailable - " + failureReason );
				throw new SSPTUsageException( failureReason );
			}

			log.debug( "verifyLUNsAvailable - this lun is passed all the checks, go on to the next" );
		}

		log.trace( "verifyLUNsAvailable - exit" );
	}

	//
	//	Verify that fabric connection between host and storage exist
	//
	static private final void verifyFabricConnectivity( StorageSystem storageSystem, String profileHostName, Vector hostPorts, Vector hostPortWWPNs )
		throws SSPTUsageException {

		// Connectivity passes if either count is non-zero. Physical connectivity is matched by
		// host WWPNs on the current fabrics. Configured connectivity is the fallback, using the
		// FCPort objects against the same storage port WWPNs, and it covers a powered-off host
		// whose ports are not logged in. The call throws only when both counts are zero.
		log.trace( "verifyFabricConnectivity - enter" );

		Vector ports_wwpn = storageSystem.getPortsWWPNVect(); 

		log.debug( "verifyFabricConnectivity - looking for physical connectivity" );
		if ( fabricProfileLogic.getPortsPhysConnectivity( FabricManager.getInstance().getFabrics(), hostPortWWPNs, ports_wwpn ) == 0 ) {

			log.debug( "verifyFabricConnectivity - not found (host is powered off), looking for configured connectivity" );
			if ( fabricProfileLogic.getPortsConfiguredConnectivity( FabricManager.getInstance().getFabrics(), hostPorts, ports_wwpn ) == 0 ) {

				String failureReason = ExceptionMessage.formatMessage( "NO_CONNECTIVITY", profileHostName, storageSystem.getName() );
				log.warn( "verifyFabricConnectivity - " + failureReason );
				throw new SSPTUsageException( failureReason );
			}
		}

		log.trace( "verifyFabricConnectivity - exit" );
	}

	//
	//	map needed volumes and ports
	//
	static private final void configureHostProfile( SSPTProfile profile, String profileHostName, Vector hostPorts, Switch[] switches ) 
		throws SSPTUsageException, SSPTNativeException, SSPTStorageNotFoundException {
	// Configures each storage system in profile order. Systems completed before a later one fails
	// are not undone by this method. A missing or inaccessible system is reported here as
	// SSPTUsageException, not SSPTStorageNotFoundException.
	StorageListType storageList = null;
	StorageConfigType storageConfig = null;
	StorageSystem storageSystem = null;
	LUNListType lunList = null;
	Vector ports_wwpn = null;
	SANStorage sanStorage = null;

		log.trace( "configureHostProfile - enter" );

		storageList = profile.getStorageList();
		if ( storageList == null ) {
			log.debug( "configureHostProfile - no storage systems in profile, nothing to configure" );
			return;
		}

		FabricPortsPairs ports = null;
		int rc = 0;
		for ( int i = 0; i < storageList.getStorageConfigCount(); i++ ) {
			storageConfig = storageList.getStorageConfig(i);
			log.debug( "configureHostProfile - storage system number " + i + ": name=" + storageConfig.getStorageName() + ", status=" +
						storageConfig.getStorageStatus() );

			// A system marked "Lost Communication" receives no host, no mappings and no fabric
			// connection.
			if ( storageConfig.getStorageStatus().equalsIgnoreCase("Lost Communication") ) {
				log.debug( "configureHostProfile - status is Lost Communication, nothing to configure to this system, go on to the next" );
				continue;
			} 

			log.debug( "configureHostProfile - need to configure this storage system, look for it in the inventory" );
			sanStorage = SANStorage.getInstance();
			// The system is looked up again because the verification methods do not return the
			// StorageSystem objects they found.
			storageSystem = sanStorage.getSystemByName( storageConfig.getStorageName() );
			if ( (storageSystem == null) || (! storageSystem.isAccessible()) ) {
				String failureReason = ExceptionMessage.formatMessage( "STORAGE_NOT_FOUND_1", storageConfig.getStorageName() );
				log.warn( "configureHostProfile - " + failureReason );
				throw new SSPTUsageException( failureReason );
			}

			log.debug( "configureHostProfile - storage system found, configure host and ports" );

			// replace hosts/ports
			rc = StorageAPI.createHostAndPorts( storageSystem.getName(), storageConfig.getHostGroup(), profileHostName, hostPorts, true );
			// A non-zero return code from StorageAPI is handed to rcToException, along with the
			// StorageAPI failure reason.
			if ( rc != 0 ) {
				SSPTApiUtils.rcToException( "configureHostProfile", ExceptionMessage.formatMessage("CREATE_HOSTnPORTS_ERROR",profileHostName,storageSystem.getName()), StorageAPI.getFailureReason(), rc );
			}

			log.debug( "configureHostProfile - done, configure lun mappings" );

			// map the profile LUNs to the host
			lunList = storageConfig.getLunList();
			StorageVolume vdisk = null;
			// Even with no LUNs, execution continues to port pairing, so the host still gets
			// fabric connections to this system.
			if ( lunList == null || lunList.getLUNCount() == 0 ) {
				log.debug( "configureHostProfile - no luns" );
			} else {
				for ( int j = 0; j < lunList.getLUNCount(); ++j ) {
					LUNConfigType profileLUN = lunList.getLUN(j);
					// The volume is found again by WWN. The mapping uses the storage volume name
					// together with the LUN number taken from the profile.
					vdisk = storageSystem.getStorageVolumeByWWN( profileLUN.getLDWWN() );
					if ( vdisk == null ) {
						SSPTApiUtils.throwNativeException( "configureHostProfile", ExceptionMessage.formatMessage("NATIVE_NO_LD",profileLUN.getLDWWN(),storageSystem.getName()), "" );
					}

					log.debug( "configureHostProfile - about to create mapping to volume" );
					rc = StorageAPI.createMapping( storageSystem.getName(), vdisk.getName(), storageConfig.getHostGroup(), profileHostName, profileLUN.getLUN() );
					if ( rc != 0 ) {
						SSPTApiUtils.rcToException( "configureHostProfile", ExceptionMessage.formatMessage("MAPPING_ERROR",profileHostName,storageSystem.getName()), StorageAPI.getFailureReason(), rc );
					}
				}
			}

			log.debug( "configureHostProfile - mappings are configured, now connect host and stotage if fabrics" );

			// The storage port WWPNs here are the same set that verifyFabricConnectivity checked
			// against.
			ports_wwpn = storageSystem.getPortsWWPNVect();

			// pair the ports using saved configurations
			log.debug( "configureHostProfile- about to pair " + hostPorts.size() + " SAVED host ports with " + ports_wwpn.size() + " storage ports." );
			// Pairs are built from the saved host port configuration rather than live logins,
			// because the host was required to be powered off.
			ports = fabricProfileLogic.pairSavedPorts( SSPTServer.fabricManager.getFabrics(), hostPorts, ports_wwpn );
			log.debug( "configureHostProfile - found " + ports.countPairs() + " saved pairs." );
			// The connections are made on the switches fetched at the start of execSSPTApi, under
			// this storage config's host group and the restored host name.
			SSPTApiUtils.connectHostStorage(switches, storageConfig.getHostGroup(), profileHostName, ports);

			log.debug( "configureHostProfile - finished configuration of " + storageSystem.getName() );
		}

		log.trace( "configureHostProfile - exit" );
	}

}
