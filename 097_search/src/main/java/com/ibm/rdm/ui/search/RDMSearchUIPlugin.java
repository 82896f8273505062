package com.ibm.rdm.ui.search;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The plug-in class of the search UI (com.ibm.rdm.ui.search).
 */
public final class RDMSearchUIPlugin extends AbstractUIPlugin
{

    //The shared instance.
    private static RDMSearchUIPlugin plugin;

    /**
     * Context-sensitive help id of the search view.
     */
    public static String SEARCH_CSH = "com.ibm.rdm.ui.search.search0100"; //$NON-NLS-1$

    /**
     * The constructor.
     */
    public RDMSearchUIPlugin()
    {
        super();
        // Set in the constructor, not in start, so getDefault() is non-null as soon as the
        // platform creates the plug-in.
        plugin = this;
    }

    /**
     * Returns the shared instance.
     */
    public static RDMSearchUIPlugin getDefault()
    {
        return plugin;
    }

    public static String getPluginId()
    {
        // This goes through the bundle, so it throws NullPointerException before the plug-in has
        // been constructed.
        return getDefault().getBundle().getSymbolicName();
    }
}
