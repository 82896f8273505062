/*
 * A plain rectangle with the list background color that stacks its children vertically, stretched
 * to its full width.
 */
package com.ibm.rdm.ba.glossary.ui.ga.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.ToolbarLayout;

public class TermsListFigure extends RectangleFigure {

	public TermsListFigure()
	{
		setBackgroundColor(ColorConstants.listBackground);
		setFill(true);
		setOpaque(true);
		setOutline( false );

		ToolbarLayout layout = new ToolbarLayout();
		// Stretching the minor axis makes each child row, such as a TermFigure, as wide as the
		// list.
		layout.setStretchMinorAxis( true);		
		setLayoutManager(layout);
	}

}
