/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/** The picture of a shape: its bytes and format. */
public class ImageData {

	byte[] imageBytes;
	int imageType = ImageType.NO_IMAGE;
	String sourceFullName;

	public boolean hasImage() {
		return imageBytes != null;
	}

	public byte[] getImageBytes() {
		return imageBytes;
	}

	/** One of the ImageType constants. */
	public int getImageType() {
		return imageType;
	}

	/** The name of the picture's part in the package, e.g. media/image1.png. */
	public String getSourceFullName() {
		return sourceFullName;
	}
}
