/*
 * Shows highlight feedback on its host part for REQ_HIGHLIGHT requests: a tinted polygon on the
 * feedback layer and a row of count icons on the handle layer. showSourceFeedback hands the
 * request to updateFeedback, which creates both figures lazily through getFeedbackFigure and
 * pushes the per-kind counts into them. When no kind has a positive count, or eraseSourceFeedback
 * runs, both figures are removed and the fields set to null, so the next request builds them
 * afresh. A selection listener hides the icons while the host is the sole primary selection and
 * shows them again otherwise.
 */
package com.ibm.rdm.ui.gef.highlight;

import com.ibm.rdm.ui.gef.handles.ConnectionDecorationLocator;
import com.ibm.rdm.ui.gef.handles.ShapeDecorationLocator;
import com.ibm.rdm.ui.gef.requests.ExRequestConstants;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartListener;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.Request;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;

public class HighlightEditPolicy extends GraphicalEditPolicy {

	protected HighlightFigure feedback = null;

	/**
	 * Created together with feedback in createFeedbackFigure; both stay null until the first
	 * request with a positive count.
	 */
	protected HighlightImageContainer imgContainer = null;

	private EditPartListener selectionListener = null;

	public void activate() {
		super.activate();
		addSelectionListener();
	}

	public void deactivate() {
		removeSelectionListener();
		// Only figures that still have a parent are removed, because removing a figure that is not
		// a child of the layer throws.
		if (feedback != null && feedback.getParent() != null) {
			removeFeedback(feedback);
		}
		if (imgContainer != null && imgContainer.getParent() != null) {
			removeHighlightHandle();
		}
		super.deactivate();
	}

	/**
	 * True only when part is primary-selected and the host's viewer has exactly one selected part;
	 * a primary selection among several parts gives false.
	 */
	protected boolean isSolePrimarySelection(EditPart part) {
		if (part.getSelected() == EditPart.SELECTED_PRIMARY
				&& getHost().getViewer().getSelectedEditParts().size() == 1) {
			return true;
		} else {
			return false;
		}
	}

	private void addSelectionListener() {
		if (selectionListener == null) {
			selectionListener = new EditPartListener.Stub() {
				@Override
				public void selectedStateChanged(EditPart part) {
					if (isSolePrimarySelection(part)) {
						if (imgContainer != null
								&& imgContainer.getParent() != null) {
							// added to the handle layer
							removeHighlightHandle();
						}
					} else {
						// Re-added only when not already parented, so the icons are not added
						// twice.
						if (imgContainer != null
								&& imgContainer.getParent() == null) {
							addHighlightHandle();
						}
					}
				}
			};
		}
		getHost().addEditPartListener(selectionListener);
	}

	private void removeSelectionListener() {
		getHost().removeEditPartListener(selectionListener);
	}

	protected void updateFeedback(HighlightRequest request) {
		boolean showFeedback = false;
		for (Highlight highlight : Highlight.values()) {
			// Any kind with a count above zero turns feedback on; getHighlightInfo returns 0 for
			// kinds the request omits.
			if (request.getHighlightInfo(highlight) > 0) {
				addFeedback(getFeedbackFigure());
				if (!isSolePrimarySelection(getHost())) {
					addHighlightHandle();
				}
				showFeedback = true;
			}
		}
		if (imgContainer != null) {
			imgContainer.updateHighlightImages(request);
		}
		if (feedback != null) {
			feedback.updateHighlight(request);
		}

		// Example: a request with COMMENT set to 2 keeps the figures, while one with every count
		// at 0 removes them and drops the references.
		if (!showFeedback) {
			if (feedback != null && feedback.getParent() != null) {
				removeFeedback(feedback);
			}
			if (imgContainer != null && imgContainer.getParent() != null) {
				removeHighlightHandle();
			}
			feedback = null;
			imgContainer = null;
		}

	}

	public void eraseSourceFeedback(Request request) {
		if (ExRequestConstants.REQ_HIGHLIGHT.equals(request.getType())) {
			if (feedback != null && feedback.getParent() != null) {
				removeFeedback(feedback);
			}
			if (imgContainer != null && imgContainer.getParent() != null) {
				removeHighlightHandle();
			}
			feedback = null;
			imgContainer = null;
		}
	}

	public void showSourceFeedback(Request request) {
		if (ExRequestConstants.REQ_HIGHLIGHT.equals(request.getType())) {
			updateFeedback((HighlightRequest) request);
		}
	}

	protected IFigure getFeedbackFigure() {
		if (feedback == null) {
			createFeedbackFigure();
		}
		return feedback;
	}

	/** Override this method to create different feedback figures. */
	protected IFigure createFeedbackFigure() {

		// Builds the polygon and the icon container and picks a locator for each. Connection hosts
		// get ConnectionHighlightLocator and ConnectionDecorationLocator; any other figure gets
		// ShapePolygonFeedbackLocator and ShapeDecorationLocator. The feedback field is assigned
		// here, and getFeedbackFigure relies on that.
		feedback = new HighlightFigure(getHostFigure());
		if (getHostFigure() instanceof Connection) {
			feedback.setLocator(new ConnectionHighlightLocator(
					(Connection) getHostFigure()));
		} else {
			feedback.setLocator(new ShapePolygonFeedbackLocator(
					getHostFigure()));
		}
		// The host is cast to GraphicalEditPart, and the container reads the editor through the
		// viewer's edit domain.
		imgContainer = new HighlightImageContainer((GraphicalEditPart) getHost(), feedback);

		if (getHostFigure() instanceof Connection) {
			imgContainer.setLocator(new ConnectionDecorationLocator(
					(Connection) getHostFigure(), 4));
		} else {
			imgContainer.setLocator(new ShapeDecorationLocator(
					getHostFigure()));
		}

		if (!isSolePrimarySelection(getHost())) {
			addHighlightHandle();
		}

		addFeedback(feedback);
		return feedback;
	}

	/**
	 * Requires imgContainer to be a child of the handle layer; callers check its parent before
	 * calling.
	 */
	protected void removeHighlightHandle() {
		getLayer(LayerConstants.HANDLE_LAYER).remove(imgContainer);
	}

	protected void addHighlightHandle() {
		getLayer(LayerConstants.HANDLE_LAYER).add(imgContainer);
	}

}
