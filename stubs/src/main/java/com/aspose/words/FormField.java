/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/** A legacy form field (text input, check box or drop-down). */
public class FormField extends Node {

	String name;
	String result = ""; //$NON-NLS-1$

	public String getName() {
		return name;
	}

	public String getResult() {
		return result;
	}

	@Override
	public int getNodeType() {
		return NodeType.FORM_FIELD;
	}

	@Override
	public int accept(DocumentVisitor visitor) throws Exception {
		return visitor.visitFormField(this);
	}
}
