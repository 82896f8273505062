package com.ibm.rdm.draw2d.text;

import com.ibm.icu.text.BreakIterator;

import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;

/**
 * A run of text in one font, wrapped at word boundaries into one {@link TextFragmentBox} per line.
 * A carriage return or line feed ends the line after it. Offsets are indexes into the text.
 */
public class TextFlow extends InlineFlow {

	private String text;

	public TextFlow() {
		this(""); //$NON-NLS-1$
	}

	public TextFlow(String text) {
		// A null text is kept as empty, so the rest of the class never meets null.
		this.text = text == null ? "" : text; //$NON-NLS-1$
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		if (text == null)
			text = ""; //$NON-NLS-1$
		// The same text skips the revalidate and the repaint.
		if (text.equals(this.text))
			return;
		this.text = text;
		revalidate();
		repaint();
	}

	private static boolean isDelimiter(char c) {
		return c == '\r' || c == '\n';
	}

	/**
	 * The width of the text between the offsets, without line delimiters.
	 */
	int widthOf(int start, int end) {
		// Line delimiters are left out, since they take no width; a range of only delimiters gives
		// 0 without measuring.
		StringBuilder visible = new StringBuilder(end - start);
		for (int i = start; i < end; i++) {
			if (!isDelimiter(text.charAt(i)))
				visible.append(text.charAt(i));
		}
		if (visible.length() == 0)
			return 0;
		return FigureUtilities.getStringExtents(visible.toString(), getFont()).width;
	}

	/**
	 * Number of characters of the fragment that are not trailing line delimiters.
	 */
	private int visibleLength(TextFragmentBox box) {
		int length = box.length;
		// For example, a fragment "ab\r\n" has 2 visible characters.
		while (length > 0 && isDelimiter(text.charAt(box.offset + length - 1)))
			length--;
		return length;
	}

	void layoutInline(LineContext context) {
		fragments.clear();
		FlowBorder border = getFlowBorder();
		if (border != null && border.getLeftMargin() > 0)
			context.add(new ContentBox(border.getLeftMargin(), 0, 0));
		FontMetrics metrics = FigureUtilities.getFontMetrics(getFont());
		// The leading is counted in the ascent, so lines are spaced by the font's full height.
		int ascent = metrics.getAscent() + metrics.getLeading();
		int descent = metrics.getDescent();
		if (text.length() == 0) {
			// Empty text still gets one zero-width fragment, so the flow has a line height and a
			// place for the caret.
			context.add(createFragment(0, 0, ascent, descent));
		} else {
			BreakIterator breaks = BreakIterator.getLineInstance();
			breaks.setText(text);
			int start = 0;
			while (start < text.length()) {
				// fit returns start only when nothing fits on a line that already holds boxes.
				// Ending that line and retrying gives an empty line, where fit always takes at
				// least one character, so the loop always advances.
				int end = fit(breaks, start, context.getRemainingWidth(), context.isOccupied());
				if (end == start) {
					context.endLine();
					continue;
				}
				context.add(createFragment(start, end, ascent, descent));
				start = end;
				// A line ends after a delimiter or when text remains. The last run stays open, so
				// following inline content continues on its line.
				if (isDelimiter(text.charAt(end - 1)) || start < text.length())
					context.endLine();
			}
		}
		// The right margin follows the last fragment, so it lands on the last line only.
		if (border != null && border.getRightMargin() > 0)
			context.add(new ContentBox(border.getRightMargin(), 0, 0));
	}

	private TextFragmentBox createFragment(int start, int end, int ascent, int descent) {
		TextFragmentBox box = new TextFragmentBox(this);
		box.offset = start;
		box.length = end - start;
		box.width = widthOf(start, end);
		box.ascent = ascent;
		box.descent = descent;
		fragments.add(box);
		return box;
	}

	/**
	 * Returns the end of the longest run from start that fits the width, ending at a line break
	 * opportunity or just after a line delimiter. On an empty line at least one word, or when the
	 * word is too wide, at least one character, is taken.
	 */
	private int fit(BreakIterator breaks, int start, int available, boolean occupied) {
		int limit = text.length();
		for (int i = start; i < text.length(); i++) {
			// The run stops after the first delimiter; "\r\n" counts as one delimiter and stays in
			// the run.
			if (isDelimiter(text.charAt(i))) {
				limit = i + 1;
				if (text.charAt(i) == '\r' && limit < text.length() && text.charAt(limit) == '\n')
					limit++;
				break;
			}
		}
		int best = start;
		int candidate = breaks.following(start);
		while (true) {
			if (candidate == BreakIterator.DONE || candidate > limit)
				candidate = limit;
			int trimmed = candidate;
			// Trailing whitespace is not measured, so a space at a break never pushes a word to
			// the next line.
			while (trimmed > start && Character.isWhitespace(text.charAt(trimmed - 1)))
				trimmed--;
			if (widthOf(start, trimmed) > available)
				break;
			// The kept end includes the whitespace, so the next run starts at the next word.
			best = candidate;
			if (candidate >= limit)
				break;
			candidate = breaks.following(candidate);
		}
		// On an empty line where not even one word fits, the word is split. Characters are taken
		// while they fit, always at least one, and the whole word is taken when it fits.
		if (best == start && !occupied) {
			int word = breaks.following(start);
			if (word == BreakIterator.DONE || word > limit)
				word = limit;
			best = start + 1;
			while (best < word && widthOf(start, best + 1) <= available)
				best++;
			if (widthOf(start, word) <= available)
				best = word;
		}
		return best;
	}

	void commitBounds() {
		Rectangle rect = union(fragments);
		setBounds(rect == null ? new Rectangle(getBounds().x, getBounds().y, 0, 0) : rect);
	}

	protected void paintFigure(Graphics graphics) {
		Font font = getFont();
		if (font != null)
			graphics.setFont(font);
		for (FlowBox flowBox : fragments) {
			TextFragmentBox box = (TextFragmentBox) flowBox;
			// Trailing delimiters are not drawn.
			String visible = text.substring(box.offset, box.offset + visibleLength(box));
			if (visible.length() > 0)
				graphics.drawString(visible, box.getX(), box.getBaseline() - box.getAscent());
		}
		// The selection is painted over the text just drawn.
		if (isSelected())
			paintSelection(graphics);
	}

	/**
	 * Fills the selected part of each fragment with the selection color and draws its text again
	 * on top.
	 */
	protected void paintSelection(Graphics graphics) {
		for (FlowBox flowBox : fragments) {
			TextFragmentBox box = (TextFragmentBox) flowBox;
			// The selection is clipped to each fragment. For example, a selection 3..10 on a
			// fragment at offset 8 with length 5 covers 8..10.
			int start = Math.max(selectionStart, box.offset);
			int end = Math.min(selectionEnd, box.offset + box.length);
			if (start >= end)
				continue;
			int x1 = box.getX() + widthOf(box.offset, start);
			int x2 = box.getX() + widthOf(box.offset, end);
			// a selected line delimiter is shown as a small block
			if (isDelimiter(text.charAt(end - 1)))
				x2 += 4;
			int top = box.getBaseline() - box.getAscent();
			graphics.setBackgroundColor(ColorConstants.menuBackgroundSelected);
			// The fill covers the full line height of the fragment.
			graphics.fillRectangle(x1, top, x2 - x1, box.getAscent() + box.getDescent());
			graphics.setForegroundColor(ColorConstants.menuForegroundSelected);
			StringBuilder selected = new StringBuilder();
			for (int i = start; i < end; i++) {
				if (!isDelimiter(text.charAt(i)))
					selected.append(text.charAt(i));
			}
			if (selected.length() > 0)
				graphics.drawString(selected.toString(), x1, top);
		}
	}

	private TextFragmentBox findFragment(int offset) {
		TextFragmentBox last = null;
		for (FlowBox flowBox : fragments) {
			TextFragmentBox box = (TextFragmentBox) flowBox;
			// An offset past every fragment falls to the last fragment; the result is null only
			// when there are no fragments.
			if (offset >= box.offset && offset < box.offset + box.length)
				return box;
			last = box;
		}
		return last;
	}

	/**
	 * Where the caret goes for the character at the offset: before it, or after it when trailing.
	 * The result is in absolute coordinates.
	 */
	public CaretInfo getCaretPlacement(int offset, boolean trailing) {
		TextFragmentBox box = findFragment(offset);
		CaretInfo info;
		// With no fragments, the caret sits at the top left of the bounds, with the bounds' height
		// as its height.
		if (box == null) {
			Rectangle b = getBounds();
			info = new CaretInfo(b.x, b.y, b.height, 0);
		} else {
			// The end is clamped to the fragment. For example, in a fragment at offset 5 with
			// length 3, trailing at offset 6 measures up to 7, and offset 20 measures up to 8.
			int end = Math.min(Math.max(trailing ? offset + 1 : offset, box.offset), box.offset
					+ box.length);
			info = new CaretInfo(box.getX() + widthOf(box.offset, end), box.getBaseline()
					- box.getAscent(), box.getAscent(), box.getDescent());
		}
		// Box positions are in this figure's coordinates, so they are translated for the caller.
		translateToAbsolute(info);
		return info;
	}

	/**
	 * 0 when x lies within the box; otherwise the gap to its nearer edge.
	 */
	private static int hDistance(int x, FlowBox box) {
		if (x < box.getX())
			return box.getX() - x;
		return Math.max(0, x - (box.getX() + box.getWidth()));
	}

	private static int vDistance(int y, FlowBox box) {
		int top = box.getBaseline() - box.getAscent();
		if (y < top)
			return top - y;
		return Math.max(0, y - (box.getBaseline() + box.getDescent()));
	}

	/**
	 * The character of the fragment nearest the x position; trailing[0] is set to 1 when the x
	 * position is past the middle of that character.
	 */
	private int findOffset(TextFragmentBox box, int x, int[] trailing) {
		trailing[0] = 0;
		int length = visibleLength(box);
		if (length == 0)
			return box.offset;
		int previous = box.getX();
		for (int i = 0; i < length; i++) {
			int next = box.getX() + widthOf(box.offset, box.offset + i + 1);
			if (x < next) {
				// Past the middle of the character counts as trailing. For example, a character
				// spanning 10 to 20 is trailing from x 15 on.
				if (x >= (previous + next) / 2)
					trailing[0] = 1;
				return box.offset + i;
			}
			previous = next;
		}
		// Past the last visible character, the result is that character, trailing.
		trailing[0] = 1;
		return box.offset + length - 1;
	}

	/**
	 * Returns the offset nearest the point when this flow comes closer to it than the given
	 * proximity, which is then updated to the new distance; otherwise -1.
	 */
	public int getOffset(Point p, int[] trailing, Dimension proximity) {
		if (proximity == null)
			proximity = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
		TextFragmentBox closest = null;
		for (FlowBox flowBox : fragments) {
			int v = vDistance(p.y, flowBox);
			int h = hDistance(p.x, flowBox);
			// Vertical distance counts first and horizontal distance only breaks ties, so the
			// nearest line beats the nearest column. The updated proximity lets a caller compare
			// results across flows.
			if (v < proximity.height || (v == proximity.height && h < proximity.width)) {
				closest = (TextFragmentBox) flowBox;
				proximity.height = v;
				proximity.width = h;
			}
		}
		if (closest == null)
			return -1;
		return findOffset(closest, p.x, trailing);
	}

	/**
	 * Returns the offset nearest to the point's x position on the line just below (or above) the
	 * point's y position, or -1 when this flow has no such line.
	 */
	public int getNextOffset(Point p, boolean down, int[] trailing) {
		// Finds the nearest baseline strictly below (or above) p.y; the baseline equal to p.y is
		// skipped.
		int target = down ? Integer.MAX_VALUE : Integer.MIN_VALUE;
		for (FlowBox box : fragments) {
			int baseline = box.getBaseline();
			if (down ? baseline > p.y && baseline < target : baseline < p.y && baseline > target)
				target = baseline;
		}
		if (target == Integer.MAX_VALUE || target == Integer.MIN_VALUE)
			return -1;
		TextFragmentBox closest = null;
		int best = Integer.MAX_VALUE;
		for (FlowBox box : fragments) {
			if (box.getBaseline() == target && hDistance(p.x, box) < best) {
				best = hDistance(p.x, box);
				closest = (TextFragmentBox) box;
			}
		}
		return findOffset(closest, p.x, trailing);
	}

	/**
	 * The first offset on the line with the given baseline, or -1.
	 */
	public int getFirstOffsetForLine(int baseline) {
		for (FlowBox flowBox : fragments) {
			if (flowBox.getBaseline() == baseline)
				return ((TextFragmentBox) flowBox).offset;
		}
		return -1;
	}

	/**
	 * The offset of the last visible character on the line with the given baseline, or -1.
	 */
	public int getLastOffsetForLine(int baseline) {
		List<FlowBox> boxes = fragments;
		for (int i = boxes.size() - 1; i >= 0; i--) {
			TextFragmentBox box = (TextFragmentBox) boxes.get(i);
			if (box.getBaseline() == baseline) {
				int length = visibleLength(box);
				// A line holding only delimiters gives -1.
				return length == 0 ? -1 : box.offset + length - 1;
			}
		}
		return -1;
	}

	/**
	 * The next caret offset after the given one; -1 asks for the first.
	 */
	public int getNextVisibleOffset(int offset) {
		if (offset < 0)
			return 0;
		// text.length() is a valid caret offset, after the last character.
		return Math.min(offset + 1, text.length());
	}

	/**
	 * The caret offset before the given one; -1 asks for the last.
	 */
	public int getPreviousVisibleOffset(int offset) {
		if (offset < 0)
			return text.length();
		return Math.max(offset - 1, 0);
	}
}
