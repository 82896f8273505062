package com.ibm.team.repository.service.tests.serverrename;

import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.mapping.internal.GlobalServerRenameHandlerRegistry;
import com.ibm.team.repository.service.mapping.internal.IGlobalServerRenameHandler;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.util.List;

/**
 * Tests the global server rename handler registry.
 */
@Secure
public class GlobalServerRenameHandlerRegistryTest extends AbstractRemoteServiceTestCase {
    
    public GlobalServerRenameHandlerRegistryTest() {
        
    }
    
    public GlobalServerRenameHandlerRegistryTest(String name) {
        super(name);
    }
    
    /**
     * Test that a given list of registered global handlers can be retrieved
     */
    public void testServerRenameExtension() throws Exception {
        // Reads whatever handlers the shared registry instance holds at test time.
        List<IGlobalServerRenameHandler> handlers = GlobalServerRenameHandlerRegistry.INSTANCE.getGlobalServerRenameHandler();
        assertNotNull(handlers);
        // Fails when no global rename handler is registered, so at least one registration is
        // required in the test server.
        assertTrue(handlers.size() > 0);  // we should always have at least one
    }

}
