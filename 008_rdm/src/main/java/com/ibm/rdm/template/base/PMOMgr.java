/*
 * Builds platform objects (physical and logical) on a management server from discovered native
 * managed objects, and reads inventory tables back as one Properties map per object id. Every
 * server request goes through one shared ServiceNode: createServiceNode opens it lazily, syncSend
 * uses it, and the calling method checks the command's return code afterwards. Inventory reads
 * send one query per table, filtered on the object ids, and fold the rows into the per-object maps
 * under keys built from table, column and a per-object row index, counting rows per object.
 * createPMOsfromNMOs chains these steps: it reads the inventory of discovered objects, creates or
 * matches a physical platform for each by UUID or MAC address, and writes the inventory onto
 * platforms that are new. The property-driven query path uses a static Properties table loaded
 * from a resource by the first constructor whose load succeeds.
 */
package com.ibm.rdm.template.base;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.sysmgt.platform.Platform;
import com.ibm.sysmgt.platformcommon.AddPlatformCmd;
import com.ibm.sysmgt.platformcommon.GetPlatformListCmd;
import com.ibm.sysmgt.platformcommon.UpdateInvCmd;
import com.tivoli.twg.engine.GetAllAllowedMOIDCommand;
import com.tivoli.twg.engine.NativeManagedObjectGetAllIDs;
import com.tivoli.twg.engine.TWGDatabase;
import com.tivoli.twg.engine.TWGDbCreateQueryCmd;
import com.tivoli.twg.engine.TWGDbIntegerColumnFilter;
import com.tivoli.twg.engine.TWGDbQueryField;
import com.tivoli.twg.engine.TWGDbQueryParms;
import com.tivoli.twg.engine.TWGDbResultSet;
import com.tivoli.twg.engine.TWGDbStringColumnFilter;
import com.tivoli.twg.engine.TWGManagedObject;
import com.tivoli.twg.engine.TWGNativeManagedObject;
import com.tivoli.twg.engine.TWGObject;
import com.tivoli.twg.engine.TWGPersistentObjectSaveException;
import com.tivoli.twg.libs.BadServiceNodeImplException;
import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.LongValueSet;
import com.tivoli.twg.libs.ServiceNode;
import com.tivoli.twg.libs.ServiceNodeClosedException;
import com.tivoli.twg.libs.ServiceNodeException;
import com.tivoli.twg.libs.TWGEnvironment;
import com.tivoli.twg.log.TWGRas;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

public class PMOMgr implements PMOMgrConst
{
     /**
      * Highest per-object row counts from the last getInvTableEntries(LongValueSet) call, one
      * field per inventory table; initFields resets them to zero and nothing else in this class
      * writes them.
      */
     public int biosCount ;
     public int procCount ;
     public int pciCount ;
     public int diskCount ;
     public int ipCount ;
     public int adapterCount;
     public int raidCount;	
     public int raidDiskCount;
     public int memCount;
     public int compCount;
     public int infoCount;
     public int umsUserCount;
     public int umsPersonCount;
     public int firmwareCount;
     public int fibreAdapterCount;
     public int raidLogicalCount;
   
     /**
      * Connection used by syncSend for every command; null until createServiceNode succeeds and
      * again after deleteServiceNode closes it.
      */
     public ServiceNode serviceNode;
	
    /**
     * Static flag shared by all instances: 0 until the resource below has been read without error,
     * then 1, so later constructors skip the load.
     */
    private static int iInitialize = 0;
    /**
     * Table and column lookup read by getInvTableEntries(LongValueSet, String[]): key K gives a
     * table name, K.Column.n gives the n-th column and K.Where.n an optional match value for that
     * column.
     */
    public static Properties properties = null;

    /**
     * Trace mask passed to every TWGRas call here; entry, exit and debug output is produced only
     * when TWGRas reports this mask enabled.
     */
    private static final long ms_Trace = 4294967296L;
		
		/**
		 * Puts every counter back to zero and drops the node reference, so a new instance starts
		 * with no counts and no connection.
		 */
		private void initFields() {
				biosCount = 0;
				procCount = 0;
				pciCount = 0;
				diskCount = 0;
				ipCount = 0;
				adapterCount  = 0 ;
				raidCount =  0;
				raidDiskCount = 0;
				memCount = 0 ;
				compCount = 0;
				infoCount = 0;
				umsUserCount = 0;
				umsPersonCount = 0;
				firmwareCount = 0;
				fibreAdapterCount = 0;
				raidLogicalCount = 0;
				serviceNode = null;
		}

		/**
		 * Opens the server connection first, then loads the shared query table once per class;
		 * failures in either step are logged but never thrown, so construction always completes.
		 */
		public PMOMgr()
		{
			initFields () ;
			
			if (TWGRas.isTraceEnabled (ms_Trace))
				TWGRas.entry (ms_Trace, "PMOMgr Constructor() ");

			// A false result is ignored here; each request method calls createServiceNode again
			// and returns null or -1 if it still fails.
			createServiceNode ();

			// The check-then-load is not guarded by a lock, so two constructors running at the
			// same time may both load the table.
			if (iInitialize == 0)
			{
			try
			 {
	 		 	 properties = new Properties();
      	 		 InputStream is = TWGEnvironment.getResourceAsStream ("com/ibm/rdm/template/base/getInvTableEntry.properties");
      		 	 properties.load(is);
				 is.close();
				 is = null;
				 // Set only after load and close succeed, so after a FileNotFoundException or
				 // IOException the flag stays 0 and the next constructor tries again.
				 iInitialize = 1;
		 	}
		 	catch (FileNotFoundException e) {
			 	TWGRas.error (ms_Trace,"FileNotFoundException="+e.getMessage());
			}
			catch (IOException e) {
			 	TWGRas.error (ms_Trace,"IOException="+e.getMessage());
		 	}

			}
			if (TWGRas.isTraceEnabled (ms_Trace))
				TWGRas.exit (ms_Trace, "PMOMgr Constructor() ");
		}

		/**
		 * Idempotent: returns true at once if a node is already held, otherwise creates one and
		 * keeps it only when Create() reports success. Any ServiceNode exception is logged and
		 * gives false with the field left null.
		 */
		public boolean createServiceNode() {
			try {
				if(serviceNode!=null) {
					return true;
				}
				ServiceNode node = new ServiceNode();
				if(node.Create()==false) {
					if(TWGRas.isTraceEnabled(ms_Trace))
						TWGRas.debug(ms_Trace, "UpdateRDMInfoTable:Service Node Create() failed");
					return false;
				}
				serviceNode = node;
				return true;
			}
			catch(BadServiceNodeImplException e) {
				TWGRas.error(ms_Trace,"BadServiceNodeImplException "+e.getMessage());
			}
			catch(ServiceNodeClosedException e) {
				TWGRas.error(ms_Trace,"ServiceNodeClosedException "+e.getMessage());
			}
			catch(ServiceNodeException e) {
				TWGRas.error(ms_Trace,"ServiceNodeException "+e.getMessage());
			}
			if (TWGRas.isTraceEnabled (ms_Trace))
				TWGRas.exit (ms_Trace, "PMOMgr Constructor() ");
			return false;
		}

		/**
		 * Closes and forgets the node, returning true; returns false when there is no node or when
		 * Close throws, in which case the field keeps the old node.
		 */
		public boolean deleteServiceNode(){
		if(serviceNode!=null) {
			try {
				serviceNode.Close();
				serviceNode=null;
				return true;
				}
				catch(ServiceNodeException e) {
					TWGRas.error(ms_Trace,"ServiceNodeException "+e.getMessage());
				}
		}
		return false;
		}

		/**
		 * Sends a command and blocks until it completes; failures are logged and swallowed, so
		 * callers must judge success only by c.ReturnCode(). It dereferences serviceNode without
		 * checking it, which is why callers run createServiceNode first.
		 */
		public void syncSend(Command c) {
			if (TWGRas.isTraceEnabled (ms_Trace)) {
				TWGRas.entry (ms_Trace, "PMOMgr.syncSend()");
			}
			try{
					if(!serviceNode.SendCommand(c)) {
						RdmDebug.debug("-- SendsynchCommand failed.");
					}
			}
			catch(ServiceNodeClosedException e) {
				TWGRas.error(ms_Trace,"-- ServiceNodeClosedException: "+e.getMessage());
				e.printStackTrace();
			}
			catch(InterruptedException e) {
				TWGRas.error(ms_Trace,"-- InterruptedException: "+e.getMessage());
				e.printStackTrace();
			}
			catch(ServiceNodeException e) {
				TWGRas.error(ms_Trace,"-- ServiceNodeException: "+e.getMessage());
				e.printStackTrace();
			}
			if (TWGRas.isTraceEnabled (ms_Trace)) {
				TWGRas.exit (ms_Trace, "PMOMgr.syncSend()");
			}
		}
	
		/**
		 * Builds the 32-digit hex UUID text that pairs with createUUIDFromMac: 20 zero digits,
		 * then two lowercase digits per MAC byte, high nibble first. For example 00:1A:2B:3C:4D:5E
		 * gives "00000000000000000000001a2b3c4d5e". Masking with 0xF0 before dividing by 16 keeps
		 * negative bytes correct, e.g. (byte)0xAF gives "a" then "f".
		 */
		public String createUUIDStrFromMac (byte[] mac) {
			int copyCnt = 0;
			int i =0;
			String buf = new String ("00000000000000000000");
			String s1;
			for (i =0; i< 6; i++) {
				copyCnt = (mac[i]&0x00F0)/16;
				copyCnt = copyCnt&0x000F;
				s1 = Integer.toHexString(copyCnt);
				copyCnt = mac[i]&0x000F;
				copyCnt = copyCnt&0x000F;
				s1 = s1+Integer.toHexString(copyCnt);
				buf = buf +s1;
			}
			return buf;
		}

		/**
		 * Returns a 16-byte UUID whose first ten bytes are zero and whose last six bytes, indexes
		 * 10 to 15, are the first six MAC bytes; the MAC must hold at least six bytes.
		 */
		public byte[] createUUIDFromMac (byte[] mac) {
			int i =0;
			byte[] buf = new byte[16];
			for (i =0; i< 6; i++)	{
				buf [i+10] = mac[i];
			}
			return buf;
		}

	/**
	 * Returns the id of a physical platform for this UUID or MAC: either an existing platform
	 * whose adapter MAC matches, or a new one from an AddPlatformCmd. Null means both identifiers
	 * were null, no service node, a rejected command or an unreadable reply.
	 */
	public Long createPMO(String name, byte[] uuid, byte[] mac,ArrayList netAdapterProps)
	{
		Long moid = null;
		AddPlatformCmd cmd = null;
		long dateval=0;
		boolean bmatch = true;
		// Reference patterns of all 0xff bytes and all zero bytes, 16 each, used to spot UUIDs
		// that carry no identity.
		byte[] allf ={(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,
		(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,
		(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff};
		byte[] empty = new byte[16];

		if (TWGRas.isTraceEnabled (ms_Trace))
			TWGRas.entry (ms_Trace, "PMOMgr.createPMO()");

		boolean bCheckMac = true;
		// A UUID made only of 0xff bytes is replaced by the MAC-based UUID and the MAC lookup is
		// skipped. Any other UUID keeps the lookup only if every byte is zero. So a real UUID goes
		// straight to creation, while an all-zero UUID first tries to reuse a platform by MAC.
		if (uuid != null) {
			bmatch = false;
			for(int countll =0 ; countll < uuid.length;countll++) {
				if(uuid[countll] != allf[countll])
				{
					bmatch = true;
					break;
				}
			}
			if(bmatch)
				{
				}
				else
				{
					uuid = createUUIDFromMac(mac);
					bCheckMac = false;
				}

			if (bCheckMac) {
				for(int countll =0 ; countll < uuid.length;countll++) {
					if(uuid[countll] != 0)
					{
						bCheckMac = false;
						break;
					}
				}
			}
		}
		else if(mac != null)
		{
				// With no UUID but a MAC, an all-zero UUID is used and bCheckMac stays true, so
				// the MAC lookup below decides whether a platform already exists.
				uuid = empty;
		}
		else
			return null;

		if(bCheckMac)
		{
			// A nonzero result is the moid of a platform whose recorded adapter MAC equals this
			// MAC; it is returned as is, without sending any command.
			dateval = checkMacAddress(mac,netAdapterProps);
			if(dateval != 0)
				return new Long(dateval);
		}

		if(!createServiceNode())
		{
			return null;
		}

		// The command carries the name, the possibly rebuilt UUID and the MAC; the server's reply
		// holds the platform id in output parameter 0.
		cmd = new AddPlatformCmd("AddObject.PHYSICALPLATFORM.ibm",name,uuid,mac);
		if (cmd == null)	{
			return null;
		} else {
			RdmDebug.debug("create command with command code ="+cmd.CommandCode());
				syncSend(cmd);
				// Return codes 0 and 3 are both treated as success and read the id; any other code
				// ends with null. If the id cannot be deserialized, moid stays null and null is
				// returned along the success path.
				if (cmd.ReturnCode() == 0 ||
				cmd.ReturnCode() == 3)	{
					try	{
						moid = (Long)cmd.GetObjectFromOutputParm(0);
						}
						catch(ObjectStreamException e) {
							TWGRas.error(ms_Trace,"-- ObjectStreamException: "+e.getMessage());
							e.printStackTrace();
						}
						catch(ClassNotFoundException e) {
							TWGRas.error(ms_Trace,"-- ClassNotFoundException: "+e.getMessage());
							e.printStackTrace();
						}
					} else
					{
						if (TWGRas.isTraceEnabled (ms_Trace))
							TWGRas.exit (ms_Trace, "PMOMgr.createPMO() Fail!");
				        
						return null;
					}

				}
				if (TWGRas.isTraceEnabled (ms_Trace))
					TWGRas.exit (ms_Trace, "PMOMgr.createPMO() Success");
				return moid;
			}

			/**
			 * Collects network adapter inventory for every current physical platform, as the list
			 * of maps that checkMacAddress scans. Returns null when the platform list is missing
			 * or empty, and whatever getInvTableEntries returns otherwise.
			 */
			public ArrayList getMacAddress() {
				final String[] strs={"NetAdapter"};
				LongValueSet pmoMoids=null;
				ArrayList netAdapterProps = null;
				pmoMoids=getListOfPMOs();
				if (pmoMoids==null || pmoMoids.Length()==0) {
					TWGRas.debug(ms_Trace,"PMOMgr.getMacAddress() List is empty");
					return null;
				}
				netAdapterProps=getInvTableEntries(pmoMoids,strs);
				return netAdapterProps;

			}

			/**
			 * Scans maps that each hold "moid", "NetAdapterCount" and hex strings under
			 * "MacAddress.0", "MacAddress.1" and so on, and returns the moid of the first map with
			 * an entry equal to mac. Returns 0 when the list is null or nothing matches; maps with
			 * a count below 1 are skipped.
			 */
			public long checkMacAddress(byte[] mac,ArrayList netAdapterProps)
			{
				int count = 0;
				Properties props = null;
				String macStrPro = null;
				String prefix = "MacAddress";
				String macproStr = null;
				boolean bMatch = true;
				long moid = 0;
				String monStr  = null;

				if (netAdapterProps == null)
					return moid;
				for (int countl =0 ; countl < netAdapterProps.size();countl++) {
					props = (Properties) netAdapterProps.get(countl);
					monStr = null;
					monStr = props.getProperty("NetAdapterCount");
					// The count must be present and numeric; parseInt throws on a missing or
					// malformed value, and nothing here catches it.
					count = Integer.parseInt(monStr);
					if (count < 1)
						continue;
					for (int countll =0 ; countll < count;countll++) {
						prefix = "MacAddress";
						macproStr = String.valueOf(countll);
						monStr = null;
						prefix= prefix + "."+macproStr;
						monStr = props.getProperty(prefix);
						bMatch = true;
						for(int countlll =0 ; countlll < mac.length;countlll++) {
							// Reads two hex digits per MAC byte from the stored string; for
							// "001AFF..." byte 0 is 0x00, byte 1 is 0x1A, and "FF" parses to 255,
							// which byteValue turns into -1 so it equals (byte)0xff. The stored
							// string must hold at least 2 * mac.length digits.
							byte b = Integer.valueOf(monStr.substring(2 * countlll, (2 * countlll ) + 2), 16).byteValue();
							if(b != mac[countlll])
							{
								bMatch = false;
								break;
							}
						}
						if(bMatch)
						{
							monStr = null;
							monStr = props.getProperty("moid");
							return  Long.parseLong(monStr);
						}
					}
				}
			
				return moid;
			}

		/**
		 * Maps each given native object id to a physical platform id, creating platforms as
		 * needed, and returns a table from the object id string to the platform id string. Returns
		 * null for null or empty input, when the discovered-object list cannot be read, or when no
		 * given id is among the discovered objects.
		 */
		public Properties createPMOsfromNMOs(LongValueSet nmoids)
		{
			int count = 0;
			String labelname = null;
			String compIdVal = null;

			Properties propTab=new Properties();
			ArrayList nmoIds;
			long nmoid;
			String nmoLabel;
			byte[] uuid = null;
			byte[] mac = null;
			Long nNewPlatID;
			String newPlatIDStr;
			TWGObject obj;
			LongValueSet orgMoids = null;
			boolean bExist= false;
			LongValueSet productPropCol = null;
			ArrayList netAdapterProps = null;
			String productProp = null;
			byte[] allf ={(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,
								(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,
								(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff};
			byte[] empty = new byte[16];

			if(TWGRas.isTraceEnabled(ms_Trace))
				TWGRas.entry(ms_Trace, "PMOMgr.createPMOsfromNMOs()");

			if ((nmoids==null)||(nmoids.Length()==0))
			{
				return null;
			}
			orgMoids = getListOfNMoids();
			
			if ((orgMoids==null)||(orgMoids.Length()==0))
			{
				return null;
			}


			// Keeps only ids that the server currently reports as discovered objects, so the loop
			// below handles only known objects.
			nmoids = LongValueSet.Intersect(orgMoids,nmoids);

			if ((nmoids==null)||(nmoids.Length()==0))
			{
				return null;
			}


			// Adapter MAC data for all existing physical platforms, read once and handed to every
			// createPMO call for MAC matching.
			netAdapterProps = getMacAddress();

			productPropCol = null;
			propTab=new Properties();

			// One inventory map per id, in the same order as nmoids, so objs.get(count1) belongs
			// to nmoids.GetValue(count1).
			ArrayList objs=getInvTableEntries(nmoids);

			for (int count1=0 ; count1 < nmoids.Length() ; count1++)
			{
				Properties pmoInv = new Properties();
				nmoid=nmoids.GetValue(count1);
				pmoInv = (Properties) objs.get(count1);
				obj=null;
				obj = TWGObject.FindObject(nmoid);
				// Objects that are missing or are not managed objects get no platform and no entry
				// in the returned table.
				if(obj!=null && obj instanceof TWGManagedObject)
				{
					TWGNativeManagedObject object = (TWGNativeManagedObject) obj;
					uuid = object.getUUID();
					mac = object.getMACAddress();
					// When the object has no UUID, the MAC-based UUID is used and the inventory's
					// UUID entry is replaced with its 32-digit text, so the written inventory
					// agrees with the bytes given to createPMO.
					if (uuid == null) {
						uuid = createUUIDFromMac(mac);
						String monUUID = createUUIDStrFromMac(mac);
						pmoInv.remove("TWG_COMPONENT_ID.UUID.0");
						pmoInv.put("TWG_COMPONENT_ID.UUID.0",monUUID);
					} 
					bExist = false;
					// bExist ends true only for a UUID that is neither all 0xff nor all zero; for
					// example a UUID of sixteen zero bytes passes the first loop as true, then
					// fails the second and is replaced from the MAC below.
					for (int countll =0 ; countll < uuid.length;countll++) {
				 		if(uuid[countll] != allf[countll])
				 		{
							bExist = true;
							break;
				 		}
					}
					if (bExist) {
						bExist = false;
						for (int countll =0 ; countll < uuid.length;countll++) {
				 			if(uuid[countll] != empty[countll])
				 			{
								bExist = true;
								break;
				 			}
						}
					}
					if (!bExist) {
						uuid = createUUIDFromMac(mac);
						String monUUID = createUUIDStrFromMac(mac);
						pmoInv.remove("TWG_COMPONENT_ID.UUID.0");
						pmoInv.put("TWG_COMPONENT_ID.UUID.0",monUUID);
					}

					nmoLabel=object.getName();
					
					bExist= false;
					// The platform list is taken before createPMO so that a returned id already in
					// it can be recognised as an existing platform; a null list skips this object.
					productPropCol = getListOfPMOs();
					if (productPropCol == null)
						continue;
					nNewPlatID=createPMO(nmoLabel,uuid,mac,netAdapterProps);
					// If createPMO returned null, this system is skipped.
					if (nNewPlatID == null)
						continue;
					// An id already in the list came from a MAC match or from an existing
					// platform, and its inventory is not rewritten below.
					if( productPropCol.containsValue(nNewPlatID))
						bExist = true;

					Platform aPlatfrom = null;
					// The platform takes the native object's name whether it is new or reused; a
					// save failure is logged and processing goes on.
					obj = TWGObject.FindObject(nNewPlatID);
					if(obj!=null && obj instanceof Platform)
					{
						aPlatfrom = (Platform) obj;
						aPlatfrom.setName(nmoLabel);
						try
						{
							aPlatfrom.save();
						}
						catch(TWGPersistentObjectSaveException ex)
						{
							RdmDebug.error(ex);
						}
					}

					// Only newly created platforms receive inventory; the product name has its
					// brackets stripped first via RdmUtil.strStripBracket.
					if (!bExist) {
						productProp = null;
						productProp=pmoInv.getProperty("TWG_COMPONENT_ID.PRODUCT.0");
						if (productProp != null) {
							productProp = RdmUtil.strStripBracket(productProp);
							pmoInv.remove("TWG_COMPONENT_ID.PRODUCT.0");
							pmoInv.setProperty("TWG_COMPONENT_ID.PRODUCT.0",productProp);
						}

						Enumeration itr = pmoInv.keys();
						Properties diskInv1 = new Properties();
						Properties diskInv2 = new Properties();

						while (itr.hasMoreElements())
						{
								// Get the attribute name and value.
								labelname = null;
								compIdVal = null;
								labelname = (String) itr.nextElement();
								compIdVal = (String) pmoInv.get(labelname);
							 	// Disk, UMS_SR, fibre adapter and PCI device entries go out in the
							 	// first update, and every other entry in a second one, with a 500
							 	// ms pause after the first and 100 ms after the second.
							 	if ((labelname.startsWith("TWG_DISK")) || (labelname.startsWith("UMS_SR")) || (labelname.startsWith("TWG_FIBRE_ADAPTER")) 
									||(labelname.startsWith("TWG_PCI_DEVICE"))) {
							 		diskInv1.put(labelname,compIdVal);
								} else {
							 		diskInv2.put(labelname,compIdVal);
								}
						}
						labelname = "";
						// Return codes from both writes are ignored; a failed update still leaves
						// the platform in the result table.
						writePMOInv(labelname,nNewPlatID,diskInv1);
						try
						{
						 	Thread.sleep(500);
						}
						catch(Exception e)
						{
							RdmDebug.error(e);
						}
						
						writePMOInv(labelname,nNewPlatID,diskInv2);
						try
						{
						 	Thread.sleep(100);
						}
						catch(Exception e)
						{
							RdmDebug.error(e);
						}
					}
					newPlatIDStr = nNewPlatID.toString();
					propTab.put(String.valueOf(nmoid),newPlatIDStr);
				}
			}
			if(TWGRas.isTraceEnabled(ms_Trace))
				TWGRas.exit(ms_Trace, "PMOMgr.createPMOsfromNMOs()");
			return propTab;
		}

		/**
		 * Creates a logical platform; unlike createPMO it does no UUID or MAC checks, and it
		 * accepts only return code 0.
		 */
		public Long createLMO(String name, byte[] uuid, byte[] mac)
		{
			Long moid = null;
			if(TWGRas.isTraceEnabled(ms_Trace))
				TWGRas.entry(ms_Trace, "PMOMgr.createLMO()");

			if(!createServiceNode())
				return null;

			AddPlatformCmd cmd = new AddPlatformCmd("AddObject.LOGICALPLATFORM.ibm",name,uuid,mac);
			if(cmd==null)
				return null;
			else
			{
				syncSend(cmd);
				if(cmd.ReturnCode() == 0)
				{
					try
					{
						moid = (Long)cmd.GetObjectFromOutputParm(0);
					}
					catch(ObjectStreamException e)
					{
						TWGRas.error(ms_Trace,"-- ObjectStreamException: "+e.getMessage());
						e.printStackTrace();
					}
					catch(ClassNotFoundException e)
					{
						TWGRas.error(ms_Trace,"-- ClassNotFoundException: "+e.getMessage());
						e.printStackTrace();
					}
				}
				else
				{
					if(TWGRas.isTraceEnabled(ms_Trace))
						TWGRas.exit(ms_Trace, "PMOMgr.createLMO() Fail!");
					return null;
				}
			}
			if(TWGRas.isTraceEnabled(ms_Trace))
				TWGRas.exit(ms_Trace, "PMOMgr.createLMO() Success");
			return moid;
		}

		/**
		 * Returns the ids of physical platforms: null if the node or command fails, an empty set
		 * if the server returns no list, so callers can tell failure from none.
		 */
		public LongValueSet getListOfPMOs()
		{
			GetPlatformListCmd cmd=null;
			LongValueSet list=null;
			if(TWGRas.isTraceEnabled(ms_Trace))
				TWGRas.entry(ms_Trace, "PMOMgr.getListOfPMOs()");

			if(!createServiceNode())
				return null;

			cmd=new com.ibm.sysmgt.platformcommon.GetPlatformListCmd();
			if(cmd==null)
				return null;
			syncSend(cmd);
			if(cmd.ReturnCode()==0)
			{
				list = cmd.getPhysicalPlatformList();
				if(list==null)
				{
					list=new LongValueSet();
				}
			}
			else
			{
				if(TWGRas.isTraceEnabled(ms_Trace))
					TWGRas.exit(ms_Trace, "PMOMgr.getListOfPMOs() Fail!");
				return null;
			}
			if(TWGRas.isTraceEnabled(ms_Trace))
				TWGRas.exit(ms_Trace, "PMOMgr.getListOfPMOs() Success!");
			return list;
		}

		/**
		 * Same request as getListOfPMOs but keeps the logical platform list; null on failure,
		 * empty set when none.
		 */
		public LongValueSet getListOfLMOs()
		{
			GetPlatformListCmd cmd=null;
			LongValueSet list=null;
			if(TWGRas.isTraceEnabled(ms_Trace))
				TWGRas.entry(ms_Trace, "PMOMgr.getListOfLMOs()");

			if(!createServiceNode())
				return null;

			cmd=new com.ibm.sysmgt.platformcommon.GetPlatformListCmd();
			if(cmd==null)
				return null;
			syncSend(cmd);
			if(cmd.ReturnCode()==0)
			{
				list = cmd.getLogicalPlatformList();
				if(list==null)
				{
					list=new LongValueSet();
				}
			}
			else
			{
				if(TWGRas.isTraceEnabled(ms_Trace))
					TWGRas.exit(ms_Trace, "PMOMgr.getListOfLMOs() Fail!");
				return null;
			}
			if(TWGRas.isTraceEnabled(ms_Trace))
				TWGRas.exit(ms_Trace, "PMOMgr.getListOfLMOs() Success");
			return list;
		}

		/**
		 * Same request again but keeps the combined platform list; null on failure, empty set when
		 * none.
		 */
		public LongValueSet getListOfPlatforms()
		{
		GetPlatformListCmd cmd=null;
		LongValueSet list=null;
		if(TWGRas.isTraceEnabled(ms_Trace))
			TWGRas.entry(ms_Trace, "PMOMgr.getListOfPlatforms()");

		if(!createServiceNode())
			return null;

		cmd=new com.ibm.sysmgt.platformcommon.GetPlatformListCmd();
		if(cmd==null)
			return null;
		syncSend(cmd);
		if(cmd.ReturnCode()==0)
		{
			list = cmd.getPlatformList();
			if(list==null)
			{
				list=new LongValueSet();
			}
		}
		else
		{
			if(TWGRas.isTraceEnabled(ms_Trace))
				TWGRas.exit(ms_Trace, "PMOMgr.getListOfPlatforms() Fail!");
			return null;
		}
		if(TWGRas.isTraceEnabled(ms_Trace))
			TWGRas.exit(ms_Trace, "PMOMgr.getListOfPlatforms() Success");
		return list;
	}

	/**
	 * Asks the server for every managed object id this session may see; null on failure, empty set
	 * when the reply holds none.
	 */
	public LongValueSet getListOfMoids()
	{
		GetAllAllowedMOIDCommand cmd=null;
		LongValueSet list=null;
		if(TWGRas.isTraceEnabled(ms_Trace))
			TWGRas.entry(ms_Trace, "PMOMgr.getListOfMoids()");

		if(!createServiceNode())
			return null;

		cmd=new com.tivoli.twg.engine.GetAllAllowedMOIDCommand();
		if(cmd==null)
			return null;
		syncSend(cmd);
		if(cmd.ReturnCode()==0)
		{
			list = cmd.getAllowedManagedObjectIDs();
			if(list==null)
			{
				list=new LongValueSet();
			}
		}
		else
		{
			if(TWGRas.isTraceEnabled(ms_Trace))
				TWGRas.exit(ms_Trace, "PMOMgr.getListOfMoids() Fail!");
			return null;
		}
		if(TWGRas.isTraceEnabled(ms_Trace))
			TWGRas.exit(ms_Trace, "PMOMgr.getListOfMoids() Success");
		return list;
	}

	/*
		 * getListOfNMoids() gets discovered systems
		 */
	public LongValueSet getListOfNMoids()
	{
		// Filled from the reply's id array only on success, so a successful call returns a set,
		// possibly empty, and a failure returns null.
		NativeManagedObjectGetAllIDs cmd=null;
		LongValueSet resultList = new LongValueSet();

		if(TWGRas.isTraceEnabled(ms_Trace))
			TWGRas.entry(ms_Trace, "PMOMgr.getListOfNMoids()");

		if(!createServiceNode())
			return null;

		cmd=new com.tivoli.twg.engine.NativeManagedObjectGetAllIDs();
		if(cmd==null)
			return null;
		syncSend(cmd);
		if(cmd.ReturnCode()==0)
		{
			long moids[] = cmd.GetAllObjectIDs();
			if(moids != null && moids.length != 0){
				resultList.InsertArray(moids,0,moids.length);
			}
		}
		else
		{
			if(TWGRas.isTraceEnabled(ms_Trace))
				TWGRas.exit(ms_Trace, "PMOMgr.getListOfNMoids() Fail!");
			return null;
		}
		if(TWGRas.isTraceEnabled(ms_Trace))
			TWGRas.exit(ms_Trace, "PMOMgr.getListOfNMoids() Success");
		return resultList;
	}
		
	/**
	 * Queries one table for the given ids and folds the rows into netAdapterProps through the
	 * where-filtering processDBResult. It returns the same list it was given, now updated.
	 */
	protected ArrayList getATableEntry(LongValueSet moIDs,Vector columns,Vector where,String tName,String pre,ArrayList netAdapterProps)
	{
			TWGDbResultSet resultSet = null;
			if(TWGRas.isTraceEnabled(ms_Trace))
				TWGRas.entry(ms_Trace, "PMOMgr.getATableEntry()");
			resultSet=getdbInvTableEntry(tName,columns,moIDs);
			processDBResult(tName,pre,resultSet,netAdapterProps,moIDs,columns,where); 
			if(TWGRas.isTraceEnabled(ms_Trace))
				TWGRas.exit(ms_Trace, "PMOMgr.getATableEntry()");
			return netAdapterProps;
	}
	
	/**
	 * Queries the named columns of one table for the given ids and writes them into
	 * netAdapterProps under raw table.column.index keys. Returns the highest number of rows seen
	 * for a single object.
	 */
	protected int getATableEntry(LongValueSet moIDs,String[] strs,String tName,ArrayList netAdapterProps)
	{
			TWGDbResultSet resultSet = null;
			Vector columns = new Vector();
			int count = 1;
			if(TWGRas.isTraceEnabled(ms_Trace))
				TWGRas.entry(ms_Trace, "PMOMgr.getATableEntry()");
			
			for (int it=0; it < strs.length; it++ )
			{
				columns.add(strs[it]);
			}
			resultSet=getdbInvTableEntry(tName,columns,moIDs);

			// The PCI path is taken for the "TWG_PCI_DEVICE" call made by
			// getInvTableEntries(LongValueSet); it keeps only selected class codes and keeps its
			// own index in each map's "PCI_INDEX" entry.
			if(tName == "TWG_PCI_DEVICE")	{
				count = processPCIDBResult(tName,resultSet,"PCI_INDEX",netAdapterProps,moIDs,columns);
			}
			else {
				count = processDBResult(tName,resultSet,netAdapterProps,moIDs,columns); 
			}
			if(TWGRas.isTraceEnabled(ms_Trace))
				TWGRas.exit(ms_Trace, "PMOMgr.getATableEntry()");
			return count;
	} 

	/**
	 * Builds one map per id, seeded with "moid" and a "<name>Count" of 0 for each requested name.
	 * It then runs one table query per name that has an entry in the loaded table, writing
	 * friendly-named keys into those maps. Returns null if the database is inactive; unknown names
	 * or names with no columns are only logged.
	 */
	public ArrayList getInvTableEntries(LongValueSet moIDs,String[] strs)
	{
		ArrayList propsInv=new ArrayList();
		Properties propTab=null;
		long nmoid = 0 ;
		String rStr = null;
		String tName = null;
		String head = null;
		String pre = null;
		String veryPre = "Count";
		Vector columns = null;
		Vector where = null;
		int count = 1;

		if(TWGRas.isTraceEnabled(ms_Trace))
			TWGRas.entry(ms_Trace, "PMOMgr.getInvTableEntries()");
		if(!TWGDatabase.isActive()){
			RdmDebug.debug("Failed database is not active");
			return null;
		}

		// Maps are added in the order of moIDs; processDBResult finds the right map by that same
		// position.
		for (int it=0; it < moIDs.Length(); it++)
			{
				propTab=new Properties();
				nmoid = 0;
				nmoid = moIDs.GetValue(it);
				propTab.put("moid",String.valueOf(nmoid));
				for (int it1=0; it1 < strs.length; it1++)
				{
					propTab.put(strs[it1]+veryPre,String.valueOf(0));
				}
				propsInv.add(propTab);

			}

		for (int it=0; it < strs.length; it++)
		{
			rStr = null;
			rStr = strs[it];

			if(properties.containsKey(rStr) )
			{
				tName = null;
				tName = properties.getProperty(rStr);
				count = 1;
				int ik = 0;
				columns = new Vector();
				where = new Vector();
				String CurrentColumn = "";

				// Reads consecutive columns until the first gap; with K.Column.0 and K.Column.1
				// defined but not K.Column.2, two columns are queried. Column 0 is read by
				// processDBResult as the object id.
				while(count == 1)
				{
					head = null;
					pre = null;
					pre = ".Column.";
					head = rStr + pre + String.valueOf(ik);
					if(properties.containsKey(head))
					{
						CurrentColumn = properties.getProperty(head);
						columns.add(CurrentColumn);
						ik++;
					}
					else
						count = 0;
				}

				if(!columns.isEmpty() )
				{
					ik =0;
					// One where value per column, in the same positions, with "" meaning no
					// filter, so where.get(i) lines up with columns.get(i).
					for (int it2=0; it2 < columns.size(); it2++) {
						String CurrentWhereValue = "";

						head = null;
						pre = null;
						pre = ".Where.";
						head = rStr + pre + String.valueOf(ik);
						if(properties.containsKey(head))
						{
							CurrentWhereValue = properties.getProperty(head);
							where.add(CurrentWhereValue);
						}
						else
							where.add(CurrentWhereValue);
	
						ik++;
					}

					RdmDebug.debug("Process query for "+rStr);
	
					// The query result goes straight to processDBResult; a null result from a
					// failed query leaves the maps as seeded.
					processDBResult(tName, rStr, getdbInvTableEntry(tName, columns, moIDs),propsInv, moIDs, columns, where);
					// Logs every key and value of every map after each table, only for diagnosis.
					for(int it2=0;it2<propsInv.size();it2++){
						Properties p=(Properties)propsInv.get(it2);
						Enumeration enu=p.propertyNames();
						while(enu.hasMoreElements()){
										String t=(String)enu.nextElement();
										RdmDebug.debug(t+" = "+p.get(t));
									 }
						RdmDebug.debug("");
					}
				} 
				else
				{
					RdmDebug.debug("No valid column for query = " + rStr);
				}

			} else
				{
					RdmDebug.debug("Not entry found in getInvTableEntry.properties file (" + rStr + ')');
				}
		}

		if(TWGRas.isTraceEnabled(ms_Trace))
			TWGRas.exit(ms_Trace, "PMOMgr.getInvTableEntries()");
		return propsInv;
	}

	/**
	 * Builds one map per id seeded with "MOID" and index entries, then fills them from a fixed
	 * series of tables, storing each table's highest per-object row count in the matching public
	 * counter. All tables write into the same list, so later tables add keys to the same maps.
	 */
	public ArrayList getInvTableEntries(LongValueSet moIDs)
	{
		int it = 0 ;
		long nmoid = 0 ;
		Properties propTab = null;
		ArrayList propsInv = new ArrayList();
		if(TWGRas.isTraceEnabled(ms_Trace))
			TWGRas.entry(ms_Trace, "PMOMgr.getInvTableEntries()");
		for (it =0; it < moIDs.Length(); it++) {
			propTab = new Properties();
			nmoid = 0;
			nmoid = moIDs.GetValue(it);
			propTab.put("MOID",String.valueOf(nmoid));
			propTab.put("BIOS_INDEX",new String("0"));
			propTab.put("PROCESSOR_INDEX",new String("0"));
			propTab.put("DISK_INDEX",new String("0"));
			// PCI_INDEX starts empty rather than "0" because processPCIDBResult turns "" into
			// index 0 and any number n into n + 1.
			propTab.put("PCI_INDEX",new String(""));
			propTab.put("IP_INDEX",new String("0"));
			propTab.put("ADAPTER_INDEX",new String("0"));
			propsInv.add(propTab);
		}

		RdmDebug.debug("Query:table name = TWG_MANAGED_OBJECT");
		// The count for this first table is not kept; only the other tables update a counter
		// field.
		getATableEntry(moIDs,LabelTable,"TWG_MANAGED_OBJECT",propsInv);
		RdmDebug.debug("Query:table name = TWG_DISK");
		diskCount = getATableEntry(moIDs,DiskTable,"TWG_DISK",propsInv);
		RdmDebug.debug("Query:table name = TWG_COMPONENT_ID");
		compCount = getATableEntry(moIDs,CompTable,"TWG_COMPONENT_ID",propsInv);
		RdmDebug.debug("Query:table name = TWG_INSTALLED_MEMORY");
		memCount  = getATableEntry(moIDs,MemTable,"TWG_INSTALLED_MEMORY",propsInv);
		RdmDebug.debug("Query:table name = TWG_NETWORK_ADAPTER");
		adapterCount  = getATableEntry(moIDs,NetTable,"TWG_NETWORK_ADAPTER",propsInv);
		RdmDebug.debug("Query:table name = TWG_PCI_DEVICE");
		pciCount = getATableEntry(moIDs,PCITable,"TWG_PCI_DEVICE",propsInv);
		RdmDebug.debug("Query:table name = TWG_PROCESSOR");
		procCount = getATableEntry(moIDs,ProcTable,"TWG_PROCESSOR",propsInv);
		RdmDebug.debug("Query:table name = TWG_SYSTEM_BIOS");
		biosCount = getATableEntry(moIDs,BiosTable,"TWG_SYSTEM_BIOS",propsInv);
		RdmDebug.debug("Query:table name = UMS_FIRMWARE");
		firmwareCount = getATableEntry(moIDs,UmsFirmwareTable,"UMS_FIRMWARE",propsInv);
		RdmDebug.debug("Query:table name = TWG_IP_ADDRESS");
		ipCount = getATableEntry(moIDs,IPTable,"TWG_IP_ADDRESS",propsInv);
		RdmDebug.debug("Query:table name = UMS_SRCONTROLLER");
		raidCount  = getATableEntry(moIDs,RaidCtrlTable,"UMS_SRCONTROLLER",propsInv);
		RdmDebug.debug("Query:table name = UMS_SRLOGICALDRIVE");
		raidLogicalCount  = getATableEntry(moIDs,RaidLogDriveTable,"UMS_SRLOGICALDRIVE",propsInv);
		RdmDebug.debug("Query:table name = UMS_SRDISKDRIVES");
		raidDiskCount  = getATableEntry(moIDs,RaidDiskTable,"UMS_SRDISKDRIVES",propsInv);
		RdmDebug.debug("Query:table name = UMS_USER");
		umsUserCount  = getATableEntry(moIDs,UmsUserTable,"UMS_USER",propsInv);
		RdmDebug.debug("Query:table name = UMS_PERSONALIZATION");
		umsPersonCount  = getATableEntry(moIDs,UmsPersonTable,"UMS_PERSONALIZATION",propsInv);
		RdmDebug.debug("Query:table name = RDM_INFO");
		infoCount  = getATableEntry(moIDs,InfoTable,"RDM_INFO",propsInv);
		RdmDebug.debug("Query:table name = TWG_FIBRE_ADAPTER");
		fibreAdapterCount  = getATableEntry(moIDs,FibTable,"TWG_FIBRE_ADAPTER",propsInv);

		if (TWGRas.isTraceEnabled(ms_Trace))
			TWGRas.exit(ms_Trace, "PMOMgr.getInvTableEntries()");
		return propsInv;
	}

	/**
	 * Writes PCI rows whose class code, in result column 6, is 1, 2 or 3, indexing each object's
	 * devices through the counter stored under str in its map. Result column k goes to the key
	 * tName.vctPara.get(k-1).index, so vctPara must list ten columns in query order. Returns the
	 * highest index plus one across all objects.
	 */
	protected int processPCIDBResult(String tName, TWGDbResultSet resultSet,String str,ArrayList NAprop,LongValueSet moIDs,Vector vctPara)
	{
	
		String value = null;
		long numRow = 0;
		long nmoid = 0;
		int tempM = 0;
		int indexV = 0;
		Integer tempInt =null;
		int vctSize = vctPara.size();
		
		String classcode = null;
		int count = 1;
		int max = 0;
		Integer ProductStr =null;

		TWGDbIntegerColumnFilter colFilter = null;

	 	Properties tempProp = null;
	 	Object tempObj = null;
	 	String realValue = null;
	 	String KeyStr = null;
		String preStr = null;

		Integer[] positionVectorGroup01 = {
			new Integer(1) ,
			new Integer(2) ,
			new Integer(3) 
		};

		if (TWGRas.isTraceEnabled(ms_Trace))
					TWGRas.entry(ms_Trace, "PMOMgr.processPCIDBResult()");
		
		// process the result set data from database
		try{
		int[] result_column_type = null; 
		if(resultSet != null){
				// Result rows are read by position: setPosition(1) selects the first row, and
				// next() moves on at the end of each loop.
				resultSet.setPosition(1); 
				result_column_type = resultSet.getColumnTypes(); 
				RdmDebug.debug("");
				for(int j=0;j<resultSet.getNumOfRows();j++){
					value = null;
					numRow = 0;
					tempM = 0;
					// Column 1 holds the object id; Integer casts here assume the query returns
					// these columns as Integer objects, and any exception stops processing with
					// the earlier writes kept.
					numRow =((Integer)resultSet.getObject(1)).longValue();
					tempM =0;
					indexV = 0;
					tempInt =(Integer)resultSet.getObject(6);
					classcode = null;
					classcode = tempInt.toString();

					RdmDebug.debug("classCode="+classcode+ "   with valid classcode="+positionVectorGroup01[0]+","+positionVectorGroup01[1]+","+positionVectorGroup01[2]);

					if(classcode.equals(positionVectorGroup01[0].toString()) 
					||classcode.equals(positionVectorGroup01[1].toString())
					||classcode.equals(positionVectorGroup01[2].toString())
					  ) {
						// Finds the map for this row's object id and moves that object's stored
						// index on by one.
						for (int it=0; it < moIDs.Length(); it++) {
							nmoid = moIDs.GetValue(it);
							if( nmoid == numRow){
							tempM = it;
							indexV =0;
							value = null;
							value =(String)((Properties)NAprop.get(tempM)).get(str);
							RdmDebug.debug("previous count=\""+value+'"');
							// The stored index goes from "" to 0 for the first device, and from
							// "0" to 1 for the second; for example three matching rows for one
							// object end with PCI_INDEX "2" and indexes 0, 1 and 2.
							if(value.equals("")) 
							indexV=0;
							else {
								indexV=new Integer(value).intValue();
								indexV++;
							}
							// max tracks the highest index plus one, so the three-row example
							// returns 3.
							if(max < indexV+1)
							max = indexV+1;
							((Properties)NAprop.get(tempM)).put(str,Integer.toString(indexV));
							}
						}
 
					    // The class code itself is stored under the column name at vctPara index
					    // 5, followed by the other result columns.
					    value = tempInt.toString(); 
					    RdmDebug.debug("integer value "+tName+'.'+ vctPara.get(5) +'.'+ indexV + "=" + value);
					    ((Properties)NAprop.get(tempM)).put(tName+'.'+vctPara.get(5)+'.'+indexV,value);// 0
					    tempInt = null;
					    tempInt =(Integer)resultSet.getObject(2);
					    value = tempInt.toString(); 
					    RdmDebug.debug("integer value "+tName+'.'+ vctPara.get(1) +'.'+ indexV + "=" + value);
					    ((Properties)NAprop.get(tempM)).put(tName+'.'+vctPara.get(1)+'.'+indexV,value); // 1
					    tempInt = null;
					    tempInt =(Integer)resultSet.getObject(3);
					    value = tempInt.toString(); 
					    RdmDebug.debug("integer value "+tName+'.'+ vctPara.get(2) +'.'+ indexV + "=" + value);
					    ((Properties)NAprop.get(tempM)).put(tName+'.'+vctPara.get(2)+'.'+indexV,value); // 2
					    tempInt = null;
					    tempInt =(Integer)resultSet.getObject(4);
					    value = tempInt.toString(); 
					    RdmDebug.debug("integer value "+tName+'.'+ vctPara.get(3) +'.'+ indexV + "=" + value);
					    ((Properties)NAprop.get(tempM)).put(tName+'.'+vctPara.get(3)+'.'+indexV,value); // 3

					    tempObj = null;
					    tempObj =(String)resultSet.getObject(5);
					    RdmDebug.debug("moidIndex="+tempM+" string value "+tName+'.'+ vctPara.get(4) +'.'+ indexV + "=" + resultSet.getObject(5));
					    value = (String)tempObj;
					    ((Properties)NAprop.get(tempM)).put(tName+'.'+vctPara.get(4)+'.'+indexV,value); //4

					    tempInt = null;
					    tempInt =(Integer)resultSet.getObject(7);
					    value = tempInt.toString(); 
					    RdmDebug.debug("integer value "+tName+'.'+ vctPara.get(6) +'.'+ indexV + "=" + value);
					    ((Properties)NAprop.get(tempM)).put(tName+'.'+vctPara.get(6)+'.'+indexV,value); // 6

					    tempInt = null;
					    tempInt =(Integer)resultSet.getObject(8);
					    value = tempInt.toString(); 
					    RdmDebug.debug("integer value "+tName+'.'+ vctPara.get(7) +'.'+ indexV + "=" + value);
					    ((Properties)NAprop.get(tempM)).put(tName+'.'+vctPara.get(7)+'.'+indexV,value); // 7

					    tempInt = null;
					    tempInt =(Integer)resultSet.getObject(9);
					    // Integer.MAX_VALUE in columns 9 and 10 is read as no value, so no key is
					    // written for them.
					    if(tempInt.intValue() == Integer.MAX_VALUE)
							value = new String("");
			  		    else	{
							value = tempInt.toString(); 
			    			((Properties)NAprop.get(tempM)).put(tName+'.'+vctPara.get(8)+'.'+indexV,value); // 8
					    }
					    RdmDebug.debug("integer value "+tName+'.'+ vctPara.get(8) +'.'+ indexV + "=" + value);

					    tempInt =(Integer)resultSet.getObject(10);
					    if(tempInt.intValue() == Integer.MAX_VALUE)
								value = new String("");
			 			 else	{
								value = tempInt.toString(); 
			    			((Properties)NAprop.get(tempM)).put(tName+'.'+vctPara.get(9)+'.'+indexV,value); //9
						}
					    RdmDebug.debug("integer value "+tName+'.'+ vctPara.get(9) +'.'+ indexV + "=" + value);
					}
					resultSet.next();
					tempInt = null;
					value =null;
				}
					
			}
		}
		catch(Exception e) {
		// Any failure, such as a cast or a missing map, is logged and stops processing; max keeps
		// the value reached so far.
		TWGRas.error(ms_Trace,"-- Exception: "+e.getMessage());
		e.printStackTrace();
		} 
		if(TWGRas.isTraceEnabled(ms_Trace))
			TWGRas.exit(ms_Trace, "PMOMgr.processPCIDBResult()");
			
		return max;
	}
	
	/**
	 * Folds rows sorted by object id into the maps, giving consecutive rows of one object indexes
	 * 0, 1, 2 under friendly names from convertToFriendly. Each row must pass its column where
	 * values or it is dropped. After each kept row, str + "Count" in that object's map holds the
	 * number of rows kept so far.
	 */
	protected void processDBResult(String tName,String str,TWGDbResultSet resultSet,ArrayList NAprop,LongValueSet moIDs,Vector vctPara,Vector where)
	{
	
		String value = null;
		long numRow = 0;
		long nmoid = 0;
		int tempM = 0;
		int indexV =-1;
		Integer tempInt =null;
		int vctSize = vctPara.size();
		// Column 0 of vctPara is the object id, read separately from result column 1, so the value
		// loop starts at 1.
		int startV = 1;
		Integer preInt = new Integer(0);
		int count = 1;
		int max = 0;

	 	Properties tempProp = null;
	 	Object tempObj = null;
	 	String realValue = null;
	 	String KeyStr = null;
		String preStr = null;
		if (TWGRas.isTraceEnabled(ms_Trace))
					TWGRas.entry(ms_Trace, "PMOMgr.processDBResult()");
		
		// process the result set data from database
		try{
		int[] result_column_type = null; 
		if(resultSet != null){
				result_column_type = resultSet.getColumnTypes(); 
				RdmDebug.debug("");
				resultSet.setPosition(1); 
				for(int j=0;j<resultSet.getNumOfRows();j++){
					tempInt = (Integer)resultSet.getObject(1);
					numRow = tempInt.longValue();
					// Picks the map whose position in moIDs holds this row's id; if the id is
					// absent, tempM keeps the previous row's position.
					for (int it=0; it < moIDs.Length(); it++) {
						nmoid = moIDs.GetValue(it);
						if( nmoid == numRow){
						tempM = it;
						}
					}

					// Rows of one object must be adjacent: ids 7, 7, 9 give indexes 0, 1, 0 and
					// counts 1, 2, 1. preInt starts at 0 and keeps only the int part of the id.
					if(numRow == preInt.longValue()) {
						indexV++;
						count++;
					}
					else {
						indexV =0 ;
						count = 1;
						}

					tempProp = null;
					tempProp = new Properties();

					// Each value goes into tempProp first, so a row rejected by a filter can be
					// discarded as a whole before it touches the shared maps.
					for(int i=startV;i<vctSize;i++){
					tempObj = null;
					switch(result_column_type[i+1]) {
						case Types.CHAR:
						tempObj =(String)resultSet.getObject(i+1);
						KeyStr = null;
						realValue = null;
						KeyStr = (String)tempObj;
						// A nonempty where value that differs from the column text drops the row:
						// tempProp is cleared, i = vctSize ends the column loop, and count and
						// indexV step back so the next row of the same object reuses that index.
						// For example ids 7, 7 where the second row fails keep count 1 and index
						// 0.
						preStr=where.get(i)+"";
						if ((!preStr.equals("")) && (!preStr.equals(KeyStr))) {
							tempProp.clear();
							i = vctSize;
							count--;
							indexV--;
							break;
						}
						// A string made only of char 65535 stands for no value and writes no key,
						// though the where test above still ran.
						if (!KeyStr.equals(""+(char)65535)) {
							KeyStr = RdmUtil.strStripBracket(KeyStr);
							realValue = KeyStr;
							KeyStr = null;
							// The raw table.column name is turned into its friendly name; names
							// absent from TableConvert all fall back to its last row.
							KeyStr = convertToFriendly(tName+'.'+vctPara.get(i));
							tempProp.put(KeyStr+'.'+indexV,realValue);
							KeyStr = null;
							}
						break;
 						case Types.INTEGER:
           					tempInt = (Integer)resultSet.getObject(i+1);
						// Integer.MAX_VALUE is stored as an empty string and is also the text
						// compared against the where value.
						if(tempInt.intValue() == Integer.MAX_VALUE)
							realValue = new String("");
			  			else
							realValue = tempInt.toString();

						preStr=where.get(i)+"";
							KeyStr = null;
							KeyStr = realValue;
						if ((!preStr.equals("")) && (!preStr.equals(KeyStr))) {
							tempProp.clear();
							i = vctSize;
							count--;
							indexV--;
							break;
						}
						KeyStr = convertToFriendly(tName+'.'+vctPara.get(i));
						tempProp.put(KeyStr+'.'+indexV,realValue);
						KeyStr = null;
						break;
						case Types.DOUBLE:
						tempObj = (Double)resultSet.getObject(i+1) ;
						// In case of double value was passed, just convert it to string and put into properties.
	    					realValue = tempObj.toString();
	    					KeyStr = null;
	    					KeyStr = realValue;
						preStr=where.get(i)+"";
						KeyStr = null;
						KeyStr = realValue;
						if ((!preStr.equals("")) && (!preStr.equals(KeyStr))) {
							tempProp.clear();
							i = vctSize;
							count--;
							indexV--;
							break;
						}
	    					KeyStr = convertToFriendly(tName+'.'+vctPara.get(i));
	    					tempProp.put(KeyStr+'.'+indexV,realValue);
	    					KeyStr = null;
						break;
						case Types.DATE:
						// The column text is parsed as a millisecond count and formatted
						// yyyy-MM-dd, but the where comparison and the stored value both use the
						// raw millisecond string.
						tempObj = resultSet.getString(i+1) ;
						// In case of string value was passed, just put it into properties.
						Long longnum1 = new Long((String)tempObj);
						Date dateValue = new Date(longnum1.longValue()) ;
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						String datestr = sdf.format(dateValue);
	    					realValue = tempObj.toString();
	    					KeyStr = null;
	    					KeyStr = datestr;
						preStr=where.get(i)+"";
						KeyStr = null;
						KeyStr = realValue;
						if ((!preStr.equals("")) && (!preStr.equals(KeyStr))) {
							tempProp.clear();
							i = vctSize;
							count--;
							indexV--;
							break;
						}
	    					KeyStr = convertToFriendly(tName+'.'+vctPara.get(i));
	    					tempProp.put(KeyStr+'.'+indexV,realValue);
	    					KeyStr = null;
						break;
						case 101:
						// date and time value, written as GMT "yyyy-MM-dd HH:mm:ss"
						tempObj = resultSet.getString(i+1) ;
						Long longnum2 = new Long((String)tempObj);
						Date dateValueNew = new Date(longnum2.longValue()) ;
						Calendar gc = Calendar.getInstance();
						// Shifts the local time back by the whole-hour part of the default zone's
						// raw offset: for an offset of -5 hours, 5 hours are added, and for +5:30
						// the integer division gives 5, so only 5 hours are subtracted. Daylight
						// saving is not part of getRawOffset.
						int valueGMT = TimeZone.getDefault().getRawOffset();
						valueGMT = valueGMT/(60*60*1000);
						gc.setTime(dateValueNew);
						gc.add(Calendar.HOUR_OF_DAY,0 - valueGMT);
						
						int year = gc.get(Calendar.YEAR);
						int month = gc.get(Calendar.MONTH)+1;
						int day = gc.get(Calendar.DATE);
						int hour = gc.get(Calendar.HOUR_OF_DAY);
						int minute = gc.get(Calendar.MINUTE);
						int second = gc.get(Calendar.SECOND);
						
						String GMTtime   = Integer.toString(year);
						
						// Each field under 10 gets a leading zero, giving for example "2001-03-04
						// 05:06:07".
						if (month < 10)
							GMTtime = GMTtime+"-0"+Integer.toString(month);
						else
							GMTtime = GMTtime+'-'+Integer.toString(month);
						
						if (day < 10)
							GMTtime = GMTtime+"-0"+Integer.toString(day);
						else
							GMTtime = GMTtime+'-'+Integer.toString(day);
						
						if (hour < 10)
							GMTtime = GMTtime+" 0"+Integer.toString(hour);
						else
							GMTtime = GMTtime+' '+Integer.toString(hour);
						
						if (minute < 10)
							GMTtime = GMTtime+":0"+Integer.toString(minute);
						else
							GMTtime = GMTtime+':'+Integer.toString(minute);
						
						if (second < 10)
							GMTtime = GMTtime+":0"+Integer.toString(second);
						else
							GMTtime = GMTtime+':'+Integer.toString(second);
						
	    					realValue = tempObj.toString();
	    					KeyStr = null;
	    					KeyStr = GMTtime;
						preStr = null;
						preStr=where.get(i)+"";
							KeyStr = null;
							KeyStr = realValue;
						// The where test compares the raw millisecond string, while the stored
						// value is the formatted GMT text.
						if ((!preStr.equals("")) && (!preStr.equals(KeyStr))) {
							tempProp.clear();
							i = vctSize;
							count--;
							indexV--;
							break;
						}
	    					KeyStr = convertToFriendly(tName+'.'+vctPara.get(i));
	    					tempProp.put(KeyStr+'.'+indexV,GMTtime);
	    					KeyStr = null;
						break;
						// A column of any other type ends the column loop and steps count and
						// index back, as a rejection does, but tempProp is not cleared, so values
						// from earlier columns of the row can still be merged below.
						default:
							i = vctSize;
							count--;
							indexV--;
							break;
					}
				}
				// Only a nonempty row reaches the object's map; the Count entry is written at the
				// same time, so objects whose rows were all dropped keep the seeded "0".
				if(!tempProp.isEmpty()) {
					Enumeration enu=tempProp.keys();
					while(enu.hasMoreElements()){
						KeyStr = (String)enu.nextElement();
						((Properties)NAprop.get(tempM)).put(KeyStr,tempProp.get(KeyStr));
						KeyStr = null;
					}
					((Properties)NAprop.get(tempM)).put(str+"Count",String.valueOf(count));
				}
					tempInt = null;
					resultSet.next();
					// Recorded after the row is handled so the next row can tell whether it
					// belongs to the same object.
					preInt = new Integer((int)numRow);
					tempProp = null;
					tempObj=null;
					realValue=null;
					KeyStr=null;
					preStr=null;
				}
			}
		}
		catch(Exception e) {
		TWGRas.error(ms_Trace,"-- Exception: "+e.getMessage());
		e.printStackTrace();
		} 
		if(TWGRas.isTraceEnabled(ms_Trace))
			TWGRas.exit(ms_Trace, "PMOMgr.processDBResult()");
	}

	/**
	 * Same grouping by object id as the other processDBResult, with no where filter and no
	 * friendly names: keys are tName.column.index and every row is written straight into its
	 * object's map. Returns the largest number of rows any one object had.
	 */
	protected int processDBResult(String tName,TWGDbResultSet resultSet,ArrayList NAprop,LongValueSet moIDs,Vector vctPara)
	{
	
		String value = null;
		long numRow = 0;
		long nmoid = 0;
		int tempM = 0;
		int indexV =-1;
		Integer tempInt =null;
		int vctSize = vctPara.size();
		int startV = 1;
		Integer preInt = new Integer(0);
		int count = 1;
		int max = 0;

		if (TWGRas.isTraceEnabled(ms_Trace))
					TWGRas.entry(ms_Trace, "PMOMgr.processDBResult()");
		
		// process the result set data from database
		try{
		int[] result_column_type = null; 
		if(resultSet != null){
				result_column_type = resultSet.getColumnTypes(); 
				RdmDebug.debug("");
				resultSet.setPosition(1); 
				for(int j=0;j<resultSet.getNumOfRows();j++){
					tempInt = (Integer)resultSet.getObject(1);
					numRow = tempInt.longValue();

					RdmDebug.debug("moid from database="+numRow);

					for (int it=0; it < moIDs.Length(); it++) {
						nmoid = moIDs.GetValue(it);
						if( nmoid == numRow){
						tempM = it;
						}
					}

					// max follows the longest run: ids 7, 7, 7, 9 give counts 1, 2, 3, 1 and
					// return 3; any nonempty result returns at least 1, and no rows or a null
					// result return 0.
					if(numRow == preInt.longValue()) {
						RdmDebug.debug("moid equals previous moid");
						indexV++;
						count++;
						if (count >= max)
							max = count;
						
					}
					else {
						RdmDebug.debug("moid not equals previous moid");
						indexV =0 ;
						count = 1;
						if(max == 0)
							max = 1;
						}
					// The loop skips column 0, the object id; result column i+1 pairs with
					// vctPara.get(i).
					for(int i=startV;i<vctSize;i++){
					RdmDebug.debug("column="+i);
					switch(result_column_type[i+1]) {
						case Types.CHAR :
           					value =resultSet.getString(i+1);
						// The char 65535 string again means no value and writes no key.
						if (!value.equals(""+(char)65535)) {
	    					RdmDebug.debug("Char type:moidIndex="+tempM+" string value "+tName+'.'+ vctPara.get(i) +'.'+ indexV + "=" + value);
	    					((Properties)NAprop.get(tempM)).put(tName+'.'+vctPara.get(i)+'.'+indexV,value);
	    					value=null;
						}
						break;
 						case Types.INTEGER:
           					tempInt = (Integer)resultSet.getObject(i+1);
						// Integer.MAX_VALUE becomes an empty string value.
						if(tempInt.intValue() == Integer.MAX_VALUE)
							value = new String("");
			  			else
							value = tempInt.toString();
						RdmDebug.debug("moidIndex="+tempM+" integer value "+tName+'.'+ vctPara.get(i) +'.'+ indexV + "=" + resultSet.getObject(i+1));
						((Properties)NAprop.get(tempM)).put(tName+'.'+vctPara.get(i)+'.'+indexV,value);
						break;
						case Types.DOUBLE:
						value = ((Double)resultSet.getObject(i+1)).toString();
						RdmDebug.debug("moidIndex="+tempM+" integer value "+tName+'.'+ vctPara.get(i) +'.'+ indexV + "=" + resultSet.getObject(i+1));
	    					((Properties)NAprop.get(tempM)).put(tName+'.'+vctPara.get(i)+'.'+indexV,value);
						break;
						case Types.DATE:
						// Date columns arrive as millisecond text and are written as yyyy-MM-dd in
						// the default time zone.
						Long longnum1 = new Long(resultSet.getString(i+1));
						Date dateValue = new Date(longnum1.longValue()) ;
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						value = sdf.format(dateValue);
	    					RdmDebug.debug("Date value "+tName+'.'+ vctPara.get(i) +'.'+ indexV + "=" + value);
	    					((Properties)NAprop.get(tempM)).put(tName+'.'+vctPara.get(i)+'.'+indexV,value);
						break;
						// Columns of other types are skipped without affecting the row index.
						default:
						break;
					}
				}
					tempInt = null;
					resultSet.next();
					preInt = new Integer((int)numRow);
					
					RdmDebug.debug("------------------");
				}
			}
		}
		catch(Exception e) {
		TWGRas.error(ms_Trace,"-- Exception: "+e.getMessage());
		e.printStackTrace();
		} 
		if(TWGRas.isTraceEnabled(ms_Trace)) {
			TWGRas.debug (ms_Trace, "PMOMgr.processDBResult() highCount="+max);
			TWGRas.exit(ms_Trace, "PMOMgr.processDBResult()");
		}
		return max;
	}

	/**
	 * Sends a query for the given columns of tName, limited to rows whose MANAGED_OBJ_ID equals
	 * one of moIDs and sorted on the queried fields. Returns the result set, or null when the node
	 * is missing, the command fails or any exception is logged.
	 */
	protected TWGDbResultSet getdbInvTableEntry(String tName,Vector columns,LongValueSet moIDs)
	{
		TWGDbQueryParms queryParms;
		TWGDbCreateQueryCmd queryCmd;
		TWGDbIntegerColumnFilter columnFilter;
		Vector qryfield = null;
		TWGDbResultSet database_result = null;
		long numRow = 0;

		if (TWGRas.isTraceEnabled(ms_Trace))
			TWGRas.entry(ms_Trace, "PMOMgr.getdbInvTableEntry()");

		try{
			qryfield = new Vector();

			for(int i=0;i<columns.size();i++)
				qryfield.addElement(new TWGDbQueryField(tName, (String)columns.get(i)));

			columnFilter = new TWGDbIntegerColumnFilter(tName+".MANAGED_OBJ_ID", "=");

			for (int z=0; z < moIDs.Length(); z++) {
				numRow = moIDs.GetValue(z);
				// Each id is cast to int for the integer filter, so only ids within int range are
				// matched as given.
				columnFilter.addColumnValue((int)numRow );
			}

			if(!createServiceNode())
			{
				return null;
			}

			queryParms = new TWGDbQueryParms(qryfield, "TWGSERVER");
			queryParms.setDefault(false);
			queryParms.setSavedQuery(false);
			queryParms.setTranslateValues(false);

			queryParms.setColumnFilter(columnFilter);
			// Sorting on the queried fields, in column order, keeps each object's rows together
			// when its id column comes first, which the processDBResult grouping needs.
			queryParms.setSortField(qryfield);
			queryCmd = new TWGDbCreateQueryCmd(queryParms);
			Command command = new Command (131077L);		
			command.SetDestinationAddress("TWGDbQuery");
			// The query waits up to 90 seconds (90 * 1000 ms) for the server reply.
			command.SetTimeOut(90*1000);			
			command.AddObjectAsInputParm(queryCmd);
			syncSend(command);

			if(command.ReturnCode() == 0){
					database_result=(TWGDbResultSet)command.GetObjectFromOutputParm(0);
					return database_result;
			}
			else{
				RdmDebug.debug("getdbInvTableEntry failed!");
				return null;
			}
	 	}
		catch (Exception e) {
			TWGRas.error(ms_Trace,"-- Exception: "+e.getMessage());
			e.printStackTrace();
		}
		if (TWGRas.isTraceEnabled(ms_Trace))
			TWGRas.exit(ms_Trace, "PMOMgr.getdbInvTableEntry()");
		return null;
	}

    /**
     * Same query as above but filtered by one string column, tName.WhereS equal to ColumnValue,
     * instead of by object ids; returns the result set or null on any failure.
     */
    public TWGDbResultSet getdbInvTableEntry(String tName,Vector columns,String WhereS,String ColumnValue)
    {
        TWGDbQueryParms queryParms;
        TWGDbCreateQueryCmd queryCmd;
        TWGDbStringColumnFilter columnFilter2;
        Vector qryfield = null;
        TWGDbResultSet database_result = null;
        long numRow = 0;
        if (TWGRas.isTraceEnabled(ms_Trace))
            TWGRas.entry(ms_Trace, "PMOMgr.getdbInvTableEntry()");
        try{
            qryfield = new Vector();
            for(int i=0;i<columns.size();i++)
                qryfield.addElement(new TWGDbQueryField(tName, (String)columns.get(i)));

            if(!createServiceNode())
            {
                return null;
            }

            columnFilter2 = new TWGDbStringColumnFilter(tName+'.'+WhereS, "=");
            columnFilter2.addColumnValue(ColumnValue);
            queryParms = new TWGDbQueryParms(qryfield, "TWGSERVER");
            queryParms.setDefault(false);
            queryParms.setSavedQuery(false);
            queryParms.setTranslateValues(false);
            queryParms.setColumnFilter(columnFilter2);
            queryParms.setSortField(qryfield);
            queryCmd = new TWGDbCreateQueryCmd(queryParms);
            Command command = new Command (131077L);		
            command.SetDestinationAddress("TWGDbQuery");
            command.SetTimeOut(90*1000);			
            command.AddObjectAsInputParm(queryCmd);
            syncSend(command);
            if(command.ReturnCode() == 0){
                database_result=(TWGDbResultSet)command.GetObjectFromOutputParm(0);
                // Logs the column and row counts of the result, which fails if the reply object is
                // null; that exception is caught below and gives null.
                RdmDebug.debug("Column = "+database_result.getColumnCount()+" and row= "+database_result.getNumOfRows());
                return database_result;
            }
            else{
                RdmDebug.debug("getdbInvTableEntry failed!");
                return null;
            }
	 	}
        catch (Exception e) {
            TWGRas.error(ms_Trace,"-- Exception: "+e.getMessage());
            e.printStackTrace();
        }
        if (TWGRas.isTraceEnabled(ms_Trace))
            TWGRas.exit(ms_Trace, "PMOMgr.getdbInvTableEntry()");
        return null;
    }

	/**
	 * Both wrappers run the same fixed table set of getInvTableEntries(LongValueSet); they differ
	 * only in which ids the caller passes.
	 */
	public ArrayList getPropOfPMOs(LongValueSet PMoids) {
		return getInvTableEntries(PMoids);
	}

	public ArrayList getPropOfLMOs(LongValueSet LMoids) {
		return getInvTableEntries(LMoids);
	}

	/**
	 * Write physical machine inventory.
	 */
	public long writePMOInv(String groupName, long moid, Properties inv)
	{
		// Sends one inventory update for the platform and returns the command's return code, 0 on
		// success, or -1 when no service node can be opened; groupName is not read.
		UpdateInvCmd updInvCmd=null;
		if(TWGRas.isTraceEnabled(ms_Trace))
			TWGRas.entry(ms_Trace, "PMOMgr.writePMOInv()");

		if(createServiceNode()==false)
		{
			return -1;
		}

		// The Properties keys and values are sent as they are, so the caller decides the key
		// format.
		updInvCmd=new com.ibm.sysmgt.platformcommon.UpdateInvCmd("UpdateInv.PLATFORM.ibm",moid,inv);

		syncSend(updInvCmd);

		if(updInvCmd!=null )
		{
			if(updInvCmd.ReturnCode() == 0){
				RdmDebug.debug("Successful updating inv of a PMO="+updInvCmd);
			} else {
	
				RdmDebug.debug("Failed updating inv of a PMO="+updInvCmd);
			} 
		}
		return updInvCmd.ReturnCode();
	}

	/**
	 * Searches TableConvert rows of the form {friendly, original} for the first row whose original
	 * matches. A null or unknown name returns the last row's friendly name instead of failing.
	 */
	public String convertToFriendly(String original){
		String friendly = null;
		if(TWGRas.isTraceEnabled(ms_Trace))
			TWGRas.entry(ms_Trace, "PMOMgr.convertToFriendly()");
		if(original != null) {
			for (int count = 0;count < PMOMgrConst.TableConvert.length;count++){
			if(PMOMgrConst.TableConvert[count][1].equals(original)) {
						if(TWGRas.isTraceEnabled(ms_Trace))
							TWGRas.exit(ms_Trace, "PMOMgr.convertToFriendly()"+original+'='+PMOMgrConst.TableConvert[count][0]);
				return PMOMgrConst.TableConvert[count][0];
			}
		 }
		}
		if(TWGRas.isTraceEnabled(ms_Trace))
			TWGRas.exit(ms_Trace, "PMOMgr.convertToFriendly()");
		return PMOMgrConst.TableConvert[PMOMgrConst.TableConvert.length-1][0];
	}

	/**
	 * Reverse of convertToFriendly: finds the first row whose friendly name matches and returns
	 * its original, with the last row's original for null or unknown input.
	 */
	public String convertFromFriendly(String friendly){
		String original = null;
		if(TWGRas.isTraceEnabled(ms_Trace))
			TWGRas.entry(ms_Trace, "PMOMgr.convertFromFriendly()");
		if(friendly != null) {
			for (int count = 0;count < PMOMgrConst.TableConvert.length;count++){
			if(PMOMgrConst.TableConvert[count][0].equals(friendly)) {
						if(TWGRas.isTraceEnabled(ms_Trace))
							TWGRas.entry(ms_Trace, "PMOMgr.convertFromFriendly()"+friendly+'='+PMOMgrConst.TableConvert[count][1]);
				return PMOMgrConst.TableConvert[count][1];
			}
		 }
		}
		if(TWGRas.isTraceEnabled(ms_Trace))
			TWGRas.exit(ms_Trace, "PMOMgr.convertFromFriendly()");
		return PMOMgrConst.TableConvert[PMOMgrConst.TableConvert.length-1][1];
	}
}
