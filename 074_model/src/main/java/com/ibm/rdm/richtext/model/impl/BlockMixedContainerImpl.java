package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.AlignmentEnum;
import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.richtext.model.BlockMixedContainer;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.Stylable;

import java.util.StringTokenizer;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Block Mixed Container</b></em>'.
 * The style attribute is derived from the alignment: it holds the alignment literal when the
 * alignment differs from the default, and is parsed back into the alignment when set.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.BlockMixedContainerImpl#getStyle <em>Style</em>}</li>
 *   <li>{@link com.ibm.rdm.richtext.model.impl.BlockMixedContainerImpl#getAlignment <em>Alignment</em>}</li>
 * </ul>
 * </p>
 *
 * @generated
 */
public abstract class BlockMixedContainerImpl extends MixedContainerImpl implements BlockMixedContainer {
	/**
	 * The default value of the '{@link #getStyle() <em>Style</em>}' attribute.
	 * @see #getStyle()
	 * @generated
	 * @ordered
	 */
	protected static final String STYLE_EDEFAULT = null;

	/**
	 * The default value of the '{@link #getAlignment() <em>Alignment</em>}' attribute.
	 * @see #getAlignment()
	 * @generated
	 * @ordered
	 */
	protected static final AlignmentEnum ALIGNMENT_EDEFAULT = AlignmentEnum.LEFT;

	/**
	 * The cached value of the '{@link #getAlignment() <em>Alignment</em>}' attribute.
	 * @see #getAlignment()
	 * @generated
	 * @ordered
	 */
	protected AlignmentEnum alignment = ALIGNMENT_EDEFAULT;

	/**
	 * This is true if the Alignment attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected boolean alignmentESet;

	/**
	 * @generated
	 */
	protected BlockMixedContainerImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RichtextPackage.Literals.BLOCK_MIXED_CONTAINER;
	}

	/**
	 * @generated NOT
	 */
	public String getStyle() {
		StringBuilder style = new StringBuilder();
		if (alignment != ALIGNMENT_EDEFAULT) {
			style.append(alignment.getLiteral());
		}
		if (style.length() == 0) {
			return null;
		}
		return style.toString();
	}

	/**
	 * @generated NOT
	 */
	public void setStyle(String newStyle) {
		alignment = ALIGNMENT_EDEFAULT;
		if (newStyle != null) {
			StringTokenizer tokenizer = new StringTokenizer(newStyle, ";"); //$NON-NLS-1$
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				if (token.startsWith("text-align:")) { //$NON-NLS-1$
					AlignmentEnum parsed = AlignmentEnum.get(token + ";"); //$NON-NLS-1$
					alignment = parsed == null ? ALIGNMENT_EDEFAULT : parsed;
				} else {
					EcorePlugin.INSTANCE.log("Unexpected style token was ignored: " + token); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * @generated
	 */
	public AlignmentEnum getAlignment() {
		return alignment;
	}

	/**
	 * @generated
	 */
	public void setAlignment(AlignmentEnum newAlignment) {
		AlignmentEnum oldAlignment = alignment;
		alignment = newAlignment == null ? ALIGNMENT_EDEFAULT : newAlignment;
		boolean oldAlignmentESet = alignmentESet;
		alignmentESet = true;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, RichtextPackage.BLOCK_MIXED_CONTAINER__ALIGNMENT, oldAlignment, alignment, !oldAlignmentESet));
	}

	/**
	 * @generated
	 */
	public void unsetAlignment() {
		AlignmentEnum oldAlignment = alignment;
		boolean oldAlignmentESet = alignmentESet;
		alignment = ALIGNMENT_EDEFAULT;
		alignmentESet = false;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, RichtextPackage.BLOCK_MIXED_CONTAINER__ALIGNMENT, oldAlignment, ALIGNMENT_EDEFAULT, oldAlignmentESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetAlignment() {
		return alignmentESet;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case RichtextPackage.BLOCK_MIXED_CONTAINER__STYLE:
				return getStyle();
			case RichtextPackage.BLOCK_MIXED_CONTAINER__ALIGNMENT:
				return getAlignment();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case RichtextPackage.BLOCK_MIXED_CONTAINER__STYLE:
				setStyle((String)newValue);
				return;
			case RichtextPackage.BLOCK_MIXED_CONTAINER__ALIGNMENT:
				setAlignment((AlignmentEnum)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * @generated
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case RichtextPackage.BLOCK_MIXED_CONTAINER__STYLE:
				setStyle(STYLE_EDEFAULT);
				return;
			case RichtextPackage.BLOCK_MIXED_CONTAINER__ALIGNMENT:
				unsetAlignment();
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case RichtextPackage.BLOCK_MIXED_CONTAINER__STYLE:
				return STYLE_EDEFAULT == null ? getStyle() != null : !STYLE_EDEFAULT.equals(getStyle());
			case RichtextPackage.BLOCK_MIXED_CONTAINER__ALIGNMENT:
				return isSetAlignment();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eBaseStructuralFeatureID(int derivedFeatureID, Class<?> baseClass) {
		if (baseClass == Stylable.class) {
			switch (derivedFeatureID) {
				case RichtextPackage.BLOCK_MIXED_CONTAINER__STYLE: return RichtextPackage.STYLABLE__STYLE;
				default: return -1;
			}
		}
		if (baseClass == BlockEntity.class) {
			switch (derivedFeatureID) {
				case RichtextPackage.BLOCK_MIXED_CONTAINER__ALIGNMENT: return RichtextPackage.BLOCK_ENTITY__ALIGNMENT;
				default: return -1;
			}
		}
		return super.eBaseStructuralFeatureID(derivedFeatureID, baseClass);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class<?> baseClass) {
		if (baseClass == Stylable.class) {
			switch (baseFeatureID) {
				case RichtextPackage.STYLABLE__STYLE: return RichtextPackage.BLOCK_MIXED_CONTAINER__STYLE;
				default: return -1;
			}
		}
		if (baseClass == BlockEntity.class) {
			switch (baseFeatureID) {
				case RichtextPackage.BLOCK_ENTITY__ALIGNMENT: return RichtextPackage.BLOCK_MIXED_CONTAINER__ALIGNMENT;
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
		result.append(" (alignment: "); //$NON-NLS-1$
		if (alignmentESet) result.append(alignment); else result.append("<unset>"); //$NON-NLS-1$
		result.append(')');
		return result.toString();
	}

} //BlockMixedContainerImpl
