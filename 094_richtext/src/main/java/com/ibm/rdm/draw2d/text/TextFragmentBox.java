package com.ibm.rdm.draw2d.text;

/**
 * The part of a {@link TextFlow}'s text that lies on one line: <code>length</code> characters
 * starting at <code>offset</code>.
 */
public class TextFragmentBox extends ContentBox {

	public int offset;

	public int length;

	/**
	 * Fixed at construction, so a fragment always stays with the flow it was made for.
	 */
	private final TextFlow owner;

	public TextFragmentBox(TextFlow owner) {
		super(0, 0, 0);
		this.owner = owner;
	}

	/**
	 * The text flow whose text this fragment shows.
	 */
	public TextFlow getFigure() {
		return owner;
	}
}
