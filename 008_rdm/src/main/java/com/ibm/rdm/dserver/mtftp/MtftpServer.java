package com.ibm.rdm.dserver.mtftp;

import com.ibm.rdm.dserver.DsConfig;
import com.ibm.rdm.dserver.DsLog;
import com.ibm.rdm.dserver.Utils;
import com.ibm.rdm.dserver.exception.DsException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

/**
 * Static entry point that reads the configuration, finds the local addresses and starts the
 * transfer manager and the port listeners.
 */
public class MtftpServer {

	/**
	 * 0 means Windows and 1 means any other OS, as set in startMtftpServer.
	 */
	private static int iOSType = 0; // default is windows
	public static String sBase = "";

	/**
	 * RDM repository directory.
	 */
	public static String sRepository = "";

	/**
	 * RDM temp directory.
	 */
	public static String sTemp = "";

	/**
	 * RDM log directory.
	 */
	public static String sLog = "";

	/**
	 * Determine to enable or disable Multicast.
	 */
	private static boolean EnableMcast = true;

	/**
	 * Start multicast address.
	 */
	private static String McastStartAddress = MtftpConstants.DEFAULT_MCAST_BASE_ADDRESS;

	/**
	 * Pool size for multicast.
	 */
	private static int McastPoolSize = MtftpConstants.DEFAULT_POOL_SIZE;

	/**
	 * Client port for multicast.
	 */
	private static int McastClientPort = MtftpConstants.DEFAULT_MCAST_CLIENT_PORT;

	/**
	 * Server port to serve direct client request.
	 */
	public static int StartServerPort = MtftpConstants.DEFAULT_START_SERVER_PORT;

	/**
	 * Ending server port to serve direct client request.
	 */
	public static int EndServerPort = MtftpConstants.DEFAULT_END_SERVER_PORT;

	/**
	 * Number of server ports to serve direct client requests.
	 */
	public static int ServerPortRange = MtftpConstants.DEFAULT_SERVER_PORT_RANGE;

	/**
	 * Get block size
	 */
	public static int MtftpGetBlockSize = MtftpConstants.DEFAULT_GET_BLOCK_SIZE;

	/**
	 * Put block size
	 */
	public static int MtftpPutBlockSize = MtftpConstants.DEFAULT_PUT_BLOCK_SIZE;

	static LogWriter log = null;

	static LogWriter statslog = null;

	/**
	 * This array stores the IP addresses of this server
	 */
	static InetAddress[] MultiHostsList = null;

	/**
	 * This number is the real size of MultiHostsList, it equals to
	 * MAX_NET_INTERFACES at most.
	 */
	private static int numOfAddrs = 0;

	/**
	 * Multicast address manager.
	 */
	private static AddressMgr addressMgr = null;

	/**
	 * Port listener for the unicast transmission.
	 */
	private static PortListener UcastListener = null;

	/**
	 * Port listener for the multicast transmission.
	 */
	private static PortListener[] McastListener = null;

	/**
	 * Transmission manager.
	 */
	private static TransMgr transMgr = null;

	/**
	 * Stop mtftp server.
	 */
	public static void stopMtftpServer() {

		if (UcastListener != null) {
			UcastListener.setInactive();
			UcastListener.Reset();
			// destroy is attempted only on a thread that reports itself interrupted, after it has
			// been made inactive and reset.
			if (UcastListener.isInterrupted()) {
				UcastListener.destroy();
			}
			UcastListener = null;
		} // end if

		if (McastListener != null) {
			// numOfAddrs bounds this loop because the listener array was sized from it at start.
			for (int i = 0; i < numOfAddrs; i++) {
				if (McastListener[i] != null) {
					McastListener[i].setInactive();
					McastListener[i].Reset();
					if (McastListener[i].isInterrupted()) {
						McastListener[i].destroy();
					}
					McastListener[i] = null;
				}
			} // end for
		} // end if

		if (transMgr != null) {
			transMgr.Reset();
			if (transMgr.isInterrupted()) {
				transMgr.setActive(false);
			}
			transMgr = null;
		}

		// The logs close last, because the resets above may still write to them. Both logs must
		// have been opened by startMtftpServer.
		log.close();
		statslog.close();
	}

	/**
	 * <p>
	 * Function Name: 	startMtftpServer
	 * </p>
	 * <p>
	 * Description: 	to start the Mtftp Server
	 * </p>
	 * <p>
	 * Parameters:
	 * </p>
	 * @param dsConfig
	 * @throws DsException
	 * <p>
	 * Preconditions:
	 * </p>
	 * <p>
	 * Exceptions:
	 * </p>
	 */
	public static void startMtftpServer(DsConfig dsConfig) throws DsException {

		DsLog.logger.debug("About to launch MTFTP Server");

		if (DsConfig.config.isRunOnWinOs()) {
			iOSType = 0;
		} else {
			iOSType = 1;
		}
		sBase = dsConfig.getDocumentRoot();
		sRepository = dsConfig.getDocumentRoot() + File.separator
				+ "repository";
		sTemp = dsConfig.getDocumentRoot() + File.separator
				+ "temp";
		sLog = dsConfig.getDocumentRoot() + File.separator
				+ "log";

		log = new LogWriter(sLog + File.separator + "mtftp_debug.log",
				MtftpServer.isDebugOn());
		statslog = new LogWriter(sLog + File.separator + "mtftp_stats.log",
				MtftpServer.isDebugOn());

		DsLog.logger.debug("Java MTFTP Service (RDM v4.20)");

		log.writelogln("Java MTFTP Service (RDM v4.20)");

		// read in port configuration

		StartServerPort = dsConfig.getMtftpServerStartPort();
		ServerPortRange = dsConfig.getMtftpServerPortRange();
		// The end port is inclusive: start 4016 with range 50 gives 4065.
		EndServerPort = StartServerPort + ServerPortRange - 1;
		DsLog.logger.debug("MtftpStartServerPort=" + StartServerPort
				+ " MtftpServerPortRange=" + ServerPortRange);

		log.writelogln("MtftpStartServerPort=" + StartServerPort
				+ " MtftpServerPortRange=" + ServerPortRange);

		// Read the multicast configurations if multicast is enabled

		EnableMcast = dsConfig.isEnableMCast();

		if (EnableMcast) {

			McastStartAddress = dsConfig.getMcastStartAddress();
			McastPoolSize = dsConfig.getMcastPoolSize();
			McastClientPort = dsConfig.getMcastPort();

			DsLog.logger
					.debug("MCastStartAddress=" + McastStartAddress
							+ " McastPoolSize=" + McastPoolSize
							+ " McastClientPort=" + McastClientPort);

			log.writelogln("MCastStartAddress=" + McastStartAddress
					+ " McastPoolSize=" + McastPoolSize + " McastClientPort="
					+ McastClientPort);

		} else {
			// Multicast is disabled
			DsLog.logger.debug("Multicast is disabled");
			log.writelogln("Multicast is disabled");
		}

		// read block sizes
		MtftpGetBlockSize = dsConfig.getMtftpGetBlockSize();
		MtftpPutBlockSize = dsConfig.getMtftpPutBlockSize();

		DsLog
				.logger.debug("MtftpGetBlockSize=" + MtftpGetBlockSize
						+ "MtftpPutBlockSize=" + MtftpPutBlockSize);

		log.writelogln("MtftpGetBlockSize=" + MtftpGetBlockSize
				+ "MtftpPutBlockSize=" + MtftpPutBlockSize);

		// get the server's addresses, at most MAX_NET_INTERFACES of them
		try {
			// Only the first MAX_NET_INTERFACES addresses are used. Any extra addresses get no
			// multicast listener.
			InetAddress[] multipleAddrs = Utils.getAllInetAddress();
			numOfAddrs = multipleAddrs.length;
			if (numOfAddrs > MtftpConstants.MAX_NET_INTERFACES) {
				numOfAddrs = MtftpConstants.MAX_NET_INTERFACES;
			}
			MultiHostsList = new InetAddress[numOfAddrs];
			for (int i = 0; i < numOfAddrs; i++) {
				MultiHostsList[i] = multipleAddrs[i];

				DsLog.logger.debug("Server IP address " + i + " = "
						+ MultiHostsList[i].getHostAddress());

				log.writelogln("Server IP address " + i + " = "
						+ MultiHostsList[i].getHostAddress());
			}

		} catch (IOException ioe) {
			
			log.writelogln("Failed to get local host address "
					+ ioe.getMessage());

			DsLog.logger.error("MTFTP: Failed to get local host address "
					+ ioe.getMessage());
			// A failed address lookup aborts start before any thread or listener is created.
			throw new DsException(ioe.getMessage(), ioe);
		}

		// initialize multicast address manager

		if (EnableMcast) {
			addressMgr = new AddressMgr(McastStartAddress, McastPoolSize,
					McastClientPort);
		}

		// Initialize the transfer manager

		transMgr = new TransMgr();
		// The manager and listeners are daemon threads, so they do not keep the JVM alive.
		transMgr.setDaemon(true);
		transMgr.start();

		// Initialize a unicast listener

		UcastListener = new PortListener(MtftpConstants.UCAST_PORT,
				MtftpConstants.TFTP_XFER_TYPE, transMgr, null);
		UcastListener.setDaemon(true);
		UcastListener.setName("UcastListener " + transMgr.getName());
		UcastListener.start();

		if (EnableMcast) {

			// Initialize multicast listeners

			McastListener = new PortListener[numOfAddrs];
			for (int i = 0; i < numOfAddrs; i++) {
				McastListener[i] = new PortListener(MtftpConstants.MCAST_PORT,
						MtftpConstants.MTFTP_XFER_TYPE, transMgr,
						MultiHostsList[i]);
				McastListener[i].setDaemon(true);
				McastListener[i].setName("McastListener " + i);
				McastListener[i].start();
			} // end for
		}
	}

	/**
	 * <p>
	 * Function Name: 	getTransMgr
	 * </p>
	 * <p>
	 * Description: 	to get the transfer manager.
	 * </p>
	 * <p>
	 * Parameters:
	 * </p>
	 * @return
	 * <p>
	 * Preconditions:
	 * </p>
	 * <p>
	 * Exceptions:
	 * </p>
	 */
	public static TransMgr getTransMgr() {
		return transMgr;
	}

	/**
	 * <p>
	 * Function Name: 	isMasterDS
	 * </p>
	 * <p>
	 * Description: 	to check if this server is a master server.
	 * </p>
	 * <p>
	 * Parameters:
	 * </p>
	 * @return
	 * <p>
	 * Preconditions:
	 * </p>
	 * <p>
	 * Exceptions:
	 * </p>
	 */
	public static boolean isMasterDS() {
		return DsConfig.config.isMasterDS();
	}

	/**
	 * <p>
	 * Function Name: 	isDebugOn
	 * </p>
	 * <p>
	 * Description: 	to check if debug is on
	 * </p>
	 * <p>
	 * Parameters:
	 * </p>
	 * @return
	 * <p>
	 * Preconditions:
	 * </p>
	 * <p>
	 * Exceptions:
	 * </p>
	 */
	public static boolean isDebugOn() {
		return  DsConfig.config.getDebugFlag();
	}

	/**
	 * <p>
	 * Function Name: 	getOSType
	 * </p>
	 * <p>
	 * Description: 	to get the OS Type.
	 * </p>
	 * <p>
	 * Parameters:
	 * </p>
	 * @return
	 * <p>
	 * Preconditions:
	 * </p>
	 * <p>
	 * Exceptions:
	 * </p>
	 */
	public static int getOSType() {
		return iOSType;
	}

	/**
	 * <p>
	 * Function Name: 	isMulticastOn
	 * </p>
	 * <p>
	 * Description: 	to check if multicast enabled.
	 * </p>
	 * <p>
	 * Parameters:
	 * </p>
	 * @return
	 * <p>
	 * Preconditions:
	 * </p>
	 * <p>
	 * Exceptions:
	 * </p>
	 */
	public static boolean isMulticastOn() {
		return EnableMcast;
	}
}
