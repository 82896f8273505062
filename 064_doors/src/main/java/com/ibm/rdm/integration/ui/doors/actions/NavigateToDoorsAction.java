/*
 * Opens the associated DOORS artifact through the editor input helper, using the association's
 * client URL. When there is no association, it shows an error dialog instead.
 */
package com.ibm.rdm.integration.ui.doors.actions;

import com.ibm.rdm.integration.doors.DoorsAssociation;
import com.ibm.rdm.integration.ui.doors.Messages;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class NavigateToDoorsAction extends DoorsAction {

	public static final String ID = "com.ibm.rdm.integration.ui.doors.NavigateToDoorsAction"; //$NON-NLS-1$

	/**
	 * The action is built without an editor, so the inherited res field stays null and getShell
	 * would fall back to the active shell.
	 */
	public NavigateToDoorsAction(DoorsAssociation assoc) {
		super(assoc, null);
		setText(Messages.NavigateToDoorsAction_Open_Artifact_In_Doors);
	}

	public void run() {
		if (assoc != null && assoc.exists()) {

			EditorInputHelper.openEditor(URI.createURI(assoc.getDoorsClientURL()));
		} else {
			MessageDialog.openError(Display.getCurrent().getActiveShell(), Messages.NavigateToDoorsAction_Error_Opening,
					Messages.NavigateToDoorsAction_Could_Not_Find_Association);
		}
	}
}
