/*
 * Draws either a plain SWT image stretched over its client area, or a RenderedImage re-rendered
 * for the figure's current settings. Each paint takes a copy of the rendered image's render info
 * and applies the figure's aspect ratio and anti-aliasing. Unless original colors are kept, it
 * also applies the figure's foreground and background colors, then gets the matching image, which
 * may be shared through the factory cache. The preferred size is either the image's own size in
 * logical units or the figure's current size.
 */
package com.ibm.rdm.ba.infra.ui.render.figures;

import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.infra.ui.render.RenderInfo;
import com.ibm.rdm.ba.infra.ui.render.RenderedImage;
import com.ibm.rdm.ba.infra.ui.render.graphics.RenderedScaledGraphics;
import com.ibm.rdm.ba.infra.ui.render.image.RenderHelper;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

/**
 * A figure showing an image (SVG or raster) scaled to its bounds. The image can be drawn with its
 * own colors or with the figure's (its black becomes the foreground, its white the background).
 */
public class ScalableImageFigure extends ImageFigure {

	private RenderedImage renderedImage;

	/**
	 * When true, or when there is no rendered image, the preferred size is the image's own size.
	 */
	private boolean useDefaultImageSize;

	/**
	 * When false, painting passes the figure's foreground and background colors to the render info
	 * as replacements.
	 */
	private boolean useOriginalColors = true;

	private boolean antiAlias = true;

	private boolean maintainAspectRatio = true;

	/**
	 * A plain image has no rendered image to re-render, so it is sized by its own bounds unless a
	 * preferred size is set.
	 */
	public ScalableImageFigure(Image image) {
		super(image);
		this.useDefaultImageSize = true;
	}

	public ScalableImageFigure(RenderedImage renderedImage) {
		// By default, rendered images take the figure's current size, keep their original colors
		// and are anti-aliased.
		this(renderedImage, false, true, true);
	}

	public ScalableImageFigure(RenderedImage renderedImage, boolean antiAlias) {
		this(renderedImage, false, true, antiAlias);
	}

	/**
	 * @param useDefaultImageSize whether the preferred size is the image's own size
	 * @param useOriginalColors whether the image keeps its colors (else it takes the figure's)
	 * @param antiAlias whether the image is anti-aliased
	 */
	public ScalableImageFigure(RenderedImage renderedImage, boolean useDefaultImageSize, boolean useOriginalColors,
			boolean antiAlias) {
		this.renderedImage = renderedImage;
		this.useDefaultImageSize = useDefaultImageSize;
		this.useOriginalColors = useOriginalColors;
		this.antiAlias = antiAlias;
	}

	public RenderedImage getRenderedImage() {
		return renderedImage;
	}

	public void setRenderedImage(RenderedImage renderedImage) {
		this.renderedImage = renderedImage;
		// Revalidates as well as repainting because the preferred size can depend on the image;
		// color, anti-aliasing and aspect changes only repaint.
		revalidate();
		repaint();
	}

	public boolean isUseOriginalColors() {
		return useOriginalColors;
	}

	public void setUseOriginalColors(boolean useOriginalColors) {
		this.useOriginalColors = useOriginalColors;
		repaint();
	}

	public boolean isAntiAlias() {
		return antiAlias;
	}

	public void setAntiAlias(boolean antiAlias) {
		this.antiAlias = antiAlias;
		repaint();
	}

	public boolean isMaintainAspectRatio() {
		return maintainAspectRatio;
	}

	public void setMaintainAspectRatio(boolean maintainAspectRatio) {
		this.maintainAspectRatio = maintainAspectRatio;
		repaint();
	}

	public boolean isUseDefaultImageSize() {
		return useDefaultImageSize;
	}

	public void setUseDefaultImageSize(boolean useDefaultImageSize) {
		this.useDefaultImageSize = useDefaultImageSize;
		revalidate();
	}

	/**
	 * The size of the image at its own size, in logical units; 0x0 when there is none.
	 */
	protected Dimension getDefaultImageSize() {
		Image image = getImage();
		if (renderedImage != null) {
			RenderInfo info = renderedImage.getRenderInfo();
			// Setting the copy's size to 0 asks for the image at its own size. The copy leaves
			// this figure's image untouched, and the result may come from the factory cache.
			info.setValues(0, 0, info.shouldMaintainAspectRatio(), info.shouldAntiAlias(), info.getBackgroundColor(),
					info.getForegroundColor());
			image = renderedImage.getNewRenderedImage(info).getSWTImage();
		}
		if (image == null) {
			return new Dimension();
		}
		org.eclipse.swt.graphics.Rectangle bounds = image.getBounds();
		// The bounds are device pixels, converted to logical units with HiMetricMapMode's DPtoLP.
		return new Dimension(HiMetricMapMode.INSTANCE.DPtoLP(bounds.width), HiMetricMapMode.INSTANCE.DPtoLP(bounds.height));
	}

	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		// A preferred size set explicitly wins over both computed sizes.
		if (prefSize != null) {
			return prefSize;
		}
		if (useDefaultImageSize || renderedImage == null) {
			return getDefaultImageSize();
		}
		Dimension size = getSize();
		// Before layout the size is 0x0, so this falls back to the image's own size. Returning a
		// copy keeps callers from changing the figure's bounds.
		return size.width > 0 && size.height > 0 ? size.getCopy() : getDefaultImageSize();
	}

	@Override
	protected void paintFigure(Graphics graphics) {
		if (renderedImage == null) {
			Image image = getImage();
			if (image != null) {
				Rectangle area = getClientArea();
				org.eclipse.swt.graphics.Rectangle bounds = image.getBounds();
				// Stretches the whole source image over the client area without keeping its aspect
				// ratio.
				graphics.drawImage(image, 0, 0, bounds.width, bounds.height, area.x, area.y, area.width, area.height);
			}
			return;
		}
		RenderInfo info = renderedImage.getRenderInfo();
		RGB background = null;
		RGB foreground = null;
		if (!useOriginalColors) {
			// A null figure color leaves that color of the image unchanged.
			background = getBackgroundColor() == null ? null : getBackgroundColor().getRGB();
			foreground = getForegroundColor() == null ? null : getForegroundColor().getRGB();
		}
		// Keeps the size already in the render info and replaces only the other settings.
		info.setValues(info.getWidth(), info.getHeight(), maintainAspectRatio, antiAlias, background, foreground);
		RenderedImage image = renderedImage.getNewRenderedImage(info);
		// Copied so the drawing code cannot alter the figure's own client area.
		Rectangle area = getClientArea().getCopy();
		if (graphics instanceof RenderedScaledGraphics) {
			((RenderedScaledGraphics) graphics).drawRenderedImage(image, area);
		} else {
			// Any other graphics draws through a RenderHelper built with the same arguments that
			// RenderedScaledGraphics uses by default: no direct rendering and no maximum size.
			RenderHelper.getInstance(1.0, false, false, null).drawRenderedImage(graphics, image, area, null);
		}
	}
}
