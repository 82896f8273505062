/*
 * Sets up the bulleted list action: ListAction receives the unordered list model class, and this
 * class only adds the id, command id, texts and icons.
 */
package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.richtext.Messages;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Implements the create bulleted list action
 */
public class BulletedListAction extends ListAction {

	public BulletedListAction(IWorkbenchPart part) {
		super(part, RichtextPackage.Literals.UNORDERED_LIST);
		init(this);
	}

	/**
	 * Static and returns its argument, so any IAction can be given the same look. The definition
	 * id equals the id, which ties the action to the workbench command of that name, for example
	 * for key bindings.
	 */
	public static IAction init(IAction action) {
		action.setId(RichTextActionIds.BULLETED_LIST);
		action.setActionDefinitionId(RichTextActionIds.BULLETED_LIST);
		action.setText(Messages.BulletedListAction_Bullets_Text);
		action.setToolTipText(Messages.BulletedListAction_Bullets_Tip);
		action.setImageDescriptor(RichTextActionIds.ICON_BULLETED_LIST);
		action.setDisabledImageDescriptor(RichTextActionIds.ICON_DISABLED_BULLETED_LIST);
		return action;
	}

}
