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
 * Increase Indent Action for namesake action
 */
public class IndentAction extends SelectionRangeAction
{
	public IndentAction(IWorkbenchPart part)
	{
		super(part);
		// Eager enablement makes enabled state track every selection change, which suits toolbar
		// and key-bound use.
		setLazyEnablementCalculation(false);
		init(this);
	}

	/**
	 * Enabled only when the target edit part yields a command that can execute.
	 */
	protected boolean calculateEnabled()
	{
		Command cmd = getIndentCommand();
		if (cmd != null && cmd.canExecute())
			return true;

		return false;
	}

	protected Command getIndentCommand()
	{
		Command cmd = null;
		SelectionRange range = getSelectionRange();
		// A missing selection gives a non-executable command rather than null, so callers see a
		// disabled command.
		if (range == null)
			return UnexecutableCommand.INSTANCE;
		TextRequest request = new TextRequest(TextRequest.REQ_INDENT, range);
		TextEditPart targetPart = getTargetEditPart(request);
		if (targetPart != null)
			cmd = targetPart.getCommand(request);

		return cmd;
	}

	protected TextEditPart getTargetEditPart(Request request)
	{
		// Recomputes the selection range, so the request's range and this lookup must refer to the
		// same current selection.
		return TextTool.getTextTarget(getSelectionRange(), request);
	}

	public void run()
	{
		execute(getIndentCommand());
	}

	/**
	 * Make it easier for someone else to use this action in their own popup or context menus or ...
	 * Set's ID so it can be set to a key.
	 * @param action
	 * @return the given action
	 */
	public static IAction init(IAction action)
	{
		// The action id and the command definition id are the same string, which lets a key
		// binding reach this action.
		action.setId("com.ibm.rdm.richtext.indent");
		action.setActionDefinitionId("com.ibm.rdm.richtext.indent");
		action.setText(Messages.IndentAction_Inc_Indent_Text);
		action.setToolTipText(Messages.IndentAction_Inc_Indent_Tip);
		action.setImageDescriptor(RichTextActionIds.ICON_INDENT);
		action.setDisabledImageDescriptor(RichTextActionIds.ICON_DISABLED_INDENT);

		return action;
	}

}
