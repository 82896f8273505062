/*
 * A LineBorder that draws a single line along one side of a figure, chosen by a PositionConstants
 * value, and reserves insets only on that side. getInsets and paint both switch on the same
 * position. Any value other than TOP, BOTTOM, LEFT or RIGHT gives no insets and draws nothing.
 */
package com.ibm.rdm.ui.gef.figures;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.swt.graphics.Color;

public class OneLineBorder extends LineBorder
{

	/**
	 * TOP is the default, including for the constructors that take no position.
	 */
	private int position = PositionConstants.TOP;

	public OneLineBorder() {
		super();
	}
	
	public OneLineBorder(int width, int position)
	{
		super(width);
		this.position = position;
	}

	public OneLineBorder(Color color)
	{
		super(color);
	}

	public OneLineBorder(Color color, int width, int position)
	{
		super(color, width);
		this.position = position;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}
	
	/**
	 * The chosen side gets an inset equal to the line width; for example, BOTTOM with width 3
	 * gives insets of 0, 0, 3, 0.
	 */
	public Insets getInsets(IFigure figure)
	{
		switch (position)
		{
		case PositionConstants.TOP:
			return new Insets(getWidth(),0,0,0);
		case PositionConstants.BOTTOM:
			return new Insets(0,0,getWidth(),0);
		case PositionConstants.LEFT:
			return new Insets(0,getWidth(),0,0);
		case PositionConstants.RIGHT:
			return new Insets(0,0,0,getWidth());
			
		default:
			break;
		}
		
		return IFigure.NO_INSETS;
	}
	
	public void paint(IFigure figure, Graphics graphics, Insets insets)
	{
		tempRect.setBounds(getPaintRectangle(figure, insets));

		// For odd widths the rectangle loses one pixel in each direction, and then it is shrunk by
		// half the width, so the line's centre sits where its stroke stays inside the figure. For
		// width 3, a 100-pixel-wide area becomes 99 and then shrinks by 1 on each side, putting a
		// TOP line at y = 1 with its stroke covering 0 to 2.
		if (getWidth() % 2 == 1)
		{
			tempRect.width--;
			tempRect.height--;
		}
		tempRect.shrink(getWidth() / 2, getWidth() / 2);

		// Pushing and popping the state keeps the line width and colour from leaking into later
		// painting. With no colour set, the graphics' current foreground is used.
		graphics.pushState();
		graphics.setLineWidth(getWidth());
		if (getColor() != null)
			graphics.setForegroundColor(getColor());
		switch (position)
		{
		case PositionConstants.TOP:
			graphics.drawLine(tempRect.getTopLeft(),tempRect.getTopRight());
			break;
		case PositionConstants.BOTTOM:
			graphics.drawLine(tempRect.getBottomLeft(),tempRect.getBottomRight());
			break;
		case PositionConstants.LEFT:
			graphics.drawLine(tempRect.getTopLeft(),tempRect.getBottomLeft());
			break;
		case PositionConstants.RIGHT:
			graphics.drawLine(tempRect.getTopRight(),tempRect.getBottomRight());
			break;
		}
		
		graphics.popState();
	}

}
