/*
 * Declares the text access a figure offers: reading and replacing its text and reading its font,
 * like the matching draw2d Label methods.
 */
package com.ibm.rdm.ba.ui.diagram.figures;

import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.graphics.Font;

public interface ITextFigure extends IFigure {
	
	/**
	 * @see org.eclipse.draw2d.Label#getText()
	 */
	public String getText();

	/**
	 * @see org.eclipse.draw2d.Label#setText(java.lang.String)
	 */
	public void setText(String s);

	/**
	 * @see org.eclipse.draw2d.Label#getFont()
	 */
	public Font getFont();
}
