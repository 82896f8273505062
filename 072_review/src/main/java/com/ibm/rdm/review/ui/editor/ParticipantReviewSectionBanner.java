package com.ibm.rdm.review.ui.editor;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.review.model.ArtifactInfo;
import com.ibm.rdm.review.model.ArtifactResult;
import com.ibm.rdm.review.model.ArtifactStatus;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ClientSideReviewStatus;
import com.ibm.rdm.review.model.ParticipantInfo;
import com.ibm.rdm.review.model.ParticipantResult;
import com.ibm.rdm.review.model.ParticipantType;
import com.ibm.rdm.review.model.ReviewProperties;
import com.ibm.rdm.review.ui.Icons;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.ReviewUIPlugin;
import com.ibm.rdm.review.ui.ReviewUIUtil;
import com.ibm.rdm.review.ui.util.ReviewUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * The banner for the participant part of a review editor.  This is the
 * banner that provides the Done button as well as the
 * participant's state
 *
 */
public class ParticipantReviewSectionBanner extends ReviewSectionBanner {

	public ParticipantReviewSectionBanner(ReviewSection parent,
			ClientSideReview review, ResourceManager manager, boolean editable, boolean expandable) {
		super(parent, review, manager, editable, expandable);
	}

	private ParticipantResult getResult() {
		ParticipantInfo participant = ReviewUtil.getCurrentUserParticipant(getReview());
		return getReview().getParticpantResult(participant);		
	}
	
	@Override
	protected void createContents(Composite parent) {
		createParticpantsReviewSection(parent);
		createSeparator(parent);
		createYourRoleSection(parent);			
		if (needsDoneButton()) {
			createSeparator(parent);
			createDoneButton(parent);
		}
	}

	protected void createDoneButton(Composite parent) {
		
		Button button = new Button(parent, SWT.PUSH);
		button.setText(Messages.ParticipantReviewSectionBanner_Done);
		button.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				performDone();
			}			
		});	
		button.setEnabled(isEditable());
		button.setLayoutData(new RowData());		
	}

	protected void createParticpantsReviewSection(Composite parent) {		
		// --------------------------------------------------------------------
		// Start of Participants' review section		
		// --------------------------------------------------------------------
		Label image = new Label(parent, SWT.NONE);
		image.setBackground(getBackground());
		image.setImage(getResourceManager().createImage(Icons.SHOW_MY_REVIEWS));
		Label label = new Label(parent, SWT.NONE);
		label.setBackground(getBackground());
		label.setText(Messages.ParticipantReviewSectionBanner_ParticipantsReview);
		label.setFont(getBoldFont(parent.getFont()));

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setBackground(getBackground());
		RowLayout layout = new RowLayout();
		layout.wrap = false;
		layout.marginHeight = 0;
		layout.marginLeft = 10;
		layout.marginRight = 0;
		layout.center = true;
		layout.spacing = 5; 

		composite.setLayout(layout);
		ImageDescriptor stateDesc = null;
		String stateLabel = null;
		State state = getState();
		switch (state) {
		case APPROVED:
			stateDesc = Icons.APPROVED;
			// Once done, the label says Done instead of the review's Started text while keeping
			// the state icon.
			stateLabel = isDone() ? Messages.ParticipantReviewSectionBanner_Done : ClientSideReviewStatus.Started.getDisplayText();
			break;
		case DISAPPROVED:
			stateDesc = Icons.DISAPPROVED;
			stateLabel = isDone() ? Messages.ParticipantReviewSectionBanner_Done : ClientSideReviewStatus.Started.getDisplayText();
			break;
		case NOT_STARTED:
			stateDesc = Icons.NOT_STARTED;
			stateLabel = Messages.Not_Started;
			break;
		case REVIEWED:
			stateDesc = Icons.REVIEWED;
			stateLabel = isDone() ? Messages.ParticipantReviewSectionBanner_Done : ClientSideReviewStatus.Started.getDisplayText();
			break;
		case STARTED:
			stateDesc = Icons.STARTED_STATE;
			stateLabel = ClientSideReviewStatus.Started.getDisplayText();
			break;
		}

		Label im = new Label(composite, SWT.NONE);
		im.setBackground(getBackground());
		im.setImage(getResourceManager().createImage(stateDesc));
		label = new Label(composite, SWT.NONE);
		label.setBackground(getBackground());
		label.setText(stateLabel);			

		// The progress bar only appears while the participant has begun and is not yet done.
		if (!State.NOT_STARTED.equals(state) && !isDone()) {
			IndividualProgressComposite pcomp = new IndividualProgressComposite(composite, getResourceManager(),  getReview(), ReviewUtil.getCurrentUserParticipant(getReview()));
			String displayLabel = pcomp.getDisplayLabel();
			GC gc = new GC(pcomp.getDisplay());
			int width = gc.textExtent(displayLabel).x;
			gc.dispose();
			// The bar is sized at twice the width of its label text, with a fixed height of 18
			// pixels, so the filled part has room beside the text.
			width *= 2;
			RowData rd = new RowData(width, 18);
			pcomp.setLayoutData(rd);
		}
	}
	
	private boolean isDone() {
		ClientSideReview review = getReview();
		ParticipantInfo participant = ReviewUtil.getCurrentUserParticipant(review);
		ParticipantResult p = review.getParticpantResult(participant);
		return p == null ? false : p.isDone();
	}

	protected void createYourRoleSection(Composite parent) {
		// --------------------------------------------------------------------
		// Start of Your Role section
		// --------------------------------------------------------------------
		ParticipantInfo participant = ReviewUtil.getCurrentUserParticipant(getReview());
		ReviewUIUtil.INSTANCE.createYourRoleSection(parent, participant, getBackground(), getResourceManager());	
	}

	/**
	 * Asks the user if they would like to continue and mark their results
	 * as done even though they left some artifacts not started or in progress,
	 * in which case those artifacts are marked as abstained.
	 * 
	 * If we return true, then the user has decided to continue and mark
	 * the participants results as done.
	 * 
	 * If we return false, then the user has decided to not leave the results
	 * as done.
	 * 
	 * @param result Participants results
	 * @return indication if the user decided to mark as done
	 */
	private boolean doContinueAndMarkAsAbstain(ParticipantResult result) {
		List<ArtifactInfo> needingResults = getNonReviewedArtifacts();
		if (needingResults.size() > 0) {
			
			boolean updateWithAbstained = MessageDialog.openConfirm(
					ReviewUIPlugin.getActiveShell(),
					Messages.ParticipantReviewSectionBanner_Done_Confirmation_Shell_Title,
					Messages.ParticipantReviewSectionBanner_Mark_As_Done_And_As_Abstained);
			if (!updateWithAbstained) {
				MessageDialog
						.openInformation(
								ReviewUIPlugin.getActiveShell(),
								Messages.ParticipantReviewSectionBanner_Not_Done_Shell_Title,
								Messages.ParticipantReviewSectionBanner_Not_Done_Shell_Message);
				return false;
			}
			
			setResultsToAbstained(needingResults, result);
		} else {
		
			boolean doContinue = MessageDialog.openConfirm(
					ReviewUIPlugin.getActiveShell(),
					Messages.ParticipantReviewSectionBanner_Done_Confirmation_Shell_Title,
					Messages.ParticipantReviewSectionBanner_Done_Confirmation_Shell_Message);
			
			if (!doContinue) {
				MessageDialog
						.openInformation(
								ReviewUIPlugin.getActiveShell(),
								Messages.ParticipantReviewSectionBanner_Not_Done_Shell_Title,
								Messages.ParticipantReviewSectionBanner_Not_Done_Shell_Message);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns a list of artifacts that have no result yet or whose result
	 * is still not started or in progress.
	 * @return list of artifacts still needing results
	 */
	private List<ArtifactInfo> getNonReviewedArtifacts() {
		List<ArtifactInfo> needingResults = new ArrayList<ArtifactInfo>();
		
		if (getResult() != null) {
			List<ArtifactInfo> artifacts = getReview().getReviewInfo().getArtifacts();
			for (ArtifactInfo artifact : artifacts) {
				ArtifactResult aResult = getResult().getResultForArtifact(artifact);
				// An artifact still needs a result when it has none or its status is InProgress or
				// NotStarted; any other status, including Abstained, counts as reviewed.
				if (!(aResult != null && aResult.getStatus() != ArtifactStatus.InProgress && aResult.getStatus() != ArtifactStatus.NotStarted)) {
					needingResults.add(artifact);
				}
			}
		} else {
			needingResults.addAll(getReview().getReviewInfo().getArtifacts());
		}
		return needingResults;
	}
	
 
	protected State getState() {
		ClientSideReview review = getReview();
		ParticipantInfo participant = ReviewUtil.getCurrentUserParticipant(review);
		ParticipantResult p = review.getParticpantResult(participant);
		if (p == null) {
			return State.NOT_STARTED;
		}
		List<ArtifactResult> allResults = p.getArtifactResults();
		// Fewer results than artifacts means some artifacts were never touched, so the participant
		// counts as started without looking at the statuses.
		if (allResults.size() < review.getReviewInfo().getArtifacts().size()) {
			return State.STARTED;
		}
		int numNotStarted = 0;
		// A single Disapproved result wins over everything else, and an InProgress one seen first
		// returns STARTED, so the order of the results decides between those two.
		for (ArtifactResult aResult : allResults) {
			if (aResult.getStatus() == ArtifactStatus.Disapproved) {
				return State.DISAPPROVED;
			}
			if (aResult.getStatus() == ArtifactStatus.InProgress) {
				return State.STARTED;
			}
			if (aResult.getStatus() == ArtifactStatus.NotStarted) {
				numNotStarted++;
			}
		}
		// With no NotStarted or InProgress results the role decides the outcome: only an Approver
		// is APPROVED, any other type is REVIEWED.
		if (numNotStarted == 0) {
			if (participant.getType() == ParticipantType.Approver) {
				return State.APPROVED;
			} else {
				return State.REVIEWED;
			}
		}
		// Every result NotStarted is treated as not started at all, even though a result object
		// exists.
		if (numNotStarted == allResults.size()) {
			return State.NOT_STARTED;
		}
		return State.STARTED;
	}
	
	
	private enum State {
		APPROVED,
		DISAPPROVED,
		NOT_STARTED,
		REVIEWED,
		STARTED
	}

	/**
	 * Determines if the banner should be showing a done button.
	 * 
	 * If the banner is in the collapsed position then we don't
	 * want to show the button.  Also if the
	 * participant has marked as done then we don't want to allow
	 * the user to click on it again.
	 * 
	 * Lastly if the review is not in the started state we don't want
	 * to allow them to be done either.
	 * 
	 * @return indication if we should show done or not
	 */
	private boolean needsDoneButton() {
		ParticipantResult result = getResult();
		// The button is hidden when collapsed, after this participant is already done, or while
		// the review is not Started, which prevents a second Done.
		if (!isExpanded() || (result != null && result.isDone()) || getReview().getStatus() != ClientSideReviewStatus.Started) {
			return false;
		}
		
		return true;
	}
	
	private IRunnableWithProgress doneRunnable = new IRunnableWithProgress(){
		
		public void run(IProgressMonitor monitor) throws InvocationTargetException,
				InterruptedException {
			
			// Three units of work: fetching results, saving, and reloading.
			monitor.beginTask(com.ibm.rdm.emf.Messages.CommonURIHandlerImpl_Saving_Resource_Job_Text, 3);

			monitor.setTaskName(com.ibm.rdm.review.ui.Messages.OverrideArtifactStatusOperation_Fetching_Latest);
			// Results are reloaded before the check so the non-reviewed list and the done flag
			// work on the latest server data.
			getReview().loadResults();

			monitor.worked(1);

			// Cancelling after the fetch leaves everything unchanged; nothing has been saved yet.
			if (monitor.isCanceled()) {
				return;
			}

			ParticipantResult result = getResult();
			// A participant with no results yet gets a new result added to the review, so done can
			// still be saved for them.
			if (result == null) {
				result = new ParticipantResult(getReview(), ReviewUtil.getCurrentUserParticipant(getReview()));
				getReview().getParticipantResults().add(result);
			}
			monitor.setTaskName(Messages.SetDoneOperation_Setting_Results_To_Done);
			// The dialogs run inside the runnable; this works because performDone runs it on the
			// UI thread.
			if (doContinueAndMarkAsAbstain(result)) {
				result.setDone(true);
				try {
					result.save();
					monitor.worked(1);
					// Notifications are held back during the reload and RESULTS_DONE is sent once
					// afterwards, which triggers a single refresh of this banner.
					getReview().disableNotifications();
					monitor.setTaskName(com.ibm.rdm.review.ui.Messages.Loading);
					getReview().reload();
					getReview().enableNotifications();
					monitor.worked(1);
				} catch (Exception e) {			
					RDMPlatform.log( "com.ibm.rdm.ui", e.getMessage(), e,
							IStatus.ERROR );			
	
					MessageDialog.openError(ReviewUIPlugin.getActiveShell(), Messages.ReviewEditor_Save_Failed, e.getMessage());
					// When the save fails the in-memory done flag is rolled back so the banner
					// does not show Done.
					result.setDone(false);
				}
				
			
				// Sent even after a failed save, so listeners refresh either way.
				getReview().notify(ReviewProperties.RESULTS_DONE);
			}
			
		}
	};

	
	@Override
	protected void notifyReviewChanged(Object feature) {
		// Only result changes affect the participant state shown here.
		if (feature == ReviewProperties.RESULTS || feature == ReviewProperties.RESULTS_DONE)
		forceRefresh();		
	}

	private void performDone() {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		ProgressMonitorDialog monitor = new ProgressMonitorDialog(shell);
		try {
			// Run in the UI thread and not cancelable; failures are reported inside the runnable,
			// so exceptions here are ignored.
			monitor.run(false, false, doneRunnable);
		} catch (InvocationTargetException e) {
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Marks the given list of artifacts as abstained.
	 * 
	 * @param artifacts the list of artifacts to mark as abstained by the user.
	 */
	private void setResultsToAbstained(List<ArtifactInfo> artifacts, ParticipantResult result) {
		
		for (ArtifactInfo artifact : artifacts) {
			ArtifactResult	aResult = result.getResultForArtifact(artifact);
			if (aResult == null) {
				aResult = new ArtifactResult(artifact, getReview());
				result.getArtifactResults().add(aResult);
			}
			aResult.setStatus(ArtifactStatus.Abstained);
		}
	}
	
	@Override
	protected void setExpanded(boolean expanded) {
		super.setExpanded(expanded);
		// The banner content depends on the expanded state, for example the Done button, so it is
		// rebuilt.
		forceRefresh();
	}
}
