package com.ibm.rdm.ba.ui.diagram.edit.policies;

import com.ibm.rdm.ba.ui.diagram.figures.HaloFigure;
import com.ibm.rdm.ba.ui.diagram.figures.HaloLocator;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.Request;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;

/**
 * Shows a halo figure around the host as target feedback and removes it
 * again when the policy is deactivated.
 */
public class BAHaloEditPolicy extends GraphicalEditPolicy {

	/**
	 * Created lazily by getHalo and cleared on deactivate, so it is recreated against the current
	 * host figure on next use.
	 */
	protected HaloFigure halo;
	protected boolean showingFeedback;

	/**
	 * Creates the halo feedback figure.
	 * 
	 * @return the newly created feedback
	 */
	protected HaloFigure createHalo() {
		HaloFigure feedback = new HaloFigure();
		// The locator ties the halo to the host figure, so the halo follows the host's bounds.
		feedback.setLocator(new HaloLocator(getHostFigure()));
		return feedback;
	}

	/**
	 * Returns <code>true</code> if this EditPolicy is currently displaying
	 * target feedback.
	 * 
	 * @see #showTargetFeedback(Request)
	 * @see #eraseTargetFeedback(Request)
	 * @return <code>true</code> if target feedback is visible
	 */
	public boolean isShowingFeedback() {
		return showingFeedback;
	}

	/**
	 * Returns the halo feedback for this EditPolicy.
	 * 
	 * @return The Halo instance
	 */
	public HaloFigure getHalo() {
		if (halo == null)
			halo = createHalo();
		return halo;
	}

	/**
	 * Sets the halo feedback for this EditPolicy to <i>h </i>.
	 * @param h
	 */
	protected void setHalo(HaloFigure h) {
		halo = h;
	}

	/**
	 * @see org.eclipse.gef.EditPolicy#eraseTargetFeedback(Request)
	 */
	public void eraseTargetFeedback(Request request) {
		if (showingFeedback) {
			removeFeedback(getHalo());
			showingFeedback = false;
		}
	}

	/**
	 * Drop, create child, connection start, connection end and selection
	 * hover requests are used to determine whether the halo needs to be shown.
	 */
	public boolean understandsRequest(Request req) {
		return ("drop".equals(req.getType()))
		    || ("create child".equals(req.getType()))
			|| ("connection start".equals(req.getType()))
			|| ("connection end".equals(req.getType()))
			|| ("selection hover".equals(req.getType()));
	}

	/**
	 * @see org.eclipse.gef.EditPolicy#showTargetFeedback(Request)
	 */
	public void showTargetFeedback(Request request) {
		// Guards against adding the same halo twice while a feedback request repeats during a
		// drag.
		if (showingFeedback || !understandsRequest(request))
			return;
		addFeedback(getHalo());
		// Invalidated after adding so the locator repositions it against the host's current
		// bounds.
		getHalo().invalidate();
		showingFeedback = true;
	}

	@Override
	public void eraseSourceFeedback(Request request) {
		// Drop source feedback also clears the halo, since a drop may end without a separate
		// target erase.
		if ("drop".equals(request.getType()))
			eraseTargetFeedback(request);
		super.eraseSourceFeedback(request);
	}

	public void deactivate() {
		
		// The field is used directly, so no new halo is created only to remove it.
		if (isShowingFeedback()) {
			removeFeedback(halo);
		}
		
		setHalo(null);
		super.deactivate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.gef.editpolicies.AbstractEditPolicy#getFeedbackLayer()
	 */
	protected IFigure getFeedbackLayer() {
        // Feedback goes on the scaled layer so the halo zooms with the diagram.
        return getLayer("Scaled Feedback Layer"); //$NON-NLS-1$
	}
}
