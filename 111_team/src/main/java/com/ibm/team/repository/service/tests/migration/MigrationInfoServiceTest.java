/*
 * Exercises the migration info service through two views of it, the public IMigrationInfoService
 * and the internal IInternalMigrationInfoService, both looked up from the test base class. The
 * internal view seeds server state (repository metadata, migration handler setup, the current
 * phase), and the public view is then queried to check what it reports. The exported-version check
 * depends on order: the metadata map must be stored and the handler dispatcher re-initialized from
 * that same map before either version lookup is made.
 */
package com.ibm.team.repository.service.tests.migration;

import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.migration.IMigrationInfoService;
import com.ibm.team.repository.migration.IMigrationPhase;
import com.ibm.team.repository.migration.internal.service.IInternalMigrationInfoService;
import com.ibm.team.repository.migration.internal.util.ItemMigrationHandlerRegistry;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.util.HashMap;
import java.util.Map;

@Secure
public class MigrationInfoServiceTest extends AbstractRemoteServiceTestCase {

    public MigrationInfoServiceTest() {
    }

    public MigrationInfoServiceTest(String name) {
        super(name);
    }

    public void testGetNamespaceURI() throws Exception {
    }

    /**
     * Checks that an unknown namespace is rejected before any metadata is seeded, then that one
     * namespace's version is resolved through a handler and another's comes straight from the
     * stored map.
     */
    public void testGetExportedModelVersion() throws Exception {
        IInternalMigrationInfoService internalInfoService = getInternalMigrationInfoService();
        IMigrationInfoService infoService = getMigrationInfoService();

        try {
            // No metadata has been set at this point, so the lookup for this namespace is expected
            // to throw IllegalArgumentException instead of returning null.
            infoService.getExportedModelVersion("com.ibm.team.testInvalid");
            fail("Should have failed with a no handler defined exception");
        } catch (IllegalArgumentException e) {
            // expected failure
        }
        Map<String, String> exportedData = new HashMap<String, String>(5);
        // The assertion below expects "15" back for this namespace, reported by its handler.
        exportedData.put("com.ibm.team.repository", "15");
        // No handler exists for this namespace, so the assertion below expects its "20" to come
        // directly from the exported map.
        exportedData.put("com.ibm.team.invalidComponent", "20");
        
        // Stored before the dispatcher is re-initialized so that both steps work from the same
        // map.
        internalInfoService.setRepositoryMetadata(exportedData);
        
        // reset the handler dispatcher to look for the test handler to get the version
        internalInfoService.getMigrationHandlerDispatcher().initializeMigrationHandlers(exportedData);
        
        assertEquals("Component Version from handler", "15", infoService.getExportedModelVersion("com.ibm.team.repository"));
        assertEquals("Component Version from export map", "20", infoService.getExportedModelVersion("com.ibm.team.invalidComponent"));
    }
    
    /**
     * Shows a contrast with the exported lookup: a null namespace throws IllegalArgumentException,
     * but an unknown namespace returns null instead of throwing.
     */
    public void testGetCurrentModelVersion() throws Exception {
        IMigrationInfoService infoService = getMigrationInfoService();

        try {
            infoService.getCurrentModelVersion(null);
            fail("Namespace must not be null"); //$NON-NLS-1$
        } catch (IllegalArgumentException e) {
            // expected failure
        }

        String currentVersion = infoService.getCurrentModelVersion("com.ibm.team.repository"); //$NON-NLS-1$
        assertNotNull(currentVersion);
        
        String className = ItemMigrationHandlerRegistry.INSTANCE.getMigrationHandlerClassName("com.ibm.team.repository", currentVersion);
        // Substring match, so any registered class name containing this text passes, whatever its
        // package.
        assertTrue("M to M migration handler not defined for current version", className.indexOf("RepositoryMigrationHandlerMToM") >= 0);
        
        // should get null if asking for a version from an invalid
        // component
        currentVersion = infoService.getCurrentModelVersion("com.ibm.team.invalidModel"); //$NON-NLS-1$
        assertNull(currentVersion);
    }

    /**
     * The phase starts as a full offline import, and setting the string "incrementalOnlineExport"
     * switches it to an online increment.
     */
    public void testGetMigrationPhase() throws Exception {
        IInternalMigrationInfoService internalInfoService = getInternalMigrationInfoService();
        IMigrationInfoService infoService = getMigrationInfoService();
        
        IMigrationPhase phase = infoService.getPhase();
        assertNotNull(phase);
        assertTrue(phase.isFullOfflineImport());
        
        internalInfoService.setPhase("incrementalOnlineExport");
        phase = infoService.getPhase();
        assertNotNull(phase);
        assertTrue(phase.isOnlineIncrement());
    }
    
    
    /**
     * Both lookups go through the base class getService, so the public and internal views reach
     * the service that the repository registers for each interface.
     */
    private IMigrationInfoService getMigrationInfoService() {
        return getService(IMigrationInfoService.class);
    }
    
    private IInternalMigrationInfoService getInternalMigrationInfoService() {
        return getService(IInternalMigrationInfoService.class);
    }
}
