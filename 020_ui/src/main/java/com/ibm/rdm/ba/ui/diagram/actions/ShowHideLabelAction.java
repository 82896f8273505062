/*
 * Toggles the name labels of the selected connections. One visibility value is chosen from the
 * current label states and sent as a single request to every selected edit part, and the resulting
 * commands run as one compound command on the command stack.
 */
package com.ibm.rdm.ba.ui.diagram.actions;

import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.requests.ToggleConnectionLabelsRequest;
import com.ibm.rdm.ba.ui.CommonUIPlugin;
import com.ibm.rdm.ba.ui.diagram.edit.parts.ConnectionNameEditPart;
import com.ibm.rdm.ba.ui.diagram.edit.parts.DecoratedElementConnectionEditPart;
import com.ibm.rdm.core.RDMPlatform;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

public class ShowHideLabelAction extends SelectionAction {

	/**
	 * Enabled whatever the selection is; edit parts that cannot handle the request simply add no
	 * command.
	 */
	protected boolean calculateEnabled() {
		return true;
	}

	public ShowHideLabelAction(IWorkbenchPart targetPart) {
		super(targetPart);
	}
	
	/**
	 * The override only delegates, but declaring it in this package lets
	 * ShowHideLabelActionDelegate call the otherwise protected method.
	 */
	@Override
	protected void setSelection(ISelection selection) {
		super.setSelection(selection);	
	}

	public void run() {
		List<?> editParts = getSelectedObjects();
		// Labels are shown if any selected connection has a hidden name label, and hidden only if
		// all are visible; for example, one hidden label among two makes both show.
		boolean showLabels = false;
		for (Object obj : editParts) {
			if (obj instanceof DecoratedElementConnectionEditPart) {
				DecoratedElementConnectionEditPart dep = (DecoratedElementConnectionEditPart) obj;
				IGraphicalEditPart child = dep.getChildBySemanticHint("Name");
				if (child instanceof ConnectionNameEditPart) {
					showLabels |= !((ConnectionNameEditPart) child).getFigure().isVisible();
				}
			}
		}
		
		ToggleConnectionLabelsRequest labelVisibiltyRequest = new ToggleConnectionLabelsRequest(showLabels);
		CompoundCommand compoundCommand = new CompoundCommand();
		
		for (Object obj : editParts) {
			// Every selected object is cast to EditPart.
			EditPart editPart = (EditPart)obj;
			Command command = editPart.getCommand(labelVisibiltyRequest); 
			// Null or non-executable commands are left out of the compound command.
			if(command != null && command.canExecute()){
				compoundCommand.add(command);
			}
		}
		try{
			getCommandStack().execute(compoundCommand);				
		}catch(Exception e){
			RDMPlatform.log(CommonUIPlugin.getPluginId(), e);
		}
	}

	
	
	public void dispose() {
		super.dispose();
		setWorkbenchPart(null);
		setSelectionProvider(null);
	}

	
}
