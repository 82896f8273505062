/*
 * Contract for a dashboard migration in three steps: start it, poll its status until it finishes,
 * then complete it.
 */
package com.ibm.rdm.fronting.server.core.dashboards;

import com.ibm.rdm.fronting.server.core.dashboards.DashboardStatusParser.DashboardMigrationStatus;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public interface IDashboardMigrationHelper {
	
	public void startDashboardMigration(IInternalHttpServiceExecutionContext context) throws Exception;
	
	/**
	 * Returns the parsed status or null, and may throw a failure recorded by an earlier background
	 * task.
	 */
	public DashboardMigrationStatus pollDashboardMigrationStatus(IInternalHttpServiceExecutionContext context) throws Exception;
	
	public void completeMigration() throws Exception;
	
}
