package com.ibm.rdm.ba.ui.diagram.figures;

import org.eclipse.draw2d.IFigure;

/**
 * Interface for a figure that has an image
 */
public interface IImageElementFigure extends IElementFigure {

	/**
	 * Return the figure that contains the image
	 */
	public IFigure getImageFigure();
}
