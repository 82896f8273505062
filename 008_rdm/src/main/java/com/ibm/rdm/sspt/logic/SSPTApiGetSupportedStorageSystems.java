package com.ibm.rdm.sspt.logic;

import com.ibm.rdm.sspt.SSPTUsageException;
import com.ibm.rdm.sspt.common.setting.SSPTSettingManager;

/**
 * This class implements the functionality behind the Native SSPT API getSupportedStorageSystems .
 * 
 *
 */
class SSPTApiGetSupportedStorageSystems extends SSPTApiCall {//SSPTApiGetSupportedStorageSystems

	/**
	 * Returns the setting manager's list as is, with no filtering against loaded libraries, unlike
	 * getSupportedFabricSwitches.
	 */
	protected static String[] execSSPTApi()
	throws SSPTUsageException
	{ //execSSPTApi
		// check that  SSPT is initialized
		SSPTApiUtils.checkInit("getSupportedStorageSystems");
		
		// get all supported storage systems
		SSPTSettingManager sManager = SSPTSettingManager.getManager();
		return sManager.getSupportedStorageSystems();
		
	} //execSSPTApi
	
	
} //SSPTApiGetSupportedStorageSystems
