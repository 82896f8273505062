package com.ibm.rdm.ba.ui.diagram.figures;

/**
 * A callback for a text box that has been dismissed. It receives the text the box held at that
 * moment.
 */
public interface ITextBoxListener {
	/**
	 * Fired when the text box is brought down.
	 * @param text the text that was in the box
	 */
	public void textBoxBroughtDown(String text);
}
