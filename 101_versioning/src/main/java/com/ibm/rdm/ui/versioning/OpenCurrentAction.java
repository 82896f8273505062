/*
 * Offers an editor action that reopens the editor's resource with its query removed, so a viewed
 * version gives way to the current resource; the URI is captured once at construction, only from
 * an editor part with a URIEditorInput, and otherwise the action stays disabled.
 */
package com.ibm.rdm.ui.versioning;

import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;

public class OpenCurrentAction extends SelectionAction {

	public final static String ID = "com.ibm.rdm.ui.versioning.opencurrentaction";
	private URI uri;

	public OpenCurrentAction(IWorkbenchPart part, ISelectionProvider selectionProvider) {
		super(part);
		setText(Messages.OpenCurrentAction_Open_Current); 
		setId(ID);
		setSelectionProvider(selectionProvider);
		if (part instanceof IEditorPart) {
			IEditorInput editorInput = ((IEditorPart)part).getEditorInput();
			if (editorInput instanceof URIEditorInput) {
				this.uri = ((URIEditorInput)editorInput).getURI();
			}
		}
	}


	protected boolean calculateEnabled() {
		if (uri != null)
			return true;
		return false;
	}

	public void run() {
		// Relies on the action staying disabled when uri is null; trimQuery turns a URI like
		// base?revision=3 into base.
		EditorInputHelper.openEditor(uri.trimQuery());
	}

}
