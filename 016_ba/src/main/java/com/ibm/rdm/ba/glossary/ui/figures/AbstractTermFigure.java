package com.ibm.rdm.ba.glossary.ui.figures;

import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.graphics.Image;

/**
 * The figure that a glossary term is rendered as
 */
public abstract class AbstractTermFigure extends RectangleFigure implements ITermFigure {

	/**
	 * Images for the term status and the arrow, which subclasses fill in and manage through the
	 * resource manager.
	 */
	protected Image deprecatedImage, publishedImage, draftImage;
	protected Image arrowImage;
	protected LocalResourceManager termsFigureResourceManager;

}
