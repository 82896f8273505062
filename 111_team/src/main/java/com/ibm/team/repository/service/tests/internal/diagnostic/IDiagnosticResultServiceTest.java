package com.ibm.team.repository.service.tests.internal.diagnostic;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.service.diagnostic.IDiagnostic;
import com.ibm.team.repository.service.diagnostic.IDiagnosticTestResult;
import com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem;
import com.ibm.team.repository.service.internal.diagnostic.DiagnosticRegistry;
import com.ibm.team.repository.service.internal.diagnostic.IDiagnosticResultService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.sql.Timestamp;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class IDiagnosticResultServiceTest extends AbstractRemoteServiceTestCase {

	/**
	 * Marker set on every result this test saves, so the saved items can be told apart from ones
	 * produced by real runs.
	 */
	private static final String EXTENSION_KEY = "createdByAddResult"; //$NON-NLS-1$
	
	public IDiagnosticResultServiceTest(String name) {
		super(name);
	}

	/**
	 * Runs the diagnostic first so at least one result is stored before asking whether any exist.
	 */
	public void testDoAnyResultsExist() throws TeamServiceRegistryException, TeamRepositoryException {
		executeAlwaysOkDiagnostic();
		
		boolean resultsExist = getService(IDiagnosticResultService.class).doAnyResultsExist();
		assertTrue("No result immediately after executing a diagnostic", resultsExist); //$NON-NLS-1$
	}
	
	/**
	 * create a working copy for a diagnostic which has not produced any results
	 * - should have current node id
	 * @throws TeamRepositoryException 
	 */
	public void testGetResultEmptyWorkingCopy() throws TeamRepositoryException {
		String testId = "com.ibm.team.repository.service.tests.alwaysOkDiagnostic"; //$NON-NLS-1$
		// Saves a result first, yet the working copy fetched next is expected to carry the marker
		// set on that saved result.
		addResult(testId);
		
		DiagnosticTestResultItem item1 = getService(IDiagnosticResultService.class).getResultEmptyWorkingCopy(testId);
		assertNotNull("reault should have current node id", item1.getNodeId()); //$NON-NLS-1$
		
		assertTrue(item1.isBooleanExtensionSet(EXTENSION_KEY)); 
	}
	/**
	 * If more than one result is saved for the same test id, then 
	 * {@link IDiagnosticResultService#getAllResultsForTest(String)} should only return
	 * one result
	 * @throws TeamRepositoryException
	 */
	public void testGetAllResults_MustBeOne() throws TeamRepositoryException {
		
		// The same test id is saved twice; the service must keep only one result per test id, so
		// the list below has exactly one entry.
		addResult("com.ibm.team.repository.service.tests.alwaysOkDiagnostic"); //$NON-NLS-1$
		
		addResult("com.ibm.team.repository.service.tests.alwaysOkDiagnostic"); //$NON-NLS-1$
		
		List<DiagnosticTestResultItem> results = getService(IDiagnosticResultService.class).getAllResultsForTest("com.ibm.team.repository.service.tests.alwaysOkDiagnostic"); //$NON-NLS-1$
		assertNotNull(results);
		assertTrue(results.size() == 1);
		
	}
	
	
	public void testSaveResultWithTooLongStatusDescription() throws TeamRepositoryException {
		DiagnosticTestResultItem result = getService(IDiagnosticResultService.class).getResultEmptyWorkingCopy("com.ibm.team.repository.service.tests.alwaysOkDiagnostic"); //$NON-NLS-1$
		result.setTestId("com.ibm.team.repository.service.tests.alwaysOkDiagnostic"); //$NON-NLS-1$
		result.setBooleanExtension(EXTENSION_KEY, true);
		result.setStatus("OK"); //$NON-NLS-1$
		result.setExecutionTime(new Timestamp(0));
		

		// Ten characters over the 32768 limit checked below, so the setter must cut 10 characters
		// off.
		int tooLong = 32778;
		StringBuffer b = new StringBuffer(tooLong);
		for (int i = 0; i < tooLong; i++) {
			b.append('.');
		}
		result.setLongStatusDescription(b.toString());
		String fetched = result.getLongStatusDescription();
		// Truncation happens in the setter itself, before saving; saveResult below must then
		// accept the shortened text.
		assertEquals("Long string should have been truncated", 32768L, fetched.length());

		getService(IDiagnosticResultService.class).saveResult(result);
	}

	/**
	 * Execute the AlwaysOk diagnostic and returns the result.
	 * @return the result, never null
	 * @throws TeamServiceRegistryException
	 * @throws TeamRepositoryException
	 */
	private IDiagnosticTestResult executeAlwaysOkDiagnostic()
			throws TeamServiceRegistryException, TeamRepositoryException {
		IDiagnostic test = DiagnosticRegistry.INSTANCE.getDiagnosticForId("com.ibm.team.repository.service.tests.alwaysOkDiagnostic"); //$NON-NLS-1$
		IProgressMonitor monitor = new NullProgressMonitor();
		IDiagnosticTestResult result = test.execute(monitor);
		// make sure diagnostic completed
		if (result == null) {
			fail("unexpected null result, was diagnostic cancelled?"); //$NON-NLS-1$
		}
		return result;
	}

	/**
	 * Adds a result to the repository for the given test id
	 * @param testId
	 * @throws TeamRepositoryException 
	 */
	private DiagnosticTestResultItem addResult(String testId) throws TeamRepositoryException {
		// Fetches the working copy for this id; its test id, marker, status and time are then
		// filled in before it is saved.
		DiagnosticTestResultItem result = getService(IDiagnosticResultService.class).getResultEmptyWorkingCopy(testId);
		result.setTestId(testId);
		result.setBooleanExtension(EXTENSION_KEY, true);
		result.setStatus("OK"); //$NON-NLS-1$
		// A fixed time of zero keeps the stored execution time the same on every run.
		result.setExecutionTime(new Timestamp(0));

		getService(IDiagnosticResultService.class).saveResult(result);
		return result;
	}

}
