/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/** The end of a field. */
public class FieldEnd extends Node {

	int fieldType = FieldType.FIELD_NONE;

	public int getFieldType() {
		return fieldType;
	}

	@Override
	public String getText() {
		return "\u0015"; //$NON-NLS-1$
	}

	@Override
	public int getNodeType() {
		return NodeType.FIELD_END;
	}

	@Override
	public int accept(DocumentVisitor visitor) throws Exception {
		return visitor.visitFieldEnd(this);
	}
}
