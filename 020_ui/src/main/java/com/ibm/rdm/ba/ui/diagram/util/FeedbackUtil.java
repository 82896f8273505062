package com.ibm.rdm.ba.ui.diagram.util;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.Shape;

public abstract class FeedbackUtil {

	/**
	 * style is a draw2d line style, such as dashed or dotted.
	 */
	public static IFigure getRectangleFeedback(int style) {
		Shape fig = new RectangleFigure();
		// Make it draw in XOR mode, so drawing a second time over the same rectangle
		// will remove it.
		fig.setFillXOR(true);
		fig.setOutlineXOR(true);
		fig.setLineStyle(style);
		fig.setForegroundColor(ColorConstants.black);
		return (IFigure) fig;
	}

}
