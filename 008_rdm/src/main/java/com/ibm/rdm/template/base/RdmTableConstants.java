/*
 * Holds the database schema as SQL text in public constants, plus one instance query, so that
 * other code can build, rebuild or remove the tables. arrCreateTableStatement creates the main
 * schema and arrDropTableStatement removes it. The TableLastKeyUsed table and the two SSPT
 * configuration tables have their own create or drop constants. Both main arrays depend on element
 * order, because foreign keys tie tables to one another. Tables must be created before any table
 * that references them, and dropped after every table that references them. The constructor fills
 * in the one instance field, which reads the RecreateTables row from RdmSystemParms.
 */
package com.ibm.rdm.template.base;

/**
 * Nearly every member is a static final constant that can be used without an instance. The only
 * exception is strSelectForRecreateTablesFlag, which exists only once the constructor has run. The
 * class does not execute anything itself. It only supplies statement text, so whatever runs these
 * strings controls the connection, the order of execution and the error handling. Any new table
 * must be placed in both main arrays at positions that respect its foreign keys. Otherwise a
 * create fails because a referenced table does not exist yet, or a drop fails because a dependent
 * table still exists.
 */
public class RdmTableConstants 
{
    /**
     * This statement is kept separate from arrCreateTableStatement, so creating the main schema
     * does not create this table. It must be run on its own, for example when recreating tables.
     * The table pairs a tableName of up to 64 characters with a non-null integer lastKeyUsed, plus
     * an optional recoveryQuery of up to 255 characters. It declares no primary key, so the
     * database itself does not stop two rows with the same tableName. Any code that reads one row
     * per table name has to keep that rule itself.
     */
    public static final String sCreateTableLastKeyUsed = "CREATE TABLE TableLastKeyUsed ( " +
                                                         "              tableName VARCHAR(64) not null,  " +
                                                         "              lastKeyUsed integer not null      ,  " +
                                                         "        recoveryQuery VARCHAR(255)" + 
                                                         "); ";
    /**
     * This drops the table made by sCreateTableLastKeyUsed, and it is likewise not part of
     * arrDropTableStatement. Dropping the main schema therefore leaves TableLastKeyUsed and its
     * rows in place unless this statement is also run. No foreign key in this class points at
     * TableLastKeyUsed, so this drop can run before or after the array without breaking a
     * constraint. On a database where the table does not exist, the DROP fails.
     */
    public static final String sDropTableLastKeyUsed = "DROP TABLE TableLastKeyUsed;";
    /**
     * Each element is one DROP statement, and the order matters when they run first to last. A
     * table referenced by a foreign key can only go after every table referencing it. For example,
     * StcColumn refers to StcControlClass, StcComparatorClass and TemplateParameter, so it comes
     * earlier than all three. CmosImage refers to BiosImage and RdmImage, so the order runs
     * CmosImage, then BiosImage, then RdmImage. DServerServicableSubnet precedes Dserver, and
     * TextModePciId precedes TextModeDriver. Template comes late because TaskGeneral,
     * StcTabByTemplate, StcHelperByTemplate and RdmImageType all reference it. Some elements end
     * in a semicolon and some do not.
     */
    public static final String[] arrDropTableStatement = {"DROP TABLE StcClientTaskData;", // Must drop the Task table first because of foriegn key constraints
                                                          "DROP TABLE StcHelperByTemplate;",
                                                          "DROP TABLE StcHelper;",
                                                          "DROP TABLE StcRefColumnByTask;",
                                                          "DROP TABLE TaskParameter;",
                                                          "DROP TABLE StcTabByTemplate;",
                                                          "DROP TABLE ValidatorConstraintByParm;",
                                                          "DROP TABLE ValidatorByParm;",
                                                          "DROP TABLE Validator;",
                                                          "DROP TABLE StcParmItem;",
                                                          "DROP TABLE StcControlAttributeByParm;",
                                                          "DROP TABLE StcColumn;",
                                                          "DROP TABLE StcComparatorClass;", // Must drop StcColumn before the tables that are referenced in it
                                                          "DROP TABLE StcControlAttributeByParm;",
                                                          "DROP TABLE StcControlClass;",
                                                          "DROP TABLE TaskNic",
                                                          "DROP TABLE TaskDiskPartition",
                                                          "DROP TABLE TaskImage",  // TaskImage must be dropped before TaskGeneral
                                                          "DROP TABLE TaskCommandList",
                                                          "DROP TABLE CmosImage",     // cmos image must be dropped before bios image
                                                          "DROP TABLE BiosImage",     // bios image must be dropped before rdm image.
                                                          "DROP TABLE DonorImage",    // donor image must be dropped before rdm image
                                                          "DROP TABLE RdmImage",      // rdm image must be dropped before rdm image type
                                                          "DROP TABLE RdmImageType",  // since Template is referenced in this table, it must be dropped before template
                                                          "DROP TABLE TemplateParameter",
                                                          "DROP TABLE TaskGeneral",
                                                          "DROP TABLE Template",
                                                          "DROP TABLE DServerServicableSubnet",
                                                          "DROP TABLE Dserver",        // subnet table references the dserver, so dserver must be dropped after the subnet table
                                                          "DROP TABLE RdmLanguages",
                                                          "DROP TABLE RdmSystemParms",
                                                          "DROP TABLE RunningTask",
                                                          "DROP TABLE TaskGosub",
                                                          "DROP TABLE DeviceDrivers" ,
                                                          "DROP TABLE DriverMfg", // dev drivers must be dropped before driver mfg.
                                                          "DROP TABLE TextModePciId", // references TextModeDriver, so it must be dropped first
                                                          "DROP TABLE TextModeDriver",
                                                          "DROP TABLE Environments",
                                                          "DROP TABLE ReplicationEntry",
                                                          "DROP TABLE TextModeRetailDrivers",
                                                          "DROP TABLE OsSpIdStrings"                                                        
                                                        };
    
    /**
     * Each element is one CREATE statement, to be run first to last so that every referenced table
     * already exists. Template comes first because TaskGeneral, StcTabByTemplate,
     * StcHelperByTemplate and RdmImageType point at its TemplateId. StcControlClass,
     * StcComparatorClass and TemplateParameter precede StcColumn. StcColumn in turn precedes
     * StcControlAttributeByParm, ValidatorByParm and ValidatorConstraintByParm, which key on its
     * (TemplateId, ParmId). For example, a StcColumn row for template 5, parm 3 needs a
     * TemplateParameter row (5, 3) first. Then a ValidatorByParm row (5, 3, key) also needs a
     * matching Validator row with that ValidatorKey.
     */
    public static final String[] arrCreateTableStatement = {"CREATE TABLE Template ( " + // Template
                                                               "   TemplateId INTEGER NOT NULL,  " +
                                                               "   TemplateName VARCHAR(255) NOT NULL,  " +
                                                               "   ParmIdBlockStartingValue INTEGER,  " +
                                                               "   imageClassName VARCHAR(255),  " +  // this value contains the name of the class used to create instances of an image object
                                                               "  inputModuleName VARCHAR(255),  " +  // this value identifies the name of the task input dialog for a task
                                                               "  imageTableName VARCHAR(64),  " +  
                                                               "  databaseClassName VARCHAR(255),  " + 
                                                               "  TemplateToid INTEGER NOT NULL,   " +     // other tasks refer to this number in their input parms
                                                               "  TaskDriver VARCHAR(255),   " +  // Fully classified name of the task
                                                               "  ValidationDriver VARCHAR(255),   " +  // Fully classified name of the validation driver
                                                               "  QualificationDriver VARCHAR(255),   " +  // Fully classified name of the qualifier driver
                                                               "  Qualifier VARCHAR(255),   " +  // if taskQualifier is non-zero, then Qualifier should reference a template name
                                                               "  QualifierByTemplate INTEGER,   " +   // Type of qualifier: system-specific or by template name.
                                                               "  TaskUpdateClassName VARCHAR(255), " +  // Fully qualified name of the class that updates repositories with task data
                                                               "\t StcHelperClassName VARCHAR(255),   " +  // Fully qualified name of the STC helper class name
                                                               "  InstallComplete VARCHAR(32) NOT NULL,   " +  // Indicates version of install 
                                                               "  packageName VARCHAR(255) NOT NULL,   " +
                                                               "  bCanBuildImages INTEGER NOT NULL, " +  // This is a boolean indicator.
                                                               "  PRIMARY KEY (TemplateId))", 
    
                                                               "CREATE TABLE TaskGeneral ( " + // TaskGeneral
                                                               "   Toid INTEGER NOT NULL,   " +     // other tasks refer to this number in their input parms
                                                               "  TemplateId INTEGER NOT NULL,   " +
                                                               "  TaskDescription VARCHAR(255) NULL,   " +
                                                               "  bSkipSTCGrid INTEGER NOT NULL,   " +
                                                               "  taskIgnoreQFailure INTEGER NOT NULL,   " +     // bypass qualifer if failure to disk
                                                               "  bRunOnConfiguredSystems INTEGER NOT NULL,   " +     // This parameter can only be changed via the rdmadmin driver menu.  this is used by the qualifier
                                                               "  LastUpdate INTEGER NOT NULL, " +
                                                               "\t ClientFailQDialogSetting INTEGER NOT NULL, " + // this is where the client wants to display dialog information about the 
                                                               // state of the task prequalification code
                                                               "\t builtIn INTEGER NOT NULL, " +  // this task is hard coded
                                                               "  PRIMARY KEY (Toid), " +
                                                               "  FOREIGN KEY (TemplateId) REFERENCES Template(TemplateId))",
    
                                                               "CREATE TABLE StcControlClass ( " +   // CONTROL CLASS
                                                               "   ControlClassId INTEGER NOT NULL,   " +
                                                               "  ControlClassName VARCHAR(255) NOT NULL, " +
                                                               "  PRIMARY KEY (ControlClassId))",
    
                                                               "CREATE TABLE StcComparatorClass ( " +    //  COMPARATOR CLASS
                                                               "   ComparatorClassId INTEGER NOT NULL,   " +
                                                               "  ComparatorClassName VARCHAR(255) NOT NULL, " +
                                                               "  PRIMARY KEY (ComparatorClassId))",
    
                                                               "CREATE TABLE TemplateParameter ( " +   // COLUMN LABELS BY TASK
                                                               "   TemplateId INTEGER,   " +                 // Templates and Tasks are synonymous
                                                               "  ParmId INTEGER NOT NULL,   " +  //ParmId is a fixed external reference -- allows insertion just like columns
                                                               "  ParmName VARCHAR(64),   " +  //name of parm (for display or logging) (may contain parmid= or {parmid}=xxx syntax)
                                                               "  DefaultValue VARCHAR(255),   " +
                                                               "  ParmDescription VARCHAR(255) NULL,   " +
                                                               "  DataType INTEGER NOT NULL,   " +    // user defined values that identifies the type of data in the "DefaultValue"
                                                               "  ColumnNumber INTEGER,   " +
                                                               "  TabId INTEGER,   " +
                                                               "  ReadOnly INTEGER,   " + // 0 if grid can write to this parameter
                                                               "  SendToClient INTEGER,   " + // 0 if you don't want this to get sent to client
                                                               "  TaskOnly INTEGER,   " + // 0 if you don't want this to go to the runtime table
                                                               "  PRIMARY KEY (TemplateId,ParmId))",
    
                                                               // connects columnnumber (parmid) to the control type
                                                               "CREATE TABLE StcColumn ( " +    // COLUMN Description
                                                               "   TemplateId INTEGER,   " +      // TemplateId from the Parameter Table must also be defined here (this is the task that defines the column)
                                                               "  ParmId INTEGER NOT NULL,   " +
                                                               "  ControlClassId INTEGER NOT NULL,   " +
                                                               "  ComparatorClassId INTEGER NOT NULL,   " +
                                                               "  SelectorTemplateId INTEGER NULL,   " +      // If the column type is a UserLookupComparator/ListBox, then this value points to the criteria that we compare against
                                                               "  SelectorParmId INTEGER NULL, " +      // If the column type is a UserLookupComparator/ListBox, then this value points to the criteria that we compare against
                                                               "  PRIMARY KEY (TemplateId, ParmId), " +
                                                               "  FOREIGN KEY (TemplateId, ParmId) REFERENCES TemplateParameter(TemplateId, ParmId), " +
                                                               "  FOREIGN KEY (ControlClassId) REFERENCES StcControlClass(ControlClassId), " +
                                                               "  FOREIGN KEY (ComparatorClassId) REFERENCES StcComparatorClass(ComparatorClassId), " +
                                                               " FOREIGN KEY (SelectorTemplateId, SelectorParmId) REFERENCES TemplateParameter(TemplateId, ParmId))",
    
                                                               "CREATE TABLE StcControlAttributeByParm ( " + //  CONTROL ATTRIBUTE BY COLUMN
                                                               "   TemplateId INTEGER,   " +      // TemplateId from the Parameter Table must also be defined here
                                                               "  ParmId INTEGER NOT NULL,   " +
                                                               "  AttributeKey VARCHAR(255) NOT NULL,   " +   // eg, "maxSelectable"
                                                               "  AttributeValue VARCHAR(255) NOT NULL, " + // eg, "1"
                                                               "  PRIMARY KEY (TemplateId, ParmId, AttributeKey), " +
                                                               "  FOREIGN KEY (TemplateId, ParmId) REFERENCES StcColumn(TemplateId, ParmId) )",
    
                                                               "CREATE TABLE StcParmItem ( " + //  LIST OF ITEMS PER CONTROL CELL
                                                               "   TemplateId INTEGER,   " +      // TemplateId from the Parameter Table must also be defined here
                                                               "  ParmId INTEGER NOT NULL,   " +
                                                               "  SelectorParmValue VARCHAR(255) NULL,   " +      // this is the value in selctorTemplate.ParmId that these items are associated with in the listbox
                                                               "  Item VARCHAR(255) NOT NULL, " +
                                                               "  FOREIGN KEY (TemplateId, ParmId) REFERENCES TemplateParameter(TemplateId, ParmId))",
    
    
                                                               "CREATE TABLE Validator ( " + //  VALIDATOR -- class name may change without breaking any assumptions
                                                               "   ValidatorKey VARCHAR(255) NOT NULL,   " +      // VColumn, VTrueFalse etc...
                                                               "  ValidatorDesc VARCHAR(255) NULL,   " +   
                                                               "  ValidatorClassName VARCHAR(255) NOT NULL, " +
                                                               "  PRIMARY KEY (ValidatorKey))",
    
                                                               "CREATE TABLE ValidatorByParm ( " + // VALIDATOR TYPE BY COLUMN
                                                               "   TemplateId INTEGER,   " +            // TemplateId from the Parameter Table must also be defined here
                                                               "  ParmId INTEGER NOT NULL,   " +
                                                               "  ValidatorKey VARCHAR(255) NOT NULL, " +         // VTrueFalse, VColumn, etc...
                                                               "  PRIMARY KEY (TemplateId, ParmId, ValidatorKey), " +
                                                               "  FOREIGN KEY (TemplateId, ParmId) REFERENCES StcColumn(TemplateId, ParmId), " +
                                                               "  FOREIGN KEY (ValidatorKey) REFERENCES Validator(ValidatorKey) )",
    
                                                               "CREATE TABLE ValidatorConstraintByParm ( " + // VALIDATOR CONSTRAINTS
                                                               "   TemplateId INTEGER,   " +                   // TemplateId from the Parameter Table must also be defined here
                                                               "  ParmId INTEGER NOT NULL,   " +
                                                               "  ValidatorKey VARCHAR(255) NOT NULL,   " +     // ValidatorByParm.ValuidatorKey
                                                               "  ConstraintKey VARCHAR(255) NOT NULL,   " +    // eg, "NumericLimits"
                                                               "  ConstraintValue VARCHAR(255) NOT NULL, " +  // eg, "1-5"
                                                               "  PRIMARY KEY (TemplateId, ParmId, ValidatorKey, ConstraintKey), " +
                                                               "  FOREIGN KEY (TemplateId, ParmId) REFERENCES StcColumn(TemplateId, ParmId), " +
                                                               "  FOREIGN KEY (ValidatorKey) REFERENCES Validator(ValidatorKey) )",
    
                                                               "CREATE TABLE StcTabByTemplate ( " +   // TAB SHEETS
                                                               "   TemplateId INTEGER NOT NULL,   " +    // other tasks refer to this number in their input parms
                                                               "  TabId INTEGER NOT NULL,   " +
                                                               "  TabName_nls VARCHAR(255) NOT NULL,   " +
                                                               "  TabPosition INTEGER NOT NULL, " +
                                                               "  PRIMARY KEY (TemplateId, TabId), " +
                                                               "  FOREIGN KEY (TemplateId) REFERENCES Template(TemplateId))",
    
                                                               "CREATE TABLE TaskParameter ( " + //TABLE THAT HOLDS VALUES FOR THE COLUMNS FOR EACH TASK
                                                               "   Toid INTEGER NOT NULL,   " +   // Task identification number
                                                               "  ParmId INTEGER NOT NULL,   " +
                                                               "  TaskValue VARCHAR(255) NOT NULL,   " +     // Stc parameter passed to the system 
                                                               "  TaskColumnNumber INTEGER NOT NULL, " +  // Row number 
                                                               "  PRIMARY KEY (Toid, ParmId), " +
                                                               "  FOREIGN KEY (Toid) REFERENCES TaskGeneral(Toid))",
    
                                                               "CREATE TABLE StcRefColumnByTask ( " + // REFERENCE TABLE THAT HOLDS THE COLUMN FOR WHICH THE LISTS ARE APPLIED
                                                               "   Toid INTEGER NOT NULL,   " +
                                                               "  ParmId INTEGER NOT NULL, " +
                                                               "  PRIMARY KEY (Toid), " +
                                                               "  FOREIGN KEY (Toid) REFERENCES TaskGeneral(Toid))",
    
                                                               "CREATE TABLE StcHelper ( " +       //TABLE THAT HOLDS HELPER CLASS NAMES
                                                               "   HelperId INTEGER NOT NULL,   " +  //HelperId is a fixed external reference
                                                               "  HelperClassName VARCHAR(255) NOT NULL, " +
                                                               "  PRIMARY KEY (HelperId) )",
    
                                                               "CREATE TABLE StcHelperByTemplate ( " +     // TABLE THAT CONNECTS THE TEMPLATE TO THE HELPER CLASS
                                                               "   TemplateId INTEGER NOT NULL,   " +        // points to boot.taskid
                                                               "  HelperId INTEGER NOT NULL, " +       // finds help class to use for table indicated by TemplateId
                                                               "  FOREIGN KEY (TemplateId) REFERENCES Template(TemplateId), " +
                                                               "  FOREIGN KEY (HelperId) REFERENCES StcHelper(HelperId))",
    
                                                               "CREATE TABLE StcClientTaskData ( " +   // CLIENT TASK DATA 
                                                               "   Toid INTEGER NOT NULL,   " +   // Task identification number
                                                               "  Moid INTEGER NOT NULL,   " +   // Row Line number
                                                               "  ParmId INTEGER NOT NULL,   " +
                                                               "  ParmValue VARCHAR(255) NOT NULL, " +     // Stc parameter passed to the system 
                                                               "  PRIMARY KEY (Toid, Moid, ParmId), " +
                                                               "  FOREIGN KEY (Toid) REFERENCES TaskGeneral(Toid))",
    
                                                               "CREATE TABLE RdmImageType ( " +   // IMAGE TYPES
                                                               "  templateId INTEGER NOT NULL,  " +
                                                               "  imageTypeId INTEGER NOT NULL,  " +
                                                               "  imageTypeShortName VARCHAR(64),  " +    // the name of the type of image
                                                               "  imageTypeName VARCHAR(255),  " +          // the name of the type of image
                                                               "  imageTypeNlsKey VARCHAR(64),  " +
                                                               "  bOneImagePerType INTEGER,  " +
                                                               "  bExcludeOtherImageTypes INTEGER,  " +
                                                               "  PRIMARY KEY (templateId, imageTypeId),  " +
                                                               "  FOREIGN KEY (templateId) REFERENCES Template(TemplateId) ) ",
    
                                                               " CREATE TABLE RdmImage (" +
                                                               " id INTEGER NOT NULL," +
                                                               " externalName VARCHAR(64)," +    // the name of the type of image
                                                               " internalName VARCHAR(64)," +    // the name of the type of image
                                                               " description  VARCHAR(255)," +
                                                               " imageStruct INTEGER," +   // tells the client which dialogs to activate if a bios or cmos download is 
                                                               //              requested for a system that has cmos or bios configuration utilities.
                                                               " templateId INTEGER," +        // task number that created this image
                                                               " imageTypeId INTEGER, " +
                                                               " language INTEGER," + // used for win9x or winnt systems only
                                                               " dateCreated timestamp," + // date that the object was added to the table
                                                               " dateLastUse timestamp," + // date the object was actually used in a task
                                                               " executableName VARCHAR(64)," + // name of executable to use for image capture or restore
                                                               " executableParms VARCHAR(255)," + // parms string to use -- set to command object settings if not specified
                                                               " sizeInMegs INTEGER, " + // size of the image in Megs
                                                               " PRIMARY KEY (id) " +
                                                               ")",
    
                                                               "CREATE TABLE BiosImage ( " +   // BIOS IMAGES
                                                               "id INTEGER NOT NULL,  " + // probably won't fit in a single word
                                                               "rdmImageId INTEGER NOT NULL,  " +
                                                               "biosProductType VARCHAR(10) NOT NULL,  " +
                                                               "biosLevel VARCHAR(15) NOT NULL,  " +
                                                               "cmosExecutable VARCHAR(255),  " +    // executable used to extract data from flash and write data to cmos
                                                               "cmosExecutableParms VarCHAR(255),  " +    // allows for the scrubbing of cmos passwords and/or settings
                                                               "biosASCIIVersion VarCHAR(10),  " +
                                                               " PRIMARY KEY (id),  " +
                                                               "FOREIGN KEY (rdmImageId) REFERENCES rdmImage(id) " +
                                                               ")",
    
                                                               // ***************************************************************************************************************************************************
                                                               "CREATE TABLE CmosImage ( " +   // CMOS IMAGES
                                                               "id INTEGER NOT NULL,  " + // probably won't fit in a single word
                                                               "rdmImageId INTEGER NOT NULL,  " +
                                                               "biosProductType VARCHAR(10) NOT NULL,  " +
                                                               "biosLevel VARCHAR(15) NOT NULL,  " +
                                                               "bIgnoreBiosLevel INTEGER NOT NULL,  " +     // UC if BIOS is not ignored, must be equal to the current BIOS level and type.
                                                               "dependingBiosImageId INTEGER NOT NULL,  " + // reference to the Bios image that this CMOS image depends on
                                                               " PRIMARY KEY (id),  " +
                                                               "FOREIGN KEY (rdmImageId) REFERENCES rdmImage(id),   " + // this means that if you delete a CMOS image, you won't delete the parent.
                                                               "FOREIGN KEY (dependingBiosImageId) REFERENCES BiosImage(id) " +
                                                               ")",
    
                                                               // ***************************************************************************************************************************************************
                                                               "CREATE TABLE DonorImage ( " +  // DONOR IMAGES
                                                               "id INTEGER NOT NULL,  " +  // probably won't fit in a single word
                                                               "rdmImageId INTEGER NOT NULL,  " +
                                                               "osType integer not null,  " +
                                                               "osLang integer not null,  " +
                                                               "machineType VARCHAR(10) not null,  " +
                                                               "sysprepType INTEGER not null, " +
                                                               "PRIMARY KEY (id), " +
                                                               "FOREIGN KEY (rdmImageId) REFERENCES rdmImage(id))",
    
                                                               // ***************************************************************************************************************************************************
                                                               " CREATE TABLE TaskDiskPartition (" +
                                                               "  Toid INTEGER NOT NULL, " +
                                                               "  DiskNum VARCHAR(5) NOT NULL, " +
                                                               "  PartitionNum INTEGER NOT NULL, " +
                                                               "  PartitionFS INTEGER NOT NULL, " +
                                                               "  PartitionSize INTEGER NOT NULL, " +
                                                               "  PartitionSizeUnit INTEGER NOT NULL, " +
                                                               "  PartitionPWQBackupTo INTEGER NOT NULL, " +
                                                               "       BusType VARCHAR(255), " +
                                                               "       MountPoint VARCHAR(255) )",
    
                                                               // ***************************************************************************************************************************************************
                                                               " CREATE TABLE TaskNic (" +
                                                               "  Toid INTEGER NOT NULL, " +
                                                               "  NicNum VARCHAR(5) NOT NULL, " +
                                                               "  DHCP INTEGER NOT NULL, " +
                                                               "  DNS INTEGER, " +            // UC - if DNS is 0, we expect these Values to be filled in
                                                               "  WINS INTEGER, " +           // UC - if WINS is 0, we expect these Values to be filled in
                                                               "  IpStart VARCHAR(15), " +
                                                               "  IpEnd VARCHAR(15), " +
                                                               "  SubnetMask VARCHAR(15), " +
                                                               "  DefaultGateway VARCHAR(15), " +   
                                                               "  DNSDomainName VARCHAR(255), " +
                                                               "  DNSPreferredIP VARCHAR(15), " +
                                                               "  DNSAlternateIP VARCHAR(15), " +
                                                               "  WINSPrimaryIP VARCHAR(15), " +
                                                               "  WINSSecondaryIP VARCHAR(15) )",
    
                                                               // ***************************************************************************************************************************************************
                                                               " CREATE TABLE TaskImage (" +
                                                               "  Toid INTEGER NOT NULL," +
                                                               "  ParmId INTEGER NOT NULL, " + // this value holds the !packet parm -- finds the master class to look in 
                                                               "  ImageId INTEGER NOT NULL, " +    // (ie RdmImage when !rdmimage is used, or DonorImage when !donorimage is used, etc...)
                                                               "  TaskColumnNumber INTEGER NOT NULL)",
    
                                                               // ***************************************************************************************************************************************************
                                                               " CREATE TABLE TaskCommandList (" +
                                                               "  Toid INTEGER NOT NULL, " +             // foreign key to TaskNumber this executable belongs to
                                                               "  CommandLineId INTEGER NOT NULL, " +    // sequencing information
                                                               "  LineFollows   INTEGER NOT NULL, " +    // commandline 0
                                                               "  LineText      VARCHAR(255) NOT NULL," +
                                                               "  PRIMARY KEY   (CommandLineId)," +
                                                               "  FOREIGN KEY (Toid) REFERENCES TaskGeneral(Toid))" ,
    
                                                               // ***************************************************************************************************************************************************
                                                               " CREATE TABLE Dserver (" +
                                                               " id INTEGER," +
                                                               " name VARCHAR(64), " +
                                                               " ip VARCHAR(15), " +
                                                               " bPxeServicesEnabled INTEGER, " +
                                                               " bServerDisabled INTEGER, " +
                                                               " largeFileThresholdMegs INTEGER, " +
                                                               " largeFileMinPastMidnightStart INTEGER, " +
                                                               " largeFileMinPastMidnightEnd INTEGER, " +
                                                               " smallFileMinPastMidnightStart INTEGER, " +
                                                               " smallFileMinPastMidnightEnd INTEGER, " +
                                                               " bRepositoryEnabled INTEGER, " +
                                                               " transTimeoutSecServerToDServer INTEGER, " +
                                                               " transTimeoutSecSystemToDServer INTEGER, " +
                                                               " subnetMask VARCHAR(15), " +
                                                               " httpPortNumber INTEGER, " +
                                                               " transTimeoutSecMtftpClntListen INTEGER, " +
                                                               " transTimeoutSecMtftpClntDelay INTEGER, " +
                                                               " mtftpIpRangeStart VARCHAR(15), " +
                                                               " mtftpPoolSize INTEGER, " +
                                                               " mtftpPortNumber INTEGER, " +
                                                               " bIsMaster INTEGER, " +
                                                               " logFilePath VARCHAR(255), " +
                                                               " logFileName VARCHAR(255), " +
                                                               " version VARCHAR(32), " +
                                                               " bVersionMatch INTEGER, " +
                                                               " mtftpServerPort INTEGER, " +
                                                               " mtftpServerPortRange INTEGER, " +
                                                               " bRunOnWinOs INTEGER, " +
                                                               " bMulticastEnabled INTEGER, " +
                                                               " blocksizeMtftpGet INTEGER, " +
                                                               " blocksizeMtftpPut INTEGER, " +

                                                               " PRIMARY KEY (id))",

                                                               // ***************************************************************************************************************************************************
                                                               " CREATE TABLE DServerServicableSubnet ( " +
                                                               " dserverId INTEGER NOT NULL, " +
                                                               " subnetIp VARCHAR(15), " +
                                                               " subnetMask VARCHAR(15), " +
                                                               " FOREIGN KEY (dserverId) REFERENCES DServer(id))",

                                                               // ***************************************************************************************************************************************************
                                                               " CREATE TABLE RdmLanguages (" +
                                                               " langId INTEGER NOT NULL, " +
                                                               " idLanguageThisStringIsIn INTEGER NOT NULL, " + // always in English for now
                                                               " LanguageName VARCHAR(64), " +
                                                               " ShortName CHAR(10), " +
                                                               " PRIMARY KEY (langId))",

                                                               // ***************************************************************************************************************************************************
                                                               "CREATE TABLE RdmSystemParms ( " + // TABLE THAT HOLDS ALL THE SYSTEM PARAMETERS THAT THE AGENT IS INTERESTED IN
                                                               "   Name VARCHAR(64),  " +       // THE NAME OF THE PARAMETER (NOT VALIDATED IN ANY WAY BY THE DRIVER)
                                                               "   ParmValue VARCHAR(255),  " +    // VALUES ARE VARIABLE FORMAT (ASCII, NUMERIC, etc...)
                                                               "  bUserCanModify integer," +
                                                               "  PRIMARY KEY (Name))",

                                                               // ***************************************************************************************************************************************************
                                                               "CREATE TABLE RunningTask (" +
                                                               " systemId VARCHAR(255)," + // the server-based identifier 
                                                               " toid INTEGER not null," +
                                                               " moid INTEGER not null," + // the master number
                                                               " taskId VARCHAR(255) not null," + // the client identifier of what's running
                                                               " activationId INTEGER not null," +
                                                               " nextCommand INTEGER not null," +
                                                               " currentCommand INTEGER not null," +
                                                               " gosubCount INTEGER not null," +
                                                               " bootType VARCHAR(255) not null," + // rom/optical/application
                                                               " parentToid INTEGER not null," + // parent's activationID
                                                               " parentId VARCHAR(255) not null," + // parent's activationID
                                                               " childToid INTEGER not null," +
                                                               " childId VARCHAR(255) not null," +
                                                               " inUse INTEGER not null," + // this value is updated when in use
                                                               " bootProcessed INTEGER not null," +
                                                               " entryId INTEGER not null," +
                                                               " setEnv INTEGER not null," + 
                                                               " dsName VARCHAR(255) not null," +
                                                               " timeout INTEGER not null," +
                                                               " dsIp VARCHAR(255) not null," +
                                                               " dsHttp INTEGER not null," +
                                                               " add1 VARCHAR(255) not null," +
                                                               " add2 VARCHAR(255) not null," +
                                                               " add3 VARCHAR(255) not null," +
                                                               " add4 VARCHAR(255) not null," +
                                                               " add5 INTEGER not null," + 
                                                               " add6 INTEGER not null) ",

                                                               // ***************************************************************************************************************************************************
                                                               "CREATE TABLE TaskGosub (" +
                                                               " moid INTEGER not null," +
                                                               " toid INTEGER not null," +
                                                               " returnLine INTEGER not null," + 
                                                               " entryID INTEGER not null) ",

                                                               "CREATE TABLE DeviceDrivers  ( " + // Holds device driver data
                                                               "  id integer not null, " +
                                                               "   sectionTitle VARCHAR(64) not null, " + // image to match against the class
                                                               "   DriverName   VARCHAR(64) not null, " +
                                                               "   Description  VARCHAR(255), " +
                                                               "   DriverMfg    INTEGER, " +
                                                               "   Version      VARCHAR(32), " +
                                                               "   Class        VARCHAR(32), " +
                                                               "   OsId         INTEGER not null, " +
                                                               "   PRIMARY KEY (id)) ",
    
                                                               "Create TABLE DriverMfg ( " +
                                                               "  id integer not null, " + 
                                                               "   mfgName VARCHAR(255), " + 
                                                               "  PRIMARY KEY (id)) ",
    
                                                               "Create TABLE TextModeDriver ( " +  
                                                               "  id INTEGER not null, " + 
                                                               "   description VARCHAR(255), " + 
                                                               "  directory VARCHAR(255), " + 
                                                               "  osid INTEGER , " + 
                                                               "   driverFile VARCHAR(255), " + 
                                                               "  lcaFile VARCHAR(255), " + 
                                                               "  driverMfg INTEGER, " + 
                                                               "  version   VARCHAR(32), " + 
                                                               "   PRIMARY KEY (id)) ",
    
                                                               "Create TABLE Environments ( " + 
                                                               "  id INTEGER not null,  " +
                                                               "  ModelType VARCHAR(255), " +
                                                               "  PCI_id VARCHAR(255), " +
                                                               "  FromBootImage VARCHAR(255), " +
                                                               "  ToBootImage VARCHAR(255), " +
                                                               "  PRIMARY KEY (id)) ",
    
                                                               "Create TABLE TextModePciId ( " + 
                                                               "  referenceId INTEGER not null, " + 
                                                               "  pciId VARCHAR(255), " + 
                                                               "  lcaFile VARCHAR(255), " + 
                                                               " driverfilespath VARCHAR(255), " + 
                                                               " osType INTEGER, " + 
                                                               "  FOREIGN KEY (referenceId) REFERENCES TextModeDriver(id)) ",
    
                                                               "CREATE TABLE ReplicationEntry ( " +
                                                               " id INTEGER NOT NULL,  " +
                                                               " fileName VARCHAR(255),  " +
                                                               " dServerId INTEGER NOT NULL,  " +
                                                               " sizeBytes INTEGER NOT NULL,  " +
                                                               " milliDateLastUpdate VARCHAR(40),  " +
                                                               " status INTEGER,  " +
                                                               " errorCode INTEGER,  " +
                                                               " milliDateScheduledDownLoadTime VARCHAR(40),  " +
                                                               " milliDateLastStatusChange VARCHAR(40),  " +
                                                               " requestedByConsole INTEGER,  " +
                                                               " PRIMARY KEY (id)  " +
                                                               ") ",

                                                               "CREATE TABLE SSPTSwitchConfiguration ( " +
                                                               " Name VARCHAR(255),  " +
                                                               " IPAddress1 VARCHAR(15),  " +
                                                               " IPAddress2 VARCHAR(15),  " +
                                                               " UserID VARCHAR(255),  " +
                                                               " Password VARCHAR(255),  " +
                                                               " Type VARCHAR(40),  " +
                                                               " PRIMARY KEY (IPAddress1)  " +
                                                               ") ",

                                                               "CREATE TABLE SSPTStorageConfiguration ( " +
                                                               " Name VARCHAR(255),  " +
                                                               " IPAddress1 VARCHAR(15),  " +
                                                               " IPAddress2 VARCHAR(15),  " +
                                                               " UserID VARCHAR(255),  " +
                                                               " Password VARCHAR(255),  " +
                                                               " Type VARCHAR(40),  " +
                                                               " PRIMARY KEY (IPAddress1)  " +
                                                               ") ",

                                                               "Create TABLE TextModeRetailDrivers ( " +  
                                                               "  pciId VARCHAR(255), " + 
                                                               "  lcaFile VARCHAR(255)," +
                                                               "\tosType INTEGER NOT NULL) ",

                                                               "CREATE TABLE OsSpIdStrings ( " +
                                                               " os INTEGER NOT NULL,  " +
                                                               " spNumber INTEGER,  " +
                                                               " bIsSp INTEGER NOT NULL,  " +
                                                               " osLang INTEGER NOT NULL,  " +
                                                               " langString VARCHAR(64),  " +
                                                               " title VARCHAR(255)   " +
                                                               ")"

    };

    /**
     * Holds only the two SSPT configuration tables, so they can be created without running the
     * full schema. The same two CREATE statements also appear near the end of
     * arrCreateTableStatement. A change to either table's columns therefore has to be made in both
     * arrays, or the two ways of creating it will differ. Each table is keyed on IPAddress1, a
     * VARCHAR(15), which is exactly long enough for a dotted IPv4 address such as 255.255.255.255.
     * Neither table has a foreign key, so the two statements can run in either order.
     */
    public static final String[] arrCreateSsptTableStatement = {
        "CREATE TABLE SSPTSwitchConfiguration ( " +
                " Name VARCHAR(255),  " +
                " IPAddress1 VARCHAR(15),  " +
                " IPAddress2 VARCHAR(15),  " +
                " UserID VARCHAR(255),  " +
                " Password VARCHAR(255),  " +
                " Type VARCHAR(40),  " +
                " PRIMARY KEY (IPAddress1)  " +
                ") ",

        "CREATE TABLE SSPTStorageConfiguration ( " +
                " Name VARCHAR(255),  " +
                " IPAddress1 VARCHAR(15),  " +
                " IPAddress2 VARCHAR(15),  " +
                " UserID VARCHAR(255),  " +
                " Password VARCHAR(255),  " +
                " Type VARCHAR(40),  " +
                " PRIMARY KEY (IPAddress1)  " +
        ") "};

    /**
     * This is the one instance member. It is empty until the constructor calls
     * initRecreateTablesQuery, and code holding only the class cannot reach it without creating an
     * object. It is public and not final, so callers can read it and also reassign it. Any value
     * written by other code replaces the query text for that instance only. Every other instance
     * keeps the text set by its own constructor.
     */
    public String strSelectForRecreateTablesFlag;

    /**
     * This is the single place that sets strSelectForRecreateTablesFlag, and it is private. It
     * only runs through the constructor, once for each new object.
     */
    private final void initRecreateTablesQuery()
    {
        // This selects the parmValue column of the RdmSystemParms row whose Name is
        // RecreateTables. Name is that table's primary key, so the query returns at most one row,
        // and no row when the parameter has never been stored. The table name is written here as
        // rdmSystemParms but created as RdmSystemParms. This only matches because SQL treats
        // unquoted identifiers without regard to case. The value comes back as text, since
        // ParmValue is VARCHAR(255), so the caller decides how to interpret it.
        strSelectForRecreateTablesFlag = "select parmValue from rdmSystemParms where name = 'RecreateTables' ";

    }

    /**
     * A new object carries the RecreateTables query, while every static statement above stays
     * shared and unchanged.
     */
    public RdmTableConstants()
    {
        // This call must stay in the constructor. Without it, strSelectForRecreateTablesFlag would
        // remain null for every new instance.
        initRecreateTablesQuery();
    }



}
