package com.ibm.team.repository.service.tests.internal.diagnostic;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.migration.IMigrationProgressService;
import com.ibm.team.repository.service.diagnostic.IDiagnostic;
import com.ibm.team.repository.service.diagnostic.IDiagnosticTestResult;
import com.ibm.team.repository.service.internal.diagnostic.DiagnosticDescriptor;
import com.ibm.team.repository.service.internal.diagnostic.DiagnosticRegistry;
import com.ibm.team.repository.service.internal.diagnostic.IDiagnosticExecutionService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.sql.Timestamp;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Tests the diagnostic services and resources
 */
public class DiagnosticTest extends AbstractRemoteServiceTestCase {
    
    /**
     * The minimum number of diagnostics expected to be registered.
     */
    private static final int NUM_TEST_SERVICES = 3;
            
    public DiagnosticTest(String name) {
        super(name);
    }
    
    
    /**
     * Test for querying for available diagnostic tests.
     */
    public void testDiagnosticTestRegistry() throws TeamServiceRegistryException
    {        
        DiagnosticDescriptor[] allTests = DiagnosticRegistry.INSTANCE.getAllDiagnosticDescriptions();
        // Only a lower bound, since other plug-ins may register further diagnostics.
        assertTrue(allTests.length >= NUM_TEST_SERVICES);
                
        // Unknown ids must give null rather than throw.
        assertNull(DiagnosticRegistry.INSTANCE.getDescriptionForId("IncorrectTestId"));
        assertNotNull(DiagnosticRegistry.INSTANCE.getDescriptionForId(AlwaysOkDiagnostic.ID));
        	   	   
        assertNull(DiagnosticRegistry.INSTANCE.getDiagnosticForId("IncorrectTestId"));
        assertNotNull(DiagnosticRegistry.INSTANCE.getDiagnosticForId(AlwaysOkDiagnostic.ID));
    }    
    
    /**
     * Test for executing a diagnostic test.  Uses the AlwaysOkDiagnostic.
     */
    public void testRunDiagnosticTest() throws TeamServiceRegistryException, TeamRepositoryException
    {
    	//Timestamps have a granularity of milliseconds so this is an easy way
    	//to compare the execution times
    	Timestamp startTime = new Timestamp(System.currentTimeMillis());
    	 
        IDiagnosticTestResult result = executeAlwaysOkDiagnostic();
        
        String status = result.getStatus();
        assertTrue("OK".equals(status));
        
        Timestamp executionTime = result.getExecutionTime();
        assertFalse("Execution time not updated", startTime.after(executionTime));
    }
    
    /**
     * Tests to make sure that the extension persisted correctly.  We execute a test twice,
     * storing an extension the first time and retrieving it the second.
     */
    public void testExtensionPersistence() throws TeamServiceRegistryException, TeamRepositoryException {
    	IDiagnosticExecutionService execSvc = getService(IDiagnosticExecutionService.class);
    	
        IDiagnostic diag = DiagnosticRegistry.INSTANCE.getDiagnosticForId("com.ibm.team.repository.service.tests.useExtensibilityDiagnostic");
        IDiagnosticTestResult result = execSvc.execute(diag);
        
        String status = result.getLongStatusDescription();
        // The extensibility diagnostic reports "retrieved|stored"; the value stored on the first
        // run must come back as the retrieved part of the second run.
        String storedExtension = status.split("\\|")[1];
        
        result = execSvc.execute(diag);
        status = result.getLongStatusDescription();
        String retrievedExtension = status.split("\\|")[0];
        
        assertEquals("Retrieved extension did not match stored extension", storedExtension, retrievedExtension);
    }
    
    /**
     * Tests that we can run while "migrating".
     */
    public void testExecuteDiagnosticDuringMigration() throws TeamRepositoryException, TeamServiceRegistryException {
    	// A unique application name keeps this migration tracking apart from other runs.
    	String application = "DiagnosticTest_application" + UUID.generate().getUuidValue();

        IMigrationProgressService progressService = getService(IMigrationProgressService.class);
        progressService.startTrackingOnlineMigrationStatus(application, application);
    	// Completion is reported in finally so a failure does not leave the server marked as
    	// migrating.
    	try {
    		IDiagnostic test = DiagnosticRegistry.INSTANCE.getDiagnosticForId(AlwaysOkDiagnostic.ID);
    	    IProgressMonitor monitor = new NullProgressMonitor();
    	    // Passes if execute does not throw while migration tracking is active.
    	    test.execute(monitor);
    	} finally {
    		progressService.reportMigrationCompleted(application);
    	}
    }
    
    /**
     * Tests to make sure that an inactive service is not returned, and that when service is made active,
     * it is available. 
     */
    public void testInactiveDiagnostic() throws Exception {
        IDummyInactiveService svc = getService(IDummyInactiveService.class);
        try {
            // Marking the service inactive must hide the compatibility diagnostic from the
            // registry.
            svc.makeActive(false);
            
            IDiagnostic test = DiagnosticRegistry.INSTANCE.getDiagnosticForId(CompatiblityOnlyDiagnostic.ID);
            assertNull("The compatibility test should not be returned", test);
           
            svc.makeActive(true);
            test = DiagnosticRegistry.INSTANCE.getDiagnosticForId(CompatiblityOnlyDiagnostic.ID);
            assertNotNull("The compatibility test should be returned", test);
        } finally {
            // Always restores the active state so later tests still find the compatibility
            // diagnostic.
            svc.makeActive(true);
        }     
    }
    
    /**
     * Tests to make sure that diagnostics that are not enabled will not be executed and will
     * not generate results.  Uses the AlwaysThrowExceptionDiagnostic since we know it will
     * fail if incorrectly executed.
     */
    public void testDisabledDiagnostic() throws TeamServiceRegistryException, TeamRepositoryException {
    	IDiagnosticExecutionService execSvc = getService(IDiagnosticExecutionService.class);
    	
        IDiagnostic diag = DiagnosticRegistry.INSTANCE.getDiagnosticForId(AlwaysThrowExceptionDiagnostic.ID);
        // Saved value is put back in finally because the enabled flag is static and shared by all
        // tests.
        boolean oldEnabledValue = diag.isEnabled();
        AlwaysThrowExceptionDiagnostic.setEnabled(false);
        try {
        	IDiagnosticTestResult result = execSvc.execute(diag);
        	// A disabled diagnostic must not run at all, so null is expected rather than an ERROR
        	// result.
        	assertNull("Expected null from disabled diagnostic but instead got " + result, result);
        } finally {
        	AlwaysThrowExceptionDiagnostic.setEnabled(oldEnabledValue);
        }
    }
    
    /**
     * Tests that if a user-triggered diagnostic run results in an exception, that an ERROR
     * status is generated.
     */
    public void testDiagnosticThrowsException() throws TeamServiceRegistryException, TeamRepositoryException {
    	IDiagnosticExecutionService execSvc = getService(IDiagnosticExecutionService.class);
    	
        IDiagnostic diag = DiagnosticRegistry.INSTANCE.getDiagnosticForId(AlwaysThrowExceptionDiagnostic.ID);
        boolean oldEnabledValue = diag.isEnabled();
        // Must be enabled, otherwise execute returns null instead of the ERROR result checked
        // here.
        AlwaysThrowExceptionDiagnostic.setEnabled(true);
        try {
        	IDiagnosticTestResult result = execSvc.execute(diag);
        	assertNotNull("Expected error result from diagnostic that throws exception", result);
        	assertEquals("Expected error result from diagnostic that throws exception", "ERROR", result.getStatus());
        } finally {
        	AlwaysThrowExceptionDiagnostic.setEnabled(oldEnabledValue);
        }
    }
    
    
    /**
     * Tests setting a diagnostic disabled again
     */
    public void testUserDisableDiagnostic() throws TeamServiceRegistryException, TeamRepositoryException {
    	IDiagnosticExecutionService execSvc = getService(IDiagnosticExecutionService.class);
    	
        IDiagnostic diag = DiagnosticRegistry.INSTANCE.getDiagnosticForId(AlwaysOkDiagnostic.ID);
        
        //Assert we start ok
        assertFalse("Diagnostic should be enabled by default", diag.isDisabledByUser());
        
        try {        	
	        // Reset in finally so a failed assertion leaves AlwaysOkDiagnostic usable by other
	        // tests.
	        diag.setDisabledByUser(true);
	        assertTrue("Setting diagnostic to be disabled failed", diag.isDisabledByUser()); 
	        
	        IDiagnosticTestResult result = execSvc.execute(diag);
	        assertNull("Executing a disabled diagnostic should return null", result);
        } finally {
        	//reset to original value
        	diag.setDisabledByUser(false);
        }        
        assertFalse("Resetting diagnostic to be enabled failed", diag.isDisabledByUser());        	
    }

    /**
     * Executes and returns results of the repository diagnostic that always reports ok.
     * Used by several tests that need some result to work with.
     */
    private IDiagnosticTestResult executeAlwaysOkDiagnostic() throws TeamServiceRegistryException, TeamRepositoryException {
    	IDiagnostic test = DiagnosticRegistry.INSTANCE.getDiagnosticForId(AlwaysOkDiagnostic.ID);
        
        IProgressMonitor monitor = new NullProgressMonitor();
        IDiagnosticTestResult result = test.execute(monitor);
        // A null result means the diagnostic did not produce a result, such as after cancellation.
        if (result == null) {
            fail("unexpected null result, was diagnostic cancelled?");
        }
        
        return result;
    }
        
}
