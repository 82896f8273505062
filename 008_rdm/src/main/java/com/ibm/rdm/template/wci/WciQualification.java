/*
 * Qualifies client machines for a WCI deployment task and fills in the per-client parameters that
 * the task needs. The constructor loads the D-server list. setCriteria then reads the task's NICs
 * and the image's expected machine type from the database. startQualify runs per-client checks
 * (D-server subnet, machine type, NIC PCI devices) against that state. qualify populates
 * parameters, runs the base checks and derives computer names and per-NIC IPs. Both startQualify
 * and qualify read arrlTaskNic and sImageMachineType, so setCriteria has to succeed before either
 * is called.
 */
package com.ibm.rdm.template.wci;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbColumnReturnSingleLong;
import com.ibm.rdm.base.DbColumnReturnSingleString;
import com.ibm.rdm.base.RunDbAction;
import com.ibm.rdm.template.base.JobConfiguration;
import com.ibm.rdm.template.base.RDMDataManager;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.RdmTaskUtil;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.datacommon.DserverInfo;
import com.ibm.rdm.template.datacommon.TaskNicInfo;
import com.ibm.rdm.template.qualification.AbstractQualification;
import com.ibm.rdm.template.qualification.QualConstants;
import com.ibm.rdm.template.stc.ClientMachine;
import com.ibm.rdm.template.stc.ErrorMessage;
import com.ibm.rdm.template.stc.InvalidSqlResultException;
import com.ibm.rdm.template.stc.SqlExecutorException;
import com.ibm.rdm.template.stc.StcConstants;
import com.ibm.rdm.template.stc.StcFatalException;
import com.ibm.rdm.template.wincommon.PciDevInfo;
import com.ibm.rdm.template.wincommon.WinUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

public class WciQualification extends AbstractQualification implements TaskCommonConstants, QualConstants, StcConstants,
		WciTemplateConstants {
	/**
	 * PCI devices with class code 2 found on the current client, sorted; replaced on every
	 * doQualifyNic call.
	 */
	protected ArrayList arrlPciDevInfo;

	/**
	 * Task NICs loaded by getTaskNicArrayList; non-empty once that succeeds, and entry j is paired
	 * with the j-th sorted PCI device.
	 */
	private ArrayList arrlTaskNic;

	private JobConfiguration jc;

	private RDMDataManager dataManager;

	private WciNicAccess nicAccess;

	RDMResourceBundle wciResourceBundle;

	/**
	 * Machine type the task image expects; empty until getMachineTypes runs, then compared
	 * case-insensitively with each client's type.
	 */
	String sImageMachineType;

	long lToid;

	/**
	 * D-server list read once in the constructor and reused by startQualify for every client this
	 * instance checks.
	 */
	ArrayList arrlDserver;

	/**
	 * Runs base qualification first, then derives a computer name per client, then an IP per task
	 * NIC. A StcFatalException is caught only to be logged and is rethrown unchanged.
	 */
	public void qualify(JobConfiguration jobConfiguration) throws StcFatalException {
		jc = jobConfiguration;
		lToid = jc.getToid();
		try {
			populateClientParameters(jc.getClientMachines(), jc.getTaskParameters());
			RdmDebug.debug("WCI Qualfication");
			baseQualify(jc);
			// WCI creates a managed machine name for each client.
			computeDerivedValuesForComputerName(jc.getClientMachines(), 1007, false);

			// For each nic present in WCI, calculate an IP and place it in the the IBM_COMPUTERIP
			// parameter
			for (int i = 0; i < arrlTaskNic.size(); i++) {
				TaskNicInfo taskNic = (TaskNicInfo) arrlTaskNic.get(i);
				// Each NIC supplies its own parameter ids for computer IP, DHCP and IP range start
				// and end, plus its NIC number, so each NIC gets its own derived address.
				computeDerivedValuesForComputerIP(jc.getClientMachines(), lToid, jc.getTaskParameters(),
						nicAccess.getComputerIPParmId(taskNic), nicAccess.getDHCPParmId(taskNic), nicAccess
								.getIpStartParmId(taskNic), nicAccess.getIpEndParmId(taskNic), taskNic.getNicNum());
			}
		} catch (StcFatalException ste) {
			RdmDebug.error(ste.getReason());
			RdmDebug.error(ste);
			throw ste;
		}
	}

	/**
	 * The client starts as passed and each check below may flag it as failed. All failures are
	 * gathered in sQualErrors.
	 */
	public void startQualify(ClientMachine client, Properties props) throws StcFatalException {
		int iDserverOS;
		int[] iaDserverAddress;
		int[] iaSubnetMask;
		int[] iaTempAddress;
		int[] iaTempImg;
		String sTemp;

		client.setPassed(true);
		try {
			sTemp = props.getProperty("IPAddrCount");
			// Integer.parseInt throws NumberFormatException on a missing or non-numeric count; the
			// catch below logs it and qualification continues with the other checks.
			if (Integer.parseInt(sTemp) != 0) {
				for (int i = 0; i < Integer.parseInt(sTemp); i++) {
					iaTempAddress = RdmUtil.ipStringTointArray(props.getProperty("IPAddress." + String.valueOf(i)));
					iaSubnetMask = RdmUtil.ipStringTointArray(props.getProperty("IPSubnetMask." + String.valueOf(i)));
					for (int j = 0; j < 4; j++)
						iaTempAddress[j] &= iaSubnetMask[j];
					for (int k = 0; k < arrlDserver.size(); k++) {
						DserverInfo dservinf = (DserverInfo) arrlDserver.get(k);
						iaDserverAddress = RdmUtil.ipStringTointArray(dservinf.getDserverIp());
						iaSubnetMask = RdmUtil.ipStringTointArray(dservinf.getSubnetMask());
						for (int m = 0; m < 4; m++)
							iaDserverAddress[m] &= iaSubnetMask[m];
						// Matches when both network addresses are equal, each computed with its
						// own mask.
						if (iaTempAddress[0] == iaDserverAddress[0] && iaTempAddress[1] == iaDserverAddress[1]
								&& iaTempAddress[2] == iaDserverAddress[2] && iaTempAddress[3] == iaDserverAddress[3]) {
							iDserverOS = dservinf.getDserverOS();
							// A D-server with OS value 0 on the client's subnet fails the client
							// at once. Its error object is added here, and the return skips the
							// machine-type and NIC checks.
							if (iDserverOS == 0) {
								addToQualErrors(wciResourceBundle.getMessage("RDMWCI003E"));
								setClientFailedFlag(jc, client);
								String taskName = RdmTaskUtil.getTaskNameByToid(lToid, true);
								client.addErrorObject(new ErrorMessage(taskName, sQualErrors));
								return;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any error in the subnet check is only logged, so a bad IP property never fails the
			// client by itself.
			RdmDebug.error(e);
		}
		doQualifyMachineType(client, props);
		doQualifyNic(client, props);
		// One error object per failed client, carrying every message collected by the checks
		// above.
		if (!client.isPassed()) {
			String taskName = RdmTaskUtil.getTaskNameByToid(lToid, true);
			client.addErrorObject(new ErrorMessage(taskName, sQualErrors));
		}
	}

	private final void doQualifyMachineType(ClientMachine client, Properties props) {
		// Parameter 2000005 holds the client's detected machine type. "unknown machineType" fails
		// with RDMWCI002E, and any other mismatch fails with RDMWCI001E.
		String sCurrMachineType = client.getParameter(2000005);

		if (sCurrMachineType.compareToIgnoreCase("unknown machineType") == 0) {
			addToQualErrors(wciResourceBundle.getMessage("RDMWCI002E"));
			setClientFailedFlag(jc, client);
		} else if (sCurrMachineType.compareToIgnoreCase(sImageMachineType) == 0) {
			client.setPassed(true);
		} else {
			addToQualErrors(wciResourceBundle.getMessage("RDMWCI001E"));
			setClientFailedFlag(jc, client);
		}
	}

	private final void doQualifyNic(ClientMachine client, Properties props) {
		arrlPciDevInfo = WinUtil.filterPciDeviceByClassCode(props, 2);
		// The device count is stored in parameter 2005000 before sorting.
		client.putParameter(2005000, String.valueOf(arrlPciDevInfo.size()));
		WinUtil.sortPciDevInfoArrayList(arrlPciDevInfo);
		// With no devices the client is failed but the loop still runs, so every task NIC also
		// reaches the "more task nics" branch and reports RDMWIN107E.
		if (arrlPciDevInfo.size() <= 0) {
			setClientFailedFlag(jc, client);
			addToQualErrors(wciResourceBundle.getMessage("RDMWIN100E"));
		}

		// Bus+slot+device keys already used, for detecting two task NICs mapped to the same PCI
		// address.
		ArrayList arrlPciBdf = new ArrayList();
		for (int j = 0; j < arrlTaskNic.size(); j++) {
			TaskNicInfo taskNic = (TaskNicInfo) arrlTaskNic.get(j);
			if (j < arrlPciDevInfo.size()) {
				PciDevInfo pci = (PciDevInfo) arrlPciDevInfo.get(j);
				client.putParameter(nicAccess.getPciBusNumParmId(taskNic), String.valueOf(pci.getPciBusNum()));
				client.putParameter(nicAccess.getPciDevNumParmId(taskNic), String.valueOf(pci.getPciSlotNum()));
				client.putParameter(nicAccess.getPciFuncNumParmId(taskNic), String.valueOf(pci.getPciDevNum()));
				// Builds an id of the form PCI\VEN_<vendor hex>&dev_<device hex> from
				// makePciHexFromInt.
				client.putParameter(nicAccess.getPciInfIdParmId(taskNic), "PCI\\VEN_" + WinUtil.makePciHexFromInt(pci
						.getPciVendorId())
						+ "&dev_" + WinUtil.makePciHexFromInt(pci.getPciDevId()));

				// Check for any negative value
				if (pci.getPciBusNum() < 0) {
					setClientFailedFlag(jc, client);
					addToQualErrors(wciResourceBundle.getMessage("RDMWIN101E"));
					return;
				}
				if (pci.getPciSlotNum() < 0) {
					setClientFailedFlag(jc, client);
					addToQualErrors(wciResourceBundle.getMessage("RDMWIN102E"));
					return;
				}
				if (pci.getPciDevNum() < 0) {
					setClientFailedFlag(jc, client);
					addToQualErrors(wciResourceBundle.getMessage("RDMWIN103E"));
					return;
				}
				if (pci.getPciVendorId() < 0) {
					setClientFailedFlag(jc, client);
					addToQualErrors(wciResourceBundle.getMessage("RDMWIN104E"));
					return;
				}
				if (pci.getPciDevId() < 0) {
					setClientFailedFlag(jc, client);
					addToQualErrors(wciResourceBundle.getMessage("RDMWIN105E"));
					return;
				}
				// Check for all duplicates
				String sUniquePci = pci.getPciBusNum() + "+" + pci.getPciSlotNum() + "+" + pci.getPciDevNum();

				if (arrlPciBdf.indexOf(sUniquePci) != -1) {
					setClientFailedFlag(jc, client);
					addToQualErrors(wciResourceBundle.getMessage("RDMWIN106E"));
					return;
				}
				arrlPciBdf.add(sUniquePci);
			} else {
				// more task nics than devices detected
				client.putParameter(nicAccess.getPciBusNumParmId(taskNic), "");
				client.putParameter(nicAccess.getPciDevNumParmId(taskNic), "");
				client.putParameter(nicAccess.getPciFuncNumParmId(taskNic), "");
				client.putParameter(nicAccess.getPciInfIdParmId(taskNic), "");
				client.putParameter(nicAccess.getDHCPParmId(taskNic), "");
				client.putParameter(nicAccess.getDNSParmId(taskNic), "");
				client.putParameter(nicAccess.getWINSParmId(taskNic), "");
				client.putParameter(nicAccess.getComputerIPParmId(taskNic), "");
				client.putParameter(nicAccess.getSubnetMaskParmId(taskNic), "");
				client.putParameter(nicAccess.getDefaultGatewayParmId(taskNic), "");
				client.putParameter(nicAccess.getIpStartParmId(taskNic), "");
				client.putParameter(nicAccess.getIpEndParmId(taskNic), "");
				client.putParameter(nicAccess.getDNSDomainNameParmId(taskNic), "");
				client.putParameter(nicAccess.getDNSPreferredIPParmId(taskNic), "");
				client.putParameter(nicAccess.getDNSAlternateIPParmId(taskNic), "");
				client.putParameter(nicAccess.getWINSPrimaryIPParmId(taskNic), "");
				client.putParameter(nicAccess.getWINSSecondaryIPParmId(taskNic), "");

				setClientFailedFlag(jc, client);
				// %1 is the 1-based NIC number, e.g. j = 2 reports NIC 3. The loop continues, so
				// each unmatched NIC is reported.
				addToQualErrors(RdmUtil.sqlSubstituteSubstring(wciResourceBundle.getMessage("RDMWIN107E"), "%1", String
						.valueOf(j + 1)));
			}
		}
	}

	/**
	 * Adds "IPAddr" and "PCIID" to the parent's required parameters, which startQualify and
	 * doQualifyNic read from the client properties.
	 */
	public void setQuerryString(ArrayList arrlRequiredParms) {
		super.setQuerryString(arrlRequiredParms);

		arrlRequiredParms.add("IPAddr");
		arrlRequiredParms.add("PCIID");
	}

	/**
	 * SQL failures are wrapped in StcFatalException. Any other exception is only logged, which can
	 * leave arrlTaskNic or sImageMachineType unset.
	 */
	public void setCriteria() throws StcFatalException {
		try {
			getTaskNicArrayList();
			getMachineTypes();
		} catch (InvalidSqlResultException isre) {
			RdmDebug.error(isre.getReason());
			RdmDebug.error(isre);
			throw new StcFatalException(isre.getReason(), isre);
		} catch (SqlExecutorException sqlee) {
			RdmDebug.error(sqlee.getMessage());
			RdmDebug.error(sqlee);
			throw new StcFatalException(sqlee.getMessage(), sqlee);
		} catch (Exception e) {
			RdmDebug.error(e.getMessage());
			RdmDebug.error(e);
		}
	}

	public void getTaskNicArrayList() throws InvalidSqlResultException {
		arrlTaskNic = dataManager.getTaskNicFromDatabase(lToid);
		// Check arrlTaskNic to ensure it has some nics
		if (arrlTaskNic.size() <= 0) {
			String message = wciResourceBundle.getMessage("RDMWIN199E");
			message += "getTaskNicFromDatabase()";
			// The message is the bundle text followed by the failing call's name.
			throw new InvalidSqlResultException(message);
		}
	}

	/**
	 * Two-step lookup: the taskImage row for this toid and parameter 1601 gives an image id, and
	 * donorImage gives that image's machine type. Each query must return error code 16385 and at
	 * least one row, or it throws.
	 */
	public void getMachineTypes() throws SqlExecutorException, InvalidSqlResultException {
		long parmId = -1;

		// get machine type for this template
		RunDbAction dbAction = new RunDbAction();
		List cList = null;
		parmId = 1601;
		/*
		 * get the machine type the image for this task uses.
		 */
		String sImageIdQuery = "SELECT imageId FROM taskImage " + "WHERE toid = " + String.valueOf(lToid)
				+ " and parmId = " + String.valueOf(parmId);
		// only the first row is used
		cList = dbAction.queryDb(sImageIdQuery, "com.ibm.rdm.base.DbColumnReturnSingleLong");
		int dbState = dbAction.getErrorCode();
		if (dbState != 16385) {
			throw new SqlExecutorException(dbState);
		}
		if (cList == null || cList.size() == 0) {
			String sErrorMsg = wciResourceBundle.getMessage("RDM_BaseQualStcFatalExc_EmptyList");
			sErrorMsg += "setCriteria()";
			throw new InvalidSqlResultException(sErrorMsg);
		}

		long lRdmImageId = ((DbColumnReturnSingleLong) cList.get(0)).getValue();
		// now get the machine type the image expects to work on.
		String sGetImageMachineType = "SELECT machineType FROM donorImage " + "WHERE rdmImageId = "
				+ String.valueOf(lRdmImageId);
		cList = dbAction.queryDb(sGetImageMachineType, "com.ibm.rdm.base.DbColumnReturnSingleString");
		dbState = dbAction.getErrorCode();
		if (dbState != 16385) {
			throw new SqlExecutorException(dbState);
		}
		if (cList == null || cList.size() == 0) {
			String sErrorMsg = wciResourceBundle.getMessage("RDM_BaseQualStcFatalExc_EmptyList");
			sErrorMsg += "setCriteria()";
			throw new InvalidSqlResultException(sErrorMsg);
		}
		sImageMachineType = ((DbColumnReturnSingleString) cList.get(0)).getValue();
		dbAction.closeConnection();
		cList = null;
		dbAction = null;
	}

	private final void initFields() {
		jc = null;
		dataManager = new RDMDataManager();
		nicAccess = WciNicAccess.getObject();
		wciResourceBundle = (RDMResourceBundle) ResourceBundle
				.getBundle("com.ibm.rdm.template.wci.nls.WciNLS");

		sImageMachineType = "";

		// Cleared here because the constructor fills it right after this method returns.
		arrlDserver = null;
	}

	public WciQualification() {
		initFields();
		// Loaded once per instance, so D-server changes made later are not seen by this object.
		arrlDserver = getDserverInfoFromDatabase();
	}
}
