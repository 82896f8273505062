/*
 * Runs a server process in one of two roles, master (isMasterDS) or RDS. It starts its listeners
 * and worker pools from DsConfig and routes DsMsgEnvelope objects through two shared queues.
 * UplinkQueueHandler drains uplinkQueue: on the master it passes each envelope to an IPC worker,
 * and on an RDS it serializes the envelope under the document root and announces it to the MDS
 * with an HTTP HEAD request. DownlinkQueueHandler drains downlinkQueue, forwarding envelopes meant
 * for other servers per address and acting on those meant for this server. Replication requests
 * pass through replicationQueue to one HttpGetWorker download at a time. main must build the
 * singleton before runDServer starts both queue handlers.
 */
package com.ibm.rdm.dserver;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.dserver.bean.DsHttpCommand;
import com.ibm.rdm.dserver.bean.ds.AuthenticationRequestMsg;
import com.ibm.rdm.dserver.bean.ds.DServerDisableMsg;
import com.ibm.rdm.dserver.bean.ds.DServerEnableMsg;
import com.ibm.rdm.dserver.bean.ds.DServerShutdownMsg;
import com.ibm.rdm.dserver.bean.ds.DeleteFileAckMsg;
import com.ibm.rdm.dserver.bean.ds.DeleteFileMsg;
import com.ibm.rdm.dserver.bean.ds.DsConfigBean;
import com.ibm.rdm.dserver.bean.ds.DsConfigChangeAckMsg;
import com.ibm.rdm.dserver.bean.ds.DsConfigChangeMsg;
import com.ibm.rdm.dserver.bean.ds.DsMsgBody;
import com.ibm.rdm.dserver.bean.ds.DsMsgEnvelope;
import com.ibm.rdm.dserver.bean.ds.DsMsgHeader;
import com.ibm.rdm.dserver.bean.ds.IpConfigBean;
import com.ibm.rdm.dserver.bean.ds.ReplicateAckMsg;
import com.ibm.rdm.dserver.bean.ds.ReplicateMsg;
import com.ibm.rdm.dserver.bean.ds.ReplicateRequestMsg;
import com.ibm.rdm.dserver.bean.ds.WakeOnLanMsg;
import com.ibm.rdm.dserver.bean.system.SysMsgBody;
import com.ibm.rdm.dserver.bean.system.SysMsgHeader;
import com.ibm.rdm.dserver.exception.ConfigFileException;
import com.ibm.rdm.dserver.exception.DsException;
import com.ibm.rdm.dserver.heartbeat.Heartbeater;
import com.ibm.rdm.dserver.http.HttpD;
import com.ibm.rdm.dserver.http.HttpRequestHandler;
import com.ibm.rdm.dserver.http.HttpUtils;
import com.ibm.rdm.dserver.ipc.IpcD;
import com.ibm.rdm.dserver.ipc.IpcSendHandler;
import com.ibm.rdm.dserver.mtftp.MtftpServer;
import com.ibm.rdm.dserver.mtftp.fs.FileServerSupport;
import com.ibm.rdm.dserver.pxe.PXEService;
import com.ibm.rdm.dserver.pxe.UpdateListener;
import com.ibm.rdm.dserver.udp.ClientTraceCleaner;
import com.ibm.rdm.dserver.udp.UdpD;
import com.ibm.rdm.dserver.udp.fs.UdpToFsD;
import com.ibm.rdm.dserver.unittest.stress.VirtualUdpD;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;

/**
 * Holds the process-wide singleton in dserver and the static state shared by all handler threads.
 * The instance fields are the queues and servers that the private constructor creates and that
 * reset later toggles or rebinds.
 */
public final class DServer
{
    //	class members
    public static DServer dserver = null;

    /**
     * ABNORMAL_TERMINATION is used by the static initializer and the constructor. Other fatal
     * paths in this class pass the literal 1, which is the same value, straight to System.exit or
     * exit(int).
     */
    public static final int ABNORMAL_TERMINATION = 1;
    public static final int NORMAL_TERMINATION = 0;

    /**
     * Capacity used for both uplinkQueue and downlinkQueue when the config reports a queue size of
     * -1. For example, -1 gives two queues of 15, while any other configured size is used as it
     * stands.
     */
    private static final int QUEUE_SIZE = 15;

    /**
     * First line of every message built by prepareHttpMsg. The DsHttpCommand text follows it on
     * the next line, and the message ends with a newline plus CR LF.
     */
    private static final String HTTP_REQUEST_LINE = "HEAD / HTTP/1.0";

    /**
     * Separator to append extra information to thread name for debugging purpose.
     */
    private static final String THREAD_NAME_SEPARATOR = ":";

    /**
     * Sleep between readability checks of a freshly downloaded temp file in HttpGetWorker. With
     * the limit of 60000 checks, the worker waits at least about a minute before treating the file
     * as unreadable.
     */
    private static final long WAIT_TIME_TO_RETRIEVE_FILE = 1;	// in ms
    private static final long WAIT_TIME_TO_RESTART_MTFTP = 5 * 1000;	// 5 seconds

    /**
     * Sleep that UplinkQueueHandler applies before resending an AuthenticationRequestMsg whose
     * elapse time is not -1 while the server is still disabled. Retries of that request therefore
     * come no faster than about every 30 seconds.
     */
    private static final long WAIT_TIME_FOR_RDS_AUTHENTICATION_RETRY = 30 * 1000;		// 30 seconds
    /**
     * Limit of 86,400,000 ms on authentication retries. Both the uplink ConnectException path and
     * the downlink rejection path compare an envelope's elapse time against it. That elapse time
     * is the current time minus the envelope's start timestamp, and past the limit the request is
     * no longer put back.
     */
    private static final long WAIT_TIME_FOR_RDS_AUTHENTICATION = 24 * 60 * 60 * 1000;	// 1 day

    private static final long WAIT_TIME_TO_SEND_WOL = 500;	// 0.5 seconds

    /**
     * Localized message lookup loaded by the static initializer. The constructor sets it to null
     * when start-up finishes, and only the static initializer and the constructor call
     * getResourceString on it.
     */
    private static DsLocalizedResources resources = null;

    /**
     * Divisor used by HttpGetWorker.getEstimatedWaitTime. Access goes through the synchronized
     * static getter and setter, so both lock on the class object, and the setter never stores less
     * than 1, so the estimate never divides by zero.
     */
    private static long httpTransferRate = 100;    // by default
    /**
     * Created by initializeFileServerSupport only on an RDS with MTFTP enabled, so it stays null
     * on the master and whenever MTFTP is disabled. It receives the same two queues as every
     * listener, plus a header for this server.
     */
    public static FileServerSupport fsSupport = null;
    /**
     * Extension of the envelope files that both queue handlers write under local/http below the
     * document root before announcing them by URL.
     */
    private static final String SER_FILE_EXTENSION = ".ser";

    /**
     * Created at the very end of the constructor, and only when runStress() is true. The downlink
     * handler then sends client datagrams through it instead of through the UdpD listeners.
     */
    private static VirtualUdpD virtualUdpD = null;

    /**
     * Target file of logError when set. When it is null, logError falls back to a fixed file at
     * the root of the system drive or filesystem, chosen by the path separator.
     */
    static String logFileName = null;
    /**
     * Synchronized map from a file id or file name to an Integer wait time. ReplicateRequestMsg
     * handling and HttpGetWorker overwrite entries, -1 marks a failed or refused request, and a
     * finished download removes its entry. Update paths that store a real wait time only touch
     * keys already present, while HttpGetWorker failure paths put -1 unconditionally.
     */
    private static volatile Map fsRequestTrace = Collections.synchronizedMap(new HashMap());
    /**
     * Tells whether this server may send ordinary uplink traffic. The constructor sets it true for
     * the master or when authentication is disabled; afterwards only setRDSEnabled changes it, and
     * that method does nothing on the master. It is volatile, so the queue handler threads see a
     * change without any locking.
     */
    private static volatile boolean isRDSEnabled = false;
    /**
     * Monitor held while runDServer enqueues the first authentication request. notifyAll is called
     * on it whenever a successful authentication reply or a DServerEnableMsg turns the enabled
     * flag on.
     */
    public static Object lockObject = new Object();
    public static Object lockRestartObject = new Object();

    //	WakeOnLan request handler related
    private static final int WOL_REQUEST_HANDLER_THREAD_POOL_SIZE = 3;
    /**
     * Listener thread created by initializePxeUpdateListener with the fixed argument 5011. It
     * exists only when the PXE server is enabled and has started without error.
     */
    private static UpdateListener pxeUpdateListener;

    //	IPC related
    public static DsMQ idleIpcSendHandlerWorkers = null;
    public static final int IPC_SEND_HANDLER_THREAD_POOL_SIZE = 10;

    //	HTTP related
    private static final int HTTP_REQUEST_HANDLER_THREAD_POOL_SIZE = 10;

    //	instance members
    private DsMQ uplinkQueue;
    /**
     * Envelopes arriving for this server or for servers reached through it. The main
     * DownlinkQueueHandler drains it, and initializeQueues gives it the same capacity as
     * uplinkQueue.
     */
    private DsMQ downlinkQueue;
    /**
     * Created only on an RDS. It holds ReplicationInfo items that the downlink handler queues for
     * ReplicateMsg bodies, and ReplicationHandler drains it. Its size comes straight from
     * getQueueSize(), without the -1 fallback that initializeQueues applies.
     */
    private DsMQ replicationQueue;
    /**
     * Present only on the master with the IPC server enabled. When it is null, the main downlink
     * handler logs an error for every envelope addressed to another server instead of forwarding
     * it.
     */
    private DownlinkQueueMultiplexer downlinkQueueMultiplexer;
    /**
     * Local addresses, one UdpD listener per entry at the same index. initializeUdpD resolves them
     * lazily, and rebindUdpD refreshes them after an address change.
     */
    private InetAddress[] localIa;
    /**
     * Set only on the master when the IPC server is enabled. reset switches it off and on through
     * setIpcGatewayActive, which tolerates null.
     */
    private IpcD ipcGateway;
    private HttpD httpServer;
    /**
     * One UDP listener per local address, with the same index as localIa. sendClientDatagram sends
     * through every entry whose bound address matches the envelope's DS address.
     */
    private UdpD[] udpServer;
    /**
     * Stays null when UdpToFsD construction throws SocketException or when the RDS set-up never
     * starts it. For that reason reset and setUdpToFsDActive check for null before using it.
     */
    private UdpToFsD udpFsServer;
    private int waitTimeToFs;
    /**
     * Pool of idle WolRequestHandler workers. The downlink handler takes one with remove() for
     * each WakeOnLanMsg, and each worker receives this queue when it is constructed.
     */
    private DsMQ idleWolRequestHandlerWorkers;
    private WolRequestHandler[] wolRequestHandlerWorkerList;
    /**
     * Idle-worker queue handed to every HttpRequestHandler. It is rebuilt each time
     * initializeHttpRequestHandlerPool runs, which includes each resetHttpD.
     */
    public DsMQ idleHttpRequestHandlerWorkers;
    private HttpRequestHandler[] httpRequestHandlerWorkerList;
    /**
     * Created and started only on an RDS with authentication enabled. runDServer switches its
     * heartbeat on after queuing the first authentication request.
     */
    private Heartbeater heartBeater;

    /**
     * Runs at class load, before main. It refuses older runtimes and loads the localized message
     * bundle, and either failure exits with ABNORMAL_TERMINATION.
     */
    static
    {
        // The version strings are compared character by character, not numerically. For example
        // "1.2.2" is below "1.3.0" because '2' sorts before '3' at the third character, which
        // gives a negative result and stops the process.
        int verCompare = System.getProperty("java.version").compareTo("1.3.0");
        if (verCompare < 0)
        {
            RdmDebug.error("This application must be run with a 1.3.0 or higher version VM.");
            exit(ABNORMAL_TERMINATION);
        }

        try
        {
            // A MissingResourceException here means the message keys the constructor uses for its
            // error reports are unavailable, so the process stops before any server starts.
            resources = new DsLocalizedResources("com.ibm.rdm.dserver.nls.dservermsg");
        }
        catch (MissingResourceException mre)
        {
            RdmDebug.error("Unable to read properties.");
            exit(ABNORMAL_TERMINATION);
        }
    }

    /**
     * Builds three WolRequestHandler workers that share idleWolRequestHandlerWorkers, then starts
     * them at minimum priority. Every worker is created in the first loop before any is started in
     * the second, so none runs while the array is still being filled.
     */
    private final void initializeWolRequestHandlerPool()
    {
        int i;

        idleWolRequestHandlerWorkers =
            new DsMQ(WOL_REQUEST_HANDLER_THREAD_POOL_SIZE);
        wolRequestHandlerWorkerList =
            new WolRequestHandler[WOL_REQUEST_HANDLER_THREAD_POOL_SIZE];

        for (i = 0; i < WOL_REQUEST_HANDLER_THREAD_POOL_SIZE; i++)
        {
            wolRequestHandlerWorkerList[i] =
                new WolRequestHandler(this, idleWolRequestHandlerWorkers, i);
        }

        for (i = 0; i < WOL_REQUEST_HANDLER_THREAD_POOL_SIZE; i++)
        {
            wolRequestHandlerWorkerList[i].setPriority(Thread.MIN_PRIORITY);
            wolRequestHandlerWorkerList[i].start();
        }

    }

    /**
     * Creates ten HttpRequestHandler threads that serve the configured document root, with
     * index.html as the default file. It throws DsException before creating any worker when the
     * root is not a directory. Each worker gets both shared queues, the master flag, the idle
     * queue and its index in the pool, and is started at normal priority.
     */
    private final void initializeHttpRequestHandlerPool()
        throws DsException
    {
        int i;

        // A new idle queue is created on every call, including the call that resetHttpD triggers
        // after an address or port change.
        idleHttpRequestHandlerWorkers = new DsMQ(HTTP_REQUEST_HANDLER_THREAD_POOL_SIZE,
            "idleHttpRequestHandlerWorkers");
        httpRequestHandlerWorkerList =
            new HttpRequestHandler[HTTP_REQUEST_HANDLER_THREAD_POOL_SIZE];

        // Read from the current DsConfig.config, so after a reset has reloaded the config the
        // rebuilt pool serves the new root.
        File documentRootDir = new File(DsConfig.config.getDocumentRoot());
        if (!documentRootDir.isDirectory())
            throw new DsException(documentRootDir + " does not exist as a directory");

        String defaultFile = "index.html";
        boolean isMasterDS = DsConfig.config.isMasterDS();

        for (i = 0; i < HTTP_REQUEST_HANDLER_THREAD_POOL_SIZE; i++)
        {
            httpRequestHandlerWorkerList[i] =
                new HttpRequestHandler(documentRootDir, defaultFile, uplinkQueue, downlinkQueue, isMasterDS, idleHttpRequestHandlerWorkers, i);
            httpRequestHandlerWorkerList[i].setPriority(Thread.NORM_PRIORITY);
            httpRequestHandlerWorkerList[i].start();
        }
    }

    /**
     * Write error messages into a log file.
     * @param	messageIn
     */
    static final void logError(String messageIn)
    {
        // The message is always echoed to standard error first, so it stays visible even when the
        // file append below fails.
        System.err.println(messageIn);
        FileWriter output = null;
        String logFileNameApp;

        // logFileName is used when it is set. Otherwise a backslash separator selects the C: drive
        // path and any other separator selects the root path, both with the same file name.
        if (logFileName != null)
            logFileNameApp = logFileName;
        else
            logFileNameApp =
                (File.separatorChar == '\\') ?
                    "C:/DsConfigError.log" :
                    "/DsConfigError.log";

        try
        {
            // The file is opened in append mode, so each call adds one line of the form
            // [timestamp] message followed by CR LF without truncating earlier entries.
            output = new FileWriter(logFileNameApp, true);
            BufferedWriter logWriter = new BufferedWriter(output);

            StringBuffer message = new StringBuffer();
            message.append("[").append(new LogTimestamp()).append("] ").append(messageIn).append("\r\n");

            logWriter.write(message.toString(), 0, message.length());
            logWriter.flush();
            logWriter.close();

        }
        catch (java.io.IOException ioe)
        {
            // A failed write is only reported to standard error with a stack trace, so logError
            // itself never throws an IOException.
            System.err.println(ioe.getMessage());
            ioe.printStackTrace();
        }
    }

    /**
     * Builds the shared fsSupport with both working queues and a header carrying this server's
     * hostname, working address and HTTP port, as read from the config at call time.
     */
    private final void initializeFileServerSupport()
    {
        if (DsConfig.config.getDebugFlag())
            DsLog.logger.debug("about to instantiate DServer.fsSupport object");
        fsSupport =
            new FileServerSupport(uplinkQueue, downlinkQueue,
                new DsMsgHeader(
                    DsConfig.config.getHostname(),
                    DsConfig.config.getIpAddress(),
                    DsConfig.config.getHttpPort()));
    }

    /**
     * Starts the Heartbeater thread only. Heartbeats are switched on later, when runDServer calls
     * setStartHeartbeat(true) after queuing the authentication request.
     */
    private final void initializeHeartbeater()
    {
        if (DsConfig.config.getDebugFlag())
            DsLog.logger.debug("about to launch Heartbeater");
        heartBeater = new Heartbeater();
        heartBeater.start();
    }

    /**
     * Delegates to MtftpServer with the current config. If this throws DsException, the
     * constructor stops the server again and rethrows, so start-up ends in main.
     */
    private final void initializeMtftpServer()
        throws DsException
    {
        if (DsConfig.config.getDebugFlag())
            DsLog.logger.debug("about to launch MTFTP Server");
        MtftpServer.startMtftpServer(DsConfig.config);
    }

    /**
     * Delegates to PXEService with the current config. The constructor starts the update listener
     * only after this call returns without error.
     */
    private final void initializePxeServer() throws DsException{
        if (DsConfig.config.getDebugFlag())
            DsLog.logger.debug("about to launch PXE Server");
        PXEService.startPxeServer(DsConfig.config);
    }

    /**
     * Starts the PXE UpdateListener thread, named so that it can be found in thread dumps, with
     * the fixed argument 5011.
     */
    private final void initializePxeUpdateListener() throws DsException{
        if (DsConfig.config.getDebugFlag())
            DsLog.logger.debug("about to launch PXE UpdateListener");
        pxeUpdateListener = new UpdateListener(5011);
        pxeUpdateListener.setName("pxeUpdateListener");

        pxeUpdateListener.start();
    }

    /**
     * Starts the handler pool first, waits two seconds, then starts the HttpD listener as a
     * daemon. Interruption or I/O failure is logged and rethrown as DsException, so the
     * constructor and resetHttpD only deal with one exception type.
     */
    private final void initializeHttpD()
        throws DsException
    {
        try
        {
            // The pool and its workers are built and started before the listener thread exists,
            // both at start-up and on each resetHttpD.
            initializeHttpRequestHandlerPool();

            Thread.sleep(2000);

            if (DsConfig.config.getDebugFlag())
                DsLog.logger.debug("about to launch HttpD");
            httpServer = new HttpD(uplinkQueue, downlinkQueue);
            // Being a daemon thread, the listener alone does not keep the JVM running.
            httpServer.setDaemon(true);
            httpServer.start();
        }
        catch (InterruptedException ie)
        {
            DsLog.logger.error(ie);
            throw new DsException(ie.getMessage());
        }
        catch (java.io.IOException ioe)
        {
            DsLog.logger.error(ioe);
            throw new DsException(ioe.getMessage());
        }
    }

    /**
     * Launches the UDP-to-FS server.
     */
    private final void initializeUdpToFsD()
        throws DsException
    {
        if (DsConfig.config.getDebugFlag())
            DsLog.logger.debug("launching udpFsServer...");

        // Clearing the earlier reference means that a failed construction below leaves the field
        // null rather than pointing at a previous server.
        if (udpFsServer != null)
        {
            udpFsServer = null;
        }

        try
        {
            if (DsConfig.config.getDebugFlag())
                DsLog.logger.debug("about to launch UdpToFsD.");
            // Bound to the configured working address with the fixed values 4013 and 4014, which
            // rebindUdpToFsD repeats later. It also receives both queues and a header for this
            // server.
            udpFsServer =
                new UdpToFsD(
                    DsConfig.config.getIpAddress(),
                    4013,
                    4014,
                    uplinkQueue, downlinkQueue,
                    new DsMsgHeader(
                        DsConfig.config.getHostname(),
                        DsConfig.config.getIpAddress(),
                        DsConfig.config.getHttpPort()));
            udpFsServer.setDaemon(true);
            udpFsServer.start();
        }
        catch (SocketException se)
        {
            // The failure is only logged. Start-up continues without this server, and later
            // callers see null in udpFsServer.
            DsLog.logger.error(se);
        }
    }

    /**
     * Starts one UdpD daemon per local address, with the fixed value 4012. Addresses are resolved
     * only while localIa is still null, so rebindUdpD can resolve them first and then reuse them
     * here. A lookup failure or an empty result becomes DsException, and so does a SocketException
     * from any listener.
     */
    private final void initializeUdpD() throws DsException
    {
        if (localIa == null)
        {
            try
            {
                localIa = getLocalInetAddress();
            }
            catch (java.io.IOException e)
            {
                DsLog.logger.error(e);
                throw new DsException("InetAddress is not resovled.");
            }

            // An empty address array counts as failure too, so udpServer is never built with zero
            // listeners.
            if (localIa.length < 1)
                throw new DsException("InetAddress is not resovled.");
        }

        try
        {
            // Entries are filled in address order, so listener i always serves localIa[i], and
            // rebindUdpD relies on that pairing.
            udpServer = new UdpD[localIa.length];
            for (int i = 0; i < localIa.length; i++)
            {
                if (DsConfig.config.getDebugFlag())
                    DsLog.logger.debug("about to launch UdpD for " + localIa[i].getHostAddress());
                // trim() removes any whitespace around the address text before it is passed to the
                // listener.
                udpServer[i] =
                    new UdpD(
                        localIa[i].getHostAddress().trim(),
                        4012,
                        uplinkQueue,
                        downlinkQueue,
                        new DsMsgHeader(
                            DsConfig.config.getHostname(),
                            DsConfig.config.getIpAddress(),
                            DsConfig.config.getHttpPort()));
                udpServer[i].setDaemon(true);
                udpServer[i].start();
            }
        }
        catch (SocketException se)
        {
            DsLog.logger.error(se);
            throw new DsException(se.getMessage());
        }
    }

    /**
     * Sizes both working queues alike: the configured size, or QUEUE_SIZE when the config returns
     * -1. For example, a configured size of 50 gives two queues of 50, and -1 gives two queues of
     * 15.
     */
    private final void initializeQueues()
    {
        int queueSize = DsConfig.config.getQueueSize();
        if (queueSize != -1)
        {
            uplinkQueue = new DsMQ(queueSize);
            downlinkQueue = new DsMQ(queueSize);
        }
        else
        {
            uplinkQueue = new DsMQ(QUEUE_SIZE);
            downlinkQueue = new DsMQ(QUEUE_SIZE);
        }
    }

    /**
     * Thin wrapper over Utils.getAllInetAddress, shared by initializeUdpD and rebindUdpD so that
     * both resolve addresses the same way.
     */
    private final InetAddress[] getLocalInetAddress() throws java.io.IOException
    {
        return Utils.getAllInetAddress();
    }

    /**
     * Creates the singleton only once; later calls with other arguments are ignored because
     * dserver is already set. It has no locking, and main is its only caller in this class.
     */
    public static final void initialize(String[] argsIn) throws DsException
    {
        if (dserver == null)
        {
            dserver = new DServer(argsIn);
        }
    }

    private static final void exit()
    {
        exit(NORMAL_TERMINATION);
    }

    /**
     * Single funnel to System.exit for the paths that use the named status codes.
     */
    private static final void exit(int exitCodeIn)
    {
        System.exit(exitCodeIn);
    }

    /**
     * Entry point. It constructs the singleton from the arguments, then starts the queue handlers.
     * Any DsException from construction is logged when the logger exists, and the process then
     * ends with status 1.
     */
    public static final void main(String argsIn[])
    {
        try
        {
            initialize(argsIn);
            dserver.runDServer();
        }
        catch (DsException se)
        {
            // The logger is missing when the failure happened before DsLog.initializeLogger ran in
            // the constructor, hence the null check.
            if (DsLog.logger != null)
            {
                DsLog.logger.error(se.getMessage());
                DsLog.logger.error(se);
            }

            exitWithError();
        }
    }

    /**
     * Reports to the debug stream, and to the log when one exists, then exits with status 1.
     */
    private static final void exitWithError()
    {
        RdmDebug.error("DServer main thread exits now.");
        if (DsLog.logger != null)
            DsLog.logger.error("DServer main thread exits now.");
        DServer.exit(1);
    }

    /**
     * Logs the effective configuration flags, queues the first AuthenticationRequestMsg when this
     * server is not yet enabled, and finally starts the uplink and downlink handler daemons. It
     * returns once both are started, and the handler threads carry on all further work.
     */
    final void runDServer()
    {
        // Every start logs the enabled state, the version and one line per configuration flag, so
        // the log records the configuration in effect.
        DsLog.logger.log("D-Server"
            + (isRDSEnabled() ? " is enabled." : " is disabled."));
        DsLog.logger.log("DServer started ...");
        DsLog.logger.log("Version: " + DsConfig.config.getVerFlag());
        if (DsConfig.config.getPerformanceFlag())
            DsLog.logger.log("PerformanceMeasure=yes");
        else
            DsLog.logger.log("PerformanceMeasure=no");

        if (DsConfig.config.getDebugFlag())
            DsLog.logger.log("Debug=yes");
        else
            DsLog.logger.log("Debug=no");

        if (DsConfig.config.getUnittestFlag())
            DsLog.logger.log("Unittest=yes");

        if (DsConfig.config.isEnableMCast())
            DsLog.logger.log("MCast=yes");
        else
            DsLog.logger.log("MCast=no");

        if (DsConfig.config.isLocalDhcpServerOn())
            DsLog.logger.log("LocalDhcpServer=yes");
        else
            DsLog.logger.log("LocalDhcpServer=no");

        if (DsConfig.config.isMtftpServerEnabled())
            DsLog.logger.log("DisableMtftpServer=no");
        else
            DsLog.logger.log("DisableMtftpServer=yes");

        if (DsConfig.config.isPxeServerEnabled())
            DsLog.logger.log("DisablePxeServer=no");
        else
            DsLog.logger.log("DisablePxeServer=yes");

        if (DsConfig.config.isHttpServerEnabled())
            DsLog.logger.log("DisableHttpServer=no");
        else
            DsLog.logger.log("DisableHttpServer=yes");

        if (DsConfig.config.isRdsAuthenticationDisabled())
            DsLog.logger.log("DisableRdsAuthentication=yes");
        else
            DsLog.logger.log("DisableRdsAuthentication=no");

        if (DsConfig.config.isMdsIpcServerEnabled())
            DsLog.logger.log("DisableMdsIpcServer=no");
        else
            DsLog.logger.log("DisableMdsIpcServer=yes");

        if (DsConfig.config.isRdAgentSupportEnabled())
            DsLog.logger.log("DisableRdAgentSupport=no");
        else
            DsLog.logger.log("DisableRdAgentSupport=yes");

        // Only an RDS with authentication enabled gets here. The constructor already marked the
        // master, and any server with authentication disabled, as enabled.
        if (!isRDSEnabled())
        {
            DsLog.logger.log("Authenticating ...");

            // compose authentication request message and enqueue to uplinkQueue
            try
            {
                // Collects this host's IP configuration for the request. An IOException here or
                // while building the message stops the process with status 1.
                IpConfigBean[] ipConfigBean = Utils.getIpConfig();
                DsMsgBody authenticationRequestMsg =
                    new AuthenticationRequestMsg(
                        DsConfig.config.getHostname(),
                        DsConfig.config.getIpAddress(),
                        DsConfig.config.getHttpPort(),
                        ipConfigBean,
                        new DsConfigBean(DsConfig.config));
                if (DsConfig.config.getDebugFlag())
                    DsLog.logger.debug("authenticationRequestMsg: " + authenticationRequestMsg);

                DsMsgHeader dsHeader =
                    new DsMsgHeader(
                        DsConfig.config.getHostname(),
                        DsConfig.config.getIpAddress(),
                        DsConfig.config.getHttpPort());

                DsMsgEnvelope envelope =
                    new DsMsgEnvelope(dsHeader, authenticationRequestMsg);
                // The start timestamp is what later elapse-time computations subtract from the
                // current time, on both the uplink retry path and the downlink rejection path.
                envelope.setStartTimestamp(System.currentTimeMillis());

                if (DsConfig.config.getDebugFlag())
                    DsLog.logger.debug("envelope: " + envelope);

                if (DsConfig.config.getDebugFlag())
                    DsLog.logger.debug("UplinkQueue.getSize()[1]: " + dserver.uplinkQueue.getSize());

                // The enqueue happens while holding lockObject, the same monitor that is notified
                // when the server becomes enabled.
                synchronized (lockObject)
                {
                    if (DsConfig.config.getDebugFlag())
                        DsLog.logger.debug(
                            "enqueue: uplinkQueue.add(new DsMsgEnvelope(dsHeader, null, headerIn, bodyIn)");
                    dserver.uplinkQueue.add(envelope);
                    if (DsConfig.config.getDebugFlag())
                        DsLog.logger.debug("UplinkQueue.getSize()[2]: " + dserver.uplinkQueue.getSize());
                }

                // heartBeater is non-null here. The enclosing condition implies a non-master with
                // authentication enabled, and that is exactly the case in which the constructor
                // created and started it.
                heartBeater.setStartHeartbeat(true);
            }
            catch (java.io.IOException ioe)
            {
                DsLog.logger.error(
                    "Fail to compose an authentication request message.  Program stops!");
                System.exit(1);
            }
        }
        // spawn UplinkQueueHandler thread
        UplinkQueueHandler uplinkQueueHandlerThread =
            new UplinkQueueHandler(dserver);
        // Both handlers are daemons and read their queues from dserver in their constructors, so
        // they can only be created after initialize has set dserver.
        uplinkQueueHandlerThread.setDaemon(true);
        uplinkQueueHandlerThread.start();

        // spawn DownlinkQueueHandler thread
        DownlinkQueueHandler downlinkQueueHandlerThread =
            new DownlinkQueueHandler(dserver);
        downlinkQueueHandlerThread.setDaemon(true);
        downlinkQueueHandlerThread.start();
    }

    /**
     * Builds a HEAD request whose second line is the command text. For a command whose toString is
     * CMD, the result is "HEAD / HTTP/1.0", a newline, CMD, a newline, then CR LF. The full text
     * is logged only when tracing is on.
     */
    public static final String prepareHttpMsg(DsHttpCommand httpCmdIn)
    {
        StringBuffer retVal = new StringBuffer(HTTP_REQUEST_LINE);
        retVal.append("\n");
        retVal.append(httpCmdIn.toString());
        retVal.append("\n");
        retVal.append("\r\n");

        if (DsConfig.config.getTraceFlag())
            DsLog.logger.debug(retVal.toString());

        return retVal.toString();
    }

    private static final synchronized long getHttpTransferRate()
    {
        return httpTransferRate;
    }

    /**
     * Clamps the rate to at least 1; for example 0 or -5 becomes 1, while 250 stays 250. This
     * keeps getEstimatedWaitTime from dividing by zero, and the method synchronizes on the class
     * object together with the getter.
     */
    private static final synchronized void setHttpTransferRate(long timeIn)
    {
        if (timeIn > 1L)
            httpTransferRate = timeIn;
        else
            httpTransferRate = 1L;
    }

    /**
     * Returns the shared synchronized map itself rather than a copy, so entries changed through it
     * are seen by every handler and worker.
     */
    public static final Map getFsRequestTrace()
    {
        return fsRequestTrace;
    }

    public static final boolean isRDSEnabled()
    {
        return isRDSEnabled;
    }

    /**
     * Has no effect on the master, which the constructor already marks as enabled. On an RDS, this
     * is how authentication replies, DServerEnableMsg and DServerDisableMsg switch the flag.
     */
    public static final void setRDSEnabled(boolean isRDSEnabledIn)
    {
        if (!DsConfig.config.isMasterDS())
            isRDSEnabled = isRDSEnabledIn;
    }

    /**
     * Flag polled by serviceStart and set by serviceStop.
     */
    static boolean ntServiceDone = false;

    /**
     * Keeps the calling thread in a polling loop on ntServiceDone until serviceStop sets it.
     */
    public static final void serviceStart(String[] argsIn)
        throws InterruptedException
    {
        while (!ntServiceDone)
        {
        }
    }

    public static final void serviceStop()
    {
        ntServiceDone = true;
    }

    /**
     * Chooses the platform stop command from the config flag, or from the path separator when the
     * config is gone, then runs it. Exceptions from launching the command propagate; each caller
     * ignores them and calls System.exit(1) anyway.
     */
    private final void shutdownDServer()
        throws IOException, InterruptedException
    {
        boolean isWindows = false;
        if (DsConfig.config != null)
            isWindows = DsConfig.config.isRunOnWinOs();
        else
            isWindows = (File.separatorChar == '\\') ? true : false;

        if (isWindows)
            shutdownDServerNtService();
        else
            shutdownDServerLinuxDaemon();
    }

    /**
     * Launches the init script's stop action and then sleeps three seconds. Runtime.exec only
     * starts the process and does not wait for it to finish.
     */
    private final void shutdownDServerLinuxDaemon()
        throws IOException, InterruptedException
    {
        Runtime.getRuntime().exec("/etc/init.d/RDMdserver stop");
        Thread.sleep(3 * 1000);
    }

    /**
     * Stops the Windows service with net stop and sleeps three seconds, in the same way as the
     * Linux variant.
     */
    private final void shutdownDServerNtService()
        throws IOException, InterruptedException
    {
        Runtime.getRuntime().exec("net stop dserver");

        Thread.sleep(3 * 1000);
    }

    /**
     * Stops and then starts MTFTP with the current DsConfig.config, so a reset picks up the
     * reloaded settings.
     */
    private final void restartMtftpServer() throws DsException
    {
        // shutdown MTFTP
        MtftpServer.stopMtftpServer();

        // re-launch MTFTP
        MtftpServer.startMtftpServer(DsConfig.config);
    }

    private final void restartPxeServer() throws DsException{
        // shutdown PXE server
        PXEService.stopPxeServer();

        // re-launch PXE service
        PXEService.startPxeServer(DsConfig.config);
    }

    /**
     * These setters tolerate null because each component exists only in some roles. IPC runs only
     * on the master, and UdpToFsD only on some RDS set-ups, so reset can call all four toggles
     * unconditionally.
     */
    private final void setIpcGatewayActive(boolean activeIn)
        throws DsException
    {
        if (ipcGateway != null)
            ipcGateway.setActive(activeIn);
    }

    private final void setHttpDActive(boolean activeIn)
    {
        if (httpServer != null)
            httpServer.setActive(activeIn);
    }

    /**
     * Skips a null array as well as null entries, which covers the case where UdpD support was
     * disabled at start-up.
     */
    private final void setUdpDActive(boolean activeIn)
    {
        if (udpServer != null)
        {
            for (int i = 0; i < udpServer.length; i++)
            {
                if (udpServer[i] != null)
                    udpServer[i].setActive(activeIn);
            }
        }
    }

    private final void setUdpToFsDActive(boolean activeIn)
    {
        if (udpFsServer != null)
            udpFsServer.setActive(activeIn);
    }

    /**
     * Resets the listener's socket, then rebuilds the whole handler pool and starts a fresh HttpD
     * with the address and port from the reloaded config. reset calls it only when the address or
     * the port changed.
     */
    private final void resetHttpD()
        throws InterruptedException, IOException, DsException
    {
        httpServer.resetSocket();

        // re-launch HTTP server
        initializeHttpD();
    }

    /**
     * Re-resolves local addresses after an address change. When the count differs from the number
     * of running listeners, the array is discarded and initializeUdpD builds new listeners from
     * the fresh localIa. Otherwise listener i is rebound to address i with the fixed value 4012;
     * for example, two addresses becoming three rebuilds, while two becoming two rebinds in place.
     */
    private final void rebindUdpD() throws SocketException, DsException
    {
        try
        {
            localIa = getLocalInetAddress();
        }
        catch (UnknownHostException e)
        {
            DsLog.logger.error(e);
            throw new DsException("InetAddress is not resovled.");
        }
        catch (java.io.IOException e)
        {
            DsLog.logger.error(e);
            throw new DsException("InetAddress is not resovled.");
        }

        if (localIa.length < 1)
            throw new DsException("InetAddress is not resovled.");

        // if no. of NICs changed, restart UdpD server
        if (localIa.length != udpServer.length)
        {
            for (int i = 0; i < udpServer.length; i++)
                udpServer[i] = null;
            // udpServer is set to null before the call so that initializeUdpD allocates a new
            // array sized to the new localIa. localIa is already non-null, so the addresses are
            // not resolved a second time.
            udpServer = null;
            initializeUdpD();
        }
        else
        {
            // else rebind UdpD with new IP address
            for (int i = 0; i < localIa.length; i++)
                udpServer[i].bindIp(
                    localIa[i].getHostAddress().trim(),
                    4012);
        }
    }

    /**
     * Rebinds socket to UDP-to-FS server.  Called when the IP address of the DS changes.
     */
    private final void rebindUdpToFsD() throws SocketException, DsException
    {
        // Uses the config address, which reset has already reloaded, with the same fixed values as
        // initializeUdpToFsD.
        udpFsServer.bindIp(
            DsConfig.config.getIpAddress(),
            4013,
            4014);
    }

    /**
     * Builds a queue of the requested size and moves every envelope from the old queue into it
     * through removeAll and addEach, leaving the old queue drained.
     */
    private final DsMQ changeQueueCapacity(DsMQ queueIn, int queueSizeIn) throws InterruptedException
    {
        DsMQ queueOut = new DsMQ(queueSizeIn);
        DsMsgEnvelope[] envelope =
            (DsMsgEnvelope[]) queueIn.removeAll();
        queueOut.addEach(envelope);
        return queueOut;
    }

    /**
     * Updates local D-Server info in header
     *
     * @param queueIn
     * @param oldWorkIpAddressIn
     */
    private final void updateDsHeaderInQueue(
        DsMQ queueIn,
        String oldWorkIpAddressIn) throws InterruptedException
    {
        // An empty queue is left untouched. Otherwise every envelope is taken out and put back
        // into the same queue.
        if (queueIn.isEmpty())
            return;

        // Each envelope goes back after at most a header swap, so the queue keeps the same number
        // of envelopes.
        Object[] env = queueIn.removeAll();

        for (int i = 0; i < env.length; i++)
        {
            DsMsgEnvelope envelope = (DsMsgEnvelope) env[i];
            // The header values are read per envelope from the config that reset has already
            // reloaded, so they are the new hostname, working address and port.
            String thisHostname = DsConfig.config.getHostname().trim();
            String thisWorkIpAddress =
                DsConfig.config.getIpAddress().trim(); // new working IP address
            int thisHttpPort = DsConfig.config.getHttpPort();

            DsMsgHeader header = new DsMsgHeader(thisHostname, thisWorkIpAddress, thisHttpPort);

            // Only envelopes stamped with the old working address get the new header. The
            // comparison trims the stored address and ignores case, and envelopes addressed to
            // other servers keep their headers.
            if (envelope
                .getDsHeader()
                .getDsIpAddress()
                .trim()
                .equalsIgnoreCase(oldWorkIpAddressIn))
            {
                envelope.setDsHeader(header);
            }

            queueIn.add(envelope);
        }
    }

    /**
     * Updates the D-Server info in the headers of both working queues
     *
     * @param	oldWorkIpAddressIn		old working IP address
     */
    private final void updateQueue(String oldWorkIpAddressIn) throws InterruptedException
    {
        updateDsHeaderInQueue(uplinkQueue, oldWorkIpAddressIn);
        updateDsHeaderInQueue(downlinkQueue, oldWorkIpAddressIn);
    }

    /**
     * Applies a DsConfigChangeMsg. It deactivates the listeners, writes the new bean into the
     * config file and reloads DsConfig, rebinds HTTP and UDP only when the address or port
     * changed, and rewrites queued headers. It then restarts MTFTP and reactivates the listeners.
     * Success queues a DsConfigChangeAckMsg with value 1 to the MDS; any failure stops the server
     * and exits with status 1.
     */
    private final void reset(DsConfigBean configBeanIn)
    {
        boolean result = false;

        DsConfigBean oldDsConfigBean = null;

        // 		Use MDS to receive CHANGE_COMPLETE ack msg
        DsMsgHeader dsHeader =
            new DsMsgHeader(
                null,
                DsConfig.config.getMdsIpAddress(),
                new Integer(DsConfig.config.getMdsHttpPort()));

        // Captured before the reload, like the MDS header above, so the acknowledgement goes to
        // the MDS known before the change. These two values let the code detect an address or port
        // change afterwards.
        String oldWorkIpAddress = DsConfig.config.getIpAddress();
        int oldHttpPort = DsConfig.config.getHttpPort();

        try
        {
            // set inactive
            setIpcGatewayActive(false);
            setHttpDActive(false);
            setUdpDActive(false);
            setUdpToFsDActive(false);

            // When no config file path is known, the file update and reload are skipped and
            // oldDsConfigBean stays null. In that case only the MTFTP restart and the reactivation
            // run.
            String inputConfigFile = DsConfig.config.getConfigFile();

            if (DsConfig.config.getDebugFlag())
                DsLog.logger.debug("configFileInput: " + inputConfigFile);

            if (inputConfigFile != null)
            {
                if (DsConfig.config.getDebugFlag())
                    DsLog.logger.debug("update DServer.ini file");
                // The new values are written into the file first, so the reload below reads them
                // back from it.
                configBeanIn.updateProperties(inputConfigFile);

                if (DsConfig.config.getTraceFlag())
                    DsLog.logger.debug("[A] dsConfig.config: " + DsConfig.config);

                if (DsConfig.config.getTraceFlag())
                    DsLog.logger.debug("initialize a DsConfigBean object");
                DsConfig.config = null;
                // Rebuilds DsConfig.config from the file just written. Every config read after
                // this line sees the new values.
                DsConfig.initializeConfig(inputConfigFile, true);

                if (DsConfig.config.getTraceFlag())
                    DsLog.logger.debug("-- [B] dsConfig.config: " + DsConfig.config);

                // Records that a reload happened; its non-null value gates the rebinding block
                // below.
                oldDsConfigBean = new DsConfigBean(DsConfig.config);

                if (DsConfig.config.getTraceFlag())
                    DsLog.logger.debug("-- [C] dsConfig.config: " + DsConfig.config);

                if (DsConfig.config.getDebugFlag())
                    DsLog.logger.log("DServer.ini file updated.");
            }

            if (DsConfig.config.getDebugFlag())
                DsLog.logger.debug("rebind the new config");

            if (oldDsConfigBean != null)
            {
                //				 reset socket if config parameter changed
                if (!oldWorkIpAddress
                    .equalsIgnoreCase(DsConfigBean.config.getIpAddress())
                    || oldHttpPort != DsConfigBean.config.getHttpPort())
                {
                    // Any change of address or port needs a new HTTP socket. For example, a change
                    // of port only, from 80 to 8080, resets HTTP but leaves the UDP listeners
                    // bound where they were.
                    resetHttpD();
                }
                if (!oldWorkIpAddress
                    .equalsIgnoreCase(DsConfigBean.config.getIpAddress()))
                {
                    // restart Udpserver
                    if (udpServer != null)
                        rebindUdpD();
                    // Reached only on an address change, and each UDP component is rebound only if
                    // it exists.
                    if (udpFsServer != null)
                        rebindUdpToFsD();
                }

                // update queues
                if (DsConfig.config.getDebugFlag())
                    DsLog.logger.debug("update queues");

                // Queued envelopes still carry the old address in their DS header. The downlink
                // handler compares that header with the config address, so without this step they
                // would be treated as addressed to another server.
                if (!oldWorkIpAddress
                    .equalsIgnoreCase(DsConfigBean.config.getIpAddress()))
                    updateQueue(oldWorkIpAddress);
            }

            // restart MTFTP service
            if (DsConfig.config.getDebugFlag())
                DsLog.logger.debug("restart MTFTP service");
            // Runs on every reset, with or without a config file, so MTFTP always runs with the
            // current config.
            restartMtftpServer();

            if (DsConfig.config.getDebugFlag())
                DsLog.logger.debug("set active");
            // set active
            setIpcGatewayActive(true);
            setHttpDActive(true);
            setUdpDActive(true);
            setUdpToFsDActive(true);

            // Set only after every step has succeeded. The finally block reads it to choose
            // between the acknowledgement and shutdown.
            result = true;
        }
        catch (java.io.IOException ioe)
        {
            ioe.printStackTrace();
            DsLog.logger.error(ioe);
        }
        catch (InterruptedException ie)
        {
            ie.printStackTrace();
            DsLog.logger.error(ie);
        }
        catch (com.ibm.rdm.dserver.exception.ConfigFileException cfe)
        {
            cfe.printStackTrace();
            DsLog.logger.error(cfe);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            DsLog.logger.error(e);
        }
        finally
        {
            // new working queues are ready, send out CHANGE_COMPLETE ack msg
            if (result == true)
            { // all successful here
                // The acknowledgement travels through uplinkQueue, addressed with the MDS header
                // built at the start of reset.
                DsMsgEnvelope envelope =
                    new DsMsgEnvelope(
                        dsHeader,
                        new DsConfigChangeAckMsg(1));

                if (DsConfig.config.getDebugFlag())
                    DsLog.logger.debug("send CHANGE_COMPLETE ack:" + envelope);
                uplinkQueue.add(envelope);
            }
            else
            {
                // No half-applied configuration is kept running: any failure above leads to the
                // platform stop command and exit status 1.
                DsLog.logger.error("DServer fail to reset.  Shut down now!");

                try
                {
                    shutdownDServer();
                }
                catch (IOException err)
                {
                }
                catch (InterruptedException err)
                {
                }

                System.exit(1);

            } // $if ..
        }
    }

    /**
     * Gives other components access to the downlink queue so they can post envelopes for this
     * server.
     */
    public final DsMQ getDownlinkQueue()
    {
        return downlinkQueue;
    }

    private final void initFields()
    {
        waitTimeToFs = 60;
    }

    /**
     * Does all start-up in a fixed order: config from the single argument, logger, enabled flag,
     * queues and the WoL pool. The master- or RDS-specific parts follow, then HTTP, UDP, the trace
     * cleaner, MTFTP, PXE and stress support. Each service starts only when its config flag
     * enables it, and a failing service is stopped and its DsException rethrown to main.
     */
    private DServer(String argsIn[]) throws DsException
    {
        initFields();

        // Exactly one argument, the config file path, is accepted. Any other count prints a
        // localized error and exits.
        if (argsIn.length == 1)
        {
            try
            {
                DsConfig.initializeConfig(argsIn[0]);

            }
            catch (ConfigFileException cfe)
            {
                // Config errors go through logError because the regular logger does not exist yet
                // at this point.
                logError("D-Server configuration error: " + cfe.getMessage());
                System.exit(1);
            }
        }
        else
        {
            RdmDebug.error(resources.getResourceString("ERROR_INVALID_ARGUMENT"));
            exit(ABNORMAL_TERMINATION);
        }

        try
        {
            // The logger is created from the log file named in the config, so it must come after
            // the config has been loaded.
            DsLog.initializeLogger(DsConfig.config.getLogfile());
        }
        catch (java.io.IOException ioe)
        {
            RdmDebug.error(
                resources.getResourceString("ERROR_OPEN_LOGFILE")
                    + ioe.getMessage());
            exit(ABNORMAL_TERMINATION);
        }

        // The master and any server with authentication disabled start enabled, while an RDS waits
        // for the authentication reply. runDServer reads this flag to decide whether to send the
        // request.
        isRDSEnabled = (DsConfig.config.isMasterDS() || DsConfig.config.isRdsAuthenticationDisabled()) ?
            true : false;
        if (DsConfig.config.isRdsAuthenticationDisabled())
            RdmDebug.error("WARNING: intentionally skip RDS Authentication!");

        // 		initialize working queues
        initializeQueues();

        // instantiate idleWolRequestHandlerWorkers
        initializeWolRequestHandlerPool();

        // MDS-specific
        if (DsConfig.config.isMasterDS())
        {
            // On the master, the IPC gateway and the downlink multiplexer are created together.
            // When the IPC server is disabled, neither exists, and the main downlink handler logs
            // an error for envelopes meant for other servers.
            if (DsConfig.config.isMdsIpcServerEnabled())
            {
                // initialize ipcGateway
                try
                {
                    ipcGateway = IpcD.init(uplinkQueue, downlinkQueue);
                }
                catch (DsException e)
                {
                    if (ipcGateway != null)
                    {
                        try
                        {
                            ipcGateway.finalize();
                        }
                        catch (Throwable te)
                        {
                            throw new DsException("fail to clean up ipcGateway.");
                        }
                    }
                    RdmDebug.error(
                        resources.getResourceString("ERROR_INIT_IPCGATEWAY")
                            + e.getMessage());
                    // The original DsException is rethrown, so main logs it and exits.
                    throw e;
                }
                downlinkQueueMultiplexer = new DownlinkQueueMultiplexer();
            }
            else
                RdmDebug.error("WARNING: intentionally skip MDS IPC Server init!");
        }
        // RDS-specific
        else
        {
            // start HeartbeatThread
            if (!DsConfig.config.isRdsAuthenticationDisabled())
                initializeHeartbeater();

            // initializeFileServerSupport
            if (DsConfig.config.isMtftpServerEnabled())
                initializeFileServerSupport();
            else
            {
                // With MTFTP disabled, the UDP-to-FS server is started instead, but only when
                // authentication is enabled.
                if (!DsConfig.config.isRdsAuthenticationDisabled())
                    initializeUdpToFsD();
                RdmDebug.error("WARNING: intentionally skip initializeMtftpServer()!");
            }

            replicationQueue = new DsMQ(DsConfig.config.getQueueSize());
            // ReplicationHandler reads replicationQueue in its constructor, so the queue must
            // exist before the thread is created.
            ReplicationHandler replicationHandlerThread =
                new ReplicationHandler(this);
            replicationHandlerThread.setDaemon(true);
            replicationHandlerThread.start();
        }

        // 		initializeHttpD
        if (DsConfig.config.isHttpServerEnabled())
        {
            try
            {
                initializeHttpD();
            }
            catch (DsException e)
            {
                if (httpServer != null)
                {
                    try
                    {
                        httpServer.finalize();
                    }
                    catch (Throwable he)
                    {
                        throw new DsException("fail to clean up httpServer.");
                    }
                }
                throw e;
            }
        }
        else
            RdmDebug.error("WARNING: intentionally skip initializeHttpD()!");

        // 		 initializeUdpD
        if (DsConfig.config.isRdAgentSupportEnabled())
        {
            try
            {
                initializeUdpD();
            }
            catch (DsException e)
            {
                if (udpServer != null)
                {
                    for (int i = 0; i < udpServer.length; i++)
                    {
                        try
                        {
                            udpServer[i].finalize();
                        }
                        catch (Throwable ue)
                        {
                            throw new DsException("fail to clean up udpServer.");
                        }
                    }
                }
                throw e;
            }
        }
        else
            RdmDebug.error("WARNING: intentionally skip initializeUdpD()!");

        // Started in every role, and as a non-daemon thread because it inherits that setting from
        // the creating thread; it receives none of the queues.
        Thread clientTraceCleaner = new Thread(new ClientTraceCleaner()) ;
        clientTraceCleaner.setName("ClientTraceCleaner");
        clientTraceCleaner.start();

        // initializeMtftpServer
        if (DsConfig.config.isMtftpServerEnabled())
        {
            try
            {
                initializeMtftpServer();
            }
            catch (DsException e)
            {
                // Stops whatever part of MTFTP may have started before the failure, then rethrows
                // to main.
                MtftpServer.stopMtftpServer();
                throw e;
            }
        }
        else
            RdmDebug.error("WARNING: intentionally skip initializeMtftpServer()!");

        // initializePxeServer
        if (DsConfig.config.isPxeServerEnabled())
        {
            try
            {
                // The update listener starts only if the PXE server started without error. Either
                // failure stops the PXE server and rethrows.
                initializePxeServer();
                initializePxeUpdateListener();
            }
            catch (DsException e)
            {
                PXEService.stopPxeServer();
                throw e;
            }
        }
        else
            RdmDebug.error("WARNING: intentionally skip initializePxeServer()!");
        // Releases the localized messages once start-up is complete; nothing after this point in
        // the class looks them up.
        resources = null;

        // In stress runs, simulated traffic enters uplinkQueue with this server's header. The
        // downlink handler then sends its client replies through virtualUdpD.
        if (DsConfig.config.runStress())
            virtualUdpD =
                new VirtualUdpD(
                    uplinkQueue,
                    new DsMsgHeader(
                        DsConfig.config.getHostname(),
                        DsConfig.config.getIpAddress(),
                        DsConfig.config.getHttpPort()));
    }

    /**
     * Use it to multiplex downlink queue to separate RDS handler threads
     */
    public static class DownlinkQueueMultiplexer
    {
        /**
         * Maps each target address string, exactly as found in the envelope header and without
         * trimming, to its own queue. Entries are added once and never removed.
         */
        private HashMap rdsTrace = new HashMap();
        /**
         * Holds the queue chosen by the latest enqueue call.
         */
        private DsMQ rdsQueue;

        /**
         * Enqueue this envelope into the right RDS downlink queue.
         * @param	envelopeIn
         */
        public void enqueue(DsMsgEnvelope envelopeIn)
        {
            //				look up rdsTrace for the RDS in order to enqueue this envelope to its downlink queue
            String ipAddress = envelopeIn.getDsHeader().getDsIpAddress();
            if (DsConfig.config.getDebugFlag())
                DsLog.logger.debug("ipAddress: " + ipAddress);

            // For a known address, the envelope is appended to that address's queue, which already
            // has a handler thread. For a new address, the code creates the queue, registers it,
            // adds the envelope and starts one daemon handler. For example, two envelopes for host
            // A and one for host B give two queues and two extra threads.
            if (rdsTrace.containsKey(ipAddress))
            {
                rdsQueue = (DsMQ) rdsTrace.get(ipAddress);
                rdsQueue.add(envelopeIn);
            }
            else
            {
                //				add new RDS downlink queue to rdsTrace hash map table
                rdsQueue = new DsMQ(DsConfig.config.getQueueSize());
                rdsTrace.put(ipAddress, rdsQueue);
                rdsQueue.add(envelopeIn);
                if (DsConfig.config.getDebugFlag())
                    DsLog.logger.debug("spawnig a DownlinkQueueHandler thread for RDS");
                // The ':' plus address suffix in the thread name is what makes
                // DownlinkQueueHandler.run treat this thread as a per-address sender instead of
                // the main dispatcher.
                DownlinkQueueHandler downlinkQueueHandlerThread =
                    new DownlinkQueueHandler(rdsQueue, ipAddress);
                downlinkQueueHandlerThread.setDaemon(true);
                downlinkQueueHandlerThread.start();
            }
        }
    }

    /**
     * Single thread that drains uplinkQueue forever. On the master, each envelope goes to an idle
     * IpcSendHandler; on an RDS, it is serialized under the document root and announced to the MDS
     * by HTTP. Ordinary traffic moves only while the server is enabled, while authentication
     * requests are let through when disabled and retried on connect failure.
     */
    static class UplinkQueueHandler extends Thread
    {
        private DsMQ queue;
        private IpcD gateway;

        /**
         * True from construction until the first AuthenticationRequestMsg is handled while
         * disabled. While it is true, envelopes pass the send gate even though the server is not
         * yet enabled.
         */
        private boolean initPhase;

        public void run()
        {
            // Reused buffer for building file paths, cleared before each use.
            StringBuffer buff = new StringBuffer();

            while (true)
            {
                // Name of the file written for an envelope that has not yet been taken off the
                // queue. The next pass deletes that file before writing a new one.
                String cachedSerFile = null;
                DsMsgEnvelope envelope = null;
                try
                {
                    // Handling of an envelope ends with queue.remove(). Paths that continue
                    // without calling it leave the envelope for the next get, as in the
                    // connect-failure retry below.
                    while ((envelope = (DsMsgEnvelope) queue.get()) != null)
                    {
                        boolean isAuthenticationRequestMsgAndRDS = false;

                        if (DsConfig.config.getDebugFlag())
                            DsLog.logger.debug("envelope: " + envelope);

                        // An elapse time of -1 means no delay. Otherwise an authentication request
                        // is dropped once the server is enabled, or delayed 30 seconds while it is
                        // not. Any other envelope is delayed by its own elapse time in ms, so an
                        // elapse time of 2000 waits two seconds.
                        if (-1 != envelope.getElapseTime())
                        {
                            // 			RDS handle
                            if (envelope.getDsBody()[0]
                                instanceof AuthenticationRequestMsg)
                            {
                                // Once enabled, a pending authentication request is no longer
                                // needed, so it is taken off the queue without being sent.
                                if (DServer.isRDSEnabled())
                                {
                                    // drop authentication request and get from queue
                                    queue.remove();
                                    continue;
                                }
                                else
                                {
                                    // Lets this envelope through the gate below and ends the
                                    // initial phase, so later non-authentication envelopes wait
                                    // until the server is enabled.
                                    isAuthenticationRequestMsgAndRDS = true;
                                    initPhase = false;
                                    Thread.sleep(
                                        WAIT_TIME_FOR_RDS_AUTHENTICATION_RETRY); // 30 seconds
                                }
                            }
                            else
                                Thread.sleep(envelope.getElapseTime());

                        }

                        // Send gate: the server is enabled, the initial phase is on, or this is an
                        // authentication retry. An envelope that meets none of the three is
                        // neither sent nor removed.
                        if (DServer.isRDSEnabled()
                            || initPhase
                            || isAuthenticationRequestMsgAndRDS)
                        {

                            // On the master, the envelope is handed to an IPC worker taken from
                            // the idle pool and then removed from this queue.
                            if (DsConfig.config.isMasterDS())
                            {
                                // hand the envelope to an idle IpcSendHandler thread
                                if (DsConfig.config.getDebugFlag())
                                    DsLog.logger.debug(
                                        "DServer.main(): dequeue uplinkQueue from MDS");

                                ((IpcSendHandler) DServer.idleIpcSendHandlerWorkers.remove()).process(
                                    envelope);
                                queue.remove();
                            }
                            else
                            {
                                if (DsConfig.config.getDebugFlag())
                                    DsLog.logger.debug(
                                        "DServer.main(): [RDS] dequeue uplinkQueue from RDS");

                                // A leftover file from an attempt that did not complete is deleted
                                // first; a failed delete is only logged.
                                if (cachedSerFile != null)
                                {
                                    if (DsConfig.config.getTraceFlag())
                                        DsLog.logger.debug(
                                            "To delete cachedSerFile: " + cachedSerFile);
                                    if (!deleteSerFile(cachedSerFile))
                                        DsLog.logger.error(
                                            "Failed to delete file: " + cachedSerFile);
                                }

                                String rootDirName = DsConfig.config.getDocumentRoot();
                                // delete(0, capacity()) empties the buffer, because the capacity
                                // is never below the length and delete clamps its end index to the
                                // length.
                                buff.delete(0, buff.capacity());
                                // A random number below 10000 followed by the current time in ms
                                // forms the file name. For example, 4821 and a time of 1000 give
                                // local/http/48211000.ser, relative to the document root.
                                long messageId = (new Double(Math.random() * 10000.0).longValue());
                                // path relative to the document root, used in the URL
                                String serFilePath =
                                    buff
                                        .append("local/http")
                                        .append("/")
                                        .append(messageId)
                                        .append(System.currentTimeMillis())
                                        .append(SER_FILE_EXTENSION)
                                        .toString();
                                buff.delete(0, buff.capacity());
                                // The absolute name is the document root plus the relative path.
                                // The same relative path becomes the URL path in the HTTP command
                                // below.
                                String serFileName = buff.append(rootDirName).append("/").append(serFilePath).toString();
                                if (DsConfig.config.getDebugFlag())
                                    DsLog.logger.debug(
                                        "serFileName: " + serFileName); // NOT repository
                                cachedSerFile = serFileName;

                                //							Serialize DsMsgEnvelope object to local/ file
                                try
                                {
                                    if (DsConfig.config.getTraceFlag())
                                        DsLog.logger.debug(
                                            "DServer.main(): [RDS] serialize envelope object to "
                                                + serFileName);

                                    // One second is allowed before serializing when the target
                                    // cannot be written. File.canWrite is false for a file that
                                    // does not exist yet, which is the usual case for a freshly
                                    // generated name.
                                    if (!new File(serFileName).canWrite())
                                    {
                                        try
                                        {
                                            Thread.sleep(1000L);
                                        }
                                        catch (InterruptedException interrupted)
                                        {
                                        }
                                    }

                                    // Serialization errors are only logged, and the HTTP
                                    // announcement below still runs.
                                    Utils.serializeObject(envelope, serFileName);
                                }
                                catch (FileNotFoundException e)
                                {
                                    DsLog.logger.error(e);
                                }
                                catch (java.io.IOException e)
                                {
                                    DsLog.logger.error(e);
                                }

                                // 			send out HTTP request to MDS
                                try
                                {
                                    // The URL points back at this server's own HTTP port and at
                                    // the serialized file, with its size and timestamp read from
                                    // disk, so the MDS can fetch the envelope from here.
                                    DsHttpCommand httpCmd =
                                        new DsHttpCommand(
                                            2,
                                            DsConfig.config.getHostname(),
                                            1L,
                                            "http://"
                                                + DsConfig.config.getIpAddress()
                                                + ':'
                                                + DsConfig.config.getHttpPort()
                                                + '/'
                                                + serFilePath,
                                            (new DsFile(serFileName)).getFileSize(),
                                            (new DsFile(serFileName)).getTimestamp(),
                                            0L);
                                    if (DsConfig.config.getTraceFlag())
                                        DsLog.logger.debug(httpCmd.toString());
                                    String httpMsg = DServer.prepareHttpMsg(httpCmd);
                                    if (DsConfig.config.getTraceFlag())
                                        DsLog.logger.debug(httpMsg);
                                    // The MDS port is stored as text in the config and parsed
                                    // here. A malformed value is caught by the generic catch
                                    // below, which logs it, and the envelope is then removed.
                                    int httpPort =
                                        Integer
                                            .parseInt(
                                                DsConfig.config.getMdsHttpPort());
                                    if (DsConfig.config.getDebugFlag())
                                        DsLog.logger.debug(
                                            "DServer.main(): [RDS] send HTTP request to "
                                                + DsConfig.config.getMdsIpAddress()
                                                + ':'
                                                + httpPort);
                                    HttpUtils.sendHttpRequest(
                                        DsConfig.config.getMdsIpAddress(),
                                        httpPort,
                                        httpMsg);
                                }
                                catch (ConnectException ce)
                                {
                                    DsLog.logger.error(
                                        "destination is not available, continue");

                                    // 						keep the authentication request queued for a retry
                                    if (envelope.getDsBody() != null
                                        && envelope.getDsBody()[0]
                                            instanceof AuthenticationRequestMsg)
                                    {
                                        // The retry limit is one day, 86,400,000 ms, counted from
                                        // the envelope's start timestamp. Past it the request is
                                        // left to the unconditional remove below.
                                        if (envelope.getElapseTime()
                                            <= WAIT_TIME_FOR_RDS_AUTHENTICATION)// 1 day MAX
                                        {
                                            // Refreshes the elapse time from the start timestamp
                                            // and retries without removing the envelope. Because
                                            // the elapse time is no longer -1, the top of the loop
                                            // waits 30 seconds before the next attempt.
                                            envelope.setElapseTime(
                                                System.currentTimeMillis()
                                                    - envelope.getStartTimestamp());
                                            continue;
                                        }
                                        else
                                        {
                                            if (DsConfig.config.getDebugFlag())
                                                DsLog.logger.debug(
                                                    "Cannot contact Master D-Server.  Try again later.");
                                        }
                                    }
                                    else
                                    {
                                        if (DsConfig.config.getDebugFlag())
                                            DsLog.logger.debug(
                                                "Not AuthenticationRequestMsg type.");
                                    }
                                }
                                catch (Exception e)
                                {
                                    DsLog.logger.error(e);
                                }
                                // Reached after a successful send, a failure other than a refused
                                // connection, a refused connection for any other message type, or
                                // an authentication request past its one-day limit. The envelope
                                // is removed and the cached file name is cleared.
                                queue.remove();
                                cachedSerFile = null;
                            }
                        }
                    }
                }
                catch (InterruptedException ie)
                {
                    // An interruption is only logged; the outer loop then restarts with fresh
                    // local variables.
                    DsLog.logger.error(ie);
                }
            } // end of while
        }

        /**
         * Delete serialized file.
         *
         * @param         fileNameIn
         * @return        boolean indicates deletion success or not.
         */
        private final boolean deleteSerFile(String fileNameIn)
        {
            boolean retVal = false;
            DsFile serFile = new DsFile(fileNameIn);
            // A missing file also returns false, so the caller logs it as a failed delete.
            if (serFile.exists())
                retVal = serFile.delete();
            return retVal;
        }

        private final void initDefaults()
        {
            initPhase = true;
        }

        // Constructor
        UplinkQueueHandler(DServer dServerIn)
        {
            super("UplinkQueueHandler");

            initDefaults();

            queue = dServerIn.uplinkQueue;

            gateway = dServerIn.ipcGateway;
        }
    }

    /**
     * Drains replicationQueue and runs one HttpGetWorker per ReplicationInfo. It joins each worker
     * before starting the next, so downloads happen strictly one at a time, in the order of each
     * batch.
     */
    static class ReplicationHandler extends Thread
    {
        private DsMQ queue;
        private ReplicationInfo info;
        private HttpGetWorker wokerThread;

        private DServer theApp;

        public void run()
        {
            Object[] objArray = null;
            while (true)
            {
                objArray = null;
                try
                {

                    // Each removeAll call yields a batch of queued objects, which are cast to
                    // ReplicationInfo; null entries are skipped.
                    while ((objArray = queue.removeAll()) != null)
                    {
                        for (int i = 0; i < objArray.length; i++)
                        {
                            info = (ReplicationInfo) objArray[i];

                            if (info != null)
                            {
                                if (DsConfig.config.getPerformanceFlag())
                                    DsLog.logger.timeStamp4PerformanceMeasure("spawn out a HttpGetWorker thread for " + info.getFileName());
                                wokerThread = new HttpGetWorker(info);
                                wokerThread.start();
                                // join blocks this thread until the worker has finished the
                                // download and queued its acks.
                                wokerThread.join();
                            }
                        }
                    }
                }
                catch (InterruptedException ie)
                {
                }
            } // end of while
        }

        // Constructor
        ReplicationHandler(DServer dServerIn)
        {
            super("ReplicationHandler");

            theApp = dServerIn;

            queue = dServerIn.replicationQueue;
        }
    }

    /**
     * Plain holder for one replication job built by the downlink handler. It carries the source
     * URL on the MDS, the local target path, the repository-relative file name, the queue for
     * acks, the expected size and timestamp, and the header used to address the acks.
     */
    static class ReplicationInfo
    {
        private static final String LABEL = "ReplicationInfo ";
        String urlName;
        String localFileName;
        String fileName;
        DsMQ upQueue;
        long fileSize;
        long fileTS;
        DsMsgHeader header;

        /**
         * Used only in debug logs; the queue and the header are left out of the text.
         */
        public String toString()
        {
            StringBuffer returnValueBuffer = new StringBuffer(LABEL);
            returnValueBuffer.append("urlName = " + urlName + " ");
            returnValueBuffer.append("localFileName = " + localFileName + " ");
            returnValueBuffer.append("fileName = " + fileName + " ");
            returnValueBuffer.append("fileSize = " + fileSize + " ");
            returnValueBuffer.append("fileTS = " + fileTS + " ");

            return returnValueBuffer.toString();
        }

        public String getFileName()
        {
            return fileName;
        }

        public long getFileSize()
        {
            return fileSize;
        }

        public long getFileTS()
        {
            return fileTS;
        }

        public DsMsgHeader getHeader()
        {
            return header;
        }

        public String getLocalFileName()
        {
            return localFileName;
        }

        public DsMQ getUpQueue()
        {
            return upQueue;
        }

        public String getUrlName()
        {
            return urlName;
        }

        public ReplicationInfo(String urlNameIn, String localFileNameIn, String fileNameIn, DsMQ upQueueIn, long fileSizeIn, long fileTSIn, DsMsgHeader headerIn)
        {
            this.urlName = urlNameIn;
            this.localFileName = localFileNameIn;
            this.fileName = fileNameIn;
            this.upQueue = upQueueIn;
            this.fileSize = fileSizeIn;
            this.fileTS = fileTSIn;
            this.header = headerIn;
        }
    }

    /**
     * Runs in one of two roles, chosen by thread name. The main instance, named without ':',
     * drains downlinkQueue: it acts on envelopes for this server and passes those for other
     * servers to the multiplexer. Per-address instances, named with ':' and the address, serialize
     * each envelope and announce it by HTTP to the target, keeping it queued until a send
     * succeeds.
     */
    static class DownlinkQueueHandler extends Thread
    {
        private DsMQ queue;

        private DServer theApp;

        public void run()
        {
            // Reused buffer for building file paths, emptied before each use.
            StringBuffer buff = new StringBuffer();

            while (true)
            {
                DsMsgEnvelope envelope = null;

                // Kept across envelopes in the inner loop, so the file written for an envelope
                // whose send failed is deleted before the next attempt writes a fresh one.
                String cachedSerFile = null; // cached local file name

                try
                {
                    while ((envelope = (DsMsgEnvelope) queue.get()) != null)
                    {
                        //					critical section
                        synchronized (this)
                        {
                            if (DsConfig.config.getDebugFlag())
                                DsLog.logger.debug("envelope: " + envelope);
                            // A null header sends the envelope to the local branch below, as if it
                            // were addressed to this server.
                            DsMsgHeader dummyHeader = envelope.getDsHeader();

                            if (dummyHeader != null)
                            {
                                if (DsConfig.config.getDebugFlag())
                                {
                                    DsLog.logger.debug(
                                        "dsHeader: " + dummyHeader);
                                    DsLog.logger.debug(
                                        "dsHeader.getDsIpAddress(): " + dummyHeader.getDsIpAddress());
                                    DsLog.logger.debug(
                                        "theApp.getIpAddress(): " + DsConfig.config.getIpAddress());
                                    DsLog.logger.debug(
                                        "(dsHeader.getDsIpAddress()).equalsIgnoreCase(theApp.getIpAddress()): " + dummyHeader.getDsIpAddress().equalsIgnoreCase(DsConfig.config.getIpAddress()));
                                }
                                String dummyIP =
                                    DsConfig.config.getIpAddress().trim(); // mine
                                String compareIP = dummyHeader.getDsIpAddress().trim();
                                if (DsConfig.config.getTraceFlag())
                                {
                                    DsLog.logger.debug("thisIP: >" + dummyIP + '<');
                                    DsLog.logger.debug("destIP: >" + compareIP + '<');
                                    DsLog.logger.debug(
                                        "destIP.equalsIgnoreCase(thisIP): "
                                            + (compareIP.equalsIgnoreCase(dummyIP)));
                                }
                            }

                            //	envelope addressed to another D-Server
                            if (dummyHeader != null
                                && !(dummyHeader.getDsIpAddress().trim().equalsIgnoreCase(DsConfig.config.getIpAddress().trim())))
                            {
                                if (DsConfig.config.getDebugFlag())
                                {
                                    DsLog.logger.debug(
                                        "DServer.main(): dequeue downlinkQueue for RDS");
                                    DsLog.logger.debug(
                                        "Thread name: " + Thread.currentThread().getName());
                                }

                                // The thread name decides the role. For example,
                                // DownlinkQueueHandler contains no ':' and dispatches to the
                                // multiplexer, while DownlinkQueueHandler:A sends over HTTP to
                                // address A.
                                if (-1
                                    == Thread
                                        .currentThread()
                                        .getName()
                                        .indexOf(THREAD_NAME_SEPARATOR))
                                {
                                    //		main downlink handler: give the msg to the right RDS queue
                                    if (DServer.dserver.downlinkQueueMultiplexer
                                        != null)
                                    {
                                        // Only the main handler reaches the multiplexer, so
                                        // enqueue is always called from that one thread.
                                        DServer
                                            .dserver
                                            .downlinkQueueMultiplexer
                                            .enqueue(
                                                envelope);
                                        queue.remove();

                                    }
                                    else
                                        DsLog.logger.error(
                                            "Either it is not RDS, or downlinkQueueMultiplexer is not initialized");
                                }
                                else
                                {
                                    // per-RDS handler
                                    // delete cached serialized envelope object file
                                    if (cachedSerFile != null)
                                    {
                                        if (DsConfig.config.getDebugFlag())
                                            DsLog.logger.debug(
                                                "To delete cachedSerFile: "
                                                    + cachedSerFile);
                                        if (!deleteSerFile(cachedSerFile))
                                            DsLog.logger.error(
                                                "Failed to delete file: "
                                                    + cachedSerFile);
                                    }

                                    // Uses the same file naming as the uplink side: a random
                                    // number plus the current time, with the .ser extension, under
                                    // local/http.
                                    buff.delete(0, buff.capacity());
                                    //					 Serialize DsMsgEnvelope object to SER file
                                    String rootDirName =
                                        DsConfig.config.getDocumentRoot();
                                    long messageId = (new Double(Math.random() * 10000.0).longValue());
                                    // path relative to the document root, used in the URL
                                    String serFilePath =
                                        buff
                                            .append("local/http")
                                            .append("/")
                                            .append(messageId)
                                            .append(System.currentTimeMillis())
                                            .append(SER_FILE_EXTENSION)
                                            .toString();
                                    buff.delete(0, buff.capacity());
                                    String serFileName = buff.append(rootDirName).append("/").append(serFilePath).toString();
                                    if (DsConfig.config.getTraceFlag())
                                    {
                                        DsLog.logger.debug(
                                            "serFileName: " + serFileName);
                                        DsLog.logger.debug(
                                            "DServer.main(): [MDS] serialize envelope object to "
                                                + serFileName);
                                    }
                                    cachedSerFile = serFileName;
                                    try
                                    {
                                        //							allow a second before trying to write
                                        if (!new File(serFileName).canWrite())
                                        {
                                            try
                                            {
                                                Thread.sleep(1000L);
                                            }
                                            catch (InterruptedException interrupted)
                                            {
                                            }
                                        }

                                        Utils.serializeObject(envelope, serFileName);
                                    }
                                    catch (FileNotFoundException e)
                                    {
                                        DsLog.logger.error(e);
                                    }
                                    catch (java.io.IOException e)
                                    {
                                        DsLog.logger.error(e);
                                    }

                                    // The URL uses this server's own HTTP port, held here under
                                    // the name MDS_HTTP_PORT. The target address and port taken
                                    // from the envelope header decide where the request is sent.
                                    int MDS_HTTP_PORT = DsConfig.config.getHttpPort();
                                    String thisHostname = DsConfig.config.getHostname();
                                    String thisWorkIpAddress = DsConfig.config.getIpAddress();
                                    String destHostname = dummyHeader.getDsHostname();
                                    String destWorkIpAddress = dummyHeader.getDsIpAddress();
                                    int destHttpPort = dummyHeader.getHttpPort();

                                    // send out the HTTP command
                                    DsFile serFile = new DsFile(serFileName);
                                    DsHttpCommand httpCmd =
                                        new DsHttpCommand(
                                            2,
                                            thisHostname,
                                            1L,
                                            "http://"
                                                + thisWorkIpAddress
                                                + ':'
                                                + MDS_HTTP_PORT
                                                + '/'
                                                + serFilePath,
                                            serFile.getFileSize(),
                                            serFile.getTimestamp(),
                                            0L);
                                    if (DsConfig.config.getTraceFlag())
                                        DsLog.logger.debug(httpCmd.toString());
                                    String httpMsg = DServer.prepareHttpMsg(httpCmd);
                                    if (DsConfig.config.getTraceFlag())
                                        DsLog.logger.debug(httpMsg);
                                    try
                                    {
                                        if (DsConfig.config.getDebugFlag())
                                            DsLog.logger.log(
                                                "DServer.main(): [MDS] send HTTP request to "
                                                    + destWorkIpAddress
                                                    + ':'
                                                    + destHttpPort);
                                        // On success the envelope is removed and the file name
                                        // cleared. On ConnectException or any other failure
                                        // neither happens, so the envelope is tried again and its
                                        // old file is deleted first.
                                        HttpUtils.sendHttpRequest(
                                            destWorkIpAddress,
                                            destHttpPort,
                                            httpMsg);
                                        queue.remove();
                                        cachedSerFile = null;
                                    }
                                    catch (ConnectException ce)
                                    {
                                        DsLog.logger.error(
                                            "destination is not available, enqueue and continue.");
                                    }
                                    catch (Exception e)
                                    {
                                        DsLog.logger.error(e);
                                    }
                                }
                            }
                            else
                            { // envelope addressed to this D-Server

                                if (DsConfig.config.getDebugFlag())
                                    DsLog.logger.debug(
                                        "DServer.main(): dequeue downlinkQueue for this DS");
                                DsMsgBody[] envelopeBody = null;
                                //							check if this is Ds Message
                                envelopeBody = envelope.getDsBody();

                                // A DS body array carries control messages. Without one, the
                                // envelope carries a system message to be sent back to a client.
                                if (envelopeBody != null)
                                {
                                    if (DsConfig.config.getDebugFlag())
                                        DsLog.logger.debug(
                                            "DServer.main(): [DS] work on DsMsgBody");

                                    // Bodies are handled in array order and null entries are
                                    // skipped. The envelope is removed once after all of them,
                                    // except on the branches that end the process.
                                    for (int i = 0; i < envelopeBody.length; i++)
                                    {
                                        if (envelopeBody[i] == null)
                                            continue;

                                        // A wake-on-LAN request goes to a WolRequestHandler taken
                                        // from the idle pool with remove().
                                        if (envelopeBody[i]
                                                instanceof WakeOnLanMsg)
                                        {
                                            if (DsConfig
                                                .config
                                                .getDebugFlag())
                                                DsLog.logger.debug(
                                                    ((WakeOnLanMsg) envelopeBody[i])
                                                        .dbgString());
                                            if (DsConfig
                                                .config
                                                .getTraceFlag())
                                                DsLog.logger.log(
                                                    ((WakeOnLanMsg) envelopeBody[i])
                                                        .toString());

                                            ((WolRequestHandler) (DServer.dserver.idleWolRequestHandlerWorkers.remove())).process((WakeOnLanMsg) envelopeBody[i]);
                                        }
                                        else if (
                                            envelopeBody[i]
                                                instanceof ReplicateMsg)
                                        {
                                            if (DsConfig
                                                .config
                                                .getDebugFlag())
                                                DsLog.logger.debug(
                                                    ((ReplicateMsg) envelopeBody[i])
                                                        .dbgString());
                                            if (DsConfig
                                                .config
                                                .getTraceFlag())
                                                DsLog.logger.log(
                                                    ((ReplicateMsg) envelopeBody[i])
                                                        .toString());

                                            // The file name from the MDS, with backslashes
                                            // rectified on non-Windows hosts, is joined under
                                            // /repository/ in both the MDS URL and the local
                                            // document root.
                                            String dummyFileName =
                                                ((ReplicateMsg) envelopeBody[i])
                                                    .getFileName();
                                            if (!DsConfig
                                                .config
                                                .isRunOnWinOs())
                                                dummyFileName =
                                                Utils.rectifyBackslash(
                                                    dummyFileName);

                                            if (DsConfig.config.getDebugFlag())
                                                DsLog
                                                    .logger
                                                    .debug(
                                                    "[10/10] fileName: "
                                                        + dummyFileName);

                                            long dummyFileSize =
                                                ((ReplicateMsg) envelopeBody[i])
                                                    .getFileSize();
                                            long dummyFileTS =
                                                ((ReplicateMsg) envelopeBody[i])
                                                    .getFileTS();

                                            String urlName =
                                                "http://"
                                                    + DsConfig.config.getMdsIpAddress()
                                                    + ':'
                                                    + DsConfig.config.getMdsHttpPort()
                                                    + "/repository/"
                                                    + dummyFileName;
                                            if (DsConfig.config.getDebugFlag())
                                                DsLog.logger.debug(
                                                    "[10/10] urlName: " + urlName);
                                            String localFileName =
                                                DsConfig.config.getDocumentRoot()
                                                    + "/repository/"
                                                    + dummyFileName;
                                            if (DsConfig.config.getDebugFlag())
                                                DsLog.logger.debug(
                                                    "[10/10] localFileName: " + localFileName);

                                            // The canonical local path must lie strictly inside
                                            // documentRoot/repository. A name that climbs out with
                                            // .. fails the check; a status-4 ReplicateAckMsg is
                                            // then queued with the envelope's header, and this
                                            // body is skipped.
                                            if (!isWithinDirectory(
                                                new File(DsConfig.config.getDocumentRoot(), "repository"),
                                                new File(localFileName)))
                                            {
                                                DsLog.logger.error(
                                                    "Fail to replicate: " + dummyFileName
                                                        + " is outside of the repository");
                                                theApp.uplinkQueue.add(
                                                    new DsMsgEnvelope(
                                                        envelope.getDsHeader(),
                                                        new ReplicateAckMsg(dummyFileName, 4)));
                                                continue;
                                            }

                                            ReplicationInfo replicationInfo =
                                                new ReplicationInfo(urlName, localFileName, dummyFileName,
                                                    theApp.uplinkQueue, dummyFileSize, dummyFileTS,
                                                    envelope.getDsHeader());
                                            if (DsConfig.config.getDebugFlag())
                                                DsLog
                                                    .logger
                                                    .debug(
                                                    "[10/10] replication info: "
                                                        + replicationInfo
                                                            .toString());

                                            // The download itself happens later, on the
                                            // ReplicationHandler thread, so this handler does not
                                            // wait for it.
                                            theApp.replicationQueue.add(replicationInfo);
                                        }
                                        else if (
                                            envelopeBody[i]
                                                instanceof ReplicateRequestMsg)
                                        {
                                            if (DsConfig
                                                .config
                                                .getDebugFlag())
                                                DsLog.logger.debug(
                                                    ((ReplicateRequestMsg) envelopeBody[i])
                                                        .dbgString());
                                            if (DsConfig
                                                .config
                                                .getTraceFlag())
                                                DsLog.logger.log(
                                                    ((ReplicateRequestMsg) envelopeBody[i])
                                                        .toString());

                                            // update HashMap entry of fsRequestTrace
                                            int waitTime =
                                                ((ReplicateRequestMsg) envelopeBody[i])
                                                    .getWaitTime();
                                            String fileId =
                                                ((ReplicateRequestMsg) envelopeBody[i])
                                                    .getData();
                                            int err =
                                                ((ReplicateRequestMsg) envelopeBody[i])
                                                    .getResponseStatus();
                                            // Response statuses 888, 881 and 882 store -1 for the
                                            // file id, and any other status stores the reported
                                            // wait time. Either way, only ids already present in
                                            // fsRequestTrace are updated.
                                            if (err == 888
                                                || err == 881
                                                || err == 882)
                                            {
                                                if (DServer
                                                    .fsRequestTrace
                                                    .containsKey(fileId))
                                                {
                                                    DServer
                                                        .fsRequestTrace
                                                        .put(
                                                        fileId,
                                                        new Integer(-1));
                                                }
                                            }
                                            else
                                            {
                                                if (DServer
                                                    .fsRequestTrace
                                                    .containsKey(fileId))
                                                {
                                                    DServer
                                                        .fsRequestTrace
                                                        .put(
                                                        fileId,
                                                        new Integer(
                                                            waitTime));
                                                }
                                            }
                                        }
                                        else if (
                                            envelopeBody[i]
                                                instanceof AuthenticationRequestMsg)
                                        {
                                            AuthenticationRequestMsg authenticationAckMsg =
                                                (AuthenticationRequestMsg) envelopeBody[i];
                                            if (DsConfig
                                                .config
                                                .getDebugFlag())
                                                DsLog.logger.debug(
                                                    authenticationAckMsg.dbgString());
                                            if (DsConfig
                                                .config
                                                .getTraceFlag())
                                                DsLog.logger.log(
                                                    authenticationAckMsg.toString());
                                            // The version is checked first: a mismatch shuts the
                                            // server down, and only a match goes on to the
                                            // authenticated flag.
                                            boolean isValidMsg =
                                                authenticationAckMsg.isVersionMatch();

                                            if (isValidMsg)
                                            {
                                                boolean isAccepted =
                                                    authenticationAckMsg.isAuthenticated();
                                                if (isAccepted)
                                                {
                                                    DsLog.logger.log(
                                                        "Authentication "
                                                            + (isAccepted
                                                                ? "passed."
                                                                : "failed."));
                                                    // The flag is set before the notify, so woken
                                                    // threads see the new value. setRDSEnabled ignores
                                                    // the call on the master.
                                                    DServer.setRDSEnabled(isAccepted);

                                                    // notify all threads that are waiting on lockObject that the flag is changed
                                                    synchronized (DServer.lockObject)
                                                    {
                                                        DServer.lockObject.notifyAll();
                                                    }
                                                    DsLog.logger.log(
                                                        "D-Server is "
                                                            + (DServer.isRDSEnabled()
                                                                ? "enabled."
                                                                : "disabled."));
                                                    if (DsConfig
                                                        .config
                                                        .getPerformanceFlag())
                                                        DsLog
                                                            .logger
                                                            .timeStamp4PerformanceMeasure(
                                                            "\nD-Server is "
                                                                + (DServer
                                                                    .isRDSEnabled()
                                                                        ? "enabled.\n"
                                                                        : "disabled.\n"));
                                                }
                                                else
                                                { // rds not authenticated
                                                    // A rejected reply is retried by putting the same
                                                    // envelope back onto uplinkQueue with a refreshed
                                                    // elapse time, until that time exceeds one day. For
                                                    // example, an elapse time of 90,000 ms re-queues the
                                                    // request, while 90,000,000 ms only logs and queues
                                                    // nothing.
                                                    if (envelope.getElapseTime()
                                                        > WAIT_TIME_FOR_RDS_AUTHENTICATION)
                                                    {
                                                        if (DsConfig
                                                            .config
                                                            .getDebugFlag())
                                                        {
                                                            DsLog.logger.debug(
                                                                "DServer authentication time out.  Try again later.");
                                                            DsLog.logger.debug("D-Server is " + (DServer.isRDSEnabled() ? "enabled." : "disabled."));
                                                        }
                                                    }
                                                    else
                                                    {
                                                        if (DsConfig.config.getTraceFlag())
                                                            DsLog.logger.log("D-Server re-tries authentication request.");
                                                        // elapsed time
                                                        envelope.setElapseTime(
                                                            System.currentTimeMillis()
                                                                - envelope.getStartTimestamp());
                                                        theApp.uplinkQueue.add(envelope);
                                                    }
                                                } // $if (authenticationAckMsg.isAuthenticated()) :END

                                            }
                                            else
                                            { // version mismatch
                                                DsLog.logger.error(
                                                    "Version incompatible with RDM Server!");
                                                DsLog.logger.error("D-Server is shutting down now!");
                                                try
                                                {
                                                    // Shutdown errors are ignored because the process
                                                    // exits with status 1 right after.
                                                    theApp.shutdownDServer();
                                                }
                                                catch (IOException ioe)
                                                {
                                                }
                                                catch (InterruptedException ie)
                                                {
                                                }
                                                System.exit(1);
                                            } // $if ..
                                        }
                                        else if (
                                            envelopeBody[i]
                                                instanceof DeleteFileMsg)
                                        {

                                            DeleteFileMsg deleteFileMsg =
                                                (DeleteFileMsg) envelopeBody[i];
                                            if (DsConfig
                                                .config
                                                .getDebugFlag())
                                                DsLog.logger.debug(
                                                    deleteFileMsg.dbgString());
                                            if (DsConfig
                                                .config
                                                .getTraceFlag())
                                                DsLog.logger.log(deleteFileMsg.toString());

                                            // Each name is resolved under the document root and
                                            // answered with its own DeleteFileAckMsg. The status
                                            // is 2 when the file is outside the root or not
                                            // deleted, 3 when it is missing, 4 when it is still
                                            // unreadable after a second, and 1 when it is deleted.
                                            String[] toBeDeletedFileList = deleteFileMsg.getFileName();
                                            File toBeDeletedFile = null;
                                            String localFileName = null;
                                            DeleteFileAckMsg ack = null;
                                            DsMsgEnvelope ackEnvelope = null;

                                            for (int fileIndex = 0; fileIndex < toBeDeletedFileList.length; fileIndex++)
                                            {
                                                localFileName =
                                                    new StringBuffer()
                                                        .append(DsConfig.config.getDocumentRoot())
                                                        .append('/')
                                                        .append(toBeDeletedFileList[fileIndex])
                                                        .toString();
                                                if (DsConfig.config.getDebugFlag())
                                                    DsLog
                                                        .logger
                                                        .debug(
                                                        "localFileName: "
                                                            + localFileName);

                                                toBeDeletedFile = new File(localFileName);

                                                // Uses the same canonical containment test as
                                                // replication, but against the document root itself.
                                                // A name that resolves to the root itself is
                                                // rejected, because the path must be longer than the
                                                // root.
                                                if (!isWithinDirectory(
                                                    new File(DsConfig.config.getDocumentRoot()),
                                                    toBeDeletedFile))
                                                {
                                                    DsLog.logger.error("ERROR: " + toBeDeletedFileList[fileIndex] + " NOT DELETED");
                                                    ackEnvelope =
                                                        new DsMsgEnvelope(
                                                            new DsMsgHeader(
                                                                null,
                                                                DsConfig.config.getMdsIpAddress(),
                                                                new Integer(DsConfig.config.getMdsHttpPort()).intValue()),
                                                            new DeleteFileAckMsg(toBeDeletedFileList[fileIndex], 2));
                                                    theApp.uplinkQueue.add(ackEnvelope);
                                                    continue;
                                                }

                                                if (!toBeDeletedFile.exists())
                                                {
                                                    ackEnvelope =
                                                        new DsMsgEnvelope(
                                                            new DsMsgHeader(
                                                                null,
                                                                DsConfig.config.getMdsIpAddress(),
                                                                new Integer(DsConfig.config.getMdsHttpPort()).intValue()),
                                                            new DeleteFileAckMsg(toBeDeletedFileList[fileIndex], 3));
                                                    theApp.uplinkQueue.add(ackEnvelope);
                                                    continue;
                                                }
                                                else if (toBeDeletedFile.isDirectory())
                                                {
                                                    // Directories are handled only on an RDS, and on the
                                                    // master no ack is queued for a directory. Names
                                                    // beginning with temp are removed recursively, other
                                                    // directories only when empty, and anything else
                                                    // gets status 2.
                                                    if (!DsConfig.config.isMasterDS())
                                                    {
                                                        //	RDS side: delete dir
                                                        if (toBeDeletedFileList[fileIndex].startsWith("temp"))
                                                        {
                                                            //		must delete recursively, otherwise dir not empty errors
                                                            DsFile.deleteDirectoryRecursively(toBeDeletedFile);
                                                            ack =
                                                                new DeleteFileAckMsg(
                                                                    toBeDeletedFileList[fileIndex],
                                                                    1);
                                                            ackEnvelope =
                                                                new DsMsgEnvelope(
                                                                    new DsMsgHeader(
                                                                        null,
                                                                        DsConfig.config.getMdsIpAddress(),
                                                                        new Integer(DsConfig.config.getMdsHttpPort()).intValue()),
                                                                    ack);

                                                        }
                                                        else if (isEmptyDirectory(toBeDeletedFile))
                                                        {
                                                            DsLog.logger.debug(
                                                                "[d12231] empty directory: "
                                                                    + toBeDeletedFile.getName());
                                                            toBeDeletedFile.delete();
                                                            ack =
                                                                new DeleteFileAckMsg(
                                                                    toBeDeletedFileList[fileIndex],
                                                                    1);
                                                            ackEnvelope =
                                                                new DsMsgEnvelope(
                                                                    new DsMsgHeader(
                                                                        null,
                                                                        DsConfig.config.getMdsIpAddress(),
                                                                        new Integer(DsConfig.config.getMdsHttpPort()).intValue()),
                                                                    ack);
                                                        }
                                                        else
                                                        {
                                                            DsLog.logger.error("ERROR: " + toBeDeletedFileList[fileIndex] + " NOT DELETED");
                                                            ack =
                                                                new DeleteFileAckMsg(
                                                                    toBeDeletedFileList[fileIndex],
                                                                    2);
                                                            ackEnvelope =
                                                                new DsMsgEnvelope(
                                                                    new DsMsgHeader(
                                                                        null,
                                                                        DsConfig.config.getMdsIpAddress(),
                                                                        new Integer(DsConfig.config.getMdsHttpPort()).intValue()),
                                                                    ack);
                                                        }
                                                        theApp.uplinkQueue.add(ackEnvelope);
                                                    }
                                                }
                                                else
                                                { // an ordinary file
                                                    // wait for a second if you cannot access to this file
                                                    if (!toBeDeletedFile.canRead())
                                                    {
                                                        // A one-second grace period for a file that is
                                                        // briefly unreadable; the check is then repeated
                                                        // once.
                                                        Thread.sleep(1000);
                                                    }

                                                    // if you cannot access still, reply back with an ack message
                                                    if (!toBeDeletedFile.canRead())
                                                    {
                                                        ack =
                                                            new DeleteFileAckMsg(
                                                                toBeDeletedFileList[fileIndex],
                                                                4);
                                                        ackEnvelope =
                                                            new DsMsgEnvelope(
                                                                new DsMsgHeader(
                                                                    null,
                                                                    DsConfig.config.getMdsIpAddress(),
                                                                    new Integer(DsConfig.config.getMdsHttpPort()).intValue()),
                                                                ack);
                                                        theApp.uplinkQueue.add(ackEnvelope);
                                                    }
                                                    else if (toBeDeletedFile.delete())
                                                    {
                                                        if (DsConfig.config.getDebugFlag())
                                                            DsLog.logger.debug(toBeDeletedFileList[fileIndex] + " DELETED");
                                                        ack =
                                                            new DeleteFileAckMsg(
                                                                toBeDeletedFileList[fileIndex],
                                                                1);
                                                        ackEnvelope =
                                                            new DsMsgEnvelope(
                                                                new DsMsgHeader(null,
                                                                    DsConfig.config.getMdsIpAddress(),
                                                                    new Integer(DsConfig.config.getMdsHttpPort()).intValue()),
                                                                ack);
                                                        theApp.uplinkQueue.add(ackEnvelope);
                                                    }
                                                    else
                                                    {
                                                        DsLog.logger.error("ERROR: " + toBeDeletedFileList[fileIndex] + " NOT DELETED");
                                                        ack =
                                                            new DeleteFileAckMsg(
                                                                toBeDeletedFileList[fileIndex],
                                                                2);
                                                        ackEnvelope =
                                                            new DsMsgEnvelope(
                                                                new DsMsgHeader(null,
                                                                    DsConfig.config.getMdsIpAddress(),
                                                                    new Integer(DsConfig.config.getMdsHttpPort()).intValue()),
                                                                ack);
                                                        theApp.uplinkQueue.add(ackEnvelope);
                                                    }
                                                }
                                            }
                                            ack = null;
                                            ackEnvelope = null;
                                        }
                                        else if (
                                            envelopeBody[i]
                                                instanceof DsConfigChangeMsg)
                                        {
                                            DsConfigChangeMsg configChangeMsg =
                                                (DsConfigChangeMsg) envelopeBody[i];
                                            if (DsConfig
                                                .config
                                                .getDebugFlag())
                                                DsLog.logger.debug(
                                                    configChangeMsg.dbgString());
                                            if (DsConfig
                                                .config
                                                .getTraceFlag())
                                                DsLog.logger.log(
                                                    configChangeMsg.toString());

                                            DsConfigBean newConfig =
                                                configChangeMsg.getDsConfigBean();

                                            // The condition reduces to master or enabled, so a
                                            // reset runs on the master or on an enabled RDS, and a
                                            // disabled RDS drops the message.
                                            if ((!DsConfig.config.isMasterDS()
                                                && DServer.isRDSEnabled())
                                                || DsConfig.config.isMasterDS())
                                            {
                                                // D-Server reset
                                                DServer.dserver.reset(newConfig);
                                            }
                                            else
                                            {
                                                if (DsConfig
                                                    .config
                                                    .getTraceFlag())
                                                    DsLog.logger.log(
                                                        "Drop inappropriate DsConfigChangeMsg.");
                                            }
                                        }
                                        else if (
                                            envelopeBody[i]
                                                instanceof DServerShutdownMsg)
                                        {
                                            DServerShutdownMsg serverShutdownMsg =
                                                (DServerShutdownMsg) envelopeBody[i];
                                            if (DsConfig
                                                .config
                                                .getDebugFlag())
                                                DsLog.logger.debug(
                                                    serverShutdownMsg.dbgString());
                                            if (DsConfig
                                                .config
                                                .getTraceFlag())
                                                DsLog.logger.log(
                                                    serverShutdownMsg.toString());

                                            // Shutdown always exits with status 1, even when the
                                            // stop command was launched successfully.
                                            DsLog.logger.error("DServer shuts down now!");
                                            try
                                            {
                                                theApp.shutdownDServer();
                                            }
                                            catch (IOException ioe)
                                            {
                                            }
                                            catch (InterruptedException ie)
                                            {
                                            }
                                            System.exit(1);

                                        }
                                        else if (
                                            envelopeBody[i]
                                                instanceof DServerEnableMsg)
                                        {
                                            DServerEnableMsg serverEnableMsg =
                                                (DServerEnableMsg) envelopeBody[i];

                                            if (DsConfig
                                                .config
                                                .getDebugFlag())
                                                DsLog.logger.debug(
                                                    serverEnableMsg.dbgString());
                                            if (DsConfig
                                                .config
                                                .getTraceFlag())
                                                DsLog.logger.log(
                                                    serverEnableMsg.toString());

                                            // set RDS enabled
                                            DsLog.logger.log("DServer enables now!");
                                            // Enabling mirrors a successful authentication: the
                                            // flag is set, then the threads waiting on lockObject
                                            // are woken. The disable branch below only clears the
                                            // flag and notifies no one.
                                            DServer.setRDSEnabled(true);

                                            // notify all threads that are waiting on lockObject that the flag is changed
                                            synchronized (DServer.lockObject)
                                            {
                                                DServer.lockObject.notifyAll();
                                            }
                                        }
                                        else if (
                                            envelopeBody[i]
                                                instanceof DServerDisableMsg)
                                        {
                                            DServerDisableMsg serverDisableMsg =
                                                (DServerDisableMsg) envelopeBody[i];
                                            if (DsConfig
                                                .config
                                                .getDebugFlag())
                                                DsLog.logger.debug(
                                                    serverDisableMsg.dbgString());
                                            if (DsConfig
                                                .config
                                                .getTraceFlag())
                                                DsLog.logger.log(
                                                    serverDisableMsg.toString());

                                            // set RDS disabled
                                            DsLog.logger.log("DServer disables now!");
                                            DServer.setRDSEnabled(false);
                                        }
                                        else
                                        {
                                            DsLog.logger.error("Unrecognized Ds Message Body");
                                        }
                                    }
                                    queue.remove();
                                }
                                else
                                {
                                    //	SysMsgBody
                                    if (DsConfig.config.getDebugFlag())
                                        DsLog.logger.debug(
                                            "DServer.main(): [DS] work on SysMsgBody");

                                    SysMsgHeader sysMsgHeader = null;
                                    SysMsgBody sysMsgBody = null;
                                    // The system header and body are read from the envelope. Both
                                    // must be present for a datagram to be sent; otherwise an
                                    // error is logged. The envelope is removed either way.
                                    sysMsgHeader = envelope.getSysHeader();
                                    sysMsgBody = envelope.getSysBody();

                                    if (DsConfig.config.getDebugFlag())
                                    {
                                        DsLog.logger.debug(
                                            sysMsgHeader.dbgString() + ", ");
                                        DsLog.logger.debug(sysMsgBody.dbgString());
                                    }
                                    if (DsConfig.config.getTraceFlag())
                                    {
                                        DsLog.logger.log(
                                            sysMsgHeader.toString() + ", ");
                                        DsLog.logger.log(sysMsgBody.toString());
                                    }

                                    if (sysMsgHeader != null && sysMsgBody != null)
                                    {
                                        try
                                        {
                                            if (DsConfig
                                                .config
                                                .getPerformanceFlag())
                                                DsLog.logger.timeStamp4PerformanceMeasure(
                                                    "UDP datagram prepared for client: "
                                                        + sysMsgHeader
                                                            .getClientIpAddress()
                                                        + '/'
                                                        + sysMsgHeader
                                                            .getClientMacAddress());

                                            // Stress mode routes replies through virtualUdpD and
                                            // does nothing when that object was not created.
                                            if (DsConfig.config.runStress())
                                            {
                                                if (DServer.virtualUdpD != null)
                                                    DServer.virtualUdpD.sendClientDatagram(sysMsgHeader, sysMsgBody);
                                            }
                                            else
                                                sendClientDatagram(
                                                    sysMsgHeader,
                                                    sysMsgBody);
                                        }
                                        catch (UnknownHostException uhe)
                                        {
                                            DsLog.logger.error(uhe);
                                        }
                                        catch (java.io.IOException ioe)
                                        {
                                            DsLog.logger.error(ioe);
                                        }

                                    }
                                    else
                                    {
                                        DsLog.logger.error(
                                            "Error: sysHeader: "
                                                + sysMsgHeader
                                                + ", sysBody"
                                                + sysMsgBody);
                                    }
                                    queue.remove();
                                }
                            }

                        } // end of synch
                    }
                }
                catch (InterruptedException ie)
                {
                    // An interruption is logged, and the outer loop re-enters with a fresh
                    // cachedSerFile, forgetting any pending file name.
                    DsLog.logger.error(ie);
                } // catch end
            } // end of while (true) {}
        }

        /**
         * Delete serialized file.
         *
         * @param         fileNameIn
         * @return        boolean indicates deletion success or not.
         */
        private final boolean deleteSerFile(String fileNameIn)
        {
            boolean retVal = false;
            DsFile serFile = new DsFile(fileNameIn);
            // Works like the uplink version: a missing file returns false.
            if (serFile.exists())
                retVal = serFile.delete();
            return retVal;
        }

        /**
         * Send datagram back to client
         * @param	sysHeaderIn
         * @param	sysBodyIn
         */
        private final void sendClientDatagram(
            SysMsgHeader sysHeaderIn,
            SysMsgBody sysBodyIn)
            throws UnknownHostException, java.io.IOException
        {
            // The header's DS address selects the replying listener. Every UdpD whose bound
            // address matches, ignoring case, logs the client trace and sends the same packet;
            // with no match, nothing is sent and no error is raised.
            String workIpStr = sysHeaderIn.getDsIpAddress();
            // The packet targets the client's address with the fixed value 4012, the same value
            // the listeners were created with.
            DatagramPacket packet =
                UdpD.prepareDatagramPacketForClient(sysHeaderIn.getClientIpAddress(), 4012, sysHeaderIn, sysBodyIn);
            for (int i = 0; i < theApp.udpServer.length; i++)
            {
                if (theApp
                    .udpServer[i]
                    .getIpAddress()
                    .equalsIgnoreCase(workIpStr))
                {
                    UdpD.logClientTrace(sysHeaderIn.getClientMacAddress(), sysHeaderIn.getSrcXid(), packet);
                    theApp.udpServer[i].sendToClient(packet, sysHeaderIn.getClientIpAddress());
                }
            }
        }

        /**
         * Tells whether the given file lies below the given base directory.
         *
         * @return        true if the file is located inside the base directory
         */
        private final boolean isWithinDirectory(File baseDirIn, File fileIn)
        {
            try
            {
                // Canonical paths resolve . and .. segments, and symbolic links where the platform
                // supports them, before the comparison.
                String base = baseDirIn.getCanonicalPath();
                String path = fileIn.getCanonicalPath();
                // The trailing separator keeps sibling names out: with base /data/repo, the path
                // /data/repository/x does not start with /data/repo/. The length test then rejects
                // the base directory itself.
                if (!base.endsWith(File.separator))
                    base = base + File.separator;
                return path.startsWith(base) && path.length() > base.length();
            }
            catch (IOException e)
            {
                // Any failure to canonicalize counts as outside, so the caller refuses the file.
                return false;
            }
        }

        /**
         * Tells whether the given directory has no entries.
         *
         * @return        true if the directory is empty
         */
        private final boolean isEmptyDirectory(File theDirectoryIn)
        {
            boolean retVal = false;
            File[] files;
            // A non-directory argument raises IllegalArgumentException. A null result from
            // listFiles, which signals an I/O error, yields false.
            if (!theDirectoryIn.isDirectory())
                throw new IllegalArgumentException();

            if ((files = theDirectoryIn.listFiles()) != null)
                if (files.length == 0)
                    retVal = true;

            return retVal;
        }

        //- constructors
        DownlinkQueueHandler(DServer dServerIn)
        {
            // The name without ':' marks the main dispatcher. This constructor also binds the
            // instance to downlinkQueue and to the server object.
            super("DownlinkQueueHandler");

            theApp = dServerIn;
            queue = dServerIn.downlinkQueue;
        }

        //		for RDS
        DownlinkQueueHandler(DsMQ queueIn, String hostIdIn)
        {
            // The ':' plus address suffix selects the sender role in run, and the queue is the one
            // the multiplexer created for that address.
            super("DownlinkQueueHandler" + THREAD_NAME_SEPARATOR + hostIdIn);
            queue = queueIn;
        }
    }

    /**
     * Downloads one file from the MDS into a temp file next to its target, checks the size, stamps
     * the expected timestamp and renames the file into place. Along the way it posts
     * ReplicateAckMsg envelopes to the ack queue and keeps fsRequestTrace current. The download is
     * skipped when a local file with the same size and timestamp already exists.
     */
    static class HttpGetWorker extends Thread
    {
        /**
         * Suffix for the download target; for example, repository/a.img is downloaded to
         * repository/a.img_temp before the rename.
         */
        private static final String TEMP_EXT = "_temp";

        private String urlName;
        private String localFileName;
        private String localTempFileName;
        private String fileName;

        private DsMQ queue;
        private DsMsgEnvelope ack;
        private DsMsgHeader header;
        private DsFile thisFile;
        private DsFile tempFile;
        private long fileSize;
        private long fileTS;
        // performance analysis
        private long replicateStartTime;
        private long replicateCompleteTime;
        private long replicateElapseTime;

        //-- Methods
        //		download from the MDS HTTP server
        public void run()
        {
            if (DsConfig.config.getPerformanceFlag())
                DsLog.logger.timeStamp4PerformanceMeasure("-> HttpGetWorker on: " + fileName);

            try
            {
                if (DsConfig.config.getDebugFlag())
                {
                    DsLog.logger.debug("DServer.getFsRequestTrace().size(): " + DServer.getFsRequestTrace().size());
                    String fileNameA = null;
                    int waitTime = 0;
                    for (Iterator iter = DServer.getFsRequestTrace().keySet().iterator(); iter.hasNext();)
                    {
                        fileNameA = (String) iter.next();
                        waitTime = ((Integer) DServer.getFsRequestTrace().get(fileNameA)).intValue();
                        DsLog.logger.debug("[" + fileNameA + ", " + waitTime + ']');
                    }
                }

                //			send accepted ack
                ack =
                    new DsMsgEnvelope(
                        header,
                        new ReplicateAckMsg(
                            fileName,
                            1));
                // The first ack, status 1, is queued before any work, so the requester learns of
                // acceptance even if the download later fails.
                queue.add(ack);

                // 				update HashMap entry of fsRequestTrace
                int waitTime = getEstimatedWaitTime();
                // The estimated wait is stored only for a file that is already being tracked.
                if (DServer.fsRequestTrace.containsKey(fileName))
                    DServer.fsRequestTrace.put(fileName, new Integer(waitTime));
                if (DsConfig.config.getDebugFlag())
                {
                    DsLog.logger.debug("update the entry of " + fileName + " in fsRequestTrace hashmap with waitime: " + waitTime);
                    if (DServer.fsRequestTrace.get(fileName) != null)
                        DsLog.logger.debug(
                            "check out wait time: " + ((Integer) DServer.fsRequestTrace.get(fileName)).intValue());
                }

                replicateStartTime = System.currentTimeMillis();

                // A download is needed when the local file is missing or differs in size or
                // timestamp. Otherwise a status-2 ack is sent straight away.
                if ((!thisFile.exists())
                    || (thisFile.length() != fileSize)
                    || (!thisFile.sameTimestamp(fileTS)))
                {

                    DsFile localFile = new DsFile(localTempFileName);

                    //	create parent dirs
                    if (!localFile.createDirs())
                    {
                        DsLog.logger.error(
                            "HttpGetWorker:: fileName: " + fileName);
                    }

                    //		check disk free space
                    if (Utils.getFreeDiskspace(localFile.getDirName())
                        > fileSize)
                    {
                        // The download runs only when free space in the target directory exceeds
                        // the expected size. It writes to the temp name, so an incomplete file
                        // never takes the final name.
                        HttpUtils.getURL(urlName, localTempFileName);
                        if (DsConfig
                            .config
                            .getPerformanceFlag())
                            DsLog.logger.timeStamp4PerformanceMeasure(
                                "-- HttpGetWorker done on: "
                                    + localTempFileName);

                        // wait until the downloaded file becomes readable
                        int cnt = 0;
                        // Polls readability up to 60000 times with a 1 ms sleep, at least a minute
                        // in total, before taking the error path.
                        while (!tempFile.canRead() && cnt < 60000)
                        {
                            Thread.sleep(WAIT_TIME_TO_RETRIEVE_FILE);
                            cnt++;
                        }

                        if (tempFile.canRead())
                        {
                            // An exact size match is required. The timestamp is then set to the
                            // MDS value, so a later request for the same unchanged file takes the
                            // skip branch.
                            if (tempFile.getFileSize() == fileSize)
                            {
                                tempFile.touchFile(fileTS);

                                if (DsConfig.config.getDebugFlag())
                                    DsLog.logger.debug(
                                        "Replicate done.\n"
                                            + localTempFileName);
                                // A failed rename marks the entry -1, queues status 4 and returns
                                // at once, skipping the timing and the debug listing at the end of
                                // the method.
                                if (!tempFile.renameFile(thisFile))
                                {
                                    DsLog.logger.error(
                                        "Rename failed: from "
                                            + localTempFileName
                                            + " to "
                                            + localFileName);
                                    DServer.fsRequestTrace.put(fileName, new Integer(-1));
                                    ack =
                                        new DsMsgEnvelope(
                                            header,
                                            new ReplicateAckMsg(fileName, 4));
                                    queue.add(ack);
                                    return;
                                }
                                // 				update HashMap entry of fsRequestTrace
                                DServer.fsRequestTrace.remove(fileName);
                                if (DsConfig.config.getDebugFlag())
                                {
                                    DsLog.logger.debug(
                                        "remove the entry of "
                                            + fileName
                                            + " from fsRequestTrace");
                                    DsLog.logger.debug(
                                        "Rename done: from "
                                            + localTempFileName
                                            + " to "
                                            + localFileName);
                                }

                                //			send done ack
                                ack =
                                    new DsMsgEnvelope(
                                        header,
                                        new ReplicateAckMsg(fileName, 2));
                                // On success the file's entry has just been removed from
                                // fsRequestTrace, and status 2 is queued.
                                queue.add(ack);

                                // performance analysis
                                replicateElapseTime =
                                    replicateCompleteTime - replicateStartTime;
                                if (replicateElapseTime > 0x00)
                                {
                                    DServer.setHttpTransferRate(
                                        new Long(fileTS / replicateElapseTime).intValue());

                                    if (DsConfig.config.getDebugFlag())
                                    {
                                        DsLog.logger.debug(
                                            "replicateStartTime: "
                                                + replicateStartTime
                                                + " in ms");
                                        DsLog.logger.debug(
                                            "replicateCompleteTime: "
                                                + replicateCompleteTime
                                                + " in ms");
                                        DsLog.logger.debug(
                                            "replicateElapseTime: "
                                                + replicateElapseTime
                                                + " in ms");

                                        DsLog.logger.debug(
                                            "httpTransferRate set to: "
                                                + DServer.httpTransferRate);
                                    }
                                }
                            }
                            else
                            {
                                //			 send error ack
                                // 				update HashMap entry of fsRequestTrace
                                DServer.fsRequestTrace.put(fileName, new Integer(-1));
                                if (DsConfig.config.getDebugFlag())
                                {
                                    DsLog.logger.debug(
                                        "update the entry of "
                                            + fileName
                                            + " in fsRequestTrace hashmap with waitime: ReplicateRequestMsg.WAIT_TIME_TO_FS_ERROR");
                                    DsLog.logger.debug(
                                        "File size does not match with :"
                                            + fileSize);
                                }
                                // A size mismatch marks the entry -1 and queues status 4.
                                DsLog.logger.error(
                                    "Fail to replicate: " + fileName);
                                ack =
                                    new DsMsgEnvelope(
                                        header,
                                        new ReplicateAckMsg(
                                            fileName,
                                            4));
                                queue.add(ack);
                            }
                        }
                        else
                        {
                            // 				update HashMap entry of fsRequestTrace
                            DServer.fsRequestTrace.put(fileName, new Integer(-1));
                            if (DsConfig.config.getDebugFlag())
                            {
                                DsLog.logger.debug("update the entry of " + fileName + " in fsRequestTrace hashmap with waitime: ReplicateRequestMsg.WAIT_TIME_TO_FS_ERROR");
                            }
                            DsLog.logger.error("Fail to rename to actual file name from " + localTempFileName + " to " + fileName);
                            //		send error ack msg
                            ack =
                                new DsMsgEnvelope(
                                    header,
                                    new ReplicateAckMsg(
                                        fileName,
                                        4));
                            queue.add(ack);
                        }

                    }
                    else if (Utils.getFreeDiskspace(localFile.getDirName()) > thisFile.length())
                    {
                        // 			update HashMap entry of fsRequestTrace
                        DServer.fsRequestTrace.put(fileName, new Integer(-1));
                        if (DsConfig.config.getDebugFlag())
                        {
                            DsLog.logger.debug(
                                "update the entry of "
                                    + fileName
                                    + " in fsRequestTrace hashmap with waitime: ReplicateRequestMsg.WAIT_TIME_TO_FS_ERROR");
                            DsLog.logger.debug(
                                "There is not enough space on the disk for " + fileName + " of the size " + fileSize);
                        }
                        DsLog.logger.error(
                            "There is not enough space on the disk for " + fileName + " of the size " + fileSize);
                        //		send disk full error ack msg
                        ack =
                            new DsMsgEnvelope(
                                header,
                                new ReplicateAckMsg(
                                    fileName,
                                    6));
                        // A shortage of disk space is answered with status 6 after marking the
                        // entry -1.
                        queue.add(ack);
                    }
                }
                else
                {
                    DsLog.logger.debug("skip file download on " + fileName);
                    ack =
                        new DsMsgEnvelope(
                            header,
                            new ReplicateAckMsg(fileName, 2));
                    queue.add(ack);
                }
                replicateCompleteTime = System.currentTimeMillis();
                if (DsConfig.config.getDebugFlag())
                {
                    DsLog.logger.debug("DServer.getFsRequestTrace().size(): " + DServer.getFsRequestTrace().size());
                    String fileNameA = null;
                    int waitTime1 = 0;
                    for (Iterator iter = DServer.getFsRequestTrace().keySet().iterator(); iter.hasNext();)
                    {
                        fileNameA = (String) iter.next();
                        waitTime1 = ((Integer) DServer.getFsRequestTrace().get(fileNameA)).intValue();
                        DsLog.logger.debug("[" + fileNameA + ", " + waitTime1 + ']');
                    }
                }
            }
            catch (FileNotFoundException fnfe)
            {
                //			update HashMap entry of fsRequestTrace
                DServer.fsRequestTrace.put(fileName, new Integer(-1));
                if (DsConfig.config.getDebugFlag())
                {
                    DsLog.logger.debug(
                        "check out wait time: "
                            + ((Integer) DServer.fsRequestTrace.get(fileName)).intValue());

                    DsLog.logger.debug(
                        "update the entry of "
                            + fileName
                            + " in fsRequestTrace hashmap with waitime: ReplicateRequestMsg.WAIT_TIME_TO_FS_ERROR");
                }

                // Each exception maps to its own status: 5 for FileNotFoundException, 3 for an
                // interruption and 4 for DsException, each after marking the entry -1.
                DsLog.logger.error(fnfe);
                ack =
                    new DsMsgEnvelope(
                        header,
                        new ReplicateAckMsg(
                            fileName,
                            5));
                queue.add(ack);
            }
            catch (InterruptedException ie)
            {
                //			update HashMap entry of fsRequestTrace
                DServer.fsRequestTrace.put(fileName, new Integer(-1));
                if (DsConfig.config.getDebugFlag())
                {
                    DsLog.logger.debug(
                        "check out wait time: "
                            + ((Integer) DServer.fsRequestTrace.get(fileName)).intValue());

                    DsLog.logger.debug(
                        "update the entry of "
                            + fileName
                            + " in fsRequestTrace hashmap with waitime: ReplicateRequestMsg.WAIT_TIME_TO_FS_ERROR");
                }

                DsLog.logger.error("Fail to enqueue ack msg.");
                DsLog.logger.error(ie);
                ack =
                    new DsMsgEnvelope(
                        header,
                        new ReplicateAckMsg(
                            fileName,
                            3));
                queue.add(ack);
            }
            catch (DsException dse)
            {
                //	update HashMap entry of fsRequestTrace
                DServer.fsRequestTrace.put(fileName, new Integer(-1));
                if (DsConfig.config.getDebugFlag())
                {
                    DsLog.logger.debug(
                        "update the entry of "
                            + fileName
                            + " in fsRequestTrace hashmap with waitime: ReplicateRequestMsg.WAIT_TIME_TO_FS_ERROR");
                    DsLog.logger.debug(
                        "check out wait time: "
                            + ((Integer) DServer.fsRequestTrace.get(fileName)).intValue());
                }
                DsLog.logger.error("Fail to replicate: " + fileName);
                DsLog.logger.error(dse);

                //		 send error ack
                ack =
                    new DsMsgEnvelope(
                        header,
                        new ReplicateAckMsg(
                            fileName,
                            4));
                queue.add(ack);
            }

            if (DsConfig.config.getPerformanceFlag())
                DsLog.logger.timeStamp4PerformanceMeasure("<- HttpGetWorker on: " + fileName);
        }

        //		rough estimate of the wait time from file size and transfer rate
        private final int getEstimatedWaitTime()
        {
            // The estimate is the size divided by the stored rate, then clamped to at most 65535,
            // and set to 60 when the quotient is 0 or less. For example, 1,000,000 at rate 100
            // gives 10000; 50 at rate 100 gives 0, so 60; 10,000,000 at rate 100 gives 100000,
            // capped to 65535.
            int estimatedWaitTime =
                (new Long(fileSize / getHttpTransferRate())).intValue();

            if (estimatedWaitTime
                >= 65535)
                estimatedWaitTime = 65535;
            else if (estimatedWaitTime <= 0x00)
                estimatedWaitTime = 60;

            return estimatedWaitTime;
        }

        private final void initDefaults()
        {
            replicateElapseTime = 0x00;
        }

        // Constructors
        HttpGetWorker(
            String urlNameIn,
            String localFileNameIn,
            String fileNameIn,
            DsMQ queueIn,
            long fileSizeIn,
            long fileTSIn,
            DsMsgHeader headerIn)
        {
            // The thread name includes the source URL, so each download can be told apart in
            // thread dumps.
            super("HttpGetWorker(" + urlNameIn + ')');

            initDefaults();

            //			set fields
            this.urlName = Utils.pathDelimiterEncoding(urlNameIn.trim());
            this.localFileName =
                Utils.pathDelimiterEncoding(localFileNameIn.trim());
            this.localTempFileName = this.localFileName + TEMP_EXT;
            this.fileName = fileNameIn.trim();

            this.queue = queueIn;
            this.thisFile = new DsFile(localFileNameIn);
            this.tempFile = new DsFile(localTempFileName);
            this.fileSize = fileSizeIn;
            this.fileTS = fileTSIn;
            this.header = headerIn;
        }

        /**
         * Constructor used by ReplicationHandler. Every field comes from the ReplicationInfo: the
         * URL and the local name pass through pathDelimiterEncoding, and the file name is trimmed.
         */
        HttpGetWorker(ReplicationInfo replicationInfoIn)
        {
            super("HttpGetWorker(" + replicationInfoIn.getUrlName() + ')');

            initDefaults();

            //			set fields
            this.urlName =
                Utils.pathDelimiterEncoding(replicationInfoIn.getUrlName().trim());
            this.localFileName =
                Utils.pathDelimiterEncoding(replicationInfoIn.getLocalFileName().trim());
            this.localTempFileName = this.localFileName + TEMP_EXT;
            this.fileName = replicationInfoIn.getFileName().trim();
            if (DsConfig.config.getDebugFlag())
                DsLog.logger.debug(
                    "[10/10] HttpGetWorker:: fileName: " + fileName);

            this.queue = replicationInfoIn.getUpQueue();
            // Both DsFile objects are built from the encoded names, so the existence check and the
            // rename use the same paths as the download target.
            this.thisFile = new DsFile(this.localFileName);
            this.tempFile = new DsFile(this.localTempFileName);
            this.fileSize = replicationInfoIn.getFileSize();
            this.fileTS = replicationInfoIn.getFileTS();
            this.header = replicationInfoIn.getHeader();
        }
    }    // end of static class HttpGetWorker extends Thread
}
