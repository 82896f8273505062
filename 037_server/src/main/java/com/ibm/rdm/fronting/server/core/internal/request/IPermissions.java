/*
 * Declares a permission check that takes the execution context, a project context and the raw
 * request body, and may throw.
 */
package com.ibm.rdm.fronting.server.core.internal.request;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;

public interface IPermissions {
	public abstract void checkPermissions(IInternalHttpServiceExecutionContext context, ProjectContext projectCntx, byte[] body)
			throws Exception;
}
