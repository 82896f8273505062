/*
 * Draws the manage section's banner row: the overall icon and label, a separator, the status icon
 * and text, and for a managing user on an open section the buttons for the status's next steps.
 * Each button runs an ActionDelegate; the state-changing buttons hand an operation to
 * runOperation, which runs it under a progress dialog and logs a failure. A STATUS change or
 * expanding and collapsing the section calls forceRefresh, since both the status and the expanded
 * state decide which buttons exist.
 */
package com.ibm.rdm.review.ui.editor;

import com.ibm.rdm.collection.ui.actions.CreateCollectionFromReviewAction;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ClientSideReviewStatus;
import com.ibm.rdm.review.model.ReviewProperties;
import com.ibm.rdm.review.ui.Icons;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.ReviewUIPlugin;
import com.ibm.rdm.review.ui.editor.banner.FinalizeReviewOperation;
import com.ibm.rdm.review.ui.editor.banner.PauseReviewOperation;
import com.ibm.rdm.review.ui.editor.banner.StartReviewOperation;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Banner of the manage section: the overall review state and, for a user who may manage the
 * review, the action that moves it on (start a draft, pause a started review, continue or
 * finalize a paused or reviewed one, create a collection from a finalized one).
 */
public class ManageReviewSectionBanner extends ReviewSectionBanner {

	/**
	 * The editable flag is what ManageReviewSection passes: the current user's manage permission.
	 */
	public ManageReviewSectionBanner(ReviewSection parent, ClientSideReview review,
			ResourceManager manager, boolean editable, boolean expandable) {
		super(parent, review, manager, editable, expandable);
	}

	@Override
	protected void createContents(Composite parent) {
		Label image = new Label(parent, SWT.NONE);
		image.setBackground(getBackground());
		image.setImage(getResourceManager().createImage(Icons.OVERALL));
		Label label = new Label(parent, SWT.NONE);
		label.setBackground(getBackground());
		label.setText(Messages.ManageReviewSectionBanner_OverallReview);
		label.setFont(getBoldFont(parent.getFont()));

		createSeparator(parent);
		ClientSideReviewStatus status = getReview().getStatus();
		Label statusImage = new Label(parent, SWT.NONE);
		statusImage.setBackground(getBackground());
		statusImage.setImage(getResourceManager().createImage(Icons.getIconForState(status)));
		Label statusLabel = new Label(parent, SWT.NONE);
		statusLabel.setBackground(getBackground());
		// Complete is shown with the Reviewed text rather than its own display text.
		statusLabel.setText(status == ClientSideReviewStatus.Complete ? Messages.ManageReviewSectionBanner_Reviewed : status.getDisplayText());

		// Like the participant's Done button, the actions show only on the open section.
		if (isEditable() && (isExpanded() || !isExpandable()))
			createActionButtons(parent, status);
	}

	private void createActionButtons(Composite parent, ClientSideReviewStatus status) {
		// Paused and Complete share the continue and finalize buttons; a status with no case gets
		// no buttons.
		switch (status) {
		case Draft:
			createSeparator(parent);
			createButton(parent, Messages.ManageReviewSectionBanner_Start_Review, Icons.START_REVIEW, new ActionDelegate() {
				public void performAction() {
					// false starts the review for the first time; the continue button passes true.
					runOperation(getStartReviewOperation(false));
				}
			});
			break;
		case Started:
			createSeparator(parent);
			createButton(parent, Messages.ManageReviewSectionBanner_Pause_Review, Icons.PAUSE, new ActionDelegate() {
				public void performAction() {
					runOperation(new PauseReviewOperation(getReview()));
				}
			});
			break;
		case Paused:
		case Complete:
			createSeparator(parent);
			createButton(parent, Messages.ManageReviewSectionBanner_Coninute_Review, Icons.START_REVIEW, new ActionDelegate() {
				public void performAction() {
					runOperation(getStartReviewOperation(true));
				}
			});
			createButton(parent, Messages.ManageReviewSectionBanner_Finalize_Review, Icons.FINALIZED, new ActionDelegate() {
				public void performAction() {
					// Finalizing runs only after the user confirms; answering no leaves the review
					// as it is.
					if (MessageDialog.openQuestion(ReviewUIPlugin.getActiveShell(), Messages.ManageReviewSectionBanner_Confirm_Finalize_Title,
							Messages.ManageReviewSectionBanner_Confirm_Finalize_Question))
						runOperation(new FinalizeReviewOperation(getReview()));
				}
			});
			break;
		case Finalized:
			createSeparator(parent);
			// With a null image createButton sets text only.
			createButton(parent, Messages.ManageReviewSectionBanner_Create_Collection, null, new ActionDelegate() {
				public void performAction() {
					new CreateCollectionFromReviewAction(getEditor()).run();
				}
			});
			break;
		}
	}

	private Button createButton(Composite parent, String text, ImageDescriptor image, final ActionDelegate action) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		if (image != null)
			button.setImage(getResourceManager().createImage(image));
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				action.performAction();
			}
		});
		button.setLayoutData(new RowData());
		return button;
	}

	/**
	 * The operation that starts the review, or continues it when restart is set.
	 */
	protected StartReviewOperation getStartReviewOperation(boolean restart) {
		return new StartReviewOperation(getEditor(), getReview(), restart);
	}

	protected ReviewEditor getEditor() {
		return ((ReviewSection) getParent()).getEditor();
	}

	/**
	 * Runs on the UI thread, as the operations save through the editor and ask the user.
	 */
	private void runOperation(IRunnableWithProgress operation) {
		try {
			// Not forked and not cancellable; a failure is only logged, with no dialog shown to
			// the user.
			new ProgressMonitorDialog(ReviewUIPlugin.getActiveShell()).run(false, false, operation);
		} catch (InvocationTargetException e) {
			RDMPlatform.log(ReviewUIPlugin.getPluginId(), e.getMessage(), e.getCause(), IStatus.ERROR);
		} catch (InterruptedException e) {
			// not cancelable
		}
	}

	@Override
	protected void notifyReviewChanged(Object feature) {
		// Only a status change alters this banner; every other property is ignored.
		if (feature == ReviewProperties.STATUS)
			forceRefresh();
	}

	@Override
	protected void setExpanded(boolean expanded) {
		super.setExpanded(expanded);
		// The action buttons depend on the expanded state.
		forceRefresh();
	}
}
