package com.ibm.rdm.emf;

import com.ibm.rdm.fronting.server.common.jena.core.RRMType;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * RdmEMFPlugin
 */
public class RdmEMFPluginActivator extends Plugin {

  /**
   * The plug-in ID.
   */
  public static final String PLUGIN_ID = "com.ibm.rdm.emf";

  /**
   * The shared plug-in instance.
   */
  private static RdmEMFPluginActivator plugin = null;

  /*
   * (non-Javadoc)
   * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
   */
  public void start(BundleContext context) throws Exception {

    super.start(context);
    plugin = this;
    
    // Runs after the shared instance is set, so any code reached from RRMType.initialise() can
    // already call getDefault().
    RRMType.initialise();
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
   */
  public void stop(BundleContext context) throws Exception {

    // Cleared before super.stop so no caller gets an instance that is partway through shutdown.
    plugin = null;
    super.stop(context);
  }

  /**
   * Returns the shared instance.
   * 
   * @return the shared instance
   */
  public static RdmEMFPluginActivator getDefault() {

    return plugin;
  }

  /**
   * Return the plugin Id as the symbolic name of the running bundle,
   * rather than the programmer-supplied PLUGIN_ID.
   * @return symname
   */
  public static String getPluginId() {

    // Throws NullPointerException if called before start or after stop, because getDefault() then
    // returns null.
    return getDefault().getBundle().getSymbolicName();
  }
}
