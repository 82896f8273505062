/*
 * Places a Text cell editor at the figure's absolute top-left corner, sized to its content.
 */
package com.ibm.rdm.ba.ui.diagram.figures;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Text;

public class FigureLocator implements CellEditorLocator {

    private static final int MINIMUM_WIDTH = 12;

    private final Figure label;

    public FigureLocator(Figure f) {
        label = f;
    }

    /**
     * 
     * @see CellEditorLocator#relocate(CellEditor)
     */
    public void relocate(CellEditor celleditor) {
        Point pt = label.getBounds().getLocation();
        label.translateToAbsolute(pt);
        Text text = (Text) celleditor.getControl();        
        org.eclipse.swt.graphics.Point size = text.computeSize(SWT.DEFAULT,
                SWT.DEFAULT);
        Rectangle trim = text.computeTrim(0, 0, 0, 0);
        // Width is the natural width plus 2 but never under 12, and exactly 12 when the text is
        // empty. For example, a natural width of 40 gives 42, and 5 gives 12.
        int width = Math.max(size.x + 2, MINIMUM_WIDTH);
        if (text.getText().length() == 0){
            width = MINIMUM_WIDTH;
        }
            
        // Adds the trim offset to the absolute position and uses the text's natural height.
        text.setBounds(pt.x + trim.x, pt.y + trim.y , width, size.y);
        
        
    }
}
