/*
 * Action that opens a project URI string in the project editor. The URI is taken from the
 * selection once, at construction.
 */
package com.ibm.rdm.baseline.ui.actions;

import com.ibm.rdm.baseline.ui.Messages;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;

public class OpenProjectAction extends SelectionAction {

	public final static String ID = "com.ibm.rdm.baseline.ui.openprojectaction"; //$NON-NLS-1$
	private String uri;

	public OpenProjectAction(IWorkbenchPart part, ISelectionProvider selectionProvider) {
		super(part);	
		setText(Messages.OpenProjectAction_name);
		setId(ID);
		setSelectionProvider(selectionProvider);
		// The first selected element must be a String or the cast fails; later selection changes
		// do not update uri, and an empty selection leaves it null.
		this.uri = (String) ((IStructuredSelection) selectionProvider.getSelection()).getFirstElement();
	}
	
	@Override
	protected boolean calculateEnabled() {
		// Enabled only when a URI was captured at construction.
		if (uri != null)
			return true;
		return false;
	}
	
	@Override
	public void run() {
		EditorInputHelper.openEditor(URI.createURI(uri),"com.ibm.rdm.ui.explorer.ProjectEditor");
	}
	
	public ImageDescriptor getImageDescriptor() {		
		return Icons.PROJECT_FOLDER_ICON;
	}

}
