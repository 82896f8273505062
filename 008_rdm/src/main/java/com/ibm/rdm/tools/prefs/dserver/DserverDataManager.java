package com.ibm.rdm.tools.prefs.dserver;

import com.ibm.rdm.InvalidIpException;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DServerChange;
import com.ibm.rdm.base.RdmReturnInt;
import com.ibm.rdm.template.base.RDMConstants;
import com.ibm.rdm.template.base.TemplateManager;
import com.tivoli.twg.libs.Command;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handles all data related tasks for DServer property page.
 * 
 */
public class DserverDataManager implements DserverConstants, RDMConstants {
	private static long nextKey_backup = 0L;
	private int iNumServers;
	private ArrayList alDserverRows;
	private ArrayList alSubnetsByIp;
	private ArrayList alDserverRows_org;
	private ArrayList alSubnetsByIp_org;
	private ArrayList alDServerChanges;
	protected TemplateManager templateManager;
	protected DserverMainPanel mainPanel;

	/**
	 * Retrieve listing of current dservers and put them in an ArrayList of
	 * DserverTableRow. Get all subnets for all servers in one trip to database
	 * and put them on an ArrayList of DserverSubnetsTableRow.
	 */
	private final void retrieveDserverSettings() {

		// get back all dserver rows (either master or slave) 
		alDserverRows_org = templateManager.queryDb(
				"SELECT * FROM Dserver ", "com.ibm.rdm.tools.prefs.dserver.DserverTableRow");
		
		// get back all subnets for any dserver
		alSubnetsByIp_org = templateManager.queryDb(
				"SELECT * FROM DServerServicableSubnet ", "com.ibm.rdm.tools.prefs.dserver.DserverSubnetsTableRow");
		
		// create a copy of each that we use to update and mess with
		alDserverRows = new ArrayList(); 
		for (int i=0; i < alDserverRows_org.size(); i++)
			alDserverRows.add(((DserverTableRow) alDserverRows_org.get(i)).createCopy());
		
		alSubnetsByIp = new ArrayList(); 
		for (int i=0; i < alSubnetsByIp_org.size(); i++)
			alSubnetsByIp.add(((DserverSubnetsTableRow) alSubnetsByIp_org.get(i)).createCopy());
		
		iNumServers = alDserverRows.size();

		// Seeds the fallback key source only once per JVM, from the id of the last row returned,
		// plus 5. For example, a last id of 40 makes the first fallback key 45. This relies on the
		// query returning rows in a useful order, since no ORDER BY is given.
		if (iNumServers > 0 && nextKey_backup == 0) {
			nextKey_backup = getDserverEntryByIndex(iNumServers - 1).getId();
			nextKey_backup = nextKey_backup + 5;
		}

	}

	/**
	 * Save changes compared to original data for dserver table.
	 */
	public boolean saveChanges() {
		// Subnet deletes run before dserver inserts, updates and deletes, and subnet adds run
		// after them. Every queued replication change is sent last, in one batch.
		if (changesMade()) {
			processSubnetDeletes();
			processDserverChanges();
			processSubnetAdds();						
			updateReplicationManager();
		}

		return true;
	}

	/**
	 * Returns whether the dservers or subnets differ from the original data.
	 */
	public boolean changesMade() {
		if (dserversChanged() || subnetsChanged())
			return true;
		else
			return false;
	}

	private final boolean dserversChanged() {
		boolean changed = false;

		// The lists are compared position by position, so reordering otherwise equal rows counts
		// as a change.
		if (alDserverRows.size() != alDserverRows_org.size())
			changed = true;
		else {
			int i = 0;
			while (!changed && i < alDserverRows.size()) {
				if (!getDserverEntryByIndex(alDserverRows, i).equals(
					getDserverEntryByIndex(alDserverRows_org, i))) {
					changed = true;
				}
				i++;
			}
		}

		return changed;
	}

	private final boolean subnetsChanged() {
		return subnetsChanged(alSubnetsByIp, alSubnetsByIp_org);
	}

	/**
	 * Either list may be longer. When the sizes differ, the method reports a change before any
	 * element is compared.
	 */
	private final boolean subnetsChanged(ArrayList current, ArrayList original) {
		boolean changed = false;
		int i = 0;
		if (current.size() != original.size()) {
			changed = true;
		}
		while (!changed && i < current.size()) {
			if (!getSubnetByIndex(current, i).equals(
				getSubnetByIndex(original, i))) {
				changed = true;
			}
			i++;
		}
		return changed;
	}

	public boolean masterDserverSettingsChanged() {
		boolean changed = false;
			
		// This treats index 0 as the master. If either list is empty, dtr_org is null and the
		// equals call throws.
		DserverTableRow dtr = getDserverEntryByIndex(alDserverRows, 0);
		
		DserverTableRow dtr_org = getDserverEntryByIndex(alDserverRows_org, 0);
		
		if(!dtr_org.equals(dtr))
			changed = true;

		return changed;
	}

	public boolean ongoingTransactionsExist() {
		boolean exist = false;
		ArrayList transactions = retrieveInProcessTransactions(templateManager);
		if (transactions != null) {
			if (transactions.size() > 0) {
				exist = true;
			}
		}
		return(exist);
	}

	/**
	 * Rows are matched between the working list and the original list by id, not by position. A
	 * matched row is written back only when compareFields reports a difference or its subnet list
	 * differs.
	 */
	private final boolean processDserverChanges() {

		// send any updates for rows that need updating/adding/validating
		for (int i = 0; i < alDserverRows.size(); i++) {
			DserverTableRow dtr = getDserverEntryByIndex(alDserverRows, i);

			int iIndex = indexOfDserver(alDserverRows_org, dtr.getId());

			if (iIndex != -1) {
				ArrayList changes = 
					getDserverEntryByIndex(alDserverRows_org, iIndex).compareFields(dtr);
								
				// check if subnets for this dserver have changed
				long lDserverId =  dtr.getId();
				boolean bChanged = subnetsChanged(
					getSubnetsForDserver(alSubnetsByIp, lDserverId),
					getSubnetsForDserver(alSubnetsByIp_org, lDserverId));
				
				// Subnet-only edits are reported as a change to the dserver itself, so replication
				// hears about them even when no dserver field changed.
				if (bChanged)
					changes.add(FIELD_subnetlist);
				
				if (changes.size() > 0) {
					templateManager.updateDb(dtr.getSqlUpdate());
					
					queueUpdate(new DServerChange(dtr.getId(),
						69, changes));
				}
			} else {
				// add this record to internal DB
				templateManager.updateDb(dtr.getSqlInsert());
				
				// Add to Replication
				queueUpdate(new DServerChange(dtr.getId(),
					67));
			}
		}

		// send any deletes for rows on original list that are there no more
		for (int i = 0; i < alDserverRows_org.size(); i++) {
			// Any original id that no longer appears in the working list is deleted and queued as
			// a change with code 68.
			DserverTableRow dtr = getDserverEntryByIndex(alDserverRows_org, i);
			if (indexOfDserver(alDserverRows, dtr.getId()) == -1) {
				templateManager.updateDb(dtr.getSqlDelete());
				
				queueUpdate(new DServerChange(dtr.getId(),
					68));
			}
		}

		return true;
	}
		
	private final boolean processSubnetDeletes() {
		
		// send any deletes for rows on original list that are there no more
		for (int i = 0; i < alSubnetsByIp_org.size(); i++) {
			DserverSubnetsTableRow dsr = (DserverSubnetsTableRow) alSubnetsByIp_org.get(i);
			
			// Subnet rows are matched by equals, not by id. An edited row therefore becomes a
			// delete of the old row plus an insert of the new one.
			if (indexOfSubnet(alSubnetsByIp, dsr) == -1)
				templateManager.updateDb(dsr.getSqlDelete());
		}

		return true;
		
	}
	
	private final boolean processSubnetAdds() {

		// add any subnets on list that were not on original
		for (int i = 0; i < alSubnetsByIp.size(); i++) {
			DserverSubnetsTableRow dsr = (DserverSubnetsTableRow) alSubnetsByIp.get(i);
			
			if (indexOfSubnet(alSubnetsByIp_org, dsr) == -1)
				templateManager.updateDb(dsr.getSqlInsert());
		}

		return true;
	}
	
	

	/**
	 * Sends a request to get the list of transactions for the input Dserver.
	 * Returns an ArrayList of TransactionId (Longs), or null on error.
	 */
	public static ArrayList retrieveTransactionList(TemplateManager templateManager, long dserverId) {
		Command command = null; // Local command buffer for queries

		command = new Command(16683L);
		command.SetDestinationAddress("RDMSystemEngine");
		templateManager.setCommandInputParameter(command, new Long(dserverId));
		templateManager.syncSend(command);
		
		// In this command protocol, 8208 is the success code. Any other code is logged and the
		// method returns null.
		if (command.ReturnCode() == 8208L) {

			return ((ArrayList) templateManager.getCommandOutputParameter(command, 0));

		} else {
			RdmDebug.debug("retrieveTransactionList - error return:" + command.ReturnCode());
			return null;
		}
	}

	/**
	 * Sends a request to get the list of transactions in process.
	 * Returns null on error.
	 */
	private static final ArrayList retrieveInProcessTransactions(
			TemplateManager templateManager) 
	{
		Command command = null; // Local command buffer for queries

		command = new Command(16714L);
		command.SetDestinationAddress("RDMSystemEngine");
		templateManager.syncSend(command);
		
		if (command.ReturnCode() == 8208L) {

			return((ArrayList) templateManager.getCommandOutputParameter(command, 0));

		} else {
			RdmDebug.debug("retrieveInProcessTransactions - error return:" + command.ReturnCode());
			return null;
		}
	}

	/**
	 * Sends a request to delete the input transaction. 
	 * If successfull, return true (List should be refreshed) 
	 */
	public static boolean deleteTransaction(TemplateManager templateManager, long transactionId, long dserverId) {
		Command command = null; // Local command buffer for queries

		command = new Command(16689L);
		command.SetDestinationAddress("RDMSystemEngine");
		templateManager.setCommandInputParameter(command, new Long(transactionId));
		templateManager.setCommandInputParameter(command, new Long(dserverId));
		templateManager.syncSend(command);
		
		if (command.ReturnCode() == 8208L) {

			return (true);

		} else {
			RdmDebug.debug("deleteTransaction - error return:" + command.ReturnCode());
			return false;
		}

	}

	/**
	 * Gets the heartbeat state for a single server.
	 */
	public static HashMap getDserverHeartbeat(TemplateManager templateManager, long lDserverId) {
		ArrayList al = new ArrayList();
		al.add(new Long(lDserverId));
		return(getDserverHeartbeat(templateManager, al));
	}
	
	/**
	 * Sends a request to get the heartbeat state for the list of servers that
	 * are being queried. On error an empty map is returned.
	 */
	public static HashMap getDserverHeartbeat(TemplateManager templateManager, ArrayList alDservers) {
		
		Command command = new Command(16756L);
		command.SetDestinationAddress("RDMSystemEngine");
		templateManager.setCommandInputParameter(command, alDservers);
		templateManager.syncSend(command);
		
		// Unlike the other queries, a failure here returns an empty map instead of null, so
		// callers can call containsKey directly.
		if (command.ReturnCode() == 8208L) {
			return ((HashMap) templateManager.getCommandOutputParameter(command, 0));
		} else {
			RdmDebug.debug("getDserverHeartbeat - error return:" + command.ReturnCode());
			return new HashMap();
		}
	}	
	
	/**
	 * Returns the next available key for the requested object table.
	 * 
	 * @param tableName
	 * @return long
	 */
	public static long getNextTableKey(TemplateManager templateManager, String tableName) {
		Command command = null; // Local command buffer for queries

		command = new Command(16688L);
		command.SetDestinationAddress("RDMSystemEngine");
		templateManager.setCommandInputParameter(command, tableName);
		templateManager.syncSend(command);

		if (command.ReturnCode() == 8210L) {
			return ((Long) templateManager.getCommandOutputParameter(command, 0)).longValue();
		} else {
			// Any return code other than 8210 falls back to the static counter, which then
			// increases by one on each call. Until retrieveDserverSettings has seeded it with at
			// least one row, the counter starts at 0.
			RdmDebug.debug("getNextTableKey - error return:" + command.ReturnCode());
			// Return a dummy key, a slight risk of possible key collision with
			// backup key.
			return (nextKey_backup++);
		}
	}

	/**
	 * Sends the queued DServer changes to the RDM system engine.
	 */
	private static final boolean updateReplicationManager(TemplateManager templateManager, DServerChange[] adserchInput) {
		Command command = null; // Local command buffer for queries

		command = new Command(16691L);
		command.SetDestinationAddress("RDMSystemEngine");
		templateManager.setCommandInputParameter(command, adserchInput);
		templateManager.syncSend(command);
		
		// The return code of the command is never checked, so this method always returns true.
		return(true);
	}

	/**
	 * Constructor for DserverDataManager.
	 */
	public DserverDataManager(DserverMainPanel caller, TemplateManager templateManager) {
		super();
		this.mainPanel = caller;
		this.templateManager = templateManager;

		retrieveDserverSettings();

		alDServerChanges = new ArrayList();

	}

	public ArrayList getSubnetsForDserver(long lDserverId) {
		return getSubnetsForDserver(alSubnetsByIp, lDserverId);	
	}

	private final ArrayList getSubnetsForDserver(ArrayList alSubnetsByIp, long lDserverId) {
		ArrayList al = new ArrayList();
		DserverSubnetsTableRow dsr;
		for (int i=0; i < alSubnetsByIp.size(); i++) {
			dsr = (DserverSubnetsTableRow) alSubnetsByIp.get(i);
			if (dsr.getDserverId() == lDserverId)
				al.add(dsr);
		}

		return al;
	}

	/**
	 * Returns the DserverSubnetsTableRow at the given index, or null.
	 * @param i
	 */
	private final DserverSubnetsTableRow getSubnetByIndex(ArrayList al, int i) {
		DserverSubnetsTableRow dsr = null;
		if (i < al.size() && i >= 0)
			dsr = (DserverSubnetsTableRow) al.get(i);

		return dsr;
	}


	/**
	 * Returns the DserverTableRow at the given index.
	 * @param i
	 */
	private final DserverTableRow getDserverEntryByIndex(ArrayList al, int i) {
		DserverTableRow dtr = null;
		if (i < al.size() && i >= 0)
			dtr = (DserverTableRow) al.get(i);

		return dtr;
	}

	/**
	 * Returns the lId fieldId of the row at the given index.
	 * @param i
	 */
	private final long getDserverId(ArrayList al, int i) {
		return ((DserverTableRow) al.get(i)).getId();
	}

	/**
	 * Returns the index of the item with the given lId fieldId.
	 * @param lId
	 */
	private final int indexOfDserver(ArrayList al, long lId) {
		int i = 0;
		int iIndex = -1;

		while (i < al.size() && iIndex == -1) {
			if (lId == getDserverId(al, i))
				iIndex = i;

			i++;
		}

		return iIndex;
	}

	public ArrayList getAllSubnets() {
		// The clone is shallow. The list itself is copied, but the row objects are shared with the
		// working copy.
		return (ArrayList) alSubnetsByIp.clone();
	}

	/**
	 * Returns the DserverTableRow at the given index.
	 * @param i
	 */
	public DserverTableRow getDserverEntryByIndex(int i) {
		return getDserverEntryByIndex(alDserverRows, i);
	}

	/**
	 * Returns the lId fieldId of the row at the given index.
	 * @param i
	 */
	public long getDserverId(int i) {
		return getDserverId(alDserverRows, i);
	}

	/**
	 * Returns the lId fieldId of the row with the given name.
	 * @param name
	 */
	public long getDserverId(String name) {
		// An unknown name gives index -1, and ArrayList.get(-1) then throws.
		return getDserverId(indexOfDserver(name));
	}

	/**
	 * Lookup Dserver name, given dserverId
	 */
	public String lookupDserverName(long dserverId) {
		String name = "NOT FOUND";
		int iIndex = indexOfDserver(dserverId);
		if (iIndex != -1) {
			DserverTableRow dtr = getDserverEntryByIndex(alDserverRows,iIndex);
			name = dtr.getName();
		} 

		return name;
	}


	/**
	 * Returns the index of the item with the given name.
	 * @param name
	 */
	public int indexOfDserver(String name) {
		int i = 0;
		int iIndex = -1;

		// The loop scans the whole list, so when names repeat it returns the index of the last
		// match. When nothing matches it returns -1.
		while (i < alDserverRows.size()) {
			// get DserverTableRow and compare name with name sent in
			DserverTableRow dtr = getDserverEntryByIndex(i);
			if (dtr.getName().equals(name))
				iIndex = i;

			i++;
		}

		return iIndex;
	}

	/**
	 * Returns the index of the item with the given lId fieldId.
	 * @param lId
	 */
	public int indexOfDserver(long lId) {
		return indexOfDserver(alDserverRows, lId);
	}


	/**
	 * Returns the index of the subnet in the list that equals the given one.
	 * @param dsr
	 */
	public int indexOfSubnet(ArrayList al, DserverSubnetsTableRow dsr) {
		int iIndex = -1;

		// The scan is not stopped at the first match, so the last equal index is returned, or -1
		// when there is none.
		for (int i=0; i < al.size(); i++) 		
			if (dsr.equals((DserverSubnetsTableRow)al.get(i)))
			{
				iIndex = i;
			}

		return iIndex;
	}	
	

	/**
	 * Returns the names of all dservers.
	 */
	public String[] getDserverNames() {
		String[] astrServers = new String[iNumServers];

		for (int i = 0; i < iNumServers; i++) {
			astrServers[i] = ((DserverTableRow) alDserverRows.get(i)).getName();
		}
		return astrServers;
	}

	public long getNewDserverId() {

		// return the next key from the dserver table
		return getNextTableKey(templateManager, "DServer");

	}

	public int getServerCount() {
		return iNumServers;
	}

	public boolean isDserverAlive(long dserverId) {	
		RdmDebug.entry("DserverDataManager.isDserverAlive()");
				
		boolean bAlive = false;
		Long returnKey = new Long(dserverId);
		HashMap hmDserverHeartbeat = DserverDataManager.getDserverHeartbeat(templateManager, dserverId);
		if(hmDserverHeartbeat.containsKey(returnKey))
		{
			RdmReturnInt riData = (RdmReturnInt)hmDserverHeartbeat.get(returnKey);		
			
			if(riData != null)
			{
				// Success
				if(riData.lReturn == 1)
				{
					// A server counts as alive only when lReturn is 1 and iRtn is below 180.
					if(riData.iRtn < 180)
					{
						bAlive = true;
					}
				}
			}
		}

		RdmDebug.exit("DserverDataManager.isDserverAlive() = " + bAlive);
		return bAlive;
	}
		
	//******* Add/Delete/Update Dserver *******
	// Used to cache changes and update a copy of the data
	
	protected boolean validateDserver(String name, String ip, String subnet ){
		
		// A null name throws here. The name is trimmed only for these checks, and the duplicate
		// test compares it against the current working rows.
		String newName = name.trim();
		if(newName.length() <= 0)
			return false;
		
		String [] dservers = getDserverNames();			
		for(int i=0; i< dservers.length; i++){
			if(dservers[i].equals(newName))	
				return false;
		}
		
		try{		
			RdmUtil.verifyFormatIpString(ip);
			RdmUtil.verifyFormatSubnetMaskString(subnet);
		}catch(InvalidIpException ex){
			return false;
		}
			
		return true;
	}
	
	protected boolean addDserver(String name, String ip, String subnet ){
	
		long newId = getNewDserverId();
		
		DserverTableRow dtr = new DserverTableRow(newId,
				name, 
				ip,
				subnet,
				null,
				null);
		
		// iNumServers must be kept equal to alDserverRows.size(), because getDserverNames and the
		// selection below rely on it.
		alDserverRows.add(dtr);
		iNumServers++;
		
		DserverSubnetsTableRow dsr = new DserverSubnetsTableRow(newId, ip, subnet);
		addSubnet(dsr);
		
		mainPanel.refreshServerList();
		// The new server is appended at the end, so its list position is iNumServers - 1.
		mainPanel.jlistServers.setSelectedIndex(iNumServers - 1);
		mainPanel.displaySettings(iNumServers - 1);
		
		return true;
	}
	
	protected boolean deleteDserver(DserverTableRow dsr){
		long id = dsr.getId();
		
		int index = indexOfDserver(id);
		
		// This removes from the working copy only; saveChanges later works out the matching
		// database delete. If the id is not found, index is -1 and remove throws.
		alDserverRows.remove(index);
		
		// delete any subnets in ArrayList for this dserver
		for(int i = alSubnetsByIp.size() -1; i >=0 ; i--) {
			DserverSubnetsTableRow dsr2 = (DserverSubnetsTableRow)alSubnetsByIp.get(i);
			if(dsr2.getDserverId() == id)
				alSubnetsByIp.remove(i);			
		}
						
		iNumServers--;
		mainPanel.refreshServerList();
		
		return true;
	}
	
	protected boolean addSubnet(DserverSubnetsTableRow dsr){
		
		alSubnetsByIp.add(dsr);		
		mainPanel.refreshServerList();
		return true;		
	}
	
	protected boolean deleteSubnet(DserverSubnetsTableRow dsr){
			
		// Removing an element while walking forward skips the element that moves into slot i, so
		// two adjacent equal rows are not both removed.
		for(int i=0; i < alSubnetsByIp.size(); i++){
			DserverSubnetsTableRow dsInList = (DserverSubnetsTableRow) alSubnetsByIp.get(i);
			if(dsInList.equals(dsr)){				
				alSubnetsByIp.remove(i);				
			}
		}
		
		mainPanel.refreshServerList();
		return true;	
	}
	
	protected boolean updateSubnets(ArrayList subnets){
				
		// The caller's list replaces the working copy itself, with no copy made, and every row is
		// written to the database immediately rather than at save time.
		alSubnetsByIp = subnets;
		
		for(int i=0; i<alSubnetsByIp.size(); i++){
			DserverSubnetsTableRow dr = (DserverSubnetsTableRow)alSubnetsByIp.get(i);	
			templateManager.updateDb(dr.getSqlUpdate());
		}
	
		mainPanel.refreshServerList();
		return true;
	}
	
	/**
	 * Queue update vector of changes to update for later
	 */
	public void queueUpdate(DServerChange change)
	{
		alDServerChanges.add(change);
	}

	/**
	 * Send updates to system engine
	 */
	public boolean updateReplicationManager()
	{
		// When nothing is queued, no command is sent.
		if(alDServerChanges.size() <= 0)
			return(true);

		DServerChange[] aChanges = new DServerChange[alDServerChanges.size()];
		alDServerChanges.toArray(aChanges);
		
		// Clear out updates
		alDServerChanges = new ArrayList();

		return(DserverDataManager.updateReplicationManager(templateManager, aChanges));
	}
	
	public static boolean validMcastStartIp(String ip) {
		boolean bRtn = true;
		try {
			long lLow = RdmUtil.ipStringToLongValue("226.0.1.1");
			long lHigh = RdmUtil.ipStringToLongValue("239.255.255.1");
			long lIp = RdmUtil.ipStringToLongValue(ip);
			if (lIp < lLow || lIp > lHigh)
				bRtn = false;
		} catch (Exception e) {
			bRtn = false;
		}
		return bRtn;
	}
	
	
}
