/*
 * Checks that the server rename handler registry lists at least one handler, and that one of them
 * has component id "com.ibm.team.repository.service.tests" and the name "Test Server Rename
 * Handler".
 */
package com.ibm.team.repository.service.tests.serverrename;

import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.mapping.IServerRenameEventHandler;
import com.ibm.team.repository.service.mapping.internal.ServerRenameHandlerRegistry;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.util.List;

@Secure
public class ServerRenameHandlerRegistryTest extends AbstractRemoteServiceTestCase {
	
	public ServerRenameHandlerRegistryTest()
	{
		super();
	}

	public ServerRenameHandlerRegistryTest(String name) {
        super(name);
    }
	
    public void testServerRenameExtension() throws Exception {
        List<IServerRenameEventHandler> serverRenameEventHandlers = ServerRenameHandlerRegistry.INSTANCE.getServerRenameEventHandlers();
        assertNotNull(serverRenameEventHandlers);
        assertTrue(serverRenameEventHandlers.size() > 0);
        boolean foundTestHandler = false;
        String actualHandlerName = null;
        // The loop keeps scanning after a match, so if several handlers share the component id,
        // the name asserted is that of the last one in list order.
        for (IServerRenameEventHandler handler : serverRenameEventHandlers) {
        	String componentId = handler.getComponentId();
        	if(componentId.equals("com.ibm.team.repository.service.tests")) {
				foundTestHandler = true;
				actualHandlerName = handler.getName();
	        }
        }
        // verify that the test handler is in the list
        assertTrue(foundTestHandler);
        assertEquals("Test Server Rename Handler", actualHandlerName);
    }

}
