/*
 * Formats user-facing messages by looking keys up in a resource bundle that is loaded once, when
 * the class initializes, and shared by all callers.
 */
package jalvetec.com.ibm.rdm.rql.expr;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String BUNDLE_NAME = "jalvetec.com.ibm.rdm.rql.expr.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			// A missing key does not throw; it comes back wrapped in exclamation marks, so
			// "Params.4" becomes "!Params.4!" and the gap shows in the output.
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

}
