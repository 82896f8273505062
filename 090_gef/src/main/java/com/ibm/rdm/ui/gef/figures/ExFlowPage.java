/*
 * A flow page that holds a single soft-wrapping TextFlow and exposes it through the TextFigure
 * interface: text is read and written straight through to the flow, and its bounds are reported in
 * the page's parent coordinates.
 */
package com.ibm.rdm.ui.gef.figures;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.ParagraphTextLayout;
import org.eclipse.draw2d.text.TextFlow;

public class ExFlowPage extends FlowPage implements TextFigure
{
	protected TextFlow textFlow = new TextFlow();

	public ExFlowPage()
	{
		super();
		// Soft word wrap breaks lines at word boundaries when the page width is too narrow for the
		// text.
		textFlow.setLayoutManager(new ParagraphTextLayout(textFlow,ParagraphTextLayout.WORD_WRAP_SOFT));
		add(textFlow);
	}
	
	public String getText()
	{
		return textFlow.getText();
	}

	public Rectangle getTextBounds()
	{
		// The bounds are copied first so that translating them does not move the TextFlow's own
		// bounds.
		Rectangle bounds = textFlow.getBounds().getCopy();
		translateToParent(bounds);
		return bounds;
	}

	public void setText(String text)
	{
		textFlow.setText(text);
	}
}
