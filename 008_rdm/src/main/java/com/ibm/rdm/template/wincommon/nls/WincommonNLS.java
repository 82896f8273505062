/*
 * Supplies the English display text for the Windows-common setup screens and for the task-creation
 * usage help, as a fixed table of key and text pairs. All the text lives in one static array that
 * getContents hands back, while getParentBundleName names another bundle class by its full name;
 * how the two are combined is left to the superclass. Keys are grouped by prefix: WINCOMMON_ for
 * the TCP/IP panel and adapter dialog, RDMWIN codes for client network errors, RDM_validateError_
 * for parameter checks, and MKRDMTASK_ for command usage text. The class keeps no instance state,
 * so every instance serves the same strings.
 */
package com.ibm.rdm.template.wincommon.nls;

import com.ibm.rdm.template.base.RDMResourceBundle;

/**
 * Adds no lookup code of its own; it only provides the table and the parent name, and any key
 * search or fallback comes from RDMResourceBundle.
 */
public class WincommonNLS extends RDMResourceBundle {
	/**
	 * Returns the key-value pairs in the NLS file in array form. Translators: please
	 * don't translate any of the keys. If you need to add parameters to a key, just
	 * add parameters to the value for that key (e.g. {0}, {1}, {2}. etc).
	 */
	public Object[][] getContents() {
		// Returns the shared static array itself rather than a copy, so a caller that writes into
		// a row changes the text for every instance in the process. Each inner array is exactly
		// one key followed by one value; a row with any other shape breaks that layout.
		return arrContents;
	}

	/**
	 * Returns the NLS resource bundle name of the parent class 
	 * from which to obtain NLS properties.
	 */
	public String getParentBundleName() {
		// The literal must stay the exact fully qualified class name of the base bundle, so
		// renaming or moving that class also needs this string changed, because nothing here
		// checks it at compile time.
		return "com.ibm.rdm.template.base.nls.BaseNLS";

	}

	private static final Object[][] arrContents = {

		// Setup Page TCPIP
		{"WINCOMMON_Setup_liTCPIP", "TCP/IP"},
		
		// TCPIP panel
		{"WINCOMMON_PanelTCPIP_taDescription", "TCP/IP can be configured on this page."},
		{"WINCOMMON_PanelTCPIP_pbAdd", "Add..."},
		{"WINCOMMON_PanelTCPIP_pbAdd_HK", "A"},
		{"WINCOMMON_PanelTCPIP_pbEdit", "Edit..."},
		{"WINCOMMON_PanelTCPIP_pbEdit_HK", "E"},
		{"WINCOMMON_PanelTCPIP_pbDelete", "Delete"},
		{"WINCOMMON_PanelTCPIP_pbDelete_HK", "D"},
		
		{"WINCOMMON_PanelTCPIP_tabDHCP", "DHCP"},
		{"WINCOMMON_PanelTCPIP_tabWINS", "WINS"},
		{"WINCOMMON_PanelTCPIP_tabDNS", "DNS"},
		
		{"WINCOMMON_PanelTCPIP_cnNIC", "NIC"},
		{"WINCOMMON_PanelTCPIP_tabDHCP", "DHCP"},
		{"WINCOMMON_PanelTCPIP_tabWINS", "WINS"},
		{"WINCOMMON_PanelTCPIP_tabDNS", "DNS"},
		{"WINCOMMON_PanelTCPIP_cnIP_config", "IP Config"},
		{"WINCOMMON_PanelTCPIP_cnIP_range_start", "IP Range Start"},
		{"WINCOMMON_PanelTCPIP_cnIP_range_end", "IP Range End"},
		{"WINCOMMON_PanelTCPIP_cnSubnet_mask", "Subnet Mask"},
		{"WINCOMMON_PanelTCPIP_cnGateway", "Gateway"},
		{"WINCOMMON_PanelTCPIP_cnPrimary", "Primary"},
		{"WINCOMMON_PanelTCPIP_cnSecondary", "Secondary"},
		
		{"WINCOMMON_PanelTCPIP_cnPreferred", "Preferred"},
		{"WINCOMMON_PanelTCPIP_cnAlternate", "Alternate"},
		{"WINCOMMON_PanelTCPIP_cnDomainName", "Domain Name"},

		//
		// for Adapter dialog
		//
		{"WINCOMMON_DialogAdapter_Add_Title", "Remote Deployment Manager - Add Adapter"},
		{"WINCOMMON_DialogAdapter_Edit_Title", "Remote Deployment Manager - Edit Adapter"},		
		{"WINCOMMON_DialogAdapter_taDescription", "The TCP/IP configuration can be set on this page."},
		{"WINCOMMON_DialogAdapter_rbDHCP", "DHCP"},
		{"WINCOMMON_DialogAdapter_rbDHCP_HK", "D"},
		{"WINCOMMON_DialogAdapter_rbManual", "Manual"},
		{"WINCOMMON_DialogAdapter_rbManual_HK", "M"},
		{"WINCOMMON_DialogAdapter_lbRangeStart", "IP address range start:"},
		{"WINCOMMON_DialogAdapter_lbRangeStart_HK", "R"},
		{"WINCOMMON_DialogAdapter_lbRangeEnd", "IP address range end:"},
		{"WINCOMMON_DialogAdapter_lbRangeEnd_HK", "N"},
		{"WINCOMMON_DialogAdapter_lbSubnetMask", "Subnet mask:"},
		{"WINCOMMON_DialogAdapter_lbSubnetMask_HK", "U"},
		{"WINCOMMON_DialogAdapter_lbGateway", "Gateway:"},
		{"WINCOMMON_DialogAdapter_lbGateway_HK", "G"},

		{"WINCOMMON_DialogAdapter_ckConfigureWINS", "Configure WINS setting"},
		{"WINCOMMON_DialogAdapter_ckConfigureWINS_HK", "W"},
		{"WINCOMMON_DialogAdapter_lbPrimaryWINS", "Primary WINS IP:"},
		{"WINCOMMON_DialogAdapter_lbPrimaryWINS_HK", "I"},
		{"WINCOMMON_DialogAdapter_lbSecondaryWINS", "Secondary WINS IP:"},
		{"WINCOMMON_DialogAdapter_lbSecondaryWINS_HK", "E"},

		{"WINCOMMON_DialogAdapter_ckConfigureDNS", "Configure DNS settings"},
		{"WINCOMMON_DialogAdapter_ckConfigureDNS_HK", "F"},
		{"WINCOMMON_DialogAdapter_lbDomainName", "DNS domain name:"},
		{"WINCOMMON_DialogAdapter_lbDomainName_HK", "M"},
		{"WINCOMMON_DialogAdapter_lbPreferredDNS", "Preferred DNS IP:"},
		{"WINCOMMON_DialogAdapter_lbPreferredDNS_HK", "P"},
		{"WINCOMMON_DialogAdapter_lbAlternateDNS", "Alternate DNS IP:"},
		{"WINCOMMON_DialogAdapter_lbAlternateDNS_HK", "A"},
		{"WINCOMMON_DialogAdapter_pbOK", "OK"},
		{"WINCOMMON_DialogAdapter_pbOK_HK", "O"},
		{"WINCOMMON_DialogAdapter_pbCancel", "Cancel"},
		{"WINCOMMON_DialogAdapter_pbCancel_HK", "C"},
		{"WINCOMMON_DialogAdapter_pbHelp", "Help"},
		{"WINCOMMON_DialogAdapter_pbHelp_HK", "H"},
		
		//
		// PanelValidate
		//
		{"WINCOMMON_validateError_nicSize", "You must configure at least one network adapter."},
		
		//
		// main panel
		//
		{"RDMWIN100E", "No network PCI found for the client."},
		{"RDMWIN101E", "Network PCI Bus Number invalid."},
		{"RDMWIN102E", "Network PCI Slot Number invalid."},
		{"RDMWIN103E", "Network PCI Dev Number invalid."},
		{"RDMWIN104E", "Network PCI Vendor ID invalid."},
		{"RDMWIN105E", "Network PCI Device ID invalid."},
		{"RDMWIN106E", "Client multiple Network PCI Bus, Slot & Device Number not unique."},
		{"RDMWIN107E", "Client has no network adapter Nic#%1 to configure."},
		{"RDMWIN199E", "Zero data retrieved from database for table "},

		//
		// SYSMAN-AE parameters
		//
		{"RDM_validateError_serverLicenseCount", "Server license count must be between 5 and 9999."},
		{"RDM_validateError_smaNotFound", "Cannot find this SMA image name."},
		{"RDM_validateError_timezoneNotFound", "Cannot find this timezone."},
		{"RDM_validateError_localeNotFound", "Cannot find this locale."},

		//
		// SYSMAN-PROP mkrdmtask usage file
		//
		{"MKRDMTASK_WIN_USAGE1","\nThe minimum required parameters are TaskName, OSImage(for wni), CloneImage(for wci), CDKey and WorkgroupName.\n" +
			"DomainName can be used instead of WorkgroupName, but DomainAdminUser must also be supplied.\n" +
			"If the OSImage, CDKey and WorgroupName or DomainName information already configured in \n" +
			"the template then the minimum required parameter is TaskName."
		},
		{"MKRDMTASK_WNI_USAGE1B","\n\nWNI Task Parameters:"},
		{"MKRDMTASK_WCI_USAGE1B","\n\nWCI Task Parameters:"},
		{"MKRDMTASK_WCI_IMAGE_USAGE",
				"\n\nCloneImage\t\tA cloned operating system image must be listed in the RDM Image Manager.\n\t\t\tExample: CloneImage=My Cloned Windows XP Professional"},
		{"MKRDMTASK_WNI_IMAGE_USAGE",
				"\n\nOSImage\t\t\tAn operating system image must be listed in the RDM Image Manager.\n\t\t\tExample: OSImage=Windows XP Professional" +
		"\n\nOtherImage_add\t\tTo add non-os image to the task.\n\t\t\tExample: OtherImage_add=Windows XP Service Pack 1\n\t\t\tExample: OtherImage_add=Wallpaper Company Logo C\n\t\t\tExample: OtherImage_add=SDA package\n\t\t\tExample: OtherImage_add=SMA for marketing client\n\t\t\tExample: OtherImage_add=Director Agent version 4.20\n" +
		"\nOtherImage_remove\tTo remove non-os image from this task.\n\t\t\tExample: OtherImage_remove=SMA for marketing client"},
		{"MKRDMTASK_WIN_PERSONAL_USAGE",
				"\n\nUserName\t\t1-20 Characters.\n\t\t\tExample: UserName=myloginname" +
		"\n\nCompanyName\t\t1-64 Characters.\n\t\t\tExample: CompanyName=ABC Company Inc." +
		"\n\nCDKey\t\t\tMust match the Microsoft(tm) product key format.\n\t\t\tExample: CDKey=XXXXX-XXXXX-XXXXX-XXXXX-XXXXX" +
		"\n\nLocalAccount\t\t1-20 Characters.\n\t\t\tExample: LocalAccount=mylocalacctname\n\t\t\tExample: LocalAccount=  will clear the local account information"},
		{"MKRDMTASK_WIN_TIMEZONE_USAGE",
					"\n\nTimezone\t\tSelect the timezone for your location.\n\t\t\tExample: Timezone=3" +
					"\n\nTimezones choices:"},
		{"MKRDMTASK_WCI_LOCALE_USAGE",
					"\n\nLocaleLanguage\t\tSet by the OS Language but can be changed.\n\t\t\tExample: LocaleLanguage=33" +
					"\n\nLocales choices:"},
		{"MKRDMTASK_WNI_LOCALE_USAGE",
					"\n\nLocaleLanguage\t\tSet by the OS Language but can be changed.\n\t\t\tExample: LocaleLanguage=33" +
					"\n\nSystemLocale\t\tSet by the OS Language but can be changed.\n\t\t\tExample: SystemLocale=0 Ignores LocaleLanguage setting." +
					"\n\nUserLocale\t\tSet by the OS Language but can be changed.\n\t\t\tExample: UserLocale=6 Ignores LocaleLanguage setting." +
					"\n\nKeyboardLocale\t\tSet by the OS Language but can be changed.\n\t\t\tExample: KeyboardLocale=23 Ignores LocaleLanguage setting.\n\t\t\tLocales:"},
		{"MKRDMTASK_WIN_NETWORKENV_USAGE",
				"\n\nWorkgroupName\t\tSelect your Workgroup name.\n\t\t\tExample: WorkgroupName=RDM" +
		"\n\nDomainName\t\tSelect your Domain name.\n\t\t\tExample: DomainName=ABCCompany  Ignores WorkgroupName setting." +
		"\n\nDomainAdminUser\t\tThe Windows Login name of the Domain Administrator.\n\t\t\tExample: DomainAdminUser=admin03  Ignores WorkgroupName setting." +
		"\n\nDomainAdminPassword\tThe Windows Login password of the Domain Administrator.\n\t\t\tExample:DomainAdminPassword=pa$$word  Ignores WorkgroupName setting." +
		"\n\nNETBEUI\t\t\tFor selecting the network protocol 0 = NO, 1 = YES\n\t\t\tExample: NETBEUI=1" +
		"\n\nNWIPX\t\t\tFor selecting the network protocol 0 = NO, 1 = YES\n\t\t\tExample: NWIPX=1  Default is NWIPX=0"},
		{"MKRDMTASK_WNI_MISC_USAGE",
		"\n\nKeepInstallDir\t\tIf you delete the task the install directory can be saved.\n\t\t\tExample: KeepInstallDir=0  Default is KeepInstallDir=1"},
		{"MKRDMTASK_WNI_DISK_USAGE",
		"\n\nMultiple disks can be configured using a set of keywords. The \"Dx\" in" +
		"\nthe DiskPartition keyword denotes the specific disk number. The \"Py\" in" +
		"\nthe keyword denotes the specific partition number." +
		"\nThe default for a new task when there is no template default is to" +
		"\nconfigure first DiskPartition to be NTFS and use all disk space." +
		"\nDiskPartition keywords are:" +
		"\n\nDxPy_DiskPartition\tConfigure Disk x Partition y for the task. The value can be add, remove or templateDefault.\n\t\t\tExample: D1P1_DiskPartition=add" +
		"\n\nDxPyFS\t\t\tThe choice of filesystem (NTFS,FAT32) of partition y of disk x.\n\t\t\tExample: D1P1FS=NTFS" +
		"\n\nDxPySize\t\tConfigure partition y of disk x to have a certain size.\n\t\t\tExample: D1P1Size=8000\n\t\t\tExample: D1P1Size=All" +
		"\n\nDxPyUnit\t\tThe choice of size unit (Fix,All) for partition y of disk x.\n\t\t\tExample: D1P1Unit=Fix" +
		"\n\nPowerRestore\t\tReserve space in Disk1 Partition1 for backup.\n\t\t\tExample: PowerRestore=yes|no"},
		{"MKRDMTASK_WIN_NIC_USAGE",
		"\n\nMultiple network cards (NIC) can be configured using a set of keywords. The \"_n\" at" +
		"\nthe end of a NIC keyword denotes the specific NIC number.\nThe default for a new task when there is no template default is to" +
		"\nconfigure first NIC to be DHCP enabled.\nNIC keywords are:\n" +
		"\nConfigureNic_n\t\tConfigure NIC #n. The value can be add, remove or templateDefault.\n\t\t\tExample: ConfigureNic_2=add" +
		"\n\nDHCP_n\t\t\tConfigure the NIC to be DHCP enabled (yes|true|1) or manual (no|false|0).\n\t\t\tExample: DHCP_1=yes" +
		"\n\nDNS_n\t\t\tConfigure the NIC's DNS\n\t\t\tExample: DNS_1=yes" +
		"\n\nWINS_n\t\t\tConfigure the NIC's WINS\n\t\t\tExample: WINS_1=yes" +
		"\n\nSubnetMask_n\t\tConfigure the NIC's subnet mask\n\t\t\tExample: SubnetMask_1=255.255.255.0" +
		"\n\nDefaultGateway_n\tConfigure the NIC's default gateway\n\t\t\tExample: DefaultGateway_1=203.0.113.0" +
		"\n\nIpStart_n\t\tConfigure the NIC's IP start range\n\t\t\tExample: IpStart_1=203.0.113.1" +
		"\n\nIpEnd_n\t\t\tConfigure the NIC's IP end range\n\t\t\tExample: IpEnd_1=203.0.113.100" +
		"\n\nDNSPreferredIP_n\tConfigure the NIC's DNS preferred IP\n\t\t\tExample: DNSPreferredIP_1=203.0.113.200" +
		"\n\nDNSAlternateIP_n\tConfigure the NIC's DNS alternate IP\n\t\t\tExample: DNSAlternateIP_1=203.0.113.201" +
		"\n\nDNSDomainName_n\t\tConfigure the NIC's DNS domain name\n\t\t\tExample: DNSDomainName_1=branch.example" +
		"\n\nWINSPrimaryIP_n\t\tConfigure the NIC's WINS primary IP\n\t\t\tExample: WINSPrimaryIP_1=203.0.113.200" +
		"\n\nWINSSecondaryIP_n\tConfigure the NIC's WINS secondary IP\n\t\t\tExample: WINSSecondaryIP_1=203.0.113.201"},
	};
}
