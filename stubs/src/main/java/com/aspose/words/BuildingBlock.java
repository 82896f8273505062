/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/** A building block (reusable content) of the glossary document. */
public class BuildingBlock extends CompositeNode {

	String name;

	public String getName() {
		return name;
	}

	@Override
	public int getNodeType() {
		return NodeType.BUILDING_BLOCK;
	}

	@Override
	public int accept(DocumentVisitor visitor) throws Exception {
		return acceptComposite(visitor, visitor.visitBuildingBlockStart(this));
	}

	@Override
	protected int acceptEnd(DocumentVisitor visitor) throws Exception {
		return visitor.visitBuildingBlockEnd(this);
	}
}
