/*
 * Gathers the fixed values the DOORS service shares: the service name, MIME types for each kind of
 * resource, file and folder patterns, HTTP header names, the protocol version header and timeouts.
 * The static getters at the end read namespaces and names from RRCConstants.Service entries, so
 * those values come from that enum rather than from literals here.
 */
package com.ibm.rdm.fronting.server.services.doors;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.services.RRCConstants;

import java.io.File;

@SuppressWarnings("nls")
public class DoorsServiceConstants {
	public static final String DOORS_SERVICE_NAME = "doors"; //$NON-NLS-1$
	public static final String DOORS_10_NAMESPACE = "com.ibm.rdm.doors"; //$NON-NLS-1$

	// Service MIME types
	public static final String DOORS_DATA_MIMETYPE                    = "application/octet-stream"; //$NON-NLS-1$
	/**
	 * Session, syslock, datalock, configuration and metadata all use application/rdf+xml, so a
	 * lookup keyed on the MIME string alone cannot tell these kinds apart.
	 */
	public static final String DOORS_SESSION_MIMETYPE                 = "application/rdf+xml"; //$NON-NLS-1$    
	public static final String DOORS_SESSION_LIST_MIMETYPE            = "application/xml"; //$NON-NLS-1$
	public static final String DOORS_SYSLOCK_MIMETYPE                 = "application/rdf+xml"; //$NON-NLS-1$    
	public static final String DOORS_DATALOCK_MIMETYPE                = "application/rdf+xml"; //$NON-NLS-1$  
	public static final String DOORS_CONFIGURATION_MIMETYPE           = "application/rdf+xml"; //$NON-NLS-1$
	public static final String DOORS_METADATA_MIMETYPE                = "application/rdf+xml"; //$NON-NLS-1$

	// Synthetic MIME types
	public static final String DOORS_DIRECTORY_MIMETYPE               = "application/doors+dir"; //$NON-NLS-1$
	public static final String DOORS_FILE_MIMETYPE                    = "application/doors+file"; //$NON-NLS-1$
	public static final String DOORS_RESOURCE_DUPLICATE_MIMETYPE      = "application/x-ibm-rdm-resource-duplicate"; //$NON-NLS-1$

	public static final String CHARACTER_ENCODING    = CharSet.Utf8.toString();
	/**
	 * Built once at class load as "charset=" followed by CHARACTER_ENCODING.
	 */
	public static final String CHARSET_STRING        = "charset=" + CHARACTER_ENCODING;

	/**
	 * Matches names ending in .dtc or .ixc: "mod.dtc" and "x.ixc" match, "mod.dtc.bak" does not,
	 * because each alternative is anchored with ^ and $.
	 */
	public static final String DOORS_FILES_REGEXP                     = "^.*\\.dtc$|^.*\\.ixc$"; //$NON-NLS-1$
	public static final String ALL_FILES_REGEXP                       = ".*"; //$NON-NLS-1$
	/**
	 * A char plus a String gives a String, so this is "/conf" on Unix-like systems and "\conf" on
	 * Windows; the same holds for the two areas below.
	 */
	public static final String CONF_AREA							  = File.separatorChar + "conf"; //$NON-NLS-1$	
	public static final String HIERARCHY_AREA						  = File.separatorChar + "hierarchy"; //$NON-NLS-1$
	public static final String V6DATA_AREA							  = File.separatorChar + "v6data"; //$NON-NLS-1$
		
	/**
	 * Header names for the result URL: Location after a POST, Content-Location after a PUT.
	 */
	public static final String POST_RESULT_LOCN_HEADER                = "Location"; //$NON-NLS-1$
	public static final String PUT_RESULT_LOCN_HEADER                 = "Content-Location"; //$NON-NLS-1$
	
	public static final String DOORS_PROTOCOL_VERSION_HEADER          = "x-doors-protocol-version"; //$NON-NLS-1$
	/**
	 * The version travels as the string "3" in a header, not as a number.
	 */
	public static final String DOORS_PROTOCOL_VERSION_VALUE           = "3"; //$NON-NLS-1$

	/**
	 * 2*60*1000 = 120000 ms.
	 */
	public static final long   SESSION_TIMEOUT_MILLIS                 = 2*60*1000; // 2 minute timeout
	public static final long   SYSLOCK_WAIT_TIME					  = 10*1000; // 10 second timeout
	/**
	 * At 100 ms per sleep, the 10000 ms wait above covers about 100 tries.
	 */
	public static final long	SYSLOCK_WAIT_SLEEP_TIME				  = 100;	// timer for wait/retry if SYSLOCK isn't available ... in milliseconds
	
	/******* NAMESPACE, SHORT CODE, SERVICE CONSTANTS ********/
	public static String getDOORSDataNamespace() {
		// Each getter reads the matching RRCConstants.Service entry on every call; nothing is
		// cached here.
		return RRCConstants.Service.DOORS.getNamespace();
	}
	
	public static String getDOORSDataName() {
		return RRCConstants.Service.DOORS.getName();
	}
	
	public static String getDOORSMigrationNamespace() {
		return RRCConstants.Service.DOORSMigration.getNamespace();
	}
	
	public static String getDOORSMigrationName() {
		return RRCConstants.Service.DOORSMigration.getName();
	}
	
	/**
	 * Archive has only a name getter; no namespace getter is defined for it.
	 */
	public static String getDOORSArchiveName() {
		return RRCConstants.Service.DOORSArchive.getName();
	}

	public static String getDOORSSessionNamespace() {
		return RRCConstants.Service.DOORSSession.getNamespace();
	}
	
	public static String getDOORSSessionName() {
		return RRCConstants.Service.DOORSSession.getName();
	}
	
	public static String getDOORSSyslockNamespace() {
		return RRCConstants.Service.DOORSSysLock.getNamespace();
	}
	
	public static String getDOORSSyslockName() {
		return RRCConstants.Service.DOORSSysLock.getName();
	}
	
	public static String getDOORSDatalockNamespace() {
		return RRCConstants.Service.DOORSDataLock.getNamespace();
	}
	
	public static String getDOORSDatalockName() {
		return RRCConstants.Service.DOORSDataLock.getName();
	}
	
}
