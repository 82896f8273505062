/*
 * Shows a comment on a recently updated entry, reusing the superclass figure but replacing its
 * layout with a vertical RecentCommentsToolbarLayout. That layout uses 2-pixel spacing and
 * stretches the minor axis, so each child is given the figure's full width.
 */
package com.ibm.rdm.ui.explorer.userdashboard.editparts;

import com.ibm.rdm.commenting.model.Comment;
import com.ibm.rdm.repository.client.query.RecentActivityUtil;
import com.ibm.rdm.ui.explorer.editparts.CommentFromExternalEditPart;

import org.eclipse.draw2d.IFigure;

/**
 * An edit part for a comment on a recently updated entry
 *
 */
public class RecentUserActivityEntryCommentsEditPart extends CommentFromExternalEditPart {

	public RecentUserActivityEntryCommentsEditPart(Comment comment, RecentActivityUtil.ResourceEntry relatedArtifact) {
		super(comment, relatedArtifact);
	}

	protected IFigure createFigure() {
		IFigure figure = super.createFigure();
		
		RecentCommentsToolbarLayout manager = new RecentCommentsToolbarLayout(false);// horizontal = false
		manager.setSpacing(2); 
		manager.setStretchMinorAxis(true);
		// Replaces whatever layout manager the superclass figure had set.
		figure.setLayoutManager(manager);
		
		return figure;
	}
}
