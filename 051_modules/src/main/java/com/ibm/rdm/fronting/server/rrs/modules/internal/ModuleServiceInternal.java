package com.ibm.rdm.fronting.server.rrs.modules.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.request.IPermissions;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHeadRequest;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;

/**
 * Domain service for modules; each HTTP verb builds a one-shot command and runs it at once.
 */
public class ModuleServiceInternal extends InternalDomainServiceBase
		implements IPermissions {

	/**
	 * Do a get.
	 *
	 * @param context
	 */
	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		// GET has no module-specific command and uses the base handling.
		super.doGetInternal(context);
	}

	/**
	 * Do a head.
	 *
	 * @param context
	 */
	public void doHeadInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		// HEAD uses the generic head request, since no module-specific one exists.
		RRSHeadRequest.create(context, this).call();
	}

	/**
	 * Do a post.
	 *
	 * @param context
	 */
	public void doPostInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		// The POST command buffers the request body while it is being built.
		ModulePostRequest.create(context, this).call();
	}

	/**
	 * Do a put.
	 *
	 * @param context
	 */
	public void doPutInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		ModulePutRequest.create(context, this).call();
	}

	/**
	 * Do a delete.
	 *
	 * @param context
	 */
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		ModuleDeleteRequest.create(context, this).call();
	}

	/**
	 *
	 * @param uri
	 * @return the Modules service
	 */
	protected RRCConstants.Service getServiceInfo(String uri) {
		// Every URI maps to the Modules service; the argument is not read.
		return RRCConstants.Service.Modules;
	}

	/**
	 * Checks permissions by delegating to the base implementation.
	 *
	 * @param context
	 *            The http context
	 * @param projectContext
	 *            The ProjectContext
	 * @param graphUUID
	 *            The bytes passed on to the base check.
	 * @throws Exception
	 *             On all errors.
	 * @see com.ibm.rdm.fronting.server.core.internal.request.IPermissions#checkPermissions(com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext,
	 *      com.ibm.rdm.fronting.server.services.process.internal.ProjectContext,
	 *      byte[])
	 */
	@Override
	public void checkPermissions(IInternalHttpServiceExecutionContext context,
			ProjectContext projectContext, byte[] graphUUID) throws Exception {
		// Permissions come only from the base check; there is no extra module rule.
		super.checkPermissions(context, projectContext, graphUUID);
	}

	/**
	 * This method indicates if a license assert check should be made.
	 *
	 * @return boolean True if a license check should be made
	 */
	public boolean requiresLicenseCheck() {
		// Every module request needs a license check; there is no case without it.
		return true;
	}
}
