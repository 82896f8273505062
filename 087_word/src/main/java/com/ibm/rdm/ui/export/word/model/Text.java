/*
 * Model element holding one string, written inside a run that it opens itself when its container
 * is not a run.
 */
package com.ibm.rdm.ui.export.word.model;

import com.ibm.rdm.ui.export.word.writer.WordWriter;

/**
 * Plain text inside a run.
 */
public class Text extends WordElement {

	private String text;

	public Text(ContainerWordElement parent, String text) {
		super(parent);
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void write(final WordWriter writer) {
		writeInRun(writer, new Runnable() {
			public void run() {
				// A null text is written as empty.
				writer.text(text == null ? "" : text); //$NON-NLS-1$
			}
		});
	}
}
