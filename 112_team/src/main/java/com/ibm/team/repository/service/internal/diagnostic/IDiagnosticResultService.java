package com.ibm.team.repository.service.internal.diagnostic;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.diagnostic.IDiagnosticTestResult;
import com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem;

import java.util.List;

/**
 * Persistence of diagnostic results, with at most one stored result for each test id.
 */
public interface IDiagnosticResultService {

	/**
	 * Gets the result of the given test identifier
	 * 
	 * @param testId the non-null test id
	 * @return the result, or null if no result with the id exists
	 * @throws TeamRepositoryException if something goes wrong
	 */
	public abstract DiagnosticTestResultItem getResult(String testId)
		throws TeamRepositoryException;

	/**
	 * Gets all results in the database.
	 * 
	 * @return the non-null, possibly empty list of results.
	 * @throws TeamRepositoryException if something goes wrong
	 */
	/**
	 * The result of the test produced on this server node, or null when the test has not run
	 * on this node.
	 */
	public abstract DiagnosticTestResultItem getResultForThisNode(String testId)
		throws TeamRepositoryException;

	public abstract List<DiagnosticTestResultItem> getAllResults()
		throws TeamRepositoryException;

	/**
	 * Gets an empty working copy of the result with the given test identifier.
	 * <p>
	 * An empty working copy has no values set for any attributes or associations except for the test identifier.
	 * If there is no result already in the database then the returned working copy is not in the repository.
	 * Otherwise a working copy of the result is returned with the attributes or associations reset.
	 * 
	 * @param testId the non-null test identifier
	 * @return the non-null working copy
	 * @throws TeamRepositoryException if something goes wrong
	 */
	public abstract DiagnosticTestResultItem getResultEmptyWorkingCopy(String testId)
		throws TeamRepositoryException;

	/**
	 * Persists the given result in the database;
	 * 
	 * @param workingCopy the non-null result working copy
	 * @return the new stored state of the result; never null
	 * @throws TeamRepositoryException if something goes wrong
	 */
	public abstract IDiagnosticTestResult saveResult(IDiagnosticTestResult workingCopy)
		throws TeamRepositoryException;

	/**
	 * Checks to see if any results exist.  This method can be used to determine whether diagnostic
	 * tests have ever been run.
	 * 
	 * @return true if any results exist, false otherwise.
	 * @throws TeamRepositoryException if something goes wrong
	 */
	public abstract boolean doAnyResultsExist()
		throws TeamRepositoryException;

}
