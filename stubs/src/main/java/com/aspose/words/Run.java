/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/** A run of text with one formatting. */
public class Run extends Node {

	String text;
	final Font font = new Font();
	/** Set on runs of a tracked insertion or deletion until the revisions are accepted. */
	int revision;

	Run(String text) {
		this.text = text;
	}

	@Override
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Font getFont() {
		return font;
	}

	@Override
	public int getNodeType() {
		return NodeType.RUN;
	}

	@Override
	public int accept(DocumentVisitor visitor) throws Exception {
		return visitor.visitRun(this);
	}
}
