package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Helper</b></em>'.
 * @generated
 */
public abstract class HelperImpl extends EObjectImpl implements Helper {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RepositoryPackage.Literals.HELPER.getFeatureID(RepositoryPackage.Literals.HELPER__INTERNAL_ID) - 0;

	/**
	 * The default value of the '{@link #getInternalId() <em>InternalId</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final UUID INTERNAL_ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getInternalId() <em>InternalId</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected UUID internalId = INTERNAL_ID_EDEFAULT;

	/**
	 * The flag representing whether the InternalId attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int INTERNAL_ID_ESETFLAG = 1 << 0;

	/**
	 * @generated
	 */
	protected HelperImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.HELPER;
	}

	/**
	 * @generated
	 */
	public UUID getInternalId() {
		return internalId;
	}

	/**
	 * @generated
	 */
	public void setInternalId(UUID newInternalId) {
		UUID oldInternalId = internalId;
		internalId = newInternalId;
		boolean oldInternalIdESet = (ALL_FLAGS & INTERNAL_ID_ESETFLAG) != 0;
		ALL_FLAGS |= INTERNAL_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0 + EOFFSET_CORRECTION, oldInternalId, internalId, !oldInternalIdESet));
	}

	/**
	 * @generated
	 */
	public void unsetInternalId() {
		UUID oldInternalId = internalId;
		boolean oldInternalIdESet = (ALL_FLAGS & INTERNAL_ID_ESETFLAG) != 0;
		internalId = INTERNAL_ID_EDEFAULT;
		ALL_FLAGS &= ~INTERNAL_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 0 + EOFFSET_CORRECTION, oldInternalId, INTERNAL_ID_EDEFAULT, oldInternalIdESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetInternalId() {
		return (ALL_FLAGS & INTERNAL_ID_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return getInternalId();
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
				setInternalId((UUID)newValue);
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
				unsetInternalId();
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
				return isSetInternalId();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == Helper.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 0: return 0 + EOFFSET_CORRECTION;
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
		result.append(" (internalId: ");
		if ((ALL_FLAGS & INTERNAL_ID_ESETFLAG) != 0) result.append(internalId); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //HelperImpl
