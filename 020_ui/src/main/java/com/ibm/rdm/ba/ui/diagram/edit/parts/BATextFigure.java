/*
 * Opaque, borderless node figure for text elements that stacks its children to fill its area and
 * keeps the given default size.
 */
package com.ibm.rdm.ba.ui.diagram.edit.parts;

import com.ibm.rdm.ba.infra.ui.figures.DefaultSizeNodeFigure;

import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Dimension;

public class BATextFigure extends DefaultSizeNodeFigure {
	
	public BATextFigure(Dimension defSize)
	{
		
		super(defSize);

		setOpaque(true);
		setBorder(null);
		StackLayout layout = new StackLayout();
		setLayoutManager(layout);
		setDefaultSize(defSize);	
	}
}
