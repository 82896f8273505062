package com.ibm.team.repository.service;

import com.ibm.team.jfs.app.util.registry.ExtensionRegistryReaderListener;
import com.ibm.team.repository.common.util.BasicExtensionRegistryReaderListener;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.vvc.PLEEnablementCache;
import com.ibm.team.repository.service.productregistry.IProductElementDescriptor;
import com.ibm.team.repository.service.productregistry.ProductRegistry;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.io.File;
import java.net.URI;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Enum singleton that holds the server-wide configuration-awareness and multi-configuration
 * settings. Both are computed lazily from system properties and the product registry.
 */
public enum SimpleServerDescription {
	/** the singleton object */
	INSTANCE;
	
	private static JazzLog log = JazzLog.getLog(SimpleServerDescription.class);
	
	/** a system property to set to override the default behavior concerning configuration-awareness */
	private static final String CONFIGURATION_AWARE_OVERRIDE_PROPERTY_NAME = "com.ibm.team.repository.service.internal.configurationAware"; //$NON-NLS-1$
	/** name of the system property that determines single configuration deployment 
	 * 
	 * <p/>With the default value "projectArea", multiple configurations are enabled
	 * only when the current configuration is PLE enabled. The value "true" disables
	 * multiple configurations for the entire server; any other value enables them.
	 *  */
	private static final String SINGLE_CONFIGURATION_ONLY = "com.ibm.team.repository.service.internal.singleConfigurationOnly"; //$NON-NLS-1$
	/**
	 * default value of the single configuration property
	 */
	private static final String MC_PROJECTAREA_PROPERTY_VALUE = "projectArea"; //$NON-NLS-1$
	/**
	 * name of the system property that enables fine grained components (components made of
	 * sub-configurations, aggregate streams and baselines); off unless set to "true"
	 */
	private static final String FINE_GRAINED_COMPONENTS = "com.ibm.team.repository.service.internal.fineGrainedComponents"; //$NON-NLS-1$
	
	/** a simple listener for listening for new products' arrival */
	private static class ListenerForNewProductsAdded extends
			BasicExtensionRegistryReaderListener<IProductElementDescriptor>
			implements
				ExtensionRegistryReaderListener<IProductElementDescriptor> {
		/** for syncronization */
		SimpleServerDescription description;
		/** 
		 * constructor
		 * @param desc a SimpleServerDescription
		 */
		public ListenerForNewProductsAdded(SimpleServerDescription desc) {
			// Synchronization uses this instance as its lock, the same monitor that
			// isConfigurationAware and registryHasStopped use.
			this.description = desc;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void handleExtensionAdded(IConfigurationElement element,
			IProductElementDescriptor descriptor) throws Exception {
			
			// The static log is checked for null, presumably because this callback might run
			// before the enum's static fields are initialized.
			if (log != null)
				log.debug("product extension added, resetting configurationAware"); //$NON-NLS-1$
			
			// Clears the cached flag so it is recomputed with the new product included. This
			// happens only while the registry is running, since once it has stopped the flag is
			// final.
			synchronized (description) {
				if (!description.registryHasStopped()) {
				  description.configurationAware = null;
				}
			}
		}
	}

	/** defines whether the system is configuration aware */
	private volatile Boolean configurationAware = null;
	/** indicates multi-configuration is not initialized */
	private static final int MC_UNINITIALIZED = 0;
	/** indicates multi-configuration is enabled for the entire server */
	private static final int MC_ENABLED = 1;
	/** indicates multi-configuration is disabled for the entire server */
	private static final int MC_DISABLED = 2;
	/** indicates multi-configuration depends on whether the current configuration is PLE enabled */
	private static final int MC_PROJECTAREA = 3;
	/** defines whether multi-configuration is enabled for the entire server or per configuration */
	private volatile int multipleConfigurationEnabled = MC_UNINITIALIZED;

	/** the product registry */
	private ProductRegistry registry = new ProductRegistry();
	
	/** the folder in which configuration files for the application reside */
	private File appConfigDir;
	
	/** the folder to find any server files */
	private File jazzHome;

	/**
	 * The registry starts as soon as the singleton is built, and the listener keeps the
	 * configuration-aware flag in step with products that are added.
	 */
	SimpleServerDescription() {
		// reset configurationAware whenever a new product is added to the registry
		ListenerForNewProductsAdded listener = new ListenerForNewProductsAdded(this);
		registry.addListener(listener);
		registry.start();
	}
	
	/**
	 * Indicate whether any configuration-aware products are enabled
	 * 
	 * @return <code>true</code> if any configuration-aware products
	 * are enabled, <code>false</code> otherwise
	 */
	public boolean isConfigurationAware() {
		/*
		 * Currently the result of this method is treated as a startup-only initialization,
		 * so it is important that the descriptors are all registered before calling this
		 * method.
		 */
		if (configurationAware == null) {
			// Double-checked locking. The field is volatile, so the unlocked first read sees a
			// fully computed value.
			synchronized(this) {
				// A null registry means it has already been stopped. configurationAware is then
				// never null, so this check only guards the lock path.
				if (configurationAware == null && registry != null) {
					configurationAware = initializeConfigurationAwareSetting();
					// A true result is fixed for good: the registry is stopped and dropped, so
					// later product additions can no longer reset it. A false result stays open to
					// resetting.
					if (configurationAware) {
						log.infoMsg("SimpleServerDescription.ConfigurationAwareMode"); //$NON-NLS-1$
						registry.stop();
						registry = null;
					}
				}
			}
		}
		return configurationAware;
	}
	
	/**
	 * Indicate whether any multi-configuration or not for PLE enablement on configurations.
	 * This always returns <code>false</code> for non-configuration-aware servers.
	 * 
	 * @return <code>true</code> if multi-configuration is enabled, <code>false</code>
	 * otherwise
	 */
	public boolean isMultipleConfigurationsEnabled() {
		
		// Servers that are not configuration aware never enable multiple configurations, whatever
		// the property says.
		if (!isConfigurationAware())
			return false;

		// The check and the initialization are not locked. Concurrent callers may each read the
		// property, but they store the same value.
		if (multipleConfigurationEnabled == MC_UNINITIALIZED)
			initializeMultipleConfigurationEnabled();
		
		if (multipleConfigurationEnabled == MC_ENABLED)
			return true;
		else if (multipleConfigurationEnabled == MC_DISABLED)
			return false;
		else {
			// MC_PROJECTAREA decides per request, from the current configuration in the service
			// context.
			return isCurrentConfigurationEnabledForMultipleConfigurations();
		}
	}

	/**
	 * Like {@link #isMultipleConfigurationsEnabled()}, but when the setting is decided per
	 * configuration the given configuration decides instead of the current one.
	 * 
	 * @param configuration the configuration; <code>null</code> counts as not PLE enabled
	 */
	public boolean isMultipleConfigurationsEnabled(IConfigurationHandle configuration) {
		if (!isConfigurationAware())
			return false;
		if (multipleConfigurationEnabled == MC_UNINITIALIZED)
			initializeMultipleConfigurationEnabled();
		if (multipleConfigurationEnabled == MC_ENABLED)
			return true;
		else if (multipleConfigurationEnabled == MC_DISABLED)
			return false;
		return configuration != null && PLEEnablementCache.INSTANCE.isConfigurationEnabled(configuration);
	}

	/**
	 * Indicate whether fine grained components are enabled: the server is configuration aware and
	 * the system property {@value #FINE_GRAINED_COMPONENTS} is "true".
	 */
	public boolean isFineGrainedComponentsEnabled() {
		return isConfigurationAware() && Boolean.parseBoolean(System.getProperty(FINE_GRAINED_COMPONENTS));
	}

	/**
	 * Reads the single configuration system property to decide whether multiple
	 * configurations are enabled for the entire server, disabled, or decided
	 * per configuration.
	 */
	private void initializeMultipleConfigurationEnabled() {
		
		// Unset means "projectArea". "true" in any case disables multiple configurations, and any
		// other value, including "false" or a typo, enables them.
		String mcProperty = System.getProperty(SINGLE_CONFIGURATION_ONLY, MC_PROJECTAREA_PROPERTY_VALUE);
		if (MC_PROJECTAREA_PROPERTY_VALUE.equals(mcProperty)) {
			multipleConfigurationEnabled = MC_PROJECTAREA;
		} else if (Boolean.parseBoolean(mcProperty)) {
			multipleConfigurationEnabled = MC_DISABLED;
		}	else {
			multipleConfigurationEnabled = MC_ENABLED;
		}
	}
	/**
	 * Method to determine if the current configuration in the {@link TeamServiceContext} is PLE enabled
	 * 
	 * @return <code>true</code> if the current configuration in the team service
	 * context has been PLE enabled, <code>false</code> if not enabled or
	 * the current configuration is <code>null</code>
	 */
	private boolean isCurrentConfigurationEnabledForMultipleConfigurations() {
		IConfiguration currentConfiguration = TeamServiceContext.getCurrent().getConfiguration();
		if (currentConfiguration == null)
			return false;
		
		return PLEEnablementCache.INSTANCE.isConfigurationEnabled(currentConfiguration);
	}

	/**
	 * Predicate method wither the system in this mode uses a single configuration only
	 * @return If there is single configuration mode, then <code>true</code> otherwise false
	 */
	public boolean isSingleConfigurationOnly() {
		
		// Single-configuration mode holds only when the server is configuration aware and multiple
		// configurations are off.
		if (!isConfigurationAware() || isMultipleConfigurationsEnabled())
			return false;
		
		return true;
	}
	
	/**
	 * Resets the multiple-configuration enabled setting so that it 
	 * is rechecked whenever next needed.
	 */
	public void resetMutlipleConfigurationsEnabled() {
		// The next isMultipleConfigurationsEnabled call reads the system property again.
		multipleConfigurationEnabled = MC_UNINITIALIZED;
	}
	
	/**
	 * Indicate whether the product registry has been stoped.
	 * @return <code>true</code> if the product registry has been stopped, <code>false</code>
	 * if it has not.
	 */
	protected synchronized boolean registryHasStopped() {
		return registry == null;
	}

	/**
	 * Determine if the system should be configuration aware or not.  The configuration-aware 
	 * default is determined by the registered products.
	 * @return A boolean indication of whether the system is configuration aware or not.
	 */
	private boolean initializeConfigurationAwareSetting() {
		
		// if there is a system property to override the default setting, take that setting
		Boolean override = getConfigurationAwarePropertyOverride();
		if (override != null) {
			return override.booleanValue();
		} else {
			return areAnyConfigurationAwareProductsRegistered();
		}
	}	

	/**
	 * Returns the contents of the system property
	 * {@value #CONFIGURATION_AWARE_OVERRIDE_PROPERTY_NAME} , determining if it has
	 * been set to force the system to be configuration-aware or configuration-unaware.
	 * @return the Boolean setting of the property that determines whether the system
	 * should be configuration-aware, or <code>null</code> if the system should determine
	 * configuration-awareness in the usual manner
	 */
	private Boolean getConfigurationAwarePropertyOverride() {
		// Returns true or false to force the setting, or null to fall back to product detection.
		String property = System.getProperty(CONFIGURATION_AWARE_OVERRIDE_PROPERTY_NAME, "default"); //$NON-NLS-1$
		if ("default".equals(property)) { //$NON-NLS-1$
			log.debug("Config-aware system property unset"); //$NON-NLS-1$
			return null;
		}

		// this is the only case in which this is certain that the intention is to force configuration-aware
		if ("true".equalsIgnoreCase(property)) { //$NON-NLS-1$
			log.warn("Using config-aware system property to force the system to be configuration-aware"); //$NON-NLS-1$
			return true;
		}
		
		// this is the only case in which this is certain that the intention is to force configuration-unaware
		if ("false".equalsIgnoreCase(property)) { //$NON-NLS-1$
			log.warn("Using config-aware system property to force the system to be configuration-unaware"); //$NON-NLS-1$
			return false;
		}
		
		// a comma separated list of product IDs that should force configuration-awareness
		// if any match the registered products
		String[] productIdsFromProperty = property.split(","); //$NON-NLS-1$
		// String.split on a non-empty value never returns an empty array, so only a value made
		// entirely of commas reaches this branch.
		if (productIdsFromProperty.length == 0) {
			log.warn("Could not parse config-aware system property, ignoring.  Property value:  {0}", property); //$NON-NLS-1$
			return null;
		}
		
		// This relies on the registry still running. It is called only while configurationAware is
		// null, which is before the registry is stopped.
		List<IProductElementDescriptor> descriptors = registry.getDescriptors();

		// Compare the registered product ids with the contents of the system property, and
		// determine if the system should be configuration aware or not
		for (IProductElementDescriptor descriptor : descriptors) {
			String productId = descriptor.getIdAttribute();
			for (String productIdFromProperty : productIdsFromProperty) {
				// Ids are compared exactly: case-sensitive, with no trimming, so "a, b" does not
				// match the product "b".
				if (productId.equals(productIdFromProperty)) {
					log.warn("A registered product matched a value from the config-aware system property, forcing system to be config-aware."); //$NON-NLS-1$
					return true;
				}
			}
			
		}
		
		log.debug("No registered product matched a value from the config-aware system property."); //$NON-NLS-1$
		return null;
	}

	/**
	 * Determines whether any of the registered products declare themselves as configuration aware products,
	 * in which case the system should be considered configuration aware.
	 * @return a boolean indication of whether the system is configuration aware
	 */
	private boolean areAnyConfigurationAwareProductsRegistered() {
		List<IProductElementDescriptor> descriptors = registry.getDescriptors();
		for (IProductElementDescriptor descriptor : descriptors) {
			if (descriptor.isConfigurationAware()) {
				log.debug("The product {0} is configuration-aware, so the system is configuration-aware", descriptor.getNameAttribute()); //$NON-NLS-1$
				return true;
			}
		}
		
		log.debug("No configuration-aware products are enabled, system is configuration-unaware"); //$NON-NLS-1$
		return false;

	}
	
	/**
	 * Get the directory where configuration files associated with the application going forward can be retrieved or stored.
	 * @return A folder where the application can store or retrieve any files
	 */
	public File getAppConfigDir() {
		// Cached only once it is non-null. If JAZZ_HOME is missing, every call repeats the lookup
		// and returns null.
		if (appConfigDir == null) {
			// First get the property from the framework properties
			String contextPath = getFrameworkProperty("jazz.contextPath"); //$NON-NLS-1$
			// Lookup order: the framework property, then the provisioning system property, then
			// the last path segment of server.uri.
			if (contextPath == null) {
				// fall back to the provisioning system property
				contextPath = System.getProperty("com.ibm.team.repository.provision.context.path"); //$NON-NLS-1$
				if (contextPath == null) {
					// last resort: the final path segment of the server uri
					String uri = System.getProperty("server.uri", ""); //$NON-NLS-1$ //$NON-NLS-2$
					if (!uri.isEmpty())
						contextPath = uri.substring(uri.lastIndexOf('/') + 1);
				}
			}
			
			File jazzHomeDir = getJazzHome();
			// If every source is missing, contextPath stays null and File(parent, null) throws.
			if (jazzHomeDir != null)
				appConfigDir =  new File(jazzHomeDir, contextPath);

			if (appConfigDir != null && !appConfigDir.exists()) {
				// A failure to create the directory is only logged at debug level. The path is
				// still returned even if it does not exist.
				if (!appConfigDir.mkdirs())
					log.debug("Could not create config dir " + appConfigDir.getAbsolutePath()); //$NON-NLS-1$
			}
		}
		
		return appConfigDir;
	}

	/**
	 * A property of the OSGi framework this class runs in (which falls back to the system
	 * properties), or the system property when it runs outside a framework.
	 */
	private static String getFrameworkProperty(String key) {
		Bundle bundle = FrameworkUtil.getBundle(SimpleServerDescription.class);
		BundleContext context = bundle == null ? null : bundle.getBundleContext();
		return context != null ? context.getProperty(key) : System.getProperty(key);
	}

	/**
	 * Finds the JAZZ_HOME directory to use for sharing files
	 *
	 * @return the directory, or {@code null} if unable to find it
	 */
	public File getJazzHome() {
		if (jazzHome == null) {
			String path = System.getProperty("JAZZ_HOME"); //$NON-NLS-1$
			if (path == null)
				return null;
			
			// Backslashes are normalized first, so Windows paths and file URIs are both
			// recognized.
			path = path.replace('\\', '/');
			// A "file:" prefix marks a URI such as "file:/opt/jazz". A Windows path like "C:/jazz"
			// is taken as a plain file name.
			if (path.regionMatches(true, 0, "file:", 0, 5)) { //$NON-NLS-1$
				// likely a URI of the form file:/
				jazzHome = new File(URI.create(path));
			} else {
				// just file name
				jazzHome = new File(path);
			}
		}

		return jazzHome;
	}
	
}
