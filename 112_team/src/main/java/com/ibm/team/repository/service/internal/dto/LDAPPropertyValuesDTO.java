package com.ibm.team.repository.service.internal.dto;

import com.ibm.team.repository.common.model.Helper;

/**
 * A representation of the model object '<em><b>LDAPPropertyValuesDTO</b></em>'.
 * @generated
 */
public interface LDAPPropertyValuesDTO extends Helper {
	/**
	 * Returns the value of the '<em><b>FindUsersByUserIdQuery</b></em>' attribute.
	 * @generated
	 */
	String getFindUsersByUserIdQuery();

	/**
	 * Sets the value of the '{@link #getFindUsersByUserIdQuery() <em>FindUsersByUserIdQuery</em>}' attribute.
	 * @generated
	 */
	void setFindUsersByUserIdQuery(String value);

	/**
	 * @generated
	 */
	void unsetFindUsersByUserIdQuery();

	/**
	 * @generated
	 */
	boolean isSetFindUsersByUserIdQuery();

	/**
	 * Returns the value of the '<em><b>FindUsersByNameQuery</b></em>' attribute.
	 * @generated
	 */
	String getFindUsersByNameQuery();

	/**
	 * Sets the value of the '{@link #getFindUsersByNameQuery() <em>FindUsersByNameQuery</em>}' attribute.
	 * @generated
	 */
	void setFindUsersByNameQuery(String value);

	/**
	 * @generated
	 */
	void unsetFindUsersByNameQuery();

	/**
	 * @generated
	 */
	boolean isSetFindUsersByNameQuery();

	/**
	 * Returns the value of the '<em><b>FindUsersByAnyNameQuery</b></em>' attribute.
	 * @generated
	 */
	String getFindUsersByAnyNameQuery();

	/**
	 * Sets the value of the '{@link #getFindUsersByAnyNameQuery() <em>FindUsersByAnyNameQuery</em>}' attribute.
	 * @generated
	 */
	void setFindUsersByAnyNameQuery(String value);

	/**
	 * @generated
	 */
	void unsetFindUsersByAnyNameQuery();

	/**
	 * @generated
	 */
	boolean isSetFindUsersByAnyNameQuery();

	/**
	 * Returns the value of the '<em><b>FindGroupsForUserQuery</b></em>' attribute.
	 * @generated
	 */
	String getFindGroupsForUserQuery();

	/**
	 * Sets the value of the '{@link #getFindGroupsForUserQuery() <em>FindGroupsForUserQuery</em>}' attribute.
	 * @generated
	 */
	void setFindGroupsForUserQuery(String value);

	/**
	 * @generated
	 */
	void unsetFindGroupsForUserQuery();

	/**
	 * @generated
	 */
	boolean isSetFindGroupsForUserQuery();
} // LDAPPropertyValuesDTO
