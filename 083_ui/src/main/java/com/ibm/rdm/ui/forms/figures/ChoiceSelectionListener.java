package com.ibm.rdm.ui.forms.figures;

/**
 * Callback for choice selection changes; default selection is ignored unless a subclass overrides
 * it.
 */
public abstract class ChoiceSelectionListener<Choice> {

	public abstract void selectionChanged(Choice choice, boolean isSelected);
	
	public void defaultSelection(Choice choice) {
		// NOOP
	}
}
