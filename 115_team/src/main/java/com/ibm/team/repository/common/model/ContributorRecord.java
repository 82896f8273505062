package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributorDetailsHandle;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import java.util.List;

/**
 * A representation of the model object '<em><b>ContributorRecord</b></em>'.
 * @generated
 */
public interface ContributorRecord extends Auditable, ContributorRecordHandle, IContributorRecord {
	/**
	 * The item type of this class.
	 * @generated NOT
	 */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(RepositoryPackage.eINSTANCE.getContributorRecord().getName(), RepositoryPackage.eNS_URI);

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
	 * Returns the value of the '<em><b>UserIds</b></em>' reference.
	 * @generated
	 */
	List getUserIds();

	/**
	 * @generated
	 */
	void unsetUserIds();

	/**
	 * @generated
	 */
	boolean isSetUserIds();

	/**
	 * Returns the value of the '<em><b>Identities</b></em>' reference.
	 * @generated
	 */
	List getIdentities();

	/**
	 * @generated
	 */
	void unsetIdentities();

	/**
	 * @generated
	 */
	boolean isSetIdentities();

	/**
	 * Fixed id of the built-in admin uuid.
	 * @generated NOT
	 */
	UUID ADMIN_UUID = UUID.valueOf("_ADMIN_CONTRIB_RECORD_0"); //$NON-NLS-1$

	/**
	 * Fixed id of the built-in admin current state uuid.
	 * @generated NOT
	 */
	UUID ADMIN_CURRENT_STATE_UUID = UUID.valueOf("_ADMIN_RECORD_STATE_000"); //$NON-NLS-1$

	/**
	 * Fixed id of the built-in guest uuid.
	 * @generated NOT
	 */
	UUID GUEST_UUID = UUID.valueOf("_GUEST_CONTRIB_RECORD_0"); //$NON-NLS-1$

	/**
	 * Fixed id of the built-in guest current state uuid.
	 * @generated NOT
	 */
	UUID GUEST_CURRENT_STATE_UUID = UUID.valueOf("_GUEST_RECORD_STATE_000"); //$NON-NLS-1$

} // ContributorRecord
