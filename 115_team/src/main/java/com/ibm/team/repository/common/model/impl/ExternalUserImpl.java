package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.ExternalUser;
import com.ibm.team.repository.common.model.ExternalUserStatus;
import com.ibm.team.repository.common.model.RepositoryPackage;
import java.util.Collection;
import java.util.List;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EDataTypeUniqueEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>ExternalUser</b></em>'.
 * @generated
 */
public class ExternalUserImpl extends HelperImpl implements ExternalUser {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RepositoryPackage.Literals.EXTERNAL_USER.getFeatureID(RepositoryPackage.Literals.EXTERNAL_USER__USER_IDS) - 1;

	/**
	 * The cached value of the '{@link #getUserIds() <em>UserIds</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList userIds;

	/**
	 * The cached value of the '{@link #getFullNames() <em>FullNames</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList fullNames;

	/**
	 * The cached value of the '{@link #getEmailAddresses() <em>EmailAddresses</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList emailAddresses;

	/**
	 * The cached value of the '{@link #getStatus() <em>Status</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected ExternalUserStatus status;

	/**
	 * The flag representing whether the Status reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int STATUS_ESETFLAG = 1 << 1;

	/**
	 * @generated
	 */
	protected ExternalUserImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.EXTERNAL_USER;
	}

	/**
	 * @generated
	 */
	public List getUserIds() {
		if (userIds == null) {
			userIds = new EDataTypeUniqueEList.Unsettable(String.class, this, 1 + EOFFSET_CORRECTION);
		}
		return userIds;
	}

	/**
	 * @generated
	 */
	public void unsetUserIds() {
		if (userIds != null) ((InternalEList.Unsettable)userIds).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetUserIds() {
		return userIds != null && ((InternalEList.Unsettable)userIds).isSet();
	}

	/**
	 * @generated
	 */
	public List getFullNames() {
		if (fullNames == null) {
			fullNames = new EDataTypeUniqueEList.Unsettable(String.class, this, 2 + EOFFSET_CORRECTION);
		}
		return fullNames;
	}

	/**
	 * @generated
	 */
	public void unsetFullNames() {
		if (fullNames != null) ((InternalEList.Unsettable)fullNames).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetFullNames() {
		return fullNames != null && ((InternalEList.Unsettable)fullNames).isSet();
	}

	/**
	 * @generated NOT
	 */
	public String getUserId() {
		return getUserIds().isEmpty() ? null : (String) getUserIds().get(0);
	}

	/**
	 * @generated NOT
	 */
	public String getFullName() {
		return getFullNames().isEmpty() ? null : (String) getFullNames().get(0);
	}

	/**
	 * @generated
	 */
	public List getEmailAddresses() {
		if (emailAddresses == null) {
			emailAddresses = new EDataTypeUniqueEList.Unsettable(String.class, this, 3 + EOFFSET_CORRECTION);
		}
		return emailAddresses;
	}

	/**
	 * @generated
	 */
	public void unsetEmailAddresses() {
		if (emailAddresses != null) ((InternalEList.Unsettable)emailAddresses).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetEmailAddresses() {
		return emailAddresses != null && ((InternalEList.Unsettable)emailAddresses).isSet();
	}

	/**
	 * @generated
	 */
	public ExternalUserStatus getStatus() {
		return status;
	}

	/**
	 * @generated
	 */
	public NotificationChain basicSetStatus(ExternalUserStatus newStatus, NotificationChain msgs) {
		ExternalUserStatus oldStatus = status;
		status = newStatus;
		boolean oldStatusESet = (ALL_FLAGS & STATUS_ESETFLAG) != 0;
		ALL_FLAGS |= STATUS_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, oldStatus, newStatus, !oldStatusESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void setStatus(ExternalUserStatus newStatus) {
		if (newStatus != status) {
			NotificationChain msgs = null;
			if (status != null)
				msgs = ((InternalEObject)status).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (4 + EOFFSET_CORRECTION), null, msgs);
			if (newStatus != null)
				msgs = ((InternalEObject)newStatus).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - (4 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicSetStatus(newStatus, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldStatusESet = (ALL_FLAGS & STATUS_ESETFLAG) != 0;
			ALL_FLAGS |= STATUS_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, newStatus, newStatus, !oldStatusESet));
		}
	}

	/**
	 * @generated
	 */
	public NotificationChain basicUnsetStatus(NotificationChain msgs) {
		ExternalUserStatus oldStatus = status;
		status = null;
		boolean oldStatusESet = (ALL_FLAGS & STATUS_ESETFLAG) != 0;
		ALL_FLAGS &= ~STATUS_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.UNSET, 4 + EOFFSET_CORRECTION, oldStatus, null, oldStatusESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void unsetStatus() {
		if (status != null) {
			NotificationChain msgs = null;
			msgs = ((InternalEObject)status).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (4 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicUnsetStatus(msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldStatusESet = (ALL_FLAGS & STATUS_ESETFLAG) != 0;
			ALL_FLAGS &= ~STATUS_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.UNSET, 4 + EOFFSET_CORRECTION, null, null, oldStatusESet));
		}
	}

	/**
	 * @generated
	 */
	public boolean isSetStatus() {
		return (ALL_FLAGS & STATUS_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 4:
				return basicUnsetStatus(msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return getUserIds();
			case 2:
				return getFullNames();
			case 3:
				return getEmailAddresses();
			case 4:
				return getStatus();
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
				getUserIds().clear();
				getUserIds().addAll((Collection)newValue);
				return;
			case 2:
				getFullNames().clear();
				getFullNames().addAll((Collection)newValue);
				return;
			case 3:
				getEmailAddresses().clear();
				getEmailAddresses().addAll((Collection)newValue);
				return;
			case 4:
				setStatus((ExternalUserStatus)newValue);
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
				unsetUserIds();
				return;
			case 2:
				unsetFullNames();
				return;
			case 3:
				unsetEmailAddresses();
				return;
			case 4:
				unsetStatus();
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
				return isSetUserIds();
			case 2:
				return isSetFullNames();
			case 3:
				return isSetEmailAddresses();
			case 4:
				return isSetStatus();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == ExternalUser.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 1: return 1 + EOFFSET_CORRECTION;
				case 2: return 2 + EOFFSET_CORRECTION;
				case 3: return 3 + EOFFSET_CORRECTION;
				case 4: return 4 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}
} //ExternalUserImpl
