package com.ibm.rdm.ba.ui.image;

import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.infra.ui.graphics.MapModeGraphics;
import com.ibm.rdm.ba.infra.ui.render.graphics.RenderedScaledGraphics;
import com.ibm.rdm.ui.image.ImageProvider;

import org.eclipse.draw2d.FreeformFigure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.editparts.FreeformGraphicalRootEditPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

/**
 * Base class for image providers which use a MapMode graphics object and
 * map coordinates to hi metric space
 */
public abstract class HiMetricImageProvider extends ImageProvider {

	public static final Dimension MINIMUM_FULLSIZE_IMAGE_SIZE = new Dimension(100, 100);

	protected Dimension getImageSize(Rectangle bounds) {
		// scale the logical bounds by the hi metric map mode
		int w = (int)(bounds.width * HiMetricMapMode.INSTANCE.getScale());
		int h = (int)(bounds.height * HiMetricMapMode.INSTANCE.getScale());
		return new Dimension(w,h);
	}
	
	protected Graphics getGraphics(GC gc) {
		Graphics g = super.getGraphics(gc);
		// An empty clip would give a zero size, so each side is kept at least 1.
		int w = Math.max(1, gc.getClipping().width);
		int h = Math.max(1, gc.getClipping().height);
		Dimension size = new Dimension(w,h);
		MapModeGraphics gMM = new MapModeGraphics(g, false, size);
		return new RenderedScaledGraphics(gMM, false, size);
	}	
	
	/**
	 * size must have positive width and height. A zero side makes the divisions below throw
	 * ArithmeticException.
	 */
	protected ImageData createThumbnail(GraphicalViewer viewer, Dimension size) {
		// we extract the smallest edge of the main image, multiply that out to match
		// the same edge of the requested size, and then shrink the result
		// this means that we will have a full view of the smallest size along the 
		// destination aspect

		Image full = createFullSizeImage(viewer);
		
		Object obj = getModel(viewer);
		EditPart part = (EditPart)viewer.getEditPartRegistry().get(obj);
		
		IFigure figure = ((GraphicalEditPart)part).getContentPane();
		
		Rectangle freeform = (figure instanceof FreeformFigure) 
			? ((FreeformFigure)figure).getFreeformExtent().getCropped(figure.getInsets())
			: figure.getClientArea().getCopy();

		int excerpt = -1;
		// Example: freeform 400x300 and size 100x50. Height is less than width, so excerpt =
		// 300*100 = 30000, giving a source of 600x300 before clamping.
		if (freeform.height >= freeform.width) {
			excerpt = freeform.width * size.height; 
		} else {
			excerpt = freeform.height * size.width;
		}
		
		Image result = new Image(full.getDevice(), size.width, size.height);
		GC thumbnailGC = new GC(result);
		// Interpolation applies only when advanced graphics could be enabled.
		thumbnailGC.setAdvanced(true);
		if (thumbnailGC.getAdvanced()) {
			thumbnailGC.setInterpolation(SWT.HIGH);
		}
		int sourceWidth = excerpt / size.height;
		int sourceHeight = excerpt / size.width;
		
		org.eclipse.swt.graphics.Rectangle fullBounds = full.getBounds();
		// The source rectangle is clamped so it never reaches past the full image.
		sourceWidth = Math.min(sourceWidth, fullBounds.width);
		sourceHeight = Math.min(sourceHeight, fullBounds.height);
				
		thumbnailGC.drawImage(
			full, 
			0,
			0, 
			sourceWidth,
			sourceHeight,
			0, 
			0,
			size.width,
			size.height);
		
		thumbnailGC.dispose();
		// Only ImageData leaves this method; both native images are disposed here.
		full.dispose();
		ImageData result2 = result.getImageData();
		result.dispose();
		return result2;
	}

	protected Rectangle getClip(IFigure rootFigure) {
		// here we override the getClip() behavior to ensure that the bounds do not go to zero
		Rectangle bounds = super.getClip(rootFigure);
		// The copy keeps the shared constant from being converted. The clip is widened to at least
		// 100x100 device pixels in logical units.
		return bounds.union(
			(Dimension)HiMetricMapMode.INSTANCE.DPtoLP(MINIMUM_FULLSIZE_IMAGE_SIZE.getCopy()));
	}
		
	/**
	 * Diagram uses printable layers, so the printable layers of the root edit part are returned
	 */
	protected IFigure getFigure(GraphicalEditPart part) {		
		// The root edit part must be a FreeformGraphicalRootEditPart, or the cast throws.
		FreeformGraphicalRootEditPart root = (FreeformGraphicalRootEditPart)part.getViewer().getRootEditPart();
		return root.getLayer(LayerConstants.PRINTABLE_LAYERS);
	}
}
