package com.ibm.team.repository.migration.internal.blackboard.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.internal.blackboard.BlackboardPackage;
import com.ibm.team.repository.migration.internal.blackboard.DynamicItemHandle;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>DynamicItemHandle</b></em>'.
 * @generated
 */
public class DynamicItemHandleImpl extends DynamicElementImpl implements DynamicItemHandle {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = BlackboardPackage.Literals.DYNAMIC_ITEM_HANDLE.getFeatureID(BlackboardPackage.Literals.DYNAMIC_ITEM_HANDLE__ITEM_ID) - 3;

	/**
	 * The default value of the '{@link #getItemId() <em>ItemId</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final UUID ITEM_ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getItemId() <em>ItemId</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected UUID itemId = ITEM_ID_EDEFAULT;

	/**
	 * The flag representing whether the ItemId attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int ITEM_ID_ESETFLAG = 1 << 2;

	/**
	 * The default value of the '{@link #getStateId() <em>StateId</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final UUID STATE_ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getStateId() <em>StateId</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected UUID stateId = STATE_ID_EDEFAULT;

	/**
	 * The flag representing whether the StateId attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int STATE_ID_ESETFLAG = 1 << 3;

	/**
	 * @generated
	 */
	protected DynamicItemHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return BlackboardPackage.Literals.DYNAMIC_ITEM_HANDLE;
	}

	/**
	 * @generated
	 */
	public UUID getItemId() {
		return itemId;
	}

	/**
	 * @generated
	 */
	public void setItemId(UUID newItemId) {
		UUID oldItemId = itemId;
		itemId = newItemId;
		boolean oldItemIdESet = (ALL_FLAGS & ITEM_ID_ESETFLAG) != 0;
		ALL_FLAGS |= ITEM_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldItemId, itemId, !oldItemIdESet));
	}

	/**
	 * @generated
	 */
	public void unsetItemId() {
		UUID oldItemId = itemId;
		boolean oldItemIdESet = (ALL_FLAGS & ITEM_ID_ESETFLAG) != 0;
		itemId = ITEM_ID_EDEFAULT;
		ALL_FLAGS &= ~ITEM_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldItemId, ITEM_ID_EDEFAULT, oldItemIdESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetItemId() {
		return (ALL_FLAGS & ITEM_ID_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public UUID getStateId() {
		return stateId;
	}

	/**
	 * @generated
	 */
	public void setStateId(UUID newStateId) {
		UUID oldStateId = stateId;
		stateId = newStateId;
		boolean oldStateIdESet = (ALL_FLAGS & STATE_ID_ESETFLAG) != 0;
		ALL_FLAGS |= STATE_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, oldStateId, stateId, !oldStateIdESet));
	}

	/**
	 * @generated
	 */
	public void unsetStateId() {
		UUID oldStateId = stateId;
		boolean oldStateIdESet = (ALL_FLAGS & STATE_ID_ESETFLAG) != 0;
		stateId = STATE_ID_EDEFAULT;
		ALL_FLAGS &= ~STATE_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 4 + EOFFSET_CORRECTION, oldStateId, STATE_ID_EDEFAULT, oldStateIdESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetStateId() {
		return (ALL_FLAGS & STATE_ID_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 3:
				return getItemId();
			case 4:
				return getStateId();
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
				setItemId((UUID)newValue);
				return;
			case 4:
				setStateId((UUID)newValue);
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
				unsetItemId();
				return;
			case 4:
				unsetStateId();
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
				return isSetItemId();
			case 4:
				return isSetStateId();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == IDynamicItemHandle.class) {
			return -1;
		}
		if (baseClass == DynamicItemHandle.class) {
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
		result.append(" (itemId: ");
		if ((ALL_FLAGS & ITEM_ID_ESETFLAG) != 0) result.append(itemId); else result.append("<unset>");
		result.append(", stateId: ");
		if ((ALL_FLAGS & STATE_ID_ESETFLAG) != 0) result.append(stateId); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //DynamicItemHandleImpl
