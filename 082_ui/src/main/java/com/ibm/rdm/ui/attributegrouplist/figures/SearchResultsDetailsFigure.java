/*
 * Fills the list background and stacks its content in a ToolbarLayout. The inner contents figure,
 * which receives the result children, uses that same layout instance and sits first.
 */
package com.ibm.rdm.ui.attributegrouplist.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.ToolbarLayout;

public class SearchResultsDetailsFigure extends RectangleFigure {

	protected RectangleFigure searchContentsFigure;

	
	public SearchResultsDetailsFigure() {
		super();
		setBackgroundColor(ColorConstants.listBackground);
		setFill(true);
		setOpaque(true);
		setOutline(false);
		ToolbarLayout layout = new ToolbarLayout();
		// ToolbarLayout is vertical by default, so this setting stretches each child to the full
		// width.
		layout.setStretchMinorAxis(true);
		setLayoutManager(layout);

		searchContentsFigure = new RectangleFigure();
		searchContentsFigure.setBackgroundColor(ColorConstants.listBackground);
		searchContentsFigure.setFill(true);
		searchContentsFigure.setOpaque(true);
		searchContentsFigure.setOutline(false);
		searchContentsFigure.setLayoutManager(layout);
		add(searchContentsFigure,0);

	}

	public RectangleFigure getSearchContentsFigure(){
		return searchContentsFigure;
	}
}
