package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.service.internal.dto.DtoPackage;
import com.ibm.team.repository.service.internal.dto.RoleAssignmentDTO;
import java.util.Collection;
import java.util.List;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EDataTypeUniqueEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>RoleAssignmentDTO</b></em>'.
 * @generated
 */
public class RoleAssignmentDTOImpl extends EObjectImpl implements RoleAssignmentDTO {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = DtoPackage.Literals.ROLE_ASSIGNMENT_DTO.getFeatureID(DtoPackage.Literals.ROLE_ASSIGNMENT_DTO__CONTRIBUTOR_ITEM_ID) - 0;

	/**
	 * The default value of the '{@link #getContributorItemId() <em>ContributorItemId</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String CONTRIBUTOR_ITEM_ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getContributorItemId() <em>ContributorItemId</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String contributorItemId = CONTRIBUTOR_ITEM_ID_EDEFAULT;

	/**
	 * The flag representing whether the ContributorItemId attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int CONTRIBUTOR_ITEM_ID_ESETFLAG = 1 << 0;

	/**
	 * The default value of the '{@link #getContributorName() <em>ContributorName</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String CONTRIBUTOR_NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getContributorName() <em>ContributorName</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String contributorName = CONTRIBUTOR_NAME_EDEFAULT;

	/**
	 * The flag representing whether the ContributorName attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int CONTRIBUTOR_NAME_ESETFLAG = 1 << 1;

	/**
	 * The cached value of the '{@link #getRoleItemIds() <em>RoleItemIds</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList roleItemIds;

	/**
	 * @generated
	 */
	protected RoleAssignmentDTOImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return DtoPackage.Literals.ROLE_ASSIGNMENT_DTO;
	}

	/**
	 * @generated
	 */
	public String getContributorItemId() {
		return contributorItemId;
	}

	/**
	 * @generated
	 */
	public void setContributorItemId(String newContributorItemId) {
		String oldContributorItemId = contributorItemId;
		contributorItemId = newContributorItemId;
		boolean oldContributorItemIdESet = (ALL_FLAGS & CONTRIBUTOR_ITEM_ID_ESETFLAG) != 0;
		ALL_FLAGS |= CONTRIBUTOR_ITEM_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0 + EOFFSET_CORRECTION, oldContributorItemId, contributorItemId, !oldContributorItemIdESet));
	}

	/**
	 * @generated
	 */
	public void unsetContributorItemId() {
		String oldContributorItemId = contributorItemId;
		boolean oldContributorItemIdESet = (ALL_FLAGS & CONTRIBUTOR_ITEM_ID_ESETFLAG) != 0;
		contributorItemId = CONTRIBUTOR_ITEM_ID_EDEFAULT;
		ALL_FLAGS &= ~CONTRIBUTOR_ITEM_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 0 + EOFFSET_CORRECTION, oldContributorItemId, CONTRIBUTOR_ITEM_ID_EDEFAULT, oldContributorItemIdESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetContributorItemId() {
		return (ALL_FLAGS & CONTRIBUTOR_ITEM_ID_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getContributorName() {
		return contributorName;
	}

	/**
	 * @generated
	 */
	public void setContributorName(String newContributorName) {
		String oldContributorName = contributorName;
		contributorName = newContributorName;
		boolean oldContributorNameESet = (ALL_FLAGS & CONTRIBUTOR_NAME_ESETFLAG) != 0;
		ALL_FLAGS |= CONTRIBUTOR_NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldContributorName, contributorName, !oldContributorNameESet));
	}

	/**
	 * @generated
	 */
	public void unsetContributorName() {
		String oldContributorName = contributorName;
		boolean oldContributorNameESet = (ALL_FLAGS & CONTRIBUTOR_NAME_ESETFLAG) != 0;
		contributorName = CONTRIBUTOR_NAME_EDEFAULT;
		ALL_FLAGS &= ~CONTRIBUTOR_NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldContributorName, CONTRIBUTOR_NAME_EDEFAULT, oldContributorNameESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetContributorName() {
		return (ALL_FLAGS & CONTRIBUTOR_NAME_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public List getRoleItemIds() {
		if (roleItemIds == null) {
			roleItemIds = new EDataTypeUniqueEList.Unsettable(String.class, this, 2 + EOFFSET_CORRECTION);
		}
		return roleItemIds;
	}

	/**
	 * @generated
	 */
	public void unsetRoleItemIds() {
		if (roleItemIds != null) ((InternalEList.Unsettable)roleItemIds).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetRoleItemIds() {
		return roleItemIds != null && ((InternalEList.Unsettable)roleItemIds).isSet();
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return getContributorItemId();
			case 1:
				return getContributorName();
			case 2:
				return getRoleItemIds();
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
				setContributorItemId((String)newValue);
				return;
			case 1:
				setContributorName((String)newValue);
				return;
			case 2:
				getRoleItemIds().clear();
				getRoleItemIds().addAll((Collection)newValue);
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
				unsetContributorItemId();
				return;
			case 1:
				unsetContributorName();
				return;
			case 2:
				unsetRoleItemIds();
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
				return isSetContributorItemId();
			case 1:
				return isSetContributorName();
			case 2:
				return isSetRoleItemIds();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == RoleAssignmentDTO.class) {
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
		result.append(" (contributorItemId: ");
		if ((ALL_FLAGS & CONTRIBUTOR_ITEM_ID_ESETFLAG) != 0) result.append(contributorItemId); else result.append("<unset>");
		result.append(", contributorName: ");
		if ((ALL_FLAGS & CONTRIBUTOR_NAME_ESETFLAG) != 0) result.append(contributorName); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //RoleAssignmentDTOImpl
