/*
 * Figure that can switch between expanded and collapsed forms and report its size in each.
 */
package com.ibm.rdm.ui.forms.figures;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;

public interface IExpandableFigure extends IFigure {

	void setExpanded(boolean b);
	
	boolean isExpanded();
	
	Dimension getCollapsedSize();
	
	Dimension getExpandedSize();

}
