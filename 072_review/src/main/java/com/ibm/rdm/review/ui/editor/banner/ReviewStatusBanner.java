/*
 * Draws the strip shown above an artifact in a review: the current user's status on that artifact,
 * the actions open to them, a link to the review and a progress bar. The constructor finds the
 * repository from the review URL, the user's participant entry, and that participant's result for
 * the artifact. It then sets the background and layout before createContents builds the children,
 * which copy getBackground(). Any lookup that fails leaves its field null, which later reads as no
 * participant, no action section and a NotStarted status.
 */
package com.ibm.rdm.review.ui.editor.banner;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.review.model.ArtifactInfo;
import com.ibm.rdm.review.model.ArtifactResult;
import com.ibm.rdm.review.model.ArtifactStatus;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ClientSideReviewStatus;
import com.ibm.rdm.review.model.ParticipantInfo;
import com.ibm.rdm.review.model.ParticipantType;
import com.ibm.rdm.review.ui.ColorConstants;
import com.ibm.rdm.review.ui.Icons;
import com.ibm.rdm.review.ui.ReviewUIUtil;
import com.ibm.rdm.review.ui.editor.IndividualArtifactProgressComposite;
import com.ibm.rdm.review.ui.editor.ReviewSeparator;
import com.ibm.rdm.review.ui.editor.banner.actionSections.ArtifactApproverActionSection;
import com.ibm.rdm.review.ui.editor.banner.actionSections.ArtifactReviewerActionSection;
import com.ibm.rdm.review.ui.editor.banner.actionSections.ReviewActionSection;
import com.ibm.rdm.review.ui.util.ReviewUtil;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import org.eclipse.draw2d.Cursors;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class ReviewStatusBanner extends Composite {

	protected ClientSideReview review;
	/**
	 * Status as read when the banner was built.
	 */
	protected ClientSideReviewStatus currentState;
	/**
	 * Stays null when the state and action sections are not shown, or when the participant type
	 * has no action section.
	 */
	protected ReviewActionSection actionSection;
	
	private ResourceManager resourceManager;
	private ArtifactInfo artifact;
	private ParticipantInfo participant;
	private RepositoryUtil.RepositoryUser repoUser;
	private ArtifactResult artifactResult;
	
	public ReviewStatusBanner(Composite parent, int style, ClientSideReview review, ArtifactInfo artifact, ResourceManager resourceManager) {
		super(parent, style);
		
		this.review = review;
		currentState = review.getStatus();
		this.resourceManager = resourceManager;
		this.artifact = artifact;
		
		//Get repository info
		Repository repo = null;
		try {
			// A malformed review URI is swallowed and leaves repo null, so repoUser, participant
			// and artifactResult all stay null.
			repo = RepositoryList.getInstance().findRepositoryForResource(new URL(review.getReviewInfo().getURI()));
		} catch (MalformedURLException e) { // cannot find repo for artifact
		}
		if(repo != null) {
			repoUser = RepositoryUtil.getInstance().getUser(repo, repo.getUserId());
			
			//Get participant and artifact info for current user
			try {
				// The repository user id is URL-decoded as UTF-8 before it is matched against the
				// review's participants; an encoding failure leaves participant null.
				participant = ReviewUtil.getParticipant(URLDecoder.decode(repoUser.getUserId(), "UTF-8"), review);
			} catch (UnsupportedEncodingException e) {}
			
			if(participant != null) {
				artifactResult = ReviewUtil.getArtifactResultForParticipant(review, participant, artifact, false);
			}
		}
		
		setBackground(doGetBackGroundColor());
		
		// Zero margins and spacing let the separators and the content row stack flush against each
		// other.
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		setLayout(layout);
		
		createContents();
	}
	
	/**
	 * Called from the constructor, so an override runs before the subclass's own fields are
	 * initialised and can rely only on getResourceManager.
	 */
	protected Color doGetBackGroundColor(){
		return getResourceManager().createColor(ColorConstants.SECTION_BANNER_BG);
	}
	
	private ResourceManager getResourceManager() {
		return resourceManager;
	}

	public void createContents(){
		// The banner stacks a white separator, the content row, a second white separator and a
		// border-coloured separator, in that order.
		new ReviewSeparator(this, getResourceManager().createColor(ColorConstants.WHITE), 1);
		
		Composite composite = new Composite(this, SWT.NONE);
		composite.setBackground(getBackground());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		RowLayout rowLayout = new RowLayout();
		// A single non-wrapping row with items centred vertically, a left margin of 8 and no other
		// spacing.
		rowLayout.wrap = false;
		rowLayout.center = true;
		rowLayout.marginHeight = 0;
		rowLayout.marginWidth = 0;
		rowLayout.marginTop = 0;
		rowLayout.marginBottom = 0;
		rowLayout.marginLeft = 8;
		rowLayout.spacing = 0;
		composite.setLayout(rowLayout);
		
		// Sets the banner's own height hint to 40 while letting it fill the width of its parent's
		// grid.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.heightHint = 40;
		setLayoutData(gd);
		
		// The state and action sections appear only for a participant while the review is neither
		// Draft nor Finalized; everyone else sees just the progress section.
		if (ReviewUtil.isCurrentUserParticipant((review)) &&
		  !ClientSideReviewStatus.Draft.equals(review.getStatus()) && !ClientSideReviewStatus.Finalized.equals(review.getStatus()))
		{
			createReviewStateSection(composite);
			createSeparator(composite);
			
			//2nd part: Review Action
			actionSection = createReviewActionSection(composite);
			createSeparator(composite);
		}
		
		//3rd part: review progress
		createReviewProgressSection(composite);
		
		new ReviewSeparator(this, getResourceManager().createColor(ColorConstants.WHITE), 1);
		new ReviewSeparator(this, getResourceManager().createColor(ColorConstants.SECTION_BANNER_BORDER), 1);
	}
	
	private void createReviewProgressSection(Composite composite) {
		Label label = new Label(composite, SWT.NONE);
		label.setBackground(getBackground());
		label.setImage(resourceManager.createImage(Icons.REVIEW_EDITOR));
		Composite c = new Composite(composite, SWT.NONE);
		// Empty composites with RowData(5, 0) act as 5-wide gaps between the icon, the link and
		// the progress bar.
		c.setLayoutData(new RowData(5, 0));
		Label link = new Label(composite, SWT.NONE);
		link.setBackground(getBackground());
		link.setForeground(resourceManager.createColor(ColorConstants.BLUE_TEXT));
		link.setText(review.getReviewInfo().getName());
		
		Listener listener = new Listener(){
			// Clicking the review name opens the review itself in an editor, using its URI.
			public void handleEvent(Event event) {
				EditorInputHelper.openEditor(URI.createURI(review.getReviewInfo().getURI()));
			}
		};
		c = new Composite(composite, SWT.NONE);
		c.setLayoutData(new RowData(5, 0));
		
		link.addListener(SWT.MouseDown, listener);
		link.setCursor(Cursors.HAND);
		
		IndividualArtifactProgressComposite progressBar = new IndividualArtifactProgressComposite(composite, resourceManager, review, artifact);
		
		// Default width, with the height fixed at 18 so that the bar fits inside the 40-high
		// banner.
		progressBar.setLayoutData(new RowData(SWT.DEFAULT, 18));
	}

	private void createYourRoleSection(Composite composite) {
		Composite roleComp = new Composite(composite, SWT.NONE);
		roleComp.setBackground(getBackground());
		roleComp.setLayout(new RowLayout());
		
		ReviewUIUtil.INSTANCE.createYourRoleSection(roleComp, participant, getBackground(), resourceManager);
	}
	
	private void createReviewStateSection(Composite composite) {
		Label label = new Label(composite, SWT.NONE);
		label.setText(getArtifactStateString());
		label.setBackground(getBackground());
		label.setForeground(resourceManager.createColor(ColorConstants.BLUE_TEXT));
	}
	
	protected void createSeparator(Composite parent)
	{
		Label label = new Label(parent, SWT.NONE);
		label.setImage(getResourceManager().createImage(Icons.DIVIDER));
		label.setBackground(getBackground());
	}

	/**
	 * Approvers get the approver section, and reviewers and optional reviewers get the reviewer
	 * section. A null participant or any other type yields null, so no action controls are shown.
	 */
	protected ReviewActionSection createReviewActionSection(Composite composite) {
		if(participant == null) {
			return null;
		}
		if(ParticipantType.Approver == participant.getType()) {
			return new ArtifactApproverActionSection(composite, SWT.NONE, review, artifact, repoUser, artifactResult, resourceManager);
		}else if(ParticipantType.Reviewer == participant.getType() || ParticipantType.OptionalReviewer == participant.getType())	{
			return new ArtifactReviewerActionSection(composite, SWT.NONE, review, artifact, repoUser, artifactResult, resourceManager);
		}
		return null;
	}

	/**
	 * Without a result, as when the user is not a participant or a lookup failed, the artifact
	 * reads as NotStarted.
	 */
	private String getArtifactStateString() {
		if(artifactResult == null) {
			return ArtifactStatus.NotStarted.getDisplayText();
		}
		return artifactResult.getStatus().getDisplayText();
	}
}
