/*
 * Builds the participant section's body: the read-only due date and instructions, then a
 * single-selection table of the review's artifacts. The table's third column shows the current
 * user's status for each artifact. That status comes from the results the review already holds,
 * looked up through ReviewUtil with loading off. Double-clicking a row opens the artifact with the
 * review query appended. Review change notifications about artifacts or results refresh the table,
 * so the status column follows results recorded elsewhere.
 */
package com.ibm.rdm.review.ui.editor;

import com.ibm.rdm.review.model.ArtifactInfo;
import com.ibm.rdm.review.model.ArtifactResult;
import com.ibm.rdm.review.model.ArtifactStatus;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ParticipantInfo;
import com.ibm.rdm.review.model.ReviewProperties;
import com.ibm.rdm.review.ui.Icons;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.util.ReviewUtil;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Content of the participant section: due date and instructions (read only), and the artifacts
 * to review with the current user's result for each. Opening an artifact shows it in the review,
 * where its banner records the result.
 */
public class ParticipantReviewComposite extends ReviewComposite {

	private TableViewer artifactsViewer;

	public ParticipantReviewComposite(Composite parent, ClientSideReview review, boolean editable, ResourceManager resourceManager) {
		super(parent, review, editable, resourceManager);
	}

	@Override
	protected void createContentAreas(Composite parent) {
		createDueDateArea(parent);
		// the due date has no calendar button here: fill the third column
		getToolkit().createLabel(parent, "", SWT.NONE); //$NON-NLS-1$
		createInstructionsArea(parent);

		Label label = getToolkit().createLabel(parent, Messages.ParticpantReviewComposite_Artifacts_to_Review, SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, getNumberColumns(), 1));
		Label help = getToolkit().createLabel(parent, Messages.ParticipantReviewComposite_Table_Help_Text, SWT.WRAP);
		help.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false, getNumberColumns(), 1));

		// Column order matters: index 2 is the status column, which the label provider below
		// replaces.
		String[] columns = { Messages.ReviewDetail_Artifact, Messages.ParticpantReviewComposite_Version, Messages.ReviewDetail_Status };
		// SWT.SINGLE limits selection to one row, so the double-click handler reads only the first
		// element.
		artifactsViewer = createTable(parent, columns, SWT.SINGLE, getNumberColumns(), 150);
		artifactsViewer.setLabelProvider(new ManageReviewArtifactLabelProvider(getReview(), artifactsViewer.getTable(), getResourceManager()) {
			@Override
			public void update(ViewerCell cell) {
				// Artifact and version (columns 0 and 1) keep the base provider's text and image.
				if (cell.getColumnIndex() != 2) {
					super.update(cell);
					return;
				}
				// The cell element is an ArtifactInfo because the viewer input is the review's
				// artifact list.
				ArtifactStatus status = getStatus((ArtifactInfo) cell.getElement());
				cell.setText(status.getDisplayText());
				cell.setImage(getResourceManager().createImage(Icons.getIconForStatus(status)));
			}
		});
		// refresh() in notifyReviewChanged re-reads this same list, so newly added artifacts
		// appear without setting the input again.
		artifactsViewer.setInput(getReview().getReviewInfo().getArtifacts());
		artifactsViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				ArtifactInfo artifact = (ArtifactInfo) ((IStructuredSelection) event.getSelection()).getFirstElement();
				// A double-click that leaves no selection gives a null first element, and then
				// nothing opens.
				if (artifact != null)
					EditorInputHelper.openEditor(URI.createURI(ReviewUtil.appendReviewQuery(artifact.getURI(), getReview())));
			}
		});
	}

	/**
	 * The current user's result for the artifact; Not Started until they give one.
	 */
	private ArtifactStatus getStatus(ArtifactInfo artifact) {
		// A null participant (the user takes no part) makes the result lookup return null.
		ParticipantInfo participant = ReviewUtil.getCurrentUserParticipant(getReview());
		ArtifactResult result = ReviewUtil.getArtifactResultForParticipant(getReview(), participant, artifact, false);
		// A missing result and a result without a status both show as Not Started.
		return result == null || result.getStatus() == null ? ArtifactStatus.NotStarted : result.getStatus();
	}

	/**
	 * Participants read the due date and instructions; the manage section changes them.
	 */
	@Override
	protected boolean refreshEditable() {
		return false;
	}

	@Override
	public void notifyReviewChanged(Object property) {
		super.notifyReviewChanged(property);
		// The check is skipped once the composite is disposed, since the table goes with it; other
		// properties are left to the superclass.
		if (!isDisposed() && (property == ReviewProperties.ARTIFACTS || property == ReviewProperties.RESULTS || property == ReviewProperties.RESULTS_DONE))
			artifactsViewer.refresh();
	}
}
