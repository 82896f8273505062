/*
 * Exposes stored options over REST at three scopes: user options keyed by project area and the
 * authenticated contributor, project options keyed by project area and category, and global
 * options keyed by category alone. Each create and update method first rejects requests that
 * SecurityHelper flags as possible CSRF, then resolves the project area and delegates to
 * IOptionService.saveOption or saveGlobalOption. Read methods delegate to getByAttributes or
 * getByMultipleAttributes with a final flag of false. Project values in the RQM_RELATED_LINKS
 * category pass through escapeLink before saving, and every service-backed method traces its name
 * on entry and again in a finally block.
 */
package com.ibm.rational.test.lm.service.option;

import com.ibm.rational.test.lm.common.model.Option;
import com.ibm.rational.test.lm.common.model.OptionHandle;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rational.test.lm.logging.ITracer;
import com.ibm.rational.test.lm.logging.RlmTracer;
import com.ibm.rational.test.lm.service.RestUtils;
import com.ibm.rqm.common.service.IOptionService;
import com.ibm.rqm.common.service.rest.IOption;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.permission.SecurityHelper;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

/**
 * Implementation of options REST service, delegates to the
 * IOptionService to perform the requested options operations.
 */
public final class OptionRestService extends AbstractService implements IOptionRestService
{

	/**
	 * CLASS
	 */
	private static final Class<OptionRestService> CLASS = OptionRestService.class;

	/**
	 * The logger.
	 */
	private static final ITracer g_logger = RlmTracer.getTracer("com.ibm.rational.test.lm.service");

	/**
	 * Public constructor.
	 */
	public OptionRestService() {
		super();
	}

	/**
	 * @see com.ibm.rqm.common.service.rest.IOptionRestService#postCreateUserOption(IOptionRestService.CreateOptionParameters)
	 */
	public IOption postCreateUserOption(CreateOptionParameters params)
			throws TeamOperationCanceledException, TeamRepositoryException {

		IOptionService optionService = (IOptionService) getService(IOptionService.class);
		g_logger.trace(CLASS, "postCreateUserOption", null);
		try {
			// The check runs before any lookup or save, so a flagged request changes nothing; the
			// thrown PermissionDeniedException still passes through the finally block and is
			// traced on exit.
			if (SecurityHelper.couldBeCSRFAttack())
			{
				throw new PermissionDeniedException("The user has the roles required to perform this operation, but the " + //$NON-NLS-1$
						"permission has been denied because this request might have been forged by a malicous website." + //$NON-NLS-1$
						" To prove that this request is not part of a CSRF attack add a new HTTP header with the name '" + //$NON-NLS-1$
						"X-Jazz-CSRF-Prevent' and use the current JSESSIONID value as the value."); //$NON-NLS-1$
			}
			// Turns the item id from the request into the project area handle that scopes both the
			// lookup and the save below.
			IProjectAreaHandle paHandle = RestUtils.getProjectAreaHandle(params.projectAreaItemId);
			IContributorHandle contrib = getAuthenticatedContributor();
			// The result is discarded, so the call matters only for what it does inside
			// IOptionService; the final flag is true here, where the read methods pass false.
			optionService.getByAttributes(paHandle, contrib, null, true);
			// A first argument of false marks a user option; the save carries the contributor but
			// no category and no existing handle, unlike the update methods.
			return optionService.saveOption(false, paHandle, null, contrib, null, params.value);
		}
		finally {
			g_logger.trace(CLASS, "postCreateUserOption", null);
		}
	}


	/**
	 * @see com.ibm.rqm.common.service.rest.IOptionRestService#postCreateProjectOption(IOptionRestService.CreateOptionParameters)
	 */
	public IOption postCreateProjectOption(CreateOptionParameters params)
			throws TeamOperationCanceledException, TeamRepositoryException {

		IOptionService optionService = (IOptionService) getService(IOptionService.class);
		g_logger.trace(CLASS, "postCreateProjectOption", null);
		try {
			if (SecurityHelper.couldBeCSRFAttack())
			{
				throw new PermissionDeniedException("The user has the roles required to perform this operation, but the " + //$NON-NLS-1$
						"permission has been denied because this request might have been forged by a malicous website." + //$NON-NLS-1$
						" To prove that this request is not part of a CSRF attack add a new HTTP header with the name '" + //$NON-NLS-1$
						"X-Jazz-CSRF-Prevent' and use the current JSESSIONID value as the value."); //$NON-NLS-1$
			}
			IProjectAreaHandle paHandle = RestUtils.getProjectAreaHandle(params.projectAreaItemId);
			// Same discarded pre-save lookup as for user options, keyed by category instead of
			// contributor.
			optionService.getByAttributes(paHandle, null, params.category, true);
			String value = params.value;
			// params.category must be non-null here, because equals is called on it before
			// anything is saved.
			if (params.category.equals(ProjectCategory.RQM_RELATED_LINKS.name())) {
				value = escapeLink(value);
			}
			// A first argument of true marks a project option; the category is passed and the
			// contributor is not.
			return optionService.saveOption(true, paHandle, null, null, params.category, value);
		}
		finally {
			g_logger.trace(CLASS, "postCreateProjectOption", null);
		}

	}

	/**
	 * @see com.ibm.rqm.common.service.rest.IOptionRestService#postCreateGlobalOption(IOptionRestService.CreateOptionParameters)
	 */
	public IOption postCreateGlobalOption(CreateOptionParameters params)
			throws TeamRepositoryException {

		IOptionService optionService = (IOptionService) getService(IOptionService.class);
		g_logger.trace(CLASS, "postCreateGlobalOption", null);
		try {
			if (SecurityHelper.couldBeCSRFAttack())
			{
				throw new PermissionDeniedException("The user has the roles required to perform this operation, but the " + //$NON-NLS-1$
						"permission has been denied because this request might have been forged by a malicous website." + //$NON-NLS-1$
						" To prove that this request is not part of a CSRF attack add a new HTTP header with the name '" + //$NON-NLS-1$
						"X-Jazz-CSRF-Prevent' and use the current JSESSIONID value as the value."); //$NON-NLS-1$
			}
			// Global scope passes neither project area nor contributor, so only the category
			// identifies the option.
			optionService.getByAttributes( null, null, params.category, true);
			// A null first argument to saveGlobalOption creates, while the update path passes an
			// existing handle in this position.
			return optionService.saveGlobalOption(null, params.category, params.value);
		}
		finally {
			g_logger.trace(CLASS, "postCreateGlobalOption", null);
		}

	}

	/**
	 * @see com.ibm.rqm.common.service.rest.IOptionRestService#postUpdateUserOption(IOptionRestService.UpdateOptionParameters)
	 */
	public IOption postUpdateUserOption(UpdateOptionParameters params)
			throws TeamOperationCanceledException, TeamRepositoryException {

		g_logger.trace(CLASS, "postUpdateUserOption", null);
		IOptionService optionService = (IOptionService) getService(IOptionService.class);
		try {
			if (SecurityHelper.couldBeCSRFAttack())
			{
				throw new PermissionDeniedException("The user has the roles required to perform this operation, but the " + //$NON-NLS-1$
						"permission has been denied because this request might have been forged by a malicous website." + //$NON-NLS-1$
						" To prove that this request is not part of a CSRF attack add a new HTTP header with the name '" + //$NON-NLS-1$
						"X-Jazz-CSRF-Prevent' and use the current JSESSIONID value as the value."); //$NON-NLS-1$
			}
			IProjectAreaHandle paHandle = RestUtils.getProjectAreaHandle(params.projectAreaItemId);
			// Builds a handle straight from the UUID without fetching, so the stored option's type
			// and category are not checked here.
			OptionHandle handle = (OptionHandle) ModeledItemTypes.OPTION_ITEM_TYPE.createItemHandle(params.optionUuid, null);
			// Passes the handle with a null contributor and category, so only the value from the
			// request is supplied to the save.
			return optionService.saveOption(false, paHandle, handle, null, null, params.value);
		}
		finally {
			g_logger.trace(CLASS, "postUpdateUserOption", null);
		}
	}

	/**
	 * @see com.ibm.rqm.common.service.rest.IOptionRestService#postUpdateProjectOption(IOptionRestService.UpdateOptionParameters)
	 */
	public IOption postUpdateProjectOption(UpdateOptionParameters params)
			throws TeamOperationCanceledException, TeamRepositoryException {

		IOptionService optionService = (IOptionService) getService(IOptionService.class);
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		g_logger.trace(CLASS, "postUpdateProjectOption", null);
		try {
			if (SecurityHelper.couldBeCSRFAttack())
			{
				throw new PermissionDeniedException("The user has the roles required to perform this operation, but the " + //$NON-NLS-1$
						"permission has been denied because this request might have been forged by a malicous website." + //$NON-NLS-1$
						" To prove that this request is not part of a CSRF attack add a new HTTP header with the name '" + //$NON-NLS-1$
						"X-Jazz-CSRF-Prevent' and use the current JSESSIONID value as the value."); //$NON-NLS-1$
			}
			IProjectAreaHandle paHandle = RestUtils.getProjectAreaHandle(params.projectAreaItemId);
			OptionHandle handle = (OptionHandle) ModeledItemTypes.OPTION_ITEM_TYPE.createItemHandle(params.optionUuid, null);
			// The item is fetched because update parameters carry no category, and the stored
			// category decides whether the value is escaped.
			Option option = (Option) itemService.fetchItem(handle, null);
			String value = params.value;
			// The fetched option must have a non-null category for this comparison to run.
			if (option.getCategory().equals(ProjectCategory.RQM_RELATED_LINKS.name())) {
				value = escapeLink(value);
			}
			// As with user updates, only the handle and the possibly escaped value are passed; the
			// category is not.
			return optionService.saveOption(true, paHandle, handle, null, null, value);
		}
		finally {
			g_logger.trace(CLASS, "postUpdateProjectOption", null);
		}

	}

	/**
	 * @see com.ibm.rqm.common.service.rest.IOptionRestService#postUpdateGlobalOption(IOptionRestService.UpdateOptionParameters)
	 */
	public IOption postUpdateGlobalOption(UpdateOptionParameters params)
			throws TeamRepositoryException {

		IOptionService optionService = (IOptionService) getService(IOptionService.class);
		g_logger.trace(CLASS, "postUpdateGlobalOption", null);
		try {
			if (SecurityHelper.couldBeCSRFAttack())
			{
				throw new PermissionDeniedException("The user has the roles required to perform this operation, but the " + //$NON-NLS-1$
						"permission has been denied because this request might have been forged by a malicous website." + //$NON-NLS-1$
						" To prove that this request is not part of a CSRF attack add a new HTTP header with the name '" + //$NON-NLS-1$
						"X-Jazz-CSRF-Prevent' and use the current JSESSIONID value as the value."); //$NON-NLS-1$
			}
			// Global updates build the handle from the UUID just as project updates do, but skip
			// the fetch and never escape the value.
			OptionHandle existingOption = (OptionHandle) ModeledItemTypes.OPTION_ITEM_TYPE.createItemHandle(params.optionUuid, null);
			// The category is null because the existing handle identifies the option.
			return optionService.saveGlobalOption(existingOption, null, params.value);
		}
		finally {
			g_logger.trace(CLASS, "postUpdateGlobalOption", null);
		}

	}

	/**
	 * @see com.ibm.rqm.common.service.rest.IOptionRestService#getUserOption(IOptionRestService.GetOptionParameters)
	 */
	public IOption getUserOption(GetOptionParameters params)
			throws TeamRepositoryException {

		IOptionService optionService = (IOptionService) getService(IOptionService.class);
		g_logger.trace(CLASS, "getUserOption", null);
		try {
			// Reads the option for the calling user in the given project area; passing null as the
			// category matches how user options are saved.
			return optionService.getByAttributes(RestUtils.getProjectAreaHandle(params.projectAreaItemId), getAuthenticatedContributor(), null, false);
		}
		finally {
			g_logger.trace(CLASS, "getUserOption", null);
		}
	}

	/**
	 * @see com.ibm.rqm.common.service.rest.IOptionRestService#getProjectOption(IOptionRestService.GetOptionParameters)
	 */
	public IOption getProjectOption(GetOptionParameters params)
			throws TeamRepositoryException {

		IOptionService optionService = (IOptionService) getService(IOptionService.class);
		g_logger.trace(CLASS, "getProjectOption", null);
		try {
			// Looks up by project area and category with no contributor, mirroring the arguments
			// used when a project option is created.
			return optionService.getByAttributes(RestUtils.getProjectAreaHandle(params.projectAreaItemId), null, params.category, false);
		}
		finally {
			g_logger.trace(CLASS, "getProjectOption", null);
		}
	}

	public Map<String, IOption> getProjectOptions(GetMultipleOptionParameters params)
			throws TeamRepositoryException {

		IOptionService optionService = (IOptionService) getService(IOptionService.class);
		g_logger.trace(CLASS, "getProjectOptions", null);
		try {
			// Passes the whole category list in one call and returns the map that
			// getByMultipleAttributes builds, unchanged.
			return optionService.getByMultipleAttributes(RestUtils.getProjectAreaHandle(params.projectAreaItemId), null, params.categoryList, false);
		}
		finally {
			g_logger.trace(CLASS, "getProjectOptions", null);
		}
	}

	/**
	 * @see com.ibm.rqm.common.service.rest.IOptionRestService#getGlobalOption(IOptionRestService.GetOptionParameters)
	 */
	public IOption getGlobalOption(GetOptionParameters params)
			throws TeamRepositoryException {

		IOptionService optionService = (IOptionService) getService(IOptionService.class);
		g_logger.trace(CLASS, "getGlobalOption", null);
		try {
			// With project area and contributor both null, the category alone selects the global
			// option.
			return optionService.getByAttributes( null, null, params.category, false);
		}
		finally {
			g_logger.trace(CLASS, "getGlobalOption", null);
		}
	}

	/**
	 * Returns a fixed string with no service call, no security check and no tracing.
	 */
	public String getGlobalPingOption() {
		return "RQM"; //$NON-NLS-1$
	}

	/**
	 * Escapes angle brackets in the "url" entry of each link in a JSON array;
	 * returns the input unchanged if it cannot be parsed.
	 */
	private String escapeLink(String unencodedString) {
		// A null input skips parsing and is returned as null.
		if (unencodedString != null) {
			StringReader sr = new StringReader(unencodedString);
			try {
				// The input must be a JSON array whose elements are objects holding a string
				// "url"; only an IOException from parsing is caught below.
				JSONArray array = JSONArray.parse(sr);
				for (int num = 0; num < array.size(); num++) {
					JSONObject object = (JSONObject) array.get(num);
					String url = (String) object.get("url"); //$NON-NLS-1$
					// Only angle brackets are replaced: "a<b>" becomes "a&lt;b&gt;". An existing
					// "&" is left as is, so running this twice does not change the result further.
					url = url.replaceAll("<", "&lt;"); //$NON-NLS-1$ //$NON-NLS-2$
					// Both replacements work on the same local copy, so "<a>" becomes "&lt;a&gt;"
					// after the two steps.
					url = url.replaceAll(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$
					// Writes the escaped url back into the same object held by the array, so the
					// serialisation below includes it.
					object.put("url", url); //$NON-NLS-1$
				}
				// The result is re-serialised from the parsed array, so its layout can differ from
				// the input even when no url needed escaping.
				return array.toString();
			} catch (IOException e) {
				// On a read or parse failure the original string is stored unescaped.
				return unencodedString;
			}
		}
		return unencodedString;
	}

}
