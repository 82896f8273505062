/*
 * Model element for a Word break, written through the writer inside a run that it opens itself
 * when its container is not a run.
 */
package com.ibm.rdm.ui.export.word.model;

import com.ibm.rdm.ui.export.word.writer.WordWriter;

/**
 * A break: "page", "text-wrapping" (line break) or <code>null</code> for Word's default.
 */
public class Break extends WordElement {

	private String type;

	public Break(ContainerWordElement parent) {
		super(parent);
	}

	public Break(ContainerWordElement parent, String type) {
		super(parent);
		this.type = type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void write(final WordWriter writer) {
		// The Runnable reads type only when written, so a setType call after construction still
		// takes effect.
		writeInRun(writer, new Runnable() {
			public void run() {
				writer.writeBreak(type);
			}
		});
	}
}
