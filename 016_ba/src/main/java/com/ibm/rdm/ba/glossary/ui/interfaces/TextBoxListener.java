/*
 * Ignores text box brought-down notifications by implementing the callback as a no-op.
 */
package com.ibm.rdm.ba.glossary.ui.interfaces;

import com.ibm.rdm.ba.ui.diagram.figures.ITextBoxListener;

public class TextBoxListener implements ITextBoxListener {

	public void textBoxBroughtDown(String text) {
	}
}
