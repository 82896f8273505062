/*
 * Lists the storage systems discovered so far as a profile written into the caller's output
 * stream. After the initialization check, it takes the storage connection list from the systems
 * manager and passes it to SSPTProfileMapping, which writes the profile into buf. A missing list
 * raises a usage exception, and a mapping failure raises a native exception.
 */
package com.ibm.rdm.sspt.logic;

import com.ibm.rdm.sspt.SSPTNativeException;
import com.ibm.rdm.sspt.SSPTUsageException;
import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.nls.ExceptionMessage;
import com.ibm.rdm.sspt.storage.StorageConnection;

import java.io.OutputStream;

import org.apache.commons.logging.Log;

class SSPTApiGetSupportedStorageServers extends SSPTApiCall
{ //SSPTApiGetSupportedStorageServers
		private static Log log= SSPTLogFactory.getLog(SSPTApiGetSupportedStorageServers.class.getName());
		
	protected static void execSSPTApi(OutputStream buf)
	throws SSPTUsageException, SSPTNativeException
	{ //execSSPTApi
		String text;
		
		SSPTApiUtils.checkInit("getSupportedStorageServers");
		
		log.trace("getSupportedStorageServers - Entered");
		
		
		// Scan all discovered storage systems
		StorageConnection[] scList=SystemsManagement.getManager().getStorageConnectionList();
		
		// Are discovered storage systems available?
		if(scList==null) 
		{
			// A null list means nothing has been discovered; an empty array is not caught here and
			// goes on to the mapper.
			text = ExceptionMessage.formatMessage("USAGE_NO_STORAGE_1");
			log.warn("getStorageConnections - " + text);
			throw new SSPTUsageException(text);
		}
		// end of if
		SSPTProfileMapping mapper = new SSPTProfileMapping(); 
		// Convert storageSystems to list for XML output
		int res=mapper.buildStorageProfile(buf,scList); 
		// Any nonzero code from the mapper, of either sign, is reported as a native failure.
		if (res!=0)
		{
			text = ExceptionMessage.formatMessage("BAD_RETURN_CODE","SSPTProfileMapping.buildSupportedStorageList");
			log.warn("getStorageConnections - " + text);
			throw new SSPTNativeException(text);
		}
		// end of if mapper
		
		log.debug("getSupportedStorageServers - Successfully ended");
		
		return ;
	} //execSSPTApi
} //SSPTApiGetSupportedStorageServers
