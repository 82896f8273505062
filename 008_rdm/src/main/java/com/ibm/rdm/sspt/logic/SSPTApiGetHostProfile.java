/*
 * Writes a host's profile to the caller's output stream after refreshing what the server knows
 * about that host. It resolves the host's index and stored name, collects the host's ports and
 * rescans storage. When switches are configured, it also rescans the fabrics and updates the
 * host's active fabric, and only then asks SSPTProfileMapping to build the profile. The mapper's
 * integer return code is turned into exceptions, so a normal return means the build returned 0.
 */
package com.ibm.rdm.sspt.logic;

import com.ibm.rdm.sspt.SSPTHostNotFoundException;
import com.ibm.rdm.sspt.SSPTNativeException;
import com.ibm.rdm.sspt.SSPTPortNotFoundException;
import com.ibm.rdm.sspt.SSPTStorageNotFoundException;
import com.ibm.rdm.sspt.SSPTUsageException;
import com.ibm.rdm.sspt.fabric.Switch;
import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.nls.ExceptionMessage;

import java.io.OutputStream;
import java.util.Vector;

import org.apache.commons.logging.Log;

/**
 * Implements the SSPT getHostProfile API.
 * Invoked by the SSPTServer
 * @see com.ibm.rdm.sspt.logic.SSPTServer
 * 
 */
class SSPTApiGetHostProfile extends SSPTApiCall {

    private static Log log = SSPTLogFactory.getLog(SSPTApiGetHostProfile.class.getName());
   /**
	* Performs the actual SSPT getHostProfile API
	* @param hostName hostname
	* @param out      an outputStream to which the profile will be written
	* @throws SSPTUsageException
	* @throws SSPTNativeException
	* @throws SSPTHostNotFoundException
	* @throws SSPTPortNotFoundException
	* @throws SSPTStorageNotFoundException
	 */
    protected static void execSSPTApi(String hostName, OutputStream out) 
		throws SSPTUsageException, 
				SSPTNativeException,
				SSPTHostNotFoundException,
				SSPTPortNotFoundException, 
				SSPTStorageNotFoundException{

        SSPTApiUtils.checkInit("getHostProfile");
        log.trace("getHostProfile - Entered");
        log.debug("getHostProfile parameters: "  +	" host name: " + hostName);

        //in case the same host name is given using different case, restore correct host name 
        long hostIndex = SSPTApiUtils.getHostIndex(hostName);
        // Every later step uses restoredName rather than the caller's hostName, including port
        // lookup, fabric update and the profile itself.
        String restoredName = SSPTApiUtils.restoreHostName(hostIndex, hostName);
        log.debug("getHostProfile - found host " + hostIndex);
        
        Vector hostPorts = SSPTApiUtils.getHostPorts(restoredName, hostIndex);        
        log.debug("getHostProfile - found " + hostPorts.size() + " ports");                        
        
        SSPTApiUtils.rescanStorage();        
        
		log.trace("getHostProfile - getting the switches connections, will fail if no switches configured");
    	Switch[] switches = SSPTApiUtils.getFabricConnections(true);
    	
    	// Even after getFabricConnections(true), an empty switch array is handled by skipping both
    	// the fabric rescan and the active-fabric update, so the profile is built from the data
    	// already held.
    	if (switches .length > 0) {
	        log.trace("getHostProfile - scanning all the fabrics");
			SSPTApiUtils.rescanFabric(switches);
			SSPTApiUtils.updateActiveFabric(restoredName, hostIndex, hostPorts);        	
    	} else {
	        log.trace("getHostProfile - no switches configured, fabric is not scanned");
    	}

        // build the profile
        SSPTProfileMapping mapper = new SSPTProfileMapping();
        int result = mapper.buildHostProfile(restoredName, hostIndex, hostPorts, out);
        
		// Return codes are checked in order. -6 becomes a native exception with a formatted
		// profile-creation message, and -18 becomes a usage error built from the mapper's own
		// failure reason. Any other non-zero code becomes a generic native exception that carries
		// the raw code.
		if (result == -6) {
        	String errMsg = ExceptionMessage.formatMessage("CREATE_PROFILE_ERROR", restoredName);
    		SSPTApiUtils.throwNativeException("getHostProfile", errMsg, "");
		}
        
        if (result == -18) {
        	String errMsg = mapper.getFailureReason();
			log.warn("getHostProfile - " + errMsg);
        	throw new SSPTUsageException(errMsg);
        }
        
        if (result != 0 ) {
        	String errMsg = ExceptionMessage.formatMessage("BAD_RETURN_CODE", "mapper.buildProfile");
        	SSPTApiUtils.throwNativeException("getHostProfile", errMsg, result);
        }
        log.trace("getHostProfile - exited successfully");
        return;	
    }
}
