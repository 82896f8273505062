package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.jfs.app.config.IDefaultConfigurationLocation;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfiguration;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfigurationUpdate;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.tests.common.service.IConfigurationTestService;
import com.ibm.team.repository.tests.common.service.IMissingDependencyService;
import com.ibm.team.repository.tests.service.internal.IConfigurationTestDependentService;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import junit.framework.AssertionFailedError;

import org.eclipse.core.runtime.FileLocator;

public class ServiceConfigurationUpdateTests extends AbstractRemoteServiceTestCase {

    public static final String CONFIG_URL_PROPERTY = "com.ibm.team.server.configURL"; //$NON-NLS-1$

    public ServiceConfigurationUpdateTests(String name) {
        super(name);
    }

    public void testRestoreDefault() throws TeamRepositoryException {
        IConfigurationTestService testService= getService(IConfigurationTestService.class);
        String beforeUpdate= testService.getStringProperty("IConfigurationTestService.noRestartProperty"); //$NON-NLS-1$

        String newRequstedValue= UUID.generate().getUuidValue();
        assertNotSame("requested update should not match old value", beforeUpdate, newRequstedValue); //$NON-NLS-1$

        OsgiServicesManager serviceManager= OsgiServicesManager.INSTANCE;
        // The same update object collects every change added to it; nothing reaches the service
        // until apply is called.
        ServiceConfigurationUpdate update= serviceManager.createConfigurationUpdate(true);
        ServiceConfiguration config= serviceManager.getServiceConfiguration(IConfigurationTestService.class);
        config.addUpdate(update, "IConfigurationTestService.noRestartProperty", newRequstedValue); //$NON-NLS-1$
        // Clearing the recorded times first makes the counts below reflect only this apply call
        // and not earlier tests against the same shared service.
        testService.resetTimes();
        long beforeApply= System.currentTimeMillis();
        update.apply();
        String afterUpdate= testService.getStringProperty("IConfigurationTestService.noRestartProperty"); //$NON-NLS-1$
        assertEquals("Property value", newRequstedValue, afterUpdate); //$NON-NLS-1$
        // Times are wall-clock milliseconds, so ">=" rather than ">" is needed: the notification
        // can land in the same millisecond as beforeApply.
        assertTrue("Test service should have been notified about update", testService.getLastUpdateTime() >= beforeApply); //$NON-NLS-1$
        // With a no-restart property the service must take the new value through the update
        // callback only, so no activate or deactivate is recorded.
        assertEquals("Test service activations", 0, testService.getActivateTime().size()); //$NON-NLS-1$
        assertEquals("Test service deactivations", 0, testService.getDectivateTime().size()); //$NON-NLS-1$
        
        update= serviceManager.createConfigurationUpdate(true);
        config= serviceManager.getServiceConfiguration(IConfigurationTestService.class);
        // A null value removes the override, so the service falls back to the default declared for
        // this property rather than keeping the value set above.
        config.addUpdate(update, "IConfigurationTestService.noRestartProperty", null); //$NON-NLS-1$
        testService.resetTimes();
        beforeApply= System.currentTimeMillis();
        update.apply();
        afterUpdate= testService.getStringProperty("IConfigurationTestService.noRestartProperty"); //$NON-NLS-1$
        // "noRestartDefault" is the declared default of this property; the value must be back to
        // it after the override is removed.
        assertEquals("Property value", "noRestartDefault", afterUpdate); //$NON-NLS-1$ //$NON-NLS-2$
        assertTrue("Test service should have been notified about update", testService.getLastUpdateTime() >= beforeApply); //$NON-NLS-1$
        assertEquals("Test service activations", 0, testService.getActivateTime().size()); //$NON-NLS-1$
        assertEquals("Test service deactivations", 0, testService.getDectivateTime().size()); //$NON-NLS-1$
    }
    
    public void testNoRestartUpdate() throws TeamRepositoryException {
        IConfigurationTestService testService= getService(IConfigurationTestService.class);
        String beforeUpdate= testService.getStringProperty("IConfigurationTestService.noRestartProperty"); //$NON-NLS-1$

        String newRequstedValue= UUID.generate().getUuidValue();
        assertNotSame("requested update should not match old value", beforeUpdate, newRequstedValue); //$NON-NLS-1$

        OsgiServicesManager serviceManager= OsgiServicesManager.INSTANCE;
        ServiceConfigurationUpdate update= serviceManager.createConfigurationUpdate(true);
        ServiceConfiguration config= serviceManager.getServiceConfiguration(IConfigurationTestService.class);
        config.addUpdate(update, "IConfigurationTestService.noRestartProperty", newRequstedValue); //$NON-NLS-1$
        testService.resetTimes();
        long beforeApply= System.currentTimeMillis();
        update.apply();
        String afterUpdate= testService.getStringProperty("IConfigurationTestService.noRestartProperty"); //$NON-NLS-1$
        assertEquals("Property value", newRequstedValue, afterUpdate); //$NON-NLS-1$
        assertTrue("Test service should have been notified about update", testService.getLastUpdateTime() >= beforeApply); //$NON-NLS-1$
        assertEquals("Test service activations", 0, testService.getActivateTime().size()); //$NON-NLS-1$
        assertEquals("Test service deactivations", 0, testService.getDectivateTime().size()); //$NON-NLS-1$
    }
    
    public void testServiceRestartUpdate() throws TeamRepositoryException {
        IConfigurationTestService testService= getService(IConfigurationTestService.class);
        IConfigurationTestDependentService dependentTestService= getService(IConfigurationTestDependentService.class);
        String beforeUpdate= testService.getStringProperty("IConfigurationTestService.serviceRestartProperty"); //$NON-NLS-1$

        String newRequstedValue= UUID.generate().getUuidValue();
        assertNotSame("requested update should not match old value", beforeUpdate, newRequstedValue); //$NON-NLS-1$

        OsgiServicesManager serviceManager= OsgiServicesManager.INSTANCE;
        ServiceConfigurationUpdate update= serviceManager.createConfigurationUpdate(true);
        ServiceConfiguration config= serviceManager.getServiceConfiguration(IConfigurationTestService.class);
        config.addUpdate(update, "IConfigurationTestService.serviceRestartProperty", newRequstedValue); //$NON-NLS-1$
        testService.resetTimes();
        dependentTestService.resetTimes();
        long beforeApply= System.currentTimeMillis();
        update.apply();
        String afterUpdate= testService.getStringProperty("IConfigurationTestService.serviceRestartProperty"); //$NON-NLS-1$
        assertEquals("Property value", newRequstedValue, afterUpdate); //$NON-NLS-1$
        List<Long> deactivateTimes= testService.getDectivateTime();
        assertEquals("Test service deactivations", 1, deactivateTimes.size()); //$NON-NLS-1$
        long deactivateTime= deactivateTimes.get(0);
        assertTrue("Deactivate should have happend after apply", deactivateTime >= beforeApply); //$NON-NLS-1$
        List<Long> dependentDeactivateTimes= dependentTestService.getDectivateTime();
        // The dependent service is restarted too, even though only the test service's property
        // changed; a count other than one means dependents were skipped or bounced twice.
        assertEquals("Test dependent service deactivations", 1, dependentDeactivateTimes.size()); //$NON-NLS-1$
        long dependentDeactivateTime= dependentDeactivateTimes.get(0);
        assertTrue("dependent deactivate should have happend after apply", dependentDeactivateTime >= beforeApply); //$NON-NLS-1$
        // Deactivation order is the point here: the dependent service must stop before the service
        // it depends on, so its recorded time is not later than the test service's deactivate
        // time.
        assertTrue("dependent deactivate should have happend before deactivate", deactivateTime >= dependentDeactivateTime); //$NON-NLS-1$

        List<Long> activateTimes= testService.getActivateTime();
        assertEquals("Test service activations", 1, activateTimes.size()); //$NON-NLS-1$
        long activateTime= activateTimes.get(0);
        // Exactly one activation is expected, and it must come after the single deactivation,
        // which shows that a change to this property restarts the service rather than updating it
        // in place.
        assertTrue("Activate should have happend after deactivate", activateTime >= deactivateTime); //$NON-NLS-1$
    }
    
    public void testUpdatePropertiesOnDeactivatedService() throws TeamRepositoryException {
        OsgiServicesManager serviceManager= OsgiServicesManager.INSTANCE;
        ServiceConfigurationUpdate update= serviceManager.createConfigurationUpdate(true);
        ServiceConfiguration config= serviceManager.getServiceConfiguration(IMissingDependencyService.class);
        config.addUpdate(update, "noRestartRequired", UUID.generate().getUuidValue());  //$NON-NLS-1$
        // The target service is not active, so there is nothing to notify; apply still has to
        // accept and store the change without throwing.
        update.apply(); // must not fail
    }
    
    /**
     * Tests that if the property already exists, then a configuration update must be persisted in the file 
     * which contains the config properties.
     * 
     * @throws Exception
     */
    public void testPersistChanges() throws Exception {
    	// Initialize config file
    	Properties props= new Properties();
        props.setProperty("existingKey", "existingValue"); //$NON-NLS-1$ //$NON-NLS-2$
        String file= setPropertiesInConfigFile(props);

        // Update config properties in the OSGi service
    	IConfigurationTestService testService= getService(IConfigurationTestService.class);
        String beforeUpdate= testService.getStringProperty("IConfigurationTestService.noRestartProperty"); //$NON-NLS-1$

        String newRequstedValue= UUID.generate().getUuidValue();
        assertNotSame("requested update should not match old value", beforeUpdate, newRequstedValue); //$NON-NLS-1$

        OsgiServicesManager serviceManager= OsgiServicesManager.INSTANCE;
        ServiceConfigurationUpdate update= serviceManager.createConfigurationUpdate(true);
        ServiceConfiguration config= serviceManager.getServiceConfiguration(IConfigurationTestService.class);
        config.addUpdate(update, "IConfigurationTestService.noRestartProperty", newRequstedValue); //$NON-NLS-1$
        update.apply();
        
        // This is the key under which we'll store the config property in the config file
        String qualifiedConfigKey= "com.ibm.team.repository.tests.IConfigurationTestService.noRestartProperty"; //$NON-NLS-1$
        
        // Check whether the file contains the modified config property
        props= new Properties();
        FileInputStream input= new FileInputStream(file);
        try {
        	props.load(input);
        } finally {
        	input.close();
        }
        assertEquals(newRequstedValue, props.get(qualifiedConfigKey));
        // A key unrelated to the service must survive the rewrite, showing the update merges into
        // the file instead of replacing it.
        assertEquals("existingValue", props.get("existingKey")); //$NON-NLS-1$ //$NON-NLS-2$

        // Test if the config file contains the username of the user who requested the config update.
        StringBuilder sBuffer  = new StringBuilder();
        char[] cBuffer = new char[1000];
        int count;
        // Properties files are written in ISO-8859-1, so the file is read back with that charset
        // to find the header comment text.
        InputStreamReader reader= new InputStreamReader(new FileInputStream(file), Charset.forName("ISO-8859-1"));  //$NON-NLS-1$
        try {
        	while((count = reader.read(cBuffer)) != -1)   {
        		sBuffer.append(cBuffer,  0,  count);
        	}
        } finally {
            reader.close();
        }
        String fileContents= sBuffer.toString();
        // The persisted file carries a comment naming who asked for the update; the tests run as
        // ADMIN, so that name is expected here.
        assertTrue("File is missing who requested update", fileContents.contains("update was requested by \"ADMIN\"")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Updates the config file from the test config properties (that have been set up up during testing) and the supplied
     * configuration properties. If equal keys are used, then the property provided here will have priority over any
     * of the initial test config properties.
     * 
     * @param newProperties new or changed properties for the config file
     * @return file path of the config file
     * @throws Exception
     */
	private String setPropertiesInConfigFile(Properties newProperties) throws Exception {
		// Determine config file location
    	final URL configLocation[]= new URL[1];

		RepositoryTestsActivator.withOsgiService(IDefaultConfigurationLocation.class.getName(), new RepositoryTestsActivator.WithServiceRunnable<IDefaultConfigurationLocation>() {
            public void run(IDefaultConfigurationLocation service) throws Exception {
            	// The system property, when set, takes priority over the location supplied by the
            	// OSGi service.
            	String overridenLocation= System.getProperty(CONFIG_URL_PROPERTY);
                if (overridenLocation != null) {
                    configLocation[0] = new URL(overridenLocation);
                } else {
                    URL url = service.getLocation();
                    // The service may hand back a bundle-relative URL; resolving it gives a URL
                    // that can be opened and checked for the file protocol below.
                    configLocation[0] = FileLocator.resolve(url);
                }
            }
        });

		// Only a plain file can be rewritten with FileOutputStream, so any other protocol ends the
		// test with a failure instead of writing somewhere unexpected.
		if (!configLocation[0].getProtocol().equalsIgnoreCase("file")) { //$NON-NLS-1$
        	throw new AssertionFailedError(NLS.bind("The config file location {0} cannot be used for this test", configLocation[0].toExternalForm())); //$NON-NLS-1$
        }

		// Set config properties (if an existing key is used, then the new property value overwrites)
    	Properties props= new Properties();
    	// Existing test properties are loaded first so the entries copied in next overwrite them
    	// on equal keys while all other keys are kept.
    	props.load(configLocation[0].openStream());
    	for (Map.Entry<Object, Object> entry: newProperties.entrySet()) {
    		// Both key and value are cast to String, so every entry passed in must hold String
    		// keys and values.
    		props.setProperty((String)entry.getKey(), (String)entry.getValue());
    	}
    	
    	// Update config file
    	String file= configLocation[0].getFile();
    	FileOutputStream output= new FileOutputStream(file);
        try {
        	// A null comment means store writes only its timestamp header line before the entries.
        	props.store(output, null);
        } finally {
        	output.close();
        }
        return file;
	}

    
    /**
     * Tests that if the property does not yet exist in the config file, then a property for this key must be created automatically.
     * 
     * @throws Exception
     */
    public void testPersistSensitiveChanges01() throws Exception {
    	// Initialize config file
    	Properties props= new Properties();
        props.setProperty("existingKey", "existingValue"); //$NON-NLS-1$ //$NON-NLS-2$
        String file= setPropertiesInConfigFile(props);

    	// Update config properties in the OSGi service
        IConfigurationTestService testService= getService(IConfigurationTestService.class);
        // The fixed prefix with a fresh UUID makes each run write a password the file cannot
        // already contain.
        String newPasswordClear= "foo_" + UUID.generate().getUuidValue(); //$NON-NLS-1$
        OsgiServicesManager serviceManager= OsgiServicesManager.INSTANCE;
        ServiceConfigurationUpdate update= serviceManager.createConfigurationUpdate(true);
        ServiceConfiguration config= serviceManager.getServiceConfiguration(IConfigurationTestService.class);
        config.addUpdate(update, "IConfigurationTestService.password", newPasswordClear); //$NON-NLS-1$
        update.apply();
        
		// This is the key under which we'll store the config property in the config file
        String qualifiedConfigKey= "com.ibm.team.repository.tests.IConfigurationTestService.password"; //$NON-NLS-1$
        	
        // Check whether the file contains the modified config property
        props= new Properties();
        FileInputStream input= new FileInputStream(file);
        try {
        	props.load(input);
        } finally {
        	input.close();
        }
        String newPasswordEncoded= (String)props.get(qualifiedConfigKey);
		// The plain text must not reach the file: the stored value has to differ from what was
		// passed to addUpdate.
		assertNotEquals(newPasswordClear, newPasswordEncoded);
        // isEncoded recognises the stored form, so this proves the value was written encoded and
        // not merely altered.
        assertTrue(ServiceConfiguration.isEncoded(newPasswordEncoded));
        
        // Get property in unencoded form
        String newPasswordUnencoded= testService.getStringProperty("IConfigurationTestService.password"); //$NON-NLS-1$
        // Reading through the service must still give the clear text, so the encoding is undone on
        // the way back.
        assertEquals(newPasswordClear, newPasswordUnencoded);
    }

    /**
     * Tests that if the property already exists, then a configuration update must be persisted in the file 
     * which contains the config properties.  Assumes that the config file already contains a sensitive property
     * that must be encoded.
     * 
     * @throws Exception
     */
    public void testPersistSensitiveChanges02() throws Exception {
    	// Initialize config file
    	Properties props= new Properties();
        props.setProperty("existingKey", "existingValue"); //$NON-NLS-1$ //$NON-NLS-2$
        // This sensitive key is written in clear text directly to the file, not through an update,
        // so the test can see whether apply encodes it on the way.
        props.setProperty("com.ibm.team.repository.tests.IConfigurationTestService.sensitiveProperty", "sensitiveValue"); //$NON-NLS-1$ //$NON-NLS-2$
        String file= setPropertiesInConfigFile(props);

        String newPasswordClear= "foo_" + UUID.generate().getUuidValue(); //$NON-NLS-1$
        OsgiServicesManager serviceManager= OsgiServicesManager.INSTANCE;
        ServiceConfigurationUpdate update= serviceManager.createConfigurationUpdate(true);
        ServiceConfiguration config= serviceManager.getServiceConfiguration(IConfigurationTestService.class);
        config.addUpdate(update, "IConfigurationTestService.password", newPasswordClear); //$NON-NLS-1$
        update.apply();
        
		// This is the key under which we'll store the config property in the config file
        String qualifiedConfigKey= "com.ibm.team.repository.tests.IConfigurationTestService.password"; //$NON-NLS-1$
        	
        // Check whether the file contains the modified config property
        props= new Properties();
        FileInputStream input= new FileInputStream(file);
        try {
        	props.load(input);
        } finally {
        	input.close();
        }
        String newPasswordEncoded= (String)props.get(qualifiedConfigKey);
		assertNotEquals(newPasswordClear, newPasswordEncoded);
        assertTrue(ServiceConfiguration.isEncoded(newPasswordEncoded));
        
        String newSensitiveValueEncoded= (String)props.get("com.ibm.team.repository.tests.IConfigurationTestService.sensitiveProperty"); //$NON-NLS-1$
		// Updating a different key still rewrites the whole file, and that rewrite has to encode
		// the sensitive value that was already there in clear text.
		assertNotEquals("sensitiveValue", newSensitiveValueEncoded); //$NON-NLS-1$
        assertTrue(ServiceConfiguration.isEncoded(newSensitiveValueEncoded));
    }
    

    /**
     * Verify that a sensitive value existing in the config file gets encoded if the updated property is not sensitive
     */
    public void testPersistSensitiveChanges03() throws Exception {
    	// Initialize config file
    	Properties props= new Properties();
        props.setProperty("existingKey", "existingValue"); //$NON-NLS-1$ //$NON-NLS-2$
        props.setProperty("com.ibm.team.repository.tests.IConfigurationTestService.sensitiveProperty", "sensitiveValue"); //$NON-NLS-1$ //$NON-NLS-2$
        String file= setPropertiesInConfigFile(props);

    	// Update config properties in the OSGi service
        IConfigurationTestService testService= getService(IConfigurationTestService.class);
        String beforeUpdate= testService.getStringProperty("IConfigurationTestService.noRestartProperty"); //$NON-NLS-1$

        String newRequstedValue= UUID.generate().getUuidValue();
        assertNotSame("requested update should not match old value", beforeUpdate, newRequstedValue); //$NON-NLS-1$

        OsgiServicesManager serviceManager= OsgiServicesManager.INSTANCE;
        ServiceConfigurationUpdate update= serviceManager.createConfigurationUpdate(true);
        ServiceConfiguration config= serviceManager.getServiceConfiguration(IConfigurationTestService.class);
        config.addUpdate(update, "IConfigurationTestService.noRestartProperty", newRequstedValue); //$NON-NLS-1$
        update.apply();
        
        // This is the key under which we'll store the config property in the config file
        String qualifiedConfigKey= "com.ibm.team.repository.tests.IConfigurationTestService.noRestartProperty"; //$NON-NLS-1$
        
        // Check whether the file contains the modified config property
        props= new Properties();
        FileInputStream input= new FileInputStream(file);
        try {
        	props.load(input);
        } finally {
        	input.close();
        }
        assertEquals(newRequstedValue, props.get(qualifiedConfigKey));
        
        // The change here is to a non-sensitive property, yet the clear sensitive entry already in
        // the file must come out encoded after the rewrite.
        String newSensitiveValueEncoded= (String)props.get("com.ibm.team.repository.tests.IConfigurationTestService.sensitiveProperty"); //$NON-NLS-1$
        assertNotEquals("sensitiveValue", newSensitiveValueEncoded); //$NON-NLS-1$
        assertTrue(ServiceConfiguration.isEncoded(newSensitiveValueEncoded));
    }
}
