/*
 * Checks the query string of a GET links URL and collects errors in a list, where an empty list
 * means the URL passed. A URL with no query at all is rejected. When a query is present, the
 * source and target parameters may not be combined with sourceOrTarget.
 */
package com.ibm.rdm.fronting.server.rrs.links.validation;

import com.ibm.rdm.fronting.server.common.validation.IURLValidator;
import com.ibm.rdm.fronting.server.common.validation.URLValidationError;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;
import com.ibm.rdm.fronting.server.rrs.links.LinkService20Messages;
import com.ibm.team.jfs.app.http.util.UriUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

/**
 * This validator checks for validation errors in:
 * <ul>
 * <li>GET Links methods</li>
 * </ul>
 *
 */
public class LinkURLValidator implements IURLValidator {

	public LinkURLValidator() {
		super();
	}

	@Override
	public List<ValidationError> validateURL(URL url) {
		List<ValidationError> errors = new ArrayList<ValidationError>();
		// URL.getQuery returns null when the URL has no query part, which validateQueryString
		// treats as its own error.
		validateQueryString(url, errors, url.getQuery());
		return errors;
	}

	/**
	 * Validates query string parameters for GET Links.
	 *
	 * @param url
	 * @param errors
	 * @param queryString
	 */
	private void validateQueryString(URL url, List<ValidationError> errors, String queryString) {
		// For example, a bare links URL with no query gets one error, and the method returns
		// before any parsing.
		if (queryString == null) {
			errors.add(new URLValidationError(url, NLS.bind(LinkService20Messages.Error_URL_Not_Allowed_Without_Parameters, url.toExternalForm())));
			return;
		}

		Map<String, String[]> map = UriUtil.parseQueryParameters(queryString);
		String[] sourceParams = map.get("source"); //$NON-NLS-1$
		String[] targetParams = map.get("target"); //$NON-NLS-1$
		String[] sourceOrTargetParams = map.get("sourceOrTarget"); //$NON-NLS-1$

		// A parameter counts as present only if the parsed map holds at least one value for it.
		boolean hasSourceParams = (sourceParams != null && sourceParams.length > 0);
		boolean hasTargetParams = (targetParams != null && targetParams.length > 0);
		boolean hasSourceOrTargetParams = (sourceOrTargetParams != null && sourceOrTargetParams.length > 0);

		// Parameters "source" and "target" cannot be used together with "sourceOrTarget":
		if ( (hasSourceParams || hasTargetParams) && hasSourceOrTargetParams ) {
			// For example, ?source=a&sourceOrTarget=b gives one error, while ?source=a&target=b or
			// ?foo=1 pass without errors.
			errors.add(new URLValidationError(url, NLS.bind(LinkService20Messages.Error_Invalid_QueryString_Params, url.toExternalForm())));
		}
	}

}
