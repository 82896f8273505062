/*
 * Checks permissions when a module binding is modified, using the shared base to compute actions
 * with a caller-supplied fallback type, and on refusal throws a method-forbidden exception naming
 * the type, with the original refusal as its cause.
 */
package com.ibm.rdm.fronting.server.services.process.permissions;

import com.google.common.base.Preconditions;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.exception.PermissionsForbiddenException;
import com.ibm.rdm.fronting.server.exception.RRSException;

import org.eclipse.osgi.util.NLS;

/**
 * This class provides the implementation of IPermissionsHandler
 * 
 * It is used to check permissions when a module binding is 
 * being modified.
 * 
 */
public class UpdateModuleBindingPermissionsHandler extends AbstractArtifactUpdatePermissionsHandler implements
		IPermissionsHandler {

	/**
	 * Takes toResource and fromResource before processArea, unlike the base constructor, and
	 * rejects a null configuration.
	 */
	public UpdateModuleBindingPermissionsHandler(IInternalServiceProvider provider, String projectUrl,
			String configuration, Resource toResource, Resource fromResource, String processArea, String type,
            String component) {
		super(provider, projectUrl, configuration, processArea, toResource, fromResource, type, component);
		Preconditions.checkNotNull(configuration,
				"vvcConfigurationUrl must not be null when constructing UpdateModuleBindingPermissionsHandler.");
	}

	@Override
	public void handlePermissionsException(PermissionsForbiddenException permissionsException) {
		throw (RRSException) RRSException.newMethodForbiddenException(NLS.bind(
				RRSNLS.getNLS(ServerMessages.class).OperationsProvider_ModifyContent, new Object[] {typeName}))
				.initCause(permissionsException);
	}
}
