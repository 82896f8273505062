/*
 * Holds only constants: seventeen column lists, each starting with MANAGED_OBJ_ID, and a
 * friendly-name table whose entries, except the last, name columns found in those lists.
 */
package com.ibm.rdm.template.base;

/**
 * Inventory tables that PMOMgr reads for a managed system: for each table the columns queried,
 * MANAGED_OBJ_ID first (the result rows are grouped by it), and the friendly names of inventory
 * values with their table.column names.
 */
public interface PMOMgrConst {

	/**
	 * The smallest list: one value column beside MANAGED_OBJ_ID.
	 */
	public static final String[] LabelTable = { "MANAGED_OBJ_ID", "LABEL" };

	public static final String[] DiskTable = { "MANAGED_OBJ_ID", "DISK_INDEX", "DISK_TYPE", "DISK_TOTAL_SIZE_KB" };

	public static final String[] CompTable = { "MANAGED_OBJ_ID", "MANUFACTURER", "PRODUCT", "SERIAL_NUMBER", "UUID" };

	public static final String[] MemTable = { "MANAGED_OBJ_ID", "PHYSICAL_MEMORY_KB" };

	/**
	 * MAC_ADDRESS is the column that TableConvert's NetAdapter name maps to.
	 */
	public static final String[] NetTable = { "MANAGED_OBJ_ID", "ADAPTER_INDEX", "ADAPTER_TYPE", "MAC_ADDRESS" };

	/**
	 * Read by position in processPCIDBResult: columns 2 to 4 and 6 to 10 are integers, column 5 a
	 * string and column 6 the class code.
	 */
	public static final String[] PCITable = { "MANAGED_OBJ_ID", "VENDOR_ID", "DEVICE_ID", "SUBVENDORID", "PCI_TYPE",
			"CLASS_CODE", "SUBSYSTEMID", "PCI_BUS_NUMBER", "PCI_DEVICE_NUMBER", "PCI_SLOT_NUMBER" };

	public static final String[] ProcTable = { "MANAGED_OBJ_ID", "PROCESSOR_INDEX", "PROCESSOR_TYPE", "FAMILY", "VERSION", "CURRENT_SPEED" };

	public static final String[] BiosTable = { "MANAGED_OBJ_ID", "BIOS_INDEX", "BIOS_MANUFACTURER", "BIOS_VERSION", "BIOS_RELEASE_DATE", "BIOS_SM_VERSION" };

	/**
	 * Like the Fib, Raid and other Ums lists, these names are mixed case, unlike the upper-case
	 * lists; a changed spelling changes the column queried.
	 */
	public static final String[] UmsFirmwareTable = { "MANAGED_OBJ_ID", "Name", "Manufacturer", "Version", "BuildNumber", "Description" };

	/**
	 * Holds IP_ADDRESS and SUBNET_MASK, the targets of TableConvert's IPAddress and IPSubnetMask.
	 */
	public static final String[] IPTable = { "MANAGED_OBJ_ID", "IP_INDEX", "IP_ADDRESS", "SUBNET_MASK", "DEFAULT_GATEWAY" };

	/**
	 * ControllerID appears in all three Raid lists; Model and ControllerID here are the targets of
	 * RaidModel and RaidControllerID.
	 */
	public static final String[] RaidCtrlTable = { "MANAGED_OBJ_ID", "ControllerID", "Model" };

	public static final String[] RaidLogDriveTable = { "MANAGED_OBJ_ID", "ControllerID", "LogicalDriveID", "RaidLevel", "Size" };

	/**
	 * ChannelID and ScsiID are the columns that TableConvert reaches under UMS_SRDISKDRIVES
	 * through RaidChannelID and RaidScsiID.
	 */
	public static final String[] RaidDiskTable = { "MANAGED_OBJ_ID", "ControllerID", "ChannelID", "ScsiID", "Size" };

	public static final String[] UmsUserTable = { "MANAGED_OBJ_ID", "PrimaryOwnerName", "PrimaryOwnerDepartment", "PrimaryOwnerPhone",
			"PrimaryOwnerPosition", "SystemLocation" };

	public static final String[] UmsPersonTable = { "MANAGED_OBJ_ID", "PersonalizedLabel", "PersonalizedData" };

	public static final String[] InfoTable = { "MANAGED_OBJ_ID", "PARAMETER_NAME", "PARAMETER_VALUE" };

	/**
	 * Thirteen columns; the twelve after MANAGED_OBJ_ID match, in order, the twelve Fib entries of
	 * TableConvert under TWG_FIBRE_ADAPTER, e.g. FibBootLUN to BootLUN.
	 */
	public static final String[] FibTable = { "MANAGED_OBJ_ID", "PortWWN", "NodeWWN", "Model", "Manufacturer", "FirmwareVersion",
			"DriverVersion", "IOAddress", "BootStatus", "BootWWN", "BootLUN", "BiosStatus", "FabricName" };

	/**
	 * { friendly name, table.column name }; the last row is what an unknown name maps to.
	 */
	public static final String[][] TableConvert = {
		{ "FibPortWWN", "TWG_FIBRE_ADAPTER.PortWWN" },
		{ "FibNodeWWN", "TWG_FIBRE_ADAPTER.NodeWWN" },
		{ "FibModel", "TWG_FIBRE_ADAPTER.Model" },
		{ "FibMan", "TWG_FIBRE_ADAPTER.Manufacturer" },
		{ "FibFirmware", "TWG_FIBRE_ADAPTER.FirmwareVersion" },
		{ "FibDriver", "TWG_FIBRE_ADAPTER.DriverVersion" },
		{ "FibIOAddr", "TWG_FIBRE_ADAPTER.IOAddress" },
		{ "FibBootStat", "TWG_FIBRE_ADAPTER.BootStatus" },
		{ "FibBootWWN", "TWG_FIBRE_ADAPTER.BootWWN" },
		{ "FibBootLUN", "TWG_FIBRE_ADAPTER.BootLUN" },
		{ "FibBiosStat", "TWG_FIBRE_ADAPTER.BiosStatus" },
		{ "FibFabricName", "TWG_FIBRE_ADAPTER.FabricName" },
		{ "IPAddress", "TWG_IP_ADDRESS.IP_ADDRESS" },
		{ "IPSubnetMask", "TWG_IP_ADDRESS.SUBNET_MASK" },
		{ "NetAdapter", "TWG_NETWORK_ADAPTER.MAC_ADDRESS" },
		{ "PCIVendID", "TWG_PCI_DEVICE.VENDOR_ID" },
		{ "PCIDevID", "TWG_PCI_DEVICE.DEVICE_ID" },
		{ "RaidModel", "UMS_SRCONTROLLER.Model" },
		{ "RaidControllerID", "UMS_SRCONTROLLER.ControllerID" },
		{ "RaidChannelID", "UMS_SRDISKDRIVES.ChannelID" },
		{ "RaidScsiID", "UMS_SRDISKDRIVES.ScsiID" },
		{ "Unknown", "UNKNOWN" },
	};
}
