package com.ibm.rdm.ui.explorer.editparts;

import com.ibm.rdm.commenting.model.Comment;
import com.ibm.rdm.repository.client.query.RecentActivityUtil;
import com.ibm.rdm.ui.explorer.figures.CommentFromExternalFigure;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * EditPart for CommentFromExternalFigure.
 * 
 */
public class CommentFromExternalEditPart extends AbstractGraphicalEditPart {

	/** comment item. **/
	private Comment comment;
	
	/** figure. **/
	private CommentFromExternalFigure commentFromExternalFigure;
	
	/** external resource where the comment belongs to. **/
	private RecentActivityUtil.ResourceEntry commentResourceEntry;
	
	/** determine if we should show the artifact name. **/
	private boolean showArtifact = true;

	/**
	 * Constructor.
	 * 
	 * @param comment Comment model object.
	 * @param commentResourceEntry Resource entry for the comment model.
	 */
	public CommentFromExternalEditPart(Comment comment, RecentActivityUtil.ResourceEntry commentResourceEntry) {
		this.comment = comment;
		this.commentResourceEntry = commentResourceEntry;
	}

	/**
	 * @see org.eclipse.gef.GraphicalEditPart#createFigure().
	 */
	protected IFigure createFigure() {
		
		// showArtifact is read only here. setShowArtifact must therefore be called before the
		// figure is first created.
		commentFromExternalFigure = new CommentFromExternalFigure(comment, commentResourceEntry, getViewer(), this.showArtifact);
		return commentFromExternalFigure;
	}

	/**
	 * No edit policies. Requests go straight to the figure through performRequest.
	 */
	protected void createEditPolicies() {
	}

	/**
	 * Fetch deferred properties.
	 */
	public void fetchDefferedProperties() {
		getFigure(); // this will force the creation of the figure 
	}
	
	/**
	 * Set this editpart as selected.
	 * 
	 * @param value 
	 *            the type of selection
	 */
	public void setSelected(int value) {
		// Set selection focus on the figure.
		commentFromExternalFigure.setSelected(value != EditPart.SELECTED_NONE);
	}
	
	/**
	 * Pass the request to the delegation figure performRequest for 
	 * processing.
	 */
	public void performRequest(Request req) {
		// The figure field is set only by createFigure. This method and setSelected need getFigure
		// or fetchDefferedProperties to have run first.
		commentFromExternalFigure.performRequest(req);
	}
	
	/**
	 * @param showArtifact whether the artifact name is shown
	 */
	public void setShowArtifact(boolean showArtifact) {
		this.showArtifact = showArtifact;
	}

}
