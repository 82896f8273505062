package com.ibm.team.repository.service.internal.rdbmodel.impl;

import com.ibm.team.repository.service.internal.rdbmodel.Index;
import com.ibm.team.repository.service.internal.rdbmodel.RdbPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Index</b></em>'.
 * @generated
 */
public class IndexImpl extends ColumnGroupImpl implements Index {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RdbPackage.Literals.INDEX.getFeatureID(RdbPackage.Literals.INDEX__UNIQUE) - 3;

	/**
	 * The default value of the '{@link #isUnique() <em>Unique</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean UNIQUE_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isUnique() <em>Unique</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int UNIQUE_EFLAG = 1 << 2;

	/**
	 * The flag representing whether the Unique attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int UNIQUE_ESETFLAG = 1 << 3;

	/**
	 * The default value of the '{@link #isClustered() <em>Clustered</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean CLUSTERED_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isClustered() <em>Clustered</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int CLUSTERED_EFLAG = 1 << 4;

	/**
	 * The flag representing whether the Clustered attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int CLUSTERED_ESETFLAG = 1 << 5;

	/**
	 * @generated
	 */
	protected IndexImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RdbPackage.Literals.INDEX;
	}

	/**
	 * @generated
	 */
	public boolean isUnique() {
		return (ALL_FLAGS & UNIQUE_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setUnique(boolean newUnique) {
		boolean oldUnique = (ALL_FLAGS & UNIQUE_EFLAG) != 0;
		if (newUnique) ALL_FLAGS |= UNIQUE_EFLAG; else ALL_FLAGS &= ~UNIQUE_EFLAG;
		boolean oldUniqueESet = (ALL_FLAGS & UNIQUE_ESETFLAG) != 0;
		ALL_FLAGS |= UNIQUE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldUnique, newUnique, !oldUniqueESet));
	}

	/**
	 * @generated
	 */
	public void unsetUnique() {
		boolean oldUnique = (ALL_FLAGS & UNIQUE_EFLAG) != 0;
		boolean oldUniqueESet = (ALL_FLAGS & UNIQUE_ESETFLAG) != 0;
		if (UNIQUE_EDEFAULT) ALL_FLAGS |= UNIQUE_EFLAG; else ALL_FLAGS &= ~UNIQUE_EFLAG;
		ALL_FLAGS &= ~UNIQUE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldUnique, UNIQUE_EDEFAULT, oldUniqueESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetUnique() {
		return (ALL_FLAGS & UNIQUE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public boolean isClustered() {
		return (ALL_FLAGS & CLUSTERED_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setClustered(boolean newClustered) {
		boolean oldClustered = (ALL_FLAGS & CLUSTERED_EFLAG) != 0;
		if (newClustered) ALL_FLAGS |= CLUSTERED_EFLAG; else ALL_FLAGS &= ~CLUSTERED_EFLAG;
		boolean oldClusteredESet = (ALL_FLAGS & CLUSTERED_ESETFLAG) != 0;
		ALL_FLAGS |= CLUSTERED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, oldClustered, newClustered, !oldClusteredESet));
	}

	/**
	 * @generated
	 */
	public void unsetClustered() {
		boolean oldClustered = (ALL_FLAGS & CLUSTERED_EFLAG) != 0;
		boolean oldClusteredESet = (ALL_FLAGS & CLUSTERED_ESETFLAG) != 0;
		if (CLUSTERED_EDEFAULT) ALL_FLAGS |= CLUSTERED_EFLAG; else ALL_FLAGS &= ~CLUSTERED_EFLAG;
		ALL_FLAGS &= ~CLUSTERED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 4 + EOFFSET_CORRECTION, oldClustered, CLUSTERED_EDEFAULT, oldClusteredESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetClustered() {
		return (ALL_FLAGS & CLUSTERED_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 3:
				return isUnique() ? Boolean.TRUE : Boolean.FALSE;
			case 4:
				return isClustered() ? Boolean.TRUE : Boolean.FALSE;
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 3:
				setUnique(((Boolean)newValue).booleanValue());
				return;
			case 4:
				setClustered(((Boolean)newValue).booleanValue());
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
			case 3:
				unsetUnique();
				return;
			case 4:
				unsetClustered();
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
			case 3:
				return isSetUnique();
			case 4:
				return isSetClustered();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == Index.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 3: return 3 + EOFFSET_CORRECTION;
				case 4: return 4 + EOFFSET_CORRECTION;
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
		result.append(" (unique: ");
		if ((ALL_FLAGS & UNIQUE_ESETFLAG) != 0) result.append((ALL_FLAGS & UNIQUE_EFLAG) != 0); else result.append("<unset>");
		result.append(", clustered: ");
		if ((ALL_FLAGS & CLUSTERED_ESETFLAG) != 0) result.append((ALL_FLAGS & CLUSTERED_EFLAG) != 0); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //IndexImpl
