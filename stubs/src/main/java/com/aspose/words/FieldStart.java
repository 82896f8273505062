/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/** The start of a field; the field code follows as runs up to the separator. */
public class FieldStart extends Node {

	int fieldType = FieldType.FIELD_NONE;

	public int getFieldType() {
		return fieldType;
	}

	@Override
	public String getText() {
		return "\u0013"; //$NON-NLS-1$
	}

	@Override
	public int getNodeType() {
		return NodeType.FIELD_START;
	}

	@Override
	public int accept(DocumentVisitor visitor) throws Exception {
		return visitor.visitFieldStart(this);
	}
}
