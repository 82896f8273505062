package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetailsHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

/**
 * A representation of the model object '<em><b>Contributor</b></em>'.
 * @generated
 */
public interface Contributor extends Auditable, ContributorHandle, IContributor {
	/**
	 * The item type of this class.
	 * @generated NOT
	 */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(RepositoryPackage.eINSTANCE.getContributor().getName(), RepositoryPackage.eNS_URI);

	/**
	 * Returns the value of the '<em><b>UserId</b></em>' attribute.
	 * @generated
	 */
	String getUserId();

	/**
	 * Sets the value of the '{@link #getUserId() <em>UserId</em>}' attribute.
	 * @generated
	 */
	void setUserId(String value);

	/**
	 * @generated
	 */
	void unsetUserId();

	/**
	 * @generated
	 */
	boolean isSetUserId();

	/**
	 * Returns the value of the '<em><b>Name</b></em>' attribute.
	 * @generated
	 */
	String getName();

	/**
	 * Sets the value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @generated
	 */
	void setName(String value);

	/**
	 * @generated
	 */
	void unsetName();

	/**
	 * @generated
	 */
	boolean isSetName();

	/**
	 * Returns the value of the '<em><b>EmailAddress</b></em>' attribute.
	 * @generated
	 */
	String getEmailAddress();

	/**
	 * Sets the value of the '{@link #getEmailAddress() <em>EmailAddress</em>}' attribute.
	 * @generated
	 */
	void setEmailAddress(String value);

	/**
	 * @generated
	 */
	void unsetEmailAddress();

	/**
	 * @generated
	 */
	boolean isSetEmailAddress();

	/**
	 * Returns the value of the '<em><b>Archived</b></em>' attribute.
	 * @generated
	 */
	boolean isArchived();

	/**
	 * Sets the value of the '{@link #isArchived() <em>Archived</em>}' attribute.
	 * @generated
	 */
	void setArchived(boolean value);

	/**
	 * @generated
	 */
	void unsetArchived();

	/**
	 * @generated
	 */
	boolean isSetArchived();

	/**
	 * Returns the value of the '<em><b>Details</b></em>' reference.
	 * @generated
	 */
	IContributorDetailsHandle getDetails();

	/**
	 * Sets the value of the '{@link #getDetails() <em>Details</em>}' reference.
	 * @generated
	 */
	void setDetails(IContributorDetailsHandle value);

	/**
	 * @generated
	 */
	void unsetDetails();

	/**
	 * @generated
	 */
	boolean isSetDetails();

	/**
	 * Fixed id of the built-in admin uuid.
	 * @generated NOT
	 */
	UUID ADMIN_UUID = UUID.valueOf("_ADMIN_CONTRIBUTOR_0000"); //$NON-NLS-1$

	/**
	 * Fixed id of the built-in admin current state uuid.
	 * @generated NOT
	 */
	UUID ADMIN_CURRENT_STATE_UUID = UUID.valueOf("_ADMIN_CONTRIB_STATE_00"); //$NON-NLS-1$

	/**
	 * Fixed id of the built-in guest uuid.
	 * @generated NOT
	 */
	UUID GUEST_UUID = UUID.valueOf("_GUEST_CONTRIBUTOR_0000"); //$NON-NLS-1$

	/**
	 * Fixed id of the built-in guest current state uuid.
	 * @generated NOT
	 */
	UUID GUEST_CURRENT_STATE_UUID = UUID.valueOf("_GUEST_CONTRIB_STATE_00"); //$NON-NLS-1$

} // Contributor
