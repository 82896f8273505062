package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ISimpleItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.UnmanagedItemHandle;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>ItemHandle</b></em>'.
 * @generated
 */
public abstract class ItemHandleImpl extends EObjectImpl implements ItemHandle {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RepositoryPackage.Literals.ITEM_HANDLE.getFeatureID(RepositoryPackage.Literals.ITEM_HANDLE__ITEM_ID) - 0;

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
	protected static final int ITEM_ID_ESETFLAG = 1 << 0;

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
	protected static final int STATE_ID_ESETFLAG = 1 << 1;

	/**
	 * The default value of the '{@link #isImmutable() <em>Immutable</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean IMMUTABLE_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isImmutable() <em>Immutable</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int IMMUTABLE_EFLAG = 1 << 2;

	/**
	 * The flag representing whether the Immutable attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int IMMUTABLE_ESETFLAG = 1 << 3;

	/**
	 * @generated
	 */
	protected ItemHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.ITEM_HANDLE;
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
			eNotify(new ENotificationImpl(this, Notification.SET, 0 + EOFFSET_CORRECTION, oldItemId, itemId, !oldItemIdESet));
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
			eNotify(new ENotificationImpl(this, Notification.UNSET, 0 + EOFFSET_CORRECTION, oldItemId, ITEM_ID_EDEFAULT, oldItemIdESet));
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
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldStateId, stateId, !oldStateIdESet));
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
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldStateId, STATE_ID_EDEFAULT, oldStateIdESet));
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
	public boolean isImmutable() {
		return (ALL_FLAGS & IMMUTABLE_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setImmutable(boolean newImmutable) {
		boolean oldImmutable = (ALL_FLAGS & IMMUTABLE_EFLAG) != 0;
		if (newImmutable) ALL_FLAGS |= IMMUTABLE_EFLAG; else ALL_FLAGS &= ~IMMUTABLE_EFLAG;
		boolean oldImmutableESet = (ALL_FLAGS & IMMUTABLE_ESETFLAG) != 0;
		ALL_FLAGS |= IMMUTABLE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldImmutable, newImmutable, !oldImmutableESet));
	}

	/**
	 * @generated
	 */
	public void unsetImmutable() {
		boolean oldImmutable = (ALL_FLAGS & IMMUTABLE_EFLAG) != 0;
		boolean oldImmutableESet = (ALL_FLAGS & IMMUTABLE_ESETFLAG) != 0;
		if (IMMUTABLE_EDEFAULT) ALL_FLAGS |= IMMUTABLE_EFLAG; else ALL_FLAGS &= ~IMMUTABLE_EFLAG;
		ALL_FLAGS &= ~IMMUTABLE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldImmutable, IMMUTABLE_EDEFAULT, oldImmutableESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetImmutable() {
		return (ALL_FLAGS & IMMUTABLE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return getItemId();
			case 1:
				return getStateId();
			case 2:
				return isImmutable() ? Boolean.TRUE : Boolean.FALSE;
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
				setItemId((UUID)newValue);
				return;
			case 1:
				setStateId((UUID)newValue);
				return;
			case 2:
				setImmutable(((Boolean)newValue).booleanValue());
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
				unsetItemId();
				return;
			case 1:
				unsetStateId();
				return;
			case 2:
				unsetImmutable();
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
				return isSetItemId();
			case 1:
				return isSetStateId();
			case 2:
				return isSetImmutable();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == ItemHandle.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 0: return 0 + EOFFSET_CORRECTION;
				case 1: return 1 + EOFFSET_CORRECTION;
				case 2: return 2 + EOFFSET_CORRECTION;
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
		result.append(", immutable: ");
		if ((ALL_FLAGS & IMMUTABLE_ESETFLAG) != 0) result.append((ALL_FLAGS & IMMUTABLE_EFLAG) != 0); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

	/**
	 * The item this handle stands for, when it is known.
	 * @generated NOT
	 */
	protected IItem fullState;

	/**
	 * @generated NOT
	 */
	public IItemType getItemType() {
		String name = eClass().getName();
		if (name.endsWith("Handle")) { //$NON-NLS-1$
			name = name.substring(0, name.length() - "Handle".length()); //$NON-NLS-1$
		}
		return IItemType.IRegistry.INSTANCE.getItemType(name, eClass().getEPackage().getNsURI());
	}

	/**
	 * @generated NOT
	 */
	public boolean hasStateId() {
		return getStateId() != null;
	}

	/**
	 * @generated NOT
	 */
	public boolean isAuditable() {
		return this instanceof IAuditableHandle;
	}

	/**
	 * @generated NOT
	 */
	public boolean isSimple() {
		return this instanceof ISimpleItemHandle;
	}

	/**
	 * @generated NOT
	 */
	public boolean isUnmanaged() {
		return this instanceof UnmanagedItemHandle;
	}

	/**
	 * @generated NOT
	 */
	public boolean isConfigurationAware() {
		return this instanceof IConfigurationAwareItemHandle;
	}

	/**
	 * @generated NOT
	 */
	public boolean hasFullState() {
		return getFullState() != null;
	}

	/**
	 * @generated NOT
	 */
	public IItem getFullState() {
		return fullState;
	}

	/**
	 * Records the full state this handle stands for.
	 * @generated NOT
	 */
	public void setFullState(IItem item) {
		this.fullState = item;
	}

	/**
	 * @generated NOT
	 */
	public boolean sameItemId(IItemHandle other) {
		return other != null && getItemId() != null && getItemId().equals(other.getItemId());
	}

	/**
	 * @generated NOT
	 */
	public boolean sameStateId(IItemHandle other) {
		return other != null && getStateId() != null && getStateId().equals(other.getStateId());
	}
} //ItemHandleImpl
