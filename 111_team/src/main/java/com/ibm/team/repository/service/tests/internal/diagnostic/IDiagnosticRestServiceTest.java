/*
 * Exercises the diagnostic REST service: listing all results, running one diagnostic by id and
 * reading its stored result back, and disabling then re-enabling it. It depends on test
 * diagnostics registered under fixed ids, an always-OK one and an invisible one that must not
 * appear in the listing. verifyDisabledness rereads the full listing and checks the disabled flag
 * on the always-OK entry.
 */
package com.ibm.team.repository.service.tests.internal.diagnostic;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.diagnostic.IDiagnosticRestService;
import com.ibm.team.repository.common.model.DiagnosticTestResultDTO;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.service.internal.diagnostic.IBasicDiagnosticRestService;
import com.ibm.team.repository.service.internal.diagnostic.IDiagnosticExecutionService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.sql.Timestamp;

public class IDiagnosticRestServiceTest extends AbstractRemoteServiceTestCase
{

    /**
     * Minimum size of the listing; it is compared with >=, so extra registered diagnostics do not
     * fail the test.
     */
    private static final int NUM_TEST_SERVICES = 3;

    public IDiagnosticRestServiceTest(String aName)
    {
        super(aName);
    }

    public void testDiagnosticRestService() throws TeamServiceRegistryException, TeamRepositoryException
    {
        IBasicDiagnosticRestService baseDiagnosticTest = getService(IBasicDiagnosticRestService.class);
        IDiagnosticRestService diagnosticTest = getService(IDiagnosticRestService.class);     

        // Test a simple get
        IDiagnosticExecutionService execSvc = getService(IDiagnosticExecutionService.class);
        
        // The execution result is discarded; cancelAll then stops whatever the execution service
        // is running before results are listed.
        baseDiagnosticTest.getDiagnosticExecution();
        execSvc.cancelAll();

        DiagnosticTestResultDTO[] results = diagnosticTest.getAllDiagnosticResults();
        assertTrue(results.length >= NUM_TEST_SERVICES);
        
        // Make sure the invisible result isn't listed
        for ( DiagnosticTestResultDTO result : results )
        {
          // The invisible diagnostic's id must not appear among the listed results.
          assertFalse("Should not see invisible diagnostic", result.getId().equals("com.ibm.team.repository.service.tests.invisibleDiagnostic"));
        }
        
        // Test a simple GetById
        // Create new result
        IDiagnosticRestService.ParamsID parms = new IDiagnosticRestService.ParamsID();
        parms.id = "com.ibm.team.repository.service.tests.alwaysOkDiagnostic";
        // Runs the diagnostic now and expects neither a warning nor an error.
        DiagnosticTestResultDTO result = diagnosticTest.getNewDiagnosticResult(parms);
        assertTrue("com.ibm.team.repository.service.tests.alwaysOkDiagnostic".equals(result.getId()));
        assertFalse(result.isWarning());
        assertFalse(result.isError());
        
        // Saved so the previous-result call can be shown to return this same run: equal timestamps
        // mean no new execution took place.
        Timestamp ts = result.getExecutionTime();
        
        result = diagnosticTest.getPreviousDiagnosticResult(parms);
        assertTrue("com.ibm.team.repository.service.tests.alwaysOkDiagnostic".equals(result.getId()));
        assertFalse(result.isWarning());
        assertFalse(result.isError());
        assertEquals(ts, result.getExecutionTime());
    }
    
    public void testUserDisableDiagnostic() throws TeamServiceRegistryException, TeamRepositoryException
    {
        IDiagnosticRestService diagnosticTest = getService(IDiagnosticRestService.class);     

        IDiagnosticRestService.ParamsID parms = new IDiagnosticRestService.ParamsID();
        parms.id = "com.ibm.team.repository.service.tests.alwaysOkDiagnostic";
        // Runs the diagnostic once before its disabled flag is first checked.
        diagnosticTest.getNewDiagnosticResult(parms);
        verifyDisabledness(false);
        try
        {
            diagnosticTest.postDisableDiagnostic(parms);
            verifyDisabledness(true);
        } finally
        {
            // Re-enabling in finally leaves the diagnostic enabled for later tests even when the
            // disabled check fails.
            diagnosticTest.postEnableDiagnostic(parms);
        }
        verifyDisabledness(false);
    }

    private void verifyDisabledness(boolean shouldBeDisabled) throws TeamServiceRegistryException, TeamRepositoryException
    {
        IDiagnosticRestService diagnosticTest = getService(IDiagnosticRestService.class);     
        DiagnosticTestResultDTO[] results = diagnosticTest.getAllDiagnosticResults();
        DiagnosticTestResultDTO alwaysOkResult = null;
        // Takes the first entry whose id matches; a missing entry fails the assertNotNull below.
        for (DiagnosticTestResultDTO result : results)
        {
            String id = result.getId();
            if ("com.ibm.team.repository.service.tests.alwaysOkDiagnostic".equals(id))
            {
                alwaysOkResult = result; break;
            }
        }
        assertNotNull("Did not find disabled result", alwaysOkResult);
        assertEquals(shouldBeDisabled, alwaysOkResult.isDisabled());
    }
    
}
