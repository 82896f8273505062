package com.ibm.sid.model.widgets.internal;

import com.ibm.sid.model.widgets.Style;
import com.ibm.sid.model.widgets.WidgetsPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Style</b></em>'.
 * @generated
 */
public class StyleImpl extends EObjectImpl implements Style {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = WidgetsPackage.Literals.STYLE.getFeatureID(WidgetsPackage.Literals.STYLE__FONT_NAME) - 0;

	/**
	 * The default value of the '{@link #getFontName() <em>FontName</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String FONT_NAME_EDEFAULT = null;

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
	protected static final int FONT_HEIGHT_EDEFAULT = 0;

	/**
	 * The cached value of the '{@link #getFontHeight() <em>FontHeight</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected int fontHeight = FONT_HEIGHT_EDEFAULT;

	/**
	 * The default value of the '{@link #getFontColor() <em>FontColor</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final Object FONT_COLOR_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getFontColor() <em>FontColor</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected Object fontColor = FONT_COLOR_EDEFAULT;

	/**
	 * The default value of the '{@link #isBold() <em>Bold</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean BOLD_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isBold() <em>Bold</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int BOLD_EFLAG = 1 << 0;

	/**
	 * The default value of the '{@link #isItalic() <em>Italic</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean ITALIC_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isItalic() <em>Italic</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int ITALIC_EFLAG = 1 << 1;

	/**
	 * The default value of the '{@link #isUnderline() <em>Underline</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean UNDERLINE_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isUnderline() <em>Underline</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int UNDERLINE_EFLAG = 1 << 2;

	/**
	 * @generated
	 */
	protected StyleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return WidgetsPackage.Literals.STYLE;
	}

	/**
	 * @generated
	 */
	public String getFontName() {
		return fontName;
	}

	/**
	 * @generated
	 */
	public void setFontName(String newFontName) {
		String oldFontName = fontName;
		fontName = newFontName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0 + EOFFSET_CORRECTION, oldFontName, fontName));
	}

	/**
	 * @generated
	 */
	public int getFontHeight() {
		return fontHeight;
	}

	/**
	 * @generated
	 */
	public void setFontHeight(int newFontHeight) {
		int oldFontHeight = fontHeight;
		fontHeight = newFontHeight;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldFontHeight, fontHeight));
	}

	/**
	 * @generated
	 */
	public Object getFontColor() {
		return fontColor;
	}

	/**
	 * @generated
	 */
	public void setFontColor(Object newFontColor) {
		Object oldFontColor = fontColor;
		fontColor = newFontColor;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldFontColor, fontColor));
	}

	/**
	 * @generated
	 */
	public boolean isBold() {
		return (ALL_FLAGS & BOLD_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setBold(boolean newBold) {
		boolean oldBold = (ALL_FLAGS & BOLD_EFLAG) != 0;
		if (newBold) ALL_FLAGS |= BOLD_EFLAG; else ALL_FLAGS &= ~BOLD_EFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldBold, newBold));
	}

	/**
	 * @generated
	 */
	public boolean isItalic() {
		return (ALL_FLAGS & ITALIC_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setItalic(boolean newItalic) {
		boolean oldItalic = (ALL_FLAGS & ITALIC_EFLAG) != 0;
		if (newItalic) ALL_FLAGS |= ITALIC_EFLAG; else ALL_FLAGS &= ~ITALIC_EFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, oldItalic, newItalic));
	}

	/**
	 * @generated
	 */
	public boolean isUnderline() {
		return (ALL_FLAGS & UNDERLINE_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setUnderline(boolean newUnderline) {
		boolean oldUnderline = (ALL_FLAGS & UNDERLINE_EFLAG) != 0;
		if (newUnderline) ALL_FLAGS |= UNDERLINE_EFLAG; else ALL_FLAGS &= ~UNDERLINE_EFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 5 + EOFFSET_CORRECTION, oldUnderline, newUnderline));
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return getFontName();
			case 1:
				return Integer.valueOf(getFontHeight());
			case 2:
				return getFontColor();
			case 3:
				return isBold() ? Boolean.TRUE : Boolean.FALSE;
			case 4:
				return isItalic() ? Boolean.TRUE : Boolean.FALSE;
			case 5:
				return isUnderline() ? Boolean.TRUE : Boolean.FALSE;
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				setFontName((String)newValue);
				return;
			case 1:
				setFontHeight(((Integer)newValue).intValue());
				return;
			case 2:
				setFontColor(newValue);
				return;
			case 3:
				setBold(((Boolean)newValue).booleanValue());
				return;
			case 4:
				setItalic(((Boolean)newValue).booleanValue());
				return;
			case 5:
				setUnderline(((Boolean)newValue).booleanValue());
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * @generated
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				setFontName(FONT_NAME_EDEFAULT);
				return;
			case 1:
				setFontHeight(FONT_HEIGHT_EDEFAULT);
				return;
			case 2:
				setFontColor(FONT_COLOR_EDEFAULT);
				return;
			case 3:
				setBold(BOLD_EDEFAULT);
				return;
			case 4:
				setItalic(ITALIC_EDEFAULT);
				return;
			case 5:
				setUnderline(UNDERLINE_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return FONT_NAME_EDEFAULT == null ? fontName != null : !FONT_NAME_EDEFAULT.equals(fontName);
			case 1:
				return fontHeight != FONT_HEIGHT_EDEFAULT;
			case 2:
				return FONT_COLOR_EDEFAULT == null ? fontColor != null : !FONT_COLOR_EDEFAULT.equals(fontColor);
			case 3:
				return ((ALL_FLAGS & BOLD_EFLAG) != 0) != BOLD_EDEFAULT;
			case 4:
				return ((ALL_FLAGS & ITALIC_EFLAG) != 0) != ITALIC_EDEFAULT;
			case 5:
				return ((ALL_FLAGS & UNDERLINE_EFLAG) != 0) != UNDERLINE_EDEFAULT;
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == Style.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 0: return 0 + EOFFSET_CORRECTION;
				case 1: return 1 + EOFFSET_CORRECTION;
				case 2: return 2 + EOFFSET_CORRECTION;
				case 3: return 3 + EOFFSET_CORRECTION;
				case 4: return 4 + EOFFSET_CORRECTION;
				case 5: return 5 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	/**
	 * @generated
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (fontName: ");
		result.append(fontName);
		result.append(", fontHeight: ");
		result.append(fontHeight);
		result.append(", fontColor: ");
		result.append(fontColor);
		result.append(", bold: ");
		result.append((ALL_FLAGS & BOLD_EFLAG) != 0);
		result.append(", italic: ");
		result.append((ALL_FLAGS & ITALIC_EFLAG) != 0);
		result.append(", underline: ");
		result.append((ALL_FLAGS & UNDERLINE_EFLAG) != 0);
		result.append(')');
		return result.toString();
	}
} //StyleImpl
