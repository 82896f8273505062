package com.ibm.team.repository.service.tests.internal.diagnostic;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.diagnostic.AbstractDiagnostic;
import com.ibm.team.repository.service.diagnostic.IDiagnostic;
import com.ibm.team.repository.service.diagnostic.IDiagnosticTestResult;

import org.eclipse.core.runtime.IProgressMonitor;

/** Test diagnostic that always throws an exception. */
public class AlwaysThrowExceptionDiagnostic extends AbstractDiagnostic implements IDiagnostic {

	public static final String ID = "com.ibm.team.repository.service.tests.alwaysThrowExceptionDiagnostic";
	/**
	 * Static, so every instance and the test code share one flag; tests must restore it afterwards
	 * or later tests see the changed value.
	 */
	private static boolean enabledState = false;
	
	/** Throws an exception. */
	 protected void executeTest(IDiagnosticTestResult workingCopy, IProgressMonitor monitor) throws TeamRepositoryException {
		throw new TeamRepositoryException("This test diagnostic always throws an exception");			
    }

	/** Return this diagnostic's unique identifier. */
	 public String getId() {
		return ID;
	}
	
	/** Return the state of this diagnostic.  When false this diagnostic will not be enabled when
	 * the test service executes it. */
	@Override
	public boolean isEnabled() {
		return enabledState;
	}
	
	/** Set the state of this diagnostic to enabled or disabled. */
	public static void setEnabled(boolean newState) {
		enabledState = newState;
	}
}
