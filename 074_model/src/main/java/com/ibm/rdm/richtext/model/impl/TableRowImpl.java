/*
 * Models a table row in the rich-text EMF model: it accepts only table cells as children, belongs
 * to a table, and stores a single attribute, a height string. The style attribute is not stored
 * separately but is derived from height, so getStyle builds a "height:...;" string and setStyle
 * parses one back into height. The reflective eGet, eSet, eUnset and eIsSet methods route feature
 * 3 to style and feature 4 to height. The feature-ID mapping methods tie feature 3 to the Stylable
 * interface's feature 0. Rows cannot be split.
 */
package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.Stylable;
import com.ibm.rdm.richtext.model.Table;
import com.ibm.rdm.richtext.model.TableData;
import com.ibm.rdm.richtext.model.TableRow;
import com.ibm.rdm.richtext.model.util.Messages;

import java.util.StringTokenizer;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * A table row; its children are table cells.
 */
public class TableRowImpl extends ElementContainerImpl implements TableRow{

	/** default style */
	protected static final String STYLE_EDEFAULT = null;
	/** row height */
	protected static final String HEIGHT_EDEFAULT = null;
	/**
	 * Holds the row height as free text taken from the style string; null means no height, which
	 * also makes the derived style null.
	 */
	protected String height = HEIGHT_EDEFAULT;

	/**
	 * only table cells are accepted as children
	 */
	public boolean acceptsChild(FlowType child) {
		// An instanceof test, so any TableData implementation is accepted and a null child is
		// rejected.
		if (child instanceof TableData)
			return true;
		return false;
	}
	
	@Override
	protected EClass eStaticClass() {
		return RichtextPackage.Literals.TABLE_ROW;
	}

	public String getStyle() {
		StringBuilder result = new StringBuilder();
		// The default is null, so this reference comparison is just a null check; for example
		// height "20px" yields "height:20px;".
		if (height != HEIGHT_EDEFAULT) {
			result.append("height:");
			result.append(height);
			result.append(';');
		}
		// With no height there is nothing to emit, and null rather than an empty string is
		// returned so eIsSet reports the style feature as unset.
		if (result.length() == 0)
			return null;
		return result.toString();
	}

	public void setStyle(String newStyle) {
		String stylePrefix = "height:";
		// Height is reset first so that a null style, or one with no height token, clears any
		// earlier height.
		height = HEIGHT_EDEFAULT;
		if (newStyle != null) {
			StringTokenizer st = new StringTokenizer(newStyle, ";");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				// Each semicolon-separated token is checked, and if several start with the prefix
				// the last one wins. For "height:20px;color:red" height becomes "20px" and
				// "color:red" is logged and dropped. The prefix test is exact, so " height:20px"
				// with a leading space is dropped as well.
				if (token.startsWith(stylePrefix)) {
					height = token.substring(stylePrefix.length(), token.length());
				} else {
					EcorePlugin.INSTANCE.log("Unexpected style token was ignored: " + token);
				}
			}
		}
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String newHeight) {
		String oldHeight = height;
		height = newHeight;
		// Listeners receive feature ID 4, the same ID that eGet and eSet use for height.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 4, oldHeight, height));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 3:
				return getStyle();
			case 4:
				return getHeight();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 3:
				setStyle((String)newValue);
				return;
			case 4:
				setHeight((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 3:
				setStyle(STYLE_EDEFAULT);
				return;
			case 4:
				setHeight(HEIGHT_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 3:
				// Style is derived, so it counts as set exactly when a height is present.
				return STYLE_EDEFAULT == null ? getStyle() != null : !STYLE_EDEFAULT.equals(getStyle());
			case 4:
				return HEIGHT_EDEFAULT == null ? height != null : !HEIGHT_EDEFAULT.equals(height);
		}
		return super.eIsSet(featureID);
	}

	@Override
	public int eBaseStructuralFeatureID(int derivedFeatureID, Class<?> baseClass) {
		// Maps this class's feature 3 to feature 0 of Stylable, so code working through Stylable
		// reaches the same style value; the reverse mapping below must stay consistent with it.
		if (baseClass == Stylable.class) {
			switch (derivedFeatureID) {
				case 3: return 0;
				default: return -1;
			}
		}
		return super.eBaseStructuralFeatureID(derivedFeatureID, baseClass);
	}

	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class<?> baseClass) {
		if (baseClass == Stylable.class) {
			switch (baseFeatureID) {
				case 0: return 3;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (height: ");
		result.append(height);
		result.append(')');
		return result.toString();
	}

	public String getDisplayName() {
		return Messages.TableRowImpl_TableRow;
	}
	
	@Override
	public FlowType split(int offset, FlowContainer upto) {
		// A row is never split at a text offset; any call here throws.
		throw new UnsupportedOperationException();
	}
	
	public Table getTable() {
		// Assumes the parent is a Table, so a parent of any other type throws ClassCastException.
		return (Table)getParent();
	}

} //TableRowImpl
