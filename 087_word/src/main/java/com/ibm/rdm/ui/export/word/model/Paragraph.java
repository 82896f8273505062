package com.ibm.rdm.ui.export.word.model;

import com.ibm.rdm.ui.export.word.writer.WordWriter;

/**
 * A paragraph with an optional style id (e.g. "Heading2"), alignment and left indentation
 * (twips). The document's master indentation at creation time is added to its own.
 */
public class Paragraph extends ContainerWordElement {

	private String styleProperty;
	private String alignment = "left"; //$NON-NLS-1$
	private int indentation = 0;
	private final int masterIndentation;

	public Paragraph(ContainerWordElement parent) {
		super(parent);
		WordDocument document = WordDocument.getDocument(this);
		// Read once here, so later changes to the master indentation leave existing paragraphs
		// alone; with no document it adds 0.
		masterIndentation = document == null ? 0 : document.getMasterParagraphIndentation();
	}

	protected boolean isBlock() {
		return true;
	}

	public void setStyleProperty(String style) {
		this.styleProperty = style;
	}

	public String getStyleProperty() {
		return styleProperty;
	}

	public void setAlignment(String alignment) {
		this.alignment = alignment;
	}

	public String getAlignment() {
		return alignment;
	}

	public void setIndentation(int indentation) {
		this.indentation = indentation;
	}

	public int getIndentation() {
		// Example: master 720 plus own 360 gives 1080 twips.
		return masterIndentation + indentation;
	}

	public void write(WordWriter writer) {
		writer.startParagraph(styleProperty, alignment, getIndentation());
		java.util.List<WordElement> blocks = writeInlineChildren(writer);
		writer.endParagraph();
		// Blocks placed in a paragraph follow it as siblings, since the paragraph cannot hold
		// them.
		for (WordElement block : blocks)
			block.write(writer);
	}
}
