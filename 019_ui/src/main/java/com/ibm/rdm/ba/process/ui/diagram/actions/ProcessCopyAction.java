package com.ibm.rdm.ba.process.ui.diagram.actions;

import com.ibm.rdm.ba.process.ui.diagram.part.ProcessDiagramEditor;
import com.ibm.rdm.ba.ui.diagram.actions.CopyAction;
import com.ibm.rdm.ba.ui.diagram.actions.PasteAction;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.Clipboard;
import org.eclipse.gef.ui.actions.UpdateAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Provides a copy action for the Process diagram editor
 */
public class ProcessCopyAction extends CopyAction {

	private ProcessDiagramEditor editor;

	public ProcessCopyAction(IWorkbenchPart part) {
		super(part);
		// The cast fails with a ClassCastException unless the part is a ProcessDiagramEditor.
		this.editor = (ProcessDiagramEditor) part;
	}

	protected boolean calculateEnabled() {
		return ProcessCopyUtil.canCopyFrom(editor); 
	}

	public void run() {
		List<EditPart> editParts = editor.getActiveGraphicalViewer().getSelectedEditParts();
		Collection<EObject> objects = ProcessCopyUtil.findElementsToDuplicate(editParts);
		
		// The clipboard holds copies of the selected views made with a copier over the selected
		// elements.
		Clipboard.getDefault().setContents(ProcessCopyUtil.getCopiedObjects(ProcessCopyUtil.getViewsFromEditParts(editParts), 
				ProcessCopyUtil.getCopier(objects, editor)));

		// need to set the menu paste item to active.
		ActionRegistry regstry = (ActionRegistry) editor.getAdapter(ActionRegistry.class);
		if (regstry != null) {
			IAction pasteAction = regstry.getAction(ActionFactory.PASTE.getId());
			if (pasteAction instanceof UpdateAction) {
				((UpdateAction) pasteAction).update();
			}
			
			// in order to make sure that duplicate ids are handled properly if the user copies
			// then pastes multiple times without modifying the contents of the clipboard in between
			// we need to reset the paste count
			IAction paste = regstry.getAction(ActionFactory.PASTE.getId());
			// Assumes a paste action is registered whenever the registry exists; without one this
			// throws a NullPointerException.
			paste.setEnabled(true);
			// Resetting the count lets repeated pastes of the same clipboard contents handle
			// duplicate ids as if pasting for the first time.
			if (paste instanceof PasteAction) {
				((PasteAction) paste).resetPasteCount();
			}
		}
	}

	public void dispose() {
		super.dispose();
		editor = null;
	}
}
