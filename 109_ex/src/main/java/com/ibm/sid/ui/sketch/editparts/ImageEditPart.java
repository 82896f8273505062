/*
 * Shows a picture widget as the image its user image points to, loading it only when the address
 * changes. The image is read through the sketch's resource set, or the global converter when there
 * is none. When the picture has no address, or the image cannot be read, a crossed placeholder box
 * is shown.
 */
package com.ibm.sid.ui.sketch.editparts;

import com.ibm.sid.model.widgets.Picture;

import java.io.InputStream;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

/**
 * A sketched picture: the image its user image refers to, read through the resource set of the
 * sketch (so repository addresses resolve as for the sketch), or a crossed box while there is none.
 */
public class ImageEditPart extends WidgetEditPart {

	/**
	 * The placeholder's size when no image is loaded and no preferred size is set.
	 */
	private static final Dimension PLACEHOLDER_SIZE = new Dimension(64, 48);

	/**
	 * The address of the image loaded last, so that a refresh with the same address does not read
	 * the image again.
	 */
	private URI loadedSrc;

	public ImageEditPart(EObject model) {
		super(model);
	}

	public Picture getPicture() {
		return (Picture) getModel();
	}

	protected IFigure createFigure() {
		return new PictureFigure();
	}

	/**
	 * Left empty so that no text is drawn over the picture.
	 */
	protected void setFigureText(String text) {
	}

	/**
	 * The address of the picture's image, or null.
	 */
	protected URI getTooltipURI() {
		return getPicture().getUserImage() == null ? null : getPicture().getUserImage().getSrc();
	}

	/**
	 * Cases traced: first refresh with address A loads A; another refresh with A does not load it
	 * again; a change to B loads B; a null address clears the image. A failed load still records
	 * the address, so that address is not read again until it changes.
	 */
	protected void refreshVisuals() {
		URI src = getTooltipURI();
		if (src != null && !src.equals(loadedSrc)) {
			loadedSrc = src;
			((PictureFigure) getFigure()).setImage(loadImage(src));
		} else if (src == null) {
			loadedSrc = null;
			((PictureFigure) getFigure()).setImage(null);
		}
		super.refreshVisuals();
	}

	private Image loadImage(URI src) {
		// A relative address is resolved against the sketch's address: img/a.png in a sketch at
		// folder/s.sketch becomes folder/img/a.png. It stays relative when the picture is in no
		// resource or the resource has no address.
		Resource resource = getPicture().eResource();
		URIConverter converter = resource != null && resource.getResourceSet() != null
				? resource.getResourceSet().getURIConverter() : URIConverter.INSTANCE;
		try {
			URI resolved = resource != null && src.isRelative() && resource.getURI() != null ? src.resolve(resource.getURI()) : src;
			InputStream in = converter.createInputStream(resolved);
			try {
				ImageData data = new ImageData(in);
				return getResourceManager().createImage(ImageDescriptor.createFromImageData(data));
			} finally {
				// The stream is closed whether or not the image could be decoded.
				in.close();
			}
		} catch (Exception e) {
			// an image that cannot be read shows as the crossed box
			return null;
		}
	}

	/**
	 * Draws the loaded image scaled to the figure's bounds, or a gray box with both diagonals when
	 * there is no image.
	 */
	static class PictureFigure extends Figure {
		private Image image;

		/**
		 * revalidate is needed because the preferred size depends on the image; repaint redraws
		 * the figure with the new image.
		 */
		void setImage(Image image) {
			this.image = image;
			revalidate();
			repaint();
		}

		/**
		 * An explicitly set preferred size comes first, then the placeholder size, then the
		 * image's natural size.
		 */
		public Dimension getPreferredSize(int wHint, int hHint) {
			if (prefSize != null)
				return super.getPreferredSize(wHint, hHint);
			if (image == null)
				return PLACEHOLDER_SIZE.getCopy();
			return new Dimension(image.getBounds().width, image.getBounds().height);
		}

		protected void paintFigure(Graphics graphics) {
			Rectangle r = getBounds();
			if (image != null) {
				org.eclipse.swt.graphics.Rectangle size = image.getBounds();
				// The whole image is stretched or shrunk to fill the bounds, whatever its own
				// size.
				graphics.drawImage(image, 0, 0, size.width, size.height, r.x, r.y, r.width, r.height);
			} else {
				graphics.setForegroundColor(ColorConstants.gray);
				// The -1 keeps the right and bottom edges inside the bounds, because draw2d
				// outlines reach one pixel past width and height.
				graphics.drawRectangle(r.x, r.y, r.width - 1, r.height - 1);
				graphics.drawLine(r.x, r.y, r.right() - 1, r.bottom() - 1);
				graphics.drawLine(r.x, r.bottom() - 1, r.right() - 1, r.y);
			}
		}
	}
}
