/*
 * Binds ListAction to the ordered-list type and gives it the numbered-list ids, label, tooltip and
 * icon.
 */
package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.richtext.Messages;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Implements the create numbered list action
 * 
 *
 */
public class NumberedListAction extends ListAction {
	
	public NumberedListAction(IWorkbenchPart part) {
		super(part, RichtextPackage.Literals.ORDERED_LIST);
		init(this);
	}

	/**
	 * Returns the same action it configures, so any IAction can be given the numbered-list
	 * settings.
	 */
	public static IAction init(IAction action) {
		action.setId("com.ibm.rdm.richtext.numberedList"); //$NON-NLS-1$
		action.setActionDefinitionId("com.ibm.rdm.richtext.numberedList"); //$NON-NLS-1$
		action.setText(Messages.NumberedListAction_Numbering_Text);
		action.setToolTipText(Messages.NumberedListAction_Numbering_Tip);
		action.setImageDescriptor(RichTextActionIds.ICON_NUMBERED_LIST);
		return action;
	}

}
