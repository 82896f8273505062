package com.ibm.rdm.ba.ui.diagram.figures;

import com.ibm.rdm.ba.infra.ui.figures.WrapLabel;

import org.eclipse.draw2d.IFigure;

/**
 * Interface for a figure that has a name
 */
public interface IElementFigure extends IFigure {

	/**
	 * Return the name label for the figure
	 */
	public WrapLabel getNameLabel();
}
