/*
 * Menu action that deletes a baseline after the user confirms. The baseline's name and creation
 * date appear both in the label and in the confirmation question.
 */
package com.ibm.rdm.baseline.ui.actions;

import com.ibm.rdm.baseline.ui.Messages;
import com.ibm.rdm.baseline.ui.utils.BaselineEntry;
import com.ibm.rdm.baseline.ui.utils.BaselineUtil;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.explorer.ExplorerMessages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.PlatformUI;

public class DeleteSnapshotAction extends Action {

	private BaselineEntry baseline;

	public DeleteSnapshotAction(BaselineEntry baseline) {
		super(NLS.bind(Messages.DeleteBaselineAction_Delete_Baseline, BaselineUtil.getBaselineNameAndCreationDateString(baseline)));
		this.baseline = baseline;
	}
	
	public ImageDescriptor getImageDescriptor() {		
		// Uses the shared remove icon from com.ibm.rdm.ui.Icons, not this plug-in's Icons class.
		return Icons.REMOVE_ICON;
	}
	
	@Override
	public void run() {
		// openQuestion returns true only when the user answers yes; otherwise nothing is deleted.
		if (MessageDialog.openQuestion(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				ExplorerMessages.Delete_Action_Confirm_Title,
				NLS.bind(Messages.DeleteBaselineAction_Confirm, BaselineUtil.getBaselineNameAndCreationDateString(baseline)))) {
			BaselineUtil.deleteBaseline(baseline);
		}		
	}
	

}
