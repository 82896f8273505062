/*
 * Shared SWT colors for the glossary figures, grouped into text foregrounds, term and form
 * backgrounds, strokes, dashing and the toolbar background. Each Color built here is created with
 * a null device, which SWT resolves to the current display. The white entries reuse draw2d's
 * ColorConstants.white.
 */
package com.ibm.rdm.ba.glossary.ui.util;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.graphics.Color;

public class GlossaryColorConstants {
	
	public static final Color TERM_NAME_TEXT_FOREGROUND = new Color(null, 51, 51, 51);
	public static final Color DEFINITION_TEXT_FOREGROUND = new Color(null, 102, 102, 102);
	public static final Color DETAIL_LABEL_TEXT_FOREGROUND = new Color(null, 49, 106, 197);
	public static final Color LIST_ITEM_TEXT_FOREGROUND = new Color(null, 0, 0, 153);
	public static final Color HIGHLIGHT_TEXT_FOREGROUND = new Color(null, 192, 192, 192);
	/**
	 * In decimal these hex components are RGB 0, 8, 0.
	 */
	public static final Color FORM_HIGHLIGHT_TEXT_FOREGROUND = new Color(null, 0x00, 0x08, 0x00);
	
	public static final Color TERM_BACKGROUND = ColorConstants.white;
	public static final Color ALTERNATE_TERM_BACKGROUND = new Color(null, 249, 249, 249);
	public static final Color FORM_BACKGROUND = new Color(null, 225, 233, 246);
	
	/**
	 * In decimal the hex strokes are RGB 201,215,240; 226,225,219; 225,233,246; and 163,188,228.
	 */
	public static final Color SEPARATION_STROKE = new Color(null, 0xc9, 0xd7, 0xf0);
	public static final Color OUTER_TOP_STROKE = new Color(null, 0xe2, 0xe1, 0xdb);
	public static final Color INNER_TOP_STROKE = new Color(null, 0xe1, 0xe9, 0xf6);
	public static final Color DARK_STROKE = new Color(null, 0xa3, 0xbc, 0xe4);
	public static final Color HIGHLIGHT_STROKE = ColorConstants.white;
	
	public static final Color SIDE_DASHING = new Color(null, 212, 216, 221);
	/**
	 * The sums give RGB 234, 233, 229.
	 */
	public static final Color BOTTOM_DASHING = new Color(null, 233+1, 232+1, 228+1);
	public static final Color BOTTOM_DASHING_SPACE =	ColorConstants.white;
	public static final Color BOTTOM_STROKE = new Color(null, 247, 246, 239);
	
	public static final Color TOOLBAR_BACKGROUND = new Color(null, 213, 225, 243);
	
}
