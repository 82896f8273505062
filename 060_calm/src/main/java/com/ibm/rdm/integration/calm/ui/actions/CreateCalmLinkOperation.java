/*
 * Creates one link on behalf of CreateCalmLinkAction, run in the workbench progress context. It
 * first creates the back link at the remote item and then the front link in the requirements
 * repository, reporting two units of work. After run returns, the caller asks wasSuccessful
 * whether the front link was created.
 */
package com.ibm.rdm.integration.calm.ui.actions;

import com.ibm.rdm.client.api.IRequirementsRepository;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.integration.calm.CalmLinkException;
import com.ibm.rdm.integration.calm.CalmLinkUtil;
import com.ibm.rdm.integration.calm.CalmMessages;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;

public class CreateCalmLinkOperation implements IRunnableWithProgress {

	private IRequirementsRepository repository;
	private OSLCLinkType linkType;
	private URI localUri; // the local resource
	private URI remoteUri; // the remote artifact, e.g. work item
	/**
	 * Reset to false on each run and set true only when the front-link request answers with 201.
	 */
	private boolean successful;
	private String targetTitle;

	public CreateCalmLinkOperation(IRequirementsRepository repository, OSLCLinkType linkType, URI sourceUrl, URI targetUrl, String targetTitle) {
		this.repository = repository;
		this.linkType = linkType;
		this.localUri = sourceUrl;
		this.remoteUri = targetUrl;
		this.targetTitle = targetTitle;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		
		successful = false;
		monitor.beginTask(CalmMessages.CreateCalmLinkOperation_CreatingLink, 2);
		CalmLinkException calmEx = null;
		try {
			boolean linkAllowed = false;
			try {
				// A false result skips the front link and leaves the operation unsuccessful. A
				// CalmLinkException instead still lets the front link be created and is shown as a
				// warning afterwards.
				linkAllowed = CalmLinkUtil.createBacklink(localUri, remoteUri, linkType);
			} catch (final CalmLinkException e) {
				calmEx = e;
				linkAllowed = true;
			}
			if (linkAllowed) {
				monitor.worked(1);
				RestMethodObject rmo = CalmLinkUtil.createFrontlink(localUri, remoteUri, targetTitle, linkType, repository);
				successful = (rmo.getResponseCode() == 201); // 201 Created
				monitor.worked(1);
			}
			
			if (calmEx != null) {
				final CalmLinkException finalEx = calmEx;
				// The warning is posted with asyncExec because a forked run executes off the UI
				// thread, and this thread does not wait for the dialog.
				Display.getDefault().asyncExec(new Runnable() {					
					public void run() {
						MessageDialog.openWarning(Display.getDefault().getActiveShell(),
								CalmMessages.CreateCalmLinkOperation_BackLinkWarningTitle, finalEx.getMessage());						
					}
				});
			}		
		} catch (IOException e) {
			// An IOException is only logged, so the caller sees wasSuccessful as false.
			RDMPlatform.log("com.ibm.rdm.integration.calm", e); //$NON-NLS-1$
		} finally {
			monitor.done();
		}
	}
	/**
	 * @return Whether the operation terminated without failure.  
	 */
	public boolean wasSuccessful() {
		return successful;
	}

}
