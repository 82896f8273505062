package com.ibm.team.repository.service.internal.rdbmap.impl;

import com.ibm.team.repository.service.internal.rdbmap.AbstractORMap;
import com.ibm.team.repository.service.internal.rdbmap.RdbmapPackage;
import com.ibm.team.repository.service.internal.rdbmap.SubclassContributionMap;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>SubclassContributionMap</b></em>'.
 * @generated
 */
public class SubclassContributionMapImpl extends AbstractORMapImpl implements SubclassContributionMap {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RdbmapPackage.Literals.SUBCLASS_CONTRIBUTION_MAP.getFeatureID(RdbmapPackage.Literals.SUBCLASS_CONTRIBUTION_MAP__SUB_CLASS) - 2;

	/**
	 * The cached value of the '{@link #getSubClass() <em>SubClass</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected EClass subClass;

	/**
	 * The flag representing whether the SubClass reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int SUB_CLASS_ESETFLAG = 1 << 0;

	/**
	 * @generated
	 */
	protected SubclassContributionMapImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RdbmapPackage.Literals.SUBCLASS_CONTRIBUTION_MAP;
	}

	/**
	 * @generated
	 */
	public EClass getSubClass() {
		if (subClass != null && ((EObject)subClass).eIsProxy()) {
			InternalEObject oldSubClass = (InternalEObject)subClass;
			subClass = (EClass)eResolveProxy(oldSubClass);
			if (subClass != oldSubClass) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 2 + EOFFSET_CORRECTION, oldSubClass, subClass));
			}
		}
		return subClass;
	}

	/**
	 * @generated
	 */
	public EClass basicGetSubClass() {
		return subClass;
	}

	/**
	 * @generated
	 */
	public void setSubClass(EClass newSubClass) {
		EClass oldSubClass = subClass;
		subClass = newSubClass;
		boolean oldSubClassESet = (ALL_FLAGS & SUB_CLASS_ESETFLAG) != 0;
		ALL_FLAGS |= SUB_CLASS_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldSubClass, subClass, !oldSubClassESet));
	}

	/**
	 * @generated
	 */
	public void unsetSubClass() {
		EClass oldSubClass = subClass;
		boolean oldSubClassESet = (ALL_FLAGS & SUB_CLASS_ESETFLAG) != 0;
		subClass = null;
		ALL_FLAGS &= ~SUB_CLASS_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldSubClass, null, oldSubClassESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetSubClass() {
		return (ALL_FLAGS & SUB_CLASS_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 2:
				if (resolve) return getSubClass();
				return basicGetSubClass();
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
				setSubClass((EClass)newValue);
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
				unsetSubClass();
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
				return isSetSubClass();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == SubclassContributionMap.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 2: return 2 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	/**
	 * The table map of the root class that this subclass contributes to.
	 * @generated NOT
	 */
	public AbstractORMap getParent() {
		return eContainer() instanceof AbstractORMap ? (AbstractORMap)eContainer() : null;
	}

	/**
	 * Columns of a subclass stay empty in rows of other classes of the hierarchy.
	 * @generated NOT
	 */
	@Override
	public boolean isInlined() {
		return true;
	}

	/**
	 * @generated NOT
	 */
	public String computeFeaturePath() {
		return getSubClass() == null ? "" : getSubClass().getName(); //$NON-NLS-1$
	}
} //SubclassContributionMapImpl
