package com.ibm.team.repository.service.tests.internal.diagnostic;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.diagnostic.AbstractDiagnostic;
import com.ibm.team.repository.service.diagnostic.IDiagnosticTestResult;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * used by tests.
 * 
 * Gets the previous result and its 'savedValue', stores a new uuid as the new 'savedValue'
 * and reports both values in the description.
 * Status is always OK.
 */
public class UseExtensibilityDiagnostic extends AbstractDiagnostic {

	public static final String ID = "com.ibm.team.repository.service.tests.useExtensibilityDiagnostic"; //$NON-NLS-1$
	
	private static final String EXTENSION_KEY = "UseExtensibilityDiagnostic.savedValue"; //$NON-NLS-1$
	
	@Override
	protected void executeTest(IDiagnosticTestResult workingCopy, IProgressMonitor monitor) throws TeamRepositoryException {
		// A first run has no previous result, and the literal text "null" is reported instead.
		IDiagnosticTestResult previousResult = getPreviousResult();
		String previousResultExtension;
		if (previousResult == null) {
			previousResultExtension = "null"; //$NON-NLS-1$
		} else {
			// Reads the value the previous run stored under the same key; it can be null if that
			// run stored none.
			previousResultExtension = (String) previousResult.getStringExtensions().get(EXTENSION_KEY);
		}

		// now calculate the new extension
		String newExtension = UUID.generate().getUuidValue();
		// A new UUID is stored on every run, so two runs that saw the same previous value can be
		// spotted from their descriptions.
		workingCopy.getStringExtensions().put(EXTENSION_KEY, newExtension);
		
		workingCopy.setStatus("OK"); //$NON-NLS-1$
		
		// the description should give enough info to show if the getPreviousResult went into conflict or not
		String description = previousResultExtension + '|' + newExtension;
		workingCopy.setLongStatusDescription(description);
	}

	@Override
	public String getId() {
		return ID;
	}
}
