package com.ibm.rdm.sspt.common.setting;

import com.ibm.rdm.sspt.SSPTInitializationException;
import com.ibm.rdm.sspt.common.utils.LabelChecker;
import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.logic.SystemsManagement;
import com.ibm.rdm.sspt.nls.ExceptionMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.logging.Log;

/**
 * SSPTSettingManager is a singleton that holds the settings for the SSPT .
 * It manages the current (active) setting for the SSPT.
 * It reads it from the configuration file.
 */

public class SSPTSettingManager
{
    private final static Log log = SSPTLogFactory.getLog(SSPTSettingManager.class.getName());

	/**
	 * Set only inside the synchronized initialize(). getManager() reads it without locking, so a
	 * caller racing the first initialization may also enter initialize() and then wait on the
	 * class lock.
	 */
	private static SSPTSettingManager settingManager = null;
    // an XML document string of the loaded setting
    private static String               settingXMLBuffer = null;        	

    // configuration setting file name including a full path
    private static String               configurationFileName = null; 
    
    /**
     * Appended directly to the data directory path with no separator added, so the path is correct
     * only when getDataDirectory() ends with a path separator.
     */
    private static String                SSPT_CONF_FILE = "SSPTSetting.xml";

    // hold configration information  
    private static SSPTSetting          ssptSetting = null;

    // hold supported storage systems  
    private static Hashtable            storageTable = null;

    /**
     * Hold supported fabric  Hashtable < key(model name), value(SupportedSwitch) >
     */
    private static Hashtable            fabricTable = null;

    /**
     * Parse the supported switches and add each one to the table
     */
    private static final int buildSupportedFabricTable()
    {
        log.trace("buildSupportedFabricTable - enter");
        
        // Returns -6 rather than throwing, and the constructor maps any nonzero result to
        // INIT_CONF_FILE_5. A missing or empty switch list therefore aborts initialization.
        SupportedSwitchesListType supportedSwitchesList = ssptSetting.getSupportedSwitchesList( );
        if ( supportedSwitchesList == null )
        {
            log.warn("buildSupportedFabricTable - no supported fabric list found");
            return -6;
        }

        int count = supportedSwitchesList.getSupportedFCSwitchCount();
        if (count == 0)
        {
            log.warn("buildSupportedFabricTable - supported FC switches is empty");
            return -6;
        }
        
        log.trace ("buildSupportedFabricTable - found "+count+" supported FC switches types");

        // The table is sized to the element count. If two switches share a model name, the later
        // entry replaces the earlier, so size() can be smaller than count.
        fabricTable =new Hashtable( count );

        for (int i=0; i <count; i++)
        {
            SupportedSwitchType supportedSwitch = supportedSwitchesList.getSupportedFCSwitch(i); 
            String key = supportedSwitch.getModelName();
            fabricTable.put (key, supportedSwitch);
        } 

        log.trace("buildSupportedFabricTable - exit");

        return 0; 
    }  

    /**
     * Parse the supported storage list and add each one to the table
     */
    private static final int buildSupportedStorageTable()
    {
        log.trace("buildSupportedStorageTable - enter");
        
        // Same contract as the fabric table: -6 when the list is absent or empty, and the
        // constructor turns that into INIT_CONF_FILE_4.
        SupportedStorageListType supportedStorageList = ssptSetting.getSupportedStorageList( );
        if ( supportedStorageList == null )
        {
            log.warn ("buildSupportedStorageTable - no supported storage list found");
            return -6;
        }

        int count = supportedStorageList.getSupportedStorageCount();
        if (count == 0)
        {
            log.warn ("buildSupportedStorageTable - supported storage list is empty");
            return -6;
        }
        log.trace ("buildSupportedStorageTable - found "+count+" supported storage systems types");

        // Keys are model names matched case-sensitively by Hashtable. A duplicate model name keeps
        // only the last entry.
        storageTable =new Hashtable( count );

        for (int i=0; i <count; i++)
        {
            SupportedStorageType supportedStorage = supportedStorageList.getSupportedStorage(i); 
            String key = supportedStorage.getModelName();
            storageTable.put (key, supportedStorage);
        } 

        log.trace("buildSupportedStorageTable - exit");

        return 0; 
    }

    /**
     * Check that FabricNumberOfZones is greater than zero  
     * @exception SSPTInitializationException if FabricNumberOfZones is not greater than zero.
     */
    private static final void checkFabricNumberOfZones( ) throws SSPTInitializationException
    {
        // Zero and negative values are both rejected, so at least one zone is required. The number
        // is converted to text only for the message.
        int numberOfZones = ssptSetting.getFabricNumberOfZones();
        if ( numberOfZones <= 0  )
        {
            String errorMsg = ExceptionMessage.formatMessage("INIT_CONF_FILE_7", new Integer (numberOfZones).toString(), configurationFileName);
            log.warn("checkFabricNumberOfZones - "+errorMsg);
            throw new SSPTInitializationException (errorMsg);
        }
    }
    
    /**
     * Check that the specified string is a valid identifier 
     * Valid identifier is alphanumeric
     * @param identifier - identifier value
     * @param identifierName - identifier name
     * @exception SSPTInitializationException if identifier is found invalid
     */
    private static final void checkIdentifyer (String identifier, String identifierName) throws SSPTInitializationException
    {
        // Every configured label must pass LabelChecker.isAlphanumeric. Any rejection stops
        // initialization, because the exception propagates out of the constructor.
        if ( ! LabelChecker.isAlphanumeric(identifier) )
        {
            String errorMsg = ExceptionMessage.formatMessage("INIT_CONF_FILE_6", identifier, identifierName, configurationFileName);
            log.warn("checkUserLabel - "+errorMsg);
            throw new SSPTInitializationException (errorMsg);

        }
    }
    
    /**
     * Returns the singleton SSPTSettingManager instance in use.
     * 
     * @return the manager instance
     */
    public static SSPTSettingManager getManager()
    {
        // If initialize() throws, settingManager stays null and the exception reaches the caller.
        // The next call retries the whole load.
        if ( settingManager == null )
        {
            initialize ( );
        }
        return settingManager;
    }

    /**
     * Setting object is initialized from the setting file 
     * 
     * @exception SSPTInitializationException 
     *                 - if setting file does not exist or it's content is incorrect.
     */
    public static synchronized void initialize( )
            throws SSPTInitializationException
    {
        log.trace("initialize - enter");
        
        // Re-checked under the class lock so that concurrent first callers build only one
        // instance.
        if ( settingManager == null )
        {
            log.debug("initialize - creating the settings manager");

            // create a setting manager and initialize setting content 
            settingManager = new SSPTSettingManager ( );
        }
        else
        {
            log.debug("initialize - already initialized, do nothing");

        }

        log.trace("initialize - exit");

    }

    /**
     * Find the library name of the specified fabric model name
     * @param modelName - the model name 
     * @return - the library name or null if the model name is not found
     */
    public String getFabricLibrary (String modelName)
    {
    	log.trace( "getFabricLibrary - enter" );

        SupportedSwitchType supportedSwitch;

        if ( modelName == null )
        {
        	log.warn("getFabricLibrary - received null parameter");
            return null;
        }

        // Lookup is exact and case-sensitive, unlike the case-insensitive model matching in
        // getStorageDeviceSettingList.
        supportedSwitch =(SupportedSwitchType) fabricTable.get(modelName);
        
        if ( supportedSwitch == null )
        {
        	log.warn("getFabricLibrary - model name "+modelName+"  is not found");
            return null;
        }
        String library =  supportedSwitch.getLibraryName(); 

        log.trace("getFabricLibrary - exit, library name is " + library );

        return library;
    }
    /**
     * Find the screen name of the specified fabric model name
     * @param modelName - the model name 
     * @return - the screen name or null if the model name is not found
     */
    public String getFabricScreenName (String modelName)
    {
    	log.trace( "getFabricScreenName - enter" );

        SupportedSwitchType supportedSwitch;

        if ( modelName == null )
        {
        	log.warn("getFabricScreenName - received null parameter");
            return null;
        }

        supportedSwitch =(SupportedSwitchType) fabricTable.get(modelName);

        if ( supportedSwitch == null )
        {
        	log.warn("getFabricScreenName - model name "+modelName+"  is not found");
            return null;
        }
        String partNum =  supportedSwitch.getScreenName(); 

        log.trace("getFabricScreenName - exit, part number is " + partNum );

        return partNum;
    }



    /**
     * Retrieve whether fabric zoning is enabled
     */
    public boolean getFabricZoningEnabled()
    {
        return ssptSetting.getFabricZoningEnabled();
    }
    
    /**
     * Find the minimum number supported physical devices
     * That RAID level and setting, 
     * for specified model name.
     * @param storageModel model name (Model)
     * @param settingName device setting name (DeviceSetting)
     * @return minimum number of physical devices (minNumberOfPhysDev), 1 if not found
     */
    public int getNumOfPhysDevForSetting(String storageModel, String settingName){
    	// Used as the fallback whenever the model or the setting name is not found. A caller
    	// cannot tell "not found" apart from a configured minimum of 1.
    	int needPhysDiskNum = 1;
    	DeviceSettingListType deviceSettingList = getStorageDeviceSettingList(storageModel);
    	if (deviceSettingList == null){
    		log.warn("getNumOfPhysDevForSetting: didn't find RAID level for " + storageModel 
    				+ " and setting: " + settingName);
    		return needPhysDiskNum;
    	}
    	
    	for ( int i=0; i < deviceSettingList.getDeviceSettingCount(); i++ ){
    		DeviceSettingType deviceSetting = deviceSettingList.getDeviceSetting(i);
    		// The first setting whose name matches ignoring case wins, so later duplicates are
    		// never read. A null settingName never matches.
    		if (deviceSetting.getDeviceSettingName().equalsIgnoreCase(settingName)){
    			needPhysDiskNum = deviceSetting.getMinNumberOfPhysDev();
    			return needPhysDiskNum;
    		}
    	}
		log.warn("getNumOfPhysDevForSetting: didn't find RAID level for " + storageModel
				+ " and setting: " + settingName);
		return needPhysDiskNum;
    }
    
    /**
     * Find the RAID level of the DeviceSettingType element 
     * that match the setting name, 
     * for specified model name.
     * @param storageModel model name
     * @param settingName device setting name
     * @return RAID level, 0 if not found
     */
    public int getRAIDLevelForSetting(String storageModel, String settingName){
    	// 0 is the not-found result. It cannot be told apart from a setting configured with RAID
    	// level 0.
    	int RAIDLevel = 0;
    	DeviceSettingListType deviceSettingList = getStorageDeviceSettingList(storageModel);
    	if (deviceSettingList == null){
    		log.warn("getRAIDLevelForSetting: didn't find RAID level for " + storageModel 
    				+ " and setting: " + settingName);
    		return RAIDLevel;
    	}
    	
    	for ( int i=0; i < deviceSettingList.getDeviceSettingCount(); i++ ){
    		DeviceSettingType deviceSetting = deviceSettingList.getDeviceSetting(i);
    		if (deviceSetting.getDeviceSettingName().equalsIgnoreCase(settingName)){
    			RAIDLevel = deviceSetting.getRaidLevel();
    			return RAIDLevel;
    		}
    	}
		log.warn("getRAIDLevelForSetting: didn't find RAID level for " + storageModel
				+ " and setting: " + settingName);
		return RAIDLevel;
    }

    /**
     * Retrieve the SSPTSettings class
     */
    public SSPTSetting getSSPTSetting()
    {
        return ssptSetting;
    }

    /**
     * Retrieve the SSPT settings XML string
     */
    public String getSSPTSettingXML()
    {
        return settingXMLBuffer;
    }

    /**
     * Find the accessor name of the specified storage model name
     * @param modelName - the model name 
     * @return - the accessor name or null if the model name is not found
     */
    public String getStorageAccessor (String modelName)
    {
    	log.trace( "getStorageAccessor - enter" );

        SupportedStorageType supportedStorage;

        if ( modelName == null )
        {
        	log.warn("getStorageAccessor - received null parameter");
            return null;
        }

        supportedStorage =(SupportedStorageType) storageTable.get(modelName);
        
        if ( supportedStorage == null )
        {
        	log.warn("getStorageAccessor - model name "+modelName+"  is not found");
            return null;
        }
        String accessor =  supportedStorage.getAccessorName(); 

        log.trace("getStorageAccessor - exit, accessor name is " + accessor );

        return accessor;
    }
    /**
     * Retrieve the first device setting list of the storage setting
     * matching the specified model name.
     * 
     * @param model to search for, "FAStT" if null
     * @return the device setting list or null if the model is not found
     */
    public DeviceSettingListType getStorageDeviceSettingList(String model)
    {
        if(model == null){
        	// A null model falls back to the "FAStT" storage entry.
        	model = "FAStT";
        }
        for ( int i = 0; i < ssptSetting.getStorageSetting().getStorageCount(); i ++ )
        {
            StorageSettingType storage = ssptSetting.getStorageSetting().getStorage(i);
            if ( storage.getModel().equalsIgnoreCase(model) )
            {
                // Only the first device setting list of the first matching storage entry is used.
                // Any further lists are ignored.
                return storage.getDeviceSettingList(0);
            }
        }
        return null;
    }

    /**
     * Find the screen name of the specified storage model name
     * @param modelName - the model name 
     * @return - the screen name or null if the model name is not found
     */
    public String getStorageScreenName (String modelName)
    {
    	log.trace( "getStorageScreenName - enter" );

        SupportedStorageType supportedStorage;

        if ( modelName == null )
        {
        	log.warn("getStorageScreenName - received null parameter");
            return null;
        }

        supportedStorage =(SupportedStorageType) storageTable.get(modelName);
        
        if ( supportedStorage == null )
        {
        	log.warn("getStorageScreenName - screen name " +modelName+"  zis not found");
            return null;
        }
        String partNum =  supportedStorage.getScreenName(); 

        log.trace("getStorageScreenName - exit, part number is " + partNum );

        return partNum;
    }

    /**
     * returns a list containing all of the supported fabric switch model names
     * @return list of fabric switch model names
     */
    public String[] getSupportedFabricSwitches( )
    {

        // The order of the names follows Hashtable enumeration and is not the order in the
        // configuration file.
        Enumeration modelNameList = fabricTable.keys();
        int numberOfElements = fabricTable.size( );
        String[] returnedNames = new String [numberOfElements];

        for ( int index =0; index < numberOfElements; index++ )
        {
            returnedNames[index] = (String) modelNameList.nextElement();
        }
        return returnedNames;
    }

    /**
     * returns a list containing all of the supported storage model names
     * @return list of storage system model names
     */
    public String[] getSupportedStorageSystems( )
    {

        Enumeration modelNameList = storageTable.keys();
        int numberOfElements = storageTable.size( );
        String[] returnedNames = new String [numberOfElements];

        for ( int index =0; index < numberOfElements; index++ )
        {
            returnedNames[index] = (String) modelNameList.nextElement();
        }
        return returnedNames;
    }
    
    /**
     * Retrieve whether use of different sized devices is enabled
     */
    public boolean getUseOfDifferentSizedDevicesEnabled()
    {
        return ssptSetting.getUseOfDifferentSizedDevicesEnabled();
    }
    
    /**
     * Return if to use a minimal pool allocation policy.
     * @return true if the pool allocation policy is "MINIMAL"
     */
    public boolean useMinimalPoolAllocationPolicy(){
    	// Compared ignoring case, so "minimal" also selects the minimal policy. Any other value
    	// gives false.
    	if (ssptSetting.getPoolAllocationPolicy().equalsIgnoreCase("MINIMAL"))
    		return true;
    	else
    		return false;
    }
    
    /**
     * Create a setting object.
     * Set the setting object with the values form the setting file 
     * @exception SSPTInitializationException if setting file does not exist or its content is invalid.
     */
    private SSPTSettingManager( ) throws SSPTInitializationException
    {
        log.trace("SSPTSettingManager - enter");
        
        log.debug("SSPTSettingManager - looking for the configuration file");

        // Overwrites the static path on every construction. Every error message built after this
        // point cites this path.
        configurationFileName = SystemsManagement.getManager().getDataDirectory() + SSPT_CONF_FILE;

        // check if the file exists
        File configFile = new File (configurationFileName);
        if ( ! configFile.exists() ) 
        {
            // File is not found. throw exception
            String errorMsg = ExceptionMessage.formatMessage("INIT_CONF_FILE_1", configurationFileName);
            log.warn("init - "+errorMsg);
            throw new SSPTInitializationException (errorMsg);
        }

        log.debug("SSPTSettingManager - loading the configuration file");
        SSPTSettingFactory factory = new SSPTSettingFactory ( );
        factory.setPackageName("com.ibm.rdm.sspt.common.setting");

        // load configuration file into 'ssptSetting' 
        try
        {
            // The factory keeps the loaded document. The save() call below serializes that same
            // document, not the raw file.
            ssptSetting = factory.loadDocument (configurationFileName);
        }
        catch (Exception e)
        {
            String errorMsg = ExceptionMessage.formatMessage("INIT_CONF_FILE_2", configurationFileName);
            log.error("init - "+errorMsg, e);
            throw new SSPTInitializationException (errorMsg, e);

        }
        
        log.debug("SSPTSettingManager - loading the xml buffer");

        // save the setting XML in a buffer
        ByteArrayOutputStream outXMLStream = new ByteArrayOutputStream ( );
        try
        {
            // This failure is reported without the cause attached, unlike the load failure above.
            factory.save( outXMLStream );
        }
        catch (Exception e)
        {
            String errorMsg = ExceptionMessage.formatMessage("INIT_CONF_FILE_3", configurationFileName);
            log.warn("SSPTSetting:init - "+errorMsg);
            throw new SSPTInitializationException (errorMsg);
        }
        // Converted with the platform default charset.
        settingXMLBuffer = outXMLStream.toString();
        log.trace("Setting file: start--"+settingXMLBuffer+"-- end");

        // The tables are built before the identifiers are checked, so a missing list fails first
        // even when the labels are also invalid.
        if ( buildSupportedStorageTable() != 0 )
        {
            String errorMsg = ExceptionMessage.formatMessage("INIT_CONF_FILE_4", configurationFileName);
            log.warn("init - "+errorMsg);
            throw new SSPTInitializationException (errorMsg);
        }

        if ( buildSupportedFabricTable() != 0 )
        {
            String errorMsg = ExceptionMessage.formatMessage("INIT_CONF_FILE_5", configurationFileName);
            log.warn("init - "+errorMsg);
            throw new SSPTInitializationException (errorMsg);
        }
        
        log.debug("init - check that device name prefix string is valid");

        checkIdentifyer (ssptSetting.getDeviceNamePrefix(), "DeviceNamePrefix");

        log.debug("init - check that host group name string is valid");

        checkIdentifyer (ssptSetting.getHostGroupName(), "HostGroupName");

        log.debug("init - check that FabricInstallZoneName is valid");

        checkIdentifyer (ssptSetting.getFabricInstallZoneName(), "FabricInstallZoneName");

        log.debug("init - check that FabricZoneName is valid");

        checkIdentifyer (ssptSetting.getFabricZoneName(), "FabricZoneName");

        log.debug("init - check that FabricZoneSetName is valid");

        checkIdentifyer (ssptSetting.getFabricZoneSetName(), "FabricZoneSetName");

        log.debug("init - check that FabricNumberOfZones field is valid");

        checkFabricNumberOfZones ( );
        
        log.trace ("SSPTSettingManager - exit");



    }


}
