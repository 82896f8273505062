package com.ibm.rdm.ba.infra.ui.figures;

import org.eclipse.swt.graphics.Color;

/**
 * Colors of the diagrams.
 */
public interface DiagramColorConstants {

	/** The default line color of shapes and connections. */
	Color diagramGray = new Color(null, 128, 128, 128);

	/** The default fill of shapes. */
	Color diagramWhite = new Color(null, 255, 255, 255);
}
