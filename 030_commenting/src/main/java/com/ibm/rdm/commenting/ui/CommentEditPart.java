package com.ibm.rdm.commenting.ui;

import com.ibm.rdm.commenting.model.Comment;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.resource.ResourceManager;

/**
 * Edit part of one comment in the comments sidebar. A reply is shown by this part; a comment that
 * starts a thread is shown by a {@link CommentRootEditPart}, which holds the parts of its replies.
 */
public class CommentEditPart extends AbstractGraphicalEditPart {

	protected String resourceUrl;
	protected ResourceManager imageManager;

	/**
	 * @param comment the comment shown
	 * @param resourceUrl the URL of the commented resource
	 * @param imageManager the manager that owns the images and fonts of the figures
	 */
	public CommentEditPart(Comment comment, String resourceUrl, ResourceManager imageManager) {
		setModel(comment);
		this.resourceUrl = resourceUrl;
		this.imageManager = imageManager;
	}

	@Override
	public Comment getModel() {
		// The cast holds because the constructor always sets a Comment as the model.
		return (Comment) super.getModel();
	}

	@Override
	protected IFigure createFigure() {
		// The part must already be in a viewer, since the figure takes the viewer's control and
		// the viewer itself.
		return new CommentFigure(getModel(), resourceUrl, imageManager, getViewer().getControl(), getViewer());
	}

	/**
	 * The figure that shows the comment itself (byline, subject and text).
	 */
	public CommentFigure getCommentFigure() {
		return (CommentFigure) getFigure();
	}

	/**
	 * There are no edit policies: the part only shows and selects its comment.
	 */
	@Override
	protected void createEditPolicies() {
	}

	@Override
	protected void refreshVisuals() {
		getCommentFigure().refresh(getModel(), resourceUrl);
	}

	@Override
	public void setSelected(int value) {
		super.setSelected(value);
		// Both primary and plain selection highlight the figure; only SELECTED_NONE clears it.
		getCommentFigure().setSelected(value != EditPart.SELECTED_NONE);
	}

	/**
	 * The part of the group the comment is shown in, or null when the comments are not grouped.
	 */
	public CommentGroupEditPart getGroupEditPart() {
		EditPart part = getParent();
		// The walk starts at the parent and gives null when no ancestor is a group part.
		while (part != null && !(part instanceof CommentGroupEditPart)) {
			part = part.getParent();
		}
		return (CommentGroupEditPart) part;
	}

	/**
	 * The part of the comment that starts the thread: this part for a root comment, else the root
	 * part that holds this reply.
	 */
	public CommentRootEditPart getRootCommentEditPart() {
		// The walk starts at this part, so a root part returns itself. It gives null when no root
		// part is found.
		EditPart part = this;
		while (part != null && !(part instanceof CommentRootEditPart)) {
			part = part.getParent();
		}
		return (CommentRootEditPart) part;
	}
}
