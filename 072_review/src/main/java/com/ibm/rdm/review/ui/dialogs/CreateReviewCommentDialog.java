/*
 * Turns the generic comment dialog into the one that records a review result. The title, OK label
 * and priority come from the CommentDialogInfo passed in, the directed-to and options groups are
 * left empty, and the subject is fixed by that info. After OK, the created comment gets the info's
 * priority and is decorated with the review. The caller can then fetch the optional body text
 * through getOptionalComment.
 */
package com.ibm.rdm.review.ui.dialogs;

import com.ibm.rdm.commenting.ui.CreateCommentDialog;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.editorCustomizations.ReviewCommentDecorator;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.ex.DocumentRoot;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;

public class CreateReviewCommentDialog extends CreateCommentDialog {
	private ClientSideReview review;
	private CommentDialogInfo commentDialogInfo;

	public CreateReviewCommentDialog(Shell shell, IEditorPart editorPart, ClientSideReview review,
			CommentDialogInfo commentDialogInfo) {
		super(shell, null, editorPart);
		this.review = review;
		this.commentDialogInfo = commentDialogInfo;
	}

	protected String doGetTitle() {
		return commentDialogInfo.title;
	}

	protected Composite createCustomContents(Composite composite) {
		Composite comp = new Composite(composite, SWT.NONE);
		comp.setLayout(new FillLayout());
		new Label(comp, SWT.NONE).setText(Messages.CommentDialogInfo_optional_comments);
		return comp;
	}

	protected void createOptionsGroup(Composite parent) {
		// nothing
	}

	protected void createDirectedToGroups(Group parent) {
		// nothing
	}

	protected boolean hasDirectedToButtons() {
		return false;
	}
	
	@Override
	protected void createSubjectField(Composite parent) {
		super.createSubjectField(parent);
		// Fills the subject from the info and disables the field, so the user can add only the
		// optional body.
		this.subjectText.setText(commentDialogInfo.implicitCommentMessage);
		this.subjectText.setEnabled(false);
	}

	protected String getOKButtonText() {
		return commentDialogInfo.okButtonText;
	}

	@Override
	protected Control createContents(Composite parent) {
		Control control = super.createContents(parent);
		// Putting focus on OK lets Enter confirm the result at once, without typing a comment.
		okButton.setFocus();
		return control;
	}

	protected int getContentsHorizontalIndent() {
		return 8;
	}

	@Override
	protected void okPressed() {
		super.okPressed();

		// the comment is available only after super.okPressed()
		this.comment.setPriority(commentDialogInfo.priority.toString());				
		// Links the finished comment to the review, so it must follow the priority update and
		// super.okPressed.
		ReviewCommentDecorator.doDecorateComment(comment, review);
	}

	public Body getOptionalComment() {
		DocumentRoot root = (DocumentRoot) this.rtResource.getContents().get(0);
		Body body = root.getText().getBody();
		StringBuilder builder = new StringBuilder();
		body.getText(builder, 0, body.getTextLength());
		// Returns null when the body holds only whitespace, so callers can tell "no comment" apart
		// from text; otherwise it returns the body object itself, not a copy.
		return builder.toString().trim().length() == 0 ? null : body;
	}
}
