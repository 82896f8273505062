/*
 * Translucent feedback figure drawn over a reference figure, with a blue foreground, a darkened
 * light blue fill and no outline.
 */
package com.ibm.rdm.ba.ui.figures;

import com.ibm.rdm.ui.gef.highlight.AlphaBlendedFeedbackFigure;
import com.ibm.rdm.ui.gef.highlight.ShapePolygonFeedbackLocator;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.graphics.Color;

public class
TermSelectionFigure extends AlphaBlendedFeedbackFigure
{
	public TermSelectionFigure( IFigure referenceFigure )
	{
		super(referenceFigure);
		// The locator ties the feedback's placement to the reference figure's shape polygon.
		setLocator( new ShapePolygonFeedbackLocator(referenceFigure));
		setForegroundColor(ColorConstants.blue);
		Color c = new Color(null, 224, 233, 246);
		c = FigureUtilities.darker(c);
		c = FigureUtilities.darker(ColorConstants.lightBlue);
		setBackgroundColor( c );
		setOutline(false);
	}
}
