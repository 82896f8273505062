/*
 * Declares the constants shared by the import/export tool: a bundle name, a default file pattern,
 * label strings, and two-column tables whose rows pair a label with a dotted TABLE.ATTRIBUTE key.
 * Each inventory group (NIC, BIOS, firmware, CPU, storage, PCI, network, RAID, info, user,
 * personalization, fibre) has a table, an int count, and an empty RDM* array sized as table length
 * times that same count. LCCMSystemHeader is a flat record of labels, most of them paired with an
 * empty key. Every field is implicitly public static final because it sits in an interface. The
 * int and String constants are compile-time constants inlined into callers, while the arrays are
 * single shared objects whose elements stay writable.
 */
package com.ibm.rdm.tools.impexp;

/**
 * ImportExportConst interface provides constant to print multiple adapter.
 **/
public interface ImportExportConst
{

    /*
     * Shared Value
     */
    // Template Bundle Location
    public static final String TEMPLATE_BUNDLE = "com.ibm.rdm.importexport.nls.ImpexpNLS";
    /**
     * The value is a wildcard pattern, not a bare extension: it starts with "*.", so code that
     * needs only the suffix has to drop those two leading characters.
     */
    public static final String DEFAULT_FILE_EXTENTION = "*.txt";

    /**
     * System Header Element
     *
     */
    public static final String Valid     = "Valid";
    /**
     * Each system label becomes the first column of a row in both RDMSystemHeader and
     * SystemHeader. In both, the Valid row is paired with an empty key rather than an attribute.
     */
    public static final String HostName  = "System Name";
    public static final String SysMfctr  = "System Manufacturer";
    public static final String SysProd   = "System Product";
    public static final String SysVersion= "System Model";
    public static final String SysSerial = "System Serial";
    public static final String SysUUID   = "System UUID";
    public static final String SysMemSize= "System MemSize";

    /**
     * BIOS Header Element
     *
     */
    public static final String BiosIndex = "Bios Index#";
    /**
     * The BIOS, firmware, CPU and PCI labels end in '#', unlike the system, storage, NIC and
     * network labels. Any comparison against these strings must include that trailing character
     * exactly as written.
     */
    public static final String BiosVersion= "Bios Version#";
    public static final String BiosDate  = "Bios Date#";
    public static final String BiosMfctr = "Bios Mfctr#";
    public static final String BiosSMVer = "Bios SM Version#";

    /**
     * Firmware Header Element
     * 
     */
    public static final String FirmName  = "Firmware Name#";
    public static final String FirmMfctr = "Firmware Mfctr#";
    public static final String FirmDesc  = "Firmware Desc#";
    public static final String FirmVersion = "Firmware Version#";
    public static final String FirmBuildNum = "Firmware BuildNum#";

    /**
     * Planar Type
     **/
    public static final String PlanSerial = "Planar Serial";
    public static final String PlanType = "Planar Type";

    /**
     * CPU Header Element
     *
     */
    public static final String CPUIndex  = "CPU Index#";
    public static final String CPUType   = "CPU Type#";
    public static final String CPUFam    = "CPU Family#";
    public static final String CPUVer    = "CPU Version#";
    public static final String CPUCurSpeed = "CPU Speed#";

    /**
     * Storage Header Element
     */
    public static final String HDDType   = "HDD Type";
    /**
     * StorageHeader lists HDDType before HDDIndex. Row order in each table follows the array
     * literal, not the order in which these label constants are declared.
     */
    public static final String HDDIndex  = "HDD Index";
    public static final String HDDSize   = "HDD Size";

    /**
     * PCI Header Element
     */
    public static final String PCIConfig   = "PCI Config";
    /**
     * PCIHeader orders its rows bus, slot, device, type, class, so type comes ahead of class even
     * though PCIClass is declared first here.
     */
    public static final String PCIBus    = "PCI Bus#";
    public static final String PCISlot   = "PCI Slot#";
    public static final String PCIDev    = "PCI Dev#";
    public static final String PCIClass  = "PCI Class Code#";
    public static final String PCIType   = "PCI Type#";
    public static final String PCIVendorID  = "PCI Vendor ID#";
    public static final String PCIDevID     = "PCI Device ID#";
    public static final String PCISubSysID = "PCI SubSys ID#";
    public static final String PCISubVendID = "PCI SubVend ID#";

    /**
     * NIC Header Element
     */
    public static final String AdapIndex = "NIC Index";
    public static final String AdapType  = "NIC Adapter";
    public static final String MacAddr   = "NIC Mac Address";

    /**
     * Network Header Element
     */
    public static final String IPIndex   = "NW IP Index";
    public static final String IPAddr    = "NW IP Address";
    public static final String SubnetMask= "NW Subnet Mask";
    public static final String DefGateway= "NW Default Gateway";

    /**
     * UMS_SRCONTROLLER Header Element
     * **/
    public static final String DevIndex    = "Raid DevIndex";
    /**
     * The controller, disk and logical-drive labels all begin with "Raid ". Their keys are built
     * as a table-name literal plus a ".Attribute" literal, which the compiler folds into one
     * constant string.
     */
    public static final String Model    = "Raid Model";
    public static final String BIOSVer        = "Raid Bios";
    public static final String FirmVer        = "Raid FirmVer";

    /**
     *
     * UMS_SRDISKDRIVES Header ELement
     **/
    public static final String DeviceID = "Raid DevID";
    public static final String ChannelID = "Raid ChanID";
    public static final String CtrlID           = "Raid CtrlID";
    public static final String Capacity       = "Raid Cap";

    /**
     *
     * UMS_SRLOGICALDRIVE Header ELement
     **/
    public static final String LogDrvID = "Raid LogDrvID";
    /**
     * LogCtrlID ("Raid LogCtrlID") and the disk group's CtrlID ("Raid CtrlID") are distinct
     * labels, though each maps to a ControllerID attribute in a different table.
     */
    public static final String LogCtrlID = "Raid LogCtrlID";
    public static final String LogRAIDLevel           = "Raid LogLevel";
    public static final String LogDataSpace = "Raid LogDataSpace";
    public static final String LogArrayID       = "Raid LogArrayID";

    /**
     * Information Header Element
     */
    public static final String ParmName = "Parm Name";
    /**
     * These two labels form InfoHeader, which pairs them with the RDM_INFO parameter name and
     * value keys.
     */
    public static final String ParmValue= "Parm Value";

    /**
     * UMS_USER Header Element
     */
    public static final String AIAName      = "AIAName";
    public static final String AIAPhone     = "AIAPhone";
    /**
     * The label text is "AIADept", not the constant's name, so anything matching on the label must
     * use that value.
     */
    public static final String AIDept    = "AIADept";
    public static final String AIAPosition  = "AIAPosition";
    public static final String AIALoc       = "AIALoc";

    /**
     * UMS_PERSONALIZATION Header Element
     */
    public static final String PersonLabel1 = "PersonalizedLabel1";
    /**
     * The labels and data strings are declared in two blocks, but UmsPersonHeader interleaves
     * them, so label N is immediately followed by data N in the table.
     */
    public static final String PersonLabel2 = "PersonalizedLabel2";
    public static final String PersonLabel3 = "PersonalizedLabel3";
    public static final String PersonLabel4 = "PersonalizedLabel4";
    public static final String PersonLabel5 = "PersonalizedLabel5";
    public static final String PersonData1 = "PersonalizedData1";
    public static final String PersonData2 = "PersonalizedData2";
    public static final String PersonData3 = "PersonalizedData3";
    public static final String PersonData4 = "PersonalizedData4";
    public static final String PersonData5 = "PersonalizedData5";
    

    /**
     * TWG Fibre Adapter Header Element
     */
    
    public static final String FibreModel      = "Fibre Model";
    /**
     * Each fibre label maps to a TWG_FIBRE_ADAPTER attribute with mixed-case names.
     * FibreAdapterHeader keeps these eleven in declaration order.
     */
    public static final String FibreManufacturer     = "Fibre Manufacturer";
    public static final String FibreFirmwareVer    = "Fibre Firmware Version";
    public static final String FibreDriverVer = "Fibre Driver Version";
    public static final String FibreIOAddress       = "Fibre IOAddress";
    public static final String FibreNodeWWN      = "Fibre NodeWWN";
    public static final String FibrePortWWN     = "Fibre PortWWN";
    public static final String FibreBootStat  = "Fibre BootStatus";
    public static final String FibreBootWWN       = "Fibre BootWWN";
    public static final String FibreBootLUN      = "Fibre BootLUN";
    public static final String FibreFabricName      = "Fibre FabricName";
    
    /**
     *  System (HardWare)
     **/
    public static final String[][] RDMSystemHeader = {
        {  Valid,"" },
        {  HostName,"TWG_MANAGED_OBJECT.LABEL.0" }, // SYSTEM ATTR
        {  SysMfctr, "TWG_COMPONENT_ID.MANUFACTURER.0"},
        {  SysProd,  "TWG_COMPONENT_ID.PRODUCT.0"},
        {  SysSerial,"TWG_COMPONENT_ID.SERIAL_NUMBER.0"},
        {  SysUUID,"TWG_COMPONENT_ID.UUID.0" },
        {  SysMemSize,"TWG_INSTALLED_MEMORY.PHYSICAL_MEMORY_KB.0" }
    };

    /**
     *  System (HardWare)
     **/
    public static final String[][] SystemHeader = {
        {  Valid,"" },
        {  HostName,"TWG_MANAGED_OBJECT.LABEL" }, // SYSTEM ATTR
        {  SysMfctr, "TWG_COMPONENT_ID.MANUFACTURER"},
        {  SysProd,  "TWG_COMPONENT_ID.PRODUCT"},
        {  SysSerial,"TWG_COMPONENT_ID.SERIAL_NUMBER"},
        {  SysUUID,"TWG_COMPONENT_ID.UUID" },
        {  SysMemSize,"TWG_INSTALLED_MEMORY.PHYSICAL_MEMORY_KB" }
    };
    /**
     * The field has no final keyword, but as an interface field it is implicitly final, so it
     * cannot be reassigned. It is a compile-time constant copied into every class that reads it,
     * so a change needs those classes recompiled. No empty RDM* array is sized from it, and
     * RDMSystemHeader above is already filled, with keys ending in ".0" where SystemHeader's keys
     * have no suffix.
     */
    public static int systemSize = 1;

    /**
     *  NIC (HardWare)
     **/
    public static final String[][] NICHeader = {
        { AdapIndex,   "TWG_NETWORK_ADAPTER.ADAPTER_INDEX" },
        { AdapType,"TWG_NETWORK_ADAPTER.ADAPTER_TYPE" },
        { MacAddr,   "TWG_NETWORK_ADAPTER.MAC_ADDRESS" }
    };
    /**
     * NICHeader has 3 rows, so RDMNICHeader below has NICHeader.length*8 = 24 rows. The 8 there is
     * written as a literal rather than read from nicSize, so changing one does not change the
     * other.
     */
    public static int nicSize = 8;


    /**
     *  BIOS (HardWare)
     **/
    public static final String[][] BiosHeader = {
        { BiosIndex, "TWG_SYSTEM_BIOS.BIOS_INDEX" },
        { BiosMfctr,"TWG_SYSTEM_BIOS.BIOS_MANUFACTURER" },
        { BiosVersion,"TWG_SYSTEM_BIOS.BIOS_VERSION" },
        { BiosDate,  "TWG_SYSTEM_BIOS.BIOS_RELEASE_DATE" },
        { BiosSMVer, "TWG_SYSTEM_BIOS.BIOS_SM_VERSION" }
    };
    /**
     * BiosHeader has 5 rows and the count is 5, so RDMBiosHeader holds 5 × 5 = 25 rows.
     */
    public static int biosSize = 5;

    /**
     *  Firmware (HardWare)
     **/
    public static final String[][] FirmwareHeader = {
        { FirmName, "UMS_FIRMWARE.Name" },
        { FirmMfctr, "UMS_FIRMWARE.Manufacturer" },
        { FirmDesc,  "UMS_FIRMWARE.Description"},
        { FirmVersion,  "UMS_FIRMWARE.Version"},
        { FirmBuildNum, "UMS_FIRMWARE.BuildNumber"}
    };

    /**
     * FirmwareHeader draws from the UMS_FIRMWARE table, whose attributes are mixed-case. Its 5
     * rows times a count of 8 give RDMFirmwareHeader 40 rows.
     */
    public static int firmwareSize = 8;

    /**
     *  CPU (HardWare)
     **/
    public static final String[][] CPUHeader = {
        { CPUIndex, "TWG_PROCESSOR.PROCESSOR_INDEX" },
        { CPUType ,"TWG_PROCESSOR.PROCESSOR_TYPE" },
        { CPUFam,  "TWG_PROCESSOR.FAMILY"},
        { CPUVer,  "TWG_PROCESSOR.VERSION"},
        { CPUCurSpeed, "TWG_PROCESSOR.CURRENT_SPEED"}
    };
    /**
     * CPUHeader has 5 rows, so with 32 per group RDMCPUHeader is sized to 160 rows.
     */
    public static int cpuSize = 32;

    /**
     *  Storage (HardWare)
     **/
    public static final String[][] StorageHeader = {
        { HDDType, "TWG_DISK.DISK_TYPE" },
        { HDDIndex, "TWG_DISK.DISK_INDEX" },
        { HDDSize,  "TWG_DISK.DISK_TOTAL_SIZE_KB"}
    };
    /**
     * StorageHeader has 3 rows, and 3 × 32 gives RDMStorageHeader 96 rows.
     */
    public static int storageSize = 32;

    /**
     *  PCI (HardWare)
     **/
    public static final String[][] PCIHeader = {
        { PCIBus,     "TWG_PCI_DEVICE.PCI_BUS_NUMBER" },
        { PCISlot,    "TWG_PCI_DEVICE.PCI_SLOT_NUMBER" },
        { PCIDev,     "TWG_PCI_DEVICE.PCI_DEVICE_NUMBER" },
        { PCIType,    "TWG_PCI_DEVICE.PCI_TYPE" },
        { PCIClass,   "TWG_PCI_DEVICE.CLASS_CODE" },
        { PCIVendorID,    "TWG_PCI_DEVICE.VENDOR_ID" },
        { PCIDevID,   "TWG_PCI_DEVICE.DEVICE_ID" },
        { PCISubSysID, "TWG_PCI_DEVICE.SUBSYSTEMID" },
        { PCISubVendID, "TWG_PCI_DEVICE.SUBVENDORID" }
    };
    /**
     * PCIHeader has 9 rows, and 9 × 16 gives RDMPCIHeader 144 rows.
     */
    public static int pciSize = 16;

    /**
     *  Network (HardWare)
     **/
    public static final String[][] NetHeader = {
        { IPIndex,   "TWG_IP_ADDRESS.IP_INDEX" },
        { IPAddr,    "TWG_IP_ADDRESS.IP_ADDRESS" },
        { SubnetMask,"TWG_IP_ADDRESS.SUBNET_MASK" },
        { DefGateway,"TWG_IP_ADDRESS.DEFAULT_GATEWAY" }
    };
    /**
     * NetHeader has 4 rows, and 4 × 8 gives RDMNetHeader 32 rows.
     */
    public static int netSize    = 8;

    /**
     *  UMS_SRCONTROLLER (HardWare)
     **/
    public static final String[][] RaidCtrlHeader = {
        { DevIndex,   "UMS_SRCONTROLLER" + ".DeviceID" },
        { Model,    "UMS_SRCONTROLLER" + ".Model" },
        { BIOSVer,"UMS_SRCONTROLLER" + ".BIOSVersion" },
        { FirmVer,   "UMS_SRCONTROLLER" + ".FirmwareVersion" }
    };
    /**
     * RaidCtrlHeader has 4 rows, and 4 × 5 gives RDMRaidCtrlHeader 20 rows.
     */
    public static int raidCtrlSize    = 5;

    /**
     *  UMS_SRDISKDRIVES (HardWare)
     * **/
    public static final String[][] RaidDiskHeader = {
        { DeviceID,   "UMS_SRDISKDRIVES" + ".DeviceID" },
        { ChannelID,    "UMS_SRDISKDRIVES" + ".ChannelID" },
        { CtrlID,"UMS_SRDISKDRIVES" + ".ControllerID" },
        { Capacity,   "UMS_SRDISKDRIVES" + ".I_Capacity" }
    };
    /**
     * RaidDiskHeader has 4 rows, and 4 × 32 gives RDMRaidDiskHeader 128 rows.
     */
    public static int raidDiskSize    = 32;

    /**
     *  UMS_SRLOGICALDRIVE (hardware)
     * **/
    public static final String[][] RaidLogicalDriveHeader = {
        { LogDrvID,   "UMS_SRLOGICALDRIVE" + ".LogicalDriveID" },
        { LogCtrlID,    "UMS_SRLOGICALDRIVE" + ".ControllerID" },
        { LogRAIDLevel,"UMS_SRLOGICALDRIVE" + ".RAIDLevel" },
        { LogDataSpace,   "UMS_SRLOGICALDRIVE" + ".DataSpace" },
        { LogArrayID,   "UMS_SRLOGICALDRIVE" + ".ArrayID" }
    };
    /**
     * RaidLogicalDriveHeader has 5 rows, and 5 × 32 gives RDMRaidLogicalDriveHeader 160 rows.
     */
    public static int raidLogicalDriveSize    = 32;


    /*
     * Information
     */
    public static final String[][] InfoHeader = {
        { ParmName, "RDM_INFO.PARAMETER_NAME"},
        { ParmValue, "RDM_INFO.PARAMETER_VALUE"}
    };
    /**
     * InfoHeader has 2 rows, and 2 × 20 gives RDMInfoHeader 40 rows.
     */
    public static int infoSize = 20;

    /**
     * UMS_USER (HardWare)
     */
    public static final String[][] UmsUserHeader = {
        { AIAName, "UMS_USER.PrimaryOwnerName"},
        { AIAPhone, "UMS_USER.PrimaryOwnerPhone"},
        { AIDept,  "UMS_USER.PrimaryOwnerDepartment"},
        { AIAPosition,  "UMS_USER.PrimaryOwnerPosition"},
        { AIALoc, "UMS_USER.SystemLocation"}
    };
    /**
     * With a count of 1, RDMUmsUserHeader is sized from UmsUserHeader.length alone, with no
     * multiplier, giving 5 rows.
     */
    public static int umsUserSize = 1;

    /**
     *  UMS_PERSONALIZATION
     *
     */
    public static final String[][] UmsPersonHeader = {
        { PersonLabel1, "UMS_PERSONALIZATION.PersonalizedLabel1"},
        { PersonData1, "UMS_PERSONALIZATION.PersonalizedData1"},
        { PersonLabel2, "UMS_PERSONALIZATION.PersonalizedLabel2"},
        { PersonData2, "UMS_PERSONALIZATION.PersonalizedData2"},
        { PersonLabel3, "UMS_PERSONALIZATION.PersonalizedLabel3"},
        { PersonData3, "UMS_PERSONALIZATION.PersonalizedData3"},
        { PersonLabel4, "UMS_PERSONALIZATION.PersonalizedLabel4"},
        { PersonData4, "UMS_PERSONALIZATION.PersonalizedData4"},
        { PersonLabel5, "UMS_PERSONALIZATION.PersonalizedLabel5"},
        { PersonData5, "UMS_PERSONALIZATION.PersonalizedData5"}
    };
    /**
     * RDMUmsPersonHeader likewise has no multiplier, so it has exactly UmsPersonHeader's 10 rows.
     */
    public static int umsPersonSize = 1;
    
    
        /**
         *  TWG Fibre Channel
         *
         */
        public static final String[][] FibreAdapterHeader = {
            { FibreModel, "TWG_FIBRE_ADAPTER.Model"},
            { FibreManufacturer, "TWG_FIBRE_ADAPTER.Manufacturer"},
            { FibreFirmwareVer, "TWG_FIBRE_ADAPTER.FirmwareVersion"},
            { FibreDriverVer, "TWG_FIBRE_ADAPTER.DriverVersion"},
            { FibreIOAddress, "TWG_FIBRE_ADAPTER.IOAddress"},
            { FibreNodeWWN, "TWG_FIBRE_ADAPTER.NodeWWN"},
            { FibrePortWWN, "TWG_FIBRE_ADAPTER.PortWWN"},
            { FibreBootStat, "TWG_FIBRE_ADAPTER.BootStatus"},
            { FibreBootWWN, "TWG_FIBRE_ADAPTER.BootWWN"},
            { FibreBootLUN, "TWG_FIBRE_ADAPTER.BootLUN"},
            { FibreFabricName, "TWG_FIBRE_ADAPTER.FabricName"}
        };
        /**
         * FibreAdapterHeader has 11 rows, and 11 × 17 gives RDMFibreHeader 187 rows.
         */
        public static int fibreSize = 17;
    

    /**
     * LCCM Header Element
     *
     */
    public static final String VALID = "VALID";
    public static final String LASTUPDATED = "LASTUPDATED";
    public static final String NETWORKADDRESS = "NETWORKADDRESS";
    public static final String NETWORKNAME = "NETWORKNAME";
    public static final String BOOTSTATUS = "BOOTSTATUS";
    public static final String BIOSPASSWORD = "BIOSPASSWORD";
    public static final String SERIALNUMBER = "SERIALNUMBER";
    public static final String MODEL = "MODEL";
    public static final String LOCATION = "LOCATION";
    public static final String CONTACT = "CONTACT";
    public static final String COMMENTS = "COMMENTS";
    public static final String NCARD = "NCARD";
    public static final String VCARD = "VCARD";
    public static final String RAMSIZE = "RAMSIZE";
    public static final String DISKSIZE = "DISKSIZE";
    public static final String PROFILE_NAME = "PROFILE_NAME";
    public static final String PERSONALIZATION = "PERSONALIZATION";
    /**
     * The other LCCM labels have values equal to their own names. These nine date-time labels
     * instead carry a "DATE_TIME." prefix, so their values differ from their constant names.
     */
    public static final String tm_hour = "DATE_TIME.tm_hour";
    public static final String tm_min = "DATE_TIME.tm_min";
    public static final String tm_sec = "DATE_TIME.tm_sec";
    public static final String tm_mday = "DATE_TIME.tm_mday";
    public static final String tm_mon = "DATE_TIME.tm_mon";
    public static final String tm_year = "DATE_TIME.tm_year";
    public static final String tm_wday = "DATE_TIME.tm_wday";
    public static final String tm_yday = "DATE_TIME.tm_yday";
    public static final String tm_isdst = "DATE_TIME.tm_isdst";
    public static final String BIOSIMAGE = "BIOSIMAGE";
    public static final String BIOSLEVEL = "BIOSLEVEL";
    public static final String LANGUAGE = "LANGUAGE";
    public static final String CMOSUPDATEFILE = "CMOSUPDATEFILE";
    public static final String ERRORCODE = "ERRORCODE";
    public static final String MAINTAINFILE = "MAINTAINFILE";
    public static final String DIAGNOSTICS = "DIAGNOSTICS";
    public static final String LCU_CLIENTNAME = "LCU_CLIENTNAME";
    public static final String RESTART = "RESTART";
    public static final String CLIENT_SCHEDULED = "CLIENT_SCHEDULED";
    public static final String SCHEDULE = "SCHEDULE";
    public static final String SCHEDDAYOPTION = "SCHEDDAYOPTION";
    public static final String SCHEDTIMEOPTION = "SCHEDTIMEOPTION";
    public static final String SCHEDULE_DAYS = "SCHEDULE_DAYS";
    public static final String SCHEDULE_HOURS = "SCHEDULE_HOURS";
    public static final String SCHEDULE_MINUTES = "SCHEDULE_MINUTES";
    public static final String CLIENT_PARAM_VALUE_1 = "CLIENT_PARAM_VALUE_1";
    public static final String CLIENT_PARAM_VALUE_2 = "CLIENT_PARAM_VALUE_2";
    public static final String CLIENT_PARAM_VALUE_3 = "CLIENT_PARAM_VALUE_3";
    public static final String CLIENT_PARAM_VALUE_4 = "CLIENT_PARAM_VALUE_4";
    public static final String CLIENT_PARAM_VALUE_5 = "CLIENT_PARAM_VALUE_5";
    public static final String CLIENT_PARAM_VALUE_6 = "CLIENT_PARAM_VALUE_6";
    public static final String CLIENT_PARAM_VALUE_7 = "CLIENT_PARAM_VALUE_7";
    public static final String CLIENT_PARAM_VALUE_8 = "CLIENT_PARAM_VALUE_8";
    public static final String CLIENT_PARAM_VALUE_9 = "CLIENT_PARAM_VALUE_9";
    public static final String CLIENT_PARAM_VALUE_10 = "CLIENT_PARAM_VALUE_10";
    public static final String CLIENT_PARAM_VALUE_11 = "CLIENT_PARAM_VALUE_11";
    public static final String CLIENT_PARAM_VALUE_12 = "CLIENT_PARAM_VALUE_12";
    public static final String CLIENT_PARAM_VALUE_13 = "CLIENT_PARAM_VALUE_13";
    public static final String CLIENT_PARAM_VALUE_14 = "CLIENT_PARAM_VALUE_14";
    public static final String CLIENT_PARAM_VALUE_15 = "CLIENT_PARAM_VALUE_15";
    public static final String CLIENT_PARAM_VALUE_16 = "CLIENT_PARAM_VALUE_16";
    public static final String CLIENT_PARAM_VALUE_17 = "CLIENT_PARAM_VALUE_17";
    public static final String CLIENT_PARAM_VALUE_18 = "CLIENT_PARAM_VALUE_18";
    public static final String CLIENT_PARAM_VALUE_19 = "CLIENT_PARAM_VALUE_19";
    public static final String CLIENT_PARAM_VALUE_20 = "CLIENT_PARAM_VALUE_20";
    public static final String CLIENT_PARAM_VALUE_21 = "CLIENT_PARAM_VALUE_21";
    public static final String CLIENT_PARAM_VALUE_22 = "CLIENT_PARAM_VALUE_22";
    public static final String CLIENT_PARAM_VALUE_23 = "CLIENT_PARAM_VALUE_23";
    public static final String CLIENT_PARAM_VALUE_24 = "CLIENT_PARAM_VALUE_24";
    public static final String RAID_DETECTED = "RAID_DETECTED";
    public static final String RAVE_UPDATE = "RAVE_UPDATE";
    public static final String RAVE_UPDATE_SELECTED = "RAVE_UPDATE_SELECTED";
    public static final String AIA_PROFILE_NAME = "AIA_PROFILE_NAME";
    public static final String AIA_PROFILE_DATE = "AIA_PROFILE_DATE";
    public static final String POWERONPWORD = "POWERONPWORD";
    public static final String SERVPROCTYPE = "SERVPROCTYPE";
    public static final String SERVPROCFILE = "SERVPROCFILE";
    public static final String SERVPROCSTATUS = "SERVPROCSTATUS";
    public static final String LCCM_CONTROLLED_STATUS = "LCCM_CONTROLLED_STATUS";
    public static final String CLIENT_TYPE = "CLIENT_TYPE";
    public static final String IP_SUBNET = "IP_SUBNET";
    public static final String RAID_SCSI_TYPE = "RAID_SCSI_TYPE";
    public static final String SCSI_ADDON_TYPE = "SCSI_ADDON_TYPE";

    /**
     * The table has 80 rows. Only 7 of them map to an attribute key: NETWORKADDRESS, NETWORKNAME,
     * SERIALNUMBER, MODEL, RAMSIZE, DISKSIZE and BIOSLEVEL. Each of those keys ends in ".0", like
     * RDMSystemHeader, and every other row pairs its label with an empty string. Unlike the
     * per-group tables, its keys come from several tables, for example TWG_NETWORK_ADAPTER for the
     * MAC address and TWG_DISK for the disk size.
     */
    public static final String[][] LCCMSystemHeader = {
        {  VALID,"" },
        {  LASTUPDATED,""	},
        {  NETWORKADDRESS,"TWG_NETWORK_ADAPTER.MAC_ADDRESS.0"	},
        {  NETWORKNAME,"TWG_MANAGED_OBJECT.LABEL.0"	},
        {  BOOTSTATUS,	""	},
        {  BIOSPASSWORD,	""	},
        {  SERIALNUMBER,"TWG_COMPONENT_ID.SERIAL_NUMBER.0"	},
        {  MODEL,"TWG_COMPONENT_ID.PRODUCT.0"	},
        {  LOCATION,	""	},
        {  CONTACT,	""	},
        {  COMMENTS,	""	},
        {  NCARD,""	},
        {  VCARD,""	},
        {  RAMSIZE,"TWG_INSTALLED_MEMORY.PHYSICAL_MEMORY_KB.0"	},
        {  DISKSIZE,"TWG_DISK.DISK_TOTAL_SIZE_KB.0"	},
        {  PROFILE_NAME,	""	},
        {  PERSONALIZATION,	""	},
        {  tm_hour,""	},
        {  tm_min,""	},
        {  tm_sec,""	},
        {  tm_mday,""	},
        {  tm_mon,""	},
        {  tm_year,""	},
        {  tm_wday,""	},
        {  tm_yday,""	},
        {  tm_isdst,""	},
        {  BIOSIMAGE,""	},
        {  BIOSLEVEL,"TWG_SYSTEM_BIOS.BIOS_VERSION.0"	},
        {  LANGUAGE,""	},
        {  CMOSUPDATEFILE,""	},
        {  ERRORCODE,	""	},
        {  MAINTAINFILE,""	},
        {  DIAGNOSTICS,	""	},
        {  LCU_CLIENTNAME,	""	},
        {  RESTART,""	},
        {  CLIENT_SCHEDULED,""	},
        {  SCHEDULE,""	},
        {  SCHEDDAYOPTION,""	},
        {  SCHEDTIMEOPTION	,""	},
        {  SCHEDULE_DAYS,""	},
        {  SCHEDULE_HOURS,""	},
        {  SCHEDULE_MINUTES,	""	},
        {  CLIENT_PARAM_VALUE_1,	""	},
        {  CLIENT_PARAM_VALUE_2,	""	},
        {  CLIENT_PARAM_VALUE_3,	""	},
        {  CLIENT_PARAM_VALUE_4,	""	},
        {  CLIENT_PARAM_VALUE_5,	""	},
        {  CLIENT_PARAM_VALUE_6,	""	},
        {  CLIENT_PARAM_VALUE_7,	""	},
        {  CLIENT_PARAM_VALUE_8,	""	},
        {  CLIENT_PARAM_VALUE_9,	""	},
        {  CLIENT_PARAM_VALUE_10,	""	},
        {  CLIENT_PARAM_VALUE_11,	""	},
        {  CLIENT_PARAM_VALUE_12,	""	},
        {  CLIENT_PARAM_VALUE_13,	""	},
        {  CLIENT_PARAM_VALUE_14,	""	},
        {  CLIENT_PARAM_VALUE_15	,""	},
        {  CLIENT_PARAM_VALUE_16	,""	},
        {  CLIENT_PARAM_VALUE_17	,""	},
        {  CLIENT_PARAM_VALUE_18	,""	},
        {  CLIENT_PARAM_VALUE_19	,""	},
        {  CLIENT_PARAM_VALUE_20	,""	},
        {  CLIENT_PARAM_VALUE_21	,""	},
        {  CLIENT_PARAM_VALUE_22	,""	},
        {  CLIENT_PARAM_VALUE_23	,""	},
        {  CLIENT_PARAM_VALUE_24	,""	},

        {  RAID_DETECTED	,""	},
        {  RAVE_UPDATE,""	},
        {  RAVE_UPDATE_SELECTED	,""	},
        {  AIA_PROFILE_NAME,	""	},
        {  AIA_PROFILE_DATE,	""	},
        {  POWERONPWORD	,""	},
        {  SERVPROCTYPE,	""	},
        {  SERVPROCFILE,	""	},
        {  SERVPROCSTATUS,	""	},
        {  LCCM_CONTROLLED_STATUS	,""	},
        {  CLIENT_TYPE,	""	},
        {  IP_SUBNET,	""	},
        {  RAID_SCSI_TYPE,	""	},
        {  SCSI_ADDON_TYPE,	""	}
    };

    /**
     * These arrays have no modifiers but are implicitly public static final, so there is one
     * instance of each, seen by every implementer and reader. Only the reference is fixed: new
     * String[n][2] creates n inner arrays of two null elements, and those elements can be written
     * by anyone. Each initializer reads the length of a header table declared earlier in the file,
     * and interface fields are initialized in textual order, so the tables must stay above these
     * lines.
     */
    String[][] RDMNICHeader = new String[NICHeader.length*8][2];
    String[][] RDMBiosHeader = new String[BiosHeader.length*5][2];
    String[][] RDMFirmwareHeader = new String[FirmwareHeader.length*8][2];
    String[][] RDMStorageHeader = new String[StorageHeader.length*32][2];
    String[][] RDMCPUHeader = new String[CPUHeader.length*32][2];
    String[][] RDMPCIHeader = new String[PCIHeader.length*16][2];
    String[][] RDMNetHeader = new String[NetHeader.length*8][2];
    String[][] RDMRaidCtrlHeader = new String[RaidCtrlHeader.length*5][2];
    String[][] RDMRaidDiskHeader = new String[RaidDiskHeader.length*32][2];
    String[][] RDMRaidLogicalDriveHeader = new String[RaidLogicalDriveHeader.length*32][2];
    String[][] RDMInfoHeader = new String[InfoHeader.length*20][2];
    /**
     * The user and personalization arrays have no multiplier, matching umsUserSize and
     * umsPersonSize of 1.
     */
    String[][] RDMUmsUserHeader = new String[UmsUserHeader.length][2];
    String[][] RDMUmsPersonHeader = new String[UmsPersonHeader.length][2];
    String[][] RDMFibreHeader = new String[FibreAdapterHeader.length*17][2];

    /**
     * help IDs
     */

    public static final String HELP_IMPORTEXPORT_MAIN  	= "ImportExport.main";
    /**
     * The help IDs share the "ImportExport." prefix, followed by "main" or a panel name.
     */
    public static final String HELP_IMPORTEXPORT_EXPORT = "ImportExport.PanelExport";
    public static final String HELP_IMPORTEXPORT_IMPORT = "ImportExport.PanelImport";
}
