/*
 * Names the Word XML elements and attributes the writer emits, split by namespace prefix: w: for
 * document structure, runs, fonts and styles, wx: for auxiliary font data, and v: for VML image
 * shapes. The prefixes only resolve if the generated root element declares those namespaces.
 */
package com.ibm.rdm.ui.export.word.writer;

public interface WordConstants {

	/**
	 * Processing instruction written before the root so the file opens as a Word document instead
	 * of generic XML.
	 */
	static final String WORD_PROLOG = "<?mso-application progid=\"Word.Document\"?>"; //$NON-NLS-1$

	public static final String WORD_DOCUMENT = "w:wordDocument"; //$NON-NLS-1$

	public static final String BODY = "w:body"; //$NON-NLS-1$

	/**
	 * Text nests as body, paragraph, run, then w:t, with run properties first inside a run.
	 */
	public static final String PARAGRAPH = "w:p"; //$NON-NLS-1$

	public static final String ALIGNMENT = "w:jc"; //$NON-NLS-1$

	public static final String RUN = "w:r"; //$NON-NLS-1$

	public static final String RUN_PROPERTY = "w:rPr"; //$NON-NLS-1$

	public static final String BOLD = "w:b"; //$NON-NLS-1$

	public static final String ITALIC = "w:i"; //$NON-NLS-1$

	public static final String UNDERLINE = "w:u"; //$NON-NLS-1$

	public static final String STRIKE = "w:strike"; //$NON-NLS-1$

	public static final String FONT = "wx:font"; //$NON-NLS-1$

	public static final String SIZE = "w:sz"; //$NON-NLS-1$

	public static final String COLOR = "w:color"; //$NON-NLS-1$

	/**
	 * The wx:font element carries its value in wx:val, while w: elements use w:val.
	 */
	public static final String WX_VALUE = "wx:val"; //$NON-NLS-1$

	public static final String W_VALUE = "w:val"; //$NON-NLS-1$

	/**
	 * An embedded picture keeps its bytes in w:binData and shows them through a v:shape whose
	 * v:imagedata src names that data.
	 */
	public static final String PICT = "w:pict"; //$NON-NLS-1$

	public static final String BIN_DATA = "w:binData"; //$NON-NLS-1$

	public static final String TEXT = "w:text"; //$NON-NLS-1$

	public static final String SHAPE_TYPE = "v:shapetype"; //$NON-NLS-1$

	public static final String SHAPE = "v:shape"; //$NON-NLS-1$

	public static final String ID = "id"; //$NON-NLS-1$

	public static final String NAME = "w:name"; //$NON-NLS-1$

	public static final String WORDML = "wordml"; //$NON-NLS-1$

	public static final String TYPE_ATT = "type"; //$NON-NLS-1$

	public static final String SRC = "src"; //$NON-NLS-1$

	public static final String IMAGE_DATA = "v:imagedata"; //$NON-NLS-1$

	public static final String STYLE_ATT = "style"; //$NON-NLS-1$

	public static final String T = "w:t"; //$NON-NLS-1$

	public static final String FONTS = "w:fonts"; //$NON-NLS-1$

	public static final String DEFAULT_FONTS = "w:defaultFonts"; //$NON-NLS-1$

	/**
	 * Each script class gets its own font attribute.
	 */
	public static final String ASCII = "w:ascii"; //$NON-NLS-1$

	public static final String FAR_EAST = "w:fareast"; //$NON-NLS-1$
	
	public static final String H_ANSI = "w:h-ansi"; //$NON-NLS-1$
	
	public static final String CS = "w:cs"; //$NON-NLS-1$
	
	public static final String STYLES = "w:styles"; //$NON-NLS-1$

	public static final String STYLE = "w:style"; //$NON-NLS-1$

	public static final String TYPE = "w:type"; //$NON-NLS-1$

	public static final String DEFAULT = "w:default"; //$NON-NLS-1$

	public static final String STYLE_ID = "w:styleId"; //$NON-NLS-1$

	public static final String VAL = "w:val"; //$NON-NLS-1$

	/**
	 * Style id, not an element name, applied to runs through w:rStyle.
	 */
	public static final String HYPER_LINK_STYLE_ID = "Hyperlink"; //$NON-NLS-1$

	public static final String PARAGRAPH_PROPERTY = "w:pPr"; //$NON-NLS-1$

	public static final String PARAGRAPH_STYLE = "w:pStyle"; //$NON-NLS-1$

	/**
	 * Paragraph indent, with its left offset in w:left.
	 */
	public static final String IND = "w:ind"; //$NON-NLS-1$

	public static final String LEFT = "w:left"; //$NON-NLS-1$

	public static final String RUN_STYLE = "w:rStyle"; //$NON-NLS-1$

}
