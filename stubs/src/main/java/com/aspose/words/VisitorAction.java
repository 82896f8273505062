/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/** What a DocumentVisitor method tells the traversal to do next. */
public final class VisitorAction {
	/** Go on with the children and the next nodes. */
	public static final int CONTINUE = 0;
	/** Skip the children (and the end call) of the current node. */
	public static final int SKIP_THIS_NODE = 1;
	/** End the whole traversal. */
	public static final int STOP = 2;

	private VisitorAction() {
	}
}
