/*
 * Asks for a new reviewer type in a resizable status dialog whose area holds only a
 * ReviewerTypeComposite; after the dialog closes, getType reads the selection from that composite.
 */
package com.ibm.rdm.review.ui.dialogs;

import com.ibm.rdm.review.model.ParticipantType;
import com.ibm.rdm.review.ui.Messages;

import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ChangeReviewerTypeDialog extends StatusDialog {
	
	private ReviewerTypeComposite typesComposite;
	
	public ChangeReviewerTypeDialog(Shell parent) {
		super(parent);
		setTitle(Messages.ChangeReviewerTypeDialog_Change_Reviewer_Type);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		// Zero margins keep the composite flush with the dialog area; it fills the width but not
		// the height.
		typesComposite = new ReviewerTypeComposite(composite, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		typesComposite.setLayout(layout);
		typesComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		return composite;
	}
	
	@Override
	protected int getShellStyle() {
		return super.getShellStyle() | SWT.RESIZE;
	}
	
	/**
	 * Valid only after createDialogArea has built the composite.
	 */
	public ParticipantType getType() {
		return typesComposite.getTypeSelection();
	}
}
