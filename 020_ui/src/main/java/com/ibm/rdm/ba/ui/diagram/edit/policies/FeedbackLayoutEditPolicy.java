package com.ibm.rdm.ba.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.editparts.DiagramRootEditPart;
import com.ibm.rdm.ba.ui.CommonUIPlugin;
import com.ibm.rdm.ba.ui.diagram.edit.parts.DecoratedElementShapeEditPart;
import com.ibm.rdm.ba.ui.diagram.elementproperties.ElementPropertiesUtil;
import com.ibm.rdm.ba.ui.diagram.elementproperties.IElementProperties;
import com.ibm.rdm.core.RDMPlatform;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gmf.runtime.notation.NotationPackage;

public abstract class FeedbackLayoutEditPolicy extends AbstractXYLayoutEditPolicy {

	/**
	 * Compared by reference in wouldCollide; subclasses return this exact instance to mean no
	 * container limit.
	 */
	protected static final Rectangle NULL_BOUNDS_RESTRICTION = new Rectangle(-1, -1, -1, -1);
	/**
	 * Weak keys let names of discarded request objects be released without explicit clearing.
	 */
	Map<Object, String> cachedObjectNames = new WeakHashMap<Object, String>();
	protected IFigure previewOnDropFeedback;

	/**
	 * Create the feedback figure and add it to the feedback layer.
	 * 
	 */
	protected IFigure createPreviewOnDropFeedback(CreateRequest createRequest) {
		Object objectType = createRequest.getNewObject();
		// A null new object falls back to the view type in extended data; the name is still looked
		// up for the original object, which may be null.
		if (objectType == null)
			objectType = createRequest.getExtendedData().get(NotationPackage.Literals.VIEW__TYPE);
		String name = getCachedNameFor(createRequest.getNewObject());
		IFigure fig = null;
		if (objectType == null) {
			// something went wrong
			return null;
		}

		if (objectType instanceof EObject) {
			// Element properties are keyed by EClass, so model instances are reduced to their
			// class.
			objectType = ((EObject)objectType).eClass();
		}
		IElementProperties prop = getPropertiesUtil().getElementProperties(objectType);
		if (prop != null) {
			try {
				fig = prop.getFeedbackFigure(name, createRequest);
			} catch (RuntimeException ex) {
				RDMPlatform.log(CommonUIPlugin.getPluginId(), ex);
				// don't render or cause an NPE below
				return null;
			}
		}
		if (fig != null) {
			fig.setOpaque(false);
			addFeedback(fig);
		}
		return fig;
	}

	/**
	 * Get the feedback figure to show in preview on drop it will already have been added to the figure.
	 * 
	 */
	protected IFigure getPreviewOnDropFeedback(CreateRequest request) {
		// The preview is created once per drag and reused; erasePreviewOnDropFeedback clears it so
		// the next drag builds a new one.
		if (previewOnDropFeedback == null)
			previewOnDropFeedback = createPreviewOnDropFeedback(request);
		return previewOnDropFeedback;
	}

	protected void showPreviewOnDropFeedback(CreateRequest request) {
		if(getHost().getParent() instanceof DecoratedElementShapeEditPart){
			EditPolicy policy = ((DecoratedElementShapeEditPart)getHost().getParent()).getEditPolicy("Selection Feedback");
			if(policy != null)
				policy.showTargetFeedback(request);
		}
		IFigure feedback = getPreviewOnDropFeedback(request);
		if (feedback == null)
			return;
		// The location is copied because it is converted in place from absolute coordinates
		// through zoom and parent offsets into layout coordinates relative to the layout origin.
		Point p = request.getLocation().getCopy();
		IFigure figure = getFeedbackLayoutContainer();
		figure.translateToRelative(p);
		figure.translateFromParent(p);
		p.translate(getLayoutOrigin().getNegated());
		feedback.setLocation(p);
	}


	/**
	 * @return the IFigure which will contain the feedback display
	 */
	protected IFigure getFeedbackLayoutContainer() {
		return getLayoutContainer();
	}
	
	protected double getZoom() {
		return ((DiagramRootEditPart) getHost().getRoot()).getZoomManager().getZoom();
	}
	
	protected Point getContainerFigureTopLeft(){
		return ((GraphicalEditPart)getHost()).getFigure().getBounds().getTopLeft();
	}
	

	protected abstract Rectangle getContainerBoundsRestriction();

	/**
	 * check if the object would collide with anything upon creation
	 * @param request the creation request
	 * @return true if the new object would collide
	 */
	protected boolean wouldCollide(CreateRequest request) {
		Object constraint = getConstraintFor(request);
		Rectangle shape = new Rectangle();
		// A point constraint becomes a zero-size rectangle, so it can still be widened by the
		// element's intersection size.
		if(constraint instanceof Point){
			shape = new Rectangle((Point) constraint, new Dimension(0,0));
		}else
			shape = (Rectangle) constraint;
		Object newObjType = request.getNewObject();
		if (newObjType == null) {
			newObjType = request.getExtendedData().get(NotationPackage.Literals.VIEW__TYPE);
		} else if (newObjType instanceof EObject) {
			newObjType = ((EObject)newObjType).eClass();
		}

		if (!canCollide(newObjType)) {
			return false;
		}
		
		if(getPropertiesUtil().getElementProperties(newObjType) != null)
			shape.union(getPropertiesUtil().getElementProperties(newObjType).getIntersectionSize(getCachedNameFor(request.getNewObject()), request));
		
		

		Rectangle boundsRestriction = getContainerBoundsRestriction();
		// Any part of the shape outside the container restriction counts as a collision.
		if (boundsRestriction != NULL_BOUNDS_RESTRICTION && !boundsRestriction.contains(shape)) {
			return true;
		}
		for (EditPart child : (List<EditPart>)getHost().getChildren()) {
			if (child instanceof GraphicalEditPart) {
				Rectangle rect = ((GraphicalEditPart)child).getFigure().getBounds();
				if (rect.intersects(shape)) {
					// Overlapping a container is allowed only when the shape lies fully inside it;
					// any overlap with a non-container is a collision.
					if (isContainer(child)) {
						if (!rect.contains(shape)) {
							return true;
						}
					} else {
						return true;
					}
				}
			}
		}
		return false;

	}

	/**
	 * get the name of an object. This is separated into a separate method allow for a name to be displayed if the object does not have a name, for example a constructor can display the name of its parent
	 * @param obj the object
	 * @return the cached name
	 */
	protected String getCachedNameFor(Object obj){
		String name = cachedObjectNames .get(obj);
		// A null name is cached but then recomputed on each call, since null cannot be told apart
		// from a missing entry.
		if(name == null){
			name = getNameFor(obj);
			cachedObjectNames.put(obj, name);
		}
		return name;
	}
	/**
	 * @param edp the edit part
	 * @return if the edit part may contain the new object
	 */
	protected abstract boolean isContainer(EditPart edp);
	/**
	 * @param eClass the type of the new object
	 * @return if the object can collide with something
	 */
	protected abstract boolean canCollide(Object eClass);
	/**
	 * get the name of an object given the object
	 * @param obj the object
	 * @return the name
	 */
	protected abstract String getNameFor(Object obj);
	
	protected abstract ElementPropertiesUtil getPropertiesUtil();

	/**
	 * get the EObjects that are contained within this Class
	 * @return the contained EObjects
	 */
	protected abstract List<? extends EObject> getContainedEObjects();


	public void showTargetFeedback(Request request){
		if (RequestConstants.REQ_CREATE.equals(request.getType())) {
			CreateRequest createRequest = (CreateRequest) request;

			/*
			 * Without a size the preview is shown; with a size the preview
			 * is erased and the default feedback is shown.
			 */
			if (createRequest.getSize() == null) {
				showPreviewOnDropFeedback(createRequest);
				return;
			} else {
				erasePreviewOnDropFeedback(createRequest);
			}
		}
		super.showTargetFeedback(request);
	}
	
	public void eraseTargetFeedback(Request request){
		
		if (RequestConstants.REQ_CREATE.equals(request.getType())) {
			// The preview is erased for every create request so none is left on the layer when the
			// drag ends or leaves the host.
			erasePreviewOnDropFeedback((CreateRequest) request);
		}
		super.eraseTargetFeedback(request);
	}

	protected void erasePreviewOnDropFeedback(CreateRequest request){
		
		if(getHost().getParent() instanceof DecoratedElementShapeEditPart){
			EditPolicy policy = ((DecoratedElementShapeEditPart)getHost().getParent()).getEditPolicy("Selection Feedback");
			if(policy != null)
				policy.eraseTargetFeedback(request);
		}
		
		if (previewOnDropFeedback != null) {
			// Nulled after removal so getPreviewOnDropFeedback rebuilds the figure next time.
			removeFeedback(previewOnDropFeedback);
			previewOnDropFeedback = null;
		}
		
	}
	
}
