package com.ibm.rdm.ui.gef.actions;

import org.eclipse.gef.ui.actions.UpdateAction;
import org.eclipse.jface.action.Action;

/**
 * Check-box action that flips a boolean style through the StyleProvider.
 */
public class BooleanStyleAction extends Action implements UpdateAction {
	protected final StyleProvider styleProvider;

	public BooleanStyleAction(String id, StyleProvider provider) {
		super(null, AS_CHECK_BOX);
		setId(id);
		setActionDefinitionId(id);
		this.styleProvider = provider;
	}

	public void run() {
		StyleValue style = styleProvider.getStyle(getId());
		Object value = (style != null) ? style.getValue() : null;
		// The new value is TRUE whenever the current value is not TRUE. A missing style or
		// missing value gives TRUE.
		Boolean newValue = new Boolean(!Boolean.TRUE.equals(value));
		styleProvider.setStyle(getId(), newValue);
	}

	public void update() {
		// disable if no styleProvider
		if (styleProvider == null) {
			setEnabled(false);
		} else {
			StyleValue style = styleProvider.getStyle(getId());
			Object value = (style != null) ? style.getValue() : null;
			setChecked(value == null ? false : value.equals(Boolean.TRUE));
			// Disabled when the style is missing or read-only.
			setEnabled(style != null && !style.isReadOnly());
		}
	}
}
