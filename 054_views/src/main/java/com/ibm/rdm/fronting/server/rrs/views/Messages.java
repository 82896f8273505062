/*
 * Exposes localized message strings as static fields; the static initializer has Eclipse NLS fill
 * each public String field from the bundle entry whose key matches the field name.
 */
package com.ibm.rdm.fronting.server.rrs.views;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
    private static final String BUNDLE_NAME = "com.ibm.rdm.fronting.server.rrs.views.messages"; //$NON-NLS-1$

    public static String ViewPostRequest_0;

    public static String ViewQueryRequest_4;

    public static String ViewQueryRequest_5;
    public static String ViewValidator_0;

    static
    {
    	NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages()
    {
    }
}
