/*
 * Stores render settings as a normalized value, used both as the render part of the image cache
 * key and as the copies handed out by getRenderInfo. Negative sizes become 0 and colors are
 * copied. equals and hashCode cover all six fields, so equal settings share one cached image.
 */
package com.ibm.rdm.ba.infra.ui.render.factory;

import com.ibm.rdm.ba.infra.ui.render.RenderInfo;

import org.eclipse.swt.graphics.RGB;

/**
 * A render info value: size, aspect ratio, anti-aliasing and replacement colors.
 */
public class RenderedImageKey implements RenderInfo {

	/**
	 * 0 means the image's own size on that side.
	 */
	private int width;

	private int height;

	private boolean maintainAspectRatio = true;

	private boolean antiAlias = true;

	private RGB background;

	private RGB foreground;

	/**
	 * Starts with the image's own size, aspect ratio kept, anti-aliasing on and the original
	 * colors.
	 */
	public RenderedImageKey() {
	}

	public RenderedImageKey(RenderInfo info) {
		// A null info leaves the defaults.
		if (info != null) {
			setValues(info.getWidth(), info.getHeight(), info.shouldMaintainAspectRatio(), info.shouldAntiAlias(),
					info.getBackgroundColor(), info.getForegroundColor());
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean shouldMaintainAspectRatio() {
		return maintainAspectRatio;
	}

	public boolean shouldAntiAlias() {
		return antiAlias;
	}

	public RGB getBackgroundColor() {
		return background;
	}

	public RGB getForegroundColor() {
		return foreground;
	}

	public void setValues(int width, int height, boolean maintainAspectRatio, boolean antiAlias, RGB background,
			RGB foreground) {
		// A negative size such as -5 becomes 0, meaning the image's own size.
		this.width = Math.max(0, width);
		this.height = Math.max(0, height);
		this.maintainAspectRatio = maintainAspectRatio;
		this.antiAlias = antiAlias;
		// RGB has public mutable fields, so copying keeps later changes to the caller's object out
		// of this key and its hash.
		this.background = background == null ? null : new RGB(background.red, background.green, background.blue);
		this.foreground = foreground == null ? null : new RGB(foreground.red, foreground.green, foreground.blue);
	}

	@Override
	public boolean equals(Object obj) {
		// Only another RenderedImageKey can be equal, so other RenderInfo implementations must be
		// wrapped first, as the factory and AbstractRenderedImage do.
		if (!(obj instanceof RenderedImageKey)) {
			return false;
		}
		RenderedImageKey other = (RenderedImageKey) obj;
		return width == other.width && height == other.height && maintainAspectRatio == other.maintainAspectRatio
				&& antiAlias == other.antiAlias && equal(background, other.background)
				&& equal(foreground, other.foreground);
	}

	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		int result = width * 31 + height;
		result = result * 31 + (maintainAspectRatio ? 1 : 0);
		result = result * 31 + (antiAlias ? 1 : 0);
		result = result * 31 + (background == null ? 0 : background.hashCode());
		result = result * 31 + (foreground == null ? 0 : foreground.hashCode());
		return result;
	}
}
