/*
 * Looks up display text by key in a resource bundle loaded once at class initialization, and marks
 * a missing key instead of failing.
 */
package jalvetec.com.ibm.rdm.rql.obj;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
  private static final String BUNDLE_NAME = "jalvetec.com.ibm.rdm.rql.obj.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

  private Messages() {
  }

  public static String getString(String key) {
    try {
      return RESOURCE_BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      // Adding the char to a String joins them as text, so the key "RdfObj.2" comes back as
      // "!RdfObj.2!".
      return '!' + key + '!';
    }
  }
}
