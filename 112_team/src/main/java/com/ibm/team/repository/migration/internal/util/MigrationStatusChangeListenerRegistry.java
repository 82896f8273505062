package com.ibm.team.repository.migration.internal.util;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.internal.impl.IMigrationStatusChangeListener;
import com.ibm.team.repository.migration.internal.nls.Messages;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * this class' singleton encapsulates and manages the information in the migrationStatusChangeListener extension point
 */
public class MigrationStatusChangeListenerRegistry extends ExtensionRegistryReader<IMigrationStatusChangeListenerDescriptor> {

    /**
     * The extension point is looked up under this plugin id, not the migration bundle's.
     */
    private static final String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
    private static final String MIGRATION_STATUS_LISTENER_EXTENSION_POINT = "migrationStatusChangeListener"; //$NON-NLS-1$

    /**
     * Singleton to access information in the migrationStatusChangeListener extension point
     */
    public static final MigrationStatusChangeListenerRegistry INSTANCE = new MigrationStatusChangeListenerRegistry();

    private static final Log LOGGER = LogFactory.getLog(MigrationStatusChangeListenerRegistry.class);

    private Map<String, Set<IMigrationStatusChangeListenerDescriptor>> migrationStatusChangeListenerDescriptorsByAppId;
    
    /** constructor for MigrationStatusChangeListenerRegistry
     */
    public MigrationStatusChangeListenerRegistry() {
        super(PLUGIN_ID,MIGRATION_STATUS_LISTENER_EXTENSION_POINT);
        // Keys are application ids, with "*" for listeners that apply to all applications.
        this.setMigrationStatusChangeListenerDescriptorsByAppId(new HashMap<String,Set<IMigrationStatusChangeListenerDescriptor>>(20));
    }

    /**
     * A bad declaration or a failed start is logged and returns null, so the extension stays
     * inactive. The descriptor is put into the map before its service is started, so it stays
     * there even if the start fails.
     */
    protected IMigrationStatusChangeListenerDescriptor handleExtensionAdded(IConfigurationElement element) {
        IMigrationStatusChangeListenerDescriptor descriptor = null;
        try
        {
            descriptor = new MigrationStatusChangeListenerDescriptor(element);
        }
        catch (IllegalArgumentException e)
        {
            final String message = Messages.getServerString("MigrationStatusChangeListenerRegistry.IllegalExtensionDetected"); //$NON-NLS-1$
            LOGGER.error(message);
            return null; // ignore this element (leads to an inactive listener)
        }
        String applicationId = descriptor.getApplicationIdAttribute();
        // ignore extensions without an application id
        if (applicationId == null || applicationId.trim().length() == 0)
            return null; // ignore this element (leads to an inactive listener)

        // get the listeners for the corresponding application id. Create an empty set if there are none:
        Map<String, Set<IMigrationStatusChangeListenerDescriptor>> migrationStatusChangeListenerByAppId = getMigrationStatusChangeListenersByAppId();
        // Locked because extension events and listener lookups can run on different threads.
        synchronized (migrationStatusChangeListenerByAppId)
        {
            // Sets are created on first use per application id. Adding the same descriptor again
            // has no effect.
            Set<IMigrationStatusChangeListenerDescriptor> migrationStatusChangeListenerDescriptors = migrationStatusChangeListenerByAppId.get(applicationId);
            if (migrationStatusChangeListenerDescriptors == null)
            {
                migrationStatusChangeListenerDescriptors = new HashSet<IMigrationStatusChangeListenerDescriptor>(2);
                migrationStatusChangeListenerByAppId.put(applicationId, migrationStatusChangeListenerDescriptors);
            }
            // now add the new listener:
            migrationStatusChangeListenerDescriptors.add(descriptor);
        }
        IExtensionServiceElementDescriptor<IMigrationStatusChangeListener> extensionServiceElementDescriptor = descriptor.getExtensionServiceElementDescriptor();
        try
        {
            extensionServiceElementDescriptor.start();
            return descriptor;
        } catch (Exception exception)
        {
            String message = exception.getMessage();
            LOGGER.error(message, exception);
            return null; // failure to start the service corresponding to the listener renders the listener inactive.
        }
    }

    /**
     * Removes the descriptor from its application's set and drops the set once it is empty, then
     * stops the service. A failed stop is only logged.
     */
    protected void handleExtensionRemoved(IConfigurationElement element,IMigrationStatusChangeListenerDescriptor descriptor) throws Exception{
        String applicationId = descriptor.getApplicationIdAttribute();
        if (applicationId != null) {
        	Map<String,Set<IMigrationStatusChangeListenerDescriptor>> migrationStatusChangeListenerByAppId = getMigrationStatusChangeListenersByAppId();
        	Set<IMigrationStatusChangeListenerDescriptor> migrationStatusChangeListenerDescriptors = migrationStatusChangeListenerByAppId.get(applicationId);
        	migrationStatusChangeListenerDescriptors.remove(descriptor);
        	if (migrationStatusChangeListenerDescriptors.size() == 0)
        		migrationStatusChangeListenerByAppId.remove(applicationId);
        }
        IExtensionServiceElementDescriptor<IMigrationStatusChangeListener> extensionServiceElementDescriptor = descriptor.getExtensionServiceElementDescriptor();
        try
        {
            extensionServiceElementDescriptor.stop();
        } catch (Exception exception)
        {
            String message = exception.getMessage();
            LOGGER.error(message, exception);
        }
    }

    /**
     * @param applicationId - may not be <code>null</code>.
     * 
     * @return the status change listeners corresponding to the given application id
     */
    public Set<IMigrationStatusChangeListener> getMigrationStatusChangeListeners(String applicationId) {
    	if(applicationId == null){
    		throw new IllegalArgumentException(Messages.getServerString("MigrationStatusChangeListenerRegistry.ApplicationIdMustNotBeNull")); //$NON-NLS-1$
    	}
    	// Asking for "*" returns only the global listeners, and this may be null when none are
    	// registered.
    	if (applicationId.trim().equals("*")){ //$NON-NLS-1$
    		return doGetMigrationStatusChangeListeners("*"); //$NON-NLS-1$
    	}
    	
    	// Union of the specific and global listeners. A set, so a listener found under both
    	// appears once. Never null on this path.
    	Set<IMigrationStatusChangeListener> statusChangeListeners = new HashSet<IMigrationStatusChangeListener>(2);
    	// Add to our result set the specific status change listeners
    	Set<IMigrationStatusChangeListener> tempStatusChangeListeners =  doGetMigrationStatusChangeListeners(applicationId);
    	if (tempStatusChangeListeners != null){
    		statusChangeListeners.addAll(tempStatusChangeListeners);
    	}
    	// Add to our result set the global (*) status change listeners
    	tempStatusChangeListeners =  doGetMigrationStatusChangeListeners("*"); //$NON-NLS-1$
    	if (tempStatusChangeListeners != null){
    		statusChangeListeners.addAll(tempStatusChangeListeners);
    	}
    	return statusChangeListeners;
    }

	/**
	 * @param applicationId
	 * @return the listeners registered for the given application id, <code>null</code> if there are none
	 */
	private Set<IMigrationStatusChangeListener> doGetMigrationStatusChangeListeners(String applicationId) {
		Map<String,Set<IMigrationStatusChangeListenerDescriptor>> map = getMigrationStatusChangeListenersByAppId();
		Set<IMigrationStatusChangeListenerDescriptor> listenerDescriptors = null;
		// Only the map lookup is locked; the descriptor set is iterated outside the lock.
		synchronized(map) {
			listenerDescriptors = map.get(applicationId);
		}
		if(listenerDescriptors==null) return null;
		// Descriptors whose implementation is unavailable are left out, so the result can be
		// smaller than the descriptor set.
		Set<IMigrationStatusChangeListener> migrationStatusChangeListeners = new HashSet<IMigrationStatusChangeListener>(listenerDescriptors.size());
		Iterator<IMigrationStatusChangeListenerDescriptor> iterator = listenerDescriptors.iterator();
		while(iterator.hasNext()){
			IMigrationStatusChangeListenerDescriptor migrationListenerDescriptor = iterator.next();
			IMigrationStatusChangeListener listener = getMigrationStatusChangeListener(migrationListenerDescriptor);
			if (listener != null){
				migrationStatusChangeListeners.add(listener);
			}
		}
		return migrationStatusChangeListeners;
	}

    /**
     * For the given listener descriptor, retrieve the corresponding service for the listener. If that can not be found, log to the internal logger.
     * @param descriptor - may not be <code>null</code>.
     * @return the corresponding listener service - may be <code>null</code>
     */
    private IMigrationStatusChangeListener getMigrationStatusChangeListener(IMigrationStatusChangeListenerDescriptor descriptor) {
        IExtensionServiceElementDescriptor<IMigrationStatusChangeListener> extensionServiceElementDescriptor = descriptor.getExtensionServiceElementDescriptor();
        IMigrationStatusChangeListener listener = null;
        try {
           // The listener's name is set from the descriptor on every retrieval. A registry
           // exception is logged and null is returned.
           listener = extensionServiceElementDescriptor.getImplementation();
           if (listener == null) return null;
           String name = descriptor.getNameAttribute();
   		   listener.setName(name);
        } catch (TeamServiceRegistryException exception) {
            String unboundMessage = Messages.getServerString("MigrationStatusChangeListenerRegistry.ErrorGettingMigrationStatusChangeListener"); //$NON-NLS-1$
            String message = NLS.bind(unboundMessage, descriptor.getNameAttribute(), new Object[] {descriptor.getIdAttribute()});
            LOGGER.error(message,exception);
        }
        return listener;
    }

	private Map<String, Set<IMigrationStatusChangeListenerDescriptor>> getMigrationStatusChangeListenersByAppId() {
		return migrationStatusChangeListenerDescriptorsByAppId;
	}

	private void setMigrationStatusChangeListenerDescriptorsByAppId(
			Map<String, Set<IMigrationStatusChangeListenerDescriptor>> migrationStatusChangeListenerDescriptorsByAppId) {
		this.migrationStatusChangeListenerDescriptorsByAppId = migrationStatusChangeListenerDescriptorsByAppId;
	}

}
