/*
 * Undoable command that sets a review's description. execute records the current description and
 * then writes the new text, redo writes that text again, and undo restores the recorded value.
 */
package com.ibm.rdm.review.ui.editparts;

import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.ui.Messages;

import org.eclipse.gef.commands.Command;

public class SetDescriptionCommand extends Command {
	private String before;
	private ClientSideReview review;
	private String text;
	public SetDescriptionCommand(ClientSideReview element, String text) {
		super(Messages.SetDescriptionCommand_Edit_Description);
		this.text = text;
		this.review = element;
	}
	protected String getBeforeValue() {
		return review.getReviewInfo().getDescription();
	}

	/**
	 * before is captured only here, through execute, so undo depends on execute having run first;
	 * redo reuses that captured value.
	 */
	protected void setup() {
		before = getBeforeValue();
	}
	public void execute() {
		setup();
		redo();
	}

	public void redo() {
		review.getReviewInfo().setDescription(text);
	}
	public void undo() {
		review.getReviewInfo().setDescription(before);
		super.undo();
	}		

}
