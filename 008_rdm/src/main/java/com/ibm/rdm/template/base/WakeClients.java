package com.ibm.rdm.template.base;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbColumnReturnSingleLong;
import com.ibm.rdm.base.DbColumnReturnSingleString;
import com.ibm.rdm.base.GetNextTableKey;
import com.ibm.rdm.base.RunDbAction;
import com.ibm.rdm.template.qualification.TemplateQualifier;
import com.ibm.rdm.template.stc.ClientMachine;
import com.ibm.rdm.template.stc.ErrorMessage;
import com.ibm.rdm.template.stc.StcFatalException;
import com.ibm.rdm.template.validation.TaskValidationBase;
import com.ibm.sysmgt.platform.Platform;
import com.tivoli.twg.engine.InvalidObjectIDException;
import com.tivoli.twg.engine.TWGLocalManagedObject;
import com.tivoli.twg.engine.TWGLocalTaskClients;
import com.tivoli.twg.engine.TWGManagedObject;
import com.tivoli.twg.engine.TWGNativeManagedObject;
import com.tivoli.twg.engine.TWGPersistentObject;
import com.tivoli.twg.engine.TWGTaskActivation;
import com.tivoli.twg.libs.LongValueSet;
import com.tivoli.twg.log.TWGRas;

import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

public class WakeClients extends QualificationValidationCallerBase implements Runnable, TaskCommonConstants {
	private TWGTaskActivation twgTaskActivation;
	private TWGLocalTaskClients twgLocalTaskClients;

	private ArrayList arrllClientIds;
	private ArrayList arrltwgLMOs;
	private ArrayList arrltwgMOs;
	private ArrayList arrlMacs;

	private ArrayList arrlErrorlClientIds;
	private ArrayList arrlErrortwgLMOs;
	private ArrayList arrlErrortwgMOs;
	private ArrayList arrlErrorMessages;

	private GetNextTableKey getNextTableKey;

	// activation details
	private String sTaskID;
	private String sTaskTitle;
	private long lActivationID;
	private long lToid;
	private long lTemplateId;
	private long lTimeout;

	private boolean sTaskExist;
	
	public RDMResourceBundle rdmResourceBundle;
	

	/**
	 * Copies the task id, title, activation id and task object id. The id and title are formatted
	 * for SQL, because they are inserted into statements later.
	 */
	private final void initActivation(TWGTaskActivation activation) {
		if (TWGRas.isTraceRDM) {
			RdmDebug.entry("WakeClients.initActivation()");
		}
		twgTaskActivation = activation;
		sTaskID = RdmUtil.verifyFormatSqlString(twgTaskActivation.getTask().getID());
		sTaskTitle = RdmUtil.verifyFormatSqlString(twgTaskActivation.getTask().getTitle(Locale.getDefault()));
		lActivationID = twgTaskActivation.getServerActID();
		try {
			// If the object id is invalid, lToid stays 0, and the template lookup then runs for
			// toid 0.
			lToid = twgTaskActivation.getTask().ObjectID();
		}
		catch (InvalidObjectIDException e) {
			RdmDebug.error("InvalidObjectIDException " + e.getMessage());
		}

		if (TWGRas.isTraceRDM) {
			RdmDebug.exit("WakeClients.initActivation()");
		}
	}

	// reads the template id and the server wait timeout from the database
	private final void getDbValues() {
		if (TWGRas.isTraceRDM) {
			RdmDebug.entry("WakeClients.getDbValues()");
		}

		ArrayList arrlResults;
		Object objDbColumn;
		RunDbAction rdbTester = new RunDbAction();

		// select the templateId based on toid
		arrlResults = rdbTester.queryDb("SELECT templateId from taskGeneral WHERE toid = " + lToid,
				"com.ibm.rdm.base.DbColumnReturnSingleLong");
		rdbTester.closeConnection();

		// stores the returned values in the appropriate fields
		objDbColumn = null;
		if (!arrlResults.isEmpty()) {
			lTemplateId = ((DbColumnReturnSingleLong) arrlResults.get(0)).getValue();
		}
		else {
			RdmDebug.debug("ERROR: Template ID not found");
			// With no template row, run() moves every client to the error lists instead of
			// qualifying them.
			sTaskExist = false;
		}

		// select the parameter value based on the name column
		rdbTester = new RunDbAction();
		arrlResults = rdbTester.queryDb("SELECT parmValue FROM rdmSystemParms WHERE name = 'ServerWaitSystem'",
				"com.ibm.rdm.base.DbColumnReturnSingleString");
		rdbTester.closeConnection();

		// stores the returned values in the appropriate fields
		String strPath = null;
		objDbColumn = null;
		if (!arrlResults.isEmpty()) {
			strPath = ((DbColumnReturnSingleString) arrlResults.get(0)).getValue();
		}
		else {
			RdmDebug.error("ERROR: Timeout not found");
		}
		Long luTimeout = null;
		try {
			// A missing parameter leaves strPath null, and a non-numeric value throws
			// NumberFormatException. In both cases lTimeout keeps its initial 0, which is then
			// written into every RunningTask row.
			luTimeout = new Long(strPath);
		}
		catch (NumberFormatException e) {
			RdmDebug.error("NumberFormatException " + e.getMessage());
		}
		if (luTimeout != null) {
			lTimeout = luTimeout.longValue();
		}

		if (TWGRas.isTraceRDM) {
			RdmDebug.exit("WakeClients.getDbValues()");
		}
	}

	public void run() {
		if (TWGRas.isTraceRDM) {
			RdmDebug.entry("WakeClients.run()");
		}

		getAllTaskClients();

		// The checks below form a pipeline, each one removing failing clients from the active
		// lists. Every later step is guarded by a non-empty check, because a stage may have
		// emptied the lists.
		if (!arrllClientIds.isEmpty()) {
			removeIfAlreadyRunning();
		}
		JobConfiguration myJobConfiguration = new JobConfiguration();
		// If the task is missing, qualification is skipped and all clients are failed. Validation
		// and the later steps then find the lists empty.
		if (sTaskExist) {
			if (!arrllClientIds.isEmpty()) {
				invokeQualification(myJobConfiguration);
			}
		}
		else {
			removeAllClients(rdmResourceBundle.getMessage("RDMSYS042E") + sTaskTitle);
		}

		if (!arrllClientIds.isEmpty())
			invokeValidation(myJobConfiguration);

		if (!arrllClientIds.isEmpty())
			getAllMacs();

		if (!arrllClientIds.isEmpty())
			createRunEntries();

		if (!arrllClientIds.isEmpty())
			setAllClientsPending();

		if (!arrllClientIds.isEmpty())
			nmoShutdownRequest();

		// Failed clients are reported before any launch, so their status icons and log entries are
		// set first.
		if (!arrlErrorlClientIds.isEmpty()) {
			processFailedClients();
		}

		// launchClients still runs when no client is left, so the activation status is set to -1.
		launchClients();

		if (TWGRas.isTraceRDM) {
			RdmDebug.exit("WakeClients.run()");
		}
	}

	/**
	 * Checks the system parameters to see if Forced Shutdowns via the console are enabled and if they are it sends NMO
	 * shutdowns to client objects.
	 */
	private final void nmoShutdownRequest() {
		 if( TWGRas.isTraceRDM )
	      {
	         RdmDebug.entry( "WakeClients.nmoShutdownRequest()" );
	      }
		 
		 // The parameter AllowForcedShutdown must be exactly "1". The shutdown requests run on
		 // their own thread, so run() continues without waiting for them.
		 if (isForceShutdownEnabled()) {
			 ClientShutdownRequest clientShutdown = new ClientShutdownRequest(arrllClientIds, twgTaskActivation,
					 rdmResourceBundle);
			 new Thread(clientShutdown, "NMO Shutdown for:" + lActivationID).start();
		 }
		 else {
			 RdmDebug.debug("Forced Shutdown Not Enabled");
		 }
		 
		 if( TWGRas.isTraceRDM )
	      {
	         RdmDebug.exit( "WakeClients.nmoShutdownRequest()" );
	      }
	}

	private final boolean isForceShutdownEnabled() {
		if (TWGRas.isTraceRDM) {
			RdmDebug.entry("WakeClients.isForceShutdownEnabled()");
		}

		boolean isForceShutdownEnabled = false;
		ArrayList arrlResults;
		Object objDbColumn;
		RunDbAction rdbTester = new RunDbAction();

		//select the parameter value based on the name column
		arrlResults = rdbTester.queryDb(
				"SELECT parmValue FROM rdmSystemParms WHERE name = 'AllowForcedShutdown'",
				"com.ibm.rdm.base.DbColumnReturnSingleString");
		rdbTester.closeConnection();

		//stores the returned values in the appropriate fields
		String strPath = null;
		objDbColumn = null;
		if (!arrlResults.isEmpty()) {
			strPath = ((DbColumnReturnSingleString) arrlResults.get(0)).getValue();
		}
		else {
			RdmDebug.error("ERROR: ForcedShutdown not found");
		}
		if( "1".equals(strPath) ) {
			isForceShutdownEnabled = true;
		}
		
		if( TWGRas.isTraceRDM ) {
			RdmDebug.exit("WakeClients.isForceShutdownEnabled(" + isForceShutdownEnabled + ')');
		}
		
		return isForceShutdownEnabled;
	}

	/**
	 * Collects the clients of the activation, sorting them into core clients, NMO clients and unsupported clients.
	 */
	private final void getAllTaskClients() {
		if (TWGRas.isTraceRDM) {
			RdmDebug.entry("WakeClients.getAllTaskClients()");
		}

		twgLocalTaskClients = twgTaskActivation.getClients();
		Object[] arrobjClient = twgLocalTaskClients.getAllClients();

		TWGLocalManagedObject twgLMO = null;
		TWGManagedObject twgMO = null;
		long lluClientId;

		ArrayList arrltwgLMONmoAsync = new ArrayList();
		ArrayList arrltwgMONmoAsync = new ArrayList();
		ArrayList arrlNmoAsync = new ArrayList();

		for (int i = 0; i < arrobjClient.length; i++) {
			twgLMO = (TWGLocalManagedObject) arrobjClient[i];

			// Convert from Local to a full TWGManagedObject.
			twgMO = twgLMO.getMO();

			if (twgMO == null) {
				RdmDebug.error("Null TWGManagedObject ignored");
				continue;
			}

			// The persistent id of the local object becomes the client id used as moid in the
			// database.
			lluClientId = TWGPersistentObject.fromPersistID(twgLMO.getID());

			// Platform clients are used directly. Native managed objects must first pass the NMO
			// readiness check. Any other type fails immediately with RDMSYS038E.
			if (twgMO instanceof com.ibm.sysmgt.platform.Platform) {
				// Core Client
				arrllClientIds.add(new Long(lluClientId));
				arrltwgLMOs.add(twgLMO);
				arrltwgMOs.add(twgMO);
			}
			else if (twgMO instanceof TWGNativeManagedObject) {
				// Asynchronous NMO Client
				arrlNmoAsync.add(new Long(lluClientId));
				arrltwgLMONmoAsync.add(twgLMO);
				arrltwgMONmoAsync.add(twgMO);
			}
			else {
				try {
					arrlErrorlClientIds.add(new Long(lluClientId));
					arrlErrortwgLMOs.add(twgLMO);
					arrlErrortwgMOs.add(twgMO);
					String[] arrstrErrorMessage = new String[1];
					arrstrErrorMessage[0] = rdmResourceBundle.getMessage("RDMSYS038E");
					arrlErrorMessages.add(arrstrErrorMessage);
				}
				catch (IndexOutOfBoundsException e) {
					RdmDebug.error(e);
				}
				twgMO = null;
				twgLMO = null;
			}

		}

		if (arrlNmoAsync.size() > 0) {

			ArrayList arrlNmoAsyncClientsReadyForTask = RDMServer.checkMoidForNMO(arrlNmoAsync,
					arrltwgMONmoAsync, arrltwgLMONmoAsync);

			// if we have the same amount of clients as we started with then
			// we are good
			// to add them to the list of successful clients passed in.
			/*
			 * set because the size is 3* the number of NMO clients. first a long value for the clientID then and then a
			 * LMO and MO.
			 */
			if (arrlNmoAsync.size() == (arrlNmoAsyncClientsReadyForTask.size() / 3)) {
				// Each ready client takes three consecutive slots: id, local object, full object.
				// The update "i += 2, i++" advances by three, so i always lands on an id. For
				// example, two NMO clients give six entries, read at i = 0 and i = 3.
				for (int i = 0; i < arrlNmoAsyncClientsReadyForTask.size(); i += 2, i++) {
					arrllClientIds.add((Long) arrlNmoAsyncClientsReadyForTask.get(i));
					arrltwgLMOs.add((TWGLocalManagedObject) arrlNmoAsyncClientsReadyForTask.get(i + 1));
					arrltwgMOs.add((TWGManagedObject) arrlNmoAsyncClientsReadyForTask.get(i + 2));
				}
			}
			else {
				// otherwise every NMO client is added to the array of errors
				// with the following message
				// add it to the list so that we know to set the
				// status icon and put a failure message in the log.
				for (int i = 0; i < arrlNmoAsync.size(); i++) {
					try {
						arrlErrorlClientIds.add((Long) arrlNmoAsync.get(i));
						arrlErrortwgLMOs.add((TWGLocalManagedObject) arrltwgLMONmoAsync.get(i));
						arrlErrortwgMOs.add((TWGManagedObject) arrltwgMONmoAsync.get(i));
						String[] arrstrErrorMessage = new String[1];
						arrstrErrorMessage[0] = rdmResourceBundle.getMessage("RDMSYS038E");
						arrlErrorMessages.add(arrstrErrorMessage);
					}
					catch (IndexOutOfBoundsException e) {
						RdmDebug.error(e);
					}
				}
			}
		}

		if (TWGRas.isTraceRDM) {
			RdmDebug.exit("WakeClients.getAllTaskClients()");
		}
	}

	/**
	 * Sets all clients to pending after qualification and validation has run.
	 */
	private final void setAllClientsPending() {
		if (TWGRas.isTraceRDM) {
			RdmDebug.entry("WakeClients.setAllClientsPending()");
		}

		// collect the client ids whose status icons are set to starting
		LongValueSet rdminstances = new LongValueSet();
		TWGLocalManagedObject twgLMO = null;

		if (arrltwgLMOs != null && !arrltwgLMOs.isEmpty()) {
			for (int i = 0; i < arrltwgLMOs.size(); i++) {
				twgLMO = (TWGLocalManagedObject) arrltwgLMOs.get(i);
				// Status 0 is set on each client before the shared icon update. The id set is
				// built in the same order as the client list.
				twgLocalTaskClients.setClientTaskStatus(twgLMO, 0);
				rdminstances.InsertValue(((Long) arrllClientIds.get(i)).longValue());
				twgLMO = null;
			}
		}
		// Old icons are cleared before "starting" is set, so no earlier state is left on these
		// clients.
		RDMServer.clearStatusIcons(rdminstances);
		RDMServer.setStatusIcon("rdmStatus.starting", rdminstances, true);

		if (TWGRas.isTraceRDM) {
			RdmDebug.exit("WakeClients.setAllClientsPending()");
		}
	}

	/**
	 * Loops through the list of clients and removes any clients that are already running the task.
	 */
	private final void removeIfAlreadyRunning() {
		if (TWGRas.isTraceRDM) {
			RdmDebug.entry("WakeClients.removeIfAlreadyRunning()");
		}

		TWGManagedObject twgMO = null;
		if (arrltwgMOs != null && !arrltwgMOs.isEmpty()) {
			for (int i = 0; i < arrltwgMOs.size(); i++) {
				twgMO = (TWGManagedObject) arrltwgMOs.get(i);
				Long lluClientId = (Long) arrllClientIds.get(i);

				// Already being run
				if (alreadyRunningTasks(lluClientId, twgMO)) {
					String[] arrstrErrorMessage = new String[1];
					arrstrErrorMessage[0] = rdmResourceBundle.getMessage("RDMSYS021E");
					addToErrorArray(i, arrstrErrorMessage);
					// addToErrorArray removed entry i from all three parallel lists. Stepping i
					// back keeps the next client, which has shifted into slot i, from being
					// skipped.
					i--;
				}
			}
		}

		if (TWGRas.isTraceRDM) {
			RdmDebug.exit("WakeClients.removeIfAlreadyRunning()");
		}
	}

	/**
	 * Moves every client to the error list with the given message, for example because the task
	 * no longer exists.
	 */
	private final void removeAllClients(String sErrorMessage) {
		if (TWGRas.isTraceRDM) {
			RdmDebug.entry("WakeClients.removeAllClients()");
		}

		TWGManagedObject twgMO = null;
		if (arrltwgMOs != null && !arrltwgMOs.isEmpty()) {
			// The update "i--, i++" leaves i at 0 on every pass. Each addToErrorArray call removes
			// index 0, so the loop drains the list from the front and stops once the list is
			// empty.
			for (int i = 0; i < arrltwgMOs.size(); i--, i++) {
				twgMO = (TWGManagedObject) arrltwgMOs.get(i);
				Long lluClientId = (Long) arrllClientIds.get(i);

				String[] arrstrErrorMessage = new String[1];
				arrstrErrorMessage[0] = sErrorMessage;
				addToErrorArray(i, arrstrErrorMessage);
			}
		}

		if (TWGRas.isTraceRDM) {
			RdmDebug.exit("WakeClients.removeAllClients()");
		}
	}

	/**
	 * Moves the client at index i from the active lists to the error lists, along with its
	 * messages. The active lists arrllClientIds, arrltwgLMOs and arrltwgMOs are parallel and must
	 * stay the same length. The error lists arrlErrorlClientIds, arrlErrortwgLMOs, arrlErrortwgMOs
	 * and arrlErrorMessages are also parallel. An out-of-range index is only logged, and the lists
	 * are left as they were.
	 */
	private final void addToErrorArray(int i, String[] arrstrErrorMessage) {
		if (TWGRas.isTraceRDM) {
			RdmDebug.entry("WakeClients.addToErrorArray()");
		}

		try {
			arrlErrorlClientIds.add(arrllClientIds.remove(i));
			arrlErrortwgLMOs.add(arrltwgLMOs.remove(i));
			arrlErrortwgMOs.add(arrltwgMOs.remove(i));
			arrlErrorMessages.add(arrstrErrorMessage);
		}
		catch (IndexOutOfBoundsException e) {
			RdmDebug.error(e);
		}

		if (TWGRas.isTraceRDM) {
			RdmDebug.exit("WakeClients.addToErrorArray()");
		}
	}

	/**
	 * This method determines if the task is already running on the client which we are determining to migrate to.
	 */
	private final boolean alreadyRunningTasks(Long lluClientId, TWGManagedObject twgMO) {
		if (TWGRas.isTraceRDM) {
			RdmDebug.entry("WakeClients.alreadyRunningTasks()");
		}

		boolean alreadyRunningTask = false;
		com.ibm.sysmgt.platform.Platform myPlatform = null;
		ArrayList arrlMACAddrList = null;

		long clientId = lluClientId.longValue();

		if (twgMO != null) {
			if (twgMO instanceof com.ibm.sysmgt.platform.Platform) {

				myPlatform = (com.ibm.sysmgt.platform.Platform) twgMO;

				if (myPlatform != null) // Found the device...
				{
					arrlMACAddrList = new ArrayList(myPlatform.getMACAddrList());
				}
			}
		}

		if (arrlMACAddrList != null && !arrlMACAddrList.isEmpty()) {
			ArrayList arrExistingRunningTasks = null;
			RunningTaskData arrRunningTaskData = null;
			String strSql = null;

			RunDbAction rdbDeleteOld = new RunDbAction();

			for (int i = 0; i < arrlMACAddrList.size(); i++) {
				String strMac = arrlMACAddrList.get(i).toString();

				// A non-empty MAC is matched by systemId. An empty MAC falls back to matching by
				// moid.
				if (strMac != null && !strMac.equals("")) {
					strSql = "SELECT * from RunningTask WHERE systemId='" + RdmUtil.verifyFormatSqlString(strMac) + "'";
				}
				else {
					strSql = "SELECT * from RunningTask WHERE moid=" + clientId;
				}

				arrExistingRunningTasks = rdbDeleteOld.queryDb(strSql, "com.ibm.rdm.template.base.RunningTaskData", true);

				if (!arrExistingRunningTasks.isEmpty()) {

					arrRunningTaskData = (RunningTaskData) arrExistingRunningTasks.get(0);

					long lCurrent = arrRunningTaskData.getMoid();
					// A RunningTask row for this MAC that belongs to the same client means the
					// task is already running here. A row owned by a different moid is treated as
					// orphaned and deleted. Only the first matching row is examined.
					if (clientId == lCurrent) {
						alreadyRunningTask = true;
						break;
					}

					else {
						String del = null;
						del = "Delete from RunningTask WHERE systemId='" + RdmUtil.verifyFormatSqlString(strMac) + "'";
						rdbDeleteOld.updateDb(del);

					}
					if (TWGRas.isTraceRDM) {
						RdmDebug.debug("Deleting Orphaned RunningTask Entry!!!");
					}

				}

			}

			rdbDeleteOld.closeConnection();
		}

		if (TWGRas.isTraceRDM) {
			RdmDebug.exit("WakeClients.alreadyRunningTasks(" + alreadyRunningTask + ')');
		}

		return alreadyRunningTask;
	}

	/**
	 * This method will run the Qualification drive for the specified client machines.
	 */
	private final void invokeQualification(JobConfiguration myJobConfiguration) {
		if (TWGRas.isTraceRDM) {
			RdmDebug.entry("WakeClients.invokeQualification()");
		}

		// get the moIds of the clients we will run the task on
		long[] moIds = null;
		if (arrllClientIds != null && !arrllClientIds.isEmpty()) {
			moIds = new long[arrllClientIds.size()];
			for (int i = 0; i < arrllClientIds.size(); i++) {
				moIds[i] = ((Long) arrllClientIds.get(i)).longValue();
			}
		}

		// set the toid of the task so we can get attached qualifiers
		TemplateQualifier myTemplateQualifier = new TemplateQualifier();
		myTemplateQualifier.setToid(lToid);

		ArrayList arrlClientMachinesAfterQ = null;
		ClientMachine clientMachine = null;

		try {
			myTemplateQualifier.qualifyClients(moIds, myJobConfiguration);

			myTemplateQualifier.getTaskData(myJobConfiguration);

			// now we have a JobConfiguration which contains the qualified
			// clients
			arrlClientMachinesAfterQ = myJobConfiguration.getClientMachines();

			if (arrlClientMachinesAfterQ != null && !arrlClientMachinesAfterQ.isEmpty()) {
				for (int i = 0; i < arrlClientMachinesAfterQ.size(); i++) {
					clientMachine = (ClientMachine) arrlClientMachinesAfterQ.get(i);

					// See if we're only running on previously configured systems.
					if (myJobConfiguration.getRunOnConfiguredSystems() && !clientMachine.getConfiguredBefore()) {

						if (TWGRas.isTraceRDM) {
							RdmDebug.debug("Not running on non-configured systems");
						}

						String[] arrstrErrorMessage = new String[1];
						arrstrErrorMessage[0] = rdmResourceBundle.getMessage("RDMSYS028E");
						clientMachine = null;
						// This relies on the qualified machine list being in the same order as
						// arrllClientIds. The machine and the client at index i are removed
						// together, and then i steps back.
						addToErrorArray(i, arrstrErrorMessage);
						arrlClientMachinesAfterQ.remove(i);
						i--;
					}
					// See if they passed...
					else if (!clientMachine.isPassed()) {
						boolean isContinueOnFailure = myJobConfiguration.getTaskIgnoreQFailure();
						if (TWGRas.isTraceRDM) {
							RdmDebug.debug("Failed Qualification and ignore failures is set to:" +
									isContinueOnFailure);
						}

						// A system parameter could have changed midstream.
						// check for this.
						if (!isContinueOnFailure) {
							// Parameter 2000003 can turn on continue-on-failure for a single
							// client even when the task setting is off. Only the value "1" counts,
							// compared case-insensitively.
							String strContinueOnFailure = clientMachine.getParameter(2000003);
							if (strContinueOnFailure.compareToIgnoreCase("1") == 0) {
								isContinueOnFailure = true;
							}
							if (TWGRas.isTraceRDM) {
								RdmDebug.debug("Ignore Qualification was false, but it could have been changed.  Now it is:" +
										isContinueOnFailure);
							}
						}

						if (!isContinueOnFailure) {
							ArrayList arrErrors = clientMachine.getErrorObjects();
							ErrorMessage errorMessage;
							ArrayList arrInformation = new ArrayList();

							for (int k = 0; k < arrErrors.size(); k++) {

								errorMessage = (ErrorMessage) arrErrors.get(k);

								String strErrorMessage = errorMessage.getMessage();
								String strRuleName = errorMessage.getTask();

								String[] arrErrorMessage = RdmUtil.removeHTMLTags(strErrorMessage);

								if (TWGRas.isTraceRDM) {
									RdmDebug.debug("Still failed and not running this task");
								}

								arrInformation.add(strRuleName + ": " + rdmResourceBundle.getMessage("RDMSYS005E"));

								for (int j = 0; j < arrErrorMessage.length; j++) {
									arrInformation.add(strRuleName + ": " + arrErrorMessage[j]);
								}
							}

							String[] arrstrErrorMessage = new String[arrInformation.size()];
							arrInformation.toArray(arrstrErrorMessage);
							// Here the client leaves both the active lists and the qualified
							// machine list, so the two stay aligned for validation.
							addToErrorArray(i, arrstrErrorMessage);
							arrlClientMachinesAfterQ.remove(i);
							i--;
						}

						if (isContinueOnFailure) {
							if (TWGRas.isTraceRDM) {
								RdmDebug.debug("Qualification Failed, but ignore failures has been selected");
							}

							// Warning that we failed the Qualification,
							// but will still run this task on that client machine.
							twgTaskActivation.logMessage(rdmResourceBundle.getMessage("RDMSYS002W"), 0,
									(TWGManagedObject) arrltwgMOs.get(i));

							ArrayList arrErrors = clientMachine.getErrorObjects();
							ErrorMessage errorMessage;
							for (int k = 0; k < arrErrors.size(); k++) {

								errorMessage = (ErrorMessage) arrErrors.get(k);

								String strErrorMessage = errorMessage.getMessage();
								String strRuleName = errorMessage.getTask();

								String[] arrErrorMessage = RdmUtil.removeHTMLTags(strErrorMessage);

								for (int j = 0; j < arrErrorMessage.length; j++) {
									twgTaskActivation.logMessage(arrErrorMessage[j], 0,
											(TWGManagedObject) arrltwgMOs.get(i));
								}
								twgTaskActivation.logMessage("--", 0,
										(TWGManagedObject) arrltwgMOs.get(i));
							}

						}
					}
				}
			}

		}
		catch (StcFatalException e) {
			RdmDebug.error("StcFatalException " + e.getMessage());
			removeAllClients(rdmResourceBundle.getMessage("RDMSYS005E"));
			arrlClientMachinesAfterQ = null;
		}

		// used in validation.
		if (arrlClientMachinesAfterQ != null && !arrlClientMachinesAfterQ.isEmpty() && arrlClientMachinesAfterQ.size() >= 1) {
			myJobConfiguration.setClientMachines(arrlClientMachinesAfterQ);
		}
		else {
			myJobConfiguration.setClientMachines(new ArrayList());
		}

		if (TWGRas.isTraceRDM) {
			RdmDebug.exit("WakeClients.invokeQualification()");
		}
	}

	/**
	 * This method will run the validation driver for the specified set of qualified clients. It will update the client
	 * data with the information returned from validation and then, it will update the database and save the client data.
	 */
	private final void invokeValidation(JobConfiguration myJobConfiguration) {
		if (TWGRas.isTraceRDM) {
			RdmDebug.entry("WakeClients.invokeValidation()");
		}

		// call the task validation driver here!!!
		TaskValidationBase validationDriver;
		JobConfiguration myValidationJobConfiguration = myJobConfiguration;
		// Without a validation driver, the machines from qualification pass through unchanged, and
		// only their existing errors are examined.
		validationDriver = getValidationDriver(lTemplateId);
		if (validationDriver != null) {
			validationDriver.setIsRunningOnServer(true);
			validationDriver.validateClients(myValidationJobConfiguration);
		}

		// Now we need to go through the validated machines and collect their errors.
		ArrayList arrlClientMachinesAfterQ = myValidationJobConfiguration.getClientMachines();
		ClientMachine clientMachine = null;
		ArrayList arrErrors = null;
		if (arrlClientMachinesAfterQ != null && !arrlClientMachinesAfterQ.isEmpty()) {
			for (int i = 0; i < arrlClientMachinesAfterQ.size(); i++) {
				clientMachine = (ClientMachine) arrlClientMachinesAfterQ.get(i);
				arrErrors = clientMachine.getErrorObjects();

				if (!arrErrors.isEmpty()) {
					String[] arrstrErrorMessage = new String[arrErrors.size() + 1];
					arrstrErrorMessage[0] = rdmResourceBundle.getMessage("RDMSYS029E");

					ErrorMessage errorMessage;
					for (int j = 0; j < arrErrors.size(); j++) {
						errorMessage = (ErrorMessage) arrErrors.get(j);

						arrstrErrorMessage[j + 1] = errorMessage.getTask() + ": " +
								errorMessage.getMessage();
					}

					// the task or the client may be set to continue on failure
					boolean bIgnoreQFailure = myValidationJobConfiguration.getTaskIgnoreQFailure();
					if (!bIgnoreQFailure) {
						String strIgnoreQFailure = clientMachine.getParameter(2000003);
						if (strIgnoreQFailure.compareToIgnoreCase("1") == 0) {
							bIgnoreQFailure = true;
						}
					}

					// if we are told to ignore failed qualifiers then lets not
					// add these
					// to the array of failures and just run the task.
					if (bIgnoreQFailure) {
						// Warning that we failed the Validation,
						// but will still run this task on that client machine.
						twgTaskActivation.logMessage(rdmResourceBundle.getMessage("RDMSYS003W"), 0,
								(TWGManagedObject) arrltwgMOs.get(i));
						for (int n = 0; n < arrstrErrorMessage.length; n++) {
							twgTaskActivation.logMessage(arrstrErrorMessage[n], 0,
									(TWGManagedObject) arrltwgMOs.get(i));
						}
						twgTaskActivation.logMessage("--", 0,
								(TWGManagedObject) arrltwgMOs.get(i));
					}
					// if the flag for the continue on error was not turned on
					// then
					// still add it to the array of failures.
					else {
						// The validation failure moves the client to the error lists and drops its
						// machine at the same index, so later steps see only clients that passed.
						addToErrorArray(i, arrstrErrorMessage);

						// remove it from the valid machines.
						arrlClientMachinesAfterQ.remove(i);
						i--;
					}
				}

			}
		}

		// keep only the machines that remain valid
		if (arrlClientMachinesAfterQ != null && !arrlClientMachinesAfterQ.isEmpty() && arrlClientMachinesAfterQ.size() >= 1) {
			myJobConfiguration.setClientMachines(arrlClientMachinesAfterQ);
		}
		else {
			myJobConfiguration.setClientMachines(new ArrayList());
		}

		// lets re load the things that were computed in the TaskValidation back to the database.
		RunDbAction rdbValidationClientMachines = new RunDbAction();
		// The machine data is saved after the failed machines are removed, so only the remaining
		// clients are written.
		myJobConfiguration.saveClientMachineDataToDb(rdbValidationClientMachines);
		rdbValidationClientMachines.closeConnection();
		rdbValidationClientMachines = null;

		if (TWGRas.isTraceRDM) {
			RdmDebug.exit("WakeClients.invokeValidation()");
		}
	}

	/**
	 * This method does a lookup of each client that was qualified and gets the machines MAC address.
	 */
	private final void getAllMacs() {
		if (TWGRas.isTraceRDM) {
			RdmDebug.entry("WakeClients.getAllMacs()");
		}

		int iPotentialMachineId;
		ArrayList arrlMACAddrList;
		String strMac;
		Platform pPlatform;

		iPotentialMachineId = 0;
		arrlMACAddrList = null;
		strMac = null;
		pPlatform = null;

		if (arrltwgMOs != null && !arrltwgMOs.isEmpty())
			for (int i = 0; i < arrltwgMOs.size(); i++) {
				strMac = null;
				// Only Platform clients carry a MAC list. Clients accepted through the NMO path are
				// also in this list and get "NO_MAC".
				if (arrltwgMOs.get(i) instanceof Platform) {
					pPlatform = (Platform) arrltwgMOs.get(i);
					arrlMACAddrList = new ArrayList(pPlatform.getMACAddrList());
				}
				else {
					arrlMACAddrList = null;
				}
				if (arrlMACAddrList != null && !arrlMACAddrList.isEmpty()) {
					for (int j = 0; j < arrlMACAddrList.size(); j++) {
						// Entries starting with ten zeros are dropped before picking one, so an
						// all-zero MAC does not become the client's MAC. j steps back after each
						// removal so the next entry is still checked.
						if ((arrlMACAddrList.get(j).toString()).startsWith("0000000000")) {
							arrlMACAddrList.remove(j);
							j--;
						}
					}
				}
				if (arrlMACAddrList != null && !arrlMACAddrList.isEmpty()) {
					strMac = arrlMACAddrList.get(0).toString();
					if (strMac != null)
						arrlMacs.add(strMac);
					else
						arrlMacs.add("NO_MAC");
				}
				else {
					arrlMacs.add("NO_MAC");
				}
			}

		if (TWGRas.isTraceRDM) {
			RdmDebug.exit("WakeClients.getAllMacs()");
		}
	}

	/**
	 * This method will insert the new pending entries into the RunningTask table.
	 */
	private final void createRunEntries() {
		if (TWGRas.isTraceRDM) {
			RdmDebug.entry("WakeClients.createRunEntries()");
		}

		getNextTableKey = GetNextTableKey.getObject();

		long iLocID;
		long iClientId;
		String strMac;
		String strDBString;
		RunDbAction r;

		iLocID = 0;
		iClientId = 0;
		strMac = null;
		strDBString = null;
		r = null;

		if (arrllClientIds != null && !arrllClientIds.isEmpty())
			for (int i = 0; i < arrllClientIds.size(); i++) {
				// Each RunningTask row gets a fresh key from the shared key source.
				iLocID = getNextTableKey.getNextAvailableKey("RunningTask");
				iClientId = ((Long) arrllClientIds.get(i)).longValue();

				// arrlMacs is filled by getAllMacs in the same order as arrllClientIds, so index i
				// gives this client's MAC.
				strMac = (String) arrlMacs.get(i);
				r = new RunDbAction();
				// This is a reference comparison. It matches because getAllMacs adds the same
				// "NO_MAC" literal, and string literals are interned. A MAC equal in content to
				// "NO_MAC" but built some other way would take the other branch.
				if (strMac == "NO_MAC") {
					// With no usable MAC, the systemId column is written as SQL null, not as the
					// marker text.
					strDBString = "INSERT INTO RunningTask VALUES ( null," + lToid + ',' +
							iClientId + ",'" + sTaskID + "'," + lActivationID +
							",0,0,0,'0',0,'0',0,'0',0,0," + iLocID + ",0,'0'," + lTimeout +
							",'0',0,'0','0','0','0',0,0 )";

					if (TWGRas.isTraceRDM) {
						RdmDebug.debug("Used NULL database entry for MAC");
					}
				}
				else {
					strDBString = "INSERT INTO RunningTask VALUES ( '" + RdmUtil.verifyFormatSqlString(strMac) + "'," + lToid +
							',' + iClientId + ",'" + sTaskID + "'," + lActivationID +
							",0,0,0,'0',0,'0',0,'0',0,0," + iLocID + ",0,'0'," + lTimeout +
							",'0',0,'0','0','0','0',0,0 )";

					if (TWGRas.isTraceRDM) {
						RdmDebug.debug("Used MAC database entry");
					}

				}
				r.updateDb(strDBString);
				r.closeConnection();
				r = null;
			}

		if (TWGRas.isTraceRDM) {
			RdmDebug.exit("WakeClients.createRunEntries()");
		}
	}

	/**
	 * This method will process the clients that could not be migrated to.
	 */
	private final void processFailedClients() {
		if (TWGRas.isTraceRDM) {
			RdmDebug.entry("WakeClients.processFailedClients()");
		}

		LongValueSet luvCurrentFailedSetToClear = new LongValueSet();

		TWGLocalManagedObject twgLMO = null;
		TWGManagedObject twgMO = null;
		Long lluClientId;
		String[] arrstrErrMsg;
		int iNmoError;
		if (arrlErrorlClientIds != null && !arrlErrorlClientIds.isEmpty())
			for (int i = 0; i < arrlErrorlClientIds.size(); i++) {

				twgLMO = (TWGLocalManagedObject) arrlErrortwgLMOs.get(i);
				lluClientId = (Long) arrlErrorlClientIds.get(i);
				arrstrErrMsg = (String[]) arrlErrorMessages.get(i);
				twgLocalTaskClients.setClientTaskStatus(twgLMO, 3);
				iNmoError = 0;
				for (int j = 0; j < arrstrErrMsg.length; j++) {
					// A client that failed because the task was already running gets only the
					// RDMSYS021E event and log entry. Its icon is not switched to error, because
					// another run already owns that client.
					if ((arrstrErrMsg[j]).equalsIgnoreCase(rdmResourceBundle.getMessage("RDMSYS021E"))) {
						RDMServer.sendEvent("RDMSYS021E", lluClientId, (short) 3, null, sTaskID,
								(TWGManagedObject) arrlErrortwgMOs.get(i));

						twgTaskActivation.logMessage(arrstrErrMsg[j], 0,
								(TWGManagedObject) arrlErrortwgMOs.get(i));
						iNmoError = 1;
					}
				}
				// Every other failure logs and sends each message line, then marks the client so
				// its icon is set to error.
				if (iNmoError == 0) {
					for (int j = 0; j < arrstrErrMsg.length; j++) {
						twgTaskActivation.logMessage(arrstrErrMsg[j], 0,
								(TWGManagedObject) arrlErrortwgMOs.get(i));
						RDMServer.sendEvent(arrstrErrMsg[j], lluClientId, (short) 3, null, sTaskID,
								(TWGManagedObject) arrlErrortwgMOs.get(i));
					}
					luvCurrentFailedSetToClear.InsertValue(lluClientId.longValue());
				}
			}

		if (luvCurrentFailedSetToClear.Length() > 0) {
			RDMServer.clearStatusIcons(luvCurrentFailedSetToClear);
			RDMServer.setStatusIcon("rdmStatus.error", luvCurrentFailedSetToClear, true);
		}

		if (TWGRas.isTraceRDM) {
			RdmDebug.exit("WakeClients.processFailedClients()");
		}
	}

	/**
	 * Kick off all the clients that succeeded.
	 */
	private final void launchClients() {
		if (TWGRas.isTraceRDM) {
			RdmDebug.entry("WakeClients.launchClients()");
		}

		// Now we have the list of machines that we can
		// successfully wake up and run on
		Long lluClientId;
		TaskHandler p;

		if (!arrllClientIds.isEmpty()) {

			if (twgTaskActivation != null) {
				// Status 0 is set and the activation saved before any client thread starts.
				twgTaskActivation.setStatus(0);
				RDMServer.saveActivation(twgTaskActivation);
				p = null;

				for (int i = 0; i < arrllClientIds.size(); i++) {
					lluClientId = (Long) arrllClientIds.get(i);
					p = new TaskHandler(lluClientId, twgTaskActivation,
							twgLocalTaskClients,
							(TWGLocalManagedObject) arrltwgLMOs.get(i));

					// Each client gets its own TaskHandler thread, named by the MAC stored for it,
					// which may be "NO_MAC".
					new Thread(p, (String) arrlMacs.get(i)).start();
				}
			}
		}
		else {
			twgTaskActivation.setStatus(-1);
			if (TWGRas.isTraceRDM) {
				RdmDebug.debug("No Active Clients");
			}

		}

		if (TWGRas.isTraceRDM) {
			RdmDebug.exit("WakeClients.launchClients()");
		}
	}

	private final void initFields() {
		arrllClientIds = new ArrayList();
		arrltwgLMOs = new ArrayList();
		arrltwgMOs = new ArrayList();
		arrlMacs = new ArrayList();

		arrlErrorlClientIds = new ArrayList();
		arrlErrortwgLMOs = new ArrayList();
		arrlErrortwgMOs = new ArrayList();
		arrlErrorMessages = new ArrayList();

		sTaskID = null;
		sTaskTitle = null;
		lActivationID = 0;
		lToid = 0;
		lTemplateId = 0;
		lTimeout = 0;
		// This starts true and is cleared only by getDbValues when the template is not found.
		sTaskExist = true;
		
		rdmResourceBundle = (RDMResourceBundle)ResourceBundle.getBundle("com.ibm.rdm.template.base.nls.BaseNLS");
	}

	WakeClients(TWGTaskActivation activation) {
		// The lists must exist before initActivation and getDbValues run, and before run() fills
		// them.
		initFields();

		if (TWGRas.isTraceRDM) {
			RdmDebug.entry("WakeClients.WakeClients()");
		}

		initActivation(activation);
		// lToid must be set by initActivation first, because the template query uses it.
		getDbValues();

		if (TWGRas.isTraceRDM) {
			RdmDebug.exit("WakeClients.WakeClients()");
		}
	}
}
