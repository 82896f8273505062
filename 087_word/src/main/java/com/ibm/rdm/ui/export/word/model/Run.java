package com.ibm.rdm.ui.export.word.model;

import com.ibm.rdm.ui.export.word.writer.WordWriter;

/**
 * A run of text sharing one formatting: attribute bit flags (1 bold, 2 italic, 4 underline,
 * 8 strike-through), font face, size (points) and colors.
 */
public class Run extends ContainerWordElement {

	private int attributes = 0;
	private String fontFace;
	/**
	 * -1 means no size was set; it is passed to the writer as is.
	 */
	private int fontSize = -1;
	private String fontColor;
	private String backgroundColor;

	public Run(ContainerWordElement parent) {
		super(parent);
	}

	public void addAttribute(int attribute) {
		attributes |= attribute;
	}

	public void setAttributes(int attributes) {
		this.attributes = attributes;
	}

	public int getAttributes() {
		return attributes;
	}

	public void setFontFace(String fontFace) {
		this.fontFace = fontFace;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	/**
	 * Text and breaks are written inside the run; a hyperlink or image held by the run closes it
	 * and stands beside it in the paragraph.
	 */
	public void write(WordWriter writer) {
		boolean open = false;
		for (WordElement child : getChildren()) {
			// Only Text and Break take the run's formatting; any other child closes the run and is
			// written beside it.
			boolean inRun = child instanceof Text || child instanceof Break;
			if (inRun && !open) {
				writer.startRun(attributes, fontFace, fontSize, fontColor, backgroundColor, null);
				open = true;
			} else if (!inRun && open) {
				writer.endRun();
				open = false;
			}
			// A Text or Break child has this run as its parent, so writeInRun adds no second run.
			child.write(writer);
		}
		// Closes a run left open by trailing text or breaks.
		if (open)
			writer.endRun();
	}
}
