package com.ibm.rdm.ui.sidebar;

import com.ibm.rdm.core.RDMPlatform;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

public class CustomizationRegistry {
	
	private static final String EXTENSION_POINT_PLUGINID = "com.ibm.rdm.ui.sidebar"; //$NON-NLS-1$
	private static final String EXTENSION_POINT_NAME = "overviewExtension"; //$NON-NLS-1$
	
	// variables from the schema file to make life easier
	private static final String EXTENSION_ROOT = "overviewExtension"; //$NON-NLS-1$
	private static final String EXTENSION_CLASS = "extensionClass"; //$NON-NLS-1$
		
	/**
	 * Get the singleton instance.
	 * @return the singleton instance
	 */
	public static CustomizationRegistry getInstance()
	{
		return instance;
	}
	
	// singleton instance of this registry
	private static CustomizationRegistry instance = new CustomizationRegistry();
	
	private final List<OverviewExtension> overviewExtensions = new ArrayList<OverviewExtension>();
	
	// private to maintain singleton
	private CustomizationRegistry()
	{
		// Runs during class initialisation, so the extension registry is read only once; later
		// contributions are not picked up.
		loadFromRegistry();
	}
	
	private void loadFromRegistry()
	{
		String pluginId = EXTENSION_POINT_PLUGINID;
		String extensionPointId = EXTENSION_POINT_NAME;
		// Get the extension elements.
	    final IConfigurationElement[] elements = Platform.getExtensionRegistry()
	      .getConfigurationElementsFor(pluginId, extensionPointId);
		
	    for (int j = 0; j < elements.length; j++) {
	      final IConfigurationElement config = elements[j];
	      final String name = config.getName();
	      // Only elements named overviewExtension are instantiated; other element names are
	      // skipped.
	      if (name.equals(EXTENSION_ROOT)) {
	    	  OverviewExtension extension = null;
	    	  try {
	    		  // A failed instantiation, or a class not implementing OverviewExtension, is
	    		  // logged and skipped, so one bad contribution does not stop the rest.
	    		  extension = (OverviewExtension) 
	    		  	config.createExecutableExtension(EXTENSION_CLASS); // get the class and instantiate it
	    		  overviewExtensions.add(extension);
	    	  } catch (Exception e) {
	    		  RDMPlatform.log(EXTENSION_POINT_PLUGINID, e);
	    	  }   	  
	      }
	    }
	}

	/**
	 * Returns the registry's own list, not a copy.
	 */
	public List<OverviewExtension> getOverviewExtensions() {
		return overviewExtensions;
	}
}
