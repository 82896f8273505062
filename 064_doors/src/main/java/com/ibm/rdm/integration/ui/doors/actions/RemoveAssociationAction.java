/*
 * Removes a document's DOORS association after the user confirms, and then tells the user it is
 * gone. The association is found through the URL of the editor's resource.
 */
package com.ibm.rdm.integration.ui.doors.actions;

import com.ibm.rdm.integration.doors.DoorsAssociation;
import com.ibm.rdm.integration.doors.util.DoorsUtil;
import com.ibm.rdm.integration.ui.doors.Messages;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorPart;

public class RemoveAssociationAction extends DoorsAction {

	public static final String ID = "com.ibm.rdm.integration.ui.doors.RemoveAssociationAction"; //$NON-NLS-1$

	public RemoveAssociationAction(DoorsAssociation assoc, IEditorPart editor) {
		super(assoc, editor);
		setId(ID);
		setText(Messages.RemoveAssociationAction_Remove_Association_To_Doors);
	}

	public void run() {
		super.run();
		boolean confirm = MessageDialog.openQuestion(getShell(), Messages.RemoveAssociationAction_Remove_Association,
				Messages.RemoveAssociationAction_Remove_Association_Confirm);
		if (confirm) {
			// The removal is keyed by res, so it uses the resource obtained from the editor passed
			// to the constructor.
			DoorsUtil.removeDoorsAssociation(res.getURL());
			MessageDialog.openInformation(getShell(), Messages.RemoveAssociationAction_Association_Removed,
					Messages.RemoveAssociationAction_No_Longer_Associated);
		}
	}
}
