/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/** A drawing object in a paragraph; a picture when it has image data. */
public class Shape extends CompositeNode {

	final ImageData imageData = new ImageData();
	String name;
	String alternativeText;
	double width;
	double height;

	public boolean hasImage() {
		return imageData.hasImage();
	}

	public ImageData getImageData() {
		return imageData;
	}

	public String getName() {
		return name;
	}

	public String getAlternativeText() {
		return alternativeText;
	}

	/** The width in points, 0 when unknown. */
	public double getWidth() {
		return width;
	}

	/** The height in points, 0 when unknown. */
	public double getHeight() {
		return height;
	}

	@Override
	public int getNodeType() {
		return NodeType.SHAPE;
	}

	@Override
	public int accept(DocumentVisitor visitor) throws Exception {
		return acceptComposite(visitor, visitor.visitShapeStart(this));
	}

	@Override
	protected int acceptEnd(DocumentVisitor visitor) throws Exception {
		return visitor.visitShapeEnd(this);
	}
}
