/*
 * Draws a saved-filter entry that reacts to selection and mouse hover by filling a colored box
 * behind the label text, after the inherited figure has painted. The mouse listener added in the
 * constructor and the two setters only flip flags and call repaint. The colors are then chosen in
 * paintFigure.
 */
package com.ibm.rdm.ui.explorer.figures;

import com.ibm.rdm.ui.explorer.model.SavedFilter;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.swt.graphics.Color;

public class ActionableSavedFilterFigure extends SavedFilterFigure {

	protected boolean selected = false;

	protected boolean mouseOver = false;

	protected static final Color CLR_BACKGROUND = new Color(null, 255, 255, 255);

	public static final Color CLR_HOVER = ColorConstants.orange;

	public static final Color CLR_SELECTED = new Color(null, 216, 224, 240);

	public ActionableSavedFilterFigure(SavedFilter savedFilter, GraphicalEditPart parent) {
		super(savedFilter, parent);
		setBackgroundColor(CLR_BACKGROUND);
		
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
		mouseOver = isMouseOver;
		repaint();
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean isSelected) {
		selected = isSelected;
		repaint();
	}

	/**
	 * Selection wins over hover: a selected entry gets the pale fill, and hover only turns its
	 * text black. An unselected hovered entry gets the orange fill and black text. The label and
	 * resourceManager used here are inherited from SavedFilterFigure.
	 */
	protected void paintFigure(Graphics g) {
		super.paintFigure(g);
		if (isSelected()) {
			g.setBackgroundColor(CLR_SELECTED);
			Rectangle r = label.getTextBounds();
			g.fillRectangle(r);
			if (isMouseOver())
				label.setForegroundColor(resourceManager.createColor(ColorConstants.black.getRGB()));
		} else if (isMouseOver()) {
			g.setBackgroundColor(CLR_HOVER);
			label.setForegroundColor(resourceManager.createColor(ColorConstants.black.getRGB()));
			Rectangle r = label.getTextBounds();
			g.fillRectangle(r);
		}	
	}

}
