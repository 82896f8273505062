/*
 * Runs the server side of the remote wakeup task. It owns a service node, and each command that
 * node receives goes to CommandReceived: a wake starts a WakeupThread that replies later, a cancel
 * stops that thread by message id, and a query returns paired MAC and broadcast addresses read
 * from inventory tables. The static wakeSystems path sends Wake on LAN messages to the first
 * D-Server row and asks power management to power on the managed objects whose MAC list matches.
 * The static node and the message-id table are shared by these paths, and the constructor must
 * create the node before run can process commands.
 */
package com.ibm.rdm.tools.wakeuptool;

import com.ibm.rdm.base.RunDbAction;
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

/**
 * Task server for Remote Wakeup Tasks
 */
public class WakeupToolServer extends TWGTaskServerDefaultImpl implements CommandReceivedListener {
    public static final int TIME_BETWEEN_RETRIES = 1000;
    /**
     * Static, so the static wake and power-on methods can reach it. The constructor creates it,
     * run and serverDeactivate close it, and powerOnByMac creates a plain node if it is still
     * null.
     */
    private static ServiceNode sn              = null;
    /**
     * Maps a Long message id to the WakeupThread started for it, so a later CANCEL_CMD with the
     * same id can find and stop that thread. A second wake with the same id replaces the earlier
     * entry.
     */
    private Hashtable         threadId;

    /**
     * Processes commands on the service node until it stops, then closes it.
     */

    public void run() {
        DBG.DEBUG_PRINT("WakeupToolServer run\n");

        Thread.currentThread().setName("WakeupToolServer");

        try {
            DBG.DEBUG_PRINT("WakeupToolServer.run() processing commands...\n");
            // Blocks while the node dispatches each incoming command to CommandReceived, which the
            // constructor registered as the default listener. It returns or throws only when the
            // node stops.
            sn.ProcessCommands();
        } catch (InterruptedException e) {
            DBG.DEBUG_PRINT("WakeupToolServer.run() " + e + '\n');
            try {
                // The listener is deregistered before Close so the closing node dispatches no
                // further commands to this object.
                sn.DeregisterDefaultCommandListener();
                sn.Close();
            } catch (ServiceNodeException ee) {
                DBG.DEBUG_PRINT("WakeupToolServer.run() " + ee + '\n');
            }
        } catch (ServiceNodeException e) {
            DBG.DEBUG_PRINT("WakeupToolServer.run() " + e + '\n');
            try {
                sn.DeregisterDefaultCommandListener();
                sn.Close();
            } catch (ServiceNodeException ee) {
                DBG.DEBUG_PRINT("WakeupToolServer.run() " + ee + '\n');
            }
        }
        DBG.DEBUG_PRINT("WakeupToolServer.run() exiting...\n");
    }

    /**
     * Called to ask this Task to shut itself down. Closes the service node.
     */
    public void serverDeactivate() {

        DBG.DEBUG_PRINT("WakeupToolServer serverDeactivate\n");

        try {
            // The node can be null if deactivation comes before any node was created. Closing it
            // also ends the ProcessCommands loop in run.
            if (sn != null) {
                DBG.DEBUG_PRINT("WakeupToolServer.serverDeactivate() closing...\n");
                sn.DeregisterDefaultCommandListener();
                sn.Close();
            }
        } catch (ServiceNodeException e) {
            DBG.DEBUG_PRINT("WakeupToolServer.serverDeactivate: Exception encountered while closing service node " + e + '\n');
        }
    }

    /**
     * Implementation of CommandReceivedListener. Listens for commands from the RDM Wake Up Tool with which this Task is associated.
     * 
     * @param item  - ServiceNode which received the command
     * @param cmd - Command received by the ServiceNode
     * @return always true
     */
    public boolean CommandReceived(ServiceNode item, Command cmd) {
        TWGManagedObject mo = null;
        String wakeupThreadName = null;

        DBG.DEBUG_PRINT("WakeupToolServer CommandReceived:" + cmd.CommandCode() + '\n');

    	// Codes 1, 2 and 3 are handled. Any other code is answered with return code -1.
    	switch ((int) cmd.CommandCode()) {
            case 1: // WAKE_CMD
                {
                DBG.DEBUG_PRINT("WakeupToolServer: WAKE_CMD: starting thread...\n");
                // The thread gets the receiving node, the command and the shared table, so it can
                // reply on its own once the work is done.
                WakeupThread aThread = new WakeupThread(item, cmd, threadId);
                // Let the thread send the response
                cmd.PostponeReply();
                wakeupThreadName = "WakeupCommand.WAKE_CMD";
                aThread.setName(wakeupThreadName);
                aThread.start();
                // The entry is added after start(), so a cancel that arrives in between finds no
                // thread and is answered with -2.
                threadId.put(new Long(WakeupCommand.getMsgId(cmd)), aThread);
                break;
                }

            case 2: // CANCEL_CMD
                {
                /*
                 * Find thread that has this wakeupId
                 */
                WakeupThread destroyMe = (WakeupThread) threadId.get(new Long(WakeupCommand.getMsgId(cmd)));
                // Return code -2 means no running wake is known under that id. Code 0 below means
                // only that the stop request was delivered, not that the thread has finished.
                if (destroyMe == null) {
                    DBG.DEBUG_PRINT("WakeupToolServer: CANCEL_CMD: cannot find thread\n");
                    cmd.SetReturnCode(-2L);
                } else {
                    /*
                     * Tell the thread to stop what it's doing
                     */
                    destroyMe.terminate();
                    /*
                     * In case it's sleeping, wake it up
                     */
                    destroyMe.interrupt();
                    DBG.DEBUG_PRINT("WakeupToolServer: CANCEL_CMD: terminating thread...\n");
                    cmd.SetReturnCode(0L);
                }
                break;
                }

            case 3: // QUERY_CMD
                {
                /*
                 * Collect the MAC and broadcast addresses of the requested managed objects
                 */
                try {
                    long moId;
                    // Input parameter 0 must be a LongValueSet of managed object ids. A wrong type
                    // or a read failure falls to the catch below and gives -3.
                    LongValueSet moIds = (LongValueSet) cmd.GetObjectFromInputParm(0);
                    Vector blockingMacs = new Vector();
                    Vector blockingBroadcasts = new Vector();
    				String macAddr;
                	String ipAddr;
    				String broadAddr;
                	String subMask;
                    
    				for (int i = 0; i < moIds.Length(); i++) {
    					moId = moIds.GetValue(i);
    					 DBG.DEBUG_PRINT("WakeupToolServer(): getMOByID(" + moId + ")\n");
    		            mo = TWGManagedObject.getManagedObjectByID((int) moId);
    					// An id with no managed object is skipped without error, so the reply can
    					// hold fewer entries than ids were sent.
    					if (mo == null) {
    						DBG.DEBUG_PRINT("WakeupToolServer(): QUERY_CMD" + "Cannot get MO for " + moId + '\n');
    						continue;
    					}
    					Vector macs = new Vector();
    					Vector ips = new Vector();
    					Vector masks = new Vector();
					
						// Fills three parallel vectors, where index j of each describes one MAC
						// with its IP and mask. A nonzero result drops this object from the reply.
						int rc = getNetworkSettings(mo, macs, ips, masks);
						if (rc != 0) {
							DBG.DEBUG_PRINT("WakeupToolServer(): failed to get IP settings " + rc + '\n');
							continue;
						}
						for (int j = 0; j < macs.size(); j++) {
							ipAddr = (String)ips.elementAt(j);
							subMask = (String)masks.elementAt(j);
							macAddr = (String)macs.elementAt(j);
							broadAddr = computeBroadcastAddress(ipAddr, subMask);
							blockingMacs.addElement(macAddr);
							blockingBroadcasts.addElement(broadAddr);				
                    	}
            		}
					// Both vectors are appended together in the loop above, so they always have
					// the same length and the index pairing carries over into the arrays.
					String mAdr[] = new String[blockingMacs.size()];
					String bAdr[] = new String[blockingBroadcasts.size()];
					
					for (int i = 0; i < blockingMacs.size(); i++) {
						mAdr[i] = (String)blockingMacs.elementAt(i);
						bAdr[i] = (String)blockingBroadcasts.elementAt(i);
					}
					
    	            // Output parameter 0 is the MAC array and parameter 1 the broadcast array,
    	            // paired by index.
    	            cmd.AddObjectAsOutputParm(mAdr);
    	            cmd.AddObjectAsOutputParm(bAdr);
    	            cmd.SetReturnCode(0L);
                } catch (Exception e) {
                    DBG.DEBUG_PRINT("WakeupToolServer: QUERY_CMD: error reading params " + e + '\n');
                    cmd.SetReturnCode(-3L);
                }
                break;
                }

            default:
                DBG.DEBUG_PRINT("WakeupToolServer: Unexpected command code received:  " + cmd.CommandCode() + '\n');
                cmd.SetReturnCode(-1);
        }
        /*
         * Part of the interface contract
         */
        return true;
    }

    /**
     * Wake up the systems with the specified MAC and broadcast addresses
     * 
     * @param macs  - String array of MAC addresses
     * @param netAddrs - String array of broadcast addresses
     * @return always 0
     */
    public static int wakeSystems(String macs[], String netAddrs[]) {
        int msgsSent = 0;

        DBG.DEBUG_PRINT("WakeupToolServer wakeSystems\n");
        
    	// Send wakes out to all remote D-Servers
        sendWakesToDServer(macs, netAddrs);
        
        // FIXME - this returns 0 even when an error occurs.
        powerOnByMac(macs);
        
        return 0;
    }
    
    /**
     * This method handles powering on all managed objects that one of the MAC addresses in "address"
     * refers to.
     * @param address - Array of MAC addresses that is converted to TWGStrings
     * @return always false
     */
    public static boolean powerOnByMac(String[] address) {
    	// After the loop this holds the last non-zero MAC. It is used only in the log lines.
    	TWGString moAttrListVal = null;
    	long returnMoId = 0;

        DBG.DEBUG_PRINT("WakeupToolServer powerOnByMac\n");
    	
    	String className = "com.tivoli.twg.engine.TWGManagedObject";
    	String attrName = "MO.MACAddrList";
    	DBG.DEBUG_PRINT("WakeupToolServer: Find " + className + " with " + attrName + " equal " + moAttrListVal + '\n');
    	String attrNames[] = new String[1];
    	// Sized for every address. Skipped zero MACs are not stored, and valIdx packs the kept
    	// ones at the front. For example, with input {"000000000000", "00aabbccddee"}, slot 0
    	// holds "00AABBCCDDEE" and slot 1 stays null.
    	DataValue values[] = new DataValue[address.length];

    	attrNames[0] = attrName;
    	
    	int valIdx = 0;
    	for (int k = 0; k < (int)address.length; k++) {
			// Only an exact match of the twelve-zero string is skipped, and that is checked before
			// uppercasing.
			if (address[k].compareTo("000000000000") == 0) {
				DBG.DEBUG_PRINT("WakeupToolServer: MAC address is 000000000000, skip this wake\n");
			} else {
				/*
				 * Convert the MAC address to uppercase.
				 */
				moAttrListVal = new TWGString(address[k].toUpperCase());
		    	values[valIdx++] = moAttrListVal;
			}
		}
    	
    	// One attribute name with many values: the engine is asked for managed objects whose
    	// MO.MACAddrList matches the collected uppercase MACs.
    	FindObjectByAttribCmd findObjCmd = new FindObjectByAttribCmd(className, attrNames, values);
		try {
			if (sn == null) {
	    		// wakeSystems is static and can run before any WakeupToolServer is constructed, so
	    		// a default node is created here on first use.
	    		sn = new ServiceNode();
			}
    		sn.SendCommand(findObjCmd);
    		
    		LongValueSet moIDs = findObjCmd.getMatchingIDs();
    		
    		// Null or empty results are only logged. The method returns false either way.
    		if(null != moIDs && moIDs.Length() > 0) {
    			for (int i = 0; i < moIDs.Length(); i++)
    			{
    				returnMoId = moIDs.GetValue(i);
    				DBG.DEBUG_PRINT("WakeupToolServer: MOID found: " + returnMoId + " for address: " + moAttrListVal + '\n');
    				TWGManagedObject mo = TWGManagedObject.getManagedObjectByID((int)returnMoId);

    				DBG.DEBUG_PRINT("WakeupToolServer: Calling PowerOn " + mo.ObjectID() + '\n');
    				// Starts a PowerOn task for each matched object without waiting. The listener
    				// only logs the status code when the result arrives.
    				PowerMgmtService.initTask
    				(
    						mo,
    						"com.ibm.sysmgt.powerapi.PowerOn",
    						new TWGManagedObjectActionListener()
    						{
    							public final void actionResultNofication(TWGManagedObject mo, Object result, int resultStatus)
    							{
    								DBG.DEBUG_PRINT("WakeupToolServer: PowerOn result: " + resultStatus + '\n');
    							}
    						}
    						, new Object()
    				);
    				DBG.DEBUG_PRINT("WakeupToolServer: Done Calling PowerOn..." + '\n');
    			}
    		} else {
    			DBG.DEBUG_PRINT("WakeupToolServer: Failed to find MOID for address: " + moAttrListVal + '\n');
    		}
    	} catch (PowerException pe) {
    		DBG.DEBUG_PRINT("WakeupToolServer: PowerException in powerOnByMac" + '\n');
    	} catch (BadServiceNodeImplException bsne) {
    		DBG.DEBUG_PRINT("WakeupToolServer: BadServiceNodeImplException in powerOnByMac" + '\n');
    	} catch (ServiceNodeException sne) {
    		DBG.DEBUG_PRINT("WakeupToolServer: ServiceNodeException in powerOnByMac" + '\n');
    	} catch (Exception e) {
    		DBG.DEBUG_PRINT("WakeupToolServer: " + e + '\n');
    	}
    	// Every path returns false, including success, so callers cannot use the result to detect
    	// failure.
    	return false;
    }
    
	/**
	 * Compute the net-directed broadcast address.
	 * 
	 * @param ip        - the IP address
	 * @param subnet    - the subnet mask
	 * @return          -  net-directed broadcast address, or null if an address cannot be resolved
	 */
	private final String computeBroadcastAddress(String ip, String subnet) {
		DBG.DEBUG_PRINT("WakeupToolServer computeBroadastAddress\n");
		InetAddress local, netMask;
		
		try {
			// getByName accepts dotted addresses or host names. Either one failing to resolve
			// makes the method return null.
			local = InetAddress.getByName(ip);
			netMask = InetAddress.getByName(subnet);
		} catch (UnknownHostException e) {
			return null;
		}
		String result = "";
		int bytes = 0;
	
		byte localBytes[] = local.getAddress();
		byte netMaskBytes[] = netMask.getAddress();
		for (int i = 0; i < localBytes.length; ++i) {
			/*
			 * broadcast = (localBytes[i] & netMask[i] ) | (~netMask[i])
			 */
			localBytes[i] = (byte) ((localBytes[i] & netMaskBytes[i]) | (~netMaskBytes[i]));
			bytes = localBytes[i];
			// Java bytes are signed, so 255 reads back as -1. Adding 256 restores the 0 to 255
			// range for printing.
			if (bytes < 0) {
				bytes += 256;
			}
			// Dots go between bytes but not after the last one, giving a.b.c.d for a 4-byte
			// address.
			if (i == (localBytes.length - 1)) {
				result += Integer.toString(bytes);
			} else {
				result += Integer.toString(bytes) + '.';
			}
		}
		DBG.DEBUG_PRINT("WakeupToolServer: Net-directed broadcast address " + result);
		return result;
	}


	/**
	 * Returns 0 on success and fills macs, ips and masks in step. It returns 2 when the fallback
	 * MAC list attribute is missing or has the wrong type, and 1 when reading a table row throws.
	 * On 1 the vectors may already hold entries, so the caller discards them.
	 */
	private final int getNetworkSettings(TWGManagedObject mo, Vector macs, Vector ips, Vector masks) {
    	
    	DBG.DEBUG_PRINT("WakeupToolServer getNetworkSettings\n");
		// first query the network adapter table so we can lookup IP info in next table
		Vector attrsNeeded = new Vector();
		attrsNeeded.addElement("MANAGED_OBJ_ID"); // key
		attrsNeeded.addElement("ADAPTER_INDEX"); // key
		attrsNeeded.addElement("MAC_ADDRESS");
		String table = "com.tivoli.twg.inventory.TWGNetworkAdapterTable";
		TWGDbResultSet adapterTable = CreateRunQuery.run(table, attrsNeeded, mo);
		
		// next, query the ip address table
		attrsNeeded = new Vector();
		attrsNeeded.addElement("MANAGED_OBJ_ID"); // key
		attrsNeeded.addElement("IP_INDEX"); // key
		attrsNeeded.addElement("IP_ADDRESS");
		attrsNeeded.addElement("SUBNET_MASK");
		table = "com.tivoli.twg.inventory.TWGIpAddressTable";
		TWGDbResultSet ipTable = CreateRunQuery.run(table, attrsNeeded, mo);
		// If either query gives no result or no rows, the tables are not joined. Only the object's
		// MAC list is used, with no IP data.
		if (adapterTable == null || ipTable == null ||
			adapterTable.getNumOfRows() <= 0 || ipTable.getNumOfRows() <= 0) {
			DBG.DEBUG_PRINT("WakeupToolServer(): CreateRunQuery() failed, using mo attrs...\n");
			// backup plan
			DataValue macAddrListVal = mo.getAttributeValue("MO.MACAddrList", Locale.getDefault());
			if (macAddrListVal == null || !(macAddrListVal instanceof TWGStringArray)) {
		    	DBG.DEBUG_PRINT("WakeupToolServer(): Cannot get MAC_ADDR_LIST" + macAddrListVal + '\n');
				return 2;
			}
			
			TWGStringArray macArray = (TWGStringArray) macAddrListVal;
			int numMacs = macArray.getLength();
			for (int i = 0; i < numMacs; ++i) {
				macs.addElement(macArray.getValueAt(i));
				ips.addElement("255.255.255.255");
				masks.addElement("255.255.255.255");
			}
		} else {
	    	DBG.DEBUG_PRINT("WakeupToolServer(): CreateRunQuery() succeeded\n");
            // Rewinds the adapter result set so every adapter row is read, whatever its earlier
            // position.
            adapterTable.setPosition(0);
            while (adapterTable.next()) {
                boolean ipFound = false;
				try {
					int index = adapterTable.getInt("ADAPTER_INDEX");
	                // The IP table is rewound for each adapter because it is scanned once per
	                // adapter row. An adapter with two IP rows of the same index adds two entries,
	                // with its MAC repeated.
	                ipTable.setPosition(0);
					while (ipTable.next()) {
						// Adapters and IP rows are joined only on ADAPTER_INDEX equal to IP_INDEX.
						// Both queries were already limited to this object.
						if (index == ipTable.getInt("IP_INDEX")) {
						ipFound = true;
						macs.addElement(adapterTable.getString("MAC_ADDRESS"));
						ips.addElement(ipTable.getString("IP_ADDRESS"));
						masks.addElement(ipTable.getString("SUBNET_MASK"));
						DBG.DEBUG_PRINT("WakeupToolServer: mac: " + adapterTable.getString("MAC_ADDRESS") + '\n');
						DBG.DEBUG_PRINT("WakeupToolServer: ip: " + ipTable.getString("IP_ADDRESS") + '\n');
						DBG.DEBUG_PRINT("WakeupToolServer: mask: " + ipTable.getString("SUBNET_MASK") + '\n');						
						}
					}
					// An adapter with no matching IP row is still returned, with the limited
					// broadcast address, so its MAC can be woken.
					if (ipFound == false) {
						macs.addElement(adapterTable.getString("MAC_ADDRESS"));
						ips.addElement("255.255.255.255");
						masks.addElement("255.255.255.255");
						DBG.DEBUG_PRINT("WakeupToolServer: mac1: " + adapterTable.getString("MAC_ADDRESS") + '\n');
						DBG.DEBUG_PRINT("WakeupToolServer: ip1: 255.255.255.255" + '\n');
						DBG.DEBUG_PRINT("WakeupToolServer: mask1: 255.255.255.255" + '\n');						
					}
				} catch (Exception e) {
	            	DBG.DEBUG_PRINT("WakeupToolServer(): " + e + '\n');
					return 1;
				}
            }
		}
		DBG.DEBUG_PRINT("WakeupToolServer.getNetworkSettings(): success\n" +
			"Macs: " + macs + '\n');
		DBG.DEBUG_PRINT("WakeupToolServer(): Addrs: " + ips + '\n');
		DBG.DEBUG_PRINT("WakeupToolServer(): Masks: " + masks + '\n');
	    return 0;
    }			

	/**
     * Sends one or more wake on LAN messages to the master D-Server
     */
	public static void sendWakesToDServer(String[] macs, String[] broadcastAddrs) {
		RunDbAction dbAction = new RunDbAction();
		DBG.DEBUG_PRINT("WakeupToolServer sendWakesToDServer\n");

		// One message per MAC, paired by index with broadcastAddrs. The broadcast array must
		// therefore be at least as long as the MAC array.
		WakeOnLanMsg[] wolMsgs = new WakeOnLanMsg[macs.length];
		for(int i=0;i<macs.length;i++)
		{
			wolMsgs[i] = new WakeOnLanMsg(macs[i],broadcastAddrs[i], "255.255.255.255");
		}
		
		//get master d server ip and port.
		String query = "SELECT ip, subnetMask, httpPortNumber FROM Dserver";
		// Rows are mapped onto DserverTableRow beans. When the table is empty, nothing is sent and
		// no error is reported.
		ArrayList dsRows = dbAction.queryDb(query, "com.ibm.rdm.tools.prefs.dserver.DserverTableRow", true);
		if(!dsRows.isEmpty()) {
			DserverTableRow dsRow = null;
			
			/*
			 * only the first row is used; it should be the master D-Server
			 */
			
			//OK now we have the master ds, construct the package and send it.
			{
				// Only the first returned row is used. The query has no ORDER BY, so which row is
				// first depends on the database.
				dsRow = (DserverTableRow) dsRows.get(0);
				//create an envelope for the msgs being sent.
				DsMsgEnvelope env = null;
	
				DBG.DEBUG_PRINT("Sending wake to D-Server: " + dsRow.getIp() + ':'
						+ dsRow.getHttpPortNumber() + '\n');
				env = new DsMsgEnvelope();
				// The header carries the D-Server IP and HTTP port taken from that row. All MAC
				// messages travel together in one envelope body.
				env.setDsHeader(new DsMsgHeader(null,dsRow.getIp(),(int)dsRow.getHttpPortNumber()));
				env.setDsBody(wolMsgs);	
				//construct the msg using the command class
				Command msg = null;
				CommandCompleteListener listener = new CommandCompleteListener() {
					public final void CommandComplete(Command arg0) {
						// Return code 8208 is logged as success and any other code as an error.
						// Nothing else reacts to the outcome.
						switch ((int) arg0.ReturnCode()) {
							case 8208:
								DBG.DEBUG_PRINT("OK received from DSERVER WAKE: "
										+ arg0.ReturnCode() + '\n');
								break;
							default:
								DBG.DEBUG_PRINT("WAKE error from DSERVER: "
										+ arg0.ReturnCode() + '\n');
								break;
						}
					}	
				};
				try {
					msg = new DsWolCommand(listener,env);
				} catch (NotSerializableException e) {
					DBG.DEBUG_PRINT("NotSerializableException: " + e.getMessage() + '\n');
				}
				
				// The message is routed by the node name RDMMasterDS.
				msg.SetDestinationAddress("RDMMasterDS");
				
				//send the msg
				asyncSend(msg);	
			}
		}
	}

	/**
	 * Sends through the RDMServer service node, not this class's node, and does not wait for a
	 * reply. A refused send and every exception are only logged.
	 */
	private static final void asyncSend(Command msg) {
		DBG.DEBUG_PRINT("WakeupToolServer asyncSend\n");
		try {
			if (!RDMServer.getServiceNode().SendAsynchCommand(msg)) {
				DBG.DEBUG_PRINT("SendAsynchCommand failed.\n");
			}
		} catch (ServiceNodeClosedException e) {
			DBG.DEBUG_PRINT("ServiceNodeClosedException: " + e.getMessage() + '\n');
		} catch (InterruptedException e) {
			DBG.DEBUG_PRINT("InterruptedException: " + e.getMessage() + '\n');
		} catch (ServiceNodeException e) {
			DBG.DEBUG_PRINT("ServiceNodeException: " + e.getMessage() + '\n');
		}
	}

    /**
     * Clears the thread table
     */
    private final void resetState() {
        // The constructor replaces this null with a new table right after the call.
        threadId = null;
    }

    public WakeupToolServer() {
        resetState();
		DBG.logfile = "TWGRAS";
		DBG.DEBUG_PRINT("WakeupToolServer constructor\n");
        
        /* Create serviceNode and register commands that this task will accept... */
        threadId = new Hashtable();
        Exception failure = null;

        try {
        	// The listener is registered before Create so that commands are routed to
        	// CommandReceived as soon as the node exists.
        	sn = new ServiceNode("WakeupToolServer", false);
            sn.RegisterDefaultCommandListener(this);
            // A false result is only logged, so the object is still built and run will use a node
            // that was not created.
            if (sn.Create()) {
            	DBG.DEBUG_PRINT("WakeupToolServer: Service node created, name = " + sn.Name() + '\n');
            } else {
            	DBG.DEBUG_PRINT("WakeupToolServer: Service node create failed." + '\n');            	
            }
        } catch (BadServiceNodeImplException bsne) {
            failure = bsne;
        } catch (ServiceNodeClosedException snce) {
            failure = snce;
        } catch (ServiceNodeException snce) {
            failure = snce;
        }

        // A creation failure is printed but not thrown, so construction always completes.
        if (failure != null) {
        	DBG.DEBUG_PRINT("WakeupToolServer: Exception encountered while creating service node" + '\n');
        	failure.printStackTrace();
        }
        DBG.DEBUG_PRINT("WakeupToolServer: Indicating ready for commands..." + '\n');
    }
}
