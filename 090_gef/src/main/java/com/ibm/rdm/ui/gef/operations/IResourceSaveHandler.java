package com.ibm.rdm.ui.gef.operations;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;

/**
 * Decides how a finished save is reported, and what happens to the model when the save threw.
 */
public interface IResourceSaveHandler {

	/**
	 * Called when the resource save operation has completed. If the resource
	 * was not saved successfully then the thrown exception is processed here.
	 */
	public void handleSave(IResourceSaveable model, IProgressMonitor monitor,
			ProgressMonitorDialog progressMonitor, Throwable monitorException);

}
