package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.common.model.ManagedItemHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import java.sql.Timestamp;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ManagedItem</b></em>'.
 * @generated
 */
public abstract class ManagedItemImpl extends ItemImpl implements ManagedItem {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RepositoryPackage.Literals.MANAGED_ITEM.getFeatureID(RepositoryPackage.Literals.MANAGED_ITEM__REQUESTED_STATE_ID) - 14;

	/**
	 * The default value of the '{@link #getRequestedStateId() <em>RequestedStateId</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final UUID REQUESTED_STATE_ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getRequestedStateId() <em>RequestedStateId</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected UUID requestedStateId = REQUESTED_STATE_ID_EDEFAULT;

	/**
	 * The flag representing whether the RequestedStateId attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int REQUESTED_STATE_ID_ESETFLAG = 1 << 7;

	/**
	 * The default value of the '{@link #getRequestedModified() <em>RequestedModified</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final Timestamp REQUESTED_MODIFIED_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getRequestedModified() <em>RequestedModified</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected Timestamp requestedModified = REQUESTED_MODIFIED_EDEFAULT;

	/**
	 * The flag representing whether the RequestedModified attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int REQUESTED_MODIFIED_ESETFLAG = 1 << 8;

	/**
	 * @generated
	 */
	protected ManagedItemImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.MANAGED_ITEM;
	}

	/**
	 * @generated
	 */
	public UUID getRequestedStateId() {
		return requestedStateId;
	}

	/**
	 * @generated
	 */
	public void setRequestedStateId(UUID newRequestedStateId) {
		UUID oldRequestedStateId = requestedStateId;
		requestedStateId = newRequestedStateId;
		boolean oldRequestedStateIdESet = (ALL_FLAGS & REQUESTED_STATE_ID_ESETFLAG) != 0;
		ALL_FLAGS |= REQUESTED_STATE_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 14 + EOFFSET_CORRECTION, oldRequestedStateId, requestedStateId, !oldRequestedStateIdESet));
	}

	/**
	 * @generated
	 */
	public void unsetRequestedStateId() {
		UUID oldRequestedStateId = requestedStateId;
		boolean oldRequestedStateIdESet = (ALL_FLAGS & REQUESTED_STATE_ID_ESETFLAG) != 0;
		requestedStateId = REQUESTED_STATE_ID_EDEFAULT;
		ALL_FLAGS &= ~REQUESTED_STATE_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 14 + EOFFSET_CORRECTION, oldRequestedStateId, REQUESTED_STATE_ID_EDEFAULT, oldRequestedStateIdESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetRequestedStateId() {
		return (ALL_FLAGS & REQUESTED_STATE_ID_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public Timestamp getRequestedModified() {
		return requestedModified;
	}

	/**
	 * @generated
	 */
	public void setRequestedModified(Timestamp newRequestedModified) {
		Timestamp oldRequestedModified = requestedModified;
		requestedModified = newRequestedModified;
		boolean oldRequestedModifiedESet = (ALL_FLAGS & REQUESTED_MODIFIED_ESETFLAG) != 0;
		ALL_FLAGS |= REQUESTED_MODIFIED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 15 + EOFFSET_CORRECTION, oldRequestedModified, requestedModified, !oldRequestedModifiedESet));
	}

	/**
	 * @generated
	 */
	public void unsetRequestedModified() {
		Timestamp oldRequestedModified = requestedModified;
		boolean oldRequestedModifiedESet = (ALL_FLAGS & REQUESTED_MODIFIED_ESETFLAG) != 0;
		requestedModified = REQUESTED_MODIFIED_EDEFAULT;
		ALL_FLAGS &= ~REQUESTED_MODIFIED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 15 + EOFFSET_CORRECTION, oldRequestedModified, REQUESTED_MODIFIED_EDEFAULT, oldRequestedModifiedESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetRequestedModified() {
		return (ALL_FLAGS & REQUESTED_MODIFIED_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 14:
				return getRequestedStateId();
			case 15:
				return getRequestedModified();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 14:
				setRequestedStateId((UUID)newValue);
				return;
			case 15:
				setRequestedModified((Timestamp)newValue);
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
			case 14:
				unsetRequestedStateId();
				return;
			case 15:
				unsetRequestedModified();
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
			case 14:
				return isSetRequestedStateId();
			case 15:
				return isSetRequestedModified();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == ManagedItemHandle.class) {
			return -1;
		}
		if (baseClass == IManagedItem.class) {
			return -1;
		}
		if (baseClass == ManagedItem.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 14: return 14 + EOFFSET_CORRECTION;
				case 15: return 15 + EOFFSET_CORRECTION;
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
		result.append(" (requestedStateId: ");
		if ((ALL_FLAGS & REQUESTED_STATE_ID_ESETFLAG) != 0) result.append(requestedStateId); else result.append("<unset>");
		result.append(", requestedModified: ");
		if ((ALL_FLAGS & REQUESTED_MODIFIED_ESETFLAG) != 0) result.append(requestedModified); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //ManagedItemImpl
