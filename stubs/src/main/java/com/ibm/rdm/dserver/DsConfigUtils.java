/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * Checks of the D-Server configuration settings; a bad value throws ConfigFileException. The
 * check for a DHCP server on this machine needs the network and is not made here.
 */
package com.ibm.rdm.dserver;

import com.ibm.rdm.dserver.exception.ConfigFileException;
import com.ibm.rdm.dserver.exception.ConfigFileWarning;

public class DsConfigUtils {

	private static void port(int port, String setting) throws ConfigFileException {
		if (port < 1 || port > 65535)
			throw new ConfigFileException("Invalid " + setting + " setting in D-Server configuration file: " + port);
	}

	/** The four numbers of a dotted IPv4 address, or null when the text is not one. */
	private static int[] quad(String ip) {
		if (ip == null)
			return null;
		String[] parts = ip.trim().split("\\.", -1);
		if (parts.length != 4)
			return null;
		int[] n = new int[4];
		for (int i = 0; i < 4; i++) {
			try {
				n[i] = Integer.parseInt(parts[i]);
			} catch (NumberFormatException e) {
				return null;
			}
			if (n[i] < 0 || n[i] > 255 || parts[i].length() == 0)
				return null;
		}
		return n;
	}

	public static void validateHttpPort(int port, boolean masterDs) throws ConfigFileException {
		port(port, "HttpPort");
	}

	public static void validateIpAddress(String ip) throws ConfigFileException {
		if (quad(ip) == null)
			throw new ConfigFileException("Invalid IpAddress setting in D-Server configuration file: " + ip);
	}

	public static void validateMdsSettings(String mdsIpAddress, String mdsHttpPort) throws ConfigFileException {
		if (quad(mdsIpAddress) == null)
			throw new ConfigFileException("Invalid MasterDServerIpAddress setting in D-Server configuration file: " + mdsIpAddress);
		try {
			port(Integer.parseInt(mdsHttpPort.trim()), "MasterDServerHttpPort");
		} catch (RuntimeException e) {
			throw new ConfigFileException("Invalid MasterDServerHttpPort setting in D-Server configuration file: " + mdsHttpPort);
		}
	}

	/** Finding a DHCP server on this machine needs the network layer; the setting is taken as read. */
	public static void validateLocalDhcpServerFlag(boolean localDhcpServer, String ipAddress) throws ConfigFileWarning {
	}

	public static void validateMcastStartAddress(String address) throws ConfigFileException {
		int[] n = quad(address);
		if (n == null || n[0] < 224 || n[0] > 239)
			throw new ConfigFileException("Invalid MCastStartAddress setting in D-Server configuration file: " + address);
	}

	public static void validateMcastPoolSize(int size) throws ConfigFileException {
		if (size < 1)
			throw new ConfigFileException("Invalid MCastPoolSize setting in D-Server configuration file: " + size);
	}

	public static void validateMcastClientPort(int port) throws ConfigFileException {
		port(port, "MCastPort");
	}

	public static void validateMtftpServerStartPort(int port, boolean masterDs) throws ConfigFileException {
		port(port, "MtftpServerStartPort");
	}

	public static void validateMtftpServerPortRange(int startPort, int range) throws ConfigFileException {
		if (range < 1 || startPort + range - 1 > 65535)
			throw new ConfigFileException("Invalid MtftpServerPortRange setting in D-Server configuration file: " + range);
	}

	public static void validateMtftpGetBlockSize(int size) throws ConfigFileException {
		blockSize(size, "MtftpGetBlockSize");
	}

	public static void validateMtftpPutBlockSize(int size) throws ConfigFileException {
		blockSize(size, "MtftpPutBlockSize");
	}

	private static void blockSize(int size, String setting) throws ConfigFileException {
		if (size < 512 || size > 8192)
			throw new ConfigFileException("Invalid " + setting + " setting in D-Server configuration file: " + size);
	}

	/** The action must be one that DsConfig maps: reboot, shutdown or bootlocal. */
	public static void validateClientTimeoutAction(String action) throws ConfigFileException {
		if (!action.equalsIgnoreCase("reboot") && !action.equalsIgnoreCase("shutdown") && !action.equalsIgnoreCase("bootlocal"))
			throw new ConfigFileException("Invalid ClientTimeoutDefaultErrorHandlingAction setting in D-Server configuration file: " + action);
	}
}
