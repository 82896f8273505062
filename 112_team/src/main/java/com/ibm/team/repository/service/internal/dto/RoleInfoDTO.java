package com.ibm.team.repository.service.internal.dto;

import java.util.List;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>RoleInfoDTO</b></em>'.
 * @generated
 */
public interface RoleInfoDTO extends EObject {
	/**
	 * Returns the value of the '<em><b>RoleDTOs</b></em>' reference.
	 * @generated
	 */
	List getRoleDTOs();

	/**
	 * @generated
	 */
	void unsetRoleDTOs();

	/**
	 * @generated
	 */
	boolean isSetRoleDTOs();

	/**
	 * Returns the value of the '<em><b>RoleAssignmentDTOs</b></em>' reference.
	 * @generated
	 */
	List getRoleAssignmentDTOs();

	/**
	 * @generated
	 */
	void unsetRoleAssignmentDTOs();

	/**
	 * @generated
	 */
	boolean isSetRoleAssignmentDTOs();
} // RoleInfoDTO
