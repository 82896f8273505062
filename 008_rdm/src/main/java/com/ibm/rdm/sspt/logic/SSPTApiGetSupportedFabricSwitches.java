package com.ibm.rdm.sspt.logic;

import com.ibm.rdm.sspt.SSPTUsageException;
import com.ibm.rdm.sspt.log.SSPTLogFactory;

import java.util.Vector;

import org.apache.commons.logging.Log;

/**
 * This class implements the functionality behind the Native SSPT API getSupportedFabricSwitches .
 * 
 */
class SSPTApiGetSupportedFabricSwitches extends SSPTApiCall
{ //SSPTApiGetSupportedFabricSwitches
	private static Log log= SSPTLogFactory.getLog(SSPTApiGetSupportedFabricSwitches.class.getName());
	
	/**
	 * Returns only the configured fabrics whose fabric library the fabric manager reports as
	 * supported, in configured order; the result is never null and may be empty.
	 */
	protected static String[] execSSPTApi()
	throws SSPTUsageException
	{
		String[] configuredFabricsList;
		
		// Must run before any access to the setting manager; throws SSPTUsageException when SSPT
		// is not initialized.
		SSPTApiUtils.checkInit("getSupportedFabricSwitches");
		
		
		// GET THE LIST OF ALL FABRICS which are configured
		
		configuredFabricsList=SSPTServer.settingManager.getSupportedFabricSwitches();
		
		int count=configuredFabricsList.length;
		
		log.debug("- found " + count + " configured fabrics" );
		
		Vector<String> supportedFabricsList=new Vector<String>() ;
		
		// Verifying which of them are supported
		for (int index=0;index<count;index++)
		{
			// verify	that the fabric library is supported		
			String currFabricName=configuredFabricsList[index];
			// Each fabric is checked through its library, so two fabrics sharing a library are
			// both kept or both dropped.
			String libraryName =SSPTServer.settingManager.getFabricLibrary(currFabricName);
			if (SSPTServer.fabricManager.isSupported(libraryName))
			{
				// if so, add it to the list
				supportedFabricsList.add(configuredFabricsList[index]);
			}
			// end of if
		}
		
		// count is reused here for the supported subset, which may be smaller than the configured
		// total.
		count=supportedFabricsList.size();
		log.debug("- found " + count + " supported fabrics" );
		
		// now load the array with the list of supported fabrics
		
		String[] result= new String[count];
		for (int index=0; index<count; index++)
			result[index]=supportedFabricsList.elementAt(index);	

		return result;

	} //execSSPTApi
} //SSPTApiGetSupportedFabricSwitches
