package com.ibm.rdm.linking.actions;

import com.ibm.rdm.base.Element;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.handles.HandleBounds;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

/**
 * Ties a popup decoration to one graphical edit part, which is fixed at construction and cannot be
 * replaced.
 */
public abstract class DecorationTargetHelper {

	private GraphicalEditPart part;

	public DecorationTargetHelper(GraphicalEditPart editPart) {
		this.part = editPart;
	}

	/**
	 * @return the semantic element adapted from the edit part, or null if the
	 *         part has no model.
	 */
	public Element getElementToEdit() {
		Object model = part.getModel();
		if (model == null) {
			return null;
		}
		// Returns null as well when the part cannot adapt to Element.
		return part.getAdapter(Element.class);
	}

	/**
	 * @return the object to edit
	 */
	public Object getObjectToEdit() {
		Object model = part.getModel();
		if (model == null) {
			return null;
		}
		return model;
	}

	/**
	 * Create the control 
	 */
	public abstract IInformationControl createControl(Shell parent);

	public abstract String getLabel();

	/**
	 * Gives the area of interest for this decoration.
	 * 
	 * @return the default impl returns the extent of the element's figure.
	 */
	public Rectangle getSubjectArea(Point referencePoint) {
		org.eclipse.draw2d.geometry.Rectangle rect = null;
		IFigure fig = part.getFigure();
		// Handle bounds are preferred over figure bounds when the figure provides them; the copy
		// keeps the translation from moving the figure itself.
		if (fig instanceof HandleBounds) {
			rect = ((HandleBounds) fig).getHandleBounds().getCopy();
		} else {
			rect = fig.getBounds().getCopy();
		}
		// Converted to absolute coordinates so the SWT rectangle can place a popup relative to the
		// viewer.
		fig.translateToAbsolute(rect);
		return new Rectangle(rect.x, rect.y, rect.width, rect.height);
	}
	
	
	/**
	 * Default does not accept values; subclasses return true when they handle one.
	 */
	public boolean handleValue(Object newValue) {
		return false;
	}

	public final GraphicalEditPart getPart(){
		return part;
	}

}
