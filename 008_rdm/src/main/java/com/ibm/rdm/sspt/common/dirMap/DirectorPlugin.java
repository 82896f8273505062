/*
 * Bridges a storage and fabric setup tool to a systems-management server, resolving host names to
 * managed-object IDs, reading a host's Fibre Channel ports and writing fabric names back to
 * inventory. A lazily built singleton opens a service node, then finds the fibre adapter table's
 * token, then builds a reusable query over that table, and finally creates the shared
 * configuration manager. Port lookups send the query, filtered by host ID, through the service
 * node. Switch and storage connection lists come from the configuration manager and are guarded by
 * locking on it. Integer results use 0 for success and negative codes for failures, such as -7
 * when a host is not found.
 */
package com.ibm.rdm.sspt.common.dirMap;

import com.ibm.rdm.RdmSystemValues;
import com.ibm.rdm.sspt.SSPTInitializationException;
import com.ibm.rdm.sspt.common.dirMap.SSPTConfiguration.ConnectionListType;
import com.ibm.rdm.sspt.common.dirMap.SSPTConfiguration.ConnectionType;
import com.ibm.rdm.sspt.common.setting.SSPTSettingManager;
import com.ibm.rdm.sspt.fabric.Switch;
import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.logic.SystemsManagement;
import com.ibm.rdm.sspt.nls.ExceptionMessage;
import com.ibm.rdm.sspt.storage.FCPort;
import com.ibm.rdm.sspt.storage.StorageConnection;
import com.ibm.rdm.template.base.PMOMgr;
import com.ibm.sysmgt.platform.PlatformFactory;
import com.tivoli.twg.engine.InvalidObjectIDException;
import com.tivoli.twg.engine.TWGDbCreateQueryCmd;
import com.tivoli.twg.engine.TWGDbException;
import com.tivoli.twg.engine.TWGDbFindTableByClassnameCmd;
import com.tivoli.twg.engine.TWGDbFindTableReply;
import com.tivoli.twg.engine.TWGDbIntegerColumnFilter;
import com.tivoli.twg.engine.TWGDbQueryField;
import com.tivoli.twg.engine.TWGDbQueryParms;
import com.tivoli.twg.engine.TWGDbResultSet;
import com.tivoli.twg.engine.TWGManagedObject;
import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.LongValueSet;
import com.tivoli.twg.libs.ServiceNode;
import com.tivoli.twg.libs.ServiceNodeException;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;

public class DirectorPlugin extends SystemsManagement
{
    /**
     * Class.forName on the array descriptor returns the DirectorPlugin[] class, and passing false
     * makes classForName return its component type, so this holds the DirectorPlugin class itself.
     */
    static Class directorPluginClass = classForName("[Lcom.ibm.rdm.sspt.common.dirMap.DirectorPlugin;", false);

    private static final Log log = SSPTLogFactory.getLog(directorPluginClass.getName());

	/**
	 * Set only by getDirectorManager, and stays null if the constructor throws.
	 */
	private static DirectorPlugin					 singleInstance 			= null;
	/**
	 * Static but created by the constructor, so list methods can lock on it only after an instance
	 * exists.
	 */
	private static SSPTConfigurationManager			 configurationManager		= null;

	/**
	 * A server name starting with this prefix is treated as a numeric managed-object ID by
	 * getServerMOID.
	 */
	private static final String 				     MOID_PREFIX 				= "MOID";
	private static final String fibreAdapterTableName 							= "com.tivoli.twg.inventory.TWGFibreChannelAdapterTable";

	// The service node for the RPC commands.
	private ServiceNode								 serviceNode;

	// FC adapter table details
	private TWGDbQueryParms 						 fibreAdapterTableQuery;
	/**
	 * Token returned by getDirectorTable; every query column and filter names the table through
	 * it.
	 */
	private String 									 fibreAdapterTableToken;

	/**
	 * Synchronized lazy singleton: if construction throws, the field stays null and the next call
	 * tries the whole setup again.
	 */
	public synchronized static SystemsManagement getDirectorManager() throws SSPTInitializationException
	{
		if (singleInstance == null)
			singleInstance = new DirectorPlugin();
		return singleInstance;
	}

	/**
	 * Renames inventory keys from the Fib* form to the TWG_FIBRE_ADAPTER.* form, e.g. FibPortWWN.0
	 * becomes TWG_FIBRE_ADAPTER.PortWWN.0. Indices are read from 0 upward until the first missing
	 * port WWN, so entries after a gap are dropped. Optional fields are copied only when present.
	 */
	private final Properties convertProps(Properties src)
	{
		Properties newProps = new Properties();
		String tmp;
		for (int i = 0; (tmp = src.getProperty("FibPortWWN." + i)) != null; i++)
		{
			newProps.put("TWG_FIBRE_ADAPTER.PortWWN." + i, tmp);
			if ((tmp = src.getProperty("FibModel." + i)) != null) 	newProps.put("TWG_FIBRE_ADAPTER.Model." + i, tmp);
			if ((tmp = src.getProperty("FibMan." + i)) != null) 	newProps.put("TWG_FIBRE_ADAPTER.Manufacturer." + i, tmp);
			if ((tmp = src.getProperty("FibFirmware." + i)) != null) newProps.put("TWG_FIBRE_ADAPTER.FirmwareVersion." + i, tmp);
			if ((tmp = src.getProperty("FibDriver." + i)) != null)	newProps.put("TWG_FIBRE_ADAPTER.DriverVersion." + i, tmp);
			if ((tmp = src.getProperty("FibIOAddr." + i)) != null)	newProps.put("TWG_FIBRE_ADAPTER.IOAddress." + i, tmp);
			if ((tmp = src.getProperty("FibNodeWWN." + i)) != null)	newProps.put("TWG_FIBRE_ADAPTER.NodeWWN." + i, tmp);
			if ((tmp = src.getProperty("FibBootStat." + i)) != null) newProps.put("TWG_FIBRE_ADAPTER.BootStatus." + i, tmp);
			if ((tmp = src.getProperty("FibBootWWN." + i)) != null)	newProps.put("TWG_FIBRE_ADAPTER.BootWWN." + i, tmp);
			if ((tmp = src.getProperty("FibBootLUN." + i)) != null) 	newProps.put("TWG_FIBRE_ADAPTER.BootLUN." + i, tmp);
			if ((tmp = src.getProperty("FibBiosStat." + i)) != null) newProps.put("TWG_FIBRE_ADAPTER.BiosStatus." + i, tmp);
			if ((tmp = src.getProperty("FibFabricName." + i)) != null)newProps.put("TWG_FIBRE_ADAPTER.FabricName." + i, tmp);
		}
		return newProps;
	}

    /**
     * Selects six columns, including the object ID the host filter is applied to later. It needs
     * fibreAdapterTableToken to be set already, and it returns null if the query cannot be built,
     * which makes the constructor fail.
     */
    private final TWGDbQueryParms createFiberChannelAdapterQuery()
    {
		log.trace("createFiberChannelAdapterQuery -- enter");
		TWGDbQueryParms query = null;

		Vector columns = new Vector(6); // the columns of the query
		columns.addElement(new TWGDbQueryField(fibreAdapterTableToken,"MANAGED_OBJ_ID"));
		columns.addElement(new TWGDbQueryField(fibreAdapterTableToken,"NodeWWN"));
		columns.addElement(new TWGDbQueryField(fibreAdapterTableToken,"PortWWN"));
		columns.addElement(new TWGDbQueryField(fibreAdapterTableToken,"FabricName"));
		columns.addElement(new TWGDbQueryField(fibreAdapterTableToken,"Manufacturer"));
		columns.addElement(new TWGDbQueryField(fibreAdapterTableToken,"Model"));
		try {
			query = new TWGDbQueryParms(columns);
		}
		catch (TWGDbException e) {
			log.warn("createFiberChannelAdapterQuery - exception preparing the DB query on table " + fibreAdapterTableToken + ",type: " + e.getClass().getName() + ", message: " + e.getMessage());
			return null;
		}

		log.debug("createFiberChannelAdapterQuery - setting query properties");
		query.setSavedQuery(false);
		query.setTranslateValues(true);
		query.setRowDistinct(false);
		query.setDefault(false);
		query.setFormat(1);

		Vector sortFields = new Vector(); // built but not applied to the query
		sortFields.addElement(new TWGDbQueryField(fibreAdapterTableToken, "DeviceID"));

		log.trace("createFiberChannelAdapterQuery -- exit");
		return query;
	}

    // getDataDirectory - Returns the data directory for this module.
    public String getDataDirectory()
    {
		log.trace("getDataDirectory - enter");
		// The result ends with a separator, so callers can append a file name directly.
		String dataDirectory = RdmSystemValues.getBase() + File.separator + "local" + File.separator;
		log.debug("getDataDirectory - exiting, return: " + dataDirectory);
		return dataDirectory;
    }

	/**
	 * Resolves a table class name to its table token by sending a find-table command through
	 * serviceNode, so the service node must exist first. A non-zero return code, a null reply or
	 * any exception is logged and gives null.
	 */
	private final String getDirectorTable(String tableClassName)
	{
		Command cmd = null;
		TWGDbFindTableByClassnameCmd findTableByClassnameCmd = null;
		TWGDbFindTableReply findTableByClassnameReply = null;
		String tokenName = null;

		log.trace("getDirectorTable -- enter");
		findTableByClassnameCmd = new TWGDbFindTableByClassnameCmd(tableClassName);
		cmd = new Command(65540L);
		cmd.SetDestinationAddress("TWGDbUpdate");

		try {
			cmd.AddObjectAsInputParm(findTableByClassnameCmd);
			log.trace("getDirectorTable -- looking for table: " + tableClassName);
			serviceNode.SendCommand(cmd);
			if (cmd.ReturnCode() != 0L) {
				log.warn("getDirectorTable - find Director Table by classname for " + tableClassName + " failed. Return code is " + cmd.ReturnCode());
				return null;
			}
			findTableByClassnameReply = (TWGDbFindTableReply) cmd.GetObjectFromOutputParm(0);
			if(findTableByClassnameReply == null){
				log.warn("getDirectorTable - find Director Table by classname for " + tableClassName + " failed. Reply is null.");
				return null;
			}
		}
		catch (Exception e) {
			log.warn("getDirectorTable - find Director Table by classname for " + tableClassName + " failed due to exception. Exception message: " + e.getMessage());
			return null;
		}

		tokenName = findTableByClassnameReply.getTableTokenName();
		log.trace("getDirectorTable - exit succesfully, table token is " + tokenName);
		return tokenName;
	}

    /**
     * Builds one Switch per configured fabric connection. The Switch gets ip1, userid, password
     * and the library name mapped from the connection type, stored as its model. Returns null when
     * the configuration has no fabric list.
     */
    public Switch[] getFabricSwitchesList()
    {
		log.trace("getFabricSwitchesList - enter");
		ConnectionListType c = null;
		// The list is read under the configuration manager's lock, but the connections are then
		// read outside it.
		synchronized (configurationManager) {
			c = configurationManager.getFabricList();
		}
		if (c == null) {
			log.warn("getFabricSwitchesList - no FC switches found");
			return null;
		}
		int count = c.getConnectionCount();
		log.trace("getFabricSwitchesList - found " + count + " fabric switches connections");
		Switch[] resultInfo = new Switch[count];
		for (int i = 0; i < count; i++)
		{
			ConnectionType conn = c.getConnection(i);
			String name = conn.getName();
			String ip1 = conn.getIp1();
			String ip2 = conn.getIp2();
			String userid = conn.getUserid();
			String passwd = conn.getPassword();
			String type = conn.getType();
			log.trace("getFabricSwitchesList - creating FC switch connection with name=" + name + ", ip1=" + ip1 +
					", ip2=" + ip2 + ", userid=" + userid + ", passord=****" + ", type=" + type);

            // take the type and translate it to accessor library
			String fimpl = SSPTSettingManager.getManager().getFabricLibrary(type);
			// A null library name is only logged; the Switch is still built with a null model.
			if (fimpl == null)
				log.warn("getFabricSwitchesList - could not found the library name for type: " + type);
			log.trace("getFabricSwitchesList - type converted to library name: " + fimpl);

			Switch sw = new Switch();
			sw.setIpAddress(ip1);
			sw.setUserId(userid);
			sw.setPassWord(passwd);
			sw.setModel(fimpl);
			resultInfo[i] = sw;
		}
		log.trace("getFabricSwitchesList - exit");
		return resultInfo;
    }

	// getLogDirectory - Returns the log directory for the API's logs.
    public String getLogDirectory()
    {
		log.trace("getLogDirectory - enter");
		String logDirectory = RdmSystemValues.getBase() + File.separator + "log" + File.separator;
		log.debug("getLogDirectory - exiting, return: " + logDirectory);
		return logDirectory;
    }

	// getServerDetails - Returns some details for this server.
	public int getServerDetails(long serverMOID, Properties info)
	{
		log.trace("getServerDetails - enter");
		info.clear();
		// The long ID is narrowed to int for the lookup, so IDs outside the int range will not map
		// to the intended object.
		TWGManagedObject mo = TWGManagedObject.getManagedObjectByID((int)serverMOID);
		if (mo == null) {
			log.warn("getServerDetails - host " + serverMOID + " not found ");
			return -7;
		}
		log.debug("getServerDetails - managed object found, retrive the properties");
		String typeModel 	 = mo.getAttributeValueString("MO.MachineTypeModel", Locale.getDefault());
		String serialNumber  = mo.getAttributeValueString("MO.SerialNumber", Locale.getDefault());
		log.debug("getServerDetails - retrieved typeModel=" + typeModel + ", serialNumber=" + serialNumber);
		if (typeModel != null)
			info.setProperty("PROP_MODEL", typeModel);
		if (serialNumber != null)
			info.setProperty("PROP_SN", serialNumber);
		log.trace("getServerDetails - exit succesfuly");
		return 0;
	}

    /**
     * Fills pInfo with one FCPort per row of the adapter query for this host. Returns -11 when the
     * query fails or returns no rows, when a row cannot be read, or when no port was collected.
     * pInfo is cleared first, but after a read error mid-way it can still hold the ports gathered
     * before it.
     */
    public int getServerFCPorts(long serverMOID, Vector pInfo)
    {
       TWGDbResultSet      resultSet;
	   FCPort			   hostPort;

	   log.trace("getServerFCPorts -- enter");
	   pInfo.clear();

       resultSet = runFiberChannelAdapterQuery(serverMOID);
	   if (resultSet == null) {
			log.warn("getServerFCPorts - querying the table " + fibreAdapterTableName + " failed");
			return -11;
	   }

       // Rewinds the result set so next() starts from the first row.
       resultSet.setPosition(0);
	   log.debug("getServerFCPorts  - parsing query results:");
       while (resultSet.next())
       {
			int moid;
			String wwpn;
			String wwnn;
			String fabric;
			String model;
			String manufacturer;
			try {// Add a host port
				moid = resultSet.getInt("MANAGED_OBJ_ID");
				fabric = resultSet.getString("FabricName");
				wwnn =  resultSet.getString("NodeWWN");
				wwpn =  resultSet.getString("PortWWN");
				model = resultSet.getString("Model");
				manufacturer = resultSet.getString("Manufacturer");
			}
			catch (TWGDbException e)
			{
				log.warn("Exception parsing the query result " + fibreAdapterTableToken + ",type: " + e.getClass().getName() + ", message: " + e.getMessage());
				return -11;
			}

			log.debug("getServerFCPorts - serverMOID: " + moid + ", WWPN: " + wwpn + ", WWNN: " + wwnn +
						", fabricName: " + fabric + ", model: " + model + ", manufacturer: " + manufacturer);
			if (wwpn == null)
			{
				log.warn("getServerFCPorts - found port with null wwpn");
				// A null port WWN ends the scan; ports already added are kept, and if none were
				// added the method returns -11 below.
				break;
			}

			// The port name is derived from the WWPN, e.g. WWPN 10AB gives "port_10AB".
			String name = "port_" + wwpn;

			log.debug("getServerFCPorts - the port name will be: " + name);
			hostPort = new FCPort(name, wwpn);
			hostPort.setFabric(fabric);
			hostPort.setWwnn(wwnn);
			hostPort.setManuf(manufacturer);
			hostPort.setModel(model);
			pInfo.add(hostPort);
       }
	   int count = pInfo.size();
	   if (count == 0)
	   {
			log.warn("getServerFCPorts - no ports were found");
			return -11;
	   }
	   log.trace("getServerFCPorts - exit sucessfully");
       return 0;
    }

	/**
	 * Parses "vendor/type/serial": the first slash splits off the vendor, and the next splits type
	 * from serial, so "V/T/S/X" gives serial "S/X". The vendor is only logged. Returns -13 when
	 * there is no second slash. getServerMOID calls this only when a slash exists.
	 */
	private final long getServerIndexFromFullFormat(String serverName)
	{
		long serverIndex = 0;
		log.trace("getServerIndexFromFullFormat - enter");
		int slash = serverName.indexOf("/");
		String vendor = serverName.substring(0,slash);
		String suffix = serverName.substring(slash+1);
		int slash2 = suffix.indexOf("/");
		if (slash2 == -1)
		{
			log.warn("Incorrectly formatted host name: " + serverName);
			return -13;
		}
		String type = suffix.substring(0,slash2);
		String sn = suffix.substring(slash2+1);

		log.trace("getServerIndexFromFullFormat - looking for attributes: Vendor:" + vendor + ".Type:" + type + ".SN:" + sn);
		List moList = TWGManagedObject.FindByAttributeValue( "com.tivoli.twg.engine.TWGManagedObject",
														"MO.SerialNumber",
														sn );
		Iterator iter = moList.iterator();
		// Only the first object with this serial number is examined: a matching type (ignoring
		// case) returns its ID, and a mismatch returns -7 without trying further candidates.
		while (iter.hasNext())
		{
			TWGManagedObject mo = (TWGManagedObject) iter.next();
			String ttype = mo.getAttributeValue("MO.MachineTypeModel", Locale.getDefault()).toString();
			log.debug("getServerIndexFromFullFormat - found object matching the SN, type is: " + ttype);
			if (ttype.equalsIgnoreCase(type))
			{
				log.trace("getServerIndexFromFullFormat - matching type");
				try {
					serverIndex = mo.ObjectID();
				} catch (InvalidObjectIDException e) {
					log.warn("InvalidObjectIDException from the Director code");
					return -7;
				}
				log.trace("getServerIndexFromFullFormat - exit successfully");
				return serverIndex;
			}
			else
			{
				log.warn("model type mismatch between " + ttype + " and: " + type);
				return -7;
			}
		}
		// we have not found it yet
		log.warn("getServerIndexFromFullFormat - No host found with attributes:\nVendor:" + vendor + "\nType:" + type + "\nSN:" + sn);
		return -7;
	}



	/**
	 * Looks up the computer name first and, only if that finds nothing, the object name. Exactly
	 * one match gives its ID, none gives -7, and several give -15.
	 */
	private final long getServerIndexFromHostName(String serverName)
	{
		long serverIndex = 0;

		log.trace("getServerIndexFromHostName - enter");
		List moList = TWGManagedObject.FindByAttributeValue( "com.tivoli.twg.engine.TWGManagedObject",
														"MO.ComputerName",
														serverName );
		if (moList.size() == 0)
		{
			moList = TWGManagedObject.FindByAttributeValue(  "com.tivoli.twg.engine.TWGManagedObject",
														"MO.name",
														serverName );
		}
		if (moList.size() == 1)
		{
			TWGManagedObject mo = (TWGManagedObject) (moList.get(0));
			try {
				serverIndex = mo.ObjectID();
			} catch (InvalidObjectIDException e) {
				log.warn("InvalidObjectIDException from the Director code");
				return -7;
			}
			log.trace("getServerIndexFromHostName - exit successfully");
			return serverIndex;
		}
		else if (moList.size() == 0)
		{
			log.warn("Managed Object for " + serverName + " is not found");
			return -7;
		}
		else
		{
			log.warn("Host name " + serverName + " is not unique.");
			return -15;
		}
	}

	/**
	 * Strips the prefix and parses the rest with Long.decode, which accepts decimal, 0x/# hex and
	 * leading-zero octal. For example, "MOID123" gives 123 and "MOID0x1F" gives 31. A parse
	 * failure gives -13, and -7 is returned when no object has that ID.
	 */
	private final long getServerIndexFromMoid(String serverName)
	{
		long serverIndex = 0;
		long moid = 0;
		log.trace("getServerIndexFromMoid - enter");
		// A name equal to the bare prefix leaves an empty string, which fails to decode and
		// returns -13.
		String sub = serverName.substring(MOID_PREFIX.length());
		try {
			moid = Long.decode(sub);
		}
		catch (NumberFormatException nfe) {
			log.warn("Incorrectly formatted host name: " + serverName);
			return -13;
		}
		log.debug("getServerIndexFromMoid - " + serverName + " is mapped to MOID" + moid);
		TWGManagedObject baseMO = TWGManagedObject.getManagedObjectByID((int)moid);
		if (baseMO == null)
		{
			log.warn("Managed Object number " + moid + " is not found");
			return -7;
		}
		log.trace("getServerIndexFromMoid - exit succesfully");
		// The parsed value is returned as-is rather than read back from the found object.
		return moid;
	}

    /**
     * Picks the parser by format: prefix first, then no slash means a host name, otherwise
     * vendor/type/serial. The result mixes IDs with negative error codes (-7, -13, -15), so
     * callers must check the sign. A name like "MOIDa/b" takes the prefix path and returns -13.
     */
    public long getServerMOID(String serverName)
    {
		long serverIndex = 0;
		log.trace("getServerMOID - enter");
		if (serverName.startsWith(MOID_PREFIX))
		{
			log.debug("getServerMOID - MOIDXXX format detected: " + serverName);
			serverIndex = getServerIndexFromMoid(serverName);
		}
		else if (serverName.indexOf("/") == -1)
		{
			log.debug("getServerMOID - the host name format: " + serverName);
			serverIndex = getServerIndexFromHostName(serverName);
		}
		else
		{
			log.debug("getServerMOID - the vendor/type/SN format: " + serverName);
			serverIndex = getServerIndexFromFullFormat(serverName);
		}
		log.trace("getServerMOID - exit, returns " + serverIndex);
		return serverIndex;
    }

    // getServerName - returns the server name given its MOID.
    public String getServerName(long serverMOID)
    {
		log.trace("getServerName - enter");
		TWGManagedObject mo = TWGManagedObject.getManagedObjectByID((int)serverMOID);
		if (mo == null) {
			log.warn("getServerName - host " + serverMOID + " not found ");
			return null;
		}
		log.debug("getServerName - managed object found");
		String retval = mo.getName();
		log.debug("getServerName - managed object name is " + retval);
		return retval;
    }


	/**
	 * Builds one StorageConnection per configured storage connection, using ip2 as the secondary
	 * address and the type mapped to an accessor name. Returns null when the configuration has no
	 * storage list.
	 */
	public StorageConnection[] getStorageConnectionList()
	{
		log.trace("getStorageConnectionList - enter");
		ConnectionListType c = null;
		synchronized (configurationManager) {
		    c = configurationManager.getStorageList();
		}
		if (c == null) {
			log.warn("getStorageConnectionList - no storage systems were found");
			return null;
		}
		int count = c.getConnectionCount();
		log.trace("getStorageConnectionList - found " + count + " storage system connections");
		StorageConnection[] resultInfo = new StorageConnection[count];
		for (int i = 0; i < count; i++)
		{
			ConnectionType conn = c.getConnection(i);
			String name = conn.getName();
			String ip1 = conn.getIp1();
			String ip2 = conn.getIp2();
			String userid = conn.getUserid();
			String passwd = conn.getPassword();
			String type = conn.getType();
			log.trace("getStorageConnectionList - creating storage connection with name=" + name + ", ip1=" + ip1 +
					", ip2=" + ip2 + ", userid=" + userid + ", passord=****" + ", type=" + type);

            // take the type and translate it to accessor name
			String impl = SSPTSettingManager.getManager().getStorageAccessor(type);
			log.trace("getStorageConnectionList - type converted to accessor name: " + impl);

  	        StorageConnection current = new StorageConnection();
			current.setStorageName(name);
			current.setIpAddress(ip1);
			current.setSecIpAddress(ip2);
			current.setUserName(userid);
			current.setPassword(passwd);
			current.setType(impl);
			resultInfo[i] = current;
		}
		log.trace("getStorageConnectionList - exit");
		return resultInfo;
	}

     /**
      * Filters the shared query to rows whose object ID equals hostMOID and sends it to the query
      * service. Setting the filter on the shared query object replaces the filter from any earlier
      * call. Returns null on a non-zero return code, a null result set, zero rows or any
      * exception, so callers cannot tell "no ports" from a failure.
      */
     private final TWGDbResultSet runFiberChannelAdapterQuery(long hostMOID)
     {
		TWGDbCreateQueryCmd createQueryCmd = null;
		Command cmd = null;
		TWGDbResultSet resultSet = null;
		TWGDbIntegerColumnFilter filter = null;

		log.trace("runFiberChannelAdapterQuery -- enter");
		try {
			filter = new TWGDbIntegerColumnFilter(fibreAdapterTableToken,"MANAGED_OBJ_ID", "=");
			filter.addColumnValue((int)hostMOID);
		}
		catch (TWGDbException e) {
			log.warn("runFiberChannelAdapterQuery - exception preparing the DB query on table " + fibreAdapterTableToken + ",type: " + e.getClass().getName() + ", message: " + e.getMessage());
			return null;
		}

		fibreAdapterTableQuery.setColumnFilter(filter);
		createQueryCmd = new TWGDbCreateQueryCmd(fibreAdapterTableQuery);
		createQueryCmd.setLocale(Locale.getDefault());
		cmd = new Command(131077L);
		cmd.SetDestinationAddress("TWGDbQuery");
		try {
			log.trace("runFiberChannelAdapterQuery - looking for FC ports ");
			cmd.AddObjectAsInputParm(createQueryCmd);
			serviceNode.SendCommand(cmd);

			if (cmd.ReturnCode() != 0L) {
				log.warn("runFiberChannelAdapterQuery - failure running the fiberChannelAdapterQuery query, return code is " + cmd.ReturnCode());
				return null;
			}
		   	resultSet = (TWGDbResultSet)cmd.GetObjectFromOutputParm(0);
			if (resultSet == null) {
				log.warn("runFiberChannelAdapterQuery - query result set is null");
				return null;
			}
		   	if (resultSet.getNumOfRows() == 0) {
				log.warn("runFiberChannelAdapterQuery - query result set is empty");
				return null;
			}
		}
		catch (Exception e) {
			log.warn("runFiberChannelAdapterQuery - exception running the DB query on table " + fibreAdapterTableQuery + ",type: " + e.getClass().getName() + ", message: " + e.getMessage());
			return null;
		}
		log.trace("runFiberChannelAdapterQuery - exit succesfully");
		return resultSet;
	}

    /**
     * Reads the host's FibAdapter inventory, copies each matching port's fabric name into the
     * FibFabricName entry with the same index, then converts the keys and writes them back.
     * Matching compares the WWPN exactly, including case. It always returns 0, whatever the update
     * outcome.
     */
    public int updateActiveFabric(String serverName,long serverMOID,Vector serverPorts)
    {
		log.trace("storeFabricName - enter, hostMoid=" + serverMOID + ", hostName=" + serverName);
		log.trace("storeFabricName - get the current FibreAdapter data for the given host, use RDM infrastructure");
		PMOMgr pmo = new PMOMgr();
		String[] tables = {"FibAdapter"};
		LongValueSet lv = new LongValueSet();
		lv.InsertValue(serverMOID);
		List hps = pmo.getInvTableEntries(lv,tables);
		// Only the first returned entry is used; an empty list makes get(0) throw.
		Properties p = (Properties)hps.get(0);

		log.debug("storeFabricName - going over FibreAdapter table entries for the given host");
		int i;
		for (i = 0;;i++)
		{
			String portWWN = p.getProperty("FibPortWWN." + i);
			if (portWWN == null)
			{
				log.debug("storeFabricName - FibreAdapter table entry " + i + ": null portWWN, no more entries");
				break;
			}
			log.debug("storeFabricName - FibreAdapter table entry " + i + ": portWWN=" + portWWN);
			log.debug("storeFabricName - going over the host ports list");
			for (int j = 0; j < serverPorts.size(); j++)
			{
				FCPort hp = (FCPort)serverPorts.elementAt(j);
				// A null element ends the search through serverPorts for this inventory entry.
				if (hp == null)
				{
					log.warn("storeFabricName - host port " + j + " is null, continue to the next host port");
					break;
				}
				String hpwwpn = hp.getWwpn();
				String hpfabric = hp.getFabric();
				log.debug("storeFabricName - host port " + j + ": wwpn=" + hpwwpn + ", fabricName=" + hpfabric);
				if (hpwwpn.compareTo(portWWN) == 0)
				{
					log.debug("storeFabricName - updating the FibreAapter table entry");
					p.put("FibFabricName." + i, hpfabric);
					break;
				}
			}
		}
		// lets convert and update the fc adapters table
		Properties props = convertProps(p);
		log.debug("storeFabricName - updating the table");
        // A true result from the inventory update is treated as a failure and only logged.
        if (PlatformFactory.updatePlatformInventory(serverMOID, props))
            log.warn("storeFabricName - failed to update the FibreAdapter table");
        log.trace("storeFabricName - exit");
        return 0;
    }




    /**
     * With retType true this returns the loaded class; with false it returns the component type,
     * which is null for non-array classes. A missing class is turned into NoClassDefFoundError, so
     * a failure during static initialization stops the class from loading.
     */
    static Class classForName(String className, boolean retType)
    {
          try {
                Class t = Class.forName(className);
                return retType ? t : t.getComponentType();
          } catch(ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
          }
    }


    /**
         * Clear all the fields.
         */

	private final void clearFields()
	{
	    // Leaves the instance unusable until the constructor sets these fields again in order.
	    fibreAdapterTableQuery				= null;
	    fibreAdapterTableToken 				= null;
	    serviceNode 						= null;
	}

	/**
         * Initialize the library
         * @throws SSPTInitializationException when critical initialization problem occurs.
     */

    private DirectorPlugin() throws SSPTInitializationException
    {
	  // The steps must run in this order: the service node is needed by getDirectorTable, and the
	  // table token is needed to build the query. Each failure throws SSPTInitializationException
	  // with a formatted message.
	  clearFields();
      log.trace("constructor - enter");

      log.debug("constructor - creating Service Node");
      try {
         serviceNode = new ServiceNode();
      }
      catch (ServiceNodeException e)
      {
          String excMessage = ExceptionMessage.formatMessage("INIT_DIRECTOR_1");
		  log.warn("constructor - " + excMessage);
		  throw new SSPTInitializationException(excMessage, e);
      }
      log.debug("constructor - look for FibreAdapter table");
      fibreAdapterTableToken = getDirectorTable(fibreAdapterTableName);
      if (fibreAdapterTableToken == null)
      {
           String excMessage = ExceptionMessage.formatMessage("INIT_DIRECTOR_2", fibreAdapterTableName);
	       log.warn("constructor - " + excMessage);
		   throw new SSPTInitializationException(excMessage);
      }
      log.debug("constructor - create the FibreAdapter query");
	  fibreAdapterTableQuery = createFiberChannelAdapterQuery();
	  if (fibreAdapterTableQuery == null)
	  {
           String error = ExceptionMessage.formatMessage("INIT_DIRECTOR_3", fibreAdapterTableName);
		   log.warn("constructor - " + error);
		   throw new SSPTInitializationException(error);
	  }
	  log.trace("constructor - creating configuration manager");
	  // Created last, so a failed construction leaves any existing shared configuration manager
	  // untouched.
	  configurationManager = new SSPTConfigurationManager();
	  log.trace("constructor - exit");
     }
}
