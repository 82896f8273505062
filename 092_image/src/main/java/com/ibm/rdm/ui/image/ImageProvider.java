package com.ibm.rdm.ui.image;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.ui.forms.DisplayService;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FreeformFigure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;

public abstract class ImageProvider implements IImageProvider {

	/**
	 * Width 75 by height 90 pixels, used when no size is given.
	 */
	public static final Dimension DEFAULT_THUMB_SIZE = new Dimension(75,90);
	
	/**
	 * Default desired thumbnail size.
	 */
	private Dimension thumbSize;

	/**
	 * Flag to indicate that fullsize image data should be generated that
	 * fits into the thumbnail image dimensions
	 */
	private boolean scale;

	/**
	 * URL redirector
	 */
	private URLRedirector urlRedirector;

	public ImageProvider() {
		this(DEFAULT_THUMB_SIZE);
	}
	
	public ImageProvider(Dimension thumbSize) {
		this.thumbSize = thumbSize;
		scale = true;
	}
	
	/**
	 * Return a fullsize image for the current types.
	 * 
	 * @return a fullsize image for the current types.
	 */
	protected Image createFullSizeImage(GraphicalViewer viewer) {
		final Image[] full = new Image[1];
		
		Object model = getModel(viewer);
		LayerManager lm = (LayerManager)viewer.getEditPartRegistry().get(LayerManager.ID);
		IFigure fig = lm.getLayer(LayerConstants.PRINTABLE_LAYERS);
		
		Rectangle extent = getClip(fig);
		
		Dimension d = getImageSize(extent);
		// Uses the display's device, so this must run where DisplayService can supply a usable
		// display.
		full[0] = createColorDepth32Image(DisplayService.getDisplay(), d.width, d.height);
		
		// Freeform figures fill the clipped extent; other figures fill the whole image.
		Rectangle backgroundRectangle = (fig instanceof FreeformFigure) ? 
				new Rectangle(0,0,extent.width,extent.height) : new Rectangle(0,0,d.width,d.height);
		
		GC gc = new GC(full[0]);				
		Graphics g = getGraphics(gc);
		Color c = getBackgroundColor(model);
		if (c!=null) {
			g.setBackgroundColor(c);
			g.fillRectangle(backgroundRectangle);
		} else {
			g.setBackgroundColor(ColorConstants.white);
			g.fillRectangle(backgroundRectangle);			
		}
	
		// The extent may have a non-zero origin, so painting is translated to place it at 0,0.
		g.translate(-extent.x,-extent.y);		
		g.setClip(extent);
		
		// Painting shares a lock with viewer flushes so figure trees are not changed while they
		// are being painted.
		synchronized (GraphicalViewerHandle.DRAW2D_MUTEX) {
			fig.paint(g);
		}
	
		g.dispose();
		gc.dispose();
	
		return full[0];
	}

	/**
	 * Return the rectangle to use for clipping in the new figure. 
	 * 
	 * @param fig figure to use for clipping values
	 * @return bounds in pixels
	 */
	protected Rectangle getClip(IFigure fig) {
		Rectangle extent = (fig instanceof FreeformFigure) ? 
			((FreeformFigure)fig).getFreeformExtent().getCropped(fig.getInsets()) : 
			fig.getClientArea().getCopy();
		// The origin is kept so that callers can translate content to the image origin.
		return extent;
	}
	
	/**
	 * Create a thumbnail of the requested size for this image, drawn from a
	 * newly created fullsize image.
	 * 
	 * @param viewer graphical viewer showing the diagram
	 * @param d requested thumbnail size in pixels
	 * @return a thumbnail image for this viewer
	 */
	protected ImageData createThumbnail(GraphicalViewer viewer, Dimension d) {
		Image full = createFullSizeImage(viewer);
		
		LayerManager lm = (LayerManager)viewer.getEditPartRegistry().get(LayerManager.ID);
		IFigure fig = lm.getLayer(LayerConstants.PRINTABLE_LAYERS);
		Rectangle extent = (fig instanceof FreeformFigure) ? 
			((FreeformFigure)fig).getFreeformExtent().getCropped(fig.getInsets()) : 
			fig.getClientArea().getCopy();
		
		// Size of the source region of the fullsize image, based on the figure
		// width and the thumbnail dimensions.
		int pixels = extent.width * d.height;
		Image modelThumb = createColorDepth32Image(full.getDevice(), d.width, d.height);
		GC gc = new GC(modelThumb);
		// Advanced graphics may be unavailable; interpolation is set only when the GC reports that
		// it took effect.
		gc.setAdvanced(true);
		if (gc.getAdvanced())
			gc.setInterpolation(SWT.HIGH);
		gc.drawImage(full,0,0,pixels / d.width,pixels / d.height,0,0,d.width,d.height);
		gc.dispose();
		// The fullsize image and the thumbnail image are both disposed here; only plain ImageData
		// leaves this method.
		full.dispose();
		
		ImageData result = modelThumb.getImageData();
		modelThumb.dispose();

		return result;
	}
	
	public abstract GraphicalViewerHandle createViewerHandle();

	public ImageData generateDiagramImageFor(GraphicalViewerHandle viewerHandle, Dimension imageSize) {
		GraphicalViewer viewer = viewerHandle.getGraphicalViewer();
		ImageData imageData = null;
		if (imageSize == null) {
			// The scale flag is instance state changed per call, so concurrent calls on one
			// provider can affect each other's image size.
			boolean previousScale = scale;
			setScale(false);
			Image image;
			try {
				image = createFullSizeImage(viewer);
			} finally {
				setScale(previousScale);
			}
			imageData = image.getImageData();
			image.dispose();
		} else {
			setScale(true);
			imageData =  createThumbnail(viewer,imageSize);
		}
		return imageData;
		
	}

	public ImageData generateFullsizeImageFor(GraphicalViewerHandle viewerHandle) {
		GraphicalViewer viewer = viewerHandle.getGraphicalViewer();		
		Image img = createFullSizeImage(viewer);
		ImageData result = img.getImageData();
		img.dispose();
		return result;
	}

	public ImageData generateFullsizeImageFor(URI targetURI) {
		ImageData result = null;
		GraphicalViewerHandle viewerHandle = createViewerHandle();
		try {
			// Any failure is logged and null is returned; the handle is disposed in every case.
			viewerHandle.init(targetURI, this.urlRedirector);
			result = generateFullsizeImageFor(viewerHandle);
		} catch (Exception e) {
			RDMPlatform.log(ImagePlugin.PLUGIN_ID,e);
		} finally {
			viewerHandle.dispose();
		}
		return result;
	}

	public ImageData generateThumbnailFor(GraphicalViewerHandle viewerHandle) {
		GraphicalViewer viewer = viewerHandle.getGraphicalViewer();						
		return createThumbnail(viewer,this.thumbSize);
	}

	public ImageData generateThumbnailFor(URI targetURI) {
		GraphicalViewerHandle viewerHandle = createViewerHandle();
		// Unlike the fullsize path, init runs outside the try, and exceptions from generation
		// reach the caller.
		viewerHandle.init(targetURI, this.urlRedirector);
		try {
			return generateThumbnailFor(viewerHandle);
		} finally {
			viewerHandle.dispose();
		}
	}

	protected Object getModel(GraphicalViewer viewer) {
		return viewer.getContents().getModel();
	}

	protected Color getBackgroundColor(Object model) {
		return ColorConstants.listBackground;
	}

	protected IFigure getFigure(GraphicalEditPart part) {
		return part.getContentPane();
	}

	/**
	 * Return the graphics object used to paint onto the specified GC.
	 * 
	 * @param gc graphics context to paint on
	 * 
	 * @return graphics wrapping the GC
	 */
	protected Graphics getGraphics(GC gc) {
		return new SWTGraphics(gc);
	}

	/**
	 * Return the size to use for a fullsize image.  The extent value
	 * of the figure being shown is available for classes that wish to
	 * override this behavior.
	 * 
	 * @param extent bounds of the current figure in pixels
	 * @return the desired image size for the specified image extents
	 */
	protected Dimension getImageSize(Rectangle extent) {
		if (scale) {
			// When scaling, the image keeps the thumbnail's aspect ratio with a height equal to
			// the extent width: an extent 300 wide with 75x90 thumbs gives 360x300. The extent
			// height is ignored.
			int pixels = extent.width * thumbSize.height;
			return new Dimension(pixels / thumbSize.width,pixels / thumbSize.height);
		} else {
			return new Dimension(extent.width,extent.height);
		}
	}

	// Generates a thumbnail by default
	public ImageData generateImageFor(URI targetURI) {
		return generateThumbnailFor(targetURI);
	}
	
	/**
	 * Return the thumbnail dimensions that this provider is
	 * currently configured for.
	 * 
	 * @return desired thumbnail size in pixels.
	 */
	protected Dimension getThumbnailSize() {
		return thumbSize;
	}
	
	/**
	 * Create 32bit color array that is supported across platforms.
	 * 
	 * @param device graphic adapter
	 * @param width width of requested image
	 * @param height height of requested image
	 * 
	 * @return created image
	 */
	protected Image createColorDepth32Image(Device device, int width, int height) {
		// Red, green and blue masks for a 32-bit direct palette, as in the method's description.
		PaletteData pData = new PaletteData(0xff00, 0xff0000, 0xff000000);
		// Each side is clamped to at least 1, because SWT rejects images with zero or negative
		// size, so an empty figure still yields a 1x1 image.
		ImageData iData = new ImageData(Math.max(1,width), Math.max(1,height), 32, pData);

		return new Image(device, iData);
	}
	
	
	/**
	 * Set the fullsize image "scale" flag.  When set to <code>true</code>, the 
	 * fullsize image will be scaled to fit the original thumbnail dimensions.
	 * 
	 * @param flag scaling flag
	 */
	public void setScale(boolean flag) {
		this.scale = flag;
	}
	
	/**
	 * Set URL redirector to use when resolving URIs in target images.
	 * 
	 * @param redirector redirector to use when generating new images
	 */
	public void setURLRedirector(URLRedirector redirector) {
		this.urlRedirector = redirector;
	}
	
}
