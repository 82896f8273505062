/*
 * Lets a user force an artifact's status in a review and attach an optional comment. A read-only
 * combo lists the choices, and a listener maps the chosen index to an ArtifactStatus held in a
 * field. On OK the comment is built first, then an OverrideArtifactStatusOperation runs with the
 * review, artifact, comment and status under a progress dialog, and the dialog closes only if that
 * run succeeds. The subject, options and directed-to sections of the base comment dialog are
 * suppressed, and the window opens at the mouse cursor with a fixed height.
 */
package com.ibm.rdm.review.ui.dialogs;

import com.ibm.rdm.commenting.ui.CreateCommentDialog;
import com.ibm.rdm.review.model.ArtifactInfo;
import com.ibm.rdm.review.model.ArtifactStatus;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.ui.Messages;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

/**
 * 
 * Dialog for overriding the status for an artifact in a review
 * 
 * 
 */
public class OverrideArtifactStatusDialog extends CreateCommentDialog {

	private ClientSideReview review;
	private ArtifactInfo artifact;
	/**
	 * Starts as NotStarted to match combo index 0, which is selected before any event fires; only
	 * the combo listener changes it.
	 */
	private ArtifactStatus status;

	/**
	 * Order matters because the combo index feeds the switch below: index 0 is NotStarted, 1
	 * Approved, 2 Disapproved and 3 Abstained. Entries 1 and 2 merge two display texts through one
	 * message pattern.
	 */
	public static String[] STATUS = { 
		ArtifactStatus.NotStarted.getDisplayText(), 
		NLS.bind(Messages.OverrideArtifactStatusDialog_Review_Multi_State, ArtifactStatus.Approved.getDisplayText(), ArtifactStatus.Reviewed.getDisplayText()),
		NLS.bind(Messages.OverrideArtifactStatusDialog_Review_Multi_State, ArtifactStatus.Disapproved.getDisplayText(), ArtifactStatus.Reviewed.getDisplayText()), 
		ArtifactStatus.Abstained.getDisplayText() };
	
	public OverrideArtifactStatusDialog(Shell parent, ClientSideReview review, ArtifactInfo artifact, IEditorPart editor) {
		super(parent, null, editor);
		this.status = ArtifactStatus.NotStarted;
		this.review = review;
		this.artifact = artifact;
	}

	protected Composite createCustomContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.numColumns = 2;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Label warning = new Label(composite, SWT.WRAP);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.horizontalSpan = 2;
		warning.setLayoutData(gd);
		// The warning spans both grid columns and wraps, and it names the artifact.
		warning.setText(NLS.bind(Messages.OverrideArtifactStatusDialog_Change_State_Messag,
				this.artifact.getName()));

		// empty spacer row below the warning
		Label dummy = new Label(composite, SWT.WRAP);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.horizontalSpan = 2;
		dummy.setLayoutData(gd);

		Label changeStatusTo = new Label(composite, SWT.NONE);
		changeStatusTo.setText(Messages.OverrideArtifactStatusDialog_Chang_Status_To);

		final Combo combo = new Combo(composite, SWT.READ_ONLY);
		combo.setItems(STATUS);
		combo.select(0);
		combo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Any index outside 1 to 3, including 0, falls back to NotStarted.
				switch (combo.getSelectionIndex()) {
				case 1:
					status = ArtifactStatus.Approved;
					break;
				case 2:
					status = ArtifactStatus.Disapproved;
					break;
				case 3:
					status = ArtifactStatus.Abstained;
					break;
				case 0:
				default:
					status = ArtifactStatus.NotStarted;
				}
			}
		});

		// empty spacer row above the note
		dummy = new Label(composite, SWT.WRAP);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.horizontalSpan = 2;
		dummy.setLayoutData(gd);

		Label note = new Label(composite, SWT.WRAP);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.horizontalSpan = 2;
		note.setLayoutData(gd);
		note.setText(Messages.OverrideArtifactStatusDialog_Change_Status_NOt);
		return composite;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.OverrideArtifactStatusDialog_Override_Artifact_Result);
	}
	
	@Override
	protected int getShellStyle() {
		return super.getShellStyle() | SWT.RESIZE;
	}

	/**
	 * Runs the override on the UI thread, not cancellable; returns false on failure, and an
	 * error from the operation is shown to the user.
	 */
	private boolean applyStatus() {
		OverrideArtifactStatusOperation operation = new OverrideArtifactStatusOperation(
				review, artifact, getComment(), status);
		// The progress dialog is parented on the active workbench window's shell, while the error
		// box below uses this dialog's shell.
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getShell();
		ProgressMonitorDialog monitor = new ProgressMonitorDialog(shell);
		try {
			monitor.run(false, false, operation);
			return true;
		} catch (InvocationTargetException e) {
			// Shows the message of the wrapped cause, which is the failure thrown inside the
			// operation.
			MessageDialog.openError(getShell(),
					Messages.OverrideArtifactStatusDialog_Override_Artifact_Result,
					e.getTargetException().getLocalizedMessage());
		} catch (InterruptedException e) {
		}
		return false;
	}
	
	protected void createOptionsGroup(Composite parent) {
		// nothing for now
	}
	
	@Override
	protected void okPressed() {
		// The comment must be built before applyStatus, which reads it through getComment.
		buildComment();
		// The dialog stays open when applyStatus failed.
		if (!applyStatus()) {
			return;
		}
		super.okPressed();
	}

	protected void createSubjectGroup(Composite parent) {
		// nothing for now
	}

	protected void initializeValues() {
		// nothing for now
	}

	
	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		Rectangle bounds = getShell().getBounds();
		bounds.height = 350;
		// The width cannot shrink below the computed width, while the height has no lower bound.
		getShell().setMinimumSize(bounds.width, 0);
		// Moves the top-left corner to the cursor. For example, a cursor at (640, 480) puts the
		// shell's corner there, keeping the width from super and forcing the height to 350.
		Point pt = Display.getDefault().getCursorLocation();
		bounds.x = pt.x;
		bounds.y = pt.y;
		getShell().setBounds(bounds);
	}
	
	protected void createDirectedToGroups(Group parent) {
	}

	protected boolean hasDirectedToButtons() {
		return false;
	}

	protected String doGetTitle() {
		return Messages.ManageReviewComposite_Set_Status;
	}

	protected String getCommentGroupText() {
		return Messages.OverrideArtifactStatusDialog_Optional_Comments;
	}

	protected String getSubjectText() {
		return ""; //$NON-NLS-1$
	}

}
