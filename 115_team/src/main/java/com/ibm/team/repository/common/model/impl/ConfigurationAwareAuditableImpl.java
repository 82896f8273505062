package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.IConfigurationAwareItem;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ConfigurationAwareAuditable;
import com.ibm.team.repository.common.model.ConfigurationAwareAuditableHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ConfigurationAwareAuditable</b></em>'.
 * @generated
 */
public abstract class ConfigurationAwareAuditableImpl extends AuditableImpl implements ConfigurationAwareAuditable {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RepositoryPackage.Literals.CONFIGURATION_AWARE_AUDITABLE.getFeatureID(RepositoryPackage.Literals.CONFIGURATION_AWARE_AUDITABLE__CHANGE_SET_ID) - 20;

	/**
	 * The default value of the '{@link #getChangeSetId() <em>ChangeSetId</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final UUID CHANGE_SET_ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getChangeSetId() <em>ChangeSetId</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected UUID changeSetId = CHANGE_SET_ID_EDEFAULT;

	/**
	 * The flag representing whether the ChangeSetId attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int CHANGE_SET_ID_ESETFLAG = 1 << 13;

	/**
	 * The default value of the '{@link #isInternal() <em>Internal</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean INTERNAL_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isInternal() <em>Internal</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int INTERNAL_EFLAG = 1 << 14;

	/**
	 * The flag representing whether the Internal attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int INTERNAL_ESETFLAG = 1 << 15;

	/**
	 * The default value of the '{@link #isIgnored() <em>Ignored</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean IGNORED_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isIgnored() <em>Ignored</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int IGNORED_EFLAG = 1 << 16;

	/**
	 * The flag representing whether the Ignored attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int IGNORED_ESETFLAG = 1 << 17;

	/**
	 * @generated
	 */
	protected ConfigurationAwareAuditableImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.CONFIGURATION_AWARE_AUDITABLE;
	}

	/**
	 * @generated
	 */
	public UUID getChangeSetId() {
		return changeSetId;
	}

	/**
	 * @generated
	 */
	public void setChangeSetId(UUID newChangeSetId) {
		UUID oldChangeSetId = changeSetId;
		changeSetId = newChangeSetId;
		boolean oldChangeSetIdESet = (ALL_FLAGS & CHANGE_SET_ID_ESETFLAG) != 0;
		ALL_FLAGS |= CHANGE_SET_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 20 + EOFFSET_CORRECTION, oldChangeSetId, changeSetId, !oldChangeSetIdESet));
	}

	/**
	 * @generated
	 */
	public void unsetChangeSetId() {
		UUID oldChangeSetId = changeSetId;
		boolean oldChangeSetIdESet = (ALL_FLAGS & CHANGE_SET_ID_ESETFLAG) != 0;
		changeSetId = CHANGE_SET_ID_EDEFAULT;
		ALL_FLAGS &= ~CHANGE_SET_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 20 + EOFFSET_CORRECTION, oldChangeSetId, CHANGE_SET_ID_EDEFAULT, oldChangeSetIdESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetChangeSetId() {
		return (ALL_FLAGS & CHANGE_SET_ID_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public boolean isInternal() {
		return (ALL_FLAGS & INTERNAL_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setInternal(boolean newInternal) {
		boolean oldInternal = (ALL_FLAGS & INTERNAL_EFLAG) != 0;
		if (newInternal) ALL_FLAGS |= INTERNAL_EFLAG; else ALL_FLAGS &= ~INTERNAL_EFLAG;
		boolean oldInternalESet = (ALL_FLAGS & INTERNAL_ESETFLAG) != 0;
		ALL_FLAGS |= INTERNAL_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 21 + EOFFSET_CORRECTION, oldInternal, newInternal, !oldInternalESet));
	}

	/**
	 * @generated
	 */
	public void unsetInternal() {
		boolean oldInternal = (ALL_FLAGS & INTERNAL_EFLAG) != 0;
		boolean oldInternalESet = (ALL_FLAGS & INTERNAL_ESETFLAG) != 0;
		if (INTERNAL_EDEFAULT) ALL_FLAGS |= INTERNAL_EFLAG; else ALL_FLAGS &= ~INTERNAL_EFLAG;
		ALL_FLAGS &= ~INTERNAL_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 21 + EOFFSET_CORRECTION, oldInternal, INTERNAL_EDEFAULT, oldInternalESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetInternal() {
		return (ALL_FLAGS & INTERNAL_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public boolean isIgnored() {
		return (ALL_FLAGS & IGNORED_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setIgnored(boolean newIgnored) {
		boolean oldIgnored = (ALL_FLAGS & IGNORED_EFLAG) != 0;
		if (newIgnored) ALL_FLAGS |= IGNORED_EFLAG; else ALL_FLAGS &= ~IGNORED_EFLAG;
		boolean oldIgnoredESet = (ALL_FLAGS & IGNORED_ESETFLAG) != 0;
		ALL_FLAGS |= IGNORED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 22 + EOFFSET_CORRECTION, oldIgnored, newIgnored, !oldIgnoredESet));
	}

	/**
	 * @generated
	 */
	public void unsetIgnored() {
		boolean oldIgnored = (ALL_FLAGS & IGNORED_EFLAG) != 0;
		boolean oldIgnoredESet = (ALL_FLAGS & IGNORED_ESETFLAG) != 0;
		if (IGNORED_EDEFAULT) ALL_FLAGS |= IGNORED_EFLAG; else ALL_FLAGS &= ~IGNORED_EFLAG;
		ALL_FLAGS &= ~IGNORED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 22 + EOFFSET_CORRECTION, oldIgnored, IGNORED_EDEFAULT, oldIgnoredESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetIgnored() {
		return (ALL_FLAGS & IGNORED_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 20:
				return getChangeSetId();
			case 21:
				return isInternal() ? Boolean.TRUE : Boolean.FALSE;
			case 22:
				return isIgnored() ? Boolean.TRUE : Boolean.FALSE;
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 20:
				setChangeSetId((UUID)newValue);
				return;
			case 21:
				setInternal(((Boolean)newValue).booleanValue());
				return;
			case 22:
				setIgnored(((Boolean)newValue).booleanValue());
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
			case 20:
				unsetChangeSetId();
				return;
			case 21:
				unsetInternal();
				return;
			case 22:
				unsetIgnored();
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
			case 20:
				return isSetChangeSetId();
			case 21:
				return isSetInternal();
			case 22:
				return isSetIgnored();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == ConfigurationAwareAuditableHandle.class) {
			return -1;
		}
		if (baseClass == IConfigurationAwareItem.class) {
			return -1;
		}
		if (baseClass == ConfigurationAwareAuditable.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 20: return 20 + EOFFSET_CORRECTION;
				case 21: return 21 + EOFFSET_CORRECTION;
				case 22: return 22 + EOFFSET_CORRECTION;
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
		result.append(" (changeSetId: ");
		if ((ALL_FLAGS & CHANGE_SET_ID_ESETFLAG) != 0) result.append(changeSetId); else result.append("<unset>");
		result.append(", internal: ");
		if ((ALL_FLAGS & INTERNAL_ESETFLAG) != 0) result.append((ALL_FLAGS & INTERNAL_EFLAG) != 0); else result.append("<unset>");
		result.append(", ignored: ");
		if ((ALL_FLAGS & IGNORED_ESETFLAG) != 0) result.append((ALL_FLAGS & IGNORED_EFLAG) != 0); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //ConfigurationAwareAuditableImpl
