/*
 * Block-level element container with an optional border. It has methods that compute its column
 * count, row count and pixel width.
 */
package com.ibm.rdm.richtext.model;

public interface Table extends ElementContainer, BlockEntity {

	public abstract int getBorder();

	public abstract void setBorder(int value);

	public abstract void unsetBorder();

	public abstract boolean isSetBorder();

	public abstract int calculateNumColumns();

	public abstract int calculateNumRows();

	public abstract boolean isPercentageBased();

	public abstract int calculatePixelWidth();
}
