package com.ibm.rdm.sspt.common.EasyManager;

import com.ibm.rdm.sspt.common.dirMap.SSPTConfigurationManager;
import com.ibm.rdm.sspt.common.dirMap.SSPTConfiguration.ConnectionListType;
import com.ibm.rdm.sspt.common.dirMap.SSPTConfiguration.ConnectionType;
import com.ibm.rdm.sspt.common.setting.SSPTSettingManager;
import com.ibm.rdm.sspt.fabric.Switch;
import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.logic.SystemsManagement;
import com.ibm.rdm.sspt.storage.StorageConnection;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;

/**
 * The systems management of the "easy" mode, which runs without a systems-management server: the
 * switches and storage systems come from the SSPT configuration, as in the director mode, and the
 * data and log directories lie under the working directory. With no server there is no inventory
 * of managed servers, so every server lookup reports that the server is not known.
 */
public class EasyPlugin extends SystemsManagement
{
	private static final Log log = SSPTLogFactory.getLog(EasyPlugin.class.getName());

	private static EasyPlugin theManager = null;

	private final SSPTConfigurationManager configurationManager = new SSPTConfigurationManager();

	/**
	 * Synchronized so that concurrent first calls share one manager.
	 */
	public static synchronized SystemsManagement getEasyManager()
	{
		if (theManager == null)
			theManager = new EasyPlugin();
		return theManager;
	}

	private EasyPlugin()
	{
	}

	public String getDataDirectory()
	{
		// Relative to the process's working directory, with a trailing separator, e.g.
		// "/opt/app/local/" when started in /opt/app.
		return System.getProperty("user.dir") + File.separator + "local" + File.separator;
	}

	public String getLogDirectory()
	{
		return System.getProperty("user.dir") + File.separator + "log" + File.separator;
	}

	/** No server inventory: -11, as when no port is found. */
	public int getServerFCPorts(long moid, Vector ports)
	{
		// The caller's vector is emptied, so it holds no stale ports alongside the -11.
		ports.clear();
		log.warn("getServerFCPorts - no server inventory in easy mode");
		return -11;
	}

	/** No server inventory: 0, which is no valid server index. */
	public long getServerMOID(String hostID)
	{
		return 0;
	}

	public String getServerName(long moid)
	{
		return null;
	}

	/**
	 * prop is left as given, and the code is -11 as in getServerFCPorts.
	 */
	public int getServerDetails(long moid, Properties prop)
	{
		return -11;
	}

	public int updateActiveFabric(String fabricName, long serverMOID, Vector ports)
	{
		// Nothing is changed, because there is no server inventory to update.
		return 0;
	}

	public StorageConnection[] getStorageConnectionList()
	{
		// Null when the configuration has no storage list; a list with no connections gives an
		// empty array.
		ConnectionListType c = configurationManager.getStorageList();
		if (c == null)
			return null;
		// The array is sized by the count and each connection is read by its position.
		StorageConnection[] result = new StorageConnection[c.getConnectionCount()];
		for (int i = 0; i < result.length; i++)
		{
			ConnectionType conn = c.getConnection(i);
			StorageConnection current = new StorageConnection();
			current.setStorageName(conn.getName());
			current.setIpAddress(conn.getIp1());
			current.setSecIpAddress(conn.getIp2());
			current.setUserName(conn.getUserid());
			current.setPassword(conn.getPassword());
			current.setType(SSPTSettingManager.getManager().getStorageAccessor(conn.getType()));
			result[i] = current;
		}
		return result;
	}

	public Switch[] getFabricSwitchesList()
	{
		ConnectionListType c = configurationManager.getFabricList();
		if (c == null)
			return null;
		Switch[] result = new Switch[c.getConnectionCount()];
		for (int i = 0; i < result.length; i++)
		{
			ConnectionType conn = c.getConnection(i);
			Switch sw = new Switch();
			sw.setIpAddress(conn.getIp1());
			sw.setUserId(conn.getUserid());
			sw.setPassWord(conn.getPassword());
			// Switches take no name and no second address; only the first address, the credentials
			// and the model come from the connection.
			sw.setModel(SSPTSettingManager.getManager().getFabricLibrary(conn.getType()));
			result[i] = sw;
		}
		return result;
	}
}
