package com.ibm.rdm.ba.ui.figures;

import com.ibm.rdm.ui.gef.figures.OneLineBorder;

import org.eclipse.swt.graphics.Color;

/**
 * A border of one line of fixed color and width on one side (a PositionConstants side) of the
 * figure, as the glossary and term figures use to separate their rows.
 */
public class FixedOneLineBorder extends OneLineBorder {

	/**
	 * The position is a PositionConstants side. Color and width are passed unchanged to
	 * OneLineBorder.
	 */
	public FixedOneLineBorder(Color color, int width, int position) {
		super(color, width, position);
	}

}
