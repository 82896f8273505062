/*
 * Stand-in for the GMF runtime notation model (org.eclipse.gmf.runtime.notation), which no registry
 * serves. Holds what the client's diagrams use: views (diagrams, nodes, edges) with their semantic
 * element, children, edges, styles (font, fill, line, description) and layout constraints (location,
 * size, bounds), under the notation namespace URI the saved documents use.
 */
package org.eclipse.gmf.runtime.notation;



/**
 * The font of a view's text.
 * @see org.eclipse.gmf.runtime.notation.NotationPackage#getFontStyle()
 * @model
 * @generated
 */
public interface FontStyle extends Style {
	/**
	 * Returns the value of the '<em><b>FontColor</b></em>' attribute.
	 * @model default="0"
	 * @generated
	 */
	int getFontColor();

	/**
	 * Sets the value of the '{@link org.eclipse.gmf.runtime.notation.FontStyle#getFontColor() <em>FontColor</em>}' attribute.
	 * @generated
	 */
	void setFontColor(int value);

	/**
	 * Returns the value of the '<em><b>FontName</b></em>' attribute.
	 * @model default="Tahoma"
	 * @generated
	 */
	String getFontName();

	/**
	 * Sets the value of the '{@link org.eclipse.gmf.runtime.notation.FontStyle#getFontName() <em>FontName</em>}' attribute.
	 * @generated
	 */
	void setFontName(String value);

	/**
	 * Returns the value of the '<em><b>FontHeight</b></em>' attribute.
	 * @model default="9"
	 * @generated
	 */
	int getFontHeight();

	/**
	 * Sets the value of the '{@link org.eclipse.gmf.runtime.notation.FontStyle#getFontHeight() <em>FontHeight</em>}' attribute.
	 * @generated
	 */
	void setFontHeight(int value);

	/**
	 * Returns the value of the '<em><b>Bold</b></em>' attribute.
	 * @model default="false"
	 * @generated
	 */
	boolean isBold();

	/**
	 * Sets the value of the '{@link org.eclipse.gmf.runtime.notation.FontStyle#isBold() <em>Bold</em>}' attribute.
	 * @generated
	 */
	void setBold(boolean value);

	/**
	 * Returns the value of the '<em><b>Italic</b></em>' attribute.
	 * @model default="false"
	 * @generated
	 */
	boolean isItalic();

	/**
	 * Sets the value of the '{@link org.eclipse.gmf.runtime.notation.FontStyle#isItalic() <em>Italic</em>}' attribute.
	 * @generated
	 */
	void setItalic(boolean value);

	/**
	 * Returns the value of the '<em><b>Underline</b></em>' attribute.
	 * @model default="false"
	 * @generated
	 */
	boolean isUnderline();

	/**
	 * Sets the value of the '{@link org.eclipse.gmf.runtime.notation.FontStyle#isUnderline() <em>Underline</em>}' attribute.
	 * @generated
	 */
	void setUnderline(boolean value);

	/**
	 * Returns the value of the '<em><b>StrikeThrough</b></em>' attribute.
	 * @model default="false"
	 * @generated
	 */
	boolean isStrikeThrough();

	/**
	 * Sets the value of the '{@link org.eclipse.gmf.runtime.notation.FontStyle#isStrikeThrough() <em>StrikeThrough</em>}' attribute.
	 * @generated
	 */
	void setStrikeThrough(boolean value);

} // FontStyle
