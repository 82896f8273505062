package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.ExternalUserStatus;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ExternalUserStatus</b></em>'.
 * @generated
 */
public class ExternalUserStatusImpl extends HelperImpl implements ExternalUserStatus {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RepositoryPackage.Literals.EXTERNAL_USER_STATUS.getFeatureID(RepositoryPackage.Literals.EXTERNAL_USER_STATUS__VALID) - 1;

	/**
	 * The default value of the '{@link #isValid() <em>Valid</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean VALID_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isValid() <em>Valid</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int VALID_EFLAG = 1 << 1;

	/**
	 * The flag representing whether the Valid attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int VALID_ESETFLAG = 1 << 2;

	/**
	 * The default value of the '{@link #getMessage() <em>Message</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String MESSAGE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getMessage() <em>Message</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String message = MESSAGE_EDEFAULT;

	/**
	 * The flag representing whether the Message attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int MESSAGE_ESETFLAG = 1 << 3;

	/**
	 * @generated
	 */
	protected ExternalUserStatusImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.EXTERNAL_USER_STATUS;
	}

	/**
	 * @generated
	 */
	public boolean isValid() {
		return (ALL_FLAGS & VALID_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setValid(boolean newValid) {
		boolean oldValid = (ALL_FLAGS & VALID_EFLAG) != 0;
		if (newValid) ALL_FLAGS |= VALID_EFLAG; else ALL_FLAGS &= ~VALID_EFLAG;
		boolean oldValidESet = (ALL_FLAGS & VALID_ESETFLAG) != 0;
		ALL_FLAGS |= VALID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldValid, newValid, !oldValidESet));
	}

	/**
	 * @generated
	 */
	public void unsetValid() {
		boolean oldValid = (ALL_FLAGS & VALID_EFLAG) != 0;
		boolean oldValidESet = (ALL_FLAGS & VALID_ESETFLAG) != 0;
		if (VALID_EDEFAULT) ALL_FLAGS |= VALID_EFLAG; else ALL_FLAGS &= ~VALID_EFLAG;
		ALL_FLAGS &= ~VALID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldValid, VALID_EDEFAULT, oldValidESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetValid() {
		return (ALL_FLAGS & VALID_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @generated
	 */
	public void setMessage(String newMessage) {
		String oldMessage = message;
		message = newMessage;
		boolean oldMessageESet = (ALL_FLAGS & MESSAGE_ESETFLAG) != 0;
		ALL_FLAGS |= MESSAGE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldMessage, message, !oldMessageESet));
	}

	/**
	 * @generated
	 */
	public void unsetMessage() {
		String oldMessage = message;
		boolean oldMessageESet = (ALL_FLAGS & MESSAGE_ESETFLAG) != 0;
		message = MESSAGE_EDEFAULT;
		ALL_FLAGS &= ~MESSAGE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldMessage, MESSAGE_EDEFAULT, oldMessageESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetMessage() {
		return (ALL_FLAGS & MESSAGE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return isValid() ? Boolean.TRUE : Boolean.FALSE;
			case 2:
				return getMessage();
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
				setValid(((Boolean)newValue).booleanValue());
				return;
			case 2:
				setMessage((String)newValue);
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
				unsetValid();
				return;
			case 2:
				unsetMessage();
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
				return isSetValid();
			case 2:
				return isSetMessage();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == ExternalUserStatus.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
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
		result.append(" (valid: ");
		if ((ALL_FLAGS & VALID_ESETFLAG) != 0) result.append((ALL_FLAGS & VALID_EFLAG) != 0); else result.append("<unset>");
		result.append(", message: ");
		if ((ALL_FLAGS & MESSAGE_ESETFLAG) != 0) result.append(message); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //ExternalUserStatusImpl
