/*
 * Paints a header-style background: a 20-pixel gradient band at the top, a second gradient over
 * the remaining height, and two one-pixel lines along the bottom edge. Every paint colour comes
 * from a HeaderFigureCustomization, with DefaultHeaderFigureCustomization giving a fixed palette,
 * and each descriptor becomes a Color through the figure's own LocalResourceManager, which also
 * supplies the constructor's foreground colour.
 */
package com.ibm.rdm.ui.gef.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

public abstract class AbstractHeaderFigure extends Figure {

	private static final ColorDescriptor FOREGROUND_COLOR = ColorDescriptor.createFrom(new RGB(46, 106, 194));

	public static class DefaultHeaderFigureCustomization implements HeaderFigureCustomization {
		private final ColorDescriptor TOP_GRADIENT_FOREGROUND = ColorDescriptor.createFrom(new RGB(225, 234, 245));
		private final ColorDescriptor TOP_GRADIENT_BACKGROUND = ColorDescriptor.createFrom(new RGB(209, 223, 240));
		private final ColorDescriptor BOTTOM_GRADIENT_FOREGROUND = ColorDescriptor.createFrom(new RGB(199, 216, 237));
		private final ColorDescriptor BOTTOM_GRADIENT_BACKGROUND = ColorDescriptor.createFrom(new RGB(219, 231, 243));
		private final ColorDescriptor BOTTOM_LINE_COLOR = ColorDescriptor.createFrom(new RGB(131, 166, 220));
		private final ColorDescriptor TITLE_FONT_COLOR = ColorDescriptor.createFrom(new RGB(49, 106, 197));

		public ColorDescriptor getTitleFontColor() {
			return TITLE_FONT_COLOR;
		}
		
		public ColorDescriptor getTopGradientForeground() {
			return TOP_GRADIENT_FOREGROUND;
		}
		
		public ColorDescriptor getTopGradientBackground() {
			return TOP_GRADIENT_BACKGROUND;
		}
		
		public ColorDescriptor getBottomGradientForeground() {
			return BOTTOM_GRADIENT_FOREGROUND;
		}
		
		public ColorDescriptor getBottomGradientBackground() {
			return BOTTOM_GRADIENT_BACKGROUND;
		}
		
		/**
		 * The upper of the two bottom lines is white; a new descriptor is built from the draw2d
		 * constant on each call.
		 */
		public ColorDescriptor getBottomLineColor1() {
			return ColorDescriptor.createFrom(ColorConstants.white);
		}
		
		public ColorDescriptor getBottomLineColor2() {
			return BOTTOM_LINE_COLOR;
		}
	}

	public static interface HeaderFigureCustomization {
		
		ColorDescriptor getTitleFontColor();
		
		ColorDescriptor getTopGradientForeground();

		ColorDescriptor getTopGradientBackground();

		ColorDescriptor getBottomGradientForeground();

		ColorDescriptor getBottomGradientBackground();

		ColorDescriptor getBottomLineColor1();

		ColorDescriptor getBottomLineColor2();
	}

	/**
	 * Layered over the shared JFace resources; getColor and the constructor obtain every colour
	 * the figure uses through it.
	 */
	protected ResourceManager localResourceManager;
	protected HeaderFigureCustomization customization;

	public AbstractHeaderFigure(HeaderFigureCustomization customization) {
		this.localResourceManager = new LocalResourceManager(JFaceResources.getResources());
		this.customization = customization;
		setForegroundColor(localResourceManager.createColor(FOREGROUND_COLOR));
		// Margins are top 2, left 3, bottom 4 and right 6 pixels.
		setBorder(new MarginBorder(2, 3, 4, 6));
	}

	protected Color getColor(ColorDescriptor desc) {
		return localResourceManager.get(desc);
	}

	@Override
	protected void paintFigure(Graphics g) {
		// Header band: a copy of the bounds cut to 20 pixels high at the same origin; passing true
		// to fillGradient runs the gradient top to bottom from the foreground to the background
		// colour.
		Rectangle area = getBounds().getCopy();

		// header
		area.setSize(area.getSize().width, 20);
		area.setLocation(area.getLocation().x, area.getLocation().y);

		g.setForegroundColor(getColor(customization.getTopGradientForeground()));
		g.setBackgroundColor(getColor(customization.getTopGradientBackground()));
		g.fillGradient(area, true);

		// background
		area = getBounds().getCopy();
		// The body starts 20 pixels lower and takes the rest of the height, e.g. bounds y=100,
		// height 80 give y=120, height 60.
		area.setSize(area.getSize().width, area.getSize().height - 20);
		area.setLocation(area.getLocation().x, area.getLocation().y + 20);

		g.setForegroundColor(getColor(customization.getBottomGradientForeground()));
		g.setBackgroundColor(getColor(customization.getBottomGradientBackground()));
		g.fillGradient(area, true);

		// The bounds' bottom edge y + height lies one pixel outside the figure, so the first
		// upward shift puts line colour 2 on the last row inside, and the second shift puts line
		// colour 1 on the row just above it.
		Rectangle stroke = getBounds().getCopy();
		stroke.performTranslate(0, -1);
		g.setForegroundColor(getColor(customization.getBottomLineColor2()));
		g.drawLine(stroke.getBottomLeft(), stroke.getBottomRight());
		stroke.performTranslate(0, -1);
		g.setForegroundColor(getColor(customization.getBottomLineColor1()));
		g.drawLine(stroke.getBottomLeft(), stroke.getBottomRight());
	}
}
