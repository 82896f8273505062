package com.ibm.team.enterprise.smpe.ui.elements;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.widgets.Control;

/**
 * An entry field of a dialog: its control, the decoration that shows its problems, and a reset to
 * a given value.
 *
 * @param <T> the type of the field's value
 */
public interface IDialogItem<T> {

	/**
	 * The decoration belongs to the control returned by getItem().
	 */
	ControlDecoration getDecoration();

	Control getItem();

	/**
	 * Shows value in that control.
	 */
	void reset(T value);
}
