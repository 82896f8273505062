/*
 * Reports a diagnostic result that is always OK. It puts a fixed message in the long status
 * description, stores the same message as plain text through the content service, and attaches the
 * stored content as the result's service file output.
 */
package com.ibm.team.repository.service.tests.internal.diagnostic;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.diagnostic.AbstractDiagnostic;
import com.ibm.team.repository.service.diagnostic.IDiagnosticTestResult;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * used by tests.
 *
 */
public class InvisibleDiagnostic extends AbstractDiagnostic {

	public static final String ID = "com.ibm.team.repository.service.tests.invisibleDiagnostic"; //$NON-NLS-1$
	
	@Override
	protected void executeTest(IDiagnosticTestResult workingCopy, IProgressMonitor monitor) throws TeamRepositoryException {
		workingCopy.setStatus("OK"); //$NON-NLS-1$
		final String message = "This message should never be visible in the ui"; //$NON-NLS-1$
		workingCopy.setLongStatusDescription(message);
		// The text must be stored before setServiceFileOutput is called, because only the content
		// returned by storeText can be attached to the result.
		IContent content = getContentService().storeText("text/plain", message, null); //$NON-NLS-1$
		workingCopy.setServiceFileOutput(content);
	}

	@Override
	public String getId() {
		return ID;
	}
	
	private IContentService getContentService() {
		return getService(IContentService.class);
	}

}
