package com.ibm.team.repository.common.model;



/**
 * A representation of the model object '<em><b>OAuthServiceProviderInfo</b></em>'.
 * @generated
 */
public interface OAuthServiceProviderInfo extends Helper {
	/**
	 * Returns the value of the '<em><b>Realm</b></em>' attribute.
	 * @generated
	 */
	String getRealm();

	/**
	 * Sets the value of the '{@link #getRealm() <em>Realm</em>}' attribute.
	 * @generated
	 */
	void setRealm(String value);

	/**
	 * @generated
	 */
	void unsetRealm();

	/**
	 * @generated
	 */
	boolean isSetRealm();

	/**
	 * Returns the value of the '<em><b>ConsumerKey</b></em>' attribute.
	 * @generated
	 */
	String getConsumerKey();

	/**
	 * Sets the value of the '{@link #getConsumerKey() <em>ConsumerKey</em>}' attribute.
	 * @generated
	 */
	void setConsumerKey(String value);

	/**
	 * @generated
	 */
	void unsetConsumerKey();

	/**
	 * @generated
	 */
	boolean isSetConsumerKey();
} // OAuthServiceProviderInfo
