/*
 * Checks configuration property values as X-Frame-Options header settings. Each value is trimmed
 * and matched case-insensitively against DENY, SAMEORIGIN or an ALLOW-FROM prefix, then rewritten
 * to canonical form. An ALLOW-FROM value is split at its first whitespace run, and the rest must
 * parse as a URI. validateProperties runs every property through normalizeXFrameOption and maps it
 * to an OK or ERROR status.
 */
package net.galbenia.ajax.service.internal;

import com.ibm.team.repository.service.AbstractConfigurationPropertyValidator;
import com.ibm.team.repository.service.Messages;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.galbenia.ajax.internal.Activator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class XFrameOptionsValidator extends AbstractConfigurationPropertyValidator {

	private static Messages messages = Messages.getMessages(XFrameOptionsService.class);

	private static final String DENY = "DENY"; // NON-NLS-1$
	private static final String SAMEORIGIN = "SAMEORIGIN"; // NON-NLS-1$
	private static final String ALLOW_FROM = "ALLOW-FROM"; // NON-NLS-1$

	/**
	 * Normalizes a string to its canonical X-Frame-Options form, such as
	 * {@code ALLOW-FROM http://example.com}.
	 *
	 * @param option to strip
	 * @return normalized form or {@code null} if options is empty
	 * @throws IllegalArgumentException if option is not recognized
	 */
	static String normalizeXFrameOption(String option) {
		// Trimming comes before the empty check, so a blank value returns null and counts as
		// valid; a null value throws here instead.
		option = option.trim();
		String upperCaseOption = option.toUpperCase();
		if (option.isEmpty()) {
			return null;
		} else if (upperCaseOption.equals(DENY)) {
			return DENY;
		} else if (upperCaseOption.equals(SAMEORIGIN)) {
			return SAMEORIGIN;
		} else if (upperCaseOption.startsWith(ALLOW_FROM)) {
			return normalizeAllowFromOption(option);
		} else {
			String invalidMessage = messages.getClientString("XFrameOptionsValidator.valueXIsNotValue", new Object[] { option }); //$NON-NLS-1$
			throw new IllegalArgumentException(invalidMessage);
		}
	}

	private static final Pattern WHITESPACE = Pattern.compile("\\s+"); //$NON-NLS-1$

	private static String normalizeAllowFromOption(String option) {
		String[] parts = WHITESPACE.split(option, 2);
		if (parts.length != 2) {
			throw new IllegalArgumentException(messages.getClientString("XFrameOptionsValidator.allowFromNotFollowedByUrl")); //$NON-NLS-1$
		} else {
			String uri = parts[1].trim();
			if (uri.isEmpty()) {
				throw new IllegalArgumentException(messages.getClientString("XFrameOptionsValidator.allowFromNotFollowedByUrl")); //$NON-NLS-1$
			} else {
				try {
					// The URI is built only to check its syntax and is then discarded.
					new URI(uri);
				} catch (URISyntaxException e) {
					throw new IllegalArgumentException(messages.getClientString("XFrameOptionsValidator.allowFromNotFollowedByUrl"), e); //$NON-NLS-1$
				}
				return new StringBuilder(ALLOW_FROM).append(' ').append(uri.toString()).toString();
			}
		}
	}

	@Override
	public Map<String, IStatus> validateProperties(Map<String, Object> properties, boolean fast) {
		String pluginId = Activator.instance().getBundle().getSymbolicName();
		Map<String, IStatus> result = new HashMap<String, IStatus>(properties.size());
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			String property = entry.getKey();
			// This cast is outside the try, so a value that is not a String throws out of the
			// method rather than producing an ERROR status.
			String value = (String) entry.getValue();
			try {
				normalizeXFrameOption(value);
				// The OK status carries the value as given, not its normalized form.
				result.put(property, new Status(IStatus.OK, pluginId, value));
			} catch (RuntimeException e) {
				result.put(property, new Status(IStatus.ERROR, pluginId, e.getMessage()));
			}
		}
		return result;
	}

	@Override
	public Map<String, IStatus> validateProperties(Map<String, Object> properties, boolean fast, Map<String, Object> services) {
		// The services map is ignored.
		return validateProperties(properties, fast);
	}

}
