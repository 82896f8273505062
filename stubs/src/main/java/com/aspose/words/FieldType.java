/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/** The field codes the reader recognises; other fields are FIELD_NONE. */
public final class FieldType {
	/**
	 * Just five types here; Aspose.Words names every field type.
	 */
	public static final int FIELD_NONE = 0;
	public static final int FIELD_REF = 3;
	public static final int FIELD_TOC = 13;
	public static final int FIELD_PAGE_REF = 37;
	public static final int FIELD_HYPERLINK = 88;

	private FieldType() {
	}

	/** The field type of a field code such as " HYPERLINK \"url\" ". */
	static int fromCode(String code) {
		String name = code.trim();
		int space = name.indexOf(' ');
		if (space > 0) {
			name = name.substring(0, space);
		}
		name = name.toUpperCase(java.util.Locale.ENGLISH);
		if ("HYPERLINK".equals(name)) { //$NON-NLS-1$
			return FIELD_HYPERLINK;
		}
		if ("TOC".equals(name)) { //$NON-NLS-1$
			return FIELD_TOC;
		}
		if ("REF".equals(name)) { //$NON-NLS-1$
			return FIELD_REF;
		}
		if ("PAGEREF".equals(name)) { //$NON-NLS-1$
			return FIELD_PAGE_REF;
		}
		return FIELD_NONE;
	}
}
