/*
 * Image figure whose size can be pinned. While a fixed size is set, the preferred, minimum and
 * maximum sizes all return that same Dimension object. Setting null restores the superclass's
 * preferred size.
 */
package com.ibm.rdm.ba.ui.diagram.figures;

import com.ibm.rdm.ba.infra.ui.render.RenderedImage;
import com.ibm.rdm.ba.infra.ui.render.figures.ScalableImageFigure;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

public class FixedSizeScalableImageFigure extends ScalableImageFigure {
	private Dimension fixedSize = null;
    public FixedSizeScalableImageFigure(Image img) {
		super(img);
	}

	public FixedSizeScalableImageFigure(RenderedImage renderedImage,
			boolean useDefaultImageSize, boolean useOriginalColors,
			boolean antiAlias) {
		super(renderedImage, useDefaultImageSize, useOriginalColors, antiAlias);
	}

	public FixedSizeScalableImageFigure(RenderedImage renderedImage,
			boolean antiAlias) {
		super(renderedImage, antiAlias);
	}

	public FixedSizeScalableImageFigure(RenderedImage renderedImage) {
		super(renderedImage);
	}

	/**
	 * Because minimum equals preferred, a layout cannot shrink the figure below its preferred
	 * size.
	 */
	public Dimension getMinimumSize(int hint, int hint2) {
		return getPreferredSize(hint, hint2);
    }
	
	public Dimension getPreferredSize(int hint, int hint2) {
		if (fixedSize!=null) {
			return fixedSize;
		}
		return super.getPreferredSize(hint, hint2);
	}
	
	public Dimension getMaximumSize() {
		// Hints of -1 mean no width or height constraint.
		return getPreferredSize(-1,-1);
	}
	public void setFixedSize(Dimension size) {
		fixedSize = size;
	}
	
	public boolean isFixedSize(){
		if (fixedSize != null) {
			return true;
		}
		return false;
	}
  
}
