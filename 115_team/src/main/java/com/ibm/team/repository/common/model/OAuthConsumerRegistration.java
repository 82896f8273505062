package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IItemType;

/**
 * A representation of the model object '<em><b>OAuthConsumerRegistration</b></em>'.
 * @generated
 */
public interface OAuthConsumerRegistration extends SimpleItem, OAuthConsumerRegistrationHandle {
	/**
	 * The item type of this class.
	 * @generated NOT
	 */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(RepositoryPackage.eINSTANCE.getOAuthConsumerRegistration().getName(), RepositoryPackage.eNS_URI);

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
} // OAuthConsumerRegistration
