/*
 * Runs a component replace after first building its change-history delta. For a stream, the delta
 * and doReplace go to the advisors of the change-history modification operation, and
 * ProcessUtils.runAdvisorsFor decides how doReplace is run. Any other workspace runs doReplace at
 * once, with no advisors. In both cases the shared result is returned.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.process.IScmDeltaSource;
import com.ibm.team.scm.common.process.RepositoryRunnable;
import com.ibm.team.scm.service.internal.DeltaHelper;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.process.LazyReplacementComparisonSource;

import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;

class WorkspaceUtils$7 implements RepositoryRunnable {

	private final Workspace workspace;
	private final LazyReplacementComparisonSource deltaSrc;
	private final UpdateReport result;
	private final WorkspaceUtils.ReplaceOptions options;
	private final ScmTransactionContext rtc;
	private final IScmDeltaSource[] operands;
	private final RepositoryRunnable doReplace;
	private final ComponentEntry wce;
	private final ConfigurationHandle oldConfig;
	private final ConfigurationHandle seedConfiguration;

	WorkspaceUtils$7(Workspace workspace, LazyReplacementComparisonSource deltaSrc, UpdateReport result,
			WorkspaceUtils.ReplaceOptions options, ScmTransactionContext rtc, IScmDeltaSource[] operands,
			RepositoryRunnable doReplace, ComponentEntry wce, ConfigurationHandle oldConfig,
			ConfigurationHandle seedConfiguration) {
		this.workspace = workspace;
		this.deltaSrc = deltaSrc;
		this.result = result;
		this.options = options;
		this.rtc = rtc;
		this.operands = operands;
		this.doReplace = doReplace;
		this.wce = wce;
		this.oldConfig = oldConfig;
		this.seedConfiguration = seedConfiguration;
	}

	@Override
	public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
		// result is passed twice: once as the report the delta belongs to, and once as the report
		// the comparison writes into.
		LazyChangeModificationHistoryDelta changeHistoryDelta = new WorkspaceUtils$7$1(this,
				workspace,
				deltaSrc.getSource(),
				result, wce, oldConfig, seedConfiguration, result, rtc);
		// The return value is dropped; the call is made only so the report is built when details
		// are required.
		if (options.requireDetails()) {
			changeHistoryDelta.getUpdateReport();
		}
		if (workspace.isStream()) {
	        // operands must hold at least one element, since only the first is used as the delta
	        // source.
	        ProcessUtils.runAdvisorsFor("com.ibm.team.scm.service.changehistory.modification", workspace,
	                DeltaHelper.getChangeHistoryModificationDeltas(
	                        changeHistoryDelta,
	                        Collections.singleton(
	                        		"com.ibm.team.scm.server.modifyStream/modify/stream/components/replace"),
	                        rtc, operands[0]),
	                        doReplace,
	                        rtc);
		} else {
		    doReplace.run(null);
		}
		return result;
	}
}
