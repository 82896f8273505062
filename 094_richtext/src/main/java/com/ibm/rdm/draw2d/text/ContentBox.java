package com.ibm.rdm.draw2d.text;

/**
 * A box with its own ascent and descent, such as a run of text, an adapted figure or a margin.
 */
class ContentBox extends FlowBox {

	int ascent;

	int descent;

	/**
	 * Set by line layout when the box is placed; 0 until then.
	 */
	int baseline;

	ContentBox(int width, int ascent, int descent) {
		this.width = width;
		this.ascent = ascent;
		this.descent = descent;
	}

	public int getAscent() {
		return ascent;
	}

	public int getDescent() {
		return descent;
	}

	public int getBaseline() {
		return baseline;
	}

	void setBaseline(int baseline) {
		this.baseline = baseline;
	}
}
