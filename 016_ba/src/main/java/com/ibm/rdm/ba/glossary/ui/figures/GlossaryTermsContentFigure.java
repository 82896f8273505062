/*
 * Lays glossary term figures out as a vertical list, stretched to full width with 1 pixel between
 * rows, and recolors them in alternating stripes whenever a child is added or removed.
 */
package com.ibm.rdm.ba.glossary.ui.figures;

import com.ibm.rdm.ba.glossary.ui.util.GlossaryColorConstants;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.ToolbarLayout;

public class GlossaryTermsContentFigure extends RectangleFigure {

	public GlossaryTermsContentFigure() {
		setBackgroundColor(ColorConstants.listBackground);
		
		setFill(true);
		setOpaque(true);
		setOutline(false);
		ToolbarLayout layout = new ToolbarLayout();
		layout.setStretchMinorAxis(true);
		layout.setSpacing(1);
		setLayoutManager(layout);
	}

	/**
	 * draw2d's shorter add overloads funnel into this one, so every insertion recolors the list.
	 */
	public void add(IFigure figure, Object constraint, int index) {
		super.add(figure, constraint, index);
		updateTermBackgrounds();
	}
	
	public void remove(IFigure figure) {
		super.remove(figure);
		updateTermBackgrounds();
	}
	
	/**
	 * Every child is cast to GlossaryTermFigure, so only those may be added here. Even indexes get
	 * TERM_BACKGROUND and odd ones get ALTERNATE_TERM_BACKGROUND; removing the child at index 1
	 * moves the old index 2 to index 1 and switches its color. Selected children keep their own
	 * background but still count toward the alternation.
	 */
	private void updateTermBackgrounds() {
		for (int i = 0; i < getChildren().size(); i++) {
			GlossaryTermFigure child = (GlossaryTermFigure) getChildren().get(i);
			
			if(child.isSelected()) {
				continue; // skip selected terms
			}
			
			if(i % 2 == 0) {
				child.setColorBackground(GlossaryColorConstants.TERM_BACKGROUND);
			} else {
				child.setColorBackground(GlossaryColorConstants.ALTERNATE_TERM_BACKGROUND);
			}
		}
	}
}
