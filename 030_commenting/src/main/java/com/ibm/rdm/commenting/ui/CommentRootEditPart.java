package com.ibm.rdm.commenting.ui;

import com.ibm.rdm.commenting.model.Comment;
import com.ibm.rdm.draw2d.PatchedToolbarLayout;

import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.jface.resource.ResourceManager;

/**
 * Edit part of a comment that starts a thread. Its children are the parts of all replies in the
 * thread that pass the filter, in thread order (each reply before its own replies); they are shown
 * below the comment while the thread is expanded.
 */
public class CommentRootEditPart extends CommentEditPart {

	private CommentFigure commentFigure;
	private IFigure repliesFigure;
	/**
	 * A thread starts closed. createFigure reads this flag, so a newly created figure matches the
	 * current state.
	 */
	private boolean isExpanded = false;

	public CommentRootEditPart(Comment comment, String resourceUrl, ResourceManager imageManager) {
		super(comment, resourceUrl, imageManager);
	}

	@Override
	protected IFigure createFigure() {
		Figure thread = new Figure();
		PatchedToolbarLayout layout = new PatchedToolbarLayout();
		layout.setVertical(true);
		layout.setSpacing(0);
		layout.setStretchMinorAxis(true);
		thread.setLayoutManager(layout);

		// The figure is kept in a field so getCommentFigure can return it rather than the whole
		// thread figure.
		commentFigure = new CommentFigure(getModel(), resourceUrl, imageManager, getViewer().getControl(), getViewer());
		thread.add(commentFigure);

		repliesFigure = new Figure();
		PatchedToolbarLayout repliesLayout = new PatchedToolbarLayout();
		repliesLayout.setVertical(true);
		repliesLayout.setSpacing(0);
		repliesLayout.setStretchMinorAxis(true);
		repliesFigure.setLayoutManager(repliesLayout);
		repliesFigure.setVisible(isExpanded);
		thread.add(repliesFigure);
		return thread;
	}

	@Override
	public CommentFigure getCommentFigure() {
		// getFigure() creates the figures on first use, so the field is set before it is returned.
		getFigure();
		return commentFigure;
	}

	@Override
	public IFigure getContentPane() {
		// The replies figure is the content pane, so the figures of the reply parts go below the
		// comment and are hidden with the thread.
		getFigure();
		return repliesFigure;
	}

	@Override
	protected List<Comment> getModelChildren() {
		// This returns every filtered reply in the thread as one flat list, not only the direct
		// replies.
		return getModel().getAllFilteredReplies();
	}

	@Override
	public void refresh() {
		// super.refresh() adds and removes reply parts to match the model. The loop below
		// refreshes the reply parts that are kept.
		super.refresh();
		// Kept reply parts show the current state of their comments too.
		for (Object child : getChildren()) {
			((CommentEditPart) child).refresh();
		}
	}

	public boolean isExpanded() {
		return isExpanded;
	}

	/**
	 * Shows the replies.
	 */
	public void expand() {
		// Expanding twice does nothing.
		if (isExpanded)
			return;
		isExpanded = true;
		getContentPane().setVisible(true);
	}

	/**
	 * Hides the replies.
	 */
	public void collapse() {
		if (!isExpanded)
			return;
		isExpanded = false;
		getContentPane().setVisible(false);
	}

	/**
	 * Opening (double-clicking) the comment shows or hides its replies.
	 */
	@Override
	public void performRequest(Request request) {
		// Any other request is ignored.
		if (RequestConstants.REQ_OPEN.equals(request.getType())) {
			if (isExpanded)
				collapse();
			else
				expand();
		}
	}
}
