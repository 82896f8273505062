/*
 * Wraps one EMFTextFlow with a 3-pixel margin in a white figure whose ToolbarLayout stacks its
 * children, and passes every text read and write straight through to that flow.
 */
package com.ibm.rdm.ba.glossary.ui.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;

public class EMFTextFigure extends Figure {

	private EMFTextFlow textFlow;

	public EMFTextFigure() {
		setBackgroundColor(ColorConstants.white);
		setBorder(new MarginBorder(0));
		ToolbarLayout areaLayout = new ToolbarLayout();
		setLayoutManager(areaLayout);
		
		// textFlow is created here, so getText and setText find it non-null once the constructor
		// returns.
		createTextField();
	}
	
	private void createTextField() {
		textFlow = new EMFTextFlow();
		textFlow.setBorder(new MarginBorder(3));
		add(textFlow);
	}
    
	public String getText() {
		return textFlow.getText();
	}

	public void setText(String text) {
		textFlow.setText(text);
	}
	
}
