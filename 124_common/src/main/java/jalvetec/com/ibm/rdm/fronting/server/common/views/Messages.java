/*
 * Loads this package's messages bundle into the public static string fields, matching each key to
 * a field name.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.views;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "jalvetec.com.ibm.rdm.fronting.server.common.views.messages"; //$NON-NLS-1$

	public static String GridView_5;
	
	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
