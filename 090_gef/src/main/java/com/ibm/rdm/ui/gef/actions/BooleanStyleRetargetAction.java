/*
 * Provides check-box retarget actions for bold, italic and underline, each bound to a style id
 * that doubles as its action id and command id. The workbench forwards run and check state to
 * whatever handler the active part registers under that same id, so the editors supply the
 * behaviour and this class supplies only the label, icon and id.
 */
package com.ibm.rdm.ui.gef.actions;

import com.ibm.rdm.ui.forms.figures.Icons;
import com.ibm.rdm.ui.gef.Messages;

import org.eclipse.ui.actions.RetargetAction;

public class BooleanStyleRetargetAction extends RetargetAction {

	public static BooleanStyleRetargetAction bold() {
		BooleanStyleRetargetAction result = new BooleanStyleRetargetAction(
				"ibm.rdm.style.bold"); //$NON-NLS-1$
		result.setText(Messages.BooleanStyleRetargetAction_Bold);
		result.setImageDescriptor(Icons.FONT_BOLD);
		return result;
	}

	public static BooleanStyleRetargetAction italic() {
		BooleanStyleRetargetAction result = new BooleanStyleRetargetAction(
				"ibm.rdm.style.italic"); //$NON-NLS-1$
		result.setText(Messages.BooleanStyleRetargetAction_Italic);
		result.setImageDescriptor(Icons.FONT_ITALIC);
		return result;
	}

	public static BooleanStyleRetargetAction underline() {
		BooleanStyleRetargetAction result = new BooleanStyleRetargetAction(
				"ibm.rdm.style.underline"); //$NON-NLS-1$
		result.setText(Messages.BooleanStyleRetargetAction_Underline);
		result.setImageDescriptor(Icons.FONT_UNDERLINE);
		return result;
	}

	/**
	 * Constructor for BooleanStyleRetargetAction.
	 * 
	 * @param styleID
	 */
	private BooleanStyleRetargetAction(String styleID) {
		// The empty label is replaced by each factory method through setText, and AS_CHECK_BOX
		// lets the toolbar show whether the style is on.
		super(styleID, "", AS_CHECK_BOX); //$NON-NLS-1$
		// Using the style id as definition id lets key bindings for that command reach this
		// action.
		setActionDefinitionId(styleID);
	}

	/**
	 * Constructor for BooleanStyleRetargetAction.
	 * 
	 * @param id
	 * @param label
	 */
	public BooleanStyleRetargetAction(String id, String label) {
		super(id, label);
	}

	/**
	 * Constructor for BooleanStyleRetargetAction.
	 * 
	 * @param id
	 * @param label
	 * @param style
	 */
	public BooleanStyleRetargetAction(String id, String label, int style) {
		super(id, label, style);
	}
}
