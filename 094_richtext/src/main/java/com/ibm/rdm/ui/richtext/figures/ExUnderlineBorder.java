/*
 * Flow border that underlines text one pixel below its baseline, walking line boxes down to their
 * text fragments.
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

public class ExUnderlineBorder extends AbstractFlowBorder {

    
    public ExUnderlineBorder() {
        
    }
    
    
    @Override
    public void paint(FlowFigure figure, Graphics g, Rectangle where, int sides,
            FlowBox box) {
        // Draws nothing for the line box itself; each fragment goes back through this method, so
        // nested boxes are handled recursively.
        if( box instanceof LineBox ) {
            List<FlowBox> fragments = ((LineBox)box).getFragments();
            for( FlowBox childBox : fragments ) {
                paint( figure, g, where, sides, childBox);
            }
        } else if( box instanceof TextFragmentBox && ((TextFragmentBox)box).offset > -1) {
            g.setForegroundColor(((TextFragmentBox)box).getFigure().getForegroundColor());
            g.drawLine( box.getX(), box.getBaseline()+1, box.getX() + box.getWidth(), box.getBaseline()+1);
        }
    }

}
