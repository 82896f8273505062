/*
 * Reacts to a failed resource save. handleSave first logs the error. If the overwrite helper
 * claims the resource and exception, it asks a yes/no warning question. Only a yes answer calls
 * override, which forces the overwrite, marks the save location and ends a merge that is in
 * progress. Any other failure shows a plain error dialog. Errors raised while overwriting are
 * logged and shown in the same error dialog; they are not thrown to the caller.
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

public class DefaultResourceSaveHandler implements
		IResourceSaveHandler {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rdm.ui.gef.operations.IResourceSaveHandler#handleSave(com.ibm.rdm.ui.gef.operations.IResourceSaveable,
	 *      org.eclipse.core.runtime.IProgressMonitor,
	 *      org.eclipse.jface.dialogs.ProgressMonitorDialog,
	 *      java.lang.Throwable)
	 */
	public void handleSave(final IResourceSaveable model,
			IProgressMonitor monitor, ProgressMonitorDialog progressMonitor,
			Throwable monitorException) {

		RDMPlatform.log(Debug.BASE_PLUGIN_ID, Messages.EditModel_Save_Failed, monitorException,
				IStatus.ERROR);
		// This shell is used only by the error dialog branch; the message box fetches the active
		// window's shell again.
		Shell parent = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getShell();
		// IResourceOverwriteHelper.INSTANCE is loaded once, through the platform adapter manager,
		// when that interface is initialized.
		if (IResourceOverwriteHelper.INSTANCE.canHandle(model.getResource(),monitorException)) {
			MessageBox mbox = new MessageBox(PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getShell(), SWT.ICON_WARNING
					| SWT.YES | SWT.NO);
			mbox.setText(Messages.EditModel_Save_Failed_Title);
			mbox.setMessage(NLS.bind(
					Messages.EditModel_Resource_Could_Not_Save_OverwriteOption,
					monitorException.getLocalizedMessage()));
			// Any answer other than yes leaves the resource unsaved, with no further message.
			if (mbox.open() == SWT.YES) {
				override(model,monitorException);
			}
		} else {
			MessageDialog
			.openError(
					parent,
					Messages.EditModel_Save_Failed_Title,
					NLS.bind(
							Messages.EditModel_Resource_Could_Not_Save,
							monitorException
									.getLocalizedMessage()));
		}
	}

	
	/**
	 * Overwrite the conflicting resource
	 */
	protected void override(IResourceSaveable model, Throwable throwable) {
		try {
		    // The steps after this call run only if the overwrite returns without throwing.
		    IResourceOverwriteHelper.INSTANCE.overwriteResource(model.getResource(),throwable);
			model.markSaveLocation();
		
		// A merge end is signalled only when the model reports MERGE_IN_PROGRESS; the NO_MERGE
		// state is left unchanged.
		if(model.getMergeState() == IResourceSaveable.MERGE_IN_PROGRESS){
			model.notifyMergeEnd();
		}
		} catch(Exception e) {
			// Catches any exception from the overwrite, the save-location mark or the merge-end
			// notice, and reports it instead of rethrowing.
			RDMPlatform.log(Debug.BASE_PLUGIN_ID, Messages.EditModel_Save_Failed, e,
					IStatus.ERROR);
			MessageDialog.openError(PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getShell(),
					Messages.EditModel_Save_Failed_Title, NLS
							.bind(Messages.EditModel_Resource_Could_Not_Save,
									e.getLocalizedMessage()));

		}
	}

}
