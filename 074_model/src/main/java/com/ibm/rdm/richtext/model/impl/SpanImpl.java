/*
 * Inline rich-text span carrying four optional formatting attributes: background color, font
 * color, font height and font name. A derived style attribute packs them into a
 * semicolon-separated string and unpacks such a string back into the four fields. Feature IDs 5 to
 * 8 identify the four attributes in the setters' notifications and in the reflective switches. ID
 * 4 is the style feature, which also corresponds to feature 0 of Stylable. The class also gathers
 * leaf nodes from its nested children and copies its style onto nodes produced when it is split.
 */
package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.RGBColor;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.Span;
import com.ibm.rdm.richtext.model.Stylable;
import com.ibm.rdm.richtext.model.util.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the model object '<em><b>Span</b></em>'.
 * <p>
 * The following features are implemented:
 * <ul>
 * <li>{@link com.ibm.rdm.richtext.model.impl.SpanImpl#getBackgroundColor <em>Background Color</em>}</li>
 * <li>{@link com.ibm.rdm.richtext.model.impl.SpanImpl#getFontColor <em>Font Color</em>}</li>
 * <li>{@link com.ibm.rdm.richtext.model.impl.SpanImpl#getFontHeight <em>Font Height</em>}</li>
 * <li>{@link com.ibm.rdm.richtext.model.impl.SpanImpl#getFontName <em>Font Name</em>}</li>
 * </ul>
 * </p>
 * 
 */
@SuppressWarnings("boxing")
public class SpanImpl extends InlineMixedContainerImpl implements Span {

    /**
     * The default value of the '{@link #getStyle() <em>Style</em>}' attribute.
     * 
     * @see #getStyle()
     */
    protected static final String STYLE_EDEFAULT = null;

    /**
     * The default value of the '{@link #getBackgroundColor() <em>Background Color</em>}'
     * attribute.
     * 
     * @see #getBackgroundColor()
     */
    protected static final RGBColor BACKGROUND_COLOR_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getBackgroundColor() <em>Background Color</em>}'
     * attribute.
     * 
     * @see #getBackgroundColor()
     */
    protected RGBColor backgroundColor = BACKGROUND_COLOR_EDEFAULT;

    /**
     * The default value of the '{@link #getFontColor() <em>Font Color</em>}' attribute.
     * 
     * @see #getFontColor()
     */
    protected static final RGBColor FONT_COLOR_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getFontColor() <em>Font Color</em>}' attribute.
     * 
     * @see #getFontColor()
     */
    protected RGBColor fontColor = FONT_COLOR_EDEFAULT;

    /**
     * The default value of the '{@link #getFontHeight() <em>Font Height</em>}' attribute.
     * 
     * @see #getFontHeight()
     */
    protected static final int FONT_HEIGHT_EDEFAULT = 0;

    /**
     * The cached value of the '{@link #getFontHeight() <em>Font Height</em>}' attribute.
     * 
     * @see #getFontHeight()
     */
    protected int fontHeight = FONT_HEIGHT_EDEFAULT;

    /**
     * True if the '{@link #getFontHeight() <em>Font Height</em>}' attribute has been set.
     * 
     * @see #getFontHeight()
     */
    protected boolean fontHeightESet;

    /**
     * The default value of the '{@link #getFontName() <em>Font Name</em>}' attribute.
     * 
     * @see #getFontName()
     */
    protected static final String FONT_NAME_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getFontName() <em>Font Name</em>}' attribute.
     * 
     * @see #getFontName()
     */
    protected String fontName = FONT_NAME_EDEFAULT;

    protected SpanImpl() {
        super();
    }

    @Override
    protected EClass eStaticClass() {
        return RichtextPackage.Literals.SPAN;
    }

    public RGBColor getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Unlike font height, the colors and font name keep no set flag, so eIsSet treats null as
     * unset for them.
     */
    public void setBackgroundColor(RGBColor newBackgroundColor) {
        RGBColor oldBackgroundColor = backgroundColor;
        backgroundColor = newBackgroundColor;
        if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 5, oldBackgroundColor, backgroundColor));
    }

    public RGBColor getFontColor() {
        return fontColor;
    }

    public void setFontColor(RGBColor newFontColor) {
        RGBColor oldFontColor = fontColor;
        fontColor = newFontColor;
        if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 6, oldFontColor, fontColor));
    }

    public int getFontHeight() {
        return fontHeight;
    }

    /**
     * Records that a height was assigned even when the value is 0. The notification's last
     * argument tells listeners whether the attribute is becoming set for the first time.
     */
    public void setFontHeight(int newFontHeight) {
        int oldFontHeight = fontHeight;
        fontHeight = newFontHeight;
        boolean oldFontHeightESet = fontHeightESet;
        fontHeightESet = true;
        if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 7, oldFontHeight, fontHeight, !oldFontHeightESet));
    }

    /**
     * Restores height 0 and clears the flag. The UNSET notification reports whether the attribute
     * had been set before this call.
     */
    public void unsetFontHeight() {
        int oldFontHeight = fontHeight;
        boolean oldFontHeightESet = fontHeightESet;
        fontHeight = FONT_HEIGHT_EDEFAULT;
        fontHeightESet = false;
        if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 7, oldFontHeight, FONT_HEIGHT_EDEFAULT, oldFontHeightESet));
    }

    public boolean isSetFontHeight() {
        // The answer depends only on the value, not on fontHeightESet. After setFontHeight(0) this
        // returns false; after setStyle applies font-size:14pt it returns true even if the flag is
        // still false.
        if (fontHeight != FONT_HEIGHT_EDEFAULT) {
            return true;
        } else {
            return false;
        }
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String newFontName) {
        String oldFontName = fontName;
        fontName = newFontName;
        if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 8, oldFontName, fontName));
    }

    public String getStyle() {
        // Builds the entries in a fixed order (font size, color, background color, font family),
        // each ending in ';'. For example, fontHeight 12 and fontName Arial with both colors null
        // give font-size:12pt;font-family:Arial; and colors appear in whatever form RGBColor's
        // toString yields.
        StringBuilder style = new StringBuilder();
        if (fontHeight != FONT_HEIGHT_EDEFAULT) {
            style.append("font-size:"); //$NON-NLS-1$ 
            style.append(fontHeight);
            style.append("pt;"); //$NON-NLS-1$
        }
        // The colors and name are compared with their null defaults by reference, so any non-null
        // value is written, including an empty font name.
        if (fontColor != FONT_COLOR_EDEFAULT) {
            style.append("color:"); //$NON-NLS-1$
            style.append(fontColor);
            style.append(';');
        }
        if (backgroundColor != BACKGROUND_COLOR_EDEFAULT) {
            style.append("background-color:"); //$NON-NLS-1$
            style.append(backgroundColor);
            style.append(';');
        }
        if (fontName != FONT_NAME_EDEFAULT) {
            style.append("font-family:"); //$NON-NLS-1$
            style.append(fontName);
            style.append(';');
        }

        // An empty result maps to null, which is what eIsSet compares against for the style
        // feature.
        if (style.length() == 0)
            return null;

        return style.toString();
    }

    public void setStyle(String newStyle) {
        // All four fields are cleared first, so attributes absent from newStyle end at their
        // defaults and a null style wipes them all. The fields are assigned directly: no
        // notifications are sent, and fontHeightESet keeps whatever value it had.
        fontHeight = FONT_HEIGHT_EDEFAULT;
        fontColor = FONT_COLOR_EDEFAULT;
        backgroundColor = BACKGROUND_COLOR_EDEFAULT;
        fontName = FONT_NAME_EDEFAULT;

        if (newStyle != null) {

            // Splits on ';' only, without trimming, so in font-size:12pt; font-family:Arial the
            // second token starts with a space, matches no prefix and reaches the log branch.
            StringTokenizer tokenizer = new StringTokenizer(newStyle, ";"); //$NON-NLS-1$
            while (tokenizer.hasMoreTokens()) {
                // Each prefix's length is the substring start. For font-size:12pt (14 characters),
                // characters 10 up to 14 minus 2 give 12, dropping the unit, and a value that is
                // not an integer makes new Integer throw NumberFormatException. Colors are parsed
                // by RGBColor.constructFromString, and the font-family value is kept verbatim.
                // Testing color: before background-color: cannot misfire, since the latter does
                // not start with color:.
                String token = tokenizer.nextToken();

                // the font size value carries a trailing "pt" unit
                if (token.startsWith("font-size:")) //$NON-NLS-1$
                    fontHeight = new Integer(token.substring(10, token.length() - 2));
                else if (token.startsWith("color:")) //$NON-NLS-1$
                    fontColor = RGBColor.constructFromString(token.substring(6, token.length()));
                else if (token.startsWith("background-color:")) //$NON-NLS-1$
                    backgroundColor = RGBColor.constructFromString(token.substring(17, token.length()));
                else if (token.startsWith("font-family:")) //$NON-NLS-1$
                    fontName = token.substring(12, token.length());
                else {
                    // Unrecognised tokens are logged and skipped, and the loop continues with the
                    // remaining tokens.
                    EcorePlugin.INSTANCE.log("Unexpected style token was ignored: " + token); //$NON-NLS-1$
                }
            }

        }
    }

    @Override
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        // Style is recomputed from the four fields on every read. The font height is boxed because
        // eGet returns an Object.
        switch (featureID) {
        case 4:
            return getStyle();
        case 5:
            return getBackgroundColor();
        case 6:
            return getFontColor();
        case 7:
            return new Integer(getFontHeight());
        case 8:
            return getFontName();
        }
        return super.eGet(featureID, resolve, coreType);
    }

    @Override
    public void eSet(int featureID, Object newValue) {
        switch (featureID) {
        case 4:
            setStyle((String) newValue);
            return;
        case 5:
            setBackgroundColor((RGBColor) newValue);
            return;
        case 6:
            setFontColor((RGBColor) newValue);
            return;
        case 7:
            // Auto-unboxing means a null value for feature 7 throws NullPointerException here.
            setFontHeight((Integer) newValue);
            return;
        case 8:
            setFontName((String) newValue);
            return;
        }
        super.eSet(featureID, newValue);
    }

    @Override
    public void eUnset(int featureID) {
        switch (featureID) {
        case 4:
            // Unsetting style resets all four attributes at once through setStyle(null).
            setStyle(STYLE_EDEFAULT);
            return;
        case 5:
            setBackgroundColor(BACKGROUND_COLOR_EDEFAULT);
            return;
        case 6:
            setFontColor(FONT_COLOR_EDEFAULT);
            return;
        case 7:
            // Only font height has a dedicated unset; the other attributes are simply set back to
            // null.
            unsetFontHeight();
            return;
        case 8:
            setFontName(FONT_NAME_EDEFAULT);
            return;
        }
        super.eUnset(featureID);
    }

    @Override
    public boolean eIsSet(int featureID) {
        switch (featureID) {
        case 4:
            // Since STYLE_EDEFAULT is null, style counts as set whenever getStyle produces text,
            // that is, when at least one of the four attributes is non-default.
            return STYLE_EDEFAULT == null ? getStyle() != null : !STYLE_EDEFAULT.equals(getStyle());
        case 5:
            return BACKGROUND_COLOR_EDEFAULT == null ? backgroundColor != null : !BACKGROUND_COLOR_EDEFAULT.equals(backgroundColor);
        case 6:
            return FONT_COLOR_EDEFAULT == null ? fontColor != null : !FONT_COLOR_EDEFAULT.equals(fontColor);
        case 7:
            return isSetFontHeight();
        case 8:
            return FONT_NAME_EDEFAULT == null ? fontName != null : !FONT_NAME_EDEFAULT.equals(fontName);
        }
        return super.eIsSet(featureID);
    }

    @Override
    public int eBaseStructuralFeatureID(int derivedFeatureID, Class<?> baseClass) {
        // Translates this class's feature numbering into the Stylable interface's numbering:
        // Span's style feature 4 is Stylable feature 0. Any other Span ID has no Stylable
        // counterpart and yields -1.
        if (baseClass == Stylable.class) {
            switch (derivedFeatureID) {
            case 4:
                return 0;
            default:
                return -1;
            }
        }
        return super.eBaseStructuralFeatureID(derivedFeatureID, baseClass);
    }

    @Override
    public int eDerivedStructuralFeatureID(int baseFeatureID, Class<?> baseClass) {
        // Inverse of the mapping above: Stylable feature 0 resolves to Span feature 4, and any
        // other Stylable ID yields -1.
        if (baseClass == Stylable.class) {
            switch (baseFeatureID) {
            case 0:
                return 4;
            default:
                return -1;
            }
        }
        return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
    }

    @Override
    public String toString() {
        // For a proxy, only the superclass form is printed, without the attribute list.
        if (eIsProxy()) return super.toString();

        StringBuffer result = new StringBuffer(super.toString());
        result.append(" (backgroundColor: "); //$NON-NLS-1$
        result.append(backgroundColor);
        result.append(", fontColor: "); //$NON-NLS-1$
        result.append(fontColor);
        result.append(", fontHeight: "); //$NON-NLS-1$
        // Here the flag decides, unlike isSetFontHeight. A height explicitly set to 0 prints 0,
        // while a height filled in by setStyle with the flag still false prints <unset>.
        if (fontHeightESet)
            result.append(fontHeight);
        else
            result.append("<unset>"); //$NON-NLS-1$
        result.append(", fontName: "); //$NON-NLS-1$
        result.append(fontName);
        result.append(')');
        return result.toString();
    }

    public List<FlowLeaf> getAllLeafNodes() {
        List<FlowLeaf> result = new ArrayList<FlowLeaf>();
        // Returns a new list on each call, filled depth-first in child order.
        SpanImpl.findLeaves(result, this);
        return result;
    }

    private static void findLeaves(List result, FlowContainer root) {
        // A leaf is added without descending into it, a container is searched recursively, and a
        // child that is neither is skipped. For children leaf A then container B holding leaf C,
        // the result is A, C.
        for (FlowType currentFlowType : root.getChildren()) {
            if (currentFlowType instanceof FlowLeaf) {
                result.add((FlowLeaf) currentFlowType);
            } else if (currentFlowType instanceof FlowContainer) {
                SpanImpl.findLeaves(result, (FlowContainer) currentFlowType);
            }
        }
    }

    public boolean hasStyleSet() {
        // Checks the four concrete attributes through the feature-based eIsSet, which ends in the
        // switch above. Because of that switch, a font height of 0 does not count as style.
        return eIsSet(RichtextPackage.Literals.SPAN__BACKGROUND_COLOR) || eIsSet(RichtextPackage.Literals.SPAN__FONT_COLOR) || eIsSet(RichtextPackage.Literals.SPAN__FONT_HEIGHT)
                || eIsSet(RichtextPackage.Literals.SPAN__FONT_NAME);
    }

    public String getDisplayName() {
        return Messages.StyledText;
    }

    @Override
    protected FlowContainer createSplitNode() {
        // The superclass builds the new node. The getStyle/setStyle round trip copies all four
        // attributes in one step, and a span without style leaves the new node at defaults via
        // setStyle(null).
        SpanImpl splitBlockContainer = (SpanImpl) super.createSplitNode();
        splitBlockContainer.setStyle(getStyle());
        return splitBlockContainer;
    }

} //SpanImpl
