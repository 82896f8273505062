package com.ibm.team.workitem.web.mvvm;

import com.ibm.jdojo.Deferred;
import com.ibm.jdojo.lang.DojoObject;
import com.ibm.jdojo.lang.JSError;
import com.ibm.jdojo.repository.web.rest.TeamRepositoryExceptionData;
import com.ibm.jdojo.repository.web.transport.ServiceResponseHandler;
import com.ibm.jdojo.util.JSStrings;
import com.ibm.team.rtc.foundation.api.common.model.IContributor;
import com.ibm.team.workitem.web.client.internal.ExceptionHelper;
import com.ibm.team.workitem.web.client.internal.WorkItemClient;
import com.ibm.team.workitem.web.client.internal.rest.TeamRepositoryException;

/**
 * Collection of utility functions for the mvvm model
 *
 */
public class Util extends DojoObject {

	public static final String ERROR_VALIDATING_CONTRIBUTOR = "Problems validating contributor {0}";

	/**
	 * Asks the server side whether the given contributor is a member of the specified process area.
	 * 
	 * @param projectAreaId - the item id of the project area
	 * @param processAreaItemId - the item id of the process area
	 * @param currentContributor - the contributor in question
	 * @return - a promise to be notified of whether the contributor is a member
	 */
	public static Deferred<Boolean> isMemberOf(String projectAreaId, String processAreaItemId, final IContributor currentContributor) {
		// The promise is returned even when the request throws; in that case it is never resolved
		// or rejected, so callers wait indefinitely.
		final Deferred<Boolean> promise = new Deferred<>();
		try {
			ServiceResponseHandler.IServiceResponseCallback<Boolean> onSuccess = new ServiceResponseHandler.IServiceResponseCallback<Boolean>() {
				@Override
				public void invoke(Boolean result) {
					// The result is compared with the string "true", so success depends on the
					// response carrying that text rather than a boolean value.
					promise.resolve("true".equals(result));
				}
			};
			ServiceResponseHandler.IServiceResponseCallback<TeamRepositoryExceptionData> onFailure = new ServiceResponseHandler.IServiceResponseCallback<TeamRepositoryExceptionData>() {
				@Override
				public void invoke(TeamRepositoryExceptionData result) {
					// Any server failure is reported as the same generic contributor error; the
					// exception data passed in is not used.
					promise.reject(createContributorError(currentContributor));
				}
			};
			ServiceResponseHandler<Boolean> responseHandler = new ServiceResponseHandler<Boolean>(onSuccess, onFailure);
			WorkItemClient.ParmsGetIsContributorMemberOf _parms = new WorkItemClient.ParmsGetIsContributorMemberOf();
			_parms.projectAreaItemId = projectAreaId;
			_parms.processAreaItemId = processAreaItemId;
			_parms.contributorItemId = currentContributor.getItemId();
			WorkItemClient.getIsContributorMemberOf(responseHandler, _parms); 
		} catch (final TeamRepositoryException e ) {
			// Only logged here; the caller gets no rejection for this path.
			ExceptionHelper.logException(JSStrings.substitute(ERROR_VALIDATING_CONTRIBUTOR, new String[] { currentContributor.getItemId() }), e);

		}
		return promise;
	}

	private static JSError createContributorError(IContributor currentContributor) {
		JSError error = new JSError();
		// The contributor item id fills the {0} placeholder of ERROR_VALIDATING_CONTRIBUTOR.
		error.message = JSStrings.substitute(ERROR_VALIDATING_CONTRIBUTOR, new String[] { currentContributor.getItemId() });
		return error;
	}
}
