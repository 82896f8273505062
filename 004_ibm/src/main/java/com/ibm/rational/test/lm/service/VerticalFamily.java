/*
 * Defines a fixed tree of lab resource families as enum constants and resolves, for each project
 * area, the numeric id that the repository's Family items give each family. Root constants carry
 * their own item type, handle class, query model and attributes. Every other constant names a
 * parent, copies the parent's settings and full attribute map, adds its own attributes, and
 * appends itself to the parent's child list, so each parent must be declared before its children.
 * A static block indexes every family by its lowercased name for getByName. Id lookups first call
 * maybePopulateTypeIdMap, which holds a per-project-area lock while it queries for a Family item
 * matching each root and then each child beneath the Family found for its parent, filling two
 * project-keyed maps (id to family, family to id) that setTypeId also writes.
 */
package com.ibm.rational.test.lm.service;

import com.ibm.rational.test.lm.catalog.configuration.Cardinality;
import com.ibm.rational.test.lm.catalog.service.schema.Type;
import com.ibm.rational.test.lm.common.model.AbstractInstance;
import com.ibm.rational.test.lm.common.model.AbstractInstanceHandle;
import com.ibm.rational.test.lm.common.model.CPUHandle;
import com.ibm.rational.test.lm.common.model.Family;
import com.ibm.rational.test.lm.common.model.IpInterfaceHandle;
import com.ibm.rational.test.lm.common.model.L2InterfaceHandle;
import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rational.test.lm.common.model.OperatingSystemHandle;
import com.ibm.rational.test.lm.common.model.RemoteConnectionHandle;
import com.ibm.rational.test.lm.common.model.SoftwareInstallHandle;
import com.ibm.rational.test.lm.common.model.SoftwarePatchHandle;
import com.ibm.rational.test.lm.common.model.VersionHandle;
import com.ibm.rational.test.lm.common.model.query.BaseAbstractInstanceQueryModel;
import com.ibm.rational.test.lm.common.model.query.BaseCPUQueryModel;
import com.ibm.rational.test.lm.common.model.query.BaseFamilyQueryModel;
import com.ibm.rational.test.lm.common.model.query.BaseIpInterfaceQueryModel;
import com.ibm.rational.test.lm.common.model.query.BaseL2InterfaceQueryModel;
import com.ibm.rational.test.lm.common.model.query.BaseLabResourceQueryModel;
import com.ibm.rational.test.lm.common.model.query.BaseOperatingSystemQueryModel;
import com.ibm.rational.test.lm.common.model.query.BaseRemoteConnectionQueryModel;
import com.ibm.rational.test.lm.common.model.query.BaseSoftwareInstallQueryModel;
import com.ibm.rational.test.lm.common.model.query.BaseSoftwarePatchQueryModel;
import com.ibm.rational.test.lm.common.model.query.BaseVersionQueryModel;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *	<b>Description:</b>
 *		This VerticalFamily enum is an abstraction for all items supported by the lab resource services. 
 *		The purpose of this enum is to provide a single point of reference for values associated with 
 *		each member of the family.
 *
 *		It is not required to use the VerticalFamily class to use the service (it is consider a helper 
 *		class.) It is required to use the associated *Handle class. For example, you must use 
 *		OperatingSystemHandle to interact with the system.
 *
 *		The enumeration values are arranged in parity with the Family item types.
 *
 *	<b>Usage:</b>
 *		The VerticalFamily class is an abstraction of Lab Resource families.  Each of the possible 
 *		enumeration values is a Lab Resource family.  This abstraction provides an easy way to access 
 *		meta information about families.  It is not required to use the VerticalFamily class to use 
 *		the service.  It is required to use the associated *Handle class. For example, you must use 
 *		OperatingSystemHandle to interact with the system.
 */
@SuppressWarnings("restriction")
public enum VerticalFamily {
	
	// Order is important. If family A references family B, construct B first.
	// Version root family
    Version(
            "Version", // name
            false, // isTopLevel
            ModeledItemTypes.VERSION_ITEM_TYPE, // itemType
            VersionHandle.class, // handleType
            BaseVersionQueryModel.VersionQueryModel.ROOT, // searchModel
            new AttributeInfo[] { // localAttrs
            		new AttributeInfo("BuildLevel", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("Level", FieldMetaDataType.NumericType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("MajorVersion", FieldMetaDataType.NumericType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("Modifier", FieldMetaDataType.NumericType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("Release", FieldMetaDataType.NumericType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("VersionString", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
            }),
            
    // Software Patches
    SoftwarePatch(
    		"SoftwarePatch", // name
            false, // isTopLevel
            ModeledItemTypes.SOFTWARE_PATCH_ITEM_TYPE, // itemType
            SoftwarePatchHandle.class, // handleType
            BaseSoftwarePatchQueryModel.SoftwarePatchQueryModel.ROOT, // searchModel
            new AttributeInfo[] { // localAttrs
            		new AttributeInfo("InstallDate", FieldMetaDataType.TimeStampType, Cardinality.ZERO_OR_ONE),
            		new AttributeInfo("PatchID", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
            		new AttributeInfo("Version", Cardinality.ZERO_OR_ONE, Version),
            }),
            
    // root software class
    SoftwareInstall(
    		"SoftwareInstall", // name
            false, // isTopLevel
            ModeledItemTypes.SOFTWARE_INSTALL_ITEM_TYPE, // itemType
            SoftwareInstallHandle.class, // handleType
            BaseSoftwareInstallQueryModel.SoftwareInstallQueryModel.ROOT, // searchModel
            new AttributeInfo[] { // localAttrs
            		new AttributeInfo("Description", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
            		new AttributeInfo("DisplayName", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
            		new AttributeInfo("InstalledLocation", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
            		new AttributeInfo("Manufacturer", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE), 
            		new AttributeInfo("ProductName", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
            		new AttributeInfo("ProductID", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
            		new AttributeInfo("InstalledDate", FieldMetaDataType.TimeStampType, Cardinality.ZERO_OR_ONE),
            		new AttributeInfo("executableName", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("Version", Cardinality.ZERO_OR_ONE, Version),
                    new AttributeInfo("SoftwarePatch", Cardinality.ZERO_OR_MORE, SoftwarePatch),
            }),
	
    // browsers
    Browsers(
    		"Browsers", 
    		SoftwareInstall, 
    		null),
    
    /**
     * Middle level of the browser tree: its parent is Browsers, itself a child of SoftwareInstall,
     * so it gets SoftwareInstall's item type, handle class, query model and attributes through two
     * successive copies. The four versioned constants below add themselves to its child list as
     * they are constructed.
     */
    InternetExplorer(
    		"Internet Explorer", 
    		Browsers,
            null),
    /**
     * A leaf with null local attributes, so its attribute map equals its parent's.
     * getDefiningFamily("Version") here checks InternetExplorer6, InternetExplorer and Browsers,
     * finds that none defines it locally, and returns SoftwareInstall.
     */
    InternetExplorer6(
    		"Internet Explorer 6", 
    		InternetExplorer, 
    		null),
    InternetExplorer7(
    		"Internet Explorer 7", 
    		InternetExplorer, 
    		null),
    InternetExplorer8(
    		"Internet Explorer 8", 
    		InternetExplorer, 
    		null),
    InternetExplorer9(
    		"Internet Explorer 9", 
    		InternetExplorer, 
    		null),
    
    /**
     * Children of Browsers are appended to its list in declaration order, so populateTypeIdMap
     * visits InternetExplorer, then Firefox, Safari and Chrome. Firefox's own children are looked
     * up only if exactly one Family named "Firefox" is found beneath the Family found for
     * Browsers.
     */
    Firefox(
    		"Firefox", 
    		Browsers, 
    		null),
    /**
     * The family name "Firefox 2.0", not the constant name, is the key for getByName (stored as
     * "firefox 2.0") and the value compared against Family names in populateTypeIdMap, so
     * getByName("Firefox2") returns null.
     */
    Firefox2(
    		"Firefox 2.0", 
    		Firefox, 
    		null),
    Firefox3(
    		"Firefox 3.0", 
    		Firefox, 
    		null),
    Firefox35(
    		"Firefox 3.5", 
    		Firefox, 
    		null),
    Firefox36(
    		"Firefox 3.6", 
    		Firefox, 
    		null),
    Firefox4(
    		"Firefox 4", 
    		Firefox, 
    		null),
    Firefox5(
    		"Firefox 5", 
    		Firefox,
            null),
    
    Safari(
    		"Safari", 
    		Browsers, 
    		null),
    Safari2(
    		"Safari 2.0", 
    		Safari, 
    		null),
    Safari3(
    		"Safari 3.0", 
    		Safari, 
    		null),
    Safari4(
    		"Safari 4.0", 
    		Safari, 
    		null),
    Safari5(
    		"Safari 5.0", 
    		Safari, 
    		null),
    
    Chrome(
    		"Chrome", 
    		Browsers, 
    		null),
    Chrome10(
    		"Chrome 10", 
    		Chrome, 
    		null),
    Chrome11(
    		"Chrome 11", 
    		Chrome, 
    		null),
    Chrome12(
    		"Chrome 12", 
    		Chrome, 
    		null),
    
    // Test Adapters
    TestAdapter(
    		"Test Adapter", 
    		SoftwareInstall, 
    		null),
    /**
     * Test adapter families hang two levels below SoftwareInstall, under TestAdapter, whose stored
     * name is "Test Adapter" with a space; a Family item carrying exactly that name must be found
     * for RFT and its siblings to get ids.
     */
    RFT(
    		"Rational Functional Tester", 
    		TestAdapter, 
    		null),
    RIT(
    		"Rational Integration Tester", 
    		TestAdapter, 
    		null),
    RTW(
    		"Rational Test Workbench", 
    		TestAdapter, 
    		null),
    RMT(
    		"Rational Manual Tester", 
    		TestAdapter, 
    		null),
    RPT(
    		"Rational Performance Tester", 
    		TestAdapter, 
    		null),
    RST(
    		"Rational Service Tester", 
    		TestAdapter, 
    		null),
    TestRT(
    		"Rational Test RealTime", 
    		TestAdapter, 
    		null),
    Robot(
    		"Rational Robot", 
    		TestAdapter, 
    		null),
    AppScan(
    		"Rational AppScan Tester Edition", 
    		TestAdapter, 
    		null),
    /**
     * Names may hold spaces and punctuation; they only need to stay unique after lowercasing with
     * Locale.ROOT, or the static block throws and class initialisation fails.
     */
    CommandLine(
    		"Sample: Command Line Adapter", 
    		TestAdapter, 
    		null),
    JUnitSelenium(
    		"JUnit Selenium", 
    		TestAdapter, 
    		null),
    HPLoadRunner(
    		"HP LoadRunner", 
    		TestAdapter, 
    		null),
    HPQuickTestPro(
    		"HP Quick Test Professional", 
    		TestAdapter, 
    		null),
    
    // databases
    DataBase(
    		"DataBase", 
    		SoftwareInstall, 
    		null),
    /**
     * DB2's versioned children sit three levels under SoftwareInstall (DataBase, then DB2). Adding
     * a local attribute here that reuses an inherited name such as "Version" would make the
     * constructor throw while the enum is being initialised.
     */
    DB2(
    		"DB2", 
    		DataBase, 
    		null),
    DB210x(
    		"DB2 10.x", 
    		DB2, 
    		null),
    DB29x(
    		"DB2 9.x", 
    		DB2, 
    		null),
    DB28x(
    		"DB2 8.x", 
    		DB2, 
    		null),
    DB27x(
    		"DB2 7.x", 
    		DB2, 
    		null),
    Oracle(
    		"Oracle", 
    		DataBase, 
    		null),
    Oracle11g(
    		"Oracle 11g", 
    		Oracle, 
    		null),
    Oracle10g(
    		"Oracle 10g", 
    		Oracle, 
    		null),
    Oracle9i(
    		"Oracle 9i", 
    		Oracle, 
    		null),
    SQLServer(
    		"SQL Server", 
    		DataBase, 
    		null),
    SQLServer2008r2(
    		"SQL Server 2008 R2", 
    		SQLServer, 
    		null),
    SQLServer2008(
    		"SQL Server 2008", 
    		SQLServer, 
    		null),
    SQLServer2005(
    		"SQL Server 2005", 
    		SQLServer, 
    		null),
    SQLServer2000(
    		"SQL Server 2000", 
    		SQLServer, 
    		null),
    Informix(
    		"Informix", 
    		DataBase, 
    		null),
    Sybase(
    		"Sybase", 
    		DataBase, 
    		null),
    
    // app servers
    AppServer(
    		"Application Server", 
    		SoftwareInstall, 
    		null),
    WAS(
    		"WAS", 
    		AppServer, 
    		null),
    WAS8(
    		"WAS 8.0", 
    		WAS, 
    		null),
    WAS7(
    		"WAS 7.0", 
    		WAS, 
    		null),
    WAS61(
    		"WAS 6.1", 
    		WAS, 
    		null),
    WAS60(
    		"WAS 6.0", 
    		WAS, 
    		null),
    Tomcat(
    		"Tomcat", 
    		AppServer, 
    		null),
    Tomcat7(
    		"Tomcat 7.0", 
    		Tomcat, 
    		null),
    Tomcat6(
    		"Tomcat 6.0", 
    		Tomcat, 
    		null),
    Tomcat55(
    		"Tomcat 5.5", 
    		Tomcat, 
    		null),
    Tomcat41(
    		"Tomcat 4.1", 
    		Tomcat, 
    		null),
    /**
     * The stored name "Weblogic" differs in case from the constant; getByName lowercases both the
     * stored key and its argument, so "WEBLOGIC" and "weblogic" both find it.
     */
    WebLogic(
    		"Weblogic", 
    		AppServer, 
    		null),
    Weblogic11g(
    		"Weblogic Server 11g", 
    		WebLogic, 
    		null),
    Weblogic103(
    		"Weblogic Server 10.3", 
    		WebLogic, 
    		null),
    Weblogic100(
    		"Weblogic Server 10.0", 
    		WebLogic, 
    		null),
    Weblogic92(
    		"Weblogic Server 9.2", 
    		WebLogic, 
    		null),
    
    // ManagementAgent			
    ManagementAgent(
    		"ManagementAgent", 
    		SoftwareInstall,
            new AttributeInfo[] { 
            		new AttributeInfo("password", "MAPassword", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE), 
            		new AttributeInfo("username", "MAUsername", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE), 
            }), 
    /**
     * Its attribute map starts as a copy of ManagementAgent's, which already holds
     * SoftwareInstall's attributes plus the two declared there. Path is its only local attribute,
     * so getDefiningFamily for Path returns this family, and getDefiningFamily for either
     * ManagementAgent attribute returns ManagementAgent.
     */
    BuildForgeAgent(
    		"Build Forge Agent", 
    		ManagementAgent,
            new AttributeInfo[] {
                    new AttributeInfo("Path", "BFAPath", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE), 
            }), 
    TivoliProvisioningMgr(
    		"Tivoli Provisiong Manager", 
    		ManagementAgent, 
    		null), 
    TADDM(
    		"Tivoli Application Dependency Discovery Manager", 
    		ManagementAgent,
            null),
    StafStax(
    		"STAF/STAX", 
    		ManagementAgent, 
    		null), 

	//Network Families
    IpInterface(
    		"IpInterface", // name
            false, // isTopLevel
            ModeledItemTypes.IP_INTERFACE_ITEM_TYPE, // itemType
            IpInterfaceHandle.class, // handleType
            BaseIpInterfaceQueryModel.IpInterfaceQueryModel.ROOT, // searchModel
            new AttributeInfo[] { // localAttrs
                    new AttributeInfo("IpV4Address", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("IpV6Address", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("IpV6NotationType", Cardinality.ZERO_OR_ONE, new String[] { "Dotted", "Hex", }),
                    new AttributeInfo("Netmask", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("SubnetAddress", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("L2InterfaceName", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
            }),
    /**
     * A root declared after IpInterface. Neither references the other as a family; IpInterface
     * only carries a plain string attribute holding a name. Both must precede Machine, whose
     * attributes reference them.
     */
    L2Interface(
    		"L2Interface", 
    		false, // isTopLevel
            ModeledItemTypes.L2_INTERFACE_ITEM_TYPE, // itemType
            L2InterfaceHandle.class, // handleType
            BaseL2InterfaceQueryModel.L2InterfaceQueryModel.ROOT, // searchModel
            new AttributeInfo[] { // localAttrs
                    new AttributeInfo("MTU", FieldMetaDataType.NumericType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("Speed", FieldMetaDataType.NumericType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("HwAddress", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("Loopback", Cardinality.ZERO_OR_ONE, new String[] { "True", "False", }),
            }),

    // OS families
    OS(
    		"OperatingSystem", // name
            false, // isTopLevel
            ModeledItemTypes.OPERATING_SYSTEM_ITEM_TYPE, // itemType
            OperatingSystemHandle.class, // handleType
            BaseOperatingSystemQueryModel.OperatingSystemQueryModel.ROOT, // searchModel
            new AttributeInfo[] { // localAttrs
						new AttributeInfo("hostname", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
						new AttributeInfo("TimeZone", Cardinality.ZERO_OR_ONE, new String[] { 
								"A Alpha Time Zone Military UTC + 1 hour"
								, "ACST Australian Central Standard Time Australia UTC + 9:30 hours"
								, "AEST Australian Eastern Standard Time Australia UTC + 10 hours"
								, "AKST Alaska Standard Time North America UTC - 9 hours"
								, "AST Atlantic Standard Time North America UTC - 4 hours"
								, "AWST Australian Western Standard Time Australia UTC + 8 hours"
								, "B Bravo Time Zone Military UTC + 2 hours"
								, "C Charlie Time Zone Military UTC + 3 hours"
								, "CET Central European Time Europe UTC + 1 hour"
								, "CST Central Standard Time Australia UTC + 9:30 hours"
								, "CST Central Standard Time North America UTC - 6 hours"
								, "CXT Christmas Island Time Australia UTC + 7 hours"
								, "D Delta Time Zone Military UTC + 4 hours"
								, "E Echo Time Zone Military UTC + 5 hours"
								, "EET Eastern European Time Europe UTC + 2 hours"
								, "EST Eastern Standard Time Australia UTC + 10 hours"
								, "EST Eastern Standard Time North America UTC - 5 hours"
								, "F Foxtrot Time Zone Military UTC + 6 hours"
								, "G Golf Time Zone Military UTC + 7 hours"
								, "GMT Greenwich Mean Time Europe UTC"
								, "H Hotel Time Zone Military UTC + 8 hours"
								, "HAST Hawaii-Aleutian Standard Time North America UTC - 10 hours"
								, "HNA Heure Normale de l'Atlantique North America UTC - 4 hours"
								, "HNC Heure Normale du Centre North America UTC - 6 hours"
								, "HNE Heure Normale de l'Est North America UTC - 5 hours"
								, "HNP Heure Normale du Pacifique North America UTC - 8 hours"
								, "HNR Heure Normale des Rocheuses North America UTC - 7 hours"
								, "HNT Heure Normale de Terre-Neuve North America UTC - 3:30 hours"
								, "HNY Heure Normale du Yukon North America UTC - 9 hours"
								, "I India Time Zone Military UTC + 9 hours"
								, "JST Japan Standard Time UTC + 9 hours"
								, "K Kilo Time Zone Military UTC + 10 hours"
								, "L Lima Time Zone Military UTC + 11 hours"
								, "M Mike Time Zone Military UTC + 12 hours"
								, "MEZ Mitteleuropäische Zeit Europe UTC + 1 hour"
								, "MST Mountain Standard Time North America UTC - 7 hours"
								, "N November Time Zone Military UTC - 1 hour"
								, "NFT Norfolk (Island) Time Australia UTC + 11:30 hours"
								, "NST Newfoundland Standard Time North America UTC - 3:30 hours"
								, "O Oscar Time Zone Military UTC - 2 hours"
								, "P Papa Time Zone Military UTC - 3 hours"
								, "PST Pacific Standard Time North America UTC - 8 hours"
								, "Q Quebec Time Zone Military UTC - 4 hours"
								, "R Romeo Time Zone Military UTC - 5 hours"
								, "S Sierra Time Zone Military UTC - 6 hours"
								, "T Tango Time Zone Military UTC - 7 hours"
								, "U Uniform Time Zone Military UTC - 8 hours"
								, "UTC Coordinated Universal Time Europe UTC"
								, "V Victor Time Zone Military UTC - 9 hours"
								, "W Whiskey Time Zone Military UTC - 10 hours"
								, "WET Western European Time Europe UTC"
								, "WST Western Standard Time Australia UTC + 8 hours"
								, "X X-ray Time Zone Military UTC - 11 hours"
								, "Y Yankee Time Zone Military UTC - 12 hours"
								, "Z Zulu Time Zone Military UTC"
								}),
						new AttributeInfo("Type", "OsType", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
						new AttributeInfo("Distribution", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
						new AttributeInfo("FullyQualifiedDomainName", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
						new AttributeInfo("KernelArchitecture", Cardinality.ZERO_OR_ONE, new String[] { "x86-32", "x86-64", "IA64", "SPARC", "POWER", "PowerPC", "PA-RISC", "System i", "System z", }),
						new AttributeInfo("KernelVersion", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
						new AttributeInfo("KernelWidth", Cardinality.ZERO_OR_ONE, new String[] { "31 bit", "32 bit", "64 bit" }),
						new AttributeInfo("Manufacturer", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
						new AttributeInfo("Locale", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
						new AttributeInfo("Version", Cardinality.ZERO_OR_ONE, Version),
						new AttributeInfo("SoftwareInstall", Cardinality.ZERO_OR_MORE, SoftwareInstall),
						new AttributeInfo("SoftwarePatch", Cardinality.ZERO_OR_MORE, SoftwarePatch),
             }), 
     // Solaris
     Solaris(
    		 "Solaris", 
    		 OS, 
    		 null),
     /**
      * Version leaves under Solaris share OperatingSystemHandle and the OS query model inherited
      * through Solaris. getDefiningFamily("hostname") on this family checks Solaris511 and Solaris
      * before returning OS.
      */
     Solaris511(
    		 "Solaris 5.11", 
    		 Solaris, 
    		 null),
     Solaris510(
    		 "Solaris 5.10", 
    		 Solaris, 
    		 null),
     Solaris59(
    		 "Solaris 5.9", 
    		 Solaris, 
    		 null),
     Solaris58(
    		 "Solaris 5.8", 
    		 Solaris, 
    		 null),
     Solaris57(
    		 "Solaris 5.7", 
    		 Solaris, 
    		 null),
     Solaris56(
    		 "Solaris 5.6", 
    		 Solaris, 
    		 null), 
     /**
      * A sibling of the versioned Solaris leaves rather than a child of one; populateTypeIdMap
      * looks it up with the Solaris Family as parent, just like them.
      */
     SolarisZones(
    		 "Solaris Zones", 
    		 Solaris, 
    		 null), 
     
     //Windows
     Windows(
    		 "Windows", 
    		 OS, 
    		 null),
     Win98(
    		 "Windows 98", 
    		 Windows, 
    		 null),
     WinSvr2003(
    		 "Windows Server 2003", 
    		 Windows, 
    		 null),
     WinXP(
    		 "Windows XP", 
    		 Windows, 
    		 null),
     WinXPro(
    		 "Windows XP Professional", 
    		 Windows, 
    		 null),  
     /**
      * The stored name is just "Vista", so getByName("Windows Vista") returns null. The Family
      * item under the Windows Family must also be named "Vista" for this family to receive an id.
      */
     WinVista(
    		 "Vista", 
    		 Windows, 
    		 null),
     Win2kAS(
    		 "Windows 2000 Advanced Server", 
    		 Windows,
     		 null),
     Win2kDS("Windows 2000 Datacenter Server", 
    		 Windows, 
    		 null),
     Win2kPro(
    		 "Windows 2000 Professional", 
    		 Windows, 
    		 null),
     WinME(
    		 "Windows Millennium Edition", 
    		 Windows, 
    		 null),
     WinNT(
    		 "Windows NT", 
    		 Windows, 
    		 null),
     WinSvr1998(
    		 "Windows Server 1998", 
    		 Windows, 
    		 null),
     WinSvr2003DE(
    		 "Windows Server 2003 Datacenter Edition", 
    		 Windows, 
    		 null),
     WinSvr2003EE(
    		 "Windows Server 2003 Enterprise Edition", 
    		 Windows, 
    		 null),
     WinSvr2003SE(
    		 "Windows Server 2003 Standard Edition", 
    		 Windows, 
    		 null), 
     WinSvr2008DE(
    		 "Windows Server 2008 Datacenter Edition", 
    		 Windows, 
    		 null),
     WinSvr2008EE(
    		 "Windows Server 2008 Enterprise Edition", 
    		 Windows,
    		 null),
     WinSvr2008SE(
    		 "Windows Server 2008 Standard Edition", 
    		 Windows, 
    		 null),
     WinVistaBusiness(
    		 "Windows Vista Business", 
    		 Windows, 
    		 null),
     WinVistaUltimate(
    		 "Windows Vista Ultimate", 
    		 Windows, 
    		 null),
     WinVistaEnterprise(
    		 "Windows Vista Enterprise", 
    		 Windows, 
    		 null),
     Win7(
    		 "Windows 7", 
    		 Windows, 
    		 null),
     Win7HomeBasic(
    		 "Windows 7 Home Basic", 
    		 Windows, 
    		 null),
     Win7HomePremium(
    		 "Windows 7 Home Premium", 
    		 Windows, 
    		 null),
     Win7Pro(
    		 "Windows 7 Professional", 
    		 Windows,
    		 null),
     Win7Enterprise(
    		 "Windows 7 Enterprise", 
    		 Windows, 
    		 null),
     Win7Ultimate(
    		 "Windows 7 Ultimate", 
    		 Windows, 
    		 null),

     
     //Linux
     Linux(
    		 "Linux", 
    		 OS, 
    		 null), 
     /**
      * Distribution families add a level under Linux, so version leaves such as Asianux2 are three
      * levels below OS. They get ids only after Linux and Asianux have each been found in turn.
      */
     Asianux(
    		 "Asianux Linux", 
    		 Linux, 
    		 null),
     Asianux2(
    		 "Asianux Linux 2.0", 
    		 Asianux, 
    		 null),
     Asianux3(
    		 "Asianux Linux 3.0", 
    		 Asianux, 
    		 null),
     UnitedLinux(
    		 "United Linux", 
    		 Linux,
    		 null),
     UnitedLinux1(
    		 "United Linux 1.0", 
    		 UnitedLinux,
    		 null),     
     SuSE(
    		 "SuSE Linux", 
    		 Linux, 
    		 null), 
     /**
      * SuSE has three sub-branches (SLES, SuSEDesktop, SLED), while OpenSuSE is a separate Linux
      * child. SLES10 is reached through OS, Linux, SuSE and SLES, so getDefiningFamily on it for
      * any OS attribute checks five families before returning OS.
      */
     SLES(
    		 "SLES", 
    		 SuSE, 
    		 null),
     SLES10(
    		 "SLES 10.0", 
    		 SLES,
    		 null),
     SLES11(
    		 "SLES 11.0",
    		 SLES,
    		 null),
     SLES7(
    		 "SLES 7.0", 
    		 SLES, 
    		 null),
     SLES8(
    		 "SLES 8.0", 
    		 SLES, 
    		 null),
     SLES90(
    		 "SLES 9.0", 
    		 SLES, 
    		 null),
     SLES91(
    		 "SLES 9.1", 
    		 SLES, 
    		 null),
     SuSEDesktop(
    		 "SuSE Linux Desktop", 
    		 SuSE, 
    		 null),
     SuSEDesktop1(
    		 "SuSE Linux Desktop 1.0", 
    		 SuSEDesktop, 
    		 null),
     SLED(
    		 "SLED", 
    		 SuSE, 
    		 null), 
     SLED10(
    		 "SLED 10.0", 
    		 SLED, 
    		 null), 
     SLED11(
    		 "SLED 11.0", 
    		 SLED, 
    		 null), 
     OpenSuSE(
    		 "openSuSE", 
    		 Linux,
    		 null), 
     OpenSuSE11(
    		 "openSuSE 11.x", 
    		 OpenSuSE, 
    		 null), 
     OpenSuSE10(
    		 "openSuSE 10.x", 
    		 OpenSuSE, 
    		 null), 
     OpenSuSE9(
    		 "openSuSE 9.x", 
    		 OpenSuSE, 
    		 null), 
     OpenSuSE8(
    		 "openSuSE 8.x", 
    		 OpenSuSE, 
    		 null), 
     OpenSuSE7(
    		 "openSuSE 7.x", 
    		 OpenSuSE, 
    		 null), 
     Fedora(
    		 "Fedora", 
    		 Linux, 
    		 null),
     Fedora15(
    		 "Fedora 15", 
    		 Fedora, 
    		 null),
     Fedora14(
    		 "Fedora 14", 
    		 Fedora, 
    		 null),
     Fedora13(
    		 "Fedora 13", 
    		 Fedora, 
    		 null),
     Fedora12(
    		 "Fedora 12", 
    		 Fedora, 
    		 null),
     Fedora11(
    		 "Fedora 11", 
    		 Fedora, 
    		 null),
     Fedora10(
    		 "Fedora 10", 
    		 Fedora, 
    		 null),
     Fedora9(
    		 "Fedora 9", 
    		 Fedora, 
    		 null),
     Fedora8(
    		 "Fedora 8", 
    		 Fedora, 
    		 null),
     Fedora7(
    		 "Fedora 7", 
    		 Fedora, 
    		 null),
     Fedora6(
    		 "Fedora 6", 
    		 Fedora, 
    		 null),
     Fedora5(
    		 "Fedora 5", 
    		 Fedora, 
    		 null),
     Mandriva(
    		 "Mandriva", 
    		 Linux, 
    		 null), 
     Mandriva20102(
    		 "Mandriva 2010.2", Mandriva, 
    		 null), 
     Mandriva20101(
    		 "Mandriva 2010.1", 
    		 Mandriva, 
    		 null), 
     Mandriva2010(
    		 "Mandriva 2010.0", 
    		 Mandriva, 
    		 null), 
     Mandriva20091(
    		 "Mandriva 2009.1", 
    		 Mandriva,
    		 null), 
     Mandriva2009(
    		 "Mandriva 2009.0", 
    		 Mandriva, 
    		 null), 
     Mandriva20081(
    		 "Mandriva 2008.1", 
    		 Mandriva, 
    		 null), 
     Mandriva2008(
    		 "Mandriva 2008.0", 
    		 Mandriva, 
    		 null), 
     Mandriva20071(
    		 "Mandriva 2007.1", 
    		 Mandriva, 
    		 null), 
     Mandriva20070(
    		 "Mandriva 2007.0", 
    		 Mandriva, 
    		 null), 
     Mandriva2006(
    		 "Mandriva 2006.0", 
    		 Mandriva, 
    		 null), 
     Slackware(
    		 "Slackware", 
    		 Linux,
    		 null), 
     Slackware13(
    		 "Slackware 13.0", 
    		 Slackware, 
    		 null), 
     Slackware12(
    		 "Slackware 12.0", 
    		 Slackware, 
    		 null), 
     Slackware11(
    		 "Slackware 11.0", 
    		 Slackware, 
    		 null), 
     Slackware102(
    		 "Slackware 10.2", 
    		 Slackware, 
    		 null), 
     Slackware101(
    		 "Slackware 10.1", 
    		 Slackware, 
    		 null), 
     Slackware100(
    		 "Slackware 10.0", 
    		 Slackware, 
    		 null), 
     CentOS(
    		 "CentOS", 
    		 Linux,
    		 null), 
     CentOS56(
    		 "CentOS 5.6", 
    		 CentOS, 
    		 null), 
     CentOS55(
    		 "CentOS 5.5", 
    		 CentOS, 
    		 null), 
     CentOS54(
    		 "CentOS 5.4", 
    		 CentOS, 
    		 null), 
     CentOS53(
    		 "CentOS 5.3", 
    		 CentOS,
    		 null), 
     CentOS52(
    		 "CentOS 5.2", 
    		 CentOS, 
    		 null), 
     CentOS51(
    		 "CentOS 5.1", 
    		 CentOS, 
    		 null), 
     CentOS5(
    		 "CentOS 5", 
    		 CentOS, 
    		 null), 
     CentOS49(
    		 "CentOS 4.9", 
    		 CentOS, 
    		 null), 
     CentOS48(
    		 "CentOS 4.8", 
    		 CentOS, 
    		 null), 
     CentOS47(
    		 "CentOS 4.7", 
    		 CentOS, 
    		 null), 
     CentOS46(
    		 "CentOS 4.6",
    		 CentOS, 
    		 null), 
     CentOS31(
    		 "CentOS 3.1", 
    		 CentOS, 
    		 null), 
     Debian(
    		 "Debian", 
    		 Linux, 
    		 null), 
     Debian4(
    		 "Debian 4.0", 
    		 Debian,
    		 null), 
     Debian5(
    		 "Debian 5.0", 
    		 Debian, 
    		 null), 
     Debian6(
    		 "Debian 6.0", 
    		 Debian, 
    		 null), 
     Ubuntu(
    		 "Ubuntu", 
    		 Linux, 
    		 null),
     UbuntuDesktop710(
    		 "Ubuntu Desktop 7.10", 
    		 Ubuntu, 
    		 null), 
     UbuntuDesktop804(
    		 "Ubuntu Desktop 8.04", 
    		 Ubuntu, 
    		 null), 
     UbuntuDesktop810(
    		 "Ubuntu Desktop 8.10", 
    		 Ubuntu, 
    		 null), 
     UbuntuDesktop904(
    		 "Ubuntu Desktop 9.04", 
    		 Ubuntu, 
    		 null), 
     UbuntuDesktop910(
    		 "Ubuntu Desktop 9.10", 
    		 Ubuntu, 
    		 null), 
     UbuntuDesktop104(
    		 "Ubuntu Desktop 10.04",
    		 Ubuntu,
    		 null), 
     UbuntuDesktop1010(
    		 "Ubuntu Desktop 10.10",
    		 Ubuntu, 
    		 null), 
     UbuntuDesktop1104(
    		 "Ubuntu Desktop 11.04",
    		 Ubuntu, 
    		 null), 
     UbuntuServer710(
    		 "Ubuntu Server 7.10",
    		 Ubuntu, 
    		 null), 
     UbuntuServer804(
    		 "Ubuntu Server 8.04 LTS",
    		 Ubuntu, 
    		 null), 
     UbuntuServer810(
    		 "Ubuntu Server 8.10",
    		 Ubuntu, 
    		 null), 
     UbuntuServer904(
    		 "Ubuntu Server 9.04",
    		 Ubuntu,
    		 null), 
     UbuntuServer910(
    		 "Ubuntu Server 9.10",
    		 Ubuntu, 
    		 null), 
     UbuntuServer104(
    		 "Ubuntu Server 10.04 LTS",
    		 Ubuntu,
    		 null), 
     UbuntuServer1010(
    		 "Ubuntu Server 10.10",
    		 Ubuntu, 
    		 null), 
     UbuntuServer1104(
    		 "Ubuntu Server 11.04",
    		 Ubuntu, 
    		 null), 
     Gentoo(
    		 "Gentoo", 
    		 Linux, 
    		 null), 
     Gentoo11(
    		 "Gentoo 11.0", 
    		 Gentoo,
    		 null), 
     Gentoo101(
    		 "Gentoo 10.1", 
    		 Gentoo,
    		 null), 
     Gentoo2008(
    		 "Gentoo 2008.0", 
    		 Gentoo,
    		 null), 
     Gentoo2007(
    		 "Gentoo 2007.0", 
    		 Gentoo, 
    		 null), 
     Gentoo20061(
    		 "Gentoo 2006.1", 
    		 Gentoo,
    		 null), 
     Gentoo20060(
    		 "Gentoo 2006.0", 
    		 Gentoo,
    		 null), 
     /**
      * The name keeps its suffix exactly as "Gentoo 2005.1-1". The Family query compares names for
      * equality, so a Family named "Gentoo 2005.1" would not match.
      */
     Gentoo20051(
    		 "Gentoo 2005.1-1", 
    		 Gentoo, 
    		 null), 
     Gentoo20050(
    		 "Gentoo 2005.0", 
    		 Gentoo,
    		 null), 
     RedHat(
    		 "RedHat Linux", 
    		 Linux,
    		 null), 
     RHEL21AS(
    		 "RHEL 2.1 AS/ES", 
    		 RedHat, 
    		 null), 
     RHEL21WS(
    		 "RHEL 2.1 WS", 
    		 RedHat, 
    		 null), 
     RHEL30AS(
    		 "RHEL 3.0 AS/ES", 
    		 RedHat, 
    		 null), 
     RHEL30WS(
    		 "RHEL 3.0 WS", 
    		 RedHat, 
    		 null), 
     RHEL40AS(
    		 "RHEL 4.0 AS/ES", 
    		 RedHat,
    		 null), 
     RHEL40WS(
    		 "RHEL 4.0 WS", 
    		 RedHat, 
    		 null), 
     RHEL50AS(
    		 "RHEL 5.0 AS/ES", 
    		 RedHat, 
    		 null), 
     RHEL50WS(
    		 "RHEL 5.0 WS", 
    		 RedHat, 
    		 null), 
     RHEL60AS(
    		 "RHEL 6.0 AS/ES", 
    		 RedHat, 
    		 null), 
     RHEL60WS(
    		 "RHEL 6.0 WS", 
    		 RedHat,
    		 null), 
     RedHat9(
    		 "RedHat 9.0", 
    		 RedHat, 
    		 null),
     RedHat8(
    		 "RedHat 8.0", 
    		 RedHat, 
    		 null), 
     RedHat73(
    		 "RedHat 7.3", 
    		 RedHat,
    		 null), 
     RedHat72(
    		 "RedHat 7.2", 
    		 RedHat, 
    		 null), 
     RedHat71(
    		 "RedHat 7.1", 
    		 RedHat, 
    		 null), 
     RedFlag(
    		 "Red Flag", 
    		 Linux, 
    		 null), 
     RedFlag40AS(
    		 "Red Flag 4.0 Advanced Server",
    		 RedFlag, 
    		 null), 
     RedFlag40DS(
    		 "Red Flag 4.0 DC Server", 
    		 RedFlag, 
    		 null), 
     RedFlag41AS(
    		 "Red Flag 4.1 Advanced Server",
    		 RedFlag, 
    		 null), 
     RedFlag41DS(
    		 "Red Flag 4.1 DC Server", 
    		 RedFlag, 
    		 null), 
     RedFlag50AS(
    		 "Red Flag 5.0 Advanced Server",
    		 RedFlag, 
    		 null), 
     RedFlag50DS(
    		 "Red Flag 5.0 DC Server", 
    		 RedFlag, 
    		 null), 
     OpenLinux(
    		 "OpenLinux", 
    		 Linux, 
    		 null), 
     OpenLinux311(
    		 "OpenLinux Workstation 3.1.1", 
    		 OpenLinux, 
    		 null), 
     NovellLinux(
    		 "Novell Linux", 
    		 Linux, 
    		 null), 
     NovellDesktop9(
    		 "Novell Linux Desktop 9.0",
    		 NovellLinux, 
    		 null), 
     TurboLinux(
    		 "Turbo Linux", 
    		 Linux, 
    		 null), 
     TurboLinux8(
    		 "Turbo Linux 8", 
    		 TurboLinux, 
    		 null), 
     TurboLinux7(
    		 "Turbo Linux 7", 
    		 TurboLinux, 
    		 null), 
     TurboLinux6(
    		 "Turbo Linux 6", 
    		 TurboLinux, 
    		 null), 
     
     // AIX
     AIX(
    		 "AIX", 
    		 OS, 
    		 null), 
     AIX433(
    		 "AIX 4.3.3", 
    		 AIX, 
    		 null), 
     AIX5L(
    		 "AIX 5L", 
    		 AIX, 
    		 null), 
     /**
      * Its parent is AIX5L, not AIX, so AIX 5.1 to 5.3 sit one level deeper than AIX433, AIX61 and
      * AIX71. They are looked up only when a Family named "AIX 5L" is found under the AIX Family.
      */
     AIX53(
    		 "AIX 5.3", 
    		 AIX5L, 
    		 null), 
     AIX52(
    		 "AIX 5.2", 
    		 AIX5L, 
    		 null), 
     AIX51(
    		 "AIX 5.1", 
    		 AIX5L, 
    		 null), 
     AIX61(
    		 "AIX 6.1", 
    		 AIX, 
    		 null),
     AIX71(
    		 "AIX 7.1",
    		 AIX, 
    		 null),
     //novell OS
     NovellNetware(
    		 "Novell Netware", 
    		 OS, 
    		 null), 
     /**
      * Netware is its own OS subfamily, separate from NovellLinux under Linux; "novell netware"
      * and "novell linux" are distinct keys in the name map.
      */
     NovellNetware65(
    		 "Novell Netware 6.5", 
    		 NovellNetware,
    		 null), 
     NovellNetware60(
    		 "Novell Netware 6.0", 
    		 NovellNetware,
    		 null), 
     NovellNetware51(
    		 "Novell Netware 5.1", 
    		 NovellNetware,
    		 null), 
     NovellNetware411(
    		 "Novell Netware 4.11", 
    		 NovellNetware, 
    		 null), 
      
     //Mac OS
     MacOS(
    		 "Mac OS", 
    		 OS, 
    		 null), 
     MacOS107(
    		 "Mac OS 10.7", 
    		 MacOS, 
    		 null),
     MacOS106(
    		 "Mac OS 10.6", 
    		 MacOS, 
    		 null), 
     MacOS105(
    		 "Mac OS 10.5", 
    		 MacOS, 
    		 null),
     MacOS104(
    		 "Mac OS 10.4", 
    		 MacOS, 
    		 null), 
     MacOS103(
    		 "Mac OS 10.3", 
    		 MacOS, 
    		 null), 
     MacOS102(
    		 "Mac OS 10.2", 
    		 MacOS, 
    		 null), 
     MacOS101(
    		 "Mac OS 10.1", 
    		 MacOS, 
    		 null), 
     MacOS9(
    		 "Mac OS 9", 
    		 MacOS, 
    		 null), 
     MacOS8("Mac OS 8",
    		 MacOS, 
    		 null), 

     //OS/390
     OS390(
    		 "OS/390", 
    		 OS,
    		 null), 
     OS390210(
    		 "OS/390 2.10", 
    		 OS390, 
    		 null), 
     OS39029(
    		 "OS/390 2.9", 
    		 OS390, 
    		 null), 
     OS39028(
    		 "OS/390 2.8",
    		 OS390, 
    		 null), 

     //ZOS
     ZOS(
    		 "z/OS", 
    		 OS, 
    		 null), 
     ZOSE(
    		 "z/OS e System", 
    		 ZOS, 
    		 null), 
     ZOS113(
    		 "z/OS 1.13", 
    		 ZOS, 
    		 null), 
     ZOS112(
    		 "z/OS 1.12", 
    		 ZOS, 
    		 null), 
     ZOS111(
    		 "z/OS 1.11", 
    		 ZOS, 
    		 null), 
     ZOS110(
    		 "z/OS 1.10", 
    		 ZOS, 
    		 null), 
     ZOS19(
    		 "z/OS 1.9", 
    		 ZOS, 
    		 null), 
     ZOS18(
    		 "z/OS 1.8", 
    		 ZOS, 
    		 null), 
     ZOS17(
    		 "z/OS 1.7", 
    		 ZOS, 
    		 null), 
     ZOS16(
    		 "z/OS 1.6", 
    		 ZOS, 
    		 null), 
     ZOS15(
    		 "z/OS 1.5", 
    		 ZOS, 
    		 null), 
     ZOS14(
    		 "z/OS 1.4", 
    		 ZOS, 
    		 null), 
     ZOS13(
    		 "z/OS 1.3", 
    		 ZOS, 
    		 null), 
     ZOS12(
    		 "z/OS 1.2", 
    		 ZOS, 
    		 null), 
     ZOS11(
    		 "z/OS 1.1", 
    		 ZOS,
    		 null), 

     //ZVM
     ZVM(
    		 "z/VM", 
    		 OS, 
    		 null), 
     ZVM61(
    		 "z/VM 6.1", 
    		 ZVM, 
    		 null), 
     ZVM54(
    		 "z/VM 5.4", 
    		 ZVM, 
    		 null), 
     ZVM53(
    		 "z/VM 5.3", 
    		 ZVM, 
    		 null), 
     ZVM52(
    		 "z/VM 5.2", 
    		 ZVM, 
    		 null), 
     ZVM51(
    		 "z/VM 5.1", 
    		 ZVM, 
    		 null), 
     ZVM44(
    		 "z/VM 4.4", 
    		 ZVM, 
    		 null), 
     ZVM43(
    		 "z/VM 4.3", 
    		 ZVM, 
    		 null), 

     // OS2
     OS2(
    		 "OS/2", 
    		 OS,
    		 null), 
     OS2Warp(
    		 "OS/2 4.0 Warp", 
    		 OS2, 
    		 null), 
     OS2Server(
    		 "OS/2 for eBusiness Warp Server", 
    		 OS2, 
    		 null), 

     //True64
     True64(
    		 "True 64 Unix", 
    		 OS, 
    		 null), 
     /**
      * The parent's stored name is "True 64 Unix" while the leaves use "Tru64"; each family is
      * matched only by its own stored string, so the Family items must use these exact spellings.
      */
     Tru6451(
    		 "Tru64 5.1", 
    		 True64, 
    		 null), 
     Tru6451a("Tru64 5.1a", 
    		 True64, 
    		 null), 
     Tru6451b("Tru64 5.1b", 
    		 True64,
    		 null), 
     
     //BSD
     FreeBSD(
    		 "FreeBSD", 
    		 OS, 
    		 null), 
     FreeBSD8(
    		 "FreeBSD 8", 
    		 FreeBSD,
    		 null), 
     FreeBSD7(
    		 "FreeBSD 7", 
    		 FreeBSD, 
    		 null), 
     FreeBSD6(
    		 "FreeBSD 6", 
    		 FreeBSD, 
    		 null), 
     FreeBSD5(
    		 "FreeBSD 5", 
    		 FreeBSD,
    		 null), 
     FreeBSD4(
    		 "FreeBSD 4", 
    		 FreeBSD, 
    		 null),                     
  
     //DOS
     DOS(
    		 "DOS", 
    		 OS, 
    		 null), 
     MSDos31(
    		 "MS Dos 3.1",
    		 DOS, 
    		 null), 
     
     //i5/OS
     I5OS(
    		 "i5 Operating System", 
    		 OS,
    		 null), 
     I5OS71(
    		 "i5/OS 7.1", 
    		 I5OS, 
    		 null), 
     I5OS61(
    		 "i5/OS 6.1", 
    		 I5OS, 
    		 null), 
     I5OS54(
    		 "i5/OS 5.4", 
    		 I5OS, 
    		 null), 
     I5OS53(
    		 "i5/OS 5.3", 
    		 I5OS, 
    		 null), 

     //HPUX
     HPUX(
    		 "HP-UX", 
    		 OS, 
    		 null), 
     HPUXv2(
    		 "HP-UX 11i v2", 
    		 HPUX, 
    		 null), 
     HPUXv3("HP-UX 11i v3", 
    		 HPUX, 
    		 null), 

     //Darwin
     Darwin(
    		 "Darwin", 
    		 OS, 
    		 null), 

 	 //Reliant
 	 Reliant("Reliant Unix", 
 			 OS, 
 			 null), 
 	 Reliant544("Reliant Unix 5.44", 
 			 Reliant, 
 			 null), 
 	 Reliant545("Reliant Unix 5.45", 
 			 Reliant, 
 			 null), 
    		 
 	//SCO	
     SCOUnixware(
    		 "SCO Unixware", 
    		 OS, 
    		 null), 
     SCOUnixware701(
    		 "SCO Unixware 7.0.1", 
    		 SCOUnixware, 
    		 null), 
     SCOUnixware711(
    		 "SCO Unixware 7.1.1", 
    		 SCOUnixware, 
    		 null), 
     SCOUnixware713(
    		 "SCO Unixware 7.1.3", 
    		 SCOUnixware, 
    		 null), 
     SCOUnixware714(
    		 "SCO Unixware 7.1.4", 
    		 SCOUnixware, 
    		 null), 
     SCOOpenServer(
    		 "SCO OpenServer", 
    		 OS, 
    		 null), 
     SCOOpenServer6(
    		 "SCO 6 OpenServer", 
    		 SCOOpenServer, 
    		 null), 
    		 
    //Sequent
     Sequent(
    		 "Sequent DYNIX", 
    		 OS, 
    		 null), 
     Sequent44(
    		 "Sequent DYNIX 4.4", 
    		 Sequent, 
    		 null), 
     Sequent45(
    		 "Sequent DYNIX 4.5", 
    		 Sequent,
    		 null), 
     Sequent46(
    		 "Sequent DYNIX 4.6", 
    		 Sequent, 
    		 null), 
    		 
    //IRIX		 
     IRIX(
    		 "IRIX", 
    		 OS, 
    		 null), 
     IRIX65(
    		 "IRIX 6.5", 
    		 IRIX, 
    		 null), 
     
    //VMWare ESX Server	 
     VMWareESXServer(
    		 "VMWare ESX Server", 
    		 OS, 
    		 null), 
    /**
     * Hangs under VMWareESXServer, whereas the 4.x releases below hang under the separate
     * VMWareESX family. The two parents have distinct names, "VMWare ESX Server" and "VMWare ESX",
     * so each needs its own Family item under OS.
     */
    VMWareESX35(
        		"VMWare ESX Server 3.5", 
        		VMWareESXServer, 
        		null), 
    VMWareESX3(
        		"VMWare ESX Server 3.0", 
        		VMWareESXServer, 
        		null), 
    VMWareESX25(
        		"VMWare ESX Server 2.5", 
        		VMWareESXServer, 
        		null), 
    VMWareESX(
    		 "VMWare ESX", 
    		 OS, 
    		 null), 
    VMWareESX40(
        		"VMWare ESX 4.0", 
        		VMWareESX, 
        		null), 
    VMWareESX41(
        		"VMWare ESX 4.1", 
        		VMWareESX, 
        		null), 
    /**
     * Android and iOS are OS subfamilies like the others, so their leaves inherit the full OS
     * attribute set, including the TimeZone and KernelArchitecture choices.
     */
    Android(
    		"Android", 
    		OS, 
    		null), 
    Android21(
    		"Android 2.1", 
    		Android, 
    		null), 
    Android22(
    		"Android 2.2", 
    		Android, 
    		null), 
    Android23(
    		"Android 2.3", 
    		Android, 
    		null), 
    Android31(
    		"Android 3.1", 
    		Android, 
    		null), 
    Android32(
    		"Android 3.2", 
    		Android, 
    		null), 
    Android40(
    		"Android 4.0", 
    		Android, 
    		null), 
    Android41(
    		"Android 4.1", 
    		Android, 
    		null), 
    iOS(
    		"iOS", 
    		OS, 
    		null), 
    iOS40(
    		"iOS 4.0", 
    		iOS, 
    		null), 
    iOS41(
    		"iOS 4.1", 
    		iOS, 
    		null), 
    iOS42(
    		"iOS 4.2", 
    		iOS, 
    		null), 
    iOS43(
    		"iOS 4.3", 
    		iOS, 
    		null), 
    iOS50(
    		"iOS 5.0", 
    		iOS, 
    		null), 
    iOS51(
    		"iOS 5.1", 
    		iOS, 
    		null), 
    iOS60(
    		"iOS 6.0", 
    		iOS, 
    		null), 
    		 
    // cpu families
    CPU(
    		"CPU", // name
            false, // isTopLevel
            ModeledItemTypes.CPU_ITEM_TYPE, // itemType
            CPUHandle.class, // handleType
            BaseCPUQueryModel.CPUQueryModel.ROOT, // searchModel
            new AttributeInfo[] { // localAttrs
                    new AttributeInfo("cpuCoresInstalled", FieldMetaDataType.NumericType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("cpuDiesInstalled", FieldMetaDataType.NumericType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("cpuSpeed", FieldMetaDataType.NumericType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("cpuCount", FieldMetaDataType.NumericType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("cpuManufacturer", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("cpuArchitectureWidth", Cardinality.ZERO_OR_ONE, new String[] {"31 bit", "32 bit", "64 bit" }),
                    new AttributeInfo("cpuArchitecture", Cardinality.ZERO_OR_ONE, new String[] { "x86-32", "x86-64", "IA64", "SPARC", "POWER", "PowerPC", "PA-RISC", "System i", "System z", }),
            }),
    Sparc(
    		"Sparc", 
    		CPU, 
    		null), 
    X86(
    		"x86", 
    		CPU, 
    		null),
    /**
     * Its family name "x86-32" equals one of the cpuArchitecture choices. The name map holds only
     * family names, so the two never collide.
     */
    X8632(
    		"x86-32", 
    		X86,
    		null), 
    X8664(
    		"x86-64", 
    		X86, 
    		null),
    /**
     * Sits two levels under CPU (X86, then X8664), so the id lookup needs Families named "x86" and
     * "x86-64" in place before it reaches this one.
     */
    EM64T(
    		"EM64T", 
    		X8664, 
    		null),
    AMD64(
    		"AMD64", 
    		X8664, 
    		null), 
    Power(
    		"Power", 
    		CPU,
    		null),
    /**
     * The name "IA64" also appears among the architecture choices of CPU and OS, but only family
     * names go into the name map, so getByName("ia64") returns this constant.
     */
    IA64(
    		"IA64", 
    		CPU, 
    		null), 
    Systemi(
    		"System i", 
    		CPU,
    		null),
    Systemp(
    		"System p", 
    		CPU, 
    		null),
    Systemz(
    		"System z", 
    		CPU, 
    		null),
    /**
     * The constant uses an underscore while the stored name is "PA-RISC", so getByName("PA_RISC")
     * returns null and only the hyphenated form matches.
     */
    PA_RISC(
    		"PA-RISC", 
    		CPU, 
    		null),
    Alpha(
    		"Alpha", 
    		CPU, 
    		null), 

    // connectivity families
    RemoteConnection(
    		"RemoteConnection", // name
            false, // isTopLevel
            ModeledItemTypes.REMOTE_CONNECTION_ITEM_TYPE, // itemType
            RemoteConnectionHandle.class, // handleType
            BaseRemoteConnectionQueryModel.RemoteConnectionQueryModel.ROOT, // searchModel
            new AttributeInfo[] { // localAttrs
                    new AttributeInfo("URL", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE), 
            }), 
    /**
     * Connection kinds carry only RemoteConnection's URL attribute. Their stored names are
     * lowercase, such as "telnet", and getByName matches them regardless of the case it is given.
     */
    Telnet(
    		"telnet", 
    		RemoteConnection, 
    		null), 
    RemoteDesktop(
    		"Remote Desktop", 
    		RemoteConnection, 
    		null), 
    VNC(
    		"VNC", 
    		RemoteConnection, 
    		null), 
    FTP(
    		"ftp", 
    		RemoteConnection, 
    		null), 
    HTTP(
    		"http", 
    		RemoteConnection, 
    		null), 
    
    // machine family
    Machine(
    		"Machine", // name
            true, // isTopLevel
            ModeledItemTypes.LAB_RESOURCE_ITEM_TYPE, // itemType
            LabResourceHandle.class, // handleType
            BaseLabResourceQueryModel.LabResourceQueryModel.ROOT, // searchModel
            new AttributeInfo[] { // localAttrs
                    new AttributeInfo("name", FieldMetaDataType.StringType, Cardinality.ONE), 
                    new AttributeInfo("ipAddress", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("memory", FieldMetaDataType.NumericType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("model", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE), 
                    new AttributeInfo("Administrative Status", "AdminStatus", Cardinality.ZERO_OR_ONE, new String[] { "Enabled", "Disabled", "Unknown", "Other", }),
                    new AttributeInfo("Operational Status", "OpStatus", Cardinality.ZERO_OR_ONE, new String[] { "Available", "Unavailable", "Unknown", }),
                    new AttributeInfo("operatingsystem", Cardinality.ZERO_OR_MORE, OS),
                    new AttributeInfo("cpu", Cardinality.ZERO_OR_ONE, CPU),
                    new AttributeInfo("owner", Cardinality.ZERO_OR_ONE, SERVICE.USERDISPLAY_SERVICE),
                    new AttributeInfo("group", Cardinality.ZERO_OR_ONE, SERVICE.GROUPDISPLAY_SERVICE),
                    new AttributeInfo("Description", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("PrimaryMACAddress", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("SystemBuildUUID", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("SystemID", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("SerialNumber", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("TotalDiskSize", FieldMetaDataType.NumericType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("FreeDiskSpace", FieldMetaDataType.NumericType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("Location", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("Manufacturer", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("ModelNumber", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("Notes", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("L2Interface", Cardinality.ZERO_OR_MORE, L2Interface),
                    new AttributeInfo("IpInterface", Cardinality.ZERO_OR_MORE, IpInterface),
                    new AttributeInfo("RemoteConnectivity", Cardinality.ZERO_OR_MORE, RemoteConnection),
            }), 

    /**
     * Inherits isTopLevel true from Machine, along with LabResourceHandle and every Machine
     * attribute, so isTopLevel() answers true for both machine kinds.
     */
    PhysicalMachine(
    		"PhysicalMachine", // name
            Machine, // parent
            null), 
    /**
     * Adds four VM attributes on top of Machine's. None of them may share a name with an inherited
     * attribute, or construction throws.
     */
    VirtualMachine(
    		"VirtualMachine", // name
            Machine, // parent
            new AttributeInfo[] { // localAttrs
                    new AttributeInfo("VMMemorySize", FieldMetaDataType.NumericType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("VMDiskSize", FieldMetaDataType.NumericType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("VMID", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("VMState", Cardinality.ZERO_OR_ONE, new String[] { "UNKNOWN", "RUNNING", "STOPPED", "WAITING", "CREATED", "SUSPENDED", "STARTING", "STOPPING", "SUSPENDING", "RESUMING", }),
            }), 
     
    // virtual machine image family
    VirtualImage(
    		"VirtualImage", // name
            true, // isTopLevel
            ModeledItemTypes.LAB_RESOURCE_ITEM_TYPE, // itemType
            LabResourceHandle.class, // handleType
            BaseLabResourceQueryModel.LabResourceQueryModel.ROOT, // searchModel
            new AttributeInfo[] { // localAttrs
                    new AttributeInfo("name", FieldMetaDataType.StringType, Cardinality.ONE),
                    new AttributeInfo("VMFile", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("Description", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("DateCreated", FieldMetaDataType.TimeStampType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("DateLastModified", FieldMetaDataType.TimeStampType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("owner", Cardinality.ZERO_OR_ONE, SERVICE.USERDISPLAY_SERVICE),
                    new AttributeInfo("group", Cardinality.ZERO_OR_ONE, SERVICE.GROUPDISPLAY_SERVICE),
                    new AttributeInfo("ImageType", Cardinality.ZERO_OR_ONE, new String[] { "Microsoft Hyper-V", "Microsoft Virtual Server", "VMware ESX", "VMware Workstation", "XenSource", }),
                    new AttributeInfo("Notes", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("CreatedWithVMTool", FieldMetaDataType.StringType, Cardinality.ZERO_OR_ONE),
                    new AttributeInfo("operatingsystem", Cardinality.ZERO_OR_MORE, OS),
                    new AttributeInfo("Version", Cardinality.ZERO_OR_ONE, Version),
                    new AttributeInfo("ImageStorage", Cardinality.ZERO_OR_MORE, RemoteConnection),
            }), 
    /**
     * Ends the constants. Enum constants are built before the static fields below are initialised,
     * so constructors must not touch projectLocks or the three maps. The static block that fills
     * the name map runs only after every constant exists.
     */
    ;
    
    /**
     * this is the order in which item types must be built. each type's parent
     * must precede it.
     */
    public static VerticalFamily[] getRootsInBuildOrder() {
    	// Builds a fresh array on each call, so no caller can alter a shared copy. Version
    	// precedes SoftwarePatch and SoftwareInstall, which reference it; OS follows the software
    	// families it references; Machine and VirtualImage come last because they reference OS,
    	// CPU, the interfaces and RemoteConnection. maybePopulateTypeIdMap walks only these roots,
    	// so a root left out of this list would never get an id, and neither would its subtree.
    	return ( // WARNING: Order is important. If a family references another family, the referenced family must be defined first.
			new VerticalFamily[] { 
			        Version, 
					SoftwarePatch, 
                    SoftwareInstall, 
					IpInterface,
					L2Interface,
					OS, 
					CPU, 
					RemoteConnection, 
					Machine,				
					VirtualImage,  
					}
		);
    }
    
    // one lock object per project area, guarding that project area's id maps
    private static ConcurrentHashMap<UUID, Object> projectLocks = new ConcurrentHashMap<UUID, Object>();
    
    /**
     * Returns the single lock object for a project area, creating it on first use. putIfAbsent
     * makes concurrent first callers agree: only one newLock is stored, and the other callers get
     * that stored object. A throwaway Object is allocated on every call, and entries are never
     * removed, so the map keeps one lock per project area ever seen.
     */
    private static Object getProjectLock(IProjectAreaHandle projectArea)
    {
    	Object newLock = new Object();
    	Object projectLock = projectLocks.putIfAbsent(projectArea.getItemId(), newLock);
    	return (projectLock!=null) ? projectLock : newLock;
    }
    
    /**
     * Filled once by the static block and only read afterwards, which is why getByName reads it
     * without locking. Keys are lowercased with Locale.ROOT, so both storing and lookup give the
     * same result whatever the default locale.
     */
    private static final HashMap<String, VerticalFamily> g_famNameMap; // indexed by normalized lowercase names
    /**
     * Maps each project area UUID to that area's numeric-family-id to family map. Access to this
     * outer map is synchronised on the map itself; the inner map is written while the project
     * area's lock is held.
     */
    private static final HashMap<UUID, HashMap<Integer, VerticalFamily>> g_idToFamMap;
    /**
     * The reverse of g_idToFamMap, family to id, kept in step with it. It has no lock of its own:
     * every access to this outer map happens inside synchronized (g_idToFamMap).
     */
    private static final HashMap<UUID, HashMap<VerticalFamily, Integer>> g_famToIdMap;
    
    static {
        g_famNameMap = new HashMap<String, VerticalFamily>();
        g_idToFamMap = new HashMap<UUID, HashMap<Integer, VerticalFamily>>();
        g_famToIdMap = new HashMap<UUID, HashMap<VerticalFamily, Integer>>();
        // values() returns every constant here, since all of them were constructed before this
        // block runs.
        VerticalFamily[] arr = values();
        for (VerticalFamily currFam : arr) {
            String currName = currFam.getName().toLowerCase(Locale.ROOT);
            // HashMap.put returns the previous value, so a non-null result means two families
            // share a name once lowercased; the exception then aborts class initialisation.
            if (g_famNameMap.put(currName, currFam) != null)
                throw new IllegalStateException("duplicate family named " + currName); //$NON-NLS-1$
        }
    }
    
    /**
     * retrieve the <code>VerticalFamily</code> for the given family id.
     * 
     * @param id the family id of the desired family.
     * @return the corresponding <code>VerticalFamily</code> or <code>null</code> if
     *         no corresponding family id can be found.
     */
    public static VerticalFamily getById(int id, IQueryService qSvc, IRepositoryItemService rSvc,
            IProjectAreaHandle projectArea) throws TeamRepositoryException {
        // Ids are loaded lazily. The first lookup for a project area queries the repository, and
        // later calls reuse the maps as long as they are non-empty.
        maybePopulateTypeIdMap(qSvc, rSvc,projectArea);
        HashMap<Integer, VerticalFamily> idMap;
        // Only the outer lookup is synchronised; the inner map is read after this lock has been
        // released.
        synchronized (g_idToFamMap) {
            idMap = g_idToFamMap.get(projectArea.getItemId());
        }
        // Returns null both when no Family was found for the project area at all and when the id
        // belongs to no family.
        return (idMap == null) ? null : idMap.get(Integer.valueOf(id));
    }
    
    /**
     * retrieve the VerticalFamily for the given family name. This query is case
     * insensitive.
     * 
     * @param name the family name of the desired family.
     * @return the corresponding VerticalFamily or <code>null</code> if no corresponding
     *         family name can be found.
     */
    public static VerticalFamily getByName(String name) {
        // Lowercases with Locale.ROOT to match how the static block stored keys, so "LINUX" and
        // "linux" both find Linux. A null name throws NullPointerException from toLowerCase.
        return g_famNameMap.get(name.toLowerCase(Locale.ROOT));
    }
    
    // 
    // instance fields and methods
    //
    
    private final String m_name;
    /**
     * For subfamilies these four values are copied from the parent at construction, so every
     * family in a tree shares its root's top-level flag, item type, handle class and query model.
     */
    private final boolean m_isTopLevel;
    private final IItemType m_itemType;
    private final Class<? extends AbstractInstanceHandle> m_handleType;
    private final BaseAbstractInstanceQueryModel m_searchModel;
    
    /**
     * Every attribute visible on this family, inherited and local, keyed by
     * AttributeInfo.getName(); it is filled only in the constructor.
     */
    private final HashMap<String, AttributeInfo> m_allAttrs = new HashMap<String, AttributeInfo>();
    /**
     * Only the attributes declared by this family's own constant. getDefiningFamily searches these
     * along the parent chain.
     */
    private final HashMap<String, AttributeInfo> m_localAttrs = new HashMap<String, AttributeInfo>();
    
    /**
     * Filled as child constants are constructed, in declaration order; populateTypeIdMap recurses
     * through it.
     */
    private final ArrayList<VerticalFamily> m_children = new ArrayList<VerticalFamily>();
    /**
     * Null for roots; getDefiningFamily follows this link upward.
     */
    private final VerticalFamily m_parent;

    // 
    // the ctor
    // 
    
    /*
     * Root family's use only.
     */
    VerticalFamily(String name, boolean isTopLevel, IItemType itemType,
            Class<? extends AbstractInstanceHandle> handleType, BaseAbstractInstanceQueryModel searchModel,
            AttributeInfo[] localAttrs) {
        // Passes a null parent and null inherited attributes, so the attribute map of a root holds
        // only its localAttrs.
        this(name, null, isTopLevel, itemType, handleType, searchModel, localAttrs, null);
    }
    
    /*
     * Sub families, inheriting the parent's item type, handle type, search model and attributes.
     */
    VerticalFamily(String name, VerticalFamily superType, AttributeInfo[] attrs) {
        // Reads the parent's fields directly, so superType must already be constructed; a null
        // superType fails here with NullPointerException before any argument check. The parent's
        // full attribute map is passed in so that it can be copied.
        this(name, superType, superType.m_isTopLevel, superType.m_itemType, superType.m_handleType, superType.m_searchModel, attrs,
                superType.m_allAttrs);
        
        // The child registers itself only after the general constructor has returned, so a
        // constant whose attributes clash is never added to its parent's list.
        synchronized (superType.m_children) {
            superType.m_children.add(this);
        }
    }
    
    /*
     * General Family include Root and Sub families.
     */
    VerticalFamily(String name, VerticalFamily parent, boolean isTopLevel, IItemType itemType,
            Class<? extends AbstractInstanceHandle> handleType, BaseAbstractInstanceQueryModel searchModel,
            AttributeInfo[] localAttrs, HashMap<String, AttributeInfo> superTypeAttrs) {
        // For subfamilies the item type, handle class and query model come from the parent, which
        // has already passed this check, so there only an empty name can fail it.
        if (name == null || name.length() == 0 || itemType == null || handleType == null || searchModel == null)
            throw new IllegalArgumentException();
        
        m_name = name;
        m_parent = parent;
        m_isTopLevel = isTopLevel;
        m_itemType = itemType;
        AbstractInstance instance = (AbstractInstance) m_itemType.createItem();
        m_handleType = handleType;
        m_searchModel = searchModel;
        
        // Copies the inherited entries into this family's own map, so attributes added here never
        // reach the parent.
        if (superTypeAttrs != null)
            for (Map.Entry<String, AttributeInfo> entry : superTypeAttrs.entrySet())
                m_allAttrs.put(entry.getKey(), entry.getValue());
        
        if (localAttrs != null) for (AttributeInfo currAttr : localAttrs) {
            String attrName = currAttr.getName();
            // put returns the previous entry for the name, so a clash with an inherited attribute
            // or an earlier local one throws. Example: a BuildForgeAgent attribute named "Version"
            // would collide with the one inherited from SoftwareInstall.
            if (m_allAttrs.put(attrName, currAttr) != null) throw new IllegalArgumentException("duplicate attribute " //$NON-NLS-1$
                    + attrName);
            // An attribute is recorded as local only after it passes the duplicate check.
            m_localAttrs.put(attrName, currAttr);
        }
    }
    
    // 
    // public methods
    // 
    
    /**
     * get an attribute info for this item type.
     * 
     * @param name the attribute's name.
     * @return the <code>AttributeInfo</code> of the given name or <code>null</code>
     *         if no such attribute exists for this family.
     */
    public AttributeInfo getAttribute(String name) {
        // Looks up the exact name, case-sensitive unlike getByName; inherited attributes are found
        // as well as local ones.
        return m_allAttrs.get(name);
    }
    
    /**
     * @return the family's name.
     */
    public final String getName() {
        return m_name;
    }
    
    /**
     * @return the item type of this family's entities in the repository.
     * @see IItemType
     */
    public final IItemType getItemType() {
        // Shared by a whole tree. The Machine and VirtualImage trees even share the same item type
        // and handle class, so the type alone doesn't tell them apart.
        return m_itemType;
    }
    
    /**
     * @return the handle type corresponding to the item type
     */
    public final Class<? extends AbstractInstanceHandle> getHandleType() {
        return m_handleType;
    }
    
    /**
     * @return the query model for family related searches.
     */
    public final BaseAbstractInstanceQueryModel getSearchModel() {
        return m_searchModel;
    }
    
    /**
     * @return an iterable collection of the family's attributes, both local and
     *         inherited.
     * @see Iterable
     * @see AttributeInfo
     */
    public final Iterable<AttributeInfo> getAttributes() {
        // Returns the HashMap's values view, which follows hash order rather than declaration
        // order.
        return m_allAttrs.values();
    }
    
    /**
     * @return an iterable collection of the family's local attributes, not
     *         including those inherited by it.
     * @see Iterable
     * @see AttributeInfo
     */
    public final Iterable<AttributeInfo> getLocalAttributes() {
        // Same as getAttributes but limited to this constant's own declarations; it is empty for
        // subfamilies declared with null attributes.
        return m_localAttrs.values();
    }
    
    /**
     * get the family that locally defines a given attribute.
     * 
     * @param attrName the attribute's name
     * @return the <code>VerticalFamily</code> that defines this attribute.
     * @exception IllegalArgumentException if the attribute is not defined for
     *                this family.
     */
    public final VerticalFamily getDefiningFamily(String attrName) {
        // Rejects names that the family doesn't have at all, inherited or local.
        if (!m_allAttrs.containsKey(attrName)) throw new IllegalArgumentException();
        
        // Starts at this family and moves up through the parents, returning the first one whose
        // local attributes hold the name. Each family's full map is its parent's map plus its own
        // locals, so the walk reaches a match before it passes the root.
        for (VerticalFamily currFam = this; currFam != null; currFam = currFam.m_parent)
            if (currFam.m_localAttrs.containsKey(attrName)) return currFam;
        
        throw new IllegalStateException(); // should never happen
    }
    
    /**
     * @return <code>true</code> if this family is a top-level family.
     */
    public final boolean isTopLevel() {
        // True only for the Machine and VirtualImage trees: those two roots pass true, and every
        // subfamily copies the flag from its parent.
        return m_isTopLevel;
    }
    
    /**
     * @return the family's child families, if any.
     * @see Iterable
     */
    public final Iterable<VerticalFamily> getChildren() {
        // Returns the internal list itself, not a copy; callers see the children in declaration
        // order and share the same object.
        return m_children;
    }
    
    /**
     * get the family id by which this family is identified on this server.
     * 
     * @return the family id by which this family is identified on this server.
     * @exception TeamRepositoryException
     * @see Family
     */
    public final int getTypeId(IQueryService qSvc, IRepositoryItemService rSvc,
            IProjectAreaHandle projectArea) throws TeamRepositoryException {
        // Requires that population found a Family item for this family in the project area; the
        // result is the id stored for this constant during that search or by setTypeId.
        maybePopulateTypeIdMap(qSvc, rSvc,projectArea);
        synchronized (g_idToFamMap) {
            // Reads g_famToIdMap while holding the g_idToFamMap lock, which guards both outer
            // maps.
            return g_famToIdMap.get(projectArea.getItemId()).get(this).intValue();
        }
    }
    
    /**
     * set the server's family id for this family.
     */
    public final void setTypeId(IProjectAreaHandle projectArea, int typeId) {
        // Records typeId for this family in both directions for the project area without querying
        // the repository. A later maybePopulateTypeIdMap rebuilds the maps only if one of them is
        // empty.
        setTypeId(projectArea, typeId, this);
    }
    
    /**
     * Takes its locks in the same order as maybePopulateTypeIdMap and populateTypeIdMap, the
     * project lock first and then g_idToFamMap, so these paths can't deadlock against each other.
     */
    private static void setTypeId(IProjectAreaHandle projectArea, int typeId, VerticalFamily vFam) {
        synchronized (getProjectLock(projectArea)) {
            UUID projectAreaId = projectArea.getItemId();
            HashMap<Integer, VerticalFamily> idMap;
            HashMap<VerticalFamily, Integer> famMap;
            synchronized (g_idToFamMap) {
                idMap = g_idToFamMap.get(projectAreaId);
                famMap = g_famToIdMap.get(projectAreaId);
                // If either inner map is missing, both are replaced with new empty maps, which
                // keeps the pair in step.
                if (idMap == null || famMap == null) {
                    idMap = new HashMap<Integer, VerticalFamily>();
                    g_idToFamMap.put(projectAreaId, idMap);
                    famMap = new HashMap<VerticalFamily, Integer>();
                    g_famToIdMap.put(projectAreaId, famMap);
                }
            }
            // These writes happen after the g_idToFamMap lock is released, while the project lock
            // is still held. Example: setTypeId(area, 42) on Linux stores 42 to Linux and Linux to
            // 42.
            famMap.put(vFam, Integer.valueOf(typeId));
            idMap.put(Integer.valueOf(typeId), vFam);
        }
    }
    
    //
    // private members
    //
    
    /**
     * rebuild the family id maps if they are missing or empty.
     */
    private static void maybePopulateTypeIdMap(IQueryService qSvc, IRepositoryItemService rSvc,
            IProjectAreaHandle projectArea) throws TeamRepositoryException {
        // The project lock means that concurrent first lookups for one project area run the
        // repository queries only once; the other callers wait and then find the maps filled.
        synchronized (getProjectLock(projectArea)) {
            HashMap<Integer, VerticalFamily> idMap;
            HashMap<VerticalFamily, Integer> famMap;
            synchronized (g_idToFamMap) {
                idMap = g_idToFamMap.get(projectArea.getItemId());
                famMap = g_famToIdMap.get(projectArea.getItemId());
            }
            // Rebuilds when either map is absent or empty. A non-empty map is never refreshed
            // here, even if some families found no Family item.
            if (idMap == null || idMap.isEmpty() || famMap == null || famMap.isEmpty()) {
                // Clears the maps rather than replacing them, so the existing inner maps stay the
                // same objects; populateTypeIdMap then refills them.
                if (famMap != null) famMap.clear();
                if (idMap != null) idMap.clear();
                
                // Each root starts with a null parent Family, so its query requires a Family with
                // no parent. If no root matches, the maps are never created and every later lookup
                // repeats the queries.
                for (VerticalFamily vFam : getRootsInBuildOrder())
                    populateTypeIdMap(qSvc, rSvc, vFam, null,projectArea);
            }
        }
    }
    
    /**
     * This runs with the caller's project lock already held. It takes only the shared lock that
     * guards the outer maps.
     */
    private static void populateTypeIdMap(IQueryService qSvc, IRepositoryItemService rSvc,
            VerticalFamily vFam, Family parent,IProjectAreaHandle projectArea) throws TeamRepositoryException {
        // Finds the non-purged Family item in the project area whose name equals vFam's name and
        // whose parent is the given Family, or that has no parent when parent is null. It records
        // that Family's id for vFam, then recurses into vFam's children with that Family as their
        // parent.
        BaseFamilyQueryModel.FamilyQueryModel model = BaseFamilyQueryModel.FamilyQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        List<Object> params = new ArrayList<Object>();
        
        //get the right family to check
        IPredicate predicate = model.name()._eq(query.newStringArg())._and(model.projectArea()._eq(query.newItemHandleArg()));
        // Arguments are positional: the name and the project area fill the two args created in the
        // predicate above, in that order, and a parent handle, if there is one, is appended last
        // to match the third arg.
        params.add(vFam.getName());
        params.add(projectArea);
        // Purged Families are excluded; this clause adds no argument.
        predicate = predicate._and(model.purged()._isFalse());
        
        // Matching on the parent makes the lookup follow the tree: "Windows 7" is accepted only
        // beneath the Family found for "Windows".
        if (parent != null) {
            predicate = predicate._and(model.parent()._eq(query.newItemHandleArg()));
            params.add(parent);
        }
        
        else
            predicate = predicate._and(model.parent()._isNull());
        
        query.filter(predicate);
        // The last argument is the page size, so at most one item handle is returned.
        IItemQueryPage page = qSvc.queryItems(query, params.toArray(new Object[params.size()]), 1);
        // Any result size other than one, whether none or several, skips vFam and its whole
        // subtree: no id is stored and no child is visited.
        if (page.getResultSize() != 1) return; // nothing to do on this branch
        
        // Fetches the complete Family item in order to read its numeric id.
        Family type = (Family) rSvc.fetchItem((IItemHandle) page.getItemHandles().get(0),
                IRepositoryItemService.COMPLETE);
        int id = type.getId();
        
        UUID projectAreaId = projectArea.getItemId();
        HashMap<Integer, VerticalFamily> idMap;
        HashMap<VerticalFamily, Integer> famMap;
        // Creates the inner maps on the first find, under the shared lock, the same way setTypeId
        // does.
        synchronized (g_idToFamMap) {
            idMap = g_idToFamMap.get(projectAreaId);
            famMap = g_famToIdMap.get(projectAreaId);
            if (idMap == null || famMap == null) {
                idMap = new HashMap<Integer, VerticalFamily>();
                g_idToFamMap.put(projectAreaId, idMap);
                famMap = new HashMap<VerticalFamily, Integer>();
                g_famToIdMap.put(projectAreaId, famMap);
            }
        }
        // Example: a Family named "Machine" with id 7 stores 7 to Machine and Machine to 7;
        // PhysicalMachine and VirtualMachine are then searched for beneath that Family.
        idMap.put(Integer.valueOf(id), vFam);
        famMap.put(vFam, Integer.valueOf(id));
        
        // Also hands the project area's UUID value, the numeric id and the Family's item id to
        // Type.addFamilyIdToItemIdMapping for each family that is found.
        Type.addFamilyIdToItemIdMapping(projectAreaId.getUuidValue(), id, type.getItemId());
        
        // Children are visited in declaration order, one query per family. A deep chain such as
        // OS, Linux, SuSE, SLES, SLES10 costs one query at each level before its leaf gets an id.
        for (VerticalFamily child : vFam.getChildren())
            populateTypeIdMap(qSvc, rSvc, child, type,projectArea);
    }
}
