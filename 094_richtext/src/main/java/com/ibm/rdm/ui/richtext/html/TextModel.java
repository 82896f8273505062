/*
 * Text node of the parsed HTML tree; HTMLConverter skips values that are only whitespace.
 */
package com.ibm.rdm.ui.richtext.html;

public class TextModel extends HTMLModel {

	private String text;

	public TextModel(String text) {
		this.text = text;
	}

	public String getValue() {
		return this.text;
	}

}
