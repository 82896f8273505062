/*
 * Declares license administration on top of ILicenseCheckerRestService: assigning and unassigning
 * licenses, reading assignments, uploading license information, ending leases, deleting, testing
 * and reassigning licenses, reading agreements and usage, and activating trials. Nested classes of
 * an interface are implicitly public and static, so each wrapper can be built directly with new;
 * each has only a no-arg constructor and reference-typed fields, so every field starts null.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IContributorLicenseType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ILicensesInfo2;
import com.ibm.team.repository.common.model.UsedLicenseInfoDTO;
import com.ibm.team.repository.common.transport.IParameterWrapper;

public interface ILicenseAdminRestService extends ILicenseCheckerRestService {

	/**
	 * Serves both postAssignLicense and postUnassignLicense.
	 */
	public static class ParamUserLicensePair implements IParameterWrapper {
		public String userId;
		public String licenseId;

		public ParamUserLicensePair() {
			super();
		}
	}

	public static class ParamUserLicenseMultiple implements IParameterWrapper {
		/**
		 * Many users travel in one String, all given the single licenseId.
		 */
		public String jsonUserIds;
		public String licenseId;

		public ParamUserLicenseMultiple() {
			super();
		}
	}

	public void postAssignLicense(ParamUserLicensePair pair) throws TeamRepositoryException;

	public String postAssignLicenseMultiple(ParamUserLicenseMultiple paramMulti) throws TeamRepositoryException;

	public static class ParamUserId implements IParameterWrapper {
		public String userId;

		public ParamUserId() {
			super();
		}
	}

	public void postUnassignLicense(ParamUserLicensePair pair) throws TeamRepositoryException;

	public IContributorLicenseType[] getAssignedLicenses(ParamUserId p) throws TeamRepositoryException;


	/**
	 * The file inputs arrive differently: serverFile as one String, calFiles as an array; commit
	 * is Boolean, so it is null when omitted.
	 */
	public static class ParmsPostLicenseInfo implements IParameterWrapper {
		public String serverFile;
		public String[] calFiles;
		public String jsonMaxCounts;
		public String[] operationIds;
		public Boolean commit;

		public ParmsPostLicenseInfo() {
			super();
		}
	}

	public ILicensesInfo2 postLicenseInfo(ParmsPostLicenseInfo parms) throws TeamRepositoryException;

	public static class ParmsPostTerminateLease implements IParameterWrapper {
		public String leaseId;
		public ParmsPostTerminateLease() { }
	}

	public void postTerminateLease(ParmsPostTerminateLease p) throws TeamRepositoryException;

	/**
	 * Shared by postDeleteLicense, getLicenseAgreement, getContributorLicenseType and
	 * postActivateTrial.
	 */
	public static class ParamLicenseId implements IParameterWrapper {
		public String licenseId;
		public ParamLicenseId() { }
	}

	public void postDeleteLicense(ParamLicenseId p) throws TeamRepositoryException;

	public static class ParamLicenseAssignments implements IParameterWrapper {
		public String[] licenseIds;
		public ParamLicenseAssignments() { }
	}

	public void postTestLicenseAssignments(ParamLicenseAssignments p) throws TeamRepositoryException;

	/**
	 * Takes no argument, unlike postTerminateLease, which names one lease.
	 */
	public void postTerminateLeases() throws TeamRepositoryException;

	public static class ParamReassignLicenses implements IParameterWrapper {
		public String sourceLicenseId;
		public String targetLicenseId;
		public ParamReassignLicenses() { }
	}

	public String postReassignLicenses(ParamReassignLicenses p) throws TeamRepositoryException;

	public String getLicenseAgreement(ParamLicenseId p) throws TeamRepositoryException;

	public IContributorLicenseType getContributorLicenseType(ParamLicenseId lic) throws TeamRepositoryException;

	/**
	 * These methods omit public, which changes nothing in an interface.
	 */
	ILicensesInfo2 getLicenseInfo() throws TeamRepositoryException;

	UsedLicenseInfoDTO getUsedLicenseInfo() throws TeamRepositoryException;

	String getDefaultLicenseId() throws TeamRepositoryException;

	void postActivateTrial(ParamLicenseId p) throws TeamRepositoryException;
}
