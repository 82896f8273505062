/*
 * Direct-edit policy for a review's description. While the user types, it previews the cell
 * editor's value on the host text figure, keeping the figure's text from before the first preview.
 * It puts that text back if the edit is cancelled. On commit it returns an undoable command that
 * writes the typed text into the review info.
 */
package com.ibm.rdm.review.ui.editparts;

import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.ui.gef.figures.TextFigure;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.editpolicies.DirectEditPolicy;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.jface.viewers.CellEditor;

public class ReviewDescriptionDirectEditPolicy extends DirectEditPolicy
{
 	private TextFigure figure;
 	/**
 	 * Set on the first preview of an edit session and cleared by revertOldEditValue; null means no
 	 * preview is in progress.
 	 */
 	private String originalString;
    public ReviewDescriptionDirectEditPolicy(TextFigure figure)
	{
		
		this.figure  = figure;
	}
	
	
	
	
	protected Command getDirectEditCommand(DirectEditRequest request) {
		String newText = (String)request.getCellEditor().getValue();
		final ClientSideReview element = (ClientSideReview)getHost().getModel();
		// Read now, before the command exists, so undo restores the description as it was when the
		// edit was committed.
		final String currentDescription = element.getReviewInfo().getDescription();
		// A null or unchanged value gives UnexecutableCommand, so the edit adds nothing to the
		// command stack; e.g. current "Draft" and typed "Draft" take the else branch.
		if (newText !=null && !newText.equals(currentDescription)) {
			return new Command(){
				public void execute() {
					element.getReviewInfo().setDescription(newText);
				}
				public void undo() {
					element.getReviewInfo().setDescription(currentDescription);
				}
			};	
		} else
			return UnexecutableCommand.INSTANCE;
	}	
	protected   TextFigure getHostFigure() {
		
		// The figure passed in takes precedence; the fallback casts the host figure, so that
		// figure must be a TextFigure.
		if (figure != null)
			return figure;
		else
			return (TextFigure)super.getHostFigure();
	}		
	protected void showCurrentEditValue(DirectEditRequest request) {
		TextFigure label = getHostFigure();
		if (originalString == null)
			originalString = label.getText();
		String text = originalString;
		CellEditor cellEditor = request.getCellEditor();
		// While the editor reports a validation error, the preview keeps showing the original
		// text.
		if (cellEditor.getErrorMessage() == null)
			text = cellEditor.getValue().toString();
		// An empty value is shown as one space, so the label does not collapse while editing.
		if (text.length()==0 || text==null)
			text = " ";
		label.setText(text);
	}	
	protected void revertOldEditValue(DirectEditRequest request) {
		if (originalString != null) {
			getHostFigure().setText(originalString);
			originalString = null;
		}
	}
}
