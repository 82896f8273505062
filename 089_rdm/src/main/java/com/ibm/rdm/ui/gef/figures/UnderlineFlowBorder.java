/*
 * Underlines inline text by drawing one line per flow fragment, one pixel below its baseline,
 * across the fragment's width. Wrapped text therefore gets a line on each row, and the where and
 * sides arguments are ignored.
 */
package com.ibm.rdm.ui.gef.figures;

import java.util.List;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.text.AbstractFlowBorder;
import org.eclipse.draw2d.text.FlowBox;
import org.eclipse.draw2d.text.FlowFigure;
import org.eclipse.draw2d.text.InlineFlow;

public class UnderlineFlowBorder extends AbstractFlowBorder {

	public void paint(FlowFigure owner, Graphics g, Rectangle where, int sides) {
		InlineFlow list = (InlineFlow)owner;
		List<FlowBox> fragments = list.getFragments();
		for (FlowBox box : fragments) {
			g.drawLine(box.getX(), box.getBaseline() + 1, box.getX() + box.getWidth(), box.getBaseline() + 1);
		}
	}

}
