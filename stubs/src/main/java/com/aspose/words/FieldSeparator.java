/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/** Separates a field's code from its result. */
public class FieldSeparator extends Node {

	int fieldType = FieldType.FIELD_NONE;

	public int getFieldType() {
		return fieldType;
	}

	@Override
	public String getText() {
		return "\u0014"; //$NON-NLS-1$
	}

	@Override
	public int getNodeType() {
		return NodeType.FIELD_SEPARATOR;
	}

	@Override
	public int accept(DocumentVisitor visitor) throws Exception {
		return visitor.visitFieldSeparator(this);
	}
}
