package com.ibm.team.repository.service.internal.dto;

import java.util.List;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>RoleAssignmentDTO</b></em>'.
 * @generated
 */
public interface RoleAssignmentDTO extends EObject {
	/**
	 * Returns the value of the '<em><b>ContributorItemId</b></em>' attribute.
	 * @generated
	 */
	String getContributorItemId();

	/**
	 * Sets the value of the '{@link #getContributorItemId() <em>ContributorItemId</em>}' attribute.
	 * @generated
	 */
	void setContributorItemId(String value);

	/**
	 * @generated
	 */
	void unsetContributorItemId();

	/**
	 * @generated
	 */
	boolean isSetContributorItemId();

	/**
	 * Returns the value of the '<em><b>ContributorName</b></em>' attribute.
	 * @generated
	 */
	String getContributorName();

	/**
	 * Sets the value of the '{@link #getContributorName() <em>ContributorName</em>}' attribute.
	 * @generated
	 */
	void setContributorName(String value);

	/**
	 * @generated
	 */
	void unsetContributorName();

	/**
	 * @generated
	 */
	boolean isSetContributorName();

	/**
	 * Returns the value of the '<em><b>RoleItemIds</b></em>' attribute.
	 * @generated
	 */
	List getRoleItemIds();

	/**
	 * @generated
	 */
	void unsetRoleItemIds();

	/**
	 * @generated
	 */
	boolean isSetRoleItemIds();
} // RoleAssignmentDTO
