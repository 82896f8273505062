package com.ibm.team.repository.migration.internal.export.impl;

import com.ibm.team.repository.migration.internal.export.ExportPackage;
import com.ibm.team.repository.migration.internal.export.ExportedAuditable;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ExportedAuditable</b></em>'.
 * @generated
 */
public class ExportedAuditableImpl extends ExportedItemImpl implements ExportedAuditable {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = ExportPackage.Literals.EXPORTED_AUDITABLE.getFeatureID(ExportPackage.Literals.EXPORTED_AUDITABLE__CURRENT) - 1;

	/**
	 * The default value of the '{@link #isCurrent() <em>Current</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean CURRENT_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isCurrent() <em>Current</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int CURRENT_EFLAG = 1 << 1;

	/**
	 * The flag representing whether the Current attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int CURRENT_ESETFLAG = 1 << 2;

	/**
	 * @generated
	 */
	protected ExportedAuditableImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return ExportPackage.Literals.EXPORTED_AUDITABLE;
	}

	/**
	 * @generated
	 */
	public boolean isCurrent() {
		return (ALL_FLAGS & CURRENT_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setCurrent(boolean newCurrent) {
		boolean oldCurrent = (ALL_FLAGS & CURRENT_EFLAG) != 0;
		if (newCurrent) ALL_FLAGS |= CURRENT_EFLAG; else ALL_FLAGS &= ~CURRENT_EFLAG;
		boolean oldCurrentESet = (ALL_FLAGS & CURRENT_ESETFLAG) != 0;
		ALL_FLAGS |= CURRENT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldCurrent, newCurrent, !oldCurrentESet));
	}

	/**
	 * @generated
	 */
	public void unsetCurrent() {
		boolean oldCurrent = (ALL_FLAGS & CURRENT_EFLAG) != 0;
		boolean oldCurrentESet = (ALL_FLAGS & CURRENT_ESETFLAG) != 0;
		if (CURRENT_EDEFAULT) ALL_FLAGS |= CURRENT_EFLAG; else ALL_FLAGS &= ~CURRENT_EFLAG;
		ALL_FLAGS &= ~CURRENT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldCurrent, CURRENT_EDEFAULT, oldCurrentESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetCurrent() {
		return (ALL_FLAGS & CURRENT_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return isCurrent() ? Boolean.TRUE : Boolean.FALSE;
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				setCurrent(((Boolean)newValue).booleanValue());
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
			case 1:
				unsetCurrent();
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
			case 1:
				return isSetCurrent();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == ExportedAuditable.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 1: return 1 + EOFFSET_CORRECTION;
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
		result.append(" (current: ");
		if ((ALL_FLAGS & CURRENT_ESETFLAG) != 0) result.append((ALL_FLAGS & CURRENT_EFLAG) != 0); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //ExportedAuditableImpl
