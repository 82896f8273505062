package com.ibm.rdm.template.base;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbColumnReturnSingleLong;
import com.ibm.rdm.base.DbColumnReturnSingleString;
import com.ibm.rdm.base.DbColumnReturnTwoLongs;
import com.ibm.rdm.base.DbColumnReturnTwoStrings;
import com.ibm.rdm.base.GetNextTableKey;
import com.ibm.rdm.base.RunDbAction;
import com.ibm.rdm.dserver.bean.ds.DsMsgEnvelope;
import com.ibm.rdm.dserver.bean.ds.DsMsgHeader;
import com.ibm.rdm.dserver.bean.system.ClientDefaultErrorHandlingMsg;
import com.ibm.rdm.dserver.bean.system.ClientLoggingMsg;
import com.ibm.rdm.dserver.bean.system.ClientPerformWorkMsg;
import com.ibm.rdm.dserver.bean.system.RequestWorkMsg;
import com.ibm.rdm.dserver.bean.system.SysMsgBody;
import com.ibm.rdm.dserver.bean.system.SysMsgHeader;
import com.ibm.rdm.template.datacommon.TemplateParamInfo;
import com.ibm.rdm.template.qualification.TemplateQualifier;
import com.ibm.rdm.template.stc.ClientMachine;
import com.ibm.rdm.template.stc.ErrorMessage;
import com.ibm.rdm.template.stc.StcFatalException;
import com.ibm.rdm.template.validation.TaskValidationBase;
import com.ibm.rdm.tools.prefs.dserver.DserverSubnetsTableRow;
import com.ibm.rdm.tools.prefs.dserver.DserverTableRow;
import com.ibm.sysmgt.platform.PhysicalPlatform;
import com.ibm.sysmgt.platform.PhysicalPlatformFactory;
import com.ibm.sysmgt.platform.Platform;
import com.ibm.sysmgt.platform.PlatformFactory;
import com.tivoli.twg.engine.InvalidObjectIDException;
import com.tivoli.twg.engine.TWGConTask;
import com.tivoli.twg.engine.TWGLocalManagedObject;
import com.tivoli.twg.engine.TWGLocalTaskClients;
import com.tivoli.twg.engine.TWGManagedObject;
import com.tivoli.twg.engine.TWGObject;
import com.tivoli.twg.engine.TWGPersistentObject;
import com.tivoli.twg.engine.TWGPersistentObjectSaveException;
import com.tivoli.twg.engine.TWGRemoteTaskManager;
import com.tivoli.twg.engine.TWGTask;
import com.tivoli.twg.engine.TWGTaskActivation;
import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.LongKeyTable;
import com.tivoli.twg.libs.LongValueSet;
import com.tivoli.twg.libs.ServiceNodeClosedException;
import com.tivoli.twg.libs.ServiceNodeException;
import com.tivoli.twg.log.TWGRas;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Class for processing commands from the client systems.
 * It determines what command has been sent from the System and handles the processing for that command.
 */

public class TaskHandler extends QualificationValidationCallerBase
	implements Runnable, TaskCommonConstants, RDMIpcConstants, RDMConstants, PMOMgrConst {

	private CommandListLineReader	clLineReader;
	private RDMResourceBundle		rdmResourceBundle = null;
	private LongValueSet			lvsMoid;
	private RunningTaskData			runningTaskData;
	private long					iReturnCode;
	private DsMsgEnvelope			dsMsgEnvelope;
	private boolean					proceed2NextCommand;
	private RequestWorkMsg			requestWork;
	private TWGLocalManagedObject	lmo;
	private SysMsgHeader			sysMsgHeader;
	private boolean					bIsInvalidSystem;
	private boolean					bShutdownAndWake;
	private TWGLocalTaskClients		ltc;
	private boolean					bGotActivation;
	private int						iCommandListPosition;
	private boolean					bEndingTask;
	private TWGTaskActivation		ta;
	private DsMsgHeader				dsHeader;
	private boolean					bTaskInUse;
	private boolean					bIsCommand;
	private String					sSystemMask;
	private String					dsIPAddress;
	private String					sRFWStatus;
	private String					sRFWError;
	private String					sSystemIp;
	private boolean					bProcess;
	private Command					command;
	private String					sDsName;
	private String					sUUID;
	private Object					object;
	private String					sMAC;
	private String					sData;
	private int						iDataLen;
	private int						dsPort;
	private long					lMoid;
	private ArrayList				arrllClientIds;
	private ArrayList				arrlErrorlClientIds;
	private ArrayList				arrlErrorMessages;
	private boolean					bScriptIgnoreQFailure;


	/**
	 * Extracts the data from the command provided in the Command Vector. 
	 * @param poCommand The LM command object containing the data from RDagent.
	 * @param piLocation The location in the Vector of the command to retrieve the input parameter.
	 * @return The Object from the Command Vector.
	 */
	private final Object getCommandInputParameter(Command poCommand, int piLocation) {
		Object	oObject	= null;

		try {
			oObject = poCommand.GetObjectFromInputParm(piLocation);

		} catch (ObjectStreamException ose) {
			RdmDebug.error("ObjectStreamException " + ose.getMessage());

		} catch (ClassNotFoundException cnf) {
			RdmDebug.error("ClassNotFoundException " + cnf.getMessage());
		}

		// Returns null when the parameter cannot be deserialized.
		return oObject;
	}


	/**
	 * Runs the database queries.
	 * @param psSqlStatement The SQL statement to query the database.
	 * @param psRetClass The class where the data from the query will be transferred to.
	 * @return The arraylist of the query data, empty if nothing was found.
	 */
	private final ArrayList queryTheDatabase(String psSqlStatement, String psRetClass) {
		ArrayList	arrlResults	= null;

		// Never returns null: blank input, or no result from queryDb, gives an empty list.
		if (psSqlStatement == null || psSqlStatement.equals("") || psRetClass == null || psRetClass.equals(""))
			return new ArrayList();

		RunDbAction	run	= new RunDbAction();

		arrlResults		= run.queryDb(psSqlStatement, psRetClass);

		// A new connection is opened and closed for every query, so no connection outlives the
		// call.
		run.closeConnection();
		run				= null;

		if (arrlResults == null) arrlResults = new ArrayList();

		return arrlResults;
	}


	/**
	 * Runs the database statements to update the database.
	 * @param psSqlStatement The SQL statement to update the database.
	 */
	private final void updateTheDatabase(String psSqlStatement) {
		// Blank statements are ignored without touching the database.
		if (psSqlStatement == null || psSqlStatement.equals("")) return;

		RunDbAction	run	= new RunDbAction();

		run.updateDb(psSqlStatement);

		run.closeConnection();
		run				= null;
	}


	/**
	 * Prepares a text value for use inside a quoted SQL string literal.
	 * @param psValue The text value.
	 * @return The formatted value, or null if the value is null.
	 */
	private static String formatSqlText(String psValue) {
		return (psValue == null) ? null : RdmUtil.verifyFormatSqlString(psValue);
	}


	/**
	 * Retrieves the database setting for scanning new systems.
	 * @return Boolean representing the value of the switch.
	 */
	private final boolean isScanAllOn() {
		if (TWGRas.isTraceRDM) RdmDebug.entry("TaskHandler.isScanAllOn()");

		String				sSql		= null;
		String				sRetClass	= null;
		String				sReturnVal	= null;

		ArrayList			arrlResults	= null;

		boolean				bResult		= false;

		sSql							= "SELECT parmValue FROM rdmSystemParms WHERE name = 'ScanEnabled'";
		sRetClass						= "com.ibm.rdm.base.DbColumnReturnSingleString";

		arrlResults						= queryTheDatabase(sSql, sRetClass);

		if (!arrlResults.isEmpty()) {
			sReturnVal					= ((DbColumnReturnSingleString)arrlResults.get(0)).getValue();

		} else {
			if (TWGRas.isTraceRDM) RdmDebug.debug("ERROR: Scan setting not found");
		}

		// Only the exact value "1" turns scanning on; a missing row means off.
		if ("1".equals(sReturnVal)) bResult	= true;

		if (TWGRas.isTraceRDM) RdmDebug.exit("TaskHandler.isScanAllOn()=" + bResult);

		return bResult;
	}


	/**
	 * This operation does a logical AND between each component and its corresponding subnet mask.
	 * The address and subnet mask passed in must use the same address scheme (e.g., both in IPv4 or both in IPv6.)
	 * @param psIpAddress The IP address being computed.
	 * @param psSubnetMask The Network Mask of the IP address.
	 * @return The result of the AND operation between each component and its corresponding subnet mask.
	 */
	private final String computeNetworkAddress(String psIpAddress, String psSubnetMask) {
		if (TWGRas.isTraceRDM) RdmDebug.entry("TaskHandler.computeNetworkAddress()");

		InetAddress iaIpAddress		= null;
		InetAddress iaSubnetMask	= null;
		byte		baIpAddress[]	= null;
		byte		baSubnetMask[]	= null;
		String		sNewAddr		= "";
		int			iModInt			= 0;

		try {
			iaIpAddress				= InetAddress.getByName(psIpAddress);
			iaSubnetMask			= InetAddress.getByName(psSubnetMask);

			baIpAddress				= iaIpAddress.getAddress();
			baSubnetMask			= iaSubnetMask.getAddress();

			for (int ix = 0; ix < baIpAddress.length; ix++) {
				baIpAddress[ix]		&= baSubnetMask[ix];
				iModInt				=  baIpAddress[ix];

				// Java bytes are signed, so 192 is read as -64; adding 256 restores 192.
				if (iModInt < 0) iModInt = iModInt + 256;

				if (ix == baIpAddress.length-1) {
					sNewAddr		= sNewAddr + Integer.toString(iModInt);

				} else {
					sNewAddr		= sNewAddr + Integer.toString(iModInt) + '.';
				}
			}

		} catch (UnknownHostException uke) {
			// An address that cannot be resolved gives an empty string, which matches no subnet.
			RdmDebug.error(uke);
		}

		if (TWGRas.isTraceRDM) RdmDebug.exit("TaskHandler.computeNetworkAddress(" + sNewAddr + ')');

		return sNewAddr;
	}


	/**
	 * Checks to see if the subnet that the system is located on has an available D-Server.
	 * @return The Boolean status of the subnet.
	 */
	private final boolean isKnownSubnet() {
		if (TWGRas.isTraceRDM) RdmDebug.entry("TaskHandler.isKnownSubnet()");

		boolean					bFound		= false;

		ArrayList				als			= null;
		DserverSubnetsTableRow	dstr		= null;
		ArrayList				als2		= null;
        DserverTableRow         dtr         = null;

		String					sSN			= "";
		String					sCSN		= "";

		als = CommonDbLookups.getSubnets();
        als2= CommonDbLookups.getDserver();
        dstr = null;
        dtr  = null;

		if (als != null && !als.isEmpty()) {
			for (int ix = 0; ix < als.size(); ix++) {
				dstr = (DserverSubnetsTableRow)als.get(ix);

				// Only the first configured subnet whose network address equals the system's
				// decides. It counts only if its D-Server is not disabled.
				sSN	 = computeNetworkAddress(dstr.getSubnetIp(), dstr.getSubnetMask());
				sCSN = computeNetworkAddress(sSystemIp, sSystemMask);

				if (sSN.trim().equals(sCSN.trim())) {
					bFound = true;

                    if (als2 != null && !als2.isEmpty()) {
                        for (int iy = 0; iy < als2.size(); iy++) {
                            dtr  = (DserverTableRow)als2.get(iy);
                            if (dtr.getId() == dstr.getDserverId()) {
                                if (dtr.getServerDisabled()) {
                                    bFound = false;
                                    if (TWGRas.isTraceRDM) RdmDebug.debug("DServer is not enabled");
                                }
                            }
                        }
                    }

					break;
				}
			}
		}

		if (TWGRas.isTraceRDM) RdmDebug.exit("TaskHandler.isKnownSubnet()");

		return bFound;
	}


	/**
	 * Checks for an already existing activation and looks it up if there is none yet.
	 * @return The Boolean status of an activation.
	 */
	private final boolean getDirectorLogging() {
		if (TWGRas.isTraceRDM) RdmDebug.entry("TaskHandler.getDirectorLogging()");

		// A cached activation is trusted without checking its clients again.
		if (ta == null) {
			// RDMServer.htTaskActivation is the only thing listening for events.
			//   If it is empty, there is nothing listening so dont even try to look.
			if (RDMServer.htTaskActivation.size() != 0) {
				ta = (TWGTaskActivation)RDMServer.htTaskActivation.get(new Long(runningTaskData.getActivationId()));

				if (ta != null) {
			    	ltc    = ta.getClients();
					Object	o[]	= ltc.getAllClients();
	
					// The activation counts only if one of its clients is this system. lmo is left
					// on the client last examined.
					for (int ix = 0; ix < o.length; ix++) {
						lmo = (TWGLocalManagedObject)o[ix];

						long	lCompMoid	= TWGPersistentObject.fromPersistID(lmo.getID());

						if (runningTaskData.getMoid() == lCompMoid) {
							bGotActivation = true;
							break;
						}
					}

				} else {
					if (TWGRas.isTraceRDM) RdmDebug.debug("Logging activation not found.");
				}
			}

		} else {
			if (TWGRas.isTraceRDM) RdmDebug.debug("Logging activation found.");

			bGotActivation = true;
		}

		
		// Without a matching client, the activation is dropped, so later logging goes only to
		// events.
		if (bGotActivation == false) ta = null;

		if (TWGRas.isTraceRDM) RdmDebug.exit("TaskHandler.getDirectorLogging(" + bGotActivation + ')');

		return bGotActivation;
	}



	/**
	 * Checks to determine if the last object was executed yet.
	 * Then checks to see if the current machine is busy with a task running at this time.
	 * @param plMoid The LM machine identifier.
	 * @return The Boolean status if the System is Busy or Not.
	 */
    private final boolean systemIsScheduled(long plMoid) {
		if (TWGRas.isTraceRDM) RdmDebug.entry("TaskHandler.systemIsScheduled(moid:" + plMoid + ')');

        String              sSql        = null;
        ArrayList           arrlResults = null;
        boolean             bScheduled  = false;
        int                 iTimesThrough = 0;
		Object				oRetVal		= null;

		// Temp remove this client from waking hash table
		if (RDMServer.clientsWakingUp(plMoid, false, false))

			if (TWGRas.isTraceRDM) RdmDebug.debug("Client is Awake, removed from WOL tracking:" + plMoid);

		// Make sure we remove the Timeout entry for this client
		oRetVal		= RDMServer.htTimeoutClients.remove(new Long(plMoid));

		// Reaching this point means the system has checked in, so a pending timeout for it is
		// dropped.
		if (RDMServer.removeTimeout((TaskTimeout)oRetVal)) {
			if (TWGRas.isTraceRDM) RdmDebug.debug("Timeout removed for: " + plMoid);

		} else {
			if (TWGRas.isTraceRDM) RdmDebug.debug("No timeout set for: " + plMoid);
		}


        sSql = "SELECT * FROM RunningTask WHERE moid=" + plMoid + " ORDER BY entryId";

        bTaskInUse  = true;

        // Polls the latest RunningTask row for this moid (highest entryId) until it is free. At
        // most 20 queries are made, with a 1 s sleep between them, so about 19 s in all.
        while (bTaskInUse) {
            arrlResults						= queryTheDatabase(sSql, "com.ibm.rdm.template.base.RunningTaskData");

            if (!arrlResults.isEmpty()) {
                runningTaskData				= (RunningTaskData)arrlResults.get(arrlResults.size()-1);

                if (bIsCommand) runningTaskData.setSystemId(sMAC);

                // Claims the row by writing inUse=1 before doing anything else. Another handler
                // for the same system then sees it as busy and keeps polling.
                if (runningTaskData.getInUse() == 0) {
                    runningTaskData.setInUse(1);
                    updateSystem(true);
                    bScheduled = true;
                    bTaskInUse = false;
                    lvsMoid.InsertValue(plMoid);
                    RDMServer.setStatusIcon("rdmStatus.connected", lvsMoid, true);

                } else {
                    bTaskInUse = true;
                    RdmDebug.debug("TaskHandler exists for this system!");
                }
            } else {
                // No row means nothing is scheduled. bTaskInUse false then makes run() reply
                // !BOOTLOCAL, while giving up after 20 busy polls leaves it true and run() replies
                // !SHUTDOWN.
                bTaskInUse = false;
            }

            iTimesThrough++;

            // Give up after 20 tries
            if (iTimesThrough == 20) break;

            // We dont want to do a spin loop, that is a waste of resources
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
            }
        }

        if (bScheduled) {
			if (bGotActivation == false) bGotActivation = getDirectorLogging();

			if (bGotActivation == false) {
				if (TWGRas.isTraceRDM) RdmDebug.debug("Unable to get Activation for logging.");
			}

			if (bGotActivation) {
				CommandListLineReader	lr			= new CommandListLineReader();
				String					sLine		= "";
				boolean					bDoAction	= false;

				if (lr.retrieveCommandList(runningTaskData.getToid(), false)) {
					bDoAction						= true;
					boolean							bEOFFound	= false;
					int								ii			= 0;

					// Scans the list up to its "EOF" line, so the list must contain one. Any
					// "WAKE" line means the waiting status is not set here.
					while (bEOFFound == false) {
						sLine = lr.getListLine(ii++);

						if (sLine.equalsIgnoreCase("WAKE"))
							bDoAction						= false;

						if (sLine.equalsIgnoreCase("EOF"))
							bEOFFound						= true;
					}

					sLine						= "";

					// For now we are only supporting Remote Storage Mapping to a "waiting" status
					if (bDoAction || runningTaskData.getTaskId().startsWith("ibm|rdm|Remote Storage Configuration|")) {
						LongValueSet			lvsMoid		= new LongValueSet();

						lvsMoid.InsertValue(plMoid);
						RDMServer.setStatusIcon("rdmStatus.waiting", lvsMoid, false);

						lvsMoid						= null;

						if (bGotActivation) {
							if (lmo.getClientTaskStatus() != 1) {
								ltc.setClientTaskStatus(lmo, 1);
							}

							if (runningTaskData.getTaskId().startsWith("ibm|rdm|Script Task|") &&
								runningTaskData.getNextCommand() == 0) {

								StringBuffer	sbStatusMsg	= new StringBuffer();

								sbStatusMsg.append(rdmResourceBundle.getMessage("RDMSYS014I"));
								sbStatusMsg.append(rdmResourceBundle.getMessage("RDMSYS016I"));

								sendLogging(sbStatusMsg.toString(), 0, (short) 4);

								sbStatusMsg						= null;
							}
						}
					}
				}


				lr							= null;
			}

			if (sRFWStatus != null && !sRFWStatus.equals("")) {
				TWGTask		task		= TWGTask.getTask(runningTaskData.getTaskId());

				if (task != null) {
					rdmResourceBundle	= (RDMResourceBundle)ResourceBundle.getBundle(task.getResourceBundle());
					// The first 10 characters are taken as a message number, so a shorter status
					// would throw here.
					String				sMsgNum		= sRFWStatus.substring(0,10);
					String				sMsg		= rdmResourceBundle.getMessage(sMsgNum);

					// If the bundle returns the key unchanged, the number is not known to it and
					// the raw status is kept after the RDMSYS015I prefix. Otherwise the number is
					// followed by its message text.
					if (sMsgNum.equalsIgnoreCase(sMsg)) {
						sRFWStatus = rdmResourceBundle.getMessage("RDMSYS015I") + sRFWStatus;

						if (sRFWStatus.startsWith(rdmResourceBundle.getMessage("RDMSYS015I") +
												   rdmResourceBundle.getMessage("RDMSYS015I"))) {

							// Removes the first 17 characters to undo a doubled RDMSYS015I prefix.
							sRFWStatus = sRFWStatus.substring(17);

						}

					} else {
						sRFWStatus = rdmResourceBundle.getMessage("RDMSYS015I") + sMsgNum + ' ' + sMsg;

						if (sRFWStatus.startsWith(rdmResourceBundle.getMessage("RDMSYS015I") +
												   rdmResourceBundle.getMessage("RDMSYS015I"))) {

							sRFWStatus = sRFWStatus.substring(17);
						}
					}

				} else {
					if (TWGRas.isTraceRDM) RdmDebug.debug("Unable to get ResourceBundle.");
				}
			}


			if (RDMServer.clientsRunningTasks(true,
											  runningTaskData.getMoid(),
											  runningTaskData.getActivationId())) {

				if (TWGRas.isTraceRDM) RdmDebug.debug("Client successfully added to hashtable");
			}
		}

		if (TWGRas.isTraceRDM) RdmDebug.exit("TaskHandler.systemIsScheduled(moid)=" + bScheduled);

        return bScheduled;
    }


	/**
	 * Builds environment variables from the inventory values named by the task's template parameters.
	 *
	 * @return Environment variables as Properties, used to make up the !SETENV string.
	 */
	private final Properties handleDirInvEnv() {

		RDMDataManager						dataM				= new RDMDataManager();

		int									templateId			= -1;

		long								toid				= 0L;
		LongValueSet						lvs					= new LongValueSet();
		Properties							props				= new Properties();

		PMOMgr								mgr					= new PMOMgr();
		ArrayList							alTP				= null;
		int									iStatus				= 0;
		String								sValInTable			= null;
		String								sDefVal				= null;
		String								sTableName			= null;
		String								sColumnName			= null;

		toid									= runningTaskData.getToid();
		templateId								= dataM.getTemplateIdFromDatabase(toid);

		lvs.InsertValue(lMoid);

		// Each template parameter's default value is looked up in TableConvert, which gives
		// "Table.Column". The text before the first '.' is the table and the rest is the column.
		alTP									= dataM.getTemplateParamFromDatabase(templateId, toid, 8);

		try {
			if (!alTP.isEmpty()) {
				for (int ixx = 0; ixx < alTP.size(); ixx++) {
					sDefVal								= ((TemplateParamInfo)alTP.get(ixx)).getDefaultValue();

					for (int ii = 0; ii < TableConvert.length; ii++) {
						if (TableConvert[ii][0].equals(sDefVal)) {
							sValInTable	= TableConvert[ii][1];
	
							int iLenTName				= sValInTable.indexOf(".");
							sTableName					= sValInTable.substring(0, iLenTName);
							sColumnName				= sValInTable.substring((iLenTName + 1), sValInTable.length());

							String columns[]			= {"MANAGED_OBJ_ID", sColumnName};

							Properties pr				= new Properties();
							ArrayList	ar				= null;

							ar							= new ArrayList();
							ar.add(pr);

							iStatus = mgr.getATableEntry(lvs, columns, sTableName, ar);

							if (iStatus > 0) {
								for (int iii = 1; iii <= iStatus; iii++) {
									// One variable per inventory row, numbered from 1. Two rows
									// for name X give X1 and X2, read from "Table.Column.0" and
									// "Table.Column.1".
									props.put(sDefVal + String.valueOf(iii), pr.getProperty(sValInTable + '.' + String.valueOf(iii - 1)));
								}
							}
						}
					}
				}
			}

		} catch (Exception e) {
			// On any error, the variables gathered so far are still returned.
			if (TWGRas.isTraceRDM) RdmDebug.debug("Exception in handleDirInvEnv");

		} finally {
			// The PMOMgr service node is released on every path.
			mgr.deleteServiceNode();
		}

		return (props);
	} // End of handleDirInvEnv()


	/** Handles the !SETENV Command. Uses Template Parameters.
	 * Overall purpose of this function is to construct the !SETENV command for the System client's batch files.
	 * This function queries the database, constructs the parameters and then returns the command.
	 * The command is limited in length, so only the variables that fit are returned and the position of the
	 *   next variable is saved for the following call.
	 *
	 * @return The !SETENV command.
	 */
	private final String handleSETENV() {
		if (TWGRas.isTraceRDM) RdmDebug.entry("TaskHandler.handleSETENV()");

		int						iChars				= 1898;
		int						iLenAvailable		= 123;
		String					sTemp4SETENV		= "!SETENV ";

		long					templateID			= 0;
		int						ii					= 0;

		ArrayList				arrlResults			= null;

		String					sEnvVariables		= null;
		StringBuffer			sbEnv				= new StringBuffer();

		String					sSql				= "SELECT templateId from taskGeneral WHERE toid = " + runningTaskData.getToid();
		String					sRetClass			= "com.ibm.rdm.base.DbColumnReturnSingleLong";

		arrlResults							= queryTheDatabase(sSql, sRetClass);

		templateID								= 0;

		// GET THE TEMPLATE ID FOR THIS TASK
		if (!arrlResults.isEmpty()) {
			templateID							= ((DbColumnReturnSingleLong)arrlResults.get(0)).getValue();

		} else {
			if (TWGRas.isTraceRDM) RdmDebug.debug("ERROR: !!SETENV FAILED");
		}

        // GET TASK CUSTOM PARAMETERS
		sSql = "SELECT templateParameter.parmName, stcClientTaskData.ParmValue ";
		sSql							   += "FROM stcClientTaskData, templateParameter WHERE ";
		sSql							   += "stcClientTaskData.toid = " + runningTaskData.getToid() + " AND ";
		sSql							   += "(stcClientTaskData.moid = 0 OR stcClientTaskData.moid = " + runningTaskData.getMoid() + ") AND ";
		sSql							   += "stcClientTaskData.parmId = templateParameter.parmId AND ";
		sSql							   += "templateParameter.SendToClient = 1 AND ";
		sSql							   += "(templateParameter.templateId = " + templateID + " OR templateParameter.templateId = 0)";
		sRetClass						    = "com.ibm.rdm.base.DbColumnReturnTwoStrings";

		arrlResults							= queryTheDatabase(sSql, sRetClass);

		DbColumnReturnTwoStrings			dbstr2s;
		String								sParmName	= null;
		String								sParmValue	= null;

		ArrayList							arrlSTIN	= new ArrayList();
		StringBuffer						sbInsert	= new StringBuffer();

		for (int ix = 0; ix < arrlResults.size(); ix++) {
			dbstr2s							= (DbColumnReturnTwoStrings)arrlResults.get(ix);
			sParmName						= dbstr2s.getString1();
			sParmValue						= dbstr2s.getString2();
			sbInsert.append('"').append(sParmName).append('=').append(sParmValue).append('"');

			arrlSTIN.add(sbInsert.toString());
			sbInsert						= new StringBuffer();
		}
		// END OF CUSTOM PARAMETERS



		// GET TWGLAN PARMS
		sSql = "SELECT Dserver.transTimeoutSecMtftpClntListen, Dserver.transTimeoutSecMtftpClntDelay ";
		sSql							   += "from Dserver WHERE Dserver.ip='" + formatSqlText(dsIPAddress) + '\'';
		sRetClass						    = "com.ibm.rdm.base.DbColumnReturnTwoLongs";

		arrlResults							= queryTheDatabase(sSql, sRetClass);

		String								sListen		= null;
		String								sDelay		= null;
		DbColumnReturnTwoLongs				dbl2;

		if (!arrlResults.isEmpty()) {
			dbl2							= (DbColumnReturnTwoLongs)arrlResults.get(0);
			sListen							= String.valueOf(dbl2.getValue(0));
			sDelay							= String.valueOf(dbl2.getValue(1));

			arrlSTIN.add("\"TLISTEN_MTFTP=" + sListen + '"');
			arrlSTIN.add("\"TDELAY_MTFTP=" + sDelay + '"');
		}
		// END TWGLAN PARMS


		// INVENTORY BASED SETENV VARIABLES
		Properties							prop	= handleDirInvEnv();
		String								sKey	= null;

		if (prop != null) {
			for (Enumeration eProp = prop.keys(); eProp.hasMoreElements();) {
				sKey						= (String)eProp.nextElement();
				sbEnv.append('"').append(sKey).append('=');
				sKey						= prop.getProperty(sKey);
				sbEnv.append(sKey).append('"');
				arrlSTIN.add(sbEnv.toString());
				sbEnv							= new StringBuffer();
			}
		}
		// END INVENTORY BASED VARIABLES

		if (!arrlSTIN.isEmpty()) {
			// Resumes at the index saved by the previous chunk (0 on a fresh call). Each entry is
			// a quoted "NAME=VALUE" string. Entries longer than 123 characters are logged and left
			// out. The whole command may not pass 1898 characters.
			for (ii = runningTaskData.getSetenv(); ii < arrlSTIN.size(); ii++) {
				sEnvVariables	= (String)arrlSTIN.get(ii);

				if (sEnvVariables.length() <= iLenAvailable) {
					// Example with 100-character entries: "!SETENV " is 8 characters, so 18
					// entries fit (8 + 18*100 = 1808). The 19th would reach 1908 > 1898, so the
					// chunk ends with ";" and index 18 is saved for the next request.
					if ((sEnvVariables.length() + sTemp4SETENV.length()) > iChars) {
						sTemp4SETENV			= sTemp4SETENV + ";";

						// A saved index is always at least 1 above the index this call started at,
						// because the first entry of a chunk always fits. processCommandList
						// relies on this: it treats getSetenv() > 0 as "a continuation is
						// pending".
						runningTaskData.setSetenv(ii);
						break;

					} else {
						sTemp4SETENV	= sTemp4SETENV + sEnvVariables;
					}

				} else {
					RdmDebug.error("ERROR: " + sEnvVariables + " longer than " + iLenAvailable);
				}

				sEnvVariables	= null;
			}

			// Once every entry has been sent, the position is reset to 0, so processCommandList
			// stops sending SETENV chunks and goes back to the command list.
			if (ii >= arrlSTIN.size()) runningTaskData.setSetenv(0);

		} else {
			RdmDebug.error("ERROR: !!SETENV FAILED");
		}

		if (TWGRas.isTraceRDM) RdmDebug.exit("TaskHandler.handleSETENV()");

		return sTemp4SETENV;
	}


	/**
	* process a command line through the Task driver
	* @param psCommandLine command line string
	* @param plToId task object id
	* @param plMoid system object id
	* @param psDsIpAddress deployment server IP address
	* @param piDsPort deployment server port
	* @param psMAC hardware address of the system
	* @param psId application specific identifier
	* @param psStatusMsg status message received from the system
	* @return command line processed by the task driver, the unchanged command line if there is no task driver.
	*/
	String taskDriverProcessCommandLine(String psCommandLine,
										long plToId,
										long plMoid,
										String psDsIpAddress,
										int piDsPort,
										String psMAC,
										String psId,
										String psStatusMsg) {

		if (TWGRas.isTraceRDM) RdmDebug.entry("TaskHandler.taskDriverProcessCommandLine()");

		String			sLine			= psCommandLine;
		TemplateTaskDriver		td				= null;

		td			= getTemplateTaskDriver(plToId);

		// Without a task driver, the line is used exactly as read.
		if (td != null) {
			sLine			= td.processCommandLine(psCommandLine, plMoid, plToId, psDsIpAddress, piDsPort, psMAC, ta, psId, psStatusMsg);

		} else {
			if (TWGRas.isTraceRDM) RdmDebug.debug("No TaskDriver OR TaskDriver doesn't know the command");
		}

		if (TWGRas.isTraceRDM) RdmDebug.exit("TaskHandler.taskDriverProcessCommandLine()");

		return sLine;
	}


	/**
	 * Retrieves a command from the GUI command list using CommandListLineReader.
	 * This is used to retrieve the commands previously processed or to retrieve the next command to process.
	 * Comment lines are skipped and the NextCommand value in runningTaskData is updated.
	 * @param setCurrent If true, this sets the CurrentCommand value in runningTaskData; if false, the next command is only peeked at.
	 * @param skipDriver If true, this skips the TaskDriver line and does not pass it to the TaskDriver code.
	 * @return The command read from the command list.
	 */
	private final String getCommand(boolean setCurrent, boolean skipDriver) {
		if (TWGRas.isTraceRDM) RdmDebug.entry("TaskHandler.getCommand()");

		String	sCommand = "";
		boolean	bDone	 = false;

		while (bDone == false) {
			// Set iCommandListPosition and use it below so we dont have to read the object
			// from the table again since it won't be incremented until we know we will
			// be using this line.
			iCommandListPosition = runningTaskData.getNextCommand();

			// Position bookkeeping: NextCommand always points one past the line just read, and
			// CurrentCommand (when setCurrent is true) points at it. A maintainer changing this
			// must keep both in step, because GOSUB stores NextCommand as the return address and
			// processCommandList rewinds to CurrentCommand.
			sCommand = clLineReader.getListLine(iCommandListPosition);

			// Save the current command position, if requested
			if (setCurrent) runningTaskData.setCurrentCommand(iCommandListPosition);

			iCommandListPosition = iCommandListPosition + 1;

			// Save the current command position
			runningTaskData.setNextCommand(iCommandListPosition);

			sCommand	= sCommand.trim();

			// Lines starting with ";" are comments. Each one skipped still advances NextCommand,
			// so comments are consumed even when only peeking.
			while (sCommand.startsWith(";")) {
				sCommand = clLineReader.getListLine(iCommandListPosition);

				// Save the current command position, if requested
				if (setCurrent) runningTaskData.setCurrentCommand(iCommandListPosition);

				iCommandListPosition = iCommandListPosition + 1;

				// Save the current command position
				runningTaskData.setNextCommand(iCommandListPosition);

				sCommand = sCommand.trim();
			}

			// A peek steps NextCommand back by one, so it points at the peeked line and the next
			// real read returns that line again. Comment lines before the peeked line stay
			// consumed. The task driver is never called on a peek, whatever skipDriver says,
			// because the driver branch is only reached when setCurrent is true.
			if (setCurrent == false) {
				iCommandListPosition = iCommandListPosition - 1;
				runningTaskData.setNextCommand(iCommandListPosition);
				bDone = true;

			} else {
				if (skipDriver) {
					bDone = true;

				} else {
					if (TWGRas.isTraceRDM) RdmDebug.debug("Sending --" + sCommand + "-- to taskdriver");

					sCommand	= taskDriverProcessCommandLine(sCommand,
															   runningTaskData.getToid(),
															   runningTaskData.getMoid(),
															   dsIPAddress,
															   dsPort,
															   sMAC,
															   runningTaskData.getTaskId(),
															   sRFWStatus);

					if (TWGRas.isTraceRDM) RdmDebug.debug("Recieved --" + sCommand + "-- from taskdriver");

					// When the task driver returns null, "" or a ";" line, that line is dropped
					// and the outer loop reads the next list line. So one call can advance past
					// several lines before it returns.
					if (sCommand == null ||
						sCommand == "" ||
						sCommand.startsWith(";") == true) {

						sCommand = "";
						bDone	 = false;

					} else {
						sCommand = sCommand.trim();
						bDone	 = true;
					}
				}
			}

			if (bDone) {
				if (TWGRas.isTraceRDM) {
					RdmDebug.debug("Retrieved: --" + sCommand + "-- from the command list");
					RdmDebug.exit("TaskHandler.getCommand()");
				}

				return (sCommand);
			}
		}

		return "";
	}


	/**
	 * Looks up the value of a task parameter. Used for %ParmName% replacement in command list lines.
	 * @param psParmName The GUI Parameter name.
	 * @return The GUI Parameter value, or the name followed by "_NotFound" if there is none.
	 */
	public String getTaskParameter(String psParmName) {
		if (TWGRas.isTraceRDM) RdmDebug.entry("TaskHandler.getTaskParameter(" + psParmName + ')');

		String			sSql				= null;
		ArrayList		arrlResults			= null;
		String			sValue				= null;
		long			templateID			= 0;

		sSql								= "SELECT templateId from taskGeneral WHERE toid = " + runningTaskData.getToid();
		arrlResults							= queryTheDatabase(sSql, "com.ibm.rdm.base.DbColumnReturnSingleLong");

		templateID							= 0;

		// Without a template id, 0 is used, so only global parameters (templateId 0) can match.
		if (!arrlResults.isEmpty()) templateID	= ((DbColumnReturnSingleLong)arrlResults.get(0)).getValue();
		else if (TWGRas.isTraceRDM) RdmDebug.debug("ERROR: Template ID not found");

		if (TWGRas.isTraceRDM) RdmDebug.debug("Template ID=" + templateID);

		arrlResults							= null;
		sSql								=  "SELECT StcClientTaskData.ParmValue ";
		sSql								+= "FROM StcClientTaskData, templateParameter WHERE ";
		sSql								+= "stcClientTaskData.toid =" + runningTaskData.getToid();
		// Rows for moid 0 apply to every system. If several rows match, the first one returned is
		// used.
		sSql								+= " AND (stcClientTaskData.moid =0 OR stcClientTaskData.moid =" + runningTaskData.getMoid() + ") ";
		sSql								+= "AND stcClientTaskData.parmId = templateParameter.parmId ";
		sSql								+= "AND templateParameter.parmName ='" + psParmName + "' ";
		sSql								+= "AND (templateParameter.templateId =" + templateID + " OR templateParameter.templateId =0)";

		arrlResults							= null;
		arrlResults							= queryTheDatabase(sSql, "com.ibm.rdm.base.DbColumnReturnSingleString");

		if (arrlResults != null && !arrlResults.isEmpty() && arrlResults.size() > 0) {
			sValue									= ((DbColumnReturnSingleString)arrlResults.get(0)).getValue();	

		} else {
			// The "_NotFound" suffix makes a missing parameter show up in the generated command.
			sValue								= psParmName + "_NotFound";
		}

		if (TWGRas.isTraceRDM) RdmDebug.exit("TaskHandler.getTaskParameter(" + sValue + ')');

		return sValue;
	}


	/**
	 * Takes a text string, figures out if any parameters in it need to be replaced
	 *   and then replaces them and returns the changed string.
	 * %ParmName% is replaced by the parameter value, %%Name%% is kept as %Name%.
	 * 
	 * @param psCommand The String containing the original command from the command list.
	 * @return The command with the parameters replaced by their values.
	 */
	private final String replaceParameters(String psCommand) {
		if (TWGRas.isTraceRDM) RdmDebug.entry("TaskHandler.replaceParameters()");

		String					sFinal			= "";
		String					sToken			= "";
		boolean					bContinue		= true;

		StringReader			strRdr			= new StringReader(psCommand);

		StreamTokenizer			stk				= new StreamTokenizer(strRdr);

		// Token rules: spaces are ordinary tokens, so they can be kept and collapsed. Other
		// control characters and 0x7F to 0xA0 are dropped. '%' is ordinary, so it always ends a
		// word. Text in double quotes is returned as one token, without the quotes.
		stk.resetSyntax();
		stk.whitespaceChars(0, ' ');
		stk.ordinaryChar(' ');
		stk.wordChars('!', '!');
		stk.quoteChar('"');
		stk.wordChars('#', '$');
		stk.ordinaryChar('%');
		stk.wordChars('&', '~');
		stk.whitespaceChars('\u007F', '\u00A0');
		stk.wordChars('\u00A1', '\u00FF');

		do {
			try {
				stk.nextToken();

			} catch (IOException ioe) {
				RdmDebug.error("IOException: " + ioe.getMessage());
			}

			if (stk.ttype == StreamTokenizer.TT_WORD) {
				sToken		= stk.sval;

			} else if (stk.ttype == StreamTokenizer.TT_NUMBER) {
				double		dTemp	= stk.nval;
				int			iTemp	= (int)dTemp;

				if (dTemp > iTemp) sToken = Double.toString(dTemp);
				else sToken = Integer.toString(iTemp);

			} else if (stk.ttype == StreamTokenizer.TT_EOF) {
				bContinue	= false;

			} else {
				sToken		= Character.toString((char)stk.ttype);

				// A quoted token carries '"' as its type. Its text is used without the surrounding
				// quotes.
				if (sToken.equals("\"")) sToken = stk.sval;

				if (sToken.equals("%")) {
					try {
						stk.nextToken();

					} catch (IOException ioe) {
						RdmDebug.error("IOException: " + ioe.getMessage());
					}

					// "%%Name%%" is copied out as "%Name%": after the name, two more tokens are
					// consumed, which are expected to be the closing "%%".
					if (stk.ttype == '%') {
						try {
							stk.nextToken();

						} catch (IOException ioe) {
							RdmDebug.error("IOException: " + ioe.getMessage());
						}

						sToken	= '%' + stk.sval + '%';

						try {
							stk.nextToken();
							stk.nextToken();

						} catch (IOException ioe) {
							RdmDebug.error("IOException: " + ioe.getMessage());
						}

					} else {
						// "%Name%" is replaced by getTaskParameter(Name), which gives
						// "Name_NotFound" when there is no value. The following token, expected to
						// be the closing '%', is consumed.
						sToken	= getTaskParameter(stk.sval);

						try {
							stk.nextToken();

						} catch (IOException ioe) {
							RdmDebug.error("IOException: " + ioe.getMessage());
						}
					}

					// If the input ends right after a parameter without its closing '%', parsing
					// stops and that value is not added.
					if (stk.ttype == StreamTokenizer.TT_EOF) bContinue	= false;
				}
			}

			if (bContinue) {
				if (TWGRas.isTraceRDM) RdmDebug.debug("*** Token parsed is:" + sToken);

				// Runs of spaces collapse to one, and the result is trimmed. Example: "copy  %Src%
				// x" becomes "copy <value> x".
				if (sToken.equals(" ")) {
					if (!sFinal.endsWith(" ")) sFinal = sFinal + sToken;

				} else {
					sFinal = sFinal + sToken;
				}
			}

		} while (bContinue);

		if (TWGRas.isTraceRDM) {
			RdmDebug.debug("*** Parameters Replaced:" + sFinal);
			RdmDebug.exit("TaskHandler.replaceParameters()");
		}

		return (sFinal.trim());
	}


	/**
	 * Removes the places where the BOOTTYPE command contains in the syntax and use the database to use the correct bootimage.
	 * @param psLine The command string to search for bootimages.
	 * @return The correct bootimage syntax for the client to read.
	 */
	private final String checkBootReplacements(String psLine) {
		if (TWGRas.isTraceRDM) RdmDebug.entry("TaskHandler.checkBootReplacements(" + psLine + ')');

		String		sRetVal  		= psLine;
		boolean		bFound			= false;
		String		sPrefix			= null;
		String		sBootImage		= null;

		// Expects "BOOTTYPE !<keyword>...". "BOOTTYPE !" is 10 characters, so characters 10 to 14
		// identify the keyword. Lines shorter than 15 characters, or with an unknown keyword, come
		// back as "ERROR: <line>".
		if (psLine != null && !psLine.equals("") && psLine.length() >= 15) {
			String	sSubStr			= psLine.substring(10,15);

			if (sSubStr.equalsIgnoreCase("BOOTL") == false &&
				sSubStr.equalsIgnoreCase("LOADD") == false &&
				sSubStr.equalsIgnoreCase("LOADB") == false) {

				sRetVal			= "ERROR: " + psLine;

			} else if (sSubStr.equalsIgnoreCase("BOOTL")) {
				// "BOOTTYPE " is 9 characters, so this returns "!BOOTLOCAL..." unchanged. Because
				// bFound is set, it is not rebuilt at the end.
				sRetVal			= psLine.substring(9);
				bFound			= true;

			} else {
				if (sSubStr.equalsIgnoreCase("LOADD")) {
					sPrefix			= "!LOADDOS ";
					// "BOOTTYPE !LOADDOS " is 18 characters. What follows is the boot image name
					// to look up, e.g. "BOOTTYPE !LOADDOS img1" gives "img1".
					sBootImage		= psLine.substring(18);

				} else {
					sPrefix			= "!LOADBOOTSTRAP ";
					// "BOOTTYPE !LOADBOOTSTRAP " is 24 characters, so the image name starts at 24.
					sBootImage		= psLine.substring(24);
				}

				Platform					pf		= (Platform)(Object)TWGObject.FindObject(runningTaskData.getMoid());

				if (pf != null) {
					String					sMT		= pf.getMachTypeModel();

					if (sMT != null && !sMT.equals("")) {
						ArrayList			arl		= CommonDbLookups.getEnvironments(); 

						if (arl != null && !arl.isEmpty()) {
							DBGetEnvironments			env	= null;

							for (int ix = 0; ix < arl.size(); ix++) {
								// The PCI loop below breaks only out of itself. This guard stops
								// later environment rows from overwriting the first match.
								if (!bFound) {
									env = (DBGetEnvironments)arl.get(ix);

									// An environment row applies when the machine type starts with
									// its model type or its model type is "0". Its PCI id "0"
									// means no PCI check; anything else must start with a
									// vendor+device id found in inventory.
									if (sMT.startsWith(env.getModelType()) ||
										env.getModelType().equals("0"))	{ 

										if (env.getFromBootImage().equalsIgnoreCase(sBootImage)) { 
											if (env.getPCI_id().equals("0")) {
												sRetVal	= sPrefix + env.getToBootImage();
												bFound = true;
												break;

											} else {
												// BOOT TYPE NEEDS TO BE CHECKED FOR PCI ID MATCHING
												long				lSysID		= runningTaskData.getMoid();

												if (lSysID > 0) {
													PMOMgr				mgr			= new PMOMgr();
													String[]			sCols		= {"BootType"};
													LongValueSet		lvs			= new LongValueSet();

													lvs.InsertValue(lSysID);

													ArrayList		arl2	= mgr.getInvTableEntries(lvs, sCols);

													mgr.deleteServiceNode();
													mgr = null;

													if (arl2 != null && arl2.size() == 1) {
														Properties	p	= (Properties) arl2.get(0);
														String		pciBst	= p.getProperty("BootTypeCount");
														String[]	aPCIs	= null;
														String		sVendID	= null;
														ArrayList	alEPCI	= new ArrayList();

														if (pciBst != null) {
															int pciBSTNum	= new Integer(pciBst).intValue();

															aPCIs			= new String[pciBSTNum];		
														
															for (int iv = 0; iv < pciBSTNum; iv++) {
																sVendID	= p.getProperty("PCIVendID." + iv);
														
																Assert.assertNotNull("EEP sVendID should not be null!", sVendID);

																sVendID				= sVendID.trim();
																// Inventory holds the ids as decimal text. Each is
																// turned into 4 hex digits, e.g. vendor 32902 and
																// device 4096 give "8086" + "1000" = "80861000". A
																// non-numeric value throws NumberFormatException.
																String	sVandID		= Integer.toHexString(new Integer(sVendID).intValue());

																while (sVandID.length() < 4) {
																	sVandID = "0" + sVandID;
																}

																String		sDevID	= p.getProperty("PCIDevID." + iv);

																Assert.assertNotNull("EEP sDevID should not be null!", sDevID);

																sDevID	= sDevID.trim();
																String	sVanID	= Integer.toHexString(new Integer(sDevID).intValue());

																while (sVanID.length() < 4) {
																	sVanID = "0" + sVanID;
																}

																String	sVendDev	= sVandID + sVanID;

																Assert.assertNotNull("EEP sVendDev should not be null!", sVendDev);

																String		sPCIid	= sVendDev.trim();
																RdmDebug.debug("PCIid = " + sPCIid);

																aPCIs[iv] = sPCIid;
															}

															for (int iv = 0; iv < aPCIs.length; iv++) {
																if (env.getPCI_id().startsWith(aPCIs[iv])) {
																	sRetVal	= sPrefix + env.getToBootImage();
																	bFound = true;
																	break;
																}
															}

														} else {
															// THIS WOULD BE AN ERROR CASE
															sRetVal = "ERROR";
															break;
														}

													} else {
														// THIS WOULD BE A CASE WHERE
														// THERE WAS NO PCI INFO FOR THIS PLATFORM
														sRetVal = "ERROR";
														break;
													}

												} else {
													// SOMETHING BAD HAPPENED (MOID <=0)
													sRetVal = "ERROR";
													break;
												}
											}
										}
									}
								}
							}

						} else {
							sRetVal	= "ERROR: " + rdmResourceBundle.getMessage("RDMSYS040E") + ' ';
						}
					}

				} else {
					sRetVal	= "ERROR:Platform " + rdmResourceBundle.getMessage("RDMSYS036E") + ' ';
				}
			}

		} else {
			sRetVal			= "ERROR: " + psLine;
		}

		
		// If no environment row matched and nothing failed, the original image is kept under the
		// keyword's prefix, e.g. "!LOADDOS img1".
		if (!sRetVal.startsWith("ERROR") && bFound == false) sRetVal = sPrefix + sBootImage;

		if (TWGRas.isTraceRDM) RdmDebug.exit("TaskHandler.checkBootReplacements(" + sRetVal + ')');

		return sRetVal;
	}


	/**
	 * Sets the database flags for a subtask including those for removing it from execution and for timeout.
	 * This is used by the parent task to cause it to save the information for it and perform the subtask object.
	 * @param plToId The Task Database Identifier for the subtask to execute.
	 * @param psTaskId The Task Name for the subtask to execute.
	 */
    private final void runningSubtask(long plToId, String psTaskId) {
		if (TWGRas.isTraceRDM) RdmDebug.entry("TaskHandler.runningSubtask()");

		// Quotes are escaped once here for the INSERT below. runningSubtask stores the result as
		// childId, and updateSystem escapes it again when writing.
		String psTaskName		= RdmUtil.verifyFormatSqlString(psTaskId);

		runningTaskData.setChildToid(plToId);
        runningTaskData.setChildId(psTaskName);
        // The calling task's row is released (inUse 0) with bootProcessed reset, so it can be
        // claimed and its boot line redone when the subtask finishes.
        runningTaskData.setBootProcessed(0);
		runningTaskData.setInUse(0);
        updateSystem(true);

		String		sSql				= null;
		String		sRetClass			= null;
		ArrayList	arrlResults			= null;
		long		lServerWaitSystem	= 0L;
		String		sServerWaitSystem	= null;
    
		sSql								= "SELECT parmValue FROM rdmSystemParms WHERE name = 'ServerWaitSystem'";
		sRetClass							= "com.ibm.rdm.base.DbColumnReturnSingleString";
		arrlResults							= null;
    
		arrlResults						    = queryTheDatabase(sSql, sRetClass);
		sServerWaitSystem					= null;
    
		if (!arrlResults.isEmpty()) {
			sServerWaitSystem				= ((DbColumnReturnSingleString)arrlResults.get(0)).getValue();
    
		} else {
		    RdmDebug.debug("Timeout not found");
		}
    
		Long						lTimeout	= null;

		try {
			// Uses the ServerWaitSystem setting as the child's timeout. A missing or non-numeric
			// value gives 120.
			lTimeout					= new Long(sServerWaitSystem);

		} catch (NumberFormatException nfe) {
			RdmDebug.error("NumberFormatException " + nfe.getMessage());
			lTimeout					= new Long(120);
		}
    
		lServerWaitSystem					= lTimeout.longValue();
		lTimeout							= null;
        long			lEntry				= GetNextTableKey.getObject().getNextAvailableKey("RunningTask");
		String			sTaskId				= RdmUtil.verifyFormatSqlString(runningTaskData.getTaskId());

		// The subtask row has this task as its parent
		StringBuffer	sbStatement			= new StringBuffer();
        // Values are positional and must follow the RunningTask column order. systemExists uses
        // the same layout. The child row carries this task's toid and task id as its parent.
        sbStatement.append("INSERT INTO RunningTask VALUES ('").append(formatSqlText(runningTaskData.getSystemId())).append("',");
		sbStatement.append(plToId).append(',');
        sbStatement.append(runningTaskData.getMoid()).append(",'").append(psTaskName).append("',");
		sbStatement.append(runningTaskData.getActivationId()).append(",0,0,0,'0',");
		sbStatement.append(runningTaskData.getToid()).append(",'").append(sTaskId).append("',0,'0',0,0,");
		sbStatement.append(lEntry).append(",0,'0',");
		sbStatement.append(lServerWaitSystem).append(",'0',0,'0','0','0','0',0,0 )");

        updateTheDatabase(sbStatement.toString());

		if (TWGRas.isTraceRDM) RdmDebug.exit("TaskHandler.runningSubtask()");
    }


	/**
	 * Does the actual work of processing the commands now that the bootline and commandlist have been read from the database.
	 * Each server side command (GOSUB, GOTO, TIMEOUT, WAKE, SUBTASK, ...) is handled here; commands for the client
	 *   are returned to the caller.
	 *
	 * @param psOptionalCommand The command line to process.
	 * @return sCommand is the command sent back to the client or the status message of the command.
	 */
	private final String systemEngineProcessing(String psOptionalCommand) {
		if (TWGRas.isTraceRDM) RdmDebug.entry("TaskHandler.systemEngineProcessing()");

		String		sCommand		= null;

		// Commands match by case-insensitive prefix and are tried in this order, so a line only
		// needs to start with the keyword. END alone must be exactly three characters long.
		if (psOptionalCommand.regionMatches(true, 0, "GOSUB", 0, 5)) {
			if (TWGRas.isTraceRDM) RdmDebug.debug("***processing \"GOSUB\"");

			if (psOptionalCommand.length() > 6) {
				// Pushes the return address onto TaskGosub. NextCommand already points past this
				// GOSUB line, and a new entryId gives the stack order that RETURN reads back.
				long			lEntry		= GetNextTableKey.getObject().getNextAvailableKey("TaskGosub");

				updateTheDatabase("INSERT INTO TaskGosub VALUES (" +
								  runningTaskData.getMoid()													+ ',' +
								  runningTaskData.getToid()													+ ',' +
								  runningTaskData.getNextCommand()											+ ',' +
								  lEntry + " )");

				runningTaskData.setGosubCount(runningTaskData.getGosubCount() + 1);

				// "GOSUB " is 6 characters, e.g. "GOSUB Install" jumps to the line "Install". The
				// search only runs forward; reaching END gives RDMSYS001E.
				String		sGosubLabel	= psOptionalCommand.substring(6);

				while (true) {
					sCommand = getCommand(true, true);

					if (sCommand.equalsIgnoreCase("END")) {
						sCommand = rdmResourceBundle.getMessage("RDMSYS001E");
						break;
					}
		 
					if (sCommand.equalsIgnoreCase(sGosubLabel)) {
						if (TWGRas.isTraceRDM) RdmDebug.debug("Gosub Label Found, continue...");

						break;
					}
				}

			} else {
				sCommand = rdmResourceBundle.getMessage("RDMSYS037E") + "GOSUB";
			}

		} else if (psOptionalCommand.regionMatches(true, 0, "SHUTDOWN_AND_WAKE", 0, 17)) {
			if (TWGRas.isTraceRDM) RdmDebug.debug("***processing \"SHUTDOWN_AND_WAKE\"");

			bShutdownAndWake	= true;

			RdmWakeOnLan	wol				= new RdmWakeOnLan(runningTaskData.getMoid());
			String			sWOLStatus		= wol.getStatus();

			if (sWOLStatus.equals("Successfull")) {
				sCommand	= "!SHUTDOWN";
				bProcess	= false;

			} else if (sWOLStatus.indexOf("No valid Dservers found") != -1) {
				sCommand	= rdmResourceBundle.getMessage("RDMSYS046E");
				RdmDebug.error(sCommand);

			} else {
				RdmDebug.error(sWOLStatus);
				sCommand	= "ERROR: " + rdmResourceBundle.getMessage("RDMSYS036E");
			}

			wol		= null;
			sWOLStatus		= null;

		} else if (psOptionalCommand.regionMatches(true, 0, "TIMEOUT", 0, 7)) {
			if (TWGRas.isTraceRDM) RdmDebug.debug("***processing \"TIMEOUT\"");

			if (psOptionalCommand.length() > 8) {
				// "TIMEOUT " is 8 characters, e.g. "TIMEOUT 30" stores 30. A non-numeric value
				// falls back to 120.
				String		sTimeout	= psOptionalCommand.substring(8);
				Long		lTimeout	= null;

				try {
					lTimeout	= new Long(sTimeout);

				} catch (NumberFormatException nfe) {
					RdmDebug.error("NumberFormatException " + nfe.getMessage());
					lTimeout	= new Long(120);
				}

				long		lTime		= lTimeout.longValue();

				runningTaskData.setTimeout(lTime);
				updateSystem(false);
				sCommand	= rdmResourceBundle.getMessage("RDMSYS001I") + lTimeout + rdmResourceBundle.getMessage("RDMSYS002I");

			} else {
				sCommand	= rdmResourceBundle.getMessage("RDMSYS037E") + "TIMEOUT";
			}

		} else if (psOptionalCommand.regionMatches(true, 0, "RETURN", 0, 6)) {
			if (TWGRas.isTraceRDM) RdmDebug.debug("***processing \"RETURN\"");

			TaskGosub			tg			= null;
            ArrayList			arrlResults;

            arrlResults						= queryTheDatabase(
												"SELECT * FROM TaskGosub WHERE moid=" +
												runningTaskData.getMoid()												+ " AND toid=" +
												runningTaskData.getToid()												+ " ORDER BY entryId",
												"com.ibm.rdm.template.base.TaskGosub");

			if (!arrlResults.isEmpty()) {
				tg							= ((TaskGosub)arrlResults.get(arrlResults.size()-1));

				if (TWGRas.isTraceRDM) RdmDebug.debug("Retrieved return from gosub");

			}

			// Returns only when gosubCount matches the number of stored TaskGosub rows. The newest
			// row supplies the line to resume at and is then deleted.
			if (runningTaskData.getGosubCount() != 0) {
				if (runningTaskData.getGosubCount() == arrlResults.size()) {
					runningTaskData.setNextCommand(tg.getGosubNextLine());
					runningTaskData.setGosubCount(runningTaskData.getGosubCount() - 1);

					String		sSqlCommand	= "DELETE from TaskGosub WHERE entryId=" + tg.getEntryId();

					updateTheDatabase(sSqlCommand);

				} else {
					psOptionalCommand = rdmResourceBundle.getMessage("RDMSYS002E");
				}

			} else {
				psOptionalCommand = rdmResourceBundle.getMessage("RDMSYS002E");
			}

			sCommand	= psOptionalCommand;

		} else if (psOptionalCommand.regionMatches(true, 0, "IF", 0, 2)) {
			if (TWGRas.isTraceRDM) RdmDebug.debug("***processing \"IF\"");

			sCommand = rdmResourceBundle.getMessage("RDMSYS003E");

		} else if (psOptionalCommand.regionMatches(true, 0, "WAKE", 0, 4)) {
			if (TWGRas.isTraceRDM) RdmDebug.debug("***processing \"WAKE\"");

			if (ta != null) {
				LongValueSet		lvsMoid		= new LongValueSet();

				lvsMoid.InsertValue(runningTaskData.getMoid());
				RDMServer.setStatusIcon("rdmStatus.waiting", lvsMoid, true);

				RdmWakeOnLan		wol			= new RdmWakeOnLan(runningTaskData.getMoid());
				String				sWOLStatus	= wol.getStatus();

				if (sWOLStatus.equals("Successfull")) {
					sCommand	= psOptionalCommand;

				} else if (sWOLStatus.indexOf("No valid Dservers found") != -1) {
					sCommand	= rdmResourceBundle.getMessage("RDMSYS046E");
					RdmDebug.error(sCommand);

				} else {
					RdmDebug.error(sWOLStatus);
					sCommand	= "ERROR: " + rdmResourceBundle.getMessage("RDMSYS036E");
				}

			} else {
				sCommand	= psOptionalCommand;
			}

		} else if (psOptionalCommand.regionMatches(true, 0, "END", 0, 3) &&
				   psOptionalCommand.length() == 3) {

			if (TWGRas.isTraceRDM) RdmDebug.debug("***processing \"END\"");

			// END and EOF delete only this task's rows, matched by moid or systemId, leaving rows
			// for other toids such as a parent task.
			bEndingTask		= true;
			sCommand		= "!SHUTDOWN";
			bProcess		= false;

			// Remove any possible rows that may be stuck in runningTask for this toid and system
			updateTheDatabase("DELETE from RunningTask WHERE (moid=" +
							  runningTaskData.getMoid()													+ " OR systemId='" +
							  formatSqlText(runningTaskData.getSystemId())								+ "') AND toid =" +
							  runningTaskData.getToid());

		} else if (psOptionalCommand.regionMatches(true, 0, "EOF", 0, 3)) {
			if (TWGRas.isTraceRDM) RdmDebug.debug("***processing \"EOF\"");

			bEndingTask		= true;
			sCommand		= "!SHUTDOWN";
			bProcess		= false;

			// Remove any possible rows that may be stuck in runningTask for this toid and system
			updateTheDatabase("DELETE from RunningTask WHERE (moid=" +
							  runningTaskData.getMoid()													+ " OR systemId='" +
							  formatSqlText(runningTaskData.getSystemId())								+ "') AND toid =" +
							  runningTaskData.getToid());

		} else if (psOptionalCommand.regionMatches(true, 0, "ABORT", 0, 5)) {
			if (TWGRas.isTraceRDM) RdmDebug.debug("***processing \"ABORT\"");

			// ABORT removes every RunningTask row for this system, whatever the toid.
			updateTheDatabase("DELETE from RunningTask WHERE moid=" +
							  runningTaskData.getMoid()													+ " OR systemId='" +
							  formatSqlText(runningTaskData.getSystemId())								+ '\'');

			sCommand		= "!SHUTDOWN";

			StringBuffer	sbMsg		= new StringBuffer();

			sbMsg.append(rdmResourceBundle.getMessage("RDMSYS014I"));
			sbMsg.append(sCommand);

			sendLogging(sbMsg.toString(), 0, (short) 4);

			sbMsg						= null;
			bProcess					= false;

		} else if (psOptionalCommand.regionMatches(true, 0, "GOTO", 0, 4)) {
			if (TWGRas.isTraceRDM) RdmDebug.debug("***processing \"GOTO\"");

			// "GOTO " is 5 characters. The label search runs forward only and fails with
			// RDMSYS004E at END.
			if (psOptionalCommand.length() > 5) {
				String		sGotoLabel	= psOptionalCommand.substring(5);

				while (true) {
					String		sGotoCommand	= getCommand(true, true);

					if (sGotoCommand.equalsIgnoreCase("END")) {
						sCommand	= rdmResourceBundle.getMessage("RDMSYS004E");
						break;
					}
		 
					if (sGotoCommand.equalsIgnoreCase(sGotoLabel)) {
						sCommand	= rdmResourceBundle.getMessage("RDMSYS003I");
						break;
					}
				}

			} else {
				sCommand    = rdmResourceBundle.getMessage("RDMSYS037E") + "GOTO";
			}

		} else if (psOptionalCommand.regionMatches(true, 0, "BOOTTYPE", 0, 8)) {
			if (TWGRas.isTraceRDM) RdmDebug.debug("***processing \"BOOTTYPE\"");
			String	sCheckBoot	= checkBootReplacements(psOptionalCommand);

			if (sCheckBoot.startsWith("ERROR")) {
				sCommand	= rdmResourceBundle.getMessage("RDMSYS037E") + sCheckBoot;

			} else {
				runningTaskData.setBootType(sCheckBoot);
				updateSystem(true);
				sCommand = rdmResourceBundle.getMessage("RDMSYS004I") + runningTaskData.getBootType();
			}

		} else if (psOptionalCommand.regionMatches(true, 0, "SUBTASK", 0, 7)) {
			if (TWGRas.isTraceRDM) RdmDebug.debug("***processing \"SUBTASK\"");

			if (psOptionalCommand.length() > 8) {
				sCommand								= psOptionalCommand.substring(8);
				sCommand								= sCommand.trim();

				LongKeyTable			lktabOfTasks	= null;
				long					alOfTasks[]		= null;
				String					sTaskName		= "";
				String					sTaskId			= "";
				TWGConTask				task			= null;

				lktabOfTasks	= TWGRemoteTaskManager.getConTasks(RDMServer.getServiceNode(),
																   Locale.getDefault());

				if (lktabOfTasks != null) {
					alOfTasks										= lktabOfTasks.GetAllKeys();

					for	(int iTasks = 0; iTasks < alOfTasks.length; iTasks++) {
						task										= (TWGConTask)lktabOfTasks.FindObject(alOfTasks[iTasks]);

						// Only tasks whose id starts with "ibm|rdm" are candidates. The first one
						// whose name matches the SUBTASK argument, ignoring case, is started.
						if (task.getID().startsWith("ibm|rdm") == true) {
							sTaskId									= RdmUtil.verifyFormatSqlString(task.getID());
							sTaskName								= task.getName();
							sTaskName								= sTaskName.trim();

							if (sTaskName.equalsIgnoreCase(sCommand)) {
								RunDbAction							run		= new RunDbAction();
								// The ignore-qualification flag is read from the calling task's
								// TaskGeneral row. A missing row counts as "ignore".
								String								sSql				= "SELECT taskIgnoreQFailure from TaskGeneral WHERE toid = " + runningTaskData.getToid();
								String								sRetClass			= "com.ibm.rdm.base.DbColumnReturnSingleLong";
								long								lIgnoreQF			= 0L;

								ArrayList							arlResults	= run.queryDb(sSql, sRetClass);
									
								if (!arlResults.isEmpty()) {
									DbColumnReturnSingleLong		db	= (DbColumnReturnSingleLong)arlResults.get(0);
									lIgnoreQF							= db.getValue();

								} else {
									RdmDebug.error("ERROR: Script ID not found");
									lIgnoreQF							= 1L;
								}

								if (lIgnoreQF == 1L) bScriptIgnoreQFailure	= true;

								runningSubtask(alOfTasks[iTasks], sTaskId);
								sCommand										= rdmResourceBundle.getMessage("RDMSYS005I") + sTaskName;
								sendLogging(sCommand, 0, (short) 4);

								long									alClientIds[]	= new long[1];

								alClientIds[0]							= runningTaskData.getMoid();
								// Qualification and validation run for this one system only. Its
								// id moves to the error list if it fails.
								arrllClientIds.add(new Long(alClientIds[0]));

								JobConfiguration						config			= null;
								
								config									= invokeQualification(alOfTasks[iTasks]);

								sSql									= "SELECT templateId from taskGeneral WHERE toid = ";
								sSql									= sSql + alOfTasks[iTasks];
								sRetClass								= "com.ibm.rdm.base.DbColumnReturnSingleLong";
								arlResults								= null;
								long									lTemplate		= 0L;

								arlResults								= run.queryDb(sSql, sRetClass);

								run.closeConnection();
								run										= null;
									
								if (!arlResults.isEmpty()) {
									lTemplate							= ((DbColumnReturnSingleLong)arlResults.get(0)).getValue();

								} else {
									RdmDebug.error("ERROR: Template ID not found");
								}

								invokeValidation(config, lTemplate);
								
								if (!arrlErrorlClientIds.isEmpty()) {
									processFailedClients(runningTaskData.getTaskId());

									if (RDMServer.clientsRunningTasks(	false,
																		runningTaskData.getMoid(),
																		runningTaskData.getActivationId())) {

										if (TWGRas.isTraceRDM) RdmDebug.debug("Client successfully removed from hashtable");
									}

									sCommand = rdmResourceBundle.getMessage("RDMSYS000E");
								}

								break;
							}

						}
					}

					// "ScriptTask" tells processCommandList a subtask was started and this pass
					// must stop.
					if (sCommand.startsWith(rdmResourceBundle.getMessage("RDMSYS005I"))) {
						sCommand	= "ScriptTask";
						bProcess	= false;

					} else {
						if (sCommand.regionMatches(	true,
												   0,
												   rdmResourceBundle.getMessage("RDMSYS000E"),
												   0,
												   5)) {
							sCommand = rdmResourceBundle.getMessage("RDMSYS000E");

						} else {
							sCommand = rdmResourceBundle.getMessage("RDMSYS006E") + sTaskName;
						}
					}
				}

			} else {
				sCommand = rdmResourceBundle.getMessage("RDMSYS037E") + "SUBTASK";
			}

		} else if (psOptionalCommand.regionMatches(true, 0, "BOOTLOCAL", 0, 9)) {
			if (TWGRas.isTraceRDM) RdmDebug.debug("***processing \"BOOTLOCAL\"");

			sCommand	= "!BOOTLOCAL";
			bProcess	= false;

		} else if (psOptionalCommand.regionMatches(true, 0, "ERROR", 0, 5)) {
			sCommand = psOptionalCommand;

		} else if (psOptionalCommand.regionMatches(true, 0, "WAIT", 0, 4)) {
			if (TWGRas.isTraceRDM) RdmDebug.debug("***processing \"WAIT\"");

			sCommand = psOptionalCommand;

			if (psOptionalCommand.length() > 5) {
				// "WAIT 5" blocks this handler thread for 5 * 60000 ms. A non-numeric value waits
				// 1 minute.
				String				sWaitTime		= psOptionalCommand.substring(5);
				long				lTime;
				Long				lwaitTime		= null;

				try {
					lwaitTime	= new Long(sWaitTime);

				} catch (NumberFormatException nfe) {
					RdmDebug.error("NumberFormatException " + nfe.getMessage());
					lwaitTime	= new Long(1);
				}

				lTime							= lwaitTime.longValue();

				try {
					RdmDebug.debug("Sleeping for " + lTime + " minutes");
					Thread.sleep(lTime * 60000);

				} catch (InterruptedException ie) {
					RdmDebug.error(ie);
				}

			} else {
				sCommand	= rdmResourceBundle.getMessage("RDMSYS037E") + "WAIT";
			}

		} else if (psOptionalCommand.regionMatches(true, 0, "TASKCANCELLED", 0, 13)) {
			sCommand		= "!SHUTDOWN";

		} else {
			// Any other line is reported as an unknown command with RDMSYS007E.
			sCommand = rdmResourceBundle.getMessage("RDMSYS007E") + psOptionalCommand;
		}

		if (TWGRas.isTraceRDM) RdmDebug.exit("TaskHandler.systemEngineProcessing()");

		return sCommand;
	}


	/**
	 * Processes the command list from start to finish with the help of systemEngineProcessing.
	 * @return The last command executed.
	 * @see #systemEngineProcessing(String)
	 */
	private final String processCommandList() {
		if (TWGRas.isTraceRDM) RdmDebug.entry("TaskHandler.processCommandList()");

		String		sCommand	= null;
		String		sCommand2	= null;
		String		sReturn		= null;

		if (clLineReader.retrieveCommandList(runningTaskData.getToid(), false)) {
			while (true) {
				sCommand		= "";
				sCommand2		= "";
				sReturn			= "";

				// A pending SETENV continuation takes priority. Only the next chunk is returned to
				// the client, and the command-list pointer does not move.
				if (runningTaskData.getSetenv() > 0) {
					sReturn = handleSETENV();
					bProcess = false;
				
				} else {
					int el		= runningTaskData.getCurrentCommand();
					int en		= runningTaskData.getNextCommand();

					sCommand	= getCommand(true, false);

					if (TWGRas.isTraceRDM) {
						RdmDebug.debug("");
						RdmDebug.debug("***sDbCommand1:" + sCommand);
					}

					// Now get the next command so we can check for END and EOF.
					// We set setCurrent to false here so that runningTaskData is
					// not updated and set to not scan the command list for
					// extended command list items
					sCommand2	= getCommand(false, false);

					if (TWGRas.isTraceRDM) RdmDebug.debug("***sDbCommand2:" + sCommand2);

					sCommand	= replaceParameters(sCommand);

					if (TWGRas.isTraceRDM) {
						RdmDebug.debug("");
						RdmDebug.debug("***sDbCommand1:" + sCommand);
					}

					if (sCommand.startsWith("!")) {
						if (TWGRas.isTraceRDM) RdmDebug.debug("This is an RDAgent command");

						// The first client command of a task is held back. NextCommand is rewound
						// to the current line and bootProcessed is set to 1, so the same line is
						// returned on the following pass.
						if (runningTaskData.getBootProcessed() == 0) {
							if (TWGRas.isTraceRDM) RdmDebug.debug("First time through, set bootprocessed=1");

							sReturn  							= rdmResourceBundle.getMessage("RDMSYS006I");
							runningTaskData.setNextCommand(runningTaskData.getCurrentCommand());
							runningTaskData.setBootProcessed(1);
							iCommandListPosition				= runningTaskData.getCurrentCommand();

						} else {
							// The leading '!' is removed before sending, so only a line written as
							// "!!SETENV" still starts with "!SETENV" here and goes through
							// handleSETENV. Any other "!!X" line reaches the client as "!X".
							sReturn = sCommand.substring(1, sCommand.length());

							if (sReturn.regionMatches(true, 0, "!SETENV", 0, 7)) {
								sReturn	= handleSETENV();
							}
						}

						// If the line after this client command is END or EOF, the task is ended
						// now. This deletes its RunningTask rows and sets bEndingTask before the
						// command is sent to the client.
						if (sCommand2.regionMatches(true, 0, "END", 0, 3) &&
							 sCommand2.length() == 3) {
								sCommand2 = "END";
								systemEngineProcessing(sCommand2);

						} else if (sCommand2.regionMatches(true, 0, "EOF", 0, 3)) {
							sCommand2 = "END";
							systemEngineProcessing(sCommand2);
						}

						// Client commands always stop the loop, because each reply carries exactly
						// one command. Server-side commands (bProcess true) keep the loop going to
						// the next line.
						bProcess = false;

					} else {
	   					bProcess = true;
						sReturn  = systemEngineProcessing(sCommand);

						if (sReturn.equals("ScriptTask")) {
/*
	If the command is subtask scriptTask then we should load sCommand with something that
	indicates that the next command in the command list cannot be processed because
	sCommand = sDbCommand that was given and sCommand2 = scriptTask
	sub task for child needs to be END or EOF
*/
							sCommand2 = "";
						}

						// Only the first five characters of the RDMSYS000E text are compared.
						// systemEngineProcessing returns that message when a subtask's
						// qualification or validation failed.
						if (sReturn.regionMatches(true, 0, rdmResourceBundle.getMessage("RDMSYS000E"), 0, 5)) {
							processTaskError(sReturn);
							bProcess		= false;
							sReturn			= "TaskDriver Error";

						} else if ((sCommand2.regionMatches(true, 0, "END", 0, 3) &&
									sCommand2.length() == 3) ||
									sCommand2.regionMatches(true, 0, "EOF", 0, 3)) {

								sCommand2 = "END";
								systemEngineProcessing(sCommand2);

								bProcess = false;
						}
					}

					if (sReturn.regionMatches(true, 0, "!SHUTDOWN", 0, 9) || sCommand2.equals("END")) {
						// When a subtask ends, its parent row (same moid, parent toid, highest
						// entryId) gets its child fields cleared. This is skipped for
						// SHUTDOWN_AND_WAKE, because then the subtask is not ending.
						if (runningTaskData.getParentToid() > 0 && bShutdownAndWake == false) {
							ArrayList			arrlResults2	= null;
							RunningTaskData		rtd				= null;

							arrlResults2						= queryTheDatabase(
																	"SELECT * FROM RunningTask WHERE moid=" +
																	runningTaskData.getMoid()													+ " AND toid=" +
																	runningTaskData.getParentToid()												+ " ORDER BY entryId",
																	"com.ibm.rdm.template.base.RunningTaskData");

							if (!arrlResults2.isEmpty()) {
								rtd = (RunningTaskData)arrlResults2.get(arrlResults2.size()-1);
								rtd.setChildId("0");
								rtd.setChildToid(0L);

								// Clearing childToid and childId on the parent row lets the next
								// handler run the parent again. The parent row also takes over
								// this row's systemId.
								updateTheDatabase("UPDATE RunningTask SET systemId='" +
												  formatSqlText(runningTaskData.getSystemId())								+ "', childToid=" +
												  rtd.getChildToid()														+ ", childId='" +
												  formatSqlText(rtd.getChildId())											+ "', timeout=" +
												  rtd.getTimeout()															+ " WHERE systemId='" +
												  formatSqlText(rtd.getSystemId())											+ "' AND toid=" +
												  rtd.getToid());

							} else {
								sReturn	= "ERROR";
							}

							if (!runningTaskData.getParentId().startsWith("ibm|rdm|Script Task|")) {
								RdmWakeOnLan	wol	= new RdmWakeOnLan(runningTaskData.getMoid());
								wol	= null;

							}
						}
					}
				}

				if (bProcess) {
					if (TWGRas.isTraceRDM) RdmDebug.debug("*** Continue Processing");

					if (bGotActivation) {
						if (sReturn.length() > 0) {
							StringBuffer	sbStatusMsg	= new StringBuffer();

							sbStatusMsg.append(rdmResourceBundle.getMessage("RDMSYS014I"));
							sbStatusMsg.append(sReturn);

							sendLogging(sbStatusMsg.toString(), 0, (short) 4);
							sbStatusMsg	= null;
						}
					}

				} else {
					break;
				}
			}

			if (bGotActivation) {
				if (sReturn.equalsIgnoreCase("!SHUTDOWN")) {
					if (runningTaskData.getTaskId().startsWith("ibm|rdm|Script Task|")) {
						sReturn = rdmResourceBundle.getMessage("RDMSYS017I");
					}
				}

				if (sReturn.length() > 0 && sReturn.equals("ScriptTask") == false) {
					StringBuffer	sbStatusMsg	= new StringBuffer();

					sbStatusMsg.append(rdmResourceBundle.getMessage("RDMSYS014I"));
					sbStatusMsg.append(sReturn);
					sendLogging(sbStatusMsg.toString(), 0, (short) 4);
					sbStatusMsg	= null;
				}

				// A timeout is armed only while the task is still expected to come back: not after
				// a driver error, not after END, not when END is next, and not after a plain
				// !SHUTDOWN. SHUTDOWN_AND_WAKE keeps it, because the system is woken again.
				if (sReturn.equals("TaskDriver Error") == false) {
					if ((sReturn.regionMatches(true, 0, "END", 0, 3) && sReturn.length() == 3) == false) {
						if ((sCommand2.regionMatches(true, 0, "END", 0, 3) && sCommand2.length() == 3) == false) {
							if (sReturn.regionMatches(true, 0, "!SHUTDOWN", 0, 9) == false ||
								clLineReader.getListLine(runningTaskData.getCurrentCommand()).equalsIgnoreCase("SHUTDOWN_AND_WAKE")) {
								// THIS IS WHAT MAKES THE CLIENT'S TIMEOUT WORK
								if (RDMServer.addTimeout(runningTaskData.getToid(),
														 runningTaskData.getMoid(),
														 runningTaskData.getActivationId(),
														 runningTaskData.getTimeout(),
														 runningTaskData.getDsName(),
														 false)) {

									if (TWGRas.isTraceRDM) RdmDebug.debug("Timeout added for:" + runningTaskData.getMoid());
								} else {
									if (TWGRas.isTraceRDM) RdmDebug.debug("Could not add timeout for:" + runningTaskData.getMoid());
								}
							}
						}
					}
				}
			}

			// Any of these means this pass has nothing more to hand out: a subtask was started,
			// END was returned, a SHUTDOWN not issued by SHUTDOWN_AND_WAKE, a SHUTDOWN just before
			// END or EOF, END is next, or EOF is next on a top-level task.
			if (sReturn.equals("ScriptTask") == true ||
			    (sReturn.regionMatches(true, 0, "END", 0, 3) && sReturn.length() == 3)	== true ||
			    (sReturn.regionMatches(true, 0, "!SHUTDOWN", 0, 9) &&
			    clLineReader.getListLine(runningTaskData.getCurrentCommand()).equalsIgnoreCase("SHUTDOWN_AND_WAKE") == false) ||
			    (sReturn.regionMatches(true, 0, "!SHUTDOWN", 0, 9) &&
			    (((sCommand2.regionMatches(true, 0, "END", 0, 3) && sCommand2.length() == 3) ||
			    sCommand2.regionMatches(true, 0, "EOF", 0, 3)) == true)) ||
			    (sCommand2.regionMatches(true, 0, "END", 0, 3) && sCommand2.length() == 3) ||
			    (sCommand2.regionMatches(true, 0, "EOF", 0, 3) && runningTaskData.getParentToid() == 0)) {

				// Only a top-level task (no parent) that did not just start a subtask is finished
				// here. It is marked successful, its client status is set to 2, and the activation
				// is closed once no clients remain.
				if (runningTaskData.getParentToid() <= 0 && sReturn.equals("ScriptTask") == false) {
					if (bEndingTask == false) {
						RdmDebug.debug("sDbCommand1=" + sReturn);
						RdmDebug.debug("sDbCommand2=" + sCommand2);
						RdmDebug.debug("need to process END first");

						systemEngineProcessing("END");
					}

					RDMServer.setStatusIcon("rdmStatus.starting", lvsMoid, false);

					if (bGotActivation) {
						ltc.setClientTaskStatus(lmo, 2);
					}

					if (RDMServer.clientsRunningTasks(false,
													  runningTaskData.getMoid(),
													  0)) {

						if (TWGRas.isTraceRDM) RdmDebug.debug("Client successfully removed from hashtable");
					}

					TWGManagedObject	mo	= null;

					if (lmo == null) mo = TWGManagedObject.getManagedObjectByID((int)runningTaskData.getMoid());
					else mo = lmo.getMO();

					RDMServer.sendEvent("rdmEvent.success",
										runningTaskData.getMoid(),
										(short) 4,
										null,
										runningTaskData.getTaskId(),
										mo);

					if (bGotActivation) {
						if (RDMServer.taskClientsEmpty(runningTaskData.getActivationId())) {
							if (TWGRas.isTraceRDM) RdmDebug.debug("There are no more active clients for this task");

							ta.setStatus(-1);

							RDMServer.saveActivation(ta);
						}
					}

				} else if (bGotActivation) {
					// The new handler runs the Long branch of run(). That branch picks the
					// RunningTask row with the highest entryId for this moid. This is the child
					// row just inserted by runningSubtask, or the parent row once a finished
					// child's rows have been deleted.
					TaskHandler			th1					= new TaskHandler(new Long(runningTaskData.getMoid()), ta, ltc, lmo);
					Thread				tNextTaskDriving	= new Thread(th1, runningTaskData.getSystemId());

					tNextTaskDriving.start();

					// When a non-script task starts a subtask, this handler replies !SHUTDOWN and
					// leaves the new subtask handler to drive the system.
					if (sReturn.equals("ScriptTask")) {
						if (runningTaskData.getTaskId().startsWith("ibm|rdm|Script Task|") == false) {
							// THIS INDICATES A SUBTASK SCRIPT HAS BEEN STARTED
							// SHUTDOWN THIS CURRENT TASK LEAVING THE NEW SUBTASK RUNNING.
							sReturn = "!SHUTDOWN";
						}
					}

					tNextTaskDriving	= null;

				} else {
					sReturn	= "ERROR";
				}
			}

			// Now update the database for runningTask
			updateSystem(true);

			// A task driver error ends the task on the client with !SHUTDOWN and removes every
			// RunningTask row for this system, not only this task's row.
			if (sReturn.equals("TaskDriver Error")) {
				sReturn	= "!SHUTDOWN";

				updateTheDatabase("DELETE from RunningTask WHERE moid=" +
								  runningTaskData.getMoid()												+ " OR systemId='" +
								  formatSqlText(runningTaskData.getSystemId())							+ '\'');
			}

		} else {
			sReturn	= rdmResourceBundle.getMessage("RDMSYS008E");
			processTaskError(sReturn);
		}

		if (TWGRas.isTraceRDM) RdmDebug.exit("TaskHandler.processCommandList()");

		return sReturn;
	}


	/**
	 * Handles the exception handling when a task has an error.  Sets the status icon, updates the database, and sends an event to the admin console.
	 * @param psMessage The System error message to specify type of error and then send it to admin console events.
	 */
	private final void processTaskError(String psMessage) {
		if (TWGRas.isTraceRDM) RdmDebug.entry("TaskHandler.processTaskError()");

		// The starting and waiting icons are cleared before error is set, so the system shows only
		// the error state.
		RDMServer.setStatusIcon("rdmStatus.starting", lvsMoid, false);
		RDMServer.setStatusIcon("rdmStatus.waiting",  lvsMoid, false);
		RDMServer.setStatusIcon("rdmStatus.error",    lvsMoid, true);

		if (bGotActivation) {
			ltc.setClientTaskStatus(lmo, 3);

			if (RDMServer.clientsRunningTasks(	false,
												runningTaskData.getMoid(),
												0)) {

				if (TWGRas.isTraceRDM) RdmDebug.debug("Client successfully removed from hashtable");
			}

			if (RDMServer.taskClientsEmpty(runningTaskData.getActivationId())) {
				if (TWGRas.isTraceRDM) RdmDebug.debug("There are no more active clients for this task");

				ta.setStatus(-1);

				RDMServer.saveActivation(ta);
			}
		}

		sendLogging(psMessage, 0, (short) 3);

		// All RunningTask rows for this system are removed, by moid or systemId, so a new request
		// starts from scratch.
		updateTheDatabase("DELETE from RunningTask WHERE moid=" +
						  runningTaskData.getMoid()												+ " OR systemId='" +
						  formatSqlText(runningTaskData.getSystemId())							+ '\'');

		sendLogging(rdmResourceBundle.getMessage("RDMSYS045E"), 0, (short) 3);

		if (TWGRas.isTraceRDM) RdmDebug.exit("TaskHandler.processTaskError()");
	}


	/**
	 * Creates the byte array for using to determine the UUID and then returns it to the calling function.
	 * @param psInput The Hexadecimal text representation of a byte array.
	 * @param piExpectedNumOfBytes Usually 16 bytes for the UUID byte array.
	 * @return The Byte Array of the UUID.
	 */
    private final byte[] parse(String psInput, int piExpectedNumOfBytes) throws IllegalArgumentException {
		if (TWGRas.isTraceRDM) RdmDebug.entry("TaskHandler.parse()");

        StringBuffer		sb		= new StringBuffer(psInput);
        int					iLen	= 0;
        byte				b0[]	= null;
        
        // Braces, dashes, colons and spaces are removed first. "{0011-2233}" then needs a byte
        // count of 4.
        sb = strip(sb);

        iLen = sb.length();
        if (iLen != (piExpectedNumOfBytes * 2)) {
			RdmDebug.error("Error: Length too short");
            throw new IllegalArgumentException();
        }

        b0 = new byte[piExpectedNumOfBytes];
        try {
            int s = 0;
            int e = 0;

            for (int ii = 0; ii < piExpectedNumOfBytes; ii++) {
                s = ii * 2;
                e = s + 2;
                // Two hex digits per byte; any non-hex pair throws IllegalArgumentException.
                b0[ii] = (byte)Integer.parseInt(sb.substring(s, e), 16);
            }
        } catch (Exception ex) {
            RdmDebug.error("Exception",ex);
            throw new IllegalArgumentException();
        }

		if (TWGRas.isTraceRDM) RdmDebug.exit("TaskHandler.parse()");

        return b0;
    }
    
     
	/**
	 * Removes certain pieces of the UUID textual byte array so that it can be converted to byte array.
	 * @param psbString The String Buffer of the Texual UUID syntax.
	 * @return The String Buffer of the Textual UUID Syntax in an all heXadecimal format without the extra syntax.
	 */
    private final StringBuffer strip(StringBuffer psbString) {
		if (TWGRas.isTraceRDM) RdmDebug.entry("TaskHandler.strip()");

        for(int ii = 0; ii < psbString.length(); ii++) {
            // The while loop re-checks the same index, because deleteCharAt shifts the next
            // character into it.
            while (ii < psbString.length() && ((psbString.charAt(ii) == '{') || (psbString.charAt(ii) == '}') ||
				  (psbString.charAt(ii) == '-') || (psbString.charAt(ii) == ':') || 
				  (psbString.charAt(ii) == ' '))) 
                psbString = psbString.deleteCharAt(ii);
        }

		if (TWGRas.isTraceRDM) RdmDebug.exit("TaskHandler.strip()");

        return psbString;
    }

	
	/**
	 * Checks to see if a record even exists in the database for the client before first connection.
	 * If not, and scanning is on for a managed subnet, the system object is created and the default task is scheduled.
	 * @param psUUID The Universal Unique Identifer that comes with the hardware to identify itself.
	 * @param psMAC The Media Access Controller identifier of the object.
	 * @return The Boolean value signifying if the machine exists in the database or not.
	 */
	private final boolean systemExists(String psUUID, String psMAC) {
		if (TWGRas.isTraceRDM) RdmDebug.entry("TaskHandler.systemExists(uuid:" + psUUID + " mac:" + psMAC + ')');

		Platform		platform		= null;
		boolean			bExists			= false;

		// Lookup order: by UUID, then by the UUID built from 20 zeros plus the MAC. A new system
		// object is created only if scanning is on and the system's subnet has an enabled
		// D-Server.
		if (bIsInvalidSystem == false) {
			// Search for the system by its UUID
			platform = PlatformFactory.getPlatformByID(parse(psUUID, psUUID.length() / 2));

			if (platform == null) {
				String		sMacUUID	= new String("00000000000000000000" + psMAC);

				// Search for the system by the UUID made from its MAC address
				platform = PlatformFactory.getPlatformByID(parse(sMacUUID, sMacUUID.length() / 2));

				if (platform == null) {
					// Create an object for this system only if scanning is on and its subnet is managed
					if (isScanAllOn() && isKnownSubnet()) {
						PhysicalPlatform		pf				= null;

						pf		= PhysicalPlatformFactory.createPhysicalPlatform(psMAC, psUUID, psMAC);

						// Make sure the PhysicalPlatform was able to be made
						if (pf != null) {
							try {
								pf.save();
								bExists = true;

							} catch (TWGPersistentObjectSaveException e) {
								RdmDebug.error("TWGPersistentObjectSaveException: " + e.getMessage());
							}

							Long			lDefaultTaskToid;

							// GET DEFAULT TASK TOID FOR NEED OBJECT
							String			sSql			= "SELECT parmValue FROM rdmSystemParms WHERE name = 'ScanDefaultTaskToid'";
							String			sRetClass		= "com.ibm.rdm.base.DbColumnReturnSingleString";
							ArrayList		arrlResults		= null;
							Object			oReturned		= null;
							String			sRetVal			= null;

							arrlResults						= queryTheDatabase(sSql, sRetClass);
							oReturned						= null;

							if (!arrlResults.isEmpty()) {
								oReturned					= ((DbColumnReturnSingleString)arrlResults.get(0)).getValue();
								sRetVal						= (String)oReturned;

								oReturned						= null;
								lDefaultTaskToid				= null;

								try {
									lDefaultTaskToid			= new Long(sRetVal);

								} catch (NumberFormatException nfe) {
									RdmDebug.error("NumberFormatException " + nfe.getMessage());
								}

								sRetVal							= null;

								// If ScanDefaultTaskToid is not a number, lDefaultTaskToid stays
								// null and this line throws.
								long		lToid				= lDefaultTaskToid.longValue();
								String		sTaskId				= RdmUtil.verifyFormatSqlString(TWGTask.getTask(lToid).getID());

								try {
									lMoid						= pf.ObjectID();

								} catch (InvalidObjectIDException ioie) {
									RdmDebug.error("InvalidObjectIDException " + ioie.getMessage());
								}

								lvsMoid.InsertValue(lMoid);
								RDMServer.setStatusIcon("rdmStatus.starting", lvsMoid, true);

								// Add the system to the RunningTask table with the default task
								sSql						= "SELECT parmValue FROM rdmSystemParms WHERE name = 'ServerWaitSystem'";
								sRetClass					= "com.ibm.rdm.base.DbColumnReturnSingleString";
								arrlResults					= null;
								oReturned					= null;
								sRetVal						= "120"; 

								arrlResults					= queryTheDatabase(sSql, sRetClass);

								if (!arrlResults.isEmpty()) {
									oReturned				= ((DbColumnReturnSingleString)arrlResults.get(0)).getValue();
									sRetVal					= (String)oReturned;

								} else {
									if (TWGRas.isTraceRDM) RdmDebug.debug("Timeout not found");
								}

								// On a bad number the previous value is kept
								try {
									lDefaultTaskToid		= new Long(sRetVal);

								} catch (NumberFormatException nfe) {
									RdmDebug.error("NumberFormatException " + nfe.getMessage());
								}

								long		lTimeout			= lDefaultTaskToid.longValue();

								long		lEntry				= GetNextTableKey.getObject().getNextAvailableKey("RunningTask");

								// Inserts the new system's RunningTask row for the default task,
								// using the same column layout as runningSubtask. The timeout
								// comes from ServerWaitSystem, 120 if missing.
								sSql			= "INSERT INTO RunningTask VALUES ('" + formatSqlText(psMAC) + "',";
								sSql			= sSql + lToid + ',';
								sSql			= sSql + lMoid + ",'" + sTaskId + "',";
								sSql			= sSql + "0,0,0,0,'0',0,'0',0,'0',0,0,";
								sSql			= sSql + lEntry + ",0,'0',";
								sSql			= sSql + lTimeout + ",'0',0,'0','0','0','0',0,0 )";

								updateTheDatabase(sSql);

								if (systemIsScheduled(lMoid)) {
									String sCommand = processCommandList();

									if (TWGRas.isTraceRDM) RdmDebug.debug("sCommand in systemExists = " + sCommand);

									// Releases the row right away, since the reply is produced
									// inside this call.
									runningTaskData.setInUse(0);
									updateSystem(false);
									bTaskInUse = false;

									if (sCommand.equalsIgnoreCase(rdmResourceBundle.getMessage("RDMSYS008E"))) {
										processTaskError(rdmResourceBundle.getMessage("RDMSYS008E"));
										sData		= "!SHUTDOWN";
										bExists		= false;
										RdmDebug.error("NO COMMAND LIST");
									}
								}

							} else {
								if (TWGRas.isTraceRDM) RdmDebug.debug("ERROR: Default Task not found");
							}

						} else {
							if (TWGRas.isTraceRDM) RdmDebug.debug("ERROR: Unable to create PMO");
						}
					}

				} else {
					try {
						lMoid	= platform.ObjectID();

					} catch (InvalidObjectIDException ioie) {
						RdmDebug.error("InvalidObjectIDException " + ioie.getMessage());
					}

					bExists = true;
				}

			} else {
				try {
					lMoid	= platform.ObjectID();

				} catch (InvalidObjectIDException ioie) {
					RdmDebug.error("InvalidObjectIDException " + ioie.getMessage());
				}

				bExists = true;
			}

		} else {
			processTaskError(rdmResourceBundle.getMessage("RDMSYS035E"));
		}

		if (TWGRas.isTraceRDM) RdmDebug.exit("TaskHandler.systemExists()=" + bExists);

		return bExists;
	}


	/**
	 * Updates the RunningTask table with the data from runningTaskData object.
	 * @param pbWriteDetailedLog Tells the system whether or not to trace all of the System information.
	 */
	private final void updateSystem(boolean pbWriteDetailedLog) {
		if (TWGRas.isTraceRDM) RdmDebug.entry("TaskHandler.updateSystem()");

		// Replace Apostrophs in fields that may get saved
		String sParentId 	= RdmUtil.verifyFormatSqlString(runningTaskData.getParentId());
		String sChildId		= RdmUtil.verifyFormatSqlString(runningTaskData.getChildId());
		String sTaskId		= RdmUtil.verifyFormatSqlString(runningTaskData.getTaskId());
		String sBootType	= RdmUtil.verifyFormatSqlString(runningTaskData.getBootType());
		String sDsName		= RdmUtil.verifyFormatSqlString(runningTaskData.getDsName());

        // Every column is rewritten from runningTaskData for the row keyed by moid and toid. The
        // object must hold the current values of all fields, not just the ones that changed.
        updateTheDatabase(
			"UPDATE RunningTask SET systemId='"				+
			formatSqlText(runningTaskData.getSystemId())	+ "', taskId='"			+
			sTaskId											+ "', nextCommand="		+
			runningTaskData.getNextCommand()				+ ", currentCommand="	+
			runningTaskData.getCurrentCommand()				+ ", gosubCount="		+
			runningTaskData.getGosubCount()					+ ", bootType='"		+
			sBootType										+ "', parentToid="		+
			runningTaskData.getParentToid()					+ ", parentId='"		+
            sParentId										+ "', childToid="		+
			runningTaskData.getChildToid()					+ ", childId='"			+
            sChildId										+ "', bootProcessed="	+
			runningTaskData.getBootProcessed()              + ", setEnv="			+
            runningTaskData.getSetenv()						+ ", dsName='"			+
            sDsName											+ "', timeout="			+
			runningTaskData.getTimeout()					+ ", inUse="			+
            runningTaskData.getInUse()						+ ", dsHttp="			+
            runningTaskData.getDsHttpPort()					+ ", add1="				+
			runningTaskData.getAdd1()						+ ", dsIp='"			+
            formatSqlText(runningTaskData.getDsIp())		+ "' WHERE moid="		+
			runningTaskData.getMoid()						+ " AND toid="			+
            runningTaskData.getToid());

		if (pbWriteDetailedLog) {
			if (TWGRas.isTraceRDM) {
				RdmDebug.debug(" ");
				RdmDebug.debug("SysetmId: "			+ runningTaskData.getSystemId());
				RdmDebug.debug("Toid: "				+ runningTaskData.getToid());
				RdmDebug.debug("Moid: "				+ runningTaskData.getMoid());
				RdmDebug.debug("TaskId: "			+ runningTaskData.getTaskId());
				RdmDebug.debug("ActivationId: "		+ runningTaskData.getActivationId());
				RdmDebug.debug("NextCommand: "		+ runningTaskData.getNextCommand());
				RdmDebug.debug("CurrentCommand: "	+ runningTaskData.getCurrentCommand());
				RdmDebug.debug("BootType: "			+ runningTaskData.getBootType());
				RdmDebug.debug("ParentToid: "		+ runningTaskData.getParentToid());
				RdmDebug.debug("ParentId: "			+ runningTaskData.getParentId());
				RdmDebug.debug("ChildToid: "		+ runningTaskData.getChildToid());
				RdmDebug.debug("ChildId: "			+ runningTaskData.getChildId());
				RdmDebug.debug("BootProcessed: "	+ runningTaskData.getBootProcessed());
				RdmDebug.debug("SetEnv: "			+ runningTaskData.getSetenv());
				RdmDebug.debug("DsName: "			+ runningTaskData.getDsName());
				RdmDebug.debug("InUse: "			+ runningTaskData.getInUse());
				RdmDebug.debug("DsHttp: "			+ runningTaskData.getDsHttpPort());
				RdmDebug.debug("DsIp: "				+ runningTaskData.getDsIp());
				RdmDebug.debug("Timeout: "			+ runningTaskData.getTimeout());
				RdmDebug.debug(" ");
			}
		}

		if (TWGRas.isTraceRDM) RdmDebug.exit("TaskHandler.updateSystem()");
	}


	/**
	 * Masks the Password value in the strings coming from the event log for !SETENV.
	 * If a key containing password appears in the string, its value is masked unless it is 0 or 1.
	 * @param psCommand The String containing the string that will be altered if a series of strings are found.
	 * @return The string with the masked value.
	 */
	private final String handlePasswordBlocking(String psCommand) {
		// The quick check only looks for "password" and "Password". Lines without either are
		// returned untouched.
		if (psCommand.indexOf("password") == -1 && psCommand.indexOf("Password") == -1) return psCommand;

		String			sCopy				= new String(psCommand);
		sCopy								= sCopy.replace('\"', ',');
		sCopy								= sCopy.trim();
		// Quotes become commas, so each quoted "KEY=VALUE" is its own token. Tokens with no '=' or
		// more than one are skipped.
		StringTokenizer sTokenizer			= new StringTokenizer(sCopy,",");
		String			sPswdTok			= null;

		while (sTokenizer.hasMoreTokens()) {
			sPswdTok						= sTokenizer.nextToken();
			// make sure the delimiter appears in the input string
			if (sPswdTok != null &&
				!sPswdTok.equals("") &&
				sPswdTok.indexOf("=") != -1) {
				// make sure that there is only one occurrence of the
				// delimiter character in the key=value string
				if (sPswdTok.indexOf("=") != sPswdTok.lastIndexOf("=")) {
					continue;
				}
			} else {
				continue;
			}

			String			sKey				= sPswdTok.substring(0, sPswdTok.indexOf("=")).trim();
			String			sValue				= sPswdTok.substring(sPswdTok.indexOf("=")+1, sPswdTok.length()).trim();
			// Only values other than "0" and "1" are masked, one '*' per character.
			// "AdminPassword=secret" becomes "AdminPassword=******".
			if ((sKey.indexOf("password") != -1 ||
				sKey.indexOf("Password") != -1 ||
				sKey.indexOf("PassWord") != -1 ||
				sKey.indexOf("passWord") != -1)
				&& !sValue.equals("0")
				&& !sValue.equals("1")) {

				// The first occurrence of the token in the current text is replaced, so indexes
				// are found again after each masking.
				int				iSub0Begin				= psCommand.indexOf(sPswdTok);
				int				iSub0End				= iSub0Begin + sPswdTok.length();
				String			sMaskedValue			= "";
				for (int iy = 0; iy < sValue.length(); iy++) {
					sMaskedValue						= sMaskedValue +  "*";
				}
				// mask the password
				psCommand = new StringBuffer(psCommand).replace(iSub0Begin,iSub0End,sKey+"="+sMaskedValue).toString();
			}
		}

		return psCommand;
	}


	/**
	 * Pushes the sent Message to the task activation log and the AdminConsole Events.
	 * @param psMessage The message to log.
	 * @param piLogLevel The logging level of the message in the task activation log.
	 * @param piEventType The event type this message should be reported as (4 for information, 3 for failure).
	 */
	private final void sendLogging(String psMessage, int piLogLevel, short piEventType) {
		String			s				= psMessage;
		TWGManagedObject	mo				= null;

		if (s.equals("") == false) {
			// Only status lines for !SETENV are masked, since they carry parameter values.
			if (s.startsWith("Processing command: !SETENV")) s	= handlePasswordBlocking(s);

			// The activation log is written only when an activation was found; the event is sent
			// either way.
			if (bGotActivation) {
				ta.logMessage(s, piLogLevel, lmo.getMO());
			}

			LongValueSet	evt	= null;

			if (lmo == null)
				mo = TWGManagedObject.getManagedObjectByID((int)runningTaskData.getMoid());
			else
				mo = lmo.getMO();

			RDMServer.sendEvent(s, runningTaskData.getMoid(), piEventType, evt, runningTaskData.getTaskId(), mo);

			s	= null;
			evt	= null;
		}
	}


	/**
	 * Sets The output object for IPC Commands.
	 * @param poCommand The LM command object containing the data for RDagent.
	 * @param poObject The Object for saving in the Command Vector as the Output Value from the Command.
	 * @return The Success of the Method.
	 */
	private final boolean setCommandOutputParameter(Command poCommand, Object poObject) {
		boolean    bAddObject			= false;

		try {
			poCommand.AddObjectAsOutputParm(poObject);
			bAddObject					= true;

		} catch (NotSerializableException e) {
			RdmDebug.error("NotSerializableException " + e.getMessage());
		}

		return bAddObject;
	}


	/**
	 * Sets The input object for IPC Commands.
	 * @param poCommand The LM command object containing the data for RDagent.
	 * @param poObject The Object for saving in the Command Vector as the Input Value from the Command.
	 * @return The Success of the Method.
	 */
	private final boolean setCommandInputParameter(Command poCommand, Object poObject) {
		boolean			added			= false;

		try {
			poCommand.AddObjectAsInputParm(poObject);
			added						= true;

		} catch (NotSerializableException e) {
			RdmDebug.error("NotSerializableException " + e.getMessage());
		}

		return added;
	}

	/**
	 * Thread entry point. Handles the message received from the D-Server (client logging, request for work)
	 *   or the continuation of a task for a system, and sends the reply with the next command back to the D-Server.
	 */
	public void run(){
		if (TWGRas.isTraceRDM) RdmDebug.entry("TaskHandler.run()");

		// A duplicate request found in the constructor gets only the return code, with no output
		// envelope and no command.
		if (proceed2NextCommand == false) {
			iReturnCode		= 8208L;
			command.SetReturnCode(iReturnCode);

			try {
				if (TWGRas.isTraceRDM) RdmDebug.debug("Skip by sending Return OK Command to D-Server.");

				RDMServer.getServiceNode().SendPostponedReply(command);

				if (TWGRas.isTraceRDM) RdmDebug.debug("TIMESTAMP COMMAND RETURNED TO DSERVER:" + System.currentTimeMillis());

			} catch (ServiceNodeClosedException snce) {
				RdmDebug.error("ServiceNodeClosedException: " + snce.getMessage());

			} catch (ServiceNodeException sne) {
				RdmDebug.error("ServiceNodeException: " + sne.getMessage());
			}

		} else {


			try {
				if (object instanceof ClientLoggingMsg) {
					if (TWGRas.isTraceRDM) RdmDebug.debug("TaskHandler.run.ClientLoggingMsg");

					// Logging messages get no work reply; only the return code is sent back below.
					bIsCommand			= false;

					ArrayList				arrlResults;
					arrlResults										= queryTheDatabase("SELECT * FROM RunningTask WHERE systemId='" +
																						formatSqlText(sMAC)		+ "' ORDER BY entryId", 
																						"com.ibm.rdm.template.base.RunningTaskData");

					if (arrlResults != null && !arrlResults.isEmpty()) {
						runningTaskData								= (RunningTaskData)arrlResults.get(arrlResults.size() - 1);

						ClientLoggingMsg		clm					= (ClientLoggingMsg)object;
						String			sStatusMsg				= clm.getStatusMsg();

						if (sStatusMsg != null && !sStatusMsg.equals("") && !sStatusMsg.equals("\"") && !sStatusMsg.equals("\"\"")) {
							sStatusMsg								= sStatusMsg.trim();
							
							if (getDirectorLogging() == true) sendLogging(sStatusMsg, 300, (short) 4);
							else RdmDebug.error("Could not retrieve client activation object for logging.");

						} else RdmDebug.error("Client Logging Message is null or blank");

					} else RdmDebug.error("Could not retrieve client data from the RDM Database.");

					command.SetReturnCode(8208L);
    				RDMServer.getServiceNode().SendPostponedReply(command);

				} else if (object instanceof RequestWorkMsg) {
					if (TWGRas.isTraceRDM) RdmDebug.debug("TaskHandler.run.RdmRequestForWork");

					requestWork = (RequestWorkMsg)object;

					if (bIsInvalidSystem == false) {
						if (systemExists(sUUID, sMAC)) {
							if (systemIsScheduled(lMoid)) {
								// A client-reported error ("E" flag) fails the task and shuts the
								// system down instead of sending the next command.
								if (sRFWError.equalsIgnoreCase("E")) {
									processTaskError(sRFWStatus);
									sData			= "!SHUTDOWN";

								} else {
									runningTaskData.setDsHttpPort(dsPort);
									runningTaskData.setDsIp(dsIPAddress);
									runningTaskData.setDsName(sDsName);
									updateSystem(false);

									// Saves the status message that was sent previously from the client.
									sendLogging(sRFWStatus, 100, (short) 4);

									if (sysMsgHeader.getDType() == 4) {
										// A boot type of "0" means none is set yet, so the command
										// list runs first; a BOOTTYPE line in it can set one. The
										// reply is the boot type.
										if ("0".equals(runningTaskData.getBootType())) 
											processCommandList();
											
										RDMServer.setStatusIcon("rdmStatus.waiting", lvsMoid, false);

										if (bGotActivation) {
											if (lmo.getClientTaskStatus() != 1) {
												ltc.setClientTaskStatus(lmo, 1);
											}

											if (RDMServer.addTimeout(runningTaskData.getToid(),
																	 runningTaskData.getMoid(),
																	 runningTaskData.getActivationId(),
																	 runningTaskData.getTimeout(),
																	 runningTaskData.getDsName(),
																	 false)) {

												if (TWGRas.isTraceRDM) RdmDebug.debug("Timeout added for:" + runningTaskData.getMoid());

											} else {
												RdmDebug.debug("Could not add timeout for:" + runningTaskData.getMoid());
											}
										}

										sData = runningTaskData.getBootType();

									} else {
										sData = processCommandList();
									}
								}

							} else if (bTaskInUse) {
								if (TWGRas.isTraceRDM) RdmDebug.debug("This system already has a TaskHandler object processing a command.");

								sData	= "!SHUTDOWN";

							} else {
								if (TWGRas.isTraceRDM) RdmDebug.debug("**** No job scheduled, BOOTLOCAL");

								sData	= "!BOOTLOCAL";
							}

						} else {
							if (TWGRas.isTraceRDM) RdmDebug.debug("Scanning new systems is:OFF");
						}

					} else {
						if (TWGRas.isTraceRDM) RdmDebug.debug("No MAC and no UUID. RDM cannot work with this system!");

						processTaskError(rdmResourceBundle.getMessage("RDMSYS035E"));
						sData	= "!SHUTDOWN";
					}

				} else if (object instanceof Long) {
					if (TWGRas.isTraceRDM) RdmDebug.debug("TaskHandler.run.Long");

					lMoid		= ((Long)object).longValue();

					if (systemIsScheduled(lMoid)) {
						String	sPreCommand = processCommandList();

						if (TWGRas.isTraceRDM) RdmDebug.debug("sPreCommand in instanceof Long = " + sPreCommand);

						if (sPreCommand.equalsIgnoreCase(rdmResourceBundle.getMessage("RDMSYS008E"))) {
							processTaskError(rdmResourceBundle.getMessage("RDMSYS008E"));
							RdmDebug.error("NO COMMAND LIST");
						}

					} else {
						if (TWGRas.isTraceRDM) RdmDebug.debug("System not in RunningTask Table");
					}

				} else {
					RdmDebug.error("Unknown Message received from DServer");
				}

				// Releases the row (inUse 0) so the next request from this system can claim it.
				// This is skipped while another handler still holds it.
				if (bTaskInUse == false)
					if (runningTaskData != null) {
						runningTaskData.setInUse(0);
						updateSystem(false);
					}


				if ((object instanceof ClientLoggingMsg) == false) {
					if (lvsMoid.Length() == 0) {
						if (lMoid > 0) {
							lvsMoid.InsertValue(lMoid);

						} else if (runningTaskData != null) { 
							if (runningTaskData.getMoid() > 0)
								lvsMoid.InsertValue(runningTaskData.getMoid());
						}
					}

					RDMServer.setStatusIcon("rdmStatus.connected", lvsMoid, false);
				}

				if (bIsCommand) {
					int		iOpCode			= 0;
					SysMsgBody	mb				= null;

					// sData keeps its initial "" when no branch produced a reply, e.g. an unknown
					// system with scanning off. An error reply with !SHUTDOWN is then sent.
					if (sData != "") {
						iDataLen	= sData.length() + 1;
						mb			= new ClientPerformWorkMsg(iDataLen, sData);

					} else {
	 					StringBuffer	sb	= new StringBuffer();

						sb.append("!SHUTDOWN").append(" ").append("$Error: This system's subnet is not managed by an RDM Deployment Server.$");
						sData	= sb.toString();
						sb		= null;
						iDataLen	= sData.length() + 1;
						mb			= new ClientDefaultErrorHandlingMsg(iDataLen, sData);

						if (TWGRas.isTraceRDM) RdmDebug.error("ERROR: This system's subnet is not managed by an RDM Deployment Server.");
					}

					iOpCode			= 8;
					// The message length is a fixed 52 plus iDataLen, and iDataLen is one more
					// than the text length. "!SHUTDOWN" (9 characters) gives 10 and 62.
					sysMsgHeader.setMsgLen(52 + iDataLen);
					sysMsgHeader.setOpcode(iOpCode);

					iReturnCode     = 8208L;
					command.SetReturnCode(iReturnCode);

					dsMsgEnvelope.setSysHeader(sysMsgHeader);
					dsMsgEnvelope.setSysBody(mb);

					mb = null;

					// If the envelope cannot be added as output, no reply is sent at all.
					if (setCommandOutputParameter(command, dsMsgEnvelope)) {
						try {
							if (TWGRas.isTraceRDM) RdmDebug.debug("Sending Command to System: " + sData);

							RDMServer.getServiceNode().SendPostponedReply(command);

							if (TWGRas.isTraceRDM) RdmDebug.debug("TIMESTAMP COMMAND RETURNED TO DSERVER:" + System.currentTimeMillis());

						} catch (ServiceNodeClosedException snce) {
							RdmDebug.error("ServiceNodeClosedException: " + snce.getMessage());

						} catch (ServiceNodeException sne) {
							RdmDebug.error("ServiceNodeException: " + sne.getMessage());
						}
					}
				}

			} catch (Exception e) {
				// Any failure, including an invalid UUID rejected by parse(), still answers a
				// waiting system with !SHUTDOWN.
				RdmDebug.error("TaskHandler.run() - exception caught", e);

				if (bIsCommand) {
					int           iOpCode			= 0;
					ClientPerformWorkMsg  cpwm		= null;

					sData = "!SHUTDOWN"; 
					iDataLen = sData.length() + 1;
					cpwm		= new ClientPerformWorkMsg(iDataLen, sData);

					iOpCode			= 8;
					sysMsgHeader.setMsgLen(52 + iDataLen);
					sysMsgHeader.setOpcode(iOpCode);

					iReturnCode			= 8208L;
					command.SetReturnCode(iReturnCode);

					dsMsgEnvelope.setSysHeader(sysMsgHeader);
					dsMsgEnvelope.setSysBody(cpwm);
					cpwm = null;

					if (setCommandOutputParameter(command, dsMsgEnvelope)) {
						try {
							if (TWGRas.isTraceRDM) RdmDebug.debug("Sending Command to System: " + sData);

							RDMServer.getServiceNode().SendPostponedReply(command);

							if (TWGRas.isTraceRDM) RdmDebug.debug("TIMESTAMP COMMAND RETURNED TO DSERVER:" + System.currentTimeMillis());

						} catch (ServiceNodeClosedException snce) {
							RdmDebug.error("ServiceNodeClosedException: " + snce.getMessage());

						} catch (ServiceNodeException sne) {
							RdmDebug.error("ServiceNodeException: " + sne.getMessage());
						}
					}
				}

			} // END OF CATCH (Exception)
		}

		if (TWGRas.isTraceRDM) RdmDebug.exit("TaskHandler.run()");
	}


	/**
	 * Handles the processing of the qualification of a failure of the client.  If a client qualified, then it continues to move forward with completing the request.
	 * @param psTaskId The Task ID of the work to be done for use in the error report.
	 * @see #invokeQualification(long)
	 */
	private final void processFailedClients(String psTaskId) {
		if (TWGRas.isTraceRDM) RdmDebug.entry("TaskHandler.processFailedClients()");

		LongValueSet			lvs			= new LongValueSet();
		int						ii			= 0;
		String[]				sErrMsg		= null;
		Long					lClientId	= null;

		if( (arrlErrorlClientIds != null) && !arrlErrorlClientIds.isEmpty() ) {
			for (ii = 0; ii < arrlErrorlClientIds.size(); ii++) {

				TWGLocalManagedObject lmo	= this.lmo;

				// Each failed client id is marked on this handler's own managed object.
				ltc.setClientTaskStatus(lmo, 3);

				lClientId							= (Long)arrlErrorlClientIds.get(ii);
				sErrMsg								= (String[])arrlErrorMessages.get(ii);

				for (int ix = 0; ix < sErrMsg.length; ix++) {
					ta.logMessage(sErrMsg[ix], 0, this.lmo.getMO());

					RDMServer.sendEvent(sErrMsg[ix],
										lClientId,
										(short) 3,
										null,
										psTaskId,
										null);
				}

				lvs.InsertValue(lClientId);
			}
		}

		// Update the status icons of the failed clients
		if (lvs != null && lvs.Length() > 0) {
			RDMServer.setStatusIcon("rdmStatus.starting", lvs, false);
			RDMServer.setStatusIcon("rdmStatus.error",    lvs, true);
		}

		if (TWGRas.isTraceRDM) RdmDebug.exit("TaskHandler.processFailedClients()");
	}


	/**
	 * Sets up the machine information to prepare for processing.  Also sets up the invoke qualification method.
	 * This returns a JobConfiguration object that represents all of the systems that have passed and failed the qualification for the task.
	 * @param plToid The LM Database identifier for the task identifer.
	 * @return The JobConfiguration object that has the qualification values for each system that works.
	 * @see #invokeValidation(JobConfiguration, long)
	 */
	private final JobConfiguration invokeQualification(long plToid) {

		if (TWGRas.isTraceRDM) RdmDebug.entry("TaskHandler.invokeQualification()");

		Long				lId;
		long[]				llMoids		= null;

		if (arrllClientIds != null && !arrllClientIds.isEmpty()) {
			llMoids						= new long[arrllClientIds.size()];

			for (int ii = 0; ii < arrllClientIds.size(); ii++) {
				lId						= (Long)arrllClientIds.get(ii);
				llMoids[ii]				= lId.longValue();
			}
		}

		JobConfiguration				config		= null;
		config											= new JobConfiguration();

		TemplateQualifier				tq			= new TemplateQualifier();

		tq.setToid(plToid);

		ArrayList						arrlCM		= null;
		ClientMachine					cm			= null;

		try {
			tq.qualifyClients(llMoids, config);
			tq.getTaskData(config);
			arrlCM		= config.getClientMachines();

			if (arrlCM != null && arrlCM.isEmpty() == false) {
				for (int ii = 0; ii < arrlCM.size(); ii++) {
					cm					= (ClientMachine)arrlCM.get(ii);

					// arrlCM and arrllClientIds are kept parallel. addToErrorArray removes the id
					// at the same index, and ii is stepped back so the element that shifted into
					// ii is checked.
					if (config.getRunOnConfiguredSystems() && !cm.getConfiguredBefore()) {
						if (TWGRas.isTraceRDM) RdmDebug.debug("Not running on non-configured systems");

						String[]				s			= new String[1];
						s[0]								= rdmResourceBundle.getMessage("RDMSYS028E");

						addToErrorArray(ii, s);
						cm									= null;
						cm									= (ClientMachine)arrlCM.remove(ii);
						ii									= ii - 1;

					} else if (cm.isPassed() == false) {
						boolean			bShouldIgnore		= false;

						// Failure is ignored if the subtask script, the task, or this client's
						// parameter 2000003 set to "1" says so.
						bShouldIgnore						= bScriptIgnoreQFailure;

						if (bShouldIgnore == false) bShouldIgnore	= config.getTaskIgnoreQFailure();

						if (TWGRas.isTraceRDM) RdmDebug.debug("Failed Qualification and ignore failures is set to:" + bShouldIgnore);

						if (bShouldIgnore == false) {
							if (cm.getParameter(2000003).compareToIgnoreCase("1") == 0) bShouldIgnore = true;

							if (TWGRas.isTraceRDM) RdmDebug.debug("Ignore Qualification was false, but it could have been changed.  Now it is:" + bShouldIgnore);
						}
						
						if (bShouldIgnore == false) {
							String[]								sErrMsgs	= null;
							String									sMsg		= null;
							ArrayList								arrlMsgs	= new ArrayList();
							ArrayList								arrErr		= cm.getErrorObjects();

							for (int ix = 0; ix < arrErr.size(); ix++) {
								sMsg										= ((ErrorMessage)arrErr.get(ix)).getMessage();

								String		sDue						= ((ErrorMessage)arrErr.get(ix)).getTask();

								sErrMsgs									= RdmUtil.removeHTMLTags(sMsg);

								if (TWGRas.isTraceRDM) RdmDebug.debug("Still failed and not running this task");

								arrlMsgs.add(sDue + ": " + rdmResourceBundle.getMessage("RDMSYS005E"));

								for (int iy = 0; iy < sErrMsgs.length; iy++) {
									arrlMsgs.add(sDue + ": " + sErrMsgs[iy]);
								}

								sErrMsgs									= null;
							}

							String[]		sErrMsg				= new String[arrlMsgs.size()];
							arrlMsgs.toArray(sErrMsg);
							arrlMsgs			= null;

							addToErrorArray(ii, sErrMsg);
							cm									= null;
							cm									= (ClientMachine)arrlCM.remove(ii);
							ii									= ii - 1;
						}

						if (bShouldIgnore) {
							if (TWGRas.isTraceRDM) RdmDebug.debug("Qualification Failed, but ignore failures has been selected");

							ta.logMessage(rdmResourceBundle.getMessage("RDMSYS002W"), 0, lmo.getMO());

							ArrayList								arrErr		= cm.getErrorObjects();
							String									sMsg		= null;
							String[]								sErrMsgs	= null;
							
							for (int ix = 0; ix < arrErr.size(); ix++) {
								sMsg										= ((ErrorMessage)arrErr.get(ix)).getMessage();

								String									sDue		= ((ErrorMessage)arrErr.get(ix)).getTask();

								sErrMsgs									= RdmUtil.removeHTMLTags(sMsg);

								for (int iy = 0; iy < sErrMsgs.length; iy++) {
									ta.logMessage(sErrMsgs[iy], 0, lmo.getMO());
								}

								ta.logMessage("--", 0, lmo.getMO());
							}
						}
					}
				}
			}

		} catch (StcFatalException e) {
			RdmDebug.error("StcFatalException " + e.getMessage());

			// A fatal qualification error moves every remaining client id to the error list with
			// RDMSYS005E.
			while (!arrllClientIds.isEmpty()) {
				String[]				s			= new String[1];
				s[0]								= rdmResourceBundle.getMessage("RDMSYS005E");

				addToErrorArray(0, s);
			}

			arrlCM									= null;
		}

		if (arrlCM != null && arrlCM.isEmpty() == false && arrlCM.size() >= 1) config.setClientMachines(arrlCM);
		else config.setClientMachines(new ArrayList());


		if (TWGRas.isTraceRDM) RdmDebug.exit("TaskHandler.invokeQualification()");

		return config;
	}


	/**
	 * Handles the validation to determine if a client has a validation failure to avoid problems.
	 * Since the system must have passed the qualification to reach this point, there should be no reason as to why the system did not also validate.
	 * @param poConfig The JobConfiguration object from the is created from processing the qualification.
	 * @param plTemplate The template identifier used to find the validation driver.
	 * @see #invokeQualification(long)
	 */
	private final void invokeValidation(JobConfiguration poConfig, long plTemplate) {
		if (TWGRas.isTraceRDM) RdmDebug.entry("TaskHandler.invokeValidation()");

		JobConfiguration							config		= poConfig;
		TaskValidationBase						validator	= this.getValidationDriver(plTemplate);

		if (validator != null) {
			validator.setIsRunningOnServer(true);

			// validate clients and save results to the configuration
			validator.validateClients(config);
		}

		ArrayList		arrlCM		= config.getClientMachines();

		if (arrlCM != null && !arrlCM.isEmpty()) {
			ArrayList	arrlErr;
			ClientMachine						clM;
			String[]							sErrMsg		= null;

			for (int iii = 0; iii < arrlCM.size(); iii++) {
				clM		= (ClientMachine)arrlCM.get(iii);

				arrlErr	= clM.getErrorObjects();

				if (!arrlErr.isEmpty()) {
					// The first message is the RDMSYS029E header, followed by "task: message" for
					// each validation error.
					sErrMsg				= new String[((arrlErr.size()) + 1)];
					sErrMsg[0]			= rdmResourceBundle.getMessage("RDMSYS029E");

					for (int ii = 0; ii < arrlErr.size(); ii++) {
						ErrorMessage em =(ErrorMessage)arrlErr.get(ii);
						sErrMsg[ii + 1]	= em.getTask() + ": " + em.getMessage();
					}

					boolean								bShouldIgnore	= false;

					bShouldIgnore						= bScriptIgnoreQFailure;

					if (bShouldIgnore == false) bShouldIgnore = config.getTaskIgnoreQFailure();

					if (bShouldIgnore == false) {
						if (clM.getParameter(2000003).compareToIgnoreCase("1") == 0) bShouldIgnore	= true;
					}
					
					if (bShouldIgnore) {
						ta.logMessage(rdmResourceBundle.getMessage("RDMSYS003W"), 0, lmo.getMO());
						
						for (int ix = 0; ix < sErrMsg.length; ix++) {
							ta.logMessage(sErrMsg[ix], 0, lmo.getMO());
						}

						ta.logMessage("--", 0, lmo.getMO());

					} else {
						// As in invokeQualification, the id is removed at the same index and iii
						// is stepped back.
						addToErrorArray(iii, sErrMsg);
						clM									= null;
						clM									= (ClientMachine)arrlCM.remove(iii);
						iii									= iii - 1;

						sErrMsg		= null;
					}

					sErrMsg		= null;
				}

				sErrMsg		= null;
				arrlErr		= null;
			}
		}

		if (arrlCM != null && arrlCM.isEmpty() == false && arrlCM.size() >= 1) config.setClientMachines(arrlCM);
		else config.setClientMachines(new ArrayList());


		RunDbAction		run		= new RunDbAction();
		// Qualification and validation results for the remaining clients are saved to the database
		// here.
		config.saveClientMachineDataToDb(run);

		run.closeConnection();
		run						= null;

		if (TWGRas.isTraceRDM) RdmDebug.exit("TaskHandler.invokeValidation()");
	}


	/**
	 * Moves a client from the client array to the errored array when qualification or validation fails.
	 * @param piPosition The position to remove from the client array.
	 * @param psBuffer The error messages for the machine that failed qualification or validation.
	 */
	private final void addToErrorArray(int piPosition, String[] psBuffer) {
		if (TWGRas.isTraceRDM) RdmDebug.entry("WakeClients.addToErrorArray()");

			try {
				// Keeps the id and message lists the same length: if the index is out of range,
				// remove throws first and neither list changes.
				arrlErrorlClientIds.add(arrllClientIds.remove(piPosition));
				arrlErrorMessages.add(psBuffer);

			} catch (IndexOutOfBoundsException iobe) {
				RdmDebug.error(iobe);
			}

		if (TWGRas.isTraceRDM) RdmDebug.exit("WakeClients.addToErrorArray()");
	}


	/**
	 * Resets every field to its default. Both constructors call this first.
	 */
	private final void initFields() {
		clLineReader		= new CommandListLineReader();
		rdmResourceBundle = (RDMResourceBundle)ResourceBundle.getBundle("com.ibm.rdm.template.base.nls.BaseNLS");
		lvsMoid				= new LongValueSet();
		runningTaskData		= null;
		iReturnCode			= 8194L;
		dsMsgEnvelope		= null;
		// Set to false only for duplicate requests detected in the Command constructor.
		proceed2NextCommand = true;
		requestWork			= null;
		lmo					= null;
		sysMsgHeader		= null;
		bIsInvalidSystem	= false;
		bShutdownAndWake	= false;
		ltc					= null;
		bGotActivation		= false;
		iCommandListPosition= -1;
		bEndingTask			= false;
		ta					= null;
		dsHeader			= null;
		bTaskInUse			= false;
		// True only for the Command constructor, the only case where run() sends a work reply.
		bIsCommand			= true;
		sSystemMask			= null;
		dsIPAddress			= "0";
		sRFWStatus			= "";
		sRFWError			= "";
		sSystemIp			= null;
		bProcess			= true;
		command				= null;
		sDsName				= "0";
		sUUID				= null;
		object				= null;
		sMAC				= null;
		sData				= "";
		iDataLen			= -1;
		dsPort				= -1;
		lMoid				= 0l;
		arrllClientIds		= new ArrayList();
		arrlErrorlClientIds	= new ArrayList();
		arrlErrorMessages	= new ArrayList();
		bScriptIgnoreQFailure = false;
	}


	/**
	  * Constructor to accept Objects for events that are system commands.
	  *
	  * @param poCommand The LDM Command object.
	  */
	public TaskHandler(Command poCommand) {
		initFields();
		if (TWGRas.isTraceRDM) RdmDebug.entry("TaskHandler.TaskHandler(Command)");

		command						= poCommand;
		// A null here, which getCommandInputParameter returns on a deserialization error, makes
		// the following dereferences throw out of the constructor.
		dsMsgEnvelope				= (DsMsgEnvelope)getCommandInputParameter(command, 0);

		sysMsgHeader				= dsMsgEnvelope.getSysHeader();
		dsHeader					= dsMsgEnvelope.getDsHeader();
		dsIPAddress					= dsHeader.getDsIpAddress();
		dsPort						= dsHeader.getHttpPort();
		sDsName						= dsMsgEnvelope.getDsHeader().getDsHostname();
		sSystemIp					= sysMsgHeader.getClientIpAddress();
		sSystemMask					= sysMsgHeader.getClientSubnetMask();
		sMAC						= sysMsgHeader.getClientMacAddress();
		sUUID						= sysMsgHeader.getClientUUID();

		if (TWGRas.isTraceRDM) RdmDebug.debug("Mac=" + sMAC + " UUID=" + sUUID);

// Change this unvalid UUID to a valid UUID. FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF
		if (sUUID == null ||
			sUUID.equalsIgnoreCase("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF") == true ||
			sUUID.equalsIgnoreCase("00000000000000000000000000000000") == true) {
			// The mac address could be valid or "000000","0000000000" or "00000000000000000000"  
			// In the latter case, we need to set "bIsInvalidSystem = true " otherwise we could pass MAC addresses with a length < 12.
			if (sMAC != null &&
				sMAC.startsWith("00000000000") == false) {

				// A 12-digit MAC behind 20 zeros gives 32 hex digits, the 16 bytes systemExists
				// parses. A MAC starting with 11 zeros is treated as absent.
				sUUID	= new StringBuffer("00000000000000000000").append(sMAC).toString();

			} else {
				// The mac AND uuid are not valid -> this RDM cannot work with this system!
				bIsInvalidSystem	= true;
			}
		}

		if (TWGRas.isTraceRDM) RdmDebug.debug("Mac=" + sMAC + " UUID=" + sUUID);

		// The RunningTask lookup below uses the raw MAC from the header, not the field.
		String			sMAC			= sysMsgHeader.getClientMacAddress();
		String			sTmp			= String.valueOf(sysMsgHeader.getXid());
		int				lPreviousXID	= 0;
		String			sSql			= null;
		ArrayList		arrlResults		= null;

		sSql 						    =  "SELECT * FROM RunningTask WHERE systemId='" + formatSqlText(sMAC) + "' ORDER BY entryId";
		arrlResults					    = queryTheDatabase(sSql, "com.ibm.rdm.template.base.RunningTaskData");
    
		runningTaskData					= null;
    
		// A request with the same xid as the previous one is a duplicate and is skipped
		if (!arrlResults.isEmpty()) {
			runningTaskData			    = (RunningTaskData)arrlResults.get(arrlResults.size()-1);
			String		tmpadd		= runningTaskData.getAdd1();
			// add1 holds the xid of the last request handled for this MAC. A non-numeric add1 or
			// xid makes Integer.parseInt throw out of the constructor.
			int			lycid		= Integer.parseInt(sTmp);

			lPreviousXID		    = 0;

			if (tmpadd != null) lPreviousXID = Integer.parseInt(tmpadd);

			// A resend with the same non-zero xid (e.g. 41 after 41) is answered in run() with a
			// bare return code and no work. A new xid (42) is stored in add1 and processed.
			if (lPreviousXID != 0 && lPreviousXID == lycid) {
				proceed2NextCommand		= false;
				RdmDebug.debug("[Trap in TaskHandler] Ignore duplicate request from client: " + sMAC);
			} else {
				sSql	= "UPDATE RunningTask SET add1=" +
						  sTmp								+ " WHERE systemId='" +
						  formatSqlText(sMAC)				+ '\'';

				updateTheDatabase(sSql);
				proceed2NextCommand		= true;
			}
    	}

		// The source type is always the service node; the xid is preserved in the srcxid field.
      	sysMsgHeader.setDType(sysMsgHeader.getSType());
      	// This must follow the DType assignment, which copies the incoming SType before it is
      	// overwritten.
      	sysMsgHeader.setSType(1);

		// The incoming xid must be copied into SrcXid before the xid is overwritten.
		sysMsgHeader.setSrcXid(sysMsgHeader.getXid());
		sysMsgHeader.setXid(888);

		object						= dsMsgEnvelope.getSysBody();

		if (object instanceof RequestWorkMsg) {
			RequestWorkMsg		rwm	= (RequestWorkMsg)object;
			sRFWStatus				= rwm.getStatusMsg();

			RdmDebug.debug("Received Status Message: " + sRFWStatus);
		}

		if (sRFWStatus != null && !sRFWStatus.equals("")) {
			sRFWStatus				= sRFWStatus.trim();

			if (sRFWStatus.startsWith("\"")) {
				// A status fully wrapped in quotes has them removed. A lone quote, a pair of
				// quotes with nothing between, or an unmatched opening quote is prefixed with the
				// RDMSYS044E text instead.
				if (sRFWStatus.endsWith("\"") && !sRFWStatus.equals("\"\"") && !sRFWStatus.equals("\"")) {
					sRFWStatus		= sRFWStatus.substring(1, sRFWStatus.length()-1);

				} else {
					sRFWStatus		= rdmResourceBundle.getMessage("RDMSYS044E") + sRFWStatus;
					sRFWError		= "E";
				}
			}

			// The tenth character (index 9) is the error flag, and run() treats "E" as a
			// client-reported error. Statuses shorter than 10 characters are prefixed with
			// RDMSYS044E and flagged "E".
			if (sRFWStatus.length() >= 10) {
				sRFWError			= sRFWStatus.substring(9,10);

			} else {
				sRFWStatus			= rdmResourceBundle.getMessage("RDMSYS044E") + sRFWStatus;
				sRFWError			= "E";
			}
		}

		if (TWGRas.isTraceRDM) RdmDebug.exit("TaskHandler.TaskHandler(Command)");
	}


	/**
	  * Constructor to accept Objects for events that are not system commands.
	  *
	  * @param poObject The Object Payload from the Event.
	  */
	public TaskHandler(Object poObject, TWGTaskActivation pta, TWGLocalTaskClients pltc, TWGLocalManagedObject plmo) {
		initFields();
		if (TWGRas.isTraceRDM) RdmDebug.entry("TaskHandler.TaskHandler(Object)");

		object			= poObject;
		ta				= pta;
		ltc				= pltc;
		lmo				= plmo;
		bIsCommand		= false;
		// The caller supplies the activation, so no lookup is needed before logging.
		bGotActivation	= true;

		if (TWGRas.isTraceRDM) RdmDebug.exit("TaskHandler.TaskHandler(Object)");
	}
}
