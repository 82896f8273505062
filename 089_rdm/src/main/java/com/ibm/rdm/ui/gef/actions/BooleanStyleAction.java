/*
 * A check-box action that mirrors and edits one boolean style through a StyleProvider, using its
 * own id as the style key.
 */
package com.ibm.rdm.ui.gef.actions;

import org.eclipse.gef.ui.actions.UpdateAction;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

public class BooleanStyleAction extends Action implements UpdateAction {
	
	protected final StyleProvider styleProvider;
	
	/**
	 * Constructor for BooleanStyleAction.
	 */
	public BooleanStyleAction(String id, StyleProvider styleProvider) {
		// Null text with AS_CHECK_BOX makes the action a toggle; the id doubles as the command id
		// and the style key.
		super(null, IAction.AS_CHECK_BOX);
		setId(id);
		setActionDefinitionId(id);
		this.styleProvider = styleProvider;
	}
	
	/*
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	public void run() {
		// capture the new value
		Boolean value = new Boolean(isChecked());
		// set the new style
		styleProvider.setStyle(getId(), value);
	}

	/*
	 * @see org.eclipse.gef.ui.actions.UpdateAction#update()
	 */
	public void update() {
		if(styleProvider == null) {
			setEnabled(false);
		} else {
			StyleValue value = styleProvider.getStyle(getId());
			Object style = value != null ? value.getValue() : null;
			// Only an exact Boolean.TRUE checks the box; a missing value, null or any other object
			// leaves it unchecked, and a read-only or absent value disables the action.
			boolean bool = style != null && style.equals(Boolean.TRUE);
			setChecked(bool);
			setEnabled(value != null && !value.isReadOnly());
		}
	}
}
