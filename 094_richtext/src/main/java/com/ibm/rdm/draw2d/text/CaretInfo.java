package com.ibm.rdm.draw2d.text;

import org.eclipse.draw2d.geometry.Translatable;

/**
 * Where a caret is drawn: its x position, its top and its ascent and descent around the baseline.
 */
public class CaretInfo implements Translatable {

	private int x;

	private int y;

	private int ascent;

	private int descent;

	/**
	 * A caret is visible until setVisible(false) is called.
	 */
	private boolean visible = true;

	/**
	 * @param x the caret's x position
	 * @param y the top of the caret
	 * @param ascent the height above the baseline
	 * @param descent the depth below the baseline
	 */
	public CaretInfo(int x, int y, int ascent, int descent) {
		this.x = x;
		this.y = y;
		this.ascent = ascent;
		this.descent = descent;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getHeight() {
		return ascent + descent;
	}

	public int getBaseline() {
		return y + ascent;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void performScale(double factor) {
		// Position is floored and ascent and descent are ceiled, so the scaled caret never falls
		// short; factor 1.5 turns x 3 into 4 and ascent 5 into 8.
		x = (int) Math.floor(x * factor);
		y = (int) Math.floor(y * factor);
		ascent = (int) Math.ceil(ascent * factor);
		descent = (int) Math.ceil(descent * factor);
	}

	public void performTranslate(int dx, int dy) {
		// Only the position moves; ascent and descent are unchanged.
		x += dx;
		y += dy;
	}
}
