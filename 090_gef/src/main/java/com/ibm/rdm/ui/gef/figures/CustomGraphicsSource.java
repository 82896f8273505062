package com.ibm.rdm.ui.gef.figures;

import org.eclipse.draw2d.Animation;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GraphicsSource;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.widgets.Control;

/**
 * Graphics source that only requests a redraw of the given region on the
 * control instead of providing a graphics object to paint on.
 */
public class CustomGraphicsSource implements GraphicsSource {

	private Control canvas;
	
	public CustomGraphicsSource(Control ctrl){
		canvas = ctrl;
	}

	public void flushGraphics(Rectangle region) {

	}

	/**
	 * Returns null because painting happens later in the control's own paint event; the region
	 * only marks the area to redraw.
	 */
	public Graphics getGraphics(Rectangle region) {
		canvas.redraw(
			region.x,
			region.y,
			region.width,
			region.height,
			false);
		
		// During an animation the control is painted at once so each frame becomes visible.
		if (Animation.isAnimating())
			canvas.update();
		
		return null;
	}
}
