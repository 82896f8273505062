/*
 * Supplies the generation step of a lazily built change-history delta for a component replace.
 * generate compares the change history of the entry's component between the old and the seed
 * configuration and writes the comparison into result through the transaction context. The
 * workspace, source and report go to the superclass. generate takes no arguments, so all its
 * inputs come from the fields set here.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.service.internal.ScmTransactionContext;

class WorkspaceUtils$7$1 extends LazyChangeModificationHistoryDelta {
	final WorkspaceUtils$7 outer;
	private final ComponentEntry wce;
	private final ConfigurationHandle oldConfig;
	private final ConfigurationHandle seedConfiguration;
	private final UpdateReport result;
	private final ScmTransactionContext rtc;

	WorkspaceUtils$7$1(WorkspaceUtils$7 outer, IWorkspaceHandle workspace, IContextHandle source, IUpdateReport report, ComponentEntry wce, ConfigurationHandle oldConfig, ConfigurationHandle seedConfiguration, UpdateReport result, ScmTransactionContext rtc) {
		super(workspace, source, report);
		this.outer = outer;
		this.wce = wce;
		this.oldConfig = oldConfig;
		this.seedConfiguration = seedConfiguration;
		this.result = result;
		this.rtc = rtc;
	}

	/**
	 * The component is read from wce when generate runs, not when the object is built.
	 */
	protected void generate() throws TeamRepositoryException {
	    ConfigurationUtils.compareChangeHistoryConfigurations(wce.getComponent(), oldConfig, seedConfiguration,
	    result, rtc);
	}
}
