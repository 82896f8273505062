/*
 * Lays out an icon and a text that is split into lines at line breaks and, when wrapping is on,
 * also broken at whitespace to fit a width. getLines caches the lines for one width in lines and
 * linesWidth; the setters that change text, icon, gap, wrapping, placement or font, as well as
 * invalidate, clear that cache so the next call rebuilds it. Sizing, the placement done in
 * computeLocations and painting all go through getTextSize and getLines. Icon and text are then
 * positioned by the label alignment and text placement, and paintText draws each line justified,
 * underlined or struck through.
 */
package com.ibm.rdm.ba.infra.ui.figures;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * A label with an optional icon whose text can wrap at word boundaries to fit the width it is given.
 * The text can be underlined or struck through, and the label shows selection and focus.
 */
public class WrapLabel extends Figure implements PositionConstants {

	/**
	 * This string is measured only for the minimum width and is never drawn.
	 */
	private static final String ELLIPSIS = "..."; //$NON-NLS-1$

	private String text = ""; //$NON-NLS-1$

	private Image icon;

	/**
	 * The gap is counted in computeLocations only when there is both an icon and some text.
	 */
	private int iconTextGap = 3;

	private boolean textWrap;

	private int textJustification = CENTER;

	private int labelAlignment = CENTER;

	private int textPlacement = EAST;

	private boolean underlined;

	private boolean strikedThrough;

	private boolean selected;

	private boolean hasFocus;

	/** The displayed lines, for the current width. */
	private String[] lines;

	/**
	 * The value -2 is written together with lines being cleared, marking that no width has been
	 * cached yet.
	 */
	private int linesWidth = -2;

	public WrapLabel() {
	}

	public WrapLabel(String text) {
		setText(text);
	}

	public WrapLabel(Image icon) {
		setIcon(icon);
	}

	public WrapLabel(String text, Image icon) {
		setText(text);
		setIcon(icon);
	}

	public String getText() {
		return text;
	}

	public void setText(String s) {
		// Null is stored as empty text, and equal text returns early without any relayout.
		String newText = s == null ? "" : s; //$NON-NLS-1$
		if (newText.equals(text)) {
			return;
		}
		text = newText;
		invalidateLines();
		revalidate();
		repaint();
	}

	public Image getIcon() {
		return icon;
	}

	public void setIcon(Image image) {
		// The icon is compared by identity, so the same Image set again does nothing.
		if (icon == image) {
			return;
		}
		icon = image;
		invalidateLines();
		revalidate();
		repaint();
	}

	public int getIconTextGap() {
		return iconTextGap;
	}

	public void setIconTextGap(int gap) {
		iconTextGap = gap;
		// The gap reduces the width available to horizontally placed text, so the wrapped lines
		// may change.
		invalidateLines();
		revalidate();
	}

	public boolean isTextWrapOn() {
		return textWrap;
	}

	public void setTextWrap(boolean wrap) {
		textWrap = wrap;
		invalidateLines();
		revalidate();
		repaint();
	}

	/**
	 * The alignment of the lines among themselves: {@link #LEFT}, {@link #CENTER} or
	 * {@link #RIGHT}.
	 */
	public int getTextJustification() {
		return textJustification;
	}

	public void setTextJustification(int justification) {
		// Justification does not affect where lines break, so repainting is enough.
		textJustification = justification;
		repaint();
	}

	/**
	 * Same as {@link #setTextJustification(int)}.
	 */
	public void setTextWrapAlignment(int alignment) {
		setTextJustification(alignment);
	}

	/**
	 * The alignment of the icon and text within the label's area: a {@link PositionConstants}
	 * value.
	 */
	public int getLabelAlignment() {
		return labelAlignment;
	}

	public void setLabelAlignment(int alignment) {
		labelAlignment = alignment;
		repaint();
	}

	/**
	 * Same as {@link #setLabelAlignment(int)}.
	 */
	public void setTextAlignment(int alignment) {
		setLabelAlignment(alignment);
	}

	/**
	 * Where the text is placed relative to the icon: {@link #EAST}, {@link #WEST}, {@link #NORTH}
	 * or {@link #SOUTH}.
	 */
	public int getTextPlacement() {
		return textPlacement;
	}

	public void setTextPlacement(int placement) {
		textPlacement = placement;
		invalidateLines();
		revalidate();
		repaint();
	}

	public boolean isTextUnderlined() {
		return underlined;
	}

	public void setTextUnderline(boolean underline) {
		underlined = underline;
		repaint();
	}

	public boolean isTextStrikedThrough() {
		return strikedThrough;
	}

	public void setTextStrikeThrough(boolean strikeThrough) {
		strikedThrough = strikeThrough;
		repaint();
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean b) {
		selected = b;
		repaint();
	}

	public boolean hasFocus() {
		return hasFocus;
	}

	public void setFocus(boolean b) {
		hasFocus = b;
		repaint();
	}

	@Override
	public void setFont(Font f) {
		super.setFont(f);
		// A different font changes every measured width, so the cached lines are no longer valid.
		invalidateLines();
	}

	@Override
	public void invalidate() {
		// Clearing the lines here makes the next layout pass break the text again for the new
		// size.
		invalidateLines();
		super.invalidate();
	}

	private void invalidateLines() {
		lines = null;
		linesWidth = -2;
	}

	protected Dimension getIconSize() {
		if (icon == null) {
			return new Dimension();
		}
		org.eclipse.swt.graphics.Rectangle r = icon.getBounds();
		return new Dimension(r.width, r.height);
	}

	private boolean isHorizontalPlacement() {
		return textPlacement == EAST || textPlacement == WEST;
	}

	private int getLineHeight() {
		Font font = getFont();
		// Without a font the line height and text widths are 0, so the text takes up no space.
		return font == null ? 0 : org.eclipse.draw2d.FigureUtilities.getFontMetrics(font).getHeight();
	}

	private int textWidth(String s) {
		Font font = getFont();
		return font == null ? 0 : org.eclipse.draw2d.FigureUtilities.getTextWidth(s, font);
	}

	/**
	 * The lines of the text for the given text width (-1: no limit).
	 */
	protected String[] getLines(int availableWidth) {
		// The cache is reused only for exactly the same width.
		if (lines != null && linesWidth == availableWidth) {
			return lines;
		}
		List<String> result = new ArrayList<String>();
		// The -1 limit keeps trailing empty paragraphs, so "a\n" gives the two lines "a" and "".
		for (String paragraph : text.split("\r\n|\n|\r", -1)) { //$NON-NLS-1$
			// A paragraph is kept whole when wrapping is off, when the width is unlimited or when
			// it already fits.
			if (!textWrap || availableWidth < 0 || textWidth(paragraph) <= availableWidth) {
				result.add(paragraph);
				continue;
			}
			StringBuilder line = new StringBuilder();
			// Splitting after each whitespace character keeps the space with the preceding word:
			// "ab cd ef" gives "ab ", "cd " and "ef".
			for (String word : paragraph.split("(?<=\\s)")) { //$NON-NLS-1$
				String candidate = line.toString() + word;
				// When adding the word would overflow a non-empty line, that line is emitted
				// trimmed and a new one is started.
				if (line.length() > 0 && textWidth(candidate.trim()) > availableWidth) {
					result.add(line.toString().trim());
					line.setLength(0);
				}
				// a single word too long for the width is cut into pieces
				while (textWidth(word.trim()) > availableWidth && word.trim().length() > 1 && line.length() == 0) {
					// The cut is shortened from the end until the prefix fits or only one
					// character is left; if 4 characters fit, "abcdefghij" yields "abcd" and
					// "efgh", and "ij" starts the next line.
					int cut = word.length();
					while (cut > 1 && textWidth(word.substring(0, cut).trim()) > availableWidth) {
						cut--;
					}
					result.add(word.substring(0, cut).trim());
					word = word.substring(cut);
				}
				line.append(word);
			}
			// The last line is always added, so an empty paragraph still yields one empty line.
			result.add(line.toString().trim());
		}
		lines = result.toArray(new String[result.size()]);
		linesWidth = availableWidth;
		return lines;
	}

	/**
	 * The text as displayed, with its lines joined by new lines.
	 */
	public String getSubStringText() {
		// The client area width is used here whether or not wrapping is on; with wrapping off,
		// getLines returns whole paragraphs anyway.
		String[] current = getLines(getAvailableTextWidth(getClientArea().width));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < current.length; i++) {
			if (i > 0) {
				sb.append('\n');
			}
			sb.append(current[i]);
		}
		return sb.toString();
	}

	private int getAvailableTextWidth(int width) {
		if (width < 0) {
			return -1;
		}
		if (icon != null && isHorizontalPlacement()) {
			// Only text beside the icon loses the icon's width and the gap: 100 wide with a
			// 16-pixel icon and a gap of 3 leaves 81, and never less than 0.
			return Math.max(0, width - getIconSize().width - iconTextGap);
		}
		return width;
	}

	/**
	 * The size of the text laid out in the given width (-1: no limit).
	 */
	protected Dimension getTextSize(int wHint) {
		String[] current = getLines(getAvailableTextWidth(wHint));
		int width = 0;
		for (String line : current) {
			width = Math.max(width, textWidth(line));
		}
		// The width is that of the widest line, and the height is the number of lines times the
		// font's line height.
		return new Dimension(width, current.length * getLineHeight());
	}

	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		// A preferred size set explicitly on the figure is returned as it is.
		if (prefSize != null) {
			return prefSize;
		}
		Insets insets = getInsets();
		int width = wHint < 0 ? -1 : Math.max(0, wHint - insets.getWidth());
		// With wrapping off, -1 gives one line per paragraph whatever the hint.
		Dimension textSize = getTextSize(textWrap ? width : -1);
		Dimension iconSize = getIconSize();
		Dimension size;
		if (icon == null) {
			size = textSize;
		} else if (text.length() == 0) {
			// An icon with empty text takes only the icon's size, with no gap.
			size = iconSize;
		} else if (isHorizontalPlacement()) {
			// A 16 by 16 icon, a gap of 3 and 50 by 30 of text give 69 by 30.
			size = new Dimension(iconSize.width + iconTextGap + textSize.width, Math.max(iconSize.height, textSize.height));
		} else {
			size = new Dimension(Math.max(iconSize.width, textSize.width), iconSize.height + iconTextGap + textSize.height);
		}
		return size.getExpanded(insets.getWidth(), insets.getHeight());
	}

	@Override
	public Dimension getMinimumSize(int wHint, int hHint) {
		if (minSize != null) {
			return minSize;
		}
		Insets insets = getInsets();
		Dimension iconSize = getIconSize();
		int lineHeight = getLineHeight();
		// The minimum is wide enough for the icon or the ellipsis and tall enough for the icon or
		// one line of text.
		int ellipsis = textWidth(ELLIPSIS);
		return new Dimension(Math.max(iconSize.width, ellipsis) + insets.getWidth(),
				Math.max(iconSize.height, lineHeight) + insets.getHeight());
	}

	/**
	 * The bounds of the text, in the label's coordinates.
	 */
	public Rectangle getTextBounds() {
		Rectangle area = getClientArea();
		Dimension textSize = getTextSize(textWrap ? area.width : -1);
		Point location = getTextLocation();
		// The computed location is an offset from the bounds' top left, so the bounds origin is
		// added to it.
		return new Rectangle(bounds.x + location.x, bounds.y + location.y, textSize.width, textSize.height);
	}

	/**
	 * The bounds of the icon, in the label's coordinates (empty without an icon).
	 */
	public Rectangle getIconBounds() {
		Point location = getIconLocation();
		Dimension size = getIconSize();
		return new Rectangle(bounds.x + location.x, bounds.y + location.y, size.width, size.height);
	}

	/**
	 * The location of the text relative to the label's top left corner.
	 */
	protected Point getTextLocation() {
		return computeLocations()[1];
	}

	/**
	 * The location of the icon relative to the label's top left corner.
	 */
	public Point getIconLocation() {
		return computeLocations()[0];
	}

	private Point[] computeLocations() {
		Rectangle area = getClientArea();
		// With wrapping on, the full area width is passed because getTextSize subtracts the icon
		// itself; -1 results only when the area width is negative.
		Dimension textSize = getTextSize(textWrap ? getAvailableTextWidth(area.width) == -1 ? -1 : area.width : -1);
		Dimension iconSize = getIconSize();
		Dimension total;
		boolean hasIcon = icon != null;
		boolean hasText = text.length() > 0;
		int gap = hasIcon && hasText ? iconTextGap : 0;
		if (isHorizontalPlacement()) {
			total = new Dimension(iconSize.width + gap + textSize.width, Math.max(iconSize.height, textSize.height));
		} else {
			total = new Dimension(Math.max(iconSize.width, textSize.width), iconSize.height + gap + textSize.height);
		}
		// The position starts at the client area's offset from the bounds, which is the left and
		// top insets.
		int x = area.x - bounds.x;
		int y = area.y - bounds.y;
		// EAST without WEST moves the block to the right, WEST leaves it at the left, and anything
		// else centers it: an area 100 wide with a block 60 wide gives +40 or +20. The vertical
		// case works the same way with SOUTH and NORTH.
		if ((labelAlignment & EAST) != 0 && (labelAlignment & WEST) == 0) {
			x += area.width - total.width;
		} else if ((labelAlignment & WEST) == 0) {
			x += (area.width - total.width) / 2;
		}
		if ((labelAlignment & SOUTH) != 0 && (labelAlignment & NORTH) == 0) {
			y += area.height - total.height;
		} else if ((labelAlignment & NORTH) == 0) {
			y += (area.height - total.height) / 2;
		}
		Point iconLoc;
		Point textLoc;
		// EAST, and any value not listed, puts the icon first and the text after it; the smaller
		// of the two is centered across the block.
		switch (textPlacement) {
		case WEST:
			textLoc = new Point(x, y + (total.height - textSize.height) / 2);
			iconLoc = new Point(x + textSize.width + gap, y + (total.height - iconSize.height) / 2);
			break;
		case NORTH:
			textLoc = new Point(x + (total.width - textSize.width) / 2, y);
			iconLoc = new Point(x + (total.width - iconSize.width) / 2, y + textSize.height + gap);
			break;
		case SOUTH:
			iconLoc = new Point(x + (total.width - iconSize.width) / 2, y);
			textLoc = new Point(x + (total.width - textSize.width) / 2, y + iconSize.height + gap);
			break;
		default:
			iconLoc = new Point(x, y + (total.height - iconSize.height) / 2);
			textLoc = new Point(x + iconSize.width + gap, y + (total.height - textSize.height) / 2);
			break;
		}
		return new Point[] { iconLoc, textLoc };
	}

	@Override
	protected void paintFigure(Graphics graphics) {
		// The background is filled only when the figure is opaque.
		if (isOpaque()) {
			super.paintFigure(graphics);
		}
		Rectangle area = getClientArea();
		if (selected) {
			graphics.pushState();
			graphics.setBackgroundColor(ColorConstants.menuBackgroundSelected);
			// The selection highlights only the text bounds; the white foreground is set after
			// popState, so it stays in effect for the text painted below.
			graphics.fillRectangle(getTextBounds());
			graphics.popState();
			graphics.setForegroundColor(ColorConstants.white);
		}
		if (icon != null) {
			Point p = getIconLocation();
			graphics.drawImage(icon, bounds.x + p.x, bounds.y + p.y);
		}
		// The lines are joined with new lines here and split again in paintText.
		String[] shown = getLines(textWrap ? getAvailableTextWidth(area.width) : -1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < shown.length; i++) {
			if (i > 0) {
				sb.append('\n');
			}
			sb.append(shown[i]);
		}
		paintText(graphics, sb.toString());
		if (hasFocus) {
			graphics.pushState();
			graphics.setForegroundColor(ColorConstants.black);
			graphics.setBackgroundColor(ColorConstants.white);
			// The focus box lies one pixel outside the text, and one is subtracted because the
			// drawn rectangle reaches one pixel past its width and height.
			Rectangle focus = getTextBounds().expand(1, 1);
			graphics.drawFocus(focus.x, focus.y, focus.width - 1, focus.height - 1);
			graphics.popState();
		}
	}

	/**
	 * Paints the text shown (its lines joined by new lines) at the text location, justified,
	 * underlined and struck through as set.
	 */
	public void paintText(Graphics graphics, String subString) {
		Rectangle area = getClientArea();
		Point textLoc = getTextLocation();
		// Empty text gives no lines at all rather than one empty line.
		String[] current = subString.length() == 0 ? new String[0] : subString.split("\n", -1); //$NON-NLS-1$
		Dimension textSize = getTextSize(textWrap ? area.width : -1);
		int lineHeight = getLineHeight();
		int y = bounds.y + textLoc.y;
		for (String line : current) {
			int lineWidth = textWidth(line);
			int x = bounds.x + textLoc.x;
			if (textJustification == RIGHT) {
				x += textSize.width - lineWidth;
			} else if (textJustification == CENTER) {
				x += (textSize.width - lineWidth) / 2;
			}
			if (isEnabled()) {
				graphics.drawText(line, x, y);
			} else {
				graphics.pushState();
				graphics.setForegroundColor(ColorConstants.buttonLightest);
				graphics.drawText(line, x + 1, y + 1);
				graphics.setForegroundColor(ColorConstants.buttonDarker);
				graphics.drawText(line, x, y);
				graphics.popState();
			}
			if (underlined) {
				// The underline sits on the last pixel row of the line and the strike-through on
				// its middle row.
				graphics.drawLine(x, y + lineHeight - 1, x + lineWidth, y + lineHeight - 1);
			}
			if (strikedThrough) {
				graphics.drawLine(x, y + lineHeight / 2, x + lineWidth, y + lineHeight / 2);
			}
			y += lineHeight;
		}
	}

	@Override
	public String toString() {
		return "WrapLabel(" + text + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
