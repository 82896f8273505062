package com.ibm.rdm.draw2d.text;

import java.util.ArrayList;
import java.util.List;

/**
 * The boxes of one inline flow that lie on the same line. Its extent, ascent and baseline are
 * those of the boxes it holds.
 */
public class LineBox extends FlowBox {

	private final List<FlowBox> fragments = new ArrayList<FlowBox>();

	public void add(FlowBox box) {
		fragments.add(box);
	}

	public List<FlowBox> getFragments() {
		return fragments;
	}

	public int getX() {
		int min = Integer.MAX_VALUE;
		for (FlowBox box : fragments)
			min = Math.min(min, box.getX());
		// An empty line box reports 0 instead of the starting extreme.
		return fragments.isEmpty() ? 0 : min;
	}

	public int getWidth() {
		int max = Integer.MIN_VALUE;
		for (FlowBox box : fragments)
			max = Math.max(max, box.getX() + box.getWidth());
		// For example, boxes at x 10 width 30 and x 40 width 20 give x 10 and width 50.
		return fragments.isEmpty() ? 0 : max - getX();
	}

	public int getAscent() {
		int ascent = 0;
		for (FlowBox box : fragments)
			ascent = Math.max(ascent, box.getAscent());
		return ascent;
	}

	public int getDescent() {
		int descent = 0;
		for (FlowBox box : fragments)
			descent = Math.max(descent, box.getDescent());
		return descent;
	}

	public int getBaseline() {
		// LineContext gives every box of a line the same baseline, so the first box's baseline
		// stands for the line.
		return fragments.isEmpty() ? 0 : fragments.get(0).getBaseline();
	}
}
