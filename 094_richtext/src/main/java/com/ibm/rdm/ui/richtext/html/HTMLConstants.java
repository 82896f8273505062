/*
 * Lower-case HTML element names, attribute names and CSS property names shared as constants across
 * the rich-text HTML code. The NON-NLS markers tell the Eclipse tooling that these strings are
 * markup names and must not be translated. Attribute constants are prefixed with the element they
 * belong to, such as A_HREF and IMG_SRC, and the CSS-prefixed names cover the style attribute and
 * properties written inside it.
 */
package com.ibm.rdm.ui.richtext.html;

public interface HTMLConstants {
	
	public static final String A = "a";  //$NON-NLS-1$
	/**
	 * href and rel are attribute names for the a element, not tags.
	 */
	public static final String A_HREF = "href";  //$NON-NLS-1$
	public static final String A_REL = "rel";  //$NON-NLS-1$
	public static final String B = "b";  //$NON-NLS-1$
	public static final String BLOCKQUOTE = "blockquote";  //$NON-NLS-1$
	public static final String DEL = "del";  //$NON-NLS-1$
	public static final String DIV = "div";  //$NON-NLS-1$
	public static final String EM = "em";  //$NON-NLS-1$
	public static final String FONT = "font";  //$NON-NLS-1$
	public static final String H1 = "h1";  //$NON-NLS-1$
	public static final String H2 = "h2";  //$NON-NLS-1$
	public static final String H3 = "h3";  //$NON-NLS-1$
	public static final String H4 = "h4";  //$NON-NLS-1$
	public static final String H5 = "h5";  //$NON-NLS-1$
	public static final String H6 = "h6";  //$NON-NLS-1$
	public static final String I = "i";  //$NON-NLS-1$	
	public static final String IMG = "img";  //$NON-NLS-1$
	public static final String IMG_ALT = "alt";  //$NON-NLS-1$
	/**
	 * The image size constants are attribute names that take the image's height and width.
	 */
	public static final String IMG_HEIGHT = "height";//$NON-NLS-1$
	public static final String IMG_SRC = "src";  //$NON-NLS-1$
	public static final String IMG_WIDTH = "width";//$NON-NLS-1$
	public static final String LI = "li";  //$NON-NLS-1$
	public static final String OL = "ol";  //$NON-NLS-1$
	public static final String P = "p";  //$NON-NLS-1$
	public static final String PRE = "pre";  //$NON-NLS-1$
	public static final String SCRIPT = "script"; //$NON-NLS-1$
	public static final String SPAN = "span";  //$NON-NLS-1$
	public static final String TABLE = "table";  //$NON-NLS-1$
	public static final String TBODY = "tbody";  //$NON-NLS-1$
	public static final String TD = "td";  //$NON-NLS-1$
	public static final String THEAD = "thead";  //$NON-NLS-1$
	public static final String TH = "th";  //$NON-NLS-1$
	public static final String TR = "tr";  //$NON-NLS-1$
	public static final String U = "u";  //$NON-NLS-1$
	public static final String UL = "ul";  //$NON-NLS-1$
	/**
	 * "style" is an attribute rather than a tag. HTMLAttributes matches this exact name to store a
	 * StyleAttribute in place of a plain one.
	 */
	public static final String CSS_STYLE = "style";  //$NON-NLS-1$
	/**
	 * background-color and color are CSS property names that appear inside a style value, not HTML
	 * attributes.
	 */
	public static final String CSS_BG_COLOR = "background-color";  //$NON-NLS-1$
	public static final String CS_COLOR = "color";  //$NON-NLS-1$
	
	/**
	 * This second group lists further element names, most of which HTML defines as having no
	 * content and no end tag, such as br, hr and input.
	 */
	public static final String AREA = "area";  //$NON-NLS-1$
	public static final String BASE = "base";  //$NON-NLS-1$
	public static final String BASEFONT = "basefont";  //$NON-NLS-1$
	public static final String BR = "br";  //$NON-NLS-1$
	public static final String COL = "col";  //$NON-NLS-1$
	public static final String FRAME = "frame";  //$NON-NLS-1$
	public static final String HR = "hr";  //$NON-NLS-1$
	public static final String INPUT = "input";  //$NON-NLS-1$
	public static final String ISIINDEX = "isiindex";  //$NON-NLS-1$
	public static final String LINK = "link";  //$NON-NLS-1$
	public static final String PARAM = "param"; //$NON-NLS-1$
	
}
