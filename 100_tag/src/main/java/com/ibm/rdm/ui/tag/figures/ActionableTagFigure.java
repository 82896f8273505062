/*
 * A tag figure that draws hover and selection feedback behind its label text.
 */
package com.ibm.rdm.ui.tag.figures;

import com.ibm.rdm.tag.Tag;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Color;

public class ActionableTagFigure extends TagFigure {

	/**
	 * Both state flags repaint when changed, so paintFigure always reflects the latest mouse and
	 * selection state.
	 */
	protected boolean selected = false;

	protected boolean mouseOver = false;

	protected final static Color CLR_BACKGROUND = new Color(null, 255, 255,
			255);
	public final static Color CLR_HOVER = ColorConstants.orange;
	public final static Color CLR_SELECTED = new Color(null, 216,224,240);

	public ActionableTagFigure(final Tag tag, GraphicalEditPart parent) {

		super(tag, parent);
		setBackgroundColor(CLR_BACKGROUND);

		// Only enter and exit events are handled; the Stub supplies empty handlers for the other
		// motion events.
		addMouseMotionListener(new MouseMotionListener.Stub() {

			public void mouseEntered(MouseEvent me) {
				setMouseOver(true);
			}

			public void mouseExited(MouseEvent me) {
				setMouseOver(false);
			}

		});
	}

	public boolean isMouseOver() {
		return mouseOver;
	}

	public void setMouseOver(boolean isMouseOver) {
		this.mouseOver = isMouseOver;
		repaint();
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean isSelected) {
		this.selected = isSelected;
		repaint();
	}

	/**
	 * Selection takes precedence over hover: a selected tag keeps its blue fill under the mouse
	 * and only switches its text to black. A hovered, unselected tag gets an orange fill. Both
	 * fills cover only the label's text bounds, not the whole figure. The black foreground is set
	 * here but never restored in this method.
	 */
	protected void paintFigure(Graphics g) {

		super.paintFigure(g);

		if (isSelected()) {
			g.setBackgroundColor(CLR_SELECTED);
			Rectangle r = label.getTextBounds();
			g.fillRectangle(r);
			if (isMouseOver()) {
				label.setForegroundColor(resourceManager
						.createColor(ColorConstants.black.getRGB()));
			}
		} else if (isMouseOver()) {
			g.setBackgroundColor(CLR_HOVER);
			label.setForegroundColor(resourceManager
					.createColor(ColorConstants.black.getRGB()));
			Rectangle r = label.getTextBounds();
			g.fillRectangle(r);
		}

	}
}
