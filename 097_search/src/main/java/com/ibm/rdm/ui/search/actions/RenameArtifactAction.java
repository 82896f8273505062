/*
 * Renames the single selected entry through a dialog and a rename command. run first looks for an
 * open editor on the entry's URL; a dirty editor must be saved before the rename goes ahead, and
 * that editor's EMF resource, if any, is handed to the command. doRename prompts with the current
 * short name, checks the new name and runs the command under a progress dialog.
 */
package com.ibm.rdm.ui.search.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.actions.RenameArtifactCommand;
import com.ibm.rdm.ui.search.RDMSearchUIPlugin;
import com.ibm.rdm.ui.search.RDMUISearchMessages;
import com.ibm.rdm.ui.utils.PathEditorInput;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;

public class RenameArtifactAction extends EntryModifyAction {
	public static final String ID = "rdm.ui.explorer.ArtifactRenameAction" ; //$NON-NLS-1$

	public RenameArtifactAction(IWorkbenchPart part, ISelectionProvider provider) {
		super(part);
		setText(RDMUISearchMessages.ArtifactRenameAction_Rename);
		setId(ID);
		setSelectionProvider(provider);

	}
	protected boolean calculateEnabled() {
		if (!super.calculateEnabled()) 
			return false;
		// Enabled only for exactly one selected object that adapts to Entry, on top of whatever
		// the superclass requires.
		if (getSelectedObjects().size()==1) {
			IAdaptable adaptable = (IAdaptable) getSelectedObjects().get(0);
			Entry artifact=adaptable.getAdapter(Entry.class);
			if (artifact!=null)
				return true;
		}
		return false;
	}
	protected void doRename (Entry entry, Resource resource) {
		InputDialog dialog = new InputDialog( Display.getDefault().getActiveShell(),RDMUISearchMessages.ArtifactRenameAction_Rename_Artiface, RDMUISearchMessages.ArtifactRenameAction_Enter_New_name, entry.getShortName(), null ) ;

		dialog.setBlockOnOpen( true ) ;
		int openRetval = dialog.open() ;

		if (openRetval == InputDialog.OK) {
			String newName = dialog.getValue();
			try{
				RenameArtifactCommand rename=new RenameArtifactCommand(entry, newName);
				rename.init(resource);
				// An invalid name reopens the dialog, again prefilled with the entry's current
				// short name, until a valid name is entered or the dialog is cancelled.
				if (rename.isValidRename()) {
					// Runs the command in a forked thread with no cancel button; exceptions from
					// here or from init are logged rather than shown.
					new ProgressMonitorDialog(RDMSearchUIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell()).run(true, false, rename);
				}
				else
					doRename(entry,resource);
			}
			catch(Exception e) {
				RDMPlatform.log("com.ibm.rdm.ui.search",e); //$NON-NLS-1$
			}
		

		}
	}
	

	public void run() {
		IAdaptable adaptable = (IAdaptable) getSelectedObjects().get(0);
		Entry entry=adaptable.getAdapter(Entry.class);
		IWorkbenchPage page = getWorkbenchPart().getSite().getPage();
		PathEditorInput in = new PathEditorInput(URI.createURI(entry.getUrl().toString()));
		IEditorPart editor = page.findEditor(in);
		Resource res = null;
		if (editor != null) {
		    if (editor.isDirty()){
                page.activate(editor);
                boolean save = MessageDialog.openQuestion(getWorkbenchPart().getSite().getShell(), RDMUIMessages.CreateTemplateAction_Save_changes_title, NLS.bind(RDMUIMessages.CreateTemplateAction_Save_changes_question, editor.getTitle()));
                if (save){
                    editor.doSave(null);
                }
                // The user may decline the save or the save may fail; checking isDirty again stops
                // the rename while unsaved changes remain.
                if (editor.isDirty()){
                    // File was not saved.  Bow out.
                    return;
                }
            }
		    // With no open editor on the entry, res stays null and the command is initialised with
		    // a null resource.
		    res = editor.getAdapter(Resource.class);
		}
		doRename(entry,res);
	}

}
