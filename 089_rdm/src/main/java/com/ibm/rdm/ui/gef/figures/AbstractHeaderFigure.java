/*
 * Paints a header background in three passes: a 20-pixel top band filled with one vertical
 * gradient, the rest of the height filled with a second gradient, and two one-pixel lines along
 * the bottom edge. Every colour used in those passes comes from the HeaderFigureCustomization
 * given to the constructor, and DefaultHeaderFigureCustomization supplies a blue palette.
 * Descriptors become SWT colours through the figure's own local resource manager.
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

	/**
	 * Figure-wide foreground colour, set once in the constructor; paintFigure never reads the
	 * customization's title font colour.
	 */
	private static final ColorDescriptor FOREGROUND_COLOR = ColorDescriptor.createFrom(new RGB(46, 106, 194));

	public static class DefaultHeaderFigureCustomization implements HeaderFigureCustomization {
		private final ColorDescriptor TOP_GRADIENT_FOREGROUND = ColorDescriptor
				.createFrom(new RGB(225, 234, 245));
		private final ColorDescriptor TOP_GRADIENT_BACKGROUND = ColorDescriptor
				.createFrom(new RGB(209, 223, 240));
		private final ColorDescriptor BOTTOM_GRADIENT_FOREGROUND = ColorDescriptor
				.createFrom(new RGB(199, 216, 237));
		private final ColorDescriptor BOTTOM_GRADIENT_BACKGROUND = ColorDescriptor
				.createFrom(new RGB(219, 231, 243));
		private final ColorDescriptor BOTTOM_LINE_COLOR = ColorDescriptor
				.createFrom(new RGB(131, 166, 220));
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

		public ColorDescriptor getBottomLineColor1() {
			return ColorDescriptor.createFrom(ColorConstants.white);
		}

		public ColorDescriptor getBottomLineColor2() {
			return BOTTOM_LINE_COLOR;
		}
	}

	/**
	 * Palette read on every paint, so an implementation may return different descriptors over
	 * time.
	 */
	public interface HeaderFigureCustomization {

		ColorDescriptor getTitleFontColor();

		ColorDescriptor getTopGradientForeground();

		ColorDescriptor getTopGradientBackground();

		ColorDescriptor getBottomGradientForeground();

		ColorDescriptor getBottomGradientBackground();

		ColorDescriptor getBottomLineColor1();

		ColorDescriptor getBottomLineColor2();

	}

	/**
	 * Colours returned by getColor belong to this manager, which sits on the shared JFace
	 * resources.
	 */
	protected ResourceManager localResourceManager = new LocalResourceManager(JFaceResources.getResources());
	protected HeaderFigureCustomization customization;

	public AbstractHeaderFigure(HeaderFigureCustomization customization) {
		this.customization = customization;
		// MarginBorder insets are top 2, left 3, bottom 4, right 6.
		setForegroundColor(localResourceManager.createColor(FOREGROUND_COLOR));
		setBorder(new MarginBorder(2, 3, 4, 6));
	}

	protected Color getColor(ColorDescriptor desc) {
		return (Color) localResourceManager.get(desc);
	}

	protected void paintFigure(Graphics g) {
		// Top band is full width with a fixed height of 20; fillGradient with true blends
		// vertically from the foreground to the background colour.
		Rectangle area = getBounds().getCopy();
		area.setSize(area.getSize().width, 20);
		area.setLocation(area.getLocation().x, area.getLocation().y);

		g.setForegroundColor(getColor(customization.getTopGradientForeground()));
		g.setBackgroundColor(getColor(customization.getTopGradientBackground()));

		g.fillGradient(area, true);

		// The bottom band starts 20 pixels down and takes the rest of the height: for bounds at y
		// 0 with height 100, it covers y 20 to 100 with height 80.
		area = getBounds().getCopy();
		area.setSize(area.getSize().width, area.getSize().height - 20);
		area.setLocation(area.getLocation().x, area.getLocation().y + 20);

		g.setForegroundColor(getColor(customization.getBottomGradientForeground()));
		g.setBackgroundColor(getColor(customization.getBottomGradientBackground()));

		g.fillGradient(area, true);

		Rectangle stroke = getBounds().getCopy();
		// getBottomLeft lies one row below the bounds, so shifting up by 1 puts this line on the
		// last row inside the figure. The next shift draws the first line colour one row above it.
		stroke.performTranslate(0, -1);
		g.setForegroundColor(getColor(customization.getBottomLineColor2()));
		g.drawLine(stroke.getBottomLeft(), stroke.getBottomRight());

		stroke.performTranslate(0, -1);
		g.setForegroundColor(getColor(customization.getBottomLineColor1()));
		g.drawLine(stroke.getBottomLeft(), stroke.getBottomRight());
	}

}
