package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.common.model.impl.HelperImpl;
import com.ibm.team.repository.service.internal.dto.DtoPackage;
import com.ibm.team.repository.service.internal.dto.LDAPPropertyValuesDTO;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>LDAPPropertyValuesDTO</b></em>'.
 * @generated
 */
public class LDAPPropertyValuesDTOImpl extends HelperImpl implements LDAPPropertyValuesDTO {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = DtoPackage.Literals.LDAP_PROPERTY_VALUES_DTO.getFeatureID(DtoPackage.Literals.LDAP_PROPERTY_VALUES_DTO__FIND_USERS_BY_USER_ID_QUERY) - 1;

	/**
	 * The default value of the '{@link #getFindUsersByUserIdQuery() <em>FindUsersByUserIdQuery</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String FIND_USERS_BY_USER_ID_QUERY_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getFindUsersByUserIdQuery() <em>FindUsersByUserIdQuery</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String findUsersByUserIdQuery = FIND_USERS_BY_USER_ID_QUERY_EDEFAULT;

	/**
	 * The flag representing whether the FindUsersByUserIdQuery attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int FIND_USERS_BY_USER_ID_QUERY_ESETFLAG = 1 << 1;

	/**
	 * The default value of the '{@link #getFindUsersByNameQuery() <em>FindUsersByNameQuery</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String FIND_USERS_BY_NAME_QUERY_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getFindUsersByNameQuery() <em>FindUsersByNameQuery</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String findUsersByNameQuery = FIND_USERS_BY_NAME_QUERY_EDEFAULT;

	/**
	 * The flag representing whether the FindUsersByNameQuery attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int FIND_USERS_BY_NAME_QUERY_ESETFLAG = 1 << 2;

	/**
	 * The default value of the '{@link #getFindUsersByAnyNameQuery() <em>FindUsersByAnyNameQuery</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String FIND_USERS_BY_ANY_NAME_QUERY_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getFindUsersByAnyNameQuery() <em>FindUsersByAnyNameQuery</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String findUsersByAnyNameQuery = FIND_USERS_BY_ANY_NAME_QUERY_EDEFAULT;

	/**
	 * The flag representing whether the FindUsersByAnyNameQuery attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int FIND_USERS_BY_ANY_NAME_QUERY_ESETFLAG = 1 << 3;

	/**
	 * The default value of the '{@link #getFindGroupsForUserQuery() <em>FindGroupsForUserQuery</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String FIND_GROUPS_FOR_USER_QUERY_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getFindGroupsForUserQuery() <em>FindGroupsForUserQuery</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String findGroupsForUserQuery = FIND_GROUPS_FOR_USER_QUERY_EDEFAULT;

	/**
	 * The flag representing whether the FindGroupsForUserQuery attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int FIND_GROUPS_FOR_USER_QUERY_ESETFLAG = 1 << 4;

	/**
	 * @generated
	 */
	protected LDAPPropertyValuesDTOImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return DtoPackage.Literals.LDAP_PROPERTY_VALUES_DTO;
	}

	/**
	 * @generated
	 */
	public String getFindUsersByUserIdQuery() {
		return findUsersByUserIdQuery;
	}

	/**
	 * @generated
	 */
	public void setFindUsersByUserIdQuery(String newFindUsersByUserIdQuery) {
		String oldFindUsersByUserIdQuery = findUsersByUserIdQuery;
		findUsersByUserIdQuery = newFindUsersByUserIdQuery;
		boolean oldFindUsersByUserIdQueryESet = (ALL_FLAGS & FIND_USERS_BY_USER_ID_QUERY_ESETFLAG) != 0;
		ALL_FLAGS |= FIND_USERS_BY_USER_ID_QUERY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldFindUsersByUserIdQuery, findUsersByUserIdQuery, !oldFindUsersByUserIdQueryESet));
	}

	/**
	 * @generated
	 */
	public void unsetFindUsersByUserIdQuery() {
		String oldFindUsersByUserIdQuery = findUsersByUserIdQuery;
		boolean oldFindUsersByUserIdQueryESet = (ALL_FLAGS & FIND_USERS_BY_USER_ID_QUERY_ESETFLAG) != 0;
		findUsersByUserIdQuery = FIND_USERS_BY_USER_ID_QUERY_EDEFAULT;
		ALL_FLAGS &= ~FIND_USERS_BY_USER_ID_QUERY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldFindUsersByUserIdQuery, FIND_USERS_BY_USER_ID_QUERY_EDEFAULT, oldFindUsersByUserIdQueryESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetFindUsersByUserIdQuery() {
		return (ALL_FLAGS & FIND_USERS_BY_USER_ID_QUERY_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getFindUsersByNameQuery() {
		return findUsersByNameQuery;
	}

	/**
	 * @generated
	 */
	public void setFindUsersByNameQuery(String newFindUsersByNameQuery) {
		String oldFindUsersByNameQuery = findUsersByNameQuery;
		findUsersByNameQuery = newFindUsersByNameQuery;
		boolean oldFindUsersByNameQueryESet = (ALL_FLAGS & FIND_USERS_BY_NAME_QUERY_ESETFLAG) != 0;
		ALL_FLAGS |= FIND_USERS_BY_NAME_QUERY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldFindUsersByNameQuery, findUsersByNameQuery, !oldFindUsersByNameQueryESet));
	}

	/**
	 * @generated
	 */
	public void unsetFindUsersByNameQuery() {
		String oldFindUsersByNameQuery = findUsersByNameQuery;
		boolean oldFindUsersByNameQueryESet = (ALL_FLAGS & FIND_USERS_BY_NAME_QUERY_ESETFLAG) != 0;
		findUsersByNameQuery = FIND_USERS_BY_NAME_QUERY_EDEFAULT;
		ALL_FLAGS &= ~FIND_USERS_BY_NAME_QUERY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldFindUsersByNameQuery, FIND_USERS_BY_NAME_QUERY_EDEFAULT, oldFindUsersByNameQueryESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetFindUsersByNameQuery() {
		return (ALL_FLAGS & FIND_USERS_BY_NAME_QUERY_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getFindUsersByAnyNameQuery() {
		return findUsersByAnyNameQuery;
	}

	/**
	 * @generated
	 */
	public void setFindUsersByAnyNameQuery(String newFindUsersByAnyNameQuery) {
		String oldFindUsersByAnyNameQuery = findUsersByAnyNameQuery;
		findUsersByAnyNameQuery = newFindUsersByAnyNameQuery;
		boolean oldFindUsersByAnyNameQueryESet = (ALL_FLAGS & FIND_USERS_BY_ANY_NAME_QUERY_ESETFLAG) != 0;
		ALL_FLAGS |= FIND_USERS_BY_ANY_NAME_QUERY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldFindUsersByAnyNameQuery, findUsersByAnyNameQuery, !oldFindUsersByAnyNameQueryESet));
	}

	/**
	 * @generated
	 */
	public void unsetFindUsersByAnyNameQuery() {
		String oldFindUsersByAnyNameQuery = findUsersByAnyNameQuery;
		boolean oldFindUsersByAnyNameQueryESet = (ALL_FLAGS & FIND_USERS_BY_ANY_NAME_QUERY_ESETFLAG) != 0;
		findUsersByAnyNameQuery = FIND_USERS_BY_ANY_NAME_QUERY_EDEFAULT;
		ALL_FLAGS &= ~FIND_USERS_BY_ANY_NAME_QUERY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldFindUsersByAnyNameQuery, FIND_USERS_BY_ANY_NAME_QUERY_EDEFAULT, oldFindUsersByAnyNameQueryESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetFindUsersByAnyNameQuery() {
		return (ALL_FLAGS & FIND_USERS_BY_ANY_NAME_QUERY_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getFindGroupsForUserQuery() {
		return findGroupsForUserQuery;
	}

	/**
	 * @generated
	 */
	public void setFindGroupsForUserQuery(String newFindGroupsForUserQuery) {
		String oldFindGroupsForUserQuery = findGroupsForUserQuery;
		findGroupsForUserQuery = newFindGroupsForUserQuery;
		boolean oldFindGroupsForUserQueryESet = (ALL_FLAGS & FIND_GROUPS_FOR_USER_QUERY_ESETFLAG) != 0;
		ALL_FLAGS |= FIND_GROUPS_FOR_USER_QUERY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, oldFindGroupsForUserQuery, findGroupsForUserQuery, !oldFindGroupsForUserQueryESet));
	}

	/**
	 * @generated
	 */
	public void unsetFindGroupsForUserQuery() {
		String oldFindGroupsForUserQuery = findGroupsForUserQuery;
		boolean oldFindGroupsForUserQueryESet = (ALL_FLAGS & FIND_GROUPS_FOR_USER_QUERY_ESETFLAG) != 0;
		findGroupsForUserQuery = FIND_GROUPS_FOR_USER_QUERY_EDEFAULT;
		ALL_FLAGS &= ~FIND_GROUPS_FOR_USER_QUERY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 4 + EOFFSET_CORRECTION, oldFindGroupsForUserQuery, FIND_GROUPS_FOR_USER_QUERY_EDEFAULT, oldFindGroupsForUserQueryESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetFindGroupsForUserQuery() {
		return (ALL_FLAGS & FIND_GROUPS_FOR_USER_QUERY_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return getFindUsersByUserIdQuery();
			case 2:
				return getFindUsersByNameQuery();
			case 3:
				return getFindUsersByAnyNameQuery();
			case 4:
				return getFindGroupsForUserQuery();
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
				setFindUsersByUserIdQuery((String)newValue);
				return;
			case 2:
				setFindUsersByNameQuery((String)newValue);
				return;
			case 3:
				setFindUsersByAnyNameQuery((String)newValue);
				return;
			case 4:
				setFindGroupsForUserQuery((String)newValue);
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
				unsetFindUsersByUserIdQuery();
				return;
			case 2:
				unsetFindUsersByNameQuery();
				return;
			case 3:
				unsetFindUsersByAnyNameQuery();
				return;
			case 4:
				unsetFindGroupsForUserQuery();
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
				return isSetFindUsersByUserIdQuery();
			case 2:
				return isSetFindUsersByNameQuery();
			case 3:
				return isSetFindUsersByAnyNameQuery();
			case 4:
				return isSetFindGroupsForUserQuery();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == LDAPPropertyValuesDTO.class) {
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

	/**
	 * @generated
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (findUsersByUserIdQuery: ");
		if ((ALL_FLAGS & FIND_USERS_BY_USER_ID_QUERY_ESETFLAG) != 0) result.append(findUsersByUserIdQuery); else result.append("<unset>");
		result.append(", findUsersByNameQuery: ");
		if ((ALL_FLAGS & FIND_USERS_BY_NAME_QUERY_ESETFLAG) != 0) result.append(findUsersByNameQuery); else result.append("<unset>");
		result.append(", findUsersByAnyNameQuery: ");
		if ((ALL_FLAGS & FIND_USERS_BY_ANY_NAME_QUERY_ESETFLAG) != 0) result.append(findUsersByAnyNameQuery); else result.append("<unset>");
		result.append(", findGroupsForUserQuery: ");
		if ((ALL_FLAGS & FIND_GROUPS_FOR_USER_QUERY_ESETFLAG) != 0) result.append(findGroupsForUserQuery); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //LDAPPropertyValuesDTOImpl
