/*
 * Test diagnostic whose run always ends with status OK; executeTest receives a working copy of the
 * result and fills in its status and long description, and getId returns the fixed ID constant.
 */
package com.ibm.team.repository.service.tests.internal.diagnostic;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.diagnostic.AbstractDiagnostic;
import com.ibm.team.repository.service.diagnostic.IDiagnostic;
import com.ibm.team.repository.service.diagnostic.IDiagnosticTestResult;

import org.eclipse.core.runtime.IProgressMonitor;

/** Simple test diagnostic. */
public class AlwaysOkDiagnostic extends AbstractDiagnostic implements IDiagnostic {

	public static final String ID = "com.ibm.team.repository.service.tests.alwaysOkDiagnostic";
	
	/** Returns that the test passed. */
	 protected void executeTest(IDiagnosticTestResult workingCopy, IProgressMonitor monitor) throws TeamRepositoryException {
		workingCopy.setStatus("OK");
		// The long description is an HTML anchor element, so it carries angle brackets and double
		// quotes rather than plain text.
		String possiblyIllegalCharacters = "<a href=\"http://galbenia.net\">Link!</a>";
		workingCopy.setLongStatusDescription(possiblyIllegalCharacters);
    }

	/** Return this diagnostic's unique identifier. */
	 public String getId() {
		return ID;
	}
}
