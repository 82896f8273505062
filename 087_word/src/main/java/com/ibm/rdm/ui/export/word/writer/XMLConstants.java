/*
 * Shared string pieces for building XML text by hand: tag and attribute punctuation, whitespace
 * for layout, the XML declaration and the namespace attribute name.
 */
package com.ibm.rdm.ui.export.word.writer;

public interface XMLConstants {
	
	public static final String QUOTE = "\""; //$NON-NLS-1$
	public static final String COLON = ":"; //$NON-NLS-1$
	public static final String SPACE = " "; //$NON-NLS-1$
	public static final String TAB = "\t"; //$NON-NLS-1$
	public static final String EQUALS = "="; //$NON-NLS-1$
	public static final String SLASH = "/"; //$NON-NLS-1$
	public static final String NEW_LINE = "\n"; //$NON-NLS-1$
	public static final String OPEN_TAG = "<"; //$NON-NLS-1$
	public static final String CLOSE_TAG = ">"; //$NON-NLS-1$
	/**
	 * The declaration names UTF-8, so any stream that receives it must encode the text as UTF-8
	 * for the declaration to be true.
	 */
	public static final String PROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"; //$NON-NLS-1$
	public static final String XMLNS_ATTRIBUTE = "xmlns"; //$NON-NLS-1$

}
