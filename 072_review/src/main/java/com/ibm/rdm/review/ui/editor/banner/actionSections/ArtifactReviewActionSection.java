/*
 * Provides the shared behaviour of per-artifact action sections: it keeps the artifact, the user
 * and that user's earlier result, and it turns each status button into one flow. A click asks for
 * a comment in a CreateReviewCommentDialog, writes the chosen status through ReviewUtil, then
 * closes the active editor and opens the review again. The constructor calls createContents
 * itself, so a subclass's doCreateContents runs during construction, after these fields are set,
 * and builds its buttons through createButton.
 */
package com.ibm.rdm.review.ui.editor.banner.actionSections;

import com.ibm.rdm.commenting.model.Comment;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.review.model.ArtifactInfo;
import com.ibm.rdm.review.model.ArtifactResult;
import com.ibm.rdm.review.model.ArtifactStatus;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ParticipantInfo;
import com.ibm.rdm.review.model.ParticipantResult;
import com.ibm.rdm.review.ui.dialogs.CommentDialogInfo;
import com.ibm.rdm.review.ui.dialogs.CreateReviewCommentDialog;
import com.ibm.rdm.review.ui.util.ReviewUtil;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public abstract class ArtifactReviewActionSection extends ReviewActionSection {

	/**
	 * The single artifact that every status change from this section applies to.
	 */
	private ArtifactInfo artifact;
	private RepositoryUtil.RepositoryUser reviewer;
	/**
	 * The user's existing result for this artifact, or null when there is none; it is read only to
	 * disable the button for the status already given.
	 */
	private ArtifactResult originalResult;
	
	public ArtifactReviewActionSection(Composite parent, int style, ClientSideReview review, ArtifactInfo artifact, RepositoryUtil.RepositoryUser user, ArtifactResult artifactResult, ResourceManager resourceManager) {
		super(parent, style, review, resourceManager);
		reviewer = user;
		this.artifact = artifact;
		this.originalResult = artifactResult;
		// Called last because the subclasses' doCreateContents reads review, originalResult and
		// isDone, which need the fields assigned above.
		createContents();
	}
	
	/**
	 * True only when the current user's participant result exists and is marked done; a null
	 * result counts as not done, which leaves the buttons available.
	 */
	protected boolean isDone() {
		ParticipantInfo participant = ReviewUtil.getCurrentUserParticipant(review);
		ParticipantResult result = ReviewUtil.getParticpantResult(review, participant, false);
		if (result != null && result.isDone())
			return true;
		return false;
	}
	
	
	private void setArtifactStatus(ArtifactStatus status, CommentDialogInfo commentDialogInfo) {		
		// Puts the review name into the dialog's pattern as argument {0}; the CommentDialogInfo
		// passed in is changed in place, so each click overwrites the message left by the one
		// before.
		commentDialogInfo.implicitCommentMessage = MessageFormat.format(commentDialogInfo.implicitCommentPattern, new Object[]{review.getReviewInfo().getName()});
		// The editor that is active at click time serves as the dialog's context and is also the
		// editor closed afterwards.
		IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IEditorPart activeEditor = activePage.getActiveEditor();
		
		// One-element arrays serve as out parameters, so getComment can hand back both the comment
		// and the optional body next to its boolean result.
		Comment[] commentOut = new Comment[1];
		Body[] optionalCommentOut = new Body[1];		
		boolean proceed = getComment(activeEditor, commentOut, optionalCommentOut, commentDialogInfo);
		
		if (proceed) {
			// Runs only when the dialog was confirmed; cancelling leaves the status unchanged. The
			// status goes to a list that holds just this artifact.
			ReviewUtil.setArtifactReviewStatus(review, status, commentOut[0], optionalCommentOut[0], Arrays.asList(new ArtifactInfo[] {artifact}));

			//close the active editor and reopen the review
			activePage.closeEditor(activeEditor, false);
			// closeEditor is passed false, so the editor closes without saving; the review is then
			// opened again from its own URI.
			EditorInputHelper.openEditor(URI.createURI(review.getReviewInfo().getURI()));
		}
	}
	
	private IEditorPart getReviewEditor(URI uri) {		
		List<IEditorReference> references = EditorUtil.getEditorReferences();		
		for (IEditorReference ref : references) {
			URI editorURI = EditorUtil.getEditorInputURI(ref);
			if (uri.equals(editorURI)) {
				return ref.getEditor(true);
			}
			
		}
		return null;
	}
	
	/**
	 * Returns true only when the dialog closes with OK, and only then fills both slots; on any
	 * other result the slots keep their null values.
	 */
	private boolean getComment(IEditorPart editorPart, Comment[] commentOut, Body[] optionalCommentOut, CommentDialogInfo commentDialogueInfo) {									
		CreateReviewCommentDialog createReviewCommentDialog = new CreateReviewCommentDialog(getShell(), editorPart, review, commentDialogueInfo);
		if(createReviewCommentDialog.open() == Dialog.OK){
			Comment comment = createReviewCommentDialog.getComment();
			commentOut[0] = comment;
			optionalCommentOut[0] = createReviewCommentDialog.getOptionalComment();
			return true;
		}
		
		return false;
	}
	
	/**
	 * The final parameters are captured by the anonymous delegate, so each button keeps its own
	 * status and dialog info for later clicks.
	 */
	protected Button createButton(String text, ImageDescriptor icon, final CommentDialogInfo commentDialogInfo, final ArtifactStatus status) {						
		Button button = super.createButton(text, icon, new ActionDelegate() {
			public void performAction() {		
				setArtifactStatus(status, commentDialogInfo);
			}
		});
		
		// With no earlier result, no button is disabled here; for example, an earlier result of
		// Approved disables only the Approved button.
		if (this.originalResult != null) {
			//  the button matching the status the user currently has for this artifact is disabled
			if (originalResult.getStatus() == status) {
				button.setEnabled(false);
			}
		}
		return button;
	}
}
