/*
 * Paints a strike-through line across text: a line box is handled by recursing into each of its
 * fragments, and only text fragments whose offset is 0 or more get a line.
 */
package com.ibm.rdm.ui.richtext.figures;

import com.ibm.rdm.draw2d.text.AbstractFlowBorder;
import com.ibm.rdm.draw2d.text.FlowBox;
import com.ibm.rdm.draw2d.text.FlowFigure;
import com.ibm.rdm.draw2d.text.LineBox;
import com.ibm.rdm.draw2d.text.TextFragmentBox;

import java.util.List;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;

public class StrikeThroughBorder extends AbstractFlowBorder {

	public void paint(FlowFigure figure, Graphics g, Rectangle where,
		int which, FlowBox box) {
		
		if(box instanceof LineBox){
			List<FlowBox> fragments = ((LineBox)box).getFragments();
			for(FlowBox box2 : fragments){
				paint(figure, g, where, which, box2);
			}
		} else {
			if ( box instanceof TextFragmentBox && ((TextFragmentBox)box).offset > -1 )
			{
				// The line sits a third of the ascent above the baseline and spans the fragment's
				// width; e.g. baseline 20 with ascent 12 draws at y 16.
				g.drawLine(box.getX(), box.getBaseline() -  box.getAscent()/3, box.getX()+box.getWidth(), box.getBaseline() - box.getAscent()/3);
			}
		}
		
	}
}
