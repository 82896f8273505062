/*
 * Shows a use of a part as a label in a dashed gray box. When the widget has no text, the label
 * shows the part's name.
 */
package com.ibm.sid.ui.sketch.editparts;

import com.ibm.sid.model.parts.Reuse;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.ecore.EObject;

/**
 * A use of a part in a sketch: a dashed box named after the part (or the widget's own text).
 */
public class ReuseEditPart extends WidgetEditPart {

	public ReuseEditPart(EObject model) {
		super(model);
	}

	/**
	 * The dashed frame is drawn after the label's own painting, so it lies on top of the label.
	 */
	protected IFigure createFigure() {
		Label label = new Label() {
			protected void paintFigure(Graphics graphics) {
				super.paintFigure(graphics);
				Rectangle r = getBounds();
				graphics.setForegroundColor(ColorConstants.gray);
				graphics.setLineStyle(Graphics.LINE_DASH);
				graphics.drawRectangle(r.x, r.y, r.width - 1, r.height - 1);
			}
		};
		// The 6 pixel margin keeps the text clear of the dashed outline drawn at the bounds.
		label.setBorder(new MarginBorder(6));
		return label;
	}

	protected void setFigureText(String text) {
		Reuse reuse = (Reuse) getModel();
		// Null or empty text falls back to the part's name: text "" with a part named Header shows
		// Header. With no part, the empty text is kept.
		if ((text == null || text.length() == 0) && reuse.getPart() != null)
			text = reuse.getPart().getName();
		super.setFigureText(text);
	}
}
