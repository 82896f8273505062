/*
 * Lowers the indent of the selected block by sending a REQ_OUTDENT TextRequest for the current
 * range to the edit part that TextTool chooses as the target. It then uses whatever command that
 * part returns. Enablement is recomputed eagerly and holds only when such a command exists and can
 * execute. run rebuilds the command and executes it on the command stack.
 */
package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextEditPart;
import com.ibm.rdm.gef.text.TextRequest;
import com.ibm.rdm.gef.text.TextTool;
import com.ibm.rdm.ui.richtext.Messages;

import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Reduce the indent level of a block element in the text range
 * 
 *
 */
public class OutdentAction extends SelectionRangeAction {

	public OutdentAction(IWorkbenchPart part) {
		super(part);
		setLazyEnablementCalculation(false);
		init(this);
	}

	protected boolean calculateEnabled() {

		Command cmd = getOutdentCommand();
		if (cmd != null && cmd.canExecute()) {
			return true;
		}		
		return false;

	}

	protected Command getOutdentCommand() {

		Command cmd = null;    	
		SelectionRange range = getSelectionRange();

		// With no range it returns an unexecutable command rather than null, and calculateEnabled
		// disables the action either way.
		if (range == null) {
			return UnexecutableCommand.INSTANCE;
		}

		TextRequest request = new TextRequest(TextRequest.REQ_OUTDENT, range);
		TextEditPart targetPart = getTargetEditPart(request);
		// With no target part, cmd stays null, which calculateEnabled treats as disabled.
		if (targetPart != null) {
			
			cmd = targetPart.getCommand(request);
			
		}

		return cmd;
	}


	protected TextEditPart getTargetEditPart(Request request) {
		return TextTool.getTextTarget(getSelectionRange(), request);
	}



	public void run() {
		// The command is rebuilt here, so it reflects the selection as it stands when the action
		// runs.
		getCommandStack().execute(getOutdentCommand());
	}


	public static IAction init(IAction action) {
		action.setId("com.ibm.rdm.richtext.outdent"); //$NON-NLS-1$
		action.setActionDefinitionId("com.ibm.rdm.richtext.outdent"); //$NON-NLS-1$
		action.setText(Messages.OutdentAction_Decrease_Indent_Text);
		action.setToolTipText(Messages.OutdentAction_Decrease_Indent_Tip);
		action.setImageDescriptor(RichTextActionIds.ICON_OUTDENT);
		action.setDisabledImageDescriptor(RichTextActionIds.ICON_DISABLED_OUTDENT);
		return action;
	}

}
