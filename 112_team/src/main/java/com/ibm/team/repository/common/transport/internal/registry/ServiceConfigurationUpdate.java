package com.ibm.team.repository.common.transport.internal.registry;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.internal.nls.Messages;
import com.ibm.team.repository.common.transport.internal.registry.IConfigurationPropertyElementDescriptor.AccessPolicy;
import com.ibm.team.repository.common.transport.internal.registry.IConfigurationPropertyElementDescriptor.UpdatePolicy;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.soda.sat.core.framework.interfaces.IBundleActivationManager;

/**
 * A copy of all the configuration changes needed to be sent to a
 * {@link ConfigurationManager}.
 */
public class ServiceConfigurationUpdate {

	private static final String NLS_CONFIGURATION_UPDATE_REQUESTED_BY = "_NoId.ServiceConfigurationUpdate.ConfigurationUpdateRequestedBy"; //$NON-NLS-1$
	private static final String NLS_CONFIGURATION_UPDATE_REQUESTED_BY_UNAUTHENTICATED_USER = "_NoId.ServiceConfigurationUpdate.ConfigurationUpdateRequestedByUnauthenticatedUser"; //$NON-NLS-1$
	private static final String NLS_FAILED_TO_BACKUP_FILE = "ServiceConfigurationUpdate.FailedToBackupFile"; //$NON-NLS-1$
	private static final String NLS_FAILED_TO_LOAD_PROPERTIES_FILE = "ServiceConfigurationUpdate.FailedToLoadPropertiesFile"; //$NON-NLS-1$
	private static final String NLS_FAILED_TO_SAVE_PROPERTIES_FILE= "ServiceConfigurationUpdate.FailedToSavePropertiesFile"; //$NON-NLS-1$
	private static final String NLS_FAILED_TO_UPDATE_CONFIGURATION_PROPERTIES = "ServiceConfigurationUpdate.FailedToUpdateConfigurationProperties"; //$NON-NLS-1$
	private static final String NLS_LOCAL_FILE_NEEDED_FOR_CONFIGURATION_PERSISTENCE = "ServiceConfigurationUpdate.LocalFileNeededForConfigurationPersistence"; //$NON-NLS-1$
	private static final String NLS_SERVER_RESTART_REQUIRED= "ServiceConfigurationUpdate.ServerRestartRequired"; //$NON-NLS-1$


	/** Lock to prevent concurrent access of the same file. */
	private static final Object CONFIGURATION_FILE_LOCK = new Object();

	private static Log LOGGER;

	static {
		LOGGER = LogFactory.getLog(ServiceConfigurationUpdate.class);
	} // static

	/**
	 * Indicates that the framework (including this server) must be restarted in
	 * order for the configuration to take effect.
	 */
	private boolean needsFrameworkRestart;

	/**
	 * The service elements descriptors whose imported services must be
	 * released and reacquired for the configuration to take effect.
	 */
	private final Set<IAbstractServiceElementDescriptor> needsServiceRestart;

	/**
	 * The service elements for which the update service configuration
	 * properties methods should be invoked synchronously.
	 */
	private final Set<IAbstractServiceElementDescriptor> needsNoRestart;

	private final Map<String, AccessPolicy> propToAccessPolicy;

	private final Map<String, String> propToValue;
	
	/**
	 * True if the configuration update should be persisted to a properties
	 * file. Otherwise only the configuration manager will be updated.
	 */
	private final boolean persistChanges;
	
	/**
	 * The URL of the properties file used to persist changes. This instance
	 * must not change once this object has been constructed.
	 */
	private final String persistUrl;

    private final OsgiServicesManager manager;
	private final ConfigurationManager configManager;
	
	ServiceConfigurationUpdate(OsgiServicesManager manager, 
			ConfigurationManager configManager, boolean persistChanges, String persistUrl)
    {
        if (manager == null)
            throw new IllegalArgumentException("manager must not be null"); //$NON-NLS-1$
        
        // persistUrl may be null only when nothing is persisted. configManager is not checked, but
        // apply() dereferences it whenever propToValue is not empty.
        if (persistChanges && persistUrl == null)
        	throw new IllegalArgumentException("persistUrl must not be null when persisting changes"); //$NON-NLS-1$
		
        this.manager = manager;
        this.configManager = configManager;
        this.persistChanges = persistChanges;
        this.persistUrl = persistUrl;
        
        needsFrameworkRestart = false;
        needsServiceRestart = new HashSet<IAbstractServiceElementDescriptor>();
        needsNoRestart = new HashSet<IAbstractServiceElementDescriptor>();
        propToAccessPolicy = new HashMap<String, AccessPolicy>();
        propToValue = new HashMap<String, String>();
    } // ServiceConfigurationUpdate(configManager)
    
	/**
	 * Updates the value of the specified property. If a property has been set
	 * multiple times, then only the last value provided will be stored.
	 * <p />
	 * This method may only be called prior to invoking {@link #apply()}.
	 * 
	 * @param serviceDescriptor
	 * @param name
	 * @param accessPolicy
	 * @param updatePolicy
	 * @param value
	 * @throws IllegalArgumentException
	 *             if the service, name, accessPolicy or updatePolicy is null.
	 * @throws UnsupportedOperationException
	 *             if the updatePolicy is unknown.
	 */
    void addUpdate(IAbstractServiceElementDescriptor serviceDescriptor,
			String name, AccessPolicy accessPolicy,
			UpdatePolicy updatePolicy, String value) {
    	
    	if (serviceDescriptor == null)
			throw new IllegalArgumentException(
					"The service descriptor must not be null"); //$NON-NLS-1$
    	
    	if (name == null)
			throw new IllegalArgumentException("The property name must not be null"); //$NON-NLS-1$

    	if (accessPolicy == null)
			throw new IllegalArgumentException(
					"The configuration's access policy must not be null"); //$NON-NLS-1$

    	if (updatePolicy == null)
			throw new IllegalArgumentException(
					"The configuration's update policy must not be null"); //$NON-NLS-1$
		
		// A descriptor can land in both sets if it gets updates with different policies. It is
		// then both restarted and sent a no-restart update.
		switch (updatePolicy) {
		case NO_RESTART_REQUIRED:
			needsNoRestart.add(serviceDescriptor);
			break;
		case SERVICE_RESTART_REQUIRED:
			needsServiceRestart.add(serviceDescriptor);
			break;
		case FRAMEWORK_RESTART_REQUIRED:
			needsFrameworkRestart = true;
			break;
		default:
			String pattern = "Unknown update policy \"{0}\"."; //$NON-NLS-1$
			String message = NLS.bind(pattern, updatePolicy);
			throw new UnsupportedOperationException(message);
		}
		
		// It is okay if this gets overwritten - when a property is set multiple
		// times, the last update should win.
		propToValue.put(name, value);
		
		// The policy is overwritten together with the value, so the last call decides whether the
		// value is encoded.
		propToAccessPolicy.put(name, accessPolicy);
    }

	public void apply() throws TeamRepositoryException
    { 
		// First attempt to persist and then update the in-memory cache.
	
    	List<TeamRepositoryException> failures = null;
		
    	// Persisting runs first, so a failure to back up, read or write the file throws before any
    	// override value is set or any service is touched. Holding this instance's monitor keeps
    	// two apply() calls on the same update from interleaving.
    	synchronized (this) {
    		if (persistChanges)
    			persistChanges();
    		
    		for (Map.Entry<String, String> entry : propToValue.entrySet()) {
    			configManager.setOverrideValue(entry.getKey(), entry.getValue());
    		} // for -- all property names and values (db value, overridden)
    	
    		if (needsFrameworkRestart) {
    			String message = Messages.getServerString(NLS_SERVER_RESTART_REQUIRED);
    			LOGGER.warn(message);
    		}
    	
		// Release all references to the current owners of imports that have
		// a config property that requires a service restart.
    	Set<IBundleActivationManager> managersToRestart = new HashSet<IBundleActivationManager>(
    		(needsServiceRestart.size() * 2)
		);
    	// Activation stays disabled while imports are released, so a descriptor losing its
    	// services is not restarted halfway through the loop. The finally block re-enables it even
    	// if a release throws, and rebinding only starts after that.
    	AbstractActivationManagerOwner.disableActivation();
    	try {
    		for(IAbstractServiceElementDescriptor descriptor : needsServiceRestart){
    			AbstractActivationManagerOwner<?> activationOwner = manager.getBundleActivationOwner(descriptor);
    			// Owners that have not started hold no imported services, so they are skipped.
    			// Each manager is collected once in the set, even when several descriptors share
    			// it.
    			if(activationOwner != null && activationOwner.isStarted()){
    				IBundleActivationManager activationManager = activationOwner.getBundleActivationManager();
    				activationManager.releaseOptionalImportedServices();
					activationManager.releaseImportedServices();
					managersToRestart.add(activationManager);
    			}
    		}
    	} finally {
    		AbstractActivationManagerOwner.enableActivation();
    	}
    	// Rebind to the now released imported services.
    	for (IBundleActivationManager activationManager : managersToRestart) {
    		activationManager.acquireImportedServices();
    		activationManager.acquireOptionalImportedServices();
		}
    	// Update the service configuration properties for all the service
		// elements that do not need a restart
    	for(IAbstractServiceElementDescriptor descriptor : needsNoRestart){
			AbstractActivationManagerOwner<?> activationOwner = manager.getBundleActivationOwner(descriptor);
			if(activationOwner != null){
				try{
					activationOwner.updateConfigurationProperties();
				}catch(Throwable e){
					String serverPattern = Messages.getServerString(NLS_FAILED_TO_UPDATE_CONFIGURATION_PROPERTIES);
					String serverMessage = NLS.bind(serverPattern, activationOwner.getImplementationClassName());
					LOGGER.warn(serverMessage, e);
					
					if (failures == null)
						failures = new ArrayList<TeamRepositoryException>();
					
					String clientPattern = Messages.getServerString(NLS_FAILED_TO_UPDATE_CONFIGURATION_PROPERTIES);
					String clientMessage = NLS.bind(clientPattern, activationOwner.getImplementationClassName());
					failures.add(new TeamRepositoryException(clientMessage, e));
				}
			}
		}   	
    	} // synchronized
    	
    	// A single failure is rethrown as it is, keeping its message and cause. Two or more are
    	// reported as one generic exception, and their individual causes appear only in the log.
    	if (failures != null) {
    		if (failures.size() == 1)
    			throw failures.get(0);
    		else
    			throw new TeamRepositoryException(Messages
    					.getClientString("ServiceConfigurationUpdate.MultipleConfigurationUpdateErrors")); //$NON-NLS-1$
    	}    	
    }

	/**
	 * Creates a backup of the specified file.
	 * 
	 * @param file
	 * @throws TeamRepositoryException
	 */
	private File backupFile(File file) throws TeamRepositoryException {
    	String backupName = file.getName();
    	// This assumes the name contains a dot. For "teamserver.properties" at millis 1000, the
    	// backup is "teamserver-1000bakup.properties" in the same directory. A name with no dot
    	// makes lastIndexOf return -1, and substring then throws StringIndexOutOfBoundsException.
    	backupName = backupName.substring(0, backupName.lastIndexOf('.'));
    	backupName += "-" + System.currentTimeMillis() + "bakup.properties"; //$NON-NLS-1$ //$NON-NLS-2$
    	File backupFile = new File(file.getParentFile(), backupName);

    	try {
			FileChannel inChannel = new FileInputStream(file).getChannel();
			try {
		    	FileChannel outChannel = new FileOutputStream(backupFile).getChannel();
		    	try {
		    		inChannel.transferTo(0, inChannel.size(), outChannel);
				} finally {
					outChannel.close();
				} // outChannel -- finally
			} finally {
				inChannel.close();
			} // inChannel -- finally
    	} catch (IOException e) {
    		String pattern = Messages.getServerString(NLS_FAILED_TO_BACKUP_FILE);
    		String message = NLS.bind(pattern, backupFile.getAbsolutePath());
    		throw new TeamRepositoryException(message, e);
		}
		return backupFile;
    }
    
	/**
	 * Updates the properties file for this update.
	 * 
	 * @throws TeamRepositoryException
	 */
    private void persistChanges() throws TeamRepositoryException {   
    	try {
	    	final URL url = new URL(persistUrl);
			// Only file: URLs can be written. Any other protocol fails with an
			// IllegalStateException that names JAZZ_HOME.
			if (!"file".equals(url.getProtocol())) { //$NON-NLS-1$
				String pattern = Messages.getServerString(NLS_LOCAL_FILE_NEEDED_FOR_CONFIGURATION_PERSISTENCE);
				String message = NLS.bind(pattern, "JAZZ_HOME"); //$NON-NLS-1$
				throw new IllegalStateException(message);
			}
    	
			File propertyFile = new File(url.getFile());
			// url.getFile() keeps percent-escapes such as %20. When that path cannot be read, the
			// URI form is tried, which decodes them. A bad URI is reported as a malformed URL.
			if (!propertyFile.canRead()) {
				// Fall back to resolving the file through the URI
				try {
					propertyFile = new File(url.toURI());
				} catch (URISyntaxException e) {
					throw new MalformedURLException(e.getMessage());
				}
			}
	    	
			final Properties properties = new Properties();
			// The user id is read before the file lock is taken. Null means an unauthenticated
			// request and selects the comment that has no user.
			final TeamServiceContext context = TeamServiceContext.getCurrent();
			final String userId = context.getUserid();
							
        	// The lock is static, so every instance writing any configuration file goes through
        	// backup, load and store one at a time. It does not guard against writers outside this
        	// class.
        	synchronized (CONFIGURATION_FILE_LOCK) {
        		// Create backup file, even it's not needed.
        		final File backupFile = backupFile(propertyFile);
        		
            	try {
        			InputStream input = new FileInputStream(propertyFile);
        			try {
        				properties.load(input);
        			} finally {
        				input.close();
        			} // input -- finally
        		} catch (IOException e) {
        			String pattern = Messages.getServerString(NLS_FAILED_TO_LOAD_PROPERTIES_FILE);
        			String message = NLS.bind(pattern, propertyFile.getAbsolutePath());
        			throw new TeamRepositoryException(message, e);
        		}     		
        		
            	// Re-stores sensitive values already in the file that are not encoded yet, through
            	// addUpdate, so the loop below encodes them as well. Names already in propToValue
            	// are skipped, so an explicit update for the same name keeps its value. This also
            	// adds their owning services to needsNoRestart and puts the values into
            	// propToValue, so apply() later pushes them as overrides too.
            	updateUnencodedSensitiveProperties(properties);

            	// Apply the updated values, encoding sensitive ones.
				for (Map.Entry<String, String> entry : propToValue.entrySet()) {
					String propName = entry.getKey();
					String propValue = entry.getValue();
					AccessPolicy accessPolicy = propToAccessPolicy.get(propName);
					
					// Every name in propToValue is given a policy in the same addUpdate call, so a
					// missing entry means the two maps have fallen out of step.
					if (accessPolicy == null) {
						throw new IllegalStateException(
								String.format(
										"No access policy registered for the property named \"%s\"", //$NON-NLS-1$
										propName));
					}
					
					if (accessPolicy == AccessPolicy.SENSITIVE
							&& propValue != null) {
						propValue = ServiceConfiguration.encodeValue(propName, propValue);
					}

					// A null value removes the key from the file instead of writing an empty
					// value.
					if (propValue != null)
						properties.setProperty(propName, propValue);
					else
						properties.remove(propName);
				} // for -- all property names and values (db value, overridden)

        		// Store properties
        		String path = backupFile.getAbsolutePath();
        		final String comment;
        		if (userId != null) {       		
        			String pattern = getPropertiesFileCommentString(NLS_CONFIGURATION_UPDATE_REQUESTED_BY);	
        			comment = NLS.bind(pattern, userId, path);
				} else {
					String pattern = getPropertiesFileCommentString(NLS_CONFIGURATION_UPDATE_REQUESTED_BY_UNAUTHENTICATED_USER);	
					comment = NLS.bind(pattern, path);
				}
        		
            	try {
        			OutputStream output = new FileOutputStream(propertyFile);
        			
        			try {
        				properties.store(output, comment);
        			} finally {
        				output.close();
        			} // output -- finally
        		} catch (IOException e) {
        			String pattern = Messages.getServerString(NLS_FAILED_TO_SAVE_PROPERTIES_FILE);
        			String message = NLS.bind(pattern, propertyFile.getAbsolutePath());
        			throw new TeamRepositoryException(message, e);
        		}        		
        	} // synchronized (CONFIGURATION_FILE_LOCK)
    	} catch (MalformedURLException e) {
	    	String pattern = Messages.getServerString("ServiceConfigurationUpdate.ConfigurationPropertyValueIsAnInvalidUrl"); //$NON-NLS-1$
			String message = NLS.bind(pattern, "JAZZ_HOME", this.persistUrl); //$NON-NLS-1$
    		throw new IllegalStateException(message);
		}
    } // persistChanges()

	private String getPropertiesFileCommentString(String lookupKey) {
		String translatedString = Messages.getServerString(lookupKey);
		
		// Properties.store writes the header comment in ISO-8859-1. A translated message that
		// cannot be encoded in it falls back to the US English client string.
		if (!HttpUtil.CharsetEncoding.ISO8859.toCharset()
				.newEncoder()
				.canEncode(translatedString)) {
			translatedString = Messages.getClientString(lookupKey, Locale.US);
		}
		
		return translatedString;
	}
    
    private void updateUnencodedSensitiveProperties(Properties props) {
    	SensitiveProps configProps = new SensitiveProps();
		final Enumeration<?> e = props.propertyNames();
		while (e.hasMoreElements()) {
			String propName = (String) e.nextElement();
			if (propToValue.containsKey(propName)) // Already being encoded.
				continue;

			String propValue = props.getProperty(propName);

			if (configProps.isSensitive(propName)
					&& !ServiceConfiguration.isEncoded(propValue)) {
				// This property needs to be encoded
				SensitiveProps.PropDescriptor propDescriptor = configProps.getDescriptor(propName);
				addUpdate(propDescriptor._serviceElemDescriptor, propName, propDescriptor._accessPolicy, 
						UpdatePolicy.NO_RESTART_REQUIRED, propValue);
			}
		} // while -- properties
    }
    
    private static class SensitiveProps {
    	
    	static class PropDescriptor {
			final IAbstractServiceElementDescriptor _serviceElemDescriptor;
			final AccessPolicy _accessPolicy;
			/**
			 * The update policy is accepted but not stored. Sensitive values found in the file are
			 * always re-applied with NO_RESTART_REQUIRED.
			 */
			PropDescriptor(IAbstractServiceElementDescriptor desc, AccessPolicy accessPolicy, UpdatePolicy updatePolicy) {
				_serviceElemDescriptor = desc;
				_accessPolicy = accessPolicy;
			}
		}
    	
		private final Map<String, PropDescriptor> _propTable;
    	
		SensitiveProps() {
			List<IServiceProviderElementDescriptor> descriptors = ServiceProviderRegistry
					.INSTANCE
					.getServiceProviderElementDescriptors();
			
			// Load factor of 0.75, assuming about half of descriptors will have ConfigurationProperties
			_propTable = new HashMap<String, PropDescriptor>((descriptors.size()/2 * 4/3) + 1);
			
			for (IServiceProviderElementDescriptor serviceDesc : descriptors) {
				
				IPrerequisitesElementDescriptor preReqDesc = serviceDesc.getPrerequisitesElementDescriptor();				
				if (null == preReqDesc) {
					continue;
				}
				
				IConfigurationPropertiesElementDescriptor configPropsDesc =
					preReqDesc.getConfigurationPropertiesElementDescriptor();
				if (null == configPropsDesc) {
					continue;
				}
				
				for (IConfigurationPropertyElementDescriptor configPropDesc 
						: configPropsDesc.getConfigurationPropertyElementDescriptors()) {
					if (configPropDesc.getAccessPolicy() == AccessPolicy.SENSITIVE) {
						// This property will be encoded
						PropDescriptor propDescriptor = new PropDescriptor(
								serviceDesc, configPropDesc.getAccessPolicy(), configPropDesc.getUpdatePolicy());
						// Qualified names are the keys, and a later descriptor with the same name
						// replaces an earlier one.
						_propTable.put(configPropDesc.getQualifiedName(), propDescriptor);
					}
				}		
			}
		}
		
		boolean isSensitive(String propName) {
			if (propName == null) {
				return false;
			}
			return _propTable.containsKey(propName);
		}
		
		PropDescriptor getDescriptor(String propName) {
			return _propTable.get(propName);
		}
    }
} // class ServiceConfigurationUpdate
