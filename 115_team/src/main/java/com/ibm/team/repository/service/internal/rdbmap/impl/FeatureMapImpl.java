package com.ibm.team.repository.service.internal.rdbmap.impl;

import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.service.internal.rdbmap.AbstractORMap;
import com.ibm.team.repository.service.internal.rdbmap.ColumnKind;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureKind;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.RdbmapPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>FeatureMap</b></em>'.
 * @generated
 */
public abstract class FeatureMapImpl extends AbstractORMapImpl implements FeatureMap {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RdbmapPackage.Literals.FEATURE_MAP.getFeatureID(RdbmapPackage.Literals.FEATURE_MAP__FEATURE) - 2;

	/**
	 * The cached value of the '{@link #getFeature() <em>Feature</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected EStructuralFeature feature;

	/**
	 * The flag representing whether the Feature reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int FEATURE_ESETFLAG = 1 << 0;

	/**
	 * The default value of the '{@link #getKind() <em>Kind</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final FeatureKind KIND_EDEFAULT = FeatureKind.ATTRIBUTE_LITERAL;

	/**
	 * The cached value of the '{@link #getKind() <em>Kind</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected FeatureKind kind = KIND_EDEFAULT;

	/**
	 * The flag representing whether the Kind attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int KIND_ESETFLAG = 1 << 1;

	/**
	 * @generated
	 */
	protected FeatureMapImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RdbmapPackage.Literals.FEATURE_MAP;
	}

	/**
	 * @generated
	 */
	public EStructuralFeature getFeature() {
		if (feature != null && ((EObject)feature).eIsProxy()) {
			InternalEObject oldFeature = (InternalEObject)feature;
			feature = (EStructuralFeature)eResolveProxy(oldFeature);
			if (feature != oldFeature) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 2 + EOFFSET_CORRECTION, oldFeature, feature));
			}
		}
		return feature;
	}

	/**
	 * @generated
	 */
	public EStructuralFeature basicGetFeature() {
		return feature;
	}

	/**
	 * @generated
	 */
	public void setFeature(EStructuralFeature newFeature) {
		EStructuralFeature oldFeature = feature;
		feature = newFeature;
		boolean oldFeatureESet = (ALL_FLAGS & FEATURE_ESETFLAG) != 0;
		ALL_FLAGS |= FEATURE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldFeature, feature, !oldFeatureESet));
	}

	/**
	 * @generated
	 */
	public void unsetFeature() {
		EStructuralFeature oldFeature = feature;
		boolean oldFeatureESet = (ALL_FLAGS & FEATURE_ESETFLAG) != 0;
		feature = null;
		ALL_FLAGS &= ~FEATURE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldFeature, null, oldFeatureESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetFeature() {
		return (ALL_FLAGS & FEATURE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public FeatureKind getKind() {
		return kind;
	}

	/**
	 * @generated
	 */
	public void setKind(FeatureKind newKind) {
		FeatureKind oldKind = kind;
		kind = newKind == null ? KIND_EDEFAULT : newKind;
		boolean oldKindESet = (ALL_FLAGS & KIND_ESETFLAG) != 0;
		ALL_FLAGS |= KIND_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldKind, kind, !oldKindESet));
	}

	/**
	 * @generated
	 */
	public void unsetKind() {
		FeatureKind oldKind = kind;
		boolean oldKindESet = (ALL_FLAGS & KIND_ESETFLAG) != 0;
		kind = KIND_EDEFAULT;
		ALL_FLAGS &= ~KIND_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldKind, KIND_EDEFAULT, oldKindESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetKind() {
		return (ALL_FLAGS & KIND_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 2:
				if (resolve) return getFeature();
				return basicGetFeature();
			case 3:
				return getKind();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 2:
				setFeature((EStructuralFeature)newValue);
				return;
			case 3:
				setKind((FeatureKind)newValue);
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
			case 2:
				unsetFeature();
				return;
			case 3:
				unsetKind();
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
			case 2:
				return isSetFeature();
			case 3:
				return isSetKind();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == FeatureMap.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 2: return 2 + EOFFSET_CORRECTION;
				case 3: return 3 + EOFFSET_CORRECTION;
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
		result.append(" (kind: ");
		if ((ALL_FLAGS & KIND_ESETFLAG) != 0) result.append(kind); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

	/**
	 * The map that holds this feature map.
	 * @generated NOT
	 */
	public AbstractORMap getParent() {
		return eContainer() instanceof AbstractORMap ? (AbstractORMap)eContainer() : null;
	}

	/** @generated NOT */
	public ColumnMap getFirstAttributeColumn() {
		return findColumnByKind(ColumnKind.ATTRIBUTE);
	}

	/** @generated NOT */
	public ColumnMap getReferenceDiscriminatorColumn() {
		return findColumnByKind(ColumnKind.REFERENCE_TARGET_DISCRIMINATOR);
	}

	/** @generated NOT */
	public boolean isMany() {
		return getFeature() != null && getFeature().isMany();
	}

	/** @generated NOT */
	public boolean isItemRef() {
		int k = getKind() == null ? -1 : getKind().getValue();
		return k == FeatureKind.ITEM || k == FeatureKind.ITEM_BUILTIN || k == FeatureKind.ITEM_HIERARCHY;
	}

	/** @generated NOT */
	public boolean isHelperRef() {
		int k = getKind() == null ? -1 : getKind().getValue();
		return k == FeatureKind.HELPER || k == FeatureKind.HELPER_HIERARCHY;
	}

	/** @generated NOT */
	public EClass getEReferenceType() {
		return getFeature() instanceof EReference ? ((EReference)getFeature()).getEReferenceType() : null;
	}

	/**
	 * Whether the referenced type has subtypes, so that rows need a discriminator.
	 * @generated NOT
	 */
	public boolean isAbstractReferenceType() {
		int k = getKind() == null ? -1 : getKind().getValue();
		return k == FeatureKind.ITEM_HIERARCHY || k == FeatureKind.HELPER_HIERARCHY;
	}

	/**
	 * Whether the feature is a string attribute marked as URL (teamAttribute URLString=true).
	 * @generated NOT
	 */
	public boolean isURLStringAttribute() {
		return ItemUtil.isURLAttribute(getFeature());
	}

	/**
	 * Whether the URL attribute also keeps a hash column for lookups; this is so for queryable URL
	 * attributes.
	 * @generated NOT
	 */
	public boolean isURLStringAttributeToHash() {
		return ItemUtil.isURLAttributeToHash(getFeature());
	}

	/**
	 * @generated NOT
	 */
	@Override
	public boolean isInlined() {
		return !isMany();
	}

	/**
	 * A multi-valued feature has rows of its own table; a single-valued one has its columns in its
	 * parent's rows: an attribute's wherever the parent's are (whether the attribute itself is
	 * required is its column's own matter), a helper's when the reference is required too.
	 * @generated NOT
	 */
	@Override
	public boolean isRequiredInTable() {
		if (isMany()) {
			return true;
		}
		AbstractORMap parent = getParent();
		if (parent == null || !parent.isRequiredInTable()) {
			return false;
		}
		return !(getFeature() instanceof EReference) || getFeature().isRequired();
	}

	/**
	 * @generated NOT
	 */
	public String computeFeaturePath() {
		AbstractORMap parent = getParent();
		String name = getFeature() == null ? "" : getFeature().getName(); //$NON-NLS-1$
		return parent == null ? name : parent.computeFeaturePath() + '.' + name;
	}
} //FeatureMapImpl
