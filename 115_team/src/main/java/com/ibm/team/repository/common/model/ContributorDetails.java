package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IItemType;

/**
 * A representation of the model object '<em><b>ContributorDetails</b></em>'.
 * @generated
 */
public interface ContributorDetails extends Auditable, ContributorDetailsHandle, IContributorDetails {
	/**
	 * The item type of this class.
	 * @generated NOT
	 */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(RepositoryPackage.eINSTANCE.getContributorDetails().getName(), RepositoryPackage.eNS_URI);

	/**
	 * Returns the value of the '<em><b>Photo</b></em>' reference.
	 * @generated
	 */
	IContent getPhoto();

	/**
	 * Sets the value of the '{@link #getPhoto() <em>Photo</em>}' reference.
	 * @generated
	 */
	void setPhoto(IContent value);

	/**
	 * @generated
	 */
	void unsetPhoto();

	/**
	 * @generated
	 */
	boolean isSetPhoto();
} // ContributorDetails
