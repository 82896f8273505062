package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.service.AbstractConfigurationPropertyValidator;
import com.ibm.team.repository.service.internal.nls.Messages;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 *
 * Allows user to validate properties settings such as "applicationXFrameOptions" or "moduleXFrameOptions".
 *
 * Validation is non-trivial because of the ALLOW-FROM value.  This would be
 * correct syntax for such a value:
 *
 *    ALLOW-FROM https://example.com
 *
 *
 */
public class XFrameOptionsValidator extends AbstractConfigurationPropertyValidator
{


	private static final String DENY = "DENY"; //$NON-NLS-1$
	private static final String SAMEORIGIN = "SAMEORIGIN"; //$NON-NLS-1$
	private static final String ALLOW_FROM = "ALLOW-FROM"; //$NON-NLS-1$

   /**
    * @param option
    * @return  a String that is an acceptable value for X-Frame-Options.
    * @throws IllegalArgumentException  if {@code option} does not
    *          represent a valid setting.
    */
	static String normalizeXFrameOption(String option) {
		// Trimmed before the empty check, so a value of only whitespace yields null rather than an
		// error. A null option throws NullPointerException.
		option = option.trim();
		String upperCaseOption = option.toUpperCase();

		if ( option.length() == 0) {
			return null;
		}

		// The match ignores case, but the result is the canonical upper-case form, e.g. " deny "
		// becomes "DENY".
		if (upperCaseOption.equals(DENY)) {
			return DENY;
		}
		if (upperCaseOption.equals(SAMEORIGIN)) {
			return SAMEORIGIN;
		}
		// Matches on prefix only, so a value such as "ALLOW-FROMX" also goes here and is rejected
		// there.
		if (upperCaseOption.startsWith(ALLOW_FROM)) {
			return normalizeAllowFromOption(option);
		}

		String invalidMessage = NLS.bind(Messages.getServerString("XFrameOptionsValidator.valueXIsNotValue"), option); //$NON-NLS-1$
		throw new IllegalArgumentException(invalidMessage);
	}

	private static final Pattern WHITESPACE = Pattern.compile("\\s+"); //$NON-NLS-1$

	private static String normalizeAllowFromOption(String option) {
		//  ASSERT: option starts with ALLOW-FROM, case insensitive.

		String[] parts = WHITESPACE.split(option, 2);
		if( parts.length != 2) {
			throw new IllegalArgumentException(Messages.getServerString("XFrameOptionsValidator.allowFromNotFollowedByUrl")); //$NON-NLS-1$
		}
		String uri = parts[1].trim();
		if(uri.length() == 0) {
			throw new IllegalArgumentException(Messages.getServerString("XFrameOptionsValidator.allowFromNotFollowedByUrl")); //$NON-NLS-1$
		}
		try {
			URI u = new URI(uri);

			return new StringBuilder(ALLOW_FROM).append(" ").append(u.toString()).toString();  //$NON-NLS-1$
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(Messages.getServerString("XFrameOptionsValidator.allowFromNotFollowedByUrl"), e); //$NON-NLS-1$
		}
	}

	/**
	 * Validate the properties by invoking {@link #normalizeXFrameOption(String)}.
	 */
	public Map<String, IStatus> validateProperties( Map<String,Object> properties, boolean fast) {

		final String pluginId = RepoServiceBundleActivator.getBundleSymbolicName();
		final Map<String,IStatus> result = new HashMap<String,IStatus>(properties.size());

		for(final Map.Entry<String, Object> entry : properties.entrySet()) {
			final String property = entry.getKey();
			// Each property maps to OK with its value, or to ERROR with the exception message. A
			// non-string value fails the cast and is reported as ERROR.
			final String value = (String)entry.getValue();

			try {
				normalizeXFrameOption(value);
				result.put(property, new Status(IStatus.OK, pluginId, value));
			} catch(final RuntimeException e) {
				result.put(property, new Status(IStatus.ERROR, pluginId, e.getMessage()));
			}
		}

		return result;
	}

	public Map<String,IStatus> validateProperties( Map<String,Object> properties, boolean fast, Map<String,Object> services) {
		return validateProperties(properties, fast);
	}
}
