/*
 * A draw2d Figure subclass that adds no state or behavior.
 */
package com.ibm.rdm.ui.richtext.figures;

import org.eclipse.draw2d.Figure;

public class AnchorTooltipFigure extends Figure {
    
}
