package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.service.internal.dto.DtoPackage;
import com.ibm.team.repository.service.internal.dto.RoleAssignmentDTO;
import com.ibm.team.repository.service.internal.dto.RoleDTO;
import com.ibm.team.repository.service.internal.dto.RoleInfoDTO;
import java.util.Collection;
import java.util.List;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>RoleInfoDTO</b></em>'.
 * @generated
 */
public class RoleInfoDTOImpl extends EObjectImpl implements RoleInfoDTO {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = DtoPackage.Literals.ROLE_INFO_DTO.getFeatureID(DtoPackage.Literals.ROLE_INFO_DTO__ROLE_DT_OS) - 0;

	/**
	 * The cached value of the '{@link #getRoleDTOs() <em>RoleDTOs</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList roleDTOs;

	/**
	 * The cached value of the '{@link #getRoleAssignmentDTOs() <em>RoleAssignmentDTOs</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList roleAssignmentDTOs;

	/**
	 * @generated
	 */
	protected RoleInfoDTOImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return DtoPackage.Literals.ROLE_INFO_DTO;
	}

	/**
	 * @generated
	 */
	public List getRoleDTOs() {
		if (roleDTOs == null) {
			roleDTOs = new EObjectResolvingEList.Unsettable(RoleDTO.class, this, 0 + EOFFSET_CORRECTION);
		}
		return roleDTOs;
	}

	/**
	 * @generated
	 */
	public void unsetRoleDTOs() {
		if (roleDTOs != null) ((InternalEList.Unsettable)roleDTOs).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetRoleDTOs() {
		return roleDTOs != null && ((InternalEList.Unsettable)roleDTOs).isSet();
	}

	/**
	 * @generated
	 */
	public List getRoleAssignmentDTOs() {
		if (roleAssignmentDTOs == null) {
			roleAssignmentDTOs = new EObjectResolvingEList.Unsettable(RoleAssignmentDTO.class, this, 1 + EOFFSET_CORRECTION);
		}
		return roleAssignmentDTOs;
	}

	/**
	 * @generated
	 */
	public void unsetRoleAssignmentDTOs() {
		if (roleAssignmentDTOs != null) ((InternalEList.Unsettable)roleAssignmentDTOs).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetRoleAssignmentDTOs() {
		return roleAssignmentDTOs != null && ((InternalEList.Unsettable)roleAssignmentDTOs).isSet();
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return getRoleDTOs();
			case 1:
				return getRoleAssignmentDTOs();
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
				getRoleDTOs().clear();
				getRoleDTOs().addAll((Collection)newValue);
				return;
			case 1:
				getRoleAssignmentDTOs().clear();
				getRoleAssignmentDTOs().addAll((Collection)newValue);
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
				unsetRoleDTOs();
				return;
			case 1:
				unsetRoleAssignmentDTOs();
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
				return isSetRoleDTOs();
			case 1:
				return isSetRoleAssignmentDTOs();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == RoleInfoDTO.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 0: return 0 + EOFFSET_CORRECTION;
				case 1: return 1 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}
} //RoleInfoDTOImpl
