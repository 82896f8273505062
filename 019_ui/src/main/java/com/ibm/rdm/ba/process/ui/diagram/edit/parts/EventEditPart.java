/*
 * Base edit part for event nodes that swaps the event's SVG icon when the model changes. The inner
 * EventFigure builds an empty name label and the first icon from getCurrentEventSVGURL, which
 * subclasses supply along with shouldRepaint and getEventSVGURL. On a SET, ADD, REMOVE or
 * REMOVE_MANY of a feature that shouldRepaint accepts, handleNotificationEvent gets the current
 * URL. It then reuses or builds a cached image figure for that URL and puts it in the old icon's
 * place. currentEventDecoration is shared by the edit part and its figure, so colour setters reach
 * only the icon current at that moment.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import com.ibm.rdm.ba.infra.ui.figures.NodeFigure;
import com.ibm.rdm.ba.infra.ui.figures.WrapLabel;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.infra.ui.render.factory.RenderedImageFactory;
import com.ibm.rdm.ba.infra.ui.render.figures.ScalableImageFigure;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.BPMNElementItemSemanticEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.ConnectingObjectCreationGraphicalNodeEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.EventHaloEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.elementproperties.ProcessPropertiesUtil;
import com.ibm.rdm.ba.ui.diagram.edit.parts.ImageDecoration;
import com.ibm.rdm.ba.ui.diagram.figures.BAWrapLabel;
import com.ibm.rdm.ba.ui.diagram.figures.FixedSizeScalableImageFigure;
import com.ibm.rdm.ba.ui.diagram.figures.IImageElementFigure;
import com.ibm.rdm.ba.ui.diagram.figures.ImageElementNodeFigure;
import com.ibm.rdm.ba.ui.diagram.util.BAColorUtil;
import com.ibm.rdm.ui.gef.editpolicies.FragmentHoverEditPolicy;
import com.ibm.rdm.ui.gef.editpolicies.SelectionNotifierEditPolicy;

import java.net.URL;
import java.util.HashMap;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.swt.graphics.Color;

public abstract class EventEditPart extends ProcessComponentEditPart implements
		ImageDecoration {

	/**
	 * Cache of icon figures keyed by SVG URL, with an initial capacity of 3. Switching back to a
	 * trigger type seen before reuses its figure instead of rendering it again.
	 */
	private HashMap<URL, ScalableImageFigure> decorationFigures = new HashMap<URL, ScalableImageFigure>(3);
	/**
	 * Stays null until an EventFigure is constructed. handleNotificationEvent and the figure's
	 * colour setters dereference it, so they depend on createNodeShape having run first.
	 */
	private ScalableImageFigure currentEventDecoration = null;

	public ScalableImageFigure getCurrentEventDecoration() {
		return currentEventDecoration;
	}

	public EventEditPart(View view) {
		super(view);
	}
	
	@Override
	protected void createDefaultEditPolicies() {
		super.createDefaultEditPolicies();
		installEditPolicy("SemanticPolicy", new BPMNElementItemSemanticEditPolicy());
		installEditPolicy("GraphicalNodeEditPolicy", new ConnectingObjectCreationGraphicalNodeEditPolicy());
		installEditPolicy("Selection Feedback", new EventHaloEditPolicy());
		installEditPolicy("FragmentHover", new FragmentHoverEditPolicy());
		installEditPolicy("SelectionNotifier", new SelectionNotifierEditPolicy());
	}
	
	protected IFigure createNodeShape() {
		EventFigure figure = new EventFigure();
		primaryShape = figure;
		return primaryShape;
	}
	
	/**
	 * A non-static inner class: it writes the outer part's currentEventDecoration and cache and
	 * calls its URL hook, so it can only be built through an EventEditPart instance.
	 */
	public class EventFigure extends RoundedRectangle implements IImageElementFigure {
		
		private WrapLabel nameLabel;
		
		public EventFigure() {
			setOutline(false);
			setFill(false);
			
			createContents();
		}
		
		private void createContents() {
			nameLabel = new BAWrapLabel();
			nameLabel.setText("");                      //$NON-NLS-1$
			
			// The subclass hook runs during figure construction. EndEventEditPart's version falls
			// back to the default URL when the view or its element is missing.
			URL eventSVGURL = getCurrentEventSVGURL();
			currentEventDecoration = new FixedSizeScalableImageFigure(RenderedImageFactory.getInstance(eventSVGURL), true, false, true);
			currentEventDecoration.setMinimumSize(ProcessPropertiesUtil.getMinimumSize(resolveSemanticElement().eClass()));
			decorationFigures.put(eventSVGURL, currentEventDecoration);
			// The icon is added before the label so it is child 0; handleNotificationEvent inserts
			// a replacement at index 0 to keep that order.
			add(currentEventDecoration);
			add(nameLabel);
		}

		public WrapLabel getNameLabel() {
			return nameLabel;
		}
		
		@Override
		public ScalableImageFigure getImageFigure() {
			return currentEventDecoration;
		}
		
		/**
		 * @see IFigure#setForegroundColor(Color)
		 */
		@Override
		public void setForegroundColor(Color fg) {
			super.setForegroundColor(fg);
			
			// Only the icon current at the time of this call gets the darker shade; an icon
			// swapped in later keeps the colours it already had.
			currentEventDecoration.setForegroundColor(BAColorUtil.darker(fg));
		}
		
		/**
		 * There is no super call, so the rounded rectangle's own background stays as it was and
		 * only the current icon receives bg.
		 */
		public void setBackgroundColor(Color bg) {
			currentEventDecoration.setBackgroundColor(bg);
		}
	}
	
	protected NodeFigure createNodePlate() {
		return new ImageElementNodeFigure(HiMetricMapMode.INSTANCE.DPtoLP(50), HiMetricMapMode.INSTANCE.DPtoLP(70));
	}

	protected URL getDefaultEventSVGURL() {
		return ProcessPropertiesUtil.getDefaultSVG(resolveSemanticElement().eClass());
	}
    
	protected abstract URL getCurrentEventSVGURL();

    protected abstract URL getEventSVGURL(Object feature, Object newValue);
    
    protected abstract boolean shouldRepaint(Object feature);
    
	@Override
	protected void handleNotificationEvent(Notification notification) {
		// Other event types, such as UNSET or MOVE, never swap the icon, but they still reach the
		// base handler below.
		if((notification.getEventType() == Notification.SET || notification.getEventType() == Notification.ADD || notification.getEventType() == Notification.REMOVE_MANY || notification.getEventType() == Notification.REMOVE)	
				&& shouldRepaint(notification.getFeature())
				) {
			// The parent is read from the old icon so that the replacement lands in the same
			// container.
			IFigure parent = currentEventDecoration.getParent();
			
	        // A change notification carries only the added or removed element, so the icon is read
	        // from the current definition list. Subclasses may return null to leave the current icon
	        // unchanged.
	        URL eventSVGURL = getCurrentEventSVGURL();
	        if (eventSVGURL != null) {
				
				// For example, adding and then removing a message definition flips between two
				// URLs. On the second flip both figures are found here and nothing new is
				// rendered.
				ScalableImageFigure next = decorationFigures.get(eventSVGURL);
				if(next == null){
					next = new FixedSizeScalableImageFigure(RenderedImageFactory.getInstance(eventSVGURL), true, false, true);
					next.setMinimumSize(ProcessPropertiesUtil.getMinimumSize(resolveSemanticElement().eClass()));
					decorationFigures.put(eventSVGURL, next);
				}
				// Removing and then adding at index 0 puts the new icon where the old one was,
				// ahead of the name label.
				parent.remove(currentEventDecoration);
				parent.add(next,0);
				currentEventDecoration = next;
				getFigure().repaint();
	        }
		}
		
		// This runs for every notification, including those that swapped the icon, so the base
		// class still applies its own updates.
		super.handleNotificationEvent(notification);
    }

	public ScalableImageFigure getCurrentDecoration() {
		return getCurrentEventDecoration();
	}
}
