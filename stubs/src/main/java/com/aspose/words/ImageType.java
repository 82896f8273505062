/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/** Formats of pictures held by shapes. */
public final class ImageType {
	public static final int NO_IMAGE = 0;
	public static final int UNKNOWN = 1;
	public static final int EMF = 2;
	public static final int WMF = 3;
	public static final int PICT = 4;
	public static final int JPEG = 5;
	public static final int PNG = 6;
	public static final int BMP = 7;
	public static final int GIF = 8;

	private ImageType() {
	}

	/** The type for a file extension such as "png". */
	static int fromExtension(String extension) {
		String e = extension.toLowerCase(java.util.Locale.ENGLISH);
		if (e.equals("emf")) return EMF; //$NON-NLS-1$
		if (e.equals("wmf")) return WMF; //$NON-NLS-1$
		if (e.equals("pict") || e.equals("pct")) return PICT; //$NON-NLS-1$ //$NON-NLS-2$
		if (e.equals("jpg") || e.equals("jpeg")) return JPEG; //$NON-NLS-1$ //$NON-NLS-2$
		if (e.equals("png")) return PNG; //$NON-NLS-1$
		if (e.equals("bmp")) return BMP; //$NON-NLS-1$
		if (e.equals("gif")) return GIF; //$NON-NLS-1$
		return UNKNOWN;
	}
}
