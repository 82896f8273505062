/*
 * Builds the clickable control for each choice of a MultipleChoiceValue: a check box, a labelled
 * toggle button or an image button. Every control is disabled when the value is constructed
 * read-only.
 */
package com.ibm.rdm.ui.gef.properties.forms;

import com.ibm.rdm.ui.forms.figures.ColorSquareBorder;
import com.ibm.rdm.ui.forms.figures.MultipleChoiceValue;

import org.eclipse.draw2d.CheckBox;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToggleButton;
import org.eclipse.swt.graphics.Image;

public class AutomaticValue extends MultipleChoiceValue<Object>
{
	private boolean readOnly;

	public AutomaticValue(boolean isCheckMark, boolean readOnly) {
		super(isCheckMark, readOnly);
		// Kept here because createClickableFor reads it to enable or disable each button it
		// builds.
		this.readOnly = readOnly;
	}

	// A plain check box when there is neither image nor label, otherwise a
	// bordered button with rollover.
	protected Clickable createClickableFor(Object value, org.eclipse.swt.graphics.Image image, String lbl) {
		Clickable button = null;
		if(image == null && lbl == null) {
			button = new CheckBox();
		} else {
			if(lbl != null) {
				button = new ToggleButton(lbl);
			} else {
				button = new Clickable(new Label(image));
				button.setOpaque(false);
			}
			button.setBorder(ColorSquareBorder.INSTANCE);
			button.setRolloverEnabled(true);
		}
		// All three kinds of button skip focus, so keyboard traversal passes over them.
		button.setRequestFocusEnabled(false);
		button.setFocusTraversable(false);
		button.setEnabled(!readOnly);

		return button;
	}
}
