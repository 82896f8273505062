package com.ibm.rdm.ba.usecase.ui.util;

import com.ibm.rdm.ba.infra.ui.figures.DiagramColorConstants;

import org.eclipse.swt.graphics.Color;

/**
 * Constants for customizing the colors of diagram elements
 */
public interface UseCaseDiagramColorConstants extends DiagramColorConstants {
	
	/**
	 * The default line color for shapes
	 */
	public final static Color defaultLineColor = new Color (null, 99, 100, 102);

	/**
	 * The fill color for shapes of shared elements
	 */
	public final static Color sharedFillColor = new Color(null, 204, 204, 204);
}
