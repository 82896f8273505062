package com.ibm.rdm.draw2d.text;

import org.eclipse.draw2d.geometry.Rectangle;

/**
 * A piece of content placed on one line of a flow. The layout sets its x position and width, and
 * its baseline once the line it sits on is closed.
 */
public abstract class FlowBox {

	/**
	 * Set by LineContext when the box is added, then shifted at the end of the line for centered
	 * or right alignment.
	 */
	protected int x;

	protected int width;

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public abstract int getAscent();

	public abstract int getDescent();

	public abstract int getBaseline();

	/**
	 * True when the point lies within the box, from its ascent above the baseline to its descent
	 * below it.
	 */
	public boolean containsPoint(int px, int py) {
		return px >= getX() && px < getX() + getWidth() && py >= getBaseline() - getAscent()
				&& py < getBaseline() + getDescent();
	}

	/**
	 * Called by the layout when the line holding this box gets its baseline.
	 */
	void setBaseline(int baseline) {
	}

	/**
	 * Spans from the top of the ascent to the bottom of the descent. For example, baseline 20,
	 * ascent 12 and descent 4 give y 8 and height 16.
	 */
	Rectangle toRectangle() {
		return new Rectangle(getX(), getBaseline() - getAscent(), getWidth(), getAscent() + getDescent());
	}
}
