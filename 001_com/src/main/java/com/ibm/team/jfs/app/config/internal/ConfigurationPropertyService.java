package com.ibm.team.jfs.app.config.internal;

import com.ibm.team.jfs.app.config.ConfigurationOutOfSyncException;
import com.ibm.team.jfs.app.config.ConfigurationPropertyChangeFactory;
import com.ibm.team.jfs.app.config.ConfigurationPropertyException;
import com.ibm.team.jfs.app.config.IConfigurationPropertiesService;
import com.ibm.team.jfs.app.config.IConfigurationPropertyChange;
import com.ibm.team.jfs.app.config.IConfigurationPropertyChangeListener;
import com.ibm.team.jfs.app.config.IConfigurationUpdate;
import com.ibm.team.jfs.app.config.IDefaultConfigurationLocation;
import com.ibm.team.jfs.app.config.ISharedPropertySource;
import com.ibm.team.jfs.app.config.internal.nls.Messages;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

public class ConfigurationPropertyService implements IConfigurationPropertiesService{
	private static final Log LOG = LogFactory.getLog(ConfigurationPropertyService.class);
	static final String PROPERTY_REVISION = "com.ibm.team.repository.common.transport.internal.registry.ConfigurationManager.revision";
	private final OverridablePropertyFileServerConfiguration configOverrides;
	private final Collection<IConfigurationPropertyChangeListener> listeners;
	/**
	 * Lock used to ensure that when the shared properties are initialized, updated
	 * or requested the appropriate locks can be obtained.
	 */
	private final ReentrantReadWriteLock sharedPropertiesLock = new ReentrantReadWriteLock();
	/**
	 * The cluster configuration properties being managed.
	 * This may be <code>null</code> if the server is not running in
	 * a cluster
	 * 
	 * This field may <b>only</b> be changed when <code>sharedPropertiesLock</code>
	 * has been acquired for writing.
	 * 
	 * This field should <b>only</b> be read when <code>sharedPropertiesLock</code>
	 * has been acquired for reading.
	 */
	private ISharedPropertySource sharedProperties;
	/**
	 * Helper used to ensure that appropriate synchronization takes place when the
	 * synchronizationNeededMarks variable is accessed.
	 */
	private Object synchronizationNeededMarksLock = new Object();
	/**
	 * Count of the number of outstanding notifications that
	 * changes have been made to the shared configuration.
	 * When this number is non-zero it indicates that the
	 * ensureUpToDate method needs to check to see if 
	 * updates need to be pulled in from the shared configuration.
	 * <p>
	 * This <b>must</b> only be used after the 
	 * <code>synchronizationNeededMarksLock</code> has been acquired.
	 */
	private int synchronizationNeededMarks;
	
	public ConfigurationPropertyService() {
		this.configOverrides = new OverridablePropertyFileServerConfiguration();
		this.listeners = new CopyOnWriteArrayList<IConfigurationPropertyChangeListener>();
	}

	public void setDefaultConfigurationLocation(IDefaultConfigurationLocation defaultConfig) {
		URL url = defaultConfig.getLocation();
		configOverrides.setDefaultConfigurationLocation(url);
		
	}


    /**
     * Counts notifications; ensureUpToDate skips all work while the count is 0.
     */
    public void markSynchronizationNeeded() {
    	synchronized(synchronizationNeededMarksLock) {
    		synchronizationNeededMarks++;
    	}
    }
    
    public void setSharedPropertySource(ISharedPropertySource propertySource) {
      	//Avoid reentrancy deadlock
    	Lock writeLock = null;
    	// The write lock cannot be taken while this thread holds the read lock, so a caller
    	// already under the read lock (for example ensureUpToDate through pullSharedChanges) sets
    	// the field without it; it then changes while other readers may hold the lock.
    	if (sharedPropertiesLock.getReadHoldCount() == 0) {
   	    	writeLock = sharedPropertiesLock.writeLock();
   	    	writeLock.lock();
    	}
    	try {
    		this.sharedProperties = propertySource;
        	markSynchronizationNeeded();
    	} finally {
    		if (writeLock != null) {
    			writeLock.unlock();
    		}
    	}
    }
    public String getString(String key) {
    	return configOverrides.getString(key);
    }

	public void loadProperties(String overrideFile) throws IOException {
		configOverrides.loadProperties(overrideFile);
	}
	
	public void addPropertyChangeListener(IConfigurationPropertyChangeListener listener) {
		listeners.add(listener);
	}

	public boolean removePropertyChangeListener(IConfigurationPropertyChangeListener listener) {
		return listeners.remove(listener);
	}

	public void applyChangeInMemory(ChangeCollection changes) throws ConfigurationPropertyException {
		configOverrides.applyChangeInMemory(changes);
		// Listeners are notified after the overrides change, in registration order; the
		// copy-on-write list lets listeners be added or removed during the loop.
		for(IConfigurationPropertyChangeListener listener : listeners) {
			listener.configurationChanged(changes.getChanges());
		}
	}

	public void ensureUpToDate() throws ConfigurationPropertyException {
    	Lock readLock = sharedPropertiesLock.readLock();
    	readLock.lock();
    	// Read once under its own monitor so the clearing step at the end can tell whether marks
    	// were added during the synchronization.
    	final int seenSynchronizationMark;
    	try {
    		if (this.sharedProperties == null) {
    			LOG.debug("No shared properties are available so the local configuration is implicitly up to date");
    			return;
    	    }
    		
    		//Check if we know we need to do any work
    		synchronized(synchronizationNeededMarksLock) {
	    		seenSynchronizationMark = synchronizationNeededMarks;
	    	}
	    	
    		if (seenSynchronizationMark == 0) {
    			return;  //Well nothing has changed since we last checked so everything must be fine
    		}
    	
	    	// Serializes synchronization passes on this instance; many threads may hold the read
	    	// lock at once, so the read lock alone does not stop two passes from pulling or
	    	// pushing together.
	    	synchronized(ConfigurationPropertyService.this) {
	    		// Loops only when a push fails on the revision property itself, meaning another
	    		// node advanced the shared revision; the fresh read on the next pass decides the
	    		// new direction.
	    		while(true) {
		    		LOG.debug("Shared properties are available so the local configuration needs to be checked for freshness");
		    	
		    		Map<String, String> allLocalProperties = getAllProperties();
		    		Map<String, String> allSharedProperties = sharedProperties.getAllProperties(allLocalProperties);
		    		// A missing revision counts as 0, so a configuration that never recorded a
		    		// revision is older than any revision of 1 or more.
		    		int localRevision = getPropertiesRevisionNonNull(allLocalProperties);
		    		int sharedRevision = getPropertiesRevisionNonNull(allSharedProperties);
		    		
		    		if (localRevision == sharedRevision) {
		    			LOG.debug(String.format("Local and shared properties have the same revision number: %d", localRevision));
		    			
		    			//Matching revisions mean all the properties should match as well
		        		ensurePropertiesMatch(allLocalProperties, allSharedProperties);
		        		break;
		    		}
		    		
		    		//The revisions do not match so synchronization is needed.
		    		//The only question is in which direction, is the local properties out of date,
		    		//or should the local updates by pushed to the shared configuration?
		    		
		    		if (localRevision < sharedRevision) {
		    			LOG.debug(String.format("Local revision %d is older than the shared revision, so local updates are needed", localRevision, sharedRevision));
		    			pullSharedChanges(allLocalProperties, allSharedProperties);
		    			break;
		    		} else if (localRevision > sharedRevision) {		    			
		    			LOG.debug(String.format("Shared revision %d is older than the local revision, so shared updates are needed", sharedRevision, localRevision));

		    			try {
		    				pushLocalChanges(allLocalProperties, allSharedProperties);
				    		break;
			    		} catch(ConfigurationOutOfSyncException configurationOutOfSyncException) {
			    			// Any out-of-sync key other than the revision is rethrown, leaving the
			    			// loop.
			    			if (isRevisionUpdateConflict(configurationOutOfSyncException)) {
			    				//Handle conflict by doing ensureUpToDate again
			    				continue;
			    			} else {
			    				//Something else changed and we aren't aware of it.  Something is corrupted
			    				throw configurationOutOfSyncException;
			    			}
			    		}
		    		}
	    		}
	    	}
    	} finally {
    		readLock.unlock();
    	}
    	// The mark count is cleared only if no new mark arrived while this pass ran; a mark added
    	// meanwhile (including the one persistSharedOneShot adds after saving) keeps the count
    	// non-zero so the next call checks again.
    	synchronized(synchronizationNeededMarksLock) {
	    	if  (seenSynchronizationMark == synchronizationNeededMarks) {
	    		synchronizationNeededMarks = 0;
	    	}
    	}
	}

	public Map<String, String> getAllProperties() {
		return configOverrides.getAllProperties();
	}

	private void pushLocalChanges(Map<String, String> allLocalProperties,
			Map<String, String> allSharedProperties) throws ConfigurationPropertyException {
		ChangeCollection changes = calculateNeededChanges(allSharedProperties, allLocalProperties);
		persistSharedOneShot(changes, true);
	}
	
	private void pullSharedChanges(Map<String, String> allLocalProperties,
			Map<String, String> allSharedProperties) throws ConfigurationPropertyException {
		// The shared source is marked updated even when computing or applying the changes throws.
		try {
			ChangeCollection changes = calculateNeededChanges(allLocalProperties, allSharedProperties);
			// Runs with pre-save hooks off so the pulled values are stored as the shared
			// configuration holds them.
			applyLocally(changes, "ADMIN", true, false);
		} finally {
			sharedProperties.markUpdated();
		}
	}
	
	/**
	 * Builds the changes that turn currentValues into desiredValues: additions for new keys,
	 * replacements for differing values and removals for keys absent from desiredValues. A null
	 * desired value against a non-null current one counts as a difference.
	 */
	private ChangeCollection calculateNeededChanges(Map<String, String> currentValues, Map<String, String> desiredValues) {
		Collection<IConfigurationPropertyChange> changes = new LinkedList<IConfigurationPropertyChange>();
		//Add or replace properties that differ from the desired values
		for(Entry<String, String> entry : desiredValues.entrySet()) {
			final String key = entry.getKey();
			final String desiredValue = entry.getValue();
			if (!currentValues.containsKey(key)) {
				//We don't currently have the property so we have to add it
				changes.add(ConfigurationPropertyChangeFactory.createPropertyAddition(key, desiredValue));
			} else {
				String currentValue = currentValues.get(key);
				
				if ((desiredValue == null && currentValue != null) ||
					(desiredValue != null && !desiredValue.equals(currentValue))) {
					//We have the property so we need to replace it
					//If we are updating the revision we need to update the one that is currently
					//on them machine we are updating, to support the conflict detection logic.
					final IConfigurationPropertyChange change;
					// The revision is written as an update that carries the expected old value, so
					// a store holding some other revision reports a conflict on this key, which
					// isRevisionUpdateConflict recognises.
					if (PROPERTY_REVISION.equals(key)) {
						change = ConfigurationPropertyChangeFactory.createPropertyUpdate(key, desiredValue, currentValue);
					} else {
						change = ConfigurationPropertyChangeFactory.createPropertyReplacement(key, desiredValue);
					}
					changes.add(change);
				}
			}
		}
		
		for(Entry<String, String> entry : currentValues.entrySet()) {
			final String key = entry.getKey();
			if (!desiredValues.containsKey(key)) {
				//The property should be removed
				changes.add(ConfigurationPropertyChangeFactory.createPropertyRemoval(key));
			}
		}
		
		return new ChangeCollection(changes);
	}

	/**
	 * Throws on the first key whose local and shared values differ, or which exists on only one
	 * side; a null value matches only a null value.
	 */
	protected void ensurePropertiesMatch(Map<String, String> allLocalProperties,
			Map<String, String> allSharedProperties) throws ConfigurationPropertyException {
		
		for(Entry<String, String> entry : allLocalProperties.entrySet()) {
			final String key = entry.getKey();
			final String localValue = entry.getValue();
			final String sharedValue = allSharedProperties.get(key);
			if (localValue == null) {
				if (sharedValue != null) {
					String message = NLS.bind(Messages.getServerString("ConfigurationPropertyService.InconsistentSharedAndLocalConfigProperties"), new Object[]{key, localValue, sharedValue});
					LOG.debug(message);
					throw new ConfigurationPropertyException(message);
				}
			} else if (!localValue.equals(sharedValue)) {
				String message = NLS.bind(Messages.getServerString("ConfigurationPropertyService.InconsistentSharedAndLocalConfigProperties"), new Object[]{key, localValue, sharedValue});
				LOG.debug(message);
				throw new ConfigurationPropertyException(message);
			}
		}
		//Catch properties removed locally but not in the shared configuration
		for(Entry<String, String> entry : allSharedProperties.entrySet()) {
			final String key = entry.getKey();
			final String sharedValue = entry.getValue();
			if (!allLocalProperties.containsKey(key)) {
				String message = NLS.bind(Messages.getServerString("ConfigurationPropertyService.InconsistentSharedAndLocalConfigProperties"), new Object[]{key, null, sharedValue});
				LOG.debug(message);
				throw new ConfigurationPropertyException(message);
			}
		}
	}




	public Integer getLocalRevision() {
		return getPropertiesRevision(getAllProperties());
	}
	private Integer getPropertiesRevision(Map<String, String> properties) {
		String revisionValue = properties.get(PROPERTY_REVISION);
		if (revisionValue != null) {
			// A revision that is not a decimal integer makes parseInt throw NumberFormatException.
			return Integer.parseInt(revisionValue);
		} else {
			return null;
		}
	}
	
	private int getPropertiesRevisionNonNull(Map<String, String> properties) {
		Integer value = getPropertiesRevision(properties);
		if (value != null) {
			return value;
		}
		return 0;
	}
	
	/**
	 * Returns false without writing when no shared source is set, so callers outside a cluster
	 * fall back to local handling.
	 */
	private boolean persistSharedOneShot(ChangeCollection changes, boolean persistToDisk) throws ConfigurationPropertyException {
    	//We need the read lock for the sharedPropertiesLock to ensure that the 
    	//sharedProperties field isn't null and that it isn't going to be
    	//set to a new value mid operation.
		Lock readLock = sharedPropertiesLock.readLock();
    	readLock.lock();
    	try {
    		if (this.sharedProperties == null) {
    			return false;
    		}
    		// Inside a cluster every change must reach the shared store, so memory-only updates
    		// are refused.
    		if (!persistToDisk) {
    			throw new IllegalStateException("Memory only updates are not supported when running in a cluster");
    		}
    		if (LOG.isDebugEnabled()) {
    			StringBuilder builder = new StringBuilder();
    			builder.append("The following changes are being applied to the shared configuration properties:\n");
    			for(IConfigurationPropertyChange change : changes.getChanges()) {
    				builder.append(String.format("\t%s\n", change));
    			}
    			LOG.debug(builder);
    		}
    		// An uninitialized shared store is first brought level with the local state;
    		// ensureUpToDate takes the read lock again here, which is allowed because the lock is
    		// reentrant.
    		if (!sharedProperties.isInitialized()) {
    			//Force a synchronization check before saving to a shared configuration that is not initialized yet
    			markSynchronizationNeeded();
    			ensureUpToDate();
    		}
    		
    		//Give any change hooks the opportunity to manipulate the changes that are being made
    		Map<String, String> empty = Collections.emptyMap();
    		// Hooks see the whole shared state; the empty map is passed as the local argument so
    		// no local values are mixed in.
    		Map<String, String> sharedValues = sharedProperties.getAllProperties(empty);
    		ChangeCollection newChanges = changes.applyPrePersistHooks(listeners, sharedValues);
    		
    		sharedProperties.saveChanges(newChanges.getChanges());
    		//Mark that the local and shared configurations probably don't match anymore
    		markSynchronizationNeeded();
    	} finally {
    		readLock.unlock();
    	}
		return true;		
	}
	
	/**
	 * Persistence runs before the in-memory apply and listener notification, so a persistence
	 * failure leaves memory and listeners unchanged.
	 */
	private void applyLocally(ChangeCollection changes, String userId, boolean persistChanges, boolean runPresaveHooks) throws ConfigurationPropertyException {
   		if (persistChanges) {
			persistChangesLocally(changes, userId, runPresaveHooks);
		}
		applyChangeInMemory(changes);
	}
	
	public void applyLocally(ChangeCollection changes, String userId, boolean persistChanges) throws ConfigurationPropertyException {
		applyLocally(changes, userId, persistChanges, true);
	}
	private void persistChangesLocally(ChangeCollection changes, String userId,
			boolean runPresaveHooks) throws ConfigurationPropertyException {
		if (LOG.isDebugEnabled()) {
			StringBuilder builder = new StringBuilder();
			builder.append("The following changes are being applied to the local configuration properties:\n");
			for(IConfigurationPropertyChange change : changes.getChanges()) {
				builder.append(String.format("\t%s\n", change));
			}
			LOG.debug(builder);
		}

		configOverrides.persistChanges(changes, userId, listeners, runPresaveHooks);
	}

	public void triggerUpdateNotification() throws ConfigurationPropertyException {
		// Read without the shared-properties lock.
		if (sharedProperties != null ) {
			sharedProperties.triggerUpdateNotification();
		}
	}

	public IConfigurationUpdate createUpdate(boolean persistChanges) {
		return new ServiceConfigurationUpdate(this, persistChanges);
	}

	/**
	 * 
	 * @param changes
	 * @param persistChanges
	 * @return true - If we are running in a cluster and updated the shared configuration
	 * 		  false - If there is no shared configuration to update
	 * @throws ConfigurationPropertyException
	 */
	public boolean persistShared(ChangeCollection changes, boolean persistChanges) throws ConfigurationPropertyException {
		boolean result;
		do {
			final ChangeCollection newChanges;
			final Integer currentRevision;
			currentRevision = getLocalRevision();
			if (currentRevision == null) {
				newChanges = changes.addChange(ConfigurationPropertyChangeFactory.createPropertyAddition(PROPERTY_REVISION, Integer.toString(1)));
			} else {
				newChanges = changes.addChange(ConfigurationPropertyChangeFactory.createPropertyUpdate(PROPERTY_REVISION, Integer.toString(currentRevision + 1), Integer.toString(currentRevision)));
			}

			try {
				result = persistSharedOneShot(newChanges, persistChanges);
				break;
			} catch(ConfigurationOutOfSyncException configurationOutOfSyncException) {
				//Force a resynchronization before deciding whether to retry
				markSynchronizationNeeded();
				ensureUpToDate();
				if (isRevisionUpdateConflict(configurationOutOfSyncException)) {
					//Handle conflict by doing ensureUpToDate again
					continue;
				} else {
					//Something else changed and we aren't aware of it.  Something is corrupted.
					throw configurationOutOfSyncException;
				}
				
			}
		} while(true);
		return result;
	}


	private boolean isRevisionUpdateConflict(
			ConfigurationOutOfSyncException configurationOutOfSyncException) {
		return PROPERTY_REVISION.equals(configurationOutOfSyncException.getKey());
	}

}
