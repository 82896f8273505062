package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.IContributorDetailsHandle;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.model.ContributorIdentity;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.ContributorRecordHandle;
import com.ibm.team.repository.common.model.ContributorUserId;
import com.ibm.team.repository.common.model.RepositoryPackage;
import java.util.Collection;
import java.util.List;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>ContributorRecord</b></em>'.
 * @generated
 */
public class ContributorRecordImpl extends AuditableImpl implements ContributorRecord {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RepositoryPackage.Literals.CONTRIBUTOR_RECORD.getFeatureID(RepositoryPackage.Literals.CONTRIBUTOR_RECORD__NAME) - 20;

	/**
	 * The default value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String name = NAME_EDEFAULT;

	/**
	 * The flag representing whether the Name attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int NAME_ESETFLAG = 1 << 13;

	/**
	 * The default value of the '{@link #getEmailAddress() <em>EmailAddress</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String EMAIL_ADDRESS_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getEmailAddress() <em>EmailAddress</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String emailAddress = EMAIL_ADDRESS_EDEFAULT;

	/**
	 * The flag representing whether the EmailAddress attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int EMAIL_ADDRESS_ESETFLAG = 1 << 14;

	/**
	 * The default value of the '{@link #isArchived() <em>Archived</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean ARCHIVED_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isArchived() <em>Archived</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int ARCHIVED_EFLAG = 1 << 15;

	/**
	 * The flag representing whether the Archived attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int ARCHIVED_ESETFLAG = 1 << 16;

	/**
	 * The cached value of the '{@link #getDetails() <em>Details</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected IContributorDetailsHandle details;

	/**
	 * The flag representing whether the Details reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int DETAILS_ESETFLAG = 1 << 17;

	/**
	 * The cached value of the '{@link #getUserIds() <em>UserIds</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList userIds;

	/**
	 * The cached value of the '{@link #getIdentities() <em>Identities</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList identities;

	/**
	 * @generated
	 */
	protected ContributorRecordImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.CONTRIBUTOR_RECORD;
	}

	/**
	 * @generated
	 */
	public String getName() {
		return name;
	}

	/**
	 * @generated
	 */
	public void setName(String newName) {
		String oldName = name;
		name = newName;
		boolean oldNameESet = (ALL_FLAGS & NAME_ESETFLAG) != 0;
		ALL_FLAGS |= NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 20 + EOFFSET_CORRECTION, oldName, name, !oldNameESet));
	}

	/**
	 * @generated
	 */
	public void unsetName() {
		String oldName = name;
		boolean oldNameESet = (ALL_FLAGS & NAME_ESETFLAG) != 0;
		name = NAME_EDEFAULT;
		ALL_FLAGS &= ~NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 20 + EOFFSET_CORRECTION, oldName, NAME_EDEFAULT, oldNameESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetName() {
		return (ALL_FLAGS & NAME_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getEmailAddress() {
		return emailAddress;
	}

	/**
	 * @generated
	 */
	public void setEmailAddress(String newEmailAddress) {
		String oldEmailAddress = emailAddress;
		emailAddress = newEmailAddress;
		boolean oldEmailAddressESet = (ALL_FLAGS & EMAIL_ADDRESS_ESETFLAG) != 0;
		ALL_FLAGS |= EMAIL_ADDRESS_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 21 + EOFFSET_CORRECTION, oldEmailAddress, emailAddress, !oldEmailAddressESet));
	}

	/**
	 * @generated
	 */
	public void unsetEmailAddress() {
		String oldEmailAddress = emailAddress;
		boolean oldEmailAddressESet = (ALL_FLAGS & EMAIL_ADDRESS_ESETFLAG) != 0;
		emailAddress = EMAIL_ADDRESS_EDEFAULT;
		ALL_FLAGS &= ~EMAIL_ADDRESS_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 21 + EOFFSET_CORRECTION, oldEmailAddress, EMAIL_ADDRESS_EDEFAULT, oldEmailAddressESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetEmailAddress() {
		return (ALL_FLAGS & EMAIL_ADDRESS_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public boolean isArchived() {
		return (ALL_FLAGS & ARCHIVED_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setArchived(boolean newArchived) {
		boolean oldArchived = (ALL_FLAGS & ARCHIVED_EFLAG) != 0;
		if (newArchived) ALL_FLAGS |= ARCHIVED_EFLAG; else ALL_FLAGS &= ~ARCHIVED_EFLAG;
		boolean oldArchivedESet = (ALL_FLAGS & ARCHIVED_ESETFLAG) != 0;
		ALL_FLAGS |= ARCHIVED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 22 + EOFFSET_CORRECTION, oldArchived, newArchived, !oldArchivedESet));
	}

	/**
	 * @generated
	 */
	public void unsetArchived() {
		boolean oldArchived = (ALL_FLAGS & ARCHIVED_EFLAG) != 0;
		boolean oldArchivedESet = (ALL_FLAGS & ARCHIVED_ESETFLAG) != 0;
		if (ARCHIVED_EDEFAULT) ALL_FLAGS |= ARCHIVED_EFLAG; else ALL_FLAGS &= ~ARCHIVED_EFLAG;
		ALL_FLAGS &= ~ARCHIVED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 22 + EOFFSET_CORRECTION, oldArchived, ARCHIVED_EDEFAULT, oldArchivedESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetArchived() {
		return (ALL_FLAGS & ARCHIVED_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public IContributorDetailsHandle getDetails() {
		if (details != null && ((EObject)details).eIsProxy()) {
			InternalEObject oldDetails = (InternalEObject)details;
			details = (IContributorDetailsHandle)eResolveProxy(oldDetails);
			if (details != oldDetails) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 23 + EOFFSET_CORRECTION, oldDetails, details));
			}
		}
		return details;
	}

	/**
	 * @generated
	 */
	public IContributorDetailsHandle basicGetDetails() {
		return details;
	}

	/**
	 * @generated
	 */
	public void setDetails(IContributorDetailsHandle newDetails) {
		IContributorDetailsHandle oldDetails = details;
		details = newDetails;
		boolean oldDetailsESet = (ALL_FLAGS & DETAILS_ESETFLAG) != 0;
		ALL_FLAGS |= DETAILS_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 23 + EOFFSET_CORRECTION, oldDetails, details, !oldDetailsESet));
	}

	/**
	 * @generated
	 */
	public void unsetDetails() {
		IContributorDetailsHandle oldDetails = details;
		boolean oldDetailsESet = (ALL_FLAGS & DETAILS_ESETFLAG) != 0;
		details = null;
		ALL_FLAGS &= ~DETAILS_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 23 + EOFFSET_CORRECTION, oldDetails, null, oldDetailsESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetDetails() {
		return (ALL_FLAGS & DETAILS_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public List getUserIds() {
		if (userIds == null) {
			userIds = new EObjectContainmentEList.Unsettable(ContributorUserId.class, this, 24 + EOFFSET_CORRECTION);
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
	public List getIdentities() {
		if (identities == null) {
			identities = new EObjectContainmentEList.Unsettable(ContributorIdentity.class, this, 25 + EOFFSET_CORRECTION);
		}
		return identities;
	}

	/**
	 * @generated
	 */
	public void unsetIdentities() {
		if (identities != null) ((InternalEList.Unsettable)identities).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetIdentities() {
		return identities != null && ((InternalEList.Unsettable)identities).isSet();
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 24:
				return ((InternalEList)getUserIds()).basicRemove(otherEnd, msgs);
			case 25:
				return ((InternalEList)getIdentities()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 20:
				return getName();
			case 21:
				return getEmailAddress();
			case 22:
				return isArchived() ? Boolean.TRUE : Boolean.FALSE;
			case 23:
				if (resolve) return getDetails();
				return basicGetDetails();
			case 24:
				return getUserIds();
			case 25:
				return getIdentities();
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
				setName((String)newValue);
				return;
			case 21:
				setEmailAddress((String)newValue);
				return;
			case 22:
				setArchived(((Boolean)newValue).booleanValue());
				return;
			case 23:
				setDetails((IContributorDetailsHandle)newValue);
				return;
			case 24:
				getUserIds().clear();
				getUserIds().addAll((Collection)newValue);
				return;
			case 25:
				getIdentities().clear();
				getIdentities().addAll((Collection)newValue);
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
				unsetName();
				return;
			case 21:
				unsetEmailAddress();
				return;
			case 22:
				unsetArchived();
				return;
			case 23:
				unsetDetails();
				return;
			case 24:
				unsetUserIds();
				return;
			case 25:
				unsetIdentities();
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
				return isSetName();
			case 21:
				return isSetEmailAddress();
			case 22:
				return isSetArchived();
			case 23:
				return isSetDetails();
			case 24:
				return isSetUserIds();
			case 25:
				return isSetIdentities();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == ContributorRecordHandle.class) {
			return -1;
		}
		if (baseClass == IContributorRecord.class) {
			return -1;
		}
		if (baseClass == ContributorRecord.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 20: return 20 + EOFFSET_CORRECTION;
				case 21: return 21 + EOFFSET_CORRECTION;
				case 22: return 22 + EOFFSET_CORRECTION;
				case 23: return 23 + EOFFSET_CORRECTION;
				case 24: return 24 + EOFFSET_CORRECTION;
				case 25: return 25 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	/**
	 * The contributors of the record are in the record's state: each identity takes its state id.
	 * @generated NOT
	 */
	@Override
	public void fixDerivedProperties() {
		super.fixDerivedProperties();
		for (Object identity : getIdentities()) {
			((ContributorIdentity) identity).setStateId(getStateId());
		}
	}

	/**
	 * @generated
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (name: ");
		if ((ALL_FLAGS & NAME_ESETFLAG) != 0) result.append(name); else result.append("<unset>");
		result.append(", emailAddress: ");
		if ((ALL_FLAGS & EMAIL_ADDRESS_ESETFLAG) != 0) result.append(emailAddress); else result.append("<unset>");
		result.append(", archived: ");
		if ((ALL_FLAGS & ARCHIVED_ESETFLAG) != 0) result.append((ALL_FLAGS & ARCHIVED_EFLAG) != 0); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //ContributorRecordImpl
