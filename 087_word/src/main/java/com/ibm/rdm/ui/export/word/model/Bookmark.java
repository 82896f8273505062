package com.ibm.rdm.ui.export.word.model;

import com.ibm.rdm.ui.export.word.writer.WordWriter;

/**
 * A named place in the document that bookmark hyperlinks point to.
 */
public class Bookmark extends WordElement {

	/**
	 * The name is what a hyperlink of any link type but 64 points to; the id is passed to the
	 * writer unchanged.
	 */
	private int id;
	private String name;

	public Bookmark(ContainerWordElement parent, int id, String name) {
		super(parent);
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void write(WordWriter writer) {
		writer.writeBookmark(this);
	}
}
