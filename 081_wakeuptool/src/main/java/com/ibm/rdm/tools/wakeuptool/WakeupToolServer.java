/*
 * Runs a server task that receives wake, cancel and query commands on a service node and turns
 * them into Wake-on-LAN activity. The constructor creates the static service node and registers
 * this object as its default listener; run then processes commands until interrupted or the node
 * fails, and serverDeactivate closes it. Wake commands are handed to WakeupThread instances kept
 * in threadId under their message id so that a later cancel command can find them. Query commands
 * read network inventory for managed objects and answer with parallel MAC and broadcast arrays.
 * wakeSystems sends wake messages to the first configured D-Server and also starts PowerOn tasks
 * for managed objects owning the MACs.
 */
package com.ibm.rdm.tools.wakeuptool;

import com.ibm.rdm.base.RunDbAction;
import com.ibm.rdm.dserver.bean.ds.DsMsgBody;
import com.ibm.rdm.dserver.bean.ds.DsMsgEnvelope;
import com.ibm.rdm.dserver.bean.ds.DsMsgHeader;
import com.ibm.rdm.dserver.bean.ds.WakeOnLanMsg;
import com.ibm.rdm.dserver.ipc.DsWolCommand;
import com.ibm.rdm.template.base.RDMServer;
import com.ibm.rdm.tools.prefs.dserver.DserverTableRow;
import com.ibm.sysmgt.powerapi.PowerException;
import com.ibm.sysmgt.powerapiserver.PowerMgmtService;
import com.tivoli.twg.engine.FindObjectByAttribCmd;
import com.tivoli.twg.engine.TWGDbResultSet;
import com.tivoli.twg.engine.TWGManagedObject;
import com.tivoli.twg.engine.TWGManagedObjectActionListener;
import com.tivoli.twg.engine.TWGTaskServerDefaultImpl;
import com.tivoli.twg.libs.BadServiceNodeImplException;
import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.CommandCompleteListener;
import com.tivoli.twg.libs.CommandReceivedListener;
import com.tivoli.twg.libs.DataValue;
import com.tivoli.twg.libs.LongValueSet;
import com.tivoli.twg.libs.ServiceNode;
import com.tivoli.twg.libs.ServiceNodeClosedException;
import com.tivoli.twg.libs.ServiceNodeException;
import com.tivoli.twg.libs.TWGString;
import com.tivoli.twg.libs.TWGStringArray;

import java.io.NotSerializableException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class WakeupToolServer
	extends TWGTaskServerDefaultImpl
	implements CommandReceivedListener
{
	public void run()
	{
		DBG.DEBUG_PRINT( "WakeupToolServer run\n" );
		// Names the thread so its work is identifiable in traces and thread dumps.
		Thread.currentThread().setName( "WakeupToolServer" );

		try
		{
			DBG.DEBUG_PRINT( "WakeupToolServer.run() processing commands...\n" );
            // Dispatches incoming commands to CommandReceived, which the constructor registered as
            // the default listener; the cleanup below runs only when this ends with an exception.
            sn.ProcessCommands();
		}
		catch( InterruptedException e )
		{
			DBG.DEBUG_PRINT( "WakeupToolServer.run() " + e + '\n' );
			try
			{
				// The listener is deregistered before closing so no further command is dispatched
				// to this object.
				sn.DeregisterDefaultCommandListener();
				sn.Close();
			} catch ( ServiceNodeException e1 ) {
				DBG.DEBUG_PRINT( "WakeupToolServer.run() " + e1 + '\n' );
			}
		}
		catch( ServiceNodeException e )
		{
			DBG.DEBUG_PRINT( "WakeupToolServer.run() " + e + '\n' );
			try
			{
				sn.DeregisterDefaultCommandListener();
				sn.Close();
			} catch ( ServiceNodeException e1 ) {
				DBG.DEBUG_PRINT( "WakeupToolServer.run() " + e1 + '\n' );
			}
		}

		DBG.DEBUG_PRINT( "WakeupToolServer.run() exiting...\n" );
	}

	public void serverDeactivate()
	{
		DBG.DEBUG_PRINT( "WakeupToolServer serverDeactivate\n" );
		try
		{
			// sn is static and may never have been created if construction failed, so the null
			// check guards the cleanup.
			if (sn != null)
			{
				DBG.DEBUG_PRINT( "WakeupToolServer.serverDeactivate() closing...\n" );
				sn.DeregisterDefaultCommandListener();
				sn.Close();
			}
		}
		catch ( ServiceNodeException e )
		{
			DBG.DEBUG_PRINT( "WakeupToolServer.serverDeactivate: Exception encountered while closing service node "
								+ e  + '\n');
		}
	}

	/**
	 * Return codes set here: 0 for success, -1 for an unknown command code, -2 when a cancel finds
	 * no thread, -3 when a query cannot read its input or fails. Always returns true.
	 */
	public boolean CommandReceived( ServiceNode SN, Command command )
	{
		DBG.DEBUG_PRINT("WakeupToolServer CommandReceived:" + command.CommandCode() + '\n');

		switch ( (int)command.CommandCode() )
		{
			case 1: // wake
			{
				// Start a wakeup thread with this command...
				DBG.DEBUG_PRINT("WakeupToolServer: WAKE_CMD: starting thread...\n");
				// The thread gets the shared threadId table, so it works with the same
				// id-to-thread map that cancel commands search.
				WakeupThread thread = new WakeupThread( SN, command, threadId );
				// Unlike the other cases, no return code is set here; the reply is postponed
				// instead of being answered when this method returns.
				command.PostponeReply();

				// Start Comand and threadID map
				thread.setName( "WakeupCommand.WAKE_CMD" );
				thread.start();
				// Keyed by the command's message id; a cancel command carrying the same id looks
				// up this entry.
				threadId.put( new Long(WakeupCommand.getMsgId(command)), thread );
			}
			break;

			case 2: // cancel
			{
				// Find the thread
				Long lreq = new Long(WakeupCommand.getMsgId(command));
				// Hashtable lookup returns null for an id that was never stored, which gives
				// return code -2.
				WakeupThread thread = (WakeupThread)threadId.get( lreq );
				if ( thread == null ) {
					DBG.DEBUG_PRINT("WakeupToolServer: CANCEL_CMD: cannot find thread\n");
					command.SetReturnCode(-2);
				} else {
					// Kill thread
					thread.terminate();
					// terminate sets the thread's own stop state and interrupt wakes it if it is
					// waiting, so a sleeping thread stops without finishing its wait.
					thread.interrupt();
					DBG.DEBUG_PRINT("WakeupToolServer: CANCEL_CMD: terminating thread...\n");
					command.SetReturnCode(0);
				}
			}
			break;

			case 3: // query
			{
				try
				{
					// Get the list of id's
					LongValueSet ids = (LongValueSet)command.GetObjectFromInputParm(0);

					// Go thru the queries...
					Vector macAddrV = new Vector();
					Vector broadcastV = new Vector();
					// Ids with no managed object or with failed settings are skipped, so the
					// result can hold fewer systems than ids, or more when one system has several
					// adapters.
					for ( int i = 0; i < ids.Length(); i++ )
					{
						long id = ids.GetValue(i);

						// Get the manage object
						DBG.DEBUG_PRINT("WakeupToolServer(): getMOByID(" + id + ")\n");
						TWGManagedObject mo = TWGManagedObject.getManagedObjectByID((int)id);
						if ( mo == null )
						{
							DBG.DEBUG_PRINT("WakeupToolServer(): QUERY_CMD" + "Cannot get MO for " + id + '\n');
						}
						else
						{
							// Ask for IP settings, add real macs and bcasts to vectors
							Vector macs = new Vector();
							Vector addrs = new Vector();
							Vector masks = new Vector();

							// Fresh vectors per system mean a partial fill from a failed lookup
							// (return 1) is discarded with the skip below.
							int ret = getNetworkSettings( mo, macs, addrs, masks );
							if ( ret != 0 ) {
								// Skip this system
								DBG.DEBUG_PRINT("WakeupToolServer(): failed to get IP settings " + ret + '\n');
							} else {
								// getNetworkSettings adds to the three vectors in lockstep, so
								// index j refers to the same adapter in each.
								for( int j=0; j<macs.size(); j++ ) {
									String addr = (String)addrs.elementAt(j);
									String mask = (String)masks.elementAt(j);
									macAddrV.addElement( (String)macs.elementAt(j) );
									broadcastV.addElement( computeBroadcastAddress(addr,mask) );
								}
							}
						}
					}
					// Return to the client as arrays
					String[] macAddrs = new String[macAddrV.size()];
					String[] broadcasts = new String[broadcastV.size()];
					for ( int j = 0; j < macAddrV.size(); j++ )
					{
						macAddrs[j] = (String)macAddrV.elementAt(j);
						broadcasts[j] = (String)broadcastV.elementAt(j);
					}
					// The two output arrays are parallel: macAddrs[k] is woken through
					// broadcasts[k]. A broadcast element is null when its address could not be
					// parsed.
					command.AddObjectAsOutputParm( macAddrs );
					command.AddObjectAsOutputParm( broadcasts );
					command.SetReturnCode(0);
				}
				catch (Exception e)
				{
					DBG.DEBUG_PRINT( "WakeupToolServer: QUERY_CMD: error reading params " + e + '\n' );
					command.SetReturnCode(-3);
				}
			}
			break;

			default:
				// Unknown CMD, just return error code -1
				DBG.DEBUG_PRINT("WakeupToolServer: Unexpected command code received:  " + command.CommandCode() + '\n');
				command.SetReturnCode(-1);
				break;
		}

		return true;
	}

	public static int wakeSystems( String[] macs, String[] broadcastAddresses )
	{
		DBG.DEBUG_PRINT("WakeupToolServer wakeSystems\n");

		int rc=0;

		// The D-Server messages are sent asynchronously, so the PowerOn step starts without
		// waiting for their result.
		sendWakesToDServer( macs, broadcastAddresses );

		powerOnByMac( macs );

		// rc is 0 on every path; failures inside both steps are only logged.
		return rc;
	}


	/*
	** Looks up the managed objects owning the given MAC addresses
	** and starts a PowerOn task for each of them
	*/
	public static boolean powerOnByMac( final String macAddr[] )
	{
		final java.lang.String success = null;
		final java.lang.String failure = null;

		LongValueSet matchingIDs=null;
		TWGString actualValue=null;

		DBG.DEBUG_PRINT("WakeupToolServer powerOnByMac\n");

		// create a collection of tests... using FindObjectByAttribCmd.

		//Create the find object command for looking for a specific computer
		String className = "com.tivoli.twg.engine.TWGManagedObject";
		String atName = "MO.MACAddrList";

		DBG.DEBUG_PRINT( "WakeupToolServer: Find " + className + " with " + atName + " equal " + actualValue + '\n');

		String[] attribNames = new String[1];
		// Sized for every given MAC; skipped all-zero MACs leave the trailing slots unfilled, and
		// macCount counts the filled ones.
		DataValue[] attribValues = new DataValue[macAddr.length];
		attribNames[0] = atName;

		// Fill the attributes for the mac addresses (don't add null MACs)
		int macCount = 0;
		for ( int j=0; j<macAddr.length; j++ ) {
			if ( macAddr[j].compareTo("000000000000") == 0 ) {
				DBG.DEBUG_PRINT("WakeupToolServer: MAC address is 000000000000, skip this wake\n");
			} else {
				// MACs are upper-cased before the lookup, so input case does not affect matching
				// against the attribute.
				actualValue = new TWGString(macAddr[j].toUpperCase());
				attribValues[macCount++] = actualValue;
			}
		}

		// One attribute name is paired with the whole list of MAC values for the search.
		FindObjectByAttribCmd cmd = new FindObjectByAttribCmd(className, attribNames, attribValues);
		try
		{
			if (sn == null)
			{
				// Creates an unnamed service node on demand when this static method runs before
				// the constructor has set sn.
				sn = new ServiceNode();
			}
			sn.SendCommand(cmd);
			matchingIDs = cmd.getMatchingIDs();

			// Power on every matching object
			// Return if blank list
			if ( matchingIDs!= null && matchingIDs.Length() > 0 ) {
				for ( int i=0; i<matchingIDs.Length(); i++ )
				{
					long moid = matchingIDs.GetValue(i);
					// actualValue holds only the last non-zero MAC, so this log names that MAC for
					// every match.
					DBG.DEBUG_PRINT("WakeupToolServer: MOID found: " + moid + " for address: "
										+ actualValue + '\n');

					TWGManagedObject mo = TWGManagedObject.getManagedObjectByID((int)moid);
					DBG.DEBUG_PRINT("WakeupToolServer: Calling PowerOn " + mo.ObjectID() + '\n');

					TWGManagedObjectActionListener s =  new TWGManagedObjectActionListener()
						{
							public final void actionResultNofication( TWGManagedObject source, Object actionid, int status ) {
								DBG.DEBUG_PRINT( "WakeupToolServer: PowerOn result: " + status + '\n' );
							}
						};

					// Each matching managed object gets its own PowerOn task; the listener only
					// logs the status reported for it.
					PowerMgmtService.initTask(mo,"com.ibm.sysmgt.powerapi.PowerOn",s, new Object());
					DBG.DEBUG_PRINT("WakeupToolServer: Done Calling PowerOn...\n");
				}
			} else {
				DBG.DEBUG_PRINT( "WakeupToolServer: Failed to find MOID for address: "
									+ actualValue + '\n'
						);
			}
		}
		catch (PowerException e)
		{
			DBG.DEBUG_PRINT("WakeupToolServer: PowerException in powerOnByMac\n");
		}
		catch (BadServiceNodeImplException e)
		{
			DBG.DEBUG_PRINT("WakeupToolServer: BadServiceNodeImplException in powerOnByMac\n");
		}
		catch (ServiceNodeException e)
		{
			DBG.DEBUG_PRINT("WakeupToolServer: ServiceNodeException in powerOnByMac\n");
		}
		catch (Exception e)
		{
			DBG.DEBUG_PRINT("WakeupToolServer: "+e+'\n');
		}
		// Returns false on every path, whether or not any PowerOn task was started.
		return false;
	}

	/**
	** Input: ip "203.0.113.42" and subnet mask "255.255.255.0"
	** Output: "203.0.113.255"
	*/
	private final String computeBroadcastAddress( String ip, String subnetNutBroadcast )
	{
		DBG.DEBUG_PRINT("WakeupToolServer computeBroadastAddress\n");

		InetAddress ipAddress;
		InetAddress subnetMask;
		try
		{
			ipAddress = InetAddress.getByName( ip );
			subnetMask = InetAddress.getByName( subnetNutBroadcast );
		}
		catch ( UnknownHostException e )
		{
			return null;
		}

		String broadcaddr = "";

		// get addr's as byte arrays
		byte[] ipBytes = ipAddress.getAddress();
		byte[] nmBytes = subnetMask.getAddress();

		// do the calculation
		for ( int i=0; i<ipBytes.length; i++ ) {
			// Keeps the network bits and sets every host bit: for 42 with mask 0, (42 & 0) | 255
			// gives 255; with mask 255 the byte is kept as is.
			ipBytes[i] = (byte)((ipBytes[i] & nmBytes[i])|((byte)(~nmBytes[i])));
			int val = (int)ipBytes[i];
			// Java bytes are signed, so 255 is read as -1 and 256 is added to print it as 255.
			if ( val < 0 ) val += 256;
			if ( i == ipBytes.length-1 )
				broadcaddr += Integer.toString(val);
			else
				broadcaddr += Integer.toString(val) + '.';
		}

		DBG.DEBUG_PRINT("WakeupToolServer: Net-directed broadcast address " + broadcaddr);
		return broadcaddr;
	}


	/**
	 * Fills three parallel vectors with MAC, IP address and subnet mask per adapter. Returns 0 on
	 * success, 1 if reading the query rows throws, 2 if neither the queries nor the MO.MACAddrList
	 * attribute give any MAC.
	 */
	private final int getNetworkSettings( TWGManagedObject mo, Vector macs, Vector addrs, Vector masks )
	{
		DBG.DEBUG_PRINT("WakeupToolServer getNetworkSettings\n");

		// Send query
		// bring results in with a query through to the database, for the network inventory
		TWGDbResultSet dbrsN = null;  // network adapter
		TWGDbResultSet dbrsI = null;  // ip address
		Vector cols = null;

		// Get adapter
		cols = new Vector();
		cols.addElement( "MANAGED_OBJ_ID" );
		cols.addElement( "ADAPTER_INDEX" );
		cols.addElement( "MAC_ADDRESS" );
		// Both inventory queries are limited to this managed object.
		dbrsN = CreateRunQuery.run( "com.tivoli.twg.inventory.TWGNetworkAdapterTable", cols, mo );
		// Get ip
		cols = new Vector();
		cols.addElement( "MANAGED_OBJ_ID" );
		cols.addElement( "IP_INDEX" );
		cols.addElement( "IP_ADDRESS") ;
		cols.addElement( "SUBNET_MASK") ;
		dbrsI = CreateRunQuery.run( "com.tivoli.twg.inventory.TWGIpAddressTable", cols, mo );

		// If failed to get query, try to use values found in the mo
		if ( dbrsN == null || dbrsI == null
			  || (dbrsN.getNumOfRows()<=0 || dbrsI.getNumOfRows()<=0) ) {
			DBG.DEBUG_PRINT("WakeupToolServer(): CreateRunQuery() failed, using mo attrs...\n");
			// See if the MO attribute is available
			DataValue dv = mo.getAttributeValue( "MO.MACAddrList", Locale.getDefault() );
			if ( dv == null || !(dv instanceof TWGStringArray) ) {
				DBG.DEBUG_PRINT("WakeupToolServer(): Cannot get MAC_ADDR_LIST"
									+ dv + '\n');
				return 2;
			}
			// For each mac, add it with the default broadcast address
			// and mask of 255.255.255.255
			TWGStringArray macArray = (TWGStringArray)dv;
			for ( int j=0; j<macArray.getLength(); j++ ) {
				macs.addElement( macArray.getValueAt(j) );
				addrs.addElement( DEFAULT_BROADCAST );
				masks.addElement( "255.255.255.255" );
			}
		} else {
			// Match each adapter with its IP settings
			DBG.DEBUG_PRINT("WakeupToolServer(): CreateRunQuery() succeeded\n");
			dbrsN.setPosition(0);
			while ( dbrsN.next() ) {
				boolean found = false;
				try {
					int adapterIndex = dbrsN.getInt( "ADAPTER_INDEX" );
					// The IP result set is rewound for every adapter, since each adapter rescans
					// all IP rows for matching indexes.
					dbrsI.setPosition(0);
					while ( dbrsI.next() ) {
						int ipIndex = dbrsI.getInt( "IP_INDEX" );
						// An adapter index matched by two IP rows adds two entries, one per IP
						// address, both with the same MAC.
						if ( adapterIndex == ipIndex ) {
							found = true;
							macs.addElement( dbrsN.getString("MAC_ADDRESS") );
							addrs.addElement( dbrsI.getString("IP_ADDRESS") );
							masks.addElement( dbrsI.getString("SUBNET_MASK") );

							DBG.DEBUG_PRINT( "WakeupToolServer: mac: "
												 + dbrsN.getString("MAC_ADDRESS") + '\n');
							DBG.DEBUG_PRINT( "WakeupToolServer: ip: "
												 + dbrsI.getString("IP_ADDRESS") + '\n');
							DBG.DEBUG_PRINT( "WakeupToolServer: mask: "
												 + dbrsI.getString("SUBNET_MASK") + '\n');
						}
					} // end while

					// No matching IP entry - set a generic ip and masks for broadcast
					// but go ahead and send the mac addr to wake
					if ( found == false ) {
						// An adapter with no IP row is still woken, through DEFAULT_BROADCAST with
						// a mask that leaves that address unchanged.
						macs.addElement( dbrsN.getString("MAC_ADDRESS") );
						addrs.addElement( DEFAULT_BROADCAST );
						masks.addElement( "255.255.255.255" );
	
						DBG.DEBUG_PRINT( "WakeupToolServer: mac1: "
											 + dbrsN.getString("MAC_ADDRESS") + '\n');
						DBG.DEBUG_PRINT("WakeupToolServer: ip1: " + DEFAULT_BROADCAST + '\n');
						DBG.DEBUG_PRINT("WakeupToolServer: mask1: 255.255.255.255\n");
					}

				}
				catch (Exception e) {
					DBG.DEBUG_PRINT("WakeupToolServer(): " + e + '\n');
					// Returns at the first failing row, leaving the vectors partly filled.
					return 1;
				}

			}	// while
		}

		DBG.DEBUG_PRINT("WakeupToolServer.getNetworkSettings(): success\n"
													+ "Macs: " + macs + '\n');
		DBG.DEBUG_PRINT("WakeupToolServer(): Addrs: " + addrs + '\n');
		DBG.DEBUG_PRINT("WakeupToolServer(): Masks: " + masks + '\n');

		return 0;
	}


	/**
	** Forward WakeOnLan messages to DServer to do WOL
	*/
	public static void sendWakesToDServer( String[] macs, String[] broadcastAddresses )
	{
		// The namespace used is RDMMasterDS
		RunDbAction runDBAction = new RunDbAction();

		DBG.DEBUG_PRINT("WakeupToolServer sendWakesToDServer\n");

		// broadcastAddresses must have at least as many elements as macs, since index i is read
		// for each MAC.
		WakeOnLanMsg[] wakes = new WakeOnLanMsg[macs.length];
		for ( int i=0; i<macs.length; i++ ) {
			wakes[i] = new WakeOnLanMsg( macs[i], broadcastAddresses[i], "255.255.255.255" );
		}

		ArrayList dservers = runDBAction.queryDb( "SELECT ip, subnetMask, httpPortNumber FROM Dserver", "com.ibm.rdm.tools.prefs.dserver.DserverTableRow", true );
		// The connection is closed right after the query, before any message is built.
		runDBAction.closeConnection();

		DsMsgBody[] wolParms=null;
		// With no D-Server rows, nothing is sent and the wake messages are dropped.
		if (!dservers.isEmpty())
		{
			DserverTableRow drow;
			Command command=null;
			CommandCompleteListener wolListener=null;
			// only the first D-Server row is used
			int i=0;
			if (i<dservers.size())
			{
				drow = (DserverTableRow)dservers.get(i);

				DBG.DEBUG_PRINT( "Sending wake to D-Server: " + drow.getIp() + ':'
									 + drow.getHttpPortNumber() + '\n' );

				DsMsgEnvelope dSInstallMsg = new DsMsgEnvelope();
				// The header addresses the D-Server by its stored IP and HTTP port.
				dSInstallMsg.setDsHeader(new DsMsgHeader(null, drow.getIp(), (int)drow.getHttpPortNumber()) );
   				dSInstallMsg.setDsBody( (DsMsgBody[])wakes );

				// The listener runs when the D-Server answers, after this method may have
				// returned; it only logs the return code.
				wolListener = new CommandCompleteListener()
   				{
      					public final void CommandComplete(final Command command)
      					{
      						switch((int)command.ReturnCode())
      						{
      							case 8208: // WOL command OK
									DBG.DEBUG_PRINT( "OK received from DSERVER WAKE: "
														  + command.ReturnCode() + '\n' );
									break;
      							default:
									DBG.DEBUG_PRINT( "WAKE error from DSERVER: "
														  + command.ReturnCode() + '\n' );
							}
					}
				};

				try
				{
					command=new DsWolCommand(wolListener, dSInstallMsg);
				}
				catch(NotSerializableException nse)
				{
					DBG.DEBUG_PRINT("NotSerializableException: "+nse.getMessage()+'\n');
				}

				// The command is routed to the RDMMasterDS destination.
				command.SetDestinationAddress("RDMMasterDS");
				asyncSend(command); // calls RDMServer.getServiceNode().SendAsynchCommand( command );

			} // end if ( i )
		} // end if ( dservers )

	}

	/**
	 * Sends through the RDM server's service node, not the static sn; all failures are only
	 * logged.
	 */
	private final static void asyncSend( Command command )
	{
		DBG.DEBUG_PRINT("WakeupToolServer asyncSend\n");

		try
		{
			if(!RDMServer.getServiceNode().SendAsynchCommand(command))
			{
				DBG.DEBUG_PRINT("SendAsynchCommand failed.\n");
			}
		}
		catch(ServiceNodeClosedException snce)
		{
			DBG.DEBUG_PRINT("ServiceNodeClosedException: "+snce.getMessage()+'\n');
		}
		catch(InterruptedException ie)
		{
			DBG.DEBUG_PRINT("InterruptedException: "+ie.getMessage()+'\n');
		}
		catch(ServiceNodeException sne)
		{
			DBG.DEBUG_PRINT("ServiceNodeException: "+sne.getMessage()+'\n');
		}
	}

	/**
	 * Maps message ids (Long) to running WakeupThread instances; wake commands add entries and
	 * cancel commands look them up.
	 */
	private Hashtable threadId;

	/**
	 * Static, so the constructor, run, serverDeactivate and the static powerOnByMac share one
	 * node.
	 */
	private static ServiceNode sn = null;

	private final void clearThreadId() {
		threadId = null;
	}

	public static final int TIME_BETWEEN_RETRIES = 1000;

	/**
	 * Broadcast address for systems whose IP settings are unknown: the setting
	 * wakeuptool.broadcast, the limited broadcast address by default.
	 */
	static final String DEFAULT_BROADCAST = System.getProperty( "wakeuptool.broadcast", "255.255.255.255" );

	// ctor
	public WakeupToolServer()
	{
		clearThreadId();
		// Route DBG output through TWGRas tracing
		DBG.logfile="TWGRAS";
		DBG.DEBUG_PRINT("WakeupToolServer constructor\n");

		threadId= new Hashtable();

		Exception exception = null;
		try{
			// Replaces any node that powerOnByMac may have created earlier.
			sn = new ServiceNode("WakeupToolServer",false);
			// The listener is registered before Create so commands arriving once the node exists
			// reach CommandReceived.
			sn.RegisterDefaultCommandListener( this );

			if (sn.Create())
			{
				DBG.DEBUG_PRINT("WakeupToolServer: Service node created, name = "+sn.Name()+'\n');
			}
			else
			{
				DBG.DEBUG_PRINT("WakeupToolServer: Service node create failed.\n");
			}
		}catch(BadServiceNodeImplException bsnie) {
			exception = bsnie;
		}catch(ServiceNodeClosedException snce){
			exception = snce;
		}catch(ServiceNodeException sne) {
			exception = sne;
		}
		// All three exception types land in one variable and are reported once; the constructor
		// still completes, so sn may be set even when creation failed.
		if (exception != null) {
			DBG.DEBUG_PRINT("WakeupToolServer: Exception encountered while creating service node\n");
			exception.printStackTrace();
		}

		DBG.DEBUG_PRINT("WakeupToolServer: Indicating ready for commands...\n");
	}
}
