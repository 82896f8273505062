/*
 * Previews description edits live in a TextFigure and restores the old text on cancel, but never
 * produces a command that changes the baseline. The first preview stores the label's text, and
 * revert puts it back and clears it, so each edit session captures the text afresh.
 */
package com.ibm.rdm.baseline.ui.editor;

import com.ibm.rdm.ui.gef.figures.TextFigure;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.editpolicies.DirectEditPolicy;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.jface.viewers.CellEditor;

/**
 * Direct Edit Policy for Baseline description direct edit.
 * 
 */
public class BaselineDescriptionDirectEditPolicy extends DirectEditPolicy{

	private TextFigure figure;
	/**
	 * Copy of the original string inside the direct edit label.
	 */
	private String originalString;
	
	private BaselineModel baselineEntry;

	/**
	 * Constructor for BaselineDescriptionDirectEditPolicy.
	 * @param baseline
	 * @param label
	 */
	public BaselineDescriptionDirectEditPolicy(BaselineModel baseline,
			TextFigure label) {
		super();
		this.figure = label;
		this.baselineEntry = baseline;
	}

	/**
	 * @see org.eclipse.gef.editpolicies.DirectEditPolicy#getDirectEditCommand(org.eclipse.gef.requests.DirectEditRequest)
	 */
	protected Command getDirectEditCommand(DirectEditRequest request) {
		// Always unexecutable, so a committed direct edit changes nothing through this policy.
		return UnexecutableCommand.INSTANCE;
	}

	/**
	 * @see org.eclipse.gef.editpolicies.DirectEditPolicy#showCurrentEditValue(org.eclipse.gef.requests.DirectEditRequest)
	 */
	protected void showCurrentEditValue(DirectEditRequest request) {
		TextFigure label = figure;

		// Only the first preview of a session records the text, so later previews do not overwrite
		// it with an already previewed value.
		if (originalString == null) {
			originalString = label.getText();
		}
		
		String value = originalString;

		CellEditor cellEditor = request.getCellEditor();
		
		// An invalid editor value is not shown, and the label keeps the original text instead.
		if (cellEditor.getErrorMessage() == null){
			value = (cellEditor.getValue()).toString();
		}
				
		// Empty input is shown as a single space, so the label never holds an empty text.
		if (value == null || value.length() == 0){
			value = " "; //$NON-NLS-1$
		}
		
		label.setText(value);

	}

	/**
	 * @see org.eclipse.gef.editpolicies.DirectEditPolicy#revertOldEditValue(org.eclipse.gef.requests.DirectEditRequest)
	 */
	protected void revertOldEditValue(DirectEditRequest request) {
		if (originalString != null) {
			figure.setText(originalString);
			originalString = null;
		}
	}


}
