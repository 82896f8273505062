/*
 * Defines debug option keys for the common plug-in as string constants. Each key is built when the
 * class loads, from the symbolic name returned by CommonPlugin.INSTANCE plus a path suffix.
 */
package com.ibm.rdm.ba;

/**
 * The options of the common plug-in
 */
public final class CommonDebugOptions {

    private CommonDebugOptions() {
    }

    /**
     * Root key that every other key extends, so CommonPlugin.INSTANCE must already be available
     * when this class first loads.
     */
    public static final String DEBUG = CommonPlugin.INSTANCE.getSymbolicName() + "/debug"; //$NON-NLS-1$

    
    public static final String EXCEPTIONS_CATCHING = DEBUG + "/exceptions/catching"; //$NON-NLS-1$

    
    public static final String EXCEPTIONS_THROWING = DEBUG + "/exceptions/throwing"; //$NON-NLS-1$

    
    public static final String METHODS_ENTERING = DEBUG + "/methods/entering"; //$NON-NLS-1$

    
    public static final String METHODS_EXITING = DEBUG + "/methods/exiting"; //$NON-NLS-1$
}
