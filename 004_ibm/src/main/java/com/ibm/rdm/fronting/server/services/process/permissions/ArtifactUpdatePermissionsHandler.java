/*
 * Checks permissions for saving a changed artifact and reports refusals with readable text. It
 * reuses the base getActions with no fallback type, so a resource without a type yields no
 * actions. On refusal it turns the denied action ids back into attribute names through
 * actionToNameMapping and throws a method-forbidden exception; after the main check it also checks
 * team ownership for any process-area change still in propChanges.
 */
package com.ibm.rdm.fronting.server.services.process.permissions;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.diff.IRDFPropertyValueChange;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMOperation;
import com.ibm.rdm.fronting.server.common.process.operations.models.AllowableAction;
import com.ibm.rdm.fronting.server.common.process.operations.models.OperationsReponse;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.exception.PermissionsForbiddenException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.process.IOperationsService;

import org.eclipse.osgi.util.NLS;

/**
 * This class provides the implementation of IPermissionsHandler
 * 
 * It is used to check permissions when an artifact is 
 * being modified.
 * 
 */
public class ArtifactUpdatePermissionsHandler extends AbstractArtifactUpdatePermissionsHandler implements
		IPermissionsHandler {

	public ArtifactUpdatePermissionsHandler(IInternalServiceProvider provider, String projectUrl, String configuration,
			String processArea, Resource toResource, Resource fromResource, String component) {
		super(provider, projectUrl, configuration, processArea, toResource, fromResource, null, component);
		// Enforces a non-null configuration; passing null throws immediately.
		Preconditions.checkNotNull(configuration,
				"configuration must not be null when constructing ArtifactUpdatePermissionsHandler.");
	}

	@Override
	public void handlePermissionsException(PermissionsForbiddenException permissionsException) {
		String message = buildMessage(permissionsException.getReport());		
		throw RRSException.newMethodForbiddenException(message);
	}

	/**
	 * Builds the refusal text from the denied actions only, using the last path segment of each
	 * action id: content modification sets a flag, and other ids are looked up as attribute names.
	 */
	private String buildMessage(final OperationsReponse report) {
		/* get allowable actions (actionIds) that are not allowed */
		boolean content_not_allowed = false;

		Iterable<AllowableAction> notAllowed = Iterables.filter(report.getAllowableActions(),
				new Predicate<AllowableAction>() {

					@Override
					public boolean apply(AllowableAction input) {
						return !input.isAllowed();
					}
				});
		Iterable<String> actionsNotAllowed = Iterables.transform(notAllowed, new Function<AllowableAction, String>() {
			@Override
			public String apply(AllowableAction input) {
				return input.getActionId();
			}
		});

		String attributes = "";

		/* get the names of the attributes corresponding to ids, on the action id that had permissions errors */
		for (String actionString : actionsNotAllowed) {
			String actionId = actionString.substring(actionString.lastIndexOf("/") + 1);
			String name = actionToNameMapping.get(actionId);
			if (actionId.equals(IOperationsService.TeamAction.ModifyContent.getActionId())) {
				content_not_allowed = true;		
			} else if (name != null && !name.equals("")){ 
				if (!attributes.equals("")) {
					attributes += ", ";
				}
				attributes += name;
			}
		}

		String message = "";
		if(!attributes.equals("")){
			 message = NLS.bind(
				RRSNLS.getNLS(ServerMessages.class).OperationsProvider_ModifyTypeError,
					new Object[] { attributes, typeName });
		}		
		// The content message is appended after a newline, so when no attribute names were
		// collected the message starts with a line break.
		if (content_not_allowed) {
			message += "\n"
					+ NLS.bind(RRSNLS.getNLS(ServerMessages.class).OperationsProvider_ModifyContent,
							new Object[] { typeName });
		}

		return message;
	}
	
	/**
	 * Runs the base permission check first, then starts a team-ownership check for each
	 * process-area change with a previous value; propChanges stays null if getActions never ran.
	 */
	@Override
	public void handlePermissions(){
		super.handlePermissions();
		if (propChanges==null) {
			return;
		}
		for (IRDFPropertyValueChange propChange : propChanges) {
			if (propChange.getPropertyUri().equals(RRMOperation.processArea.getURI()) && propChange.getFrom() != null) {
				TeamOwnershipPermissionsHandler teamHandler = new TeamOwnershipPermissionsHandler(provider,
						projectUrl, configuration, getProcessArea());
				teamHandler.handlePermissions();
			}
		}
	}
}
