/*
 * Supplies the sync settings: server and front-side URLs, the requirement picker's URL and its
 * width and height as strings, a functional user's credentials, the thread limit, polling
 * duration, transaction-log quantity and a logger.
 */
package com.ibm.rdm.fronting.server.integration.reqpro;

import org.apache.commons.logging.Log;

/**
 * Configuration for ReqPro sync
 * 
 * 
 */
public interface ISyncConfig {

    public String getJFSServerURL();

    public String getRDMFrontSideURL();

    public String getRDMWebAppRequirementPickerURL();

    public String getRDMWebAppRequirementPickerWidth();

    public String getRDMWebAppRequirementPickerHeight();

    public String getRDMWebAppPresentationServletUrl();

    public String getRDMFunctionalUserId();

    public String getRDMFunctionalUserPassword();

    public int getMaximumNumberOfSynchronisationThreads();

    public int getPollingDuration();

    public int getTotalQuantityOfTransactionLogs();

    public Log getLogger();

}
