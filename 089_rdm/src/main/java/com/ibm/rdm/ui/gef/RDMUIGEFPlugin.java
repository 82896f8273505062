package com.ibm.rdm.ui.gef;

import org.eclipse.ui.plugin.AbstractUIPlugin;

public class RDMUIGEFPlugin extends AbstractUIPlugin {

    public static final String PLUGIN_ID = "com.ibm.rdm.ui.gef";
    public static RDMUIGEFPlugin INSTANCE;
    
    /**
     * Returns the shared instance of this plugin.
     * @return the single instance of this class in the JVM
     */
    public static RDMUIGEFPlugin getDefault() { return INSTANCE; }   
    
    /**
     * The constructor publishes the instance, so getDefault returns null until the plugin has been
     * constructed.
     */
    public RDMUIGEFPlugin() {
        INSTANCE = this;
    }

    /**
     * Reads the id from the bundle's symbolic name rather than PLUGIN_ID.
     */
    public static String getPluginId() { return getDefault().getBundle().getSymbolicName(); }

}
