package com.ibm.rdm.ui.gef.operations;

import com.ibm.rdm.ui.gef.base.facade.GEFFacade;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.Cursors;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

/**
 * Offers merge, overwrite or discard when a save conflict is recognised; other failures go to the
 * default handling.
 */
public class ResourceMergeHandler extends DefaultResourceSaveHandler {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rdm.ui.gef.operations.DefaultResourceSaveHandler#handleSave(com.ibm.rdm.ui.gef.operations.IResourceSaveable,
	 *      org.eclipse.core.runtime.IProgressMonitor,
	 *      org.eclipse.jface.dialogs.ProgressMonitorDialog,
	 *      java.lang.Throwable)
	 */
	public void handleSave(final IResourceSaveable model,
			IProgressMonitor monitor, ProgressMonitorDialog progressMonitor,
			Throwable monitorException) {
		
		/* check if this is a resource conflict */
		if (IResourceOverwriteHelper.INSTANCE.canHandle(model.getResource(),monitorException)) {
			
			/* if already waiting for resource to merge then just override the save */
			if(model.getMergeState() == IResourceSaveable.MERGE_IN_PROGRESS){
				// A second conflict during a merge overwrites without asking again.
				override(model,monitorException);
			}
						
			else {
				Shell parent = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getShell();

				SaveConflictDialog prompter = new SaveConflictDialog(parent, getUserLastModified(model));
				// Cancel leaves the choice at 0, which matches no branch below, so nothing is
				// done.
				prompter.open();
				
				/* user wants to merge, flag the resource as merging and keep the current edit part open, show dirty */
				if(prompter.getChoice() == SaveConflictDialog.MERGE_CHANGES){
					model.notifyMergeBegin();
				}
				
				/* override conflicting resource */
				else if(prompter.getChoice() == SaveConflictDialog.OVERRIDE_CHANGES) {
					override(model,monitorException);
				}
				
				/* 	
				 * user wants to discard changes, close and re-open a new editor cursor wait
				 */
				else if(prompter.getChoice() == SaveConflictDialog.DISCARD_CHANGES){
					// Deferred so the editor is closed after this save call has returned, not in
					// the middle of it.
					Display.getCurrent().asyncExec(new Runnable(){
						
						public void run() {
							// Uses whichever editor is active when the runnable runs; it is then
							// reopened on the same resource URI.
							IEditorPart editorPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
							editorPart.getSite().getShell().setCursor(Cursors.WAIT);
							editorPart.getSite().getPage().closeEditor(editorPart, false);
							EditorInputHelper.openEditor(model.getResource().getURI());
							editorPart.getSite().getShell().setCursor(null);
							
						}
					});
					
					

				}
			}
		}
		/* handle other errors normally */
		else {
			super.handleSave(model, monitor, progressMonitor, monitorException);
		}
	}

	/*
	 * Get the user that last modified the resource
	 */
	private String getUserLastModified(IResourceSaveable model) {
	    return GEFFacade.getInstance().getUserLastModified(model);
	}
}
