package com.ibm.rdm.ba.client.ui;

import org.eclipse.emf.common.EMFPlugin;
import org.eclipse.emf.common.ui.EclipseUIPlugin;
import org.eclipse.emf.common.util.ResourceLocator;

/**
 * The  main plugin class to be used in the desktop.
 */
public final class RDMClientPlugin extends EMFPlugin {
    
    /**
     * Keeps track of the singleton.
     */
   public static final RDMClientPlugin INSTANCE = new RDMClientPlugin();
   
    /**
     * Keeps track of the singleton implementation.
     */
    private static Implementation plugin;

    /**
     * Creates an instance.
     */
    public RDMClientPlugin() {
    	
        // The array holds INSTANCE, which is still null while INSTANCE itself is being
        // constructed, so the delegate locator list passed up is a single null entry.
        super(new ResourceLocator [] {INSTANCE});
    }

    /**
     * Returns the message bundle resource locator.
     * @return the message bundle resource locator.
     */
    public ResourceLocator getPluginResourceLocator() {
        // Null until the Eclipse runtime has created the Implementation, so callers during early
        // startup get null.
        return plugin;
    }

    /**
     * Returns the singleton instance of the Eclipse plugin.
     * @return the singleton instance.
     */
    public static Implementation getPlugin() {
        return plugin;
    }
    
    /**
     * Throws NullPointerException if called before the Implementation has been created by the
     * runtime.
     */
    public static String getPluginId() {
        return plugin.getBundle().getSymbolicName();
    }

    /**
     * The actual implementation of the Eclipse <b>Plugin</b>.
     */
    public static class Implementation extends EclipseUIPlugin {
        /**
         * Creates an instance.
         */
        public Implementation() {
            // The static field is set in the constructor, so the last Implementation created wins.
            super();

            // Remember the static instance.
            plugin = this;
        }
    }

}
