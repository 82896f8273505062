package com.ibm.team.repository.service.tests.internal.configaware;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.service.internal.vvc.DefaultConfigurationProviderRegistry;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IDefaultConfigurationProvider;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

public class DefaultConfigurationProviderTest extends AbstractRepositoryServiceTest {

	public DefaultConfigurationProviderTest(String name) {
		super(name);
	}

	/** 
	 * The repository tools default configuration provider will return null,
	 * which will get passed to newing up the SelectionConfigurationContext.
	 * This in turn will retrieve the default from the default provider registry.
	 * @throws TeamServiceRegistryException 
	 */
	public void testGetDefaultConfigurationFromService() throws TeamServiceRegistryException {
		// The repository tools provider returns null, so the service is expected to give null back
		// as the default configuration.
		assertNull(getService(IConfigurationManagementService.class).getDefaultConfiguration(null));
	}
	
	public void testDefaultConfigurationProviderRegistry() throws TeamServiceRegistryException {
		IDefaultConfigurationProvider testProvider = 
			DefaultConfigurationProviderRegistry.INSTANCE.getProvider("com.ibm.team.repository.service.tests.TestDefaultConfigurationProvider");
		assertNotNull(testProvider);
		IConfiguration config = testProvider.getDefaultConfiguration(null);
		assertEquals(TestDefaultConfigurationProvider.TEST_CONFIG_UUID, config.getItemId());
	}
	
}
