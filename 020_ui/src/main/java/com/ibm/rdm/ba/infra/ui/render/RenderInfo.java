package com.ibm.rdm.ba.infra.ui.render;

import org.eclipse.swt.graphics.RGB;

/**
 * How an image is rendered: its size in pixels (0 for the image's own size), whether its aspect
 * ratio is kept, whether it is anti-aliased, and the colors that replace its black (foreground) and
 * white (background), null to keep the image's colors.
 */
public interface RenderInfo {

	int getWidth();

	int getHeight();

	boolean shouldMaintainAspectRatio();

	boolean shouldAntiAlias();

	RGB getBackgroundColor();

	RGB getForegroundColor();

	/**
	 * All values are set in one call; to change one, pass the others back from the getters.
	 */
	void setValues(int width, int height, boolean maintainAspectRatio, boolean antiAlias, RGB background,
			RGB foreground);
}
