/*
 * Gives access to the scalable image figure currently used as a decoration.
 */
package com.ibm.rdm.ba.ui.diagram.edit.parts;

import com.ibm.rdm.ba.infra.ui.render.figures.ScalableImageFigure;

public interface ImageDecoration{
	
	public ScalableImageFigure getCurrentDecoration();
	
}
