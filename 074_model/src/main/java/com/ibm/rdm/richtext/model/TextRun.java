package com.ibm.rdm.richtext.model;

/**
 * A leaf holding editable text; offsets are zero based within this run.
 */
public interface TextRun extends FlowLeaf {

	/**
	 * Gets the text associated with this text run. Text content is contained in
	 * leaf nodes in the text model.
	 *
	 * @return the text associated with this text run
	 */
	public abstract String getText();

	/**
	 * Sets the text associated with this text node
	 * @param text the new text associated with this text run
	 */
	public abstract void setText(String text);

	/**
	 * Insert text into the text node.
	 *
	 * @param text inserted text
	 * @param offset index in this node at which to insert, zero based
	 */
	public abstract void insertText(String text, int offset);

	/**
	 * Replaces text starting at offset and returns the text that was replaced.
	 */
	public abstract String overwriteText(String text, int offset);

	/**
	 * Removes the range from start up to but not including finishPlusOne and returns the removed
	 * text; for example start 2 and finishPlusOne 5 remove three characters.
	 */
	public abstract String removeRange(int start, int finishPlusOne);
}
