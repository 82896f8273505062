/*
 * Label with wrapping turned on by every constructor and an optional fixed width, where -1 in
 * fixedMaxWidth means none.
 */
package com.ibm.rdm.ba.ui.diagram.figures;

import com.ibm.rdm.ba.infra.ui.figures.WrapLabel;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

public class BAWrapLabel extends WrapLabel {

	private int fixedMaxWidth = -1;
	public BAWrapLabel() {
		super();
		init();
	}

	public BAWrapLabel(Image image) {
		super(image);
		init();
	}

	public BAWrapLabel(String s) {
		super(s);
		init();
	}

	public BAWrapLabel(String s, Image image) {
		super(s, image);
		init();
	}
	private void init() {
		setTextWrap(true);
	}
	public Dimension getMaximumSize() {
		if (fixedMaxWidth == -1) {
			return super.getMaximumSize();
		}
		return new Dimension(fixedMaxWidth, getPreferredSize().height);
	}
	public void setMaxWidth(int width) {
		fixedMaxWidth = width;
	}
	/**
	 * A fixed width replaces the width hint, and getMaximumSize pairs that width with the
	 * resulting preferred height.
	 */
	public Dimension getPreferredSize(int hint, int hint2) {
		if (fixedMaxWidth!=-1) {
			hint = fixedMaxWidth;
		}
		return super.getPreferredSize(hint, hint2);
	}
}
