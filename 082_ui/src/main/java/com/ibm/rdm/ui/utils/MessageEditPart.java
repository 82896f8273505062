package com.ibm.rdm.ui.utils;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.TextFlow;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.swt.graphics.Color;

/**
 * This class provides functionality to display a message in a figure. 
 * The contents are wrapped depending on the width of the viewbounds.
 * 
 */
public class MessageEditPart extends AbstractGraphicalEditPart {
	
	/* text figure to display text */
	private static class TextFigure extends Figure {
		
		/**
		 * The text is wrapped in a FlowPage placed in the CENTER of a BorderLayout, so it wraps to
		 * the available width. Text is drawn in gray.
		 */
		public TextFigure(String msg, int alignment) {
			setLayoutManager(new BorderLayout());
			TextFlow lbl = new TextFlow(msg);
			lbl.setForegroundColor(ColorConstants.gray);
			FlowPage fPage = new FlowPage();
			fPage.add(lbl);
			fPage.setHorizontalAligment(alignment);
			add(fPage, BorderLayout.CENTER);
		}
		
	}
	
	/**
	 * Background color to use
	 */
	private Color backgroundColor;	
	
	/**
	 * The alignment of the message to use
	 */
	private int alignment;

	/**
	 * Constructor to create a MessageEditPart with centered text
	 * @param msg The message to display
	 */
	public MessageEditPart(String msg) {
		this(msg, null);
	}
	
	/**
	 * Constructor 
	 * @param msg The message to display
	 */
	public MessageEditPart(String msg, Color backgroundColor) {
		// Alignment defaults to CENTER. setAlignment only takes effect if it is called before the
		// figure is created.
		this.alignment = PositionConstants.CENTER;
		setModel(msg);
		this.backgroundColor = backgroundColor;
	}
	
	/**
	 * Set the alignment of the message-- PositionConstants.RIGHT,LEFT,CENTER.
	 * @param alignment
	 */
	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	/**
	 * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart#createFigure()
	 */
	protected IFigure createFigure() {
		TextFigure textFigure = new TextFigure((String) getModel(), alignment);        
		// Margins of 8 on the top, left and right, and none at the bottom.
		textFigure.setBorder(new MarginBorder(8, 8, 0, 8));
		// Without a background color the figure stays transparent and shows its parent's
		// background.
		if (backgroundColor != null) {
			textFigure.setOpaque(true);
			textFigure.setBackgroundColor(backgroundColor);		
		}
		return textFigure;
	}
		
	/**
	 * @see org.eclipse.gef.EditPart#isSelectable()
	 */
	public boolean isSelectable() {
	    return false;
	}

	/**
	 * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart#createEditPolicies()
	 */
	protected void createEditPolicies() {
		// No EditPolicies, message shouldn't change
	}
	
}
