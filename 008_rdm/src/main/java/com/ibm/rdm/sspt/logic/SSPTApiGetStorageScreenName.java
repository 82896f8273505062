/*
 * Looks up the display name stored for a storage system in the shared setting manager, after
 * checking through SSPTApiUtils that the server is initialized. A name with no stored entry
 * becomes a usage error instead of a null result.
 */
package com.ibm.rdm.sspt.logic;

import com.ibm.rdm.sspt.SSPTUsageException;
import com.ibm.rdm.sspt.common.setting.SSPTSettingManager;
import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.nls.ExceptionMessage;

import org.apache.commons.logging.Log;

/**
 * Implements the SSPT getStorageScreenName API.
 * Invoked by the SSPTServer
 * @see com.ibm.rdm.sspt.logic.SSPTServer
 * 
 */
class SSPTApiGetStorageScreenName extends SSPTApiCall {

    private static Log log = SSPTLogFactory.getLog(SSPTApiGetStorageScreenName.class.getName());

    /**
     * @throws SSPTUsageException 
     */
    protected static String execSSPTApi(String storageName) throws SSPTUsageException {
        SSPTApiUtils.checkInit("getStorageScreenName");
        SSPTSettingManager settingManager = SSPTSettingManager.getManager();
        String screenName = settingManager.getStorageScreenName(storageName);
        
        // A null here means the setting manager has no screen name for this storage name, so the
        // caller gets an SSPTUsageException and never receives null.
        if (screenName == null) {
            String errMsg = ExceptionMessage.formatMessage("USAGE_WRONG_S_NAME", storageName);
            log.warn(errMsg);
            throw new SSPTUsageException(errMsg);
        }
        return screenName;
    }	
}
