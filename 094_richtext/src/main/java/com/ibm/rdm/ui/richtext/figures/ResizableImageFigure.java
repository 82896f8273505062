/*
 * Draws a source image scaled to fill the figure's client area, caching the scaled copy as an
 * image created in the resource manager from a size-only descriptor. setImage records the source
 * image and its bounds and drops any cached copy. paintFigure rebuilds the copy whenever the
 * client-area size no longer matches it. dispose, which removeNotify also runs, gives the copy
 * back to the manager. The natural layout size is the source image's bounds plus insets.
 */
package com.ibm.rdm.ui.richtext.figures;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

/**
 * This class will draw an image scaled to fill the figure's client area.
 * It's up to external users to set the preferred size to perform any desired resize.
 */
public class ResizableImageFigure extends Figure {

	protected Image img;
	protected Image resizedImage;
	/**
	 * Bounds of the source image, or an empty rectangle when no image is set; used both as the
	 * natural size and as the source rectangle when scaling.
	 */
	protected Rectangle imgBounds = new Rectangle();
	/**
	 * Key under which resizedImage was created in rsrcMgr; set together with resizedImage when
	 * painting and cleared together with it in dispose.
	 */
	protected EmptyImageDescriptor descriptor;
	protected ResourceManager rsrcMgr;
	
	public ResizableImageFigure(ResourceManager mgr) {
		rsrcMgr = mgr;
	}

	public void dispose(){
		if (descriptor != null){
			resizedImage = null;
			// The same descriptor instance used to create the scaled image is passed back, so the
			// manager can release that image.
			rsrcMgr.destroyImage(descriptor);
			descriptor = null;
		}
	}

	public Dimension getPreferredSize(int wHint, int hHint) {
		Insets insets = getInsets();
		// A set preferred size takes priority, but a width or height below 1 falls back to that
		// dimension of the image plus insets; e.g. prefSize 200x0 with a 40x30 image and no insets
		// gives 200x30.
		if (prefSize != null){
			Dimension size = prefSize.getCopy();
			if (size.height < 1){
				size.height = imgBounds.height + insets.getHeight();
			}
			if (size.width < 1){
				size.width = imgBounds.width + insets.getWidth();
			}
			return size;
		} else {
			if (insets == NO_INSETS)
				return imgBounds.getSize();
			return imgBounds.getSize().getExpanded(insets.getWidth(),
				insets.getHeight());
		}
	}

	protected void paintFigure(Graphics graphics) {
		super.paintFigure(graphics);
		if (img != null){
			Rectangle figSize = getClientArea();
			// An empty client area draws nothing, and returning here also avoids building a
			// zero-sized image, which EmptyImageDescriptor asserts against.
			if (figSize.width <= 0 || figSize.height <= 0)
				return;
			if (resizedImage != null){
				org.eclipse.swt.graphics.Rectangle resizedBounds = resizedImage.getBounds();
				// A cached copy built for a different size is released so the block below rebuilds
				// it at the current size.
				if (resizedBounds.width != figSize.width || resizedBounds.height != figSize.height){
					dispose();
				}
			}

			if (resizedImage == null){
				descriptor = new EmptyImageDescriptor(figSize.width, figSize.height);
				resizedImage = rsrcMgr.createImage(descriptor);
				GC gc = new GC(resizedImage);
				gc.setAntialias(SWT.ON);
				// Maps the whole source rectangle onto the whole target rectangle, so the aspect
				// ratio follows the figure rather than the image.
				gc.drawImage(img,
					0, 0,
					imgBounds.width, imgBounds.height,
					0, 0,
					figSize.width, figSize.height);
				// Frees the drawing context once scaling is done; the scaled image itself stays
				// cached for later paints.
				gc.dispose();
			}
			
			graphics.drawImage(resizedImage, figSize.x, figSize.y);
		}
	}

	public void removeNotify() {
		super.removeNotify();
		dispose();
	}

	public void setImage(Image image) {
		if (img == image)
			return;
		img = image;

		// Any cached scaled copy was built from the old image, so it is released before the new
		// bounds are recorded.
		this.dispose();

		if (img != null)
			imgBounds = new Rectangle(image.getBounds());
		else
			imgBounds = new Rectangle();
		// The natural size may have changed, so layout is revalidated before the repaint that
		// builds a new scaled copy.
		revalidate();
		repaint();
	}

	public void setPreferredSize(Dimension size) {
		// Nothing to clear when no preferred size has been set
		if (size == null && prefSize == null)
			return;		
		super.setPreferredSize(size);
	}
	
	/**
	 * Describes a blank image of a fixed size: createImage makes an image of that width and height
	 * on the given device, and no image data is supplied.
	 */
	protected static class EmptyImageDescriptor extends ImageDescriptor{

		protected int width;
		protected int height;
		
		public EmptyImageDescriptor(int width, int height){
			this.width = width;
			this.height = height;
			assert width > 0 && height > 0;
		}
		
		@Override
		public Image createImage(boolean returnMissingImageOnError, Device device) {
			return new Image(device, width, height);
		}

		@Override
		public ImageData getImageData() {
			return null;
		}
		
	}
	
}
