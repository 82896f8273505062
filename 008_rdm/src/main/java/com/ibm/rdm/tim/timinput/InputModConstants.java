/*
 * Collects the shared constants for the image-import module. These include fully qualified class
 * names for GUI beans and the message bundle, file and directory names, command-line templates for
 * CMOS utilities, and numeric status and error codes. It also holds SQL templates with numbered
 * placeholders and the keys and header lines for a driver information file. Most members are
 * static final, but the SQL templates and several INF and directory strings are plain static
 * fields that can be reassigned, and a static initializer assigns the time-zone and INF section
 * names when the class loads. Path fragments are built with File.separator, so they follow the
 * host platform's separator.
 */
package com.ibm.rdm.tim.timinput;

import java.io.File;

/**
 * This class is used to store all the constants which will be used by various files in the module
 */
public class InputModConstants 
{
	public static final String NLS_BUNDLE				="com.ibm.rdm.tim.timinput.nls.TimInputNLS";	//to get all the NLSed strings
	public static final String IM_DBGET_IMAGETYPE		="com.ibm.rdm.tim.timinput.DBGetImageType";	//java Bean to communicate with GUI
	public static final String IM_DBGET_OSLANG			="com.ibm.rdm.tim.timinput.DBGetOSLang";	//java Bean to communicate with GUI
	public static final String IM_DBGET_OSTYPE			="com.ibm.rdm.tim.timinput.DBGetOsType";	//java Bean to communicate with GUI
	/**
	 * Unlike the other bean names, this one and the service-pack bean below sit in template
	 * subpackages rather than in the timinput package.
	 */
	public static final String IM_DBGET_WCIOSTYPE		= "com.ibm.rdm.template.wci.DBGetWCISupportedOS";	//java Bean to communicate with GUI
	public static final String IM_DBGET_DEVICEDRIVER 	= "com.ibm.rdm.tim.timinput.DBGetDeviceDriver";	//java Bean to communicate with GUI
	public static final String IM_DBGET_OEM_MFG			= "com.ibm.rdm.tim.timinput.DBGetOEM_Mfg";	//java Bean to communicate with GUI
	public static final String IM_DBGET_SPTYPE			= "com.ibm.rdm.template.wni.DBGetSPType";	//java Bean to communicate with GUI

	//Varilables related to BIOS Input Module
	public static final String[] BIOS_FLASH_TYPES={"flash2.exe", "flash.exe","phlash16.exe","IBMH8F.BAT" };
	/**
	 * Same literal as the first entry of BIOS_FLASH_TYPES, kept as its own constant so it can be
	 * referenced directly.
	 */
	public static final String LC_FLASH2_EXE ="flash2.exe";
	public static final String EC_FLASH2_EXE ="ecflash2.exe";
	public static final String LC_FLASH_BAT_FILE ="lcreflsh.bat";
	public static final String LC_CMOS_BAT_FILE="lccmos.bat";
	/**
	 * Entries have no extension, and every entry before the last contains "cmos" as a substring,
	 * with the plain "cmos" listed last; the last three names match the suffixes of the
	 * CMOS_PARM_EXE_* templates below.
	 */
	public static final String[ ] CMOS_EXE_TYPES ={"srcmos", "cmosutil", "cmosram", "cmos"};
	public static final String []BIOS_TYPES={"System BIOS", "Embedded Controller", "On-board Service Processor (BMC, ISMP)"};

	/**
	 * Extensions are stored without a leading dot, unlike DRVR_TXTMODE_LCA_EXTENSION, which
	 * includes one.
	 */
	public static final String FILE_EXTENSION_BAT ="bat";
	public static final String FILE_EXTENSION_EXE ="exe";
	public static final String FILE_EXTENSION_CMD ="cmd";
	public static final String FILE_EXTENSION_DLL ="dll";


	/**
	 * Nine file names; all are lowercase except "EA DATA. SF", which contains spaces and a dot in
	 * the middle.
	 */
	public static final String[ ] BIOS_FILE_TYPES_TO_DELETE ={"autoexec.bat", "config.sys", "msdos.sys", "command.com", "ibmbio.com", 
		"ibmdos.com", "changes.new", "EA DATA. SF", "himem.sys"};
	/**
	 * Twenty two-letter codes: "US" comes first and the other nineteen follow in alphabetical
	 * order. These differ from the language codes in DIRECTOR_LANG_SUBSTRINGS, for example "GR"
	 * here against "DE" there.
	 */
	public static final String[]  BIOS_LANG_SUBSTRINGS= {"US","BE","BR","CE","CF","DK","FR","GR","IT","JP","LA","NL","NO","PO","SF","SG","SP","SU","SV","UK"  };
	//Files to strip from the Input Package: 
	//Z*.txt	
	//readme.txt	
	//readme.res	
	//readme.war	
	//readme.jp
	public static final String[]  BIOS_UNWANTED_FILE_SUBSTRINGS= {"readme",".txt" };

	//example Y75T2624CE.BDS

	public static final String[] BIOS_TYPES_COLLECTION ={"Y", "B"}; 
	/**
	 * Consecutive codes from 0 to 7. They overlap numerically with the other int groups in this
	 * class (OS_TYPE through SP_TYPE use 0 to 4, and SINGLE_FILE is 1), so a value identifies a
	 * case only within its own group.
	 */
	public static final int BIOS_FORMAT_BASE 				=0; 
	public static final int NO_BIOSLABEL_INFO_DETECTED 		=1;
	public static final int BIOS_ALREADY_EXISTS 			=2; 
	public static final int BIOS_FORMAT_MULTI_VOLUME 		=3; 
	public static final int BIOS_FORMAT_NORMAL 				=4; 
	public static final int BIOS_MULTI_VOL_ERR_NO_FLASHFILE =5; 
	public static final int BIOS_DEFINITION_ERR				=6;
	public static final int POS_BIOS_FORMAT					=7;


	/**
	 * Name of the properties file that holds label format definitions; the two format strings
	 * below are seven and eight characters long.
	 */
	public static final String BIOS_LABEL_DEF_PROPERTIES_FILE = "FirmwareLabel.properties";
	public static final String BIOS_LABEL_DEFAULT_FORMAT = "MMLLVVA";
	/**
	 * Identical to the default format except for one extra trailing "A".
	 */
	public static final String BIOS_LABEL_NXT_DEFAULT_FORMAT = "MMLLVVAA";

	//Variables related to CMOS gui

	public static final String  CMOS_PARM_LCCMOS_BAT	= "%CMOSFILE%" ; 
	/**
	 * Each CMOS template carries the %CMOSFILE% placeholder token, which stands for the CMOS file
	 * to be passed to the utility; this one places it before fixed switches.
	 */
	public static final String CMOS_PARM_EXE				= "%CMOSFILE% /UPDATE /NOREBOOT /QUIET" ;
	/**
	 * Same text as CMOS_PARM_EXE_CMOS, so both utilities receive identical arguments.
	 */
	public static final String CMOS_PARM_EXE_CMOSUTIL 	="/R %CMOSFILE%" ; 
	/**
	 * Note the space after "/LOAD:", which stays part of the template.
	 */
	public static final String CMOS_PARM_EXE_CMOSRAM 	= "/LOAD: %CMOSFILE%" ;
	public static final String CMOS_PARM_EXE_CMOS 		= "/R %CMOSFILE%"; 
	

	/**
	 * Selector codes running consecutively from 0 to 4.
	 */
	public static final int OS_TYPE	=0; 
	public static final int IMAGE_TYPE=1; 
	public static final int OS_LANG =2; 
	public static final int APP_DIRECTOR =3; 
	public static final int SP_TYPE =4; 
	
	//type of the file selected during import
	public static final int SINGLE_FILE  	= 1 ;
	/**
	 * File and directory selections are coded as 1 and 2, so 0 matches neither.
	 */
	public static final int DIRECTORY 	 	= 2 ;

	// for new service pack module

	public static final String W2K_SERVICEPACK 			="Windows 2000";
	public static final String WXP_SERVICEPACK 			="Windows XP";
	public static final String DNET_SERVICEPACK			=".Net";
	/**
	 * The digit in each title matches the int constant of the same pack number below.
	 */
	public static final String W2K_SERVICEPACK_1_TITLE 	="Windows 2000 Service Pack 1";
	public static final String W2K_SERVICEPACK_2_TITLE 	="Windows 2000 Service Pack 2";
	public static final String W2K_SERVICEPACK_3_TITLE 	="Windows 2000 Service Pack 3";
	public static final String W2K_SERVICEPACK_4_TITLE	="Windows 2000 Service Pack 4";

	public static final int W2K_SERVICEPACK_1			=1;
	public static final int W2K_SERVICEPACK_2			=2;
	public static final int W2K_SERVICEPACK_3			=3;
	public static final int W2K_SERVICEPACK_4			=4;

	/**
	 * Holds the pack numbers in ascending order, so index i holds pack i+1; for example, index 2
	 * gives 3.
	 */
	public static final int [] W2K_SERVICEPACKS = {W2K_SERVICEPACK_1,W2K_SERVICEPACK_2,W2K_SERVICEPACK_3, W2K_SERVICEPACK_4};

	/**
	 * Instance field rather than static, so it can be read only through an object of this class;
	 * the value is a string, not an int.
	 */
	public final String W2K_SP3_GER_LANG_VALUE 			= "7";	//value stored in hklm key for Ger service pack.
	public final String W2K_SP3_ENG_LANG_VALUE 			= "9";	//value stored in hklm key for EN service pack.

	//Variables related to Insertion queries
	 public static String INSERT_BIOSIMAGE_STATEMENT =   
	 	"INSERT INTO BiosImage VALUES ( %1,  %2, '%3','%4', '%5','%6','%7' )";
	 /**
	  * Templates use positional placeholders %1 to %n. Quoted placeholders take string columns and
	  * unquoted ones take numeric values. Because VALUES has no column list, the placeholder order
	  * must match the table's column order; for example, CmosImage takes six values, where %3 and
	  * %4 are quoted and %5 and %6 are not.
	  */
	 public static String INSERT_CMOSIMAGE_STATEMENT =   
	 	"INSERT INTO CmosImage VALUES ( %1,  %2, '%3','%4', %5,%6 )";
	 public static String INSERT_WNIIMAGE_STATEMENT =   
	 	"INSERT INTO WniImage VALUES ( %1,  %2, %3,%4,'%5' )";
	 public static String INSERT_WCIIMAGE_STATEMENT =   
	 	"INSERT INTO DonorImage VALUES ( %1,  %2, %3,%4,'%5',%6 )";
	public static String INSERT_LNIIMAGE_STATEMENT =   
	 	"INSERT INTO LniImage VALUES ( %1,  %2,  %3,  '%4'  )";
	public static String INSERT_TIME_ZONE_STATEMENT =   
	 	"INSERT INTO OSTimeZone VALUES ( %1,  %2,  %3,'%4' )";
	/**
	 * Eight placeholders, the highest count here, so no template has a two-digit placeholder such
	 * as %10 that could be confused with %1.
	 */
	public static String INSERT_DRIVER_STATEMENT = 
		"INSERT INTO DeviceDrivers VALUES (%1,'%2','%3','%4',%5,'%6','%7',%8)";
	public static String INSERT_TXTDRIVER_STATEMENT =
		"INSERT INTO TextModeDriver VALUES ( %1,'%2','%3', %4,'%5','%6', %7, '%8'  )";
	public static String INSERT_TXTMODEPCIID_STATEMENT =
		"INSERT INTO TextModePciId VALUES ( %1,'%2','%3','%4', %5 )";
	public static String INSERT_DRIVER_MFG_STATEMENT =
		"INSERT INTO DriverMfg VALUES (%1,'%2')";
	public static String INSERT_RETAIL_STATEMENT =
		"INSERT INTO TextModeRetailDrivers VALUES ('%1','%2',%3 )";
	/**
	 * Ends with "= " so that an id can be appended directly; the next three templates end the same
	 * way, some without the trailing space.
	 */
	public static String SELECT_DRV_MFG_FR_DEVICEDRIVER_DB =
		"Select DriverMfg from DeviceDrivers where id = ";
	public static String DELETE_FR_DEVICEDRIVER_DB_PRIME_ID =
		"Delete from DeviceDrivers where id = ";
	public static String SELECT_FROM_DEVICEDRIVER_DB_WHERE_DRV_MFGID =
		"Select * from DeviceDrivers where DriverMfg =";
	public static String DELETE_FROM_DRIVER_MFG_DB_MFGID =
		"Delete from DriverMfg where id =";
	/**
	 * Quotes the version value but leaves the numeric id unquoted.
	 */
	public static String UPDATE_VERSION_ID = 
		"update TextModeDriver set version = '%1' where id=%2";
    /**
     * Drops the numeric level column from BiosImage, while the next statement adds an ASCII
     * version column of at most ten characters.
     */
    public static String REMOVE_BIOS_IMAGE_TABLE_NUMERICLEVEL = 
    	"Alter table BiosImage Drop biosNumericLevel";
    public static String ADD_BIOSASCII_LEVEL_COLUMN = 
    	"alter table BiosImage add biosASCIIVersion VARCHAR(10)";
    /**
     * Writes the column that ADD_BIOSASCII_LEVEL_COLUMN creates, so it can succeed only after that
     * column exists.
     */
    public static String UPDATE_BIOS_ASCII_VERSION =
    	"Update BiosImage Set biosASCIIVersion ='%1'  where id =%2";
    public static String SELECT_ALL_FROM_BIOS_IMAGE_TABLE = "Select * from BiosImage";
    /**
     * Takes the image id through %1 rather than by appending text to the end of the string.
     */
    public static String SELECT_BIOSLEVEL_FROM_CMOS_IMAGE_TABLE_ =
    	"Select biosLevel from CmosImage where rdmImageId = %1";
    /**
     * Quotes the machine type and leaves the image id numeric.
     */
    public static String UPDATE_MACHINETYPE_IN_DONORIMAGE =
    	"update DonorImage set  machineType= '%1' where rdmImageId=%2";

	//Varilables relate to LNI Input Module
    public static final int MAX_ALPHA					= 26;
    public static final int MAX_OSTYPE					= 32; // the size of the array for OSType e.g. W2K = 1 XP = 2

	//Variable for W2K - TimeZone
	public static  String TIMEZONE_HIVESFT_INF ;
	/**
	 * These fields have no initializer and are not final; they get their values in the static
	 * block below.
	 */
	public static  String TIMEZONE_DESC_SEARCH_STRING;
	public static  String TIMEZONE_DISPLAY_DESC_SRCH_STR;
	public static String TIMEZONE_INDEX_DESC_SRCH_STR;
	public static String TIMEZONE_SECTION_TITLE;

    //Variables related to drivers
	public static String W2K_SECTION_VERSION;
	public static String W2K_SECTION_STRINGS;
	public static String W2K_SECTION_MFG;

    /**
     * Runs once when the class is initialized, which happens before any other class can read these
     * static fields, so outside readers never see them unassigned.
     */
    static
    {
        TIMEZONE_HIVESFT_INF                =   "HIVESFT.inf";
        // The doubled backslashes in the source give single backslashes in the runtime string.
        TIMEZONE_DESC_SEARCH_STRING         =   "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Time Zones";
        TIMEZONE_DISPLAY_DESC_SRCH_STR      =   "Display";
        // Includes literal double quotes, so the value is "Index" with its quotes.
        TIMEZONE_INDEX_DESC_SRCH_STR        =   "\"Index\"";
        TIMEZONE_SECTION_TITLE              =   "AddReg";
	    W2K_SECTION_VERSION                 =   "Version";
	    W2K_SECTION_STRINGS                 =   "Strings";
	    W2K_SECTION_MFG                     =   "Manufacturer";
    }

    /**
     * Key names read from the Version section of a driver INF file, assuming the Version value
     * above names that section.
     */
    public static String W2K_DRVR_INFKEY_CLASS       = "Class";
    public static String W2K_DRVR_INFKEY_VERSION     = "DriverVer";
    public static String W2K_DRVR_INFKEY_PROVIDER    = "Provider";
    public static String W2K_DRVR_INFKEY_CLASSGUID   = "ClassGUID";

    //list of supported device class
    public static String [] INF_CLASS_SUPPORTED = { "Net", 
                                                    "System",
                                                    "Display",
                                                    "Audio"
	                                              };

   /**
    * Not final and starts at 0, so it has no OS bit set until something assigns it.
    */
   public static int OS_TYPE_DRVR_MASK              			= 0; // mask for supported operating system.
    public static int WNI_TEMPLATE                             = 14;


    /**
     * Single-bit flags that can be combined with OR; for example, WIN2K | DNET gives 0x0005.
     */
    public static final int WIN2K   						= 0x0001;
    public static final int WINXP   						= 0x0002;
    public static final int DNET	 						= 0x0004;
    /**
     * Lists the three flags in ascending bit order.
     */
    public static final int [] DRIVER_OS 					= {WIN2K,WINXP,DNET};

    /**
     * These numbers equal the WIN2K, WINXP and DNET flag values.
     */
    public static final int W2K_DRVER  						= 1 ;
    public static final int XP_DRVER   						= 2 ;
    public static final int DOT_NET_DRVER			        = 4 ;

    public static final int MAX_DRVR_DESCRIPTION_ARRAY_SIZE 	= 1 ;
    /**
     * The same file name in lower and upper case, so both spellings can be tried on case-sensitive
     * file systems.
     */
    public static final String DRVR_TEXTMODE_SETUP_FILE     	= "txtsetup.oem";
    public static final String DRVR_ALT1_TEXTMODE_SETUP_FILE    = "TXTSETUP.OEM";
    public static final String [] DRVR_TEXTMODE_KNOWN_SECTION 	= { "Disks", "Defaults", "scsi" };

    /**
     * Section headers are stored with their square brackets, unlike DRVR_INF_FILE_SECT_TXTMODE and
     * DRVR_INF_FILE_SECT_PNP.
     */
    public static final String DRVR_TXTMODE_LCA_SECTN_MASSTORAGE = "[MassStorageDrivers]";
    public static final String DRVR_TXTMODE_LCA_SECTN_COMPUTER	= "[Unattended]";
    public static final String DRVR_TXTMODE_LCA_SECTN_OEMBOOTFILES	= "[OEMBootFiles]";

    /**
     * The escaped quotes produce the runtime line "IDE CD-ROM (ATAPI 1.2)/PCI IDE
     * Controller"="RETAIL".
     */
    public static final String DRVR_TXTMODE_LCA_LINE1		    = "\"IDE CD-ROM (ATAPI 1.2)/PCI IDE Controller\"=\"RETAIL\"";
    /**
     * Only the value part, =\"OEM\" with its quotes, intended to follow a key name.
     */
    public static final String DRVR_TXTMODE_LCA_LN2_VALUE	    = "=\"OEM\"";

    public static final String DRVR_TXTMODE_LCA_LN1_KEY		    = "ComputerType = ";
    public static final String DRVR_TXTMODE_LCA_LN3_VALUE	    = ", OEM";
    /**
     * Starts with a separator so it can follow a base directory; on Windows the runtime value is
     * \LCA.
     */
    public static final String DRVR_TXTMODE_LCA_PATH		    = File.separator + "LCA";
    public static final String DRVR_TXTMODE_LCA_EXTENSION	    = ".lca";
    /**
     * Two-character filler string "00".
     */
    public static final String DRVR_TXTMODE_LCA_FILE_FILLER	    = "00";

    public static final String DRVR_TXTMODE_BACKUP_NAME		    = "txtsetup.bkp";
    public static final String DRVR_TXTMODE_XPFILE_NAME		    = "txtsetup.xp";
    public static final String DRVR_INF_FILE_RECORD		    	= "drvRecord.inf";

    public static final String DRVR_INF_FILE_SECT_TXTMODE 	    = "TEXTMODE";
    public static final String DRVR_INF_FILE_SECT_PNP			= "PNP";

    /**
     * Bracketed header forms of the TEXTMODE and PNP section names defined just above.
     */
    public static final String DRVR_INF_TEXTMODE_SECTION		= "[TEXTMODE]";
    public static final String DRVR_INF_PNP_SECTION				= "[PNP]";

    /**
     * One archive name per OS, paired with the OS folder names w2k, dnet and xp defined below.
     */
    public static final String DRVR_TXTMODE_JARNAME_W2K			= "w2ktxtm.zip";
    public static final String DRVR_TXTMODE_JARNAME_NET			= "dnettxtm.zip";
    public static final String DRVR_TXTMODE_JARNAME_XP			= "xptxtm.zip";

    public static final String DRVR_PNP_JARNAME_W2K				= "w2kpnp.zip";
    public static final String DRVR_PNP_JARNAME_XP				= "xppnp.zip";
    public static final String DRVR_PNP_JARNAME_NET			    = "dnetpnp.zip";

    public static final String DRVR_TXTMODE_LCA_JARNAME			= "lca.zip";

    public static final String DRVR_TXTMODE_REPLACE_DLL	   		= "driver";
    /**
     * Has an opening bracket but no closing one, so the rest of the section name and "]" must
     * follow.
     */
    public static final String DRVR_TXTMODE_ADD_CONFIG_SECT		= "[Config.";
    public static final String DRVR_PNP_HIVESFT					= "hivesft.inf";

    public static final String HAL_PROPERTIES_FILE		        =   "hal.properties";

    /**
     * Each fragment starts with a separator. On Windows, joining a root with DRVR_LOCAL_DIR,
     * DRVR_LOCAL_TXTMODE and DRVR_LOCAL_TXTMODE_XP gives root\local\textmode\xp.
     */
    public static final String DRVR_LOCAL_DIR					= File.separator + "local";
    public static final String DRVR_LOCAL_W32DRIVERS			= File.separator+ "W32drivers";
    public static final String DRIVER_ALTERNATIVE_PATH          = File.separator+"drvimport";
    public static final String DRVR_LOCAL_TXTMODE		    	= File.separator + "textmode";
    public static final String DRVR_LOCAL_TXTMODE_W2K	    	= File.separator + "w2k";
    public static final String DRVR_LOCAL_TXTMODE_NET     		= File.separator + "dnet";
    public static final String DRVR_LOCAL_TXTMODE_XP			= File.separator + "xp";
    public static final String DRVR_LOCAL_PNP				    = File.separator + "drv";
    public static final String DRVR_REPOSITORY_IMAGE			= File.separator + "drivers";
    public static final String DRVR_REPOSITORY_HAL_IMAGEDIR 	= File.separator + "wnihal";
    public static final String DRVR_LOCAL_HIVES					= File.separator + "wnihives";

    /**
     * Several of these literals contain accented characters, so they come out correctly only if
     * javac reads the source with its actual encoding.
     */
    public static final String WNI_FRENCH_XP_PROF_PRODUCT		= "Windows XP Professionnel";
    public static final String WNI_FRENCH_W2K_PROF_PRODUCT		= "Windows 2000 Professionnel";
    public static final String WNI_FRENCH_LOCALIZATION     		= "Français";
    public static final String WNI_ITALIAN_LOCALIZATION			= "Italiano";
    public static final String WNI_FINLAND_LOCALIZATION			= "Finnish";
    public static final String WNI_PORTUGUESE_LOCALIZATION 		= "Português";
    public static final String WNI_SPANISH_LOCALIZATION 		= "Español";

    //Variables related to LNI Input Module

    public static final int WNI_OSLANG_EN					= 1;
    public static final int WNI_OSLANG_JA					= 13;//japanese
    public static final int WNI_OSLANG_KO					= 14;//korean
    public static final int WNI_OSLANG_CHN					= 15;//chinese simplified
    public static final int WNI_OSLANG_CHNTW				= 16;//chinese taiwan

    //Variables related to INF Input Module

    public static final int BASE_ERR_NOTVALID					= 100;//Not valid 

    /**
     * Codes 101 to 117 follow BASE_ERR_NOTVALID at 100, and the BIOS codes below continue at 118
     * to 120, so all of these error codes are distinct.
     */
    public static final int DEV_ERR_ALREADY_EXISTS					= 101;//Driver already exists.
    public static final int DEV_ERR_DIR_EXCEDED						= 102;//Directory exceeded char limit.
    public static final int DEV_NOT_ENOUGH_FREE_SPACE				= 103;//Not enough free space. 
    public static final int DEV_ERR_CANNOT_VERIFY_SRC_FILE			= 104;//Cannot verify WNI disk.
    public static final int DEV_ERR_DUP_DRVR_OF_SAME_OS				= 105;//Conflict device driver.
    public static final int DEV_ERR_GENERIC_ERROR					= 106;//Generic error message
    public static final int DEV_ERR__DUPLICATE_SUPPORTED_PCIIDS		= 107;//Duplicate supported dev pciids
    public static final int DEV_ERR_DUP_DRVR_DUP_PCIID_NO_DESC		= 108;//Duplicate device driver.
    /**
     * This code and the four after it have no inline description.
     */
    public static final int DEV_ERR_COMMUNICATING_WITH_SERVER		= 109; 
    public static final int DEV_ERR_EXCEPTION_ENCOUNTERED			= 110; 
    public static final int DEV_ERR_COPYFILES_FAILED				= 111; 
    public static final int DEV_ERR_UPDATE_DB_FAILED				= 112; 
    public static final int DEV_ERR_DIR_NOT_FOUND					= 113; 
    public static final int DEV_CANNOT_DELETE_DRIVER_DESC_N_VALID	= 114;//Can not delete this driver.
    public static final int DEV_DELETE_EXISTING_DRIVER				= 115;//Do you want to replace this?
    public static final int DEV_MORE_ERR							= 116;
    public static final int DEV_ERR_UNABLE_TO_REMOVE_DUP_DRVR_ON_SRVR = 117;

    //Error related to BIOS, DIAGNOSTICS and CMOS  

    public static final int BIOS_ERR_CANNT_FIND_MOUNTING_DEVICE	    = 118;
    /**
     * Continues the shared error-code sequence after 118.
     */
    public static final int BIOS_ERR_CANNT_GET_DRV_LETTER_IN_MTOOLS_CONF = 119;
    public static final int BIOS_ERR_CANNT_UMOUNT					= 120;

    // Following are the parameters for the Directory Input Module
    public static String DIRECTOR_MAIN_WIN32 					    =   "director" + File.separator + "win32" + File.separator+"install" ;
    /**
     * Starts with a separator so it can be appended to DIRECTOR_MAIN_WIN32.
     */
    public static String DIRECTOR_SUBDIR_WIN32					    =   File.separator + "files" ;
    public static String DIRECTOR_UMSE_Zfile		                =   "data.z";
    public static String DIRECTOR_UMSE_DIR			                =   "umse";
    public static String DIRECTOR_UMSE_WIN_DIR  	                =   "win";

	/**
	 * Each row pairs a code at index 0 with an English name at index 1; for example, row 7 gives
	 * "ZH_CN" and "Chinese Simplified".
	 */
	public static final String[ ][ ] DIRECTOR_LANG_SUBSTRINGS =   
	{{"EN","English"},{"FR","French"},{"DE","German"},
			{"IT","Italian"},{"JA","Japanese"},{"ES","Spanish"},
			{"KO","Korean"},{"ZH_CN","Chinese Simplified"},
			{"ZH_TW","Chinese Traditional"}
	};

	// list of device drivers import package types
    public static final String [] DRIVERS_IMPORT_PACKAGE_TYPES = {"Update Express", "Server Guide", "Other"};


    //constants for creating drvinfo.ini file
    public static final String DRV_INFO_FILENAME			= "DrvInfo.ini";
    /**
     * Upper bound of 40 characters set aside for the installation mode value.
     */
    public static final int MAX_CHAR						= 40;  // to accomodate as much charcters for InstallationMode
    /**
     * First of three fixed header lines for the driver information file, before the section
     * header.
     */
    public static final String DRV_HEADER_LN1				= "Driver Information File";
    public static final String DRV_HEADER_LN2				= "Generated by Remote Deployment Manager";
    public static final String DRV_HEADER_LN3				= "(C) Copyright Example Corp.  2004 All rights reserved.";
    /**
     * Bracketed header for the twelve key prefixes below, each ending in " = " so that its value
     * follows on the same line.
     */
    public static final String DRV_SECTION					= "[Driver Information]";
    public static final String Drv_SECT_LN1					= "Installation Mode = ";
    public static final String Drv_SECT_LN2					= "Path = ";
    public static final String Drv_SECT_LN3					= "Parameters = ";
    public static final String Drv_SECT_LN4					= "Automatically Reboots = ";
    public static final String Drv_SECT_LN5					= "Reboot Required = ";
    public static final String Drv_SECT_LN6					= "Time Delay After = ";
    public static final String Drv_SECT_LN7					= "PCIVenDevId = ";
    public static final String Drv_SECT_LN8					= "Order Before = ";
    public static final String Drv_SECT_LN9					= "Supported Systems = ";
    public static final String Drv_SECT_LN10				= "Unsupported Systems = ";
    public static final String Drv_SECT_LN11				= "Supported Locales = ";
    public static final String Drv_SECT_LN12				= "Unsupported Locales = ";


	}
