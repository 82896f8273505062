package com.ibm.rdm.sspt.logic;

import com.ibm.rdm.sspt.SSPTInitializationException;
import com.ibm.rdm.sspt.fabric.Switch;
import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.storage.StorageConnection;

import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;

public abstract class SystemsManagement {
    private static final Log log = SSPTLogFactory.getLog(
    	SystemsManagement.class.getName()
    );
	/**
	 * Holds the single manager instance. It is null until initialize() runs.
	 */
	private static SystemsManagement theManager = null;

	/**
	 * Keys expected in the Properties that getServerDetails fills.
	 */
	public final static String PROP_SN = "PROP_SN";
	public final static String PROP_MODEL = "PROP_MODEL";

	   // define system management mode
    private static final int EASY_MODE = 1;
    private static final int DIR_MODE = 2;
	/**
	 * The mode is fixed at compile time, so the switch always takes the DIR_MODE branch.
	 */
	private static final int SYSMGMT_MODE = DIR_MODE;

	/**
	 * initialise the Systems Management plugin based on the
	 * configured systems management mode
	 * @throws SSPTInitializationException
	 */
	public static synchronized void initialize() throws SSPTInitializationException
	{
		log.trace("initialize - enter");
		// Repeated calls keep the first manager instead of replacing it.
		if( theManager != null )
		{
			log.debug("initialize - already initialized, do nothing");
		}
		else
		{
			log.debug("initialize - initilizing the systems manager");
			switch (SYSMGMT_MODE)
			{
				case EASY_MODE:
					theManager = com.ibm.rdm.sspt.common.EasyManager.EasyPlugin.getEasyManager();
					break;
				case DIR_MODE:
					theManager = 
							com.ibm.rdm.sspt.common.dirMap.DirectorPlugin.getDirectorManager();
					break;
			}
		} 
		log.trace("initialize - exit");
	}

	
	/**
	 * return a servers list of FC ports.
	 * @param moid server id
	 * @param ports Vector of list of FC ports.
	 * @return int status
	 */
	public abstract int getServerFCPorts(long moid, Vector ports);

	
	
	/**
	 * get server moid for a given host ID.
	 * @param hostID host ID
	 * @return long server MOID.
	 */
	public abstract long getServerMOID(String hostID);

	/**
	 * get server user lable for a given MOID.
	 * @param moid the server moid
	 * @return String the server user lable
	 */
	public abstract String getServerName(long moid);

	/**
	 * get server SN and model for given MOID.
	 * @param moid server moid
	 * @param prop properties with SN and model.
	 * @return int status
	 */
	public abstract int getServerDetails(long moid, Properties prop);

	/**
	 * get the directory where attachment is saved
	 * @return String - the attachments dir
	 */
	public abstract String getDataDirectory();
	
	/**
	 * get the directory where logs are saved
	 * @return String - the logs dir
	 */
	public abstract String getLogDirectory();
	
    
	/**
	 * return the systems management manager.
	 * use this static method to get the system manager.
	 */
	public static SystemsManagement getManager()
	{
		// Returns null if initialize() has not been called yet.
		return theManager;
	}
	
	/**
	 * This method updates the active fabric.
	 *
	 * @param fabricName
	 * @param serverMOID
	 * @param ports
	 * @return int status
	 */
	public abstract int updateActiveFabric(String fabricName, long serverMOID, Vector ports); 

    /**
     * get a list of storage connections that can be contacted from the mng engine.
     * @return array of storage connections
     */
    public abstract StorageConnection[] getStorageConnectionList();
    
    /**
     * getFabricSwitchesList - get the fabric switches list
     * @return a Switch[]
     */
	public abstract Switch[] getFabricSwitchesList();
}
