package com.ibm.rdm.ui.export.word.model;

import com.ibm.rdm.ui.export.word.writer.WordWriter;

/**
 * A hyperlink: link type 64 is an external address, any other type a bookmark name. With a text
 * it is written as a simple link showing that text; otherwise its children (runs) are shown.
 */
public class Hyperlink extends ContainerWordElement {

	private int linkType;
	private String url;
	private String text;

	public Hyperlink(ContainerWordElement parent, int linkType, String url, String text) {
		super(parent);
		this.linkType = linkType;
		this.url = url;
		this.text = text;
	}

	public int getLinkType() {
		return linkType;
	}

	public String getUrl() {
		return url;
	}

	public String getText() {
		return text;
	}

	public void write(WordWriter writer) {
		if (text != null || getChildren().isEmpty()) {
			// With neither text nor children the address is shown; this sets the field, so getText
			// returns the url from then on.
			if (text == null)
				text = url;
			writer.writeSimpleHyperlink(this);
		} else {
			writer.startHyperlink(this);
			for (WordElement child : getChildren())
				child.write(writer);
			// The end of the hyperlink is written in a run of its own, after the children's runs.
			writer.startRun();
			writer.endHyperlink();
			writer.endRun();
		}
	}
}
