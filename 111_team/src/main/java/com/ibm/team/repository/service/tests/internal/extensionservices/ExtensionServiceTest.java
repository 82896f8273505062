package com.ibm.team.repository.service.tests.internal.extensionservices;

import com.ibm.team.jfs.app.config.IDefaultConfigurationLocation;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.tests.utils.EliminateExpectedLogs;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfiguration;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfigurationUpdate;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;
import com.ibm.team.repository.service.tests.internal.RepositoryTestsActivator;

import java.io.FileInputStream;
import java.net.URL;
import java.util.List;
import java.util.Properties;

import junit.framework.AssertionFailedError;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.osgi.util.NLS;

/**
 * A test for extension services. When the service configuration changes, the implementation is re-created.
 * The test makes sure that calls on the old implementation log an error, while the new one does not.
 */
public class ExtensionServiceTest extends AbstractRepositoryServiceTest {

    public static final String CONFIG_URL_PROPERTY = "com.ibm.team.server.configURL";

    /**
     * @param name
     */
    public ExtensionServiceTest(String name) {
        super(name);
    }

	/**
	 * Checks that after a configuration change the old implementation logs an error when called,
	 * and the re-created one does not.
	 */
	public void testDeactivationAndProxy() throws TeamServiceRegistryException, TeamRepositoryException {
		ExtensionServiceTestRegistryReader reader = new ExtensionServiceTestRegistryReader();
		reader.start();
		try {
			IExtensionServiceElementDescriptor<IExtensionServiceTestExtension> descriptor = findDescriptor(reader, RestartingExtensionserviceTestExtension.class);
			descriptor.start();
			try {
				// make a call to force the implementation to be created
				IExtensionServiceTestExtension implementation = (IExtensionServiceTestExtension)descriptor.getImplementation();
				implementation.test();
				
				OsgiServicesManager instance = OsgiServicesManager.INSTANCE;
				// change the configuration so that the implementation gets re-created
				ServiceConfigurationUpdate update = instance.createConfigurationUpdate(false);
				ServiceConfiguration config = instance.getServiceConfigurationForImplementation(RestartingExtensionserviceTestExtension.class.getName());
				// A new UUID each time makes sure the value really differs from the stored one, so
				// an update is applied.
				config.addUpdate(update, "restartingConfigProp", UUID.generate().getUuidValue());
				update.apply();
				
				IExtensionServiceTestExtension impl2 = (IExtensionServiceTestExtension)descriptor.getImplementation();
				assertNotEquals("The implementation should be re-created", implementation, impl2);
				// The old instance keeps working but should log the stale proxy error; the new one
				// should not.
				assertErrorLogged(implementation, true);
				assertErrorLogged(impl2, false);
			} finally {
				descriptor.stop();
			}
		} finally {
			reader.stop();
		}
	}

	/**
	 * Test to make sure that properties stored in an extension service that are marked sensitive
	 * are written encoded to the config file.  In addtion, they should still be decoded
	 * when read back in for use in the server.
	 */
	public void testPersistSensitiveExtensionProperty() throws Exception {
		ExtensionServiceTestRegistryReader reader = new ExtensionServiceTestRegistryReader();
		reader.start();
		
		String newPropertyClear = "testPersistSensitiveExtensionProperty_" + UUID.generate().getUuidValue();
		try {
			// find the servicerunning in process.
			IExtensionServiceElementDescriptor<IExtensionServiceTestExtension > descriptor = findDescriptor(reader, RestartingExtensionserviceTestExtension.class);
			
			descriptor.start();
			try {
				OsgiServicesManager instance = OsgiServicesManager.INSTANCE;
				// now update the property
				ServiceConfigurationUpdate update = instance.createConfigurationUpdate(true);
				ServiceConfiguration config = instance.getServiceConfigurationForImplementation(RestartingExtensionserviceTestExtension.class.getName());
				config.addUpdate(update, "sensitiveRestartingConfigProp", newPropertyClear);
				update.apply();

				String configFileName = getConfigFileName();

				Properties props = new Properties();
				FileInputStream fis = new FileInputStream(configFileName);
				try {
					props.load(fis);
				} finally {
					fis.close();
				}
				String fqPropertyName = "com.ibm.team.repository.service.tests.sensitiveRestartingConfigProp";
				// The file key is the service's property name with the plugin id in front.
				String newPropertyEncoded = (String) props.get(fqPropertyName);

				// the property should be written out to the file is an obfuscated form.
				assertNotEquals(newPropertyClear, newPropertyEncoded);
				assertTrue(ServiceConfiguration.isEncoded(newPropertyEncoded));
				
				// now get the implementation from the same descriptor.
				// the property value should only be correct if it was decoded properly.
				IExtensionServiceTestExtension testService = (IExtensionServiceTestExtension)descriptor.getImplementation();
				String newPropertyUnencoded = testService.getSensitiveProperty();
				assertEquals(newPropertyClear, newPropertyUnencoded);
			} finally {
				descriptor.stop();
			}
		} finally {
			reader.stop();
		}
	}

	/**
	 * Finds the config file that updates are written to: the command-line override comes first,
	 * then the location published as an OSGi service.
	 */
	private String getConfigFileName() throws Exception {
		
		// A one-element array lets the callback hand back its result.
		final URL [] configLocation = new URL[1];
		
		RepositoryTestsActivator.withOsgiService(IDefaultConfigurationLocation.class.getName(), new RepositoryTestsActivator.WithServiceRunnable<IDefaultConfigurationLocation>() {
			@Override
			public void run(IDefaultConfigurationLocation service) throws Exception {
				String overridenLocation = System.getProperty(CONFIG_URL_PROPERTY);
				if (overridenLocation != null) {
					// the default configuration file was overidden on the command line.  
					configLocation[0] = new URL(overridenLocation);
				} else {
					// use the default configuration location published via the OSGi registry.
					URL url = service.getLocation();
					configLocation[0] = FileLocator.resolve(url);
				}
			}
		});

		// Only a local file can be opened and read back by the test, so other URL schemes fail the
		// test.
		if (!configLocation[0].getProtocol().equalsIgnoreCase("file")) {
			throw new AssertionFailedError(NLS.bind("The config file location {0} cannot be used for this test", configLocation[0].toExternalForm()));
		}
		return configLocation[0].getFile();
	}

	private void assertErrorLogged(
			final IExtensionServiceTestExtension implementation, boolean logged) {
		// Set by the filter when the stale proxy message is seen; the matching log entry is
		// discarded so it is not reported as an unexpected error.
		final boolean[] errorSeen = new boolean[1];
		// Should get an error when calling the old implementation
		EliminateExpectedLogs.ILogFilter filter = new EliminateExpectedLogs.ILogFilter() {
			@Override
			public boolean shouldDiscard(String _message, Throwable t, Object details) {
				// Assumes every logged entry has a throwable with a message; an entry without one
				// would throw here.
				if (t.getMessage().contains("This service proxy does not have a reference to the most current instance in the service manager")) {
					errorSeen[0] = true;
					return true;
				}
				return false;
			}
		};
		EliminateExpectedLogs.installFilter(filter);
		try {
			// effectively a no-op
			implementation.test();
			assertEquals("Expected error seen", logged, errorSeen[0]);
		} finally {
			// Always removed so the filter cannot hide errors in later tests.
			EliminateExpectedLogs.uninstallFilter(filter);
		}
	}
	
	/**
	 * Matches on the implementation class name; throws if none of the read descriptors use it.
	 */
	private IExtensionServiceElementDescriptor<IExtensionServiceTestExtension> findDescriptor(
			ExtensionServiceTestRegistryReader reader, Class<RestartingExtensionserviceTestExtension> implClass) {
		List<IExtensionServiceElementDescriptor<IExtensionServiceTestExtension>> descriptors = reader.getDescriptors();
		for (IExtensionServiceElementDescriptor<IExtensionServiceTestExtension> desc : descriptors) {
			if (desc.getImplementationClassAttribute().equals(implClass.getName())) {
				return desc;
			}
		}
		throw new IllegalArgumentException(NLS.bind("The descriptor with class {0} was not found", implClass.getName())); 
	}

}
