package com.ibm.rdm.sspt.logic;

import com.ibm.rdm.sspt.SSPTHostNotFoundException;
import com.ibm.rdm.sspt.SSPTInitializationException;
import com.ibm.rdm.sspt.SSPTNativeException;
import com.ibm.rdm.sspt.SSPTPortNotFoundException;
import com.ibm.rdm.sspt.SSPTStorageNotFoundException;
import com.ibm.rdm.sspt.SSPTUsageException;
import com.ibm.rdm.sspt.common.setting.SSPTSettingManager;
import com.ibm.rdm.sspt.common.utils.LabelChecker;
import com.ibm.rdm.sspt.fabric.FabricException;
import com.ibm.rdm.sspt.fabric.Switch;
import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.nls.ExceptionMessage;
import com.ibm.rdm.sspt.storage.StorageAPI;
import com.ibm.rdm.sspt.storage.StorageConnection;

import java.util.Vector;

import org.apache.commons.logging.Log;

/**
 * This class implements some static util functions used by SSPTServer and its nested classes.
 * This class is not for external use.
 */
class SSPTApiUtils
{
    static  Class logClass;

    private static Log log;
    
    static                                                                    
    {
        Class tempClass;
        if((tempClass = logClass)==null)
            logClass=tempClass=loadClass("[Lcom.ibm.rdm.sspt.logic.SSPTApiUtils;",false);
    	// The logger name is the fully qualified class name, so log configuration for this class
    	// is keyed by that name.
    	log=SSPTLogFactory.getLog(tempClass.getName());
    }
	
	/** Checks that the initialization completed successfully. 
	 * 
	 * @param callingFunc - name of the calling function, used for creating the error message
	 * @throws SSPTUsageException thrown in case initialization was not attempted or failed
	 */
	protected static void checkInit(String callingFunc) throws SSPTUsageException
	{
        // entering this method
        log.trace("checkInit - enter");

    	// in case we did not attempt to initialize SSPT, let the user know.
    	if (!SSPTServer.isInitialized())
    	{
    		log.warn("checkInit - SSPTServer initialization was not completed before");
    		
    		// receive the exception thrown during the initialization (if any).
    		SSPTInitializationException e;

    		// A saved exception means initialization was attempted and failed; its message and
    		// cause are folded into the usage error so the caller sees the original reason.
    		if ((e= SSPTServer.getInitializationException()) != null)
    		{
    		    // there is a saved exception from the initialization
    		    log.warn ("checkInit - initialization exception was saved:", e);

    		    String errorMessage = e.getMessage();
    		    // A null message is replaced by an empty string so formatting never inserts
    		    // "null".
    		    if(errorMessage == null)
    		        errorMessage="";
    		    
    		    // Try to inspect the cause of exception
    		    Throwable rootCause = e.getReason();
    		    if(rootCause == null)
    		    {
    		        log.warn("checkInit - no furter reason for exception was saved");
    		        Object[] excMsg = {errorMessage};
    		        errorMessage = ExceptionMessage.formatMessage("USAGE_FAILED_INITIALIZATION", excMsg);
    		    }
    		    else
    		    {
                    log.warn("checkInit - reason for exception was saved:", rootCause);
                    // Add the type of the cause and its error message (the user-level description)
                    Object[] excMsg = {errorMessage, rootCause.getClass().getName(), rootCause.getMessage()};
                    errorMessage = ExceptionMessage.formatMessage("USAGE_FAILED_INITIALIZATION_1", excMsg);
    		    }

    			throw new SSPTUsageException(errorMessage);
    		}
    		else
    		{
            // SSPTServer.initialize was not called - need to issue a message
            log.warn ("checkInit - no initialization error saved, can be the case initialization was not attempted before");

    		// The message catalog is initialized here because initialization may never have run,
    		// and formatMessage needs it.
    		ExceptionMessage.init();
            // generating an SSPTUsageException here.
            Object[] excMsg = {"initialize",callingFunc};
            String errorMessage = ExceptionMessage.formatMessage("USAGE_NOT_INITIALIZED",excMsg);
            throw new SSPTUsageException(errorMessage);
    		}
    		
    	}
	}

	
	/** Receives the list of fabric connections (switches) prepared for the use of SSPTServer.
	 * Checks that the list exists and, if requested, that there is at least one connection in it.
	 * Otherwise an appropriate exception will be thrown.
	 * 
	 * @param shouldBeNonempty - whether an empty list is an error
	 * @return a list of <code>Switch</code> objects containing the connections
	 * @throws SSPTUsageException in case the connection array is missing or empty
	 */
	protected static Switch[] getFabricConnections(boolean shouldBeNonempty) throws SSPTUsageException
	{
        log.trace("getFabricConnections - enter");

		// get the initial list of the fabric connection profiles
		Switch[] switches = SystemsManagement.getManager().getFabricSwitchesList();
		if(switches == null)
		{
		    // Issue an SSPTUsageException
            Object[] excMsg = {};
		    String errorMessage = ExceptionMessage.formatMessage("USAGE_NO_SWITCHES_1", excMsg);
		    log.warn("getFabricConnections - "+errorMessage);
		    throw new SSPTUsageException(errorMessage);
		}
		// A null list is always an error, while an empty list is an error only when the caller
		// requires at least one switch.
		if(shouldBeNonempty && switches.length==0)
		{
		    // Issue an SSPTUsageException
            Object[] excMsg = {};
		    String errorMessage = ExceptionMessage.formatMessage("USAGE_NO_SWITCHES_2", excMsg);
		    log.warn("getFabricConnections - "+errorMessage);
		    throw new SSPTUsageException(errorMessage);
		}
		
		log.debug("getConnections- SystemsManagement returned fabric connections list with "+switches.length+" connections");
		
		return switches;
	}

	
	/** Utility method that retrieves the host index of the host with the given name.
	 * Throws exceptions with meaningful errors in case the host is not found or wrong.
	 * 
	 * @param hName - the host name
	 * @return the host index
	 * @throws SSPTHostNotFoundException
	 * @throws SSPTUsageException
	 */
	protected static long getHostIndex(String hName) throws SSPTHostNotFoundException, SSPTUsageException
	{ 
	    // The string array that will be used for error message
	    Object[] excMsg;
        
		// Get the host index. In case the return value is not OK, it means the host wasn't 
		// found or incompatible. Issue an exception in that case.
		long hostIndex = SSPTServer.systemsManagement.getServerMOID(hName);
		// The negative values are return codes from getServerMOID, not indices; each one handled
		// below becomes a distinct exception, and any other value, including other negatives, is
		// returned as the index.
		if (hostIndex == -7)
		{
			// host was not found
            excMsg = new Object[1];
            excMsg[0] = hName;
		    String errorMessage = ExceptionMessage.formatMessage("HOST_NOT_FOUND", excMsg);
		    log.warn("getHostIndex - "+errorMessage);
		    throw new SSPTHostNotFoundException(errorMessage);
		}
		else if (hostIndex == -13)
		{
			// wrong host for this operation
            excMsg = new Object[1];
            excMsg[0] = hName;
		    String errorMessage = ExceptionMessage.formatMessage("USAGE_WRONG_HOST_1", excMsg);
		    log.warn("getHostIndex - "+errorMessage);
		    throw new SSPTUsageException(errorMessage);
		}
		else if(hostIndex == -15)
		{
		    // wrong host for this operation
            excMsg = new Object[1];
            excMsg[0] = hName;
		    String errorMessage = ExceptionMessage.formatMessage("USAGE_WRONG_HOST_2", excMsg);
		    log.warn("getHostIndex - "+errorMessage);
		    throw new SSPTUsageException(errorMessage);
		}
		return hostIndex;
	}

	
	/** Utility function that gets a host MOID and receives the FiberChannel port 
	 * MOIDs of this host.
	 * 
	 * @param hostName the name of the host, used for error messages
	 * @param moid the host MOID
	 * @return a vector with the host FC port MOIDs
	 */
	protected static Vector getHostPorts(String hostName,long moid)throws SSPTPortNotFoundException,SSPTNativeException
	{
        Object[] excMsg;
        String errorMessage;
        
		Vector hostPorts = new Vector();
		// retrieve the host FC ports MOID list
		int retCode = SSPTServer.systemsManagement.getServerFCPorts(moid, hostPorts);
		// -11 is the only code reported as a missing port; any other nonzero code becomes a
		// generic native exception carrying the code only in the log.
		if (retCode == -11)
		{
			excMsg = new Object[1];
            excMsg[0] = hostName;
            errorMessage = ExceptionMessage.formatMessage("HPORT_NOT_FOUND_1", excMsg);
            log.warn("getHostPorts - "+errorMessage);
            throw new SSPTPortNotFoundException(errorMessage);
		}
		else if (retCode != 0)
		{
		    // throwNativeException always throws, so the return below is reached only when retCode
		    // is 0.
		    throwNativeException("getHostPorts", ExceptionMessage.formatMessage("BAD_RETURN_CODE", new Object[]{"systemsManagement.getServerFCPorts"}), retCode);
		}
		return hostPorts;
	}

	/** Receives the list of storage connections (management modules) prepared for the use of SSPTServer.
	 * Uses StorageAPI to discover the storage systems of these connections.
	 * Checks that the list exists and, if requested, that there is at least one connection in it.
	 * Otherwise an appropriate exception will be thrown.
	 * 
	 * @param shouldBeNonEmpty - whether an empty list is an error
	 * @return a list of <code>StorageConnection</code> objects containing the connections
	 * @throws SSPTUsageException in case the connection array is missing or empty
	 * @throws SSPTNativeException in case StorageAPI.discoverStorageSystems failed
	 */
	protected static StorageConnection[] getStorageConnections(boolean shouldBeNonEmpty)  throws SSPTUsageException, SSPTNativeException
	{
        log.trace("getStorageConnections - enter");

		// get the initial list of storage connection profiles
		StorageConnection[] connProfiles = SystemsManagement.getManager().getStorageConnectionList();
		if (connProfiles == null)
		{
		    // Issue an SSPTUsageException
            Object[] excMsg = {};
		    String errorMessage = ExceptionMessage.formatMessage("USAGE_NO_STORAGE_1", excMsg);
		    log.warn("getStorageConnections - "+errorMessage);
		    throw new SSPTUsageException(errorMessage);
		}
		// At this point, we should have all the required storage connections.
		if (shouldBeNonEmpty && connProfiles.length == 0)
		{
		    // Issue an SSPTUsageException
		    Object[] excMsg={};
            String errorMessage = ExceptionMessage.formatMessage("USAGE_NO_STORAGE_2", excMsg); 
            log.warn("getStorageConnections - "+errorMessage);
            throw new SSPTUsageException(errorMessage);
		}
		// Connect to all required storage systems
		int ret = StorageAPI.discoverStorageSystems(connProfiles);

		// Handle the return code
		if (ret != 0)
		{
		    throwNativeException("getStorageConnections", ExceptionMessage.formatMessage("NATIVE_STORAGE_FIND", new Object[]{}), ret);
		}
		
		log.debug("getStorageConnections- SystemsManagement returned storage connections list with "+connProfiles.length+" connections");
		return connProfiles;
	}

	/** This method converts a FabricException to an SSPTNativeException.
	 * The resulting error message will include the reason that is inside the FabricException.
	 * 
	 * @param methodName - the name of the method, put at the beginning of the error message built in this method
	 * @param operationText - a text describing the operation that was attempted when the exception occured,
	 * @param e - the FabricException object to inspect
	 * @throws SSPTNativeException the thrown exception
	 */
	protected static void handleFabricException(String methodName, String operationText, FabricException e) throws SSPTNativeException
	{
	    // holds the text of the message that will be returned to the user
		String errorMessage;
		
		// Here we receive a FabricException. We will issue an SSPTNativeException with the Fabric error message in it (if available).
		// Get the Fabric exception (if available)
		String fabricError = e.getMessage();
		
		// Check if the message is empty
		if (fabricError==null || fabricError.length()==0)
		{
		    Object[] excMsg = {methodName , operationText};
		    errorMessage = ExceptionMessage.formatMessage("REPORT_NO_REASON", excMsg);
		}
		else
		{
		    Object[] excMsg = {methodName, operationText, fabricError};
		    errorMessage = ExceptionMessage.formatMessage("REPORT_WITH_REASON", excMsg);
		}

		// Return an SSPTNativeException to the user.
		log.warn(methodName+" - throwing exception with following message: "+errorMessage);
        throw new SSPTNativeException(errorMessage);
	}


	/** Receives the return code of a native call (using rc value from StorageAPI) and 
	 * generates an appropriate SSPTException.
	 * @param methodName
	 * @param methodText
	 * @param reasonText
	 * @param retCode
	 * @throws SSPTNativeException
	 * @throws SSPTUsageException
	 * @throws SSPTStorageNotFoundException
	 */
	protected static void rcToException(String methodName, String methodText, String reasonText,int retCode) throws SSPTNativeException, SSPTUsageException, SSPTStorageNotFoundException
	{
		// Zero means success; every other code produces an exception, so this method either
		// returns normally or throws.
		if(retCode == 0)
		{
			// nothing to do - no error
			return;
		}
		// Prepare the error message
		String errorMessage;
		// An empty reason is treated like null, so the message never ends with an empty reason
		// part.
		if(reasonText==null || reasonText.length()==0)
		{
		    Object[] excMsg = {methodName, methodText};
		    errorMessage = ExceptionMessage.formatMessage("REPORT_NO_REASON", excMsg);
		}
		else
		{
            Object[] excMsg = {methodName, methodText, reasonText};
            errorMessage = ExceptionMessage.formatMessage("REPORT_WITH_REASON", excMsg);
		}
		
		log.warn(methodName + " - throwing exception with following message: "+errorMessage);

		// Issue the exception matching the return code.
		if (retCode == -12)
			// returned -12: the storage was not found
			throw new SSPTStorageNotFoundException(errorMessage);
		else if (retCode== -18)
			// returned -18: a usage error
			throw new SSPTUsageException(errorMessage);
		else
			// We only know there was an error, the reason is not known at this point.
			throw new SSPTNativeException(errorMessage);
	}

	
	/** This method calls the fabric manager's rescanAll with the switches array given.
	 * It will throw SSPTNativeException in case there is a problem
	 * 
	 * @param switches the array of switches to pass to rescanAll
	 * @throws SSPTNativeException in case there is a problem
	 */
	protected static void rescanFabric(Switch[] switches)throws SSPTNativeException
	{
		try
		{
			SSPTServer.fabricManager.rescanAll(switches);
		}
		catch(FabricException fe)
		{
			// Got a FabricException from rescanAll - handle it appropriately
			log.warn("deployLUN - FabricException in rescanAll", fe);
            handleFabricException("rescanFabric",ExceptionMessage.formatMessage("NATIVE_FABRIC_RESCAN", new Object[]{}),fe);
		}
	}

	/** This method calls rescanAll and throws appropriate exceptions.
	 * 
	 * @throws SSPTNativeException thrown in case StorageAPI.rescanAll failed.
	 */
	protected static void rescanStorage() throws SSPTNativeException, SSPTUsageException, SSPTStorageNotFoundException
	{
		// First, we need to fetch the list of the storage connections, even though its not used later.
		// This operation will fail in case there are no such connections, so we will know at this point if
		// there is a problem or not.
		log.debug("rescanStorage - get storage connections, will fail if no connections found");
		// Called only for its checks: it throws if the connection list is null or empty, and it
		// also runs discoverStorageSystems before the rescan.
		getStorageConnections(true);

		// send the rescanAll command to the StorageAPI
		log.debug("rescanStorage - rescan all storage systems");
		// The failure reason is read from StorageAPI right after the call, before any other
		// StorageAPI call could replace it.
		int ret = StorageAPI.rescanAll();

		// Handle the return code
		if (ret != 0)
		{
			Object[] excMsg={};
            String errorMessage = ExceptionMessage.formatMessage("NATIVE_STORAGE_RESCAN_1", excMsg);
			// We had an error, throw an exception with the reason attached to the error
			rcToException("rescanStorage",errorMessage, StorageAPI.getFailureReason(),ret);
		}
	}
	
	/** Use StorageAPI.rescanStorage in order to scan a single storage system 
	 *   
	 * @param storageURL identifies the storage system
	 * @throws SSPTNativeException thrown in case StorageAPI.rescanStorage failed
	 */
	protected static void rescanStorageSystem(String storageURL) throws SSPTNativeException, SSPTUsageException, SSPTStorageNotFoundException
	{
		// First, we need to fetch the list of the storage connections, even though its not used later.
		// This operation will fail in case there are no such connections, so we will know at this point if
		// there is a problem or not.
		log.debug("rescanStorageSystem - get storage connections, will fail if no connections found");
		// Same precondition as rescanStorage: fails early when no storage connections are
		// configured.
		getStorageConnections(true);

		int ret = StorageAPI.rescanStorage(storageURL);

		// Handle the return code
		if (ret != 0)
		{
            Object[] excMsg={storageURL};
			// We had an error, throw an exception with the reason attached to the error
            String errorMessage = ExceptionMessage.formatMessage("NATIVE_STORAGE_RESCAN_2", excMsg);
			rcToException("rescanStorageSystem",errorMessage, StorageAPI.getFailureReason(),ret);
		}
	}
	

	/** A utility function that restores a host name from the stored one, if available.
	 * 
	 * @param hostIndex the host index
	 * @param hostName the current host name
	 * @return the stored host name in legal form, or the current host name if none is stored
	 * @throws SSPTHostNotFoundException
	 * @throws SSPTUsageException
	 */
	protected static String restoreHostName(long hostIndex, String hostName) throws SSPTHostNotFoundException, SSPTUsageException
	{
		log.trace("restoreHostName - enter, currentHostName="+hostName);

		// the return value to be returned from this method
		String retHostName = hostName;

		String storedHostName = null;

		// Receive the stored host name from systemsManagement
		storedHostName = SSPTServer.systemsManagement.getServerName(hostIndex);
		// A null stored name leaves the current name unchanged; any stored name, even empty,
		// replaces it after being forced to alphanumeric form.
		if(storedHostName != null)
		{
			// We have something in the storedHostName field. transform it to legal form:
			log.debug("restoreHostName - will transform the stored name to legal form, storedName="+storedHostName);
			retHostName = LabelChecker.forceAlphanumeric(storedHostName);
		}

		// exiting this method
		log.trace("restoreHostName - exit, result="+retHostName);

		return retHostName;
	}


	
	/** Generate a native exception when a problem comes from a return code
	 * 
	 * @param methodName
	 * @param text
	 * @param retCode
	 * @throws SSPTNativeException
	 */
	protected static void throwNativeException(String methodName, String text, int retCode)throws SSPTNativeException
	{
		SSPTNativeException exception = new SSPTNativeException(text);
		log.warn(methodName + " - return code was: "+retCode+", throwing exception");
		throw exception;
	}

	/** Generate a native exception when a problem comes from "inside".
	 * 
	 * @param methodName
	 * @param errorMessage
	 * @param whereDetails
	 * @throws SSPTNativeException
	 */
	protected static void throwNativeException(String methodName, String errorMessage, String whereDetails)throws SSPTNativeException
	{
		// Only a null message is replaced; an empty message is passed through unchanged.
		if(errorMessage==null)
			errorMessage = "Error during SSPT processing: " + whereDetails;
		SSPTNativeException exception = new SSPTNativeException(errorMessage);
		log.warn(methodName + " - " + whereDetails + ", throwing exception");
		throw exception;
	}

	/** Generate a native exception when a condition had been encountered during the process.
	 * 
	 * @param methodName
	 * @param exception - the exception that caused this call
	 * @throws SSPTNativeException
	 */
	protected static void throwNativeException(String methodName, Exception exception)throws SSPTNativeException
	{
		log.warn(methodName + " - encountered unexpected exception: ",exception);

		// A null exception is allowed and yields placeholder text instead of a
		// NullPointerException.
		Object[] excMsg = {exception!=null ? exception.getClass().getName() : "unknown", 
				exception!=null ? exception.getMessage() : "no message"};
		String errorMessage = ExceptionMessage.formatMessage("REPORT_EXCEPTION", excMsg);

		// Create an SSPTNativeException exception.
		SSPTNativeException nativeException = new SSPTNativeException(errorMessage);
		log.warn("throwNativeException - throwing SSPTException: " , nativeException);
		throw nativeException;
	}


	/** Update an active host fabric map. 
	 * Determine the active host ports from the fabrics of the fabric manager.
	 * In case no active host ports (i.e. host possibly running) were found, 
	 * don't create an active fabric map for this host.
	 * 
	 * @param hostName the name of the host
	 * @param hostMOID the host MOID
	 * @param hostPorts
	 */
	protected static void updateActiveFabric(String hostName, long hostMOID, Vector hostPorts)
	{
		// Create a vector for the active ports of this host
		Vector activeHostPorts;
		activeHostPorts = fabricProfileLogic.updateActiveHostPorts(SSPTServer.fabricManager.getFabrics(), hostPorts);
		
		// If not empty, set the active fabric
		if(activeHostPorts.size() != 0)
		{
			// send the vector to server profile, which will generate the active fabric map
			SSPTServer.systemsManagement.updateActiveFabric(hostName, hostMOID, activeHostPorts);
		}
	}


	/** Throws an exception when the server should be powered off, but it does not look so
	 * 
	 * @param hostPorts - the ports to check
	 * @param hostName - the name of the host
	 * @throws SSPTUsageException 
	 */
	protected static void verifyHostPoweredOff(Vector hostPorts,String hostName) throws SSPTUsageException
	{
		Vector activePorts = fabricProfileLogic.countActivePorts(SSPTServer.fabricManager.getFabrics(), hostPorts);
		// Any active port counts as evidence the host is running, so one active port is enough to
		// refuse.
		if(activePorts.size() > 0)
		{
			String text = "Host "+ hostName+ " should be powered off";
			log.warn(text);
			throw new SSPTUsageException(text);
		}
	}

	/** This method examines the port pairs and their fabrics
	 * and decides which of them need zoning.
	 * It relies on the fabric manager and on the global flag that says if zoning is enabled.
	 * 
	 * @param portPairs - the port pairs to connect, with their fabric names
	 * @return all the port pairs in case the global flag is on. Otherwise - only the pairs
	 * whose fabric already has zones defined
	 */
	protected static FabricPortsPairs checkIfZoningNeeded(FabricPortsPairs portPairs)
	{
		log.trace("checkIfZoningNeeded - enter with "+portPairs.countPairs()+" port pairs");

		SSPTSettingManager settingsManager = SSPTSettingManager.getManager();

		// If the global flag SSPTSettingManager.getFabricZoningEnabled() is true, all pairs are zoned.
		// Otherwise only the pairs of fabrics that already have zones defined are zoned.
		if(settingsManager.getFabricZoningEnabled() == true)
		{
			log.debug("checkIfZoningNeeded - global flag is true, will do the zoning");
			// return all the port pairs
			return portPairs;
		}
		
		// In this case, we return only a part of the port pairs received.
		FabricPortsPairs newPortPairs = new FabricPortsPairs();
		// The global flag was false. Some of the ports should not be zoned. We examine all ports passed in.
		int length = portPairs.countPairs();
		for(int i=0; i<length; i++)
		{
			// get the i-th element of the arrays 
			String fabricName = portPairs.getFabricName(i);
			String hostPort = portPairs.getServerWWPN(i);
			String storagePort = portPairs.getStorageWWPN(i);
			log.debug("checkIfZoningNeeded - examining tuple number "+i+", fabricName="+fabricName+", hostPort="+hostPort+", storagePort="+storagePort);
			
			// Each pair is checked on its own fabric, so pairs from one input can be split between
			// zoned and skipped fabrics.
			if(fabricProfileLogic.fabricZonesDefined(SSPTServer.fabricManager.getFabrics(), fabricName) == true)
			{
				log.debug("checkIfZoningNeeded - this fabric has zoning already");
				// Add this tuple to the returned port pairs
				newPortPairs.addTupple(fabricName, hostPort, storagePort);
			}
		}
		log.trace("checkIfZoningNeeded - exit with "+newPortPairs.countPairs()+" port pairs");
		return newPortPairs;
	}


	/** Builds connections from the host profile to the storage profile.
	 * Activate the Fabric manager to build the host to storage connections.
	 * Activate checkIfZoningNeeded before doing this.
	 * 
	 * @param switches - a list of switches used to build this connection
	 * @param hostName the name of the host
	 * @param storageName the storage name
	 * @param portPairs the port pairs to use, with their fabric names
	 * @throws SSPTNativeException in case an error occurres
	 */
	protected static void connectHostStorage(Switch[] switches, String hostName, String storageName, FabricPortsPairs portPairs)throws SSPTNativeException
	{
		log.trace("connectHostStorage - enter");
		// Need to check if zoning is really needed 
			FabricPortsPairs newPortPairs = SSPTApiUtils.checkIfZoningNeeded(portPairs);
			// Get the length of the updated list - may be zero
			int newLength = newPortPairs.countPairs();
			// When zoning is off and no fabric already has zones, nothing is sent to the fabric
			// manager and no error is raised.
			if(newLength==0)
			{
				log.trace("connectHostStorage - no ports need zoning");
				return;	//nothing to do!
			}

			try
			{
				// Try call FabricManager.connectHostStorage - handle FabricExceptions
				// this will create the real zone
				log.trace("connectHostStorage - calling Fabrics to do the zoning");
				// Only the filtered pairs are zoned; the fabric names are not passed, only the
				// parallel server and storage WWPN arrays.
				SSPTServer.fabricManager.connectHostStorage(switches, storageName, newPortPairs.getServerWWPNArr(), newPortPairs.getStorageWWPNArr());
				return;
			}
			catch(FabricException fabricException_)
			{
				// Got a FabricException from connectHostStorage - handle it appropriately
				log.warn("connectHostStorage - FabricException in connectHostStorage", fabricException_);
				Object[] excMsg={hostName, storageName};
                // handleFabricException always throws, so a fabric failure never returns normally
                // from this method.
                handleFabricException("connectHostStorage",ExceptionMessage.formatMessage("CONNECT_HOSTnSTORAGE_ERROR", excMsg), fabricException_);
			}
	}

	/**Gets a class from a string name.<br/>
	 * 
	 * @param className full name of class E.g. "java.lang.Integer"
	 * @param isClass true if is a class, false if is an array of class
	 * 
	 * @return Class
	 */
	static Class loadClass(String className, boolean isClass) 
	{
	    try
	    {
	        Class clazz=Class.forName(className);
	        if(isClass)
	            return clazz;
	        
	        // For an array type name such as "[Ljava.lang.Integer;" this returns the element
	        // class; for a non-array name it returns null, so isClass must be true for plain class
	        // names.
	        return clazz.getComponentType();
	    } catch (ClassNotFoundException e)
        {
	        String msg = e.getMessage();
	        // A missing class is rethrown as an Error, so callers such as the static initializer
	        // do not need to handle a checked exception; a failure there makes the class unusable.
	        throw new NoClassDefFoundError(msg);
        }
	}

}
