/*
 * Replaces the default save-failure handling whenever the overwrite helper can handle the failure.
 * In merge state 1 it overwrites at once; otherwise it asks the user through SaveConflictDialog,
 * naming who last modified the resource. Failures the helper cannot handle go to the default
 * handler.
 */
package com.ibm.rdm.ui.gef.operations;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.repository.client.utils.RevisionUtil;
import com.ibm.rdm.ui.gef.Messages;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.Cursors;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

/**
 * Implementation of the IResourceSaveHandler which provides the user interface
 * required to interact with the user when a merge operation is required.
 */
public class ResourceMergeHandler extends DefaultResourceSaveHandler {
    
	public void handleSave(final IResourceSaveable model, IProgressMonitor monitor, ProgressMonitorDialog dialog, Throwable exception) {
		if (IResourceOverwriteHelper.INSTANCE.canHandle(model.getResource(), exception)) {
			// In merge state 1 the resource is overwritten without asking.
			if (model.getMergeState() == 1) {
				override(model, exception);
			} else {
				Shell parent = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				SaveConflictDialog prompter = new SaveConflictDialog(parent, getUserLastModified(model));
				prompter.open();
				// Choice values other than 1, 2 and 3 do nothing, which leaves the resource
				// unsaved.
				if (prompter.getChoice() == 3) {
					// Start merging and cancel the save
					model.notifyMergeBegin();
					monitor.setCanceled(true);
				} else if (prompter.getChoice() == 2) {
					override(model, exception);
				} else if (prompter.getChoice() == 1) {
					// Close the editor and reopen the resource
					Display.getCurrent().asyncExec(
					new Runnable() {
						public void run() {
							// Runs later on the UI thread, so it acts on whichever editor is
							// active at that point. closeEditor is passed false, so the editor is
							// closed without saving before the resource is reopened from its URI.
							IEditorPart editorPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
							editorPart.getSite().getShell().setCursor(Cursors.WAIT);
							editorPart.getSite().getPage().closeEditor(editorPart, false);
							EditorInputHelper.openEditor(model.getResource().getURI());
							editorPart.getSite().getShell().setCursor(null);
						}
					});
				}

			}
		} else {
			super.handleSave(model, monitor, dialog, exception);
		}

	}

	/*
	 * Get the user who modified this last
	 */
	private String getUserLastModified(IResourceSaveable model) {
		Entry entry = null;
		try {
			// The resource URI must also be a valid URL; if it is not, entry stays null and the
			// generic message is used.
			URL url = new URL(model.getResource().getURI().toString());
			List<Entry> entries = RevisionUtil.getRevisions(url);
			// Only the first revision entry is read.
			entry = entries.get(0);
		} catch (MalformedURLException e) {
			//ignore
		}
		// A revision without a last modifier also falls back to the generic message.
		return entry != null && entry.getLastModifiedBy() != null ? RepositoryUtil.getInstance().getLastModifiedByUserName(entry)
				: Messages.ResourceMergeHandler_ModifiedByAnotherPerson;
	}

}
