package com.ibm.rqm.common.service.util;

import com.ibm.rqm.common.service.save.ProcessContextParameterWrapper;
import com.ibm.rqm.process.factory.ProcessAreas;
import com.ibm.rqm.process.factory.ProjectAreas;
import com.ibm.rqm.process.factory.TeamAreas;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.rqm.process.repo.ProjectAreaRepository;
import com.ibm.rqm.process.repo.TeamAreaRepository;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.IProcessReport;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Static helpers for resolving, checking and describing process areas. They either read the
 * repository through the passed item service or work on handles alone.
 */
public class ProcessUtil {

	private static final String ENABLE_ITERATIONS_KEY = "enable.iterations"; //$NON-NLS-1$
	/**
	 * Read once when the class loads, so changing the system property later has no effect on this
	 * value.
	 */
	private static final boolean ITERATIONS_ENABLED_PROPERTY = Boolean.getBoolean(ENABLE_ITERATIONS_KEY);

	/**
	 * Assert that the passed process area UUID specifies a team area.
	 * 
	 * @param processAreaItemId
	 * @throws TeamRepositoryException
	 *             if the passed process area UUID is not a team area.
	 */
	public static void assertIsTeamArea(IRepositoryItemService itemService, UUID processAreaItemId)
			throws TeamRepositoryException {

		if (!isTeamArea(itemService, processAreaItemId)) {
			throw new TeamRepositoryException(
					"UUID " + processAreaItemId + " is not a team area."); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Assert that the passed process area UUID specifies a project area.
	 * 
	 * @param processAreaItemId
	 * @throws TeamRepositoryException
	 *             if the passed process area UUID is not a project area.
	 */
	public static void assertIsProjectArea(IRepositoryItemService itemService, UUID processAreaItemId)
			throws TeamRepositoryException {

		if (!isProjectArea(itemService, processAreaItemId)) {
			throw new TeamRepositoryException(
					"UUID " + processAreaItemId + " is not a project area."); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Assert that the passed process area handle specifies a project area.
	 * @param itemService 
	 * @param processAreaHandle
	 * @throws TeamRepositoryException
	 *             if the passed process area UUID is not a project area.
	 */
	public static void assertIsProjectArea(IRepositoryItemService itemService, IItemHandle processAreaHandle)
			throws TeamRepositoryException {
		assertIsProjectArea(itemService, processAreaHandle.getItemId());
	}

	/**
	 * Assert that the passed process area handle specifies a team area.
	 * @param itemService 
	 * @param processAreaHandle
	 * @throws TeamRepositoryException
	 *             if the passed process area UUID is not a team area.
	 */
	public static void assertIsTeamArea(IRepositoryItemService itemService, IItemHandle processAreaHandle)
			throws TeamRepositoryException {
		assertIsTeamArea(itemService, processAreaHandle.getItemId());
	}

	/**
	 * @param itemService 
	 * @param processAreaItemId
	 * @return <tt>true</tt> if the passed process area UUID specifies a team
	 *         area; <tt>false</tt> otherwise.
	 * @throws TeamRepositoryException
	 */
	public static boolean isTeamArea(IRepositoryItemService itemService, UUID processAreaItemId)
			throws TeamRepositoryException {

		IProcessAreaHandle handle = TeamAreas.makeHandle(processAreaItemId);

		// Only the item id property is fetched, since the type check on the returned item needs
		// nothing else.
		IProcessArea process = ProcessAreaRepository.make(itemService)
				.read(handle, new String[] { ProcessAreas.Properties.itemId() });

		// The handle is built as a team area handle, but the result is judged by the type of the
		// item actually read back.
		return process instanceof ITeamArea;
	}

	/**
	 * @param itemService 
	 * @param processAreaItemId
	 * @return <tt>true</tt> if the passed process area UUID specifies a project
	 *         area; <tt>false</tt> otherwise.
	 * @throws TeamRepositoryException
	 */
	public static boolean isProjectArea(IRepositoryItemService itemService, UUID processAreaItemId)
			throws TeamRepositoryException {
		return isProjectArea(itemService, ProjectAreas.makeHandle(processAreaItemId));
	}

	/**
	 * @param itemService 
	 * @param processAreaHandle
	 * @return <tt>true</tt> if the passed process area handle specifies a project
	 * area; <tt>false</tt> otherwise.
	 * @throws TeamRepositoryException
	 */
	public static boolean isProjectArea(IRepositoryItemService itemService, IProcessAreaHandle processAreaHandle)
			throws TeamRepositoryException {

		IProcessArea process = ProcessAreaRepository.make(itemService)
				.read(processAreaHandle, new String[] { ProcessAreas.Properties.itemId() });

		return process instanceof IProjectArea;
	}

	/**
	 * @param itemService 
	 * @param handle
	 * @return the UUID of the team area of the given process area handle.
	 * @throws TeamRepositoryException
	 */
	public static String toTeamAreaUUID(IRepositoryItemService itemService, IProcessAreaHandle handle)
			throws TeamRepositoryException {
		// This only tests the handle's type and never touches the repository. Any other handle,
		// including a project area handle, yields null.
		if (handle instanceof ITeamAreaHandle) {
			return handle.getItemId().getUuidValue();
		}
		return null;
	}

	/**
	 * 
	 * @param itemService 
	 * @param handle
	 * @return the UUID and Name of the given team area handle.
	 * @throws TeamRepositoryException
	 */
	public static String[] getTeamAreaData(IRepositoryItemService itemService, IProcessAreaHandle handle)
			throws TeamRepositoryException {
		// Returns a two-element array of UUID then name, or null for anything that is not a team
		// area handle.
		if (handle instanceof ITeamAreaHandle) {
			return new String[] { handle.getItemId().getUuidValue(),
					TeamAreaRepository.make(itemService).readNameProperty(handle) };
		} else {
			return null;
		}

	}

	/**
	 * Extract the process context out of the passed parameters.
	 * 
	 * @param params
	 * @return the UUID specified by <tt>params.teamArea</tt> if it is set;
	 *         <tt>params.projectArea</tt> if <tt>params.teamArea</tt> is unset
	 *         and <tt>params.projectArea</tt> is set; and
	 *         <tt>params.processArea</tt> if both <tt>params.teamArea</tt> and
	 *         <tt>params.projectArea</tt> are unset.
	 * @throws TeamRepositoryException
	 */
	public static UUID getProcessContext(ProcessContextParameterWrapper params) throws TeamRepositoryException {
		// The check is a plain Java assert, so without -ea nothing stops all three parameters from
		// being unset.
		assertValues(params);
		if (RestUtils.isParameterSet(params.teamArea)) {
			return UUID.valueOf(params.teamArea);
		}

		if (RestUtils.isParameterSet(params.projectArea)) {
			return UUID.valueOf(params.projectArea);
		}

		// The fallback passes processArea to UUID.valueOf without checking it, even when it is
		// unset.
		return UUID.valueOf(params.processArea);
	}

	/**
	 * Precedence is teamArea, then projectArea, then processArea. A teamArea of "Unassigned"
	 * counts as unset here, unlike getProcessContext.
	 */
	public static IProcessAreaHandle getProcessContextHandle(ProcessContextParameterWrapper params)
			throws TeamRepositoryException {
		assertValues(params);
		if (RestUtils.isParameterSet(params.teamArea) && !isUnassigned(params.teamArea)) {
			return TeamAreas.makeHandle(params.teamArea);
		}

		if (RestUtils.isParameterSet(params.projectArea)) {
			return ProjectAreas.makeHandle(params.projectArea);
		}

		// processArea is always wrapped as a project area handle, whatever kind of area it names.
		return ProjectAreas.makeHandle(params.processArea);
	}

	private static boolean isUnassigned(String teamArea) {
		// Exact, case-sensitive match. A null teamArea never reaches this call because of the
		// isParameterSet guard.
		return teamArea.equals("Unassigned"); //$NON-NLS-1$
	}

	public static IProjectAreaHandle getProjectAreaHandle(IRepositoryItemService itemService,
			ProcessContextParameterWrapper params) throws TeamRepositoryException {
		// The handle comes from the parameters, so a team area is resolved to its owning project
		// area here.
		return ProcessAreaRepository.make(itemService)
			.readProjectAreaProperty(getProcessContextHandle(params));
	}

	/**
	 * @param itemService
	 * @param processAreaHandle
	 * @return The IProjectAreaHandle of the project area of the passed process area
	 * @throws TeamRepositoryException
	 */
	public static IProjectAreaHandle getProjectAreaHandle(IRepositoryItemService itemService,
			IProcessAreaHandle processAreaHandle) throws TeamRepositoryException {
		return ProjectAreaRepository.make(itemService)
				.readProjectAreaProperty(processAreaHandle);
	}
	
	/**
	 * Extract a process context handle out of the passed parameters.
	 * 
	 * @param params
	 * @return a handle to the UUID specified by <tt>params.teamArea</tt> if it is set;
	 *         a handle to <tt>params.projectArea</tt> if <tt>params.teamArea</tt> is unset
	 *         and <tt>params.projectArea</tt> is set; and
	 *         a handle to <tt>params.processArea</tt> if both <tt>params.teamArea</tt> and
	 *         <tt>params.projectArea</tt> are unset.
	 * @param itemService 
	 * @throws TeamRepositoryException
	 */
	public static IProcessAreaHandle getProcessContextHandle(ProcessContextParameterWrapper params, IRepositoryItemService itemService)
			throws TeamRepositoryException {
		assertValues(params);

		IProcessAreaHandle rtnVal = null;

		// Unlike the single-argument overload, "Unassigned" is not skipped here. Every chosen UUID
		// is also checked against the repository, and a mismatch throws TeamRepositoryException.
		if (RestUtils.isParameterSet(params.teamArea)) {
			rtnVal = ProcessUtil.createTeamAreaHandle(UUID.valueOf(params.teamArea));
			assertIsTeamArea(itemService, rtnVal);
		} else if (RestUtils.isParameterSet(params.projectArea)) {
			rtnVal = ProcessUtil.createProjectAreaHandle(UUID.valueOf(params.projectArea));
			assertIsProjectArea(itemService, rtnVal);
		} else {
			rtnVal = ProcessUtil.createProjectAreaHandle(UUID.valueOf(params.processArea));
			assertIsProjectArea(itemService, rtnVal);
		}

		return rtnVal;
	}

	public static IProcessAreaHandle createTeamAreaHandle(UUID teamAreaItemId) {
		// Both create methods pass a null state id, so these handles refer to the item and not to
		// any particular state of it.
		return (IProcessAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(teamAreaItemId, null);
	}

	public static IProcessAreaHandle createProjectAreaHandle(UUID projectAreaItemId) {
		return (IProcessAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(projectAreaItemId, null);
	}

	private static void assertValues(ProcessContextParameterWrapper params) {
		assert (RestUtils.isParameterSet(params.teamArea)
				|| RestUtils.isParameterSet(params.projectArea)
				|| RestUtils.isParameterSet(params.processArea));
	}

	public static String getTeamAreaEnabledOptionValue(UUID uuid) {
		// For example, a UUID value of "_abc" gives "enabled_abc".
		return "enabled" + uuid.getUuidValue(); //$NON-NLS-1$
	}

	/**
	 * Builds an HTML description from the infos of an operation report and its nested reports.
	 * @param report
	 * @return
	 */
	private static String getDescriptionFromOperationReport(IOperationReport report) {
		// Top-level info descriptions, nested report names, and summaries and descriptions of
		// nested infos are all HTML-escaped before they are appended.
		StringBuilder description = new StringBuilder();

		for(IReportInfo reportInfo : report.getInfos()) {
			description.append("<strong>").append(StringEscapeUtils.escapeHtml4(reportInfo.getDescription())).append("</strong>"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		for(IProcessReport processReport : report.getNestedReports()) {
			// A nested report's name heading is written only when it has infos, so empty nested
			// reports add nothing.
			if (processReport.getInfos().length > 0) {
				description.append("<strong>").append(StringEscapeUtils.escapeHtml4(processReport.getName())).append("</strong>"); //$NON-NLS-1$ //$NON-NLS-2$
				description.append(" - "); //$NON-NLS-1$
			}
			for(IReportInfo reportInfo : processReport.getInfos()) {
				description.append("<em>").append(StringEscapeUtils.escapeHtml4(reportInfo.getSummary())).append(": ").append(StringEscapeUtils.escapeHtml4(reportInfo.getDescription())).append("</em>").append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
		}
		return description.toString();
	}

	private static String getDetailedErrorMessageFromOperationReport(IOperationReport report, String description) {
		String message = null;

		// A null operation name leaves the message null. For a team area with a non-empty name,
		// the message is still wrapped, and a null message is passed into that wrapping.
		IProcessArea processArea = report.getOperation().getProcessArea();
		String processAreaName = processArea.getName();
		String operationName = report.getName();
		if(operationName != null) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("'"); //$NON-NLS-1$
			buffer.append(operationName);
			buffer.append("' "); //$NON-NLS-1$
			buffer.append(com.ibm.rqm.process.deployment.internal.Messages.getClientString("Failed")); //$NON-NLS-1$

			if(description.length() > 0) {
				buffer.append("\n"); //$NON-NLS-1$
				buffer.append(description);
			}

			message = buffer.toString();
		}

		// Only team areas get the area name wrapped into the message. Project areas keep the plain
		// "'operation' Failed" text.
		if ((processArea instanceof ITeamArea) && (processAreaName.length() != 0)) {
			message =  com.ibm.rqm.process.deployment.internal.Messages.getClientString("OperationCanceledException_TeamAreaMessage",  //$NON-NLS-1$
					new Object[] { message, processAreaName });
		}

		return message;
	}

	public static String getDetailedErrorMessageFromOperationReport(TeamOperationCanceledException e) {
		IOperationReport report = e.getReport();
		String description = getDescriptionFromOperationReport(report);
		// When the report has no infos at all, the exception's own message is used in place of
		// building an empty detailed message.
		return description.length() > 0 ? getDetailedErrorMessageFromOperationReport(report, description) : e.getMessage();
	}

	public static String getDetailedErrorMessageFromOperationReport(IOperationReport report) {
		String description = getDescriptionFromOperationReport(report);
		// Unlike the exception overload, there is no fallback here, so an empty description still
		// produces the operation-failed message.
		return getDetailedErrorMessageFromOperationReport(report, description);
	}
}
