package com.ibm.rdm.dserver.mtftp;

/**
 * Shared defaults, ports, limits and opcodes for the MTFTP server.
 */
public class MtftpConstants {
	/**
	 * Default full path name of the environment variable DIRECTOR_PATH_WIN
	 */
	static final String DEFAULT_DIRECTOR_PATH_WIN = "c:\\program files\\IBM\\director\\classes";
	/**
	 * Default full path name of the environment variable DIRECTOR_PATH_LINUX
	 */
	static final String DEFAULT_DIRECTOR_PATH_LINUX = "/opt/IBM/director/classes";
	/**
	 * Default full path name of the environment variable
	 * DEFAULT_RDM_LOCAL_PATH_WIN
	 */
	static final String DEFAULT_RDM_LOCAL_PATH_WIN = "c:\\program files\\IBM\\rdm\\local";
	/**
	 * Default full path name of the environment variable
	 * DEFAULT_RDM_LOCAL_PATH_LINUX
	 */
	static final String DEFAULT_RDM_LOCAL_PATH_LINUX = "/opt/IBM/RDM/local";

	static final String RDM_INI = "rdm.ini";

	static final String DSERVER_INI = "dserver.ini";

	static final String MCAST_START_ADDRESS = "MCastStartAddress";

	static final String MCAST_POOL_SIZE = "MCastPoolSize";

	static final String MCAST_CLIENT_PORT = "MCastPort";

	static final String ALT_APPEND = "_alt";

	static final String MDS_ROLE = "MasterDServer";

	/**
	 * The alternate role name is built from the role name, giving "MasterDServer_alt".
	 */
	static final String MDS_ROLE_ALT = MDS_ROLE + ALT_APPEND;

	static final boolean MCAST_ENABLE = true;

	/**
	 * Port for unicast transmission
	 */
	static final int UCAST_PORT = 69;

	/**
	 * Port for multicast transmission
	 */
	static final int MCAST_PORT = 1759;

	/**
	 * Client port for multicast transmission
	 */
	static final int DEFAULT_MCAST_CLIENT_PORT = 1758;

	/**
	 * Default multicast base address
	 */
	static final String DEFAULT_MCAST_BASE_ADDRESS = "226.0.0.1";

	/**
	 * Starting port for servers that serve direct client's request
	 */
	static final int DEFAULT_START_SERVER_PORT = 4016;

	/**
	 * Ending port for servers that serve direct client's request
	 */
	static final int DEFAULT_END_SERVER_PORT = 4065;

	/**
	 * Server port range for servers that serve direct client's request
	 */
	static final int DEFAULT_SERVER_PORT_RANGE = 50;

	/**
	 * Default maximum multicast pool size
	 */
	static final int DEFAULT_MAX_POOL_SIZE = 1000;

	/**
	 * Default minimum multicast pool size
	 */
	static final int DEFAULT_MIN_POOL_SIZE = 5;

	/**
	 * Default multicast pool size
	 */
	static final int DEFAULT_POOL_SIZE = 50;

	/**
	 * TFTP type file transfer, used by multicast ACK & NACK
	 */
	static final int TFTP_XFER_TYPE = 0;

	/**
	 * MTFTP type file transfer, used by multicast ACK & NACK
	 */
	static final int MTFTP_XFER_TYPE = 1;

	/**
	 * Sending and receiving timeout value during the PUT
	 */
	static final int PUT_TIMEOUT = 2000; // in milliseconds

	/**
	 * Sending and receiving timeout value during the GET
	 */
	static final int GET_TIMEOUT = 15000; // in milliseconds

	/**
	 * Three (3) is typical recommended maximum number of timeouts
	 */
	static final int TIMEOUT_LIMIT = 3; // 3 is typical recommended value for
	// mtftp

	/**
	 * Default first time out value
	 */
	static final int DEFAULT_FIRST_TIMEOUT = 500; // in ms.

	/**
	 * One second time-out is constant
	 */
	static final int ONE_SECOND = 1000; // in ms.

	/**
	 * Five minute (300000mS -> 5min) is constant that indicates deleting the
	 * historical IP address
	 */
	static final int ADDRESS_TIME_EXPIRED = 300000; // 5 minute

	static final int DEFAULT_TIME_REPLICATE = 60;

	/**
	 * The default block size for GET transmission
	 */
	static final int DEFAULT_GET_BLOCK_SIZE = 2560;

	/**
	 * The default block size for PUT transmission
	 */
	static final int DEFAULT_PUT_BLOCK_SIZE = 1024;

	/**
	 * The maximum block size for GET transmission
	 */
	static final int MAX_GET_BLOCK_SIZE = 8192;

	/**
	 * The maximum block size for PUT transmission
	 */
	static final int MAX_PUT_BLOCK_SIZE = 2560;

	/**
	 * The read buffer size for the receiving transmission
	 */
	static final int MSS = 8198;

	/**
	 * Maximum limit to the number of files, used when registering file
	 * descriptors
	 */
	static final int MAX_FILES = 100;

	/**
	 * Maximum limit to the number of client transmissions, used when
	 * registering transfer descriptors
	 */
	static final int MAX_TRANSFERS = 100;

	/**
	 * Maximum number of IP addresses that this host can monitor
	 */
	static final int MAX_NET_INTERFACES = 10;

	/**
	 * Time to live for multicast transmission
	 */
	static final int TIME_TO_LIVE = 128;

	/**
	 * Indicates the read packet
	 */
	static final int RRQ_OP = 1; // Read Request

	/**
	 * Indicates the write packet
	 */
	static final int WRQ_OP = 2; // Write Request

	/**
	 * Indicates the data packet
	 */
	static final int DATA_OP = 3;

	/**
	 * Indicates the acknowledge packet
	 */
	static final int ACK_OP = 4; // Acknowledgment

	/**
	 * Indicates the error packet
	 */
	static final int ERROR_OP = 5;

	/**
	 * Indicates the option acknowledge packet
	 */
	static final int OACK_OP = 6; // Option Acknowledgment

	/**
	 * Indicates the large data packet
	 */
	static final int LDAT_OP = 7; // Data transfer

	/**
	 * Indicates the large acknowledge packet
	 */
	static final int LACK_OP = 8; // Data acknowledgment

	/**
	 * Indicates the request for resending
	 */
	static final int NACK_OP = 9; // Negative acknowledgment

	/**
	 * Indicates the large request for resending
	 */
	static final int LNACK_OP = 10; // Long Negative acknowledgment

	/**
	 * Indicates the request of waiting
	 */
	static final int WAIT_OP = 11; // Wait

	/**
	 * Indicates the request for packet resending
	 */
	static final int ARQ_OP = 12; // Resend Request

	/**
	 * Indicates the acknowledge for resending packet request
	 */
	static final int ARQACK_OP = 13; // Resend Request acknowledgment

	/**
	 * Indicates the packet from MTFTP client for replication of data
	 */
	static final int REPLICATION_REQUEST_OP = 1;

	/**
	 * Indicates the successful packet from the primary MTFPT server for
	 * replication of data
	 */
	static final int REPLICATION_SUCCESS_OP = 2;

	/**
	 * Indicates the failed packet from the primary MTFPT server for replication
	 * of data
	 */
	static final int REPLICATION_ERROR_OP = 3;

	/**
	 * When doing a replication, file was not found on the Master MTFTP server
	 */
	static final int REPLICATION_FILE_NOT_FOUND = 129;
}
