/*
 * Reports a failed save. The failure is logged first. If the overwrite helper can handle the
 * resource and exception, a Yes/No warning offers to overwrite; otherwise an error dialog shows
 * the exception's message. override is shared with ResourceMergeHandler, which calls it directly
 * in some cases.
 */
package com.ibm.rdm.ui.gef.operations;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.gef.Messages;
import com.ibm.rdm.ui.gef.internal.Debug;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Default implementation of the IResourceSaveHandler. This logs the failure and
 * shows an error message to the user, offering to overwrite where possible.
 */
public class DefaultResourceSaveHandler implements IResourceSaveHandler {

	public void handleSave(IResourceSaveable model, IProgressMonitor monitor, ProgressMonitorDialog dialog, Throwable exception) {
		RDMPlatform.log(Debug.PLUGIN_ID, Messages.EditModel_Save_Failed, exception, IStatus.ERROR);

		Shell parent = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		// Answering No leaves the resource unsaved, and nothing further is done.
		if (IResourceOverwriteHelper.INSTANCE.canHandle(model.getResource(), exception)) {
			MessageBox messageBox = new MessageBox(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.ICON_WARNING | SWT.YES | SWT.NO);
			messageBox.setText(Messages.EditModel_Save_Failed_Title);
			messageBox.setMessage(NLS.bind(Messages.EditModel_Resource_Could_Not_Save_OverwriteOption, exception.getLocalizedMessage()));
			if (messageBox.open() == SWT.YES) {
				override(model, exception);
			}
		} else {
			MessageDialog.openError(parent, Messages.EditModel_Save_Failed_Title, NLS.bind(Messages.EditModel_Resource_Could_Not_Save, exception.getLocalizedMessage()));
		}

	}

	/**
	 * Overwrites through the helper, then records the save location on the model and ends a
	 * pending merge. Any failure along the way is logged and shown as an error, and the steps
	 * after the failing one are skipped.
	 */
	protected void override(IResourceSaveable model, Throwable exception) {
		try {
			IResourceOverwriteHelper.INSTANCE.overwriteResource(model.getResource(), exception);
			model.markSaveLocation();
			// Merge state 1 ends a pending merge
			if (model.getMergeState() == 1) {
				model.notifyMergeEnd();
			}
		} catch (Exception ex) {
			// The failure is not passed back; the caller only sees the dialog.
			RDMPlatform.log(Debug.PLUGIN_ID, Messages.EditModel_Save_Failed, ex, IStatus.ERROR);
			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Messages.EditModel_Save_Failed_Title, NLS.bind(Messages.EditModel_Resource_Could_Not_Save, ex.getLocalizedMessage()));
		}
	}
}
