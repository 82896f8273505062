package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.service.internal.dto.ContributorDTO;
import com.ibm.team.repository.service.internal.dto.DtoPackage;
import java.util.Collection;
import java.util.List;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EDataTypeUniqueEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>ContributorDTO</b></em>'.
 * @generated
 */
public class ContributorDTOImpl extends RepoItemImpl implements ContributorDTO {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = DtoPackage.Literals.CONTRIBUTOR_DTO.getFeatureID(DtoPackage.Literals.CONTRIBUTOR_DTO__ARCHIVED) - 3;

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
	protected static final int ARCHIVED_EFLAG = 1 << 0;

	/**
	 * The flag representing whether the Archived attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int ARCHIVED_ESETFLAG = 1 << 1;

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
	protected static final int EMAIL_ADDRESS_ESETFLAG = 1 << 2;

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
	protected static final int NAME_ESETFLAG = 1 << 3;

	/**
	 * The default value of the '{@link #isPhotoExists() <em>PhotoExists</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean PHOTO_EXISTS_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isPhotoExists() <em>PhotoExists</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int PHOTO_EXISTS_EFLAG = 1 << 4;

	/**
	 * The flag representing whether the PhotoExists attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int PHOTO_EXISTS_ESETFLAG = 1 << 5;

	/**
	 * The default value of the '{@link #getUri() <em>Uri</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String URI_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getUri() <em>Uri</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String uri = URI_EDEFAULT;

	/**
	 * The flag representing whether the Uri attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int URI_ESETFLAG = 1 << 6;

	/**
	 * The default value of the '{@link #getUserId() <em>UserId</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String USER_ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getUserId() <em>UserId</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String userId = USER_ID_EDEFAULT;

	/**
	 * The flag representing whether the UserId attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int USER_ID_ESETFLAG = 1 << 7;

	/**
	 * The cached value of the '{@link #getRoles() <em>Roles</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList roles;

	/**
	 * @generated
	 */
	protected ContributorDTOImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return DtoPackage.Literals.CONTRIBUTOR_DTO;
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
			eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldArchived, newArchived, !oldArchivedESet));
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
			eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldArchived, ARCHIVED_EDEFAULT, oldArchivedESet));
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
			eNotify(new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, oldEmailAddress, emailAddress, !oldEmailAddressESet));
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
			eNotify(new ENotificationImpl(this, Notification.UNSET, 4 + EOFFSET_CORRECTION, oldEmailAddress, EMAIL_ADDRESS_EDEFAULT, oldEmailAddressESet));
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
			eNotify(new ENotificationImpl(this, Notification.SET, 5 + EOFFSET_CORRECTION, oldName, name, !oldNameESet));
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
			eNotify(new ENotificationImpl(this, Notification.UNSET, 5 + EOFFSET_CORRECTION, oldName, NAME_EDEFAULT, oldNameESet));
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
	public boolean isPhotoExists() {
		return (ALL_FLAGS & PHOTO_EXISTS_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setPhotoExists(boolean newPhotoExists) {
		boolean oldPhotoExists = (ALL_FLAGS & PHOTO_EXISTS_EFLAG) != 0;
		if (newPhotoExists) ALL_FLAGS |= PHOTO_EXISTS_EFLAG; else ALL_FLAGS &= ~PHOTO_EXISTS_EFLAG;
		boolean oldPhotoExistsESet = (ALL_FLAGS & PHOTO_EXISTS_ESETFLAG) != 0;
		ALL_FLAGS |= PHOTO_EXISTS_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 6 + EOFFSET_CORRECTION, oldPhotoExists, newPhotoExists, !oldPhotoExistsESet));
	}

	/**
	 * @generated
	 */
	public void unsetPhotoExists() {
		boolean oldPhotoExists = (ALL_FLAGS & PHOTO_EXISTS_EFLAG) != 0;
		boolean oldPhotoExistsESet = (ALL_FLAGS & PHOTO_EXISTS_ESETFLAG) != 0;
		if (PHOTO_EXISTS_EDEFAULT) ALL_FLAGS |= PHOTO_EXISTS_EFLAG; else ALL_FLAGS &= ~PHOTO_EXISTS_EFLAG;
		ALL_FLAGS &= ~PHOTO_EXISTS_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 6 + EOFFSET_CORRECTION, oldPhotoExists, PHOTO_EXISTS_EDEFAULT, oldPhotoExistsESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetPhotoExists() {
		return (ALL_FLAGS & PHOTO_EXISTS_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getUri() {
		return uri;
	}

	/**
	 * @generated
	 */
	public void setUri(String newUri) {
		String oldUri = uri;
		uri = newUri;
		boolean oldUriESet = (ALL_FLAGS & URI_ESETFLAG) != 0;
		ALL_FLAGS |= URI_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 7 + EOFFSET_CORRECTION, oldUri, uri, !oldUriESet));
	}

	/**
	 * @generated
	 */
	public void unsetUri() {
		String oldUri = uri;
		boolean oldUriESet = (ALL_FLAGS & URI_ESETFLAG) != 0;
		uri = URI_EDEFAULT;
		ALL_FLAGS &= ~URI_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 7 + EOFFSET_CORRECTION, oldUri, URI_EDEFAULT, oldUriESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetUri() {
		return (ALL_FLAGS & URI_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @generated
	 */
	public void setUserId(String newUserId) {
		String oldUserId = userId;
		userId = newUserId;
		boolean oldUserIdESet = (ALL_FLAGS & USER_ID_ESETFLAG) != 0;
		ALL_FLAGS |= USER_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 8 + EOFFSET_CORRECTION, oldUserId, userId, !oldUserIdESet));
	}

	/**
	 * @generated
	 */
	public void unsetUserId() {
		String oldUserId = userId;
		boolean oldUserIdESet = (ALL_FLAGS & USER_ID_ESETFLAG) != 0;
		userId = USER_ID_EDEFAULT;
		ALL_FLAGS &= ~USER_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 8 + EOFFSET_CORRECTION, oldUserId, USER_ID_EDEFAULT, oldUserIdESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetUserId() {
		return (ALL_FLAGS & USER_ID_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public List getRoles() {
		if (roles == null) {
			roles = new EDataTypeUniqueEList.Unsettable(String.class, this, 9 + EOFFSET_CORRECTION);
		}
		return roles;
	}

	/**
	 * @generated
	 */
	public void unsetRoles() {
		if (roles != null) ((InternalEList.Unsettable)roles).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetRoles() {
		return roles != null && ((InternalEList.Unsettable)roles).isSet();
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 3:
				return isArchived() ? Boolean.TRUE : Boolean.FALSE;
			case 4:
				return getEmailAddress();
			case 5:
				return getName();
			case 6:
				return isPhotoExists() ? Boolean.TRUE : Boolean.FALSE;
			case 7:
				return getUri();
			case 8:
				return getUserId();
			case 9:
				return getRoles();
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
				setArchived(((Boolean)newValue).booleanValue());
				return;
			case 4:
				setEmailAddress((String)newValue);
				return;
			case 5:
				setName((String)newValue);
				return;
			case 6:
				setPhotoExists(((Boolean)newValue).booleanValue());
				return;
			case 7:
				setUri((String)newValue);
				return;
			case 8:
				setUserId((String)newValue);
				return;
			case 9:
				getRoles().clear();
				getRoles().addAll((Collection)newValue);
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
				unsetArchived();
				return;
			case 4:
				unsetEmailAddress();
				return;
			case 5:
				unsetName();
				return;
			case 6:
				unsetPhotoExists();
				return;
			case 7:
				unsetUri();
				return;
			case 8:
				unsetUserId();
				return;
			case 9:
				unsetRoles();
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
				return isSetArchived();
			case 4:
				return isSetEmailAddress();
			case 5:
				return isSetName();
			case 6:
				return isSetPhotoExists();
			case 7:
				return isSetUri();
			case 8:
				return isSetUserId();
			case 9:
				return isSetRoles();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == ContributorDTO.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 3: return 3 + EOFFSET_CORRECTION;
				case 4: return 4 + EOFFSET_CORRECTION;
				case 5: return 5 + EOFFSET_CORRECTION;
				case 6: return 6 + EOFFSET_CORRECTION;
				case 7: return 7 + EOFFSET_CORRECTION;
				case 8: return 8 + EOFFSET_CORRECTION;
				case 9: return 9 + EOFFSET_CORRECTION;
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
		result.append(" (archived: ");
		if ((ALL_FLAGS & ARCHIVED_ESETFLAG) != 0) result.append((ALL_FLAGS & ARCHIVED_EFLAG) != 0); else result.append("<unset>");
		result.append(", emailAddress: ");
		if ((ALL_FLAGS & EMAIL_ADDRESS_ESETFLAG) != 0) result.append(emailAddress); else result.append("<unset>");
		result.append(", name: ");
		if ((ALL_FLAGS & NAME_ESETFLAG) != 0) result.append(name); else result.append("<unset>");
		result.append(", photoExists: ");
		if ((ALL_FLAGS & PHOTO_EXISTS_ESETFLAG) != 0) result.append((ALL_FLAGS & PHOTO_EXISTS_EFLAG) != 0); else result.append("<unset>");
		result.append(", uri: ");
		if ((ALL_FLAGS & URI_ESETFLAG) != 0) result.append(uri); else result.append("<unset>");
		result.append(", userId: ");
		if ((ALL_FLAGS & USER_ID_ESETFLAG) != 0) result.append(userId); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //ContributorDTOImpl
