package com.ibm.rdm.web.ext.servlet;

import org.eclipse.osgi.util.NLS;

/**
 * Fields are filled by name from the "messages" bundle of this package when the class loads; a
 * field with no matching key gets no message.
 */
public class Messages extends NLS
{
    private static final String BUNDLE_NAME = "com.ibm.rdm.web.ext.servlet.messages";//$NON-NLS-1$

    public static String ServletInitializeInfo;

    public static String ServletGetNotInitializedError;

    static
    {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }


    private Messages()
    {}
}
