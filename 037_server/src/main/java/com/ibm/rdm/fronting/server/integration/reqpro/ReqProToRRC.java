package com.ibm.rdm.fronting.server.integration.reqpro;

import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Synchronises one composer project with its ReqPro project: each transaction log is applied to
 * RRC by the handler for the kind of object it changed (folders for packages, requirements,
 * attribute groups for requirement types and attributes).
 */
public class ReqProToRRC extends SyncWorker {

	private static Log logger = LogFactory.getLog(ReqProToRRC.class);

	private final IInternalServiceProvider serviceProvider;

	public ReqProToRRC(IInternalServiceProvider serviceProvider, String composerProjectName) {
		super(serviceProvider, composerProjectName);
		this.serviceProvider = serviceProvider;
	}

	/**
	 * Waits one polling interval for transaction logs of the ReqPro project. No transaction log
	 * source of the ReqPro server is known to this server, so no logs are returned.
	 */
	@Override
	public List<TLog> pull(RecProSyncConnection connection) {
		List<TLog> logs = new ArrayList<TLog>();
		try {
			// Pulling is just the polling delay; the list stays empty whether the sleep ends
			// normally or is interrupted.
			Thread.sleep(SyncConfig.getInstance().getPollingDuration());
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the worker loop calling pull can see it and stop.
			Thread.currentThread().interrupt();
		}
		return logs;
	}

	/**
	 * Applies one transaction log to RRC. A failure is logged and the log is skipped, so the
	 * worker goes on with the next one.
	 */
	@Override
	public void push(RecProSyncConnection connection, TLog data) {
		try {
			switch (data.getTransactionObjectType()) {
			case PACKAGES:
				FolderHandler.doTransaction(serviceProvider, connection, data);
				break;
			case REQUIREMENTS:
				// Requirement and attribute handlers are built per log from the log itself;
				// folders use a static entry point that also takes the connection.
				new RequirementHandler(serviceProvider, data).doTransaction(data.getProject(), data.getTransactionType());
				break;
			case REQUIREMENT_TYPES:
			case ATTRIBUTES:
				new AttrGroupHandler(serviceProvider, data).doTransaction(data.getProject(), data.getTransactionObjectType(), data.getTransactionType());
				break;
			default:
				// Unhandled object types are only logged at debug level; the log is treated as
				// done.
				logger.debug("No handler for ReqPro " + data.getTransactionObjectType().getName() + " transactions of project " + composerProjectName); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (Exception e) {
			// Catching Exception keeps one failing log from stopping the worker. The log is not
			// retried.
			logger.error("Could not apply a ReqPro " + data.getTransactionObjectType().getName() + " transaction to project " + composerProjectName, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
