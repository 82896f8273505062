/*
 * Holds localized message strings, which NLS fills from the moduleServiceMessages bundle when the
 * class loads.
 */
package com.ibm.rdm.fronting.server.rrs.modules;

import org.eclipse.osgi.util.NLS;

public class ModuleServiceMessages extends NLS {

	public static String Missing_Parameter;

    static {
        // initialize NLS messages
        NLS.initializeMessages("moduleServiceMessages", ModuleServiceMessages.class);
    }
}
