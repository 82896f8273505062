/*
 * Default-configuration provider for tests that ignores its handle argument and returns a Mockito
 * mock whose getItemId answers TEST_CONFIG_UUID. The UUID is generated once, when the class loads,
 * so every call in a run gives a new mock object with the same id.
 */
package com.ibm.team.repository.service.tests.internal.configaware;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.vvc.IDefaultConfigurationProvider;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import org.mockito.Mockito;

public class TestDefaultConfigurationProvider extends AbstractService implements IDefaultConfigurationProvider {

    public static final UUID TEST_CONFIG_UUID = UUID.generate();

    @Override
    public IConfiguration getDefaultConfiguration(IItemHandle innerContextHandle) {
        IConfiguration config = Mockito.mock(IConfiguration.class);
        Mockito.when(config.getItemId()).thenReturn(TEST_CONFIG_UUID);
        return config;
    }

}
