package com.ibm.rdm.draw2d.text;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.PositionConstants;

/**
 * Fills lines of a given width from left to right. Boxes are added to the current line; when a
 * line is ended its boxes get the line's baseline (the tallest ascent below the line top) and are
 * shifted for centered or right alignment.
 */
class LineContext {

	private final int left;

	private final int width;

	private final int alignment;

	private int top;

	private int used;

	private int extent;

	private final List<FlowBox> line = new ArrayList<FlowBox>();

	/** Inline flows being laid out, outermost first. */
	private final List<InlineFlow> open = new ArrayList<InlineFlow>();

	LineContext(int left, int top, int width, int alignment) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.alignment = alignment;
	}

	void add(FlowBox box) {
		// x is measured from left with no alignment; endLine applies the shift.
		box.setX(left + used);
		used += box.getWidth();
		line.add(box);
		// The box is also recorded in the line box of the innermost open inline flow.
		if (!open.isEmpty())
			lineOf(open.size() - 1).add(box);
	}

	/**
	 * The line box of the open inline flow at the given depth, created on first use and nested in
	 * the line box of the enclosing inline flow.
	 */
	private LineBox lineOf(int depth) {
		InlineFlow flow = open.get(depth);
		if (flow.currentLine == null) {
			flow.currentLine = new LineBox();
			flow.fragments.add(flow.currentLine);
			// Enclosing flows get their line box on the same line, so line boxes nest as the flows
			// do.
			if (depth > 0)
				lineOf(depth - 1).add(flow.currentLine);
		}
		return flow.currentLine;
	}

	void beginInline(InlineFlow flow) {
		flow.currentLine = null;
		open.add(flow);
	}

	void endInline(InlineFlow flow) {
		open.remove(flow);
		flow.currentLine = null;
	}

	int getRemainingWidth() {
		return width - used;
	}

	boolean isOccupied() {
		return !line.isEmpty();
	}

	void endLine() {
		// An empty line adds no height.
		if (line.isEmpty())
			return;
		int ascent = 0, descent = 0;
		for (FlowBox box : line) {
			ascent = Math.max(ascent, box.getAscent());
			descent = Math.max(descent, box.getDescent());
		}
		int shift = 0;
		if (alignment == PositionConstants.CENTER)
			shift = Math.max(0, (width - used) / 2);
		else if (alignment == PositionConstants.RIGHT || alignment == PositionConstants.ALWAYS_RIGHT)
			shift = Math.max(0, width - used);
		int baseline = top + ascent;
		for (FlowBox box : line) {
			box.setX(box.getX() + shift);
			box.setBaseline(baseline);
		}
		// The extent includes the alignment shift.
		extent = Math.max(extent, used + shift);
		// The next line starts below this line's deepest descent.
		top = baseline + descent;
		used = 0;
		line.clear();
		// Every open flow starts a new line box on the next line.
		for (InlineFlow flow : open)
			flow.currentLine = null;
	}

	/**
	 * Ends the current line and returns the y below the last line.
	 */
	int finish() {
		endLine();
		return top;
	}

	/**
	 * Moves the next line below a block placed under the lines so far.
	 */
	void skipTo(int y) {
		top = y;
	}

	int getTop() {
		return top;
	}

	/**
	 * The widest line so far, measured from the left edge.
	 */
	int getExtent() {
		return extent;
	}

	void include(int blockExtent) {
		extent = Math.max(extent, blockExtent);
	}
}
