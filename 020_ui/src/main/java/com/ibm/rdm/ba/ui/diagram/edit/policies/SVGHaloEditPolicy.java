/*
 * Swaps a decorated shape's current decoration figure for a halo figure while the host gives
 * target feedback, and swaps it back when that feedback is erased. Halos come from the subclass's
 * createHalo and are cached per decoration figure, so each decoration gets at most one halo.
 * currentHalo keeps the last halo shown so the erase path knows which figure to take out. A drop
 * also clears the halo when source feedback is erased.
 */
package com.ibm.rdm.ba.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.render.figures.ScalableImageFigure;
import com.ibm.rdm.ba.ui.diagram.edit.parts.DecoratedElementShapeEditPart;
import com.ibm.rdm.ba.ui.diagram.edit.parts.ImageDecoration;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.Request;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;

/**
 * Create a highlighting primary shape decoration when the host's decoration shows
 * up.
 *
 */
public abstract class SVGHaloEditPolicy extends GraphicalEditPolicy {
	
	protected abstract ScalableImageFigure createHalo();
	private ScalableImageFigure currentHalo;
	
	/**
	 * Keyed by decoration figure, so showing the same decoration again reuses its halo instead of
	 * creating a new one.
	 */
	private Map<IFigure, ScalableImageFigure> halos = new HashMap<IFigure, ScalableImageFigure>();
	
	protected void showHalo(boolean show) {
		if (getHost() instanceof DecoratedElementShapeEditPart) {
			IFigure parentFigure = ((DecoratedElementShapeEditPart) getHost()).getPrimaryShape();
			IFigure currentFigure = null;
			if (getHost() instanceof ImageDecoration) {
				currentFigure = ((ImageDecoration) getHost()).getCurrentDecoration();
			}
			// With no current decoration there is nothing to swap, and both show and erase return
			// without effect.
			if (currentFigure == null) {
				return;
			}
			if (show) {
				
				currentHalo = halos.get(currentFigure);
				if (currentHalo == null) {
					currentHalo = createHalo();
					// A subclass may return null, and then nothing is cached or shown.
					if (currentHalo == null) {
						return;
					}
					halos.put(currentFigure, currentHalo);
				}
				// Colours are copied on every show, so the halo follows any colour change on the
				// decoration.
				currentHalo.setBackgroundColor(currentFigure.getBackgroundColor());
				currentHalo.setForegroundColor(currentFigure.getForegroundColor());
				
				// swap the decoration figure for its halo
				if ((parentFigure != null) && (currentFigure.getParent() == parentFigure)) {
					parentFigure.remove(currentFigure);
					// Index 0 puts the halo first in the child list, so it is painted before, and
					// beneath, its siblings, just like the decoration it replaces.
					parentFigure.add(currentHalo, 0);
				}
			} else {
				if (currentHalo != null) {
					// The parent check makes erase do nothing when the halo is not attached, so
					// repeated erase calls are harmless.
					if ((parentFigure != null) && (currentHalo.getParent() == parentFigure)) {
						parentFigure.remove(currentHalo);
						parentFigure.add(currentFigure, 0);
					}
				}
			}
		}
	}
	
	@Override
	public void eraseTargetFeedback(Request request) {
		if (getHost() instanceof DecoratedElementShapeEditPart) {
			showHalo(false);
		}
	}
	
	@Override
	public boolean understandsRequest(Request req) {
		if ("drop".equals(req.getType())
				|| "create child".equals(req.getType())
				|| "connection start".equals(req.getType())
				|| "connection end".equals(req.getType())
				|| "selection hover".equals(req.getType())) {
			return true;
		}
		return false;
	}
	
	@Override
	public void showTargetFeedback(Request request) {
		if (understandsRequest(request)) {
			showHalo(true);
		}
	}
	
	public void eraseSourceFeedback(Request request) {
		// A drop ends with source feedback being erased, so the halo is removed then as well.
		if (request.getType().equals("drop")) {
			eraseTargetFeedback(request);
		}
		super.eraseSourceFeedback(request);
	}

}
