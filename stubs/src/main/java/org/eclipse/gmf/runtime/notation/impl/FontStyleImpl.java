/*
 * Stand-in for the GMF runtime notation model (org.eclipse.gmf.runtime.notation), which no registry
 * serves. Holds what the client's diagrams use: views (diagrams, nodes, edges) with their semantic
 * element, children, edges, styles (font, fill, line, description) and layout constraints (location,
 * size, bounds), under the notation namespace URI the saved documents use.
 */
package org.eclipse.gmf.runtime.notation.impl;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.gmf.runtime.notation.FontStyle;
import org.eclipse.gmf.runtime.notation.NotationPackage;

/**
 * An implementation of the model object '<em><b>FontStyle</b></em>'.
 * @generated
 */
public class FontStyleImpl extends StyleImpl implements FontStyle {
	/**
	 * The default value of the '{@link #getFontColor() <em>FontColor</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int FONT_COLOR_EDEFAULT = 0;

	/**
	 * The cached value of the '{@link #getFontColor() <em>FontColor</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected int fontColor = FONT_COLOR_EDEFAULT;

	/**
	 * The default value of the '{@link #getFontName() <em>FontName</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String FONT_NAME_EDEFAULT = "Tahoma";

	/**
	 * The cached value of the '{@link #getFontName() <em>FontName</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String fontName = FONT_NAME_EDEFAULT;

	/**
	 * The default value of the '{@link #getFontHeight() <em>FontHeight</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int FONT_HEIGHT_EDEFAULT = 9;

	/**
	 * The cached value of the '{@link #getFontHeight() <em>FontHeight</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected int fontHeight = FONT_HEIGHT_EDEFAULT;

	/**
	 * The default value of the '{@link #isBold() <em>Bold</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean BOLD_EDEFAULT = false;

	/**
	 * The cached value of the '{@link #isBold() <em>Bold</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected boolean bold = BOLD_EDEFAULT;

	/**
	 * The default value of the '{@link #isItalic() <em>Italic</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean ITALIC_EDEFAULT = false;

	/**
	 * The cached value of the '{@link #isItalic() <em>Italic</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected boolean italic = ITALIC_EDEFAULT;

	/**
	 * The default value of the '{@link #isUnderline() <em>Underline</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean UNDERLINE_EDEFAULT = false;

	/**
	 * The cached value of the '{@link #isUnderline() <em>Underline</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected boolean underline = UNDERLINE_EDEFAULT;

	/**
	 * The default value of the '{@link #isStrikeThrough() <em>StrikeThrough</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean STRIKE_THROUGH_EDEFAULT = false;

	/**
	 * The cached value of the '{@link #isStrikeThrough() <em>StrikeThrough</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected boolean strikeThrough = STRIKE_THROUGH_EDEFAULT;

	/** @generated */
	protected FontStyleImpl() {
		super();
	}

	/** @generated */
	@Override
	protected EClass eStaticClass() {
		return NotationPackage.Literals.FONT_STYLE;
	}

	/** @generated */
	public int getFontColor() {
		return fontColor;
	}

	/** @generated */
	public void setFontColor(int newFontColor) {
		int oldFontColor = fontColor;
		fontColor = newFontColor;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, NotationPackage.FONT_STYLE__FONT_COLOR, oldFontColor, fontColor));
	}

	/** @generated */
	public String getFontName() {
		return fontName;
	}

	/** @generated */
	public void setFontName(String newFontName) {
		String oldFontName = fontName;
		fontName = newFontName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, NotationPackage.FONT_STYLE__FONT_NAME, oldFontName, fontName));
	}

	/** @generated */
	public int getFontHeight() {
		return fontHeight;
	}

	/** @generated */
	public void setFontHeight(int newFontHeight) {
		int oldFontHeight = fontHeight;
		fontHeight = newFontHeight;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, NotationPackage.FONT_STYLE__FONT_HEIGHT, oldFontHeight, fontHeight));
	}

	/** @generated */
	public boolean isBold() {
		return bold;
	}

	/** @generated */
	public void setBold(boolean newBold) {
		boolean oldBold = bold;
		bold = newBold;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, NotationPackage.FONT_STYLE__BOLD, oldBold, bold));
	}

	/** @generated */
	public boolean isItalic() {
		return italic;
	}

	/** @generated */
	public void setItalic(boolean newItalic) {
		boolean oldItalic = italic;
		italic = newItalic;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, NotationPackage.FONT_STYLE__ITALIC, oldItalic, italic));
	}

	/** @generated */
	public boolean isUnderline() {
		return underline;
	}

	/** @generated */
	public void setUnderline(boolean newUnderline) {
		boolean oldUnderline = underline;
		underline = newUnderline;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, NotationPackage.FONT_STYLE__UNDERLINE, oldUnderline, underline));
	}

	/** @generated */
	public boolean isStrikeThrough() {
		return strikeThrough;
	}

	/** @generated */
	public void setStrikeThrough(boolean newStrikeThrough) {
		boolean oldStrikeThrough = strikeThrough;
		strikeThrough = newStrikeThrough;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, NotationPackage.FONT_STYLE__STRIKE_THROUGH, oldStrikeThrough, strikeThrough));
	}
	/** @generated */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case NotationPackage.FONT_STYLE__FONT_COLOR:
				return getFontColor();
			case NotationPackage.FONT_STYLE__FONT_NAME:
				return getFontName();
			case NotationPackage.FONT_STYLE__FONT_HEIGHT:
				return getFontHeight();
			case NotationPackage.FONT_STYLE__BOLD:
				return isBold();
			case NotationPackage.FONT_STYLE__ITALIC:
				return isItalic();
			case NotationPackage.FONT_STYLE__UNDERLINE:
				return isUnderline();
			case NotationPackage.FONT_STYLE__STRIKE_THROUGH:
				return isStrikeThrough();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/** @generated */
	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case NotationPackage.FONT_STYLE__FONT_COLOR:
				setFontColor((Integer)newValue);
				return;
			case NotationPackage.FONT_STYLE__FONT_NAME:
				setFontName((String)newValue);
				return;
			case NotationPackage.FONT_STYLE__FONT_HEIGHT:
				setFontHeight((Integer)newValue);
				return;
			case NotationPackage.FONT_STYLE__BOLD:
				setBold((Boolean)newValue);
				return;
			case NotationPackage.FONT_STYLE__ITALIC:
				setItalic((Boolean)newValue);
				return;
			case NotationPackage.FONT_STYLE__UNDERLINE:
				setUnderline((Boolean)newValue);
				return;
			case NotationPackage.FONT_STYLE__STRIKE_THROUGH:
				setStrikeThrough((Boolean)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/** @generated */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case NotationPackage.FONT_STYLE__FONT_COLOR:
				setFontColor(FONT_COLOR_EDEFAULT);
				return;
			case NotationPackage.FONT_STYLE__FONT_NAME:
				setFontName(FONT_NAME_EDEFAULT);
				return;
			case NotationPackage.FONT_STYLE__FONT_HEIGHT:
				setFontHeight(FONT_HEIGHT_EDEFAULT);
				return;
			case NotationPackage.FONT_STYLE__BOLD:
				setBold(BOLD_EDEFAULT);
				return;
			case NotationPackage.FONT_STYLE__ITALIC:
				setItalic(ITALIC_EDEFAULT);
				return;
			case NotationPackage.FONT_STYLE__UNDERLINE:
				setUnderline(UNDERLINE_EDEFAULT);
				return;
			case NotationPackage.FONT_STYLE__STRIKE_THROUGH:
				setStrikeThrough(STRIKE_THROUGH_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	/** @generated */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case NotationPackage.FONT_STYLE__FONT_COLOR:
				return fontColor != FONT_COLOR_EDEFAULT;
			case NotationPackage.FONT_STYLE__FONT_NAME:
				return FONT_NAME_EDEFAULT == null ? fontName != null : !FONT_NAME_EDEFAULT.equals(fontName);
			case NotationPackage.FONT_STYLE__FONT_HEIGHT:
				return fontHeight != FONT_HEIGHT_EDEFAULT;
			case NotationPackage.FONT_STYLE__BOLD:
				return bold != BOLD_EDEFAULT;
			case NotationPackage.FONT_STYLE__ITALIC:
				return italic != ITALIC_EDEFAULT;
			case NotationPackage.FONT_STYLE__UNDERLINE:
				return underline != UNDERLINE_EDEFAULT;
			case NotationPackage.FONT_STYLE__STRIKE_THROUGH:
				return strikeThrough != STRIKE_THROUGH_EDEFAULT;
		}
		return super.eIsSet(featureID);
	}

	/** @generated */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuilder result = new StringBuilder(super.toString());
		result.append(" (fontColor: ");
		result.append(fontColor);
		result.append(", fontName: ");
		result.append(fontName);
		result.append(", fontHeight: ");
		result.append(fontHeight);
		result.append(", bold: ");
		result.append(bold);
		result.append(", italic: ");
		result.append(italic);
		result.append(", underline: ");
		result.append(underline);
		result.append(", strikeThrough: ");
		result.append(strikeThrough);
		result.append(')');
		return result.toString();
	}

} //FontStyleImpl
