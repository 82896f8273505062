package com.ibm.rdm.ba.process.ui.util;

import com.ibm.rdm.ba.infra.ui.figures.DiagramColorConstants;

import org.eclipse.swt.graphics.Color;

/**
 * Constants for Process diagram.
 */
public interface ProcessDiagramColorConstants extends DiagramColorConstants {
	/** The default line color  */
	Color defaultLineColor = new Color(null,153,153,153);
	/** The data object line color */
	Color dataObjectLineColor = new Color(null,160,160,160);
}
