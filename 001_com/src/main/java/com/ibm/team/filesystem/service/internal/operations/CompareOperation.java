/*
 * Runs a workspace compare through the SCM service and retries it until both workspaces are seen
 * unchanged across the whole run. run() records each workspace's state with a refresh, asks the
 * server for a combined sync and update report, and turns the item conflicts into a logical
 * conflict report. It then refreshes again from the recorded states, and hasChanged() decides
 * whether to restart. tryAgain() limits the restarts by attempt count and elapsed time, and the
 * CompareResult built by the last attempt is either returned or attached to the thrown exception.
 */
package com.ibm.team.filesystem.service.internal.operations;

import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.common.IWorkspaceCompareReport;
import com.ibm.team.filesystem.common.internal.dto.CompareResult;
import com.ibm.team.filesystem.common.internal.dto.FilesystemDTOFactory;
import com.ibm.team.filesystem.service.internal.FilesystemServiceInternal;
import com.ibm.team.filesystem.service.internal.ServiceHelper;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.CompareWorkspacesException;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IAcceptCombinedUpdateReport;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;

import org.apache.commons.logging.Log;

/**
 * This implements a compare with the ability to deal with changes in workspace state between
 * the repos api calls.
 */
public class CompareOperation {
	/**
	 * Upper bound in milliseconds on how long run() keeps restarting. The default is 5 * 60 * 1000
	 * = 300000, and it can be replaced by the numeric system property read below.
	 */
	private static Log LOGGER = LogFactory.getLog(CompareOperation.class.getName());
	// 5 minutes default
	private static final long RETRY_THRESHOLD;
	static 
	{
		long defaultValue = 5 * 60 * 1000;
		String property = System.getProperty("com.ibm.team.scm.compareRetryThreshold");
		long value = defaultValue;
		if(property != null)
		{
			// A property value that Long.parseLong rejects, such as "5min", leaves value at the
			// 300000 default instead of failing class initialization.
			try 
			{
				value = Long.parseLong(property);
			}
			catch(NumberFormatException e)
			{
				
			}
		}
		RETRY_THRESHOLD = value;
	}
	private ServiceHelper services;
	private IWorkspaceHandle localWorkspaceHandle;
	private IWorkspaceHandle remoteWorkspaceHandle;
	private RemoteRepoDescriptor remoteDescriptor;
	private CompareResult compareResult;
	private int flags;
	/**
	 * Components the server compare is limited to, passed unchanged to
	 * prepareAcceptCombinedUpdateReport along with flags.
	 */
	private IComponentHandle[] filter;
	
	/**
	 * keeps a local copy of the inputs.
	 */
	public CompareOperation(ServiceHelper services,
			IWorkspaceHandle localWorkspaceHandle,
			IWorkspaceHandle remoteWorkspaceHandle,
			RemoteRepoDescriptor remoteRepositoryDescriptor,
			IComponentHandle[] componentFilter, int flags) {
		
		this.services = services;
		this.localWorkspaceHandle = localWorkspaceHandle;
		this.remoteWorkspaceHandle = remoteWorkspaceHandle;
		this.flags = flags;
		this.remoteDescriptor = remoteRepositoryDescriptor;
		this.filter = componentFilter;
	}
	/**
	 * Executes the compare, restarting it if a workspace changes meanwhile, and returns a IWorkspaceCompareReport.
	 * 
	 * @throws TeamRepositoryException
	 */
	public IWorkspaceCompareReport run(IRepositoryProgressMonitor monitor)
			throws TeamRepositoryException {
		IScmService scm = services.getScmService();
		// With no remote descriptor, both workspaces live in this repository and both are
		// refreshed and checked for changes. Otherwise only the local workspace is tracked,
		// because the remote one cannot be refreshed here.
		int numberOfLocalWorkspaces = (remoteDescriptor == null) ? 2 : 1;
		WorkspaceRefreshParameter[] refreshParameters = new WorkspaceRefreshParameter[numberOfLocalWorkspaces];
		refreshParameters[0] = ScmDtoFactory.eINSTANCE.createWorkspaceRefreshParameter();
		refreshParameters[0].setWorkspace(localWorkspaceHandle);
		if(remoteDescriptor == null)
		{
			refreshParameters[1] = ScmDtoFactory.eINSTANCE.createWorkspaceRefreshParameter();
			refreshParameters[1].setWorkspace(remoteWorkspaceHandle);
		}
		// attempts is passed to tryAgain before it is incremented, so the first pass sees 0 and
		// always runs.
		int attempts = 0;
		long startTime = System.currentTimeMillis();
		while(true) {
			// Cancellation is checked before each attempt, so a long series of restarts can still
			// be cancelled between attempts.
			services.checkCancelled(monitor);
			if(tryAgain(attempts++, startTime))
			{
				
				// A new result per attempt keeps a restarted compare from mixing in a sync report
				// from an earlier pass.
				compareResult = FilesystemDTOFactory.eINSTANCE.createCompareResult();
				// These refresh results are the reference states that the second refresh is
				// compared against. A null entry means the workspace could not be found, and no
				// compare is attempted.
				WorkspaceRefreshResult[] startingPoints = scm.refreshWorkspaces(refreshParameters, monitor);
				if(startingPoints[0] == null) throw new ItemNotFoundException(localWorkspaceHandle);
				if(numberOfLocalWorkspaces > 1 && startingPoints[1] == null) throw new ItemNotFoundException(remoteWorkspaceHandle);
				boolean debugEnabled = LOGGER.isDebugEnabled();
				if(debugEnabled)
				{
					String localName = startingPoints[0].getWorkspace().getName();
					String remoteName = remoteDescriptor == null ? startingPoints[1].getWorkspace().getName() : null;
					LOGGER.debug("Attempt " + attempts + " comparing " + localName +
							" (" + localWorkspaceHandle.getItemId().getUuidValue() + ") to " + remoteName + 
							" (" + remoteWorkspaceHandle.getItemId().getUuidValue() + ")");
				}
				// Exceptions from this call and the refresh above propagate unwrapped, because
				// only the steps after the sync report exists are inside the try block below.
				IAcceptCombinedUpdateReport report = scm.prepareAcceptCombinedUpdateReport(localWorkspaceHandle, remoteWorkspaceHandle, remoteDescriptor, flags, filter, null, monitor);
				compareResult.setSyncReport(report.getSyncReport());
				if(debugEnabled)
				{
					int countIncomingCS = report.getSyncReport().incomingChangeSets().size();
					int countOutgoingCS = report.getSyncReport().outgoingChangeSets().size();
					int countIncomingBL = report.getSyncReport().incomingBaselines().size();
					int countOutgoingBL = report.getSyncReport().outgoingBaselines().size();
					String localName = startingPoints[0].getWorkspace().getName();
					String remoteName = remoteDescriptor == null ? startingPoints[1].getWorkspace().getName() : null;
					LOGGER.debug("Compare of " + localName + " (" + localWorkspaceHandle.getItemId().getUuidValue() + ")"
							+ " to " + remoteName + " (" + remoteWorkspaceHandle.getItemId().getUuidValue() + ")" + " resulted in"
							+ " incoming change sets: " + countIncomingCS
							+ " outgoing change sets: " + countOutgoingCS
							+ " incoming baselines: " +  countIncomingBL
							+ " outgoing baselines: " + countOutgoingBL
							+ " local components: " + report.getSyncReport().localComponents().size()
							+ " remote components: " + report.getSyncReport().remoteComponents().size()
							+ " updates: " + report.getUpdateReport().updates().size()
							+ " conflicts: " + report.getUpdateReport().conflicts().size());
										
				}
				services.checkCancelled(monitor);
				try
				{
					IUpdateReport preflight = report.getUpdateReport();
					// The raw item conflicts from the update report are converted into a logical
					// report of conflicts, auto-merge changes and incidental changes against the
					// local workspace.
					ILogicalConflictReport logical = FilesystemServiceInternal.interpretConflicts(services,
							localWorkspaceHandle, remoteDescriptor, preflight.conflicts()
							.toArray(new IItemConflictReport[preflight.conflicts().size()]), null, monitor);
					if(debugEnabled)
					{
						String localName = startingPoints[0].getWorkspace().getName();
						String remoteName = remoteDescriptor == null ? startingPoints[1].getWorkspace().getName() : null;
						LOGGER.debug("Conflict interpretation for compare of " + localName + " (" + localWorkspaceHandle.getItemId().getUuidValue() + ")"
							+ " to " + remoteName + " (" + remoteWorkspaceHandle.getItemId().getUuidValue() + ")" + " resulted in"
							+ " conflicts: " + logical.conflicts().size()
							+ " auto merge changes:" + logical.autoMergeChanges().size()
							+ " incidentals: " + logical.incidentalChanges().size()
							+ " components: " + logical.getAffectedComponents().size());			
					}
					// now refresh again to make sure nothing has changed.
					WorkspaceRefreshParameter[] workspaceRefreshParameters = new WorkspaceRefreshParameter[numberOfLocalWorkspaces];
					// The second refresh is built from the first results, so endingPoints describe
					// each workspace relative to the state observed before the compare.
					workspaceRefreshParameters[0] =  startingPoints[0].createRefreshParameter();
					if(remoteDescriptor == null) workspaceRefreshParameters[1] = startingPoints[1].createRefreshParameter();
					WorkspaceRefreshResult[] endingPoints = scm.refreshWorkspaces(workspaceRefreshParameters, monitor);				
					if(hasChanged(startingPoints[0], endingPoints[0])) {
						if(debugEnabled)
						{
							String localName = startingPoints[0].getWorkspace().getName();
							LOGGER.debug("The local workspace " + localName + " (" +  localWorkspaceHandle.getItemId().getUuidValue() +
								") has changed during the compare. The compare will be restarted");
						}
						// Restarting discards this attempt's reports. The loop recreates
						// compareResult and takes new starting points.
						continue;
					}
					if(remoteDescriptor == null && hasChanged(startingPoints[1], endingPoints[1])) {
						if(debugEnabled)
						{
							String remoteName = startingPoints[1].getWorkspace().getName();
							LOGGER.debug("The remote workspace " + remoteName + " (" +  remoteWorkspaceHandle.getItemId().getUuidValue() +
								") has changed during the compare. The compare will be restarted");
						}
						continue;
					}
					// The logical report and n-way conflicts are attached only once both
					// workspaces are confirmed unchanged, so a returned result always comes from
					// one consistent pair of states.
					compareResult.setLogicalConflictReport(logical);
					compareResult.getItemNWayConflictReports().addAll(report.getNWayConflictReports());
					return compareResult;
				}
				catch(TeamRepositoryException tre)
				{
					// Any repository failure during conflict interpretation or the second refresh
					// is wrapped so the caller still gets the sync report already computed.
					CompareWorkspacesException compare = new CompareWorkspacesException(tre);
					compare.setData(compareResult.getSyncReport());
					throw compare;
				}
			}
			else
			{
				// Reached when tryAgain refuses another attempt. The stale-data message signals
				// that the workspaces kept changing, and the data carries the sync report from the
				// last attempt.
				CompareWorkspacesException exception = new CompareWorkspacesException((new StaleDataException()).getMessage());
				exception.setData(compareResult.getSyncReport());
				throw exception;
			}
		}
	}
	
	/**
	 * Checks the retry parameters to see if the run() method should keep trying.
	 * 
	 * @return true if the run() method should keep trying
	 */
	private boolean tryAgain(int attempts, long startTime)
	{
		// always do the first compare
		if(attempts == 0) return true;
		// too many attempts.
		if(attempts >= 100) return false;
		// are we over a given elapsed time
		long runTime = System.currentTimeMillis() - startTime;
		if(runTime < RETRY_THRESHOLD) return true;
		return false;
	}
	
	/**
	 * Compares the states of the two refresh results. If they differ the workspaces have changed.
	 * 
	 * @return true if the workspace state has changed.
	 */
	private boolean hasChanged(WorkspaceRefreshResult before, WorkspaceRefreshResult after)
	{
		// Two null results mean neither refresh saw the workspace, so they count as unchanged. A
		// single null counts as a change.
		if(before == null && after == null) return false;
		if(before == null || after == null) return true;
		if(!before.getWorkspace().sameStateId(after.getWorkspace())) return true;
		// Any removed or listed component in the ending refresh counts as a change, even when the
		// state ids match.
		if(!after.getRemovedComponents().isEmpty()) return true;
		if(!after.getComponents().isEmpty()) return true;
		return false;
	}
}
