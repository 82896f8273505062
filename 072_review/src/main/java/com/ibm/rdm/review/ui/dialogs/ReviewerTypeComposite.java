/*
 * Lets the user choose whether new participants join as reviewers, approvers or optional
 * reviewers. Three radio buttons each carry a wrapping description label below them. Each button's
 * selection listener stores its ParticipantType in a field that getTypeSelection returns. Reviewer
 * is selected by default, both on screen and in the field.
 */
package com.ibm.rdm.review.ui.dialogs;

import com.ibm.rdm.review.model.ParticipantType;
import com.ibm.rdm.review.ui.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class ReviewerTypeComposite extends Composite {

    /**
     * Starts as Reviewer to match the reviewer button that createContent selects.
     */
    private ParticipantType typeSelection = ParticipantType.Reviewer;

    public ReviewerTypeComposite(Composite parent, int style) {
        super(parent, style);
        createContent();
    }

    private void createContent() {
        GridData gd;
        Button reviewer = new Button(this, SWT.RADIO);
        reviewer.setText(Messages.AddReviewersDialog_Reviewer);
        reviewer.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                typeSelection = ParticipantType.Reviewer;
            }
        });
        Label reviewLabel = new Label(this, SWT.WRAP);
        gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        reviewLabel
                .setText(Messages.ReviewerTypeComposite_Reviewers_Description);
        // A width hint of 300 makes the label wrap at that width instead of stretching to the full
        // length of its text, and the indent of 15 sets the description off under its button.
        gd.widthHint = 300;
        gd.horizontalIndent = 15;
        reviewLabel.setLayoutData(gd);

        // Selecting a button in code does not notify its listener, which is why the field's
        // initial value is set separately.
        reviewer.setSelection(true);

        Button approver = new Button(this, SWT.RADIO);
        approver.setText(Messages.AddReviewersDialog_Approver);
        approver.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                typeSelection = ParticipantType.Approver;
            }
        });
        Label approverLabel = new Label(this, SWT.WRAP);
        gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        approverLabel
                .setText(Messages.ReviewerTypeComposite_Approvers_Description);
        gd.widthHint = 300;
        gd.horizontalIndent = 15;
        approverLabel.setLayoutData(gd);

        Button optional = new Button(this, SWT.RADIO);
        optional.setText(Messages.AddReviewersDialog_Optional_Reviewer);
        optional.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                typeSelection = ParticipantType.OptionalReviewer;
            }
        });
        Label optionalLabel = new Label(this, SWT.WRAP);
        gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        optionalLabel
                .setText(Messages.ReviewerTypeComposite_Optional_Requirement);
        gd.widthHint = 300;
        gd.horizontalIndent = 15;
        optionalLabel.setLayoutData(gd);
        
        // When the shell loses focus the composite lays itself out again; layout(true) discards
        // cached child sizes, so the wrapped labels are measured afresh.
        getShell().addListener(SWT.FocusOut, new Listener() {
            public void handleEvent(Event event) {
                layout(true);
            }
        });
    }

    /**
     * Returns the type of the radio button most recently selected, or Reviewer if none was
     * clicked.
     */
    public ParticipantType getTypeSelection() {
        return typeSelection;
    }
}
