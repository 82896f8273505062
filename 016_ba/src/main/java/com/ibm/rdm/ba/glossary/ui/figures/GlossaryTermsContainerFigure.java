/*
 * Provides a white, filled, unoutlined frame with square corners and no margin that stacks its
 * children vertically with no spacing and holds one GlossaryTermsContentFigure.
 */
package com.ibm.rdm.ba.glossary.ui.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;

public class GlossaryTermsContainerFigure extends RoundedRectangle {

	private GlossaryTermsContentFigure termsContentsFigure;

	public GlossaryTermsContainerFigure() {
		setBackgroundColor(ColorConstants.white);
				
		setFill(true);
		setOutline(false);
		setBorder(new MarginBorder(0, 0, 0, 0));
		setCornerDimensions(new Dimension(0, 0));
		ToolbarLayout toolbarLayout = new ToolbarLayout();
		toolbarLayout.setSpacing(0);
		setLayoutManager(toolbarLayout);
		
		termsContentsFigure = new GlossaryTermsContentFigure();
		add(termsContentsFigure);
	}
	
	/**
	 * Term figures belong in this content figure, not in the container itself, so they pick up its
	 * list layout and striping.
	 */
	public Figure getContentsPane() {
		return termsContentsFigure;
	}

}
