/*
 * A figure whose text can be read and set, and whose text area can be queried as a rectangle.
 */
package com.ibm.rdm.ui.gef.figures;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;

public interface TextFigure extends IFigure
{
	public String getText();
	public Rectangle getTextBounds();
	public void setText(String text);
}
