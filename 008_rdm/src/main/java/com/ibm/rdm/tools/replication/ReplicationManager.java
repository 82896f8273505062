/*
 * Keeps the master server's view of its remote DServers (RDS) and of the file replication jobs
 * queued for each, and decides when a file may be sent to one. A single instance loads the
 * non-master DServer rows into maps keyed by id, host name and IP, keeps the master's row apart,
 * and loads each RDS's ReplicationEntry list from the database on first use. Download requests
 * from an RDS or from the console check the file size against that RDS's small- and large-file
 * time windows, then save an entry that starts now or waits for a computed delay.
 * reviewTransactionsForStatusChange later starts entries that are due and purges finished ones.
 * Status, configuration, enable, disable, delete and shutdown messages are wrapped in
 * DsMsgEnvelope objects and sent as commands through a service node to the "RDMMasterDS" address,
 * while authentication data from an RDS creates or updates its row and recorded heartbeats decide
 * whether it is alive.
 */
package com.ibm.rdm.tools.replication;

import com.ibm.rdm.IpValueNumeric;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmSystemValues;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DServerChange;
import com.ibm.rdm.base.DbColumnReturnSingleLong;
import com.ibm.rdm.base.DbColumnReturnSingleString;
import com.ibm.rdm.base.DbColumnReturnTwoStringsTwoLongs;
import com.ibm.rdm.base.GetNextTableKey;
import com.ibm.rdm.base.RdmReturnInt;
import com.ibm.rdm.base.RdmVersion;
import com.ibm.rdm.base.RepositoryAccessBase;
import com.ibm.rdm.dserver.Utils;
import com.ibm.rdm.dserver.bean.ds.AuthenticationRequestMsg;
import com.ibm.rdm.dserver.bean.ds.DServerDisableMsg;
import com.ibm.rdm.dserver.bean.ds.DServerEnableMsg;
import com.ibm.rdm.dserver.bean.ds.DServerShutdownMsg;
import com.ibm.rdm.dserver.bean.ds.DeleteFileMsg;
import com.ibm.rdm.dserver.bean.ds.DsConfigBean;
import com.ibm.rdm.dserver.bean.ds.DsConfigChangeMsg;
import com.ibm.rdm.dserver.bean.ds.DsMsgBody;
import com.ibm.rdm.dserver.bean.ds.DsMsgEnvelope;
import com.ibm.rdm.dserver.bean.ds.DsMsgHeader;
import com.ibm.rdm.dserver.bean.ds.IpConfigBean;
import com.ibm.rdm.dserver.bean.ds.ReplicateMsg;
import com.ibm.rdm.dserver.exception.ConfigFileException;
import com.ibm.rdm.dserver.ipc.DsConfigChangeCommand;
import com.ibm.rdm.dserver.ipc.DsDServerDisableCommand;
import com.ibm.rdm.dserver.ipc.DsDServerEnableCommand;
import com.ibm.rdm.dserver.ipc.DsDeleteFileCommand;
import com.ibm.rdm.dserver.ipc.DsReplicateCommand;
import com.ibm.rdm.template.base.CommonDbLookups;
import com.ibm.rdm.template.base.RDMConstants;
import com.ibm.rdm.tim.FileListBuilder;
import com.ibm.rdm.tools.prefs.dserver.DserverConstants;
import com.ibm.rdm.tools.prefs.dserver.DserverSubnetsTableRow;
import com.ibm.rdm.tools.prefs.dserver.DserverTableRow;
import com.tivoli.twg.libs.BadServiceNodeImplException;
import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.CommandCompleteListener;
import com.tivoli.twg.libs.ServiceNodeClosedException;
import com.tivoli.twg.libs.ServiceNodeException;
import com.tivoli.twg.log.TWGRas;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Extends RepositoryAccessBase for its database helpers (runDbQuery, runDbUpdate, closeConnection,
 * getRepository, getSystemParm) and implements CommandCompleteListener so that commands built by
 * createCommand report back to CommandComplete. Instances come only from getObject, because the
 * constructor is private.
 */
public class ReplicationManager extends RepositoryAccessBase 
								implements CommandCompleteListener {
	/**
	 * Results of authenticateDServer: AUTH_NOTFOUND when the host name is not a known non-master
	 * DServer, AUTH_DISABLED when its cached row is disabled, AUTH_OK otherwise.
	 */
	public static int AUTH_DISABLED = 13;
	public static int AUTH_NOTFOUND = 17;
	public static int AUTH_OK = 19;

	/**
	 * Holds the single instance; getObject fills it on the first call and returns the same object
	 * afterwards.
	 */
	private static ReplicationManager singleObject = null; 		
	public static final String ENABLE_ALL_RDS_TAG = "enableAllRds";
	// when set, an authenticating RDS is stored as enabled
	static boolean autoEnableRds = false;
	
	/**
	 * Read by updateDServerConfigData: while true, every authenticating RDS is written with
	 * bServerDisabled = 0, overriding the value stored for it.
	 */
	public static void setAutoEnableRds(boolean autoEnableRds) {
		ReplicationManager.autoEnableRds = autoEnableRds;
	}

	/**
	 * The first call runs the private constructor, which queries the DServer table, opens the
	 * service node and starts the replication timer thread, so that cost and those side effects
	 * fall on whichever caller arrives first.
	 */
	public static ReplicationManager getObject() {
		if (singleObject == null) {
			singleObject = new ReplicationManager();
		} 
		return singleObject;
	}
	
	// Key is the DServer id, the value is an ArrayList of its ReplicationEntry objects
	TreeMap mapRepositoryEntry;
	// Key is the DServer id, the value is the DServerNameFields for that host.
	// These have all the configuration info for the RDS
	TreeMap mapDServerNameId;
	// Key is the IP, value is dServerId
	TreeMap mapDServerIpToId;
	// Key is the Host Name, value is dServerId
	TreeMap mapDServerNameToId;
	// The root of the repository, for relative path names
	String sRepositoryRoot;
	// Service node used to send commands
	ReplicationManagerServiceNode replMgrServNode;
	// Generator for repository entry IDs
	long lReplEntryId;
	// The communication fields for the DServerMaster
	DServerNameFields dServerMasterNameFields;
	// ArrayList of subnets and their DServer's
	ArrayList arrlDServerSubnetEntry;
	// Key is the DServer longID and value is the date the last heartbeat was received
	HashMap mapDServerLastUpdate;
	// Timer Thread, gets launched in this constructor
	ReplicationTimer replicationTimer;
	// Indicates whether the replication entries have been loaded yet
	boolean bEntriesLoadedFromDatabase;
	
	// Order used for the master DServer table row
	int MASTER_DSERVER_ORDER;
	
	/**
	 * Creates the service node named "RDMReplicationManager" on first use and caches it. The three
	 * service-node exceptions are only logged, so the field stays null and the next call tries
	 * again; syncSend and asyncSend call this each time instead of reading the field.
	 */
	protected ReplicationManagerServiceNode getReplMgrServNode() {
		if(replMgrServNode == null) {
			try {
				replMgrServNode = 
				new ReplicationManagerServiceNode("RDMReplicationManager",this);
			} catch (BadServiceNodeImplException e) {
				RdmDebug.error( new StringBuffer(
				"BadServiceNodeImplException ")
				.append(e.getMessage()).toString());
			} catch (ServiceNodeClosedException e) {
				RdmDebug.error(new StringBuffer(
				"ServiceNodeClosedException ")
				.append(e.getMessage()).toString());
			} catch (ServiceNodeException e) {
				RdmDebug.error(new StringBuffer(
				"ServiceNodeException ")
				.append(e.getMessage()).toString());
			}
		}
		
		// The fresh Exception is passed only so the log shows the stack of the caller that
		// received null.
		if(replMgrServNode == null) {
			RdmDebug.error(
			"ReplicationManager.getReplMgrServNode failed - returning null",
			new Exception());
		}
		return replMgrServNode;
	}

	/**
	 * Loads the row with bIsMaster = 1 into dServerMasterNameFields. The row is taken only when
	 * the query returns exactly one; with zero or several rows the field keeps its previous value,
	 * which is null before the first success, and getDServer, dServerDataChanged and the send
	 * methods read lDServer from it.
	 */
	protected void getMasterDServerData() {
		String sSql = "select name,ip, id, httpPortNumber, " +
					"bServerDisabled, bRepositoryEnabled, logFilePath, " +
					"logFileName, mtftpPoolSize, mtftpPortNumber, mtftpIpRangeStart, "+
					"mtftpServerPort, mtftpServerPortRange, "+
					"bRunOnWinOs, bMulticastEnabled, blocksizeMtftpGet, blocksizeMtftpPut "+
					"from DServer";
		String sWhere = new StringBuffer()
		.append(" where bIsMaster = ")
		.append(String.valueOf(1))
		.toString();
		ArrayList arrl = 
		runDbQuery(
		new StringBuffer().append(sSql).append(sWhere).toString(), 
		com.ibm.rdm.tools.prefs.dserver.DserverTableRow.class.getName());
		if(arrl.size() == 1) {
			DserverTableRow drGotIt = 
			(DserverTableRow)arrl.get(0);
			dServerMasterNameFields = new DServerNameFields(
			drGotIt.getName(), 
			drGotIt.getIp(), 
			drGotIt.getId(),
			drGotIt.getHttpPortNumber(),
			drGotIt.getServerDisabled(),
			drGotIt.getRepositoryEnabled(),
			drGotIt.getLogFilePath(),
			drGotIt.getLogFileName(),
			// data needed for PXE 
			drGotIt.getMtftpPoolSize(),
			drGotIt.getMtftpPortNumber(),
			drGotIt.getMtftpIpRangeStart(),
			drGotIt.getMtftpServerPort(),
			drGotIt.getMtftpServerPortRange(),
			drGotIt.isRunOnWinOs(),
			drGotIt.isMulticastEnabled(),
			drGotIt.getBlocksizeMtftpGet(),
			drGotIt.getBlocksizeMtftpPut());		
		}
		// Releases the connection that runDbQuery used.
		closeConnection();
	}
	

	/**
	 * Builds mapRepositoryEntry from the database by asking ReplicationEntry.getByDServer for each
	 * id in mapDServerNameId. Because that map holds only non-master rows, entries stored for the
	 * master id are not loaded. Lists are appended to rather than replaced, so a second run would
	 * duplicate entries; the bEntriesLoadedFromDatabase flag in the callers keeps it to one run.
	 */
	protected void loadReplicationEntries() {

		// A throwaway entry with id 0 that serves only as the receiver for getByDServer.
		ReplicationEntry re = new ReplicationEntry(0);
		for (Iterator iter = mapDServerNameId.keySet().iterator();
		iter.hasNext();
		) {
			Long lKey = (Long)iter.next();
			ArrayList arrl = re.getByDServer(lKey.longValue(), this);
			// A null result means the DServer has no stored entries; no empty list is stored, so
			// getEntriesForDServer keeps returning null for it.
			if(arrl == null) {
				continue;
			}
			if(mapRepositoryEntry.get(lKey) == null) {
				mapRepositoryEntry.put(lKey, arrl);
			} else {
				((ArrayList) mapRepositoryEntry.get(lKey)).addAll(arrl);
			}
		}

	}
	
	
	/**
	 * Reloads arrlDServerSubnetEntry from the DServerServicableSubnet table, one
	 * DServerSubnetEntry per row holding the subnet IP, its mask and the owning DServer id. The
	 * existing list object is reused and cleared rather than replaced; dServerFromIp reads this
	 * list.
	 */
	protected void loadDServerServicableSubnets() {
		String s2 = new StringBuffer()
			.append("select subnetIp, subnetMask, dServerId, ")
			.append(6)
			.append(" from DServerServicableSubnet")
			.toString();


		ArrayList arl2 = 
			runDbQuery(s2, 
			com.ibm.rdm.base.DbColumnReturnTwoStringsTwoLongs.class.getName());
		
		if(arrlDServerSubnetEntry == null) {
			arrlDServerSubnetEntry = new ArrayList();
		} else {
			arrlDServerSubnetEntry.clear();
		}
									
		for (Iterator iter2 = arl2.iterator(); iter2.hasNext();) {
			DbColumnReturnTwoStringsTwoLongs element = 
			(DbColumnReturnTwoStringsTwoLongs)iter2.next();
			// The subnet address goes through setIpValue and the mask through setMask, the two
			// forms that isEqualWithMaskFromInput compares in dServerFromIp.
			IpValueNumeric ip = new IpValueNumeric();
			ip.setIpValue(element.getString1());
			IpValueNumeric mask = new IpValueNumeric();
			mask.setMask(element.getString2());
			DServerSubnetEntry dse = 
			new DServerSubnetEntry(
			ip, 
			mask, 
			element.getLong1()
			);
			arrlDServerSubnetEntry.add(dse);
		}	
		closeConnection();
	}
			

	/**
	 * @param ip
	 * @return the id of the DServer serving the subnet of ip, -1 if none
	 */
	public long dServerFromIp(String ip) {
		// Parses the address once, then returns the DServer of the first subnet entry whose masked
		// value matches. Entries are tried in the order the subnet query returned them, so with
		// overlapping subnets the earlier row wins; an empty or never-loaded list gives -1 without
		// any comparison.
		IpValueNumeric ipIpn = new IpValueNumeric();
		ipIpn.setIpValue(ip);
		
		if(arrlDServerSubnetEntry == null 
			||
			arrlDServerSubnetEntry.size() == 0) {
			return -1;
		}
		
		// Loop thru the subnets and look for matching 
		for (Iterator iter3 = arrlDServerSubnetEntry.iterator();
			iter3.hasNext();
		) {
			DServerSubnetEntry dse =
				(DServerSubnetEntry)iter3.next();
			if (ipIpn.isEqualWithMaskFromInput(dse.ipMask)) {
				return dse.lDServer;
			} 		
		}
	
		return -1;
	}

	/**
	 * cmd arrives when the subnets have changed 
	 */
	public void dServerServicableSubnetChange() {
	}


	/**
	 * Called when one or more RDS have a dServerChange.
	 * Collects the current fields of the changed DServers, reloads
	 * the DServer list and propagates the changes.
	 */
	public void dServerDataChangedCmd(DServerChange[] avDSCs) {
		// Captures the DServerNameFields objects as they are before the reload below.
		// getDServerList clears the maps and builds new objects, but this TreeMap still points at
		// the old ones, so dServerDataChanged can compare old values and address a DServer at its
		// old host, IP and port. Ids sort ascending; an id not in the map is logged and left out.
		TreeMap tmChangesOrdered = new TreeMap();
		for (int i = 0; i < avDSCs.length; i++) {
			Long lKey = new Long(avDSCs[i].getDServer());
			if(mapDServerNameId.containsKey(lKey)) {
				tmChangesOrdered.put(
				lKey,
				mapDServerNameId.get(lKey));
			} else {
				RdmDebug.error("ReplicationManager - DServerChange no key in map");
				
			}
		}
		

		
		// Must follow the capture above: reloading first would leave only the new values in both
		// places.
		getDServerList();
		
		// Receives the change list plus the pre-reload fields; the current fields are read from
		// the reloaded maps inside it.
		dServerDataChanged(avDSCs, tmChangesOrdered);
		
	}

	/**
	 * Looks up the list for DServer dia and, on the first entry whose id equals lRe, deletes its
	 * database row and removes it through the iterator, which avoids a
	 * ConcurrentModificationException. Any later entry with the same id is not touched.
	 */
	public void deleteReplicationEntry(long dia, long lRe) {

		ArrayList arl = getEntriesForDServer(dia);
		
		ReplicationEntry reDel = null;
		
		for (Iterator iter = arl.iterator(); iter.hasNext();) {
			ReplicationEntry re = (ReplicationEntry)iter.next();
			if(re.getId() == lRe) {
				re.delete(this);
				iter.remove();
				break;
			} 
		}
	}


	/**
	 * Rebuilds the three lookup maps from every DServer row with bIsMaster = 0, then refreshes the
	 * master fields. The maps are created once and cleared on each call, so the same map objects
	 * stay in the fields; the IP and name maps are ordered by a StringComparatorNoCase. A name or
	 * IP shared by two rows keeps only the id read last.
	 */
	protected void getDServerList() {
		if(mapDServerNameId == null) {
			mapDServerNameId = new TreeMap();
		} 
		if(mapDServerIpToId == null) {
			StringComparatorNoCase scnc = new StringComparatorNoCase();
			mapDServerIpToId = new TreeMap(scnc);
		} 
		if(mapDServerNameToId == null) {
			StringComparatorNoCase scnc = new StringComparatorNoCase();
			mapDServerNameToId = new TreeMap(scnc);
		} 
		String sSql = 	"select name,ip, id, httpPortNumber, " +
						"bServerDisabled, bRepositoryEnabled, logFilePath, " +
						"logFileName, mtftpPoolSize, mtftpPortNumber, mtftpIpRangeStart, "+
						"mtftpServerPort, mtftpServerPortRange, "+
						"bRunOnWinOs, bMulticastEnabled, blocksizeMtftpGet, blocksizeMtftpPut "+
						"from DServer";
						
		// Cleared before the query so rows deleted from the table also leave the maps.
		mapDServerNameId.clear();
		mapDServerIpToId.clear();
		mapDServerNameToId.clear();

		// Omit the master, bIsMaster = 0
		String sWhere = new StringBuffer()
			.append(" where bIsMaster = ")
			.append(String.valueOf(0))
			.toString();

		ArrayList arrl = 
			runDbQuery(
			new StringBuffer().append(sSql).append(sWhere).toString(), 
			com.ibm.rdm.tools.prefs.dserver.DserverTableRow.class.getName());
		for (Iterator iter = arrl.iterator(); iter.hasNext();) {
			DserverTableRow drGotIt = 
			(DserverTableRow)iter.next();
			DServerNameFields dsnfLoop = new DServerNameFields(
			drGotIt.getName(), 
			drGotIt.getIp(), 
			drGotIt.getId(),
			drGotIt.getHttpPortNumber(),
			drGotIt.getServerDisabled(),
			drGotIt.getRepositoryEnabled(),
			drGotIt.getLogFilePath(),
			drGotIt.getLogFileName(),
			// data needed for PXE 
			drGotIt.getMtftpPoolSize(),
			drGotIt.getMtftpPortNumber(),
			drGotIt.getMtftpIpRangeStart(),
			drGotIt.getMtftpServerPort(),
			drGotIt.getMtftpServerPortRange(),
			drGotIt.isRunOnWinOs(),
			drGotIt.isMulticastEnabled(),
			drGotIt.getBlocksizeMtftpGet(),
			drGotIt.getBlocksizeMtftpPut());		

			Long lKey = new Long(drGotIt.getId());
			mapDServerNameId.put(lKey, dsnfLoop);
			mapDServerIpToId.put(drGotIt.getIp(), lKey);
			mapDServerNameToId.put(drGotIt.getName(), lKey);
		}
		// Refreshes dServerMasterNameFields as well, since the query above excludes the master row
		// and getDServer checks the master first.
		getMasterDServerData();
		closeConnection();
	}


	/**
	 * @param ian DServer id
	 * @return the replication entries of the DServer, null if none
	 */
	public ArrayList getEntriesForDServer(long ian) {
		// Loads all stored entries once, on the first call to any of the entry accessors; the flag
		// is set right after, so later calls never append the rows again.
		if (!bEntriesLoadedFromDatabase){
			loadReplicationEntries();
			bEntriesLoadedFromDatabase = true;
		}
		
		Long lKey= new Long(ian);  
		// An unknown id, including -1 from a failed name lookup, or a DServer with no entries
		// returns null, so callers must check for it.
		if(!mapRepositoryEntry.containsKey(lKey) 
		) {
			return null;
		}
		return 
		(ArrayList)
		mapRepositoryEntry.get(lKey);
	}

	/**
	 * Resolves the host name through dServerNameToId; an unknown name logs an error and yields -1,
	 * which has no list, so null is returned.
	 */
	public ArrayList getEntriesForDServer(String sHost) {		 
		return getEntriesForDServer(dServerNameToId(sHost));
	}
	
	
	/**
	 * Called from a remote machine, checks whether the file may be
	 * replicated to the RDS and, if so, creates a replication entry
	 * with a scheduled download time.
	 * 
	 * aString is the filename, aUserKey is the host name of the requesting DServer.
	 * 
	 * See OkToDownloadAndWhen for the returned values.
	 */
	public int requestToDownloadFromMasterDServer(String aString, String aUserKey) {
		// The host name in aUserKey becomes an id first; an unknown name becomes -1, for which
		// isDserverAvailable finds no row.
		return requestToDownloadFromMasterDServer(aString, dServerNameToId(aUserKey));

	}
		
	/**
	 * Same as above with the DServer id.
	 * Returns one of the OkToDownloadAndWhen states.
	 */	
	public int requestToDownloadFromMasterDServer(String aString, long aUserKey) {
		
		
		// If the file does not exist then the file is not available for replication.
		long sizeInMegs = getFileSize(aString);
		// getFileSize(String) gives the byte length of a file or the summed size of a directory
		// tree, and -1 when the path does not exist or is neither; only -1 stops the request here,
		// so an empty file continues with size 0.
		if(sizeInMegs == -1) {
			RdmDebug.debug(new StringBuffer("ReplicationManager.requestToDownloadFromMasterDServer ")
			.append(aString)
			.append(" REQUESTED_FILE_NOT_FOUND")
			.toString()
			);
			return OkToDownloadAndWhen.REQUESTED_FILE_NOT_FOUND;	
		}
		
		// Is the DServer enabled and in the replication enabled state
		OkToDownloadAndWhen errBad = isDserverAvailable(aUserKey);
		// A non-null result means the row is disabled or has replication turned off; its code is
		// returned and no entry is created.
		if (errBad != null) {
			RdmDebug.debug(new StringBuffer(
			"ReplicationManager.requestToDownloadFromMasterDServer ")
			.append("This RDS(id) is not available for replication : ")
			.append(String.valueOf(aUserKey))
			.toString()
			);

			return errBad.okToDownloadNow;
		} 
		
		
		// Time and size restrictions
		OkToDownloadAndWhen toDownload = 
			requestWithinTimeSizeRestrictions(aUserKey, sizeInMegs);
		
		// Maps the window decision onto the stored status: 258 for a download that may start now,
		// 257 for one held until its scheduled time.
		long lStatus = 0;
		
		if (toDownload.okToDownloadNow == OkToDownloadAndWhen.OK_TO_DOWNLOAD) {
			lStatus = 258L; // download now
		} else if (toDownload.okToDownloadNow == OkToDownloadAndWhen.DONT_DOWNLOAD_NOW) {
			lStatus = 257L; // scheduled for later
		} 
		
		// REQUESTED_FILE_NOT_FOUND here means the DServer row was missing when the time windows
		// were read; any other result saves an entry and adds it to the in-memory list. Nothing is
		// sent to the RDS on this path; the caller learns the decision from the return value.
		if(toDownload.okToDownloadNow != OkToDownloadAndWhen.REQUESTED_FILE_NOT_FOUND) {
			// create a replication/download entry and store it in the database
			addReplicationEntry(
			aUserKey, 
			createAddReplicationEntry(
			aString, 
			sizeInMegs,
			aUserKey,
			lStatus,
			toDownload.lmilleSecToWhenOk));
		}
		return toDownload.okToDownloadNow;
	}	
	
		
	
	/**
	 * @param ian
	 * @param re
	 */
	protected synchronized void addReplicationEntry(long ian, ReplicationEntry re) {
		// Loads stored entries before adding: loadReplicationEntries appends, so loading after an
		// add would put the saved copy of this entry into the list a second time. Being
		// synchronized, it does not run at the same time as reviewTransactionsForStatusChange or
		// updateStatus on this object.
		if (!bEntriesLoadedFromDatabase){
			loadReplicationEntries();
			bEntriesLoadedFromDatabase = true;
		}

		Long lKey= new Long(ian);  
		ArrayList arl = (ArrayList)mapRepositoryEntry.get(lKey);
		// A DServer's first entry creates its list.
		if(arl == null) {
			arl = new ArrayList();
			mapRepositoryEntry.put(lKey, arl);
		} 
		if(arl != null) {
			arl.add(re);
		}
	}

	
	/**
	 * @param sA
	 * @return the DServer id, -1 if not found
	 */
	protected long dServerNameToId(String sA) {
		// Returns -1 and logs when the name is absent; callers pass that -1 on, where
		// getEntriesForDServer yields null and getDServer yields null unless -1 is the master id.
		if(mapDServerNameToId.containsKey(sA)) {
			return ((Long)mapDServerNameToId.get(sA)).longValue();
		} else {
			RdmDebug.error(
			 new StringBuffer("ReplicationManager dServer Name missing in mapDServerNameToId")
			.append(sA).toString()
			);
			return -1;
		}
	}

	
	/**
	 * @param sA
	 * @return the DServer id, -1 if not found
	 */
	protected long dServeIpToId(String sA) {
		// Same lookup as dServerNameToId, but in the IP map; heartbeatReceived uses it.
		if(mapDServerIpToId.containsKey(sA)) {
			return ((Long)mapDServerIpToId.get(sA)).longValue();
		} else {
			RdmDebug.error(
			 new StringBuffer("ReplicationManager sIp Name missing in mapDServerNameToId")
			.append(sA).toString()
			);
			return -1;
		}
	}

	
	/**
	 * @param ian
	 * @return
	 */
	protected DServerNameFields getDServer(long ian) {
		// Looks in the current mapDServerNameId; dServerDataChanged uses the two-argument form
		// with its pre-reload map instead.
		return getDServer(ian, mapDServerNameId);
	}
	
	/**
	 * The master is not stored in the maps, so its id is matched against dServerMasterNameFields
	 * first and the supplied map is consulted only for other ids; an id found in neither gives
	 * null.
	 */
	protected DServerNameFields getDServer(long ian, TreeMap tm) {
		if(ian == dServerMasterNameFields.lDServer) {
			return dServerMasterNameFields;
		} else {
			Long lKey = new Long(ian);
			if(tm.containsKey(lKey)) {
				return (DServerNameFields) tm.get(lKey);
			} else {
				return null;
			}
		}
	}

	/**
	 * Entry point into the Replication Manager for the console.
	 * 
	 * @param aDestDServerId
	 * @param aSrcDatabaseEntryId
	 */
	public void requestToDownloadFromConsole( 	
	long aDestDServerId, long aSrcDatabaseEntryId) {
		// Resolves the image id to its path under the image root. For a plain file, the name
		// without directory and extension goes to RdmUtil.multiVolImagesFromPrimary, and each
		// returned volume is requested separately; a path ending in win.img, for example, gives
		// the base win. A directory is passed whole to the File overload, which walks it.
		String sSrcDatabaseEntry = imageIdToFile(aSrcDatabaseEntryId);
		File f = new File(sSrcDatabaseEntry);
		if(!f.isDirectory()) {
			// An image file: replicate every volume of the image
			String sSrcFileNameOnly = sSrcDatabaseEntry.substring(
				sSrcDatabaseEntry.lastIndexOf(File.separator)+1);
			File[] aFiles = RdmUtil.multiVolImagesFromPrimary(sSrcFileNameOnly.substring(
				0, sSrcFileNameOnly.lastIndexOf('.'))); 	
			

			for (int i = 0; i < aFiles.length; i++) {
				requestToDownloadFromConsole( 	
				aDestDServerId, aFiles[i]);
			}
			aFiles = null;
		} else {
			// A directory
			requestToDownloadFromConsole( 	
			aDestDServerId, f);
		}

	}
	
	/**
	 *	called by requestToDownloadFromConsole
	 */
	protected String imageIdToFile(long aSrcDatabaseEntryId) {
		// Reads InternalName of the RdmImage row with this id and returns it appended to the image
		// root, with RdmUtil.appendBackSlash putting a separator between them. The first returned
		// row is used.
		String s2 = 
		new StringBuffer()
			.append("Select InternalName from RdmImage")
			.append(" where id = ")
			.append(aSrcDatabaseEntryId)
			.toString();
		String sTail = getImageRoot();
		ArrayList arl2 = 
		runDbQuery(s2, 
		com.ibm.rdm.base.DbColumnReturnSingleString.class.getName());
		if(arl2.size() != 1) {
		}
		String sRoot = RdmUtil.appendBackSlash(sTail);
		sTail = 
		new StringBuffer().append(sRoot)
		.append(
		((DbColumnReturnSingleString) arl2.get(0)).getValue()
		).toString();
		closeConnection();				
		return sTail;
	}
	
	/**
	 * Entry point into the Replication Manager for the console.
	 * @param aDestDServerId
	 * @param aSrcDatabaseEntry
	 */

	public void requestToDownloadFromConsole(
	long aDestDServerId, String aSrcDatabaseEntry
	) {
		// Convenience form for a path string; it only wraps the path in a File.
		requestToDownloadFromConsole( 	
		aDestDServerId, new File(aSrcDatabaseEntry));
	}

/**
 * @param aDestDServerId
 * @param f
 */
public void requestToDownloadFromConsole(long aDestDServerId, File f) {			
		// Directories are expanded by replicateDirectory into one request per contained file, each
		// of which comes back through this method.
		if(f.isDirectory()) {
			replicateDirectory(aDestDServerId, f.getPath());
			return;
		}
		// File.length gives bytes despite the variable name; requestWithinTimeSizeRestrictions
		// shifts it to megabytes itself.
		long sizeInMegs = f.length();
		
		if (sizeInMegs == -1) {
			RdmDebug.debug(
			new StringBuffer("ReplicationManager.requestToDownloadFromConsole - ")
			.append("invalid file")
			.append(" can't determine size ")
			.append(f.getPath())
			.toString()
			);
			return;
		}
		
		// Checks the destination's time windows; unlike requestToDownloadFromMasterDServer, this
		// path does not consult isDserverAvailable.
		OkToDownloadAndWhen toDownload =
		 requestWithinTimeSizeRestrictions(aDestDServerId, sizeInMegs);
		long lStatus = 0;
		
		if (toDownload.okToDownloadNow == OkToDownloadAndWhen.OK_TO_DOWNLOAD) {
			lStatus = 258L; // download now
		} else if (toDownload.okToDownloadNow == OkToDownloadAndWhen.DONT_DOWNLOAD_NOW) {
			lStatus = 257L; // scheduled for later
		} 
		
		if(toDownload.okToDownloadNow != 
		OkToDownloadAndWhen.REQUESTED_FILE_NOT_FOUND) {
			// create a replication/download entry and store it in the database
			ReplicationEntry reEntry = 
			createAddReplicationEntry(
			f.getPath(),
			sizeInMegs,
			aDestDServerId,
			lStatus,
			toDownload.lmilleSecToWhenOk);
			addReplicationEntry(aDestDServerId, reEntry);
			// Only an entry allowed to start now is pushed to the RDS at once; scheduled ones are
			// sent by reviewTransactionsForStatusChange once their time arrives.
			if(lStatus == 258L) {
				sendStatusChangeToDServer(reEntry);
			}
		}

	}

	/**
	 * @param aDestDServerId
	 * @param sFileRemote
	 */
	protected void replicateDirectory(long aDestDServerId, String sFileRemote) {
		// FileListBuilder collects the tree under sFileRemote; each regular file is requested on
		// its own, so every file gets its own window check and ReplicationEntry, while directory
		// entries are skipped.
		FileListBuilder fl = new FileListBuilder();
		fl.setTreeRoot(sFileRemote);
		fl.buildTreeList();

		for(Iterator iIt = fl.getListOfFilesInTree().iterator(); 
			iIt.hasNext();) {
			File fFl = (File)iIt.next();
			if(fFl.isFile()) {
				requestToDownloadFromConsole(
				aDestDServerId, fFl.getAbsolutePath());
			}
		}
	

	}
	
	
	/**
	 * Creates a replication entry and saves it in the database.
	 */
	protected ReplicationEntry createAddReplicationEntry(
	String sFilePath, long lAvSize,
	long ian, long lStatus, long lDelay) {		
		// Each entry takes the next id from lReplEntryId, which initFields sets to 0 and which
		// only counts up within this process. The scheduled time is now plus lDelay milliseconds,
		// the last-update time is the file's modification time, and the error code and
		// status-change time start fresh before save writes the row.
		if (!bEntriesLoadedFromDatabase){
			loadReplicationEntries();
			bEntriesLoadedFromDatabase = true;
		}
		ReplicationEntry reEntry = 
			new ReplicationEntry(lReplEntryId++);
		Date dCal = new Date();
		
		reEntry.setStatus(lStatus);
		reEntry.setDateScheduledDownLoadTime(
		dCal.getTime() + (lDelay)
		);		
		reEntry.setDateLastUpdate(
			new File(sFilePath).lastModified());
		
		
		String sFileSave = sFilePath;
		
		// Cuts the path to the repository's length and compares ignoring case; on a match only the
		// remainder is stored. With a repository of D:\repo\ and a path D:\repo\images\a.img the
		// stored name is images\a.img, while other paths keep their full form. A path shorter than
		// the repository makes substring throw.
		String sRoot =
		sFilePath.substring(
		0, getRepository().length());

		// store the path relative to the main repository
		if(getRepository()
		.compareToIgnoreCase(
		sRoot) == 0) 
		{
			sFileSave = sFilePath.substring(getRepository().length());
		}
		
		reEntry.setFileName(sFileSave);
		reEntry.setSizeBytes(lAvSize);
		reEntry.setDServerId(ian);
		reEntry.setErrorCode(0);
		reEntry.setDateLastStatusChange(dCal.getTime());
		reEntry.save(this);
		return reEntry;
		
	}

	/**
	 * @param toRds
	 * @return null if the DServer is available, otherwise the reason
	 */
	public OkToDownloadAndWhen isDserverAvailable(
	long toRds) {
		// Reads both flags of the DServer row and returns null when the row is missing or both
		// allow replication. When both are bad, RDS_DISABLED wins because it is assigned second.
		int OK = 0;
		int NOT_OK = 1;
		OkToDownloadAndWhen errAuth = null;
		ArrayList arrl = runDbQuery(
RdmUtil.substituteSubstring(
	"select bServerDisabled, bRepositoryEnabled  from DServer where id = %1",
	"%1", 
	new Long(toRds).toString()
	), 
com.ibm.rdm.tools.prefs.dserver.DserverTableRow.class.getName());
		// No row for the id means no error object, so an unknown DServer counts as available here.
		if(arrl.size() != 0) {
		DserverTableRow dTable = (DserverTableRow) arrl.get(0);	
		boolean bRepositoryEnabled = dTable.getRepositoryEnabled(); 
		boolean bServerDisabled = dTable.getServerDisabled(); 
			
			if ((bRepositoryEnabled == false) 
			|| (bServerDisabled == true)) {	
				errAuth = new OkToDownloadAndWhen();
				if (bRepositoryEnabled == false){
					errAuth.okToDownloadNow = 
					OkToDownloadAndWhen.RDS_REPLICATE_DISABLED;
				}				
				if (bServerDisabled == true) {
					errAuth.okToDownloadNow = 
					OkToDownloadAndWhen.RDS_DISABLED;
				}
			}
		}
	closeConnection();
		return errAuth;
	}
	
	/**
	 * @param ian
	 * @param lAvSize size in bytes
	 * @return
	 */
	public OkToDownloadAndWhen requestWithinTimeSizeRestrictions(
	long ian, long lAvSize) {
		
		// Windows are minutes past midnight, inclusive at both ends, read from the DServer row
		// together with largeFileThresholdMegs. The byte size is shifted right by 20 to whole
		// megabytes: 734,003,200 bytes gives 700, so with a threshold of 500 the file is large and
		// may go only in the large-file window, while a small file may use either window. A window
		// whose start is after its end matches no time, since both comparisons must hold.
		OkToDownloadAndWhen dtrWhenIsOk = 
		new OkToDownloadAndWhen();
	


		dtrWhenIsOk.lmilleSecToWhenOk = 0;
					
		String sSqlReplicaConfig = RdmUtil.substituteSubstring(
		"select largeFileMinPastMidnightStart, largeFileMinPastMidnightEnd, " +
		"smallFileMinPastMidnightStart, smallFileMinPastMidnightEnd, largeFileThresholdMegs  " +
		"from DServer where id = %1", 
		"%1", new Long(ian).toString());

		
		ArrayList arlReplicaConfig = 
		runDbQuery(sSqlReplicaConfig, 
		com.ibm.rdm.tools.prefs.dserver.DserverTableRow.class.getName());

		
		// A missing row, or more than one, yields REQUESTED_FILE_NOT_FOUND, which both callers
		// treat as a reason to create no entry.
		if(arlReplicaConfig.size() != 1) {
			dtrWhenIsOk.okToDownloadNow = OkToDownloadAndWhen.REQUESTED_FILE_NOT_FOUND;
			return dtrWhenIsOk;
		}
		
		
		DserverTableRow dTable = (DserverTableRow) arlReplicaConfig.get(0);	
		
		
		long fileThresholdLargerThanMegs = dTable.getLargeFileThresholdMegs();
		long largeFileHourStart = dTable.getLargeFileMinPastMidnightStart();
		long largeFileHourEnd = dTable.getLargeFileMinPastMidnightEnd();
		long smallFileHourStart = dTable.getSmallFileMinPastMidnightStart();
		long smallFileHourEnd = dTable.getSmallFileMinPastMidnightEnd();
	
			
		// The current minute of the day, compared directly with the stored window bounds.
		long minutesPastMidnightNow = RdmUtil.getTimeOfDayInMinutes();
			
		if (lAvSize >> 20 < fileThresholdLargerThanMegs)
		{
			// small files may go in either the small or the large file window
			if ((smallFileHourStart <= minutesPastMidnightNow && 
			minutesPastMidnightNow <= smallFileHourEnd) ||
			(largeFileHourStart <= minutesPastMidnightNow && 
			minutesPastMidnightNow <= largeFileHourEnd))
			{
				// ok send
				dtrWhenIsOk.okToDownloadNow = OkToDownloadAndWhen.OK_TO_DOWNLOAD;
				return dtrWhenIsOk;
			} else {
				// set waitdelay to the nearest start time
				long lMinutesToSmaller = minutesToNearestStartTime(
				minutesPastMidnightNow, largeFileHourStart, smallFileHourStart);
				dtrWhenIsOk.lmilleSecToWhenOk = 60000 * lMinutesToSmaller;
				dtrWhenIsOk.okToDownloadNow = OkToDownloadAndWhen.DONT_DOWNLOAD_NOW;	

	
			}
		} else {
			if (largeFileHourStart <= minutesPastMidnightNow && 
			minutesPastMidnightNow <= largeFileHourEnd) 
			{
			dtrWhenIsOk.okToDownloadNow = OkToDownloadAndWhen.OK_TO_DOWNLOAD;
			return dtrWhenIsOk;
			
			} else {
				// set waitdelay to the next large file start time
				if(minutesPastMidnightNow < largeFileHourStart) {
					dtrWhenIsOk.lmilleSecToWhenOk = 60000 * 
									(largeFileHourStart - minutesPastMidnightNow)
									;
				} else {
					dtrWhenIsOk.lmilleSecToWhenOk = 60000 * 
									((1440 - minutesPastMidnightNow)  + largeFileHourStart)
									;
				}
				dtrWhenIsOk.okToDownloadNow = OkToDownloadAndWhen.DONT_DOWNLOAD_NOW;	

	
			}
		}
		closeConnection();
		return dtrWhenIsOk;

	}

	/**
	 * @param minutesPastMidnightNow
	 * @param largeFileHourStart
	 * @param smallFileHourStart
	 * @return
	 */
	protected long minutesToNearestStartTime(long minutesPastMidnightNow, long largeFileHourStart, long smallFileHourStart) {
		// Picks a start time still ahead today, or the earlier of the two tomorrow when both have
		// passed; a start equal to now counts as ahead and gives 0. Example: now 1000 with starts
		// 120 and 300 gives 120 + 1440 - 1000 = 560; now 200 with large start 120 and small start
		// 300 gives 300 - 200 = 100.
		long lDelay;
		if(largeFileHourStart < minutesPastMidnightNow && smallFileHourStart < minutesPastMidnightNow) {
			lDelay = StrictMath.min(smallFileHourStart, largeFileHourStart) + 1440 - minutesPastMidnightNow;
		} else if(largeFileHourStart < minutesPastMidnightNow) {
			lDelay = smallFileHourStart - minutesPastMidnightNow;
		} else if (smallFileHourStart < minutesPastMidnightNow) {
			lDelay = largeFileHourStart - minutesPastMidnightNow;
		} else {
			lDelay = 
			StrictMath.min(
					smallFileHourStart
					,
					largeFileHourStart
					) 
			-
			minutesPastMidnightNow;
		}
		return lDelay;
	}

	/**
	 * @param aSrcDatabaseEntryId
	 * @return size in bytes, -1 if not found
	 */
	long getFileSize(long aSrcDatabaseEntryId) {
			
			// Reads sizeInMegs of the RdmImage row and shifts left by 20 to bytes, so 4 becomes
			// 4,194,304; any row count other than one gives -1. This overload takes an image id,
			// the one below a path.
			String s2 = RdmUtil.substituteSubstring(
			"select sizeInMegs from RdmImage where id = %1", 
			"%1", new Long(aSrcDatabaseEntryId).toString());

			ArrayList arl = runDbQuery(s2, 
			com.ibm.rdm.base.DbColumnReturnSingleLong.class.getName()
			);
			closeConnection();			
			if(arl.size() != 1) {
				return -1;
			}
			// database keeps megs, convert to bytes
			return ((DbColumnReturnSingleLong) arl.get(0)).getValue() << 20;
	}

	/**
	 * @param sFileRemote
	 * @return
	 * Return the size of the file, -1 if not known.
	 */
	long getFileSize(String sFileRemote) {
		// A regular file gives File.length, a directory the recursive sum from computeSizePath,
		// and a missing path or one that is neither gives -1.
		File f = new File(sFileRemote);
		if(!f.exists()) {
			return -1;
		} else if (f.isFile()) {
			return f.length();
		} else if (f.isDirectory()){
			return computeSizePath(f);
		} else {
			return -1;
		}

	}

	/**
	 * @param f
	 * @return
	 */
	protected long computeSizePath(File f) {
		return TraverseDir(f);
	}

		
	/**
	 * Adds length() of each entry in the directory, recursing into subdirectories, so the length
	 * reported for a directory entry is counted as well as its contents. A plain file returns its
	 * own length and anything else 0.
	 */
	protected long TraverseDir(File fDir) {
		long lSize = 0;
		File aList[] = null;
		if(fDir.isDirectory()) {
			aList = fDir.listFiles();
			for (int i = 0; i < aList.length; i++) {
				lSize += aList[i].length();
				if(aList[i].isDirectory()) {
					lSize += TraverseDir(aList[i]);
				}
			}
			return lSize;
		} else if(fDir.isFile()){
			lSize += fDir.length();
			return lSize ;
		} else {
			return lSize;
		}
	}



	///////////////////////////////////////
	////// Replication Entry commands //////
	///////////////////////////////////////

	/*
	 * @param aCmd
	 */
	public void syncSend(Command aCmd) {
		// Sends the command and blocks until SendCommand returns. A false return and the
		// service-node and interrupt exceptions are only logged, so callers get no sign of
		// failure.
		RdmDebug.entry("ReplicationManager.syncSend()");

		RdmDebug.debug(new StringBuffer(
		" cmd object dump ")
		.append(aCmd.toString())
		.toString()
		);

		if (getReplMgrServNode() != null) {
			RdmDebug.debug(new StringBuffer(
			" replMgrServNode ")
			.append(getReplMgrServNode())
			.toString()
			);
		} else {
			RdmDebug.debug("ReplicationManager.syncSend() replMgrServNode is null");
		}
		
		try {
			if (!getReplMgrServNode().SendCommand(aCmd)) {
				RdmDebug.debug("-- SendsynchCommand failed.");
			}
		} catch (ServiceNodeClosedException snce) {
			RdmDebug.error(new StringBuffer("-- ServiceNodeClosedException: ")
				.append(snce.getMessage())
				.toString());
			snce.printStackTrace();
		} catch (InterruptedException e) {
			RdmDebug.error(new StringBuffer("-- InterruptedException: ")
				.append(e.getMessage())
				.toString());
			e.printStackTrace();
		} catch (ServiceNodeException sne) {
			RdmDebug.error(new StringBuffer("-- ServiceNodeException: ")
				.append(sne.getMessage())
				.toString());
			sne.printStackTrace();
		}
		RdmDebug.exit("ReplicationManager.syncSend()");

	}

	/*
	 * @param aCmd
	 */
	public void asyncSend(Command aCmd) {
		// Same logging and error handling as syncSend, but through SendAsynchCommand.
		RdmDebug.entry("ReplicationManager.asyncSend()");

		RdmDebug.debug(new StringBuffer(
		" cmd object dump ")
		.append(aCmd.toString()) 
		.toString()
		);

		if (getReplMgrServNode() != null) {
			RdmDebug.debug(new StringBuffer(
			" replMgrServNode ")
			.append(getReplMgrServNode())
			.toString()
			);
		} else {
			RdmDebug.debug("ReplicationManager.asyncSend() replMgrServNode is null");
		}
		
		try {
			if (!getReplMgrServNode().SendAsynchCommand(aCmd)) {
				RdmDebug.debug("-- SendAsynchCommand failed.");
			}
		} catch (ServiceNodeClosedException snce) {
			RdmDebug.error(new StringBuffer("-- ServiceNodeClosedException: ")
				.append(snce.getMessage())
				.toString());
			snce.printStackTrace();
		} catch (InterruptedException e) {
			RdmDebug.error(new StringBuffer("-- InterruptedException: ")
				.append(e.getMessage())
				.toString());
			e.printStackTrace();
		} catch (ServiceNodeException sne) {
			RdmDebug.error(new StringBuffer("-- ServiceNodeException: ")
				.append(sne.getMessage())
				.toString());
			sne.printStackTrace();
		}
		RdmDebug.exit("ReplicationManager.asyncSend()");

	}

	/**
	 * When commands are sent there must exist a listener that will
	 * get called when the command is done.
	 *
	 * @param aComnd
	 * 		A command that has finished executing remotely and is now being handed
	 * 		back here.
	 */
	public void CommandComplete(Command aComnd) {
		switch ((int) aComnd.ReturnCode()) {
		}
	
	}

	/**
		Destination/address
		id
	*/
	protected Command createCommand(String sDest, long lId) {
		// Builds a bare Command with the given id, registers this object as its completion
		// listener and addresses it to sDest; callers then attach parameters with
		// addInputParmToCommand.
		Command cmd = null;
		cmd = new Command(lId);
		cmd.setCommandCompleteListener(this);
		cmd.SetDestinationAddress(sDest);
		return cmd;
	}


	/**
	 * @param cmd
	 */
	protected void addInputParmToCommand(Command cmd, Object obtoadd) {
		// A NotSerializableException is swallowed, so the caller still sends the command and gets
		// no report of the failed parameter.
		try {
		 cmd.AddObjectAsInputParm(obtoadd);
		} catch (NotSerializableException e) {
			// ignored
		}

	}

	/**
	 * Called from the MDS, this
	 * communicates to the RDS the
	 * State of the replication entry.
	 * 
	 * @param re
	 */
	public void sendStatusChangeToDServer(ReplicationEntry re) {
		// Every status message goes to the "RDMMasterDS" address; the RDS it is meant for is named
		// in the envelope header by the host name, IP and port of its current fields. The body
		// carries the entry's stored file name, its size in bytes and its last-update time, and
		// the send is asynchronous.
		Command cmd = createCommand("RDMMasterDS", 16679L);
		ReplicateMsg rm = 
		new ReplicateMsg(re.getFileName(), 
		re.getSizeBytes(), re.getDateLastUpdate());
		// The entry's DServer must be the master or present in mapDServerNameId; otherwise dnf_ is
		// null here.
		DServerNameFields dnf_ = getDServer(re.getDServerId());
		DsMsgHeader dmsgh_ = new DsMsgHeader(dnf_.sDServer, dnf_.sIp, (int) dnf_.lPort);
		DsMsgEnvelope dmsge_ = new DsMsgEnvelope(dmsgh_, rm);
		addInputParmToCommand(cmd, dmsge_);

		asyncSend(cmd);
	}


	/**
	 * @param df_
	 * @param fileName
	 * @return
	 */
	protected Command createCommandToSendToDServer(DServerNameFields df_, String fileName, int iAction) {
		
		// Wraps a ReplicateMsg with size and time set to 0 in an envelope addressed to df_ and
		// returns it as a DsReplicateCommand; if construction throws NotSerializableException the
		// result is null.
		DsMsgHeader dmsgh_ = 
		new DsMsgHeader(df_.sDServer, df_.sIp, (int) df_.lPort);
		ReplicateMsg rm_ = 
		new ReplicateMsg(fileName, 0,0);
		DsMsgEnvelope dmsge_ = new DsMsgEnvelope(dmsgh_, rm_);

		DsReplicateCommand cmd_ = null;
		try {
			cmd_ = new DsReplicateCommand(this, dmsge_);
		} catch (NotSerializableException e) {
			e.getMessage();
		}

		
		return cmd_;
	}	


	/** 
		Called from a timer thread,
		forces changes in status of transactions and transmits
		status changes to a replicate dserver for respective transactions.
		
		Scheduled entries whose time has elapsed are started, finished
		entries are removed after their keep time.
		*/
	public synchronized void reviewTransactionsForStatusChange() {
		if (!bEntriesLoadedFromDatabase){
			loadReplicationEntries();
			bEntriesLoadedFromDatabase = true;
		}

		
		
     	Date dNow = new Date();
		long nowInMilliseconds = dNow.getTime();
		
		// How long finished entries are kept
		long lSuccessfulKeepMinutes =  0;
		// A missing parameter leaves the keep time at 0, so finished entries go on the first pass
		// after their status change; a value that is not a number makes new Long throw
		// NumberFormatException out of this method.
		String sSuccess = getSystemParm("timeKeepReplTransAfterSuccessMin");
		if (sSuccess != null) {
			lSuccessfulKeepMinutes += new Long(sSuccess).longValue();
		}
		
		long lErrorKeepMinutes =  0;
		sSuccess = getSystemParm("timeKeepReplTransAfterErrorMin");
		if (sSuccess != null) {
			lErrorKeepMinutes += new Long(sSuccess).longValue();
		}

		
		// Converts with a factor of 2 * 60 * 1000 per minute, so a parameter of 10 gives 1,200,000
		// ms.
		long lSuccessfulKeepInMilliseconds = lSuccessfulKeepMinutes * 2 * 60 * 1000;
		long lErrorKeepInMilliseconds = lErrorKeepMinutes * 2 * 60 * 1000;
		
		// Walks every DServer's list; removals go through iter2.remove so the list can shrink
		// during the walk without a ConcurrentModificationException. Statuses other than 257, 259
		// and 260, including 258 and 261, are left alone.
		for (Iterator iterator = mapRepositoryEntry.values().iterator(); 
			iterator.hasNext(); 
		) {
			for (Iterator iter2 = ((ArrayList)iterator.next()).iterator(); 
				iter2.hasNext();
			) {
				ReplicationEntry re =
				(ReplicationEntry)iter2.next();
				
				// scheduled entry whose time has come
				if(re.getDateScheduledDownLoadTime() <= nowInMilliseconds
					&&
					re.getStatus() == 257L) {
					// The status is changed and written to the database before sending, so
					// checkForTransToRestart, which resends entries at 258, will pick this one up
					// if needed.
					re.setStatus(258L);
					re.update(this);
					// This sends the transaction to the RDS
					sendStatusChangeToDServer(re);
				} else if (
					re.getStatus() == 259L)
				{					
					// completed successfully: remove once the keep time has elapsed
					if((re.getDateLastStatusChange() + lSuccessfulKeepInMilliseconds) < nowInMilliseconds ) {
						// delete from database
						re.delete(this);
						// remove from container.
						iter2.remove();
					}	
				} else if (
					re.getStatus() == 260L)
				{					
					// failed: remove once the keep time has elapsed
					if((re.getDateLastStatusChange() + lErrorKeepInMilliseconds) < nowInMilliseconds ) {
						// delete from database
						re.delete(this);
						iter2.remove();	
					}	
				} // else let alone
			}
		}


	}


	/**
	 * @param sDServer
	 */
	public boolean dServerIsValid(String sDServer) {
		
		// Returns the inverse of bServerDisabled from the cached fields, not from a fresh database
		// read; an unknown name gives id -1 and then a null lookup.
		if ( !getDServer(dServerNameToId(sDServer)).bServerDisabled) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * @param sFileToDelete
	 * @param dDserver
	 */
	public void deleteFile(String sFileToDelete, DServerNameFields dDserver) {
		// All paths for the one file or tree go into a single envelope and one synchronous
		// DsDeleteFileCommand through "RDMMasterDS"; any exception, serialization or otherwise, is
		// only logged at debug level.
		DeleteFileMsg[] dms = buildDeleteMsgs(sFileToDelete);
		try {
			DsMsgHeader hdr = new DsMsgHeader(
			dDserver.sDServer, dDserver.sIp, (int) dDserver.lPort);
			DsMsgEnvelope dme = new DsMsgEnvelope(
			hdr,
			(DsMsgBody [])dms);
			
			Command cmd =
			new DsDeleteFileCommand(this, dme);
			Command.debugPrint(cmd);
			cmd.SetDestinationAddress("RDMMasterDS");
			syncSend(cmd);
		} catch (java.io.NotSerializableException e) {
			RdmDebug.debug("ReplicationManager.deleteFile()", e);
		} catch (Exception e1) {
			RdmDebug.debug("ReplicationManager.deleteFile()", e1);
		}
	}


	/**
	 * @param sFileToDelete
	 * @return
	 */
	protected DeleteFileMsg[] buildDeleteMsgs(String sFileToDelete) {
		// Anything that is not a regular file, a directory or a missing path alike, is walked by
		// CreateDeleteNodes. The collected list is copied into the array back to front: a list [a,
		// a/b, a/b/c] becomes messages for a/b/c, a/b and a, in that order.
		ArrayList arl = null;
		File f = new File(sFileToDelete);
		if(!f.isFile()) {
			CreateDeleteNodes cdn = new CreateDeleteNodes();
			cdn.traverseTree(f);
			arl = cdn.returnArrl();
			DeleteFileMsg[] dms = new DeleteFileMsg[arl.size()];
			for (int i = arl.size() - 1, k = 0; i >= 0; i-- , k++) {
				dms[k] = buildDeleteMsg((String)arl.get(i));
			}
			return dms;
			
		} else {
			DeleteFileMsg[] dms = new DeleteFileMsg[1];
			dms[0] = buildDeleteMsg(sFileToDelete);
			return dms;
		}
	}

	/**
	 * 
	 * @param sFileToDelete
	 * @return
	 */
	protected DeleteFileMsg buildDeleteMsg(String sFileToDelete) {
		// Strips the RdmSystemValues base plus the one character after it when the path starts
		// with the base, ignoring case: with base D:\rdm, D:\rdm\repo\x.img becomes repo\x.img.
		// Paths outside the base stay absolute, a path shorter than the base makes substring
		// throw, and each message carries a one-element array.
		String sRepository = RdmSystemValues.getBase();
	
		int iSubPos = sRepository.length();
	
		// make the path relative to the base, dropping the separator
		if(sRepository.compareToIgnoreCase(
		sFileToDelete.substring(0, iSubPos)) 
		== 0){
			sFileToDelete = sFileToDelete.substring(
			iSubPos + 1);	
		} 
		String[] as = new String[1];
		as[0] = sFileToDelete;
		return new DeleteFileMsg(as);
	}
	

	/**
	 * For each change, chooses between enable, disable and plain configuration messages using the
	 * fields captured before the reload, then rebroadcasts the master's address if its IP or HTTP
	 * port changed. The three kinds are exclusive and tested in that order, so a change list
	 * containing bServerDisabled never also goes out as a configuration change.
	 * CommonDbLookups.doDbLookups runs once at the end.
	 */
	void dServerDataChanged(DServerChange[] avDSC, TreeMap tmOldAndNew) {
		boolean bMasterChangedCard = false;
		int iMasterOrder = -1;
		
		
		for (int i = 0; i < avDSC.length; i++) {
			// Reads the old fields from tmOldAndNew; for the master id getDServer returns the
			// current master fields instead.
			DServerNameFields dnf = getDServer(avDSC[i].getDServer(), tmOldAndNew);

			if(	dServerEnableChange(avDSC[i].getFieldsChanged(), dnf) 
			) {
				sendDServerEnableToRemote(avDSC[i]);
			} else if (dServerDisableChange(avDSC[i].getFieldsChanged(), dnf)) {
				sendDServerDisableToRemote(avDSC[i]);
			} else if (dServerDesiredChange(avDSC[i].getFieldsChanged()) ) {
				sendDServerChangeToRemote(avDSC[i], tmOldAndNew);
			} 

			// if the master's IP or port number change
			// then we need to propagate these changes
			// out to all RDS
			if(dServerMasterNameFields.lDServer == avDSC[i].getDServer() &&
			masterUpdateToPropagate(avDSC[i].getFieldsChanged())) {
				// Remembers the index of the master's change within avDSC for the broadcast below.
				bMasterChangedCard = true;
				iMasterOrder = i;
			}
			
			if(bMasterChangedCard) {
				sendMasterDServerChangesToAllRemoteDServer(
				avDSC[iMasterOrder],
				(DServerNameFields) tmOldAndNew.get(new Long(iMasterOrder)));
			}			
		}

		// refresh all the data from the source database
		CommonDbLookups.doDbLookups();

	}
	
	
	/**
	 * @param arl
	 * @return
	 */
	protected boolean dServerEnableChange(ArrayList arl, DServerNameFields dnf) {
		// True when bServerDisabled is among the changed fields and the old value was disabled,
		// meaning the row has just been enabled; a null list gives false.
		if(arl == null) {
			return false;
		}
		if( 
		arl.contains(DserverConstants.FIELD_bServerDisabled) 
		&& dnf.bServerDisabled
		) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * @param arl
	 * @return
	 */
	protected boolean dServerDisableChange(ArrayList arl, DServerNameFields dnf) {
		// True when bServerDisabled changed and the old value was enabled, meaning the row has
		// just been disabled; a null list gives false.
		if(arl == null) {
			return false;
		}
		
		if( 
		arl.contains(DserverConstants.FIELD_bServerDisabled)
		&& !dnf.bServerDisabled
		) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @param aDSC
	 */
	protected void sendDServerDisableToRemote(DServerChange aDSC) {
		// Addresses the disable message with the DServer's current fields, looked up after the
		// reload, and sends it synchronously through "RDMMasterDS".
		DServerNameFields dnf_ = getDServer(aDSC.getDServer());
		DsDServerDisableCommand ddsec_ = null;

		try {
			String sName_ = dnf_.sDServer;
			String sIp_ = dnf_.sIp;
			long lPort_ = dnf_.lPort;
			DsMsgHeader dmsgh_ = new DsMsgHeader(
			sName_,
			sIp_,
			(int) lPort_);
			DServerDisableMsg dem_ = new DServerDisableMsg();
			DsMsgEnvelope dmsge_ = new DsMsgEnvelope(dmsgh_, dem_);
			ddsec_ = new DsDServerDisableCommand(this, dmsge_);
			ddsec_.SetDestinationAddress("RDMMasterDS");
			syncSend(ddsec_);
		} catch (NotSerializableException e) {
			RdmDebug.error(
			"send DsDServerEnableCommand ",
			e);
		}
	}


	/**
	 * @param aDSC
	 */
	protected void sendDServerEnableToRemote(DServerChange aDSC) {
		// Same as the disable path, but with a DServerEnableMsg.
		DServerNameFields dnf_ = getDServer(aDSC.getDServer());
		DsDServerEnableCommand ddsec_ = null;

		try {
			String sName_ = dnf_.sDServer;
			String sIp_ = dnf_.sIp;
			long lPort_ = dnf_.lPort;
			DsMsgHeader dmsgh_ = new DsMsgHeader(
			sName_,
			sIp_,
			(int) lPort_);
			DServerEnableMsg dem_ = new DServerEnableMsg();
			DsMsgEnvelope dmsge_ = new DsMsgEnvelope(dmsgh_, dem_);
			ddsec_ = new DsDServerEnableCommand(this, dmsge_);
			ddsec_.SetDestinationAddress("RDMMasterDS");
			syncSend(ddsec_);
		} catch (NotSerializableException e) {
			RdmDebug.error(
			"send DsDServerEnableCommand ",
			e);
		}
	
	}



	/**
	 * @param arl
	 * @return
	 */
	protected boolean dServerDesiredChange(ArrayList arl) {
		// Any non-empty list of changed fields counts; enable and disable are tested before this
		// in dServerDataChanged.
		if (arl != null && arl.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * @param arl
	 * @return
	 */
	protected boolean masterUpdateToPropagate(ArrayList arl) {
		// Only the ip and httpPortNumber fields make a master change go out to every DServer.
		if (arl != null &&                           
		(arl.contains(DserverConstants.FIELD_ip) 
		||
		arl.contains(DserverConstants.FIELD_httpPortNumber)
		)
		) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This only gets called when the master IP or port changes.
	 * Broadcasts the changed values to all DServers.
	 * Fields = portNumber, ip
	 */
	public void sendMasterDServerChangesToAllRemoteDServer(DServerChange avDSC_, DServerNameFields masterNameFields) {	
		// Unchanged values are sent as markers, the IP as NO_CHANGE_STRING and the port as "-1",
		// and new values are read from dServerMasterNameFields, already reloaded by
		// dServerDataChangedCmd. One DsConfigChangeCommand per DServer in mapDServerNameId is sent
		// synchronously, one after another, each with that DServer's own MTFTP port and block-size
		// settings. An exception while building or sending for one DServer is logged and the loop
		// moves on to the next.
		String sIp = DsConfigBean.NO_CHANGE_STRING;
		
		long masterPortNumber = -1;
		if(avDSC_.getFieldsChanged().contains(DserverConstants.FIELD_ip)) {
			sIp = dServerMasterNameFields.sIp;
		}
		if(avDSC_.getFieldsChanged().contains(DserverConstants.FIELD_httpPortNumber)) {
			masterPortNumber = dServerMasterNameFields.lPort;
		}
		
		// Loop through each of the DServers and create command objects
		
		for(Iterator iterator = mapDServerNameId.values().iterator(); 
			iterator.hasNext();) {
			DServerNameFields dnf =  (DServerNameFields)iterator.next();
			DsConfigChangeCommand cmd =  null;
			boolean bIsMaster = false;
			
			if (dnf.lDServer == dServerMasterNameFields.lDServer) {
				bIsMaster = true;
			}
			
			
			try {
				DsConfigChangeMsg[] aDisable = null;
				aDisable = new DsConfigChangeMsg[1]; 
				DsConfigBean dcb = null;
				try {
					dcb = new DsConfigBean(
					dnf.sDServer, dnf.sIp, (int) dnf.lPort,
					bIsMaster,
					sIp, new Long(masterPortNumber).toString(), 
					DsConfigBean.NO_CHANGE_STRING,
					DsConfigBean.NO_CHANGE_STRING,
					false, false,
					false,
					-1,
					DsConfigBean.NO_CHANGE_STRING,
					-1, -1,
					(int) dnf.lmtftpServerStartPort,
					(int) dnf.lmtftpServerPortRange,
					dnf.bMulticastEnabled,
					(int) dnf.lblocksizeMtftpGet,
					(int) dnf.lblocksizeMtftpPut
					);
				} catch (ConfigFileException cfe) {	
				} catch (IOException ioe) {
				}
				aDisable[0] = new DsConfigChangeMsg(dcb);
				
				// The master is addressed by the passed in IP when its IP changed
				String sIpRds = dnf.sIp;
				
				// sIp still holds the NO_CHANGE_STRING object itself unless the ip field changed,
				// so the reference test tells the two cases apart; masterNameFields then supplies
				// the address the header uses for the master.
				if (bIsMaster && sIp != DsConfigBean.NO_CHANGE_STRING) {
					sIpRds = masterNameFields.sIp;
				}
				
				
				
				try {
					DsMsgHeader dmsgh = new DsMsgHeader(dnf.sDServer, sIpRds, (int) dnf.lPort);
					DsMsgEnvelope dme = new DsMsgEnvelope(dmsgh,  (DsMsgBody [])aDisable);
					cmd = new DsConfigChangeCommand(this, dme);
					cmd.SetDestinationAddress("RDMMasterDS");
					syncSend(cmd);
				} catch (NotSerializableException e) {
				}	
			
			} catch(Exception e) {
				RdmDebug.error(
				new StringBuffer("Exception ").append(e.getMessage()).toString());
			}			
		}
	}


	/**
	 * Builds one DsConfigChangeMsg from the DServer's current fields plus the master's IP and HTTP
	 * port, so each message carries the master's current address. Configuration-file and I/O
	 * exceptions from DsConfigBean are caught without logging, leaving dcb null.
	 */
	protected void sendDServerChangeToRemote(DServerChange aDSC, TreeMap tmOldAndNew) {
		DServerNameFields dnf_ = null;
		DsConfigChangeCommand cmd_ =  null;

		
		dnf_ = getDServer(aDSC.getDServer());

		try {
				DsConfigChangeMsg[] aDisable_ = null;
				aDisable_ = new DsConfigChangeMsg[1]; 
				DsConfigBean dcb = null;
				// Existing RDS
				DServerNameFields dRds = 
				getDServer(aDSC.getDServer());
				boolean bIsMaster = false;
				
				if (dRds.lDServer == dServerMasterNameFields.lDServer) {
					bIsMaster = true;
				}
				boolean bFlag = bIsMaster;
				try {	
					dcb = new DsConfigBean(
					dRds.sDServer, dRds.sIp, (int) dRds.lPort,
					bFlag,
					dServerMasterNameFields.sIp, new Long(dServerMasterNameFields.lPort).toString(), 
					DsConfigBean.NO_CHANGE_STRING,
					DsConfigBean.NO_CHANGE_STRING,
					false, false,
					false,
					-1,
					dRds.smtftpIpRangeStart,
					(int) dRds.lmtftpPoolSize,
					(int) dRds.lmtftpPortNumber,
					(int) dRds.lmtftpServerStartPort, 
					(int) dRds.lmtftpServerPortRange,
					dRds.bMulticastEnabled,
					(int) dRds.lblocksizeMtftpGet,
					(int) dRds.lblocksizeMtftpPut					
					);
				} catch (ConfigFileException cfe) {
				} catch (IOException ioe) {
				}
				aDisable_[0] = new DsConfigChangeMsg(dcb);
				
				// Address the message with the host/ip/port of the
				// DServer as it was before the change, if known
				String sSrvHost = null;
				String sSrvIp = null;
				long lSrvPort = 0;
				if(tmOldAndNew != null) {
					DServerNameFields dNewHostName =
					getDServer(aDSC.getDServer(), tmOldAndNew);
					if(dNewHostName == null) {
						sSrvHost = dnf_.sDServer;
						sSrvIp = dnf_.sIp;
						lSrvPort = dnf_.lPort;
					} else {
						sSrvHost = dNewHostName.sDServer;
						sSrvIp = dNewHostName.sIp;
						lSrvPort = dNewHostName.lPort;
					}
				}
				// Falls back to the current fields when no old map was given.
				if(sSrvHost == null) {
					sSrvHost = dnf_.sDServer;
					sSrvIp = dnf_.sIp;
					lSrvPort = dnf_.lPort;
				}  
				
				try {
					DsMsgHeader dmsgh_ = null;
					// For the master the header stays null and the envelope is built without one.
					if(!bFlag) {
						dmsgh_ = new DsMsgHeader(sSrvHost, sSrvIp, (int) lSrvPort);
					}
					DsMsgEnvelope dme = new DsMsgEnvelope(dmsgh_,  (DsMsgBody [])aDisable_);
					cmd_ = new DsConfigChangeCommand(this, dme);
					Command.debugPrint(cmd_);
					cmd_.SetDestinationAddress("RDMMasterDS");
					syncSend(cmd_);
				} catch (NotSerializableException e) {
				}	
			
			} catch(Exception e) {
				RdmDebug.error(
				new StringBuffer("Exception ").append(e.getMessage()).toString());
			}
			

	}
	
	/**
	 * @param ip host name of the DServer
	 * @return
	 */
	public int authenticateDServer(String ip) {
		// Reloads the DServer list first, so a row added since the last load is found. The
		// argument is matched against host names, not IPs, and the master is not in that map, so
		// its name gives AUTH_NOTFOUND.
		getDServerList();
		long checkId = dServerNameToId(ip);
		if (checkId == -1) { // DNE
			return AUTH_NOTFOUND;
		} else {
			if (getDServer(checkId).bServerDisabled) { // disabled
				return AUTH_DISABLED;
			} else {
				return AUTH_OK;
			}
		}
	}

	/**
	 * Resends the entries of the DServer that are to be downloaded now.
	 * @param ip host name of the DServer
	 */
	void checkForTransToRestart(String ip) {
			// Uses the in-memory lists; an unknown host gives null and nothing is sent, while each
			// matching entry is sent asynchronously.
			ArrayList arl = getEntriesForDServer(ip);
			if(arl == null) {
				return ;
			}
			for (Iterator ti = arl.iterator(); ti.hasNext();) {
				ReplicationEntry re = (ReplicationEntry)ti.next();
				if(258L == re.getStatus()
				) {
					sendStatusChangeToDServer(re);					
				}
			}

	}

	/**
	 * Updates the http port and the mtftp block sizes of the DServer
	 * when they differ from the ones in the AuthenticationRequestMsg.
	 */
	void checkForDserverUpdate(String ip, AuthenticationRequestMsg amsg) {
		// Reloads the list, then compares the stored HTTP port and MTFTP get and put block sizes
		// with those the RDS reported. Only when one differs are all three written, and a
		// DServerChange built with the value 69 goes through dServerDataChangedCmd so the new
		// values are reloaded and pushed out.
		getDServerList();
		DServerNameFields dfs = getDServer(dServerNameToId(ip));
		int iPort = amsg.getHttpPort();		
		long lBlocksizeMtftpGet = amsg.getDsConfig().getMtftpGetBlockSize();
		long lBlocksizeMtftpPut = amsg.getDsConfig().getMtftpPutBlockSize();
		if(
		dfs.lPort != iPort
		|| dfs.lblocksizeMtftpGet != lBlocksizeMtftpGet
		|| dfs.lblocksizeMtftpPut != lBlocksizeMtftpPut
		) {
			String sSql;
			// The SQL is built by replacing named placeholders one at a time with
			// RdmUtil.sqlSubstituteSubstring; each placeholder has to be replaced before
			// runDbUpdate, or its literal text reaches the database.
			sSql = RdmUtil.sqlSubstituteSubstring(
			"UPDATE DServer "     						
			+ "SET httpPortNumber = %httpPortNumber%, "
			+ " blocksizeMtftpGet = %blocksizeMtftpGet%, "
			+ " blocksizeMtftpPut = %blocksizeMtftpPut% "
			+ " WHERE id = %id%",
			"%httpPortNumber%", 
			String.valueOf(iPort));

			sSql = RdmUtil.sqlSubstituteSubstring(
			sSql,
			"%blocksizeMtftpGet%", 
			String.valueOf(lBlocksizeMtftpGet));

			sSql = RdmUtil.sqlSubstituteSubstring(
			sSql,
			"%blocksizeMtftpPut%", 
			String.valueOf(lBlocksizeMtftpPut));

			sSql = RdmUtil.sqlSubstituteSubstring(
			sSql,
			"%id%", 
			new Long(dServerNameToId(ip)).toString()
			);
			
			runDbUpdate(sSql);
			// Calls dServerDataChanged, which updates the RDSs
			DServerChange[] ar = new DServerChange[1];
			ar[0] = 
			new DServerChange(
			dServerNameToId(ip), 69
			);
			dServerDataChangedCmd(ar);
		} 
	}


	/**
	 * Stores the configuration sent in the AuthenticationRequestMsg
	 * in the DServer table. A DServer with an incompatible version
	 * is disabled and shut down.
	 */
	void updateDServerConfigData(AuthenticationRequestMsg amsg) {
		// An unknown host name ends the call without any write. results becomes 1 only when the
		// reported version passes dServerVersionsCompatible; a missing version string or an
		// exception during the check leaves it 0.
		long y = dServerNameToId(amsg.getHostName());
		if(y == -1) {
			return;
		}
		DsConfigBean dsConfigBean = new DsConfigBean(amsg.getDsConfig());
		int results = 0;

		String s = dsConfigBean.getVerFlag();
		if(s != null) {
			RdmVersion rdmVersionRemote = new RdmVersion(s);
			
			try {
				if(dServerVersionsCompatible(rdmVersionRemote, RDMConstants.rdmVersionThisCodebase )) {
					results = 1;
				}
			} catch (Exception e) {
				RdmDebug.error(
				new StringBuffer("ReplicationManager.updateDServerConfigData")
				.append(" - error validating version ")
				.append(s)
				.append(' ')
				.append(RDMConstants.rdmVersionThisCodebase.toString())
				.toString(), 
				e);
			}
		}

		// Writes the reported address, ports, multicast and log settings, version and
		// version-match flag for row y in one UPDATE built by placeholder substitution.
		String toCHange;
		toCHange =
		RdmUtil.sqlSubstituteSubstring(
		"UPDATE DServer "     						
		+ "SET httpPortNumber = %httpPortNumber%, "
		+ "mtftpIpRangeStart = '%mtftpIpRangeStart%', "
		+ "mtftpPoolSize = %mtftpPoolSize%, "
		+ "mtftpPortNumber = %mtftpPortNumber%, "
		+ "ip = '%ip%',  "
		+ "bServerDisabled = '%bServerDisabled%',  "
		+ "version = '%version%',  "
		+ "bVersionMatch = %verMatch%,  "
		+ "mtftpServerPort = %mtftpServerPort%,  "
		+ "mtftpServerPortRange = %mtftpServerPortRange%,  "
		+ "bRunOnWinOs = %bRunOnWinOs%,  "
		+ "bMulticastEnabled = %bMulticastEnabled%,  "
		+ "logFilePath = '%logFilePath%',  "
		+ "logFileName = '%logFileName%' "
		+ "WHERE id = %id%",
		"%httpPortNumber%", 
		new Integer(amsg.getHttpPort()).toString());
			

		toCHange = RdmUtil.sqlSubstituteSubstring(toCHange,
		"%mtftpIpRangeStart%", 
		dsConfigBean.getMcastStartAddress());

		toCHange =   RdmUtil.sqlSubstituteSubstring(toCHange,
		"%mtftpPoolSize%", 
		new Integer(dsConfigBean.getMcastPoolSize()).toString());
 			
		toCHange =   RdmUtil.sqlSubstituteSubstring(toCHange,
		"%mtftpPortNumber%", 
		new Integer(dsConfigBean.getMcastPort()).toString());
			
		toCHange =   RdmUtil.sqlSubstituteSubstring(toCHange,
		"%ip%", 
		amsg.getIpAddress());


		toCHange =   RdmUtil.sqlSubstituteSubstring(toCHange,
		"%id%", 
		new Long(y).toString());

		toCHange =   RdmUtil.sqlSubstituteSubstring(toCHange,
		"%version%", 
		s);
		
		toCHange =   RdmUtil.sqlSubstituteSubstring(toCHange,
		"%mtftpServerPort%", 
		new Integer(dsConfigBean.getMtftpServerStartPort()).toString());
		
		toCHange =   RdmUtil.sqlSubstituteSubstring(toCHange,
		"%mtftpServerPortRange%", 
		new Integer(dsConfigBean.getMtftpServerPortRange()).toString());
		
		toCHange =   RdmUtil.sqlSubstituteSubstring(toCHange,
		"%logFilePath%", 
		amsg.getLogFilePath());
		
		toCHange =   RdmUtil.sqlSubstituteSubstring(toCHange,
		"%logFileName%", 
		amsg.getLogFileName());
		
		
		// A match is also recorded on the message itself through setVersionMatch(true); a mismatch
		// leaves the message as it was.
		if(results != 0) {
			toCHange =   RdmUtil.sqlSubstituteSubstring(toCHange,
			"%verMatch%", 1L);
			amsg.setVersionMatch(true);
		} else {
			toCHange =   RdmUtil.sqlSubstituteSubstring(toCHange,
			"%verMatch%", 0L);
		}
		
		if(dsConfigBean.isRunOnWinOs()) {
			toCHange =   RdmUtil.sqlSubstituteSubstring(toCHange,
			"%bRunOnWinOs%", 1L);
		} else {
			toCHange =   RdmUtil.sqlSubstituteSubstring(toCHange,
			"%bRunOnWinOs%", 0L);
		}
		if(dsConfigBean.isEnableMCast()) {
			toCHange =   RdmUtil.sqlSubstituteSubstring(toCHange,
			"%bMulticastEnabled%", 1L);
		} else {
			toCHange =   RdmUtil.sqlSubstituteSubstring(toCHange,
			"%bMulticastEnabled%", 0L);
		}
		

		
		// With autoEnableRds set the row is written as enabled; otherwise the cached
		// bServerDisabled value is written back unchanged.
		if(autoEnableRds) {
			toCHange =   RdmUtil.sqlSubstituteSubstring(toCHange, 
			"%bServerDisabled%",
			0L);		
		} else {
			toCHange =   RdmUtil.sqlSubstituteSubstring(toCHange, 
			"%bServerDisabled%",
			(long) (getDServer(y).bServerDisabled
			? 1 : 0));
		}

		runDbUpdate(toCHange);
		// On a mismatch the row is then forced to disabled, overriding what the UPDATE above
		// wrote, and the RDS is sent an asynchronous shutdown.
		if(results == 0) {
			runDbUpdate(
			new StringBuffer(
			"UPDATE DServer SET bServerDisabled = 1 where id = "
			)
			.append(new Long(y).toString())
			.toString()
			);
			sendShutdownCommandToRemoteDServer(amsg);
		}
	}

	/**
	 * Reads dserver.ini from the local subfolder of sDSFolder, so C:\ds becomes
	 * C:\ds\local\dserver.ini on Windows, plus the machine's interface list from
	 * Utils.getIpConfig. It writes the master's row from those values with dtr.getSqlUpdate and
	 * returns true, or logs and returns false when either source is missing, the host or IP is
	 * unset, or no subnet mask is found.
	 */
	public boolean updateMasterDserverByDserverIniFile(String sDSFolder) {
		RdmDebug.entry(
					"ReplicationManager.updateMasterDserverByDserverIniFile()");
		
		DsConfigBean dsConfigBean = null;
		IpConfigBean[] ipConfigBean = null;

		String sFileName =
			new StringBuffer()
			.append(sDSFolder)
			.append(File.separator)	
			.append("local")	
			.append(File.separator)	
			.append("dserver.ini")	
			.toString();

		RdmDebug.debug(
			new StringBuffer()
			.append("Get DServer info: ")
			.append(sFileName)
			.toString()
		);
		try {
			dsConfigBean = new DsConfigBean(sFileName, true);
			RdmDebug.debug("Got dsConfigBean");
			ipConfigBean = Utils.getIpConfig();	
			RdmDebug.debug("Got ipConfigBean");		
		} catch (ConfigFileException e) {
			RdmDebug.error(new StringBuffer("ConfigFileException ").append(e.getMessage()).toString());
		} catch (IOException e) {
			RdmDebug.error(new StringBuffer("IOException ").append(e.getMessage()).toString());
		}
		
		if (dsConfigBean != null && 
			ipConfigBean != null) {
			
			String sHost = dsConfigBean.getHostname();
			RdmDebug.debug(new StringBuffer("sHost: ").append(sHost).toString());
			String sIp = dsConfigBean.getIpAddress();
			RdmDebug.debug(new StringBuffer("sIp: ").append(sIp).toString());
			
			if (sHost != null && 
				sIp != null) {		

				// Get Mask from ipConfigBean
				String sIpCompare = null;
				String sMask = null;
				RdmDebug.debug("Calling ipConfigBean[i].getIpAddress()");
				// Scans every interface without stopping, so if the IP appears twice the last mask
				// wins; an interface with a null address aborts the whole update with false.
				for ( int i=0; i < ipConfigBean.length; i++) {
					sIpCompare = ipConfigBean[i].getIpAddress();
					if (sIpCompare == null) { 
						RdmDebug.error("sIpCompare == null");
						return false;
					}
					
					RdmDebug.debug(new StringBuffer("sIpCompare: ").append(sIpCompare).toString());
					if (sIpCompare.equals(sIp)) {
						sMask = ipConfigBean[i].getSubnetMask();
					 }			
				}
				
				if (sMask == null) {
					RdmDebug.error("sMask == null");
					return false;
				}
				RdmDebug.debug(new StringBuffer("sMask: ").append(sMask).toString());
				
				RdmDebug.debug("get tablerow");
				// Create table row with:
				//		MASTER_DSERVER_ORDER,
				//		sHost, sIp, sMask, 
				//		log file path and name
				File fileLog = dsConfigBean.getLogfile();
				RdmDebug.debug(new StringBuffer("fileLog ").append(fileLog.toString()).toString());
				String sPath = fileLog.getParent();
				String sFileName_ = fileLog.getName();
				RdmDebug.debug(new StringBuffer("fileLog ")
						.append(fileLog.toString())
						.append(" sPath ")
						.append(sPath)
						.append(" sFileName ")
						.append(sFileName_)
						.toString());
				// MASTER_DSERVER_ORDER, set to 1 in initFields, goes in as the first constructor
				// argument, where createEnabledDServer passes the new row key.
				DserverTableRow dtr = new 
						DserverTableRow(MASTER_DSERVER_ORDER,
								sHost, sIp, sMask, sPath, sFileName_);
				if (dtr == null) {
					RdmDebug.error("dtr == null");
					return false;
				}
				RdmDebug.debug("got tablerow");
				if (dsConfigBean.getMcastStartAddress() != null) {
					dtr.setMtftpIpRangeStart(dsConfigBean.getMcastStartAddress());
				}
				dtr.setIsMaster(true);
				dtr.setServerDisabled(false);
				
				dtr.setName( sHost );
				dtr.setIp( sIp );
				dtr.setHttpPortNumber( dsConfigBean.getHttpPort() );
				dtr.setMtftpPoolSize( dsConfigBean.getMcastPoolSize() );
				dtr.setMtftpPortNumber( dsConfigBean.getMcastPort() );
				dtr.setMtftpServerPort(dsConfigBean.getMtftpServerStartPort());
				dtr.setMtftpServerPortRange(dsConfigBean.getMtftpServerPortRange());
				dtr.setPxeServicesEnabled(dsConfigBean.isPxeServerEnabled());
				dtr.setRunOnWinOs(dsConfigBean.isRunOnWinOs());
				dtr.setMulticastEnabled(dsConfigBean.isEnableMCast());
				dtr.setBlocksizeMtftpGet(dsConfigBean.getMtftpGetBlockSize());
				dtr.setBlocksizeMtftpPut(dsConfigBean.getMtftpPutBlockSize());
				runDbUpdate(dtr.getSqlUpdate());
				sFileName = null;

				RdmDebug.exit(
				"ReplicationManager.updateMasterDserverByDserverIniFile()");
				return true;
			} else {
				RdmDebug.error("sHost or sIp == null");
				return false;
			}
		} else {
			RdmDebug.error("dsConfigBean or ipConfigBean == null");
			return false;
		}
	}
	

	/**
	 * compares two versions passed in, 
	 * returns TRUE if version strings are identical or
	 * the version of the remote machine is newer
	 *
	 * @return boolean - indicates whether the local Dserver version is  
	 * 				compatible with remote Dserver version 
	 * @param rdmVersionRemote - version of remote Dserver
	 * @param rdmVersionThisCodebase - version 
	 */	
	private final boolean dServerVersionsCompatible( 
		RdmVersion rdmVersionRemote,
		RdmVersion rdmVersionThisCodebase)
	{
	
	// Returns false for a null remote version, for a major or minor number of -1 on either side,
	// and when a comparison throws, since both Exception and Throwable are caught.
	boolean bRet;
	bRet = false;
	
	if(rdmVersionRemote == null)
		return bRet;
		
	if((rdmVersionRemote.getMajorVersion() == -1)||
		(rdmVersionRemote.getMinorVersion() == -1)||
		(rdmVersionThisCodebase.getMajorVersion() == -1)||
		(rdmVersionThisCodebase.getMinorVersion() == -1))
	{
		return bRet;
	}
	
	try
	{
			if(rdmVersionRemote.versionsIdentical(
					rdmVersionThisCodebase))
			{
				bRet = true;
			}
			else 
			{
				if(rdmVersionRemote.versionNewerThanPassedIn(
						rdmVersionThisCodebase))
				{
						bRet = true;
				}
			}
	} catch (Exception e1){}
	catch (Throwable t) {}
	
	return bRet;
	
	}

	
	/**
	 * @param amsg
	 */
	protected void sendShutdownCommandToRemoteDServer(AuthenticationRequestMsg amsg) {

		// The header comes from the authentication message itself, so the shutdown can reach an
		// RDS whose row was just created or is missing from the maps; the command is sent
		// asynchronously.
		Command cmd = createCommand("RDMMasterDS", 16678L);
		DServerShutdownMsg shutdownMsg = new DServerShutdownMsg();
		DsMsgHeader dmsgh = new DsMsgHeader(amsg.getHostName(), amsg.getIpAddress(), amsg.getHttpPort());
		DsMsgEnvelope dmsge = new DsMsgEnvelope(dmsgh, shutdownMsg);
		addInputParmToCommand(cmd, dmsge);
		asyncSend(cmd);
	}

	/**
	 * 
	 * Creates DserverTableRow, sets items found in AuthenticationRequestMsg
	 * then inserts info using build DserverTableRow methods.
	 * Updates DserverSubnetsTable
	 *
	 * @param aAMsg - authenticationRequestMsg object
	 */
	void createEnabledDServer(AuthenticationRequestMsg aAMsg) {
		long key = GetNextTableKey.getObject().getNextAvailableKey("DServer");

		String sRdsHostName = aAMsg.getHostName();

		DserverTableRow dtr = null;
		
		String sSubnetMask = null; 
		
		IpConfigBean[] ipConfigBean = null;
		
		// find the subnet mask of the DServer's IP
		ipConfigBean = aAMsg.getIpConfig();
		if (ipConfigBean != null) {
			for (int i = 0; i < ipConfigBean.length; i++) {
				if(ipConfigBean[i].getIpAddress()
						.equalsIgnoreCase(aAMsg.getIpAddress())) {
						sSubnetMask = 
						ipConfigBean[i].getSubnetMask();
						break;
				}
			}					
		}
		if (sSubnetMask == null) {
			RdmDebug.debug("ReplicationManager.createDisabledDServer - no subnet present, using default");
			sSubnetMask = "255.255.255.0";
		}
		
		dtr = 	new 
				DserverTableRow(
				key,
				sRdsHostName, 
				aAMsg.getIpAddress(),
				sSubnetMask,
				aAMsg.getLogFilePath(),
				aAMsg.getLogFileName());


		dtr.setHttpPortNumber(aAMsg.getHttpPort());

		boolean bGoodVersion = false;
		String s = aAMsg.getDsConfig().getVerFlag();
		dtr.setVersion(s);
		dtr.setRunOnWinOs(aAMsg.getDsConfig().isRunOnWinOs());
		if(s != null) {
			RdmVersion rdmVersionRemote = new RdmVersion(s);
			
			try {
				// Uses versionsCompatible on RdmVersion here, whereas updateDServerConfigData uses
				// dServerVersionsCompatible.
				if(rdmVersionRemote.versionsCompatible( RDMConstants.rdmVersionThisCodebase )) {
					bGoodVersion = true;
				}				
			} catch (Exception e) {
				RdmDebug.error(new StringBuffer("ReplicationManager.createDisabledDServer")
					.append(" - error validating version ")
					.append( s )
					.append( ' ' )
					.append( RDMConstants.rdmVersionThisCodebase.toString() )
					.toString(), 
					e );
			}
		}

	
		if(!bGoodVersion) {
			dtr.setVersionMatch(false);
			dtr.setServerDisabled(true);
		} else {
			aAMsg.setVersionMatch(true);
		}

		dtr.setServerDisabled(false);
		
		// The row is inserted before any shutdown is sent, so the RDS is on record even when its
		// version is rejected.
		runDbUpdate(dtr.getSqlInsert());

		if(!bGoodVersion) {
			sendShutdownCommandToRemoteDServer(aAMsg);
		}
					
		DserverSubnetsTableRow dstr = null;
		// A null interface array adds no subnet rows, because the null check sits in the loop
		// condition.
		for (int i = 0; ipConfigBean != null && i < ipConfigBean.length; i++) {
			dstr = 	new 
					DserverSubnetsTableRow(
					key,
					ipConfigBean[i].getIpAddress(),
					ipConfigBean[i].getSubnetMask());
			
			runDbUpdate(dstr.getSqlInsert());
		}	

		
		DServerChange[] ar =new DServerChange[1];
		ar[0] = 
		new DServerChange(
		dServerNameToId(sRdsHostName),
		69
		);
		dServerDataChangedCmd( 
		ar
		);
		
	}


	/**
	 * Same as createEnabledDServer, but leaves the enabled state
	 * as set by the version check and records a heartbeat.
	 */
	void createDisabledDServer(AuthenticationRequestMsg amsg) {
	
	long key = GetNextTableKey.getObject().getNextAvailableKey("DServer");

		String sRdsHostName = amsg.getHostName();

		DserverTableRow dtr = null;
		
		String sSubnetMask = null;
		
		// iterate thru this to get mask
		String sIpUntilSubnetLogic = null;
		IpConfigBean[] ipConfigBean = null;

		ipConfigBean = amsg.getIpConfig();
		if (ipConfigBean != null) {
			for (int i = 0; i < ipConfigBean.length; i++) {
				// sIpUntilSubnetLogic keeps the last address examined: the matching one when the
				// loop breaks, otherwise the last interface's address, and null only when there
				// are no interfaces. It later names the heartbeat.
				sIpUntilSubnetLogic = ipConfigBean[i].getIpAddress();
				if(sIpUntilSubnetLogic.equalsIgnoreCase(amsg.getIpAddress())) {
						sSubnetMask = 
						ipConfigBean[i].getSubnetMask();
						break;
				}
			}					
		}
		if (sSubnetMask == null) {
			RdmDebug.debug("ReplicationManager.createDisabledDServer - no subnet present, using default");
			sSubnetMask = "255.255.255.0";
		}
		
		dtr = 	new 
				DserverTableRow(
				key,
				sRdsHostName, 
				amsg.getIpAddress(), 
				sSubnetMask,	// mask
				amsg.getLogFilePath(), amsg.getLogFileName());


		dtr.setHttpPortNumber(amsg.getHttpPort());

		boolean bGoodVersion = false;
		String s = amsg.getDsConfig().getVerFlag();
		dtr.setVersion(s);
		dtr.setRunOnWinOs(amsg.getDsConfig().isRunOnWinOs());
		if(s != null) {
			RdmVersion rdmVersionRemote = new RdmVersion(s);
			
			try {
				if(rdmVersionRemote.versionsCompatible( RDMConstants.rdmVersionThisCodebase )) {
					bGoodVersion = true;
				}				
			} catch (Exception e) {
				RdmDebug.error(new StringBuffer("ReplicationManager.createDisabledDServer")
					.append(" - error validating version ")
					.append( s )
					.append( ' ' )
					.append( RDMConstants.rdmVersionThisCodebase.toString() )
					.toString(), 
					e );
			}
		}

	
		if(!bGoodVersion) {
			dtr.setVersionMatch(false);
			dtr.setServerDisabled(true);
		} else {
			amsg.setVersionMatch(true);
		}
		
		runDbUpdate(dtr.getSqlInsert());

		if(!bGoodVersion) {
			sendShutdownCommandToRemoteDServer(amsg);
		}
					
		 DserverSubnetsTableRow dstr = null;
		 for (int i = 0; ipConfigBean != null && i < ipConfigBean.length; i++) {
			 dstr = 	new 
					  DserverSubnetsTableRow(
					  key,
					  ipConfigBean[i].getIpAddress(),
					  ipConfigBean[i].getSubnetMask());
			
			 runDbUpdate(dstr.getSqlInsert());
		 }	

		DServerChange[] ar =new DServerChange[1];
		ar[0] = 
		new DServerChange(
		dServerNameToId(sRdsHostName),
		69
		);
		if(sIpUntilSubnetLogic != null) {
			// Reloads first so the IP of the row just inserted is in mapDServerIpToId;
			// heartbeatReceived would otherwise log it as not found.
			getDServerList();
			RdmDebug.debug(
			new StringBuffer("ReplicationManager - adding heartbeat ")
			.append(sIpUntilSubnetLogic)
			.toString()
			);
			heartbeatReceived(sIpUntilSubnetLogic);
		} else {
			RdmDebug.debug(new StringBuffer("ReplicationManager.createDisabledDServer - null IP")
			.append(amsg)
			.toString());
		}
		dServerDataChangedCmd( 
		ar
		);
		
	}

	/**
	 * @param aPath
	 * @param hostName
	 */
	void replicationSucceeded(String aPath, String hostName) {
		// Marks the matching entries of that host with 259, the status
		// reviewTransactionsForStatusChange treats as completed.
		updateStatus(dServerNameToId(hostName), aPath, 
		259L);
	}

	/**
	 * @param aPath
	 * @param iErrCodeRemote
	 * @param hostName
	 */
	void replicationFailed(
	String aPath, int iErrCodeRemote, String hostName) {	       
		long lkey = dServerNameToId(hostName);
	
		// Remote error code 6 is stored as 261, which the review leaves in place; every other code
		// becomes 260 and is purged after the error keep time.
		if(6 == iErrCodeRemote) {
			updateStatus(lkey, aPath, 261L);
		} else {
			updateStatus(lkey, aPath, 260L);
		}
	

	}

	
/**
	 * @param aKeyRds
	 * @param aPath
	 * @param status
	 */
	synchronized void updateStatus(long aKeyRds, 
									String aPath,
									long status) {
		// Matches entries by the last path component only, ignoring case, so a report for x.img
		// matches any entry whose stored name ends in x.img, whatever its directory.
		ArrayList arl = getEntriesForDServer(aKeyRds);
		if(arl == null) {
			return;
		}
		Iterator iIt = arl.iterator();
		boolean bFound = false;
		String sFileNameTarget;  // filename target for replication
		sFileNameTarget = new File(aPath).getName();
		
		while(
		iIt.hasNext()
		&& !bFound
		) {
			ReplicationEntry re = (ReplicationEntry) iIt.next();
			if(sFileNameTarget.compareToIgnoreCase(
			new File(re.getFileName()).getName()) == 0) 
			{
				// An entry already at the target status is not rewritten, and an entry already at
				// 259 keeps that status whatever is reported later; each change is saved with
				// re.update.
				if (re.lStatus != status) {
					// entries completed with success are not changed
					if (re.lStatus != 259L) {
						re.setStatus(status);
						re.update(this);
					}
				}
			}
		}
		if(!bFound) {
			RdmDebug.debug(
			new StringBuffer("Failed to find ReplicationRecord to Update ")
			.append(aPath)
			.append(' ')
			.append(aKeyRds)
			.toString()
			);
		}
	}

	/**
	 * Both overrides delegate unchanged to RepositoryAccessBase and are declared public.
	 */
	public void runDbUpdate(String as1) {

		super.runDbUpdate(as1);
	}

	public ArrayList runDbQuery(String as1, String as2) {
			
		return super.runDbQuery(as1, as2);
	}

	/**
	 * @return all replication entries with the given status
	 */
	public ArrayList getAllTransactionsOfStatus(long status) {
		// Walks the map's current keys, so when stored entries have not been loaded yet the map is
		// empty and so is the result. DServers come in ascending id order from the TreeMap, and
		// each keeps its own list order.
		ArrayList arlT = new ArrayList();
		Long lKey;
		for (Iterator iterator = mapRepositoryEntry.keySet().iterator(); iterator.hasNext();) {
			lKey = (Long) iterator.next();
			for (Iterator iit = getEntriesForDServer(lKey.longValue()).iterator();
			iit.hasNext();
			) {
				ReplicationEntry re =
				(ReplicationEntry) iit.next();
				if(re.getStatus() == status) {
					arlT.add(re);
				}
			}
		}
		return arlT;
	}

	/**
	 * Deletes the file on every remote DServer.
	 * @param sFileToDelete
	 */
	public void deleteRemoteCopies(String sFileToDelete) {
		// Sends one synchronous delete per DServer in mapDServerNameId, skipping any whose id
		// equals the master's.
		for (Iterator iterator = mapDServerNameId.values().iterator();
			iterator.hasNext();
		) {
			DServerNameFields df_ = (DServerNameFields)iterator.next();
			// This is done on all remote DServers (that is, non master)
			if (!(df_.lDServer  == dServerMasterNameFields.lDServer)) {
				deleteFile(sFileToDelete, df_);
			}
		}
	}

	/**
	 * Maps the IP to a DServer id through mapDServerIpToId and stamps the current time for it,
	 * creating the map on first use; an unknown IP is logged and ignored. Every later heartbeat
	 * overwrites the previous time.
	 */
	protected void heartbeatReceived(String sIp) {
		Long l = new Long(dServeIpToId(sIp));
		if(l.longValue() == -1) {
			RdmDebug.error(
			new StringBuffer(
			"ReplicationManager.heartbeatReceived - ")
			.append("Ip not found ")
			.append(sIp)
			.toString());
			return;
		}
		if(mapDServerLastUpdate==null){
			// allocate and put the object in
			mapDServerLastUpdate = new HashMap ();
			mapDServerLastUpdate.put(l, new Date());
		} else {
			if(!mapDServerLastUpdate.containsKey(l)){
				mapDServerLastUpdate.put(l, new Date());
			} else {
				mapDServerLastUpdate.put(l, new Date());
			}
		}
	}

	/**
	 * Returns true if a heartbeat of the DServer was received
	 * less than 180 seconds ago.
	 * 
	 * Note, a negative time since the last heartbeat means that the clocks
	 * on machines have slipped and this is just as good as last heart beat
	 * 
	 * @param lDSerId
	 * @return
	 */
	public boolean isDserverAlive(long lDSerId) {

		// Alive means a heartbeat exists and is under 180 seconds old: 179 gives true, 180 gives
		// false, no heartbeat gives false, and a negative age gives true.
		RdmReturnInt rri = null;
		rri = lastHeartBeat(lDSerId);
		if(rri.lReturn == 0 || 
		rri.lReturn == 1 && rri.iRtn >= 180
		) 
		{
			return false;
		} else {
			return true;
		}		
	}

	
		/**
		 * Returns the time in seconds since the last heartbeat was received
		 * 
		 * RdmReturnInt.lReturn is 1 if a heartbeat was received,
		 * otherwise zero.
		 * RdmReturnInt.iRtn then has the time since the last heart beat in seconds.
		 * 
		 * @param ian = DServerId
		 * @return
		 */
		public RdmReturnInt lastHeartBeat(long ian) {
			// The age is computed in milliseconds, cast to int and then divided by 1000, so it
			// wraps once the gap exceeds Integer.MAX_VALUE milliseconds, about 24.8 days. With no
			// map or no entry for the id, only lReturn = 0 is set and iRtn keeps whatever
			// RdmReturnInt starts with.
			RdmReturnInt rri = new RdmReturnInt();
			Long lKey= null;  
			lKey = new Long(ian);
			if(mapDServerLastUpdate==null){
				rri.lReturn = 0L;
			} else {
				if(!mapDServerLastUpdate.containsKey(lKey)){
					rri.lReturn = 0L;
				} else {
					Date d = (Date) mapDServerLastUpdate.get(lKey);
					rri.iRtn = ((int) (
						(new Date()).getTime() - 
						d.getTime())) / 1000;
					rri.lReturn = 1L;
					d = null;
					lKey = null;
				}
			}			 
			
			return rri;
		}

	

	/**
	 * returns a HashMap of DServer id to the RdmReturnInt of lastHeartBeat
	 * for the DServer ids you send it.
	 * if the list is null or if the list is empty
	 * the data is returned for all RDS
	 */
		  public HashMap getHeartBeatsForDServers(ArrayList aLdServerIds){
		    HashMap hm = null;
		    Iterator it = null;
		    Long lDserverId = null;
		    // When the given trace level is enabled, every recorded heartbeat is logged before the
		    // result is built.
		    if(TWGRas.isTraceEnabled(4294967296L)){
		      RdmDebug.debug("getHeartBeatsForDServers() - dump mapDServerLastUpdate entries");
		      for (Iterator iterator = mapDServerLastUpdate.keySet().iterator(); 
		           iterator.hasNext(); 
		      ) {
		        lDserverId = (Long) iterator.next();
		        RdmDebug.debug(
		            new StringBuffer("RDS: ")
		            .append(String.valueOf(lDserverId))
		            .append(" LastHeartBeat: ")
		            .append((Date) mapDServerLastUpdate.get(lDserverId))
		            .toString());
		      }
		    }
		    lDserverId = null;
		    // A null or empty list means every DServer in mapDServerNameId, read as
		    // DServerNameFields; otherwise the list must hold Long ids, used as given. Every id
		    // gets an entry, including those with no heartbeat, whose lReturn is 0.
		    if(aLdServerIds == null
		        ||
		        aLdServerIds.size() == 0
		    ) {
		      it = mapDServerNameId.values().iterator();
		    } else {
		      it = aLdServerIds.iterator();
		    }
		    hm = new HashMap();
		    DServerNameFields dnf = null;
		    while (it.hasNext()) {
		      // The null-or-empty test is repeated for each element to know whether the iterator
		      // yields DServerNameFields or Long.
		      if(aLdServerIds == null
		          ||
		          aLdServerIds.size() == 0
		      ) {
		      	dnf = (DServerNameFields) it.next();
		        lDserverId = new Long(dnf.lDServer);
		      } else {
		        lDserverId = (Long) it.next();
		      }
		      hm.put(
		    		  lDserverId,
		    		  lastHeartBeat(lDserverId.longValue()));
		    }
		    
		    return hm;
		  }

  /**
	 * Initializes the instance fields.
	 */
	private final void initFields() {
		// Resets every field except the four maps and sRepositoryRoot, which the constructor and
		// getDServerList set; MASTER_DSERVER_ORDER gets its only value here.
		replMgrServNode = null;
		lReplEntryId = 0;
		dServerMasterNameFields = null;
		arrlDServerSubnetEntry = null;
		mapDServerLastUpdate = null;
		replicationTimer = null;
		bEntriesLoadedFromDatabase=  false;
		MASTER_DSERVER_ORDER = 1;
	}
	
	
	/**
	 * The order matters: fields are reset, the entry map is created before anything can add to it,
	 * the DServer maps and master fields are loaded, and the service node is opened, so every
	 * field is set before the timer thread starts last. The timer is given 60 * 1000 ms, and
	 * stored entries are loaded lazily on first access rather than here.
	 */
	private ReplicationManager() {
		super();
		initFields();
		mapRepositoryEntry = new TreeMap();
		getDServerList();
		getMasterDServerData();
		sRepositoryRoot = getRepository();
		replMgrServNode = getReplMgrServNode();
		RdmDebug.debug(new StringBuffer(
		"ReplicationManager constructor -   replMgrServNode ")
		.append(replMgrServNode)
		.toString()
		);
		replicationTimer = 
		new ReplicationTimer(60 * 1000L);
		(new Thread(replicationTimer,  "replicationTimer")).start();
	}
}
