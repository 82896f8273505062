/*
 * Specializes the multi-component context for one local workspace connection. It exposes a primary
 * remote descriptor and an array of descriptors, and can fetch a change-history sync report under
 * a progress monitor.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.model;

import com.ibm.team.filesystem.client.internal.utils.ConnectionFacade;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IWorkspaceSyncContext extends IMultiComponentSyncContext {

	IWorkspaceConnection getLocal();
	ConnectionFacade getRemoteConnectionDescriptor();
	/**
	 * The array form sits beside the single descriptor getter; which entry the single getter
	 * returns is left to implementations.
	 */
	ConnectionFacade[] getRemoteConnectionDescriptors();
	IChangeHistorySyncReport getSyncReport(IProgressMonitor monitor) throws TeamRepositoryException;
	
}
