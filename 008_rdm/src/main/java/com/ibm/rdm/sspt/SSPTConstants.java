package com.ibm.rdm.sspt;

/**
 * Interface for definition of global Constants
 */
public interface SSPTConstants {
	/** factor to translate gigs to megs */
	public static final  long GB_TO_MB = 1024;
	/** Common Return Codes */
	
	/** return code: everything fine */
	public static final int RC_OK = 0;
	/** return code: Code is not recognized */
	public static final int RC_UNRECOGNIZED_COMMAND_CODE = -1;
	/** return code: something could not be found */
	public static final int RC_NOT_FOUND = -2;
	/** return code: actuator is not recognized */
	public static final int RC_UNRECOGNIZED_ACT_ID = -3;
	/** return code: no HBA for this server could be found */
	public static final int RC_SERVER_HBA_FAILED_ID = -4;
	/** return code: storage failed */
	public static final int RC_STORAGE_FAILED_ID = -5;
	/** return code: native error occurred */
	public static final int RC_NATIVE_ERROR = -6;
	/** return code: host could not be found */
	public static final int RC_HOST_NOT_FOUND = -7;
	/** return code: no more space is available */
	public static final int RC_NO_FREE_SPACE = -8;
	/** return code: already exists */
	public static final int RC_ALREADY_EXISTS = -9;
	/** return code: feature not supported/implemented */
	public static final int RC_NOT_SUPPORTED = -10;
	/** return code: port not found */
	public static final int RC_PORT_NOT_FOUND = -11;	
	/** return code: storage was not found */
	public static final int RC_STORAGE_NOT_FOUND = -12;
	/** return code: syntax of given data is incorrect/invalid */
	public static final int RC_SYNTAX_ERROR = -13;
	/** return code: switch was not found */
	public static final int RC_SWITCH_NOT_FOUND = -14;
	/** return code: result seems to be not unique */
	public static final int RC_NOT_UNIQUE = -15;
	/** return code: network specific problem */
	public static final int RC_NETWORK_PROBLEM = -16;
	/** return code: password problem */
	public static final int RC_PASSWORD_PROBLEM = -17;
	/** return code: usage problem */
	public static final int RC_USAGE_PROBLEM = -18;
	/** Support Program specific Constants */
	
	/** default storage size, unit is Gb */
	public static final int DEFAULT_LUN_SIZE = 500;
	
	/** define supported storage managers */
	public static final String SSPT_STORAGE_TYPE_FASTT = "FAStT";
	/**
	 * Name of the iSCSI storage manager type, selectable beside FAStT.
	 */
	public static final String SSPT_STORAGE_TYPE_iSCSI = "iSCSI";
	/**
	 * Name of the CIM/SMIS storage manager type.
	 */
	public static final String SSPT_STORAGE_TYPE_CIM   = "CIM/SMIS";
	
	/** policies for pool selection */
	public static final int STORAGE_POOL_MAX = 0;	
	/**
	 * Pool selection picks the smallest pool when the policy below equals this value.
	 */
	public static final int STORAGE_POOL_MIN = 1;	
	/**
	 * Active pool selection policy, fixed at compile time to STORAGE_POOL_MIN.
	 */
	public static final int STORAGE_POOL_POLICY = STORAGE_POOL_MIN;
	
	/** storage codes */
	public static final int SM_IS_BUILTIN = 1;
	/**
	 * Storage code for a director-managed storage, distinct from the built-in code 1.
	 */
	public static final int SM_IS_DIRECTOR = 2;
	
	/**
	 * Compile-time switches: as static final booleans, code guarded by them is fixed at build
	 * time, so changing one needs a rebuild of every class that reads it.
	 */
	public static final boolean simulationMode = false;
	public static final boolean iscsi_simulationMode = true;
	
	/**
	 * iSCSI support is off while FAStT support is on.
	 */
	public static final boolean iSCSI_enabled = false;
	public static final boolean FAStT_enabled = true;
	
	/** protocol to use for systems management */
	public static final int CURRENT_SYSTEMS_MANAGEMENT = 2;
	
	/** define logging areas */
	public static final int TWGRAS_LOG = 1;
	/**
	 * Logging area codes; only one of them is chosen by LOG below.
	 */
	public static final int CONSOLE_LOG = 2;
	/**
	 * Logging area code for the SSPT log.
	 */
	public static final int SSPT_LOG = 3;
	
    /**
     * Logging area used by default, here the TWGRAS log.
     */
    public static final int LOG = TWGRAS_LOG;
	
}
