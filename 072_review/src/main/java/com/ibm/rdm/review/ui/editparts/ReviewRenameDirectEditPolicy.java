/*
 * Direct-edit policy for renaming a review from its header title. It previews typed text on the
 * figure, restores the text it had before editing if the edit is cancelled, and on commit returns
 * an undoable command that sets the review name.
 */
package com.ibm.rdm.review.ui.editparts;

import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.ui.gef.figures.TextFigure;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.editpolicies.DirectEditPolicy;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.jface.viewers.CellEditor;

public class ReviewRenameDirectEditPolicy extends DirectEditPolicy
{
 	private TextFigure figure;
 	/**
 	 * Holds the title text captured at the first preview; null between edit sessions.
 	 */
 	private String originalString;
	public ReviewRenameDirectEditPolicy(TextFigure figure)
	{
		
		this.figure  = figure;
	}
	
	
	
	
	protected Command getDirectEditCommand(DirectEditRequest request) {
		String newText = (String)request.getCellEditor().getValue();
		final ClientSideReview element = (ClientSideReview)getHost().getModel();
		// Captured before the command is built, so undo restores the name that was current at
		// commit time.
		final String currentName = element.getReviewInfo().getName();
		// A null or unchanged name yields UnexecutableCommand; e.g. renaming "Q3 review" to "Q3
		// review" records nothing.
		if (newText !=null && !newText.equals(currentName)) {
			return new Command(){
				public void execute() {
					element.getReviewInfo().setName(newText);
				}
				public void undo() {
					element.getReviewInfo().setName(currentName);
				}
			};	
		} else
			return UnexecutableCommand.INSTANCE;
	}	
	protected   TextFigure getHostFigure() {
		
		// The HeaderFigure passed in by ReviewHeaderEditPart is used before any host figure
		// lookup.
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
		// A value with a validation error is not previewed; the original title stays visible.
		if (cellEditor.getErrorMessage() == null)
			text = cellEditor.getValue().toString();
		// An empty name is previewed as one space so the title area keeps its height.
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
