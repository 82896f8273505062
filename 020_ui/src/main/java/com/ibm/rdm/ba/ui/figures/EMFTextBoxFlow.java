/*
 * A flow page wrapping a single TextFlow that holds the text shown by its owning EMFTextBoxFigure.
 */
package com.ibm.rdm.ba.ui.figures;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.ParagraphTextLayout;
import org.eclipse.draw2d.text.TextFlow;

public class EMFTextBoxFlow extends FlowPage {

	protected TextFlow textFlow;

	private EMFTextBoxFigure parentTextBox;
	
	public EMFTextBoxFlow(EMFTextBoxFigure parentTextBox){
		super();
		this.parentTextBox = parentTextBox;
		textFlow = new TextFlow();
		textFlow.setLayoutManager(new ParagraphTextLayout(textFlow, 0));
        add(textFlow);
	}
	

	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		return new Dimension(parentTextBox.getPreferredSize().width,
				parentTextBox.getPreferredSize().height);
	}
	


	public String getText() {
		return textFlow.getText();
	}

	public void setText(String text) {
		 textFlow.setText(text);
		
	}
	

	

}
