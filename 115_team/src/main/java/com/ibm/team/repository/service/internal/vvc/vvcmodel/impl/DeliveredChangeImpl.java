package com.ibm.team.repository.service.internal.vvc.vvcmodel.impl;

import com.ibm.team.repository.common.model.impl.SimpleItemImpl;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliveredChange;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliveredChangeHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.sql.Timestamp;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>DeliveredChange</b></em>'.
 * @generated
 */
public class DeliveredChangeImpl extends SimpleItemImpl implements DeliveredChange {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = VvcmodelPackage.Literals.DELIVERED_CHANGE.getFeatureID(VvcmodelPackage.Literals.DELIVERED_CHANGE__CREATION_TIME) - 17;

	/**
	 * The default value of the '{@link #getCreationTime() <em>CreationTime</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final Timestamp CREATION_TIME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getCreationTime() <em>CreationTime</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected Timestamp creationTime = CREATION_TIME_EDEFAULT;

	/**
	 * The flag representing whether the CreationTime attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int CREATION_TIME_ESETFLAG = 1 << 10;

	/**
	 * The cached value of the '{@link #getTargetStream() <em>TargetStream</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected IConfigurationHandle targetStream;

	/**
	 * The flag representing whether the TargetStream reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int TARGET_STREAM_ESETFLAG = 1 << 11;

	/**
	 * The cached value of the '{@link #getChangeSet() <em>ChangeSet</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected IChangeSetHandle changeSet;

	/**
	 * The flag representing whether the ChangeSet reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int CHANGE_SET_ESETFLAG = 1 << 12;

	/**
	 * @generated
	 */
	protected DeliveredChangeImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return VvcmodelPackage.Literals.DELIVERED_CHANGE;
	}

	/**
	 * @generated
	 */
	public Timestamp getCreationTime() {
		return creationTime;
	}

	/**
	 * @generated
	 */
	public void setCreationTime(Timestamp newCreationTime) {
		Timestamp oldCreationTime = creationTime;
		creationTime = newCreationTime;
		boolean oldCreationTimeESet = (ALL_FLAGS & CREATION_TIME_ESETFLAG) != 0;
		ALL_FLAGS |= CREATION_TIME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 17 + EOFFSET_CORRECTION, oldCreationTime, creationTime, !oldCreationTimeESet));
	}

	/**
	 * @generated
	 */
	public void unsetCreationTime() {
		Timestamp oldCreationTime = creationTime;
		boolean oldCreationTimeESet = (ALL_FLAGS & CREATION_TIME_ESETFLAG) != 0;
		creationTime = CREATION_TIME_EDEFAULT;
		ALL_FLAGS &= ~CREATION_TIME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 17 + EOFFSET_CORRECTION, oldCreationTime, CREATION_TIME_EDEFAULT, oldCreationTimeESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetCreationTime() {
		return (ALL_FLAGS & CREATION_TIME_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public IConfigurationHandle getTargetStream() {
		if (targetStream != null && ((EObject)targetStream).eIsProxy()) {
			InternalEObject oldTargetStream = (InternalEObject)targetStream;
			targetStream = (IConfigurationHandle)eResolveProxy(oldTargetStream);
			if (targetStream != oldTargetStream) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 18 + EOFFSET_CORRECTION, oldTargetStream, targetStream));
			}
		}
		return targetStream;
	}

	/**
	 * @generated
	 */
	public IConfigurationHandle basicGetTargetStream() {
		return targetStream;
	}

	/**
	 * @generated
	 */
	public void setTargetStream(IConfigurationHandle newTargetStream) {
		IConfigurationHandle oldTargetStream = targetStream;
		targetStream = newTargetStream;
		boolean oldTargetStreamESet = (ALL_FLAGS & TARGET_STREAM_ESETFLAG) != 0;
		ALL_FLAGS |= TARGET_STREAM_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 18 + EOFFSET_CORRECTION, oldTargetStream, targetStream, !oldTargetStreamESet));
	}

	/**
	 * @generated
	 */
	public void unsetTargetStream() {
		IConfigurationHandle oldTargetStream = targetStream;
		boolean oldTargetStreamESet = (ALL_FLAGS & TARGET_STREAM_ESETFLAG) != 0;
		targetStream = null;
		ALL_FLAGS &= ~TARGET_STREAM_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 18 + EOFFSET_CORRECTION, oldTargetStream, null, oldTargetStreamESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetTargetStream() {
		return (ALL_FLAGS & TARGET_STREAM_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public IChangeSetHandle getChangeSet() {
		if (changeSet != null && ((EObject)changeSet).eIsProxy()) {
			InternalEObject oldChangeSet = (InternalEObject)changeSet;
			changeSet = (IChangeSetHandle)eResolveProxy(oldChangeSet);
			if (changeSet != oldChangeSet) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 19 + EOFFSET_CORRECTION, oldChangeSet, changeSet));
			}
		}
		return changeSet;
	}

	/**
	 * @generated
	 */
	public IChangeSetHandle basicGetChangeSet() {
		return changeSet;
	}

	/**
	 * @generated
	 */
	public void setChangeSet(IChangeSetHandle newChangeSet) {
		IChangeSetHandle oldChangeSet = changeSet;
		changeSet = newChangeSet;
		boolean oldChangeSetESet = (ALL_FLAGS & CHANGE_SET_ESETFLAG) != 0;
		ALL_FLAGS |= CHANGE_SET_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 19 + EOFFSET_CORRECTION, oldChangeSet, changeSet, !oldChangeSetESet));
	}

	/**
	 * @generated
	 */
	public void unsetChangeSet() {
		IChangeSetHandle oldChangeSet = changeSet;
		boolean oldChangeSetESet = (ALL_FLAGS & CHANGE_SET_ESETFLAG) != 0;
		changeSet = null;
		ALL_FLAGS &= ~CHANGE_SET_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 19 + EOFFSET_CORRECTION, oldChangeSet, null, oldChangeSetESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetChangeSet() {
		return (ALL_FLAGS & CHANGE_SET_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 17:
				return getCreationTime();
			case 18:
				if (resolve) return getTargetStream();
				return basicGetTargetStream();
			case 19:
				if (resolve) return getChangeSet();
				return basicGetChangeSet();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 17:
				setCreationTime((Timestamp)newValue);
				return;
			case 18:
				setTargetStream((IConfigurationHandle)newValue);
				return;
			case 19:
				setChangeSet((IChangeSetHandle)newValue);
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
			case 17:
				unsetCreationTime();
				return;
			case 18:
				unsetTargetStream();
				return;
			case 19:
				unsetChangeSet();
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
			case 17:
				return isSetCreationTime();
			case 18:
				return isSetTargetStream();
			case 19:
				return isSetChangeSet();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == DeliveredChangeHandle.class) {
			return -1;
		}
		if (baseClass == DeliveredChange.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 17: return 17 + EOFFSET_CORRECTION;
				case 18: return 18 + EOFFSET_CORRECTION;
				case 19: return 19 + EOFFSET_CORRECTION;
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
		result.append(" (creationTime: ");
		if ((ALL_FLAGS & CREATION_TIME_ESETFLAG) != 0) result.append(creationTime); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //DeliveredChangeImpl
