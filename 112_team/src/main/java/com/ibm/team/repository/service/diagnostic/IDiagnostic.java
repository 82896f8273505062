package com.ibm.team.repository.service.diagnostic;

import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * API definition for a diagnostic.
 */
public interface IDiagnostic {
	/**
	 * Implementations can override to allow executions of the diagnostic.  If this 
	 * method returns false, the diagnostic will not be executed.  If this 
	 * method returns false, must return false to a call to isEnabled() also. 
	 * @return	Should the diagnostic be executed?
	 */
	public boolean shouldExecute();
	
    /**
     * Determines if the diagnostic is enabled or disabled. Can be used by 
     * client code to guard calls to execute().
     * @return true if the diagnostic should be executed.
     */
    public boolean isEnabled();
	
	/**
	 * Executes the diagnostic. Returns a result object.
	 * 
	 * @param monitor
	 * @return result of the diagnostic
	 * @throws TeamRepositoryException
	 */
	public IDiagnosticTestResult execute(IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * Get an Id associated with this test.
	 * @return instance id
	 */
	public String getId();
	
	/**
	 * Return the extension for any content
	 * associated with this diagnostic.
	 * @return extension e.g. log/xhtml
	 */
	public String getServiceFileExtension();
	
}
