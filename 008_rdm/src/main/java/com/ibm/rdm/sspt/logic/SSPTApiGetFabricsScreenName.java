/*
 * Looks up the display name stored for a fabric in the shared setting manager, after checking
 * through SSPTApiUtils that the server is initialized. An unknown fabric name becomes a usage
 * error instead of a null result.
 */
package com.ibm.rdm.sspt.logic;

import com.ibm.rdm.sspt.SSPTUsageException;
import com.ibm.rdm.sspt.common.setting.SSPTSettingManager;
import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.nls.ExceptionMessage;

import org.apache.commons.logging.Log;

/**
 * Implements the SSPT getFabricScreenName API.
 * Invoked by the SSPTServer
 * @see com.ibm.rdm.sspt.logic.SSPTServer
 * 
 */
class SSPTApiGetFabricsScreenName extends SSPTApiCall {

    private static Log log = SSPTLogFactory.getLog(SSPTApiGetFabricsScreenName.class.getName());

    /**
     * @throws SSPTUsageException 
     */
    protected static String execSSPTApi(String fabricName) throws SSPTUsageException {
        SSPTApiUtils.checkInit("getFabricScreenName");
        SSPTSettingManager settingManager = SSPTSettingManager.getManager();
        String screenName = settingManager.getFabricScreenName(fabricName);
        // A null from the setting manager means no screen name is held for this fabric name, so
        // the caller gets an SSPTUsageException and never receives null.
        if (screenName == null) {
		    String errMsg = ExceptionMessage.formatMessage("USAGE_WRONG_F_NAME", fabricName);
		    log.warn(errMsg);
		    throw new SSPTUsageException(errMsg);
        }
        return screenName;
    }
}
